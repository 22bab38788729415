/*
 * Starts a new game as a cowboy and checks the starting town and money, both in memory and in the
 * save store. It then waits for the first tutorial tip.
 */
package com.rentero.western;

import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class NewGameTest {
	@Test
	public void cowboyStartsInBeaverTownWith210SavedAndTheFirstTip() throws Exception {
		Play.start();
		Play.newGame();
		assertEquals(0, WesternCanvas.heroType);
		assertEquals(1, Play.state(9));
		assertEquals(210, WesternCanvas.packedState[4] & 0xFFFFF);
		RecordStore save = RecordStore.openRecordStore("western", false); // heroType, packedState[0..4], state[114], [115], [9], ...
		// Records are numbered from 1 and hold decimal text: record 1 heroType, 6 packedState[4],
		// 9 state[9].
		assertEquals("0", new String(save.getRecord(1)));
		assertEquals("210", new String(save.getRecord(6)));
		assertEquals("1", new String(save.getRecord(9)));
		save.closeRecordStore();
		Play.waitFor("the first tip", () -> WesternCanvas.tutorialPages[0].equals(WesternCanvas.messageBuffer.toString()));
	}
}
