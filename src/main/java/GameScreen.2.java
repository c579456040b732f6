import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    private static int activeCount;
    private static short[] activeIds;

    private static int bTarget;
    private static short[] candidates;

    private static short[] spareIds;
    private static short[] spareValues;

    private static int pendingId;
    private static int focusIndex2;

    private static int offsetX;
    private static int offsetY;
    private static int extentX;
    private static int extentY;

    private static int selectedIndex = -1;
    private static int lastKey;
    private static int menuPage;
    private static int cursorX2;
    private static int rowCount;
    private static int modeTicks;

    private static short[] groupTable;
    private static short[] auxSlots;
    private static int alphaLevel;

    // Unit table: four shorts per slot (entity, mask, x, y).
    private static short[] objectTable;
    private static int[] cooldownTimers;

    private static short[] frameIndexes;
    private static long[] deadlineTable;
    private static int aIIndex;

    private static char[][] textLines;
    private static int[] hpBuffer;
    private static int dirtyFlag;

    private static Image spriteBoard;
    private static int frameCounter = 0;

    private static int[] COLOR_SET = {1579319, 1966636, 1054222, 4857090};

    private static boolean[] dirtyFlags = new boolean[50];
    private static byte[] byteBuffer = new byte[100];
    private static int[] distanceTable = new int[50];
    private static int[] ownerTable = new int[50];

    private static boolean paused;
    private static short attributeA;

    private static int currentLayer;

    private static short[][] templateTable;
    private static short[][] cellData2;

    private static void setMode(int mode, int mt, int ma, int mt2) {

        clearMode();

        switch (mode) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:

            menuPage = 0;
            lastKey = mt;

            break;

        case 5:
        case 6:

            // clearMode has already run, so this return leaves no mode selected, and selectedIndex
            // stays -1.
            if (mt == ma)
                return;

            cursorX2 = mt;
            rowCount = ma;

            break;

        default:
            return;
        }

        selectedIndex = mode;
        modeTicks = mt2;

        for (int i = 0; i < activeCount; ++i)
            applyEasedScroll(activeIds[i]);
    }

    private static void clearMode() {

        if (selectedIndex == -1)
            return;

        for (int i = 0; i < cellData2.length; ++i) {

            short[] st = cellData2[i];

            if (st != null && st.length != 0) {

                int mt = getStat(i, 2);

                if ((mt & 0x40) != 0)
                    updateEntityFlags(i, 0);
            }
        }

        selectedIndex = -1;
    }

    private static void setMarked(int id, boolean marked) {

        int mt = getStat(id, 2);

        if (marked)
            mt |= 0x40;
        else
            mt &= ~0x40;

        setStat(id, 2, mt);

        // The scroll is reapplied only while a mode is selected.
        if (selectedIndex != -1)
            applyEasedScroll(id);
    }

    private static void queueSlot(int id, int owner, int x, int y, int hp, int s1, int s2, int s3) {

        int slot = -1;

        for (int i = 0; i < 3; ++i)
            if (groupTable[i * 5] < 0) {
                slot = i;
                break;
            }

        // All three groups are busy, so this returns before allocating any object.
        if (slot < 0)
            return;

        // From here on, id holds the allocated object, not the template index.
        id = allocObject(-1, templateTable[id], x, y);

        setStat(id, 4, hp);
        setStat(id, 5, 7);
        setEntityState(id, currentLayer, false, -1, -1, true);

        slot *= 5;

        // Each group takes five shorts: object, owner, then the three s values. A negative object
        // marks the group as free.
        groupTable[slot] = (short) id;
        groupTable[slot + 1] = (short) owner;
        groupTable[slot + 2] = (short) s1;
        groupTable[slot + 3] = (short) s2;
        groupTable[slot + 4] = (short) s3;
    }

    private static void addToRing(int id, int x, int y, int maxHp, int set, int clr) {

        id = allocObject(-1, templateTable[id], x, y);

        setStat(id, 4, maxHp);

        int mt = getStat(id, 2);
        mt |= set;
        mt &= ~clr;

        setStat(id, 2, mt);

        setEntityState(id, currentLayer, false, -1, -1, true);

        // This is a twelve-slot ring. The oldest entry is removed before its slot is reused.
        if (auxSlots[alphaLevel] >= 0)
            removeObject(auxSlots[alphaLevel]);

        auxSlots[alphaLevel] = (short) id;
        alphaLevel = (alphaLevel + 1) % 12;
    }

    private static void removeByType(int type) {

        for (int i = 0; i < 12; ++i)
            if (auxSlots[i] >= 0 && getStat(auxSlots[i], 0) == type) {
                removeObject(auxSlots[i]);
                // -1 marks the slot free, which addToRing checks before removing.
                auxSlots[i] = -1;
            }
    }

    private static void rebuildUnitList() {

        // Every slot is reset first so that no stale unit survives a shorter rebuild. Entities
        // past the fifteenth are dropped.
        for (int i = 0; i < 15; ++i)
            objectTable[i * 4] = -1;

        int j = 0;

        for (int i = 0; i < cellData2.length; ++i) {

            short[] st = cellData2[i];

            if (st == null || st.length == 0)
                continue;

            int mt = getStat(i, 2);

            if ((mt & 0x200) != 0)
                continue;

            if (getStat(i, 1) != currentLayer)
                continue;

            if ((getStat(i, 13) & 0x80) == 0)
                continue;

            if ((mt & 2) != 0)
                continue;

            if (j >= 15)
                return;

            int k = j * 4;

            objectTable[k + 0] = (short) i;
            // -1 marks the unit as unassigned. See findUnit.
            objectTable[k + 1] = -1;
            objectTable[k + 2] = (short) getAttribute(i, 4);
            objectTable[k + 3] = (short) getAttribute(i, 5);
            cooldownTimers[j] = 0;

            ++j;
        }
    }

    private static int findUnit(int start, int par) {

        for (int i = start; i < 15; ++i) {

            int j = objectTable[(i * 4) + 0];

            if (j < 0)
                continue;

            if (getStat(j, 1) != currentLayer)
                continue;

            int k = objectTable[(i * 4) + 1];

            // This matches only when k's bits are a subset of par. A slot left at -1 by
            // rebuildUnitList matches only par == -1.
            if ((par | k) != par)
                continue;

            return i;
        }

        return -1;
    }

    private static int pickBestUnit() {

        int fx = (focusIndex2 >= 0 ? getAttribute(focusIndex2, 4) : 0);
        int fy = (focusIndex2 >= 0 ? getAttribute(focusIndex2, 5) : 0);

        // mmr starts at -1, so any non-negative score wins. The result is -1 when every slot is
        // empty, off-layer or cooling down.
        int m = -1, mmr = -1;

        for (int i = 0; i < 15; ++i) {

            int k = objectTable[(i * 4) + 0];

            if (k < 0)
                continue;

            if (getStat(k, 1) != currentLayer)
                continue;

            if (cooldownTimers[i] > 0)
                continue;

            int mr = nextRandom(536870911);

            // Nearer units to the focused one score higher.
            if (focusIndex2 >= 0) {

                int px = getAttribute(k, 4) - fx;
                int py = getAttribute(k, 5) - fy;

                int pr = ceilPow2((px * px) + (py * py));
                // This is a ceiling division by the 24-pixel cell size, kept at 1 or more so the
                // divisor below stays at least 12.
                int steps = (pr + 24 - 1) / 24;

                if (steps <= 0)
                    steps = 1;

                // The bonus falls as the distance steps grow. For example, steps 1 gives
                // (536870911 / 12) * 12 = 536870904, and steps 13 gives (536870911 / 24) * 12 =
                // 268435452.
                mr += (536870911 / (steps + 12 - 1)) * 12;
            }

            // This bonus is larger than the 536870911 passed to nextRandom, so units whose stat 5
            // is zero are strongly preferred over the rest.
            if (getStat(k, 5) == 0)
                mr += 1073741823;

            if (mr > mmr) {
                mmr = mr;
                m = i;
            }
        }

        return m;
    }

    private static int getUnitField(int idx, int field) {
        return objectTable[(idx * 4) + field];
    }

    private static boolean containsUnit(int idx) {

        if (idx < 0)
            return false;

        for (int i = 0; i < 15; ++i) {
            int j = objectTable[(i * 4) + 0];
            if (j == idx)
                return true;
        }

        return false;
    }

    private static void setUnitField(int idx, int value) {
        objectTable[(idx * 4) + 1] = (short) value;
    }

    private static void setUnitTimer(int idx, int value) {

        // There is no early exit, so every slot holding idx gets the timer.
        for (int i = 0; i < 15; ++i) {
            int j = objectTable[(i * 4) + 0];
            if (j == idx)
                cooldownTimers[i] = value;
        }
    }

    private static void updateEntities(int updateTime) {

        long currentTime = System.currentTimeMillis();

        for (int i = 0; i < aIIndex; ++i) {

            int j = frameIndexes[(i * 2) + 1];

            if (getStat(j, 1) != currentLayer) {

                // An entity off the current layer with time left is skipped. Its deadline can only
                // be pulled in to now + updateTime, never pushed out.
                if (updateTime > 0 && deadlineTable[i] > currentTime) {

                    if (currentTime + updateTime < deadlineTable[i])
                        deadlineTable[i] = currentTime + updateTime;

                    continue;
                }

                int src = frameIndexes[(i * 2) + 0];

                int col = getAttribute(src, 4) / 24;
                int row = getAttribute(src, 5) / 24;

                // This snaps to the cell centre. For example, x = 50 gives col 2 and x = 60.
                int x = col * 24 + 12;
                int y = cellEnd(row);

                moveSprite(j, x, y);
                setStat(j, 4, getStat(src, 4));
                setStat(j, 5, getStat(src, 5));

                refreshEntity2(j);

                int n = getStat(j, 0);

                short[] st = templateTable[n];

                setStat(j, 2, st[2]);
                setStat(j, 13, st[13] | getStat(src, 15));
                setStat(j, 7, st[7]);

                setState(j, currentLayer);

                for (int p = 0; p < 15; ++p) {

                    int k = p * 4;

                    if (objectTable[k] != j)
                        continue;

                    objectTable[k + 2] = (short) x;
                    objectTable[k + 3] = (short) y;
                    cooldownTimers[p] = 0;
                }
            }

            // This is reached for every entry, including those on the current layer, so each
            // processed deadline is cleared to Long.MAX_VALUE.
            deadlineTable[i] = Long.MAX_VALUE;
        }
    }

    private static void addText(char[] text, int color, int x, int y, int value) {

        textLines[dirtyFlag] = text;

        int idx = dirtyFlag * 4;

        hpBuffer[idx + 0] = 0;
        hpBuffer[idx + 1] = x;
        hpBuffer[idx + 2] = y;
        hpBuffer[idx + 3] = value;

        // This is a three-entry ring with four ints per entry. The oldest text is overwritten.
        dirtyFlag = (dirtyFlag + 1) % 3;
    }

    private static void applyToRegion(int x, int y, int w, int h, int value) {

        for (int i = 0; i < bTarget; ++i) {

            int j = candidates[i];

            if (getStat(j, 1) != currentLayer)
                continue;

            int mt = getStat(j, 2);

            if ((mt & 0x200) != 0)
                continue;

            mt = getStat(j, 13);

            if ((mt & 0x200) == 0)
                continue;

            int xx = getAttribute(j, 4);
            int xy = getAttribute(j, 5);

            // The region is half-open: x to x + w - 1 and y to y + h - 1.
            if (!(xx >= x && xx < x + w && xy >= y && xy < y + h))
                continue;

            if (setStat(j, 4, value))
                refreshEntity2(j);
        }
    }

}
