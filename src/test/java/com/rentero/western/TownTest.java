package com.rentero.western;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TownTest {
	/** The tutorial of a new game: walk, enter and leave, and each tip after the step before it. */
	@Test
	public void walkBuildingsAndFollowTheTips() {
		Play.start();
		Play.newGame();
		Play.waitFor("tip 1", () -> Play.text().equals(WesternCanvas.tutorialPages[0]));
		Play.toTownMenu();
		Play.press(Play.LEFT);
		// The cursor starts on the store, so LEFT wraps to LEAVE TOWN, and two RIGHTs reach the
		// sheriff.
		assertEquals("LEAVE TOWN", Play.text());
		Play.press(Play.RIGHT);
		Play.press(Play.RIGHT);
		assertEquals("SHERIFF'S OFFICE", Play.text());
		Play.enter(1);
		Play.leave();

		Play.buyWagon(0);
		Play.waitFor("tip 2", () -> Play.text().equals(WesternCanvas.tutorialPages[1]));
		Play.enter(0);
		for (int i = 0; i < 6; i++) {
			Play.press(Play.DOWN);
		}
		Play.press(Play.SELECT); // buy meat at Beaver Town's price: 50 * maxPrices[1][6] >> 13
		// The horse left 50, and meat costs half its base of 50 here.
		assertEquals(50 - 25, Play.money());
		Play.leave();
		Play.waitFor("tip 3", () -> Play.text().equals(WesternCanvas.tutorialPages[2]));

		Play.travelTo(4); // leave town, over the world map to DYNAMITE HOLLOW
		Play.waitFor("tip 4", () -> Play.text().equals(WesternCanvas.tutorialPages[3]));
		Play.enter(0);
		for (int i = 0; i < 6; i++) {
			Play.press(Play.DOWN);
		}
		Play.press(Play.RIGHT);
		Play.press(Play.SELECT); // sell it at Dynamite Hollow's price: 50 * minPrices[4][6] >> 13
		// 85 from the sale, added to the 25 left.
		assertEquals(25 + 85, Play.money());
		Play.leave();
		Play.waitFor("tip 5", () -> Play.text().equals(WesternCanvas.tutorialPages[4]));
		Play.toTownMenu();
		// state[144] is -1 once all five tips are done.
		assertEquals("the tips are over", -1, Play.state(144));
	}
}
