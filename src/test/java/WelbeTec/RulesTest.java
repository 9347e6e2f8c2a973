/*
 * Checks GameCore's saved-byte bit fields and their round trip through the record store. It also
 * checks that resources from the packs PackWriter builds are found by id, and how
 * Fighter.recordMove mirrors keys by the fighters' sides. Each test starts from Phone.start's
 * fresh game.
 */
package WelbeTec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/**
 * The saved bytes, the resource packs and the fighters' input history.
 */
public class RulesTest {

    @Before
    public void start() {
        Phone.start();
    }

    @Test
    public void savedBytesSurviveARestart() {
        GameCore.writeByteBits(61, 1, 5);
        GameCore.writeByteBits(100, 4, 123456);
        // The clone is taken before saveData is replaced by a zeroed 300-byte array, so loadRecord
        // alone has to bring the bytes back.
        byte[] saved = GameCore.saveData.clone();
        GameCore.saveRecord();
        GameCore.saveData = new byte[300];
        GameCore.loadRecord();
        assertArrayEquals(saved, GameCore.saveData);
    }

    @Test
    public void bitFieldsSpanBytesMostSignificantFirst() {
        GameCore.writeByteBits(100, 4, 0x01020304);
        assertArrayEquals(new byte[] { 1, 2, 3, 4 }, new byte[] { GameCore.saveData[100], GameCore.saveData[101],
                GameCore.saveData[102], GameCore.saveData[103] });
        // 0x01020304 lands big-endian in bytes 100..103. Overwriting bytes 101..102 with 0xFFFF
        // leaves bytes 100 and 103 as they were.
        GameCore.writeByteBits(101, 2, 0xFFFF);
        assertEquals(0x01FFFF04, GameCore.readByteBits(100, 4));
        // Bit 804 is the low nibble of byte 100. The A goes there, turning 0x01 into 0x0A, and the
        // B replaces the high nibble of byte 101, turning 0xFF into 0xBF.
        GameCore.writeBitsFrom(100 * 8 + 4, 8, 0xAB);
        assertEquals(0x0A, GameCore.saveData[100]);
        assertEquals((byte) 0xBF, GameCore.saveData[101]);
        assertEquals(0xAB, GameCore.readBitsFrom(100 * 8 + 4, 8));
    }

    @Test
    public void resourcesAreFoundInTheirPack() {
        assertEquals(24, GameCore.decodeAll(5).length); // fighter 0's boxes, in the first pack
        GameCore menu = new GameCore();
        menu.decodeStrings(92); // the second resource of the second pack
        assertEquals("PUNCH", menu.getString(0));
        assertEquals("BACK", menu.getString(3));
        assertEquals(12, GameCore.decodeAll(95).length);
        assertEquals("ARCADE", GameCore.decodeText(119, 1));
    }

    @Test
    public void moveHistoryIsMirroredRightOfTheOpponent() {
        Fighter fighter = new Fighter(0, 0, 63);
        fighter.opponent = new Fighter(1, 0, 63);
        fighter.bodyBox = new byte[4];
        fighter.opponent.bodyBox = new byte[4];
        // moveHistory and historyPos are static, so they are reset here so that entries land from
        // index 0.
        Fighter.moveHistory = new byte[32];
        Fighter.historyPos = 0;
        // The fighter at x 100 stands right of the opponent at 50, so keys are stored mirrored: 1
        // and 5 swap, 2 and 4 swap, 6 and 8 swap, and 9 stays 9.
        fighter.posX = 100;
        fighter.opponent.posX = 50;
        int[] keys = { 1, 2, 4, 5, 6, 8, 9 };
        int[] mirrored = { 5, 4, 2, 1, 8, 6, 9 };
        for (int i = 0; i < keys.length; i++) {
            fighter.recordMove(keys[i]);
            assertEquals(mirrored[i], Fighter.moveHistory[i]);
        }
        // At x 10 the fighter stands left of the opponent, so key 1 is stored unchanged.
        fighter.posX = 10;
        fighter.recordMove(1);
        assertEquals(1, Fighter.moveHistory[keys.length]);
    }

}
