package WelbeTec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/**
 * The game started as the MIDlet starts it: GameCanvas and its thread.
 */
public class StartTest {

    GameCanvas canvas;

    @Test
    public void startShowsTitleAndExitEndsTheMidlet() throws Exception {
        Phone.start();
        // GameCanvas runs its own thread, so the test polls shared state instead of ticking.
        MIDlet midlet = new MIDP_Main();
        canvas = new GameCanvas(midlet);
        waitForScreen(0);

        // the pack index, the icon sheet, and the defaults of a first start
        assertNotNull(GameCore.images[0]);
        assertEquals(2, GameCore.readByteBits(60, 1));
        assertEquals(1, GameCore.readByteBits(61, 1));
        assertEquals(1, GameCore.readByteBits(62, 1));
        assertEquals(3600, GameCore.readByteBits(136, 4));
        assertEquals(3600, GameCore.readByteBits(148, 4));
        // screen is private to GameCanvas, so it is read through reflection.
        assertEquals("PRESS FIRE", ((GameCore) field(GameCanvas.class, "screen").get(null)).getString(0));

        press(Canvas.FIRE);
        waitForScreen(1);
        // Nine presses overshoot the last entry on purpose. The cursor stops there on exit.
        for (int i = 0; i < 9; i++) { // past the last entry, where the cursor stays
            press(Canvas.DOWN);
        }
        press(Canvas.FIRE); // exit
        // Relies on MicroEmulator's MIDlet keeping a private boolean named destroyed.
        Field destroyed = field(MIDlet.class, "destroyed");
        for (int i = 0; i < 200 && !destroyed.getBoolean(midlet); i++) {
            Thread.sleep(10);
        }
        assertTrue(destroyed.getBoolean(midlet));
    }

    static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    void waitForScreen(int state) throws InterruptedException {
        // Polls for up to about 5 seconds until phase 2 and the expected screen.
        for (int i = 0; i < 500 && (GameCanvas.phase != 2 || GameCore.screenState != state); i++) {
            Thread.sleep(10);
        }
        assertEquals(state, GameCore.screenState);
        assertEquals(2, GameCanvas.phase);
    }

    // presses and releases the key, then waits for two ticks of the thread (or a change of screen)
    void press(int gameAction) throws InterruptedException {
        int start = GameCore.frameTick;
        // getKeyCode turns the game action into a device key code, which GameCanvas maps back.
        canvas.keyPressed(canvas.getKeyCode(gameAction));
        canvas.keyReleased(canvas.getKeyCode(gameAction));
        // Gives up after about 2 seconds.
        for (int i = 0; i < 400 && GameCore.frameTick >= start && GameCore.frameTick < start + 2; i++) {
            Thread.sleep(5);
        }
    }

}
