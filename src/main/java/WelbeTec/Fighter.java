/*
 * Holds one fighter's state and decoded data, either a player-controlled or computer-controlled
 * fighter or a spawned partner whose actions follow its owner. setIndex resets a loader cursor,
 * then initNext is called repeatedly until it returns true; loadStep fills the static AI and
 * command tables the same way. Per frame, tick advances a script that moves the fighter and a
 * sequence that picks its frame, and moves on to the next action when either runs out. recordMove
 * and matchHistory turn directional input into combo actions through a static history and combo
 * table. tickAi instead plays weighted scripted moves, and processHit and resolveCollision connect
 * the fighter to its opponent.
 */
package WelbeTec;

import javax.microedition.lcdui.Graphics;

public class Fighter extends GameCore {

	/**
	 * Selects this fighter's data blocks: header ids add index % 9 * 13 + index / 9, so index 10
	 * gives 13 + 1 = 14 and loadSequences reads header 17.
	 */
	int index;
	int layer;
	Fighter opponent;
	Fighter partner;
	int playerNo;
	int baseX;
	int groundLevel;
	int posX;
	int posY;
	int energy;
	/**
	 * 1 when this fighter's body box starts right of the opponent's (see updateFacing), else 0; it
	 * negates script steps and picks the mirrored draw offset.
	 */
	int side;
	int currentAction;
	int actionBase;
	int stateType;
	int spawnFrame;
	int sequenceIndex;
	int scriptIndex;
	int cancelIndex;
	int posture;
	int attackClass;
	int nextAction;
	int actionCount;
	int frameSrcX;
	int frameSrcY;
	int frameWidth;
	int frameHeight;
	int drawOffsetX;
	int drawOffsetY;
	int hurtBoxIndex;
	int attackBoxIndex;
	int guardBoxIndex;
	int bodyBoxIndex;
	/**
	 * Left, top, right and bottom of the current body box relative to posX and posY, already
	 * mirrored; it is allocated only by the last init step, so no frame may load before initNext
	 * returns true.
	 */
	byte[] bodyBox;
	int mirror;
	int scriptOffset;
	int scriptEnd;
	int scriptTimer;
	int stepX;
	int stepY;
	int sequencePos;
	int sequenceEnd;
	int frameTimer;
	int animTick;
	/**
	 * Shared ring of 32 direction codes; historyPos wraps with & 0x1F and repeatCount counts
	 * repeats of the current entry.
	 */
	static byte[] moveHistory;
	static int historyPos;
	static int repeatCount;
	/**
	 * Sixteen bytes per frame: source Y, draw Y offset, width, height, source X, then draw X
	 * offsets for unmirrored and mirrored, then hurt, attack, guard and body box numbers.
	 */
	byte[] frameTable;
	/**
	 * Sixteen bytes per action, read by loadAction, startAction, chooseAction, canUseMove,
	 * readCommandData and buildComboTable; byte 15 is the combo group or -1.
	 */
	byte[] actionTable;
	/**
	 * Four bytes per box: left, top, right, bottom, converted from position and size by loadBoxes.
	 */
	byte[] hitBoxTable;
	byte[] sequenceOffsets;
	byte[] sequenceData;
	byte[] scriptOffsets;
	byte[] scriptData;
	byte[] attackOffsets;
	byte[] attackData;
	static byte[] commandData;
	static byte[] comboTable;
	static byte[] aiTable;
	byte[] aiOffsets;
	byte[] aiData;
	byte[] aiWeightTable;
	int aiTableBase;
	int aiStep;
	int aiChoice;
	int aiWait;
	int aiPos;
	int aiEnd;
	int aiMode;
	int distance;
	byte[] aiGainTable;

	static int counter;
	/**
	 * One cursor shared by loadStep, initNext and every instance, so only one load sequence may
	 * run at a time and each must start from setIndex.
	 */
	static int stateIndex;

	/**
	 * Must precede initNext; it rewinds the shared cursor and decoder counters.
	 */
	void setIndex(int fighterIndex) {
		index = fighterIndex;
		stateIndex = 0;
		lastX = 0;
		counter = 0;
	}

	// Loads the shared tables one step per call; returns true once done.
	static boolean loadStep() {
		// The cursor stays at 2 once done, so a later initNext needs setIndex first.
		switch (stateIndex) {
		case 0:
			aiTable = decodeAll(96);
			break;
		case 1:
			commandData = decodeAll(95);
			break;
		case 2:
			return true;
		}
		stateIndex++;
		return false;
	}

