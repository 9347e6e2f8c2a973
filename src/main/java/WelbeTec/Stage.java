/*
 * Runs a nested, scrollable text menu built from two decoded resources: a table of menu boxes at
 * 16 bytes each and a table of options at 8 bytes each, both kept as signed bytes and reached
 * through getCell/getState. The constructor must decode, load, refresh option statuses and then
 * reset cursors, so hidden options are known before each box picks its first line. Key presses go
 * through handleKey to slide/slideTo or handleAction, and paint draws each box that setCursor
 * marked visible.
 */
package WelbeTec;

import javax.microedition.lcdui.Graphics;

public final class Stage extends GameCore {

    int cursor;//当前菜单在cells中的编号
    /**
     * Flat table of menu boxes; box i occupies bytes i*16 to i*16+15, laid out as listed in
     * loadCells.
     */
    byte[] cells;
    int cellCount;
    /**
     * Flat table of options; option i occupies bytes i*8 to i*8+7, laid out as listed in
     * loadStates.
     */
    byte[] states;
    int entryCount;//选项总数

    Stage(int x, int y, int cellMenuID, int stateMenuID, int type) {
        decodeStrings(type);
        loadCells(x, y, cellMenuID);
        loadStates(stateMenuID);
        // Must come before resetCursor so that options already hidden (status 2) are skipped when
        // each box picks its first current and top line.
        updateStates();
        for (int i = 0; i < cellCount; i++) {
            resetCursor(i);
        }
        setCursor(0, true);
        return;
    }

    void loadCells(int x, int y, int menuID/*资源编号*/) {
        /*
         * 这里是加载菜单框,读取资源ID为menuID的资源
         * x,y代表初始绘制位置
         */
        /* 每个菜单框占16个字节。
         * 0    visible
         * 1    parent Node id
         * 2    x
         * 3    y
         * 4    w
         * 5    h
         * 6    font
         * 7    font type
         * 8    line spacing
         * 9    first susceptible line (index, starting from 0)
         * 10   last susceptible line (starting from 0)
         * 11   current line
         * 12   count of lines to display at one time
         * 13   top line to display
         */
        //读取菜单框资源
        decodeHeader(menuID);
        //菜单框的数量
        cellCount = getHeaderField(4);
        //每个菜单框16个字节
        cells = new byte[cellCount << 4];
        lastX = 1;
        //循环读取每个菜单框的信息
        for (int i = 0, j/*菜单信息在cells中起点*/; i < cellCount; i++) {
            j = i << 4;
            decodeSymbol(cells, j);
            //菜单的x坐标
            int u = x + getCell(i, 2);
            //菜单的y坐标
            int v = y + getCell(i, 3);
            //菜单的宽
            int w = getCell(i, 4);
            //菜单的高
            int m = getCell(i, 5);
            int num = getCell(i, 8);
            // Rows that fit inside the box's inner area, which is 7 pixels shorter than the box,
            // as paint's clip is; e.g. h=50, spacing=12 gives 43/12 = 3 rows. A spacing of 0 would
            // throw ArithmeticException.
            int i2 = (m - 7) / num;
            // Values are cast back to byte, so an offset coordinate outside -128..127 wraps.
            setCell(i, 2, u);
            setCell(i, 3, v);
            setCell(i, 4, w);
            setCell(i, 5, m);
            setCell(i, 12, i2);
        }
        clearDecoder();
        return;
    }

    void loadStates(int menuID/*资源编号*/) {
        /* 每个选项占8个字节。
         * 0 string id
         * 1 object type
         * 2 target menu id
         * 3 byte id
         * 4 bit value
         * 5 object status
         */
        //读取选项资源
        decodeHeader(menuID);
        //选项的数量
        entryCount = getHeaderField(4);
        //每个选项8个字节
        states = new byte[entryCount << 3];
        lastX = 1;
        //循环读取每个选项的信息
        for (int i = 0, j/*菜单信息在states中起点*/; i < entryCount; i++) {
            j = i << 3;
            decodeSymbol(states, j);
        }
        //解码结束
        clearDecoder();
        return;
    }

    public void releaseResources() {
        clearStrings();
        cells = null;
        states = null;
        return;
    }

    int getCell(int cellID, int offset/*第几条*/) {
        // Values come back sign-extended, so a stored 0xFF reads as -1; handleBack relies on this
        // for a parent id of -1.
        return cells[(cellID << 4) + offset];
    }

