/*
 * Runs a two-fighter battle screen: getResult loads it in steps, update advances one frame by
 * dispatching on battleState, and paintScreen draws the stage, the fighters, the HUD strip and a
 * state-specific overlay. Slots 0 and 1 of playerGuys are the player and the opponent, and slots 2
 * and 3 are their partners. Partners are drawn and ticked only while their currentAction is not
 * -1. A round runs from initInfo through state 2 (intro), 0 (fighting), 1 (waiting for both
 * fighters to settle), 3 to 7 (result pause) and 8 (score tally). States 20 to 23 run the pause
 * and move-list menus, and 24 and 25 replay recorded input sequences. Hit tests share the scratch
 * arrays dataBlock0, dataBlock1 and dataBlock2, so finishLoading must run before any update.
 */
package WelbeTec;

import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Battle extends GameCore {
    /**
     * Base resource id for the character portraits; loading steps 4 and 5 add the character index,
     * so character 2 loads resource 109.
     */
    static final int RES_SLOT_BASE = 107;
    /**
     * String resource decoded at loading step 1 and decoded again by resumeFight after a menu
     * closes.
     */
    static final int RES_STRINGS = 117;
    /**
     * Stored setting that sets the frame period: fightPeriod = 1000 / (value + 6), so a stored 4
     * gives 100 ms per frame.
     */
    static final int CTL_SPEED = 61;
    /**
     * Stored flag that update checks first each frame; a 1 forces the pause menu (state 20) and is
     * cleared at once, so it triggers only once.
     */
    static final int CTL_PAUSE = 298;
    static final int SOUND_ROUND = 127;
    static final int SOUND_WIN = 128;

    /**
     * In states 0 and 15 this holds the move code that onKey maps from the pressed key, and 0
     * otherwise; in other states it holds the raw key code, which the menus and the tally screen
     * read.
     */
    int key;
    /**
     * Scroll offset that centres the 208-pixel stage on screen; for example, a screen width of 128
     * gives (208 - 128) >> 1 = 40.
     */
    int centerScroll;
    /**
     * onKey clears this flag and each fight or demo frame sets it, so the frame right after a key
     * press does not record again the move that onKey already recorded, while later frames keep
     * recording a held key.
     */
    boolean doneDemo;
    Fighter[] playerGuys;
    /**
     * Index of the fighter further left; update recomputes it from posX every frame before hits
     * and the camera use it.
     */
    int leftIndex;
    int rightIndex;
    /**
     * Gap between the two fighters' start positions; updateCamera centres on them only while they
     * stand further apart than this.
     */
    int disAsMin;
    /**
     * Screen x of the player's start position; the camera scrolls left when the left fighter moves
     * left of it.
     */
    int maxDis;
    /**
     * Screen x of the opponent's start position; the camera scrolls right when the right fighter
     * moves past it.
     */
    int minDis;
    /**
     * Loading progress from 0 to 12; finishLoading resets it to 0, and paintOverlay uses it to
     * draw the versus card and the progress bar.
     */
    int loadingStep;
    int roundNum;
    /**
     * Round clock: initInfo sets it to 30, and updateFight lowers it once every 16 frames. It also
     * holds the seconds still to be counted into the score during the tally.
     */
    int counter;
    int matchWinNum0;
    int matchWinNum1;
    int playerCharacter;
    int opponentCharacter;
    int battleState;
    /**
     * Four-byte box entry of the first fighter in boxesOverlap, read as left, top, right and
     * bottom offsets from posX and posY.
     */
    byte[] dataBlock0;
    byte[] dataBlock1;
    /**
     * Three-byte hit data filled by readCommandData and passed to processHit; applyHit clears byte
     * 2 when no fight is in progress.
     */
    byte[] dataBlock2;
    /**
     * Interaction table with eight entries per attacker stateType, indexed by the attacker's type
     * times 8 plus the defender's type.
     */
    byte[] moveTable;
    /**
     * The static score and time fields outlive the Battle object so that saveGame can store them;
     * updateResult and saveGame write them back with writeByteBits.
     */
    static int score;
    static int time_minutes;
    static int time_second;
    static int stageNumber;
    /**
     * 0 runs the practice demo with no HUD counters; 1, 2 and 3 make drawScore show the score,
     * stageNumber or elapsed minutes and seconds.
     */
    int gameMode;
    /**
     * Player's energy at the start of each round; in mode 2, winning a round raises it by the time
     * that was left.
     */
    int recHP;
    /**
     * Number of round wins that ends the match; buildHud draws this many win markers for each
     * side.
     */
    int winNum;
    int fightPeriod;
    /**
     * Used as a shift amount, so each step doubles hit points and tally bonuses: difficulty 2
     * multiplies them by 4.
     */
    int difficulty;
    Stage menu;
    /**
     * Action that the demo opponent repeats, chosen with pause menu entries 4, 5 and 6.
     */
    int nextDemoAction;
    int demoTimer;
    int lastFacing;
    /**
     * Two bytes per recorded sequence: an unsigned start offset into animValues and a length.
     */
    byte[] animTable;
    /**
     * Pairs of (frame count, move code) that playback feeds to the player.
     */
    byte[] animValues;
    int demoNum;
    int curFrame;
    int nFrame;
    int animStart;
    int animEnd;
    /**
     * Twelve icon ids laid out as 3 columns of 4 rows for the playback keypad; -1 marks an empty
     * cell.
     */
    byte[] keypadIcons;

    public Battle() {
        loadingStep = 0;
        // Starting with the camera centred means resetInfo and the fighter start positions all
        // share centerScroll as their origin.
        centerScroll = (208 - screenWidth) >> 1;
    }

    public void releaseResources() {
        // Fighter.releaseTables drops data shared by all fighters, so it runs only after each
        // instance has released its own data.
        super.releaseResources();
        playerGuys[0].releaseData();
        playerGuys[1].releaseData();
        playerGuys[2].releaseData();
        playerGuys[3].releaseData();
        playerGuys[0] = null;
        playerGuys[1] = null;
        playerGuys[2] = null;
        playerGuys[3] = null;
        Fighter.releaseTables();
        dataBlock0 = null;
        dataBlock1 = null;
        dataBlock2 = null;
        moveTable = null;
        if (menu != null) {
            menu.releaseResources();
            menu = null;
        }
    }

    // Loads the battle one step per call; returns -1 once everything is ready.
    public int getResult() {
        // Steps that finish in one call leave this true and advance; steps 6 to 9 and 11 can
        // return false, which makes the next call repeat the same step.
        boolean result = true;
        switch (loadingStep) {
            case 0:
                buildImages();
                setFramePeriod(100);
                initFighter();
                // Match setup comes from stored bytes; the arguments (3, 1) read the player
                // character, and the other reads below follow the same pattern.
                playerCharacter = readByteBits(3, 1);
                opponentCharacter = readByteBits(4, 1);
                gameMode = readByteBits(2, 1);
                matchWinNum0 = 0;
                matchWinNum1 = 0;
                roundNum = 0;
                playerGuys[0].setIndex(playerCharacter);
                playerGuys[1].setIndex(opponentCharacter);
                // Partner slots use the character index plus 9, so each partner loads its own data
                // set that belongs to the same character.
                playerGuys[2].setIndex(playerCharacter + 9);
                playerGuys[3].setIndex(opponentCharacter + 9);
                score = readByteBits(6, 4);
                time_minutes = readByteBits(10, 1);
                time_second = readByteBits(11, 1);
                recHP = readByteBits(13, 1);
                winNum = readByteBits(5, 1);
                difficulty = readByteBits(60, 1);
                stageNumber = readByteBits(19, 1);
                // Saved here and set as the frame period only in finishLoading, so loading runs at
                // a fixed 100 ms per step.
                fightPeriod = 1000 / (readByteBits(CTL_SPEED, 1) + 6);
                break;
            case 1:
                decodeStrings(RES_STRINGS);
                break;
            case 2:
                buildBackground();
                break;
            case 3:
                buildHud();
                break;
            case 4:
                loadImage(1, RES_SLOT_BASE + playerCharacter);
                break;
            case 5:
                loadImage(2, RES_SLOT_BASE + opponentCharacter);
                break;
            case 6:
            case 7:
            case 8:
            case 9:
                // Steps 6 to 9 initialise fighters 0 to 3 in turn, one initNext chunk per call.
                result = playerGuys[0 + (loadingStep - 6)].initNext();
                break;
            case 10:
                moveTable = decodeAll(91);
                break;
            case 11:
                result = Fighter.loadStep();
                break;
            case 12:
                // Returning -1 here skips the increment below; finishLoading has already reset
                // loadingStep to 0.
                finishLoading();
                return -1;
        }
        if (result) {
            loadingStep++;
            // Resetting the shared Fighter.stateIndex lets the next multi-call step start its own
            // progress from zero.
            Fighter.stateIndex = 0;
        }
        // -2 tells the caller that loading is still in progress.
        return -2;
    }

    /**
     * Tests box type box1 of fighter num0 against box type box2 of fighter num1. getBox returns a
     * negative value when the fighter has no such box in its current frame, which counts as no
     * contact. Otherwise both entries are loaded as offsets and compared on each axis. For
     * example, with x1 = 50, x2 = 62 and both boxes spanning -5 to 5, 50 + 5 < 62 - 5, so they
     * miss. Calls overwrite dataBlock0 and dataBlock1.
     */
    boolean boxesOverlap(int num0, int box1, int num1, int box2) {

        int r1 = playerGuys[num0].getBox(box1);
        if (r1 < 0) {
            return false;
        }
        int r2 = playerGuys[num1].getBox(box2);
        if (r2 < 0) {
            return false;
        }
        int x1 = playerGuys[num0].posX;
        int y1 = playerGuys[num0].posY;
        int x2 = playerGuys[num1].posX;
        int y2 = playerGuys[num1].posY;
        playerGuys[num0].loadBoxEntry(r1, dataBlock0);
        playerGuys[num1].loadBoxEntry(r2, dataBlock1);
        if (x1 + dataBlock0[2] < x2 + dataBlock1[0] || x1 + dataBlock0[0] > x2 + dataBlock1[2]
            || y1 + dataBlock0[3] < y2 + dataBlock1[1] || y1 + dataBlock0[1] > y2 + dataBlock1[3]) {
            return false;
        }
        return true;
    }

    void buildBackground() {
        Image source = ResourcePack.loadImage(114);
        // Builds a 208x65 opaque white canvas from the 104-pixel-wide source; DirectUtils
        // transform 8192 is the horizontal flip.
        images[3] = DirectUtils.createImage(208, 65, -1);
        Graphics g = images[3].getGraphics();
        drawImageRegion(g, source, 0, 0, 0, 0, 104, 65, 0);
        // right half is the left half mirrored
        drawImageRegion(g, source, 104, 0, 0, 0, 104, 65, 8192);
    }

    void buildHud() {
        // The HUD is rendered once into a 13-pixel-high image and later patched by refreshHud, so
        // paintScreen only copies it each frame.
        images[5] = DirectUtils.createImage(screenWidth, 13, -1);
        Graphics g = images[5].getGraphics();
        if (gameMode > 0) {
            // Win markers step outward 3 pixels at a time: with winNum 2, the left ones sit at x 4
            // and 1 and the right ones at screenWidth-8 and screenWidth-5, matching the positions
            // drawWinCircle fills.
            int i = 4;
            int k = screenWidth - 8;
            for (int j = 0; j < winNum; j++) {
                drawImageRegion(g, images[0], i, 2, 60, 23, 4, 4, 0);
                drawImageRegion(g, images[0], k, 2, 60, 23, 4, 4, 0);
                i -= 3;
                k += 3;
            }

            // Health bar frames: the left one at x 7 and the right one mirrored with transform
            // 8192 at screenWidth-40.
            drawImageRegion(g, images[0], 7, 2, 63, 23, 33, 4, 0);
            drawImageRegion(g, images[0], screenWidth - 40, 2, 63, 23, 33, 4, 8192);
            String s = getString(0 + playerCharacter);
            drawText(g, 1, 7, screenWidth, s, 1, 0);
            s = getString(0 + opponentCharacter);
            drawText(g, 0, 7, screenWidth + 1, s, 1, 2);
            drawScore(g);
        } else {
            // In demo mode the strip holds only a frame, which drawDemoBar later fills with the
            // move history.
            drawFrame(g, offsetX, 0, 96, 12);
        }
    }

    /**
     * Redraws one part of the HUD image: 0 the timer, 1 and 2 the counter, 3 and 4 both health
     * bars, 5 and 6 the win marker of side num-5, 7 the full health bars and 8 the demo move bar.
     */
    void refreshHud(int num) {
        Graphics g = images[5].getGraphics();
        switch (num) {
            case 0:
                drawTimer(g);
                break;
            case 1:
            case 2:
                drawScore(g);
                break;
            case 3:
            case 4:
                drawHealthBar(g);
                break;
            case 5:
            case 6:
                drawWinCircle(g, num - 5);
                break;
            case 7:
                resetHealthBars(g);
                break;
            case 8:
                drawDemoBar(g);
                break;
        }
    }

    void initFighter() {
        // Only fighters 0 and 1 get an opponent link here; each gets its partner (2 or 3) to
        // drive.
        playerGuys = new Fighter[4];
        playerGuys[0] = new Fighter(0, centerScroll, 63);
        playerGuys[1] = new Fighter(1, centerScroll, 63);
        playerGuys[2] = new Fighter(2, centerScroll, 63);
        playerGuys[3] = new Fighter(3, centerScroll, 63);
        playerGuys[0].partner = playerGuys[2];
        playerGuys[1].partner = playerGuys[3];
        playerGuys[0].opponent = playerGuys[1];
        playerGuys[1].opponent = playerGuys[0];
    }

    void finishLoading() {
        loadingStep = 0;
        setFramePeriod(fightPeriod);
        // The hit-test scratch arrays exist only from here on, so update must not run before
        // loading finishes.
        dataBlock0 = new byte[4];
        dataBlock1 = new byte[4];
        dataBlock2 = new byte[3];
        // Mode 0 goes straight to the free-practice demo; the other modes configure the opponent
        // AI for the stage and start round one.
        if (gameMode == 0)
            startDemo();
        else {
            playerGuys[1].setDifficulty(difficulty, stageNumber);
            initInfo();
        }
    }

    public void paintScreen(Graphics g) {
        // The background scrolls by -scrollX and sits below the 13-pixel HUD strip.
        drawImageRegion(g, images[3], -scrollX, 13, 0, 0, 208, 65, 0);
        for (int i = 0; i <= 3; i++) {
            // Partners with no current action are inactive and are not drawn.
            if (playerGuys[i].currentAction == -1)
                continue;
            playerGuys[i].drawSprite(g);
        }
        drawImageRegion(g, images[5], 0, 0, 0, 0, screenWidth, 13, 0);
        switch (battleState) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                // States 2 to 7 each have a banner string; see drawRoundMessage.
                drawRoundMessage(g);
                break;
            case 8:
                drawTally(g);
                break;
            case 15:
                refreshHud(8);
                break;
            case 21:
            case 23:
                menu.paint(g, false);
                break;
            case 24:
            case 25:
                drawDemo(g);
                break;
        }
    }

    public void paintOverlay(Graphics g) {
        // Loading step 2 shows the versus card with both portraits; 8193 combines the horizontal
        // flip with another flag, so the opponent faces the player.
        if (loadingStep == 2) {
            drawFrame(g, offsetX, offsetY, 96, 12);
            drawFrame(g, offsetX, offsetY + 12, 96, 52);
            drawSlot(g, offsetX + 10, offsetY + 20, playerCharacter, 1);
            String s = getString(0 + playerCharacter);
            drawText(g, offsetX + 7, offsetY + 46, -1, s, 1, 0);
            drawSlot(g, offsetX + 66, offsetY + 20, opponentCharacter, 8193);
            s = getString(0 + opponentCharacter);
            drawText(g, offsetX + 66, offsetY + 46, offsetX + 66 + 25, s, 1, 2);
            // Drawing "VS" once slightly offset and again in red on top gives it a shadow.
            drawText(g, 0, offsetY + 27 + 1, screenWidth - 5, "VS", 0, 1);
            g.setColor(0xff0000);
            drawText(g, 0, offsetY + 27, screenWidth - 3, "VS", 0, 1);
            if (gameMode != 0) {
                // The round label shows stageNumber plus one, so stage 0 reads as 1.
                int roundLabel = stageNumber + 1;
                String text = (new StringBuffer()).append(getString(16)).append(" ").append(roundLabel).toString();
                drawText(g, 0, offsetY + 54, -1, text, 1, 1);
            }
        }
        if (loadingStep > 1) {
            // loading progress bar
            fillColorRect(g, offsetX + 6, offsetY + 4, loadingStep * 7, 5, -7039827);
        }
    }

    void drawWinCircle(Graphics g, int type) {
        int x;
        if (type == 0) {
            // Fills the marker for the latest win, mirroring buildHud's spacing: the first left
            // win fills x 5, the second x 2; the first right win fills screenWidth-7.
            x = 7 - matchWinNum0 * 3;
        } else {
            x = screenWidth - 8 + (matchWinNum1 - 1) * 3;
        }
        fillColorRect(g, x + 1, 3, 2, 2, -8704);
    }

    // covers the lost part of both health bars
    void drawHealthBar(Graphics g) {
        // Energy ranges over 0 to 60 and the bar is 30 pixels, so the lost amount is halved;
        // energy 40 covers (60-40)>>1 = 10 pixels, starting from the outer end of each bar.
        fillColorRect(g, 9, 4, (60 - playerGuys[0].energy) >> 1, 1, -1);
        int lost = (60 - playerGuys[1].energy) >> 1;
        int x = screenWidth - 9 - lost;
        fillColorRect(g, x, 4, lost, 1, -1);
    }

    void resetHealthBars(Graphics g) {
        // Redraws both 30-pixel bars in the Graphics object's current colour before covering the
        // lost part again.
        g.fillRect(9, 4, 30, 1);
        g.fillRect(screenWidth - 39, 4, 30, 1);
        drawHealthBar(g);
    }

    void drawTimer(Graphics g) {
        // Blanks the two-digit area first, since digits are drawn over whatever is already in the
        // HUD image.
        fillColorRect(g, (screenWidth - 10) >> 1, 1, 10, 5, -1);
        String s = formatNumber(counter, 2);
        drawText(g, 0, 1, screenWidth - 1, s, 1, 1);
    }

    void drawScore(Graphics g) {
        StringBuffer stringbuffer = new StringBuffer(6);
        switch (gameMode) {
            case 1:
                stringbuffer.append(formatNumber(score, 6));
                break;
            case 2:
                stringbuffer.append(formatNumber(stageNumber, 6));
                break;
            case 3:
                stringbuffer.append(formatNumber(time_minutes, 2));
                stringbuffer.append(':');
                stringbuffer.append(formatNumber(time_second, 2));
                stringbuffer.append(';');
                break;
        }
        // Clears the 29x5 counter area before redrawing it.
        fillColorRect(g, (screenWidth - 30) >> 1, 7, 29, 5, -1);
        drawText(g, (screenWidth - 30) >> 1, 7, 0xffffffff, stringbuffer.toString(), 1, 0);
    }

    public void onKey(int keyCode) {
        doneDemo = false;
        key = keyCode;
        // Key codes are mapped to move codes only while fighting (0) or in the demo (15); in other
        // states key keeps the raw code for the menus and the tally.
        switch (battleState) {
            case 0:
            case 15:
                switch (keyCode) {
                    case -6:
                        // Soft key -6 opens the pause menu and then falls into default, which
                        // clears key so that no move is recorded.
                        battleState = 20;
                        clearStrings();
                    default:
                        key = 0;
                        break;

                    case 1:
                        key = 3;
                        break;

                    case 2:
                        key = 5;
                        break;

                    case 5:
                        key = 1;
                        break;

                    case 6:
                        key = 7;
                        break;

                    case 8:
                        key = 9;
                        break;

                    case 9:
                        key = 6;
                        break;

                    case 10:
                        key = 8;
                        break;

                    case 11:
                    case 12:
                        key = 10;
                        break;

                    case 49:
                        key = 4;
                        break;

                    case 51:
                        key = 2;
                        break;
                }
                // Unmapped keys end as 0 and are not recorded; mapped ones enter the move history
                // at once.
                if (key != 0) {
                    playerGuys[0].recordMove(key);
                }
                break;
        }
    }

    public void onKeyReleased() {
        switch (battleState) {
            // The menus keep key until they consume it, so a release in a menu state does not
            // clear it.
            case 21:
            case 23:
                return;
            default:
                key = 0;
                playerGuys[0].recordMove(0);
                break;
        }
    }

    public void update() {
        // The stored pause request is checked before the state dispatch, so it takes effect in the
        // same frame.
        if (readByteBits(CTL_PAUSE, 1) == 1) {
            battleState = 20;
            writeByteBits(CTL_PAUSE, 1, 0);
        }
        switch (battleState) {
            case 0:
                updateFight();
                break;
            case 1:
                checkRoundEnd();
                break;
            case 2:
                waitRoundStart();
                break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                afterRoundEnd();
                break;
            case 8:
                updateResult();
                break;
            case 15:
                updateDemo();
                break;
            case 20:
            case 22:
                // Menu states return early, so the fighters, hits and camera stay frozen while a
                // menu is open.
                openMenu();
                return;
            case 21:
                updatePauseMenu();
                return;
            case 23:
                updateMoveList();
                return;
            case 24:
            case 25:
                updatePlayback();
                break;
            case 26:
                resumeFight();
                return;
        }
        // Sides are worked out before hits and the camera, which both read leftIndex and
        // rightIndex.
        if (playerGuys[0].posX > playerGuys[1].posX) {
            rightIndex = 0;
            leftIndex = 1;
        } else {
            rightIndex = 1;
            leftIndex = 0;
        }
        // Hits are resolved before the fighters tick, so they use the boxes of the frame that was
        // just drawn.
        checkHits();
        playerGuys[0].tick();
        playerGuys[1].tick();
        updateEffects();
        // When a fighter touches a screen edge, both fighters are clamped back inside.
        if (updateCamera()) {
            playerGuys[0].clampToScreen();
            playerGuys[1].clampToScreen();
        }
        // Box type 12 of both fighters is tested for overlap; when they overlap, the left fighter
        // resolves the push.
        if (boxesOverlap(0, 12, 1, 12)) {
            playerGuys[leftIndex].resolveCollision();
        }
    }

    int getInteraction(int attacker, int defender) {
        // For example, attacker stateType 2 and defender stateType 3 read entry 19. Entry 2
        // becomes 5 when the defender's attackClass is 3, and entry 6 becomes 9 when the
        // attacker's attackClass is 3.
        byte type = moveTable[(playerGuys[attacker].stateType << 3) + playerGuys[defender].stateType];
        switch (type) {
            case 2:
                if (playerGuys[defender].attackClass == 3) {
                    type = 5;
                }
                break;
            case 6:
                if (playerGuys[attacker].attackClass == 3) {
                    type = 9;
                }
                break;
        }
        return type;
    }

    boolean resolveAttack(int first, int second) {
        int type = getInteraction(first, second);
        int attacker;
        int defender;
        // types from 6 on are the mirrored cases where the second fighter attacks
        if (type >= 6) {
            attacker = second;
            defender = first;
            type -= 4;
        } else {
            attacker = first;
            defender = second;
        }
        switch (type) {
            // Both fighters may land a hit in the same frame, so both directions are checked and
            // either one counts.
            case 1: {
                boolean hit = false;
                if (boxesOverlap(attacker, 8, defender, 0)) {
                    applyHit(attacker, 3, defender);
                    hit = true;
                }
                if (boxesOverlap(defender, 8, attacker, 0)) {
                    applyHit(defender, 3, attacker);
                    hit = true;
                }
                return hit;
            }
            case 2:
                if (boxesOverlap(attacker, 8, defender, 0)) {
                    applyHit(attacker, 3, defender);
                    return true;
                }
                break;
            case 3:
            case 4:
                // The defender's box type 4 is checked first; a match applies hit type 1 from the
                // defender to the attacker instead of the attacker's hit.
                if (boxesOverlap(attacker, 8, defender, 4)) {
                    applyHit(defender, 1, attacker);
                    return true;
                }
                if (boxesOverlap(attacker, 8, defender, 0)) {
                    applyHit(attacker, 3, defender);
                    return true;
                }
                break;
            case 5:
                // Two type-8 boxes meeting give hit type 2 and take priority over the other
                // checks.
                if (boxesOverlap(attacker, 8, defender, 8)) {
                    applyHit(attacker, 2, defender);
                    return true;
                }
                if (boxesOverlap(attacker, 8, defender, 4)) {
                    applyHit(defender, 1, attacker);
                    return true;
                }
                if (boxesOverlap(attacker, 8, defender, 0)) {
                    applyHit(attacker, 3, defender);
                    return true;
                }
                break;
        }
        return false;
    }

    void applyHit(int attacker, int hitType, int defender) {
        // Points from the hit data are scaled by difficulty; 10 points at difficulty 2 become 40.
        int points = playerGuys[attacker].readCommandData(hitType, dataBlock2) << difficulty;
        if (battleState != 0) {
            dataBlock2[2] = 0;
        }
        int result = playerGuys[defender].processHit(dataBlock2);
        // Score counts only in mode 1 and only for even slots, that is, the player and the
        // player's partner.
        if (gameMode == 1 && (attacker & 1) == 0) {
            score += points;
            refreshHud(1);
        }
        // processHit returns above 0 when energy changed, and 2 when the hit ends the round, which
        // moves to the settle check in state 1.
        if (result > 0) {
            refreshHud(3);
            if (result == 2) {
                battleState = 1;
            }
        }
    }

    void checkHits() {
        // Partner hits come first: if partners 2 and 3 hit each other, neither checks its
        // opponent, and any partner hit on a fighter skips the check between fighters 0 and 1 for
        // this frame.
        boolean checkPlayers = true;
        boolean checkSecondEffect = true;
        if (playerGuys[2].currentAction != -1) {
            boolean checkFirstEffect = true;
            if (playerGuys[3].currentAction != -1 && resolveAttack(2, 3)) {
                checkFirstEffect = false;
                checkSecondEffect = false;
            }
            if (checkFirstEffect && resolveAttack(2, playerGuys[2].opponent.playerNo)) {
                checkPlayers = false;
            }
        }
        if (checkSecondEffect && playerGuys[3].currentAction != -1 && resolveAttack(3, playerGuys[3].opponent.playerNo)) {
            checkPlayers = false;
        }
        if (checkPlayers) {
            resolveAttack(0, 1);
        }
    }

    void updateEffects() {
        if (playerGuys[2].currentAction != -1) {
            playerGuys[2].tick();
        }
        if (playerGuys[3].currentAction != -1) {
            playerGuys[3].tick();
        }
    }

    void updateFight() {
        // frameTick & 0xf is 0 once every 16 frames, which is one unit of the round clock.
        if ((frameTick & 0xf) == 0) {
            counter--;
            refreshHud(0);
            if (gameMode == 3) {
                time_second++;
                if (time_second >= 60) {
                    time_minutes++;
                    time_second = 0;
                }
                refreshHud(2);
            }
            // At time-out the round moves to state 1 without running input or AI for this frame.
            if (counter <= 0) {
                battleState = 1;
                return;
            }
        }
        // Re-recording key each frame keeps a held key in the history, and matchHistory then
        // checks the history for a recorded move; the opponent AI runs after that.
        if (doneDemo) {
            playerGuys[0].recordMove(key);
        }
        doneDemo = true;
        playerGuys[0].matchHistory();
        playerGuys[1].tickAi();
    }

    // scrolls the stage to follow both fighters; returns true if one of them touches a screen edge
    boolean updateCamera() {
        int left = playerGuys[leftIndex].posX - scrollX;
        int right = playerGuys[rightIndex].posX - scrollX;
        int leftEdge = left + playerGuys[leftIndex].bodyBox[0];
        int rightEdge = right + playerGuys[rightIndex].bodyBox[2];
        boolean atLeft = leftEdge <= 0;
        boolean atRight = rightEdge > screenWidth - 1;
        // When both fighters touch opposite edges at once, the camera holds still, because
        // scrolling cannot free either side.
        if (!(atLeft && atRight)) {
            // Fighters further apart than at the start are centred gradually: with midpoint 70 and
            // centre 64, scrollX grows by 3.
            if (right - left > disAsMin) {
                int middle = (left + right) >> 1;
                int center = screenWidth >> 1;
                if (middle != center) {
                    scrollX += (middle - center) >> 1;
                }
            } else {
                // Closer together, the camera moves only when the right fighter passes its start x
                // or the left fighter falls below its own start x, by the exact overshoot.
                int over = right - minDis;
                if (over > 0) {
                    scrollX += over;
                } else {
                    int under = left - maxDis;
                    if (under < 0) {
                        scrollX += under;
                    }
                }
            }
            // scrollX is kept between 0 and 208-screenWidth so the background image always fills
            // the screen.
            if (scrollX < 0) {
                scrollX = 0;
            } else {
                int limit = 208 - screenWidth;
                if (scrollX > limit) {
                    scrollX = limit;
                }
            }
        }
        return atLeft || atRight;
    }

    void resetInfo() {
        scrollX = centerScroll;
        for (int i = 0; i < 2; i++) {
            playerGuys[i].posX = playerGuys[i].baseX;
            playerGuys[i].posY = playerGuys[i].groundLevel;
            playerGuys[i].side = i;
            playerGuys[i].bodyBoxIndex = -1;
            playerGuys[i].nextAction = -1;
            // Partners are parked below the screen and deactivated between rounds.
            playerGuys[i].partner.posY = screenHeight;
            playerGuys[i].partner.currentAction = -1;
            playerGuys[i].partner.nextAction = -1;
        }

        // The opponent always starts with a full 60, while the player starts with recHP, which
        // mode 2 carries from round to round.
        playerGuys[1].energy = 60;
        playerGuys[0].energy = recHP;
        Fighter.moveHistory[0] = 0;
        Fighter.historyPos = 0;
        playerGuys[0].startAction(20);
        // aiPos -2 and the other zeros reset the opponent AI before action 20 starts.
        playerGuys[1].aiWait = 0;
        playerGuys[1].aiPos = -2;
        playerGuys[1].aiEnd = 0;
        playerGuys[1].aiMode = 0;
        playerGuys[1].startAction(20);
        // These camera thresholds depend only on the base positions, so they are set again each
        // round.
        disAsMin = ((playerGuys[1].baseX - playerGuys[0].baseX));
        maxDis = playerGuys[0].baseX - centerScroll;
        minDis = playerGuys[1].baseX - centerScroll;
    }

    void initInfo() {
        roundNum++;
        key = 0;
        // 30 clock units make 480 frames at 16 frames per unit.
        counter = 30;
        frameTick = 0;
        resetInfo();
        refreshHud(0);
        refreshHud(7);
        setFlags(2);
        // State 2 shows the round banner until waitRoundStart sees 19 frames pass.
        battleState = 2;
        playSound(SOUND_ROUND);
    }

    void waitRoundStart() {
        if (frameTick == 19) {
            frameTick = 0;
            battleState = 0;
            key = 0;
        }
    }

    /**
     * Returns 0 when the player has more energy, 1 when the opponent has more, and 2 on a tie.
     */
    int getRoundWinner() {
        int i = playerGuys[0].energy;
        int j = playerGuys[1].energy;
        if (j == i) {
            return 2;
        }
        if (j > i) {
            return 1;
        } else {
            return 0;
        }
    }

    void checkRoundEnd() {
        int i = playerGuys[0].currentAction;
        int j = playerGuys[1].currentAction;
        // Runs at a slower 300 ms frame period until both fighters settle, and releases the
        // player's input.
        setFramePeriod(300);
        playerGuys[0].recordMove(0);
        // The result is decided only once both fighters are in action 20 or 2; until then the
        // state stays 1 and is tested again each frame.
        if ((i == 20 || i == 2)
            && (j == 20 || j == 2)) {
            // A fighter already in action 2 keeps it instead of getting a win or lose pose; in a
            // tie this also picks banner state 6 over 5.
            boolean flag = i == 2;
            boolean flag1 = j == 2;
            int pose0 = 3;
            int pose1 = 3;
            frameTick = 0;
            int winner = getRoundWinner();
            int health = playerGuys[0].energy;
            switch (winner) {
                case 0:
                    battleState = 3;
                    playSound(SOUND_WIN);
                    matchWinNum0 = 1 + matchWinNum0;
                    refreshHud(5);
                    pose0 = 0;
                    if (gameMode == 2) {
                        // In mode 2 a won round carries energy plus the time left into the next
                        // round, capped at 60; for example, 45 energy with 20 left becomes 60.
                        recHP = health + counter;
                        if (recHP > 60) {
                            recHP = 60;
                        }
                    }
                    break;

                case 1:
                    battleState = 4;
                    playSound(126);
                    matchWinNum1 = 1 + matchWinNum1;
                    refreshHud(6);
                    pose1 = 0;
                    break;

                case 2:
                    if (flag) {
                        battleState = 6;
                        break;
                    }
                    battleState = 5;
                    break;
            }
            if (!flag) {
                playerGuys[0].startAction(pose0);
            }
            if (!flag1) {
                playerGuys[1].startAction(pose1);
            }
            setFramePeriod(fightPeriod);
            // A time-out overrides the result state with 7, which afterRoundEnd later turns into
            // the winner's state.
            if (counter == 0) {
                battleState = 7;
            }
        }
    }

    void afterRoundEnd() {
        // Each result banner stays for 20 frames.
        if (frameTick >= 20) {
            frameTick = 0;
            switch (battleState) {
                case 3:
                    // A player round win goes to the score tally instead of straight to the next
                    // round.
                    battleState = 8;
                    return;

                case 4:
                    if (matchWinNum1 == winNum) {
                        // When the opponent reaches winNum wins, the match result is stored, and
                        // the next round still starts below.
                        selectedIndex = 41;
                        saveGame(gameMode);
                    }
                    break;

                case 7:
                    // The time-out banner is followed by the matching win, lose or draw state (3 +
                    // winner), shown for another 20 frames.
                    battleState = 3 + getRoundWinner();
                    return;
            }
            initInfo();
        }
    }

    static void saveGame(int type) {
        switch (type) {
            case 2:
                score = stageNumber;
                break;

            case 3:
                // Mode 3 stores the total seconds, so 2 minutes and 5 seconds saves 125.
                score = (time_minutes * 60) + time_second;
                break;

            default:
                break;
        }
        writeByteBits(14, 4, score);
    }

    void drawRoundMessage(Graphics g) {
        // States 2 to 7 select strings 18 to 23; state 2 also appends the round number.
        String s = getString(18 + battleState - 2);
        if (battleState == 2) {
            s = (new StringBuffer()).append(s).append(" ").append(roundNum).toString();
        }
        drawCenteredText(g, s, (screenHeight - 5) >> 1);
    }

    void updateResult() {
        int health = playerGuys[0].energy;
        // Both health and clock are used up, so the tally is finished; a key code 8 or -6, or 8
        // frames of waiting, then ends the match or starts the next round.
        if (health <= 0 && counter <= 0) {
            if (key == 8 || key == -6 || frameTick >= 8) {
                if (matchWinNum0 == winNum) {
                    selectedIndex = 40;
                    writeByteBits(10, 1, time_minutes);
                    writeByteBits(11, 1, time_second);
                    writeByteBits(6, 4, score);
                    writeByteBits(14, 4, score);
                    writeByteBits(12, 1, readByteBits(12, 1) + 1);
                    writeByteBits(13, 1, recHP);
                } else {
                    initInfo();
                }
            }
        } else {
            // remaining health and time are counted into the score
            int bonus = 1 << difficulty;
            // Once 8 frames have passed, each frame moves one health point, and then one clock
            // unit, into the score; for example, at difficulty 1 with health 3 and clock 2 that is
            // five steps of 2, adding 10.
            if (frameTick >= 8) {
                if (health > 0) {
                    health--;
                    score += bonus;
                } else if (counter > 0) {
                    counter--;
                    score += bonus;
                    // Restarts frameTick when the clock runs out so that the finished tally waits
                    // its 8 frames.
                    if (counter == 0) {
                        frameTick = 0;
                    }
                }
            }
            // Key code 8 or -6 skips the count and adds everything at once.
            if (key == 8 || key == -6) {
                score += health * bonus;
                health = 0;
                score += counter * bonus;
                counter = 0;
                frameTick = 0;
            }
            // Writing the drained health back into the fighter lets the health bar and drawTally
            // show the count going down.
            playerGuys[0].energy = health;
            refreshHud(3);
            refreshHud(0);
            refreshHud(1);
        }
    }

    void drawTally(Graphics g) {
        int i = (screenWidth - 48) >> 1;
        int j = (screenHeight - 36) >> 1;
        drawFrame(g, i, j, 48, 36);
        drawIcon(g, 3, i + 5, j + 4, 0);
        drawIcon(g, 3, i + 5, j + 14, 1);
        drawIcon(g, 3, i + 5, j + 24, 2);
        drawText(g, i + 14, j + 6, 0xffffffff, formatNumber(playerGuys[0].energy, 6), 1, 0);
        drawText(g, i + 14, j + 16, 0xffffffff, formatNumber(counter, 6), 1, 0);
        drawText(g, i + 14, j + 26, 0xffffffff, formatNumber(score, 6), 1, 0);
    }

    void resumeFight() {
        // Strings are decoded again because opening the pause menu clears them.
        decodeStrings(RES_STRINGS);
        battleState = 0;
        if (gameMode == 0) {
            battleState = 15;
        }
        key = 0;
        // Releasing the recorded move keeps a key held before the menu from carrying on into the
        // fight.
        playerGuys[0].recordMove(0);
    }

    void openMenu() {
        if (battleState == 20) {
            // State 20 builds the pause menu and state 22 builds the move list; the increment then
            // selects the matching update state, 21 or 23.
            menu = new Stage((screenWidth - 78) >> 1, 20, 103, 102, 101);
        } else {
            menu = new Stage((screenWidth - 60) >> 1, 12, 94, 93, 92);
        }
        battleState++;
        key = 0;
    }

    void closeMenu(int num) {
        menu.releaseResources();
        menu = null;
        battleState = num;
    }

    void updatePauseMenu() {
        int choice = menu.handleKey(key);
        key = 0;
        switch (choice) {
            // -1 and -3 leave the menu open; -2 resumes through state 26; 0 opens the move list; 1
            // plays every recorded sequence.
            case -3:
            case -1:
                return;

            case -2:
                closeMenu(26);
                return;

            case 0:
                closeMenu(22);
                return;

            case 1:
                closeMenu(24);
                startPlayback(-1);
                return;

            case 4:
                // Entries 4 to 6 choose the demo opponent's repeated action and keep the menu open
                // with the cursor reset.
                nextDemoAction = 20;
                break;

            case 5:
                nextDemoAction = 26;
                break;

            case 6:
                nextDemoAction = 23;
                break;

            default:
                break;
        }
        menu.setCursor(0, false);
    }

    void updateMoveList() {
        int choice = menu.handleKey(key);
        key = 0;
        if (choice != -1) {
            closeMenu(20);
            // Any other result returns to the pause menu; in demo mode, a chosen entry also plays
            // that one sequence, and -2 only goes back.
            if (gameMode == 0 && choice != -2) {
                startPlayback(choice);
            }
        }
    }

    void startDemo() {
        nextDemoAction = 20;
        demoTimer = 4;
        lastFacing = 0;
        resetInfo();
        battleState = 15;
        frameTick = 0;
    }

    void updateDemo() {
        // The demo opens the pause menu when frameTick reads 1, which is one frame after startDemo
        // resets it.
        if (frameTick == 1) {
            battleState = 20;
        }
        int facing = playerGuys[0].side;
        // When the player switches sides, the move history is cleared so that moves are matched
        // from the new facing.
        if (lastFacing != facing) {
            lastFacing = facing;
            Fighter.moveHistory[0] = 0;
            Fighter.historyPos = 0;
        }
        if (doneDemo) {
            playerGuys[0].recordMove(key);
        }
        doneDemo = true;
        playerGuys[0].matchHistory();
        demoTimer--;
        // When its timer runs out, the opponent repeats nextDemoAction as soon as it can; actions
        // 20, 23 and 26 wait 4, 8 and 3 frames before the next try.
        if (demoTimer <= 0 && playerGuys[1].canUseMove(nextDemoAction)) {
            playerGuys[1].startAction(nextDemoAction);
            switch (nextDemoAction) {
                case 20:
                    demoTimer = 4;
                    break;
                case 23:
                    demoTimer = 8;
                    break;
                case 26:
                    demoTimer = 3;
                    break;
            }
        }
    }

    void drawDemoBar(Graphics g) {
        // Redrawn on the first frame of a tick cycle, or when the history is not empty, so an
        // empty bar is not redrawn every frame.
        if (frameTick != 0) {
            if (Fighter.moveHistory[0] == 0) {
                return;
            }
        }
        drawFrame(g, offsetX, 0, 96, 12);
        playerGuys[0].drawMoveHistory(g);
    }

    void startPlayback(int i) {
        int resId = 106;
        battleState = 25;
        // -1 plays every sequence from resource 105 in state 24; any other value plays that single
        // sequence from resource 106 in state 25.
        if (i == -1) {
            resId = 105;
            battleState = 24;
            i = 0;
        }
        fetchDemo(resId);
        startDemoSequence(i);
    }

    void fetchDemo(int i) {
        decodeHeader(i);
        // Header field 4 gives the sequence count (two table bytes each) and field 10 the size of
        // the value array.
        animTable = new byte[getHeaderField(4) << 1];
        animValues = new byte[getHeaderField(10)];
        fillTable(0, animTable, animValues, getHeaderField(4));
        clearDecoder();
        keypadIcons = decodeAll(104);
    }

    void endDemo() {
        animTable = null;
        animValues = null;
        keypadIcons = null;
        key = 0;
        // Playing all sequences returns to the pause menu, and a single sequence returns to the
        // move list.
        if (battleState == 24) {
            battleState = 20;
        } else {
            battleState = 22;
        }
        resetInfo();
    }

    void startDemoSequence(int num) {
        resetInfo();
        // The opponent is moved far above the stage so that only the player shows during playback.
        playerGuys[1].posY = -200;
        demoNum = num;
        // curFrame starts at the table offset and is raised by 2 before the first read, so for the
        // entry (10, 6) the pairs at 10+2 and 10+4 play and 10+6 ends it.
        curFrame = animTable[num << 1] & 0xff;
        nFrame = curFrame + animTable[(num << 1) + 1];
        animStart = 0;
        animEnd = 0;
    }

    // plays back the recorded input; returns true when the sequence is over
    boolean playDemoInput() {
        // A new pair is loaded only when the previous pair's frame count has run out.
        if (animStart == 0) {
            curFrame += 2;
            if (curFrame >= nFrame) {
                return true;
            }
            animStart = animValues[curFrame];
            animEnd = animValues[curFrame + 1];
        }
        animStart--;
        playerGuys[0].recordMove(animEnd);
        playerGuys[0].matchHistory();
        // The hidden opponent stays 40 pixels to the player's right.
        playerGuys[1].posX = playerGuys[0].posX + 40;
        return false;
    }

    void updatePlayback() {
        if (playDemoInput()) {
            // In state 24 the 16 sequences play in order and then end; state 25 repeats its single
            // sequence until a key is pressed.
            if (battleState == 24) {
                demoNum++;
                if (demoNum == 16) {
                    endDemo();
                    return;
                }
            }
            startDemoSequence(demoNum);
        }
        // Any key press stops playback, since onKey does not map or clear keys in these states.
        if (key != 0) {
            endDemo();
        }
    }

    void drawDemo(Graphics g) {
        drawDemoBar(g);
        int i = screenWidth - 38;
        int j = 14;
        drawFrame(g, i, j, 38, 48);
        int x = i + 5;
        // Move codes start at 1 and icon ids at 0, so the cell whose icon id equals the current
        // move minus one is highlighted.
        int current = animEnd - 1;
        for (int column = 0; column < 3; column++) {
            int y = j + 5;
            for (int row = 0; row < 4; row++) {
                // Cells are stored column by column, four per column, 10 pixels apart.
                byte icon = keypadIcons[(column << 2) + row];
                if (icon != -1) {
                    if (icon == current) {
                        fillColorRect(g, x - 1, y - 1, 10, 10, -7039827);
                    }
                    drawIcon(g, 1, x, y, icon);
                }
                y += 10;
            }
            x += 10;
        }
    }
}
