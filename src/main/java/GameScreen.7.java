import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int currentMode;
    private static int nextMode;
    private static short[] mapData;
    private static int loopCounter;
    private static short[] tileData;
    private static int pendingAction;
    private static int scrollX;
    private static int scrollY;
    private static int scrollSpeed;
    private static int menuIndex;
    private static int menuTop;
    private static int menuCount;
    private static int cursorX;
    private static int cursorY;
    private static int cursorFrame;
    private static int[] backgroundColors = {1579319, 1966636, 1054222, 4857090};
    private static int[] slotEntities = new int[50];
    private static int[] slotHeights = new int[50];
    private static int eventCount = 0;
    private static int[] markerTargets = new int[50];
    private static int[] markerValues = new int[50];
    private static int[] partyOrder = new int[4];
    private static int[] partySlots = new int[4];
    // each entry holds a slot's column in the high byte and its row in the low byte
    private static int[] slotPositions = new int[12];
    private static short[] levelTable;
    private static byte[] saveData;
    private static boolean loaded = false;
    private static int pendingScene = -1;
    private static int infoPage = 0;
    private static int[] partyMembers = null;
    private static boolean paused;
    private static int baseOffset = 1224;
    private static int maxMembers = 4;
    private static int targetMask;
    private static int facing;
    private static boolean selecting = false;
    private static int transitionType = 0;
    private static int transitionLevel = 0;
    private static boolean dimmed = false;
    private static int fadeLevel = -1;
    private static int fadeReturnLevel = -1;
    private static int fadeReturnDuration = 0;
    private static int zoomEntity = -1;
    private static int zoomScale = 256;
    private static int zoomWidth;
    private static int zoomHeight;
    private static int[] pixelBuffer;
    private static int bufferWidth;
    private static int bufferHeight;
    private static Image[] images;
    private static short currentMap;
    private static short currentScene;
    private static Graphics bufferGraphics;
    private static int shakeX;
    private static int shakeY;
    private static int cameraX;
    private static int cameraY;
    private static boolean[] flags;
    private static boolean[] tweenFinished;
    private static int[] tweenValues;
    private static int textColor = -9852928;
    private static int lineHeight;
    private static char[] leftArrow = {'\u00aa'};
    private static char[] rightArrow = {'\u00ab'};
    private static char[] moreArrow = {'\u00ac'};
    private static boolean inTargetSelection = false;
    private static boolean selectionAborted;
    private static char[] titleChars;
    private static int[] titleLineWidths;
    private static int[] titleLineBreaks;
    private static boolean titleCentered;
    private static int viewX;
    private static int viewY;
    private static boolean targeting;
    private static boolean selectionDone;
    private static boolean selectionCancelled;
    private static int previousState;
    private static short[] vars;
    private static int[] fontColors;
    private static GameScreen instance;
    private static volatile int gameState;
    private static volatile boolean frameDrawn;
    private static long frameStartTime;
    private static long playTime;
    private static Graphics screenGraphics;
    private static int screenWidth;
    private static int screenHeight;
    private static volatile int lastKey;

    /**
     * Marks every slot reached by the offset pairs around centerSlot and returns the sum of their
     * amounts. Offsets hold (dx, dy) pairs, one marker and one amount for each pair. A negative
     * centre marks nothing and returns 0 without touching targetMask.
     */
    private static int markTargets(int centerSlot, int[] offsets, int[] amounts, int[] markers, byte[] slotAmounts) {
        if (centerSlot < 0) {
            return 0;
        }
        int total = 0;
        int centerColumn = slotPositions[centerSlot] >> 8;
        int centerRow = slotPositions[centerSlot] & 0xff;
        int centerSide = centerColumn < 2 ? 1 : 0;
        // Bit n stands for slot n.
        targetMask = 0;
        for (int n = 0; n < slotAmounts.length; n++) {
            slotAmounts[n] = 0;
        }
        for (int n = 0; n < offsets.length; n += 2) {
            int marker;
            // Each marker is hidden first, so a marker whose offset hits no slot stays off screen.
            moveSprite(marker = slotEntities[markers[n / 2]], -100, -100);
            int column = centerColumn;
            int row = centerRow;
            // the offset pattern is turned to the current facing
            switch (facing) {
                case 0:
                    column = centerColumn + offsets[n];
                    row = centerRow + offsets[n + 1];
                    break;
                case 1:
                    column = centerColumn - offsets[n + 1];
                    row = centerRow + offsets[n];
                    break;
                case 2:
                    column = centerColumn - offsets[n];
                    row = centerRow - offsets[n + 1];
                    break;
                case 3:
                    column = centerColumn + offsets[n + 1];
                    row = centerRow - offsets[n];
                    break;
                default:
                    break;
            }
            // Columns 0 and 1 form one side and the rest the other; only slots on the same side as
            // the centre can be hit.
            int side = column < 2 ? 1 : 0;
            for (int slot = 0; slot < vars[48]; slot++) {
                int slotColumn = slotPositions[slot] >> 8;
                int slotRow = slotPositions[slot] & 0xff;
                if (slotColumn == column && slotRow == row && centerSide == side) {
                    int entity = slotEntities[slot];
                    // Slots without hit points are reached only when the slot in vars[39] is dead
                    // as well; otherwise only living targets count.
                    if (isDead(vars[39]) && isDead(slot) || getStat(entity, 11) > 0) {
                        int markerX = getAttribute(entity, 4);
                        int entityY = getAttribute(entity, 5);
                        int markerY;
                        if (!isDead(slot)) {
                            // Living targets carry the marker at their slot height; dead ones use
                            // attribute 9.
                            markerY = entityY - slotHeights[slot];
                        } else {
                            markerY = entityY - getAttribute(entity, 9);
                        }
                        moveSprite(marker, markerX, markerY);
                        markerTargets[markers[n / 2]] = slot;
                        targetMask |= 1 << slot;
                        slotAmounts[slot] = (byte) amounts[n / 2];
                        total += amounts[n / 2];
                    }
                }
            }
        }
        return total;
    }

    // returns the chosen slot, -1 when cancelled and -2 when the selection was aborted
    private static int selectTarget(int actor, boolean enemySide) {
        selecting = true;
        targeting = true;
        resetKeys();
        selectionDone = false;
        selectionCancelled = false;
        int delay = 50;
        moveSprite(vars[57], -100, -100);
        short first = 0;
        // Enemies take slots 0 to vars[46] - 1; the other side takes vars[46] to vars[48] - 1 and
        // starts on vars[39].
        int last = vars[46] - 1;
        if (!enemySide) {
            first = vars[46];
            last = vars[48] - 1;
            vars[42] = vars[39];
        }
        // Falls back to the last confirmed target in vars[43], then to the slot with the highest
        // column, taking the lowest row on a tie.
        if (vars[42] == -1) {
            vars[42] = vars[43];
            if (vars[42] == -1) {
                int bestRow = 3;
                int bestColumn = 0;
                int best = -1;
                for (int slot = first; slot <= last; slot++) {
                    int column = slotPositions[slot] >> 8;
                    int row = slotPositions[slot] & 0xff;
                    if (column > bestColumn || column == bestColumn && row < bestRow) {
                        bestRow = row;
                        bestColumn = column;
                        best = slot;
                    }
                }
                vars[42] = (short) best;
            }
        }
        // A dead starting enemy is replaced by the last slot of the range; the skip logic below
        // then steps on from there.
        if (enemySide && isDead(vars[42])) {
            vars[42] = (short) last;
        }
        vars[40] = -1;
        inTargetSelection = true;
        selectionAborted = false;
        while (!selectionDone) {
            frameStartTime = System.currentTimeMillis();
            frameDrawn = false;
            waitFrame(delay);
            repaintScreen();
            delay = updateFrame();
            int key = lastKey;
            resetKeys();
            int handled = 0;
            while (handled == 0) {
                switch (key) {
                    case 1:
                        vars[42]--;
                        if (vars[42] < first) {
                            vars[42] = (short) last;
                        }
                        moveSprite(vars[57], -100, -100);
                        break;
                    case 2:
                    case 4:
                        // With vars[56] equal to 1, left and right walk the grid of columns 0 to
                        // vars[56] and rows 0 to 3, wrapping at the edges, until a cell holding a
                        // slot is found.
                        if (enemySide && vars[56] == 1) {
                            short current = vars[42];
                            int startColumn = slotPositions[current] >> 8;
                            int startRow;
                            int row = startRow = slotPositions[current] & 0xff;
                            int column = startColumn;
                            int found = 0;
                            while (found == 0) {
                                if (key == 2) {
                                    column++;
                                    if (column > vars[56]) {
                                        column = 0;
                                        if (++row > 3) {
                                            row = 0;
                                        }
                                    }
                                } else if (key == 4 && --column < 0) {
                                    column = vars[56];
                                    if (--row < 0) {
                                        row = 3;
                                    }
                                }
                                for (int slot = first; slot <= last; slot++) {
                                    if (column == slotPositions[slot] >> 8 && row == (slotPositions[slot] & 0xff)) {
                                        vars[42] = (short) slot;
                                        found = 1;
                                    }
                                }
                            }
                            // Walking all the way round back to the starting cell leaves the
                            // selection and the cursor as they are.
                            if (column == startColumn && row == startRow) {
                                break;
                            }
                            moveSprite(vars[57], -100, -100);
                            break;
                        }
                        if (key == 4) {
                            vars[42]--;
                            if (vars[42] < first) {
                                vars[42] = (short) last;
                            }
                        } else {
                            vars[42]++;
                            if (vars[42] > last) {
                                vars[42] = (short) first;
                            }
                        }
                        moveSprite(vars[57], -100, -100);
                        break;
                    case 3:
                        vars[42]++;
                        if (vars[42] > last) {
                            vars[42] = (short) first;
                        }
                        moveSprite(vars[57], -100, -100);
                        break;
                    case 9:
                    case 10:
                        if (key == 10) {
                            moveSprite(vars[58], -100, -100);
                            selectionDone = true;
                            selectionCancelled = true;
                            selectionAborted = true;
                            break;
                        }
                        // vars[43] keeps the choice so that the next selection starts on it.
                        vars[40] = vars[42];
                        vars[43] = vars[42];
                        vars[42] = -1;
                        selectionDone = true;
                        selectionCancelled = false;
                        break;
                    case 11:
                        moveSprite(vars[58], -100, -100);
                        selectionDone = true;
                        selectionCancelled = true;
                        break;
                    default:
                        break;
                }
                handled = 1;
                short current = vars[42];
                if (vars[40] >= 0) {
                    current = vars[40];
                }
                if (!selectionCancelled && current >= 0) {
                    // an enemy without hit points cannot be chosen, so move on to the next one
                    if (enemySide && getStat(slotEntities[current], 11) <= 0) {
                        handled = 0;
                        vars[42] = current;
                        vars[40] = -1;
                    }
                    if (handled == 0 && (key == 0 || key == 9)) {
                        key = 3;
                    }
                }
                if (handled == 0) {
                    // Keeps the loop going when the confirmed enemy was rejected above, so a
                    // selection ends only on a valid target or a cancel.
                    selectionDone = false;
                }
                // Every change of selection hides the cursor at -100, so a negative x means the
                // cursor and the target marker must be placed again and the status line refreshed
                // once.
                if (vars[42] >= 0 && getAttribute(vars[57], 4) < 0) {
                    short slot = vars[42];
                    int entity = slotEntities[vars[42]];
                    moveSprite(vars[57], getAttribute(actor, 4), getAttribute(actor, 5) + 3);
                    moveSprite(vars[58], getAttribute(entity, 4), getAttribute(entity, 5) - (!isDead(slot) ? slotHeights[slot] : getAttribute(entity, 9)));
                    showStatus(getStat(entity, 6), -1);
                }
            }
            updateAnimations(-1);
        }
        moveSprite(vars[57], -100, -100);
        moveSprite(vars[58], -100, -100);
        resetKeys();
        // Frame timing starts over, so the time spent selecting does not count against the next
        // frame.
        frameStartTime = System.currentTimeMillis();
        targeting = false;
        restoreView();
        selecting = false;
        inTargetSelection = false;
        if (selectionAborted) {
            selectionAborted = false;
            return -2;
        }
        if (selectionCancelled) {
            return -1;
        }
        return vars[40];
    }

    private static void drawInfoPanel() {
        Graphics g = screenGraphics;
        int lineH;
        int titleHeight = (lineH = lineHeight) * 3 / 2;
        // Three rows, or two on page 4, plus a title of 1.5 lines: lineHeight 12 gives 3 * 15 + 18
        // + 8 = 71.
        int panelHeight = (lineH + 2 + 1) * (infoPage != 4 ? 3 : 2) + titleHeight + 8;
        selectFont(1);
        selectTextStyle(1);
        int savedClip = saveClip(g);
        fillPanel(g, 1, 12, 1, screenHeight - panelHeight - titleHeight - 1, screenWidth - 2, titleHeight);
        int titleY = screenHeight - panelHeight - titleHeight + 4;
        drawTextBlock(screenWidth >> 1, titleY, 16711935, titleCentered ? 9 : 0, titleChars, titleLineBreaks, titleLineWidths);
        fontColors[2] = -9852928;
        drawText(2, leftArrow, 0, 1, 16, titleY);
        drawText(2, rightArrow, 0, 1, screenWidth - 16 - charWidth2(2, rightArrow[0], false), titleY);
        restoreClip(g, savedClip);
        fillPanel(g, 0, 3, 1, screenHeight - panelHeight - 1, screenWidth - 2, panelHeight);
        int color = textColor;
        fontColors[0] = color;
        setClipRectSaved(g, 0, 0, 1000, 1000);
        int y = screenHeight - panelHeight + 4;
        int valueRight = 8 + (screenWidth >> 1) - 16;
        StringBuffer buffer = new StringBuffer();
        int arrowRight;
        int arrowY;
        char[] label;
        char[] digits;
        int width;
        int value;
        // Pages 0 to 3 show the party member at that index; page 4 shows totals and play time.
        if (infoPage != 4) {
            label = getText(95);
            drawText(0, label, 0, label.length, 8, y);
            value = getStat(partyMembers[infoPage], 10);
            buffer.setLength(0);
            buffer.append(value);
            digits = new char[buffer.length()];
            buffer.getChars(0, buffer.length(), digits, 0);
            width = measureText(0, digits, 0, digits.length);
            drawText(0, digits, 0, digits.length, valueRight - width, y);
            y += lineH;
            label = getText(96);
            drawText(0, label, 0, label.length, 8, y);
            value = getStat(partyMembers[infoPage], 15);
            buffer.setLength(0);
            buffer.append(value);
            digits = new char[buffer.length()];
            buffer.getChars(0, buffer.length(), digits, 0);
            width = measureText(0, digits, 0, digits.length);
            drawText(0, digits, 0, digits.length, valueRight - width, y);
            y += lineH * 3;
            label = getText(98);
            int labelWidth = measureText(0, label, 0, label.length);
            drawText(0, label, 0, label.length, 8, y);
            buffer.setLength(0);
            int level = getStat(partyMembers[infoPage], 13) + 1;
            short levelExp;
            int exp;
            // Shown as (levelTable[level] - stat 17) * 100 + stat 18 out of levelTable[level] *
            // 100, never below 0: a table value of 50, stat 17 of 20 and stat 18 of 40 give
            // 3040/5000.
            if ((exp = ((levelExp = levelTable[level]) - getStat(partyMembers[infoPage], 17)) * 100 + getStat(partyMembers[infoPage], 18)) < 0) {
                exp = 0;
            }
            buffer.append(exp);
            buffer.append('/');
            buffer.append(levelExp * 100);
            digits = new char[buffer.length()];
            buffer.getChars(0, buffer.length(), digits, 0);
            width = measureText(0, digits, 0, digits.length);
            // keep the value clear of its label
            if (valueRight - width < labelWidth + 8 + 16) {
                valueRight = labelWidth + 8 + width + 16;
            }
            drawText(0, digits, 0, digits.length, valueRight - width, y);
            y -= lineH * 2;
            label = getText(99);
            drawText(0, label, 0, label.length, 8, y);
            buffer.setLength(0);
            buffer.append(getStat(partyMembers[infoPage], 11));
            buffer.append('/');
            buffer.append(getStat(partyMembers[infoPage], 12));
            digits = new char[buffer.length()];
            buffer.getChars(0, buffer.length(), digits, 0);
            width = measureText(0, digits, 0, digits.length);
            drawText(0, digits, 0, digits.length, valueRight - width, y);
            y += lineH;
            label = getText(101);
            drawText(0, label, 0, label.length, 8, y);
            buffer.setLength(0);
            // Both values are shown in hundreds.
            buffer.append(getStat(partyMembers[infoPage], 14) / 100);
            buffer.append('/');
            buffer.append(getStat(partyMembers[infoPage], 19) / 100);
            digits = new char[buffer.length()];
            buffer.getChars(0, buffer.length(), digits, 0);
            width = measureText(0, digits, 0, digits.length);
            drawText(0, digits, 0, digits.length, valueRight - width, y);
            y = screenHeight - panelHeight + 4;
            int rightColumn;
            arrowRight = (rightColumn = (screenWidth >> 1) + 8) + (screenWidth >> 1) - 16;
            label = getText(100);
            drawText(0, label, 0, label.length, rightColumn, y);
            buffer.setLength(0);
            buffer.append(getStat(partyMembers[infoPage], 13) + readVariable(71));
            digits = new char[buffer.length()];
            buffer.getChars(0, buffer.length(), digits, 0);
            width = measureText(0, digits, 0, digits.length);
            drawText(0, digits, 0, digits.length, arrowRight - width, y);
            y += lineH;
            label = getText(97);
            drawText(0, label, 0, label.length, rightColumn, y);
            value = getStat(partyMembers[infoPage], 16);
            buffer.setLength(0);
            buffer.append(value);
            digits = new char[buffer.length()];
            buffer.getChars(0, buffer.length(), digits, 0);
            width = measureText(0, digits, 0, digits.length);
            drawText(0, digits, 0, digits.length, arrowRight - width, y);
            arrowY = y + lineH * 3;
        } else {
            arrowRight = screenWidth - 8;
            label = getText(357);
            drawText(0, label, 0, label.length, 8, y);
            short first = vars[67];
            buffer.setLength(0);
            buffer.append(first);
            digits = new char[buffer.length()];
            buffer.getChars(0, buffer.length(), digits, 0);
            width = measureText(0, digits, 0, digits.length);
            drawText(0, digits, 0, digits.length, arrowRight - width, y);
            y += lineH;
            label = getText(359);
            drawText(0, label, 0, label.length, 8, y);
            short second = vars[68];
            buffer.setLength(0);
            buffer.append(second);
            digits = new char[buffer.length()];
            buffer.getChars(0, buffer.length(), digits, 0);
            width = measureText(0, digits, 0, digits.length);
            drawText(0, digits, 0, digits.length, arrowRight - width, y);
            y += lineH;
            label = getText(355);
            drawText(0, label, 0, label.length, 8, y);
            short done = vars[69];
            buffer.setLength(0);
            buffer.append(done);
            buffer.append('/');
            buffer.append(vars[70]);
            digits = new char[buffer.length()];
            buffer.getChars(0, buffer.length(), digits, 0);
            width = measureText(0, digits, 0, digits.length);
            drawText(0, digits, 0, digits.length, arrowRight - width, y);
            arrowY = y + lineH;
            char[] timeLabel = getText(358);
            buffer.setLength(0);
            buffer.append(timeLabel);
            buffer.append(' ');
            // play time as hh:mm:ss
            long time = playTime;
            int hourMillis = 3600000;
            int hours;
            // Each part gets a leading zero below 10; hours past 99 simply take more digits.
            // 3723000 ms shows as 01:02:03.
            if ((hours = (int) (time / hourMillis)) < 10) {
                buffer.append('0');
            }
            buffer.append(hours);
            buffer.append(':');
            long rest = time % hourMillis;
            int minuteMillis = 60000;
            int minutes;
            if ((minutes = (int) (rest / minuteMillis)) < 10) {
                buffer.append('0');
            }
            buffer.append(minutes);
            buffer.append(':');
            int seconds;
            if ((seconds = (int) ((rest % minuteMillis) / 1000)) < 10) {
                buffer.append('0');
            }
            buffer.append(seconds);
            digits = new char[buffer.length()];
            buffer.getChars(0, buffer.length(), digits, 0);
            drawText(0, digits, 0, digits.length, 8, arrowY);
        }
        fontColors[2] = -65536;
        int arrowWidth = measureText(2, moreArrow, 0, 1);
        drawText(2, moreArrow, 0, 1, arrowRight - arrowWidth, arrowY);
    }

    private static void startTransition(int type, boolean opening, boolean animate) {
        if (type != 0) {
            int duration = 750;
            if (type == 4) {
                // Type 4 runs the other way round, lasts twice as long and works from a copy of
                // the current screen.
                opening = !opening;
                duration = 1500;
                if (type == 4) {
                    captureScreen();
                }
            }
            // A new transition type starts from fully open (255) or fully closed (0); staying with
            // the same type continues from the current level.
            if (type != transitionType) {
                transitionLevel = opening ? 255 : 0;
            }
            int target = opening ? 0 : 255;
            // A dimmed type 3 transition stops at 228 instead of opening fully.
            if (type == 3 && dimmed && target == 255) {
                target = 228;
            }
            // Without animation the level jumps to the target, and the tween runs from the target
            // to itself.
            if (!animate) {
                transitionLevel = target;
            }
            startTween(3, transitionLevel, target, type == 1 ? 2500 : duration, -1, 1, false);
        }
        transitionType = type;
        // Every call, type 0 included, ends any zoom.
        setZoomEntity(-1);
    }

    /**
     * Returns the previous setting. Only a type 3 transition resting at 255 or at 228 is tweened;
     * otherwise only the flag changes and later transitions pick it up.
     */
    private static boolean setDimmed(boolean dim) {
        boolean wasDimmed = dimmed;
        dimmed = dim;
        if (transitionType != 3) {
            return wasDimmed;
        }
        int target;
        if (dimmed) {
            if (tweenValues[3] != 255) {
                return wasDimmed;
            }
            target = 228;
        } else {
            if (tweenValues[3] != 228) {
                return wasDimmed;
            }
            target = 255;
        }
        startTween(3, transitionLevel, target, 750, -1, 1, false);
        return wasDimmed;
    }

    private static void startFade(int fromPercent, int toPercent, int duration, boolean returnAfter) {
        if (fromPercent < 0) {
            fromPercent = 0;
        } else if (fromPercent > 100) {
            fromPercent = 100;
        }
        if (toPercent < 0) {
            toPercent = 0;
        } else if (toPercent > 100) {
            toPercent = 100;
        }
        // Percent maps to a 0 to 255 gray level: 50 gives 127.
        int from = fromPercent * 255 / 100;
        int to = toPercent * 255 / 100;
        // A returning fade spends half the time going to the target and the other half going back.
        if (returnAfter) {
            duration /= 2;
            fadeReturnLevel = from;
            fadeReturnDuration = duration;
        } else {
            fadeReturnLevel = -1;
        }
        // When a fade is already showing a higher level, the new fade starts from that level. The
        // return level was stored before this, so the return goes to the requested start.
        if (fadeLevel >= 0 && fadeLevel > from) {
            from = fadeLevel;
        }
        fadeLevel = from;
        startTween(4, fadeLevel, to, duration, -1, 1, false);
    }

    private static void clearFade() {
        fadeLevel = -1;
    }

    /**
     * The buffer is freed only if a scaled zoom was active. The scale goes back to 256, so set the
     * entity before the percent.
     */
    private static void setZoomEntity(int entity) {
        if (zoomEntity >= 0 && zoomScale != 256) {
            releaseBuffer();
        }
        zoomEntity = entity;
        zoomScale = 256;
    }

    /**
     * 256 stands for 100 percent: 150 gives 384. With no zoomed entity only the scale is stored;
     * going back to 256 frees the buffer.
     */
    private static void setZoomPercent(int percent) {
        int scale = percent * 256 / 100;
        if (zoomScale == scale) {
            return;
        }
        zoomScale = scale;
        if (zoomEntity >= 0) {
            if (scale == 256) {
                releaseBuffer();
                return;
            }
            prepareZoom();
        }
    }

    private static void updateEffects() {
        if (transitionType != 0) {
            transitionLevel = getTweenValue(3);
        }
        if (fadeLevel >= 0) {
            // Once the first half ends, the return tween starts; when that one ends, fadeLevel
            // goes to -1 and nothing more is drawn.
            if (tweenFinished[4]) {
                if (fadeReturnLevel >= 0) {
                    startTween(4, fadeLevel, fadeReturnLevel, fadeReturnDuration, -1, 1, false);
                    fadeReturnLevel = -1;
                } else {
                    fadeLevel = -1;
                }
            } else {
                fadeLevel = getTweenValue(4);
            }
        }
        if (zoomEntity >= 0 && zoomScale != 256) {
            prepareZoom();
        }
        if (transitionType == 4) {
            if (!tweenFinished[3]) {
                // Scale runs from 256 + 256 * 255 / 32 = 2296, about nine times, at level 255 down
                // to 256, plain size, at level 0, while the alpha rises from 0 to 255.
                drawRotatedZoom(screenWidth, screenHeight, 256 + 256 * transitionLevel / 32, 0, 255 - transitionLevel);
                return;
            }
            releaseBuffer();
            transitionType = 3;
            // The type 4 zoom hands over to type 3 with the level inverted, so the bars go on from
            // the point the zoom reached instead of jumping.
            transitionLevel = tweenValues[3] = 255 - transitionLevel;
            frameStartTime = System.currentTimeMillis();
        }
    }

    private static void drawEffects() {
        Graphics g = screenGraphics;
        if (fadeLevel >= 0) {
            // A gray at fadeLevel on every channel, drawn over the whole screen.
            g.setColor(0xff000000 | fadeLevel << 16 | fadeLevel << 8 | fadeLevel);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
        switch (transitionType) {
            case 0:
                g.setColor(2105376);
                g.fillRect(0, 0, screenWidth, screenHeight);
                break;
            case 1:
                g.setColor(0xff000000 | transitionLevel << 16 | transitionLevel << 8 | transitionLevel);
                g.fillRect(0, 0, screenWidth, screenHeight);
                break;
            case 2:
                {
                    // Level 0 gives mid gray and level 255 gives white.
                    int half = transitionLevel >>> 1;
                    g.setColor(0xff808080 | half << 16 | half << 8 | half);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    break;
                }
            case 3:
                {
                    // bars closing in from the top and the bottom
                    int barHeight = (screenHeight + 1 >> 1) * (255 - transitionLevel) / 255;
                    g.setColor(2105376);
                    g.fillRect(0, 0, screenWidth, barHeight);
                    g.fillRect(0, screenHeight - barHeight, screenWidth, barHeight);
                    break;
                }
            case 4:
                if (transitionLevel > 0) {
                    g.setColor(2105376);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    if (pixelBuffer != null) {
                        // Drawn only while the level is above 0.
                        g.drawRGB(pixelBuffer, 0, bufferWidth, (bufferWidth - screenWidth) / 2, (bufferHeight - screenHeight) / 2, bufferWidth, bufferHeight, true);
                    }
                }
                break;
            default:
                break;
        }
        if (zoomEntity >= 0) {
            int savedViewX = viewX;
            int savedViewY = viewY;
            int state;
            // While the game, or the state before state 2, is in state 6, the zoomed entity is
            // placed against the camera plus shake; the view is restored afterwards.
            if ((state = gameState == 2 ? previousState : gameState) == 6) {
                viewX = cameraX + shakeX;
                viewY = cameraY + shakeY;
            }
            if (zoomScale != 256) {
                int startX = getAttribute(zoomEntity, 4);
                int startY = getAttribute(zoomEntity, 5);
                int endX = getAttribute(zoomEntity, 6);
                int endY = getAttribute(zoomEntity, 7);
                // The scaled image keeps the point at attributes 4/5 fixed and scales the distance
                // to attributes 6/7: a start of 100, an end of 80 and a scale of 512 draw at 60.
                screenGraphics.drawRGB(pixelBuffer, 0, bufferWidth, startX - (startX - endX) * zoomScale / 256 - viewX, startY - (startY - endY) * zoomScale / 256 - viewY, bufferWidth,
                        bufferHeight, true);
            } else {
                drawEntity(g, zoomEntity, false);
            }
            viewX = savedViewX;
            viewY = savedViewY;
        }
    }

    private static void prepareZoom() {
        buildEntityImage(zoomEntity);
        // Sizes round up: a width of 10 at scale 300 gives (3000 + 255) / 256 = 12.
        drawRotatedZoom((zoomWidth * zoomScale + 256 - 1) / 256, (zoomHeight * zoomScale + 256 - 1) / 256, zoomScale, 0, 255);
    }
}
