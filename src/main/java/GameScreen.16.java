import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

// Static state of the game canvas and the script opcode dispatcher that works on it.
public final class GameScreen extends GameCanvas implements Runnable {
    private static int bTarget;
    private static int targetIndex;
    private static short[] candidates;
    private static short[] spriteData;
    private static short[] tileFlags;
    private static int cameraX2;
    private static short[] spriteFlags;
    private static short[] entityStateTable;
    private static int itemCursor;
    private static int focusIndex2;
    private static int menuRow;
    private static int cursorX;
    private static int cursor;
    private static int menuCursor2;
    private static int coinCount;
    private static int levelIndex;
    private static boolean dirty;
    private static int menuIndex;
    private static int[] easeTable = { 0, 0, 1, 2, 4, 6, 8, 11, 15, 18, 22, 26, 31, 35, 40, 45, 50, 55, 60, 65, 69,
            74, 78, 82, 85, 89, 92, 94, 96, 98, 99, 100, 100 };
    private static int selectedIndex = -1;
    private static int bonusLevel;
    private static int menuPage;
    private static int cursorX2;
    private static int rowCount;
    private static int modeTicks;
    private static int unitCount;
    private static int animStepX;
    private static int[] cooldownTimers;
    private static long[] deadlineTable;
    private static int battleState;
    private static char[][] textLines;
    private static int[] hpBuffer;
    private static int dirtyFlag;
    private static Image backdropImage;
    private static Image boardImage;
    private static Image cloudImage;
    private static int hitCount;
    private static int[] cloudOffsets;
    private static int activeCount = 0;
    private static int[] paletteColors = { 1579319, 1966636, 1054222, 4857090 };
    private static int[] entityIds = new int[50];
    private static boolean[] unitFlags = new boolean[50];
    private static byte[] byteBuffer2 = new byte[100];
    private static int[] layerOrder;
    private static boolean[] visibleFlags;
    private static int keyState;
    private static int loopCount;
    private static int[] attackInfo = new int[4];
    private static int[] unitValues = new int[50];
    private static int[] unitTimers = new int[50];
    private static boolean[] unitMarked = new boolean[50];
    private static boolean[] unitVisible = new boolean[50];
    private static int[][] groupLists = new int[4][];
    private static int messageCount;
    private static int[] laneTargets = new int[4];
    private static int[] cellCoords = new int[12];
    private static int[] enemyQueue;
    private static short[] baseAttack;
    private static short[] baseSpeed;
    private static short[] baseRange;
    private static short[] levelThresholds;
    private static short[] baseHp;
    private static short[] baseMp;
    private static byte[] animBankData;
    private static int pendingScreen = -1;
    private static int commandCount;
    private static short[][] commandQueue;
    private static boolean inputLocked = false;
    private static int queueHead = -1;
    private static int queueTail = 0;
    private static int commandCursor = 0;
    private static long autoEndTime = -1L;
    private static boolean dirtyFlag3;
    private static char[] inputChars;
    private static int viewMode;
    private static int waitTicks;
    private static int scrollX;
    private static int scrollY;
    private static int lastSelection = -1;
    private static int hoverIndex = -1;
    private static int dragIndex = -1;
    private static int touchX = 0;
    private static int touchY = 0;
    private static int scoreValue = 0;
    private static int bonusValue = 0;
    private static int comboCount = 0;
    private static int soundIndex = -1;
    private static boolean achievementShown = false;
    private static boolean menuOpen;
    private static int frameCounter;
    private static int maxRange = 1224;
    private static int speedLevel = 4;
    private static int[] laneOffsets = { 0, 300, 500, 650 };
    private static int animPhase = 0;
    private static int activeSound = -1;
    private static int panX = 0;
    private static int panY = 0;
    private static byte[] configData;
    private static boolean[] unlockedFlags = new boolean[373];
    private static Image[] iconImages;
    private static byte[] saveData;
    private static short mapWidth;
    private static short mapHeight2;
    private static short mapLayers;
    private static Graphics bufferGraphics;
    private static Graphics screenGraphics;
    private static int viewOffsetX;
    private static int viewOffsetY;
    private static int viewX;
    private static int viewY;
    private static byte[][] tileLayers;
    private static int currentLayer;
    private static byte[] statsData;
    private static short[][] templateTable;
    private static boolean[] enabledFlags2;
    private static Image overlayImage = null;
    private static int actionPending = -1;
    private static Player player = null;
    private static int[] tempWidths;
    private static String appTitle;
    private static int flagsA = 0;
    private static int flagsB = 0;
    private static int flagsC = 0;
    private static int draws = 0;
    private static int flagsE = 0;
    private static byte loadState = 0;
    private static byte difficultySetting = 0;
    private static byte inputSetting = 0;
    private static boolean pendingFlag = false;
    private static boolean hasCheat;
    private static int playTime;
    private static long totalPlaytime;
    private static boolean isSuspended = false;
    private static boolean needsRedraw = false;
    private static boolean endRequested = false;
    private static int[] statusMap = { -1, 1, 1, 3, 4, 5, 6, 6, -1, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9,
            9, 9, 9, 9, 9, 9, 31, -1, -1, 34, 35, 37, 37, 38, 39, -1, -1, -1, -1 };
    private static int defaultWrapWidth = 151;
    private static int defaultWrapHeight = 140;
    private static boolean showMessages = true;
    private static int[] menuCharWidths;
    private static boolean confirmMode = false;
    private static byte[] functionBytes;
    private static long elapsedUnits;
    private static short[] opArgs;
    private static volatile boolean phaseDone;
    private static boolean clearFirst;
    private static int frameRate;
    private static String[] textTable;
    private static short[][] cellData2;
    private static int lastInput;
    private static int lastCommand;
    private static char[] bannerText2;
    private static int colorIndex;
    private static boolean canDismiss;
    private static int exitKeyCode;
    private static int altMode;
    private static int activeSlot3;
    private static boolean dirtyFlag2;
    private static short[] slotFlags;

