package com.rentero.western;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

import org.junit.Test;

public class PauseTest {
	@Test
	public void pauseShowsPausedAndStopsTheSongAndTheJourneyResumeGoesOn() throws Exception {
		Play.start();
		Play.newGame();
		Play.leaveTown();
		WesternCanvas.random = new Random(4); // no ambush on this way
		Play.press(Play.RIGHT);
		Play.press(Play.SELECT); // on the way to DYNAMITE HOLLOW, a dot each half second
		Display display = Display.getDisplay(WesternCanvas.midlet);
		WesternCanvas.midlet.pauseApp(); // as MicroEmulator's window does when minimised
		// pauseApp stops the song and clears started at once, before the alert shows.
		assertFalse(WesternCanvas.started);
		assertNull(Play.song());
		Play.waitFor("the Paused alert", () -> "Paused".equals(display.getCurrent().getTitle()));
		// Taken once the alert shows. At a dot each half second, the 1.5 s sleep would cover three
		// steps if the journey ran on.
		int dot = Play.state(14), day = Play.state(139);
		Play.pause(1500);
		assertEquals("no step on the way while paused", dot, Play.state(14));
		assertEquals("no day passes while paused", day, Play.state(139));
		// callSerially runs startApp on the display's event thread.
		display.callSerially(WesternCanvas.midlet::startApp); // restored, after the phone has hidden the game
		Play.waitFor("the game shown again", () -> display.getCurrent() == GameMIDlet.game);
		assertTrue(WesternCanvas.started);
		assertEquals(Player.STARTED, Play.song().getState());
		// The journey goes on from the dot it stopped at.
		Play.waitFor("the journey going on", () -> Play.state(14) > dot);
	}
}
