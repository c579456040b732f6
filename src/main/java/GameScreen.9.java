import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int auxValue;
    private static int auxState;
    private static short[] spareShorts;
    private static short[] extraShorts;
    private static short[] reserveShorts;
    private static int spareCounter;
    private static int spareIndex;
    private static int savedValue;
    private static int savedIndex;
    private static int savedMode;
    private static Image floorEdgeImage;
    private static Image horizonEdgeImage;
    private static Image particleImage;
    private static Image distantLayerImage;
    private static int gradientHeight;
    // Each entry packs a world x in the high 16 bits and a depth in the low 16 bits.
    private static int[] particlePositions;
    private static int paletteIndex = 0;
    private static int[] colorPalette2 = {2698293, 3156530, 2831909, 5448453};
    private static int[] gradientTop = {5660009, 7100267, 3886386, 8536603};
    private static int[] colorPalette3 = {1579319, 1966636, 1054222, 4857090};
    private static int[] colors = {5662910, 16720978, 1054222, 12469762};
    private static int[] entityIds = new int[50];
    private static byte[] byteBuffer2 = new byte[100];
    private static int entityTotal = 0;
    private static int[] drawOrder;
    private static boolean[] drawnFlags;
    private static int columnCount;
    private static int itemCount;
    private static int[] attackInfo = new int[4];
    private static int[] distanceTable = new int[50];
    private static int[] entityOwnerA = new int[50];
    private static int[] angleBuffer = new int[50];
    private static int[] deadFlags = new int[50];
    private static boolean[] dirtyFlags2 = new boolean[50];
    private static boolean[] enabledFlags = new boolean[50];
    private static int[] enemyQueue;
    private static byte[] spareBytes;
    private static int renderMode = -1;
    private static int commandType = -1;
    private static int selectedCommand = -1;
    private static int moveOffsetX = 0;
    private static int moveOffsetDepth = 0;
    private static int effectType = -1;
    private static int effectTimer = -1;
    private static boolean effectActive = false;
    private static boolean gameFlag;
    private static boolean waitFlag = false;
    private static boolean skipFlag = false;
    private static int[] cachedPixels;
    private static int overlayWidth;
    private static int overlayHeight;
    private static int panX = 0;
    private static int panY = 0;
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
    private static Image[] tileImages;
    private static byte[] tileAttributes;
    private static int[] tileIndices;
    private static int[] drawBits;
    private static int[] blockBits;
    private static int remapStart;
    private static int remapEnd;
    private static int remapOffset;
    private static short mapWidth;
    private static short mapHeight2;
    private static Image bufferImage;
    private static Graphics bufferGraphics;
    private static Image backBufferImage;
    private static Graphics backBufferGraphics;
    private static boolean mapDirty;
    private static byte[][] layerBytes;
    private static byte[] mapBytes;
    private static int tileIdOffset;
    private static int cellDataOffset;
    private static boolean[] usedTileImages;
    private static Image cachedImage = null;
    private static short[][] entityAnimations;
    private static int[] resourceOffsets;
    private static DataInputStream dataStream;
    private static int dataOffset;
    private static String currentResourceName;
    private static boolean tilesLoaded;
    private static RecordStore recordStore;
    private static short[] entityConstants;
    private static int[] colorBuffer;
    private static Graphics canvasGraphics;
    private static int screenWidth;
    private static int screenHeight;

    private static void drawScene() {
        Graphics g;
        clearArea(g = canvasGraphics, 0, 0, screenWidth, screenHeight);
        if (renderMode == 19) {
            drawOverlayScene(canvasGraphics);
            // In mode 19, dirty slots count as already drawn and are skipped for this frame. Every
            // other mode starts with no slot drawn. Each flag is set when its animation is drawn,
            // so nothing is drawn twice in a frame.
            for (int slot = drawnFlags.length - 1; slot >= 0; slot--) {
                if (dirtyFlags2[slot]) {
                    drawnFlags[slot] = true;
                } else {
                    drawnFlags[slot] = false;
                }
            }
        } else {
            for (int layer = 0; layer < layerOffsets.length; layer++) {
                drawLayer(g, layer);
            }
            for (int slot = drawnFlags.length - 1; slot >= 0; slot--) {
                drawnFlags[slot] = false;
            }
        }
        short unitCount = entityConstants[48];
        short movingUnit = entityConstants[39];
        // Sort units back to front by depth, then by x.
        int swapped;
        do {
            swapped = 0;
            for (int pos = 1; pos < drawOrder.length; pos++) {
                int prev = drawOrder[pos - 1];
                // The key is depth times 1024 plus x, so depth decides first and x only breaks
                // ties. An x outside 0..1023 would spill into the depth part. Example: depth 3, x
                // 100 gives 3172.
                int prevKey = (getProperty(entityIds[prev], 9) << 10) + getProperty(entityIds[prev], 7);
                // Only the moving unit's depth offset enters its key, so moveOffsetX never changes
                // the order.
                if (prev == movingUnit) {
                    prevKey += moveOffsetDepth << 10;
                }
                int cur = drawOrder[pos];
                int curKey = (getProperty(entityIds[cur], 9) << 10) + getProperty(entityIds[cur], 7);
                if (cur == movingUnit) {
                    curKey += moveOffsetDepth << 10;
                }
                // A larger key moves toward the front of drawOrder, so higher depth is drawn
                // earlier. The outer loop repeats until a full pass makes no swap.
                if (prevKey < curKey) {
                    int temp = drawOrder[pos];
                    drawOrder[pos] = drawOrder[pos - 1];
                    drawOrder[pos - 1] = temp;
                    if (pos > 1) {
                        pos--;
                    }
                    swapped = 1;
                }
            }
        } while (swapped != 0);
        g.setClip(0, 0, screenWidth, screenHeight);
        // Free animations in slots after the units are drawn before any unit, so units cover them.
        for (int slot = unitCount + 2; slot < entityTotal; slot++) {
            if (distanceTable[slot] != -1) {
                int entity = entityIds[slot];
                if (entityAnimations[entity] != null && !drawnFlags[slot]) {
                    drawAnimation(g, entity, false);
                    drawnFlags[slot] = true;
                }
            }
        }
        // Slots with enabledFlags are placed from their own world position each frame.
        // positionEntity leaves them alone.
        for (int slot = 0; slot < angleBuffer.length; slot++) {
            int entity = entityIds[slot];
            if (entityAnimations[entity] != null && enabledFlags[slot]) {
                int x = getProperty(entity, 7);
                int depth = getProperty(entity, 9);
                int screenX = project(true, x - cameraX, depth) + midX;
                int screenY = midY + project(false, cameraY, depth);
                setSpritePosition(entity, screenX + panX, screenY + panY);
            }
        }
        if (renderMode == 19) {
            for (int pos = 0; pos < unitCount; pos++) {
                int slot = drawOrder[pos];
                if (!drawnFlags[slot]) {
                    g.setColor(16777215);
                }
            }
        }
        for (int pos = 0; pos < unitCount; pos++) {
            int slot = drawOrder[pos];
            int entity;
            if (getSpriteValue(entity = entityIds[slot], 0) >= 0) {
                int x = getProperty(entity, 7);
                int height = getProperty(entity, 8);
                int depth = getProperty(entity, 9);
                if (entityConstants[39] == slot) {
                    x += moveOffsetX;
                    depth += moveOffsetDepth;
                }
                int screenX = project(true, x - cameraX, depth) + midX;
                int screenY = midY + project(false, cameraY, depth);
                if (height > 0) {
                    int lift = project(false, height, depth);
                    screenY -= lift;
                    // A lifted unit is raised by its projected height. Its offset is that lift
                    // minus the projection of an eighth of the height.
                    setSpriteOffset(entity, 0, 0, lift - project(false, height / 8, depth));
                } else {
                    setSpriteOffset(entity, 0, 0, 0);
                }
                // The animation in entityConstants[57] goes under the moving unit when that unit
                // is an enemy. The drawnFlags entry at columnCount keeps it to once per frame.
                if (isEnemyUnit(slot) && slot == entityConstants[39] && !drawnFlags[columnCount]) {
                    drawAnimation(g, entityConstants[57], false);
                    drawnFlags[columnCount] = true;
                }
                int drawSprite = 1;
                if (slot == entityConstants[40] && isAllyUnit(slot) && effectActive) {
                    switch (effectType) {
                        case 0:
                            if (effectTimer >= 0) {
                                g.setClip(0, 0, screenWidth, screenY);
                                // In effect 0 the sprite is clipped at its base and sinks 3 pixels
                                // per step. At timer 10 it is whole; at timer 0 it is lowered 30
                                // pixels.
                                screenY += (10 - effectTimer) * 3;
                            }
                            break;
                        case 3:
                        case 4:
                        case 5:
                            // Effects 3 to 5 replace the sprite with cachedPixels, centred on the
                            // sprite position and drawn with alpha.
                            if (cachedPixels != null) {
                                drawSprite = 0;
                                g.drawRGB(cachedPixels, 0, overlayWidth,
                                        getSpriteValue(entityIds[entityConstants[40]], 4) - (overlayWidth >> 1),
                                        getSpriteValue(entityIds[entityConstants[40]], 5) - (overlayHeight >> 1),
                                        overlayWidth, overlayHeight, true);
                                drawnFlags[slot] = true;
                            }
                            break;
                        default:
                            break;
                    }
                }
                if (drawSprite != 0) {
                    byte shiftX = 0;
                    byte shiftY = 0;
                    if (slot < entityConstants[48]) {
                        // byteBuffer2 holds an x and a y shift byte per unit slot; slot 3 uses
                        // bytes 6 and 7.
                        shiftX = byteBuffer2[slot << 1];
                        shiftY = byteBuffer2[(slot << 1) + 1];
                    }
                    positionEntity(entity, slot, screenX + panX + shiftX, screenY + panY + shiftY);
                    if (!drawnFlags[slot]) {
                        drawAnimation(g, entity, false);
                        drawnFlags[slot] = true;
                    }
                    if (isAllyUnit(slot) && isOptionEnabled(9) && renderMode != 19) {
                        int kind = getProperty(entity, 5);
                        int lifted;
                        // The bar shows only for grounded units of kind 0, 1, 2 or 9. It is hidden
                        // for the moving unit while its x offset is nonzero.
                        if ((lifted = getProperty(entity, 8)) == 0 && (moveOffsetX == 0 || slot != entityConstants[39])
                                && (kind == 0 || kind == 1 || kind == 2 || kind == 9)) {
                            int hp = getProperty(entity, 11);
                            int maxHp = getProperty(entity, 12);
                            if (hp > 0 && maxHp > 0) {
                                // Health bar: red when low, yellow in the middle, green when high.
                                int barColor = -65536;
                                // With maxHp 30, a value of 20 and above is green, 11 to 19 is
                                // yellow, and 10 and below is red.
                                if (hp >= (maxHp << 1) / 3) {
                                    barColor = -7278960;
                                } else if (hp > maxHp / 3) {
                                    barColor = -256;
                                }
                                int barOffset = 16;
                                if (isAllyUnit(slot)) {
                                    barOffset = -20;
                                }
                                // The fill is 0 to 24 pixels tall and rises from 16 pixels above
                                // the base. The outline always frames the full 24 pixels with a
                                // one-pixel border.
                                int barHeight = hp * 24 / maxHp;
                                g.setColor(barColor);
                                g.fillRect(screenX + barOffset, screenY - barHeight - 16, 4, barHeight);
                                g.setColor(-16777216);
                                g.drawRect(screenX + barOffset - 1, screenY - 24 - 1 - 16, 5, 25);
                            }
                        }
                    }
                }
                // Effect 0 may have narrowed the clip, so it is reset before the attachments are
                // drawn.
                g.setClip(0, 0, screenWidth, screenHeight);
                // Animations tied to the unit through entityOwnerA, and below through angleBuffer,
                // are drawn right after it. They sit in front of it but behind units drawn later.
                for (int other = unitCount + 2; other < entityTotal; other++) {
                    if (entityOwnerA[other] == slot) {
                        int attached = entityIds[other];
                        if (entityAnimations[attached] != null && !drawnFlags[other]) {
                            drawAnimation(g, attached, false);
                            drawnFlags[other] = true;
                        }
                    }
                }
                // The animation in entityConstants[58] is drawn once, right after the unit in slot
                // entityConstants[42].
                if (slot == entityConstants[42] && !drawnFlags[itemCount]) {
                    drawAnimation(g, entityConstants[58], false);
                    drawnFlags[itemCount] = true;
                }
                g.setClip(0, 0, screenWidth, screenHeight);
                for (int other = unitCount + 2; other < entityTotal; other++) {
                    if (angleBuffer[other] == slot) {
                        int attached = entityIds[other];
                        if (entityAnimations[attached] != null && !drawnFlags[other]) {
                            drawAnimation(g, attached, false);
                            drawnFlags[other] = true;
                        }
                    }
                }
            }
        }
        // Floating numbers above the units hit by the current command.
        if (effectTimer >= 0 && (commandType == 5 || commandType == 9)) {
            // enemyQueue holds three ints per slot, and only the first, the amount, is read here.
            // An amount of zero draws nothing.
            for (int slot = 0; slot < enemyQueue.length / 3; slot++) {
                // step stays 0 until effectTimer passes 40, then rises with it.
                int step = atLeast(effectTimer - 50 + 10, 0);
                int amount;
                if ((amount = enemyQueue[slot * 3]) != 0) {
                    int entity = entityIds[slot];
                    int colorIndex;
                    int color;
                    // 32767 is drawn as 0 in its own colour. Other amounts use one colour when
                    // negative and another otherwise.
                    if (amount == 32767) {
                        colorIndex = 0;
                        color = -16776961;
                    } else {
                        colorIndex = 0;
                        color = amount < 0 ? -65536 : -16744448;
                    }
                    int textColor = color;
                    int textIndex = colorIndex;
                    colorBuffer[textIndex] = textColor;
                    int rise = sine(step * 19) >> 3;
                    int sideOffset;
                    if (isAllyUnit(slot)) {
                        sideOffset = 32;
                    } else {
                        sideOffset = -32;
                    }
                    int textX = interpolate(0, sideOffset, 100 - step * 10);
                    int magnitude = absValue(amount);
                    int shown = magnitude;
                    int remaining = magnitude;
                    if (magnitude != 0) {
                        if (remaining == 32767) {
                            remaining = 0;
                            shown = 0;
                        }
                        int x = getProperty(entity, 7);
                        int depth = getProperty(entity, 9);
                        if (entityConstants[39] == slot) {
                            x += moveOffsetX;
                            depth += moveOffsetDepth;
                        }
                        int numberX = project(true, x - cameraX, depth) + midX;
                        int numberY = midY + project(false, cameraY, depth);
                        int digits = 0;
                        // 0 takes one digit and 125 takes three.
                        if (remaining == 0) {
                            digits = 1;
                        } else {
                            for (; remaining != 0; remaining /= 10) {
                                digits++;
                            }
                        }
                        if (isEnemyUnit(slot)) {
                            // For enemy units the text is moved left by its own width, so it ends
                            // at the offset instead of starting there.
                            textX -= digits * charWidth(0, '0', true);
                        }
                        drawNumber(0, shown, digits, numberX + textX, numberY - rise - fontHeight(0), false, false);
                    }
                }
            }
        }
        // Anything not yet drawn goes on top, last slot first.
        for (int slot = entityTotal - 1; slot >= 0; slot--) {
            int entity = entityIds[slot];
            if (!drawnFlags[slot] && entityAnimations[entity] != null) {
                drawAnimation(g, entity, false);
                drawnFlags[slot] = true;
            }
        }
    }

    private static void drawLayer(Graphics graphics, int layer) {
        int groundY = midY + heightValues[layer] + panY;
        switch (configBuffer[layer]) {
            case 1:
                // gradientHeight only grows here, so the gradient keeps the tallest height
                // reached.
                if (groundY > gradientHeight) {
                    gradientHeight = groundY;
                }
                if (gradientHeight > 0) {
                    // There is one gradient step per 20 pixels, rounded: a height of 100 gives 5.
                    fillGradient(graphics, 0, groundY - gradientHeight, screenWidth, gradientHeight,
                            colorPalette3[paletteIndex], colors[paletteIndex], (gradientHeight + 10) / 20, true);
                }
                if (groundY < screenHeight) {
                    graphics.setColor(colors[paletteIndex]);
                    graphics.fillRect(0, groundY, screenWidth, screenHeight - groundY);
                    return;
                }
                break;
            case 2:
            case 3:
                {
                    byte layerType;
                    int isFloor;
                    if ((isFloor = (layerType = configBuffer[layer]) != 3 ? 1 : 0) != 0) {
                        int fillHeight;
                        if ((fillHeight = screenHeight - groundY) > 0) {
                            canvasGraphics.setColor(-16777216);
                            canvasGraphics.fillRect(0, groundY, screenWidth, fillHeight);
                        }
                    } else {
                        // Sky bands from far to near, blended between the palette's two colours.
                        for (int distance = 1536; distance > 256; distance -= 51) {
                            int blended;
                            int bandColor = blended = blendColor(gradientTop[paletteIndex], colorPalette2[paletteIndex],
                                    100 * (distance - 256) / 1280);
                            int bandTop = midY + panY + baseLength * cameraY / distance;
                            // Here distance - 51 is at least 210, so the division never hits zero.
                            int bandHeight = midY + panY + baseLength * cameraY / (distance - 51) - bandTop;
                            graphics.setColor(bandColor);
                            graphics.fillRect(0, bandTop, screenWidth, bandHeight);
                        }
                        if (particleImage != null) {
                            // A large camera jump respawns every particle around the new view.
                            int jumped = lastCameraX != -1 && absValue(cameraX - lastCameraX) > screenWidth ? 1 : 0;
                            for (int p = 0; p < particlePositions.length; p++) {
                                int particleX = particlePositions[p] >> 16;
                                int particleDepth = particlePositions[p] & 0xffff;
                                int drawX = project(true, particleX - cameraX, particleDepth) + midX + panX;
                                int drawY = midY + panY + project(false, cameraY, particleDepth);
                                // A particle that drifts more than half a screen past the left
                                // edge, or any particle after a camera jump, is respawned at a new
                                // random depth.
                                if (drawX > -(screenWidth >> 1) && jumped == 0) {
                                    if (drawX > -10 && drawX < screenWidth) {
                                        // particleImage is a strip of 8-pixel frames chosen by
                                        // depth. The 8x8 clip, with the image shifted left by
                                        // frame*8, shows only that frame.
                                        int frame = particleDepth % (particleImage.getWidth() >> 3);
                                        graphics.setClip(drawX, drawY, 8, 8);
                                        // Anchor 20 is TOP|LEFT.
                                        graphics.drawImage(particleImage, drawX - frame * 8, drawY, 20);
                                    }
                                } else {
                                    particlePositions[p] = 256 + randomInt(1180);
                                    // After a jump, respawns spread from half a screen left of the
                                    // view to one screen right, so the new view fills at once.
                                    if (jumped != 0) {
                                        // The shift applies after the addition, so the new x lands
                                        // in the high 16 bits on top of the depth just stored. The
                                        // low bits stay intact as long as that depth is below
                                        // 65536, and a negative x still decodes through the signed
                                        // shift when read.
                                        particlePositions[p] += cameraX + unproject(true,
                                                -(screenWidth >> 1) + randomInt(screenWidth + (screenWidth >> 1)),
                                                particlePositions[p]) << 16;
                                    } else {
                                        // Ordinary respawns go between one and two screen widths
                                        // right of the left edge, off screen, so particles scroll
                                        // in from the right.
                                        particlePositions[p] += cameraX + unproject(true,
                                                screenWidth + randomInt(screenWidth), particlePositions[p]) << 16;
                                    }
                                }
                            }
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                            lastCameraX = cameraX;
                        }
                        if (distantLayerImage != null) {
                            Image distant = distantLayerImage;
                            int layerY = midY + panY + baseLength * cameraY / 768;
                            // The strip scrolls as if it sat at depth 768 and repeats across the
                            // screen. Starting at minus the remainder covers the left edge.
                            for (int tileX = -(project(true, cameraX, 768) % distant.getWidth()); tileX < screenWidth;
                                    tileX += distant.getWidth()) {
                                canvasGraphics.drawImage(distant, tileX, layerY, 20);
                            }
                        }
                    }
                    Image image;
                    // Type 2 tiles floorEdgeImage and type 3 tiles horizonEdgeImage, each
                    // bottom-aligned on the ground line.
                    if ((image = isFloor != 0 ? floorEdgeImage : horizonEdgeImage) != null) {
                        for (int tileX = -(layerTileOffsets[layer] % image.getWidth()); tileX < screenWidth;
                                tileX += image.getWidth()) {
                            canvasGraphics.drawImage(image, tileX, groundY - image.getHeight(), 20);
                        }
                    }
                    break;
                }
            default:
                break;
        }
    }

    // Moves a unit and every animation attached to it by the same offset.
    private static void positionEntity(int entity, int slot, int x, int y) {
        if (slot < entityConstants[48]) {
            // The offset is taken before the unit moves, so attached sprites keep their placement
            // relative to it.
            int dx = x - getSpriteValue(entity, 4);
            int dy = y - getSpriteValue(entity, 5);
            for (int other = 0; other < angleBuffer.length; other++) {
                if (angleBuffer[other] == slot) {
                    int attached = entityIds[other];
                    if (entityAnimations[attached] != null && !enabledFlags[other]) {
                        setSpritePosition(attached, getSpriteValue(attached, 4) + dx, getSpriteValue(attached, 5) + dy);
                    }
                }
            }
        }
        setSpritePosition(entity, x, y);
    }

    /**
     * Rounds up to a multiple of 24: 50 gives 72 and 48 stays 48. Negative values round toward
     * zero, so -30 gives -24.
     */
    private static int roundUpToTile(int value) {
        return value / 24 * 24 + (value % 24 > 0 ? 24 : 0);
    }

    private static void releaseTileImages() {
        tileAttributes = null;
        tileImages = null;
        bufferImage = null;
        backBufferImage = null;
        bufferGraphics = null;
        backBufferGraphics = null;
    }

    /**
     * One bit per tile id, 32 ids per int; both ends are inclusive.
     */
    private static void markTileRange(int first, int last) {
        for (int tile = first; tile <= last; tile++) {
            drawBits[tile >>> 5] |= 1 << (tile & 0x1f);
        }
    }

    /**
     * The area is clipped to the map. Ids come from getTile, so the current remap applies before
     * the range check, and id plus offset is marked.
     */
    private static void markTilesInArea(int x, int y, int width, int height, int minTile, int maxTile, int offset) {
        int startX = x;
        int endX = x + width;
        int startY = y;
        int endY = y + height;
        if (x < 0) {
            startX = 0;
        }
        if (endX > mapWidth) {
            endX = mapWidth;
        }
        if (y < 0) {
            startY = 0;
        }
        if (endY > mapHeight2) {
            endY = mapHeight2;
        }
        for (int cellX = startX; cellX < endX; cellX++) {
            for (int cellY = startY; cellY < endY; cellY++) {
                for (int layer = 0; layer < 3; layer++) {
                    int tile;
                    if ((tile = getTile(cellX, cellY, layer)) >= 0 && tile >= minTile && tile <= maxTile) {
                        int marked = tile + offset;
                        drawBits[marked >>> 5] |= 1 << (marked & 0x1f);
                    }
                }
            }
        }
    }

    // Loads only the tile images that the map or the marked tiles use.
    private static void loadTileImages() {
        usedTileImages = null;
        // tilesLoaded stays false until every needed image is loaded.
        tilesLoaded = false;
        System.gc();
        openResource("/tiles.bin");
        tileAttributes = readBytes((String) null, 0);
        Object holder = null;
        int reopened = 0;
        String resourceName = currentResourceName;
        if (dataStream == null || dataOffset == -1 || !resourceName.equals(currentResourceName)) {
            openResource(resourceName);
            reopened = 1;
        }
        int imageCount = resourceOffsets.length - 1;
        if (reopened != 0) {
            closeResource();
        }
        // tileImages has two fewer elements than resourceOffsets; image k is loaded from index
        // k+1.
        tileImages = new Image[imageCount - 1];
        int tileCount;
        if (tileIndices == null && (tileCount = tileImages.length * 7) > 0) {
            tileIndices = new int[tileCount];
            for (int tile = 0; tile < tileCount; tile++) {
                int column;
                // Each image holds 7 tiles, 24 pixels apart, and an entry packs the image index
                // high and the x offset low. Tile 15 gives image 2 at x 24. The table is built
                // only while null, so it carries over to later calls.
                tileIndices[tile] = (tile / 7 << 16) + (column = tile % 7) * 24;
            }
        }
        for (int img = 0; img < tileImages.length; img++) {
            int imageIndex = img;
            // Since usedTileImages is cleared above, this table is built during the first pass of
            // the loop.
            if (usedTileImages == null) {
                usedTileImages = new boolean[tileImages.length];
                for (int i = 0; i < tileImages.length; i++) {
                    usedTileImages[i] = false;
                }
                int savedStart = remapStart;
                int savedEnd = remapEnd;
                // An empty remap range makes getTile return the unmapped tiles.
                remapStart = 32767;
                remapEnd = 0;
                for (int cellX = 0; cellX < mapWidth; cellX++) {
                    for (int cellY = 0; cellY < mapHeight2; cellY++) {
                        for (int layer = 0; layer < 3; layer++) {
                            int tile;
                            if ((tile = getTile(cellX, cellY, layer)) >= 0) {
                                usedTileImages[tileIndices[tile] >>> 16] = true;
                            }
                        }
                    }
                }
                remapStart = savedStart;
                remapEnd = savedEnd;
                // Ids 0 to 724 marked in drawBits also count as used, which covers tiles that
                // appear only through a remap.
                for (int tile = 0; tile < 725; tile++) {
                    if ((drawBits[tile >>> 5] & 1 << (tile & 0x1f)) != 0) {
                        usedTileImages[tileIndices[tile] >>> 16] = true;
                    }
                }
            }
            // Images no cell or mark uses stay null.
            if (usedTileImages[imageIndex]) {
                tileImages[img] = loadImage(null, img + 1, 0, -1);
            }
        }
        closeResource();
        tilesLoaded = true;
        System.gc();
    }

    // Returns the tile id of a cell layer, or -1 when empty; remapped cells get the remap offset.
    private static int getTile(int x, int y, int layer) {
        // Each cell takes three bytes, with rows of mapWidth cells; cell (2, 1) on a 10-wide map
        // starts 36 bytes past cellDataOffset. A byte of 0 means empty. Any other value is a
        // 1-based index into a table of 2-byte big-endian ids at tileIdOffset.
        int cell = cellDataOffset + (y * mapWidth + x) * 3 + layer;
        int entry;
        if ((entry = (mapBytes[cell] & 0xff) - 1) == -1) {
            return -1;
        }
        int idOffset = tileIdOffset + (entry << 1);
        int tile;
        // The remap applies only when the id lies in [remapStart, remapEnd) and the cell's bit in
        // blockBits is set.
        if ((tile = (mapBytes[idOffset] & 0xff) << 8 | mapBytes[idOffset + 1] & 0xff) >= remapStart && tile < remapEnd) {
            int cellIndex = y * mapWidth + x;
            if ((blockBits[cellIndex >>> 5] & 1 << (cellIndex & 0x1f)) != 0) {
                tile += remapOffset;
            }
        }
        return tile;
    }

    /**
     * Returns the table index, not the tile id, or -1 when the layer is empty.
     */
    private static int getRawTile(int x, int y, int layer) {
        int cell = cellDataOffset + (y * mapWidth + x) * 3 + layer;
        return (mapBytes[cell] & 0xff) - 1;
    }

    private static int setRawTile(int x, int y, int layer, int value) {
        int cell = cellDataOffset + (y * mapWidth + x) * 3 + layer;
        int previous = (mapBytes[cell] & 0xff) - 1;
        // The value is stored as value+1 in a byte, so values above 254 wrap. A negative value
        // empties the layer.
        mapBytes[cell] = (byte) (value >= 0 ? value + 1 : 0);
        mapDirty = true;
        return previous;
    }

    private static int getTileCollision(int x, int y, int layer) {
        // Returns 1 when attributes are not loaded, or the layer is empty or past the attribute
        // table. Returns 2 for attribute 0 and 0 for any other attribute.
        if (tileAttributes == null) {
            return 1;
        }
        int tile;
        if ((tile = getTile(x, y, layer)) >= 0 && tileAttributes.length > tile) {
            int kind;
            switch (kind = tileAttributes[tile] & 0xff) {
                case 0:
                    return 2;
                default:
                    return 0;
            }
        }
        return 1;
    }

    private static void setTileRemap(int start, int last, int offset) {
        remapStart = start;
        // last is inclusive, while remapEnd is exclusive.
        remapEnd = last + 1;
        remapOffset = offset;
        mapDirty = true;
    }

    // Switches the tile remap on or off for every cell in the given area.
    private static void setRemapArea(int x, int y, int width, int height, boolean enable) {
        // After clipping, an area wholly outside the map has no positive width or height, so the
        // loops do nothing.
        if (x < 0) {
            width += x;
            x = 0;
        }
        if (x + width > mapWidth) {
            width = mapWidth - x;
        }
        if (y < 0) {
            height += y;
            y = 0;
        }
        if (y + height > mapHeight2) {
            height = mapHeight2 - y;
        }
        for (int cellX = x; cellX < x + width; cellX++) {
            for (int cellY = y; cellY < y + height; cellY++) {
                int cellIndex = cellY * mapWidth + cellX;
                if (enable) {
                    blockBits[cellIndex >>> 5] |= 1 << (cellIndex & 0x1f);
                } else {
                    blockBits[cellIndex >>> 5] &= ~(1 << (cellIndex & 0x1f));
                }
            }
        }
        mapDirty = true;
    }
}
