/*
 * Toggles the SOUND entry of the main menu twice. Each time it checks the music flag, the entry's
 * label, whether a song plays, and the option stored in the wwtopt record store.
 */
package com.rentero.western;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.rentero.MusicPlayer;

public class SoundTest {
	@Test
	public void soundEntryFlipsTheTitleSongLabelAndStoredOption() throws Exception {
		Play.start();
		Play.press(Play.RIGHT); // past CONTINUE, which has no save to load
		Play.press(Play.SELECT);
		Play.waitFor("sound off", () -> !MusicPlayer.enabled);
		// The label shows the state a press would switch to.
		assertEquals("SOUND ON", WesternCanvas.mainMenuItems[2]);
		assertNull(Play.song());
		assertEquals("0", option());
		Play.press(Play.SELECT);
		Play.waitFor("sound on", () -> MusicPlayer.enabled);
		assertEquals("SOUND OFF", WesternCanvas.mainMenuItems[2]);
		assertEquals(Player.STARTED, Play.song().getState());
		assertEquals("1", option());
	}

	/**
	 * Reads record 1 of the options store as text, closing the store afterwards.
	 */
	private static String option() throws Exception {
		RecordStore options = RecordStore.openRecordStore("wwtopt", false);
		String option = new String(options.getRecord(1));
		options.closeRecordStore();
		return option;
	}
}
