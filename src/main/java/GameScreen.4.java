import java.io.ByteArrayOutputStream;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * Game canvas whose state lives entirely in static fields, so all instances share it.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    private static int stateCode;
    private static int unitCount;
    private static short[] candidates;
    private static int selectedIndex;
    private static short[] shortTable;
    private static int focusIndex2;
    private static int viewX;
    private static int viewY;
    private static int columnCount;
    private static int rowCount;
    private static short[] enemyData;
    private static int cellCount;
    private static short[] groupTable;
    private static short[] auxSlots;
    private static int altFocusIndex;
    private static int focusSlot2;
    private static short[] objectTable;
    private static int[] intTable;
    private static int bufferOffset;
    private static int frameCounter = 0;
    private static int[] colorPalette3 = { 1579319, 1966636, 1054222, 4857090 };
    /**
     * Parallel arrays indexed by entity slot 0..entityCount-1, with room for 50 slots.
     */
    private static int[] entityIds = new int[50];
    private static int[] durations = new int[50];
    private static boolean[] dirtyFlags = new boolean[50];
    private static int entityCount = 0;
    private static int[] attackInfo = new int[4];
    private static int[] distanceTable = new int[50];
    private static int[] entityOwnerA = new int[50];
    private static int[] angleBuffer = new int[50];
    private static int[] deadFlags = new int[50];
    private static boolean[] dirtyFlags2 = new boolean[50];
    private static boolean[] enabledFlags = new boolean[50];
    private static int[][] entityStateBuffers = new int[4][];

    // Stats data
    private static short[] baseAttack, baseDefense, baseSpeed, baseRange, baseHp, baseMp;
    private static byte[] animBankData;
    private static int attackTimer = -1;
    private static boolean paused2;
    private static short attributeA, attributeB;
    private static int mapLeft, mapTop;
    private static int targetX, targetY;
    private static int currentLayer;
    private static boolean[] channelLoaded;

    // RMS String Utils
    private static ByteArrayOutputStream byteBuffer;
    private static RecordStore recordStore;

    private static short[][] eventQueue;

    /**
     * Moves one unit a single step in direction dir, keeping it inside minX..maxX and minY..maxY.
     * A dir outside 1..8 gives no motion. Instead of moving, the unit may turn, queue an
     * interaction or slide along a blockage.
     */
    private static void steerUnit(int id, int dir, int accelLimit, int decelLimit, int minX, int maxX, int minY, int maxY, int faceDir, int animType, int speedPercent) {
        // --- movement speeds per direction, scaled by percentage ---
        int flags = getStat(id, 2);
        // With flag 16 set and flag 64 clear, the speeds are smaller. Otherwise, at speedPercent
        // 1, a straight step is 4 across or 3 down, and a diagonal step is 3 across and 2 down.
        int isDiagonal = ((flags & 16) != 0 && (flags & 64) == 0) ? 1 : 0;
        int longX = speedPercent * (isDiagonal != 0 ? 2 : 4);
        int longY = speedPercent * (isDiagonal != 0 ? 2 : 3);
        int shortX = speedPercent * (isDiagonal != 0 ? 1 : 3);
        int shortY = speedPercent * (isDiagonal != 0 ? 1 : 2);

        int vx = 0, vy = 0;
        int dispDir = -1, sprDir = -1;
        // Directions 1..4 give negative y, positive x, positive y and negative x; 5..8 are the
        // diagonals. For a diagonal, sprDir follows the vertical axis and dispDir the horizontal
        // one.
        switch (dir) {
            default:
                break;
            case 1:
                vy = 0 - longY;
                sprDir = 0;
                dispDir = 0;
                break;
            case 2:
                vx = longX + 0;
                sprDir = 1;
                dispDir = 1;
                break;
            case 3:
                vy = longY + 0;
                sprDir = 2;
                dispDir = 2;
                break;
            case 4:
                vx = 0 - longX;
                sprDir = 3;
                dispDir = 3;
                break;
            case 5:
                vx = 0 - shortX;
                vy = 0 - shortY;
                sprDir = 0;
                dispDir = 3;
                break;
            case 6:
                vx = shortX + 0;
                vy = 0 - shortY;
                sprDir = 0;
                dispDir = 1;
                break;
            case 7:
                vx = 0 - shortX;
                vy = shortY + 0;
                sprDir = 2;
                dispDir = 3;
                break;
            case 8:
                vx = shortX + 0;
                vy = shortY + 0;
                sprDir = 2;
                dispDir = 1;
                break;
        }
        if (faceDir >= 0) {
            dispDir = faceDir;
        }

        // --- turn-in-place when forced direction differs ---
        boolean slides = (flags & 32) != 0;
        // A unit without flag 32 whose facing differs only turns on this call and returns, so the
        // move happens on the next call.
        if (dispDir >= 0 && !slides && dispDir != getStat(id, 4)) {
            setStat(id, 4, dispDir);
            if (animType >= 0) {
                setStat(id, 5, animType);
            }
            refreshEntity2(id);
            return;
        }

        // --- intended displacement, clamped to speed limits and map bounds ---
        if (vx > accelLimit) {
            vx = accelLimit;
        } else if (vx < -accelLimit) {
            vx = -accelLimit;
        }
        if (vy > decelLimit) {
            vy = decelLimit;
        } else if (vy < -decelLimit) {
            vy = -decelLimit;
        }
        int clamped = clampMove(id, vx, vy, minX, maxX, minY, maxY);
        // clampMove packs dx into bits 8..15 and dy into bits 0..7; the byte casts restore their
        // signs.
        byte dx = (byte) ((clamped >>> 8) & 0xFF);
        byte dy = (byte) clamped;

        boolean changed = false;

        if (dx != 0 || dy != 0) {
            // --- resolve collisions with other sprites ---
            int res = resolveMove(id, dx, dy);
            // Bit 0x20000 means an interaction was queued, so the unit stays in place.
            if ((res & 0x00020000) != 0) {
                dx = 0;
                dy = 0;
            } else {
                dx = (byte) ((res >>> 8) & 0xFF);
                dy = (byte) res;
            }
            // There is neither a free step nor an interaction, so look for a sideways gap one row
            // or column ahead.
            if ((res & 0x00010000) == 0 && (res & 0x00020000) == 0) {
                // --- wall sliding: try nearby tiles when moving into blockage ---
                int sx = getAttribute(id, 4);
                int sy = getAttribute(id, 5);
                int slideX = 0, slideY = 0;
                boolean found = false;
                switch (sprDir) {
                    case 0:
                    case 2: {
                        slideX = -1;
                        int row = sy + (sprDir == 2 ? 1 : -1);
                        if (row < minY || row > maxY) {
                            found = false;
                            break;
                        }
                        // Offsets are tried in the order -1, 1, -2, 2 and so on up to 48. The
                        // nearest free cell wins, and on equal distance the negative side wins.
                        while (true) {
                            int col = sx + slideX;
                            if (col >= minX && col <= maxX && checkSpriteCollision(id, col, row, true, false, true) == 0) {
                                found = true;
                                break;
                            }
                            if (slideX < 0) {
                                slideX = -slideX;
                            } else {
                                slideX = -(slideX + 1);
                            }
                            if (slideX < -48) {
                                found = false;
                                break;
                            }
                        }
                        break;
                    }
                    case 1:
                    case 3: {
                        slideY = -1;
                        int col = sx + (sprDir == 1 ? 1 : -1);
                        if (col < minX || col > maxX) {
                            found = false;
                            break;
                        }
                        while (true) {
                            int row = sy + slideY;
                            if (row >= minY && row <= maxY && checkSpriteCollision(id, col, row, true, false, true) == 0) {
                                found = true;
                                break;
                            }
                            if (slideY < 0) {
                                slideY = -slideY;
                            } else {
                                slideY = -(slideY + 1);
                            }
                            if (slideY < -48) {
                                found = false;
                                break;
                            }
                        }
                        break;
                    }
                    // With no sprDir the slide stays at 0,0, which ends in no motion.
                    default:
                        found = true;
                        break;
                }
                if (found) {
                    // The sideways step is capped at the straight speed: a gap 10 cells away with
                    // longX 4 moves only 4 now.
                    if (slideX > longX) {
                        slideX = longX;
                    } else if (slideX < -longX) {
                        slideX = -longX;
                    }
                    if (slideY > longY) {
                        slideY = longY;
                    } else if (slideY < -longY) {
                        slideY = -longY;
                    }
                    byte fallbackDx = (byte) slideX;
                    byte fallbackDy = (byte) slideY;
                    res = (fallbackDx & 0xFF) << 8 | (fallbackDy & 0xFF);
                } else {
                    // Internal marker for "no gap found", kept apart from bits 0x10000 and
                    // 0x20000.
                    res = 0x00040000;
                }
                if ((res & 0x00040000) != 0) {
                    dx = 0;
                    dy = 0;
                } else {
                    int lim = clampMove(id, (byte) (res >>> 8 & 0xFF), (byte) res, minX, maxX, minY, maxY);
                    dx = (byte) ((lim >>> 8) & 0xFF);
                    dy = (byte) lim;
                }
                if (dx != 0 || dy != 0) {
                    res = resolveMove(id, dx, dy);
                    // The slide is kept only if a free step is found and no interaction is queued.
                    if ((res & 0x00010000) == 0 || (res & 0x00020000) != 0) {
                        dx = 0;
                        dy = 0;
                    } else {
                        dx = (byte) (res >>> 8 & 0xFF);
                        dy = (byte) res;
                    }
                }
            }

            if (dx != 0 || dy != 0) {
                moveSprite(id, getAttribute(id, 4) + dx, getAttribute(id, 5) + dy);
            }
            // --- free movement updates sprite facing direction based on motion ---
            if (slides && (dx != 0 || dy != 0)) {
                if (faceDir < 0) {
                    int adx = abs(dx), ady = abs(dy);
                    // The larger axis of motion sets the facing, and on equal axes the current
                    // axis is kept. For example, dx 2 and dy -2 while facing 1 stays horizontal
                    // and ends up facing 1.
                    if (adx > ady || (adx == ady && adx > 0 && (dispDir == 1 || dispDir == 3))) {
                        dispDir = dx > 0 ? 1 : 3;
                    } else if (ady > adx || (ady == adx && ady > 0 && (dispDir == 0 || dispDir == 2))) {
                        dispDir = dy > 0 ? 2 : 0;
                    }
                }
                changed |= setStat(id, 4, dispDir);
            }
        }

        // Without an explicit animType, 0 is used when the unit stands and 7 when it moved.
        int s = animType >= 0 ? animType : (dx == 0 && dy == 0 ? 0 : 7);
        changed |= setStat(id, 5, s);
        // setStat results are collected so the entity is refreshed at most once per call.
        if (changed) {
            refreshEntity2(id);
        }
    }

    /**
     * Limits the step so the unit stays within the bounds, then packs it as two signed bytes. For
     * example, dx -3 and dy 2 give 0xFD02. Steps outside -128..127 wrap.
     */
    private static int clampMove(int id, int dx, int dy, int minX, int maxX, int minY, int maxY) {
        int sx = getAttribute(id, 4), sy = getAttribute(id, 5);
        if (sx + dx < minX) {
            dx = minX - sx;
        } else if (sx + dx > maxX) {
            dx = maxX - sx;
        }
        if (sy + dy < minY) {
            dy = minY - sy;
        } else if (sy + dy > maxY) {
            dy = maxY - sy;
        }
        byte bx = (byte) dx;
        byte by = (byte) dy;
        return (bx & 0xFF) << 8 | (by & 0xFF);
    }

    /**
     * Shrinks the step toward zero until the destination is free, then tries to queue an
     * interaction. In the result, bit 17 means an interaction was queued, bit 16 means a free step
     * was found, bits 8..15 hold dx and bits 0..7 hold dy.
     */
    private static int resolveMove(int id, int dx, int dy) {
        int origX = dx, origY = dy;
        int sx = getAttribute(id, 4), sy = getAttribute(id, 5);
        // shrink step until there is no collision
        boolean pass1Ok = true;
        boolean varsOk;
        while (checkSpriteCollision(id, sx + dx, sy + dy, true, false, false) != 0) {
            // If the remaining step is at most one cell along a single axis, or zero, and still
            // collides, no move is possible.
            if (dx >= -1 && dx <= 1 && dy >= -1 && dy <= 1 && (dx == 0 || dy == 0)) {
                pass1Ok = false;
                break;
            }
            // Once one axis of a diagonal is at 1, only the other axis shrinks; otherwise both
            // shrink. For example, 3,-2 becomes 2,-1, then 1,-1, then 0,-1.
            if (dx != 0 && dy != 0 && (dx >= -1 && dx <= 1 || dy >= -1 && dy <= 1)) {
                if (dy >= -1 && dy <= 1) {
                    if (dx > 0) {
                        dx--;
                    } else if (dx < 0) {
                        dx++;
                    }
                } else if (dy > 0) {
                    dy--;
                } else if (dy < 0) {
                    dy++;
                }
            } else {
                if (dx > 0) {
                    dx--;
                } else if (dx < 0) {
                    dx++;
                }
                if (dy > 0) {
                    dy--;
                } else if (dy < 0) {
                    dy++;
                }
            }
        }
        // A diagonal that lost an axis is retried from the full step, shrinking x completely
        // before y. This second result replaces the first.
        if (origX != 0 && origY != 0 && (dx == 0 || dy == 0)) {
            dx = origX;
            dy = origY;
            pass1Ok = true;
            while (checkSpriteCollision(id, sx + dx, sy + dy, true, false, false) != 0) {
                if (dx >= -1 && dx <= 1 && dy >= -1 && dy <= 1 && (dx == 0 || dy == 0)) {
                    pass1Ok = false;
                    break;
                }
                if (dx > 0) {
                    dx--;
                } else if (dx < 0) {
                    dx++;
                } else if (dy > 0) {
                    dy--;
                } else if (dy < 0) {
                    dy++;
                }
            }
        }
        // varsOk is true only when the full requested step is free.
        varsOk = pass1Ok && dx == origX && dy == origY;
        boolean bBox3Ok = false;
        // interact with whatever sits at the intended destination
        if (pass1Ok || (getStat(id, 2) & 32) == 0 || checkSpriteCollision(id, sx + dx, sy + dy, false, false, false) == 0) {
            bBox3Ok = tryCollide(id, sx + origX, sy + origY, varsOk);
        }
        // If nothing was queued and the step was shortened, the shortened destination is tried as
        // well.
        if (!bBox3Ok && !varsOk && pass1Ok) {
            bBox3Ok = tryCollide(id, sx + dx, sy + dy, true);
        }
        return (bBox3Ok ? ONE_INSTRUCTION : 0) | (pass1Ok ? ZERO_INSTRUCTION : 0) | ((dx & 0xFF) << 8) | (dy & 0xFF);
    }

    private static final int ZERO_INSTRUCTION = 0x00010000;
    private static final int ONE_INSTRUCTION = 0x00020000;

    // Looks for a sprite at the given spot that can be interacted with and queues
    // the interaction; returns true if one was queued.
    private static boolean tryCollide(int id, int bBox1, int bBox2, boolean vars) {
        int hit = 0;
        // The search resumes from hit, which is advanced past each match, so every target is
        // visited once.
        while ((hit = findTarget(id, bBox1, bBox2, hit, true, false, false)) != -1) {
            hit++;
            int t = hit - 1;
            int f0 = getStat(id, 13);
            int f1 = getStat(hit - 1, 13);
            if (!vars && ((f0 & 1024) != 0 || (f1 & 1024) != 0)) {
                continue;
            }
            boolean swap;
            // Flag 16 on the mover swaps the roles, so the target becomes the initiator in the
            // queued event.
            if (swap = (f0 & 16) != 0) {
                int s = id;
                id = t;
                t = s;
                s = f0;
                f0 = f1;
                f1 = s;
            }
            int ac;
            // An interaction needs flag 8 on the initiator, a non-negative stat 7 on the other
            // side and flag 4 clear on both. While focusSlot2 is set, neither side may be
            // focusIndex2 or altFocusIndex.
            if ((f0 & 8) != 0 && (ac = getStat(t, 7)) >= 0
                    && (f0 & 4) == 0 && (f1 & 4) == 0
                    && (focusSlot2 == -1 || (id != focusIndex2 && t != focusIndex2 && id != altFocusIndex && t != altFocusIndex))) {
                // Flag 4 marks both sides as busy, so neither can start another interaction until
                // the flag is cleared.
                setStat(id, 13, (f0 | 4));
                f1 |= 4;
                f1 |= 256;
                setStat(t, 13, f1);
                if ((f1 & 32) != 0) {
                    saveGameState(-1, -1, -1);
                }
                int queuePos = findFreeSlot();
                // Event layout: [2] the other unit, [3] the initiator, [4] the stat 7 value, [5] 1
                // when the roles were swapped. It is queued as type 18.
                short[] slot = eventQueue[queuePos];
                slot[3] = (short) id;
                slot[2] = (short) t;
                slot[4] = (short) ac;
                slot[5] = (short) (swap ? 1 : 0);
                queueOrSpawn(18, false, queuePos, true);
                return true;
            }
        }
        return false;
    }


    /**
     * Clears the busy flag 4 set by tryCollide; a negative id or t is skipped.
     */
    private static void clearBlockFlags(int id, int t) {
        if (id >= 0) {
            setStat(id, 13, getStat(id, 13) & ~4);
        }
        if (t >= 0) {
            setStat(t, 13, getStat(t, 13) & ~4);
        }
    }

    private static void shiftSprites(int dx, int dy) {
        // shift every sprite on the current layer, dropping those pushed out of bounds
        short[] copy = new short[unitCount];
        System.arraycopy(candidates, 0, copy, 0, unitCount);
        for (int i = 0; i < copy.length; i++) {
            short id;
            if (getStat(id = copy[i], 3) < 0 || getStat(id, 1) != currentLayer) {
                continue;
            }
            int px = getAttribute(id, 4);
            int py = getAttribute(id, 5);
            // The box is the position plus stats 9/10 as offset and 11/12 as size. After the shift
            // it must stay within 0..attributeA and 0..attributeB.
            int boxL = px + getStat(id, 9);
            int boxT = py + getStat(id, 10);
            int boxR = boxL + getStat(id, 11);
            int boxB = boxT + getStat(id, 12);
            boolean var14 = boxL + dx >= 0 && boxR + dx <= attributeA && boxT + dy >= 0 && boxB + dy <= attributeB;
            if (var14) {
                // Collision bit 128 at the new spot blocks the shift just as leaving the bounds
                // does.
                var14 = (checkSpriteCollision(id, getAttribute(id, 4) + dx, getAttribute(id, 5) + dy, false, false, false) & 128) == 0;
            }
            if (var14) {
                moveSprite(id, getAttribute(id, 4) + dx, getAttribute(id, 5) + dy);
                // The view fields move together with the focus sprite.
                if (id == focusIndex2) {
                    mapLeft += dx;
                    mapTop += dy;
                    targetX += dx;
                    targetY += dy;
                }
                // shift sprite data
                for (int j = 0; j < 16; j++) {
                    // enemyData holds 16 records of 19 shorts, keyed by id at offset 0. Fields
                    // 10/11 and 13/14 are shifted as x/y pairs.
                    int off = j * 19;
                    if (enemyData[off] == id) {
                        enemyData[off + 10] += (short) dx;
                        enemyData[off + 11] += (short) dy;
                        enemyData[off + 13] += (short) dx;
                        enemyData[off + 14] += (short) dy;
                    }
                }
                for (int j = 0; j < 15; j++) {
                    // objectTable holds 15 records of 4 shorts; fields 2/3 are shifted as x/y.
                    int off = j << 2;
                    if (objectTable[off] == id) {
                        objectTable[off + 2] += (short) dx;
                        objectTable[off + 3] += (short) dy;
                    }
                }
            } else if (!var14) {
                int oc = 0;
                // A sprite that can't move is removed through its first groupTable or auxSlots
                // entry, and that slot is set to -1. If it has no such entry, an event of type 19
                // is queued for it.
                for (int j = 0; j < 3; j++) {
                    int off = j * 5;
                    if (groupTable[off] == id) {
                        removeObject(id);
                        groupTable[off] = -1;
                        oc = 1;
                        break;
                    }
                }
                if (oc == 0) {
                    for (int j = 0; j < 12; j++) {
                        if (auxSlots[j] == id) {
                            removeObject(id);
                            auxSlots[j] = -1;
                            oc = 1;
                            break;
                        }
                    }
                }
                if (oc == 0) {
                    int queuePos = findFreeSlot();
                    short[] slot = eventQueue[queuePos];
                    slot[2] = (short) id;
                    slot[5] = 0;
                    queueOrSpawn(19, true, queuePos, false);
                }
            }
        }
        sortOpenList(true);
    }

    private static void incrementOffset() {
        bufferOffset++;
    }

    private static void decrementOffset() {
        // Never goes below 0.
        if (--bufferOffset < 0) {
            bufferOffset = 0;
        }
    }

    /**
     * Loads once, since a non-null baseAttack means all tables are present. Streams 0..5 are short
     * tables and stream 6 is the byte bank; all are read before closeResource.
     */
    private static void loadStats() {
        if (baseAttack != null) {
            return;
        }
        openResource("/stats.bin");
        baseAttack = (short[]) readArray(openResourceStream(null, 0), 2, 2);
        baseDefense = (short[]) readArray(openResourceStream(null, 1), 2, 2);
        baseSpeed = (short[]) readArray(openResourceStream(null, 2), 2, 2);
        baseRange = (short[]) readArray(openResourceStream(null, 3), 2, 2);
        baseHp = (short[]) readArray(openResourceStream(null, 4), 2, 2);
        baseMp = (short[]) readArray(openResourceStream(null, 5), 2, 2);
        animBankData = (byte[]) readArray(openResourceStream(null, 6), 1, 1);
        closeResource();
    }

    /**
     * Appends to the parallel arrays and returns the new slot. There is no bound check, so a 51st
     * registration throws ArrayIndexOutOfBoundsException.
     */
    private static int registerEntity(int id, boolean dirty) {
        entityIds[entityCount] = id;
        durations[entityCount] = getAttribute(id, 9);
        dirtyFlags[entityCount] = dirty;
        distanceTable[entityCount] = -1;
        entityOwnerA[entityCount] = -1;
        angleBuffer[entityCount] = -1;
        deadFlags[entityCount] = -1;
        dirtyFlags2[entityCount] = false;
        enabledFlags[entityCount] = false;
        return entityCount++;
    }

    /**
     * Removes the first slot holding id by moving the last slot into it. Order is not kept, and
     * the last entity's slot index changes. The freed slot is reset; an absent id is ignored.
     */
    private static void unregisterEntity(int id) {
        for (int i = 0; i < entityCount; i++) {
            if (entityIds[i] == id) {
                dirtyFlags[i] = dirtyFlags[--entityCount];
                entityIds[i] = entityIds[entityCount];
                distanceTable[i] = distanceTable[entityCount];
                entityOwnerA[i] = entityOwnerA[entityCount];
                angleBuffer[i] = angleBuffer[entityCount];
                deadFlags[i] = deadFlags[entityCount];
                dirtyFlags2[i] = dirtyFlags2[entityCount];
                durations[i] = durations[entityCount];
                enabledFlags[i] = enabledFlags[entityCount];
                distanceTable[entityCount] = -1;
                entityOwnerA[entityCount] = -1;
                angleBuffer[entityCount] = -1;
                deadFlags[entityCount] = -1;
                enabledFlags[entityCount] = false;
                dirtyFlags2[entityCount] = false;
                durations[entityCount] = -1;
                break;
            }
        }
    }

}
