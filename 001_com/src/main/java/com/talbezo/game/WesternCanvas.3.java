package com.talbezo.game;

import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class WesternCanvas extends GameCanvas implements Runnable {
    static boolean enabled = false;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    static byte[] resourceData;
    static byte[] saveData;
    static byte[] tileData;
    static Random random = new Random();
    static byte backKey;
    static int[] state;
    static int[] scratch;
    static Image[] sprites;
    static Image[] textImages;
    static int[][] boxes;
    static int[] menuPositions;
    static int buttonMask;
    static final String[] townNames = {"AMITYVILLE", "BEAVER TOWN", "HOBO TREE", "FORT DESOLATION", "DYNAMITE HOLLOW",
            "SIX GUN FALLS", "REDRUM CITY", "WHISKYVILLE"};
    static int[] healths = {0, 100, 100, 100, 10, 15, 20, 20, 30, 0};
    static final String[] weaponNames = {"COLT", "DOUBLE COLT", "MAGNUM", "DUAL MAGNUM", "RIFLE", "SHOTGUN", "GATLING GUN"};
    static final byte[] attackValues = {4, 6, 8, 12, 15, 20, 25, 7};
    static int[] bountyTargets;
    static String clerkLine;
    static String idleLine;
    static String dateText;
    static String passengerMessage;
    static String deliveryRequest;
    static StringBuffer logBuffer;
    static String numberText;
    static int[] gameData;

    public static final void initTalkMenu() {
        for (int i = 0; i < menuPositions.length; i++) {
            menuPositions[i] = -1;
        }

        wrapText(-1, 0, 2, "TALK TO%%%%   BARTENDER%%   GUNMAN%%   DOCTOR%%   TRAVELLERS%%   STRANGER");
        scratch[0] = boxes[2][3] + 2;
        scratch[1] = boxes[2][4] + textImages[0].getHeight() * 3;

        // each entry packs y in the high half and x in the low half
        for (int i = 0; i < 5; i++) {
            menuPositions[i] = scratch[0] | scratch[1] << 16;
            scratch[1] += textImages[0].getHeight() + 2;
        }

        buttonMask = 327681;
    }

    public static final void buildRideRequest() {
        for (; state[118] == state[9] || state[118] < 0; state[118] = random.nextInt() & 7) {
        }

        state[119] = 1 + (random.nextInt() & 7);
        scratch[0] = gameData[4] >> 20;
        scratch[0]++;
        scratch[1] = gameData[1] >> 0 & 15;
        state[120] = 10 * (scratch[0] + scratch[1]) * (1 + (random.nextInt() & 7)) * state[119];

        if (state[119] == 1) {
            passengerMessage = new StringBuffer().append("I NEED A RIDE TO ").append(townNames[state[118]]).append(". I'LL PAY YOU $").append(state[120]).append(" WHEN I GET THERE.").toString();
        }

        if (state[119] == 2) {
            passengerMessage = new StringBuffer().append("ME AND MY COMPANION NEED A RIDE TO ").append(townNames[state[118]]).append(". I'LL PAY YOU $").append(state[120]).append(" WHEN WE GET THERE.").toString();
        }

        if (state[119] > 2) {
            passengerMessage = new StringBuffer().append("ME AND ").append(state[119] - 1).append(" COMPANIONS NEED A RIDE TO ").append(townNames[state[118]]).append(". I'LL PAY YOU $").append(state[120]).append(" WHEN WE GET THERE.").toString();
        }
    }

    public static final void buildDeliveryRequest() {
        for (; state[122] == state[9] || state[122] < 0; state[122] = random.nextInt() & 7) {
        }

        scratch[0] = gameData[4] >> 20;
        scratch[1] = gameData[1] >> 0 & 15;
        scratch[2] = (scratch[0] * 2 + scratch[1] * 2) * 20;
        state[123] = scratch[2] * (1 + (random.nextInt() & 3));
        deliveryRequest = new StringBuffer().append("I HAVE TO GET THIS PACKAGE DELIVERED TO ").append(townNames[state[122]]).append(" ... I'LL PAY YOU $").append(state[123]).append(" ON DELIVERY.").toString();
    }

    public static final void buildGunslingerOffer() {
        state[111] = -1;
        state[112] = -1;

        for (; state[111] < 0 || state[111] > 6; state[111] = random.nextInt() & 7) {
        }

        for (; state[112] < 0 || state[112] > 100; state[112] = 30 + (random.nextInt() & 15) * 10) {
        }

        state[113] = (attackValues[state[111]] >> 1) * (state[112] >> 1);
        healths[1 + state[51]] = state[112];
        if (clerkLine == null) {
            clerkLine = new String();
            dateText = new String();
            idleLine = new String();
        }

        idleLine = new StringBuffer().append("I'LL WORK FOR YOU IF PAY ME A SALARY OF $").append(state[113]).append(" A WEEK.").toString();
        dateText = new StringBuffer().append(weaponNames[state[111]]).append("%%HEALTH ").append(state[112]).toString();
        clerkLine = idleLine;
    }

    public static final void chooseRandomTowns() {
        state[102] = 0;
        state[96] = 1 + (random.nextInt() & 3);

        for (int i = state[96] - 1; i > -1; i--) {
            boolean found = false;

            while (!found) {
                scratch[1] = random.nextInt() & 15;
                if (scratch[1] != state[9] && scratch[1] >= 0 && scratch[1] < townNames.length) {
                    found = true;

                    for (int j = 0; j < 5; j++) {
                        if (scratch[1] == bountyTargets[j]) {
                            found = false;
                            break;
                        }
                    }
                }
            }

            bountyTargets[i] = scratch[1];
        }
    }

    public static final void layoutPrompt(String first, String third) {
        for (int i = 0; i < menuPositions.length; i++) {
            menuPositions[i] = -1;
        }

        scratch[0] = boxes[0][3] + measureText(new StringBuffer().append(third).append(" ").toString());
        scratch[1] = boxes[0][4] + 2;
        scratch[2] = boxes[0][4] + (textImages[0].getHeight() + 1) + 2;
        menuPositions[0] = scratch[1] << 16 | scratch[0];
        menuPositions[1] = scratch[2] << 16 | scratch[0];
        buttonMask = 131073;
        state[33] = 0;
        state[31] = 1;
    }

    public static final void drawBackButton() {
        scratch[0] = 22;
        scratch[1] = 220 - scratch[0] - boxes[0][6] - 8;
        moveSprite(2 | scratch[0] << 16, 172 | scratch[1] << 16, 2);

        if (boxes[2][2] == 2) {
            state[154]++;
        }
    }

    public static final void updateState() {
        if (updateIntro(17) == 0) {
            state[132] = -1;
        }

        if (backKey != 0) {
            backKey = 0;
            boxes[2][2] = 3;
        }

        updateEntity(2);

        if (boxes[2][2] == 4) {
            state[155] = 5;
        }

        if (state[155] != state[157]) {
            state[154] = 2;
        }
    }

    public static final void resetRound() {
        state[156] = state[157];
        state[8] = -8;
        state[157] = state[155];
        state[154] = 0;
        state[116] = 0;
        state[104] = 0;
        state[117] = 0;
        state[132] = 0;
        state[29] = 0;
        state[28] = 0;
        clerkLine = idleLine;
    }

    public static final void drawNumber(int value, int x, int y, int alignment, Graphics graphics) {
        int j = state[83];

        if (value != -19790415) {
            scratch[10] = sprites[state[83]].getWidth();
            logBuffer.delete(0, logBuffer.length());
            logBuffer.append(value);
            numberText = logBuffer.toString();

            for (int i = 0; i < numberText.length(); i++) {
                if (alignment == 0) {
                    scratch[9] = numberText.charAt(i) - 48;

                    if (scratch[9] < 0) {
                        scratch[9] = 11;
                    }

                    if (state[157] == 7 && state[96] == -1 && state[102] == 0) {
                        j = state[100];
                    }

                    graphics.drawImage(sprites[j + scratch[9]], x + i * (scratch[10] + 1), y, 0);
                } else {
                    // right-aligned: digits are drawn from the last one leftwards
                    scratch[9] = numberText.charAt(numberText.length() - 1 - i) - 48;
                    graphics.drawImage(sprites[state[83] + scratch[9]], x - i * (scratch[10] + 1), y, 0);
                }
            }
        } else {
            graphics.drawImage(sprites[state[83] + 10], x, y, 0);
        }
    }

}
