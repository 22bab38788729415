package com.rentero.western;

import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class WesternCanvas extends GameCanvas implements Runnable {
    static boolean active = false;
    public static int canvasWidth;
    public static int canvasHeight;
    public static int offsetX;
    public static int offsetY;
    static byte[] tileData;
    static byte[] mapData;
    static byte[] saveData;
    static Random random = new Random();
    static byte pendingClose;
    static int[] vars;
    static int[] temp;
    static Image[] images;
    static Image[] fontImages;
    static int[][] windows;
    static int[] menuPositions;
    static int menuInfo;
    static final String[] townNames = {"AMITYVILLE", "BEAVER TOWN", "HOBO TREE", "FORT DESOLATION", "DYNAMITE HOLLOW",
            "SIX GUN FALLS", "REDRUM CITY", "WHISKYVILLE"};
    static int[] healthValues = {0, 100, 100, 100, 10, 15, 20, 20, 30, 0};
    static final String[] weaponNames = {"COLT", "DOUBLE COLT", "MAGNUM", "DUAL MAGNUM", "RIFLE", "SHOTGUN", "GATLING GUN"};
    static final byte[] weaponDamage = {4, 6, 8, 12, 15, 20, 25, 7};
    static int[] targetTowns;
    static String gunmanText;
    static String gunmanOffer;
    static String gunmanStats;
    static String travellerOffer;
    static String packageOffer;
    static StringBuffer numberBuffer;
    static String numberText;
    static int[] packedStats;

    // Lays out the five "talk to" options below the dialog window's title.
    public static final void showTalkMenu() {
        for (int i = 0; i < menuPositions.length; i++) {
            menuPositions[i] = -1;
        }
        setWindowText(-1, 0, 2, "TALK TO%%%%   BARTENDER%%   GUNMAN%%   DOCTOR%%   TRAVELLERS%%   STRANGER");
        temp[0] = windows[2][3] + 2;
        temp[1] = windows[2][4] + fontImages[0].getHeight() * 3;
        for (int i = 0; i < 5; i++) {
            menuPositions[i] = temp[0] | temp[1] << 16;
            temp[1] += fontImages[0].getHeight() + 2;
        }
        // option count in the high half, selected option in the low half
        menuInfo = 327681;
    }

    // Picks a random destination other than the current town, a passenger count and a fare.
    public static final void createTravellerOffer() {
        while (vars[118] == vars[9] || vars[118] < 0) {
            vars[118] = random.nextInt() & 7;
        }
        vars[119] = 1 + (random.nextInt() & 7);
        temp[0] = packedStats[4] >> 20;
        temp[0]++;
        temp[1] = packedStats[1] >> 0 & 0xf;
        vars[120] = 10 * (temp[0] + temp[1]) * (1 + (random.nextInt() & 7)) * vars[119];
        if (vars[119] == 1) {
            travellerOffer = new StringBuffer().append("I NEED A RIDE TO ").append(townNames[vars[118]]).append(". I'LL PAY YOU $")
                    .append(vars[120]).append(" WHEN I GET THERE.").toString();
        }
        if (vars[119] == 2) {
            travellerOffer = new StringBuffer().append("ME AND MY COMPANION NEED A RIDE TO ").append(townNames[vars[118]])
                    .append(". I'LL PAY YOU $").append(vars[120]).append(" WHEN WE GET THERE.").toString();
        }
        if (vars[119] > 2) {
            travellerOffer = new StringBuffer().append("ME AND ").append(vars[119] - 1).append(" COMPANIONS NEED A RIDE TO ")
                    .append(townNames[vars[118]]).append(". I'LL PAY YOU $").append(vars[120]).append(" WHEN WE GET THERE.")
                    .toString();
        }
    }

    // Picks a random delivery town other than the current town and a payment.
    public static final void createPackageOffer() {
        while (vars[122] == vars[9] || vars[122] < 0) {
            vars[122] = random.nextInt() & 7;
        }
        temp[0] = packedStats[4] >> 20;
        temp[1] = packedStats[1] >> 0 & 0xf;
        temp[2] = (temp[0] * 2 + temp[1] * 2) * 20;
        vars[123] = temp[2] * (1 + (random.nextInt() & 3));
        packageOffer = new StringBuffer().append("I HAVE TO GET THIS PACKAGE DELIVERED TO ").append(townNames[vars[122]])
                .append(" ... I'LL PAY YOU $").append(vars[123]).append(" ON DELIVERY.").toString();
    }

    // Rolls a gunman for hire: weapon, health and weekly salary.
    public static final void createGunmanOffer() {
        vars[111] = -1;
        vars[112] = -1;
        while (vars[111] < 0 || vars[111] > 6) {
            vars[111] = random.nextInt() & 7;
        }
        while (vars[112] < 0 || vars[112] > 100) {
            vars[112] = 30 + (random.nextInt() & 0xf) * 10;
        }
        vars[113] = (weaponDamage[vars[111]] >> 1) * (vars[112] >> 1);
        healthValues[1 + vars[51]] = vars[112];
        if (gunmanText == null) {
            gunmanText = new String();
            gunmanStats = new String();
            gunmanOffer = new String();
        }
        gunmanOffer = new StringBuffer().append("I'LL WORK FOR YOU IF PAY ME A SALARY OF $").append(vars[113]).append(" A WEEK.")
                .toString();
        gunmanStats = new StringBuffer().append(weaponNames[vars[111]]).append("%%HEALTH ").append(vars[112]).toString();
        gunmanText = gunmanOffer;
    }

    // Chooses one to four distinct towns, none of them the current town.
    public static final void pickTargetTowns() {
        vars[102] = 0;
        vars[96] = 1 + (random.nextInt() & 3);
        for (int i = vars[96] - 1; i > -1; i--) {
            int found = 0;
            while (found == 0) {
                temp[1] = random.nextInt() & 0xf;
                if (temp[1] != vars[9] && temp[1] >= 0 && temp[1] < townNames.length) {
                    found = 1;
                    for (int k = 0; k < 5; k++) {
                        if (temp[1] == targetTowns[k]) {
                            found = 0;
                            break;
                        }
                    }
                }
            }
            targetTowns[i] = temp[1];
        }
    }

    // Places two options on consecutive lines right after the prompt text.
    public static final void setupChoiceMenu(String title, String prompt) {
        for (int i = 0; i < menuPositions.length; i++) {
            menuPositions[i] = -1;
        }
        temp[0] = windows[0][3] + textWidth(new StringBuffer().append(prompt).append(" ").toString());
        temp[1] = windows[0][4] + 2;
        temp[2] = windows[0][4] + (fontImages[0].getHeight() + 1) + 2;
        menuPositions[0] = temp[1] << 16 | temp[0];
        menuPositions[1] = temp[2] << 16 | temp[0];
        menuInfo = 131073;
        vars[33] = 0;
        vars[31] = 1;
    }

    public static final void openDialog() {
        temp[0] = 22;
        temp[1] = 160 - temp[0] - windows[0][6] - 8;
        openWindow(2 | temp[0] << 16, 0x7c | temp[1] << 16, 2);
        if (windows[2][2] == 2) {
            vars[154]++;
        }
    }

    public static final void updateDialog() {
        if (checkKey(17) == 0) {
            vars[132] = -1;
        }
        if (pendingClose != 0) {
            pendingClose = 0;
            windows[2][2] = 3;
        }
        updateWindow(2);
        if (windows[2][2] == 4) {
            vars[155] = 5;
        }
        if (vars[155] != vars[157]) {
            vars[154] = 2;
        }
    }

    public static final void resetDialog() {
        vars[156] = vars[157];
        vars[8] = -8;
        vars[157] = vars[155];
        vars[154] = 0;
        vars[116] = 0;
        vars[104] = 0;
        vars[117] = 0;
        vars[132] = 0;
        vars[29] = 0;
        vars[28] = 0;
        gunmanText = gunmanOffer;
    }

    // Draws a number with digit images; alignRight != 0 draws it right-aligned from x.
    // The value -19790415 draws a single placeholder glyph instead.
    public static final void drawNumber(int value, int x, int y, int alignRight, Graphics graphics) {
        int digitBase = vars[83];
        if (value != -19790415) {
            temp[10] = images[vars[83]].getWidth();
            numberBuffer.delete(0, numberBuffer.length());
            numberBuffer.append(value);
            numberText = numberBuffer.toString();
            for (int n = 0; n < numberText.length(); n++) {
                if (alignRight == 0) {
                    temp[9] = numberText.charAt(n) - 48;
                    if (temp[9] < 0) {
                        temp[9] = 11;
                    }
                    if (vars[157] == 7 && vars[96] == -1 && vars[102] == 0) {
                        digitBase = vars[100];
                    }
                    graphics.drawImage(images[digitBase + temp[9]], x + n * (temp[10] + 1), y, 0);
                } else {
                    temp[9] = numberText.charAt(numberText.length() - 1 - n) - 48;
                    graphics.drawImage(images[vars[83] + temp[9]], x - n * (temp[10] + 1), y, 0);
                }
            }
            return;
        }
        graphics.drawImage(images[vars[83] + 10], x, y, 0);
    }
}
