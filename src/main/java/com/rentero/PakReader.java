/*
 * Reads named entries out of pack resources into the shared entryBuffer. readEntry picks a pack by
 * packPath and reads the whole pack once into a cached array. It then scans the pack's entry table
 * for the name, copies the entry's bytes and returns their length, or -1 if no entry matches.
 * releasePacks drops cached packs chosen by a bitmask and resets the read position and the byte
 * counters.
 */
package com.rentero;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import com.rentero.western.WesternCanvas;

public final class PakReader {
   static final String[] packNames;
   static final int[] packSizes;
   public static String packPath;
   public static boolean repaintEnabled;
   public static int expectedBytes;
   public static int loadedBytes;
   public static byte[] entryBuffer;
   public static int resultLength;
   public static boolean loading;
   public static boolean loadedFromFile;
   static byte[][] packs;
   static int readPos;
   static int entryStart;
   static int[] entryDataOffsets;
   static short[] entrySizes;
   static byte[] entryFlags;
   static int tableSize;
   static char[] nameBuffer;
   static final int[] pngSignature;
   WesternCanvas canvas;
   int currentIndex;

   public PakReader(WesternCanvas canvas) {
      super();
      this.canvas = canvas;
      // One cache slot per pack name; a null slot means that pack has not been read yet.
      packs = new byte[packNames.length][];
      // Every entry, plus 8 bytes for images, must fit in these 1500 bytes, since the copy does no
      // bounds check of its own.
      entryBuffer = new byte[1500];
      loadedFromFile = false;
      packPath = new String();
   }

   public final void releasePacks(int packMask) {
      expectedBytes = 0;
      loadedBytes = 0;
      readPos = 0;
      entryStart = 0;

      if (packMask != 0) {
         for (int index = 0; index < packs.length; ++index) {
            // Bit i of the mask selects packs[i], so a mask of 5 (binary 101) drops the menu and
            // battle packs.
            if ((packMask >> index & 1) != 0) {
               packs[index] = null;
            }
         }
      }

      System.gc();
      loading = false;
      loadedFromFile = false;
   }

   public final int readEntry(String entryName, byte entryType, boolean rewind) {
      loading = true;
      boolean cached = false;
      if (entryDataOffsets == null) {
         entryDataOffsets = new int[127];
         entrySizes = new short[127];
         entryFlags = new byte[127];
      }

      for (int index = 0; index < packNames.length; ++index) {
         // This is a reference comparison, so packPath must hold the same String object as a
         // packNames element. Equal string literals are interned, so a literal like "/town.pak"
         // also matches.
         if (packPath == packNames[index]) {
            this.currentIndex = index;
            if (packs[index] == null) {
               packs[this.currentIndex] = new byte[packSizes[index]];
            } else {
               cached = true;
            }
            break;
         }
      }

      loadedFromFile = false;
      if (!cached) {
         loadedFromFile = true;
         loading = true;
         // The canvas is painted and flushed before the blocking read, and again after each entry
         // is found.
         if (repaintEnabled) {
            this.canvas.paint(WesternCanvas.graphics);
            this.canvas.flushGraphics();
         }

         try {
            InputStream resource = this.getClass().getResourceAsStream(packPath);
            DataInputStream stream = new DataInputStream(resource);
            // readFully fills exactly packSizes[i] bytes.
            stream.readFully(packs[this.currentIndex]);
            stream.close();
         } catch (IOException e) {
         }
      }

      // Without rewind, the scan resumes at entryStart, which is where the last matched table
      // entry began.
      if (rewind) {
         readPos = 0;
         // little-endian size of the entry table at the start of the pack
         tableSize = packs[this.currentIndex][0] + 256 & 255 | (packs[this.currentIndex][1] + 256 & 255) << 8 | (packs[this.currentIndex][2] + 256 & 255) << 16 | (packs[this.currentIndex][3] + 256 & 255) << 24;
         readPos += 4;
      }

      if (nameBuffer == null) {
         nameBuffer = new char[16];
      } else {
         for (int i = 0; i < 16; ++i) {
            nameBuffer[i] = 48;
         }
      }

      if (!rewind) {
         readPos = entryStart;
      }

      // each table entry: 16-byte name, 2-byte size, 2-byte data offset
      for (int tablePos = 0; tablePos < tableSize; tablePos += 20) {
         int nameLength = 0;
         entryStart = readPos;

         for (int i = 0; i < 16; ++i) {
            nameBuffer[i] = (char)packs[this.currentIndex][readPos];
            ++readPos;
            // Names are zero-padded, so only non-zero chars count. "hero" followed by 12 zeros
            // gives a nameLength of 4.
            if (nameBuffer[i] != 0) {
               ++nameLength;
            }
         }

         boolean matches = true;
         if (nameLength == entryName.length()) {
            for (int i = 0; i < nameLength; ++i) {
               if (nameBuffer[i] != entryName.charAt(i)) {
                  matches = false;
                  break;
               }
            }
         } else {
            matches = false;
         }

         if (matches) {
            entrySizes[0] = (short)(packs[this.currentIndex][readPos] + 256 & 255 | (packs[this.currentIndex][readPos + 1] + 256 & 255) << 8);
            readPos += 2;
            entryDataOffsets[0] = packs[this.currentIndex][readPos] + 256 & 255 | (packs[this.currentIndex][readPos + 1] + 256 & 255) << 8;
            readPos += 2;
            // The stored offset counts from the end of the 4-byte header and the table. With a
            // tableSize of 40, a stored 100 points to byte 144.
            entryDataOffsets[0] += tableSize + 4;
            // Only slot 0 of the 127-slot arrays is used here. An entryType of 0 marks an image.
            entryFlags[0] = entryType;
            int bufferPos = 0;
            if (entryFlags[0] == 0) {
               // image entries are stored without the PNG signature, so prepend it
               resultLength = entrySizes[0] + 8;

               for (int i = 0; i < 8; ++i) {
                  entryBuffer[i] = (byte)pngSignature[i];
               }

               bufferPos += 8;
            } else {
               resultLength = entrySizes[0];
            }

            readPos = entryDataOffsets[0];
            System.arraycopy(packs[this.currentIndex], readPos, entryBuffer, bufferPos, entrySizes[0]);
            readPos += entrySizes[0];
            // loadedBytes adds up the entry bytes read since the last releasePacks.
            loadedBytes += entrySizes[0];
            if (repaintEnabled) {
               this.canvas.paint(WesternCanvas.graphics);
               this.canvas.flushGraphics();
            }

            return resultLength;
         }

         // Skips the size and offset fields of an entry whose name did not match.
         readPos += 4;
      }

      return -1;
   }

   static {
      pngSignature = new int[]{137, 80, 78, 71, 13, 10, 26, 10};
      packNames = new String[]{"/menu.pak", "/worldmap.pak", "/battle.pak", "/town.pak", "/font", "/numerics", "/permanent.pak"};
      packSizes = new int[]{2723, 3143, 9923, 10741, 1750, 772, 7028};
   }
}
