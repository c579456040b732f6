import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Game canvas whose level state lives in static tables; objects are addressed by id as indexes
 * into cellData2.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    private static int activeCount;

    private static short[] activeIds;

    private static int bTarget;

    private static short[] candidates;

    private static short[] spriteData;

    private static short[] tileFlags;

    private static int cameraX2;

    private static short[] spriteFlags;

    private static short[] entityStateTable;

    private static int itemCursor;

    private static int focusIndex2;

    private static int meterSource;

    private static int levelIndex;

    private static int meterValue;

    private static int meterMax;

    private static int coinCount;

    private static int bonusLevel;

    private static boolean dirty;

    private static short[] enemyData;

    private static int menuIndex;

    private static int[] arcTable = { 0, 10, 20, 29, 38, 47, 56, 63, 71, 77, 83, 88, 92, 96, 98, 100, 100, 100, 98, 96, 92,
            88, 83, 77, 71, 63, 56, 47, 38, 29, 20, 10, 0 };

    private static int[] easeTable = { 0, 0, 1, 2, 4, 6, 8, 11, 15, 18, 22, 26, 31, 35, 40, 45, 50, 55, 60, 65, 69, 74, 78, 82,
            85, 89, 92, 94, 96, 98, 99, 100, 100 };

    private static int selectedIndex = -1;

    private static short[] groupTable;

    private static short[] auxSlots;

    private static int dirtyFlag;

    private static int lastY;

    private static int focusSlot2;

    private static int cursor;

    private static short[] objectTable;

    private static int[] cooldownTimers;

    private static short[] frameIndexes;

    private static long[] deadlineTable;

    private static int battleState;

    private static char[][] textLines;

    private static int[] hpBuffer;

    private static int textCursor;

    private static int bufferOffset;

    private static Image backdropImage;

    private static int frameCounter = 0;

    private static int[] colorPalette3 = new int[] { 1579319, 1966636, 1054222, 4857090 };

    private static int[] entityOwnerA = new int[50];

    private static int[] scratch = new int[4];

    private static int progress;

    private static boolean paused2;

    private static short statusCode;

    private static int viewWidth;

    private static int viewHeight;

    private static int currentLayer;

    private static short[][] templateTable;

    private static short[][] cellData2;

    private static int cameraX3;

    private static int cameraY2;

    private static boolean loaded;

    private static ByteArrayOutputStream byteBuffer;

    private static GameMidlet midlet;

    // Keeps the visible objects ordered by depth; overlapping pairs that swap get their shared area redrawn.
    private static void sortOpenList(boolean pending) {
        short[] ids = activeIds;
        short[][] cells = cellData2;
        boolean swapped = false;
        int count = activeCount;
        boolean again;
        do {
            again = false;
            for (int i = 1; i < count; i++) {
                short idA;
                short[] cellA;
                short headA = (cellA = cells[idA = ids[i - 1]])[0];
                short idB;
                short[] cellB;
                short headB = (cellB = cells[idB = ids[i]])[0];
                int costA = Integer.MAX_VALUE;
                if (cellA != null && cellA.length > 0) {
                    int stateA;
                    if (((stateA = getStat(idA, 2)) & 0x8) == 0) {
                        pending = true;
                        swapped = true;
                    } else {
                        costA = cellA[headA + 5];
                        if ((stateA & 0x1) != 0)
                            costA += 1073741823;
                        if ((stateA & 0x80) != 0)
                            costA -= 357913941;
                        if ((stateA & 0x100) != 0)
                            costA += 357913941;
                    }
                }
                int costB = Integer.MAX_VALUE;
                if (cellB != null && cellB.length > 0) {
                    int stateB;
                    if (((stateB = getStat(idB, 2)) & 0x8) == 0) {
                        pending = true;
                        swapped = true;
                    } else {
                        costB = cellB[headB + 5];
                        if ((stateB & 0x1) != 0)
                            costB += 1073741823;
                        if ((stateB & 0x80) != 0)
                            costB -= 357913941;
                        if ((stateB & 0x100) != 0)
                            costB += 357913941;
                    }
                }
                if (costA > costB) {
                    // When both costs are real and the boxes overlap, both objects get the
                    // intersection as bounds. Boxes (0,0,10,10) and (5,5,10,10) give (5,5,5,5).
                    if (costA != Integer.MAX_VALUE && costB != Integer.MAX_VALUE) {
                        short ax = cellA[headA + 6];
                        short aw = cellA[headA + 8];
                        short ay = cellA[headA + 7];
                        short ah = cellA[headA + 9];
                        short bx = cellB[headB + 6];
                        short bw = cellB[headB + 8];
                        short bY = cellB[headB + 7];
                        short bh = cellB[headB + 9];
                        if (rectsIntersect(ax, ay, aw, ah, bx, bY, bw, bh)) {
                            int aRight = ax + aw;
                            int aBottom = ay + ah;
                            int bRight = bx + bw;
                            int bBottom = bY + bh;
                            int interRight = (aRight < bRight) ? aRight : bRight;
                            int interBottom = (aBottom < bBottom) ? aBottom : bBottom;
                            short left = (ax > bx) ? ax : bx;
                            short top = (ay > bY) ? ay : bY;
                            int width = interRight - left;
                            int height = interBottom - top;
                            setEntityBounds(idA, left, top, width, height);
                            setEntityBounds(idB, left, top, width, height);
                        }
                    }
                    short tmp = ids[i - 1];
                    ids[i - 1] = ids[i];
                    ids[i] = tmp;
                    if (i > 1)
                        i--;
                    // Another pass runs only while pending is true. The caller can force that, and
                    // an entry without the 0x8 flag also sets it; otherwise the list gets a single
                    // pass.
                    again = pending;
                }
            }
        } while (again);
        if (swapped) {
            int k;
            // Entries without the 0x8 flag carry cost Integer.MAX_VALUE. The count is cut back
            // past the trailing run of such entries.
            for (k = count - 1; k >= 0 && (getStat(ids[k] & 0xFF, 2) & 0x8) == 0; k--);
            activeCount = k + 1;
        }
    }

    private static void refreshOpenState(int id) {
        short[] entity;
        if ((entity = cellData2[id]) != null && entity.length != 0) {
            boolean inView = isInView(entity);
            int state;
            // Nothing to do when the view state already matches the 0x8 flag in stat 2.
            if (inView == (((state = getStat(id, 2)) & 0x8) != 0))
                return;
            if (inView) {
                if (activeCount >= activeIds.length)
                    activeIds = resizeShortArray(activeIds, activeCount + 5);
                activeIds[activeCount++] = (short)id;
                setStat(id, 2, state | 0x8);
                sortOpenList(false);
            } else {
                int removed = 0;
                int k = 0;
                while (k < activeCount) {
                    if (activeIds[k] == id) {
                        // The last entry fills the hole and the same position is checked again, so
                        // every copy of the id goes.
                        activeIds[k] = activeIds[activeCount - 1];
                        activeCount--;
                        removed++;
                        continue;
                    }
                    k++;
                }
                setStat(id, 2, state & 0xFFFFFFF7);
                // More than one copy means duplicates were present, so further passes are forced.
                if (removed > 1) {
                    sortOpenList(true);
                } else if (removed == 1) {
                    sortOpenList(false);
                }
            }
        }
    }

    private static int toDirectionIndex(int value) {
        // Maps 1 to 4 onto 0 to 3; any other value gives -1.
        switch (value) {
            case 1:
                return 0;
            case 2:
                return 1;
            case 3:
                return 2;
            case 4:
                return 3;
        }
        return -1;
    }

    private static int blendFactor(int index) {
        // Indexes outside 0 to 3 fall back to 514.
        switch (index) {
            case 0:
                return 770;
            case 1:
                return 513;
            case 2:
                return 258;
            case 3:
                return 515;
        }
        return 514;
    }

    private static int cellCenter(int cell) {
        // Cells are 24 pixels, so cell 2 is centred at 60.
        return cell * 24 + 12;
    }

    private static int cellEnd(int cell) {
        // Last pixel of the cell; cell 2 ends at 71.
        return (cell + 1) * 24 - 1;
    }

    private static boolean isInView(short[] entity) {
        // The first value is the offset of the header fields within the array.
        short id = entity[0];
        short x = entity[id + 6];
        short y = entity[id + 7];
        short w = entity[id + 8];
        short h = entity[id + 9];
        // The comparisons are strict, so a box that only touches the view edge is not in view.
        if (entity[2] == currentLayer && x + w > cameraX3 && x < cameraX3 + viewWidth && y + h > cameraY2 && y < cameraY2 + viewHeight)
            return true;
        return false;
    }

    private static int distanceBetween(int first, int second) {
        int dx = getAttribute(second, 4) - getAttribute(first, 4);
        int dy = getAttribute(second, 5) - getAttribute(first, 5);
        // dx * dx overflows int for coordinate differences beyond 46340.
        return ceilPow2(dx * dx + dy * dy);
    }

    private static boolean overlaps(int x, int y, int w, int h, int id) {
        return rectsIntersect(x, y, w, h, getAttribute(id, 4) + getStat(id, 9), getAttribute(id, 5) + getStat(id, 10), getStat(id, 11), getStat(id, 12));
    }

    // Lowest-numbered object in the same layer that the given object would hit at (x, y).
    private static int findTarget(int self, int x, int y, int minId, boolean ignoreFlags, boolean allowOverlap, boolean skipMarked) {
        int selfFlags;
        // An object with 0x1 or 0x40 set never hits anything.
        if (((selfFlags = getStat(self, 2)) & 0x41) != 0)
            return -1;
        int level = getStat(self, 1);
        int fixedFlag = ((selfFlags & 0x20) != 0) ? 1 : 0;
        int offX = getStat(self, 9);
        int offY = getStat(self, 10);
        int selfW = getStat(self, 11);
        int selfH = getStat(self, 12);
        int selfX = getAttribute(self, 4) + offX;
        int selfY = getAttribute(self, 5) + offY;
        int tx = x + offX;
        int ty = y + offY;
        short best = -1;
        int count;
        short[] ids;
        // The short activeIds list is searched only when the whole moved hit box stays inside the
        // view. Otherwise the level-wide candidates list is used.
        if (tx >= cameraX3 && tx + selfW <= cameraX3 + viewWidth && ty >= cameraY2 && ty + selfH <= cameraY2 + viewHeight) {
            count = activeCount;
            ids = activeIds;
        } else {
            count = bTarget;
            ids = candidates;
        }
        for (int k = 0; k < count; k++) {
            short other;
            short[] otherCells;
            int otherFlags;
            // Skipped here: self, ids below minId, objects with a different stat 1, and those with
            // 0x1 or 0x40 set. Flag 0x4 is skipped unless ignoreFlags is set. Flag 0x800 is
            // skipped only when self has 0x20 and skipMarked is set.
            if ((other = ids[k]) != self && other >= minId && (otherCells = cellData2[other]) != null && otherCells.length > 1 && getStat(other, 1) == level && ((otherFlags = getStat(other, 2)) & 0x41) == 0 && (ignoreFlags || ((otherFlags & 0x4) == 0 && (fixedFlag == 0 || !skipMarked || (otherFlags & 0x800) == 0)))) {
                int otherX = getAttribute(other, 4) + getStat(other, 9);
                int otherY = getAttribute(other, 5) + getStat(other, 10);
                int otherW = getStat(other, 11);
                int otherH = getStat(other, 12);
                boolean hitsTarget = tx + selfW > otherX && otherX + otherW > tx && ty + selfH > otherY && otherY + otherH > ty;
                // Without allowOverlap, objects the hit box already overlaps at its current
                // position are not reported. The lowest id wins whatever the list order.
                if (hitsTarget && (allowOverlap || !(selfX + selfW > otherX && otherX + otherW > selfX && selfY + selfH > otherY && otherY + otherH > selfY)) && (best < 0 || other < best))
                    best = other;
            }
        }
        return best;
    }

    private static void reset() {
        activeCount = 0;
        activeIds = null;
        candidates = new short[100];
        bTarget = 0;
        spriteData = new short[28];
        tileFlags = new short[16];
        for (int slot = 0; slot < 16; slot++)
            tileFlags[slot] = -1;
        cameraX2 = -1;
        // Entries 0 to 27 hold each level's first index into this same array, with -1 meaning not
        // yet assigned. Entry 28 holds the next free index, so level blocks start at 29 and end at
        // 128.
        spriteFlags = new short[129];
        for (int slot = 0; slot < 28; slot++)
            spriteFlags[slot] = -1;
        spriteFlags[28] = 29;
        entityStateTable = new short[32];
        for (int slot = 0; slot < 32; slot++)
            entityStateTable[slot] = -1;
        itemCursor = -1;
        focusIndex2 = -1;
        meterSource = -1;
        levelIndex = -1;
        coinCount = 64764;
        bonusLevel = 0;
        dirty = false;
        // 304 = 16 slots of 19 shorts. Likewise objectTable holds 15 entries of 4, groupTable 3 of
        // 5, and frameIndexes 40 pairs.
        enemyData = new short[304];
        for (int slot = 0; slot < 16; slot++)
            setSlotField(slot, 0, -1);
        selectedIndex = -1;
        groupTable = new short[15];
        auxSlots = new short[12];
        objectTable = new short[60];
        cooldownTimers = new int[15];
        frameIndexes = new short[80];
        deadlineTable = new long[80];
        battleState = 0;
        textLines = new char[3][];
        hpBuffer = new int[12];
        bufferOffset = 0;
        // Persistent objects load here with no level filter.
        loadObjects(true, -1, false);
    }

    private static void release() {
        for (int slot = 0; slot < cellData2.length; slot++) {
            short[] cell;
            if ((cell = cellData2[slot]) != null)
                cellData2[slot] = null;
        }
        activeIds = null;
        activeCount = 0;
        candidates = null;
        bTarget = 0;
        spriteData = null;
        tileFlags = null;
        cameraX2 = -1;
        spriteFlags = null;
        entityStateTable = null;
        itemCursor = -1;
        focusIndex2 = -1;
        meterSource = -1;
        levelIndex = -1;
        enemyData = null;
        groupTable = null;
        auxSlots = null;
        objectTable = null;
        cooldownTimers = null;
        frameIndexes = null;
        deadlineTable = null;
        battleState = 0;
        textLines = null;
        hpBuffer = null;
    }

    private static void rebuildLevel(int level) {
        // The candidates list is rebuilt from scratch: first kept objects on this level, then the
        // level's own records, which loadObjects appends with queue set.
        bTarget = 0;
        for (int i = 0; i < cellData2.length; i++) {
            short[] entity;
            if ((entity = cellData2[i]) != null && entity.length > 1) {
                int flags;
                // Objects with flag 0x2 survive the level change. All others are dropped before
                // the new level's records load.
                if (((flags = getStat(i, 2)) & 0x2) != 0) {
                    if (getStat(i, 1) == level)
                        candidates[bTarget++] = (short)i;
                } else {
                    cellData2[i] = null;
                }
            }
        }
        setProgress(15);
        activeCount = 0;
        activeIds = null;
        menuIndex = 0;
        loadObjects(false, level, true);
        setProgress(50);
        levelIndex = -1;
        for (int i = 0; i < 12; i++)
            auxSlots[i] = -1;
        for (int i = 0; i < 3; i++)
            groupTable[i * 5] = -1;
        dirtyFlag = -1;
        lastY = -1;
        focusSlot2 = -1;
        for (int i = 0; i < 15; i++)
            objectTable[i << 2] = -1;
        battleState = 0;
        for (int i = 0; i < cellData2.length; i++) {
            short[] entity;
            // Each type-79 object on this level spawns a copy of the template named by its stat 14
            // at its position, up to 40 copies. The pair (source, copy) goes into frameIndexes,
            // and its deadline starts at Long.MAX_VALUE.
            if ((entity = cellData2[i]) != null && entity.length != 0 && getStat(i, 1) == level && getStat(i, 0) == 79) {
                if (battleState >= 40)
                    break;
                int newId, templateIndex = getStat(i, 14);
                setStat(newId = allocObject(-1, templateTable[templateIndex], 0, 0), 4, getStat(i, 4));
                setStat(newId, 5, getStat(i, 5));
                int extraBits = getStat(i, 15);
                setStat(newId, 13, getStat(newId, 13) | extraBits);
                setEntityState(newId, -1, false, -1, -1, false);
                int slotPos = battleState << 1;
                frameIndexes[slotPos] = (short)i;
                frameIndexes[slotPos + 1] = (short)newId;
                deadlineTable[battleState] = Long.MAX_VALUE;
                battleState++;
            }
        }
        for (int i = 0; i < 3; i++)
            textLines[i] = null;
        textCursor = 0;
        setProgress(60);
    }

    private static void loadObjects(boolean persistent, int levelId, boolean queue) {
        DataInputStream stream;
        short[][] records = (short[][])readArray2D(stream = openResourceStream(persistent ? "/persobjs.bin" : "/objects.bin", -1), 2, 2);
        try {
            // Close failures are ignored because the records are already read.
            stream.close();
        } catch (Exception ignored) {}
        setProgress(10);
        setProgress(20);
        throttle(50);
        setProgress(25);
        throttle(200);
        setProgress(30);
        throttle(100);
        setProgress(35);
        loaded = false;
        System.gc();
        int tileSlot = 0;
        int itemSlot = 0;
        int hasEntry = 0;
        if (!persistent) {
            for (int k = 0; k < 16; k++)
                tileFlags[k] = -1;
            cameraX2 = levelId;
            // A level whose spriteFlags entry is still -1 has not been visited yet. It gets the
            // next free block, and the loop below records each item's starting cell there instead
            // of restoring a stored one.
            if ((hasEntry = (spriteFlags[levelId] >= 0) ? 1 : 0) == 0)
                spriteFlags[levelId] = spriteFlags[28];
            for (int k = 0; k < 32; k++)
                entityStateTable[k] = -1;
            itemCursor = levelId;
        }
        for (int k = 0; k < records.length; k++) {
            short[] record;
            short levelOf = (record = records[k])[0];
            if (persistent || levelOf == levelId) {
                short templateId = record[1];
                short posX = record[2];
                short posY = record[3];
                short extraA = record[4];
                short extraB = record[5];
                int id, m, skip, fixed, slotIndex;
                id = allocObject(-1, templateTable[templateId], posX, posY);
                // The trailing pairs override template stats. An odd final value is ignored.
                for (m = 6; m + 1 < record.length; m += 2)
                    setStat(id, record[m], record[m + 1]);
                setEntityState(id, levelOf, persistent, extraA, extraB, false);
                skip = 0;
                fixed = ((getStat(id, 2) & 0x200) != 0) ? 1 : 0;
                if (!persistent && fixed == 0 && getStat(id, 7) == 16) {
                    // Tile objects get bit numbers in record order. The records must keep the same
                    // order between visits for a set bit to match the object collected earlier.
                    if ((spriteData[levelId] & 1 << tileSlot) != 0) {
                        skip = 1;
                    } else {
                        tileFlags[tileSlot] = (short)id;
                    }
                    tileSlot++;
                }
                // Items take slot numbers in record order within the level's block of spriteFlags.
                // The slot number advances even for skipped objects, so later items keep their
                // indexes between visits.
                if (!persistent && fixed == 0 && (getStat(id, 13) & 0x40) != 0 && (slotIndex = spriteFlags[levelId] + itemSlot) < 129 && itemSlot < 32) {
                    if (hasEntry == 0) {
                        spriteFlags[slotIndex] = encodeCell(id);
                        spriteFlags[28] = (short)(slotIndex + 1);
                    }
                    if (skip == 0) {
                        short stored = spriteFlags[slotIndex];
                        int ref = id;
                        // A stored cell becomes a pixel position with the hit-box offset taken
                        // off, so the hit box lands on the cell corner; 0x0305 gives x = 72 - offX
                        // and y = 120 - offY. The unsigned shift and the mask undo the sign a
                        // column of 128 or more leaves in the short.
                        moveSprite(ref, (stored >>> 8 & 0xFF) * 24 - getStat(ref, 9), (stored & 0xFF) * 24 - getStat(ref, 10));
                        entityStateTable[itemSlot] = (short)id;
                    }
                    itemSlot++;
                }
                if (skip != 0) {
                    // Objects collected on an earlier visit are still created and then discarded,
                    // so their ids are used up.
                    cellData2[id] = null;
                } else if (queue) {
                    candidates[bTarget++] = (short)id;
                }
            }
        }
        loaded = true;
        System.gc();
    }

    private static boolean moveToLayer(int id, int layer) {
        int oldLayer;
        if ((oldLayer = getStat(id, 1)) == layer)
            return false;
        setStat(id, 1, layer);
        // Entering the current layer queues the object as a candidate. Leaving it takes the object
        // out of the view and the candidates.
        if (layer == currentLayer) {
            invalidateCandidates();
            candidates[bTarget++] = (short)id;
        } else if (oldLayer == currentLayer) {
            invalidateCandidates();
            removeFromView(id);
            for (int k = 0; k < bTarget; k++) {
                if (candidates[k] == id)
                    candidates[k] = candidates[--bTarget];
            }
        }
        return true;
    }

    // Drops the object and every reference to it from the level tables.
    private static void removeObject(int id) {
        int inLayer;
        // The layer is read before the entity is cleared, since getStat reads from it.
        if ((inLayer = (getStat(id, 1) == currentLayer) ? 1 : 0) != 0)
            removeFromView(id);
        cellData2[id] = null;
        for (int k = 0; k < 16; k++) {
            if (tileFlags[k] == id)
                tileFlags[k] = -1;
        }
        for (int k = 0; k < 32; k++) {
            if (entityStateTable[k] == id)
                entityStateTable[k] = -1;
        }
        if (focusIndex2 == id)
            focusIndex2 = -1;
        for (int k = 0; k < 16; k++) {
            int base = k * 19;
            if (enemyData[base] == id)
                enemyData[base] = -1;
        }
        for (int k = 0; k < 3; k++) {
            int base = k * 5;
            // A group entry is freed when the id is in either of its first two fields.
            if (groupTable[base] == id || groupTable[base + 1] == id)
                groupTable[base] = -1;
        }
        for (int k = 0; k < 12; k++) {
            if (auxSlots[k] == id)
                auxSlots[k] = -1;
        }
        for (int k = 0; k < 15; k++) {
            int base = k << 2;
            if (objectTable[base] == id)
                objectTable[base] = -1;
        }
        if (inLayer != 0) {
            invalidateCandidates();
            for (int k = 0; k < bTarget; k++) {
                if (candidates[k] == id)
                    candidates[k] = candidates[--bTarget];
            }
        }
    }

    private static void markCollected(int id) {
        for (int k = 0; k < 16; k++) {
            // Bits go into the block of the level loadObjects last loaded, through cameraX2.
            if (tileFlags[k] == id)
                spriteData[cameraX2] |= 1 << k;
        }
    }

    // Packs the object's cell column into the high byte and its cell row into the low byte.
    private static short encodeCell(int id) {
        int x = getAttribute(id, 4) + getStat(id, 9);
        int y = getAttribute(id, 5) + getStat(id, 10);
        // Column and row are each cut to 8 bits, so only cells 0 to 255 come back unchanged. A hit
        // box at (100, 50) gives 0x0402. A column of 128 or more makes the short negative.
        return (short)((x / 24 & 0xFF) << 8 | y / 24 & 0xFF);
    }

    private static void storeItemPositions() {
        if (itemCursor >= 0) {
            for (int k = 0; k < 32; k++) {
                short id;
                if ((id = entityStateTable[k]) >= 0) {
                    // Writes each tracked item's current cell back into the level's block, so the
                    // next visit puts it there.
                    int pos = spriteFlags[itemCursor] + k;
                    spriteFlags[pos] = encodeCell(id);
                }
            }
        }
    }

    private static int findObjectOfType(int type, int start, boolean currentLayerOnly) {
        // start is inclusive, so pass the previous result plus one to step through all matches.
        // Objects with 0x200 never match.
        for (int k = start; k < cellData2.length; k++) {
            short[] entity;
            int flags;
            if ((entity = cellData2[k]) != null && entity.length != 0 && getStat(k, 0) == type && ((flags = getStat(k, 2)) & 0x200) == 0
                    && (!currentLayerOnly || getStat(k, 1) == currentLayer))
                return k;
        }
        return -1;
    }

    private static int findNearest(int id, int type, int excludedPhase) {
        int layer = getStat(id, 1);
        int x = getAttribute(id, 4);
        int y = getAttribute(id, 5);
        int nearest = -1;
        int bestDistance = Integer.MAX_VALUE;
        for (int k = 0; k < cellData2.length; k++) {
            short[] entity;
            if ((entity = cellData2[k]) != null && entity.length != 0 && getStat(k, 0) == type && getStat(k, 5) != excludedPhase && getStat(k, 1) == layer) {
                int dx = getAttribute(k, 4) - x;
                int dy = getAttribute(k, 5) - y;
                int distance;
                // With <=, ties go to the higher index. The searching object itself is not
                // skipped.
                if ((distance = ceilPow2(dx * dx + dy * dy)) <= bestDistance) {
                    nearest = k;
                    bestDistance = distance;
                }
            }
        }
        return nearest;
    }

    private static void releaseIfIdle(int id) {
        int phase;
        int release;
        // Phase 7 is always released. A focused object in phase 3 or 4 is released only while
        // focusSlot2 is 2, 3 or 4.
        if ((release = ((phase = getStat(id, 5)) == 7) ? 1 : 0) == 0 && id == focusIndex2 && (focusSlot2 == 2 || focusSlot2 == 3 || focusSlot2 == 4)
                && (phase == 3 || phase == 4))
            release = 1;
        if (release != 0) {
            setStat(id, 5, 0);
            restartAnimation(id);
        }
    }

    private static void setFocus(int id) {
        if (id == focusIndex2)
            return;
        // The old focus gets a release check before focus moves.
        if (focusIndex2 >= 0)
            releaseIfIdle(focusIndex2);
        focusIndex2 = id;
    }

    private static void resetMeter(int source, int value) {
        meterSource = source;
        // The previous meter object is removed before the new meter starts.
        if (levelIndex >= 0)
            removeObject(levelIndex);
        levelIndex = -1;
        meterValue = value;
        meterMax = value;
    }

    private static int adjustMeter(int delta) {
        // Keeps the value in 0..meterMax. A value of 3 with max 10 and delta -5 gives 0.
        if ((meterValue += delta) < 0) {
            meterValue = 0;
        } else if (meterValue > meterMax) {
            meterValue = meterMax;
        }
        return meterValue;
    }

    private static void decreaseBonusLevel() {
        if (--bonusLevel < 0)
            bonusLevel = 0;
    }

    private static void increaseBonusLevel() {
        // Only the step up from 0 triggers a release check on the focused object.
        if (bonusLevel++ == 0 && focusIndex2 >= 0)
            releaseIfIdle(focusIndex2);
    }

    // Each slot holds 19 shorts; a negative first value marks the slot as free.
    private static int allocateSlot(int type, int sub, int posX, int posY, int speed) {
        for (int slot = 0; slot < 16; slot++) {
            int base = slot * 19;
            if (enemyData[base] < 0) {
                enemyData[base] = (short)type;
                enemyData[base + 1] = (short)sub;
                enemyData[base + 2] = 0;
                // Fields 3 to 8 start at the short range limits and field 16 at -1. The method
                // returns -1 when all 16 slots are taken.
                enemyData[base + 3] = 32767;
                enemyData[base + 4] = 32767;
                enemyData[base + 5] = -32768;
                enemyData[base + 6] = 32767;
                enemyData[base + 7] = -32768;
                enemyData[base + 8] = 32767;
                enemyData[base + 9] = 0;
                enemyData[base + 10] = (short)posX;
                enemyData[base + 11] = (short)posY;
                enemyData[base + 12] = (short)speed;
                enemyData[base + 13] = 0;
                enemyData[base + 14] = 0;
                enemyData[base + 15] = 0;
                enemyData[base + 16] = -1;
                enemyData[base + 17] = 0;
                enemyData[base + 18] = 0;
                return slot;
            }
        }
        return -1;
    }

    private static void freeSlot(int slot) {
        int base = slot * 19;
        short id;
        // Free slots are ignored. The first field is passed on as an object id.
        if ((id = enemyData[base]) < 0)
            return;
        releaseIfIdle(id);
        enemyData[base] = -1;
    }

    private static int getSlotField(int slot, int field) {
        // There is no bounds check; slot 0 to 15 and field 0 to 18 stay inside the 304 entries.
        return enemyData[slot * 19 + field];
    }

    private static void setSlotField(int slot, int field, int value) {
        enemyData[slot * 19 + field] = (short)value;
    }

}