	static void releaseTables() {
		aiTable = null;
		commandData = null;
		comboTable = null;
	}

	Fighter(int id, int xOffset, int groundY) {
		playerNo = id;
		int centerX = (screenWidth >> 1) + xOffset;
		// playerNo 0 sits 24 pixels left of centre and playerNo 1 24 pixels right: (0 * 2 - 1) *
		// 24 = -24.
		baseX = centerX + ((playerNo << 1) - 1) * 24;
		groundLevel = groundY - 16;
		// Even player numbers draw from images[1], odd ones from images[2].
		layer = 1 + (playerNo & 1);
		// -1 marks no AI script, no AI row and no body box, so the first loadFrame always loads a
		// box.
		aiPos = -1;
		aiTableBase = -1;
		bodyBoxIndex = -1;
	}

	// Loads this fighter's data one step per call; returns true once done.
	boolean initNext() {
		// Steps 0 to 4 load the common tables; step 5 branches so player 0 runs 7, 8, 9, player 1
		// runs 10, 11, 12, 13 (or jumps to 6 when the flag bit is clear) and others finish at 6.
		switch (stateIndex) {
		case 0:
			loadSequences();
			break;
		case 1:
			loadScripts();
			break;
		case 2:
			loadFrames();
			break;
		case 3:
			loadActions();
			break;
		case 4:
			loadBoxes();
			break;
		case 5:
			switch (playerNo) {
			case 0:
				stateIndex = 7;
				break;
			case 1:
				stateIndex = 10;
				break;
			default:
				stateIndex = 6;
				break;
			}
			return false;
		// Needs actionTable, loaded at step 3; the combo table is static and only player 0 builds
		// it.
		case 8:
			buildComboTable();
			break;
		case 7:
		case 10:
			loadAttacks();
			break;
		case 12:
			loadAi();
			break;
		case 11:
			if (readByteBits(2, 1) == 0) {
				stateIndex = 6;
				return false;
			}
			loadAiTables();
			break;
		case 6:
		case 9:
		case 13:
			bodyBox = new byte[4];
			return true;
		}
		stateIndex++;
		// Each step starts its decoding from a cleared decoder and zeroed counters.
		clearDecoder();
		lastX = 0;
		counter = 0;
		return false;
	}

	void loadSequences() {
		decodeHeader(3 + (index % 9 * 13 + index / 9));
		int count = getHeaderField(4);
		int dataLen = getHeaderField(10);
		sequenceOffsets = new byte[count << 1];
		sequenceData = new byte[dataLen];
		fillTable(0, sequenceOffsets, sequenceData, count);
	}

	void loadScripts() {
		decodeHeader(11 + index % 9 * 13 + index / 9);
		int count = getHeaderField(4);
		int dataLen = getHeaderField(10);
		scriptOffsets = new byte[count << 1];
		scriptData = new byte[dataLen];
		fillTable(0, scriptOffsets, scriptData, count);
	}

	void loadActions() {
		decodeHeader(1 + (index % 9 * 13 + index / 9));
		actionCount = getHeaderField(4);
		// An action whose symbol decodes empty gets group -1, which buildComboTable never matches
		// since its groups start at 0.
		actionTable = new byte[actionCount << 4];
		for (int i = 0; i < actionCount; i++) {
			int base = i << 4;
			if (decodeSymbol(actionTable, base) == 0)
				actionTable[base + 15] = -1;
		}
	}

	void loadAttacks() {
		decodeHeader(0 + index % 9 * 13);
		int count = getHeaderField(4);
		int dataLen = getHeaderField(10);
		attackOffsets = new byte[count << 1];
		attackData = new byte[dataLen];
		fillTable(0, attackOffsets, attackData, count);
	}

	void loadBoxes() {
		decodeHeader(5 + (index % 9 * 13 + index / 9));
		int count = getHeaderField(4);
		hitBoxTable = new byte[count << 2];
		byte[] buf = new byte[4];
		int len = 0;
		for (int i = 0; i < count; i++) {
			int base = i << 2;
			if (decodeSymbol(buf, len) > 0) {
				hitBoxTable[base] = buf[0];
				hitBoxTable[base + 1] = buf[1];
				// Converts size to an edge: x 2, y 3, width 10, height 20 become 2, 3, 12, 23;
				// entries that decode empty stay all zero.
				hitBoxTable[base + 2] = (byte) (buf[0] + buf[2]);
				hitBoxTable[base + 3] = (byte) (buf[1] + buf[3]);
			}
		}
	}

