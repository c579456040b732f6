import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * MIDP game canvas.
 */
public final class GameScreen extends GameCanvas implements Runnable {

    private static int mainState;
    private static int subState;
    private static int tickCount;
    private static int menuIndex;
    private static int menuTop;
    private static int menuCount;
    private static int scrollX;
    private static int scrollY;
    private static int cursorX;
    private static int cursorY;
    private static int selection;
    private static int delayCounter;
    private static int entityCount = 0;
    private static int[] distanceTable = new int[50];
    private static int[] angleBuffer = new int[50];
    private static boolean paused3 = false;
    private static int comboCount = 0;
    private static int fadeLevel = 0;
    private static Image logoImage;
    private static int srcX;
    private static int srcY;
    private static int mapWidth2;
    private static int mapHeight;
    /**
     * RGB treated as transparent by the pixel effects.
     */
    private static int transparentColor = 0xff00ff;
    /**
     * Holds either the source pixels for the effects or the streak records of drawParticles.
     */
    private static int[] sceneBuffer;
    private static int offsetX;
    private static int offsetY;
    private static int regionWidth;
    private static int regionHeight;
    private static int[] cachedPixels;
    private static int overlayWidth;
    private static int overlayHeight;
    private static int waveDivisor;
    private static int scrollOffset;
    private static int[] columnMap;
    private static int particleTime;
    private static int particleCount;
    private static boolean animated;
    private static int animFrame;
    private static int[] layerOffsets;
    private static int cameraX;
    private static int cameraY;
    private static int[] layerTileOffsets;
    private static int[] heightValues;
    private static int baseLength;
    private static Image[] iconImages;
    private static Image backgroundImage;
    private static int offsetX3;
    private static int offsetY4;
    private static int mapLeft;
    private static int mapTop;
    private static int alignedX;
    private static int alignedY;
    private static long elapsedUnits;
    private static volatile int gameState;
    private static long frameStart;
    private static Graphics canvasGraphics;
    private static int screenWidth;
    private static int screenHeight;

    private static void renderFrame4() {
        Image bg;
        int x = 0;
        int y = 0;
        int w;
        int h;
        if (gameState == 6) {
            if (iconImages == null) {
                renderFrame(0);
            }
            bg = backgroundImage;
            int dx = mapLeft - alignedX;
            int dy = mapTop - alignedY;
            x = dx + (24 + offsetX3);
            y = dy + (24 + offsetY4);
            w = screenWidth;
            // Width and height are cut so the source region never runs past the background image.
            if (x + w > bg.getWidth()) {
                w = bg.getWidth() - x;
            }
            h = screenHeight;
            if (y + h > bg.getHeight()) {
                h = bg.getHeight() - y;
            }
        } else {
            w = screenWidth;
            h = screenHeight;
            bg = Image.createImage(w, h);
            canvasGraphics = bg.getGraphics();
            // The off-screen paint must see comboCount as -1; the value is restored afterwards,
            // and canvasGraphics is cleared so later painting does not go to this image.
            int savedOverlay = comboCount;
            comboCount = -1;
            paintState();
            comboCount = savedOverlay;
            canvasGraphics = null;
        }
        setSource(bg, x, y, w, h);
        // Zoom grows by 32 per fade step: fadeLevel 8 gives 512, twice the size.
        drawRotatedZoom(screenWidth, screenHeight, 256 + 256 * fadeLevel / 8, 0, 255);
        frameStart = System.currentTimeMillis();
    }

    private static void setSource(Image image, int x, int y, int w, int h) {
        logoImage = image;
        srcX = x;
        srcY = y;
        mapWidth2 = w;
        mapHeight = h;
        // Dropping both buffers makes the next effect re-read pixels from the new image.
        sceneBuffer = null;
        cachedPixels = null;
    }

    private static void clearSource() {
        logoImage = null;
        sceneBuffer = null;
        cachedPixels = null;
    }

    private static void applyAlphaMask(int color) {
        if (sceneBuffer == null) {
            sceneBuffer = new int[mapWidth2 * mapHeight];
            logoImage.getRGB(sceneBuffer, 0, mapWidth2, offsetX = srcX, offsetY = srcY, overlayWidth = regionWidth = mapWidth2, overlayHeight = regionHeight = mapHeight);
            cachedPixels = sceneBuffer;
        }
        int i = sceneBuffer.length - 1;
        while (i >= 0) {
            int pixel = sceneBuffer[i];
            int rgb = pixel & 0xffffff;
            // Only zero against non-zero matters, so the sign left by the arithmetic shift does no
            // harm.
            int alpha = pixel >> 24;
            // The argument becomes the new alpha byte. Transparent or colour-key pixels become 0.
            sceneBuffer[i] = (alpha != 0 && rgb != transparentColor) ? color << 24 | rgb : 0;
            i--;
        }
    }

