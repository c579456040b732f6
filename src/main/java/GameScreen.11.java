import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Game canvas: map loading, tile-buffer scrolling and camera control.
 */
public final class GameScreen extends GameCanvas implements Runnable {

    // Size of one map tile in pixels
    private static final int CELL_SIZE = 24;

    private static int activeCount;
    private static short[] activeList;
    private static int activeLimit;
    private static short[] entityOrder;
    private static short[] entityQueue;
    private static int focusEntity;
    private static int camMoveSpeed;
    private static int moveLocked;
    private static int camLockCount;
    private static int frameCounter;
    private static int tickCount;
    private static int idleTicks;
    private static int pendingEvent;
    private static int eventParam;
    private static int eventTarget;
    private static int eventTimer;
    private static int[] paletteBase = {2698293, 3156530, 2831909, 5448453};
    private static int[] paletteShade = {1579319, 1966636, 1054222, 4857090};
    private static int[] paletteHighlight = {5662910, 16720978, 1054222, 12469762};
    private static int[] slotValues = new int[50];
    private static boolean[] slotUsed = new boolean[50];
    private static int progressValue;
    private static int gcRequests = 0;
    private static boolean blinkOn;
    private static int vibrateLevel;
    private static int gameState = 0;

    // Per entity: last drawn rectangle in tiles, packed as x:16 | y:16 | w:16 | h:16
    private static long[] entityOldRects = new long[373];
    private static boolean[] entityDrawn = new boolean[373];
    private static int numDirtyCells = 0;
    private static int[] dirtyIndices = new int[0];

    private static Image[] tileImages;
    private static int[] tileSlots;
    private static int[] cellBits;
    private static int rangeStart;
    private static int rangeEnd;

    // Map size in tiles and in pixels
    private static short mapWidth;
    private static short mapHeight;
    private static short fieldWidth;
    private static short fieldHeight;

    // Double buffering
    private static Image backgroundImage;
    private static Graphics bufferGraphics;
    private static Image backBuffer;
    private static Graphics screenGraphics;

    private static int scrollCredit = 10;
    private static boolean bDirty;
    private static boolean fullRedraw;
    private static int paddedWidth;
    private static int paddedHeight;
    private static int bufferOffsetX;
    private static int bufferOffsetY;
    private static int visibleCols;
    private static int visibleRows;
    private static int viewportWidth;
    private static int viewportHeight;
    private static int halfViewportWidth;
    private static int halfViewportHeight;

    // Camera position and its target
    private static int mapLeft;
    private static int mapTop;
    private static int moveCurrentScreenX;
    private static int moveCurrentScreenY;

    private static int viewShiftX = 0;
    private static int viewShiftY = 0;
    private static int screenMarginX = 0;
    private static int screenMarginY = 0;
    private static int cellBoundW;
    private static int cellBoundH;
    private static boolean forceUpdate = false;
    private static int scrollSteps = 4;
    private static int viewWidth;
    private static int viewHeight;

    private static byte[][] mapGroundData;
    private static byte[] mapData;
    private static int mapItemsOffset;
    private static int mapCellsOffset;
    private static int currentMap;
    private static byte[] nextMapData;
    private static int vibrateTime;
    private static boolean viewScrolled;
    private static int[] drawMask;
    private static short[][] spriteData;
    private static int mapPivotX;
    private static int mapPivotY;
    private static GameData gameData;
    private static long lastTickTime;
    private static long totalPlayTime;
    private static long sessionTime;
    private static int screenWidth;
    private static int screenHeight;

