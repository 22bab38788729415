package com.rentero.western;

import com.rentero.PakReader;
import com.rentero.MusicPlayer;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * Core game canvas for the "Western" game.
 *
 * <p>This class extends {@link GameCanvas} and implements {@link Runnable} to provide
 * the main game loop. It holds the shared game state, the resource reader, the music
 * player and the data tables for towns, goods, weapons and texts.
 *
 * @see GameMIDlet
 * @see MusicPlayer
 */
public final class WesternCanvas extends GameCanvas implements Runnable {

	// ---------------------------------------------------------------
	// Game lifecycle / temporal state
	// ---------------------------------------------------------------

	/** True while the game is running; set by {@link #start()}, cleared by {@link #pause()}. */
	static boolean started = false;

	/**
	 * While true, {@link #showNotify()} does not call {@link #start()}.
	 * Cleared at the end of {@link #start()}.
	 */
	static boolean initialized = true;

	/** When set, {@link #pause()} shows no "Paused" alert. */
	static boolean busy2 = false;

	public static int gold;

	public static int playerDay;

	public static int frameCounter;

	public static int elapsedFrames;

	// ---------------------------------------------------------------
	// Resources / graphics / audio
	// ---------------------------------------------------------------

	static byte[] chunkData;

	static byte[] frameData;

	static byte[] chunkBuffer;

	static byte[] levelData;

	/** Cached reference to the global {@link Display} instance. */
	static Display display;

	/** Graphics of this canvas's off-screen buffer, taken in {@link #start()}. */
	public static Graphics graphics;

	/** 128 x 160 off-screen image. */
	static Image backBuffer;

	static boolean hasSaveGame;

	static RecordStore recordStore;

	/** Shared random number generator. */
	static Random random = new Random();

	// ---------------------------------------------------------------
	// Input state
	// ---------------------------------------------------------------

	static byte backKey;

	static byte backPressed;

	static byte cursorX;

	static byte cursorY;

	static byte downKey;

	static byte confirmPressed;

	static byte actionKey;

	/** Masks that each clear one of the low 12 bits. */
	static final int[] bitMasks = {
		0xFFE, 0xFFD, 0xFFB, 0xFF7, 0xFEF, 0xDF,
		0xFBF, 0xF7F, 0xEFF, 0xDFF, 0xBFF, 0x7FF
	};

	/** PNG IEND chunk: zero length, chunk type and CRC. */
	static final short[] iendChunk = {
		0, 0, 0, 0, 73, 69, 78, 68,
		174, 66, 96, 130
	};

	// ---------------------------------------------------------------
	// Core state machines & primitives
	// ---------------------------------------------------------------

	/** Game state slots; slot 157 holds the current state. */
	static int[] state;

	/** Scratch buffer (16 slots). */
	static int[] tmp;

	static long fixedA;

	static long fixedB;

	static int fixedResult;

	/** Parent MIDlet. */
	static GameMIDlet midlet;

	/** Main game-loop thread, started in {@link #start()}. */
	volatile Thread gameThread = null;

	/** Resource reader. */
	static PakReader controller;

	static int offsetX;

	static int offsetY;

	/** Music player. */
	static MusicPlayer music;

	// ---------------------------------------------------------------
	// UI / text rendering images
	// ---------------------------------------------------------------

	static Image[] digitImages;

	static Image[] fontImages;

	long frameStartTime;

	long frameTime;

	// ---------------------------------------------------------------
	// Fading / transitions / battle state
	// ---------------------------------------------------------------

	static boolean fadingOut;

	static boolean fading;

	/** 3 x 7 grid of values. */
	static int[][] gridValues;

	// ---------------------------------------------------------------
	// Menu / selection state
	// ---------------------------------------------------------------

	/** 16 slots, initialised to -1. */
	static int[] buttonPositions;

	static int menuFlags;

	boolean busy;

	boolean firstLoad = true;

	static Image logo;

	static byte buyMode;

	/** Battle phase; from 4 on, the fight music is chosen on resume. */
	static byte battleState;

	static boolean skipReload;

	static byte mapLevel;

