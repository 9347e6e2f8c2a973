/*
 * Drives a Battle screen through Phone's open, tick and press helpers, each press lasting one
 * tick. Each test starts from Phone.start's fresh game plus the saved bytes written below, which
 * fix the match before the battle is opened. fight() opens state 30 and runs it to battle state 0,
 * the running round. The tests then check fighters' actions, energy, the score, battle states and
 * the next screen in GameCore.selectedIndex, or call Fighter's move and AI methods directly.
 */
package WelbeTec;

import static WelbeTec.Phone.open;
import static WelbeTec.Phone.press;
import static WelbeTec.Phone.tick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/**
 * Battle, its pause menu and practice, with Fighter for the fighters and the AI.
 */
public class BattleTest {

    /**
     * Set by fight(); the practice test opens its own battle and uses only this field.
     */
    Battle battle;
    Fighter player;
    Fighter ai;

    @Before
    public void start() {
        // These writes must follow Phone.start, which deletes the saved record store and starts
        // the core afresh.
        Phone.start();
        GameCore.writeByteBits(2, 1, 1); // arcade
        GameCore.writeByteBits(3, 1, 0);
        GameCore.writeByteBits(4, 1, 1);
        GameCore.writeByteBits(5, 1, 1); // one round to win
        GameCore.writeByteBits(13, 1, 60);
        GameCore.writeByteBits(60, 1, 2);
        GameCore.writeByteBits(61, 1, 1);
    }

    // loads the battle and runs it to the start of the first round, the AI standing still
    void fight() {
        battle = (Battle) open(30);
        player = battle.playerGuys[0];
        ai = battle.playerGuys[1];
        // Nineteen ticks reach state 0. Pausing moves to state 21 and resuming returns to 0, so
        // the tests treat 0 as the running round.
        tick(battle, 19);
        assertEquals(0, battle.battleState);
        ai.aiWait = 10000;
    }

    /**
     * Stops early on the first tick that sets selectedIndex away from -1, so the caller can assert
     * which state the battle handed on to.
     */
    void tickUntilScreenChange(int ticks) {
        for (int i = 0; i < ticks && GameCore.selectedIndex == -1; i++) {
            tick(battle);
        }
    }

    @Test
    public void roundPlaysComboHitKoAndTheMatchIsWon() {
        fight();
        // Checks every entry of playerGuys, including the third one used after the fireball.
        for (Fighter fighter : battle.playerGuys) {
            assertNotNull(fighter.actionTable);
            assertNotNull(fighter.sequenceData);
            assertNotNull(fighter.scriptData);
            assertNotNull(fighter.frameTable);
        }
        assertNotNull(player.attackData);
        assertNotNull(ai.aiData);
        assertNotNull(ai.aiGainTable);

        // Each press lasts one tick, so the three keys reach the fighter on three ticks in a row.
        press(battle, Canvas.DOWN);
        press(battle, Canvas.RIGHT);
        press(battle, Canvas.FIRE);
        assertEquals(34, player.currentAction); // the fireball: down, forward, fire in table 98
        tick(battle, 3);
        assertEquals(1, battle.playerGuys[2].currentAction);
        // Waits up to 20 ticks for the AI's energy to leave 60; the fireball takes 10 of it and
        // gives a score of 80.
        for (int i = 0; i < 20 && ai.energy == 60; i++) {
            tick(battle);
        }
        assertEquals(50, ai.energy);
        assertEquals(20 << 2, Battle.score);

        // Waits until both fighters are back at action 20, so the next punch is allowed to start.
        for (int i = 0; i < 20 && (player.currentAction != 20 || ai.currentAction != 20); i++) {
            tick(battle);
        }
        // With 1 energy left and the AI 20 units past the player in x, a single punch is expected
        // to end the round: energy 0 and battle state 1.
        ai.energy = 1;
        ai.posX = player.posX + 20;
        press(battle, Canvas.FIRE);
        tick(battle, 3);
        assertEquals(0, ai.energy);
        assertEquals(1, battle.battleState);
        // State 40 follows this win; the timeout test below gets 41 instead.
        tickUntilScreenChange(400);
        assertEquals(40, GameCore.selectedIndex);
        assertEquals(1, GameCore.readByteBits(12, 1));
    }

    @Test
    public void timeRunsOutAndTheMatchIsLost() {
        fight();
        player.energy = 30;
        // A counter of 1 makes the clock run out within 16 ticks.
        battle.counter = 1;
        tick(battle, 16);
        assertEquals(1, battle.battleState);
        tickUntilScreenChange(400);
        assertEquals(41, GameCore.selectedIndex);
    }

