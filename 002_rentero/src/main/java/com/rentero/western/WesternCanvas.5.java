package com.rentero.western;

import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class WesternCanvas
        extends GameCanvas
        implements Runnable {

    static boolean busy2 = false;
    public static int gold;
    public static int elapsedFrames;
    static byte[] frameData;
    static byte[] levelData;
    static Display display;
    public static Graphics graphics;
    static Image backBuffer;
    static boolean hasSaveGame;
    static Random random = new Random();
    static byte backKey;
    static byte upKey;
    static byte downKey;
    static byte leftKey;
    static byte rightKey;
    static byte confirmPressed;
    static byte actionKey;
    static int[] state;
    static int[] tmp;
    static Image[] digitImages;
    static Image[] fontImages;
    static boolean fadingOut;
    static boolean fading;
    static int[][] tableRows;
    static int[] buttonPositions;
    static int menuFlags;
    static int[] lookupTable;
    static byte difficulty = 1;
    static boolean helpOpen = false;
    static boolean bountyActive = false;
    static boolean fled;
    static int[] enemyHealth;
    static int[] costTable = {0, 100, 100, 100, 10, 15, 20, 20, 30, 0};
    static int[] cargo;
    static final byte[][] animFrames2 = {{0, 0}, {0, -1, 0, -1}, {0, 0},
            {0, -1, 0, -1}, {0, 1, 0}, {0, 0, 2, 1, 0}, {0, -1, 0, -1, 0, -1,
                0, -1, 1}};
    static final byte[] weaponDamage = {4, 6, 8, 12, 15, 20, 25, 7};
    static int[] bountyTownIndex;
    static int[] packedState;
    static final int[] clearMasks = {-16, -241, -3841, -61441, -983041, -15728641, -251658241, 268435455};
    static final int[] nibbleMasks = {15, 240, 3840, 61440, 983040, 15728640, 251658240, -268435456};
    static final int[] capacities = {2, 6, 12, 16};

    // Unpacks the party bit fields, appends a member and packs them again.
    public static final void pushUnit(int value, int unit, int id) {
        tmp[0] = packedState[0] >> 0 & 127;
        tmp[1] = packedState[0] >> 9 & 127;
        tmp[2] = packedState[0] >> 17 & 127;
        tmp[3] = 0;
        tmp[4] = packedState[0] >> 16 & 1;
        tmp[5] = packedState[0] >> 25 & 1;
        tmp[6] = packedState[1] >> 0 & 10 + 5;
        tmp[7] = packedState[1] >> 4 & 10 + 5;
        tmp[8] = packedState[1] >> 8 & 10 + 5;
        tmp[0 + state[51]] = id;
        tmp[3 + state[51]] = value;
        tmp[6 + state[51]] = unit;
        state[51]++;
        costTable[state[51]] = id;
        packedState[0] = 0;
        packedState[0] = tmp[0] << 0
                | tmp[3] << 8
                | tmp[1] << 9
                | tmp[4] << 16
                | tmp[2] << 17
                | tmp[5] << 16 + 9
                | state[51] << 16 + 11;
        packedState[1] = tmp[6] << 0 | tmp[7] << 4 | tmp[8] << 8;
    }

    // Removes a party member and shifts the following one down.
    public static final void popUnit(int slot) {
        slot--;
        state[51]--;
        tmp[0] = packedState[0] >> 0 & 127;
        tmp[1] = packedState[0] >> 9 & 127;
        tmp[2] = packedState[0] >> 17 & 127;
        tmp[3] = 0;
        tmp[4] = packedState[0] >> 16 & 1;
        tmp[5] = packedState[0] >> 25 & 1;
        tmp[6] = packedState[1] >> 0 & 10 + 5;
        tmp[7] = packedState[1] >> 4 & 10 + 5;
        tmp[8] = packedState[1] >> 8 & 10 + 5;
        if (slot == 1) {
            tmp[0 + slot] = tmp[0 + slot + 1];
            tmp[3 + slot] = tmp[3 + slot + 1];
            tmp[6 + slot] = tmp[6 + slot + 1];
            tmp[0 + slot + 1] = 0;
            tmp[3 + slot + 1] = 0;
            tmp[6 + slot + 1] = 0;
            costTable[2] = costTable[3];
            state[114] = state[115];
        }
        if (slot == 2) {
            tmp[0 + slot] = 0;
            tmp[3 + slot] = 0;
            tmp[6 + slot] = 0;
        }
        packedState[0] = tmp[0] << 0
                | tmp[3] << 8
                | tmp[1] << 9
                | tmp[4] << 16
                | tmp[2] << 17
                | tmp[5] << 16 + 9
                | state[51] << 16 + 11;
        packedState[1] = tmp[6] << 0 | tmp[7] << 4 | tmp[8] << 8;
        state[48] = tmp[4] | tmp[5] << 8;
    }

    // Slots are 4-bit nibbles spread over packedState[2] and packedState[3].
    public static final int countFreeSlots() {
        if (packedState[4] >> 16 + 4 == 0) {
            return 0;
        }
        int count = 0;
        for (int index = 0; index < 10 - 2 && index < capacities[(packedState[4] >> 16 + 4) - 1]; index++) {
            if ((packedState[2] & nibbleMasks[index]) == 0) {
                count++;
            }
        }
        for (int index = 0; index < 10 - 2 && index + 10 - 2 < capacities[(packedState[4] >> 16 + 4) - 1]; index++) {
            if ((packedState[3] & nibbleMasks[index]) == 0) {
                count++;
            }
        }
        return count;
    }

    public static final int allocSlot(int value) {
        if (packedState[4] >> 16 + 4 == 0) {
            return -1;
        }
        for (int slot = 0; slot < 10 - 2; slot++) {
            if (slot >= capacities[(packedState[4] >> 16 + 4) - 1]) {
                return -1;
            }
            if ((packedState[2] & nibbleMasks[slot]) == 0) {
                packedState[2] |= value << (slot << 2);
                return slot;
            }
        }
        for (int slot = 0; slot < 10 - 2; slot++) {
            if (slot + (10 - 2) >= capacities[(packedState[4] >> 16 + 4) - 1]) {
                return -1;
            }
            if ((packedState[3] & nibbleMasks[slot]) == 0) {
                packedState[3] |= value << (slot << 5 - 3);
                return slot;
            }
        }
        return -1;
    }

    public static final int getSlotValue(int slot) {
        if (slot < 10 - 2) {
            tmp[11] = slot * (1 << 5 - 3);
            tmp[10] = packedState[2] >> tmp[11] & 15;
        } else {
            tmp[11] = (slot - (10 - 2)) * (1 << 5 - 3);
            tmp[10] = packedState[3] >> tmp[11] & 15;
        }
        return tmp[10];
    }

    // Clears a slot and compacts the remaining ones.
    public static final void freeSlot(int slot) {
        if (slot < (byte) 8) {
            packedState[2] &= clearMasks[slot];
        } else {
            packedState[3] &= clearMasks[slot - 8];
        }
        int low = packedState[2];
        int high = packedState[3];
        packedState[2] = 0;
        packedState[3] = 0;
        for (int index = 0; index < 10 + 6; index++) {
            int value;
            if (index < (byte) 8) {
                int masked;
                value = (masked = low & nibbleMasks[index]) >> index * (1 << 5 - 3);
            } else {
                int masked;
                value = (masked = high & nibbleMasks[index - 8]) >> (index - 8) * (1 << 5 - 3);
            }
            // the top nibble comes out negative after the arithmetic shift
            if (value < 0) {
                value += 16;
            }
            if (value > 0) {
                allocSlot(value);
            }
        }
    }

    public static final void updateUnit(int distance, int unit) {
        switch (state[70]) {
            case 0:
                if (state[60] > 150) {
                    if (state[65] < (byte) 0 && distance <= 4 - 1) {
                        switch (state[59]) {
                            case 1:
                                state[69] = packedState[1] >> 0 & 15;
                                break;
                            case 2:
                                state[69] = packedState[1] >> 4 & 15;
                                break;
                            case 3:
                                state[69] = packedState[1] >> 8 & 15;
                                break;
                        }
                        state[67] = state[69];
                        state[65] = 0;
                    }
                    if (distance >= 4) {
                        if (state[60] < 500) {
                            state[58] = distance;
                        }
                        if (state[65] < (byte) 0) {
                            switch (state[50]) {
                                case 0:
                                    state[65] = 0;
                                    state[69] = 0;
                                    break;
                                case 1:
                                    state[65] = 1;
                                    state[69] = 4;
                                    break;
                                case 2:
                                    state[65] = 2;
                                    state[69] = 5;
                                    break;
                                case 3:
                                    state[65] = 6;
                                    state[69] = 7;
                                    break;
                                case 4:
                                    state[65] = 6;
                                    state[69] = 7;
                            }
                            if (state[69] != 7) {
                                state[67] = state[69];
                            } else {
                                state[67] = 6;
                            }
                        }
                    }
                    if (state[69] != 7) {
                        state[68] += state[3] << 3;
                        if (state[68] >> 7 + 6 > animFrames2[state[67]].length - 1) {
                            state[68] = animFrames2[state[67]].length - 1 << 7 + 6;
                        }
                        state[65] = animFrames2[state[67]][state[68] >> 7 + 6];
                    } else {
                        state[66] += fixedMul(state[3], 196608);
                        if (state[66] >> 7 + 6 >= 64) {
                            state[66] = 475136;
                        }
                        state[65]++;
                        if (state[65] > 7) {
                            state[65] = 6;
                        }
                    }
                }
                if ((state[68] == animFrames2[state[67]].length - 1 << 7 + 6 && state[69] != 7
                        || state[69] == 7 && state[60] > 500)) {
                    state[68] = 0;
                    state[70] = 2;
                    state[60] = 0;
                    cargo[unit] = 2;
                    state[57] = (byte) 1;
                    state[56] = (byte) 1;
                    if (state[49] != 1 || state[59] > 3) {
                        // damage with a random spread of either sign
                        tmp[0] = weaponDamage[state[69]] << 13;
                        tmp[1] = random.nextInt() & 819;
                        tmp[2] = random.nextInt() & 4095;
                        if (tmp[2] < 2047) {
                            tmp[2] = (byte) 1;
                        } else {
                            tmp[2] = -1;
                        }
                        tmp[3] = tmp[0] + fixedMul(tmp[1], tmp[0]) * tmp[2];
                        tmp[3] >>= 7 + 6;
                        enemyHealth[unit] -= tmp[3];
                        if (enemyHealth[unit] <= 0) {
                            cargo[unit] = 3;
                        }
                    }
                    state[58] = unit;
                }
                break;
            case 1:
                if (state[60] == 0) {
                    enemyHealth[unit] += 15;
                    if (enemyHealth[unit] >= costTable[unit]) {
                        enemyHealth[unit] = costTable[unit];
                    }
                }
                state[21] = (byte) 0;
                if (unit == 1) {
                    wrapText(state[18], 1, 0, "YEEHAA! ");
                }
                if (unit == 2) {
                    wrapText(state[19], 1, 0, "YEEHAA!");
                }
                if (unit == 3) {
                    wrapText(state[20], 1, 0, "YEEHAA!");
                }
                if (state[60] > 1000) {
                    state[70] = 3;
                    state[60] = 0;
                }
                break;
            case 2:
                state[65] = -1;
                if (distance <= 4 - 1) {
                    if (state[40] != 4 - 1) {
                        state[40] = (byte) 2;
                    }
                    wrapText(state[38], 0, 0, "ARGH!");
                } else {
                    if (state[21] != 4 - 1) {
                        state[21] = (byte) 2;
                    }
                    if (unit == 1) {
                        wrapText(state[18], 1, 0, "OUCH! ");
                    }
                    if (unit == 2) {
                        wrapText(state[19], 1, 0, "UGH!");
                    }
                    if (unit == 3) {
                        wrapText(state[20], 1, 0, "OUGHF!");
                    }
                }
                if (state[60] > 500) {
                    state[70] = 3;
                    state[60] = 0;
                }
                break;
            case 3:
                state[40] = (byte) 0;
                state[21] = (byte) 0;
                cargo[distance] = 0;
                if (cargo[unit] != 3) {
                    cargo[unit] = 0;
                }
                state[22] = (byte) 0;
                state[57] = (byte) 1;
                state[56] = (byte) 1;
                state[65] = -1;
                state[66] = 0;
                setupAttackMenu();
                state[70] = 0;
                state[63] = 0;
        }
        state[60] += state[3] >> 11 - 8;
    }

    public static final void setupAttackMenu() {
        if (state[59] == state[51]) {
            state[59] = 6 - 2;
            state[21] = (byte) 0;
            wrapText(state[18], 1, 0, "COME ON! ");
            return;
        }
        state[59]++;
        state[49] = (byte) 0;
        if (state[59] == 1) {
            state[49] = (byte) 0;
        }
        if (state[59] == 1 + 1 && (state[48] & 255) != 0) {
            state[49] = (byte) 1;
        }
        if (state[59] == 3 && (state[48] >> 8 & 255) != 0) {
            state[49] = (byte) 1;
        }
        if (state[59] - (7 - 3) >= state[52]) {
            state[49] = (byte) 0;
            state[59] = (byte) 1;
        }
        if (state[59] <= 3) {
            state[47] = 0;
            for (int index = 0; index < buttonPositions.length; index++) {
                buttonPositions[index] = -1;
            }
            tmp[0] = tableRows[0][3] + tableRows[0][5] - digitImages[state[18]].getWidth() - 12;
            tmp[1] = tableRows[0][4] + 4;
            tmp[2] = tableRows[0][4] + (fontImages[0].getHeight() + 1);
            state[33] = 0;
            state[32] = 0;
            buttonPositions[0] = tmp[1] << 10 + 6 | tmp[0];
            buttonPositions[1] = tmp[2] << 10 + 6 | tmp[0];
            if (state[59] == 1) {
                state[21] = (byte) 1;
                wrapText(state[18], 1, 0, "ATTACK%%BRIBE");
                menuFlags = 131073;
                state[33] = 0;
                state[32] = 0;
            }
            if (state[59] == 1 + 1) {
                if (state[49] == (byte) 0) {
                    wrapText(state[19], 1, 0, "ATTACK");
                } else {
                    wrapText(state[19], 1, 0, "HEAL");
                }
                menuFlags = 65537;
                buttonPositions[1] = -1;
                state[33] = 0;
            }
            if (state[59] == 3) {
                if (state[49] == (byte) 0) {
                    wrapText(state[20], 1, 0, "ATTACK");
                } else {
                    wrapText(state[20], 1, 0, "HEAL");
                }
                menuFlags = 65537;
                buttonPositions[1] = -1;
                state[33] = 0;
            }
            state[31] = (byte) 1;
            state[58] = state[59];
        }
    }

    public static final void handleBribe() {
        switch (state[75]) {
            case 1:
                state[21] = (byte) 2;
                wrapText(state[18], 1, 0, "PLEASE! I HAVE MONEY...");
                break;
            case 1 + 1:
                state[22] = (byte) 0;
                state[40] = (byte) 0;
                wrapText(state[38], 0, 0, "HAW HAW HAW! COWARD! SHOW ME WHAT YOU'VE GOT...");
                break;
            case 3:
                wrapText(state[18], 1, 0, "I HAVE...");
                break;
            case 4:
                wrapText(-1, 1, 0, "PRESS UP OR DOWN TO ADJUST THE AMOUNT AND PRESS THE JOYSTICK TO OFFER IT.");
                break;
            case 5:
                tmp[0] = packedState[4] & 1048575;
                wrapText(-1, 1, 0, new StringBuffer().append("YOU HAVE $").append(tmp[0]).append("%%OFFER $").append(state[76]).toString());
                break;
            case 6:
                state[22] = (byte) 0;
                tmp[3] = 0;
                for (int index = 0; index < state[52]; index++) {
                    tmp[3] += enemyHealth[4 + index];
                }
                tmp[3] *= state[50] + 1;
                state[77] = tmp[3];
                if (state[76] >= state[77]) {
                    fled = true;
                    wrapText(state[38], 0, 0, "HAHA! RUN YOU COWARD...");
                    wrapText(state[38], 0, 0, "HAHA! LAUF DAVON ANGSTHASE...");
                    break;
                }
                wrapText(state[38], 0, 0, "DO YOU TAKE ME FOR A FOOL?!");
                break;
            case 7:
                if (state[76] >= state[77]) {
                    state[75] = (byte) 8;
                } else {
                    state[75] = (byte) 9;
                }
                state[76] = 0;
                break;
            case 8:
                state[75] = (byte) 0;
                state[47] = (byte) 0;
                state[33] = (byte) 0;
                state[74] = (byte) 2;
                break;
            case 9:
                state[59] = (byte) 4;
                state[75] = (byte) 0;
                state[47] = (byte) 0;
                state[33] = (byte) 0;
        }
    }

    public final void keyPressed(int keyCode) {
        if (fadingOut || fading) {
            return;
        }
        actionKey = (byte) 1;
        if (keyCode == -1) {
            confirmPressed = (byte) 1;
            return;
        }

        if (keyCode == -4) {
            backKey = (byte) 1;
            return;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                upKey = (byte) 1;
                return;
            case LEFT:
                leftKey = (byte) 1;
                return;
            case RIGHT:
                rightKey = (byte) 1;
                return;
            case DOWN:
                downKey = (byte) 1;
                return;
            case FIRE:
                confirmPressed = (byte) 1;
                return;
            case GAME_A:
                return;
            case GAME_C:
                return;
            case GAME_B:
                return;
        }

    }

    public final void keyReleased(int keyCode) {
        actionKey = 0;
        if (keyCode == -1) {
            confirmPressed = (byte) 0;
            return;
        }

        if (keyCode == -4) {
            backKey = (byte) 0;
            return;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                upKey = 0;
                return;
            case LEFT:
                leftKey = 0;
                return;
            case RIGHT:
                rightKey = 0;
                return;
            case DOWN:
                downKey = 0;
                return;
            case FIRE:
                confirmPressed = (byte) 0;
                break;
        }

    }

    public static final void loadGame() {
        int i = 0;
        openStore("western");
        packedState = new int[5];
        int offset = 1;
        difficulty = (byte) Integer.parseInt(readRecord(offset));
        offset++;
        for (int index = 0; index < 5; index++) {
            packedState[index] = Integer.parseInt(readRecord(offset));
            offset++;
        }
        int[] stateIndices = {114, 115, 9, 96, 101, 102, 103, 94, 95, 118, 119, 120, 121, 122, 123, 124, 138, 139};
        for (int index = 0; index < stateIndices.length; index++) {
            state[stateIndices[index]] = Integer.parseInt(readRecord(offset));
            offset++;
        }

        for (int index = 0; index < 5; index++) {
            bountyTownIndex[index] = Integer.parseInt(readRecord(offset));
            offset++;
        }

        if (state[96] != -1) {
            bountyActive = true;
        }
        closeStore();
        state[51] = packedState[0] >> 16 + 11;
        state[8] = state[9];
        state[10] = state[9];
        int townId = state[9];
        lookupTable[townId] |= 1 << 8 + 16 + 1;
    }

    public final void saveGame() {
        helpOpen = true;
        paint(graphics);
        flushGraphics();
        try {
            RecordStore.deleteRecordStore("western");
        } catch (RecordStoreException e) {
        }
        openStore("western");
        saveRecord(Integer.toString(difficulty));
        for (int index = 0; index < 5; index++) {
            saveRecord(Integer.toString(packedState[index]));
        }

        int[] saveIndices = {114, 115, 9, 96, 101, 102, 103, 94, 95, 118, 119, 120, 121, 122, 123, 124, 138, 139};
        for (int index = 0; index < saveIndices.length; index++) {
            saveRecord(Integer.toString(state[saveIndices[index]]));
        }

        for (int index = 0; index < 5; index++) {
            saveRecord(Integer.toString(bountyTownIndex[index]));
        }

        closeStore();
        helpOpen = false;
    }

    // Grows a table row towards its packed target size, centred on the packed position.
    public static final void updatePosition(int packedTarget, int packedSize, int row) {
        if (tableRows[row][2] == 0) {
            tableRows[row][2] = 1;
        }
        switch (tableRows[row][2]) {
            case 1:
                tmp[0] = (packedSize & 65535) - 8;
                tmp[1] = packedSize >> 16;
                tmp[2] = tmp[0] >> 2 << 13;
                tmp[3] = tmp[1] >> 2 << 13;
                tmp[2] = fixedMul(tmp[2], state[3] << 5) >> 13;
                tmp[3] = fixedMul(tmp[3], state[3] << 5) >> 13;
                if (tableRows[row][5] < tmp[0] - tmp[2]) {
                    tableRows[row][5] += tmp[2];
                } else {
                    tableRows[row][5] = tmp[0];
                }
                if (tableRows[row][6] < tmp[1] - tmp[3]) {
                    tableRows[row][6] += tmp[3];
                } else {
                    tableRows[row][6] = tmp[1];
                }
                tmp[4] = (packedTarget & 65535) + 4;
                tmp[5] = packedTarget >> 16;
                tmp[6] = tmp[0] - tableRows[row][5] >> 1;
                tmp[7] = tmp[1] - tableRows[row][6] >> 1;
                tableRows[row][3] = tmp[4] + tmp[6];
                tableRows[row][4] = tmp[5] + tmp[7];
                if (tableRows[row][3] <= tmp[4] && tableRows[row][4] <= tmp[5] + 1) {
                    tableRows[row][3] = tmp[4];
                    tableRows[row][4] = tmp[5];
                    tableRows[row][1]++;
                }
                if (tableRows[row][1] > 1 + 1) {
                    tableRows[row][2] = 1 + 1;
                }
        }

    }
}
