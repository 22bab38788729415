/*
 * Opens HELP from the main menu and steps through every page to return to the menu. It then
 * reopens HELP and leaves it with BACK.
 */
package com.rentero.western;

import org.junit.Test;

public class HelpTest {
	@Test
	public void anyKeyForwardsThePagesAndBackReturnsToTheMenu() {
		Play.start();
		Play.press(Play.LEFT);
		Play.press(Play.LEFT); // round past QUIT to HELP
		Play.press(Play.SELECT);
		for (String page : WesternCanvas.helpPages) {
			Play.waitFor(page, () -> page.equals(WesternCanvas.messageBuffer.toString()));
			// UP stands for any key, and each press moves on a page.
			Play.press(Play.UP);
		}
		Play.waitFor("the main menu", () -> Play.state(157) == 1 && Play.state(154) == 1);
		Play.press(Play.SELECT);
		Play.waitFor("the first page", () -> WesternCanvas.helpPages[0].equals(WesternCanvas.messageBuffer.toString()));
		Play.press(Play.BACK);
		Play.waitFor("the main menu", () -> Play.state(157) == 1 && Play.state(154) == 1);
	}
}