    private static void applyXorAlpha(int color, int alpha) {
        if (sceneBuffer == null) {
            sceneBuffer = new int[mapWidth2 * mapHeight];
            logoImage.getRGB(sceneBuffer, 0, mapWidth2, offsetX = srcX, offsetY = srcY, overlayWidth = regionWidth = mapWidth2, overlayHeight = regionHeight = mapHeight);
            cachedPixels = sceneBuffer;
        }
        int i = sceneBuffer.length - 1;
        while (i >= 0) {
            int pixel = sceneBuffer[i];
            int rgb = pixel & 0xffffff;
            int srcAlpha = pixel >> 24;
            // Same rule as applyAlphaMask, but the colour is XORed into the RGB and the alpha byte
            // comes from the second argument.
            sceneBuffer[i] = (srcAlpha != 0 && rgb != transparentColor) ? alpha << 24 | (rgb ^ color) : 0;
            i--;
        }
    }

    private static void drawRotatedZoom(int w, int h, int scale, int angle, int alpha) {
        overlayWidth = w;
        overlayHeight = h;
        int sw = mapWidth2;
        int sh = mapHeight;
        // Scale is 8.8 fixed point, so 256 is 1:1. The source span is the ceiling of w * 256 /
        // scale: w 176 at scale 512 needs 88 source columns.
        int srcW = ((w << 8) + scale - 1) / scale;
        int srcH = ((h << 8) + scale - 1) / scale;
        int sx = 0;
        int sy = 0;
        // A span wider than the image is clamped to the whole image; otherwise it is centred.
        if (srcW > sw) {
            srcW = sw;
        } else {
            sx = (sw - srcW) / 2;
        }
        if (srcH > sh) {
            srcH = sh;
        } else {
            sy = (sh - srcH) / 2;
        }
        // Pixels are re-read only when the wanted region differs from the one already held, so
        // repeated frames at the same zoom skip getRGB.
        if (sceneBuffer == null || srcW != regionWidth || srcH != regionHeight || sx != offsetX || sy != offsetY) {
            if (sceneBuffer == null) {
                sceneBuffer = new int[sw * sh];
            }
            // Rows are packed with stride srcW, not the image width, so indexing below must use
            // srcW.
            logoImage.getRGB(sceneBuffer, 0, srcW, offsetX = sx + srcX, offsetY = sy + srcY, regionWidth = srcW, regionHeight = srcH);
        }
        int srcW2 = srcW >> 1;
        int halfW = w >> 1;
        int copyRatio = 65536 / scale;
        int dx = (sinDegrees(360 - angle) << 8) * copyRatio >> 8;
        // 450 - angle is 90 degrees ahead of 360 - angle, giving the perpendicular step. Both
        // steps are 16.16 values, hence the >> 16 when sampling.
        int dy = (sinDegrees(450 - angle) << 8) * copyRatio >> 8;

        // The output buffer is reused whenever it is already large enough.
        if (cachedPixels == null || cachedPixels.length < w * h) {
            cachedPixels = new int[w * h];
        }
        int outIdx = 0;
        int row = -halfW * dy;
        int col = -halfW * dx;
        int vRow = row;
        int vCol = col;
        for (int j = h - 1; j >= 0; j--) {
            int rowAcc = row;
            int colAcc = col;
            for (int i = w - 1; i >= 0; i--) {
                sx = (rowAcc - vCol >> 16) + srcW2;
                sy = (vRow + colAcc >> 16) + srcW2;
                int outColor;
                if (sx >= 0 && sx < srcW && sy >= 0 && sy < srcH) {
                    outColor = sceneBuffer[sy * srcW + sx];
                    // Keep the colour, replace the alpha byte.
                    outColor = (outColor & 0xffffff) | (alpha << 24);
                    if ((outColor & 0xffffff) == transparentColor) {
                        // Colour-key pixels become fully transparent, whatever alpha was asked
                        // for.
                        outColor = 0;
                    }
                } else {
                    // Samples falling outside the source region come out transparent.
                    outColor = 0;
                }
                cachedPixels[outIdx++] = outColor;
                rowAcc += dy;
                colAcc += dx;
            }

            vRow += dy;
            vCol += dx;
        }
    }

