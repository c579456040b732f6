import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import org.junit.Test;

/** Options changed through the menu are kept with the config and read back at the next start. */
public class OptionsTest {
    /** A key, then time for the menu to blink and redraw. */
    static void press(int code) throws Exception {
        Emu.key(code);
        Thread.sleep(400);
    }

    /** The game's options as "vibration effects music effectVolume musicVolume musicPlaying". */
    static String options() throws Exception {
        byte[] flags = (byte[]) Emu.get("flagBits");
        short[] vars = (short[]) Emu.get("globalVariables");
        return (flags[0] & 1) + " " + (flags[0] >> 2 & 1) + " " + (flags[0] >> 3 & 1) + " " + vars[16] + " "
                + vars[17] + " " + Emu.getInt("currentMusicIndex");
    }

    /** The next start, in a JVM of its own: boots with the same record stores and prints the options. */
    public static void main(String[] args) throws Exception {
        System.setProperty("user.home", args[0]);
        Emu.start("multilang: 0\n", "file");
        Emu.boot(-6);
        System.out.println("options " + options());
        System.exit(0);
    }

    @Test
    public void changedOptionsSurviveARestart() throws Exception {
        File home = File.createTempFile("home", "");
        home.delete();
        home.mkdirs();
        System.setProperty("user.home", home.getPath());
        Emu.start("multilang: 0\n", "file");
        Emu.boot(-6);
        assertTrue("first start, sound answered yes: effects on, volumes 50", options().startsWith("0 1 0 50 50 "));
        press(56);                       // main menu: New game, Continue (off), Options
        press(56);
        press(53);
        assertTrue("options menu", Emu.waitFor(new Emu.Cond() {
            public boolean holds() throws Exception {
                return Emu.getInt("itemTotal") == 6;
            }
        }, 3000));
        press(56);                       // effects, effects volume, music: on
        press(56);
        press(53);
        press(56);                       // music volume: up
        press(54);
        press(56);                       // vibration: on
        press(53);
        press(-7);                       // back
        assertTrue("main menu again", Emu.waitFor(new Emu.Cond() {
            public boolean holds() throws Exception {
                return Emu.getInt("itemTotal") == 5;
            }
        }, 3000));
        Emu.waitFor(new Emu.Cond() {
            public boolean holds() throws Exception {
                return Emu.getInt("currentMusicIndex") == 44;
            }
        }, 5000);
        short musicVolume = ((short[]) Emu.get("globalVariables"))[17];
        assertTrue("music volume raised", musicVolume > 50);
        String changed = "1 0 1 50 " + musicVolume + " 44";
        assertEquals("music on turned effects off; the music plays", changed, options());

        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        Process next = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.awt.headless=true", "-cp", cp, "OptionsTest", home.getPath()).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(next.getInputStream()));
        String line;
        String read = null;
        while ((line = out.readLine()) != null) {
            if (line.startsWith("options ")) {
                read = line.substring(8);
            }
        }
        next.waitFor();
        assertEquals("read back at the next start", changed, read);
    }
}
