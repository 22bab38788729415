package com.rentero.western;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SheriffTest {
	/** The wanted poster, NOT TODAY, CATCH HIM!, the reward once he is beaten, and then no bounty. */
	@Test
	public void takeTheBountyAndCollectTheReward() {
		Play.start();
		Play.newGame();
		Play.enter(1);
		assertEquals("CATCH HIM!%%NOT TODAY.", Play.text());
		assertNotNull("mugshot", WesternCanvas.digitImages[Play.state(98)]);
		assertNotNull("name", WesternCanvas.digitImages[Play.state(99)]);
		int reward = Play.state(103);
		assertTrue("reward", reward >= 100);
		Play.press(Play.DOWN);
		Play.press(Play.SELECT); // NOT TODAY.
		Play.waitFor("the town", () -> Play.state(157) == 5);
		assertEquals("no bounty taken", -1, Play.state(96));

		Play.enter(1);
		Play.press(Play.SELECT); // CATCH HIM!
		int town = WesternCanvas.bountyTownIndex[Play.state(96) - 1];
		assertEquals("HE WAS LAST SEEN IN " + WesternCanvas.townNames[town] + ".GO AND GET HIM!", Play.text());
		Play.press(Play.SELECT);
		Play.waitFor("the town", () -> Play.state(157) == 5);
		Play.enter(1);
		assertTrue(Play.text().endsWith("HE WAS LAST SEEN HEADED IN THE DIRECTION OF " + WesternCanvas.townNames[town] + "."));
		Play.leave();

		WesternCanvas.state[102] = 2; // he is beaten: reaching him takes travel over the map and a battle
		Play.enter(1);
		assertEquals("YOU RECEIVED $" + reward + " FOR THE BOUNTY.", Play.text());
		assertEquals(210 + reward, Play.money());
		Play.leave();
		Play.enter(1);
		assertEquals("NO BOUNTYS AT THE MOMENT.", Play.text());
	}
}