    // Pops the opcode's arguments from the active slot's stack, runs it and, when the
    // opcode's high flag bit is set, stores the result for the slot that issued it.
    private static void runOpcode(int opcode) {
        byte flags;
        // The low seven bits of the opcode's flag byte give its argument count; the high bit says
        // whether the result is pushed back to the calling slot.
        int argCount = (flags = functionBytes[opcode]) & 0x7f;
        int result = 0;
        // opArgs is shared and only grows, so entries past argCount still hold values from an
        // earlier opcode.
        if (opArgs == null || opArgs.length < argCount) {
            opArgs = new short[argCount];
        }
        // Arguments come off the stack top first, so filling from the end puts the first-pushed
        // argument in opArgs[0].
        for (int idx = argCount - 1; idx >= 0; idx--) {
            opArgs[idx] = operandStacks[activeSlot3][stackTops[activeSlot3]--];
        }
        // Taken before the switch because blocking opcodes run frames and other slots, which can
        // leave a different slot active when the switch ends.
        int prevSlot = activeSlot3;
        switch (opcode) {
            case 0:
                onGameEvent(opArgs[0], opArgs[1], opArgs[2]);
                break;
            case 1:
                result = findUnlockedSlot();
                break;
            case 2:
                result = maskFromFlag(isAchievementSet(opArgs[0]));
                break;
            case 4:
                result = currentAction;
                break;
            case 6:
                currentAction = 0;
                lastKeyCode = -9999;
                break;
            case 7:
                result = spawnFromTemplate(-1, templateTable[opArgs[0]], 0, 0);
                // In state 2 the effective state is altMode; on the map state 6 a new entity is
                // placed on the current layer.
                if ((gameState == 2 ? altMode : gameState) == 6) {
                    setEntityState(result, currentLayer, false, -1, -1, true);
                } else {
                    setEntityState(result, -1, false, -1, -1, false);
                }
                break;
            case 8:
                setStat(opArgs[0], opArgs[1], opArgs[2]);
                break;
            case 9:
                result = getStat(opArgs[0], opArgs[1]);
                break;
            case 10:
                // Adds to the stored stat and returns the new sum.
                result = opArgs[2] + getStat(opArgs[0], opArgs[1]);
                setStat(opArgs[0], opArgs[1], result);
                break;
            case 11:
                if (setStat(opArgs[0], 4, opArgs[1])) {
                    refreshEntity2(opArgs[0]);
                }
                break;
            case 12:
                if (setStat(opArgs[0], 5, opArgs[1])) {
                    refreshEntity2(opArgs[0]);
                }
                break;
            case 13: {
                int hVal = getStat(opArgs[0], 2);
                // Sets or clears bit 0x10 of stat 2. A refresh happens only when the bit actually
                // changed and stat 5 is 7.
                int newVal = isNonZero(opArgs[1]) ? hVal | 0x10 : hVal & ~0x10;
                if (hVal != newVal) {
                    setStat(opArgs[0], 2, newVal);
                    if (getStat(opArgs[0], 5) == 7) {
                        refreshEntity2(opArgs[0]);
                    }
                }
                break;
            }
            case 14: {
                int hVal;
                // Bit 0x400 of stat 2; the entity is refreshed only when it changed.
                int newVal = hVal = getStat(opArgs[0], 2);
                int newVal2;
                if (isNonZero(opArgs[1])) {
                    newVal2 = newVal | 0x400;
                } else {
                    newVal2 = newVal & ~0x400;
                }
                if (hVal != newVal2) {
                    setStat(opArgs[0], 2, newVal2);
                    refreshEntity2(opArgs[0]);
                }
                break;
            }
            case 15: {
                int hVal = getStat(opArgs[0], 2);
                int newVal;
                if (isNonZero(opArgs[1])) {
                    newVal = hVal | 0x4;
                } else {
                    newVal = hVal & ~0x4;
                }
                // Bit 0x4 is written even when unchanged, and no refresh follows.
                setStat(opArgs[0], 2, newVal);
                break;
            }
            case 16: {
                int hVal = getStat(opArgs[0], 2);
                // 1 sets 0x80, 2 sets 0x100, and any other value clears both; the two bits are
                // never set together.
                int newVal = opArgs[1] == 1 ? hVal | 0x80 : hVal & ~0x80;
                int newVal2 = opArgs[1] == 2 ? newVal | 0x100 : newVal & ~0x100;
                if (hVal != newVal2) {
                    setStat(opArgs[0], 2, newVal2);
                }
                break;
            }
            case 17:
                result = distanceBetween(opArgs[0], opArgs[1]);
                break;
            case 18:
                moveSprite(opArgs[0], opArgs[1], opArgs[2]);
                break;
            case 20:
                result = getAttribute(opArgs[0], opArgs[1]);
                break;
            case 22:
                rescaleAll(opArgs[0]);
                break;
            case 23:
                // Java uses only the low five bits of the shift count, so a negative or large
                // argument still yields one bit.
                result = 1 << opArgs[0];
                break;
            case 24:
                result = nextRandom(opArgs[0]);
                break;
            case 26: {
                int idx = opArgs[2] - opArgs[0];
                int idx2 = opArgs[3] - opArgs[1];
                // Squared distance; for example (0,0) to (3,4) gives 25 before ceilPow2.
                result = ceilPow2(idx * idx + idx2 * idx2);
                break;
            }
            case 27: {
                elapsedUnits = -1L;
                long startMs = System.currentTimeMillis();
                long lapMs = System.currentTimeMillis();
                boolean waitAll = isNonZero(opArgs[1]);
                short duration = opArgs[0];
                // Without the wait-all flag, only throttle runs, with no rendering or entity
                // updates; the result is its value plus one.
                if (!waitAll) {
                    result = throttle(duration) + 1;
                    break;
                }
                // Blocking opcodes claim the current slot before running frames and restore it
                // afterwards, so other slots can run meanwhile without corrupting this one.
                int claimed = claimCurrentSlot();
                int elapsedMs = (int) (System.currentTimeMillis() - startMs);
                // Runs at least once even for a zero or negative duration. Each step lasts at most
                // 50 ms; the first steps are shorter because elapsedMs starts at the time spent
                // claiming the slot.
                do {
                    if ((gameState == 2 ? altMode : gameState) == 7) {
                        onIdle();
                    }
                    renderFrame2();
                    elapsedUnits = (int) (System.currentTimeMillis() - lapMs);
                    // Variable 28 exposes the length of the last frame in ms to scripts;
                    // elapsedUnits is -1 whenever no wait is running.
                    writeVariable(28, (int) elapsedUnits, false);
                    lapMs = System.currentTimeMillis();
                    int stepMs = 50;
                    if (50 > elapsedMs) {
                        stepMs = elapsedMs;
                    }
                    throttle(stepMs);
                    updateAllEntities(stepMs);
                } while ((duration <= 100 || !isFlagSet(8))
                        && (elapsedMs = (int) (System.currentTimeMillis() - startMs)) < duration);
                restoreSlotState(claimed);
                result = (int) (System.currentTimeMillis() - startMs);
                elapsedUnits = -1L;
                // The play-time totals grow by the requested duration, not the measured one that
                // is returned.
                if (duration > 0) {
                    elapsedMillis += duration;
                    elapsedTotalA += duration;
                    markFrameStart();
                }
                break;
            }
            case 34:
                clearText();
                // -1 leaves the text empty after clearing.
                if (opArgs[0] != -1) {
                    appendText(opArgs[0], false);
                }
                break;
            case 35:
                appendText(opArgs[0], isNonZero(opArgs[1]));
                break;
            case 37:
                replaceZeroPadded(opArgs[0], opArgs[1], 0);
                break;
            case 38:
                replaceTextTag(opArgs[0], opArgs[1]);
                break;
            case 41: {
                int claimed = claimCurrentSlot();
                setMessage(opArgs[0], -1, true);
                confirmMode = isNonZero(opArgs[3]);
                // Text id 149 shows vendor info instead of a text entry.
                if (opArgs[2] == 149) {
                    showVendorInfo();
                    // tempWidths is read after the call that fills it, so the order of these two
                    // lines matters.
                    menuCharWidths = tempWidths;
                    drawFramed(-2, -1, 0x20000);
                } else {
                    char[] chars = parseColorTags(getText(opArgs[2]), -13312);
                    menuCharWidths = tempWidths;
                    renderText(chars, -1, 0x20000);
                }
                restoreSlotState(claimed);
                break;
            }
            case 42: {
                int claimed = claimCurrentSlot();
                setMessage(opArgs[0], opArgs[1], false);
                confirmMode = false;
                char[] chars = parseColorTags(getText(opArgs[2]), -13312);
                menuCharWidths = tempWidths;
                renderText(chars, -1, 134217728);
                restoreSlotState(claimed);
                break;
            }
            case 43: {
                int claimed = claimCurrentSlot();
                setMessage(opArgs[0], -1, false);
                // Confirmation is required except in states 6 and 7.
                if (gameState != 6 && gameState != 7) {
                    confirmMode = true;
                } else {
                    confirmMode = false;
                }
                char[] chars = parseColorTags(getText(opArgs[1]), -13312);
                menuCharWidths = tempWidths;
                int lineCount;
                // A negative width or height falls back to 151 x 140. The result is true when
                // countWrapLines returns 0.
                result = maskFromFlag((lineCount = countWrapLines(chars, opArgs[2] >= 0 ? opArgs[2] : defaultWrapWidth,
                        opArgs[3] >= 0 ? opArgs[3] : defaultWrapHeight)) == 0);
                restoreSlotState(claimed);
                break;
            }
            case 45:
                setPhase(-1);
                startSession(true);
                break;
            case 46:
                stopSession();
                break;
            case 47:
                result = maskFromFlag(!endRequested);
                break;
            case 48:
                frameRate = opArgs[0];
                layoutScreen2();
                setPhase(opArgs[0]);
                break;
            case 49:
                result = maskFromFlag(phaseDone);
                break;
            case 50:
                result = lastCommand;
                break;
            case 51:
                resetMoveTarget();
                break;
            case 52:
                setMoveTarget(opArgs[0]);
                break;
            case 53:
                result = lastInput;
                break;
            case 54:
                loadTextTable();
                break;
            case 55:
                setActionCount(opArgs[0]);
                break;
            case 56:
                switch (opArgs[0]) {
                    case 45:
                        paintOverlay(opArgs[0], -11506597);
                        break;
                    case 124:
                        paintOverlay(opArgs[0], -65536);
                        break;
                }
                break;
            case 57:
                bannerText2 = parseColorTags(getText(opArgs[0]), -16731968);
                // Falls back to the same default color that was passed to parseColorTags.
                colorIndex = tempWidths == null ? -16731968 : tempWidths[1];
                setBannerText(bannerText2);
                break;
            case 59:
                // In state 9, text id 123 is replaced by a fixed literal label.
                showTextAt(opArgs[0], gameState == 9 && opArgs[1] == 123 ? "返回主菜单".toCharArray() : getText(opArgs[1]),
                        isNonZero(opArgs[3]));
                break;
            case 60:
                drawTextBlock(opArgs[0], getText(opArgs[1]), isNonZero(opArgs[3]), opArgs[4], isNonZero(opArgs[5]));
                break;
            case 61:
                drawTextBox(opArgs[0], getText(opArgs[1]), opArgs[3], opArgs[4], opArgs[5], opArgs[6], isNonZero(opArgs[7]), isNonZero(opArgs[8]));
                break;
            case 62:
                drawTextLine(opArgs[0], getText(opArgs[1]), opArgs[3], isNonZero(opArgs[4]));
                break;
            case 63: {
                int claimed = claimCurrentSlot();
                result = getDrawOrder(opArgs[0]);
                restoreSlotState(claimed);
                break;
            }
            case 66:
                setVisible(opArgs[0], isNonZero(opArgs[1]));
                break;
            case 68:
                result = exitKeyCode;
                // Returns the previous exit key while setting the new one.
                exitKeyCode = opArgs[0];
                break;
            case 69:
                startMessage(isNonZero(opArgs[0]));
                break;
            case 70:
                startSubtitle(isNonZero(opArgs[0]));
                // Re-applies the saved message setting after the subtitle change.
                startMessage(showMessages);
                break;
            case 73:
                saveStats();
                break;
            case 74:
                result = maskFromFlag(hasStats());
                break;
            case 75:
                showStats();
                break;
            case 76:
                resetText(opArgs[0]);
                break;
            case 77:
                dispatchDraw(opArgs[0], opArgs[1], opArgs[2]);
                break;
            case 78:
                resetAndSetup(opArgs[0], opArgs[1]);
                break;
            case 79:
                showBanner(opArgs[0]);
                break;
            case 80:
                clearBanner();
                break;
            case 81: {
                int claimed = claimCurrentSlot();
                long startMs = System.currentTimeMillis();
                // Keeps waiting until the deadline passes and dirtyFlag3 is clear. Suspension
                // cancels both, so the loop ends on its next check.
                while (autoEndTime > 0L && (System.currentTimeMillis() < autoEndTime || dirtyFlag3)) {
                    if (isSuspended) {
                        autoEndTime = -1L;
                        dirtyFlag3 = false;
                    }
                    renderFrame2();
                    throttle(50);
                    updateAllEntities(50);
                    // Action 9 clears the banner and keys but does not end the wait; only flag 8
                    // breaks out early.
                    if (currentAction == 9) {
                        clearBanner();
                        resetKeys();
                    }
                    if (isFlagSet(8)) {
                        clearBanner();
                        break;
                    }
                }
                restoreSlotState(claimed);
                int elapsedMs = (int) (System.currentTimeMillis() - startMs);
                // Unlike opcode 27, this adds the measured time to the totals.
                elapsedMillis += elapsedMs;
                elapsedTotalA += elapsedMs;
                markFrameStart();
                break;
            }
            case 82: {
                int idx;
                // Ids 0..43 go through statusMap, where -1 means no sound. Ids outside that range
                // are used as they are, and negatives are skipped.
                if ((idx = opArgs[0]) >= 0 && idx < 44) {
                    idx = statusMap[idx];
                }
                if (idx >= 0) {
                    playSound(idx);
                    frameStart = System.currentTimeMillis();
                }
                break;
            }
            case 83:
                if (isNonZero(opArgs[0])) {
                    stopPlayer(true);
                }
                if (isNonZero(opArgs[1])) {
                    stopPlayer(false);
                }
                break;
            case 85:
                vibrate(opArgs[0]);
                break;
            case 86:
                saveGameState(opArgs[0], opArgs[1], opArgs[2]);
                break;
            case 87:
                // Auto-save runs only on level 0 with a focused entity whose stat 13 lacks bit 4.
                if (levelIndex == 0 && focusIndex2 >= 0 && (getStat(focusIndex2, 13) & 4) == 0) {
                    saveGameState(-1, -1, -1);
                }
                break;
            case 88:
                clearGameSave();
                break;
            case 89:
                loadGameState();
                break;
            case 90:
                result = maskFromFlag(hasGameSave());
                break;
            case 93:
                elapsedMillis = 0L;
                totalPlaytime = 0L;
                flagsA = 0;
                flagsB = 0;
                flagsC = 0;
                draws = 0;
                flagsE = 0;
                pendingFlag = false;
                playTime = 0;
                inputSetting = 0;
                difficultySetting = 0;
                loadState = 0;
                hasCheat = false;
                // A new game starts with frame rate 100 and phase 100 before images and the layer
                // are released.
                frameRate = 100;
                clearFirst = true;
                setPhase(100);
                reset();
                releaseImages(40);
                currentLayer = -1;
                break;
            case 94:
                actionPending = 0;
                exitRequested = true;
                break;
            case 95:
                actionPending = 0;
                exitRequested = true;
                break;
            case 96:
                result = appTitle != null && appTitle.length() > 0 ? 65535 : 0;
                break;
            case 99: {
                loadConfig();
                break;
            }
            case 100:
                saveConfig();
                break;
            case 101: {
                release();
                resetAll();
                releaseResources();
                transitionTo(0, false, false);
                swapHighlight(false);
                startMessage(false);
                startSubtitle(false);
                exitKeyCode = -999;
                needsRedraw = true;
                break;
            }
            case 102:
                result = maskFromFlag(hasConfig());
                break;
            case 103: {
                // Trigger tables hold flat pairs. Appending grows the table by two entries and
                // keeps the length even, which opcode 104 relies on.
                int len = triggerTables[opArgs[0]].length;
                short[][] tableRef = triggerTables;
                short slot = opArgs[0];
                short[] arr = resizeShortArray(triggerTables[opArgs[0]], len + 2);
                tableRef[slot] = arr;
                short[] arr2 = arr;
                arr[len] = opArgs[1];
                arr2[len + 1] = opArgs[2];
                triggerTables[opArgs[0]] = arr2;
                break;
            }
            case 104: {
                short[] arr;
                int len = (arr = triggerTables[opArgs[0]]).length;
                int idx = 0;
                while (true) {
                    if (idx >= len) {
                        break;
                    }
                    // Only the first matching pair is removed. The last pair moves into its slot,
                    // so the order of pairs is not kept. If nothing matches, the table is left
                    // unchanged.
                    if (arr[idx] == opArgs[1] && arr[idx + 1] == opArgs[2]) {
                        arr[idx] = arr[len - 2];
                        arr[idx + 1] = arr[len - 1];
                        triggerTables[opArgs[0]] = resizeShortArray(arr, len - 2);
                        break;
                    }
                    idx += 2;
                }
                break;
            }
            case 105:
                // The argument is multiplied by 5 before spawnSlot.
                result = spawnSlot(opArgs[0] * 5, true, -1, false, false);
                break;
            case 106:
                queueOrSpawn(opArgs[0], false, activeSlot3, false);
                break;
            case 107:
                result = activeSlot3;
                break;
            case 109: {
                short slot = opArgs[0];
                // Slot commands act only on slots with bit 1 set; other slots are ignored.
                if ((slotFlags[slot] & 1) != 0) {
                    switch (opArgs[1]) {
                        case 0:
                            // Clearing bit 2 and setting bit 4; a change to the running slot is
                            // flagged through dirtyFlag2.
                            slotFlags[slot] &= ~2;
                            slotFlags[slot] |= 4;
                            if (slot == activeSlot3) {
                                dirtyFlag2 = true;
                            }
                            break;
                        case 1:
                            // Bit 4 is cleared only if bit 2 is clear. Bit 2 comes back only when
                            // no wait kind is set in bits 0xf8.
                            if ((slotFlags[slot] & 2) == 0 && (slotFlags[slot] & 4) != 0) {
                                slotFlags[slot] &= ~4;
                                if ((slotFlags[slot] & 0xf8) == 0) {
                                    slotFlags[slot] |= 2;
                                }
                            }
                            break;
                        case 2:
                            popFrame(slot, 1);
                            break;
                        case 3: {
                            // Frees the slot: every index goes to -1, the flags go to zero, and
                            // any slots waiting on it are woken.
                            activeSlotCount--;
                            int[] pcArr = programCounters;
                            int[] topArr = stackTops;
                            stackPointers[slot] = -1;
                            topArr[slot] = -1;
                            pcArr[slot] = -1;
                            frameBases[slot] = 0;
                            slotFlags[slot] = 0;
                            wakeWaiters(slot);
                            break;
                        }
                    }
                }
                break;
            }
            case 110:
                dirtyFlag2 = true;
                break;
            case 111:
                slotCounters[activeSlot3] = opArgs[0];
                // Clearing 0xfa keeps bits 1 and 4 and drops the old wait kind and bit 2; the new
                // kind goes into bits 3-7.
                slotFlags[activeSlot3] &= ~0xfa;
                slotFlags[activeSlot3] |= 8;
                dirtyFlag2 = true;
                break;
            case 112: {
                int allowed = 1;
                switch (opArgs[0]) {
                    case 3:
                        if (!canDismiss) {
                            allowed = 0;
                        }
                        break;
                }
                if (allowed != 0) {
                    slotCounters[activeSlot3] = opArgs[1];
                    slotFlags[activeSlot3] &= ~0xfa;
                    // The kind is shifted into bits 3 and up; for example kind 2 gives 0x10. Kind
                    // 3 is refused while canDismiss is false.
                    slotFlags[activeSlot3] |= opArgs[0] << 3;
                    dirtyFlag2 = true;
                }
                break;
            }
            case 113:
                popFrame(opArgs[0], opArgs[1]);
                break;
            case 114:
                eventQueue[opArgs[0]][opArgs[1]] = opArgs[2];
                break;
            case 115:
                transitionTo(opArgs[0], isNonZero(opArgs[1]), isNonZero(opArgs[2]));
                break;
            case 116:
                result = maskFromFlag(swapHighlight(isNonZero(opArgs[0])));
                break;
            case 117:
                setFocusIndex(opArgs[0]);
                break;
            case 118:
                setZoom(opArgs[0]);
                break;
            case 119:
                result = maskFromFlag(animPhase != 0 && !enabledFlags2[3]);
                break;
            case 120:
                fadeBrightness(opArgs[0], opArgs[1], opArgs[2], isNonZero(opArgs[3]));
                break;
            case 121:
                clearFade();
                break;
            case 122:
                result = maskFromFlag(activeSound >= 0);
                break;
            case 123:
                releaseImages(opArgs[0]);
                break;
            case 124:
                result = cellCenter(opArgs[0]);
                break;
            case 125:
                result = cellEnd(opArgs[0]);
                break;
            case 126: {
                short slot = opArgs[0];
                // Only in map state 6. Progress goes 5, then 95 after loading; short pauses follow
                // 95 and 100 before the phase is cleared.
                if (gameState == 6) {
                    setPhase(100);
                    setProgress(5);
                    rebuildLevel(slot);
                    loadMap(slot);
                    setProgress(95);
                    throttle(50);
                    setProgress(100);
                    throttle(150);
                    setPhase(-1);
                }
                break;
            }
            case 127:
                preloadMap(opArgs[0]);
                break;
            case 128:
                swapMapData();
                break;
            case 129:
                result = currentLayer;
                break;
            case 130:
                result = mapWidth;
                break;
            case 131:
                result = mapHeight2;
                break;
            case 132: {
                setState(opArgs[0], opArgs[1]);
                break;
            }
            case 133:
                removeObject(opArgs[0]);
                break;
            case 134:
                recordInventory(opArgs[0]);
                break;
            case 135:
                writeItemSlots();
                break;
            case 136:
                result = (gameState == 2 ? altMode : gameState) == 6 ? maskFromFlag(isSpriteOnMap(opArgs[0]))
                        : 0;
                break;
            case 137:
                result = findObjectOfType(opArgs[0], opArgs[1], isNonZero(opArgs[2]));
                break;
            case 138:
                result = findNearest(opArgs[0], opArgs[1], opArgs[2]);
                break;
            case 139:
                result = findTarget(opArgs[0], getAttribute(opArgs[0], 4), getAttribute(opArgs[0], 5), opArgs[1], isNonZero(opArgs[2]), true, false);
                break;
            case 140:
                setHitPoints(opArgs[0], opArgs[1]);
                break;
            case 141:
                switch (opArgs[0]) {
                    case 0:
                        // 0 = top, 1 = right, 2 = bottom, 3 = left, as inclusive world coordinates
                        // of the view. Any other value returns 0.
                        result = viewY + viewOffsetY;
                        break;
                    case 1:
                        result = viewX + viewOffsetX + screenWidth - 1;
                        break;
                    case 2:
                        result = viewY + viewOffsetY + screenHeight - 1;
                        break;
                    case 3:
                        result = viewX + viewOffsetX;
                        break;
                }
                break;
            case 142:
                setFocus(opArgs[0]);
                break;
            case 143:
                setSelection(opArgs[0], opArgs[1]);
                break;
            case 144:
                result = addClamped(opArgs[0]);
                break;
            case 145:
                coinCount = opArgs[0];
                break;
            case 146:
                coinCount = 64764;
                break;
            case 147:
                dirty = isNonZero(opArgs[0]);
                break;
            case 148:
                result = blendFactor(opArgs[0]);
                break;
            case 149:
                if (gameState == 6 && focusIndex2 < 0) {
                    centerCameraOn(opArgs[0], true, opArgs[1]);
                }
                break;
            case 150:
                if (gameState == 6) {
                    int flagBits;
                    // True when the collision bits lack 0x80; outside state 6 the result is always
                    // 0.
                    result = maskFromFlag(((flagBits = checkSpriteCollision(opArgs[0], opArgs[1], opArgs[2],
                            isNonZero(opArgs[3]), isNonZero(opArgs[4]), false)) & 0x80) == 0);
                } else {
                    result = 0;
                }
                break;
            case 151:
                incrementLock();
                break;
            case 152:
                decrementLock();
                break;
            case 153:
                result = allocateSlot(opArgs[0], activeSlot3, opArgs[1], opArgs[2], opArgs[3]);
                break;
            case 154:
                freeSlot(opArgs[0]);
                break;
            case 155:
                result = getSlotField(opArgs[0], opArgs[1]);
                break;
            case 156:
                setSlotField(opArgs[0], opArgs[1], opArgs[2]);
                break;
            case 157:
                setMode(opArgs[0], opArgs[1], opArgs[2], opArgs[3]);
                break;
            case 158:
                clearMode();
                break;
            case 159:
                setMarked(opArgs[0], isNonZero(opArgs[1]));
                break;
            case 160:
                queueSlot(opArgs[0], opArgs[1], opArgs[2], opArgs[3], opArgs[4], opArgs[5], opArgs[6], opArgs[7]);
                break;
            case 161:
                addToRing(opArgs[0], opArgs[1], opArgs[2], opArgs[3], opArgs[4], opArgs[5]);
                break;
            case 162:
                removeByType(opArgs[0]);
                break;
            case 163:
                rebuildUnitList();
                break;
            case 164:
                result = findUnit(opArgs[0], opArgs[1]);
                break;
            case 165:
                result = countActive();
                break;
            case 166:
                result = getUnitField(opArgs[0], opArgs[1]);
                break;
            case 167:
                result = maskFromFlag(containsUnit(opArgs[0]));
                break;
            case 168:
                setUnitField(opArgs[0], opArgs[1]);
                break;
            case 169:
                // Seconds are converted to milliseconds.
                setUnitTimer(opArgs[0], opArgs[1] * 1000);
                break;
            case 170:
                updateEntities(opArgs[0]);
                break;
            case 171: {
                char[] chars;
                // A negative text id shows the bare number instead of formatted text.
                if (opArgs[0] >= 0) {
                    clearText();
                    appendText(opArgs[0], false);
                    replaceZeroPadded(0, opArgs[1], 1);
                    chars = getText(-2);
                } else {
                    chars = Integer.toString(opArgs[1]).toCharArray();
                }
                // Opaque ARGB from three byte arguments; for example 255, 128, 0 gives 0xFFFF8000.
                addText(chars, 0, 0xff000000 | (opArgs[2] & 0xff) << 16 | (opArgs[3] & 0xff) << 8
                        | opArgs[4] & 0xff, opArgs[5], opArgs[6]);
                break;
            }
            case 172:
                applyToRegion(opArgs[0], opArgs[1], opArgs[2], opArgs[3], opArgs[4]);
                break;
            case 173:
                applyNumber(opArgs[0], opArgs[1]);
                break;
            case 174:
                resetCoins();
                break;
            case 175:
                resetBonus();
                break;
            case 176:
                if ((gameState == 2 ? altMode : gameState) == 6) {
                    setSceneState(opArgs[0], opArgs[1], opArgs[2]);
                }
                break;
            case 177:
                result = maskFromFlag(
                        (gameState == 2 ? altMode : gameState) == 6 ? isActive()
                                : false);
                break;
            case 178:
                result = tileValueRaw(opArgs[0], opArgs[1], opArgs[2]);
                break;
            case 179:
                result = swapTile(opArgs[0], opArgs[1], opArgs[2], opArgs[3]);
                break;
            case 180:
                result = tileIndex(opArgs[0], opArgs[1], opArgs[2]);
                break;
            case 181:
                markRange(opArgs[0], opArgs[1]);
                break;
            case 182:
                markRegion(opArgs[0], opArgs[1], opArgs[2], opArgs[3], opArgs[4], opArgs[5], opArgs[6]);
                break;
            case 183:
                setCellFlag(opArgs[0], opArgs[1], opArgs[2], opArgs[3], isNonZero(opArgs[4]));
                break;
            case 184:
                setViewRange(opArgs[0], opArgs[1], opArgs[2]);
                break;
            case 186:
                result = entityIds[opArgs[0]];
                break;
            case 187:
                result = readEntityState(opArgs[0], isNonZero(opArgs[1]));
                break;
            case 188:
                setDetailLevel(opArgs[0], opArgs[1]);
                break;
            case 189:
                result = maskFromFlag(tryPlaceSlot(opArgs[0], opArgs[1], opArgs[2]));
                break;
            case 190:
                // Packs two 16-bit values into one int, high half first; for example (3, 7) gives
                // 0x00030007. The entity index is taken relative to entityConstants[46] and must
                // land within the four entries of attackInfo.
                attackInfo[opArgs[0] - entityConstants[46]] = (opArgs[1] & 0xffff) << 16 | opArgs[2] & 0xffff;
                break;
            case 191:
                result = attackInfo[opArgs[0] - entityConstants[46]] >> 16 & 0xffff;
                break;
            case 192:
                result = attackInfo[opArgs[0] - entityConstants[46]] & 0xffff;
                break;
            case 193: {
                // Sorts the indices 0..entityConstants[48]-1, not the entities themselves, in
                // ascending stat order. Equal stats end up with the higher index first. Passes
                // repeat until one makes no swap.
                int[] order = new int[entityConstants[48]];
                for (int idx = 0; idx < order.length; idx++) {
                    order[idx] = idx;
                }
                short slot = opArgs[0];
                int idx;
                do {
                    idx = 0;
                    for (int idx2 = 1; idx2 < order.length; idx2++) {
                        int hVal = getStat(entityIds[order[idx2 - 1]], slot);
                        int oVal = getStat(entityIds[order[idx2]], slot);
                        if (hVal > oVal || hVal == oVal && order[idx2 - 1] < order[idx2]) {
                            int tmp = order[idx2];
                            order[idx2] = order[idx2 - 1];
                            order[idx2 - 1] = tmp;
                            if (idx2 > 1) {
                                idx2--;
                            }
                            idx = 1;
                        }
                    }
                } while (idx != 0);
                // opArgs[1] is a rank in that order and must be below entityConstants[48].
                result = order[opArgs[1]];
                break;
            }
            case 194: {
                int idx;
                do {
                    idx = 0;
                    // Reorders entityIds in place within the block starting at
                    // entityConstants[46], by stat 10 descending. Equal stats go to the lower id
                    // first.
                    for (int idx2 = 1; idx2 < entityConstants[47]; idx2++) {
                        int tmp = idx2 + entityConstants[46];
                        int hVal = getStat(entityIds[tmp - 1], 10);
                        int oVal = getStat(entityIds[tmp], 10);
                        if (hVal < oVal || hVal == oVal && entityIds[tmp - 1] > entityIds[tmp]) {
                            int tmp2 = entityIds[tmp];
                            entityIds[tmp] = entityIds[tmp - 1];
                            entityIds[tmp - 1] = tmp2;
                            if (idx2 > 1) {
                                idx2--;
                            }
                            idx = 1;
                        }
                    }
                } while (idx != 0);
                break;
            }
            case 195:
                // 65535 is returned unless the rule flag is 1 and the slot is outside group 1.
                // Otherwise the last opposing entity at the same position decides, by whether its
                // stat 5 equals 5.
                result = 65535;
                if (entityConstants[56] == 1) {
                    short slot = opArgs[0];
                    // cellCoords packs group << 8 | position, and -1 means an empty cell.
                    int group = cellCoords[slot] >> 8;
                    int pos = cellCoords[slot] & 0xff;
                    if (group != 1) {
                        for (int idx = 0; idx < entityConstants[46]; idx++) {
                            if (cellCoords[idx] != -1) {
                                int group2 = cellCoords[idx] >> 8;
                                if (pos == (cellCoords[idx] & 0xff) && group != group2) {
                                    result = maskFromFlag(getStat(entityIds[idx], 5) == 5);
                                }
                            }
                        }
                    }
                }
                break;
            case 196: {
                int base = opArgs[0] * 3;
                int hVal = getStat(entityIds[opArgs[0]], 11);
                // 32767 marks an unset amount. Either side being unset replaces the entry instead
                // of adding to it. Example: amount 10, add 5, stat 11 = 40 gives [15, 40, 55].
                if (opArgs[1] != 32767 && enemyQueue[base] != 32767) {
                    enemyQueue[base] += opArgs[1];
                    enemyQueue[base + 1] = hVal;
                    enemyQueue[base + 2] = hVal + enemyQueue[base];
                    break;
                }
                enemyQueue[base] = opArgs[1];
                enemyQueue[base + 1] = hVal;
                enemyQueue[base + 2] = hVal;
                break;
            }
            case 197:
                // enemyQueue holds three ints per entity: amount, start value and end value, where
                // end = start + amount.
                for (int idx = 0; idx < enemyQueue.length; idx += 3) {
                    if (enemyQueue[idx] != 0 && enemyQueue[idx] != 32767) {
                        // Integer scaling by opArgs[0]/opArgs[1]; for example 15 * 2 / 3 = 10,
                        // giving end = start + 10. Zero and unset entries are skipped. A zero
                        // divisor throws ArithmeticException.
                        int scaled = enemyQueue[idx] * opArgs[0] / opArgs[1];
                        enemyQueue[idx + 2] = enemyQueue[idx + 1] + scaled;
                        enemyQueue[idx] = scaled;
                    }
                }
                break;
            case 198: {
                refreshMenu();
                short[] arr;
                short slot = (arr = cellData2[opArgs[0]])[14];
                // Each level row in animBankData is five unsigned percentages: hp, mp, speed,
                // range and attack. arr[1] must be at least 13 to give a non-negative offset.
                int idx = (arr[1] - 13) * 5;
                // Current and maximum HP both start at the scaled value; for example base 200 at
                // 150% gives 300.
                arr[12] = arr[13] = (short) (baseHp[slot] * (animBankData[idx] & 0xff) / 100);
                idx++;
                // MP is scaled, then multiplied by 100, so the result must still fit in a short.
                arr[20] = (short) (baseMp[slot] * (animBankData[idx] & 0xff) / 100 * 100);
                idx++;
                arr[16] = (short) (baseSpeed[slot] * (animBankData[idx] & 0xff) / 100);
                idx++;
                arr[17] = (short) (baseRange[slot] * (animBankData[idx] & 0xff) / 100);
                idx++;
                arr[11] = (short) (baseAttack[slot] * (animBankData[idx] & 0xff) / 100);
                // The highest level gets 32767 as its next threshold.
                arr[18] = (short) (slot < levelThresholds.length - 1 ? levelThresholds[slot + 1] : (short) 32767);
                break;
            }
            case 199: {
                int claimed = claimCurrentSlot();
                result = solvePuzzle(opArgs[0], opArgs[1]);
                restoreSlotState(claimed);
                break;
            }
            case 200: {
                int claimed = claimCurrentSlot();
                result = selectItem(opArgs[0], isNonZero(opArgs[1]));
                restoreSlotState(claimed);
                break;
            }
            case 201:
                queueHead = 0;
                queueTail = 0;
                // Resets the command queue to 40 entries and clears stat 8 for the first
                // entityConstants[48] entities.
                commandQueue = new short[40][];
                commandCount = 0;
                panY = 0;
                panX = 0;
                byteBuffer2 = new byte[24];
                for (int idx = 0; idx < entityConstants[48]; idx++) {
                    setStat(entityIds[idx], 8, 0);
                }
                break;
            case 202: {
                short[] arr = new short[4];
                // The copy is needed because opArgs is overwritten by the next opcode, while
                // applyCommand keeps the array it is given.
                System.arraycopy(opArgs, 0, arr, 0, 4);
                applyCommand(arr);
                break;
            }
            case 203:
                if (opArgs[1] == 0) {
                    // Only lanes 0..3 exist. The value is 1224 minus the lane offset; for example
                    // lane 2 gives 1224 - 500 = 724.
                    result = 1224 - laneOffsets[cellCoords[opArgs[0]] & 0xff];
                } else {
                    result = 3302;
                }
                break;
        }
        // The result is written with the issuing slot made active for the store, then whichever
        // slot is active now is put back.
        if ((flags & 0x80) != 0) {
            int curSlot = activeSlot3;
            activeSlot3 = prevSlot;
            storeResult(result);
            activeSlot3 = curSlot;
        }
    }
}