	/** Eight values unpacked from {@link #tmp} in the constructor. */
	static int[] lookupTable;

	/** Town names. */
	static final String[] townNames = {
		"AMITYVILLE", "BEAVER TOWN", "HOBO TREE", "FORT DESOLATION", "DYNAMITE HOLLOW",
		"SIX GUN FALLS", "REDRUM CITY", "WHISKYVILLE"
	};

	static int[] dotPositions;

	// ---------------------------------------------------------------
	// Global settings / persistence settings
	// ---------------------------------------------------------------

	/** Taunt lines. */
	static final String[] battleTaunts = {
		"GIVE ME YOUR BEST SHOT!",
		"HAHA!", "OOH, I'M SOOO SCARED!"
	};

	static byte difficulty = 1;

	static int lastLocation = 0;

	static boolean dirty = false;

	static boolean helpOpen = false;

	static boolean bountyActive = false;

	static int bankMode;

	static int cursorRow;

	static boolean bountyImagesLoaded = false;

	// ---------------------------------------------------------------
	// Text / UI buffers
	// ---------------------------------------------------------------

	static StringBuffer messageBuffer;

	static boolean fled;

	static char[][] pageLines;

	static int[] enemyHealth;

	// ---------------------------------------------------------------
	// Game data tables
	// ---------------------------------------------------------------

	static int[] costTable = {
		0, 100, 100, 100, 10, 15,
		20, 20, 30, 0
	};

	static int[][] dustPattern;

	static final int[] fadeColors = {
		0x4FA3FB, 0x03356B
	};

	static int[] cargo;

	static int[] cargoCounts;

	static final byte[][] animFrames2 = {
		{0, 0}, {0, -1, 0, -1}, {0, 0}, {0, -1, 0, -1}, {0, 1, 0}, {0, 0, 2, 1, 0}, {0, -1, 0, -1, 0, -1, 0, -1, 1}
	};

	/** Weapon names. */
	static final String[] weaponNames = {
		"COLT", "DOUBLE COLT", "MAGNUM",
		"DUAL MAGNUM", "RIFLE", "SHOTGUN", "GATLING GUN"
	};

	static final byte[] weaponDamage = {
		4, 6, 8, 12,
		15, 20, 25, 7
	};

	/** Town menu entries. */
	static final String[] buildingNames = {
		"GENERAL STORE", "SHERIFF'S OFFICE", "SALOON", "GUN SMITH", "STABLE", "LEAVE TOWN"
	};

	static final byte[] animFrames = {0, 1, 2, 1, 0};

	static int[] animTimers;

	static int[] bountyTownIndex;

	static String newsText;

	/** Rumor openings; each ends where a town name follows. */
	static final String[] rumorLines = {
		"I HEARD THERE'S A GOLD RUSH GOING ON IN ",
		"DID YOU HEAR ABOUT THE RAILROAD CONTRUCTION STARTING IN ",
		"I HEAR THE SHERIFF IS HAVING PROBLEMS WITH GANGS IN ",
		"EVERYONE EXCEPT THE AMISH SEEM TO HAVE LEFT ",
		"THEY'RE GOING TO HOLD A HUGE FESTIVAL IN ", "YOU HAVE TO SEE THE DRINKING CONTEST IN ",
		"THEY HAD TO CANCEL THE RAILROAD CONSTRUCTION IN ",
		"I HEARD THE MILITARY IS TRADING AMMO FOR FOOD IN "
	};

	static String currentText;

	static String hireDefaultText;

	static String dialogText;

	static String helpText;

	static String packageText;

	/** Gun prices, one per weapon. */
	static final int[] gunPrices = {
		50, 80, 300, 600, 1000, 2000, 4000
	};

	/** Sixteen blank lines. */
	static final String[] blankLines = {
		" ", " ", " ", " ", " ", " ", " ", " ",
		" ", " ", " ", " ", " ", " ", " ", " "
	};

	static boolean menuAvailable = true;

	/** Main menu option labels. */
	static final String[] mainMenuItems = {
		"NEW GAME", "CONTINUE", "SOUND OFF", "HELP", "QUIT"
	};

