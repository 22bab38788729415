package com.rentero.western;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleTest {
	@Test
	public void ambushIsFoughtByAttackingTheChosenBanditsUntilVictory() {
		Play.start();
		Play.newGame();
		Play.leaveTown();
		Play.ambushAndFight();
		Play.attack(true);
		Play.waitFor("the shot at the second bandit", () -> WesternCanvas.enemyHealth[4] < 10);
		assertEquals("first bandit untouched", 10, WesternCanvas.enemyHealth[5]);
		while (Play.attack(false)) {
		}
		Play.waitFor("back on the map", () -> Play.state(157) == 2 && Play.state(154) == 1);
		assertTrue("bandits down", WesternCanvas.enemyHealth[4] <= 0 && WesternCanvas.enemyHealth[5] <= 0);
		int health = WesternCanvas.packedState[0] & 0x7F;
		assertTrue("shot by the bandits", health < 100);
		assertEquals("health kept", WesternCanvas.enemyHealth[1], health);
	}
}
