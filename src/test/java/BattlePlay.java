import javax.microedition.rms.RecordStore;

/** Plays as a player would: boots to the main menu, New game (the party is made, then the map),
 * walks into a foe on the map, and in each party turn chooses an action from the battle menu and a
 * target with 4/6 and 5. */
final class BattlePlay {
    static void toMainMenu() throws Exception {
        Play.toMainMenu();
    }

    /** New game from the main menu, then down into the foe below the hero; returns when the battle's
     * action menu is up. */
    static void startBattle() throws Exception {
        Play.newGame();
        Play.hold(56, 2500);
        meetFoe();
    }

    /** New game, then left to the border and down into the strong foe. */
    static void startStrongBattle() throws Exception {
        Play.newGame();
        Play.hold(52, 1500);
        Play.hold(56, 2000);
        meetFoe();
    }

    /** A note over the battle: the achievement and victory notes, or the game-over note. */
    static final Emu.Cond NOTE = new Emu.Cond() {
        public boolean holds() throws Exception {
            return Emu.getInt("gameState") == 2 && Emu.getInt("drawMode") == 1;
        }
    };

    static void meetFoe() throws Exception {
        if (!Emu.waitFor(MapTest.MESSAGE, 3000)) {
            throw new AssertionError("no foe met");
        }
        Emu.key(53);
        actionMenu();
    }

    static void actionMenu() throws Exception {
        if (!Emu.waitFor(new Emu.Cond() {
            public boolean holds() throws Exception {
                return Emu.getInt("gameState") == 2 && Emu.getInt("savedGameState") == 7 && Emu.getInt("drawMode") == 0;
            }
        }, 20000)) {
            throw new AssertionError("no battle menu");
        }
        Thread.sleep(300);
    }

    static short var(int n) throws Exception {
        return ((short[]) Emu.get("globalVariables"))[n];
    }

    static int hp(int slot) throws Exception {
        int id = ((int[]) Emu.get("entityIds"))[slot];
        return ((short[][]) Emu.get("objectData"))[id][12];
    }

    /** Attacks (menu item 1, then 6, 4 and 5 at the target choice) until the battle ends; returns variable 230. */
    static int fight() throws Exception {
        long end = System.currentTimeMillis() + 120000;
        while (var(230) == 0 && System.currentTimeMillis() < end) {
            if (Emu.getInt("gameState") == 2 && Emu.getInt("savedGameState") == 7 && Emu.getInt("drawMode") == 0) {
                Thread.sleep(300);
                Emu.key(53);
                if (Emu.waitFor(new Emu.Cond() {
                    public boolean holds() throws Exception {
                        return Boolean.TRUE.equals(Emu.get("inTargetSelection"));
                    }
                }, 3000)) {
                    Emu.key(54);
                    Emu.key(52);
                    Emu.key(53);
                }
            }
            Thread.sleep(100);
        }
        return var(230);
    }

    static boolean hasRecord(String name) {
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].equals(name)) {
                return true;
            }
        }
        return false;
    }
}