	void loadAi() {
		decodeHeader(8 + index % 9 * 13);
		int count = getHeaderField(4);
		// Four bytes per entry: script number, weight, and the aiMode set when chosen.
		aiWeightTable = new byte[count * 4];
		for (int i = 0; i < count; i++)
			decodeSymbol(aiWeightTable, i << 2);
	}

	void loadAiTables() {
		decodeHeader(7 + index % 9 * 13);
		int count = getHeaderField(4);
		int dataLen = getHeaderField(10);
		aiOffsets = new byte[count << 1];
		aiData = new byte[dataLen];
		fillTable(counter, aiOffsets, aiData, count);
	}

	void loadFrames() {
		decodeHeader(9 + (index % 9 * 13 + index / 9));
		int count = getHeaderField(4);
		frameTable = new byte[count << 4];
		byte[] buf = new byte[10];
		for (int i = 0; i < count; i++) {
			if (decodeSymbol(buf, 0) > 0) {
				int base = i << 4;
				frameTable[base + 0] = buf[1];
				byte width = buf[2];
				frameTable[base + 2] = width;
				frameTable[base + 3] = buf[3];
				frameTable[base + 1] = buf[5];
				frameTable[base + 4] = buf[0];
				byte drawX = buf[4];
				frameTable[base + 6] = drawX;
				// Reflects the span around posX: drawX -10 and width 30 cover -10 to 20, so the
				// mirrored offset is -20.
				frameTable[base + 6 + 1] = (byte) -(drawX + width);
				frameTable[base + 8 + 0] = buf[6];
				frameTable[base + 8 + 1] = buf[7];
				frameTable[base + 8 + 2] = buf[8];
				frameTable[base + 8 + 3] = buf[9];
			}
		}
	}

	void buildComboTable() {
		decodeHeader(98);
		int count = getHeaderField(4);
		// Every byte starts at -1, so 255 marks an empty key slot for addComboEntry and
		// matchMoveSeq.
		comboTable = new byte[490];
		for (int i = 0; i < 490; i++)
			comboTable[i] = -1;
		// Clears flag bits 29 to 49; the loop below sets the bit for each move byte other than -1.
		for (int i = 0; i <= 20; i++)
			writeByteBits(29 + i, 1, 0);
		moveHistory = new byte[32];
		byte[] list = new byte[64];
		for (int i = 0; i < count; i++) {
			int len = decodeSymbol(list, 0);
			// Scans actions from the highest id down, so within a key the higher ids are stored
			// and tried first.
			for (int i1 = actionCount - 1; i1 >= 0; i1--) {
				if (actionTable[(i1 << 4) + 15] == i) {
					for (int i2 = 0; i2 < len; i2 += 4) {
						addComboEntry(list[i2], list[i2 + 1], list[i2 + 2], i1);
						byte move = list[i2 + 3];
						if (move != -1)
							writeByteBits(29 + move, 1, 1);
					}
				}
			}
		}
	}

	// Each first input owns 8 slots of 4 bytes: a key followed by up to 3 actions.
	void addComboEntry(int inputCount, int key1, int key2, int actionId) {
		// Key 2 and 3 give 0x23; first input 2 uses base 32. A key already holding 3 actions, or a
		// full set of 8 slots, drops the action silently.
		int key = (key1 << 4) + key2;
		int base = inputCount - 1 << 5;
		for (int i = 0; i < 8; i++) {
			int index0 = comboTable[base] & 0xff;
			if (index0 == 255) {
				comboTable[base] = (byte) key;
				comboTable[base + 1] = (byte) actionId;
				break;
			}
			if (index0 == key) {
				for (int j = 0; j < 3; j++) {
					if (comboTable[base + 1 + j] == -1) {
						comboTable[base + 1 + j] = (byte) actionId;
						return;
					}
				}
			}
			base += 4;
		}
	}

	void setDifficulty(int level, int sub) {
		// sub above 7 carries into the level: level 2, sub 11 gives idx 3 and sub 3; anything past
		// 4 becomes 4 and 7. idx must be at least 1.
		int idx = level + (sub >> 3);
		sub &= 7;
		if (idx > 4) {
			idx = 4;
			sub = 7;
		}
		applyAiWeights(99, idx - 1);
		applyAiWeights(100, sub);
		aiGainTable = decodeBytes(97, idx - 1);
	}

