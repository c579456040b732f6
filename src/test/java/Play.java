/** Steps the play tests share: boot to the main menu, start a new game, hold keys, read the hero. */
final class Play {
    static final int V_HERO = 210, V_GEMS = 211;
    /** Colours of the placeholder pictures: the sprite cards (animBanks.bin set 3) and the floor tile. */
    static final int SPRITE = 0xE0E040, FLOOR = 0x407040;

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
                        && Emu.getInt("savedGameState") == under && Emu.getInt("itemTotal") == items;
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

    /** The left soft key on the map: the in-game menu (Resume, Save, Status, Back to title). */
    static void inGameMenu() throws Exception {
        Emu.key(-6);
        if (!Emu.waitFor(menu(6, 4), 3000)) {
            throw new AssertionError("in-game menu");
        }
    }

    /** In-game menu, Back to title, and the main menu. */
    static void backToTitle() throws Exception {
        inGameMenu();
        for (int i = 0; i < 3; i++) {
            Emu.key(56);
        }
        Emu.key(53);
        if (!Emu.waitFor(menu(8, 5), 15000)) {
            throw new AssertionError("main menu");
        }
    }

    /** In-game menu: Save; back to title; Continue: Load game; the map. */
    static void saveAndContinue() throws Exception {
        inGameMenu();
        Emu.key(56);
        Emu.key(53);
        if (!Emu.waitFor(MapTest.MESSAGE, 3000)) {
            throw new AssertionError("saved");
        }
        Emu.key(53);
        backToTitle();
        Emu.key(56);
        Emu.key(53);
        if (!Emu.waitFor(menu(8, 2), 10000)) {
            throw new AssertionError("Continue");
        }
        Emu.key(53);
        if (!Emu.waitFor(onMap(), 10000)) {
            throw new AssertionError("map");
        }
    }

    static void hold(int key, int ms) throws Exception {
        Emu.display().keyPressed(key);
        Thread.sleep(ms);
        Emu.display().keyReleased(key);
        Thread.sleep(300);
    }

    static int var(int n) throws Exception {
        return ((short[]) Emu.get("globalVariables"))[n];
    }

    /** Position attribute 4 (x) or 5 (y) of an object. */
    static int attr(int id, int n) throws Exception {
        short[] e = ((short[][]) Emu.get("objectData"))[id];
        return e[e[0] + n];
    }

    static final int GEM = 1, STRONG_FOE = 3;

    /** The number of objects of that template (stat 0) that are marked gone once done with (stat 7 = 16). */
    static int count(int template) throws Exception {
        short[][] cells = (short[][]) Emu.get("objectData");
        int n = 0;
        for (int i = 0; i < cells.length; i++) {
            if (cells[i] != null && cells[i].length > 8 && cells[i][8] == 16 && cells[i][1] == template) {
                n++;
            }
        }
        return n;
    }

    /** The number of objects standing at that position (attributes 4 and 5). */
    static int objectsAt(int x, int y) throws Exception {
        short[][] cells = (short[][]) Emu.get("objectData");
        int n = 0;
        for (int i = 0; i < cells.length; i++) {
            if (cells[i] != null && attr(i, 4) == x && attr(i, 5) == y) {
                n++;
            }
        }
        return n;
    }
}
