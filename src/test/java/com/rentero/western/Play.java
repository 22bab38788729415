package com.rentero.western;

import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/** Starts GameMIDlet in MicroEmulator's headless mode and plays it by pressing keys through the canvas. */
final class Play {
	/** Key codes of device/device.xml: the soft keys the canvas reads, and the arrows. */
	static final int SELECT = -1, BACK = -4, UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62;

	private Play() {
	}

	/** Runs the MIDlet as a user starts it, and waits for its main menu. */
	static void start() {
		// With the system class loader, the emulator and the tests share one WesternCanvas class,
		// so the static fields read and written here are the game's own.
		Headless.main(new String[] {"--usesystemclassloader", "--device", "device/device.xml", "com.rentero.western.GameMIDlet"});
		waitFor("the main menu", () -> state(157) == 1 && state(154) == 1);
	}

	/** Picks NEW GAME, forwards the loan text, picks COWBOY, and waits for the first town. */
	static void newGame() {
		press(SELECT);
		waitFor("the introduction", () -> state(157) == 13 && state(154) == 1);
		press(SELECT);
		waitFor("the COWBOY / COWGIRL choice", () -> state(4) == 1);
		press(SELECT);
		waitFor("the first town", () -> state(157) == 5);
	}

	/**
	 * state[157] is the screen the tests compare: 1 main menu, 2 map, 5 town, 6..10 buildings, 11
	 * game menu, 13 introduction, 14 credits.
	 */
	static int state(int slot) {
		// Returns -1 until the canvas has made its state array, so a wait can begin before the
		// game is up.
		return WesternCanvas.state == null ? -1 : WesternCanvas.state[slot];
	}

	/** Presses and releases a key, giving the game loop time to read it. */
	static void press(int keyCode) {
		GameMIDlet.game.keyPressed(keyCode);
		pause(150);
		GameMIDlet.game.keyReleased(keyCode);
		pause(150);
	}