    void setCell(int cellID, int offset, int data) {
        cells[(cellID << 4) + offset] = (byte) data;
        return;
    }
    int getState(int stateID/*第几个菜单选项*/, int offset/*菜单选项多个信息中的一个*/) {
        return states[(stateID << 3) + offset];
    }
    void setState(int stateID, int offset, int data) {
        states[(stateID << 3) + offset] = (byte) data;
        return;
    }

    public void paint(Graphics g, boolean isTop) {
        int i, px, j;
        //当前菜单的最后一行
        i = getCell(cursor, 10);
        //当前的选中菜单位置
        j = getCell(cursor, 11);
        if ((cursor) == 0 && j == i && isTop) {
            setFlags(6);
        } else {
            setFlags(7);
        }
        for (i = 0; i < cellCount; i++) {
            //读取菜单的可见性
            if (getCell(i, 0) != 1) {
                continue;
            }
            //读取菜单的坐标和宽高
            int x = getCell(i, 2);
            int y = getCell(i, 3);
            int w = getCell(i, 4);
            int h = getCell(i, 5);

            j = getCell(i, 13);//首个显示的行
            int jj = getCell(i, 10);
            int t = getCell(i, 11);
            int ft = getCell(i, 6);
            int ff = getCell(i, 7);
            int spacing = getCell(i, 8);
            int xx = x + 4;//选项的x
            int r = xx + w - 7;//选项的右边界
            int yy = y + 5;//项目的y坐标
            drawFrame(g, x, y, w, h);
            g.setClip(xx, yy - 1, w - 7, h - 7);
            yy++;
            // Rows run from the top line to the box's last selectable line; rows past the box
            // bottom are cut off by the clip, not skipped.
            while (j <= jj) {
                int type = getState(j, 5);
                // Hidden options take no row, so yy only advances for drawn ones.
                if (type != 2) {
                    int f = ff;
                    if (j == t) {
                        f |= 4;
                    }
                    String line = getString(getState(j, 0));
                    drawText(g, xx, yy, r, line, ft, f);
                    if (type == 1) {
                        // frameTick&7 gives 0..7 and the shift maps 0-3 to 0 and 4-7 to 1, so the
                        // icon alternates between two frames every four ticks.
                        int c = (frameTick & 7) >> 2;
                        px = 4;
                        drawIcon(g, px, xx + 2, yy + 2, c);
                    }
                    yy += spacing;
                }
                j++;
            }
            g.setClip(0, 0, screenWidth, screenHeight);
        }
        return;
    }

    /**
     * Steps from `from` by delta (1 or -1) within the box's selectable range [offset 9, offset 10]
     * and returns the first non-hidden option; returns `from` unchanged when none exists. E.g.
     * range 0..5, from=2, option 3 hidden, option 4 shown: returns 4.
     */
    int findNextFree(int cursor, int from, int delta) {
        int min = getCell(cursor, 9);
        int max = getCell(cursor, 10);
        for (int i = from + delta; i >= min && i <= max; i += delta) {
            if (getState(i, 5) != 2) {
                return i;
            }
        }
        return from;
    }

    /**
     * Walks k-1 visible options forward from the top line to find the last option shown in the
     * window; if the range ends early it returns the last one found. E.g. k=3, top=2, visible 2,
     * 4, 5: returns 5.
     */
    int findChainEnd(int cursor) {
        int k = getCell(cursor, 12);
        int from = getCell(cursor, 13);
        int to = from;
        for (int i = k - 1; i > 0; i--) {
            to = findNextFree(cursor, to, 1);
            if (to == from) {
                return from;
            }
            from = to;
        }
        return to;
    }

    /**
     * Sets the current line, then moves the top line up one visible option at a time until `to` is
     * at or below it, and down until `to` is no later than the window end.
     */
    void slideTo(int cursor, int to) {
        setCell(cursor, 11, to);
        int from = getCell(cursor, 13);
        while (to < from) {
            from = findNextFree(cursor, from, -1);
            setCell(cursor, 13, from);
        }
        //向下滚动直到选中行可见
        int end = findChainEnd(cursor);
        while (to > end) {
            from = findNextFree(cursor, from, 1);
            setCell(cursor, 13, from);
            end = findChainEnd(cursor);
        }
        return;
    }

