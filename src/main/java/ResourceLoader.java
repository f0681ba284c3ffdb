import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * One resource pack: a folder on the class path named like the pack ("/co.pak"), holding the
 * named files. Missing names give null, or -1 from indexOf.
 */
public final class ResourceLoader {
    private final String pack;

    public ResourceLoader(String pack) {
        this.pack = pack;
    }

    /** 0 when the pack holds the name, -1 when it does not. */
    public final int indexOf(String name) {
        return getBytes(name) == null ? -1 : 0;
    }

    public final byte[] getBytes(String name) {
        InputStream in = getClass().getResourceAsStream(pack + name);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    public final Image getImage(String name) {
        byte[] data = getBytes(name);
        return data == null ? null : Image.createImage(data, 0, data.length);
    }

    /** UTF-8 text; decodeUtf8 drops the first character, the byte-order mark text files start with. */
    public final String getString(String name) {
        byte[] data = getBytes(name);
        return data == null ? null : GameScreen.decodeUtf8(data, 0, data.length);
    }
}