    private static void renderFrame(int dt) {
        Graphics bufferG = bufferGraphics;
        Graphics screenG = screenGraphics;
        boolean noTiles = tileImages == null;
        boolean noBuffers = backgroundImage == null | backBuffer == null;

        if (noBuffers || bDirty || noTiles) {
            // Map is changed, so rebuild all
            if (noTiles) {
                loadTiles();
            }

            fullRedraw = true;

            if (noBuffers) {
                backgroundImage = null;
                bufferGraphics = null;
                backBuffer = null;
                screenGraphics = null;

                // All four references are cleared before the new images are created, so the old
                // buffers are not held while the new ones are allocated.
                runGc();
                runGc();

                // Two extra tiles in each dimension give the buffer a one-tile border on every
                // side. This matches the full draw, which starts at tile -1 and spans two tiles
                // more than visible.
                backgroundImage = Image.createImage(paddedWidth + 48, paddedHeight + 48);
                bufferG = bufferGraphics = backgroundImage.getGraphics();

                viewWidth = backgroundImage.getWidth();
                viewHeight = backgroundImage.getHeight();

                // This has the same size as the background so the two can swap roles when
                // scrolling.
                backBuffer = Image.createImage(viewWidth, viewHeight);
                screenG = screenGraphics = backBuffer.getGraphics();

                drawMask = new int[1];
            }

            bufferG.setColor(0);
            bufferG.setClip(0, 0, viewWidth, viewHeight);
            bufferG.fillRect(0, 0, viewWidth, viewHeight);

            bDirty = false;

            // Rounds down to a tile multiple. Example: mapLeft 50 gives 48.
            cellBoundW = mapLeft / CELL_SIZE * CELL_SIZE;
            cellBoundH = mapTop / CELL_SIZE * CELL_SIZE;

            // Shift binds looser than minus, so this is (viewWidth - fieldWidth) >> 1. That value
            // centres a map narrower than the buffer. Example: 288 and 192 give 48.
            viewShiftX = max(0, viewWidth - fieldWidth >> 1);
            viewShiftY = max(0, viewHeight - fieldHeight >> 1);
            screenMarginX = max(0, screenWidth - fieldWidth >> 1);
            screenMarginY = max(0, screenHeight - fieldHeight >> 1);

            bufferOffsetX = screenMarginX == 0 ? paddedWidth - screenWidth >> 1 : 0;
            bufferOffsetY = screenMarginY == 0 ? paddedHeight - screenHeight >> 1 : 0;

            mapPivotX = cellBoundW - CELL_SIZE;
            mapPivotY = cellBoundH - CELL_SIZE;

            // One tile is taken off because the buffer starts with a border tile. Shifts of one
            // tile or less collapse to 0.
            if (viewShiftX > CELL_SIZE) {
                viewShiftX -= CELL_SIZE;
            } else {
                viewShiftX = 0;
            }

            if (viewShiftY > CELL_SIZE) {
                viewShiftY -= CELL_SIZE;
            } else {
                viewShiftY = 0;
            }

            if (viewShiftX == 0 && viewWidth - screenWidth > 48) {
                // This parses as (-(viewWidth - screenWidth - 48)) >> 1. The arithmetic shift
                // keeps it negative. Example: 288 - 176 - 48 = 64 gives -32.
                viewShiftX = -(viewWidth - screenWidth - 48) >> 1;
            }

            if (viewShiftY == 0 && viewHeight - screenHeight > 48) {
                viewShiftY = -(viewHeight - screenHeight - 48) >> 1;
            }

            buildActiveList();
            clearCellFlags();

            System.currentTimeMillis();

            // Just draw the map, only one time!
            drawTiles(
                mapWidth > visibleCols
                ? mapLeft / CELL_SIZE - 1
                : -1,
                mapHeight > visibleRows
                ? mapTop / CELL_SIZE - 1
                : -1,
                visibleCols + 2,
                visibleRows + 2,
                0, 0, true);

            Thread.yield();
            System.currentTimeMillis();

            // dt = -1 comes from map loading. It also skips the scroll step below.
            if (dt == -1) {
                forceUpdate = false;
            }

            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            screenG.drawImage(backgroundImage, 0, 0, 20);
        }

        mapPivotX = cellBoundW - CELL_SIZE;
        mapPivotY = cellBoundH - CELL_SIZE;

        viewScrolled = false;
        clearCellFlags();

        if (dt != -1) {
            System.currentTimeMillis();

            // Frame time, capped at 50 ms, is taken from the credit, and each scroll step pays
            // back 10. Example: dt = 35 gives credit -25, which allows 3 steps if scrollSteps
            // permits.
            scrollCredit -= min(dt, 50);

            int steps = scrollSteps;

            int distX;
            if ((distX = moveCurrentScreenX - mapLeft) < 0) {
                distX = -distX;
            }

            int distY;
            if ((distY = moveCurrentScreenY - mapTop) < 0) {
                distY = -distY;
            }

            // Target is more than a screen away: catch up quickly
            if (distX > screenWidth || distY > screenHeight) {
                steps = 24;
                scrollCredit = -240;
            }

            int stepSize = 2 * scaleByTime(dt, 60, 4);

            // Move the camera towards its target without overshooting
            while (scrollCredit < 0 && steps-- > 0) {
                scrollCredit += 10;

                if (mapLeft == moveCurrentScreenX && mapTop == moveCurrentScreenY) {
                    // Reaching the target resets the credit, so unused time does not pile up into
                    // a burst of steps later.
                    scrollCredit = 10;
                    break;
                }

                if (mapLeft < moveCurrentScreenX) {
                    mapLeft += stepSize;
                    // Pulling back one pixel at a time ensures the camera never passes its target,
                    // whatever stepSize is.
                    while (mapLeft > moveCurrentScreenX) {
                        mapLeft--;
                    }
                } else if (mapLeft > moveCurrentScreenX) {
                    mapLeft -= stepSize;
                    while (mapLeft < moveCurrentScreenX) {
                        mapLeft++;
                    }
                }

                if (mapTop < moveCurrentScreenY) {
                    mapTop += stepSize;
                    while (mapTop > moveCurrentScreenY) {
                        mapTop--;
                    }
                    continue;
                }

                if (mapTop > moveCurrentScreenY) {
                    mapTop -= stepSize;
                    while (mapTop < moveCurrentScreenY) {
                        mapTop++;
                    }
                }
            }

            // This is nonzero only when the camera crossed a tile boundary. Example: bound 48 and
            // mapLeft 75 give a new bound of 72 and shiftX = -24, so the old frame moves one tile
            // left.
            int shiftX = cellBoundW - mapLeft / CELL_SIZE * CELL_SIZE;
            int shiftY = cellBoundH - mapTop / CELL_SIZE * CELL_SIZE;

            if (shiftX != 0 || shiftY != 0) {
                // Swap buffers and copy the old frame shifted by whole tiles
                Image previousImage = backgroundImage;
                Graphics previousG = bufferGraphics;

                // The two images swap so the old frame is copied into the other image, never onto
                // itself.
                backgroundImage = backBuffer;
                Graphics g = bufferGraphics = screenGraphics;

                backBuffer = previousImage;
                screenGraphics = previousG;

                resetClip(g, 0, 0, viewWidth, viewHeight);
                // This gives g the same translation as the previous graphics. Subtracting it in
                // the next call then places the old frame exactly shiftX/shiftY pixels away.
                g.translate(previousG.getTranslateX() - g.getTranslateX(),
                        previousG.getTranslateY() - g.getTranslateY());
                g.drawImage(backBuffer, shiftX - g.getTranslateX(), shiftY - g.getTranslateY(), 20);

                if (gameState == 4) {
                    redrawOverlay();
                }

                int col = mapLeft / CELL_SIZE - 1;
                int row = mapTop / CELL_SIZE - 1;
                int offsetX = mapLeft % CELL_SIZE;
                int offsetY = mapTop % CELL_SIZE;

                int cols = visibleCols + 2;
                // A camera that is not tile-aligned shows part of one more tile, so an extra
                // column or row is drawn.
                if (offsetX > 0) {
                    cols++;
                }

                int rows = visibleRows + 2;
                if (offsetY > 0) {
                    rows++;
                }

                int drawX = 0;
                int drawY = 0;

                cellBoundW = mapLeft / CELL_SIZE * CELL_SIZE;
                cellBoundH = mapTop / CELL_SIZE * CELL_SIZE;

                mapPivotX = cellBoundW - CELL_SIZE;
                mapPivotY = cellBoundH - CELL_SIZE;

                buildActiveList();

                // Draw the newly uncovered rows
                if (shiftY != 0) {
                    int dist = shiftY;
                    if (shiftY < 0) {
                        dist = -dist;
                    }

                    // Ceiling division. Example: a 30 px shift needs 2 tile rows.
                    int rowCount = (dist + CELL_SIZE - 1) / CELL_SIZE;

                    // A negative shift means the camera moved down, so the new rows go at the
                    // bottom. Example: viewHeight 288 and shiftY -24 give drawY = 264. A positive
                    // shift keeps the defaults above: the row one tile above the camera, drawn at
                    // y 0.
                    if (shiftY < 0) {
                        row = (cellBoundH + viewportHeight + shiftY + CELL_SIZE) / CELL_SIZE;
                        drawY = viewHeight + shiftY;
                    } else if (shiftY < -CELL_SIZE) {
                        drawY = -CELL_SIZE;
                        row = (mapTop - CELL_SIZE) / CELL_SIZE;
                    }

                    invalidateTiles(col, row, cols, rowCount);
                    drawTiles(col, row, cols, rowCount, 0, drawY, true);
                    viewScrolled = true;
                }

                // Draw the newly uncovered columns
                if (shiftX != 0) {
                    int dist = shiftX;
                    if (shiftX < 0) {
                        dist = -dist;
                    }

                    int colCount = (dist + CELL_SIZE - 1) / CELL_SIZE;
                    // Columns span all rows from the border row, so the corner tiles are drawn as
                    // well.
                    int topRow = mapTop / CELL_SIZE - 1;

                    if (shiftX < 0) {
                        drawX = viewWidth + shiftX;
                        col = (cellBoundW + viewportWidth + shiftX + CELL_SIZE) / CELL_SIZE;
                    } else if (shiftX < -CELL_SIZE) {
                        drawX = -CELL_SIZE;
                        col = (mapLeft - CELL_SIZE) / CELL_SIZE;
                    }

                    invalidateTiles(col, topRow, colCount, rows);
                    drawTiles(col, topRow, colCount, rows, drawX, 0, true);
                    viewScrolled = true;
                }
            }

            System.currentTimeMillis();
        }

        short[] list = activeList;
        int count = activeCount;
        long[] rects = entityOldRects;

        // Redraw the tiles under entities that moved away
        for (int i = 0; i < numDirtyCells; i++) {
            int id;
            if ((id = dirtyIndices[i]) >= 0) {
                long packed = rects[id];
                // The slot is reset to -1 so the same old rect is not restored again on a later
                // frame.
                rects[id] = -1L;

                // The rect is packed as x:16 | y:16 | w:16 | h:16 and each field is cast back to
                // short, so values are signed. For example, a top field of 0xFFFF gives x = -1.
                // Masking w with ~0xffff leaves the higher fields in place, but the short cast
                // keeps only bits 16 to 31.
                short x = (short) (int) ((packed & ~0xffffffffffffL) >> 48);
                short y = (short) (int) ((packed & 0xffff00000000L) >> 32);
                int w = (short) (int) ((packed & ~0xffffL) >> 16);
                int h = (short) (int) (packed & 0xffffL);

                // An entity partly off the map leaves a rect that can start below 0 or reach past
                // the map edge. It is clipped here before indexing mapGroundData.
                if (x < 0) {
                    w += x;
                    x = 0;
                }
                if (x + w > mapWidth) {
                    w = mapWidth - x;
                }
                if (y < 0) {
                    h += y;
                    y = 0;
                }
                if (y + h > mapHeight) {
                    h = mapHeight - y;
                }

                for (int ty = y; ty < y + h; ty++) {
                    for (int tx = x; tx < x + w; tx++) {
                        mapGroundData[tx][ty] = 0;
                    }
                }

                // The pixel position is relative to the pivot, which sits one tile above and left
                // of the aligned camera. Example: x = 5 and cellBoundW = 96 give a pivot of 72 and
                // drawX = 120 - 72 = 48.
                drawTiles(x, y, w, h, x * CELL_SIZE - mapPivotX, y * CELL_SIZE - mapPivotY, true);

                dirtyIndices[i] = -1;
            }
        }

        numDirtyCells = 0;

        for (int i = 0; i < count; i++) {
            short id = list[i];
            // && binds tighter than ||, so the last two tests form one condition. The entity is
            // redrawn when it was never drawn, after any scroll (the new tiles may cover it), or
            // when both flag bits are set.
            if (!entityDrawn[id] || viewScrolled
                    || (getAttribute(id, 3) & 0x80) != 0 && (getStat(id, 2) & 8) != 0) {
                drawEntity(id);
            }
        }

        // While vibration time remains, stopVibrate is skipped. The countdown uses the raw dt.
        if (vibrateTime > 0) {
            vibrateTime -= dt;
            return;
        }

        stopVibrate();
    }

