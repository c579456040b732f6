/** Steps the play tests share: boot to the main menu, start a new game, hold keys, read the hero. */
final class Play {
    static final int V_HERO = 210, V_GEMS = 211;

    /** Boots without the language menu, says no to sound, and waits for the main menu. */
    static void toMainMenu() throws Exception {
        TitleTest.boot("multilang: 0\n");
        TitleTest.waitForMenu();
    }

    /** A list menu with that many items over the given state. */
    static Emu.Cond menu(final int under, final int items) {
        return new Emu.Cond() {
            public boolean holds() throws Exception {
                return Emu.getInt("gameState") == 2 && Emu.getInt("drawMode") == 0
                        && Emu.getInt("altMode") == under && Emu.getInt("itemTotal") == items;
            }
        };
    }

    /** State 6 with the map loaded and drawn. */
    static Emu.Cond onMap() {
        return new Emu.Cond() {
            public boolean holds() throws Exception {
                return Emu.getInt("gameState") == 6 && Emu.getInt("phase") == -1 && Emu.get("bufferImage") != null;
            }
        };
    }

    static Emu.Cond state(final int state) {
        return new Emu.Cond() {
            public boolean holds() throws Exception {
                return Emu.getInt("gameState") == state;
            }
        };
    }

    /** New game from the main menu; the name entry is confirmed as it is with the left soft key. */
    static void newGame() throws Exception {
        Emu.key(53);
        if (!Emu.waitFor(new Emu.Cond() {
            public boolean holds() throws Exception {
                return Emu.getInt("gameState") == 2 && Emu.getInt("drawMode") == 2;
            }
        }, 5000)) {
            throw new AssertionError("name entry");
        }
        Emu.key(-6);
        if (!Emu.waitFor(onMap(), 10000)) {
            throw new AssertionError("map");
        }
        Thread.sleep(500);
    }

    static void hold(int key, int ms) throws Exception {
        Emu.display().keyPressed(key);
        Thread.sleep(ms);
        Emu.display().keyReleased(key);
        Thread.sleep(300);
    }

    static int var(int n) throws Exception {
        return ((short[]) Emu.get("entityConstants"))[n];
    }

    /** Position attribute 4 (x) or 5 (y) of an object. */
    static int attr(int id, int n) throws Exception {
        short[] e = ((short[][]) Emu.get("cellData2"))[id];
        return e[e[0] + n];
    }

    /** The number of objects whose stat 7 has that value. */
    static int count(int stat7) throws Exception {
        short[][] cells = (short[][]) Emu.get("cellData2");
        int n = 0;
        for (int i = 0; i < cells.length; i++) {
            if (cells[i] != null && cells[i].length > 8 && cells[i][8] == stat7) {
                n++;
            }
        }
        return n;
    }
}
