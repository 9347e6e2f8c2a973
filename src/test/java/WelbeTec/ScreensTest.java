/*
 * Runs StageScreen's states through Phone. A test either opens a state and presses keys one tick
 * at a time, or sets a state that hands straight on and calls prepare to get the state it returns.
 * It then reads GameCore.selectedIndex for the next screen and the saved bytes for what the screen
 * wrote. Each test starts from Phone.start's fresh game, with no saved bytes.
 */
package WelbeTec;

import static WelbeTec.Phone.open;
import static WelbeTec.Phone.press;
import static WelbeTec.Phone.tick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * The screens that StageScreen runs: title, main menu, high scores, credits, game modes, character select
 * and what follows a match.
 */
public class ScreensTest {

    @Before
    public void start() {
        Phone.start();
    }

    @Test
    public void titleSecretSequenceUnlocksTheSecretFighter() {
        GameCore title = open(0);
        // This sequence differs from the right one only in the order of its middle keys, and it
        // leaves byte 280 at 0.
        int[] wrong = { Canvas.GAME_C, Canvas.UP, Canvas.RIGHT, Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.GAME_C };
        for (int key : wrong) {
            press(title, key);
        }
        assertEquals(0, GameCore.readByteBits(280, 1));
        int[] secret = { Canvas.GAME_C, Canvas.UP, Canvas.UP, Canvas.RIGHT, Canvas.DOWN, Canvas.LEFT, Canvas.GAME_C };
        for (int key : secret) {
            press(title, key);
        }
        assertEquals(1, GameCore.readByteBits(280, 1));
        // Entering the right sequence sets byte 280 without leaving the title; only FIRE hands on,
        // to state 1.
        assertEquals(-1, GameCore.selectedIndex);
        press(title, Canvas.FIRE);
        assertEquals(1, GameCore.selectedIndex);
    }

    @Test
    public void mainMenuOpensSubmenusGoesBackAndKeepsItsCell() {
        StageScreen menu = (StageScreen) open(1);
        for (int i = 0; i < 4; i++) {
            press(menu, Canvas.DOWN);
        }
        press(menu, Canvas.UP);
        press(menu, Canvas.DOWN);
        press(menu, Canvas.FIRE); // high scores
        assertEquals(1, menu.selector.cursor);
        // -7 backs out of the submenu to cursor 0. FIRE, DOWN, FIRE then hands on to state 3 and
        // sets byte 299 to 1.
        press(menu, -7);
        assertEquals(0, menu.selector.cursor);
        press(menu, Canvas.FIRE);
        press(menu, Canvas.DOWN);
        press(menu, Canvas.FIRE); // the survival table
        assertEquals(3, GameCore.selectedIndex);
        assertEquals(1, GameCore.readByteBits(299, 1));
        // The screen is released and the core reset before the next open, as the loop over the
        // score tables below also does.
        menu.releaseResources();

        GameCore.reset();
        menu = (StageScreen) open(1);
        // After the reopen, the cursor is back at 1.
        assertEquals(1, menu.selector.cursor);
    }

    @Test
    public void settingWritesItsByteMarksItAndSilencesSound() {
        // Sound starts on, so the on entry (row 16) is the one marked with state 1.
        GameCore.writeByteBits(62, 1, 1);
        StageScreen menu = (StageScreen) open(1);
        Stage stage = menu.selector;
        for (int i = 0; i < 5; i++) {
            press(menu, Canvas.DOWN);
        }
        press(menu, Canvas.FIRE); // settings
        press(menu, Canvas.FIRE); // sound
        assertEquals(1, stage.getState(16, 5)); // on is marked
        assertEquals(0, stage.getState(17, 5));
        press(menu, Canvas.DOWN);
        press(menu, Canvas.FIRE); // off
        assertEquals(0, GameCore.readByteBits(62, 1));
        assertEquals(0, stage.getState(16, 5));
        assertEquals(1, stage.getState(17, 5));

        // With byte 62 at 0, playSound leaves sound null; once byte 62 is 1 again, the same call
        // sets it.
        GameCore.sound = null;
        GameCore.playSound(125);
        assertNull(GameCore.sound);
        GameCore.writeByteBits(62, 1, 1);
        GameCore.playSound(125);
        assertNotNull(GameCore.sound);
    }

    @Test
    public void highScoreTablesDrawAndTakeNewScoresInOrder() {
        // States 2 to 4 are each drawn onto a 176x220 image, and -7 leads back to state 1.
        for (int state = 2; state <= 4; state++) {
            GameCore table = open(state);
            table.paintScreen(Image.createImage(Phone.WIDTH, Phone.HEIGHT).getGraphics());
            press(table, -7);
            assertEquals(1, GameCore.selectedIndex);
            table.releaseResources();
            GameCore.reset();
        }

        StageScreen screen = new StageScreen();
        // Arcade entries are 6 bytes from 100: a 4-byte score, then a byte that takes byte 3's
        // value, here 4 at 110. The score 400 from byte 14 goes between 500 and 300 and pushes 300
        // to 112.
        int[] arcade = { 500, 300, 100 };
        for (int i = 0; i < 3; i++) {
            GameCore.writeByteBits(100 + i * 6, 4, arcade[i]);
        }
        GameCore.writeByteBits(2, 1, 1);
        GameCore.writeByteBits(3, 1, 4);
        GameCore.writeByteBits(14, 4, 400);
        screen.saveScores(0);
        assertEquals(500, GameCore.readByteBits(100, 4));
        assertEquals(400, GameCore.readByteBits(106, 4));
        assertEquals(4, GameCore.readByteBits(110, 1));
        assertEquals(300, GameCore.readByteBits(112, 4));

        // time attack: lower is better, and a game over enters nothing
        for (int i = 0; i < 3; i++) {
            GameCore.writeByteBits(136 + i * 6, 4, 3600);
        }
        GameCore.writeByteBits(2, 1, 3);
        GameCore.writeByteBits(14, 4, 200);
        screen.saveScores(0);
        // saveScores(0) leaves 3600 in place; saveScores(1) puts 200 first and moves 3600 down to
        // 142.
        assertEquals(3600, GameCore.readByteBits(136, 4));
        screen.saveScores(1);
        assertEquals(200, GameCore.readByteBits(136, 4));
        assertEquals(3600, GameCore.readByteBits(142, 4));
    }

