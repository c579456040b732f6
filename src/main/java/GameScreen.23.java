import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int anchorX;
    private static int anchorY;
    private static short[] spriteData;
    private static short[] tileFlags;
    private static short[] spriteFlags;
    private static int modeIndex;
    private static int pendingIndex = -1;
    private static int widthScale;
    private static int heightScale;
    private static int stageIndex;
    private static Image backdropImage;
    private static Image boardImage;
    private static Image grassImage;
    private static Image cloudImage;
    private static int hitCount;
    private static int[] cloudOffsets;
    private static int frameCounter = 0;
    private static int[] backgroundColors = {1579319, 1966636, 1054222, 4857090};
    private static int[] entityIds = new int[50];
    private static int spawnCounter = 0;
    private static int[] drawOrder;
    private static boolean[] drawnFlags;
    private static int columnCount;
    private static int itemCount;
    private static int[] attackInfo = new int[4];
    private static int[] distanceTable = new int[50];
    private static int[] entityOwnerA = new int[50];
    private static int[] angleBuffer = new int[50];
    private static int[] entityOwnerB = new int[50];
    private static boolean[] enabledFlags = new boolean[50];
    private static int[][] slotPaths = new int[4][];
    private static int[] slotTimers = new int[4];
    private static int activeCount;
    private static int[] slotStates = new int[4];
    private static int selectedIndex;
    private static int[] cellCoords = new int[12];
    private static int[] enemyQueue;
    private static int focusSlot = -1;
    private static int activeScreen = -1;
    private static int[] nextSlots = new int[4];
    private static int queueLength;
    private static boolean paused = false;
    private static boolean confirmMode = false;
    private static long autoEndTime = -1L;
    private static char[] inputBuffer;
    private static int phase;
    private static int progressBase;
    private static int progress;
    private static int activeSlot = -1;
    private static int selectedItem = -1;
    private static int hoverItem = -1;
    private static boolean layoutDirty;
    private static int tickCount;
    private static int scrollLimit = 1224;
    private static int scrollStep = 4;
    private static int scrollOffset;
    private static char[] arrowGlyphs = {'\u00a6', '\u00ab', '\u00a7', '\u00aa'};
    private static boolean busy = false;
    private static int comboCount = 0;
    private static boolean highlightOn = false;
    private static byte[] configBuffer;
    private static int[] layerOffsets;
    private static int cameraX;
    private static int cameraY;
    private static int[] layerTileOffsets;
    private static int[] heightValues;
    private static int midX;
    private static int midY;
    private static int baseLength;
    private static int lastCameraX;
    private static short lastVariable;
    private static boolean[] enabledFlags2;
    private static Image titleImage = null;
    private static Image backgroundImage2 = null;
    private static Image[] logoImages = null;
    private static Image[] logoImagesAlt = null;
    private static Image[] splashImages = null;
    private static Image fontSprite = null;
    private static Image fontSpriteAlt = null;
    private static long lastDrawTime = 0L;
    private static int clipWidthCache = 0;
    private static int actionPending = -1;
    private static boolean leftPressed = false;
    private static boolean rightPressed = false;
    private static boolean fireRequested = false;
    private static boolean backRequested = false;
    private static int panelWidth;
    private static int panelHeight;
    private static int panelCenter;
    private static int panelY;
    private static boolean canScroll = true;
    private static long pauseStartTime = 0L;
    private static boolean blinkSuppressed = false;
    private static boolean blinkState = false;
    private static long lastBlinkTime = System.currentTimeMillis();
    private static boolean showLayout = false;
    private static boolean frameReady;
    private static Image backBuffer2;
    private static int cameraX3;
    private static int cameraY2;
    private static int drawMode;
    private static char[][] textLines2;
    private static int textLineIndex;
    private static int initialSelection;
    private static short[] entityConstants;
    private static int clipX;
    private static int clipY;
    private static int clipWidth2;
    private static int clipHeight2;
    private static boolean[] clipSlotUsed;
    private static int[] colorBuffer;
    private static GameScreen instance;
    private static Display display;
    private static volatile int gameState;
    private static int previousState;
    private static int requestedState;
    private static boolean exitRequested;
    private static volatile boolean overlayActive;
    private static long lastSlowFrame;
    private static int minSleep;
    private static long frameStart;
    private static long elapsedTotalA;
    private static long elapsedMillis;
    private static volatile boolean renderIdle;
    private static volatile boolean renderBusy;
    private static Graphics canvasGraphics;
    private static int screenWidth;
    private static int screenHeight;
    private static Graphics graphics;
    private static Image overlayImage;
    private static boolean loading;
    private static int overlayX;
    private static int leftX;
    private static volatile int rawKeyCode;
    private static volatile int commandResult;
    private static volatile int lastKeyCode;
    private static volatile int currentAction;
    private static volatile boolean autoPlay;
    private static boolean hasSave;
    private static int sleepScale;

    private static void updateState() {
        int n4;
        // A negative requestedState means no change is pending. It is reset to -1 below so a
        // request is applied only once.
        if (requestedState >= 0) {
            previousState = GameScreen.gameState;
            GameScreen.gameState = requestedState;
            requestedState = -1;
            // Side effects run only on a real change, so requesting the current state again does
            // nothing.
            if (previousState != GameScreen.gameState) {
                writeVariable(31, GameScreen.gameState, false);
                frameReady = true;
                switch (GameScreen.gameState) {
                    case 6:
                        if (previousState == 7) {
                            setPhase(100);
                            setProgress(5);
                            resetAll();
                            setProgress(25);
                            setProgress(60);
                            addProgress(10);
                            setProgress(98);
                            setProgress(100);
                            throttle(150);
                            setPhase(-1);
                            break;
                        }
                        break;
                    case 7:
                        // The paused flag stops this reload from running again until something
                        // clears the flag.
                        if (!paused) {
                            paused = true;
                            setPhase(100);
                            setProgress(20);
                            autoEndTime = -1L;
                            releaseImages();
                            setProgress(23);
                            selectedIndex = initialSelection;
                            cameraY2 = 0;
                            cameraX3 = 0;
                            setProgress(27);
                            resetLayout();
                            setProgress(35);
                            focusSlot = -1;
                            activeScreen = -1;
                            for (n4 = 0; n4 < nextSlots.length; ++n4) {
                                nextSlots[n4] = -1;
                            }
                            frameCounter = readVariable(32);
                            short backdropIndex;
                            if ((backdropIndex = readVariable(33)) >= 0) {
                                GameScreen.backdropImage = loadImage("/b.bin", backdropIndex, 0, 0);
                            }
                            short boardIndex;
                            if ((boardIndex = readVariable(34)) >= 0) {
                                GameScreen.boardImage = loadImage("/b.bin", boardIndex, 0, 0);
                            }
                            short grassIndex;
                            if ((grassIndex = readVariable(35)) >= 0) {
                                grassImage = loadImage("/b.bin", grassIndex, 0, 0);
                            }
                            final short cloudIndex = readVariable(36);
                            hitCount = 0;
                            if (cloudIndex >= 0) {
                                cloudImage = loadImage("/b.bin", cloudIndex, 0, 0);
                            }
                            setProgress(45);
                            // For example, a screen 240 wide gives 320.
                            baseLength = 4 * screenWidth / 3;
                            lastCameraX = -1;
                            layerOffsets = new int[] {4096, 2048, 1536, 256, 128};
                            configBuffer = new byte[] {1, 2, 3, 4, 5};
                            cameraX = 0;
                            cameraY = 0;
                            layerTileOffsets = new int[layerOffsets.length];
                            heightValues = new int[layerOffsets.length];
                            midX = screenWidth >> 1;
                            midY = screenHeight >> 2;
                            setProgress(55);
                            if (grassImage != null) {
                                cloudOffsets = new int[screenWidth >> 3];
                                for (n4 = 0; n4 < cloudOffsets.length; ++n4) {
                                    cloudOffsets[n4] = 256 + nextRandom(1180);
                                    // The shift binds looser than the addition, so the whole sum
                                    // of cameraX and the scaled random value moves into the upper
                                    // 16 bits. The lower 16 bits keep the value set on the line
                                    // above.
                                    cloudOffsets[n4] += cameraX + scaleRatio(true, nextRandom(screenWidth << 1), cloudOffsets[n4]) << 16;
                                }
                            }
                            startTween(1, 350, 3072, 5000, 0, 1, false);
                            int layoutW = 900;
                            int layoutH = 300;
                            // Landscape screens use the smaller layout size.
                            if (screenWidth > screenHeight) {
                                layoutW = 600;
                                layoutH = 200;
                            }
                            startTween(2, layoutW, layoutH, 5000, 0, 1, false);
                            setWidthScale(350);
                            setHeightScale(layoutW);
                            // This replaces the quarter-height value set above. For example, a
                            // screen 320 high gives 40.
                            midY = screenHeight >> 3;
                            drawnFlags = new boolean[entityIds.length];
                            setProgress(60);
                            columnCount = allocateBuffer(entityConstants[57] = (short)allocObject(68, (short[]) null, -100, -100), true);
                            itemCount = allocateBuffer(entityConstants[58] = (short)allocObject(69, (short[]) null, -100, -100), true);
                            setProgress(70);
                            final int entityTotal;
                            // The queue holds three ints per entity.
                            enemyQueue = new int[(entityTotal = entityConstants[49] + entityConstants[50]) * 3];
                            drawOrder = new int[entityTotal];
                            for (n4 = 0; n4 < entityTotal; ++n4) {
                                // The draw order starts out as the identity order.
                                drawOrder[n4] = n4;
                            }
                            // -1 marks an empty entry in these per-slot tables.
                            for (n4 = 0; n4 < distanceTable.length; ++n4) {
                                distanceTable[n4] = -1;
                            }
                            for (n4 = 0; n4 < enabledFlags.length; ++n4) {
                                enabledFlags[n4] = false;
                            }
                            for (n4 = 0; n4 < entityOwnerA.length; ++n4) {
                                entityOwnerA[n4] = -1;
                            }
                            for (n4 = 0; n4 < angleBuffer.length; ++n4) {
                                angleBuffer[n4] = -1;
                            }
                            activeCount = 0;
                            // Swap neighbouring cells until they are ordered; restarts from the beginning after each swap
                            for (n4 = 0; n4 < entityConstants[46] - 1; ++n4) {
                                final int startA = entityIds[n4];
                                final int startB = entityIds[n4 + 1];
                                // Each cell packs its column above bit 8 and its row in the low 8
                                // bits. For example, 0x0302 is column 3, row 2.
                                final int colA = cellCoords[n4] >> 8;
                                final int rowA = cellCoords[n4] & 0xFF;
                                final int colB = cellCoords[n4 + 1] >> 8;
                                final int rowB = cellCoords[n4 + 1] & 0xFF;
                                // A pair swaps places when the lower id sits in a later cell,
                                // taking columns first and then rows within a column.
                                if (startA < startB && (colA == colB && rowA > rowB || colA > colB)) {
                                    // Both cells are cleared before either is placed again, so
                                    // each one can take the other's position.
                                    cellCoords[n4] = -1;
                                    cellCoords[n4 + 1] = -1;
                                    tryPlaceSlot(n4, rowB, colB);
                                    tryPlaceSlot(n4 + 1, rowA, colA);
                                    n4 = -1;
                                }
                            }
                            for (n4 = entityConstants[46]; n4 < entityConstants[48]; ++n4) {
                                // The remaining entities go into column 2, one row per entity,
                                // shifted down by one when entityConstants[47] is 2. For example,
                                // with [46] at 3, entity 4 gets row 1, or row 2 when shifted.
                                tryPlaceSlot(n4, n4 - entityConstants[46] + ((entityConstants[47] == 2) ? 1 : 0), 2);
                                final int entityId;
                                if (getStat(entityId = entityIds[n4], 11) <= 0) {
                                    final int slotIndex = allocateBuffer(allocObject(47, (short[]) null, getAttribute(entityId, 4), getAttribute(entityId, 5) - getAttribute(entityId, 9)), true);
                                    // This links the new object's slot back to the entity index
                                    // that made it.
                                    angleBuffer[slotIndex] = n4;
                                    // This lowers the count after enemyQueue and drawOrder were
                                    // already sized from the larger total, so those arrays stay
                                    // big enough.
                                    entityConstants[50]--;
                                }
                            }
                            setProgress(77);
                            entityConstants[43] = -1;
                            entityConstants[42] = -1;
                            entityConstants[40] = -1;
                            entityConstants[39] = -1;
                            activeSlot = -1;
                            attackInfo = new int[4];
                            setProgress(97);
                            setProgress(100);
                            setPhase(-1);
                            throttle(150);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private static void markFrameStart() {
        frameStart = System.currentTimeMillis();
    }

    private static int advanceTimer(int dt) {
        if (dt == -1) {
            // Passing -1 measures the time since markFrameStart.
            dt = (int)(System.currentTimeMillis() - frameStart);
        }
        if (dt > 1900) {
            // A frame longer than 1.9 s records its start time.
            lastSlowFrame = frameStart;
        }
        // The totals take the real elapsed time before a pause clamps the returned step to 50 ms.
        elapsedMillis += (long) dt;
        elapsedTotalA += (long) dt;
        if (handlePause()) {
            dt = 50;
        }
        return dt;
    }

    // Sleeps for the scaled frame time and recalibrates the scale from the measured sleep
    private static int throttle(int frameMillis) {
        final long startTime = System.currentTimeMillis();
        // sleepScale is a fixed-point factor where 1024 means 1.0. For example, frameMillis 150 at
        // scale 1024 sleeps 151 ms, and at scale 512 it sleeps 76 ms.
        final int sleepMillis = (frameMillis * sleepScale >> 10) + 1;
        try {
            Thread.sleep(sleepMillis);
        }
        catch (Exception ex) {}
        int slept;
        if ((slept = (int)(System.currentTimeMillis() - startTime)) > 0) {
            if (sleepMillis > minSleep && slept > minSleep << 1) {
                // The new scale is the ratio of requested to measured sleep, replacing the old one
                // rather than compounding it. For example, asking for 151 ms and sleeping 302 ms
                // gives 512. Short sleeps near minSleep are too coarse to measure, so they leave
                // the scale alone.
                sleepScale = sleepMillis * 1024 / slept;
            }
        }
        else {
            // If the clock has not advanced, the requested time is reported so callers never get
            // zero or a negative value.
            slept = sleepMillis;
        }
        return slept;
    }

    private static void showOverlay(int frameMillis) {
        GameScreen.overlayActive = true;
        // While loading, the overlay flag is set but nothing is drawn or slept.
        if (loading) {
            return;
        }
        if (frameMillis == -1) {
            overlayImage = null;
            return;
        }
        // Only value 2 selects the back buffer. Any other value leaves no overlay image, so
        // nothing extra is drawn.
        overlayImage = ((frameMillis == 2) ? backBuffer2 : null);
        if (GameScreen.overlayImage != null) {
            renderFrame2();
        }
        // With a frame time of 1 this sleeps only briefly, and the sleep scale may be
        // recalibrated.
        GameScreen.throttle(1);
    }

    private static void renderFrame2() {
        // This stops a second render from starting while one is in progress, and it skips the
        // flush as well.
        if (renderBusy) {
            return;
        }
        renderIdle = false;
        final Graphics graphicsTarget = graphics;
        if (!renderIdle) {
            renderBusy = true;
            canvasGraphics = graphicsTarget;
            if (actionPending != -1) {
                final Graphics g = graphicsTarget;
                long dt;
                // If the clock has not moved forward, only the reference time is reset and nothing
                // is drawn this call.
                if ((dt = System.currentTimeMillis() - lastDrawTime) <= 0L) {
                    lastDrawTime = System.currentTimeMillis();
                }
                else {
                    // Raising dt to at least 51 keeps (dt - 50) positive, so the animation indices
                    // below are never negative. lastDrawTime is not updated here, so dt keeps
                    // growing from the last reset.
                    if (dt <= 50L) {
                        dt = 51L;
                    }
                    // Actions 1 to 5 widen the clip to the full screen and clear it. The cleared
                    // width is kept so that pointerPressed can split taps into left and right
                    // halves.
                    if (actionPending > 0 && actionPending <= 5) {
                        if (g.getClipWidth() < screenWidth || g.getClipHeight() < screenHeight) {
                            g.setClip(0, 0, screenWidth, screenHeight);
                        }
                        // setColor ignores the top byte, so this fills with black.
                        g.setColor(-16777216);
                        g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
                        clipWidthCache = g.getClipWidth();
                    }
                    int originX = 0;
                    int originY = 0;
                    if (backgroundImage2 != null) {
                        // These coordinates center the background image, or stay at 0,0 when there
                        // is none.
                        originX = g.getClipWidth() / 2 - backgroundImage2.getWidth() / 2;
                        originY = g.getClipHeight() / 2 - backgroundImage2.getHeight() / 2;
                    }
                    switch (actionPending) {
                        case 1: {
                            // The three stacked images appear only while no exit has been
                            // requested. The title is always drawn at the bottom.
                            if (!exitRequested) {
                                g.drawImage(fontSprite, g.getClipWidth() / 2 - fontSprite.getWidth() / 2, 0, 0);
                                g.drawImage(fontSpriteAlt, g.getClipWidth() / 2 - fontSpriteAlt.getWidth() / 2, fontSprite.getHeight() - fontSpriteAlt.getHeight(), 0);
                                g.drawImage(logoImages[0], g.getClipWidth() / 2 - logoImages[0].getWidth() / 2, fontSprite.getHeight() + fontSpriteAlt.getHeight(), 0);
                            }
                            g.drawImage(titleImage, g.getClipWidth() / 2 - titleImage.getWidth() / 2, g.getClipHeight() - titleImage.getHeight(), 0);
                            break;
                        }
                        case 4: {
                            final int g2 = originY + 72;
                            g.drawImage(backgroundImage2, originX, originY, 0);
                            // The three frames run one step apart and advance every 50 ms. For
                            // example, dt 51 picks frames 0, 1, 2 and dt 120 picks 1, 2, 0.
                            g.drawImage(logoImagesAlt[(int)((dt - 50L) / 50L % 3L)], originX + 10, g2, 0);
                            g.drawImage(logoImagesAlt[(int)(dt / 50L % 3L)], originX + 62, g2, 0);
                            g.drawImage(logoImagesAlt[(int)((dt + 50L) / 50L % 3L)], originX + 114, g2, 0);
                            break;
                        }
                        case 3: {
                            g.drawImage(backgroundImage2, originX, originY, 0);
                            g.drawImage(logoImages[0], originX + 11, g.getClipHeight() / 2 - logoImages[0].getHeight() / 2, 0);
                            g.drawImage(logoImages[1], originX + 63, g.getClipHeight() / 2 - logoImages[1].getHeight() / 2, 0);
                            g.drawImage(logoImages[2], originX + 115, g.getClipHeight() / 2 - logoImages[2].getHeight() / 2, 0);
                            break;
                        }
                        case 5: {
                            g.drawImage(backgroundImage2, originX, originY, 0);
                            g.drawImage(splashImages[2], originX + 10, g.getClipHeight() / 2 - splashImages[2].getHeight() / 2, 0);
                            g.drawImage(splashImages[1], originX + 63, g.getClipHeight() / 2 - splashImages[1].getHeight() / 2, 0);
                            g.drawImage(splashImages[0], originX + 114, g.getClipHeight() / 2 - splashImages[0].getHeight() / 2, 0);
                            break;
                        }
                    }
                }
                canvasGraphics = null;
                renderBusy = false;
            }
            else {
                final Graphics g = graphicsTarget;
                // The caller's clip is saved before it is widened to the full screen.
                clipX = graphicsTarget.getClipX();
                clipY = g.getClipY();
                clipWidth2 = g.getClipWidth();
                clipHeight2 = g.getClipHeight();
                setClipRectSaved(graphicsTarget, 0, 0, screenWidth, screenHeight);
                // This assumes clipSlotUsed holds at least 10 entries, and it frees them all every
                // frame.
                for (int n = 0; n < 10; ++n) {
                    clipSlotUsed[n] = false;
                }
                if (overlayImage != null) {
                    // Anchor 20 is TOP | LEFT.
                    canvasGraphics.drawImage(overlayImage, overlayX, leftX, 20);
                }
                else {
                    paintState();
                    if (GameScreen.gameState == 2) {
                        switch (drawMode) {
                            case 0: {
                                paintList();
                                break;
                            }
                            case 1: {
                                paintMenu();
                                break;
                            }
                            case 2: {
                                final Graphics gfx;
                                setClipRectSaved(gfx = canvasGraphics, 0, 0, screenWidth, screenHeight);
                                if (showLayout) {
                                    paintLayout(gfx);
                                }
                                layoutPanel(3);
                                updateTitleScroll();
                                fillPanel(gfx, 0, 3, panelCenter, panelY, panelWidth, panelHeight);
                                drawComparison(1, -1, 2, -1);
                                final long currentTimeMillis;
                                // Comparing 250 ms buckets toggles the blink at most once per
                                // call, when a bucket boundary is crossed.
                                if ((currentTimeMillis = System.currentTimeMillis()) / 250L != lastBlinkTime / 250L) {
                                    blinkState = !blinkState;
                                }
                                lastBlinkTime = currentTimeMillis;
                                final char[] textChars = textLines2[0];
                                int nextIndex;
                                final boolean atEnd;
                                // nextIndex is kept within the text length, and atEnd is true when
                                // textLineIndex is already the last character.
                                if (atEnd = ((nextIndex = textLineIndex + 1) == textChars.length)) {
                                    --nextIndex;
                                }
                                // The width is measured up to the cursor character, so the
                                // centered text does not shift while the cursor blinks.
                                final int textWidth = measureText(0, textChars, 0, nextIndex);
                                colorBuffer[0] = -13312;
                                // The cursor character blinks unless the text is fully shown
                                drawText(0, textChars, 0, (!blinkState && !atEnd) ? (nextIndex - 1) : nextIndex, panelCenter + (panelWidth - textWidth) / 2, panelY + (panelHeight - getFontHeight(0)) / 2);
                                break;
                            }
                        }
                    }
                }
                canvasGraphics = null;
                renderBusy = false;
            }
        }
        ((GameCanvas)GameScreen.instance).flushGraphics();
        renderIdle = true;
    }

    public final void sizeChanged(final int n, final int n2) {
        // A zero width or height is ignored, so the canvas is never laid out at zero size.
        if (n == 0 || n2 == 0) {
            return;
        }
        updateCanvasSize();
        handleCommand(6);
    }

    public final void keyPressed(final int n) {
        autoPlay = true;
        lastKeyCode = n;
        rawKeyCode = n;
        // Codes 49 to 57 are the digit keys 1 to 9, 42 is star and 35 is pound. The digits map to
        // the same results as the matching game actions below.
        switch (n) {
            case 49: {
                commandResult = 5;
                break;
            }
            case 50: {
                commandResult = 1;
                break;
            }
            case 51: {
                commandResult = 6;
                break;
            }
            case 52: {
                commandResult = 4;
                break;
            }
            case 53: {
                commandResult = 9;
                break;
            }
            case 54: {
                commandResult = 2;
                break;
            }
            case 55: {
                commandResult = 7;
                break;
            }
            case 56: {
                commandResult = 3;
                break;
            }
            case 57: {
                commandResult = 8;
                break;
            }
            case 42: {
                commandResult = 12;
                break;
            }
            case 35: {
                commandResult = 13;
                break;
            }
            case -6: {
                commandResult = 10;
                break;
            }
            case -7: {
                commandResult = 11;
                break;
            }
            default: {
                try {
                    // The game actions FIRE, UP, DOWN, LEFT and RIGHT map to the same results as
                    // keys 5, 2, 8, 4 and 6.
                    switch (((Canvas)GameScreen.instance).getGameAction(n)) {
                        case 8: {
                            commandResult = 9;
                            break;
                        }
                        case 1: {
                            commandResult = 1;
                            break;
                        }
                        case 6: {
                            commandResult = 3;
                            break;
                        }
                        case 2: {
                            commandResult = 4;
                            break;
                        }
                        case 5: {
                            commandResult = 2;
                            break;
                        }
                        default: {
                            commandResult = 17;
                            break;
                        }
                    }
                }
                catch (Exception ex) {}
                break;
            }
        }
        // While a prompt is pending, keys only answer the prompt, matching a tap on the left or
        // right half. currentAction is not updated.
        if (GameScreen.actionPending != -1) {
            final int commandResult;
            switch (actionPending) {
                case 1: {
                    if ((commandResult = GameScreen.commandResult) == 10) {
                        if (exitRequested) {
                            rightPressed = true;
                            actionPending = 6;
                        }
                        else {
                            leftPressed = true;
                            actionPending = 2;
                        }
                    }
                    if (commandResult == 11) {
                        if (exitRequested) {
                            actionPending = 6;
                            return;
                        }
                        leftPressed = false;
                        actionPending = 2;
                        break;
                    }
                    break;
                }
            }
        }
        else {
            // Back works only in states 5 and 6, or in state 7 when not busy, and never while
            // blinkSuppressed is set.
            if ((GameScreen.currentAction = commandResult) == 10 && (GameScreen.gameState == 6 || (GameScreen.gameState == 7 && !busy) || GameScreen.gameState == 5) && !blinkSuppressed) {
                backRequested = true;
                handleBack(false);
            }
            if (GameScreen.currentAction == 11 && GameScreen.gameState == 6) {
                if (canScroll) {
                    fireRequested = true;
                }
                else if ((comboCount == 0 || enabledFlags2[3]) && comboCount == 3 && !highlightOn) {
                    confirmMode = true;
                }
            }
        }
    }

    public final void keyReleased(final int keyCode) {
        GameScreen.commandResult = 0;
        // -9999 marks that no key is held.
        GameScreen.rawKeyCode = -9999;
    }

    private static void resetKeys() {
        GameScreen.commandResult = (GameScreen.currentAction = 0);
        lastKeyCode = (rawKeyCode = -9999);
        // Unlike keyReleased, this also clears the last key and autoPlay.
        GameScreen.autoPlay = false;
    }

    protected final void pointerPressed(final int x, final int y) {
        // Taps are ignored until a prompt has been drawn and its width cached.
        if (clipWidthCache <= 0 || y > screenHeight) {
            return;
        }
        switch (GameScreen.actionPending) {
            case 1: {
                // A tap exactly on the midpoint matches neither half.
                if (x < clipWidthCache / 2) {
                    if (GameScreen.exitRequested) {
                        GameScreen.rightPressed = true;
                        GameScreen.actionPending = 6;
                    }
                    else {
                        GameScreen.leftPressed = true;
                        GameScreen.actionPending = 2;
                    }
                }
                if (x > clipWidthCache / 2) {
                    if (GameScreen.exitRequested) {
                        GameScreen.actionPending = 6;
                        return;
                    }
                    GameScreen.leftPressed = false;
                    GameScreen.actionPending = 2;
                    break;
                }
                break;
            }
        }
    }

    protected final void pointerReleased(final int n, final int n2) {
    }

    protected final void pointerDragged(final int n, final int n2) {
    }

    private static void vibrate(final int duration) {
        // Vibration starts only when hasSave is set, but stopVibrate always runs so that any
        // vibration can be stopped.
        if (!hasSave) {
            return;
        }
        try {
            if (GameScreen.display != null) {
                GameScreen.display.vibrate(duration);
            }
        }
        catch (Exception ex) {}
    }

    private static void stopVibrate() {
        try {
            if (GameScreen.display != null) {
                // A duration of 0 stops any running vibration.
                GameScreen.display.vibrate(0);
            }
        }
        catch (Exception ex) {}
    }
}