	void applyAiWeights(int tableId, int index) {
		byte[] weights = decodeBytes(tableId, index);
		int pos = 1;
		// Adds the 8 deltas in turn to the weight byte of 112 entries, 14 rows of 8; the byte sum
		// wraps on overflow.
		for (int i = 0; i < 112; i++) {
			aiWeightTable[pos] += weights[i % 8];
			pos += 4;
		}
	}

	void releaseData() {
		frameTable = null;
		actionTable = null;
		hitBoxTable = null;
		comboTable = null;
		moveHistory = null;
		bodyBox = null;
		sequenceOffsets = null;
		sequenceData = null;
		scriptOffsets = null;
		scriptData = null;
		opponent = null;
		partner = null;
		attackOffsets = null;
		attackData = null;
		aiOffsets = null;
		aiData = null;
		aiWeightTable = null;
		aiGainTable = null;
	}

	void loadAction(int actionId) {
		actionBase = actionId << 4;
		stateType = actionTable[actionBase];
		posture = actionTable[actionBase + 2];
		spawnFrame = actionTable[actionBase + 7];
		attackClass = actionTable[actionBase + 1];
		// Indices into two-byte offset tables are doubled, so a stored -1 becomes -2 and -2
		// becomes -4, which scripts and canUseMove treat as special.
		sequenceIndex = actionTable[actionBase + 5] << 1;
		scriptIndex = actionTable[actionBase + 6] << 1;
		cancelIndex = actionTable[actionBase + 14] << 1;
	}

	void loadFrame() {
		// Sequence entries are two bytes: duration in ticks, then frame number.
		frameTimer = sequenceData[sequencePos];
		int frame = sequenceData[sequencePos + 1];
		// Frame numbers of 64 and above are drawn mirrored.
		if (frame >= 64) {
			mirror = 1 - side;
			frame -= 64;
		} else
			mirror = side;
		int base = frame << 4;
		frameSrcY = frameTable[base] & 0xFF;
		frameSrcX = frameTable[base + 4];
		drawOffsetY = frameTable[base + 1];
		frameWidth = frameTable[base + 2];
		frameHeight = frameTable[base + 3];
		drawOffsetX = frameTable[base + 6 + mirror];
		// The body box is reloaded only when its number changes; updateFacing sets bodyBoxIndex to
		// -1 to force a reload with the new mirror. A stored -1 gives -4, meaning no box.
		int idx = frameTable[base + 11] << 2;
		if (idx != bodyBoxIndex) {
			bodyBoxIndex = idx;
			if (bodyBoxIndex >= 0)
				loadBoxEntry(bodyBoxIndex, bodyBox);
		}
		hurtBoxIndex = frameTable[base + 8] << 2;
		attackBoxIndex = frameTable[base + 9] << 2;
		guardBoxIndex = frameTable[base + 10] << 2;
	}

	void loadScriptStep() {
		// Script steps are three bytes: duration, dx and dy; dx is authored for side 0 and negated
		// for side 1.
		scriptTimer = scriptData[scriptOffset];
		if (side == 0)
			stepX = scriptData[scriptOffset + 1];
		else
			stepX = -scriptData[scriptOffset + 1];
		stepY = scriptData[scriptOffset + 2];
	}

	void clampToScreen() {
		byte left = bodyBox[0];
		// Keeps the body box inside the view from scrollX to scrollX + screenWidth, pushing from
		// whichever edge it crosses.
		if (posX + left - scrollX < 0)
			posX = scrollX - left;
		else {
			byte right = bodyBox[2];
			if (posX + right - scrollX > screenWidth)
				posX = scrollX - right + screenWidth;
		}
	}

	/**
	 * Types 0, 4, 8 and 12 select hurt, guard, attack and body; others give -1. Results are
	 * hitBoxTable offsets, negative when the frame has no box.
	 */
	int getBox(int type) {
		int result = -1;
		switch (type) {
		case 0:
			result = hurtBoxIndex;
			break;
		case 4:
			result = guardBoxIndex;
			break;
		case 8:
			result = attackBoxIndex;
			break;
		case 12:
			result = bodyBoxIndex;
			break;
		}
		return result;
	}

	void loadBoxEntry(int base, byte[] out) {
		int left;
		int right;
		if (mirror == 0) {
			left = hitBoxTable[base];
			right = hitBoxTable[base + 2];
		} else {
			// Mirroring negates and swaps the edges: left 2, right 12 become -12 and -2.
			left = -hitBoxTable[base + 2];
			right = -hitBoxTable[base];
		}
		out[0] = (byte) left;
		out[2] = (byte) right;
		out[1] = hitBoxTable[base + 1];
		out[3] = hitBoxTable[base + 3];
	}