    private static void applyGreyscale(int phase) {
        if (sceneBuffer == null) {
            if (logoImage == null) {
                return;
            }
            sceneBuffer = new int[(mapWidth2 = logoImage.getWidth()) * (mapHeight = logoImage.getHeight())];
            logoImage.getRGB(sceneBuffer, 0, mapWidth2, 0, 0, mapWidth2, mapHeight);
        }
        if (cachedPixels == null || cachedPixels.length < mapWidth2 * mapHeight) {
            cachedPixels = new int[mapWidth2 * mapHeight];
        }
        // For non-negative phase the divisor cycles 2, 3, 4, 4, 3, 2, changing every second phase;
        // phase 6 gives 4.
        waveDivisor = (phase >> 1) % 6;
        if (waveDivisor > 2) {
            waveDivisor = 5 - waveDivisor;
        }
        waveDivisor += 2;
        int prev = 0;
        for (int i = 0; i < sceneBuffer.length; i++) {
            // Half the channel sum can reach 382, hence the clamp below.
            int luminance = (((sceneBuffer[i] >> 16) & 0xff) + ((sceneBuffer[i] >> 8) & 0xff) + (sceneBuffer[i] & 0xff)) >> 1;
            // Carry part of the previous pixel's value into this one.
            int value = luminance + prev / waveDivisor;
            if (value > 255) {
                value = 255;
            }
            if (value < 0) {
                value = 0;
            }
            prev = value;
            int r = value + 42;
            if (r > 255) {
                r = 255;
            }
            int b = value;
            if (b > 32) {
                b = 32;
            }
            // Always opaque, with red fixed at 0xe0, green at value + 42 capped at 255, and blue
            // capped at 32.
            cachedPixels[i] = 0xffe00000 + (r << 8) + b;
        }
    }

    /**
     * Recolours the scene through a 256-entry gradient ramp whose position
     * advances with the elapsed frame time.
     */
    private static void applyColorRamp(int mode) {
        if (sceneBuffer == null) {
            if (logoImage == null) {
                return;
            }
            sceneBuffer = new int[(mapWidth2 = logoImage.getWidth()) * (mapHeight = logoImage.getHeight())];
            logoImage.getRGB(sceneBuffer, 0, mapWidth2, 0, 0, mapWidth2, mapHeight);
        }
        if (mode == 1) {
            scrollOffset = 0;
        } else {
            scrollOffset = (int) (scrollOffset + elapsedUnits);
        }
        if (cachedPixels == null || cachedPixels.length < mapWidth2 * mapHeight) {
            cachedPixels = new int[mapWidth2 * mapHeight];
        }
        // A scroll of 1000 units moves the band start to 255; at 500 the band covers 127 to 255.
        int lo = 255 * scrollOffset / 1000;
        int hi = lo + 128;
        if (hi > 255) {
            hi = 255;
        }
        int[] table = new int[256];
        for (int i = 0; i < 256; i++) {
            if (i >= lo && i <= hi) {
                // t runs 0 to 100 across the 128-entry band; each half blends with its factor
                // doubled back to 0..100.
                int t = (i - lo) * 100 / 128;
                table[i] = t > 50 ? blendColors(-84, -2590706, (t - 50) << 1)
                        : blendColors(-2590706, -84, t << 1);
            } else {
                // -1 marks brightness levels outside the band; those pixels keep their source
                // colour.
                table[i] = -1;
            }
        }
        for (int i = 0; i < sceneBuffer.length; i++) {
            int brightness = ((sceneBuffer[i] >> 16) & 0xff) + ((sceneBuffer[i] >> 8) & 0xff)
                    + (sceneBuffer[i] & 0xff);
            if (brightness > 255) {
                brightness = 255;
            }
            if (brightness < 0) {
                brightness = 0;
            }
            if (table[brightness] != -1) {
                cachedPixels[i] = table[brightness];
            } else {
                cachedPixels[i] = sceneBuffer[i];
            }
        }
    }

