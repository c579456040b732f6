import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

/**
 * Canvas that draws a three-layer tile map into bufferGraphics, redrawing only the tile areas
 * queued for entities.
 */
public final class GameScreen extends GameCanvas implements Runnable {

    private static final int IDX_ACTIVE = 2;
    private static final int IDX_LAYER = 3;

    private static final int STATE_ACTIVE = 0x01;
    private static final int STATE_DIRTY = 0x80;

    private static final int TILE_SIZE = 24;

    private static final int IDX_X = 6;
    private static final int IDX_Y = 7;
    private static final int IDX_W = 8;
    private static final int IDX_H = 9;

    private static final int BIT_ACTIVE_FULL = 8;

    private static int activeCount;
    private static short[] activeIds;
    private static int secondaryCount;
    private static short[] secondaryIds;
    private static int delayTicks;
    private static int offsetX;
    private static int offsetY;
    private static int targetIndex;
    private static Image cloudImage;
    private static int[] backgroundColors = {1579319, 1966636, 1054222, 4857090};
    private static int[] scratchValues = new int[50];
    private static long lastFrameTime;
    private static boolean paused;
    private static int tickCount;

    // Per entity: the tile area to redraw, packed as x, y, width, height (16 bits each), or -1
    private static long[] cellData = new long[373];
    private static boolean[] cellDirty = new boolean[373];
    private static int dirtyCount = 0;
    private static int[] dirtyIndices = new int[0];

    private static Image[] iconImages;
    private static int[] tileIndices;
    private static short mapWidth;
    private static short mapHeight2;
    private static short mapDepth;

    private static Graphics bufferGraphics;

    private static int viewWidth;
    private static int viewHeight;

    private static byte[][] cellFlags;

    private static int currentLayer;
    private static int counter;
    private static int shakeDuration;
    private static int shakeAmountX;
    private static int shakeAmountY;

    private static int[] clipScratch = new int[4];

    private static short[][][] mapLayer;
    private static Player player = null;

    private static short[][] cellData2;

    private static int cameraX3;
    private static int cameraY2;

    private static GameMidlet midlet;

    /**
     * Redraws the queued tile area of entity i together with its sprite; a negative layer stat
     * means nothing is drawn.
     */
    private static void refreshEntity(int i) {
        if (getStat(i, IDX_LAYER) < 0)
            return;
        
        setAttribute(i, IDX_LAYER,
                getAttribute(i, IDX_LAYER) & ~STATE_DIRTY);
        
        short[] spriteData_i = cellData2[i];
        short o_i = spriteData_i[0];
        
        
        short bx1 = spriteData_i[o_i + IDX_X];
        short by1 = spriteData_i[o_i + IDX_Y];
        short bw = spriteData_i[o_i + IDX_W];
        short bh = spriteData_i[o_i + IDX_H];
        
        
        int lx = bx1;
        // Pixel bounds become the tiles they touch. Example: x 30 and width 20 cover pixels
        // 30..49, tiles 1..2, so sx is 1 and sw is 2.
        int sx = lx / TILE_SIZE;
        int ly = by1;
        int sy = ly / TILE_SIZE;
        int ex1 = bx1 + bw - 1;
        int ee1 = ex1 / TILE_SIZE;
        int ey1 = by1 + bh - 1;
        int es1 = ey1 / TILE_SIZE;
        int sw = ee1 - sx + 1;
        int sh = es1 - sy + 1;
        
        long area = cellData[i];
        if (area != -1L) {
            
            // Casting each 16-bit field back to short restores its sign, so a tile coordinate of
            // -1 packed as 0xffff reads back as -1.
            short u1 = (short)((area & 0xffff000000000000L) >> 48);
            short v1 = (short)((area & 0x0000ffff00000000L) >> 32);
            short u2 = (short)((area & 0x00000000ffff0000L) >> 16);
            short v2 = (short)((area & 0x000000000000ffffL));
                        
            // Union of the new tile rectangle with the one already queued, so a pending redraw
            // only grows until refreshEntity runs. Example: queued (2,3,2,2) and new (3,3,3,1)
            // give (2,3,4,2).
            int t2 = sx + sw >= u1 + u2 ? sx + sw : u1 + u2;
            int t3 = sy + sh >= v1 + v2 ? sy + sh : v1 + v2;
            
            sx = sx <= u1 ? sx : u1;
            sy = sy <= v1 ? sy : v1;
            
            sw = t2 - sx;
            sh = t3 - sy;
            
        }
        
        // Each field is masked to 16 bits before the shift, so adding equals OR-ing; values
        // outside -32768..32767 would wrap.
        long packed = sx & 0xffff;
        packed = (packed << 16) + (sy & 0xffff);
        packed = (packed << 16) + (sw & 0xffff);
        packed = (packed << 16) + (sh & 0xffff);
        cellData[i] = packed;
        int activeState = getStat(i, IDX_ACTIVE);
        
        // Order matters: the first pass draws layers 0 and 1 under the sprite (isUpdate skips
        // layer 2), then the sprite is drawn, then the second pass starts at layer 2 so it lands
        // on top.
        if ((activeState & STATE_ACTIVE) == 0) {
            int tx1 = sx;
            int bx = (sx * TILE_SIZE) - cameraX3;
            int ty1 = sy;
            int by = (sy * TILE_SIZE) - cameraY2;
            drawClippedArea(tx1, ty1, sw, sh, bx, by, true, true, i);
        }
        
        drawSprite(bufferGraphics, i, false);
        
        // Marks the sprite as on the buffer; the re-queue step in drawClippedArea only considers
        // entities with this set.
        cellDirty[i] = true;
        
        if ((activeState & STATE_ACTIVE) == 0) {
            int tx1 = sx;
            int bx = (sx * TILE_SIZE) - cameraX3;
            int ty1 = sy;
            int by = (sy * TILE_SIZE) - cameraY2;
            drawClippedArea(tx1, ty1, sw, sh, bx, by, false, false, i);
        }
    }
    
