package com.rentero.western;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

import org.junit.Test;

public class PauseTest {
	@Test
	public void pauseShowsPausedAndStopsTheSongResumePlaysItAgain() throws Exception {
		Play.start();
		Play.newGame();
		Display display = Display.getDisplay(WesternCanvas.midlet);
		WesternCanvas.midlet.pauseApp(); // as MicroEmulator's window does when minimised
		assertFalse(WesternCanvas.started);
		assertNull(Play.song());
		Play.waitFor("the Paused alert", () -> "Paused".equals(display.getCurrent().getTitle()));
		display.callSerially(WesternCanvas.midlet::startApp); // restored, after the phone has hidden the game
		Play.waitFor("the game shown again", () -> display.getCurrent() == GameMIDlet.game);
		assertTrue(WesternCanvas.started);
		assertEquals(Player.STARTED, Play.song().getState());
	}
}