    private static void loadMap(int index) {
        // Only indices 0 to 27 load anything. Any other index leaves all state unchanged.
        if (index >= 0 && index < 28) {
            mapData = null;
            nextMapData = null;

            runGc();
            runGc();

            setProgress(65);

            mapData = loadBytes("/maps.bin", index);

            setProgress(77);

            currentMap = index;
            vibrateTime = 0;
            stopVibrate();

            // Header: width, height, item count (16 bit each)
            mapWidth = (short) (((mapData[0] & 0xff) << 8) + (mapData[1] & 0xff));
            mapHeight = (short) (((mapData[2] & 0xff) << 8) + (mapData[3] & 0xff));

            // The short cast limits a map to 1365 tiles per side (32767 / 24) before the pixel
            // size wraps.
            fieldWidth = (short) (mapWidth * CELL_SIZE);
            fieldHeight = (short) (mapHeight * CELL_SIZE);

            short itemCount = (short) (((mapData[4] & 0xff) << 8) + (mapData[5] & 0xff));

            mapItemsOffset = 6;
            // Items take 2 bytes each after the 6-byte header. Example: 5 items put the cells at
            // offset 16.
            mapCellsOffset = 6 + (itemCount << 1);

            // Indexed [x][y], matching how tiles are cleared in renderFrame.
            mapGroundData = new byte[mapWidth][mapHeight];

            clearCellFlags();

            viewportWidth = (short) paddedWidth;
            viewportHeight = (short) paddedHeight;

            // The viewport is clamped to the map size. This keeps the camera clamp in
            // centerCameraOn from producing a negative target on small maps.
            if (viewportWidth > fieldWidth) {
                viewportWidth = fieldWidth;
            }
            if (viewportHeight > fieldHeight) {
                viewportHeight = fieldHeight;
            }

            halfViewportWidth = (short) (viewportWidth >> 1);
            halfViewportHeight = (short) (viewportHeight >> 1);

            bDirty = true;
            tileImages = null;

            tileSlots = new int[23];
            // One bit per cell, rounded up. Example: 40 x 30 = 1200 cells need 38 ints.
            cellBits = new int[(mapWidth * mapHeight + 31) / 32];
            rangeStart = 32767;
            rangeEnd = 0;

            setProgress(82);

            placeEntity(14, true, -1, false);

            setProgress(95);

            updateCamera(true);

            // The camera jumps straight to its target, so a new map does not open with a scroll.
            mapLeft = moveCurrentScreenX;
            mapTop = moveCurrentScreenY;

            cellBoundW = mapLeft - CELL_SIZE;
            cellBoundH = mapTop - CELL_SIZE;

            for (int i = 0; i < entityOldRects.length; i++) {
                entityOldRects[i] = -1L;
                entityDrawn[i] = false;
            }

            for (int i = 0; i < dirtyIndices.length; i++) {
                dirtyIndices[i] = -1;
            }

            numDirtyCells = 0;

            // The first call rebuilds the buffers and the whole map, because bDirty is set and
            // tileImages is null. The second call runs with the active list and cell flags
            // rebuilt.
            renderFrame(-1);
            buildActiveList();
            clearCellFlags();
            renderFrame(-1);

            // Loading time counts toward both play-time totals.
            long now = System.currentTimeMillis();
            int elapsed = (int) (now - lastTickTime);
            sessionTime += (long) elapsed;
            totalPlayTime += (long) elapsed;
            lastTickTime = now;
        }
    }