    /**
     * Moves one visible option; at either end findNextFree returns `from`, so nothing changes and
     * the list does not wrap.
     */
    void slide(int delta) {
        int from = getCell(cursor, 11);
        int to = findNextFree(cursor, from, delta);
        if (to != from) {
            slideTo(cursor, to);
        }
        return;
    }

    /**
     * Returns -1 while the menu stays open; other values come from handleAction or handleBack.
     */
    int handleKey(int key) {
        switch (key) {
            case -6:/*确定键*/
            case 8:/*确定键*/
                return handleAction();
            case 6:/*方向下*/
                slide(1);
                break;
            case 1:/*方向上*/
                slide(-1);
                break;
            case -7:/*取消键*/
                return handleBack();
        }
        return -1;
    }

    /**
     * In a submenu, returns to the parent without resetting it, so the parent keeps its earlier
     * highlight. In the root with parent -1 the menu closes with -2; otherwise the root highlight
     * jumps to its last selectable line.
     */
    int handleBack() {
        int i = getCell(cursor, 1);
        if (cursor == 0) {
            if (i == -1) {
                setFlags(2);
                return -2;
            }
            int jj = getCell(cursor, 10);
            slideTo(cursor, jj);
        } else {
            setCursor(i, false);
        }
        return -1;
    }

    /**
     * Starting one line before the first selectable line lets that line itself be tested. If every
     * option is hidden, current and top become first-1.
     */
    void resetCursor(int cursor/*菜单ID*/) {
        int end = getCell(cursor, 9);
        //获取当前选中选项的菜单位置
        int i = findNextFree(cursor, end - 1, 1);
        setCell(cursor, 11, i);
        setCell(cursor, 13, i);
        return;
    }

    /**
     * Hides every box, then shows the chosen box and each ancestor by following the parent byte
     * (offset 1) until box 0 is reached.
     */
    void setCursor(int cursor/*菜单ID*/, boolean isResetCursor) {
        for (int i = 0; i < cellCount; i++) {
            setCell(i, 0, 0);
        }
        if (isResetCursor) {
            //获取当前选中选项的菜单位置
            resetCursor(cursor);
        }
        setCell(cursor, 0, 1);
        int to = cursor;
        while (to > 0) {
            to = getCell(to, 1);
            setCell(to, 0, 1);
        }
        this.cursor = cursor;
        return;
    }

    /**
     * *********************************************************
     * HandleAction(动作处理)
     * mode0 : value=state ID , select and return -3
     * mode1 : goto next menu, return code -1
     * mode2 : goto last menu
     * mode3 : change value, write the bit value to the byte id
     * mode4 : return the target value
     * *********************************************************
     */
    int handleAction() {
        int from = getCell(cursor, 11);
        int newVal = getState(from, 2);
        int mode = getState(from, 1);
        int val;
        switch (mode) {
            case 0:/*确定并返回*/
                selectedIndex = newVal;
                return -3;
            case 1:/*跳转*/
                setCursor(newVal, true);
                break;
            case 2:/*后退*/
                return handleBack();
            case 3:/*设置变量*/
                // Masked to 0..255 so byte ids above 127 are not read as negative.
                val = getState(from, 3) & 0xff;
                writeByteBits(val, 1, newVal);
                updateStates();
                break;
            case 4:/*返回目标值*/
                // The target byte is signed, so a caller must tell a target of -1, -2 or -3 apart
                // from the control codes above.
                return newVal;
        }
        return -1;
    }

    //刷新界面上所有动态变量辅助数据
    void updateStates() {
        // Byte id 255 marks an option not bound to stored data; it keeps its decoded status.
        // Setting options (type 3) become 1, drawn with an icon, when the stored value equals
        // their bit value, else 0. Other bound options are shown (0) on a match and hidden (2)
        // otherwise.
        for (int i = 0; i < entryCount; i++) {
            int byteID = getState(i, 3) & 0xff;
            if (byteID == 255) {
                continue;
            }
            int val = readByteBits(byteID, 1);
            int newVal;
            if (getState(i, 1) == 3) {
                newVal = 0;
                if (val == getState(i, 4)) {
                    newVal = 1;
                }
            } else {
                newVal = 2;
                if (val == getState(i, 4)) {
                    newVal = 0;
                }
            }
            setState(i, 5, newVal);
        }
        return;
    }
}
