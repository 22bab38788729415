package com.talbezo.game;

import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class WesternCanvas
  extends GameCanvas
  implements Runnable
{
    static boolean debug = false;
    static Display display;
    public static Graphics graphics;
    public static int tickCount = 0, frameCounter = 0; //Sync
    static int[] state;  //Game State
    static Image[] sprites; //Image Arrays
    static int[][] spriteStates;
    static int buttonMask;
    static byte backKey = 0, upKey = 0, downKey = 0, downKey2 = 0, currentTown = 0, currentTrip = 0, anyKeyDown = 0;
    static boolean fading = false, fadingOut = false;
    static boolean loading = false;
    static boolean running;
    static RecordStore recordStore;
    static Random random = new Random();
    static int flags[];
    static boolean dialogOpen = false;
    static boolean bountyPosted = false;
    static byte difficulty = 1;
    static int healths[] =   {0,100,100,100,10,15,20,20,30,0};
    static int crewHealth[];
    static int enemyStates[];
    static byte[] dialogIds;
    static int[] bountyTargets;
    static byte[] imageBuffer;
    static int[] scratch, menuPositions;
    static Image[] textImages;
    static int[] gameData;
    static final byte[][] routeOffsets = {{0, 0}, {0, -1, 0, -1}, {0, 0}, {0, -1, 0, -1}, {0, 1, 0}, {0, 0, 2, 1, 0},
            {0, -1, 0, -1, 0, -1, 0, -1, 1}};
    static final byte[] attackValues = {4, 6, 8, 12, 15, 20, 25, 7};
    static final int[] clearMasks = {-16, -241, -3841, -61441, -983041, -15728641, -251658241, 268435455};
    static final int[] maskSet = {15, 240, 3840, 61440, 983040, 15728640, 251658240, -268435456};
    static final int[] capacities = {2, 6, 12, 16};

    public static final void pushSlot(int dMg,int acc,int maxHlt) { //Supply Maximum Possible Health
        // Unpack the crew slots from gameData[0] and gameData[1]
        scratch[0] = (gameData[0] >> 0) & 0x7F;
        scratch[1] = (gameData[0] >> 9) & 0x7F;
        scratch[2] = (gameData[0] >> 17) & 0x7F;
        scratch[3] = 0;
        scratch[4] = (gameData[0] >> 16) & 1;
        scratch[5] = (gameData[0] >> 25) & 1;
        scratch[6] = (gameData[1] >> 0) & 0xF;
        scratch[7] = (gameData[1] >> 4) & 0xF;
        scratch[8] = (gameData[1] >> 8) & 0xF;
        scratch[0 + state[51]] = maxHlt;
        scratch[3 + state[51]] = dMg;
        scratch[6 + state[51]] = acc;
        state[51]++;
        healths[state[51]] = maxHlt;
        gameData[0] = 0;
        gameData[0] = (scratch[0] << 0) | (scratch[3] << 8) | (scratch[1] << 9) | (scratch[4] << 16) | (scratch[2] << 17) | (scratch[5] << 25) | ((state[51] << 27) & 0xF8000000);
        gameData[1] = (scratch[6] << 0) | (scratch[7] << 4) | (scratch[8] << 8);
    }

    public static final void popSlot(int slot) {
        slot--;
        state[51]--;
        scratch[0] = (gameData[0] >> 0) & 0x7F;
        scratch[1] = (gameData[0] >> 9) & 0x7F;
        scratch[2] = (gameData[0] >> 17) & 0x7F;
        scratch[3] = 0;
        scratch[4] = (gameData[0] >> 16) & 1;
        scratch[5] = (gameData[0] >> 25) & 1;
        scratch[6] = (gameData[1] >> 0) & 0xF;
        scratch[7] = (gameData[1] >> 4) & 0xF;
        scratch[8] = (gameData[1] >> 8) & 0xF;
        if (slot == 1)
        {
            scratch[0 + slot] = scratch[0 + slot + 1];
            scratch[3 + slot] = scratch[3 + slot + 1];
            scratch[6 + slot] = scratch[6 + slot + 1];
            scratch[0 + slot + 1] = 0;
            scratch[3 + slot + 1] = 0;
            scratch[6 + slot + 1] = 0;
            healths[2] = healths[3];
            state[114] = state[115];
        }
        if (slot == 2)
        {
            scratch[0 + slot] = 0;
            scratch[3 + slot] = 0;
            scratch[6 + slot] = 0;
        }
        gameData[0] = (scratch[0] << 0) | (scratch[3] << 8) | (scratch[1] << 9) | (scratch[4] << 16) | (scratch[2] << 17) | (scratch[5] << 25) | ((state[51] << 27) & 0xF8000000);
        gameData[1] = (scratch[6] << 0) | (scratch[7] << 4) | (scratch[8] << 8);
        state[48] = scratch[4] | (scratch[5] << 8);
    }

    public static final int countEmptySlots() {
        if ((gameData[4] >> 20) == 0) return 0;
        int count = 0;
        for (int i = 0; i < 8; i++) {
            if (i >= capacities[(gameData[4] >> 20) - 1]) break;
            if ((gameData[2] & maskSet[i]) == 0) {
                count++;
            }
        }
        for (int i = 0; i < 8; i++) {
            if (i + 8 >= capacities[(gameData[4] >> 20) - 1]) break;

            if ((gameData[3] & maskSet[i]) == 0) {
                count++;
            }
        }
        return count;
    }

    public static final int storeItem(int c) {
        if ((gameData[4] >> 20) == 0) return -1;
        // Scan through item slots from left to right
        for (int i = 0; i < 8; i++) {
            if (i >= capacities[(gameData[4] >> 20) - 1]) break;

            if ((gameData[2] & maskSet[i]) == 0) {
                gameData[2] |= c << (i << 2);
                return i;
            }
        }
        for (int i = 0; i < 8; i++) {
            if (i + 8 >= capacities[(gameData[4] >> 20) - 1]) break;

            if ((gameData[3] & maskSet[i]) == 0) {
                gameData[3] |= c << (i << 2);
                return i;
            }
        }
        return -1;
    }

    public static final int getItem(int slot) {
        if (slot < 8) {
            scratch[11] = slot * 4;
            scratch[10] = (gameData[2] >> scratch[11]) & 15;
        } else {
            scratch[11] = (slot - 8) * 4;
            scratch[10] = (gameData[3] >> scratch[11]) & 15;
        }

        return scratch[10];
    }

    public static final void clearItem(int slot) {
        if (slot < 8) gameData[2] = gameData[2] & clearMasks[slot];
        else gameData[3] = gameData[3] & clearMasks[slot - 8];
        // Re-store the remaining items so they are packed from the first slot
        int items0 = gameData[2];
        int items1 = gameData[3];
        gameData[2] = 0;
        gameData[3] = 0;
        int l = 0;
        for (int i = 0; i < 16; i++) {
            int item;
            if (i < 8) {
                item = (items0 & maskSet[i]) >> (i << 2);
            } else {
                item = (items1 & maskSet[i - 8]) >> ((i - 8) << 2);
            }
            if (item < 0) {
                item += 16;
            }
            if (item > 0) {
                storeItem(item);
            }
        }
    }

    public static final void updateBattle(int partyMember,int foe) {
        switch (state[70]) { // battle phase
            case 0:
                if (state[60] > 150) {
                    if (state[65] < 0) {
                        if (partyMember <= 3) {
                            if (state[59] == 1) {
                                state[69] = (gameData[1] >> 0) & 0xF;
                            } else if (state[59] == 2) {
                                state[69] = (gameData[1] >> 4) & 0xF;
                            } else if (state[59] == 3) {
                                state[69] = (gameData[1] >> 8) & 0xF;
                            }
                            state[67] = state[69];
                            state[65] = 0;
                        }
                    }
                    if (partyMember >= 4) {
                        if (state[60] < 500) {
                            state[58] = partyMember;
                        }
                        if (state[65] < 0) {
                            switch (state[50]) {
                                case 0: {
                                    state[65] = 0;
                                    state[69] = 0;
                                }
                                break;
                                case 1: {
                                    state[65] = 1;
                                    state[69] = 4;
                                }
                                break;
                                case 2: {
                                    state[65] = 2;
                                    state[69] = 5;
                                }
                                break;
                                case 3: {
                                    state[65] = 6;
                                    state[69] = 7;
                                }
                                break;
                                case 4: {
                                    state[65] = 6;
                                    state[69] = 7;
                                }
                                break;
                            }
                            if (state[69] != 7) {
                                state[67] = state[69];
                            } else {
                                state[67] = 6;
                            }
                        }
                    }
                    if (state[69] != 7) {
                        state[68] += (state[3] << 3);
                        if ((state[68] >> 13) > routeOffsets[state[67]].length - 1) {
                            state[68] = (routeOffsets[state[67]].length - 1) << 13;
                        }
                        state[65] = routeOffsets[state[67]][state[68] >> 13];

                    } else {
                        state[66] += multiplyFixed(state[3], 196608);
                        if ((state[66] >> 13) >= 88) {
                            state[66] = 671744;
                        }
                        state[65]++;
                        if (state[65] > 7) state[65] = 6;
                    }
                }
                if ((state[68] == (routeOffsets[state[67]].length - 1) << 13 && state[69] != 7) || (state[69] == 7 && state[60] > 500)) {
                    state[68] = 0;
                    state[70] = 2;
                    state[60] = 0;
                    enemyStates[foe] = 2;
                    state[57] = 1;
                    state[56] = 1;
                    if (state[49] != 1 || state[59] > 3) {
                        scratch[0] = attackValues[state[69]] << 13;
                        scratch[1] = random.nextInt() & 0x333;
                        scratch[2] = random.nextInt() & 0xFFF;
                        if (scratch[2] < 2047) {
                            scratch[2] = 1;
                        } else {
                            scratch[2] = -1;
                        }
                        scratch[3] = scratch[0] + (scratch[2] * multiplyFixed(scratch[1], scratch[0]));
                        scratch[3] = scratch[3] >> 13;
                        crewHealth[foe] -= scratch[3];
                        if (crewHealth[foe] <= 0) {
                            enemyStates[foe] = 3;
                        }
                    }
                    state[58] = foe;
                }
                break;
            case 1:
                if (state[60] == 0) {
                    crewHealth[foe] += 15;
                    if (crewHealth[foe] >= healths[foe]) {
                        crewHealth[foe] = healths[foe];
                    }
                }
                state[21] = 0;
                if (foe == 1) wrapText(state[18], 1, 0, "YEEHAA! ");
                if (foe == 2) wrapText(state[19], 1, 0, "YEEHAA!");
                if (foe == 3) wrapText(state[20], 1, 0, "YEEHAA!");
                if (state[60] > 1000) {
                    state[70] = 3;
                    state[60] = 0;
                }
                break;
            case 2:
                state[65] = -1;
                if (partyMember <= 3) {
                    if (state[40] != 3) state[40] = 2;
                    wrapText(state[38], 0, 0, "ARGH!");
                } else {
                    if (state[21] != 3) state[21] = 2;
                    if (foe == 1) wrapText(state[18], 1, 0, "OUCH! ");
                    if (foe == 2) wrapText(state[19], 1, 0, "UGH!");
                    if (foe == 3) wrapText(state[20], 1, 0, "OUGHF!");
                }
                if (state[60] > 500) {
                    state[70] = 3;
                    state[60] = 0;
                }
                break;
            case 3:
                state[40] = 0;
                state[21] = 0;
                enemyStates[partyMember] = 0;
                if(enemyStates[foe]!=3){
                    enemyStates[foe] = 0;
                }
                state[22] = 0;
                state[57] = 1;
                state[56] = 1;
                state[65] = -1;
                state[66] = 0;
                selectNextAction();
                state[70] = 0;
                state[63] = 0;
                break;
        }
        state[60] += state[3] >> 3;
    }

    public static final void selectNextAction() {
        if (state[59] == state[51]) {
            state[59] = 4;
            state[21] = 0;
            wrapText(state[18], 1, 0, "COME ON! ");
            return;
        }
        state[59]++;
        state[49] = 0;
        if (state[59] == 1) {
            state[49] = 0;
        }
        if (state[59] == 2 && ((state[48] & 0xFF) != 0)) {
            state[49] = 1;
        }
        if (state[59] == 3 && ((state[48] >> 8) & 0xFF) != 0) {
            state[49] = 1;
        }
        if (state[59] - 4 >= state[52]) {
            state[49] = 0;
            state[59] = 1;
        }
        if (state[59] <= 3) { //If before AI selection
            state[47] = 0;
            for (int i = 0; i < menuPositions.length; i++) {
                menuPositions[i] = -1;
            }
            scratch[0] = spriteStates[0][3] + spriteStates[0][5];
            scratch[0] -= sprites[state[18]].getWidth() + 12;
            scratch[1] = spriteStates[0][4] + 4;
            scratch[2] = spriteStates[0][4] + textImages[0].getHeight() + 1;
            state[33] = 0;
            state[32] = 0;
            menuPositions[0] = (scratch[1] << 16) | scratch[0];
            menuPositions[1] = (scratch[2] << 16) | scratch[0];
            if (state[59] == 1) {
                state[21] = 1;
                wrapText(state[18], 1, 0, "ATTACK%%BRIBE");
                buttonMask = (2 << 16) + 1;
                state[33] = 0;
                state[32] = 0;

            }
            if (state[59] == 2) {
                if (state[49] == 0) {

                    wrapText(state[19], 1, 0, "ATTACK");
                } else {
                    wrapText(state[19], 1, 0, "HEAL");
                }
                buttonMask = (1 << 16) + 1;
                menuPositions[1] = -1;
                state[33] = 0;
            }
            if (state[59] == 3) {
                if (state[49] == 0) {

                    wrapText(state[20], 1, 0, "ATTACK");
                } else {
                    wrapText(state[20], 1, 0, "HEAL");
                }
                buttonMask = (1 << 16) + 1;
                menuPositions[1] = -1;
                state[33] = 0;
            }
            state[31] = 1;
            state[58] = state[59];

        }
    }

    public static final void runBribeDialog() {
        switch (state[75]) {
            case 1: {
                state[21] = 2;
                wrapText(state[18], 1, 0, "PLEASE! I HAVE MONEY...");
            }
            break;
            case 2: {
                state[22] = 0;
                state[40] = 0;
                wrapText(state[38], 0, 0, "HAW HAW HAW! COWARD! SHOW ME WHAT YOU'VE GOT...");
            }
            break;
            case 3: {
                wrapText(state[18], 1, 0, "I HAVE...");
            }
            break;
            case 4: {
                wrapText(-1, 1, 0, "PRESS UP OR DOWN TO ADJUST THE AMOUNT AND PRESS THE JOYSTICK TO OFFER IT.");
            }
            break;
            case 5: {
                scratch[0] = gameData[4] & 0xFFFFF;
                wrapText(-1, 1, 0, "YOU HAVE $" + scratch[0] + "%%OFFER $" + state[76]);
            }
            break;
            case 6: {
                state[22] = 0;
                scratch[3] = 0;
                for (int cc = 0; cc < state[52]; cc++) {
                    scratch[3] += crewHealth[4 + cc];
                }
                scratch[3] *= state[50] + 1;
                state[77] = scratch[3];
                if (state[76] >= state[77]) {
                    dialogOpen = true;
                    wrapText(state[38], 0, 0, "HAHA! RUN YOU COWARD...");
                    wrapText(state[38], 0, 0, "HAHA! LAUF DAVON ANGSTHASE...");
                } else {
                    wrapText(state[38], 0, 0, "DO YOU TAKE ME FOR A FOOL?!");
                }
            }
            break;
            case 7: {
                if (state[76] >= state[77]) {
                    state[75] = 8;
                } else {
                    state[75] = 9;
                }
                state[76] = 0;
            }
            break;
            case 8: {
                state[75] = 0;
                state[47] = 0;
                state[33] = 0;
                state[74] = 2;
            }
            break;
            case 9: {
                state[59] = 4;
                state[75] = 0;
                state[47] = 0;
                state[33] = 0;

            }
            break;
        }
    }

    public final void keyPressed(int key)
    {
        if ((fadingOut) || (fading)) {
            return;
        }
        anyKeyDown = 1;
        if (key == -6) {
            currentTrip = 1;
            return;
        }
        if (key == -7) {
            backKey = 1;
            return;
        }
        switch (getGameAction(key))
        {
            case 1:
                upKey = 1;
                return;
            case 2:
                downKey2 = 1;
                return;
            case 5:
                currentTown = 1;
                return;
            case 6:
                downKey = 1;
                return;
            case 8:
                currentTrip = 1;
                return;
            case 9:
                return;
            case 10:
                return;
            case 11:
                return;
        }
    }

    public final void keyReleased(int key)
    {
        anyKeyDown = 0;
        if (key == -6) {
            currentTrip = 0;
            return;
        }
        if (key == -7) {
            backKey = 0;
            return;
        }
        switch (getGameAction(key))
        {
            case 1:
                upKey = 0;
                return;
            case 2:
                downKey2= 0;
                return;
            case 5:
                currentTown = 0;
                return;
            case 6:
                downKey = 0;
                return;
            case 8:
                currentTrip = 0;
                return;
        }
    }

    public static final void loadGame() {
        int indx = 1;
        openRecordStore("western");
        gameData = new int[5];
        difficulty = (byte)Integer.parseInt(readRecord(indx));
        indx++;
        for (int cx = 0; cx < 5; cx++) {
            gameData[cx] = Integer.parseInt(readRecord(indx));
            indx++;
        }
        int indices[] = {114, 115, 9, 96, 101, 102, 103, 94, 95, 118, 119, 120, 121, 122, 123, 124, 138, 139};
        for(int cx=0; cx < indices.length; cx++){
            state[indices[cx]] = Integer.parseInt(readRecord(indx));
            indx++;
        }
        for(int cx = 0; cx < 5; cx++){
            bountyTargets[cx] = Integer.parseInt(readRecord(indx));
            indx++;
        }
        if(state[96] != -1){
            bountyPosted = true;
        }

        closeRecordStore();
        state[51] = gameData[0] >> 27;
        state[8] = state[9];
        state[10] = state[9];
        flags[state[9]] = flags[state[9]] | (0x02000000);
    }

    public final void saveGame() {
        loading = true;
        paint(graphics);
        flushGraphics();
        try
        {
            RecordStore.deleteRecordStore("western");
        }
        catch (RecordStoreException localRecordStoreException)
        {
        }
        openRecordStore("western");
        addRecord(Integer.toString(difficulty));
        for (byte b = 0; b < 5; b++) {
            addRecord(Integer.toString(gameData[b]));
        }
        int indices[] = {114, 115, 9, 96, 101, 102, 103, 94, 95, 118, 119, 120, 121, 122, 123, 124, 138, 139};
        for(int cx=0; cx < indices.length; cx++){
            addRecord(Integer.toString(state[indices[cx]]));
        }
        for (int cx = 0; cx < 5; cx++) {
            addRecord(Integer.toString(bountyTargets[cx]));
        }
        closeRecordStore();
        loading = false;
    }

    public static final void moveSprite(int destination,int offset,int index) {
        if (spriteStates[index][2] == 0) {
            spriteStates[index][2] = 1;
        }
        switch (spriteStates[index][2]) {
            case 1:
                scratch[0] = (offset & 0xFFFF) - 8;
                scratch[1] = offset >> 16;
                scratch[2] = (scratch[0] >> 2) << 13;
                scratch[3] = (scratch[1] >> 2) << 13;
                scratch[2] = multiplyFixed(scratch[2], state[3]<<5) >> 13;
                scratch[3] = multiplyFixed(scratch[3], state[3]<<5) >> 13;
                if ((spriteStates[index][5] < scratch[0] - scratch[2])) {
                    spriteStates[index][5] += scratch[2];
                } else {
                    spriteStates[index][5] = scratch[0];
                }
                if ((spriteStates[index][6] < scratch[1] - scratch[3])) {
                    spriteStates[index][6] += scratch[3];
                } else {
                    spriteStates[index][6] = scratch[1];
                }
                scratch[4] = (destination & 0xFFFF) + 4;
                scratch[5] = destination >> 16;
                scratch[6] = (scratch[0] - spriteStates[index][5]) >> 1;
                scratch[7] = (scratch[1] - spriteStates[index][6]) >> 1;
                spriteStates[index][3] = scratch[4] + scratch[6];
                spriteStates[index][4] = scratch[5] + scratch[7];
                if ((spriteStates[index][3] <= scratch[4]) && (spriteStates[index][4] <= scratch[5] + 1)) {
                    spriteStates[index][3] = scratch[4];
                    spriteStates[index][4] = scratch[5];
                    spriteStates[index][1] += 1;
                }
                if(spriteStates[index][1]>2){
                    spriteStates[index][2] = 2;
                }
            break;
        }
    }
}
