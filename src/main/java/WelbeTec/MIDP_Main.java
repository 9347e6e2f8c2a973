/*
 * MIDlet entry point that shows a new GameCanvas on its display; pausing and destroying do
 * nothing.
 */
package WelbeTec;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MIDP_Main extends javax.microedition.midlet.MIDlet {

    protected void startApp() {
        // The platform calls startApp again on resume, so each resume shows a fresh canvas.
        Display.getDisplay(this).setCurrent( new GameCanvas( this ) );
    }

    protected void pauseApp() {}

    protected void destroyApp(boolean unconditional) {}

}