    @Test
    public void pauseMenuResumesAndQuits() {
        fight();
        // Raw key codes are passed as they are: -6 opens the pause menu in state 21 and -7 closes
        // it again after one tick.
        press(battle, -6);
        assertEquals(21, battle.battleState);
        press(battle, -7);
        tick(battle);
        assertEquals(0, battle.battleState);

        // Setting saved byte 298 has the next tick pause the battle, the same way the menu key
        // does.
        GameCore.writeByteBits(298, 1, 1); // hideNotify
        tick(battle);
        assertEquals(21, battle.battleState);
        press(battle, Canvas.DOWN);
        assertEquals(1, battle.menu.getCell(0, 11));
        press(battle, Canvas.DOWN); // over the practice entries, hidden here
        // The second DOWN moves cell (0, 11) from 1 to 4. FIRE on that entry hands on to state 1.
        assertEquals(4, battle.menu.getCell(0, 11));
        press(battle, Canvas.FIRE);
        assertEquals(1, GameCore.selectedIndex);
    }

    @Test
    public void practiceDummyTakesTheChosenActionAndAMoveDemoReplays() {
        // With byte 2 at 0, the battle opens in practice and shows its menu (state 21) after two
        // ticks, so fight() is not used here.
        GameCore.writeByteBits(2, 1, 0);
        battle = (Battle) open(30);
        tick(battle, 2);
        assertEquals(21, battle.battleState);
        // These menu keys set nextDemoAction to 23; the dummy in playerGuys[1] takes that action
        // within 10 ticks.
        int[] jump = { Canvas.DOWN, Canvas.DOWN, Canvas.DOWN, Canvas.FIRE, Canvas.DOWN, Canvas.DOWN, Canvas.FIRE,
                Canvas.UP, Canvas.UP, Canvas.UP, Canvas.FIRE };
        for (int key : jump) {
            press(battle, key);
        }
        assertEquals(23, battle.nextDemoAction);
        for (int i = 0; i < 10 && battle.playerGuys[1].currentAction != 23; i++) {
            tick(battle);
        }
        assertEquals(23, battle.playerGuys[1].currentAction);

        // -6 reopens the menu, and these keys reach state 25. Within four ticks the player runs
        // action 30 and move history starts with 9.
        int[] punchDemo = { -6, Canvas.DOWN, Canvas.FIRE, Canvas.FIRE, Canvas.FIRE };
        for (int key : punchDemo) {
            press(battle, key);
        }
        assertEquals(25, battle.battleState);
        tick(battle, 4);
        assertEquals(30, battle.playerGuys[0].currentAction);
        assertEquals(9, Fighter.moveHistory[0]);
    }

    @Test
    public void cancelWindowsDecideWhichMoveMayStart() {
        fight();
        player.startAction(30); // the punch: its cancel list lets the fireball start while 2 < animTick <= 8
        player.animTick = 2;
        // Worked window: animTick 2 refuses the fireball, 3 allows it and 9 refuses it again. Move
        // 32 is never allowed from the punch.
        assertFalse(player.canUseMove(34));
        player.animTick = 3;
        assertTrue(player.canUseMove(34));
        assertFalse(player.canUseMove(32));
        player.animTick = 9;
        assertFalse(player.canUseMove(34));

        player.startAction(32); // the kick is locked
        assertFalse(player.canUseMove(34));

        player.startAction(20); // idle is free, but the player does not restart what it does
        assertTrue(player.canUseMove(30));
        assertFalse(player.canUseMove(20));
        // The same request the player is refused is granted to the AI.
        assertTrue(ai.canUseMove(20));
    }

    @Test
    public void aiPicksByWeightWithinTheRowForTheDistance() {
        fight();
        ai.posX = player.posX + 10; // closer than 20: row 3
        // Each distance row is 32 bytes, eight entries of 4 bytes, so row 3 starts at 96. Byte 1
        // of each entry is its weight. Entries 5 and 6 get weight 64 and all others 0, e.g. index
        // 96 + 20 + 1 = 117 for entry 5.
        for (int entry = 0; entry < 8; entry++) {
            ai.aiWeightTable[(3 << 5) + (entry << 2) + 1] = (byte) (entry == 5 || entry == 6 ? 64 : 0);
        }
        // Over 50 draws, only the weighted entries may be picked. aiChoice is byte 0 of the picked
        // entry, and aiPos is the unsigned byte at aiOffsets[2 * aiChoice].
        for (int i = 0; i < 50; i++) {
            ai.chooseAiMove();
            assertEquals(3 << 5, ai.aiTableBase);
            assertTrue(ai.aiStep == 5 || ai.aiStep == 6);
            assertEquals(ai.aiWeightTable[ai.aiTableBase + (ai.aiStep << 2)], ai.aiChoice);
            assertEquals(ai.aiOffsets[ai.aiChoice << 1] & 0xFF, ai.aiPos);
        }
    }

}
