package com.talbezo.game;

import com.ixtenor.rentero.PakLoader;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class WesternCanvas extends GameCanvas implements Runnable {
    static boolean ready = false;
    static byte[] resourceBytes;
    static byte[] levelBytes;
    static byte[] saveBytes;
    static byte stage;
    static byte subStage;
    static final int[] bitMasks = {4094, 4093, 4091, 4087, 4079, 4063, 4031, 3967, 3839, 3583, 3071, 2047};
    static int[] state;
    static int[] scratch;
    static Image[] sprites;
    static Image[] fontImages;
    static boolean fadingOut;
    static boolean fading;
    static int[][] panels;
    static int[] menuPositions;
    static Image backBuffer;
    static byte fightPhase;
    static byte battleState;
    static int[] flags;
    static final String[] townNames = {"AMITYVILLE", "BEAVER TOWN", "HOBO TREE", "FORT DESOLATION", "DYNAMITE HOLLOW",
            "SIX GUN FALLS", "REDRUM CITY", "WHISKYVILLE"};
    static int[] routePoints;
    static boolean panelDrawn = false;
    static boolean busy = false;
    static char[][] textLines;
    static int[] hitPoints;
    static int[] maxHitPoints = {0, 100, 100, 100, 10, 15, 20, 20, 30, 0};
    static int[][] battleTiles;
    static final int[] colorValues = {5219323, 210283};
    static int[] unitFrames;
    static int[] unitPositions;
    static final byte[] attackValues = {4, 6, 8, 12, 15, 20, 25, 7};
    static final byte[] animSequence = new byte[]{0, 1, 2, 1, 0};
    static int[] introAnim;
    static final int[] costs = {50, 80, 300, 600, 1000, 2000, 4000};
    static final String[] messageLines = new String[]{" ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " "};
    static final String[] menuItems = {"NEW GAME", "CONTINUE", "SOUND OFF", "HELP", "QUIT"};
    static final String[] monthNames = {"JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC",
            "DEC"};
    static String dateText2;
    static short[] buyPrices = {700, 500, 200, 120, 90, 75, 50, 10};
    static short[] buyPrices2 = {500, 250, 140, 120, 90, 75, 50, 10};
    static int[] gameData;
    static final int[] capacities = {2, 6, 12, 16};
    static final int[] cityLimits = {160, 2000, 4800, 8000};
    static final int[] bankLimits = {65, 1200, 2100, 3900};
    static final String[] goodsNames = {"GOLD", "DYNAMITE", "AMMO", "WHISKY", "MINING EQ.", "TOOLS", "MEAT", "POTATOES"};

    public final void paint(Graphics g) {
        if (!busy && !PakLoader.resourceRead) {
            if (state[157] == 12 && backBuffer != null) {
                g.setColor(3604635);
                g.fillRect(0, 0, 176, 220);
                g.drawImage(backBuffer, 176 - backBuffer.getWidth() >> 1, 220 - backBuffer.getHeight() >> 1, 0);
            }

            if (!PakLoader.loading) {
                switch(state[157]) {
                    case 1:
                        if (state[154] == 1) {
                            if (state[135] != 0) {
                                for(int i = 0; i < 8; ++i) {
                                    if ((state[135] >> i & 1) != 0) {
                                        g.drawImage(sprites[state[134] + i], 0, i * 22, 0);
                                        state[135] &= bitMasks[i];
                                    }
                                }
                            }

                            if (state[136] != state[137]) {
                                scratch[0] = 176 - measureText(menuItems[state[136]]) >> 1;
                                scratch[1] = 220 - fontImages[0].getHeight() - 3;
                                scratch[2] = 166;
                                scratch[3] = 220 - scratch[2];
                                g.setColor(0);
                                g.fillRect(0, scratch[2], 176, scratch[3]);
                                drawText(menuItems[state[136]], scratch[0], scratch[1], g);
                                scratch[2] = scratch[0] - sprites[state[30]].getWidth() - 2;
                                scratch[3] = scratch[0] + measureText(menuItems[state[136]]) + 2;
                                g.drawImage(sprites[state[30] + 0], scratch[2], scratch[1] - 2, 0);
                                g.drawImage(sprites[state[30] + 1], scratch[3], scratch[1] - 2, 0);
                                state[137] = state[136];
                            }
                        }
                        break;
                    case 2:
                    case 3:
                    case 11:
                        if (state[157] == 11 && panels[2][2] == 2 && state[129] != 0) {
                            scratch[0] = panels[2][3] + 12;
                            scratch[1] = panels[2][4] + 4;
                            g.setColor(2589410);
                            g.fillRect(panels[2][3], panels[2][4] + 2, panels[2][5], panels[2][6] - 4);

                            for(int i = 0; i < state[128]; ++i) {
                                drawText(messageLines[i], scratch[0], scratch[1], g);
                                scratch[1] += fontImages[0].getHeight() + 2;
                            }

                            state[129] = 0;
                        }

                        if (state[6] > 0) {
                            g.setColor(11571555);
                            scratch[0] = 22;
                            g.fillRect(0, 0, 176, scratch[0]);
                            g.fillRect(0, 220 - scratch[0], 176, scratch[0]);

                            for(int i = 0; i < 8; ++i) {
                                if ((state[6] >> i & 1) != 0) {
                                    g.drawImage(sprites[state[5] + i], 0, i * 22 + 22, 0);
                                    state[6] &= bitMasks[i];
                                }
                            }

                            state[140] = 1;
                        }

                        if (state[7] != 0) {
                            scratch[0] = WesternCanvas.flags.length;
                            byte halfWidth = (byte)(sprites[state[0]].getWidth() >> 1);

                            for(int i = 0; i < scratch[0]; ++i) {
                                if ((state[7] >> i & 1) != 0) {
                                    scratch[1] = WesternCanvas.flags[i] & 4095;
                                    scratch[2] = WesternCanvas.flags[i] >> 12 & 4095;
                                    scratch[3] = WesternCanvas.flags[i] >> 24 & 3;
                                    if (scratch[3] == 3) {
                                        scratch[3] = 2;
                                    }

                                    g.drawImage(sprites[state[0] + scratch[3]], scratch[1] - halfWidth, scratch[2] - halfWidth, 0);
                                }
                            }

                            state[8] = state[9];
                            state[7] = 0;
                        }

                        if (state[140] != 0) {
                            dateText2 = monthNames[state[138]] + " " + state[139] + ", 1878";
                            scratch[0] = measureText(dateText2);
                            g.setColor(8673054);
                            g.fillRect((176 - scratch[0] >> 1) - 2, 0, scratch[0] + 4, fontImages[0].getHeight() + 4);
                            drawText(dateText2, 176 - scratch[0] >> 1, 2, g);
                            state[140] = 0;
                        }

                        if (state[11] > 0) {
                            if (state[16] == 1) {
                                for(int i = 0; i < state[14]; ++i) {
                                    g.drawImage(sprites[state[12]], (WesternCanvas.routePoints[i] & '\uffff') - 2, (WesternCanvas.routePoints[i] >> 16) - 2, 0);
                                }

                                state[16] = 0;
                            } else if (state[157] == 2) {
                                g.drawImage(sprites[state[12]], (WesternCanvas.routePoints[state[14]] & '\uffff') - 2, (WesternCanvas.routePoints[state[14]] >> 16) - 2, 0);
                            }
                        }

                        if (state[8] >= 0 && state[157] == 2) {
                            scratch[0] = WesternCanvas.flags[state[9]] & 4095;
                            scratch[1] = WesternCanvas.flags[state[9]] >> 12 & 4095;
                            scratch[2] = measureText(townNames[state[9]]) + 8;
                            scratch[3] = scratch[0] - (scratch[2] >> 1);

                            // keep the town label inside the screen
                            while(scratch[3] < 0) {
                                scratch[3] += 8;
                            }

                            while(scratch[3] + scratch[2] > 176) {
                                scratch[3] -= 8;
                            }

                            scratch[1] -= fontImages[0].getHeight() + 1 + 4;
                            if (state[9] == 5) {
                                scratch[3] += 8;
                            }

                            drawText(townNames[state[9]], scratch[3], scratch[1], g);
                            state[8] = -1;
                        }

                        if (state[157] == 3) {
                            switch(battleState) {
                                case 4:
                                case 7:
                                    if (battleState == 4) {
                                        scratch[0] = panels[0][4];
                                    }

                                    if (battleState == 7) {
                                        scratch[0] = 220;
                                    }

                                    if (state[34] == 1) {
                                        g.setColor(0);
                                        g.fillRect(0, 0, state[35] >> 13, scratch[0]);
                                        g.fillRect(176 - (state[35] >> 13), 0, state[35] >> 13, scratch[0]);
                                    }

                                    if (battleState == 4) {
                                        scratch[0] = panels[0][3] + panels[0][5] + 6;
                                        g.setColor(16777215);
                                        g.fillRect(scratch[0] - 1, panels[0][4], 6, panels[0][6]);
                                        g.fillRect(panels[0][3] - 11, panels[0][4], 6, panels[0][6]);
                                        g.setColor(6356992);
                                        g.fillRect(scratch[0], panels[0][4] + 1, 4, panels[0][6] - 2);
                                        g.fillRect(panels[0][3] - 10, panels[0][4] + 1, 4, panels[0][6] - 2);
                                    }
                                    break;
                                case 5:
                                    scratch[0] = 220 - panels[0][6] - 4 - 88;
                                    if (state[44] != 0) {
                                        scratch[1] = scratch[0] - 22;
                                        g.drawImage(sprites[state[42]], 0, scratch[1], 0);
                                        g.drawImage(sprites[state[42]], sprites[state[42]].getWidth(), scratch[1], 0);
                                        g.setColor(colorValues[state[43]]);
                                        g.fillRect(0, 0, 176, scratch[1] + 22);
                                        state[44] = 0;
                                        state[46] = 1;
                                    }

                                    if (state[46] != 0) {
                                        scratch[1] = scratch[0] - 22;
                                        g.drawImage(sprites[state[45]], 0, scratch[1], 0);
                                        g.drawImage(sprites[state[45]], sprites[state[45]].getWidth(), scratch[1], 0);
                                        state[46] = 0;
                                    }

                                    // redraw only the tiles marked dirty in the high bits
                                    for(int i = 0; i < 4; ++i) {
                                        for(int j = 0; j < 8; ++j) {
                                            scratch[1] = battleTiles[i][j];
                                            if (scratch[1] >> 8 != 0) {
                                                scratch[1] &= 15;
                                                battleTiles[i][j] &= 15;
                                                g.drawImage(sprites[state[41] + scratch[1]], j * 22, scratch[0] + i * 22, 0);
                                            }
                                        }
                                    }

                                    if (state[56] != 0) {
                                        g.drawImage(sprites[state[41] + 3], unitPositions[1] & '\uffff', unitPositions[1] >> 16, 0);
                                        g.drawImage(sprites[state[53] + unitFrames[1]], unitPositions[1] & '\uffff', unitPositions[1] >> 16, 0);
                                        if (state[51] > 1) {
                                            for(int i = 2; i <= state[51]; ++i) {
                                                if (i == 2) {
                                                    scratch[0] = 0;
                                                } else {
                                                    scratch[0] = 3;
                                                }

                                                g.drawImage(sprites[state[41] + scratch[0]], unitPositions[2 + (i - 2)] & '\uffff', unitPositions[2 + (i - 2)] >> 16, 0);
                                                g.drawImage(sprites[state[54 + (i - 2)] + unitFrames[2 + (i - 2)]], unitPositions[2 + (i - 2)] & '\uffff', unitPositions[2 + (i - 2)] >> 16, 0);
                                            }
                                        }

                                        state[56] = 0;
                                    }

                                    if (state[57] != 0) {
                                        scratch[4] = 220 - panels[0][6] - 4 - 88;

                                        for(int i = 0; i < state[52]; ++i) {
                                            scratch[2] = unitPositions[4 + i] & '\uffff';
                                            scratch[3] = unitPositions[4 + i] >> 16;
                                            scratch[5] = (scratch[3] - scratch[4]) / 22;
                                            scratch[6] = scratch[2] / 22;
                                            scratch[7] = battleTiles[scratch[5]][scratch[6]];
                                            g.drawImage(sprites[state[41] + scratch[7]], unitPositions[4 + i] & '\uffff', unitPositions[4 + i] >> 16, 0);
                                            g.drawImage(sprites[state[39] + unitFrames[4 + i]], unitPositions[4 + i] & '\uffff', unitPositions[4 + i] >> 16, 0);
                                        }

                                        state[57] = 0;
                                    }

                                    if (state[65] >= -1) {
                                        if (state[59] <= 3) {
                                            scratch[1] = -11;
                                        } else {
                                            scratch[1] = 22;
                                        }

                                        scratch[4] = 220 - panels[0][6] - 4 - 88;
                                        scratch[2] = (unitPositions[state[59]] & '\uffff') + scratch[1];
                                        scratch[3] = unitPositions[state[59]] >> 16;
                                        scratch[5] = (scratch[3] - scratch[4]) / 22;
                                        scratch[6] = (scratch[2] + (state[66] >> 13)) / 22;
                                        scratch[7] = battleTiles[scratch[5]][scratch[6]];
                                        g.drawImage(sprites[state[41] + scratch[7]], scratch[6] * 22, scratch[4] + scratch[5] * 22, 0);
                                        if (state[65] > -1) {
                                            if (state[59] <= 3) {
                                                scratch[0] = -sprites[state[64]].getWidth();
                                                scratch[1] = 0;
                                            } else {
                                                scratch[0] = sprites[state[64]].getWidth() << 1;
                                                scratch[1] = 3;
                                            }

                                            if (state[65] >= 6) {
                                                scratch[1] = 0;
                                            }

                                            scratch[2] = (unitPositions[state[59]] & 255) + scratch[0];
                                            scratch[3] = (unitPositions[state[59]] >> 16) + 11 - (sprites[state[64]].getHeight() >> 1);
                                            g.drawImage(sprites[state[64] + state[65] + scratch[1]], scratch[2] + (state[66] >> 13), scratch[3], 0);
                                        }

                                        if (state[65] == -1) {
                                            state[65] = -2;
                                        }
                                    }

                                    // health bar; values use 13 fractional bits
                                    if (state[58] != 0) {
                                        scratch[5] = panels[0][3] + panels[0][5] + 6;
                                        scratch[0] = hitPoints[state[58]] << 13;
                                        scratch[1] = maxHitPoints[state[58]] << 13;
                                        if (state[58] >= 4) {
                                            scratch[1] = maxHitPoints[4 + state[50]] << 13;
                                        }

                                        if (state[58] > 3 && state[102] == 1) {
                                            scratch[1] = maxHitPoints[maxHitPoints.length - 1] << 13;
                                        }

                                        scratch[2] = divideFixed(scratch[0], scratch[1]);
                                        scratch[3] = panels[0][6] - 2;
                                        scratch[3] <<= 13;
                                        scratch[4] = multiplyFixed(scratch[2], scratch[3]);
                                        scratch[4] >>= 13;
                                        scratch[3] >>= 13;
                                        if (state[58] <= 3) {
                                            g.setColor(6356992);
                                            g.fillRect(scratch[5], panels[0][4] + 1, 4, panels[0][6] - 2);
                                            g.setColor(16711680);
                                            g.fillRect(scratch[5], panels[0][4] + 1 + (scratch[3] - scratch[4]), 4, scratch[4]);
                                        } else {
                                            g.setColor(6356992);
                                            g.fillRect(panels[0][3] - 10, panels[0][4] + 1, 4, panels[0][6] - 2);
                                            g.setColor(16711680);
                                            g.fillRect(panels[0][3] - 10, panels[0][4] + 1 + (scratch[3] - scratch[4]), 4, scratch[4]);
                                        }

                                        state[58] = 0;
                                    }

                                    if (state[34] == 3) {
                                        g.setColor(0);
                                        g.fillRect(0, 0, 176, 220 - panels[0][6] - 4);
                                    }

                                    if (state[34] == 4) {
                                        g.setColor(0);
                                        g.fillRect(0, 0, 176, state[35] >> 13);
                                        scratch[0] = 220 - panels[0][6] - 4;
                                        g.fillRect(0, scratch[0] - (state[35] >> 13), 176, state[35] >> 13);
                                        state[44] = 1;

                                        for(int i = 0; i < 4; ++i) {
                                            for(int j = 0; j < 8; ++j) {
                                                battleTiles[i][j] |= 1073741824;
                                            }
                                        }

                                        state[56] = 1;
                                        state[57] = 1;
                                    }
                                    break;
                                case 8:
                                    if (state[56] != 0) {
                                        g.setColor(0);
                                        g.fillRect(0, 0, 176, 220);
                                        scratch[0] = sprites[state[30]].getWidth() * 2 + measureText("CONTINUE") + measureText("QUIT") + sprites[state[53]].getWidth() * 2;
                                        scratch[1] = 176 - scratch[0] >> 1;
                                        scratch[2] = 220 - fontImages[0].getHeight() >> 1;
                                        scratch[4] = scratch[2] - (sprites[state[53]].getHeight() - fontImages[0].getHeight()) + 1;
                                        drawText("CONTINUE", scratch[1], scratch[2], g);
                                        scratch[1] += measureText("CONTINUE");
                                        g.drawImage(sprites[state[53] + 0], scratch[1] - 8, scratch[4], 0);
                                        scratch[1] += sprites[state[30]].getWidth() + sprites[state[53]].getWidth();
                                        drawText("QUIT", scratch[1], scratch[2], g);
                                        scratch[1] += measureText("QUIT");
                                        g.drawImage(sprites[state[53] + 2], scratch[1], scratch[4], 0);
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
                            scratch[1] = 7;

                            for(int i = 0; i < scratch[1]; ++i) {
                                if ((state[79] >> i & 1) != 0) {
                                    g.drawImage(sprites[state[78] + i], 0, i * 22, 0);
                                    state[79] &= bitMasks[i];
                                }
                            }

                            scratch[0] = (220 - scratch[1] * 22) / 22 + 1;

                            for(int i = scratch[1]; i < scratch[1] + scratch[0]; ++i) {
                                if ((state[79] >> i & 1) != 0) {
                                    g.drawImage(sprites[state[78]], 0, i * 22, 0);
                                    state[79] &= bitMasks[i];
                                }
                            }
                        }

                        if (state[157] == 5 && state[154] == 1) {
                            if (sprites[state[92]] != null) {
                                g.drawImage(sprites[state[92] + (introAnim[2] >> 13)], introAnim[0], introAnim[1], 0);
                            }

                            if (sprites[state[93]] != null) {
                                g.drawImage(sprites[state[93] + animSequence[introAnim[5]]], introAnim[3], introAnim[4], 0);
                            }
                        }

                        if (state[8] == 1 && panels[1][2] == 2) {
                            g.setColor(2589410);
                            g.fillRect(panels[1][3], panels[1][4] + 1, panels[1][5], panels[1][6] - 4);
                            scratch[0] = 4;
                            drawText(townNames[state[9]], panels[1][3], scratch[0], g);
                            scratch[0] = panels[1][3] + panels[1][5] - 9 * sprites[state[83]].getWidth();
                            scratch[1] = 4;
                            drawNumber(-19790415, scratch[0], panels[1][4] + scratch[1], 0, g);
                            drawNumber(gameData[4] & 1048575, scratch[0] + 7, panels[1][4] + scratch[1], 0, g);
                            state[8] = 0;
                        }

                        if (state[157] == 6 && fightPhase == 0) {
                            if (state[86] == 1 && panels[2][2] == 2) {
                                g.setColor(1136008);
                                scratch[0] = 10;
                                scratch[1] = sprites[state[85]].getHeight() + 1;
                                scratch[2] = panels[2][4] + scratch[1];
                                scratch[3] = scratch[0] + measureText("DYNAMITE  ") + fontImages[0].getWidth();
                                scratch[4] = panels[2][4] + scratch[1];
                                scratch[5] = scratch[3] + sprites[state[85]].getWidth() + 2;
                                scratch[6] = sprites[state[83]].getWidth() * 3 + 1;
                                scratch[7] = scratch[6] + 28;
                                int buyIndex = 0;
                                int sellIndex = 0;
                                drawText("BUY   SELL", scratch[5] + 1, scratch[4] - 8, g);

                                for(int item = 0; item < 8; ++item) {
                                    drawText(goodsNames[item], scratch[0], scratch[2], g);
                                    g.drawImage(sprites[state[85] + 1 + item], scratch[3], scratch[4], 0);
                                    g.drawImage(sprites[state[85] + 0], scratch[5], scratch[4], 0);
                                    g.fillRect(scratch[5] + sprites[state[85]].getWidth() - 2, scratch[4] + 2, 44, scratch[1] - 5);
                                    g.drawImage(sprites[state[85] + 0], scratch[5] + sprites[state[85]].getWidth() - 4 + 44, scratch[4], 0);
                                    drawNumber(buyPrices[item], scratch[5] + scratch[6], scratch[4] + 3, 1, g);
                                    drawNumber(buyPrices2[item], scratch[5] + scratch[7], scratch[4] + 3, 0, g);
                                    scratch[2] += scratch[1];
                                    scratch[4] += scratch[1];
                                }

                                state[86] = 0;
                            }

                            if (state[89] != state[88] && panels[0][2] == 2) {
                                scratch[0] = gameData[4] >> 20;
                                --scratch[0];
                                scratch[1] = panels[0][3];
                                scratch[2] = panels[0][4] + 2;
                                scratch[3] = scratch[1] + sprites[state[87]].getWidth();
                                scratch[4] = scratch[2] + 4;
                                scratch[8] = sprites[state[85]].getWidth() - sprites[state[84]].getWidth() - 1;
                                if (scratch[0] > -1) {
                                    g.drawImage(sprites[state[87] + scratch[0]], scratch[1], scratch[2], 0);
                                }

                                for(int i = 0; i < 16; ++i) {
                                    if ((i & 1) != 0) {
                                        scratch[5] = sprites[state[84]].getHeight() + 1;
                                    } else {
                                        scratch[5] = 0;
                                    }

                                    if (scratch[0] > -1) {
                                        if (i >= WesternCanvas.capacities[scratch[0]]) {
                                            scratch[6] = state[84] + 1;
                                        } else {
                                            scratch[6] = state[84];
                                            scratch[7] = getItem(i);
                                            if (scratch[7] > 0) {
                                                scratch[6] = state[85] + scratch[7];
                                            }
                                        }
                                    } else {
                                        scratch[6] = state[84] + 1;
                                    }

                                    g.drawImage(sprites[scratch[6]], scratch[3] + (i >> 1) * (sprites[state[84]].getWidth() + 1), scratch[4] + scratch[5], 0);
                                }

                                state[89] = state[88];
                            }
                        }

                        if (state[157] == 10 && panels[2][2] == 2 && state[88] != state[89]) {
                            g.setColor(2589410);
                            g.fillRect(panels[2][3], panels[2][4] + 4, panels[2][5] - 4, panels[2][6] - 8);
                            scratch[0] = panels[2][3];
                            scratch[1] = panels[2][4] + 22;
                            g.drawImage(sprites[state[87] + state[88]], scratch[0], scratch[1], 0);
                            scratch[2] = scratch[0] + sprites[state[87]].getWidth() + (sprites[state[84]].getWidth() >> 2);
                            scratch[3] = scratch[1] + (sprites[state[84]].getHeight() >> 1);

                            for(int i = 0; i < 16; ++i) {
                                if ((i & 1) != 0) {
                                    scratch[4] = sprites[state[84]].getHeight() + 1;
                                } else {
                                    scratch[4] = 0;
                                }

                                scratch[5] = 0;
                                if (i >= WesternCanvas.capacities[state[88]]) {
                                    scratch[5] = 1;
                                }

                                g.drawImage(sprites[state[84] + scratch[5]], scratch[2] + (i >> 1) * (sprites[state[84]].getWidth() + 1), scratch[3] + scratch[4], 0);
                            }

                            scratch[5] = scratch[3] + sprites[state[84]].getHeight() * 3;
                            scratch[10] = gameData[4] >> 20;
                            --scratch[10];
                            int tradeIn = 0;
                            if (scratch[10] != -1) {
                                tradeIn = WesternCanvas.bankLimits[scratch[10]];
                            }

                            int finalPrice = WesternCanvas.cityLimits[state[88]] - tradeIn;
                            scratch[2] -= 3;
                            scratch[4] = scratch[2] + measureText("FINAL PRICE ");
                            drawText("CARGO HOLD", scratch[2] - 4, scratch[5], g);
                            drawText("COST", scratch[2] - 4, scratch[5] + fontImages[0].getHeight() + 2, g);
                            drawText("TRADE IN", scratch[2] - 4, scratch[5] + (fontImages[0].getHeight() + 2) * 2, g);
                            drawText("FINAL PRICE", scratch[2] - 4, scratch[5] + (fontImages[0].getHeight() + 2) * 3, g);
                            scratch[0] = WesternCanvas.capacities[state[88]];
                            scratch[1] = WesternCanvas.cityLimits[state[88]];
                            scratch[2] = tradeIn;
                            scratch[3] = finalPrice;

                            for(int row = 0; row < 4; ++row) {
                                if (row == 0) {
                                    drawNumber(scratch[row], scratch[4], scratch[5], 0, g);
                                } else {
                                    drawNumber(-19790415, scratch[4], scratch[5], 0, g);
                                    drawNumber(scratch[row], scratch[4] + fontImages[0].getWidth(), scratch[5], 0, g);
                                }

                                scratch[5] += fontImages[0].getHeight() + 2;
                            }

                            state[89] = state[88];
                        }

                        if (state[157] == 7 && panels[2][2] == 2 && state[96] == -1 && state[102] == 0) {
                            scratch[0] = panels[2][6] - sprites[state[97]].getHeight() >> 1;
                            scratch[0] += panels[2][4];
                            g.drawImage(sprites[state[97]], 176 - sprites[state[97]].getWidth() >> 1, scratch[0], 0);
                            scratch[1] = scratch[0] + 17;
                            scratch[2] = scratch[0] + 59;
                            scratch[3] = scratch[0] + 74;
                            scratch[4] = (176 - sprites[state[98]].getWidth() >> 1) + 12;
                            g.drawImage(sprites[state[98]], 176 - sprites[state[98]].getWidth() >> 1, scratch[1], 0);
                            g.drawImage(sprites[state[99]], 176 - sprites[state[99]].getWidth() >> 1, scratch[3], 0);
                            drawNumber(state[103], scratch[4], scratch[2], 0, g);
                        }

                        if (state[157] == 9 && panels[2][2] == 2 && state[126] != state[127]) {
                            g.setColor(2589410);
                            g.fillRect(panels[2][3], panels[2][4] + 4, panels[2][5] - 4, panels[2][6] - 8);
                            scratch[0] = sprites[state[125]].getWidth();
                            scratch[1] = sprites[state[125]].getHeight();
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
                                g.drawImage(sprites[state[125] + scratch[2]], 176 - scratch[0] >> 1, panels[2][4] + 30, 0);
                            } else {
                                g.drawImage(sprites[state[125] + scratch[2]], (176 - scratch[0] >> 1) - 20, panels[2][4] + 30, 0);
                                g.drawImage(sprites[state[125] + scratch[2]], (176 - scratch[0] >> 1) + 20, panels[2][4] + 30, 0);
                            }

                            state[127] = state[126];
                            scratch[2] = panels[2][4] + 16 + scratch[1] * 2 + 4;
                            drawText("COST    $" + costs[state[126]], 176 - scratch[0] >> 1, scratch[2], g);
                            scratch[2] += fontImages[0].getHeight() + 4;
                            drawText("ATTACK " + attackValues[state[126]], 176 - scratch[0] >> 1, scratch[2], g);
                        }
                        break;
                    case 13:
                        if (state[135] != 0 && state[154] == 0) {
                            g.setColor(0);
                            g.fillRect(0, 0, 176, 220);
                            state[135] = 0;
                        }

                        if (state[4] == 1 && state[135] != 0) {
                            g.setColor(0);
                            g.fillRect(0, 0, 176, 200);
                            state[135] = 0;
                            scratch[0] = 176 - measureText("COWBOY     COWGIRL") >> 1;
                            scratch[1] = 220 - fontImages[0].getHeight() >> 1;
                            drawText("COWBOY     COWGIRL", scratch[0], scratch[1], g);
                        }
                        break;
                    case 14:
                        if (state[154] == 1) {
                            g.setColor(0);
                            g.fillRect(0, 0, 176, 220);
                            scratch[0] = 0;

                            for(int i = 0; i < state[143]; ++i) {
                                scratch[0] = (state[141] >> 13) + i * (fontImages[0].getHeight() + 4);
                                if (scratch[0] > 0 && scratch[0] < 220) {
                                    g.drawImage(sprites[state[142] + i], 176 - sprites[state[142] + i].getWidth() >> 1, scratch[0], 0);
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }

                if (panels != null) {
                    for(int panel = 0; panel < 3; ++panel) {
                        if (panels[panel][5] != 0 || panels[panel][6] != 0) {
                            panelDrawn = true;
                            if (panels[panel][2] == 1 || panels[panel][2] == 3 || panels[panel][2] == 5 || panels[panel][2] == 6) {
                                if (panels[panel][2] == 6) {
                                    g.setColor(0);
                                    g.fillRect(0, panels[panel][4], 176, 220 - panels[panel][4]);
                                }

                                g.drawImage(sprites[state[17]], panels[panel][3] - 4, panels[panel][4], 0);
                                g.drawImage(sprites[state[17] + 2], panels[panel][3] - 4, panels[panel][4] + panels[panel][6] - 4, 0);
                                g.drawImage(sprites[state[17] + 3], panels[panel][3] + panels[panel][5], panels[panel][4], 0);
                                g.drawImage(sprites[state[17] + 5], panels[panel][3] + panels[panel][5], panels[panel][4] + panels[panel][6] - 4, 0);
                                g.setColor(2589410);
                                g.fillRect(panels[panel][3] - 3, panels[panel][4] + 4, 3, panels[panel][6] - 8);
                                g.fillRect(panels[panel][3] + panels[panel][5], panels[panel][4] + 4, 4, panels[panel][6] - 8);
                                g.fillRect(panels[panel][3], panels[panel][4] + 1, panels[panel][5], panels[panel][6] - 2);
                                g.setColor(16777215);
                                g.drawLine(panels[panel][3], panels[panel][4], panels[panel][3] + panels[panel][5] - 1, panels[panel][4]);
                                g.drawLine(panels[panel][3], panels[panel][4] + panels[panel][6] - 1, panels[panel][3] + panels[panel][5] - 1, panels[panel][4] + panels[panel][6] - 1);
                                g.drawLine(panels[panel][3] - 4, panels[panel][4] + 4, panels[panel][3] - 4, panels[panel][4] + panels[panel][6] - 5);
                                g.drawLine(panels[panel][3] + panels[panel][5] + 3, panels[panel][4] + 4, panels[panel][3] + panels[panel][5] + 3, panels[panel][4] + panels[panel][6] - 5);
                            }
                        }
                    }
                }

                int panel = 0;
                if (state[27] > 0) {
                    panel = state[27] - 1;
                }

                if (state[23] == 1 && (panels[panel][2] == 5 || state[26] != 0)) {
                    if (panels[panel][2] == 5) {
                        panels[panel][2] = 2;
                    }

                    if (panels[panel][2] == 6) {
                        panels[panel][2] = 2;
                    }

                    if (state[24] > -1) {
                        if (state[25] == 1) {
                            scratch[0] = panels[0][5] - sprites[state[24]].getWidth() + 3;
                        } else {
                            scratch[0] = -3;
                        }

                        if (state[24] != state[18] && state[24] != state[19] && state[24] != state[20]) {
                            scratch[1] = state[40];
                        } else {
                            scratch[1] = state[21];
                        }

                        g.drawImage(sprites[state[24] + scratch[1]], panels[0][3] + scratch[0], panels[0][4] + 1, 0);
                        state[26] = 0;
                        scratch[2] = state[22] >> 16;
                        if (scratch[2] != 0) {
                            g.drawImage(sprites[state[146]], panels[0][3] + scratch[0], panels[0][4] + 1, 0);
                        }
                    }

                    state[26] = 0;
                    if (state[27] > 0) {
                        if (state[24] > -1) {
                            if (state[25] == 0) {
                                scratch[0] = sprites[state[24]].getWidth();
                                scratch[1] = 0;
                            } else {
                                scratch[0] = 0;
                                scratch[1] = sprites[state[24]].getWidth();
                            }
                        } else {
                            scratch[1] = 1;
                            scratch[0] = 1;
                        }

                        g.setColor(16777215);
                        scratch[1] = panels[panel][6] / (fontImages[0].getHeight() + 2);

                        // only the lines that fit into the panel
                        for(int line = state[29]; line < state[28] && line < state[29] + scratch[1]; ++line) {
                            drawText(textLines[line], panels[panel][3] + scratch[0], panels[panel][4] + 3 + (line - state[29]) * (fontImages[0].getHeight() + 2), g);
                        }

                        state[27] = 0;
                    }
                }

                if (menuPositions[0] != -1 && state[31] != 0) {
                    scratch[2] = menuPositions[state[32]] & '\uffff';
                    scratch[3] = menuPositions[state[32]] >> 16;
                    if (state[47] == 1 && battleState == 5) {
                        if (state[157] == 3 && battleState == 5) {
                            scratch[4] = 220 - panels[0][6] - 4 - 88;
                            scratch[5] = (scratch[3] - scratch[4]) / 22;
                            scratch[6] = scratch[2] / 22;
                            scratch[7] = battleTiles[scratch[5]][scratch[6]];
                            g.drawImage(sprites[state[41] + scratch[7]], scratch[6] * 22, scratch[4] + scratch[5] * 22, 0);
                        }
                    } else if (state[157] != 5) {
                        g.setColor(2589410);
                        if (state[157] == 6 && fightPhase == 0) {
                            g.setColor(1593484);
                        }

                        if (battleState == 8 || state[157] == 13) {
                            g.setColor(0);
                        }

                        g.fillRect(scratch[2], scratch[3], sprites[state[30]].getWidth(), sprites[state[30]].getHeight());
                    }

                    if (state[31] != -1 && panels[2][2] != 3) {
                        scratch[0] = menuPositions[state[33]] & '\uffff';
                        scratch[1] = menuPositions[state[33]] >> 16;
                        scratch[2] = 0;
                        if (state[49] == 1 && state[47] == 1 || state[157] == 8 && state[104] == 0 || state[157] == 11 || battleState == 8 || state[157] == 13) {
                            scratch[2] = 1;
                        }

                        if (state[157] == 6 && fightPhase == 0 && (state[33] & 1) != 0) {
                            scratch[2] = 1;
                        }

                        if (state[157] != 5) {
                            g.drawImage(sprites[state[30] + scratch[2]], scratch[0], scratch[1], 0);
                        }

                        if (state[157] == 5) {
                            for(int item = 0; item < 6; ++item) {
                                if (item == state[33]) {
                                    scratch[0] = 0;
                                } else {
                                    scratch[0] = 4;
                                }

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

                                g.drawImage(sprites[state[81] + scratch[1] + scratch[0]], menuPositions[item] & '\uffff', menuPositions[item] >> 16, 0);
                            }
                        }
                    }

                    state[31] = 0;
                    state[32] = state[33];
                }

                if (state[133] != 0 || panelDrawn) {
                    panelDrawn = false;
                    if ((state[133] & 15) != 0 && state[130] > state[83]) {
                        g.drawImage(sprites[state[130] + 0], 0, state[131], 0);
                    }

                    if ((state[133] >> 4 & 15) != 0) {
                        g.drawImage(sprites[state[130] + 1], 176 - sprites[state[130]].getWidth(), state[131], 0);
                    }

                    if ((state[133] >> 8 & 15) != 0) {
                        g.drawImage(sprites[state[130] + 2], 176 - sprites[state[130]].getWidth(), state[131], 0);
                    }
                }
            }

            // loading progress bar across the top of the screen
            if (PakLoader.loading && PakLoader.repaintOnLoad) {
                fadingOut = true;
                state[158] = 901120;
                int barWidth = multiplyFixed(1441792, divideFixed(PakLoader.loadedBytes << 13, PakLoader.loadedCount << 13)) >> 13;
                g.setColor(16777215);
                g.fillRect(0, 0, barWidth, fontImages[0].getHeight() + 2);
            }

            if (fadingOut && !PakLoader.loading && PakLoader.repaintOnLoad) {
                if (state[158] <= 0) {
                    fadingOut = false;
                }

                g.setColor(0);
                g.fillRect(0, 0, 176, state[158] >> 13);
                g.fillRect(0, 220 - (state[158] >> 13), 176, 220);
                state[158] -= state[36];
            }

            if (fading) {
                if (state[158] >> 13 >= 110) {
                    fading = false;
                    state[158] = 901120;
                    state[36] = 10;
                }

                g.setColor(0);
                g.fillRect(0, 0, 176, state[158] >> 13);
                g.fillRect(0, 220 - (state[158] >> 13), 176, 220);
                state[158] += state[36];
            }

            return;
        }

        if (state[157] != 11) {
            g.setColor(6710886);
            g.fillRect(0, 0, 176, fontImages[0].getHeight() + 2);
            drawText("PLEASE WAIT", 176 - measureText("PLEASE WAIT") >> 1, 1, g);
            return;
        }

        g.setColor(2589410);
        g.fillRect(panels[2][3] + 4, panels[2][4] + 4, panels[2][5] - 8, panels[2][6] - 8);
        drawText("SAVING", panels[2][3] + 4, panels[2][4] + 4, g);
    }
}