	static void waitFor(String what, BooleanSupplier condition) {
		// Polls every 20 ms and fails with the label after 20 seconds. A condition already true
		// returns at once.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("waiting for " + what, System.currentTimeMillis() < end);
			pause(20);
		}
	}

	static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// An interrupt becomes an unchecked exception, so callers need not declare it.
			throw new IllegalStateException(e);
		}
	}

	/** The song MusicPlayer plays, or null once it has stopped it. */
	static javax.microedition.media.Player song() throws ReflectiveOperationException {
		// MusicPlayer's player field is private and static, so it is read by reflection with a
		// null target.
		java.lang.reflect.Field player = com.rentero.MusicPlayer.class.getDeclaredField("player");
		player.setAccessible(true);
		return (javax.microedition.media.Player) player.get(null);
	}

	/** Forwards the town's text, picks LEAVE TOWN, and waits for the world map. */
	static void leaveTown() {
		enter(5);
		// Callers press map keys next, so this also waits until neither fade flag is set.
		waitFor("the world map", () -> state(157) == 2 && state(154) == 1 && !WesternCanvas.fading && !WesternCanvas.fadingOut);
	}

	/** From the map, travels to DYNAMITE HOLLOW with a random that ambushes two bandits at the first dot, and picks FIGHT. */
	static void ambushAndFight() {
		// Seed 12 brings the ambush at the first dot, and seed 4, used in other tests, brings
		// none. Both depend on the order in which the game draws from random.
		WesternCanvas.random = new Random(12);
		press(RIGHT);
		press(SELECT);
		waitFor("the bandits' demand", () -> WesternCanvas.battleState == 1 && WesternCanvas.panels[0][2] == 2);
		press(SELECT);
		waitFor("FIGHT or GIVE IT UP", () -> WesternCanvas.battleState == 2 && WesternCanvas.buttonPositions[0] != -1);
		press(SELECT);
	}

	/** Picks ATTACK and the first bandit, or with down the second; false if the fight ended instead. */
	static boolean attack(boolean second) {
		// The long condition waits for the battle buttons to be laid out. A nonzero state[74]
		// means the fight ended before ATTACK was offered.
		waitFor("ATTACK or BRIBE", () -> state(74) != 0 || WesternCanvas.battleState == 5 && state(59) == 1 && state(47) == 0
				&& WesternCanvas.fighterStates[1] == 0 && WesternCanvas.buttonPositions[0] != -1);
		if (state(74) != 0) {
			return false;
		}
		press(SELECT);
		waitFor("the choice of opponent", () -> state(47) == 1);
		if (second) {
			press(DOWN);
		}
		press(SELECT);
		return true;
	}

	/** The text the game shows now. */
	static String text() {
		return WesternCanvas.messageBuffer.toString();
	}

	/** Money in hand: the low 20 bits of packedState[4]. */
	static int money() {
		// The mask drops the wagon bits above bit 20, so money can be at most 1048575.
		return WesternCanvas.packedState[4] & 0xFFFFF;
	}

	/** Writes the money in hand, where earning it by trading would take very long. */
	static void setMoney(int dollars) {
		// Keeps the bits above 20. Dollars must fit in 20 bits, or they spill into the wagon;
		// 100000 fits.
		WesternCanvas.packedState[4] = WesternCanvas.packedState[4] & ~0xFFFFF | dollars;
	}

	/** Presses a key again and again until the condition holds. */
	static void pressUntil(int keyCode, String what, BooleanSupplier condition) {
		// Each press takes about 300 ms, so this gives up after about 66 presses.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("pressing for " + what, System.currentTimeMillis() < end);
			press(keyCode);
		}
	}

	/** Waits for the town, forwards its text (tips, payments on arrival), and waits for the building names. */
	static void toTownMenu() {
		waitFor("the town", () -> state(157) == 5 && state(154) == 1);
		// Forwards until no text is pending (state[145] is 0) and no travellers or parcel bound
		// for this town (state[118], state[122] against state[9]) are still to be paid.
		pressUntil(SELECT, "the town's text", () -> state(145) == 0 && (state(121) == 0 || state(118) != state(9))
				&& (state(124) == 0 || state(122) != state(9)));
		// state[33] is the building under the cursor, and its name shows once the text is done.
		waitFor("the town's buildings", () -> text().equals(WesternCanvas.buildingNames[state(33)]));
	}

	/** Walks right to a building of the town (0 store, 1 sheriff, 2 saloon, 3 gun smith, 4 stable, 5 leave town) and selects it. */
	static void enter(int building) {
		toTownMenu();
		// RIGHT wraps round the six buildings, so any index is reached from any start.
		pressUntil(RIGHT, WesternCanvas.buildingNames[building], () -> state(33) == building);
		press(SELECT);
		// Building 5 leaves town and has no screen. Buildings 0..4 are screens 6..10.
		if (building < 5) {
			waitFor(WesternCanvas.buildingNames[building], () -> state(157) == 6 + building && state(154) == 1);
			pause(250); // the building lays out its menu
		}
	}

	/** Leaves a building with back. */
	static void leave() {
		press(BACK);
		waitFor("the town", () -> state(157) == 5 && state(154) == 1);
	}

	/** Leaves town and enters {@code town} from the world map. The journey is skipped by writing the town reached,
	 *  because travelling by keys meets bandits on the way. */
	static void travelTo(int town) {
		leaveTown();
		// With the chosen town (state[9]) equal to the map position (state[10]), SELECT arrives at
		// once.
		WesternCanvas.state[9] = WesternCanvas.state[10] = town;
		press(SELECT);
		waitFor("ENTER. / LEAVE.", () -> WesternCanvas.arrivalPhase == 1 && WesternCanvas.buttonPositions[0] != -1);
		press(SELECT);
		waitFor(WesternCanvas.townNames[town], () -> state(157) == 5 && state(154) == 1 && state(9) == town);
	}

	/** Buys a horse or wagon at the stable (0 the horse .. 3 the 16-slot wagon) and comes back out. */
	static void buyWagon(int kind) {
		enter(4);
		press(DOWN);
		// SELECT on NEXT steps the offer in state[88]. UP moves to BUY!, and DOWN then SELECT
		// confirms.
		pressUntil(SELECT, "wagon " + kind, () -> state(88) == kind);
		press(UP);
		press(SELECT);
		press(DOWN);
		press(SELECT);
		waitFor("the deal", () -> text().equals("YOU'VE GOT YOURSELF A DEAL!"));
		press(SELECT);
		waitFor("the town", () -> state(157) == 5 && state(154) == 1);
	}
}
