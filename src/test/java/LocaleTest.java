import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** multilang LOC takes the language from microedition.locale, without the language menu. */
public class LocaleTest {
    @Test
    public void localeChoosesGerman() throws Exception {
        System.setProperty("microedition.locale", "de-DE");
        TitleTest.boot("multilang: LOC\n");
        TitleTest.waitForMenu();
        assertEquals(1, Emu.getInt("chosenLanguage"));
        assertEquals("Neues Spiel", new String(((char[][]) Emu.get("texts"))[11]));
    }
}
