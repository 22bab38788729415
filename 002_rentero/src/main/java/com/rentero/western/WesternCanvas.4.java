package com.rentero.western;

import com.rentero.PakReader;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

// Main game canvas.
public final class WesternCanvas extends GameCanvas implements Runnable {
    static boolean paused = false;
    static byte[] levelData;
    static byte[] tileData;
    static byte[] saveData;
    static Image backBuffer;
    static byte pendingKey;
    static byte lastKey;
    // Each mask clears one of the low twelve bits.
    static final int[] bitMasks = {4094, 4093, 4091, 4087, 4079, 4063, 4031, 3967, 3839, 3583, 3071, 2047};
    static int[] state;
    static int[] scratch;
    static Image[] digitImages;
    static Image[] fontImages;
    static boolean fading;
    static boolean fadingOut;
    static int[][] buttons;
    static int[] buttonPositions;
    static Image logo;
    static byte buyMode;
    static byte battleState;
    static int[] lookupTable;
    static final String[] townNames = {"AMITYVILLE", "BEAVER TOWN", "HOBO TREE", "FORT DESOLATION", "DYNAMITE HOLLOW",
            "SIX GUN FALLS", "REDRUM CITY", "WHISKYVILLE"};
    static int[] dotPositions;
    static boolean dirty = false;
    static boolean helpOpen = false;
    static char[][] pageLines;
    static int[] health;
    static int[] maxHealth = {0, 100, 100, 100, 10, 15, 20, 20, 30, 0};
    static int[][] dustPattern;
    static final int[] fadeColors = {5219323, 210283};
    static int[] cargo;
    static int[] cargoCounts;
    static final byte[] weaponDamage = {4, 6, 8, 12, 15, 20, 25, 7};
    static final byte[] animFrames = {0, 1, 2, 1, 0};
    static int[] animTimers;
    static final int[] gunPrices = {50, 80, 300, 600, 1000, 2000, 4000};
    static final String[] blankLines = {" ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " "};
    static final String[] mainMenuItems = {"NEW GAME", "CONTINUE", "SOUND OFF", "HELP", "QUIT"};
    static final String[] monthNames = {"JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC",
            "DEC"};
    static String dateText;
    static short[] cargoCost = {700, 500, 200, 120, 90, 75, 50, 10};
    static short[] buyPrices = {500, 250, 140, 120, 90, 75, 50, 10};
    static int[] packedState;
    static final int[] capacities = {2, 6, 12, 16};
    static final int[] cargoPrices = {160, 2000, 4800, 8000};
    static final int[] cargoDiscounts = {65, 1200, 2100, 3900};
    static final String[] goodsNames = {"GOLD", "DYNAMITE", "AMMO", "WHISKY", "MINING EQ.", "TOOLS", "MEAT", "POTATOES"};

    public final void paint(Graphics g) {
        Graphics gBuff = backBuffer.getGraphics();
        if (!helpOpen && !PakReader.loadedFromFile) {
            if (state[157] == 12 && logo != null) {
                gBuff.setColor(3604635);
                gBuff.fillRect(0, 0, 128, 160);
                gBuff.drawImage(logo, 128 - logo.getWidth() >> 1, 160 - logo.getHeight() >> 1, 0);
            }
            if (!PakReader.loading) {
                switch (state[157]) {
                    case 1:
                        if (state[154] == 1) {
                            if (state[135] != 0) {
                                for (int i = 0; i < 8; i++) {
                                    if ((state[135] >> i & 1) != 0) {
                                        gBuff.drawImage(digitImages[state[134] + i], 0, i * 16, 0);
                                        state[135] &= bitMasks[i];
                                    }
                                }
                            }
                            if (state[136] != state[137]) {
                                scratch[0] = 128 - measureString(mainMenuItems[state[136]]) >> 1;
                                scratch[1] = 160 - fontImages[0].getHeight() - 3;
                                scratch[2] = 118;
                                scratch[3] = 160 - scratch[2];
                                gBuff.setColor(0);
                                gBuff.fillRect(0, scratch[2], 128, scratch[3]);
                                drawString(mainMenuItems[state[136]], scratch[0], scratch[1], gBuff);
                                scratch[2] = scratch[0] - digitImages[state[30]].getWidth() - 2;
                                scratch[3] = scratch[0] + measureString(mainMenuItems[state[136]]) + 2;
                                gBuff.drawImage(digitImages[state[30] + 0], scratch[2], scratch[1] - 2, 0);
                                gBuff.drawImage(digitImages[state[30] + 1], scratch[3], scratch[1] - 2, 0);
                                state[137] = state[136];
                            }
                        }
                        break;
                    case 2:
                    case 3:
                    case 11:
                        if (state[157] == 11 && buttons[2][2] == 2 && state[129] != 0) {
                            scratch[0] = buttons[2][3] + 12;
                            scratch[1] = buttons[2][4] + 4;
                            gBuff.setColor(2589410);
                            gBuff.fillRect(buttons[2][3], buttons[2][4] + 2, buttons[2][5], buttons[2][6] - 4);
                            for (int i = 0; i < state[128]; i++) {
                                drawString(blankLines[i], scratch[0], scratch[1], gBuff);
                                scratch[1] += fontImages[0].getHeight() + 2;
                            }
                            state[129] = 0;
                        }
                        if (state[6] > 0) {
                            gBuff.setColor(11571555);
                            scratch[0] = 16;
                            gBuff.fillRect(0, 0, 128, scratch[0]);
                            gBuff.fillRect(0, 160 - scratch[0], 128, scratch[0]);
                            for (int i = 0; i < 8; i++) {
                                if ((state[6] >> i & 1) != 0) {
                                    gBuff.drawImage(digitImages[state[5] + i], 0, i * 16 + 16, 0);
                                    state[6] &= bitMasks[i];
                                }
                            }
                            state[140] = 1;
                        }
                        if (state[7] != 0) {
                            scratch[0] = lookupTable.length;
                            byte halfWidth = (byte) (digitImages[state[0]].getWidth() >> 1);
                            for (int i = 0; i < scratch[0]; i++) {
                                if ((state[7] >> i & 1) != 0) {
                                    // Packed as kind << 24 | y << 12 | x.
                                    scratch[1] = lookupTable[i] & 0xfff;
                                    scratch[2] = lookupTable[i] >> 12 & 0xfff;
                                    scratch[3] = lookupTable[i] >> 24 & 3;
                                    if (scratch[3] == 3) {
                                        scratch[3] = 2;
                                    }
                                    gBuff.drawImage(digitImages[state[0] + scratch[3]], scratch[1] - halfWidth,
                                            scratch[2] - halfWidth, 0);
                                }
                            }
                            state[8] = state[9];
                            state[7] = 0;
                        }
                        if (state[140] != 0) {
                            dateText = new StringBuffer().append(monthNames[state[138]]).append(" ").append(state[139])
                                    .append(", 1878").toString();
                            scratch[0] = measureString(dateText);
                            gBuff.setColor(8673054);
                            gBuff.fillRect((128 - scratch[0] >> 1) - 2, 0, scratch[0] + 4, fontImages[0].getHeight() + 4);
                            drawString(dateText, 128 - scratch[0] >> 1, 2, gBuff);
                            state[140] = 0;
                        }
                        if (state[11] > 0) {
                            if (state[16] == 1) {
                                for (int i = 0; i < state[14]; i++) {
                                    gBuff.drawImage(digitImages[state[12]], (dotPositions[i] & 0xffff) - 2,
                                            (dotPositions[i] >> 16) - 2, 0);
                                }
                                state[16] = 0;
                            } else if (state[157] == 2) {
                                gBuff.drawImage(digitImages[state[12]], (dotPositions[state[14]] & 0xffff) - 2,
                                        (dotPositions[state[14]] >> 16) - 2, 0);
                            }
                        }
                        if (state[8] >= 0 && state[157] == 2) {
                            scratch[0] = lookupTable[state[9]] & 0xfff;
                            scratch[1] = lookupTable[state[9]] >> 12 & 0xfff;
                            scratch[2] = measureString(townNames[state[9]]) + 8;
                            scratch[3] = scratch[0] - (scratch[2] >> 1);
                            while (scratch[3] < 0) {
                                scratch[3] += 8;
                            }
                            while (scratch[3] + scratch[2] > 128) {
                                scratch[3] -= 8;
                            }
                            scratch[1] -= fontImages[0].getHeight() + 1 + 4;
                            if (state[9] == 5) {
                                scratch[3] += 8;
                            }
                            drawString(townNames[state[9]], scratch[3], scratch[1], gBuff);
                            state[8] = -1;
                        }
                        if (state[157] == 3) {
                            switch (battleState) {
                                case 4:
                                case 7:
                                    if (battleState == 4) {
                                        scratch[0] = buttons[0][4];
                                    }
                                    if (battleState == 7) {
                                        scratch[0] = 160;
                                    }
                                    if (state[34] == 1) {
                                        gBuff.setColor(0);
                                        gBuff.fillRect(0, 0, state[35] >> 13, scratch[0]);
                                        gBuff.fillRect(128 - (state[35] >> 13), 0, state[35] >> 13, scratch[0]);
                                    }
                                    if (battleState == 4) {
                                        scratch[0] = buttons[0][3] + buttons[0][5] + 6;
                                        gBuff.setColor(16777215);
                                        gBuff.fillRect(scratch[0] - 1, buttons[0][4], 6, buttons[0][6]);
                                        gBuff.fillRect(buttons[0][3] - 11, buttons[0][4], 6, buttons[0][6]);
                                        gBuff.setColor(6356992);
                                        gBuff.fillRect(scratch[0], buttons[0][4] + 1, 4, buttons[0][6] - 2);
                                        gBuff.fillRect(buttons[0][3] - 10, buttons[0][4] + 1, 4, buttons[0][6] - 2);
                                    }
                                    break;
                                case 5:
                                    scratch[0] = 160 - buttons[0][6] - 4 - 64;
                                    if (state[44] != 0) {
                                        scratch[1] = scratch[0] - 16;
                                        gBuff.drawImage(digitImages[state[42]], 0, scratch[1], 0);
                                        gBuff.drawImage(digitImages[state[42]], digitImages[state[42]].getWidth(), scratch[1], 0);
                                        gBuff.setColor(fadeColors[state[43]]);
                                        gBuff.fillRect(0, 0, 128, scratch[1] + 16);
                                        state[44] = 0;
                                        state[46] = 1;
                                    }
                                    if (state[46] != 0) {
                                        scratch[1] = scratch[0] - 16;
                                        gBuff.drawImage(digitImages[state[45]], 0, scratch[1], 0);
                                        gBuff.drawImage(digitImages[state[45]], digitImages[state[45]].getWidth(), scratch[1], 0);
                                        state[46] = 0;
                                    }
                                    for (int row = 0; row < 4; row++) {
                                        for (int col = 0; col < 8; col++) {
                                            scratch[1] = dustPattern[row][col];
                                            if (scratch[1] >> 8 != 0) {
                                                scratch[1] &= 0xf;
                                                dustPattern[row][col] &= 0xf;
                                                gBuff.drawImage(digitImages[state[41] + scratch[1]], col * 16,
                                                        scratch[0] + row * 16, 0);
                                            }
                                        }
                                    }
                                    if (state[56] != 0) {
                                        gBuff.drawImage(digitImages[state[41] + 3], cargoCounts[1] & 0xffff, cargoCounts[1] >> 16, 0);
                                        gBuff.drawImage(digitImages[state[53] + cargo[1]], cargoCounts[1] & 0xffff,
                                                cargoCounts[1] >> 16, 0);
                                        if (state[51] > 1) {
                                            for (int i = 2; i <= state[51]; i++) {
                                                if (i == 2) {
                                                    scratch[0] = 0;
                                                } else {
                                                    scratch[0] = 3;
                                                }
                                                gBuff.drawImage(digitImages[state[41] + scratch[0]],
                                                        cargoCounts[2 + (i - 2)] & 0xffff, cargoCounts[2 + (i - 2)] >> 16, 0);
                                                gBuff.drawImage(digitImages[state[54 + (i - 2)] + cargo[2 + (i - 2)]],
                                                        cargoCounts[2 + (i - 2)] & 0xffff, cargoCounts[2 + (i - 2)] >> 16, 0);
                                            }
                                        }
                                        state[56] = 0;
                                    }
                                    if (state[57] != 0) {
                                        scratch[4] = 160 - buttons[0][6] - 4 - 64;
                                        for (int i = 0; i < state[52]; i++) {
                                            scratch[2] = cargoCounts[4 + i] & 0xffff;
                                            scratch[3] = cargoCounts[4 + i] >> 16;
                                            scratch[5] = (scratch[3] - scratch[4]) / 16;
                                            scratch[6] = scratch[2] / 16;
                                            scratch[7] = dustPattern[scratch[5]][scratch[6]];
                                            gBuff.drawImage(digitImages[state[41] + scratch[7]], cargoCounts[4 + i] & 0xffff,
                                                    cargoCounts[4 + i] >> 16, 0);
                                            gBuff.drawImage(digitImages[state[39] + cargo[4 + i]], cargoCounts[4 + i] & 0xffff,
                                                    cargoCounts[4 + i] >> 16, 0);
                                        }
                                        state[57] = 0;
                                    }
                                    if (state[65] >= -1) {
                                        if (state[59] <= 3) {
                                            scratch[1] = -8;
                                        } else {
                                            scratch[1] = 16;
                                        }
                                        scratch[4] = 160 - buttons[0][6] - 4 - 64;
                                        scratch[2] = (cargoCounts[state[59]] & 0xffff) + scratch[1];
                                        scratch[3] = cargoCounts[state[59]] >> 16;
                                        scratch[5] = (scratch[3] - scratch[4]) / 16;
                                        scratch[6] = (scratch[2] + (state[66] >> 13)) / 16;
                                        scratch[7] = dustPattern[scratch[5]][scratch[6]];
                                        gBuff.drawImage(digitImages[state[41] + scratch[7]], scratch[6] * 16,
                                                scratch[4] + scratch[5] * 16, 0);
                                        if (state[65] > -1) {
                                            if (state[59] <= 3) {
                                                scratch[0] = -digitImages[state[64]].getWidth();
                                                scratch[1] = 0;
                                            } else {
                                                scratch[0] = digitImages[state[64]].getWidth() << 1;
                                                scratch[1] = 3;
                                            }
                                            if (state[65] >= 6) {
                                                scratch[1] = 0;
                                            }
                                            scratch[2] = (cargoCounts[state[59]] & 0xff) + scratch[0];
                                            scratch[3] = (cargoCounts[state[59]] >> 16) + 8 - (digitImages[state[64]].getHeight() >> 1);
                                            gBuff.drawImage(digitImages[state[64] + state[65] + scratch[1]],
                                                    scratch[2] + (state[66] >> 13), scratch[3], 0);
                                        }
                                        if (state[65] == -1) {
                                            state[65] = -2;
                                        }
                                    }
                                    if (state[58] != 0) {
                                        scratch[5] = buttons[0][3] + buttons[0][5] + 6;
                                        scratch[0] = health[state[58]] << 13;
                                        scratch[1] = maxHealth[state[58]] << 13;
                                        if (state[58] >= 4) {
                                            scratch[1] = maxHealth[4 + state[50]] << 13;
                                        }
                                        if (state[58] > 3 && state[102] == 1) {
                                            scratch[1] = maxHealth[maxHealth.length - 1] << 13;
                                        }
                                        scratch[2] = fixedDiv(scratch[0], scratch[1]);
                                        scratch[3] = buttons[0][6] - 2;
                                        scratch[3] <<= 13;
                                        scratch[4] = fixedMul(scratch[2], scratch[3]);
                                        scratch[4] >>= 13;
                                        scratch[3] >>= 13;
                                        if (state[58] <= 3) {
                                            gBuff.setColor(6356992);
                                            gBuff.fillRect(scratch[5], buttons[0][4] + 1, 4, buttons[0][6] - 2);
                                            gBuff.setColor(16711680);
                                            gBuff.fillRect(scratch[5], buttons[0][4] + 1 + (scratch[3] - scratch[4]), 4, scratch[4]);
                                        } else {
                                            gBuff.setColor(6356992);
                                            gBuff.fillRect(buttons[0][3] - 10, buttons[0][4] + 1, 4, buttons[0][6] - 2);
                                            gBuff.setColor(16711680);
                                            gBuff.fillRect(buttons[0][3] - 10, buttons[0][4] + 1 + (scratch[3] - scratch[4]), 4,
                                                    scratch[4]);
                                        }
                                        state[58] = 0;
                                    }
                                    if (state[34] == 3) {
                                        gBuff.setColor(0);
                                        gBuff.fillRect(0, 0, 128, 160 - buttons[0][6] - 4);
                                    }
                                    if (state[34] == 4) {
                                        gBuff.setColor(0);
                                        gBuff.fillRect(0, 0, 128, state[35] >> 13);
                                        scratch[0] = 160 - buttons[0][6] - 4;
                                        gBuff.fillRect(0, scratch[0] - (state[35] >> 13), 128, state[35] >> 13);
                                        state[44] = 1;
                                        for (int row = 0; row < 4; row++) {
                                            for (int col = 0; col < 8; col++) {
                                                dustPattern[row][col] |= 0x40000000;
                                            }
                                        }
                                        state[56] = 1;
                                        state[57] = 1;
                                    }
                                    break;
                                case 8:
                                    if (state[56] != 0) {
                                        gBuff.setColor(0);
                                        gBuff.fillRect(0, 0, 128, 160);
                                        scratch[0] = digitImages[state[30]].getWidth() * 2 + measureString("CONTINUE")
                                                + measureString("QUIT") + digitImages[state[53]].getWidth() * 2;
                                        scratch[1] = 128 - scratch[0] >> 1;
                                        scratch[2] = 160 - fontImages[0].getHeight() >> 1;
                                        scratch[4] = scratch[2] - (digitImages[state[53]].getHeight() - fontImages[0].getHeight()) + 1;
                                        drawString("CONTINUE", scratch[1], scratch[2], gBuff);
                                        scratch[1] += measureString("CONTINUE");
                                        gBuff.drawImage(digitImages[state[53] + 0], scratch[1] - 4, scratch[4], 0);
                                        scratch[1] += digitImages[state[30]].getWidth() + digitImages[state[53]].getWidth();
                                        drawString("QUIT", scratch[1], scratch[2], gBuff);
                                        scratch[1] += measureString("QUIT");
                                        gBuff.drawImage(digitImages[state[53] + 2], scratch[1], scratch[4], 0);
                                        state[56] = 0;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                        if (state[79] > 0) {
                            scratch[1] = 6;
                            for (int i = 0; i < scratch[1]; i++) {
                                if ((state[79] >> i & 1) != 0) {
                                    gBuff.drawImage(digitImages[state[78] + i], 0, i * 16, 0);
                                    state[79] &= bitMasks[i];
                                }
                            }
                            scratch[0] = (160 - scratch[1] * 16) / 16 + 1;
                            for (int i = scratch[1]; i < scratch[1] + scratch[0]; i++) {
                                if ((state[79] >> i & 1) != 0) {
                                    gBuff.drawImage(digitImages[state[78]], 0, i * 16, 0);
                                    state[79] &= bitMasks[i];
                                }
                            }
                        }
                        if (state[157] == 5 && state[154] == 1) {
                            if (digitImages[state[92]] != null) {
                                gBuff.drawImage(digitImages[state[92] + (animTimers[2] >> 13)], animTimers[0], animTimers[1], 0);
                            }
                            if (digitImages[state[93]] != null) {
                                gBuff.drawImage(digitImages[state[93] + animFrames[animTimers[5]]], animTimers[3], animTimers[4], 0);
                            }
                        }
                        if (state[8] == 1 && buttons[1][2] == 2) {
                            gBuff.setColor(2589410);
                            gBuff.fillRect(buttons[1][3], buttons[1][4] + 1, buttons[1][5], buttons[1][6] - 4);
                            scratch[0] = 6;
                            drawString(townNames[state[9]], buttons[1][3], scratch[0], gBuff);
                            scratch[0] = buttons[1][3] + buttons[1][5] - 9 * digitImages[state[83]].getWidth();
                            scratch[1] = 6;
                            drawNumber(-19790415, scratch[0], buttons[1][4] + scratch[1], 0, gBuff);
                            drawNumber(packedState[4] & 0xfffff, scratch[0] + 7, buttons[1][4] + scratch[1], 0, gBuff);
                            state[8] = 0;
                        }
                        if (state[157] == 6 && buyMode == 0) {
                            if (state[86] == 1 && buttons[2][2] == 2) {
                                gBuff.setColor(1136008);
                                scratch[0] = 10;
                                scratch[1] = digitImages[state[85]].getHeight() + 1;
                                scratch[2] = buttons[2][4] + scratch[1];
                                scratch[3] = scratch[0] + measureString("DYNAMITE  ") + fontImages[0].getWidth();
                                scratch[4] = buttons[2][4] + scratch[1];
                                scratch[5] = scratch[3] + digitImages[state[85]].getWidth() + 2;
                                scratch[6] = digitImages[state[83]].getWidth() * 3;
                                scratch[7] = scratch[6] + 18;
                                drawString("BUY   SELL", scratch[5] + 1, scratch[4] - 5, gBuff);
                                for (int item = 0; item < 8; item++) {
                                    drawString(goodsNames[item], scratch[0], scratch[2], gBuff);
                                    gBuff.drawImage(digitImages[state[85] + 1 + item], scratch[3], scratch[4], 0);
                                    gBuff.drawImage(digitImages[state[85] + 0], scratch[5], scratch[4], 0);
                                    gBuff.fillRect(scratch[5] + digitImages[state[85]].getWidth() - 1, scratch[4] + 1, 31,
                                            scratch[1] - 3);
                                    gBuff.drawImage(digitImages[state[85] + 0],
                                            scratch[5] + digitImages[state[85]].getWidth() - 4 + 31, scratch[4], 0);
                                    drawNumber(cargoCost[item], scratch[5] + scratch[6], scratch[4] + 2, 1, gBuff);
                                    drawNumber(buyPrices[item], scratch[5] + scratch[7], scratch[4] + 2, 0, gBuff);
                                    scratch[2] += scratch[1];
                                    scratch[4] += scratch[1];
                                }
                                state[86] = 0;
                            }
                            if (state[89] != state[88] && buttons[0][2] == 2) {
                                scratch[0] = packedState[4] >> 20;
                                scratch[0]--;
                                scratch[1] = buttons[0][3];
                                scratch[2] = buttons[0][4] + 2;
                                scratch[3] = scratch[1] + digitImages[state[87]].getWidth();
                                scratch[4] = scratch[2] + 4;
                                scratch[8] = digitImages[state[85]].getWidth() - digitImages[state[84]].getWidth();
                                if (scratch[0] > -1) {
                                    gBuff.drawImage(digitImages[state[87] + scratch[0]], scratch[1], scratch[2], 0);
                                }
                                for (int slot = 0; slot < 16; slot++) {
                                    scratch[5] = (slot & 1) != 0 ? digitImages[state[84]].getHeight() + 1 : 0;
                                    if (scratch[0] > -1) {
                                        if (slot >= capacities[scratch[0]]) {
                                            scratch[6] = state[84] + 1;
                                        } else {
                                            scratch[6] = state[84];
                                            scratch[7] = getSlotValue(slot);
                                            if (scratch[7] > 0) {
                                                scratch[6] = state[85] + scratch[7];
                                            }
                                        }
                                    } else {
                                        scratch[6] = state[84] + 1;
                                    }
                                    gBuff.drawImage(digitImages[scratch[6]],
                                            scratch[3] + (slot >> 1) * (digitImages[state[84]].getWidth() + 1),
                                            scratch[4] + scratch[5], 0);
                                }
                                state[89] = state[88];
                            }
                        }
                        if (state[157] == 10 && buttons[2][2] == 2 && state[88] != state[89]) {
                            gBuff.setColor(2589410);
                            gBuff.fillRect(buttons[2][3], buttons[2][4] + 4, buttons[2][5] - 4, buttons[2][6] - 8);
                            scratch[0] = buttons[2][3];
                            scratch[1] = buttons[2][4] + 22;
                            gBuff.drawImage(digitImages[state[87] + state[88]], scratch[0], scratch[1], 0);
                            scratch[2] = scratch[0] + digitImages[state[87]].getWidth();
                            scratch[3] = scratch[1] + (digitImages[state[84]].getHeight() >> 1);
                            for (int slot = 0; slot < 16; slot++) {
                                scratch[4] = (slot & 1) != 0 ? digitImages[state[84]].getHeight() + 1 : 0;
                                scratch[5] = 0;
                                if (slot >= capacities[state[88]]) {
                                    scratch[5] = 1;
                                }
                                gBuff.drawImage(digitImages[state[84] + scratch[5]],
                                        scratch[2] + (slot >> 1) * (digitImages[state[84]].getWidth() + 1),
                                        scratch[3] + scratch[4], 0);
                            }
                            scratch[5] = scratch[3] + digitImages[state[84]].getHeight() * 3;
                            scratch[10] = packedState[4] >> 20;
                            scratch[10]--;
                            int tradeIn = 0;
                            if (scratch[10] != -1) {
                                tradeIn = cargoDiscounts[scratch[10]];
                            }
                            int finalPrice = cargoPrices[state[88]] - tradeIn;
                            scratch[2] -= 3;
                            scratch[4] = scratch[2] + measureString("FINAL PRICE ");
                            drawString("CARGO HOLD", scratch[2] - 4, scratch[5], gBuff);
                            drawString("COST", scratch[2] - 4, scratch[5] + fontImages[0].getHeight() + 2, gBuff);
                            drawString("TRADE IN", scratch[2] - 4, scratch[5] + (fontImages[0].getHeight() + 2) * 2, gBuff);
                            drawString("FINAL PRICE", scratch[2] - 4, scratch[5] + (fontImages[0].getHeight() + 2) * 3, gBuff);
                            scratch[0] = capacities[state[88]];
                            scratch[1] = cargoPrices[state[88]];
                            scratch[2] = tradeIn;
                            scratch[3] = finalPrice;
                            for (int row = 0; row < 4; row++) {
                                if (row == 0) {
                                    drawNumber(scratch[row], scratch[4], scratch[5], 0, gBuff);
                                } else {
                                    drawNumber(-19790415, scratch[4], scratch[5], 0, gBuff);
                                    drawNumber(scratch[row], scratch[4] + fontImages[0].getWidth(), scratch[5], 0, gBuff);
                                }
                                scratch[5] += fontImages[0].getHeight() + 2;
                            }
                            state[89] = state[88];
                        }
                        if (state[157] == 7 && buttons[2][2] == 2 && state[96] == -1 && state[102] == 0) {
                            scratch[0] = buttons[2][6] - digitImages[state[97]].getHeight() >> 1;
                            scratch[0] += buttons[2][4];
                            gBuff.drawImage(digitImages[state[97]], 128 - digitImages[state[97]].getWidth() >> 1, scratch[0], 0);
                            scratch[1] = scratch[0] + 13;
                            scratch[2] = scratch[0] + 43;
                            scratch[3] = scratch[0] + 53;
                            scratch[4] = (128 - digitImages[state[98]].getWidth() >> 1) + 8;
                            gBuff.drawImage(digitImages[state[98]], 128 - digitImages[state[98]].getWidth() >> 1, scratch[1], 0);
                            gBuff.drawImage(digitImages[state[99]], 128 - digitImages[state[99]].getWidth() >> 1, scratch[3], 0);
                            drawNumber(state[103], scratch[4], scratch[2], 0, gBuff);
                        }
                        if (state[157] == 9 && buttons[2][2] == 2 && state[126] != state[127]) {
                            gBuff.setColor(2589410);
                            gBuff.fillRect(buttons[2][3], buttons[2][4] + 4, buttons[2][5] - 4, buttons[2][6] - 8);
                            scratch[0] = digitImages[state[125]].getWidth();
                            scratch[1] = digitImages[state[125]].getHeight();
                            scratch[2] = state[126];
                            scratch[3] = 0;
                            if (scratch[2] < 4) {
                                if (scratch[2] == 1) {
                                    scratch[2] = 0;
                                    scratch[3] = 1;
                                }
                                if (scratch[2] == 3) {
                                    scratch[2] = 1;
                                    scratch[3] = 1;
                                }
                                if (scratch[2] == 2) {
                                    scratch[2] = 1;
                                }
                            } else {
                                scratch[2] -= 2;
                            }
                            if (scratch[3] == 0) {
                                gBuff.drawImage(digitImages[state[125] + scratch[2]], 128 - scratch[0] >> 1, buttons[2][4] + 30, 0);
                            } else {
                                gBuff.drawImage(digitImages[state[125] + scratch[2]], (128 - scratch[0] >> 1) - 16,
                                        buttons[2][4] + 30, 0);
                                gBuff.drawImage(digitImages[state[125] + scratch[2]], (128 - scratch[0] >> 1) + 16,
                                        buttons[2][4] + 30, 0);
                            }
                            state[127] = state[126];
                            scratch[2] = buttons[2][4] + scratch[1] + 34;
                            drawString(new StringBuffer().append("COST    $").append(gunPrices[state[126]]).toString(),
                                    128 - scratch[0] >> 1, scratch[2], gBuff);
                            scratch[2] += fontImages[0].getHeight() + 4;
                            drawString(new StringBuffer().append("ATTACK ").append(weaponDamage[state[126]]).toString(),
                                    128 - scratch[0] >> 1, scratch[2], gBuff);
                        }
                        break;
                    case 13:
                        if (state[135] != 0 && state[154] == 0) {
                            gBuff.setColor(0);
                            gBuff.fillRect(0, 0, 128, 160);
                            state[135] = 0;
                        }
                        if (state[4] == 1 && state[135] != 0) {
                            gBuff.setColor(0);
                            gBuff.fillRect(0, 0, 128, 140);
                            state[135] = 0;
                            scratch[0] = 128 - measureString("COWBOY     COWGIRL") >> 1;
                            scratch[1] = 160 - fontImages[0].getHeight() >> 1;
                            drawString("COWBOY     COWGIRL", scratch[0], scratch[1], gBuff);
                        }
                        break;
                    case 14:
                        if (state[154] == 1) {
                            gBuff.setColor(0);
                            gBuff.fillRect(0, 0, 128, 160);
                            scratch[0] = 0;
                            for (int i = 0; i < state[143]; i++) {
                                scratch[0] = (state[141] >> 13) + i * (fontImages[0].getHeight() + 4);
                                if (scratch[0] > 0 && scratch[0] < 160) {
                                    gBuff.drawImage(digitImages[state[142] + i],
                                            128 - digitImages[state[142] + i].getWidth() >> 1, scratch[0], 0);
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
                if (buttons != null) {
                    for (int i = 0; i < 3; i++) {
                        if (buttons[i][5] != 0 || buttons[i][6] != 0) {
                            dirty = true;
                            if (buttons[i][2] == 1 || buttons[i][2] == 3 || buttons[i][2] == 5 || buttons[i][2] == 6) {
                                if (buttons[i][2] == 6) {
                                    gBuff.setColor(0);
                                    gBuff.fillRect(0, buttons[i][4], 128, 160 - buttons[i][4]);
                                }
                                gBuff.drawImage(digitImages[state[17]], buttons[i][3] - 4, buttons[i][4], 0);
                                gBuff.drawImage(digitImages[state[17] + 2], buttons[i][3] - 4, buttons[i][4] + buttons[i][6] - 4, 0);
                                gBuff.drawImage(digitImages[state[17] + 3], buttons[i][3] + buttons[i][5], buttons[i][4], 0);
                                gBuff.drawImage(digitImages[state[17] + 5], buttons[i][3] + buttons[i][5],
                                        buttons[i][4] + buttons[i][6] - 4, 0);
                                gBuff.setColor(2589410);
                                gBuff.fillRect(buttons[i][3] - 3, buttons[i][4] + 4, 3, buttons[i][6] - 8);
                                gBuff.fillRect(buttons[i][3] + buttons[i][5], buttons[i][4] + 4, 4, buttons[i][6] - 8);
                                gBuff.fillRect(buttons[i][3], buttons[i][4] + 1, buttons[i][5], buttons[i][6] - 2);
                                gBuff.setColor(16777215);
                                gBuff.drawLine(buttons[i][3], buttons[i][4], buttons[i][3] + buttons[i][5] - 1, buttons[i][4]);
                                gBuff.drawLine(buttons[i][3], buttons[i][4] + buttons[i][6] - 1, buttons[i][3] + buttons[i][5] - 1,
                                        buttons[i][4] + buttons[i][6] - 1);
                                gBuff.drawLine(buttons[i][3] - 4, buttons[i][4] + 4, buttons[i][3] - 4,
                                        buttons[i][4] + buttons[i][6] - 5);
                                gBuff.drawLine(buttons[i][3] + buttons[i][5] + 3, buttons[i][4] + 4,
                                        buttons[i][3] + buttons[i][5] + 3, buttons[i][4] + buttons[i][6] - 5);
                            }
                        }
                    }
                }
                int box = 0;
                if (state[27] > 0) {
                    box = state[27] - 1;
                }
                if (state[23] == 1 && (buttons[box][2] == 5 || state[26] != 0)) {
                    if (buttons[box][2] == 5) {
                        buttons[box][2] = 2;
                    }
                    if (buttons[box][2] == 6) {
                        buttons[box][2] = 2;
                    }
                    if (state[24] > -1) {
                        if (state[25] == 1) {
                            scratch[0] = buttons[0][5] - digitImages[state[24]].getWidth() + 3;
                        } else {
                            scratch[0] = -3;
                        }
                        if (state[24] != state[18] && state[24] != state[19] && state[24] != state[20]) {
                            scratch[1] = state[40];
                        } else {
                            scratch[1] = state[21];
                        }
                        gBuff.drawImage(digitImages[state[24] + scratch[1]], buttons[0][3] + scratch[0], buttons[0][4] + 1, 0);
                        state[26] = 0;
                        scratch[2] = state[22] >> 16;
                        if (scratch[2] != 0) {
                            gBuff.drawImage(digitImages[state[146]], buttons[0][3] + scratch[0], buttons[0][4] + 1, 0);
                        }
                    }
                    state[26] = 0;
                    if (state[27] > 0) {
                        if (state[24] > -1) {
                            if (state[25] == 0) {
                                scratch[0] = digitImages[state[24]].getWidth();
                                scratch[1] = 0;
                            } else {
                                scratch[0] = 0;
                                scratch[1] = digitImages[state[24]].getWidth();
                            }
                        } else {
                            scratch[1] = 1;
                            scratch[0] = 1;
                        }
                        gBuff.setColor(16777215);
                        scratch[1] = buttons[box][6] / (fontImages[0].getHeight() + 2);
                        for (int line = state[29]; line < state[28] && line < state[29] + scratch[1]; line++) {
                            drawChars(pageLines[line], buttons[box][3] + scratch[0],
                                    buttons[box][4] + 2 + (line - state[29]) * (fontImages[0].getHeight() + 2), gBuff);
                        }
                        state[27] = 0;
                    }
                }
                if (buttonPositions[0] != -1 && state[31] != 0) {
                    // Positions are packed as y << 16 | x.
                    scratch[2] = buttonPositions[state[32]] & 0xffff;
                    scratch[3] = buttonPositions[state[32]] >> 16;
                    if (state[47] == 1 && battleState == 5) {
                        if (state[157] == 3 && battleState == 5) {
                            scratch[4] = 160 - buttons[0][6] - 4 - 64;
                            scratch[5] = (scratch[3] - scratch[4]) / 16;
                            scratch[6] = scratch[2] / 16;
                            scratch[7] = dustPattern[scratch[5]][scratch[6]];
                            gBuff.drawImage(digitImages[state[41] + scratch[7]], scratch[6] * 16, scratch[4] + scratch[5] * 16, 0);
                        }
                    } else if (state[157] != 5) {
                        gBuff.setColor(2589410);
                        if (state[157] == 6 && buyMode == 0) {
                            gBuff.setColor(1593484);
                        }
                        if (battleState == 8 || state[157] == 13) {
                            gBuff.setColor(0);
                        }
                        gBuff.fillRect(scratch[2], scratch[3], digitImages[state[30]].getWidth(), digitImages[state[30]].getHeight());
                    }
                    if (state[31] != -1 && buttons[2][2] != 3) {
                        scratch[0] = buttonPositions[state[33]] & 0xffff;
                        scratch[1] = buttonPositions[state[33]] >> 16;
                        scratch[2] = 0;
                        if (state[49] == 1 && state[47] == 1 || state[157] == 8 && state[104] == 0 || state[157] == 11
                                || battleState == 8 || state[157] == 13) {
                            scratch[2] = 1;
                        }
                        if (state[157] == 6 && buyMode == 0 && (state[33] & 1) != 0) {
                            scratch[2] = 1;
                        }
                        if (state[157] != 5) {
                            gBuff.drawImage(digitImages[state[30] + scratch[2]], scratch[0], scratch[1], 0);
                        }
                        if (state[157] == 5) {
                            for (int item = 0; item < 6; item++) {
                                scratch[0] = item == state[33] ? 0 : 4;
                                scratch[1] = 0;
                                if (item == 2) {
                                    scratch[1] = 1;
                                }
                                if (item > 2) {
                                    scratch[1] = 2;
                                }
                                if (item == 5) {
                                    scratch[1] = 3;
                                }
                                gBuff.drawImage(digitImages[state[81] + scratch[1] + scratch[0]], buttonPositions[item] & 0xffff,
                                        buttonPositions[item] >> 16, 0);
                            }
                        }
                    }
                    state[31] = 0;
                    state[32] = state[33];
                }
                if (state[133] != 0 || dirty) {
                    dirty = false;
                    if ((state[133] & 0xf) != 0 && state[130] > state[83]) {
                        gBuff.drawImage(digitImages[state[130] + 0], 0, state[131], 0);
                    }
                    if ((state[133] >> 4 & 0xf) != 0) {
                        gBuff.drawImage(digitImages[state[130] + 1], 128 - digitImages[state[130]].getWidth(), state[131], 0);
                    }
                    if ((state[133] >> 8 & 0xf) != 0) {
                        gBuff.drawImage(digitImages[state[130] + 2], 128 - digitImages[state[130]].getWidth(), state[131], 0);
                    }
                }
            }
            if (PakReader.loading && PakReader.repaintEnabled) {
                fading = true;
                state[158] = 655360;
                int barWidth = fixedMul(1048576, fixedDiv(PakReader.loadedBytes << 13, PakReader.loadCount << 13)) >> 13;
                gBuff.setColor(16777215);
                gBuff.fillRect(0, 0, barWidth, fontImages[0].getHeight() + 2);
            }
            if (fading && !PakReader.loading && PakReader.repaintEnabled) {
                if (state[158] <= 0) {
                    fading = false;
                }
                gBuff.setColor(0);
                gBuff.fillRect(0, 0, 128, state[158] >> 13);
                gBuff.fillRect(0, 160 - (state[158] >> 13), 128, 160);
                state[158] -= state[36];
            }
            if (fadingOut) {
                if (state[158] >> 13 >= 80) {
                    fadingOut = false;
                    state[158] = 655360;
                    state[36] = 10;
                }
                gBuff.setColor(0);
                gBuff.fillRect(0, 0, 128, state[158] >> 13);
                gBuff.fillRect(0, 160 - (state[158] >> 13), 128, 160);
                state[158] += state[36];
            }
            g.setColor(0);
            g.fillRect(0, 0, 132, 176);
            g.drawImage(backBuffer, 2, 8, 0);
            return;
        }
        if (state[157] != 11) {
            gBuff.setColor(6710886);
            gBuff.fillRect(0, 0, 128, fontImages[0].getHeight() + 2);
            drawString("PLEASE WAIT", 128 - measureString("PLEASE WAIT") >> 1, 1, gBuff);
            return;
        }
        gBuff.setColor(2589410);
        gBuff.fillRect(buttons[2][3] + 4, buttons[2][4] + 4, buttons[2][5] - 8, buttons[2][6] - 8);
        drawString("SAVING", buttons[2][3] + 4, buttons[2][4] + 4, gBuff);
    }
}