    private static void applyColumnWarp(int amplitude) {
        if (sceneBuffer == null) {
            if (logoImage == null) {
                return;
            }
            sceneBuffer = new int[(mapWidth2 = logoImage.getWidth()) * (mapHeight = logoImage.getHeight())];
            logoImage.getRGB(sceneBuffer, 0, mapWidth2, 0, 0, mapWidth2, mapHeight);
        }
        columnMap = new int[mapWidth2];
        int shift = 0;
        int origin = mapWidth2 >> 1;
        int span = (mapWidth2 + (amplitude << 3)) / 9;
        for (int x = 0; x < mapWidth2 >> 1; x++) {
            if (shift <= 0) {
                shift = sinDegrees((x - (amplitude << 2)) * 360 / span) / (40 + (amplitude << 1));
                origin++;
            }
            // Left-half columns map to themselves. Right-half columns reuse the current origin
            // until the countdown runs out, which stretches that half.
            columnMap[(mapWidth2 >> 1) - 1 - x] = (mapWidth2 >> 1) - 1 - x;
            columnMap[(mapWidth2 >> 1) + x] = origin;
            shift--;
        }
        if (cachedPixels == null || cachedPixels.length < mapWidth2 * mapHeight) {
            cachedPixels = new int[mapWidth2 * mapHeight];
        }
        int row = 0;
        int col = 0;
        // The last row of the output is not written.
        for (int p = 0; p < sceneBuffer.length - mapWidth2; p++) {
            if (col >= mapWidth2 - 1) {
                col = 0;
                row += mapWidth2;
            } else {
                col++;
            }
            cachedPixels[p] = sceneBuffer[row + columnMap[col]];
        }
    }

    private static void applyRowWarp(int amplitude) {
        if (sceneBuffer == null) {
            if (logoImage == null) {
                return;
            }
            sceneBuffer = new int[(mapWidth2 = logoImage.getWidth()) * (mapHeight = logoImage.getHeight())];
            logoImage.getRGB(sceneBuffer, 0, mapWidth2, 0, 0, mapWidth2, mapHeight);
        }
        columnMap = new int[mapWidth2];
        int[] map2 = new int[mapWidth2];
        int span = (mapWidth2 + amplitude * 22) / 3;
        for (int x = 0; x < mapWidth2; x++) {
            int row = sinDegrees((x - (amplitude << 2)) * 360 / span) / (11 + (amplitude << 1));
            columnMap[x] = row;
            // Row offset pre-multiplied by the width, so the inner loop needs no multiply.
            map2[x] = row * mapWidth2;
        }
        if (cachedPixels == null || cachedPixels.length < mapWidth2 * mapHeight) {
            cachedPixels = new int[mapWidth2 * mapHeight];
        }
        int row = 0;
        int index = 0;
        int col = 0;
        for (int p = 0; p < sceneBuffer.length - mapWidth2; p++) {
            if (col >= mapWidth2 - 1) {
                col = 0;
                row++;
                index += mapWidth2;
            } else {
                col++;
            }
            int sourceColor;
            // sourceColor is an index into sceneBuffer. Rows shifted off the image read pixel 0.
            if (columnMap[col] + row <= 0 || columnMap[col] + row >= mapHeight) {
                sourceColor = 0;
            } else {
                sourceColor = col + map2[col] + index;
            }
            cachedPixels[p] = sceneBuffer[sourceColor];
        }
    }

    /**
     * Initialises the ten-slot record of one falling streak: speed, width,
     * length, grey level, style, timer, lifetime and position.
     *
     * @param index streak index
     */
    private static void initParticle(int index) {
        // Ten ints per streak, so the 400-int buffer holds 40 streaks. Slot 9 is set but not read
        // in this class.
        int base = index * 10;
        sceneBuffer[base] = nextRandom(30) + 30;
        sceneBuffer[base + 1] = nextRandom(3) + 1;
        // Operator precedence makes this (random + height) >> 1, so the length runs from half the
        // screen height up to just under the full height.
        sceneBuffer[base + 2] = nextRandom(screenHeight) + screenHeight >> 1;
        sceneBuffer[base + 3] = 0;
        sceneBuffer[base + 4] = 0;
        sceneBuffer[base + 9] = nextRandom(3);
        sceneBuffer[base + 7] = nextRandom(screenWidth);
        // The streak starts wholly above the top edge, at minus its length less up to half a
        // screen more.
        sceneBuffer[base + 8] = -sceneBuffer[base + 2] - nextRandom(screenHeight >> 1);
        sceneBuffer[base + 5] = 0;
        // Must follow slots 0, 2 and 8, which it reads: 50 units per step of the fall distance,
        // plus up to 399. With height 200, length 150, y -200 and speed 30, that is 50 * (550 /
        // 30) = 900 plus the random part.
        sceneBuffer[base + 6] = nextRandom(400)
                + 50 * ((screenHeight - sceneBuffer[base + 8] + sceneBuffer[base + 2])
                / sceneBuffer[base]);
    }

