/*
 * Travels to DYNAMITE HOLLOW and leaves without entering, then opens the game menu on the map. It
 * checks the mission line, that selecting turns sound off and relabels the sound item, and that
 * the next item saves and returns to the map.
 */
package com.rentero.western;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Random;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.rentero.MusicPlayer;

public class GameMenuTest {
	@Test
	public void menuOnTheMapListsMissionsTurnsSoundOffAndSaves() throws Exception {
		Play.start();
		Play.newGame();
		Play.leaveTown();
		WesternCanvas.random = new Random(4); // no ambush on this way
		Play.press(Play.RIGHT);
		Play.press(Play.SELECT);
		Play.waitFor("ENTER or LEAVE", () -> WesternCanvas.arrivalPhase == 1);
		// DOWN moves from ENTER to LEAVE, so the player stays on the map at town 4.
		Play.press(Play.DOWN);
		Play.press(Play.SELECT);
		Play.waitFor("the map at DYNAMITE HOLLOW", () -> Play.state(157) == 2 && Play.state(154) == 1 && Play.state(10) == 4);

		Play.press(Play.BACK);
		Play.waitFor("the game menu", () -> Play.state(157) == 11 && Play.state(154) == 1);
		assertEquals("NO MISSIONS", WesternCanvas.gameMenuItems[2]);
		Play.press(Play.SELECT);
		assertFalse("sound off", MusicPlayer.enabled);
		assertEquals("SOUND ON", WesternCanvas.gameMenuItems[4]);
		Play.press(Play.DOWN);
		Play.press(Play.SELECT);
		Play.waitFor("back on the map", () -> Play.state(157) == 2 && Play.state(154) == 1);
		RecordStore save = RecordStore.openRecordStore("western", false);
		// Record 9 holds the town as decimal text.
		assertEquals("saved town", "4", new String(save.getRecord(9)));
		save.closeRecordStore();
	}
}
