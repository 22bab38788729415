/*
 * Fights an ambush with a hired gunman through to the map, checking that the chosen bandit is hit,
 * the fallen gunman leaves the party and the player's wounds carry over.
 */
package com.rentero.western;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleTest {
	@Test
	public void ambushIsFoughtByAttackingTheChosenBanditsUntilVictory() {
		Play.start();
		Play.newGame();
		WesternCanvas.pushUnit(0, 0, 50); // a gunman, paid for a month
		// A long paid stay keeps the gunman from leaving before the ambush.
		WesternCanvas.state[114] = 30;
		Play.leaveTown();
		Play.ambushAndFight();
		Play.waitFor("the fight", () -> WesternCanvas.battleState == 5);
		WesternCanvas.fighterHealth[2] = -7; // the gunman shot down at once
		WesternCanvas.fighterStates[2] = 3;
		Play.attack(true);
		Play.waitFor("the shot at the second bandit", () -> WesternCanvas.fighterHealth[4] < 10);
		assertEquals("first bandit untouched", 10, WesternCanvas.fighterHealth[5]);
		// attack returns false once the fight has ended, so this loop keeps shooting the first
		// bandit until then.
		while (Play.attack(false)) {
		}
		Play.waitFor("back on the map", () -> Play.state(157) == 2 && Play.state(154) == 1);
		assertTrue("bandits down", WesternCanvas.fighterHealth[4] <= 0 && WesternCanvas.fighterHealth[5] <= 0);
		int health = WesternCanvas.packedState[0] & 0x7F;
		assertTrue("shot by the bandits", health < 100);
		// The player's fighter is index 1, and its health is written back into the packed word.
		assertEquals("health kept", WesternCanvas.fighterHealth[1], health);
		assertEquals("the gunman gone", 1, Play.state(51));
		assertEquals("the party, as packed", 1, WesternCanvas.packedState[0] >> 27);
	}
}