	// Pushes overlapping fighters apart, keeping both inside the 208 pixel arena.
	void resolveCollision() {
		if (currentAction != 5 && opponent.currentAction != 5) {
			// Overlap of this fighter's right edge past the opponent's left edge. oppAdjust is
			// applied to this fighter and selfAdjust to the opponent.
			int penetration = posX + bodyBox[2] - (opponent.posX + opponent.bodyBox[0]);
			if (penetration > 0) {
				int oppAdjust;
				int selfAdjust;
				if (stepX == 0) {
					selfAdjust = 0;
					oppAdjust = -penetration;
				} else if (opponent.stepX == 0) {
					oppAdjust = 0;
					selfAdjust = penetration;
				} else {
					// Split overlap: 7 gives half 3 and other 4; if this fighter moves at least as
					// fast, it shifts back 3 and the opponent 4.
					int half = penetration >> 1;
					int other = penetration - half;
					if (absValue(stepX) >= absValue(opponent.stepX)) {
						oppAdjust = -half;
						selfAdjust = other;
					} else {
						oppAdjust = -other;
						selfAdjust = half;
					}
				}
				// Whole pair is slid back so this fighter's left edge stays at or above 0, or the
				// opponent's right edge at or below 208.
				int leftPos = posX + bodyBox[0] + oppAdjust;
				if (leftPos < 0) {
					oppAdjust -= leftPos;
					selfAdjust -= leftPos;
				} else {
					int rightPos = opponent.posX + opponent.bodyBox[2] + selfAdjust - 208;
					if (rightPos > 0) {
						oppAdjust -= rightPos;
						selfAdjust -= rightPos;
					}
				}
				shift(oppAdjust);
				opponent.shift(selfAdjust);
			}
		}
	}

	void shift(int amount) {
		posX += amount;
		// Active partners follow the push, except those with state type 7.
		if (partner.currentAction != -1 && partner.stateType != 7)
			partner.posX += amount;
	}

	void tick() {
		// A pending nextAction from processHit or readCommandData starts at the next tick, before
		// the timers are checked.
		if (nextAction != -1) {
			startAction(nextAction);
			nextAction = -1;
		}
		// A step loaded with timer t lasts t ticks, because timers are decremented after this
		// check.
		if (scriptTimer == 0) {
			scriptOffset += 3;
			if (scriptOffset == scriptEnd)
				chooseAction();
			else
				loadScriptStep();
		}
		if (frameTimer == 0) {
			sequencePos += 2;
			if (sequencePos == sequenceEnd)
				chooseAction();
			else
				loadFrame();
		}
		posX += stepX;
		posY += stepY;
		// Larger posY is lower, so this clamps at the ground.
		if (posY > groundLevel)
			posY = groundLevel;
		frameTimer--;
		scriptTimer--;
		// Spawns the partner at this fighter's position, facing and target, on the tick given by
		// spawnFrame; -1 never matches since animTick starts at 0.
		if (animTick == spawnFrame) {
			partner.posX = posX;
			partner.posY = posY;
			partner.side = side;
			partner.opponent = opponent;
			partner.startAction(actionTable[actionBase + 8]);
		}
		animTick++;
	}

	void recordMove(int dir) {
		byte last = moveHistory[historyPos];
		// Mirror the direction when standing to the right of the opponent.
		if (posX + bodyBox[0] > opponent.posX + opponent.bodyBox[0]) {
			// Swaps 1 with 5, 2 with 4 and 6 with 8 so history is stored relative to the opponent;
			// other codes pass unchanged.
			switch (dir) {
			case 1:
				dir = 5;
				break;
			case 2:
				dir = 4;
				break;
			case 4:
				dir = 2;
				break;
			case 5:
				dir = 1;
				break;
			case 6:
				dir = 8;
				break;
			case 8:
				dir = 6;
				break;
			}
		}
		if (dir != last) {
			// An empty current slot is reused instead of advancing.
			if (moveHistory[historyPos] != 0) {
				historyPos++;
				historyPos &= 0x1F;
			}
			repeatCount = 0;
		} else {
			repeatCount++;
			// Holding a direction resets the history to slot 0 after 2 + (posture >> 1) * 4
			// repeats: 2 for posture 0 or 1, 6 for posture 2.
			if (repeatCount >= 2 + (posture >> 1 << 2))
				historyPos = 0;
		}
		moveHistory[historyPos] = (byte) dir;
	}