    /**
     * Queues entity idx for redraw, merging these pixel bounds into its pending tile area.
     */
    private static void setEntityBounds(int idx, int nbx1, int nby1, int nbw, int nbh) {
    
        if ((getStat(idx, IDX_LAYER) < 0))
            return;
        
        if (nbx1 == -1 && nby1 == -1 && nbw == -1 && nbh == -1) {
            dirtyIndices[idx] = -1;
            return;
        }
        
        long area = cellData[idx];
        
        int nx = nbx1;
        int nsx = nx / TILE_SIZE;
        int ny = nby1;
        int nsy = ny / TILE_SIZE;
        int nex1 = nbx1 + nbw - 1;
        int nee1 = nex1 / TILE_SIZE;
        int ney1 = nby1 + nbh - 1;
        int nes1 = ney1 / TILE_SIZE;
        int nsw = nee1 - nsx + 1;
        int nsh = nes1 - nsy + 1;
        
        if (area != -1L) {
            
            short u1 = (short)((area & 0xffff000000000000L) >> 48);
            short v1 = (short)((area & 0x0000ffff00000000L) >> 32);
            short u2 = (short)((area & 0x00000000ffff0000L) >> 16);
            short v2 = (short)((area & 0x000000000000ffffL));
                        
            int t2 = nsx + nsw >= u1 + u2 ? nsx + nsw : u1 + u2;
            int t3 = nsy + nsh >= v1 + v2 ? nsy + nsh : v1 + v2;
            
            nsx = nsx <= u1 ? nsx : u1;
            nsy = nsy <= v1 ? nsy : v1;
            
            nsw = t2 - nsx;
            nsh = t3 - nsy;
            
        }
        
        
        long packed = nsx & 0xffff;
        packed = (packed << 16) + (nsy & 0xffff);
        packed = (packed << 16) + (nsw & 0xffff);
        packed = (packed << 16) + (nsh & 0xffff);
        cellData[idx] = packed;
        
        // Stays false until refreshEntity draws the sprite again, so the re-queue step skips an
        // entity whose redraw is already pending.
        cellDirty[idx] = false;
        
        // STATE_DIRTY keeps an entity in dirtyIndices at most once; refreshEntity clears it.
        if ((getAttribute(idx, IDX_LAYER) & STATE_DIRTY) == 0) {
            setAttribute(idx, IDX_LAYER, getAttribute(idx, IDX_LAYER) | STATE_DIRTY);
            // Grows to 10 past the count; the length is at most dirtyCount here, so the copy
            // always takes the whole old array.
            if (dirtyIndices.length <= dirtyCount) {
                int newLength = dirtyCount + 10;
                int[] resized = new int[newLength];
                System.arraycopy(dirtyIndices, 0, resized, 0,
                        min(dirtyIndices.length, newLength));
                dirtyIndices = resized;
            }
            dirtyIndices[dirtyCount++] = idx;
        }
    }
    
    /**
     * Queues a redraw from the entity's own position and size attributes.
     */
    private static void refreshBounds(int idx) {
        setEntityBounds(idx,
            getAttribute(idx, IDX_X),
            getAttribute(idx, IDX_Y),
            getAttribute(idx, IDX_W),
            getAttribute(idx, IDX_H));
    }
    
