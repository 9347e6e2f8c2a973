/*
 * Shared static support for the game's screens: it sets up screen geometry and a 300-byte save
 * buffer kept in a record store, reads and writes bit fields in that buffer, plays sounds, and
 * draws text, icons and frames from the icon sheet in image slot 0. The other half is a bit-level
 * decoder for packed data blocks. openPack and readPackBits pull bits from a resource,
 * decodeHeader builds a per-column table and per-symbol row counts, and decodeSymbol writes one
 * symbol at a time into a caller's buffer until clearDecoder drops that state. The decoder state
 * lives in static fields, so each block must run from decodeHeader to clearDecoder before another
 * block is started. decodeAll, decodeBytes and decodeStrings wrap that whole sequence, while
 * fillTable decodes a few symbols per call into a table the caller owns.
 */
package WelbeTec;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectUtils;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameCore
{
	static int screenState;
	static int frameTick;
	static int screenWidth;
	static int screenHeight;
	static int offsetX;
	static int offsetY;
	static Image[] images;
	static int selectedIndex;
	static Sound sound = null;
	static int bitCount;
	static int bitBuffer;
	static ResourcePack pack;
	/**
	 * Six bytes: value mode, value bit width, fill strategy, column count, symbol count, and the
	 * cursor to the next symbol (-1 once all are read).
	 */
	static byte[] header;
	/**
	 * Four bytes per column: bit width, default value, added offset, and flags (bit 0 signed, bit
	 * 1 has default, bit 2 has offset).
	 */
	static byte[] deltaTable;
	/**
	 * Row count of each symbol; times the column count, this gives the bytes the symbol produces.
	 */
	static byte[] symbolValues;
	static int lastX;
	static int scrollX;
	byte[] textLengths;
	byte[] textBytes;
	/**
	 * Bit-addressed settings and progress; byte 62 is read as the sound switch.
	 */
	static byte[] saveData;
	static Font font;
	static boolean bobbing;
	static boolean rightIcon;
	static boolean leftIcon;
	
	static void init(int width,int height)
	{
		screenWidth = width;
		screenHeight = height;
		images = new Image[9];
		// Centres a 96x64 play area; on a 128x128 screen this gives offsetX 16 and offsetY 32.
		offsetX = screenWidth-96>>1;
		offsetY = screenHeight-64>>1;
		loadImage(0,116);
		// Starts zeroed, so on an empty record store these zeros become the first stored record.
		saveData = new byte[300];
		loadRecord();
		font = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL);
	}
	
	public int getResult()
	{
		return -1;
	}
	
	public void paintScreen(Graphics g)
	{
	}
	
	public void paintOverlay(Graphics g)
	{
	}
	
	public void update()
	{
	}
	
	public void onKey(int keys)
	{
	}
	
	public void onKeyReleased()
	{
	}
	
	void setScreen(int screen)
	{
		screenState = screen;
		frameTick = 0;
	}
	
	static void reset()
	{
		selectedIndex = -1;
		frameTick = 0;
	}
	
	void releaseResources()
	{
		// Starts at 1 so the shared icon sheet in slot 0 stays loaded.
		for(int i = 1; i < 9; i++)
		{
			images[i] = null;
		}
		
		clearStrings();
		saveRecord();
	}
	
	static void playSound(int id)
	{
		// Sound plays only when byte 62 of the save data equals 1.
		if(GameCore.readByteBits(62,1) == 1)
		{
			ResourcePack file = ResourcePack.open(id);
			try
			{
				// The previous sound is stopped and released before it is replaced, so only one is
				// held at a time.
				if(GameCore.sound != null)
				{
					GameCore.sound.stop();
					GameCore.sound.release();
				}
				// The resource is length-prefixed: the int gives the byte count of the sound data
				// that follows.
				GameCore.sound = new Sound(file.readBytes(file.readInt()),1);
				GameCore.sound.play(1);
			}
			catch(Exception e)
			{
				return;
			}
		}
	}
	
	static void loadImage(int slot,int id)
	{
		images[slot] = ResourcePack.loadImage(id);
	}
	
	static void drawIcon(Graphics graphics,int icon,int x,int y,int frame)
	{
		int srcX;
		int srcY;
		int width;
		int height;
		switch(icon)
		{
		// Any other icon, such as 3, uses 7x8 frames starting at x 88 on row 10.
		default:
			srcX = 88+frame*7;
			srcY = 10;
			width = 7;
			height = 8;
			break;
		case 0:
			srcX = frame*10;
			srcY = 0;
			width = 10;
			height = 10;
			break;
		case 1:
			srcX = frame<<3;
			srcY = 10;
			width = 8;
			height = 8;
			break;
		case 2:
			srcX = frame<<2;
			srcY = 18;
			width = 4;
			height = 5;
			// The 4x5 glyph row wraps after 28 frames: frame 30 maps to srcX 8 on row 23 instead
			// of srcX 120 on row 18.
			if(frame >= 28)
			{
				srcY += 5;
				srcX -= 112;
			}
			break;
		case 4:
			srcX = 96+frame*5;
			srcY = 23;
			width = 5;
			height = 5;
			break;
		}
		drawImageRegion(graphics,GameCore.images[0],x,y,srcX,srcY,width,height,0);
	}
	
	void drawSlot(Graphics g,int x,int y,int index,int type)
	{
		// An odd type asks for a highlight border; clearing the low bit leaves the rest to be used
		// as the pixel transform.
		if((type & 1) == 1)
		{
			type--;
			fillColorRect(g,x-3,y-3,26,26,0xFFFFFFFF);
			g.drawRect(x-2,y-2,23,23);
		}
		// Slot cells are 20x20 in the doubled strip built by buildImages, so index 3 shows icon 0
		// frame 3 at twice its size.
		drawImageRegion(g,GameCore.images[6],x,y,index*20,0,20,20,type);
	}
	
	static String padString(String s,int length,char pad,int align)
	{
		int len = s.length();
		StringBuffer sb = new StringBuffer(length);
		int offset = 0;
		// Align 0 pads on the right, 1 centres, 2 pads on the left; centring "ab" to 5 puts 1 pad
		// before and 2 after. A string longer than length is returned unpadded and untruncated.
		if(align != 0)
		{
			int padding = length-len;
			if(align == 1)
			{
				padding >>= 1;
			}
			for(; offset < padding; offset++)
			{
				sb.append(pad);
			}
		}
		sb.append(s);
		for(int i = offset+len; i < length; i++)
		{
			sb.append(pad);
		}
		return sb.toString();
	}
	
	String formatNumber(int value,int length)
	{
		// Right-aligned zero padding, so 42 with length 4 gives "0042".
		return padString(""+value,length,'0',2);
	}
	
	void drawCenteredText(Graphics g,String text,int y)
	{
		// Assumes the 4-pixel glyph font with a 1-pixel gap, so "123" is 14 pixels wide and starts
		// at x 57 on a 128-pixel screen.
		int width = text.length()*5-1;
		int x = screenWidth-width>>1;
		fillColorRect(g,x-3,y-3,width+6,11,0xFFFFFFFF);
		// Fills with black, since fillColorRect just reset the colour, leaving a 1-pixel white
		// border around the box.
		g.fillRect(x-2,y-2,width+4,9);
		// A clip of 0xFFFFFFFF equals -1, which drawText replaces with the screen width.
		drawText(g,x,y,0xFFFFFFFF,text,1,0);
	}
	
	static void drawText(Graphics graphics,int xIn,int yIn,int clipXIn,String text,int mode,int align)
	{
		if(yIn > screenHeight)
		{
			return;
		}
		if(clipXIn == -1)
		{
			clipXIn = screenWidth;
		}
		char[] chars = text.toCharArray();
		int totalChars = text.length();
		int lineSpacing = 2;
		int charWidth;
		int lineHeight;
		// Mode 0 uses the system font, mode 1 the 4-pixel glyphs, mode 2 the 8-pixel glyphs.
		switch(mode)
		{
		default:
			charWidth = 7;
			lineHeight = 8;
			break;
		case 1:
			charWidth = 4;
			lineHeight = 5;
			break;
		case 2:
			charWidth = 8;
			lineHeight = 8;
			break;
		}
		// Holds a single line; the line is drawn and the buffer reset at each newline or at the
		// end of the text.
		char[] buffer = new char[64];
		int bufferIndex = 0;
		boolean lineBreak = false;
		int drawX = xIn;
		int drawY = yIn;
		// Align bit 4 paints a background bar from xIn to the clip edge before any text is drawn.
		if((align & 4) == 4)
		{
			fillColorRect(graphics,xIn-1,yIn-1,clipXIn-xIn,lineHeight+2,0xFF9494AD);
			graphics.setColor(0xFFFFFFFF);
		}
		for(int i = 0; i < totalChars; i++)
		{
			char ch = chars[i];
			if(ch == '\005')
			{
				ch = 233;
			}
			if(ch == '\n')
			{
				lineBreak = true;
			}
			else
			{
				buffer[bufferIndex++] = ch;
				if(i == totalChars-1)
				{
					lineBreak = true;
				}
			}
			if(lineBreak)
			{
				// Lines entirely above the top edge are skipped but still advance drawY.
				if(drawY+lineHeight > 0)
				{
					// Bit 1 centres each line between xIn and the clip edge; bit 2 right-aligns it
					// against the clip edge and overrides centring.
					if((align & 1) == 1)
					{
						if(mode == 0)
						{
							drawX = xIn+1+(clipXIn-xIn-font.charsWidth(buffer,0,bufferIndex)>>1);
						}
						else
						{
							drawX = xIn+1+(clipXIn-xIn-bufferIndex*(charWidth+1)>>1);
						}
					}
					if((align & 2) == 2)
					{
						// Each bitmap glyph takes its width plus a 1-pixel gap, so 3 mode-1 glyphs
						// end 15 pixels left of the clip.
						drawX = clipXIn-1-bufferIndex*(charWidth+1);
					}
					drawChars(graphics,drawX,drawY,buffer,bufferIndex,mode);
				}
				bufferIndex = 0;
				lineBreak = false;
				drawY += lineHeight+lineSpacing;
				if(drawY > screenHeight)
				{
					return;
				}
			}
		}
		graphics.setColor(0xFF000000);
	}
	
	static void drawChars(Graphics g,int x,int y,char[] chars,int len,int mode)
	{
		if(mode != 0)
		{
			// bitmap font: digits are taken from the icon sheet
			int curX = x;
			int curY = y;
			int charW;
			int type;
			switch(mode)
			{
			case 2:
				charW = 8;
				type = 1;
				break;
			default:
				charW = 4;
				type = 2;
				break;
			}
			for(int i = 0; i < len; i++)
			{
				int c = chars[i];
				if(c == 32)
				{
					curX += charW;
				}
				else
				{
					// Character codes are taken as frames counted from '0', so 'A' becomes frame
					// 17 of the glyph row.
					c -= 48;
					drawIcon(g,type,curX,curY,c);
					curX += charW+1;
				}
			}
			return;
		}
		g.drawChars(chars,0,len,x,y,0);
	}
	
	// reads the table header of a packed data block
	static void decodeHeader(int index)
	{
		header = new byte[6];
		GameCore.openPack(index);
		// Reads in this fixed order: 1-bit value mode, 3-bit value width minus one, 3-bit
		// strategy, then 8-bit column count.
		int valueType = readPackBits(1);
		int max = readPackBits(3)+1;
		int strategy = readPackBits(3);
		header[0] = (byte) valueType;
		header[1] = (byte) max;
		header[2] = (byte) strategy;
		int columns = readPackBits(8);
		header[3] = (byte) columns;
		int tableSize = columns<<2;
		deltaTable = new byte[tableSize];
		for(int i = 0; i < tableSize; i += 4)
		{
			// Stored widths are 1 to 8 bits, since a 3-bit field holds 0 to 7.
			deltaTable[i] = (byte) (readPackBits(3)+1);
			int flags = readPackBits(3);
			deltaTable[i+3] = (byte) flags;
			if((flags & 2) == 2)
			{
				int bits = readPackBits(3)+1;
				deltaTable[i+1] = (byte) readSigned(bits,1);
			}
			if((flags & 4) == 4)
			{
				int bits = readPackBits(3)+1;
				deltaTable[i+2] = (byte) readSigned(bits,1);
			}
		}
		int count = readPackBits(8);
		header[4] = (byte) count;
		symbolValues = new byte[count];
		// Mode 1 reads one shared row count for every symbol; otherwise each symbol reads its own.
		if(valueType == 1)
		{
			int base = readPackBits(max)+1;
			for(int i = 0; i < count; i++)
			{
				symbolValues[i] = (byte) base;
			}
		}
		else
		{
			for(int i = 0; i < count; i++)
			{
				symbolValues[i] = (byte) (readPackBits(max)+1);
			}
		}
		// Puts the cursor on the first symbol.
		header[5] = 0;
	}
	
	static int getHeaderField(int index)
	{
		byte count = header[4];
		switch(index)
		{
		default:
			return header[index];
		case 4:
			return count;
		// Field 10 is the total decoded size: row counts 2 and 3 with 4 columns give 20 bytes.
		case 10:
			int sum = 0;
			for(int i = 0; i < count; i++)
			{
				sum += symbolValues[i] & 0xFF;
			}
			return sum*header[3];
		}
	}
	
	static void clearDecoder()
	{
		symbolValues = null;
		deltaTable = null;
		header = null;
		GameCore.closePack();
	}
	
	static int decodeSymbol(byte[] output,int offset)
	{
		// Returns -1 without writing once all symbols have been read.
		int index = header[5];
		if(index == -1)
		{
			return -1;
		}
		byte width = header[3];
		byte type = header[2];
		int value = symbolValues[index] & 0xFF;
		switch(type)
		{
		case 0:
			fillBlock(value,output,offset,width);
			break;
		case 2:
			// Column 0 holds the repeat count, so only the remaining columns are read as values.
			fillRepeat(value,output,offset,width-1,deltaTable);
			break;
		}
		index++;
		if(index == header[4])
		{
			index = -1;
		}
		header[5] = (byte) index;
		// Both strategies write rows times width bytes, since each repeat row is 1 count byte plus
		// width-1 values.
		return value*width;
	}
	
	static int fillBlock(int rows,byte[] output,int offset,int columns)
	{
		int pos = offset;
		for(int r = 0; r < rows; r++)
		{
			for(int c = 0; c < columns; c++)
			{
				int value = readDelta(c);
				output[pos++] = (byte) value;
			}
		}
		return pos;
	}
	
	static int readDelta(int index)
	{
		int base = index<<2;
		byte flags = deltaTable[base+3];
		// With a default flag, a leading 0 bit selects the stored default and no value bits are
		// read.
		if((flags & 2) == 2 && GameCore.readPackBits(1) == 0)
		{
			return deltaTable[base+1];
		}
		// Example: a 4-bit signed read of 13 becomes -3, and an offset of 5 gives 2.
		return readSigned(deltaTable[base],flags & 1)+deltaTable[base+2];
	}
	
	static int readSigned(int bits,int signed)
	{
		int value = GameCore.readPackBits(bits);
		if(signed == 1)
		{
			int range = 1<<bits;
			// Values above half the range wrap negative: with 3 bits, 5 becomes -3 while 4 stays
			// 4.
			if(value > range>>1)
			{
				value -= range;
			}
		}
		return value;
	}
	
	static int fillRepeat(int rows,byte[] output,int offset,int columns,byte[] deltas)
	{
		int pos = offset;
		byte[] row = new byte[columns];
		for(int i = 0; i < rows; i++)
		{
			// The repeat count uses the bit width of column 0.
			int repeat = GameCore.readPackBits(deltaTable[0])+1;
			for(int c = 0; c < columns; c++)
			{
				row[c] = (byte) readDelta(c+1);
			}
			output[pos++] = (byte) repeat;
			for(int c = 0; c < columns; c++)
			{
				output[pos++] = row[c];
			}
		}
		return pos;
	}
	
	static boolean fillTable(int start,byte[] symbols,byte[] table,int length)
	{
		// Records are (start, length) byte pairs, one per symbol; call number start covers symbols
		// start*length onward and returns true once the symbol count is reached.
		int total = start*length;
		if(total >= getHeaderField(4))
		{
			return true;
		}
		int prevEnd = 0;
		if(total > 0)
		{
			int prevPos = total-1<<1;
			// Resumes writing right after the last stored symbol, at its start plus its length.
			prevEnd = (symbols[prevPos] & 0xFF)+symbols[prevPos+1];
		}
		for(int i = 0; i < length; i++)
		{
			int next = decodeSymbol(table,prevEnd);
			if(next == -1)
			{
				return true;
			}
			int pos = total+i<<1;
			symbols[pos] = (byte) prevEnd;
			symbols[pos+1] = (byte) next;
			prevEnd += next;
		}
		return false;
	}
	
	static byte[] decodeBytes(int id,int count)
	{
		decodeHeader(id);
		byte[] scratch = new byte[255];
		// Skips earlier symbols by decoding them into scratch space, which keeps the bit stream in
		// step.
		for(int i = 0; i < count; i++)
		{
			decodeSymbol(scratch,0);
		}
		scratch = null;
		// Sized exactly for the symbol at position count.
		byte[] output = new byte[(symbolValues[count] & 0xFF)*header[3]];
		decodeSymbol(output,0);
		clearDecoder();
		return output;
	}
	
	static byte[] decodeAll(int id)
	{
		decodeHeader(id);
		int count = getHeaderField(4);
		byte[] output = new byte[getHeaderField(10)];
		int pos = 0;
		for(int i = 0; i < count; i++)
		{
			pos += decodeSymbol(output,pos);
		}
		clearDecoder();
		return output;
	}
	
	void decodeStrings(int id)
	{
		decodeHeader(id);
		int count = getHeaderField(4);
		int length = getHeaderField(10);
		textLengths = new byte[count];
		textBytes = new byte[length];
		int pos = 0;
		for(int i = 0; i < count; i++)
		{
			int next = decodeSymbol(textBytes,pos);
			// Each symbol becomes one string whose byte length is recorded here.
			textLengths[i] = (byte) next;
			pos += next;
		}
		clearDecoder();
	}
	
	void clearStrings()
	{
		textLengths = null;
		textBytes = null;
	}
	
	String getString(int index)
	{
		int offset = 0;
		// Sums the earlier lengths: with lengths 3, 5 and 4, index 2 starts at byte 8 and runs for
		// 4 bytes.
		for(int i = 0; i < index; i++)
		{
			offset += textLengths[i] & 0xFF;
		}
		int length = textLengths[index] & 0xFF;
		StringBuffer sb = new StringBuffer(length);
		for(int i = 0; i < length; i++)
		{
			sb.append((char) (textBytes[offset++] & 0xFF));
		}
		return sb.toString();
	}
	
	static String decodeText(int id,int len)
	{
		byte[] buffer = decodeBytes(id,len);
		return new String(buffer);
	}
	
	static void setFramePeriod(int period)
	{
		GameCanvas.framePeriod = period;
	}
	
	public static void loadRecord()
	{
		try
		{
			RecordStore recordStore = RecordStore.openRecordStore(ResourcePack.packDir,true);
			// A fresh store gets the current buffer as record 1; otherwise record 1 replaces the
			// buffer. On a record store error the buffer is left as it was.
			if(recordStore.getNumRecords() == 0)
			{
				byte[] record = GameCore.saveData;
				recordStore.addRecord(record,0,record.length);
			}
			else
			{
				GameCore.saveData = recordStore.getRecord(1);
			}
			recordStore.closeRecordStore();
			return;
		}
		catch(RecordStoreException ex)
		{
			return;
		}
	}
	
	public static void saveRecord()
	{
		try
		{
			RecordStore recordStore = RecordStore.openRecordStore(ResourcePack.packDir,true);
			if(recordStore.getNumRecords() == 0)
			{
				byte[] record = GameCore.saveData;
				recordStore.addRecord(record,0,record.length);
			}
			else
			{
				byte[] record = GameCore.saveData;
				recordStore.setRecord(1,record,0,record.length);
			}
			recordStore.closeRecordStore();
			return;
		}
		catch(RecordStoreException ex)
		{
			return;
		}
	}
	
	static int readByteBits(int start, int bits)
	{
		// Start and length are in whole bytes: (62,1) reads bits 496 to 503 as 0 to 255.
		return readBitsFrom(start<<3,bits<<3);
	}
	
	static void writeByteBits(int start, int bits,int value)
	{
		writeBitsFrom(start<<3,bits<<3,value);
	}
	
	// reads a bit field from the save data, most significant bit first
	static int readBitsFrom(int startBit, int bits)
	{
		int result = 0;
		int bitOffset = startBit;
		for(int i = 1; i <= bits; i++)
		{
			int byteIndex = bitOffset>>3;
			// Bit 0 of a byte is its most significant bit, so start bit 10 is bit 5 of byte 1.
			int value = GameCore.saveData[byteIndex] >> (7-(bitOffset-(byteIndex<<3)))&1;
			result += value<<(bits-i);
			bitOffset++;
		}
		return result;
	}
	
	// writes a bit field into the save data, most significant bit first
	static void writeBitsFrom(int startBit, int bits,int bitsValue)
	{
		int bitPos = 0;
		int value = 0;
		int bitOffset = startBit;
		for(int i = 1; i <= bits; i++)
		{
			int byteIndex = bitOffset>>3;
			bitPos = 7-(bitOffset-(byteIndex<<3));
			value = (byte) (1<<bitPos);
			if((bitsValue& (1<<(bits-i))) > 0)
			{
				GameCore.saveData[byteIndex] |= value;
			}
			else
			{
				// Clears the single target bit and leaves the other bits of the byte unchanged.
				GameCore.saveData[byteIndex] &= 255^value;
			}
			bitOffset++;
		}
	}
	
	public static void openPack(int index)
	{
		pack = ResourcePack.open(index);
		// skip the block length
		pack.readInt();
		bitBuffer = 0;
		bitCount = 0;
	}
	
	public static void closePack()
	{
		pack = null;
		bitBuffer = 0;
		bitCount = 0;
	}
	
	// reads the next bits from the open pack, refilling the buffer a byte at a time
	public static int readPackBits(int bits)
	{
		int result = 0;
		// Refills a byte at a time until enough bits are buffered: with 3 buffered and 5 wanted,
		// one byte is loaded, bits 10..6 are returned and 6 remain.
		while(bitCount-bits < 0)
		{
			bitBuffer = bitBuffer<<8;
			int b = pack.readByte();
			bitBuffer += b & 255;
			bitCount += 8;
		}
		// The mask keeps only the requested bits, so bits already consumed higher in the buffer
		// are ignored.
		result = (bitBuffer>>bitCount-bits & (1<<bits)-1);
		bitCount -= bits;
		return result;
	}
	
	static void drawFrame(Graphics graphics,int posX,int posY,int width,int height)
	{
		graphics.setColor(0xFFFFFFFF);
		graphics.fillRoundRect(posX,posY,width-1,height,8,6);
		graphics.setColor(0xFFFFDE00);
		graphics.fillRoundRect(posX+2,posY+2,width-5,height-4,8,6);
		graphics.setColor(0xFF000000);
		graphics.drawRoundRect(posX,posY,width-1,height,8,6);
		graphics.drawRoundRect(posX+2,posY+2,width-5,height-4,8,6);
	}
	
	static void fillColorRect(Graphics g,int posX,int posY,int width,int height,int colorValue)
	{
		g.setColor(colorValue);
		g.fillRect(posX,posY,width,height);
		g.setColor(0xFF000000);
	}
	
	int nextRandom()
	{
		Random rand = new Random(System.currentTimeMillis());
		return rand.nextInt();
	}
	
	int absValue(int value)
	{
		return Math.abs(value);
	}
	
	static void drawImageRegion(Graphics graphics,Image source,int destX,int destY,int srcX,int srcY,int width,int height,int transform)
	{
		short[] pixels = new short[width*height];
		// Pixels are copied through a 16-bit ARGB 4444 array, and transform is passed on to the
		// draw call.
		DirectUtils.getDirectGraphics(source.getGraphics()).getPixels(pixels,0,width,srcX,srcY,width,height,4444);
		DirectUtils.getDirectGraphics(graphics).drawPixels(pixels,true,0,width,destX,destY,width,height,transform,4444);
	}
	
	// builds a double-size copy of the top strip of the icon sheet
	void buildImages()
	{
		short[] src16Array = new short[800];
		DirectUtils.getDirectGraphics(images[0].getGraphics()).getPixels(src16Array,0,80,0,0,80,10,4444);
		short[] dest16Array = new short[3200];
		images[6] = DirectUtils.createImage(160,20,0xFF000000);
		int offset = 0;
		for(int dy = 0; dy < 10; dy++)
		{
			for(int dx = 0; dx < 80; dx++)
			{
				// Each source pixel fills a 2x2 block: pixel (1,0) goes to indices 2, 3, 162 and
				// 163.
				dest16Array[offset] = src16Array[dy*80+dx];
				dest16Array[offset+1] = src16Array[dy*80+dx];
				dest16Array[offset+160] = src16Array[dy*80+dx];
				dest16Array[offset+161] = src16Array[dy*80+dx];
				offset += 2;
			}
			// Skips the row already filled as the lower half of each block.
			offset += 160;
		}
		DirectUtils.getDirectGraphics(images[6].getGraphics()).drawPixels(dest16Array,true,0,160,0,0,160,20,0,4444);
	}
	
	void setFlags(int mask)
	{
		bobbing = (mask & 4) == 4;
		rightIcon = (mask & 1) == 1;
		leftIcon = (mask & 2) == 2;
	}
	
	void drawIcons(Graphics graphics)
	{
		int posY = 61;
		if(bobbing)
		{
			// Lifts the icons 0 to 3 pixels in a 4-frame cycle.
			posY -= frameTick&3;
		}
		if(rightIcon)
		{
			// x 89 places this 7-pixel piece flush with the right edge of the 96-pixel area.
			drawImageRegion(graphics,GameCore.images[0],89,posY,87,0,7,4,0);
		}
		if(leftIcon)
		{
			drawImageRegion(graphics,GameCore.images[0],0,posY,80,0,7,4,0);
		}
	}
}