    @Test
    public void creditsGoBackToTheMenu() {
        GameCore credits = open(13);
        press(credits, Canvas.FIRE);
        // FIRE keeps the credits open; only -7 hands on to state 1.
        assertEquals(-1, GameCore.selectedIndex);
        press(credits, -7);
        assertEquals(1, GameCore.selectedIndex);
    }

    @Test
    public void gameModeClearsTheRunAndOpensCharacterSelect() {
        // Bytes 2 to 27 are filled with 9 so that the resets done by state 10 show in the checks.
        for (int i = 2; i < 28; i++) {
            GameCore.writeByteBits(i, 1, 9);
        }
        StageScreen mode = new StageScreen();
        mode.setScreen(10);
        // State 10 hands straight on to 20 while it is being prepared. It sets byte 2 to 1, 13 to
        // 60, 5 to 2 and 18 to 1, and clears 19 and the four bytes from 6.
        assertEquals(20, Phone.prepare(mode));
        assertEquals(1, GameCore.readByteBits(2, 1));
        assertEquals(60, GameCore.readByteBits(13, 1));
        assertEquals(2, GameCore.readByteBits(5, 1));
        assertEquals(1, GameCore.readByteBits(18, 1));
        assertEquals(0, GameCore.readByteBits(19, 1));
        assertEquals(0, GameCore.readByteBits(6, 4));
    }

    @Test
    public void characterSelectSkipsTheLockedCardAndPracticeTakesTwoPicks() {
        StageScreen select = (StageScreen) open(20);
        assertEquals(1, select.position);
        // RIGHT moves one card and DOWN moves three: 1 goes to 2, then to 5.
        press(select, Canvas.RIGHT);
        assertEquals(2, select.position);
        press(select, Canvas.DOWN);
        assertEquals(5, select.position);
        press(select, Canvas.UP);
        press(select, Canvas.LEFT);
        assertEquals(1, select.position);
        // While byte 280 is 0, card 0 cannot be reached from 1. After byte 280 is set (as the
        // title secret does), the next LEFT reaches it.
        press(select, Canvas.LEFT); // the locked card
        assertEquals(1, select.position);

        GameCore.writeByteBits(280, 1, 1);
        press(select, Canvas.LEFT);
        assertEquals(0, select.position);

        // The first FIRE stores 6 in byte 3 and stays on this screen. The second FIRE stores the
        // chosen card's code in byte 4 and hands on to state 30.
        press(select, Canvas.FIRE); // practice: the player's pick
        assertEquals(-1, GameCore.selectedIndex);
        assertEquals(6, GameCore.readByteBits(3, 1));
        press(select, Canvas.FIRE); // the opponent's
        assertEquals(30, GameCore.selectedIndex);
        assertEquals(select.codes[select.position], GameCore.readByteBits(4, 1));
    }

    @Test
    public void afterAMatchTheLadderGoesOnEndsOrOffersAContinue() {
        GameCore.writeByteBits(2, 1, 1);
        // Bytes 20..25 are filled with 1..6, so the value picked up can be checked.
        for (int i = 0; i < 6; i++) {
            GameCore.writeByteBits(20 + i, 1, i + 1);
        }
        StageScreen after = new StageScreen();
        after.setScreen(40);
        // State 40 raises byte 19 from its start to 1, copies 2, the value at byte 20 + 1, into
        // byte 4, and hands on to the battle.
        assertEquals(30, Phone.prepare(after));
        assertEquals(1, GameCore.readByteBits(19, 1));
        assertEquals(2, GameCore.readByteBits(4, 1));

        // With byte 19 at 5, state 40 hands on to 52 instead of the battle.
        GameCore.writeByteBits(19, 1, 5);
        after.setScreen(40);
        assertEquals(52, Phone.prepare(after));

        // State 41 hands on to 50 when byte 2 is 1, and to 51 when byte 2 is 2.
        after.setScreen(41);
        assertEquals(50, Phone.prepare(after));
        GameCore.writeByteBits(2, 1, 2);
        after.setScreen(41);
        assertEquals(51, Phone.prepare(after));

        GameCore countdown = open(50);
        // The countdown stays on screen for 77 ticks and hands on to state 51 on the 78th.
        for (int i = 0; i < 77; i++) {
            tick(countdown);
        }
        assertEquals(-1, GameCore.selectedIndex);
        tick(countdown);
        assertEquals(51, GameCore.selectedIndex);
    }

}