    // Clips (x2, y2, w2, h2) to the rectangle (0, 0, w, h); x and y are not used.
    private static int[] computeClip(
            int x, int y, int w, int h,
            int x2, int y2, int w2, int h2) {
        
        
        // Returns the shared clipScratch as x, y, width, height, so a caller must read it before
        // calling again. Zero width or height means no overlap or empty input.
        clipScratch[0] = 0;
        clipScratch[1] = 0;
        clipScratch[2] = 0;
        clipScratch[3] = 0;
        
        if (w <= 0 || w2 <= 0 || h <= 0 || h2 <= 0)
            return clipScratch;
        
        if (w + 0 <= x2
            || x2 + w2 <= 0
            || h + 0 <= y2
            || y2 + h2 <= 0)
            return clipScratch;
        
        clipScratch[0] = (x2 < 0) ? 0 : x2;
        clipScratch[1] = (y2 < 0) ? 0 : y2;
        // Example: w 240, x2 -10, w2 48 gives x 0, width 38; x2 220, w2 48 gives width 20.
        clipScratch[2] = (x2 > 0) ? w + 0 - x2 : x2 + w2;
        
        if (clipScratch[2] > w)
            clipScratch[2] = w;
        
        if (clipScratch[2] > w2)
            clipScratch[2] = w2;
        
        clipScratch[3] = (y2 > 0) ? h + 0 - y2 : y2 + h2;
        
        if (clipScratch[3] > h)
            clipScratch[3] = h;
        
        if (clipScratch[3] > h2)
            clipScratch[3] = h2;
        return clipScratch;
    }
    
    private static void drawAreaLayers(int tx1, int ty1, int tw, int th,
            int bx, int by, boolean writeCache) {
        drawClippedArea(tx1, ty1, tw, th, bx, by,
            true, false, -1);
    }
    
