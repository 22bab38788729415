/*
 * Runs a trading and gunfight game on a 128 by 160 off-screen image. One thread loops forever: it
 * advances a mode machine, paints and pads each frame to about 50 ms. All game data lives in
 * static fields, above all the int array state. In it, slot 157 is the current mode, 155 the
 * requested next mode, 156 the previous mode and 154 the phase within a mode (0 enter, 1 update, 2
 * leave). Update code sets flags that paint reads to redraw only what changed, then clears. Key
 * handlers set byte flags that update code consumes and zeroes.
 */
package com.rentero.western;

import com.rentero.PakReader;
import com.rentero.MusicPlayer;
import java.io.IOException;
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

	/** True while the game is running; set by {@link #start()}, cleared by {@link #pause()}. */
	static boolean started = false;

	/**
	 * While true, {@link #showNotify()} does not call {@link #start()}.
	 * Cleared by {@link #start()}.
	 */
	static boolean neverStarted = true;

	/** When set, {@link #pause()} shows no "Paused" alert. */
	static boolean quitting = false;

	/**
	 * Byte count of the IHDR entry last read by loadFrames; it is also the offset at which the
	 * palette is copied into each assembled image.
	 */
	public static int ihdrLength;

	/**
	 * Byte count of the PLTE entry last read by loadFrames; added to ihdrLength it gives the
	 * offset of the tRNS or data chunk.
	 */
	public static int plteLength;

	/**
	 * Byte count of the tRNS entry last read by loadFrames, or 0 when the pack has no such entry,
	 * in which case that chunk is left out of every frame of the call.
	 */
	public static int trnsLength;

	/**
	 * Total length of the last image assembled by loadFrames: the three header entries, the
	 * frame's data entry and the 12-byte end chunk.
	 */
	public static int pngLength;

	/**
	 * Keeps the IHDR bytes for all frames of one loadFrames call; allocated once with 50 bytes
	 * together with the other three buffers, so an entry must fit in that size.
	 */
	static byte[] ihdrData;

	/**
	 * PLTE bytes kept between the frames of one loadFrames call, 256 bytes long.
	 */
	static byte[] plteData;

	/**
	 * tRNS bytes kept between the frames of one loadFrames call, 128 bytes long.
	 */
	static byte[] trnsData;

	/**
	 * Scratch area of 2000 bytes in which loadFrames assembles each frame before decoding it, so
	 * every assembled frame must fit in it.
	 */
	static byte[] imageBuffer;

	/** Cached reference to the global {@link Display} instance. */
	static Display display;

	/** Graphics of this canvas's off-screen buffer, taken in {@link #start()}. */
	public static Graphics graphics;

	/** 128 x 160 off-screen image. */
	static Image backBuffer;

	/**
	 * Set by the main menu when the save store already has records; while it is false, stepping
	 * left or right in the main menu hops over the CONTINUE entry.
	 */
	static boolean hasSaveGame;

	/**
	 * The one record store opened by openStore; saveRecord and readRecord work on it and
	 * closeStore closes it, so callers open and close one store at a time.
	 */
	static RecordStore recordStore;

	/** Shared random number generator. */
	static Random random = new Random();

	/**
	 * Back flag: keyPressed sets it for raw key code -4, keyReleased clears it, and mode code
	 * zeroes it once it has acted, so one press acts once.
	 */
	static byte backKey;

	/**
	 * Direction flags like this one are set by keyPressed, cleared by keyReleased, and zeroed by
	 * updateMenu or the mode code after each use so a held key moves only one step.
	 */
	static byte upKey;

	static byte downKey;

	static byte leftKey;

	static byte rightKey;

	/**
	 * Confirm flag, set by raw key code -1 or the FIRE game action; updateMenu turns it into a
	 * return value of 1 and clears it.
	 */
	static byte confirmPressed;

	/**
	 * Set by any key press while no fade runs; text pages use it to step to the next page, and
	 * handlers zero it to take the press.
	 */
	static byte anyKeyDown;

	/** Masks that each clear one of the low 12 bits. */
	static final int[] bitMasks = {
		0xFFE, 0xFFD, 0xFFB, 0xFF7, 0xFEF, 0xFDF,
		0xFBF, 0xF7F, 0xEFF, 0xDFF, 0xBFF, 0x7FF
	};

	/** PNG IEND chunk: zero length, chunk type and CRC. */
	static final short[] iendChunk = {
		0, 0, 0, 0, 73, 69, 78, 68,
		174, 66, 96, 130
	};

	/** Game state slots; slot 157 holds the current state. */
	static int[] state;

	/** Scratch buffer (16 slots). */
	static int[] tmp;

	/**
	 * Long copies of the operands of fixedMul and fixedDiv, so the product or the shifted dividend
	 * is formed in 64 bits before the result is narrowed to int.
	 */
	static long fixedA;

	/**
	 * Second operand of the last fixedMul or fixedDiv, kept as a long for the same reason.
	 */
	static long fixedB;

	/**
	 * Result of the last fixedMul or fixedDiv after narrowing to int.
	 */
	static int fixedResult;

	/** Parent MIDlet. */
	static GameMIDlet midlet;

	/** Main game-loop thread, started in {@link #start()}. */
	volatile Thread gameThread = null;

	/** Resource reader. */
	static PakReader pakReader;

	/**
	 * First sprite slot loaded for the current scene; with frameEnd it marks the slot range that
	 * is nulled, and counted off state[153], when the scene is left.
	 */
	static int frameStart;

	/**
	 * One past the last sprite slot loaded for the current scene.
	 */
	static int frameEnd;

	/** Music player. */
	static MusicPlayer music;

	/**
	 * All loaded images in 128 slots. state[153] is the next free slot, so loadFrames hands out
	 * consecutive indices; each unload loop lowers state[153] by the slots it nulls.
	 */
	static Image[] sprites;

	/**
	 * Font glyphs from loadGlyphs: letters A to Z at 0 to 25, then full stop, comma, question
	 * mark, exclamation mark and apostrophe at 26 to 30. Text code takes every glyph to have glyph
	 * 0's width and height.
	 */
	static Image[] fontImages;

	/**
	 * System time when the current frame's update began; run measures the frame from it.
	 */
	long frameStartTime;

	/**
	 * Milliseconds taken by the current frame's update and paint; run sleeps for the rest of 50
	 * ms.
	 */
	long frameTime;

	/**
	 * While set, paint draws black bars from top and bottom that shrink by state[36] each frame,
	 * revealing the scene, and clears the flag once state[158] reaches 0. keyPressed ignores keys
	 * meanwhile.
	 */
	static boolean fadingOut;

	/**
	 * While set, paint grows black bars from top and bottom by state[36] each frame until they
	 * meet at 80 pixels, then clears it; town and ending code wait on it before switching scenes.
	 */
	static boolean fading;

	/** 3 x 7 grid of values. */
	static int[][] panels;

	/** 16 slots, initialised to -1. */
	static int[] buttonPositions;

	/**
	 * Menu grid packed as rows << 16 | columns. updateMenu moves the selection by the column count
	 * for up or down and by one for left or right; 131073 is two rows of one column, 524290 eight
	 * rows of two.
	 */
	static int menuLayout;

	/**
	 * Flag whose meaning depends on the mode: whether the farewell panel was opened on the map,
	 * whether a slot scan found nothing more to free, or whether the doctor's heal was paid for.
	 */
	boolean busy;

	/**
	 * True until the main menu's first entry has loaded the pointer, map dot, slot, panel border
	 * and button images, which stay loaded afterwards.
	 */
	boolean firstLoad = true;

	/**
	 * Splash image, loaded by mode 12 when the game starts and dropped once it has shown for 500
	 * ms.
	 */
	static Image logo;

	/**
	 * General store sub-phase: 0 trading, 1 showing a mail offer, 2 paying for mail delivered to
	 * this town.
	 */
	static byte mailPhase;

	/** Battle phase; from 4 on, the fight music is chosen on resume. */
	static byte battleState;

	/**
	 * Set when the player continues after a lost fight. The battle's leave phase then does not
	 * write fighter health back, because loadGame has just restored the saved party, and clears
	 * the flag instead.
	 */
	static boolean skipStateSave;

	/**
	 * Phase of the arrival prompt on the map: 0 opens the text panel, 1 offers ENTER or LEAVE, 2
	 * closes the panel and returns to the map.
	 */
	static byte arrivalPhase;

	/** Town map markers, one per town: x | y << 12, bit 24 for the chosen town and bit 25 for the current one. */
	static int[] townMarkers;

	/** Town names. */
	static final String[] townNames = {
		"AMITYVILLE", "BEAVER TOWN", "HOBO TREE", "FORT DESOLATION", "DYNAMITE HOLLOW",
		"SIX GUN FALLS", "REDRUM CITY", "WHISKYVILLE"
	};

	/**
	 * Route dots of the trip in progress, packed as y << 16 | x; run fills state[13] - 1 of them
	 * when a trip starts, and the 44 entries bound the route length.
	 */
	static int[] dotPositions;

	/** Taunt lines. */
	static final String[] battleTaunts = {
		"GIVE ME YOUR BEST SHOT!",
		"HAHA!", "OOH, I'M SOOO SCARED!"
	};

	/**
	 * Chosen hero, stored from the new-game menu: 0 for COWBOY, 1 for COWGIRL. It decides which
	 * portrait and sprite sets are loaded as the hero's and which gunman face the saloon shows.
	 */
	static byte heroType = 1;

	/**
	 * Building selected in town when the game menu opened; the town restores the selection and its
	 * name when the menu closes.
	 */
	static int lastTownChoice = 0;

	/**
	 * Set by paint while any panel has a size, so the slider buttons are drawn again over it;
	 * cleared once they have been drawn.
	 */
	static boolean dirty = false;

	/**
	 * True while saveGame runs; paint then draws SAVING or PLEASE WAIT instead of the scene.
	 */
	static boolean saving = false;

	/**
	 * True while a bounty hunt runs; the game menu then shows the BOUNTY SEEN IN line. loadGame
	 * sets it when the save holds a trail.
	 */
	static boolean bountyActive = false;

	/**
	 * General store action from the selected column: 0 buys for even selections, 1 sells for odd
	 * ones, and -1 when the player owns no wagon, which matches neither branch.
	 */
	static int tradeMode;

	/**
	 * Number of selectable game menu lines at its bottom; the menu adds 4 when it builds its lines
	 * and resets it to 0 when it closes.
	 */
	static int menuItemCount;

	/**
	 * True while the sheriff's poster images are loaded, so leaving the office frees them once and
	 * only when they were loaded.
	 */
	static boolean bountyImagesLoaded = false;

	/**
	 * Text last passed to wrapText. wrapText compares only its length to decide whether to
	 * re-wrap, and several modes compare its length with a known message's to tell which one is
	 * showing.
	 */
	static StringBuffer messageBuffer;

	/**
	 * Makes the next wrapText call re-wrap even when the new text has the same length as the old
	 * one, for example when a bribe amount changes.
	 */
	static boolean forceRewrap;

	/**
	 * Wrapped lines of the current message, at most 16, built by wrapText; paint draws from row
	 * state[29] as many as fit the panel.
	 */
	static char[][] pageLines;

	/**
	 * Current health per fighter: 1 to 3 the party, 4 to 6 the bandits, with slot 0 unused.
	 */
	static int[] fighterHealth;

	/**
	 * Maximum health: 1 to 3 the party members, 4 to 8 one per bandit type chosen by state[50],
	 * and the last entry the bounty target, rerolled to 100 to 227 for each bounty fight.
	 */
	static int[] maxHealth = {
		0, 100, 100, 100, 10, 15,
		20, 20, 30, 0
	};

	/**
	 * Ground tiles of the battle scene, 4 rows of 8. The low nibble picks a desert tile image; any
	 * bit from bit 8 up marks the tile for drawing, and paint strips those bits after drawing it.
	 */
	static int[][] dustPattern;

	/**
	 * Sky fill colour of the battle background, indexed by state[43], which also picks the ground
	 * image set.
	 */
	static final int[] skyColors = {
		0x4FA3FB, 0x03356B
	};

	/**
	 * Per fighter action state: 0 idle, 1 acting, 2 hit, 3 down. Indexed like fighterHealth; the
	 * value is also added to the fighter's sprite index to pick its frame.
	 */
	static int[] fighterStates;

	/**
	 * Battle positions packed as y << 16 | x, indexed like fighterHealth.
	 */
	static int[] fighterPositions;

	/**
	 * Shot animation per weapon: updateUnit steps through a row one entry per 128 ms, each entry
	 * is added to the drawn gunshot frame, and the shot ends when the last entry is reached.
	 */
	static final byte[][] gunshotFrames = {
		{0, 0}, {0, -1, 0, -1}, {0, 0}, {0, -1, 0, -1}, {0, 1, 0}, {0, 0, 2, 1, 0}, {0, -1, 0, -1, 0, -1, 0, -1, 1}
	};

	/** Weapon names. */
	static final String[] weaponNames = {
		"COLT", "DOUBLE COLT", "MAGNUM",
		"DUAL MAGNUM", "RIFLE", "SHOTGUN", "GATLING GUN"
	};

	/**
	 * Base damage per weapon, indexed like weaponNames; entry 7 has no name and is used only by
	 * bandit types 3 and 4.
	 */
	static final byte[] weaponDamage = {
		4, 6, 8, 12,
		15, 20, 25, 7
	};

	/** Town menu entries. */
	static final String[] buildingNames = {
		"GENERAL STORE", "SHERIFF'S OFFICE", "SALOON", "GUN SMITH", "STABLE", "LEAVE TOWN"
	};

	/**
	 * Frame sequence of the town's tail animation, stepped through by animTimers[5].
	 */
	static final byte[] animFrames = {0, 1, 2, 1, 0};

	/**
	 * Town scenery animation: [0] and [1] the smoke position, [2] the smoke phase whose top bits
	 * pick its frame, [3] and [4] the tail position, [5] the tail sequence index and [6] its
	 * timer.
	 */
	static int[] animTimers;

	/**
	 * Bounty trail of up to five towns. The hunt goes to bountyTownIndex[state[96] - 1] next and
	 * state[96] counts down as each is reached; -1 marks an unused entry.
	 */
	static int[] bountyTownIndex;

	/**
	 * Bartender's rumour line, or NO NEWS TODAY when the rumoured town is the current one.
	 */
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

	/**
	 * Gunman's current line: the salary offer, or after the offer page, his weapon and health.
	 */
	static String currentText;

	/**
	 * Gunman's salary offer, rebuilt by createGunmanOffer.
	 */
	static String gunmanOffer;

	/**
	 * Gunman's weapon and health, with a line break between them.
	 */
	static String gunmanStats;

	/**
	 * Traveller's offer, or the payment message once the passengers reach their town.
	 */
	static String passengerMessage;

	/**
	 * Stranger's package offer, or the payment message once the package is delivered.
	 */
	static String packageText;

	/** Gun prices, one per weapon. */
	static final int[] gunPrices = {
		50, 80, 300, 600, 1000, 2000, 4000
	};

	/** The game menu's lines, sixteen blank ones to begin with. */
	static final String[] gameMenuItems = {
		" ", " ", " ", " ", " ", " ", " ", " ",
		" ", " ", " ", " ", " ", " ", " ", " "
	};

	/**
	 * Read on the map and in the game menu before the button slider is shown.
	 */
	static boolean hintsEnabled = true;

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

	/**
	 * Date line drawn on the map strip, rebuilt from state[138] (month) and state[139] (day)
	 * whenever state[140] is set.
	 */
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

	/**
	 * Reference price of each good, indexed like goodsNames; each town scales it by its own
	 * multipliers.
	 */
	static final short[] basePrices = {
		500, 250, 140, 120, 90, 75, 50, 10
	};

	/**
	 * Per town and good, the 13-bit fixed multiplier for the price the store pays when the player
	 * sells, where 0x2000 is 1.0. Town 0 gold: 500 × 0x1388 / 8192 gives 305.
	 */
	static short[][] minPrices = {
		{0x1388, 0x36B0, 0x2000, 0x30D4, 0x2000, 0x2000, 0x2000, 0x2000},
		{0x2000, 0x2000, 0x2000, 0x2000, 0x2000, 0x32C8, 0x0400, 0x0400},
		{0x0FA0, 0x2000, 0x2000, 0x32C8, 0x3A98, 0x38A4, 0x2EE0, 0x2EE0},
		{0x2000, 0x2000, 0x0064, 0x4650, 0x2000, 0x2710, 0x2CEC, 0x2CEC},
		{0x2000, 0x2000, 0x2000, 0x2000, 0x2000, 0x07D0, 0x36B0, 0x36B0},
		{0x2000, 0x05DC, 0x07D0, 0x2000, 0x36B0, 0x32C8, 0x2000, 0x2000},
		{0x24B8, 0x2000, 0x2000, 0x3A98, 0x07D0, 0x2AF8, 0x3520, 0x3520},
		{0x2328, 0x2710, 0x2710, 0x01F4, 0x2000, 0x2000, 0x2000, 0x2000}
	};

	/**
	 * Per town and good, the multiplier for the price the player pays when buying. Town 0 gold:
	 * 500 × 0x1964 / 8192 gives 396, so buying there costs more than selling earns.
	 */
	static short[][] maxPrices = {
		{0x1964, 0x3E80, 0x2000, 0x32C8, 0x2000, 0x2000, 0x2000, 0x2000},
		{0x2000, 0x2000, 0x2000, 0x2000, 0x2000, 0x3E80, 0x1000, 0x1000},
		{0x17D4, 0x2000, 0x2000, 0x3A98, 0x4650, 0x4074, 0x32C8, 0x32C8},
		{0x2000, 0x2000, 0x0400, 0x3E80, 0x2000, 0x2CEC, 0x34BC, 0x34BC},
		{0x2000, 0x2000, 0x2000, 0x2000, 0x2000, 0x1388, 0x3E80, 0x3E80},
		{0x2000, 0x0E10, 0x2000, 0x2000, 0x3E80, 0x3A98, 0x2000, 0x2000},
		{0x2710, 0x2000, 0x2000, 0x3E80, 0x0FA0, 0x36B0, 0x3A98, 0x3A98},
		{0x2EE0, 0x2EE0, 0x2EE0, 0x07E8, 0x2000, 0x2000, 0x2000, 0x2000}
	};

	/**
	 * Prices the player pays in the current town, recomputed on each arrival from basePrices,
	 * maxPrices and any rumour.
	 */
	static short[] buyPrices = {
		700, 500, 200, 120,
		90, 75, 50, 10
	};

	/**
	 * Prices the player receives in the current town, recomputed on each arrival from basePrices,
	 * minPrices and any rumour.
	 */
	static short[] sellPrices = {
		500, 250, 140, 120,
		90, 75, 50, 10
	};

	/**
	 * Reused buffer that drawNumber fills with a number's decimal text.
	 */
	static StringBuffer numberBuffer;

	static String numberText;

	/**
	 * Last dialogue text built in a building, such as a mail offer or bounty message; the
	 * sheriff's office sets it to null until one is chosen.
	 */
	static String lastMessage;

	/**
	 * Five words of saved progress. [0]: bits 0-6 hero health, 9-15 and 17-23 health of members 2
	 * and 3, bits 16 and 25 their heal flags, 27 up party size. [1]: weapon nibbles of members 1
	 * to 3. [2], [3]: sixteen cargo nibbles, 1-8 goods, 9 mail or package, 10 passengers. [4]:
	 * money in bits 0-19, wagon type plus one above.
	 */
	static int[] packedState;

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

	/**
	 * Cargo slots per wagon type; (packedState[4] >> 20) - 1 indexes it, and a field of 0 means no
	 * wagon.
	 */
	static final int[] capacities = {2, 6, 12, 16};

	/**
	 * Stable price of each wagon type.
	 */
	static final int[] wagonPrices = {160, 2000, 4800, 8000};

	/**
	 * Amount credited for the wagon already owned when another type is bought.
	 */
	static final int[] wagonTradeIn = {65, 1200, 2100, 3900};

	/** Names of the eight goods. */
	static final String[] goodsNames = {
		"GOLD", "DYNAMITE", "AMMO",
		"WHISKY", "MINING EQ.", "TOOLS", "MEAT", "POTATOES"
	};

	/**
	 * Map tiles, 8 by 8 of 16 pixels, indexed by a route dot's (y - 2) / 16 and (x - 2) / 16. Bits
	 * 4-16 give the bandit chance per step out of 8192, the low nibble the battle horizon. 0xBB83
	 * gives 3000 / 8192, about 37%, and horizon 3.
	 */
	static final int[][] tileLayout = {
		{0xBB83, 0xBB83, 0x8FC3, 0x10002, 0x10002, 0x4003, 0x4003, 0x4003},
		{0xBB80, 0xBB80, 0x8FC2, 0x10002, 0x10002, 0x4000, 0x4000, 0x4003},
		{0xBB83, 0xBB80, 0x8FC2, 0x10000, 0x10000, 0x4001, 0x4000, 0x4003},
		{0xBB80, 0xBB80, 0x10002, 0x10002, 0x10002, 0x4001, 0x4000, 0x4000},
		{0xBB80, 0xBB80, 0x10002, 0x10002, 0x10002, 0x4001, 0x4000, 0x4000},
		{0x8FC1, 0x8FC1, 0x8FC1, 0x8FC0, 0x8FC1, 0x6403, 0x6403, 0x6403},
		{0x8FC0, 0x8FC0, 0x8FC0, 0x8FC1, 0x8FC1, 0x6400, 0x6400, 0x6400},
		{0x8FC0, 0x8FC0, 0x8FC0, 0x8FC0, 0x8FC0, 0x6400, 0x6400, 0x6400}
	};
    /**
     * Sets up shared objects and state so the first frame shows the logo (mode 12), and unpacks
     * the town markers. The map scale here is 1.0, so town 1 packed as 0x190064 ends at x 100 and
     * y 25 + 16 = 41, stored as x | y << 12.
     */
    public WesternCanvas(GameMIDlet gameMIDlet, Display display) {
        super(false);

        WesternCanvas.display = display;
        WesternCanvas.midlet = gameMIDlet;
        pakReader = new PakReader(this);
        music = new MusicPlayer();


        // Everything is drawn into this fixed 128 by 160 image, which paint copies to the screen
        // at offset (2, 8).
        backBuffer = Image.createImage(128, 160);
        sprites = new Image[128];
        state = new int[160];
        tmp = new int[16];
        fighterPositions = new int[8];
        state[157] = 12; // select game state to initialize in
        // Next mode equal to the current one means no switch is pending.
        state[155] = 12;
        townMarkers = new int[townNames.length];

        // Eight packed (high << 16) | low pairs, unpacked into townMarkers below.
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

        // fixedDiv of 1.0 by 1.0 in 13-bit fixed point gives 8192, a scale of exactly 1.0, so the
        // markers keep the packed pixel values.
        multiplier = fixedDiv(0x100000, 0x100000);

        for (int index = 0; index < townMarkers.length; ++index) {
            // Both halves are shifted into 13-bit fixed point before scaling and shifted back
            // afterwards.
            int low = (tmp[1 + index] & 0xFFFF) << 13;
            int high = (tmp[1 + index] >> 16) << 13;
            int scaledLow = fixedMul(low, multiplier) >> 13;
            int scaledHigh = fixedMul(high, multiplier) >> 13;

            // The high part is the y, moved down by tmp[0] because the map strips are drawn from y
            // 16.
            townMarkers[index] = scaledLow | (scaledHigh + tmp[0]) << 12;
        }

        messageBuffer = new StringBuffer();
        numberBuffer = new StringBuffer();

        buttonPositions = new int[16];
        for (int index = 0; index < buttonPositions.length; ++index) {
            // -1 marks an unused button; updateMenu counts items up to the first -1, so buttons
            // must be filled from index 0 without gaps.
            buttonPositions[index] = -1;
        }
        // state[31] = 1 asks paint to redraw the selection pointer; state[32] is the selection
        // paint last drew, state[33] the current one.
        state[31] = 1;
        state[32] = 0;

        panels = new int[3][7];
        dateText = new String();
        // state[94] is the mail destination; -1 means no mail is held and -2 that an offer was
        // declined in this town.
        state[94] = -1;
        lastMessage = new String();
    }

    /**
     * Called each time the canvas becomes visible.
     * Resumes the game if it was previously paused.
     */
    @Override
    protected final void showNotify() {
        // neverStarted keeps this from starting the loop before the MIDlet first calls start;
        // after a pause, showing the canvas again resumes play.
        if (!started && !neverStarted) {
            start();
        }
    }

    /**
     * Makes the canvas current in full screen, starts the loop thread once, marks the game running
     * and restarts the music that fits the current mode. A second call while running returns at
     * once, and the thread is created only while the field is null, since run idles while paused
     * instead of ending.
     */
    public final void start() {
        if (started) {
            return;
        }

        display.setCurrent(this);

        this.setFullScreenMode(true);

        // The canvas graphics is kept for run, which paints through it each frame.
        graphics = this.getGraphics();

        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }

        started = true;
        neverStarted = false;

        // Resume the music that fits the current state.
        if (MusicPlayer.enabled) {
            // Title music for modes 0, 1, 13 and 15, town music in the town and buildings, map
            // music on the map, and in the game menu the music of the scene it was opened from,
            // which state[156] holds.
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
                    // Until the fight choice is answered the encounter keeps playing map music;
                    // from battleState 4 on it is a fight.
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
     * Also displays a "Paused" alert unless {@link #quitting} is set.
     */
    public final void pause() {
        if (!started) {
            return;
        }

        music.stopMusic();

        started = false;

        // When quitting, no alert is shown, so the MIDlet can close without the Paused screen
        // taking over.
        if (!quitting) {
            final Alert alert = new Alert("Paused", "Paused...",
                    null,
                    null);

            alert.setTimeout(Alert.FOREVER);
            alert.setType(AlertType.CONFIRMATION);
            Display.getDisplay(midlet).setCurrent(alert);
        }
    }


	/** The main game loop. */
	public final void run()
	{
		// Elapsed frame time in milliseconds, scaled by 8
		state[3] = 800;
		// state[3] was seeded with 800, that is 100 ms, so timers have a sensible step before the
		// first frame is measured.
		frameTime = 0L;
		frameStartTime = 0L;

		// Each pass updates the current mode once, paints, then sleeps so a frame lasts at least
		// 50 ms; a mode change written to state[157] takes effect on the next pass.
		while (true)
		{
			// the game stands still while it is paused
			if (!started)
			{
				// Paused: the thread stays alive and polls every 50 ms, so start only flips the
				// flag.
				try
				{
					Thread.sleep(50);
				}
				catch (InterruptedException e)
				{
				}
				continue;
			}
			frameStartTime = System.currentTimeMillis();

			// Mode code leaves through break modeSwitch, so the frame still reaches the paint
			// below; state[154] picks the enter, update or leave phase.
			modeSwitch:
			switch (state[157])
			{
				// Load the permanent resources
				case 0:
				{
					// Loads the party images without a progress bar. heroType decides whose images
					// are the hero's: state[18], 19 and 20 are the three party portraits and 53,
					// 54, 55 their battle sprites, with members 2 and 3 sharing one set.
					PakReader.packPath = "/permanent.pak";
					PakReader.repaintEnabled = false;
					state[159] = 10;

					if (heroType == 0)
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
					pakReader.releasePacks(15);

					// No passengers aboard, so no passenger destination is kept and a new offer
					// will be made in town.
					if (state[121] == 0)
					{
						state[118] = -1;
					}

					passengerMessage = "";

					// No package held, so no delivery town is kept.
					if (state[124] == 0)
					{
						state[122] = -1;
					}

					packageText = "";
					// Fixed screen positions of the town smoke and tail animations; their timers
					// start at zero.
					animTimers = new int[7];
					animTimers[2] = 0;
					animTimers[5] = 0;
					animTimers[6] = 0;
					animTimers[0] = 101;
					animTimers[1] = 16;
					animTimers[3] = 37;
					animTimers[4] = 80;
					// state[107] is the rumour index; -1 asks the saloon to roll a new rumour.
					state[107] = -1;
					// Current and next mode are both set, so the town starts at its enter phase
					// without passing through a leave phase.
					state[157] = state[155] = 5;

					break;
				}

				// Main menu
				case 1:
					switch (state[154])
					{
						// Entering the main menu. Shared images load only on the first entry; the
						// menu background is reloaded unless coming back from help, whose leave
						// phase kept it.
						case 0:
							PakReader.repaintEnabled = true;
							if (firstLoad)
							{
								PakReader.packPath = "/permanent.pak";
								// expectedBytes sets the full width of the loading bar paint draws
								// while packs are read.
								PakReader.expectedBytes = 4300;
								state[30] = loadFrames("pointer", 0, 2);
								state[0] = loadFrames("mapdot", 0, 3);
								state[12] = loadFrames("movedot", 0, 1);
								state[85] = loadFrames("shopico", 0, 11);
								state[84] = loadFrames("slot", 0, 2);
								state[17] = loadFrames("tbtiles", 0, 6);
								state[130] = loadFrames("btns", 0, 3);
								state[92] = loadFrames("smoke", 0, 2);
								state[93] = loadFrames("tail", 0, 3);
								pakReader.releasePacks(15);
								firstLoad = false;
							}
							else
							{
								PakReader.expectedBytes = 2400;
							}
							if (state[156] != 15)
							{
								PakReader.packPath = "/menu.pak";
								state[134] = loadFrames("menu", 0, 8);
								pakReader.releasePacks(15);
							}
							// state[135] bits ask paint to draw the menu strips; 255 draws all
							// eight.
							state[135] = 255;
							state[154] = 1;
							state[156] = 1;
							fadingOut = false;
							state[137] = -1;
							// The save store is only probed: openStore reports whether it holds
							// records, and it is closed at once.
							hasSaveGame = openStore("western");
							closeStore();
							if (hasSaveGame)
							{
								state[136] = 1;
							}
							state[96] = -1;
							// A fresh trail with all five towns unused.
							bountyTownIndex = new int[5];
							for (int ctr = 0; ctr < bountyTownIndex.length; ctr++)
							{
								bountyTownIndex[ctr] = -1;
							}

							break modeSwitch;
						case 1:
							// The button slider shows until its time runs out and is then hidden
							// for the rest of the menu.
							if (updateSlide(1) == 0)
							{
								state[132] = -1;
							}
							if (anyKeyDown != 0)
							{
								anyKeyDown = 0;

								if (leftKey != 0)
								{
									leftKey = 0;

									// Left steps back, hopping over CONTINUE (index 1) when there
									// is no save, and wraps from 0 to QUIT. Without a save, 2 goes
									// to 1, is skipped to 0.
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
									// NEW GAME goes to the introduction, mode 13, through the
									// leave phase.
									case 0:
										state[156] = 0;
										state[155] = 13;
										state[154] = 2;
										break;
									case 1:
										// CONTINUE reads the save, ends any tutorial with
										// state[144] = -1 and loads the party images in mode 0,
										// which then opens the town.
										loadGame();
										state[156] = 0;
										state[144] = -1;
										state[132] = 0;
										state[155] = 0;
										state[154] = 2;
										break;
									case 2:
										// Sound toggle: the options store is deleted and rewritten
										// with a single record, 1 for on and 0 for off, which the
										// logo mode reads on the next start.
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
										// -1 can never equal a selection, so paint redraws the
										// menu label with its new text.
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
										// quitting stops pause from showing its alert while the
										// MIDlet shuts down.
										quitting = true;
										midlet.quit();
										break;
									default:
										break;
								}
								confirmPressed = 0;
							}

							break modeSwitch;
						case 2:
							// Leaving: the eight menu strips are freed unless help is next, then
							// the requested mode starts at phase 0 with the help strips redrawn.
							if (state[155] != 15)
							{
								for (int ctr = state[134]; ctr < state[134] + 8; ctr++)
								{
									sprites[ctr] = null;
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
							// Entering the map: party size comes from bits 27 up of packedState[0]
							// and the members' heal flags from bits 16 and 25 into state[48]; the
							// eight map strips load and are all marked for drawing.
							PakReader.packPath = "/worldmap.pak";
							PakReader.repaintEnabled = true;
							state[51] = packedState[0] >> 27;
							tmp[0] = packedState[0] >> 16 & 1;
							tmp[1] = packedState[0] >> 25 & 1;
							state[48] = tmp[0] | tmp[1] << 8;
							PakReader.expectedBytes = 2800;
							frameStart = state[153];
							state[5] = loadFrames("wmap", 0, 8);
							frameEnd = state[153];
							pakReader.releasePacks(0);
							// Allocated once and reused for every trip.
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
							// While the reveal runs, the fade speed state[36] grows with frame
							// time, and the map strips, markers and route dots are redrawn every
							// frame so they show between the bars.
							if (fadingOut)
							{
								state[36] += state[3] << 3;
								state[6] = 255;
								state[7] = 255;
								state[16] = 1;
								state[140] = 1;
							}
							if (hintsEnabled && updateSlide(257) == 0)
							{
								state[132] = -1;
							}
							// Back opens the game menu through the leave phase.
							if (backKey != 0)
							{
								backKey = 0;
								state[155] = 11;
							}
							// Move the selection to the nearest town in the pressed direction
							if (state[11] == 0 && (upKey == 1 || downKey == 1 || leftKey == 1 || rightKey == 1))
							{
								// Search: every other town on the pressed side is scored by
								// octagonal distance, but only if its offset across the key's axis
								// is under 18 + 4 × pass. The pass count tmp[8] widens that band
								// until a town qualifies or 64 passes end. Pressing right from x
								// 22, a town at x 40 ten pixels lower qualifies in pass 0.
								tmp[0] = townMarkers.length;
								tmp[1] = townMarkers[state[9]] & 0xFFF;
								tmp[2] = townMarkers[state[9]] >> 12 & 0xFFF;
								tmp[5] = 1024;
								tmp[6] = -1;
								boolean done = false;
								tmp[8] = 0;
								while (!done)
								{
									for (int ctr2 = 0; ctr2 < tmp[0]; ctr2++)
									{
										if (ctr2 != state[9])
										{
											tmp[3] = tmp[1] - (townMarkers[ctr2] & 0xFFF);
											tmp[3] = tmp[3] > 0 ? tmp[3] : -tmp[3];
											tmp[4] = tmp[2] - (townMarkers[ctr2] >> 12 & 0xFFF);
											tmp[4] = tmp[4] > 0 ? tmp[4] : -tmp[4];
											if ((leftKey > 0 || rightKey > 0) && ((townMarkers[ctr2] & 0xFFF) < tmp[1] && leftKey > 0 || (townMarkers[ctr2] & 0xFFF) > tmp[1] && rightKey > 0))
											{
												tmp[7] = octagonalDistance(tmp[3], tmp[4]);
												if (tmp[7] < tmp[5] && tmp[4] < 18 + (tmp[8] << 2))
												{
													tmp[5] = tmp[7];
													tmp[6] = ctr2;
													done = true;
												}
											}
											if ((upKey > 0 || downKey > 0) && ((townMarkers[ctr2] >> 12 & 0xFFF) < tmp[2] && upKey > 0 || (townMarkers[ctr2] >> 12 & 0xFFF) > tmp[2] && downKey > 0))
											{
												tmp[7] = octagonalDistance(tmp[3], tmp[4]);
												if (tmp[7] < tmp[5] && tmp[3] < 18 + (tmp[8] << 2))
												{
													tmp[5] = tmp[7];
													tmp[6] = ctr2;
													done = true;
												}
											}
										}
									}
									tmp[8]++;

									if (tmp[8] > 64)
									{
										done = true;
									}
								}
								// A town was found: the old town loses the selected bit 24 but
								// keeps its current-town bit 25, the new one gets bit 24, and the
								// two map strips that held the old name, drawn above its marker,
								// are marked for redraw.
								if (tmp[6] != -1)
								{
									tmp[0] = townMarkers[state[9]] & 0xFFF;
									tmp[1] = townMarkers[state[9]] >> 12 & 0xFFF;
									tmp[2] = townMarkers[state[9]] >> 25;
									townMarkers[state[9]] = tmp[0] | tmp[1] << 12 | tmp[2] << 25;
									townMarkers[tmp[6]] |= 0x1000000;
									state[9] = tmp[6];
									tmp[7] = 16;
									tmp[2] = (tmp[1] - 16 - tmp[7]) / 16;
									tmp[3] = (tmp[1] - tmp[7]) / 16;
									state[6] |= 1 << tmp[2] | 1 << tmp[3];
									state[8] = tmp[6];
									state[7] = 255;
								}
								rightKey = leftKey = downKey = upKey = 0;
							}
							// Confirm on another town starts a trip; on the current town it asks
							// whether to enter it again.
							if (confirmPressed > 0 && state[11] == 0)
							{
								confirmPressed = 0;
								if (state[9] != state[10])
								{
									tmp[0] = townMarkers[state[10]] & 0xFFF;
									tmp[1] = townMarkers[state[10]] >> 12 & 0xFFF;
									tmp[2] = townMarkers[state[9]] & 0xFFF;
									tmp[3] = townMarkers[state[9]] >> 12 & 0xFFF;
									tmp[4] = tmp[2] - tmp[0];
									tmp[5] = tmp[3] - tmp[1];
									// Dots lie every 6 pixels, since fixedMul(0xC000, 1.0) >> 13
									// is 6. A 60-pixel route gives 10 steps, and tmp[4], tmp[5]
									// become the per-step x and y increments as 13-bit fixed
									// fractions.
									int distance = octagonalDistance(tmp[4], tmp[5]);

									int dotSpacing = fixedMul(0xC000, fixedDiv(0x100000, 0x100000)) >> 13;
									state[13] = distance / dotSpacing;
									tmp[0] <<= 13;
									tmp[1] <<= 13;
									tmp[4] = fixedDiv(tmp[4] << 13, state[13] << 13);
									tmp[5] = fixedDiv(tmp[5] << 13, state[13] << 13);

									// Only steps 0 to state[13] - 2 get a dot; the last step is
									// the arrival itself.
									for (int ctr2 = 0; ctr2 < state[13] - 1; ctr2++)
									{
										tmp[0] += tmp[4];
										tmp[1] += tmp[5];
										dotPositions[ctr2] = tmp[0] >> 13 | tmp[1] >> 13 << 16;
									}

									// state[11] is the travel speed: one dot per 1000 / state[11]
									// ms, so 500 ms per dot.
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
								// state[15] collects the frame's milliseconds until the next dot
								// is due.
								state[15] += state[3] >> 3;
								if (state[15] >= 1000 / state[11])
								{
									state[15] = 0;
									state[14]++;
									// Every second step is a day: day 31 rolls over into the next
									// month, and reaching month 12 requests the ending, mode 14.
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
										// Each day costs hired members one contract day. Member 3
										// is checked before member 2; a member whose days run out
										// is removed, and the trip stops for a farewell panel
										// (next mode 4) with that member's portrait.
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
									// The saloon rolls a new rumour on the next visit.
									state[107] = -1;
									// Bandit check: the tile's bits 4-16 under the current dot are
									// compared with a 13-bit random number. On a 0x10002 tile,
									// 0x1000 = 4096 out of 8192 gives an even chance each step.
									tmp[0] = tileLayout[((dotPositions[state[14]] >> 16) - 2) / 16][((dotPositions[state[14]] & 0xFFFF) - 2) / 16] >> 4 & 0x1FFF;
									tmp[1] = random.nextInt() & 0x1FFF;
									if (tmp[1] < tmp[0])
									{
										// All key flags are cleared so no press made while
										// travelling leaks into the encounter.
										backKey = 0;
										confirmPressed = 0;
										rightKey = 0;
										leftKey = 0;
										downKey = 0;
										upKey = 0;
										anyKeyDown = 0;
										state[155] = 3;
										state[132] = -1;
										state[133] = 0;
									}
									// On the last leg of a bounty trail the target is met 1 to 4
									// steps before arrival, and state[102] = 1 marks a bounty
									// fight.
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
								// Arrival: the trip state resets, a bounty trail moves on if this
								// was its next town, the current-town bit moves from the old town
								// to the new one, and the town is requested.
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
									townMarkers[state[9]] |= 0x2000000;
									townMarkers[state[10]] &= 0xFFFFFF;
									state[10] = state[9];
									state[155] = 5;
									for (int ctr2 = 0; ctr2 < buttonPositions.length; ctr2++)
									{
										buttonPositions[ctr2] = -1;
									}
								}
							}
							// A pending mode change sends the map to its leave phase on the next
							// frame.
							if (state[155] != state[157])
							{
								state[154] = 2;
							}

							break modeSwitch;
						case 2:
							// Going to the game menu; there is no break, so the checks below still
							// run this frame.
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
							// Farewell of a member whose contract ended: the panel shows their
							// line until a key closes it, then the map resumes at its update
							// phase.
							if (state[155] == 4)
							{
								tmp[0] = 110;
								tmp[1] = 30;

								if (!busy)
								{
									openPanel((128 - tmp[0] >> 1) | (160 - tmp[1] - 3) << 16, tmp[0] | tmp[1] << 16, 0);
								}
								if (panels[0][2] == 2)
								{
									if (!busy)
									{
										forceRewrap = true;
									}
									busy = true;
									state[22] = 0;
									wrapText(state[113], 1, 0, "MY WORK HERE IS DONE...");
									if (anyKeyDown != 0)
									{
										anyKeyDown = 0;
										panels[0][2] = 3;
									}
								}
								if (busy)
								{
									closePanel(0);
								}
								if (panels[0][2] == 4)
								{
									panels[0][2] = 0;
									state[156] = 2;
									state[157] = 2;
									state[155] = 2;
									state[154] = 1;
								}
							}
							// A town was chosen: the panel asks ENTER or LEAVE before the town
							// loads.
							if (state[155] == 5)
							{
								state[156] = 2;
								switch (arrivalPhase)
								{
									case 0:
										tmp[0] = 110;
										tmp[1] = 30;
										openPanel((128 - tmp[0] >> 1) | (160 - tmp[1] - 3) << 16, tmp[0] | tmp[1] << 16, 0);
										if (panels[0][2] == 2)
										{
											arrivalPhase = 1;
											forceRewrap = true;
										}
										break modeSwitch;
									case 1:
										state[22] = 0;
										wrapText(state[18], 1, 0, "ENTER.%%LEAVE.");
										if (buttonPositions[0] == -1)
										{
											setupChoiceMenu("ENTER.", "LEAVE.");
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
												buttonPositions[0] = -1;
												// Entering frees the eight map strips and starts the
												// covering fade, which the town waits for.
												frameStart = state[5];
												frameEnd = state[5] + 8;
												for (int ctr = frameStart; ctr < frameEnd; ctr++)
												{
													sprites[ctr] = null;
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
												panels[0][2] = 3;
												break modeSwitch;
											}
										}
										closePanel(0);
										break modeSwitch;
									case 2:
										closePanel(0);
										if (panels[0][2] == 4)
										{
											panels[0][2] = 0;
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
							// Ending: every sprite after the button images is freed and all panels
							// are reset before the credits are built.
							if (state[155] == 14)
							{
								for (int ctr2 = state[130] + 3; ctr2 < sprites.length; ctr2++)
								{
									sprites[ctr2] = null;
								}
								System.gc();
								for (int ctr2 = 0; ctr2 < panels.length; ctr2++)
								{
									for (int ctr3 = 0; ctr3 < panels[ctr2].length; ctr3++)
									{
										panels[ctr2][ctr3] = 0;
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
							// Entering an encounter: one of four bandit types is picked at random,
							// type 0 during the tutorial and the bounty's own type on a bounty
							// fight, whose health is rerolled. Only the bandit's portrait is
							// loaded for now.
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
								maxHealth[maxHealth.length - 1] = 100 + (random.nextInt() & 0x7F);
							}
							state[38] = loadFrames("bandits", tmp[0] * 4, 1);
							state[39] = tmp[0];
							state[50] = tmp[0];
							pakReader.releasePacks(0);
							state[22] = 0;
							state[24] = -1;
							state[154]++;
							break modeSwitch;

						case 1:
							// battleState: 0 opens the panel, 1 threat, 2 fight or give up, 3
							// losses or escaped bounty, 4 closing curtain and battle setup, 5
							// fighting, 6 leave, 7 curtain after the fight, 8 game over menu.
							switch (battleState)
							{
								case 0:
									tmp[0] = 110;
									tmp[1] = 30;
									openPanel((128 - tmp[0] >> 1) | (160 - tmp[1] - 3) << 16, tmp[0] | tmp[1] << 16, 0);
									if (panels[0][2] == 2)
									{
										battleState = 1;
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
									if (anyKeyDown != 0)
									{
										// stepScroll returns 0 once the last page has been shown.
										tmp[0] = stepScroll();
										anyKeyDown = 0;
										confirmPressed = 0;
									}
									else
									{
										// Without a key press the threat stays on screen.
										tmp[0] = 1;
									}
									if (tmp[0] == 0)
									{
										battleState = 2;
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
										setupChoiceMenu("FIGHT!", "GIVE IT UP.");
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
											// Panel status 6 asks paint to blank the area below
											// the panel before drawing the fight.
											battleState = 4;
											panels[0][2] = 6;
											break;
										}
										if (state[33] == 1)
										{
											battleState = 3;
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
									}
									if (anyKeyDown != 0 && panels[0][2] == 2)
									{
										tmp[0] = stepScroll();
										if (tmp[0] == 0)
										{
											panels[0][2] = 3;
										}
										anyKeyDown = 0;
										confirmPressed = 0;
										// Giving up costs 1 to 4 goods, each time the first slot
										// holding a value below 9, then any mail or package (9)
										// and all passengers (10). freeSlot repacks the slots, so
										// each scan starts again from slot 0.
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
											// Repeats until a whole scan finds no passenger slot.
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
										else
										{
											// An escaped bounty gets a new trail of towns.
											pickTargetTowns();
										}
									}
									closePanel(0);
									if (panels[0][2] == 4)
									{
										state[154] = 2;
									}
									break;
								case 4:
									state[156] = 2;
									// Closing curtain: state[35] is the width of the black bars
									// from both sides in 13-bit fixed point and state[36] their
									// speed, starting at 10.0 and growing by 2.0 each frame. Once
									// a bar passes 68 pixels the two have met and the battle scene
									// loads.
									if (state[34] == 0)
									{
										state[35] = 0;
										state[36] = 0x14000;
										state[34]++;
										panels[0][2] = 5;
									}
									if (state[34] == 1)
									{
										state[35] += fixedMul(state[3], state[36]);
										state[36] += 0x4000;
										if (state[35] >> 13 > 68)
										{
											state[34] = 3;
										}
									}
									if (state[34] == 3)
									{
										// Setup: the bandit portrait is reloaded with four frames,
										// plus ground, horizon and shot images. state[43], the
										// parity of the route step, picks one of two ground sets
										// and the sky colour; the tile's low nibble picks the
										// horizon, four further on for the second set.
										state[156] = 3;
										sprites[state[38]] = null;
										state[153]--;
										System.gc();
										PakReader.packPath = "/battle.pak";
										PakReader.repaintEnabled = false;
										state[43] = state[14] & 1;
										frameStart = state[153];
										state[41] = loadFrames("desert", state[43] * 4, 4);
										state[42] = loadFrames("horizon", 8 + state[43], 1);
										tmp[1] = tileLayout[((dotPositions[state[14]] >> 16) - 2) / 16][((dotPositions[state[14]] & 0xFFFF) - 2) / 16] & 0xF;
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
										pakReader.releasePacks(0);
										// Row 0 of the ground is tile 0 and rows 1 to 3 random
										// tiles 1 to 3; the top bit marks each tile for drawing.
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
										// The party stands on the right at x 80 and 96 and the
										// bandits on the left at x 32 and 16, in rows 16 pixels
										// apart above the text panel.
										fighterPositions[1] = 80;
										fighterPositions[1] |= 160 - panels[0][6] - 4 - 48 << 16;
										if (state[51] > 1)
										{
											fighterPositions[2] = 96;
											fighterPositions[2] |= 160 - panels[0][6] - 4 - 64 << 16;
											fighterPositions[3] = 96;
											fighterPositions[3] |= 160 - panels[0][6] - 4 - 32 << 16;
										}
										// 1 to 3 bandits, rerolling 4; tiles whose chance field is
										// 0x640 or 0x400 allow at most 2, and a bounty fight has
										// only the target.
										do
										{
											tmp[0] = 1 + (random.nextInt() & 3);
										}
										while (tmp[0] == 4);
										int terrain = tileLayout[((dotPositions[state[14]] >> 16) - 2) / 16][((dotPositions[state[14]] & 0xFFFF) - 2) / 16] >> 4 & 0x1FFF;
										// Shifting back gives the tile's chance bits as they sit
										// in tileLayout: 25600 is 0x6400 and 16384 is 0x4000.
										int terrainClass = terrain << 4;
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
											fighterPositions[ctr2] = 0;
										}
										if (fighterStates == null)
										{
											fighterStates = new int[8];
										}
										for (int ctr2 = 1; ctr2 <= 3; ctr2++)
										{
											fighterStates[ctr2] = 0;
										}
										for (int ctr2 = 4; ctr2 <= 6; ctr2++)
										{
											fighterStates[ctr2] = 3;
										}
										state[73] = 0;
										state[70] = 0;
										state[60] = 0;
										fighterPositions[4] = 32;
										fighterPositions[4] |= 160 - panels[0][6] - 4 - 48 << 16;
										fighterStates[4] = 0;
										if (state[52] > 1)
										{
											fighterPositions[5] = 16;
											fighterPositions[5] |= 160 - panels[0][6] - 4 - 64 << 16;
											fighterStates[5] = 0;
										}
										if (state[52] > 2)
										{
											fighterPositions[6] = 16;
											fighterPositions[6] |= 160 - panels[0][6] - 4 - 32 << 16;
											fighterStates[5] = fighterStates[6] = 0;
										}
										if (fighterHealth == null)
										{
											fighterHealth = new int[8];
										}
										// Party health comes from the packed save word; bandits
										// start at the maximum for their type, the bounty target
										// at its rerolled health.
										fighterHealth[1] = packedState[0] >> 0 & 0x7F;
										fighterHealth[2] = packedState[0] >> 9 & 0x7F;
										fighterHealth[3] = packedState[0] >> 17 & 0x7F;
										for (int ctr2 = 4; ctr2 <= 6; ctr2++)
										{
											fighterHealth[ctr2] = maxHealth[4 + state[50]];
										}
										if (state[102] == 1)
										{
											fighterHealth[4] = maxHealth[maxHealth.length - 1];
										}
										state[59] = 0;
										// state[65] = -2 hides the shot; paint draws it only from
										// -1 up.
										state[65] = -2;
										battleState = 5;
									}
									break;
								case 5:
									if (state[34] == 3)
									{
										// Fight start: black bars at top and bottom of the scene
										// open from half its height, faster each frame.
										state[35] = 160 - panels[0][6] >> 1 << 13;
										state[36] = 0x4000;
										state[34] = 4;
									}
									if (state[34] == 4)
									{
										state[35] -= fixedMul(state[3], state[36]);
										state[36] += 0x4000;
										if (state[35] >> 13 > 0)
										{
											break;
										}
										state[34] = 0;
									}
									// First turn: the hero gets the ATTACK or BRIBE menu, and the
									// hero's health bar is drawn.
									if (buttonPositions[0] == -1 && state[59] == 0)
									{
										state[33] = 0;
										state[32] = 0;
										wrapText(state[18], 1, 0, "ATTACK%%BRIBE");
										setupChoiceMenu("ATTACK", "BRIBE  ");
										state[31] = 1;
										state[58] = 1;
										state[59] = 1;
									}
									// A party member's turn while idle. state[47] is 0 for the
									// action menu, 1 for choosing a target, 2 for the bribe
									// dialogue.
									if (state[59] > 0 && state[59] < 4 && fighterStates[state[59]] == 0)
									{
										tmp[15] = updateMenu();
										// Choosing a target: the chosen bandit taunts while at 10
										// health or more, or mutters below that; a healer's chosen
										// ally calls for help.
										if (state[47] == 1)
										{
											if (state[49] == 0)
											{
												if (fighterHealth[state[71]] >= 10)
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
											// Target confirmed: the member starts acting, and
											// state[73] keeps the bandit choice as the default for
											// the next attack.
											if (tmp[15] != 0)
											{
												if (state[49] != 1)
												{
													state[73] = state[33];
												}
												fighterStates[state[59]] = 1;
												state[56] = 1;
												state[31] = -1;
											}
										}
										// BRIBE starts the bribe dialogue. ATTACK places pointers
										// beside each bandit, or beside the party when the member
										// heals, packed y << 16 | x, with one column of as many
										// rows as targets.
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
														buttonPositions[0] = ((fighterPositions[4] & 0xFFFF) + 16) | ((fighterPositions[4] >> 16) + 3) << 16;
													}
													if (state[52] == 2)
													{
														buttonPositions[0] = ((fighterPositions[5] & 0xFFFF) + 16) | ((fighterPositions[5] >> 16) + 3) << 16;
														buttonPositions[1] = ((fighterPositions[4] & 0xFFFF) + 16) | ((fighterPositions[4] >> 16) + 3) << 16;
													}
													if (state[52] == 3)
													{
														buttonPositions[0] = ((fighterPositions[5] & 0xFFFF) + 16) | ((fighterPositions[5] >> 16) + 3) << 16;
														buttonPositions[1] = ((fighterPositions[4] & 0xFFFF) + 16) | ((fighterPositions[4] >> 16) + 3) << 16;
														buttonPositions[2] = ((fighterPositions[6] & 0xFFFF) + 16) | ((fighterPositions[6] >> 16) + 3) << 16;
													}
													menuLayout = 1 | state[52] << 16;
												}
												if (state[49] == 1)
												{
													state[70] = 1;
													state[60] = 0;
													if (state[51] == 2)
													{
														buttonPositions[0] = ((fighterPositions[2] & 0xFFFF) - 4) | ((fighterPositions[2] >> 16) + 3) << 16;
														buttonPositions[1] = ((fighterPositions[1] & 0xFFFF) - 4) | ((fighterPositions[1] >> 16) + 3) << 16;
													}
													if (state[51] == 3)
													{
														buttonPositions[0] = ((fighterPositions[2] & 0xFFFF) - 4) | ((fighterPositions[2] >> 16) + 3) << 16;
														buttonPositions[1] = ((fighterPositions[1] & 0xFFFF) - 4) | ((fighterPositions[1] >> 16) + 3) << 16;
														buttonPositions[2] = ((fighterPositions[3] & 0xFFFF) - 4) | ((fighterPositions[3] >> 16) + 3) << 16;
													}
													menuLayout = 1 | state[51] << 16;
												}
												state[31] = 1;
											}
										}
									}
									if (state[75] != 0)
									{
										handleBribe();
									}
									// A bandit's turn: it starts acting after 500 ms idle.
									if (state[59] >= 4)
									{
										if (fighterStates[state[59]] == 0)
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
											fighterStates[state[59]] = 1;
											state[61] = 0;
										}
									}
									// Acting fighter: a party member acts on its chosen target; a
									// bandit picks a random living party member, and if the hero
									// is down the fight ends in a loss.
									switch (fighterStates[state[59]])
									{
										case 1:
											if (state[59] < 4)
											{
												if (state[52] <= 1 && (state[52] != 1 || fighterStates[4] == 3) || state[74] != 0)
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
											if (fighterHealth[1] <= 0 && state[74] == 0)
											{
												state[74] = -1;
												break;
											}
											if (state[63] == 0 && state[74] == 0)
											{
												tmp[0] = 0;
												// Random values 0 to 7 are retried until one names a
												// living member within the party size.
												while (tmp[0] == 0 || tmp[0] > state[51])
												{
													tmp[0] = random.nextInt() & 7;
													if (tmp[0] != 0 && tmp[0] <= state[51] && fighterHealth[tmp[0]] <= 0)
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

										// A down fighter passes its turn at once.
										case 3:
											setupAttackMenu();
											break;
										default:
											break;
									}
									// After a party turn, or on a loss, the fight ends when no
									// bandit stands, after a successful bribe (state[74] = 2) or
									// on the hero's death.
									if (state[59] <= 3 || state[74] == -1)
									{
										tmp[0] = 0;
										for (int ctr2 = 4; ctr2 <= 6; ctr2++)
										{
											if (fighterStates[ctr2] != 3)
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
													// Beating the bounty target marks it caught with
													// state[102] = 2, which the sheriff pays out.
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
												forceRewrap = true;
												// state[21] = 3 selects the hero's portrait frame 3,
												// which also keeps the hurt blink running.
												state[21] = 3;
												wrapText(state[18], 1, 0, "GAME OVER");
											}
											state[74] = 1;
											state[31] = -1;
											state[60] = 0;
											state[57] = 1;
										}
									}
									// 3000 ms after the closing message the curtain closes and
									// battleState 7 follows.
									if (state[74] != 0)
									{
										state[60] += state[3] >> 3;
									}
									if (state[74] != 0 && state[60] >= 3000)
									{
										state[34] = 0;
										if (panels[0][1] > 1)
										{
											panels[0][2] = 4;
											panels[0][5] = panels[0][6] = 0;
											panels[0][3] = 0;
											panels[0][1] = 0;
										}
										battleState = 7;
									}
									break;

								case 6:
									// Leaving: all battle sprites are freed. Unless continuing
									// from a save, dead members are removed and health and heal
									// flags are packed back into packedState[0]; the map then
									// fades back in.
									for (int ctr = frameStart; ctr < frameEnd; ctr++)
									{
										if (sprites[ctr] != null)
										{
											sprites[ctr] = null;
											state[153]--;
										}
									}
									System.gc();
									if (!skipStateSave)
									{
										if (state[51] == 3 && fighterHealth[3] <= 0)
										{
											popUnit(3);
										}
										if (state[51] == 2 && fighterHealth[2] <= 0)
										{
											popUnit(2);
										}
										tmp[0] = state[48] & 1;
										tmp[1] = state[48] >> 8;
										packedState[0] = fighterHealth[1] << 0 | Math.max(fighterHealth[2], 0) << 9 | tmp[0] << 16 | Math.max(fighterHealth[3], 0) << 17 | tmp[1] << 25 | state[51] << 27;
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
									// Curtain after the fight: a living hero goes back to the map,
									// a dead one gets the CONTINUE or QUIT screen with two
									// pointers on one centred line.
									if (state[34] == 0)
									{
										state[35] = 0;
										state[36] = 0x14000;
										state[34]++;
										panels[0][2] = 5;
									}
									if (state[34] == 1)
									{
										state[24] = -1;
										state[35] += fixedMul(state[3], state[36]);
										state[36] += 0x4000;
										if (state[35] >> 13 > 68)
										{
											if (fighterHealth[1] > 0)
											{
												battleState = 6;
											}
											else
											{
												battleState = 8;
												for (int ctr = 0; ctr < buttonPositions.length; ctr++)
												{
													buttonPositions[ctr] = -1;
												}

												tmp[0] = sprites[state[30]].getWidth() * 2 + measureString("CONTINUE") + measureString("QUIT") + sprites[state[53]].getWidth() * 2;
												tmp[1] = 128 - tmp[0] >> 1;
												buttonPositions[0] = (tmp[1] - 8) | ((160 - sprites[state[30]].getHeight()) >> 1) << 16;
												tmp[1] += measureString("CONTINUE") + sprites[state[53]].getWidth();
												buttonPositions[1] = (tmp[1] - 4) | ((160 - sprites[state[30]].getHeight()) >> 1) << 16;
												menuLayout = 65538;
												state[33] = 0;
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
												// CONTINUE: every town loses its marker bits, the
												// save is reloaded, the trip state resets and
												// battleState 6 frees the battle.
												for (int ctr = 0; ctr < townMarkers.length; ctr++)
												{
													tmp[0] = townMarkers[ctr] & 0xFFF;
													tmp[1] = townMarkers[ctr] >> 12 & 0xFFF;
													townMarkers[ctr] = tmp[0] | tmp[1] << 12;
												}
												skipStateSave = true;
												loadGame();
												state[11] = 0;
												state[14] = 0;
												state[15] = 0;
												battleState = 6;
												state[132] = 0;
												break;

											case 1:
												quitting = true;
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
							// Portrait blink for hurt or silent faces: the low half of state[22]
							// counts milliseconds and the high half flips every 500 ms, which
							// paint uses to draw the sweat overlay.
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
								state[22] = tmp[0] | tmp[1] << 16;
							}
							rightKey = leftKey = downKey = upKey = 0;

							break modeSwitch;
						case 2:
						{
							// Battle leave: clears battle and menu state and returns to the map;
							// when the fight never started, the portrait loaded at phase 0 is
							// freed here.
							panels[0][2] = 0;
							buttonPositions[0] = -1;
							battleState = 0;
							state[157] = 2;
							state[154] = 1;
							state[155] = state[157];
							state[40] = 0;
							state[21] = 0;
							state[33] = state[32] = 0;
							state[74] = 0;
							if (state[156] == 2)
							{
								sprites[state[38]] = null;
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
							// Waits for the covering fade to finish before loading the town.
							if (fading)
							{
								state[36] += state[3] << 2;
								break modeSwitch;
							}
							// Help pages are not needed once play has started.
							helpPages = null;
							// Coming from the map or from loading: load the town images, roll a
							// bounty when none runs, work out prices and create the traveller,
							// package and gunman offers. Returning from a building or the game
							// menu skips all this.
							if (state[156] == 2 || state[156] == 0)
							{
								// The tutorial survives only at step 3 in town 4; any other
								// arrival ends it.
								if (state[144] > 0 && (state[9] != 4 || state[144] != 3))
								{
									state[144] = -1;
								}
								if (MusicPlayer.enabled)
								{
									music.playMidi("/town", -1);
								}
								panels[0][2] = 0;
								panels[0][5] = panels[0][6] = 0;
								panels[0][3] = 0;
								panels[0][1] = 0;
								state[158] = 655360;
								state[36] = 10;
								PakReader.packPath = "/town.pak";
								PakReader.repaintEnabled = true;
								state[159] = 40;
								frameStart = state[153];
								PakReader.expectedBytes = 5000;
								state[78] = loadFrames("town", 0, 6);
								state[81] = loadFrames("townnav", 0, 8);
								state[87] = loadFrames("wagons", 0, 4);
								frameEnd = state[153];
								pakReader.releasePacks(0);
								if (state[96] == -1)
								{
									state[101] = random.nextInt() & 3;
									state[103] = 100 * (1 + (random.nextInt() & 0x3F));
								}
								// Work out this town's prices, adjusted by any rumour about it
								for (int ctr = 0; ctr < goodsNames.length; ctr++)
								{
									// Price = base × multiplier / 8192. A rumour for this town and
									// good (state[109], state[110]: good in the low byte, bit 30
									// clear for a fall) lowers the buy multiplier by 2048 to 3071,
									// at least 512, and sets the sell multiplier to 512; bit 30
									// set puts sell above buy and buy above that.
									tmp[0] = basePrices[ctr] << 13;
									tmp[1] = maxPrices[state[9]][ctr];
									tmp[2] = minPrices[state[9]][ctr];
									if (state[9] == state[108])
									{
										for (int ctr2 = 0; ctr2 < 2; ctr2++)
										{
											if (ctr == (state[109 + ctr2] & 0xFF))
											{
												if ((state[109 + ctr2] >> 30 & 1) == 0)
												{
													tmp[1] = Math.max(tmp[1] - (2048 + (random.nextInt() & 0x3FF)), 512);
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

									buyPrices[ctr] = (short)(fixedMul(tmp[0], tmp[1]) >> 13);
									sellPrices[ctr] = (short)(fixedMul(tmp[0], tmp[2]) >> 13);
								}

								if (state[121] == 0)
								{
									createTravellerOffer();
								}

								if (state[121] == 1 && state[118] == state[9])
								{
									passengerMessage = "YOU RECEIVED $" + state[120] + " FOR TRANSPORTING PASSENGERS.";
								}

								if (state[124] == 0)
								{
									createPackageOffer();
								}

								if (state[124] == 1 && state[122] == state[9])
								{
									packageText = "YOU RECEIVED $" + state[123] + " FOR DELIVERING THE PACKAGE.";
								}

								createGunmanOffer();
							}
							// The six town buttons, packed y << 16 | x around the street; index 5
							// is LEAVE TOWN.
							for (int ctr = 0; ctr < buttonPositions.length; ctr++)
							{
								buttonPositions[ctr] = -1;
							}
							state[8] = -1;
							tmp[0] = sprites[state[81]].getWidth();
							tmp[1] = sprites[state[81]].getHeight();
							buttonPositions[0] = 16 + (16 - tmp[0]) / 2 | 0x500000;
							buttonPositions[1] = 32 + (16 - tmp[0]) / 2 | 80 - tmp[1] - 4 << 16;
							buttonPositions[2] = (128 - tmp[0]) / 2 | 0x420000;
							buttonPositions[3] = 80 + tmp[0] / 2 | 80 - tmp[1] - 4 << 16;
							buttonPositions[4] = 96 + (16 - tmp[0]) / 2 | 0x500000;
							buttonPositions[5] = (128 - tmp[0]) / 2 | 96 - tmp[1] << 16;
							// Back from a building, the selection returns to it: modes 6 to 10 map
							// to buttons 0 to 4.
							if (state[156] != 2 && state[156] != 0)
							{
								state[33] = state[156] - 6;
								state[31] = 1;
							}
							// Layout value for the town; updateMenu handles town movement itself
							// rather than by this grid.
							menuLayout = 131075;
							state[155] = state[157];
							state[154] = 1;
							// During the tutorial the next page is shown on entry.
							if (state[144] != -1)
							{
								state[145] = 1;
							}
							break modeSwitch;
						case 1:
						{
							// Returning from the game menu: its panel closes while the town is
							// redrawn, then the building name and selection are restored.
							if (state[156] == 11)
							{
								closePanel(2);
								panels[1][2] = 5;
								state[79] = 254;
								panels[0][2] = 5;
								if (panels[2][2] != 4)
								{
									break modeSwitch;
								}
								state[33] = lastTownChoice;
								wrapText(state[18], 1, 0, buildingNames[state[33]]);
								forceRewrap = true;
								state[31] = 1;
								panels[2][2] = 0;
								state[156] = 5;
								panels[1][2] = 2;
								state[8] = 1;
							}
							if (fadingOut)
							{
								state[36] += state[3] << 2;
								state[79] = 4095;
								break modeSwitch;
							}
							if (state[145] == 0 && updateSlide(257) == 0)
							{
								state[132] = -1;
							}
							// Opens the bottom text panel and the top status panel together until
							// the text panel is open.
							if (panels[0][2] != 2)
							{
								tmp[0] = 124;
								tmp[1] = 30;
								openPanel((128 - tmp[0] >> 1) | (160 - tmp[1] - 2) << 16, tmp[0] | tmp[1] << 16, 0);
								openPanel(2, 1048700, 1);
							}
							if (panels[0][2] == 2 && state[8] == -1)
							{
								state[8] = 1;
								state[31] = 1;
							}
							// Arrival messages take the text panel before the menu: payment for
							// passengers and packages delivered here, and the tutorial page.
							boolean displayPassengerScroll = state[121] != 0 && state[118] == state[9];
							boolean displayPackageScroll = state[124] != 0 && state[122] == state[9];
							boolean displayTips = state[145] != 0;
							if (displayPassengerScroll || displayPackageScroll || displayTips)
							{
								String message = passengerMessage;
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

								// Passengers delivered: the fare is added to the money in the low
								// 20 bits, all passenger slots freed, and state[121] = 2 marks it
								// paid so this runs once.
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
								if ((state[121] == 2 || state[124] == 2 || state[145] == 2) && anyKeyDown != 0)
								{
									downKey = upKey = rightKey = leftKey = 0;
									anyKeyDown = 0;
									confirmPressed = 0;
									tmp[0] = stepScroll();
									if (tmp[0] == 0)
									{
										state[8] = -1;
										if (displayPackageScroll)
										{
											state[124] = 0;
											createPackageOffer();
										}
										if (displayPassengerScroll)
										{
											state[121] = 0;
											createTravellerOffer();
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
							// No message showing: the town menu is live and back opens the game
							// menu.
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
							// The smoke phase runs up to 0x4000, so its >> 13 picks frame 0 or 1;
							// the tail steps through animFrames and then waits a random extra time
							// before the next round.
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
							// Leaving town for the map: town sprites and panels are freed,
							// declined offers (-2) become open again, and a finished bounty's
							// trail is cleared.
							if (state[155] == 2)
							{
								for (int ctr = frameStart; ctr < frameEnd; ctr++)
								{
									sprites[ctr] = null;
									state[153]--;
								}
								System.gc();
								for (int ctr2 = 0; ctr2 < panels.length; ctr2++)
								{
									for (int ctr3 = 0; ctr3 < panels[ctr2].length; ctr3++)
									{
										panels[ctr2][ctr3] = 0;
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
							panels[2][2] = 0;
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
							// openDialog opens the shop panel and moves to phase 1 once it is
							// open, so the code below runs once.
							openDialog();
							if (state[154] != 0)
							{
								System.gc();
								// With a free slot and no mail held, a mail offer appears about
								// half the time, never during the tutorial: another town and $100
								// to $170.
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
										lastMessage = "  %%THERE'S SOME MAIL THAT NEEDS DELIVERY TO " + townNames[state[94]] + ". PAYMENT ON DELIVERY IS $" + state[95] + ".";
										mailPhase = 1;
										wrapText(-1, 0, 2, lastMessage);
									}
								}
								// Mail destination reached: the payment is shown instead of the
								// store.
								if (state[94] == state[9])
								{
									mailPhase = 2;
									lastMessage = "YOU RECEIVED $" + state[95] + " FOR THE DELIVERY.";
								}
							}
							break modeSwitch;

						case 1:
							updateDialog();
							switch (mailPhase)
							{
								case 0:
									// Trade grid, set once the panel is open: eight rows of BUY
									// and SELL buttons at x 88 and 94, 10 pixels apart from y 33.
									if (buttonPositions[0] == -1)
									{
										wrapText(-1, 0, 2, " ");
										if (panels[2][2] != 2)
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
										menuLayout = 524290;
										state[31] = 1;
										state[33] = 0;
										state[88] = 0;
										state[89] = -1;
									}

									// NO MORE ROOM stays until a key, then the panel is redrawn.
									if (messageBuffer.length() == "NO MORE ROOM!".length() && anyKeyDown != 0)
									{
										messageBuffer.delete(0, messageBuffer.length());
										panels[0][2] = 5;
										state[89] = -1;
										confirmPressed = 0;
										downKey = rightKey = upKey = leftKey = 0;
										anyKeyDown = 0;
									}

									tmp[15] = updateMenu();
									if (tmp[15] != 0)
									{
										// Buying: selection >> 1 is the good and its cargo value
										// the good plus one; the tutorial moves on to step 2.
										if (tradeMode == 0 && (packedState[4] & 0xFFFFF) >= buyPrices[state[33] >> 1])
										{
											tmp[14] = allocSlot((state[33] >> 1) + 1);
											if (tmp[14] == -1)
											{
												wrapText(-1, 0, 0, "NO MORE ROOM!");
											}
											else
											{
												tmp[0] = packedState[4] & 0xFFFFF;
												tmp[0] -= buyPrices[state[33] >> 1];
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
											// Selling takes the last slot holding that good,
											// scanning down from the wagon's capacity.
											for (int ctr = capacities[(packedState[4] >> 20) - 1] - 1; ctr > -1; ctr--)
											{
												if (getSlotValue(ctr) == tmp[14])
												{
													freeSlot(ctr);
													tmp[0] = packedState[4] & 0xFFFFF;
													tmp[0] += sellPrices[state[33] >> 1];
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
										setupChoiceMenu("DELIVER IT!", "NOT TODAY.");
									}

									wrapText(state[18], 1, 0, "DELIVER IT!%%NOT TODAY.");
									tmp[15] = updateMenu();
									if (tmp[15] != 0)
									{
										switch (state[33])
										{
											case 0:
												// Accepting stores the mail as cargo value 9.
												allocSlot(9);
												buttonPositions[0] = -1;
												mailPhase = 0;
												wrapText(-1, 0, 0, "");
												break;
											case 1:
												// Declined mail stays -2 until the town is left, so
												// no new offer appears here.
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
									wrapText(-1, 0, 0, lastMessage);
									if (anyKeyDown > 0)
									{
										anyKeyDown = 0;
										confirmPressed = 0;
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
							// resetDialog moves to the requested mode and sets phase 0.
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
							openDialog();
							if (state[154] != 0)
							{
								System.gc();
								// With no bounty running, the poster, mugshot, name and ten digit
								// images are loaded for bounty type state[101].
								if (state[96] == -1)
								{
									PakReader.repaintEnabled = false;
									PakReader.packPath = "/town.pak";
									state[97] = loadFrames("bountybg", 0, 1);
									state[98] = loadFrames("mugshots", state[101], 1);
									state[99] = loadFrames("bnames", state[101], 1);
									state[100] = loadFrames("bnumbers", 0, 10);
									bountyImagesLoaded = true;
									pakReader.releasePacks(0);
								}
								lastMessage = null;
								if (state[96] == -1)
								{
									wrapText(state[18], 1, 0, "CATCH HIM!%%NOT TODAY.");
									setupChoiceMenu("CATCH HIM!", "NOT TODAY.");
									state[31] = 1;
								}
								// A bounty already running, or none available: only LEAVE is
								// offered, placed after the word, with a hint about the next town.
								if (state[96] != -1 && state[102] != 2 || state[101] == -1)
								{
									tmp[0] = panels[0][3] + measureString("LEAVE ");
									tmp[1] = panels[0][4] + 4;
									buttonPositions[0] = tmp[1] << 16 | tmp[0];
									menuLayout = 65537;
									wrapText(state[18], 1, 0, "LEAVE");
									state[31] = 1;
									if (state[101] != -1)
									{
										lastMessage = new String("YOU'RE ASKING ABOUT THE BOUNTY? THE RUMOUR IS, HE WAS LAST SEEN HEADED IN THE DIRECTION OF " + townNames[bountyTownIndex[state[96] - 1]] + ".");
									}
									else
									{
										lastMessage = "NO BOUNTYS AT THE MOMENT.";
									}
								}
								// Caught bounty: the reward is paid at once.
								if (state[102] == 2)
								{
									tmp[0] = packedState[4] & 0xFFFFF;
									tmp[0] += state[103];
									packedState[4] &= ~0xFFFFF;
									packedState[4] |= tmp[0];
									state[8] = 1;
									lastMessage = "YOU RECEIVED $" + state[103] + " FOR THE BOUNTY.";
								}
							}

							break modeSwitch;

						case 1:
							updateDialog();
							// While a bounty runs, any key leaves the office.
							if (anyKeyDown != 0 && state[96] != -1)
							{
								anyKeyDown = 0;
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
										// Accepting starts a trail of 1 to 4 towns.
										case 0:
											bountyActive = true;
											pickTargetTowns();
											if (lastMessage == null)
											{
												lastMessage = new String("HE WAS LAST SEEN IN " + townNames[bountyTownIndex[state[96] - 1]] + ".GO AND GET HIM!");
											}
											wrapText(-1, 0, 2, lastMessage);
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
								wrapText(-1, 0, 2, lastMessage);
							}
							// The reward message shows once; the bounty type is cleared so a new
							// one is rolled on the next town entry.
							if (state[102] == 2)
							{
								wrapText(-1, 0, 0, lastMessage);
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
									sprites[state[97]] = null;
									sprites[state[99]] = null;
									sprites[state[98]] = null;
									state[153] -= 3;
									for (int ctr = state[100]; ctr < state[100] + 10; ctr++)
									{
										sprites[ctr] = null;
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
							openDialog();
							if (state[154] != 0)
							{
								System.gc();
								// Loads six faces; offsets 0 and 1 are the gunman for each hero, 2
								// the doctor, 3 the bartender, 4 the traveller and 5 the stranger.
								PakReader.repaintEnabled = false;
								PakReader.packPath = "/town.pak";
								state[106] = loadFrames("barface", 0, 6);
								pakReader.releasePacks(0);
								showTalkMenu();
								state[31] = 1;
								// A new rumour: a random line, a town other than this one, and the
								// goods it affects in state[109] and state[110] (low byte the
								// good, bit 30 a rise, -1 none).
								if (state[108] != state[9] && state[107] == -1)
								{
									state[107] = random.nextInt() & 7;
									state[108] = -1;
									while (state[108] == state[9] || state[108] == -1)
									{
										state[108] = random.nextInt() & 7;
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
							// state[104] is the conversation step: 0 choosing, 1 talking, 2 hire
							// choice, 3 weeks, 4 done, 5 doctor, 6 travellers, 7 package.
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
								// While choosing, the selected face shows a short line.
								case 0:
									switch (state[33])
									{
										case 0:
											wrapText(state[106] + 3, 0, 0, "...");
											break modeSwitch;

										case 1:
											wrapText(state[106] + 0 + (1 - heroType), 0, 0, "... ");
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
											if (anyKeyDown != 0 && backKey == 0)
											{
												anyKeyDown = 0;
												confirmPressed = 0;
												tmp[0] = stepScroll();
												if (tmp[0] == 0)
												{
													rightKey = leftKey = upKey = downKey = anyKeyDown = 0;
													state[33] = state[105];
													state[104] = 0;
												}
											}
											break modeSwitch;

										case 1:
											// Gunman: the offer page, then the stats page, then
											// HIRE; with a full party of three he declines.
											if (state[51] < 3)
											{
												wrapText(state[106] + 0 + (1 - heroType), 0, 0, currentText);
											}
											else
											{
												wrapText(state[106] + 0 + (1 - heroType), 0, 0, "PERHAPS I'LL WORK FOR YOU WHEN YOU DON'T HAVE SO MANY EMPLOYEES.");
											}
											if (anyKeyDown != 0)
											{
												anyKeyDown = 0;
												confirmPressed = 0;
												tmp[0] = stepScroll();
												if (tmp[0] == 0 && state[51] < 3)
												{
													if (state[116] == 1)
													{
														if (heroType == 0)
														{
															wrapText(state[18], 1, 0, "HIRE HER!%%NOT TODAY.");
														}
														else
														{
															wrapText(state[18], 1, 0, "HIRE HIM!%%NOT TODAY.");
														}
														setupChoiceMenu("HIRE HIM!", "NOT TODAY.");
														state[104] = 2;
														state[116] = 0;
														rightKey = leftKey = downKey = anyKeyDown = 0;
													}
													if (state[116] == 0)
													{
														currentText = gunmanStats;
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
											if (anyKeyDown != 0)
											{
												tmp[0] = stepScroll();
												confirmPressed = anyKeyDown = 0;
												if (tmp[0] == 0)
												{
													state[104] = 5;
												}
											}
											break modeSwitch;
										case 3:
											if (state[121] == 0)
											{
												wrapText(state[106] + 4, 0, 0, passengerMessage);
											}
											else
											{
												wrapText(state[106] + 4, 0, 0, "TALK TO ME WHEN YOU DON'T HAVE ANY OTHER PASSENGERS ON BOARD");
											}
											if (anyKeyDown != 0)
											{
												confirmPressed = 0;
												tmp[0] = stepScroll();
												downKey = rightKey = leftKey = upKey = anyKeyDown = 0;
												if (tmp[0] == 0)
												{
													if (state[121] == 0)
													{
														wrapText(state[18], 1, 0, "DO IT!%%NOT TODAY.");
														setupChoiceMenu("DO IT!", "NOT TODAY.");
														state[104] = 6;
													}
													else
													{
														showTalkMenu();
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
											if (anyKeyDown != 0)
											{
												tmp[0] = stepScroll();
												confirmPressed = 0;
												downKey = rightKey = leftKey = upKey = anyKeyDown = 0;
												if (tmp[0] == 0)
												{
													if (state[124] == 0)
													{
														wrapText(state[18], 1, 0, "DO IT!%%NOT TODAY.");
														setupChoiceMenu("DO IT!", "NOT TODAY.");
														state[104] = 7;
													}
													else
													{
														showTalkMenu();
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
												showTalkMenu();
												state[33] = state[105];
												state[31] = 1;
												state[104] = 0;
												currentText = gunmanOffer;
												break;
											default:
												break;
										}
									}
									break modeSwitch;
								case 3:
								{
									// Contract length is kept in days in state[114] or state[115]
									// for the new member's slot, in steps of 7; stepping up needs
									// money above salary × weeks after the step.
									int crewSlot = state[51] == 1 ? 0 : 1;
									if (upKey != 0)
									{
										if ((packedState[4] & 0xFFFFF) > state[113] * ((state[114 + crewSlot] + 7) / 7))
										{
											state[114 + crewSlot] += 7;
										}
										upKey = 0;
										forceRewrap = true;
									}
									if (downKey != 0)
									{
										if (state[114 + crewSlot] > 0)
										{
											state[114 + crewSlot] -= 7;
										}
										downKey = 0;
										forceRewrap = true;
									}
									if (confirmPressed != 0)
									{
										anyKeyDown = 0;
										confirmPressed = 0;
										if (state[114 + crewSlot] <= 0)
										{
											wrapText(state[18], 1, 0, "PERHAPS ANOTHER TIME.");
										}
										else
										{
											wrapText(state[18], 1, 0, "YOU'RE HIRED!");
											tmp[0] = packedState[4] & 0xFFFFF;
											// 21 days at a salary of 120 cost 120 × 3 = 360.
											tmp[0] -= state[113] * (state[114 + crewSlot] / 7);
											packedState[4] &= ~0xFFFFF;
											packedState[4] |= tmp[0];
											tmp[0] = 0;
											// A hire made while state[117] is 1 gets the heal
											// flag, and state[117] is cleared.
											if (state[117] == 1)
											{
												tmp[0] = 1;
												state[117] = 0;
											}
											pushUnit(tmp[0], state[111], state[112]);
											createGunmanOffer();
											state[8] = 1;
										}
										state[104] = 4;
									}
									wrapText(state[18], 1, 0, state[114 + crewSlot] / 7 + " WEEKS.%%TOTAL $" + state[113] * (state[114 + crewSlot] / 7));
									break modeSwitch;
								}
								case 4:
									if (anyKeyDown != 0)
									{
										state[104] = 0;
										state[116] = 0;
										currentText = gunmanOffer;
										showTalkMenu();
										state[33] = state[105];
										state[31] = 1;
										anyKeyDown = 0;
									}
									break modeSwitch;
								case 5:
									// Doctor: HEAL costs $10 and restores all three members'
									// maximum health, keeping the heal flags and party size.
									switch (state[117])
									{
										case 0:
											for (int ctr = 0; ctr < buttonPositions.length; ctr++)
											{
												buttonPositions[ctr] = -1;
											}
											wrapText(state[18], 1, 0, "HEAL%%NEVERMIND.");
											setupChoiceMenu("HEAL", "NEVERMIND. ");
											state[33] = 0;
											state[31] = 1;
											state[117] = 1;
											rightKey = leftKey = downKey = upKey = 0;
											busy = false;
											break modeSwitch;
										case 1:
											// After the result message a key returns to the talk
											// menu; busy tells whether the heal was bought.
											if ((messageBuffer.length() == "YOUR HEALTH IS RESTORED!".length() || messageBuffer.length() == "I CAN'T AFFORD IT...".length()) && anyKeyDown != 0 && confirmPressed == 0)
											{
												upKey = downKey = rightKey = leftKey = anyKeyDown = 0;
												if (busy)
												{
													// Restore full health while keeping the packed flags
													tmp[3] = 0;
													tmp[4] = packedState[0] >> 16 & 1;
													tmp[5] = packedState[0] >> 25 & 1;
													packedState[0] = maxHealth[1] | tmp[3] << 8 | maxHealth[2] << 9 | tmp[4] << 16 | maxHealth[3] << 17 | tmp[5] << 25 | state[51] << 27;
													tmp[0] = packedState[4] & 0xFFFFF;
													tmp[0] -= 10;
													packedState[4] = packedState[4] & ~0xFFFFF | tmp[0];
													state[8] = 1;
												}
												showTalkMenu();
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
														showTalkMenu();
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
											if (anyKeyDown != 0)
											{
												anyKeyDown = 0;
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
									// Travellers: each passenger takes two cargo slots, so the
									// offer needs twice the passenger count free.
									if (messageBuffer.length() == "NOT ENOUGH ROOM!".length() && state[121] == 0)
									{
										if (anyKeyDown != 0 && confirmPressed == 0)
										{
											anyKeyDown = 0;
											tmp[15] = 1;
											state[33] = 1;
										}
									}
									else if (state[121] == 0)
									{
										tmp[15] = updateMenu();
									}
									if (state[121] == 1 && anyKeyDown != 0 && confirmPressed == 0)
									{
										downKey = upKey = rightKey = leftKey = anyKeyDown = 0;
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
												showTalkMenu();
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
									// Package: it needs one free slot and is stored as value 9.
									if (messageBuffer.length() == "NOT ENOUGH ROOM!".length() && state[124] == 0)
									{
										if (anyKeyDown != 0 && confirmPressed == 0)
										{
											anyKeyDown = 0;
											tmp[15] = 1;
											state[33] = 1;
										}
									}
									else if (state[124] == 0)
									{
										tmp[15] = updateMenu();
									}
									if (state[124] == 1 && anyKeyDown != 0 && confirmPressed == 0)
									{
										downKey = upKey = rightKey = leftKey = anyKeyDown = 0;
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
												if (state[124] == 0)
												{
													wrapText(state[18], 1, 0, "NOT ENOUGH ROOM!");
												}
												break;
											case 1:
												showTalkMenu();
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
								// Frees the six faces.
								for (int ctr = state[106]; ctr < state[106] + 6; ctr++)
								{
									sprites[ctr] = null;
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
							openDialog();
							if (state[154] != 0)
							{
								System.gc();
								PakReader.repaintEnabled = false;
								PakReader.packPath = "/town.pak";
								// Loads five gun images; the list starts at the first weapon the
								// hero does not own.
								state[125] = loadFrames("guns", 0, 5);
								pakReader.releasePacks(0);
								wrapText(state[18], 1, 0, "BUY!%%NEXT.");
								setupChoiceMenu("BUY!", "NEXT.  ");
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
							// state[91]: 0 BUY or NEXT, 1 confirm, 2 cannot afford, 3 bought.
							if (anyKeyDown != 0 && state[91] == 2)
							{
								anyKeyDown = 0;
								wrapText(state[18], 1, 0, "BUY!%%NEXT.");
								state[31] = 1;
								state[91] = 0;
							}
							if (anyKeyDown != 0 && state[91] == 3)
							{
								anyKeyDown = 0;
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
												// NEXT skips the owned weapon and wraps after the
												// seventh.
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
											// Buying replaces the hero's weapon nibble and keeps
											// the two other members' weapons.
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
									sprites[ctr] = null;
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
							openDialog();
							if (state[154] != 0)
							{
								wrapText(state[18], 1, 0, "BUY!%%NEXT.");
								// Two buttons after the prompt; the wagon list starts at the first
								// type not owned.
								tmp[0] = panels[0][3] + measureString("I'LL TAKE");
								tmp[1] = panels[0][4] + 4;
								tmp[2] = panels[0][4] + (fontImages[0].getHeight() + 1) + 4;

								buttonPositions[0] = tmp[1] << 16 | tmp[0];
								buttonPositions[1] = tmp[2] << 16 | tmp[0];
								menuLayout = 131073;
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
							if (anyKeyDown != 0 && state[91] == 2)
							{
								anyKeyDown = 0;
								wrapText(state[18], 1, 0, "BUY!%%NEXT.");
								state[31] = 1;
								state[91] = 0;
							}
							if (anyKeyDown != 0 && state[91] == 3)
							{
								anyKeyDown = 0;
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
											// With a wagon owned, the price drops by its trade-in
											// and the purchase is refused when the cargo in use
											// does not fit the new type. Owning type 1 with 4
											// slots used, type 0 (2 slots) is refused.
											boolean canBuy = true;
											tmp[1] = packedState[4] >> 20;
											tmp[1]--;
											tmp[0] = wagonPrices[state[88]];
											if (tmp[1] != -1)
											{
												tmp[0] -= wagonTradeIn[tmp[1]];
												tmp[2] = capacities[tmp[1]] - countFreeSlots();
												if (tmp[2] > capacities[state[88]])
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
											if (state[88] >= wagonPrices.length)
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
											// The wagon is stored as type plus one above the money
											// bits, which keep their value.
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
							// Built once per opening: a title, one pair of lines per mission or NO
							// MISSIONS, then the sound and three other actions; state[128] counts
							// the lines.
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
							// The panel is tall enough for all lines: centred on the map, in town
							// between the status panel and the text panel.
							tmp[1] = (fontImages[0].getHeight() + 2) * (state[128] + 1);
							if (state[156] == 2)
							{
								tmp[0] = 160 - tmp[1] >> 1;
							}
							else
							{
								tmp[0] = panels[1][6] + (144 - panels[0][6] - tmp[1] >> 1);
							}
							openPanel(2 | tmp[0] << 16, 0x7C | tmp[1] << 16, 2);
							if (panels[2][2] == 2)
							{
								tmp[0] = panels[2][3] + 4;
								// Action pointers start at the first action line, state[128] -
								// menuItemCount rows down, one column of menuItemCount rows.
								tmp[1] = panels[2][4] + 4 + (state[128] - menuItemCount) * (fontImages[0].getHeight() + 2);
								for (int ctr = 0; ctr < buttonPositions.length; ctr++)
								{
									buttonPositions[ctr] = -1;
								}
								for (int ctr = 0; ctr < menuItemCount; ctr++)
								{
									buttonPositions[ctr] = tmp[0] | tmp[1] << 16;
									tmp[1] += fontImages[0].getHeight() + 2;
								}
								menuLayout = 1 | menuItemCount << 16;
								state[33] = 0;
								state[31] = 1;
								state[154]++;
							}
							state[129] = 1;
							break modeSwitch;
						case 1:
							// While the menu is open the button slider shows until its time runs
							// out.
							if (hintsEnabled && updateSlide(17) == 0)
							{
								state[132] = -1;
							}
							if (backKey != 0)
							{
								backKey = 0;
								state[154] = 2;
								closePanel(2);
								panels[2][2] = 3;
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
										// The sound line sits four lines from the end, before the
										// three other actions.
										gameMenuItems[state[128] - 4] = MusicPlayer.enabled ? "SOUND OFF" : "SOUND ON";
										state[129] = 1;
										state[31] = 1;
										break;
									case 1:
										saveGame();
										backKey = 0;
										state[154] = 2;
										closePanel(2);
										panels[2][2] = 3;
										break;
									case 2:
										backKey = 0;
										state[154] = 2;
										closePanel(2);
										panels[2][2] = 3;
										break;
									case 3:
										quitting = true;
										midlet.quit();
										break;
									default:
										break;
								}
							}

							break modeSwitch;
						case 2:
							// Leaving: on the map, wait for the panel to close and redraw the map;
							// in town, re-enter through phase 0 with state[156] = 11 so the town
							// restores the building.
							menuItemCount = 0;
							closePanel(2);
							if (state[156] == 2)
							{
								state[6] = 255;
								state[7] = 255;
								state[16] = 1;
								if (panels[2][2] == 4)
								{
									for (int ctr = 0; ctr < buttonPositions.length; ctr++)
									{
										buttonPositions[ctr] = -1;
									}
									state[33] = state[32] = 0;
									panels[2][2] = 0;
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
								// Reads the sound option; a missing options store is created with
								// sound on.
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
							// The splash holds for 500 ms, then the font and digit images load and
							// the main menu opens.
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
								pakReader.releasePacks(15);
								PakReader.packPath = "/numerics";
								// Digit images 0 to 9, the money glyph at 10 and the minus sign at
								// 11.
								state[83] = loadFrames("numbers", 0, 12);
								pakReader.releasePacks(15);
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
							// Opens the intro panel.
							openPanel(2097168, 6291552, 2);
							if (panels[2][2] == 2)
							{
								state[154] = 1;
								state[135] = 1;
							}
							break modeSwitch;
						case 1:
							if (updateSlide(17) == 0)
							{
								state[132] = -1;
							}
							if (backKey != 0)
							{
								backKey = 0;
								state[155] = 1;
								state[154] = 2;
							}
							// First the loan text, then after a key the COWBOY or COWGIRL choice
							// with two pointers on one centred line.
							if (state[4] == 0)
							{
								wrapText(-1, 0, 2, "YOU HAVE ONE YEAR TO COME UP WITH $100000 TO PAY BACK YOUR FAMILY'S LOAN, OR YOU WILL SPEND THE REST OF YOUR LIFE WORKING IT OFF IN THE COAL MINES!");
							}
							if (state[4] == 1)
							{
								tmp[15] = updateMenu();
								if (tmp[15] != 0)
								{
									heroType = (byte)state[33];
									state[154] = 2;
									state[155] = 0;
								}
							}
							if (anyKeyDown == 0 && confirmPressed == 0)
							{
								break modeSwitch;
							}
							upKey = downKey = rightKey = leftKey = anyKeyDown = 0;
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
							menuLayout = 65538;
							break modeSwitch;
						case 2:
						{
							// New game: the hero in town 1 with a party of one, full health, the
							// first weapon, $210 and no wagon. The date starts at month 0 day 1
							// and the tutorial at step 0, and the game is saved at once.
							if (state[155] != 1)
							{
								state[9] = 1;
								state[8] = state[9];
								state[10] = state[9];
								townMarkers[state[9]] |= 0x2000000;
								state[51] = 1;
								packedState = new int[5];
								packedState[0] = maxHealth[1] | 0x8000000;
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
							panels[2][2] = 0;
							panels[2][5] = panels[2][6] = 0;
							panels[2][3] = 0;
							panels[2][1] = 0;
							forceRewrap = true;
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
							// Waits for the covering fade.
							if (fading)
							{
								state[36] += state[3] << 2;
								break modeSwitch;
							}

							// Scroll start 160 pixels in 13-bit fixed point; seventeen lines, of
							// which the first five depend on whether money reached 100000.
							state[141] = 1310720;
							state[143] = 17;
							String[] credits = new String[state[143]];
							if ((packedState[4] & 0xFFFFF) >= 100000)
							{
								credits[0] = "CONGRATULATIONS!";
								credits[1] = "YOU MANAGED TO COME UP";
								credits[2] = "WITH THE MONEY AND";
								credits[3] = "YOU CAN SPEND THE REST";
								credits[4] = "OF YOUR LIFE IN PEACE...";
							}
							else
							{
								credits[0] = "OH NO!";
								credits[1] = "YOU FAILED, AND WILL BE";
								credits[2] = "FORCED TO WORK OF YOUR";
								credits[3] = "DEBT IN THE COLE MINES!";
								credits[4] = " ";
							}
							credits[5] = " ";
							credits[6] = "CREDITS";
							credits[7] = "PROGRAMMING";
							credits[8] = "SAM RIVERS";
							credits[9] = "GRAPHICS";
							credits[10] = "DANA MOORE";
							credits[11] = "MUSIC";
							credits[12] = "CHRIS LANE";
							credits[13] = "AND";
							credits[14] = "PAT HOLLOWAY";
							credits[15] = "STUDIO LOGO BY";
							credits[16] = "ROBIN ASHFORD";

							// Render each credits line into its own image
							state[142] = state[130] + 3;
							// Each line is drawn once into its own image, which the scroll then
							// only moves.
							tmp[1] = 0;
							for (int ctr = state[142]; ctr < state[142] + credits.length; ctr++)
							{
								sprites[ctr] = Image.createImage(measureString(credits[tmp[1]]), fontImages[0].getHeight());
								Graphics g = sprites[ctr].getGraphics();
								g.setColor(0x000000);
								g.fillRect(0, 0, sprites[ctr].getWidth(), sprites[ctr].getHeight());
								drawString(credits[tmp[1]], 0, 0, g);
								tmp[1]++;
							}

							System.gc();
							state[154] = 1;
							break modeSwitch;
						}
						case 1:
							// Scrolls up by frame time until the last line has left the top.
							state[141] -= state[3] << 3;
							if (state[141] >> 13 < -state[143] * (fontImages[0].getHeight() + 3))
							{
								state[154] = 2;
							}
							break modeSwitch;
						case 2:
							// Credits done: line images freed, the save deleted and the MIDlet
							// quits.
							for (int ctr = state[142]; ctr < state[142] + state[143]; ctr++)
							{
								sprites[ctr] = null;
							}
							System.gc();
							try
							{
								RecordStore.deleteRecordStore("western");
							}
							catch (RecordStoreException e)
							{
							}
							quitting = true;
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
							// Remembered so the main menu keeps its background on return.
							state[156] = 15;
							openPanel(2621448, 5242992, 0);
							if (panels[0][2] == 2)
							{
								state[154] = 1;
								state[135] = 1;
								state[132] = 0;
								state[133] = 0;
							}
							tmp[10] = 0;
							break modeSwitch;

						case 1:
							if (updateSlide(16) == 0)
							{
								state[132] = -1;
							}
							if (backKey != 0)
							{
								backKey = 0;
								upKey = downKey = rightKey = leftKey = anyKeyDown = 0;
								confirmPressed = 0;
								state[155] = 1;
								state[154] = 2;
							}

							// Shows the page at tmp[10]; a key pages on, and after the last page
							// the main menu returns.
							wrapText(-1, 0, 0, helpPages[tmp[10]]);

							if (anyKeyDown != 0)
							{
								anyKeyDown = 0;
								confirmPressed = 0;
								tmp[0] = stepScroll();
								forceRewrap = true;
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
							break modeSwitch;
						}

						default:
							break modeSwitch;
					}

				default:
					break;
			}

			// Painting follows every update; flushGraphics shows the buffer.
			paint(graphics);
			flushGraphics();

			frameTime = System.currentTimeMillis() - frameStartTime;
			// Frames are padded to 50 ms; slower frames only yield.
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
			// state[3] is the whole frame time, sleep included, times 8; update code adds state[3]
			// >> 3 milliseconds to its timers. A 50 ms frame gives 400.
			state[3] = (int)(System.currentTimeMillis() - frameStartTime) << 3;
		}
	}


    // Lays out the five "talk to" options below the dialog window's title.
    public static final void showTalkMenu() {
        for (int i = 0; i < buttonPositions.length; i++) {
            buttonPositions[i] = -1;
        }
        wrapText(-1, 0, 2, "TALK TO%%%%   BARTENDER%%   GUNMAN%%   DOCTOR%%   TRAVELLERS%%   STRANGER");
        // Pointer column 2 pixels into the panel, first row three font lines down, rows font
        // height + 2 apart.
        tmp[0] = panels[2][3] + 2;
        tmp[1] = panels[2][4] + fontImages[0].getHeight() * 3;
        for (int i = 0; i < 5; i++) {
            buttonPositions[i] = tmp[0] | tmp[1] << 16;
            tmp[1] += fontImages[0].getHeight() + 2;
        }
        // five rows in the high half, one column in the low half
        menuLayout = 327681;
    }

    // Picks a random destination other than the current town, a passenger count and a fare.
    public static final void createTravellerOffer() {
        // Retries until the destination is a town other than the current one.
        while (state[118] == state[9] || state[118] < 0) {
            state[118] = random.nextInt() & 7;
        }
        state[119] = 1 + (random.nextInt() & 7);
        tmp[0] = packedState[4] >> 20;
        tmp[0]++;
        tmp[1] = packedState[1] >> 0 & 0xf;
        // Fare = 10 × (wagon field + 1 + hero weapon) × random 1 to 8 × passengers. Wagon field 1,
        // weapon 0, multiplier 3, two passengers: 10 × 2 × 3 × 2 = 120.
        state[120] = 10 * (tmp[0] + tmp[1]) * (1 + (random.nextInt() & 7)) * state[119];
        if (state[119] == 1) {
            passengerMessage = new StringBuffer().append("I NEED A RIDE TO ").append(townNames[state[118]]).append(". I'LL PAY YOU $")
                    .append(state[120]).append(" WHEN I GET THERE.").toString();
        }
        if (state[119] == 2) {
            passengerMessage = new StringBuffer().append("ME AND MY COMPANION NEED A RIDE TO ").append(townNames[state[118]])
                    .append(". I'LL PAY YOU $").append(state[120]).append(" WHEN WE GET THERE.").toString();
        }
        if (state[119] > 2) {
            passengerMessage = new StringBuffer().append("ME AND ").append(state[119] - 1).append(" COMPANIONS NEED A RIDE TO ")
                    .append(townNames[state[118]]).append(". I'LL PAY YOU $").append(state[120]).append(" WHEN WE GET THERE.")
                    .toString();
        }
    }

    // Picks a random delivery town other than the current town and a payment.
    public static final void createPackageOffer() {
        // Retries until the delivery town differs from the current one.
        while (state[122] == state[9] || state[122] < 0) {
            state[122] = random.nextInt() & 7;
        }
        tmp[0] = packedState[4] >> 20;
        tmp[1] = packedState[1] >> 0 & 0xf;
        // Payment = 40 × (wagon field + hero weapon) × random 1 to 4; wagon field 2 and weapon 1
        // give 120 to 480.
        tmp[2] = (tmp[0] * 2 + tmp[1] * 2) * 20;
        state[123] = tmp[2] * (1 + (random.nextInt() & 3));
        packageText = new StringBuffer().append("I HAVE TO GET THIS PACKAGE DELIVERED TO ").append(townNames[state[122]])
                .append(" ... I'LL PAY YOU $").append(state[123]).append(" ON DELIVERY.").toString();
    }

    // Rolls a gunman for hire: weapon, health and weekly salary.
    public static final void createGunmanOffer() {
        state[111] = -1;
        state[112] = -1;
        // Weapon 0 to 6, rerolling 7.
        while (state[111] < 0 || state[111] > 6) {
            state[111] = random.nextInt() & 7;
        }
        // Health 30 to 180 in tens, rerolled above 100, so 30 to 100.
        while (state[112] < 0 || state[112] > 100) {
            state[112] = 30 + (random.nextInt() & 0xf) * 10;
        }
        // Weekly salary: half damage × half health; a MAGNUM (8) with health 60 asks 4 × 30 = 120.
        state[113] = (weaponDamage[state[111]] >> 1) * (state[112] >> 1);
        // The next party slot's maximum health is set in advance.
        if (state[51] < 3) {
            maxHealth[1 + state[51]] = state[112];
        }
        if (currentText == null) {
            currentText = new String();
            gunmanStats = new String();
            gunmanOffer = new String();
        }
        gunmanOffer = new StringBuffer().append("I'LL WORK FOR YOU IF PAY ME A SALARY OF $").append(state[113]).append(" A WEEK.")
                .toString();
        gunmanStats = new StringBuffer().append(weaponNames[state[111]]).append("%%HEALTH ").append(state[112]).toString();
        currentText = gunmanOffer;
    }

    // Chooses one to four distinct towns, none of them the current town.
    public static final void pickTargetTowns() {
        // The hunt visits entries from state[96] - 1 down to 0.
        state[102] = 0;
        state[96] = 1 + (random.nextInt() & 3);
        for (int i = state[96] - 1; i > -1; i--) {
            int found = 0;
            while (found == 0) {
                // Values 0 to 15 are drawn and kept only if they name a town other than the
                // current one and not already in the array.
                tmp[1] = random.nextInt() & 0xf;
                if (tmp[1] != state[9] && tmp[1] >= 0 && tmp[1] < townNames.length) {
                    found = 1;
                    for (int k = 0; k < 5; k++) {
                        if (tmp[1] == bountyTownIndex[k]) {
                            found = 0;
                            break;
                        }
                    }
                }
            }
            bountyTownIndex[i] = tmp[1];
        }
    }

    // Places two options on consecutive lines right after the prompt text.
    public static final void setupChoiceMenu(String firstOption, String secondOption) {
        for (int i = 0; i < buttonPositions.length; i++) {
            buttonPositions[i] = -1;
        }
        // Pointer x sits past the panel edge by the second option plus a space; the rows are a
        // font line + 1 apart.
        tmp[0] = panels[0][3] + measureString(new StringBuffer().append(secondOption).append(" ").toString());
        tmp[1] = panels[0][4] + 2;
        tmp[2] = panels[0][4] + (fontImages[0].getHeight() + 1) + 2;
        buttonPositions[0] = tmp[1] << 16 | tmp[0];
        buttonPositions[1] = tmp[2] << 16 | tmp[0];
        menuLayout = 131073;
        state[33] = 0;
        state[31] = 1;
    }

    /**
     * Opens panel 2 from y 22 to 8 pixels above the bottom panel, 124 pixels wide; the phase
     * advances once it is open.
     */
    public static final void openDialog() {
        tmp[0] = 22;
        tmp[1] = 160 - tmp[0] - panels[0][6] - 8;
        openPanel(2 | tmp[0] << 16, 0x7c | tmp[1] << 16, 2);
        if (panels[2][2] == 2) {
            state[154]++;
        }
    }

    /**
     * Per-frame building update: back starts closing the building panel, once closed the town is
     * requested, and any mode change sends the building to its leave phase.
     */
    public static final void updateDialog() {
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
     * Shared building leave: records the building as previous mode, switches to the requested one
     * at phase 0 and clears conversation and scroll state.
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

    // Draws a number with digit images; alignRight != 0 draws it right-aligned from x.
    // The value -19790415 draws a single placeholder glyph instead.
    public static final void drawNumber(int value, int x, int y, int alignRight, Graphics graphics) {
        // Digits are drawn from the digit images at glyph width + 1 spacing.
        int digitBase = state[83];
        if (value != -19790415) {
            tmp[10] = sprites[state[83]].getWidth();
            numberBuffer.delete(0, numberBuffer.length());
            numberBuffer.append(value);
            numberText = numberBuffer.toString();
            for (int n = 0; n < numberText.length(); n++) {
                if (alignRight == 0) {
                    // A minus sign gives a negative index and draws image 11.
                    tmp[9] = numberText.charAt(n) - 48;
                    if (tmp[9] < 0) {
                        tmp[9] = 11;
                    }
                    // On the sheriff's poster the bounty digit images are used instead.
                    if (state[157] == 7 && state[96] == -1 && state[102] == 0) {
                        digitBase = state[100];
                    }
                    graphics.drawImage(sprites[digitBase + tmp[9]], x + n * (tmp[10] + 1), y, 0);
                } else {
                    tmp[9] = numberText.charAt(numberText.length() - 1 - n) - 48;
                    graphics.drawImage(sprites[state[83] + tmp[9]], x - n * (tmp[10] + 1), y, 0);
                }
            }
            return;
        }
        // The sentinel value draws only the money glyph.
        graphics.drawImage(sprites[state[83] + 10], x, y, 0);
    }


    /**
     * Draws only what update code flagged into the persistent back buffer, then copies it to the
     * screen with a border. While saving, or while PakReader reports loadedFromFile, it shows a
     * wait bar or SAVING instead. Flags clear as their parts are drawn.
     */
    public final void paint(Graphics g) {
        Graphics gBuff = backBuffer.getGraphics();
        if (!saving && !PakReader.loadedFromFile) {
            // Logo centred on a solid background.
            if (state[157] == 12 && logo != null) {
                gBuff.setColor(3604635);
                gBuff.fillRect(0, 0, 128, 160);
                gBuff.drawImage(logo, 128 - logo.getWidth() >> 1, 160 - logo.getHeight() >> 1, 0);
            }
            if (!PakReader.loading) {
                switch (state[157]) {
                    // state[135] bits select menu strips; the label and pointers are redrawn only
                    // when the selection changed.
                    case 1:
                        if (state[154] == 1) {
                            if (state[135] != 0) {
                                for (int i = 0; i < 8; i++) {
                                    if ((state[135] >> i & 1) != 0) {
                                        gBuff.drawImage(sprites[state[134] + i], 0, i * 16, 0);
                                        state[135] &= bitMasks[i];
                                    }
                                }
                            }
                            if (state[136] != state[137]) {
                                tmp[0] = 128 - measureString(mainMenuItems[state[136]]) >> 1;
                                tmp[1] = 160 - fontImages[0].getHeight() - 3;
                                tmp[2] = 118;
                                tmp[3] = 160 - tmp[2];
                                gBuff.setColor(0);
                                gBuff.fillRect(0, tmp[2], 128, tmp[3]);
                                drawString(mainMenuItems[state[136]], tmp[0], tmp[1], gBuff);
                                tmp[2] = tmp[0] - sprites[state[30]].getWidth() - 2;
                                tmp[3] = tmp[0] + measureString(mainMenuItems[state[136]]) + 2;
                                gBuff.drawImage(sprites[state[30] + 0], tmp[2], tmp[1] - 2, 0);
                                gBuff.drawImage(sprites[state[30] + 1], tmp[3], tmp[1] - 2, 0);
                                state[137] = state[136];
                            }
                        }
                        break;
                    case 2:
                    case 3:
                    case 11:
                        // Game menu lines, redrawn when state[129] is set.
                        if (state[157] == 11 && panels[2][2] == 2 && state[129] != 0) {
                            tmp[0] = panels[2][3] + 12;
                            tmp[1] = panels[2][4] + 4;
                            gBuff.setColor(2589410);
                            gBuff.fillRect(panels[2][3], panels[2][4] + 2, panels[2][5], panels[2][6] - 4);
                            for (int i = 0; i < state[128]; i++) {
                                drawString(gameMenuItems[i], tmp[0], tmp[1], gBuff);
                                tmp[1] += fontImages[0].getHeight() + 2;
                            }
                            state[129] = 0;
                        }
                        // Map strips marked in state[6], with bars above and below.
                        if (state[6] > 0) {
                            gBuff.setColor(11571555);
                            tmp[0] = 16;
                            gBuff.fillRect(0, 0, 128, tmp[0]);
                            gBuff.fillRect(0, 160 - tmp[0], 128, tmp[0]);
                            for (int i = 0; i < 8; i++) {
                                if ((state[6] >> i & 1) != 0) {
                                    gBuff.drawImage(sprites[state[5] + i], 0, i * 16 + 16, 0);
                                    state[6] &= bitMasks[i];
                                }
                            }
                            state[140] = 1;
                        }
                        // Town markers marked in state[7]; bits 24-25 pick the sprite: 0 plain, 1
                        // selected, 2 current, both bits drawn as current.
                        if (state[7] != 0) {
                            tmp[0] = townMarkers.length;
                            byte halfWidth = (byte) (sprites[state[0]].getWidth() >> 1);
                            for (int i = 0; i < tmp[0]; i++) {
                                if ((state[7] >> i & 1) != 0) {
                                    // Packed as kind << 24 | y << 12 | x.
                                    tmp[1] = townMarkers[i] & 0xfff;
                                    tmp[2] = townMarkers[i] >> 12 & 0xfff;
                                    tmp[3] = townMarkers[i] >> 24 & 3;
                                    if (tmp[3] == 3) {
                                        tmp[3] = 2;
                                    }
                                    gBuff.drawImage(sprites[state[0] + tmp[3]], tmp[1] - halfWidth,
                                            tmp[2] - halfWidth, 0);
                                }
                            }
                            state[8] = state[9];
                            state[7] = 0;
                        }
                        // The 13th month name covers month index 12, drawn on the day the ending
                        // is requested.
                        if (state[140] != 0) {
                            dateText = new StringBuffer().append(monthNames[state[138]]).append(" ").append(state[139])
                                    .append(", 1878").toString();
                            tmp[0] = measureString(dateText);
                            gBuff.setColor(8673054);
                            gBuff.fillRect((128 - tmp[0] >> 1) - 2, 0, tmp[0] + 4, fontImages[0].getHeight() + 4);
                            drawString(dateText, 128 - tmp[0] >> 1, 2, gBuff);
                            state[140] = 0;
                        }
                        // Route dots: every passed dot after a full redraw, otherwise just the
                        // newest.
                        if (state[11] > 0) {
                            if (state[16] == 1) {
                                for (int i = 0; i < state[14]; i++) {
                                    gBuff.drawImage(sprites[state[12]], (dotPositions[i] & 0xffff) - 2,
                                            (dotPositions[i] >> 16) - 2, 0);
                                }
                                state[16] = 0;
                            } else if (state[157] == 2) {
                                gBuff.drawImage(sprites[state[12]], (dotPositions[state[14]] & 0xffff) - 2,
                                        (dotPositions[state[14]] >> 16) - 2, 0);
                            }
                        }
                        // The selected town's name above its marker, nudged in 8-pixel steps to
                        // stay on screen.
                        if (state[8] >= 0 && state[157] == 2) {
                            tmp[0] = townMarkers[state[9]] & 0xfff;
                            tmp[1] = townMarkers[state[9]] >> 12 & 0xfff;
                            tmp[2] = measureString(townNames[state[9]]) + 8;
                            tmp[3] = tmp[0] - (tmp[2] >> 1);
                            while (tmp[3] < 0) {
                                tmp[3] += 8;
                            }
                            while (tmp[3] + tmp[2] > 128) {
                                tmp[3] -= 8;
                            }
                            tmp[1] -= fontImages[0].getHeight() + 1 + 4;
                            if (state[9] == 5) {
                                tmp[3] += 8;
                            }
                            drawString(townNames[state[9]], tmp[3], tmp[1], gBuff);
                            state[8] = -1;
                        }
                        if (state[157] == 3) {
                            switch (battleState) {
                                case 4:
                                case 7:
                                    if (battleState == 4) {
                                        tmp[0] = panels[0][4];
                                    }
                                    if (battleState == 7) {
                                        tmp[0] = 160;
                                    }
                                    // Curtain bars from both sides.
                                    if (state[34] == 1) {
                                        gBuff.setColor(0);
                                        gBuff.fillRect(0, 0, state[35] >> 13, tmp[0]);
                                        gBuff.fillRect(128 - (state[35] >> 13), 0, state[35] >> 13, tmp[0]);
                                    }
                                    // Health bar frames beside the panel, a white border and a
                                    // dark fill.
                                    if (battleState == 4) {
                                        tmp[0] = panels[0][3] + panels[0][5] + 6;
                                        gBuff.setColor(16777215);
                                        gBuff.fillRect(tmp[0] - 1, panels[0][4], 6, panels[0][6]);
                                        gBuff.fillRect(panels[0][3] - 11, panels[0][4], 6, panels[0][6]);
                                        gBuff.setColor(6356992);
                                        gBuff.fillRect(tmp[0], panels[0][4] + 1, 4, panels[0][6] - 2);
                                        gBuff.fillRect(panels[0][3] - 10, panels[0][4] + 1, 4, panels[0][6] - 2);
                                    }
                                    break;
                                case 5:
                                    tmp[0] = 160 - panels[0][6] - 4 - 64;
                                    // state[44] redraws sky and first horizon, state[46] the
                                    // second horizon layer.
                                    if (state[44] != 0) {
                                        tmp[1] = tmp[0] - 16;
                                        gBuff.drawImage(sprites[state[42]], 0, tmp[1], 0);
                                        gBuff.drawImage(sprites[state[42]], sprites[state[42]].getWidth(), tmp[1], 0);
                                        gBuff.setColor(skyColors[state[43]]);
                                        gBuff.fillRect(0, 0, 128, tmp[1] + 16);
                                        state[44] = 0;
                                        state[46] = 1;
                                    }
                                    if (state[46] != 0) {
                                        tmp[1] = tmp[0] - 16;
                                        gBuff.drawImage(sprites[state[45]], 0, tmp[1], 0);
                                        gBuff.drawImage(sprites[state[45]], sprites[state[45]].getWidth(), tmp[1], 0);
                                        state[46] = 0;
                                    }
                                    // Ground tiles whose redraw bits are set.
                                    for (int row = 0; row < 4; row++) {
                                        for (int col = 0; col < 8; col++) {
                                            tmp[1] = dustPattern[row][col];
                                            if (tmp[1] >> 8 != 0) {
                                                tmp[1] &= 0xf;
                                                dustPattern[row][col] &= 0xf;
                                                gBuff.drawImage(sprites[state[41] + tmp[1]], col * 16,
                                                        tmp[0] + row * 16, 0);
                                            }
                                        }
                                    }
                                    // state[56]: the party, with the ground tile under each, then
                                    // the frame set by its action state.
                                    if (state[56] != 0) {
                                        gBuff.drawImage(sprites[state[41] + 3], fighterPositions[1] & 0xffff, fighterPositions[1] >> 16, 0);
                                        gBuff.drawImage(sprites[state[53] + fighterStates[1]], fighterPositions[1] & 0xffff,
                                                fighterPositions[1] >> 16, 0);
                                        if (state[51] > 1) {
                                            for (int i = 2; i <= state[51]; i++) {
                                                if (i == 2) {
                                                    tmp[0] = 0;
                                                } else {
                                                    tmp[0] = 3;
                                                }
                                                gBuff.drawImage(sprites[state[41] + tmp[0]],
                                                        fighterPositions[2 + (i - 2)] & 0xffff, fighterPositions[2 + (i - 2)] >> 16, 0);
                                                gBuff.drawImage(sprites[state[54 + (i - 2)] + fighterStates[2 + (i - 2)]],
                                                        fighterPositions[2 + (i - 2)] & 0xffff, fighterPositions[2 + (i - 2)] >> 16, 0);
                                            }
                                        }
                                        state[56] = 0;
                                    }
                                    // Bandits, with the ground tile under each from dustPattern.
                                    if (state[57] != 0) {
                                        tmp[4] = 160 - panels[0][6] - 4 - 64;
                                        for (int i = 0; i < state[52]; i++) {
                                            tmp[2] = fighterPositions[4 + i] & 0xffff;
                                            tmp[3] = fighterPositions[4 + i] >> 16;
                                            tmp[5] = (tmp[3] - tmp[4]) / 16;
                                            tmp[6] = tmp[2] / 16;
                                            tmp[7] = dustPattern[tmp[5]][tmp[6]];
                                            gBuff.drawImage(sprites[state[41] + tmp[7]], fighterPositions[4 + i] & 0xffff,
                                                    fighterPositions[4 + i] >> 16, 0);
                                            gBuff.drawImage(sprites[state[39] + fighterStates[4 + i]], fighterPositions[4 + i] & 0xffff,
                                                    fighterPositions[4 + i] >> 16, 0);
                                        }
                                        state[57] = 0;
                                    }
                                    // Shot: the ground tile under it is restored, then the frame
                                    // drawn beside the shooter, left for the party and right for
                                    // bandits.
                                    if (state[65] >= -1) {
                                        if (state[59] <= 3) {
                                            tmp[1] = -8;
                                        } else {
                                            tmp[1] = 16;
                                        }
                                        tmp[4] = 160 - panels[0][6] - 4 - 64;
                                        tmp[2] = (fighterPositions[state[59]] & 0xffff) + tmp[1];
                                        tmp[3] = fighterPositions[state[59]] >> 16;
                                        tmp[5] = (tmp[3] - tmp[4]) / 16;
                                        tmp[6] = (tmp[2] + (state[66] >> 13)) / 16;
                                        tmp[7] = dustPattern[tmp[5]][tmp[6]];
                                        gBuff.drawImage(sprites[state[41] + tmp[7]], tmp[6] * 16,
                                                tmp[4] + tmp[5] * 16, 0);
                                        if (state[65] > -1) {
                                            if (state[59] <= 3) {
                                                tmp[0] = -sprites[state[64]].getWidth();
                                                tmp[1] = 0;
                                            } else {
                                                tmp[0] = sprites[state[64]].getWidth() << 1;
                                                tmp[1] = 3;
                                            }
                                            if (state[65] >= 6) {
                                                tmp[1] = 0;
                                            }
                                            tmp[2] = (fighterPositions[state[59]] & 0xff) + tmp[0];
                                            tmp[3] = (fighterPositions[state[59]] >> 16) + 8 - (sprites[state[64]].getHeight() >> 1);
                                            gBuff.drawImage(sprites[state[64] + state[65] + tmp[1]],
                                                    tmp[2] + (state[66] >> 13), tmp[3], 0);
                                        }
                                        if (state[65] == -1) {
                                            state[65] = -2;
                                        }
                                    }
                                    // Health bar of fighter state[58], filled from the bottom.
                                    // Health 50 of 100 in a 30-pixel panel fills half of 28, 14
                                    // pixels.
                                    if (state[58] != 0) {
                                        tmp[5] = panels[0][3] + panels[0][5] + 6;
                                        tmp[0] = fighterHealth[state[58]] << 13;
                                        tmp[1] = maxHealth[state[58]] << 13;
                                        if (state[58] >= 4) {
                                            tmp[1] = maxHealth[4 + state[50]] << 13;
                                        }
                                        if (state[58] > 3 && state[102] == 1) {
                                            tmp[1] = maxHealth[maxHealth.length - 1] << 13;
                                        }
                                        tmp[2] = fixedDiv(tmp[0], tmp[1]);
                                        tmp[3] = panels[0][6] - 2;
                                        tmp[3] <<= 13;
                                        tmp[4] = fixedMul(tmp[2], tmp[3]);
                                        tmp[4] >>= 13;
                                        tmp[3] >>= 13;
                                        if (state[58] <= 3) {
                                            gBuff.setColor(6356992);
                                            gBuff.fillRect(tmp[5], panels[0][4] + 1, 4, panels[0][6] - 2);
                                            gBuff.setColor(16711680);
                                            gBuff.fillRect(tmp[5], panels[0][4] + 1 + (tmp[3] - tmp[4]), 4, tmp[4]);
                                        } else {
                                            gBuff.setColor(6356992);
                                            gBuff.fillRect(panels[0][3] - 10, panels[0][4] + 1, 4, panels[0][6] - 2);
                                            gBuff.setColor(16711680);
                                            gBuff.fillRect(panels[0][3] - 10, panels[0][4] + 1 + (tmp[3] - tmp[4]), 4,
                                                    tmp[4]);
                                        }
                                        state[58] = 0;
                                    }
                                    // Blacks out the battle area.
                                    if (state[34] == 3) {
                                        gBuff.setColor(0);
                                        gBuff.fillRect(0, 0, 128, 160 - panels[0][6] - 4);
                                    }
                                    // Opening curtain: the whole scene is marked for redraw each
                                    // frame so it shows between the shrinking bars.
                                    if (state[34] == 4) {
                                        gBuff.setColor(0);
                                        gBuff.fillRect(0, 0, 128, state[35] >> 13);
                                        tmp[0] = 160 - panels[0][6] - 4;
                                        gBuff.fillRect(0, tmp[0] - (state[35] >> 13), 128, state[35] >> 13);
                                        state[44] = 1;
                                        for (int row = 0; row < 4; row++) {
                                            for (int col = 0; col < 8; col++) {
                                                dustPattern[row][col] |= 0x40000000;
                                            }
                                        }
                                        state[56] = 1;
                                        state[57] = 1;
                                    }
                                    break;
                                case 8:
                                    // Game over screen.
                                    if (state[56] != 0) {
                                        gBuff.setColor(0);
                                        gBuff.fillRect(0, 0, 128, 160);
                                        tmp[0] = sprites[state[30]].getWidth() * 2 + measureString("CONTINUE")
                                                + measureString("QUIT") + sprites[state[53]].getWidth() * 2;
                                        tmp[1] = 128 - tmp[0] >> 1;
                                        tmp[2] = 160 - fontImages[0].getHeight() >> 1;
                                        tmp[4] = tmp[2] - (sprites[state[53]].getHeight() - fontImages[0].getHeight()) + 1;
                                        drawString("CONTINUE", tmp[1], tmp[2], gBuff);
                                        tmp[1] += measureString("CONTINUE");
                                        gBuff.drawImage(sprites[state[53] + 0], tmp[1] - 4, tmp[4], 0);
                                        tmp[1] += sprites[state[30]].getWidth() + sprites[state[53]].getWidth();
                                        drawString("QUIT", tmp[1], tmp[2], gBuff);
                                        tmp[1] += measureString("QUIT");
                                        gBuff.drawImage(sprites[state[53] + 2], tmp[1], tmp[4], 0);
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
                        // Town background rows marked in state[79]: six street images, then the
                        // rows below them filled with the first image.
                        if (state[79] > 0) {
                            tmp[1] = 6;
                            for (int i = 0; i < tmp[1]; i++) {
                                if ((state[79] >> i & 1) != 0) {
                                    gBuff.drawImage(sprites[state[78] + i], 0, i * 16, 0);
                                    state[79] &= bitMasks[i];
                                }
                            }
                            tmp[0] = (160 - tmp[1] * 16) / 16 + 1;
                            for (int i = tmp[1]; i < tmp[1] + tmp[0]; i++) {
                                if ((state[79] >> i & 1) != 0) {
                                    gBuff.drawImage(sprites[state[78]], 0, i * 16, 0);
                                    state[79] &= bitMasks[i];
                                }
                            }
                        }
                        // Smoke and tail animation in the town view.
                        if (state[157] == 5 && state[154] == 1) {
                            if (sprites[state[92]] != null) {
                                gBuff.drawImage(sprites[state[92] + (animTimers[2] >> 13)], animTimers[0], animTimers[1], 0);
                            }
                            if (sprites[state[93]] != null) {
                                gBuff.drawImage(sprites[state[93] + animFrames[animTimers[5]]], animTimers[3], animTimers[4], 0);
                            }
                        }
                        // Status panel: town name, then the money after a money glyph.
                        if (state[8] == 1 && panels[1][2] == 2) {
                            gBuff.setColor(2589410);
                            gBuff.fillRect(panels[1][3], panels[1][4] + 1, panels[1][5], panels[1][6] - 4);
                            drawString(townNames[state[9]], panels[1][3], 6, gBuff);
                            tmp[0] = panels[1][3] + panels[1][5] - 9 * sprites[state[83]].getWidth();
                            tmp[1] = 6;
                            drawNumber(-19790415, tmp[0], panels[1][4] + tmp[1], 0, gBuff);
                            drawNumber(packedState[4] & 0xfffff, tmp[0] + 7, panels[1][4] + tmp[1], 0, gBuff);
                            state[8] = 0;
                        }
                        // Trade table: each good's name, icon and price box with buy and sell
                        // prices.
                        if (state[157] == 6 && mailPhase == 0) {
                            if (state[86] == 1 && panels[2][2] == 2) {
                                gBuff.setColor(1136008);
                                tmp[0] = 10;
                                tmp[1] = sprites[state[85]].getHeight() + 1;
                                tmp[2] = panels[2][4] + tmp[1];
                                tmp[3] = tmp[0] + measureString("DYNAMITE  ") + fontImages[0].getWidth();
                                tmp[4] = panels[2][4] + tmp[1];
                                tmp[5] = tmp[3] + sprites[state[85]].getWidth() + 2;
                                tmp[6] = sprites[state[83]].getWidth() * 3;
                                tmp[7] = tmp[6] + 18;
                                drawString("BUY   SELL", tmp[5] + 1, tmp[4] - 5, gBuff);
                                for (int item = 0; item < goodsNames.length; item++) {
                                    drawString(goodsNames[item], tmp[0], tmp[2], gBuff);
                                    gBuff.drawImage(sprites[state[85] + 1 + item], tmp[3], tmp[4], 0);
                                    gBuff.drawImage(sprites[state[85] + 0], tmp[5], tmp[4], 0);
                                    gBuff.fillRect(tmp[5] + sprites[state[85]].getWidth() - 1, tmp[4] + 1, 31,
                                            tmp[1] - 3);
                                    gBuff.drawImage(sprites[state[85] + 0],
                                            tmp[5] + sprites[state[85]].getWidth() - 4 + 31, tmp[4], 0);
                                    drawNumber(buyPrices[item], tmp[5] + tmp[6], tmp[4] + 2, 1, gBuff);
                                    drawNumber(sellPrices[item], tmp[5] + tmp[7], tmp[4] + 2, 0, gBuff);
                                    tmp[2] += tmp[1];
                                    tmp[4] += tmp[1];
                                }
                                state[86] = 0;
                            }
                            // Wagon and its slots: free, locked beyond capacity, or the cargo's
                            // icon.
                            if (state[89] != state[88] && panels[0][2] == 2) {
                                tmp[0] = packedState[4] >> 20;
                                tmp[0]--;
                                tmp[1] = panels[0][3];
                                tmp[2] = panels[0][4] + 2;
                                tmp[3] = tmp[1] + sprites[state[87]].getWidth();
                                tmp[4] = tmp[2] + 4;
                                tmp[8] = sprites[state[85]].getWidth() - sprites[state[84]].getWidth();
                                if (tmp[0] > -1) {
                                    gBuff.drawImage(sprites[state[87] + tmp[0]], tmp[1], tmp[2], 0);
                                }
                                for (int slot = 0; slot < 16; slot++) {
                                    tmp[5] = (slot & 1) != 0 ? sprites[state[84]].getHeight() + 1 : 0;
                                    if (tmp[0] > -1) {
                                        if (slot >= capacities[tmp[0]]) {
                                            tmp[6] = state[84] + 1;
                                        } else {
                                            tmp[6] = state[84];
                                            tmp[7] = getSlotValue(slot);
                                            if (tmp[7] > 0) {
                                                tmp[6] = state[85] + tmp[7];
                                            }
                                        }
                                    } else {
                                        tmp[6] = state[84] + 1;
                                    }
                                    gBuff.drawImage(sprites[tmp[6]],
                                            tmp[3] + (slot >> 1) * (sprites[state[84]].getWidth() + 1),
                                            tmp[4] + tmp[5], 0);
                                }
                                state[89] = state[88];
                            }
                        }
                        // Stable: capacity, cost, trade-in and final price.
                        if (state[157] == 10 && panels[2][2] == 2 && state[88] != state[89]) {
                            gBuff.setColor(2589410);
                            gBuff.fillRect(panels[2][3], panels[2][4] + 4, panels[2][5] - 4, panels[2][6] - 8);
                            tmp[0] = panels[2][3];
                            tmp[1] = panels[2][4] + 22;
                            gBuff.drawImage(sprites[state[87] + state[88]], tmp[0], tmp[1], 0);
                            tmp[2] = tmp[0] + sprites[state[87]].getWidth();
                            tmp[3] = tmp[1] + (sprites[state[84]].getHeight() >> 1);
                            for (int slot = 0; slot < 16; slot++) {
                                tmp[4] = (slot & 1) != 0 ? sprites[state[84]].getHeight() + 1 : 0;
                                tmp[5] = 0;
                                if (slot >= capacities[state[88]]) {
                                    tmp[5] = 1;
                                }
                                gBuff.drawImage(sprites[state[84] + tmp[5]],
                                        tmp[2] + (slot >> 1) * (sprites[state[84]].getWidth() + 1),
                                        tmp[3] + tmp[4], 0);
                            }
                            tmp[5] = tmp[3] + sprites[state[84]].getHeight() * 3;
                            tmp[10] = packedState[4] >> 20;
                            tmp[10]--;
                            int tradeIn = 0;
                            if (tmp[10] != -1) {
                                tradeIn = wagonTradeIn[tmp[10]];
                            }
                            int finalPrice = wagonPrices[state[88]] - tradeIn;
                            tmp[2] -= 3;
                            tmp[4] = tmp[2] + measureString("FINAL PRICE ");
                            drawString("CARGO HOLD", tmp[2] - 4, tmp[5], gBuff);
                            drawString("COST", tmp[2] - 4, tmp[5] + fontImages[0].getHeight() + 2, gBuff);
                            drawString("TRADE IN", tmp[2] - 4, tmp[5] + (fontImages[0].getHeight() + 2) * 2, gBuff);
                            drawString("FINAL PRICE", tmp[2] - 4, tmp[5] + (fontImages[0].getHeight() + 2) * 3, gBuff);
                            tmp[0] = capacities[state[88]];
                            tmp[1] = wagonPrices[state[88]];
                            tmp[2] = tradeIn;
                            tmp[3] = finalPrice;
                            for (int row = 0; row < 4; row++) {
                                if (row == 0) {
                                    drawNumber(tmp[row], tmp[4], tmp[5], 0, gBuff);
                                } else {
                                    drawNumber(-19790415, tmp[4], tmp[5], 0, gBuff);
                                    drawNumber(tmp[row], tmp[4] + fontImages[0].getWidth(), tmp[5], 0, gBuff);
                                }
                                tmp[5] += fontImages[0].getHeight() + 2;
                            }
                            state[89] = state[88];
                        }
                        // Bounty poster with mugshot, name and reward.
                        if (state[157] == 7 && panels[2][2] == 2 && state[96] == -1 && state[102] == 0) {
                            tmp[0] = panels[2][6] - sprites[state[97]].getHeight() >> 1;
                            tmp[0] += panels[2][4];
                            gBuff.drawImage(sprites[state[97]], 128 - sprites[state[97]].getWidth() >> 1, tmp[0], 0);
                            tmp[1] = tmp[0] + 13;
                            tmp[2] = tmp[0] + 43;
                            tmp[3] = tmp[0] + 53;
                            tmp[4] = (128 - sprites[state[98]].getWidth() >> 1) + 8;
                            gBuff.drawImage(sprites[state[98]], 128 - sprites[state[98]].getWidth() >> 1, tmp[1], 0);
                            gBuff.drawImage(sprites[state[99]], 128 - sprites[state[99]].getWidth() >> 1, tmp[3], 0);
                            drawNumber(state[103], tmp[4], tmp[2], 0, gBuff);
                        }
                        // Gun smith: weapons 1 and 3 as two copies of images 0 and 1, weapon 2 as
                        // image 1, weapons 4 to 6 as images 2 to 4.
                        if (state[157] == 9 && panels[2][2] == 2 && state[126] != state[127]) {
                            gBuff.setColor(2589410);
                            gBuff.fillRect(panels[2][3], panels[2][4] + 4, panels[2][5] - 4, panels[2][6] - 8);
                            tmp[0] = sprites[state[125]].getWidth();
                            tmp[1] = sprites[state[125]].getHeight();
                            tmp[2] = state[126];
                            tmp[3] = 0;
                            if (tmp[2] < 4) {
                                if (tmp[2] == 1) {
                                    tmp[2] = 0;
                                    tmp[3] = 1;
                                }
                                if (tmp[2] == 3) {
                                    tmp[2] = 1;
                                    tmp[3] = 1;
                                }
                                if (tmp[2] == 2) {
                                    tmp[2] = 1;
                                }
                            } else {
                                tmp[2] -= 2;
                            }
                            if (tmp[3] == 0) {
                                gBuff.drawImage(sprites[state[125] + tmp[2]], 128 - tmp[0] >> 1, panels[2][4] + 30, 0);
                            } else {
                                gBuff.drawImage(sprites[state[125] + tmp[2]], (128 - tmp[0] >> 1) - 16,
                                        panels[2][4] + 30, 0);
                                gBuff.drawImage(sprites[state[125] + tmp[2]], (128 - tmp[0] >> 1) + 16,
                                        panels[2][4] + 30, 0);
                            }
                            state[127] = state[126];
                            tmp[2] = panels[2][4] + tmp[1] + 34;
                            drawString(new StringBuffer().append("COST    $").append(gunPrices[state[126]]).toString(),
                                    128 - tmp[0] >> 1, tmp[2], gBuff);
                            tmp[2] += fontImages[0].getHeight() + 4;
                            drawString(new StringBuffer().append("ATTACK ").append(weaponDamage[state[126]]).toString(),
                                    128 - tmp[0] >> 1, tmp[2], gBuff);
                        }
                        break;
                    // Intro: a black screen, then the hero choice line.
                    case 13:
                        if (state[135] != 0 && state[154] == 0) {
                            gBuff.setColor(0);
                            gBuff.fillRect(0, 0, 128, 160);
                            state[135] = 0;
                        }
                        if (state[4] == 1 && state[135] != 0) {
                            gBuff.setColor(0);
                            gBuff.fillRect(0, 0, 128, 140);
                            state[135] = 0;
                            tmp[0] = 128 - measureString("COWBOY     COWGIRL") >> 1;
                            tmp[1] = 160 - fontImages[0].getHeight() >> 1;
                            drawString("COWBOY     COWGIRL", tmp[0], tmp[1], gBuff);
                        }
                        break;
                    // Credits: each line drawn while on screen.
                    case 14:
                        if (state[154] == 1) {
                            gBuff.setColor(0);
                            gBuff.fillRect(0, 0, 128, 160);
                            tmp[0] = 0;
                            for (int i = 0; i < state[143]; i++) {
                                tmp[0] = (state[141] >> 13) + i * (fontImages[0].getHeight() + 4);
                                if (tmp[0] > 0 && tmp[0] < 160) {
                                    gBuff.drawImage(sprites[state[142] + i],
                                            128 - sprites[state[142] + i].getWidth() >> 1, tmp[0], 0);
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Panel frames: corners from the border images and filled edges, for panels
                // opening, closing or marked for redraw.
                if (panels != null) {
                    for (int i = 0; i < panels.length; i++) {
                        if (panels[i][5] != 0 || panels[i][6] != 0) {
                            dirty = true;
                            if (panels[i][2] == 1 || panels[i][2] == 3 || panels[i][2] == 5 || panels[i][2] == 6) {
                                if (panels[i][2] == 6) {
                                    gBuff.setColor(0);
                                    gBuff.fillRect(0, panels[i][4], 128, 160 - panels[i][4]);
                                }
                                gBuff.drawImage(sprites[state[17]], panels[i][3] - 4, panels[i][4], 0);
                                gBuff.drawImage(sprites[state[17] + 2], panels[i][3] - 4, panels[i][4] + panels[i][6] - 4, 0);
                                gBuff.drawImage(sprites[state[17] + 3], panels[i][3] + panels[i][5], panels[i][4], 0);
                                gBuff.drawImage(sprites[state[17] + 5], panels[i][3] + panels[i][5],
                                        panels[i][4] + panels[i][6] - 4, 0);
                                gBuff.setColor(2589410);
                                gBuff.fillRect(panels[i][3] - 3, panels[i][4] + 4, 3, panels[i][6] - 8);
                                gBuff.fillRect(panels[i][3] + panels[i][5], panels[i][4] + 4, 4, panels[i][6] - 8);
                                gBuff.fillRect(panels[i][3], panels[i][4] + 1, panels[i][5], panels[i][6] - 2);
                                gBuff.setColor(16777215);
                                gBuff.drawLine(panels[i][3], panels[i][4], panels[i][3] + panels[i][5] - 1, panels[i][4]);
                                gBuff.drawLine(panels[i][3], panels[i][4] + panels[i][6] - 1, panels[i][3] + panels[i][5] - 1,
                                        panels[i][4] + panels[i][6] - 1);
                                gBuff.drawLine(panels[i][3] - 4, panels[i][4] + 4, panels[i][3] - 4,
                                        panels[i][4] + panels[i][6] - 5);
                                gBuff.drawLine(panels[i][3] + panels[i][5] + 3, panels[i][4] + 4,
                                        panels[i][3] + panels[i][5] + 3, panels[i][4] + panels[i][6] - 5);
                            }
                        }
                    }
                }
                // Text box: state[27] is the panel plus one whose lines need drawing; the portrait
                // sits where state[25] says, its frame from state[40] for bandits or state[21] for
                // the party.
                int box = 0;
                if (state[27] > 0) {
                    box = state[27] - 1;
                }
                if (state[23] == 1 && (panels[box][2] == 5 || state[26] != 0)) {
                    if (panels[box][2] == 5) {
                        panels[box][2] = 2;
                    }
                    if (panels[box][2] == 6) {
                        panels[box][2] = 2;
                    }
                    if (state[24] > -1) {
                        if (state[25] == 1) {
                            tmp[0] = panels[0][5] - sprites[state[24]].getWidth() + 3;
                        } else {
                            tmp[0] = -3;
                        }
                        if (state[24] != state[18] && state[24] != state[19] && state[24] != state[20]) {
                            tmp[1] = state[40];
                        } else {
                            tmp[1] = state[21];
                        }
                        gBuff.drawImage(sprites[state[24] + tmp[1]], panels[0][3] + tmp[0], panels[0][4] + 1, 0);
                        state[26] = 0;
                        tmp[2] = state[22] >> 16;
                        if (tmp[2] != 0) {
                            gBuff.drawImage(sprites[state[146]], panels[0][3] + tmp[0], panels[0][4] + 1, 0);
                        }
                    }
                    state[26] = 0;
                    if (state[27] > 0) {
                        if (state[24] > -1) {
                            if (state[25] == 0) {
                                tmp[0] = sprites[state[24]].getWidth();
                                tmp[1] = 0;
                            } else {
                                tmp[0] = 0;
                                tmp[1] = sprites[state[24]].getWidth();
                            }
                        } else {
                            tmp[1] = 1;
                            tmp[0] = 1;
                        }
                        gBuff.setColor(16777215);
                        tmp[1] = panels[box][6] / (fontImages[0].getHeight() + 2);
                        // Draws as many lines from state[29] as the panel height fits.
                        for (int line = state[29]; line < state[28] && line < state[29] + tmp[1]; line++) {
                            drawChars(pageLines[line], panels[box][3] + tmp[0],
                                    panels[box][4] + 2 + (line - state[29]) * (fontImages[0].getHeight() + 2), gBuff);
                        }
                        state[27] = 0;
                    }
                }
                // Selection pointer: the old position is cleared with the background, or ground
                // tiles during target choice, then the new one drawn.
                if (buttonPositions[0] != -1 && state[31] != 0) {
                    // Positions are packed as y << 16 | x.
                    tmp[2] = buttonPositions[state[32]] & 0xffff;
                    tmp[3] = buttonPositions[state[32]] >> 16;
                    if (state[47] == 1 && battleState == 5) {
                        if (state[157] == 3 && battleState == 5) {
                            tmp[4] = 160 - panels[0][6] - 4 - 64;
                            tmp[5] = (tmp[3] - tmp[4]) / 16;
                            tmp[6] = tmp[2] / 16;
                            tmp[7] = dustPattern[tmp[5]][tmp[6]];
                            gBuff.drawImage(sprites[state[41] + tmp[7]], tmp[6] * 16, tmp[4] + tmp[5] * 16, 0);
                        }
                    } else if (state[157] != 5) {
                        gBuff.setColor(2589410);
                        if (state[157] == 6 && mailPhase == 0) {
                            gBuff.setColor(1593484);
                        }
                        if (battleState == 8 || state[157] == 13) {
                            gBuff.setColor(0);
                        }
                        gBuff.fillRect(tmp[2], tmp[3], sprites[state[30]].getWidth(), sprites[state[30]].getHeight());
                    }
                    if (state[31] != -1 && panels[2][2] != 3) {
                        tmp[0] = buttonPositions[state[33]] & 0xffff;
                        tmp[1] = buttonPositions[state[33]] >> 16;
                        tmp[2] = 0;
                        if (state[49] == 1 && state[47] == 1 || state[157] == 8 && state[104] == 0 || state[157] == 11
                                || battleState == 8 || state[157] == 13) {
                            tmp[2] = 1;
                        }
                        if (state[157] == 6 && mailPhase == 0 && (state[33] & 1) != 0) {
                            tmp[2] = 1;
                        }
                        if (state[157] != 5) {
                            gBuff.drawImage(sprites[state[30] + tmp[2]], tmp[0], tmp[1], 0);
                        }
                        // Town: six buttons, the selected one at offset 0 and the others at 4.
                        if (state[157] == 5) {
                            for (int item = 0; item < 6; item++) {
                                tmp[0] = item == state[33] ? 0 : 4;
                                tmp[1] = 0;
                                if (item == 2) {
                                    tmp[1] = 1;
                                }
                                if (item > 2) {
                                    tmp[1] = 2;
                                }
                                if (item == 5) {
                                    tmp[1] = 3;
                                }
                                gBuff.drawImage(sprites[state[81] + tmp[1] + tmp[0]], buttonPositions[item] & 0xffff,
                                        buttonPositions[item] >> 16, 0);
                            }
                        }
                    }
                    state[31] = 0;
                    state[32] = state[33];
                }
                // Slider buttons, one per nibble of state[133].
                if (state[133] != 0 || dirty) {
                    dirty = false;
                    if ((state[133] & 0xf) != 0 && state[130] > state[83]) {
                        gBuff.drawImage(sprites[state[130] + 0], 0, state[131], 0);
                    }
                    if ((state[133] >> 4 & 0xf) != 0) {
                        gBuff.drawImage(sprites[state[130] + 1], 128 - sprites[state[130]].getWidth(), state[131], 0);
                    }
                    if ((state[133] >> 8 & 0xf) != 0) {
                        gBuff.drawImage(sprites[state[130] + 2], 128 - sprites[state[130]].getWidth(), state[131], 0);
                    }
                }
            }
            // Loading bar: 2150 of 4300 bytes gives half of 128, 64 pixels.
            if (PakReader.loading && PakReader.repaintEnabled) {
                fadingOut = true;
                state[158] = 655360;
                int barWidth = fixedMul(1048576, fixedDiv(PakReader.loadedBytes << 13, PakReader.expectedBytes << 13)) >> 13;
                gBuff.setColor(16777215);
                gBuff.fillRect(0, 0, barWidth, fontImages[0].getHeight() + 2);
            }
            // Revealing fade.
            if (fadingOut && !PakReader.loading && PakReader.repaintEnabled) {
                if (state[158] <= 0) {
                    fadingOut = false;
                }
                gBuff.setColor(0);
                gBuff.fillRect(0, 0, 128, state[158] >> 13);
                gBuff.fillRect(0, 160 - (state[158] >> 13), 128, 160);
                state[158] -= state[36];
            }
            // Covering fade.
            if (fading) {
                if (state[158] >> 13 >= 80) {
                    fading = false;
                    state[158] = 655360;
                    state[36] = 10;
                }
                gBuff.setColor(0);
                gBuff.fillRect(0, 0, 128, state[158] >> 13);
                gBuff.fillRect(0, 160 - (state[158] >> 13), 128, 160);
                state[158] += state[36];
            }
            // Fills the border and copies the buffer to the screen.
            g.setColor(0);
            g.fillRect(0, 0, 132, 176);
            g.drawImage(backBuffer, 2, 8, 0);
            return;
        }
        // During loads outside the game menu a PLEASE WAIT bar; while saving from the menu a
        // SAVING line in its panel.
        if (state[157] != 11) {
            gBuff.setColor(6710886);
            gBuff.fillRect(0, 0, 128, fontImages[0].getHeight() + 2);
            drawString("PLEASE WAIT", 128 - measureString("PLEASE WAIT") >> 1, 1, gBuff);
            g.drawImage(backBuffer, 2, 8, 0);
            return;
        }
        gBuff.setColor(2589410);
        gBuff.fillRect(panels[2][3] + 4, panels[2][4] + 4, panels[2][5] - 8, panels[2][6] - 8);
        drawString("SAVING", panels[2][3] + 4, panels[2][4] + 4, gBuff);
        g.drawImage(backBuffer, 2, 8, 0);
    }


    // Unpacks the party bit fields, appends a member and packs them again.
    public static final void pushUnit(int canHeal, int weapon, int health) {
        // Unpacks health 0-2, heal flags 3-5 and weapons 6-8.
        tmp[0] = packedState[0] >> 0 & 127;
        tmp[1] = packedState[0] >> 9 & 127;
        tmp[2] = packedState[0] >> 17 & 127;
        tmp[3] = 0;
        tmp[4] = packedState[0] >> 16 & 1;
        tmp[5] = packedState[0] >> 25 & 1;
        // & 10 + 5 is & 15, since + binds tighter than &.
        tmp[6] = packedState[1] >> 0 & 10 + 5;
        tmp[7] = packedState[1] >> 4 & 10 + 5;
        tmp[8] = packedState[1] >> 8 & 10 + 5;
        // With one member, health goes to tmp[1], the heal flag to tmp[4] (bit 16), the weapon to
        // tmp[7].
        tmp[0 + state[51]] = health;
        tmp[3 + state[51]] = canHeal;
        tmp[6 + state[51]] = weapon;
        state[51]++;
        maxHealth[state[51]] = health;
        // Repacks with the new party size in bits 27 up.
        packedState[0] = tmp[0] << 0
                | tmp[3] << 8
                | tmp[1] << 9
                | tmp[4] << 16
                | tmp[2] << 17
                | tmp[5] << 16 + 9
                | state[51] << 16 + 11;
        packedState[1] = tmp[6] << 0 | tmp[7] << 4 | tmp[8] << 8;
    }

    // Removes a party member and shifts the following one down.
    public static final void popUnit(int slot) {
        // Slot is 1-based; after the decrement 1 means member 2, whose place member 3 takes, and 2
        // means member 3, which is cleared.
        slot--;
        state[51]--;
        tmp[0] = packedState[0] >> 0 & 127;
        tmp[1] = packedState[0] >> 9 & 127;
        tmp[2] = packedState[0] >> 17 & 127;
        tmp[3] = 0;
        tmp[4] = packedState[0] >> 16 & 1;
        tmp[5] = packedState[0] >> 25 & 1;
        tmp[6] = packedState[1] >> 0 & 10 + 5;
        tmp[7] = packedState[1] >> 4 & 10 + 5;
        tmp[8] = packedState[1] >> 8 & 10 + 5;
        if (slot == 1) {
            tmp[0 + slot] = tmp[0 + slot + 1];
            tmp[3 + slot] = tmp[3 + slot + 1];
            tmp[6 + slot] = tmp[6 + slot + 1];
            tmp[0 + slot + 1] = 0;
            tmp[3 + slot + 1] = 0;
            tmp[6 + slot + 1] = 0;
            maxHealth[2] = maxHealth[3];
            state[114] = state[115];
        }
        if (slot == 2) {
            tmp[0 + slot] = 0;
            tmp[3 + slot] = 0;
            tmp[6 + slot] = 0;
        }
        packedState[0] = tmp[0] << 0
                | tmp[3] << 8
                | tmp[1] << 9
                | tmp[4] << 16
                | tmp[2] << 17
                | tmp[5] << 16 + 9
                | state[51] << 16 + 11;
        packedState[1] = tmp[6] << 0 | tmp[7] << 4 | tmp[8] << 8;
        // Heal flags copied to state[48] for the battle menus.
        state[48] = tmp[4] | tmp[5] << 8;
    }

    // Slots are 4-bit nibbles spread over packedState[2] and packedState[3].
    public static final int countFreeSlots() {
        // No wagon, no slots. packedState[2] holds slots 0-7 and packedState[3] slots 8-15,
        // counted up to capacity; capacity 12 counts 8 in the first word and 4 in the second.
        if (packedState[4] >> 16 + 4 == 0) {
            return 0;
        }
        int count = 0;
        for (int index = 0; index < 10 - 2 && index < capacities[(packedState[4] >> 16 + 4) - 1]; index++) {
            if ((packedState[2] & nibbleMasks[index]) == 0) {
                count++;
            }
        }
        for (int index = 0; index < 10 - 2 && index + 10 - 2 < capacities[(packedState[4] >> 16 + 4) - 1]; index++) {
            if ((packedState[3] & nibbleMasks[index]) == 0) {
                count++;
            }
        }
        return count;
    }

    public static final int allocSlot(int value) {
        // Writes value into the first empty nibble within capacity and returns its index within
        // its word, or -1 when full or without a wagon. The value is ORed in, so it must be 1 to
        // 15.
        if (packedState[4] >> 16 + 4 == 0) {
            return -1;
        }
        for (int slot = 0; slot < 10 - 2; slot++) {
            if (slot >= capacities[(packedState[4] >> 16 + 4) - 1]) {
                return -1;
            }
            if ((packedState[2] & nibbleMasks[slot]) == 0) {
                packedState[2] |= value << (slot << 2);
                return slot;
            }
        }
        for (int slot = 0; slot < 10 - 2; slot++) {
            if (slot + (10 - 2) >= capacities[(packedState[4] >> 16 + 4) - 1]) {
                return -1;
            }
            if ((packedState[3] & nibbleMasks[slot]) == 0) {
                packedState[3] |= value << (slot << 5 - 3);
                return slot;
            }
        }
        return -1;
    }

    /**
     * Reads a nibble: slots 0-7 from packedState[2], 8-15 from packedState[3].
     */
    public static final int getSlotValue(int slot) {
        if (slot < 10 - 2) {
            tmp[11] = slot * (1 << 5 - 3);
            tmp[10] = packedState[2] >> tmp[11] & 15;
        } else {
            tmp[11] = (slot - (10 - 2)) * (1 << 5 - 3);
            tmp[10] = packedState[3] >> tmp[11] & 15;
        }
        return tmp[10];
    }

    // Clears a slot and compacts the remaining ones.
    public static final void freeSlot(int slot) {
        // Clears the slot, then rebuilds both words by re-adding every non-empty value in order,
        // so cargo stays packed at the front: 3, 0, 5 becomes 3, 5.
        if (slot < 8) {
            packedState[2] &= clearMasks[slot];
        } else {
            packedState[3] &= clearMasks[slot - 8];
        }
        int low = packedState[2];
        int high = packedState[3];
        packedState[2] = 0;
        packedState[3] = 0;
        for (int index = 0; index < 10 + 6; index++) {
            int value;
            if (index < 8) {
                value = (low & nibbleMasks[index]) >> index * (1 << 5 - 3);
            } else {
                value = (high & nibbleMasks[index - 8]) >> (index - 8) * (1 << 5 - 3);
            }
            // the top nibble comes out negative after the arithmetic shift
            if (value < 0) {
                value += 16;
            }
            if (value > 0) {
                allocSlot(value);
            }
        }
    }

    /**
     * state[70]: 0 shot and damage, 1 heal, 2 hit reaction, 3 end of turn; state[60] counts
     * milliseconds in the phase.
     */
    public static final void updateUnit(int attacker, int target) {
        switch (state[70]) {
            case 0:
                // The shot starts 150 ms into the turn, with a party member's own weapon.
                if (state[60] > 150) {
                    if (state[65] < 0 && attacker <= 4 - 1) {
                        switch (state[59]) {
                            case 1:
                                state[69] = packedState[1] >> 0 & 15;
                                break;
                            case 2:
                                state[69] = packedState[1] >> 4 & 15;
                                break;
                            case 3:
                                state[69] = packedState[1] >> 8 & 15;
                                break;
                        }
                        state[67] = state[69];
                        state[65] = 0;
                    }
                    // Bandit types pick weapon and start frame; types 3 and 4 fire a moving bullet
                    // (weapon 7, frames 6 and 7).
                    if (attacker >= 4) {
                        if (state[60] < 500) {
                            state[58] = attacker;
                        }
                        if (state[65] < 0) {
                            switch (state[50]) {
                                case 0:
                                    state[65] = 0;
                                    state[69] = 0;
                                    break;
                                case 1:
                                    state[65] = 1;
                                    state[69] = 4;
                                    break;
                                case 2:
                                    state[65] = 2;
                                    state[69] = 5;
                                    break;
                                case 3:
                                    state[65] = 6;
                                    state[69] = 7;
                                    break;
                                case 4:
                                    state[65] = 6;
                                    state[69] = 7;
                            }
                            if (state[69] != 7) {
                                state[67] = state[69];
                            } else {
                                state[67] = 6;
                            }
                        }
                    }
                    // state[68] advances 64 × ms, so each gunshotFrames entry lasts 8192 / 64 =
                    // 128 ms; it stops on the last entry.
                    if (state[69] != 7) {
                        state[68] += state[3] << 3;
                        if (state[68] >> 7 + 6 > gunshotFrames[state[67]].length - 1) {
                            state[68] = gunshotFrames[state[67]].length - 1 << 7 + 6;
                        }
                        state[65] = gunshotFrames[state[67]][state[68] >> 7 + 6];
                    } else {
                        // Moving bullet: state[66] carries its offset.
                        state[66] += fixedMul(state[3], 196608);
                        if (state[66] >> 7 + 6 >= 64) {
                            state[66] = 475136;
                        }
                        state[65]++;
                        if (state[65] > 7) {
                            state[65] = 6;
                        }
                    }
                }
                // Shot finished: the target is hit and, unless healing, loses damage.
                if ((state[68] == gunshotFrames[state[67]].length - 1 << 7 + 6 && state[69] != 7
                        || state[69] == 7 && state[60] > 500)) {
                    state[68] = 0;
                    state[70] = 2;
                    state[60] = 0;
                    fighterStates[target] = 2;
                    state[57] = 1;
                    state[56] = 1;
                    if (state[49] != 1 || state[59] > 3) {
                        // damage with a random spread of either sign
                        tmp[0] = weaponDamage[state[69]] << 13;
                        // Spread 0 to 819 in 13-bit fixed point, with a random sign. MAGNUM: 8 ×
                        // 8192 = 65536, 819 adds 6552, so 72088 >> 13 = 8, or 7 when subtracted.
                        tmp[1] = random.nextInt() & 819;
                        tmp[2] = random.nextInt() & 4095;
                        if (tmp[2] < 2047) {
                            tmp[2] = 1;
                        } else {
                            tmp[2] = -1;
                        }
                        tmp[3] = tmp[0] + fixedMul(tmp[1], tmp[0]) * tmp[2];
                        tmp[3] >>= 7 + 6;
                        fighterHealth[target] -= tmp[3];
                        if (fighterHealth[target] <= 0) {
                            fighterStates[target] = 3;
                        }
                    }
                    state[58] = target;
                }
                break;
            case 1:
                // Heals 15 once, capped at maximum.
                if (state[60] == 0) {
                    fighterHealth[target] += 15;
                    if (fighterHealth[target] >= maxHealth[target]) {
                        fighterHealth[target] = maxHealth[target];
                    }
                }
                state[21] = 0;
                if (target == 1) {
                    wrapText(state[18], 1, 0, "YEEHAA! ");
                }
                if (target == 2) {
                    wrapText(state[19], 1, 0, "YEEHAA!");
                }
                if (target == 3) {
                    wrapText(state[20], 1, 0, "YEEHAA!");
                }
                if (state[60] > 1000) {
                    state[70] = 3;
                    state[60] = 0;
                }
                break;
            case 2:
                state[65] = -1;
                if (attacker <= 4 - 1) {
                    if (state[40] != 4 - 1) {
                        state[40] = 2;
                    }
                    wrapText(state[38], 0, 0, "ARGH!");
                } else {
                    if (state[21] != 4 - 1) {
                        state[21] = 2;
                    }
                    if (target == 1) {
                        wrapText(state[18], 1, 0, "OUCH! ");
                    }
                    if (target == 2) {
                        wrapText(state[19], 1, 0, "UGH!");
                    }
                    if (target == 3) {
                        wrapText(state[20], 1, 0, "OUGHF!");
                    }
                }
                if (state[60] > 500) {
                    state[70] = 3;
                    state[60] = 0;
                }
                break;
            case 3:
                state[40] = 0;
                state[21] = 0;
                fighterStates[attacker] = 0;
                if (fighterStates[target] != 3) {
                    fighterStates[target] = 0;
                }
                state[22] = 0;
                state[57] = 1;
                state[56] = 1;
                state[65] = -1;
                state[66] = 0;
                setupAttackMenu();
                state[70] = 0;
                state[63] = 0;
        }
        // state[3] >> 3 is milliseconds.
        state[60] += state[3] >> 11 - 8;
    }

    public static final void setupAttackMenu() {
        // After the last party member the bandits act from index 4; after the last bandit the hero
        // returns. Members 2 and 3 with heal flags get HEAL.
        if (state[59] == state[51]) {
            state[59] = 6 - 2;
            state[21] = 0;
            wrapText(state[18], 1, 0, "COME ON! ");
            return;
        }
        state[59]++;
        state[49] = 0;
        if (state[59] == 1) {
            state[49] = 0;
        }
        if (state[59] == 1 + 1 && (state[48] & 255) != 0) {
            state[49] = 1;
        }
        if (state[59] == 3 && (state[48] >> 8 & 255) != 0) {
            state[49] = 1;
        }
        if (state[59] - (7 - 3) >= state[52]) {
            state[49] = 0;
            state[59] = 1;
        }
        // A party turn: menu laid out beside the portrait.
        if (state[59] <= 3) {
            state[47] = 0;
            for (int index = 0; index < buttonPositions.length; index++) {
                buttonPositions[index] = -1;
            }
            tmp[0] = panels[0][3] + panels[0][5] - sprites[state[18]].getWidth() - 12;
            tmp[1] = panels[0][4] + 4;
            tmp[2] = panels[0][4] + (fontImages[0].getHeight() + 1);
            state[33] = 0;
            state[32] = 0;
            buttonPositions[0] = tmp[1] << 10 + 6 | tmp[0];
            buttonPositions[1] = tmp[2] << 10 + 6 | tmp[0];
            if (state[59] == 1) {
                state[21] = 1;
                wrapText(state[18], 1, 0, "ATTACK%%BRIBE");
                menuLayout = 131073;
                state[33] = 0;
                state[32] = 0;
            }
            if (state[59] == 1 + 1) {
                if (state[49] == 0) {
                    wrapText(state[19], 1, 0, "ATTACK");
                } else {
                    wrapText(state[19], 1, 0, "HEAL");
                }
                menuLayout = 65537;
                buttonPositions[1] = -1;
                state[33] = 0;
            }
            if (state[59] == 3) {
                if (state[49] == 0) {
                    wrapText(state[20], 1, 0, "ATTACK");
                } else {
                    wrapText(state[20], 1, 0, "HEAL");
                }
                menuLayout = 65537;
                buttonPositions[1] = -1;
                state[33] = 0;
            }
            state[31] = 1;
            state[58] = state[59];
        }
    }

    public static final void handleBribe() {
        // Bribe stage in state[75], advanced in updateMenu. Stage 6 sets the price: bandits'
        // health total × (type + 1); two type-1 bandits at 15 need 60. Stage 8 succeeds, 9 passes
        // the turn.
        switch (state[75]) {
            case 1:
                state[21] = 2;
                wrapText(state[18], 1, 0, "PLEASE! I HAVE MONEY...");
                break;
            case 1 + 1:
                state[22] = 0;
                state[40] = 0;
                wrapText(state[38], 0, 0, "HAW HAW HAW! COWARD! SHOW ME WHAT YOU'VE GOT...");
                break;
            case 3:
                wrapText(state[18], 1, 0, "I HAVE...");
                break;
            case 4:
                wrapText(-1, 1, 0, "PRESS UP OR DOWN TO ADJUST THE AMOUNT AND PRESS THE JOYSTICK TO OFFER IT.");
                break;
            case 5:
                tmp[0] = packedState[4] & 1048575;
                wrapText(-1, 1, 0, new StringBuffer().append("YOU HAVE $").append(tmp[0]).append("%%OFFER $").append(state[76]).toString());
                break;
            case 6:
                state[22] = 0;
                tmp[3] = 0;
                for (int index = 0; index < state[52]; index++) {
                    tmp[3] += fighterHealth[4 + index];
                }
                tmp[3] *= state[50] + 1;
                state[77] = tmp[3];
                if (state[76] >= state[77]) {
                    forceRewrap = true;
                    wrapText(state[38], 0, 0, "HAHA! RUN YOU COWARD...");
                    wrapText(state[38], 0, 0, "HAHA! LAUF DAVON ANGSTHASE...");
                    break;
                }
                wrapText(state[38], 0, 0, "DO YOU TAKE ME FOR A FOOL?!");
                break;
            case 7:
                if (state[76] >= state[77]) {
                    state[75] = 8;
                } else {
                    state[75] = 9;
                }
                state[76] = 0;
                break;
            case 8:
                state[75] = 0;
                state[47] = 0;
                state[33] = 0;
                state[74] = 2;
                break;
            case 9:
                state[59] = 4;
                state[75] = 0;
                state[47] = 0;
                state[33] = 0;
        }
    }

    public final void keyPressed(int keyCode) {
        // Keys are ignored during fades; raw codes -1 and -4 are read before game actions, as
        // confirm and back.
        if (fadingOut || fading) {
            return;
        }
        anyKeyDown = 1;
        if (keyCode == -1) {
            confirmPressed = 1;
            return;
        }

        if (keyCode == -4) {
            backKey = 1;
            return;
        }
        switch (getGameAction(keyCode)) {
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
                confirmPressed = 1;
                return;
            case GAME_A:
                return;
            case GAME_C:
                return;
            case GAME_B:
                return;
        }

    }

    public final void keyReleased(int keyCode) {
        // Any release clears anyKeyDown, so the flag holds only while a key is down.
        anyKeyDown = 0;
        if (keyCode == -1) {
            confirmPressed = 0;
            return;
        }

        if (keyCode == -4) {
            backKey = 0;
            return;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                upKey = 0;
                return;
            case LEFT:
                leftKey = 0;
                return;
            case RIGHT:
                rightKey = 0;
                return;
            case DOWN:
                downKey = 0;
                return;
            case FIRE:
                confirmPressed = 0;
                break;
        }

    }

    public static final void loadGame() {
        // Reads records in saveGame's order from record 1: hero, five packed words, 18 state
        // slots, five trail towns.
        openStore("western");
        packedState = new int[5];
        int offset = 1;
        heroType = (byte) Integer.parseInt(readRecord(offset));
        offset++;
        for (int index = 0; index < 5; index++) {
            packedState[index] = Integer.parseInt(readRecord(offset));
            offset++;
        }
        int[] stateIndices = {114, 115, 9, 96, 101, 102, 103, 94, 95, 118, 119, 120, 121, 122, 123, 124, 138, 139};
        for (int index = 0; index < stateIndices.length; index++) {
            state[stateIndices[index]] = Integer.parseInt(readRecord(offset));
            offset++;
        }

        for (int index = 0; index < 5; index++) {
            bountyTownIndex[index] = Integer.parseInt(readRecord(offset));
            offset++;
        }

        if (state[96] != -1) {
            bountyActive = true;
        }
        closeStore();
        // Party size comes from bits 27 up; the current town is marked with bit 25.
        state[51] = packedState[0] >> 16 + 11;
        state[8] = state[9];
        state[10] = state[9];
        townMarkers[state[9]] |= 1 << 8 + 16 + 1;
    }

    public final void saveGame() {
        // Paints SAVING first, then replaces the store, so record numbers start at 1 as loadGame
        // expects.
        saving = true;
        paint(graphics);
        flushGraphics();
        try {
            RecordStore.deleteRecordStore("western");
        } catch (RecordStoreException e) {
        }
        openStore("western");
        saveRecord(Integer.toString(heroType));
        for (int index = 0; index < 5; index++) {
            saveRecord(Integer.toString(packedState[index]));
        }

        int[] saveIndices = {114, 115, 9, 96, 101, 102, 103, 94, 95, 118, 119, 120, 121, 122, 123, 124, 138, 139};
        for (int index = 0; index < saveIndices.length; index++) {
            saveRecord(Integer.toString(state[saveIndices[index]]));
        }

        for (int index = 0; index < 5; index++) {
            saveRecord(Integer.toString(bountyTownIndex[index]));
        }

        closeStore();
        saving = false;
    }

    // Grows a panel towards its packed target size, centred on the packed position.
    public static final void openPanel(int packedTarget, int packedSize, int panel) {
        // packedTarget is y << 16 | x, packedSize height << 16 | width with 8 pixels of border.
        // Each frame the size grows by a quarter of the target scaled by frame time: at 50 ms a
        // 102-pixel width goes 39, 78, 102. Three frames at full size make it open, status 2.
        if (panels[panel][2] == 0) {
            panels[panel][2] = 1;
        }
        switch (panels[panel][2]) {
            case 1:
                tmp[0] = (packedSize & 65535) - 8;
                tmp[1] = packedSize >> 16;
                tmp[2] = tmp[0] >> 2 << 13;
                tmp[3] = tmp[1] >> 2 << 13;
                tmp[2] = fixedMul(tmp[2], state[3] << 5) >> 13;
                tmp[3] = fixedMul(tmp[3], state[3] << 5) >> 13;
                if (panels[panel][5] < tmp[0] - tmp[2]) {
                    panels[panel][5] += tmp[2];
                } else {
                    panels[panel][5] = tmp[0];
                }
                if (panels[panel][6] < tmp[1] - tmp[3]) {
                    panels[panel][6] += tmp[3];
                } else {
                    panels[panel][6] = tmp[1];
                }
                tmp[4] = (packedTarget & 65535) + 4;
                tmp[5] = packedTarget >> 16;
                tmp[6] = tmp[0] - panels[panel][5] >> 1;
                tmp[7] = tmp[1] - panels[panel][6] >> 1;
                panels[panel][3] = tmp[4] + tmp[6];
                panels[panel][4] = tmp[5] + tmp[7];
                if (panels[panel][3] <= tmp[4] && panels[panel][4] <= tmp[5] + 1) {
                    panels[panel][3] = tmp[4];
                    panels[panel][4] = tmp[5];
                    panels[panel][1]++;
                }
                if (panels[panel][1] > 1 + 1) {
                    panels[panel][2] = 1 + 1;
                }
        }

    }

   /**
    * Called every frame: while not closing it records the size in panels[panel][0]; at status 3 it
    * shrinks to 8 by 8, then sets status 4 and zeroes size and position.
    */
   public static final void closePanel( int panel )
   {
      // status 3: the panel is closing
      if ( panels[panel][2] == 3 )
      {

         // the width it had when open
         tmp[0] = (panels[panel][0] & 0xffff) - 8;
         // the height it had when open
         tmp[1] = panels[panel][0] >> 16;

         tmp[2] = tmp[0] >> 2 << 13; // width step
         tmp[3] = tmp[1] >> 2 << 13; // height step

         // scale by the frame step
         tmp[2] = fixedMul( tmp[2], state[3] << 5 ) >> 13; // x
         tmp[3] = fixedMul( tmp[3], state[3] << 5 ) >> 13; // y

         // X: shrink towards 8, moving the position by half the step
         if ( panels[panel][5] - tmp[2] > 8 )
         {
            panels[panel][5] -= tmp[2];
            panels[panel][3] += tmp[2] >> 1;
         }
         else
            panels[panel][5] = 8;

         // Y: shrink towards 8, moving the position by half the step
         if ( panels[panel][6] - tmp[3] > 8 )
         {
            panels[panel][6] -= tmp[3];
            panels[panel][4] += tmp[3] >> 1;
         }
         else
            panels[panel][6] = 8;

         // both at the minimum: count towards stopping
         if ( panels[panel][5] <= 8 && panels[panel][6] <= 8 )
            panels[panel][1]++;
         // Two frames at the minimum finish the close.
         if ( panels[panel][1] > 1 )
         {
            panels[panel][2] = 4;
            panels[panel][6] = 0;
            panels[panel][5] = 0;
            panels[panel][3] = 0;
            panels[panel][1] = 0;
         }

         // Closing panel 0 marks map strips and markers 5 to 7 for redraw.
         if ( panel == 0 )
         {
            state[6] |= 0xe0;
            state[16] = 1;
            state[8] = state[9];

            state[7] = 224;
         }

         // Closing a building panel asks for the town and text panel to be redrawn.
         if ( state[157] >= 6 && state[157] <= 10 )
         {
            if ( panel == 2 )
            {
               state[79] = 254;
               panels[0][2] = 5;
               return;
            }
         }
      }
      else
      {
         // Size packed width | height << 16, without the border.
         panels[panel][1] = 0;
         panels[panel][0] = panels[panel][5] | (panels[panel][6] << 16);
      }
   }
   /**
    * Advances the text panel one page, returning the row count while rows remain and 0 after the
    * last page. A 30-pixel panel with a 5-pixel font fits 4 rows, so a 6-row message returns 4
    * then 0.
    */
   public static final int stepScroll()
   {
      // rows of text that fit into the box height
      tmp[0] = panels[0][6] / (2 + fontImages[0].getHeight());

      // scroll on while rows are left
      if ( state[29] + tmp[0] < state[28] )
      {
         state[29] += tmp[0];
         state[27] = 1;
         panels[0][2] = 5;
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

   /**
    * Splits a message into lines for a panel's text box, only while the panel is open. '%' ends a
    * line and the character after a break is dropped, so '%%' is one break. Lines break at the
    * last space before the panel width less the portrait.
    */
   public static final void wrapText( int portrait, int portraitRight, int panel, String message )
   {
      // only while the panel is open (status 2)
      if ( panels[panel][2] != 2 )
         return;

      state[23] = 1;
      // set the portrait if it changed
      if ( state[24] != portrait )
      {
         state[24] = portrait;
         state[25] = portraitRight;

         state[26] = 1;
         panels[panel][2] = 5;

      }

      // exit at once if no change in text
      if ( message.length() == messageBuffer.length() && !forceRewrap )
         return;

      // Any re-wrap clears the flag.
      forceRewrap = false;

      // reset
      panels[panel][2] = 5;
      // state[27] asks paint to draw the lines, naming the panel plus one.
      state[27] = panel + 1;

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
         tmp[2] = sprites[state[24]].getWidth() - 4;
      else
         tmp[2] = 0;

      // max print WIDTH to measure
      tmp[0] = panels[panel][5] - tmp[2];

      tmp[1] = panels[panel][6];

      tmp[2] = 0; // line number

      tmp[3] = 0;
      tmp[4] = 0; // char array idx

      char chars[] = new char[32];

      // set default end of text
      boolean EOT = false;

      // skip the char that ended the previous line
      boolean skipNext = false;
      boolean parseTags = false;
      // An index past 16 lines or 32 characters ends wrapping with the lines built so far.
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
               chars[tmp[4]] = messageBuffer.charAt( pos );
               tmp[4]++;
            }
            else
            {
               parseTags = true;
            }

            // width of the line so far
            tmp[5] = measureChars( chars, 0, tmp[4] );

            // break if done with the text
            if ( pos >= messageBuffer.length() - 1 )
               EOT = true;

            // break line and do actual work
            if ( tmp[5] >= tmp[0] || EOT || parseTags )
            {

               // step back to a space
               while ( chars[tmp[4]] != ' ' && !EOT && !parseTags )
               {
                  tmp[4]--;
                  pos--;
               }

               // copy it to the array of lines
               pageLines[tmp[2]] = new char[tmp[4]];

               for ( int lines = 0; lines < tmp[4]; lines++ )
               {
                  pageLines[tmp[2]][lines] = chars[lines];

               }

               // clear temp arrays
               for ( int clear = 0; clear < chars.length; clear++ )
               {
                  chars[clear] = 0;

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


      // state[28] is the line count; state[29], the first shown, is left to stepScroll.
      state[28] = tmp[2];
   }
   /**
    * Moves state[33] by the keys and menuLayout and wraps it within the items before the first -1
    * button. It also runs mode side effects, clears direction flags, and returns 1 on confirm.
    */
   public static final int updateMenu()
   {
      int confirmed = 0;
      // A change asks for a pointer redraw; in battle it cycles taunts when several bandits stand,
      // and at the fight prompt sets the hero's frame.
      if ( state[33] != state[32] )
      {
         state[31] = 1;
         if ( battleState == 5 )
         {
            tmp[0] = 0;
            for ( int i = 4; i <= 6; i++ )
            {
               if ( fighterStates[i] != 3 )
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

      // Low half columns, high half rows.
      tmp[0] = menuLayout & 0xffff;
      tmp[1] = menuLayout >> 16;

      if ( state[157] != 5 )
      {
         if ( tmp[1] > 0 )
         {
            if ( downKey != 0 )
               state[33] += tmp[0];
            if ( upKey != 0 )
               state[33] -= tmp[0];
         }
         if ( tmp[0] > 0 )
         {
            if ( rightKey != 0 )
               state[33]++;
            if ( leftKey != 0 )
               state[33]--;
         }
      }
      // special up/down in drop menu
      if ( state[157] == 5 )
      {
         // Town: left and right step, down jumps to LEAVE TOWN, up from it returns to 2.
         if ( rightKey != 0 )
            state[33]++;
         if ( leftKey != 0 )
            state[33]--;

         if ( downKey != 0 )
            state[33] = 5;

         if ( state[33] == 5 && upKey != 0 )
            state[33] = 2;
      }
      // Store: even selections buy, odd sell, -1 without a wagon.
      if ( state[157] == 6 )
      {
         if ( (state[33] & 1) == 0 )
            tradeMode = 0;
         else
            tradeMode = 1;

         if ( (packedState[4] >> 20) - 1 < 0 )
         {
            tradeMode = -1;

         }
      }
      // find out how many menu items there are
      for ( tmp[2] = 0; tmp[2] < buttonPositions.length; tmp[2]++ )
      {
         // The first -1 ends the item count.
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

         // Target choice maps the selection to fighters top, middle, bottom; a down bandit is
         // skipped by recursing with a forced down key.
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
            if ( fighterStates[state[71]] == 3 && state[52] > 1 )
            {
               if ( downKey == 0 && upKey == 0 && rightKey == 0 && leftKey == 0 )
                  downKey = 1;

               tmp[3] = 1;
               updateMenu();
            }

            state[58] = state[71];
         }

         // Heal target: party members in the same order.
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

      // Bribe: pages advance state[75]; at stage 5 up and down change the offer by 10 up to the
      // money, and confirm deducts it. With $45, up goes 10, 20, 30, 40, 45.
      if ( state[47] == 2 )
      {
         if ( state[75] != 5 && anyKeyDown != 0 )
         {
            anyKeyDown = 0;
            confirmPressed = 0;
            tmp[0] = stepScroll();
            if ( tmp[0] == 0 )
               // progress the normal idx, if done scrolling
               state[75]++;

         }

         if ( state[75] == 5 ) // the bribe amount
         {

            if ( upKey != 0 )
            {
               tmp[0] = packedState[4] & 0x000fffff; // what you have
               state[76] += 10;
               if ( state[76] > tmp[0] )
                  state[76] = tmp[0];
               forceRewrap = true;
            }

            if ( downKey != 0 && state[76] > 0 )
            {
               state[76] -= 10;
               if ( state[76] < 0 )
                  state[76] = 0;
               forceRewrap = true;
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

      // Direction flags are cleared unless a recursion is skipping a target.
      if ( tmp[3] == 0 )
      {

         // clean out key flags, so they can be reused
         anyKeyDown = 0;
         rightKey = 0;
         leftKey = 0;
         downKey = 0;
         upKey = 0;
      }

      // confirm was pressed
      if ( confirmPressed != 0 )
      {
         confirmPressed = 0;

         confirmed = 1;

      }

      return confirmed;
   }

   /**
    * Slides the button bar in from below one pixel per frame, then keeps it 1500 ms of frame time.
    * Returns 1 while shown and 0 after; callers set state[132] to -1 to hide it.
    */
   public static final int updateSlide( int slideMask )
   {
      // no slider
      if ( state[132] == -1 )
         return 0;

      state[133] = slideMask;

      // set slide-in
      if ( state[132] == 0 )
      {
         // start below the screen
         state[131] = 160 + sprites[state[130]].getHeight();
         state[132] = 1;
      }

      // move it up
      if ( state[131] > 160 - sprites[state[130]].getHeight() && state[132] == 1 )
         state[131]--;
      else // title arrived, count the time
         state[132] += state[3] >> 3;

      // Stop animation in the end
      if ( state[132] >= 75 * 20 )
         return 0;

      return 1;
   }
   /**
    * Builds each frame from pack entries: the shared IHDR, PLTE, optional tRNS, then entry name_N
    * and the end chunk, decoded into slots from state[153]. Returns the first slot so callers add
    * frame offsets.
    */
   public static final int loadFrames( String frameName, int addStart, int addNum )
   {


      if ( ihdrData == null )
      {

         // add room for ihdr
         ihdrData = new byte[50];

         // add room for plte data
         plteData = new byte[256];

         // add room for trns data
         trnsData = new byte[128];

         // room for a full png
         imageBuffer = new byte[2000];
      }
      int headerLength = 0;
      // first image slot, returned at the end
      int first = state[153];

      pakReader.readEntry( frameName + ".ihdr", (byte) 0, true );

      ihdrLength = PakReader.resultLength;

      // ihdr to memory array
      System.arraycopy( PakReader.entryBuffer, 0, ihdrData, 0, ihdrLength );
      headerLength += ihdrLength;

      // load palette from atlas
      pakReader.readEntry( frameName + ".plte", (byte) 1, false );

      // plte chunk length
      plteLength = PakReader.resultLength;

      // plte to memory array
      System.arraycopy( PakReader.entryBuffer, 0, WesternCanvas.plteData, 0, plteLength );
      headerLength += plteLength;

      // load transparency chunk from atlas
      int chunkLen = pakReader.readEntry( frameName + ".trns", (byte) 3, false );
      trnsLength = 0;
      if ( chunkLen != -1 ) // is transparency actually used?
      {

         // trns chunk length
         trnsLength = PakReader.resultLength;

         // trns to memory array
         System.arraycopy( PakReader.entryBuffer, 0, trnsData, 0, trnsLength );
         headerLength += trnsLength;
      }

      boolean firstLoad = true;

      // load data chunks, and copy and paste the entire file together
      for ( int frame = addStart; frame < addStart + addNum; frame++ )
      {
         pakReader.readEntry( frameName + "_" + frame, (byte) 2, firstLoad );
         // Only ranges lying wholly below 10 pass false to readEntry after the first frame.
         if ( addNum < 10 && addStart < 10 && addStart + addNum < 10 )
            firstLoad = false;

         // 12 is the end chunk's length.
         pngLength = headerLength + PakReader.resultLength + 12;
         // copy png stuff
         System.arraycopy( ihdrData, 0, imageBuffer, 0, ihdrLength );
         System.arraycopy( plteData, 0, imageBuffer, ihdrLength, plteLength );
         int offset = ihdrLength + plteLength;
         if ( trnsLength != 0 )
         {
            System.arraycopy( trnsData, 0, imageBuffer, offset, trnsLength );
            offset += trnsLength;
         }

         // copy data chunks
         System.arraycopy( PakReader.entryBuffer, 0, imageBuffer, offset, PakReader.resultLength );

         // copy end chunk
         offset += PakReader.resultLength;
         for ( int n = 0; n < iendChunk.length; n++ )
            imageBuffer[offset + n] = (byte) iendChunk[n];

         // create small image
         sprites[state[153]] = Image.createImage(
            WesternCanvas.imageBuffer, 0, pngLength );

         // next image location
         state[153]++;
      }
      System.gc();
      // return frame address
      return first;
   }

   /**
    * Same assembly as loadFrames with buffers sized to each entry; images go into fontImages from
    * slot 0 whatever glyphStart is, and fontImages is allocated once with glyphLen entries.
    */
   public static final void loadGlyphs( String imgPack, int glyphStart, int glyphLen )
   {

      // bytes of header, palette and transparency
      int headerLength = 0;

      // current glyph slot
      int slot = 0;

      if ( fontImages == null )
      {
         // if no font has been set before
         fontImages = new Image[glyphLen];
      }

      // build header from atlas
      pakReader.readEntry( imgPack + ".ihdr", (byte) 0, true );
      byte[] ihdr = new byte[PakReader.resultLength];
      System.arraycopy( PakReader.entryBuffer, 0, ihdr, 0, ihdr.length );

      headerLength += ihdr.length;

      // build palette from atlas
      pakReader.readEntry( imgPack + ".plte", (byte) 1, false );
      byte[] plte = new byte[PakReader.resultLength];
      System.arraycopy( PakReader.entryBuffer, 0, plte, 0, plte.length );

      // increase amount to read
      headerLength += plte.length;

      // see if transparency exists
      int chunkLen = pakReader.readEntry( imgPack + ".trns", (byte) 3, false );

      byte[] trns = null;

      if ( chunkLen != -1 )
      {

         trns = new byte[PakReader.resultLength];
         System.arraycopy( PakReader.entryBuffer, 0, trns, 0, trns.length );

         // increase amount to read
         headerLength += trns.length;
      }

      byte[] chunk; // for reading data


      // load every appropriate image
      for ( int glyph = glyphStart; glyph < glyphStart + glyphLen; glyph++ )
      {

         // load data chunk
         pakReader.readEntry( imgPack + "_" + glyph, (byte) 2, true );

         // create png array
         chunk = new byte[headerLength + PakReader.resultLength + 12];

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

   /**
    * Width of the first length characters; offset is unused. Each counts glyph 0's width, two less
    * for I, ! and '.
    */
   public static final int measureChars( char letters[], int offset, int length )
   {
      // define text width in pixels
      int totalWidth = 0;

      // measure the first length letters
      for ( int n = 0; n < length; n++ )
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

   /**
    * Also narrows spaces. With glyph width 6, 'HI !' measures 6 + 4 + 4 + 4 = 18.
    */
   public static final int measureString( String message )
   {

      int totalWidth = 0;

      char n = 0;
      for ( int i = 0; i < message.length(); i++ )
      {
         // get next char
         n = message.charAt( i );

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

   /**
    * Wraps the characters in a String and draws it.
    */
   public static final void drawChars( char[] message, int x, int y, Graphics g )
   {

      // create a string and draw it normally
      drawString( new String( message ), x, y, g );
      System.gc();

   }

   /**
    * Draws with the bitmap font: letters to glyphs 0-25, punctuation to 26-30, digits through
    * drawNumber, $ as the money glyph; other characters such as space only advance.
    */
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
         letter = message.charAt( i );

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
            // Digits '0'-'9' became -10 to -1; adding 10 gives the digit for drawNumber.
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




   /**
    * Opens or creates the store into recordStore; returns false only when it opened with no
    * records, true otherwise, including when opening throws.
    */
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






   /**
    * Closes the store opened last; failures are ignored.
    */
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

   /**
    * Appends a record of the string's bytes in the default encoding; returns its id, or -1 on
    * failure.
    */
   public final int saveRecord( String recordData )
   {
      // save record store data

      int recordId = -1;

      // convert data to byte
      byte[] dataBuffer = recordData.getBytes();

      try
      {
         recordId = recordStore.addRecord( dataBuffer, 0, dataBuffer.length );
      }

      catch ( Exception e )
      {
      }

      // return record id
      return recordId;

   }

   /**
    * Returns the record's bytes as a string; callers parse it as a decimal number.
    */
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

   /**
    * 13-bit fixed point: product >> 13 in long, 8192 being 1.0. fixedMul(3 × 8192, 8192 / 2) =
    * 12288, that is 1.5.
    */
   static final int fixedMul( int a, int b )
   {
      if ( (a == 0) || (b == 0) )
         return 0;

      fixedA = a;
      fixedB = b;

      fixedResult = (int) ((fixedA * fixedB) >> 13);
      return fixedResult;
   }

   /**
    * (a << 13) / b in long; division by zero returns the int extreme with a's sign. fixedDiv(8192,
    * 16384) = 4096, 0.5.
    */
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

   /**
    * Approximates sqrt(dx² + dy²) without roots as (246 × max + 102 × min) / 256. dx 30, dy 40:
    * (9840 + 3060) >> 8 = 50.
    */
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

      // The shifts sum to 246 × max and 102 × min.
      distance = ((max << 8) + (max << 3) - (max << 4) -
         (max << 1) + (min << 7) - (min << 5) + (min << 3) - (min << 1)) >> 8;

      // return distance, closest to a circle
      return distance;
   }
}
