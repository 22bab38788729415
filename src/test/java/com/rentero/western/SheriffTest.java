package com.rentero.western;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

public class SheriffTest {
	/** The wanted poster, NOT TODAY, CATCH HIM!, the reward once he is beaten, and then no bounty. */
	@Test
	public void takeTheBountyAndCollectTheReward() {
		Play.start();
		Play.newGame();
		Play.enter(1);
		// Both choices come in one string, joined by %%.
		assertEquals("CATCH HIM!%%NOT TODAY.", Play.text());
		assertNotNull("mugshot", WesternCanvas.sprites[Play.state(98)]);
		assertNotNull("name", WesternCanvas.sprites[Play.state(99)]);
		int reward = Play.state(103);
		assertTrue("reward", reward >= 100);
		Play.press(Play.DOWN);
		Play.press(Play.SELECT); // NOT TODAY.
		Play.waitFor("the town", () -> Play.state(157) == 5);
		// state[96] stays -1 while no bounty is taken.
		assertEquals("no bounty taken", -1, Play.state(96));

		Play.enter(1);
		Play.press(Play.SELECT); // CATCH HIM!
		// state[96] counts from 1 along the trail, so the first town of the trail is index 0.
		int town = WesternCanvas.bountyTownIndex[Play.state(96) - 1];
		assertEquals("HE WAS LAST SEEN IN " + WesternCanvas.townNames[town] + ".GO AND GET HIM!", Play.text());
		Play.press(Play.SELECT);
		Play.waitFor("the town", () -> Play.state(157) == 5);
		Play.enter(1);
		// A later visit tells the direction instead of showing the poster again.
		assertTrue(Play.text().endsWith("HE WAS LAST SEEN HEADED IN THE DIRECTION OF " + WesternCanvas.townNames[town] + "."));
		Play.leave();

		// the last town of his trail is DYNAMITE HOLLOW, where travellers are going too: he waits on the way, and gets away
		WesternCanvas.state[96] = 1;
		WesternCanvas.bountyTownIndex[0] = 4;
		WesternCanvas.state[121] = 1;
		WesternCanvas.state[118] = 4;
		Play.leaveTown();
		WesternCanvas.random = new Random(4); // no bandits on this way
		Play.press(Play.RIGHT);
		Play.press(Play.SELECT);
		Play.waitFor("the bounty", () -> WesternCanvas.battleState == 1 && Play.text().equals("YOU'LL NEVER TAKE ME ALIVE!"));
		Play.press(Play.SELECT);
		Play.waitFor("FIGHT or RUN AWAY", () -> WesternCanvas.battleState == 2 && WesternCanvas.buttonPositions[0] != -1);
		Play.press(Play.DOWN);
		Play.press(Play.SELECT); // RUN AWAY.
		Play.waitFor("his escape", () -> WesternCanvas.battleState == 3 && WesternCanvas.panels[0][2] == 2);
		Play.pause(300);
		assertEquals("YOUR BOUNTY RAN AWAY.", Play.text());
		Play.press(Play.SELECT);
		Play.waitFor("the map", () -> Play.state(157) == 2 && Play.state(154) == 1);
		// Running from the bounty keeps the travellers aboard. state[102] stays 0 (still wanted),
		// and state[96] starts a new trail.
		assertEquals("the travellers stay aboard", 1, Play.state(121));
		assertEquals("he is still wanted", 0, Play.state(102));
		assertTrue("on a new trail", Play.state(96) >= 1);
		Play.waitFor("ENTER. / LEAVE.", () -> WesternCanvas.arrivalPhase == 1 && WesternCanvas.buttonPositions[0] != -1);
		Play.press(Play.SELECT);
		Play.toTownMenu();
		int money = Play.money();

		WesternCanvas.state[102] = 2; // he is beaten: reaching him takes travel over the map and a battle
		Play.enter(1);
		// The reward is paid once; the next visit finds no bounty.
		assertEquals("YOU RECEIVED $" + reward + " FOR THE BOUNTY.", Play.text());
		assertEquals(money + reward, Play.money());
		Play.leave();
		Play.enter(1);
		assertEquals("NO BOUNTYS AT THE MOMENT.", Play.text());
	}
}
