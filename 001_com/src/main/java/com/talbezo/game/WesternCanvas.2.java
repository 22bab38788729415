package com.talbezo.game;

import com.ixtenor.rentero.PakLoader;
import com.ixtenor.rentero.SoundManager;

import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class WesternCanvas extends GameCanvas implements Runnable {

	static boolean ready = false;
	public static int viewX;
	public static int viewY;
	public static int viewWidth;
	public static int viewHeight;
	static byte[] recordData;
	static byte[] mapData;
	static byte[] slotData;
	static Display display;
	public static Graphics screenGraphics;
	static boolean hasSaveGame;
	static RecordStore recordStore;
	static Random random = new Random();
	static byte backKey;
	static byte upKey;
	static byte downKey;
	static byte leftKey;
	static byte rightKey;
	static byte fireKey;
	static byte anyKeyDown;
	static int[] state;
	static int[] scratch;
	static GameMIDlet midlet;
	static PakLoader chunkLoader;
	static int loadMark;
	static int fightTimer;
	static SoundManager engine;
	static Image[] sprites;
	static Image[] textImages;
	long frameStart;
	long frameTime;
	static boolean fadingOut;
	static boolean fading;
	static int[][] actorStates;
	static int[] menuPositions;
	static int buttonMask;
	boolean paintPending;
	boolean firstLoad = true;

	static Image backBuffer;

	static byte storeMode;
	static byte battleState;
	static boolean inBattle;
	static byte menuState;
	static int[] flags;
	static final String[] townNames = { "AMITYVILLE", "BEAVER TOWN", "HOBO TREE", "FORT DESOLATION",
			"DYNAMITE HOLLOW", "SIX GUN FALLS", "REDRUM CITY", "WHISKYVILLE" };
	static int[] routePoints;
	static final String[] duelTaunts = { "GIVE ME YOUR BEST SHOT!", "HAHA!", "OOH, I'M SOOO SCARED!" };
	static byte difficulty = 1;
	static int savedChoice = 0;
	static boolean bountyPosted = false;
	static int tradeMode;
	static int menuItemCount;
	static boolean bountyImageLoaded = false;
	static StringBuffer displayedText;
	static boolean dialogOpen;
	static int[] crewHealth;
	static int[] healths = { 0, 100, 100, 100, 10, 15, 20, 20, 30, 0 };
	static int[][] grid;
	static int[] enemyStates;
	static int[] bounty;
	static final String[] locations = { "GENERAL STORE", "SHERIFF'S OFFICE", "SALOON", "GUN SMITH", "STABLE",
			"LEAVE TOWN" };
	static final byte[] buildingSlots = { 0, 1, 2, 1, 0 };
	static int[] animState;
	static int[] bountyTargets;
	static String newsText;
	static String clerkLine;
	static String idleLine;
	static String dateText;
	static String passengerMessage;
	static String deliveryRequest;
	static final int[] costs = { 50, 80, 300, 600, 1000, 2000, 4000 };
	static final String[] blankLines = { " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ",
			" ", " " };
	static boolean menuEnabled = true;
	static final String[] mainMenuItems = { "NEW GAME", "CONTINUE", "SOUND OFF", "HELP", "QUIT" };
	static final short[] baseCosts = { 500, 250, 140, 120, 90, 75, 50, 10 };
	static short[] buyPrices = { 700, 500, 200, 120, 90, 75, 50, 10 };
	static short[] buyPrices2 = { 500, 250, 140, 120, 90, 75, 50, 10 };
	static String lastMessage;
	static int[] gameData;
	static final int[] capacities = { 2, 6, 12, 16 };
	static final int[] cityLimits = { 160, 2000, 4800, 8000 };
	static final int[] bankLimits = { 65, 1200, 2100, 3900 };

	public final void run() {
		state[3] = 800;

		frameStart = 0L;
		frameTime = 0L;

		int i = 0;
		while (true) {
			frameStart = System.currentTimeMillis();

			switch (state[157]) {

			case 0: // load the hero graphics

				PakLoader.currentPath = "/permanent.pak";
				PakLoader.repaintOnLoad = false;
				state[159] = 10;

				if (difficulty == 0) {
					state[18] = loadImages("goodguy", 0, 4);
					state[19] = loadImages("goodgirl", 0, 4);
					state[20] = state[19];
					state[53] = loadImages("guysprite", 0, 4);
					state[54] = loadImages("girlsprite", 0, 4);
					state[55] = state[54];
				} else {
					state[18] = loadImages("goodgirl", 0, 4);
					state[19] = loadImages("goodguy", 0, 4);
					state[20] = state[19];
					state[53] = loadImages("girlsprite", 0, 4);
					state[54] = loadImages("guysprite", 0, 4);
					state[55] = state[54];
				}

				state[146] = loadImages("sweat", 0, 1);
				chunkLoader.release(15);

				if (state[121] == 0) {
					state[118] = -1;
				}
				passengerMessage = new String();

				if (state[124] == 0) {
					state[122] = -1;
				}
				deliveryRequest = new String();

				animState = new int[7];
				animState[2] = 0;
				animState[5] = 0;
				animState[6] = 0;
				animState[0] = 140;
				animState[1] = 22;
				animState[3] = 136;
				animState[4] = 132;

				state[107] = -1;

				state[157] = state[155] = 5;
				break;

			case 1:

				switch (state[154]) {

				case 0:

					PakLoader.repaintOnLoad = true;

					if (firstLoad) { // only loaded during the first load
						PakLoader.currentPath = "/permanent.pak";

						PakLoader.loadedCount = 8000;

						state[30] = loadImages("pointer", 0, 2);
						state[0] = loadImages("mapdot", 0, 3); // map dots
						state[12] = loadImages("movedot", 0, 1);
						state[85] = loadImages("shopico", 0, 11); // shop icons
						state[84] = loadImages("slot", 0, 2);
						state[17] = loadImages("tbtiles", 0, 6); // text box
																	// tiles
						state[130] = loadImages("btns", 0, 3);
						state[92] = loadImages("smoke", 0, 2); // smoke
																// frames
						state[93] = loadImages("tail", 0, 3);
						chunkLoader.release(15);

						firstLoad = false;
					} else {
						PakLoader.loadedCount = 5900;
					}

					if (state[156] != 15) {
						PakLoader.currentPath = "/menu.pak";

						state[134] = loadImages("menu", 0, 8); // title screen
																// images
						chunkLoader.release(15);
					}

					state[135] = 255;
					state[154] = 1;

					state[156] = 1;

					fadingOut = false;
					state[137] = -1;

					hasSaveGame = openRecordStore("western");
					closeRecordStore();

					if (hasSaveGame == true) {
						state[136] = 1;
					}

					state[96] = -1;
					bountyTargets = new int[5];

					for (int i2 = 0; i2 < 5; i2++) {
						bountyTargets[i2] = -1;
					}
					break;

				case 1:
					if (computeScrollStep(1) == 0) {
						state[132] = -1;
					}

					if (anyKeyDown != 0) {
						anyKeyDown = 0;

						if (leftKey != 0) {
							leftKey = 0;

							state[136] -= 1;

							// skip "continue" when there is no saved game
							if (hasSaveGame == false
									&& state[136] == 1) {
								state[136] -= 1;
							}

							if (state[136] < 0) {
								state[136] = mainMenuItems.length - 1;
							}
						}
						if (rightKey != 0) {
							rightKey = 0;

							state[136] += 1;

							if (hasSaveGame == false
									&& state[136] == 1) {
								state[136] += 1;
							}

							if (state[136] == mainMenuItems.length) {
								state[136] = 0;
							}
						}
					}

					if (fireKey != 0) {
						switch (state[136]) {
						case 0: // new game
							state[156] = 0;
							state[155] = 13;
							state[154] = 2;
							break;
						case 1: // continue
							loadGame();
							state[156] = 0;
							state[144] = -1;
							state[155] = 0;
							state[154] = 2;
							break;
						case 2: // toggle music
							SoundManager.soundOn = !SoundManager.soundOn;

							if (SoundManager.soundOn == true) {
								engine.play("/title", -1);
								mainMenuItems[2] = "SOUND OFF";
							} else {
								mainMenuItems[2] = "SOUND ON";
								engine.stop();
							}

							state[137] = -1;
							try {
								RecordStore.deleteRecordStore("wwtopt");
							} catch (RecordStoreException e) {
							}
							openRecordStore("wwtopt");

							if (SoundManager.soundOn == true) {
								addRecord(Integer.toString(1));
							} else {
								addRecord(Integer.toString(0));
							}

							closeRecordStore();
							break;
						case 3: // help
							state[155] = 15;
							state[154] = 2;
							break;
						case 4: // quit
							ready = true;
							midlet.exit();
							break;
						}
						fireKey = 0;
					}
					break;

				case 2:

					if (state[155] != 15) {
						for (int i2 = state[134]; i2 < state[134] + 8; i2++) {
							sprites[i2] = null;
							state[153] -= 1;
						}
						System.gc();
					}

					state[154] = 0;
					state[157] = state[155];
					state[135] = 1;
					break;
				}
				break;

			case 2:
				switch (state[154]) {

				case 0:
					PakLoader.currentPath = "/worldmap.pak";

					PakLoader.repaintOnLoad = true;

					state[51] = gameData[0] >> 27; // number of people on board

					scratch[0] = gameData[0] >> 16 & 0x1;
					scratch[1] = gameData[0] >> 25 & 0x1;
					state[48] = scratch[0] | (scratch[1] << 8); // faces for crew

					PakLoader.loadedCount = 4650;
					loadMark = state[153];

					state[5] = loadImages("wmap", 0, 8); // map tiles

					fightTimer = state[153];

					chunkLoader.release(0);
					if (routePoints == null)
						routePoints = new int[44];
					state[6] = 255;
					state[140] = 1;

					engine.play("/map", -1);

					state[156] = 2;
					state[154] += 1;
					break;

				case 1:
					if (fadingOut == true) {
						state[36] += state[3] << 3;
						state[6] = 255;
						state[7] = 255;
						state[16] = 1;
						state[140] = 1;
					}

					if (menuEnabled == true && computeScrollStep(257) == 0) {
						state[132] = -1;
					}

					if (backKey != 0) {
						backKey = 0;
						state[155] = 11;
					}

					if (state[11] == 0
							&& (upKey == 1 || downKey == 1
									|| leftKey == 1 || rightKey == 1)) { // pick
																			// the
																			// nearest
																			// town
																			// in
																			// the
																			// pressed
																			// direction
						scratch[0] = flags.length; // number of towns
						scratch[1] = flags[state[9]] & 0xfff; // current
																// town x
						scratch[2] = (flags[state[9]] >> 12) & 0xfff; // current
																		// town y
						scratch[5] = 1024; // min distance
						scratch[6] = -1; // closest dot
						scratch[8] = 0;
						int i2 = 0;

						while (i2 == 0) {

							for (int j = 0; j < scratch[0]; j++) {
								if (j != state[9]) {
									scratch[3] = scratch[1]
											- (flags[j] & 0xfff);
									scratch[3] = (scratch[3] > 0) ? scratch[3]
											: -scratch[3];
									scratch[4] = scratch[2]
											- ((flags[j] >> 12) & 0xfff);
									scratch[4] = (scratch[4] > 0) ? scratch[4]
											: -scratch[4];

									if ((leftKey > 0 || rightKey > 0)
											&& (((flags[j] & 0xfff) < scratch[1] && leftKey > 0) || ((flags[j] & 0xfff) > scratch[1] && rightKey > 0))) {
										scratch[7] = roughLength(scratch[3],
												scratch[4]);

										if (scratch[7] < scratch[5]
												&& scratch[4] < (24 + (scratch[8] << 2))) {
											scratch[5] = scratch[7];
											scratch[6] = j;
											i2 = 1;
										}
									}

									if ((upKey > 0 || downKey > 0)
											&& (((flags[j] >> 12) & 0xfff) < scratch[2]
													&& upKey > 0 || ((flags[j] >> 12) & 0xfff) > scratch[2]
													&& downKey > 0)) {
										scratch[7] = roughLength(scratch[3],
												scratch[4]);

										if (scratch[7] < scratch[5]
												&& scratch[3] < (24 + (scratch[8] << 2))) {
											scratch[5] = scratch[7];
											scratch[6] = j;
											i2 = 1;
										}
									}
								}
							}

							scratch[8]++;

							if (scratch[8] > 64)
								i2 = 1;
						}

						if (scratch[6] != -1) {

							scratch[0] = flags[state[9]] & 0xfff;
							scratch[1] = (flags[state[9]] >> 12) & 0xfff;
							scratch[2] = flags[state[9]] >> 25;

							flags[state[9]] = scratch[0] | (scratch[1] << 12)
									| (scratch[2] << 25);

							flags[scratch[6]] = flags[scratch[6]]
									| (1 << 24);

							state[9] = scratch[6];
							scratch[7] = 0;

							scratch[7] = 22;

							scratch[2] = (scratch[1] - 22 - scratch[7]) / 22;
							scratch[3] = (scratch[1] - 0 - scratch[7]) / 22;

							state[6] |= 1 << scratch[2] | 1 << scratch[3];
							state[8] = scratch[6];
							state[7] = 255;
						}

						rightKey = 0;
						leftKey = 0;
						downKey = 0;
						upKey = 0;
					}

					if (fireKey > 0 && state[11] == 0) { // prepare
															// trip
						fireKey = 0;

						if (state[9] != state[10]) {
							scratch[0] = flags[state[10]] & 0xfff;
							scratch[1] = (flags[state[10]] >> 12) & 0xfff;
							scratch[2] = (flags[state[9]] & 0xfff);
							scratch[3] = (flags[state[9]] >> 12) & 0xfff;

							scratch[4] = scratch[2] - scratch[0]; // delta x
							scratch[5] = scratch[3] - scratch[1]; // delta y

							int distance = roughLength(scratch[4], scratch[5]);

							int speed = multiplyFixed(49152, divideFixed(1441792, 1048576));
							speed >>= 13;

							state[13] = distance / speed;
							scratch[0] <<= 13;
							scratch[1] <<= 13;

							scratch[4] = divideFixed(scratch[4] << 13,
									state[13] << 13);
							scratch[5] = divideFixed(scratch[5] << 13,
									state[13] << 13);

							for (int i2 = 0; i2 < (state[13] - 1); i2++) {
								scratch[0] += scratch[4];
								scratch[1] += scratch[5];

								// plot dots
								routePoints[i2] = (scratch[0] >> 13)
										| ((scratch[1] >> 13) << 16);
							}

							state[11] = 2;
						} else {
							state[155] = 5;

							for (int i2 = 0; i2 < menuPositions.length; i2++) {
								menuPositions[i2] = -1;
							}
						}
					}

					if (state[11] > 0 && fadingOut == false) { // move
																// along path
						state[15] += state[3] >> 3; // take tick count into
													// account
						if (state[15] >= (1000 / state[11])) {
							state[15] = 0;
							state[14] += 1;

							if ((state[14] & 1) != 0) {
								state[140] = 1;

								state[139] += 1; // day
								if (state[139] >= 31) {
									state[138] += 1; // month
									state[139] = 1;
								}

								if (state[138] == 12)
									state[155] = 14;

								scratch[14] = 0;

								if (state[51] > 1) { // more than one member
														// onboard
									state[114] -= 1;
									if (state[51] > 2) {
										state[115] -= 1;
										if (state[115] <= 0) {
											popSlot(3);
											state[155] = 4;
											state[113] = state[20];
											paintPending = false;
											break;
										}
									}

									if (state[114] <= 0) {
										popSlot(2);
										state[155] = 4;
										state[113] = state[19];
										paintPending = false;
										break;
									}
								}
							}

							state[107] = -1;

							scratch[0] = tileLayout[((routePoints[state[14]] >> 16) - 2) / 22][((routePoints[state[14]] & 0xffff) - 2) / 22] >> 4;
							scratch[0] &= 0x1fff;

							scratch[1] = random.nextInt();
							scratch[1] &= 0x1fff; // ambush roll against the
													// tile's risk rating

							if (scratch[1] < scratch[0]) {
								backKey = 0;
								fireKey = 0;
								rightKey = 0;
								leftKey = 0;
								downKey = 0;
								upKey = 0;
								anyKeyDown = 0;

								state[155] = 3;
								state[132] = -1;
								state[133] = 0;
							}

							// the bounty may show up on the last steps
							// before the town he was seen in
							if (state[96] == 1 && state[102] == 0
									&& state[9] == bountyTargets[state[96] - 1]) {
								scratch[0] = 1 + (random.nextInt() & 0x3);

								if (state[14] >= (state[13] - 1 - scratch[0])) {
									state[102] = 1;
									state[155] = 3;
								}
							}
						}

						if (state[14] == (state[13] - 1)) {
							state[14] = 0;
							state[11] = 0;
							state[15] = 0;

							if (state[96] != -1
									&& state[102] == 0
									&& state[9] == bountyTargets[state[96] - 1]) {
								state[96] -= 1;
							}

							state[6] = 255;
							state[7] = 255;
							state[8] = state[9];
							flags[state[9]] |= 1 << 25;
							flags[state[10]] &= 0xffffff;
							state[10] = state[9]; // update route starting
													// point
							state[155] = 5; // enter town

							for (int i2 = 0; i2 < menuPositions.length; i2++) {
								menuPositions[i2] = -1;
							}
						}
					}

					if (state[155] != state[157]) {
						state[154] = 2;
					}
					break;

				case 2: // remove stuff

					if (state[155] == 11) {
						state[156] = 2;
						state[157] = 11;
						state[154] = 0;
					}

					if (state[155] == 3) {
						state[156] = 2;
						state[157] = 3;
						state[154] = 0;
						break;
					}

					if (state[155] == 4) { // goodbye dialog
						scratch[0] = 157;

						scratch[1] = 40;

						if (!paintPending)
							moveSprite(((176 - scratch[0]) >> 1)
									| (((220 - scratch[1]) - 3) << 16), scratch[0]
									| (scratch[1] << 16), 0);

						if (actorStates[0][2] == 2) {
							if (!paintPending)
								dialogOpen = true;

							paintPending = true;
							state[22] = 0;
							wrapText(state[113],
									1,
									0,
									"MY WORK HERE IS DONE...");

							if (anyKeyDown != 0) {
								anyKeyDown = 0;
								actorStates[0][2] = 3;
							}
						}

						if (paintPending)
							updateEntity(0);

						if (actorStates[0][2] == 4) {
							actorStates[0][2] = 0;
							state[156] = 2;
							state[157] = 2;
							state[155] = 2;
							state[154] = 1;
						}
					}

					if (state[155] == 5) {
						state[156] = 2;

						switch (menuState) {
						case 0:
							scratch[0] = 157;
							scratch[1] = 40;

							moveSprite(((176 - scratch[0]) >> 1)
									| (((220 - scratch[1]) - 3) << 16), scratch[0]
									| (scratch[1] << 16), 0);

							if (actorStates[0][2] == 2) {
								menuState = 1;
								dialogOpen = true;
							}
							break;

						case 1: // bring up enter/leave menu

							state[22] = 0;
							wrapText(state[18],
									1,
									0,
									"ENTER.%%LEAVE.");

							if (menuPositions[0] == -1) {
								layoutPrompt("ENTER.", "LEAVE.");
								state[31] = 1;
							}

							scratch[0] = pollMenuChoice();

							if (scratch[0] != 0) {
								state[132] = 0;

								if (state[33] == 0) {
									state[154] = 0;
									state[157] = 5; // town
									state[155] = state[157];

									menuState = 0;

									// release the map tiles
									loadMark = state[5];
									fightTimer = state[5] + (4 << 1);

									for (int i2 = loadMark; i2 < fightTimer; i2++) {
										state[153] -= 1;
									}
									System.gc();

									fading = true;
									state[158] = 0;
									state[36] = 10;
									break;
								}
								if (state[33] == 1) {
									menuState = 2;
									actorStates[0][2] = 3;
									break;
								}
							}

							updateEntity(0);
							break;

						case 2:
							updateEntity(0);

							if (actorStates[0][2] == 4) {
								actorStates[0][2] = 0;
								menuPositions[0] = -1;
								menuState = 0;
								state[157] = 2;
								state[154] = 1;
								state[155] = state[157];
							}
							break;
						}
					}

					if (state[155] == 14) {
						for (int i2 = state[130] + 3; i2 < sprites.length; i2++) {
							sprites[i2] = null;
						}
						System.gc();

						for (int i2 = 0; i2 < 3; i2++) {
							for (int j = 0; j < actorStates[i2].length; j++) {
								actorStates[i2][j] = 0;
							}
						}

						fading = true;
						state[158] = 0;
						state[36] = 10;
						state[157] = state[155];
						state[154] = 0;
					}

					break;
				}
				break;

			case 3:

				switch (state[154]) {

				case 0: // load the bandit
					PakLoader.currentPath = "/battle.pak";
					PakLoader.repaintOnLoad = false;

					scratch[0] = random.nextInt() & 0x3; // type of
															// baddies
															// to load

					if (state[144] != -1) {
						scratch[0] = 0;
					}

					if (state[102] == 1) { // the bounty himself
						scratch[0] = state[101];
						healths[healths.length - 1] = 100 + (random
								.nextInt() & 0x7f);
					}

					state[38] = loadImages("bandits",
							scratch[0] * 4, 1);

					state[39] = scratch[0];
					state[50] = scratch[0];

					chunkLoader.release(0);

					state[22] = 0;
					state[24] = -1;

					state[154]++;
					break;

				case 1: // intro
					switch (battleState) {
					case 0: // wait for dialog to display
						scratch[0] = 157;

						scratch[1] = 40;

						moveSprite(((176 - scratch[0]) >> 1)
								| (((220 - scratch[1]) - 3) << 16), scratch[0]
								| (scratch[1] << 16), 0);

						if (actorStates[0][2] == 2)
							battleState = 1;
						break;

					case 1: // display intro dialog
						if (state[102] != 1) {
							wrapText(state[38], 0, 0, "GIVE UP THE GOODS!");
						} else {
							wrapText(state[38], 0, 0, "YOU'LL NEVER TAKE ME ALIVE!");
						}

						if (anyKeyDown != 0) {
							scratch[0] = advanceText();
							anyKeyDown = 0;
							fireKey = 0;
						} else
							scratch[0] = 1;

						if (scratch[0] == 0)
							battleState = 2;
						break;

					case 2: // view choice
						if (state[102] != 1) {
							wrapText(state[18], 1, 0, "FIGHT!%%GIVE IT UP.");
						} else {
							wrapText(state[18], 1, 0, "FIGHT!%%RUN AWAY.");
						}

						if (menuPositions[0] == -1) {
							layoutPrompt("FIGHT!", "GIVE IT UP.");
							state[31] = 1;
						}

						scratch[0] = pollMenuChoice();

						if (scratch[0] != 0) {
							if (state[33] == 0) {
								if (SoundManager.soundOn == true)
									engine.play("/fight", -1);

								battleState = 4;
								actorStates[0][2] = 6;
								break;
							}

							if (state[33] == 1) {
								battleState = 3;
							}
						}
						break;

					case 3: // give up

						if (state[102] != 1) {
							if (state[121] == 0)
								wrapText(-1,
										0,
										0,
										"THE BADGUYS GRABBED SOME OF YOUR CARGO.");
							else
								wrapText(-1,
										0,
										0,
										"THEY KIDNAPPED YOUR PASSENGERS AND STOLE YOUR CARGO!");
						} else {
							wrapText(-1, 0, 0, "YOUR BOUNTY RAN AWAY.");
							chooseRandomTowns();
						}

						if (anyKeyDown != 0 && actorStates[0][2] == 2) {
							scratch[0] = advanceText();

							if (scratch[0] == 0)
								actorStates[0][2] = 3;

							anyKeyDown = 0;
							fireKey = 0;

							if (state[102] != 1) {
								scratch[0] = 1 + (random.nextInt() & 0x3);

								for (int j = 0; j < scratch[0]; j++) {
									for (int i2 = 0; i2 < 16; i2++) {
										if (getItem(i2) < 9) {
											clearItem(i2);
											break;
										}
									}
								}

								state[124] = 0; // forget parcel
								paintPending = false;

								for (int i2 = 0; i2 < 16; i2++) {
									if (getItem(i2) == 9) { // throw parcel
															// out
										clearItem(i2);
										break;
									}
								}

								if (state[121] != 0) {
									paintPending = false;

									while (paintPending == false) {
										paintPending = true;

										for (int i2 = 0; i2 < 16; i2++) {
											if (getItem(i2) == 10) {
												paintPending = false;
												clearItem(i2);
											}
										}
									}

									state[121] = 0; // no more passengers
									state[120] = 0;
								}
							}
						}

						updateEntity(0);

						if (actorStates[0][2] == 4) {
							state[154] = 2;
						}
						break;

					case 4: // slide the dialog away and load the battle
						state[156] = 2;

						if (state[34] == 0) {
							state[35] = 0;
							state[36] = (int) (1.25f * 65536f);
							state[34] += 1;
							actorStates[0][2] = 5;
						}

						if (state[34] == 1) {
							state[35] += multiplyFixed(state[3],
									state[36]);
							state[36] += 16384;

							if (state[35] >> 13 > 92) {
								state[34] = 3;
							}
						}

						if (state[34] == 3) {
							state[156] = 3;
							state[153] -= 1;

							System.gc();

							// load sky, ground, graphics
							PakLoader.currentPath = "/battle.pak";
							PakLoader.repaintOnLoad = false;

							state[43] = state[14] & 0x1; // desert-left
															// or -right

							loadMark = state[153];

							state[41] = loadImages("desert",
									state[43] << 2, 4); // get desert

							state[42] = loadImages("horizon", 8 + state[43],
									1); // get sky

							scratch[1] = tileLayout[((routePoints[state[14]] >> 16) - 2) / 22][((routePoints[state[14]] & 0xffff) - 2) / 22];
							scratch[1] &= 0xf;

							if (state[43] == 1)
								scratch[1] += 4;

							state[45] = loadImages("horizon", scratch[1], 1);

							scratch[3] = state[39];

							state[38] = loadImages("bandits",
									scratch[3] << 2, 4); // get bad boy
							state[39] = loadImages("badsprites",
									scratch[3] << 2, 4);

							state[64] = loadImages("gunshot", 0, 8); // get
																		// shot
																		// effects

							fightTimer = state[153];

							chunkLoader.release(0);

							if (grid == null)
								grid = new int[4][8];

							for (int i2 = 0; i2 < 8; i2++) {
								grid[0][i2] = 0;
								grid[0][i2] |= (1 << 31);
							}

							// populate enemy grid

							for (int i2 = 1; i2 < 4; i2++) {
								for (int j = 0; j < 8; j++) {
									scratch[0] = 0;

									do {
										scratch[0] = random.nextInt() & 0x3; // slot
									} while (scratch[0] >= 3);

									grid[i2][j] = (1 + scratch[0]);

									grid[i2][j] |= (1 << 31);
								}
							}

							menuPositions[0] = -1;

							state[47] = 0; // select action mode

							// populate gun slots

							bounty[1] = 110;
							bounty[1] |= (((220 - actorStates[0][6] - 4) - 42 - 24) << 16);

							if (state[51] > 1) {
								bounty[2] = 132;
								bounty[2] |= (((220 - actorStates[0][6] - 4) - 22 - 22 - 22 - 22) << 16);

								bounty[3] = 132;
								bounty[3] |= (((220 - actorStates[0][6] - 4) - 22 - 22) << 16);
							}

							// determine the number of enemies

							scratch[0] = 0;

							do {
								scratch[0] = 1 + (random.nextInt() & 0x3);
							} while (scratch[0] == 4);

							int risk;
							int terrain;

							if ((((terrain = (risk = tileLayout[((routePoints[state[14]] >> 16) - 2) / 22][((routePoints[state[14]] & 0xffff) - 2) / 22] >> 4 & 0x1fff) >> 4) == 25600 || terrain == (1 << 14)))
									&& scratch[0] == 3) {
								scratch[0] = 2;
							}

							// one baddy in bounty-battles

							if (state[102] == 1) {
								scratch[0] = 1;
							}

							state[52] = scratch[0];

							for (int i2 = 4; i2 < state[52]; i2++) {
								bounty[i2] = 0;
							}

							if (enemyStates == null)
								enemyStates = new int[8];

							for (int i2 = 1; i2 <= 3; i2++)
								enemyStates[i2] = 0;
							for (int i2 = 4; i2 <= 6; i2++)
								enemyStates[i2] = 3;

							state[73] = 0; // reset target player
							state[70] = 0;
							state[60] = 0;

							bounty[4] = 44;
							bounty[4] |= (((220 - actorStates[0][6] - 4) - 42 - 24) << 16);
							enemyStates[4] = 0;

							if (state[52] > 1) {
								bounty[5] = 22;
								bounty[5] |= (((220 - actorStates[0][6] - 4) - 22 - 22 - 22 - 22) << 16);
								enemyStates[5] = 0;
							}

							if (state[52] > 2) {
								bounty[6] = 22;
								bounty[6] |= (((220 - actorStates[0][6] - 4) - 22 - 22) << 16);
								enemyStates[6] = enemyStates[5] = 0;
							}

							if (crewHealth == null)
								crewHealth = new int[8];

							crewHealth[1] = gameData[0] >> 0 & 0x7f;
							crewHealth[2] = gameData[0] >> 9 & 0x7f;
							crewHealth[3] = gameData[0] >> 17 & 0x7f;

							for (int i2 = 4; i2 <= 6; i2++) {
								crewHealth[i2] = healths[4 + state[50]];
							}

							if (state[102] == 1) {
								crewHealth[4] = healths[healths.length - 1];
							}

							state[59] = 0; // reset combat mode
							state[65] = -2; // say nothing
							battleState = 5; // fight
						}
						break;

					case 5: // battle

						if (state[34] == 3) {
							state[35] = ((220 - actorStates[0][6]) >> 1) << 13;
							state[36] = (int) (0.25f * 65536f);
							state[34] = 4;
						}

						if (state[34] == 4) {
							state[35] -= multiplyFixed(state[3],
									state[36]);

							state[36] += 16384;

							if (state[35] >> 13 > 0) {
								break;
							}
							state[34] = 0;
						}

						if (menuPositions[0] == -1 && state[59] == 0) { // bring
																		// up
																		// player
																		// attack
																		// menu
							state[33] = 0;
							state[32] = 0;
							wrapText(state[18], 1, 0, "ATTACK%%BRIBE");

							layoutPrompt("ATTACK", "BRIBE  ");
							state[31] = 1;
							state[58] = 1; // set choice cursor position
							state[59] = 1; // start with player
						}

						if (state[59] > 0 && state[59] < 4 && enemyStates[state[59]] == 0) {

							scratch[15] = pollMenuChoice();

							if (state[47] == 1) { // duel
								if (state[49] == 0) {
									if (crewHealth[state[71]] >= 10) {
										state[40] = 0;
										state[22] = 0;
										wrapText(state[38],
												0,
												0,
												duelTaunts[state[62]]);
									} else {
										state[40] = 3;
										wrapText(state[38], 0, 0, "...");
									}
								}

								if (state[49] == 1) {
									if (state[72] == 1) {
										wrapText(state[18], 1, 0, "HELP!");
									}
									if (state[72] == 2)
										wrapText(state[19], 1, 0, "HELP ME!");
									if (state[72] == 3)
										wrapText(state[20], 1, 0, "PLEASE!");
								}

								if (scratch[15] != 0) { // push the button?
									if (state[49] != 1)
										state[73] = state[33]; // remember which
																// player fired
									enemyStates[state[59]] = 1;
									state[56] = 1; // animate sprite
									state[31] = -1; // remove duel menu
								}
							}

							if (state[47] == 0) { // fight mode?
								if (scratch[15] != 0) { // push the button?
									if (state[33] == 1) { // bribe?
										state[47] = 2;

										for (int i2 = 0; i2 < menuPositions.length; i2++) {
											menuPositions[i2] = -1;
										}

										state[75] = 1;
									}

									if (state[33] == 0) { // attack?
										state[47] = 1;
										state[33] = state[73]; // restore
																// selected
																// player

										if (state[49] == 1)
											state[33] = 1;

										for (int i2 = 0; i2 < menuPositions.length; i2++) {
											menuPositions[i2] = -1;
										}

										if (state[49] == 0) {
											if (state[52] == 1)
												menuPositions[0] = (bounty[4] & 0xffff) + 22
														| (((bounty[4] >> 16) + 3) << 16);
											if (state[52] == 2) {
												menuPositions[0] = (bounty[5] & 0xffff) + 22
														| (((bounty[5] >> 16) + 3) << 16);
												menuPositions[1] = (bounty[4] & 0xffff) + 22
														| (((bounty[4] >> 16) + 3) << 16);
											}
											if (state[52] == 3) {
												menuPositions[0] = (bounty[5] & 0xffff) + 22
														| (((bounty[5] >> 16) + 3) << 16);
												menuPositions[1] = (bounty[4] & 0xffff) + 22
														| (((bounty[4] >> 16) + 3) << 16);
												menuPositions[2] = (bounty[6] & 0xffff) + 22
														| (((bounty[6] >> 16) + 3) << 16);
											}

											buttonMask = 1 | (state[52] << 16);
										}

										if (state[49] == 1) {
											state[70] = 1;
											state[60] = 0;

											if (state[51] == 2) {
												menuPositions[0] = (bounty[2] & 0xffff) - 4
														| ((((bounty[2] >> 16) + 3)) << 16);
												menuPositions[1] = (bounty[1] & 0xffff) - 4
														| ((((bounty[1] >> 16) + 3)) << 16);
											}
											if (state[51] == 3) {
												menuPositions[0] = (bounty[2] & 0xffff) - 4
														| ((((bounty[2] >> 16) + 3)) << 16);
												menuPositions[1] = (bounty[1] & 0xffff) - 4
														| ((((bounty[1] >> 16) + 3)) << 16);
												menuPositions[2] = (bounty[3] & 0xffff) - 4
														| ((((bounty[3] >> 16) + 3)) << 16);
											}

											buttonMask = 1 | (state[51] << 16);
										}

										state[31] = 1;
									}
								}
							}
						}

						if (state[75] != 0) {
							runBribeDialog();
						}

						if (state[59] >= 4) { // enemy ready for action
							{
								if (enemyStates[state[59]] == 0) {
									state[61] += state[3] >> 3;
								} else
									state[61] = 0;

								if (state[61] >= 500) {
									state[57] = 1; // animate sprite
									enemyStates[state[59]] = 1; // fire
									state[61] = 0;
								}
							}
						}

						switch (enemyStates[state[59]]) {

						case 1: // fire shot
							if (state[59] >= 4) { // enemy ready for action
								if (crewHealth[1] <= 0 && state[74] == 0) {
									state[74] = -1; // game over
									break;
								}

								if (state[63] == 0 && state[74] == 0) {
									scratch[0] = 0;

									// pick a living crew member as target
									while (scratch[0] == 0
											|| scratch[0] > state[51]) {
										scratch[0] = random.nextInt() & 0x7;
										if (scratch[0] != 0
												&& scratch[0] <= state[51]
												&& crewHealth[scratch[0]] <= 0)
											scratch[0] = 0;
									}

									state[63] = scratch[0];
									state[58] = state[63];
								}

								if (state[74] == 0)
									updateBattle(state[59],
											state[63]);
							}

							if (state[59] < 4) {
								if ((state[52] <= 1 && (state[52] != 1 || enemyStates[4] == 3))
										|| state[74] != 0)
									break;

								if (state[49] == 0)
									updateBattle(state[59],
											state[71]);

								if (state[49] == 1)
									updateBattle(state[59],
											state[72]);
							}
							break;

						case 3:
							selectNextAction();
							break;
						}

						if (state[59] <= 3 || state[74] == -1) {
							// check for victory

							scratch[0] = 0;

							for (int i2 = 4; i2 <= 6; i2++) {
								if (enemyStates[i2] != 3)
									scratch[0] += 1;
							}

							if (scratch[0] == 0 && state[74] == 0 || state[74] == 2 || state[74] == -1) {
								state[21] = 0;

								if (state[74] == 0) {
									if (state[102] == 0)
										wrapText(state[18], 1, 0,
												"VICTORY!");
									else {
										bountyPosted = false;
										wrapText(state[18], 1, 0,
												"YOU'RE GOING TO JAIL!");
										state[102] = 2;
									}
								}

								if (state[74] == 2)
									wrapText(state[18], 1, 0, "...");

								if (state[74] == -1) {
									dialogOpen = true;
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
							state[60] += state[3] >> 3;

						if (state[74] != 0 && state[60] >= 3000) {
							state[34] = 0;

							if (actorStates[0][1] > 1) {
								actorStates[0][2] = 4;
								actorStates[0][5] = actorStates[0][6] = 0;
								actorStates[0][3] = 0;
								actorStates[0][1] = 0;
							}

							battleState = 7;
						}
						break;

					case 6: // clean up
						for (int i2 = loadMark; i2 < fightTimer; i2++)
							if (sprites[i2] != null)
								state[153] -= 1;

						System.gc();

						if (!inBattle) {
							if (state[51] == 3 && crewHealth[3] <= 0)
								popSlot(3);
							if (state[51] == 2 && crewHealth[2] <= 0)
								popSlot(2);

							gameData[0] = 0;

							scratch[0] = state[48] & 0x1;
							scratch[1] = state[48] >> 8;

							gameData[0] = (crewHealth[1] << 0)
									| (crewHealth[2] << 9)
									| (scratch[0] << 16)
									| (crewHealth[3] << 17)
									| (scratch[1] << 25)
									| (state[51] << 27);
						} else
							inBattle = false;

						fadingOut = true;
						state[158] = 901120;
						state[36] = 10;

						PakLoader.repaintOnLoad = true;

						if (SoundManager.soundOn == true) {
							engine.play("/map", -1);
						}

						state[154] = 2; // return to map
						break;

					case 7: // slide the dialog away after the battle
						if (state[34] == 0) {
							state[35] = 0;
							state[36] = (int) (1.25f * 65536f);
							state[34] += 1;
							actorStates[0][2] = 5;
						}

						if (state[34] == 1) {
							state[24] = -1; // prevent dialog
							state[35] += multiplyFixed(state[3],
									state[36]);
							state[36] += 16384;

							if (state[35] >> 13 > 92) {

								if (crewHealth[1] > 0)
									battleState = 6;
								else {
									// game over

									battleState = 8;

									for (int i2 = 0; i2 < menuPositions.length; i2++) {
										menuPositions[i2] = -1;
									}

									scratch[0] = sprites[state[30]]
											.getWidth()
											* 2
											+ measureText("CONTINUE")
											+ measureText("QUIT")
											+ sprites[state[53]]
													.getWidth() * 2;

									scratch[1] = (176 - scratch[0]) >> 1;

									menuPositions[0] = scratch[1] - 8
											| ((220 - sprites[state[30]]
													.getHeight()) >> 1) << 16;
									scratch[1] += measureText("CONTINUE")
											+ sprites[state[53]]
													.getWidth();
									menuPositions[1] = scratch[1] - 4
											| ((220 - sprites[state[30]]
													.getHeight()) >> 1) << 16;

									buttonMask = (1 << 16)
											| 2;

									state[31] = 1;
									state[56] = 1;
								}

								state[34] = 0;
							}
						}
						break;

					case 8: // game over menu
						scratch[15] = pollMenuChoice();

						if (scratch[15] != 0) {
							switch (state[33]) {
							case 0: // continue from the saved game

								for (int i2 = 0; i2 < flags.length; i2++) {
									scratch[0] = flags[i2] & 0xfff;
									scratch[1] = (flags[i2] >> 12) & 0xfff;
									flags[i2] = 0;
									flags[i2] = scratch[0]
											| (scratch[1] << 12);
								}

								inBattle = true;
								loadGame();
								state[11] = 0;
								state[14] = 0;
								state[15] = 0;
								battleState = 6;
								state[132] = 0;
								break;
							case 1: // quit
								ready = true;
								midlet.exit();
								break;
							}
						}
						break;
					}

					if (state[23] != 0
							&& (state[21] == 2 || state[40] == 2 || state[21] == 3 || state[40] == 3)) { // blink
																											// cursor
						scratch[0] = state[22] & 0xffff;
						scratch[1] = (state[22] >> 16) & 0xffff;

						scratch[0] += state[3] >> 3;

						if (scratch[0] > 500) {
							scratch[0] = 0;
							scratch[1] = scratch[1] == 0 ? 1 : 0;

							state[26] = 1;
						}

						state[22] = 0;
						state[22] = scratch[0] | (scratch[1] << 16);
					}

					rightKey = 0;
					leftKey = 0;
					downKey = 0;
					upKey = 0;
					break;

				case 2:
					actorStates[0][2] = 0;
					menuPositions[0] = -1;
					battleState = 0;

					state[157] = 2;
					state[154] = 1;
					state[155] = state[157];

					state[40] = 0;
					state[21] = 0;
					state[32] = 0;
					state[33] = 0;
					state[74] = 0;

					if (state[156] == 2) {
						state[153] -= 1;

						System.gc();
					}
					break;
				}
				break;

			case 5:
				switch (state[154]) {
				case 0:

					if (fading) { // fade out
						state[36] += state[3] << 2;
						break;
					}

					tutorialTexts = null;

					if (state[156] == 2 || state[156] == 0) {
						if (state[144] > 0
								&& (state[9] != 4 || state[144] != 3))
							state[144] = -1;

						if (SoundManager.soundOn == true)
							engine.play("/town", -1);

						actorStates[0][2] = 0;
						actorStates[0][5] = actorStates[0][6] = 0;
						actorStates[0][3] = 0;
						actorStates[0][1] = 0;

						state[158] = 901120;
						state[36] = 10;

						PakLoader.currentPath = "/town.pak";

						PakLoader.repaintOnLoad = true;

						state[159] = 40;

						loadMark = state[153];

						PakLoader.loadedCount = 7050;
						state[78] = loadImages("town", 0, 7);
						state[81] = loadImages("townnav", 0, 8);

						state[87] = loadImages("wagons", 0, 4);

						fightTimer = state[153];

						chunkLoader.release(0);

						if (state[96] == -1) {
							state[101] = random.nextInt() & 0x3; // bounty
							state[103] = 100 * (1 + (random
									.nextInt() & 0x3f));
						}

						for (int i2 = 0; i2 < 8; i2++) {
							scratch[0] = baseCosts[i2] << 13;

							// generate randomness in the prices:

							scratch[1] = hitChancesHard[state[9]][i2];
							scratch[2] = hitChances[state[9]][i2];

							if (state[9] == state[108]) { // town named
															// in the
															// rumor
								for (int j = 0; j < 2; j++) {
									if (i2 == (state[109 + j] & 0xff)) {
										if (((state[109 + j] >> 30) & 0x1) == 0) { // price
																					// down
											scratch[1] -= 2048 + (random
													.nextInt() & 1023);
											scratch[2] = 512;
										} else { // price up
											scratch[2] = scratch[1]
													+ (2048 + (random
															.nextInt() & 1023));
											scratch[1] = scratch[2]
													+ 4096 + (random
															.nextInt() & 1023);
										}
									}
								}
							}

							buyPrices[i2] = (short) (multiplyFixed(
									scratch[0], scratch[1]) >> 13);

							buyPrices2[i2] = (short) (multiplyFixed(
									scratch[0], scratch[2]) >> 13);
						}

						if (state[121] == 0)
							buildRideRequest();

						if (state[121] == 1) {
							if (state[118] == state[9]) { // end
															// of
															// the
															// line
								passengerMessage = new StringBuffer(
										"YOU RECEIVED $").append(state[120])
										.append(" FOR TRANSPORTING PASSENGERS.")
										.toString();
							}
						}

						if (state[124] == 0) {
							buildDeliveryRequest();
						}

						if (state[124] == 1) {
							if (state[122] == state[9]) { // end
															// of
															// the
															// line
								deliveryRequest = new StringBuffer(
										"YOU RECEIVED $").append(state[123])
										.append(" FOR DELIVERING THE PACKAGE.")
										.toString();
							}
						}

						buildGunslingerOffer();
					}

					for (int i2 = 0; i2 < menuPositions.length; i2++) {
						menuPositions[i2] = -1;
					}

					state[8] = -1;

					scratch[0] = sprites[state[81]].getWidth();
					scratch[1] = sprites[state[81]].getHeight();

					menuPositions[0] = 22 + (22 - scratch[0]) / 2 | ((132 - (scratch[1] << 1)) << 16);
					menuPositions[1] = 44 + (22 - scratch[0]) / 2 | ((110 - scratch[1]) << 16);
					menuPositions[2] = (176 - scratch[0]) / 2 | ((110 - scratch[1] - 2) << 16);
					menuPositions[3] = 110 + scratch[0] / 2 | ((110 - scratch[1]) << 16);
					menuPositions[4] = 132 + (22 - scratch[0]) / 2 | ((132 - (scratch[1] << 1)) << 16);
					menuPositions[5] = (176 - scratch[0]) / 2 | ((154) << 16);

					if (state[156] != 2 && state[156] != 0) {
						state[33] = state[156] - 6;
						state[31] = 1;
					}

					buttonMask = (2 << 16) | 3;

					state[155] = state[157];
					state[154] = 1;

					if (state[144] != -1) {
						state[145] = 1;
					}
					break;

				case 1:
					if (state[156] == 11) { // back from the game menu

						updateEntity(2);
						actorStates[1][2] = 5;
						state[79] = 254;
						actorStates[0][2] = 5;

						if (actorStates[2][2] == 4) {
							state[33] = savedChoice;
							wrapText(state[18], 1, 0, locations[state[33]]);
							dialogOpen = true;
							state[31] = 1;
							actorStates[2][2] = 0;
							state[156] = 5;
							actorStates[1][2] = 2;
							state[8] = 1;
						} else
							break;
					}

					if (fadingOut == true) {
						state[36] += state[3] << 2;
						state[79] = 4095;
						break;
					}

					if (state[145] == 0 && computeScrollStep(257) == 0) {
						state[132] = -1;
					}

					if (actorStates[0][2] != 2) {
						scratch[0] = 172;
						scratch[1] = 40;

						moveSprite(((176 - scratch[0]) >> 1)
								| (((220 - scratch[1]) - 2) << 16), scratch[0]
								| (scratch[1] << 16), 0);

						moveSprite(2, 172 | (16 << 16), 1);
					}

					if (actorStates[0][2] == 2 && state[8] == -1) // greet user
																	// on
																	// entry
					{
						state[8] = 1;
						state[31] = 1;
						state[8] = 1;
					}

					boolean humans = false;

					if (state[121] != 0 && state[118] == state[9]) // end
																	// of
																	// the
																	// line
						humans = true;

					boolean parcel = false;

					if (state[124] != 0 && state[122] == state[9]) // end
																	// of
																	// the
																	// line
						parcel = true;

					boolean help = false;

					if (state[145] != 0)
						help = true;

					if (humans || parcel || help) {
						String message = passengerMessage;

						if (humans && parcel) {
							message += " " + deliveryRequest;
						}

						if (parcel && !humans)
							message = deliveryRequest;

						if (help)
							if (!humans && !parcel)
								message = helpTexts[state[144]];
							else
								message += helpTexts[state[144]];

						wrapText(-1, 0, 0, message);

						if (state[121] == 1) {
							if (humans) {
								if (state[121] != 0) {
									scratch[0] = gameData[4] & 0xfffff;
									scratch[0] += state[120];
									gameData[4] = (gameData[4] & ~0xfffff)
											| scratch[0];
									paintPending = false;
									while (paintPending == false) {
										paintPending = true;
										for (int i2 = 0; i2 < 16; i2++) {
											if (getItem(i2) == 10) { // throw
																		// out
																		// passenger
																		// and
																		// repeat
																		// loop
												paintPending = false;
												clearItem(i2);
											}
										}
									}

									state[121] = 2;
								}
							}
						}

						if (state[124] == 1) {
							if (parcel) {
								if (state[124] != 0) {
									scratch[0] = gameData[4] & 0xfffff;
									scratch[0] += state[123];
									gameData[4] = (gameData[4] & ~0xfffff)
											| scratch[0];

									for (int i2 = 0; i2 < 16; i2++) {
										if (getItem(i2) == 9) { // throw
																// parcel out
											clearItem(i2);
											break;
										}
									}

									state[124] = 2;
								}
							}
						}

						if (state[145] == 1) {
							if (help) {
								state[145] = 2;
							}
						}

						if (state[121] == 2 || state[124] == 2
								|| state[145] == 2) {
							if (anyKeyDown != 0) {
								downKey = 0;
								upKey = 0;
								rightKey = 0;
								leftKey = 0;
								anyKeyDown = 0;
								fireKey = 0;
								scratch[0] = advanceText();

								if (scratch[0] == 0) {
									state[8] = -1;

									if (parcel) {
										state[124] = 0;
										buildDeliveryRequest();
									}

									if (humans) {
										state[121] = 0;
										buildRideRequest();
									}

									if (help) {
										state[145] = 0;

										if (state[144] == 4)
											state[144] = -1;
									}
								}
							}
						}
					}

					if (parcel == false && humans == false && help == false) {
						if (backKey != 0) {
							backKey = 0;
							state[155] = 11;
						}

						scratch[15] = pollMenuChoice();

						if (state[145] == 0 && parcel == false && humans == false) {
							wrapText(state[18], 1, 0, locations[state[33]]);
						}

						savedChoice = state[33];
					} else
						scratch[15] = 0;

					if (scratch[15] != 0) {
						if (state[33] != 5)
							state[132] = 0;

						state[133] = 0;

						wrapText(-1, 0, 0, "");

						switch (state[33]) {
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
						case 5: // leave town

							state[155] = 2;

							if (state[144] == 2) {
								state[144] = 3;
							}
							fading = true;
							break;
						}
					}

					animState[2] += state[3] << 1;

					if (animState[2] >= 16384)
						animState[2] = 0;

					animState[6] += state[3] << 2;

					if (animState[6] >= 4096) {
						animState[6] = 0;
						animState[5] += 1;
						if (animState[5] >= buildingSlots.length - 1) {
							animState[5] = 0;
							animState[6] -= random.nextInt() & 0xffff;
						}
					}

					if (fading) {
						state[36] += state[3] << 3;
						break;
					}

					if (state[155] != state[157] && fading == false) {
						state[154] = 2;
					}
					break;

				case 2: // clean-up

					if (state[155] == 2) {
						for (int i2 = loadMark; i2 < fightTimer; i2++) {
							state[153] -= 1;
						}
						System.gc();

						for (int i2 = 0; i2 < 3; i2++) {
							for (int j = 0; j < actorStates[i2].length; j++) {
								actorStates[i2][j] = 0;
							}
						}

						state[8] = -1;

						if (state[94] == -2) {
							state[94] = -1;
						}

						if (state[118] == -2)
							state[118] = -1;

						if (state[122] == -2)
							state[122] = -1;

						if (state[102] == 0 && state[101] == -1)
							state[96] = -1;
					}

					for (int i2 = 0; i2 < menuPositions.length; i2++) {
						menuPositions[i2] = -1;
					}

					state[32] = state[33] = 0;
					actorStates[2][2] = 0;

					state[156] = state[157];

					state[157] = state[155];
					state[154] = 0;
					state[132] = 0;

					break;
				}
				break;

			case 6:

				switch (state[154]) {

				case 0: // general store
					drawBackButton();

					if (state[154] != 0) {
						System.gc();

						if (countEmptySlots() > 0) {
							storeMode = 0;

							scratch[0] = random.nextInt() & 0x7f;

							if (state[144] != -1)
								scratch[0] = 65;

							if (scratch[0] < 64 && state[94] == -1) { // offer
																		// mail
																		// delivery

								while (state[94] == state[9]
										|| state[94] == -1) {
									state[94] = random.nextInt() & 0x7;
								}

								state[95] = 100 + (10 * (random.nextInt() & 0x7)); // payment

								lastMessage = "  %%THERE'S SOME MAIL THAT NEEDS DELIVERY TO "
										+ townNames[state[94]]
										+ ". PAYMENT ON DELIVERY IS $"
										+ state[95] + ".";

								storeMode = 1;

								wrapText(-1, 0, 2, lastMessage);
							}
						}

						if (state[94] == state[9]) {
							storeMode = 2;

							lastMessage = "YOU RECEIVED $" + state[95]
									+ " FOR THE DELIVERY.";
						}
					}
					break;

				case 1:
					updateState();

					switch (storeMode) {

					case 0: // buy and sell goods
						if (menuPositions[0] == -1) {
							wrapText(-1, 0, 2, " ");

							if (actorStates[2][2] != 2)
								break;

							state[86] = 1;

							for (int i2 = 0; i2 < menuPositions.length; i2++) {
								menuPositions[i2] = -1;
							}

							scratch[0] = 120; // col 1
							scratch[1] = 132; // col 2
							scratch[2] = 14; // spacing between slots
							scratch[3] = 39; // y

							for (int i2 = 0; i2 < 16; i2 += 2) {
								menuPositions[i2] = scratch[0]
										| (scratch[3] << 16);
								menuPositions[i2 + 1] = scratch[1]
										| (scratch[3] << 16);
								scratch[3] += scratch[2];
							}

							buttonMask = (8 << 16) | 2;

							state[31] = 1;
							state[33] = 0;
							state[88] = 0;
							state[89] = -1;
						}

						if (displayedText.length() == "NO MORE ROOM!".length()
								&& anyKeyDown != 0) {
							displayedText.delete(0, displayedText.length());
							actorStates[0][2] = 5;
							state[89] = -1;
							fireKey = 0;
							downKey = 0;
							rightKey = 0;
							upKey = 0;
							leftKey = 0;
							anyKeyDown = 0;
						}

						scratch[15] = pollMenuChoice();

						if (scratch[15] != 0) {
							if (tradeMode == 0
									&& ((gameData[4] & 0xfffff) >= buyPrices[state[33] >> 1])) {
								scratch[14] = storeItem((state[33] >> 1) + 1);

								if (scratch[14] == -1) {
									wrapText(-1, 0, 0, "NO MORE ROOM!");
								} else {
									scratch[0] = gameData[4] & 0xfffff;
									scratch[0] -= buyPrices[state[33] >> 1];

									gameData[4] &= ~0xfffff;
									gameData[4] |= scratch[0];
									state[8] = 1;
									state[89] = -1;

									if (state[144] != -1)
										state[144] = 2;
								}
							}

							if (tradeMode == 1) {
								scratch[14] = (state[33] >> 1) + 1;

								for (int i2 = capacities[(gameData[4] >> 20) - 1] - 1; i2 > -1; i2--) {
									if (getItem(i2) == scratch[14]) {
										clearItem(i2);

										scratch[0] = gameData[4] & 0xfffff;
										scratch[0] += buyPrices2[state[33] >> 1];

										gameData[4] &= ~0xfffff;
										gameData[4] |= scratch[0];
										state[8] = 1;
										state[89] = -1;

										if (state[144] == 3)
											state[144] = 4;

										break;
									}
								}
							}
						}
						break;

					case 1: // mail delivery offer
						if (menuPositions[0] == -1) {
							layoutPrompt("DELIVER IT!", "NOT TODAY.");
						}

						wrapText(state[18], 1, 0, "DELIVER IT!%%NOT TODAY.");

						scratch[15] = pollMenuChoice();

						if (scratch[15] != 0) {
							switch (state[33]) {
							case 0: // take the mail
								storeItem(9);
								menuPositions[0] = -1;
								storeMode = 0;
								wrapText(-1, 0, 0, "");
								break;
							case 1: // not today
								state[94] = -2;
								menuPositions[0] = -1;
								storeMode = 0;
								wrapText(-1, 0, 0, "");
								break;
							}
						}
						break;

					case 2: // mail delivered
						wrapText(-1, 0, 0, lastMessage);

						if (anyKeyDown > 0) {
							anyKeyDown = 0;
							state[94] = -1;

							scratch[0] = gameData[4] & 0xfffff;
							scratch[0] += state[95];

							gameData[4] &= ~0xfffff;
							gameData[4] |= scratch[0];
							state[8] = 1;

							for (int i2 = 0; i2 < 16; i2++) {
								if (getItem(i2) == 9) {
									clearItem(i2);
									break;
								}
							}

							menuPositions[0] = -1;
							storeMode = 0;
							wrapText(-1, 0, 0, "");
						}
						break;
					}
					break;

				case 2: // freeing resources
					resetRound();

					if (state[154] != 2)
						System.gc();
					break;
				}
				break;

			case 7:

				switch (state[154]) {

				case 0: // sheriff's office
					drawBackButton();

					if (state[154] != 0) {
						System.gc();

						if (state[96] == -1) {
							PakLoader.repaintOnLoad = false;

							PakLoader.currentPath = "/town.pak";

							state[97] = loadImages("bountybg", 0, 1); // bg
							state[98] = loadImages("mugshots",
									state[101], 1); // mugshot
							state[99] = loadImages("bnames",
									state[101], 1); // outlaw
													// name
							state[100] = loadImages("bnumbers", 0, 10); // numbers
							bountyImageLoaded = true;

							chunkLoader.release(0);
						}

						lastMessage = null;

						if (state[96] == -1) {
							wrapText(state[18], 1, 0, "CATCH HIM!%%NOT TODAY.");
							layoutPrompt("CATCH HIM!", "NOT TODAY.");
							state[31] = 1;
						}

						if ((state[96] != -1 && state[102] != 2)
								|| state[101] == -1) {
							scratch[0] = actorStates[0][3]
									+ measureText("LEAVE ");
							scratch[1] = actorStates[0][4] + 4;

							menuPositions[0] = (scratch[1] << 16) | scratch[0];
							buttonMask = (1 << 16) | 1;

							wrapText(
									state[18],
									1,
									0,
									"LEAVE");
							state[31] = 1;

							if (state[101] != -1) {
								lastMessage = new String(
										new StringBuffer("YOU'RE ASKING ABOUT THE BOUNTY? THE RUMOUR IS, HE WAS LAST SEEN HEADED IN THE DIRECTION OF ").append(townNames[bountyTargets[state[96] - 1]])
												.append(".").toString());
							} else {
								lastMessage = "NO BOUNTYS AT THE MOMENT.";
							}
						}

						if (state[102] == 2) {
							scratch[0] = gameData[4] & 0xfffff;
							scratch[0] += state[103];

							gameData[4] &= ~0xfffff;
							gameData[4] |= scratch[0];

							state[8] = 1;

							lastMessage = new StringBuffer("YOU RECEIVED $")
									.append(state[103])
									.append(" FOR THE BOUNTY.").toString();
						}
					}
					break;

				case 1:
					updateState();

					if (anyKeyDown != 0 && state[96] != -1) {
						anyKeyDown = 0;
						backKey = 1;
						updateState();
					}

					if (state[96] == -1) {
						scratch[15] = pollMenuChoice();

						if (scratch[15] != 0) {
							switch (state[33]) {
							case 0: // catch him

								bountyPosted = true;
								chooseRandomTowns();

								if (lastMessage == null) {
									lastMessage = new String(
											new StringBuffer(
													"HE WAS LAST SEEN IN ").append(townNames[bountyTargets[state[96] - 1]])
													.append(".GO AND GET HIM!")
													.toString());
								}

								wrapText(-1, 0, 2, lastMessage);
								break;
							case 1: // not today
								backKey = 1;
								updateState();
								break;
							}
						}
					} else { // follow up message
						if (state[102] != 2) {
							wrapText(-1, 0, 2, lastMessage);
						}

						if (state[102] == 2) {
							wrapText(-1, 0, 0, lastMessage);
							state[102] = 0;
							state[101] = -1; // allocate new bounty
						}
					}
					break;

				case 2:
					resetRound();

					if (state[154] != 2) {
						if (bountyImageLoaded) {
							state[153] -= 3;

							for (int i2 = state[100]; i2 < state[100] + 10; i2++) {
								state[153] -= 1;
							}
							System.gc();
							bountyImageLoaded = false;
						}

						if (state[102] == 2) {
							state[96] = -1; // no bounty
							state[102] = 0; // not on a bounty
						}
					}
					break;
				}
				break;

			case 8:

				switch (state[154]) {

				case 0: // saloon
					drawBackButton();

					if (state[154] != 0) {
						System.gc();

						PakLoader.repaintOnLoad = false;

						PakLoader.currentPath = "/town.pak";

						state[106] = loadImages("barface", 0, 6); // graphics

						chunkLoader.release(0);

						initTalkMenu();

						state[31] = 1;

						if (state[108] != state[9]
								&& state[107] == -1) {
							state[107] = (random
									.nextInt() & 0x7);

							state[108] = -1;
							while (state[108] == state[9]
									|| state[108] == -1) {
								state[108] = (random
										.nextInt() & 0x7);
							}

							if (newsText == null)
								newsText = new String();

							newsText = new StringBuffer().append(
									rumors[state[107]]).append(townNames[state[108]]).append("...")
									.toString();

							state[109] = 0;
							state[110] = 0;

							// goods affected by the rumor: item index in the
							// low byte, bit 30 set for a price rise
							switch (state[107]) {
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
							}
						}

						if (state[108] == state[9])
							newsText = "NO NEWS TODAY...";
					}
					break;

				case 1:
					updateState();

					if (state[104] == 0) {
						scratch[15] = pollMenuChoice();
						if (scratch[15] != 0) {
							scratch[15] = 0;
							state[104] = 1;
						}
					}

					if (state[104] == 0)
						state[105] = state[33];

					switch (state[104]) {

					case 0: // greet

						switch (state[33]) {

						case 0: // news
							wrapText(state[106] + 3, 0, 0, "...");
							break;

						case 1: // get clerk

							wrapText(state[106] + 0 + (1 - difficulty), 0, 0,
									"... ");
							break;

						case 2: // heal in saloon
							wrapText(state[106] + 2, 0, 0, "...");
							break;

						case 3: // get passengers
							wrapText(state[106] + 4, 0, 0, "... ");
							break;

						case 4: // get delivery

							wrapText(state[106] + 5, 0, 0, "...  ");
							break;
						}
						break;

					case 1:

						switch (state[33]) {

						case 0: // news

							wrapText(state[106] + 3, 0, 0, newsText);
							if (anyKeyDown != 0 && backKey == 0) {
								anyKeyDown = 0;
								fireKey = 0;

								scratch[0] = advanceText();

								if (scratch[0] == 0) {
									rightKey = leftKey = upKey = downKey = anyKeyDown = 0;
									state[33] = state[105];
									state[104] = 0;
								}
							}
							break;

						case 1: // get worker
							if (state[51] < 3)
								wrapText(state[106] + 0 + (1 - difficulty), 0, 0, clerkLine);
							else
								wrapText(state[106] + 0 + (1 - difficulty), 0, 0, "PERHAPS I'LL WORK FOR YOU WHEN YOU DON'T HAVE SO MANY EMPLOYEES.");

							if (anyKeyDown != 0) {
								anyKeyDown = 0;
								fireKey = 0;
								scratch[0] = advanceText();

								if (scratch[0] == 0 && state[51] < 3)
								{
									if (state[116] == 1) { // recruit
									{
										if (difficulty == 0)
											wrapText(
													state[18],
													1,
													0,
													"HIRE HER!%%NOT TODAY.");
										else
											wrapText(
													state[18],
													1,
													0,
													"HIRE HIM!%%NOT TODAY.");
									}
										layoutPrompt("HIRE HIM!", "NOT TODAY.");
										state[104] = 2;
										state[116] = 0; // reset recruitment

										rightKey = leftKey = downKey = anyKeyDown = 0;
									}

									if (state[116] == 0) {
										clerkLine = dateText;
										state[116] = 1;
									}
								}

								if (scratch[0] == 0 && state[51] == 3)
									state[104] = 4;
							}
							break;

						case 2: // heal hero
							wrapText(state[106] + 2, 0, 0, "I CAN HEAL YOU HERE IN THE SALOON FOR $10.");
							if (anyKeyDown != 0) {
								scratch[0] = advanceText();

								fireKey = 0;
								anyKeyDown = 0;

								if (scratch[0] == 0) {
									state[104] = 5;
								}
							}
							break;

						case 3: // take passengers
							if (state[121] == 0)
								wrapText(state[106] + 4, 0, 0,
										passengerMessage);
							else
								wrapText(state[106] + 4, 0, 0,
										"TALK TO ME WHEN YOU DON'T HAVE ANY OTHER PASSENGERS ON BOARD");

							if (anyKeyDown != 0) {
								fireKey = 0;

								scratch[0] = advanceText();

								downKey = rightKey = leftKey = upKey = anyKeyDown = 0;

								if (scratch[0] == 0) {
									if (state[121] == 0) {
										wrapText(state[18], 1, 0, "DO IT!%%NOT TODAY.");
										layoutPrompt("DO IT!", "NOT TODAY.");
										state[104] = 6; // continue to
														// menu
									} else {
										initTalkMenu();
										state[33] = state[105];
										state[31] = 1;
										state[104] = 0;
									}
								}
							}
							break;

						case 4: // deliver parcel
							if (state[124] == 0) {
								wrapText(state[106] + 5, 0, 0,
										deliveryRequest);
							} else {
								wrapText(state[106] + 5, 0, 0,
										"LEAVE ME ALONE...");
							}

							if (anyKeyDown != 0) {
								scratch[0] = advanceText();

								fireKey = 0;
								downKey = rightKey = leftKey = upKey = anyKeyDown = 0;

								if (scratch[0] == 0) {
									if (state[124] == 0) {
										wrapText(state[18], 1, 0, "DO IT!%%NOT TODAY.");
										layoutPrompt("DO IT!", "NOT TODAY.");
										state[104] = 7;
									} else {
										initTalkMenu();
										state[33] = state[105];
										state[31] = 1;
										state[104] = 0;
									}
								}
							}

							break;
						}
						break;

					case 2:
						scratch[15] = pollMenuChoice();

						if (scratch[15] != 0) {
							switch (state[33]) {
							case 0: // hire clerk
								wrapText(state[18], 1, 0, "");
								state[104] = 3;
								break;
							case 1: // not today
								initTalkMenu();
								state[33] = state[105];
								state[31] = 1;
								state[104] = 0;
								clerkLine = idleLine;
								break;
							}
						}
						break;

					case 3: // choose the number of weeks to hire for
						int crewSlot = state[51] == 1 ? 0 : 1;

						if (upKey != 0) {
							if ((gameData[4] & 0xfffff) > (state[113] * ((state[114 + crewSlot] + 7) / 7))) {
								state[114 + crewSlot] += 7;
							}

							upKey = 0;
							dialogOpen = true;
						}

						if (downKey != 0) {
							if (state[114 + crewSlot] > 0)
								state[114 + crewSlot] -= 7;
							downKey = 0;
							dialogOpen = true;
						}

						if (fireKey != 0) {
							anyKeyDown = 0;
							fireKey = 0;

							if (state[114 + crewSlot] <= 0) {
								wrapText(state[18], 1, 0, "PERHAPS ANOTHER TIME.");
							} else {
								wrapText(state[18], 1, 0, "YOU'RE HIRED!");
								scratch[0] = gameData[4] & 0xfffff;
								scratch[0] -= state[113] * (state[114 + crewSlot] / 7);
								gameData[4] &= ~0xfffff;
								gameData[4] |= scratch[0];

								scratch[0] = 0;

								if (state[117] == 1) {
									scratch[0] = 1;
									state[117] = 0;
								}

								hireCrewMember(scratch[0], state[111], state[112]);

								buildGunslingerOffer();

								state[8] = 1;

							}

							state[104] = 4;
						}

						wrapText(state[18], 1, 0,
								new StringBuffer().append(state[114 + crewSlot] / 7)
								.append(" WEEKS.%%TOTAL $")
								.append(state[113] * (state[114 + crewSlot] / 7))
										.toString());
						break;

					case 4:
						if (anyKeyDown != 0) {
							state[104] = 0;
							state[116] = 0;
							clerkLine = idleLine;

							initTalkMenu();
							state[33] = state[105];
							state[31] = 1;
							anyKeyDown = 0;
						}
						break;

					case 5:
						switch (state[117]) {
						case 0: // offer healing

							for (int i2 = 0; i2 < menuPositions.length; i2++) {
								menuPositions[i2] = -1;
							}

							wrapText(state[18], 1, 0, "HEAL%%NEVERMIND.");
							layoutPrompt("HEAL", "NEVERMIND. ");
							state[33] = 0;
							state[31] = 1;
							state[117] = 1;
							rightKey = leftKey = downKey = upKey = 0;
							paintPending = false;
							break;

						case 1:
							if ((displayedText.length() == "YOUR HEALTH IS RESTORED!".length() || displayedText.length() == "I CAN'T AFFORD IT...".length())
									&& anyKeyDown != 0 && fireKey == 0) {
								upKey = downKey = rightKey = leftKey = anyKeyDown = 0;

								if (paintPending) {
									gameData[0] = 0;

									scratch[3] = 0;
									scratch[4] = gameData[0] >> 16 & 0x1;
									scratch[5] = gameData[0] >> 25 & 0x1;

									gameData[0] = 0;
									gameData[0] = healths[1] | scratch[3] << 8 | healths[2] << 9 | (scratch[4] << 16) | healths[3] << 17
											| (scratch[5] << 25) | (state[51] << 27);

									scratch[0] = gameData[4] & 0xfffff;
									scratch[0] -= 10;
									gameData[4] = (gameData[4] & ~0xfffff) | scratch[0];

									state[8] = 1;
								}

								initTalkMenu();
								state[33] = state[105];
								state[31] = 1;
								state[104] = 0;
								state[117] = 0;
							}

							scratch[15] = pollMenuChoice();

							if (scratch[15] != 0) {
								switch (state[33]) {
								case 0: // ok

									if ((gameData[4] & 0xfffff) >= 10) {
										paintPending = true;
										wrapText(state[106] + 2, 0, 0, "YOUR HEALTH IS RESTORED!");
										menuPositions[0] = -1;
									} else {
										wrapText(state[18], 1, 0, "I CAN'T AFFORD IT...");
									}
									break;
								case 1: // cancel

									initTalkMenu();
									state[33] = state[105];
									state[31] = 1;
									state[104] = 0;
									state[117] = 0;
									break;
								}
							}
							break;

						case 2:
							if (anyKeyDown != 0) {
								anyKeyDown = 0;
								fireKey = 0;
								scratch[0] = advanceText();

								if (scratch[0] == 0) {
									wrapText(state[18], 1, 0, "HEAL%%NEVERMIND.");
									state[117] = 1;
								}
							}
							break;
						}
						break;

					case 6:
						if (displayedText.length() == "NOT ENOUGH ROOM!".length() && state[121] == 0) {
							if (anyKeyDown != 0 && fireKey == 0) {
								anyKeyDown = 0;
								scratch[15] = 1;
								state[33] = 1;
							}
						} else if (state[121] == 0)
							scratch[15] = pollMenuChoice();

						if (state[121] == 1 && anyKeyDown != 0 && fireKey == 0) {
							downKey = upKey = rightKey = leftKey = anyKeyDown = 0;
							scratch[15] = 1;
							state[33] = 1;
						}

						if (scratch[15] != 0) {
							switch (state[33]) {
							case 0: // yes
								if (countEmptySlots() >= (state[119] << 1)) {
									wrapText(state[106] + 4, 0, 0, "WONDERFUL!");

									if (state[121] != 1) {
										for (int i2 = 0; i2 < state[119]; i2++) {
											storeItem(10); // each passenger
															// takes two slots
											storeItem(10);
										}
									}

									state[121] = 1;
								} else {
									if (state[121] == 0)
										wrapText(state[18], 1, 0, "NOT ENOUGH ROOM!");
								}
								break;

							case 1: // no
								initTalkMenu();
								state[33] = state[105];
								state[31] = 1;
								state[104] = 0;
								break;
							}
						}
						break;

					case 7:
						if (displayedText.length() == "NOT ENOUGH ROOM!".length()
								&& state[124] == 0) {
							if (anyKeyDown != 0 && fireKey == 0) {
								anyKeyDown = 0;
								scratch[15] = 1;
								state[33] = 1;
							}
						} else if (state[124] == 0)
							scratch[15] = pollMenuChoice();

						if (state[124] == 1 && anyKeyDown != 0
								&& fireKey == 0) {
							downKey = upKey = rightKey = leftKey = anyKeyDown = 0;
							scratch[15] = 1;
							state[33] = 1;
						}

						if (scratch[15] != 0) {
							switch (state[33]) {
							case 0: // yes
								if (countEmptySlots() >= 1) {
									wrapText(state[106] + 5, 0, 0, "BE QUIET ABOUT IT...");

									if (state[124] != 1) {
										storeItem(9); // store parcel
									}

									state[124] = 1;
								} else {
									if (state[124] == 0)
										wrapText(state[18], 1, 0, "NOT ENOUGH ROOM!");
								}
								break;

							case 1: // no
								initTalkMenu();
								state[33] = state[105];
								state[31] = 1;
								state[104] = 0;
								break;
							}
						}
						break;
					}
					break;

				case 2:
					resetRound();

					if (state[154] != 2) {
						for (int i2 = state[106]; i2 < state[106] + 6; i2++) {
							state[153] -= 1;
						}

						System.gc();

						state[104] = 0;
						state[116] = 0;
					}
					break;
				}
				break;

			case 9:

				switch (state[154]) {
				case 0: // gun shop
					drawBackButton();

					if (state[154] != 0) {
						System.gc();
						PakLoader.repaintOnLoad = false;

						PakLoader.currentPath = "/town.pak";

						state[125] = loadImages("guns", 0, 5); // guns

						chunkLoader.release(0);

						wrapText(state[18], 1, 0, "BUY!%%NEXT.");
						layoutPrompt("BUY!", "NEXT.  ");

						scratch[1] = gameData[1] >> 0 & 0xf;
						state[126] = 0;

						// skip the gun already owned
						if (state[126] == scratch[1])
							state[126] += 1;

						state[127] = -1;
						state[91] = 0;
					}
					break;

				case 1:

					updateState();

					if (anyKeyDown != 0 && state[91] == 2) {
						anyKeyDown = 0;
						wrapText(state[18], 1, 0, "BUY!%%NEXT.");
						state[31] = 1;
						state[91] = 0;
					}

					if (anyKeyDown != 0 && state[91] == 3) {
						anyKeyDown = 0;
						state[91] = -1;

						backKey = 1;
						updateState();
					}

					scratch[15] = pollMenuChoice();

					if (scratch[15] != 0) {
						switch (state[91]) {
						case 0: // lets do a deal

							switch (state[33]) {
							case 0: // yes
								if ((gameData[4] & 0xfffff) >= costs[state[126]]) {
									wrapText(state[18], 1, 0, "NO WAIT!%%BUY IT!");
									state[91] = 1;
									state[31] = 1;
								} else {
									wrapText(state[18], 1, 0, "I CAN'T AFFORD IT...");
									state[91] = 2;
								}
								break;

							case 1: // no
								state[126] += 1;
								scratch[1] = gameData[1] >> 0 & 0xf;

								if (state[126] == scratch[1])
									state[126] += 1;

								if (state[126] > 6) {
									state[126] = 0;
									if (state[126] == scratch[1])
										state[126] += 1;
								}
								break;
							}
							break;

						case 1: // confirm deal
							if (state[33] == 0) {
								wrapText(state[18], 1, 0, "BUY!%%NEXT.");
								state[31] = 1;
								state[91] = 0;
							}

							if (state[33] == 1) {

								scratch[2] = gameData[4] & 0xfffff;
								scratch[2] -= costs[state[126]];
								gameData[4] &= ~0xfffff;
								gameData[4] |= scratch[2];

								state[8] = 1;
								state[91] = 3;
								wrapText(-1, 0, 0,
										"YOU'VE GOT YOURSELF A DEAL!");

								scratch[6] = state[126];
								scratch[7] = gameData[1] >> 4 & 0xf;
								scratch[8] = gameData[1] >> 8 & 0xf;

								gameData[1] = 0;
								gameData[1] = (scratch[6] << 0)
										| (scratch[7] << 4)
										| (scratch[8] << 8);
							}
							break;
						}
					}
					break;

				case 2: // clean up
					resetRound();

					if (state[154] != 2) {
						for (int i2 = state[125]; i2 < state[125] + 5; i2++) {
							state[153] -= 1;
						}
						System.gc();
					}
					break;
				}
				break;

			case 10: // stable

				switch (state[154]) {

				case 0:
					drawBackButton();

					if (state[154] != 0) {
						wrapText(state[18], 1, 0, "BUY!%%NEXT.");

						scratch[0] = actorStates[0][3]
								+ measureText("I'LL TAKE");
						scratch[1] = actorStates[0][4] + 4;
						scratch[2] = actorStates[0][4]
								+ (textImages[0].getHeight() + 1) + 4;

						menuPositions[0] = (scratch[1] << 16) | scratch[0];
						menuPositions[1] = (scratch[2] << 16) | scratch[0];

						buttonMask = (2 << 16) | 1;

						state[33] = 0;
						state[32] = 0;
						state[31] = 1;
						state[89] = -1;
						state[91] = 0;

						scratch[1] = gameData[4] >> 20; // wagon level
						scratch[1]--; // wagon slot

						state[88] = 0;

						if (state[88] == scratch[1])
							state[88] += 1;
					}
					break;

				case 1:
					updateState();

					if (anyKeyDown != 0 && state[91] == 2) {
						anyKeyDown = 0;
						wrapText(state[18], 1, 0, "BUY!%%NEXT.");
						state[31] = 1;
						state[91] = 0;
					}

					if (anyKeyDown != 0 && state[91] == 3) {
						anyKeyDown = 0;
						state[91] = -1;

						backKey = 1;
						updateState();
					}

					scratch[15] = pollMenuChoice();

					if (scratch[15] != 0) {
						switch (state[91]) {
						case 0: // lets do a deal
							if (state[33] == 0) {
								boolean deal = true;

								scratch[1] = gameData[4] >> 20;
								scratch[1]--;

								scratch[0] = cityLimits[state[88]];

								if (scratch[1] != -1) {
									// trade in the current wagon, if the
									// cargo fits into the new one
									scratch[0] -= bankLimits[scratch[1]];

									scratch[2] = capacities[scratch[1]]
											- countEmptySlots();

									if (scratch[2] >= capacities[state[88]]) {
										deal = false;
									}

								}

								if (deal) {
									if ((gameData[4] & 0xfffff) >= scratch[0]) {
										wrapText(state[18], 1, 0, "NO WAIT!%%BUY IT!");
										state[91] = 1;
										state[31] = 1;
									} else {
										wrapText(state[18], 1, 0, "I CAN'T AFFORD IT...");
										state[91] = 2;
									}
								}

								if (deal == false) {
									wrapText(state[18], 1, 0, "I HAVE TOO MUCH CARGO.");
									state[91] = 2;
								}
							}

							if (state[33] == 1) {
								state[88]++;

								scratch[1] = gameData[4] >> 20; // wagon
																// level
								scratch[1]--; // wagon slot

								if (state[88] == scratch[1])
									state[88] += 1;

								if (state[88] >= 4) {
									state[88] = 0;

									if (state[88] == scratch[1])
										state[88] += 1;
								}
							}
							break;

						case 1: // confirm deal
							if (state[33] == 0) {
								wrapText(state[18], 1, 0, "BUY!%%NEXT.");
								state[31] = 1;
								state[91] = 0;
							}

							if (state[33] == 1) {
								scratch[1] = gameData[4] >> 20;
								scratch[1]--;

								scratch[0] = cityLimits[state[88]];

								if (scratch[1] != -1) {
									scratch[0] -= bankLimits[scratch[1]];
								}

								scratch[2] = gameData[4] & 0xfffff;
								scratch[2] -= scratch[0];
								gameData[4] &= ~0xfffff;
								gameData[4] |= scratch[2];

								state[8] = 1;
								state[91] = 3;
								wrapText(-1, 0, 0, "YOU'VE GOT YOURSELF A DEAL!");

								if (state[144] != -1)
									state[144] = 1;

								scratch[0] = state[88] + 1; // wagon level

								gameData[4] &= 0xfffff;
								gameData[4] |= (scratch[0] << 20);
							}
							break;
						}
					}
					break;

				case 2:
					resetRound();
					break;
				}
				break;

			case 11: // game menu
				switch (state[154]) {

				case 0:
					state[132] = 0;

					if (state[128] == 0) {
						blankLines[0] = "GAME MENU";
						blankLines[1] = " ";
						state[128] += 2;

						if (state[94] >= 0) {
							blankLines[state[128]] = "MAIL TO";

							if (state[94] >= 0 && state[94] <= 7)
								blankLines[state[128] + 1] = new StringBuffer(
										townNames[state[94]]).append(".")
										.toString();

							state[128] += 2;
						}

						if (state[124] == 1) {
							blankLines[state[128]] = "PACKAGE TO";

							if (state[122] >= 0 && state[122] <= 7)
								blankLines[state[128] + 1] = new StringBuffer(
										townNames[state[122]]).append(".")
										.toString();

							state[128] += 2;
						}

						if (state[121] == 1) {
							blankLines[state[128]] = "PASSENGERS TO";

							if (state[118] >= 0 && state[118] <= 7)
								blankLines[state[128] + 1] = new StringBuffer(
										townNames[state[118]]).append(".")
										.toString();

							state[128] += 2;
						}
						if (bountyPosted) {
							blankLines[state[128]] = "BOUNTY SEEN IN";

							if (state[96] - 1 >= 0 && state[96] - 1 <= 7)
								blankLines[state[128] + 1] = new StringBuffer(
										townNames[bountyTargets[state[96] - 1]])
										.append(".")
										.toString();

							state[128] += 2;
						}

						if (state[128] == 2) {
							blankLines[state[128]] = "NO MISSIONS";
							state[128] += 1;
						}

						blankLines[state[128]] = " ";
						state[128] += 1;

						if (SoundManager.soundOn)
							blankLines[state[128]] = "SOUND OFF";
						else
							blankLines[state[128]] = "SOUND ON";

						state[128] += 1;
						menuItemCount++;

						blankLines[state[128]] = "SAVE AND CONTINUE";
						state[128] += 1;
						blankLines[state[128]] = "CONTINUE PLAYING";
						state[128] += 1;
						blankLines[state[128]] = "QUIT";
						state[128] += 1;
						menuItemCount += 3;
					}

					scratch[1] = ((textImages[0].getHeight() + 2) * (state[128] + 1));

					if (state[156] == 2)
						scratch[0] = ((220 - scratch[1]) >> 1);
					else
						scratch[0] = actorStates[1][6]
								+ ((204 - actorStates[0][6] - scratch[1]) >> 1);

					moveSprite(2 | (scratch[0] << 16), 0xac | (scratch[1] << 16), 2);

					if (actorStates[2][2] == 2) { // menu appeared
						scratch[0] = actorStates[2][3] + 4;
						scratch[1] = (actorStates[2][4] + 4)
								+ ((state[128] - menuItemCount) * (textImages[0].getHeight() + 2));

						for (int i2 = 0; i2 < menuPositions.length; i2++)
							menuPositions[i2] = -1;

						for (int i2 = 0; i2 < menuItemCount; i2++) {
							menuPositions[i2] = scratch[0] | (scratch[1] << 16);
							scratch[1] += textImages[0].getHeight() + 2;
						}

						buttonMask = 1
								| (menuItemCount << 16);

						state[33] = 0;
						state[31] = 1;

						state[154]++;
					}

					state[129] = 1;
					break;

				case 1:
					if (menuEnabled == true && computeScrollStep(17) == 0) {
						state[132] = -1;
					}

					if (backKey != 0) {
						backKey = 0;

						state[154] = 2;

						updateEntity(2);
						actorStates[2][2] = 3; // jump out
						break;
					}

					scratch[15] = pollMenuChoice();

					if (scratch[15] != 0) {
						switch (state[33]) {

						case 0:
							SoundManager.soundOn = !SoundManager.soundOn;

							if (SoundManager.soundOn) {
								if (state[156] == 2)
									engine.play("/map", -1);
								else
									engine.play("/town", -1);
							} else
								engine.stop();

							blankLines[state[128] - 4] = SoundManager.soundOn ? "SOUND OFF"
									: "SOUND ON";
							state[129] = 1;
							state[31] = 1;
							break;

						case 1: // save & continue

							saveGame();
							backKey = 0;

							state[154] = 2;

							updateEntity(2);
							actorStates[2][2] = 3; // jump out
							break;

						case 2: // continue

							backKey = 0;

							state[154] = 2;
							updateEntity(2);
							actorStates[2][2] = 3; // jump out
							break;

						case 3: // quit
							ready = true;
							midlet.exit();
							break;
						}
					}
					break;

				case 2:
					menuItemCount = 0;

					updateEntity(2);

					if (state[156] == 2) {
						state[6] = 255;
						state[7] = 255;
						state[16] = 1;

						if (actorStates[2][2] == 4) {
							for (int i2 = 0; i2 < menuPositions.length; i2++) {
								menuPositions[i2] = -1;
							}

							state[32] = state[33] = 0;
							actorStates[2][2] = 0;

							state[128] = 0;

							state[156] = 2;

							state[157] = 2;
							state[155] = 2;
							state[154] = 1;
						}
					}

					if (state[156] == 5) {
						state[128] = 0;

						for (int i2 = 0; i2 < menuPositions.length; i2++) {
							menuPositions[i2] = -1;
						}

						state[156] = 11;
						state[157] = 5;
						state[155] = state[157];
						state[154] = 0;
					}

					state[132] = 0;
					break;
				}
				break;

			case 12: // logo screen

				switch (state[154]) {

				case 0:
					if (backBuffer == null) {
						boolean opt = openRecordStore("wwtopt") == true ? false
								: true;

						if (opt == true) {
							SoundManager.soundOn = true;

							addRecord(Integer.toString((SoundManager.soundOn ? 1
									: 0)));
						} else {
							scratch[0] = Integer.parseInt(readRecord(1));
							SoundManager.soundOn = scratch[0] == 0 ? false
									: true;
						}

						closeRecordStore();

						if (SoundManager.soundOn == true) {
							engine.play("/title", -1);
							mainMenuItems[2] = "SOUND OFF";
						} else {
							mainMenuItems[2] = "SOUND ON";
						}

						try {
							backBuffer = Image.createImage("/logo.png");
						} catch (IOException e) {
						}
					}

					state[154] = 1;
					break;

				case 1:
					state[132] += state[3] >> 3;

					if (state[132] >= 500) {
						state[132] = 0;
						backBuffer = null;
						System.gc();
						state[154] = 0;

						state[157] = 1; // title screen
						PakLoader.currentPath = "/font";
						loadFontGlyphs("font", 0, 31);
						chunkLoader.release(15);

						PakLoader.currentPath = "/numerics";
						state[83] = loadImages("numbers", 0, 12);
						chunkLoader.release(15);
					}
					break;

				}
				break;

			case 13: // starting dialog

				switch (state[154]) {
				case 0:
					moveSprite(3932176, 7340176, 2);

					if (actorStates[2][2] == 2) {
						state[154] = 1;
						state[135] = 1;
					}
					break;

				case 1:
					if (computeScrollStep(17) == 0) {
						state[132] = -1;
					}

					if (backKey != 0) {
						backKey = 0;
						state[155] = 1;
						state[154] = 2;
					}

					if (state[4] == 0)
						wrapText(
								-1,
								0,
								2,
								"YOU HAVE ONE YEAR TO COME UP WITH $100000 TO PAY BACK YOUR FAMILY'S LOAN, OR YOU WILL SPEND THE REST OF YOUR LIFE WORKING IT OFF IN THE COAL MINES!");

					if (state[4] == 1) {
						scratch[15] = pollMenuChoice();

						if (scratch[15] != 0) {
							difficulty = (byte) state[33];

							state[154] = 2;
							state[155] = 0;

						}
					}

					// show the cowboy/cowgirl choice
					if (anyKeyDown != 0 || fireKey != 0) {
						upKey = downKey = rightKey = leftKey = anyKeyDown = fireKey = backKey = 0;
						state[4] = 1;
						state[135] = 1;
						state[31] = 1;

						for (int i2 = 0; i2 < menuPositions.length; i2++) {
							menuPositions[i2] = -1;
						}

						scratch[0] = (176 - measureText("COWBOY     COWGIRL")) >> 1;
						scratch[1] = (220 - textImages[0].getHeight()) >> 1;

						menuPositions[0] = (scratch[0] - 8)
								| ((scratch[1] - 1) << 16);
						scratch[0] += measureText("COWBOY     ");
						menuPositions[1] = (scratch[0] - 8)
								| ((scratch[1] - 1) << 16);

						buttonMask = (1 << 16) | 2;
					}
					break;

				case 2:
					if (state[155] != 1) {
						state[9] = 1;
						state[8] = state[9];
						state[10] = state[9];

						flags[state[9]] |= (1 << 25);

						state[51] = 1; // one employee

						gameData = new int[5];
						gameData[0] = healths[1] | 0 | (1 << 27);
						gameData[1] = 0;
						gameData[4] = 210;
						state[138] = 0; // months
						state[139] = 1; // day
						state[144] = 0; // help
						saveGame();
					}

					for (int i2 = 0; i2 < menuPositions.length; i2++) {
						menuPositions[i2] = -1;
					}

					actorStates[2][2] = 0;
					actorStates[2][5] = actorStates[2][6] = 0;
					actorStates[2][3] = 0;
					actorStates[2][1] = 0;

					dialogOpen = true;
					state[132] = 0;
					state[133] = 0;
					state[135] = 0;
					state[4] = 0;

					state[157] = state[155];
					state[154] = 0;
					break;
				}
				break;

			case 14: // last screen

				switch (state[154]) {
				case 0:
					if (fading) { // fade out
						state[36] += state[3] << 2;
						break;
					}

					state[141] = 1802240;
					state[143] = 17;

					String[] credits = new String[state[143]];

					if ((gameData[4] & 0xfffff) >= 100000) {
						credits[0] = "CONGRATULATIONS!";
						credits[1] = "YOU MANAGED TO COME UP";
						credits[2] = "WITH THE MONEY AND";
						credits[3] = "YOU CAN SPEND THE REST";
						credits[4] = "OF YOUR LIFE IN PEACE...";
					} else {
						credits[0] = "OH NO!";
						credits[1] = "YOU FAILED, AND WILL BE";
						credits[2] = "FORCED TO WORK OF YOUR";
						credits[3] = "DEBT IN THE COLE MINES!";
						credits[4] = " ";
					}

					credits[5] = " ";
					credits[6] = "CREDITS";
					credits[7] = "PROGRAMMING";
					credits[8] = "SAM PARKER";
					credits[9] = "GRAPHICS";
					credits[10] = "DANA WELLS";
					credits[11] = "MUSIC";
					credits[12] = "ROBIN HALE";
					credits[13] = "AND";
					credits[14] = "CASEY FORD";
					credits[15] = "ACME STUDIO LOGO BY";
					credits[16] = "JORDAN REED";

					state[142] = (state[130] + 3);
					scratch[1] = 0;

					// render each credit line into its own image
					for (int i2 = state[142]; i2 < state[142]
							+ credits.length; i2++) {
						sprites[i2] = Image.createImage(
								measureText(credits[scratch[1]]),
								textImages[0].getHeight());

						Graphics graphics = sprites[i2].getGraphics();

						graphics.setColor(0);
						graphics.fillRect(0, 0, sprites[i2].getWidth(),
								sprites[i2].getHeight());
						drawText(credits[scratch[1]], 0, 0, graphics);

						scratch[1] += 1;
					}

					System.gc();

					state[154] = 1;
					break;

				case 1:
					state[141] -= state[3] << 3;

					if ((state[141] >> 13) < (-(state[143] * (textImages[0]
							.getHeight() + 3)))) {
						state[154] = 2;
					}
					break;

				case 2:

					for (int i2 = state[142]; i2 < state[142] + state[143]; i2++) {
						if (sprites[i2] != null)
							sprites[i2] = null;
					}

					System.gc();

					try {
						RecordStore.deleteRecordStore("western");
					} catch (RecordStoreException e) {
					}

					ready = true;
					midlet.exit();
					break;
				}
				break;

			case 15: // help screens

				switch (state[154]) {
				case 0:
					state[156] = 15;
					moveSprite(3145744, 8126608, 0);

					if (actorStates[0][2] == 2) {
						state[154] = 1;
						state[135] = 1;
						state[132] = 0;
						state[133] = 0;
					}

					scratch[10] = 0;
					break;

				case 1:
					if (computeScrollStep(16) == 0) {
						state[132] = -1;
					}

					if (backKey != 0) {
						backKey = 0;
						upKey = downKey = rightKey = leftKey = anyKeyDown = fireKey = 0;
						state[155] = 1;
						state[154] = 2;
					}

					wrapText(-1, 0, 0, tutorialTexts[scratch[10]]);

					if (anyKeyDown != 0) {
						anyKeyDown = 0;
						fireKey = 0;

						scratch[0] = advanceText();

						dialogOpen = true;

						if (scratch[0] == 0)
							scratch[10] += 1;

						if (scratch[10] == tutorialTexts.length) {
							state[155] = 1;
							state[154] = 2;
						}
					}
					break;

				case 2:
					for (int i2 = 0; i2 < menuPositions.length; i2++) {
						menuPositions[i2] = -1;
					}

					actorStates[2][2] = 0;
					actorStates[2][5] = actorStates[2][6] = 0;
					actorStates[2][3] = 0;
					actorStates[2][1] = 0;

					dialogOpen = true;
					state[132] = 0;
					state[133] = 0;
					state[135] = 0;

					state[157] = state[155];
					state[154] = 0;
					break;
				}
				break;
			}

			{
				paint(screenGraphics);
				flushGraphics();

				// cap the frame rate at 20 frames per second
				frameTime = System.currentTimeMillis() - frameStart;

				if (frameTime < 50) {
					try {
						Thread.sleep(50 - frameTime);
					} catch (InterruptedException e) {
					}
				} else {
					Thread.yield();
				}

				state[3] = (int) (System.currentTimeMillis() - frameStart) << 3;
			}
		}
	}

}
