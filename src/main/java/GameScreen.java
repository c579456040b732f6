import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;


/**
 * Game canvas whose level state lives in static tables; objects are addressed by id as indexes
 * into objectData.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    // Count of active sprites
    private static int activeCount;

    // Indexes of active sprites
    private static short[] activeIds;

    // Count of objects that can be grabbed
    private static int candidateCount;

    // Objects that can be grabbed
    private static short[] candidates;

    private static short[] collectedBits;

    private static short[] collectibleIds;

    private static int loadedObjectsLevel;

    private static short[] itemCells;

    private static short[] itemObjectIds;

    private static int itemLevel;


    // The hero indicator object
    private static int meterObject;



    private static int cameraLeadOverride;

    private static boolean autoWalkForward;

    private static short[] enemyData;

    // Rest of the elapsed time not yet turned into frames
    private static int frameRemainder;

    private static int[] arcTable = { 0, 10, 20, 29, 38, 47, 56, 63, 71, 77, 83, 88, 92, 96, 98, 100, 100, 100, 98, 96, 92,
            88, 83, 77, 71, 63, 56, 47, 38, 29, 20, 10, 0 };

    // Ease-in-out curve, 33 steps of percent values
    private static int[] easeTable = { 0, 0, 1, 2, 4, 6, 8, 11, 15, 18, 22, 26, 31, 35, 40, 45, 50, 55, 60, 65, 69, 74, 78, 82,
            85, 89, 92, 94, 96, 98, 99, 100, 100 };

    // Scroll effect mode, -1 when off
    private static int scrollMode = -1;

    // Reflect rays, 5 values each: object, target, speed, time to live, trigger
    private static short[] rayTable;

    private static short[] ringObjects;

    private static int floatTextIndex;

    // Selector object shown over the held object
    private static int selectorId;

    // Push/pull action state, -1 when idle
    private static int pushPullState;

    // Indicator fill divisor
    private static int meterMax;

    // Unit table: four shorts per slot (entity, mask, x, y).
    private static short[] unitTable;

    // Cooldown timers
    private static int[] cooldownTimers;

    private static short[] copyPairs;

    private static long[] copyDeadlines;

    private static int copyCount;

    // Message lines
    private static char[][] floatTexts;

    // Message line data, 4 values per line
    private static int[] floatTextData;


    private static Image backdropImage;

    private static int frameCounter = 0;

    private static int[] colorPalette3 = new int[] { 1579319, 1966636, 1054222, 4857090 };

    private static int[] drawAfterSlot = new int[50];

    private static int[] scratch = new int[4];

    private static boolean cameraFollowsHop;

    private static short statusCode;

    private static int viewWidth;

    private static int viewHeight;

    private static int currentLayer;

    // Object templates
    private static short[][] templateTable;

    private static short[][] objectData;

    private static int bufferOriginX;

    private static int bufferOriginY;

    private static boolean loaded;

    private static ByteArrayOutputStream byteBuffer;

    private static GameMidlet midlet;

    // Keeps the visible objects ordered by depth; overlapping pairs that swap get their shared area redrawn.
    private static void sortOpenList(boolean pending) {
        short[] ids = activeIds;
        short[][] cells = objectData;
        boolean swapped = false;
        int count = activeCount;
        boolean again;
        do {
            again = false;
            for (int i = 1; i < count; i++) {
                short idA;
                short[] cellA;
                short headA = (cellA = cells[idA = ids[i - 1]]) != null && cellA.length > 0 ? cellA[0] : 0;
                short idB;
                short[] cellB;
                short headB = (cellB = cells[idB = ids[i]]) != null && cellB.length > 0 ? cellB[0] : 0;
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
                        short ax = cellA[headA + IDX_X];
                        short aw = cellA[headA + IDX_W];
                        short ay = cellA[headA + IDX_Y];
                        short ah = cellA[headA + IDX_H];
                        short bx = cellB[headB + IDX_X];
                        short bw = cellB[headB + IDX_W];
                        short bY = cellB[headB + IDX_Y];
                        short bh = cellB[headB + IDX_H];
                        if (rectsOverlap(ax, ay, aw, ah, bx, bY, bw, bh)) {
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
        if ((entity = objectData[id]) != null && entity.length != 0) {
            boolean inView = isInView(entity);
            int state;
            // Nothing to do when the view state already matches the 0x8 flag in stat 2.
            if (inView == (((state = getStat(id, 2)) & 0x8) != 0))
                return;
            if (inView) {
                if (activeIds == null)
                    activeIds = new short[32];
                if (activeCount >= activeIds.length)
                    activeIds = resizeShorts(activeIds, activeCount + 5);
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

    private static int cameraLeadForFacing(int index) {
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
        return cell * CELL_SIZE + 12;
    }

    private static int cellEnd(int cell) {
        // Last pixel of the cell; cell 2 ends at 71.
        return (cell + 1) * CELL_SIZE - 1;
    }

    private static boolean isInView(short[] entity) {
        // The first value is the offset of the header fields within the array.
        short header = entity[0];
        short x = entity[header + IDX_X];
        short y = entity[header + IDX_Y];
        short w = entity[header + IDX_W];
        short h = entity[header + IDX_H];
        // The comparisons are strict, so a box that only touches the view edge is not in view.
        if (entity[2] == currentLayer && x + w > bufferOriginX && x < bufferOriginX + viewWidth && y + h > bufferOriginY && y < bufferOriginY + viewHeight)
            return true;
        return false;
    }

    private static int distanceBetween(int first, int second) {
        int dx = getAttribute(second, 4) - getAttribute(first, 4);
        int dy = getAttribute(second, 5) - getAttribute(first, 5);
        // dx * dx overflows int for coordinate differences beyond 46340.
        return isqrt(dx * dx + dy * dy);
    }

    private static boolean overlaps(int x, int y, int w, int h, int id) {
        return rectsOverlap(x, y, w, h, getAttribute(id, 4) + getStat(id, 9), getAttribute(id, 5) + getStat(id, 10), getStat(id, 11), getStat(id, 12));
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
        if (tx >= bufferOriginX && tx + selfW <= bufferOriginX + viewWidth && ty >= bufferOriginY && ty + selfH <= bufferOriginY + viewHeight) {
            count = activeCount;
            ids = activeIds;
        } else {
            count = candidateCount;
            ids = candidates;
        }
        for (int k = 0; k < count; k++) {
            short other;
            short[] otherCells;
            int otherFlags;
            // Skipped here: self, ids below minId, objects with a different stat 1, and those with
            // 0x1 or 0x40 set. Flag 0x4 is skipped unless ignoreFlags is set. Flag 0x800 is
            // skipped only when self has 0x20 and skipMarked is set.
            if ((other = ids[k]) != self && other >= minId && (otherCells = objectData[other]) != null && otherCells.length > 1 && getStat(other, 1) == level && ((otherFlags = getStat(other, 2)) & 0x41) == 0 && (ignoreFlags || ((otherFlags & 0x4) == 0 && (fixedFlag == 0 || !skipMarked || (otherFlags & 0x800) == 0)))) {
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
        candidateCount = 0;
        collectedBits = new short[28];
        collectibleIds = new short[16];
        for (int slot = 0; slot < 16; slot++)
            collectibleIds[slot] = -1;
        loadedObjectsLevel = -1;
        // Entries 0 to 27 hold each level's first index into this same array, with -1 meaning not
        // yet assigned. Entry 28 holds the next free index, so level blocks start at 29 and end at
        // 128.
        itemCells = new short[129];
        for (int slot = 0; slot < 28; slot++)
            itemCells[slot] = -1;
        itemCells[28] = 29;
        itemObjectIds = new short[32];
        for (int slot = 0; slot < 32; slot++)
            itemObjectIds[slot] = -1;
        itemLevel = -1;
        focusEntity = -1;
        indicatorTemplate = -1;
        meterObject = -1;
        cameraLeadOverride = 64764;
        heroLockDepth = 0;
        autoWalkForward = false;
        // 304 = 16 slots of 19 shorts. Likewise unitTable holds 15 entries of 4, rayTable 3 of
        // 5, and copyPairs 40 pairs.
        enemyData = new short[304];
        for (int slot = 0; slot < 16; slot++)
            setSlotField(slot, 0, -1);
        scrollMode = -1;
        rayTable = new short[15];
        ringObjects = new short[12];
        unitTable = new short[60];
        cooldownTimers = new int[15];
        copyPairs = new short[80];
        copyDeadlines = new long[80];
        copyCount = 0;
        floatTexts = new char[3][];
        floatTextData = new int[12];
        mapFreezeDepth = 0;
        // Persistent objects load here with no level filter.
        loadObjects(true, -1, false);
    }

    private static void release() {
        for (int slot = 0; slot < objectData.length; slot++) {
            short[] cell;
            if ((cell = objectData[slot]) != null)
                objectData[slot] = null;
        }
        activeIds = null;
        activeCount = 0;
        candidates = null;
        candidateCount = 0;
        collectedBits = null;
        collectibleIds = null;
        loadedObjectsLevel = -1;
        itemCells = null;
        itemObjectIds = null;
        itemLevel = -1;
        focusEntity = -1;
        indicatorTemplate = -1;
        meterObject = -1;
        enemyData = null;
        rayTable = null;
        ringObjects = null;
        unitTable = null;
        cooldownTimers = null;
        copyPairs = null;
        copyDeadlines = null;
        copyCount = 0;
        floatTexts = null;
        floatTextData = null;
    }

    private static void rebuildLevel(int level) {
        // The candidates list is rebuilt from scratch: first kept objects on this level, then the
        // level's own records, which loadObjects appends with queue set.
        candidateCount = 0;
        for (int i = 0; i < objectData.length; i++) {
            short[] entity;
            if ((entity = objectData[i]) != null && entity.length > 1) {
                int flags;
                // Objects with flag 0x2 survive the level change. All others are dropped before
                // the new level's records load.
                if (((flags = getStat(i, 2)) & 0x2) != 0) {
                    if (getStat(i, 1) == level)
                        candidates[candidateCount++] = (short)i;
                } else {
                    objectData[i] = null;
                }
            }
        }
        setProgress(15);
        activeCount = 0;
        activeIds = null;
        frameRemainder = 0;
        loadObjects(false, level, true);
        setProgress(50);
        meterObject = -1;
        for (int i = 0; i < 12; i++)
            ringObjects[i] = -1;
        for (int i = 0; i < 3; i++)
            rayTable[i * 5] = -1;
        heldObject = -1;
        selectorId = -1;
        pushPullState = -1;
        for (int i = 0; i < 15; i++)
            unitTable[i << 2] = -1;
        copyCount = 0;
        for (int i = 0; i < objectData.length; i++) {
            short[] entity;
            // Each type-79 object on this level spawns a copy of the template named by its stat 14
            // at its position, up to 40 copies. The pair (source, copy) goes into copyPairs,
            // and its deadline starts at Long.MAX_VALUE.
            if ((entity = objectData[i]) != null && entity.length != 0 && getStat(i, 1) == level && getStat(i, 0) == 79) {
                if (copyCount >= 40)
                    break;
                int newId, templateIndex = getStat(i, 14);
                setStat(newId = allocObject(-1, templateTable[templateIndex], 0, 0), 4, getStat(i, 4));
                setStat(newId, 5, getStat(i, 5));
                int extraBits = getStat(i, 15);
                setStat(newId, 13, getStat(newId, 13) | extraBits);
                configureEntity(newId, -1, false, -1, -1, false);
                int slotPos = copyCount << 1;
                copyPairs[slotPos] = (short)i;
                copyPairs[slotPos + 1] = (short)newId;
                copyDeadlines[copyCount] = Long.MAX_VALUE;
                copyCount++;
            }
        }
        for (int i = 0; i < 3; i++)
            floatTexts[i] = null;
        floatTextIndex = 0;
        setProgress(60);
    }

    private static void loadObjects(boolean persistent, int levelId, boolean queue) {
        DataInputStream stream;
        short[][] records = (short[][])readArray2D(stream = openStream(persistent ? "/persobjs.bin" : "/objects.bin", -1), 2, 2);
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
                collectibleIds[k] = -1;
            loadedObjectsLevel = levelId;
            // A level whose itemCells entry is still -1 has not been visited yet. It gets the
            // next free block, and the loop below records each item's starting cell there instead
            // of restoring a stored one.
            if ((hasEntry = (itemCells[levelId] >= 0) ? 1 : 0) == 0)
                itemCells[levelId] = itemCells[28];
            for (int k = 0; k < 32; k++)
                itemObjectIds[k] = -1;
            itemLevel = levelId;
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
                configureEntity(id, levelOf, persistent, extraA, extraB, false);
                skip = 0;
                fixed = ((getStat(id, 2) & 0x200) != 0) ? 1 : 0;
                if (!persistent && fixed == 0 && getStat(id, 7) == 16) {
                    // Tile objects get bit numbers in record order. The records must keep the same
                    // order between visits for a set bit to match the object collected earlier.
                    if ((collectedBits[levelId] & 1 << tileSlot) != 0) {
                        skip = 1;
                    } else {
                        collectibleIds[tileSlot] = (short)id;
                    }
                    tileSlot++;
                }
                // Items take slot numbers in record order within the level's block of itemCells.
                // The slot number advances even for skipped objects, so later items keep their
                // indexes between visits.
                if (!persistent && fixed == 0 && (getStat(id, 13) & 0x40) != 0 && (slotIndex = itemCells[levelId] + itemSlot) < 129 && itemSlot < 32) {
                    if (hasEntry == 0) {
                        itemCells[slotIndex] = encodeCell(id);
                        itemCells[28] = (short)(slotIndex + 1);
                    }
                    if (skip == 0) {
                        short stored = itemCells[slotIndex];
                        // A stored cell becomes a pixel position with the hit-box offset taken
                        // off, so the hit box lands on the cell corner; 0x0305 gives x = 72 - offX
                        // and y = 120 - offY. The unsigned shift and the mask undo the sign a
                        // column of 128 or more leaves in the short.
                        setCellPosition(id, (stored >>> 8 & 0xFF) * CELL_SIZE - getStat(id, 9), (stored & 0xFF) * CELL_SIZE - getStat(id, 10));
                        itemObjectIds[itemSlot] = (short)id;
                    }
                    itemSlot++;
                }
                if (skip != 0) {
                    // Objects collected on an earlier visit are still created and then discarded,
                    // so their ids are used up.
                    objectData[id] = null;
                } else if (queue) {
                    candidates[candidateCount++] = (short)id;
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
            candidates[candidateCount++] = (short)id;
        } else if (oldLayer == currentLayer) {
            invalidateCandidates();
            removeFromView(id);
            for (int k = 0; k < candidateCount; k++) {
                if (candidates[k] == id)
                    candidates[k] = candidates[--candidateCount];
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
        objectData[id] = null;
        for (int k = 0; k < 16; k++) {
            if (collectibleIds[k] == id)
                collectibleIds[k] = -1;
        }
        for (int k = 0; k < 32; k++) {
            if (itemObjectIds[k] == id)
                itemObjectIds[k] = -1;
        }
        if (focusEntity == id)
            focusEntity = -1;
        for (int k = 0; k < 16; k++) {
            int base = k * 19;
            if (enemyData[base] == id)
                enemyData[base] = -1;
        }
        for (int k = 0; k < 3; k++) {
            int base = k * 5;
            // A group entry is freed when the id is in either of its first two fields.
            if (rayTable[base] == id || rayTable[base + 1] == id)
                rayTable[base] = -1;
        }
        for (int k = 0; k < 12; k++) {
            if (ringObjects[k] == id)
                ringObjects[k] = -1;
        }
        for (int k = 0; k < 15; k++) {
            int base = k << 2;
            if (unitTable[base] == id)
                unitTable[base] = -1;
        }
        if (inLayer != 0) {
            invalidateCandidates();
            for (int k = 0; k < candidateCount; k++) {
                if (candidates[k] == id)
                    candidates[k] = candidates[--candidateCount];
            }
        }
    }

    private static void markCollected(int id) {
        for (int k = 0; k < 16; k++) {
            // Bits go into the block of the level loadObjects last loaded, through loadedObjectsLevel.
            if (collectibleIds[k] == id)
                collectedBits[loadedObjectsLevel] |= 1 << k;
        }
    }

    // Packs the object's cell column into the high byte and its cell row into the low byte.
    private static short encodeCell(int id) {
        int x = getAttribute(id, 4) + getStat(id, 9);
        int y = getAttribute(id, 5) + getStat(id, 10);
        // Column and row are each cut to 8 bits, so only cells 0 to 255 come back unchanged. A hit
        // box at (100, 50) gives 0x0402. A column of 128 or more makes the short negative.
        return (short)((x / CELL_SIZE & 0xFF) << 8 | y / CELL_SIZE & 0xFF);
    }

    private static void storeItemPositions() {
        if (itemLevel >= 0) {
            for (int k = 0; k < 32; k++) {
                short id;
                if ((id = itemObjectIds[k]) >= 0) {
                    // Writes each tracked item's current cell back into the level's block, so the
                    // next visit puts it there.
                    int pos = itemCells[itemLevel] + k;
                    itemCells[pos] = encodeCell(id);
                }
            }
        }
    }

    private static int findObjectOfType(int type, int start, boolean currentLayerOnly) {
        // start is inclusive, so pass the previous result plus one to step through all matches.
        // Objects with 0x200 never match.
        for (int k = start; k < objectData.length; k++) {
            short[] entity;
            int flags;
            if ((entity = objectData[k]) != null && entity.length != 0 && getStat(k, 0) == type && ((flags = getStat(k, 2)) & 0x200) == 0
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
        for (int k = 0; k < objectData.length; k++) {
            short[] entity;
            if ((entity = objectData[k]) != null && entity.length != 0 && getStat(k, 0) == type && getStat(k, 5) != excludedPhase && getStat(k, 1) == layer) {
                int dx = getAttribute(k, 4) - x;
                int dy = getAttribute(k, 5) - y;
                int distance;
                // With <=, ties go to the higher index. The searching object itself is not
                // skipped.
                if ((distance = isqrt(dx * dx + dy * dy)) <= bestDistance) {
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
        // pushPullState is 2, 3 or 4.
        if ((release = ((phase = getStat(id, 5)) == 7) ? 1 : 0) == 0 && id == focusEntity && (pushPullState == 2 || pushPullState == 3 || pushPullState == 4)
                && (phase == 3 || phase == 4))
            release = 1;
        if (release != 0) {
            setStat(id, 5, 0);
            applyEntityAnimation(id);
        }
    }

    private static void setFocus(int id) {
        if (id == focusEntity)
            return;
        // The old focus gets a release check before focus moves.
        if (focusEntity >= 0)
            releaseIfIdle(focusEntity);
        focusEntity = id;
    }

    private static void resetMeter(int source, int value) {
        indicatorTemplate = source;
        // The previous meter object is removed before the new meter starts.
        if (meterObject >= 0)
            removeObject(meterObject);
        meterObject = -1;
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

    private static void unlockHeroControl() {
        if (--heroLockDepth < 0)
            heroLockDepth = 0;
    }

    private static void lockHeroControl() {
        // Only the step up from 0 triggers a release check on the focused object.
        if (heroLockDepth++ == 0 && focusEntity >= 0)
            releaseIfIdle(focusEntity);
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


    private static short[] spareIds;
    private static short[] spareValues;

    private static int pendingId;

    private static int offsetX;
    private static int offsetY;
    private static int extentX;
    private static int extentY;

    // Scroll effect progress
    private static int scrollElapsed;
    // Scroll effect range start
    private static int scrollStart;
    // Scroll effect range end
    private static int scrollEnd;
    // Scroll effect amplitude (percent base)
    private static int scrollAmount;

    private static int ringIndex;



    private static Image spriteBoard;

    private static int[] COLOR_SET = {1579319, 1966636, 1054222, 4857090};

    private static boolean[] dirtyFlags = new boolean[50];
    private static byte[] shakeOffsets = new byte[100];
    private static int[] distanceTable = new int[50];
    private static int[] ownerTable = new int[50];

    private static boolean battleLoaded;

    private static void startScrollEffect(int mode, int durationOrStart, int end, int amount) {

        stopScrollEffect();

        switch (mode) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:

            scrollElapsed = 0;
            scrollDuration = durationOrStart;

            break;

        case 5:
        case 6:

            // stopScrollEffect has already run, so this return leaves no mode selected, and scrollMode
            // stays -1.
            if (durationOrStart == end)
                return;

            scrollStart = durationOrStart;
            scrollEnd = end;

            break;

        default:
            return;
        }

        scrollMode = mode;
        scrollAmount = amount;

        for (int i = 0; i < activeCount; ++i)
            applyEasedScroll(activeIds[i]);
    }

    private static void stopScrollEffect() {

        if (scrollMode == -1)
            return;

        for (int i = 0; i < objectData.length; ++i) {

            short[] entity = objectData[i];

            if (entity != null && entity.length != 0) {

                int state = getStat(i, 2);

                if ((state & 0x40) != 0)
                    setScrollOffset(i, 0);
            }
        }

        scrollMode = -1;
    }

    private static void setScrollFlag(int id, boolean marked) {

        int state = getStat(id, 2);

        if (marked)
            state |= 0x40;
        else
            state &= ~0x40;

        setStat(id, 2, state);

        // The scroll is reapplied only while a mode is selected.
        if (scrollMode != -1)
            applyEasedScroll(id);
    }

    private static void spawnRay(int id, int target, int x, int y, int facing, int speed, int timeToLive, int trigger) {

        int slot = -1;

        for (int i = 0; i < 3; ++i)
            if (rayTable[i * 5] < 0) {
                slot = i;
                break;
            }

        // All three groups are busy, so this returns before allocating any object.
        if (slot < 0)
            return;

        // From here on, id holds the allocated object, not the template index.
        id = allocObject(-1, templateTable[id], x, y);

        setStat(id, 4, facing);
        setStat(id, 5, 7);
        configureEntity(id, currentLayer, false, -1, -1, true);

        slot *= 5;

        // Each group takes five shorts: object, target, then speed, timeToLive and trigger. A negative object
        // marks the group as free.
        rayTable[slot] = (short) id;
        rayTable[slot + 1] = (short) target;
        rayTable[slot + 2] = (short) speed;
        rayTable[slot + 3] = (short) timeToLive;
        rayTable[slot + 4] = (short) trigger;
    }

    private static void spawnRingObject(int id, int x, int y, int facing, int setBits, int clearBits) {

        id = allocObject(-1, templateTable[id], x, y);

        setStat(id, 4, facing);

        int state = getStat(id, 2);
        state |= setBits;
        state &= ~clearBits;

        setStat(id, 2, state);

        configureEntity(id, currentLayer, false, -1, -1, true);

        // This is a twelve-slot ring. The oldest entry is removed before its slot is reused.
        if (ringObjects[ringIndex] >= 0)
            removeObject(ringObjects[ringIndex]);

        ringObjects[ringIndex] = (short) id;
        ringIndex = (ringIndex + 1) % 12;
    }

    private static void removeRingObjectsOfType(int type) {

        for (int i = 0; i < 12; ++i)
            if (ringObjects[i] >= 0 && getStat(ringObjects[i], 0) == type) {
                removeObject(ringObjects[i]);
                // -1 marks the slot free, which spawnRingObject checks before removing.
                ringObjects[i] = -1;
            }
    }

    private static void rebuildUnitList() {

        // Every slot is reset first so that no stale unit survives a shorter rebuild. Entities
        // past the fifteenth are dropped.
        for (int i = 0; i < 15; ++i)
            unitTable[i * 4] = -1;

        int filled = 0;

        for (int i = 0; i < objectData.length; ++i) {

            short[] entity = objectData[i];

            if (entity == null || entity.length == 0)
                continue;

            int state = getStat(i, 2);

            if ((state & 0x200) != 0)
                continue;

            if (getStat(i, 1) != currentLayer)
                continue;

            if ((getStat(i, 13) & 0x80) == 0)
                continue;

            if ((state & 2) != 0)
                continue;

            if (filled >= 15)
                return;

            int base = filled * 4;

            unitTable[base + 0] = (short) i;
            // -1 marks the unit as unassigned. See findUnit.
            unitTable[base + 1] = -1;
            unitTable[base + 2] = (short) getAttribute(i, 4);
            unitTable[base + 3] = (short) getAttribute(i, 5);
            cooldownTimers[filled] = 0;

            ++filled;
        }
    }

    private static int findUnit(int start, int mask) {

        for (int i = start; i < 15; ++i) {

            int unitId = unitTable[(i * 4) + 0];

            if (unitId < 0)
                continue;

            if (getStat(unitId, 1) != currentLayer)
                continue;

            int unitMask = unitTable[(i * 4) + 1];

            // This matches only when unitMask's bits are a subset of mask. A slot left at -1 by
            // rebuildUnitList matches only mask == -1.
            if ((mask | unitMask) != mask)
                continue;

            return i;
        }

        return -1;
    }

    private static int pickBestUnit() {

        int fx = (focusEntity >= 0 ? getAttribute(focusEntity, 4) : 0);
        int fy = (focusEntity >= 0 ? getAttribute(focusEntity, 5) : 0);

        // bestScore starts at -1, so any non-negative score wins. The result is -1 when every slot is
        // empty, off-layer or cooling down.
        int best = -1, bestScore = -1;

        for (int i = 0; i < 15; ++i) {

            int unitId = unitTable[(i * 4) + 0];

            if (unitId < 0)
                continue;

            if (getStat(unitId, 1) != currentLayer)
                continue;

            if (cooldownTimers[i] > 0)
                continue;

            int score = randomInt(536870911);

            // Nearer units to the focused one score higher.
            if (focusEntity >= 0) {

                int dx = getAttribute(unitId, 4) - fx;
                int dy = getAttribute(unitId, 5) - fy;

                int distance = isqrt((dx * dx) + (dy * dy));
                // This is a ceiling division by the 24-pixel cell size, kept at 1 or more so the
                // divisor below stays at least 12.
                int steps = (distance + CELL_SIZE - 1) / CELL_SIZE;

                if (steps <= 0)
                    steps = 1;

                // The bonus falls as the distance steps grow. For example, steps 1 gives
                // (536870911 / 12) * 12 = 536870904, and steps 13 gives (536870911 / 24) * 12 =
                // 268435452.
                score += (536870911 / (steps + 12 - 1)) * 12;
            }

            // This bonus is larger than the 536870911 passed to nextRandom, so units whose stat 5
            // is zero are strongly preferred over the rest.
            if (getStat(unitId, 5) == 0)
                score += 1073741823;

            if (score > bestScore) {
                bestScore = score;
                best = i;
            }
        }

        return best;
    }

    private static int getUnitField(int slot, int field) {
        return unitTable[(slot * 4) + field];
    }

    private static boolean containsUnit(int id) {

        if (id < 0)
            return false;

        for (int i = 0; i < 15; ++i) {
            int unitId = unitTable[(i * 4) + 0];
            if (unitId == id)
                return true;
        }

        return false;
    }

    private static void setUnitField(int slot, int value) {
        unitTable[(slot * 4) + 1] = (short) value;
    }

    private static void setUnitTimer(int id, int value) {

        // There is no early exit, so every slot holding id gets the timer.
        for (int i = 0; i < 15; ++i) {
            int unitId = unitTable[(i * 4) + 0];
            if (unitId == id)
                cooldownTimers[i] = value;
        }
    }

    private static void respawnCopies(int updateTime) {

        long currentTime = System.currentTimeMillis();

        for (int i = 0; i < copyCount; ++i) {

            int copyId = copyPairs[(i * 2) + 1];

            if (getStat(copyId, 1) != currentLayer) {

                // An entity off the current layer with time left is skipped. Its deadline can only
                // be pulled in to now + updateTime, never pushed out.
                if (updateTime > 0 && copyDeadlines[i] > currentTime) {

                    if (currentTime + updateTime < copyDeadlines[i])
                        copyDeadlines[i] = currentTime + updateTime;

                    continue;
                }

                int src = copyPairs[(i * 2) + 0];

                int col = getAttribute(src, 4) / CELL_SIZE;
                int row = getAttribute(src, 5) / CELL_SIZE;

                // This snaps to the cell centre. For example, x = 50 gives col 2 and x = 60.
                int x = col * CELL_SIZE + 12;
                int y = cellEnd(row);

                setCellPosition(copyId, x, y);
                setStat(copyId, 4, getStat(src, 4));
                setStat(copyId, 5, getStat(src, 5));

                applyEntityAnimation(copyId);

                int type = getStat(copyId, 0);

                short[] template = templateTable[type];

                setStat(copyId, 2, template[2]);
                setStat(copyId, 13, template[13] | getStat(src, 15));
                setStat(copyId, 7, template[7]);

                moveToLayer(copyId, currentLayer);

                for (int p = 0; p < 15; ++p) {

                    int base = p * 4;

                    if (unitTable[base] != copyId)
                        continue;

                    unitTable[base + 2] = (short) x;
                    unitTable[base + 3] = (short) y;
                    cooldownTimers[p] = 0;
                }
            }

            // This is reached for every entry, including those on the current layer, so each
            // processed deadline is cleared to Long.MAX_VALUE.
            copyDeadlines[i] = Long.MAX_VALUE;
        }
    }

    private static void addFloatingText(char[] text, int color, int x, int y, int value) {

        floatTexts[floatTextIndex] = text;

        int idx = floatTextIndex * 4;

        floatTextData[idx + 0] = 0;
        floatTextData[idx + 1] = x;
        floatTextData[idx + 2] = y;
        floatTextData[idx + 3] = value;

        // This is a three-entry ring with four ints per entry. The oldest text is overwritten.
        floatTextIndex = (floatTextIndex + 1) % 3;
    }

    private static void setFacingInRegion(int x, int y, int w, int h, int facing) {

        for (int i = 0; i < candidateCount; ++i) {

            int id = candidates[i];

            if (getStat(id, 1) != currentLayer)
                continue;

            int bits = getStat(id, 2);

            if ((bits & 0x200) != 0)
                continue;

            bits = getStat(id, 13);

            if ((bits & 0x200) == 0)
                continue;

            int objX = getAttribute(id, 4);
            int objY = getAttribute(id, 5);

            // The region is half-open: x to x + w - 1 and y to y + h - 1.
            if (!(objX >= x && objX < x + w && objY >= y && objY < y + h))
                continue;

            if (setStat(id, 4, facing))
                applyEntityAnimation(id);
        }
    }


	private static int shakeTimeLeft;
	// The hero object
	// Template index of the hero indicator, negative if none
	private static int indicatorTemplate;
	// Indicator fill scale
	private static int meterValue;
	// Indicator vertical offset from the hero
	private static int indicatorOffsetY;
	private static int menuCursor;
	// Bump curve, 33 steps of percent values
	private static int[] bumpTable = {0, 10, 20, 29, 38, 47, 56, 63, 71, 77,
		83, 88, 92, 96, 98, 100, 100, 100, 98, 96,
		92, 88, 83, 77, 71, 63, 56, 47, 38, 29,
		20, 10, 0
	};
	// Object the hero currently holds on to
	private static int heldObject;
	// Hero facing direction at the start of the action
	private static int grabFacing;
	// Wait time before the action starts
	private static int grabWaitTimer;
	// Hero destination X of the action
	// Hero destination Y of the action
	// Object destination X of the action
	private static int heldObjectTargetX;
	// Object destination Y of the action
	private static int heldObjectTargetY;
	// Wait time of a blocked action
	private static int holdTimer;
	private static int maxFrames;
	private static int attackInfo[] = new int[4];
	private static boolean flagA;
	private static boolean[] tweenPingPong;
	private static short[] slotFlags;
	private static short[][] slotVariables = new short[16][16];
	// Message fade speed
	// Current direction command
	private static volatile int commandResult;

	private static void updateFrame(int elapsed) {
		// Update drawing environment objects
		int objectSlots = objectData.length;
		for (int idx = 0; idx < objectSlots; idx++) {
			refreshOpenState(idx);
		}
		// updates the reflect groups
		if (mapFreezeDepth == 0) {
			// Three ray slots of five shorts each. A negative object marks a free slot.
			for (int idx = 0; idx < 3; idx++) {
				int index = idx * 5;
				// Reflect object
				short ray = rayTable[index ];
				if (ray < 0) {
					continue;
				}
				// Reflects bounding box
				int boxX = getAttribute(ray, 4 ) + getStat(ray, 9 );
				int boxY = getAttribute(ray, 5 ) + getStat(ray, 10 );
				int boxW = getStat(ray, 11 );
				int boxH = getStat(ray, 12 );
				// Reflect ray movement speed
				int step = rayTable[index + 2] * elapsed / 1000;
				// Built movement values
				int dx = 0, dy = 0;
				// The box is widened along the direction of travel so it covers the whole path
				// swept this frame.
				switch (getStat(ray, 4 )) {
					// up
				case 0:
					dy -= step;
					boxY -= step;
					boxH += step;
					break;
					// right
				case 1:
					dx += step;
					boxW += step;
					break;
					// bottom
				case 2:
					dy += step;
					boxH += step;
					break;
					// left
				case 3:
					dx -= step;
					boxX -= step;
					boxW += step;
					break;
				}
				// Translate reflect
				setCellPosition(ray, getAttribute(ray, 4 ) + dx, getAttribute(ray, 5 ) + dy);
				// Check reflect collisions
				short target = rayTable[index + 1 ];
				boolean collision = false;
				if (target >= 0) {
					collision = overlaps(boxX, boxY, boxW, boxH, target );
				}
				// Decrement TTL
				rayTable[index + 3 ] -= step;
				// Check target collision or TTL timeout
				if (collision || rayTable[index + 3] <= 0) {
					// Remove reflect
					removeObject(ray);
				}
				// Check for activating target collision
				short trigger = rayTable[index + 4 ];
				// Bit 4 of stat 13 marks a target already hit, so each target fires its trigger
				// only once. target is not negative here, because collision needs it.
				if (collision && trigger >= 0 && (getStat(target, 13 ) & 4) == 0) {
					// Mark the target as hit
					setStat(target, 13, getStat(target, 13 ) | 4);
					// Create the active event
					int eventSlot = findFreeSlot();
					// Event fields: 3 is -1, 2 is the hit target, 4 the trigger, 5 is zero.
					slotVariables[eventSlot ][3 ] = -1;
					slotVariables[eventSlot ][2 ] = target;
					slotVariables[eventSlot ][4 ] = trigger;
					slotVariables[eventSlot ][5 ] = 0;
					queueOrSpawn(18, false, eventSlot, true);
				}
			}
		}
		// find the closest target
		int unit = -1;
		int heroX = -1, heroY = -1, heroW = -1, heroH = -1;
		int dir = 0;
		// Bit 4 on the hero also turns off grabbing.
		if (focusEntity >= 0 && (getStat(focusEntity, 13 ) & 4) == 0) {
			heroX = getAttribute(focusEntity, 4 ) + getStat(focusEntity, 9 );
			heroY = getAttribute(focusEntity, 5 ) + getStat(focusEntity, 10 );
			heroW = getStat(focusEntity, 11 );
			heroH = getStat(focusEntity, 12 );
			if (pushPullState == -1) {
				// Initial facing direction
				grabFacing = getStat(focusEntity, 4 );
			}
			// dir is the facing plus one, so 0 means no direction. It is compared with
			// commandResult.
			switch (grabFacing) {
			case 0:
				dir = 1;
				break;
			case 1:
				dir = 2;
				break;
			case 2:
				dir = 3;
				break;
			case 3:
				dir = 4;
				break;
			}
			if (pushPullState != -1) {
				// Reuse current target
				unit = heldObject;
			} else {
				// Build item collision rectangle
				int cx = heroX, cy = heroY, cw = heroW, ch = heroH;
				switch (grabFacing) {
				case 0:
					cy -= CELL_SIZE;
					ch = CELL_SIZE;
					break;
				case 1:
					cx += heroW;
					cw = CELL_SIZE;
					break;
				case 2:
					cy += heroH;
					ch = CELL_SIZE;
					break;
				case 3:
					cx -= CELL_SIZE;
					cw = CELL_SIZE;
					break;
				}
				// Gets collision type
				int typeMask = 2;
				if (grabFacing == 1 || grabFacing == 3) {
					typeMask = 1;
				}
				// Check collision
				for (int idx = 0; idx < candidateCount; idx++) // Check entities
				{
					int obj = candidates[idx];
					// Get the object type
					int grabFlags = getStat(obj, 13 );
					// Type ignored
					if ((grabFlags & typeMask) == 0 || (grabFlags & 4) != 0) {
						continue;
					}
					// Otherwise, collides with it?
					if (overlaps(cx, cy, cw, ch, obj)) {
						// Build collision site
						int x = getAttribute(obj, 4);
						int y = getAttribute(obj, 5);
						// Hero position pressed against the near side of the object. The object
						// counts only if the hero can stand there, which is a collision result of
						// 0.
						switch (grabFacing) {
						case 0:
							y += getStat(obj, 10 ) - getStat(focusEntity, 10 ) + getStat(obj, 12 );
							break;
						case 1:
							x += getStat(obj, 9 ) - getStat(focusEntity, 9 ) - getStat(focusEntity, 11 );
							break;
						case 2:
							y += getStat(obj, 10 ) - getStat(focusEntity, 10 ) - getStat(focusEntity, 12 );
							break;
						case 3:
							x += getStat(obj, 9 ) - getStat(focusEntity, 9 ) + getStat(obj, 11 );
							break;
						}
						// Check the displacement collision
						if (hits(focusEntity, x, y, true, false, false) == 0) {
							// Update nearest object
							if (unit < 0 || distanceBetween(focusEntity, unit) > distanceBetween(focusEntity, obj)) {
								unit = obj;
							}
						}
					}
				}
			}
		}
		// Update target if it's chaged or removed
		if (heldObject != unit) {
			// Remove selector
			if (selectorId >= 0) {
				removeObject(selectorId);
				selectorId = -1;
			}
			// Apply new object
			heldObject = unit;
		}
		// Create selector
		if (unit >= 0 && selectorId < 0) {
			if (pushPullState != 2 && pushPullState != 3) {
				int selectorX = getAttribute(unit, 6 ) + getAttribute(unit, 8 ) / 2;
				short[] template = templateTable[41];
				selectorId = allocObject(-1, template, selectorX, getAttribute(unit, 7 ));
				configureEntity(selectorId, currentLayer, false, -1, -1, true);
				refreshOpenState(selectorId);
			}
		}
		// Update target state
		boolean grabbing = focusEntity >= 0 && unit >= 0;
		// Hold on target while it alive
		if (pushPullState == -1 || pushPullState == 0) {
			// Turn-off move on dir changed
			if (commandResult != dir) {
				grabbing = false;
			}
			// Hold on target
			if (grabbing && !overlaps(heroX - 1, heroY - 1, heroW + 2, heroH + 2, unit)) {
				grabbing = false;
			}
		}
		// Stop any move
		if (grabbing == false) {
			// Letting go of the direction or losing contact ends any action.
			pushPullState = -1;
		}
		// Hero action
		boolean action = false;
		int actionFacing = -1, actionDir = 0, actionDist = 32767;
		int actionAnimType = -1;
		// Action of the held object
		boolean partnerAction = false;
		int partnerDir = 0, partnerDist = 32767;
		// The held object is drawn after the hero
		boolean partnerLast = false;
		if (grabbing) {
			// Current object posiiton
			int x = getAttribute(focusEntity, 4 );
			int y = getAttribute(focusEntity, 5 );
			// Initiailize action
			if (pushPullState == -1) {
				// The same elapsed is taken off again in state 0 this frame, so the net wait is
				// 500 ms.
				grabWaitTimer = elapsed + 500;
				pushPullState = 0;
			}
			// Action states: 0 = wait, 1 = align, 2 = push, 3 = pull, 4 = blocked, 5 = done
			if (pushPullState == 0) {
				// Remove the hold timeout
				grabWaitTimer -= elapsed;
				if (grabWaitTimer <= 0) {
					pushPullState = 1;
				} else {
					action = true;
					actionDir = 0;
				}
			}
			if (pushPullState == 1) {
				action = true;
				boolean horiz = dir == 4 || dir == 2;
				// Align the hero with the object across the move direction
				if (horiz) {
					int uy = getAttribute(unit, 5 );
					if (y < uy) {
						actionDir = 3;
						actionDist = uy - y;
					} else if (y > uy) {
						actionDir = 1;
						actionDist = y - uy;
					} else {
						action = false;
					}
				} else {
					int ux = getAttribute(unit, 4 );
					if (x < ux) {
						actionDir = 2;
						actionDist = ux - x;
					} else if (x > ux) {
						actionDir = 4;
						actionDist = x - ux;
					} else {
						action = false;
					}
				}
				// Go for action if no adjusment occurs
				if (action == false) {
					// Collect the sensor coordinates
					int sx = getAttribute(unit, 4 );
					int sy = getAttribute(unit, 5 );
					int stepX = 0, stepY = 0;
					switch (dir) {
					// up
					case 1:
						stepY -= CELL_SIZE;
						break;
						// right
					case 2:
						stepX += CELL_SIZE;
						break;
						// bottom
					case 3:
						stepY += CELL_SIZE;
						break;
						// left
					case 4:
						stepX -= CELL_SIZE;
						break;
					}
					// Check target collision
					int hitFlags = hits(unit, sx + stepX, sy + stepY, true, false, false);
					// Flag 0x80 is a blocking hit. Pushing needs 24 free pixels beyond the object.
					// Failing that, pulling needs 24 free pixels behind the hero. Failing both,
					// the action is blocked.
					if ((hitFlags & 0x80) == 0) {
						// Integer.MAX_VALUE marks an axis the move does not use. The reached test
						// skips that axis.
						targetX = Integer.MAX_VALUE;
						targetY = Integer.MAX_VALUE;
						heldObjectTargetX = Integer.MAX_VALUE;
						heldObjectTargetY = Integer.MAX_VALUE;
						// Extract destination points
						if (stepX != 0) {
							targetX = x + stepX;
							heldObjectTargetX = sx + stepX;
						}
						if (stepY != 0) {
							targetY = y + stepY;
							heldObjectTargetY = sy + stepY;
						}
						// Start the action
						pushPullState = 2;
					} else // Try to pull the object back
					{
						hitFlags = hits(focusEntity, x - stepX, y - stepY, true, false, false);
						if ((hitFlags & 0x80) == 0) {
							targetX = Integer.MAX_VALUE;
							targetY = Integer.MAX_VALUE;
							heldObjectTargetX = Integer.MAX_VALUE;
							heldObjectTargetY = Integer.MAX_VALUE;
							// Extract destination points
							if (stepX != 0) {
								targetX = x - stepX;
								heldObjectTargetX = sx - stepX;
							}
							if (stepY != 0) {
								targetY = y - stepY;
								heldObjectTargetY = sy - stepY;
							}
							// Start the action
							pushPullState = 3;
						} else // Stop action on error
						{
							// As with grabWaitTimer, elapsed is taken off this same frame, so the
							// net wait is 1500 ms.
							holdTimer = elapsed + 1500;
							pushPullState = 4;
						}
					}
				}
			}
			// Abort the action on targetreached
			if (pushPullState == 2 || pushPullState == 3) {
				// Check target reached
				if ((targetX == Integer.MAX_VALUE || targetX == x)
						&& (targetY == Integer.MAX_VALUE || targetY == y)) {
					pushPullState = 5;
				}
			}
			if (pushPullState == 2 || pushPullState == 3) {
				// Remove selector
				if (selectorId >= 0) {
					removeObject(selectorId);
					selectorId = -1;
				}
				// Compute action animation
				action = true;
				actionDir = dir;
				// Remaining distance
				if (targetX != Integer.MAX_VALUE) {
					// Distance left on the one axis the move uses.
					actionDist = abs(targetX - x);
				} else if (targetY != Integer.MAX_VALUE) {
					actionDist = abs(targetY - y);
				}
				actionFacing = toDirectionIndex(dir);
				actionAnimType = 3;
				// Inverse direction when pulling
				if (pushPullState == 3) {
					switch (dir) {
					case 1:
						actionDir = 3;
						break;
					case 2:
						actionDir = 4;
						break;
					case 3:
						actionDir = 1;
						break;
					case 4:
						actionDir = 2;
						break;
					}
					actionAnimType = 4;
					partnerLast = true;
				}
				// The held object moves the same way
				partnerAction = true;
				partnerDir = actionDir;
				partnerDist = actionDist;
				// Update direction nd facing
				if (setStat(focusEntity, 4, actionFacing)) // Facing direction
				{
					applyEntityAnimation(focusEntity);
				}
				if (setStat(unit, 4, toDirectionIndex(partnerDir))) {
					applyEntityAnimation(unit);
				}
			}
			// Blocked action
			if (pushPullState == 4) {
				// Remove hold timeout
				holdTimer -= elapsed;
				if (holdTimer <= 0) {
					pushPullState = 5;
				} else {
					action = true;
					actionDir = 0;
					actionFacing = toDirectionIndex(dir);
					actionAnimType = 4;
					// Update direction and facing
					if (setStat(focusEntity, 4, actionFacing)) // Facing direction
					{
						applyEntityAnimation(focusEntity);
					}
				}
			}
			// Wait until the direction is released
			if (pushPullState == 5) {
				// State 5 holds until no direction is pressed, so one key press moves an object at
				// most once.
				if (commandResult == 0) {
					pushPullState = -1;
				}
			}
			if (pushPullState == 5) {
				action = true;
				actionDir = 0;
			}
		}
		// Update temporary cooldowns
		for (int idx = 0; idx < 15; idx++) // Remove timeout
		{
			// Timers count down and may end below zero. Nothing touches them once they reach zero
			// or less.
			if (cooldownTimers[idx] > 0) {
				cooldownTimers[idx] -= elapsed;
			}
		}
		// Scroll effect
		if (scrollMode != -1) {
			// Update items
			for (int idx = 0; idx < activeCount; idx++) {
				applyEasedScroll(activeIds[idx]);
			}
			// Modes 0 to 4 run on time until scrollElapsed reaches scrollDuration. Modes 5 and 6 take their
			// progress from each sprite's position instead.
			if ((scrollMode == 0 || scrollMode == 1 || scrollMode == 2
					|| scrollMode == 3 || scrollMode == 4)
					&& scrollElapsed < scrollDuration) {
				scrollElapsed += elapsed;
			}
		}
		// Update object frames
		int frameStep = (elapsed + frameRemainder) / 60;
		// Forward frames is less a frame size
		if (frameStep <= 0) {
			frameStep = 1;
			frameRemainder = 0;
		} else if (frameStep > 2) // Limit the frame for max
		{
			frameStep = 2;
			frameRemainder = 0;
		} else // Accumulate the rest
		{
			frameRemainder = (elapsed + frameRemainder) % 60;
		}
		// Draw the held object before the hero
		if (mapFreezeDepth == 0 && partnerAction && !partnerLast) {
			steerUnit(unit, partnerDir, partnerDist, partnerDist, -32768, 32767, -32768, 32767, -1, -1, frameStep);
			// Update draw list
			sortOpenList(false);
		}
		// Draw the hero item
		if (heroLockDepth == 0 && focusEntity >= 0) {
			int moveDir = 0;
			int stepLimit = 32767;
			int faceDir = -1;
			int animType = -1;
			// Set move animation on action
			if (mapFreezeDepth <= 0) {
				if (action) {
					moveDir = actionDir;
					stepLimit = actionDist;
					// Move animation
					faceDir = actionFacing;
					// Attack animation
					animType = actionAnimType;
				} else if (autoWalkForward) {
					switch (commandResult) {
					case 4:
						moveDir = 5;
						break;
					case 2:
						moveDir = 6;
						break;
					default:
						moveDir = 1;
						break;
					}
				} else {
					moveDir = commandResult;
					// Commands 5 to 8 have no walk animation of their own and show as standing.
					if (moveDir == 5 || moveDir == 6 || moveDir == 7 || moveDir == 8) {
						moveDir = 0;
					}
				}
			} else {
				moveDir = 0;
			}
			steerUnit(focusEntity, moveDir, stepLimit, stepLimit, -32768, 32767, -32768, 32767,
					faceDir, animType, frameStep);
			// Update draw list
			sortOpenList(false);
		}
		// Draw the held object after the hero
		if (mapFreezeDepth == 0 && partnerAction && partnerLast) {
			steerUnit(unit, partnerDir, partnerDist, partnerDist, -32768, 32767, -32768, 32767, -1, -1, frameStep);
			// Update draw list
			sortOpenList(false);
		}
		// Merge view items
		int count = 0;
		for (int idx = 0; idx < 16; idx++) {
			int handle = getSlotField(idx, 0);
			if (handle < 0) {
				continue;
			}
			// Release the sprite if its slot is not active
			if ((slotFlags[getSlotField(idx, 1)] & 0x2) == 0) {
				releaseIfIdle(handle);
			} else {
				steerUnit(handle, getSlotField(idx, 2), getSlotField(idx, 3), getSlotField(idx, 4),
						getSlotField(idx, 5), getSlotField(idx, 6), getSlotField(idx, 7), getSlotField(idx, 8), -1, -1, frameStep);
				count++;
			}
		}
		// Update draw list
		if (count > 1) {
			sortOpenList(true);
		} else if (count == 1) // Single update enough
		{
			sortOpenList(false);
		}
		// Update the hero indicator
		if (indicatorTemplate >= 0) {
			// Create it if if it doesn exists
			if (meterObject < 0) {
				short[] template = templateTable[indicatorTemplate];
				meterObject = allocObject(-1, template, 0, 0);
				configureEntity(meterObject, -1, false, -1, -1, false);
				// The vertical offset is read from the template once, when the indicator is first
				// made.
				indicatorOffsetY = getAttribute(meterObject, 9 );
			}
			int indicatorLayer = -1;
			if (focusEntity >= 0) {
				indicatorLayer = currentLayer;
			}
			// Try update it
			boolean changed = moveToLayer(meterObject, indicatorLayer);
			if (focusEntity >= 0) {
				int x = getAttribute(focusEntity, 4 );
				int y = getAttribute(focusEntity, 5 ) + indicatorOffsetY;
				// Follow the hero
				if (getAttribute(meterObject, 4 ) != x || getAttribute(meterObject, 5 ) != y) {
					setCellPosition(meterObject, x, y);
					changed = true;
				}
				// Number of visible frames
				int visibleFrames = getLayerCount(meterObject ) - 1;
				// Ceiling division, then one more: visible = ceil((frames - 1) * meterValue / meterMax)
				// + 1. With 11 frames, meterValue 3 and meterMax 10 this is (30 + 9) / 10 = 3, plus 1 =
				// 4, so the mask below is 0xF. cursor must not be zero.
				visibleFrames = visibleFrames * meterValue + (meterMax - 1);
				visibleFrames /= meterMax;
				visibleFrames++;
				// Sets the low visibleFrames bits. Java uses only the low five bits of a shift distance, so
				// visibleFrames must stay within 1..31 to get a non-zero mask.
				int frameMask = ~(0xffffffff << visibleFrames);
				if (getLayerFlags(meterObject) != frameMask) {
					setLayerFlags(meterObject, frameMask, true);
					setLayerFlags(meterObject, ~frameMask, false);
					changed = true;
				}
			}
			// Update drawables
			if (changed) {
				sortOpenList(false);
			}
		}
		// Update global messages
		int riseStep = screenHeight * elapsed / 3000;
		for (int idx = 0; idx < 3; idx++) {
			if (floatTexts[ idx] == null) {
				continue;
			}
			int yIndex = (idx << 2) + 3;
			floatTextData[ yIndex ] -= riseStep;
			if (floatTextData[ yIndex ] < 0) {
				floatTexts[ idx] = null;
			}
		}
		// Update all sprites
		advanceAllAnimations(elapsed);
	}

	private static void applyEasedScroll(int id) {
		int state = getStat(id, 2 );
		if ((state & 0x40) == 0) {
			// it's not scroller
			return;
		}
		int sign = 1;
		int curvePos = 0;
		int range = 0;
		int[] curve = null;
		switch (scrollMode) {
		case 0:
			curvePos = scrollElapsed;
			range = scrollDuration;
			curve = bumpTable ;
			break;
		case 1:
		case 3:
			if (scrollMode == 3) {
				sign = -1;
			}
			curvePos = scrollElapsed;
			range = scrollDuration;
			curve = easeTable;
			break;
		case 2:
		case 4:
			if (scrollMode == 4) {
				sign = -1;
			}
			// Modes 2 and 4 play the ease curve backwards as scrollElapsed grows.
			curvePos = scrollDuration - scrollElapsed;
			range = scrollDuration;
			curve = easeTable;
			break;
		// Scroll horizontally
		case 5:
			curvePos = getAttribute(id, 4 ) - scrollStart;
			range = scrollEnd - scrollStart;
			curve = bumpTable ;
			break;
		// Scroll vertically
		case 6:
			curvePos = getAttribute(id, 5 ) - scrollStart;
			range = scrollEnd - scrollStart;
			curve = bumpTable ;
			break;
		default:
			return;
		}
		// Compute animation index
		curvePos *= 32;
		curvePos /= range;
		if (curvePos < 0) {
			curvePos = 0;
		} else if (curvePos > 32) {
			curvePos = 32;
		}
		// Negative sign: a positive curve value gives a negative offset, and sign -1 in modes 3
		// and 4 flips it back.
		int offset = -1 * curve[curvePos ] * scrollAmount / 100;
		offset *= sign;
		setScrollOffset(id, offset);
	}

    private static int stateCode;
    private static short[] shortTable;
    private static int viewX;
    private static int viewY;
    private static int markerSlot;
    private static int cellCount;
    private static int[] intTable;
    /**
     * Parallel arrays indexed by entity slot 0..entityCount-1, with room for 50 slots.
     */
    private static int[] entityIds = new int[50];
    private static int[] durations = new int[50];
    private static int entityCount = 0;
    private static int[] attachedToSlot = new int[50];
    private static int[] deadFlags = new int[50];
    private static boolean[] hiddenSlots = new boolean[50];
    private static boolean[] enabledFlags = new boolean[50];
    private static int[][] entityStateBuffers = new int[4][];

    // Stats data
    private static short[] baseAttack, nextLevelExp, baseSpeed, baseRange, baseHp, baseMp;
    private static byte[] unitTypePercents;
    private static int attackTimer = -1;
    private static short mapPixelWidth, mapPixelHeight;
    private static int mapLeft, mapTop;
    private static int targetX, targetY;

    // RMS String Utils
    private static RecordStore recordStore;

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
        int slowSpeeds = ((flags & 16) != 0 && (flags & 64) == 0) ? 1 : 0;
        int longX = speedPercent * (slowSpeeds != 0 ? 2 : 4);
        int longY = speedPercent * (slowSpeeds != 0 ? 2 : 3);
        int shortX = speedPercent * (slowSpeeds != 0 ? 1 : 3);
        int shortY = speedPercent * (slowSpeeds != 0 ? 1 : 2);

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
            applyEntityAnimation(id);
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
            // An interaction was queued, so the unit stays in place.
            if ((res & MOVE_INTERACTION_QUEUED) != 0) {
                dx = 0;
                dy = 0;
            } else {
                dx = (byte) ((res >>> 8) & 0xFF);
                dy = (byte) res;
            }
            // There is neither a free step nor an interaction, so look for a sideways gap one row
            // or column ahead.
            if ((res & MOVE_STEP_FREE) == 0 && (res & MOVE_INTERACTION_QUEUED) == 0) {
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
                            if (col >= minX && col <= maxX && hits(id, col, row, true, false, true) == 0) {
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
                            if (row >= minY && row <= maxY && hits(id, col, row, true, false, true) == 0) {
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
                    // Internal marker for "no gap found", kept apart from MOVE_STEP_FREE and
                    // MOVE_INTERACTION_QUEUED.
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
                    if ((res & MOVE_STEP_FREE) == 0 || (res & MOVE_INTERACTION_QUEUED) != 0) {
                        dx = 0;
                        dy = 0;
                    } else {
                        dx = (byte) (res >>> 8 & 0xFF);
                        dy = (byte) res;
                    }
                }
            }

            if (dx != 0 || dy != 0) {
                setCellPosition(id, getAttribute(id, 4) + dx, getAttribute(id, 5) + dy);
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
        int anim = animType >= 0 ? animType : (dx == 0 && dy == 0 ? 0 : 7);
        changed |= setStat(id, 5, anim);
        // setStat results are collected so the entity is refreshed at most once per call.
        if (changed) {
            applyEntityAnimation(id);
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
        boolean stepFree = true;
        boolean fullStepFree;
        while (hits(id, sx + dx, sy + dy, true, false, false) != 0) {
            // If the remaining step is at most one cell along a single axis, or zero, and still
            // collides, no move is possible.
            if (dx >= -1 && dx <= 1 && dy >= -1 && dy <= 1 && (dx == 0 || dy == 0)) {
                stepFree = false;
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
            stepFree = true;
            while (hits(id, sx + dx, sy + dy, true, false, false) != 0) {
                if (dx >= -1 && dx <= 1 && dy >= -1 && dy <= 1 && (dx == 0 || dy == 0)) {
                    stepFree = false;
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
        // fullStepFree is true only when the full requested step is free.
        fullStepFree = stepFree && dx == origX && dy == origY;
        boolean queued = false;
        // interact with whatever sits at the intended destination
        if (stepFree || (getStat(id, 2) & 32) == 0 || hits(id, sx + dx, sy + dy, false, false, false) == 0) {
            queued = tryCollide(id, sx + origX, sy + origY, fullStepFree);
        }
        // If nothing was queued and the step was shortened, the shortened destination is tried as
        // well.
        if (!queued && !fullStepFree && stepFree) {
            queued = tryCollide(id, sx + dx, sy + dy, true);
        }
        return (queued ? MOVE_INTERACTION_QUEUED : 0) | (stepFree ? MOVE_STEP_FREE : 0) | ((dx & 0xFF) << 8) | (dy & 0xFF);
    }

    private static final int MOVE_STEP_FREE = 0x00010000;
    private static final int MOVE_INTERACTION_QUEUED = 0x00020000;

    // Looks for a sprite at the given spot that can be interacted with and queues
    // the interaction; returns true if one was queued.
    private static boolean tryCollide(int id, int x, int y, boolean reachable) {
        int hit = 0;
        // The search resumes from hit, which is advanced past each match, so every target is
        // visited once.
        while ((hit = findTarget(id, x, y, hit, true, false, false)) != -1) {
            hit++;
            int other = hit - 1;
            int ownFlags = getStat(id, 13);
            int otherFlags = getStat(hit - 1, 13);
            if (!reachable && ((ownFlags & 1024) != 0 || (otherFlags & 1024) != 0)) {
                continue;
            }
            boolean swap;
            // Flag 16 on the mover swaps the roles, so the target becomes the initiator in the
            // queued event.
            if (swap = (ownFlags & 16) != 0) {
                int s = id;
                id = other;
                other = s;
                s = ownFlags;
                ownFlags = otherFlags;
                otherFlags = s;
            }
            int interaction;
            // An interaction needs flag 8 on the initiator, a non-negative stat 7 on the other
            // side and flag 4 clear on both. While pushPullState is set, neither side may be
            // focusEntity or altFocusIndex.
            if ((ownFlags & 8) != 0 && (interaction = getStat(other, 7)) >= 0
                    && (ownFlags & 4) == 0 && (otherFlags & 4) == 0
                    && (pushPullState == -1 || (id != focusEntity && other != focusEntity && id != heldObject && other != heldObject))) {
                // Flag 4 marks both sides as busy, so neither can start another interaction until
                // the flag is cleared.
                setStat(id, 13, (ownFlags | 4));
                otherFlags |= 4;
                otherFlags |= 256;
                setStat(other, 13, otherFlags);
                if ((otherFlags & 32) != 0) {
                    saveGameState(-1, -1, -1);
                }
                int queuePos = findFreeSlot();
                // Event layout: [2] the other unit, [3] the initiator, [4] the stat 7 value, [5] 1
                // when the roles were swapped. It is queued as type 18.
                short[] slot = slotVariables[queuePos];
                slot[3] = (short) id;
                slot[2] = (short) other;
                slot[4] = (short) interaction;
                slot[5] = (short) (swap ? 1 : 0);
                queueOrSpawn(18, false, queuePos, true);
                return true;
            }
            // The mover takes its own id back for the next target.
            if (swap) {
                id = other;
            }
        }
        return false;
    }

    /**
     * Clears the busy flag 4 set by tryCollide; a negative id or other is skipped.
     */
    private static void clearBusyFlags(int id, int other) {
        if (id >= 0) {
            setStat(id, 13, getStat(id, 13) & ~4);
        }
        if (other >= 0) {
            setStat(other, 13, getStat(other, 13) & ~4);
        }
    }

    private static void shiftSprites(int dx, int dy) {
        // shift every sprite on the current layer, dropping those pushed out of bounds
        short[] copy = new short[candidateCount];
        System.arraycopy(candidates, 0, copy, 0, candidateCount);
        for (int i = 0; i < copy.length; i++) {
            short id;
            if (getStat(id = copy[i], 3) < 0 || getStat(id, 1) != currentLayer) {
                continue;
            }
            int px = getAttribute(id, 4);
            int py = getAttribute(id, 5);
            // The box is the position plus stats 9/10 as offset and 11/12 as size. After the shift
            // it must stay within 0..mapPixelWidth and 0..mapPixelHeight.
            int boxL = px + getStat(id, 9);
            int boxT = py + getStat(id, 10);
            int boxR = boxL + getStat(id, 11);
            int boxB = boxT + getStat(id, 12);
            boolean canMove = boxL + dx >= 0 && boxR + dx <= mapPixelWidth && boxT + dy >= 0 && boxB + dy <= mapPixelHeight;
            if (canMove) {
                // Collision bit 128 at the new spot blocks the shift just as leaving the bounds
                // does.
                canMove = (hits(id, getAttribute(id, 4) + dx, getAttribute(id, 5) + dy, false, false, false) & 128) == 0;
            }
            if (canMove) {
                setCellPosition(id, getAttribute(id, 4) + dx, getAttribute(id, 5) + dy);
                // The view fields move together with the focus sprite.
                if (id == focusEntity) {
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
                    // unitTable holds 15 records of 4 shorts; fields 2/3 are shifted as x/y.
                    int off = j << 2;
                    if (unitTable[off] == id) {
                        unitTable[off + 2] += (short) dx;
                        unitTable[off + 3] += (short) dy;
                    }
                }
            } else if (!canMove) {
                int removed = 0;
                // A sprite that can't move is removed through its first rayTable or ringObjects
                // entry, and that slot is set to -1. If it has no such entry, an event of type 19
                // is queued for it.
                for (int j = 0; j < 3; j++) {
                    int off = j * 5;
                    if (rayTable[off] == id) {
                        removeObject(id);
                        rayTable[off] = -1;
                        removed = 1;
                        break;
                    }
                }
                if (removed == 0) {
                    for (int j = 0; j < 12; j++) {
                        if (ringObjects[j] == id) {
                            removeObject(id);
                            ringObjects[j] = -1;
                            removed = 1;
                            break;
                        }
                    }
                }
                if (removed == 0) {
                    int queuePos = findFreeSlot();
                    short[] slot = slotVariables[queuePos];
                    slot[2] = id;
                    slot[5] = 0;
                    queueOrSpawn(19, true, queuePos, false);
                }
            }
        }
        sortOpenList(true);
    }

    private static void freezeMapMotion() {
        mapFreezeDepth++;
    }

    private static void unfreezeMapMotion() {
        // Never goes below 0.
        if (--mapFreezeDepth < 0) {
            mapFreezeDepth = 0;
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
        openResourcePack("/stats.bin");
        baseAttack = (short[]) readArray(openStream(null, 0), 2, 2);
        nextLevelExp = (short[]) readArray(openStream(null, 1), 2, 2);
        baseSpeed = (short[]) readArray(openStream(null, 2), 2, 2);
        baseRange = (short[]) readArray(openStream(null, 3), 2, 2);
        baseHp = (short[]) readArray(openStream(null, 4), 2, 2);
        baseMp = (short[]) readArray(openStream(null, 5), 2, 2);
        unitTypePercents = (byte[]) readArray(openStream(null, 6), 1, 1);
        closeResourcePack();
    }

    /**
     * Appends to the parallel arrays and returns the new slot. There is no bound check, so a 51st
     * registration throws ArrayIndexOutOfBoundsException.
     */
    private static int registerEntity(int id, boolean dirty) {
        entityIds[entityCount] = id;
        durations[entityCount] = getAttribute(id, IDX_H);
        dirtyFlags[entityCount] = dirty;
        distanceTable[entityCount] = -1;
        drawAfterSlot[entityCount] = -1;
        attachedToSlot[entityCount] = -1;
        deadFlags[entityCount] = -1;
        hiddenSlots[entityCount] = false;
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
                drawAfterSlot[i] = drawAfterSlot[entityCount];
                attachedToSlot[i] = attachedToSlot[entityCount];
                deadFlags[i] = deadFlags[entityCount];
                hiddenSlots[i] = hiddenSlots[entityCount];
                durations[i] = durations[entityCount];
                enabledFlags[i] = enabledFlags[entityCount];
                distanceTable[entityCount] = -1;
                drawAfterSlot[entityCount] = -1;
                attachedToSlot[entityCount] = -1;
                deadFlags[entityCount] = -1;
                enabledFlags[entityCount] = false;
                hiddenSlots[entityCount] = false;
                durations[entityCount] = -1;
                break;
            }
        }
    }


    private static int accumulator;
    private static Image boardImage;
    private static Image grassImage;
    private static Image cloudImage;
    private static int hitCount;
    private static int[] cloudOffsets;

    private static boolean[] drawnFlags;

    private static int[] clipStackMeta = new int[4];

    private static int focusSlot = -1;
    private static int activeScreen = -1;
    private static int[] nextSlots = new int[4];

    private static int commandCount;
    private static short[][] commandQueue;
    private static int screenType = -1;
    private static int frameCount = 0;
    private static long autoEndTime = -1L;
    private static long bannerStepTime;
    private static boolean bannerFirstPass;

    private static char[] bannerText;
    private static int[] bannerPixels;
    private static int[] bannerBuffer;

    private static int hopOffsetX = 0;
    private static int hopOffsetY = 0;
    private static boolean orientationPickerShown = false;
    private static int targetOrientation;

    private static char[] glyphs = {0x00A6, 0x00AB, 0x00A7, 0x00AA};
    private static Image logoImage;
    private static int[] sceneBuffer;
    private static int[] cachedPixels;
    private static int overlayWidth;
    private static int overlayHeight;
    private static boolean animated;
    private static int animFrame;

    private static int panX = 0;
    private static int panY = 0;
    private static int[] layerOffsets;
    private static Graphics screenGraphics;
    private static Image titleImage = null;

    private static int backgroundColor = 0xFF69A800;

    private static int listLineHeight;
    private static long elapsedUnits;
    private static int drawMode = -1;
    private static short[] globalVariables;
    private static StringBuffer textBuffer = new StringBuffer();

    private static Graphics canvasGraphics;

    /**
     * Screen-transition and type-19 commands change state at once and are not queued. Everything
     * else is appended, and the return value is its queue index, or -1 when nothing stays queued:
     * commands with no per-frame effect (4, 10 and 14 to 18) act here and are not kept.
     */
    private static int applyCommand(short[] cmd) {
        switch (cmd[0]) {
            case 8:
            case 9:
            case 11:
            case 21:
                screenType = cmd[0];
                sceneBuffer = null;
                cachedPixels = null;
                logoImage = null;
                return -1;

            case 19:
                if (cmd[3] == 0) {
                    screenType = 19;
                    for(int i = 0; i < hiddenSlots.length; i++)
                        hiddenSlots[i] = true;
                    // Every slot starts flagged, then the actor and each slot whose bit is set in
                    // the mask are cleared. Bits at or beyond globalVariables[48] are ignored.
                    hiddenSlots[cmd[1]] = false;
                    short mask = cmd[2];
                    for(int i = 0; i < globalVariables[48]; i++)
                        if((mask & (1 << i)) != 0)
                            hiddenSlots[i] = false;
                    sceneBuffer = null;
                    cachedPixels = null;
                    logoImage = null;
                    animated = false;
                } else if (cmd[3] == 1) {
                    // Value 1 restarts the animation from frame 0 and -1 stops it. Other values
                    // change nothing.
                    animated = true;
                    animFrame = 0;
                } else if (cmd[3] == -1) {
                    animated = false;
                }
                return -1;
        }

        // Every other command is queued.
        if (commandQueue == null) {
            commandQueue = new short[40][];
            commandCount = 0;
        }
        // The queue grows by 40 entries when full; resetAll and native 201 empty it.
        if (commandCount == commandQueue.length) {
            short[][] grown = new short[commandCount + 40][];
            System.arraycopy(commandQueue, 0, grown, 0, commandCount);
            commandQueue = grown;
        }
        commandQueue[commandCount++] = cmd;

        switch (cmd[0]) {
            case 0: {
                // Replace the queued entry with a 5-slot copy whose last slot is a random
                // flag, then give every type-0 entry the average of slot 3; only the first
                // such entry keeps the flag set.
                short[] copy = new short[5];
                // The caller's array is replaced in the queue by the copy, so it must hold at
                // least 4 slots and is itself never written here.
                System.arraycopy(commandQueue[commandCount - 1], 0, copy, 0, 4);
                commandQueue[commandCount - 1] = copy;
                copy[4] = (short) randomInt(2);

                int count = 1;
                int total = copy[3];
                for (int j = 0; j < commandCount - 1; j++) {
                    if (commandQueue[j][0] == 0) {
                        count++;
                        total += commandQueue[j][3];
                    }
                }
                boolean first = true;
                for (int m = 0; m < commandCount; m++) {
                    if (commandQueue[m][0] == 0) {
                        // Integer average: slot-3 values 10 and 21 give 31 / 2 = 15 on both
                        // entries.
                        commandQueue[m][3] = (short)(total / count);
                        if (commandQueue[m].length > 4) {
                            if (first) {
                                commandQueue[m][4] = 1;
                                first = false;
                            } else {
                                commandQueue[m][4] = 0;
                            }
                        }
                    }
                }
                break;
            }

            case 4: {
                short actor = cmd[1];
                short group = cmd[2];
                short type = cmd[3];

                int x = getAttribute(actor, 4);
                int y = getAttribute(actor, 5);
                int newId = allocObject(type, null, x, y);

                // Types 61 and 78 become the focus and are the only ones left unlocked.
                if (type == 61) {
                    focusSlot = newId;
                    y -= getAttribute(actor, IDX_H) + getAttribute(newId, IDX_H);
                } else if (type == 54 || type == 57) {
                    setLocked(newId, 32, true);
                } else if (type == 58) {
                    // Shift binds after the subtraction, so this adds half the height difference:
                    // heights 20 and 40 move y by -10.
                    y += getAttribute(newId, IDX_H) - getAttribute(actor, IDX_H) >> 1;
                    setLocked(newId, 32, true);
                } else if (type == 52) {
                    y += getAttribute(newId, IDX_H) - getAttribute(actor, IDX_H) >> 1;
                    setLocked(newId, 32, true);
                } else if (type == 74) {
                    y -= getAttribute(actor, IDX_H) - (getAttribute(actor, IDX_H) >> 2);
                    setLocked(newId, 32, true);
                } else if (type == 71) {
                    x += getAttribute(actor, IDX_W) >> 2;
                    y -= getAttribute(actor, IDX_H) >> 3;
                    setLocked(newId, 32, true);
                } else if (type == 46) {
                    x -= getAttribute(actor, IDX_W) + (getAttribute(newId, IDX_W) >> 2);
                    y -= getAttribute(actor, IDX_H) + (getAttribute(newId, IDX_H) >> 2);
                    setLocked(newId, 32, true);
                } else if (type == 78) {
                    y -= (getAttribute(actor, IDX_H) - getAttribute(newId, IDX_H)) / 2;
                    focusSlot = newId;
                } else {
                    setLocked(newId, 32, true);
                }

                setAttribute(newId, 4, x);
                setAttribute(newId, 5, y);
                int idx = registerEntity(newId, true);

                // Types 54 and 57 keep their group in distanceTable, all others in attachedToSlot.
                if (type != 54 && type != 57) {
                    attachedToSlot[idx] = group;
                } else {
                    distanceTable[idx] = group;
                }

                // This command is not kept in the queue.
                commandQueue[--commandCount] = null;
                return -1;
            }

            case 10: {
                // Free slots (-1) are skipped: case 16 can free any slot, not only the last ones.
                for (int idx = 0; idx < nextSlots.length; idx++) {
                    if (nextSlots[idx] == -1) continue;
                    int id = nextSlots[idx];
                    objectData[id] = null;
                    unregisterEntity(nextSlots[idx]);
                    // Clearing focusSlot here keeps the release after the loop from freeing the
                    // same entity twice.
                    if (nextSlots[idx] == focusSlot) focusSlot = -1;
                    nextSlots[idx] = -1;
                }
                if (focusSlot != -1) {
                    objectData[focusSlot] = null;
                    unregisterEntity(focusSlot);
                    focusSlot = -1;
                }
                break;
            }

            case 13: {
                short actor = cmd[1];
                short group = cmd[2];
                // The spawn lands one screen width to the right of the actor.
                int newId = allocObject(cmd[3], null,
                    getAttribute(actor, 4) + screenWidth,
                    getAttribute(actor, 5));
                // The group goes into deadFlags as well, so command 14 can release the entity and
                // the queued scroll can move it.
                int idx = registerEntity(newId, true);
                attachedToSlot[idx] = group;
                deadFlags[idx] = group;
                break;
            }

            case 14: {
                short group = cmd[2];
                for (int i = 0; i < 50; i++) {
                    // Slots with entity id 0 are skipped even when their group matches.
                    if (deadFlags[i] == group && entityIds[i] != 0) {
                        int id;
                        unregisterEntity(id = entityIds[i]);
                        objectData[id] = null;
                    }
                }
                break;
            }

            case 15: {
                short actorId = cmd[1];
                short group = cmd[2];
                int newId = allocObject(-1, templateTable[cmd[3]], 0, 0);
                configureEntity(newId, -1, false, -1, -1, false);

                // When all four slots are taken the new entity is not tracked here, but it still
                // becomes focusSlot.
                for (int i = 0; i < nextSlots.length; i++) {
                    if (nextSlots[i] == -1) {
                        nextSlots[i] = newId;
                        break;
                    }
                }

                focusSlot = newId;
                // The new entity starts 216 units before the actor on stat 7. Case 17 uses 288
                // after it.
                setStat(newId, 7, getStat(actorId, 7) - 216);
                setStat(newId, 9, getStat(actorId, 9));
                int idx = registerEntity(newId, true);
                enabledFlags[idx] = true;
                drawAfterSlot[idx] = group;
                break;
            }

            case 16: {
                for (int i = 0; i < nextSlots.length; i++) {
                    // A slot is freed only when setStat reports success; others are retried by a
                    // later command 16.
                    if (nextSlots[i] != -1 && setStat(nextSlots[i], 5, 1)) {
                        applyEntityAnimation(nextSlots[i]);
                        setLocked(nextSlots[i], 32, true);
                        nextSlots[i] = -1;
                    }
                }
                break;
            }

            case 17: {
                short actorId = cmd[1];
                short group = cmd[2];
                int newId = allocObject(-1, templateTable[cmd[3]], 0, 0);
                configureEntity(newId, -1, false, -1, -1, false);
                activeScreen = newId;
                setStat(newId, 7, getStat(actorId, 7) + 288);
                setStat(newId, 9, getStat(actorId, 9));
                int idx = registerEntity(newId, true);
                enabledFlags[idx] = true;
                attachedToSlot[idx] = group;
                break;
            }

            case 18: {
                // This command has no effect unless setStat succeeds on the active entity.
                if (activeScreen != -1 && setStat(activeScreen, 5, 1)) {
                    applyEntityAnimation(activeScreen);
                    setLocked(activeScreen, 32, true);
                    activeScreen = -1;
                }
                break;
            }

            default: break;
        }
        if (cmd[0] == 10 || cmd[0] > 13) {
            commandQueue[--commandCount] = null;
            return -1;
        }
        return commandCount - 1;
    }

    private static void resetAll() {
        // Cached cells must be dropped before entityCount is zeroed, because the count bounds this
        // loop.
        for (int i = 0; i < entityCount; i++) {
            if (dirtyFlags[i]) {
                int id = entityIds[i];
                objectData[id] = null;
            }
        }
        entityCount = 0;
        boardImage = null;
        backdropImage = null;
        grassImage = null;
        cloudImage = null;
        hitCount = 0;
        cloudOffsets = null;

        battleLoaded = false;
        commandQueue = null;
        commandCount = 0;
        clearBanner();
        startMessage(false);
        hopOffsetY = 0;
        hopOffsetX = 0;
    }

    /** Per-frame overlay renderer. */
    private static void renderBattleFrame() {
        if(layerOffsets != null) {
            Graphics g2d = canvasGraphics;
        
            if(screenType == 8 || screenType == 9 || screenType == 11 || screenType == 21) {
                overlayWidth = screenWidth;
                overlayHeight = screenHeight;
                // For transition screens the frame is drawn into a new offscreen image by swapping
                // canvasGraphics before drawScene. The swap is undone before the effect runs.
                logoImage = Image.createImage(screenWidth, screenHeight);
                canvasGraphics = logoImage.getGraphics();
                canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
                frameCount++;
            } else if (screenType == 19) {
                frameCount++;
            }

            // Render game content to buffer
            drawScene();
        
            // Apply instant effects directly to g2d or buffer
            if(screenType == 8 || screenType == 9 || screenType == 11 || screenType == 21) {
                // The screen Graphics must be restored before the effect, which draws onto the
                // real screen.
                canvasGraphics = g2d;
                g2d.setClip(0, 0, screenWidth, screenHeight);
                if (screenType == 11) {
                    applyRowWarp(frameCount);
                } else if (screenType == 9) {
                    applyColumnWarp(frameCount);
                } else if (screenType == 21) {
                    applyColorRamp(frameCount);
                } else {
                    applyGreyscale(frameCount);
                }
            
                // Draw buffer to screen if we have an overlay
                if (cachedPixels != null) {
                    canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
                    canvasGraphics.drawRGB(cachedPixels, 0, overlayWidth, 0, 0, overlayWidth, overlayHeight, false);
                }
                sceneBuffer = null;
            }
        }

        Graphics g2d = canvasGraphics;

        if (commandCount > 0) {
            for (int j = 0; j < commandCount; j++) {
                short[] cmd = commandQueue[j];
                switch (cmd[0]) {
                    case 0:
                        if (cmd[4] == 1) {
                            drawLightning(g2d, cmd[3], 0, cmd[1] - 8 + randomInt(16), cmd[2] + randomInt(16), 0x5599FF, 0xBCBFF0, 10, true);
                            if (randomInt(5) == 0) cmd[4] = 0;
                            boolean first = true;
                            // Passes repeat until some type-0 entry wins the 1-in-5 draw, so after
                            // this loop exactly one type-0 entry carries the flag in slot 4 and
                            // all others hold 0.
                            for(;first;) {
                                for (int i = 0; i < commandCount; i++) {
                                    if (commandQueue[i][0] == 0 && commandQueue[i].length > 4) {
                                        if (first && randomInt(5) == 0) {
                                            commandQueue[i][4] = 1;
                                            first = false;
                                        } else {
                                            commandQueue[i][4] = 0;
                                        }
                                    }
                                }
                            }
                        }
                        continue;
                    case 1:
                        short slotMask = cmd[3];
                        for (int i = 0; i < globalVariables[48]; i++) {
                            if ((slotMask & (1 << i)) != 0) {
                                if (getStat(entityIds[i], 3) != 18) {
                                    // Each slot owns two bytes, x at 2i and y at 2i+1, which is
                                    // why the buffer is twice the 50 slots. Entities whose stat 3
                                    // is 18 are not shaken.
                                    shakeOffsets[i << 1] = (byte) (randomInt(cmd[1]) - cmd[1] / 2);
                                    shakeOffsets[(i << 1) + 1] = (byte) (randomInt(cmd[2]) - cmd[2] / 2);
                                }
                            }
                        }
                        continue;
                    case 2:
                        panX = randomInt(cmd[1]) - cmd[1] / 2;
                        panY = randomInt(cmd[2]) - cmd[2] / 2;
                        continue;
                    case 3:
                        int chance = cmd[3];
                        boolean fading = false;
                        if (chance < 0) {
                            chance = -chance;
                            fading = true;
                        }
                        if (randomInt(100) < chance) {
                            // The first value fills the bits above 16 and the second the low 16
                            // bits of the colour.
                            g2d.setColor((cmd[1] << 16) + (cmd[2] & 0xffff));
                            g2d.fillRect(0, 0, screenWidth, screenHeight);
                        }
                        // The stored value gets more negative, so the chance grows by one point
                        // per frame: -30 gives 30% now and 31% next frame.
                        if (fading) cmd[3]--;
                        continue;
                    case 5:
                        short id = cmd[1];
                        int current = getStat(id, 8);
                        int level = current + cmd[2];
                        if (cmd[2] > 0 && level > cmd[3]) {
                            level = cmd[3];
                            // An upward overshoot clamps, retargets to 0 and reverses with double
                            // the step: step 4 toward 20 climbs to 20, then falls by 8 per frame
                            // to 0.
                            cmd[3] = 0;
                            cmd[2] *= -2;
                        } else if (cmd[2] < 0 && level < cmd[3]) {
                            level = cmd[3];
                            // Setting the type to -1 leaves the entry queued but makes later
                            // passes fall through to the default branch.
                            cmd[0] = -1;
                        }
                        setStat(id, 8, level);
                        continue;
                    case 6:
                        short centerX = cmd[1];
                        int y = cmd[2];
                        short phase = cmd[3];
                        // The width grows as the phase drops by 5 per frame, e.g. phase 48 gives
                        // width 0 and phase 8 gives width 40.
                        int width = 48 - phase;
                        // Once the phase goes negative it toggles between -1 and -2, so the width
                        // alternates between 48 and 0 on each frame.
                        if (phase < 0) {
                            cmd[3] = (short) ((cmd[3] == -1) ? -2 : -1);
                            width = ((cmd[3] == -1) ? 48 : 0);
                        }
                        fillGradient(g2d, centerX - (width >> 1), 0, width >> 1, y, -1, -65536, 5, false);
                        fillGradient(g2d, centerX, 0, width >> 1, y, -65536, -1, 5, false);
                        if (cmd[3] >= 0) cmd[3] -= 5;
                        continue;
                    case 7:
                        g2d.setColor(0xFF00FFFF);
                        // y is reused for the screen width here. The streaks are clipped to the
                        // top two thirds of the screen, e.g. 213 of 320 rows.
                        y = screenWidth;
                        int h = (screenHeight << 1) / 3;
                        g2d.setClip(0, 0, y, h);
                        randomIndex = 1;
                        if (cmd[3] == 0) {
                            // Only the low 16 bits of the time are kept. Reseeding with the same
                            // value each frame redraws the same 20 streaks, moved by the offsets
                            // below.
                            cmd[3] = (short) System.currentTimeMillis();
                            cmd[2] = (short)(-h);
                        }
                        setRandomSeed(1, cmd[3]);
                        for (int streak = 0; streak < 20; streak++) {
                            int rx = randomInt(y) + cmd[1];
                            int ry = randomInt(h) + cmd[2];
                            if (randomInt(2) == 0 && cmd[2] > 0) ry += cmd[2] / 2;
                            int len = 6 + randomInt(6);
                            int off = len >> 1;
                            while (rx < 0) rx += y;
                            while (ry > h) ry -= h;
                            g2d.drawLine(rx, ry, rx - off, ry + len);
                        }
                        cmd[1] -= 6;
                        cmd[2] += 12;
                        randomIndex = 0;
                        g2d.setClip(0, 0, screenWidth, screenHeight);
                        continue;
                    case 12:
                        short anchorX = cmd[1];
                        y = cmd[2];
                        short phase2 = cmd[3];
                        int size = 48 - phase2;
                        if (phase2 < 0) {
                            cmd[3] = (short) ((cmd[3] == -1) ? -2 : -1);
                            size = ((cmd[3] == -1) ? 48 : 0);
                        }
                        // Shift binds after the additions, so the width is (6 * size) << 1 = 12 *
                        // size, starting 6 * size left of the anchor; size 48 gives 576 pixels.
                        fillGradient(g2d, anchorX - size - size - (size << 2), y - 24 - size, (size << 2) + size + size << 1, size, -1, -65536, 5, true);
                        fillGradient(g2d, anchorX - size - size - (size << 2), y - 24, (size << 2) + size + size << 1, size, -65536, -1, 5, true);
                        if (cmd[3] >= 0) cmd[3] -= 5;
                        continue;
                    case 13:
                        if (elapsedUnits != -1) {
                            short group = cmd[2];
                            for (int i = 0; i < 50; i++) {
                                if (deadFlags[i] == group) {
                                    int entity = entityIds[i];
                                    // Example: width 240 and 125 elapsed units move the first
                                    // entity of the group 24 pixels left. Only the first matching
                                    // slot moves.
                                    int x = (int)((screenWidth << 1) * elapsedUnits / 2500L);
                                    setAttribute(entity, 4, getAttribute(entity, 4) - x);
                                    break;
                                }
                            }
                        }
                        continue;
                    default:
                        continue;
                }
            }
        }

        int liveCount = 0;
        for (int i = globalVariables[46]; i < globalVariables[48]; i++)
            if (!dirtyFlags[i]) liveCount++;

        int lineH = listLineHeight;
        // One bar row is used for up to two live entries and two rows above that. With three or
        // more, entries are laid out as index / 2 columns by index & 1 rows.
        int cardH = 1 + (lineH + 2 + 1) * ((liveCount > 2) ? 2 : 1) + 1 + 6;
        int fontH = fontHeight(1);
        int descent = fontDescent(1);
        int textH = fontH + descent;
        int barH = textH + 4;
        int cellH = (lineH + 2 + 1);
        int padY = (cellH - barH >> 1);
        int textOffsetY = padY + (barH - textH >> 1);
        int cardPadX = 3;
        int cellW = ((screenWidth - (cardPadX << 1)) - 4 - 6) / 2;
        int numW = getStringWidth(1, "00000");

        if (drawMode == -1) {
            fillPanel(g2d, 0, 0, 3, screenHeight - cardH - 1, screenWidth - (3 * 2), cardH);
            setFontColor(0, backgroundColor);
            setBaseClip(g2d, 0, 0, 1000, 1000);

            StringBuffer stringBuilder = new StringBuffer();

            // One card with two bars per live entry
            for (int i = globalVariables[46]; i < globalVariables[48]; i++) {
                int index = i - globalVariables[46];
                int column = index >> 1;
                int row = index & 1;
                if (liveCount < 3) {
                    column = index;
                    row = 0;
                }

                if (dirtyFlags[i]) continue;

                int entity = entityIds[i];
                int x = cardPadX + 3 + 1 + column * (cellW + 2);
                int y = screenHeight - cardH + 4 + row * (lineH + 1 + 2);
                fillPanelFramed(g2d, 1, 15, x, y, cellW, lineH + 2, true);
                int nameText = getStat(entity, 6);
                int subType = getStat(entity, 13);

                boolean bonusUnlocked = false;
                switch(nameText) {
                    // Stat 6 values 167 to 170 are shown as text 171 to 174, and each enables the
                    // bonus once stat 13 reaches its own threshold.
                    case 167:
                        nameText = 171;
                        bonusUnlocked |= subType >= 15;
                        break;
                    case 168:
                        nameText = 172;
                        bonusUnlocked |= subType >= 14;
                        break;
                    case 169:
                        nameText = 173;
                        bonusUnlocked |= subType >= 18;
                        break;
                    case 170:
                        nameText = 174;
                        bonusUnlocked |= subType >= 19;
                        break;
                    default:
                        break;
                }
                char[] nameChars = parseColorCodes(getText(nameText), backgroundColor);
                setFontColor(0, cellSizes[1]);
                drawChars(0, nameChars, 0, nameChars.length, x + 3 + 3, y + 1);
                
                int health = getStat(entity, 11);
                int maxHealth = getStat(entity, 12);

                int fillColor = 0xFFFF0000;
                // Example with stat 12 at 90: 60 and above is green, 31 to 59 yellow, 30 and below
                // red. Stat 12 divides below, so it must be nonzero.
                if (health >= (maxHealth << 1) / 3) fillColor = 0xFF90EE90;
                else if (health > maxHealth / 3) fillColor = 0xFFFFFF00;

                stringBuilder.setLength(0);
                stringBuilder.append(health);
                char[] healthChars = new char[stringBuilder.length()];
                stringBuilder.getChars(0, stringBuilder.length(), healthChars, 0);
                int textWidth = charsWidth(1, healthChars, 0, healthChars.length);
                int rectX = x + cellW - 2 * (numW + 6);
                int rectY = y + padY;

                // Draw Health Background
                g2d.setColor(0xAEAEAE);
                g2d.fillRect(rectX, rectY, numW, barH);
                
                // Draw Health Number
                setFontColor(1, -1);
                drawChars(1, healthChars, 0, healthChars.length, rectX + ((numW - textWidth) >> 1), y + textOffsetY);

                // Draw Health Fill
                setBaseClip(g2d, rectX, rectY, (numW * health) / maxHealth, barH);
                g2d.setColor(fillColor); g2d.fillRect(rectX, rectY, numW, barH);
                setFontColor(1, -16777216); drawChars(1, healthChars, 0, healthChars.length, rectX + ((numW - textWidth) >> 1), y + textOffsetY);
                setBaseClip(g2d, 0, 0, 1000, 1000);

                // Second bar: stat 14 against stat 19
                int ammo = getStat(entity, 14);
                int maxAmmo = getStat(entity, 19);

                boolean bonusAvailable = bonusUnlocked && isFlagSet(24);

                int barColor = 0x357CFF;
                // Purple only when the maximum is at least 1300, the value is full and the flag-24
                // bonus applies.
                if(maxAmmo >= 1300 && ammo >= maxAmmo && bonusAvailable) barColor = 0x923EAD;

                stringBuilder.setLength(0);
                stringBuilder.append(ammo / 100);
                char[] ammoChars = new char[stringBuilder.length()];
                stringBuilder.getChars(0, stringBuilder.length(), ammoChars, 0);
                textWidth = charsWidth(1, ammoChars, 0, ammoChars.length);

                rectX = x + cellW - 1 * (numW + 6);
                // rectY is same

                g2d.setColor(0xA9A9A9);
                g2d.fillRect(rectX, rectY, numW, barH);

                setFontColor(1, -1);
                drawChars(1, ammoChars, 0, ammoChars.length, rectX + ((numW - textWidth) >> 1), y + textOffsetY);

                // The number shows hundreds, so values under 100 draw no fill. Otherwise the fill
                // is at least one pixel wide.
                if(maxAmmo > 0 && (ammo / 100) > 0) {
                    int barW = (numW * ammo) / maxAmmo;
                    if(barW <= 0) barW = 1;
                    setBaseClip(g2d, rectX, rectY, barW, barH);
                    g2d.setColor(barColor); g2d.fillRect(rectX, rectY, numW, barH);
                    setFontColor(1, -16777216); drawChars(1, ammoChars, 0, ammoChars.length, rectX + ((numW - textWidth) >> 1), y + textOffsetY);
                }
                setBaseClip(g2d, 0, 0, 1000, 1000);
            }
        }

        if (bannerText != null) {
            int bannerH = (lineH * 5) / 4;
            // Background for the banner line
            fillPanel(g2d, 0, 0, 1, 1, screenWidth - 2, bannerH);
            setFontColor(0, 0xFF69A800);
            setBaseClip(g2d, 5, 0, screenWidth - 10, 1000);
            drawWrappedText(((screenWidth - bannerWidth) >> 1) + bannerLeft, 2, 0xFF00FF, 0, bannerText, bannerPixels, bannerBuffer);
            long time = System.currentTimeMillis();
            // The banner is cleared after autoEndTime only while bannerFirstPass is false.
            if (autoEndTime > 0 && time > autoEndTime && !bannerFirstPass) {
                clearBanner();
            }
            int dt = (int)(time - bannerStepTime);
            if (bannerScrollStep != 0 && dt > 20) {
                // bannerScrollStep is the step per 20 ms: 2 with 50 ms elapsed moves the banner 5 pixels.
                // The time is only advanced once 20 ms have passed, so short frames add up.
                bannerLeft += (bannerScrollStep * dt) / 20;
                // Passing either bound reverses direction and clears bannerFirstPass, which lets a
                // pending auto end go ahead.
                if ((bannerScrollStep < 0 && bannerLeft < bannerScrollMin) || (bannerScrollStep > 0 && bannerLeft > bannerScrollMax)) {
                    bannerFirstPass = false;
                    bannerScrollStep = -bannerScrollStep;
                }
                bannerStepTime = time;
            }
        }
        
        if (orientationPickerShown) {
            fontH = fontHeight(2);
            descent = fontDescent(2);
            int glyphH = fontH + descent;
            // The overlay box is 1.5 times the line height and centred on the screen. Only the
            // glyph at targetOrientation is drawn.
            int boxSize = (glyphH * 3) / 2;
            int boxX = (screenWidth - boxSize) >> 1;
            int boxY = (screenHeight - boxSize) >> 1;
            int glyphW = charWidth(2, glyphs[targetOrientation], false);
            
            fillPanel(g2d, 0, 0, boxX, boxY, boxSize, boxSize);
            setFontColor(2, 0xFF69A800);
            drawChars(2, glyphs, targetOrientation, 1, screenWidth - glyphW >> 1, boxY + 4);
        }
    }
    
    private static void resetText(int textId) {
        // A negative argument keeps the existing text and appends to it.
        if (textId >= 0) {
            textBuffer.setLength(0);
        }
        appendText(textId, false);
    }

    private static void fillPlaceholder(int key, int value, int format) {
        // Format 1 selects tag replacement. Any other value draws zero-padded.
        if (format == 1) {
            replaceWithText(key, value);
        } else {
            replaceWithPaddedNumber(key, value, 0);
        }
    }

    private static void showTextBanner(int textId, int delay) {
        resetText(textId);
        showBanner(delay);
    }

    private static int cameraX4 = 0;

    private static int[] colorPalette2 = new int[] { 2698293, 3156530, 2831909, 5448453 };

    private static int[] colors = new int[] { 5662910, 16720978, 1054222, 12469762 };

    private static int[] laneDelay = new int[4];

    private static int anchorX;

    private static int[] slotPlacements = new int[12];

    private static int[] enemyQueue;

    private static int savedLanguage = -1;

    private static int battleMode = -1;

    private static int pendingBattleMode = -1;

    /**
     * -1 means no hop is in progress. initAttack then sets 64 or 16.
     */

    private static int hopStepX = 0;

    private static int hopStepY = 0;

    private static int hitDx = 0;

    private static int hitDy = 0;

    private static int actionState = -1;

    /**
     * -1 means the current phase has not started its countdown yet.
     */
    private static int actionTimer = -1;

    private static boolean firstRun = false;

    private static long startTime;

    private static int hopCameraStartX;

    /**
     * This default matches 4 lanes, the default laneCount.
     */
    private static int laneBaseY = 1224;

    private static int laneCount = 4;

    private static int[] laneOffsets = new int[] { 0, 300, 500, 650 };

    private static int solveResultBits;

    private static boolean busy = false;

    private static int comboCount = 0;

    private static int cameraX;

    private static Image backBuffer;

    private static boolean[] keyDown;

    private static boolean[] tweenDone;

    private static boolean blinkSuppressed = false;
    
    private static boolean quitRequested;

    private static DataInputStream dataStream;

    private static boolean canDismiss;

    private static boolean isFinished;

    private static boolean abortRequested;
    
    private static volatile boolean frameReady;

    private static long frameStart;
    
    private static volatile boolean autoPlay;

    /**
     * -1 means no banner timer is running.
     */

    private static void showBanner(int delay) {
        char[] text = getText(-2);
        bannerPixels = wrapText(bannerText = parseColorCodes(text, -9852928), '\0', Integer.MAX_VALUE, fontHeight(0), 0, 0, false);
        // Text narrower than the screen less 10 is drawn still. Wider text scrolls: it starts at
        // bannerLeft and runs down to bannerScrollMin.
        if ((bannerWidth = charsWidth(0, bannerText, 0, bannerText.length)) < screenWidth - 10) {
            bannerScrollMax = 0;
            bannerScrollMin = 0;
            bannerScrollStep = 0;
            bannerLeft = 0;
            bannerFirstPass = false;
        } else {
            // For example, screenWidth 240 and bannerWidth 400 give -(-80) + 240 = 320. bannerScrollMin
            // is then 320 - 400 - 240 = -320.
            int offset =
                -(screenWidth - bannerWidth >> 1)
                    + screenWidth;
            bannerLeft = offset;
            bannerScrollMax = offset;
            bannerScrollMin = offset - bannerWidth - screenWidth;
            bannerScrollStep = -1;
            bannerFirstPass = true;
            bannerStepTime = System.currentTimeMillis();
        }
        bannerBuffer = cellSizes;
        // A delay of zero or less leaves the banner untimed (-1). setBattleMode then switches modes at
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
        if ((actionTimer -= ticksForMillis((int) (System.currentTimeMillis() - startTime), 60, 8)) < 0) {
            actionTimer = 0;
        }
        startTime = System.currentTimeMillis();
    }

    private static void noOp() {}
    
    private static void onIdle(int delta) {
        if (comboCount == 0 || tweenDone[3]) {
            if (!tweenDone[1]) {
                setCameraX(tickTween(1));
                setCameraY(tickTween(2));
                if (autoPlay) {
                    stopTween(1);
                    stopTween(2);
                    if (cloudOffsets != null) {
                        for (int idx = 0; idx < cloudOffsets.length; idx++) {
                            // The low part is 256 + nextRandom(1180); cameraX + nextRandom(2048)
                            // is stored 16 bits higher.
                            cloudOffsets[idx] =
                                ((256 + randomInt(1180)))
                                    + ((cameraX + randomInt(2048)
                                        << 16));
                        }
                    }
                    resetKeys();
                }
            }
            if (!tweenDone[1] &&
                isFlagSet(8)) {
                stopTween(1);
                stopTween(2);
                if (cloudOffsets != null) {
                    for (int idx = 0; idx < cloudOffsets.length; idx++) {
                        cloudOffsets[idx] =
                            ((256 + randomInt(1180)))
                                + ((cameraX + randomInt(2048)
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
        advanceAllAnimations(delta);
        if (battleMode == -1 && globalVariables[39] == -1 && tweenDone[3] && tweenDone[1]) {
            actionTimer = -1;
            startSound(7, true, false);
        }
        // An index of -1 means there is no player or target. It stays negative and is not looked
        // up in entityIds.
        int playerIdx;
        if ((playerIdx =
            globalVariables[39]) >= 0) {
            playerIdx = entityIds[playerIdx];
        }
        int targetIdx;
        if ((targetIdx =
            globalVariables[40]
                ) >= 0) {
            targetIdx = entityIds[targetIdx];
        }
        // enemyQueue holds three ints per slot: an active flag, a start value and a target value.
        if (actionTimer >= 0 && (battleMode == 5 || battleMode == 9)) {
            for (int slot = 0; slot < enemyQueue.length / 3; slot++) {
                // Progress is 30 - actionTimer, clamped to -1..10, then used as a percentage (step
                // × 10). For example, actionTimer 25 gives step 5 and a lerp at 50. At actionTimer
                // 31 or more, step is -1 and nothing is written yet.
                int step = min(max(
                    30
                    - actionTimer, -1), 10);
                if (enemyQueue[slot * 3] != 0) {
                    // When the timer runs out or flag 8 is set, the value jumps straight to its
                    // target. The entry's flag is cleared so this slot is only finished once.
                    if (actionTimer == 0 || (isFlagSet(8))) {
                        step = 10;
                        enemyQueue[slot * 3] = 0;
                    }
                    int id = entityIds[slot];
                    if (step >= 0) {
                        int targetVal = enemyQueue[slot * 3 + 2];
                        int maxVal = getStat(id, 12
                            );
                        // The target is clamped to 0..stat 12 before interpolating.
                        if (targetVal < 0) {
                            targetVal = 0;
                        } else if (targetVal > maxVal) {
                            targetVal =
                                maxVal;
                        }
                        int newVal = interpolate(enemyQueue[slot * 3 + 1],
                            targetVal,
                            step * 10);
                        int oldVal = getStat(id, 11);
                        setStat(id, 11, newVal);
                        // The stat went from zero or less to above zero, so the entity counts as
                        // revived. The loop below removes the kind-47 marker whose attachedToSlot
                        // entry points back at this slot; that marker is created in state 6 below.
                        if (oldVal <= 0 && newVal > 0 && setStat(id,
                            5, 0)) {
                            applyEntityAnimation(id);
                            globalVariables[50]++;
                            for (int j = 0; j < attachedToSlot.length; j++) {
                                int marker;
                                if (attachedToSlot[j] == slot && getAttribute(marker =
                                    entityIds[j], 0) ==
                                    47) {
                                    unregisterEntity(marker);
                                    freeObject(marker);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        switch (battleMode) {
            case 0:
                startSound(6, true, false);
                return;
            case 1:
                startSound(8, true, false);
                return;
            case 2:
                {
                    if (attackTimer == -1) {
                        if (!isFlagSet(8)) {
                            cameraFollowsHop = true;
                            hopCameraStartX = cameraX;
                        }
                        initAttack(playerIdx, targetIdx, true);
                        setStat(playerIdx, 5, 3
                            );
                        applyEntityAnimation(playerIdx);
                    } else {
                        attackTimer -= 16;
                        // This runs for the eight ticks in which attackTimer goes from 48 down to
                        // -64, so hopOffsetX adds up to about hitDx (8 × hitDx/8). With flag 8
                        // set it is two ticks of hitDx/2.
                        hopOffsetX += hopStepX;
                        hopOffsetY += hopStepY;
                    }
                    // The hop curve: attackTimer starts at 64 and drops by 16 each tick, so stat 8
                    // gains 64, 48, 32, 16, 0, -16, -32, -48, -64. That sums to zero after nine
                    // calls and lands the entity back at its start height. With flag 8 set the run
                    // is 16, 0, -16.
                    setStat(playerIdx,
                        8, getStat(playerIdx, 8)
                            + attackTimer);
                    // The camera follows only when this hop started without flag 8. hopCameraStartX
                    // holds the camera position to restore when the return hop ends.
                    if (cameraFollowsHop) {
                        setCameraX(cameraX
                            + (hopStepX >> 1)
                            - (hopStepX >> 3));
                    }
                    if (getStat(playerIdx, 8) <= 0
                        ) {
                        attackTimer = -1;
                        setStat(playerIdx,
                            8, 0);
                        // setBattleMode may defer this change to state 10 while a banner is timed.
                        setBattleMode(battleMode + 1, true);
                        actionTimer = 0;
                        setStat(
                            playerIdx, 5, 3);
                        applyEntityAnimation(playerIdx);
                        return;
                    }
                    break;
                }
            case 3:
                if (actionTimer == 0) {
                    startSound(1, true, false);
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
                        hopOffsetX -= hopStepX;
                        hopOffsetY -= hopStepY;
                    }
                    setStat(playerIdx, 8, getStat(
                        playerIdx, 8)
                        + attackTimer);
                    if (cameraFollowsHop) {
                        setCameraX(
                            cameraX - (hopStepX >> 1)
                            + (hopStepX >> 3));
                    }
                    if (getStat(playerIdx, 8) <= 0) {
                        setStat(
                            playerIdx, 8, 0);
                        hopOffsetX = 0;
                        hopOffsetY = 0;
                        attackTimer = -1;
                        setBattleMode(battleMode + 1, true);
                        if (cameraFollowsHop) {
                            cameraFollowsHop = false;
                            setCameraX(hopCameraStartX);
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
                        if (globalVariables[40] == -1) {
                            actionTimer = 15;
                        } else {
                            if (!(getStat(targetIdx, 0) == 5)) {
                                actionTimer = 15;
                            }
                        }
                    }
                }
                --actionTimer;
                if (actionTimer < 0) {
                    startSound(9, true, false);
                    if (battleMode == 5) {
                        setBattleMode(battleMode + 1, true);
                        return;
                    }
                    actionTimer = -1;
                    setBattleMode(5, true);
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
                                
                                int flags = getLayerFlags(targetIdx);
                                int bit = 2;
                                int bitIdx = 1;
                                // The walk starts at bit 2 (index 1), so bit 0 of the mask is
                                // never visited. bitIdx always matches the bit being tested.
                                while (bit <= flags) {
                                    if ((flags & bit) != 0) {
                                        int vel =
                                            getLayerValue(targetIdx,
                                                bitIdx, 4);
                                        int size =
                                            max(
                                                getLayerValue(
                                                    targetIdx,
                                                    bitIdx,
                                                    5), 1);
                                        int position;
                                        if ((position =
                                            getLayerValue(
                                                targetIdx,
                                                bitIdx, 1)
                                                + getLayerValue(
                                                    targetIdx,
                                                    bitIdx, 3)) + size < 0) {
                                            // Parts whose position plus size is below zero get a
                                            // faster velocity away from zero. A part at rest gets
                                            // nextRandom(3) - 1 instead.
                                            if (vel < 0) {
                                                vel -= 2;
                                            } else if (vel > 0) {
                                                vel += 2;
                                            } else {
                                                vel = randomInt(3)
                                                    - 1;
                                            }
                                            setLayerOffset(
                                                targetIdx,
                                                bitIdx,
                                                vel,
                                                min(
                                                    size << 1,
                                                    -position));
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
                                            IDX_X)
                                        + (getAttribute(targetIdx,
                                            IDX_W) >>
                                            1));
                                    setStat(targetIdx, 8,
                                        getAttribute(targetIdx,
                                            IDX_Y)
                                        + (getAttribute(targetIdx,
                                            IDX_H) >>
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
                                setCellPosition(
                                    targetIdx,
                                    interpolate(
                                        getStat(targetIdx, 7),
                                        screenWidth >> 1,
                                        progress),
                                    interpolate(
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
                                    setCellPosition(
                                        targetIdx,
                                        getAttribute(targetIdx,
                                            IDX_X)
                                            + (getAttribute(targetIdx,
                                                IDX_W) >> 1),
                                        getAttribute(targetIdx,
                                            IDX_Y)
                                            + (getAttribute(targetIdx,
                                                IDX_H) >> 1));
                                }
                                // The fade reaches zero together with the timer: at actionTimer 0
                                // it is 255 - 260, clamped to 0.
                                applyAlphaMask(max(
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
                                setCellPosition(
                                    targetIdx,
                                    getAttribute(targetIdx,
                                        IDX_X)
                                        + (getAttribute(targetIdx,
                                            IDX_W) >> 1),
                                    getAttribute(targetIdx,
                                        IDX_Y)
                                        + (getAttribute(targetIdx,
                                            IDX_H) >> 1));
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
                        applyEntityAnimation(targetIdx);
                        globalVariables[49]--;
                        selectNextTarget();
                        // The effect is finished: the target is marked done and one fewer remains
                        // in globalVariables[49].
                        firstRun = false;
                        clearSource();
                    }
                } else {
                    selectNextTarget();
                    if (globalVariables[40] >= 0) {
                        targetIdx = entityIds[globalVariables[40]];
                    }
                    if (targetIdx < 0 || getStat(targetIdx, 11) > 0) {
                        globalVariables[40] = (globalVariables[39] = -1);
                        setBattleMode(-1, true);
                    } else {
                        if (isEnemySlot(globalVariables[40])) {
                            firstRun = true;
                            // Type 5 targets skip the animation. A timer of 0 ends the effect on
                            // the next tick.
                            if (getStat(targetIdx,
                                0) == 5) {
                                actionTimer = 0;
                                actionState = -1;
                            } else {
                                setHighlight(targetIdx);
                                actionState = randomInt(6);
                                logoImage = null;
                                cachedPixels = null;
                                actionTimer = -1;
                            }
                            resetText(82);
                            fillPlaceholder(0, getStat(
                                targetIdx, 6),
                                1);
                            showBanner(2000);
                        } else {
                            globalVariables[50]--;
                            setStat(
                                targetIdx, 5, 5);
                            applyEntityAnimation(targetIdx);
                            // isPartySlot is the exact complement of isEnemySlot, so in this branch the
                            // marker object is always created. attachedToSlot links it to the slot,
                            // so a later revive can find and remove it.
                            if (isPartySlot(globalVariables[40])) {
                                int index = registerEntity(
                                    allocObject(
                                        47,
                                        (short[]) null,
                                        getAttribute(targetIdx, 4),
                                        getAttribute(targetIdx, 5)
                                            - getAttribute(
                                                targetIdx, IDX_H)),
                                    true);
                                attachedToSlot[index] =
                                    globalVariables[40];
                                setStat(targetIdx, 14, 0);
                            }
                            resetText(81);
                            fillPlaceholder(0, getStat(
                                targetIdx, 6),
                                1);
                            showBanner(2000);
                            selectNextTarget();
                        }
                    }
                }
                // Both counters can reach zero on the same tick. Mode 8 is then set last and wins
                // over mode 7.
                if (globalVariables[49] == 0
                    ) {
                    actionTimer = -1;
                    setBattleMode(7, true);
                }
                if (globalVariables[50] == 0
                    ) {
                    actionTimer = -1;
                    setBattleMode(8, true);
                    return;
                }
                break;
            case 7:
                if (actionTimer == -1) {
                    actionTimer = 0;
                    queueEvent(1
                        );
                }
                // Entities are read from entityIds starting at index globalVariables[46].
                for (int k = 0; k < globalVariables[47]
                    ; k++) {
                    int id;
                    int state;
                    if ((state =
                        getStat(
                            (id =
                                entityIds[k
                                    + globalVariables[46]
                                    ]), 5)) == 0
                        ) {
                        // Only one entity is started per tick, because of the return.
                        setStat(
                            id, 5, 6);
                        applyEntityAnimation(id);
                        scaleObject(id,
                            -(80 + randomInt(40)));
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
                setBattleMode(pendingBattleMode, true);
                return;
            default:
                break;
        }
    }

    private static void queueEvent(int state) {
        int slot = 
            findFreeSlot();
        slotVariables[slot][1] = (short) state;
        slotVariables[slot][4] = (short) anchorX;
        try {
            // Any exception from spawnSlot is discarded, so queueEvent never throws from it.
            spawnSlot(10, true, slot, true, false);
        } catch (Exception e) {
        }
    }

    private static void selectNextTarget() {
        int found = -1;
        for (int k = 0; k < 
            globalVariables[48]; k++) {
            int id;
            int state;
            // The first entity whose stat 5 is 0 or 2 and whose stat 11 is zero or less becomes
            // the next target. With none, both indices are cleared and the mode is reset.
            if (((state =
                getStat(
                    (id = entityIds[k]), 5)) == 0 || state == 2

                    ) && getStat(id, 11
                        ) <= 0) {
                found = k;
                break;
            }
        }
        if (found < 0) {
            globalVariables[40] = (globalVariables[39] =
                -1);
            setBattleMode(-1, true);
            return;
        }
        writeVariable(40, found,
            false);
    }

    private static void setBattleMode(int mode, boolean force) {
        // When flag 8 is set the change is never deferred.
        if (isFlagSet(8)) {
            force = false;
        }
        // while a banner is still timed, the mode change waits in state 10
        if (force && autoEndTime > 0L && !autoPlay) {
            // Case 10 in onIdle retries this call on every tick until the banner timer is gone.
            // The else branch always drops the banner.
            pendingBattleMode = mode;
            battleMode = 10;
        } else {
            battleMode = mode;
            pendingBattleMode = -1;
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
                getLayerValue(from, 0, 2);
            if (isPartySlot(globalVariables[39])) {
                factor = factor * 3 / 2;
            }
            // The landing point stops bulge + 32 short of the target, on the side the attacker
            // comes from. For a party attacker the factor is ×1.5; for example, 10 becomes 15.
            int bulge = scaleRatio(true, factor, toY
                );
            int landingX;
            if (fromX > toX) {
                landingX = toX + (bulge + 32);
            } else {
                landingX = toX - (bulge + 32);
            }
            hitDx = landingX - fromX;
            hitDy = toY - fromY;
        }
        // Only the initial call resets the accumulated offsets. A call with init false reuses the
        // hitDx and hitDy stored by an earlier initial call and retraces the same path.
        if (init) {
            hopOffsetX = 0;
            hopOffsetY = 0;
        }
        // With flag 8 set the move takes two steps of half the distance; otherwise it takes eight
        // steps of an eighth. Integer division can leave the end point a few units short.
        if (isFlagSet(8)) {
            hopStepX = hitDx / 2;
            hopStepY = hitDy
                / 2;
            attackTimer = 16;
        } else {
            hopStepX = hitDx / 8;
            hopStepY = hitDy
                / 8;
            attackTimer = 64;
        }
    }

    private static void setEventType(int type) {
        slotVariables[anchorX][0] = (short) type;
    }

    private static boolean isPartySlot(int index) {
        // An index at or beyond globalVariables[46] is a party slot; isEnemySlot is its exact
        // complement.
        if (index >= globalVariables[46]
            ) {
            return true;
        }
        return false;
    }

    private static boolean isEnemySlot(int index) {
        if (index < globalVariables[46]
            ) {
            return true;
        }
        return false;
    }

    private static void setupBattleLanes(int mode, int slot) {
        // Modes outside 1..4 keep the previous laneBaseY. All placements are reset to -1 (empty),
        // so every slot must be placed again.
        laneCount = mode;
        switch (mode) {
            case 1:
                laneBaseY = 824;
                break;
            case 2:
                laneBaseY = 874;
                break;
            case 3:
                laneBaseY = 1024;
                break;
            case 4:
                laneBaseY = 1224;
                break;
            default:
                break;
        }
        for (int i = 0; i < slotPlacements.length; i++) {
            slotPlacements[i] = -1;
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
        for (int j = 0; j < slotPlacements.length; j++) {
            if (j != slot &&
                slotPlacements[j] == code) {
                free = false;
                break;
            }
        }
        if (free) {
            slotPlacements[slot] = code;
            setStat(entityIds[slot],
                8, 0);
            // Kind 2 uses a fixed spot: x 3302, with y measured from 1224, which is the 4-lane
            // laneBaseY.
            if (kind == 2) {
                setStat(
                    entityIds[slot], 7, 3302);
                setStat(
                    entityIds[slot], 9, 1224
                        - laneOffsets[lane]);
            } else {
                // Example for laneCount 4, kind 0, lane 1: x = 3072 - 238 - 30 × 2 = 2774, and y
                // = 1224 - 300 × 4 / 4 = 924.
                int xInset = laneCount == 4 ? 238 : 260;
                setStat(
                    entityIds[slot], 7, 3072 - xInset
                        + kind * 150
                        + (kind == 0 ? -30 * (
                            laneCount - lane - 1) : 0));
                setStat(
                    entityIds[slot], 9, laneBaseY - laneOffsets[lane]
                        * laneCount / 4);
            }
        }
        return free;
    }

    private static int chooseAreaTargets(int centerSlot, int pattern) {
        // Pattern 0 needs no placement and returns a single bit at position centerSlot.
        if (pattern == 0) {
            return 1 << centerSlot;
        }
        // This holds twelve marks. The loop below reads marks up to globalVariables[48], so that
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
                ids[k] =
                    registerEntity(
                        allocObject(
                            sizes[k] == 1 ? 69 : 70,
                            (short[]) null, -100, -100),
                        true);
            }
        }
        // try all four orientations and keep the best scoring one
        int bestTotal = 1;
        int bestOrient = 0;
        targetOrientation = 0;
        while (targetOrientation < 4) {
            int total = markTargets(centerSlot,
                offsets, sizes, ids, marks);
            if (bestTotal < total) {
                bestOrient = 
                    targetOrientation;
                bestTotal = total;
            }
            targetOrientation++;
        }
        targetOrientation = bestOrient;
        int lastOrient = -1;
        int timeout = 50;
        abortRequested = false;
        // Only when the player index is at or beyond globalVariables[46] does the user get to
        // rotate the overlay interactively. Otherwise the best-scoring orientation is applied
        // directly.
        if (isPartySlot(globalVariables[39]
            )) {
            canDismiss = true;
            resetKeys();
            isFinished = false;
            orientationPickerShown = true;
            showTextBanner(80, -1);
            blinkSuppressed = true;
            quitRequested = false;
            while (!isFinished) {
                frameStart = System.currentTimeMillis();
                frameReady = false;
                updateScreen(timeout);
                presentFrame();
                timeout =
                    frameTick();
                int cmd = commandResult;
                resetKeys();
                // The overlay is rescored only after the orientation changes, not on every frame.
                if (lastOrient != targetOrientation
                    ) {
                    markTargets(centerSlot,
                        offsets, sizes, ids, marks);
                    lastOrient =
                        targetOrientation;
                }
                switch (cmd) {
                    case 2:
                        // + binds tighter than &, so this is (targetOrientation + 1) & 3. The case
                        // below adds 3, which turns left with wraparound; for example, 0 becomes
                        // 3.
                        targetOrientation = targetOrientation
                            + 1 & 3;
                        break;
                    case 4:
                        targetOrientation = targetOrientation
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
            orientationPickerShown = false;
            frameStart = System.currentTimeMillis();
            canDismiss = false;
            clearBanner();
        } else {
            markTargets(centerSlot, offsets,
                sizes, ids, marks);
        }
        // The temporary pieces are released and their objectData entries dropped before the marks
        // are read.
        for (int k = 0; k < sizes.length; k++) {
            if (ids[k] >= 0) {
                int entity = entityIds[ids[k]];
                objectData[entity] = null;
                unregisterEntity(entity);
            }
        }
        // Each entity with a positive mark uses one bit, starting at bit 12, but only a mark of 1
        // sets it. For example, marks 1, 2, 1 set bits 12 and 14, which adds 4096 + 16384.
        // pendingCount is ORed into and never cleared here, so earlier bits remain.
        int bit = 12;
        for (int n = 0; n < globalVariables[48]
            ; n++) {
            if (marks[n] > 0) {
                if (marks[n] == 1) {
                    solveResultBits |= 1 << bit;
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
        return solveResultBits;
    }

    private static int currentMode;
    private static int nextMode;
    private static int loopCounter;
    private static short[] tileData;
    private static int pendingAction;
    private static int scrollX;
    private static int scrollY;
    private static int scrollSpeed;
    private static int menuTop;
    private static int menuCount;
    private static int cursorY;
    private static int cursorFrame;
    private static int[] backgroundColors = {1579319, 1966636, 1054222, 4857090};
    // Joins: the target code's slot tables are the battle registry's (registerEntity).
    private static int[] slotEntities = entityIds;
    private static int[] slotHeights = durations;
    private static int eventCount = 0;
    private static int[] markerTargets = new int[50];
    private static int[] markerValues = new int[50];
    private static int[] partyOrder = new int[4];
    private static int[] partySlots = new int[4];
    // each entry holds a slot's column in the high byte and its row in the low byte (slotPlacements, as tryPlaceSlot writes it)
    private static int[] slotPositions = slotPlacements;
    private static byte[] saveData;
    private static int pendingScene = -1;
    private static int[] partyMembers = null;
    private static int baseOffset = 1224;
    private static int maxMembers = 4;
    private static int targetMask;
    private static boolean selecting = false;
    private static int transitionType = 0;
    private static int transitionLevel = 0;
    private static boolean dimmed = false;
    private static int fadeLevel = -1;
    private static int fadeReturnLevel = -1;
    private static int fadeReturnDuration = 0;
    private static int zoomEntity = -1;
    private static int zoomScale = 256;
    private static Image[] images;
    private static short currentScene;
    private static Graphics bufferGraphics;
    private static int shakeX;
    private static int shakeY;
    private static int textColor = -9852928;
    private static int lineHeight;
    private static char[] leftArrow = {'\u00aa'};
    private static char[] rightArrow = {'\u00ab'};
    private static char[] moreArrow = {'\u00ac'};
    private static boolean inTargetSelection = false;
    private static boolean selectionAborted;
    private static boolean targeting;
    private static boolean selectionDone;
    private static boolean selectionCancelled;
    private static int previousState;
    private static GameScreen instance;
    private static volatile int gameState;
    private static long elapsedMillis;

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
            setCellPosition(marker = slotEntities[markers[n / 2]], -100, -100);
            int column = centerColumn;
            int row = centerRow;
            // the offset pattern is turned to the current facing
            switch (targetOrientation) {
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
            for (int slot = 0; slot < globalVariables[48]; slot++) {
                int slotColumn = slotPositions[slot] >> 8;
                int slotRow = slotPositions[slot] & 0xff;
                if (slotColumn == column && slotRow == row && centerSide == side) {
                    int entity = slotEntities[slot];
                    // Slots without hit points are reached only when they and the slot in vars[39]
                    // are party slots; otherwise only targets with hit points count.
                    if (isPartySlot(globalVariables[39]) && isPartySlot(slot) || getStat(entity, 11) > 0) {
                        int markerX = getAttribute(entity, 4);
                        int entityY = getAttribute(entity, 5);
                        int markerY;
                        if (!isPartySlot(slot)) {
                            // Enemy targets carry the marker at their slot height; party members use
                            // attribute 9.
                            markerY = entityY - slotHeights[slot];
                        } else {
                            markerY = entityY - getAttribute(entity, IDX_H);
                        }
                        setCellPosition(marker, markerX, markerY);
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
        setCellPosition(globalVariables[57], -100, -100);
        short first = 0;
        // Enemies take slots 0 to vars[46] - 1; the other side takes vars[46] to vars[48] - 1 and
        // starts on vars[39].
        int last = globalVariables[46] - 1;
        if (!enemySide) {
            first = globalVariables[46];
            last = globalVariables[48] - 1;
            globalVariables[42] = globalVariables[39];
        }
        // Falls back to the last confirmed target in vars[43], then to the slot with the highest
        // column, taking the lowest row on a tie.
        if (globalVariables[42] == -1) {
            globalVariables[42] = globalVariables[43];
            if (globalVariables[42] == -1) {
                int bestRow = 3;
                int bestColumn = -1;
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
                globalVariables[42] = (short) best;
            }
        }
        // A starting slot on the party side is replaced by the last slot of the range; the skip logic below
        // then steps on from there.
        if (enemySide && isPartySlot(globalVariables[42])) {
            globalVariables[42] = (short) last;
        }
        globalVariables[40] = -1;
        inTargetSelection = true;
        selectionAborted = false;
        while (!selectionDone) {
            frameStart = System.currentTimeMillis();
            frameReady = false;
            updateScreen(delay);
            presentFrame();
            delay = frameTick();
            int key = commandResult;
            resetKeys();
            int handled = 0;
            while (handled == 0) {
                switch (key) {
                    case 1:
                        globalVariables[42]--;
                        if (globalVariables[42] < first) {
                            globalVariables[42] = (short) last;
                        }
                        setCellPosition(globalVariables[57], -100, -100);
                        break;
                    case 2:
                    case 4:
                        // With vars[56] equal to 1, left and right walk the grid of columns 0 to
                        // vars[56] and rows 0 to 3, wrapping at the edges, until a cell holding a
                        // slot is found.
                        if (enemySide && globalVariables[56] == 1) {
                            short current = globalVariables[42];
                            int startColumn = slotPositions[current] >> 8;
                            int startRow;
                            int row = startRow = slotPositions[current] & 0xff;
                            int column = startColumn;
                            int found = 0;
                            while (found == 0) {
                                if (key == 2) {
                                    column++;
                                    if (column > globalVariables[56]) {
                                        column = 0;
                                        if (++row > 3) {
                                            row = 0;
                                        }
                                    }
                                } else if (key == 4 && --column < 0) {
                                    column = globalVariables[56];
                                    if (--row < 0) {
                                        row = 3;
                                    }
                                }
                                for (int slot = first; slot <= last; slot++) {
                                    if (column == slotPositions[slot] >> 8 && row == (slotPositions[slot] & 0xff)) {
                                        globalVariables[42] = (short) slot;
                                        found = 1;
                                    }
                                }
                            }
                            // Walking all the way round back to the starting cell leaves the
                            // selection and the cursor as they are.
                            if (column == startColumn && row == startRow) {
                                break;
                            }
                            setCellPosition(globalVariables[57], -100, -100);
                            break;
                        }
                        if (key == 4) {
                            globalVariables[42]--;
                            if (globalVariables[42] < first) {
                                globalVariables[42] = (short) last;
                            }
                        } else {
                            globalVariables[42]++;
                            if (globalVariables[42] > last) {
                                globalVariables[42] = first;
                            }
                        }
                        setCellPosition(globalVariables[57], -100, -100);
                        break;
                    case 3:
                        globalVariables[42]++;
                        if (globalVariables[42] > last) {
                            globalVariables[42] = first;
                        }
                        setCellPosition(globalVariables[57], -100, -100);
                        break;
                    case 9:
                    case 10:
                        if (key == 10) {
                            setCellPosition(globalVariables[58], -100, -100);
                            selectionDone = true;
                            selectionCancelled = true;
                            selectionAborted = true;
                            break;
                        }
                        // vars[43] keeps the choice so that the next selection starts on it.
                        globalVariables[40] = globalVariables[42];
                        globalVariables[43] = globalVariables[42];
                        globalVariables[42] = -1;
                        selectionDone = true;
                        selectionCancelled = false;
                        break;
                    case 11:
                        setCellPosition(globalVariables[58], -100, -100);
                        selectionDone = true;
                        selectionCancelled = true;
                        break;
                    default:
                        break;
                }
                handled = 1;
                short current = globalVariables[42];
                if (globalVariables[40] >= 0) {
                    current = globalVariables[40];
                }
                if (!selectionCancelled && current >= 0) {
                    // an enemy without hit points cannot be chosen, so move on to the next one
                    if (enemySide && getStat(slotEntities[current], 11) <= 0) {
                        handled = 0;
                        globalVariables[42] = current;
                        globalVariables[40] = -1;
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
                if (globalVariables[42] >= 0 && getAttribute(globalVariables[57], 4) < 0) {
                    short slot = globalVariables[42];
                    int entity = slotEntities[globalVariables[42]];
                    setCellPosition(globalVariables[57], getAttribute(actor, 4), getAttribute(actor, 5) + 3);
                    setCellPosition(globalVariables[58], getAttribute(entity, 4), getAttribute(entity, 5) - (!isPartySlot(slot) ? slotHeights[slot] : getAttribute(entity, IDX_H)));
                    setMessage(getStat(entity, 6), -1, true);
                }
            }
            advanceTimer(-1);
        }
        setCellPosition(globalVariables[57], -100, -100);
        setCellPosition(globalVariables[58], -100, -100);
        resetKeys();
        // Frame timing starts over, so the time spent selecting does not count against the next
        // frame.
        frameStart = System.currentTimeMillis();
        targeting = false;
        clearTargetTitle();
        selecting = false;
        inTargetSelection = false;
        if (selectionAborted) {
            selectionAborted = false;
            return -2;
        }
        if (selectionCancelled) {
            return -1;
        }
        return globalVariables[40];
    }

    private static void drawInfoPanel() {
        Graphics g = canvasGraphics;
        int lineH;
        int titleHeight = (lineH = lineHeight) * 3 / 2;
        // Three rows, or two on page 4, plus a title of 1.5 lines: lineHeight 12 gives 3 * 15 + 18
        // + 8 = 71.
        int panelHeight = (lineH + 2 + 1) * (menuCursor != 4 ? 3 : 2) + titleHeight + 8;
        selectFont(1);
        selectTextStyle(1);
        int savedClip = pushClip(g);
        fillPanel(g, 1, 12, 1, screenHeight - panelHeight - titleHeight - 1, screenWidth - 2, titleHeight);
        int titleY = screenHeight - panelHeight - titleHeight + 4;
        drawWrappedText(screenWidth >> 1, titleY, 16711935, isCentered ? 9 : 0, labels, labelY, messageColors);
        fontColors[2] = -9852928;
        drawChars(2, leftArrow, 0, 1, 16, titleY);
        drawChars(2, rightArrow, 0, 1, screenWidth - 16 - charWidth(2, rightArrow[0], false), titleY);
        popClip(g, savedClip);
        fillPanel(g, 0, 3, 1, screenHeight - panelHeight - 1, screenWidth - 2, panelHeight);
        fontColors[0] = textColor;
        setBaseClip(g, 0, 0, 1000, 1000);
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
        if (menuCursor != 4) {
            label = getText(95);
            drawChars(0, label, 0, label.length, 8, y);
            value = getStat(partyMembers[menuCursor], 10);
            buffer.setLength(0);
            buffer.append(value);
            digits = new char[buffer.length()];
            buffer.getChars(0, buffer.length(), digits, 0);
            width = charsWidth(0, digits, 0, digits.length);
            drawChars(0, digits, 0, digits.length, valueRight - width, y);
            y += lineH;
            label = getText(96);
            drawChars(0, label, 0, label.length, 8, y);
            value = getStat(partyMembers[menuCursor], 15);
            buffer.setLength(0);
            buffer.append(value);
            digits = new char[buffer.length()];
            buffer.getChars(0, buffer.length(), digits, 0);
            width = charsWidth(0, digits, 0, digits.length);
            drawChars(0, digits, 0, digits.length, valueRight - width, y);
            y += lineH * 3;
            label = getText(98);
            int labelWidth = charsWidth(0, label, 0, label.length);
            drawChars(0, label, 0, label.length, 8, y);
            buffer.setLength(0);
            int level = getStat(partyMembers[menuCursor], 13) + 1;
            short levelExp;
            int exp;
            // Shown as (levelTable[level] - stat 17) * 100 + stat 18 out of levelTable[level] *
            // 100, never below 0: a table value of 50, stat 17 of 20 and stat 18 of 40 give
            // 3040/5000.
            if ((exp = ((levelExp = nextLevelExp[level]) - getStat(partyMembers[menuCursor], 17)) * 100 + getStat(partyMembers[menuCursor], 18)) < 0) {
                exp = 0;
            }
            buffer.append(exp);
            buffer.append('/');
            buffer.append(levelExp * 100);
            digits = new char[buffer.length()];
            buffer.getChars(0, buffer.length(), digits, 0);
            width = charsWidth(0, digits, 0, digits.length);
            // keep the value clear of its label
            if (valueRight - width < labelWidth + 8 + 16) {
                valueRight = labelWidth + 8 + width + 16;
            }
            drawChars(0, digits, 0, digits.length, valueRight - width, y);
            y -= lineH * 2;
            label = getText(99);
            drawChars(0, label, 0, label.length, 8, y);
            buffer.setLength(0);
            buffer.append(getStat(partyMembers[menuCursor], 11));
            buffer.append('/');
            buffer.append(getStat(partyMembers[menuCursor], 12));
            digits = new char[buffer.length()];
            buffer.getChars(0, buffer.length(), digits, 0);
            width = charsWidth(0, digits, 0, digits.length);
            drawChars(0, digits, 0, digits.length, valueRight - width, y);
            y += lineH;
            label = getText(101);
            drawChars(0, label, 0, label.length, 8, y);
            buffer.setLength(0);
            // Both values are shown in hundreds.
            buffer.append(getStat(partyMembers[menuCursor], 14) / 100);
            buffer.append('/');
            buffer.append(getStat(partyMembers[menuCursor], 19) / 100);
            digits = new char[buffer.length()];
            buffer.getChars(0, buffer.length(), digits, 0);
            width = charsWidth(0, digits, 0, digits.length);
            drawChars(0, digits, 0, digits.length, valueRight - width, y);
            y = screenHeight - panelHeight + 4;
            int rightColumn;
            arrowRight = (rightColumn = (screenWidth >> 1) + 8) + (screenWidth >> 1) - 16;
            label = getText(100);
            drawChars(0, label, 0, label.length, rightColumn, y);
            buffer.setLength(0);
            buffer.append(getStat(partyMembers[menuCursor], 13) + readVariable(71));
            digits = new char[buffer.length()];
            buffer.getChars(0, buffer.length(), digits, 0);
            width = charsWidth(0, digits, 0, digits.length);
            drawChars(0, digits, 0, digits.length, arrowRight - width, y);
            y += lineH;
            label = getText(97);
            drawChars(0, label, 0, label.length, rightColumn, y);
            value = getStat(partyMembers[menuCursor], 16);
            buffer.setLength(0);
            buffer.append(value);
            digits = new char[buffer.length()];
            buffer.getChars(0, buffer.length(), digits, 0);
            width = charsWidth(0, digits, 0, digits.length);
            drawChars(0, digits, 0, digits.length, arrowRight - width, y);
            arrowY = y + lineH * 3;
        } else {
            arrowRight = screenWidth - 8;
            label = getText(357);
            drawChars(0, label, 0, label.length, 8, y);
            short first = globalVariables[67];
            buffer.setLength(0);
            buffer.append(first);
            digits = new char[buffer.length()];
            buffer.getChars(0, buffer.length(), digits, 0);
            width = charsWidth(0, digits, 0, digits.length);
            drawChars(0, digits, 0, digits.length, arrowRight - width, y);
            y += lineH;
            label = getText(359);
            drawChars(0, label, 0, label.length, 8, y);
            short second = globalVariables[68];
            buffer.setLength(0);
            buffer.append(second);
            digits = new char[buffer.length()];
            buffer.getChars(0, buffer.length(), digits, 0);
            width = charsWidth(0, digits, 0, digits.length);
            drawChars(0, digits, 0, digits.length, arrowRight - width, y);
            y += lineH;
            label = getText(355);
            drawChars(0, label, 0, label.length, 8, y);
            short done = globalVariables[69];
            buffer.setLength(0);
            buffer.append(done);
            buffer.append('/');
            buffer.append(globalVariables[70]);
            digits = new char[buffer.length()];
            buffer.getChars(0, buffer.length(), digits, 0);
            width = charsWidth(0, digits, 0, digits.length);
            drawChars(0, digits, 0, digits.length, arrowRight - width, y);
            arrowY = y + lineH;
            char[] timeLabel = getText(358);
            buffer.setLength(0);
            buffer.append(timeLabel);
            buffer.append(' ');
            // play time as hh:mm:ss
            long time = elapsedMillis;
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
            drawChars(0, digits, 0, digits.length, 8, arrowY);
        }
        fontColors[2] = -65536;
        int arrowWidth = charsWidth(2, moreArrow, 0, 1);
        drawChars(2, moreArrow, 0, 1, arrowRight - arrowWidth, arrowY);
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
                    zoomCurrentScreen();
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
            clearSource();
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
                clearSource();
                return;
            }
            prepareZoom();
        }
    }

    private static void updateEffects() {
        if (transitionType != 0) {
            transitionLevel = tickTween(3);
        }
        if (fadeLevel >= 0) {
            // Once the first half ends, the return tween starts; when that one ends, fadeLevel
            // goes to -1 and nothing more is drawn.
            if (tweenDone[4]) {
                if (fadeReturnLevel >= 0) {
                    startTween(4, fadeLevel, fadeReturnLevel, fadeReturnDuration, -1, 1, false);
                    fadeReturnLevel = -1;
                } else {
                    fadeLevel = -1;
                }
            } else {
                fadeLevel = tickTween(4);
            }
        }
        if (zoomEntity >= 0 && zoomScale != 256) {
            prepareZoom();
        }
        if (transitionType == 4) {
            if (!tweenDone[3]) {
                // Scale runs from 256 + 256 * 255 / 32 = 2296, about nine times, at level 255 down
                // to 256, plain size, at level 0, while the alpha rises from 0 to 255.
                drawRotatedZoom(screenWidth, screenHeight, 256 + 256 * transitionLevel / 32, 0, 255 - transitionLevel);
                return;
            }
            clearSource();
            transitionType = 3;
            // The type 4 zoom hands over to type 3 with the level inverted, so the bars go on from
            // the point the zoom reached instead of jumping.
            transitionLevel = tweenValues[3] = 255 - transitionLevel;
            frameStart = System.currentTimeMillis();
        }
    }

    private static void drawEffects() {
        Graphics g = canvasGraphics;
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
                    if (cachedPixels != null) {
                        // Drawn only while the level is above 0.
                        g.drawRGB(cachedPixels, 0, overlayWidth, (overlayWidth - screenWidth) / 2, (overlayHeight - screenHeight) / 2, overlayWidth, overlayHeight, true);
                    }
                }
                break;
            default:
                break;
        }
        if (zoomEntity >= 0) {
            int savedViewX = viewX;
            int savedViewY = viewY;
            // While the game, or the state before state 2, is in state 6, the zoomed entity is
            // placed against the camera plus shake; the view is restored afterwards.
            if ((gameState == 2 ? savedGameState : gameState) == 6) {
                viewX = mapLeft + shakeX;
                viewY = mapTop + shakeY;
            }
            if (zoomScale != 256) {
                int startX = getAttribute(zoomEntity, 4);
                int startY = getAttribute(zoomEntity, 5);
                int endX = getAttribute(zoomEntity, IDX_X);
                int endY = getAttribute(zoomEntity, IDX_Y);
                // The scaled image keeps the point at attributes 4/5 fixed and scales the distance
                // to attributes 6/7: a start of 100, an end of 80 and a scale of 512 draw at 60.
                canvasGraphics.drawRGB(cachedPixels, 0, overlayWidth, startX - (startX - endX) * zoomScale / 256 - viewX, startY - (startY - endY) * zoomScale / 256 - viewY, overlayWidth,
                        overlayHeight, true);
            } else {
                drawCell(g, zoomEntity, false);
            }
            viewX = savedViewX;
            viewY = savedViewY;
        }
    }

    private static void prepareZoom() {
        buildEntityImage(zoomEntity);
        // Sizes round up: a width of 10 at scale 300 gives (3000 + 255) / 256 = 12.
        drawRotatedZoom((srcWidth * zoomScale + 256 - 1) / 256, (srcHeight * zoomScale + 256 - 1) / 256, zoomScale, 0, 255);
    }

    private static int mainState;
    private static int subState;
    private static int tickCount;
    private static int selection;
    private static int delayCounter;
    private static int zoomStep = 0;
    private static int srcX;
    private static int srcY;
    private static int srcWidth;
    private static int srcHeight;
    /**
     * RGB treated as transparent by the pixel effects.
     */
    private static int transparentColor = 0xff00ff;
    /**
     * Holds either the source pixels for the effects or the streak records of drawParticles.
     */
    private static int regionWidth;
    private static int regionHeight;
    private static int waveDivisor;
    private static int scrollOffset;
    private static int[] columnMap;
    private static int particleTime;
    private static int particleCount;
    private static int cameraY;
    private static int[] layerTileOffsets;
    private static int[] heightValues;
    private static int baseLength;
    private static Image[] tileImages;
    private static Image bufferImage;
    private static int pageInsetX;
    private static int pageInsetY;
    private static int alignedX;
    private static int alignedY;

    private static void zoomCurrentScreen() {
        Image bg;
        int x = 0;
        int y = 0;
        int w;
        int h;
        if (gameState == 6) {
            if (tileImages == null) {
                renderMap(0);
            }
            bg = bufferImage;
            int dx = mapLeft - alignedX;
            int dy = mapTop - alignedY;
            x = dx + (CELL_SIZE + pageInsetX);
            y = dy + (CELL_SIZE + pageInsetY);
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
            int savedComboCount = comboCount;
            comboCount = -1;
            paintState();
            comboCount = savedComboCount;
            canvasGraphics = null;
        }
        setSource(bg, x, y, w, h);
        // Zoom grows by 32 per fade step: fadeLevel 8 gives 512, twice the size.
        drawRotatedZoom(screenWidth, screenHeight, 256 + 256 * zoomStep / 8, 0, 255);
        frameStart = System.currentTimeMillis();
    }

    private static void setSource(Image image, int x, int y, int w, int h) {
        logoImage = image;
        srcX = x;
        srcY = y;
        srcWidth = w;
        srcHeight = h;
        // Dropping both buffers makes the next effect re-read pixels from the new image.
        sceneBuffer = null;
        cachedPixels = null;
    }

    private static void clearSource() {
        logoImage = null;
        sceneBuffer = null;
        cachedPixels = null;
    }

    private static void applyAlphaMask(int alpha) {
        if (sceneBuffer == null) {
            sceneBuffer = new int[srcWidth * srcHeight];
            logoImage.getRGB(sceneBuffer, 0, srcWidth, offsetX = srcX, offsetY = srcY, overlayWidth = regionWidth = srcWidth, overlayHeight = regionHeight = srcHeight);
            cachedPixels = sceneBuffer;
        }
        int i = sceneBuffer.length - 1;
        while (i >= 0) {
            int pixel = sceneBuffer[i];
            int rgb = pixel & 0xffffff;
            // Only zero against non-zero matters, so the sign left by the arithmetic shift does no
            // harm.
            int srcAlpha = pixel >> 24;
            // The argument becomes the new alpha byte. Transparent or colour-key pixels become 0.
            sceneBuffer[i] = (srcAlpha != 0 && rgb != transparentColor) ? alpha << 24 | rgb : 0;
            i--;
        }
    }

    private static void applyXorAlpha(int color, int alpha) {
        if (sceneBuffer == null) {
            sceneBuffer = new int[srcWidth * srcHeight];
            logoImage.getRGB(sceneBuffer, 0, srcWidth, offsetX = srcX, offsetY = srcY, overlayWidth = regionWidth = srcWidth, overlayHeight = regionHeight = srcHeight);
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
        int sw = srcWidth;
        int sh = srcHeight;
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
        int halfSrcW = srcW >> 1;
        int halfW = w >> 1;
        int copyRatio = 65536 / scale;
        int dx = (sinDeg(360 - angle) << 8) * copyRatio >> 8;
        // 450 - angle is 90 degrees ahead of 360 - angle, giving the perpendicular step. Both
        // steps are 16.16 values, hence the >> 16 when sampling.
        int dy = (sinDeg(450 - angle) << 8) * copyRatio >> 8;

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
                sx = (rowAcc - vCol >> 16) + halfSrcW;
                sy = (vRow + colAcc >> 16) + halfSrcW;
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
            sceneBuffer = new int[(srcWidth = logoImage.getWidth()) * (srcHeight = logoImage.getHeight())];
            logoImage.getRGB(sceneBuffer, 0, srcWidth, 0, 0, srcWidth, srcHeight);
        }
        if (cachedPixels == null || cachedPixels.length < srcWidth * srcHeight) {
            cachedPixels = new int[srcWidth * srcHeight];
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
            int green = value + 42;
            if (green > 255) {
                green = 255;
            }
            int blue = value;
            if (blue > 32) {
                blue = 32;
            }
            // Always opaque, with red fixed at 0xe0, green at value + 42 capped at 255, and blue
            // capped at 32.
            cachedPixels[i] = 0xffe00000 + (green << 8) + blue;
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
            sceneBuffer = new int[(srcWidth = logoImage.getWidth()) * (srcHeight = logoImage.getHeight())];
            logoImage.getRGB(sceneBuffer, 0, srcWidth, 0, 0, srcWidth, srcHeight);
        }
        if (mode == 1) {
            scrollOffset = 0;
        } else {
            scrollOffset = (int) (scrollOffset + elapsedUnits);
        }
        if (cachedPixels == null || cachedPixels.length < srcWidth * srcHeight) {
            cachedPixels = new int[srcWidth * srcHeight];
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
                table[i] = t > 50 ? blendColor(-84, -2590706, (t - 50) << 1)
                        : blendColor(-2590706, -84, t << 1);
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
            sceneBuffer = new int[(srcWidth = logoImage.getWidth()) * (srcHeight = logoImage.getHeight())];
            logoImage.getRGB(sceneBuffer, 0, srcWidth, 0, 0, srcWidth, srcHeight);
        }
        columnMap = new int[srcWidth];
        int shift = 0;
        int origin = srcWidth >> 1;
        int span = (srcWidth + (amplitude << 3)) / 9;
        for (int x = 0; x < srcWidth >> 1; x++) {
            if (shift <= 0) {
                shift = sinDeg((x - (amplitude << 2)) * 360 / span) / (40 + (amplitude << 1));
                origin++;
            }
            // Left-half columns map to themselves. Right-half columns reuse the current origin
            // until the countdown runs out, which stretches that half.
            columnMap[(srcWidth >> 1) - 1 - x] = (srcWidth >> 1) - 1 - x;
            columnMap[(srcWidth >> 1) + x] = origin;
            shift--;
        }
        if (cachedPixels == null || cachedPixels.length < srcWidth * srcHeight) {
            cachedPixels = new int[srcWidth * srcHeight];
        }
        int row = 0;
        int col = 0;
        // The last row of the output is not written.
        for (int p = 0; p < sceneBuffer.length - srcWidth; p++) {
            if (col >= srcWidth - 1) {
                col = 0;
                row += srcWidth;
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
            sceneBuffer = new int[(srcWidth = logoImage.getWidth()) * (srcHeight = logoImage.getHeight())];
            logoImage.getRGB(sceneBuffer, 0, srcWidth, 0, 0, srcWidth, srcHeight);
        }
        columnMap = new int[srcWidth];
        int[] rowOffsets = new int[srcWidth];
        int span = (srcWidth + amplitude * 22) / 3;
        for (int x = 0; x < srcWidth; x++) {
            int rowShift = sinDeg((x - (amplitude << 2)) * 360 / span) / (11 + (amplitude << 1));
            columnMap[x] = rowShift;
            // Row offset pre-multiplied by the width, so the inner loop needs no multiply.
            rowOffsets[x] = rowShift * srcWidth;
        }
        if (cachedPixels == null || cachedPixels.length < srcWidth * srcHeight) {
            cachedPixels = new int[srcWidth * srcHeight];
        }
        int row = 0;
        int index = 0;
        int col = 0;
        for (int p = 0; p < sceneBuffer.length - srcWidth; p++) {
            if (col >= srcWidth - 1) {
                col = 0;
                row++;
                index += srcWidth;
            } else {
                col++;
            }
            int sourceIndex;
            // sourceIndex is an index into sceneBuffer. Rows shifted off the image read pixel 0.
            if (columnMap[col] + row <= 0 || columnMap[col] + row >= srcHeight) {
                sourceIndex = 0;
            } else {
                sourceIndex = col + rowOffsets[col] + index;
            }
            cachedPixels[p] = sceneBuffer[sourceIndex];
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
        sceneBuffer[base] = randomInt(30) + 30;
        sceneBuffer[base + 1] = randomInt(3) + 1;
        // Operator precedence makes this (random + height) >> 1, so the length runs from half the
        // screen height up to just under the full height.
        sceneBuffer[base + 2] = randomInt(screenHeight) + screenHeight >> 1;
        sceneBuffer[base + 3] = 0;
        sceneBuffer[base + 4] = 0;
        sceneBuffer[base + 9] = randomInt(3);
        sceneBuffer[base + 7] = randomInt(screenWidth);
        // The streak starts wholly above the top edge, at minus its length less up to half a
        // screen more.
        sceneBuffer[base + 8] = -sceneBuffer[base + 2] - randomInt(screenHeight >> 1);
        sceneBuffer[base + 5] = 0;
        // Must follow slots 0, 2 and 8, which it reads: 50 units per step of the fall distance,
        // plus up to 399. With height 200, length 150, y -200 and speed 30, that is 50 * (550 /
        // 30) = 900 plus the random part.
        sceneBuffer[base + 6] = randomInt(400)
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
                    sceneBuffer[base + 8] = -sceneBuffer[base + 2] - randomInt(screenHeight >> 1);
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
    private static void setCameraX(int level) {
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
    private static void setCameraY(int level) {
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
    private static int gradientHeight;
    // Each entry packs a world x in the high 16 bits and a depth in the low 16 bits.
    private static int paletteIndex = 0;
    private static int[] gradientTop = {5660009, 7100267, 3886386, 8536603};
    private static int entityTotal = 0;
    private static int[] drawOrder;
    private static int targetMarkerSlot;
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
    private static byte[] configBuffer;
    private static int midX;
    private static int midY;
    private static int lastCameraX;
    private static byte[] tileAttributes;
    private static int[] tileIndices;
    private static int[] drawBits;
    private static int[] remapCellBits;
    private static int remapStart;
    private static int remapEnd;
    private static int remapOffset;
    private static short mapWidthInTiles;
    private static short mapHeightInTiles;
    private static Image backBufferImage;
    private static Graphics backBufferGraphics;
    private static byte[][] layerBytes;
    private static int cellDataOffset;
    private static boolean[] usedTileImages;
    private static Image cachedImage = null;
    private static int[] resourceOffsets;
    private static int dataOffset;
    private static String currentResourceName;
    private static boolean tilesLoaded;
    private static int[] fontColors;

    private static void drawScene() {
        Graphics g;
        setBaseClip(g = canvasGraphics, 0, 0, screenWidth, screenHeight);
        if (renderMode == 19) {
            drawParticles(canvasGraphics);
            // In mode 19, hidden slots count as already drawn and are skipped for this frame. Every
            // other mode starts with no slot drawn. Each flag is set when its animation is drawn,
            // so nothing is drawn twice in a frame.
            for (int slot = drawnFlags.length - 1; slot >= 0; slot--) {
                if (hiddenSlots[slot]) {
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
        short unitCount = globalVariables[48];
        short movingUnit = globalVariables[39];
        // Sort units back to front by depth, then by x.
        int swapped;
        do {
            swapped = 0;
            for (int pos = 1; pos < drawOrder.length; pos++) {
                int prev = drawOrder[pos - 1];
                // The key is depth times 1024 plus x, so depth decides first and x only breaks
                // ties. An x outside 0..1023 would spill into the depth part. Example: depth 3, x
                // 100 gives 3172.
                int prevKey = (getStat(entityIds[prev], 9) << 10) + getStat(entityIds[prev], 7);
                // Only the moving unit's depth offset enters its key, so moveOffsetX never changes
                // the order.
                if (prev == movingUnit) {
                    prevKey += moveOffsetDepth << 10;
                }
                int cur = drawOrder[pos];
                int curKey = (getStat(entityIds[cur], 9) << 10) + getStat(entityIds[cur], 7);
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
                if (objectData[entity] != null && !drawnFlags[slot]) {
                    drawCell(g, entity, false);
                    drawnFlags[slot] = true;
                }
            }
        }
        // Slots with enabledFlags are placed from their own world position each frame.
        // positionEntity leaves them alone.
        for (int slot = 0; slot < attachedToSlot.length; slot++) {
            int entity = entityIds[slot];
            if (objectData[entity] != null && enabledFlags[slot]) {
                int x = getStat(entity, 7);
                int depth = getStat(entity, 9);
                int screenX = scaleSize(true, x - cameraX, depth) + midX;
                int screenY = midY + scaleSize(false, cameraY, depth);
                setCellPosition(entity, screenX + panX, screenY + panY);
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
            if (getAttribute(entity = entityIds[slot], 0) >= 0) {
                int x = getStat(entity, 7);
                int height = getStat(entity, 8);
                int depth = getStat(entity, 9);
                if (globalVariables[39] == slot) {
                    x += moveOffsetX;
                    depth += moveOffsetDepth;
                }
                int screenX = scaleSize(true, x - cameraX, depth) + midX;
                int screenY = midY + scaleSize(false, cameraY, depth);
                if (height > 0) {
                    int lift = scaleSize(false, height, depth);
                    screenY -= lift;
                    // A lifted unit is raised by its projected height. Its offset is that lift
                    // minus the projection of an eighth of the height.
                    setLayerOffset(entity, 0, 0, lift - scaleSize(false, height / 8, depth));
                } else {
                    setLayerOffset(entity, 0, 0, 0);
                }
                // The animation in globalVariables[57] goes under the moving unit when that unit
                // is an enemy. The drawnFlags entry at markerSlot keeps it to once per frame.
                if (isPartySlot(slot) && slot == globalVariables[39] && !drawnFlags[markerSlot]) {
                    drawCell(g, globalVariables[57], false);
                    drawnFlags[markerSlot] = true;
                }
                int drawSprite = 1;
                if (slot == globalVariables[40] && isEnemySlot(slot) && effectActive) {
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
                                        getAttribute(entityIds[globalVariables[40]], 4) - (overlayWidth >> 1),
                                        getAttribute(entityIds[globalVariables[40]], 5) - (overlayHeight >> 1),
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
                    if (slot < globalVariables[48]) {
                        // shakeOffsets holds an x and a y shift byte per unit slot; slot 3 uses
                        // bytes 6 and 7.
                        shiftX = shakeOffsets[slot << 1];
                        shiftY = shakeOffsets[(slot << 1) + 1];
                    }
                    positionEntity(entity, slot, screenX + panX + shiftX, screenY + panY + shiftY);
                    if (!drawnFlags[slot]) {
                        drawCell(g, entity, false);
                        drawnFlags[slot] = true;
                    }
                    if (isEnemySlot(slot) && isFlagSet(9) && renderMode != 19) {
                        int kind = getStat(entity, 5);
                        // The bar shows only for grounded units of kind 0, 1, 2 or 9. It is hidden
                        // for the moving unit while its x offset is nonzero.
                        if (getStat(entity, 8) == 0 && (moveOffsetX == 0 || slot != globalVariables[39])
                                && (kind == 0 || kind == 1 || kind == 2 || kind == 9)) {
                            int hp = getStat(entity, 11);
                            int maxHp = getStat(entity, 12);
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
                                if (isEnemySlot(slot)) {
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
                // Animations tied to the unit through drawAfterSlot, and below through attachedToSlot,
                // are drawn right after it. They sit in front of it but behind units drawn later.
                for (int other = unitCount + 2; other < entityTotal; other++) {
                    if (drawAfterSlot[other] == slot) {
                        int attached = entityIds[other];
                        if (objectData[attached] != null && !drawnFlags[other]) {
                            drawCell(g, attached, false);
                            drawnFlags[other] = true;
                        }
                    }
                }
                // The animation in globalVariables[58] is drawn once, right after the unit in slot
                // globalVariables[42].
                if (slot == globalVariables[42] && !drawnFlags[targetMarkerSlot]) {
                    drawCell(g, globalVariables[58], false);
                    drawnFlags[targetMarkerSlot] = true;
                }
                g.setClip(0, 0, screenWidth, screenHeight);
                for (int other = unitCount + 2; other < entityTotal; other++) {
                    if (attachedToSlot[other] == slot) {
                        int attached = entityIds[other];
                        if (objectData[attached] != null && !drawnFlags[other]) {
                            drawCell(g, attached, false);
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
                int step = max(effectTimer - 50 + 10, 0);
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
                    fontColors[colorIndex] = color;
                    int rise = sinDeg(step * 19) >> 3;
                    int sideOffset;
                    if (isEnemySlot(slot)) {
                        sideOffset = 32;
                    } else {
                        sideOffset = -32;
                    }
                    int textX = interpolate(0, sideOffset, 100 - step * 10);
                    int magnitude = abs(amount);
                    int shown = magnitude;
                    int remaining = magnitude;
                    if (magnitude != 0) {
                        if (remaining == 32767) {
                            remaining = 0;
                            shown = 0;
                        }
                        int x = getStat(entity, 7);
                        int depth = getStat(entity, 9);
                        if (globalVariables[39] == slot) {
                            x += moveOffsetX;
                            depth += moveOffsetDepth;
                        }
                        int numberX = scaleSize(true, x - cameraX, depth) + midX;
                        int numberY = midY + scaleSize(false, cameraY, depth);
                        int digits = 0;
                        // 0 takes one digit and 125 takes three.
                        if (remaining == 0) {
                            digits = 1;
                        } else {
                            for (; remaining != 0; remaining /= 10) {
                                digits++;
                            }
                        }
                        if (isPartySlot(slot)) {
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
            if (!drawnFlags[slot] && objectData[entity] != null) {
                drawCell(g, entity, false);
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
                    int isFloor;
                    if ((isFloor = configBuffer[layer] != 3 ? 1 : 0) != 0) {
                        int fillHeight;
                        if ((fillHeight = screenHeight - groundY) > 0) {
                            canvasGraphics.setColor(-16777216);
                            canvasGraphics.fillRect(0, groundY, screenWidth, fillHeight);
                        }
                    } else {
                        // Sky bands from far to near, blended between the palette's two colours.
                        for (int distance = 1536; distance > 256; distance -= 51) {
                            int bandColor = blendColor(gradientTop[paletteIndex], colorPalette2[paletteIndex],
                                    100 * (distance - 256) / 1280);
                            int bandTop = midY + panY + baseLength * cameraY / distance;
                            // Here distance - 51 is at least 210, so the division never hits zero.
                            int bandHeight = midY + panY + baseLength * cameraY / (distance - 51) - bandTop;
                            graphics.setColor(bandColor);
                            graphics.fillRect(0, bandTop, screenWidth, bandHeight);
                        }
                        if (grassImage != null) {
                            // A large camera jump respawns every particle around the new view.
                            int jumped = lastCameraX != -1 && abs(cameraX - lastCameraX) > screenWidth ? 1 : 0;
                            for (int p = 0; p < cloudOffsets.length; p++) {
                                int particleX = cloudOffsets[p] >> 16;
                                int particleDepth = cloudOffsets[p] & 0xffff;
                                int drawX = scaleSize(true, particleX - cameraX, particleDepth) + midX + panX;
                                int drawY = midY + panY + scaleSize(false, cameraY, particleDepth);
                                // A particle that drifts more than half a screen past the left
                                // edge, or any particle after a camera jump, is respawned at a new
                                // random depth.
                                if (drawX > -(screenWidth >> 1) && jumped == 0) {
                                    if (drawX > -10 && drawX < screenWidth) {
                                        // particleImage is a strip of 8-pixel frames chosen by
                                        // depth. The 8x8 clip, with the image shifted left by
                                        // frame*8, shows only that frame.
                                        int frame = particleDepth % (grassImage.getWidth() >> 3);
                                        graphics.setClip(drawX, drawY, 8, 8);
                                        // Anchor 20 is TOP|LEFT.
                                        graphics.drawImage(grassImage, drawX - frame * 8, drawY, Graphics.TOP | Graphics.LEFT);
                                    }
                                } else {
                                    cloudOffsets[p] = 256 + randomInt(1180);
                                    // After a jump, respawns spread from half a screen left of the
                                    // view to one screen right, so the new view fills at once.
                                    if (jumped != 0) {
                                        // The shift applies after the addition, so the new x lands
                                        // in the high 16 bits on top of the depth just stored. The
                                        // low bits stay intact as long as that depth is below
                                        // 65536, and a negative x still decodes through the signed
                                        // shift when read.
                                        cloudOffsets[p] += cameraX + scaleRatio(true,
                                                -(screenWidth >> 1) + randomInt(screenWidth + (screenWidth >> 1)),
                                                cloudOffsets[p]) << 16;
                                    } else {
                                        // Ordinary respawns go between one and two screen widths
                                        // right of the left edge, off screen, so particles scroll
                                        // in from the right.
                                        cloudOffsets[p] += cameraX + scaleRatio(true,
                                                screenWidth + randomInt(screenWidth), cloudOffsets[p]) << 16;
                                    }
                                }
                            }
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                            lastCameraX = cameraX;
                        }
                        if (cloudImage != null) {
                            Image distant = cloudImage;
                            int layerY = midY + panY + baseLength * cameraY / 768;
                            // The strip scrolls as if it sat at depth 768 and repeats across the
                            // screen. Starting at minus the remainder covers the left edge.
                            for (int tileX = -(scaleSize(true, cameraX, 768) % distant.getWidth()); tileX < screenWidth;
                                    tileX += distant.getWidth()) {
                                canvasGraphics.drawImage(distant, tileX, layerY, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                    Image image;
                    // Type 2 tiles floorEdgeImage and type 3 tiles horizonEdgeImage, each
                    // bottom-aligned on the ground line.
                    if ((image = isFloor != 0 ? boardImage : backdropImage) != null) {
                        for (int tileX = -(layerTileOffsets[layer] % image.getWidth()); tileX < screenWidth;
                                tileX += image.getWidth()) {
                            canvasGraphics.drawImage(image, tileX, groundY - image.getHeight(), Graphics.TOP | Graphics.LEFT);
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
        if (slot < globalVariables[48]) {
            // The offset is taken before the unit moves, so attached sprites keep their placement
            // relative to it.
            int dx = x - getAttribute(entity, 4);
            int dy = y - getAttribute(entity, 5);
            for (int other = 0; other < attachedToSlot.length; other++) {
                if (attachedToSlot[other] == slot) {
                    int attached = entityIds[other];
                    if (objectData[attached] != null && !enabledFlags[other]) {
                        setCellPosition(attached, getAttribute(attached, 4) + dx, getAttribute(attached, 5) + dy);
                    }
                }
            }
        }
        setCellPosition(entity, x, y);
    }

    /**
     * Rounds up to a multiple of 24: 50 gives 72 and 48 stays 48. Negative values round toward
     * zero, so -30 gives -24.
     */
    private static int roundUpToTile(int value) {
        return value / CELL_SIZE * CELL_SIZE + (value % CELL_SIZE > 0 ? CELL_SIZE : 0);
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
        if (endX > mapWidthInTiles) {
            endX = mapWidthInTiles;
        }
        if (y < 0) {
            startY = 0;
        }
        if (endY > mapHeightInTiles) {
            endY = mapHeightInTiles;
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
        openResourcePack("/tiles.bin");
        tileAttributes = loadBytes((String) null, 0);
        int reopened = 0;
        String resourceName = currentResourceName;
        if (dataStream == null || dataOffset == -1 || !resourceName.equals(currentResourceName)) {
            openResourcePack(resourceName);
            reopened = 1;
        }
        int imageCount = resourceOffsets.length - 1;
        if (reopened != 0) {
            closeResourcePack();
        }
        // tileImages has two fewer elements than resourceOffsets; image k is loaded from index
        // k+1.
        tileImages = new Image[imageCount - 1];
        int tileCount;
        if (tileIndices == null && (tileCount = tileImages.length * 7) > 0) {
            tileIndices = new int[tileCount];
            for (int tile = 0; tile < tileCount; tile++) {
                // Each image holds 7 tiles, 24 pixels apart, and an entry packs the image index
                // high and the x offset low. Tile 15 gives image 2 at x 24. The table is built
                // only while null, so it carries over to later calls.
                tileIndices[tile] = (tile / 7 << 16) + (tile % 7) * CELL_SIZE;
            }
        }
        for (int img = 0; img < tileImages.length; img++) {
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
                for (int cellX = 0; cellX < mapWidthInTiles; cellX++) {
                    for (int cellY = 0; cellY < mapHeightInTiles; cellY++) {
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
            if (usedTileImages[img]) {
                tileImages[img] = loadImage(null, img + 1, 0, -1);
            }
        }
        closeResourcePack();
        tilesLoaded = true;
        System.gc();
    }

    // Returns the tile id of a cell layer, or -1 when empty; remapped cells get the remap offset.
    private static int getTile(int x, int y, int layer) {
        // Each cell takes three bytes, with rows of mapWidthInTiles cells; cell (2, 1) on a 10-wide map
        // starts 36 bytes past cellDataOffset. A byte of 0 means empty. Any other value is a
        // 1-based index into a table of 2-byte big-endian ids at tileIdOffset.
        int cell = cellDataOffset + (y * mapWidthInTiles + x) * 3 + layer;
        int entry;
        if ((entry = (mapData[cell] & 0xff) - 1) == -1) {
            return -1;
        }
        int idOffset = mapItemsOffset + (entry << 1);
        int tile;
        // The remap applies only when the id lies in [remapStart, remapEnd) and the cell's bit in
        // remapCellBits is set.
        if ((tile = (mapData[idOffset] & 0xff) << 8 | mapData[idOffset + 1] & 0xff) >= remapStart && tile < remapEnd) {
            int cellIndex = y * mapWidthInTiles + x;
            if ((remapCellBits[cellIndex >>> 5] & 1 << (cellIndex & 0x1f)) != 0) {
                tile += remapOffset;
            }
        }
        return tile;
    }

    /**
     * Returns the table index, not the tile id, or -1 when the layer is empty.
     */
    private static int getRawTile(int x, int y, int layer) {
        int cell = cellDataOffset + (y * mapWidthInTiles + x) * 3 + layer;
        return (mapData[cell] & 0xff) - 1;
    }

    private static int setRawTile(int x, int y, int layer, int value) {
        int cell = cellDataOffset + (y * mapWidthInTiles + x) * 3 + layer;
        int previous = (mapData[cell] & 0xff) - 1;
        // The value is stored as value+1 in a byte, so values above 254 wrap. A negative value
        // empties the layer.
        mapData[cell] = (byte) (value >= 0 ? value + 1 : 0);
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
            switch (tileAttributes[tile] & 0xff) {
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
        if (x + width > mapWidthInTiles) {
            width = mapWidthInTiles - x;
        }
        if (y < 0) {
            height += y;
            y = 0;
        }
        if (y + height > mapHeightInTiles) {
            height = mapHeightInTiles - y;
        }
        for (int cellX = x; cellX < x + width; cellX++) {
            for (int cellY = y; cellY < y + height; cellY++) {
                int cellIndex = cellY * mapWidthInTiles + cellX;
                if (enable) {
                    remapCellBits[cellIndex >>> 5] |= 1 << (cellIndex & 0x1f);
                } else {
                    remapCellBits[cellIndex >>> 5] &= ~(1 << (cellIndex & 0x1f));
                }
            }
        }
        mapDirty = true;
    }

    private static final int IDX_ACTIVE = 2;
    private static final int IDX_LAYER = 3;

    private static final int STATE_ACTIVE = 0x01;
    private static final int STATE_DIRTY = 0x80;

    private static final int IDX_X = 6;
    private static final int IDX_Y = 7;
    private static final int IDX_W = 8;
    private static final int IDX_H = 9;

    private static final int BIT_ACTIVE_FULL = 8;

    private static int secondaryCount;
    private static short[] secondaryIds;
    private static int[] scratchValues = new int[50];

    // Per entity: the tile area to redraw, packed as x, y, width, height (16 bits each), or -1
    private static long[] pendingRedrawAreas = new long[373];
    private static boolean[] drawnOnBuffer = new boolean[373];
    private static int dirtyCount = 0;
    private static int[] dirtyIndices = new int[0];

    private static short mapDepth;

    private static byte[][] cellFlags;

    private static int shakeDuration;

    private static int[] clipScratch = new int[4];

    private static short[][][] mapLayer;
    private static Player player = null;

    /**
     * Redraws the queued tile area of entity id together with its sprite; a negative layer stat
     * means nothing is drawn.
     */
    private static void refreshEntity(int id) {
        if (getStat(id, IDX_LAYER) < 0)
            return;
        
        setAttribute(id, IDX_LAYER,
                getAttribute(id, IDX_LAYER) & ~STATE_DIRTY);
        
        short[] data = objectData[id];
        short base = data[0];
        
        short pixelX = data[base + IDX_X];
        short pixelY = data[base + IDX_Y];
        short pixelW = data[base + IDX_W];
        short pixelH = data[base + IDX_H];
        
        // Pixel bounds become the tiles they touch. Example: x 30 and width 20 cover pixels
        // 30..49, tiles 1..2, so sx is 1 and sw is 2.
        int sx = pixelX / CELL_SIZE;
        int sy = pixelY / CELL_SIZE;
        int lastPixelX = pixelX + pixelW - 1;
        int lastTileX = lastPixelX / CELL_SIZE;
        int lastPixelY = pixelY + pixelH - 1;
        int lastTileY = lastPixelY / CELL_SIZE;
        int sw = lastTileX - sx + 1;
        int sh = lastTileY - sy + 1;
        
        long area = pendingRedrawAreas[id];
        // The sprite's own area is kept for its next redraw; the union below is drawn only now.
        // Each field is masked to 16 bits before the shift, so adding equals OR-ing; values
        // outside -32768..32767 would wrap.
        long packed = sx & 0xffff;
        packed = (packed << 16) + (sy & 0xffff);
        packed = (packed << 16) + (sw & 0xffff);
        packed = (packed << 16) + (sh & 0xffff);
        pendingRedrawAreas[id] = packed;
        if (area != -1L) {
            
            // Casting each 16-bit field back to short restores its sign, so a tile coordinate of
            // -1 packed as 0xffff reads back as -1.
            short queuedX = (short)((area & 0xffff000000000000L) >> 48);
            short queuedY = (short)((area & 0x0000ffff00000000L) >> 32);
            short queuedW = (short)((area & 0x00000000ffff0000L) >> 16);
            short queuedH = (short)((area & 0x000000000000ffffL));
                        
            // Union of the new tile rectangle with the one already queued, so a pending redraw
            // only grows until refreshEntity runs. Example: queued (2,3,2,2) and new (3,3,3,1)
            // give (2,3,4,2).
            int endX = sx + sw >= queuedX + queuedW ? sx + sw : queuedX + queuedW;
            int endY = sy + sh >= queuedY + queuedH ? sy + sh : queuedY + queuedH;
            
            sx = sx <= queuedX ? sx : queuedX;
            sy = sy <= queuedY ? sy : queuedY;
            
            sw = endX - sx;
            sh = endY - sy;
            
        }
        
        int activeState = getStat(id, IDX_ACTIVE);
        
        // Order matters: the first pass draws layers 0 and 1 under the sprite (isUpdate skips
        // layer 2), then the sprite is drawn, then the second pass starts at layer 2 so it lands
        // on top.
        if ((activeState & STATE_ACTIVE) == 0) {
            int bx = (sx * CELL_SIZE) - bufferOriginX;
            int by = (sy * CELL_SIZE) - bufferOriginY;
            drawClippedArea(sx, sy, sw, sh, bx, by, true, true, id);
        }
        
        drawCell(bufferGraphics, id, false);
        
        // Marks the sprite as on the buffer; the re-queue step in drawClippedArea only considers
        // entities with this set.
        drawnOnBuffer[id] = true;
        
        if ((activeState & STATE_ACTIVE) == 0) {
            int bx = (sx * CELL_SIZE) - bufferOriginX;
            int by = (sy * CELL_SIZE) - bufferOriginY;
            drawClippedArea(sx, sy, sw, sh, bx, by, false, false, id);
        }
    }
    
    /**
     * Queues entity id for redraw, merging these pixel bounds into its pending tile area.
     */
    private static void setEntityBounds(int id, int x, int y, int w, int h) {
    
        if ((getStat(id, IDX_LAYER) < 0))
            return;
        
        if (x == -1 && y == -1 && w == -1 && h == -1) {
            pendingRedrawAreas[id] = -1L;
            return;
        }
        
        long area = pendingRedrawAreas[id];
        
        int sx = x / CELL_SIZE;
        int sy = y / CELL_SIZE;
        int lastPixelX = x + w - 1;
        int lastTileX = lastPixelX / CELL_SIZE;
        int lastPixelY = y + h - 1;
        int lastTileY = lastPixelY / CELL_SIZE;
        int sw = lastTileX - sx + 1;
        int sh = lastTileY - sy + 1;
        
        if (area != -1L) {
            
            short queuedX = (short)((area & 0xffff000000000000L) >> 48);
            short queuedY = (short)((area & 0x0000ffff00000000L) >> 32);
            short queuedW = (short)((area & 0x00000000ffff0000L) >> 16);
            short queuedH = (short)((area & 0x000000000000ffffL));
                        
            int endX = sx + sw >= queuedX + queuedW ? sx + sw : queuedX + queuedW;
            int endY = sy + sh >= queuedY + queuedH ? sy + sh : queuedY + queuedH;
            
            sx = sx <= queuedX ? sx : queuedX;
            sy = sy <= queuedY ? sy : queuedY;
            
            sw = endX - sx;
            sh = endY - sy;
            
        }
        
        long packed = sx & 0xffff;
        packed = (packed << 16) + (sy & 0xffff);
        packed = (packed << 16) + (sw & 0xffff);
        packed = (packed << 16) + (sh & 0xffff);
        pendingRedrawAreas[id] = packed;
        
        // Stays false until refreshEntity draws the sprite again, so the re-queue step skips an
        // entity whose redraw is already pending.
        drawnOnBuffer[id] = false;
        
        // STATE_DIRTY keeps an entity in dirtyIndices at most once; refreshEntity clears it.
        if ((getAttribute(id, IDX_LAYER) & STATE_DIRTY) == 0) {
            setAttribute(id, IDX_LAYER, getAttribute(id, IDX_LAYER) | STATE_DIRTY);
            // Grows to 10 past the count; the length is at most dirtyCount here, so the copy
            // always takes the whole old array.
            if (dirtyIndices.length <= dirtyCount) {
                int newLength = dirtyCount + 10;
                int[] resized = new int[newLength];
                System.arraycopy(dirtyIndices, 0, resized, 0,
                        min(dirtyIndices.length, newLength));
                dirtyIndices = resized;
            }
            dirtyIndices[dirtyCount++] = id;
        }
    }
    
    /**
     * Queues a redraw from the entity's own position and size attributes.
     */
    private static void refreshBounds(int id) {
        setEntityBounds(id,
            getAttribute(id, IDX_X),
            getAttribute(id, IDX_Y),
            getAttribute(id, IDX_W),
            getAttribute(id, IDX_H));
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
    
    private static void drawAreaLayers(int areaX, int areaY, int w, int h,
            int bx, int by, boolean writeCache) {
        drawClippedArea(areaX, areaY, w, h, bx, by,
            true, false, -1);
    }
    
    private static void drawClippedArea(int areaX, int areaY, int w, int h,
            int bx, int by, boolean writeCache,
            boolean isUpdate, int entity) {
        int viewW = viewWidth;
        int viewH = viewHeight;
        
        int[] vis = computeClip(0, 0, viewW, viewH,
                bx, by, w * CELL_SIZE, h * CELL_SIZE);
        
        if (vis[2] <= 0 || vis[3] <= 0)
            return;
        
        // First visible tile column and row: the pixels cut off by the clip, in whole tiles, moved
        // past areaX and areaY.
        int firstCol = areaX - (bx - vis[0]) / CELL_SIZE;
        int firstRow = areaY - (by - vis[1]) / CELL_SIZE;
        
        int dx = vis[0];
        int dy = vis[1];
        // Only whole tiles count: a visible width of 50 pixels gives 2 columns.
        int colCount = vis[2] / CELL_SIZE;
        int rowCount = vis[3] / CELL_SIZE;
        
        Graphics gb = bufferGraphics;
        gb.setColor(0xFF000000);
        int[] tileTable = tileIndices;
        
        for (int ty = firstRow; ty < firstRow + rowCount; ty++) {
            int row = ty - firstRow;
            int yPos = dy + row * CELL_SIZE;
            int xPos = dx;
            int clipY = 0;
            if (yPos < 0)
                clipY = yPos;
            for (int tx = firstCol; tx < firstCol + colCount; tx++) {
                int clipX = 0;
                if (xPos < 0)
                    clipX = xPos;
                if (tx >= 0 && tx < mapWidthInTiles
                        && ty >= 0 && ty < mapHeightInTiles) {
                    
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
                                int other = ids[eIdx];
                                if (entity == other)
                                    continue;
                                
                                int flags = getStat(other, IDX_ACTIVE);
                                
                                if ((flags & STATE_ACTIVE) != 0)
                                    continue;
                                
                                if ((flags & BIT_ACTIVE_FULL) == 0)
                                    continue;
                                
                                // slot 1 holds the layer the entity is on
                                if (getStat(other, 1) != currentLayer)
                                    continue;
                                
                                if (!overlapsEntity(other, tx, ty))
                                    continue;
                                
                                if (isBefore(entity, other)) {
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
                                
                                int other = ids[eIdx];
                                if ((other == -1)
                                        || other == -2)
                                    continue;
                                
                                if (objectData[other] == null)
                                    continue;
                                
                                int flags = getStat(other,
                                        IDX_ACTIVE);
                                if ((flags & STATE_ACTIVE) != 0)
                                    continue;
                                
                                if ((flags & BIT_ACTIVE_FULL) == 0)
                                    continue;
                                
                                if (getStat(other,
                                        IDX_LAYER) < 0)
                                    continue;
                                
                                if (getStat(other, 1) != currentLayer) {
                                    continue;
                                }
                                
                                if (!overlapsEntity(other, tx, ty))
                                    continue;
                                
                                continue layerLoop;
                            }
                        }
                        
                        int tile = getTile(tx, ty, layer);
                        
                        // An empty layer-0 cell is still flagged and filled black, so later passes
                        // do not fill it again.
                        if (layer == 0 && tile == -1) {
                            cellFlags[tx][ty] |= 0x01;
                            
                            setBaseClip(gb, 
                                clipX, clipY, viewWidth - clipX, viewHeight - clipY);
                            
                            clipToRect(gb, xPos, yPos,
                                CELL_SIZE, CELL_SIZE);
                                
                            gb.setColor(0x00000000);
                            gb.fillRect(xPos, yPos,
                                CELL_SIZE, CELL_SIZE);
                        } else if (tile >= 0) {
                            // Each tileIndices entry packs the image index in the high 16 bits and
                            // the x offset within that image in the low 16; the image is shifted
                            // left by that offset and the clip keeps one 24-pixel slice.
                            int img = tileTable[tile] >>> 16;
                            int imgX = tileTable[tile]
                                    & 0xffff;
                            
                            setBaseClip(gb, 
                                clipX, clipY, viewWidth - clipX, viewHeight - clipY);
                            
                            clipToRect(gb, xPos, yPos,
                                CELL_SIZE, CELL_SIZE);
                            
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
                            gb.drawImage(tileImages[img],
                                xPos - imgX,
                                yPos, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
                
                xPos += CELL_SIZE;
                
            }
        }
        
        // After an area redraw, sprites already drawn that touch the redrawn area, with a 1-pixel
        // margin, are queued again because the new tiles covered them. Adding bufferOriginX and
        // bufferOriginY puts the area in map pixels, like the sprite bounds.
        if (writeCache && !isUpdate) {
            
            short[] activeEntities = activeIds;
            int curX = bufferOriginX + dx;
            int curY = bufferOriginY + dy;
            int curW = colCount * CELL_SIZE;
            int curH = rowCount * CELL_SIZE;
            
            for (int i = 0, count = activeCount; i < count; i++) {
                
                if ((entity == activeEntities[i])
                        || (activeEntities[i] == -1))
                    continue;
                
                short[] data = objectData[activeEntities[i]];
                
                if (!drawnOnBuffer[activeEntities[i]]
                        || data == null
                        || data.length == 0)
                    continue;
                
                // data[0] is the offset of the current frame data; -1 there means no bounds,
                // and the pixel bounds sit at offset + 6..9.
                short base = data[0];
                if (data[base] == -1)
                    continue;
                
                short pixelX = data[base + IDX_X];
                short pixelY = data[base + IDX_Y];
                short pixelW = data[base + IDX_W];
                short pixelH = data[base + IDX_H];
                
                int endX = roundUpToTile(pixelX + pixelW);
                int endY = roundUpToTile(pixelY + pixelH);
                
                // Tile-aligned pixel bounds; setEntityBounds turns them back into tiles.
                int tileX = pixelX / CELL_SIZE * CELL_SIZE;
                int tileY = pixelY / CELL_SIZE * CELL_SIZE;
                
                int newWidth = endX - tileX;
                int newHeight = endY - tileY;
                
                if (rectsOverlap(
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
        setClipSafe(gb, 0, 0, viewW, viewH);
    }
    
    /**
     * Whether the entity's pixel bounds meet the 24-by-24 tile at (tileX, tileY). Example: tile (2,1)
     * spans pixels 48..71 across and 24..47 down.
     */
    private static boolean overlapsEntity(int entity, int tileX, int tileY) {
        
        short[] spriteData = objectData[entity];
        if (spriteData == null)
            return false;
        
        short base = spriteData.length > 0 ? spriteData[0] : 0;
        if (spriteData.length > 0 && spriteData[base] != -1) {
            int cellX = tileX * CELL_SIZE;
            int cellY = tileY * CELL_SIZE;
            int cellW = CELL_SIZE;
            int cellH = CELL_SIZE;
            
            short bx = spriteData[base + IDX_X];
            short by = spriteData[base + IDX_Y];
            short bw = spriteData[base + IDX_W];
            short bh = spriteData[base + IDX_H];
            
            if (rectsOverlap(cellX, cellY, cellW, cellH, bx, by, bw, bh)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * isShaking stays true while shakeTimeLeft is above zero.
     */
    private static void startShake(int duration, int amountX, int amountY) {
        shakeTimeLeft = duration;
        shakeDuration = duration;
        shakeStartStrength = amountX;
        shakeEndStrength = amountY;
        vibrate(duration);
    }
    
    private static boolean isShaking() {
        return (shakeTimeLeft > 0);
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
    private static void clearCells(int x, int y, int w, int h) {
        
        int[] vis = computeClip(0, 0, mapWidthInTiles, mapHeightInTiles,
                x, y, w, h);
        
        if (vis[2] <= 0 || vis[3] <= 0)
            return;
        
        for (int cellX = vis[0]; cellX < vis[0] + vis[2]; cellX++) {
            for (int cellY = vis[1]; cellY < vis[1] + vis[3]; cellY++) {
                cellFlags[cellX][cellY] = 0;
            }
        }
    }
    

    // Size of one map tile in pixels
    private static final int CELL_SIZE = 24;

    private static int activeLimit;
    private static short[] entityOrder;
    private static short[] entityQueue;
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

    // Per entity: last drawn rectangle in tiles, packed as x:16 | y:16 | w:16 | h:16

    private static int rangeStart;
    private static int rangeEnd;

    // Map size in tiles and in pixels

    // Double buffering

    private static int scrollCredit = 10;
    private static boolean mapDirty;
    private static boolean fullRedraw;
    private static int pageWidth;
    private static int pageHeight;
    private static int viewTilesX;
    private static int viewTilesY;
    private static int viewportWidth;
    private static int viewportHeight;
    private static int halfViewportWidth;
    private static int halfViewportHeight;

    // Camera position and its target
    private static int moveCurrentScreenX;
    private static int moveCurrentScreenY;

    private static int viewShiftX = 0;
    private static int viewShiftY = 0;
    private static int screenMarginX = 0;
    private static int screenMarginY = 0;
    private static boolean forceUpdate = false;
    private static int scrollSteps = 4;

    private static byte[] mapData;
    private static int mapItemsOffset;
    private static byte[] nextMapData;
    private static int vibrateTime;
    private static boolean viewScrolled;
    private static int[] drawMask;
    private static GameData gameData;
    private static long sessionPlayMillis;

    private static void renderMap(int dt) {
        Graphics bufferG = bufferGraphics;
        Graphics screenG = backBufferGraphics;
        boolean noTiles = tileImages == null;
        boolean noBuffers = bufferImage == null | backBufferImage == null;

        if (noBuffers || mapDirty || noTiles) {
            // Map is changed, so rebuild all
            if (noTiles) {
                loadTileImages();
            }

            fullRedraw = true;

            if (noBuffers) {
                bufferImage = null;
                bufferGraphics = null;
                backBufferImage = null;
                backBufferGraphics = null;

                // All four references are cleared before the new images are created, so the old
                // buffers are not held while the new ones are allocated.
                collectGarbage();
                collectGarbage();

                // Two extra tiles in each dimension give the buffer a one-tile border on every
                // side. This matches the full draw, which starts at tile -1 and spans two tiles
                // more than visible.
                bufferImage = Image.createImage(pageWidth + 48, pageHeight + 48);
                bufferG = bufferGraphics = bufferImage.getGraphics();

                viewWidth = bufferImage.getWidth();
                viewHeight = bufferImage.getHeight();

                // This has the same size as the background so the two can swap roles when
                // scrolling.
                backBufferImage = Image.createImage(viewWidth, viewHeight);
                screenG = backBufferGraphics = backBufferImage.getGraphics();

                drawMask = new int[1];
            }

            bufferG.setColor(0);
            bufferG.setClip(0, 0, viewWidth, viewHeight);
            bufferG.fillRect(0, 0, viewWidth, viewHeight);

            mapDirty = false;

            // Rounds down to a tile multiple. Example: mapLeft 50 gives 48.
            alignedX = mapLeft / CELL_SIZE * CELL_SIZE;
            alignedY = mapTop / CELL_SIZE * CELL_SIZE;

            // Shift binds looser than minus, so this is (viewWidth - fieldWidth) >> 1. That value
            // centres a map narrower than the buffer. Example: 288 and 192 give 48.
            viewShiftX = max(0, viewWidth - mapPixelWidth >> 1);
            viewShiftY = max(0, viewHeight - mapPixelHeight >> 1);
            screenMarginX = max(0, screenWidth - mapPixelWidth >> 1);
            screenMarginY = max(0, screenHeight - mapPixelHeight >> 1);

            pageInsetX = screenMarginX == 0 ? pageWidth - screenWidth >> 1 : 0;
            pageInsetY = screenMarginY == 0 ? pageHeight - screenHeight >> 1 : 0;

            bufferOriginX = alignedX - CELL_SIZE;
            bufferOriginY = alignedY - CELL_SIZE;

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
            drawAreaLayers(
                mapWidthInTiles > viewTilesX
                ? mapLeft / CELL_SIZE - 1
                : -1,
                mapHeightInTiles > viewTilesY
                ? mapTop / CELL_SIZE - 1
                : -1,
                viewTilesX + 2,
                viewTilesY + 2,
                0, 0, true);

            Thread.yield();
            System.currentTimeMillis();

            // dt = -1 comes from map loading. It also skips the scroll step below.
            if (dt == -1) {
                forceUpdate = false;
            }

            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            screenG.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        bufferOriginX = alignedX - CELL_SIZE;
        bufferOriginY = alignedY - CELL_SIZE;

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

            int stepSize = 2 * ticksForMillis(dt, 60, 4);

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
            int shiftX = alignedX - mapLeft / CELL_SIZE * CELL_SIZE;
            int shiftY = alignedY - mapTop / CELL_SIZE * CELL_SIZE;

            if (shiftX != 0 || shiftY != 0) {
                // Swap buffers and copy the old frame shifted by whole tiles
                Image previousImage = bufferImage;
                Graphics previousG = bufferGraphics;

                // The two images swap so the old frame is copied into the other image, never onto
                // itself.
                bufferImage = backBufferImage;
                Graphics g = bufferGraphics = backBufferGraphics;

                backBufferImage = previousImage;
                backBufferGraphics = previousG;

                setClipSafe(g, 0, 0, viewWidth, viewHeight);
                // This gives g the same translation as the previous graphics. Subtracting it in
                // the next call then places the old frame exactly shiftX/shiftY pixels away.
                g.translate(previousG.getTranslateX() - g.getTranslateX(),
                        previousG.getTranslateY() - g.getTranslateY());
                g.drawImage(backBufferImage, shiftX - g.getTranslateX(), shiftY - g.getTranslateY(), Graphics.TOP | Graphics.LEFT);

                if (gameState == 4) {
                    redrawOverlay();
                }

                int col = mapLeft / CELL_SIZE - 1;
                int row = mapTop / CELL_SIZE - 1;
                int offsetX = mapLeft % CELL_SIZE;
                int offsetY = mapTop % CELL_SIZE;

                int cols = viewTilesX + 2;
                // A camera that is not tile-aligned shows part of one more tile, so an extra
                // column or row is drawn.
                if (offsetX > 0) {
                    cols++;
                }

                int rows = viewTilesY + 2;
                if (offsetY > 0) {
                    rows++;
                }

                int drawX = 0;
                int drawY = 0;

                alignedX = mapLeft / CELL_SIZE * CELL_SIZE;
                alignedY = mapTop / CELL_SIZE * CELL_SIZE;

                bufferOriginX = alignedX - CELL_SIZE;
                bufferOriginY = alignedY - CELL_SIZE;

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
                        row = (alignedY + viewportHeight + shiftY + CELL_SIZE) / CELL_SIZE;
                        drawY = viewHeight + shiftY;
                    } else if (shiftY < -CELL_SIZE) {
                        drawY = -CELL_SIZE;
                        row = (mapTop - CELL_SIZE) / CELL_SIZE;
                    }

                    clearCells(col, row, cols, rowCount);
                    drawAreaLayers(col, row, cols, rowCount, 0, drawY, true);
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
                        col = (alignedX + viewportWidth + shiftX + CELL_SIZE) / CELL_SIZE;
                    } else if (shiftX < -CELL_SIZE) {
                        drawX = -CELL_SIZE;
                        col = (mapLeft - CELL_SIZE) / CELL_SIZE;
                    }

                    clearCells(col, topRow, colCount, rows);
                    drawAreaLayers(col, topRow, colCount, rows, drawX, 0, true);
                    viewScrolled = true;
                }
            }

            System.currentTimeMillis();
        }

        short[] list = activeIds;
        int count = activeCount;
        long[] rects = pendingRedrawAreas;

        // Redraw the tiles under entities that moved away
        for (int i = 0; i < dirtyCount; i++) {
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
                if (x + w > mapWidthInTiles) {
                    w = mapWidthInTiles - x;
                }
                if (y < 0) {
                    h += y;
                    y = 0;
                }
                if (y + h > mapHeightInTiles) {
                    h = mapHeightInTiles - y;
                }

                for (int ty = y; ty < y + h; ty++) {
                    for (int tx = x; tx < x + w; tx++) {
                        cellFlags[tx][ty] = 0;
                    }
                }

                // The pixel position is relative to the pivot, which sits one tile above and left
                // of the aligned camera. Example: x = 5 and cellBoundW = 96 give a pivot of 72 and
                // drawX = 120 - 72 = 48.
                drawAreaLayers(x, y, w, h, x * CELL_SIZE - bufferOriginX, y * CELL_SIZE - bufferOriginY, true);

                dirtyIndices[i] = -1;
            }
        }

        dirtyCount = 0;

        for (int i = 0; i < count; i++) {
            short id = list[i];
            // && binds tighter than ||, so the last two tests form one condition. The entity is
            // redrawn when it was never drawn, after any scroll (the new tiles may cover it), or
            // when both flag bits are set.
            if (!drawnOnBuffer[id] || viewScrolled
                    || (getAttribute(id, 3) & 0x80) != 0 && (getStat(id, 2) & 8) != 0) {
                refreshEntity(id);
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

            collectGarbage();
            collectGarbage();

            setProgress(65);

            mapData = loadBytes("/maps.bin", index);

            setProgress(77);

            currentLayer = index;
            vibrateTime = 0;
            stopVibrate();

            // Header: width, height, item count (16 bit each)
            mapWidthInTiles = (short) (((mapData[0] & 0xff) << 8) + (mapData[1] & 0xff));
            mapHeightInTiles = (short) (((mapData[2] & 0xff) << 8) + (mapData[3] & 0xff));

            // The short cast limits a map to 1365 tiles per side (32767 / 24) before the pixel
            // size wraps.
            mapPixelWidth = (short) (mapWidthInTiles * CELL_SIZE);
            mapPixelHeight = (short) (mapHeightInTiles * CELL_SIZE);

            short itemCount = (short) (((mapData[4] & 0xff) << 8) + (mapData[5] & 0xff));

            mapItemsOffset = 6;
            // Items take 2 bytes each after the 6-byte header. Example: 5 items put the cells at
            // offset 16.
            cellDataOffset = 6 + (itemCount << 1);

            // Indexed [x][y], matching how tiles are cleared in renderMap.
            cellFlags = new byte[mapWidthInTiles][mapHeightInTiles];

            clearCellFlags();

            viewportWidth = (short) pageWidth;
            viewportHeight = (short) pageHeight;

            // The viewport is clamped to the map size. This keeps the camera clamp in
            // centerCameraOn from producing a negative target on small maps.
            if (viewportWidth > mapPixelWidth) {
                viewportWidth = mapPixelWidth;
            }
            if (viewportHeight > mapPixelHeight) {
                viewportHeight = mapPixelHeight;
            }

            halfViewportWidth = (short) (viewportWidth >> 1);
            halfViewportHeight = (short) (viewportHeight >> 1);

            mapDirty = true;
            tileImages = null;

            drawBits = new int[23];
            // One bit per cell, rounded up. Example: 40 x 30 = 1200 cells need 38 ints.
            remapCellBits = new int[(mapWidthInTiles * mapHeightInTiles + 31) / 32];
            rangeStart = 32767;
            rangeEnd = 0;

            setProgress(82);

            queueOrSpawn(14, true, -1, false);

            setProgress(95);

            updateCamera(true);

            // The camera jumps straight to its target, so a new map does not open with a scroll.
            mapLeft = moveCurrentScreenX;
            mapTop = moveCurrentScreenY;

            alignedX = mapLeft - CELL_SIZE;
            alignedY = mapTop - CELL_SIZE;

            for (int i = 0; i < pendingRedrawAreas.length; i++) {
                pendingRedrawAreas[i] = -1L;
                drawnOnBuffer[i] = false;
            }

            for (int i = 0; i < dirtyIndices.length; i++) {
                dirtyIndices[i] = -1;
            }

            dirtyCount = 0;

            // The first call rebuilds the buffers and the whole map, because mapDirty is set and
            // tileImages is null. The second call runs with the active list and cell flags
            // rebuilt.
            renderMap(-1);
            buildActiveList();
            clearCellFlags();
            renderMap(-1);

            // Loading time counts toward both play-time totals.
            long now = System.currentTimeMillis();
            int elapsed = (int) (now - frameStart);
            elapsedMillis += elapsed;
            sessionPlayMillis += elapsed;
            frameStart = now;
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
        if (width != mapWidthInTiles) {
            return;
        }

        int height = (nextMapData[2] & 0xff) << 8 | nextMapData[3] & 0xff;
        if (height != mapHeightInTiles) {
            return;
        }

        int cellsOffset = 6 + (((nextMapData[4] & 0xff) << 8 | nextMapData[5] & 0xff) << 1);

        // The old data stays in nextMapData, so calling this again swaps back.
        byte[] previous = mapData;
        mapData = nextMapData;
        nextMapData = previous;

        cellDataOffset = cellsOffset;
        mapDirty = true;
    }

    /**
     * Checks whether an entity can stand at the given position.
     * Returns 0 when free, otherwise a blocking code with bit 0x80 set.
     */
    private static int hits(int id, int x, int y, boolean checkTargets, boolean recheckAll, boolean targetFlag) {
        // With no map loaded, every position is free.
        if (mapPixelWidth == 0) {
            return 0;
        }

        short[] data = objectData[id];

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

        if (x0 >= 0 && y0 >= 0 && x1 < mapPixelWidth && y1 < mapPixelHeight) {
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
                        if ((layer0 = getTileCollision(tx, ty, 0)) != 0 && layer0 != 1) {
                            return layer0 | 0x80;
                        }

                        int layer1;
                        if ((layer1 = getTileCollision(tx, ty, 1)) != 0 && layer1 != 1) {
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
        if (getStat(id, 1) != currentLayer) {
            return false;
        }

        if ((getStat(id, 2) & 1) != 0) {
            return false;
        }

        // Integer division truncates toward zero, so x from -23 to -1 still yields column 0.
        int col = getAttribute(id, 4) / CELL_SIZE;
        if (col < 0 || col >= mapWidthInTiles) {
            return false;
        }

        int row = getAttribute(id, 5) / CELL_SIZE;
        if (row < 0 || row >= mapHeightInTiles) {
            return false;
        }

        return getRawTile(col, row, 2) >= 0;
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
            if (rectsOverlap(0, 0, pageWidth, pageHeight, screenX, screenY, 1, 1)) {
                int zoneX = 0;
                int zoneY = 0;
                int zoneW = 0;
                int zoneH = 0;

                switch (facing) {
                    case 0:
                        zoneW = pageWidth;
                        // Facing 0 watches the top third of the viewport. Facings 1 to 3 watch a
                        // fifth at the right, bottom or left. Example: halfViewportWidth 120 gives
                        // a 48 px strip.
                        zoneH = (halfViewportHeight << 1) / 3;
                        zoneX = 0;
                        zoneY = 0;
                        break;
                    case 1:
                        zoneW = (halfViewportWidth << 1) / 5;
                        zoneH = pageHeight;
                        zoneX = pageWidth - zoneW;
                        zoneY = 0;
                        break;
                    case 2:
                        zoneW = pageWidth;
                        zoneH = (halfViewportHeight << 1) / 5;
                        zoneX = 0;
                        zoneY = pageHeight - zoneH;
                        break;
                    case 3:
                        zoneW = (halfViewportWidth << 1) / 5;
                        zoneH = pageHeight;
                        zoneX = 0;
                        zoneY = 0;
                        break;
                    default:
                        break;
                }

                if (!rectsOverlap(zoneX, zoneY, zoneW, zoneH, screenX - 6, screenY - 6, 12, 12)) {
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
        } else if (targetX + viewportWidth > mapPixelWidth) {
            targetX = mapPixelWidth - viewportWidth;
        }

        if (targetY < 0) {
            targetY = 0;
        } else if (targetY + viewportHeight > mapPixelHeight) {
            targetY = mapPixelHeight - viewportHeight;
        }

        moveCurrentScreenX = targetX;
        moveCurrentScreenY = targetY;
    }

    private static void updateCamera(boolean locked) {
        // A lock takes priority, then camMoveSpeed unless it equals 64764, then the focus entity's
        // facing. 0 keeps both axes at the current target and only clamps it.
        centerCameraOn(focusEntity, true,
                pushPullState != -1
                ? cameraLeadForFacing(grabFacing)
                : cameraLeadOverride != 64764
                ? cameraLeadOverride
                : focusEntity >= 0
                ? cameraLeadForFacing(getStat(focusEntity, 4))
                : 0);
    }

    private static void updateSprite(int id) {
        short[] data = objectData[id];
        short frame = data != null && data.length > 0 ? data[0] : 0;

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

  //~ Static fields/initializers 

  private static short[] updateOrder;
  private static int drawCount;
  private static short[] freeSlots;
  private static int tickCounter;
  private static int keyStates;
  private static int keyPressed;
  private static short[] collisionList;
  private static int collisionCount;
  private static int cameraTarget = -1;
  private static int levelWidth;
  private static int levelHeight;
  private static int score = 0;
  private static int[] fadeColors = {1579319, 1966636, 1054222, 4857090};
  private static int selectedUnit;
  private static int[] unitTimers = new int[50];
  private static int[] slotOwners = new int[50];
  private static int[][] unitPaths = new int[4][];
  private static byte[] levelData;
  private static int effectLevel;
  private static int eventStage = -1;
  private static int menuSelection = -1;
  private static int menuTarget = -1;
  private static boolean soundMuted;
  private static int randomSeed = 1224;
  private static short mapColumns;
  private static short mapRows;
  private static Image mapImage;
  private static short[][][] walkAnimations;
  private static byte[] animBanks;
  private static int[] tweenDuration;
  private static int[] tweenElapsed;
  private static boolean[] tweenStopped;
  private static int[] tweenFrom;
  private static Image backgroundImage = null;
  private static Image[] logoImages = null;
  private static Image[] splashImages = null;
  private static long sequenceTime = 0L;
  private static boolean soundEnabled = false;
  private static Player preparedPlayer = null;
  private static Player introPlayer = null;
  private static String statusText;
  private static short[] frameDataShorts;
  private static int entityCursor;
  private static DataInputStream resourceStream;
  private static boolean resourcesReady;
  private static ByteArrayOutputStream saveBuffer;
  private static Image[] fontImages;
  private static int[][] fontGlyphSources;
  private static int[][] fontGlyphCells;
  private static short[] fontHeights;
  private static boolean[] fontProportional;
  private static int[][][] fontGlyphFills;
  private static Font[] fonts;
  private static long lastSpriteSetAccess;

  //~ Methods 

  private static void handleAnimationEvent(int entity, int eventId, int phase) {
    if (eventId == 46 || eventId == 71) {
      if (phase == 0) setFlag(20, false, false);
      if (phase == 1) setFlag(20, true, false);
    }

    // A phase -1 event for an entity whose attribute 2 is at most 0 and whose attribute 3 has bit
    // 0x20 set clears the slot. The early return keeps the rest of this method from reading the
    // nulled entry.
    if ((phase == -1 && getAttribute(entity, 2) <= 0 && (getAttribute(entity, 3) & 0x20) != 0)) {
      unregisterEntity(entity);
      objectData[entity] = null;
      return;
    }

    boolean isZoneEntity = (getStat(entity, 2) & 0x200) != 0;
    // Only the first of the 12 tracked slots holding this entity is released. The return skips the
    // action switch.
    if (!isZoneEntity && phase == -1 && getAttribute(entity, 2) == 0) {
      // a tracked object that is removed here ends the event
      for (int slot = 0; slot < 12; slot++) {
        if (ringObjects[slot] != entity) continue;
        removeObject(ringObjects[slot]);
        ringObjects[slot] = -1;
        return;
      }
    }

    switch (getStat(entity, 5)) {
      case 4:
        // The entity array is laid out as follows: data[0] is the offset of the animation block,
        // data[base] is the animation, data[base + 1] is the scale, and part pairs start at base +
        // 10 + partCount.
        if (isZoneEntity && phase == 2 && effectLevel > 0) {
          short[] data = objectData[entity];
          short base = data[0];
          short anim = data[base];
          if (anim >= 0) {
            int indexStart = frameIndexTable[frameIndexBase + anim];
            short[] header = spriteDefs[anim];
            int frameStart = frameOffsets[frameOffsetBase + anim];
            short partCount = header[2];
            int byteStart = frameIndexTable[indexStart];
            int pos = base + 10 + partCount;
            byte[] flags = spriteBytes[anim];
            data[base + 3] |= 0x48;

            for (int part = 0; part < partCount; part++) {
              int frameOffset = frameOffsets[frameStart + part];
              byte value = frameData[byteStart + part];
              byte flag = flags[partCount + part];
              boolean narrow = ((flag >> 1) & 3) == 1;
              // A part's frame record is 4 shorts when flag bits 1-2 equal 1, otherwise 5, plus 2
              // when bit 0x80 is set. For example, a narrow extended part has stride 6, so value 3
              // reads frameData[frameOffset + 18].
              int stride = narrow ? 4 : 5;
              boolean extended = (flag & 0x80) != 0;

              if (extended) {
                stride += 2;
              }

              boolean positive = data[base + 1] >= 0;
              // The product is truncated to a short. Only a positive scale that wraps to a
              // negative result is clamped to 32767.
              short scaled = (short) (data[base + 1] * frameDataShorts[frameOffset + (value * stride)]);

              if (positive && scaled < 0) {
                scaled = 32767;
              }

              // The top bit of the existing word is kept and the low bits are replaced by the
              // frame value.
              data[pos] = (short) ((data[pos] & 0x8000) + value);
              data[pos + 1] = scaled;
              pos += 2;
            }
          }

          return;
        }

        break;
      case 1:
        if (isZoneEntity && phase == -1) {
          int unit = -1;
          for (int i = 0; i < entityCount; i++) {
            if (entityIds[i] == entity) {
              unit = i;
              break;
            }
          }

          // unit stays -1 when the entity is not in unitIds. The state lookup indexes unitStates
          // relative to settings[46] and compares its upper 16 bits with 1024. Only party units
          // (below settings[48]) have an entry: the two cursors registered after them have none.
          if (isPartySlot(unit) && unit < globalVariables[48] && (attackInfo[unit - globalVariables[46]] >> 16 & 65535) == 1024) {
            setStat(entity, 5, 2);
          } else {
            setStat(entity, 5, 0);
          }

          applyEntityAnimation(entity);
          return;
        }
        break;
      case 9:
        if (isZoneEntity && phase == -1) {
          setStat(entity, 5, 0);
          applyEntityAnimation(entity);
        }
        break;
      case 3:
        if (isZoneEntity) {
          if (phase == -1) {
            setStat(entity, 5, 0);
            applyEntityAnimation(entity);
            // eventStage advances only while flag 28 is clear.
            if (!isFlagSet(28)) {
              eventStage++;
              return;
            }
          } else if (phase == 1) {
            if (eventStage == 2) {
              setHighlight(entity);
              return;
            }
          } else if (phase == 2) {
            // unitMoves holds three ints per unit, and only the first is read. Short.MAX_VALUE and
            // the entity itself are skipped. A negative move sets action 1 and spawns type 53, a
            // positive move spawns type 51, and zero does nothing.
            for (int unit = 0; unit < globalVariables[48]; unit++) {
              int other = entityIds[unit];
              int move = enemyQueue[unit * 3];
              if (entity == other || move == Short.MAX_VALUE) {
                continue;
              }

              if (move < 0) {
                setStat(other, 5, 1);
                applyEntityAnimation(other);
                spawnParticles(53, other, unit);
              } else if (move > 0) {
                spawnParticles(51, other, unit);
              }
            }

            return;
          }
        }
        break;
    }
  }

  private static void spawnParticles(int type, int entity, int owner) {
    // The loop runs one time more than random(5) returns. Each particle lands inside the entity's
    // box from attributes 6-9.
    for (int n = randomInt(5); n >= 0; n--) {
      int x = getAttribute(entity, IDX_X);
      int y = getAttribute(entity, IDX_Y);
      int object = allocObject(type, (short[]) null, x + randomInt(getAttribute(entity, IDX_W)), y + randomInt(getAttribute(entity, IDX_H)));
      setLocked(object, 32, true);
      int slot = registerEntity(object, true);
      // The slot records which unit the particle belongs to.
      slotOwners[slot] = owner;
    }
  }

  private static void advanceAllAnimations(int step) {
    for (int i = 0; i < objectData.length; i++) {
      if (objectData[i] != null) {
        updateAnimation(i, step);
      }
    }
  }

  private static void loadResources() {
    walkAnimations = (short[][][]) readArray3D(openStream("/walkAnimations.bin", -1), 2, 2);
    templateTable = (short[][]) readArray2D(openStream("/objectTemplates.bin", -1), 2, 2);

    // Column 0 of each template is overwritten with its own row index. Empty rows are left alone.
    for (int i = 0; i < templateTable.length; i++) {
      short[] row = templateTable[i];
      if (0 < row.length) {
        row[0] = (short) i;
      }
    }

    animBanks = loadBytes("/animBanks.bin", 0);

    final int ANIM_COUNT = 373;

    spriteDefs = new short[ANIM_COUNT][];
    spriteBytes = new byte[ANIM_COUNT][];

    frameIndexTable = new int[808];
    frameData = new byte[954];

    // Entry 0 holds the animation count. Entries 1..373 are per-animation start positions, and
    // data follows from animIndexEnd. frameIndex uses the same layout.
    frameIndexTable[0] = ANIM_COUNT;
    frameIndexBase = 1;
    frameOffsetCount = ANIM_COUNT + 1;
    frameDataCount = 0;

    frameOffsets = new int[4206];
    frameDataShorts = new short[79886];
    frameOffsets[0] = ANIM_COUNT;
    frameOffsetBase = 1;
    partOffsetCount = ANIM_COUNT + 1;
    partDataCount = 0;

    animationSets = new short[24][];
    animationImages = new Image[24];
    loadedImageCount = 0;
    objectData = new short[16][];

    entityCursor = 0;
    entityCount = 0;
    viewY = 0;
    viewX = 0;
    viewWidth = screenWidth;
    viewHeight = screenHeight;
    resourcesReady = false;
    // 强制GC 一次

    System.gc();

    openResourcePack("/anims.bin");

    for (int anim = 0; anim < ANIM_COUNT; anim++) {
      loadAnimation(openStream(null, anim), animBanks[anim]);

      // Progress grows by 3 for every 23 animations: 373 / 23 gives 16 full groups, 48 in total,
      // and the last 5 animations add nothing.
      if ((anim + 1) % 23 == 0) {
        addProgress(3);
      }
    }

    closeResourcePack();
    System.gc();
    // resourcesReady must be true before the preload of sets 5, 4 and 3.
    resourcesReady = true;
    loadSpriteSet(5);
    loadSpriteSet(4);
    loadSpriteSet(3);

  }

  private static short[] loadSpriteSet(int index) {
    if (animationSets[index] == null) {
      // Sprite set n uses entries 2n+1 (image) and 2n+2 (data) of the archive. For example, set 3
      // reads entries 7 and 8.
      int openId = (index << 1) + 1;
      openResourcePack("/animBanks.bin");
      loadImageData(index, loadImage(null, openId, 0, 0), openStream(null, openId + 1));
      closeResourcePack();
    }

    // The access time is updated even when the set is already loaded.
    lastSpriteSetAccess = System.currentTimeMillis();
    return animationSets[index];
  }

  private static void configureEntity(int entity, int type, boolean mirrored, int width, int height, boolean queue) {
    setStat(entity, 1, type);
    int flags = getStat(entity, 2);

    if (mirrored) {
      flags |= 2;
    } else {
      flags &= ~2;
    }

    flags &= ~8;
    flags &= ~64;
    setStat(entity, 2, flags);
    boolean isZoneEntity = (flags & 0x200) != 0;

    if (!isZoneEntity) {
      int options = getStat(entity, 13);
      options &= ~4;
      options &= ~0x100;
      setStat(entity, 13, options);
    }

    if (getStat(entity, 3) >= 0) {
      applyEntityAnimation(entity);
    }

    if (!isZoneEntity) {
      if (getStat(entity, 3) >= 0) {
        int boxX = getLayerValue(entity, 0, 0);
        int boxY = getLayerValue(entity, 0, 1);
        int boxW = getLayerValue(entity, 0, 2);
        int boxH = getLayerValue(entity, 0, 3);

        // The box offset is clamped to strictly inside (-size, size). For example, width 4 with x
        // -6 becomes x -3.
        if (boxX <= -boxW) {
          boxX = -boxW + 1;
        } else if (boxX >= boxW) {
          boxX = boxW - 1;
        }

        if (boxY <= -boxH) {
          boxY = -boxH + 1;
        } else if (boxY >= boxH) {
          boxY = boxH - 1;
        }

        // keep the bounding box at least 9 pixels in each direction
        if (boxW < 9) {
          // A narrow box is widened to 9 and centred horizontally. A short box grows upward only:
          // height 5 moves y up by 4.
          boxX -= (9 - boxW) / 2;
          boxW = 9;
        }

        if (boxH < 9) {
          boxY -= 9 - boxH;
          boxH = 9;
        }

        setStat(entity, 9, boxX);
        setStat(entity, 10, boxY);
        setStat(entity, 11, boxW);
        setStat(entity, 12, boxH);
      } else {
        // With no sprite set (stat 3 negative), the box comes from the position attributes and the
        // given width and height.
        int posX = getAttribute(entity, 4);
        int posY = getAttribute(entity, 5);
        setAttribute(entity, IDX_X, posX);
        setAttribute(entity, IDX_Y, posY);
        setAttribute(entity, IDX_W, width);
        setAttribute(entity, IDX_H, height);
        setStat(entity, 9, 0);
        setStat(entity, 10, 0);
        setStat(entity, 11, width);
        setStat(entity, 12, height);
      }
    }

    if (queue) {
      candidates[candidateCount++] = (short) entity;
    }
  }

  private static void applyEntityAnimation(int entity) {
    int set = getStat(entity, 3);

    if (set >= 0) {
      updateSprite(entity);
      int action = getStat(entity, 5);
      int direction = getStat(entity, 4);
      int animation = -1;

      // Each level is bounds-checked, so a missing entry or a stored -1 leaves animation at -1.
      // Other values are masked to 0..65535.
      if (set < walkAnimations.length && direction < walkAnimations[set].length
          && action < walkAnimations[set][direction].length
          && (animation = walkAnimations[set][direction][action]) != -1)
      {
        animation &= 65535;
      }

      initObject(entity, animation);

      if (action == 0) {
        scaleObject(entity, -(90 + randomInt(21)));
      }

      int flags = getStat(entity, 2);

      if ((action == 7) && ((flags & 0x10) != 0)) {
        scaleObject(entity, -200);
      }

      if ((flags & 0x400) != 0) {
        setLayerFlags(entity, 1, false);
      }

      if ((cameraTarget != -1) && ((flags & 0x40) != 0)) {
        applyEasedScroll(entity);
      }
    }
  }

  private static void buildEntityImage(int entity) {
    int left = getAttribute(entity, IDX_X);
    int top = getAttribute(entity, IDX_Y);
    int width = getAttribute(entity, IDX_W);
    int height = getAttribute(entity, IDX_H);

    // Image.createImage rejects zero or negative sizes, so each side is at least 1.
    if (width <= 0) {
      width = 1;
    }

    if (height <= 0) {
      height = 1;
    }

    Image image = Image.createImage(width, height);
    Graphics graphics = image.getGraphics();
    graphics.setColor(16711935);
    graphics.fillRect(0, 0, width, height);
    int[] pixel = new int[1];
    // The pixel actually stored is read back, so transparency tests compare against the colour the
    // device produced.
    image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
    transparentColor = pixel[0] & 16777215;
    // The view offset is zeroed and the sprite shifted by (-left, -top) so the box's top-left
    // corner draws at 0,0. Both are restored afterwards.
    int savedViewX = viewX;
    int savedViewY = viewY;
    viewX = 0;
    viewY = 0;
    int posX = getAttribute(entity, 4);
    int posY = getAttribute(entity, 5);
    setCellPosition(entity, posX - left, posY - top);
    drawCell(graphics, entity, false);
    setCellPosition(entity, posX, posY);
    viewX = savedViewX;
    viewY = savedViewY;
    setSource(image, 0, 0, image.getWidth(), image.getHeight());
  }

  private static void setScrollOffset(int entity, int value) {
    int frames = getLayerCount(entity);
    boolean changed = false;

    // Frame 0 is never changed. Bit 4 and updateSprite are applied only on the first change.
    for (int i = 1; i < frames; i++) {
      changed |= setLayerOffset(entity, i, 0, value);
    }

    if (changed) {
      int flags = getAttribute(entity, 3);

      if ((flags & 4) == 0) {
        setAttribute(entity, 3, flags | 4);
        updateSprite(entity);
      }
    }
  }

  private static void startTween(int id, int start, int end, int time, int steps, int runs,
          boolean pingPong) {
    // runs is the run count. 0 means a single run, and -1 repeats forever.
    if (runs == 0) {
      runs = 1;
    }

    tweenStartTimes[id] = System.currentTimeMillis();
    tweenFrom[id] = start;
    tweenValues[id] = start;
    tweenTargets[id] = end;
    tweenStopped[id] = false;
    tweenDone[id] = false;
    tweenDuration[id] = time;
    tweenStepCounts[id] = steps;
    tweenTicks[id] = 0;
    tweenRepeats[id] = runs;
    tweenPingPong[id] = pingPong;
    // In step mode the per-step delta is truncated. For example, 0 to 10 in 3 steps moves by 3 and
    // reaches 9, then completion snaps the value to 10. In time mode the delta is the whole span.
    tweenDeltas[id] = steps > 0 ? ((end - start) / steps) : (end - start);
  }

  private static int tickTween(int id) {
    tweenTicks[id]++;

    if (tweenStopped[id]) {
      tweenDone[id] = true;
    } else if (tweenStepCounts[id] > 0) {
      tweenValues[id] += tweenDeltas[id];
      tweenDone[id] = tweenTicks[id] >= tweenStepCounts[id];
    } else {
      long now = System.currentTimeMillis();
      tweenElapsed[id] = (int) (now - tweenStartTimes[id]);

      // A clock that runs backwards counts as no time elapsed.
      if (tweenElapsed[id] < 0) {
        tweenElapsed[id] = 0;
      }

      tweenDone[id] = tweenElapsed[id] >= tweenDuration[id];
      // Time mode divides by tweenDuration, so it must not be zero. For example, 0 to 100 over 400
      // ms gives 25 at 100 ms.
      tweenValues[id] = tweenFrom[id] + (tweenElapsed[id] * tweenDeltas[id] / tweenDuration[id]);
    }

    if (tweenDone[id]) {
      tweenValues[id] = tweenTargets[id];

      // a repeat count of -1 repeats forever
      if ((tweenRepeats[id] > 1) || (tweenRepeats[id] == -1)) {
        int nextStart = tweenFrom[id];
        int nextEnd = tweenTargets[id];
        // Each restart uses one run from the count, while -1 stays -1. Ping-pong swaps the
        // endpoints, and the start time is reset to now.
        int repeat = tweenRepeats[id] > 1 ? tweenRepeats[id] - 1 : tweenRepeats[id];

        if (tweenPingPong[id]) {
          nextStart = tweenTargets[id];
          nextEnd = tweenFrom[id];
        }

        startTween(id, nextStart, nextEnd, tweenDuration[id], tweenStepCounts[id], repeat, tweenPingPong[id]);
      }
    }

    return tweenValues[id];
  }

  private static void stopTween(int id) {
    tweenTicks[id]++;
    tweenRepeats[id] = 0;
    // With the run count at 0, the next tick marks the tween done, snaps it to its end value and
    // does not restart it.
    tweenStopped[id] = true;

    if (tweenStepCounts[id] > 0) {
      tweenElapsed[id] = (int) (System.currentTimeMillis() - tweenStartTimes[id]);

      if (tweenElapsed[id] > 60000) {
        tweenElapsed[id] -= 60000;
        tweenStartTimes[id] += 60000L;
      }

      tweenTicks[id] = tweenStepCounts[id] - 1;
    } else {
      tweenElapsed[id] = tweenDuration[id];
    }
  }

  private static void runLoadingSequence() {
    // This blocks until step -1. Every pass renders a frame and sleeps about 50 ms.
    while (actionPending != -1) {
      switch (actionPending) {
        case 0:
          // Step 0 loads the images once. The next pass finds promptImage set and moves to step 1.
          if (titleImage != null) {
            actionPending = 1;
            break;
          }

          if (exitRequested) {
            titleImage = loadImage("/last.png", -1, 0, 0);
          } else {
            titleImage = loadImage("/soundAsk.png", -1, 0, 0);

            logoImages = new Image[3];
            logoImages[0] = loadImage("/logo2.png", -1, 0, 0);
            backgroundImage = loadImage("/bg.png", -1, 0, 0);
            logoImages[1] = loadImage("/logo0.png", -1, 0, 0);
            logoImages[2] = loadImage("/logo1.png", -1, 0, 0);

            splashImages = new Image[3];
            splashImages[0] = loadImage("/logo5.png", -1, 0, 0);
            splashImages[1] = loadImage("/logo51.png", -1, 0, 0);
            splashImages[2] = loadImage("/logo52.png", -1, 0, 0);

            logoImagesAlt = new Image[3];
            logoImagesAlt[0] = loadImage("/4m.png", -1, 0, 0);
            logoImagesAlt[1] = loadImage("/logo2.png", -1, 0, 0);
            logoImagesAlt[2] = loadImage("/talkweb.png", -1, 0, 0);

            fontSprite = loadImage("/s.bin", 1, 0, 0);
            fontSpriteAlt = loadImage("/s.bin", 2, 0, 0);
          }
          break;
        case 2:

          if (leftPressed) {
            try {
              preparedPlayer = Manager.createPlayer(openStream("/sound1.amr", -1), "audio/amr");
              // 100 and 200 are the MMAPI UNREALIZED and REALIZED states. Failures are ignored, so
              // the intro simply stays silent.
              if (preparedPlayer.getState() == 100) {
                try {
                  preparedPlayer.realize();
                } catch (Exception e) {}
              }

              if (preparedPlayer.getState() == 200) {
                try {
                  preparedPlayer.prefetch();
                } catch (Exception e) {}
              }
            } catch (Exception e) {}
          }
          actionPending = 3;
          sequenceTime = System.currentTimeMillis();
          break;
        case 3:

          // Steps 3, 4 and 5 each last about 3 seconds from their own start time.
          if (System.currentTimeMillis() - sequenceTime >= 3000L) {
            actionPending = 4;
            sequenceTime = System.currentTimeMillis();
          }

          break;
        case 4:

          try {
            if (preparedPlayer != null) {
              // The prepared player is handed over and nulled, so it starts only on the first pass
              // of step 4.
              introPlayer = preparedPlayer;
              preparedPlayer = null;
              introPlayer.setMediaTime(0L);
              introPlayer.start();
            }
          } catch (Exception e) {}

          if (System.currentTimeMillis() - sequenceTime >= 3000L) {
            actionPending = 5;
            sequenceTime = System.currentTimeMillis();
          }

          break;
        case 5:

          if (System.currentTimeMillis() - sequenceTime >= 3000L) {
            actionPending = 6;
            sequenceTime = System.currentTimeMillis();
          }

          break;
        case 6:
          // Dropping every image and player reference lets the following gc calls reclaim them.
          titleImage = null;
          splashImages = null;
          backgroundImage = null;
          logoImages = null;
          logoImagesAlt = null;
          fontSprite = null;
          fontSpriteAlt = null;

          try {
            if (introPlayer != null) {
              // 400 is the STARTED state. A player must be stopped before it is deallocated and
              // closed.
              if (introPlayer.getState() == 400) {
                try {
                  introPlayer.stop();
                } catch (Exception e) {}
              }

              try {
                introPlayer.deallocate();
              } catch (Exception e) {}

              try {
                introPlayer.close();
              } catch (Exception e) {}
            }
          } catch (Exception e) {}

          preparedPlayer = null;
          introPlayer = null;
          System.gc();
          System.gc();
          System.gc();
          actionPending = -1;
          break;
      }

      presentFrame();
      Thread.yield();

      try {
        Thread.sleep(50L);
      } catch (Throwable e) {}

      Thread.yield();
    }
  }

  private static void loadMenuFonts() {
    final int FONT_COUNT = 3;
    
    fontImages = new Image[FONT_COUNT];
    fontChars = new String[FONT_COUNT];
    fontGlyphSources = new int[FONT_COUNT][];
    fontSpacing = new short[FONT_COUNT];
    fontProportional = new boolean[FONT_COUNT];
    fontGlyphCells = new int[FONT_COUNT][];
    fontHeights = new short[FONT_COUNT];
    fontHasFills = new boolean[FONT_COUNT];
    fontGlyphFills = new int[FONT_COUNT][][];
    fontColors = new int[FONT_COUNT];
    bitmapFonts = new boolean[FONT_COUNT];
    fonts = new Font[FONT_COUNT];
    fontOutlineColors = new int[FONT_COUNT];

    Font font = Font.getFont(Font.FACE_PROPORTIONAL,
        Font.STYLE_PLAIN, Font.SIZE_SMALL);
    // Font 0 is the system font. Fonts 1 and 2 are bitmap fonts read from entry pairs (2, 3) and
    // (0, 1) of fonts.bin.
    fonts[0] = font;
    fontColors[0] = 11296276;
    fontOutlineColors[0] = 0;
    fontSpacing[0] = (short) font.charWidth(' ');
    bitmapFonts[0] = false;

    openResourcePack("/fonts.bin");

    loadBitmapFont(1, loadImage(null, 2, 0, 0), loadBytes((String) null, 3));
    fontColors[1] = 11296276;
    fontOutlineColors[1] = 0;
    
    loadBitmapFont(2, loadImage(null, 0, 0, 0), loadBytes((String) null, 1));
    fontColors[2] = 11296276;
    fontOutlineColors[2] = 0;

    closeResourcePack();
  }

    // ── Identity ──────────────────────────────────────────────────────────────


    // ── Global Flags ─────────────────────────────────────────────────────────

    private static volatile int flags;
    private static final int FLAG_TIMING_D = 8;

    // ── Rendering ─────────────────────────────────────────────────────────────

    private static boolean resumeEntryPending;
    private static volatile boolean phaseDone;

    private static boolean winCondition;

    private static int creditsScrollY;
    private static char[] titleText = null;
    private static char[] footerText = null;
    private static boolean showingTitle = false;


    private static boolean fullClearPending;
    private static int scrollDX = 0;
    private static int scrollDY = 0;
    private static int shakeStartStrength;
    private static int shakeEndStrength;

    // ── Timing ────────────────────────────────────────────────────────────────

    private static long lastTickTime;
    private static long introTimer = 0L;
    private static int frameTick = 0;
    /**
     * -1 marks the unpaused state.
     */
    private static long pauseStart = -1L;

    // ── Control ───────────────────────────────────────────────────────────────

    private static boolean fireRequested = false;
    private static boolean backRequested = false;
    private static int previousMusicId;

    // ── Input ─────────────────────────────────────────────────────────────────

    private static boolean rightPressed = false;
    private static boolean showMessage = false;
    private static String appTitle;

    private static boolean introFlagPending = false;
    private static boolean creditsRunning = false;
    private static boolean exitRequested;

    // ── Assets ────────────────────────────────────────────────────────────────

    // ── Other state ───────────────────────────────────────────────────────────

    private static int mainValue;
    private static int mainParam;
    private static int stageIndex;
    private static int objectCount;
    private static int displayMode;
    private static int[] shadeColors = {2698293, 3156530, 2831909, 5448453};
    private static int scrollIndex = 0;
    private static int listLength;
    private static int[] listValues = new int[50];
    private static int[] listKeys = new int[50];
    private static int pendingItem = -1;
    private static int pendingSlot = -1;
    private static int soundVolume;
    private static int soundState = 0;
    private static int currentTrack = -1;
    private static int queuedTrack = -1;
    private static boolean optionFlag = false;
    private static int loadLimit = 1224;

    // ── Achievements ──────────────────────────────────────────────────────────

    private static int achievedFlags = 0;
    /**
     * Achievement bits already reported by takeNewAchievement.
     */
    private static int reportedAchievements = 0;

    private static int lastLevelFlags = 0;
    private static int lastUsedKeysP0 = 0;
    private static int lastUsedKeysP1 = 0;
    private static int lastUsedKeysP3 = 0;
    private static int lastUsedKeysP2 = 0;
    private static int levelFlagsAll = 0;
    private static int usedKeysP0 = 0;
    private static int usedKeysP1 = 0;
    private static int usedKeysP3 = 0;
    private static int usedKeysP2 = 0;
    private static int clearFlags = 0;

    private static boolean usedContinue;
    private static boolean usedSpecialKey;
    private static boolean usedAltKey;
    private static boolean usedTwoKey;

    private static int missCount;
    private static int currentCombo;
    private static int bestCombo = 0;
    private static boolean comboReached3 = false;
    private static boolean comboReached4 = false;
    private static boolean comboReached5 = false;
    private static int tapCount;
    private static int lastEvent;

    /**
     * specialKeyRuns, altKeyRuns and continueOnlyRuns are used as run counters by
     * updateAchievements.
     */
    private static byte specialKeyRuns = 0;
    private static byte altKeyRuns = 0;
    private static byte continueOnlyRuns = 0;
    private static byte achievement0Count;
    private static boolean memberFell;
    private static byte achievement2Count;
    private static boolean mustShow = false;

    private static boolean gameOver = false;
    private static boolean runEndQualifies;
    private static int totalHits;
    private static byte streakF;
    private static boolean maxedFlag;

    // Strips "::RRGGBB" color codes from the text and records the colored spans in colorSpans
    // (start << 16 | length, color). With a null argument the shared textBuffer is processed in place.
    private static char[] parseColorCodes(char[] text, int defaultColor) {
        StringBuffer buffer = text == null ? textBuffer : new StringBuffer();
        // Room for 30 spans, each stored as a (start << 16 | length, color) pair, including the
        // closing span added after the loop.
        int[] spans = new int[60];
        int color = defaultColor;
        int spanCount = 0;
        int spanStart = 0;
        if (text != null) {
            buffer.setLength(0);
            buffer.append(text);
        }
        char[] digits = new char[6];
        // A code is 8 characters: "::" followed by six hex digits. Stopping at length - 7 still
        // lets a code ending exactly at the end of the buffer be parsed.
        for (int pos = 0; pos < buffer.length() - 7; pos++) {
            if (buffer.charAt(pos) == ':' && buffer.charAt(pos + 1) == ':') {
                int k;
                // Only uppercase hex is accepted. Any other character of 16 or above ends the scan
                // early, leaving k below 8, so that "::" sequence stays in the text.
                for (k = 2; k < 8; k++) {
                    char ch = buffer.charAt(pos + k);
                    if (ch >= '0' && ch <= '9') {
                        digits[k - 2] = (char) (ch - 48);
                    } else if (ch >= 'A' && ch <= 'F') {
                        digits[k - 2] = (char) (10 + (ch - 65));
                    } else {
                        // characters below 16 are taken as raw digit values
                        if ((byte) ch >= 16) {
                            break;
                        }
                        digits[k - 2] = ch;
                    }
                }
                if (k >= 8) {
                    buffer.delete(pos, pos + 8);
                    if (pos - spanStart > 0) {
                        // Closes the span that ran up to this code. For example, a span starting
                        // at 5 with length 3 is stored as 0x50003. Starts are taken as 16-bit
                        // values.
                        spans[spanCount << 1] = (spanStart << 16) + pos - spanStart;
                        spans[(spanCount << 1) + 1] = color;
                        spanStart = pos;
                        spanCount++;
                    }
                    // Two digits per channel. For example, "FF8000" gives 0xFF8000.
                    color = ((digits[0] << 4) + digits[1] << 16) + ((digits[2] << 4) + digits[3] << 8)
                            + ((digits[4] << 4) + digits[5]);
                    // magenta switches back to the default color
                    if (color == 0xFF00FF) {
                        color = defaultColor;
                    }
                }
            }
        }
        // The last span runs to the end of the stripped text in the last color. colorSpans stays
        // null when no span was recorded.
        if (spanCount > 0) {
            spans[spanCount << 1] = (spanStart << 16) + buffer.length() - spanStart;
            spans[(spanCount << 1) + 1] = color;
            spanCount++;
            cellSizes = new int[spanCount << 1];
            System.arraycopy(spans, 0, cellSizes, 0, cellSizes.length);
        } else {
            cellSizes = null;
        }
        // With a null argument the result is null and the stripped text remains in textBuffer.
        // Otherwise the shared buffer is emptied.
        if (text != null) {
            text = new char[buffer.length()];
            buffer.getChars(0, text.length, text, 0);
            buffer.setLength(0);
        }
        return text;
    }

    /**
     * Ceiling of millis / 60, clamped to the range 1 to maxTicks. For example, 130 gives 3, and
     * 0 or less gives 1.
     */
    private static int ticksForMillis(int millis, int tickMillis, int maxTicks) {
        int ticks = (millis + 60 - 1) / 60;
        if (ticks <= 0) return 1;
        if (ticks > maxTicks) return maxTicks;
        return ticks;
    }

    /**
     * Achievement ids are even numbers from 0 to 38, and halving maps them to bits 0 to 19. For
     * example, 38 maps to bit 19. An odd id shares the bit of the even id below it, and anything
     * outside 0 to 38 gives -1.
     */
    private static int toFlagIndex(int id) {
        if ((id < 0)||(id > 38))
        {
              return -1;
        }
        return id / 2;
    }

    /**
     * Reports each newly earned achievement once. reportedAchievements is a snapshot of achievedFlags taken
     * by events 0, 10, 13 and 21. The lowest id present in achievedFlags but missing from
     * reportedAchievements is returned and added to reportedAchievements, and the config is saved. The result is -1
     * when nothing is new.
     */
    private static int takeNewAchievement()
    {
        // When the two masks are equal there is nothing to report, so the scan and the save are
        // skipped.
        if(reportedAchievements==achievedFlags)
        {
            return -1;
        }
        for(int i=0;i<20;i++)
        {
            if(isAchievementSet(0 + (i<<1)))
            {
                int id=0 + (i<<1);
                int reported;

                int flagIndex=toFlagIndex(id);
                reported = flagIndex != -1
                        ? (reportedAchievements & (1 << flagIndex)) != 0
                        ? 1
                        : 0
                        : 0;

                if(reported==0)
                {
                    int bitIndex=toFlagIndex(id);
                    if(bitIndex != -1)
                    {
                         reportedAchievements |= 1 << bitIndex;
                    }
                    saveConfig();
                    return 0 + (i<<1);
                }
            }
        }
        return -1;
    }

    private static boolean isAchievementSet(int id)
    {
        int flagIndex=toFlagIndex(id);
        if(flagIndex != -1)
        {
           if( (achievedFlags & (1 << flagIndex))!=0  )
           {
               return true;
           }
            return false;
        }
        return false;
    }

    private static void setAchievement(int id)
    {
        int flagIndex=toFlagIndex(id);
        if(flagIndex != -1)
        {
            achievedFlags |= 1 << flagIndex;
        }
    }
    private static void updateAchievements(int group) {

        // Copies the per-run masks before checking the end-of-run achievements.
        if (group == 0) {
            lastLevelFlags = levelFlagsAll;
            lastUsedKeysP0 = usedKeysP0;
            lastUsedKeysP1 = usedKeysP1;
            lastUsedKeysP3 = usedKeysP3;
            lastUsedKeysP2 = usedKeysP2;

            // 0x3FFF is bits 0 to 13, every key bit event 5 can set.
            if (!isAchievementSet(6) && (lastLevelFlags & 0x3FFF) == 0x3FFF) {
                setAchievement(6);
            }

            // 0x2B77 covers bits 0, 1, 2, 4, 5, 6, 8, 9, 11 and 13. Those are exactly the keys
            // that set usedSpecialKey in event 5, so this fires once every one of those keys has
            // been used in the run.
            if (!isAchievementSet(8) && (clearFlags & 0x2B77) == 0x2B77) {
                setAchievement(8);
            }

            if (!isAchievementSet(10) && maxedFlag) {
                setAchievement(10);
            }

            // Because of short-circuit evaluation, the counter is incremented only when every
            // earlier condition holds. Once the achievement is set, isAchievementSet stops further
            // counting. The counter is not cleared by event 0, so it carries across runs until it
            // reaches exactly 5.
            if (!isAchievementSet(12)
                    && runEndQualifies && usedContinue && !usedSpecialKey && !usedAltKey && !usedTwoKey
                    && ++continueOnlyRuns == 5) {
                setAchievement(12);
            }

            // Same pattern as above: specialKeyRuns counts qualifying runs and only passes 5 if the
            // achievement bit is already set.
            if (!isAchievementSet(14)
                    && runEndQualifies && !usedContinue && usedSpecialKey && !usedAltKey && !usedTwoKey
                    && ++specialKeyRuns == 5) {
                setAchievement(14);
            }

            // altKeyRuns counts qualifying runs here and unlocks at exactly 3.
            if (!isAchievementSet(16)
                    && runEndQualifies && !usedContinue && !usedSpecialKey && usedAltKey && !usedTwoKey
                    && ++altKeyRuns == 3) {
                setAchievement(16);
            }

            if (!isAchievementSet(18) && comboReached3) {
                setAchievement(18);
            }

            if (!isAchievementSet(20) && comboReached4) {
                setAchievement(20);
            }

            if (!isAchievementSet(22) && comboReached5) {
                setAchievement(22);
            }

            if (runEndQualifies && !isAchievementSet(24) && missCount == 0 && lastEvent == 19) {
                setAchievement(24);
            }

            if (runEndQualifies && !isAchievementSet(26) && tapCount <= 12 && lastEvent == 2) {
                setAchievement(26);
            }

            if (runEndQualifies && !isAchievementSet(28) && !usedTwoKey && lastEvent == 6) {
                setAchievement(28);
            }

            if (runEndQualifies && !isAchievementSet(34) && lastEvent == 9) {
                setAchievement(34);
            }

            if (runEndQualifies && !isAchievementSet(36) && !gameOver && lastEvent == 9) {
                setAchievement(36);
            }

            if (!isAchievementSet(32) && totalHits >= 200) {
                setAchievement(32);
            }
        }

        if (group == 1) {
            if (!isAchievementSet(0) && achievement0Count >= 10) {
                setAchievement(0);
            }
        }

        if (group == 2)
        {
            if (!isAchievementSet(2) && achievement2Count >= 8) {
                setAchievement(2);
           }

            if (!isAchievementSet(4) && !memberFell)
            {
                setAchievement(4);
            }
        }

        if (group == 3) {
            if (!isAchievementSet(38) && mustShow) {
                setAchievement(38);
            }

            // 14,400,000 ms is four hours.
            if (!isAchievementSet(30) && elapsedMillis >= 14400000L) {
                setAchievement(30);
            }
        }
    }

    private static void onGameEvent(int type, int p1, int index) {

        switch (type) {
            case 0:
                clearFlags = 0;
                missCount = 0;
                tapCount = 0;
                usedContinue = false;
                usedSpecialKey = false;
                usedAltKey = false;
                usedTwoKey = false;
                lastEvent = p1;
                // Snapshots the earned set so takeNewAchievement reports only achievements earned
                // after this point.
                reportedAchievements = achievedFlags;
                levelFlagsAll = 0;
                usedKeysP0 = 0;
                usedKeysP1 = 0;
                usedKeysP3 = 0;
                usedKeysP2 = 0;
                currentCombo = 0;
                comboReached3 = false;
                comboReached4 = false;
                comboReached5 = false;
                streakF = 0;
                maxedFlag = false;
                break;

            case 1:
                // runEndQualifies is true only when p1 is -1. The run-end checks then run with it.
                runEndQualifies = (p1 == -1);
                updateAchievements(0);
                updateAchievements(3);
                break;

            case 2:
                currentCombo = 0;
                break;

            case 3:
                if (p1 == 1) {
                    currentCombo++;
                    totalHits++;
                } else {
                    missCount++;
                }
                break;

            case 4:
                // Exact comparisons made only when event 4 arrives. A combo that passes 3 between
                // two event-4 checks does not set comboReached3.
                if (currentCombo == 3) comboReached3 = true;
                if (currentCombo == 4) comboReached4 = true;
                if (currentCombo == 5) comboReached5 = true;
                if (currentCombo > bestCombo) bestCombo = currentCombo;
                break;

            case 5:
                int bit = 0;
                // Adding 49 maps index 0 to '1' and index 13 to '>', so the bit equals the index
                // for 0 to 13. Any other index matches no case and leaves bit at 0, which marks
                // bit 0.
                switch (index+49) {
                    case '1': usedSpecialKey = true; bit = 0; break;
                    case '2': usedSpecialKey = true; bit = 1; break;
                    case '3': usedSpecialKey = true; bit = 2; break;
                    // streakF goes up on key '4' and down on event 9 (never below 0). maxedFlag
                    // latches once four are outstanding and stays set until event 0.
                    case '4': usedTwoKey = true; bit = 3; streakF = (byte)(streakF + 1); if (streakF == 4) maxedFlag = true; break;
                    case '5': usedSpecialKey = true; bit = 4; break;
                    case '6': usedSpecialKey = true; bit = 5; break;
                    case '7': usedSpecialKey = true; bit = 6; break;
                    case '8': usedAltKey = true; bit = 7; break;
                    case '9': usedSpecialKey = true; bit = 8; break;
                    case ':': usedSpecialKey = true; bit = 9; break;
                    case ';': usedAltKey = true; bit = 10; break;
                    case '<': usedSpecialKey = true; bit = 11; break;
                    case '=': usedAltKey = true; bit = 12; break;
                    case '>': usedSpecialKey = true; bit = 13; break;
                }
                levelFlagsAll |= (1 << bit);
                clearFlags |= (1 << bit);
                // p1 selects a per-player mask. Other values update only levelFlagsAll and
                // clearFlags.
                switch (p1) {
                    case 0: usedKeysP0 |= (1 << bit); break;
                    case 1: usedKeysP1 |= (1 << bit); break;
                    case 2: usedKeysP2 |= (1 << bit); break;
                    case 3: usedKeysP3 |= (1 << bit); break;
                }
                break;

            case 6:
                break;

            case 18:
                updateAchievements(3);
                break;

            case 7:
                usedContinue = true;
                break;

            case 8:
                tapCount++;
                break;

            case 9:
                if (streakF > 0) {
                    streakF = (byte)(streakF - 1);
                }
                break;

            case 10:
                reportedAchievements = achievedFlags;
                memberFell = false;
                achievement2Count = 0;
                achievement0Count = 0;
                break;

            case 11:
                updateAchievements(1);
                break;

            case 12:
                achievement0Count++;
                break;

            case 13:
                reportedAchievements = achievedFlags;
                achievement2Count = 0;
                break;

            case 14:
                updateAchievements(2);
                break;

            case 15:
                achievement2Count++;
                break;

            case 16:
                memberFell = true;
                break;

            case 20:
                gameOver = true;
                break;

            case 21:
                reportedAchievements = achievedFlags;
                mustShow = true;
                updateAchievements(3);
                break;
        }
    }

    // Rounds the screen size up to whole 24-pixel tiles.
    private static void computeViewTiles() {
        // Rounds up to whole 24-pixel tiles. For example, a width of 240 stays 240 with viewTilesX 10,
        // while 250 becomes 264 with viewTilesX 11.
        int pw = ((screenWidth + CELL_SIZE - 1) / CELL_SIZE) * CELL_SIZE;
        pageWidth = pw;
        viewTilesX = pw / CELL_SIZE;
        int ph = ((screenHeight + CELL_SIZE - 1) / CELL_SIZE) * CELL_SIZE;
        pageHeight = ph;
        viewTilesY = ph / CELL_SIZE;
    }

    private static boolean stepState(int delta) {

        // In gameState 2, the step follows the mode that was active underneath.
        switch ((gameState == 2)
                ? savedGameState
                : gameState) {

            case 5:
                updateEffects();
                return true;

            case 6:
                updateFrame(delta);
                updateCamera(true);
                renderMap(delta);
                updateEffects();
                return true;

            case 7:
            {
                // While the state is under gameState 2 with drawMode 0, the scene is not advanced
                // and false is returned. The fade still runs.
                boolean fogActive = gameState == 2 && drawMode == 0;
                if (!fogActive)
                    onIdle(delta);
                updateEffects();
                return !fogActive;
            }

            case 8:
                switch (phase) {
                    case 0:
                    case 1:
                    case 2:
                    case 6:
                        // Blocks until phaseDuration milliseconds have passed, redrawing each
                        // pass. The first pass only moves phaseElapsed off 0 so that later passes
                        // add real elapsed time.
                        while (phaseElapsed < phaseDuration) {
                            if (phaseElapsed > 0) {
                                phaseElapsed += System.currentTimeMillis() - lastTickTime;
                                lastTickTime = System.currentTimeMillis();
                            } else {
                                phaseElapsed = 1;
                            }
                            presentFrame();
                        }
                        frameStart = System.currentTimeMillis();
                        phaseDone = true;
                        break;

                    case 3:
                        while (phaseElapsed < phaseDuration) {
                            if (phaseElapsed > 0) {
                                phaseElapsed += System.currentTimeMillis() - lastTickTime;
                                lastTickTime = System.currentTimeMillis();
                                // Interpolates over the phase. With panDistance 100, panRangeY 50 and
                                // half the time gone, the clouds have moved 50 down and mainY is
                                // 125. The clamps hold the end positions if the last step
                                // overshoots.
                                int frac = (panDistance * phaseElapsed) / phaseDuration;
                                cloudY = -cloudHeight + frac;
                                mainY = panDistance + panRangeY - (panRangeY * phaseElapsed) / phaseDuration;
                                if (cloudY > panDistance - cloudHeight)
                                    cloudY = panDistance - cloudHeight;
                                if (mainY < panDistance)
                                    mainY = panDistance;
                            } else {
                                phaseElapsed = 1;
                            }
                            presentFrame();
                        }
                        frameStart = System.currentTimeMillis();
                        phaseDone = true;
                        break;

                    case 4:
                        while (phaseElapsed < phaseDuration) {
                            if (phaseElapsed > 0) {
                                phaseElapsed += System.currentTimeMillis() - lastTickTime;
                                lastTickTime = System.currentTimeMillis();
                                // Clouds and main layer rise together by up to panDistance from
                                // groundY. Both are clamped so they never pass above the top.
                                int shift = (panDistance * phaseElapsed) / phaseDuration;
                                cloudY = groundY - cloudHeight - shift;
                                mainY = groundY - shift;
                                if (cloudY < -cloudHeight)
                                    cloudY = -cloudHeight;
                                if (mainY < 0)
                                    mainY = 0;
                            } else {
                                phaseElapsed = 1;
                            }
                            presentFrame();
                        }
                        // Unlike phases 0 to 3 and 6, this phase returns without resetting
                        // frameStart.
                        phaseDone = true;
                        return false;

                    case 5:
                        while (phaseElapsed < phaseDuration) {
                            if (phaseElapsed > 0) {
                                phaseElapsed += System.currentTimeMillis() - lastTickTime;
                                lastTickTime = System.currentTimeMillis();
                                // Clouds and main layer move down by up to panDistance. Clouds stop
                                // at 0 and the main layer stops at groundY.
                                int shift = (panDistance * phaseElapsed) / phaseDuration;
                                cloudY = -cloudHeight + shift;
                                mainY = shift;
                                if (cloudY > 0)
                                    cloudY = 0;
                                if (mainY > groundY)
                                    mainY = groundY;
                            } else {
                                phaseElapsed = 1;
                            }
                            presentFrame();
                        }
                        phaseDone = true;
                        break;

                    default:
                        phaseDone = true;
                        break;
                }
                return false;

            default:
                return false;
        }
    }

    // ── Input system ──────────────────────────────────────────────────────────

    // Handles command button actions based on the current game state
    private static void handleCommand(int command) {
        switch (command) {
            case 1: // Resume from the pause state
                if (gameState == 1) {
                    gameState = previousState;
                }
                break;

            case 8:
                // rightPressed guards this so the exit sequence runs once. Sounds are stopped and
                // the config is saved before handing off to the platform, and exitRequested is set
                // even when platformRequest throws.
                if (rightPressed) {
                    stopAllSounds();
                    saveConfig();
                    showOverlay(7);
                    showOverlay(-1);
                    rightPressed = false;
                    try {
                        ((MIDlet) midlet).platformRequest(appTitle);
                    } catch (Exception ignored) {
                    }
                    exitRequested = true;
                }
                break;

            default:
                break;
        }
    }

    // ── Timing ────────────────────────────────────────────────────────────────

    private static void setPaused(boolean paused) {
        if (paused) {
            // -1 means not paused. Repeated pause calls keep the first recorded start.
            if (pauseStart == -1) {
                pauseStart = frameStart + 50;
            }
        } else {
            if (pauseStart != -1) {
                long delta = System.currentTimeMillis() - pauseStart;
                pauseStart = -1;

                // A negative span also skips the music restore, the resume entry request and the
                // runInGameMenu call below.
                if (delta < 0)
                    return;

                // Shifts every stored timestamp forward by the paused time, so timers resume where
                // they left off instead of jumping.
                if (tweenStartTimes != null) {
                    for (int i = 0; i < tweenStartTimes.length; i++) {
                        tweenStartTimes[i] += delta;
                    }
                }
            }
            if (previousMusicId != -1) {
                int musicId = previousMusicId;
                // Cleared before playSound, so the saved track is restarted only once.
                previousMusicId = -1;
                playSound(musicId);
            }
            resumeEntryPending = true;
        }

        int mode = (gameState == 2) ? savedGameState : gameState;
        // Runs on both pause and resume in modes 6 and 7 unless winCondition is set.
        if ((mode == 6 || mode == 7) && !winCondition) {
            runInGameMenu(false);
        }
    }

    // ── Rendering dispatch ────────────────────────────────────────────────────

    private static void paintState() {
        Graphics g = canvasGraphics;

        int state = gameState;
        if (state == 2)
            state = savedGameState;

        switch (state) {

            case 0:
                if (phase == 100)
                    paintScene(g);
                break;

            case 3:
            {
                char[] text = new char[0];
                if (titleText != null)
                {
                    text = titleText;
                }
                // With FLAG_TIMING_D set, footerText replaces the title when present. Otherwise
                // the view tile size is recomputed first.
                if ((flags & FLAG_TIMING_D) != 0) {
                    if (footerText != null)
                    {
                        text = footerText;
                    }
                }
                else {
                    computeViewTiles();
                }
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0xFFFFFF);
                int[] sizes = wrapText(text, (char) 0, screenWidth, screenHeight, 0, 2, true);
                fontColors[0] = 0xFF69A800;
                drawWrappedText(screenWidth >> 1, screenHeight >> 1, 0xFF00FF, 41, text, sizes, null);
            }
                break;

            case 5:
                g.setColor(0x202020);
                g.fillRect(0, 0, screenWidth, screenHeight);
                paintScreen();
                if (creditsRunning) {
                    if (introFlagPending) {
                        introFlagPending = false;
                        startCredits(false);
                    }
                    frameStart = System.currentTimeMillis();
                    int creditsY = creditsScrollY;
                    int savedClip = pushClip(canvasGraphics);
                    // Keeps the scrolling text inside a band 30 pixels from the top and bottom.
                    setBaseClip(canvasGraphics, 0, 30, screenWidth, screenHeight - 60);
                    drawWrappedText(24, creditsY, 0xFF00FF, 1, panelText, charWidths, menuCharWidths);
                    popClip(canvasGraphics, savedClip);
                    if (introTimer == 0)
                        introTimer = System.currentTimeMillis();
                    // The credits end once they have scrolled past the height kept in
                    // focusCharA[8].
                    if (-creditsScrollY > charWidths[8]) {
                        stopCredits();
                    } else {
                        // Scrolls one pixel per 30 ms; the rest of the time carries over to the
                        // next frame. The first frame only starts the timer.
                        long steps = (System.currentTimeMillis() - introTimer) / 30;
                        creditsScrollY -= steps;
                        introTimer += steps * 30;
                    }
                }
                if (phase == 100)
                    paintScene(g);
                if (showMessage || fireRequested)
                    paintMessage();
                if (showingTitle || backRequested)
                    paintSubtitle();
                break;

            case 6:
                if (!creditsRunning && phase != 100) {
                    int screenLeft = -g.getTranslateX();
                    int screenTop = -g.getTranslateY();
                    if (bufferImage != null) {
                        if (fullClearPending || shakeTimeLeft > 0) {
                            fullClearPending = false;
                            g.setClip(-100, -100, 1000, 1000);
                            g.setColor(0xFF000000);
                            g.fillRect(screenLeft, screenTop, screenWidth, screenHeight);

                            int savedClip = pushClip(g);
                            int dx = g.getTranslateX();
                            int dy = g.getTranslateY();
                            g.setClip(-dx, -dy, screenWidth, screenHeight);
                            g.setColor(0xFF000000);
                            g.fillRect(-dx, -dy, screenWidth, 0);
                            g.fillRect(-dx, -dy + screenHeight, screenWidth, 0);
                            popClip(g, savedClip);
                        }
                        g.setClip(screenLeft, screenTop, screenWidth, screenHeight);
                        int scrollOffsetX = alignedX - mapLeft + scrollDX;
                        int scrollOffsetY = alignedY - mapTop + scrollDY;

                        int bufferX = (scrollOffsetX - (CELL_SIZE + pageInsetX));
                        int bufferY = (scrollOffsetY - (CELL_SIZE + pageInsetY));
                        // screen shake while the timer runs
                        if (shakeTimeLeft > 0) {
                            // The shake strength moves from shakeStartStrength to shakeEndStrength as activeTimer
                            // counts down over shakeDuration. shakeDuration must be non-zero
                            // whenever activeTimer is positive.
                            int shakeStrength = shakeStartStrength
                                    + (((shakeEndStrength - shakeStartStrength) * (shakeDuration - shakeTimeLeft))
                                    / shakeDuration);
                            // The strength is a percentage of one eighth of the screen, rounded
                            // up. For example, a width of 240 at 50 gives (30 * 50 + 99) / 100 =
                            // 15 pixels.
                            int shakePixelsX = ((((screenWidth / 8) * shakeStrength)
                                    + 99)
                                    / 100);

                            bufferX -= (shakePixelsX - randomInt(shakePixelsX << 1));
                            int shakePixelsY = ((((screenHeight / 8) * shakeStrength)
                                    + 99)
                                    / 100);
                            bufferY -= (shakePixelsY - randomInt(shakePixelsY << 1));
                        }
                        boolean clipToMap = false;
                        // A map narrower or shorter than the screen is clipped to its own size on
                        // a black background. The full-screen clip is restored after the draw.
                        if (mapPixelWidth < screenWidth || mapPixelHeight < screenHeight)
                            clipToMap = true;
                        if (clipToMap) {
                            g.setColor(0xFF000000);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                            int mapClipX = 0;
                            int mapClipY = 0;
                            int clipW = screenWidth;
                            int clipH = screenHeight;
                            if (mapPixelWidth < screenWidth) {
                                mapClipX = bufferX + CELL_SIZE;

                                clipW = mapPixelWidth;
                            }
                            if (mapPixelHeight < screenHeight) {
                                mapClipY = bufferY + CELL_SIZE;

                                clipH = mapPixelHeight;
                            }
                            setBaseClip(g, mapClipX, mapClipY, clipW, clipH);
                        }
                        g.drawImage(bufferImage, bufferX, bufferY, Graphics.TOP | Graphics.LEFT);
                        if (clipToMap)
                            setBaseClip(g, 0, 0, screenWidth, screenHeight);
                    } else {
                        g.setColor(0xFF000000);
                        g.fillRect(screenLeft, screenTop, screenWidth, screenHeight);
                    }
                    for (int i = 0; i < 3; i++) {
                        char[] text;
                        if ((text = floatTexts[i]) != null) {
                            // Each line uses four floatTextData entries: font, color, center x and
                            // baseline y. The text is centered by its measured width.
                            int dataIndex = i << 2;
                            fontColors[floatTextData[dataIndex]] = 0xFF000000 | floatTextData[dataIndex + 1];
                            int textWidth = charsWidth(floatTextData[dataIndex], text, 0, text.length);
                            drawChars(floatTextData[dataIndex], text, 0, text.length, floatTextData[dataIndex + 2] - textWidth / 2, floatTextData[dataIndex + 3] - fontHeight(floatTextData[dataIndex]) + 1);
                        }
                    }
                }
                paintScreen();
                if (phase != 100) {
                    if (showMessage || fireRequested)
                        paintMessage();
                    if (showingTitle || backRequested)
                        paintSubtitle();
                }
                if (hidden && !creditsRunning) {
                    drawInfoPanel();
                }
                if (phase == 100)
                    paintScene(g);
                break;

            case 7:
                if (phaseDone || phase != 100)
                    updateState();
                paintScreen();
                if (!phaseDone && phase == 100) {
                    paintScene(g);
                } else {
                    if (showMessage || fireRequested)
                        paintMessage();
                    if (showingTitle || backRequested)
                        paintSubtitle();
                }
                break;

            case 8:
                paintScene(g);
                if (phase == 100)
                    paintScene(g);
                break;
        }

        // Counts every paint, whatever the state.
        frameTick++;
    }


    private static Image groundFillImage, groundTopImage;
    private static int bottomMargin;
    private static boolean isCentered;

    private static boolean isAtMost(int value, int limit) {
        return value <= limit;
    }

    private static int maxDimension() {
        return isAtMost(screenWidth, screenHeight) ? screenHeight : screenWidth;
    }

    private static int minDimension() {
        return isAtMost(screenWidth, screenHeight) ? screenWidth : screenHeight;
    }

    private static void releaseImages(int mask) {
        if((mask & 4) != 0) {
            background = null;
        }
        if((mask & 256) != 0) {
            background = null;
        }
        if((mask & 512) != 0) {
            background = null;
        }
        if((mask & 16) != 0) {
            cloudSprite = null;
        }
        if((mask & 8) != 0) {
            mainSprite = null;
        }
        if((mask & 2048) != 0) {
            bottomSprite = null;
        }
        if((mask & 32) != 0) {
            groundFillImage = null;
            groundTopImage = null;
        }
        if((mask & 128) != 0) {
            backgroundImage = null;
        }
        System.gc();
    }

    private static byte[] readSoundData(int soundIndex) {
        if((soundIndex &= 255) < 44) {
            return loadBytes("/sfx.bin", soundIndex);
        }
        return loadBytes("/m.bin", soundIndex - 44);
    }


    private static void loadTextTable() {
        InputStream inputStream = openStream("/t.bin", 1);
        try {
            // header: entry count, longest entry, then character ranges (start, length, base)
            int count = (inputStream.read() & 0xFF) | (inputStream.read() & 0xFF) << 8;
            texts = new char[count][];
            int maxLength = (inputStream.read() & 0xFF) | (inputStream.read() & 0xFF) << 8;
            count = inputStream.read() * 3;
            int[] ranges = new int[count];
            int pos = 0;
            while(pos < count) {
                ranges[pos++] = inputStream.read() & 0xFF;
                ranges[pos++] = inputStream.read() & 0xFF;
                ranges[pos++] = (inputStream.read() & 0xFF) | (inputStream.read() & 0xFF) << 8;
            }
            inputStream.read();
            inputStream.read();
            pos = (inputStream.read() & 0xFF) | (inputStream.read() & 0xFF) << 8;
            int skipBytes = pos << 1;
            int skipped = 0;
            while(skipped < skipBytes) {
                inputStream.read();
                ++skipped;
            }
            char[] buffer = new char[maxLength];
            int i = 0;
            while(i < texts.length) {
                pos = 0;
                int code;
                // each entry ends with 0xFF
                while((code = inputStream.read() & 0xFF) != 255) {
                    int r = 0;
                    while(r < ranges.length && (code < ranges[r] || code >= ranges[r] + ranges[r + 1])) {
                        r += 3;
                    }
                    buffer[pos++] = (char)(code - ranges[r] + ranges[r + 2]);
                }
                texts[i] = new char[pos];
                System.arraycopy(buffer, 0, texts[i], 0, pos);
                ++i;
            }
            inputStream.close();
            return;
        }
        catch(Exception exception) {
            return;
        }
    }

    private static void loadTextLines(int textId) {
        InputStream inputStream = openStream("/t.bin", textId + 2);
        try {
            int lineCount = 0;
            DataInputStream dataInputStream = new DataInputStream(inputStream);
            try {
                // count the lines until the stream runs out
                while(true) {
                    char c;
                    if(((c = dataInputStream.readChar()) == '\ufffe' || c == '\ufeff') && lineCount == 0) {
                        c = dataInputStream.readChar();
                    }
                    if(c == '\n') {
                        ++lineCount;
                    }
                }
            }
            catch(Exception endOfCount) {
                ++lineCount;
                texts = new char[lineCount][];
                inputStream.reset();
                for(int line = 0; line < lineCount; ++line) {
                    String string = null;
                    try {
                        while(true) {
                            char c;
                            if(((c = dataInputStream.readChar()) == '\ufffe' || c == '\ufeff') && line == 0) {
                                c = dataInputStream.readChar();
                            }
                            if(c == '\n') {
                                break;
                            }
                            if(c != '\r') {
                                if(string == null) {
                                    string = new StringBuffer().append(c).append("").toString();
                                    continue;
                                }
                                string = new StringBuffer().append(string).append(c).toString();
                            }
                        }
                    }
                    catch(Exception lineEnd) {
                    }
                    texts[line] = string == null ? new char[0] : string.toCharArray();
                }
            }
        }
        catch(Exception exception) {
        }
        titleText = getText(147);
        footerText = getText(144);
        savedLanguage = chosenLanguage;
        if(bottomSprite != null) {
            bottomSprite = loadImage(String.valueOf(getLangEntry(0)), getLangFlag(0), 0, 0);
        }
    }

    private static void showText(char[] text, int mode, int flags) {
        layoutMode = mode;
        startSubtitle(true);
        startMessage(canScroll);
        panelText = text;
        if(text == null) {
            charWidths = null;
            return;
        }
        switch(mode) {
            case 0:
            case 3:
                charWidths = wrapText(text, '\u0000', screenWidth - 16, screenHeight >> 1, 0, 0, true);
                cursorPos = -1;
                break;
            case 1:
                charWidths = wrapText(text, '\u0000', screenWidth - 16 - 32 - abs(2), (screenHeight - 30) / 3, 0, fontDescent(0) + 1, true);
                initLayout(text);
                break;
            case 2: {
                boolean repeat = true;
                boolean narrow = false;
                // lay out once more with a narrower width if the text does not fit
                while(repeat) {
                    if((flags & 0x80000) != 0) {
                        charWidths = wrapText(text, '\u0000', screenWidth - 16 - 32, 100000, 0, fontDescent(0) + 1, true);
                    } else if((flags & 0x20000) == 0) {
                        charWidths = wrapText(text, '\u0000', screenWidth - 16 - 32 - (narrow ? abs(2) : 0), screenHeight - 64 - getBandHeight(), 0, fontDescent(0) + 1, true);
                    } else {
                        charWidths = wrapText(text, '\u0000', screenWidth - 16 - 64 - (narrow ? abs(2) : 0), screenHeight - bottomMargin - 2 - 16 - getBandHeight(), 0, fontDescent(0) + 1, true);
                    }
                    if(!narrow && repeat) {
                        repeat = narrow = !isLastPage(charWidths);
                        continue;
                    }
                    repeat = false;
                }
                initLayout(text);
                break;
            }
            default:
                break;
        }
        cursorPos = charWidths[14];
        layoutFlags = flags;
        layoutPanel(mode);
    }

    private static void initLayout(char[] text) {
        pageCount = 0;
        pageIndex = 0;
        while(!isLastPage(charWidths)) {
            layoutNextPage(text, charWidths);
            ++pageCount;
        }
        for(int i = ++pageCount; i > 0; --i) {
            seekPage(text, charWidths);
        }
    }

    private static void setMessage(int firstTextId, int secondTextId, boolean centered) {
        isCentered = centered;
        StringBuffer stringBuffer = new StringBuffer();
        if(firstTextId != -1) {
            stringBuffer.append(getText(firstTextId));
        }
        if(firstTextId != -1 && secondTextId != -1) {
            stringBuffer.append(", ");
        }
        if(secondTextId != -1) {
            stringBuffer.append(getText(secondTextId));
        }
        labels = null;
        if(stringBuffer.length() > 0) {
            labels = new char[stringBuffer.length()];
            stringBuffer.getChars(0, stringBuffer.length(), labels, 0);
            labels = parseColorCodes(labels, -16731968);
            if(cellSizes == null) {
                cellSizes = new int[2];
                cellSizes[0] = stringBuffer.length();
                cellSizes[1] = -16731968;
            }
            messageColors = cellSizes;
        }
        if(labels != null) {
            labelY = wrapText(labels, '\u0000', 10000, 1000, 0, 2, true);
            labelY[5] = charsWidth(0, labels, 0, labels.length);
        }
        scrollPos = 0;
        titleScrollDirection = -1;
        lineHeight = 20;
        computeLayout();
    }

    private static void layoutPanel(int mode) {
        switch (mode) {
            case 1: {
                panelWidth = screenWidth - 16;
                panelHeight = charWidths[7] + 8;
                if(charWidths[2] < charWidths[0] && panelHeight < minPanelHeight) {
                    panelHeight = minPanelHeight;
                }
                panelX = screenWidth - panelWidth >> 1;
                panelY = screenHeight - panelHeight - 30;
                return;
            }
            case 2: {
                switch(layoutFlags & 983040) {
                    case 0: {
                        panelWidth = screenWidth - 16;
                        panelHeight = charWidths[7] + 8;
                        if(charWidths[2] < charWidths[0] && panelHeight < minPanelHeight) {
                            panelHeight = minPanelHeight;
                        }
                        panelX = screenWidth - panelWidth >> 1;
                        panelY = screenHeight - panelHeight - 30;
                        return;
                    }
                    case 131072: {
                        panelWidth = screenWidth - 16;
                        panelHeight = screenHeight - bottomMargin - 16 - getBandHeight();
                        panelY = getBandHeight() + 8 + (screenHeight + bottomMargin - 16 - getBandHeight() - panelHeight >> 1);
                        panelX = 8;
                        return;
                    }
                    case 262144: {
                        panelWidth = screenWidth - 30;
                        panelHeight = charWidths[7];
                        panelY = 15;
                        panelX = 15;
                        return;
                    }
                    default: {
                        panelWidth = charWidths[5];
                        panelHeight = charWidths[7];
                        panelX = screenWidth - panelWidth >> 1;
                        panelY = screenHeight - panelHeight - 30;
                        return;
                    }
                }
            }
            case 3: {
                panelWidth = screenWidth - 16;
                panelHeight = minPanelHeight;
                panelX = screenWidth - panelWidth >> 1;
                panelY = screenHeight - panelHeight - 30;
                break;
            }
            default:
                break;
        }
    }

    private static void onKeyAction(int delta, int mode) {
        switch (mode) {
            case 0: {
                cursorPos -= delta;
                if(layoutFlags == 3 && (currentAction == 1 || currentAction == 3)) {
                    cursorPos = 0;
                    break;
                }
                return;
            }
            case 2: {
                if(currentAction == exitAction) {
                    isFinished = true;
                    abortRequested = true;
                    return;
                }
                if(currentAction != 9 && currentAction != 10 && currentAction != 3 && currentAction != 1) {
                    return;
                }
                boolean forward = currentAction != 1;
                if(forward && isLastPage(charWidths)) {
                    isFinished = true;
                    abortRequested = currentAction == 9 || currentAction == 10;
                    break;
                }
                if(forward) {
                    layoutNextPage(panelText, charWidths);
                    if(pageIndex < pageCount) {
                        ++pageIndex;
                    }
                } else {
                    seekPage(panelText, charWidths);
                    if(pageIndex > 0) {
                        --pageIndex;
                    }
                }
                layoutPanel(mode);
                System.currentTimeMillis();
                if(lastSelected == -1) {
                    lastSelected = charWidths[14];
                }
                break;
            }
            default:
                return;
        }
        resetKeys();
    }

    private static void showVendorInfo() {
        char[] address = "www.studio.example".toCharArray();
        int maxWidth = screenWidth - 16 - 32 - abs(2);
        int addressWidth = charsWidth(0, address, 0, address.length);
        textBuffer.setLength(0);
        try {
            textBuffer.append("\u4ee3\u7406\u53d1\u884c\u5546:Example Publisher\\");
            textBuffer.append("\u6e38\u620f\u5f00\u53d1:Example Studio\\");
            textBuffer.append("\u5ba2\u670d\u7535\u8bdd:0000-00000000\\");
            textBuffer.append("\u5ba2\u670d\u90ae\u7bb1:support@mail.example\\");
            appendChars("\\".toCharArray(), false);
        }
        catch(Exception exception) {
        }
        appendText(149, false);
        replacePlaceholder(0, getAppPropertyChars("MIDlet-Version"));
        // the address is split over lines when it is wider than the text area
        replacePlaceholder(1, addressWidth <= maxWidth ? address : "www.\\studio\\.example".toCharArray());
        parseColorCodes(null, -13312);
        menuCharWidths = cellSizes;
    }

    private static void startCredits(boolean fromStart) {
        creditsRunning = true;
        if(fromStart) {
            introTimer = 0L;
            creditsScrollY = screenHeight - 30;
        } else {
            introTimer = System.currentTimeMillis();
        }
        showVendorInfo();
        showText(getText(-2), 2, 524288);
        frameStart = System.currentTimeMillis();
    }

    private static void stopCredits() {
        creditsRunning = false;
        introTimer = 0L;
        menuCharWidths = null;
        showText(null, -1, -1);
    }

    private static void runInGameMenu(boolean runNow) {
        pauseEntered = true;
        if(runNow) {
            inGameMenuRequested = false;
            int menuSlot = findFreeSlot();
            int savedRunningSlot = runningSlot;
            int totalSlots = 16;
            int[] savedStates = new int[totalSlots];
            for(int i = 0; i < totalSlots; ++i) {
                if(i != menuSlot) {
                    runningSlot = i;
                    savedStates[i] = claimCurrentSlot();
                }
            }
            queueOrSpawn(23, false, menuSlot, false);
            // keep updating until the slot has finished
            do {
                try {
                    updateSlots(menuSlot, 1);
                }
                catch(Exception exception) {
                }
            } while(slotFlags[menuSlot] != 0);
            for(int i = 0; i < totalSlots; ++i) {
                if(i != menuSlot) {
                    restoreSlotState(savedStates[i]);
                }
            }
            runningSlot = savedRunningSlot;
            inGameMenuRequested = false;
            return;
        }
        inGameMenuRequested = true;
    }

    private static int slotCount;
    private static int boxWidth;
    private static int boxHeight;
    private static int[] accent = new int[4];
    private static int[] fontMetrics = new int[4];
    private static int tileHeight;
    private static int activeTeam = -1;
    private static boolean inGameMenuRequested = false;
    private static int[] cellSizes;
    private static boolean pauseEntered = false;
    private static int panelWidth;
    private static int panelHeight;
    private static int panelX;
    private static int panelY;
    private static int minPanelHeight;
    private static int pageCount;
    private static int pageIndex;
    private static boolean canScroll = true;
    private static int[] charWidths;
    private static int cursorPos;
    private static int layoutMode = 0;
    private static char[] labels;
    private static int[] messageColors;
    private static int[] menuCharWidths;
    private static int[] labelY;
    private static int scrollPos;
    private static int titleScrollDirection;
    private static char[] panelText;
    private static int layoutFlags;
    private static int lastSelected;
    private static int exitAction;
    private static ByteArrayOutputStream byteStream;
    private static Player[] players;
    private static volatile int currentAction;


    private static boolean hidden = false;

    private static boolean nextRequest = false;
    private static int glowHue = -9852928;
    private static int itemOffset;
    private static int slideOffset;
    private static int messageWidth;
    private static char[] messageText;
    private static long messageSlideStart = 0;
    private static int subtitleOffset;
    private static int subtitleWidth;
    private static char[] subtitleText;
    private static long subtitleStartTime = 0;
    private static Image valueIconStrip;

    private static char[] upArrow = {'¦'};
    private static char[] downArrow = {'§'};
    private static char[] checkMark = {'¨'};
    private static char[] altArrow = {'©'};
    private static char[] blankText = {'¬'};
    private static char[] openBracket = {'['};
    private static char[] closeBracket = {']'};

    private static boolean animating = true;

    private static int marqueeOffset;
    private static int marqueeDirection;
    private static int menuTimer;
    private static int blinkPhase = 0;
    private static boolean messageOnRight = true;
    private static int subtitleCooldown = -1;
    private static int messageCooldown = -1;
    private static boolean subtitleForced;
    private static int titlePause;
    private static int titleHeight;
    private static int rowHeight;
    private static boolean scrollable;
    private static int itemMaxWidth;
    private static int itemSlack;
    private static int widgetWidth;
    private static int itemTextLimit;
    private static int[] itemWidths;
    private static int gridRows;
    private static boolean confirmMode = false;

    private static int colorIndex;
    private static char[][] itemTexts;
    private static boolean[] itemDisabled;
    private static int[] itemColors;
    private static byte[] itemKinds;
    private static short[] itemValues;
    private static int[] itemParams;

    private static int selectedItemIndex;
    private static int itemTotal;
    private static int visibleRows;
    private static int scrollTop;
    private static int columns;
    private static int cursorIndex;
    private static int savedGameState;

    private static void paintList() {
        // Nothing to draw until list text is set.
        if (itemTexts == null) return;
        Graphics gfx = canvasGraphics;
        if (layoutFlags != 3 && confirmMode) paintLayout(gfx);
        if (layoutFlags != 3) {

            if (panelText != null) {
                fillPanel(gfx, 1, 12, panelX, panelY, panelWidth, bottomMargin);
                fontColors[0] = colorIndex;
                drawWrappedText(panelX, panelY + 2, 16711935, 1, panelText, charWidths, null);
            }

            fillPanel(gfx, 0, 3, panelX, panelY + bottomMargin - 1, panelWidth, panelHeight - bottomMargin + 1);

            // Outside grid mode, keeps selectedItemIndex on the last visible row if it has moved below the
            // window. For example, with visibleRows 5, scrollTop 0 and selectedItemIndex 7, scrollTop becomes
            // 3.
            if (layoutFlags != 1 && selectedItemIndex > scrollTop + visibleRows - 1) scrollTop = selectedItemIndex - (visibleRows - 1);

            // Scroll until the cursor row lies inside the visible rows.
            outer:
            while (true) {
                boolean again = true;
                while (again) {
                    again = false;
                    if (cursorIndex >= scrollTop + visibleRows) {
                        scrollTop++;
                        continue outer;
                    }
                    if (cursorIndex < scrollTop) {
                        scrollTop--;
                        continue outer;
                    }
                }
                int column = 0;
                int line = 0;
                // The highlight strip is inset 8 px on each side, or 18 px when a scroll bar takes
                // the right edge.
                int listX = panelX + (scrollable ? 18 : 8);
                int listWidth = panelWidth - (scrollable ? 36 : 16);
                // Grid mode walks every item so that slot counting stays right, and hidden rows
                // are skipped later. The list mode walks only the visible window.
                for (int index = layoutFlags == 1 ? 0 : scrollTop; index < (layoutFlags == 1 ? itemTotal : scrollTop + visibleRows); index++) {
                    if (index > itemTotal - 1) break;
                    int colX;
                    int rowY;
                    if (layoutFlags != 1) {
                        colX = panelX + 16 + (scrollable ? 9 : 0);
                        rowY = panelY + (index - scrollTop) * rowHeight + 4 + bottomMargin;
                        if (itemKinds[index] == 1 || itemKinds[index] == 2 || itemKinds[index] == 4) {
                            // itemSlack is clamped to itemMaxWidth, and itemTextLimit shrinks by
                            // the same excess. Both are static, so the clamp persists into later
                            // frames.
                            if (itemSlack > itemMaxWidth) {
                                itemTextLimit -= itemSlack - itemMaxWidth;
                                itemSlack = itemMaxWidth;
                            }
                            // Shifted operators bind after subtraction, so this is (itemMaxWidth -
                            // itemSlack) / 2, plus right-align padding when the text is narrower
                            // than itemTextLimit. For example, 120, 40 and 60 with text width 50
                            // give 40 + 10 = 50.
                            itemOffset = (itemMaxWidth - itemSlack >> 1) + (itemWidths[index] < itemTextLimit ? itemTextLimit - itemWidths[index] : 0);
                        } else if (itemWidths[index] <= itemMaxWidth) {
                            itemOffset = itemMaxWidth - itemWidths[index] >> 1;
                        } else
                            itemOffset = 0;
                    } else {
                        int colWidth;
                        // The grid cell width is the panel width less 8 px of padding (and 18 px
                        // more when scrollable), divided by the number of columns. The offset
                        // centers the text in the cell, and it turns negative for text wider than
                        // the cell, except in a single column where such text is left-aligned.
                        itemOffset = (colWidth = (panelWidth - 4 - 4 - (scrollable ? 18 : 0)) / columns) - itemWidths[index] >> 1;
                        if (columns == 1 && itemWidths[index] > itemMaxWidth) itemOffset = 0;
                        colX = panelX + 2 + colWidth * line + 2;

                        rowY = panelY + (column - scrollTop) * rowHeight + 4 + bottomMargin;
                        listX = panelX + 2 + colWidth * line + (colWidth - itemMaxWidth >> 1);
                        listWidth = itemMaxWidth + 4;
                    }
                    // Non-plain items clip the text widgetWidth px narrower, leaving room for
                    // their widget. The extra pixel on each side covers the highlight outline.
                    if (itemKinds[index] == 0)
                        setBaseClip(gfx, colX + itemOffset - 1, rowY, itemMaxWidth + 2, rowHeight);
                    else
                        setBaseClip(gfx, colX + itemOffset - 1, rowY, itemMaxWidth - widgetWidth + 2, rowHeight);
                    int drawWidth = itemMaxWidth;
                    if (itemKinds[index] != 0) drawWidth = itemWidths[index] > itemTextLimit ? itemTextLimit : itemWidths[index];
                    // Marquee for the selected item when its text overflows by more than 2 px.
                    // marqueeOffset moves one pixel per frame in the direction of marqueeDirection and
                    // stays between drawWidth - itemWidth and 0. At each end, the direction flips
                    // and the text pauses for 20 frames.
                    if (index == selectedItemIndex && itemWidths[index] - drawWidth > 2) {
                        if ((marqueeDirection == -1 && drawWidth - marqueeOffset < itemWidths[index]) || (marqueeDirection == 1 && marqueeOffset < 0)) {
                            if (menuTimer != 0) menuTimer--;
                            else
                                marqueeOffset += marqueeDirection;
                        } else {
                            marqueeDirection = -marqueeDirection;
                            menuTimer = 20;
                        }
                    }
                    // The grid position advances before the visibility test, so items in hidden
                    // rows still use up a slot. Items fill `column` first and then move to the
                    // next `line`. The `column` counter gives the row offset against scrollTop,
                    // and `line` gives the horizontal cell.
                    if (layoutFlags == 1) {
                        int oldColumn = column;
                        if (column < gridRows - 1 && itemTotal - index > columns - line) {
                            column++;
                        } else {
                            column = 0;
                            line++;
                        }
                        if (oldColumn < scrollTop || oldColumn >= scrollTop + visibleRows) continue;
                    }
                    int itemColor;
                    // A color of -1 means the item uses the default text color.
                    if (itemColors[index] != -1) itemColor = itemColors[index];
                    else
                        itemColor = -9852928;
                    int textColor;
                    if (!itemDisabled[index]) {
                        // The selected row blends between two colors by blinkPhase. Checked items
                        // use their own pair.
                        textColor = index == selectedItemIndex ? blendColor(-10240, -37632, blinkPhase) : itemColor;
                    } else {
                        textColor = index == selectedItemIndex ? blendColor(-15846620, -11506597, blinkPhase) : -11506597;
                    }
                    fontColors[0] = textColor;
                    if (index == selectedItemIndex) {
                        gfx.setColor(-14934265);
                        setBaseClip(gfx, listX - 1, rowY, listWidth + 2, rowHeight);
                        gfx.fillRect(listX - 1, rowY, listWidth + 2, rowHeight);
                    }
                    if (itemKinds[index] == 0)
                        setBaseClip(gfx, colX + itemOffset, rowY, itemMaxWidth, rowHeight);
                    else
                        setBaseClip(gfx, colX + itemOffset, rowY, itemMaxWidth - widgetWidth, rowHeight);
                    // When animation is off, the selected row's text is left undrawn. Only the
                    // selected row is shifted by the marquee offset.
                    if (animating || index != selectedItemIndex) drawChars(0, itemTexts[index], 0, itemTexts[index].length, colX + itemOffset + (index == selectedItemIndex ? marqueeOffset : 0), rowY + (rowHeight - listLineHeight >> 1));
                    if (itemKinds[index] != 0) {
                        int iconWidth = itemWidths[index] > itemTextLimit ? itemTextLimit : itemWidths[index];
                        switch (itemKinds[index]) {
                            case 1: {
                                int barX = colX + itemOffset + iconWidth + 6;
                                int checked = itemValues[index] == 1 ? 1 : 0;
                                int borderColor = textColor;
                                int topY = rowY + 1;
                                int checkWidth = charWidth(2, checkMark[0], false);
                                // Centers the 15 px box on the font's height plus baseline. The
                                // black rectangle offset by one pixel is drawn first, so it shows
                                // as a shadow behind the border.
                                int boxY = topY + (fontHeight(2) + fontDescent(2) - 15 >> 1);
                                setBaseClip(gfx, barX, boxY, 16, 16);
                                gfx.setColor(-16777216);
                                gfx.drawRect(barX + 1, boxY + 1, 14, 14);
                                gfx.setColor(borderColor);
                                gfx.drawRect(barX, boxY, 14, 14);
                                if (checked != 0) {
                                    fontColors[2] = borderColor;
                                    // Centers the check glyph within the 15 px box.
                                    drawChars(2, checkMark, 0, 1, barX + (15 - checkWidth >> 1), boxY - 1);
                                }

                            }
                            break;
                            case 2: {
                                int barX = colX + itemOffset + iconWidth + 6;
                                short fill = itemValues[index];
                                int scale = itemParams[index];
                                int borderColor = textColor;
                                int topY = rowY + 1;
                                // The upper 16 bits of the item's parameter hold the slider
                                // maximum. For example, a value of 50 with a parameter of 100 <<
                                // 16 gives a fill of 50 * 41 / 100 = 20 pixels. A full slider (41
                                // px) still fits inside the 44 px frame.
                                int fillWidth = fill * 41 / (scale >> 16);
                                int boxY = topY + (fontHeight(0) + fontDescent(0) - 15 >> 1);
                                setBaseClip(gfx, barX, boxY, 46, 16);
                                gfx.setColor(-16777216);
                                gfx.drawRect(barX + 1, boxY + 1, 44, 14);
                                gfx.fillRect(barX + 3, boxY + 3, fillWidth, 12);
                                gfx.setColor(borderColor);
                                gfx.drawRect(barX, boxY, 44, 14);
                                gfx.fillRect(barX + 2, boxY + 2, fillWidth, 11);
                            }
                            break;
                            case 4:
                                if (itemValues[index] >= -1) {
                                    // The strip image holds square frames side by side, each as
                                    // wide as the image is tall. Shifting it left by (value + 1)
                                    // frames selects one frame, so -1 shows the first frame and
                                    // values below -1 draw nothing. Anchor 20 is TOP | LEFT.
                                    gfx.setClip(colX + itemOffset + iconWidth + 6, rowY + 1, valueIconStrip.getHeight(), valueIconStrip.getHeight());
                                    gfx.drawImage(valueIconStrip, colX + itemOffset + iconWidth + 6 - (itemValues[index] + 1) * valueIconStrip.getHeight(), rowY + 1,
                                            Graphics.TOP | Graphics.LEFT);
                                    if (index == selectedItemIndex)
                                        gfx.drawImage(valueIconStrip, colX + itemOffset + iconWidth + 6 - (itemValues[index] + 1) * valueIconStrip.getHeight(), rowY + 1, Graphics.TOP | Graphics.LEFT);
                                }
                                break;
                        }
                    }
                }
                // Scroll bar percentages come from the visible share and the cursor position. For
                // example, 5 of 20 rows with selectedItemIndex at 10 gives 25 and 52.
                if (scrollable && layoutFlags != 3)
                    drawScrollBar(gfx, selectedItemIndex != 0, selectedItemIndex < itemTotal - 1, 100 * visibleRows / itemTotal, 100 * selectedItemIndex / (itemTotal - 1), false, false);
                // A single pass of the outer loop is enough once the cursor is in view.
                break;
            }
        } else {
            // Menu layout: draws the menu, then the two soft-key labels from the first two text
            // lines.
            paintMenu();
            drawComparison(0, itemWidths[0], 1, itemWidths[1]);
        }
        if (showingTitle || backRequested) paintSubtitle();
        if (showMessage || fireRequested) paintMessage();
        // The clip is reset to the full screen so that later drawing is not cut off.
        setBaseClip(gfx, 0, 0, screenWidth, screenHeight);
    }

    private static void drawComparison(int first, int firstWidth, int second, int secondWidth) {
        char[] labelChars = getText(114);
        // Plain mode applies when layoutMode is 1 and the banner begins with the same three
        // characters as text 114. In that case, the text must have at least three characters.
        int isSpecial = layoutMode == 1 && panelText != null && panelText.length > 3 && labelChars[0] == panelText[0] && labelChars[1] == panelText[1] && labelChars[2] == panelText[2]
                ? 1
                : 0;
        Graphics gfx = canvasGraphics;
        // A negative width means the label has not been measured yet.
        if (firstWidth < 0) firstWidth = charsWidth(0, itemTexts[first], 0, itemTexts[first].length);
        if (secondWidth < 0) secondWidth = charsWidth(0, itemTexts[second], 0, itemTexts[second].length);
        int totalWidth = max(firstWidth, secondWidth) + 16;

        int bottomY = screenHeight - rowHeight;

        fontColors[0] = isSpecial != 0 ? -1 : -9852928;

        // The left panel starts 8 px off-screen and the right one runs 8 px past the right edge,
        // so only their inner borders show. Each label is centered in a panel 16 px wider than the
        // wider label.
        if (isSpecial == 0) fillPanel(gfx, 0, 13, -8, bottomY - 1, totalWidth + 8, rowHeight + 2);

        if (animating || first != selectedItemIndex)
            drawChars(0, itemTexts[first], 0, itemTexts[first].length, totalWidth - firstWidth >> 1, bottomY + (rowHeight - listLineHeight >> 1) + 1);

        if (isSpecial == 0) fillPanel(gfx, 0, 14, screenWidth - totalWidth, bottomY - 1, totalWidth + 8, rowHeight + 2);

        if (animating || second != selectedItemIndex)
            drawChars(0, itemTexts[second], 0, itemTexts[second].length, screenWidth - totalWidth + (totalWidth - secondWidth >> 1), bottomY + (rowHeight - listLineHeight >> 1) + 1);
    }

    /**
     * The later assignments override the earlier ones, so flag 29 always leaves the message empty.
     * blankText and closeBracket always use the right-side font 2, and other text uses font 0.
     */
    private static void startMessage(boolean immediate) {
        messageOnRight = true;
        canScroll = immediate;
        showMessage = true;
        // Starting at exactly 3 * rowHeight marks the first frame, so the paint routine restarts
        // its 2000 ms timer there.
        slideOffset = 3 * rowHeight;
        messageSlideStart = System.currentTimeMillis();
        if (!immediate) messageText = gameState != 5 ? closeBracket : new char[0];
        else if (!isFlagSet(29)) {
            messageOnRight = false;
            messageText = getText(148);
        }
        switch (layoutMode) {
            case 0:
            case 2:
                if ((gameState == 2 ? savedGameState : gameState) == 6) messageText = new char[0];
                else if (!nextRequest || gameState == 9) messageText = blankText;
                break;
            case 1:
                messageText = new char[0];
                break;
        }
        if ((gameState == 2 ? savedGameState : gameState) == 7) messageText = blankText;
        if (drawMode == 0) messageText = blankText;
        if (isFlagSet(29)) messageText = new char[0];
        if (messageText == blankText || messageText == closeBracket) messageOnRight = true;
        messageWidth = charsWidth(messageOnRight ? 2 : 0, messageText, 0, messageText.length);
    }

    private static void paintMessage() {
        // The cooldown is set to 2 before any early return. After a frame where the message was
        // suppressed, the drawing path counts down the saved value, so the message reappears only
        // after two more paint calls.
        int savedCooldown = messageCooldown;
        messageCooldown = 2;
        if (phase == 100) return;
        if (battleLoaded && (hidden || !busy)) return;
        if (hidden) return;
        if (layoutMode == 1) return;
        if (messageText.length <= 0) return;
        if (comboCount != 0 && !tweenDone[3] && !canScroll) return;
        if (canDismiss || nextRequest || (comboCount != 0 && comboCount != 4)) {
            messageCooldown = savedCooldown;
            if (savedCooldown > 0) {
                messageCooldown--;
                return;
            }
            int bottomY = screenHeight - rowHeight;
            int savedClip = pushClip(canvasGraphics);
            setBaseClip(canvasGraphics, 0, 0, screenWidth, screenHeight);
            int textX = messageWidth + 16;

            if (slideOffset < 0) bottomY -= slideOffset;

            if (slideOffset == 3 * rowHeight) messageSlideStart = System.currentTimeMillis();

            if (bottomY < screenHeight) slideOffset -= 2;

            // After 2000 ms, the offset is forced to -40 and the slide ends.
            if (System.currentTimeMillis() - messageSlideStart > 2000) slideOffset = -40;
            int textY;
            // The text row follows the slide and is not drawn once it is below the screen.
            if ((textY = bottomY + rowHeight - listLineHeight) >= screenHeight) {
                popClip(canvasGraphics, savedClip);
                return;
            }

            int colorIndex = messageOnRight ? 2 : 0;

            // blankText is shown in red. Every other message uses the default color.
            fontColors[colorIndex] = messageText == blankText ? -65536 : -9852928;

            drawChars(messageOnRight ? 2 : 0, messageText, 0, messageText.length, screenWidth - textX + (textX - messageWidth >> 1), textY);
            popClip(canvasGraphics, savedClip);
        }
    }

    private static void startSubtitle(boolean show) {
        showingTitle = show;
        subtitleStartTime = System.currentTimeMillis();
        if (show) {
            subtitleOffset = 3 * rowHeight;
            if (nextRequest && gameState != 9) subtitleText = gameState == 5 ? openBracket : new char[0];
            else
                switch (layoutMode) {
                    case 0:
                        subtitleText = checkMark;
                        break;
                    case 1:
                        subtitleText = new char[0];
                        break;
                    case 2:
                        if ((gameState == 2 ? savedGameState : gameState) == 6) subtitleText = new char[0];
                        else
                            subtitleText = downArrow;
                        break;
                    default:
                        subtitleText = openBracket;
                        break;
                }
            subtitleWidth = charsWidth(2, subtitleText, 0, subtitleText.length);
        } else
            subtitleForced = false;
    }

    private static void paintSubtitle() {
        // Same cooldown scheme as paintMessage: a suppressed frame delays the subtitle's return by
        // two paint calls.
        int savedCooldown = subtitleCooldown;
        subtitleCooldown = 2;
        if (phase == 100) return;
        // Flag 21 is consumed once and turns into subtitleForced, which lets the subtitle draw
        // while the battle is loaded. It is cleared only by startSubtitle(false).
        if (isFlagSet(21)) {
            subtitleForced = true;
            setFlag(21, false, false);
        }
        if (battleLoaded && !subtitleForced && (hidden || !busy)) return;
        if (subtitleText.length <= 0) return;
        if (!canDismiss && subtitleForced || !battleLoaded) {
            if (canDismiss || comboCount != 4) {
                subtitleCooldown = savedCooldown;
                if (savedCooldown > 0) {
                    subtitleCooldown--;
                    return;
                }
                int bottomY = screenHeight - rowHeight;
                int savedClip = pushClip(canvasGraphics);
                setBaseClip(canvasGraphics, 0, 0, screenWidth, screenHeight);

                if (subtitleOffset < 0) bottomY -= subtitleOffset;

                if (subtitleOffset == 3 * rowHeight) subtitleStartTime = System.currentTimeMillis();

                if (bottomY < screenHeight) subtitleOffset -= 2;

                if (System.currentTimeMillis() - subtitleStartTime > 2000) subtitleOffset = -40;
                int textY;
                if ((textY = bottomY + rowHeight - listLineHeight) >= screenHeight) {
                    popClip(canvasGraphics, savedClip);
                    return;
                }

                // The subtitle turns red only while the message is blankText and the subtitle was
                // not forced.
                fontColors[2] = messageText == blankText && !subtitleForced ? -65536 : -9852928;

                drawChars(2, subtitleText, 0, subtitleText.length, 3, textY);
                popClip(canvasGraphics, savedClip);
            }
        }
    }

    private static void drawScrollBar(Graphics graphics, boolean hasUp, boolean hasDown, int pct, int pos, boolean rightSide, boolean forced) {
        int inset = rightSide ? 0 : bottomMargin - 2;
        int topPad = rightSide ? 4 : 3;
        int trackLength;
        // The track is the panel height less the inset and twice the combined top padding, gap and
        // arrow line. Long tracks lose one more line. For example, 200 - 10 - 2 * (3 + 3 + 14) =
        // 150, which is over 80, so the track is 136.
        if ((trackLength = panelHeight - inset - (topPad + 3 + listLineHeight << 1)) > 80) trackLength -= listLineHeight;
        int thumbLength;
        // The thumb length is the visible percentage of the track, capped at 120 px. Its position
        // scales pos over the track space the thumb leaves free.
        if ((thumbLength = pct * trackLength / 100) > 120) thumbLength = 120;
        int thumbY = pos * (trackLength - thumbLength) / 100 + inset + topPad + listLineHeight + 3;
        setBaseClip(graphics, 0, 0, screenWidth, screenHeight);

        fontColors[0] = rightSide ? -13312 : -9852928;

        if (hasUp)
            drawChars(2, upArrow, 0, 1, panelX + panelWidth - 18 + (18 - charWidth(2, upArrow[0], false) >> 1), panelY + inset + topPad);
        // On the right-side variant, `forced` draws the alternate glyph in place of a missing down
        // arrow.
        if (!rightSide && hasDown || rightSide && (hasDown || !hasDown && forced))
            drawChars(2, hasDown ? downArrow : altArrow, 0, 1, panelX + panelWidth - 18 + (18 - charWidth(2, hasDown ? downArrow[0] : altArrow[0], false) >> 1), panelY + inset + topPad + trackLength + 6 + listLineHeight);
        // The thumb is drawn only when it is longer than 3 px, shorter than the track, not
        // covering everything, and bit 0x8000000 of layoutFlags is clear.
        if (thumbLength > 3 && pct < 100 && thumbLength < trackLength && (layoutFlags & 0x8000000) == 0) {
            int thumbX = panelX + panelWidth - 18 + 5;
            int thumbTop = panelY + inset + topPad + listLineHeight + 3;
            graphics.setColor(-14934265);
            graphics.fillRect(thumbX - 1, thumbTop - 1, 9, trackLength + 2);
            setBaseClip(graphics, 0, 0, screenWidth, screenHeight);

            graphics.setColor(rightSide ? -13312 : -9852928);
            graphics.fillRect(thumbX, panelY + thumbY, 7, thumbLength);
        }
    }

    private static boolean updateTitleScroll() {
        if (labels == null || labels.length == 0) return false;
        int colorSlot = labelY[13];
        fontColors[colorSlot] = glowHue;
        // Reserves 32 px of margin on each side of the label width held in labelY[5].
        int width = labelY[5] + 32;
        width += 32;

        boolean clipped = false;

        // A title wider than the panel, or one still flagged as centered, is clamped to the panel
        // width and scrolled back and forth with 20-frame pauses. Centering is dropped once
        // scrolling starts. The method returns true only in this case.
        if (width > panelWidth || isCentered) {
            width = panelWidth;
            int limit = panelWidth - 32;
            clipped = true;
            if ((titleScrollDirection == -1 && limit - scrollPos < labelY[5]) || (titleScrollDirection == 1 && scrollPos < 0)) {
                isCentered = false;
                if (titlePause == 0) scrollPos += titleScrollDirection;
                else
                    titlePause--;
            } else {
                titleScrollDirection = -titleScrollDirection;
                titlePause = 20;
            }
        }
        Graphics gfx;
        fillPanel(gfx = canvasGraphics, 1, 12, panelX, panelY - bottomMargin, width, bottomMargin);
        int savedClip = pushClip(gfx);
        setBaseClip(gfx, panelX + 16, panelY - bottomMargin + 2, width - 32, titleHeight);
        drawWrappedText(panelX + scrollPos + (isCentered ? panelWidth >> 1 : 16), panelY - bottomMargin + 2, 16711935, isCentered ? 9 : 0, labels, labelY, cellSizes);
        popClip(gfx, savedClip);
        return clipped;
    }

    private static void paintMenu() {
        char[] labelChars = getText(114);
        int plainMode = layoutMode == 1 && panelText != null && panelText.length > 3 && labelChars[0] == panelText[0] && labelChars[1] == panelText[1] && labelChars[2] == panelText[2]
                ? 1
                : 0;
        Graphics gfx;
        setBaseClip(gfx = canvasGraphics, 0, 0, screenWidth, screenHeight);
        if (confirmMode && plainMode == 0) paintLayout(gfx);
        if (plainMode != 0) {
            gfx.setColor(-16777216);
            gfx.fillRect(0, 0, screenWidth, screenHeight);
        }
        int noLabel = labels != null && labels.length != 0 ? 0 : 1;
        int noTitle = !updateTitleScroll() ? 1 : 0;
        // Bit 1 marks a label above the panel and bit 2 marks a clipped title, so the panel omits
        // its top border only when both hold.
        if (plainMode == 0)
            fillPanel(gfx, 0, (noLabel != 0 ? 0 : 1) | (noTitle != 0 ? 0 : 2), panelX, panelY, panelWidth, panelHeight);
        fontColors[0] = plainMode != 0 ? -1 : -13312;
        drawWrappedText(panelX + 16, plainMode != 0 ? screenHeight >> 1 : panelY + 3, 16711935, (layoutMode == 1 ? 1 : 0) | (plainMode != 0 ? 32 : 0), panelText, charWidths, menuCharWidths);

        if (labels == null) bottomMargin = 0;
        // charWidths[3] != 0 enables the up arrow, and charWidths[3] + charWidths[2] !=
        // charWidths[0] enables the down arrow. The thumb shows the current page out of pageCount.
        drawScrollBar(gfx, charWidths[3] != 0, charWidths[3] + charWidths[2] != charWidths[0], pageCount > 1 ? 100 / pageCount : 100, pageCount > 1 ? 100 * pageIndex / (pageCount - 1) : 0, true,
                layoutFlags != 3);
        if (plainMode == 0) {
            paintSubtitle();
            paintMessage();
        }
    }

    private static void fillPanel(Graphics graphics, int mode, int flags, int x, int y, int width, int height) {
        fillPanelFramed(graphics, mode, flags, x, y, width, height, false);
    }

    private static void fillPanelFramed(Graphics graphics, int mode, int flags, int x, int y, int width, int height, boolean noBorder) {
        // The caller's clip is saved and restored, so the panel leaves the clip unchanged.
        int savedClip = pushClip(graphics);
        // Mode 0 fills with the panel color and draws a black border. Any other mode fills black
        // with no border.
        if (mode == 0) graphics.setColor(3159583);
        else
            graphics.setColor(0);
        setBaseClip(graphics, x, y, width, height);
        graphics.fillRect(x, y, width, height);
        if (mode == 0 && !noBorder) {
            graphics.setColor(0);
            // Each flag bit marks a corner (1 top-left, 2 top-right, 4 bottom-left, 8
            // bottom-right), and an edge is left out only when both of its corners are set. For
            // example, 12 drops the bottom edge, 13 drops the bottom and left edges, and 3 drops
            // the top edge.
            if ((flags & 1) == 0 || (flags & 2) == 0) graphics.drawLine(x, y, x + width - 1, y);
            if ((flags & 4) == 0 || (flags & 8) == 0) graphics.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
            if ((flags & 1) == 0 || (flags & 4) == 0) graphics.drawLine(x, y, x, y + height - 1);
            if ((flags & 2) == 0 || (flags & 8) == 0) graphics.drawLine(x + width - 1, y, x + width - 1, y + height - 1);
        }
        popClip(graphics, savedClip);
    }

    private static int menuRow;
    private static int animStepX;
    private static int[] paletteColors = { 1579319, 1966636, 1054222, 4857090 };
    private static boolean[] unitFlags = new boolean[50];
    private static int[] layerOrder;
    private static boolean[] visibleFlags;
    private static int keyState;
    private static int loopCount;
    private static int[] unitValues = new int[50];
    private static boolean[] unitMarked = new boolean[50];
    private static boolean[] unitVisible = new boolean[50];
    private static int[][] groupLists = new int[4][];
    private static int messageCount;
    private static int[] laneTargets = new int[4];
    private static int pendingScreen = -1;
    private static boolean inputLocked = false;
    private static int queueHead = -1;
    private static int queueTail = 0;
    private static int commandCursor = 0;
    private static char[] inputChars;
    private static int viewMode;
    private static int waitTicks;
    private static int lastSelection = -1;
    private static int hoverIndex = -1;
    private static int dragIndex = -1;
    private static int touchX = 0;
    private static int touchY = 0;
    private static int scoreValue = 0;
    private static int bonusValue = 0;
    private static int soundIndex = -1;
    private static boolean achievementShown = false;
    private static boolean menuOpen;
    private static int maxRange = 1224;
    private static int speedLevel = 4;
    private static byte[] configData;
    private static boolean[] unlockedFlags = new boolean[373];
    private static short mapLayers;
    private static byte[][] tileLayers;
    private static byte[] statsData;
    private static Image overlayImage = null;
    private static int actionPending = -1;
    private static int flagsA = 0;
    private static int flagsB = 0;
    private static int flagsC = 0;
    private static int draws = 0;
    private static int flagsE = 0;
    private static boolean pendingFlag = false;
    private static long totalPlaytime;
    private static boolean backToTitlePending = false;
    private static int[] statusMap = { -1, 1, 1, 3, 4, 5, 6, 6, -1, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9,
            9, 9, 9, 9, 9, 9, 31, -1, -1, 34, 35, 37, 37, 38, 39, -1, -1, -1, -1 };
    private static int defaultYesText = 151;
    private static int defaultNoText = 140;
    private static boolean showMessages = true;
    private static byte[] functionBytes;
    private static short[] opArgs;
    private static boolean clearFirst;
    private static String[] textTable;
    private static int runningSlot;
    private static boolean yieldRequested;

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
        for (int i = argCount - 1; i >= 0; i--) {
            opArgs[i] = operandStacks[runningSlot][stackTops[runningSlot]--];
        }
        // Taken before the switch because blocking opcodes run frames and other slots, which can
        // leave a different slot active when the switch ends.
        int prevSlot = runningSlot;
        switch (opcode) {
            case 0:
                onGameEvent(opArgs[0], opArgs[1], opArgs[2]);
                break;
            case 1:
                result = takeNewAchievement();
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
                result = allocObject(-1, templateTable[opArgs[0]], 0, 0);
                // In state 2 the effective state is savedGameState; on the map state 6 a new entity is
                // placed on the current layer.
                if ((gameState == 2 ? savedGameState : gameState) == 6) {
                    configureEntity(result, currentLayer, false, -1, -1, true);
                } else {
                    configureEntity(result, -1, false, -1, -1, false);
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
                    applyEntityAnimation(opArgs[0]);
                }
                break;
            case 12:
                if (setStat(opArgs[0], 5, opArgs[1])) {
                    applyEntityAnimation(opArgs[0]);
                }
                break;
            case 13: {
                int oldBits = getStat(opArgs[0], 2);
                // Sets or clears bit 0x10 of stat 2. A refresh happens only when the bit actually
                // changed and stat 5 is 7.
                int newVal = isNonZero(opArgs[1]) ? oldBits | 0x10 : oldBits & ~0x10;
                if (oldBits != newVal) {
                    setStat(opArgs[0], 2, newVal);
                    if (getStat(opArgs[0], 5) == 7) {
                        applyEntityAnimation(opArgs[0]);
                    }
                }
                break;
            }
            case 14: {
                // Bit 0x400 of stat 2; the entity is refreshed only when it changed.
                int oldBits = getStat(opArgs[0], 2);
                int newVal;
                if (isNonZero(opArgs[1])) {
                    newVal = oldBits | 0x400;
                } else {
                    newVal = oldBits & ~0x400;
                }
                if (oldBits != newVal) {
                    setStat(opArgs[0], 2, newVal);
                    applyEntityAnimation(opArgs[0]);
                }
                break;
            }
            case 15: {
                int oldBits = getStat(opArgs[0], 2);
                int newVal;
                if (isNonZero(opArgs[1])) {
                    newVal = oldBits | 0x4;
                } else {
                    newVal = oldBits & ~0x4;
                }
                // Bit 0x4 is written even when unchanged, and no refresh follows.
                setStat(opArgs[0], 2, newVal);
                break;
            }
            case 16: {
                int oldBits = getStat(opArgs[0], 2);
                // 1 sets 0x80, 2 sets 0x100, and any other value clears both; the two bits are
                // never set together.
                int newVal = opArgs[1] == 1 ? oldBits | 0x80 : oldBits & ~0x80;
                int newVal2 = opArgs[1] == 2 ? newVal | 0x100 : newVal & ~0x100;
                if (oldBits != newVal2) {
                    setStat(opArgs[0], 2, newVal2);
                }
                break;
            }
            case 17:
                result = distanceBetween(opArgs[0], opArgs[1]);
                break;
            case 18:
                setCellPosition(opArgs[0], opArgs[1], opArgs[2]);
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
                result = randomInt(opArgs[0]);
                break;
            case 26: {
                int dx = opArgs[2] - opArgs[0];
                int dy = opArgs[3] - opArgs[1];
                // Squared distance; for example (0,0) to (3,4) gives 25 before ceilPow2.
                result = isqrt(dx * dx + dy * dy);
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
                    if ((gameState == 2 ? savedGameState : gameState) == 7) {
                        noOp();
                    }
                    presentFrame();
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
                    advanceAllAnimations(stepMs);
                } while ((duration <= 100 || !isFlagSet(8))
                        && (elapsedMs = (int) (System.currentTimeMillis() - startMs)) < duration);
                restoreSlotState(claimed);
                result = (int) (System.currentTimeMillis() - startMs);
                elapsedUnits = -1L;
                // The play-time totals grow by the requested duration, not the measured one that
                // is returned.
                if (duration > 0) {
                    elapsedMillis += duration;
                    sessionPlayMillis += duration;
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
            case 36:
                appendNumber(opArgs[0], isNonZero(opArgs[1]));
                break;
            case 37:
                replaceWithPaddedNumber(opArgs[0], opArgs[1], 0);
                break;
            case 38:
                replaceWithText(opArgs[0], opArgs[1]);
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
                    menuCharWidths = cellSizes;
                    showPrompt(-2, -1, 0x20000);
                } else {
                    char[] chars = parseColorCodes(getText(opArgs[2]), -13312);
                    menuCharWidths = cellSizes;
                    showDialog(chars, -1, 0x20000);
                }
                restoreSlotState(claimed);
                break;
            }
            case 42: {
                int claimed = claimCurrentSlot();
                setMessage(opArgs[0], opArgs[1], false);
                confirmMode = false;
                char[] chars = parseColorCodes(getText(opArgs[2]), -13312);
                menuCharWidths = cellSizes;
                showDialog(chars, -1, 134217728);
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
                char[] chars = parseColorCodes(getText(opArgs[1]), -13312);
                menuCharWidths = cellSizes;
                // A negative width or height falls back to 151 x 140. The result is true when
                // countWrapLines returns 0.
                result = maskFromFlag(showMenu(chars, opArgs[2] >= 0 ? opArgs[2] : defaultYesText,
                        opArgs[3] >= 0 ? opArgs[3] : defaultNoText) == 0);
                restoreSlotState(claimed);
                break;
            }
            case 45:
                setPhase(-1);
                startCredits(true);
                break;
            case 46:
                stopCredits();
                break;
            case 47:
                result = maskFromFlag(!creditsRunning);
                break;
            case 48:
                frameRate = opArgs[0];
                loadTitleScene();
                setPhase(opArgs[0]);
                break;
            case 49:
                result = maskFromFlag(phaseDone);
                break;
            case 50:
                result = chosenLanguage;
                break;
            case 51:
                loadLanguage();
                break;
            case 52:
                setLanguage(opArgs[0]);
                break;
            case 53:
                result = languageCount;
                break;
            case 54:
                loadTextTable();
                break;
            case 55:
                initTextList(opArgs[0]);
                break;
            case 56:
                switch (opArgs[0]) {
                    case 45:
                        setItemColor(opArgs[0], -11506597);
                        break;
                    case 124:
                        setItemColor(opArgs[0], -65536);
                        break;
                }
                break;
            case 57:
                panelText = parseColorCodes(getText(opArgs[0]), -16731968);
                // Falls back to the same default color that was passed to parseColorTags.
                colorIndex = cellSizes == null ? -16731968 : cellSizes[1];
                showMessage(panelText);
                break;
            case 59:
                // In state 9, text id 123 is replaced by a fixed literal label.
                addItem(opArgs[0], gameState == 9 && opArgs[1] == 123 ? "返回主菜单".toCharArray() : getText(opArgs[1]),
                        isNonZero(opArgs[3]));
                break;
            case 60:
                addItem(opArgs[0], getText(opArgs[1]), isNonZero(opArgs[3]), opArgs[4], isNonZero(opArgs[5]));
                break;
            case 61:
                addItem(opArgs[0], getText(opArgs[1]), opArgs[3], opArgs[4], opArgs[5], opArgs[6], isNonZero(opArgs[7]), isNonZero(opArgs[8]));
                break;
            case 62:
                addItem(opArgs[0], getText(opArgs[1]), opArgs[3], isNonZero(opArgs[4]));
                break;
            case 63: {
                int claimed = claimCurrentSlot();
                result = runMenu(opArgs[0]);
                restoreSlotState(claimed);
                break;
            }
            case 64: {
                int claimed = claimCurrentSlot();
                result = runTextEntry(getText(opArgs[0]));
                restoreSlotState(claimed);
                break;
            }
            case 66:
                setItemEnabled(opArgs[0], isNonZero(opArgs[1]));
                break;
            case 68:
                result = exitAction;
                // Returns the previous exit key while setting the new one.
                exitAction = opArgs[0];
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
                result = maskFromFlag(hasRecord("stats"));
                break;
            case 75:
                showStats();
                break;
            case 76:
                resetText(opArgs[0]);
                break;
            case 77:
                fillPlaceholder(opArgs[0], opArgs[1], opArgs[2]);
                break;
            case 78:
                showTextBanner(opArgs[0], opArgs[1]);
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
                // Keeps waiting until the deadline passes and bannerFirstPass is clear. Suspension
                // cancels both, so the loop ends on its next check.
                while (autoEndTime > 0L && (System.currentTimeMillis() < autoEndTime || bannerFirstPass)) {
                    if (inGameMenuRequested) {
                        autoEndTime = -1L;
                        bannerFirstPass = false;
                    }
                    presentFrame();
                    throttle(50);
                    advanceAllAnimations(50);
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
                sessionPlayMillis += elapsedMs;
                markFrameStart();
                break;
            }
            case 82: {
                int soundId;
                // Ids 0..43 go through statusMap, where -1 means no sound. Ids outside that range
                // are used as they are, and negatives are skipped.
                if ((soundId = opArgs[0]) >= 0 && soundId < 44) {
                    soundId = statusMap[soundId];
                }
                if (soundId >= 0) {
                    playSound(soundId);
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
                if (currentLayer == 0 && focusEntity >= 0 && (getStat(focusEntity, 13) & 4) == 0) {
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
                result = maskFromFlag(hasRecord("save"));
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
                totalHits = 0;
                continueOnlyRuns = 0;
                altKeyRuns = 0;
                specialKeyRuns = 0;
                runEndQualifies = false;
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
                releaseTileImages();
                startTransition(0, false, false);
                setDimmed(false);
                startMessage(false);
                startSubtitle(false);
                exitAction = -999;
                // The map and battle states would go on painting and stepping the level tables
                // release() has just freed; the idle state 999 holds until entry 22 sets the next.
                requestGameState(999, true);
                backToTitlePending = true;
                break;
            }
            case 102:
                result = maskFromFlag(hasRecord("config"));
                break;
            case 103: {
                // Trigger tables hold flat pairs. Appending grows the table by two entries and
                // keeps the length even, which opcode 104 relies on.
                int len = triggerTables[opArgs[0]].length;
                short[] arr = resizeShorts(triggerTables[opArgs[0]], len + 2);
                triggerTables[opArgs[0]] = arr;
                arr[len] = opArgs[1];
                arr[len + 1] = opArgs[2];
                triggerTables[opArgs[0]] = arr;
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
                        triggerTables[opArgs[0]] = resizeShorts(arr, len - 2);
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
                queueOrSpawn(opArgs[0], false, runningSlot, false);
                break;
            case 107:
                result = runningSlot;
                break;
            case 109: {
                short slot = opArgs[0];
                // Slot commands act only on slots with bit 1 set; other slots are ignored.
                if ((slotFlags[slot] & 1) != 0) {
                    switch (opArgs[1]) {
                        case 0:
                            // Clearing bit 2 and setting bit 4; a change to the running slot is
                            // flagged through yieldRequested.
                            slotFlags[slot] &= ~2;
                            slotFlags[slot] |= 4;
                            if (slot == runningSlot) {
                                yieldRequested = true;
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
                            stackPointers[slot] = -1;
                            stackTops[slot] = -1;
                            programCounters[slot] = -1;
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
                yieldRequested = true;
                break;
            case 111:
                slotCounters[runningSlot] = opArgs[0];
                // Clearing 0xfa keeps bits 1 and 4 and drops the old wait kind and bit 2; the new
                // kind goes into bits 3-7.
                slotFlags[runningSlot] &= ~0xfa;
                slotFlags[runningSlot] |= 8;
                yieldRequested = true;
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
                    slotCounters[runningSlot] = opArgs[1];
                    slotFlags[runningSlot] &= ~0xfa;
                    // The kind is shifted into bits 3 and up; for example kind 2 gives 0x10. Kind
                    // 3 is refused while canDismiss is false.
                    slotFlags[runningSlot] |= opArgs[0] << 3;
                    yieldRequested = true;
                }
                break;
            }
            case 113:
                popFrame(opArgs[0], opArgs[1]);
                break;
            case 114:
                slotVariables[opArgs[0]][opArgs[1]] = opArgs[2];
                break;
            case 115:
                startTransition(opArgs[0], isNonZero(opArgs[1]), isNonZero(opArgs[2]));
                break;
            case 116:
                result = maskFromFlag(setDimmed(isNonZero(opArgs[0])));
                break;
            case 117:
                setZoomEntity(opArgs[0]);
                break;
            case 118:
                setZoomPercent(opArgs[0]);
                break;
            case 119:
                result = maskFromFlag(hopStepY != 0 && !tweenDone[3]);
                break;
            case 120:
                startFade(opArgs[0], opArgs[1], opArgs[2], isNonZero(opArgs[3]));
                break;
            case 121:
                clearFade();
                break;
            case 122:
                result = maskFromFlag(currentSoundId >= 0);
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
                short mapId = opArgs[0];
                // Only in map state 6. Progress goes 5, then 95 after loading; short pauses follow
                // 95 and 100 before the phase is cleared.
                if (gameState == 6) {
                    setPhase(100);
                    setProgress(5);
                    rebuildLevel(mapId);
                    loadMap(mapId);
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
                result = mapWidthInTiles;
                break;
            case 131:
                result = mapHeightInTiles;
                break;
            case 132: {
                moveToLayer(opArgs[0], opArgs[1]);
                break;
            }
            case 133:
                removeObject(opArgs[0]);
                break;
            case 134:
                markCollected(opArgs[0]);
                break;
            case 135:
                storeItemPositions();
                break;
            case 136:
                result = (gameState == 2 ? savedGameState : gameState) == 6 ? maskFromFlag(isOnScreen(opArgs[0]))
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
                clearBusyFlags(opArgs[0], opArgs[1]);
                break;
            case 141:
                switch (opArgs[0]) {
                    case 0:
                        // 0 = top, 1 = right, 2 = bottom, 3 = left, as inclusive world coordinates
                        // of the view. Any other value returns 0.
                        result = viewY + mapTop;
                        break;
                    case 1:
                        result = viewX + mapLeft + screenWidth - 1;
                        break;
                    case 2:
                        result = viewY + mapTop + screenHeight - 1;
                        break;
                    case 3:
                        result = viewX + mapLeft;
                        break;
                }
                break;
            case 142:
                setFocus(opArgs[0]);
                break;
            case 143:
                resetMeter(opArgs[0], opArgs[1]);
                break;
            case 144:
                result = adjustMeter(opArgs[0]);
                break;
            case 145:
                cameraLeadOverride = opArgs[0];
                break;
            case 146:
                cameraLeadOverride = 64764;
                break;
            case 147:
                autoWalkForward = isNonZero(opArgs[0]);
                break;
            case 148:
                result = cameraLeadForFacing(opArgs[0]);
                break;
            case 149:
                if (gameState == 6 && focusEntity < 0) {
                    centerCameraOn(opArgs[0], true, opArgs[1]);
                }
                break;
            case 150:
                if (gameState == 6) {
                    // True when the collision bits lack 0x80; outside state 6 the result is always
                    // 0.
                    result = maskFromFlag((hits(opArgs[0], opArgs[1], opArgs[2],
                            isNonZero(opArgs[3]), isNonZero(opArgs[4]), false) & 0x80) == 0);
                } else {
                    result = 0;
                }
                break;
            case 151:
                unlockHeroControl();
                break;
            case 152:
                lockHeroControl();
                break;
            case 153:
                result = allocateSlot(opArgs[0], runningSlot, opArgs[1], opArgs[2], opArgs[3]);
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
                startScrollEffect(opArgs[0], opArgs[1], opArgs[2], opArgs[3]);
                break;
            case 158:
                stopScrollEffect();
                break;
            case 159:
                setScrollFlag(opArgs[0], isNonZero(opArgs[1]));
                break;
            case 160:
                spawnRay(opArgs[0], opArgs[1], opArgs[2], opArgs[3], opArgs[4], opArgs[5], opArgs[6], opArgs[7]);
                break;
            case 161:
                spawnRingObject(opArgs[0], opArgs[1], opArgs[2], opArgs[3], opArgs[4], opArgs[5]);
                break;
            case 162:
                removeRingObjectsOfType(opArgs[0]);
                break;
            case 163:
                rebuildUnitList();
                break;
            case 164:
                result = findUnit(opArgs[0], opArgs[1]);
                break;
            case 165:
                result = pickBestUnit();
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
                respawnCopies(opArgs[0]);
                break;
            case 171: {
                char[] chars;
                // A negative text id shows the bare number instead of formatted text.
                if (opArgs[0] >= 0) {
                    clearText();
                    appendText(opArgs[0], false);
                    replaceWithPaddedNumber(0, opArgs[1], 1);
                    chars = getText(-2);
                } else {
                    chars = Integer.toString(opArgs[1]).toCharArray();
                }
                // Opaque ARGB from three byte arguments; for example 255, 128, 0 gives 0xFFFF8000.
                addFloatingText(chars, 0, 0xff000000 | (opArgs[2] & 0xff) << 16 | (opArgs[3] & 0xff) << 8
                        | opArgs[4] & 0xff, opArgs[5], opArgs[6]);
                break;
            }
            case 172:
                setFacingInRegion(opArgs[0], opArgs[1], opArgs[2], opArgs[3], opArgs[4]);
                break;
            case 173:
                shiftSprites(opArgs[0], opArgs[1]);
                break;
            case 174:
                freezeMapMotion();
                break;
            case 175:
                unfreezeMapMotion();
                break;
            case 176:
                if ((gameState == 2 ? savedGameState : gameState) == 6) {
                    startShake(opArgs[0], opArgs[1], opArgs[2]);
                }
                break;
            case 177:
                result = maskFromFlag(
                        (gameState == 2 ? savedGameState : gameState) == 6 ? isShaking()
                                : false);
                break;
            case 178:
                result = getRawTile(opArgs[0], opArgs[1], opArgs[2]);
                break;
            case 179:
                result = setRawTile(opArgs[0], opArgs[1], opArgs[2], opArgs[3]);
                break;
            case 180:
                result = getTile(opArgs[0], opArgs[1], opArgs[2]);
                break;
            case 181:
                markTileRange(opArgs[0], opArgs[1]);
                break;
            case 182:
                markTilesInArea(opArgs[0], opArgs[1], opArgs[2], opArgs[3], opArgs[4], opArgs[5], opArgs[6]);
                break;
            case 183:
                setRemapArea(opArgs[0], opArgs[1], opArgs[2], opArgs[3], isNonZero(opArgs[4]));
                break;
            case 184:
                setTileRemap(opArgs[0], opArgs[1], opArgs[2]);
                break;
            case 186:
                result = entityIds[opArgs[0]];
                break;
            case 187:
                result = registerEntity(opArgs[0], isNonZero(opArgs[1]));
                break;
            case 188:
                setupBattleLanes(opArgs[0], opArgs[1]);
                break;
            case 189:
                result = maskFromFlag(tryPlaceSlot(opArgs[0], opArgs[1], opArgs[2]));
                break;
            case 190:
                // Packs two 16-bit values into one int, high half first; for example (3, 7) gives
                // 0x00030007. The entity index is taken relative to globalVariables[46] and must
                // land within the four entries of attackInfo.
                attackInfo[opArgs[0] - globalVariables[46]] = (opArgs[1] & 0xffff) << 16 | opArgs[2] & 0xffff;
                break;
            case 191:
                result = attackInfo[opArgs[0] - globalVariables[46]] >> 16 & 0xffff;
                break;
            case 192:
                result = attackInfo[opArgs[0] - globalVariables[46]] & 0xffff;
                break;
            case 193: {
                // Sorts the indices 0..globalVariables[48]-1, not the entities themselves, in
                // ascending stat order. Equal stats end up with the higher index first. Passes
                // repeat until one makes no swap.
                int[] order = new int[globalVariables[48]];
                for (int i = 0; i < order.length; i++) {
                    order[i] = i;
                }
                short stat = opArgs[0];
                int swapped;
                do {
                    swapped = 0;
                    for (int i = 1; i < order.length; i++) {
                        int prevStat = getStat(entityIds[order[i - 1]], stat);
                        int curStat = getStat(entityIds[order[i]], stat);
                        if (prevStat > curStat || prevStat == curStat && order[i - 1] < order[i]) {
                            int tmp = order[i];
                            order[i] = order[i - 1];
                            order[i - 1] = tmp;
                            if (i > 1) {
                                i--;
                            }
                            swapped = 1;
                        }
                    }
                } while (swapped != 0);
                // opArgs[1] is a rank in that order and must be below globalVariables[48].
                result = order[opArgs[1]];
                break;
            }
            case 194: {
                int swapped;
                do {
                    swapped = 0;
                    // Reorders entityIds in place within the block starting at
                    // globalVariables[46], by stat 10 descending. Equal stats go to the lower id
                    // first.
                    for (int i = 1; i < globalVariables[47]; i++) {
                        int pos = i + globalVariables[46];
                        int prevStat = getStat(entityIds[pos - 1], 10);
                        int curStat = getStat(entityIds[pos], 10);
                        if (prevStat < curStat || prevStat == curStat && entityIds[pos - 1] > entityIds[pos]) {
                            int tmp = entityIds[pos];
                            entityIds[pos] = entityIds[pos - 1];
                            entityIds[pos - 1] = tmp;
                            if (i > 1) {
                                i--;
                            }
                            swapped = 1;
                        }
                    }
                } while (swapped != 0);
                break;
            }
            case 195:
                // 65535 is returned unless the rule flag is 1 and the slot is outside group 1.
                // Otherwise the last opposing entity at the same position decides, by whether its
                // stat 5 equals 5.
                result = 65535;
                if (globalVariables[56] == 1) {
                    short slot = opArgs[0];
                    // slotPlacements packs group << 8 | position, and -1 means an empty cell.
                    int group = slotPlacements[slot] >> 8;
                    int pos = slotPlacements[slot] & 0xff;
                    if (group != 1) {
                        for (int i = 0; i < globalVariables[46]; i++) {
                            if (slotPlacements[i] != -1) {
                                int otherGroup = slotPlacements[i] >> 8;
                                if (pos == (slotPlacements[i] & 0xff) && group != otherGroup) {
                                    result = maskFromFlag(getStat(entityIds[i], 5) == 5);
                                }
                            }
                        }
                    }
                }
                break;
            case 196: {
                int base = opArgs[0] * 3;
                int startValue = getStat(entityIds[opArgs[0]], 11);
                // 32767 marks an unset amount. Either side being unset replaces the entry instead
                // of adding to it. Example: amount 10, add 5, stat 11 = 40 gives [15, 40, 55].
                if (opArgs[1] != 32767 && enemyQueue[base] != 32767) {
                    enemyQueue[base] += opArgs[1];
                    enemyQueue[base + 1] = startValue;
                    enemyQueue[base + 2] = startValue + enemyQueue[base];
                    break;
                }
                enemyQueue[base] = opArgs[1];
                enemyQueue[base + 1] = startValue;
                enemyQueue[base + 2] = startValue;
                break;
            }
            case 197:
                // enemyQueue holds three ints per entity: amount, start value and end value, where
                // end = start + amount.
                for (int i = 0; i < enemyQueue.length; i += 3) {
                    if (enemyQueue[i] != 0 && enemyQueue[i] != 32767) {
                        // Integer scaling by opArgs[0]/opArgs[1]; for example 15 * 2 / 3 = 10,
                        // giving end = start + 10. Zero and unset entries are skipped. A zero
                        // divisor throws ArithmeticException.
                        int scaled = enemyQueue[i] * opArgs[0] / opArgs[1];
                        enemyQueue[i + 2] = enemyQueue[i + 1] + scaled;
                        enemyQueue[i] = scaled;
                    }
                }
                break;
            case 198: {
                loadStats();
                short[] arr;
                short level = (arr = objectData[opArgs[0]])[14];
                // Each level row in unitTypePercents is five unsigned percentages: hp, mp, speed,
                // range and attack. arr[1] must be at least 13 to give a non-negative offset.
                int percentIndex = (arr[1] - 13) * 5;
                // Current and maximum HP both start at the scaled value; for example base 200 at
                // 150% gives 300.
                arr[12] = arr[13] = (short) (baseHp[level] * (unitTypePercents[percentIndex] & 0xff) / 100);
                percentIndex++;
                // MP is scaled, then multiplied by 100, so the result must still fit in a short.
                arr[20] = (short) (baseMp[level] * (unitTypePercents[percentIndex] & 0xff) / 100 * 100);
                percentIndex++;
                arr[16] = (short) (baseSpeed[level] * (unitTypePercents[percentIndex] & 0xff) / 100);
                percentIndex++;
                arr[17] = (short) (baseRange[level] * (unitTypePercents[percentIndex] & 0xff) / 100);
                percentIndex++;
                arr[11] = (short) (baseAttack[level] * (unitTypePercents[percentIndex] & 0xff) / 100);
                // The highest level gets 32767 as its next threshold.
                arr[18] = level < nextLevelExp.length - 1 ? nextLevelExp[level + 1] : 32767;
                break;
            }
            case 199: {
                int claimed = claimCurrentSlot();
                result = chooseAreaTargets(opArgs[0], opArgs[1]);
                restoreSlotState(claimed);
                break;
            }
            case 200: {
                int claimed = claimCurrentSlot();
                result = selectTarget(opArgs[0], isNonZero(opArgs[1]));
                restoreSlotState(claimed);
                break;
            }
            case 201:
                queueHead = 0;
                queueTail = 0;
                // Resets the command queue to 40 entries and clears stat 8 for the first
                // globalVariables[48] entities.
                commandQueue = new short[40][];
                commandCount = 0;
                panY = 0;
                panX = 0;
                shakeOffsets = new byte[24];
                for (int i = 0; i < globalVariables[48]; i++) {
                    setStat(entityIds[i], 8, 0);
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
                    result = 1224 - laneOffsets[slotPlacements[opArgs[0]] & 0xff];
                } else {
                    result = 3302;
                }
                break;
        }
        // The result is written with the issuing slot made active for the store, then whichever
        // slot is active now is put back.
        if ((flags & 0x80) != 0) {
            int curSlot = runningSlot;
            runningSlot = prevSlot;
            pushOperand(result);
            runningSlot = curSlot;
        }
    }

	private static short[] slotShorts;
	private static int mapFreezeDepth, resY, verFlip;
	private static int focusEntity, heroLockDepth;
	private static short[] sequenceData;
	private static int groupIndex;

	private static boolean started = false;
	
	private static int bannerWidth, bannerLeft, bannerScrollStep;
	private static int bannerScrollMax, bannerScrollMin;
	private static int targetSlot = -1;
	private static int sourceSlot = -1;
	private static boolean suspended;
	private static int tickLimit = 1224;
	private static short currentValue;
	private static short previousValue;
	private static short storedValue;
	private static byte[] rawBytes;

	private static int frameRate, languageCount, chosenLanguage;

	private static int screenWidth, screenHeight;

	private static boolean isEnabled(int kind) {
		switch (kind) {
		case 3:
			return !canDismiss;
		default:
			return false;
		}
	}

	private static void runScriptTick(int dt) {
		writeVariable(28, dt, false);
		writeVariable(29, readVariable(29) + 1, false);

		int oldLockDepth = heroLockDepth;
		try {
			updateSlots(-1, dt);
		} catch (Exception e) {
		}

		// Saves when this update dropped heroLockDepth from positive to zero.
		if (oldLockDepth > 0 && heroLockDepth == 0 && focusEntity >= 0) {
			saveGameState(-1, -1, -1);
		}

		if (resumeEntryPending) {
			if (gameState != 5 || creditsRunning) {
				queueOrSpawn(126, false, -1, false);
			}
			resumeEntryPending = false;
		}

		short pendingId;
		if (gameState == 5 && (pendingId = readVariable(95)) >= 0) {
			// Cleared before queueing so the same pending id is not started again; '_' is variable
			// 95.
			writeVariable('_', -1, false);
			queueOrSpawn(pendingId, false, -1, false);
		}
	}

	private static void loadImages(int mask) {
	    if ((mask & 1) != 0 && progressLit == null) {
	        progressLit = loadImage("/w.bin", 0, 0, 0);
	    }
	    if ((mask & 2) != 0 && progressEmpty == null) {
	        progressEmpty = loadImage("/w.bin", 1, 0, 0);
	    }
	    // Unlike bit 1, this reloads even when the image is already loaded.
	    if ((mask & 1024) != 0) {
	        progressLit = loadImage("/w.bin", 0, 0, 0);
	    }
	    if ((mask & 4) != 0) {
	        // A 2x2 image marks a plain black background; paintScene checks width 2 to fill black.
	        background = Image.createImage(2, 2);
	        Graphics g = background.getGraphics();
	        g.setColor(-16777216);
	        g.fillRect(0, 0, 2, 2);
	    }
	    // Bits 4, 512 and 256 all write background, so the last set bit in this order wins.
	    if ((mask & 512) != 0) {
	        background = loadImage("/w.bin", 3, 0, 0);
	    }
	    if ((mask & 256) != 0) {
	        background = loadImage("/w.bin", 4, 0, 0);
	    }
	    if ((mask & 16) != 0) {
	        cloudSprite = loadImage("/s.bin", 0, 0, 0);
	    }
	    if ((mask & 8) != 0) {
	        mainSprite = loadImage("/s.bin", 1, 0, 0);
	    }
	    if ((mask & 2048) != 0) {
	        if (chosenLanguage == -1 && languageCount > 1) {
	            bottomSprite = loadImage("/s.bin", 2, 0, 0);
	        } else {
	            bottomSprite = loadImage(String.valueOf(getLangEntry(0)), getLangFlag(0), 0, 0);
	        }
	    }
	    if ((mask & 32) != 0) {
	        groundFillImage = loadImage("/m2.bin", 3, 0, 0);
	        groundTopImage = loadImage("/m2.bin", 2, 0, 0);
	    }
	}

	private static int phase, phaseElapsed, phaseDuration;
	private static Image progressLit, progressEmpty, background;
	private static Image mainSprite, cloudSprite, bottomSprite;
	private static int mainX, mainY, mainHeight, bottomX, bottomHeight; 
	private static int cloudX, cloudY, cloudHeight, groundOffset = -1, groundY, panDistance, panRangeY, progress;

	private static void loadTitleScene() {
		switch (frameRate) {
		case 0:
			frameRate = 4;
			break;
		case 1:
			frameRate = 512;
			break;
		case 2:
			frameRate = 256;
			break;
		case 3:
		case 4:
		case 5:
			frameRate = 2072;
			// 0x838 loads the cloud, main and bottom sprites plus the tile images.
			frameRate = 0x818 | 0x20;
			break;
		}
		// frameRate now holds the image mask; a second call sees that value, so 4 falls into the
		// 3-5 case and becomes 0x838.
		loadImages(frameRate);
		if (mainSprite != null) {
			mainX = (maxDimension() - mainSprite.getWidth()) >> 1;
			mainY = (minDimension() - mainSprite.getHeight()) >> 1;
			mainHeight = mainSprite.getHeight();
		}
		if (bottomSprite != null) {
			bottomX = (maxDimension() - bottomSprite.getWidth()) >> 1;
			bottomHeight = bottomSprite.getHeight();
		}
		if (cloudSprite != null) {
			cloudX = (maxDimension() - cloudSprite.getWidth()) >> 1;
			cloudHeight = cloudSprite.getHeight();
			groundY = minDimension() - mainHeight;
		}
		// Phase -1 makes paintScene draw nothing until setPhase is called.
		phaseDone = true;
		phase = -1;
	}

	private static void startSound(int index, boolean hide, boolean untrack) {
		try {
			// Each sound index maps to slot index * 5; hide and untrack are not used and failures
			// are ignored.
			spawnSlot(index * 5, true, -1, true, false);
		} catch (Exception e) {
		}
	}
	private static void setPhase(int newPhase) {
		phase = newPhase;
		// Phase -1 resets progress so the next phase 100 starts from 0; entering 100 otherwise
		// keeps the earlier progress.
		if (newPhase == -1) {
			progress = -1;
		}
		phaseDone = false;

		lastTickTime = System.currentTimeMillis();
		phaseElapsed = 0;
		switch (phase) {
		case 0:
		case 1:
		case 2:
			phaseDuration = phase == 0 ? 300 : 2000;
			break;
		case 3:
			panDistance = groundY;
			panRangeY = minDimension() - groundY;
			cloudY = -cloudHeight;
			mainY = minDimension();
			phaseDuration = 800;
			break;
		case 4:
			cloudY = groundY - cloudHeight;
			mainY = groundY;
			phaseDuration = 1000;
			break;
		case 5:
			cloudY = -cloudHeight;
			mainY = 0;
			phaseDuration = 1000;
			break;
		case 6:
			phaseDuration = 1000;
			break;
		case 100:
			if (progress == -1) {
				progress = 0;
			}
			break;
		}
	}

	private static void addProgress(int delta) {
		setProgress(progress + delta);
	}

	private static void setProgress(int value) {
		if (phase != 100) {
			return;
		}
		// Only values above 100 mark the phase done; exactly 100 does not.
		if (value > 100) {
			phaseDone = true;
			value = 100;
		}
		// Progress only rises, and a redraw happens only when it does.
		if (value > progress) {
			progress = value;
			presentFrame();
		}
	}

	private static void paintScene(Graphics graphics) {
		if (phase == -1) {
			return;
		}
		setBaseClip(graphics, 0, 0, screenWidth, screenHeight);
		switch (phase) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 5:
			if (background != null && background.getWidth() == 2) {
				graphics.setColor(-16777216);
			} else {
				graphics.setColor(-1);
			}
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			if (background != null) {
				graphics.drawImage(background, 
						(screenWidth - background.getWidth()) >> 1, 
						(screenHeight - background.getHeight()) >> 1, 
						0);
			}
			break;
		}
		switch (phase) {
		case 3:
			if (cloudY > 0) {
				graphics.setColor(-16777216);
				graphics.fillRect(0, 0, screenWidth, cloudY);
			}
			if (mainY + mainHeight < screenHeight) {
				graphics.setColor(-16777216);
				graphics.fillRect(0, mainY + mainHeight, screenWidth, screenHeight - (mainY + mainHeight));
			}
			graphics.drawImage(cloudSprite, cloudX, cloudY, 0);
			graphics.drawImage(mainSprite, mainX, mainY, 0);
			graphics.drawImage(bottomSprite, bottomX, mainY + mainHeight - bottomHeight, 0);
			break;
		case 4:
		case 5:
			graphics.setColor(-16777216);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			fillTiled(graphics, 0, mainY + mainHeight, screenWidth, 
					groundFillImage.getHeight(), groundTopImage);
			fillTiled(graphics, 0, mainY + mainHeight + groundTopImage.getHeight(), screenWidth, 
					screenHeight, groundFillImage);
			if (cloudSprite != null) {				
				graphics.drawImage(cloudSprite, cloudX, cloudY, 0);
			}
			if (mainSprite != null) {				
				graphics.drawImage(mainSprite, mainX, mainY, 0);
			}
			if (bottomSprite != null) {				
				graphics.drawImage(bottomSprite, bottomX, mainY + mainHeight - bottomHeight, 0);
			}
			break;
		case 6:
			graphics.setColor(-16777216);
			int barH;
			// Both bars grow with phaseElapsed: screen height 320 at 250 gives 80 each, so they
			// meet at 500.
			if ((barH = screenHeight * phaseElapsed / 1000) > 0) {
				graphics.fillRect(0, 0, screenWidth, barH);
				graphics.fillRect(0, screenHeight - barH, screenWidth, barH);
			}
			break;
		case 100:
			if (clearFirst) {
				graphics.setColor(-16777216);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
			}
			int tileW;
			// Example: tile width 12 gives gap 2; screen width 240 gives (200 + 2) / 14 = 14
			// columns; progress 50 lights (700 + 50) / 100 = 7 and the row starts at x = (240 -
			// 168 - 26) / 2 = 23.
			int gap = ((tileW = progressLit.getWidth()) + 5) / 6;
			int cols;
			if ((cols = ((screenWidth * 5) / 6 + gap) / 
					(tileW + gap)) <= 0) {
				cols = 1;
			}
			int litCount = (cols * progress + 50) / 100;
			
			int rowY = screenHeight - (2 * progressLit.getHeight());
			int col = 0, x = (screenWidth - (cols * tileW) - ((cols - 1) * gap)) / 2;
			while (col < cols) {
				graphics.drawImage((col < litCount) ? progressLit : progressEmpty,
						x, rowY, Graphics.TOP | Graphics.LEFT);
				col++;
				x += tileW + gap;
			}
			break;
		}
	}

	// Tiles the image over the area starting at x = 0; the left argument is not used.
	private static void fillTiled(Graphics graphics, int left, int top, int areaW, int areaH, Image tile) {
		int savedClip = pushClip(graphics);
		setBaseClip(graphics, 0, top, areaW, areaH);
		int tileW = tile.getWidth();
		int tileH = tile.getHeight();
		for (int tx = 0; tx < areaW; tx += tileW) {
			for (int ty = top; ty < top + areaH; ty += tileH) {
				clipToRect(graphics, tx, ty, 
						tx + tileW < areaW ? tileW : areaW - tx, 
								ty + tileH < top + areaH ? tileH : top + areaH - ty);
				graphics.drawImage(tile, tx, ty, 0);
			}
		}
		popClip(graphics, savedClip);
	}

	private static void paintLayout(Graphics graphics) {
		graphics.setColor(-16777216);
		graphics.fillRect(0, mainY, screenWidth, mainY + mainHeight);
		if (groundTopImage == null || groundFillImage == null) {
			loadImages(32);
		}
		if (mainSprite == null) {
			loadImages(8);
		}
		if (bottomSprite == null) {
			loadImages(2048);
		}
		fillTiled(graphics, 0, mainY + mainHeight, screenWidth, groundFillImage.getHeight(), groundTopImage);
		fillTiled(graphics, 0, mainY + mainHeight + groundTopImage.getHeight(), screenWidth, 
				screenHeight, groundFillImage);
		graphics.drawImage(mainSprite, mainX, mainY, 0);
		graphics.drawImage(bottomSprite, bottomX, mainY + mainHeight - bottomHeight, 0);
	}

	private static int getBandHeight() {
		if (groundOffset == -1) {
			if (groundTopImage == null || groundFillImage == null) {
				loadImages(32);
			}
			// -1 means not yet computed; a cursor image 20 high gives 5.
			groundOffset = groundTopImage.getHeight() >> 2;
		}
		return mainHeight + groundOffset;
	}

	private static short[][] spriteDefs;
	private static int[] frameIndexTable;
	private static byte[] frameData;
	private static int frameIndexBase, frameOffsetCount, frameDataCount;

	private static byte[][] spriteBytes;

	private static int[] frameOffsets;
	private static int frameOffsetBase, partOffsetCount, partDataCount;

	/**
	 * Reads one animation record into the first free spriteDefs slot: part count (unsigned byte),
	 * offset short, rate byte, count part bytes, frame count, count bytes per frame, count
	 * attribute bytes, count multipliers, then the shorts of each part. Returns the slot, or -1 if
	 * none is free or the read fails.
	 */
	private static int loadAnimation(DataInputStream stream, int flags) {
		int idx = -1;
		for (int k = 0; k < spriteDefs.length; k++) {
			if (spriteDefs[k] == null) {
				idx = k;
				break;
			}
		}
		if (idx >= 0) {
			try {
				short count = (short) (stream.readByte() & 0xff);
				short offset = stream.readShort();
				short rate = stream.readByte();
				byte[] partBytes = spriteBytes[idx] = new byte[count << 1];
				for (int k = 0; k < count; k++) {
					partBytes[k] = stream.readByte();
				}
				short frameCount = stream.readByte();
				short[] def;
				spriteDefs[idx] = def = new short[4];
				def[2] = count;
				def[1] = rate;
				def[0] = offset;
				def[3] = (short) flags;
				frameIndexTable[frameOffsetCount++] = frameCount;
				// frameIndexTable[frameIndexBase + idx] points just past the frame-count entry, so
				// reading that index minus one gives the frame count back, as initObject does.
				frameIndexTable[frameIndexBase + idx] = frameOffsetCount;
				for (int k = 0; k < frameCount; k++) {
					frameData[frameDataCount++] = (byte) count;
					frameIndexTable[frameOffsetCount++] = frameDataCount;
					for (int m = 0; m < count; m++) {
						frameData[frameDataCount++] = stream.readByte();
					}
				}
				for (int k = 0; k < count; k++) {
					partBytes[count + k] = stream.readByte();
				}
				byte[] mults = new byte[count];
				for (int k = 0; k < count; k++) {
					mults[k] = stream.readByte();
				}
				frameOffsets[partOffsetCount++] = count;
				frameOffsets[frameOffsetBase + idx] = partOffsetCount;
				for (int k = 0; k < count; k++) {
					byte attr;
					// Bits 1-2 of the attribute equal to 1 give 4 shorts per entry, else 5; bit 7
					// adds 2. Example: attribute 0x82 with multiplier 3 gives (4 + 2) * 3 = 18
					// shorts.
					int step = (((attr = partBytes[count + k]) >> 1) & 3) == 1 ? 4 : 5;
					if ((attr & 0x80) != 0) {
						step += 2;
					}
					int total = mults[k] * step;
					frameDataShorts[partDataCount++] = (short) total;
					frameOffsets[partOffsetCount++] = partDataCount;
					for (int q = 0; q < total; q++) {
						frameDataShorts[partDataCount++] = stream.readShort();
					}
				}
			} catch (Exception e) {
				// Only this slot is cleared; the shared table counters already advanced by this
				// record are not rewound.
				spriteDefs[idx] = null;
				spriteBytes[idx] = null;
				idx = -1;
			}
		}
		return idx;
	}
	private static short[][] animationSets;
	private static Image[] animationImages;

	private static int scaleFactor, loadedImageCount;
	private static int loadImageData(int index, Image image, DataInputStream stream) {
		// A negative index takes the first free slot; a given index overwrites that slot.
		if (index < 0) {
			for (int slot = 0; slot < animationSets.length; slot++) {
				if (animationSets[slot] == null) {
					index = slot;
					break;
				}
			}
		}
		if (index >= 0) {
			try {
				// The length byte counts groups of four shorts: 3 gives 12.
				int len = (stream.readByte() & 0xff) << 2;
				short[] data = animationSets[index] = new short[len];
				for (int k = 0; k < len; k++) {
					data[k] = stream.readShort();
				}
				animationImages[index] = image;
				// Counted only when the read succeeds.
				loadedImageCount++;
			} catch (Exception e) {
				animationImages[index] = null;
				animationSets[index] = null;
				index = -1;
			}
		}
		return index;
	}

	/**
	 * Takes the first null cell, growing the table by 4 when all are used. Example: src of length
	 * 3 gives 14 shorts with header 4, sprite index at 4, x at 8, y at 9.
	 */
	private static int allocObject(int spriteIdx, short[] src, int x, int y) {
		int slot = -1;
		for (int k = 0; k < objectData.length; k++) {
			if (objectData[k] == null) {
				slot = k;
				break;
			}
		}
		if (slot == -1) {
			short[][] cells;
			objectData = new short[(cells = objectData).length + 4][];
			System.arraycopy(cells, 0, objectData, 0, cells.length);
			slot = cells.length;
		}
		short[] obj;
		short base;
		if (src != null) {
			obj = objectData[slot] = new short[1 + src.length + 10];
			base = obj[0] = (short) (src.length + 1);
			System.arraycopy(src, 0, obj, 1, src.length);
		} else {
			obj = objectData[slot] = new short[1 + 10];
			base = obj[0] = 1;
		}
		obj[base + 1] *= scaleFactor;
		obj[base + 4] = (short) x;
		obj[base + 5] = (short) y;
		obj[base] = (short) spriteIdx;
		if (spriteIdx >= 0) {
			initObject(slot, spriteIdx);
		}
		return slot;
	}

	private static void freeObject(int slot) {
		objectData[slot] = null;
	}

	private static int getAttribute(int slot, int offset) {  
		return objectData[slot][objectData[slot][0] + offset];
	}

	private static boolean setAttribute(int slot, int pos, int value) {
		short old = objectData[slot][objectData[slot][0] + pos];
		objectData[slot][objectData[slot][0] + pos] = (short) value;
		if (value != old) {
			return true;
		}
		return false;
	}

	private static int getStat(int slot, int pos) {
		return objectData[slot][pos + 1];
	}

	private static boolean setStat(int slot, int pos, int value) {
		short old = objectData[slot][pos + 1];
		objectData[slot][pos + 1] = (short) value;
		if (value != old) {
			return true;
		}
		return false;
	}

	private static void initObject(int slot, int spriteIdx) {
		short[] prev = objectData[slot];
		short hdr = 1, px = 0, py = 0;
		if (prev != null) {            
			hdr = prev[0];            
			px = prev[hdr + 4];          
			py = prev[hdr + 5];           
		}
		short boneCount = 0;
		short[] sprite = null;
		byte[] boneBytes = null;
		if (spriteIdx >= 0) {
			sprite = spriteDefs[spriteIdx];
			boneBytes = spriteBytes[spriteIdx];
			boneCount = sprite[2];          
		}
		// Layout: header of hdr shorts, then 10 fixed fields from hdr (sprite index, scale, rate,
		// flags, x, y), then 9 shorts per bone: one value, two entries and six more.
		short[] obj = objectData[slot] = new short[hdr + 10 + boneCount * 9];
		// Keeps the header so the slot's stat region and hdr stay as they were; x and y are copied
		// back below.
		System.arraycopy(prev, 0, obj, 0, hdr);

		obj[hdr] = (short) spriteIdx;

		if (spriteIdx < 0) return;

		obj[hdr + 1] = (short) (sprite[0] * scaleFactor);

		obj[hdr + 2] = sprite[1];       

		obj[hdr + 4] = px;
		obj[hdr + 5] = py;
		// Bit 1 is always set; bit 2 only when the sprite has at least one frame.
		obj[hdr + 3] = (short) (1 | (frameIndexTable[frameIndexTable[frameIndexBase + spriteIdx] - 1] > 0 ? 2 : 0));

		short ptr = (short) (hdr + 10);
		for (int k = 0; k < boneCount; k++)
			obj[ptr++] = boneBytes[k];

		// two entries per bone; only the first one is set here
		for (int k = 0; k < boneCount; k++) {
			byte b = boneBytes[boneCount + k];
			obj[ptr] = (short) (0x7fff | ((b & 1) == 1 ? 0x8000 : 0));
			ptr += 2;
		}

		for (int k = 0; k < boneCount; k++) {
			obj[ptr++] = 0x7fff;
			obj[ptr++] = 0x7fff;
			obj[ptr++] = (short) 0x8000;
			obj[ptr++] = (short) 0x8000;
			obj[ptr++] = 0;
			obj[ptr++] = 0;
		}

		obj[hdr + 3] |= 8 | 64;
		updateAnimation(slot, 0);
		// Bit 4 is set and the sprite updated here only if advanceAnimation did not already set
		// it.
		if ((obj[hdr + 3] & 4) == 0) {
			obj[hdr + 3] |= 4;
			updateSprite(slot);
		}
	}

	private static void scaleObject(int slot, int scale) {
		short[] obj;
		short hdr = (obj = objectData[slot])[0];
		short spriteIdx;
		if ((spriteIdx = obj[hdr]) < 0) {
			return;
		}
		short[] sprite;
		int baseScale = (sprite = spriteDefs[spriteIdx])[0] * scaleFactor;

		// a negative scale is a percentage of the base scale
		if (scale < 0) {
			// Example: base scale 100 and scale -150 give 150.
			scale = baseScale * -scale / 100;
		}
		int currentScale = obj[hdr + 1];
		if (scale != currentScale) {
			obj[hdr + 1] = (short) scale;
			short boneCount = sprite[2];
			for (int k = 0; k < boneCount; k++) {
				int idx = hdr + 10 + boneCount + (k << 1) + 1;
				int wasPos = obj[idx] >= 0 ? 1 : 0;
				// Each entry moves from the current scale to the new one.
				obj[idx] = (short) (obj[idx] * scale / currentScale);
				// An entry that was non-negative and wrapped below zero in the short cast is held
				// at 0x7fff.
				if (wasPos != 0 && obj[hdr + 10 + boneCount + (k << 1) + 1] < 0) {
					obj[hdr + 10 + boneCount + (k << 1) + 1] = 0x7fff;
				}
			}
		}
	}

	private static void setHighlight(int slot) {
		short[] obj;
		if ((obj = objectData[slot]) == null || obj.length == 0) {
			return;
		}
		obj[obj[0] + 3] |= 0x10;
	}

	private static void setLocked(int slot, int ignored, boolean lock) {
		short[] obj;
		if ((obj = objectData[slot]) == null || obj.length == 0) {
			return;
		}
		// Only sets bit 0x20; the other two arguments have no effect.
		obj[obj[0] + 3] |= 0x20;
	}

	/**
	 * Must run before scaleFactor is replaced, since each value is divided by the old factor
	 * first. Integer division drops remainders: 7 with factor 2 and new factor 3 becomes 9.
	 */
	private static void rescaleAll(int newScale) {
		for (int slot = 0; slot < objectData.length; slot++) {
			short[] obj;
			if ((obj = objectData[slot]) == null || obj.length == 0) {
				continue;
			}
			short hdr = obj[0];
			obj[hdr + 1] /= scaleFactor;
			obj[hdr + 1] *= newScale;
			short spriteIdx;
			if ((spriteIdx = obj[hdr]) >= 0) {
				short boneCount = spriteDefs[spriteIdx][2];
				int ptr = hdr + 10 + boneCount;
				for (int k = 0; k < boneCount; k++) {
					obj[ptr + 1] /= scaleFactor;
					obj[ptr + 1] *= newScale;
					ptr += 2;
				}
			}
		}
		scaleFactor = newScale;
	}



    // Advances the animation of every layer of a cell by the elapsed time and recomputes its bounds.
    private static void updateAnimation(int cellIndex, int elapsed) {
        // A null or empty cell is left untouched.
        short[] cell;
        if ((cell = objectData[cellIndex]) != null && cell.length != 0) {
            short hdr = cell[0];
            short scale = cell[hdr + 1];
            // Elapsed time is capped at cell[h+1], the same value that scales each frame's
            // duration below.
            if (elapsed > scale) {
                elapsed = scale;
            }
            short animIdx = cell[hdr];
            if (animIdx >= 0 && spriteDefs[animIdx] != null) {
                short[] def = spriteDefs[animIdx];
                int base = frameOffsets[frameOffsetBase + animIdx];
                short count = def[2];
                // pairOff walks the frame/timer pairs, two shorts per layer.
                int pairOff = hdr + 10 + count;
                boolean frameChanged = false;
                short objFlags = cell[hdr + 3];
                // While bit 16 is set, nothing advances.
                if ((objFlags & 16) == 0) {
                    // Bit 8 is cleared before any callback, so finding it set after
                    // onAnimationEvent ends this update.
                    cell[hdr + 3] = (short) (cell[hdr + 3] & 65527);
                    byte[] partBytes = spriteBytes[animIdx];
                    for (int i = 0; i < count; i++) {
                        cell[pairOff + 1] = (short) (cell[pairOff + 1] - elapsed);
                        if (cell[pairOff + 1] <= 0) {
                            byte flags = partBytes[count + i];
                            // Bits 1–2 equal to 1 select the compact four-short frame record, and
                            // bit 7 adds two movement shorts. For example, a non-compact moving
                            // layer has stride 7.
                            boolean compact = ((flags >> 1) & 3) == 1;
                            boolean moves = (flags & 128) != 0;
                            int baseStride = compact ? 4 : 5;
                            int stride = moves ? baseStride + 2 : baseStride;
                            frameChanged = true;
                            short frameEntry = cell[pairOff];
                            boolean visible = (frameEntry & 32768) != 0;
                            int nextFrame = (frameEntry & Short.MAX_VALUE) + 1;
                            // Frame 32767 is the not-started marker, so it wraps to frame 0
                            // without counting as a loop end.
                            if (nextFrame == 32768) {
                                nextFrame = 0;
                            } else if (nextFrame >= frameDataShorts[frameOffsets[base + i] - 1] / stride) {
                                if (cell[hdr + 2] != -2 && (objFlags & 1) != 0) {
                                    handleAnimationEvent(cellIndex, animIdx, -1);
                                    // The callback may replace the cell array or set bit 8. Either
                                    // way the local reference is stale, so the update stops.
                                    if (cell != objectData[cellIndex] || (cell[hdr + 3] & 8) != 0) {
                                        return;
                                    }
                                }
                                // Loop count -1 repeats forever and a positive count still has
                                // loops left. Any other value finishes the animation as -2 with
                                // bit 16 set, leaving the current frame in place.
                                if (cell[hdr + 2] <= 0 && cell[hdr + 2] != -1) {
                                    cell[hdr + 2] = -2;
                                    cell[hdr + 3] = (short) (cell[hdr + 3] | 16);
                                    return;
                                }
                                nextFrame = 0;
                                // Only a wrap of the last layer uses up a loop, so one pass over
                                // all layers counts once.
                                if (i == count - 1 && cell[hdr + 2] > 0) {
                                    cell[hdr + 2] = (short) (cell[hdr + 2] - 1);
                                }
                            }
                            // Events come from layer 0 only: event 0 when it restarts, and with
                            // bit 2 set, event j+1 when it reaches the frame listed in the j-th
                            // frameData entry.
                            if (i == 0) {
                                if (nextFrame == 0 && (objFlags & 1) != 0) {
                                    handleAnimationEvent(cellIndex, animIdx, 0);
                                    if (cell != objectData[cellIndex] || (cell[hdr + 3] & 8) != 0) {
                                        return;
                                    }
                                }
                                if (nextFrame > 0 && (objFlags & 2) != 0) {
                                    int tableIndex = frameIndexTable[frameIndexBase + animIdx];
                                    // frameIndexTable[tableIndex - 1] holds the number of event
                                    // entries for this sprite.
                                    for (int j = frameIndexTable[tableIndex - 1] - 1; j >= 0; j--) {
                                        if (nextFrame == frameData[frameIndexTable[tableIndex + j]]) {
                                            handleAnimationEvent(cellIndex, animIdx, j + 1);
                                            // The search stops at the first match, and the whole
                                            // update stops if the callback replaced or stopped the
                                            // cell.
                                            if (cell == objectData[cellIndex] && (cell[hdr + 3] & 8) == 0) {
                                                break;
                                            }
                                            return;
                                        }
                                    }
                                }
                            }
                            int shortOff = frameOffsets[base + i] + (nextFrame * stride);
                            int boxOff = hdr + 10 + (count * 3) + (i * 6);
                            boolean resetBounds = true;
                            if (visible && !compact) {
                                short attrs = frameDataShorts[shortOff + 4];
                                short spriteIdx = frameDataShorts[shortOff + 1];
                                if (spriteIdx >= 0) {
                                    resetBounds = false;
                                    int set = (attrs & 112) >> 4;
                                    short[] spriteSet = animationSets[def[3] + set];
                                    if (spriteSet == null) {
                                        spriteSet = loadSpriteSet(def[3] + set);
                                    }
                                    // The layer box is the layer offset plus the frame offset,
                                    // with width and height taken from the sprite set. The set
                                    // stores four shorts per sprite: source x, source y, width,
                                    // height.
                                    cell[boxOff] = (short) (cell[boxOff + 4] + frameDataShorts[shortOff + 2]);
                                    cell[boxOff + 1] = (short) (cell[boxOff + 5] + frameDataShorts[shortOff + 3]);
                                    cell[boxOff + 2] = spriteSet[(spriteIdx << 2) + 2];
                                    cell[boxOff + 3] = spriteSet[(spriteIdx << 2) + 3];
                                }
                            }
                            // Hidden layers, compact frames and frames without a sprite get an
                            // inverted box with maximum origin and minimum size.
                            if (resetBounds) {
                                cell[boxOff] = Short.MAX_VALUE;
                                cell[boxOff + 1] = Short.MAX_VALUE;
                                cell[boxOff + 2] = Short.MIN_VALUE;
                                cell[boxOff + 3] = Short.MIN_VALUE;
                            }
                            if (moves) {
                                short dx = frameDataShorts[shortOff + 5];
                                short dy = frameDataShorts[shortOff + 6];
                                if (dx != 0 || dy != 0) {
                                    cell[hdr + 4] = (short) (cell[hdr + 4] + dx);
                                    cell[hdr + 5] = (short) (cell[hdr + 5] + dy);
                                    if (cell != objectData[cellIndex] || (cell[hdr + 3] & 8) != 0) {
                                        return;
                                    }
                                }
                            }
                            // The visibility bit is carried over unchanged into the new frame
                            // value.
                            cell[pairOff] = (short) ((visible ? 32768 : 0) + nextFrame);
                            boolean wasNonNegative = cell[pairOff + 1] >= 0;
                            // The next duration is added to the remaining timer, so time overshot
                            // at a frame change carries over. For example, a timer at -3 with
                            // duration 10 and multiplier 1 becomes 7.
                            cell[pairOff + 1] = (short) (cell[pairOff + 1] + (short) (cell[hdr + 1] * frameDataShorts[shortOff]));
                            // clamp the frame timer on overflow
                            if (wasNonNegative && cell[pairOff + 1] < 0) {
                                cell[pairOff + 1] = Short.MAX_VALUE;
                            }
                        }
                        pairOff += 2;
                    }
                    // Bounds are rebuilt only if some layer changed frame in this update. They are
                    // stored as the position plus the smallest layer corner.
                    if (frameChanged) {
                        short minX = Short.MAX_VALUE;
                        short minY = Short.MAX_VALUE;
                        int maxX = Short.MIN_VALUE;
                        int maxY = Short.MIN_VALUE;
                        int boxOff = hdr + 10 + (count * 3);
                        for (int j = 0; j < count; j++) {
                            short fx = cell[boxOff];
                            short fy = cell[boxOff + 1];
                            short fw = cell[boxOff + 2];
                            short fh = cell[boxOff + 3];
                            boxOff += 6;
                            if (minX > fx) {
                                minX = fx;
                            }
                            if (minY > fy) {
                                minY = fy;
                            }
                            if (maxX < fx + fw) {
                                maxX = fx + fw;
                            }
                            if (maxY < fy + fh) {
                                maxY = fy + fh;
                            }
                        }
                        cell[hdr + 6] = (short) (cell[hdr + 4] + minX);
                        cell[hdr + 7] = (short) (cell[hdr + 5] + minY);
                        cell[hdr + 8] = (short) (maxX - minX);
                        cell[hdr + 9] = (short) (maxY - minY);
                        cell[hdr + 3] = (short) (cell[hdr + 3] | 64);
                        // Bit 4 marks a pending redraw. invalidateCell runs only on the first
                        // change, until drawCell clears the bit.
                        if ((cell[hdr + 3] & 4) == 0) {
                            cell[hdr + 3] = (short) (cell[hdr + 3] | 4);
                            updateSprite(cellIndex);
                        }
                    }
                }
            }
        }
    }

    /**
     * The bounding box moves by the same delta as the position and keeps its size. For example,
     * moving from (10, 5) to (14, 5) shifts the box x by 4. invalidateCell runs while the old
     * coordinates are still stored, and only if no redraw is pending.
     */
    private static void setCellPosition(int cellIndex, int x, int y) {
        short[] cell = objectData[cellIndex];
        short hdr = cell[0];
        if ((cell[hdr + 3] & 4) == 0) {
            cell[hdr + 3] = (short) (cell[hdr + 3] | 4);
            updateSprite(cellIndex);
        }
        int dx = x - cell[hdr + 4];
        int dy = y - cell[hdr + 5];
        cell[hdr + 4] = (short) x;
        cell[hdr + 5] = (short) y;
        cell[hdr + 6] = (short) (cell[hdr + 6] + dx);
        cell[hdr + 7] = (short) (cell[hdr + 7] + dy);
    }

    // Sets the offset of one layer and recomputes the cell bounds; returns whether the offset changed.
    private static boolean setLayerOffset(int cellIndex, int layer, int offsetX, int offsetY) {
        short[] cell = objectData[cellIndex];
        short hdr = cell[0];
        short spriteIdx = cell[hdr];
        // Without a sprite, the offset is not stored.
        if (spriteIdx < 0) {
            return false;
        }
        short[] def = spriteDefs[spriteIdx];
        int layerOff = (hdr + 10) + (def[2] * 3) + (layer * 6);
        boolean changed = cell[layerOff + 4] != offsetX || cell[layerOff + 5] != offsetY;
        cell[layerOff + 4] = (short) offsetX;
        cell[layerOff + 5] = (short) offsetY;
        short[] cell2 = objectData[cellIndex];
        short hdr2 = cell2[0];
        // This neither sets redraw bit 4 nor calls invalidateCell.
        int boxOff = hdr2 + 10 + (spriteDefs[cell2[hdr2]][2] * 3);
        short minX = Short.MAX_VALUE;
        short maxX = Short.MIN_VALUE;
        short minY = Short.MAX_VALUE;
        short maxY = Short.MIN_VALUE;
        for (int i = 0; i < spriteDefs[cell2[hdr2]][2]; i++) {
            short x = cell2[boxOff];
            short y = cell2[boxOff + 1];
            short w = cell2[boxOff + 2];
            short h = cell2[boxOff + 3];
            short offX = cell2[boxOff + 4];
            short offY = cell2[boxOff + 5];
            if (x + offX < minX) {
                minX = (short) (x + offX);
            }
            if (y + offY < minY) {
                minY = (short) (y + offY);
            }
            if (x + offX + w > maxX) {
                maxX = (short) (x + offX + w);
            }
            if (y + offY + h > maxY) {
                maxY = (short) (y + offY + h);
            }
            boxOff += 6;
        }
        cell2[hdr2 + 6] = (short) (cell2[hdr2 + 4] + minX);
        cell2[hdr2 + 7] = (short) (cell2[hdr2 + 5] + minY);
        cell2[hdr2 + 8] = (short) (maxX - minX);
        cell2[hdr2 + 9] = (short) (maxY - minY);
        return changed;
    }

    /**
     * Returns the layer count of the cell's sprite definition, or 0 when it has none.
     */
    private static int getLayerCount(int cellIndex) {
        short[] cell = objectData[cellIndex];
        short hdr = cell[0];
        if (cell[hdr] >= 0) {
            return spriteDefs[cell[hdr]][2];
        }
        return 0;
    }

    /**
     * Reads one short of a layer's six-short block: fields 0–3 are box x, y, width, height and
     * fields 4–5 are offset x, y. Returns 0 when the cell has no sprite.
     */
    private static int getLayerValue(int cellIndex, int layer, int field) {
        short[] cell = objectData[cellIndex];
        short hdr = cell[0];
        short spriteIdx = cell[hdr];
        if (spriteIdx < 0) {
            return 0;
        }
        short[] def = spriteDefs[spriteIdx];
        return cell[(hdr + 10) + (def[2] * 3) + (layer * 6) + field];
    }

    // Sets or clears the visibility bit of every layer selected in the mask.
    private static void setLayerFlags(int cellIndex, int mask, boolean visible) {
        short[] cell = objectData[cellIndex];
        short hdr = cell[0];
        if (cell[hdr] >= 0) {
            short[] def = spriteDefs[cell[hdr]];
            // Bit i of mask selects layer i, so only layers 0 to 31 can be addressed. The frame
            // number in the low 15 bits is kept.
            int bit = 1;
            for (int i = 0; i < def[2]; i++) {
                if ((mask & bit) != 0) {
                    int pairOff = (hdr + 10) + def[2] + (i << 1);
                    cell[pairOff] = (short) ((32767 & cell[pairOff]) | (visible ? 32768 : 0));
                }
                bit <<= 1;
            }
        }
    }

    /**
     * Returns a mask with bit i set for each visible layer i, the reverse of setLayerFlags.
     * Returns 0 when the cell has no sprite.
     */
    private static int getLayerFlags(int cellIndex) {
        short[] cell = objectData[cellIndex];
        short hdr = cell[0];
        if (cell[hdr] < 0) {
            return 0;
        }
        short[] def = spriteDefs[cell[hdr]];
        int pairBase = hdr + 10 + def[2];
        int bit = 1;
        int mask = 0;
        for (int i = 0; i < def[2]; i++) {
            if ((cell[pairBase + (i << 1)] & 32768) != 0) {
                mask |= bit;
            }
            bit <<= 1;
        }
        return mask;
    }

    /**
     * Draws the visible layers relative to the camera, in the order listed from cell[h+10].
     */
    private static void drawCell(Graphics graphics, int cellIndex, boolean flag) {
        if (objectData == null) {
            return;
        }
        short[] cell = objectData[cellIndex];
        short hdr = cell[0];
        short spriteId = cell[hdr];
        if (spriteId < 0) {
            return;
        }
        short[] def = spriteDefs[spriteId];
        int base = frameOffsets[frameOffsetBase + spriteId];
        short count = def[2];
        int screenX = cell[hdr + 4] - bufferOriginX;
        int screenY = cell[hdr + 5] - bufferOriginY;
        byte[] partBytes = spriteBytes[spriteId];
        for (int i = 0; i < count; i++) {
            // Slot i names the layer; its frame and its offsets come from that layer's entries.
            short layer = cell[hdr + 10 + i];
            int pairOff = hdr + 10 + count + (layer << 1);
            int boxOff = hdr + 10 + (count * 3) + (layer * 6);
            short layerX = cell[boxOff + 4];
            short layerY = cell[boxOff + 5];
            short layerFlags = cell[pairOff];
            if ((layerFlags & 32768) != 0) {
                int frame = layerFlags & Short.MAX_VALUE;
                if (frame == 32767) {
                    continue;
                }
                byte flags = partBytes[count + layer];
                boolean compact = ((flags >> 1) & 3) == 1;
                int stride = compact ? 4 : 5;
                boolean moves = (flags & 128) != 0;
                if (moves) {
                    stride += 2;
                }
                int layerBase = frameOffsets[base + layer];
                int frameOff = frame * stride;
                if (compact) {
                    if (frameDataShorts[layerBase + frameOff + 1] > 0) {
                    }
                } else {
                    short attrs = frameDataShorts[layerBase + frameOff + 4];
                    short spriteIdx = frameDataShorts[layerBase + frameOff + 1];
                    if (spriteIdx >= 0) {
                        // Bits 4–6 of attrs pick an animation set counted from def[3]. Bits 0–3
                        // hold the transform: bit 0 mirror, bit 1 vertical flip, bits 2–3
                        // rotation.
                        int set = def[3] + ((attrs & 112) >> 4);
                        int transformBits = attrs & 15;
                        short[] spriteSet = animationSets[set];
                        if (spriteSet == null) {
                            spriteSet = loadSpriteSet(set);
                        }
                        int partX = frameDataShorts[layerBase + frameOff + 2] + layerX;
                        int partY = frameDataShorts[layerBase + frameOff + 3] + layerY;
                        short srcX = spriteSet[spriteIdx << 2];
                        short srcY = spriteSet[(spriteIdx << 2) + 1];
                        short w = spriteSet[(spriteIdx << 2) + 2];
                        short h = spriteSet[(spriteIdx << 2) + 3];
                        Image image = animationImages[set];
                        int transform = 0;
                        boolean mirrored = (transformBits & 1) != 0;
                        boolean flippedV = (transformBits & 2) != 0;
                        // upper bits select a rotation, lower bits mirror and flip
                        switch (transformBits >> 2) {
                            // These are the Sprite transform constants: 5 rotate 90, 3 rotate 180,
                            // 6 rotate 270, 2 mirror, 1 mirror rotated 180. A rotation ignores the
                            // mirror and flip bits, and quarter turns swap width and height.
                            case 1:
                                transform = 5;
                                w = h;
                                h = spriteSet[(spriteIdx << 2) + 2];
                                break;
                            case 2:
                                transform = 3;
                                break;
                            case 3:
                                transform = 6;
                                w = h;
                                h = spriteSet[(spriteIdx << 2) + 2];
                                break;
                            default:
                                if (mirrored && !flippedV) {
                                    transform = 2;
                                    break;
                                }
                                if (!mirrored && flippedV) {
                                    transform = 1;
                                    break;
                                }
                                // Mirroring and flipping together equal a 180-degree rotation.
                                if (mirrored && flippedV) {
                                    transform = 3;
                                }
                                break;
                        }
                        // Anchor 20 is TOP | LEFT. Zero-sized regions are skipped, and drawing
                        // exceptions are dropped so the remaining layers still draw.
                        try {
                            if (w > 0 && h > 0) {
                                graphics.drawRegion(image, srcX, srcY, w, h, transform, screenX + partX, screenY + partY, Graphics.TOP | Graphics.LEFT);
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
        // Clearing bit 4 lets the next change invalidate the cell again.
        cell[hdr + 3] = (short) (cell[hdr + 3] & (-5));
    }

    // Blends two ARGB colours per channel; percent is the weight of the second colour.
    private static int blendColor(int from, int to, int percent) {
        // With percent in 0..100, every channel stays within 0..255, truncated toward zero. For
        // example, 0xFF000000 and 0xFFFFFFFF at 50 give 0xFF7F7F7F.
        int inverse = 100 - percent;
        return (((from >>> 24) * inverse + (to >>> 24) * percent) / 100 << 24)
                + (((from >>> 16 & 0xff) * inverse + (to >>> 16 & 0xff) * percent) / 100 << 16)
                + (((from >>> 8 & 0xff) * inverse + (to >>> 8 & 0xff) * percent) / 100 << 8)
                + ((from & 0xff) * inverse + (to & 0xff) * percent) / 100;
    }

    /**
     * A non-negative index reads that entry of pack path; a negative one reads path as a plain
     * resource.
     */
    private static byte[] loadBytes(String path, int index) {
        if (index >= 0) {
            return readPackEntry(path, index);
        }
        return readResource(path);
    }

    /**
     * Reads one byte at a time. Any failure, including a missing resource for which
     * getResourceAsStream returns null, is swallowed. The bytes read so far are returned, possibly
     * none.
     */
    private static final byte[] readResource(String path) {
        int read;
        showOverlay(0);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            InputStream resourceAsStream = midlet.getClass().getResourceAsStream(path);
            while (true) {
                read = resourceAsStream.read();
                if (read == -1) {
                    break;
                }
                byteArrayOutputStream.write(read);
            }
            resourceAsStream.close();
        } catch (Exception e) {
        }
        showOverlay(-1);
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * With an index, the pack entry is read fully into memory; otherwise the resource is streamed
     * directly.
     */
    private static DataInputStream openStream(String path, int index) {
        showOverlay(0);
        showOverlay(-1);
        if (index >= 0) {
            return new DataInputStream(new ByteArrayInputStream(loadBytes(path, index)));
        }
        return new DataInputStream(midlet.getClass().getResourceAsStream(path));
    }

    private static Image loadImage(String path, int index, int width, int height) {
        // Empty or missing data yields null; undecodable bytes make Image.createImage throw.
        byte[] bytes = loadBytes(path, index);
        return bytes != null && bytes.length != 0 ? Image.createImage(bytes, 0, bytes.length) : null;
    }

    // Reads an unsigned byte, an unsigned short or an int, depending on the size.
    private static int readValue(DataInputStream dataInputStream, int size) throws IOException {
        // Sizes 1 and 2 are zero-extended and 4 is signed. Any other size reads nothing and
        // returns 0, leaving the stream out of step with the data.
        switch (size) {
            case 1:
                return dataInputStream.readByte() & 255;
            case 2:
                return dataInputStream.readShort() & 65535;
            case 4:
                return dataInputStream.readInt();
            default:
                return 0;
        }
    }

    // Reads a length-prefixed array of the given element type, each value stored with the given size.
    private static Object readArray(DataInputStream dataInputStream, int type, int size) {
        byte[] bytes = null;
        short[] shorts = null;
        int[] ints = null;
        Object array = null;
        try {
            // The length is an unsigned short, so at most 65535 elements. Values wider than the
            // type are truncated by the cast. An unknown type or any read error returns null, with
            // the stream left partway.
            int length = readValue(dataInputStream, 2);
            switch (type) {
                case 1:
                    array = bytes = new byte[length];
                    break;
                case 2:
                    array = shorts = new short[length];
                    break;
                case 4:
                    array = ints = new int[length];
                    break;
                default:
                    break;
            }
            for (int i = 0; i < length; i++) {
                switch (type) {
                    case 1:
                        bytes[i] = (byte) readValue(dataInputStream, size);
                        break;
                    case 2:
                        shorts[i] = (short) readValue(dataInputStream, size);
                        break;
                    case 4:
                        ints[i] = readValue(dataInputStream, size);
                        break;
                    default:
                        break;
                }
            }
            return array;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads an unsigned-short row count, then that many readArray rows. A failing row is stored as
     * null and later rows are still read.
     */
    private static Object readArray2D(DataInputStream dataInputStream, int type, int size) {
        byte[][] bytes = null;
        short[][] shorts = null;
        int[][] ints = null;
        Object[] arrays = null;
        try {
            int length = readValue(dataInputStream, 2);
            switch (type) {
                case 1:
                    arrays = bytes = new byte[length][];
                    break;
                case 2:
                    arrays = shorts = new short[length][];
                    break;
                case 4:
                    arrays = ints = new int[length][];
                    break;
                default:
                    break;
            }
            for (int i = 0; i < length; i++) {
                Object row = readArray(dataInputStream, type, size);
                switch (type) {
                    case 1:
                        bytes[i] = (byte[]) row;
                        break;
                    case 2:
                        shorts[i] = (short[]) row;
                        break;
                    case 4:
                        ints[i] = (int[]) row;
                        break;
                    default:
                        break;
                }
            }
            return arrays;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads a count of readArray2D tables, always short rows of two-byte values regardless of type
     * and size.
     */
    private static Object readArray3D(DataInputStream dataInputStream, int type, int size) {
        try {
            int length = readValue(dataInputStream, 2);
            short[][][] tables = new short[length][][];
            for (int i = 0; i < length; i++) {
                tables[i] = (short[][]) readArray2D(dataInputStream, 2, 2);
            }
            return tables;
        } catch (Exception e) {
            return null;
        }
    }

    // Opens a resource pack and reads its offset table; the first offset is also the header size.
    private static boolean openResourcePack(String path) {
        if (path == null) {
            closeResourcePack();
            return true;
        }
        // The same pack is not reopened, so the current read position is kept.
        if (path.equals(currentResourceName)) {
            return true;
        }
        try {
            if (dataStream != null) {
                dataStream.close();
            }
            currentResourceName = path;
            dataStream = new DataInputStream(midlet.getClass().getResourceAsStream(path));
            // Offsets count from the end of the three skipped bytes. The first int is the table
            // size in bytes, which fixes the number of offsets. After the table, the stream sits
            // at relative position recordId, which from then on tracks the read position. For
            // example, a first value of 40 means ten offsets, and entry i spans offsets[i] to
            // offsets[i + 1].
            dataStream.skip(3L);
            dataOffset = dataStream.readInt();
            resourceOffsets = new int[dataOffset >> 2];
            resourceOffsets[0] = dataOffset;
            for (int i = 1; i < resourceOffsets.length; i++) {
                resourceOffsets[i] = dataStream.readInt();
            }
            return true;
        } catch (Exception e) {
            // On failure, no pack is left open and false is returned.
            closeResourcePack();
            return false;
        }
    }

    /**
     * recordId -1 marks that no read position is known.
     */
    private static void closeResourcePack() {
        if (dataStream != null) {
            try {
                dataStream.close();
            } catch (Exception e) {
            }
        }
        dataStream = null;
        resourceOffsets = null;
        currentResourceName = null;
        dataOffset = -1;
    }

    /**
     * Reads entry index of pack path, or of the open pack when path is null. A different pack is
     * opened only for this read, and afterward the previous pack is reopened from its start. On
     * error, returns null, or a partly filled array if reading failed after allocation.
     */
    private static byte[] readPackEntry(String path, int index) {
        byte[] result;
        if (path == null) {
            path = currentResourceName;
        }
        showOverlay(0);
        byte[] data = null;
        try {
            boolean reopened = false;
            String previousName = currentResourceName;
            if (dataStream == null || dataOffset == -1 || !path.equals(previousName)) {
                openResourcePack(path);
                reopened = true;
            }
            int start = resourceOffsets[index];
            int end = resourceOffsets[index + 1];
            // the stream only reads forward, so reopen it to go back
            if (start < dataOffset) {
                // Clearing the name stops openResourcePack from returning early for the same pack.
                currentResourceName = null;
                openResourcePack(path);
            }
            dataStream.skipBytes(start - dataOffset);
            data = new byte[end - start];
            dataStream.readFully(data);
            // recordId now points just past this entry, so reading a later entry needs no reopen.
            dataOffset = end;
            if (reopened) {
                closeResourcePack();
                if (previousName != null) {
                    openResourcePack(previousName);
                }
            }
            result = data;
        } catch (Exception e) {
            result = data;
        }
        // Once loaded is set, every read also requests a garbage collection.
        if (loaded) {
            System.gc();
        }
        showOverlay(-1);
        return result;
    }

    private static int nextScreen = -1;

    private static byte[] fileBuffer;

    private static byte[] animBankIndex;

    private static long lastTick;

    private static boolean showHints = true;

    private static int[][] gridCells;

    private static int[] columnSizes;

    private static char[][] langTable;

    private static short[] itemIds;

    private static int[] itemLinks;

    private static int itemIndex;

    private static int rowsPerColumn;

    private static int lastResult;

    private static boolean clearOnExit;

    private static int[] stackPointers = new int[16];

    private static int[] programCounters = new int[16];

    private static byte[] bytecode;

    private static int bytecodeLength;

    private static short[][] operandStacks = new short[16][];

    private static int[] stackTops = new int[16];

    private static int[] frameBases = new int[16];

    private static int activeSlotCount;

    private static byte[] flagBits;

    private static short[][] triggerTables;

    private static short[] deferredQueue;

    private static int deferredCount;

    private static Player[] audioPlayers = new Player[256];

    private static Random[] randoms;

    private static int[][][] fontExtraRects;

    // Reads the text table from /t.bin and picks the language to use.
    private static void loadLanguage()
    {
        int textArraySize, nComplexMaps, mapPos, skipCount;

        int[] langMap;
        char[] txtBuf;
        DataInputStream dataInput;

        dataInput = openStream("/t.bin", 0);
        try
        {
            // Counts are 16-bit little-endian, low byte first.
            langTable = new char[dataInput.read() & 0xFF | (dataInput.read() & 0xFF) << 8][];
            // Size of the scratch buffer, so no single string may be longer than this.
            textArraySize = dataInput.read() & 0xFF | (dataInput.read() & 0xFF) << 8;

            mapPos = (langMap = new int[dataInput.read() * 3]).length;

            // Each entry: first code, range length, base character
            for (int i = 0; i < mapPos; i += 3)
            {
                langMap[i] = dataInput.read() & 0xFF;
                langMap[i + 1] = dataInput.read() & 0xFF;
                langMap[i + 2] = (dataInput.read() & 0xFF) | ((dataInput.read() & 0xFF) << 8);
            }

            // Two bytes here are read and discarded.
            dataInput.read();
            dataInput.read();
            nComplexMaps = dataInput.read() & 0xFF | (dataInput.read() & 0xFF) << 8;
            // Each complex map takes two bytes, all of which are skipped.
            skipCount = nComplexMaps << 1;
            for (int i = 0; i < skipCount; i++)
            {
                dataInput.read();
            }

            txtBuf = new char[textArraySize];

            for (int textIdx = 0; textIdx < langTable.length; textIdx++)
            {
                int length = 0;
                // Each string ends at byte 255. End of stream also reads as 255 after masking, so
                // a truncated file ends the current string instead of looping.
                for (int code = dataInput.read() & 0xFF; code != 255; code = dataInput.read() & 0xFF)
                {
                    // Finds the first range containing the code. The character is the code's
                    // offset in the range plus the range's base. For example, code 200 in range
                    // (192, 64, 1040) gives 200 - 192 + 1040 = 1048.
                    for (mapPos = 0; mapPos < langMap.length && (code < langMap[mapPos] || code >= langMap[mapPos]
                                                                 + langMap[mapPos + 1]); mapPos += 3) ;
                    txtBuf[length++] = (char) (code - langMap[mapPos] + langMap[mapPos + 2]);
                }
                langTable[textIdx] = new char[length];
                System.arraycopy(txtBuf, 0, langTable[textIdx], 0, length);
            }

            dataInput.close();
        }
        catch (Exception _ex)
        {
        }
        // String 0 starts with a digit giving the language count. The next strings, from index 2,
        // hold each language's two-letter code.
        languageCount = langTable[0][0] - 48;
        if (languageCount == 1)
        {
            chosenLanguage = 0;
            setLanguage(0);
            return;
        }
        loadConfig();
        chosenLanguage = savedLanguage;
        // Only a saved choice in the range 0 to languageCount is kept. Anything else means no language
        // is chosen yet.
        if ((chosenLanguage < 0) || (chosenLanguage > languageCount))
        {
            chosenLanguage = -1;
        }
        String mlang;
        // With no multilang property and no saved choice, the player is asked. ASK also overrides
        // a saved choice.
        if (((mlang = String.valueOf(getAppPropertyChars("multilang")).toUpperCase()).length() == 0) && (chosenLanguage == -1))
        {
            mlang = "ASK";
        }
        if (mlang.compareTo("ASK") == 0)
        {
            chosenLanguage = -1;
        }
        else if (chosenLanguage == -1)
        {
            if (mlang.compareTo("LOC") == 0)
            {
                String locale;
                if ((locale = System.getProperty("microedition.locale")) != null)
                {
                    locale = locale.toUpperCase().substring(0, 2);
                    // The loop does not stop at a match, so the last language with the same code
                    // wins.
                    for (int lang = 0; lang < languageCount; lang++)
                    {
                        if (locale.compareTo(String.valueOf(langTable[lang + 2]).toUpperCase()) == 0)
                        {
                            chosenLanguage = lang;
                        }
                    }
                }
            }
            else
            {
                try
                {
                    chosenLanguage = mlang.charAt(0) - 48;
                    if ((chosenLanguage < 0) || (chosenLanguage > languageCount))
                    {
                        chosenLanguage = -1;
                    }
                }
                catch (Exception _ex)
                {
                    chosenLanguage = -1;
                }
            }
        }
        // Left as -1, no language is set here.
        if (chosenLanguage != -1)
        {
            setLanguage(chosenLanguage);
        }
    }

    private static char[] getLangEntry(int langIdx)
    {
        int lang = chosenLanguage;
        int row = 0;
        // When the marker entry reads FILE, the per-language entry after it is returned. For
        // example, with languageCount 3 and language 1, the marker is index 5 and the result is index
        // 7.
        if (String.valueOf(langTable[row * (languageCount + 1) + 2 + languageCount]).compareTo("FILE") == 0)
        {
            return langTable[2 + row * (languageCount + 1) + lang + 1 + languageCount];
        }
        return langTable[row * (languageCount + 1) + 2 + languageCount];
    }

    private static int getLangFlag(int idx)
    {
        int lang = chosenLanguage;
        int row = 0;
        if (String.valueOf(langTable[row * (languageCount + 1) + 2 + languageCount]).compareTo("FILE") == 0)
        {
            return -1;
        }
        // The per-language entry's first digit is returned, or -1 in FILE mode.
        return langTable[2 + row * (languageCount + 1) + lang + 1 + languageCount][0] - 48;
    }

    private static void setLanguage(int lang)
    {
        if ((lang < 0) || (lang > languageCount))
        {
            return;
        }
        chosenLanguage = lang;
        loadTextLines(lang);
    }

    private static void initTextList(int id)
    {
        showOverlay(3);
        showOverlay(-1);
        // Every item array holds 32 entries, and addItem does not check the bound.
        itemTexts = new char[32][];
        itemIds = new short[32];
        itemKinds = new byte[32];
        itemValues = new short[32];
        itemParams = new int[32];
        itemLinks = new int[32];
        itemIndex = -1;
        itemDisabled = new boolean[32];
        itemColors = new int[32];
        selectedItemIndex = -1;
        itemTotal = 0;
        layoutFlags = id;
        columns = 1;
        clearOnExit = true;
        exitAction = 11;
        // In game state 7, action 10 does not confirm menu items.
        showHints = (gameState != 7);
        listLineHeight = fontHeight(0) + fontDescent(0);
        panelHeight = -1;
        panelWidth = -1;
    }

    private static void showMessage(char[] text)
    {
        showText(text, 0, layoutFlags);
    }

    private static void addItem(int id, char[] text, boolean selected)
    {
        itemIds[itemTotal] = (short) id;
        itemLinks[itemTotal] = -1;
        itemTexts[itemTotal] = text;
        itemColors[itemTotal] = -1;
        if (selected)
        {
            selectedItemIndex = itemTotal;
        }
        itemTotal++;
    }

    private static void addItem(int id, char[] text, int value, boolean selected)
    {
        itemIds[itemTotal] = (short) id;
        itemLinks[itemTotal] = -1;
        itemColors[itemTotal] = -1;
        itemTexts[itemTotal] = text;
        itemKinds[itemTotal] = 4;
        itemValues[itemTotal] = (short) value;
        if (selected)
        {
            selectedItemIndex = itemTotal;
        }
        itemTotal++;
    }

    private static void addItem(int id, char[] text, boolean checked, int link, boolean selected)
    {
        itemIds[itemTotal] = (short) id;
        itemTexts[itemTotal] = text;
        itemKinds[itemTotal] = 1;
        itemValues[itemTotal] = (short) (checked ? 1 : 0);
        itemLinks[itemTotal] = link;
        itemColors[itemTotal] = -1;
        if (selected)
        {
            selectedItemIndex = itemTotal;
        }
        itemTotal++;
        // Toggles and sliders keep itemIds and itemValues after runMenu, so the caller can read
        // the final values.
        clearOnExit = false;
    }

    private static void addItem(int id, char[] text, int min, int max, int value, int link, boolean hideBar, boolean selected)
    {
        itemIds[itemTotal] = (short) id;
        itemTexts[itemTotal] = text;
        itemKinds[itemTotal] = (byte) (hideBar ? 3 : 2);
        itemValues[itemTotal] = (short) value;
        // Packs max into the high 16 bits and min into the low 16. For example, min 0 and max 100
        // give 100 << 16 = 6553600.
        itemParams[itemTotal] = ((short) max << 16) + (short) min;
        itemLinks[itemTotal] = link;
        itemColors[itemTotal] = -1;
        if (selected)
        {
            selectedItemIndex = itemTotal;
        }
        itemTotal++;
        clearOnExit = false;
    }

    private static void setItemEnabled(int id, boolean enabled)
    {
        for (int i = 0; i < itemTotal; i++)
        {
            if (itemIds[i] == id)
            {
                // itemDisabled marks disabled items. They are skipped for the initial cursor and
                // cannot be activated.
                itemDisabled[i] = !enabled;
            }
        }
    }

    private static void setItemColor(int id, int rgb)
    {
        for (int i = 0; i < itemTotal; i++)
        {
            if (itemIds[i] == id)
            {
                itemColors[i] = rgb;
            }
        }
    }

    private static int runMenu(int defaultId)
    {
        canDismiss = true;
        abortRequested = false;
        rowsPerColumn = itemTotal;
        layoutMenu();
        int defaultItem = -1;
        // Counting downward means the lowest index whose id matches defaultId becomes the
        // action-11 target.
        for (int i = itemTotal - 1; i >= 0; i--)
        {
            if (itemIds[i] == defaultId)
            {
                defaultItem = i;
            }
        }
        if (itemTotal <= 0)
        {
            canDismiss = false;
            return -1;
        }
        if (selectedItemIndex < 0)
        {
            for (int i = 0; i < itemTotal; i++)
            {
                if (!itemDisabled[i])
                {
                    selectedItemIndex = i;
                    break;
                }
            }
            if (selectedItemIndex < 0)
            {
                selectedItemIndex = 0;
            }
        }
        onSelectionChanged();
        // This must come after the empty check, since rowsPerColumn equals itemTotal and zero
        // would divide by zero.
        cursorIndex = selectedItemIndex % rowsPerColumn;
        scrollTop = 0;
        isFinished = false;
        lastResult = -1;
        resetKeys();
        savedGameState = switchGameState(2, 0);
        int delay = 50;
        quitRequested = false;
        while (!isFinished)
        {
            frameStart = System.currentTimeMillis();
            frameReady = false;
            int oldSelection = selectedItemIndex;
            boolean resetKeysNeeded = true;
            int savedCommandResult = commandResult;
            int savedCurrentAction = currentAction;
            if ((currentAction != 0) || (commandResult != 0))
            {
                if (blinkSuppressed && (currentAction == 10))
                {
                    quitRequested = true;
                }
                if (layoutFlags == 3)
                {
                    switch (currentAction)
                    {
                    case 1:
                    case 3:
                        cursorPos = 0;
                        boolean fwd = true;
                        if (currentAction == 1)
                        {
                            fwd = false;
                        }
                        resetKeys();
                        if (fwd)
                        {
                            if (!isLastPage(charWidths))
                            {
                                layoutNextPage(panelText, charWidths);
                                pageIndex++;
                            }
                        }
                        else
                        {
                            seekPage(panelText, charWidths);
                            if (pageIndex > 0)
                            {
                                pageIndex--;
                            }
                        }
                        break;
                    }
                }
                else if (layoutFlags != 1)
                {

                    switch (currentAction)
                    {
                    case 1:
                        // Scrolling happens before selectedItemIndex moves. Moving up from the top visible row
                        // scrolls by one. From item 0 the window jumps to the end, matching the
                        // wrap below.
                        if (selectedItemIndex == scrollTop)
                        {
                            if (selectedItemIndex == 0)
                            {
                                scrollTop = itemTotal - visibleRows;
                            }
                            else
                            {
                                scrollTop--;
                            }
                        }
                        break;

                    case 3:
                        // This tests whether the next item would fall below the last visible row.
                        // From the last item the window returns to the top.
                        if (selectedItemIndex + 2 > scrollTop + visibleRows)
                        {
                            if (selectedItemIndex + 2 > itemTotal)
                            {
                                scrollTop = 0;
                            }
                            else
                            {
                                scrollTop++;
                            }
                        }
                        break;
                    }
                }
            }
            // Only reached when blinkSuppressed is set and action 10 arrived. The caller gets -99.
            if (blinkSuppressed && quitRequested)
            {
                lastResult = -99;
                isFinished = true;
                continue;
            }
            int minValue;
            int maxValue;
            int incValue;
            switch (currentAction)
            {
            case 1:
                if (layoutFlags != 3 && --selectedItemIndex < 0)
                {
                    selectedItemIndex = itemTotal - 1;
                }
                break;

            case 3:
                if (layoutFlags != 3 && ++selectedItemIndex >= itemTotal)
                {
                    selectedItemIndex = 0;
                }
                break;

            case 11:
                if (defaultItem >= 0)
                {
                    lastResult = itemIds[defaultItem];
                    isFinished = true;
                    selectedItemIndex = defaultItem;
                    blinkSelection();
                    isFinished = true;
                }
                break;

            case 2:
            case 4:
                if (layoutFlags != 3)
                {
                    if ((itemKinds[selectedItemIndex] != 2) && (itemKinds[selectedItemIndex] != 3))
                    {
                        if (columns > 1)
                        {
                            if (currentAction == 4)
                            {
                                int selection = selectedItemIndex;
                                // gridCells is indexed [row][column], and columnSizes holds each
                                // column's filled rows. Stepping back from a column's top goes to
                                // the previous column's last filled row. From the very first cell
                                // it goes to the last cell of the last column.
                                for (int col = 0; col < gridCells[0].length; col++)
                                {
                                    for (int row = 0; row < gridCells.length; row++)
                                    {
                                        if (gridCells[row][col] == selection)
                                        {
                                            if (row > 0)
                                            {
                                                selectedItemIndex = gridCells[row - 1][col];
                                            }
                                            else if (col > 0)
                                            {
                                                selectedItemIndex = gridCells[columnSizes[col - 1] - 1][col - 1];
                                            }
                                            else
                                            {
                                                selectedItemIndex = gridCells[columnSizes[gridCells[0].length - 1] - 1][gridCells[0].length
                                                             - 1];
                                            }
                                            // Forces both loops to end after the first match.
                                            row = gridCells.length;
                                            col = gridCells[0].length;
                                        }
                                    }
                                }
                            }
                            else
                            {
                                int selection = selectedItemIndex;
                                for (int col = 0; col < gridCells[0].length; col++)
                                {
                                    for (int row = 0; row < gridCells.length; row++)
                                    {
                                        if (gridCells[row][col] == selection)
                                        {
                                            if (row < columnSizes[col] - 1)
                                            {
                                                selectedItemIndex = gridCells[row + 1][col];
                                            }
                                            else if (col < gridCells[0].length - 1)
                                            {
                                                selectedItemIndex = gridCells[0][col + 1];
                                            }
                                            else
                                            {
                                                selectedItemIndex = 0;
                                            }
                                            row = gridCells.length;
                                            col = gridCells[0].length;
                                        }
                                    }
                                }
                            }
                        }
                        // For non-slider items, actions 2 and 4 only move within a grid and never
                        // change a value.
                        break;
                    }
                    if (itemDisabled[selectedItemIndex])
                    {
                        break;
                    }
                    // A slider only steps while commandResult equals currentAction. Otherwise
                    // currentAction is zeroed, so neither branch below changes the value. Because
                    // resetKeysNeeded is false, the saved action is put back at the end of the
                    // frame.
                    if (commandResult != currentAction)
                    {
                        currentAction = 0;
                    }
                    int value = itemValues[selectedItemIndex];
                    // Despite the names, minValue is the high half of itemParams (addItem's max)
                    // and maxValue is the low half (its min). Action 2 moves the value up toward
                    // the first, and action 4 moves it down toward the second.
                    minValue = itemParams[selectedItemIndex] >> 16;
                    maxValue = (short) itemParams[selectedItemIndex];
                    // The step is the range divided by 20, rounded up. For example, bounds 0 and
                    // 100 give (100 + 19) / 20 = 5, so 20 steps cover the slider.
                    incValue = (itemParams[selectedItemIndex] >> 16) - (itemParams[selectedItemIndex] & 0xffff);
                    incValue = (incValue + 19) / 20;
                    int inc = 0;
                    // Steps are limited to one every 30 ms, and only kinds 2 and 3 get a non-zero
                    // step. Kind 4 values never change here.
                    if ((System.currentTimeMillis() - lastTick > 30)
                            && ((itemKinds[selectedItemIndex] == 2) || (itemKinds[selectedItemIndex] == 3)))
                    {
                        inc = incValue;
                        lastTick = System.currentTimeMillis();
                    }
                    if (currentAction == 4)
                    {
                        if (value > maxValue)
                        {
                            value -= inc;
                            if (value < maxValue)
                            {
                                value = maxValue;
                            }
                        }
                    }
                    if ((currentAction == 2) && (value < minValue))
                    {
                        value += inc;
                        if (value > minValue)
                        {
                            value = minValue;
                        }
                    }
                    itemValues[selectedItemIndex] = (short) value;
                    if (itemLinks[selectedItemIndex] >= 0)
                    {
                        // Slider changes are written through to the linked variable at once.
                        writeVariable(itemLinks[selectedItemIndex], value, true);
                    }
                    resetKeysNeeded = false;
                }
                break;

            case 9:
            case 10:
                boolean process = true;
                if (!showHints && (currentAction == 10))
                {
                    process = false;
                }
                if ((itemKinds[selectedItemIndex] == 2) || (itemKinds[selectedItemIndex] == 3))
                {
                    process = false;
                }
                if (process)
                {
                    if (layoutFlags == 3)
                    {
                        if (!itemDisabled[0])
                        {
                            lastResult = itemIds[0];
                            isFinished = true;
                        }
                    }
                    else
                    {
                        switch (itemKinds[selectedItemIndex])
                        {
                        case 1:
                            if (!itemDisabled[selectedItemIndex])
                            {
                                // A toggle flips in place and updates its flag, but does not close
                                // the menu.
                                itemValues[selectedItemIndex] = (short) (1 - itemValues[selectedItemIndex]);
                                blinkSelection();
                                if (itemLinks[selectedItemIndex] >= 0)
                                {
                                    setFlag(itemLinks[selectedItemIndex], itemValues[selectedItemIndex] == 1, true);
                                }
                            }
                            break;

                        case 0:
                        case 2:
                        case 3:
                        case 4:
                            if (!itemDisabled[selectedItemIndex])
                            {
                                lastResult = itemIds[selectedItemIndex];
                                isFinished = true;
                            }
                            break;
                        }
                    }
                    if (isFinished)
                    {
                        blinkSelection();
                    }
                }
                break;
            }
            cursorIndex = selectedItemIndex % rowsPerColumn;
            if (resetKeysNeeded)
            {
                resetKeys();
            }
            else
            {
                commandResult = savedCommandResult;
                currentAction = savedCurrentAction;
            }
            if (oldSelection != selectedItemIndex)
            {
                onSelectionChanged();
            }
            // Refresh linked items from their flags and variables
            for (int i = 0; i < itemTotal; i++)
            {
                if (itemLinks[i] >= 0)
                {
                    if (itemKinds[i] == 1)
                    {
                        itemValues[i] = (short) (isFlagSet(itemLinks[i]) ? 1 : 0);
                    }
                    else
                    {
                        itemValues[i] = readVariable(itemLinks[i]);
                    }
                }
            }
            updateScreen(delay);
            if ((!isFinished) && (panelText != null))
            {
                onKeyAction(delay, 0);
            }
            presentFrame();
            delay = frameTick();
        }
        switchGameState(savedGameState, -1);
        itemTexts = null;
        itemKinds = null;
        itemParams = null;
        itemLinks = null;
        showText(null, -1, -1);
        itemDisabled = null;
        if (defaultItem >= 0)
        {
            // abortRequested reports whether the menu ended on the default item.
            abortRequested = lastResult == itemIds[defaultItem];
        }
        if (clearOnExit)
        {
            itemIds = null;
            itemValues = null;
            itemTotal = 0;
        }
        // Restarts frame timing so the caller's next frame does not count the time spent in the
        // menu.
        frameStart = System.currentTimeMillis();
        if (layoutFlags == 1)
        {
            setPanelLimit(-1);
        }
        canDismiss = false;
        return lastResult;
    }

    private static int showMenu(char[] title, int firstTextId, int secondTextId)
    {
        initTextList(3);
        showText(title, 1, 3);
        addItem(0, getText(firstTextId), true);
        addItem(1, getText(secondTextId), false);
        return runMenu(1);
    }

    private static void showDialog(char[] text, int icon, int type)
    {
        canDismiss = true;
        showText(text, 2, type);
        lastSelected = icon;
        if (icon == -1)
        {
            lastSelected = cursorPos;
        }
        boolean exitBefore = false;
        // If an exit-key action was pending, it survives resetKeys both before and after the
        // dialog, so the caller still sees it.
        if (currentAction == exitAction)
        {
            exitBefore = true;
        }
        resetKeys();
        if (exitBefore)
        {
            currentAction = exitAction;
        }
        savedGameState = switchGameState(2, 1);
        drawMode = 1;
        System.currentTimeMillis();
        isFinished = false;
        abortRequested = false;
        int delay = 50;
        while (!isFinished)
        {
            frameStart = System.currentTimeMillis();
            frameReady = false;
            onKeyAction(icon, 2);
            updateScreen(delay);
            presentFrame();
            delay = frameTick();
        }
        switchGameState(savedGameState, -1);
        savedGameState = -1;
        showText(null, -1, -1);
        frameStart = System.currentTimeMillis();
        boolean exitAfter = false;
        if (currentAction == exitAction)
        {
            exitAfter = true;
        }
        resetKeys();
        if (exitAfter)
        {
            currentAction = exitAction;
        }
        canDismiss = false;
    }

    private static void showPrompt(int item, int pText, int index)
    {
        showDialog(getText(-2), -1, index);
    }

    // Sleeps out the rest of a 50 ms frame and returns the time passed
    private static int frameTick()
    {
        int delay, time;
        // Aims for 50 ms frames, but always sleeps at least 1 ms even when over budget. For
        // example, starting at 1000 and now at 1032 sleeps 18 ms.
        if ((delay = (int) (50L - System.currentTimeMillis() + frameStart)) > 0)
        {
            throttle(delay);
        }
        else
        {
            throttle(1);
        }
        time = (int) (System.currentTimeMillis() - frameStart);
        return advanceTimer(time);
    }

    private static void closeStore(RecordStore recordStore)
    {
        if (recordStore == null)
        {
            return;
        }
        for (int i = 0; i < 50; i++)
        {
            try
            {
                // A MIDP record store stays open until it has been closed as many times as it was
                // opened. Closing repeats, up to 50 times, until the store reports it is no longer
                // open.
                recordStore.closeRecordStore();
            }
            catch (RecordStoreNotOpenException e)
            {
                return;
            }
            catch (Exception _ex)
            {
            }
        }
    }

    private static byte[] readRecord(String name)
    {
        try
        {
            recordStore = RecordStore.openRecordStore(name, false);
            // Only the most recently added record is read. Any failure gives null. The store is
            // left open in the recordStore field for the caller to close.
            return recordStore.getRecord(recordStore.getNextRecordID() - 1);
        }
        catch (Exception _ex)
        {
        }
        return null;
    }

    private static DataInputStream openInputRecord(String name)
    {
        byte[] data;
        if ((data = readRecord(name)) == null)
        {
            return null;
        }
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    private static DataOutputStream openOutputRecord(String name, boolean create)
    {
        try
        {
            recordStore = RecordStore.openRecordStore(name, true);
            // An existing store is closed and deleted before being recreated, since an open store
            // cannot be deleted. This leaves the record written by flushRecord as the only one,
            // which is the one readRecord fetches.
            if (recordStore.getNumRecords() > 0)
            {
                closeStore(recordStore);
                RecordStore.deleteRecordStore(name);
                recordStore = RecordStore.openRecordStore(name, true);
            }
            byteBuffer = new ByteArrayOutputStream();
            return new DataOutputStream(byteBuffer);
        }
        catch (Exception _ex)
        {
        }
        return null;
    }

    private static void flushRecord()
    {
        // An empty buffer adds no record, so a later readRecord on this name returns null. Write
        // errors are ignored, but the store is still closed.
        if (byteBuffer.size() > 0)
        {
            byte[] data = byteBuffer.toByteArray();
            try
            {
                recordStore.addRecord(data, 0, data.length);
                byteBuffer.reset();
            }
            catch (Exception _ex)
            {
            }
        }
        byteBuffer = null;
        closeStore(recordStore);
    }

    private static boolean hasRecord(String name)
    {
        boolean result = false;
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore(name, false);
            // Returns true only if the newest record can actually be read, not merely if the store
            // exists.
            store.getRecord(store.getNextRecordID() - 1);
            closeStore(store);
            result = true;
        }
        catch (Exception _ex)
        {
            closeStore(store);
        }
        return result;
    }

    private static void pushOperand(int v)
    {
        // Stacks start at -1 and are pre-incremented, and nothing checks the 128-entry limit.
        // Values are truncated to 16 bits.
        operandStacks[runningSlot][++stackTops[runningSlot]] = (short) v;
    }

    private static boolean popBoolean()
    {
        if ((operandStacks[runningSlot][stackTops[runningSlot]--] & 0xffff) != 0)
        {
            return true;
        }
        return false;
    }

    private static void pushBool(boolean value)
    {
        // True is stored as all 16 bits set. popBoolean treats any non-zero entry as true.
        pushOperand(value ? 65535 : 0);
    }

    // Pushes the return address (or -1) and the old frame base, then starts a new frame
    private static void pushJump(boolean condition)
    {
        // The 32-bit return address is pushed as high half, then low half. For example, pc 70000
        // pushes 1, then 4464. A true condition stores -1 in place of an address.
        int returnAddress = condition ? -1 : programCounters[runningSlot];
        pushOperand(returnAddress >> 16);
        pushOperand(returnAddress & 0xffff);
        pushOperand(frameBases[runningSlot]);
        // The new frame starts just above the saved frame base. Each call therefore uses three
        // stack entries.
        frameBases[runningSlot] = stackTops[runningSlot] + 1;
    }

    private static byte readByte()
    {
        return bytecode[programCounters[runningSlot]++];
    }

    private static void setPc(int address)
    {
        programCounters[runningSlot] = address;
    }

    private static void resetVm(boolean isInit, boolean isRestart)
    {
        // A restart drops the loaded bytecode and lifts the length limit.
        if (isRestart)
        {
            bytecode = new byte[0];
            bytecodeLength = 0x7fffffff;
        }
        for (int i = 0; i < 16; i++)
        {
            operandStacks[i] = new short[128];
            // All 16 slots start with no program counter and empty stacks.
            programCounters[i] = stackTops[i] = -1;
            stackPointers[i] = -1;
            frameBases[i] = 0;
        }
        runningSlot = 0;
        activeSlotCount = 0;
        slotFlags = new short[16];
        if (isInit || (globalVariables == null) || (flagBits == null))
        {
            initTables();
        }
    }

    private static void initTables()
    {
        // Existing tables are saved before they are replaced, then reloaded after the reset.
        if (globalVariables != null)
        {
            saveConfig();
        }
        globalVariables = new short[256];
        flagBits = new byte[256];
        triggerTables = new short[3][];
        for (int i = 0; i < 3; i++)
        {
            triggerTables[i] = new short[0];
        }
        deferredQueue = new short[5];
        // -1 marks an empty slot in the five-entry deferred queue.
        for (int i = 4; i >= 0; i--)
        {
            deferredQueue[i] = -1;
        }
        deferredCount = 0;
        loadConfig();
    }


   private static int mainCounter;
   private static int subCounter;
   private static short[] dataTable;
   private static short[] auxTable;
   private static short[] extraTable;
   private static int offsetValue;
   private static int limitValue;
   private static int pendingValue;
   private static int queuedValue;
   private static int timerValue = 0;
   private static int delayValue = 0;
   private static int stepValue = 0;
   private static int phaseValue = 0;
   private static int modeValue = 0;
   private static int lastValue;
   private static short shortValue;
   private static byte[] byteData;
   private static boolean[] stateFlags;
   private static short[] slotCounters = new short[16];
   private static int[][] callStacks = new int[16][128];
   private static boolean triggersEnabled;
   private static boolean effectsOn;
   private static int musicVolume;
   private static Player musicPlayer;
   private static boolean vibrationEnabled;

   // Runs the script interpreter for one slot, or for all 16 slots when onlySlot is negative.
   private static void updateSlots(int onlySlot, int elapsed) {
      int state;
      int firstSlot;
      int lastSlot;
      if(onlySlot >= 0) {
         firstSlot = onlySlot;
         lastSlot = onlySlot;
      } else {
         firstSlot = 0;
         lastSlot = 15;
      }

      for(int slot = firstSlot; slot <= lastSlot; ++slot) {
         runningSlot = slot;
         if(((state = slotFlags[slot]) & 1) != 0) {
            if((state & 2) == 0) {
               if((state & 4) != 0) {
                  continue;
               }

               // bits 3..7 hold what the slot is waiting for
               int waitKind = (state & 248) >> 3;
               boolean isResolved;
               switch(waitKind) {
               case 0:
               case 2:
                  continue;
               case 1:
                  slotCounters[slot] -= elapsed;
                  isResolved = slotCounters[slot] <= 0;
                  break;
               default:
                  isResolved = isEnabled(waitKind);
               }

               if(!isResolved) {
                  continue;
               }

               slotFlags[slot] &= -249;
               slotFlags[slot] |= 2;
            }

            yieldRequested = false;

            while(!yieldRequested && programCounters[slot] < bytecodeLength && programCounters[slot] >= 0) {
               int opcode = bytecode[programCounters[runningSlot]++] & 255;
               switch(opcode) {
               case 0: {
                  short operand = operandStacks[runningSlot][stackTops[runningSlot]--];
                  operandStacks[slot][stackTops[slot]] += operand;
                  break;
               }
               case 1: {
                  short operand = operandStacks[runningSlot][stackTops[runningSlot]--];
                  operandStacks[slot][stackTops[slot]] -= operand;
                  break;
               }
               case 2: {
                  short operand = operandStacks[runningSlot][stackTops[runningSlot]--];
                  operandStacks[slot][stackTops[slot]] &= operand;
                  break;
               }
               case 3: {
                  short operand = operandStacks[runningSlot][stackTops[runningSlot]--];
                  operandStacks[slot][stackTops[slot]] |= operand;
                  break;
               }
               case 5:
                  operandStacks[slot][stackTops[slot]] = (short)(~operandStacks[slot][stackTops[slot]]);
                  break;
               case 6: {
                  short operand = operandStacks[runningSlot][stackTops[runningSlot]--];
                  operandStacks[slot][stackTops[slot]] = (short)(operandStacks[slot][stackTops[slot]] == operand?'\uffff':0);
                  break;
               }
               case 7: {
                  short operand = operandStacks[runningSlot][stackTops[runningSlot]--];
                  operandStacks[slot][stackTops[slot]] = (short)(operandStacks[slot][stackTops[slot]] >= operand?'\uffff':0);
                  break;
               }
               case 8: {
                  short operand = operandStacks[runningSlot][stackTops[runningSlot]--];
                  operandStacks[slot][stackTops[slot]] = (short)(operandStacks[slot][stackTops[slot]] > operand?'\uffff':0);
                  break;
               }
               case 9: {
                  short operand = operandStacks[runningSlot][stackTops[runningSlot]--];
                  operandStacks[slot][stackTops[slot]] = (short)(operandStacks[slot][stackTops[slot]] <= operand?'\uffff':0);
                  break;
               }
               case 10: {
                  short operand = operandStacks[runningSlot][stackTops[runningSlot]--];
                  operandStacks[slot][stackTops[slot]] = (short)(operandStacks[slot][stackTops[slot]] < operand?'\uffff':0);
                  break;
               }
               case 11:
               case 12:
                  // unconditional jump, 8-bit or 32-bit offset
                  int jumpOffset;
                  if(opcode == 12) {
                     jumpOffset = (readByte() & 255) + ((readByte() & 255) << 8) + ((readByte() & 255) << 16) + ((readByte() & 255) << 24);
                  } else {
                     jumpOffset = bytecode[programCounters[runningSlot]++];
                  }

                  setPc(jumpOffset + programCounters[slot]);
                  break;
               case 13:
               case 14:
                  int callOffset;
                  if(opcode == 14) {
                     callOffset = (readByte() & 255) + ((readByte() & 255) << 8) + ((readByte() & 255) << 16) + ((readByte() & 255) << 24);
                  } else {
                     callOffset = bytecode[programCounters[runningSlot]++];
                  }

                  pushJump(false);
                  setPc(callOffset + programCounters[slot]);
                  break;
               case 15:
               case 39:
                  // return from a call, optionally keeping the top value as result
                  boolean hasResult = frameBases[slot] - 1 < stackTops[slot];
                  short result = 0;
                  if(hasResult) {
                     result = operandStacks[runningSlot][stackTops[runningSlot]--];
                  }

                  byte dropCount = 0;
                  if(opcode == 39) {
                     dropCount = bytecode[programCounters[runningSlot]++];
                  }

                  frameBases[slot] = operandStacks[runningSlot][stackTops[runningSlot]--];
                  setPc((operandStacks[runningSlot][stackTops[runningSlot]--] & '\uffff') + ((operandStacks[runningSlot][stackTops[runningSlot]--] & '\uffff') << 16));
                  stackTops[slot] -= dropCount;
                  if(hasResult) {
                     pushOperand(result);
                  }
                  break;
               case 16:
               case 31:
                  int branchOffset;
                  if(opcode == 31) {
                     branchOffset = (readByte() & 255) + ((readByte() & 255) << 8) + ((readByte() & 255) << 16) + ((readByte() & 255) << 24);
                  } else {
                     branchOffset = bytecode[programCounters[runningSlot]++];
                  }

                  if(operandStacks[runningSlot][stackTops[runningSlot]--] != 0) {
                     setPc(programCounters[slot] + branchOffset);
                  }
                  break;
               case 17:
               case 32:
                  int skipOffset;
                  if(opcode == 32) {
                     skipOffset = (readByte() & 255) + ((readByte() & 255) << 8) + ((readByte() & 255) << 16) + ((readByte() & 255) << 24);
                  } else {
                     skipOffset = bytecode[programCounters[runningSlot]++];
                  }

                  if(operandStacks[runningSlot][stackTops[runningSlot]--] == 0) {
                     setPc(programCounters[slot] + skipOffset);
                  }
                  break;
               case 19:
                  pushOperand((short)((readByte() & 255) + ((readByte() & 255) << 8)));
                  break;
               case 20:
                  pushBool(isFlagSet((short)((readByte() & 255) + ((readByte() & 255) << 8))));
                  break;
               case 21:
                  pushOperand(readVariable(bytecode[programCounters[runningSlot]++] & 255));
                  break;
               case 22:
                  setFlag((short)((readByte() & 255) + ((readByte() & 255) << 8)), popBoolean(), true);
                  break;
               case 23:
                  writeVariable(bytecode[programCounters[runningSlot]++] & 255, operandStacks[runningSlot][stackTops[runningSlot]--], true);
                  break;
               case 24:
                  runOpcode(bytecode[programCounters[runningSlot]++] & 255);
                  break;
               case 27:
                  boolean firstTrue = operandStacks[runningSlot][stackTops[runningSlot]--] != 0;
                  boolean secondTrue = operandStacks[runningSlot][stackTops[runningSlot]--] != 0;
                  pushBool(secondTrue && firstTrue);
                  break;
               case 28:
                  boolean firstCondition = popBoolean();
                  boolean secondCondition = popBoolean();
                  pushBool(secondCondition || firstCondition);
                  break;
               case 30:
                  operandStacks[slot][stackTops[slot]] = (short)(operandStacks[slot][stackTops[slot]] == 0?'\uffff':'\u0000');
                  break;
               case 33: {
                  short operand = operandStacks[runningSlot][stackTops[runningSlot]--];
                  operandStacks[slot][stackTops[slot]] *= operand;
                  break;
               }
               case 34: {
                  short operand = operandStacks[runningSlot][stackTops[runningSlot]--];
                  operandStacks[slot][stackTops[slot]] /= operand;
                  break;
               }
               case 35:
                  pushOperand(bytecode[programCounters[runningSlot]++]);
                  break;
               case 36:
                  pushOperand(operandStacks[slot][frameBases[slot] + bytecode[programCounters[runningSlot]++]]);
                  break;
               case 37:
                  operandStacks[slot][frameBases[slot] + bytecode[programCounters[runningSlot]++]] = operandStacks[runningSlot][stackTops[runningSlot]--];
                  break;
               case 38:
                  stackTops[slot] += bytecode[programCounters[runningSlot]++];
                  break;
               case 40:
                  // push a call frame: return address, stack top, frame base
                  callStacks[slot][++stackPointers[slot]] = programCounters[slot] + ((readByte() & 255) + ((readByte() & 255) << 8) + ((readByte() & 255) << 16) + ((readByte() & 255) << 24)) + 4;
                  callStacks[slot][++stackPointers[slot]] = stackTops[slot];
                  callStacks[slot][++stackPointers[slot]] = frameBases[slot];
                  break;
               case 41:
                  stackPointers[slot] -= 3;
                  break;
               case 42:
                  pushOperand(0);
                  break;
               case 43:
                  pushOperand(operandStacks[slot][stackTops[slot]]);
                  break;
               case 44:
               case 45:
               case 46:
               case 47:
               case 48:
               case 49:
               case 50:
               case 51:
               case 52:
               case 53:
               case 54:
               case 55:
                  // compare-and-branch; odd opcodes carry a 32-bit offset
                  boolean longOffset = opcode == 45 || opcode == 47 || opcode == 49 || opcode == 51 || opcode == 53 || opcode == 55;
                  int compareOffset;
                  if(longOffset) {
                     compareOffset = (readByte() & 255) + ((readByte() & 255) << 8) + ((readByte() & 255) << 16) + ((readByte() & 255) << 24);
                  } else {
                     compareOffset = bytecode[programCounters[runningSlot]++];
                  }

                  short rightValue = operandStacks[runningSlot][stackTops[runningSlot]--];
                  short leftValue = operandStacks[runningSlot][stackTops[runningSlot]--];
                  boolean taken = false;
                  switch(opcode) {
                  case 44:
                  case 45:
                     taken = leftValue == rightValue;
                     break;
                  case 46:
                  case 47:
                     taken = leftValue != rightValue;
                     break;
                  case 48:
                  case 49:
                     taken = leftValue < rightValue;
                     break;
                  case 50:
                  case 51:
                     taken = leftValue <= rightValue;
                     break;
                  case 52:
                  case 53:
                     taken = leftValue > rightValue;
                     break;
                  case 54:
                  case 55:
                     taken = leftValue >= rightValue;
                  }

                  if(taken) {
                     setPc(programCounters[slot] + compareOffset);
                  }
                  break;
               case 56:
                  pushOperand(1);
                  break;
               case 57:
                  pushOperand('\uffff');
                  break;
               case 58:
                  ++operandStacks[slot][stackTops[slot]];
                  break;
               case 59:
                  --operandStacks[slot][stackTops[slot]];
                  break;
               case 60:
                  int incIndex = bytecode[programCounters[runningSlot]++] & 255;
                  writeVariable(incIndex, readVariable(incIndex) + 1, true);
                  break;
               case 61:
                  int decIndex = bytecode[programCounters[runningSlot]++] & 255;
                  writeVariable(decIndex, readVariable(decIndex) - 1, true);
                  break;
               case 62:
                  ++operandStacks[slot][frameBases[slot] + bytecode[programCounters[runningSlot]++]];
                  break;
               case 63:
                  --operandStacks[slot][frameBases[slot] + bytecode[programCounters[runningSlot]++]];
                  break;
               case 64:
               case 65:
                  short compareValue = opcode == 64?bytecode[programCounters[runningSlot]++]:(short)((readByte() & 255) + ((readByte() & 255) << 8));
                  operandStacks[slot][stackTops[slot]] = (short)(operandStacks[slot][stackTops[slot]] == compareValue?'\uffff':0);
                  break;
               default:
                  if(opcode >= 100) {
                     runOpcode(opcode - 100);
                  } else if(opcode >= 66) {
                     pushOperand(opcode - 66 + 2);
                  }
               }
            }

            if(programCounters[slot] == -1 && stackTops[slot] == -1 && slotFlags[slot] != 0) {
               slotFlags[slot] = 0;
               --activeSlotCount;
               wakeWaiters(slot);
            }

            yieldRequested = false;
         }
      }

   }

   // Releases every slot that is waiting for the given slot to finish.
   private static void wakeWaiters(int slot) {
      for(int i = 0; i < 16; ++i) {
         short flags;
         if(((flags = slotFlags[i]) & 1) != 0 && (flags & 2) == 0 && (flags & 248) >> 3 == 2 && slotCounters[i] == slot) {
            slotFlags[i] &= -249;
            if((flags & 4) == 0) {
               slotFlags[i] |= 2;
            }
         }
      }

   }

   private static void popFrame(int slot, int retVal) {
      frameBases[slot] = callStacks[slot][stackPointers[slot]--];
      stackTops[slot] = callStacks[slot][stackPointers[slot]--];
      programCounters[slot] = callStacks[slot][stackPointers[slot]--];
      if(slotFlags[slot] != 0) {
         slotFlags[slot] &= -253;
         slotFlags[slot] |= 2;
         slotVariables[slot][15] = (short)retVal;
         if(stackPointers[slot] == -1) {
            --activeSlotCount;
            slotFlags[slot] = 0;
            wakeWaiters(slot);
         }
      }

   }

   // Returns the current slot index in the high 16 bits and its flags in the low bits.
   private static int claimCurrentSlot() {
      int slot = runningSlot;
      short flags = slotFlags[runningSlot];
      slotFlags[runningSlot] &= -251;
      return (slot << 16) + flags;
   }

   private static void restoreSlotState(int state) {
      int slot = state >> 16;
      if(slotFlags[slot] != 0) {
         slotFlags[runningSlot = slot] = (short) state;
      }

   }

   private static int findFreeSlot() {
      for(int i = 1; i < 16; ++i) {
         if(slotFlags[i] == 0) {
            return i;
         }
      }

      return -1;
   }

   private static short spawnSlot(int pc, boolean allowSpawn, int freeSlot, boolean isChild, boolean waitForCompletion) {
      int callerSlot = runningSlot;
      if(freeSlot < 0) {
         freeSlot = findFreeSlot();
         if(freeSlot < 0) {
            return -1;
         }

         runningSlot = freeSlot;
      } else {
         runningSlot = freeSlot;
      }

      short savedFlags = slotFlags[runningSlot];
      slotFlags[runningSlot] = 3;
      boolean wasIdle = stackTops[runningSlot] == -1;
      if(wasIdle) {
         ++activeSlotCount;
         stackPointers[runningSlot] = -1;
         callStacks[runningSlot][++stackPointers[runningSlot]] = -1;
         callStacks[runningSlot][++stackPointers[runningSlot]] = -1;
         callStacks[runningSlot][++stackPointers[runningSlot]] = 0;
      } else {
         callStacks[runningSlot][++stackPointers[runningSlot]] = -1;
         callStacks[runningSlot][++stackPointers[runningSlot]] = stackTops[runningSlot];
         callStacks[runningSlot][++stackPointers[runningSlot]] = frameBases[runningSlot];
      }

      pushJump(wasIdle || isChild);
      int resumePc = programCounters[runningSlot];
      setPc(pc);
      if(isChild) {
         // run the new script right away, keeping the caller paused meanwhile
         short callerFlags = slotFlags[callerSlot];
         if(callerSlot != 0 && callerSlot != runningSlot) {
            slotFlags[callerSlot] &= -3;
         }

         updateSlots(waitForCompletion?-1:freeSlot, 0);
         if(slotFlags[callerSlot] != 0) {
            slotFlags[callerSlot] = callerFlags;
         }

         if(!wasIdle) {
            if(programCounters[freeSlot] != -1) {
               popFrame(freeSlot, bytecodeLength);
            } else {
               stackPointers[freeSlot] -= 3;
            }

            programCounters[freeSlot] = resumePc;
            slotFlags[freeSlot] = savedFlags;
         }
      }

      runningSlot = callerSlot;
      return (short)freeSlot;
   }

   private static int queueOrSpawn(int pc, boolean isChild, int freeSlot, boolean waitForCompletion) {
      if(pc < 0) {
         return -1;
      } else {
         if(freeSlot < 0) {
            freeSlot = findFreeSlot();
         }

         if(!isChild && freeSlot == -1) {
            // no free slot: remember the script in a ring of 5 entries
            deferredQueue[deferredCount++] = (short)pc;
            while(deferredCount >= 5) {
               deferredCount -= 5;
            }

            return -2;
         } else {
            pc *= 5;

            short newSlot;
            try {
               newSlot = spawnSlot(pc, true, freeSlot, isChild, waitForCompletion);
            } catch (Exception e) {
               newSlot = -1;
            }

            return newSlot;
         }
      }
   }

   private static boolean isFlagSet(int flag) {
      if(flagBits == null) {
         return false;
      } else {
         try {
            int byteIndex = flag >> 3;
            int bitMask = 1 << (flag & 7);
            return (flagBits[byteIndex] & bitMask) == bitMask;
         } catch (Exception ex) {
            return false;
         }
      }
   }

   private static void setFlag(int flag, boolean value, boolean updateSystem) {
      if(flagBits == null) {
         return;
      }
      
      try {
         int byteIndex = flag >> 3;
         int bitMask = 1 << (flag & 7);
         byte oldByte = flagBits[byteIndex];
         if(value) {
            flagBits[byteIndex] |= bitMask;
         } else {
            flagBits[byteIndex] = (byte)(flagBits[byteIndex] & ~bitMask);
         }

         if(updateSystem) {
            switch(flag) {
            case 0:
               vibrationEnabled = value;
               if(value) {
                  vibrate(500);
               }
               break;
            case 2:
               setAudioEnabled(false, value);
               break;
            case 3:
               setAudioEnabled(true, value);
               if(!effectsOn) {
                  ;
               }
               break;
            case 30:
               blinkSuppressed = value;
            }
         }

         // a changed flag starts its trigger script, if any
         if(flagBits[byteIndex] != oldByte && triggersEnabled) {
            int slot = findFreeSlot();

            for(int i = (triggerTables[1]).length - 2; i >= 0; i -= 2) {
               if(triggerTables[1][i] == flag) {
                  if(slot >= 0) {
                     slotVariables[slot][3] = (short)flag;
                  }
                  queueOrSpawn(triggerTables[1][i + 1], false, slot, false);
                  break;
               }
            }
         }
      } catch (Exception ex) {
      }

   }

   // Indices below 16 are slot-local, the rest are global.
   private static short readVariable(int index) {
      try {
         return index < 16?slotVariables[runningSlot][index]:globalVariables[index];
      } catch (Exception ex) {
         return 0;
      }
   }

   private static void writeVariable(int index, int value, boolean handleSpecial) {
      try {
         short oldValue;
         if(index < 16) {
            oldValue = slotVariables[runningSlot][index];
            slotVariables[runningSlot][index] = (short)value;
            if(index == 15) {
               popFrame(runningSlot, value);
            }
         } else {
            oldValue = globalVariables[index];
            globalVariables[index] = (short)value;
         }

         if(handleSpecial) {
            int newValue = value;
            switch(index) {
            case 16:
               if(newValue == -1) {
                  newValue = 50;
                  globalVariables[16] = (short)newValue;
               }

               setVolume(false, newValue);
               break;
            case 17:
               if(newValue == -1) {
                  newValue = 50;
                  globalVariables[17] = (short)newValue;
               }

               setVolume(true, newValue);
               break;
            case 31:
               requestGameState(newValue, true);
               break;
            case 37:
               setBattleMode(newValue, true);
            }
         }

         // a changed variable starts its trigger script, if any
         if(oldValue != value && triggersEnabled) {
            int slot = findFreeSlot();

            for(int i = (triggerTables[0]).length - 2; i >= 0; i -= 2) {
               if(triggerTables[0][i] == index) {
                  if(slot >= 0) {
                     slotVariables[slot][3] = (short)index;
                  }
                  queueOrSpawn(triggerTables[0][i + 1], false, slot, false);
                  break;
               }
            }
         }
      } catch (Exception ex) {
      }

   }

   // The id holds the format in bits 8..23, the player index in the low byte
   // and the music flag in the top bit.
   private static void createPlayer(int soundId, byte[] data) {
      frameReady = true;
      if(soundId != -1 && data != null) {
         try {
            String mimeType = null;
            int format = soundId & 16776960;
            int index = soundId & 255;
            if((format & 4096) == 0) {
               return;
            }

            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            switch(format & 16776960) {
            case 4352:
               mimeType = "audio/midi";
               break;
            case 4608:
               mimeType = "audio/x-wav";
               break;
            case 4864:
               mimeType = "audio/amr";
               break;
            case 5120:
               mimeType = "audio/x-smaf";
            }

            Player player = Manager.createPlayer(stream, mimeType);
            if(player.getState() == 100) {
               try {
                  player.realize();
               } catch (Exception ex) {
                  ;
               }
            }

            if(player.getState() == 200) {
               try {
                  player.prefetch();
               } catch (Exception ex) {
                  ;
               }
            }

            VolumeControl control = (VolumeControl)((Controllable)player).getControl("VolumeControl");
            if(control != null) {
               control.setLevel((soundId & Integer.MIN_VALUE) != 0?musicVolume:soundVolume);
            }

            if((soundId & Integer.MIN_VALUE) == 0) {
               audioPlayers[index] = player;
               soundDescriptors[index] = soundDescriptors[index] | 16777216;
            } else {
               musicPlayer = player;
            }
         } catch (Exception ex) {
            ;
         }

      }
   }


	private static int primaryMode;
	private static int secondaryMode;
	private static short[] primaryShorts;
	private static short[] secondaryShorts;
	private static short[] tertiaryShorts;
	private static int selectedCount;
	private static int resultValue;
	private static int[] entryValues = new int[50];
	private static int[] groupValues = new int[4];
	private static int[] entryXs = new int[50];
	private static int[] entryYs = new int[50];
	private static int[] entryWidths = new int[50];
	private static int[] entryHeights = new int[50];
	private static int[] groupCounts = new int[4];
	private static int pendingIndex = -1;
	private static int stepCounter = 0;
	private static int previousIndex = -1;
	private static boolean pausedFlag = false;
	private static boolean hiddenFlag = false;
	private static byte loadStage = 0;
	private static boolean musicEnabled;
	private static int currentMusicIndex;
	private static int currentSoundId = -1;
	private static boolean soundsLoaded;
	private static char[][] texts;
	private static int clipX;
	private static int clipY;
	private static int clipWidth;
	private static int clipHeight;
	private static int[][] clipStack = new int[10][8];
	private static int randomIndex;
	private static int[] sineTable = { 0, 4, 9, 13, 18, 22, 27, 31, 36, 40, 44, 49, 53, 58, 62, 66, 71, 75, 79, 83, 88, 92, 96, 100, 104, 108, 112, 116, 120, 124, 128, 132, 136, 139, 143, 147, 150, 154, 158, 161, 165, 168, 171, 175, 178, 181, 184, 187, 190, 193, 196, 199, 202, 204, 207, 210, 212, 215, 217, 219, 222, 224, 226, 228, 230, 232, 234, 236, 237, 239, 241, 242, 243, 245, 246, 247, 248, 249, 250, 251, 252, 253, 254, 254, 255, 255, 255, 256, 256, 256 };
	private static String[] fontChars;
	private static boolean[] fontHasFills;
	private static boolean[] bitmapFonts;
	private static int[] fontOutlineColors;
	private static volatile boolean audioActive;
	private static Graphics graphics;

	// Descriptor flags: 0x80000000 music (looping), 0x40000000 sound effect,
	// 0x1000 playable, 0x1000000 player kept after stopping; low byte is the player index.
	private static void playSound(int soundIndex) {
		if (soundIndex >= 0 && soundIndex < soundDescriptors.length) {
			// Asking for the music already playing leaves it running rather than restarting it.
			if (soundIndex == currentMusicIndex) {
				return;
			}
			int descriptor;
			if (((descriptor = soundDescriptors[soundIndex]) & 0x80000000) == 0) {
				if ((descriptor & 0x40000000) == 0) {
					if (!soundEnabled && !musicEnabled) {
						return;
					}
				} else if (!soundEnabled) {
					return;
				}
			} else if (!musicEnabled) {
				return;
			}
			if (descriptor != -1) {
				audioActive = true;
				try {
					// Only one effect and one music track play at a time.
					stopAllSounds();
					// Players without the keep flag are closed by stopPlayer, so their data is
					// loaded and a player built on every play.
					if ((descriptor & 0x1000000) == 0) {
						byte[] data;
						if ((data = readSoundData(descriptor)) == null) {
							return;
						}
						createPlayer(descriptor, data);
					}
					if ((descriptor & 0x1000) != 0) {
						boolean isMusic = (descriptor & 0x80000000) != 0;
						Player player;
						if (isMusic) {
							(player = musicPlayer).setLoopCount(-1);
							currentMusicIndex = soundIndex;
						} else {
							// stopPlayer finds this player through the descriptor's low byte, so
							// that byte must equal soundIndex.
							player = audioPlayers[soundIndex];
						}
						player.setMediaTime(0L);
						VolumeControl control;
						if ((control = (VolumeControl) player.getControl("VolumeControl")) != null) {
							control.setLevel(isMusic ? musicVolume : soundVolume);
						}
						player.start();
						VolumeControl startedControl;
						if ((startedControl = (VolumeControl) player.getControl("VolumeControl")) != null) {
							startedControl.setLevel(isMusic ? musicVolume : soundVolume);
						}
						// Only effects are recorded here; music is tracked by currentMusicIndex.
						if ((descriptor & 0x80000000) == 0) {
							currentSoundId = descriptor;
						}
					}
				} catch (Exception e) {
				}
			}
		}
	}

	private static void stopAllSounds() {
		stopPlayer(true);
		stopPlayer(false);
	}

	private static void stopPlayer(boolean music) {
		audioActive = true;
		Player player = null;
		if (music) {
			player = musicPlayer;
			musicPlayer = null;
			currentMusicIndex = -1;
		} else if (currentSoundId != -1) {
			player = audioPlayers[currentSoundId & 0xff];
			if ((currentSoundId & 0x1000000) == 0) {
				audioPlayers[currentSoundId & 0xff] = null;
			}
		}
		if (player != null) {
			// 400 is Player.STARTED; only a running player needs stop().
			if (player.getState() == 400) {
				try {
					player.stop();
				} catch (Exception e) {
				}
			}
			// Kept players are only stopped, stay in soundPlayers and are reused; others are
			// released and their slot cleared.
			if (!music && (currentSoundId & 0x1000000) != 0) {
				currentSoundId = -1;
				return;
			}
			try {
				player.deallocate();
			} catch (Exception e) {
			}
			try {
				player.close();
			} catch (Exception e) {
			}
		}
	}

	private static void setVolume(boolean music, int level) {
		audioActive = true;
		Controllable controllable = null;
		if (music) {
			controllable = musicPlayer;
		} else if (currentSoundId != -1) {
			controllable = audioPlayers[currentSoundId & 0xff];
		}
		VolumeControl control;
		if (controllable != null && (control = (VolumeControl) controllable.getControl("VolumeControl")) != null) {
			control.setLevel(level);
		}
		if (music) {
			musicVolume = level;
			return;
		}
		// The level is stored even with no player, so the next playSound applies it.
		soundVolume = level;
	}

	private static void setAudioEnabled(boolean music, boolean enabled) {
		if (!soundsLoaded && enabled) {
			audioActive = true;
			openResourcePack("/sfx.bin");
			// The mask has 44 bits set, so every index below 44 with a descriptor is preloaded,
			// and only on the first enable.
			for (int index = 0; index < 44; index++) {
				int descriptor;
				byte[] data;
				if ((1L << index & 0xfffffffffffL) != 0L && (descriptor = soundDescriptors[index]) != -1
						&& (data = readSoundData(descriptor)) != null && data.length != 0) {
					createPlayer(descriptor, data);
				}
			}
			closeResourcePack();
			soundsLoaded = true;
		}
		// Music and sound effects exclude each other: enabling one switches the other off and
		// updates its menu option.
		if (music) {
			musicEnabled = enabled;
			if (soundEnabled && enabled) {
				setFlag(2, false, false);
				soundEnabled = false;
			}
		} else {
			soundEnabled = enabled;
			if (musicEnabled && enabled) {
				setFlag(3, false, false);
				musicEnabled = false;
			}
			// Any call for sound effects, on or off, leaves music off.
			musicEnabled = false;
		}
	}

	// -2 takes the text buffer, -3 and below read an application property, others are text ids.
	private static char[] getText(int id) {
		// Reading -2 empties the buffer; -3 maps to propertyKeys[0], -4 to [1]; unknown ids give
		// an empty array.
		if (id == -2) {
			int length = textBuffer.length();
			char[] chars = new char[length];
			textBuffer.getChars(0, length, chars, 0);
			textBuffer.setLength(0);
			return chars;
		}
		if (id <= -3) {
			return getAppPropertyChars(appPropertyKeys[-id - 3]);
		}
		if (id >= 0 && id < texts.length) {
			return texts[id];
		}
		return new char[0];
	}

	private static void clearText() {
		textBuffer.setLength(0);
	}

	private static void appendText(int textId, boolean withSpace) {
		if (withSpace) {
			textBuffer.append(' ');
		}
		textBuffer.append(getText(textId));
	}

	private static void appendChars(char[] chars, boolean withSpace) {
		if (withSpace) {
			textBuffer.append(' ');
		}
		textBuffer.append(chars);
	}

	private static void appendNumber(int value, boolean withSpace) {
		if (withSpace) {
			textBuffer.append(' ');
		}
		textBuffer.append(value);
	}

	private static void replaceWithText(int key, int textId) {
		replacePlaceholder(key, getText(textId));
	}

	private static void replaceWithPaddedNumber(int key, int value, int digits) {
		String target = String.valueOf(value);

		// Only leading zeros are added: 7 with 3 digits is "007", and longer values stay whole.
		while (target.length() < digits) {
			target = new StringBuffer().append('0').append(target).toString();
		}

		replacePlaceholder(key, target.toCharArray());
	}

	// Replaces every ":key:" in the text buffer.
	private static void replacePlaceholder(int key, char[] replacement) {
		String text = textBuffer.toString();
		int shift = 0;
		String placeholder = new StringBuffer().append(":").append(key).append(":").toString();
		int found = -1;
		int matchIndex;
		// Searching the unchanged snapshot keeps replacement text from being matched again. Shift
		// maps snapshot positions to buffer positions, so replacing ":3:" with "12345" moves each
		// later match 2 places right.
		while ((matchIndex = text.indexOf(placeholder, found + 1)) >= 0) {
			found = matchIndex;
			int position = matchIndex + shift;
			textBuffer.delete(position, position + placeholder.length());
			textBuffer.insert(position, replacement);
			shift += replacement.length - placeholder.length();
		}
	}

	private static char[] getAppPropertyChars(String key) {
		String value;
		if ((value = ((MIDlet) midlet).getAppProperty(key)) == null) {
			value = "";
		}

		return value.toCharArray();
	}

	private static void setClipSafe(Graphics g, int x, int y, int width, int height) {
		// A negative origin shrinks the size instead: x -5, width 20 becomes x 0, width 15. Right
		// and bottom edges are not limited.
		if (x < 0) {
			width += x;
			x = 0;
		}

		if (y < 0) {
			height += y;
			y = 0;
		}

		if (width < 0) {
			width = 0;
		}

		if (height < 0) {
			height = 0;
		}

		g.setClip(x, y, width, height);
	}

	private static void setBaseClip(Graphics g, int x, int y, int width, int height) {
		clipX = x;
		clipY = y;
		clipWidth = width;
		clipHeight = height;
		setClipSafe(g, x, y, width, height);
	}

	// Clips to the intersection of the base clip and the given rectangle.
	private static void clipToRect(Graphics g, int x, int y, int width, int height) {
		// Disjoint rectangles give a negative size, which setClipSafe turns into an empty clip.
		// The base clip itself is unchanged.
		int left = clipX > x ? clipX : x;
		int top = clipY > y ? clipY : y;
		setClipSafe(g, left, top, (clipX + clipWidth < x + width ? clipX + clipWidth : x + width) - left,
				(clipY + clipHeight < y + height ? clipY + clipHeight : y + height) - top);
	}

	private static int pushClip(Graphics g) {
		int slot = -1;

		for (int index = 0; index < 10; index++) {
			if (!clipSlotUsed[index]) {
				clipSlotUsed[index] = true;
				slot = index;
				break;
			}
		}

		if (slot >= 0) {
			clipStack[slot][0] = g.getClipX();
			clipStack[slot][1] = g.getClipY();
			clipStack[slot][2] = g.getClipWidth();
			clipStack[slot][3] = g.getClipHeight();
			clipStack[slot][4] = clipX;
			clipStack[slot][5] = clipY;
			clipStack[slot][6] = clipWidth;
			clipStack[slot][7] = clipHeight;
		}

		return slot;
	}

	private static void popClip(Graphics g, int slot) {
		// The base clip goes back first because setBaseClip also sets the device clip; the saved
		// device clip is then applied over it.
		setBaseClip(g, clipStack[slot][4], clipStack[slot][5], clipStack[slot][6], clipStack[slot][7]);
		setClipSafe(g, clipStack[slot][0], clipStack[slot][1], clipStack[slot][2], clipStack[slot][3]);
		clipSlotUsed[slot] = false;
	}

	private static void fillGradient(Graphics g, int x, int y, int width, int height, int fromColor, int toColor,
			int step, boolean vertical) {
		int offset = 0;
		int length = height;
		int dx = 0;
		int dy = step;
		int rectWidth = width;
		int rectHeight = step;
		if (!vertical) {
			rectWidth = step;
			rectHeight = height;
			length = width;
			dx = step;
			dy = 0;
		}
		// step must be positive or the loop never advances.
		for (; offset < length; offset += step) {
			if (offset + step > length) {
				step = length - offset;
				if (vertical) {
					rectHeight = step;
				} else {
					rectWidth = step;
				}
			}
			// The color percent is taken at each band's start: height 10 with step 4 gives bands
			// of 4, 4 and 2 at 0, 40 and 80 percent.
			g.setColor(blendColor(fromColor, toColor, offset * 100 / length));
			g.fillRect(x, y, rectWidth, rectHeight);
			x += dx;
			y += dy;
		}
	}

	// Draws a jagged bolt along the major axis, with random side branches.
	private static void drawLightning(Graphics g, int x1, int y1, int x2, int y2, int color, int endColor,
			int branchSpacing, boolean thick) {
		boolean steep = abs(y2 - y1) > abs(x2 - x1);
		// Swapping makes y the major axis; drawing swaps the coordinates back when the line is not
		// steep.
		if (!steep) {
			int swap = x1;
			x1 = y1;
			y1 = swap;
			swap = x2;
			x2 = y2;
			y2 = swap;
		}
		if (y2 == y1) {
			return;
		}
		int dir = y2 > y1 ? 1 : -1;
		// The first branch comes a quarter of the way along.
		int nextBranch = y1 + (y2 - y1 >> 2);
		int startX = x1;
		int drawX = x1;
		int startY = y1;
		// Slope along the major axis in 10-bit fixed point: 50 across over 100 along gives 512.
		int slope = (x2 - x1 << 10) / (y2 - y1);
		int remaining;
		int nextY;
		// Stops with one pixel left, or nine for thick bolts, which are then joined to the exact
		// end point below; thin bolts end short of it.
		for (; (remaining = y2 - y1) * dir > 1 && (!thick || remaining * dir > 9); y1 = nextY) {
			if (y1 * dir > nextBranch * dir) {
				int side;
				// Side is -1, 0 or 1; zero skips the branch at this point.
				if ((side = randomInt(3) - 1) != 0) {
					// Branches are thin, half the remaining length, and recurse with the same
					// spacing.
					int branchY = y1 + (remaining >> 1);
					int branchX = drawX + (remaining >> 2) * side + (slope * remaining >> 11);
					if (steep) {
						drawLightning(g, drawX, y1, branchX, branchY, blendColor(color, endColor, 50), endColor,
								branchSpacing, false);
					} else {
						drawLightning(g, y1, drawX, branchY, branchX, blendColor(color, endColor, 50), endColor,
								branchSpacing, false);
					}
				}
				nextBranch += branchSpacing * dir;
			}
			int stepLength;
			int halfStep = (stepLength = randomInt(6) + 3) >> 1;
			// An odd bound centres the jitter: a 6-pixel step uses bound 7, giving -3 to +3.
			x1 += randomInt(stepLength | 1) - halfStep;
			// Allowed drift shrinks toward the end so the bolt converges on its target.
			int maxDrift = (y2 - y1) * dir - stepLength >> 1;
			if (x1 - startX > maxDrift) {
				x1 -= halfStep;
			} else if (startX - x1 > maxDrift) {
				x1 += halfStep;
			}
			nextY = y1 + stepLength * dir;
			int nextX = x1 + (slope * (nextY - startY) >> 10);
			g.setColor(color);
			if (steep) {
				g.drawLine(drawX, y1, nextX, nextY);
				if (thick) {
					g.drawLine(drawX - 1, y1, nextX - 1, nextY);
				}
			} else {
				g.drawLine(y1, drawX, nextY, nextX);
				if (thick) {
					g.drawLine(y1, drawX - 1, nextY, nextX - 1);
				}
			}
			drawX = nextX;
		}
		if (thick) {
			if (steep) {
				g.drawLine(drawX, y1, x2, y2);
				g.drawLine(drawX - 1, y1, x2 - 1, y2);
				return;
			}
			g.drawLine(y1, drawX, y2, x2);
			g.drawLine(y1, drawX - 1, y2, x2 - 1);
		}
	}

	private static boolean rectsOverlap(int x1, int y1, int width1, int height1, int x2, int y2, int width2,
			int height2) {
		// Edges are inclusive, so rectangles that only touch do not overlap: x 0 width 10 against
		// x 10.
		if (x1 + width1 - 1 >= x2 && x1 <= x2 + width2 - 1 && y1 + height1 - 1 >= y2 && y1 <= y2 + height2 - 1) {
			return true;
		}
		return false;
	}

	private static int abs(int value) {
		if (value >= 0) {
			return value;
		}
		return -value;
	}

	private static int max(int first, int second) {
		if (first >= second) {
			return first;
		}
		return second;
	}

	private static int min(int first, int second) {
		if (first <= second) {
			return first;
		}
		return second;
	}

	private static int interpolate(int from, int to, int percent) {
		// Integer division truncates: 10 to 20 at 55 percent gives 15.
		return from + (to - from) * percent / 100;
	}

	private static void setRandomSeed(int index, long seed) {
		randoms[index].setSeed(seed);
	}

	// Returns a value in [0, bound).
	private static int randomInt(int bound) {
		// The unsigned 32-bit value times bound, shifted down 32 bits, scales into [0, bound); for
		// example 0x80000000 with bound 6 gives 3.
		return (int) ((randoms[randomIndex].nextInt() & 0xffffffffL) * bound >> 32);
	}

	// Integer square root by Newton's method.
	private static int isqrt(int value) {
		// Zero and negative input also return 1.
		if (value <= 1) {
			return 1;
		}
		int shift = 1;
		int rest;
		if ((rest = value - 1) > 65535) {
			shift = 9;
			rest >>= 16;
		}
		if (rest > 255) {
			shift += 4;
			rest >>= 8;
		}
		if (rest > 15) {
			shift += 2;
			rest >>= 4;
		}
		if (rest > 3) {
			shift++;
		}
		int guess;
		// The start guess is a power of two no smaller than the root, so Newton steps only
		// decrease; for 100 the shift is 4, guesses run 16, 11, 10, and 10 is returned.
		int next = (guess = 1 << shift) + (value >> shift) >> 1;
		for (; next < guess; guess = next, next = next + value / guess >> 1) {
		}
		return guess;
	}

	private static int sinDeg(int angle) {
		// Normalises to [0, 360), one turn per pass.
		for (; angle < 0; angle += 360) {
		}
		for (; angle >= 360; angle -= 360) {
		}
		// Only entries 0 to 89 are read; the other quadrants mirror or negate them, so 200 reads
		// entry 20 negated.
		if (angle < 90) {
			return sineTable[angle];
		}
		if (angle < 180) {
			return sineTable[179 - angle];
		}
		if (angle < 270) {
			return -sineTable[angle - 180];
		}
		return -sineTable[359 - angle];
	}

	private static void collectGarbage() {
		for (int pass = 0; pass < 4; pass++) {
			System.gc();
		}
	}

	private static short[] resizeShorts(short[] source, int newLen) {
		int len = source.length;
		short[] copy = new short[newLen];
		// Longer sources are cut; new entries are zero.
		System.arraycopy(source, 0, copy, 0, min(len, newLen));
		return copy;
	}

	private static void loadBitmapFont(int font, Image image, byte[] data) {
		fontImages[font] = image;
		DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
		try {
			short glyphCount = stream.readShort();
			byte flags = stream.readByte();
			fontProportional[font] = (flags & 1) == 1;
			fontHasFills[font] = (flags & 2) == 2;
			bitmapFonts[font] = true;
			// High byte is the space width, low byte the signed gap between glyphs.
			fontSpacing[font] = stream.readShort();
			fontHeights[font] = stream.readShort();
			int[] cellRects = fontGlyphCells[font] = new int[glyphCount];
			int charShift = fontProportional[font] ? 0 : 1;
			char[] chars = new char[glyphCount << charShift];
			int[] sourceRects = fontGlyphSources[font] = new int[glyphCount];
			int[][] fills = fontGlyphFills[font] = new int[glyphCount][];
			for (int glyph = 0; glyph < glyphCount; glyph++) {
				// With two-char glyphs each glyph owns two slots in fontChars, and indexOf >> 1
				// maps either slot to the glyph: position 5 is glyph 2.
				chars[glyph << charShift] = stream.readChar();
				if (charShift > 0) {
					chars[(glyph << charShift) + 1] = stream.readChar();
				}
				if (fontHasFills[font]) {
					byte fillCount = stream.readByte();
					fills[glyph] = new int[fillCount];
					for (int fill = 0; fill < fillCount; fill++) {
						fills[glyph][fill] = stream.readInt();
					}
				}
				// Packed bytes, high to low: source x, y, width, height in the image, then cell
				// offset x, offset y, advance, cell height.
				sourceRects[glyph] = stream.readInt();
				cellRects[glyph] = stream.readInt();
			}
			fontChars[font] = String.valueOf(chars);
			stream.close();
		} catch (Exception e) {
		}
	}

	private static int charsWidth(int font, char[] chars, int offset, int length) {
		if (!bitmapFonts[font]) {
			// The extra 2 pixels cover the one-pixel outline on each side drawn by drawChars;
			// fontHeight adds the same.
			return fonts[font].charsWidth(chars, offset, length) + 2;
		}
		int width = 0;
		String glyphChars = fontChars[font];
		int[] cellRects = fontGlyphCells[font];
		int spaceWidth = fontSpacing[font] >>> 8;
		byte spacing = (byte) fontSpacing[font];
		int charShift = !fontProportional[font] ? 1 : 0;
		for (int index = offset + length - 1; index >= offset; index--) {
			char c = chars[index];
			int glyph;
			if ((glyph = glyphChars.indexOf(c) >> charShift) >= 0) {
				width += (cellRects[glyph] >>> 8 & 0xff) + spacing;
			} else if (c == ' ') {
				width += spaceWidth + spacing;
			}
		}
		// The trailing gap is removed, so zero length gives -spacing. Characters without a glyph,
		// other than space, add nothing.
		return width - spacing;
	}

	private static int charWidth(int font, char c, boolean withSpacing) {
		if (!bitmapFonts[font]) {
			return fonts[font].charWidth(c);
		}
		int width = 0;
		String glyphChars = fontChars[font];
		int[] cellRects = fontGlyphCells[font];
		int spaceWidth = fontSpacing[font] >>> 8;
		byte spacing = (byte) (withSpacing ? fontSpacing[font] & 0xff : 0);
		int charShift = !fontProportional[font] ? 1 : 0;
		int glyph;
		if ((glyph = glyphChars.indexOf(c) >> charShift) >= 0) {
			width = (cellRects[glyph] >>> 8 & 0xff) + spacing;
		} else if (c == ' ') {
			width = spaceWidth + spacing;
		}
		return width;
	}

	private static int fontHeight(int font) {
		if (!bitmapFonts[font]) {
			return fonts[font].getHeight() + 2;
		}
		// High byte minus descent: 0x0C03 gives 9.
		return (fontHeights[font] >>> 8) - (fontHeights[font] & 0xff);
	}

	private static int fontDescent(int font) {
		if (!bitmapFonts[font]) {
			Font systemFont = fonts[font];
			return systemFont.getHeight() - systemFont.getBaselinePosition();
		}
		return fontHeights[font] & 0xff;
	}

	private static void drawChars(int font, char[] chars, int offset, int length, int x, int y) {
		if (!bitmapFonts[font]) {
			if (length > 0) {
				Graphics g = graphics;
				g.setFont(fonts[font]);
				// Outline drawn by offsetting the text one pixel each way.
				if (fontOutlineColors[font] != Integer.MIN_VALUE) {
					g.setColor(fontOutlineColors[font]);
					g.drawChars(chars, offset, length, x, y + 1, 0);
					g.drawChars(chars, offset, length, x + 2, y + 1, 0);
					g.drawChars(chars, offset, length, x + 1, y, 0);
					g.drawChars(chars, offset, length, x + 1, y + 2, 0);
				}
				g.setColor(fontColors[font]);
				g.drawChars(chars, offset, length, x + 1, y + 1, 0);
			}
			return;
		}
		if (length <= 0) {
			return;
		}
		Graphics g = graphics;
		String glyphChars = fontChars[font];
		int[] sourceRects = fontGlyphSources[font];
		int[] cellRects = fontGlyphCells[font];
		int spaceWidth = fontSpacing[font] >>> 8;
		byte spacing = (byte) fontSpacing[font];
		Image image = fontImages[font];
		int charShift = !fontProportional[font] ? 1 : 0;
		int color = fontColors[font];
		boolean hasFills = fontHasFills[font];
		int[][] fills = null;
		int end = offset + length;
		// pushClip yields -1 once all ten slots are taken, and popClip needs a real slot, so
		// nesting is limited to ten.
		int savedClip = pushClip(g);
		if (hasFills) {
			fills = fontGlyphFills[font];
			// Set once: drawImage does not change the color, so it holds for every fill.
			graphics.setColor(color);
		}
		for (int index = offset; index < end; index++) {
			char c = chars[index];
			int glyph;
			if ((glyph = glyphChars.indexOf(c) >> charShift) >= 0) {
				int source = sourceRects[glyph];
				int cellRect = cellRects[glyph];
				int offsetX = cellRect >>> 24;
				int offsetY = cellRect >>> 16 & 0xff;
				// Offsetting by the source position places that rect at drawX, drawY; the clip
				// below hides the rest of the font image.
				int imageX = x - (source >>> 24) + offsetX;
				int imageY = y - (source >>> 16 & 0xff) + offsetY;
				int sourceWidth = source >>> 8 & 0xff;
				int sourceHeight = source & 0xff;
				int advance = cellRect >>> 8 & 0xff;
				int cellHeight = cellRect & 0xff;
				int drawX = x + offsetX;
				int drawY = y + offsetY;
				// Each glyph is clipped to its cell inside the base clip, so fills cannot spill
				// into neighbours.
				clipToRect(g, x, y, advance, cellHeight);
				// 16711935 (magenta) marks a font without filled backgrounds.
				if (hasFills && color != 16711935) {
					int[] glyphFill;
					for (int fillIndex = (glyphFill = fills[glyph]).length - 1; fillIndex >= 0; fillIndex--) {
						int fill = glyphFill[fillIndex];
						g.fillRect(x + (fill >>> 24), y + (fill >>> 16 & 0xff), fill >>> 8 & 0xff, fill & 0xff);
					}
				}
				if (sourceWidth > 0 && sourceHeight > 0) {
					clipToRect(g, drawX, drawY, sourceWidth, sourceHeight);
					g.drawImage(image, imageX, imageY, 0);
				}
				x += advance + spacing;
			} else if (c == ' ') {
				x += spaceWidth + spacing;
			}
		}
		popClip(g, savedClip);
	}

	private static int       worldX;
	private static int       worldY;
	private static short[]   tileLinks;
	private static int       mapOffset = 0;
	private static int       loadStep;
	private static int[]     objectIds = new int[ 50 ];
	private static int[]     clipRect = new int[ 4 ];
	private static int[]     viewRect = new int[ 4 ];
	private static int       selectedItem = -1;
	private static int       hoverItem = -1;
	private static boolean   statusScreenPending = false;
	private static int       spawnX;
	private static int       spawnY;
	private static int       spawnType;
	private static int       bonusCount = 0;
	private static int       lifeCount = 0;
	private static int       targetIndex = -1;
	// Scroll effect duration
	private static int       scrollDuration = -1;
	private static int       memoryLimit = 1224;
	private static int       maxRetries = 4;
	private static boolean   highlightOn = false;
	private static Image     splashImage;
	private static short[][] levelTables;
	private static long[]    tweenStartTimes;
	private static int[]     tweenStepCounts;
	private static int[]     tweenTicks;
	private static int[]     tweenDeltas;
	private static int[]     tweenRepeats;
	private static int[]     tweenTargets;
	private static int[]     tweenValues;
	private static boolean   leftPressed = false;
	private static int       margin = 2;
	private static String[]  appPropertyKeys = { "MIDlet-Vendor", "Website-URL" };
	private static int       textBaseDelay;                  // base display time of a text page
	private static int       textWordDelay;                  // additional display time per word
	private static char[]    ellipsisChars = { '\u2026' };
	private static short[]   fontSpacing;
	private static char[]    numberChars;
	private static int[]     defaultColorRuns = new int[2];
	private static Display   display;
	private static volatile Thread gameThread;
	private static int       requestedState;
	private static volatile long hideTime;
	private static volatile long showTime;
	private static long      lastSlowFrame;
	private static int       frameMillis;
	private static boolean   loading;
	private static int       overlayX;
	private static int       overlayY;

	private static void setFontColor( int font, int color ) {
		fontColors[ font ] = color;
	}

	private static int getStringWidth( int font, String text ) {
		char[] chars = text.toCharArray();
		return charsWidth( font, chars, 0, chars.length );
	}

	/**
	 * Draws a number right-aligned in the given number of digits (-1 = as many as needed).
	 */
	private static void drawNumber( int font, int value, int digits, int x, int y, boolean padded, boolean signed ) {
		boolean negative;
		if ( negative = value < 0 ) {
			value = -value;
		}
		if ( digits == -1 ) {
			int rest = value;
			digits = 0;
			do {
				if ( rest < 0 ) {
					break;
				}
				digits++;
			} while ( ( rest /= 10 ) != 0 );
		}
		int length = digits + ( negative ? 1 : 0 );
		if ( numberChars == null || numberChars.length < length ) {
			numberChars = new char[ length ];
		}
		for ( int i = length - 1; i >= 0; i-- ) {
			numberChars[ i ] = '0';
			numberChars[ i ] += value % 10;
			// leading zeros become blanks
			if ( value == 0 && i < length - 1 ) {
				numberChars[ i ] = ' ';
			}
			value /= 10;
		}
		if ( negative ) {
			numberChars[ 0 ] = negative ? '-' : '+';
		}
		drawChars( font, numberChars, 0, length, x, y );
	}

	/**
	 * Breaks a text into lines and returns its layout.
	 * Layout slots: 0 line count, 1 lines per page, 2 lines on the current page, 3 first line of the page,
	 * 4 next line, 5 page width, 6 total height, 7 page height, 8 highest page, 10 page counter,
	 * 13 font, 14 display time, 15 line spacing, 16 maximal width, from 17 on the lines
	 * as (start << 16) + length, with bit 15 set on cut lines.
	 */
	private static int[] wrapText( char[] text, char endMarker, int maxWidth, int maxHeight, int startLine, int lineSpacing, boolean markup ) {
		showOverlay( 4 );
		int lineLength = text.length;
		int lineCount = 0;
		int widest = 0;
		int[] lines = new int[ 100 ];
		int narrowWidth;
		if ( ( narrowWidth = charWidth( 0, 'i', true ) ) <= 0 ) {
			narrowWidth = 2;
		}
		int maxChars = Math.max( maxWidth / narrowWidth, 1 );
		int start = 0;
		int textLength = text.length;
		for ( ; lineLength >= 0 && lineCount < 100; lineCount++ ) {
			int lineWidth = 0;
			int skip = 0;
			lineLength = Math.min( maxChars, textLength - start );
			int fitLength = -1;
			int endIndex = -1;
			int breakIndex = -1;
			int newlineIndex = -1;
			int spaceIndex = -1;
			int cut = 0;
			if ( lineLength <= 0 ) {
				break;
			}
			for ( int i = 0; i < lineLength && endIndex == -1 && newlineIndex == -1; i++ ) {
				if ( lineWidth <= maxWidth ) {
					fitLength = i + 1;
				} else if ( spaceIndex >= 0 ) {
					break;
				}
				char ch;
				if ( ( ch = text[ start + i ] ) == ' ' ) {
					spaceIndex = i;
				} else if ( markup ) {
					if ( newlineIndex == -1 && ch == '\\' ) {
						newlineIndex = i;
					} else if ( breakIndex == -1 && ch == '~' ) {
						breakIndex = i;
					} else if ( breakIndex == -1 && ch == '_' ) {
						breakIndex = i;
					} else if ( endIndex == -1 && i == lineLength - 1 && start + lineLength == text.length ) {
						endIndex = i + 1;
					} else if ( ch == '|' ) {
						// non-breaking space
						text[ start + i ] = ' ';
						ch = ' ';
					}
				}
				lineWidth += charWidth( 0, ch, true );
			}
			if ( newlineIndex >= 0 && newlineIndex < lineLength || endIndex >= 0 && endIndex < lineLength || breakIndex >= 0 && breakIndex < lineLength ) {
				if ( newlineIndex >= 0 && newlineIndex < lineLength ) {
					lineLength = newlineIndex;
				}
				if ( endIndex >= 0 && endIndex < lineLength ) {
					lineLength = endIndex;
				}
				if ( breakIndex >= 0 && breakIndex < lineLength ) {
					lineLength = breakIndex;
				}
				skip = 1;
			} else if ( lineWidth > maxWidth && spaceIndex >= 0 ) {
				lineLength = spaceIndex;
				skip = 1;
			}
			// no break fits: cut the line and leave room for the ellipsis
			if ( fitLength < lineLength ) {
				lineLength = fitLength - 3;
				skip = 0;
				cut = 1;
			}
			int width;
			if ( ( width = charsWidth( 0, text, start, lineLength ) ) > widest ) {
				widest = width;
			}
			lines[ lineCount ] = ( start << 16 ) + lineLength + ( cut != 0 ? 32768 : 0 );
			start += lineLength + skip;
		}
		int[] layout = new int[ lineCount + 17 ];
		int lineHeight = fontHeight( 0 ) + lineSpacing;
		int linesPerPage = maxHeight / lineHeight;
		layout[ 0 ] = lineCount;
		layout[ 15 ] = lineSpacing;
		layout[ 1 ] = linesPerPage;
		layout[ 3 ] = -1;
		layout[ 4 ] = 0;
		layout[ 5 ] = widest;
		layout[ 6 ] = lineCount * lineHeight;
		layout[ 16 ] = maxWidth;
		if ( lineCount > 0 ) {
			layout[ 11 ] = linesPerPage * lineHeight / lineCount;
			layout[ 12 ] = linesPerPage * lineHeight % lineCount;
		}
		layout[ 10 ] = -1;
		layout[ 9 ] = 0;
		layout[ 13 ] = 0;
		System.arraycopy( lines, 0, layout, 17, lineCount );
		layout[ 8 ] = 0;
		// find the highest page
		while ( !isLastPage( layout ) ) {
			layoutNextPage( text, layout );
			if ( layout[ 8 ] < layout[ 7 ] ) {
				layout[ 8 ] = layout[ 7 ];
			}
		}
		layoutNextPage( text, layout );
		showOverlay( -1 );
		return layout;
	}

	private static void seekPage( char[] text, int[] layout ) {
		if ( layout[ 3 ] <= 0 ) {
			return;
		}
		int target = layout[ 3 ];
		layout[ 3 ] = -1;
		layout[ 4 ] = 0;
		while ( layout[ 4 ] < target || layout[ 3 ] == -1 ) {
			layoutNextPage( text, layout );
		}
	}

	private static void layoutNextPage( char[] text, int[] layout ) {
		// wrap around after the last page
		if ( isLastPage( layout ) ) {
			layout[ 3 ] = -1;
			layout[ 4 ] = 0;
		}
		int first = layout[ 3 ] = layout[ 4 ];
		int count;
		if ( ( count = layout[ 1 ] ) > layout[ 0 ] - first ) {
			count = layout[ 0 ] - first;
		}
		int lineCount = 0;
		int words = 0;
		layout[ 14 ] = textBaseDelay;
		int width = 0;
		while ( lineCount < count ) {
			int index = first + 17 + lineCount;
			int lineStart = layout[ index ] >>> 16;
			int lineLength = layout[ index ] & 0x7fff;
			int wordStart = lineStart;
			width = layout[ 16 ];
			int lineWidth;
			if ( ( lineWidth = charsWidth( layout[ 13 ], text, lineStart, lineLength ) ) > width ) {
				width = lineWidth;
			}
			// count the words longer than three characters
			for ( int i = lineStart; i < lineStart + lineLength; i++ ) {
				char ch;
				if ( ( ch = text[ i ] ) == ' ' ) {
					if ( i - wordStart > 3 ) {
						words++;
					}
					wordStart = i;
				}
			}
			if ( lineStart + lineLength - wordStart > 3 ) {
				words++;
			}
			lineCount++;
			if ( text.length <= lineStart + lineLength ) {
				continue;
			}
			char next;
			if ( ( next = text[ lineStart + lineLength ] ) == '_' ) {
				words = 0;
			}
			if ( next == '~' || next == '_' ) {
				break;
			}
		}
		layout[ 4 ] = first + lineCount;
		layout[ 2 ] = lineCount;
		layout[ 14 ] += words * textWordDelay;
		layout[ 7 ] = lineCount * ( fontHeight( layout[ 13 ] ) + layout[ 15 ] );
		layout[ 5 ] = width;
		layout[ 10 ]++;
	}

	private static boolean isLastPage( int[] layout ) {
		if ( layout == null ) {
			return true;
		}
		if ( layout[ 4 ] >= layout[ 0 ] ) {
			return true;
		}
		return false;
	}

	/**
	 * Draws the current page of a wrapped text; colorRuns holds pairs of (start << 16) + length and a color.
	 */
	private static void drawWrappedText( int x, int y, int width, int anchor, char[] text, int[] layout, int[] colorRuns ) {
		if ( layout == null ) {
			layout = wrapText( text, '\0', screenWidth, 1000, 0, 2, true );
		}
		int font = layout[ 13 ];
		int savedColor = fontColors[ font ];
		if ( colorRuns == null ) {
			( colorRuns = defaultColorRuns )[ 0 ] = text.length;
			colorRuns[ 1 ] = fontColors[ font ];
		}
		int lineHeight = fontHeight( font ) + layout[ 15 ];
		int index = 17 + layout[ 3 ];
		int pageWidth = layout[ 5 ];
		switch ( anchor & 0xc ) {
		case 4:
			x -= layout[ 5 ];
			break;
		case 8:
			x -= layout[ 5 ] >> 1;
			break;
		default:
			break;
		}
		switch ( anchor & 0x30 ) {
		case 16:
			y -= layout[ 7 ];
			break;
		case 32:
			y -= layout[ 7 ] >> 1;
			break;
		default:
			break;
		}
		// keep the text on the screen
		if ( ( anchor & 0x40 ) != 0 ) {
			int maxX = screenWidth;
			if ( x < 0 ) {
				x = 0;
			} else if ( x + layout[ 5 ] > maxX ) {
				x = maxX - layout[ 5 ];
			}
			if ( y < 0 ) {
				y = 0;
			}
		}
		int bottom = layout[ 7 ] + y;
		int run = 0;
		int runEnd = ( colorRuns[ 0 ] >>> 16 ) + ( colorRuns[ 0 ] & 0xffff );
		while ( index < layout.length && y + lineHeight <= bottom ) {
			int offset = 0;
			int lineStart = layout[ index ] >>> 16;
			int lineLength = layout[ index ] & 0xffff;
			while ( lineStart > runEnd ) {
				run += 2;
				runEnd = ( colorRuns[ run ] >>> 16 ) + ( colorRuns[ run ] & 0xffff );
			}
			fontColors[ font ] = colorRuns[ run + 1 ];
			boolean cut = false;
			if ( lineLength >>> 15 == 1 ) {
				lineLength &= 0x7fff;
				cut = true;
			}
			int lineWidth = charsWidth( font, text, lineStart, lineLength );
			switch ( anchor & 3 ) {
			case 1:
				offset = ( pageWidth - lineWidth ) >> 1;
				break;
			case 2:
				offset = pageWidth - lineWidth;
				break;
			default:
				break;
			}
			if ( offset < 0 ) {
				offset = 0;
			}
			int drawn = 0;
			// draw the parts of the line that lie in earlier color runs
			while ( lineStart + lineLength > runEnd ) {
				int part;
				if ( ( part = runEnd - lineStart ) > 0 ) {
					drawChars( font, text, lineStart, part, x + offset + drawn, y );
					drawn = drawn + charsWidth( font, text, lineStart, part ) + (byte) fontSpacing[ font ];
					lineStart += part;
					lineLength -= part;
				}
				run += 2;
				runEnd = ( colorRuns[ run ] >>> 16 ) + ( colorRuns[ run ] & 0xffff );
				fontColors[ font ] = colorRuns[ run + 1 ];
			}
			drawChars( font, text, lineStart, lineLength, x + offset + drawn, y );
			if ( cut ) {
				drawChars( font, ellipsisChars, 0, 1, x + offset + lineWidth, y );
			}
			y += lineHeight;
			index++;
			layout[ 4 ] = index - 17;
			char next;
			if ( text.length > lineStart + lineLength && ( ( next = text[ lineStart + lineLength ] ) == '~' || next == '_' ) ) {
				break;
			}
		}
		fontColors[ font ] = savedColor;
	}

	/**
	 * Creates a new GameCanvas object.
	 *
	 * @param m the corresponding MIDlet
	 * @param d the corresponding display
	 */
	public GameScreen( MIDlet m, Display d ) {
		super( false );
		instance = this;

		midlet      = (GameMidlet) m;
		display     = d;
		gameState    = 0;

		handleCommand( 0 );
	}

	public final synchronized void startThread()
	{
		if( gameThread == null ) {
			gameThread = new Thread( this );
			gameThread.start();
		}
		handleCommand( 1 );
	}

	public final void hideNotify()
	{
		// notify the engine about this event
		synchronized ( GameScreen.class ) { flags |= 1; }
		hideTime = System.currentTimeMillis();

		handleCommand( 4 );
	}

	public final void showNotify()
	{
		// notify the engine about this event
		synchronized ( GameScreen.class ) { flags |= 2; }
		showTime = System.currentTimeMillis();

		handleCommand( 5 );
	}

	public static void stopThread()
	{
		gameThread = null;
		handleCommand( 3 );
		stopAllSounds();
	}

	// ************************************************************************
	/**
	 * Pauses the program.
	 */
	// ************************************************************************
	private final static boolean handlePause() {

		if ( gameState == 3 ) {
			return false;
		}

		if ( ( flags & 0xd ) == 0 ) {
			return false;
		}

		if ( ( flags & 1 ) != 0 ) {
			int delta = (int) ( frameStart - lastSlowFrame );

			if ( delta > 0 && delta < 3000 ) {
				frameStart = lastSlowFrame;
			}
		}

		setPaused( true );

		final int prevState = gameState;
		gameState = 3;

		// wait while the screen size is unsupported
		while ( ( flags & 8 ) != 0 ) {
			if ( display.getCurrent() == instance ) {
				presentFrame();
			}
			throttle( 200 );
		}

		// wait until the canvas has been shown again for a while
		if ( ( flags & 1 ) != 0 ) {
			long timeStamp = 0;

			while ( timeStamp == 0
					|| ( timeStamp > System.currentTimeMillis() ) || ( ( flags & 8 ) != 0 ) ) {
				if ( ( flags & 1 ) != 0 ) {
					synchronized ( GameScreen.class ) { flags &= ~1; }

					timeStamp  = 0;
				}
				if ( ( flags & 2 ) != 0 ) {
					synchronized ( GameScreen.class ) { flags &= ~2; }

					// a hide after the last show means waiting for the next show
					if ( hideTime > showTime ) {
						timeStamp = 0;
					} else {
						timeStamp = showTime + 250L;
					}
				}
				// sound stopped, if supported
				if ( musicPlayer != null ) {
					try {
						musicPlayer.stop();
					} catch ( Throwable t ) {
					}
				}

				throttle( 10 );

				if ( ( flags & 8 ) != 0 ) {
					if ( display.getCurrent() == instance ) {
						presentFrame();
					}
				}

				throttle( 200 );
			}
		}

		// make sure that  all keys missed during pauses don't have any effect
		resetKeys();

		// wait until the shown title has been confirmed
		while ( titleText != null
				&& ( ( currentAction != 9 ) || ( ( flags & 8 ) != 0 ) ) ) {
			if ( display.getCurrent() == instance ) {
				presentFrame();
			}
			throttle( 50 );
		}

		// now we've really resumed
		synchronized ( GameScreen.class ) { flags &= ~( 1 | 2 ); }

		// reset the current state
		gameState = prevState;

		// make sure that  all keys missed during pause have no effect
		resetKeys();

		setPaused( false );

		frameStart = System.currentTimeMillis();

		return true;
	}

	/// update the size of the viewport
	private final static void updateCanvasSize() {
		// query the new dimension
		final int w = ( ( (Displayable) instance ).getWidth() );
		final int h = ( ( (Displayable) instance ).getHeight() );

		// check if no changes
		if ( ( w == 0 )
				|| ( h == 0 )
				|| ( ( screenWidth == w ) && ( screenHeight == h ) ) ) {

			return;
		}

		// flag a screen size the game cannot use
		if ( !isAtMost( w, h ) ) {
			synchronized ( GameScreen.class ) { flags |= 8; }
		} else {
			synchronized ( GameScreen.class ) { flags &= ~8; }

		}

		screenWidth  = w;
		screenHeight = h;

	}

	// =============================================================================
	// GAME LOOP
	// =============================================================================

	/**
	 * The start of the thread, which displays the menu and handles its states.
	 */
	public final void run() {
		int tickInterval = 50;

		setFullScreenMode( true );
		// some phones need several tries
		while ( display.getCurrent() != this ) {
			display.setCurrent( this );
			try {
				Thread.sleep( 20L );
			} catch ( Exception e ) {
			}
		}

		setFullScreenMode( true );

		// set the canvas size
		while ( screenWidth == 0 || screenHeight == 0 ) {
			updateCanvasSize();
			try {
				Thread.sleep( 100L );
			} catch ( Exception e ) {
			}
		}

		// set the graphics
		graphics = null;
		graphics = getGraphics();

		presentFrame();

		collectGarbage();

		// measure the granularity of the system timer
		frameMillis = 0;
		for ( int i = 0; i < 8; i++ ) {
			long previousTick = System.currentTimeMillis();
			long tickStart;
			while ( ( tickStart = System.currentTimeMillis() ) == previousTick ) {
				Thread.yield();
			}
			int deltaTime;
			while ( ( deltaTime = (int) ( System.currentTimeMillis() - tickStart ) ) == 0 ) {
				Thread.yield();
			}
			frameMillis += deltaTime;
		}
		// now get the average
		frameMillis >>= 3;

		handleCommand( 7 );

		while ( Thread.currentThread() == gameThread && ( !exitRequested ) ) {
			frameStart = System.currentTimeMillis();

			// reset re-render flag
			frameReady      = false;

			switch ( gameState ) {

			case 0: {
				int slotCount = 5;
				tweenStartTimes       = new long[ slotCount ];
				tweenDuration      = new int[ slotCount ];
				tweenElapsed = new int[ slotCount ];
				tweenStepCounts         = new int[ slotCount ];
				tweenTicks         = new int[ slotCount ];
				tweenDeltas   = new int[ slotCount ];
				tweenRepeats    = new int[ slotCount ];
				tweenDone = new boolean[ slotCount ];
				tweenPingPong = new boolean[ slotCount ];
				tweenStopped = new boolean[ slotCount ];
				tweenFrom    = new int[ slotCount ];
				tweenTargets    = new int[ slotCount ];
				tweenValues    = new int[ slotCount ];

				loadImages( 1024 );
				loadConfig();

				if ( savedLanguage == -1 ) {
					setPhase( 0 );
				} else {
					setPhase( savedLanguage );
				}
				loadMenuFonts();

				loadImages( 3 );
				overlayX = screenWidth - progressLit.getWidth() - margin;
				overlayY    = margin;

				appTitle = ( (MIDlet) midlet ).getAppProperty( appPropertyKeys[ 1 ] );
				if ( appTitle != null ) {
					appTitle = appTitle.trim();
				}

				loadLanguage();
				setFlag( 18, false, false );

				// reset the current menu
				requestGameState( 999, false );

				clearFirst = true;
				loading = true;

				if ( !exitRequested ) {
					appTitle = ( (MIDlet) midlet ).getAppProperty( appPropertyKeys[ 1 ] );
					if ( appTitle != null ) {
						appTitle = appTitle.trim();
					}

					// run the loading sequence
					actionPending = 0;
					runLoadingSequence();
				}

				int randomCount = 2;
				randoms  = new Random[ randomCount ];
				for ( int i = 0; i < randomCount; i++ ) {
					randoms[ i ] = new Random();
				}

				setPhase( 100 );
				setProgress( 4 );

				setProgress( 15 );

				loadMenuFonts();

				setProgress( 20 );

				loadResources();

				setProgress( 40 );
				computeViewTiles();

				functionBytes = (byte[]) readArray( openStream( "/functions.bin", -1 ), 1, 1 );

				setProgress( 45 );
				final byte[] scriptBytes  = loadBytes( "/scripts.bin", -1 );

				setProgress( 100 );
				setPhase( -1 );

				// assign the bytecode
				resetVm( false, true );
				bytecode = scriptBytes;
				bytecodeLength = scriptBytes.length;

				queueOrSpawn( 0, true, 0, false );
				setFlag( 19, leftPressed, true );

				loading = false; triggersEnabled = true;

				if ( gameState == 0 && requestedState <= 0 ) {
					requestGameState( 999, false );
				}
				break;
			}
			case 1:
				// temporarily go back to the previous state
				gameState = previousState;
				handlePause();
				break;
			default: {

				if ( !highlightOn && canScroll ) {
					startMessage( false );
				}

				frameCounter++;

				if ( inGameMenuRequested ) {
					runInGameMenu( true );
				}

				if ( backToTitlePending ) {
					resetVm( true, false );
					queueOrSpawn( 22, false, 0, false );
					backToTitlePending = false;
				}

				if ( fireRequested ) {
					blinkSelection();
					fireRequested = false;
				}

				if ( backRequested ) {
					blinkSelection();
					backRequested = false;
				}

				// show the ranking
				if ( statusScreenPending ) {

					final int savedSlot = runningSlot;
					final int[] savedIds = new int[ 16 ];
					for ( int i = 0; i < 16; i++ ) {
						runningSlot = i;
						savedIds[ i ] = claimCurrentSlot();
					}

					clearSlots();

					partyMembers    = new int[ 4 ];
					for ( int i = 0; i < partyMembers.length; i++ ) {
						partyMembers[ i ] = 0 + i;
					}
					// sort by descending value, equal values by ascending index
					do {
						boolean updated = false;
						for ( int i = 1; i < partyMembers.length; i++ ) {

							final int prevValue = getStat( partyMembers[ i - 1 ], 10 );
							final int value = getStat( partyMembers[ i ], 10 );
							if ( prevValue < value ) {
								final int swap = partyMembers[ i ];
								partyMembers[ i ]  = partyMembers[ i - 1 ];
								partyMembers[ i - 1 ] = swap;
								if ( i > 1 ) {
									--i;
								}
								updated = true;
							} else if ( prevValue == value && partyMembers[ i - 1 ] > partyMembers[ i ] ) {

								final int swap = partyMembers[ i ];
								partyMembers[ i ]  = partyMembers[ i - 1 ];
								partyMembers[ i - 1 ] = swap;
								if ( i > 1 ) {
									--i;
								}
								updated = true;
							}
						}
						if ( !updated ) {
							break;
						}
					} while ( true );

					{
						statusScreenPending      = false;

						resetMenu();

						canDismiss = true;
						resetKeys();
						isFinished      = false;
						abortRequested     = false;

						int timeSlice = 50;

						menuCursor = 0;
						setMessage( getStat( partyMembers[ menuCursor ], 6 )
								, -1, true );
						hidden = true;
						while ( !isFinished ) {

							frameStart  = System.currentTimeMillis();

							frameReady = false;

							updateScreen( timeSlice );

							presentFrame();

							timeSlice = frameTick();

							final int command = commandResult;
							resetKeys();

							switch ( command ) {
							case 2:
								menuCursor++;
								if ( menuCursor > 4 ) {
									menuCursor = 0;
								}
								if ( menuCursor == 4 ) {
									setMessage( 356
											, -1, true );
								} else {
									setMessage( getStat( partyMembers[ menuCursor ], 6 )
											, -1, true );
								}
								break;
							case 4:
								menuCursor--;
								if ( menuCursor < 0 ) {
									menuCursor = 4;
								}
								if ( menuCursor == 4 ) {
									setMessage( 356
											, -1, true );
								} else {
									setMessage( getStat( partyMembers[ menuCursor ], 6 )
											, -1, true );
								}
								break;
							case 9:
							case 10:
							case 11:
								isFinished      = true;
								abortRequested     = false;
								break;
							default:
								break;
							}
						}
						resetKeys();
						hidden = false;
					}
					statusScreenPending      = false;
					canDismiss  = false;
					releaseBuffers();

					// restore all slots
					for ( int i = 0; i < savedIds.length; i++ ) {
						restoreSlotState( savedIds[ i ] );
					}

					runningSlot = savedSlot;

				}
				runScriptTick( tickInterval );
				stepState( tickInterval );
				break;
			}
			}

			// all rendering is performed here...
			presentFrame();

			int sleepTime =  (int) ( 50L - System.currentTimeMillis() + frameStart );

			if ( sleepTime > 0 ) {
				throttle( sleepTime );
			} else {
				throttle( 1 );
			}

			tickInterval = advanceTimer( (int) ( System.currentTimeMillis() - frameStart ) );

			updateState();
		}

		if ( actionPending != -1 ) {
			graphics = null;
			graphics = getGraphics();
			runLoadingSequence();
		}

		handleCommand( 8 );

		if ( exitRequested ) {
			midlet.exitRequested();
		}
	}

	private final static void requestGameState( final int state, final boolean update ) {
		requestedState = state;
		if ( update ) {
			updateState();
		}
	}

    private static int anchorY;
    private static int modeIndex;
    private static int widthScale;
    private static int heightScale;
    private static int spawnCounter = 0;
    private static int[] entityOwnerB = new int[50];
    private static int[][] slotPaths = new int[4][];
    private static int[] slotTimers = new int[4];
    private static int[] slotStates = new int[4];
    private static int queueLength;
    private static char[] inputBuffer;
    private static int progressBase;
    private static boolean layoutDirty;
    private static int scrollLimit = 1224;
    private static int scrollStep = 4;
    private static char[] arrowGlyphs = {'\u00a6', '\u00ab', '\u00a7', '\u00aa'};
    private static short lastVariable;
    private static Image[] logoImagesAlt = null;
    private static Image fontSprite = null;
    private static Image fontSpriteAlt = null;
    private static long lastDrawTime = 0L;
    private static int clipWidthCache = 0;
    private static long pauseStartTime = 0L;
    private static boolean blinkState = false;
    private static long lastBlinkTime = System.currentTimeMillis();
    private static boolean showLayout = false;
    private static int textLineIndex;
    private static int initialSelection = -1;
    private static boolean[] clipSlotUsed = new boolean[10];
    private static volatile boolean overlayActive;
    private static int minSleep;
    private static volatile boolean renderIdle;
    private static volatile boolean renderBusy;
    private static volatile int rawKeyCode;
    private static volatile int lastKeyCode;
    private static int sleepScale;

    private static void updateState() {
        int i;
        // A negative requestedState means no change is pending. It is reset to -1 below so a
        // request is applied only once.
        if (requestedState >= 0) {
            previousState = gameState;
            gameState = requestedState;
            requestedState = -1;
            // Side effects run only on a real change, so requesting the current state again does
            // nothing.
            if (previousState != gameState) {
                writeVariable(31, gameState, false);
                frameReady = true;
                switch (gameState) {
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
                        // The battleLoaded flag stops this reload from running again until something
                        // clears the flag.
                        if (!battleLoaded) {
                            battleLoaded = true;
                            setPhase(100);
                            setProgress(20);
                            autoEndTime = -1L;
                            releaseTileImages();
                            setProgress(23);
                            scrollMode = initialSelection;
                            bufferOriginY = 0;
                            bufferOriginX = 0;
                            setProgress(27);
                            resetLayout();
                            setProgress(35);
                            focusSlot = -1;
                            activeScreen = -1;
                            for (i = 0; i < nextSlots.length; ++i) {
                                nextSlots[i] = -1;
                            }
                            frameCounter = readVariable(32);
                            short backdropIndex;
                            if ((backdropIndex = readVariable(33)) >= 0) {
                                backdropImage = loadImage("/b.bin", backdropIndex, 0, 0);
                            }
                            short boardIndex;
                            if ((boardIndex = readVariable(34)) >= 0) {
                                boardImage = loadImage("/b.bin", boardIndex, 0, 0);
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
                                for (i = 0; i < cloudOffsets.length; ++i) {
                                    cloudOffsets[i] = 256 + randomInt(1180);
                                    // The shift binds looser than the addition, so the whole sum
                                    // of cameraX and the scaled random value moves into the upper
                                    // 16 bits. The lower 16 bits keep the value set on the line
                                    // above.
                                    cloudOffsets[i] += cameraX + scaleRatio(true, randomInt(screenWidth << 1), cloudOffsets[i]) << 16;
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
                            setCameraX(350);
                            setCameraY(layoutW);
                            // This replaces the quarter-height value set above. For example, a
                            // screen 320 high gives 40.
                            midY = screenHeight >> 3;
                            drawnFlags = new boolean[entityIds.length];
                            setProgress(60);
                            markerSlot = registerEntity(globalVariables[57] = (short)allocObject(68, null, -100, -100), true);
                            targetMarkerSlot = registerEntity(globalVariables[58] = (short)allocObject(69, null, -100, -100), true);
                            setProgress(70);
                            final int entityTotal;
                            // The queue holds three ints per entity.
                            enemyQueue = new int[(entityTotal = globalVariables[49] + globalVariables[50]) * 3];
                            drawOrder = new int[entityTotal];
                            for (i = 0; i < entityTotal; ++i) {
                                // The draw order starts out as the identity order.
                                drawOrder[i] = i;
                            }
                            // -1 marks an empty entry in these per-slot tables.
                            for (i = 0; i < distanceTable.length; ++i) {
                                distanceTable[i] = -1;
                            }
                            for (i = 0; i < enabledFlags.length; ++i) {
                                enabledFlags[i] = false;
                            }
                            for (i = 0; i < drawAfterSlot.length; ++i) {
                                drawAfterSlot[i] = -1;
                            }
                            for (i = 0; i < attachedToSlot.length; ++i) {
                                attachedToSlot[i] = -1;
                            }
                            activeCount = 0;
                            // Swap neighbouring cells until they are ordered; restarts from the beginning after each swap
                            for (i = 0; i < globalVariables[46] - 1; ++i) {
                                final int idA = entityIds[i];
                                final int idB = entityIds[i + 1];
                                // Each cell packs its column above bit 8 and its row in the low 8
                                // bits. For example, 0x0302 is column 3, row 2.
                                final int colA = slotPlacements[i] >> 8;
                                final int rowA = slotPlacements[i] & 0xFF;
                                final int colB = slotPlacements[i + 1] >> 8;
                                final int rowB = slotPlacements[i + 1] & 0xFF;
                                // A pair swaps places when the lower id sits in a later cell,
                                // taking columns first and then rows within a column.
                                if (idA < idB && (colA == colB && rowA > rowB || colA > colB)) {
                                    // Both cells are cleared before either is placed again, so
                                    // each one can take the other's position.
                                    slotPlacements[i] = -1;
                                    slotPlacements[i + 1] = -1;
                                    tryPlaceSlot(i, rowB, colB);
                                    tryPlaceSlot(i + 1, rowA, colA);
                                    i = -1;
                                }
                            }
                            for (i = globalVariables[46]; i < globalVariables[48]; ++i) {
                                // The remaining entities go into column 2, one row per entity,
                                // shifted down by one when globalVariables[47] is 2. For example,
                                // with [46] at 3, entity 4 gets row 1, or row 2 when shifted.
                                tryPlaceSlot(i, i - globalVariables[46] + ((globalVariables[47] == 2) ? 1 : 0), 2);
                                final int entityId;
                                if (getStat(entityId = entityIds[i], 11) <= 0) {
                                    final int slotIndex = registerEntity(allocObject(47, null, getAttribute(entityId, 4), getAttribute(entityId, 5) - getAttribute(entityId, IDX_H)), true);
                                    // This links the new object's slot back to the entity index
                                    // that made it.
                                    attachedToSlot[slotIndex] = i;
                                    // This lowers the count after enemyQueue and drawOrder were
                                    // already sized from the larger total, so those arrays stay
                                    // big enough.
                                    globalVariables[50]--;
                                }
                            }
                            setProgress(77);
                            globalVariables[43] = -1;
                            globalVariables[42] = -1;
                            globalVariables[40] = -1;
                            globalVariables[39] = -1;
                            battleMode = -1;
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
        elapsedMillis += dt;
        sessionPlayMillis += dt;
        if (handlePause()) {
            dt = 50;
        }
        return dt;
    }

    // Sleeps for the scaled frame time and recalibrates the scale from the measured sleep
    private static int throttle(int millis) {
        final long startTime = System.currentTimeMillis();
        // sleepScale is a fixed-point factor where 1024 means 1.0. For example, millis 150 at
        // scale 1024 sleeps 151 ms, and at scale 512 it sleeps 76 ms.
        final int sleepMillis = (millis * sleepScale >> 10) + 1;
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

    private static void showOverlay(int mode) {
        overlayActive = true;
        // While loading, the overlay flag is set but nothing is drawn or slept.
        if (loading) {
            return;
        }
        if (mode == -1) {
            overlayImage = null;
            return;
        }
        // Only value 2 selects the back buffer. Any other value leaves no overlay image, so
        // nothing extra is drawn.
        overlayImage = ((mode == 2) ? progressLit : null);
        if (overlayImage != null) {
            presentFrame();
        }
        // With a frame time of 1 this sleeps only briefly, and the sleep scale may be
        // recalibrated.
        throttle(1);
    }

    private static void presentFrame() {
        // This stops a second render from starting while one is in progress, and it skips the
        // flush as well.
        if (renderBusy) {
            return;
        }
        renderIdle = false;
        final Graphics g = graphics;
        if (!renderIdle) {
            renderBusy = true;
            canvasGraphics = g;
            if (actionPending != -1) {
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
                    if (backgroundImage != null) {
                        // These coordinates center the background image, or stay at 0,0 when there
                        // is none.
                        originX = g.getClipWidth() / 2 - backgroundImage.getWidth() / 2;
                        originY = g.getClipHeight() / 2 - backgroundImage.getHeight() / 2;
                    }
                    switch (actionPending) {
                        case 1: {
                            // The three stacked images appear only while no exit has been
                            // requested. The title is always drawn at the bottom.
                            if (!exitRequested) {
                                g.drawImage(fontSprite, g.getClipWidth() / 2 - fontSprite.getWidth() / 2, 0, 0);
                                g.drawImage(fontSpriteAlt, g.getClipWidth() / 2 - fontSpriteAlt.getWidth() / 2, fontSprite.getHeight(), 0);
                                g.drawImage(logoImages[0], g.getClipWidth() / 2 - logoImages[0].getWidth() / 2, fontSprite.getHeight() + fontSpriteAlt.getHeight(), 0);
                            }
                            g.drawImage(titleImage, g.getClipWidth() / 2 - titleImage.getWidth() / 2, g.getClipHeight() - titleImage.getHeight(), 0);
                            break;
                        }
                        case 4: {
                            final int logoY = originY + 72;
                            g.drawImage(backgroundImage, originX, originY, 0);
                            // The three frames run one step apart and advance every 50 ms. For
                            // example, dt 51 picks frames 0, 1, 2 and dt 120 picks 1, 2, 0.
                            g.drawImage(logoImagesAlt[(int)((dt - 50L) / 50L % 3L)], originX + 10, logoY, 0);
                            g.drawImage(logoImagesAlt[(int)(dt / 50L % 3L)], originX + 62, logoY, 0);
                            g.drawImage(logoImagesAlt[(int)((dt + 50L) / 50L % 3L)], originX + 114, logoY, 0);
                            break;
                        }
                        case 3: {
                            g.drawImage(backgroundImage, originX, originY, 0);
                            g.drawImage(logoImages[0], originX + 11, g.getClipHeight() / 2 - logoImages[0].getHeight() / 2, 0);
                            g.drawImage(logoImages[1], originX + 63, g.getClipHeight() / 2 - logoImages[1].getHeight() / 2, 0);
                            g.drawImage(logoImages[2], originX + 115, g.getClipHeight() / 2 - logoImages[2].getHeight() / 2, 0);
                            break;
                        }
                        case 5: {
                            g.drawImage(backgroundImage, originX, originY, 0);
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
                // The caller's clip is saved before it is widened to the full screen.
                clipX = g.getClipX();
                clipY = g.getClipY();
                clipWidth = g.getClipWidth();
                clipHeight = g.getClipHeight();
                setBaseClip(g, 0, 0, screenWidth, screenHeight);
                // This assumes clipSlotUsed holds at least 10 entries, and it frees them all every
                // frame.
                for (int i = 0; i < 10; ++i) {
                    clipSlotUsed[i] = false;
                }
                if (overlayImage != null) {
                    // Anchor 20 is TOP | LEFT.
                    canvasGraphics.drawImage(overlayImage, overlayX, overlayY, Graphics.TOP | Graphics.LEFT);
                }
                else {
                    paintState();
                    if (gameState == 2) {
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
                                setBaseClip(gfx = canvasGraphics, 0, 0, screenWidth, screenHeight);
                                if (showLayout) {
                                    paintLayout(gfx);
                                }
                                layoutPanel(3);
                                updateTitleScroll();
                                fillPanel(gfx, 0, 3, panelX, panelY, panelWidth, panelHeight);
                                drawComparison(1, -1, 2, -1);
                                final long now;
                                // Comparing 250 ms buckets toggles the blink at most once per
                                // call, when a bucket boundary is crossed.
                                if ((now = System.currentTimeMillis()) / 250L != lastBlinkTime / 250L) {
                                    blinkState = !blinkState;
                                }
                                lastBlinkTime = now;
                                final char[] textChars = itemTexts[0];
                                int nextIndex;
                                final boolean atEnd;
                                // nextIndex is kept within the text length, and atEnd is true when
                                // textLineIndex is already the last character.
                                if (atEnd = ((nextIndex = textLineIndex + 1) == textChars.length)) {
                                    --nextIndex;
                                }
                                // The width is measured up to the cursor character, so the
                                // centered text does not shift while the cursor blinks.
                                final int textWidth = charsWidth(0, textChars, 0, nextIndex);
                                fontColors[0] = -13312;
                                // The cursor character blinks unless the text is fully shown
                                drawChars(0, textChars, 0, (!blinkState && !atEnd) ? (nextIndex - 1) : nextIndex, panelX + (panelWidth - textWidth) / 2, panelY + (panelHeight - fontHeight(0)) / 2);
                                break;
                            }
                        }
                    }
                }
                canvasGraphics = null;
                renderBusy = false;
            }
        }
        ((GameCanvas)instance).flushGraphics();
        renderIdle = true;
    }

    public final void sizeChanged(final int w, final int h) {
        // A zero width or height is ignored, so the canvas is never laid out at zero size.
        if (w == 0 || h == 0) {
            return;
        }
        updateCanvasSize();
        handleCommand(6);
    }

    public final void keyPressed(final int keyCode) {
        autoPlay = true;
        lastKeyCode = keyCode;
        rawKeyCode = keyCode;
        // Codes 49 to 57 are the digit keys 1 to 9, 42 is star and 35 is pound. The digits map to
        // the same results as the matching game actions below.
        switch (keyCode) {
            case Canvas.KEY_NUM1: {
                commandResult = 5;
                break;
            }
            case Canvas.KEY_NUM2: {
                commandResult = 1;
                break;
            }
            case Canvas.KEY_NUM3: {
                commandResult = 6;
                break;
            }
            case Canvas.KEY_NUM4: {
                commandResult = 4;
                break;
            }
            case Canvas.KEY_NUM5: {
                commandResult = 9;
                break;
            }
            case Canvas.KEY_NUM6: {
                commandResult = 2;
                break;
            }
            case Canvas.KEY_NUM7: {
                commandResult = 7;
                break;
            }
            case Canvas.KEY_NUM8: {
                commandResult = 3;
                break;
            }
            case Canvas.KEY_NUM9: {
                commandResult = 8;
                break;
            }
            case Canvas.KEY_STAR: {
                commandResult = 12;
                break;
            }
            case Canvas.KEY_POUND: {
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
                    switch (((Canvas)instance).getGameAction(keyCode)) {
                        case Canvas.FIRE: {
                            commandResult = 9;
                            break;
                        }
                        case Canvas.UP: {
                            commandResult = 1;
                            break;
                        }
                        case Canvas.DOWN: {
                            commandResult = 3;
                            break;
                        }
                        case Canvas.LEFT: {
                            commandResult = 4;
                            break;
                        }
                        case Canvas.RIGHT: {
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
        if (actionPending != -1) {
            final int command;
            switch (actionPending) {
                case 1: {
                    if ((command = commandResult) == 10) {
                        if (exitRequested) {
                            rightPressed = true;
                            actionPending = 6;
                        }
                        else {
                            leftPressed = true;
                            actionPending = 2;
                        }
                    }
                    if (command == 11) {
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
            if ((currentAction = commandResult) == 10 && (gameState == 6 || (gameState == 7 && !busy) || gameState == 5) && !blinkSuppressed) {
                backRequested = true;
                runInGameMenu(false);
            }
            if (currentAction == 11 && gameState == 6) {
                if (canScroll) {
                    fireRequested = true;
                }
                else if ((comboCount == 0 || tweenDone[3]) && comboCount == 3 && !highlightOn) {
                    confirmMode = true;
                }
            }
        }
    }

    public final void keyReleased(final int keyCode) {
        commandResult = 0;
        // -9999 marks that no key is held.
        rawKeyCode = -9999;
    }

    private static void resetKeys() {
        commandResult = (currentAction = 0);
        lastKeyCode = (rawKeyCode = -9999);
        // Unlike keyReleased, this also clears the last key and autoPlay.
        autoPlay = false;
    }

    protected final void pointerPressed(final int x, final int y) {
        // Taps are ignored until a prompt has been drawn and its width cached.
        if (clipWidthCache <= 0 || y > screenHeight) {
            return;
        }
        switch (actionPending) {
            case 1: {
                // A tap exactly on the midpoint matches neither half.
                if (x < clipWidthCache / 2) {
                    if (exitRequested) {
                        rightPressed = true;
                        actionPending = 6;
                    }
                    else {
                        leftPressed = true;
                        actionPending = 2;
                    }
                }
                if (x > clipWidthCache / 2) {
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

    protected final void pointerReleased(final int x, final int y) {
    }

    protected final void pointerDragged(final int x, final int y) {
    }

    private static void vibrate(final int duration) {
        // Vibration starts only when vibrationEnabled is set, but stopVibrate always runs so that any
        // vibration can be stopped.
        if (!vibrationEnabled) {
            return;
        }
        try {
            if (display != null) {
                display.vibrate(duration);
            }
        }
        catch (Exception ex) {}
    }

    private static void stopVibrate() {
        try {
            if (display != null) {
                // A duration of 0 stops any running vibration.
                display.vibrate(0);
            }
        }
        catch (Exception ex) {}
    }

    // The script VM's truth test: any non-zero value (true is pushed as 0xFFFF) is true.
    private static boolean isNonZero(int value) {
        return value != 0;
    }

    // Turns a boolean into the VM's value, 0xFFFF for true and 0 for false, as pushBool does.
    private static int maskFromFlag(boolean flag) {
        return flag ? 65535 : 0;
    }

    // True when a comes before b in activeIds, so a is drawn first, under b.
    private static boolean isBefore(int a, int b) {
        for (int k = 0; k < activeCount; k++) {
            short id = activeIds[k];
            if (id == a)
                return true;
            if (id == b)
                return false;
        }
        return false;
    }

    // Takes every copy of the object out of activeIds, clears its 0x8 view flag and queues a redraw of its area.
    private static void removeFromView(int id) {
        int removed = 0;
        int k = 0;
        while (k < activeCount) {
            if (activeIds[k] == id) {
                // The last entry fills the hole and the same position is checked again.
                activeIds[k] = activeIds[activeCount - 1];
                activeCount--;
                removed++;
                continue;
            }
            k++;
        }
        int state;
        if (((state = getStat(id, 2)) & 0x8) != 0) {
            setStat(id, 2, state & 0xFFFFFFF7);
            // The sprite is still on the map buffer, so the tiles under it are drawn again.
            refreshBounds(id);
        }
        if (removed > 1) {
            sortOpenList(true);
        } else if (removed == 1) {
            sortOpenList(false);
        }
    }

    // Rebuilds activeIds from scratch with the objects of the current layer inside the view, sorted by depth.
    private static void buildActiveList() {
        // reset() and rebuildLevel() leave the list null.
        if (activeIds == null)
            activeIds = new short[32];
        activeCount = 0;
        for (int id = 0; id < objectData.length; id++) {
            short[] entity;
            if ((entity = objectData[id]) != null && entity.length != 0) {
                int state = getStat(id, 2);
                // The 0x8 flag is set again from the view, so stale flags left by a level change go.
                if (isInView(entity)) {
                    if (activeCount >= activeIds.length)
                        activeIds = resizeShorts(activeIds, activeCount + 5);
                    activeIds[activeCount++] = (short) id;
                    setStat(id, 2, state | 0x8);
                } else {
                    setStat(id, 2, state & 0xFFFFFFF7);
                }
            }
        }
        sortOpenList(true);
    }

    // Makes room in candidates before moveToLayer or removeObject appends to it or swaps an entry out.
    private static void invalidateCandidates() {
        // candidates starts as new short[100]; appends do not check its length.
        if (candidateCount >= candidates.length)
            candidates = resizeShorts(candidates, candidateCount + 5);
    }

    // Sizes the title band above the panel from the title layout that setMessage built.
    private static void computeLayout() {
        if (labels == null) {
            titleHeight = 0;
            bottomMargin = 0;
            return;
        }
        // labelY[7] is the height of the title page; the band adds 2 px above and below it.
        titleHeight = labelY[7];
        bottomMargin = titleHeight + 4;
    }

    // Nothing to clear: the slots the ranking screen claimed are already halted by claimCurrentSlot.
    private static void clearSlots() {
    }

    // Drops the target-name title that the target selection loop showed with setMessage.
    private static void clearTargetTitle() {
        setMessage(-1, -1, false);
    }

    // State 4 draws no overlay on the map buffer, so a scroll has nothing to redraw on top.
    private static void redrawOverlay() {
    }


    // Switches gameState for a modal overlay and sets its drawMode; returns the previous gameState
    private static int switchGameState(int state, int mode) {
        int previous = gameState;
        // drawMode is set first, so a paint that sees the new state also sees its mode.
        drawMode = mode;
        gameState = state;
        return previous;
    }

    // Per-frame step of a modal loop: the same script tick and state step as run()'s main loop
    private static void updateScreen(int dt) {
        // Blocking natives claim their slot first, so updateSlots skips it here.
        runScriptTick(dt);
        stepState(dt);
    }

    // Measures the menu items and sizes and places the list or grid panel that paintList draws
    private static void layoutMenu() {
        // One text line plus a pixel above and below. Checkboxes and sliders are centred on the
        // line from rowY + 1.
        rowHeight = listLineHeight + 2;
        itemWidths = new int[itemTotal];
        int widest = 0;
        int widestAll = 0;
        itemTextLimit = 0;
        widgetWidth = 0;
        for (int i = 0; i < itemTotal; i++) {
            itemWidths[i] = charsWidth(0, itemTexts[i], 0, itemTexts[i].length);
            if (itemWidths[i] > widestAll) {
                widestAll = itemWidths[i];
            }
            // Room after the text for the widget: a 6 px gap, then the 16 px checkbox, the 46 px
            // slider or the square strip frame.
            int widget = 0;
            switch (itemKinds[i]) {
            case 1:
                widget = 6 + 16;
                break;
            case 2:
                widget = 6 + 46;
                break;
            case 4:
                if (valueIconStrip != null) {
                    widget = 6 + valueIconStrip.getHeight();
                }
                break;
            }
            if (itemKinds[i] == 1 || itemKinds[i] == 2 || itemKinds[i] == 4) {
                if (itemWidths[i] > itemTextLimit) {
                    itemTextLimit = itemWidths[i];
                }
                if (widget > widgetWidth) {
                    widgetWidth = widget;
                }
            } else if (itemWidths[i] > widest) {
                widest = itemWidths[i];
            }
        }
        // Text block plus widget; paintList clamps it to itemMaxWidth.
        itemSlack = itemTextLimit + widgetWidth;
        // The yes/no menu (layout 3) keeps the panel showText laid out; only the soft-key widths
        // and rowHeight are used.
        if (layoutFlags == 3) {
            return;
        }
        // A banner takes a band at the top of the panel.
        bottomMargin = panelText != null ? charWidths[7] + 4 : 0;
        int maxWidth = screenWidth - 16;
        // The panel keeps 30 px free above and below, and 4 px inside above and below the rows.
        int maxRows = (screenHeight - 60 - bottomMargin - 8) / rowHeight;
        if (maxRows < 1) {
            maxRows = 1;
        }
        int bar = 0;
        int width;
        if (layoutFlags == 1) {
            // Grid: as many columns of the widest item as fit, filled top to bottom.
            int cell = widestAll + 8;
            int cols = (maxWidth - 8) / cell;
            if (cols > itemTotal) {
                cols = itemTotal;
            }
            if (cols < 1) {
                cols = 1;
            }
            int rows = (itemTotal + cols - 1) / cols;
            if (rows > maxRows) {
                bar = 18;
                cols = (maxWidth - 8 - bar) / cell;
                if (cols > itemTotal) {
                    cols = itemTotal;
                }
                if (cols < 1) {
                    cols = 1;
                }
                rows = (itemTotal + cols - 1) / cols;
            }
            if (rows < 1) {
                rows = 1;
            }
            // No empty columns.
            cols = (itemTotal + rows - 1) / rows;
            if (cols < 1) {
                cols = 1;
            }
            columns = cols;
            gridRows = rows;
            scrollable = rows > maxRows;
            visibleRows = scrollable ? maxRows : rows;
            itemMaxWidth = widestAll;
            if (itemMaxWidth > maxWidth - 16 - bar) {
                itemMaxWidth = maxWidth - 16 - bar;
            }
            width = cols * (itemMaxWidth + 8) + 8 + bar;
            // The same fill order as paintList: down a column, moving on early so that every
            // remaining column keeps at least one item.
            gridCells = new int[rows][cols];
            columnSizes = new int[cols];
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < cols; c++) {
                    gridCells[r][c] = -1;
                }
            }
            int row = 0;
            int col = 0;
            for (int index = 0; index < itemTotal; index++) {
                gridCells[row][col] = index;
                columnSizes[col]++;
                if (row < rows - 1 && itemTotal - index > cols - col) {
                    row++;
                } else {
                    row = 0;
                    col++;
                }
            }
            // The cursor row is the item index modulo the rows (runMenu: selectedItemIndex % rowsPerColumn).
            rowsPerColumn = rows;
        } else {
            scrollable = itemTotal > maxRows;
            if (scrollable) {
                bar = 18;
            }
            visibleRows = scrollable ? maxRows : itemTotal;
            width = (widest > itemSlack ? widest : itemSlack) + 32 + bar;
        }
        if (panelText != null && width < charWidths[5]) {
            width = charWidths[5];
        }
        if (width > maxWidth) {
            width = maxWidth;
        }
        // initTextList sets both to -1: the size follows the items.
        if (panelWidth < 0) {
            panelWidth = width;
            panelX = screenWidth - panelWidth >> 1;
        }
        if (panelHeight < 0) {
            panelHeight = bottomMargin + 4 + visibleRows * rowHeight + 4;
            panelY = screenHeight - panelHeight - 30;
        }
        if (layoutFlags != 1) {
            // List text starts 16 px in (25 with the scroll bar) and is centred in this width.
            itemMaxWidth = panelWidth - 32 - bar;
        }
    }

    // Restarts the marquee of the newly selected item: a 20-frame pause, then scrolling left
    private static void onSelectionChanged() {
        marqueeOffset = 0;
        marqueeDirection = -1;
        menuTimer = 20;
    }

    // Closes leftover list or dialog overlay state before a screen that draws its own panel
    private static void resetMenu() {
        drawMode = -1;
        itemTexts = null;
    }

    // Clears the battle screen effects left from an earlier battle
    private static void resetLayout() {
        screenType = -1;
        frameCount = 0;
        animated = false;
        panX = 0;
        panY = 0;
        clearSource();
    }

    // Frees what the party/ranking screen allocated: the member order and its title label
    private static void releaseBuffers() {
        partyMembers = null;
        labels = null;
        labelY = null;
    }

    // Confirm feedback: blinks the selected item (or the pressed soft key label) for a few frames
    private static void blinkSelection() {
        for (int i = 0; i < 6; i++) {
            // Odd frames show the selected text in its first colour, even frames hide it.
            animating = (i & 1) != 0;
            blinkPhase = (i & 1) != 0 ? 0 : 100;
            presentFrame();
            throttle(50);
        }
        animating = true;
        blinkPhase = 0;
    }

    // Paints the layer common to states 5-7: the battle scene in state 7, then fades and effects
    private static void paintScreen() {
        // Not while the progress bar (phase 100) is up: the battle setup in updateState redraws
        // through setProgress before its tables (cloudOffsets, layerOffsets...) are all made.
        if ((gameState == 2 ? savedGameState : gameState) == 7 && phase != 100) {
            renderBattleFrame();
        }
        drawEffects();
    }

    // Font choice for the info panel; the draw calls here take their font per call, so nothing
    // is kept
    private static void selectFont(int font) {
    }

    // Text style for the info panel; colours go through fontColors per font, so nothing is kept
    private static void selectTextStyle(int style) {
    }

    // Sets the minimum dialog panel height that layoutPanel applies; -1 means none
    private static void setPanelLimit(int limit) {
        minPanelHeight = limit;
    }

    // Sound descriptor table, one entry per sound id: ids 0-43 are WAV effects (/sfx.bin entry id), id 44 is MIDI music (/m.bin entry 0).
    private static int[] soundDescriptors = {
            0x40001200, 0x40001201, 0x40001202, 0x40001203, 0x40001204, 0x40001205, 0x40001206, 0x40001207,
            0x40001208, 0x40001209, 0x4000120A, 0x4000120B, 0x4000120C, 0x4000120D, 0x4000120E, 0x4000120F,
            0x40001210, 0x40001211, 0x40001212, 0x40001213, 0x40001214, 0x40001215, 0x40001216, 0x40001217,
            0x40001218, 0x40001219, 0x4000121A, 0x4000121B, 0x4000121C, 0x4000121D, 0x4000121E, 0x4000121F,
            0x40001220, 0x40001221, 0x40001222, 0x40001223, 0x40001224, 0x40001225, 0x40001226, 0x40001227,
            0x40001228, 0x40001229, 0x4000122A, 0x4000122B, 0x8000112C };

    // Reads the "config" record: saved language, achievements, and the options (flags 0/2/3, volumes in variables 16/17) once the tables exist.
    private static void loadConfig() {
        DataInputStream in;
        if ((in = openInputRecord("config")) == null) {
            return;
        }
        try {
            savedLanguage = in.readByte();
            achievedFlags = in.readInt();
            reportedAchievements = in.readInt();
            boolean vibration = in.readBoolean();
            boolean sfx = in.readBoolean();
            boolean music = in.readBoolean();
            short effectVolume = in.readShort();
            short musicVolume = in.readShort();
            // At boot this runs before resetVm has made the tables; initTables loads the options again.
            if (globalVariables != null && flagBits != null) {
                // Flag 0 is set without its test vibration; only the vibration switch is applied.
                setFlag(0, vibration, false);
                vibrationEnabled = vibration;
                // Effects first: switching effects (on or off) turns music off, so music is applied last.
                setFlag(2, sfx, true);
                setFlag(3, music, true);
                writeVariable(16, effectVolume, true);
                writeVariable(17, musicVolume, true);
            }
        } catch (Exception e) {
        }
        closeStore(recordStore);
    }

    // Writes the "config" record: language (lastSlot), achievement masks, option flags 0/2/3 and the two volumes.
    private static void saveConfig() {
        DataOutputStream out;
        if ((out = openOutputRecord("config", true)) == null) {
            return;
        }
        try {
            out.writeByte(savedLanguage);
            out.writeInt(achievedFlags);
            out.writeInt(reportedAchievements);
            out.writeBoolean(isFlagSet(0));
            out.writeBoolean(isFlagSet(2));
            out.writeBoolean(isFlagSet(3));
            out.writeShort(globalVariables[16]);
            out.writeShort(globalVariables[17]);
        } catch (Exception e) {
        }
        flushRecord();
    }

    // Writes the "save" record: resume map/x/y (-1 = the hero's current layer/position), script variables and flags, level tables, persistent objects and play counters.
    private static void saveGameState(int map, int x, int y) {
        if (focusEntity >= 0) {
            if (map == -1) {
                map = getStat(focusEntity, 1);
            }
            if (x == -1) {
                x = getAttribute(focusEntity, 4);
            }
            if (y == -1) {
                y = getAttribute(focusEntity, 5);
            }
        }
        DataOutputStream out;
        if ((out = openOutputRecord("save", true)) == null) {
            return;
        }
        try {
            out.writeInt(map);
            out.writeInt(x);
            out.writeInt(y);
            out.writeShort(focusEntity);
            for (int i = 0; i < globalVariables.length; i++) {
                out.writeShort(globalVariables[i]);
            }
            out.write(flagBits);
            for (int i = 0; i < collectedBits.length; i++) {
                out.writeShort(collectedBits[i]);
            }
            for (int i = 0; i < itemCells.length; i++) {
                out.writeShort(itemCells[i]);
            }
            // Objects with flag 0x2 are the ones that survive level changes (rebuildLevel); all others come from the level data.
            int count = 0;
            for (int i = 0; i < objectData.length; i++) {
                if (objectData[i] != null && objectData[i].length > 1 && (getStat(i, 2) & 0x2) != 0) {
                    count++;
                }
            }
            out.writeShort(count);
            for (int i = 0; i < objectData.length; i++) {
                short[] cell;
                if ((cell = objectData[i]) != null && cell.length > 1 && (getStat(i, 2) & 0x2) != 0) {
                    out.writeShort(i);
                    out.writeShort(cell.length);
                    for (int k = 0; k < cell.length; k++) {
                        out.writeShort(cell[k]);
                    }
                }
            }
            out.writeLong(elapsedMillis);
            out.writeInt(totalHits);
            out.writeByte(specialKeyRuns);
            out.writeByte(altKeyRuns);
            out.writeByte(continueOnlyRuns);
        } catch (Exception e) {
        }
        flushRecord();
    }

    // Restores the "save" record over a fresh reset(): variables and flags (keeping the current options), level tables, persistent objects, play counters; puts the hero at the saved map/x/y.
    private static void loadGameState() {
        DataInputStream in;
        if ((in = openInputRecord("save")) == null) {
            return;
        }
        try {
            int map = in.readInt();
            int x = in.readInt();
            int y = in.readInt();
            reset();
            // The persistent objects reset() loaded from persobjs.bin are replaced by the saved ones.
            for (int i = 0; i < objectData.length; i++) {
                objectData[i] = null;
            }
            focusEntity = in.readShort();
            // Options belong to the config record, so the volumes and flags 0/2/3 stay as they are.
            short effectVolume = globalVariables[16];
            short musicVolume = globalVariables[17];
            int options = flagBits[0] & 0x0D;
            for (int i = 0; i < globalVariables.length; i++) {
                globalVariables[i] = in.readShort();
            }
            in.readFully(flagBits);
            globalVariables[16] = effectVolume;
            globalVariables[17] = musicVolume;
            flagBits[0] = (byte) ((flagBits[0] & ~0x0D) | options);
            for (int i = 0; i < collectedBits.length; i++) {
                collectedBits[i] = in.readShort();
            }
            for (int i = 0; i < itemCells.length; i++) {
                itemCells[i] = in.readShort();
            }
            for (int count = in.readShort(); count > 0; count--) {
                int id = in.readShort();
                short[] cell = new short[in.readShort()];
                for (int k = 0; k < cell.length; k++) {
                    cell[k] = in.readShort();
                }
                // objectData grows in steps of 4, as in allocObject.
                while (id >= objectData.length) {
                    short[][] cells = objectData;
                    objectData = new short[cells.length + 4][];
                    System.arraycopy(cells, 0, objectData, 0, cells.length);
                }
                objectData[id] = cell;
            }
            elapsedMillis = in.readLong();
            totalHits = in.readInt();
            specialKeyRuns = in.readByte();
            altKeyRuns = in.readByte();
            continueOnlyRuns = in.readByte();
            if (focusEntity >= 0 && map >= 0) {
                setStat(focusEntity, 1, map);
                setCellPosition(focusEntity, x, y);
            }
        } catch (Exception e) {
        }
        closeStore(recordStore);
    }

    // Deletes the "save" record store; errors (e.g. no save) are ignored.
    private static void clearGameSave() {
        try {
            RecordStore.deleteRecordStore("save");
        } catch (Exception e) {
        }
    }

    // Writes the "stats" record: what the party status screen shows (stats 6 and 10-19 of members 0-3, variables 67-71, play time).
    private static void saveStats() {
        DataOutputStream out;
        if ((out = openOutputRecord("stats", true)) == null) {
            return;
        }
        try {
            for (int member = 0; member < 4; member++) {
                out.writeShort(getStat(member, 6));
                for (int stat = 10; stat <= 19; stat++) {
                    out.writeShort(getStat(member, stat));
                }
            }
            for (int i = 67; i <= 71; i++) {
                out.writeShort(globalVariables[i]);
            }
            out.writeLong(elapsedMillis);
        } catch (Exception e) {
        }
        flushRecord();
    }

    // Puts the "stats" record (if any) back into members 0-3, variables 67-71 and the play time, then opens the party status screen (run() shows it while statusScreenPending is set).
    private static void showStats() {
        DataInputStream in;
        if ((in = openInputRecord("stats")) != null) {
            try {
                for (int member = 0; member < 4; member++) {
                    setStat(member, 6, in.readShort());
                    for (int stat = 10; stat <= 19; stat++) {
                        setStat(member, stat, in.readShort());
                    }
                }
                for (int i = 67; i <= 71; i++) {
                    globalVariables[i] = in.readShort();
                }
                elapsedMillis = in.readLong();
            } catch (Exception e) {
            }
            closeStore(recordStore);
        }
        statusScreenPending = true;
    }

    // Runs the text entry screen (drawMode 2) on the items built by initTextList/addItem: item 0 is
    // the text, whose last char is the end mark, items 1 and 2 are the soft-key labels. Returns the
    // entered length (the text goes to textBuffer, text id -2), or -1 when cancelled.
    private static int runTextEntry(char[] charset)
    {
        // A copy, so the text table entry that addItem stored is not changed.
        char[] text = new char[itemTexts[0].length];
        System.arraycopy(itemTexts[0], 0, text, 0, text.length);
        itemTexts[0] = text;
        int last = text.length - 1;
        textLineIndex = 0;
        canDismiss = true;
        resetKeys();
        savedGameState = switchGameState(2, 2);
        drawMode = 2;
        setPanelLimit(fontHeight(0) + 8);   // the entry box: one line of text (layoutPanel 3)
        int delay = 50;
        int result = -2;
        while (result == -2)
        {
            frameStart = System.currentTimeMillis();
            frameReady = false;
            int at = textLineIndex;
            switch (currentAction)
            {
            case 1:
            case 3:
                // Up steps to the next charset char, down to the previous one; a char not in the
                // charset counts as its last one.
                if (at < last)
                {
                    int c = 0;
                    while (c < charset.length - 1 && charset[c] != text[at])
                    {
                        c++;
                    }
                    text[at] = charset[(c + (currentAction == 1 ? 1 : charset.length - 1)) % charset.length];
                }
                break;

            case 2:
            case 9:
                // Fire on the end mark confirms; otherwise both move the cursor on.
                if (at < last)
                {
                    textLineIndex++;
                }
                else if (currentAction == 9)
                {
                    result = last;
                }
                break;

            case 4:
                if (at > 0)
                {
                    textLineIndex--;
                }
                break;

            case 10:
                result = last;
                break;

            case 11:
                result = -1;
                break;
            }
            resetKeys();
            updateScreen(delay);
            presentFrame();
            delay = frameTick();
        }
        setPanelLimit(-1);
        switchGameState(savedGameState, -1);
        savedGameState = -1;
        showText(null, -1, -1);             // as runMenu: the next menu gets no leftover title
        if (result >= 0)
        {
            textBuffer.setLength(0);
            textBuffer.append(text, 0, result);
        }
        frameStart = System.currentTimeMillis();
        canDismiss = false;
        return result;
    }
}