    /**
     * Spawns up to 40 streaks over the first 800 time units, moves them and
     * paints them over a white background.
     *
     * @param g graphics context
     */
    private static void drawParticles(Graphics g) {
        if (sceneBuffer == null) {
            particleTime = 0;
            particleCount = 0;
            sceneBuffer = new int[400];
        }
        particleTime = (int) (particleTime + elapsedUnits);
        if (particleTime <= 800) {
            // 40 streaks over 800 units, at least 3: at 400 units, 20 exist. Past 800, no more are
            // spawned.
            int spawn = particleTime * 40 / 800;
            if (spawn < 3) {
                spawn = 3;
            }
            for (int i = particleCount; i < spawn; i++) {
                initParticle(i);
            }
            particleCount = spawn;
        }
        for (int i = 0; i < particleCount; i++) {
            int base = i * 10;
            sceneBuffer[base + 5] = (int) (sceneBuffer[base + 5] + elapsedUnits);
            if (sceneBuffer[base + 5] > sceneBuffer[base + 6]) {
                initParticle(i);
            } else {
                // Movement is per call, by the speed slot, not scaled by elapsed time.
                sceneBuffer[base + 8] += sceneBuffer[base];
                if (sceneBuffer[base + 8] > screenHeight) {
                    sceneBuffer[base + 8] = -sceneBuffer[base + 2] - nextRandom(screenHeight >> 1);
                }
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xffffff);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // Streaks are drawn only on frames 4 to 7 of each 8-frame cycle, so they blink.
        if (animated) {
            if (animFrame < 7) {
                animFrame++;
            } else {
                animFrame = 0;
            }
            if (animFrame < 4) {
                return;
            }
        }
        for (int i = 0; i < particleCount; i++) {
            int base = i * 10;
            int size = sceneBuffer[base + 1];
            if (sceneBuffer[base + 4] == 0) {
                g.setColor(sceneBuffer[base + 3], sceneBuffer[base + 3],
                        sceneBuffer[base + 3]);
                g.fillRect(sceneBuffer[base + 7], sceneBuffer[base + 8], size,
                        sceneBuffer[base + 2]);
            } else {
                g.setColor(sceneBuffer[base + 3], sceneBuffer[base + 3],
                        sceneBuffer[base + 3]);
                g.fillRect(sceneBuffer[base + 7], 0, size, screenHeight);
                g.setColor(0xffffff);
                g.fillRect(sceneBuffer[base + 7], sceneBuffer[base + 8], size,
                        size);
            }
        }
    }

    /**
     * Recomputes the scaled widths for the given level; does nothing when
     * the level is unchanged.
     *
     * @param level zoom level
     */
    private static void setWidthScale(int level) {
        // cameraX holds the last applied level, so an unchanged level costs nothing.
        if (cameraX == level) {
            return;
        }
        cameraX = level;
        for (int i = 0; i < layerTileOffsets.length; i++) {
            layerTileOffsets[i] = scaleSize(true, level, layerOffsets[i]);
        }
    }

    /**
     * Recomputes the scaled heights for the given level; does nothing when
     * the level is unchanged.
     *
     * @param level zoom level
     */
    private static void setHeightScale(int level) {
        if (cameraY == level) {
            return;
        }
        cameraY = level;
        for (int i = 0; i < heightValues.length; i++) {
            // Each layerOffsets entry must be non-zero here; there is no guard like the one in
            // scaleSize.
            heightValues[i] = baseLength * level / layerOffsets[i];
        }
    }

    /**
     * Scales the screen width or the base length by zoom / base.
     *
     * @param widthFamily use the screen width as basis
     * @param zoom zoom level
     * @param base divisor; zero yields zero
     * @return the scaled result
     */
    private static int scaleSize(boolean widthFamily, int zoom, int base) {
        if (base == 0) {
            return 0;
        }
        int basis = widthFamily ? screenWidth : baseLength;
        // For example, width 240, zoom 3 and base 4 give 180.
        return basis * zoom / base;
    }

    /**
     * Returns level * zoom divided by the screen width.
     *
     * @param widthFamily unused
     * @param level first factor
     * @param zoom second factor
     * @return the product relative to the screen width
     */
    private static int scaleRatio(boolean widthFamily, int level, int zoom) {
        // screenWidth must be non-zero.
        return level * zoom / screenWidth;
    }

}
