/*
 * Runs a complete trading-and-gunfight game on a 176x220 full-screen canvas. One thread in run()
 * advances a state machine once per frame, then calls paint(), which redraws mostly the regions
 * whose dirty flags the update step has set, and flushGraphics shows the result. Nearly all state
 * lives in the shared static int array state, read by fixed index: state[157] is the current
 * screen, state[155] the requested next one, state[156] the previous one and state[154] the step
 * within the screen. gameData packs crew health, weapons, cargo, money and wagon level into five
 * ints, which saveGame and loadGame write to and read from a record store. Images are built from
 * pak entries by loadImages into the sprites table, and key callbacks only set byte flags that the
 * game thread reads and clears.
 */
package com.talbezo.game;

import com.ixtenor.rentero.PakLoader;
import com.rentero.MusicPlayer;
import com.rentero.western.GameMIDlet;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The canvas also owns the game loop; super(false) keeps key events unsuppressed, so keyPressed
 * and keyReleased receive every key and the loop reads the flags they set.
 */
public final class WesternCanvas extends GameCanvas
		implements Runnable {

	/**
	 * started is true while the loop should advance frames. neverStarted stops showNotify from
	 * starting the game before startGame has been called directly once.
	 */
	static boolean started = false, neverStarted = true;
	/**
	 * Set just before the MIDlet quits, so that pauseGame skips the Paused alert during shutdown.
	 */
	static boolean quitting = false;

	/**
	 * Chunk lengths of the last image group read by loadImages; they are kept so each frame of the
	 * group can be assembled with the same header chunks.
	 */
	public static int ihdrLength;

	public static int plteLength, trnsLength, imageLength;
	/**
	 * Shared buffers, allocated on the first loadImages call: header chunks are copied in once per
	 * group and every assembled PNG is built in imageBuffer, whose 2000 bytes bound the size of
	 * any single image.
	 */
	static byte[] ihdrData, plteData, trnsData, imageBuffer;

	static Display display;
	public static Graphics graphics;
	/**
	 * True when the main save store holds records; the title menu uses it to let the cursor reach
	 * CONTINUE.
	 */
	static boolean hasSaveGame;
	static RecordStore recordStore;
	static Random random = new Random();
	/**
	 * Input flags: keyPressed sets them to 1 and keyReleased to 0, and the game thread also clears
	 * them after acting, so a held key triggers an action once. anyKeyDown is set for every press.
	 */
	static byte backKey,
	upKey,
	downKey,
	leftKey,
	rightKey,
	fireKey,
	anyKeyDown;

	// 12-bit masks, each with a single bit cleared
	static final int[] bitMasks = {4094, 4093, 4091, 4087, 4079, 4063, 4031, 3967, 3839, 3583, 3071, 2047};
	// PNG IEND chunk: zero length, "IEND", CRC
	static final short[] iendChunk = {0, 0, 0, 0, 73, 69, 78, 68, 174, 66, 96, 130};
	/**
	 * Shared game state, 160 ints read by fixed index. Some indexes change meaning by screen;
	 * fixed ones include 157 current screen, 155 next screen, 156 previous screen, 154 step within
	 * the screen, 153 next free sprite index and 3 the last frame time in ms shifted left by 3.
	 */
	static int[] state;
	/**
	 * Sixteen temporaries shared by every method. updateMenu, wrapText, openPanel, getItem and
	 * others overwrite low entries, so a value held in scratch does not survive a call to another
	 * method here.
	 */
	static int[] scratch;
	/**
	 * Long copies of the operands, so multiplyFixed and divideFixed can widen to 64 bits before
	 * shifting.
	 */
	static long operandA;
	static long operandB;
	static int fixedResult;
	/**
	 * Font glyph images; text layout treats textImages[0]'s width and height as the cell size of
	 * every character.
	 */
	static Image[] textImages;
	/**
	 * frameStart and frameTime measure one loop pass, which caps the frame rate and produces
	 * state[3].
	 */
	long frameStart;
	long frameTime;
	/**
	 * While set, paint draws black bars from the top and bottom edges that shrink by state[36]
	 * each frame, revealing the screen; key presses are ignored meanwhile.
	 */
	static boolean fadingOut;
	/**
	 * Three dialog panels of seven ints: [0] packed width|height<<16 saved for the closing
	 * animation, [1] settle counter, [2] phase (0 idle, 1 opening, 2 open, 3 closing, 4 closed, 5
	 * and 6 redraw requests), [3] x, [4] y, [5] width, [6] height.
	 */
	static int[][] panels;
	/**
	 * Cursor positions, each with x in the low 16 bits and y in the high 16; -1 marks the end, and
	 * updateMenu counts entries up to the first -1 to wrap the selection.
	 */
	static int[] menuPositions;
	/**
	 * Low half is the step used by up and down and allows left/right when nonzero; a nonzero high
	 * half enables up/down. For example the store's (8 << 16) | 2 lays out two columns, so down
	 * moves by two.
	 */
	static int menuLayout;
	/**
	 * General one-shot flag reused by several screens: panel reopen guard, paid-for-healing
	 * marker, and repeat flag for passenger removal loops.
	 */
	boolean busy;
	/**
	 * The interface images in the permanent pak are loaded only on the first title visit.
	 */
	boolean firstLoad = true;
	static Image logo;
	/**
	 * General store mode: 0 trading, 1 mail offer shown, 2 mail delivered.
	 */
	static byte storeMode;
	/**
	 * Step within a battle encounter: 0 open dialog, 1 intro line, 2 fight or give up, 3 give up,
	 * 4 slide into battle, 5 fight, 6 clean up, 7 slide out, 8 game over menu.
	 */
	static byte battleState;
	/**
	 * Set before reloading after a game over, so the clean-up step does not overwrite the reloaded
	 * crew data with the battle's health values.
	 */
	static boolean skipStateSave;
	/**
	 * Step of the enter/leave prompt shown when reaching a town: 0 open panel, 1 choose, 2 close
	 * and stay on the map.
	 */
	static byte menuState;
	/**
	 * Per town: x in bits 0-11 and y in bits 12-23; bit 24 marks the highlighted town and bit 25
	 * the current one, and paint picks the map dot sprite from those two bits.
	 */
	static int[] townMarkers;
	/**
	 * Town ids 0-7 index this table; random town picks use & 7 so they always land in range.
	 */
	static final String[] townNames = {"AMITYVILLE", "BEAVER TOWN", "HOBO TREE", "FORT DESOLATION", "DYNAMITE HOLLOW",
			"SIX GUN FALLS", "REDRUM CITY", "WHISKYVILLE"};
	/**
	 * Screen positions of the route dots for the current trip, x in the low 16 bits and y in the
	 * high 16; allocated once with 44 entries.
	 */
	static int[] routePoints;
	/**
	 * Cycled by updateMenu whenever the target cursor moves while more than one bandit is alive.
	 */
	static final String[] duelTaunts = {"GIVE ME YOUR BEST SHOT!", "HAHA!", "OOH, I'M SOOO SCARED!"};
	/**
	 * 0 plays the male hero and 1 the female; it chooses which portrait and battle sprites become
	 * the player's and which go to hired crew.
	 */
	static byte heroType = 1;
	/**
	 * Last building highlighted in town, restored when the game menu closes.
	 */
	static int savedChoice = 0;
	/**
	 * Set by paint when any panel is visible, so the button strip is drawn again on top of it.
	 */
	static boolean panelDrawn = false;
	/**
	 * While set, paint shows only the SAVING box.
	 */
	static boolean saving = false;
	/**
	 * Adds the bounty line to the game menu.
	 */
	static boolean bountyPosted = false;
	/**
	 * Store column under the cursor, set by updateMenu: 0 buy, 1 sell, -1 when no wagon is owned.
	 */
	static int tradeMode;
	/**
	 * Number of selectable game menu lines: always the last ones listed.
	 */
	static int menuItemCount;
	static boolean bountyImageLoaded = false;
	/**
	 * Copy of the text last wrapped; wrapText compares its length to spot new text, and several
	 * screens compare its length to a known message to tell which one is showing.
	 */
	static StringBuffer textBuffer;
	/**
	 * Makes the next wrapText call rewrap even if the text length is unchanged, for example after
	 * the bribe amount changes.
	 */
	static boolean forceRewrap;
	/**
	 * Wrapped lines of the current dialog text, up to 16.
	 */
	static char[][] textLines;
	/**
	 * Battle health: indexes 1-3 are crew, 4-6 bandits.
	 */
	static int[] fighterHealth;
	/**
	 * Maximum health: indexes 1-3 crew, 4 onwards per bandit type as 4 + type, and the last entry
	 * the bounty's health, rolled per fight.
	 */
	static int[] maxHealth = {0, 100, 100, 100, 10, 15, 20, 20, 30, 0};
	/**
	 * Battle ground tiles: four rows of eight 22-pixel cells. The low nibble is the tile sprite
	 * and higher bits mark the cell for redraw.
	 */
	static int[][] grid;
	/**
	 * Sky fill colour, picked by the desert variant in state[43].
	 */
	static final int[] skyColors = {5219323, 210283};
	/**
	 * Per fighter: 0 waiting, 1 firing, 2 hit, 3 down.
	 */
	static int[] fighterStates;
	/**
	 * Fighter screen positions as x | y << 16; indexes 1-3 crew, 4-6 bandits.
	 */
	static int[] fighterPositions;
	/**
	 * Per weapon, the sequence of shot-effect frame offsets that updateBattle steps through while
	 * a shot plays.
	 */
	static final byte[][] gunshotFrames = {{0, 0}, {0, -1, 0, -1}, {0, 0}, {0, -1, 0, -1}, {0, 1, 0}, {0, 0, 2, 1, 0},
			{0, -1, 0, -1, 0, -1, 0, -1, 1}};
	/**
	 * Weapon ids 0-6 index gunNames, attackValues and costs alike.
	 */
	static final String[] gunNames = {"COLT", "DOUBLE COLT", "MAGNUM", "DUAL MAGNUM", "RIFLE", "SHOTGUN", "GATLING GUN"};
	/**
	 * Base damage per weapon id; index 7 is the moving-shot attack that bandit types 3 and 4 use.
	 */
	static final byte[] attackValues = {4, 6, 8, 12, 15, 20, 25, 7};
	/**
	 * Town buildings in cursor order; choices 0-4 open screens 6-10 and 5 leaves town.
	 */
	static final String[] locations = {"GENERAL STORE", "SHERIFF'S OFFICE", "SALOON", "GUN SMITH", "STABLE", "LEAVE TOWN"};
	/**
	 * Tail animation frame offsets, stepped through by animState[5].
	 */
	static final byte[] bounceOffsets = {0, 1, 2, 1, 0};
	/**
	 * Town animations: [0],[1] smoke position, [2] smoke frame timer with 13 fractional bits,
	 * [3],[4] tail position, [5] tail step, [6] tail timer.
	 */
	static int[] animState;
	/**
	 * Towns the bounty is said to be heading for; state[96] counts those left, so
	 * bountyTargets[state[96] - 1] is the next one.
	 */
	static int[] bountyTargets;
	/**
	 * Saloon news line, built from a rumor and a town name.
	 */
	static String newsText;
	/**
	 * Indexed by state[107]; the town named is state[108], whose prices the rumor changes.
	 */
	static final String[] rumors = {"I HEARD THERE'S A GOLD RUSH GOING ON IN ",
			"DID YOU HEAR ABOUT THE RAILROAD CONTRUCTION STARTING IN ",
			"I HEAR THE SHERIFF IS HAVING PROBLEMS WITH GANGS IN ", "EVERYONE EXCEPT THE AMISH SEEM TO HAVE LEFT ",
			"THEY'RE GOING TO HOLD A HUGE FESTIVAL IN ", "YOU HAVE TO SEE THE DRINKING CONTEST IN ",
			"THEY HAD TO CANCEL THE RAILROAD CONSTRUCTION IN ", "I HEARD THE MILITARY IS TRADING AMMO FOR FOOD IN "};
	/**
	 * Gunman text currently shown: gunmanOffer (salary) or gunmanStats (weapon and health).
	 */
	static String currentText;
	static String gunmanOffer;
	static String gunmanStats;
	static String passengerMessage;
	static String deliveryRequest;
	/**
	 * Gun prices by weapon id.
	 */
	static final int[] costs = {50, 80, 300, 600, 1000, 2000, 4000};
	/**
	 * Lines of the in-game menu; filled each time the menu opens, and state[128] counts those in
	 * use.
	 */
	static final String[] gameMenuItems = {" ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " "};
	static boolean menuEnabled = true;
	/**
	 * Entry 2 is rewritten to show the sound toggle's next action.
	 */
	static final String[] mainMenuItems = {"NEW GAME", "CONTINUE", "SOUND OFF", "HELP", "QUIT"};
	/**
	 * Thirteen names so index 12, reached when the year ends, still has a label.
	 */
	static final String[] monthNames = {"JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC",
			"DEC"};
	static String dateText;
	/**
	 * Tutorial steps indexed by state[144]; the store, stable and town screens advance the index
	 * as the player follows each step.
	 */
	static final String[] tutorialTexts = {"PRESS ANY KEY TO FORWARD THIS AND ALL OTHER TEXT IN THE GAME. TO NAVIGATE IN THE TOWN PRESS LEFT OR RIGHT ON THE JOYSTICK, AND THEN PRESS THE TOP LEFT KEY TO SELECT ITEMS AND BUILDINGS, AND THE TOP RIGHT KEY TO LEAVE THE BUILDINGS. TO BEGIN WITH, YOU NEED TO BUY A HORSE FROM THE STABLE.",
			"SELECT THE GENERAL STORE AND BUY SOME MEAT, WHICH IS CHEAP HERE.",
			"LEAVE TOWN AND GO TO DYNAMITE HOLLOW, IT MIGHT BE WISE TO STAY ON THE EAST SIDE TO BEGIN WITH. DON'T FORGET TO SAVE THE GAME FROM THE MENU!",
			"SELL THE MEAT IN THE GENERAL STORE, MEAT IS EXPENSIVE HERE SO YOU'LL MAKE A PROFIT.",
			"YOU JUST MADE YOUR FIRST PROFIT! TRADING ROUTES LIKE THIS CAN BE FOUND ALL OVER THE MAP, KEEP A LOOKOUT FOR CHEAP GOODS IN THE STORES. YOU CAN ALSO DELIVER PACKAGES AND PASSENGERS, TALK TO THE PEOPLE IN THE SALOON ABOUT THAT. IF YOU CAN FIGURE OUT WHAT THE BARTENDER IS SAYING, YOU CAN MAKE A LOT OF MONEY. GOOD LUCK AND DON'T FORGET TO SAVE!"};
	/**
	 * Help screen pages, shown one after another; it is set to null when a town screen loads.
	 */
	static String[] helpTexts = {"PRESS ANY KEY TO FORWARD THIS AND ALL OTHER TEXT IN THE GAME.",
			"IN THE TOWN, USE THE DIRECTIONAL KEYS TO SELECT BUILDINGS AND PRESS THE TOP LEFT KEY TO ENTER THEM. PRESS THE TOP RIGHT KEY TO LEAVE THE BUILDING YOU'RE IN.",
			"THE DIRECTIONAL KEYS ARE ALWAYS USED TO SELECT AN OPTION FROM THE MENU'S IN THE GAME AND THE TOP LEFT KEY IS ALWAYS USED TO ACTIVATE THE SELECTED OPTION.",
			"ON THE WORLD MAP, USE THE DIRECTIONAL KEYS TO SELECT A TOWN, AND PRESS THE TOP RIGHT KEY TO MOVE TO THIS TOWN.",
			"TO ATTACK IN A BATTLE, SELECT ATTACK FROM THE MENU AND THEN THE OPPONENT TO ATTACK. TO ATTEMPT TO RUN AWAY FROM A BATTLE, SELECT BRIBE FROM THE MENU AND FOLLOW THE INSTRUCTIONS.",
			"AFTER SELECTING NEW GAME FROM THE MAIN MENU, FOLLOW THE INSTRUCTIONS GIVEN TO YOU WHEN YOU'RE IN A TOWN FOR THE FIRST TIME, THIS WILL GET YOU STARTED."};
	/**
	 * Base price per good, in goodsNames order.
	 */
	static final short[] basePrices = {500, 250, 140, 120, 90, 75, 50, 10};
	/**
	 * Per town and good, a sell-price factor with 13 fractional bits (8192 is 1.0); the town
	 * screen multiplies basePrices by it.
	 */
	static short[][] minPrices = {{5000, 14000, 8192, 12500, 8192, 8192, 8192, 8192},
			{8192, 8192, 8192, 8192, 8192, 13000, 1024, 1024}, {4000, 8192, 8192, 13000, 15000, 14500, 12000, 12000},
			{8192, 8192, 100, 18000, 8192, 10000, 11500, 11500}, {8192, 8192, 8192, 8192, 8192, 2000, 14000, 14000},
			{8192, 1500, 2000, 8192, 14000, 13000, 8192, 8192}, {9400, 8192, 8192, 15000, 2000, 11000, 13600, 13600},
			{9000, 10000, 10000, 500, 8192, 8192, 8192, 8192}};
	/**
	 * Per town and good, a buy-price factor with 13 fractional bits. For town 0 and gold, buying
	 * costs 500 * 6500 / 8192 = 396 and selling pays 500 * 5000 / 8192 = 305.
	 */
	static short[][] maxPrices = {{6500, 16000, 8192, 13000, 8192, 8192, 8192, 8192},
			{8192, 8192, 8192, 8192, 8192, 16000, 4096, 4096}, {6100, 8192, 8192, 15000, 18000, 16500, 13000, 13000},
			{8192, 8192, 1024, 16000, 8192, 11500, 13500, 13500}, {8192, 8192, 8192, 8192, 8192, 5000, 16000, 16000},
			{8192, 3600, 8192, 8192, 16000, 15000, 8192, 8192}, {10000, 8192, 8192, 16000, 4000, 14000, 15000, 15000},
			{12000, 12000, 12000, 2024, 8192, 8192, 8192, 8192}};
	/**
	 * Prices at the current town, recomputed each time a town is entered.
	 */
	static short[] buyPrices = {700, 500, 200, 120, 90, 75, 50, 10};
	static short[] sellPrices = {500, 250, 140, 120, 90, 75, 50, 10};
	/**
	 * Reused by drawNumber to turn an int into digits without a new buffer each call.
	 */
	static StringBuffer numberBuffer;
	static String numberText;
	static String lastMessage;
	/**
	 * Saved game data. [0] crew: health bits 0-6, 9-15, 17-23, heal flags at bits 16 and 25, crew
	 * count from bit 27. [1] a weapon nibble per crew member. [2],[3] a cargo nibble per slot. [4]
	 * money in bits 0-19 and wagon level from bit 20.
	 */
	static int[] gameData;
	// masks clearing one 4-bit nibble of an int
	static final int[] clearMasks = {-16, -241, -3841, -61441, -983041, -15728641, -251658241, 268435455};
	// masks selecting one 4-bit nibble of an int
	static final int[] maskSet = {15, 240, 3840, 61440, 983040, 15728640, 251658240, -268435456};
	/**
	 * Cargo slots per wagon, indexed by wagon level minus one.
	 */
	static final int[] capacities = {2, 6, 12, 16};
	/**
	 * Wagon prices and trade-in values, indexed by wagon level minus one.
	 */
	static final int[] wagonPrices = {160, 2000, 4800, 8000};
	static final int[] wagonTradeIn = {65, 1200, 2100, 3900};
	/**
	 * Cargo codes 1-8 are these goods (index + 1); code 9 is a parcel or mail and code 10 a
	 * passenger seat.
	 */
	static final String[] goodsNames = {"GOLD", "DYNAMITE", "AMMO", "WHISKY", "MINING EQ.", "TOOLS", "MEAT", "POTATOES"};
	/**
	 * World map cells of 22 pixels, 8 rows by 8 columns. The low nibble picks the battle horizon
	 * image and bits 4-16 give the ambush risk. For 48003, 48003 >> 4 = 3000, so each step there
	 * risks 3000 / 8192, about 37 percent, and the horizon is image 3.
	 */
	static final int[][] tileLayout = {{48003, 48003, 36803, 65538, 65538, 16387, 16387, 16387},
			{48000, 48000, 36802, 65538, 65538, 16384, 16384, 16387},
			{48003, 48000, 36802, 65536, 65536, 16385, 16384, 16387},
			{48000, 48000, 65538, 65538, 65538, 16385, 16384, 16384},
			{48000, 48000, 65538, 65538, 65538, 16385, 16384, 16384},
			{36801, 36801, 36801, 36800, 36801, 25603, 25603, 25603},
			{36800, 36800, 36800, 36801, 36801, 25600, 25600, 25600},
			{36800, 36800, 36800, 36800, 36800, 25600, 25600, 25600}};
	
	/**
	 * Builds the shared tables and town marker positions; run() relies on everything set here, so
	 * the thread is started only later, by startGame.
	 */
	public WesternCanvas(GameMIDlet midlet, Display display) {
		super(false);
		WesternCanvas.display = display;
		WesternCanvas.midlet = midlet;

		chunkLoader = new PakLoader(this);
		music = new MusicPlayer();

		sprites = new Image[256];
		
		state = new int[160];
		scratch = new int[16];
		fighterPositions = new int[8];
		
		// The first screen is 12, the logo.
		state[157] = 12;
		state[155] = 12;
		
		// One marker per town name, so marker indexes and town ids match.
		townMarkers = new int[townNames.length];
		
		// town map coordinates, packed as x | y << 16; scratch[0] is the vertical offset
		scratch[0] = 22;
		scratch[1] = 1703958;
		scratch[2] = 1638500;
		scratch[3] = 2687040;
		scratch[4] = 4522001;
		scratch[5] = 4325482;
		scratch[6] = 5177395;
		scratch[7] = 7209055;
		scratch[8] = 7405601;
		
		// scale the coordinates by 176/128 in 13-bit fixed point and pack as x | y << 12
		int scale = divideFixed(1441792, 1048576);
		// Town 1 worked through: 1638500 packs x 100 and y 25; scaled by 1.375 these give 137 and
		// 34, plus the offset 22 gives y 56, so its marker is 137 | 56 << 12.
		for (int town = 0; town < townMarkers.length; town++) {
			int x = (scratch[town + 1] & 0xffff) << 13;
			int y = scratch[town + 1] >> 16 << 13;
			int scaledX = multiplyFixed(x, scale) >> 13;
			int scaledY = multiplyFixed(y, scale) >> 13;
			int top = scaledY + scratch[0];
			townMarkers[town] = scaledX | top << 12;
		}
		
		textBuffer = new StringBuffer();
		numberBuffer = new StringBuffer();
		
		// All cursor slots start empty (-1).
		menuPositions = new int[16];
		for (int slot = 0; slot < menuPositions.length; slot++) {
			menuPositions[slot] = -1;
		}
		
		// state[31] is the cursor redraw request (1 draw, -1 hide) and state[32] the previously
		// drawn selection, which paint erases.
		state[31] = 1;
		state[32] = 0;
		
		panels = new int[3][7];
		dateText = new String();
		
		// -1 means no mail is being carried; -2, set when an offer is declined, is reset to -1 on
		// leaving town.
		state[94] = -1;

		lastMessage = new String();
		
	}

	/**
	 * Resumes after a pause, but only once startGame has run, so the first showing of the canvas
	 * does not start the game.
	 */
	protected final void showNotify() {
		if (!started && !neverStarted) startGame();
	}

	/**
	 * Makes the canvas current, starts the game thread once and restarts the music for the current
	 * screen; it returns at once if already running.
	 */
	public final void startGame() {
		if (started) return;
		
		// Full screen mode and the Graphics object are set up before the loop can paint.
		display.setCurrent(this);
		this.setFullScreenMode(true);
		graphics = getGraphics();
		
		// The thread is created only once; pausing does not stop it, the loop just idles while
		// started is false.
		if (gameThread == null) {
			gameThread = new Thread(this);
			gameThread.start();
		}
		
		started = true;
		neverStarted = false;
		
		// Chooses the tune from the screen: title screens, town and buildings, battle after the
		// fight started, the map or a map encounter, and for the game menu the screen it was
		// opened from.
		if (MusicPlayer.enabled) {
			if (state[157] == 0 || state[157] == 1 || state[157] == 15 || state[157] == 13) { music.playMidi("/title", -1); return; }
			if (state[157] >= 5 && state[157] <= 10) { music.playMidi("/town", -1); return; }
			if (state[157] == 3 && battleState >= 4) { music.playMidi("/fight", -1); return; }
			if (state[157] == 2 || (state[157] == 3 && battleState < 4)) { music.playMidi("/map", -1); return; }
			if (state[157] == 11) {
				if (state[156] == 2) music.playMidi("/map", -1);
				if (state[156] == 5) music.playMidi("/town", -1);
				return;
			}
		}
		
	}

	/**
	 * Any time the canvas is hidden, for example by a call, the game pauses.
	 */
	protected final void hideNotify() {
		pauseGame();
	}

	/**
	 * Stops the music and halts frame updates. The alert takes over the display, and showNotify
	 * later resumes through startGame.
	 */
	public final void pauseGame() {
		if (!started) return;
		music.stopMusic();
		started = false;
		
		if (!quitting) {
			Alert alert = new Alert("Paused", "Paused...", null, null);
			alert.setTimeout(Alert.FOREVER);
			alert.setType(AlertType.CONFIRMATION);
			display.setCurrent(alert);
		}
	}

	/**
	 * Volatile because startGame and run may see it from different threads.
	 */
	volatile Thread gameThread = null;
	static GameMIDlet midlet;

	/**
	 * Reads the named entries out of the pak file set in PakLoader.currentPath.
	 */
	static PakLoader chunkLoader;
	/**
	 * Sprite index range loaded for the current screen, so its clean-up step knows which entries
	 * it owns.
	 */
	static int loadMark, frameEnd;
	/**
	 * Decoded images keyed by "key_index", so revisiting a screen reuses them instead of decoding
	 * again.
	 */
	static Hashtable imageCache = new Hashtable();
	static MusicPlayer music;
	/**
	 * Every loaded image; loadImages hands out indexes from state[153], and screens keep the first
	 * index of each group in state.
	 */
	static Image sprites[];
	/**
	 * While set, paint draws black bars growing from the top and bottom until they meet at 110
	 * pixels, then starts the reveal.
	 */
	static boolean fading;

	/**
	 * The game loop: each pass runs one step of the current screen's state machine, paints,
	 * flushes and sleeps to hold 20 frames per second. Screen switches go through state[155], and
	 * each screen's step 2 frees its images before state[157] changes.
	 */
	public final void run() {
		// Seeds the frame time at 100 ms (800 >> 3) so time-based steps have a value before the
		// first frame is measured.
		state[3] = 800;

		frameStart = 0L;
		frameTime = 0L;

		while (true) {
			// the game stands still while it is paused
			if (!started) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
				}
				continue;
			}
			// Frame start time, used at the end of the pass for the frame cap and for state[3].
			frameStart = System.currentTimeMillis();

			// Screens: 0 hero load, 1 title, 2 world map, 3 encounter, 5 town, 6-10 buildings, 11
			// game menu, 12 logo, 13 intro, 14 ending, 15 help.
			switch (state[157]) {

			case 0: // load the hero graphics

				// Hero images come from the permanent pak and are never released; repaintOnLoad
				// false hides the loading bar.
				PakLoader.currentPath = "/permanent.pak";
				PakLoader.repaintOnLoad = false;
				state[159] = 10;

				// state[18] is always the player's portrait and 19 and 20 the crew's, with battle
				// sprites at 53-55, so the rest of the code need not know which hero was chosen.
				if (heroType == 0) {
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

				// The sweat overlay that paint draws on the portrait while the blink toggle in
				// state[22] is on.
				state[146] = loadImages("sweat", 0, 1);
				chunkLoader.release(15);

				// With no passengers aboard the destination is cleared, so the next town builds a
				// fresh offer; the same holds for the parcel below.
				if (state[121] == 0) {
					state[118] = -1;
				}
				passengerMessage = new String();

				if (state[124] == 0) {
					state[122] = -1;
				}
				deliveryRequest = new String();

				// Start positions of the smoke and tail animations on the town screen.
				animState = new int[7];
				animState[2] = 0;
				animState[5] = 0;
				animState[6] = 0;
				animState[0] = 140;
				animState[1] = 22;
				animState[3] = 136;
				animState[4] = 132;

				// No saloon rumor is active yet.
				state[107] = -1;

				// Goes straight to the town, and records it as requested too so the town's change
				// check does not fire.
				state[157] = state[155] = 5;
				break;

			case 1:

				switch (state[154]) {

				case 0:

					// Title loading shows the progress bar.
					PakLoader.repaintOnLoad = true;

					// Pointer, map dots, shop icons, cargo slots, text box tiles, buttons and town
					// animations stay loaded for the rest of the session.
					if (firstLoad) { // only loaded during the first load
						PakLoader.currentPath = "/permanent.pak";

						// Byte count the progress bar treats as full for this load.
						PakLoader.expectedBytes = 8000;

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
						PakLoader.expectedBytes = 5900;
					}

					// When coming back from help the title images were kept, so they are not
					// loaded twice.
					if (state[156] != 15) {
						PakLoader.currentPath = "/menu.pak";

						state[134] = loadImages("menu", 0, 8); // title screen
																// images
						chunkLoader.release(15);
					}

					// One bit per 22-pixel title row; paint draws each set row once and clears its
					// bit through bitMasks.
					state[135] = 255;
					state[154] = 1;

					state[156] = 1;

					fadingOut = false;
					// Differs from any selection, so paint draws the menu label on the next frame.
					state[137] = -1;

					// The store is opened only to check for records and then closed.
					hasSaveGame = openRecordStore("western");
					closeRecordStore();

					// With a save present the cursor starts on CONTINUE.
					if (hasSaveGame == true) {
						state[136] = 1;
					}

					state[96] = -1;
					bountyTargets = new int[5];

					for (int i2 = 0; i2 < bountyTargets.length; i2++) {
						bountyTargets[i2] = -1;
					}
					break;

				// Shows the button strip; once its time runs out, -1 stops further calls.
				case 1:
					if (updateSlide(1) == 0) {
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

							// Wraps from the first item to QUIT, after skipping CONTINUE when
							// needed.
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

							// Wraps from QUIT back to NEW GAME.
							if (state[136] == mainMenuItems.length) {
								state[136] = 0;
							}
						}
					}

					if (fireKey != 0) {
						switch (state[136]) {
						// New game goes through the intro dialog (screen 13), which sets the hero
						// and starting data.
						case 0: // new game
							state[156] = 0;
							state[155] = 13;
							state[154] = 2;
							break;
						case 1: // continue
							// Loads the save, then the hero screen (0) loads images and continues
							// to the town; state[144] = -1 turns the tutorial off.
							loadGame();
							state[156] = 0;
							state[144] = -1;
							state[132] = 0;
							state[155] = 0;
							state[154] = 2;
							break;
						// Toggles music and stores the choice in a separate store as a single
						// record "1" or "0"; deleting the store first keeps it as record 1, which
						// the logo screen reads back.
						case 2: // toggle music
							MusicPlayer.enabled = !MusicPlayer.enabled;

							if (MusicPlayer.enabled == true) {
								music.playMidi("/title", -1);
								mainMenuItems[2] = "SOUND OFF";
							} else {
								mainMenuItems[2] = "SOUND ON";
								music.stopMusic();
							}

							// Forces the title label to redraw with the new text.
							state[137] = -1;
							try {
								RecordStore.deleteRecordStore("wwtopt");
							} catch (RecordStoreException e) {
							}
							openRecordStore("wwtopt");

							if (MusicPlayer.enabled == true) {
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
							quitting = true;
							midlet.quit();
							break;
						}
						fireKey = 0;
					}
					break;

				// Leaves the title: its eight images are dropped unless help is next, since help
				// draws over them and returns here.
				case 2:

					if (state[155] != 15) {
						for (int i2 = state[134]; i2 < state[134] + 8; i2++) {
							sprites[i2] = null;
							state[153] -= 1;
						}
						System.gc();
					}

					// Moves to the requested screen, starting at its first step.
					state[154] = 0;
					state[157] = state[155];
					state[135] = 1;
					break;
				}
				break;

			case 2:
				switch (state[154]) {

				case 0:
					// Map tiles come from the world map pak.
					PakLoader.currentPath = "/worldmap.pak";

					PakLoader.repaintOnLoad = true;

					// Crew count from bits 27 and up of gameData[0].
					state[51] = gameData[0] >> 27; // number of people on board

					// Heal flags of crew members 2 and 3, packed as bit 0 and bit 8 for
					// selectNextAction.
					scratch[0] = gameData[0] >> 16 & 0x1;
					scratch[1] = gameData[0] >> 25 & 0x1;
					state[48] = scratch[0] | (scratch[1] << 8); // faces for crew

					PakLoader.expectedBytes = 4650;
					loadMark = state[153];

					state[5] = loadImages("wmap", 0, 8); // map tiles

					// The map tiles occupy sprites loadMark to frameEnd.
					frameEnd = state[153];

					chunkLoader.release(0);
					if (routePoints == null)
						routePoints = new int[44];
					// Redraws all eight map rows and the date on the next paint.
					state[6] = 255;
					state[140] = 1;

					music.playMidi("/map", -1);

					// Records the map as the screen encounters and the game menu return to.
					state[156] = 2;
					state[154] += 1;
					break;

				case 1:
					// After a fade-in starts (for example back from a battle), the whole map, dots
					// and route are marked for redraw so the reveal shows a full picture.
					if (fadingOut == true) {
						state[36] += state[3] << 3;
						state[6] = 255;
						state[7] = 255;
						state[16] = 1;
						state[140] = 1;
					}

					// The button strip shows only while the menu is enabled.
					if (menuEnabled == true && updateSlide(257) == 0) {
						state[132] = -1;
					}

					// Back opens the game menu (screen 11).
					if (backKey != 0) {
						backKey = 0;
						state[155] = 11;
					}

					// Only when not travelling. The town selection moves to the nearest town in
					// the pressed direction: distances use roughLength, and a candidate must lie
					// within 24 + 4 * pass pixels on the other axis, so each pass widens the band
					// until a town qualifies or 64 passes have run.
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
						scratch[0] = townMarkers.length; // number of towns
						scratch[1] = townMarkers[state[9]] & 0xfff; // current
																// town x
						scratch[2] = (townMarkers[state[9]] >> 12) & 0xfff; // current
																		// town y
						scratch[5] = 1024; // min distance
						scratch[6] = -1; // closest town
						scratch[8] = 0;
						int done = 0;

						while (done == 0) {

							for (int j = 0; j < scratch[0]; j++) {
								if (j != state[9]) {
									scratch[3] = scratch[1]
											- (townMarkers[j] & 0xfff);
									scratch[3] = (scratch[3] > 0) ? scratch[3]
											: -scratch[3];
									scratch[4] = scratch[2]
											- ((townMarkers[j] >> 12) & 0xfff);
									scratch[4] = (scratch[4] > 0) ? scratch[4]
											: -scratch[4];

									// Left and right accept towns with smaller or larger x than
									// the current selection.
									if ((leftKey > 0 || rightKey > 0)
											&& (((townMarkers[j] & 0xfff) < scratch[1] && leftKey > 0) || ((townMarkers[j] & 0xfff) > scratch[1] && rightKey > 0))) {
										scratch[7] = roughLength(scratch[3],
												scratch[4]);

										// A nearer town replaces the best so far only inside the
										// current band; with pass 0 a town 30 pixels off
										// vertically is skipped, and from pass 2 (band 32) it
										// qualifies.
										if (scratch[7] < scratch[5]
												&& scratch[4] < (24 + (scratch[8] << 2))) {
											scratch[5] = scratch[7];
											scratch[6] = j;
											done = 1;
										}
									}

									// Up and down mirror the test on y, with the band applied to
									// x.
									if ((upKey > 0 || downKey > 0)
											&& (((townMarkers[j] >> 12) & 0xfff) < scratch[2]
													&& upKey > 0 || ((townMarkers[j] >> 12) & 0xfff) > scratch[2]
													&& downKey > 0)) {
										scratch[7] = roughLength(scratch[3],
												scratch[4]);

										if (scratch[7] < scratch[5]
												&& scratch[3] < (24 + (scratch[8] << 2))) {
											scratch[5] = scratch[7];
											scratch[6] = j;
											done = 1;
										}
									}
								}
							}

							// Each pass widens the band by 4 pixels.
							scratch[8]++;

							if (scratch[8] > 64)
								done = 1;
						}

						// A town was found: bit 24 moves from the old selection to the new one.
						if (scratch[6] != -1) {

							scratch[0] = townMarkers[state[9]] & 0xfff;
							scratch[1] = (townMarkers[state[9]] >> 12) & 0xfff;
							scratch[2] = townMarkers[state[9]] >> 25;

							townMarkers[state[9]] = scratch[0] | (scratch[1] << 12)
									| (scratch[2] << 25);

							townMarkers[scratch[6]] = townMarkers[scratch[6]]
									| (1 << 24);

							state[9] = scratch[6];
							// Marks the two map rows above the old selection dirty, where its name
							// label was drawn; with y 56 these are rows (56 - 44) / 22 = 0 and (56
							// - 22) / 22 = 1.
							scratch[7] = 22;

							scratch[2] = (scratch[1] - 22 - scratch[7]) / 22;
							scratch[3] = (scratch[1] - 0 - scratch[7]) / 22;

							state[6] |= 1 << scratch[2] | 1 << scratch[3];
							state[8] = scratch[6];
							state[7] = 255;
						}

						// Direction keys are cleared so one press moves the selection once.
						rightKey = 0;
						leftKey = 0;
						downKey = 0;
						upKey = 0;
					}

					// Fire starts a trip to the selected town, or opens the enter prompt if it is
					// the current one.
					if (fireKey > 0 && state[11] == 0) { // prepare
															// trip
						fireKey = 0;

						// state[10] is the town the party is in and state[9] the one selected.
						if (state[9] != state[10]) {
							scratch[0] = townMarkers[state[10]] & 0xfff;
							scratch[1] = (townMarkers[state[10]] >> 12) & 0xfff;
							scratch[2] = (townMarkers[state[9]] & 0xfff);
							scratch[3] = (townMarkers[state[9]] >> 12) & 0xfff;

							scratch[4] = scratch[2] - scratch[0]; // delta x
							scratch[5] = scratch[3] - scratch[1]; // delta y

							// Route length in pixels.
							int distance = roughLength(scratch[4], scratch[5]);

							// Pixels per route step: 6 scaled by 1.375 gives 8.25, truncated to 8,
							// so an 80-pixel trip takes 10 steps.
							int speed = multiplyFixed(49152, divideFixed(1441792, 1048576));
							speed >>= 13;

							// Number of route steps for the trip.
							state[13] = distance / speed;
							scratch[0] <<= 13;
							scratch[1] <<= 13;

							// Per-step movement with 13 fractional bits, so the dots land evenly
							// along a diagonal.
							scratch[4] = divideFixed(scratch[4] << 13,
									state[13] << 13);
							scratch[5] = divideFixed(scratch[5] << 13,
									state[13] << 13);

							// Stores the positions of every step but the last; the last step is
							// the town itself.
							for (int i2 = 0; i2 < (state[13] - 1); i2++) {
								scratch[0] += scratch[4];
								scratch[1] += scratch[5];

								// plot dots
								routePoints[i2] = (scratch[0] >> 13)
										| ((scratch[1] >> 13) << 16);
							}

							// Travel speed divisor: one step each 1000 / 2 = 500 ms of game time.
							state[11] = 2;
						} else {
							// Selecting the current town opens the enter/leave prompt instead.
							state[155] = 5;

							for (int i2 = 0; i2 < menuPositions.length; i2++) {
								menuPositions[i2] = -1;
							}
						}
					}

					// Travelling and not fading: time accumulates in state[15] and the route
					// advances one step each time 500 ms have passed.
					if (state[11] > 0 && fadingOut == false) { // move
																// along path
						state[15] += state[3] >> 3; // take tick count into
													// account
						if (state[15] >= (1000 / state[11])) {
							// state[14] is the current route step.
							state[15] = 0;
							state[14] += 1;

							// A day passes on every other step.
							if ((state[14] & 1) != 0) {
								state[140] = 1;

								// Months have 30 days here: day 31 rolls over to day 1.
								state[139] += 1; // day
								if (state[139] >= 31) {
									state[138] += 1; // month
									state[139] = 1;
								}

								// Reaching month 12 ends the year and goes to the ending screen.
								if (state[138] == 12)
									state[155] = 14;

								// state[114] and state[115] are the days left on the contracts of
								// crew members 2 and 3; each day costs one.
								scratch[14] = 0;

								if (state[51] > 1) { // more than one member
														// onboard
									state[114] -= 1;
									if (state[51] > 2) {
										state[115] -= 1;
										// A member whose contract runs out leaves through popSlot,
										// and screen 4 shows the goodbye with the leaving member's
										// portrait.
										if (state[115] <= 0) {
											popSlot(3);
											state[155] = 4;
											state[113] = state[20];
											busy = false;
											// Leaves the step for this frame, so no ambush roll or
											// arrival check runs on the day a member leaves.
											break;
										}
									}

									// Same for crew member 2.
									if (state[114] <= 0) {
										popSlot(2);
										state[155] = 4;
										state[113] = state[19];
										busy = false;
										break;
									}
								}
							}

							// Clears the saloon rumor, so the next saloon visit can pick a new
							// one.
							state[107] = -1;

							// Looks up the map cell under the current route point (22-pixel cells,
							// offset by 2) and takes its 13-bit risk.
							scratch[0] = tileLayout[((routePoints[state[14]] >> 16) - 2) / 22][((routePoints[state[14]] & 0xffff) - 2) / 22] >> 4;
							scratch[0] &= 0x1fff;

							// Random 13-bit roll; a roll below the cell's risk starts an ambush.
							scratch[1] = random.nextInt();
							scratch[1] &= 0x1fff; // ambush roll against the
													// tile's risk rating

							if (scratch[1] < scratch[0]) {
								// All input is dropped so keys held while travelling do not act in
								// the encounter.
								backKey = 0;
								fireKey = 0;
								rightKey = 0;
								leftKey = 0;
								downKey = 0;
								upKey = 0;
								anyKeyDown = 0;

								// Battle screen 3; the button strip restarts and its button mask
								// is cleared.
								state[155] = 3;
								state[132] = -1;
								state[133] = 0;
							}

							// the bounty may show up on the last steps
							// before the town he was seen in
							if (state[96] == 1 && state[102] == 0
									&& state[9] == bountyTargets[state[96] - 1]) {
								// The bounty appears 1 to 4 steps before the final town on the
								// list.
								scratch[0] = 1 + (random.nextInt() & 0x3);

								if (state[14] >= (state[13] - 1 - scratch[0])) {
									// state[102] 1 means the coming battle is the bounty fight.
									state[102] = 1;
									state[155] = 3;
								}
							}
						}

						// Arrived: the trip state resets and the town becomes the new start.
						if (state[14] == (state[13] - 1)) {
							state[14] = 0;
							state[11] = 0;
							state[15] = 0;

							// If the bounty was not met, the hunt moves on to the previous entry
							// in the list.
							if (state[96] != -1
									&& state[102] == 0
									&& state[9] == bountyTargets[state[96] - 1]) {
								state[96] -= 1;
							}

							// Redraws all map rows and dots.
							state[6] = 255;
							state[7] = 255;
							state[8] = state[9];
							// The arrival town gets the current-town bit and the old start loses
							// its flag bits (24 and up).
							townMarkers[state[9]] |= 1 << 25;
							townMarkers[state[10]] &= 0xffffff;
							state[10] = state[9]; // update route starting
													// point
							state[155] = 5; // enter town

							for (int i2 = 0; i2 < menuPositions.length; i2++) {
								menuPositions[i2] = -1;
							}
						}
					}

					// Any change of requested screen moves to the leaving step.
					if (state[155] != state[157]) {
						state[154] = 2;
					}
					break;

				case 2: // remove stuff

					// The game menu takes over without falling through to the other requests.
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
						// Goodbye panel 157 by 40 pixels, centred and 3 pixels above the bottom
						// edge.
						scratch[0] = 157;

						scratch[1] = 40;

						// busy is set once the text is up, so the panel is not reopened while it
						// closes.
						if (!busy)
							openPanel(((176 - scratch[0]) >> 1)
									| (((220 - scratch[1]) - 3) << 16), scratch[0]
									| (scratch[1] << 16), 0);

						// The panel is fully open (phase 2), so the farewell text can be set.
						if (panels[0][2] == 2) {
							if (!busy)
								forceRewrap = true;

							busy = true;
							state[22] = 0;
							wrapText(state[113],
									1,
									0,
									"MY WORK HERE IS DONE...");

							// Any key starts closing the panel.
							if (anyKeyDown != 0) {
								anyKeyDown = 0;
								panels[0][2] = 3;
							}
						}

						// closePanel only animates while the phase is 3.
						if (busy)
							closePanel(0);

						// Closed: back to the map.
						if (panels[0][2] == 4) {
							panels[0][2] = 0;
							state[156] = 2;
							state[157] = 2;
							state[155] = 2;
							state[154] = 1;
						}
					}

					// The enter/leave prompt for the town the party is in.
					if (state[155] == 5) {
						state[156] = 2;

						switch (menuState) {
						case 0:
							scratch[0] = 157;
							scratch[1] = 40;

							openPanel(((176 - scratch[0]) >> 1)
									| (((220 - scratch[1]) - 3) << 16), scratch[0]
									| (scratch[1] << 16), 0);

							if (panels[0][2] == 2) {
								menuState = 1;
								forceRewrap = true;
							}
							break;

						case 1: // bring up enter/leave menu

							state[22] = 0;
							wrapText(state[18],
									1,
									0,
									"ENTER.%%LEAVE.");

							// Cursor positions are laid out once per prompt; -1 means not yet.
							if (menuPositions[0] == -1) {
								layoutPrompt("ENTER.", "LEAVE.");
								state[31] = 1;
							}

							// updateMenu returns 1 when fire is pressed on a choice.
							scratch[0] = updateMenu();

							if (scratch[0] != 0) {
								state[132] = 0;

								// ENTER: switches to the town and drops the map tile count from
								// the sprite counter.
								if (state[33] == 0) {
									state[154] = 0;
									state[157] = 5; // town
									state[155] = state[157];

									menuState = 0;

									// release the map tiles
									loadMark = state[5];
									// Eight map tiles, matching the wmap load.
									frameEnd = state[5] + (4 << 1);

									for (int i2 = loadMark; i2 < frameEnd; i2++) {
										state[153] -= 1;
									}
									System.gc();

									// Starts the closing fade before the town loads.
									fading = true;
									state[158] = 0;
									state[36] = 10;
									break;
								}
								// LEAVE closes the prompt and stays on the map.
								if (state[33] == 1) {
									menuState = 2;
									panels[0][2] = 3;
									break;
								}
							}

							closePanel(0);
							break;

						case 2:
							closePanel(0);

							// Closed: back to map step 1.
							if (panels[0][2] == 4) {
								panels[0][2] = 0;
								menuPositions[0] = -1;
								menuState = 0;
								state[157] = 2;
								state[154] = 1;
								state[155] = state[157];
							}
							break;
						}
					}

					// End of year: drops every image above the button strip, because the ending
					// screen places its credit images from state[130] + 3, and clears all panels.
					if (state[155] == 14) {
						for (int i2 = state[130] + 3; i2 < sprites.length; i2++) {
							sprites[i2] = null;
						}
						System.gc();

						for (int i2 = 0; i2 < panels.length; i2++) {
							for (int j = 0; j < panels[i2].length; j++) {
								panels[i2][j] = 0;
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

					// Bandit type 0-3 for the encounter.
					scratch[0] = random.nextInt() & 0x3; // type of
															// baddies
															// to load

					if (state[144] != -1) {
						// While the tutorial runs, bandits are always type 0.
						scratch[0] = 0;
					}

					// The bounty fight uses the bounty's type and rolls its health from 100 to
					// 227.
					if (state[102] == 1) { // the bounty himself
						scratch[0] = state[101];
						maxHealth[maxHealth.length - 1] = 100 + (random
								.nextInt() & 0x7f);
					}

					// One portrait frame for the intro dialog; the full set is loaded when the
					// fight starts.
					state[38] = loadImages("bandits",
							scratch[0] * 4, 1);

					// state[39] keeps the type until it is replaced by the sprite index at the
					// fight load; state[50] keeps it for health and damage rules.
					state[39] = scratch[0];
					state[50] = scratch[0];

					chunkLoader.release(0);

					// No portrait is set, so the first wrapText counts as a portrait change and
					// redraws it.
					state[22] = 0;
					state[24] = -1;

					state[154]++;
					break;

				case 1: // intro
					switch (battleState) {
					// Waits until the dialog panel is fully open.
					case 0: // wait for dialog to display
						scratch[0] = 157;

						scratch[1] = 40;

						openPanel(((176 - scratch[0]) >> 1)
								| (((220 - scratch[1]) - 3) << 16), scratch[0]
								| (scratch[1] << 16), 0);

						if (panels[0][2] == 2)
							battleState = 1;
						break;

					case 1: // display intro dialog
						if (state[102] != 1) {
							wrapText(state[38], 0, 0, "GIVE UP THE GOODS!");
						} else {
							wrapText(state[38], 0, 0, "YOU'LL NEVER TAKE ME ALIVE!");
						}

						if (anyKeyDown != 0) {
							// computeScrollStep returns nonzero while more pages remain, so the
							// intro moves on only after its last page.
							scratch[0] = computeScrollStep();
							anyKeyDown = 0;
							fireKey = 0;
						} else
							scratch[0] = 1;

						// Last page read: show the choice.
						if (scratch[0] == 0)
							battleState = 2;
						break;

					case 2: // view choice
						if (state[102] != 1) {
							wrapText(state[18], 1, 0, "FIGHT!%%GIVE IT UP.");
						} else {
							wrapText(state[18], 1, 0, "FIGHT!%%RUN AWAY.");
						}

						// The two-line prompt is laid out once.
						if (menuPositions[0] == -1) {
							layoutPrompt("FIGHT!", "GIVE IT UP.");
							state[31] = 1;
						}

						scratch[0] = updateMenu();

						if (scratch[0] != 0) {
							// FIGHT starts the fight music and the slide into battle.
							if (state[33] == 0) {
								if (MusicPlayer.enabled == true)
									music.playMidi("/fight", -1);

								battleState = 4;
								// Phase 6 makes paint clear the screen below the panel once before
								// drawing it.
								panels[0][2] = 6;
								break;
							}

							if (state[33] == 1) {
								battleState = 3;
							}
						}
						break;

					// Giving up: the text depends on whether it is the bounty and whether
					// passengers are aboard.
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
						}

						// Penalties apply once, on the key press that dismisses the last page.
						if (anyKeyDown != 0 && panels[0][2] == 2) {
							scratch[0] = computeScrollStep();

							if (scratch[0] == 0)
								panels[0][2] = 3;

							anyKeyDown = 0;
							fireKey = 0;

							if (state[102] != 1) {
								// Removes the first slot with a code below 9, 1 to 4 times.
								scratch[0] = 1 + (random.nextInt() & 0x3);

								for (int j = 0; j < scratch[0]; j++) {
									for (int i2 = 0; i2 < 16; i2++) {
										if (getItem(i2) < 9) {
											clearItem(i2);
											break;
										}
									}
								}

								// A package is always lost.
								state[124] = 0; // forget parcel
								busy = false;

								for (int i2 = 0; i2 < 16; i2++) {
									if (getItem(i2) == 9) { // throw parcel
															// out
										clearItem(i2);
										break;
									}
								}

								// Passengers are taken too.
								if (state[121] != 0) {
									busy = false;

									// Repeats until a full pass finds no passenger, because
									// clearItem repacks the slots and can shift a later passenger
									// into an index already passed.
									while (busy == false) {
										busy = true;

										for (int i2 = 0; i2 < 16; i2++) {
											if (getItem(i2) == 10) {
												busy = false;
												clearItem(i2);
											}
										}
									}

									// No passengers and no fare owed.
									state[121] = 0; // no more passengers
									state[120] = 0;
								}
							} else
								chooseRandomTowns();
						}

						// Once the text is dismissed the panel closes and step 2 returns to the
						// map.
						closePanel(0);

						if (panels[0][2] == 4) {
							state[154] = 2;
						}
						break;

					// Slides black bars in from the sides, then loads the battle.
					case 4: // slide the dialog away and load the battle
						state[156] = 2;

						// Sets up the slide: state[35] is the bar width with 13 fractional bits
						// and state[36] its speed.
						if (state[34] == 0) {
							state[35] = 0;
							// 1.25 with 16 fractional bits; multiplied by the frame time, it gives
							// about half a pixel (4000) on the first 50 ms frame, and the speed
							// then grows by 16384 each frame.
							state[36] = (int) (1.25f * 65536f);
							state[34] += 1;
							panels[0][2] = 5;
						}

						if (state[34] == 1) {
							state[35] += multiplyFixed(state[3],
									state[36]);
							state[36] += 16384;

							// The bars stop once each passes 92 pixels, nearly half the width.
							if (state[35] >> 13 > 92) {
								state[34] = 3;
							}
						}

						if (state[34] == 3) {
							state[156] = 3;
							// Drops the intro portrait from the sprite counter before the full set
							// loads.
							state[153] -= 1;

							System.gc();

							// load sky, ground, graphics
							PakLoader.currentPath = "/battle.pak";
							PakLoader.repaintOnLoad = false;

							// The parity of the route step picks one of two desert sets.
							state[43] = state[14] & 0x1; // desert-left
															// or -right

							loadMark = state[153];

							// Ground tiles of the chosen desert set, 4 images.
							state[41] = loadImages("desert",
									state[43] << 2, 4); // get desert

							// Sky band for the desert variant.
							state[42] = loadImages("horizon", 8 + state[43],
									1); // get sky

							// The horizon image comes from the low nibble of the map cell, shifted
							// by 4 for variant 1.
							scratch[1] = tileLayout[((routePoints[state[14]] >> 16) - 2) / 22][((routePoints[state[14]] & 0xffff) - 2) / 22];
							scratch[1] &= 0xf;

							if (state[43] == 1)
								scratch[1] += 4;

							state[45] = loadImages("horizon", scratch[1], 1);

							// Bandit type kept from step 0.
							scratch[3] = state[39];

							state[38] = loadImages("bandits",
									scratch[3] << 2, 4); // get bad boy
							state[39] = loadImages("badsprites",
									scratch[3] << 2, 4);

							// Eight shot-effect frames, indexed by the frame numbers in
							// gunshotFrames.
							state[64] = loadImages("gunshot", 0, 8); // get
																		// shot
																		// effects

							frameEnd = state[153];

							chunkLoader.release(0);

							// Row 0 is the ground strip under the horizon, tile 0 in every column;
							// the top bit marks each cell for redraw.
							if (grid == null)
								grid = new int[4][8];

							for (int i2 = 0; i2 < 8; i2++) {
								grid[0][i2] = 0;
								grid[0][i2] |= (1 << 31);
							}

							// populate the ground tile grid

							for (int i2 = 1; i2 < 4; i2++) {
								for (int j = 0; j < 8; j++) {
									// Rejection sampling: values 0-3 are drawn and 3 is retried,
									// so tiles 1-3 are equally likely.
									do {
										scratch[0] = random.nextInt() & 0x3;
									} while (scratch[0] >= 3);

									grid[i2][j] = (1 + scratch[0]);

									grid[i2][j] |= (1 << 31);
								}
							}

							menuPositions[0] = -1;

							// state[47]: 0 choose attack or bribe, 1 choose a target, 2 bribe
							// dialog.
							state[47] = 0; // select action mode

							// place the party

							fighterPositions[1] = 110;
							// The hero stands at x 110, 66 pixels above the bottom panel.
							fighterPositions[1] |= (((220 - panels[0][6] - 4) - 42 - 24) << 16);

							// Crew members 2 and 3 stand 22 pixels further right, one above and
							// one below the hero's row.
							if (state[51] > 1) {
								fighterPositions[2] = 132;
								fighterPositions[2] |= (((220 - panels[0][6] - 4) - 22 - 22 - 22 - 22) << 16);

								fighterPositions[3] = 132;
								fighterPositions[3] |= (((220 - panels[0][6] - 4) - 22 - 22) << 16);
							}

							// determine the number of enemies

							do {
								// 1 to 3 bandits, drawn from 1-4 with 4 rejected.
								scratch[0] = 1 + (random.nextInt() & 0x3);
							} while (scratch[0] == 4);

							int risk;
							int terrain;

							// In the two lowest-risk cell types (risk 1600 or 1024) three bandits
							// are cut to two.
							if ((((terrain = (risk = tileLayout[((routePoints[state[14]] >> 16) - 2) / 22][((routePoints[state[14]] & 0xffff) - 2) / 22] >> 4 & 0x1fff) << 4) == 25600 || terrain == (1 << 14)))
									&& scratch[0] == 3) {
								scratch[0] = 2;
							}

							// one baddy in bounty-battles

							if (state[102] == 1) {
								// The bounty fights alone.
								scratch[0] = 1;
							}

							state[52] = scratch[0];

							for (int i2 = 4; i2 < state[52]; i2++) {
								fighterPositions[i2] = 0;
							}

							// Crew start waiting. All bandit slots start down (3) and only those
							// present are raised below, so the victory count sees only existing
							// bandits.
							if (fighterStates == null)
								fighterStates = new int[8];

							for (int i2 = 1; i2 <= 3; i2++)
								fighterStates[i2] = 0;
							for (int i2 = 4; i2 <= 6; i2++)
								fighterStates[i2] = 3;

							// state[73] remembers the last target, state[70] is the shot phase and
							// state[60] the phase timer.
							state[73] = 0; // reset target player
							state[70] = 0;
							state[60] = 0;

							// The first bandit stands at x 44, level with the hero; the others are
							// further left.
							fighterPositions[4] = 44;
							fighterPositions[4] |= (((220 - panels[0][6] - 4) - 42 - 24) << 16);
							fighterStates[4] = 0;

							if (state[52] > 1) {
								fighterPositions[5] = 22;
								fighterPositions[5] |= (((220 - panels[0][6] - 4) - 22 - 22 - 22 - 22) << 16);
								fighterStates[5] = 0;
							}

							if (state[52] > 2) {
								fighterPositions[6] = 22;
								fighterPositions[6] |= (((220 - panels[0][6] - 4) - 22 - 22) << 16);
								fighterStates[6] = fighterStates[5] = 0;
							}

							if (fighterHealth == null)
								fighterHealth = new int[8];

							// Crew health comes from the 7-bit fields of gameData[0].
							fighterHealth[1] = gameData[0] >> 0 & 0x7f;
							fighterHealth[2] = gameData[0] >> 9 & 0x7f;
							fighterHealth[3] = gameData[0] >> 17 & 0x7f;

							for (int i2 = 4; i2 <= 6; i2++) {
								// Every bandit starts at its type's maximum.
								fighterHealth[i2] = maxHealth[4 + state[50]];
							}

							if (state[102] == 1) {
								fighterHealth[4] = maxHealth[maxHealth.length - 1];
							}

							state[59] = 0; // reset combat mode
							state[65] = -2; // say nothing
							// Fighting starts with the slide-out of the bars.
							battleState = 5; // fight
						}
						break;

					case 5: // battle

						// The bars open from the middle: state[35] starts at half the battle area
						// height and shrinks each frame until the field is clear.
						if (state[34] == 3) {
							state[35] = ((220 - panels[0][6]) >> 1) << 13;
							state[36] = (int) (0.25f * 65536f);
							state[34] = 4;
						}

						if (state[34] == 4) {
							state[35] -= multiplyFixed(state[3],
									state[36]);

							state[36] += 16384;

							// No other battle logic runs until the bars are gone.
							if (state[35] >> 13 > 0) {
								break;
							}
							state[34] = 0;
						}

						// At the start the hero gets the ATTACK/BRIBE menu and the turn.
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

						// A crew member's turn while that member is waiting: menu input is read.
						if (state[59] > 0 && state[59] < 4 && fighterStates[state[59]] == 0) {

							scratch[15] = updateMenu();

							if (state[47] == 1) { // duel
								if (state[49] == 0) {
									// A bandit at 10 health or more answers with a taunt; below
									// that it only mutters, with face 3.
									if (fighterHealth[state[71]] >= 10) {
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

								// In heal mode the chosen crew member asks for help.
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
									fighterStates[state[59]] = 1;
									state[56] = 1; // animate sprite
									state[31] = -1; // remove duel menu
								}
							}

							if (state[47] == 0) { // fight mode?
								if (scratch[15] != 0) { // push the button?
									// BRIBE clears the cursor and starts the bribe dialog at step
									// 1.
									if (state[33] == 1) { // bribe?
										state[47] = 2;

										for (int i2 = 0; i2 < menuPositions.length; i2++) {
											menuPositions[i2] = -1;
										}

										state[75] = 1;
									}

									// ATTACK switches to target choice, restoring the last target.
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

										// Targets are the bandits; the order 5, 4, 6 matches the
										// mapping in updateMenu, which turns selections 0, 1, 2
										// into fighters 5, 4, 6.
										if (state[49] == 0) {
											if (state[52] == 1)
												menuPositions[0] = (fighterPositions[4] & 0xffff) + 22
														| (((fighterPositions[4] >> 16) + 3) << 16);
											if (state[52] == 2) {
												menuPositions[0] = (fighterPositions[5] & 0xffff) + 22
														| (((fighterPositions[5] >> 16) + 3) << 16);
												menuPositions[1] = (fighterPositions[4] & 0xffff) + 22
														| (((fighterPositions[4] >> 16) + 3) << 16);
											}
											if (state[52] == 3) {
												menuPositions[0] = (fighterPositions[5] & 0xffff) + 22
														| (((fighterPositions[5] >> 16) + 3) << 16);
												menuPositions[1] = (fighterPositions[4] & 0xffff) + 22
														| (((fighterPositions[4] >> 16) + 3) << 16);
												menuPositions[2] = (fighterPositions[6] & 0xffff) + 22
														| (((fighterPositions[6] >> 16) + 3) << 16);
											}

											// One column with as many entries as bandits.
											menuLayout = 1 | (state[52] << 16);
										}

										// In heal mode the targets are crew members, with the
										// cursor to their left.
										if (state[49] == 1) {
											state[70] = 1;
											state[60] = 0;

											if (state[51] == 2) {
												menuPositions[0] = (fighterPositions[2] & 0xffff) - 4
														| ((((fighterPositions[2] >> 16) + 3)) << 16);
												menuPositions[1] = (fighterPositions[1] & 0xffff) - 4
														| ((((fighterPositions[1] >> 16) + 3)) << 16);
											}
											if (state[51] == 3) {
												menuPositions[0] = (fighterPositions[2] & 0xffff) - 4
														| ((((fighterPositions[2] >> 16) + 3)) << 16);
												menuPositions[1] = (fighterPositions[1] & 0xffff) - 4
														| ((((fighterPositions[1] >> 16) + 3)) << 16);
												menuPositions[2] = (fighterPositions[3] & 0xffff) - 4
														| ((((fighterPositions[3] >> 16) + 3)) << 16);
											}

											menuLayout = 1 | (state[51] << 16);
										}

										state[31] = 1;
									}
								}
							}
						}

						// The bribe dialog runs each frame while its step is nonzero.
						if (state[75] != 0) {
							runBribeDialog();
						}

						// A bandit's turn: it waits 500 ms, then fires.
						if (state[59] >= 4) { // enemy ready for action
							{
								if (fighterStates[state[59]] == 0) {
									state[61] += state[3] >> 3;
								} else
									state[61] = 0;

								if (state[61] >= 500) {
									state[57] = 1; // animate sprite
									fighterStates[state[59]] = 1; // fire
									state[61] = 0;
								}
							}
						}

						// Runs the shot of whoever is acting, or moves on when that fighter is
						// down.
						switch (fighterStates[state[59]]) {

						case 1: // fire shot
							if (state[59] >= 4) { // enemy ready for action
								// The hero is down: the fight ends as lost.
								if (fighterHealth[1] <= 0 && state[74] == 0) {
									state[74] = -1; // game over
									break;
								}

								// A new target is chosen only once per shot (state[63] stays set
								// until the shot ends).
								if (state[63] == 0 && state[74] == 0) {
									scratch[0] = 0;

									// pick a living crew member as target
									while (scratch[0] == 0
											|| scratch[0] > state[51]) {
										// Values 0-7 are drawn until one names a living crew
										// member from 1 to the crew count.
										scratch[0] = random.nextInt() & 0x7;
										if (scratch[0] != 0
												&& scratch[0] <= state[51]
												&& fighterHealth[scratch[0]] <= 0)
											scratch[0] = 0;
									}

									state[63] = scratch[0];
									state[58] = state[63];
								}

								// updateBattle plays the shot and applies damage.
								if (state[74] == 0)
									updateBattle(state[59],
											state[63]);
							}

							if (state[59] < 4) {
								// A crew shot is skipped once no bandit remains or the fight is
								// ending.
								if ((state[52] <= 1 && (state[52] != 1 || fighterStates[4] == 3))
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

						// A downed fighter's turn passes to the next one.
						case 3:
							selectNextAction();
							break;
						}

						// Victory is checked during crew turns, or after the hero fell.
						if (state[59] <= 3 || state[74] == -1) {
							// check for victory

							scratch[0] = 0;

							// Counts bandits still standing.
							for (int i2 = 4; i2 <= 6; i2++) {
								if (fighterStates[i2] != 3)
									scratch[0] += 1;
							}

							// state[74]: 0 fighting, 2 escaped by bribe, -1 hero down, 1 ending
							// shown.
							if (scratch[0] == 0 && state[74] == 0 || state[74] == 2 || state[74] == -1) {
								state[21] = 0;

								if (state[74] == 0) {
									if (state[102] == 0)
										wrapText(state[18], 1, 0,
												"VICTORY!");
									else {
										// Catching the bounty: state[102] 2 lets the sheriff pay
										// the reward.
										bountyPosted = false;
										wrapText(state[18], 1, 0,
												"YOU'RE GOING TO JAIL!");
										state[102] = 2;
									}
								}

								if (state[74] == 2)
									wrapText(state[18], 1, 0, "...");

								if (state[74] == -1) {
									forceRewrap = true;
									state[21] = 3;
									wrapText(state[18], 1, 0, "GAME OVER");
								}

								// Shows the ending line once, then the 3 second timer runs.
								state[74] = 1;
								state[31] = -1;
								state[60] = 0;
								state[57] = 1;
							}
						}

						if (state[74] != 0)
							state[60] += state[3] >> 3;

						// After 3 seconds the panel is closed at once and the bars slide in again.
						if (state[74] != 0 && state[60] >= 3000) {
							state[34] = 0;

							if (panels[0][1] > 1) {
								panels[0][2] = 4;
								panels[0][5] = panels[0][6] = 0;
								panels[0][3] = 0;
								panels[0][1] = 0;
							}

							battleState = 7;
						}
						break;

					case 6: // clean up
						// Only sprites actually loaded are dropped from the counter.
						for (int i2 = loadMark; i2 < frameEnd; i2++)
							if (sprites[i2] != null)
								state[153] -= 1;

						System.gc();

						// Crew members who died leave, and the rest keep their battle health in
						// gameData[0].
						if (!skipStateSave) {
							if (state[51] == 3 && fighterHealth[3] <= 0)
								popSlot(3);
							if (state[51] == 2 && fighterHealth[2] <= 0)
								popSlot(2);

							scratch[0] = state[48] & 0x1;
							scratch[1] = state[48] >> 8;

							// Negative health is written as 0 so it does not spill into the
							// neighbouring bit fields.
							gameData[0] = (fighterHealth[1] << 0)
									| (Math.max(fighterHealth[2], 0) << 9)
									| (scratch[0] << 16)
									| (Math.max(fighterHealth[3], 0) << 17)
									| (scratch[1] << 25)
									| (state[51] << 27);
						} else
							skipStateSave = false;

						fadingOut = true;
						// 110 << 13: the reveal bars start at half the screen height.
						state[158] = 901120;
						state[36] = 10;

						PakLoader.repaintOnLoad = true;

						if (MusicPlayer.enabled == true) {
							music.playMidi("/map", -1);
						}

						// Step 2 returns to the map.
						state[154] = 2; // return to map
						break;

					case 7: // slide the dialog away after the battle
						if (state[34] == 0) {
							state[35] = 0;
							state[36] = (int) (1.25f * 65536f);
							state[34] += 1;
							panels[0][2] = 5;
						}

						if (state[34] == 1) {
							// No portrait is set, so the next dialog starts clean.
							state[24] = -1; // prevent dialog
							state[35] += multiplyFixed(state[3],
									state[36]);
							state[36] += 16384;

							if (state[35] >> 13 > 92) {

								// The hero survived: clean up. Otherwise show the game over menu.
								if (fighterHealth[1] > 0)
									battleState = 6;
								else {
									// game over

									battleState = 8;

									for (int i2 = 0; i2 < menuPositions.length; i2++) {
										menuPositions[i2] = -1;
									}

									// Width of pointer, CONTINUE, QUIT and icons, used to centre
									// the two choices.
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

									// One row of two choices.
									menuLayout = (1 << 16)
											| 2;
									state[33] = 0;

									state[31] = 1;
									state[56] = 1;
								}

								state[34] = 0;
							}
						}
						break;

					case 8: // game over menu
						scratch[15] = updateMenu();

						if (scratch[15] != 0) {
							switch (state[33]) {
							// CONTINUE reloads the last save.
							case 0: // continue from the saved game

								// Clears the flag bits of every marker, since loadGame sets only
								// the saved town's current bit.
								for (int i2 = 0; i2 < townMarkers.length; i2++) {
									scratch[0] = townMarkers[i2] & 0xfff;
									scratch[1] = (townMarkers[i2] >> 12) & 0xfff;
									townMarkers[i2] = scratch[0]
											| (scratch[1] << 12);
								}

								// The clean-up step must not overwrite the reloaded crew with
								// battle health.
								skipStateSave = true;
								loadGame();
								state[11] = 0;
								state[14] = 0;
								state[15] = 0;
								battleState = 6;
								state[132] = 0;
								break;
							case 1: // quit
								quitting = true;
								midlet.quit();
								break;
							}
						}
						break;
					}

					// Blink for a hurt or beaten portrait: state[22] holds a millisecond timer in
					// the low 16 bits and a toggle in the high 16; every 500 ms the toggle flips
					// and state[26] asks paint to redraw the portrait with or without the sweat
					// overlay.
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

						state[22] = scratch[0] | (scratch[1] << 16);
					}

					// Direction keys are dropped each battle frame so they do not pile up between
					// menus.
					rightKey = 0;
					leftKey = 0;
					downKey = 0;
					upKey = 0;
					break;

				// Leaves the encounter and returns to the moving map, resetting the dialog state.
				case 2:
					panels[0][2] = 0;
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

					// Only when the battle started from the map is the intro portrait dropped from
					// the counter.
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

					// Waits until the closing fade has covered the screen; paint clears fading
					// when it is done.
					if (fading) { // fade out
						state[36] += state[3] << 2;
						break;
					}

					// The help pages are dropped.
					helpTexts = null;

					// Full setup only on arrival from the map or after loading; returning from a
					// building skips it.
					if (state[156] == 2 || state[156] == 0) {
						// The tutorial stops unless it is at step 3 in town 4, the town it sends
						// the player to.
						if (state[144] > 0
								&& (state[9] != 4 || state[144] != 3))
							state[144] = -1;

						if (MusicPlayer.enabled == true)
							music.playMidi("/town", -1);

						panels[0][2] = 0;
						panels[0][5] = panels[0][6] = 0;
						panels[0][3] = 0;
						panels[0][1] = 0;

						// 110 << 13: reveal from half-height bars.
						state[158] = 901120;
						state[36] = 10;

						PakLoader.currentPath = "/town.pak";

						PakLoader.repaintOnLoad = true;

						// Leftover value read by no code shown here.
						state[159] = 40;

						loadMark = state[153];

						PakLoader.expectedBytes = 7050;
						state[78] = loadImages("town", 0, 7);
						state[81] = loadImages("townnav", 0, 8);

						state[87] = loadImages("wagons", 0, 4);

						frameEnd = state[153];

						chunkLoader.release(0);

						// No bounty active: a new one gets a type of 0-3 and a reward of 100 to
						// 6400 in steps of 100.
						if (state[96] == -1) {
							state[101] = random.nextInt() & 0x3; // bounty
							state[103] = 100 * (1 + (random
									.nextInt() & 0x3f));
						}

						// Prices are base price times this town's factors; a rumor about this town
						// moves the factors of up to two goods.
						for (int i2 = 0; i2 < goodsNames.length; i2++) {
							scratch[0] = basePrices[i2] << 13;

							scratch[1] = maxPrices[state[9]][i2];
							scratch[2] = minPrices[state[9]][i2];

							if (state[9] == state[108]) { // town named
															// in the
															// rumor
								for (int j = 0; j < 2; j++) {
									// The rumor entry names the good in its low byte, so -1 (low
									// byte 255) never matches.
									if (i2 == (state[109 + j] & 0xff)) {
										// Falling price: the buy factor drops by 2048-3071 but not
										// below 512, and the sell factor becomes 512.
										if (((state[109 + j] >> 30) & 0x1) == 0) { // price
																					// down
											scratch[1] = Math.max(scratch[1] - (2048 + (random
													.nextInt() & 1023)), 512);
											scratch[2] = 512;
										} else { // price up
											// Rising price: the sell factor climbs 2048-3071 above
											// the old buy factor, and the buy factor lies another
											// 4096-5119 above it, so buying stays dearer than
											// selling.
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

							// Back to whole dollars after the 13-bit multiply.
							buyPrices[i2] = (short) (multiplyFixed(
									scratch[0], scratch[1]) >> 13);

							sellPrices[i2] = (short) (multiplyFixed(
									scratch[0], scratch[2]) >> 13);
						}

						// Without passengers a new ride request is built; with passengers bound
						// here the fare message is prepared.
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

						// Same for the package.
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

						// A fresh gunman offer is made on every town entry.
						buildGunslingerOffer();
					}

					for (int i2 = 0; i2 < menuPositions.length; i2++) {
						menuPositions[i2] = -1;
					}

					state[8] = -1;

					// Cursor positions of the six building icons; the icon size comes from the
					// first nav image.
					scratch[0] = sprites[state[81]].getWidth();
					scratch[1] = sprites[state[81]].getHeight();

					menuPositions[0] = 22 + (22 - scratch[0]) / 2 | ((132 - (scratch[1] << 1)) << 16);
					menuPositions[1] = 44 + (22 - scratch[0]) / 2 | ((110 - scratch[1]) << 16);
					menuPositions[2] = (176 - scratch[0]) / 2 | ((110 - scratch[1] - 2) << 16);
					menuPositions[3] = 110 + scratch[0] / 2 | ((110 - scratch[1]) << 16);
					menuPositions[4] = 132 + (22 - scratch[0]) / 2 | ((132 - (scratch[1] << 1)) << 16);
					menuPositions[5] = (176 - scratch[0]) / 2 | ((154) << 16);

					// Coming back from a building: screens 6-10 map back to cursor positions 0-4.
					if (state[156] != 2 && state[156] != 0) {
						state[33] = state[156] - 6;
						state[31] = 1;
					}

					// Two rows of three.
					menuLayout = (2 << 16) | 3;

					state[155] = state[157];
					state[154] = 1;

					// A pending tutorial step shows its message on entry.
					if (state[144] != -1) {
						state[145] = 1;
					}
					break;

				case 1:
					// Back from the game menu: the menu panel closes first, then the cursor and
					// panels are restored.
					if (state[156] == 11) { // back from the game menu

						closePanel(2);
						panels[1][2] = 5;
						// Redraws town rows 1 to 7 after the menu panel.
						state[79] = 254;
						panels[0][2] = 5;

						if (panels[2][2] == 4) {
							state[33] = savedChoice;
							wrapText(state[18], 1, 0, locations[state[33]]);
							forceRewrap = true;
							state[31] = 1;
							panels[2][2] = 0;
							state[156] = 5;
							panels[1][2] = 2;
							state[8] = 1;
						} else
							break;
					}

					// During the reveal every town row is marked for redraw.
					if (fadingOut == true) {
						state[36] += state[3] << 2;
						state[79] = 4095;
						break;
					}

					// The button strip is held back while a tutorial message is pending.
					if (state[145] == 0 && updateSlide(257) == 0) {
						state[132] = -1;
					}

					// Reopens the bottom text panel and the top status bar (panel 1) until the
					// text panel is open.
					if (panels[0][2] != 2) {
						scratch[0] = 172;
						scratch[1] = 40;

						openPanel(((176 - scratch[0]) >> 1)
								| (((220 - scratch[1]) - 2) << 16), scratch[0]
								| (scratch[1] << 16), 0);

						openPanel(2, 172 | (16 << 16), 1);
					}

					// state[8] 1 asks paint to redraw the status bar with town name and money.
					if (panels[0][2] == 2 && state[8] == -1) // greet user
																	// on
																	// entry
					{
						state[8] = 1;
						state[31] = 1;
					}

					// Arrival messages: passengers and package bound for this town, plus a
					// tutorial step, are joined into one text.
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
								message = tutorialTexts[state[144]];
							else
								message += tutorialTexts[state[144]];

						wrapText(-1, 0, 0, message);

						// Pays the fare into the money bits, removes every passenger seat and
						// marks the fare paid (2), so it is paid once.
						if (state[121] == 1) {
							if (humans) {
								if (state[121] != 0) {
									scratch[0] = gameData[4] & 0xfffff;
									scratch[0] += state[120];
									gameData[4] = (gameData[4] & ~0xfffff)
											| scratch[0];
									busy = false;
									// Repeats because clearItem repacks the slots.
									while (busy == false) {
										busy = true;
										for (int i2 = 0; i2 < 16; i2++) {
											if (getItem(i2) == 10) { // throw
																		// out
																		// passenger
																		// and
																		// repeat
																		// loop
												busy = false;
												clearItem(i2);
											}
										}
									}

									state[121] = 2;
								}
							}
						}

						// Same for the package, which takes one slot.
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

						// Once everything is settled, a key press pages through the message; after
						// the last page new offers are made.
						if (state[121] == 2 || state[124] == 2
								|| state[145] == 2) {
							if (anyKeyDown != 0) {
								downKey = 0;
								upKey = 0;
								rightKey = 0;
								leftKey = 0;
								anyKeyDown = 0;
								fireKey = 0;
								scratch[0] = computeScrollStep();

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

										// Step 4 is the last tutorial step.
										if (state[144] == 4)
											state[144] = -1;
									}
								}
							}
						}
					}

					// No message pending: normal building selection.
					if (parcel == false && humans == false && help == false) {
						if (backKey != 0) {
							backKey = 0;
							state[155] = 11;
						}

						// The town cursor moves left and right, down jumps to LEAVE TOWN and up
						// returns to the saloon.
						scratch[15] = updateMenu();

						if (state[145] == 0 && parcel == false && humans == false) {
							wrapText(state[18], 1, 0, locations[state[33]]);
						}

						savedChoice = state[33];
					} else
						scratch[15] = 0;

					// A building was chosen; the button strip restarts except when leaving.
					if (scratch[15] != 0) {
						if (state[33] != 5)
							state[132] = 0;

						state[133] = 0;

						// Empty text clears the dialog before the building opens.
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

							// Leaving town at tutorial step 2 advances it to step 3.
							if (state[144] == 2) {
								state[144] = 3;
							}
							fading = true;
							break;
						}
					}

					// Smoke frame timer, 16 units per ms, wrapping at 16384 (2 << 13) so it
					// alternates two frames.
					animState[2] += state[3] << 1;

					if (animState[2] >= 16384)
						animState[2] = 0;

					// Tail timer, 32 units per ms: one step about every 128 ms.
					animState[6] += state[3] << 2;

					if (animState[6] >= 4096) {
						animState[6] = 0;
						animState[5] += 1;
						if (animState[5] >= bounceOffsets.length - 1) {
							animState[5] = 0;
							// After each full tail cycle a random negative delay of up to 65535
							// units (about 2 seconds) pauses it.
							animState[6] -= random.nextInt() & 0xffff;
						}
					}

					// Nothing else is done while the fade to the map runs.
					if (fading) {
						state[36] += state[3] << 3;
						break;
					}

					if (state[155] != state[157] && fading == false) {
						state[154] = 2;
					}
					break;

				// Leaving the town: only when heading back to the map are town images released and
				// panels cleared.
				case 2: // clean-up

					if (state[155] == 2) {
						for (int i2 = loadMark; i2 < frameEnd; i2++) {
							state[153] -= 1;
						}
						System.gc();

						for (int i2 = 0; i2 < panels.length; i2++) {
							for (int j = 0; j < panels[i2].length; j++) {
								panels[i2][j] = 0;
							}
						}

						state[8] = -1;

						// Offers declined here (-2) become available again in other towns.
						if (state[94] == -2) {
							state[94] = -1;
						}

						if (state[118] == -2)
							state[118] = -1;

						if (state[122] == -2)
							state[122] = -1;

						// A paid-out bounty (type -1) clears the hunt, so the next town posts a
						// new one.
						if (state[102] == 0 && state[101] == -1)
							state[96] = -1;
					}

					for (int i2 = 0; i2 < menuPositions.length; i2++) {
						menuPositions[i2] = -1;
					}

					state[32] = state[33] = 0;
					panels[2][2] = 0;

					// The previous screen is recorded before switching; screen 5 uses it to tell a
					// building return from an arrival.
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
					// Opens the building panel; openDialog moves to step 1 once it is open.
					openDialog();

					if (state[154] != 0) {
						System.gc();

						// The setup runs on the frame the panel opens.
						if (countEmptySlots() > 0) {
							storeMode = 0;

							// Mail is offered half the time (a roll below 64 of 128) when there is
							// a free slot and no mail aboard; the tutorial forces 65, so no offer.
							scratch[0] = random.nextInt() & 0x7f;

							if (state[144] != -1)
								scratch[0] = 65;

							if (scratch[0] < 64 && state[94] == -1) { // offer
																		// mail
																		// delivery

								while (state[94] == state[9]
										|| state[94] == -1) {
									// Picks a destination other than this town.
									state[94] = random.nextInt() & 0x7;
								}

								// Payment from 100 to 170 in steps of 10.
								state[95] = 100 + (10 * (random.nextInt() & 0x7)); // payment

								lastMessage = "  %%THERE'S SOME MAIL THAT NEEDS DELIVERY TO "
										+ townNames[state[94]]
										+ ". PAYMENT ON DELIVERY IS $"
										+ state[95] + ".";

								storeMode = 1;

								wrapText(-1, 0, 2, lastMessage);
							}
						}

						// Mail bound for this town is delivered on entry.
						if (state[94] == state[9]) {
							storeMode = 2;

							lastMessage = "YOU RECEIVED $" + state[95]
									+ " FOR THE DELIVERY.";
						}
					}
					break;

				case 1:
					// Handles back, the panel close and the button strip.
					updateState();

					switch (storeMode) {

					// Trading layout: 16 cursor slots in two columns (buy at x 120, sell at x 132)
					// and 8 rows 14 pixels apart from y 39; even slots buy and odd slots sell good
					// state[33] >> 1.
					case 0: // buy and sell goods
						if (menuPositions[0] == -1) {
							wrapText(-1, 0, 2, " ");

							// The layout waits until the panel is open.
							if (panels[2][2] != 2)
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

							menuLayout = (8 << 16) | 2;

							state[31] = 1;
							state[33] = 0;
							state[88] = 0;
							state[89] = -1;
						}

						// "NO MORE ROOM!" is recognised by its length; any key dismisses it and
						// redraws the cargo.
						if (textBuffer.length() == "NO MORE ROOM!".length()
								&& anyKeyDown != 0) {
							textBuffer.delete(0, textBuffer.length());
							panels[0][2] = 5;
							state[89] = -1;
							fireKey = 0;
							downKey = 0;
							rightKey = 0;
							upKey = 0;
							leftKey = 0;
							anyKeyDown = 0;
						}

						scratch[15] = updateMenu();

						if (scratch[15] != 0) {
							// Buying needs enough money; storeItem gets cargo code good + 1.
							if (tradeMode == 0
									&& ((gameData[4] & 0xfffff) >= buyPrices[state[33] >> 1])) {
								scratch[14] = storeItem((state[33] >> 1) + 1);

								// A full cargo hold shows the warning and costs nothing.
								if (scratch[14] == -1) {
									wrapText(-1, 0, 0, "NO MORE ROOM!");
								} else {
									scratch[0] = gameData[4] & 0xfffff;
									scratch[0] -= buyPrices[state[33] >> 1];

									gameData[4] &= ~0xfffff;
									gameData[4] |= scratch[0];
									state[8] = 1;
									state[89] = -1;

									// A purchase during the tutorial moves it to step 2.
									if (state[144] != -1)
										state[144] = 2;
								}
							}

							// Selling removes the highest-index slot holding that good and adds
							// the sell price.
							if (tradeMode == 1) {
								scratch[14] = (state[33] >> 1) + 1;

								// Scans down from the last slot of the wagon.
								for (int i2 = capacities[(gameData[4] >> 20) - 1] - 1; i2 > -1; i2--) {
									if (getItem(i2) == scratch[14]) {
										clearItem(i2);

										scratch[0] = gameData[4] & 0xfffff;
										scratch[0] += sellPrices[state[33] >> 1];

										gameData[4] &= ~0xfffff;
										gameData[4] |= scratch[0];
										state[8] = 1;
										state[89] = -1;

										// A sale at tutorial step 3 advances it to step 4.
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

						scratch[15] = updateMenu();

						if (scratch[15] != 0) {
							switch (state[33]) {
							case 0: // take the mail
								storeItem(9);
								menuPositions[0] = -1;
								storeMode = 0;
								wrapText(-1, 0, 0, "");
								break;
							case 1: // not today
								// Declined: -2 keeps it from being offered again in this town.
								state[94] = -2;
								menuPositions[0] = -1;
								storeMode = 0;
								wrapText(-1, 0, 0, "");
								break;
							}
						}
						break;

					// Delivery: any key pays and removes the mail from the cargo.
					case 2: // mail delivered
						wrapText(-1, 0, 0, lastMessage);

						if (anyKeyDown > 0) {
							anyKeyDown = 0;
							fireKey = 0;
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
					// Leaving the building switches back to the town screen.
					resetDialog();

					// resetDialog sets the step to 0, so this always runs.
					if (state[154] != 2)
						System.gc();
					break;
				}
				break;

			case 7:

				switch (state[154]) {

				case 0: // sheriff's office
					openDialog();

					if (state[154] != 0) {
						System.gc();

						// No bounty active: the poster images are loaded for the current bounty
						// type.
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

						// null means no follow-up message is prepared.
						lastMessage = null;

						// No bounty active: offer the hunt.
						if (state[96] == -1) {
							wrapText(state[18], 1, 0, "CATCH HIM!%%NOT TODAY.");
							layoutPrompt("CATCH HIM!", "NOT TODAY.");
							state[31] = 1;
						}

						// During a hunt, or when no bounty is left, only LEAVE is offered, with a
						// rumor or the no-bounty line.
						if ((state[96] != -1 && state[102] != 2)
								|| state[101] == -1) {
							scratch[0] = panels[0][3]
									+ measureText("LEAVE ");
							scratch[1] = panels[0][4] + 4;

							menuPositions[0] = (scratch[1] << 16) | scratch[0];
							menuLayout = (1 << 16) | 1;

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

						// The bounty was caught: pay the reward.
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

					// During a hunt any key closes the office.
					if (anyKeyDown != 0 && state[96] != -1) {
						anyKeyDown = 0;
						backKey = 1;
						updateState();
					}

					if (state[96] == -1) {
						scratch[15] = updateMenu();

						if (scratch[15] != 0) {
							switch (state[33]) {
							case 0: // catch him

								// Accepting sets up 1 to 4 towns for the trail and shows where the
								// bounty was last seen.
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
						// Follow-up text stays in the building panel; the payout message goes to
						// the main panel and ends the bounty.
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
					resetDialog();

					if (state[154] != 2) {
						if (bountyImageLoaded) {
							// Poster background, mugshot and name are dropped, then the ten
							// numerals.
							state[153] -= 3;

							for (int i2 = state[100]; i2 < state[100] + 10; i2++) {
								state[153] -= 1;
							}
							System.gc();
							bountyImageLoaded = false;
						}

						// A paid bounty is cleared when leaving.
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
					openDialog();

					if (state[154] != 0) {
						System.gc();

						PakLoader.repaintOnLoad = false;

						PakLoader.currentPath = "/town.pak";

						// Six saloon portraits: offsets 0 and 1 are the two gunman faces, 2 the
						// doctor, 3 the bartender, 4 the travellers and 5 the stranger.
						state[106] = loadImages("barface", 0, 6); // graphics

						chunkLoader.release(0);

						initTalkMenu();

						state[31] = 1;

						// A new rumor is drawn only when none is active and the current one does
						// not name this town.
						if (state[108] != state[9]
								&& state[107] == -1) {
							state[107] = (random
									.nextInt() & 0x7);

							// Rumor town is drawn until it differs from this town.
							state[108] = -1;
							while (state[108] == state[9]
									|| state[108] == -1) {
								state[108] = (random
										.nextInt() & 0x7);
							}

							newsText = new StringBuffer().append(
									rumors[state[107]]).append(townNames[state[108]]).append("...")
									.toString();

							// Which goods the rumor moves; bit 30 means the price rises.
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

						// In the rumored town itself the news has nothing to say.
						if (state[108] == state[9])
							newsText = "NO NEWS TODAY...";
					}
					break;

				case 1:
					updateState();

					// state[104] is the saloon step: 0 choose who to talk to; the choice is kept
					// in state[105].
					if (state[104] == 0) {
						scratch[15] = updateMenu();
						if (scratch[15] != 0) {
							scratch[15] = 0;
							state[104] = 1;
						}
					}

					if (state[104] == 0)
						state[105] = state[33];

					switch (state[104]) {

					// While choosing, the chosen person's face is shown with a placeholder.
					case 0: // greet

						switch (state[33]) {

						case 0: // news
							wrapText(state[106] + 3, 0, 0, "...");
							break;

						case 1: // get gunman

							// The gunman's face is picked so it is the opposite of the hero.
							wrapText(state[106] + 0 + (1 - heroType), 0, 0,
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

					// Talking: each person's text runs page by page.
					case 1:

						switch (state[33]) {

						case 0: // news

							wrapText(state[106] + 3, 0, 0, newsText);
							// After the last news page, the talk menu returns with the earlier
							// choice.
							if (anyKeyDown != 0 && backKey == 0) {
								anyKeyDown = 0;
								fireKey = 0;

								scratch[0] = computeScrollStep();

								if (scratch[0] == 0) {
									rightKey = leftKey = upKey = downKey = anyKeyDown = 0;
									state[33] = state[105];
									state[104] = 0;
								}
							}
							break;

						// The gunman is offered only while the crew has fewer than three members.
						case 1: // get worker
							if (state[51] < 3)
								wrapText(state[106] + 0 + (1 - heroType), 0, 0, currentText);
							else
								wrapText(state[106] + 0 + (1 - heroType), 0, 0, "PERHAPS I'LL WORK FOR YOU WHEN YOU DON'T HAVE SO MANY EMPLOYEES.");

							if (anyKeyDown != 0) {
								anyKeyDown = 0;
								fireKey = 0;
								scratch[0] = computeScrollStep();

								if (scratch[0] == 0 && state[51] < 3)
								{
									// First the salary is shown, then weapon and health
									// (state[116] toggles), then the hire prompt.
									if (state[116] == 1) { // recruit
									{
										if (heroType == 0)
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
										// The menu positions fit either prompt text, as both have
										// the same layout.
										layoutPrompt("HIRE HIM!", "NOT TODAY.");
										state[104] = 2;
										state[116] = 0; // reset recruitment

										rightKey = leftKey = downKey = anyKeyDown = 0;
									}

									if (state[116] == 0) {
										currentText = gunmanStats;
										state[116] = 1;
									}
								}

								// With a full crew the conversation ends.
								if (scratch[0] == 0 && state[51] == 3)
									state[104] = 4;
							}
							break;

						// The doctor offers healing for $10.
						case 2: // heal hero
							wrapText(state[106] + 2, 0, 0, "I CAN HEAL YOU HERE IN THE SALOON FOR $10.");
							if (anyKeyDown != 0) {
								scratch[0] = computeScrollStep();

								fireKey = 0;
								anyKeyDown = 0;

								if (scratch[0] == 0) {
									state[104] = 5;
								}
							}
							break;

						// New passengers only if none are aboard.
						case 3: // take passengers
							if (state[121] == 0)
								wrapText(state[106] + 4, 0, 0,
										passengerMessage);
							else
								wrapText(state[106] + 4, 0, 0,
										"TALK TO ME WHEN YOU DON'T HAVE ANY OTHER PASSENGERS ON BOARD");

							if (anyKeyDown != 0) {
								fireKey = 0;

								scratch[0] = computeScrollStep();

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

						// A new package only if none is aboard.
						case 4: // deliver parcel
							if (state[124] == 0) {
								wrapText(state[106] + 5, 0, 0,
										deliveryRequest);
							} else {
								wrapText(state[106] + 5, 0, 0,
										"LEAVE ME ALONE...");
							}

							if (anyKeyDown != 0) {
								scratch[0] = computeScrollStep();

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

					// Hire prompt answers.
					case 2:
						scratch[15] = updateMenu();

						if (scratch[15] != 0) {
							switch (state[33]) {
							case 0: // hire gunman
								wrapText(state[18], 1, 0, "");
								state[104] = 3;
								break;
							case 1: // not today
								initTalkMenu();
								state[33] = state[105];
								state[31] = 1;
								state[104] = 0;
								currentText = gunmanOffer;
								break;
							}
						}
						break;

					// Choosing contract length in weeks: up adds 7 days when the money covers one
					// more week, down removes 7.
					case 3: // choose the number of weeks to hire for
						// The new member's contract counter: state[114] when only the hero is in
						// the crew, state[115] otherwise.
						int crewSlot = state[51] == 1 ? 0 : 1;

						if (upKey != 0) {
							// For example at $30 a week and 14 days booked, up needs more than 30
							// * 3 = $90.
							if ((gameData[4] & 0xfffff) > (state[113] * ((state[114 + crewSlot] + 7) / 7))) {
								state[114 + crewSlot] += 7;
							}

							upKey = 0;
							forceRewrap = true;
						}

						if (downKey != 0) {
							if (state[114 + crewSlot] > 0)
								state[114 + crewSlot] -= 7;
							downKey = 0;
							forceRewrap = true;
						}

						if (fireKey != 0) {
							anyKeyDown = 0;
							fireKey = 0;

							if (state[114 + crewSlot] <= 0) {
								wrapText(state[18], 1, 0, "PERHAPS ANOTHER TIME.");
							} else {
								wrapText(state[18], 1, 0, "YOU'RE HIRED!");
								scratch[0] = gameData[4] & 0xfffff;
								// Pays salary times weeks up front.
								scratch[0] -= state[113] * (state[114 + crewSlot] / 7);
								gameData[4] &= ~0xfffff;
								gameData[4] |= scratch[0];

								scratch[0] = 0;

								// The heal flag is taken from state[117] and then cleared.
								if (state[117] == 1) {
									scratch[0] = 1;
									state[117] = 0;
								}

								// Appends the member with weapon state[111] and health state[112].
								pushSlot(scratch[0], state[111], state[112]);

								// The next gunman has different stats.
								buildGunslingerOffer();

								state[8] = 1;

							}

							state[104] = 4;
						}

						// Shows the current weeks and total each frame; forceRewrap makes a change
						// of the same length redraw.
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
							currentText = gunmanOffer;

							initTalkMenu();
							state[33] = state[105];
							state[31] = 1;
							anyKeyDown = 0;
						}
						break;

					case 5:
						// Healing dialog: 0 set up the prompt, 1 answer, 2 page through text.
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
							busy = false;
							break;

						case 1:
							// The result message is recognised by its length; the next key closes
							// it and, if paid, heals.
							if ((textBuffer.length() == "YOUR HEALTH IS RESTORED!".length() || textBuffer.length() == "I CAN'T AFFORD IT...".length())
									&& anyKeyDown != 0 && fireKey == 0) {
								upKey = downKey = rightKey = leftKey = anyKeyDown = 0;

								if (busy) {
									scratch[3] = 0;
									scratch[4] = gameData[0] >> 16 & 0x1;
									scratch[5] = gameData[0] >> 25 & 0x1;

									// Every crew health returns to its maximum; heal flags and
									// crew count are kept.
									gameData[0] = maxHealth[1] | scratch[3] << 8 | maxHealth[2] << 9 | (scratch[4] << 16) | maxHealth[3] << 17
											| (scratch[5] << 25) | (state[51] << 27);

									// Charges the $10.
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

							scratch[15] = updateMenu();

							if (scratch[15] != 0) {
								switch (state[33]) {
								case 0: // ok

									// Accepting needs $10; busy remembers that the healing is paid
									// for once the text is dismissed.
									if ((gameData[4] & 0xfffff) >= 10) {
										busy = true;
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
								scratch[0] = computeScrollStep();

								if (scratch[0] == 0) {
									wrapText(state[18], 1, 0, "HEAL%%NEVERMIND.");
									state[117] = 1;
								}
							}
							break;
						}
						break;

					case 6:
						// "NOT ENOUGH ROOM!" is dismissed with a key and counts as declining.
						if (textBuffer.length() == "NOT ENOUGH ROOM!".length() && state[121] == 0) {
							if (anyKeyDown != 0 && fireKey == 0) {
								anyKeyDown = 0;
								scratch[15] = 1;
								state[33] = 1;
							}
						} else if (state[121] == 0)
							scratch[15] = updateMenu();

						// When passengers are already aboard any key closes the talk.
						if (state[121] == 1 && anyKeyDown != 0 && fireKey == 0) {
							downKey = upKey = rightKey = leftKey = anyKeyDown = 0;
							scratch[15] = 1;
							state[33] = 1;
						}

						if (scratch[15] != 0) {
							switch (state[33]) {
							case 0: // yes
								// Each passenger takes two slots.
								if (countEmptySlots() >= (state[119] << 1)) {
									wrapText(state[106] + 4, 0, 0, "WONDERFUL!");

									// Seats are stored only on the first accept.
									if (state[121] != 1) {
										for (int i2 = 0; i2 < state[119]; i2++) {
											storeItem(10); // each passenger
															// takes two slots
											storeItem(10);
										}
									}

									// Passengers aboard: state[121] 1.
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
						if (textBuffer.length() == "NOT ENOUGH ROOM!".length()
								&& state[124] == 0) {
							if (anyKeyDown != 0 && fireKey == 0) {
								anyKeyDown = 0;
								scratch[15] = 1;
								state[33] = 1;
							}
						} else if (state[124] == 0)
							scratch[15] = updateMenu();

						if (state[124] == 1 && anyKeyDown != 0
								&& fireKey == 0) {
							downKey = upKey = rightKey = leftKey = anyKeyDown = 0;
							scratch[15] = 1;
							state[33] = 1;
						}

						if (scratch[15] != 0) {
							switch (state[33]) {
							case 0: // yes
								// The package takes one slot.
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
					resetDialog();

					if (state[154] != 2) {
						// Drops the six saloon portraits.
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
					openDialog();

					if (state[154] != 0) {
						System.gc();
						PakLoader.repaintOnLoad = false;

						PakLoader.currentPath = "/town.pak";

						// Five gun images; single and double guns share images.
						state[125] = loadImages("guns", 0, 5); // guns

						chunkLoader.release(0);

						wrapText(state[18], 1, 0, "BUY!%%NEXT.");
						layoutPrompt("BUY!", "NEXT.  ");

						// The hero's current weapon is skipped when browsing.
						scratch[1] = gameData[1] >> 0 & 0xf;
						state[126] = 0;

						// skip the gun already owned
						if (state[126] == scratch[1])
							state[126] += 1;

						// -1 differs from any gun, so paint draws the gun panel.
						state[127] = -1;
						state[91] = 0;
					}
					break;

				case 1:

					updateState();

					// state[91]: 0 browsing, 1 confirm, 2 message after failure, 3 bought.
					if (anyKeyDown != 0 && state[91] == 2) {
						anyKeyDown = 0;
						wrapText(state[18], 1, 0, "BUY!%%NEXT.");
						state[31] = 1;
						state[91] = 0;
					}

					// After a purchase any key closes the shop.
					if (anyKeyDown != 0 && state[91] == 3) {
						anyKeyDown = 0;
						state[91] = -1;

						backKey = 1;
						updateState();
					}

					scratch[15] = updateMenu();

					if (scratch[15] != 0) {
						switch (state[91]) {
						case 0: // lets do a deal

							switch (state[33]) {
							case 0: // yes
								// Buying needs the full price.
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
								// NEXT cycles through guns 0-6, skipping the owned one.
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

						// The confirm options read "NO WAIT!" and "BUY IT!", so choice 1 buys.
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

								// Only the hero's weapon changes; the crew keep theirs.
								gameData[1] = (scratch[6] << 0)
										| (scratch[7] << 4)
										| (scratch[8] << 8);
							}
							break;
						}
					}
					break;

				case 2: // clean up
					resetDialog();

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
					openDialog();

					if (state[154] != 0) {
						// Two options stacked in one column, positioned right of the text width.
						wrapText(state[18], 1, 0, "BUY!%%NEXT.");

						scratch[0] = panels[0][3]
								+ measureText("I'LL TAKE");
						scratch[1] = panels[0][4] + 4;
						scratch[2] = panels[0][4]
								+ (textImages[0].getHeight() + 1) + 4;

						menuPositions[0] = (scratch[1] << 16) | scratch[0];
						menuPositions[1] = (scratch[2] << 16) | scratch[0];

						menuLayout = (2 << 16) | 1;

						state[33] = 0;
						state[32] = 0;
						state[31] = 1;
						state[89] = -1;
						state[91] = 0;

						// Wagon level 1-4, or 0 with no wagon; minus one gives the wagon index, so
						// -1 means none.
						scratch[1] = gameData[4] >> 20; // wagon level
						scratch[1]--; // wagon slot

						// The current wagon is skipped when browsing.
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

					scratch[15] = updateMenu();

					if (scratch[15] != 0) {
						switch (state[91]) {
						// BUY: price minus trade-in of the current wagon.
						case 0: // lets do a deal
							if (state[33] == 0) {
								boolean deal = true;

								scratch[1] = gameData[4] >> 20;
								scratch[1]--;

								scratch[0] = wagonPrices[state[88]];

								// A trade-in must fit the cargo: used slots are capacity minus
								// free slots. With the level 3 wagon (12 slots) and 2 free, 10 are
								// used, so the 6-slot wagon is refused.
								if (scratch[1] != -1) {
									// trade in the current wagon, if the
									// cargo fits into the new one
									scratch[0] -= wagonTradeIn[scratch[1]];

									scratch[2] = capacities[scratch[1]]
											- countEmptySlots();

									if (scratch[2] > capacities[state[88]]) {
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

							// NEXT cycles through the four wagons, skipping the owned one.
							if (state[33] == 1) {
								state[88]++;

								scratch[1] = gameData[4] >> 20; // wagon
																// level
								scratch[1]--; // wagon slot

								if (state[88] == scratch[1])
									state[88] += 1;

								if (state[88] >= wagonPrices.length) {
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

							// Confirmed: pays the net price and sets the new wagon level.
							if (state[33] == 1) {
								scratch[1] = gameData[4] >> 20;
								scratch[1]--;

								scratch[0] = wagonPrices[state[88]];

								if (scratch[1] != -1) {
									scratch[0] -= wagonTradeIn[scratch[1]];
								}

								scratch[2] = gameData[4] & 0xfffff;
								scratch[2] -= scratch[0];
								gameData[4] &= ~0xfffff;
								gameData[4] |= scratch[2];

								state[8] = 1;
								state[91] = 3;
								wrapText(-1, 0, 0, "YOU'VE GOT YOURSELF A DEAL!");

								// Buying a wagon during the tutorial sets it to step 1.
								if (state[144] != -1)
									state[144] = 1;

								scratch[0] = state[88] + 1; // wagon level

								// Keeps the money bits and replaces the level.
								gameData[4] &= 0xfffff;
								gameData[4] |= (scratch[0] << 20);
							}
							break;
						}
					}
					break;

				case 2:
					resetDialog();
					break;
				}
				break;

			case 11: // game menu
				switch (state[154]) {

				// Opening the game menu: the buttons and the strip reset.
				case 0:
					state[132] = 0;

					// The item list is built only once per opening; state[128] counts the lines
					// and resets to 0 when the menu closes.
					if (state[128] == 0) {
						gameMenuItems[0] = "GAME MENU";
						gameMenuItems[1] = " ";
						state[128] += 2;

						// Only delivery missions actually under way get a line.
						if (state[94] >= 0) {
							gameMenuItems[state[128]] = "MAIL TO";

							if (state[94] >= 0 && state[94] <= 7)
								gameMenuItems[state[128] + 1] = new StringBuffer(
										townNames[state[94]]).append(".")
										.toString();

							state[128] += 2;
						}

						if (state[124] == 1) {
							gameMenuItems[state[128]] = "PACKAGE TO";

							if (state[122] >= 0 && state[122] <= 7)
								gameMenuItems[state[128] + 1] = new StringBuffer(
										townNames[state[122]]).append(".")
										.toString();

							state[128] += 2;
						}

						if (state[121] == 1) {
							gameMenuItems[state[128]] = "PASSENGERS TO";

							if (state[118] >= 0 && state[118] <= 7)
								gameMenuItems[state[128] + 1] = new StringBuffer(
										townNames[state[118]]).append(".")
										.toString();

							state[128] += 2;
						}
						if (bountyPosted) {
							gameMenuItems[state[128]] = "BOUNTY SEEN IN";

							if (state[96] - 1 >= 0 && state[96] - 1 <= 7)
								gameMenuItems[state[128] + 1] = new StringBuffer(
										townNames[bountyTargets[state[96] - 1]])
										.append(".")
										.toString();

							state[128] += 2;
						}

						// No missions: one placeholder line.
						if (state[128] == 2) {
							gameMenuItems[state[128]] = "NO MISSIONS";
							state[128] += 1;
						}

						gameMenuItems[state[128]] = " ";
						state[128] += 1;

						// The four selectable lines come last: sound, save, continue, quit.
						if (MusicPlayer.enabled)
							gameMenuItems[state[128]] = "SOUND OFF";
						else
							gameMenuItems[state[128]] = "SOUND ON";

						state[128] += 1;
						menuItemCount++;

						gameMenuItems[state[128]] = "SAVE AND CONTINUE";
						state[128] += 1;
						gameMenuItems[state[128]] = "CONTINUE PLAYING";
						state[128] += 1;
						gameMenuItems[state[128]] = "QUIT";
						state[128] += 1;
						menuItemCount += 3;
					}

					// Panel height: one line height plus 2 per line, and one extra line.
					scratch[1] = ((textImages[0].getHeight() + 2) * (state[128] + 1));

					// On the map the panel is centred; in town it sits between the status bar and
					// the bottom panel.
					if (state[156] == 2)
						scratch[0] = ((220 - scratch[1]) >> 1);
					else
						scratch[0] = panels[1][6]
								+ ((204 - panels[0][6] - scratch[1]) >> 1);

					openPanel(2 | (scratch[0] << 16), 0xac | (scratch[1] << 16), 2);

					// Once open, the cursor goes next to the last menuItemCount lines.
					if (panels[2][2] == 2) { // menu appeared
						scratch[0] = panels[2][3] + 4;
						scratch[1] = (panels[2][4] + 4)
								+ ((state[128] - menuItemCount) * (textImages[0].getHeight() + 2));

						for (int i2 = 0; i2 < menuPositions.length; i2++)
							menuPositions[i2] = -1;

						for (int i2 = 0; i2 < menuItemCount; i2++) {
							menuPositions[i2] = scratch[0] | (scratch[1] << 16);
							scratch[1] += textImages[0].getHeight() + 2;
						}

						menuLayout = 1
								| (menuItemCount << 16);

						state[33] = 0;
						state[31] = 1;

						state[154]++;
					}

					state[129] = 1;
					break;

				case 1:
					// The button strip plays while the menu is open.
					if (menuEnabled == true && updateSlide(17) == 0) {
						state[132] = -1;
					}

					// Back closes the menu without saving.
					if (backKey != 0) {
						backKey = 0;

						state[154] = 2;

						closePanel(2);
						panels[2][2] = 3; // jump out
						break;
					}

					scratch[15] = updateMenu();

					if (scratch[15] != 0) {
						switch (state[33]) {

						case 0:
							// Toggles sound, restarting the tune of the screen below.
							MusicPlayer.enabled = !MusicPlayer.enabled;

							if (MusicPlayer.enabled) {
								if (state[156] == 2)
									music.playMidi("/map", -1);
								else
									music.playMidi("/town", -1);
							} else
								music.stopMusic();

							// The sound line is fourth from the end.
							gameMenuItems[state[128] - 4] = MusicPlayer.enabled ? "SOUND OFF"
									: "SOUND ON";
							state[129] = 1;
							state[31] = 1;
							break;

						case 1: // save & continue

							// Saves, then closes the menu like CONTINUE.
							saveGame();
							backKey = 0;

							state[154] = 2;

							closePanel(2);
							panels[2][2] = 3; // jump out
							break;

						case 2: // continue

							backKey = 0;

							state[154] = 2;
							closePanel(2);
							panels[2][2] = 3; // jump out
							break;

						case 3: // quit
							quitting = true;
							midlet.quit();
							break;
						}
					}
					break;

				case 2:
					// Closing: selectable lines are counted again at the next opening.
					menuItemCount = 0;

					closePanel(2);

					// Back to the map: everything is marked for redraw, and once the panel is
					// closed the map resumes.
					if (state[156] == 2) {
						state[6] = 255;
						state[7] = 255;
						state[16] = 1;

						if (panels[2][2] == 4) {
							for (int i2 = 0; i2 < menuPositions.length; i2++) {
								menuPositions[i2] = -1;
							}

							state[32] = state[33] = 0;
							panels[2][2] = 0;

							state[128] = 0;

							state[156] = 2;

							state[157] = 2;
							state[155] = 2;
							state[154] = 1;
						}
					}

					// Back to a town: step 0 redraws the town with state[156] set to 11, so step 1
					// closes the menu panel and restores the cursor.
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
					if (logo == null) {
						// The sound preference: openRecordStore returns false for an empty store,
						// so on first run the default (sound on) is written.
						boolean opt = openRecordStore("wwtopt") == true ? false
								: true;

						if (opt == true) {
							MusicPlayer.enabled = true;

							addRecord(Integer.toString((MusicPlayer.enabled ? 1
									: 0)));
						} else {
							// Record 1 holds "1" or "0".
							scratch[0] = Integer.parseInt(readRecord(1));
							MusicPlayer.enabled = scratch[0] == 0 ? false
									: true;
						}

						closeRecordStore();

						if (MusicPlayer.enabled == true) {
							music.playMidi("/title", -1);
							mainMenuItems[2] = "SOUND OFF";
						} else {
							mainMenuItems[2] = "SOUND ON";
						}

						// A missing logo leaves logo null and paint skips it.
						try {
							logo = Image.createImage("/logo.png");
						} catch (IOException e) {
						}
					}

					state[154] = 1;
					break;

				case 1:
					// The logo shows for 500 ms.
					state[132] += state[3] >> 3;

					if (state[132] >= 500) {
						state[132] = 0;
						logo = null;
						System.gc();
						state[154] = 0;

						state[157] = 1; // title screen
						// Font and digits load after the logo and before the title, since every
						// text screen needs them.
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
					// Intro panel at x 16, y 60, 144 pixels wide and 112 high.
					openPanel(3932176, 7340176, 2);

					if (panels[2][2] == 2) {
						state[154] = 1;
						state[135] = 1;
					}
					break;

				case 1:
					// Back returns to the title.
					if (updateSlide(17) == 0) {
						state[132] = -1;
					}

					if (backKey != 0) {
						backKey = 0;
						state[155] = 1;
						state[154] = 2;
					}

					// state[4] 0 shows the story, 1 the hero choice.
					if (state[4] == 0)
						wrapText(
								-1,
								0,
								2,
								"YOU HAVE ONE YEAR TO COME UP WITH $100000 TO PAY BACK YOUR FAMILY'S LOAN, OR YOU WILL SPEND THE REST OF YOUR LIFE WORKING IT OFF IN THE COAL MINES!");

					if (state[4] == 1) {
						scratch[15] = updateMenu();

						if (scratch[15] != 0) {
							// The choice index becomes the hero type: 0 cowboy, 1 cowgirl.
							heroType = (byte) state[33];

							state[154] = 2;
							state[155] = 0;

						}
					}

					// show the cowboy/cowgirl choice
					if (anyKeyDown != 0 || fireKey != 0) {
						// Any key after the story brings up the choice; all keys are cleared so
						// the same press does not select.
						upKey = downKey = rightKey = leftKey = anyKeyDown = fireKey = backKey = 0;
						state[4] = 1;
						state[135] = 1;
						state[31] = 1;

						for (int i2 = 0; i2 < menuPositions.length; i2++) {
							menuPositions[i2] = -1;
						}

						// Cursor spots in front of the two words of the centred line.
						scratch[0] = (176 - measureText("COWBOY     COWGIRL")) >> 1;
						scratch[1] = (220 - textImages[0].getHeight()) >> 1;

						menuPositions[0] = (scratch[0] - 8)
								| ((scratch[1] - 1) << 16);
						scratch[0] += measureText("COWBOY     ");
						menuPositions[1] = (scratch[0] - 8)
								| ((scratch[1] - 1) << 16);

						menuLayout = (1 << 16) | 2;
					}
					break;

				case 2:
					// Not back to the title: a new game starts in town 1 with one crew member,
					// $210 and the tutorial at step 0, saved at once.
					if (state[155] != 1) {
						state[9] = 1;
						state[8] = state[9];
						state[10] = state[9];

						townMarkers[state[9]] |= (1 << 25);

						state[51] = 1; // one employee

						gameData = new int[5];
						// Health 100 in bits 0-6 and crew count 1 in bits 27 and up.
						gameData[0] = maxHealth[1] | 0 | (1 << 27);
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

					panels[2][2] = 0;
					panels[2][5] = panels[2][6] = 0;
					panels[2][3] = 0;
					panels[2][1] = 0;

					// Clears the panel and buttons before switching.
					forceRewrap = true;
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

					// Scroll position with 13 fractional bits: 220 << 13 starts the text at the
					// bottom edge.
					state[141] = 1802240;
					state[143] = 17;

					String[] credits = new String[state[143]];

					// The ending depends on whether the money reached $100000.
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

					// Each credit line is rendered once into its own image, stored above the
					// button strip images freed at the year's end.
					state[142] = (state[130] + 3);
					scratch[1] = 0;

					// render each credit line into its own image
					for (int i2 = state[142]; i2 < state[142]
							+ credits.length; i2++) {
						sprites[i2] = Image.createImage(
								measureText(credits[scratch[1]]),
								textImages[0].getHeight());

						Graphics g = sprites[i2].getGraphics();

						g.setColor(0);
						g.fillRect(0, 0, sprites[i2].getWidth(),
								sprites[i2].getHeight());
						drawText(credits[scratch[1]], 0, 0, g);

						scratch[1] += 1;
					}

					System.gc();

					state[154] = 1;
					break;

				case 1:
					// Scrolls up by ms * 64 units per frame, about 0.4 pixels on a 50 ms frame.
					state[141] -= state[3] << 3;

					// Ends once the last line has left the top.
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

					// The finished game's save is deleted before quitting.
					try {
						RecordStore.deleteRecordStore("western");
					} catch (RecordStoreException e) {
					}

					quitting = true;
					midlet.quit();
					break;
				}
				break;

			case 15: // help screens

				switch (state[154]) {
				case 0:
					// Marks the title images as kept for the return from help.
					state[156] = 15;
					// Help panel at x 16, y 48, 144 pixels wide and 124 high.
					openPanel(3145744, 8126608, 0);

					if (panels[0][2] == 2) {
						state[154] = 1;
						state[135] = 1;
						state[132] = 0;
						state[133] = 0;
					}

					scratch[10] = 0;
					break;

				case 1:
					if (updateSlide(16) == 0) {
						state[132] = -1;
					}

					if (backKey != 0) {
						backKey = 0;
						upKey = downKey = rightKey = leftKey = anyKeyDown = fireKey = 0;
						state[155] = 1;
						state[154] = 2;
					}

					// Shows page scratch[10].
					wrapText(-1, 0, 0, helpTexts[scratch[10]]);

					if (anyKeyDown != 0) {
						anyKeyDown = 0;
						fireKey = 0;

						scratch[0] = computeScrollStep();

						forceRewrap = true;

						// The last page of each text moves to the next help text; after the last
						// one help returns to the title.
						if (scratch[0] == 0)
							scratch[10] += 1;

						if (scratch[10] == helpTexts.length) {
							state[155] = 1;
							state[154] = 2;
						}
					}
					break;

				case 2:
					for (int i2 = 0; i2 < menuPositions.length; i2++) {
						menuPositions[i2] = -1;
					}

					panels[2][2] = 0;
					panels[2][5] = panels[2][6] = 0;
					panels[2][3] = 0;
					panels[2][1] = 0;

					forceRewrap = true;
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
				// Paint and flush once per pass, including idle steps.
				paint(graphics);
				flushGraphics();

				// cap the frame rate at 20 frames per second
				frameTime = System.currentTimeMillis() - frameStart;

				// Frames shorter than 50 ms sleep off the rest: 20 frames per second.
				if (frameTime < 50) {
					try {
						Thread.sleep(50 - frameTime);
					} catch (InterruptedException e) {
					}
				} else {
					Thread.yield();
				}

				// Elapsed time including the sleep, shifted left 3; time-based code reads it as ms
				// with >> 3.
				state[3] = (int) (System.currentTimeMillis() - frameStart) << 3;
			}
		}
	}

	/**
	 * Shows the saloon talk list in the building panel and places five cursor positions on its
	 * lines.
	 */
	public static final void initTalkMenu() {
		for (int i = 0; i < menuPositions.length; i++) {
			menuPositions[i] = -1;
		}

		wrapText(-1, 0, 2, "TALK TO%%%%   BARTENDER%%   GUNMAN%%   DOCTOR%%   TRAVELLERS%%   STRANGER");
		// Cursor column just inside the panel, starting three lines down, below the heading and
		// blank line.
		scratch[0] = panels[2][3] + 2;
		scratch[1] = panels[2][4] + textImages[0].getHeight() * 3;

		// each entry packs y in the high half and x in the low half
		for (int i = 0; i < 5; i++) {
			menuPositions[i] = scratch[0] | scratch[1] << 16;
			scratch[1] += textImages[0].getHeight() + 2;
		}

		// 5 << 16 | 1: one column of five.
		menuLayout = 327681;
	}

	/**
	 * Picks a destination other than the current town and a group of 1-8 passengers, and writes
	 * the saloon text offering the fare.
	 */
	public static final void buildRideRequest() {
		// Draws until it gets a valid town different from here.
		for (; state[118] == state[9] || state[118] < 0; state[118] = random.nextInt() & 7) {
		}

		state[119] = 1 + (random.nextInt() & 7);
		scratch[0] = gameData[4] >> 20;
		scratch[0]++;
		scratch[1] = gameData[1] >> 0 & 15;
		// Fare grows with wagon level plus one and the hero's weapon: level 2 and weapon 1 with
		// multiplier 2 and 3 passengers give 10 * 4 * 2 * 3 = $240.
		state[120] = 10 * (scratch[0] + scratch[1]) * (1 + (random.nextInt() & 7)) * state[119];

		if (state[119] == 1) {
			passengerMessage = new StringBuffer().append("I NEED A RIDE TO ").append(townNames[state[118]]).append(". I'LL PAY YOU $").append(state[120]).append(" WHEN I GET THERE.").toString();
		}

		if (state[119] == 2) {
			passengerMessage = new StringBuffer().append("ME AND MY COMPANION NEED A RIDE TO ").append(townNames[state[118]]).append(". I'LL PAY YOU $").append(state[120]).append(" WHEN WE GET THERE.").toString();
		}

		if (state[119] > 2) {
			passengerMessage = new StringBuffer().append("ME AND ").append(state[119] - 1).append(" COMPANIONS NEED A RIDE TO ").append(townNames[state[118]]).append(". I'LL PAY YOU $").append(state[120]).append(" WHEN WE GET THERE.").toString();
		}
	}

	/**
	 * Picks a package destination other than the current town and writes the offer with its
	 * payment.
	 */
	public static final void buildDeliveryRequest() {
		for (; state[122] == state[9] || state[122] < 0; state[122] = random.nextInt() & 7) {
		}

		scratch[0] = gameData[4] >> 20;
		scratch[1] = gameData[1] >> 0 & 15;
		// Level 2 and weapon 1 give (4 + 2) * 20 = 120, times 1-4.
		scratch[2] = (scratch[0] * 2 + scratch[1] * 2) * 20;
		state[123] = scratch[2] * (1 + (random.nextInt() & 3));
		deliveryRequest = new StringBuffer().append("I HAVE TO GET THIS PACKAGE DELIVERED TO ").append(townNames[state[122]]).append(" ... I'LL PAY YOU $").append(state[123]).append(" ON DELIVERY.").toString();
	}

	/**
	 * Rolls a new gunman: weapon 0-6 and health 30-100 in steps of 10. Salary is half the attack
	 * times half the health, so weapon 2 (attack 8) with 60 health asks 4 * 30 = $120 a week.
	 */
	public static final void buildGunslingerOffer() {
		state[111] = -1;
		state[112] = -1;

		for (; state[111] < 0 || state[111] > 6; state[111] = random.nextInt() & 7) {
		}

		// Health rolls go from 30 to 180; those over 100 are rejected.
		for (; state[112] < 0 || state[112] > 100; state[112] = 30 + (random.nextInt() & 15) * 10) {
		}

		state[113] = (attackValues[state[111]] >> 1) * (state[112] >> 1);
		// Presets the maximum health of the slot this gunman would fill.
		if (state[51] < 3)
			maxHealth[1 + state[51]] = state[112];
		if (currentText == null) {
			currentText = new String();
			gunmanStats = new String();
			gunmanOffer = new String();
		}

		gunmanOffer = new StringBuffer().append("I'LL WORK FOR YOU IF PAY ME A SALARY OF $").append(state[113]).append(" A WEEK.").toString();
		gunmanStats = new StringBuffer().append(gunNames[state[111]]).append("%%HEALTH ").append(state[112]).toString();
		currentText = gunmanOffer;
	}

	/**
	 * Starts a bounty hunt: 1-4 distinct towns other than the current one are stored from the last
	 * entry down, so bountyTargets[state[96] - 1] is the first town to visit.
	 */
	public static final void chooseRandomTowns() {
		state[102] = 0;
		state[96] = 1 + (random.nextInt() & 3);

		for (int i = state[96] - 1; i > -1; i--) {
			boolean found = false;

			while (!found) {
				// Values 0-15 are drawn and those outside 0-7 are retried.
				scratch[1] = random.nextInt() & 15;
				if (scratch[1] != state[9] && scratch[1] >= 0 && scratch[1] < townNames.length) {
					found = true;

					// A town already in any of the five entries is rejected.
					for (int j = 0; j < 5; j++) {
						if (scratch[1] == bountyTargets[j]) {
							found = false;
							break;
						}
					}
				}
			}

			bountyTargets[i] = scratch[1];
		}
	}

	/**
	 * Two stacked options right of the panel's left edge, offset by the width of secondOption plus
	 * a space; the selection returns to the first and the cursor is redrawn.
	 */
	public static final void layoutPrompt(String firstOption, String secondOption) {
		for (int i = 0; i < menuPositions.length; i++) {
			menuPositions[i] = -1;
		}

		scratch[0] = panels[0][3] + measureText(new StringBuffer().append(secondOption).append(" ").toString());
		scratch[1] = panels[0][4] + 2;
		scratch[2] = panels[0][4] + (textImages[0].getHeight() + 1) + 2;
		menuPositions[0] = scratch[1] << 16 | scratch[0];
		menuPositions[1] = scratch[2] << 16 | scratch[0];
		// 2 << 16 | 1: one column of two.
		menuLayout = 131073;
		state[33] = 0;
		state[31] = 1;
	}

	/**
	 * Opens building panel 2 from y 22 down to 8 pixels above the bottom panel; the screen's step
	 * moves on once it is open.
	 */
	public static final void openDialog() {
		scratch[0] = 22;
		scratch[1] = 220 - scratch[0] - panels[0][6] - 8;
		openPanel(2 | scratch[0] << 16, 172 | scratch[1] << 16, 2);

		if (panels[2][2] == 2) {
			state[154]++;
		}
	}

	/**
	 * Per-frame handling shared by buildings: button strip, back closes the panel, and when it is
	 * closed the screen returns to the town through the leaving step.
	 */
	public static final void updateState() {
		if (updateSlide(17) == 0) {
			state[132] = -1;
		}

		if (backKey != 0) {
			backKey = 0;
			panels[2][2] = 3;
		}

		closePanel(2);

		if (panels[2][2] == 4) {
			state[155] = 5;
		}

		if (state[155] != state[157]) {
			state[154] = 2;
		}
	}

	/**
	 * Leaving a building: records it as previous, switches to the requested screen and resets the
	 * saloon and text counters.
	 */
	public static final void resetDialog() {
		state[156] = state[157];
		state[8] = -8;
		state[157] = state[155];
		state[154] = 0;
		state[116] = 0;
		state[104] = 0;
		state[117] = 0;
		state[132] = 0;
		state[29] = 0;
		state[28] = 0;
		currentText = gunmanOffer;
	}

	/**
	 * Draws a number with the numeral images. The value drawText produces for '$' (-19790415)
	 * draws numeral image 10 instead. alignment 0 writes left to right from x; otherwise digits go
	 * right to left ending at x.
	 */
	public static final void drawNumber(int value, int x, int y, int alignment, Graphics graphics) {
		int digitBase = state[83];

		// Digit width plus 1 pixel is the spacing.
		if (value != -19790415) {
			scratch[10] = sprites[state[83]].getWidth();
			numberBuffer.delete(0, numberBuffer.length());
			numberBuffer.append(value);
			numberText = numberBuffer.toString();

			for (int i = 0; i < numberText.length(); i++) {
				if (alignment == 0) {
					scratch[9] = numberText.charAt(i) - 48;

					// Characters below '0', such as a minus sign, use numeral image 11.
					if (scratch[9] < 0) {
						scratch[9] = 11;
					}

					// On the sheriff's poster the poster's own numerals are used.
					if (state[157] == 7 && state[96] == -1 && state[102] == 0) {
						digitBase = state[100];
					}

					graphics.drawImage(sprites[digitBase + scratch[9]], x + i * (scratch[10] + 1), y, 0);
				} else {
					// right-aligned: digits are drawn from the last one leftwards
					scratch[9] = numberText.charAt(numberText.length() - 1 - i) - 48;
					graphics.drawImage(sprites[state[83] + scratch[9]], x - i * (scratch[10] + 1), y, 0);
				}
			}
		} else {
			// The '$' marker.
			graphics.drawImage(sprites[state[83] + 10], x, y, 0);
		}
	}

	/**
	 * Draws the changed parts of the current screen, then panels, dialog text, cursor, button
	 * strip, loading bar and fades; while saving or reading a resource only a status bar is drawn.
	 */
	public final void paint(Graphics g) {
		// Normal drawing, unless a save or a resource read is under way.
		if (!saving && !PakLoader.resourceRead) {
			if (state[157] == 12 && logo != null) {
				g.setColor(3604635);
				g.fillRect(0, 0, 176, 220);
				g.drawImage(logo, 176 - logo.getWidth() >> 1, 220 - logo.getHeight() >> 1, 0);
			}

			// Nothing but the loading bar and fades is drawn during a load.
			if (!PakLoader.loading) {
				switch(state[157]) {
					case 1:
						if (state[154] == 1) {
							if (state[135] != 0) {
								// Draws each title row whose dirty bit is set and clears that bit.
								for(int i = 0; i < 8; ++i) {
									if ((state[135] >> i & 1) != 0) {
										g.drawImage(sprites[state[134] + i], 0, i * 22, 0);
										state[135] &= bitMasks[i];
									}
								}
							}

							// The title label redraws only when the selection changes, with the
							// two pointer arrows around it.
							if (state[136] != state[137]) {
								scratch[0] = 176 - measureText(mainMenuItems[state[136]]) >> 1;
								scratch[1] = 220 - textImages[0].getHeight() - 3;
								scratch[2] = 166;
								scratch[3] = 220 - scratch[2];
								g.setColor(0);
								g.fillRect(0, scratch[2], 176, scratch[3]);
								drawText(mainMenuItems[state[136]], scratch[0], scratch[1], g);
								scratch[2] = scratch[0] - sprites[state[30]].getWidth() - 2;
								scratch[3] = scratch[0] + measureText(mainMenuItems[state[136]]) + 2;
								g.drawImage(sprites[state[30] + 0], scratch[2], scratch[1] - 2, 0);
								g.drawImage(sprites[state[30] + 1], scratch[3], scratch[1] - 2, 0);
								state[137] = state[136];
							}
						}
						break;
					case 2:
					case 3:
					case 11:
						// The game menu text is drawn once after the panel opens and again after
						// the sound toggle.
						if (state[157] == 11 && panels[2][2] == 2 && state[129] != 0) {
							scratch[0] = panels[2][3] + 12;
							scratch[1] = panels[2][4] + 4;
							g.setColor(2589410);
							g.fillRect(panels[2][3], panels[2][4] + 2, panels[2][5], panels[2][6] - 4);

							for(int i = 0; i < state[128]; ++i) {
								drawText(gameMenuItems[i], scratch[0], scratch[1], g);
								scratch[1] += textImages[0].getHeight() + 2;
							}

							state[129] = 0;
						}

						// Map rows: state[6] holds one dirty bit per 22-pixel row, drawn from y 22
						// between the top and bottom bars.
						if (state[6] > 0) {
							g.setColor(11571555);
							scratch[0] = 22;
							g.fillRect(0, 0, 176, scratch[0]);
							g.fillRect(0, 220 - scratch[0], 176, scratch[0]);

							for(int i = 0; i < 8; ++i) {
								if ((state[6] >> i & 1) != 0) {
									g.drawImage(sprites[state[5] + i], 0, i * 22 + 22, 0);
									state[6] &= bitMasks[i];
								}
							}

							// Bars cover the date, so it is redrawn too.
							state[140] = 1;
						}

						// state[7] marks which town dots need redrawing.
						if (state[7] != 0) {
							scratch[0] = WesternCanvas.townMarkers.length;
							byte halfWidth = (byte)(sprites[state[0]].getWidth() >> 1);

							for(int i = 0; i < scratch[0]; ++i) {
								if ((state[7] >> i & 1) != 0) {
									scratch[1] = WesternCanvas.townMarkers[i] & 4095;
									scratch[2] = WesternCanvas.townMarkers[i] >> 12 & 4095;
									// Dot image from bits 24-25: 0 plain, 1 highlighted, 2
									// current; both bits set also shows as current.
									scratch[3] = WesternCanvas.townMarkers[i] >> 24 & 3;
									if (scratch[3] == 3) {
										scratch[3] = 2;
									}

									g.drawImage(sprites[state[0] + scratch[3]], scratch[1] - halfWidth, scratch[2] - halfWidth, 0);
								}
							}

							state[8] = state[9];
							state[7] = 0;
						}

						// Date line centred at the top, redrawn only when flagged.
						if (state[140] != 0) {
							dateText = monthNames[state[138]] + " " + state[139] + ", 1878";
							scratch[0] = measureText(dateText);
							g.setColor(8673054);
							g.fillRect((176 - scratch[0] >> 1) - 2, 0, scratch[0] + 4, textImages[0].getHeight() + 4);
							drawText(dateText, 176 - scratch[0] >> 1, 2, g);
							state[140] = 0;
						}

						// During a trip the whole route up to the current step is redrawn after a
						// full refresh; otherwise only the newest dot is added.
						if (state[11] > 0) {
							if (state[16] == 1) {
								for(int i = 0; i < state[14]; ++i) {
									g.drawImage(sprites[state[12]], (WesternCanvas.routePoints[i] & '\uffff') - 2, (WesternCanvas.routePoints[i] >> 16) - 2, 0);
								}

								state[16] = 0;
							} else if (state[157] == 2) {
								g.drawImage(sprites[state[12]], (WesternCanvas.routePoints[state[14]] & '\uffff') - 2, (WesternCanvas.routePoints[state[14]] >> 16) - 2, 0);
							}
						}

						// The selected town's name sits above its dot, kept on screen in 8-pixel
						// steps.
						if (state[8] >= 0 && state[157] == 2) {
							scratch[0] = WesternCanvas.townMarkers[state[9]] & 4095;
							scratch[1] = WesternCanvas.townMarkers[state[9]] >> 12 & 4095;
							scratch[2] = measureText(townNames[state[9]]) + 8;
							scratch[3] = scratch[0] - (scratch[2] >> 1);

							// keep the town label inside the screen
							while(scratch[3] < 0) {
								scratch[3] += 8;
							}

							while(scratch[3] + scratch[2] > 176) {
								scratch[3] -= 8;
							}

							scratch[1] -= textImages[0].getHeight() + 1 + 4;
							// Town 5's label is shifted 8 pixels right.
							if (state[9] == 5) {
								scratch[3] += 8;
							}

							drawText(townNames[state[9]], scratch[3], scratch[1], g);
							state[8] = -1;
						}

						if (state[157] == 3) {
							switch(battleState) {
								case 4:
								case 7:
									// Slide-in bars cover the part above the dialog; the slide-out
									// covers the whole height.
									if (battleState == 4) {
										scratch[0] = panels[0][4];
									}

									if (battleState == 7) {
										scratch[0] = 220;
									}

									if (state[34] == 1) {
										g.setColor(0);
										g.fillRect(0, 0, state[35] >> 13, scratch[0]);
										g.fillRect(176 - (state[35] >> 13), 0, state[35] >> 13, scratch[0]);
									}

									// Empty health bar frames on both sides of the panel.
									if (battleState == 4) {
										scratch[0] = panels[0][3] + panels[0][5] + 6;
										g.setColor(16777215);
										g.fillRect(scratch[0] - 1, panels[0][4], 6, panels[0][6]);
										g.fillRect(panels[0][3] - 11, panels[0][4], 6, panels[0][6]);
										g.setColor(6356992);
										g.fillRect(scratch[0], panels[0][4] + 1, 4, panels[0][6] - 2);
										g.fillRect(panels[0][3] - 10, panels[0][4] + 1, 4, panels[0][6] - 2);
									}
									break;
								case 5:
									// Top of the ground: four 22-pixel rows above the bottom
									// panel.
									scratch[0] = 220 - panels[0][6] - 4 - 88;
									// The sky is drawn once after the bars open, then the horizon.
									if (state[44] != 0) {
										scratch[1] = scratch[0] - 22;
										g.drawImage(sprites[state[42]], 0, scratch[1], 0);
										g.drawImage(sprites[state[42]], sprites[state[42]].getWidth(), scratch[1], 0);
										g.setColor(skyColors[state[43]]);
										g.fillRect(0, 0, 176, scratch[1] + 22);
										state[44] = 0;
										state[46] = 1;
									}

									if (state[46] != 0) {
										scratch[1] = scratch[0] - 22;
										g.drawImage(sprites[state[45]], 0, scratch[1], 0);
										g.drawImage(sprites[state[45]], sprites[state[45]].getWidth(), scratch[1], 0);
										state[46] = 0;
									}

									// redraw only the tiles marked dirty in the high bits
									for(int i = 0; i < 4; ++i) {
										for(int j = 0; j < 8; ++j) {
											scratch[1] = grid[i][j];
											// Bits above the low byte mark a cell for redraw; they
											// are cleared, keeping the tile number.
											if (scratch[1] >> 8 != 0) {
												scratch[1] &= 15;
												grid[i][j] &= 15;
												g.drawImage(sprites[state[41] + scratch[1]], j * 22, scratch[0] + i * 22, 0);
											}
										}
									}

									// Crew redraw: the ground under each fighter is drawn again,
									// then the fighter frame.
									if (state[56] != 0) {
										g.drawImage(sprites[state[41] + 3], fighterPositions[1] & '\uffff', fighterPositions[1] >> 16, 0);
										g.drawImage(sprites[state[53] + fighterStates[1]], fighterPositions[1] & '\uffff', fighterPositions[1] >> 16, 0);
										if (state[51] > 1) {
											for(int i = 2; i <= state[51]; ++i) {
												// Crew member 2 stands on tile 0 and member 3 on
												// tile 3.
												if (i == 2) {
													scratch[0] = 0;
												} else {
													scratch[0] = 3;
												}

												g.drawImage(sprites[state[41] + scratch[0]], fighterPositions[2 + (i - 2)] & '\uffff', fighterPositions[2 + (i - 2)] >> 16, 0);
												g.drawImage(sprites[state[54 + (i - 2)] + fighterStates[2 + (i - 2)]], fighterPositions[2 + (i - 2)] & '\uffff', fighterPositions[2 + (i - 2)] >> 16, 0);
											}
										}

										state[56] = 0;
									}

									// Bandits redraw on the ground tile of the cell they stand in.
									if (state[57] != 0) {
										scratch[4] = 220 - panels[0][6] - 4 - 88;

										for(int i = 0; i < state[52]; ++i) {
											scratch[2] = fighterPositions[4 + i] & '\uffff';
											scratch[3] = fighterPositions[4 + i] >> 16;
											scratch[5] = (scratch[3] - scratch[4]) / 22;
											scratch[6] = scratch[2] / 22;
											scratch[7] = grid[scratch[5]][scratch[6]];
											g.drawImage(sprites[state[41] + scratch[7]], fighterPositions[4 + i] & '\uffff', fighterPositions[4 + i] >> 16, 0);
											g.drawImage(sprites[state[39] + fighterStates[4 + i]], fighterPositions[4 + i] & '\uffff', fighterPositions[4 + i] >> 16, 0);
										}

										state[57] = 0;
									}

									// Shot effect: state[65] is the frame, -1 erase only, -2
									// nothing; the cell in front of the shooter is redrawn first.
									if (state[65] >= -1) {
										if (state[59] <= 3) {
											scratch[1] = -11;
										} else {
											scratch[1] = 22;
										}

										scratch[4] = 220 - panels[0][6] - 4 - 88;
										scratch[2] = (fighterPositions[state[59]] & '\uffff') + scratch[1];
										scratch[3] = fighterPositions[state[59]] >> 16;
										scratch[5] = (scratch[3] - scratch[4]) / 22;
										// state[66] moves the moving shot sideways, with 13
										// fractional bits.
										scratch[6] = (scratch[2] + (state[66] >> 13)) / 22;
										scratch[7] = grid[scratch[5]][scratch[6]];
										g.drawImage(sprites[state[41] + scratch[7]], scratch[6] * 22, scratch[4] + scratch[5] * 22, 0);
										// Crew shots appear left of the shooter and bandit shots
										// right, with frame offset 3 for bandit shots.
										if (state[65] > -1) {
											if (state[59] <= 3) {
												scratch[0] = -sprites[state[64]].getWidth();
												scratch[1] = 0;
											} else {
												scratch[0] = sprites[state[64]].getWidth() << 1;
												scratch[1] = 3;
											}

											// From frame 6 the offset is dropped.
											if (state[65] >= 6) {
												scratch[1] = 0;
											}

											scratch[2] = (fighterPositions[state[59]] & 255) + scratch[0];
											scratch[3] = (fighterPositions[state[59]] >> 16) + 11 - (sprites[state[64]].getHeight() >> 1);
											g.drawImage(sprites[state[64] + state[65] + scratch[1]], scratch[2] + (state[66] >> 13), scratch[3], 0);
										}

										// After one erase the effect stays off.
										if (state[65] == -1) {
											state[65] = -2;
										}
									}

									// health bar; values use 13 fractional bits
									if (state[58] != 0) {
										// Health bar beside the panel for fighter state[58]: left
										// for bandits, right for crew.
										scratch[5] = panels[0][3] + panels[0][5] + 6;
										scratch[0] = fighterHealth[state[58]] << 13;
										scratch[1] = maxHealth[state[58]] << 13;
										// Bandits use their type's maximum, and the bounty its
										// rolled maximum.
										if (state[58] >= 4) {
											scratch[1] = maxHealth[4 + state[50]] << 13;
										}

										if (state[58] > 3 && state[102] == 1) {
											scratch[1] = maxHealth[maxHealth.length - 1] << 13;
										}

										// The fraction of health left scales the bar height: 50 of
										// 100 in a 40-pixel panel fills 38 * 0.5 = 19 pixels from
										// the bottom.
										scratch[2] = divideFixed(scratch[0], scratch[1]);
										scratch[3] = panels[0][6] - 2;
										scratch[3] <<= 13;
										scratch[4] = multiplyFixed(scratch[2], scratch[3]);
										scratch[4] >>= 13;
										scratch[3] >>= 13;
										if (state[58] <= 3) {
											g.setColor(6356992);
											g.fillRect(scratch[5], panels[0][4] + 1, 4, panels[0][6] - 2);
											g.setColor(16711680);
											g.fillRect(scratch[5], panels[0][4] + 1 + (scratch[3] - scratch[4]), 4, scratch[4]);
										} else {
											g.setColor(6356992);
											g.fillRect(panels[0][3] - 10, panels[0][4] + 1, 4, panels[0][6] - 2);
											g.setColor(16711680);
											g.fillRect(panels[0][3] - 10, panels[0][4] + 1 + (scratch[3] - scratch[4]), 4, scratch[4]);
										}

										state[58] = 0;
									}

									// While the fight loads the battle area is black.
									if (state[34] == 3) {
										g.setColor(0);
										g.fillRect(0, 0, 176, 220 - panels[0][6] - 4);
									}

									// Bars open from the middle; every cell, the sky and all
									// fighters are marked for redraw each frame.
									if (state[34] == 4) {
										g.setColor(0);
										g.fillRect(0, 0, 176, state[35] >> 13);
										scratch[0] = 220 - panels[0][6] - 4;
										g.fillRect(0, scratch[0] - (state[35] >> 13), 176, state[35] >> 13);
										state[44] = 1;

										for(int i = 0; i < 4; ++i) {
											for(int j = 0; j < 8; ++j) {
												grid[i][j] |= 1073741824;
											}
										}

										state[56] = 1;
										state[57] = 1;
									}
									break;
								// Game over screen: drawn once with the two choices and icons.
								case 8:
									if (state[56] != 0) {
										g.setColor(0);
										g.fillRect(0, 0, 176, 220);
										scratch[0] = sprites[state[30]].getWidth() * 2 + measureText("CONTINUE") + measureText("QUIT") + sprites[state[53]].getWidth() * 2;
										scratch[1] = 176 - scratch[0] >> 1;
										scratch[2] = 220 - textImages[0].getHeight() >> 1;
										scratch[4] = scratch[2] - (sprites[state[53]].getHeight() - textImages[0].getHeight()) + 1;
										drawText("CONTINUE", scratch[1], scratch[2], g);
										scratch[1] += measureText("CONTINUE");
										g.drawImage(sprites[state[53] + 0], scratch[1] - 8, scratch[4], 0);
										scratch[1] += sprites[state[30]].getWidth() + sprites[state[53]].getWidth();
										drawText("QUIT", scratch[1], scratch[2], g);
										scratch[1] += measureText("QUIT");
										g.drawImage(sprites[state[53] + 2], scratch[1], scratch[4], 0);
										state[56] = 0;
									}
									break;
								default:
									break;
							}
						}
						break;
					case 5:
					case 6:
					case 7:
					case 8:
					case 9:
					case 10:
						// Town rows: state[79] has one bit per 22-pixel row. The first 7 use the
						// town images, the remaining rows down to the bottom use image 0.
						if (state[79] > 0) {
							scratch[1] = 7;

							for(int i = 0; i < scratch[1]; ++i) {
								if ((state[79] >> i & 1) != 0) {
									g.drawImage(sprites[state[78] + i], 0, i * 22, 0);
									state[79] &= bitMasks[i];
								}
							}

							// (220 - 154) / 22 + 1 = 4 extra rows, 7 to 10.
							scratch[0] = (220 - scratch[1] * 22) / 22 + 1;

							for(int i = scratch[1]; i < scratch[1] + scratch[0]; ++i) {
								if ((state[79] >> i & 1) != 0) {
									g.drawImage(sprites[state[78]], 0, i * 22, 0);
									state[79] &= bitMasks[i];
								}
							}
						}

						// Smoke and tail animations run only on the town screen itself.
						if (state[157] == 5 && state[154] == 1) {
							if (sprites[state[92]] != null) {
								g.drawImage(sprites[state[92] + (animState[2] >> 13)], animState[0], animState[1], 0);
							}

							if (sprites[state[93]] != null) {
								g.drawImage(sprites[state[93] + bounceOffsets[animState[5]]], animState[3], animState[4], 0);
							}
						}

						// Status bar: town name, then '$' and money, right-aligned within the
						// bar's width.
						if (state[8] == 1 && panels[1][2] == 2) {
							g.setColor(2589410);
							g.fillRect(panels[1][3], panels[1][4] + 1, panels[1][5], panels[1][6] - 4);
							drawText(townNames[state[9]], panels[1][3], 4, g);
							scratch[0] = panels[1][3] + panels[1][5] - 9 * sprites[state[83]].getWidth();
							scratch[1] = 4;
							drawNumber(-19790415, scratch[0], panels[1][4] + scratch[1], 0, g);
							drawNumber(gameData[4] & 1048575, scratch[0] + 7, panels[1][4] + scratch[1], 0, g);
							state[8] = 0;
						}

						// Store table: names, icons and the buy and sell prices of all eight
						// goods, drawn once per layout.
						if (state[157] == 6 && storeMode == 0) {
							if (state[86] == 1 && panels[2][2] == 2) {
								g.setColor(1136008);
								scratch[0] = 10;
								scratch[1] = sprites[state[85]].getHeight() + 1;
								scratch[2] = panels[2][4] + scratch[1];
								scratch[3] = scratch[0] + measureText("DYNAMITE  ") + textImages[0].getWidth();
								scratch[4] = panels[2][4] + scratch[1];
								scratch[5] = scratch[3] + sprites[state[85]].getWidth() + 2;
								scratch[6] = sprites[state[83]].getWidth() * 3 + 1;
								scratch[7] = scratch[6] + 28;
								drawText("BUY   SELL", scratch[5] + 1, scratch[4] - 8, g);

								for(int item = 0; item < goodsNames.length; ++item) {
									drawText(goodsNames[item], scratch[0], scratch[2], g);
									g.drawImage(sprites[state[85] + 1 + item], scratch[3], scratch[4], 0);
									g.drawImage(sprites[state[85] + 0], scratch[5], scratch[4], 0);
									g.fillRect(scratch[5] + sprites[state[85]].getWidth() - 2, scratch[4] + 2, 44, scratch[1] - 5);
									g.drawImage(sprites[state[85] + 0], scratch[5] + sprites[state[85]].getWidth() - 4 + 44, scratch[4], 0);
									// Buy prices are right-aligned in the left box, sell prices
									// left-aligned in the right box.
									drawNumber(buyPrices[item], scratch[5] + scratch[6], scratch[4] + 3, 1, g);
									drawNumber(sellPrices[item], scratch[5] + scratch[7], scratch[4] + 3, 0, g);
									scratch[2] += scratch[1];
									scratch[4] += scratch[1];
								}

								state[86] = 0;
							}

							// Cargo view: the wagon image and 16 slots in two rows (slot i at
							// column i >> 1, row i & 1); slots past the capacity show the locked
							// image, and full slots the good's icon.
							if (state[89] != state[88] && panels[0][2] == 2) {
								scratch[0] = gameData[4] >> 20;
								--scratch[0];
								scratch[1] = panels[0][3];
								scratch[2] = panels[0][4] + 2;
								scratch[3] = scratch[1] + sprites[state[87]].getWidth();
								scratch[4] = scratch[2] + 4;
								scratch[8] = sprites[state[85]].getWidth() - sprites[state[84]].getWidth() - 1;
								if (scratch[0] > -1) {
									g.drawImage(sprites[state[87] + scratch[0]], scratch[1], scratch[2], 0);
								}

								for(int i = 0; i < 16; ++i) {
									if ((i & 1) != 0) {
										scratch[5] = sprites[state[84]].getHeight() + 1;
									} else {
										scratch[5] = 0;
									}

									if (scratch[0] > -1) {
										if (i >= WesternCanvas.capacities[scratch[0]]) {
											scratch[6] = state[84] + 1;
										} else {
											scratch[6] = state[84];
											scratch[7] = getItem(i);
											if (scratch[7] > 0) {
												scratch[6] = state[85] + scratch[7];
											}
										}
									} else {
										scratch[6] = state[84] + 1;
									}

									g.drawImage(sprites[scratch[6]], scratch[3] + (i >> 1) * (sprites[state[84]].getWidth() + 1), scratch[4] + scratch[5], 0);
								}

								state[89] = state[88];
							}
						}

						// Stable panel: the wagon for sale, its slot layout and the capacity,
						// cost, trade-in and final price rows.
						if (state[157] == 10 && panels[2][2] == 2 && state[88] != state[89]) {
							g.setColor(2589410);
							g.fillRect(panels[2][3], panels[2][4] + 4, panels[2][5] - 4, panels[2][6] - 8);
							scratch[0] = panels[2][3];
							scratch[1] = panels[2][4] + 22;
							g.drawImage(sprites[state[87] + state[88]], scratch[0], scratch[1], 0);
							scratch[2] = scratch[0] + sprites[state[87]].getWidth() + (sprites[state[84]].getWidth() >> 2);
							scratch[3] = scratch[1] + (sprites[state[84]].getHeight() >> 1);

							for(int i = 0; i < 16; ++i) {
								if ((i & 1) != 0) {
									scratch[4] = sprites[state[84]].getHeight() + 1;
								} else {
									scratch[4] = 0;
								}

								scratch[5] = 0;
								if (i >= WesternCanvas.capacities[state[88]]) {
									scratch[5] = 1;
								}

								g.drawImage(sprites[state[84] + scratch[5]], scratch[2] + (i >> 1) * (sprites[state[84]].getWidth() + 1), scratch[3] + scratch[4], 0);
							}

							scratch[5] = scratch[3] + sprites[state[84]].getHeight() * 3;
							scratch[10] = gameData[4] >> 20;
							--scratch[10];
							int tradeIn = 0;
							if (scratch[10] != -1) {
								tradeIn = WesternCanvas.wagonTradeIn[scratch[10]];
							}

							// The same net price the purchase charges.
							int finalPrice = WesternCanvas.wagonPrices[state[88]] - tradeIn;
							scratch[2] -= 3;
							scratch[4] = scratch[2] + measureText("FINAL PRICE ");
							drawText("CARGO HOLD", scratch[2] - 4, scratch[5], g);
							drawText("COST", scratch[2] - 4, scratch[5] + textImages[0].getHeight() + 2, g);
							drawText("TRADE IN", scratch[2] - 4, scratch[5] + (textImages[0].getHeight() + 2) * 2, g);
							drawText("FINAL PRICE", scratch[2] - 4, scratch[5] + (textImages[0].getHeight() + 2) * 3, g);
							scratch[0] = WesternCanvas.capacities[state[88]];
							scratch[1] = WesternCanvas.wagonPrices[state[88]];
							scratch[2] = tradeIn;
							scratch[3] = finalPrice;

							for(int row = 0; row < 4; ++row) {
								if (row == 0) {
									drawNumber(scratch[row], scratch[4], scratch[5], 0, g);
								} else {
									drawNumber(-19790415, scratch[4], scratch[5], 0, g);
									drawNumber(scratch[row], scratch[4] + textImages[0].getWidth(), scratch[5], 0, g);
								}

								scratch[5] += textImages[0].getHeight() + 2;
							}

							state[89] = state[88];
						}

						// Bounty poster with mugshot, name and reward, shown only while a bounty
						// is on offer.
						if (state[157] == 7 && panels[2][2] == 2 && state[96] == -1 && state[102] == 0) {
							scratch[0] = panels[2][6] - sprites[state[97]].getHeight() >> 1;
							scratch[0] += panels[2][4];
							g.drawImage(sprites[state[97]], 176 - sprites[state[97]].getWidth() >> 1, scratch[0], 0);
							scratch[1] = scratch[0] + 17;
							scratch[2] = scratch[0] + 59;
							scratch[3] = scratch[0] + 74;
							scratch[4] = (176 - sprites[state[98]].getWidth() >> 1) + 12;
							g.drawImage(sprites[state[98]], 176 - sprites[state[98]].getWidth() >> 1, scratch[1], 0);
							g.drawImage(sprites[state[99]], 176 - sprites[state[99]].getWidth() >> 1, scratch[3], 0);
							drawNumber(state[103], scratch[4], scratch[2], 0, g);
						}

						// Gun panel: ids 1 and 3 show image 0 or 1 twice for a pair; ids 4-6 use
						// images 2-4.
						if (state[157] == 9 && panels[2][2] == 2 && state[126] != state[127]) {
							g.setColor(2589410);
							g.fillRect(panels[2][3], panels[2][4] + 4, panels[2][5] - 4, panels[2][6] - 8);
							scratch[0] = sprites[state[125]].getWidth();
							scratch[1] = sprites[state[125]].getHeight();
							scratch[2] = state[126];
							scratch[3] = 0;
							if (scratch[2] < 4) {
								if (scratch[2] == 1) {
									scratch[2] = 0;
									scratch[3] = 1;
								}

								if (scratch[2] == 3) {
									scratch[2] = 1;
									scratch[3] = 1;
								}

								if (scratch[2] == 2) {
									scratch[2] = 1;
								}
							} else {
								scratch[2] -= 2;
							}

							if (scratch[3] == 0) {
								g.drawImage(sprites[state[125] + scratch[2]], 176 - scratch[0] >> 1, panels[2][4] + 30, 0);
							} else {
								g.drawImage(sprites[state[125] + scratch[2]], (176 - scratch[0] >> 1) - 20, panels[2][4] + 30, 0);
								g.drawImage(sprites[state[125] + scratch[2]], (176 - scratch[0] >> 1) + 20, panels[2][4] + 30, 0);
							}

							state[127] = state[126];
							scratch[2] = panels[2][4] + 16 + scratch[1] * 2 + 4;
							drawText("COST    $" + costs[state[126]], 176 - scratch[0] >> 1, scratch[2], g);
							scratch[2] += textImages[0].getHeight() + 4;
							drawText("ATTACK " + attackValues[state[126]], 176 - scratch[0] >> 1, scratch[2], g);
						}
						break;
					case 13:
						// Intro: the screen is cleared once before the panel opens.
						if (state[135] != 0 && state[154] == 0) {
							g.setColor(0);
							g.fillRect(0, 0, 176, 220);
							state[135] = 0;
						}

						// The hero choice line is drawn once.
						if (state[4] == 1 && state[135] != 0) {
							g.setColor(0);
							g.fillRect(0, 0, 176, 200);
							state[135] = 0;
							scratch[0] = 176 - measureText("COWBOY     COWGIRL") >> 1;
							scratch[1] = 220 - textImages[0].getHeight() >> 1;
							drawText("COWBOY     COWGIRL", scratch[0], scratch[1], g);
						}
						break;
					case 14:
						if (state[154] == 1) {
							g.setColor(0);
							g.fillRect(0, 0, 176, 220);
							scratch[0] = 0;

							for(int i = 0; i < state[143]; ++i) {
								// Each credit line sits one line height plus 4 below the previous;
								// only those inside the screen are drawn.
								scratch[0] = (state[141] >> 13) + i * (textImages[0].getHeight() + 4);
								if (scratch[0] > 0 && scratch[0] < 220) {
									g.drawImage(sprites[state[142] + i], 176 - sprites[state[142] + i].getWidth() >> 1, scratch[0], 0);
								}
							}
						}
						break;
					default:
						break;
				}

				// Panel frames for panels with a size, drawn while opening, closing or flagged for
				// redraw; phase 6 also blacks out the area below.
				if (panels != null) {
					for(int panel = 0; panel < panels.length; ++panel) {
						if (panels[panel][5] != 0 || panels[panel][6] != 0) {
							panelDrawn = true;
							if (panels[panel][2] == 1 || panels[panel][2] == 3 || panels[panel][2] == 5 || panels[panel][2] == 6) {
								if (panels[panel][2] == 6) {
									g.setColor(0);
									g.fillRect(0, panels[panel][4], 176, 220 - panels[panel][4]);
								}

								g.drawImage(sprites[state[17]], panels[panel][3] - 4, panels[panel][4], 0);
								g.drawImage(sprites[state[17] + 2], panels[panel][3] - 4, panels[panel][4] + panels[panel][6] - 4, 0);
								g.drawImage(sprites[state[17] + 3], panels[panel][3] + panels[panel][5], panels[panel][4], 0);
								g.drawImage(sprites[state[17] + 5], panels[panel][3] + panels[panel][5], panels[panel][4] + panels[panel][6] - 4, 0);
								g.setColor(2589410);
								g.fillRect(panels[panel][3] - 3, panels[panel][4] + 4, 3, panels[panel][6] - 8);
								g.fillRect(panels[panel][3] + panels[panel][5], panels[panel][4] + 4, 4, panels[panel][6] - 8);
								g.fillRect(panels[panel][3], panels[panel][4] + 1, panels[panel][5], panels[panel][6] - 2);
								g.setColor(16777215);
								g.drawLine(panels[panel][3], panels[panel][4], panels[panel][3] + panels[panel][5] - 1, panels[panel][4]);
								g.drawLine(panels[panel][3], panels[panel][4] + panels[panel][6] - 1, panels[panel][3] + panels[panel][5] - 1, panels[panel][4] + panels[panel][6] - 1);
								g.drawLine(panels[panel][3] - 4, panels[panel][4] + 4, panels[panel][3] - 4, panels[panel][4] + panels[panel][6] - 5);
								g.drawLine(panels[panel][3] + panels[panel][5] + 3, panels[panel][4] + 4, panels[panel][3] + panels[panel][5] + 3, panels[panel][4] + panels[panel][6] - 5);
							}
						}
					}
				}

				// state[27] names the panel whose text needs drawing, plus one; 0 means none.
				int panel = 0;
				if (state[27] > 0) {
					panel = state[27] - 1;
				}

				// Dialog contents redraw when the panel was flagged (phase 5) or the portrait
				// changed.
				if (state[23] == 1 && (panels[panel][2] == 5 || state[26] != 0)) {
					if (panels[panel][2] == 5) {
						panels[panel][2] = 2;
					}

					if (panels[panel][2] == 6) {
						panels[panel][2] = 2;
					}

					// Portrait on the left, or on the right when state[25] is 1; party portraits
					// take their frame from state[21], others from state[40].
					if (state[24] > -1) {
						if (state[25] == 1) {
							scratch[0] = panels[0][5] - sprites[state[24]].getWidth() + 3;
						} else {
							scratch[0] = -3;
						}

						if (state[24] != state[18] && state[24] != state[19] && state[24] != state[20]) {
							scratch[1] = state[40];
						} else {
							scratch[1] = state[21];
						}

						g.drawImage(sprites[state[24] + scratch[1]], panels[0][3] + scratch[0], panels[0][4] + 1, 0);
						state[26] = 0;
						// The blink toggle draws the sweat overlay.
						scratch[2] = state[22] >> 16;
						if (scratch[2] != 0) {
							g.drawImage(sprites[state[146]], panels[0][3] + scratch[0], panels[0][4] + 1, 0);
						}
					}

					state[26] = 0;
					if (state[27] > 0) {
						if (state[24] > -1) {
							if (state[25] == 0) {
								scratch[0] = sprites[state[24]].getWidth();
								scratch[1] = 0;
							} else {
								scratch[0] = 0;
								scratch[1] = sprites[state[24]].getWidth();
							}
						} else {
							scratch[1] = 1;
							scratch[0] = 1;
						}

						g.setColor(16777215);
						// As many lines as fit the panel, starting from the first line of the
						// page, state[29]; state[28] is the total.
						scratch[1] = panels[panel][6] / (textImages[0].getHeight() + 2);

						// only the lines that fit into the panel
						for(int line = state[29]; line < state[28] && line < state[29] + scratch[1]; ++line) {
							drawChars(textLines[line], panels[panel][3] + scratch[0], panels[panel][4] + 3 + (line - state[29]) * (textImages[0].getHeight() + 2), g);
						}

						state[27] = 0;
					}
				}

				// Cursor: the old position (state[32]) is erased and the new one (state[33])
				// drawn.
				if (menuPositions[0] != -1 && state[31] != 0) {
					scratch[2] = menuPositions[state[32]] & '\uffff';
					scratch[3] = menuPositions[state[32]] >> 16;
					// In battle target mode the old cursor is erased by redrawing its ground cell.
					if (state[47] == 1 && battleState == 5) {
						if (state[157] == 3 && battleState == 5) {
							scratch[4] = 220 - panels[0][6] - 4 - 88;
							scratch[5] = (scratch[3] - scratch[4]) / 22;
							scratch[6] = scratch[2] / 22;
							scratch[7] = grid[scratch[5]][scratch[6]];
							g.drawImage(sprites[state[41] + scratch[7]], scratch[6] * 22, scratch[4] + scratch[5] * 22, 0);
						}
					} else if (state[157] != 5) {
						g.setColor(2589410);
						if (state[157] == 6 && storeMode == 0) {
							g.setColor(1593484);
						}

						if (battleState == 8 || state[157] == 13) {
							g.setColor(0);
						}

						g.fillRect(scratch[2], scratch[3], sprites[state[30]].getWidth(), sprites[state[30]].getHeight());
					}

					if (state[31] != -1 && panels[2][2] != 3) {
						scratch[0] = menuPositions[state[33]] & '\uffff';
						scratch[1] = menuPositions[state[33]] >> 16;
						scratch[2] = 0;
						// These screens use the second pointer image.
						if (state[49] == 1 && state[47] == 1 || state[157] == 8 && state[104] == 0 || state[157] == 11 || battleState == 8 || state[157] == 13) {
							scratch[2] = 1;
						}

						// Sell-column slots also use the second pointer.
						if (state[157] == 6 && storeMode == 0 && (state[33] & 1) != 0) {
							scratch[2] = 1;
						}

						if (state[157] != 5) {
							g.drawImage(sprites[state[30] + scratch[2]], scratch[0], scratch[1], 0);
						}

						// Town icons: the selected building uses frames 0-3, the others 4-7; the
						// kind depends on its position.
						if (state[157] == 5) {
							for(int item = 0; item < 6; ++item) {
								if (item == state[33]) {
									scratch[0] = 0;
								} else {
									scratch[0] = 4;
								}

								scratch[1] = 0;
								if (item == 2) {
									scratch[1] = 1;
								}

								if (item > 2) {
									scratch[1] = 2;
								}

								if (item == 5) {
									scratch[1] = 3;
								}

								g.drawImage(sprites[state[81] + scratch[1] + scratch[0]], menuPositions[item] & '\uffff', menuPositions[item] >> 16, 0);
							}
						}
					}

					state[31] = 0;
					state[32] = state[33];
				}

				// Button strip: state[133] has one nibble per button; it is drawn again whenever a
				// panel is on screen.
				if (state[133] != 0 || panelDrawn) {
					panelDrawn = false;
					if ((state[133] & 15) != 0 && state[130] > state[83]) {
						g.drawImage(sprites[state[130] + 0], 0, state[131], 0);
					}

					if ((state[133] >> 4 & 15) != 0) {
						g.drawImage(sprites[state[130] + 1], 176 - sprites[state[130]].getWidth(), state[131], 0);
					}

					if ((state[133] >> 8 & 15) != 0) {
						g.drawImage(sprites[state[130] + 2], 176 - sprites[state[130]].getWidth(), state[131], 0);
					}
				}
			}

			// loading progress bar across the top of the screen
			if (PakLoader.loading && PakLoader.repaintOnLoad) {
				fadingOut = true;
				state[158] = 901120;
				// Bar width is 176 times bytes loaded over bytes expected.
				int barWidth = multiplyFixed(1441792, divideFixed(PakLoader.loadedBytes << 13, PakLoader.expectedBytes << 13)) >> 13;
				g.setColor(16777215);
				g.fillRect(0, 0, barWidth, textImages[0].getHeight() + 2);
			}

			// Reveal: bars shrink by state[36] each frame until state[158] reaches 0.
			if (fadingOut && !PakLoader.loading && PakLoader.repaintOnLoad) {
				if (state[158] <= 0) {
					fadingOut = false;
				}

				g.setColor(0);
				g.fillRect(0, 0, 176, state[158] >> 13);
				g.fillRect(0, 220 - (state[158] >> 13), 176, 220);
				state[158] -= state[36];
			}

			// Cover: bars grow until they meet at 110 pixels, then the state switches to a reveal.
			if (fading) {
				if (state[158] >> 13 >= 110) {
					fading = false;
					state[158] = 901120;
					state[36] = 10;
				}

				g.setColor(0);
				g.fillRect(0, 0, 176, state[158] >> 13);
				g.fillRect(0, 220 - (state[158] >> 13), 176, 220);
				state[158] += state[36];
			}

			return;
		}

		// While reading resources only a wait bar is drawn; the game menu shows SAVING in its
		// panel instead.
		if (state[157] != 11) {
			g.setColor(6710886);
			g.fillRect(0, 0, 176, textImages[0].getHeight() + 2);
			drawText("PLEASE WAIT", 176 - measureText("PLEASE WAIT") >> 1, 1, g);
			return;
		}

		g.setColor(2589410);
		g.fillRect(panels[2][3] + 4, panels[2][4] + 4, panels[2][5] - 8, panels[2][6] - 8);
		drawText("SAVING", panels[2][3] + 4, panels[2][4] + 4, g);
	}

	/**
	 * Adds a crew member at the next index (1-based count state[51]) with health, weapon and heal
	 * flag, and repacks gameData[0] and [1].
	 */
	public static final void pushSlot(int canHeal,int weapon,int health) {
		// Unpack the crew slots from gameData[0] and gameData[1]
		scratch[0] = (gameData[0] >> 0) & 0x7F;
		scratch[1] = (gameData[0] >> 9) & 0x7F;
		scratch[2] = (gameData[0] >> 17) & 0x7F;
		scratch[3] = 0;
		scratch[4] = (gameData[0] >> 16) & 1;
		scratch[5] = (gameData[0] >> 25) & 1;
		scratch[6] = (gameData[1] >> 0) & 0xF;
		scratch[7] = (gameData[1] >> 4) & 0xF;
		scratch[8] = (gameData[1] >> 8) & 0xF;
		// The crew count before incrementing is the new member's zero-based index.
		scratch[0 + state[51]] = health;
		scratch[3 + state[51]] = canHeal;
		scratch[6 + state[51]] = weapon;
		state[51]++;
		// The new member's maximum health is the hired health.
		maxHealth[state[51]] = health;
		// The crew count is masked to bits 27-31.
		gameData[0] = (scratch[0] << 0) | (scratch[3] << 8) | (scratch[1] << 9) | (scratch[4] << 16) | (scratch[2] << 17) | (scratch[5] << 25) | ((state[51] << 27) & 0xF8000000);
		gameData[1] = (scratch[6] << 0) | (scratch[7] << 4) | (scratch[8] << 8);
	}

	/**
	 * Removes crew member slot (2 or 3), moving member 3 into slot 2 when 2 leaves, and repacks
	 * gameData and the heal flags.
	 */
	public static final void popSlot(int slot) {
		slot--;
		state[51]--;
		scratch[0] = (gameData[0] >> 0) & 0x7F;
		scratch[1] = (gameData[0] >> 9) & 0x7F;
		scratch[2] = (gameData[0] >> 17) & 0x7F;
		scratch[3] = 0;
		scratch[4] = (gameData[0] >> 16) & 1;
		scratch[5] = (gameData[0] >> 25) & 1;
		scratch[6] = (gameData[1] >> 0) & 0xF;
		scratch[7] = (gameData[1] >> 4) & 0xF;
		scratch[8] = (gameData[1] >> 8) & 0xF;
		// Member 2 leaves: member 3's data, maximum health and contract days move down.
		if (slot == 1)
		{
			scratch[0 + slot] = scratch[0 + slot + 1];
			scratch[3 + slot] = scratch[3 + slot + 1];
			scratch[6 + slot] = scratch[6 + slot + 1];
			scratch[0 + slot + 1] = 0;
			scratch[3 + slot + 1] = 0;
			scratch[6 + slot + 1] = 0;
			maxHealth[2] = maxHealth[3];
			state[114] = state[115];
		}
		if (slot == 2)
		{
			scratch[0 + slot] = 0;
			scratch[3 + slot] = 0;
			scratch[6 + slot] = 0;
		}
		gameData[0] = (scratch[0] << 0) | (scratch[3] << 8) | (scratch[1] << 9) | (scratch[4] << 16) | (scratch[2] << 17) | (scratch[5] << 25) | ((state[51] << 27) & 0xF8000000);
		gameData[1] = (scratch[6] << 0) | (scratch[7] << 4) | (scratch[8] << 8);
		// Heal flags are rebuilt for selectNextAction.
		state[48] = scratch[4] | (scratch[5] << 8);
	}

	/**
	 * Counts empty cargo slots up to the wagon's capacity; with no wagon it is 0. With level 2 (6
	 * slots) only nibbles 0-5 of gameData[2] are checked.
	 */
	public static final int countEmptySlots() {
		if ((gameData[4] >> 20) == 0) return 0;
		int count = 0;
		for (int i = 0; i < 8; i++) {
			if (i >= capacities[(gameData[4] >> 20) - 1]) break;
			if ((gameData[2] & maskSet[i]) == 0) {
				count++;
			}
		}
		for (int i = 0; i < 8; i++) {
			// Slots 8-15 live in gameData[3].
			if (i + 8 >= capacities[(gameData[4] >> 20) - 1]) break;

			if ((gameData[3] & maskSet[i]) == 0) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Stores cargo code c in the first empty slot within the capacity and returns that nibble's
	 * index in its word, or -1 when full or without a wagon.
	 */
	public static final int storeItem(int c) {
		if ((gameData[4] >> 20) == 0) return -1;
		// Scan through item slots from left to right
		for (int i = 0; i < 8; i++) {
			if (i >= capacities[(gameData[4] >> 20) - 1]) break;

			if ((gameData[2] & maskSet[i]) == 0) {
				// Each slot is a 4-bit nibble, so codes 1-15 fit.
				gameData[2] |= c << (i << 2);
				return i;
			}
		}
		for (int i = 0; i < 8; i++) {
			if (i + 8 >= capacities[(gameData[4] >> 20) - 1]) break;

			if ((gameData[3] & maskSet[i]) == 0) {
				gameData[3] |= c << (i << 2);
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the cargo code in slot 0-15, 0 when empty.
	 */
	public static final int getItem(int slot) {
		if (slot < 8) {
			scratch[11] = slot * 4;
			scratch[10] = (gameData[2] >> scratch[11]) & 15;
		} else {
			scratch[11] = (slot - 8) * 4;
			scratch[10] = (gameData[3] >> scratch[11]) & 15;
		}

		return scratch[10];
	}

	/**
	 * Empties a slot and repacks the other items from slot 0 in their old order, so the cargo has
	 * no gaps.
	 */
	public static final void clearItem(int slot) {
		if (slot < 8) gameData[2] = gameData[2] & clearMasks[slot];
		else gameData[3] = gameData[3] & clearMasks[slot - 8];
		// Re-store the remaining items so they are packed from the first slot
		int items0 = gameData[2];
		int items1 = gameData[3];
		gameData[2] = 0;
		gameData[3] = 0;
		for (int i = 0; i < 16; i++) {
			int item;
			if (i < 8) {
				item = (items0 & maskSet[i]) >> (i << 2);
			} else {
				item = (items1 & maskSet[i - 8]) >> ((i - 8) << 2);
			}
			// The top nibble shifts down signed; for code 9 in slot 7 the shift gives -7 and
			// adding 16 restores 9.
			if (item < 0) {
				item += 16;
			}
			if (item > 0) {
				storeItem(item);
			}
		}
	}

	/**
	 * Advances one fighter's action by one frame: 0 shot, 1 heal, 2 hit reaction, 3 end of turn.
	 * state[60] times each phase in ms.
	 */
	public static final void updateBattle(int attacker,int target) {
		switch (state[70]) { // battle phase
			case 0:
				// The shot starts 150 ms into the phase.
				if (state[60] > 150) {
					if (state[65] < 0) {
						// Crew fire their own weapon from gameData[1].
						if (attacker <= 3) {
							if (state[59] == 1) {
								state[69] = (gameData[1] >> 0) & 0xF;
							} else if (state[59] == 2) {
								state[69] = (gameData[1] >> 4) & 0xF;
							} else if (state[59] == 3) {
								state[69] = (gameData[1] >> 8) & 0xF;
							}
							state[67] = state[69];
							state[65] = 0;
						}
					}
					// Bandits fire by type: types 0-2 use weapons 0, 4 and 5, and types 3 and 4
					// the moving shot (7).
					if (attacker >= 4) {
						if (state[60] < 500) {
							state[58] = attacker;
						}
						if (state[65] < 0) {
							switch (state[50]) {
								case 0: {
									state[65] = 0;
									state[69] = 0;
								}
								break;
								case 1: {
									state[65] = 1;
									state[69] = 4;
								}
								break;
								case 2: {
									state[65] = 2;
									state[69] = 5;
								}
								break;
								case 3: {
									state[65] = 6;
									state[69] = 7;
								}
								break;
								case 4: {
									state[65] = 6;
									state[69] = 7;
								}
								break;
							}
							if (state[69] != 7) {
								state[67] = state[69];
							} else {
								state[67] = 6;
							}
						}
					}
					// Normal shots step through the weapon's frame list at ms * 64 units per
					// frame, stopping on the last frame.
					if (state[69] != 7) {
						state[68] += (state[3] << 3);
						if ((state[68] >> 13) > gunshotFrames[state[67]].length - 1) {
							state[68] = (gunshotFrames[state[67]].length - 1) << 13;
						}
						state[65] = gunshotFrames[state[67]][state[68] >> 13];

					} else {
						// The moving shot travels sideways (wrapping back to 82 pixels after 88)
						// and alternates frames 6 and 7.
						state[66] += multiplyFixed(state[3], 196608);
						if ((state[66] >> 13) >= 88) {
							state[66] = 671744;
						}
						state[65]++;
						if (state[65] > 7) state[65] = 6;
					}
				}
				// The shot ends after its last frame, or after 500 ms for the moving shot; then
				// damage applies.
				if ((state[68] == (gunshotFrames[state[67]].length - 1) << 13 && state[69] != 7) || (state[69] == 7 && state[60] > 500)) {
					state[68] = 0;
					state[70] = 2;
					state[60] = 0;
					fighterStates[target] = 2;
					state[57] = 1;
					state[56] = 1;
					// Healing deals no damage.
					if (state[49] != 1 || state[59] > 3) {
						// Damage is the attack value plus or minus up to about 10 percent: for
						// attack 8 the spread 819 (0.1) gives 8 * 1.1 = 8.8, truncated to 8, or 8
						// * 0.9 = 7.2, truncated to 7.
						scratch[0] = attackValues[state[69]] << 13;
						scratch[1] = random.nextInt() & 0x333;
						scratch[2] = random.nextInt() & 0xFFF;
						if (scratch[2] < 2047) {
							scratch[2] = 1;
						} else {
							scratch[2] = -1;
						}
						scratch[3] = scratch[0] + (scratch[2] * multiplyFixed(scratch[1], scratch[0]));
						scratch[3] = scratch[3] >> 13;
						fighterHealth[target] -= scratch[3];
						// Health at or below 0 downs the target.
						if (fighterHealth[target] <= 0) {
							fighterStates[target] = 3;
						}
					}
					state[58] = target;
				}
				break;
			case 1:
				// Heals 15, capped at the maximum, on the phase's first frame only.
				if (state[60] == 0) {
					fighterHealth[target] += 15;
					if (fighterHealth[target] >= maxHealth[target]) {
						fighterHealth[target] = maxHealth[target];
					}
				}
				state[21] = 0;
				if (target == 1) wrapText(state[18], 1, 0, "YEEHAA! ");
				if (target == 2) wrapText(state[19], 1, 0, "YEEHAA!");
				if (target == 3) wrapText(state[20], 1, 0, "YEEHAA!");
				// The heal cry lasts one second.
				if (state[60] > 1000) {
					state[70] = 3;
					state[60] = 0;
				}
				break;
			// Hit reaction for 500 ms: the victim's portrait changes and speaks.
			case 2:
				state[65] = -1;
				if (attacker <= 3) {
					if (state[40] != 3) state[40] = 2;
					wrapText(state[38], 0, 0, "ARGH!");
				} else {
					if (state[21] != 3) state[21] = 2;
					if (target == 1) wrapText(state[18], 1, 0, "OUCH! ");
					if (target == 2) wrapText(state[19], 1, 0, "UGH!");
					if (target == 3) wrapText(state[20], 1, 0, "OUGHF!");
				}
				if (state[60] > 500) {
					state[70] = 3;
					state[60] = 0;
				}
				break;
			// End of turn: states reset, fighters redraw and the next fighter gets the turn.
			case 3:
				state[40] = 0;
				state[21] = 0;
				fighterStates[attacker] = 0;
				if(fighterStates[target]!=3){
					fighterStates[target] = 0;
				}
				state[22] = 0;
				state[57] = 1;
				state[56] = 1;
				state[65] = -1;
				state[66] = 0;
				selectNextAction();
				state[70] = 0;
				state[63] = 0;
				break;
		}
		// Phase timer in ms.
		state[60] += state[3] >> 3;
	}

	/**
	 * Passes the turn: crew go 1 to the crew count, then bandits from 4, then back to crew 1. For
	 * a crew member it sets heal or attack mode and lays out that member's menu.
	 */
	public static final void selectNextAction() {
		// After the last crew member the bandits act.
		if (state[59] == state[51]) {
			state[59] = 4;
			state[21] = 0;
			wrapText(state[18], 1, 0, "COME ON! ");
			return;
		}
		state[59]++;
		state[49] = 0;
		if (state[59] == 1) {
			state[49] = 0;
		}
		// Crew members with the heal flag heal instead of attacking.
		if (state[59] == 2 && ((state[48] & 0xFF) != 0)) {
			state[49] = 1;
		}
		if (state[59] == 3 && ((state[48] >> 8) & 0xFF) != 0) {
			state[49] = 1;
		}
		// After the last bandit the round starts again with the hero.
		if (state[59] - 4 >= state[52]) {
			state[49] = 0;
			state[59] = 1;
		}
		if (state[59] <= 3) { //If before AI selection
			state[47] = 0;
			for (int i = 0; i < menuPositions.length; i++) {
				menuPositions[i] = -1;
			}
			scratch[0] = panels[0][3] + panels[0][5];
			scratch[0] -= sprites[state[18]].getWidth() + 12;
			scratch[1] = panels[0][4] + 4;
			scratch[2] = panels[0][4] + textImages[0].getHeight() + 1;
			state[33] = 0;
			state[32] = 0;
			menuPositions[0] = (scratch[1] << 16) | scratch[0];
			menuPositions[1] = (scratch[2] << 16) | scratch[0];
			// The hero's menu has ATTACK and BRIBE.
			if (state[59] == 1) {
				state[21] = 1;
				wrapText(state[18], 1, 0, "ATTACK%%BRIBE");
				menuLayout = (2 << 16) + 1;
				state[33] = 0;
				state[32] = 0;

			}
			if (state[59] == 2) {
				if (state[49] == 0) {

					wrapText(state[19], 1, 0, "ATTACK");
				} else {
					wrapText(state[19], 1, 0, "HEAL");
				}
				menuLayout = (1 << 16) + 1;
				// Other crew members get one option.
				menuPositions[1] = -1;
				state[33] = 0;
			}
			if (state[59] == 3) {
				if (state[49] == 0) {

					wrapText(state[20], 1, 0, "ATTACK");
				} else {
					wrapText(state[20], 1, 0, "HEAL");
				}
				menuLayout = (1 << 16) + 1;
				menuPositions[1] = -1;
				state[33] = 0;
			}
			state[31] = 1;
			// The acting crew member's health bar is shown.
			state[58] = state[59];

		}
	}

	/**
	 * Steps through the bribe exchange; updateMenu moves the step on when text pages end and
	 * handles the amount entry at step 5.
	 */
	public static final void runBribeDialog() {
		switch (state[75]) {
			case 1: {
				state[21] = 2;
				wrapText(state[18], 1, 0, "PLEASE! I HAVE MONEY...");
			}
			break;
			case 2: {
				state[22] = 0;
				state[40] = 0;
				wrapText(state[38], 0, 0, "HAW HAW HAW! COWARD! SHOW ME WHAT YOU'VE GOT...");
			}
			break;
			case 3: {
				wrapText(state[18], 1, 0, "I HAVE...");
			}
			break;
			case 4: {
				wrapText(-1, 1, 0, "PRESS UP OR DOWN TO ADJUST THE AMOUNT AND PRESS THE JOYSTICK TO OFFER IT.");
			}
			break;
			case 5: {
				// Shows the money and current offer.
				scratch[0] = gameData[4] & 0xFFFFF;
				wrapText(-1, 1, 0, "YOU HAVE $" + scratch[0] + "%%OFFER $" + state[76]);
			}
			break;
			case 6: {
				state[22] = 0;
				scratch[3] = 0;
				// The price is the bandits' remaining health times type plus one: two type 1
				// bandits with 15 health each ask 30 * 2 = $60.
				for (int cc = 0; cc < state[52]; cc++) {
					scratch[3] += fighterHealth[4 + cc];
				}
				scratch[3] *= state[50] + 1;
				state[77] = scratch[3];
				if (state[76] >= state[77]) {
					forceRewrap = true;
					wrapText(state[38], 0, 0, "HAHA! RUN YOU COWARD...");
					wrapText(state[38], 0, 0, "HAHA! LAUF DAVON ANGSTHASE...");
				} else {
					wrapText(state[38], 0, 0, "DO YOU TAKE ME FOR A FOOL?!");
				}
			}
			break;
			case 7: {
				if (state[76] >= state[77]) {
					state[75] = 8;
				} else {
					state[75] = 9;
				}
				// The offered amount has already been taken from the money by updateMenu.
				state[76] = 0;
			}
			break;
			case 8: {
				state[75] = 0;
				state[47] = 0;
				state[33] = 0;
				// Accepted: state[74] 2 ends the fight.
				state[74] = 2;
			}
			break;
			case 9: {
				// Refused: the turn goes to the bandits.
				state[59] = 4;
				state[75] = 0;
				state[47] = 0;
				state[33] = 0;

			}
			break;
		}
	}

	/**
	 * Records key presses as flags for the game thread; ignored during fades.
	 */
	public final void keyPressed(int key)
	{
		if ((fadingOut) || (fading)) {
			return;
		}
		anyKeyDown = 1;
		// Codes -6 and -7 are taken as the fire and back keys.
		if (key == -6) {
			fireKey = 1;
			return;
		}
		if (key == -7) {
			backKey = 1;
			return;
		}
		switch (getGameAction(key))
		{
			case UP:
				upKey = 1;
				return;
			case LEFT:
				leftKey = 1;
				return;
			case RIGHT:
				rightKey = 1;
				return;
			case DOWN:
				downKey = 1;
				return;
			case FIRE:
				fireKey = 1;
				return;
			case GAME_A:
				return;
			case GAME_B:
				return;
			case GAME_C:
				return;
		}
	}

	/**
	 * Clears the flag of a released key and anyKeyDown.
	 */
	public final void keyReleased(int key)
	{
		anyKeyDown = 0;
		if (key == -6) {
			fireKey = 0;
			return;
		}
		if (key == -7) {
			backKey = 0;
			return;
		}
		switch (getGameAction(key))
		{
			case UP:
				upKey = 0;
				return;
			case LEFT:
				leftKey= 0;
				return;
			case RIGHT:
				rightKey = 0;
				return;
			case DOWN:
				downKey = 0;
				return;
			case FIRE:
				fireKey = 0;
				return;
		}
	}

	/**
	 * Reads the save from the "western" store: record 1 the hero type, records 2-6 gameData, then
	 * 18 state values and 5 bounty towns, 29 records in the order saveGame writes them.
	 */
	public static final void loadGame() {
		int indx = 1;
		openRecordStore("western");
		gameData = new int[5];
		heroType = (byte)Integer.parseInt(readRecord(indx));
		indx++;
		for (int cx = 0; cx < 5; cx++) {
			gameData[cx] = Integer.parseInt(readRecord(indx));
			indx++;
		}
		int indices[] = {114, 115, 9, 96, 101, 102, 103, 94, 95, 118, 119, 120, 121, 122, 123, 124, 138, 139};
		for(int cx=0; cx < indices.length; cx++){
			state[indices[cx]] = Integer.parseInt(readRecord(indx));
			indx++;
		}
		for(int cx = 0; cx < 5; cx++){
			bountyTargets[cx] = Integer.parseInt(readRecord(indx));
			indx++;
		}
		// An active hunt shows again in the game menu.
		if(state[96] != -1){
			bountyPosted = true;
		}

		closeRecordStore();
		// Derived values are rebuilt: crew count, current and selected town, and its current-town
		// bit.
		state[51] = gameData[0] >> 27;
		state[8] = state[9];
		state[10] = state[9];
		townMarkers[state[9]] = townMarkers[state[9]] | (0x02000000);
	}

	/**
	 * Writes the save: the SAVING box is drawn first, then the store is deleted and rewritten so
	 * record ids start at 1 in the order loadGame expects.
	 */
	public final void saveGame() {
		saving = true;
		paint(graphics);
		flushGraphics();
		try
		{
			RecordStore.deleteRecordStore("western");
		}
		catch (RecordStoreException localRecordStoreException)
		{
		}
		openRecordStore("western");
		addRecord(Integer.toString(heroType));
		for (byte b = 0; b < 5; b++) {
			addRecord(Integer.toString(gameData[b]));
		}
		int indices[] = {114, 115, 9, 96, 101, 102, 103, 94, 95, 118, 119, 120, 121, 122, 123, 124, 138, 139};
		for(int cx=0; cx < indices.length; cx++){
			addRecord(Integer.toString(state[indices[cx]]));
		}
		for (int cx = 0; cx < 5; cx++) {
			addRecord(Integer.toString(bountyTargets[cx]));
		}
		closeRecordStore();
		saving = false;
	}

	/**
	 * Grows a panel one frame towards the packed size, centred on the packed destination, and sets
	 * phase 2 once it has settled for three frames.
	 */
	public static final void openPanel(int destination,int packedSize,int panel) {
		if (panels[panel][2] == 0) {
			panels[panel][2] = 1;
		}
		switch (panels[panel][2]) {
			case 1:
				// Width excludes 8 pixels of border, and each frame grows by a quarter of the size
				// scaled by frame time: at 50 ms (state[3] 400) a 164-pixel panel grows 41 *
				// 1.5625 = 64 pixels.
				scratch[0] = (packedSize & 0xFFFF) - 8;
				scratch[1] = packedSize >> 16;
				scratch[2] = (scratch[0] >> 2) << 13;
				scratch[3] = (scratch[1] >> 2) << 13;
				scratch[2] = multiplyFixed(scratch[2], state[3]<<5) >> 13;
				scratch[3] = multiplyFixed(scratch[3], state[3]<<5) >> 13;
				if ((panels[panel][5] < scratch[0] - scratch[2])) {
					panels[panel][5] += scratch[2];
				} else {
					panels[panel][5] = scratch[0];
				}
				if ((panels[panel][6] < scratch[1] - scratch[3])) {
					panels[panel][6] += scratch[3];
				} else {
					panels[panel][6] = scratch[1];
				}
				// The destination x is shifted 4 pixels for the left border.
				scratch[4] = (destination & 0xFFFF) + 4;
				scratch[5] = destination >> 16;
				scratch[6] = (scratch[0] - panels[panel][5]) >> 1;
				scratch[7] = (scratch[1] - panels[panel][6]) >> 1;
				panels[panel][3] = scratch[4] + scratch[6];
				panels[panel][4] = scratch[5] + scratch[7];
				// The panel counts a frame each time it sits at its destination.
				if ((panels[panel][3] <= scratch[4]) && (panels[panel][4] <= scratch[5] + 1)) {
					panels[panel][3] = scratch[4];
					panels[panel][4] = scratch[5];
					panels[panel][1] += 1;
				}
				if(panels[panel][1]>2){
					panels[panel][2] = 2;
				}
			break;
		}
	}

	/**
	 * Shrinks a closing panel (phase 3) each frame and sets phase 4 once it has stayed at 8 by 8
	 * for a frame; any other call stores its size for a later close.
	 */
	public static final void closePanel( int panel ) {

		if( panels[ panel ][ 2 ] == 3 ) {

			// Shrink speed uses the size saved when the panel was last seen open.
			scratch[ 0 ] = ( panels[ panel ][ 0 ] & 0xffff ) - 8;
			scratch[ 1 ] = panels[ panel ][ 0 ] >> 16;

			scratch[ 2 ] = ( scratch[ 0 ] >> 2 ) << 13;
			scratch[ 3 ] = ( scratch[ 1 ] >> 2 ) << 13;
			scratch[ 2 ] = multiplyFixed( scratch[ 2 ], state[ 3 ] << 5 ) >> 13;
			scratch[ 3 ] = multiplyFixed( scratch[ 3 ], state[ 3 ] << 5 ) >> 13;

			if( panels[ panel ][ 5 ] - scratch[ 2 ] > 8 ) {

				panels[ panel ][ 5 ] -= scratch[ 2 ];
				panels[ panel ][ 3 ] += scratch[ 2 ] >> 1;
			}
			else {
				panels[ panel ][ 5 ] = 8;
			}

			if( panels[ panel ][ 6 ] - scratch[ 3 ] > 8 ) {

				panels[ panel ][ 6 ] -= scratch[ 3 ];
				panels[ panel ][ 4 ] += scratch[ 3 ] >> 1;
			}
			else {
				panels[ panel ][ 6 ] = 8;
			}

			if( panels[ panel ][ 5 ] <= 8 && panels[ panel ][ 6 ] <= 8 ) {
				panels[ panel ][ 1 ]++;
			}

			if( panels[ panel ][ 1 ] > 1 ) {

				panels[ panel ][ 2 ] = 4;
				panels[ panel ][ 6 ] =
				panels[ panel ][ 5 ] =
				panels[ panel ][ 3 ] = 0;
				panels[ panel ][ 1 ] = 0;
			}

			// Closing the bottom panel on the map redraws map rows 5-7 and the town dots behind
			// it.
			if( panel == 0 ) {
				state[ 6 ] |= 0xe0;
				state[ 16 ] = 1;
				state[ 8 ] = state[ 9 ];
				state[ 7 ] = 224;
			}

			// Closing a building panel redraws the town and bottom panel.
			if( state[ 157 ] >= 6 && state[ 157 ] <= 10 ) {

				if( panel == 2 ) {

					state[ 79 ] = 254;
					panels[ 0 ][ 2 ] = 5;
				}
			}
		}
		else {

			// Saving the open size is what gives the next close its speed.
			panels[ panel ][ 1 ] = 0;
			panels[ panel ][ 0 ] = panels[ panel ][ 5 ] |
									  ( panels[ panel ][ 6 ] << 16 );
		}
	} 

	/**
	 * Moves the dialog to its next page and returns the lines per page, or resets the text
	 * position and returns 0 when the last page is shown.
	 */
	public static final int computeScrollStep() {

		scratch[ 0 ] = panels[ 0 ][ 6 ] / ( textImages[ 0 ].getHeight() + 2 );

		// Pages are a panel height of lines: a 40-pixel panel with 10-pixel lines shows 4.
		if( state[ 29 ] + scratch[ 0 ] < state[ 28 ] ) {

			state[ 29 ] += scratch[ 0 ];
			state[ 27 ] = 1;

			// Phase 5 redraws the panel with the new page.
			panels[ 0 ][ 2 ] = 5;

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
							final int portraitRight,
							final int panel,
							final String text ) {

		// Only an open panel (phase 2) takes text.
		if( panels[ panel ][ 2 ] != 2 ) {
			return;
		}

		state[ 23 ] = 1;

		// A new portrait redraws the panel.
		if( state[ 24 ] != portrait ) {
			state[ 24 ] = portrait;
			state[ 25 ] = portraitRight;
			state[ 26 ] = 1;

			panels[ panel ][ 2 ] = 5;
		}

		// New text is recognised by length, so same-length text needs forceRewrap.
		if( ! ( text.length() == textBuffer.length() ) || forceRewrap ) {

			forceRewrap = false;

			panels[ panel ][ 2 ] = 5;

			state[ 27 ] = panel + 1;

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

			// The portrait width, minus 4, is taken off the line width.
			if( state[ 24 ] > -1 ) {

				scratch[ 2 ] = sprites[ state[ 24 ] ].getWidth() - 4;
			}
			else {
				scratch[ 2 ] = 0;
			}

			scratch[ 0 ] = panels[ panel ][ 5 ] - scratch[ 2 ];
			scratch[ 1 ] = panels[ panel ][ 6 ];
			scratch[ 2 ] =
			scratch[ 3 ] =
			scratch[ 4 ] = 0;

			// Lines hold at most 32 characters.
			final char chars[] = new char[ 32 ];

			boolean												skipNext = false;
			boolean													end = false;
			boolean													newLine = false;
			try {
				for( int pos = 0; pos < textBuffer.length(); pos++ ) {

					// The character after a break (space or the second '%') is skipped.
					if( skipNext && ! end ) {
						pos++;
						skipNext = false;
					}

					// '%' forces a line break, so "ENTER.%%LEAVE." gives the two lines "ENTER."
					// and "LEAVE.".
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

					// When the line is full, the text ends or a break is met, the line is stored.
					if( scratch[ 5 ] >= scratch[ 0 ] || end || newLine ) {

						// A full line backs up to the last space so words are not split.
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

						skipNext = true;
						newLine = false;
					}
				}
			}
			catch( final ArrayIndexOutOfBoundsException e ) {
			}

			// Line count for paging and drawing.
			state[ 28 ] = scratch[ 2 ];
		}
	}

	/**
	 * Applies direction keys to the selection, wrapping over the cursor list, handles battle
	 * target and bribe input, clears the direction keys and returns 1 when fire was pressed.
	 */
	public static final int updateMenu() {

		// A changed selection redraws the cursor; in the fight it also cycles the taunt, and at
		// the fight prompt it changes the hero's face.
		if( state[ 33 ] != state[ 32 ] ) {

			state[ 31 ] = 1;

			if( WesternCanvas.battleState == 5 ) {

				scratch[ 0 ] = 0;

				for( int k = 4; k <= 6; k++ ) {

					if( fighterStates[ k ] != 3 ) {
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

		scratch[ 0 ] = menuLayout & 0xffff;
		scratch[ 1 ] = menuLayout >> 16;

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

				if( rightKey != 0 ) {
					state[ 33 ]++;
				}

				if( leftKey != 0 ) {
					state[ 33 ]--;
				}
			}
		}

		// Town: left and right move between buildings, down jumps to LEAVE TOWN and up from there
		// goes to the saloon.
		if( state[ 157 ] == 5 ) {

			if( rightKey != 0 ) {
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

		// In the store the column gives buy or sell; without a wagon trading is off.
		if( state[ 157 ] == 6 ) {
			tradeMode = ( state[ 33 ] & 1 ) == 0 ? 0 : 1;

			if( ( ( ( gameData[ 4 ] >> 20 ) - 1 ) ) < 0 ) {
				tradeMode = -1;
			}
		}

		// The list length is the number of entries before the first -1.
		scratch[ 2 ] = 0;
		for( int k = 0; k < menuPositions.length && ! ( menuPositions[ k ] == -1 ); k++ ) {
			scratch[ 2 ]++;
		}

		/*
		 * Limit selection
		 */
		if( state[ 33 ] < 0 ) {
			// Moving past either end wraps around.
			state[ 33 ] = scratch[ 2 ] - 1;
		}

		if( state[ 33 ] > scratch[ 2 ] - 1 ) {
			state[ 33 ] = 0;
		}

		/*
		 * Set to 1 when the keys are kept for the nested call below
		 */
		scratch[ 3 ] = 0;

		// Target choice: the selection maps to the fighter index, in the order the cursor
		// positions were laid out.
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

				// A downed bandit under the cursor moves the selection on, by pressing down and
				// calling this method again with the keys kept.
				if( fighterStates[ state[ 71 ] ] == 3 && state[ 52 ] > 1 ) {

					if( downKey == 0 && upKey == 0 && rightKey == 0 && leftKey == 0 ) {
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

		// Bribe: text pages advance the dialog step, and at step 5 up and down change the offer in
		// steps of $10 between 0 and the money held.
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

					forceRewrap = true;
				}

				if( downKey != 0 &&
					state[ 76 ] > 0 ) {

					state[ 76 ] -= 10;

					if( state[ 76 ] < 0 ) {
						state[ 76 ] = 0;
					}

					forceRewrap = true;
				}

				// Fire takes the offer from the money and moves on.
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

		// Keys are cleared except while the nested call still needs them.
		if( scratch[ 3 ] == 0 ) {

			anyKeyDown =
			rightKey =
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

	/**
	 * Slides the button strip up from below the screen one pixel per call and then holds it;
	 * returns 1 while showing and 0 after 1500 ms, when callers set state[132] to -1.
	 */
	public static final int updateSlide( final int slideMask ) {

		if( state[ 132 ] == -1 ) {
			return 0;
		}

		state[ 133 ] = slideMask;

		// state[132] 0 starts the strip below the bottom edge; state[131] is its y.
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

	/**
	 * Loads amount images named key_src... into the sprites table from state[153] on and returns
	 * the first index. Each PNG is assembled from the group's shared header chunks, the image's
	 * own data and a fixed trailer; decoded images are cached by name.
	 */
	public static final int loadImages(
							final String key,
							final int src,
							final int amount ) {

		if( ihdrData == null ) {

			ihdrData = new byte[ 50 ];
			plteData = new byte[ 256 ];
			trnsData = new byte[ 128 ];
			imageBuffer = new byte[ 2000 ];
		}

		// The returned start index lets screens address the group.
		final int start = state[ 153 ];
		int offset = 0;
		int chunkLen = -1;

		boolean								first = true;

		chunkLoader.readEntry(
				(  key + ".ihdr" ),
				(byte) 0,
				first );

		// Chunk contents are copied out because the loader reuses its buffer for each read.
		ihdrLength = PakLoader.resultLength;
		System.arraycopy(
				PakLoader.entryBuffer,
				0,
				ihdrData,
				0,
				ihdrLength );
		offset += ihdrLength;

		chunkLoader.readEntry(
				( key + ".plte" ),
				(byte) 1,
				false );

		plteLength = PakLoader.resultLength;
		System.arraycopy(
				PakLoader.entryBuffer,
				0,
				plteData,
				0,
				plteLength );
		offset += plteLength;

		// The transparency chunk is optional; -1 means absent.
		chunkLen =
		chunkLoader.readEntry(
				( key + ".trns" ),
				(byte) 3,
				false );

		trnsLength = 0;
		if( chunkLen != -1 ) {

			trnsLength = PakLoader.resultLength;
			System.arraycopy(
					PakLoader.entryBuffer,
					0,
					trnsData,
					0,
					trnsLength );
			offset += trnsLength;
		}

		for( int k = src; k < ( src + amount ); k++  ) {

			// A cached image skips reading and decoding.
			sprites[ state[ 153 ] ] = (Image) imageCache.get( key + "_" + k );

			if( sprites[ state[ 153 ] ] == null ) {

				chunkLoader.readEntry(
						( key + "_" + k ),
						(byte) 2,
						first );

				// Groups within the first 10 indexes pass first only with the first image read.
				if( amount < 10 &&
					src < 10 &&
					( src + amount ) < 10 ) {

					first = false;
				}

				// Header chunks plus the data plus the 12-byte trailer.
				imageLength = offset + PakLoader.resultLength + 12;

				/*
				 * IHDR
				 */
				int pos = 0x0;
				System.arraycopy(
						ihdrData,
						0,
						imageBuffer,
						pos,
						ihdrLength );
				pos += ihdrLength;

				/*
				 * PLTE
				 */
				System.arraycopy(
						plteData,
						0,
						imageBuffer,
						pos,
						plteLength );
				pos += plteLength;

				/*
				 * TRNS
				 */
				if( trnsLength != 0 ) {
					System.arraycopy(
							trnsData,
							0,
							imageBuffer,
							pos,
							trnsLength );
					pos += trnsLength;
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
				for( int j = 0; j < iendChunk.length; j++ ) {
					imageBuffer[ pos + j ] = (byte) iendChunk[ j ];
				}

				sprites[ state[ 153 ] ] = Image.createImage(
												imageBuffer,
												0,
												imageLength );

				// Images under the key "menu" are not cached.
				if( key != "menu" ) {
					imageCache.put( ( key + "_" + k ), sprites[ state[ 153 ] ] );
				}
			}

			// Each image takes the next sprite index, cached or not.
			state[ 153 ]++;
		}

		System.gc();
		return start;
	}

	/**
	 * Loads glyphLen font glyphs into textImages from index 0, assembling each PNG like loadImages
	 * but in a new array per glyph.
	 */
	public static final void loadFontGlyphs(
							final String filename,
							final int startFrame,
							final int glyphLen ) {

		if( textImages == null ) {
			 textImages = new Image[ glyphLen ];
		}

		int 					headerLength = 0;
		int 								chunkLen = 0;

		chunkLoader.readEntry(
				( filename + ".ihdr" ),
				(byte) 0,
				true );

		byte[] ihdr = new byte[ PakLoader.resultLength ];
		System.arraycopy(
				PakLoader.entryBuffer,
				0,
				ihdr,
				0,
				ihdr.length );
		headerLength += ihdr.length;

		chunkLoader.readEntry(
				( filename + ".plte" ),
				(byte) 1,
				false );

		byte[] plte = new byte[ PakLoader.resultLength ];
		System.arraycopy(
				PakLoader.entryBuffer,
				0,
				plte,
				0,
				plte.length );
		headerLength += plte.length;

		chunkLen =
		chunkLoader.readEntry(
				( filename + ".trns" ),
				(byte) 3,
				false );

		byte[] trns = null;
		if( chunkLen != -1 ) {

			trns = new byte[ PakLoader.resultLength ];
			System.arraycopy(
					PakLoader.entryBuffer,
					0,
					trns,
					0,
					trns.length );
			headerLength += trns.length;
		}

		int off = 0;
		int slot = 0;

		for( int i = startFrame; i < ( startFrame + glyphLen ); i++ ) {

			chunkLoader.readEntry(
					( filename + "_" + i ),
					(byte) 2,
					true );

			final byte[] png = new byte[
																	headerLength +
								PakLoader.resultLength +
								12 ];

			/*
			 * IHDR
			 */
			off = 0x0;
			System.arraycopy(
					ihdr,
					0,
					png,
					off,
					ihdr.length );
			off += ihdr.length;

			/*
			 * PLTE
			 */
			System.arraycopy(
					plte,
					0,
					png,
					off,
					plte.length );
			off += plte.length;

			/*
			 * TRNS
			 */
			if( trns != null ) {
				System.arraycopy(
						trns,
						0,
						png,
						off,
						trns.length );
				off += trns.length;
			}

			/*
			 * IDAT
			 */
			System.arraycopy(
					PakLoader.entryBuffer,
					0,
					png,
					off,
					PakLoader.resultLength );
			off += PakLoader.resultLength;

			/*
			 * IEND
			 */
			for( int j = 0; j < iendChunk.length; j++ ) {
				png[ off + j ] = (byte) iendChunk[ j ];
			}

			textImages[ slot ] = Image.createImage(
									png,
									0,
									png.length );

			slot++;
		}

		System.gc();
	}

	/**
	 * Measures the first length characters of chars: 'I', '!' and apostrophe count 2 pixels
	 * narrower, so "HI!" measures three widths minus 4.
	 */
	public static final int measureChars(
							final char[] chars,
							final int 	 offset,
							final int    length ) {

		int width = 0;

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

	/**
	 * Like measureChars, but the space also counts as narrow.
	 */
	public static final int measureText( final String text ) {

		int width = 0;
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

	/**
	 * Draws a char array through drawText.
	 */
	public static final void drawChars(
							final char[] chars,
							final int 	offsetX,
							final int 	offsetY,
							final Graphics g ) {

		drawText( new String( chars ), offsetX, offsetY, g );

		System.gc();
	}

	/**
	 * Draws text with the font: letters are glyphs 0-25, '.' 26, ',' 27, '?' 28, '!' 29,
	 * apostrophe 30, digits and '$' use the numeral images. 'I' and space take 2 pixels less, '!'
	 * and apostrophe 1.
	 */
	public static final void drawText(
								final String text,
								final int offsetX,
								final int offsetY,
								final Graphics g ) {

		int charWidth = 0;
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

			// Digits become -10 to -1, then drawNumber gets the digit again by adding 10.
			if( ch >= '0' && ch <= '9' ) {
				ch -= '0' + 10;
			}

			if( ch <= 30 && ch >= 0 ) {
				g.drawImage(
						textImages[ ch ],
						offsetX + ofs,
						offsetY,
						Graphics.TOP | Graphics.LEFT );
			}

			if( ch == -19790415 ) {
				drawNumber( -19790415, offsetX + ofs, offsetY, 0, g );
			}

			// Negative values above the marker are digits.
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

	/**
	 * Opens or creates the store and returns false if it has no records; callers use this to tell
	 * a first run or a missing save.
	 */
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

	/**
	 * Appends data as a new record and returns its id, or -1 on failure.
	 */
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

	/**
	 * Returns record index (ids start at 1) as text.
	 */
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

		// Multiplies two values with 13 fractional bits through a long: 1.5 (12288) times 2.0
		// (16384) gives 24576, 3.0.
		if( ix == 0 || iy == 0 ) {
			return 0;
		}

		operandA = ix;
		operandB = iy;

		fixedResult = (int) ( ( operandA * operandB ) >> 13) ;

		return fixedResult;
	}

	/**
	 * Divides with 13 fractional bits: 1 (8192) divided by 2 (16384) gives 4096, 0.5. A zero
	 * divisor returns the largest value with the dividend's sign.
	 */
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
		operandB = iy;

		fixedResult = (int) ( ( operandA << 13 ) / operandB );

		return fixedResult;
	}

	/**
	 * Approximates the distance of (ix, iy) as about 0.96 of the larger plus 0.40 of the smaller,
	 * using shifts: (3, 4) gives (984 + 306) >> 8 = 5.
	 */
	public static final int roughLength(
						int ix,
						int iy ) {

		int min;
		int max;

		if( ix < 0 ) {
				 ix = -ix;
		}

		if( iy < 0 ) {
			iy = -iy;
		}

		if( ix < iy ) {
			min = ix;
			max = iy;
		}
		else {
			min = iy;
			max = ix;
		}

		return ( ( ( max << 8 ) + ( max << 3 ) - ( max << 4 ) - ( max << 1 ) + ( min << 7 ) - ( min << 5 ) + ( min << 3 ) - ( min << 1 ) ) >> 8 );
	}

}
