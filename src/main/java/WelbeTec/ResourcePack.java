/*
 * Reads resources from numbered pack files under packDir. loadIndex reads how many resources each
 * pack holds. open and loadImage then map a global index to a pack file and a local index, load
 * that file into a static buffer, and set a static cursor at the entry for the read methods to
 * consume. packDir must be set and loadIndex called first.
 */
package WelbeTec;

import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ResourcePack
{
	int size;
	/**
	 * Static, so all instances share one buffer and cursor; opening another resource moves the
	 * cursor for every instance.
	 */
	private static byte[] data;
	private static int position;
	private static short packCount;
	private static int[] packSizes;
	private static int localIndex;
	private static String loadedName;
	public static String packDir;
	private static short headerSize;
	private static short[] offsets;
	private static int blockCount;
	
	private ResourcePack()
	{
	}
	
	public ResourcePack(int index)
	{
		String name = packFileName(index);
		// Reloads only when the file name changes; otherwise the cached buffer and offsets are
		// reused.
		if(!name.equals(loadedName))
		{
			loadedName = name;
			loadPackData(name,this);
			offsets = new short[blockCount];
			for(int i = 0; i < blockCount; i++)
			{
				offsets[i] = readShort();
			}
		}
		seek(localIndex);
	}
	
	public void skip(int bytes)
	{
		position += bytes;
	}
	
	public int readInt()
	{
		byte[] buffer = readBytes(4);
		// Big-endian: bytes 00 00 01 02 give 258.
		return (buffer[0] & 0x000000FF)<<24|(buffer[1] & 0x000000FF)<<16|(buffer[2] & 0x000000FF)<<8|buffer[3] & 0x000000FF;
	}
	
	public short readShort()
	{
		byte[] buffer = readBytes(2);
		return (short) ((buffer[0] & 0x000000FF)<<8|buffer[1] & 0x000000FF);
	}
	
	public byte readByte()
	{
		return data[position++];
	}
	
	public byte[] readBytes(int count)
	{
		byte[] result = new byte[count];
		System.arraycopy(data,this.position,result,0,count);
		skip(count);
		return result;
	}
	
	private void seek(int index)
	{
		// Entries follow the table of blockCount two-byte offsets. Each starts with a four-byte
		// length one larger than its payload, followed by one byte that is skipped.
		position = blockCount<<1;
		skip(offsets[index]);
		size = readInt()-1;
		skip(1);
	}
	
	public static ResourcePack open(int index)
	{
		return new ResourcePack(index);
	}
	
	public static Image loadImage(int index)
	{
		ResourcePack pack = new ResourcePack(index);
		return DirectUtils.createImage(pack.readBytes(pack.size),0,pack.size);
	}
	
	// finds the pack file holding the resource and the resource's index within it
	private static String packFileName(int index)
	{
		int skippedPacks = 0;
		int pack = 0;
		// Example: with pack sizes 5 and 7, index 8 passes the first pack, leaving local index 3
		// and 5 skipped resources, so the file is r005.pak.
		while(pack < packCount && index >= packSizes[pack])
		{
			index -= packSizes[pack];
			skippedPacks += packSizes[pack];
			pack++;
		}
		localIndex = index;
		String packName = "";
		if(skippedPacks < 10)
		{
			packName = "r00"+skippedPacks+".pak";
		}
		else if(skippedPacks < 100)
		{
			packName = "r0"+skippedPacks+".pak";
		}
		else
		{
			packName = "r"+skippedPacks+".pak";
		}
		return packName;
	}
	
	public static void loadIndex()
	{
		try
		{
			DataInputStream in = new DataInputStream(new ResourcePack().getClass().getResourceAsStream("/"+packDir+"/Pack.ifo"));
			packCount = in.readShort();
			headerSize = in.readShort();
			packSizes = new int[packCount];
			for(int i = 0; i < packCount; i++)
			{
				packSizes[i] = in.readUnsignedByte();
			}
			in.close();
		}
		catch(IOException ex)
		{
		}
	}
	
	// reads the block table to size the buffer, then loads the file after its first byte
	public static void loadPackData(String packName,ResourcePack dummy)
	{
		try
		{
			DataInputStream in = new DataInputStream(dummy.getClass().getResourceAsStream("/"+packDir+"/"+packName));
			blockCount = in.readByte();
			short blockKeySize = 0;
			for(int i = 0; i < blockCount; i++)
			{
				// Only the last offset is kept; skipping it lands on the final entry's length
				// field.
				blockKeySize = in.readShort();
			}
			in.skipBytes(blockKeySize);
			int blockValueSize = in.readInt();
			// Sized as the table, the last entry's offset, its length field and its counted
			// length.
			data = new byte[(short) (blockKeySize+blockValueSize)+blockCount*2+4];
			in.close();
			in = new DataInputStream(dummy.getClass().getResourceAsStream("/"+ResourcePack.packDir+"/"+packName));
			in.skipBytes(1);
			in.readFully(data);
			in.close();
			position = 0;
		}
		catch(IOException ex)
		{
		}
	}
}
