package com.talbezo.game;

import com.ixtenor.rentero.PakLoader;
import com.ixtenor.rentero.SoundManager;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class WesternCanvas extends GameCanvas
		implements Runnable {

	static boolean started = false, stopped = true;
	static boolean ready = false;

	public static int frameCounter;

	public static int plteLength, frameCount, tickCount;
	static byte[] tileData, dialogIds, dialogFlags, imageBuffer;

	static Display display;
	public static Graphics graphics;
	static boolean hasSaveGame;
	static RecordStore recordStore;
	static Random random = new Random();
	static byte backKey,
	upKey,
	downKey,
	downKey2,
	currentTown,
	currentTrip,
	anyKeyDown;

	// 12-bit masks, each with a single bit cleared
	static final int[] clearBitMasks = {4094, 4093, 4091, 4087, 4079, 4063, 4031, 3967, 3839, 3583, 3071, 2047};
	// PNG IEND chunk: zero length, "IEND", CRC
	static final short[] pngIendChunk = {0, 0, 0, 0, 73, 69, 78, 68, 174, 66, 96, 130};
	static int[] state;
	static int[] scratch;
	static long frameStart;
	static long frameTime;
	static int elapsedTicks;
	static Image[] tileImages;
	long startTime;
	long pauseTime;
	static boolean redraw;
	static int[][] weaponTable;
	static int[] slotIds;
	static int slotCount;
	boolean keyHandled;
	boolean needsRepaint = true;
	static Image backgroundImage;
	static byte battleTurn;
	static byte battleState;
	static boolean inBattle;
	static byte selectedOption;
	static int[] townPositions;
	static final String[] townNames = {"AMITYVILLE", "BEAVER TOWN", "HOBO TREE", "FORT DESOLATION", "DYNAMITE HOLLOW",
			"SIX GUN FALLS", "REDRUM CITY", "WHISKYVILLE"};
	static int[] townFlags;
	static final String[] taunts = {"GIVE ME YOUR BEST SHOT!", "HAHA!", "OOH, I'M SOOO SCARED!"};
	static byte difficulty = 1;
	static int scrollOffset = 0;
	static boolean menuOpen = false;
	static boolean dialogOpen = false;
	static boolean shopOpen = false;
	static int cursorX;
	static int cursorY;
	static boolean textDone = false;
	static StringBuffer textBuffer;
	static boolean textWrapped;
	static char[][] textLines;
	static int[] lineWidths;
	static int[] baseStats = {0, 100, 100, 100, 10, 15, 20, 20, 30, 0};
	static int[][] enemyStats;
	static final int[] highlightColors = {5219323, 210283};
	static int[] enemyIds;
	static int[] cargoAmounts;
	static final byte[][] animationFrames = {{0, 0}, {0, -1, 0, -1}, {0, 0}, {0, -1, 0, -1}, {0, 1, 0}, {0, 0, 2, 1, 0},
			{0, -1, 0, -1, 0, -1, 0, -1, 1}};
	static final String[] gunNames = {"COLT", "DOUBLE COLT", "MAGNUM", "DUAL MAGNUM", "RIFLE", "SHOTGUN", "GATLING GUN"};
	static final byte[] gunDamage = {4, 6, 8, 12, 15, 20, 25, 7};
	static final String[] buildingNames = {"GENERAL STORE", "SHERIFF'S OFFICE", "SALOON", "GUN SMITH", "STABLE", "LEAVE TOWN"};
	static final byte[] bounceOffsets = {0, 1, 2, 1, 0};
	static int[] questTowns;
	static int[] questRewards;
	static String rumorTown;
	static final String[] rumors = {"I HEARD THERE'S A GOLD RUSH GOING ON IN ",
			"DID YOU HEAR ABOUT THE RAILROAD CONTRUCTION STARTING IN ",
			"I HEAR THE SHERIFF IS HAVING PROBLEMS WITH GANGS IN ", "EVERYONE EXCEPT THE AMISH SEEM TO HAVE LEFT ",
			"THEY'RE GOING TO HOLD A HUGE FESTIVAL IN ", "YOU HAVE TO SEE THE DRINKING CONTEST IN ",
			"THEY HAD TO CANCEL THE RAILROAD CONSTRUCTION IN ", "I HEARD THE MILITARY IS TRADING AMMO FOR FOOD IN "};
	static String passengerName;
	static String packageName;
	static String questText;
	static String statusText;
	static String titleText;
	static final int[] gunPrices = {50, 80, 300, 600, 1000, 2000, 4000};
	static final String[] blankLines = {" ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " "};
	static boolean firstRun = true;
	static final String[] mainMenuItems = {"NEW GAME", "CONTINUE", "SOUND OFF", "HELP", "QUIT"};
	static final String[] monthNames = {"JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC",
			"DEC"};
	static String dateText;
	static final String[] tutorialTexts = {"PRESS ANY KEY TO FORWARD THIS AND ALL OTHER TEXT IN THE GAME. TO NAVIGATE IN THE TOWN PRESS LEFT OR RIGHT ON THE JOYSTICK, AND THEN PRESS THE TOP LEFT KEY TO SELECT ITEMS AND BUILDINGS, AND THE TOP RIGHT KEY TO LEAVE THE BUILDINGS. TO BEGIN WITH, YOU NEED TO BUY A HORSE FROM THE STABLE.",
			"SELECT THE GENERAL STORE AND BUY SOME MEAT, WHICH IS CHEAP HERE.",
			"LEAVE TOWN AND GO TO DYNAMITE HOLLOW, IT MIGHT BE WISE TO STAY ON THE EAST SIDE TO BEGIN WITH. DON'T FORGET TO SAVE THE GAME FROM THE MENU!",
			"SELL THE MEAT IN THE GENERAL STORE, MEAT IS EXPENSIVE HERE SO YOU'LL MAKE A PROFIT.",
			"YOU JUST MADE YOUR FIRST PROFIT! TRADING ROUTES LIKE THIS CAN BE FOUND ALL OVER THE MAP, KEEP A LOOKOUT FOR CHEAP GOODS IN THE STORES. YOU CAN ALSO DELIVER PACKAGES AND PASSENGERS, TALK TO THE PEOPLE IN THE SALOON ABOUT THAT. IF YOU CAN FIGURE OUT WHAT THE BARTENDER IS SAYING, YOU CAN MAKE A LOT OF MONEY. GOOD LUCK AND DON'T FORGET TO SAVE!"};
	static String[] helpTexts = {"PRESS ANY KEY TO FORWARD THIS AND ALL OTHER TEXT IN THE GAME.",
			"IN THE TOWN, USE THE DIRECTIONAL KEYS TO SELECT BUILDINGS AND PRESS THE TOP LEFT KEY TO ENTER THEM. PRESS THE TOP RIGHT KEY TO LEAVE THE BUILDING YOU'RE IN.",
			"THE DIRECTIONAL KEYS ARE ALWAYS USED TO SELECT AN OPTION FROM THE MENU'S IN THE GAME AND THE TOP LEFT KEY IS ALWAYS USED TO ACTIVATE THE SELECTED OPTION.",
			"ON THE WORLD MAP, USE THE DIRECTIONAL KEYS TO SELECT A TOWN, AND PRESS THE TOP RIGHT KEY TO MOVE TO THIS TOWN.",
			"TO ATTACK IN A BATTLE, SELECT ATTACK FROM THE MENU AND THEN THE OPPONENT TO ATTACK. TO ATTEMPT TO RUN AWAY FROM A BATTLE, SELECT BRIBE FROM THE MENU AND FOLLOW THE INSTRUCTIONS.",
			"AFTER SELECTING NEW GAME FROM THE MAIN MENU, FOLLOW THE INSTRUCTIONS GIVEN TO YOU WHEN YOU'RE IN A TOWN FOR THE FIRST TIME, THIS WILL GET YOU STARTED."};
	static final short[] basePrices = {500, 250, 140, 120, 90, 75, 50, 10};
	static short[][] minPrices = {{5000, 14000, 8192, 12500, 8192, 8192, 8192, 8192},
			{8192, 8192, 8192, 8192, 8192, 13000, 1024, 1024}, {4000, 8192, 8192, 13000, 15000, 14500, 12000, 12000},
			{8192, 8192, 100, 18000, 8192, 10000, 11500, 11500}, {8192, 8192, 8192, 8192, 8192, 2000, 14000, 14000},
			{8192, 1500, 2000, 8192, 14000, 13000, 8192, 8192}, {9400, 8192, 8192, 15000, 2000, 11000, 13600, 13600},
			{9000, 10000, 10000, 500, 8192, 8192, 8192, 8192}};
	static short[][] maxPrices = {{6500, 16000, 8192, 13000, 8192, 8192, 8192, 8192},
			{8192, 8192, 8192, 8192, 8192, 16000, 4096, 4096}, {6100, 8192, 8192, 15000, 18000, 16500, 13000, 13000},
			{8192, 8192, 1024, 16000, 8192, 11500, 13500, 13500}, {8192, 8192, 8192, 8192, 8192, 5000, 16000, 16000},
			{8192, 3600, 8192, 8192, 16000, 15000, 8192, 8192}, {10000, 8192, 8192, 16000, 4000, 14000, 15000, 15000},
			{12000, 12000, 12000, 2024, 8192, 8192, 8192, 8192}};
	static short[] buyPrices = {700, 500, 200, 120, 90, 75, 50, 10};
	static short[] sellPrices = {500, 250, 140, 120, 90, 75, 50, 10};
	static StringBuffer logBuffer;
	static String playerName;
	static String lastMessage;
	static int[] goodsStock;
	// masks clearing one 4-bit nibble of an int
	static final int[] clearNibbleMasks = {-16, -241, -3841, -61441, -983041, -15728641, -251658241, 268435455};
	// masks selecting one 4-bit nibble of an int
	static final int[] nibbleMasks = {15, 240, 3840, 61440, 983040, 15728640, 251658240, -268435456};
	static final int[] horseSpeeds = {2, 6, 12, 16};
	static final int[] horsePrices = {160, 2000, 4800, 8000};
	static final int[] horseSellPrices = {65, 1200, 2100, 3900};
	static final String[] goodsNames = {"GOLD", "DYNAMITE", "AMMO", "WHISKY", "MINING EQ.", "TOOLS", "MEAT", "POTATOES"};
	static final int[][] goodsAvailability = {{48003, 48003, 36803, 65538, 65538, 16387, 16387, 16387},
			{48000, 48000, 36802, 65538, 65538, 16384, 16384, 16387},
			{48003, 48000, 36802, 65536, 65536, 16385, 16384, 16387},
			{48000, 48000, 65538, 65538, 65538, 16385, 16384, 16384},
			{48000, 48000, 65538, 65538, 65538, 16385, 16384, 16384},
			{36801, 36801, 36801, 36800, 36801, 25603, 25603, 25603},
			{36800, 36800, 36800, 36801, 36801, 25600, 25600, 25600},
			{36800, 36800, 36800, 36800, 36800, 25600, 25600, 25600}};
	
	public WesternCanvas(GameMIDlet midlet, Display display) {
		super(false);
		WesternCanvas.display = display;
		WesternCanvas.midlet = midlet;

		chunkLoader = new PakLoader(this);
		engine = new SoundManager();

		sprites = new Image[256];
		
		state = new int[160];
		scratch = new int[16];
		cargoAmounts = new int[8];
		
		state[157] = 12;
		state[155] = 12;
		
		townPositions = new int[8];
		
		// town map coordinates, packed as x | y << 16; scratch[0] is the vertical offset
		scratch[0] = 0;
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
		int scale = fixedDiv(1441792, 1048576);
		for (int town = 0; town < 8; town++) {
			int x = (scratch[town + 1] & 0xffff) << 13;
			int y = scratch[town + 1] >> 16 << 13;
			int scaledX = fixedMul(x, scale) >> 13;
			int scaledY = fixedMul(y, scale) >> 13;
			int top = scaledY + scratch[0];
			townPositions[town] = scaledX | top << 12;
		}
		
		textBuffer = new StringBuffer();
		logBuffer = new StringBuffer();
		
		slotIds = new int[16];
		for (int slot = 0; slot < slotIds.length; slot++) {
			slotIds[slot] = -1;
		}
		
		state[31] = 1;
		state[32] = 0;
		
		weaponTable = new int[3][7];
		dateText = new String();
		
		state[94] = -1;

		lastMessage = new String();
		
	}

	protected final void showNotify() {
		if (!started && !stopped) startGame();
	}

	public final void startGame() {
		if (started) return;
		
		display.setCurrent(this);
		this.setFullScreenMode(true);
		graphics = getGraphics();
		
		if (gameThread == null) {
			gameThread = new Thread(this);
			gameThread.start();
		}
		
		started = true;
		
		if (SoundManager.soundEnabled) {
			if (state[157] == 0 || state[157] == 1 || state[157] == 15 || state[157] == 13) { engine.play("/title", -1); return; }
			if (state[157] >= 5 && state[157] <= 10) { engine.play("/town", -1); return; }
			if (state[157] == 3 && battleState >= 4) { engine.play("/fight", -1); return; }
			if (state[157] == 2 || (state[157] == 3 && battleState < 4)) { engine.play("/map", -1); return; }
			if (state[157] == 11) {
				if (state[156] == 2) engine.play("/map", -1);
				if (state[156] == 5) engine.play("/town", -1);
				return;
			}
		}
		stopped = false;
		
	}

	protected final void hideNotify() {
		pauseGame();
	}

	public final void pauseGame() {
		if (!started) return;
		engine.stop();
		started = false;
		
		if (!ready) {
			Alert alert = new Alert("Paused", "Paused...", null, null);
			alert.setTimeout(Alert.FOREVER);
			alert.setType(AlertType.CONFIRMATION);
			display.setCurrent(alert);
		}
	}

	volatile Thread gameThread = null;
	static GameMIDlet midlet;

	static PakLoader chunkLoader;
	static int remainingSize, totalSize;
	static Hashtable imageCache = new Hashtable();
	static SoundManager engine;
	static Image sprites[];
	static boolean alerting;

}
