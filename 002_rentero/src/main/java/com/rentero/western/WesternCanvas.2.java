package com.rentero.western;

import com.rentero.MusicPlayer;
import com.rentero.PakReader;

import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class WesternCanvas extends GameCanvas implements Runnable
{
	/// <summary>Set when the game is about to exit.</summary>
	static boolean busy2 = false;

	public static int gold;
	public static int playerDay;
	public static int elapsedFrames;
	public static int publicCounter;

	static byte[] byteBuffer;
	static byte[] byteTable;
	static byte[] byteCache;

	static Display display;
	public static Graphics graphics;
	static Image bufferImage;
	static boolean hasSaveGame;
	static RecordStore recordStore;
	static Random random = new Random();

	static byte backKey;
	static byte upKey;
	static byte downKey;
	static byte leftKey;
	static byte rightKey;
	static byte confirmPressed;
	static byte actionKey;

	/// <summary>The array of state variables.</summary>
	static int[] state;

	/// <summary>Temporary variable area.</summary>
	static int[] tmp;

	static GameMIDlet midlet;
	static PakReader controller;
	static int frameStart;
	static int frameEnd;
	static MusicPlayer music;
	static Image[] digitImages;
	static Image[] fontImages;

	/// <summary>The time the current frame started.</summary>
	long frameStartTime;

	/// <summary>The time spent on the current frame.</summary>
	long frameTime;

	static boolean fadingOut;

	/// <summary>Boolean that determines if the screen is fading between scenes.</summary>
	static boolean fading;

	static int[][] actorData;
	static int[] buttonPositions;
	static int cursorWorkValue;
	boolean busy;
	boolean firstLoad = true;
	static Image logo;
	static byte mailPhase;
	static byte battlePhase;
	static boolean skipStateSave;
	static byte arrivalPhase;

	/// <summary>Packed map position and flags of each town.</summary>
	static int[] lookupTable;

	/// <summary>The array with town names.</summary>
	static final String[] townNames = {
		"AMITYVILLE",
		"BEAVER TOWN",
		"HOBO TREE",
		"FORT DESOLATION",
		"DYNAMITE HOLLOW",
		"SIX GUN FALLS",
		"REDRUM CITY",
		"WHISKYVILLE"
	};

	static int[] dotPositions;
	static final String[] battleTaunts = {"GIVE ME YOUR BEST SHOT!", "HAHA!", "OOH, I'M SOOO SCARED!"};
	static byte difficulty = 1;
	static int lastTownChoice = 0;
	static boolean bountyActive = false;
	static int tradeMode;
	static int menuItemCount;
	static boolean bountyImagesLoaded = false;
	static StringBuffer messageBuffer;
	static boolean fled;
	static int[] enemyHealth;
	static int[] costTable = {0, 100, 100, 100, 10, 15, 20, 20, 30, 0};
	static int[][] dustPattern;
	static int[] cargo;
	static int[] cargoCounts;
	static final String[] buildingNames = {"GENERAL STORE", "SHERIFF'S OFFICE", "SALOON", "GUN SMITH", "STABLE", "LEAVE TOWN"};
	static final byte[] animFrames = {0, 1, 2, 1, 0};
	static int[] animTimers;
	static int[] bountyTownIndex;
	static String newsText;
	static String currentText;
	static String hireDefaultText;
	static String hireOfferText;
	static String helpText;
	static String packageText;
	static final int[] gunPrices = {50, 80, 300, 600, 1000, 2000, 4000};
	static final String[] gameMenuItems = {" ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " "};
	static boolean hintsEnabled = true;
	static final String[] mainMenuItems = {"NEW GAME", "CONTINUE", "SOUND OFF", "HELP", "QUIT"};

	static final short[] baseDistances = {
		500,
		250,
		140,
		120,
		90,
		75,
		50,
		10
	};

	static short[] cargoCost = {
		700,
		500,
		200,
		120,
		90,
		75,
		50,
		10
	};
	static short[] buyPrices = {
		500,
		250,
		140,
		120,
		90,
		75,
		50,
		10
	};

	static String mailMessage;
	static int[] packedState;
	static final int[] wagonCapacities = {2, 6, 12, 16};
	static final int[] wagonPrices = {160, 2000, 4800, 8000};
	static final int[] wagonTradeIn = {65, 1200, 2100, 3900};

	/// <summary>The main game loop.</summary>
	public final void run()
	{
		// Elapsed frame time in milliseconds, scaled by 8
		state[3] = 800;
		frameTime = 0L;
		frameStartTime = 0L;
		int loopCounter = 0;

		while (true)
		{
			frameStartTime = System.currentTimeMillis();

			modeSwitch:
			switch (state[157])
			{
				// Load the permanent resources
				case 0:
				{
					PakReader.packPath = "/permanent.pak";
					PakReader.repaintEnabled = false;
					state[159] = 10;

					if (difficulty == 0)
					{
						state[18] = loadFrames("goodguy", 0, 4);
						state[19] = loadFrames("goodgirl", 0, 4);
						state[20] = state[19];
						state[53] = loadFrames("guysprite", 0, 4);
						state[54] = loadFrames("girlsprite", 0, 4);
						state[55] = state[54];
					}
					else
					{
						state[18] = loadFrames("goodgirl", 0, 4);
						state[19] = loadFrames("goodguy", 0, 4);
						state[20] = state[19];
						state[53] = loadFrames("girlsprite", 0, 4);
						state[54] = loadFrames("guysprite", 0, 4);
						state[55] = state[54];
					}
					state[146] = loadFrames("sweat", 0, 1);
					controller.releasePacks(15);

					if (state[121] == 0)
					{
						state[118] = -1;
					}

					helpText = "";

					if (state[124] == 0)
					{
						state[122] = -1;
					}

					packageText = "";
					animTimers = new int[7];
					animTimers[2] = 0;
					animTimers[5] = 0;
					animTimers[6] = 0;
					animTimers[0] = 101;
					animTimers[1] = 16;
					animTimers[3] = 37;
					animTimers[4] = 80;
					state[107] = -1;
					state[157] = state[155] = 5;

					break;
				}

				// Main menu
				case 1:
					switch (state[154])
					{
						case 0:
							PakReader.repaintEnabled = true;
							if (firstLoad)
							{
								PakReader.packPath = "/permanent.pak";
								PakReader.loadCount = 4300;
								state[30] = loadFrames("pointer", 0, 2);
								state[0] = loadFrames("mapdot", 0, 3);
								state[12] = loadFrames("movedot", 0, 1);
								state[85] = loadFrames("shopico", 0, 11);
								state[84] = loadFrames("slot", 0, 2);
								state[17] = loadFrames("tbtiles", 0, 6);
								state[130] = loadFrames("btns", 0, 3);
								state[92] = loadFrames("smoke", 0, 2);
								state[93] = loadFrames("tail", 0, 3);
								controller.releasePacks(15);
								firstLoad = false;
							}
							else
							{
								PakReader.loadCount = 2400;
							}
							if (state[156] != 15)
							{
								PakReader.packPath = "/menu.pak";
								state[134] = loadFrames("menu", 0, 8);
								controller.releasePacks(15);
							}
							state[135] = 255;
							state[154] = 1;
							state[156] = 1;
							fadingOut = false;
							state[137] = -1;
							hasSaveGame = openStore("western");
							closeStore();
							if (hasSaveGame)
							{
								state[136] = 1;
							}
							state[96] = -1;
							bountyTownIndex = new int[5];
							for (int ctr = 0; ctr < 5; ctr++)
							{
								bountyTownIndex[ctr] = -1;
							}

							break modeSwitch;
						case 1:
							if (updateHints(1) == 0)
							{
								state[132] = -1;
							}
							if (actionKey != 0)
							{
								actionKey = 0;

								if (leftKey != 0)
								{
									leftKey = 0;

									state[136]--;
									if (!hasSaveGame && state[136] == 1)
									{
										state[136]--;
									}
									if (state[136] < 0)
									{
										state[136] = mainMenuItems.length - 1;
									}
								}
								if (rightKey != 0)
								{
									rightKey = 0;

									state[136]++;
									if (!hasSaveGame && state[136] == 1)
									{
										state[136]++;
									}
									if (state[136] == mainMenuItems.length)
									{
										state[136] = 0;
									}
								}
							}
							if (confirmPressed != 0)
							{
								switch (state[136])
								{
									case 0:
										state[156] = 0;
										state[155] = 13;
										state[154] = 2;
										break;
									case 1:
										loadGame();
										state[156] = 0;
										state[144] = -1;
										state[155] = 0;
										state[154] = 2;
										break;
									case 2:
										MusicPlayer.enabled = !MusicPlayer.enabled;
										if (MusicPlayer.enabled)
										{
											music.playMidi("/title", -1);
											mainMenuItems[2] = "SOUND OFF";
										}
										else
										{
											mainMenuItems[2] = "SOUND ON";
											music.stopMusic();
										}
										state[137] = -1;
										try
										{
											RecordStore.deleteRecordStore("wwtopt");
										}
										catch (RecordStoreException e)
										{
										}
										openStore("wwtopt");
										if (MusicPlayer.enabled)
										{
											saveRecord(Integer.toString(1));
										}
										else
										{
											saveRecord(Integer.toString(0));
										}
										closeStore();
										break;
									case 3:
										state[155] = 15;
										state[154] = 2;
										break;
									case 4:
										busy2 = true;
										midlet.quit();
										break;
									default:
										break;
								}
								confirmPressed = 0;
							}

							break modeSwitch;
						case 2:
							if (state[155] != 15)
							{
								for (int ctr = state[134]; ctr < state[134] + 8; ctr++)
								{
									digitImages[ctr] = null;
									state[153]--;
								}
								System.gc();
							}
							state[154] = 0;
							state[157] = state[155];
							state[135] = 1;

							break modeSwitch;
						default:
							break modeSwitch;
					}

				// World map
				case 2:
					switch (state[154])
					{
						case 0:
							PakReader.packPath = "/worldmap.pak";
							PakReader.repaintEnabled = true;
							state[51] = packedState[0] >> 27;
							tmp[0] = packedState[0] >> 16 & 1;
							tmp[1] = packedState[0] >> 25 & 1;
							state[48] = tmp[0] | tmp[1] << 8;
							PakReader.loadCount = 2800;
							frameStart = state[153];
							state[5] = loadFrames("wmap", 0, 8);
							frameEnd = state[153];
							controller.releasePacks(0);
							if (dotPositions == null)
							{
								dotPositions = new int[44];
							}
							state[6] = 255;
							state[140] = 1;
							music.playMidi("/map", -1);
							state[156] = 2;
							state[154]++;
							break modeSwitch;
						case 1:
							if (fadingOut)
							{
								state[36] += state[3] << 3;
								state[6] = 255;
								state[7] = 255;
								state[16] = 1;
								state[140] = 1;
							}
							if (hintsEnabled && updateHints(257) == 0)
							{
								state[132] = -1;
							}
							if (backKey != 0)
							{
								backKey = 0;
								state[155] = 11;
							}
							// Move the selection to the nearest town in the pressed direction
							if (state[11] == 0 && (upKey == 1 || downKey == 1 || leftKey == 1 || rightKey == 1))
							{
								tmp[0] = lookupTable.length;
								tmp[1] = lookupTable[state[9]] & 0xFFF;
								tmp[2] = lookupTable[state[9]] >> 12 & 0xFFF;
								tmp[5] = 1024;
								tmp[6] = -1;
								boolean skip = false;
								tmp[8] = 0;
								while (!skip)
								{
									for (int ctr2 = 0; ctr2 < tmp[0]; ctr2++)
									{
										if (ctr2 != state[9])
										{
											tmp[3] = tmp[1] - (lookupTable[ctr2] & 0xFFF);
											tmp[3] = tmp[3] > 0 ? tmp[3] : -tmp[3];
											tmp[4] = tmp[2] - (lookupTable[ctr2] >> 12 & 0xFFF);
											tmp[4] = tmp[4] > 0 ? tmp[4] : -tmp[4];
											if ((leftKey > 0 || rightKey > 0) && ((lookupTable[ctr2] & 0xFFF) < tmp[1] && leftKey > 0 || (lookupTable[ctr2] & 0xFFF) > tmp[1] && rightKey > 0))
											{
												tmp[7] = octagonalDistance(tmp[3], tmp[4]);
												if (tmp[7] < tmp[5] && tmp[4] < 18 + (tmp[8] << 2))
												{
													tmp[5] = tmp[7];
													tmp[6] = ctr2;
													skip = true;
												}
											}
											if ((upKey > 0 || downKey > 0) && ((lookupTable[ctr2] >> 12 & 0xFFF) < tmp[2] && upKey > 0 || (lookupTable[ctr2] >> 12 & 0xFFF) > tmp[2] && downKey > 0))
											{
												tmp[7] = octagonalDistance(tmp[3], tmp[4]);
												if (tmp[7] < tmp[5] && tmp[3] < 18 + (tmp[8] << 2))
												{
													tmp[5] = tmp[7];
													tmp[6] = ctr2;
													skip = true;
												}
											}
										}
									}
									tmp[8]++;

									if (tmp[8] > 64)
									{
										skip = true;
									}
								}
								if (tmp[6] != -1)
								{
									tmp[0] = lookupTable[state[9]] & 0xFFF;
									tmp[1] = lookupTable[state[9]] >> 12 & 0xFFF;
									tmp[2] = lookupTable[state[9]] >> 25;
									lookupTable[state[9]] = tmp[0] | tmp[1] << 12 | tmp[2] << 25;
									lookupTable[tmp[6]] |= 0x1000000;
									state[9] = tmp[6];
									tmp[7] = 0;
									tmp[7] = 16;
									tmp[2] = (tmp[1] - 16 - tmp[7]) / 16;
									tmp[3] = (tmp[1] - tmp[7]) / 16;
									state[6] |= 1 << tmp[2] | 1 << tmp[3];
									state[8] = tmp[6];
									state[7] = 255;
								}
								rightKey = leftKey = downKey = upKey = 0;
							}
							if (confirmPressed > 0 && state[11] == 0)
							{
								confirmPressed = 0;
								if (state[9] != state[10])
								{
									tmp[0] = lookupTable[state[10]] & 0xFFF;
									tmp[1] = lookupTable[state[10]] >> 12 & 0xFFF;
									tmp[2] = lookupTable[state[9]] & 0xFFF;
									tmp[3] = lookupTable[state[9]] >> 12 & 0xFFF;
									tmp[4] = tmp[2] - tmp[0];
									tmp[5] = tmp[3] - tmp[1];
									int distance = octagonalDistance(tmp[4], tmp[5]);

									int dotSpacing = fp_mul(0xC000, fp_div(0x100000, 0x100000)) >> 13;
									state[13] = distance / dotSpacing;
									tmp[0] <<= 13;
									tmp[1] <<= 13;
									tmp[4] = fp_div(tmp[4] << 13, state[13] << 13);
									tmp[5] = fp_div(tmp[5] << 13, state[13] << 13);

									for (int ctr2 = 0; ctr2 < state[13] - 1; ctr2++)
									{
										tmp[0] += tmp[4];
										tmp[1] += tmp[5];
										dotPositions[ctr2] = tmp[0] >> 13 | tmp[1] >> 13 << 16;
									}

									state[11] = 2;
								}
								else
								{
									state[155] = 5;
									for (int ctr2 = 0; ctr2 < buttonPositions.length; ctr2++)
									{
										buttonPositions[ctr2] = -1;
									}
								}
							}
							// Travel along the dotted route
							if (state[11] > 0 && !fadingOut)
							{
								state[15] += state[3] >> 3;
								if (state[15] >= 1000 / state[11])
								{
									state[15] = 0;
									state[14]++;
									if ((state[14] & 1) != 0)
									{
										state[140] = 1;
										state[139]++;
										if (state[139] >= 31)
										{
											state[138]++;
											state[139] = 1;
										}
										if (state[138] == 12)
										{
											state[155] = 14;
										}
										tmp[14] = 0;
										if (state[51] > 1)
										{
											state[114]--;
											if (state[51] > 2)
											{
												state[115]--;
												if (state[115] <= 0)
												{
													popUnit(3);
													busy = false;
													state[155] = 4;
													state[113] = state[20];
													break modeSwitch;
												}
											}
											if (state[114] <= 0)
											{
												popUnit(2);
												busy = false;
												state[155] = 4;
												state[113] = state[19];
												break modeSwitch;
											}
										}
									}
									state[107] = -1;
									tmp[0] = goodsTable[((dotPositions[state[14]] >> 16) - 2) / 16][((dotPositions[state[14]] & 0xFFFF) - 2) / 16] >> 4 & 0x1FFF;
									tmp[1] = random.nextInt() & 0x1FFF;
									if (tmp[1] < tmp[0])
									{
										backKey = 0;
										confirmPressed = 0;
										rightKey = 0;
										leftKey = 0;
										downKey = 0;
										upKey = 0;
										actionKey = 0;
										state[155] = 3;
										state[132] = -1;
										state[133] = 0;
									}
									if (state[96] == 1 && state[102] == 0 && state[9] == bountyTownIndex[state[96] - 1])
									{
										tmp[0] = 1 + (random.nextInt() & 3);
										if (state[14] >= state[13] - 1 - tmp[0])
										{
											state[102] = 1;
											state[155] = 3;
										}
									}
								}
								if (state[14] == state[13] - 1)
								{
									state[14] = 0;
									state[11] = 0;
									state[15] = 0;
									if (state[96] != -1 && state[102] == 0 && state[9] == bountyTownIndex[state[96] - 1])
									{
										state[96]--;
									}
									state[6] = 255;
									state[7] = 255;
									state[8] = state[9];
									lookupTable[state[9]] |= 0x2000000;
									lookupTable[state[10]] &= 0xFFFFFF;
									state[10] = state[9];
									state[155] = 5;
									for (int ctr2 = 0; ctr2 < buttonPositions.length; ctr2++)
									{
										buttonPositions[ctr2] = -1;
									}
								}
							}
							if (state[155] != state[157])
							{
								state[154] = 2;
							}

							break modeSwitch;
						case 2:
							if (state[155] == 11)
							{
								state[156] = 2;
								state[157] = 11;
								state[154] = 0;
							}
							if (state[155] == 3)
							{
								state[156] = 2;
								state[157] = 3;
								state[154] = 0;
								break modeSwitch;
							}
							if (state[155] == 4)
							{
								tmp[0] = 110;
								tmp[1] = 30;

								if (!busy)
								{
									updatePosition((128 - tmp[0] >> 1) | (160 - tmp[1] - 3) << 16, tmp[0] | tmp[1] << 16, 0);
								}
								if (actorData[0][2] == 2)
								{
									if (!busy)
									{
										fled = true;
									}
									busy = true;
									state[22] = 0;
									wrapText(state[113], 1, 0, "MY WORK HERE IS DONE...");
									if (actionKey != 0)
									{
										actionKey = 0;
										actorData[0][2] = 3;
									}
								}
								if (busy)
								{
									updateActor(0);
								}
								if (actorData[0][2] == 4)
								{
									actorData[0][2] = 0;
									state[156] = 2;
									state[157] = 2;
									state[155] = 2;
									state[154] = 1;
								}
							}
							if (state[155] == 5)
							{
								state[156] = 2;
								switch (arrivalPhase)
								{
									case 0:
										tmp[0] = 110;
										tmp[1] = 30;
										updatePosition((128 - tmp[0] >> 1) | (160 - tmp[1] - 3) << 16, tmp[0] | tmp[1] << 16, 0);
										if (actorData[0][2] == 2)
										{
											arrivalPhase = 1;
											fled = true;
										}
										break modeSwitch;
									case 1:
										state[22] = 0;
										wrapText(state[18], 1, 0, "ENTER.%%LEAVE.");
										if (buttonPositions[0] == -1)
										{
											showDialog("ENTER.", "LEAVE.");
											state[31] = 1;
										}
										tmp[0] = updateMenu();
										if (tmp[0] != 0)
										{
											state[132] = 0;
											if (state[33] == 0)
											{
												state[154] = 0;
												state[157] = 5;
												state[155] = state[157];
												arrivalPhase = 0;
												frameStart = state[5];
												frameEnd = state[5] + 8;
												for (int ctr = frameStart; ctr < frameEnd; ctr++)
												{
													digitImages[ctr] = null;
													state[153]--;
												}
												System.gc();
												fading = true;
												state[158] = 0;
												state[36] = 10;
												break modeSwitch;
											}

											if (state[33] == 1)
											{
												arrivalPhase = 2;
												actorData[0][2] = 3;
												break modeSwitch;
											}
										}
										updateActor(0);
										break modeSwitch;
									case 2:
										updateActor(0);
										if (actorData[0][2] == 4)
										{
											actorData[0][2] = 0;
											buttonPositions[0] = -1;
											arrivalPhase = 0;
											state[157] = 2;
											state[154] = 1;
											state[155] = state[157];
										}
										break modeSwitch;
									default:
										break modeSwitch;
								}
							}
							if (state[155] == 14)
							{
								for (int ctr2 = state[130] + 3; ctr2 < digitImages.length; ctr2++)
								{
									digitImages[ctr2] = null;
								}
								System.gc();
								for (int ctr2 = 0; ctr2 < 3; ctr2++)
								{
									for (int ctr3 = 0; ctr3 < actorData[ctr2].length; ctr3++)
									{
										actorData[ctr2][ctr3] = 0;
									}
								}
								fading = true;
								state[158] = 0;
								state[36] = 10;
								state[157] = state[155];
								state[154] = 0;
							}

							break modeSwitch;
						default:
							break modeSwitch;
					}

				// Bandit encounter and battle
				case 3:
					switch (state[154])
					{
						case 0:
							PakReader.packPath = "/battle.pak";
							PakReader.repaintEnabled = false;
							tmp[0] = random.nextInt() & 3;
							if (state[144] != -1)
							{
								tmp[0] = 0;
							}
							if (state[102] == 1)
							{
								tmp[0] = state[101];
								costTable[costTable.length - 1] = 100 + (random.nextInt() & 0x7F);
							}
							state[38] = loadFrames("bandits", tmp[0] * 4, 1);
							state[39] = tmp[0];
							state[50] = tmp[0];
							controller.releasePacks(0);
							state[22] = 0;
							state[24] = -1;
							state[154]++;
							break modeSwitch;

						case 1:
							switch (battlePhase)
							{
								case 0:
									tmp[0] = 110;
									tmp[1] = 30;
									updatePosition((128 - tmp[0] >> 1) | (160 - tmp[1] - 3) << 16, tmp[0] | tmp[1] << 16, 0);
									if (actorData[0][2] == 2)
									{
										battlePhase = 1;
									}
									break;
								case 1:
									if (state[102] != 1)
									{
										wrapText(state[38], 0, 0, "GIVE UP THE GOODS!");
									}
									else
									{
										wrapText(state[38], 0, 0, "YOU'LL NEVER TAKE ME ALIVE!");
									}
									if (actionKey != 0)
									{
										tmp[0] = stepScroll();
										actionKey = 0;
										confirmPressed = 0;
									}
									else
									{
										tmp[0] = 1;
									}
									if (tmp[0] == 0)
									{
										battlePhase = 2;
									}
									break;
								case 2:
									if (state[102] != 1)
									{
										wrapText(state[18], 1, 0, "FIGHT!%%GIVE IT UP.");
									}
									else
									{
										wrapText(state[18], 1, 0, "FIGHT!%%RUN AWAY.");
									}
									if (buttonPositions[0] == -1)
									{
										showDialog("FIGHT!", "GIVE IT UP.");
										state[31] = 1;
									}
									tmp[0] = updateMenu();
									if (tmp[0] != 0)
									{
										if (state[33] == 0)
										{
											if (MusicPlayer.enabled)
											{
												music.playMidi("/fight", -1);
											}
											battlePhase = 4;
											actorData[0][2] = 6;
											break;
										}
										if (state[33] == 1)
										{
											battlePhase = 3;
										}
									}
									break;
								case 3:
									if (state[102] != 1)
									{
										if (state[121] == 0)
										{
											wrapText(-1, 0, 0, "THE BADGUYS GRABBED SOME OF YOUR CARGO.");
										}
										else
										{
											wrapText(-1, 0, 0, "THEY KIDNAPPED YOUR PASSENGERS AND STOLE YOUR CARGO!");
										}
									}
									else
									{
										wrapText(-1, 0, 0, "YOUR BOUNTY RAN AWAY.");
										pickCompanions();
									}
									if (actionKey != 0 && actorData[0][2] == 2)
									{
										tmp[0] = stepScroll();
										if (tmp[0] == 0)
										{
											actorData[0][2] = 3;
										}
										actionKey = 0;
										confirmPressed = 0;
										if (state[102] != 1)
										{
											tmp[0] = 1 + (random.nextInt() & 3);
											for (int ctr = 0; ctr < tmp[0]; ctr++)
											{
												for (int ctr2 = 0; ctr2 < 16; ctr2++)
												{
													if (getSlotValue(ctr2) < 9)
													{
														freeSlot(ctr2);
														break;
													}
												}
											}
											state[124] = 0;
											busy = false;
											for (int ctr2 = 0; ctr2 < 16; ctr2++)
											{
												if (getSlotValue(ctr2) == 9)
												{
													freeSlot(ctr2);
													break;
												}
											}
											if (state[121] != 0)
											{
												busy = false;
												while (!busy)
												{
													busy = true;
													for (int ctr2 = 0; ctr2 < 16; ctr2++)
													{
														if (getSlotValue(ctr2) == 10)
														{
															busy = false;
															freeSlot(ctr2);
														}
													}
												}
												state[121] = 0;
												state[120] = 0;
											}
										}
									}
									updateActor(0);
									if (actorData[0][2] == 4)
									{
										state[154] = 2;
									}
									break;
								case 4:
									state[156] = 2;
									if (state[34] == 0)
									{
										state[35] = 0;
										state[36] = 0x14000;
										state[34]++;
										actorData[0][2] = 5;
									}
									if (state[34] == 1)
									{
										state[35] += fp_mul(state[3], state[36]);
										state[36] += 0x4000;
										if (state[35] >> 13 > 68)
										{
											state[34] = 3;
										}
									}
									if (state[34] == 3)
									{
										state[156] = 3;
										digitImages[state[38]] = null;
										state[153]--;
										System.gc();
										PakReader.packPath = "/battle.pak";
										PakReader.repaintEnabled = false;
										state[43] = state[14] & 1;
										frameStart = state[153];
										state[41] = loadFrames("desert", state[43] * 4, 4);
										state[42] = loadFrames("horizon", 8 + state[43], 1);
										tmp[1] = goodsTable[((dotPositions[state[14]] >> 16) - 2) / 16][((dotPositions[state[14]] & 0xFFFF) - 2) / 16] & 0xF;
										if (state[43] == 1)
										{
											tmp[1] += 4;
										}
										state[45] = loadFrames("horizon", tmp[1], 1);
										tmp[3] = state[39];
										state[38] = loadFrames("bandits", tmp[3] * 4, 4);
										state[39] = loadFrames("badsprites", tmp[3] * 4, 4);
										state[64] = loadFrames("gunshot", 0, 8);
										frameEnd = state[153];
										controller.releasePacks(0);
										if (dustPattern == null)
										{
											dustPattern = new int[4][8];
										}
										for (int ctr2 = 0; ctr2 < 8; ctr2++)
										{
											dustPattern[0][ctr2] = 0;
											dustPattern[0][ctr2] |= 0x80000000;
										}
										for (int ctr2 = 1; ctr2 < 4; ctr2++)
										{
											for (int ctr = 0; ctr < 8; ctr++)
											{
												tmp[0] = 0;
												do
												{
													tmp[0] = random.nextInt() & 3;
												}
												while (tmp[0] >= 3);
												dustPattern[ctr2][ctr] = 1 + tmp[0];
												dustPattern[ctr2][ctr] |= 0x80000000;
											}
										}
										buttonPositions[0] = -1;
										state[47] = 0;
										cargoCounts[1] = 80;
										cargoCounts[1] |= 160 - actorData[0][6] - 4 - 48 << 16;
										if (state[51] > 1)
										{
											cargoCounts[2] = 96;
											cargoCounts[2] |= 160 - actorData[0][6] - 4 - 64 << 16;
											cargoCounts[3] = 96;
											cargoCounts[3] |= 160 - actorData[0][6] - 4 - 32 << 16;
										}
										tmp[0] = 0;
										do
										{
											tmp[0] = 1 + (random.nextInt() & 3);
										}
										while (tmp[0] == 4);
										int terrain = goodsTable[((dotPositions[state[14]] >> 16) - 2) / 16][((dotPositions[state[14]] & 0xFFFF) - 2) / 16] >> 4 & 0x1FFF;
										int terrainClass = terrain >> 4;
										if ((terrainClass == 25600 || terrainClass == 16384) && tmp[0] == 3)
										{
											tmp[0] = 2;
										}
										if (state[102] == 1)
										{
											tmp[0] = 1;
										}
										state[52] = tmp[0];
										for (int ctr2 = 4; ctr2 < state[52]; ctr2++)
										{
											cargoCounts[ctr2] = 0;
										}
										if (cargo == null)
										{
											cargo = new int[8];
										}
										for (int ctr2 = 1; ctr2 <= 3; ctr2++)
										{
											cargo[ctr2] = 0;
										}
										for (int ctr2 = 4; ctr2 <= 6; ctr2++)
										{
											cargo[ctr2] = 3;
										}
										state[73] = 0;
										state[70] = 0;
										state[60] = 0;
										cargoCounts[4] = 32;
										cargoCounts[4] |= 160 - actorData[0][6] - 4 - 48 << 16;
										cargo[4] = 0;
										if (state[52] > 1)
										{
											cargoCounts[5] = 16;
											cargoCounts[5] |= 160 - actorData[0][6] - 4 - 64 << 16;
											cargo[5] = 0;
										}
										if (state[52] > 2)
										{
											cargoCounts[6] = 16;
											cargoCounts[6] |= 160 - actorData[0][6] - 4 - 32 << 16;
											cargo[5] = cargo[6] = 0;
										}
										if (enemyHealth == null)
										{
											enemyHealth = new int[8];
										}
										enemyHealth[1] = packedState[0] >> 0 & 0x7F;
										enemyHealth[2] = packedState[0] >> 9 & 0x7F;
										enemyHealth[3] = packedState[0] >> 17 & 0x7F;
										for (int ctr2 = 4; ctr2 <= 6; ctr2++)
										{
											enemyHealth[ctr2] = costTable[4 + state[50]];
										}
										if (state[102] == 1)
										{
											enemyHealth[4] = costTable[costTable.length - 1];
										}
										state[59] = 0;
										state[65] = -2;
										battlePhase = 5;
									}
									break;
								case 5:
									if (state[34] == 3)
									{
										state[35] = 160 - actorData[0][6] >> 1 << 13;
										state[36] = 0x4000;
										state[34] = 4;
									}
									if (state[34] == 4)
									{
										state[35] -= fp_mul(state[3], state[36]);
										state[36] += 0x4000;
										if (state[35] >> 13 > 0)
										{
											break;
										}
										state[34] = 0;
									}
									if (buttonPositions[0] == -1 && state[59] == 0)
									{
										state[33] = 0;
										state[32] = 0;
										wrapText(state[18], 1, 0, "ATTACK%%BRIBE");
										showDialog("ATTACK", "BRIBE  ");
										state[31] = 1;
										state[58] = 1;
										state[59] = 1;
									}
									if (state[59] > 0 && state[59] < 4 && cargo[state[59]] == 0)
									{
										tmp[15] = updateMenu();
										if (state[47] == 1)
										{
											if (state[49] == 0)
											{
												if (enemyHealth[state[71]] >= 10)
												{
													state[40] = 0;
													state[22] = 0;
													wrapText(state[38], 0, 0, battleTaunts[state[62]]);
												}
												else
												{
													state[40] = 3;
													wrapText(state[38], 0, 0, "...");
												}
											}
											if (state[49] == 1)
											{
												if (state[72] == 1)
												{
													wrapText(state[18], 1, 0, "HELP!");
												}
												if (state[72] == 2)
												{
													wrapText(state[19], 1, 0, "HELP ME!");
												}
												if (state[72] == 3)
												{
													wrapText(state[20], 1, 0, "PLEASE!");
												}
											}
											if (tmp[15] != 0)
											{
												if (state[49] != 1)
												{
													state[73] = state[33];
												}
												cargo[state[59]] = 1;
												state[56] = 1;
												state[31] = -1;
											}
										}
										if (state[47] == 0 && tmp[15] != 0)
										{
											if (state[33] == 1)
											{
												state[47] = 2;
												for (int ctr = 0; ctr < buttonPositions.length; ctr++)
												{
													buttonPositions[ctr] = -1;
												}
												state[75] = 1;
											}
											if (state[33] == 0)
											{
												state[47] = 1;
												state[33] = state[73];
												if (state[49] == 1)
												{
													state[33] = 1;
												}
												for (int ctr = 0; ctr < buttonPositions.length; ctr++)
												{
													buttonPositions[ctr] = -1;
												}
												if (state[49] == 0)
												{
													if (state[52] == 1)
													{
														buttonPositions[0] = ((cargoCounts[4] & 0xFFFF) + 16) | ((cargoCounts[4] >> 16) + 3) << 16;
													}
													if (state[52] == 2)
													{
														buttonPositions[0] = ((cargoCounts[5] & 0xFFFF) + 16) | ((cargoCounts[5] >> 16) + 3) << 16;
														buttonPositions[1] = ((cargoCounts[4] & 0xFFFF) + 16) | ((cargoCounts[4] >> 16) + 3) << 16;
													}
													if (state[52] == 3)
													{
														buttonPositions[0] = ((cargoCounts[5] & 0xFFFF) + 16) | ((cargoCounts[5] >> 16) + 3) << 16;
														buttonPositions[1] = ((cargoCounts[4] & 0xFFFF) + 16) | ((cargoCounts[4] >> 16) + 3) << 16;
														buttonPositions[2] = ((cargoCounts[6] & 0xFFFF) + 16) | ((cargoCounts[6] >> 16) + 3) << 16;
													}
													cursorWorkValue = 1 | state[52] << 16;
												}
												if (state[49] == 1)
												{
													state[70] = 1;
													state[60] = 0;
													if (state[51] == 2)
													{
														buttonPositions[0] = ((cargoCounts[2] & 0xFFFF) - 4) | ((cargoCounts[2] >> 16) + 3) << 16;
														buttonPositions[1] = ((cargoCounts[1] & 0xFFFF) - 4) | ((cargoCounts[1] >> 16) + 3) << 16;
													}
													if (state[51] == 3)
													{
														buttonPositions[0] = ((cargoCounts[2] & 0xFFFF) - 4) | ((cargoCounts[2] >> 16) + 3) << 16;
														buttonPositions[1] = ((cargoCounts[1] & 0xFFFF) - 4) | ((cargoCounts[1] >> 16) + 3) << 16;
														buttonPositions[2] = ((cargoCounts[3] & 0xFFFF) - 4) | ((cargoCounts[3] >> 16) + 3) << 16;
													}
													cursorWorkValue = 1 | state[51] << 16;
												}
												state[31] = 1;
											}
										}
									}
									if (state[75] != 0)
									{
										handleBribe();
									}
									if (state[59] >= 4)
									{
										if (cargo[state[59]] == 0)
										{
											state[61] += state[3] >> 3;
										}
										else
										{
											state[61] = 0;
										}
										if (state[61] >= 500)
										{
											state[57] = 1;
											cargo[state[59]] = 1;
											state[61] = 0;
										}
									}
									switch (cargo[state[59]])
									{
										case 1:
											if (state[59] < 4)
											{
												if (state[52] <= 1 && (state[52] != 1 || cargo[4] == 3) || state[74] != 0)
												{
													break;
												}
												if (state[49] == 0)
												{
													updateUnit(state[59], state[71]);
												}
												if (state[49] == 1)
												{
													updateUnit(state[59], state[72]);
												}
												break;
											}
											if (enemyHealth[1] <= 0 && state[74] == 0)
											{
												state[74] = -1;
												break;
											}
											if (state[63] == 0 && state[74] == 0)
											{
												tmp[0] = 0;
												while (tmp[0] == 0 || tmp[0] > state[51])
												{
													tmp[0] = random.nextInt() & 7;
													if (tmp[0] != 0 && tmp[0] <= state[51] && enemyHealth[tmp[0]] <= 0)
													{
														tmp[0] = 0;
													}
												}
												state[63] = tmp[0];
												state[58] = state[63];
											}
											if (state[74] == 0)
											{
												updateUnit(state[59], state[63]);
											}
											break;

										case 3:
											setupAttackMenu();
											break;
										default:
											break;
									}
									if (state[59] <= 3 || state[74] == -1)
									{
										tmp[0] = 0;
										for (int ctr2 = 4; ctr2 <= 6; ctr2++)
										{
											if (cargo[ctr2] != 3)
											{
												tmp[0]++;
											}
										}
										if (tmp[0] == 0 && state[74] == 0 || state[74] == 2 || state[74] == -1)
										{
											state[21] = 0;
											if (state[74] == 0)
											{
												if (state[102] == 0)
												{
													wrapText(state[18], 1, 0, "VICTORY!");
												}
												else
												{
													bountyActive = false;
													wrapText(state[18], 1, 0, "YOU'RE GOING TO JAIL!");
													state[102] = 2;
												}
											}
											if (state[74] == 2)
											{
												wrapText(state[18], 1, 0, "...");
											}
											if (state[74] == -1)
											{
												fled = true;
												state[21] = 3;
												wrapText(state[18], 1, 0, "GAME OVER");
											}
											state[74] = 1;
											state[31] = -1;
											state[60] = 0;
											state[57] = 1;
										}
									}
									if (state[74] != 0)
									{
										state[60] += state[3] >> 3;
									}
									if (state[74] != 0 && state[60] >= 3000)
									{
										state[34] = 0;
										if (actorData[0][1] > 1)
										{
											actorData[0][2] = 4;
											actorData[0][5] = actorData[0][6] = 0;
											actorData[0][3] = actorData[0][3] = 0;
											actorData[0][1] = 0;
										}
										battlePhase = 7;
									}
									break;

								case 6:
									for (int ctr = frameStart; ctr < frameEnd; ctr++)
									{
										if (digitImages[ctr] != null)
										{
											digitImages[ctr] = null;
											state[153]--;
										}
									}
									System.gc();
									if (!skipStateSave)
									{
										if (state[51] == 3 && enemyHealth[3] <= 0)
										{
											popUnit(3);
										}
										if (state[51] == 2 && enemyHealth[2] <= 0)
										{
											popUnit(2);
										}
										packedState[0] = 0;
										tmp[0] = state[48] & 1;
										tmp[1] = state[48] >> 8;
										packedState[0] = enemyHealth[1] << 0 | enemyHealth[2] << 9 | tmp[0] << 16 | enemyHealth[3] << 17 | tmp[1] << 25 | state[51] << 27;
									}
									else
									{
										skipStateSave = false;
									}
									fadingOut = true;
									state[158] = 655360;
									state[36] = 10;
									PakReader.repaintEnabled = true;
									if (MusicPlayer.enabled)
									{
										music.playMidi("/map", -1);
									}
									state[154] = 2;
									break;

								case 7:
									if (state[34] == 0)
									{
										state[35] = 0;
										state[36] = 0x14000;
										state[34]++;
										actorData[0][2] = 5;
									}
									if (state[34] == 1)
									{
										state[24] = -1;
										state[35] += fp_mul(state[3], state[36]);
										state[36] += 0x4000;
										if (state[35] >> 13 > 68)
										{
											if (enemyHealth[1] > 0)
											{
												battlePhase = 6;
											}
											else
											{
												battlePhase = 8;
												for (int ctr = 0; ctr < buttonPositions.length; ctr++)
												{
													buttonPositions[ctr] = -1;
												}

												tmp[0] = digitImages[state[30]].getWidth() * 2 + measureString("CONTINUE") + measureString("QUIT") + digitImages[state[53]].getWidth() * 2;
												tmp[1] = 128 - tmp[0] >> 1;
												buttonPositions[0] = (tmp[1] - 8) | ((160 - digitImages[state[30]].getHeight()) >> 1) << 16;
												tmp[1] += measureString("CONTINUE") + digitImages[state[53]].getWidth();
												buttonPositions[1] = (tmp[1] - 4) | ((160 - digitImages[state[30]].getHeight()) >> 1) << 16;
												cursorWorkValue = 65538;
												state[31] = 1;
												state[56] = 1;
											}
											state[34] = 0;
										}
									}

									break;

								case 8:
									tmp[15] = updateMenu();
									if (tmp[15] != 0)
									{
										switch (state[33])
										{
											case 0:
												for (int ctr = 0; ctr < lookupTable.length; ctr++)
												{
													tmp[0] = lookupTable[ctr] & 0xFFF;
													tmp[1] = lookupTable[ctr] >> 12 & 0xFFF;
													lookupTable[ctr] = 0;
													lookupTable[ctr] = tmp[0] | tmp[1] << 12;
												}
												skipStateSave = true;
												loadGame();
												state[11] = 0;
												state[14] = 0;
												state[15] = 0;
												battlePhase = 6;
												state[132] = 0;
												break;

											case 1:
												busy2 = true;
												midlet.quit();
												break;
											default:
												break;
										}
									}

									break;
								default:
									break;
							}
							if (state[23] != 0 && (state[21] == 2 || state[40] == 2 || state[21] == 3 || state[40] == 3))
							{
								tmp[0] = state[22] & 0xFFFF;
								tmp[1] = state[22] >> 16 & 0xFFFF;
								tmp[0] += state[3] >> 3;
								if (tmp[0] > 500)
								{
									tmp[0] = 0;
									tmp[1] = tmp[1] == 0 ? 1 : 0;
									state[26] = 1;
								}
								state[22] = 0;
								state[22] = tmp[0] | tmp[1] << 16;
							}
							rightKey = leftKey = downKey = upKey = 0;

							break modeSwitch;
						case 2:
						{
							actorData[0][2] = 0;
							buttonPositions[0] = -1;
							battlePhase = 0;
							state[157] = 2;
							state[154] = 1;
							state[155] = state[157];
							state[40] = 0;
							state[21] = 0;
							state[33] = state[32] = 0;
							state[74] = 0;
							if (state[156] == 2)
							{
								digitImages[state[38]] = null;
								state[153]--;
								System.gc();
							}
							break modeSwitch;
						}
						default:
							break modeSwitch;
					}

				// Town
				case 5:
					switch (state[154])
					{
						case 0:
							if (fading)
							{
								state[36] += state[3] << 2;
								break modeSwitch;
							}
							helpPages = null;
							if (state[156] == 2 || state[156] == 0)
							{
								if (state[144] > 0 && (state[9] != 4 || state[144] != 3))
								{
									state[144] = -1;
								}
								if (MusicPlayer.enabled)
								{
									music.playMidi("/town", -1);
								}
								actorData[0][2] = 0;
								actorData[0][5] = actorData[0][6] = 0;
								actorData[0][3] = actorData[0][3] = 0;
								actorData[0][1] = 0;
								state[158] = 655360;
								state[36] = 10;
								PakReader.packPath = "/town.pak";
								PakReader.repaintEnabled = true;
								state[159] = 40;
								frameStart = state[153];
								PakReader.loadCount = 5000;
								state[78] = loadFrames("town", 0, 6);
								state[81] = loadFrames("townnav", 0, 8);
								state[87] = loadFrames("wagons", 0, 4);
								frameEnd = state[153];
								controller.releasePacks(0);
								if (state[96] == -1)
								{
									state[101] = random.nextInt() & 3;
									state[103] = 100 * (1 + (random.nextInt() & 0x3F));
								}
								// Work out this town's prices, adjusted by any rumour about it
								for (int ctr = 0; ctr < 8; ctr++)
								{
									tmp[0] = baseDistances[ctr] << 13;
									tmp[1] = tableLow[state[9]][ctr];
									tmp[2] = tableHigh[state[9]][ctr];
									if (state[9] == state[108])
									{
										for (int ctr2 = 0; ctr2 < 2; ctr2++)
										{
											if (ctr == (state[109 + ctr2] & 0xFF))
											{
												if ((state[109 + ctr2] >> 30 & 1) == 0)
												{
													tmp[1] -= 2048 + (random.nextInt() & 0x3FF);
													tmp[2] = 512;
												}
												else
												{
													tmp[2] = tmp[1] + (2048 + (random.nextInt() & 0x3FF));
													tmp[1] = tmp[2] + 4096 + (random.nextInt() & 0x3FF);
												}
											}
										}
									}

									cargoCost[ctr] = (short)(fp_mul(tmp[0], tmp[1]) >> 13);
									buyPrices[ctr] = (short)(fp_mul(tmp[0], tmp[2]) >> 13);
								}

								if (state[121] == 0)
								{
									buildRideMessage();
								}

								if (state[121] == 1 && state[118] == state[9])
								{
									helpText = "YOU RECEIVED $" + state[120] + " FOR TRANSPORTING PASSENGERS.";
								}

								if (state[124] == 0)
								{
									buildPackageMessage();
								}

								if (state[124] == 1 && state[122] == state[9])
								{
									packageText = "YOU RECEIVED $" + state[123] + " FOR DELIVERING THE PACKAGE.";
								}

								buildSalaryOffer();
							}
							for (int ctr = 0; ctr < buttonPositions.length; ctr++)
							{
								buttonPositions[ctr] = -1;
							}
							state[8] = -1;
							tmp[0] = digitImages[state[81]].getWidth();
							tmp[1] = digitImages[state[81]].getHeight();
							buttonPositions[0] = 16 + (16 - tmp[0]) / 2 | 0x500000;
							buttonPositions[1] = 32 + (16 - tmp[0]) / 2 | 80 - tmp[1] - 4 << 16;
							buttonPositions[2] = (128 - tmp[0]) / 2 | 0x420000;
							buttonPositions[3] = 80 + tmp[0] / 2 | 80 - tmp[1] - 4 << 16;
							buttonPositions[4] = 96 + (16 - tmp[0]) / 2 | 0x500000;
							buttonPositions[5] = (128 - tmp[0]) / 2 | 96 - tmp[1] << 16;
							if (state[156] != 2 && state[156] != 0)
							{
								state[33] = state[156] - 6;
								state[31] = 1;
							}
							cursorWorkValue = 131075;
							state[155] = state[157];
							state[154] = 1;
							if (state[144] != -1)
							{
								state[145] = 1;
							}
							break modeSwitch;
						case 1:
						{
							if (state[156] == 11)
							{
								updateActor(2);
								actorData[1][2] = 5;
								state[79] = 254;
								actorData[0][2] = 5;
								if (actorData[2][2] != 4)
								{
									break modeSwitch;
								}
								state[33] = lastTownChoice;
								wrapText(state[18], 1, 0, buildingNames[state[33]]);
								fled = true;
								state[31] = 1;
								actorData[2][2] = 0;
								state[156] = 5;
								actorData[1][2] = 2;
								state[8] = 1;
							}
							if (fadingOut)
							{
								state[36] += state[3] << 2;
								state[79] = 4095;
								break modeSwitch;
							}
							if (state[145] == 0 && updateHints(257) == 0)
							{
								state[132] = -1;
							}
							if (actorData[0][2] != 2)
							{
								tmp[0] = 124;
								tmp[1] = 30;
								updatePosition((128 - tmp[0] >> 1) | (160 - tmp[1] - 2) << 16, tmp[0] | tmp[1] << 16, 0);
								updatePosition(2, 1048700, 1);
							}
							if (actorData[0][2] == 2 && state[8] == -1)
							{
								state[8] = 1;
								state[31] = 1;
								state[8] = 1;
							}
							boolean displayPassengerScroll = state[121] != 0 && state[118] == state[9];
							boolean displayPackageScroll = state[124] != 0 && state[122] == state[9];
							boolean displayTips = state[145] != 0;
							if (displayPassengerScroll || displayPackageScroll || displayTips)
							{
								String message = helpText;
								if (displayPassengerScroll && displayPackageScroll)
								{
									message += " " + packageText;
								}
								if (displayPackageScroll && !displayPassengerScroll)
								{
									message = packageText;
								}
								if (displayTips)
								{
									if (!displayPassengerScroll && !displayPackageScroll)
									{
										message = tutorialPages[state[144]];
									}
									else
									{
										message += tutorialPages[state[144]];
									}
								}

								wrapText(-1, 0, 0, message);

								if (state[121] == 1 && displayPassengerScroll && state[121] != 0)
								{
									tmp[0] = packedState[4] & 0xFFFFF;
									tmp[0] += state[120];
									packedState[4] = packedState[4] & ~0xFFFFF | tmp[0];
									busy = false;
									while (!busy)
									{
										busy = true;
										for (int ctr = 0; ctr < 16; ctr++)
										{
											if (getSlotValue(ctr) == 10)
											{
												busy = false;
												freeSlot(ctr);
											}
										}
									}
									state[121] = 2;
								}
								if (state[124] == 1 && displayPackageScroll && state[124] != 0)
								{
									tmp[0] = packedState[4] & 0xFFFFF;
									tmp[0] += state[123];
									packedState[4] = packedState[4] & ~0xFFFFF | tmp[0];
									for (int ctr = 0; ctr < 16; ctr++)
									{
										if (getSlotValue(ctr) == 9)
										{
											freeSlot(ctr);
											break;
										}
									}
									state[124] = 2;
								}
								if (state[145] == 1 && displayTips)
								{
									state[145] = 2;
								}
								if ((state[121] == 2 || state[124] == 2 || state[145] == 2) && actionKey != 0)
								{
									downKey = upKey = rightKey = leftKey = 0;
									actionKey = 0;
									confirmPressed = 0;
									tmp[0] = stepScroll();
									if (tmp[0] == 0)
									{
										state[8] = -1;
										if (displayPackageScroll)
										{
											state[124] = 0;
											buildPackageMessage();
										}
										if (displayPassengerScroll)
										{
											state[121] = 0;
											buildRideMessage();
										}
										if (displayTips)
										{
											state[145] = 0;
											if (state[144] == 4)
											{
												state[144] = -1;
											}
										}
									}
								}
							}
							if (!displayPackageScroll && !displayPassengerScroll && !displayTips)
							{
								if (backKey != 0)
								{
									backKey = 0;
									state[155] = 11;
								}
								tmp[15] = updateMenu();
								if (state[145] == 0 && !displayPackageScroll && !displayPassengerScroll)
								{
									wrapText(state[18], 1, 0, buildingNames[state[33]]);
								}
								lastTownChoice = state[33];
							}
							else
							{
								tmp[15] = 0;
							}
							if (tmp[15] != 0)
							{
								if (state[33] != 5)
								{
									state[132] = 0;
								}
								state[133] = 0;
								wrapText(-1, 0, 0, "");

								switch (state[33])
								{
									case 0:
										state[155] = 6;
										break;

									case 1:
										state[155] = 7;
										break;

									case 2:
										state[155] = 8;
										break;

									case 3:
										state[155] = 9;
										break;

									case 4:
										state[155] = 10;
										break;

									case 5:
										state[155] = 2;
										if (state[144] == 2)
										{
											state[144] = 3;
										}
										fading = true;
										break;
									default:
										break;
								}
							}
							animTimers[2] += state[3] << 1;
							if (animTimers[2] >= 0x4000)
							{
								animTimers[2] = 0;
							}
							animTimers[6] += state[3] << 2;
							if (animTimers[6] >= 4096)
							{
								animTimers[6] = 0;
								animTimers[5]++;
								if (animTimers[5] >= animFrames.length - 1)
								{
									animTimers[5] = 0;
									animTimers[6] -= random.nextInt() & 0xFFFF;
								}
							}
							if (fading)
							{
								state[36] += state[3] << 3;
								break modeSwitch;
							}
							if (state[155] != state[157] && !fading)
							{
								state[154] = 2;
							}

							break modeSwitch;
						}

						case 2:
						{
							if (state[155] == 2)
							{
								for (int ctr = frameStart; ctr < frameEnd; ctr++)
								{
									digitImages[ctr] = null;
									state[153]--;
								}
								System.gc();
								for (int ctr2 = 0; ctr2 < 3; ctr2++)
								{
									for (int ctr3 = 0; ctr3 < actorData[ctr2].length; ctr3++)
									{
										actorData[ctr2][ctr3] = 0;
									}
								}
								state[8] = -1;
								if (state[94] == -2)
								{
									state[94] = -1;
								}
								if (state[118] == -2)
								{
									state[118] = -1;
								}
								if (state[122] == -2)
								{
									state[122] = -1;
								}
								if (state[102] == 0 && state[101] == -1)
								{
									state[96] = -1;
								}
							}
							for (int ctr = 0; ctr < buttonPositions.length; ctr++)
							{
								buttonPositions[ctr] = -1;
							}

							state[33] = state[32] = 0;
							actorData[2][2] = 0;
							state[156] = state[157];
							state[157] = state[155];
							state[154] = 0;
							state[132] = 0;
							break modeSwitch;
						}
						default:
							break modeSwitch;
					}

				// General store
				case 6:
					switch (state[154])
					{
						case 0:
							addExitButton();
							if (state[154] != 0)
							{
								System.gc();
								if (countFreeSlots() > 0)
								{
									mailPhase = 0;
									tmp[0] = random.nextInt() & 0x7F;
									if (state[144] != -1)
									{
										tmp[0] = 65;
									}
									if (tmp[0] < 64 && state[94] == -1)
									{
										while (state[94] == state[9] || state[94] == -1)
										{
											state[94] = random.nextInt() & 7;
										}
										state[95] = 100 + 10 * (random.nextInt() & 7);
										mailMessage = "  %%THERE'S SOME MAIL THAT NEEDS DELIVERY TO " + townNames[state[94]] + ". PAYMENT ON DELIVERY IS $" + state[95] + ".";
										mailPhase = 1;
										wrapText(-1, 0, 2, mailMessage);
									}
								}
								if (state[94] == state[9])
								{
									mailPhase = 2;
									mailMessage = "YOU RECEIVED $" + state[95] + " FOR THE DELIVERY.";
								}
							}
							break modeSwitch;

						case 1:
							updateDialog();
							switch (mailPhase)
							{
								case 0:
									if (buttonPositions[0] == -1)
									{
										wrapText(-1, 0, 2, " ");
										if (actorData[2][2] != 2)
										{
											break modeSwitch;
										}
										state[86] = 1;

										for (int ctr = 0; ctr < buttonPositions.length; ctr++)
										{
											buttonPositions[ctr] = -1;
										}

										tmp[0] = 88;
										tmp[1] = 94;
										tmp[2] = 10;
										tmp[3] = 33;
										for (int ctr = 0; ctr < 16; ctr += 2)
										{
											buttonPositions[ctr] = tmp[0] | tmp[3] << 16;
											buttonPositions[ctr + 1] = tmp[1] | tmp[3] << 16;
											tmp[3] += tmp[2];
										}
										cursorWorkValue = 524290;
										state[31] = 1;
										state[33] = 0;
										state[88] = 0;
										state[89] = -1;
									}

									if (messageBuffer.length() == "NO MORE ROOM!".length() && actionKey != 0)
									{
										messageBuffer.delete(0, messageBuffer.length());
										actorData[0][2] = 5;
										state[89] = -1;
										confirmPressed = 0;
										downKey = rightKey = upKey = leftKey = 0;
										actionKey = 0;
									}

									tmp[15] = updateMenu();
									if (tmp[15] != 0)
									{
										if (tradeMode == 0 && (packedState[4] & 0xFFFFF) >= cargoCost[state[33] >> 1])
										{
											tmp[14] = allocSlot((state[33] >> 1) + 1);
											if (tmp[14] == -1)
											{
												wrapText(-1, 0, 0, "NO MORE ROOM!");
											}
											else
											{
												tmp[0] = packedState[4] & 0xFFFFF;
												tmp[0] -= cargoCost[state[33] >> 1];
												packedState[4] &= ~0xFFFFF;
												packedState[4] |= tmp[0];
												state[8] = 1;
												state[89] = -1;
												if (state[144] != -1)
												{
													state[144] = 2;
												}
											}
										}
										if (tradeMode == 1)
										{
											tmp[14] = (state[33] >> 1) + 1;
											for (int ctr = wagonCapacities[(packedState[4] >> 20) - 1] - 1; ctr > -1; ctr--)
											{
												if (getSlotValue(ctr) == tmp[14])
												{
													freeSlot(ctr);
													tmp[0] = packedState[4] & 0xFFFFF;
													tmp[0] += buyPrices[state[33] >> 1];
													packedState[4] &= ~0xFFFFF;
													packedState[4] |= tmp[0];
													state[8] = 1;
													state[89] = -1;
													if (state[144] == 3)
													{
														state[144] = 4;
													}
													break;
												}
											}
										}
									}
									break modeSwitch;
								case 1:
									if (buttonPositions[0] == -1)
									{
										showDialog("DELIVER IT!", "NOT TODAY.");
									}

									wrapText(state[18], 1, 0, "DELIVER IT!%%NOT TODAY.");
									tmp[15] = updateMenu();
									if (tmp[15] != 0)
									{
										switch (state[33])
										{
											case 0:
												allocSlot(9);
												buttonPositions[0] = -1;
												mailPhase = 0;
												wrapText(-1, 0, 0, "");
												break;
											case 1:
												state[94] = -2;
												buttonPositions[0] = -1;
												mailPhase = 0;
												wrapText(-1, 0, 0, "");
												break;
											default:
												break;
										}
									}
									break modeSwitch;
								case 2:
									wrapText(-1, 0, 0, mailMessage);
									if (actionKey > 0)
									{
										actionKey = 0;
										state[94] = -1;
										tmp[0] = packedState[4] & 0xFFFFF;
										tmp[0] += state[95];
										packedState[4] &= ~0xFFFFF;
										packedState[4] |= tmp[0];
										state[8] = 1;
										for (int ctr = 0; ctr < 16; ctr++)
										{
											if (getSlotValue(ctr) == 9)
											{
												freeSlot(ctr);
												break;
											}
										}
										buttonPositions[0] = -1;
										mailPhase = 0;
										wrapText(-1, 0, 0, "");
									}
									break modeSwitch;
								default:
									break modeSwitch;
							}
						case 2:
							resetDialog();
							if (state[154] != 2)
							{
								System.gc();
							}
							break modeSwitch;
						default:
							break modeSwitch;
					}

				// Sheriff's office
				case 7:
					switch (state[154])
					{
						case 0:
							addExitButton();
							if (state[154] != 0)
							{
								System.gc();
								if (state[96] == -1)
								{
									PakReader.repaintEnabled = false;
									PakReader.packPath = "/town.pak";
									state[97] = loadFrames("bountybg", 0, 1);
									state[98] = loadFrames("mugshots", state[101], 1);
									state[99] = loadFrames("bnames", state[101], 1);
									state[100] = loadFrames("bnumbers", 0, 10);
									bountyImagesLoaded = true;
									controller.releasePacks(0);
								}
								mailMessage = null;
								if (state[96] == -1)
								{
									wrapText(state[18], 1, 0, "CATCH HIM!%%NOT TODAY.");
									showDialog("CATCH HIM!", "NOT TODAY.");
									state[31] = 1;
								}
								if (state[96] != -1 && state[102] != 2 || state[101] == -1)
								{
									tmp[0] = actorData[0][3] + measureString("LEAVE ");
									tmp[1] = actorData[0][4] + 4;
									buttonPositions[0] = tmp[1] << 16 | tmp[0];
									cursorWorkValue = 65537;
									wrapText(state[18], 1, 0, "LEAVE");
									state[31] = 1;
									if (state[101] != -1)
									{
										mailMessage = new String("YOU'RE ASKING ABOUT THE BOUNTY? THE RUMOUR IS, HE WAS LAST SEEN HEADED IN THE DIRECTION OF " + townNames[bountyTownIndex[state[96] - 1]] + ".");
									}
									else
									{
										mailMessage = "NO BOUNTYS AT THE MOMENT.";
									}
								}
								if (state[102] == 2)
								{
									tmp[0] = packedState[4] & 0xFFFFF;
									tmp[0] += state[103];
									packedState[4] &= ~0xFFFFF;
									packedState[4] |= tmp[0];
									state[8] = 1;
									mailMessage = "YOU RECEIVED $" + state[103] + " FOR THE BOUNTY.";
								}
							}

							break modeSwitch;

						case 1:
							updateDialog();
							if (actionKey != 0 && state[96] != -1)
							{
								actionKey = 0;
								backKey = 1;
								updateDialog();
							}
							if (state[96] == -1)
							{
								tmp[15] = updateMenu();
								if (tmp[15] != 0)
								{
									switch (state[33])
									{
										case 0:
											bountyActive = true;
											pickCompanions();
											if (mailMessage == null)
											{
												mailMessage = new String("HE WAS LAST SEEN IN " + townNames[bountyTownIndex[state[96] - 1]] + ".GO AND GET HIM!");
											}
											wrapText(-1, 0, 2, mailMessage);
											break;
										case 1:
											backKey = 1;
											updateDialog();
											break;
										default:
											break;
									}
								}
								break modeSwitch;
							}
							if (state[102] != 2)
							{
								wrapText(-1, 0, 2, mailMessage);
							}
							if (state[102] == 2)
							{
								wrapText(-1, 0, 0, mailMessage);
								state[102] = 0;
								state[101] = -1;
							}

							break modeSwitch;
						case 2:
							resetDialog();
							if (state[154] != 2)
							{
								if (bountyImagesLoaded)
								{
									digitImages[state[97]] = null;
									digitImages[state[99]] = null;
									digitImages[state[98]] = null;
									state[153] -= 3;
									for (int ctr = state[100]; ctr < state[100] + 10; ctr++)
									{
										digitImages[ctr] = null;
										state[153]--;
									}
									System.gc();
									bountyImagesLoaded = false;
								}
								if (state[102] == 2)
								{
									state[96] = -1;
									state[102] = 0;
								}
							}

							break modeSwitch;
						default:
							break modeSwitch;
					}

				// Saloon
				case 8:
					switch (state[154])
					{
						case 0:
							addExitButton();
							if (state[154] != 0)
							{
								System.gc();
								PakReader.repaintEnabled = false;
								PakReader.packPath = "/town.pak";
								state[106] = loadFrames("barface", 0, 6);
								controller.releasePacks(0);
								initTalkMenu();
								state[31] = 1;
								if (state[108] != state[9] && state[107] == -1)
								{
									state[107] = random.nextInt() & 7;
									state[108] = -1;
									while (state[108] == state[9] || state[108] == -1)
									{
										state[108] = random.nextInt() & 7;
									}
									if (newsText == null)
									{
										newsText = new String();
									}
									newsText = rumorLines[state[107]] + townNames[state[108]] + "...";
									state[109] = 0;
									state[110] = 0;
									switch (state[107])
									{
										case 0:
											state[109] = 0;
											state[110] = 1073741828;
											break;
										case 1:
											state[109] = 1073741825;
											state[110] = 1073741829;
											break;
										case 2:
											state[109] = 1073741826;
											state[110] = -1;
											break;
										case 3:
											state[109] = 3;
											state[110] = -1;
											break;
										case 4:
											state[109] = 1073741827;
											state[110] = 1073741830;
											break;
										case 5:
											state[109] = 1073741827;
											state[110] = -1;
											break;
										case 6:
											state[109] = 1;
											state[110] = 5;
											break;
										case 7:
											state[109] = 1;
											state[110] = 1073741829;
											break;
										default:
											break;
									}
								}
								if (state[108] == state[9])
								{
									newsText = "NO NEWS TODAY...";
								}
							}
							break modeSwitch;

						case 1:
							updateDialog();
							if (state[104] == 0)
							{
								tmp[15] = updateMenu();
								if (tmp[15] != 0)
								{
									tmp[15] = 0;
									state[104] = 1;
								}
							}
							if (state[104] == 0)
							{
								state[105] = state[33];
							}
							switch (state[104])
							{
								case 0:
									switch (state[33])
									{
										case 0:
											wrapText(state[106] + 3, 0, 0, "...");
											break modeSwitch;

										case 1:
											wrapText(state[106] + 0 + (1 - difficulty), 0, 0, "... ");
											break modeSwitch;

										case 2:
											wrapText(state[106] + 2, 0, 0, "...");
											break modeSwitch;

										case 3:
											wrapText(state[106] + 4, 0, 0, "... ");
											break modeSwitch;

										case 4:
											wrapText(state[106] + 5, 0, 0, "...  ");
											break modeSwitch;
										default:
											break modeSwitch;
									}

								case 1:
									switch (state[33])
									{
										case 0:
											wrapText(state[106] + 3, 0, 0, newsText);
											if (actionKey != 0 && backKey == 0)
											{
												actionKey = 0;
												confirmPressed = 0;
												tmp[0] = stepScroll();
												if (tmp[0] == 0)
												{
													rightKey = leftKey = upKey = downKey = actionKey = 0;
													state[33] = state[105];
													state[104] = 0;
												}
											}
											break modeSwitch;

										case 1:
											if (state[51] < 3)
											{
												wrapText(state[106] + 0 + (1 - difficulty), 0, 0, currentText);
											}
											else
											{
												wrapText(state[106] + 0 + (1 - difficulty), 0, 0, "PERHAPS I'LL WORK FOR YOU WHEN YOU DON'T HAVE SO MANY EMPLOYEES.");
											}
											if (actionKey != 0)
											{
												actionKey = 0;
												confirmPressed = 0;
												tmp[0] = stepScroll();
												if (tmp[0] == 0 && state[51] < 3)
												{
													if (state[116] == 1)
													{
														if (difficulty == 0)
														{
															wrapText(state[18], 1, 0, "HIRE HER!%%NOT TODAY.");
														}
														else
														{
															wrapText(state[18], 1, 0, "HIRE HIM!%%NOT TODAY.");
														}
														showDialog("HIRE HIM!", "NOT TODAY.");
														state[104] = 2;
														state[116] = 0;
														rightKey = leftKey = downKey = actionKey = 0;
													}
													if (state[116] == 0)
													{
														currentText = hireOfferText;
														state[116] = 1;
													}
												}
												if (tmp[0] == 0 && state[51] == 3)
												{
													state[104] = 4;
												}
											}
											break modeSwitch;

										case 2:
											wrapText(state[106] + 2, 0, 0, "I CAN HEAL YOU HERE IN THE SALOON FOR $10.");
											if (actionKey != 0)
											{
												tmp[0] = stepScroll();
												confirmPressed = actionKey = 0;
												if (tmp[0] == 0)
												{
													state[104] = 5;
												}
											}
											break modeSwitch;
										case 3:
											if (state[121] == 0)
											{
												wrapText(state[106] + 4, 0, 0, helpText);
											}
											else
											{
												wrapText(state[106] + 4, 0, 0, "TALK TO ME WHEN YOU DON'T HAVE ANY OTHER PASSENGERS ON BOARD");
											}
											if (actionKey != 0)
											{
												confirmPressed = 0;
												tmp[0] = stepScroll();
												downKey = rightKey = leftKey = upKey = actionKey = 0;
												if (tmp[0] == 0)
												{
													if (state[121] == 0)
													{
														wrapText(state[18], 1, 0, "DO IT!%%NOT TODAY.");
														showDialog("DO IT!", "NOT TODAY.");
														state[104] = 6;
													}
													else
													{
														initTalkMenu();
														state[33] = state[105];
														state[31] = 1;
														state[104] = 0;
													}
												}
											}
											break modeSwitch;
										case 4:
											if (state[124] == 0)
											{
												wrapText(state[106] + 5, 0, 0, packageText);
											}
											else
											{
												wrapText(state[106] + 5, 0, 0, "LEAVE ME ALONE...");
											}
											if (actionKey != 0)
											{
												tmp[0] = stepScroll();
												confirmPressed = 0;
												downKey = rightKey = leftKey = upKey = actionKey = 0;
												if (tmp[0] == 0)
												{
													if (state[124] == 0)
													{
														wrapText(state[18], 1, 0, "DO IT!%%NOT TODAY.");
														showDialog("DO IT!", "NOT TODAY.");
														state[104] = 7;
													}
													else
													{
														initTalkMenu();
														state[33] = state[105];
														state[31] = 1;
														state[104] = 0;
													}
												}
											}
											break modeSwitch;
										default:
											break modeSwitch;
									}

								case 2:
									tmp[15] = updateMenu();
									if (tmp[15] != 0)
									{
										switch (state[33])
										{
											case 0:
												wrapText(state[18], 1, 0, "");
												state[104] = 3;
												break;
											case 1:
												initTalkMenu();
												state[33] = state[105];
												state[31] = 1;
												state[104] = 0;
												currentText = hireDefaultText;
												break;
											default:
												break;
										}
									}
									break modeSwitch;
								case 3:
								{
									int nextSpriteSlot = state[51] == 1 ? 0 : 1;
									if (upKey != 0)
									{
										if ((packedState[4] & 0xFFFFF) > state[113] * ((state[114 + nextSpriteSlot] + 7) / 7))
										{
											state[114 + nextSpriteSlot] += 7;
										}
										upKey = 0;
										fled = true;
									}
									if (downKey != 0)
									{
										if (state[114 + nextSpriteSlot] > 0)
										{
											state[114 + nextSpriteSlot] -= 7;
										}
										downKey = 0;
										fled = true;
									}
									if (confirmPressed != 0)
									{
										actionKey = 0;
										confirmPressed = 0;
										if (state[114 + nextSpriteSlot] <= 0)
										{
											wrapText(state[18], 1, 0, "PERHAPS ANOTHER TIME.");
										}
										else
										{
											wrapText(state[18], 1, 0, "YOU'RE HIRED!");
											tmp[0] = packedState[4] & 0xFFFFF;
											tmp[0] -= state[113] * (state[114 + nextSpriteSlot] / 7);
											packedState[4] &= ~0xFFFFF;
											packedState[4] |= tmp[0];
											tmp[0] = 0;
											if (state[117] == 1)
											{
												tmp[0] = 1;
												state[117] = 0;
											}
											pushUnit(tmp[0], state[111], state[112]);
											buildSalaryOffer();
											state[8] = 1;
										}
										state[104] = 4;
									}
									wrapText(state[18], 1, 0, state[114 + nextSpriteSlot] / 7 + " WEEKS.%%TOTAL $" + state[113] * (state[114 + nextSpriteSlot] / 7));
									break modeSwitch;
								}
								case 4:
									if (actionKey != 0)
									{
										state[104] = 0;
										state[116] = 0;
										currentText = hireDefaultText;
										initTalkMenu();
										state[33] = state[105];
										state[31] = 1;
										actionKey = 0;
									}
									break modeSwitch;
								case 5:
									switch (state[117])
									{
										case 0:
											for (int ctr = 0; ctr < buttonPositions.length; ctr++)
											{
												buttonPositions[ctr] = -1;
											}
											wrapText(state[18], 1, 0, "HEAL%%NEVERMIND.");
											showDialog("HEAL", "NEVERMIND. ");
											state[33] = 0;
											state[31] = 1;
											state[117] = 1;
											rightKey = leftKey = downKey = upKey = 0;
											busy = false;
											break modeSwitch;
										case 1:
											if ((messageBuffer.length() == "YOUR HEALTH IS RESTORED!".length() || messageBuffer.length() == "I CAN'T AFFORD IT...".length()) && actionKey != 0 && confirmPressed == 0)
											{
												upKey = downKey = rightKey = leftKey = actionKey = 0;
												if (busy)
												{
													// Restore full health while keeping the packed flags
													tmp[3] = 0;
													tmp[4] = packedState[0] >> 16 & 1;
													tmp[5] = packedState[0] >> 25 & 1;
													packedState[0] = 0;
													packedState[0] = costTable[1] | tmp[3] << 8 | costTable[2] << 9 | tmp[4] << 16 | costTable[3] << 17 | tmp[5] << 25 | state[51] << 27;
													tmp[0] = packedState[4] & 0xFFFFF;
													tmp[0] -= 10;
													packedState[4] = packedState[4] & ~0xFFFFF | tmp[0];
													state[8] = 1;
												}
												initTalkMenu();
												state[33] = state[105];
												state[31] = 1;
												state[104] = 0;
												state[117] = 0;
											}
											tmp[15] = updateMenu();
											if (tmp[15] != 0)
											{
												switch (state[33])
												{
													case 0:
														if ((packedState[4] & 0xFFFFF) >= 10)
														{
															busy = true;
															wrapText(state[106] + 2, 0, 0, "YOUR HEALTH IS RESTORED!");
															buttonPositions[0] = -1;
															break;
														}
														wrapText(state[18], 1, 0, "I CAN'T AFFORD IT...");
														break;
													case 1:
														initTalkMenu();
														state[33] = state[105];
														state[31] = 1;
														state[104] = 0;
														state[117] = 0;
														break;
													default:
														break;
												}
											}
											break modeSwitch;
										case 2:
											if (actionKey != 0)
											{
												actionKey = 0;
												confirmPressed = 0;
												tmp[0] = stepScroll();
												if (tmp[0] == 0)
												{
													wrapText(state[18], 1, 0, "HEAL%%NEVERMIND.");
													state[117] = 1;
												}
											}
											break modeSwitch;
										default:
											break modeSwitch;
									}

								case 6:
									if (messageBuffer.length() == "NOT ENOUGH ROOM!".length() && state[121] == 0)
									{
										if (actionKey != 0 && confirmPressed == 0)
										{
											actionKey = 0;
											tmp[15] = 1;
											state[33] = 1;
										}
									}
									else if (state[121] == 0)
									{
										tmp[15] = updateMenu();
									}
									if (state[121] == 1 && actionKey != 0 && confirmPressed == 0)
									{
										downKey = upKey = rightKey = leftKey = actionKey = 0;
										tmp[15] = 1;
										state[33] = 1;
									}
									if (tmp[15] != 0)
									{
										switch (state[33])
										{
											case 0:
												if (countFreeSlots() >= state[119] << 1)
												{
													wrapText(state[106] + 4, 0, 0, "WONDERFUL!");
													if (state[121] != 1)
													{
														for (int ctr = 0; ctr < state[119]; ctr++)
														{
															allocSlot(10);
															allocSlot(10);
														}
													}
													state[121] = 1;
													break;
												}
												if (state[121] == 0)
												{
													wrapText(state[18], 1, 0, "NOT ENOUGH ROOM!");
												}
												break;

											case 1:
												initTalkMenu();
												state[33] = state[105];
												state[31] = 1;
												state[104] = 0;
												break;
											default:
												break;
										}
									}
									break modeSwitch;
								case 7:
									if (messageBuffer.length() == "NOT ENOUGH ROOM!".length() && state[124] == 0)
									{
										if (actionKey != 0 && confirmPressed == 0)
										{
											actionKey = 0;
											tmp[15] = 1;
											state[33] = 1;
										}
									}
									else if (state[124] == 0)
									{
										tmp[15] = updateMenu();
									}
									if (state[124] == 1 && actionKey != 0 && confirmPressed == 0)
									{
										downKey = upKey = rightKey = leftKey = actionKey = 0;
										tmp[15] = 1;
										state[33] = 1;
									}
									if (tmp[15] != 0)
									{
										switch (state[33])
										{
											case 0:
												if (countFreeSlots() >= 1)
												{
													wrapText(state[106] + 5, 0, 0, "BE QUIET ABOUT IT...");
													if (state[124] != 1)
													{
														allocSlot(9);
													}
													state[124] = 1;
													break;
												}
												if (state[121] == 0)
												{
													wrapText(state[18], 1, 0, "NOT ENOUGH ROOM!");
												}
												break;
											case 1:
												initTalkMenu();
												state[33] = state[105];
												state[31] = 1;
												state[104] = 0;
												break;
											default:
												break;
										}
									}
									break modeSwitch;
								default:
									break modeSwitch;
							}

						case 2:
							resetDialog();
							if (state[154] != 2)
							{
								for (int ctr = state[106]; ctr < state[106] + 6; ctr++)
								{
									digitImages[ctr] = null;
									state[153]--;
								}
								System.gc();
								state[104] = 0;
								state[116] = 0;
							}
							break modeSwitch;
						default:
							break modeSwitch;
					}

				// Gun smith
				case 9:
					switch (state[154])
					{
						case 0:
							addExitButton();
							if (state[154] != 0)
							{
								System.gc();
								PakReader.repaintEnabled = false;
								PakReader.packPath = "/town.pak";
								state[125] = loadFrames("guns", 0, 5);
								controller.releasePacks(0);
								wrapText(state[18], 1, 0, "BUY!%%NEXT.");
								showDialog("BUY!", "NEXT.  ");
								tmp[1] = packedState[1] >> 0 & 0xF;
								state[126] = 0;
								if (state[126] == tmp[1])
								{
									state[126]++;
								}
								state[127] = -1;
								state[91] = 0;
							}

							break modeSwitch;

						case 1:
							updateDialog();
							if (actionKey != 0 && state[91] == 2)
							{
								actionKey = 0;
								wrapText(state[18], 1, 0, "BUY!%%NEXT.");
								state[31] = 1;
								state[91] = 0;
							}
							if (actionKey != 0 && state[91] == 3)
							{
								actionKey = 0;
								state[91] = -1;
								backKey = 1;
								updateDialog();
							}
							tmp[15] = updateMenu();
							if (tmp[15] != 0)
							{
								switch (state[91])
								{
									case 0:
										switch (state[33])
										{
											case 0:
												if ((packedState[4] & 0xFFFFF) >= gunPrices[state[126]])
												{
													wrapText(state[18], 1, 0, "NO WAIT!%%BUY IT!");
													state[91] = 1;
													state[31] = 1;
													break modeSwitch;
												}
												wrapText(state[18], 1, 0, "I CAN'T AFFORD IT...");
												state[91] = 2;
												break modeSwitch;
											case 1:
												state[126]++;
												tmp[1] = packedState[1] >> 0 & 0xF;
												if (state[126] == tmp[1])
												{
													state[126]++;
												}
												if (state[126] > 6)
												{
													state[126] = 0;
													if (state[126] == tmp[1])
													{
														state[126]++;
													}
												}

												break modeSwitch;
											default:
												break modeSwitch;
										}

									case 1:
										if (state[33] == 0)
										{
											wrapText(state[18], 1, 0, "BUY!%%NEXT.");
											state[31] = 1;
											state[91] = 0;
										}
										if (state[33] == 1)
										{
											tmp[2] = packedState[4] & 0xFFFFF;
											tmp[2] -= gunPrices[state[126]];
											packedState[4] &= ~0xFFFFF;
											packedState[4] |= tmp[2];
											state[8] = 1;
											state[91] = 3;
											wrapText(-1, 0, 0, "YOU'VE GOT YOURSELF A DEAL!");
											tmp[6] = state[126];
											tmp[7] = packedState[1] >> 4 & 0xF;
											tmp[8] = packedState[1] >> 8 & 0xF;
											packedState[1] = 0;
											packedState[1] = tmp[6] << 0 | tmp[7] << 4 | tmp[8] << 8;
										}
										break;
									default:
										break;
								}
							}
							break modeSwitch;
						case 2:
							resetDialog();
							if (state[154] != 2)
							{
								for (int ctr = state[125]; ctr < state[125] + 5; ctr++)
								{
									digitImages[ctr] = null;
									state[153]--;
								}
								System.gc();
							}
							break modeSwitch;
						default:
							break modeSwitch;
					}

				// Stable
				case 10:
					switch (state[154])
					{
						case 0:
							addExitButton();
							if (state[154] != 0)
							{
								wrapText(state[18], 1, 0, "BUY!%%NEXT.");
								tmp[0] = actorData[0][3] + measureString("I'LL TAKE");
								tmp[1] = actorData[0][4] + 4;
								tmp[2] = actorData[0][4] + (fontImages[0].getHeight() + 1) + 4;

								buttonPositions[0] = tmp[1] << 16 | tmp[0];
								buttonPositions[1] = tmp[2] << 16 | tmp[0];
								cursorWorkValue = 131073;
								state[33] = 0;
								state[32] = 0;
								state[31] = 1;
								state[89] = -1;
								state[91] = 0;

								tmp[1] = packedState[4] >> 20;
								tmp[1]--;
								state[88] = 0;
								if (state[88] == tmp[1])
								{
									state[88]++;
								}
							}

							break modeSwitch;
						case 1:
							updateDialog();
							if (actionKey != 0 && state[91] == 2)
							{
								actionKey = 0;
								wrapText(state[18], 1, 0, "BUY!%%NEXT.");
								state[31] = 1;
								state[91] = 0;
							}
							if (actionKey != 0 && state[91] == 3)
							{
								actionKey = 0;
								state[91] = -1;
								backKey = 1;
								updateDialog();
							}
							tmp[15] = updateMenu();
							if (tmp[15] != 0)
							{
								switch (state[91])
								{
									case 0:
										if (state[33] == 0)
										{
											boolean canBuy = true;
											tmp[1] = packedState[4] >> 20;
											tmp[1]--;
											tmp[0] = wagonPrices[state[88]];
											if (tmp[1] != -1)
											{
												tmp[0] -= wagonTradeIn[tmp[1]];
												tmp[2] = wagonCapacities[tmp[1]] - countFreeSlots();
												if (tmp[2] >= wagonCapacities[state[88]])
												{
													canBuy = false;
												}
											}
											if (canBuy)
											{
												if ((packedState[4] & 0xFFFFF) >= tmp[0])
												{
													wrapText(state[18], 1, 0, "NO WAIT!%%BUY IT!");
													state[91] = 1;
													state[31] = 1;
												}
												else
												{
													wrapText(state[18], 1, 0, "I CAN'T AFFORD IT...");
													state[91] = 2;
												}
											}
											if (!canBuy)
											{
												wrapText(state[18], 1, 0, "I HAVE TOO MUCH CARGO.");
												state[91] = 2;
											}
										}
										if (state[33] == 1)
										{
											state[88]++;
											tmp[1] = packedState[4] >> 20;
											tmp[1]--;
											if (state[88] == tmp[1])
											{
												state[88]++;
											}
											if (state[88] >= 4)
											{
												state[88] = 0;
												if (state[88] == tmp[1])
												{
													state[88]++;
												}
											}
										}
										break;
									case 1:
										if (state[33] == 0)
										{
											wrapText(state[18], 1, 0, "BUY!%%NEXT.");
											state[31] = 1;
											state[91] = 0;
										}
										if (state[33] == 1)
										{
											tmp[1] = packedState[4] >> 20;
											tmp[1]--;
											tmp[0] = wagonPrices[state[88]];
											if (tmp[1] != -1)
											{
												tmp[0] -= wagonTradeIn[tmp[1]];
											}
											tmp[2] = packedState[4] & 0xFFFFF;
											tmp[2] -= tmp[0];
											packedState[4] &= ~0xFFFFF;
											packedState[4] |= tmp[2];
											state[8] = 1;
											state[91] = 3;
											wrapText(-1, 0, 0, "YOU'VE GOT YOURSELF A DEAL!");
											if (state[144] != -1)
											{
												state[144] = 1;
											}
											tmp[0] = state[88] + 1;
											packedState[4] &= 0xFFFFF;
											packedState[4] |= tmp[0] << 20;
										}
										break;
									default:
										break;
								}
							}
							break modeSwitch;
						case 2:
							resetDialog();
							break modeSwitch;
						default:
							break modeSwitch;
					}

				// In-game menu
				case 11:
					switch (state[154])
					{
						case 0:
							state[132] = 0;
							if (state[128] == 0)
							{
								gameMenuItems[0] = "GAME MENU";
								gameMenuItems[1] = " ";
								state[128] += 2;
								if (state[94] >= 0)
								{
									gameMenuItems[state[128]] = "MAIL TO";
									if (state[94] >= 0 && state[94] <= 7)
									{
										gameMenuItems[state[128] + 1] = townNames[state[94]] + ".";
									}
									state[128] += 2;
								}
								if (state[124] == 1)
								{
									gameMenuItems[state[128]] = "PACKAGE TO";
									if (state[122] >= 0 && state[122] <= 7)
									{
										gameMenuItems[state[128] + 1] = townNames[state[122]] + ".";
									}
									state[128] += 2;
								}
								if (state[121] == 1)
								{
									gameMenuItems[state[128]] = "PASSENGERS TO";
									if (state[118] >= 0 && state[118] <= 7)
									{
										gameMenuItems[state[128] + 1] = townNames[state[118]] + ".";
									}
									state[128] += 2;
								}
								if (bountyActive)
								{
									gameMenuItems[state[128]] = "BOUNTY SEEN IN";
									if (state[96] - 1 >= 0 && state[96] - 1 <= 7)
									{
										gameMenuItems[state[128] + 1] = townNames[bountyTownIndex[state[96] - 1]] + ".";
									}
									state[128] += 2;
								}
								if (state[128] == 2)
								{
									gameMenuItems[state[128]] = "NO MISSIONS";
									state[128]++;
								}
								gameMenuItems[state[128]] = " ";
								state[128]++;
								if (MusicPlayer.enabled)
								{
									gameMenuItems[state[128]] = "SOUND OFF";
								}
								else
								{
									gameMenuItems[state[128]] = "SOUND ON";
								}
								state[128]++;
								menuItemCount++;
								gameMenuItems[state[128]] = "SAVE AND CONTINUE";
								state[128]++;
								gameMenuItems[state[128]] = "CONTINUE PLAYING";
								state[128]++;
								gameMenuItems[state[128]] = "QUIT";
								state[128]++;
								menuItemCount += 3;
							}
							tmp[1] = (fontImages[0].getHeight() + 2) * (state[128] + 1);
							if (state[156] == 2)
							{
								tmp[0] = 160 - tmp[1] >> 1;
							}
							else
							{
								tmp[0] = actorData[1][6] + (144 - actorData[0][6] - tmp[1] >> 1);
							}
							updatePosition(2 | tmp[0] << 16, 0x7C | tmp[1] << 16, 2);
							if (actorData[2][2] == 2)
							{
								tmp[0] = actorData[2][3] + 4;
								tmp[1] = actorData[2][4] + 4 + (state[128] - menuItemCount) * (fontImages[0].getHeight() + 2);
								for (int ctr = 0; ctr < buttonPositions.length; ctr++)
								{
									buttonPositions[ctr] = -1;
								}
								for (int ctr = 0; ctr < menuItemCount; ctr++)
								{
									buttonPositions[ctr] = tmp[0] | tmp[1] << 16;
									tmp[1] += fontImages[0].getHeight() + 2;
								}
								cursorWorkValue = 1 | menuItemCount << 16;
								state[33] = 0;
								state[31] = 1;
								state[154]++;
							}
							state[129] = 1;
							break modeSwitch;
						case 1:
							if (hintsEnabled && updateHints(17) == 0)
							{
								state[132] = -1;
							}
							if (backKey != 0)
							{
								backKey = 0;
								state[154] = 2;
								updateActor(2);
								actorData[2][2] = 3;
								break modeSwitch;
							}
							tmp[15] = updateMenu();
							if (tmp[15] != 0)
							{
								switch (state[33])
								{
									case 0:
										MusicPlayer.enabled = !MusicPlayer.enabled;
										if (MusicPlayer.enabled)
										{
											if (state[156] == 2)
											{
												music.playMidi("/map", -1);
											}
											else
											{
												music.playMidi("/town", -1);
											}
										}
										else
										{
											music.stopMusic();
										}
										gameMenuItems[state[128] - 4] = MusicPlayer.enabled ? "SOUND OFF" : "SOUND ON";
										state[129] = 1;
										state[31] = 1;
										break;
									case 1:
										saveGame();
										backKey = 0;
										state[154] = 2;
										updateActor(2);
										actorData[2][2] = 3;
										break;
									case 2:
										backKey = 0;
										state[154] = 2;
										updateActor(2);
										actorData[2][2] = 3;
										break;
									case 3:
										busy2 = true;
										midlet.quit();
										break;
									default:
										break;
								}
							}

							break modeSwitch;
						case 2:
							menuItemCount = 0;
							updateActor(2);
							if (state[156] == 2)
							{
								state[6] = 255;
								state[7] = 255;
								state[16] = 1;
								if (actorData[2][2] == 4)
								{
									for (int ctr = 0; ctr < buttonPositions.length; ctr++)
									{
										buttonPositions[ctr] = -1;
									}
									state[33] = state[32] = 0;
									actorData[2][2] = 0;
									state[128] = 0;
									state[156] = 2;
									state[157] = 2;
									state[155] = 2;
									state[154] = 1;
								}
							}
							if (state[156] == 5)
							{
								state[128] = 0;
								for (int ctr = 0; ctr < buttonPositions.length; ctr++)
								{
									buttonPositions[ctr] = -1;
								}
								state[156] = 11;
								state[157] = 5;
								state[155] = 5;
								state[154] = 0;
							}
							state[132] = 0;
							break modeSwitch;
						default:
							break modeSwitch;
					}

				// Logo splash screen
				case 12:
					switch (state[154])
					{
						case 0:
							if (logo == null)
							{
								boolean storeExists = openStore("wwtopt");
								if (!storeExists)
								{
									MusicPlayer.enabled = true;
									saveRecord(Integer.toString(1));
								}
								else
								{
									tmp[0] = Integer.parseInt(readRecord(1));
									MusicPlayer.enabled = tmp[0] != 0;
								}
								closeStore();
								if (MusicPlayer.enabled)
								{
									music.playMidi("/title", -1);
									mainMenuItems[2] = "SOUND OFF";
								}
								else
								{
									mainMenuItems[2] = "SOUND ON";
								}
								try
								{
									logo = Image.createImage("/logo.png");
								}
								catch (IOException ioe)
								{
								}
							}
							state[154] = 1;
							break modeSwitch;
						case 1:
							state[132] += state[3] >> 3;
							if (state[132] >= 500)
							{
								state[132] = 0;
								logo = null;
								System.gc();
								state[154] = 0;
								state[157] = 1;
								PakReader.packPath = "/font";
								loadGlyphs("font", 0, 31);
								controller.releasePacks(15);
								PakReader.packPath = "/numerics";
								state[83] = loadFrames("numbers", 0, 12);
								controller.releasePacks(15);
							}
							break modeSwitch;
						default:
							break modeSwitch;
					}

				// New game introduction and character choice
				case 13:
					switch (state[154])
					{
						case 0:
							updatePosition(2097168, 6291552, 2);
							if (actorData[2][2] == 2)
							{
								state[154] = 1;
								state[135] = 1;
							}
							break modeSwitch;
						case 1:
							if (updateHints(17) == 0)
							{
								state[132] = -1;
							}
							if (backKey != 0)
							{
								backKey = 0;
								state[155] = 1;
								state[154] = 2;
							}
							if (state[4] == 0)
							{
								wrapText(-1, 0, 2, "YOU HAVE ONE YEAR TO COME UP WITH $100000 TO PAY BACK YOUR FAMILY'S LOAN, OR YOU WILL SPEND THE REST OF YOUR LIFE WORKING IT OFF IN THE COAL MINES!");
							}
							if (state[4] == 1)
							{
								tmp[15] = updateMenu();
								if (tmp[15] != 0)
								{
									difficulty = (byte)state[33];
									state[154] = 2;
									state[155] = 0;
								}
							}
							if (actionKey == 0 && confirmPressed == 0)
							{
								break modeSwitch;
							}
							upKey = downKey = rightKey = leftKey = actionKey = 0;
							confirmPressed = 0;
							backKey = 0;
							state[4] = 1;
							state[135] = 1;
							state[31] = 1;
							for (int ctr = 0; ctr < buttonPositions.length; ctr++)
							{
								buttonPositions[ctr] = -1;
							}
							tmp[0] = 128 - measureString("COWBOY     COWGIRL") >> 1;
							tmp[1] = 160 - fontImages[0].getHeight() >> 1;
							buttonPositions[0] = (tmp[0] - 8) | (tmp[1] - 1) << 16;
							tmp[0] += measureString("COWBOY     ");
							buttonPositions[1] = (tmp[0] - 8) | (tmp[1] - 1) << 16;
							cursorWorkValue = 65538;
							break modeSwitch;
						case 2:
						{
							if (state[155] != 1)
							{
								state[9] = 1;
								state[8] = state[9];
								state[10] = state[9];
								lookupTable[state[9]] |= 0x2000000;
								state[51] = 1;
								packedState = new int[5];
								packedState[0] = costTable[1] | 0x8000000;
								packedState[1] = 0;
								packedState[4] = 210;
								state[138] = 0;
								state[139] = 1;
								state[144] = 0;
								saveGame();
							}
							for (int ctr2 = 0; ctr2 < buttonPositions.length; ctr2++)
							{
								buttonPositions[ctr2] = -1;
							}
							actorData[2][2] = 0;
							actorData[2][5] = actorData[2][6] = 0;
							actorData[2][3] = actorData[2][3] = 0;
							actorData[2][1] = 0;
							fled = true;
							state[132] = 0;
							state[133] = 0;
							state[135] = 0;
							state[4] = 0;
							state[157] = state[155];
							state[154] = 0;
							break modeSwitch;
						}
						default:
							break modeSwitch;
					}

				// Ending and credits
				case 14:
					switch (state[154])
					{
						case 0:
						{
							if (fading)
							{
								state[36] += state[3] << 2;
								break modeSwitch;
							}

							state[141] = 1310720;
							state[143] = 17;
							String[] creditstext = new String[state[143]];
							if ((packedState[4] & 0xFFFFF) >= 100000)
							{
								creditstext[0] = "CONGRATULATIONS!";
								creditstext[1] = "YOU MANAGED TO COME UP";
								creditstext[2] = "WITH THE MONEY AND";
								creditstext[3] = "YOU CAN SPEND THE REST";
								creditstext[4] = "OF YOUR LIFE IN PEACE...";
							}
							else
							{
								creditstext[0] = "OH NO!";
								creditstext[1] = "YOU FAILED, AND WILL BE";
								creditstext[2] = "FORCED TO WORK OF YOUR";
								creditstext[3] = "DEBT IN THE COLE MINES!";
								creditstext[4] = " ";
							}
							creditstext[5] = " ";
							creditstext[6] = "CREDITS";
							creditstext[7] = "PROGRAMMING";
							creditstext[8] = "SAM RIVERS";
							creditstext[9] = "GRAPHICS";
							creditstext[10] = "DANA MOORE";
							creditstext[11] = "MUSIC";
							creditstext[12] = "CHRIS LANE";
							creditstext[13] = "AND";
							creditstext[14] = "PAT HOLLOWAY";
							creditstext[15] = "STUDIO LOGO BY";
							creditstext[16] = "ROBIN ASHFORD";

							// Render each credits line into its own image
							state[142] = state[130] + 3;
							tmp[1] = 0;
							for (int ctr = state[142]; ctr < state[142] + creditstext.length; ctr++)
							{
								digitImages[ctr] = Image.createImage(measureString(creditstext[tmp[1]]), fontImages[0].getHeight());
								Graphics g = digitImages[ctr].getGraphics();
								g.setColor(0x000000);
								g.fillRect(0, 0, digitImages[ctr].getWidth(), digitImages[ctr].getHeight());
								drawString(creditstext[tmp[1]], 0, 0, g);
								tmp[1]++;
							}

							System.gc();
							state[154] = 1;
							break modeSwitch;
						}
						case 1:
							state[141] -= state[3] << 3;
							if (state[141] >> 13 < -state[143] * (fontImages[0].getHeight() + 3))
							{
								state[154] = 2;
							}
							break modeSwitch;
						case 2:
							for (int ctr = state[142]; ctr < state[142] + state[143]; ctr++)
							{
								digitImages[ctr] = null;
							}
							System.gc();
							try
							{
								RecordStore.deleteRecordStore("western");
							}
							catch (RecordStoreException e)
							{
							}
							busy2 = true;
							midlet.quit();
							break modeSwitch;
						default:
							break modeSwitch;
					}

				// Help pages
				case 15:
					switch (state[154])
					{
						case 0:
							state[156] = 15;
							updatePosition(2621448, 5242992, 0);
							if (actorData[0][2] == 2)
							{
								state[154] = 1;
								state[135] = 1;
								state[132] = 0;
								state[133] = 0;
							}
							tmp[10] = 0;
							break modeSwitch;

						case 1:
							if (updateHints(16) == 0)
							{
								state[132] = -1;
							}
							if (backKey != 0)
							{
								backKey = 0;
								upKey = downKey = rightKey = leftKey = actionKey = 0;
								confirmPressed = 0;
								state[155] = 1;
								state[154] = 2;
							}

							wrapText(-1, 0, 0, helpPages[tmp[10]]);

							if (actionKey != 0)
							{
								actionKey = 0;
								confirmPressed = 0;
								tmp[0] = stepScroll();
								fled = true;
								if (tmp[0] == 0)
								{
									tmp[10]++;
								}

								if (tmp[10] == helpPages.length)
								{
									state[155] = 1;
									state[154] = 2;
								}
							}
							break modeSwitch;

						case 2:
						{
							for (int ctr = 0; ctr < buttonPositions.length; ctr++)
							{
								buttonPositions[ctr] = -1;
							}
							actorData[2][2] = 0;
							actorData[2][5] = actorData[2][6] = 0;
							actorData[2][3] = actorData[2][3] = 0;
							actorData[2][1] = 0;
							fled = true;
							state[132] = 0;
							state[133] = 0;
							state[135] = 0;
							state[157] = state[155];
							state[154] = 0;
							break modeSwitch;
						}

						default:
							break modeSwitch;
					}

				default:
					break;
			}

			paint(graphics);
			flushGraphics();

			frameTime = System.currentTimeMillis() - frameStartTime;
			if (frameTime < 50)
			{
				try
				{
					Thread.sleep(50 - frameTime);
				}
				catch (InterruptedException e)
				{
				}
			}
			else
			{
				Thread.yield();
			}
			state[3] = (int)(System.currentTimeMillis() - frameStartTime) << 3;
		}
	}
}
