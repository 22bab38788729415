/*
 * Lets an ambush kill a player who has one health point left, then checks that CONTINUE reloads
 * the last save: town 1 with full health.
 */
package com.rentero.western;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameOverTest {
	@Test
	public void continueAfterGameOverGoesOnFromTheLastSave() {
		Play.start();
		Play.newGame();
		Play.leaveTown();
		// Only the low 7 health bits change.
		WesternCanvas.packedState[0] = WesternCanvas.packedState[0] & ~0x7F | 1; // one health point left
		Play.ambushAndFight();
		Play.attack(true);
		Play.waitFor("CONTINUE or QUIT", () -> WesternCanvas.battleState == 8);
		Play.press(Play.SELECT);
		Play.waitFor("the map", () -> Play.state(157) == 2 && Play.state(154) == 1 && WesternCanvas.battleState == 0);
		assertEquals("saved town", 1, Play.state(9));
		assertEquals("saved health", 100, WesternCanvas.packedState[0] & 0x7F);
	}
}
