package com.rentero.western;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StoreTest {
	/** Buys potatoes into a horse's two slots, is refused a third, sells one, then takes the mail and delivers it. */
	@Test
	public void buySellNoMoreRoomAndMail() {
		Play.start();
		Play.newGame();
		Play.buyWagon(0);
		Play.enter(0);
		for (int i = 0; i < 7; i++) {
			Play.press(Play.DOWN);
		}
		Play.press(Play.SELECT);
		Play.press(Play.SELECT);
		// The horse left 50, and two potatoes cost $5 each.
		assertEquals("two potatoes at $5", 50 - 10, Play.money());
		// Cargo is one hex digit per slot: 0x88 is two potatoes, 0x8 is one, and 0x98 has the
		// mail's 9 above.
		assertEquals(0x88, WesternCanvas.packedState[2]);
		Play.press(Play.SELECT);
		assertEquals("NO MORE ROOM!", Play.text());
		assertEquals(40, Play.money());
		Play.press(Play.RIGHT); // forwards the text
		Play.press(Play.RIGHT);
		Play.press(Play.SELECT);
		assertEquals("one sold at $1", 41, Play.money());
		assertEquals(0x8, WesternCanvas.packedState[2]);
		Play.leave();

		Play.travelTo(1); // back into Beaver Town: the tutorial is over, and mail can be offered
		Play.enter(0);
		// Mail comes at random. Leaving and entering again retries it, and the test fails after 29
		// visits.
		for (int visit = 1; WesternCanvas.mailPhase != 1; visit++) {
			assertTrue("mail is offered on half the visits", visit < 30);
			Play.leave();
			Play.enter(0);
		}
		Play.press(Play.SELECT); // DELIVER IT!
		assertEquals("the mail takes a slot", 0x98, WesternCanvas.packedState[2]);
		int pay = Play.state(95);
		Play.leave();
		Play.travelTo(Play.state(94));
		Play.enter(0);
		assertEquals("YOU RECEIVED $" + pay + " FOR THE DELIVERY.", Play.text());
		Play.setMoney(1000); // gold in reach: the key that takes the pay buys none
		Play.press(Play.SELECT);
		assertEquals(1000 + pay, Play.money());
		assertEquals(0x8, WesternCanvas.packedState[2]);
	}
}
