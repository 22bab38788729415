/*
 * Travels from Beaver Town to DYNAMITE HOLLOW with a seed that brings no ambush, after writing in
 * a gunman with one paid day plus travellers and a parcel bound there. It checks that the gunman
 * leaves on the way, the route length and days, and that both payments arrive.
 */
package com.rentero.western;

import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.Test;

public class WorldMapTest {
	@Test
	public void travelsToTheChosenTownWhileDaysPassAndGunmanLeavesAndDeliveriesArePaid() {
		Play.start();
		Play.newGame();
		Play.leaveTown();
		WesternCanvas.random = new Random(4); // no ambush on this way
		// hired in the saloon: a gunman paid for one more day, passengers and a parcel for Dynamite Hollow
		WesternCanvas.pushUnit(0, 0, 50);
		// With one day of pay left, the gunman leaves during the journey.
		WesternCanvas.state[114] = 1;
		WesternCanvas.state[121] = WesternCanvas.state[124] = 1;
		WesternCanvas.state[118] = WesternCanvas.state[122] = 4;
		WesternCanvas.state[120] = 300;
		WesternCanvas.state[123] = 200;

		Play.press(Play.RIGHT);
		assertEquals("DYNAMITE HOLLOW chosen", 4, Play.state(9));
		Play.press(Play.SELECT);
		Play.waitFor("the gunman's farewell", () -> Play.state(155) == 4 && WesternCanvas.panels[0][2] == 2);
		assertEquals("party without the gunman", 1, Play.state(51));
		Play.press(Play.SELECT);
		Play.waitFor("ENTER or LEAVE", () -> WesternCanvas.arrivalPhase == 1);
		assertEquals("route of dots", 6, Play.state(13));
		assertEquals("three days later", 4, Play.state(139));
		Play.press(Play.SELECT);
		Play.waitFor("Dynamite Hollow", () -> Play.state(157) == 5 && Play.state(154) == 1 && Play.state(10) == 4);
		// 210 starting money plus the 300 fare and the 200 parcel pay written above.
		Play.waitFor("fares paid", () -> (WesternCanvas.packedState[4] & 0xFFFFF) == 210 + 300 + 200);
	}
}
