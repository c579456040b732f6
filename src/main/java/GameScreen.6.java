import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All state is static, so every GameScreen instance shares it.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    
    private static int activeCount = 0;

    private static int bTarget;

    private static short[] spriteFlags;

    private static short[] entityStateTable;

    private static int levelIndex = 0;

    private static int cursorX = 0;

    private static int cursor = 0;

    private static int bonusLevel;

    private static short[] enemyData;

    private static int menuIndex = 0;

    private static int selectedIndex = -1;

    private static int lastKey;

    private static int menuPage = 0;

    private static int cursorX2;

    private static int rowCount = 0;

    private static int modeTicks = 0;

    private static int alphaLevel;

    private static int cameraX4 = 0;

    private static int accumulator = 0;

    private static short[] objectTable;

    private static Image grassImage;

    private static int hitCount = 0;

    private static int[] cloudOffsets;

    private static int frameCounter = 0;

    private static int[] colorPalette2 = new int[] { 2698293, 3156530, 2831909, 5448453 };

    private static int[] colorPalette3 = new int[] { 1579319, 1966636, 1054222, 4857090 };

    private static int[] colors = new int[] { 5662910, 16720978, 1054222, 12469762 };

    private static int[] entityIds = new int[50];

    private static int entityCount = 0;

    private static boolean[] drawnFlags;

    private static int columnCount;

    private static int[] distanceTable = new int[50];

    private static int[] angleBuffer = new int[50];

    private static int[] deadFlags = new int[50];

    private static int[][] entityStateBuffers = new int[4][];

    private static int[] laneDelay = new int[4];

    private static int anchorX;

    private static int[] cellCoords = new int[12];

    private static int[] enemyQueue;

    private static byte[] animBankData;

    private static int lastSlot = -1;

    private static boolean dirtyFlag3;

    private static char[] bannerText;

    private static int bannerWidth;

    private static int bannerLeft;

    private static int bannerTop;

    private static int creditsMax;

    private static int creditsMin;

    private static int[] bannerPixels;

    private static int[] bannerBuffer;

    private static int activeSlot = -1;

    private static int lastTrack = -1;

    /**
     * -1 means no hop is in progress. initAttack then sets 64 or 16.
     */
    private static int attackTimer = -1;

    private static int moveTarget = 0;

    private static int actionCount = 0;

    private static int animPhase = 0;

    private static int offsetY2 = 0;

    private static int hitDx = 0;

    private static int activeSlot2 = 0;

    private static int actionState = -1;

    /**
     * -1 means the current phase has not started its countdown yet.
     */
    private static int actionTimer = -1;

    private static boolean firstRun = false;

    private static long startTime;

    private static boolean paused2;

    private static int delayTicks;

    /**
     * This default matches detail level 4, the default detailLevel.
     */
    private static int frameDelay = 1224;

    private static int detailLevel = 4;

    private static int[] laneOffsets = new int[] { 0, 300, 500, 650 };

    private static boolean paused3 = false;

    private static int pendingCount;

    private static int overlayIndex;

    private static boolean busy = false;

    private static int comboCount = 0;

    private static Image logoImage;

    private static int[] cachedPixels;

    private static int cameraX;

    private static short attributeB;

    private static Image backBuffer;

    private static Graphics screenGraphics;

    private static boolean[] keyDown;

    private static boolean[] enabledFlags2;

    private static boolean[] channelLoaded;

    private static Image titleImage = null;

    private static int[] colorPalette;
    
    private static boolean blinkSuppressed = false;
    
    private static boolean quitRequested;

    private static short[][] cellData2;

    private static DataInputStream dataStream;

    private static boolean canDismiss;

    private static boolean isFinished;

    private static boolean abortRequested;
    
    private static short[][] eventQueue;

    private static short[] entityConstants;

    private static volatile boolean frameReady;

    private static long frameStart;
    
    private static int screenWidth;
    
    private static int screenHeight;

    private static volatile int commandResult;

    private static volatile boolean autoPlay;

    /**
     * -1 means no banner timer is running.
     */
    private static long autoEndTime = -1L;

    private static long lastFrameTime;

    private static void showBanner(int delay) {
        char[] text1 = getText(-2);
        bannerPixels = layoutText(bannerText = formatText(text1, -9852928), '\0', Integer.MAX_VALUE, getFontHeight(0), 0, 0, false);
        // Text narrower than the screen less 10 is drawn still. Wider text scrolls: it starts at
        // bannerLeft and runs down to creditsMin.
        if ((bannerWidth = measureText(0, bannerText, 0, bannerText.length)) < screenWidth - 10) {
            creditsMax = 0;
            creditsMin = 0;
            bannerTop = 0;
            bannerLeft = 0;
            dirtyFlag3 = false;
        } else {
            // For example, screenWidth 240 and bannerWidth 400 give -(-80) + 240 = 320. creditsMin
            // is then 320 - 400 - 240 = -320.
            int offset =
                -(screenWidth - bannerWidth >> 1)
                    + screenWidth;
            bannerLeft = offset;
            creditsMax = offset;
            creditsMin = offset - bannerWidth - screenWidth;
            bannerTop = -1;
            dirtyFlag3 = true;
            lastFrameTime = System.currentTimeMillis();
        }
        bannerBuffer = colorPalette;
        // A delay of zero or less leaves the banner untimed (-1). setMode then switches modes at
        // once instead of waiting in state 10.
        if (delay > 0) {
            autoEndTime = System.currentTimeMillis()
                + delay;
        } else {
            autoEndTime = -1L;
        }
    }

    private static void clearBanner() {
        bannerText = null;
        autoEndTime = -1L;
        bannerBuffer = null;
        bannerPixels = null;
    }

    private static void updateTimers() {
        // Elapsed time since startTime is subtracted, and the result never goes below zero.
        // startTime is reset afterwards, so each call only counts the time since the previous
        // call.
        if ((actionTimer -= divideRounded((int) (System.currentTimeMillis() - startTime), 60, 8)) < 0) {
            actionTimer = 0;
        }
        startTime = System.currentTimeMillis();
    }

    private static void noOp() {}
    
    private static void onIdle(int delta) {
        if (comboCount == 0 || enabledFlags2[3]) {
            if (!enabledFlags2[1]) {
                setWidthScale(tickTween(1));
                setHeightScale(tickTween(2));
                if (autoPlay) {
                    stopTween(1);
                    stopTween(2);
                    if (cloudOffsets != null) {
                        for (int idx = 0; idx < cloudOffsets.length; idx++) {
                            // The low part is 256 + nextRandom(1180); cameraX + nextRandom(2048)
                            // is stored 16 bits higher.
                            cloudOffsets[idx] =
                                ((256 + nextRandom(1180)))
                                    + ((cameraX + nextRandom(2048)
                                        << 16));
                        }
                    }
                    resetKeys();
                }
            }
            if (!enabledFlags2[1] &&
                isFlagSet(8)) {
                stopTween(1);
                stopTween(2);
                if (cloudOffsets != null) {
                    for (int idx = 0; idx < cloudOffsets.length; idx++) {
                        cloudOffsets[idx] =
                            ((256 + nextRandom(1180)))
                                + ((cameraX + nextRandom(2048)
                                    << 16));
                    }
                }
            }
        } else {
            startTween(1, 350, 3072,
                5000, 0, 1, false);
            int width = 900;
            int height = 300;
            // A landscape screen uses smaller tween targets.
            if (screenWidth > screenHeight) {
                width = 600;
                height = 200;
            }
            startTween(2, width, height,
                5000, 0, 1, false);
        }
        updateAllEntities(delta);
        if (activeSlot == -1 && entityConstants[39] == -1 && enabledFlags2[3] && enabledFlags2[1]) {
            actionTimer = -1;
            triggerEffect(7, true, false);
        }
        // An index of -1 means there is no player or target. It stays negative and is not looked
        // up in entityIds.
        int playerIdx;
        if ((playerIdx =
            entityConstants[39]) >= 0) {
            playerIdx = entityIds[playerIdx];
        }
        int targetIdx;
        if ((targetIdx =
            entityConstants[40]
                ) >= 0) {
            targetIdx = entityIds[targetIdx];
        }
        // enemyQueue holds three ints per slot: an active flag, a start value and a target value.
        if (actionTimer >= 0 && (activeSlot == 5 || activeSlot == 9)) {
            for (int slot = 0; slot < enemyQueue.length / 3; slot++) {
                // Progress is 30 - actionTimer, clamped to -1..10, then used as a percentage (step
                // × 10). For example, actionTimer 25 gives step 5 and a lerp at 50. At actionTimer
                // 31 or more, step is -1 and nothing is written yet.
                int step = min(max(
                    30
                    - actionTimer, -1), 10);
                int cur;
                if ((cur = enemyQueue[slot * 3]) != 0) {
                    // When the timer runs out or flag 8 is set, the value jumps straight to its
                    // target. The entry's flag is cleared so this slot is only finished once.
                    if (actionTimer == 0 || (isFlagSet(8))) {
                        step = 10;
                        enemyQueue[slot * 3] = 0;
                    }
                    int id = entityIds[slot];
                    if (step >= 0) {
                        int curVal = enemyQueue[slot * 3 + 2];
                        int maxVal = getStat(id, 12
                            );
                        // The target is clamped to 0..stat 12 before interpolating.
                        if (curVal < 0) {
                            curVal = 0;
                        } else if (curVal > maxVal) {
                            curVal =
                                maxVal;
                        }
                        int newVal = lerp(enemyQueue[slot * 3 + 1],
                            curVal,
                            step * 10);
                        int oldVal = getStat(id, 11);
                        setStat(id, 11, newVal);
                        // The stat went from zero or less to above zero, so the entity counts as
                        // revived. The loop below removes the kind-47 marker whose angleBuffer
                        // entry points back at this slot; that marker is created in state 6 below.
                        if (oldVal <= 0 && newVal > 0 && setStat(id,
                            5, 0)) {
                            refreshEntity2(id);
                            entityConstants[50]++;
                            for (int j = 0; j < angleBuffer.length; j++) {
                                int found;
                                if (angleBuffer[j] == slot && getAttribute(found =
                                    entityIds[j], 0) ==
                                    47) {
                                    releaseEntity(found);
                                    freeObject(found);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        switch (activeSlot) {
            case 0:
                triggerEffect(6, true, false);
                return;
            case 1:
                triggerEffect(8, true, false);
                return;
            case 2:
                {
                    if (attackTimer == -1) {
                        if (!isFlagSet(8)) {
                            paused2 = true;
                            delayTicks = cameraX;
                        }
                        initAttack(playerIdx, targetIdx, true);
                        setStat(playerIdx, 5, 3
                            );
                        refreshEntity2(playerIdx);
                    } else {
                        attackTimer -= 16;
                        // This runs for the eight ticks in which attackTimer goes from 48 down to
                        // -64, so actionCount adds up to about hitDx (8 × hitDx/8). With flag 8
                        // set it is two ticks of hitDx/2.
                        actionCount += moveTarget;
                        offsetY2 += animPhase;
                    }
                    // The hop curve: attackTimer starts at 64 and drops by 16 each tick, so stat 8
                    // gains 64, 48, 32, 16, 0, -16, -32, -48, -64. That sums to zero after nine
                    // calls and lands the entity back at its start height. With flag 8 set the run
                    // is 16, 0, -16.
                    setStat(playerIdx,
                        8, getStat(playerIdx, 8)
                            + attackTimer);
                    // The camera follows only when this hop started without flag 8. delayTicks
                    // holds the camera position to restore when the return hop ends.
                    if (paused2) {
                        setWidthScale(cameraX
                            + (moveTarget >> 1)
                            - (moveTarget >> 3));
                    }
                    if (getStat(playerIdx, 8) <= 0
                        ) {
                        attackTimer = -1;
                        setStat(playerIdx,
                            8, 0);
                        // setMode may defer this change to state 10 while a banner is timed.
                        setMode(activeSlot + 1, true);
                        actionTimer = 0;
                        setStat(
                            playerIdx, 5, 3);
                        refreshEntity2(playerIdx);
                        return;
                    }
                    break;
                }
            case 3:
                if (actionTimer == 0) {
                    triggerEffect(1, true, false);
                    actionTimer = -1;
                    return;
                }
                break;
            case 4:
                {
                    if (attackTimer == -1) {
                        initAttack(playerIdx, targetIdx, false);
                    } else {
                        attackTimer -= 16;
                        actionCount -= moveTarget;
                        offsetY2 -= animPhase;
                    }
                    setStat(playerIdx, 8, getStat(
                        playerIdx, 8)
                        + attackTimer);
                    if (paused2) {
                        setWidthScale(
                            cameraX - (moveTarget >> 1)
                            + (moveTarget >> 3));
                    }
                    if (getStat(playerIdx, 8) <= 0) {
                        setStat(
                            playerIdx, 8, 0);
                        actionCount = 0;
                        offsetY2 = 0;
                        attackTimer = -1;
                        setMode(activeSlot + 1, true);
                        if (paused2) {
                            paused2 = false;
                            setWidthScale(delayTicks);
                            return;
                        }
                    }
                    break;
                }
            case 5:
                // -1 means the wait has not started. It lasts 50 ticks, or 15 when flag 8 is set
                // and the target is absent or not type 5.
                if (actionTimer == -1) {
                    actionTimer = 50;
                    if (isFlagSet(8)) {
                        if (entityConstants[40] == -1) {
                            actionTimer = 15;
                        } else {
                            int type;
                            if (!((type = getStat(targetIdx, 0)) == 5)) {
                                actionTimer = 15;
                            }
                        }
                    }
                }
                --actionTimer;
                if (actionTimer < 0) {
                    triggerEffect(9, true, false);
                    if (activeSlot == 5) {
                        setMode(activeSlot + 1, true);
                        return;
                    }
                    actionTimer = -1;
                    setMode(5, true);
                    return;
                }
                break;
            case 6:
                if (firstRun) {
                    switch (actionState) {
                        case 0:
                            if (actionTimer == -1) {
                                actionTimer = 10;
                            }
                            updateTimers();
                            break;
                        case 1:
                            {
                                if (actionTimer == -1) {
                                    actionTimer = 20;
                                }
                                
                                int flags = getFlagMask(targetIdx);
                                int bit = 2;
                                int bitIdx = 1;
                                // The walk starts at bit 2 (index 1), so bit 0 of the mask is
                                // never visited. bitIdx always matches the bit being tested.
                                while (bit < flags) {
                                    if ((flags & bit) != 0) {
                                        int vel =
                                            getFrameValue(targetIdx,
                                                bitIdx, 4);
                                        int adj =
                                            max(
                                                getFrameValue(
                                                    targetIdx,
                                                    bitIdx,
                                                    5), 1);
                                        int total;
                                        if ((total =
                                            getFrameValue(
                                                targetIdx,
                                                bitIdx, 1)
                                                + getFrameValue(
                                                    targetIdx,
                                                    bitIdx, 3)) + adj < 0) {
                                            // Parts whose position plus size is below zero get a
                                            // faster velocity away from zero. A part at rest gets
                                            // nextRandom(3) - 1 instead.
                                            if (vel < 0) {
                                                vel -= 2;
                                            } else if (vel > 0) {
                                                vel += 2;
                                            } else {
                                                vel = nextRandom(3)
                                                    - 1;
                                            }
                                            setSpriteFrame(
                                                targetIdx,
                                                bitIdx,
                                                vel,
                                                min(
                                                    adj << 1,
                                                    -total));
                                        }
                                    }
                                    bit <<= 1;
                                    bitIdx++;
                                }
                                updateTimers();
                                if (actionTimer == 0) {
                                    actionState = 0;
                                    actionTimer = -1;
                                }
                                break;
                            }
                        case 2:
                            {
                                if (actionTimer == -1) {
                                    actionTimer = 20;
                                }
                                setStat(
                                    targetIdx, 8, getStat(
                                        targetIdx, 8)
                                        + 128);
                                updateTimers();
                                break;
                            }
                        case 3:
                            {
                                if (actionTimer == -1) {
                                    actionTimer = 16;
                                    setStat(targetIdx, 7,
                                        getAttribute(targetIdx,
                                            6)
                                        + (getAttribute(targetIdx,
                                            8) >>
                                            1));
                                    setStat(targetIdx, 8,
                                        getAttribute(targetIdx,
                                            7)
                                        + (getAttribute(targetIdx,
                                            9) >>
                                            1));
                                    buildEntityImage(targetIdx);
                                }
                                int alpha;
                                // 20 × (16 - actionTimer) passes 255 when actionTimer reaches 3.
                                // At that point alpha is pinned to 0 and actionTimer is set to 1,
                                // so the next updateTimers ends the effect.
                                if ((alpha =
                                    255
                                        - 20 * (16 - actionTimer)) < 0) {
                                    alpha = 0;
                                    actionTimer = 1;
                                }
                                // Progress reaches 100 at actionTimer 8 and then holds. For
                                // example, actionTimer 12 gives 4 × 200 / 16 = 50.
                                int progress =
                                    min(
                                        100,
                                        ((16 -
                                            actionTimer) * 200 / 16));
                                moveSprite(
                                    targetIdx,
                                    lerp(
                                        getStat(targetIdx, 7),
                                        screenWidth >> 1,
                                        progress),
                                    lerp(
                                        getStat(targetIdx, 8),
                                        screenHeight >> 1,
                                        progress));
                                drawRotatedZoom(screenWidth,
                                    screenHeight,
                                    256 + 256 * (16 - actionTimer),
                                    50
                                        * (16 - actionTimer)
                                        % 360, alpha);
                                updateTimers();
                                break;
                            }
                        case 4:
                            {
                                if (actionTimer == -1) {
                                    actionTimer = 20;
                                    buildEntityImage(
                                        targetIdx);
                                    moveSprite(
                                        targetIdx,
                                        getAttribute(targetIdx,
                                            6)
                                            + (getAttribute(targetIdx,
                                                8) >> 1),
                                        getAttribute(targetIdx,
                                            7)
                                            + (getAttribute(targetIdx,
                                                9) >> 1));
                                }
                                int fade;
                                // The fade reaches zero together with the timer: at actionTimer 0
                                // it is 255 - 260, clamped to 0.
                                applyAlphaMask(fade = max(
                                    0,
                                    255 - 13 * (20 - actionTimer)));
                                updateTimers();
                                break;
                            }
                        case 5:
                            if (actionTimer == -1) {
                                actionTimer = 12;
                                buildEntityImage(
                                    targetIdx);
                                moveSprite(
                                    targetIdx,
                                    getAttribute(targetIdx,
                                        6)
                                        + (getAttribute(targetIdx,
                                            8) >> 1),
                                    getAttribute(targetIdx,
                                        7)
                                        + (getAttribute(targetIdx,
                                            9) >> 1));
                            }
                            // At actionTimer 0 this is 255 - 264, clamped to 0, so the flash ends
                            // with the timer.
                            applyXorAlpha(16777215,
                                max(0,
                                    255 - 22 * (12 - actionTimer)));
                            updateTimers();
                            break;
                        default:
                            break;
                    }
                    if (isFlagSet(8)) {
                        actionTimer = 0;
                    }
                    if (actionTimer == 0) {
                        setStat(targetIdx, 5,
                            5);
                        refreshEntity2(targetIdx);
                        entityConstants[49]--;
                        selectNextTarget();
                        // The effect is finished: the target is marked done and one fewer remains
                        // in entityConstants[49].
                        firstRun = false;
                        clearSource();
                    }
                } else {
                    selectNextTarget();
                    if (entityConstants[40] >= 0) {
                        targetIdx = entityIds[entityConstants[40]];
                    }
                    if (targetIdx < 0 || getStat(targetIdx, 11) > 0) {
                        entityConstants[40] = (entityConstants[39] = -1);
                        setMode(-1, true);
                    } else {
                        if (isAlive(entityConstants[40])) {
                            firstRun = true;
                            int type;
                            // Type 5 targets skip the animation. A timer of 0 ends the effect on
                            // the next tick.
                            if ((type = getStat(targetIdx,
                                0)) == 5) {
                                actionTimer = 0;
                                actionState = -1;
                            } else {
                                prepareEffect(targetIdx);
                                actionState = nextRandom(6);
                                logoImage = null;
                                cachedPixels = null;
                                actionTimer = -1;
                            }
                            resetText(82);
                            dispatchDraw(0, getStat(
                                targetIdx, 6),
                                1);
                            showBanner(2000);
                        } else {
                            entityConstants[50]--;
                            setStat(
                                targetIdx, 5, 5);
                            refreshEntity2(targetIdx);
                            // isDead is the exact complement of isAlive, so in this branch the
                            // marker object is always created. angleBuffer links it to the slot,
                            // so a later revive can find and remove it.
                            if (isDead(entityConstants[40])) {
                                int index = registerObject(
                                    allocObject(
                                        47,
                                        (short[]) null,
                                        getAttribute(targetIdx, 4),
                                        getAttribute(targetIdx, 5)
                                            - getAttribute(
                                                targetIdx, 9)),
                                    true);
                                angleBuffer[index] =
                                    entityConstants[40];
                                setStat(targetIdx, 14, 0);
                            }
                            resetText(81);
                            dispatchDraw(0, getStat(
                                targetIdx, 6),
                                1);
                            showBanner(2000);
                            selectNextTarget();
                        }
                    }
                }
                // Both counters can reach zero on the same tick. Mode 8 is then set last and wins
                // over mode 7.
                if (entityConstants[49] == 0
                    ) {
                    actionTimer = -1;
                    setMode(7, true);
                }
                if (entityConstants[50] == 0
                    ) {
                    actionTimer = -1;
                    setMode(8, true);
                    return;
                }
                break;
            case 7:
                if (actionTimer == -1) {
                    actionTimer = 0;
                    queueEvent(1
                        );
                }
                // Entities are read from entityIds starting at index entityConstants[46].
                for (int k = 0; k < entityConstants[47]
                    ; k++) {
                    int id;
                    int state;
                    if ((state =
                        getStat(
                            (id =
                                entityIds[k
                                    + entityConstants[46]
                                    ]), 5)) == 0
                        ) {
                        // Only one entity is started per tick, because of the return.
                        setStat(
                            id, 5, 6);
                        refreshEntity2(id);
                        scaleObject(id,
                            -(80 + nextRandom(40)));
                        return;
                    }
                    if (state == 6) {
                        // Each entity slides toward 2688 + k × 160 by a twentieth of the remaining
                        // gap per tick. For example, k 2 gives a base of 3008, and pos 3408 steps
                        // 20 to 3388. Once the gap is under 20 the step is 0, so it stops up to 19
                        // short.
                        int base =
                            2688 + k * 640 / 4;
                        int pos;
                        int step = ((pos =
                            getStat(
                                id, 7)) - base) / 20;
                        if (pos > base) {
                            setStat(id,
                                7, pos - step);
                        }
                    }
                }
                return;
            case 8:
                if (actionTimer == -1) {
                    actionTimer = 0;
                    queueEvent(2
                        );
                }
                // The mode waits here until a command result arrives.
                if (commandResult != 0) {
                    resetKeys();
                    setEventType(2
                        );
                    return;
                }
                break;
            case 9:
                if (actionTimer == -1) {
                    actionTimer = 50;
                    if (isFlagSet(8)) {
                        actionTimer = 10;
                    }
                }
                if (--actionTimer < 0) {
                    actionTimer = 0;
                    queueEvent(3
                        );
                    setEventType(3
                        );
                }
                break;
            case 10:
                setMode(lastTrack, true);
                return;
            default:
                break;
        }
    }

    private static void queueEvent(int state) {
        int slot = 
            findFreeEventSlot();
        eventQueue[slot][1] = (short) state;
        eventQueue[slot][4] = (short) anchorX;
        try {
            // Any exception from spawnSlot is discarded, so queueEvent never throws from it.
            spawnSlot(10, true, slot, true, false);
        } catch (Exception e) {
        }
    }

    private static void selectNextTarget() {
        int found = -1;
        for (int k = 0; k < 
            entityConstants[48]; k++) {
            int id;
            int st;
            int hold;
            // The first entity whose stat 5 is 0 or 2 and whose stat 11 is zero or less becomes
            // the next target. With none, both indices are cleared and the mode is reset.
            if (((st =
                getStat(
                    (id = entityIds[k]), 5)) == 0 || st == 2

                    ) && (hold = getStat(id, 11
                        )) <= 0) {
                found = k;
                break;
            }
        }
        if (found < 0) {
            entityConstants[40] = (entityConstants[39] =
                -1);
            setMode(-1, true);
            return;
        }
        writeVariable(40, found,
            false);
    }

    private static void setMode(int mode, boolean force) {
        // When flag 8 is set the change is never deferred.
        if (isFlagSet(8)) {
            force = false;
        }
        // while a banner is still timed, the mode change waits in state 10
        if (force && autoEndTime > 0L && !autoPlay) {
            // Case 10 in onIdle retries this call on every tick until the banner timer is gone.
            // The else branch always drops the banner.
            lastTrack = mode;
            activeSlot = 10;
        } else {
            activeSlot = mode;
            lastTrack = -1;
            resetKeys();
            clearBanner();
        }
    }

    private static void initAttack(int from, int to, boolean init) {
        if (init) {
            int fromX = getStat(from, 7);
            int toX = getStat(to, 7);
            int fromY = getStat(from
                , 9);
            int toY = getStat(to, 9);
            int factor =
                getFrameValue(from, 0, 2);
            if (isDead(entityConstants[39])) {
                factor = factor * 3 / 2;
            }
            // The landing point stops bulge + 32 short of the target, on the side the attacker
            // comes from. In dead mode the factor is ×1.5; for example, 10 becomes 15.
            int bulge = scaleRatio(true, factor, toY
                );
            int mid;
            if (fromX > toX) {
                mid = toX + (bulge + 32);
            } else {
                mid = toX - (bulge + 32);
            }
            hitDx = mid - fromX;
            activeSlot2 = toY - fromY;
        }
        // Only the initial call resets the accumulated offsets. A call with init false reuses the
        // hitDx and activeSlot2 stored by an earlier initial call and retraces the same path.
        if (init) {
            actionCount = 0;
            offsetY2 = 0;
        }
        // With flag 8 set the move takes two steps of half the distance; otherwise it takes eight
        // steps of an eighth. Integer division can leave the end point a few units short.
        if (isFlagSet(8)) {
            moveTarget = hitDx / 2;
            animPhase = activeSlot2
                / 2;
            attackTimer = 16;
        } else {
            moveTarget = hitDx / 8;
            animPhase = activeSlot2
                / 8;
            attackTimer = 64;
        }
    }

    private static void setEventType(int type) {
        eventQueue[anchorX][0] = (short) type;
    }

    private static boolean isDead(int index) {
        // An index at or beyond entityConstants[46] counts as dead; isAlive is its exact
        // complement.
        if (index >= entityConstants[46]
            ) {
            return true;
        }
        return false;
    }

    private static boolean isAlive(int index) {
        if (index < entityConstants[46]
            ) {
            return true;
        }
        return false;
    }

    private static void setDetailLevel(int mode, int slot) {
        // Modes outside 1..4 keep the previous frameDelay. All placements are reset to -1 (empty),
        // so every slot must be placed again.
        detailLevel = mode;
        switch (mode) {
            case 1:
                frameDelay = 824;
                break;
            case 2:
                frameDelay = 874;
                break;
            case 3:
                frameDelay = 1024;
                break;
            case 4:
                frameDelay = 1224;
                break;
            default:
                break;
        }
        for (int i = 0; i < cellCoords.length; i++) {
            cellCoords[i] = -1;
        }
        writeVariable(56, slot - 1,
            true);
    }

    private static boolean tryPlaceSlot(int slot, int lane, int kind) {
        // The code packs kind above lane. For example, kind 1 on lane 2 gives 258. lane indexes
        // laneOffsets, so it must be 0..3. A slot is placed only when no other slot holds the same
        // code.
        int code = (kind << 8) + lane;
        boolean free = true;
        for (int j = 0; j < cellCoords.length; j++) {
            if (j != slot &&
                cellCoords[j] == code) {
                free = false;
                break;
            }
        }
        if (free) {
            cellCoords[slot] = code;
            setStat(entityIds[slot],
                8, 0);
            // Kind 2 uses a fixed spot: x 3302, with y measured from 1224, which is the detail-4
            // frameDelay.
            if (kind == 2) {
                setStat(
                    entityIds[slot], 7, 3302);
                setStat(
                    entityIds[slot], 9, 1224
                        - laneOffsets[lane]);
            } else {
                // Example for detailLevel 4, kind 0, lane 1: x = 3072 - 238 - 30 × 2 = 2774, and y
                // = 1224 - 300 × 4 / 4 = 924.
                int cols = detailLevel == 4 ? 238 : 260;
                setStat(
                    entityIds[slot], 7, 3072 - cols
                        + kind * 150
                        + (kind == 0 ? -30 * (
                            detailLevel - lane - 1) : 0));
                setStat(
                    entityIds[slot], 9, frameDelay - laneOffsets[lane]
                        * detailLevel / 4);
            }
        }
        return free;
    }

    private static int solvePuzzle(int count, int pattern) {
        // Pattern 0 needs no placement and returns a single bit at position count.
        if (pattern == 0) {
            return 1 << count;
        }
        // This holds twelve marks. The loop below reads marks up to entityConstants[48], so that
        // count must not exceed twelve.
        byte[] marks =
            new byte[14 - 1
                - 1];
        int[] sizes = null;
        int[] offsets = null;
        // Only patterns 1 to 10 fill sizes and offsets. offsets holds one pair per piece. Size 1
        // pieces become kind 69 and size 2 pieces kind 70. ids has four entries, so a pattern
        // lists at most four pieces.
        switch (pattern) {
            case 1:
                sizes =
                    new int[]{
                            2, 1};
                offsets =
                    new int[]{
                            0, 0, 0, 1};
                break;
            case 2:
                sizes =
                    new int[]{
                            2, 2};
                offsets =
                    new int[]{
                            0, 0, 0, 1};
                break;
            case 3:
                sizes =
                    new int[]{
                            1, 1, 2};
                offsets =
                    new int[]{
                            -1, -1, 0, -1,
                            0, 0};
                break;
            case 4:
                sizes =
                    new int[]{
                            2, 2, 1};
                offsets =
                    new int[]{
                            -1, 0, 0, 0, 0,
                            1};
                break;
            case 5:
                sizes =
                    new int[]{
                            1, 2, 2, 1};
                offsets =
                    new int[]{
                            0, -1, 0, 0, 0,
                            1, 0, 2};
                break;
            case 6:
                sizes =
                    new int[]{
                            2, 1, 1, 1};
                offsets =
                    new int[]{
                            0, 0, 1, 0, 0,
                            1, 1, 1};
                break;
            case 7:
                sizes =
                    new int[]{
                            2, 2, 2};
                offsets =
                    new int[]{
                            -1, 0, 0, 0, 0,
                            1};
                break;
            case 8:
                sizes =
                    new int[]{
                            2, 2, 1, 1};
                offsets =
                    new int[]{
                            0, 0, 1, 0, 0,
                            1, 1, 1};
                break;
            case 9:
                sizes =
                    new int[]{
                            2, 2, 2, 1};
                offsets =
                    new int[]{
                            0, 0, 1, 0, 0,
                            1, 1, 1};
                break;
            case 10:
                sizes =
                    new int[]{
                            2, 2, 2, 2};
                offsets =
                    new int[]{
                            0, 0, 1, 0, 0,
                            1, 1, 1};
                break;
            default:
                break;
        }
        int[] ids = new int[4];
        for (int k = 0; k < sizes.length; k++) {
            ids[k] = -1;
            if (sizes[k] > 0) {
                int kind;
                ids[k] =
                    registerObject(
                        allocObject(
                            (kind = sizes[k] == 1 ? 69 : 70),
                            (short[]) null, -100, -100),
                        true);
            }
        }
        // try all four orientations and keep the best scoring one
        int bestLen = 1;
        int bestOrient = 0;
        overlayIndex = 0;
        while (overlayIndex < 4) {
            int len = scoreMoves(count,
                offsets, sizes, ids, marks);
            if (bestLen < len) {
                bestOrient = 
                    overlayIndex;
                bestLen = len;
            }
            overlayIndex++;
        }
        overlayIndex = bestOrient;
        int lastOrient = -1;
        int timeout = 50;
        // Only when the player index is at or beyond entityConstants[46] does the user get to
        // rotate the overlay interactively. Otherwise the best-scoring orientation is applied
        // directly.
        if (isDead(entityConstants[39]
            )) {
            canDismiss = true;
            resetKeys();
            isFinished = false;
            abortRequested = false;
            paused3 = true;
            resetAndSetup(80, -1);
            blinkSuppressed = true;
            quitRequested = false;
            while (!isFinished) {
                frameStart = System.currentTimeMillis();
                frameReady = false;
                setMarked(timeout);
                renderFrame2();
                timeout =
                    getText2();
                int cmd = commandResult;
                resetKeys();
                // The overlay is rescored only after the orientation changes, not on every frame.
                if (lastOrient != overlayIndex
                    ) {
                    scoreMoves(count,
                        offsets, sizes, ids, marks);
                    lastOrient =
                        overlayIndex;
                }
                switch (cmd) {
                    case 2:
                        // + binds tighter than &, so this is (overlayIndex + 1) & 3. The case
                        // below adds 3, which turns left with wraparound; for example, 0 becomes
                        // 3.
                        overlayIndex = overlayIndex
                            + 1 & 3;
                        break;
                    case 4:
                        overlayIndex = overlayIndex
                            + 3 & 3;
                        break;
                    case 9:
                        isFinished = true;
                        abortRequested = false;
                        break;
                    case 10:
                        isFinished = true;
                        abortRequested = true;
                        quitRequested = true;
                        break;
                    case 11:
                        isFinished = true;
                        abortRequested = true;
                        break;
                    default:
                        break;
                }
                advanceTimer(-1);
            }
            resetKeys();
            paused3 = false;
            frameStart = System.currentTimeMillis();
            canDismiss = false;
            clearBanner();
        } else {
            scoreMoves(count, offsets,
                sizes, ids, marks);
        }
        // The temporary pieces are released and their cellData2 entries dropped before the marks
        // are read.
        for (int k = 0; k < sizes.length; k++) {
            if (ids[k] >= 0) {
                int ent;
                int ent2 = ent = entityIds[ids[k]];
                cellData2[ent2] = null;
                releaseEntity(ent);
            }
        }
        // Each entity with a positive mark uses one bit, starting at bit 12, but only a mark of 1
        // sets it. For example, marks 1, 2, 1 set bits 12 and 14, which adds 4096 + 16384.
        // pendingCount is ORed into and never cleared here, so earlier bits remain.
        int bit = 12;
        for (int n = 0; n < entityConstants[48]
            ; n++) {
            if (marks[n] > 0) {
                if (marks[n] == 1) {
                    pendingCount |= 1 << bit;
                }
                bit++;
            }
        }
        blinkSuppressed = false;
        // The flag is cleared before returning, so the next call does not start with it set. The
        // results are -2 for quit, -1 for abort, and otherwise the accumulated pendingCount.
        if (quitRequested) {
            quitRequested = false;
            return -2;
        }
        if (abortRequested) {
            return -1;
        }
        return pendingCount;
    }
}