    private static void preloadMap(int index) {
        nextMapData = loadBytes("/maps.bin", index);
    }

    private static void swapMapData() {
        if (nextMapData == null) {
            return;
        }

        int width = (nextMapData[0] & 0xff) << 8 | nextMapData[1] & 0xff;
        // A swap is only done when the size matches, since mapGroundData, cellBits and the camera
        // limits were sized for the current map.
        if (width != mapWidth) {
            return;
        }

        int height = (nextMapData[2] & 0xff) << 8 | nextMapData[3] & 0xff;
        if (height != mapHeight) {
            return;
        }

        int cellsOffset = 6 + (((nextMapData[4] & 0xff) << 8 | nextMapData[5] & 0xff) << 1);

        // The old data stays in nextMapData, so calling this again swaps back.
        byte[] previous = mapData;
        mapData = nextMapData;
        nextMapData = previous;

        mapCellsOffset = cellsOffset;
        bDirty = true;
    }

    /**
     * Checks whether an entity can stand at the given position.
     * Returns 0 when free, otherwise a blocking code with bit 0x80 set.
     */
    private static int hits(int id, int x, int y, boolean checkTargets, boolean recheckAll, boolean targetFlag) {
        // With no map loaded, every position is free.
        if (fieldWidth == 0) {
            return 0;
        }

        short[] data = spriteData[id];

        if ((data[3] & 0x41) != 0) {
            return 0;
        }

        int boxX = getStat(id, 9);
        int boxY = getStat(id, 10);
        int boxW = getStat(id, 11);
        int boxH = getStat(id, 12);

        // Box edges are inclusive. Example: x 100, box offset 4 and width 16 give 104 to 119,
        // which is tile column 4 only.
        int x0 = x + boxX;
        int x1 = x0 + boxW - 1;
        int y0 = y + boxY;
        int y1 = y0 + boxH - 1;

        if (x0 >= 0 && y0 >= 0 && x1 < fieldWidth && y1 < fieldHeight) {
            short frame = data[0];
            short oldX = data[frame + 4];
            short oldY = data[frame + 5];

            // Same pos
            if (!recheckAll && x == oldX && y == oldY) {
                return 0;
            }

            int txMin = x0 / CELL_SIZE;
            int txMax = x1 / CELL_SIZE;
            int tyMin = y0 / CELL_SIZE;
            int tyMax = y1 / CELL_SIZE;

            // Old rect in tiles
            int oldX0 = oldX + boxX;
            int ox0 = oldX0 / CELL_SIZE;
            int ox1 = (oldX0 + boxW - 1) / CELL_SIZE;
            int oldY0 = oldY + boxY;
            int oy0 = oldY0 / CELL_SIZE;
            int oy1 = (oldY0 + boxH - 1) / CELL_SIZE;

            for (int ty = tyMin; ty <= tyMax; ty++) {
                for (int tx = txMin; tx <= txMax; tx++) {
                    // Tiles already covered by the old rect were checked before
                    if (recheckAll || tx < ox0 || tx > ox1 || ty < oy0 || ty > oy1) {
                        int layer0;
                        // Tile type 0 is free, and any type other than 0 or 1 blocks at once. Type
                        // 1 blocks only when it is on both layers, giving 129 (1 | 0x80).
                        if ((layer0 = tileTypeAt(tx, ty, 0)) != 0 && layer0 != 1) {
                            return layer0 | 0x80;
                        }

                        int layer1;
                        if ((layer1 = tileTypeAt(tx, ty, 1)) != 0 && layer1 != 1) {
                            return layer1 | 0x80;
                        }

                        if (layer0 == 1 && layer1 == 1) {
                            return 129;
                        }
                    }
                }
            }

            if (checkTargets && findTarget(id, x, y, 0, false, recheckAll, targetFlag) != -1) {
                return 131;
            }

            return 0;
        }

        // Outside the map
        return 132;
    }

