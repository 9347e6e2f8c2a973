// Stand-in for Nokia's UI API (com.nokia.mid.ui), written on MIDP 2.0: no registry serves the real one.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * A canvas that covers the whole screen.
 */
public abstract class FullCanvas extends Canvas {

    /**
     * Unlike Nokia's, commands allowed.
     */
    protected FullCanvas() {
        setFullScreenMode(true);
    }

}