    private static void drawClippedArea(int tx1, int ty1, int w, int h,
            int bx, int by, boolean writeCache,
            boolean isUpdate, int entity) {
        int sw = viewWidth;
        int sh = viewHeight;
        
        int[] vis = computeClip(0, 0, sw, sh,
                bx, by, w * TILE_SIZE, h * TILE_SIZE);
        
        if (vis[2] <= 0 || vis[3] <= 0)
            return;
        
        // First visible tile column and row: the pixels cut off by the clip, in whole tiles, moved
        // past tx1 and ty1.
        int stx = tx1 - (bx - vis[0]) / TILE_SIZE;
        int sty = ty1 - (by - vis[1]) / TILE_SIZE;
        
        int dx = vis[0];
        int dy = vis[1];
        // Only whole tiles count: a visible width of 50 pixels gives 2 columns.
        int btx = vis[2] / TILE_SIZE;
        int bty = vis[3] / TILE_SIZE;
        
        Graphics gb = bufferGraphics;
        gb.setColor(0xFF000000);
        int[] idx = tileIndices;
        
        for (int ty = sty; ty < sty + bty; ty++) {
            int y_ty = ty - sty;
            int yPos = dy + y_ty * TILE_SIZE;
            int xPos = dx;
            int clipY = 0;
            if (yPos < 0)
                clipY = yPos;
            for (int tx = stx; tx < stx + btx; tx++) {
                int clipX = 0;
                if (xPos < 0)
                    clipX = xPos;
                if (tx >= 0 && tx < mapWidth
                        && ty >= 0 && ty < mapHeight2) {
                    
                    // cellFlags bits 0x01, 0x02 and 0x04 record that layer 0, 1 or 2 of a cell is
                    // already drawn; such layers are skipped until clearCellFlags or clearCells
                    // resets them. A pass without writeCache draws layer 2 only.
                    layerLoop: for (int layer = (writeCache) ? 0 : 2;
                            layer < 3; layer++) {
                        
                        switch (layer) {
                        case 0:
                            if ((cellFlags[tx][ty]
                                    & 0x01) == 0x01) {
                                continue layerLoop;
                            }
                            break;
                        case 1:
                            if ((cellFlags[tx][ty]
                                    & 0x02) == 0x02) {
                                continue layerLoop;
                            }
                            break;
                        case 2:
                            if ((cellFlags[tx][ty]
                                    & 0x04) == 0x04) {
                                continue layerLoop;
                            }
                            break;
                        }
                        
                        if (isUpdate && layer == 2)
                            continue;
                        
                        // Background pass of an entity refresh: a layer is left out of a cell when
                        // another fully active entity overlaps it and isBefore(entity, other) is
                        // false.
                        if (writeCache && isUpdate && entity != -1) {
                            short[] ids = activeIds;
                            for (int eIdx = 0;
                                    eIdx < activeCount; eIdx++) {
                                if (entity == ids[eIdx])
                                    continue;
                                
                                int flags = getStat(ids[eIdx],
                                        IDX_ACTIVE);
                                
                                if ((flags & STATE_ACTIVE) != 0)
                                    continue;
                                
                                if ((flags & BIT_ACTIVE_FULL) == 0)
                                    continue;
                                
                                if (!overlapsEntity(ids[eIdx], tx, ty))
                                    continue;
                                
                                if (!isBefore(entity, ids[eIdx])) {
                                    continue layerLoop;
                                }
                            }
                        }
                        
                        // Foreground pass: layer 2 is left out of a cell when another fully active
                        // entity on currentLayer overlaps it and isBefore(entity, other) holds.
                        if (!isUpdate && entity != -1 && layer == 2) {
                            short[] ids = activeIds;
                            for (int eIdx = 0;
                                    eIdx < activeCount; eIdx++) {
                                int entIdx = ids[eIdx];
                                if (entity == entIdx)
                                    continue;
                                
                                int flags = getStat(entIdx, IDX_ACTIVE);
                                
                                if ((flags & STATE_ACTIVE) != 0)
                                    continue;
                                
                                if ((flags & BIT_ACTIVE_FULL) == 0)
                                    continue;
                                
                                // slot 1 holds the layer the entity is on
                                if (getStat(entIdx, 1) != currentLayer)
                                    continue;
                                
                                if (!overlapsEntity(entIdx, tx, ty))
                                    continue;
                                
                                if (isBefore(entity, entIdx)) {
                                    continue layerLoop;
                                }
                            }
                        }
                        
                        // Area redraw with no entity: layer 2 is not drawn under any fully active
                        // entity on currentLayer; that entity's own refresh draws layer 2 over its
                        // sprite in its second pass.
                        if (writeCache && layer == 2
                                && entity == -1) {
                            short[] ids = activeIds;
                            for (int eIdx = 0;
                                    eIdx < activeCount; eIdx++) {
                                
                                int entIdy = ids[eIdx];
                                if ((entIdy == -1)
                                        || entIdy == -2)
                                    continue;
                                
                                if (cellData2[entIdy] == null)
                                    continue;
                                
                                int flags = getStat(entIdy,
                                        IDX_ACTIVE);
                                if ((flags & STATE_ACTIVE) != 0)
                                    continue;
                                
                                if ((flags & BIT_ACTIVE_FULL) == 0)
                                    continue;
                                
                                if (getStat(entIdy,
                                        IDX_LAYER) < 0)
                                    continue;
                                
                                if (getStat(entIdy, 1) != currentLayer) {
                                    continue;
                                }
                                
                                if (!overlapsEntity(entIdy, tx, ty))
                                    continue;
                                
                                continue layerLoop;
                            }
                        }
                        
                        int tileIdx = tileIndex(tx, ty, layer);
                        
                        // An empty layer-0 cell is still flagged and filled black, so later passes
                        // do not fill it again.
                        if (layer == 0 && tileIdx == -1) {
                            cellFlags[tx][ty] |= 0x01;
                            
                            setClipRectSaved(gb, 
                                clipX, clipY, viewWidth - clipX, viewHeight - clipY);
                            
                            intersectClip(gb, xPos, yPos,
                                TILE_SIZE, TILE_SIZE);
                                
                            gb.setColor(0x00000000);
                            gb.fillRect(xPos, yPos,
                                TILE_SIZE, TILE_SIZE);
                        } else if (tileIdx >= 0) {
                            // Each tileIndices entry packs the image index in the high 16 bits and
                            // the x offset within that image in the low 16; the image is shifted
                            // left by that offset and the clip keeps one 24-pixel slice.
                            int img = idx[tileIdx] >>> 16;
                            int imgX = idx[tileIdx]
                                    & 0xffff;
                            
                            setClipRectSaved(gb, 
                                clipX, clipY, viewWidth - clipX, viewHeight - clipY);
                            
                            intersectClip(gb, xPos, yPos,
                                TILE_SIZE, TILE_SIZE);
                            
                            switch (layer) {
                            case 0:
                                cellFlags[tx][ty] |= 0x01;
                                break;
                            case 1:
                                cellFlags[tx][ty] |= 0x02;
                                break;
                            case 2:
                                cellFlags[tx][ty] |= 0x04;
                                break;
                            }
                            
                            // 0x14 is Graphics.TOP | Graphics.LEFT.
                            gb.drawImage(iconImages[img],
                                xPos - imgX,
                                yPos, 0x14);
                        }
                    }
                }
                
                xPos += TILE_SIZE;
                
            }
        }
        
        // After an area redraw, sprites already drawn that touch the redrawn area, with a 1-pixel
        // margin, are queued again because the new tiles covered them. Adding cameraX3 and
        // cameraY2 puts the area in map pixels, like the sprite bounds.
        if (writeCache && !isUpdate) {
            
            short[] activeEntities = activeIds;
            int curX = cameraX3 + dx;
            int curY = cameraY2 + dy;
            int curW = btx * TILE_SIZE;
            int curH = bty * TILE_SIZE;
            
            for (int i = 0, count = activeCount; i < count; i++) {
                
                if ((entity == activeEntities[i])
                        || (activeEntities[i] == -1))
                    continue;
                
                short[] spriteData_i = cellData2[activeEntities[i]];
                
                if (!cellDirty[activeEntities[i]]
                        || spriteData_i == null
                        || spriteData_i.length == 0)
                    continue;
                
                // spriteData[0] is the offset of the current frame data; -1 there means no bounds,
                // and the pixel bounds sit at offset + 6..9.
                short o_i = spriteData_i[0];
                if (spriteData_i[o_i] == -1)
                    continue;
                
                short bx1 = spriteData_i[o_i + IDX_X];
                short by1 = spriteData_i[o_i + IDX_Y];
                short bw1 = spriteData_i[o_i + IDX_W];
                short bh1 = spriteData_i[o_i + IDX_H];
                
                int endX = roundUpTo24(bx1 + bw1);
                int endY = roundUpTo24(by1 + bh1);
                
                // Tile-aligned pixel bounds; setEntityBounds turns them back into tiles.
                int tileX = bx1 / TILE_SIZE * TILE_SIZE;
                int tileY = by1 / TILE_SIZE * TILE_SIZE;
                
                int newWidth = endX - tileX;
                int newHeight = endY - tileY;
                
                if (rectsIntersect(
                        curX, curY, curW, curH,
                        tileX - 1, tileY - 1,
                        newWidth + 2, newHeight + 2)) {
                    
                    setEntityBounds(activeEntities[i],
                        tileX, tileY,
                        newWidth,
                        newHeight);
                }
            }
        }
        
        // Resets the clip that the tile loop narrowed to single tiles.
        setClipRect(gb, 0, 0, sw, sh);
    }
    