	/** Abbreviated month names. */
	static final String[] monthNames = {
		"JAN", "FEB", "MAR", "APR", "MAY",
		"JUN", "JUL", "AUG", "SEP", "OCT",
		"NOV", "DEC", "DEC"
	};

	static String dateText;

	/** Tutorial pages. */
	static final String[] tutorialPages = {
		"PRESS ANY KEY TO FORWARD THIS AND ALL OTHER TEXT IN THE GAME. TO NAVIGATE IN THE TOWN PRESS LEFT OR RIGHT ON THE JOYSTICK, AND THEN PRESS THE TOP LEFT KEY TO SELECT ITEMS AND BUILDINGS, AND THE TOP RIGHT KEY TO LEAVE THE BUILDINGS. TO BEGIN WITH, YOU NEED TO BUY A HORSE FROM THE STABLE.",
		"SELECT THE GENERAL STORE AND BUY SOME MEAT, WHICH IS CHEAP HERE.",
		"LEAVE TOWN AND GO TO DYNAMITE HOLLOW, IT MIGHT BE WISE TO STAY ON THE EAST SIDE TO BEGIN WITH. DON'T FORGET TO SAVE THE GAME FROM THE MENU!",
		"SELL THE MEAT IN THE GENERAL STORE, MEAT IS EXPENSIVE HERE SO YOU'LL MAKE A PROFIT.",
		"YOU JUST MADE YOUR FIRST PROFIT! TRADING ROUTES LIKE THIS CAN BE FOUND ALL OVER THE MAP, KEEP A LOOKOUT FOR CHEAP GOODS IN THE STORES. YOU CAN ALSO DELIVER PACKAGES AND PASSENGERS, TALK TO THE PEOPLE IN THE SALOON ABOUT THAT. IF YOU CAN FIGURE OUT WHAT THE BARTENDER IS SAYING, YOU CAN MAKE A LOT OF MONEY. GOOD LUCK AND DON'T FORGET TO SAVE!"
	};

	/** Help-menu pages. */
	static String[] helpPages = {
		"PRESS ANY KEY TO FORWARD THIS AND ALL OTHER TEXT IN THE GAME.",
		"IN THE TOWN, USE THE DIRECTIONAL KEYS TO SELECT BUILDINGS AND PRESS THE TOP LEFT KEY TO ENTER THEM. PRESS THE TOP RIGHT KEY TO LEAVE THE BUILDING YOU'RE IN.",
		"THE DIRECTIONAL KEYS ARE ALWAYS USED TO SELECT AN OPTION FROM THE MENU'S IN THE GAME AND THE TOP LEFT KEY IS ALWAYS USED TO ACTIVATE THE SELECTED OPTION.",
		"ON THE WORLD MAP, USE THE DIRECTIONAL KEYS TO SELECT A TOWN, AND PRESS THE TOP RIGHT KEY TO MOVE TO THIS TOWN.",
		"TO ATTACK IN A BATTLE, SELECT ATTACK FROM THE MENU AND THEN THE OPPONENT TO ATTACK. TO ATTEMPT TO RUN AWAY FROM A BATTLE, SELECT BRIBE FROM THE MENU AND FOLLOW THE INSTRUCTIONS.",
		"AFTER SELECTING NEW GAME FROM THE MAIN MENU, FOLLOW THE INSTRUCTIONS GIVEN TO YOU WHEN YOU'RE IN A TOWN FOR THE FIRST TIME, THIS WILL GET YOU STARTED."
	};

	static final short[] baseDistances = {
		500, 250, 140, 120, 90, 75, 50, 10
	};

