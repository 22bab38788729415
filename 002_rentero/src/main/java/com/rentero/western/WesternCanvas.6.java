package com.rentero.western;

import com.rentero.PakReader;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class WesternCanvas extends GameCanvas implements Runnable
{
   public static final void updateActor( int n )
   {
      // status 3: the actor is moving
      if ( actors[n][2] == 3 )
      {

         // get the X force
         tmp[0] = (actors[n][0] & 0xffff) - 8;
         // get the Y force
         tmp[1] = actors[n][0] >> 16;

         tmp[2] = tmp[0] >> 2 << 13; // magnitude x
         tmp[3] = tmp[1] >> 2 << 13; // magnitude y

         // scale by the frame step
         tmp[2] = fixedMul( tmp[2], state[3] << 5 ) >> 13; // x
         tmp[3] = fixedMul( tmp[3], state[3] << 5 ) >> 13; // y

         // X: shrink towards 8, moving the position by half the step
         if ( actors[n][5] - tmp[2] > 8 )
         {
            actors[n][5] -= tmp[2];
            actors[n][3] += tmp[2] >> 1;
         }
         else
            actors[n][5] = 8;

         // Y: shrink towards 8, moving the position by half the step
         if ( actors[n][6] - tmp[3] > 8 )
         {
            actors[n][6] -= tmp[3];
            actors[n][4] += tmp[3] >> 1;
         }
         else
            actors[n][6] = 8;

         // both at the minimum: count towards stopping
         if ( actors[n][5] <= 8 && actors[n][6] <= 8 )
            actors[n][1]++;
         if ( actors[n][1] > 1 )
         {
            actors[n][2] = 4;
            actors[n][6] = 0;
            actors[n][5] = 0;
            actors[n][3] = 0;
            actors[n][1] = 0;
         }

         if ( n == 0 )
         {
            state[6] |= 0xe0;
            state[16] = 1;
            state[8] = state[9];

            state[7] = 224;
         }

         if ( state[157] >= 6 && state[157] <= 10 )
         {
            if ( n == 2 )
            {
               state[79] = 254;
               actors[0][2] = 5;
               return;
            }
         }
      }
      else
      {
         actors[n][1] = 0;
         actors[n][0] = actors[n][5] | (actors[n][6] << 16);
      }
   }
   public static final int stepScroll()
   {
      // rows of text that fit into the box height
      tmp[0] = actors[0][6] / (2 + fontImages[0].getHeight());

      // scroll on while rows are left
      if ( state[29] + tmp[0] < state[28] )
      {
         state[29] += tmp[0];
         state[27] = 1;
         actors[0][2] = 5;
         return tmp[0];
      }
      else
      {
         // done: reset offset and row count
         state[29] = 0;
         state[28] = 0;
         return 0;
      }
   }

   public static final void wrapText( int portrait, int bottomMargin, int gauge, String message )
   {
      // only while the actor is in status 2
      if ( actors[gauge][2] != 2 )
         return;

      state[23] = 1;
      // set the portrait if it changed
      if ( state[24] != portrait )
      {
         state[24] = portrait;
         state[25] = bottomMargin;

         state[26] = 1;
         actors[gauge][2] = 5;

      }

      // exit at once if no change in text
      if ( message.length() == messageBuffer.length() && !fled )
         return;

      fled = false;

      // reset
      actors[gauge][2] = 5;
      state[27] = gauge + 1;

      messageBuffer.delete( 0, messageBuffer.length() );

      messageBuffer.append( message );

      // create or clear the line buffer
      if ( pageLines == null )
         pageLines = new char[16][];
      else
         for ( int lines = 0; lines < pageLines.length; lines++ )
            pageLines[lines] = null;

      // leave room for the portrait, if any
      if ( state[24] > -1 )
         tmp[2] = digitImages[state[24]].getWidth() - 4;
      else
         tmp[2] = 0;

      // max print WIDTH to measure
      tmp[0] = actors[gauge][5] - tmp[2];

      tmp[1] = actors[gauge][6];

      tmp[2] = 0; // line number

      tmp[3] = 0;
      tmp[4] = 0; // char array idx

      char cd[] = new char[32], toPrint = 0;

      // set default end of text
      boolean EOT = false;

      // skip the char that ended the previous line
      boolean skipNext = false;
      boolean parseTags = false;
      try
      {

         // parse the message to break it into lines
         for ( int pos = 0; pos < messageBuffer.length(); pos++ )
         {
            if ( skipNext && !EOT )
            {
               pos++;
               skipNext = false;
            }
            if ( messageBuffer.charAt( pos ) != '%' )
            {
               // copy in charArray
               cd[tmp[4]] = messageBuffer.charAt( pos );
               tmp[4]++;
            }
            else
            {
               parseTags = true;
            }

            // width of the line so far
            tmp[5] = measureChars( cd, toPrint, tmp[4] );

            // break if done with the text
            if ( pos >= messageBuffer.length() - 1 )
               EOT = true;

            // break line and do actual work
            if ( tmp[5] >= tmp[0] || EOT || parseTags )
            {

               // step back to a space
               while ( cd[tmp[4]] != ' ' && !EOT && !parseTags )
               {
                  tmp[4]--;
                  pos--;
               }

               // copy it to the array of lines
               pageLines[tmp[2]] = new char[tmp[4]];

               for ( int lines = 0; lines < tmp[4]; lines++ )
               {
                  pageLines[tmp[2]][lines] = cd[lines];

               }

               // clear temp arrays
               for ( int clear = 0; clear < cd.length; clear++ )
               {
                  cd[clear] = 0;

               }

               tmp[2]++; // add one line
               tmp[4] = 0; // reset char array

               skipNext = true;
               if ( parseTags )
               {
                  parseTags = false;
               }
            }
         }
      }
      catch ( ArrayIndexOutOfBoundsException ex )
      {
      }


      state[28] = tmp[2];
   }
   public static final int updateMenu()
   {
      int gStat = 0;
      if ( state[33] != state[32] )
      {
         state[31] = 1;
         if ( battleState == 5 )
         {
            tmp[0] = 0;
            for ( int i = 4; i <= 6; i++ )
            {
               if ( cargo[i] != 3 )
                  tmp[0]++;
            }
            if ( tmp[0] > 1 )
            {
               state[62]++;
               // rollover
               if ( state[62] >= battleTaunts.length )
                  state[62] = 0;
            }
         }
         if ( battleState == 2 )
         {
            // begin printing text
            state[26] = 1;
            if ( state[33] == 0 )
            {
               state[21] = 1;
               state[22] = 0;
            }
            else
               state[21] = 2;
         }
      }

      tmp[0] = menuFlags & 0xffff;
      tmp[1] = menuFlags >> 16;

      if ( state[157] != 5 )
      {
         if ( tmp[1] > 0 )
         {
            if ( cursorX != 0 )
               state[33] += tmp[0];
            if ( backPressed != 0 )
               state[33] -= tmp[0];
         }
         if ( tmp[0] > 0 )
         {
            if ( downKey != 0 )
               state[33]++;
            if ( cursorY != 0 )
               state[33]--;
         }
      }
      // special up/down in drop menu
      if ( state[157] == 5 )
      {
         if ( downKey != 0 )
            state[33]++;
         if ( cursorY != 0 )
            state[33]--;

         if ( cursorX != 0 )
            state[33] = 5;

         if ( state[33] == 5 && backPressed != 0 )
            state[33] = 2;
      }
      if ( state[157] == 6 )
      {
         if ( (state[33] & 1) == 0 )
            bankMode = 0;
         else
            bankMode = 1;

         int idx;
         if ( (idx = (packedState[4] >> 20) - 1) < 0 )
         {
            bankMode = -1;

         }
      }
      // find out how many menu items there are
      for ( tmp[2] = 0; tmp[2] < buttonPositions.length; tmp[2]++ )
      {
         if ( buttonPositions[tmp[2]] != -1 )
            continue;
         break;
      }
      // wrap to the last item
      if ( state[33] < 0 )
         state[33] = tmp[2] - 1;
      // wrap to the first item
      if ( state[33] > tmp[2] - 1 )
         state[33] = 0;

      tmp[3] = 0;
      // pop-up menu
      if ( battleState == 5 && state[47] == 1 )
      {

         if ( state[49] == 0 )
         {
            if ( state[52] == 3 )
            {
               switch ( state[33] )
               {
                  case 0:
                     state[71] = 5;
                     break;
                  case 1:
                     state[71] = 4;
                     break;
                  case 2:
                     state[71] = 6;
                     break;
               }
            }

            if ( state[52] == 2 )
            {
               if ( state[33] == 0 )
                  state[71] = 5;
               if ( state[33] == 1 )
                  state[71] = 4;
            }

            if ( state[52] == 1 )
               state[71] = 4;

            // skip a target in status 3 by moving on
            if ( cargo[state[71]] == 3 && state[52] > 1 )
            {
               if ( cursorX == 0 && backPressed == 0 && downKey == 0 && cursorY == 0 )
                  cursorX = 1;

               tmp[3] = 1;
               updateMenu();
            }

            state[58] = state[71];
         }

         if ( state[49] == 1 )
         {
            if ( state[51] == 3 )
            {
               switch ( state[33] )
               {
                  case 0:
                     state[72] = 2;
                     break;
                  case 1:
                     state[72] = 1;
                     break;
                  case 2:
                     state[72] = 3;
                     break;
               }
            }

            if ( state[51] == 2 )
            {
               if ( state[33] == 0 )
                  state[72] = 2;
               if ( state[33] == 1 )
                  state[72] = 1;
            }

            state[58] = state[72];
         }

      }

      if ( state[47] == 2 )
      {
         if ( state[75] != 5 && actionKey != 0 )
         {
            actionKey = 0;
            confirmPressed = 0;
            tmp[0] = stepScroll();
            if ( tmp[0] == 0 )
               // progress the normal idx, if done scrolling
               state[75]++;

         }

         if ( state[75] == 5 ) // BANK QUANTITY
         {

            if ( backPressed != 0 )
            {
               tmp[0] = packedState[4] & 0x000fffff; // what you have
               state[76] += 10;
               if ( state[76] > tmp[0] )
                  state[76] = tmp[0];
               fled = true;
            }

            if ( cursorX != 0 && state[76] > 0 )
            {
               state[76] -= 10;
               if ( state[76] < 0 )
                  state[76] = 0;
               fled = true;
            }

            if ( confirmPressed != 0 )
            {
               tmp[0] = packedState[4] & 0x000fffff;

               tmp[0] -= state[76];

               // put it back
               packedState[4] &= 0xfff00000;
               packedState[4] |= tmp[0];

               state[75]++;

               confirmPressed = 0;
            }
         }
      }

      if ( tmp[3] == 0 )
      {

         // clean out key flags, so they can be reused
         actionKey = 0;
         downKey = 0;
         cursorY = 0;
         cursorX = 0;
         backPressed = 0;
      }

      // confirm was pressed
      if ( confirmPressed != 0 )
      {
         confirmPressed = 0;

         gStat = 1;

      }

      return gStat;
   }

   public static final int updateSlide( int slidePos )
   {
      // no slider
      if ( state[132] == -1 )
         return 0;

      state[133] = slidePos;

      // set slide-in
      if ( state[132] == 0 )
      {
         // start below the screen
         state[131] = 160 + digitImages[state[130]].getHeight();
         state[132] = 1;
      }

      // move it up
      if ( state[131] > 160 - digitImages[state[130]].getHeight() && state[132] == 1 )
         state[131]--;
      else // title arrived, count the time
         state[132] += state[3] >> 3;

      // Stop animation in the end
      if ( state[132] >= 75 * 20 )
         return 0;

      return 1;
   }
   public static final int loadFrames( String frameName, int addStart, int addNum )
   {


      if ( chunkData == null )
      {

         // add room for ihdr
         chunkData = new byte[50];

         // add room for plte data
         frameData = new byte[256];

         // add room for trns data
         chunkBuffer = new byte[128];

         // room for a full png
         levelData = new byte[2000];
      }
      int png = 0;
      // first image slot, returned at the end
      int first = state[153];

      controller.readEntry( frameName + ".ihdr", (byte) 0, true );

      ihdrLength = PakReader.resultLength;

      // ihdr to memory array
      System.arraycopy( PakReader.entryBuffer, 0, chunkData, 0, ihdrLength );
      png += ihdrLength;

      // load palette from atlas
      controller.readEntry( frameName + ".plte", (byte) 1, false );

      // plte chunk length
      plteLength = PakReader.resultLength;

      // plte to memory array
      System.arraycopy( PakReader.entryBuffer, 0, WesternCanvas.frameData, 0, plteLength );
      png += plteLength;

      // load transparency chunk from atlas
      int chunkLen = controller.readEntry( frameName + ".trns", (byte) 3, false );
      trnsLength = 0;
      if ( chunkLen != -1 ) // is transparency actually used?
      {

         // trns chunk length
         trnsLength = PakReader.resultLength;

         // trns to memory array
         System.arraycopy( PakReader.entryBuffer, 0, chunkBuffer, 0, trnsLength );
         png += trnsLength;
      }

      boolean firstLoad = true;

      // load data chunks, and copy and paste the entire file together
      for ( int frame = addStart; frame < addStart + addNum; frame++ )
      {
         controller.readEntry( frameName + "_" + frame, (byte) 2, firstLoad );
         if ( addNum < 10 && addStart < 10 && addStart + addNum < 10 )
            firstLoad = false;

         pngLength = png + PakReader.resultLength + 12;
         // copy png stuff
         System.arraycopy( chunkData, 0, levelData, 0, ihdrLength );
         System.arraycopy( frameData, 0, levelData, ihdrLength, plteLength );
         int offset = ihdrLength + plteLength;
         if ( trnsLength != 0 )
         {
            System.arraycopy( chunkBuffer, 0, levelData, offset, trnsLength );
            offset += trnsLength;
         }

         // copy data chunks
         System.arraycopy( PakReader.entryBuffer, 0, levelData, offset, PakReader.resultLength );

         // copy end chunk
         offset += PakReader.resultLength;
         for ( int n = 0; n < iendChunk.length; n++ )
            levelData[offset + n] = (byte) iendChunk[n];

         // create small image
         digitImages[state[153]] = Image.createImage(
            WesternCanvas.levelData, 0, pngLength );

         // next image location
         state[153]++;
      }
      System.gc();
      // return frame address
      return first;
   }

   public static final void loadGlyphs( String imgPack, int glyphStart, int glyphLen )
   {

      // bytes of header, palette and transparency
      int img = 0;

      // current glyph slot
      int slot = 0;

      if ( fontImages == null )
      {
         // if no font has been set before
         fontImages = new Image[glyphLen];
      }

      // build header from atlas
      controller.readEntry( imgPack + ".ihdr", (byte) 0, true );
      byte[] ihdr = new byte[PakReader.resultLength];
      System.arraycopy( PakReader.entryBuffer, 0, ihdr, 0, ihdr.length );

      img += ihdr.length;

      // build palette from atlas
      controller.readEntry( imgPack + ".plte", (byte) 1, false );
      byte[] plte = new byte[PakReader.resultLength];
      System.arraycopy( PakReader.entryBuffer, 0, plte, 0, plte.length );

      // increase amount to read
      img += plte.length;

      // see if transparency exists
      int evil = controller.readEntry( imgPack + ".trns", (byte) 3, false );

      byte[] trns = null;

      if ( evil != -1 )
      {

         trns = new byte[PakReader.resultLength];
         System.arraycopy( PakReader.entryBuffer, 0, trns, 0, trns.length );

         // increase amount to read
         img += trns.length;
      }

      byte[] chunk; // for reading data


      // load every appropriate image
      for ( int glyph = glyphStart; glyph < glyphStart + glyphLen; glyph++ )
      {

         // load data chunk
         controller.readEntry( imgPack + "_" + glyph, (byte) 2, true );

         // create png array
         chunk = new byte[img + PakReader.resultLength + 12];

         // add header + palette + trns
         int offset = 0;
         System.arraycopy( ihdr, 0, chunk, offset, ihdr.length );
         offset += ihdr.length;
         System.arraycopy( plte, 0, chunk, offset, plte.length );
         offset += plte.length;
         if ( trns != null )
         {
            System.arraycopy( trns, 0, chunk, offset, trns.length );
            offset += trns.length;
         }

         // add data
         System.arraycopy( PakReader.entryBuffer, 0, chunk, offset, PakReader.resultLength );
         offset += PakReader.resultLength;

         for ( int n = 0; n < iendChunk.length; n++ )
            chunk[offset + n] = (byte) iendChunk[n];

         // add image to array
         fontImages[slot] = Image.createImage( chunk, 0, chunk.length );
         slot++;
      }
      System.gc();

   }

   public static final int measureChars( char letters[], int startX, int stopX )
   {
      // define text width in pixels
      int totalWidth = 0;

      // measure the first stopX letters
      for ( int n = 0; n < stopX; n++ )
      {

         // keep tight spaces, and reduce 2 pixels
         if ( letters[n] == 73 || // I
            letters[n] == 33 || // !
            letters[n] == 39 ) // '
         {
            totalWidth += fontImages[0].getWidth() - 2;
         }
         else
         {
            // normal letters
            totalWidth += fontImages[0].getWidth(); // width

         }


      }

      return totalWidth;
   }

   public static final int measureString( String message )
   {

      int totalWidth = 0;

      char n = 0;
      for ( int i = 0; i < message.length(); i++ )
      {
         // get next char
         n = (char) message.charAt( i );

         // keep tight spaces
         if ( n == 73 || // I
            n == 33 || // !
            n == 39 || // '
            n == 32 ) // space
         {
            totalWidth += fontImages[0].getWidth() - 2; // width

         }
         else
         {
            // normal letters
            totalWidth += fontImages[0].getWidth(); // width

         }


      }

      return totalWidth;
   }

   public static final void drawChars( char[] message, int x, int y, Graphics g )
   {

      // create a string and draw it normally
      String out = new String( message );
      drawString( out, x, y, g );
      System.gc();

   }

   public static final void drawString( String message, int x, int y, Graphics g )
   {

      // define text width in pixels
      int totalWidth = 0;

      // define width of letters within cycle
      int letterWidth = 0;
      int letter = 0;

      letterWidth = fontImages[0].getWidth();
      for ( int i = 0; i < message.length(); i++ )
      {
         letter = (int) message.charAt( i );

         // keep tight spaces
         if ( letter == 73 || // I
            letter == 33 || // !
            letter == 39 || // '
            letter == 32 ) // space
         {
            totalWidth -= 1;

         }

         // translate letters
         switch ( letter )
         {
            case 33: // !
               letter = 29;
               break;

            case 63: // ?
               letter = 28;
               break;

            case 39: // '
               letter = 30;
               break;

            case 46: // .
               letter = 26;
               break;

            case 44: // ,
               letter = 27;
               break;

            case 36: // $
               letter = -19790415; // reserved for money
               break;

         }

         // fix uppercase alphas
         if ( letter >= 65 && letter <= 90 )

            letter -= 65;

         // digits become -10..-1
         if ( letter >= '0' && letter <= 57 )

            letter -= 58;

         // draw letters
         if ( letter <= 30 && letter >= 0 )
            g.drawImage(
               fontImages[letter], x + totalWidth, y, Graphics.TOP | Graphics.LEFT );

         // draw money
         if ( letter == -19790415 )
         {
            drawNumber( -19790415, x + totalWidth, y,
               0, g );
         }

         // draw number
         if ( letter < 0 && letter > -19790415 )
         {
            letter += 10;
            drawNumber( letter, x + totalWidth, y,
               0, g );
         }

         totalWidth += letterWidth;

         // keep tight spaces
         if ( letter == 8 || // I, or the digit 8
            letter == 33 || // !
            letter == 39 || // '
            letter == 32 ) // space
         {
            totalWidth -= 1;
         }

      }

   }




   public static final boolean openStore( String storeDatabase )
   {

      try
      {
         recordStore = RecordStore.openRecordStore( storeDatabase, true );

         // no records saved yet
         if ( recordStore.getNumRecords() == 0 )
            return false;

         return true;
      }

      catch ( Exception e )
      {
         return true;
      }
   }






   public static final void closeStore()
   {
      // close record store

      try
      {
         recordStore.closeRecordStore();
      }

      catch ( Exception e )
      {
      }

   }

   public final int saveRecord( String recordData )
   {
      // save record store data

      int stateID = -1;

      // convert data to byte
      byte[] dataBuffer = recordData.getBytes();

      try
      {
         stateID = recordStore.addRecord( dataBuffer, 0, dataBuffer.length );
      }

      catch ( Exception e )
      {
      }

      // return record id
      return stateID;

   }

   public static final String readRecord( int record )
   {
      // read record, and return string

      byte[] dataBuffer = new byte[128];

      try
      {
         dataBuffer = recordStore.getRecord( record );
      }
      catch ( Exception e )
      {
      }

      return new String( dataBuffer );
   }

   static final int fixedMul( int a, int b )
   {
      if ( (a == 0) || (b == 0) )
         return 0;

      fixedA = a;
      fixedB = b;

      fixedResult = (int) ((fixedA * fixedB) >> 13);
      return fixedResult;
   }

   static final int fixedDiv( int a, int b )
   {
      if ( a == 0 )
         return 0;

      if ( b == 0 )
         if ( a < 0 )
            return -Integer.MAX_VALUE;
         else
            return Integer.MAX_VALUE;

      fixedA = a;
      fixedB = b;

      fixedResult = (int) ((fixedA << 13) / fixedB);

      return fixedResult;
   }

   public static final int octagonalDistance( int dx, int dy )
   {

      // get distance from a source to target with x + y (no hypotenuse)
      int max = 0, min = 0;
      int distance = 0;

      if ( dx < 0 )
         dx = -dx;

      if ( dy < 0 )
         dy = -dy;

      if ( dx < dy )
      {
         min = dx;
         max = dy;
      }
      else
      {
         min = dy;
         max = dx;
      }

      distance = ((max << 8) + (max << 3) - (max << 4) -
         (max << 1) + (min << 7) - (min << 5) + (min << 3) - (min << 1)) >> 8;

      // return distance, closest to a circle
      return distance;
   }

   static boolean busy = false;

   /*** png assembly ***/
   public static int ihdrLength; // ihdr chunk length
   public static int plteLength; // plte chunk length
   public static int trnsLength; // trns chunk length, 0 if none
   public static int pngLength; // length of the assembled png
   static byte[] chunkData; // ihdr chunk buffer
   static byte[] frameData; // plte chunk buffer
   static byte[] chunkBuffer; // trns chunk buffer
   static byte[] levelData; // assembled png buffer
   static Display display;
   public static Graphics graphics;
   static RecordStore recordStore;
   static Random rand = new Random(); // random seeder
   // key press flags
   static byte backKey,
      backPressed;
   static byte cursorX,
      cursorY;

   static byte downKey,
      confirmPressed;

   static byte actionKey;

   // png IEND chunk
   static final short[] iendChunk = {

      0x00,
      0x00,
      0x00,
      0x00,

      'I',
      'E',
      'N',
      'D',

      0xae,
      0x42,
      0x60,
      0x82,

   };

   static int[] state;
   static int[] tmp;
   /*** fixed point math ***/
   static long fixedA,
      fixedB;
   static int fixedResult;
   static PakReader controller;
   // images loaded by loadFrames
   static Image[] digitImages;

   // font used for drawing letters
   static Image[] fontImages; // font

   /*** actor handler ***/
   static int actors[][];

   /*** menu ***/
   // menu entries, ended by -1
   static int buttonPositions[];

   // packed menu layout: step in the low half, flag in the high half
   static int menuFlags;
   // current battle state
   static byte battleState;

   // Bank capital
   static int bankMode; // deposit/withdraw

   /*** text ***/

   static final String[] battleTaunts =
   {

      "GIVE ME YOUR BEST SHOT!",
      "HAHA!",
      "OOH, I'M SOOO SCARED!"

   };

   static StringBuffer messageBuffer; // current text

   // forces the text to be wrapped again
   static boolean fled;

   static char[][] pageLines; // wrapped lines

   static int[] cargo;
   static int[] packedState;

}