    private static boolean isOnScreen(int id) {
        if (getStat(id, 1) != currentMap) {
            return false;
        }

        if ((getStat(id, 2) & 1) != 0) {
            return false;
        }

        // Integer division truncates toward zero, so x from -23 to -1 still yields column 0.
        int col = getAttribute(id, 4) / CELL_SIZE;
        if (col < 0 || col >= mapWidth) {
            return false;
        }

        int row = getAttribute(id, 5) / CELL_SIZE;
        if (row < 0 || row >= mapHeight) {
            return false;
        }

        return cellIndexAt(col, row, 2) >= 0;
    }

    /**
     * Sets the camera target so that the entity is in view, offset by dir.
     * Unless forced, the camera only moves when the entity is off screen or
     * inside the edge zone it is facing.
     */
    private static void centerCameraOn(int id, boolean force, int dir) {
        if (id < 0) {
            return;
        }

        int centerX = getAttribute(id, 4) + getStat(id, 9) + getStat(id, 11) / 2;
        int centerY = getAttribute(id, 5) + getStat(id, 10) + getStat(id, 12) / 2;
        int facing = getStat(id, 4);

        if (!force) {
            int screenX = centerX - mapLeft;
            int screenY = centerY - mapTop;

            // An entity off screen always moves the camera. One on screen moves it only when near
            // the edge zone it faces.
            if (rectsIntersect(0, 0, paddedWidth, paddedHeight, screenX, screenY, 1, 1)) {
                int zoneX = 0;
                int zoneY = 0;
                int zoneW = 0;
                int zoneH = 0;

                switch (facing) {
                    case 0:
                        zoneW = paddedWidth;
                        // Facing 0 watches the top third of the viewport. Facings 1 to 3 watch a
                        // fifth at the right, bottom or left. Example: halfViewportWidth 120 gives
                        // a 48 px strip.
                        zoneH = (halfViewportHeight << 1) / 3;
                        zoneX = 0;
                        zoneY = 0;
                        break;
                    case 1:
                        zoneW = (halfViewportWidth << 1) / 5;
                        zoneH = paddedHeight;
                        zoneX = paddedWidth - zoneW;
                        zoneY = 0;
                        break;
                    case 2:
                        zoneW = paddedWidth;
                        zoneH = (halfViewportHeight << 1) / 5;
                        zoneX = 0;
                        zoneY = paddedHeight - zoneH;
                        break;
                    case 3:
                        zoneW = (halfViewportWidth << 1) / 5;
                        zoneH = paddedHeight;
                        zoneX = 0;
                        zoneY = 0;
                        break;
                    default:
                        break;
                }

                if (!rectsIntersect(zoneX, zoneY, zoneW, zoneH, screenX - 6, screenY - 6, 12, 12)) {
                    return;
                }
            }
        }

        int targetX = centerX - halfViewportWidth;
        int targetY = centerY - halfViewportHeight;

        // The low two bits pick the horizontal lead: 0 keeps the current X target, 1 leads right,
        // 3 leads left, and 2 centres. Example: halfViewportWidth 120 gives a 72 px lead.
        switch (dir & 3) {
            case 0:
                targetX = moveCurrentScreenX;
                break;
            case 1:
                targetX += halfViewportWidth * 3 / 5;
                break;
            case 3:
                targetX -= halfViewportWidth * 3 / 5;
                break;
            default:
                break;
        }

        // Bits 0x300 do the same vertically, but leading down uses only a third of half the
        // viewport.
        switch (dir & 0x300) {
            case 0:
                targetY = moveCurrentScreenY;
                break;
            case 0x100:
                targetY += halfViewportHeight / 3;
                break;
            case 0x300:
                targetY -= halfViewportHeight * 3 / 5;
                break;
            default:
                break;
        }

        // Keep the view inside the map
        if (targetX < 0) {
            targetX = 0;
        } else if (targetX + viewportWidth > fieldWidth) {
            targetX = fieldWidth - viewportWidth;
        }

        if (targetY < 0) {
            targetY = 0;
        } else if (targetY + viewportHeight > fieldHeight) {
            targetY = fieldHeight - viewportHeight;
        }

        moveCurrentScreenX = targetX;
        moveCurrentScreenY = targetY;
    }

    private static void updateCamera(boolean locked) {
        // A lock takes priority, then camMoveSpeed unless it equals 64764, then the focus entity's
        // facing. 0 keeps both axes at the current target and only clamps it.
        centerCameraOn(focusEntity, true,
                moveLocked != -1
                ? blendFactor(camLockCount)
                : camMoveSpeed != 64764
                ? camMoveSpeed
                : focusEntity >= 0
                ? blendFactor(getStat(focusEntity, 4))
                : 0);
    }

    private static void updateSprite(int id) {
        short[] data = spriteData[id];
        short frame = data[0];

        // The frame's box is read from offsets 6 to 9 after the frame index. A -1 at the frame
        // index leaves the bounds unchanged.
        if (data != null && data.length > 0 && data[frame] != -1) {
            setEntityBounds(id,
                            data[frame + 6],
                            data[frame + 7],
                            data[frame + 8],
                            data[frame + 9]);
        }
    }
}
