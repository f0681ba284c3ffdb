/*
 * Draws a bordered menu of text labels and optional icons laid out in columns, showing viewRows
 * rows at a time, and moves a cursor over it from key codes. The static activeGrid names the one
 * grid whose cursor is drawn and highlighted, and activate claims it. handleKey changes
 * cursorIndex and the top visible row firstRow, and reports selections through onSelect to the
 * screen's handleMenuAction. paint counts openAnim up on each call, first drawing a growing frame
 * and then the description, cells, cursor and tips. updateScroll can slide the rows up one pixel
 * per call.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GridMenu {
    public int cellHeight;
    public int cellWidth;
    public Image[] cellIcons;
    public String[] cellLabels;
    public int columns;
    boolean customCursor;
    boolean visible;
    public int originX;
    public int originY;
    /**
     * Index of the top row shown; rows firstRow to firstRow + viewRows - 1 are painted.
     */
    int firstRow;
    /**
     * Pixel shift of the rows during autoScroll, from 0 up to cellHeight - 1.
     */
    int scrollOffset;
    /**
     * Rows needed for all items: itemCount divided by columns, rounded up.
     */
    int totalRows;
    public int itemCount;
    public int viewRows;
    /**
     * Item index of the cursor, row * columns + column; -1 until reset sets it to 0.
     */
    int cursorIndex;
    /**
     * Shared by all grids; paint draws the cursor highlight only in the grid stored here.
     */
    static GridMenu activeGrid = null;
    Image[] cursorImages;
    boolean wrapAround;
    int[] cursorXs;
    int[] cursorYs;
    public String[] tips;
    boolean centerHorizontal;
    public byte textAlign;                      //内容文字对齐方式  0:左对齐  1:居中
    int textColor;
    /**
     * Counts paint calls after reset, capped at 10; paint animates the frame while it is at most
     * 2, and handleKey ignores keys while it is at most 3.
     */
    public int openAnim;
    public boolean enabled;
    public int topPad;
    public boolean showFrame;
    public String[] descLines;
    public boolean autoScroll;
    /**
     * Colour mode for the last label, applied in paint.
     */
    public byte lastItemState;
    /**
     * Item that neither highlights nor fires; see paint and handleKey.
     */
    public byte disabledIndex;

    public GridMenu(String desc, String[] cellLabels, int originX, int originY, int rows, int columns, int initialCellWidth) {
        this.cursorIndex = -1;
        this.centerHorizontal = true;
        // 16777215 is 0xFFFFFF, white text for the description.
        this.textColor = 16777215;
        this.enabled = true;
        this.disabledIndex = -2;
        this.showFrame = true;
        this.descLines = null;
        this.cellLabels = cellLabels;
        // A null cellLabels gives a grid with no items; rows becomes viewRows.
        init(cellLabels == null ? 0 : this.cellLabels.length, originX, originY, rows, columns);
        // init has just set cellWidth to 45, so the caller's width goes in before desc is wrapped
        // to getGridWidth() - 16, which depends on it: cellWidth 45 and 3 columns give 127 pixels.
        // activate runs last and recentres the grid.
        cellWidth = initialCellWidth;
        if (desc != null) {
            descLines = GameScreen.wrapText(desc, getGridWidth() - 16);
        }
        reset();
        activate();
    }

    /**
     * Centres using getGridWidth: screen width 176 and grid width 143 give originX 16.
     */
    public final void centerX() {
        originX = (BaseCanvas.screenWidth - getGridWidth()) / 2;
    }

    public final void centerY() {
        originY = (BaseCanvas.screenHeight - getGridHeight()) / 2;
    }

    /**
     * Cells plus 8 pixels of border: cellWidth 45 and 3 columns give 143.
     */
    public final int getGridWidth() {
        return cellWidth * columns + 8;
    }

    /**
     * Counts 14 pixels per description line plus 16 of border: cellHeight 30, viewRows 3 and two
     * lines give 134.
     */
    public final int getGridHeight() {
        return cellHeight * viewRows + (descLines == null ? 0 : 14 * descLines.length) + 16;
    }

    /**
     * Sets the default 45 by 30 cell and derives totalRows by rounding up, e.g. 7 items in 3
     * columns give 3 rows. columns must not be 0, or the division throws ArithmeticException.
     */
    private void init(int n, int originX, int originY, int viewRows, int columns) {
        this.originX = originX;
        this.originY = originY;
        this.cellWidth = 45;
        this.cellHeight = 30;
        this.viewRows = viewRows;
        this.columns = columns;
        itemCount = n;
        totalRows = this.itemCount / this.columns;
        if (totalRows * this.columns < n) {
            totalRows++;
        }
    }

    /**
     * Returns the cursor to the first item and the view to the top, and restarts the opening
     * animation and the key delay.
     */
    public final void reset() {
        openAnim = 0;
        firstRow = 0;
        cursorIndex = 0;
    }

    /**
     * Passes the grid itself so handleMenuAction can tell which menu fired.
     */
    protected final void onSelect(int index, int code) {
        MainMidlet.screen.handleMenuAction(this, index, code);
    }

    /**
     * 激活控件，设置为当前控件
     */
    public final void activate() {
        activeGrid = this;
        setVisible(true);
    }


    /**
     * 设置控件是否可见
     */
    public final void setVisible(boolean visible) {
        // Recentres horizontally on every call while centerHorizontal is set, including when
        // hiding.
        if (centerHorizontal) {
            centerX();
        }

        this.visible = visible;
    }

    public final void paint(Graphics g) {
        // openAnim advances even while hidden, so a hidden grid still finishes its opening delay.
        openAnim++;
        if (openAnim >= 10) {
            openAnim = 10;
        }
        if (!visible)
            return;
        int cellsOffsetY = 0;
        // Vertical shift of the cells below the description (18 px per line plus 2) plus
        // topPad.
        cellsOffsetY += descLines == null ? 0 : descLines.length * 18 + 2;
        cellsOffsetY += topPad;
        //绘制边框
        if (showFrame) {
            // framePad shrinks from 8 to 6 when there are no cells to show.
            int framePad = 8;
            if (viewRows == 0 || columns == 0 || cellLabels == null) {
                framePad = 6;
            }
            // On the first two paints after reset the frame is drawn centred at a sixth, then a
            // quarter, of its full size, and nothing else is drawn: cellWidth 45 and 3 columns
            // give a full width of 147, shown as 24 then 36. With showFrame off the content
            // appears at once.
            if (openAnim <= 2) {
                int fullWidth = cellWidth * columns + 12;
                int fullHeight = cellHeight * viewRows + framePad + cellsOffsetY + 6;
                int openWidth = fullWidth / 6;
                int openHeight = fullHeight / 6;
                if (openAnim == 2) {
                    openWidth = fullWidth / 4;
                    openHeight = fullHeight / 4;
                }

                GameScreen.drawFrame(g, originX - 2 + (fullWidth - openWidth) / 2,
                        originY - 2 + (fullHeight - openHeight) / 2, openWidth,
                        openHeight, false);
                return;
            } else {
                GameScreen.drawFrame(g, originX - 2, originY - 2,
                        cellWidth * columns + 12, cellHeight * viewRows + framePad
                                + cellsOffsetY + 6, true);
            }
        }
        // 绘制描述文字
        if (descLines != null) {
            for (int j = 0; j < descLines.length; j++) {
                // Each line is drawn twice, first in black one pixel right and down, then in
                // textColor, giving a drop shadow; lines are 18 pixels apart.
                g.setColor(0x000000);
                g.drawString(descLines[j], originX + 8, originY + j * 18 + 5 + topPad, Graphics.LEFT | Graphics.TOP);
                g.setColor(textColor);
                g.drawString(descLines[j], originX + 7, originY + j * 18 + 4 + topPad, Graphics.LEFT | Graphics.TOP);
            }
        }
        //自动滚动时将裁剪区域限制在控件内
        if (autoScroll) {
            // Limits drawing to the inside of the border so rows shifted by scrollOffset are cut
            // off at its edges.
            g.setClip(originX + 3, originY + 3, getGridWidth() - 6, getGridHeight() - 6);
            g.clipRect(originX + 3, originY + 3, getGridWidth() - 6, getGridHeight() - 6);
        }

        // 绘制格子
        for (int i = firstRow; i < firstRow + viewRows; i++) {
            for (int j = 0; j < columns; j++) {
                int x = originX + cellWidth * j + 0;
                int y = originY + cellHeight * (i - firstRow) + 0;
                // Rows past the last item are still looped over; the icon and label reads below
                // check cellIndex against their array lengths.
                int cellIndex = j + i * columns;
                int indent;

                if (cellIcons != null) {
                    if (cellIndex < cellIcons.length) {
                        // cursorImages[0] is drawn behind every icon as the idle background,
                        // centred in the cell.
                        if (cursorImages != null && cellIcons[cellIndex] != null) {
                            //绘制非激活光标

                            BaseCanvas.drawImage(g, cursorImages[0], x + 0 + 0 + (cellWidth - cellIcons[cellIndex].getWidth() - 1) / 2, y + cellsOffsetY - scrollOffset + 0 + (cellHeight - cellIcons[cellIndex].getHeight() - 1) / 2);
                        }
                        // For the active grid's cursor cell without customCursor: cursorImages[1]
                        // over the icon, or a frame around the icon when there are no cursor
                        // images, or a cell-sized frame when the icon slot is null.
                        if (cursorIndex == cellIndex && activeGrid == this && !customCursor) {
                            if (cellIcons[cellIndex] != null) {
                                if (cursorImages == null) {
                                    //绘制激活的边框
                                    GameScreen.drawFrame(g, x + 0 + 0 + 2 + (cellWidth - cellIcons[cellIndex].getWidth() - 1) / 2, y + cellsOffsetY - scrollOffset + 0 + 2 + (cellHeight - cellIcons[cellIndex].getHeight() - 1) / 2, cellIcons[cellIndex].getWidth() + 5, cellIcons[cellIndex].getHeight() + 5, false);
                                } else {
                                    //绘制激活光标

                                    BaseCanvas.drawImage(g, cursorImages[1], x + 0 + 0 + (cellWidth - cellIcons[cellIndex].getWidth() - 1) / 2, y + cellsOffsetY - scrollOffset + 0 + (cellHeight - cellIcons[cellIndex].getHeight() - 1) / 2);
                                }
                            } else {
                                GameScreen.drawFrame(g, x + 0 + 0 + 4, y + cellsOffsetY - scrollOffset + 3, cellWidth, cellHeight, true);
                            }
                        }
                        // With cursor positions, the highlight goes to the point stored for row i:
                        // panelImage 8 pixels left of it for customCursor, else a 20 by 20 rounded
                        // box.
                        if (cursorIndex == cellIndex && activeGrid == this) {
                            //绘制ICON光标
                            g.setColor(GameScreen.colorAccent);
                            if (customCursor) {
                                BaseCanvas.drawImage(g, GameScreen.panelImage, cursorXs[i] - 8, cursorYs[i]);
                            } else if (cursorXs != null) {
                                g.drawRoundRect(cursorXs[i], cursorYs[i], 20, 20, 3, 3);
                            }
                        }
                        if (cursorXs == null) {
                            //没有光标坐标时，直接在格子里显示ICON
                            if (cellIcons[cellIndex] != null) {
                                indent = 0;
                                if (cellLabels == null) {
                                    // Without labels the icon is centred across the cell; with
                                    // labels it stays 5 pixels in from the left edge.
                                    indent = (cellWidth - cellIcons[cellIndex].getWidth() - 1) / 2;
                                }
                                BaseCanvas.drawImage(g, cellIcons[cellIndex], x + 0 + 0 + 5 + indent, y + cellsOffsetY - scrollOffset + 0 + 5 + (cellHeight - cellIcons[cellIndex].getHeight() - 1) / 2);
                                g.setColor(0xffffff);
                            }
                        } else {
                            //绘制光标里的ICON
                            if (cellIcons[cellIndex] != null) {
                                BaseCanvas.drawImage(g, cellIcons[cellIndex], cursorXs[i] + (20 - cellIcons[cellIndex].getWidth() - 1) / 2 + 1, cursorYs[i] + (20 - cellIcons[cellIndex].getHeight()) / 2 + 1);
                                g.setColor(0xffffff);
                            }
                        }
                    } else if (cursorIndex == cellIndex && activeGrid == this) {
                        GameScreen.drawFrame(g, x + 0 + 0 + 4, y + cellsOffsetY - scrollOffset + 3, cellWidth, cellHeight, true);
                    }
                }
                if (cellLabels != null) {
                    indent = 0;
                    g.setColor(0x000000);
                    //label信息
                    if (textAlign == 1 && cellIndex < cellLabels.length) {
                        // Centres across the whole grid width, not one cell: width 100, one column
                        // and text 40 pixels wide give an indent of 25.
                        indent = (cellWidth * columns - GameScreen.measureText(cellLabels[cellIndex], BaseCanvas.font)) / 2 - 5;
                    }
                    //label是否高亮
                    int labelColor;
                    // The cursor cell is not highlighted when it equals disabledIndex. The default
                    // of -2 never matches.
                    if (cursorIndex == cellIndex && disabledIndex != cellIndex) {
                        labelColor = GameScreen.colorAccent;
                        g.setColor(GameScreen.colorAccent);
                    } else {
                        labelColor = GameScreen.colorBack;
                    }
                    g.setColor(GameScreen.colorBack);

                    // A disabled grid draws every label in colorBack, cursor included.
                    if (!enabled) {
                        g.setColor(GameScreen.colorBack);
                        labelColor = GameScreen.colorBack;
                    }

                    if (textAlign == 1 && cellIndex < cellLabels.length) {
                        indent = (cellWidth * columns - GameScreen.measureText(cellLabels[cellIndex], BaseCanvas.font)) / 2 - 5;
                    }
                    // An icon in slot 0 shifts every label right by that icon's width plus 5, so
                    // the labels clear the icons.
                    if (cellIcons != null && cellIcons[0] != null) {
                        indent += cellIcons[0].getWidth() + 5;
                    }

                    if (cellIndex < cellLabels.length) {
                        // The last item is coloured by lastItemState: -1 uses lastItemColor, 1 uses
                        // colorText, and any other value keeps labelColor.
                        if (cellIndex == cellLabels.length - 1) {
                            if (lastItemState == -1) {
                                g.setColor(GameScreen.lastItemColor);
                                labelColor = GameScreen.lastItemColor;
                            } else if (lastItemState == 1) {
                                g.setColor(GameScreen.colorText);
                                labelColor = GameScreen.colorText;
                            }
                        }

                        // Text starts 19 pixels into the cell plus the indent; drawOutlinedText
                        // receives labelColor, which carries the highlight, disabled and last-item
                        // choices.
                        GameScreen.drawOutlinedText(g, cellLabels[cellIndex], x + 0 + 14 + 5 + indent, y + cellsOffsetY - scrollOffset + 12, GameScreen.colorFill, labelColor);
                    }
                }
                // The cursor item's tip is boxed in a 23-pixel-high frame sitting just above the
                // cell, 4 pixels wider than the text.
                if (cursorIndex == i * columns + j &&
                        tips != null) {
                    GameScreen.drawFrame(g, x, y + cellsOffsetY - 23, GameScreen.measureText(tips[i * columns + j], BaseCanvas.font) + 4, 23, true);
                    GameScreen.drawOutlinedText(g, tips[i * columns + j], x + 3, (y + cellsOffsetY - 23) + 3, GameScreen.colorFill, GameScreen.colorBack);
                }
            }
        }
        //恢复全屏裁剪区域
        g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        g.clipRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
    }

    /**
     * Returns -1 for an empty grid or a cursor past the items, e.g. cursor 0 with itemCount 0.
     */
    public final int getSelectedIndex() {
        if (itemCount > 0 && cursorIndex < itemCount) {
            return cursorIndex;
        }
        return -1;
    }

    /**
     * Keys are ignored while disabled and during the first three paints after reset. The selection
     * check runs before, and independently of, the movement switch.
     */
    public final void handleKey(int keyCode) {
        //处理键盘事件
        if (!enabled) {
            return;
        }
        if (openAnim <= 3) {
            return;
        }
        // Fires onSelect with the cursor index as the code, unless it equals disabledIndex. The
        // first argument is always 0.
        if (GameScreen.isActionKey(keyCode)
                && (getSelectedIndex() >= 0 || getSelectedIndex() < itemCount)
                && getSelectedIndex() != disabledIndex) {
            onSelect(0, getSelectedIndex());
        }
        // Codes 1, 2, 5 and 6 are the MIDP game actions UP, LEFT, RIGHT and DOWN; 50, 52, 54 and
        // 56 are the keypad keys 2, 4, 6 and 8.
        switch (keyCode) {
            case 2:
            case 52:
                // 左移
                if (columns <= 1) {
                    break;
                }
                // Moving left from column 0 lands in the last column of the previous row: with 3
                // columns, index 3 becomes 2 and 2 % 3 equals 2. wrapAround undoes that step, so
                // the cursor stops at the row's edge; otherwise the view scrolls up when the
                // cursor row is in the upper half.
                if (cursorIndex >= 1) {
                    cursorIndex--;
                    if ((cursorIndex % columns) != columns - 1) {
                        break;
                    }
                    if (wrapAround) {
                        cursorIndex++;
                        break;
                    }
                    if (totalRows > viewRows) {
                        if ((cursorIndex / columns) - firstRow <= viewRows / 2) {
                            if (firstRow > 0) {
                                firstRow--;
                            }
                        }
                    }
                    break;
                }
                // From index 0, wrapAround keeps the cursor; otherwise it jumps to the last item
                // and the view scrolls to the bottom rows.
                if (wrapAround) {
                    break;
                }
                cursorIndex = itemCount - 1;
                if (totalRows > viewRows) {
                    firstRow = totalRows - viewRows;
                    break;
                } else {
                    firstRow = 0;
                    break;
                }
            case 5:
            case 54:
                // 右移
                if (columns <= 1) {
                    break;
                }
                // With wrapAround a step into column 0 of the next row is undone; otherwise the
                // view scrolls down once the cursor row reaches the middle of the view, and a step
                // past the last item moves to index 0 at the top.
                if (cursorIndex < itemCount - 1) {
                    cursorIndex++;
                    if (wrapAround) {
                        if ((cursorIndex % columns) == 0) {
                            cursorIndex--;
                            break;
                        }
                    } else if (totalRows - firstRow > viewRows) {
                        if (((cursorIndex / columns) - firstRow) >= viewRows / 2) {
                            firstRow++;
                        }
                    }
                } else if (!wrapAround) {
                    cursorIndex = 0;
                    firstRow = 0;
                }
                break;
            case 6:
            case 56:
                // 下移一行
                if (totalRows <= 1) {
                    break;
                }
                // Scrolls before moving when the cursor sits on the last visible row and more rows
                // lie below.
                if (totalRows - firstRow > viewRows) {
                    if ((cursorIndex / columns) - firstRow >= viewRows - 1) {
                        firstRow++;
                    }
                }
                // Past the end, wrapAround steps back; otherwise the cursor returns to the same
                // column of the first row: with 7 items in 3 columns, index 5 becomes 8, then 8 %
                // 3 = 2.
                cursorIndex += columns;
                if (cursorIndex <= itemCount - 1) {
                    break;
                } else if (wrapAround) {
                    cursorIndex -= columns;
                    break;
                } else {
                    firstRow = 0;
                    cursorIndex %= columns;
                    break;
                }
            case 1:
            case 50:
                // 上移一行
                if (totalRows <= 1) {
                    break;
                }
                if (firstRow > 0) {
                    if ((cursorIndex / columns) - firstRow <= 0) {
                        firstRow--;
                    }
                }
                // From the first row without wrapAround the cursor goes to the last row, keeping
                // its column when that row reaches it, else taking the last item: 9 items in 3
                // columns take index 1 to 7 (8 + 1 - 2), while 7 items take any first-row index to
                // 6.
                if (cursorIndex >= columns) {
                    cursorIndex -= columns;
                    break;
                } else if (wrapAround) {
                    break;
                } else {
                    int x1 = cursorIndex % columns;
                    int x2 = (itemCount - 1) % columns;
                    if (x1 >= x2) {
                        cursorIndex = itemCount - 1;
                    } else {
                        cursorIndex = itemCount - 1 + x1 - x2;
                    }
                    // The view then shows the bottom rows, or the top when every row fits.
                    if (viewRows > totalRows) {
                        firstRow = 0;
                        break;
                    } else {
                        firstRow = totalRows - viewRows;
                        break;
                    }
                }
            default:
                break;
        }
    }

    /**
     * Slides the rows up one pixel per call while rows remain below the view; each cellHeight
     * calls (30 by default) advance firstRow by one and reset the shift. It stops when firstRow
     * reaches totalRows - viewRows.
     */
    public final void updateScroll() {
        if (autoScroll && firstRow < totalRows - viewRows) {
            scrollOffset++;

            if (scrollOffset >= cellHeight) {
                scrollOffset = 0;
                firstRow++;
            }
        }
    }

}