	void matchHistory() {
		byte lastMove = moveHistory[historyPos];
		int start = 0;
		int count = historyPos + 1;
		if (historyPos > 2) {
			start = historyPos - 2;
			count = 3;
		}
		// A 0 entry is left out: the window shifts back one or shrinks; while 0 is repeated no
		// match is tried.
		if (lastMove == 0) {
			if (repeatCount != 0)
				return;
			if (start > 0)
				start--;
			else
				count--;
		}
		// Tries the longest window first and drops the oldest entry each time: historyPos 5 tries
		// 3 to 5, then 4 to 5, then 5.
		while (count > 0) {
			if (matchMoveSeq(start, count))
				return;
			count--;
			start++;
		}
	}

	boolean matchMoveSeq(int start, int count) {
		byte firstMove = moveHistory[start];
		int key = 0;
		if (count > 1) {
			// Key is (second << 4) + third, as in addComboEntry: moves 2, 3, 6 give key 0x36 in
			// row base 32; a single move gives key 0.
			key = key + moveHistory[start + 1] << 4;
			if (count > 2)
				key += moveHistory[start + 2];
		}
		if (firstMove != 0) {
			int base = firstMove - 1 << 5;
			for (int i = 0; i < 8; i++) {
				int entryKey = comboTable[base] & 0xff;
				if (entryKey == 255)
					return false;
				if (entryKey == key) {
					for (int j = 0; j < 3; j++) {
						byte action = comboTable[base + 1 + j];
						if (action == -1)
							return false;
						// The first stored action that canUseMove allows is started; the rest are
						// not tried.
						if (canUseMove(action)) {
							startAction(action);
							return true;
						}
					}
					return false;
				}
				base += 4;
			}
			return false;
		}
		return false;
	}

	void drawMoveHistory(Graphics g) {
		int x = offsetX + 9;
		// Shows up to 8 entries ending at the newest non-empty one, 10 pixels apart, without
		// wrapping the ring.
		int start = historyPos - 8;
		int end = historyPos;
		if (moveHistory[historyPos] != 0) {
			end++;
			start++;
		}
		if (start < 0)
			start = 0;
		for (int i = start; i < end; i++) {
			byte move = moveHistory[i];
			if (move > 0) {
				// Facing right reapplies the same swaps as recordMove; icon number is the code
				// minus 1.
				if (side == 1) {
					switch (move) {
					case 1:
						move = 5;
						break;
					case 2:
						move = 4;
						break;
					case 4:
						move = 2;
						break;
					case 5:
						move = 1;
						break;
					case 6:
						move = 8;
						break;
					case 8:
						move = 6;
						break;
					}
				}
				drawIcon(g, 1, x, 2, move - 1);
				x += 10;
			}
		}
	}

	boolean checkCondition(int condition) {
		switch (condition) {
		case 0:
			return true;
		// 18 and 23 fall through to the ground checks 14 and 15 only while the partner is
		// inactive.
		case 18:
			if (partner.currentAction != -1)
				break;
		case 14:
			if (posY == groundLevel)
				return true;
			break;
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
			// Codes 1 to 10 compare against the newest history entry; 11 to 13 against posture
			// plus 11.
			if (moveHistory[historyPos] == condition)
				return true;
			break;
		case 11:
		case 12:
		case 13:
			if (11 + posture == condition)
				return true;
			break;
		case 23:
			if (partner.currentAction != -1)
				break;
		case 15:
			if (posY < groundLevel)
				return true;
			break;
		case 17:
			if (posX - scrollX > 0 && posX - scrollX < screenWidth)
				return true;
			// Failing the on-screen test also moves the fighter to screenHeight, so checkCondition
			// can change state even when it returns false.
			posY = screenHeight;
			break;
		case 19:
		case 20:
			if (side == 0) {
				if (posX + 16 < opponent.posX)
					return true;
				// Failing 19 or 20 snaps posX: facing right, 19 gives opponent.posX - 34 and 20
				// gives opponent.posX + 30.
				posX = opponent.posX - 34 + (condition - 19 << 6);
				break;
			}
			if (posX - 16 > opponent.posX)
				return true;
			posX = opponent.posX + 34 - (condition - 19 << 6);
			break;
		case 21:
			if (opponent.posY < groundLevel && 11 + posture == 12)
				return true;
			break;
		case 22:
			if (currentAction == 23) {
				if (11 + posture == 13)
					return true;
			}
			break;
		case 24:
		case 25:
			// Holds only for action 40 with 24 and action 41 with 25.
			if (currentAction - 40 + 24 == condition)
				return true;
			break;
		}
		return false;
	}