    /**
     * Whether the entity's pixel bounds meet the 24-by-24 tile at (tx1, ty1). Example: tile (2,1)
     * spans pixels 48..71 across and 24..47 down.
     */
    private static boolean overlapsEntity(int entity, int tx1, int ty1) {
        
        short[] spriteData = cellData2[entity];
        if (spriteData == null)
            return false;
        
        short o = spriteData[0];
        if (spriteData.length > 0 && spriteData[o] != -1) {
            int nx = tx1 * TILE_SIZE;
            int ny = ty1 * TILE_SIZE;
            int nw = TILE_SIZE;
            int nh = TILE_SIZE;
            
            short bx = spriteData[o + IDX_X];
            short by = spriteData[o + IDX_Y];
            short bw = spriteData[o + IDX_W];
            short bh = spriteData[o + IDX_H];
            
            if (rectsIntersect(nx, ny, nw, nh, bx, by, bw, bh)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * isActive stays true while counter is above zero.
     */
    private static void startShake(int duration, int amountX, int amountY) {
        counter = duration;
        shakeDuration = duration;
        shakeAmountX = amountX;
        shakeAmountY = amountY;
        vibrate(duration);
    }
    
    private static boolean isActive() {
        return (counter > 0);
    }
    
    private static void clearCellFlags() {
        // Uses the length of column 0 for every column, so there must be at least one column and
        // all columns need the same height.
        for (int x = 0; x < cellFlags.length; x++) {
            for (int y = 0; y < cellFlags[0].length; y++) {
                cellFlags[x][y] = 0;
            }
        }
    }
    
    /**
     * Arguments are in tiles. The rectangle is clipped to the map, so parts outside it are
     * ignored; cleared cells have their layers drawn again on the next pass.
     */
    private static void clearCells(int bx, int by, int bw, int bh) {
        
        int[] vis = computeClip(0, 0, mapWidth, mapHeight2,
                bx, by, bw, bh);
        
        if (vis[2] <= 0 || vis[3] <= 0)
            return;
        
        for (int sx = vis[0]; sx < vis[0] + vis[2]; sx++) {
            for (int sy = vis[1]; sy < vis[1] + vis[3]; sy++) {
                cellFlags[sx][sy] = 0;
            }
        }
    }
    
}
