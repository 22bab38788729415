package com.ixtenor.rentero;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import com.talbezo.game.WesternCanvas;

/**
 * Reads named entries from packed resource files and keeps each file's bytes in archives until
 * release drops it. All read state is static and shared.
 */
public final class PakLoader
{
	WesternCanvas canvas;
	public static boolean repaintOnLoad;

	static int readPos;
	static int entryStart;

	int currentIndex;

	static byte[][] archives;
	static final String[] resourcePaths = { "/menu.pak", "/worldmap.pak", "/battle.pak", "/town.pak", "/font", "/numerics", "/permanent.pak" };
	/**
	 * Bytes read from each path in resourcePaths, index for index. A shorter file makes readFully
	 * throw, and the catch leaves the unread tail zero.
	 */
	static final int[] resourceSizes = { 6279, 5000, 12469, 15254, 1843, 819, 8195 };

	public static byte[] entryBuffer;
	public static int resultLength;

	public static int expectedBytes, loadedBytes;

	static int[] dataOffsets;
	static short[] dataLengths;
	static byte[] prependHeader;

	static int tableSize;

	static final int[] PNG_SIGNATURE = { 137, 80, 78, 71, 13, 10, 26, 10 };

	static char[] nameBuffer;
	public static String currentPath;
	public static boolean loading;
	public static boolean resourceRead;

	public PakLoader(WesternCanvas canvas)
	{
		this.canvas = canvas;
		archives = new byte[resourcePaths.length][];
		entryBuffer = new byte[1500];
		resourceRead = false;
		currentPath = new String();
	}

	/**
	 * Bit i of packMask drops archives[i]. A mask of 0 keeps every file but still resets the
	 * counters and ends the loading flags.
	 */
	public final void release(int packMask)
	{
		expectedBytes = loadedBytes = 0;
		readPos = entryStart = 0;
		if (packMask != 0)
		{
			for (int i = 0; i < archives.length; i++)
			{
				if (((packMask >> i) & 1) != 0)
				{
					archives[i] = null;
				}
			}
		}
		System.gc();
		loading = false;
		resourceRead = false;
	}

	/**
	 * Copies the entry named targetName into entryBuffer and returns its length, or -1 when no
	 * entry matches. An entryType of 0 prepends the PNG signature.
	 */
	public final int readEntry(String targetName, byte entryType, boolean first)
	{
		loading = true;
		boolean loaded = false;

		if (dataOffsets == null)
		{
			dataOffsets = new int[127];
			dataLengths = new short[127];
			prependHeader = new byte[127];
		}

		// check to see if we have to read this resource from file
		for (int i = 0; i < resourcePaths.length; i++)
		{
			// This compares references, so it matches the interned literals in resourcePaths; an
			// equal string built at run time matches nothing.
			if (currentPath != resourcePaths[i])
			{
				continue;
			}

			currentIndex = i;

			// if pakfile has not been loaded
			if (archives[i] == null)
			{
				archives[currentIndex] = new byte[resourceSizes[i]];
			}
			else
			{
				loaded = true;
			}
			break;
		}

		// by default, there's no need to read from resource
		resourceRead = false;
		// if there's something to load
		if (!loaded)
		{
			resourceRead = true;
			loading = true;
			// repaint the screen before loading
			if (repaintOnLoad)
			{
				canvas.paint(WesternCanvas.graphics);
				canvas.flushGraphics();
			}

			// open and read the resource
			try
			{
				InputStream iStream = this.getClass().getResourceAsStream(currentPath);
				DataInputStream dataIn;
				(dataIn = new DataInputStream(iStream)).readFully(archives[currentIndex]);
				dataIn.close();
			}
			catch (IOException e)
			{}
		}

		// first 4 bytes hold the index table size
		if (first)
		{
			readPos = 0;
			// Adding 256 before masking turns a signed byte into 0..255; for example, -1 gives
			// 255.
			tableSize = (archives[currentIndex][0] + 256 & 0xff) | (archives[currentIndex][1] + 256 & 0xff) << 8 | (archives[currentIndex][2] + 256 & 0xff) << 16 | (archives[currentIndex][3] + 256 & 0xff) << 24;
			readPos += 4;
		}

		// search for the targetName in indexTable
		if (nameBuffer == null)
		{
			nameBuffer = new char[16];
		}
		else
		{
			for (int i = 0; i < 16; i++)
			{
				nameBuffer[i] = '0';
			}
		}
		if (!first)
		{
			// Resumes at the last matched entry, so later lookups must follow table order unless
			// first is set.
			readPos = entryStart;
		}
		for (int i = 0; i < tableSize; i += 20)
		{
			// checks if the next entry in indexTable is the requested resource
			byte length = 0;
			entryStart = readPos;
			for (int j = 0; j < 16; j++)
			{
				nameBuffer[j] = (char) archives[currentIndex][readPos];
				readPos++;
				if (nameBuffer[j] != 0)
				{
					length++;
				}
			}
			boolean match = true;
			// Only non-zero bytes are counted, so names are padded with zeros after their last
			// character.
			if (length == targetName.length())
			{
				for (int j = 0; j < length; j++)
				{
					if (nameBuffer[j] != targetName.charAt(j))
					{
						match = false;
						break;
					}
				}
			}
			else
			{
				match = false;
			}
			if (match)
			{
				// fetches the entry's data properties
				dataLengths[0] = (short) (((archives[currentIndex][readPos] + 256 & 0xff)) | ((archives[currentIndex][readPos + 1] + 256 & 0xff)) << 8);
				readPos += 2;
				dataOffsets[0] = (archives[currentIndex][readPos] + 256 & 0xff) | ((archives[currentIndex][readPos + 1] + 256 & 0xff) << 8);
				readPos += 2;

				// we have to adjust the data offset to read directly
				dataOffsets[0] += tableSize + 4;

				// sets the prependHeader tag which determines if additional headers will be added to the data contents
				prependHeader[0] = entryType;

				int offset = 0;
				if (prependHeader[0] == 0)
				{
					resultLength = dataLengths[0] + 8;
					for (int j = 0; j < 8; j++)
					{
						entryBuffer[j] = (byte) PNG_SIGNATURE[j];
					}
					offset += 8;
				}
				else
				{
					resultLength = dataLengths[0];
				}

				// fetches the entry's data and copies to buffer
				readPos = dataOffsets[0];
				// entryBuffer holds 1500 bytes, so an entry plus the 8-byte signature must fit in
				// it.
				System.arraycopy(archives[currentIndex], readPos, entryBuffer, offset, dataLengths[0]);
				readPos += dataLengths[0];

				loadedBytes += dataLengths[0];
				if (repaintOnLoad)
				{
					canvas.paint(WesternCanvas.graphics);
					canvas.flushGraphics();
				}

				return resultLength;
			}
			readPos += 4;
		}
		return -1;
	}
}
