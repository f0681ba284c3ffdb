/**
 * Growable list of objects; size is the number of entries in use.
 */
public final class ObjectList {
    public int size;
    private Object[] items;

    public ObjectList(int capacity) {
        // At least one slot is allocated, since add grows by doubling and a capacity of zero would
        // double to zero.
        items = new Object[capacity > 0 ? capacity : 1];
    }

    public final void add(Object item) {
        if (size == items.length) {
            Object[] grown = new Object[size * 2];
            System.arraycopy(items, 0, grown, 0, size);
            items = grown;
        }
        items[size++] = item;
    }

    public final Object get(int index) {
        // Checks only the array bounds, not size: an index past size but within the capacity
        // returns null, which MapTest relies on when it polls slideEvents.get(0).
        return items[index];
    }

    public final void remove(int index) {
        // Closes the gap so order is kept, and nulls the freed last slot.
        System.arraycopy(items, index + 1, items, index, size - index - 1);
        items[--size] = null;
    }

    public final void clear() {
        for (int i = 0; i < size; i++) {
            items[i] = null;
        }
        size = 0;
    }
}
