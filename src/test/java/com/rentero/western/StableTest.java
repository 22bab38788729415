package com.rentero.western;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StableTest {
	/** A horse, then the 6-slot wagon with the horse traded in, and the horse refused while the cargo fills more than its slots. */
	@Test
	public void buyHorseTradeItInAndTooMuchCargo() {
		Play.start();
		Play.newGame();
		Play.buyWagon(0);
		// The horse costs 160 of the starting 210.
		assertEquals(210 - 160, Play.money());
		// The bits above 20 of packedState[4] hold the stable offer plus one: 1 the horse, 2 the
		// 6-slot wagon.
		assertEquals("the horse", 1, WesternCanvas.packedState[4] >> 20);
		Play.setMoney(5000); // earning a wagon's price by trading takes very long
		Play.buyWagon(1);
		assertEquals("$2000 less $65 for the horse", 5000 - 2000 + 65, Play.money());
		assertEquals("the 6-slot wagon", 2, WesternCanvas.packedState[4] >> 20);

		Play.enter(0);
		for (int i = 0; i < 7; i++) {
			Play.press(Play.DOWN);
		}
		// Three slots of potatoes are more than the horse's two slots, so the horse is refused.
		for (int i = 0; i < 3; i++) {
			Play.press(Play.SELECT); // a potato
		}
		Play.leave();
		Play.enter(4);
		assertEquals("the horse offered first", 0, Play.state(88));
		Play.press(Play.SELECT); // BUY!
		assertEquals("I HAVE TOO MUCH CARGO.", Play.text());
		assertEquals(2, WesternCanvas.packedState[4] >> 20);
	}
}
