package com.talbezo.game;

import com.ixtenor.rentero.PakLoader;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class WesternCanvas extends GameCanvas implements Runnable {
	static boolean ready = false;
	public static int 	  frameCounter;
	public static int 	  plteLength;
	public static int 	  frameCount;
	public static int 	  imageLength;
  	static byte[]   		  tileData;
	static byte[]	    		  dialogIds;
  	static byte[]   		  dialogFlags;
	static byte[]   		  imageBuffer;
  	static Display  	  display;
	public static Graphics graphics;
	static RecordStore	  recordStore;
	static Random	  	  random = new Random();
	static byte			  backKey;
	static byte			  upKey;
	static byte			  downKey;
	static byte			  leftKey;
	static byte			  currentTrip;
	static byte			  fireKey;
	static byte		   	  anyKeyDown;
	static final short[] iendChunk =
	{
		0x0, 0x0, 0x0, 0x0,
		0x49, 0x45, 0x4E, 0x44,
		0xAE, 0x42, 0x60, 0x82,
	};
   	static int[]			  state;
   	static int[]		      scratch;
	static long			      operandA;
	static long			      lastTime;
	static int			      fixedResult;
	static PakLoader	      chunkLoader;
   	static Hashtable	      imageCache = new Hashtable();
   	static Image[]			  sprites;
   	static Image[]			  textImages;
   	static int[][]		      entities;
	static int[]              menuPositions;
	static int			      buttonMask;
	static byte			      battleState;
	static final String[]	  duelTaunts =
    {
    	"GIVE ME YOUR BEST SHOT!",
    	"HAHA!",
   		"OOH, I'M SOOO SCARED!",
    };
	static int			      direction;
	static StringBuffer 	  textBuffer;
	static boolean		      dialogOpen;
	static char[][]			  textLines;
	static int[]			  enemyStates;
	static int[]		  	  gameData;

	  
		public static final void updateEntity( int entity ) {
			
			if( entities[ entity ][ 2 ] == 3 ) {
				
				scratch[ 0 ] = ( entities[ entity ][ 0 ] & 0xffff ) - 8;
				scratch[ 1 ] = entities[ entity ][ 0 ] >> 16;
				
				scratch[ 2 ] = ( scratch[ 0 ] >> 2 ) << 13;
				scratch[ 3 ] = ( scratch[ 1 ] >> 2 ) << 13;
				scratch[ 2 ] = multiplyFixed( scratch[ 2 ], state[ 3 ] << 5 ) >> 13;
				scratch[ 3 ] = multiplyFixed( scratch[ 3 ], state[ 3 ] << 5 ) >> 13;
	
				if( entities[ entity ][ 5 ] - scratch[ 2 ] > 8 ) {
					
					entities[ entity ][ 5 ] -= scratch[ 2 ];
					entities[ entity ][ 3 ] += scratch[ 2 ] >> 1;
				}
				else {
					entities[ entity ][ 5 ] = 8;
				}
				
				if( entities[ entity ][ 6 ] - scratch[ 3 ] > 8 ) {
					
					entities[ entity ][ 6 ] -= scratch[ 3 ];
					entities[ entity ][ 4 ] += scratch[ 3 ] >> 1;
				}
				else {
					entities[ entity ][ 6 ] = 8;
				}
	
				if( entities[ entity ][ 5 ] <= 8 && entities[ entity ][ 6 ] <= 8 ) {
					entities[ entity ][ 1 ]++;
				}
	
				if( entities[ entity ][ 1 ] > 1 ) {
					
					entities[ entity ][ 2 ] = 4;
					entities[ entity ][ 6 ] =
					entities[ entity ][ 5 ] =
					entities[ entity ][ 3 ] =
					entities[ entity ][ 3 ] = 0;
					entities[ entity ][ 1 ] = 0;
				}
				
				if( entity == 0 ) {
					state[ 6 ] |= 0xe0;
					state[ 16 ] = 1;
					state[ 8 ] = state[ 9 ];
					state[ 7 ] = 224;
				}
				
				if( state[ 157 ] >= 6 && state[ 157 ] <= 10 ) {
					
					if( entity == 2 ) {
						
						state[ 79 ] = 254;
						entities[ 0 ][ 2 ] = 5;
					}
				}
			}
			else {
				
				entities[ entity ][ 1 ] = 0;
				entities[ entity ][ 0 ] = entities[ entity ][ 5 ] |
										  ( entities[ entity ][ 6 ] << 16 );
			}
		} 
		  
		public static final int computeScrollStep() {
			
			scratch[ 0 ] = entities[ 0 ][ 6 ] / ( textImages[ 0 ].getHeight() + 2 );
			
			if( state[ 29 ] + scratch[ 0 ] < state[ 28 ] ) {
				
				state[ 29 ] += scratch[ 0 ];
				state[ 27 ] = 1;

				entities[ 0 ][ 2 ] = 5;

				return scratch[ 0 ];
			}
			else {
				state[ 29 ] = state[ 28 ] = 0;
			}
			
			return 0;
		}
		
		/**
		 * Simulate "word wrapping" by breaking the provided text into multiple lines
		 */
		public static final void wrapText(
								final int portrait,
								final int offsetY,
								final int entity,
								final String text ) {
			
			if( entities[ entity ][ 2 ] != 2 ) {
				return;
			}
			
			state[ 23 ] = 1;
			
			if( state[ 24 ] != portrait ) {
				state[ 24 ] = portrait;
				state[ 25 ] = offsetY;
				state[ 26 ] = 1;
				
				entities[ entity ][ 2 ] = 5;
			}
			
			if( ! ( text.length() == textBuffer.length() ) || dialogOpen ) {
				
				dialogOpen = false;
				
				entities[ entity ][ 2 ] = 5;
				
				state[ 27 ] = entity + 1;
				
				textBuffer.delete( 0, textBuffer.length() );
				textBuffer.append( text );
				
				if( textLines == null ) {
					textLines = new char[ 16 ][];
				}
				else {
					for( int k = 0; k < textLines.length; k++ ) {
						textLines[ k ] = null;
					}
				}
				
				if( state[ 24 ] > -1 ) {
					
					scratch[ 2 ] = sprites[ state[ 24 ] ].getWidth() - 4;
				}
				else {
					scratch[ 2 ] = 0;
				}
				
				scratch[ 0 ] = entities[ entity ][ 5 ] - scratch[ 2 ];
				scratch[ 1 ] = entities[ entity ][ 6 ];
				scratch[ 2 ] =
				scratch[ 3 ] =
				scratch[ 4 ] = 0;
				
				final char chars[] = new char[ 32 ];
				
				boolean												read = false;
				boolean													end = false;
				boolean													newLine = false;
				try {
					for( int pos = 0; pos < textBuffer.length(); pos++ ) {
						
						if( read && ! end ) {
							pos++;
							read = false;
						}
						
						if( textBuffer.charAt( pos ) != '%' ) {
							
							chars[ scratch[ 4 ] ] = textBuffer.charAt( pos );
							scratch[ 4 ]++;
						}
						else {
							newLine = true;
						}
						scratch[ 5 ] = measureChars( chars, 0, scratch[ 4 ] );
						
						if( pos >= textBuffer.length() - 1 ) {
							end = true;
						}
						
						if( scratch[ 5 ] >= scratch[ 0 ] || end || newLine ) {
							
							while( chars[ scratch[ 4 ] ] != ' ' && ! end && ! newLine ) {
								scratch[ 4 ]--;
								pos--;
							}
							
							textLines[ scratch[ 2 ] ] = new char[ scratch[ 4 ] ];
							
							for( int n = 0; n < scratch[ 4 ]; n++ ) {
								textLines[ scratch[ 2 ] ][ n ] = chars[ n ];
							}
							
							for( int n = 0; n < chars.length; n++ ) {
								chars[ n ] = 0x0;
							}
							
							scratch[ 2 ]++;
							scratch[ 4 ] = 0;
							
							read = true;
							newLine = false;
						}
					}
				}
				catch( final ArrayIndexOutOfBoundsException e ) {
				}
				
				state[ 28 ] = scratch[ 2 ];
			}
		}
	  
		public static final int updateMenu() {

			if( state[ 33 ] != state[ 32 ] ) {
				
				state[ 31 ] = 1;
				
				if( WesternCanvas.battleState == 5 ) {
					
					scratch[ 0 ] = 0;
					
					for( int k = 4; k <= 6; k++ ) {
						
						if( enemyStates[ k ] != 3 ) {
							scratch[ 0 ]++;
						}
					}

					if( scratch[ 0 ] > 1 ) {
						state[ 62 ]++;
						
						if( state[ 62 ] >= duelTaunts.length ) {
							state[ 62 ] = 0;
						}
					}
				}

				if( WesternCanvas.battleState == 2 ) {
					
					state[ 26 ] = 1;
					
					if( state[ 33 ] == 0 ) {
						state[ 21 ] = 1;
						state[ 22 ] = 0;
					}
					else {
						state[ 21 ] = 2;
					}
				}
			}
			
			scratch[ 0 ] = buttonMask & 0xffff;
			scratch[ 1 ] = buttonMask >> 16;
			
			/*
			 * Change selection
			 */
			if( state[ 157 ] != 5 ) {
				if( scratch[ 1 ] > 0 ) {
					
					if( downKey != 0 ) {
						state[ 33 ] += scratch[ 0 ];
					}
					
					if( upKey != 0 ) {
						state[ 33 ] -= scratch[ 0 ];
					}
				}
				
				if( scratch[ 0 ] > 0 ) {

					if( currentTrip != 0 ) {
						state[ 33 ]++;
					}
					
					if( leftKey != 0 ) {
						state[ 33 ]--;
					}
				}
			}

			if( state[ 157 ] == 5 ) {

				if( currentTrip != 0 ) {
					state[ 33 ]++;
				}
				
				if( leftKey != 0 ) {
					state[ 33 ]--;
				}
				
				if( downKey != 0 ) {
					state[ 33 ] = 5;
				}
				
				if( state[ 33 ] == 5 && upKey != 0 ) {
					state[ 33 ] = 2;
				}
			}
			
			if( state[ 157 ] == 6 ) {
				direction = ( state[ 33 ] & 1 ) == 0 ? 0 : 1;
				
				if( ( ( ( gameData[ 4 ] >> 20 ) - 1 ) ) < 0 ) {
					direction = -1;
				}
			}

			scratch[ 2 ] = 0;
			for( int k = 0; k < menuPositions.length && ! ( menuPositions[ k ] == -1 ); k++ ) {
				scratch[ 2 ]++;
			}

			/*
			 * Limit selection
			 */
			if( state[ 33 ] < 0 ) {
				state[ 33 ] = scratch[ 2 ] - 1;
			}
			
			if( state[ 33 ] > scratch[ 2 ] - 1 ) {
				state[ 33 ] = 0;
			}

			/*
			 * Set to 1 when the keys are kept for the nested call below
			 */
			scratch[ 3 ] = 0;

			if( WesternCanvas.battleState == 5 && state[ 47 ] == 1 ) {
				
				if( state[ 49 ] == 0 ) {
					
					if( state[ 52 ] == 3 ) {
						
						switch( state[ 33 ] ) {
							case 0: state[ 71 ] = 5; break;
							case 1: state[ 71 ] = 4; break;
							case 2: state[ 71 ] = 6; break;
						}
					}
					
					if( state[ 52 ] == 2 ) {
						if( state[ 33 ] == 0 ) {
							state[ 71 ] = 5;
						}
						
						if( state[ 33 ] == 1 ) {
							state[ 71 ] = 4;
						}
					}
					
					if( state[ 52 ] == 1 ) {
						state[ 71 ] = 4;
					}

					if( enemyStates[ state[ 71 ] ] == 3 && state[ 52 ] > 1 ) {
						
						if( downKey == 0 && upKey == 0 && currentTrip == 0 && leftKey == 0 ) {
							downKey = 1;
						}
						scratch[ 3 ] = 1;
						updateMenu();
					}

					state[ 58 ] = state[ 71 ];
				}
				
				if( state[ 49 ] == 1 ) {
					
					if( state[ 51 ] == 3 ) {
						
						switch( state[ 33 ] ) {
							case 0: state[ 72 ] = 2; break;
							case 1: state[ 72 ] = 1; break;
							case 2: state[ 72 ] = 3; break;
						}
					}
					
					if( state[ 51 ] == 2 ) {
						if( state[ 33 ] == 0 ) {
							state[ 72 ] = 2;
						}
						
						if( state[ 33 ] == 1 ) {
							state[ 72 ] = 1;
						}
					}
					
					state[ 58 ] = state[ 72 ];
				}
			}
			
			if( state[ 47 ] == 2 ) {
				
				if( state[ 75 ] != 5 ) {
					
					if( anyKeyDown != 0 ) {
						anyKeyDown = 0;
						fireKey = 0;
						
						scratch[ 0 ] = computeScrollStep();
						if( scratch[ 0 ] == 0 ) {
							state[ 75 ]++;
						}
					}
				}

				if( state[ 75 ] == 5 ) {
					
					if( upKey != 0 ) {
						
						scratch[ 0 ] = gameData[ 4 ] & 0xfffff;
						
						state[ 76 ] += 10;
						
						if( state[ 76 ] > scratch[ 0 ] ) {
							state[ 76 ] = scratch[ 0 ];
						}

						dialogOpen = true;
					}

					if( downKey != 0 &&
					    state[ 76 ] > 0 ) {
						
						state[ 76 ] -= 10;
						
						if( state[ 76 ] < 0 ) {
							state[ 76 ] = 0;
						}

						dialogOpen = true;
					}
					
					if( fireKey != 0 ) {
						
						scratch[ 0 ] = gameData[ 4 ] & 0xfffff;
						scratch[ 0 ] -= state[ 76 ];
						
						gameData[ 4 ] &= ~0xfffff;
						gameData[ 4 ] |= scratch[ 0 ];
						
						state[ 75 ]++;
						fireKey = 0;
					}
				}
			}
			
			if( scratch[ 3 ] == 0 ) {
				
				anyKeyDown =
				currentTrip =
				leftKey =
				downKey =
				upKey = 0;
			}
			
			if( fireKey != 0 ) {
				fireKey = 0;
				return 1;
			}
			
			return 0;
		}

		public static final int updateIntro( final int state3 ) {
			
			if( state[ 132 ] == -1 ) {
				return 0;
			}

			state[ 133 ] = state3;
			
			if( state[ 132 ] == 0 ) {
				
				state[ 131 ] = 220 + sprites[ state[ 130 ] ].getHeight(); 
				state[ 132 ] = 1;
			}
			
			if( state[ 131 ] > 220 - sprites[ state[ 130 ] ].getHeight() &&
				state[ 132 ] == 1 ) {
				
				state[ 131 ]--;
			}
			else {
				state[ 132 ] += state[ 3 ] >> 3;
			}
			
			if( state[ 132 ] >= 1500 ) {
				return 0;
			}
			
			return 1;
		}
		
		public static final int loadImages(
								final String key,
								final int src,
								final int amount ) {
			
			if( tileData == null ) {
				
				tileData = new byte[ 50 ];
				dialogIds = new byte[ 256 ];
				dialogFlags = new byte[ 128 ];
				imageBuffer = new byte[ 2000 ];
			}
			
			final int start = state[ 153 ];
			final byte section = 0;
			int offset = 0;
			int key1 = -1;

			boolean								first = true;

			chunkLoader.readEntry(
					(  key + ".ihdr" ),
				    section,
				    first );
			
			frameCounter = PakLoader.resultLength;
			System.arraycopy(
					PakLoader.entryBuffer,
					0,
					tileData,
					0,
					frameCounter );
			offset += frameCounter;

			chunkLoader.readEntry(
					( key + ".plte" ),
			        (byte) 1,
			        false );
			
			plteLength = PakLoader.resultLength;
			System.arraycopy(
					PakLoader.entryBuffer,
					0,
					dialogIds,
					0,
					plteLength );
			offset += plteLength;

			key1 =
			chunkLoader.readEntry(
					( key + ".trns" ),
			        (byte) 3,
			        false );
			
			frameCount = 0;
			if( key1 != -1 ) {
				
				frameCount = PakLoader.resultLength;
				System.arraycopy(
						PakLoader.entryBuffer,
						0,
						dialogFlags,
						0,
						frameCount );
				offset += frameCount;
			}
			
			for( int k = src; k < ( src + amount ); k++  ) {
				
				sprites[ state[ 153 ] ] = (Image) imageCache.get( key + "_" + k );
				
				if( sprites[ state[ 153 ] ] == null ) {
				
					chunkLoader.readEntry(
							( key + "_" + k ),
					        (byte) 2,
					        first );

					if( amount < 10 &&
						src < 10 &&
						( src + amount ) < 10 ) {
						
						first = false;
					}
	
					imageLength = offset + PakLoader.resultLength + 12;
					
					/*
					 * IHDR
					 */
					int pos = 0x0;
					System.arraycopy(
							tileData,
							0,
							imageBuffer,
							pos,
							frameCounter );
					pos += frameCounter;

					/*
					 * PLTE
					 */
					System.arraycopy(
							dialogIds,
							0,
							imageBuffer,
							pos,
							plteLength );
					pos += plteLength;

					/*
					 * TRNS
					 */
					if( frameCount != 0 ) {
						System.arraycopy(
								dialogFlags,
								0,
								imageBuffer,
								pos,
								frameCount );
						pos += frameCount;
					}

					/*
					 * IDAT
					 */
					System.arraycopy(
							PakLoader.entryBuffer,
							0,
							imageBuffer,
							pos,
							PakLoader.resultLength );
					pos += PakLoader.resultLength;

					/*
					 * IEND
					 */
					for( int j = 0; j < 12; j++ ) {
						imageBuffer[ pos + j ] = (byte) iendChunk[ j ];
					}
					
					sprites[ state[ 153 ] ] = Image.createImage(
													imageBuffer,
													0,
													imageLength );
					
					if( key != "menu" ) {
						imageCache.put( ( key + "_" + k ), sprites[ state[ 153 ] ] );
					}
				}

				state[ 153 ]++;
			}

			System.gc();
			return start;
		}
		  
		public static final void loadFontGlyphs(
								final String filename,
								final int startFrame,
								final int endFrame ) {
		       
			if( textImages == null ) {
				 textImages = new Image[ endFrame ];
			}
			
			final boolean								first = true;
			final byte 									section1 = 0;
			final byte 									section2 = 1;
			final byte 									section3 = 3;
			final byte 									section4 = 2;
			final int 									size = 0;
			int 					off2 = 0;
			final int 									num = 0;
			int 								whatever = 0;

            chunkLoader.readEntry(
            		( filename + ".ihdr" ),
            		section1,
            		first );
			
            byte[] buffer = new byte[ PakLoader.resultLength ];
            System.arraycopy(
            		PakLoader.entryBuffer,
            		0,
            		buffer,
            		size,
            		buffer.length );
            off2 += buffer.length;

            chunkLoader.readEntry(
            		( filename + ".plte" ),
            		section2,
            		false );
			
            byte[] tempBuffer = new byte[ PakLoader.resultLength ];
            System.arraycopy(
                    PakLoader.entryBuffer,
                    0,
                    tempBuffer,
                    0,
                    tempBuffer.length );
            off2 += tempBuffer.length;

            whatever =
            chunkLoader.readEntry(
					( filename + ".trns" ),
					section3,
					false );
			
            byte[] tempBuffer2 = null;
            if( whatever != -1 ) {
            	
            	tempBuffer2 = new byte[ PakLoader.resultLength ];
            	System.arraycopy(
            			PakLoader.entryBuffer,
            			0,
            			tempBuffer2,
            			0,
            			tempBuffer2.length );
            	off2 += tempBuffer2.length;
            }
            
            int off = 0;
            int slot = 0;

            whatever = 0;
            
            for( int i = startFrame; i < ( startFrame + endFrame ); i++ ) {
               
				chunkLoader.readEntry(
						( filename + "_" + i ),
						section4,
						true );
               
				final byte[] buff = new byte[
                         												off2 +
									PakLoader.resultLength +
									12 ];

				/*
				 * IHDR
				 */
				off = 0x0;
				System.arraycopy(
						buffer,
						0,
						buff,
						off,
						buffer.length );
				off += buffer.length;

				/*
				 * PLTE
				 */
				System.arraycopy(
						tempBuffer,
						0,
						buff,
						off,
						tempBuffer.length );
				off += tempBuffer.length;

				/*
				 * TRNS
				 */
				if( tempBuffer2 != null ) {
					System.arraycopy(
							tempBuffer2,
							0,
							buff,
							off,
							tempBuffer2.length );
					off += tempBuffer2.length;
				}

				/*
				 * IDAT
				 */
				System.arraycopy(
						PakLoader.entryBuffer,
						0,
						buff,
						off,
						PakLoader.resultLength );
				off += PakLoader.resultLength;

				/*
				 * IEND
				 */
				for( int j = 0; j < 12; j++ ) {
					buff[ off + j ] = (byte) iendChunk[ j ];
				}
				
				textImages[ slot ] = Image.createImage(
	                           			buff,
	                            		num,
	                            		buff.length );
				
				slot++;
            }
            
            System.gc();
		}
		  
		public static final int measureChars(
								final char[] chars,
								final int 	 offset,
								final int    length ) {
			      
			int width = 0;
			int w = 0;
				   
			for( int k = 0; k < length; k++ ) {

				if( chars[ k ] != 'I' &&
					chars[ k ] != '!' &&
					chars[ k ] != '\'' ) {
					
					width += textImages[ 0 ].getWidth();
				}
				else {
					width += textImages[ 0 ].getWidth() - 2;
				}
			}
			
			return width;
		}
	  
	  	public static final int measureText( final String text ) {

	  		int width = 0;
	  		int w = 0;
	  		char ch;

	  		for( int k = 0; k < text.length(); k++ ) {

	    		if(	( ch = text.charAt( k ) ) != 'I' &&
	   				ch != '!' &&
	         		ch != '\'' &&
	         		ch != ' ' ) {

	  				width += textImages[ 0 ].getWidth();
	    		}
	    		else {
	    			width += textImages[ 0 ].getWidth() - 2;
	    		}
	  		}

	  		return width;
	  	}
		
		public static final void drawChars(
								final char[] chars,
								final int 	offsetX,
								final int 	offsetY,
								final Graphics g ) {
			
			drawText( new String( chars ), offsetX, offsetY, g );

			System.gc();
		}
		
		public static final void drawText(
									final String text,
									final int offsetX,
									final int offsetY,
									final Graphics g ) {
			
			int charWidth = 0;
			int width = 0;
			int ofs = 0;
			int ch = 0;
			
			charWidth = textImages[ ch ].getWidth();

			for( int k = 0; k < text.length(); k++ ) {
				   
				if( ( ch = text.charAt( k ) ) == 'I' ||
				      ch == '!' ||
				      ch == '\'' ||
				      ch == ' ' ) {
				         
					ofs--;
				}
				
				switch (ch) {
					case '!': { ch = 29; break; }
					case ',': { ch = 27; break; }
					case '.': { ch = 26; break; }
					case '?': { ch = 28; break; }
					case '\'': { ch = 30; break; }
					case '$': { ch = -19790415; break; }
				}

				if( ch >= 'A' && ch <= 'Z' ) {
					ch -= 'A';
				}
			
				if( ch >= '0' && ch <= '9' ) {
					ch -= '0' + 10;
				}

				if( ch <= 30 && ch >= 0 ) {
					g.drawImage(
							textImages[ ch ],
							offsetX + ofs,
							offsetY,
							20 );
				}
				
				if( ch == -19790415 ) {
					drawNumber( -19790415, offsetX + ofs, offsetY, 0, g );
				}
				
				if( ch < 0 && ch > -19790415 ) {
					drawNumber(
							ch += 10,
							offsetX + ofs,
							offsetY,
							0,
							g );
				}
				
				ofs += charWidth;
				
				if( ch == 8 ||
				    ch == '!' ||
					ch == '\'' ||
					ch == ' ' ) {
					
					ofs--;
				}
			}
		}
	  		
		public static final boolean openRecordStore( final String key ) {
			
			boolean okay = true;
			
			try {
				recordStore = RecordStore.openRecordStore( key, true );
				
				if( recordStore.getNumRecords() == 0 ) {
					okay = false;
				}
			}
			catch( final Exception ex ) {}
			
			return okay;
		}
	  
		public static final void closeRecordStore() {
			
			try {
				recordStore.closeRecordStore();
			}
			catch( final Exception ex ) {}
		}
	  
		public final int addRecord( final String data ) {
			
			int id = -1;
			
			final byte[] serialData = data.getBytes();
			
			try {
				id = recordStore.addRecord(
						serialData,
						0,
						serialData.length );
			}
			catch( final Exception e ) {}
			
			return id;
		}
		  
		public static final String readRecord( final int index ) {
			
			byte[] data = new byte[ 128 ];
				
			try {
				data = recordStore.getRecord( index );
			}
			catch( final Exception ex ) {}
			
			return new String( data );
		}
		 
		/*
		 * Fixed point math
		 */
		static final int multiplyFixed(
							final int ix,
							final int iy ) {
				
			if( ix == 0 || iy == 0 ) {
			    return 0;
			}
			 
			operandA = ix;
			lastTime = iy;
			
			fixedResult = (int) ( ( operandA * lastTime ) >> 13) ;
			
			return fixedResult;
		}
		 
		static final int divideFixed(
							final int ix,
							final int iy ) {
				
			if( ix == 0 ) {
				return 0;
			}
			
			if( iy == 0 ) {
				
				if( ix < 0 ) {
				    return -Integer.MAX_VALUE;
				}
				
				return Integer.MAX_VALUE;
			}
			 
			operandA = ix;
			lastTime = iy;
			
			fixedResult = (int) ( ( operandA << 13 ) / lastTime );
			
			return fixedResult;
		}
		 
		public static final int roughLength(
							int ix,
							int iy ) {
			
			int m;
			int l;
		 
			if( ix < 0 ) {
				     ix = -ix;
			}
		 
			if( iy < 0 ) {
				iy = -iy;
			}
			
			if( ix < iy ) {
				m = ix;
				l = iy;
			}
			else {
				m = iy;
				l = ix;
			}
		
			return ( ( ( l << 8 ) + ( l << 3 ) - ( l << 4 ) - ( l << 1 ) + ( m << 7 ) - ( m << 5 ) + ( m << 3 ) - ( m << 1 ) ) >> 8 );
		}
}
