/*
 * Checks that once the main menu shows, the font and digit images are loaded and the stored sound
 * option matches the music flag.
 */
package com.rentero.western;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.rentero.MusicPlayer;

public class StartTest {
	@Test
	public void logoLeadsToMainMenuWithFontDigitsAndSoundOption() throws Exception {
		Play.start();
		assertNotNull("font loaded", WesternCanvas.fontImages[30]);
		assertNotNull("digits loaded", WesternCanvas.sprites[WesternCanvas.state[83] + 11]);
		RecordStore options = RecordStore.openRecordStore("wwtopt", false);
		assertEquals(MusicPlayer.enabled ? "1" : "0", new String(options.getRecord(1)));
		options.closeRecordStore();
	}
}
