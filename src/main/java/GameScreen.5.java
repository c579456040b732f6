import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int bTarget;

    private static int activeCount;
    private static short[] spriteData;
    private static short[] tileFlags;
    private static short[] entityStateTable;

    private static int coinCount;
    private static int bonusLevel;
    private static int menuIndex;
    private static int selectedIndex = -1;

    private static int lastKey;
    private static int menuPage;
    private static int rowCount;

    private static int modeTicks;
    private static int unitCount;
    private static int lastY;
    private static int focusSlot2;
    private static int columnCount3;
    private static int accumulator;
    private static Image backdropImage;
    private static Image boardImage;
    private static Image grassImage;
    private static Image cloudImage;
    private static int hitCount;
    private static int[] cloudOffsets;

    private static int frameCounter = 0;

    private static int[] colorPalette3 = {0x181937, 0x1E022C, 0x10160E, 0x4A1D02};
    private static int[] entityIds = new int[50];
    private static boolean[] dirtyFlags = new boolean[50];
    private static byte[] byteBuffer2 = new byte[100];
    private static int entityCount = 0;
    private static boolean[] drawnFlags;
    private static int[] distanceTable = new int[50];

    private static int[] entityOwnerA = new int[50];
    private static int[] angleBuffer = new int[50];
    private static int[] deadFlags = new int[50];
    private static boolean[] dirtyFlags2 = new boolean[50];
    private static boolean[] enabledFlags = new boolean[50];

    private static int[][] entityStateBuffers = new int[4][];
    private static int[] clipStackMeta = new int[4];

    private static int focusSlot = -1;
    private static int activeScreen = -1;
    private static int[] nextSlots = new int[4];

    private static int commandCount;
    private static short[][] commandQueue;
    private static boolean paused = false;
    private static int screenType = -1;
    private static int frameCount = 0;
    private static long autoEndTime = -1L;
    private static long lastFrameTime;
    private static boolean dirtyFlag3;

    private static char[] bannerText;
    private static int bannerWidth;
    private static int bannerLeft;
    private static int bannerTop;
    private static int creditsMax;
    private static int creditsMin;
    private static int[] bannerPixels;
    private static int[] bannerBuffer;

    private static int actionCount = 0;
    private static int offsetY2 = 0;
    private static boolean paused2;
    private static boolean paused3 = false;
    private static int overlayIndex;

    private static char[] glyphs = {0x00A6, 0x00AB, 0x00A7, 0x00AA};
    private static Image logoImage;
    private static int[] sceneBuffer;
    private static int[] cachedPixels;
    private static int overlayWidth;
    private static int overlayHeight;
    private static boolean animated;
    private static int animFrame;

    private static int panX = 0;
    private static int panY = 0;
    private static int[] layerOffsets;
    private static short attributeA;
    private static short attributeB;
    private static Graphics screenGraphics;
    private static short[][] templateTable;
    private static Image titleImage = null;
    private static int[] colorPalette;

    private static int backgroundColor = 0xFF69A800;

    private static int lineHeight2;
    private static long elapsedUnits;
    private static short[][] cellData2;
    private static int drawMode;
    private static short[] entityConstants;
    private static StringBuffer textBuffer;
    private static int clipActive;

    private static Graphics canvasGraphics;
    private static int screenWidth;
    private static int screenHeight;

    /**
     * Screen-transition and type-19 commands change state at once and are not queued. Everything
     * else is appended, and the return value is its queue index, or -1 when nothing stays queued.
     */
    private static int applyCommand(short[] ss) {
        switch (ss[0]) {
            case 8:
            case 9:
            case 11:
            case 21:
                screenType = ss[0];
                sceneBuffer = null;
                cachedPixels = null;
                logoImage = null;
                return -1;

            case 19:
                if (ss[3] == 0) {
                    screenType = 19;
                    for(int i = 0; i < dirtyFlags2.length; i++)
                        dirtyFlags2[i] = true;
                    // Every slot starts flagged, then the actor and each slot whose bit is set in
                    // the mask are cleared. Bits at or beyond entityConstants[48] are ignored.
                    dirtyFlags2[ss[1]] = false;
                    short mask = ss[2];
                    for(int i = 0; i < entityConstants[48]; i++)
                        if((mask & (1 << i)) != 0)
                            dirtyFlags2[i] = false;
                    sceneBuffer = null;
                    cachedPixels = null;
                    logoImage = null;
                    animated = false;
                } else if (ss[3] == 1) {
                    // Value 1 restarts the animation from frame 0 and -1 stops it. Other values
                    // change nothing.
                    animated = true;
                    animFrame = 0;
                } else if (ss[3] == -1) {
                    animated = false;
                }
                return -1;
        }

        // Every other command is queued.
        if (commandQueue == null) {
            commandQueue = new short[40][];
            commandCount = 0;
        }
        // The queue holds 40 entries. Only case 4 and resetAll remove any.
        commandQueue[commandCount++] = ss;

        switch (ss[0]) {
            case 0: {
                // Replace the queued entry with a 5-slot copy whose last slot is a random
                // flag, then give every type-0 entry the average of slot 3; only the first
                // such entry keeps the flag set.
                short[] copy = new short[5];
                // The caller's array is replaced in the queue by the copy, so it must hold at
                // least 4 slots and is itself never written here.
                System.arraycopy(commandQueue[commandCount - 1], 0, copy, 0, 4);
                commandQueue[commandCount - 1] = copy;
                copy[4] = (short) nextRandom(2);

                int count = 1;
                int total = copy[3];
                for (int j = 0; j < commandCount - 1; j++) {
                    if (commandQueue[j][0] == 0) {
                        count++;
                        total += commandQueue[j][3];
                    }
                }
                boolean first = true;
                for (int m = 0; m < commandCount; m++) {
                    if (commandQueue[m][0] == 0) {
                        // Integer average: slot-3 values 10 and 21 give 31 / 2 = 15 on both
                        // entries.
                        commandQueue[m][3] = (short)(total / count);
                        if (commandQueue[m].length > 4) {
                            if (first) {
                                commandQueue[m][4] = 1;
                                first = false;
                            } else {
                                commandQueue[m][4] = 0;
                            }
                        }
                    }
                }
                break;
            }

            case 4: {
                short actor = ss[1];
                short group = ss[2];
                short type = ss[3];

                int x = getAttribute(actor, 4);
                int y = getAttribute(actor, 5);
                int newId = allocObject(type, (short[])null, x, y);

                // Types 61 and 78 become the focus and are the only ones left unlocked.
                if (type == 61) {
                    focusSlot = newId;
                    y -= getAttribute(actor, 9) + getAttribute(newId, 9);
                } else if (type == 54 || type == 57) {
                    setLocked(newId, 32, true);
                } else if (type == 58) {
                    // Shift binds after the subtraction, so this adds half the height difference:
                    // heights 20 and 40 move y by -10.
                    y += getAttribute(newId, 9) - getAttribute(actor, 9) >> 1;
                    setLocked(newId, 32, true);
                } else if (type == 52) {
                    y += getAttribute(newId, 9) - getAttribute(actor, 9) >> 1;
                    setLocked(newId, 32, true);
                } else if (type == 74) {
                    y -= getAttribute(actor, 9) - (getAttribute(actor, 9) >> 2);
                    setLocked(newId, 32, true);
                } else if (type == 71) {
                    x += getAttribute(actor, 8) >> 2;
                    y -= getAttribute(actor, 9) >> 3;
                    setLocked(newId, 32, true);
                } else if (type == 46) {
                    x -= getAttribute(actor, 8) + (getAttribute(newId, 8) >> 2);
                    y -= getAttribute(actor, 9) + (getAttribute(newId, 9) >> 2);
                    setLocked(newId, 32, true);
                } else if (type == 78) {
                    y -= (getAttribute(actor, 9) - getAttribute(newId, 9)) / 2;
                    focusSlot = newId;
                } else {
                    setLocked(newId, 32, true);
                }

                setAttribute(newId, 4, x);
                setAttribute(newId, 5, y);
                int idx = setMarked(newId, true);

                // Types 54 and 57 keep their group in distanceTable, all others in angleBuffer.
                if (type != 54 && type != 57) {
                    angleBuffer[idx] = group;
                } else {
                    distanceTable[idx] = group;
                }

                // This command is not kept in the queue.
                commandQueue[--commandCount] = null;
                return -1;
            }

            case 10: {
                // The scan stops at the first -1, so occupied slots must stay packed at the front,
                // as case 15 keeps them.
                for (int idx = 0; idx < nextSlots.length && nextSlots[idx] != -1; idx++) {
                    int id = nextSlots[idx];
                    cellData2[id] = null;
                    releaseEntity(nextSlots[idx]);
                    // Clearing focusSlot here keeps the release after the loop from freeing the
                    // same entity twice.
                    if (nextSlots[idx] == focusSlot) focusSlot = -1;
                    nextSlots[idx] = -1;
                }
                if (focusSlot != -1) {
                    int slot = focusSlot;
                    cellData2[slot] = null;
                    releaseEntity(focusSlot);
                    focusSlot = -1;
                }
                break;
            }

            case 13: {
                short cmd13Actor = ss[1];
                short cmd13Group = ss[2];
                // The spawn lands one screen width to the right of the actor.
                int newId = allocObject(ss[3], (short[])null,
                    getAttribute(cmd13Actor, 4) + screenWidth,
                    getAttribute(cmd13Actor, 5));
                // The group goes into deadFlags as well, so command 14 can release the entity and
                // the queued scroll can move it.
                int idx13 = setMarked(newId, true);
                angleBuffer[idx13] = cmd13Group;
                deadFlags[idx13] = cmd13Group;
                break;
            }

            case 14: {
                short cmd14Group = ss[2];
                for (int i = 0; i < 50; i++) {
                    // Slots with entity id 0 are skipped even when their group matches.
                    if (deadFlags[i] == cmd14Group && entityIds[i] != 0) {
                        int id;
                        releaseEntity(id = entityIds[i]);
                        cellData2[id] = null;
                    }
                }
                break;
            }

            case 15: {
                short actorId = ss[1];
                short group = ss[2];
                int newId = allocObject(-1, templateTable[ss[3]], 0, 0);
                setEntityState(newId, -1, false, -1, -1, false);

                // When all four slots are taken the new entity is not tracked here, but it still
                // becomes focusSlot.
                for (int i = 0; i < nextSlots.length; i++) {
                    if (nextSlots[i] == -1) {
                        nextSlots[i] = newId;
                        break;
                    }
                }

                focusSlot = newId;
                // The new entity starts 216 units before the actor on stat 7. Case 17 uses 288
                // after it.
                setStat(newId, 7, getStat(actorId, 7) - 216);
                setStat(newId, 9, getStat(actorId, 9));
                int idx = setMarked(newId, true);
                enabledFlags[idx] = true;
                entityOwnerA[idx] = group;
                break;
            }

            case 16: {
                for (int i = 0; i < nextSlots.length; i++) {
                    // A slot is freed only when setStat reports success; others are retried by a
                    // later command 16.
                    if (nextSlots[i] != -1 && setStat(nextSlots[i], 5, 1)) {
                        refreshEntity2(nextSlots[i]);
                        setLocked(nextSlots[i], 32, true);
                        nextSlots[i] = -1;
                    }
                }
                break;
            }

            case 17: {
                short actorId = ss[1];
                short group = ss[2];
                int newId = allocObject(-1, templateTable[ss[3]], 0, 0);
                setEntityState(newId, -1, false, -1, -1, false);
                activeScreen = newId;
                setStat(newId, 7, getStat(actorId, 7) + 288);
                setStat(newId, 9, getStat(actorId, 9));
                int idx = setMarked(newId, true);
                enabledFlags[idx] = true;
                angleBuffer[idx] = group;
                break;
            }

            case 18: {
                // This command has no effect unless setStat succeeds on the active entity.
                if (activeScreen != -1 && setStat(activeScreen, 5, 1)) {
                    refreshEntity2(activeScreen);
                    setLocked(activeScreen, 32, true);
                    activeScreen = -1;
                }
                break;
            }

            default: break;
        }
        return commandCount - 1;
    }

    private static void resetAll() {
        // Cached cells must be dropped before entityCount is zeroed, because the count bounds this
        // loop.
        for (int i = 0; i < entityCount; i++) {
            if (dirtyFlags[i]) {
                int id = entityIds[i];
                cellData2[id] = null;
            }
        }
        entityCount = 0;
        boardImage = null;
        backdropImage = null;
        grassImage = null;
        cloudImage = null;
        hitCount = 0;
        cloudOffsets = null;

        paused = false;
        commandQueue = null;
        commandCount = 0;
        clearBanner();
        startMessage(false);
        offsetY2 = 0;
        actionCount = 0;
    }

    /** Per-frame overlay renderer. */
    private static void renderFrame3() {
        if(layerOffsets != null) {
            Graphics g2d = canvasGraphics;
        
            if(screenType == 8 || screenType == 9 || screenType == 11 || screenType == 21) {
                overlayWidth = screenWidth;
                overlayHeight = screenHeight;
                // For transition screens the frame is drawn into a new offscreen image by swapping
                // canvasGraphics before renderFrame. The swap is undone before the effect runs.
                logoImage = Image.createImage(screenWidth, screenHeight);
                canvasGraphics = logoImage.getGraphics();
                canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
                frameCount++;
            } else if (screenType == 19) {
                frameCount++;
            }

            // Render game content to buffer
            renderFrame();
        
            // Apply instant effects directly to g2d or buffer
            if(screenType == 8 || screenType == 9 || screenType == 11 || screenType == 21) {
                // The screen Graphics must be restored before the effect, which draws onto the
                // real screen.
                canvasGraphics = g2d;
                g2d.setClip(0, 0, screenWidth, screenHeight);
                if (screenType == 11) {
                    applyRowWarp(frameCount);
                } else if (screenType == 9) {
                    applyColumnWarp(frameCount);
                } else if (screenType == 21) {
                    applyColorRamp(frameCount);
                } else {
                    applyGreyscale(frameCount);
                }
            
                // Draw buffer to screen if we have an overlay
                if (cachedPixels != null) {
                    canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
                    canvasGraphics.drawRGB(cachedPixels, 0, overlayWidth, 0, 0, overlayWidth, overlayHeight, false);
                }
                sceneBuffer = null;
            }
        }

        Graphics g2d = canvasGraphics;

        if (commandCount > 0) {
            for (int j = 0; j < commandCount; j++) {
                short[] ss = commandQueue[j];
                switch (ss[0]) {
                    case 0:
                        if (ss[4] == 1) {
                            drawJaggedLine(g2d, ss[3], 0, ss[1] - 8 + nextRandom(16), ss[2] + nextRandom(16), 0x5599FF, 0xBCBFF0, 10, true);
                            if (nextRandom(5) == 0) ss[4] = 0;
                            boolean first = true;
                            // Passes repeat until some type-0 entry wins the 1-in-5 draw, so after
                            // this loop exactly one type-0 entry carries the flag in slot 4 and
                            // all others hold 0.
                            for(;first;) {
                                for (int i = 0; i < commandCount; i++) {
                                    if (commandQueue[i][0] == 0 && commandQueue[i].length > 4) {
                                        if (first && nextRandom(5) == 0) {
                                            commandQueue[i][4] = 1;
                                            first = false;
                                        } else {
                                            commandQueue[i][4] = 0;
                                        }
                                    }
                                }
                            }
                        }
                        continue;
                    case 1:
                        short paused1 = ss[3];
                        for (int i = 0; i < entityConstants[48]; i++) {
                            if ((paused1 & (1 << i)) != 0) {
                                if (getStat(entityIds[i], 3) != 18) {
                                    // Each slot owns two bytes, x at 2i and y at 2i+1, which is
                                    // why the buffer is twice the 50 slots. Entities whose stat 3
                                    // is 18 are not shaken.
                                    byteBuffer2[i << 1] = (byte) (nextRandom(ss[1]) - ss[1] / 2);
                                    byteBuffer2[(i << 1) + 1] = (byte) (nextRandom(ss[2]) - ss[2] / 2);
                                }
                            }
                        }
                        continue;
                    case 2:
                        panX = nextRandom(ss[1]) - ss[1] / 2;
                        panY = nextRandom(ss[2]) - ss[2] / 2;
                        continue;
                    case 3:
                        int chance = ss[3];
                        boolean fading = false;
                        if (chance < 0) {
                            chance = -chance;
                            fading = true;
                        }
                        if (nextRandom(100) < chance) {
                            // The first value fills the bits above 16 and the second the low 16
                            // bits of the colour.
                            g2d.setColor((ss[1] << 16) + ss[2]);
                            g2d.fillRect(0, 0, screenWidth, screenHeight);
                        }
                        // The stored value gets more negative, so the chance grows by one point
                        // per frame: -30 gives 30% now and 31% next frame.
                        if (fading) ss[3]--;
                        continue;
                    case 5:
                        short id = ss[1];
                        int current = getStat(id, 8);
                        int level = current + ss[2];
                        if (ss[2] > 0 && level > ss[3]) {
                            level = ss[3];
                            // An upward overshoot clamps, retargets to 0 and reverses with double
                            // the step: step 4 toward 20 climbs to 20, then falls by 8 per frame
                            // to 0.
                            ss[3] = 0;
                            ss[2] *= -2;
                        } else if (ss[2] < 0 && level < ss[3]) {
                            level = ss[3];
                            // Setting the type to -1 leaves the entry queued but makes later
                            // passes fall through to the default branch.
                            ss[0] = -1;
                        }
                        setStat(id, 8, level);
                        continue;
                    case 6:
                        short centerX = ss[1];
                        int y = ss[2];
                        short phase = ss[3];
                        // The width grows as the phase drops by 5 per frame, e.g. phase 48 gives
                        // width 0 and phase 8 gives width 40.
                        int i = 48 - phase;
                        // Once the phase goes negative it toggles between -1 and -2, so the width
                        // alternates between 48 and 0 on each frame.
                        if (phase < 0) {
                            ss[3] = (short)((int) ((ss[3] == -1) ? -2 : -1));
                            i = ((ss[3] == -1) ? 48 : 0);
                        }
                        fillGradient(g2d, centerX - (i >> 1), 0, i >> 1, y, -1, -65536, 5, false);
                        fillGradient(g2d, centerX, 0, i >> 1, y, -65536, -1, 5, false);
                        if (ss[3] >= 0) ss[3] -= 5;
                        continue;
                    case 7:
                        g2d.setColor(0xFF00FFFF);
                        // y is reused for the screen width here. The streaks are clipped to the
                        // top two thirds of the screen, e.g. 213 of 320 rows.
                        y = screenWidth;
                        int h = (screenHeight << 1) / 3;
                        g2d.setClip(0, 0, y, h);
                        clipActive = 1;
                        if (ss[3] == 0) {
                            // Only the low 16 bits of the time are kept. Reseeding with the same
                            // value each frame redraws the same 20 streaks, moved by the offsets
                            // below.
                            ss[3] = (short) System.currentTimeMillis();
                            ss[2] = (short)(-h);
                        }
                        setRandomSeed(1, (long)ss[3]);
                        for (int xpos = 0; xpos < 20; xpos++) {
                            int rx = nextRandom(y) + ss[1];
                            int ry = nextRandom(h) + ss[2];
                            if (nextRandom(2) == 0 && ss[2] > 0) ry += ss[2] / 2;
                            int len = 6 + nextRandom(6);
                            int off = len >> 1;
                            while (rx < 0) rx += y;
                            while (ry > h) ry -= h;
                            g2d.drawLine(rx, ry, rx - off, ry + len);
                        }
                        ss[1] -= 6;
                        ss[2] += 12;
                        clipActive = 0;
                        g2d.setClip(0, 0, screenWidth, screenHeight);
                        continue;
                    case 12:
                        short anchorX = ss[1];
                        y = ss[2];
                        short phase2 = ss[3];
                        int size = 48 - phase2;
                        if (phase2 < 0) {
                            ss[3] = (short)((int) ((ss[3] == -1) ? -2 : -1));
                            size = ((ss[3] == -1) ? 48 : 0);
                        }
                        // Shift binds after the additions, so the width is (6 * size) << 1 = 12 *
                        // size, starting 6 * size left of the anchor; size 48 gives 576 pixels.
                        fillGradient(g2d, anchorX - size - size - (size << 2), y - 24 - size, (size << 2) + size + size << 1, size, -1, -65536, 5, true);
                        fillGradient(g2d, anchorX - size - size - (size << 2), y - 24, (size << 2) + size + size << 1, size, -65536, -1, 5, true);
                        if (ss[3] >= 0) ss[3] -= 5;
                        continue;
                    case 13:
                        if (elapsedUnits != -1) {
                            short group = ss[2];
                            for (i = 0; i < 50; i++) {
                                if (deadFlags[i] == group) {
                                    int entity = entityIds[i];
                                    // Example: width 240 and 125 elapsed units move the first
                                    // entity of the group 24 pixels left. Only the first matching
                                    // slot moves.
                                    int x = (int)((screenWidth << 1) * elapsedUnits / 2500L);
                                    setAttribute(entity, 4, getAttribute(entity, 4) - x);
                                    break;
                                }
                            }
                        }
                        continue;
                    default:
                        continue;
                }
            }
        }

        int lastIndex = 0;
        for (int i = entityConstants[46]; i < entityConstants[48]; i++)
            if (!dirtyFlags[i]) lastIndex++;

        int lineH = lineHeight2;
        // One bar row is used for up to two live entries and two rows above that. With three or
        // more, entries are laid out as index / 2 columns by index & 1 rows.
        int cardH = 1 + (lineH + 2 + 1) * ((lastIndex > 2) ? 2 : 1) + 1 + 6;
        int fontH = getFontHeight(1);
        int baseline = getFontBaseline(1);
        int extraH = fontH + baseline;
        int barH = extraH + 4;
        int cellH = (lineH + 2 + 1);
        int padY = (cellH - barH >> 1);
        int textOffsetY = padY + (barH - extraH >> 1);
        int cardPadX = 3;
        int cellW = ((screenWidth - (cardPadX << 1)) - 4 - 6) / 2;
        int numW = textWidth(1, "00000");

        if (drawMode == -1) {
            fillPanel(g2d, 0, 0, 3, screenHeight - cardH - 1, screenWidth - (3 * 2), cardH);
            setColorSlot(0, backgroundColor);
            setClipRectSaved(g2d, 0, 0, 1000, 1000);

            StringBuffer stringBuilder = new StringBuffer();

            // One card with two bars per live entry
            for (int i = entityConstants[46]; i < entityConstants[48]; i++) {
                int index = i - entityConstants[46];
                int column = index >> 1;
                int row = index & 1;
                if (lastIndex < 3) {
                    column = index;
                    row = 0;
                }

                if (dirtyFlags[i]) continue;

                int m = entityIds[i];
                int x = cardPadX + 3 + 1 + column * (cellW + 2);
                int y = screenHeight - cardH + 4 + row * (lineH + 1 + 2);
                fillPanelFramed(g2d, 1, 15, x, y, cellW, lineH + 2, true);
                int length = getStat(m, 6);
                int subType = getStat(m, 13);

                boolean t = false;
                switch(length) {
                    // Stat 6 values 167 to 170 are shown as text 171 to 174, and each enables the
                    // bonus once stat 13 reaches its own threshold.
                    case 167:
                        length = 171;
                        t |= subType >= 15;
                        break;
                    case 168:
                        length = 172;
                        t |= subType >= 14;
                        break;
                    case 169:
                        length = 173;
                        t |= subType >= 18;
                        break;
                    case 170:
                        length = 174;
                        t |= subType >= 19;
                        break;
                    default:
                        break;
                }
                char[] color = loadBytes(getText(length), backgroundColor);
                setColorSlot(0, colorPalette[1]);
                drawText(0, color, 0, color.length, x + 3 + 3, y + 1);
                
                int health = getStat(m, 11);
                int maxHealth = getStat(m, 12);

                int fillColor = 0xFFFF0000;
                // Example with stat 12 at 90: 60 and above is green, 31 to 59 yellow, 30 and below
                // red. Stat 12 divides below, so it must be nonzero.
                if (health >= (maxHealth << 1) / 3) fillColor = 0xFF90EE90;
                else if (health > maxHealth / 3) fillColor = 0xFFFFFF00;

                stringBuilder.setLength(0);
                stringBuilder.append(health);
                char[] countChars = new char[stringBuilder.length()];
                stringBuilder.getChars(0, stringBuilder.length(), countChars, 0);
                int textWidth = measureText(1, countChars, 0, countChars.length);
                int rectX = x + cellW - 2 * (numW + 6);
                int rectY = y + padY;

                // Draw Health Background
                g2d.setColor(0xAEAEAE);
                g2d.fillRect(rectX, rectY, numW, barH);
                
                // Draw Health Number
                setColorSlot(1, -1);
                drawText(1, countChars, 0, countChars.length, rectX + ((numW - textWidth) >> 1), y + textOffsetY);

                // Draw Health Fill
                setClipRectSaved(g2d, rectX, rectY, (numW * health) / maxHealth, barH);
                g2d.setColor(fillColor); g2d.fillRect(rectX, rectY, numW, barH);
                setColorSlot(1, -16777216); drawText(1, countChars, 0, countChars.length, rectX + ((numW - textWidth) >> 1), y + textOffsetY);
                setClipRectSaved(g2d, 0, 0, 1000, 1000);

                // Second bar: stat 14 against stat 19
                int ammo = getStat(m, 14);
                int maxAmmo = getStat(m, 19);

                boolean bonusAvailable = t && isFlagSet(24);

                int barColor = 0x357CFF;
                // Purple only when the maximum is at least 1300, the value is full and the flag-24
                // bonus applies.
                if(maxAmmo >= 1300 && ammo >= maxAmmo && bonusAvailable) barColor = 0x923EAD;

                stringBuilder.setLength(0);
                stringBuilder.append(ammo / 100);
                char[] costChars = new char[stringBuilder.length()];
                stringBuilder.getChars(0, stringBuilder.length(), costChars, 0);
                textWidth = measureText(1, costChars, 0, costChars.length);

                rectX = x + cellW - 1 * (numW + 6);
                // rectY is same

                g2d.setColor(0xA9A9A9);
                g2d.fillRect(rectX, rectY, numW, barH);

                setColorSlot(1, -1);
                drawText(1, costChars, 0, costChars.length, rectX + ((numW - textWidth) >> 1), y + textOffsetY);

                // The number shows hundreds, so values under 100 draw no fill. Otherwise the fill
                // is at least one pixel wide.
                if(maxAmmo > 0 && (ammo / 100) > 0) {
                    int barW = (numW * ammo) / maxAmmo;
                    if(barW <= 0) barW = 1;
                    setClipRectSaved(g2d, rectX, rectY, barW, barH);
                    g2d.setColor(barColor); g2d.fillRect(rectX, rectY, numW, barH);
                    setColorSlot(1, -16777216); drawText(1, costChars, 0, costChars.length, rectX + ((numW - textWidth) >> 1), y + textOffsetY);
                }
                setClipRectSaved(g2d, 0, 0, 1000, 1000);
            }
        }

        if (bannerText != null) {
            int m = (lineH * 5) / 4;
            // Background for the banner line
            fillPanel(g2d, 0, 0, 1, 1, screenWidth - 2, m);
            setColorSlot(0, 0xFF69A800);
            setClipRectSaved(g2d, 5, 0, screenWidth - 10, 1000);
            drawBannerText(((screenWidth - bannerWidth) >> 1) + bannerLeft, 2, 0xFF00FF, 0, bannerText, bannerPixels, bannerBuffer);
            long time = System.currentTimeMillis();
            // The banner is cleared after autoEndTime only while dirtyFlag3 is false.
            if (autoEndTime > 0 && time > autoEndTime && !dirtyFlag3) {
                clearBanner();
            }
            int dt = (int)(time - lastFrameTime);
            if (bannerTop != 0 && dt > 20) {
                // bannerTop is the step per 20 ms: 2 with 50 ms elapsed moves the banner 5 pixels.
                // The time is only advanced once 20 ms have passed, so short frames add up.
                bannerLeft += (bannerTop * dt) / 20;
                // Passing either bound reverses direction and clears dirtyFlag3, which lets a
                // pending auto end go ahead.
                if ((bannerTop < 0 && bannerLeft < creditsMin) || (bannerTop > 0 && bannerLeft > creditsMax)) {
                    dirtyFlag3 = false;
                    bannerTop = -bannerTop;
                }
                lastFrameTime = time;
            }
        }
        
        if (paused3) {
            fontH = getFontHeight(2);
            baseline = getFontBaseline(2);
            int y = fontH + baseline;
            // The overlay box is 1.5 times the line height and centred on the screen. Only the
            // glyph at overlayIndex is drawn.
            int boxSize = (y * 3) / 2;
            int xpos = (screenWidth - boxSize) >> 1;
            int ypos = (screenHeight - boxSize) >> 1;
            int w2 = charWidth2(2, glyphs[overlayIndex], false);
            
            fillPanel(g2d, 0, 0, xpos, ypos, boxSize, boxSize);
            setColorSlot(2, 0xFF69A800);
            drawText(2, glyphs, overlayIndex, 1, screenWidth - w2 >> 1, ypos + 4);
        }
    }
    
    private static void resetText(int arg) {
        // A negative argument keeps the existing text and appends to it.
        if (arg >= 0) {
            textBuffer.setLength(0);
        }
        appendText(arg, false);
    }

    private static void dispatchDraw(int bx, int by, int colour) {
        // Colour 1 selects tag replacement. Any other value draws zero-padded.
        if (colour == 1) {
            replaceTextTag(bx, by);
        } else {
            replaceZeroPadded(bx, by, 0);
        }
    }

    private static void resetAndSetup(int arg, int y) {
        resetText(arg);
        showBanner(y);
    }
}
