package com.rentero.western;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class ContinueTest {
	@Test
	public void continueResumesTheSavedTownMoneyCargoPassengersAndParcel() {
		Play.start();
		Play.newGame(); // saves BEAVER TOWN, $210, an empty wagon
		Play.waitFor("the first tip", () -> WesternCanvas.tutorialPages[0].equals(WesternCanvas.messageBuffer.toString()));
		// the game in memory moves on unsaved (playing there takes long): another town, money, cargo, passengers, a parcel
		WesternCanvas.state[9] = 4;
		WesternCanvas.packedState[4] = 5000;
		WesternCanvas.packedState[2] = 0x21;
		WesternCanvas.state[121] = 1;
		WesternCanvas.state[124] = 1;
		// the main menu as the next start shows it: a town has no way back to it
		WesternCanvas.state[157] = 1;
		WesternCanvas.state[154] = 0;
		Play.waitFor("the main menu on CONTINUE", () -> Play.state(154) == 1 && Play.state(136) == 1);
		Play.waitFor("the menu's key hints to settle", () -> Play.state(132) == -1);
		// SELECT on CONTINUE loads what newGame saved, so every value written above must come back
		// as it was saved.
		Play.press(Play.SELECT);
		Play.waitFor("the saved town", () -> Play.state(157) == 5);
		assertEquals(1, Play.state(9));
		// Money is the low 20 bits of packedState[4]; the bits above hold the wagon.
		assertEquals(210, WesternCanvas.packedState[4] & 0xFFFFF);
		assertEquals(0, WesternCanvas.packedState[2]);
		assertEquals(0, Play.state(121));
		assertEquals(0, Play.state(124));
		assertNotEquals("the town's key hints slide in anew", -1, Play.state(132));
	}
}
