package com.rentero.western;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GunSmithTest {
	/** NEXT goes round the guns the player has not got; BUY! takes the DOUBLE COLT's price and arms the player with it. */
	@Test
	public void goRoundTheGunsAndBuyOne() {
		Play.start();
		Play.newGame();
		Play.enter(3);
		assertEquals("DOUBLE COLT first: the player has the COLT", 1, Play.state(126));
		Play.press(Play.DOWN);
		// NEXT cycles the guns 2 to 6 and wraps to 1. It never offers 0, the COLT the player has.
		for (int gun : new int[] {2, 3, 4, 5, 6, 1}) { // round again past the COLT
			Play.press(Play.SELECT); // NEXT.
			assertEquals(gun, Play.state(126));
		}
		Play.press(Play.UP);
		Play.press(Play.SELECT); // BUY!
		Play.press(Play.DOWN);
		Play.press(Play.SELECT); // BUY IT!
		assertEquals("YOU'VE GOT YOURSELF A DEAL!", Play.text());
		// The starting 210 less the DOUBLE COLT's 80.
		assertEquals(210 - 80, Play.money());
		// The gun is the low 4 bits of packedState[1].
		assertEquals("the player's gun", 1, WesternCanvas.packedState[1] & 0xF);
	}
}
