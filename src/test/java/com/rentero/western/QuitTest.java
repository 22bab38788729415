package com.rentero.western;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest {
	@Test
	public void quitStopsTheMusicAndDestroysTheMidlet() throws Exception {
		Play.start();
		Play.press(Play.LEFT); // round to QUIT
		Play.press(Play.SELECT);
		// MicroEmulator drops a destroyed MIDlet's context and shows its launcher
		Play.waitFor("the MIDlet destroyed", () -> MIDletBridge.getMIDletContext(WesternCanvas.midlet) == null);
		// Quitting stops the song and clears started, as pauseApp does.
		assertNull(Play.song());
		assertFalse(WesternCanvas.started);
	}
}