	static short[][] tableHigh = {
		{0x1388, 0x36B0, 0x2000, 0x30D4, 0x2000, 0x2000, 0x2000, 0x2000},
		{0x2000, 0x2000, 0x2000, 0x2000, 0x2000, 0x32C8, 0x0400, 0x0400},
		{0x0FA0, 0x2000, 0x2000, 0x32C8, 0x3A98, 0x38A4, 0x2EE0, 0x2EE0},
		{0x2000, 0x2000, 0x0064, 0x4650, 0x2000, 0x2710, 0x2CEC, 0x2CEC},
		{0x2000, 0x2000, 0x2000, 0x2000, 0x2000, 0x07D0, 0x36B0, 0x36B0},
		{0x2000, 0x05DC, 0x07D0, 0x2000, 0x36B0, 0x32C8, 0x2000, 0x2000},
		{0x24B8, 0x2000, 0x2000, 0x3A98, 0x07D0, 0x2AF8, 0x3520, 0x3520},
		{0x2328, 0x2710, 0x2710, 0x01F4, 0x2000, 0x2000, 0x2000, 0x2000}
	};

	static short[][] tableLow = {
		{0x1964, 0x3E80, 0x2000, 0x32C8, 0x2000, 0x2000, 0x2000, 0x2000},
		{0x2000, 0x2000, 0x2000, 0x2000, 0x2000, 0x3E80, 0x1000, 0x1000},
		{0x17D4, 0x2000, 0x2000, 0x3A98, 0x4650, 0x4074, 0x32C8, 0x32C8},
		{0x2000, 0x2000, 0x0400, 0x3E80, 0x2000, 0x2CEC, 0x34BC, 0x34BC},
		{0x2000, 0x2000, 0x2000, 0x2000, 0x2000, 0x1388, 0x3E80, 0x3E80},
		{0x2000, 0x0E10, 0x2000, 0x2000, 0x3E80, 0x3A98, 0x2000, 0x2000},
		{0x2710, 0x2000, 0x2000, 0x3E80, 0x0FA0, 0x36B0, 0x3A98, 0x3A98},
		{0x2EE0, 0x2EE0, 0x2EE0, 0x07E8, 0x2000, 0x2000, 0x2000, 0x2000}
	};

	static short[] cargoCost = {
		700, 500, 200, 120,
		90, 75, 50, 10
	};

	static short[] buyPrices = {
		500, 250, 140, 120,
		90, 75, 50, 10
	};

	static StringBuffer numberBuffer;

	static String numberText;

	static String mailMessage;

	static int[] cargoPrices;

	/** Masks that each clear one 4-bit nibble. */
	static final int[] clearMasks = {
		0xFFFFFFF0, 0xFFFFFF0F, 0xFFFFF0FF, 0xFFFF0FFF,
		0xFFF0FFFF, 0xFF0FFFFF,
		0xF0FFFFFF, 0x0FFFFFFF
	};

	/** Masks that each keep one 4-bit nibble. */
	static final int[] nibbleMasks = {
		15, 240, 3840, 61440,
		983040, 15728640, 251658240, -268435456
	};

	static final int[] capacities = {2, 6, 12, 16};

	static final int[] cargoPricesTable = {160, 2000, 4800, 8000};

	static final int[] cargoDiscounts = {65, 1200, 2100, 3900};

	/** Names of the eight goods. */
	static final String[] goodsNames = {
		"GOLD", "DYNAMITE", "AMMO",
		"WHISKY", "MINING EQ.", "TOOLS", "MEAT", "POTATOES"
	};

