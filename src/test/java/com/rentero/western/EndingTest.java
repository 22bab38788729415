/*
 * Plays to the last day with enough money, checks that the credits open with CONGRATULATIONS! and
 * waits up to 90 seconds for the save to be deleted.
 */
package com.rentero.western;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Random;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class EndingTest {
	@Test
	public void yearsEndWithTheMoneyShowsCongratulationsAndCreditsThenDeletesTheSave() throws Exception {
		Play.start();
		Play.newGame();
		Play.leaveTown();
		WesternCanvas.random = new Random(4); // no ambush on this way
		WesternCanvas.state[138] = 11; // December 30
		WesternCanvas.state[139] = 30;
		Play.setMoney(100000);
		Play.press(Play.RIGHT);
		Play.press(Play.SELECT);
		Play.waitFor("the credits", () -> Play.state(157) == 14 && Play.state(154) == 1);
		// The first line is drawn into a sprite whose width must equal the measured text.
		assertEquals("first line", WesternCanvas.measureString("CONGRATULATIONS!"), WesternCanvas.sprites[Play.state(142)].getWidth());
		long end = System.currentTimeMillis() + 90000;
		// Play.waitFor's 20 seconds are too short for the credits to roll, so the test loops with
		// its own deadline.
		while (Arrays.asList(RecordStore.listRecordStores()).contains("western")) {
			assertTrue("credits rolled", System.currentTimeMillis() < end);
			Play.pause(100);
		}
	}
}
