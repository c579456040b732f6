import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.Image;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test harness: runs GameMidlet in MicroEmulator's headless emulator, with a JAD of its own so that
 * getAppProperty answers, sends keys through the emulator's display and reads the game's fields.
 */
final class Emu {
    interface Cond {
        boolean holds() throws Exception;
    }

    static void start(String jadLines) throws Exception {
        start(jadLines, "memory");
    }

    /** rms "file" keeps the record stores under user.home/.microemulator (set user.home first). */
    static void start(String jadLines, String rms) throws Exception {
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        FileWriter w = new FileWriter(jad);
        w.write("MIDlet-1: Game,,GameMidlet\nMIDlet-Name: Game\nMIDlet-Vendor: Example Studio\n"
                + "MIDlet-Version: 1.0.0\nWebsite-URL: http://localhost/\n" + jadLines);
        w.close();
        final String[] args = {"--propertiesjad", jad.getPath(), "--rms", rms,
                "--appclassloader", "system", "GameMidlet"};
        Thread t = new Thread(new Runnable() {
            public void run() {
                Headless.main(args);
            }
        });
        t.setDaemon(true);
        t.start();
        if (!waitFor(new Cond() {
            public boolean holds() throws Exception {
                return get("instance") != null && get("gameThread") != null;
            }
        }, 10000)) {
            throw new AssertionError("the game did not start");
        }
    }

    /**
     * Answers the sound prompt with that key and waits for the first script menu. The game's
     * repeated setCurrent at start can make this emulator deliver a hide after the show, which
     * leaves the game paused until it is shown again; then it is shown again and 5 goes on.
     */
    static void boot(int answer) throws Exception {
        waitFor(new Cond() {
            public boolean holds() throws Exception {
                return getInt("actionPending") == 1;
            }
        }, 10000);
        key(answer);
        final Cond menu = new Cond() {
            public boolean holds() throws Exception {
                return getInt("gameState") == 2 && getInt("itemTotal") > 0;
            }
        };
        if (!waitFor(menu, 30000)) {
            throw new AssertionError("no script menu after the boot");
        }
    }

    static Object get(String name) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void set(String name, Object value) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Calls the game's static method of that name that takes as many arguments. */
    static Object call(String name, Object... args) throws Exception {
        for (Method m : GameScreen.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(null, args);
                } catch (InvocationTargetException e) {
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Pixels of the game's screen, as the canvas paints them. */
    static int[] screen() throws Exception {
        GameCanvas c = (GameCanvas) get("instance");
        Image img = Image.createImage(c.getWidth(), c.getHeight());
        c.paint(img.getGraphics());
        int[] px = new int[c.getWidth() * c.getHeight()];
        img.getRGB(px, 0, c.getWidth(), 0, 0, c.getWidth(), c.getHeight());
        return px;
    }

    /** Counts the pixels of the screen whose RGB is not that colour. */
    static int countOther(int rgb) throws Exception {
        GameCanvas c = (GameCanvas) get("instance");
        return c.getWidth() * c.getHeight() - count(rgb);
    }

    /** Counts the pixels of the screen whose RGB is that colour. */
    static int count(int rgb) throws Exception {
        int n = 0;
        int[] px = screen();
        for (int i = 0; i < px.length; i++) {
            if ((px[i] & 0xFFFFFF) == rgb) {
                n++;
            }
        }
        return n;
    }

    static void key(int code) throws Exception {
        DisplayAccess d = display();       // the MIDlet may end before the key is released
        d.keyPressed(code);
        Thread.sleep(150);
        d.keyReleased(code);
        Thread.sleep(150);
    }

    static boolean waitFor(Cond c, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (c.holds()) {
                return true;
            }
            Thread.sleep(50);
        }
        return c.holds();
    }
}