	void chooseAction() {
		// If the loop condition holds the current action restarts; otherwise byte 9 follows, and
		// -1 leaves the fighter inactive with currentAction -1.
		byte condition = actionTable[actionBase + 4];
		int next = actionTable[actionBase + 9];
		if (checkCondition(condition))
			next = currentAction;
		if (next != -1)
			startAction(next);
		else
			currentAction = -1;
	}

	boolean canUseMove(int move) {
		// Byte 3 of the move's action holds its entry condition.
		if (checkCondition(actionTable[(move << 4) + 3])) {
			switch (cancelIndex) {
			case -4:
				return false;
			case -2:
				// When cancelIndex is -2, a move is allowed unless it repeats the current action
				// for a playerNo other than 1.
				if (playerNo != 1 && move == currentAction)
					break;
				return true;
			default:
				int off = attackOffsets[cancelIndex] & 0xff;
				int len = attackOffsets[cancelIndex + 1] & 0xff;
				// Records are move, low and high tick; the first record for the move decides: low
				// 3 and high 8 allow animTick 4 to 8.
				for (int i = 0; i < len; i += 3) {
					if (attackData[off + i] == move) {
						byte lo = attackData[off + i + 1];
						byte hi = attackData[off + i + 2];
						if (animTick > lo && animTick <= hi)
							return true;
						return false;
					}
				}
				break;
			}
		}
		return false;
	}

	void updateFacing() {
		// Compares left box edges, as recordMove does, and forces a body box reload on a side
		// change.
		if (posX + bodyBox[0] > opponent.posX + opponent.bodyBox[0]) {
			if (side != 1) {
				side = 1;
				bodyBoxIndex = -1;
			}
		} else if (side != 0) {
			side = 0;
			bodyBoxIndex = -1;
		}
	}

	int readCommandData(int action, byte[] out) {
		int sound = -1, effect = -1;
		int offset = 0;
		int cmdIdx = 10;
		aiMode = 2;
		// Action 2 reads the second command pair, takes byte 11 as next action and sets aiMode 0;
		// action 3 gives effect 1; others effect -1 and aiMode 2.
		switch (action) {
		case 2:
			effect = 2;
			cmdIdx = 11;
			offset = 2;
			aiMode = 0;
			break;
		case 3:
			effect = 1;
			break;
		}
		nextAction = actionTable[actionBase + cmdIdx];
		// A negative command index leaves damage and points 0.
		int idx = actionTable[actionBase + 13] << 2;
		byte damage = 0;
		byte points = 0;
		if (idx >= 0) {
			damage = commandData[idx + offset];
			points = commandData[idx + offset + 1];
		}
		// out uses the layout processHit reads: effect, then class or sound, then damage.
		out[2] = damage;
		out[0] = (byte) effect;
		if (effect == 0)
			out[1] = (byte) sound;
		else
			out[1] = (byte) attackClass;
		return points;
	}

	int processHit(byte[] data) {
		int result = 0;
		// Player numbers 0 and 1 take damage: result 1 if any is dealt, 2 when energy reaches 0,
		// which starts action 12.
		if (playerNo < 2) {
			byte damage = data[2];
			if (damage != 0) {
				energy -= damage;
				result = 1;
			}
			if (energy <= 0) {
				energy = 0;
				result = 2;
				startAction(12);
			} else {
				byte sub = data[1];
				switch (data[0]) {
				// Reactions are deferred through nextAction: effect 1 gives 8 + posture or 11 when
				// data[1] is non-zero, effect 2 gives 4 + posture * 2.
				case 1:
					if (sub == 0)
						nextAction = 8 + posture;
					else
						nextAction = 11;
					break;
				case 2:
					nextAction = 4 + (posture << 1);
					break;
				}
			}
			if (partner.stateType != 7)
				partner.currentAction = -1;
			aiMode = 1;
		} else {
			// Higher player numbers take no damage; class 1 starts action byte 11 and class 4
			// turns around and retargets to the opponent's own opponent.
			switch (data[1]) {
			case 1:
				byte next = actionTable[actionBase + 11];
				if (next != -1)
					startAction(next);
				break;
			case 4:
				side = 1 - side;
				opponent = opponent.opponent;
				startAction(0);
				break;
			}
		}
		return result;
	}

