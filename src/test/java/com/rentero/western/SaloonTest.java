package com.rentero.western;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaloonTest {
	/** Talks to each person in turn, in the saloon of a town a rumour is about, travellers and a parcel are going to. */
	@Test
	public void rumourRideParcelGunmanAndHealing() {
		Play.start();
		Play.newGame();
		Play.setMoney(9000); // earning the 16-slot wagon by trading takes very long
		// The 16-slot wagon leaves room for the travellers and still fills up with potatoes, so
		// the parcel can be tried against a full wagon.
		Play.buyWagon(3);
		Play.enter(2);
		Play.press(Play.SELECT); // BARTENDER
		int rumourTown = Play.state(108), rumour = Play.state(109);
		assertEquals(WesternCanvas.rumorLines[Play.state(107)] + WesternCanvas.townNames[rumourTown] + "...", Play.text());
		// state[104] is the choice shown; 0 means back at the talk menu.
		Play.pressUntil(Play.SELECT, "the talk menu", () -> Play.state(104) == 0);
		talkTo(3, 6); // TRAVELLERS
		Play.press(Play.SELECT); // DO IT!
		assertEquals("WONDERFUL!", Play.text());
		Play.leave();
		Play.enter(0);
		for (int i = 0; i < 7; i++) {
			Play.press(Play.DOWN);
		}
		// Potatoes take every slot the travellers left free, so the parcel finds no room.
		Play.pressUntil(Play.SELECT, "a full wagon", () -> Play.text().equals("NO MORE ROOM!")); // potatoes
		Play.leave();
		Play.enter(2);
		talkTo(4, 7); // STRANGER
		Play.press(Play.SELECT); // DO IT!
		assertEquals("NOT ENOUGH ROOM!", Play.text());
		assertEquals("no parcel taken", 0, Play.state(124));
		Play.leave();

		// The fare in state[120] is paid on arrival in town state[118], not when the ride is
		// taken.
		int money = Play.money(), fare = Play.state(120);
		Play.travelTo(Play.state(118));
		Play.toTownMenu();
		assertEquals("the fare, on arrival", money + fare, Play.money());
		Play.enter(2);
		talkTo(4, 7); // STRANGER, in this town: the travellers' slots are free
		Play.press(Play.SELECT); // DO IT!
		assertEquals("BE QUIET ABOUT IT...", Play.text());
		Play.press(Play.RIGHT);
		// With this unit and the gunman hired below, the party counted in state[51] reaches 3.
		WesternCanvas.pushUnit(0, 0, 50); // a gunman hired in an earlier town
		talkTo(1, 2); // GUNMAN
		// state[113] is the gunman's price. It is taken once, on hiring.
		money = Play.money() - Play.state(113);
		Play.press(Play.SELECT); // HIRE
		Play.press(Play.UP); // one week
		Play.press(Play.SELECT);
		assertEquals("YOU'RE HIRED!", Play.text());
		assertEquals(money, Play.money());
		assertEquals("the party", 3, Play.state(51));
		// Health is the low 7 bits of packedState[0]. The doctor restores it to 100 for $10.
		WesternCanvas.packedState[0] -= 60; // the player's wounds, as from a battle on the way
		Play.press(Play.RIGHT);
		talkTo(2, 5); // DOCTOR
		Play.press(Play.SELECT); // HEAL
		assertEquals("YOUR HEALTH IS RESTORED!", Play.text());
		Play.press(Play.RIGHT);
		assertEquals(money - 10, Play.money());
		assertEquals("the player's health", 100, WesternCanvas.packedState[0] & 0x7F);
		Play.leave();

		money = Play.money() + Play.state(123);
		Play.travelTo(Play.state(122));
		Play.toTownMenu();
		assertEquals("the parcel's pay, on arrival", money, Play.money());
		assertEquals("a full party leaves the first bandits' health alone", 10, WesternCanvas.maxHealth[4]);
		Play.travelTo(rumourTown);
		// Table price is base price times the town's factor, shifted right 13: a factor of 4096
		// halves 50 to 25. The rumour's low byte is the item, and bit 30 set means dearer.
		int item = rumour & 0xFF, tablePrice = WesternCanvas.basePrices[item] * WesternCanvas.maxPrices[rumourTown][item] >> 13;
		boolean dearer = (rumour >> 30 & 1) != 0;
		assertTrue("the rumour moves the price", dearer ? WesternCanvas.buyPrices[item] > tablePrice : WesternCanvas.buyPrices[item] < tablePrice);
	}

	/** Goes down the talk menu to a person, selects them, and forwards their words until their choice shows. */
	private static void talkTo(int person, int choice) {
		// DOWN wraps the talk menu until state[33] is the person. An absent person times out.
		Play.pressUntil(Play.DOWN, "person " + person, () -> Play.state(33) == person);
		Play.press(Play.SELECT);
		Play.pressUntil(Play.SELECT, "the choice", () -> Play.state(104) == choice);
	}
}
