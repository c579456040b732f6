import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class GameScreen extends GameCanvas implements Runnable
{
    private static int activeCount;

    private static int bTarget;

    private static short[] spriteData;

    private static short[] spriteFlags;

    private static int cursorX;

    private static int cursor;

    private static int menuCursor2;

    private static int coinCount;

    private static int lastKey;

    private static short[] frameIndexes;

    private static int[] drawOrder;

    private static int[] deadFlags = new int[50];

    private static int[] clipStackMeta = new int[4];

    private static int[] laneDelay = new int[4];

    private static int[] scratch = new int[4];

    private static int activeScreen = -1;

    private static int nextScreen = -1;

    private static int frameCount = 0;

    private static int bannerWidth;

    private static int bannerLeft;

    private static int moveTarget = 0;

    private static int actionCount = 0;

    private static int animPhase = 0;

    private static int offsetY2 = 0;

    private static int actionTimer = -1;

    private static int frameDelay = 1224;

    private static int detailLevel = 4;

    private static long[] cellData = new long[373];

    private static byte[] fileBuffer;

    private static short mapHeight2;

    private static Image backgroundImage;

    private static Graphics screenGraphics;

    private static boolean[] keyDown;

    private static byte[] animBankIndex;

    private static Image titleImage = null;

    private static int panelWidth;

    private static int panelHeight;

    private static int lineHeight2;

    private static int pageIndex;

    private static int[] charWidths;

    private static int cursorPos;

    private static long lastTick;

    private static boolean blinkSuppressed = false;

    private static boolean quitRequested;

    private static boolean showHints = true;

    private static int[][] gridCells;

    private static int[] columnSizes;

    private static int lastSlot = -1;

    private static int lastInput;

    private static int lastCommand;

    private static char[][] langTable;

    private static int drawMode;

    private static char[] bannerText2;

    private static char[][] textLines2;

    private static short[] itemIds;

    private static boolean[] itemSelected;

    private static int[] itemColors;

    private static byte[] itemKinds;

    private static short[] itemValues;

    private static int[] itemParams;

    private static int[] itemLinks;

    private static int itemIndex;

    private static int baseX;

    private static int itemTotal;

    private static int scrollOffset2;

    private static int textLineIndex;

    private static int scrollTop;

    private static int layoutFlags;

    private static int columns;

    private static boolean canDismiss;

    private static boolean isFinished;

    private static int lastResult;

    private static boolean abortRequested;

    private static int lastSelected;

    private static int exitKeyCode;

    private static int cursorIndex;

    private static int altMode;

    private static boolean clearOnExit;

    private static ByteArrayOutputStream byteBuffer;

    private static RecordStore recordStore;

    private static int activeSlot3;

    private static short[] slotFlags;

    private static int[] stackPointers;

    private static int[] programCounters;

    private static byte[] bytecode;

    private static int bytecodeLength;

    private static short[][] operandStacks;

    private static int[] stackTops;

    private static int[] frameBases;

    private static int activeSlotCount;

    private static short[] entityConstants;

    private static byte[] flagBits;

    private static short[][] triggerTables;

    private static short[] deferredQueue;

    private static int deferredCount;

    private static Player[] audioPlayers;

    private static StringBuffer textBuffer;

    private static Random[] randoms;

    private static int[][][] fontExtraRects;

    private static Font[] fonts;

    private static volatile int gameState;

    private static volatile boolean frameReady;

    private static long frameStart;

    private static volatile int commandResult;

    private static volatile int currentAction;

    // Reads the text table from /t.bin and picks the language to use.
    private static void loadLanguage()
    {
        int numLangs, textArraySize, nComplexMaps, count2, count3;

        int[] langMap;
        char[] txtBuf;
        DataInputStream dataInput;

        dataInput = openResourceStream("/t.bin", 0);
        try
        {
            // Counts are 16-bit little-endian, low byte first.
            langTable = new char[numLangs = dataInput.read() & 0xFF | (dataInput.read() & 0xFF) << 8][];
            // Size of the scratch buffer, so no single string may be longer than this.
            textArraySize = dataInput.read() & 0xFF | (dataInput.read() & 0xFF) << 8;

            count2 = (langMap = new int[dataInput.read() * 3]).length;

            // Each entry: first code, range length, base character
            for (int i = 0; i < count2; i += 3)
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
            count3 = nComplexMaps << 1;
            for (int i = 0; i < count3; i++)
            {
                dataInput.read();
            }

            txtBuf = new char[textArraySize];

            for (int textIdx = 0; textIdx < langTable.length; textIdx++)
            {
                int length = 0;
                // Each string ends at byte 255. End of stream also reads as 255 after masking, so
                // a truncated file ends the current string instead of looping.
                for (int a = dataInput.read() & 0xFF; a != 255; a = dataInput.read() & 0xFF)
                {
                    // Finds the first range containing the code. The character is the code's
                    // offset in the range plus the range's base. For example, code 200 in range
                    // (192, 64, 1040) gives 200 - 192 + 1040 = 1048.
                    for (count2 = 0; count2 < langMap.length && (a < langMap[count2] || a >= langMap[count2]
                                                                 + langMap[count2 + 1]); count2 += 3) ;
                    txtBuf[length++] = (char) (a - langMap[count2] + langMap[count2 + 2]);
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
        lastInput = langTable[0][0] - 48;
        if (lastInput == 1)
        {
            lastCommand = 0;
            setLanguage(0);
            return;
        }
        loadConfig();
        lastCommand = lastSlot;
        // Only a saved choice in the range 0 to lastInput is kept. Anything else means no language
        // is chosen yet.
        if ((lastCommand < 0) || (lastCommand > lastInput))
        {
            lastCommand = -1;
        }
        String mlang;
        // With no multilang property and no saved choice, the player is asked. ASK also overrides
        // a saved choice.
        if (((mlang = String.valueOf(getAppProperty2("multilang")).toUpperCase()).length() == 0) && (lastCommand == -1))
        {
            mlang = "ASK";
        }
        if (mlang.compareTo("ASK") == 0)
        {
            lastCommand = -1;
        }
        else if (lastCommand == -1)
        {
            if (mlang.compareTo("LOC") == 0)
            {
                String locale;
                if ((locale = System.getProperty("microedition.locale")) != null)
                {
                    locale = locale.toUpperCase().substring(0, 2);
                    // The loop does not stop at a match, so the last language with the same code
                    // wins.
                    for (int lang = 0; lang < lastInput; lang++)
                    {
                        if (locale.compareTo(String.valueOf(langTable[lang + 2]).toUpperCase()) == 0)
                        {
                            lastCommand = lang;
                        }
                    }
                }
            }
            else
            {
                try
                {
                    lastCommand = mlang.charAt(0) - 48;
                    if ((lastCommand < 0) || (lastCommand > lastInput))
                    {
                        lastCommand = -1;
                    }
                }
                catch (Exception _ex)
                {
                    lastCommand = -1;
                }
            }
        }
        // Left as -1, no language is set here.
        if (lastCommand != -1)
        {
            setLanguage(lastCommand);
        }
    }

    private static char[] getText(int langIdx)
    {
        int lang = lastCommand;
        int row = 0;
        // When the marker entry reads FILE, the per-language entry after it is returned. For
        // example, with lastInput 3 and language 1, the marker is index 5 and the result is index
        // 7.
        if (String.valueOf(langTable[row * (lastInput + 1) + 2 + lastInput]).compareTo("FILE") == 0)
        {
            return langTable[2 + row * (lastInput + 1) + lang + 1 + lastInput];
        }
        return langTable[row * (lastInput + 1) + 2 + lastInput];
    }

    private static int getLangFlag(int idx)
    {
        int lang = lastCommand;
        int row = 0;
        if (String.valueOf(langTable[row * (lastInput + 1) + 2 + lastInput]).compareTo("FILE") == 0)
        {
            return -1;
        }
        // The per-language entry's first digit is returned, or -1 in FILE mode.
        return langTable[2 + row * (lastInput + 1) + lang + 1 + lastInput][0] - 48;
    }

    private static void setLanguage(int lang)
    {
        if ((lang < 0) || (lang > lastInput))
        {
            return;
        }
        lastCommand = lang;
        loadTextLines(lang);
    }

    private static void initTextList(int id)
    {
        setSoftKeys(3);
        setSoftKeys(-1);
        // Every item array holds 32 entries, and addItem does not check the bound.
        textLines2 = new char[32][];
        itemIds = new short[32];
        itemKinds = new byte[32];
        itemValues = new short[32];
        itemParams = new int[32];
        itemLinks = new int[32];
        itemIndex = -1;
        itemSelected = new boolean[32];
        itemColors = new int[32];
        baseX = -1;
        itemTotal = 0;
        layoutFlags = id;
        columns = 1;
        clearOnExit = true;
        exitKeyCode = 11;
        // In game state 7, action 10 does not confirm menu items.
        showHints = (gameState != 7);
        lineHeight2 = fontHeight(0) + fontSpacing(0);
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
        textLines2[itemTotal] = text;
        itemColors[itemTotal] = -1;
        if (selected)
        {
            baseX = itemTotal;
        }
        itemTotal++;
    }

    private static void addItem(int id, char[] text, int value, boolean selected)
    {
        itemIds[itemTotal] = (short) id;
        itemLinks[itemTotal] = -1;
        itemColors[itemTotal] = -1;
        textLines2[itemTotal] = text;
        itemKinds[itemTotal] = 4;
        itemValues[itemTotal] = (short) value;
        if (selected)
        {
            baseX = itemTotal;
        }
        itemTotal++;
    }

    private static void addItem(int id, char[] text, boolean A, int link, boolean selected)
    {
        itemIds[itemTotal] = (short) id;
        textLines2[itemTotal] = text;
        itemKinds[itemTotal] = 1;
        itemValues[itemTotal] = (short) (A ? 1 : 0);
        itemLinks[itemTotal] = link;
        itemColors[itemTotal] = -1;
        if (selected)
        {
            baseX = itemTotal;
        }
        itemTotal++;
        // Toggles and sliders keep itemIds and itemValues after runMenu, so the caller can read
        // the final values.
        clearOnExit = false;
    }

    private static void addItem(int id, char[] image, int min, int max, int value, int link, boolean b1, boolean selected)
    {
        itemIds[itemTotal] = (short) id;
        textLines2[itemTotal] = image;
        itemKinds[itemTotal] = (byte) (b1 ? 3 : 2);
        itemValues[itemTotal] = (short) value;
        // Packs max into the high 16 bits and min into the low 16. For example, min 0 and max 100
        // give 100 << 16 = 6553600.
        itemParams[itemTotal] = ((short) max << 16) + (short) min;
        itemLinks[itemTotal] = link;
        itemColors[itemTotal] = -1;
        if (selected)
        {
            baseX = itemTotal;
        }
        itemTotal++;
        clearOnExit = false;
    }

    private static void setItemEnabled(int id, boolean enabled)
    {
        for (int a = 0; a < itemTotal; a++)
        {
            if (itemIds[a] == id)
            {
                // itemSelected marks disabled items. They are skipped for the initial cursor and
                // cannot be activated.
                itemSelected[a] = !enabled;
            }
        }
    }

    private static void setItemColor(int id, int rgb)
    {
        for (int a = 0; a < itemTotal; a++)
        {
            if (itemIds[a] == id)
            {
                itemColors[a] = rgb;
            }
        }
    }

    private static int runMenu(int defaultIndex)
    {
        canDismiss = true;
        abortRequested = false;
        scrollOffset2 = itemTotal;
        layoutScreen();
        int targetId = -1;
        // Counting downward means the lowest index whose id matches defaultIndex becomes the
        // action-11 target.
        for (int b = itemTotal - 1; b >= 0; b--)
        {
            if (itemIds[b] == defaultIndex)
            {
                targetId = b;
            }
        }
        if (itemTotal <= 0)
        {
            canDismiss = false;
            return -1;
        }
        if (baseX < 0)
        {
            for (int b = 0; b < itemTotal; b++)
            {
                if (!itemSelected[b])
                {
                    baseX = b;
                    break;
                }
            }
            if (baseX < 0)
            {
                baseX = 0;
            }
        }
        onSelectionChanged();
        // This must come after the empty check, since scrollOffset2 equals itemTotal and zero
        // would divide by zero.
        cursorIndex = baseX % scrollOffset2;
        scrollTop = 0;
        isFinished = false;
        lastResult = -1;
        resetKeys();
        altMode = swapTimer(2, 0);
        int delay = 50;
        quitRequested = false;
        while (!isFinished)
        {
            frameStart = System.currentTimeMillis();
            frameReady = false;
            int oldSelection = baseX;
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
                            if (!isLayoutDone(charWidths))
                            {
                                layoutNextLine(bannerText2, charWidths);
                                pageIndex++;
                            }
                        }
                        else
                        {
                            renderPage(bannerText2, charWidths);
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
                        // Scrolling happens before baseX moves. Moving up from the top visible row
                        // scrolls by one. From item 0 the window jumps to the end, matching the
                        // wrap below.
                        if (baseX == scrollTop)
                        {
                            if (baseX == 0)
                            {
                                scrollTop = itemTotal - textLineIndex;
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
                        if (baseX + 2 > scrollTop + textLineIndex)
                        {
                            if (baseX + 2 > itemTotal)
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
                if (layoutFlags != 3 && --baseX < 0)
                {
                    baseX = itemTotal - 1;
                }
                break;

            case 3:
                if (layoutFlags != 3 && ++baseX >= itemTotal)
                {
                    baseX = 0;
                }
                break;

            case 11:
                if (targetId >= 0)
                {
                    lastResult = itemIds[targetId];
                    isFinished = true;
                    baseX = targetId;
                    runIntro();
                    isFinished = true;
                }
                break;

            case 2:
            case 4:
                if (layoutFlags != 3)
                {
                    if ((itemKinds[baseX] != 2) && (itemKinds[baseX] != 3))
                    {
                        if (columns > 1)
                        {
                            if (currentAction == 4)
                            {
                                int selection = baseX;
                                // gridCells is indexed [row][column], and columnSizes holds each
                                // column's filled rows. Stepping back from a column's top goes to
                                // the previous column's last filled row. From the very first cell
                                // it goes to the last cell of the last column.
                                for (int a = 0; a < gridCells[0].length; a++)
                                {
                                    for (int b = 0; b < gridCells.length; b++)
                                    {
                                        if (gridCells[b][a] == selection)
                                        {
                                            if (b > 0)
                                            {
                                                baseX = gridCells[b - 1][a];
                                            }
                                            else if (a > 0)
                                            {
                                                baseX = gridCells[columnSizes[a] - 1][a - 1];
                                            }
                                            else
                                            {
                                                baseX = gridCells[columnSizes[gridCells[0].length - 1] - 1][gridCells[0].length
                                                             - 1];
                                            }
                                            // Forces both loops to end after the first match.
                                            b = gridCells.length;
                                            a = gridCells[0].length;
                                        }
                                    }
                                }
                            }
                            else
                            {
                                int selection = baseX;
                                for (int a = 0; a < gridCells[0].length; a++)
                                {
                                    for (int b = 0; b < gridCells.length; b++)
                                    {
                                        if (gridCells[b][a] == selection)
                                        {
                                            if (b < columnSizes[a] - 1)
                                            {
                                                baseX = gridCells[b + 1][a];
                                            }
                                            else if (a < gridCells[0].length - 1)
                                            {
                                                baseX = gridCells[0][a + 1];
                                            }
                                            else
                                            {
                                                baseX = 0;
                                            }
                                            b = gridCells.length;
                                            a = gridCells[0].length;
                                        }
                                    }
                                }
                            }
                        }
                        // For non-slider items, actions 2 and 4 only move within a grid and never
                        // change a value.
                        break;
                    }
                    if (itemSelected[baseX])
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
                    int value = itemValues[baseX];
                    // Despite the names, minValue is the high half of itemParams (addItem's max)
                    // and maxValue is the low half (its min). Action 2 moves the value up toward
                    // the first, and action 4 moves it down toward the second.
                    minValue = itemParams[baseX] >> 16;
                    maxValue = (short) itemParams[baseX];
                    // The step is the range divided by 20, rounded up. For example, bounds 0 and
                    // 100 give (100 + 19) / 20 = 5, so 20 steps cover the slider.
                    incValue = (itemParams[baseX] >> 16) - (itemParams[baseX] & 0xffff);
                    incValue = (incValue + 19) / 20;
                    int inc = 0;
                    // Steps are limited to one every 30 ms, and only kinds 2 and 3 get a non-zero
                    // step. Kind 4 values never change here.
                    if ((System.currentTimeMillis() - lastTick > 30)
                            && ((itemKinds[baseX] == 2) || (itemKinds[baseX] == 3)))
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
                    itemValues[baseX] = (short) value;
                    if (itemLinks[baseX] >= 0)
                    {
                        int var = itemLinks[baseX];
                        // Slider changes are written through to the linked variable at once.
                        writeVariable(var, value, true);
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
                if ((itemKinds[baseX] == 2) || (itemKinds[baseX] == 3))
                {
                    process = false;
                }
                if (process)
                {
                    if (layoutFlags == 3)
                    {
                        if (!itemSelected[0])
                        {
                            lastResult = itemIds[0];
                            isFinished = true;
                        }
                    }
                    else
                    {
                        switch (itemKinds[baseX])
                        {
                        case 1:
                            if (!itemSelected[baseX])
                            {
                                // A toggle flips in place and updates its flag, but does not close
                                // the menu.
                                itemValues[baseX] = (short) (1 - itemValues[baseX]);
                                runIntro();
                                if (itemLinks[baseX] >= 0)
                                {
                                    int var = itemLinks[baseX];
                                    boolean val = itemValues[baseX] == 1;
                                    setFlag(var, val, true);
                                }
                            }
                            break;

                        case 0:
                        case 2:
                        case 3:
                        case 4:
                            if (!itemSelected[baseX])
                            {
                                lastResult = itemIds[baseX];
                                isFinished = true;
                            }
                            break;
                        }
                    }
                    if (isFinished)
                    {
                        runIntro();
                    }
                }
                break;
            }
            cursorIndex = baseX % scrollOffset2;
            if (resetKeysNeeded)
            {
                resetKeys();
            }
            else
            {
                commandResult = savedCommandResult;
                currentAction = savedCurrentAction;
            }
            if (oldSelection != baseX)
            {
                onSelectionChanged();
            }
            // Refresh linked items from their flags and variables
            for (int b = 0; b < itemTotal; b++)
            {
                if (itemLinks[b] >= 0)
                {
                    if (itemKinds[b] == 1)
                    {
                        itemValues[b] = (short) (isFlagSet(itemLinks[b]) ? 1 : 0);
                    }
                    else
                    {
                        itemValues[b] = readVariable(itemLinks[b]);
                    }
                }
            }
            updateScreen(delay);
            if ((!isFinished) && (bannerText2 != null))
            {
                onKeyAction(delay, 0);
            }
            renderFrame2();
            delay = frameTick();
        }
        swapTimer(altMode, -1);
        textLines2 = null;
        itemKinds = null;
        itemParams = null;
        itemLinks = null;
        showText(null, -1, -1);
        itemSelected = null;
        if (targetId >= 0)
        {
            // abortRequested reports whether the menu ended on the default item.
            abortRequested = lastResult == itemIds[targetId];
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

    private static int showMenu(char[] title, int menu1, int menu2)
    {
        initTextList(3);
        showText(title, 1, 3);
        addItem(0, getLangString(menu1), true);
        addItem(1, getLangString(menu2), false);
        return runMenu(1);
    }

    private static void showDialog(char[] item, int icon, int type)
    {
        canDismiss = true;
        showText(item, 2, type);
        lastSelected = icon;
        if (icon == -1)
        {
            lastSelected = cursorPos;
        }
        boolean flag = false;
        // If an exit-key action was pending, it survives resetKeys both before and after the
        // dialog, so the caller still sees it.
        if (currentAction == exitKeyCode)
        {
            flag = true;
        }
        resetKeys();
        if (flag)
        {
            currentAction = exitKeyCode;
        }
        altMode = swapTimer(2, 1);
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
            renderFrame2();
            delay = frameTick();
        }
        swapTimer(altMode, -1);
        altMode = -1;
        showText(null, -1, -1);
        frameStart = System.currentTimeMillis();
        boolean var = false;
        if (currentAction == exitKeyCode)
        {
            var = true;
        }
        resetKeys();
        if (var)
        {
            currentAction = exitKeyCode;
        }
        canDismiss = false;
    }

    private static void showPrompt(int item, int pText, int index)
    {
        showDialog(getLangString(-2), -1, index);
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
        int dtime = advanceTimer(time);
        return dtime;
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
        operandStacks[activeSlot3][++stackTops[activeSlot3]] = (short) v;
    }

    private static boolean popBoolean()
    {
        int v;
        if ((v = operandStacks[activeSlot3][stackTops[activeSlot3]--] & 0xffff) != 0)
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
        int jump = condition ? -1 : programCounters[activeSlot3];
        pushOperand(jump >> 16);
        pushOperand(jump & 0xffff);
        pushOperand(frameBases[activeSlot3]);
        // The new frame starts just above the saved frame base. Each call therefore uses three
        // stack entries.
        frameBases[activeSlot3] = stackTops[activeSlot3] + 1;
    }

    private static byte readByte()
    {
        return bytecode[programCounters[activeSlot3]++];
    }

    private static void setPc(int address)
    {
        programCounters[activeSlot3] = address;
    }

    private static void resetVm(boolean isInit, boolean isRestart)
    {
        // A restart drops the loaded bytecode and lifts the length limit.
        if (isRestart)
        {
            bytecode = new byte[0];
            bytecodeLength = 0x7fffffff;
        }
        for (int a = 0; a < 16; a++)
        {
            operandStacks[a] = new short[128];
            // All 16 slots start with no program counter and empty stacks.
            programCounters[a] = stackTops[a] = -1;
            stackPointers[a] = -1;
            frameBases[a] = 0;
        }
        activeSlot3 = 0;
        activeSlotCount = 0;
        slotFlags = new short[16];
        if (isInit || (entityConstants == null) || (flagBits == null))
        {
            initTables();
        }
    }

    private static void initTables()
    {
        // Existing tables are saved before they are replaced, then reloaded after the reset.
        if (entityConstants != null)
        {
            saveConfig();
        }
        entityConstants = new short[256];
        flagBits = new byte[256];
        triggerTables = new short[3][];
        for (int a = 0; a < 3; a++)
        {
            triggerTables[a] = new short[0];
        }
        deferredQueue = new short[5];
        // -1 marks an empty slot in the five-entry deferred queue.
        for (int a = 4; a >= 0; a--)
        {
            deferredQueue[a] = -1;
        }
        deferredCount = 0;
        loadConfig();
    }

}