	void startAction(int actionId) {
		currentAction = actionId;
		loadAction(actionId);
		// Byte 12 zero turns the fighter to face the opponent before its first frame.
		if (actionTable[(actionId << 4) + 12] == 0)
			updateFacing();
		// With no script the previous script position and steps stay in force.
		if (scriptIndex >= 0) {
			scriptOffset = scriptOffsets[scriptIndex] & 0xff;
			scriptEnd = scriptOffset + scriptOffsets[scriptIndex + 1];
			loadScriptStep();
		}
		// Offset pairs hold an unsigned start and a length; the sequence index must not be
		// negative.
		sequencePos = sequenceOffsets[sequenceIndex] & 0xff;
		sequenceEnd = sequencePos + sequenceOffsets[sequenceIndex + 1];
		animTick = 0;
		loadFrame();
	}

	void tickAi() {
		if (aiWait == 0) {
			aiPos += 2;
			// The initial aiPos -1 and aiEnd 0 make the first call choose a row, since -1 + 2
			// passes 0.
			if (aiPos >= aiEnd) {
				if (aiMode != 0)
					applyAiGain();
				chooseAiMove();
			}
			byte move = aiData[aiPos];
			if (!canUseMove(move)) {
				// An unusable move ends the script without counting down aiWait, so the next call
				// picks a new row.
				aiPos = aiEnd;
				return;
			}
			startAction(move);
			aiWait = aiData[aiPos + 1];
		}
		aiWait--;
	}

	void applyAiGain() {
		// aiMode 1 uses gain pair 0 and aiMode 2 pair 2; the chosen entry nets gainLo while the
		// other 7 gain gainHi. Weight 20, lo 5, hi 2 gives 25 and +2 elsewhere; 127 or more caps
		// it alone.
		int idx = aiMode - 1 << 1;
		byte gainLo = aiGainTable[idx];
		byte gainHi = aiGainTable[idx + 1];
		int slot = aiTableBase + (aiStep << 2) + 1;
		int value = aiWeightTable[slot] + gainLo - gainHi;
		if (value < 127) {
			aiWeightTable[slot] = (byte) value;
			for (int i = 0; i < 8; i++)
				aiWeightTable[aiTableBase + (i << 2) + 1] += gainHi;
		} else
			aiWeightTable[slot] = 127;
	}

	int getAiIndex() {
		if (partner.currentAction == -1 || partner.stateType != 7) {
			// Called on the opponent, it writes the distance into its own opponent, the caller
			// when they target each other; an active state type 7 partner is measured instead.
			opponent.distance = absValue(posX - opponent.posX);
			return (posture << 5) + (stateType << 2);
		} else {
			opponent.distance = absValue(partner.posX - opponent.posX);
			return (partner.posture << 5) + (partner.stateType << 2);
		}
	}

	int pickAiMove() {
		int base = opponent.getAiIndex();
		int type;
		// Bands: under 20 gives 3, 20 to 34 gives 2, 35 to 60 gives 1, over 60 gives 0; distance
		// 40 picks 1.
		if (distance < 35) {
			if (distance < 20)
				type = 3;
			else
				type = 2;
		} else if (distance > 60)
			type = 0;
		else
			type = 1;
		return aiTable[base + type];
	}

	// Weighted random pick among the 8 entries of the selected AI row.
	void chooseAiMove() {
		aiTableBase = pickAiMove() << 5;
		aiChoice = -1;
		// Rolls 0 to 127 against running weight sums: weights 30 and 50 with roll 40 pick entry 1,
		// since 30 is not above 40 and 80 is. Sums that never exceed the roll leave aiChoice -1
		// and the script position unchanged.
		int roll = nextRandom() & 0x7F;
		int acc = 0;
		int base = aiTableBase;
		for (int i = 0; i < 8; i++) {
			acc += aiWeightTable[base + 1];
			if (acc > roll) {
				aiChoice = aiWeightTable[base];
				aiStep = i;
				aiMode = aiWeightTable[base + 2];
				break;
			}
			base += 4;
		}
		if (aiChoice != -1) {
			aiPos = aiOffsets[aiChoice << 1] & 0xff;
			aiEnd = aiPos + aiOffsets[(aiChoice << 1) + 1];
			aiWait = 0;
		}
	}

	void drawSprite(Graphics g) {
		// The mirror flag, shifted left by 13, is passed as the transform; the screen position
		// subtracts scrollX.
		drawImageRegion(g, images[layer], posX + drawOffsetX - scrollX, posY + drawOffsetY, frameSrcX, frameSrcY, frameWidth,
				frameHeight, mirror << 13);
	}
}