	static final int[][] goodsTable = {
		{0xBB83, 0xBB83, 0x8FC3, 0x10002, 0x10002, 0x4003, 0x4003, 0x4003},
		{0xBB80, 0xBB80, 0x8FC2, 0x10002, 0x10002, 0x4000, 0x4000, 0x4003},
		{0xBB83, 0xBB80, 0x8FC2, 0x10000, 0x10000, 0x4001, 0x4000, 0x4003},
		{0xBB80, 0xBB80, 0x10002, 0x10002, 0x10002, 0x4001, 0x4000, 0x4000},
		{0xBB80, 0xBB80, 0x10002, 0x10002, 0x10002, 0x4001, 0x4000, 0x4000},
		{0x8FC1, 0x8FC1, 0x8FC1, 0x8FC0, 0x8FC1, 0x6403, 0x6403, 0x6403},
		{0x8FC0, 0x8FC0, 0x8FC0, 0x8FC1, 0x8FC1, 0x6400, 0x6400, 0x6400},
		{0x8FC0, 0x8FC0, 0x8FC0, 0x8FC0, 0x8FC0, 0x6400, 0x6400, 0x6400}
	};
    public WesternCanvas(GameMIDlet gameMIDlet, Display display) {
        super(false);

        WesternCanvas.display = display;
        WesternCanvas.midlet = gameMIDlet;
        controller = new PakReader(this);
        music = new MusicPlayer();


        backBuffer = Image.createImage(128, 160);
        digitImages = new Image[128];
        state = new int[160];
        tmp = new int[16];
        cargoCounts = new int[8];
        state[157] = 12; // select game state to initialize in
        state[155] = 12;
        lookupTable = new int[8];

        // Eight packed (high << 16) | low pairs, unpacked into lookupTable below.
        tmp[0] = 0;
        tmp[0] = 0x10; // offset added to the high part
        tmp[0x1] = 0x1a0016;
        tmp[0x2] = 0x190064;
        tmp[0x3] = 0x290040;
        tmp[0x4] = 0x450011;
        tmp[0x5] = 0x42006a;
        tmp[0x6] = 0x4f0033;
        tmp[0x7] = 0x6e005f;
        tmp[0x8] = 0x710021;

        int multiplier;
        int unusedLow;
        int unusedHigh;

        multiplier = fixedDiv(0x100000, 0x100000);
        unusedLow = 0;
        unusedHigh = 0;

        for (int index = 0; index < 8; ++index) {
            int low = (tmp[1 + index] & 0xFFFF) << 13;
            int high = (tmp[1 + index] >> 16) << 13;
            int temp = fixedMul(low, multiplier) >> 13;
            int temp2 = fixedMul(high, multiplier) >> 13;
            int value = temp | (temp2 + tmp[0]) << 12;

            lookupTable[0 + index] = value;
        }

        messageBuffer = new StringBuffer();
        numberBuffer = new StringBuffer();

        buttonPositions = new int[16];
        for (int index = 0; index < buttonPositions.length; ++index) {
            buttonPositions[index] = -1;
        }
        state[31] = 1;
        state[32] = 0;

        gridValues = new int[3][7];
        dateText = new String();
        state[94] = -1;
        mailMessage = new String();
    }

    /**
     * Called each time the canvas becomes visible.
     * Resumes the game if it was previously paused.
     */
    @Override
    protected final void showNotify() {
        if (!started && !initialized) {
            start();
        }
    }

    public final void start() {
        if (started) {
            return;
        }

        display.setCurrent(this);

        this.setFullScreenMode(true);

        graphics = this.getGraphics();

        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }

        started = true;

        // Resume the music that fits the current state.
        if (MusicPlayer.enabled) {
            switch (state[157]) {
                case 0:
                case 1:
                case 15:
                case 13: {
                    music.playMidi("/title", -1);
                    return;
                }

                case 5: case 6: case 7: case 8: case 9: case 10: {
                    music.playMidi("/town", -1);
                    return;
                }

                case 3: {
                    if (battleState < 4) {
                        music.playMidi("/map", -1);
                    } else {
                        music.playMidi("/fight", -1);
                    }
                    return;
                }

                case 2: {
                    music.playMidi("/map", -1);
                    return;
                }

                case 11:
                    if (state[156] == 2) {
                        music.playMidi("/map", -1);
                        return;
                    } else if (state[156] == 5) {
                        music.playMidi("/town", -1);
                        return;
                    } else {
                        return;
                    }

            } // end switch
        } // end if music enabled

        initialized = false;
    }

    /**
     * Called each time the canvas becomes hidden.
     * Pauses the game.
     */
    @Override
    protected final void hideNotify() {
        pause();
    }

    /**
     * Suspends the game and stops the music until the game is resumed.
     * Also displays a "Paused" alert unless {@link #busy2} is set.
     */
    public final void pause() {
        if (!started) {
            return;
        }

        music.stopMusic();

        started = false;

        if (!busy2) {
            final Alert alert = new Alert("Paused", "Paused...",
                    null,
                    null);

            alert.setTimeout(Alert.FOREVER);
            alert.setType(AlertType.CONFIRMATION);
            Display.getDisplay(midlet).setCurrent(alert);
        }
    }

}
