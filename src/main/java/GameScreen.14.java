import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {

    private static Image fontImage, cursorImage;
    private static int bottomMargin;
    private static boolean isCentered;
    private static Font[] fonts;

    private static boolean isAtMost(int value, int limit) {
        return value <= limit;
    }

    private static int maxDimension() {
        return GameScreen.isAtMost(screenWidth, screenHeight) ? screenHeight : screenWidth;
    }

    private static int minDimension() {
        return GameScreen.isAtMost(screenWidth, screenHeight) ? screenWidth : screenHeight;
    }

    private static void releaseImages(int screenId) {
        if((screenId & 4) != 0) {
            bannerImage = null;
        }
        if((screenId & 256) != 0) {
            bannerImage = null;
        }
        if((screenId & 512) != 0) {
            bannerImage = null;
        }
        if((screenId & 16) != 0) {
            mainSprite = null;
        }
        if((screenId & 8) != 0) {
            overlayImage = null;
        }
        if((screenId & 2048) != 0) {
            bottomSprite = null;
        }
        if((screenId & 32) != 0) {
            fontImage = null;
            cursorImage = null;
        }
        if((screenId & 128) != 0) {
            backgroundImage = null;
        }
        System.gc();
    }

    private static byte[] readSoundData(int soundIndex) {
        if((soundIndex &= 255) < 44) {
            return GameScreen.loadBytes("/sfx.bin", soundIndex);
        }
        return GameScreen.loadBytes("/m.bin", soundIndex - 44);
    }

    private static char[][] textStrings;

    private static void loadTextTable() {
        InputStream inputStream = GameScreen.openResourceStream("/t.bin", 1);
        try {
            // header: entry count, longest entry, then character ranges (start, length, base)
            int n2 = (inputStream.read() & 0xFF) | (inputStream.read() & 0xFF) << 8;
            textStrings = new char[n2][];
            int n4 = (inputStream.read() & 0xFF) | (inputStream.read() & 0xFF) << 8;
            n2 = inputStream.read() * 3;
            int[] nArray = new int[n2];
            int n5 = 0;
            while(n5 < n2) {
                nArray[n5++] = inputStream.read() & 0xFF;
                nArray[n5++] = inputStream.read() & 0xFF;
                nArray[n5++] = (inputStream.read() & 0xFF) | (inputStream.read() & 0xFF) << 8;
            }
            inputStream.read();
            inputStream.read();
            n5 = (inputStream.read() & 0xFF) | (inputStream.read() & 0xFF) << 8;
            int n6 = n5 << 1;
            int n7 = 0;
            while(n7 < n6) {
                inputStream.read();
                ++n7;
            }
            char[] cArray = new char[n4];
            int n8 = 0;
            while(n8 < textStrings.length) {
                n5 = 0;
                int n9;
                // each entry ends with 0xFF
                while((n9 = inputStream.read() & 0xFF) != 255) {
                    int n10 = 0;
                    while(n10 < nArray.length && (n9 < nArray[n10] || n9 >= nArray[n10] + nArray[n10 + 1])) {
                        n10 += 3;
                    }
                    int n11 = n5++;
                    cArray[n11] = (char)(n9 - nArray[n10] + nArray[n10 + 2]);
                }
                textStrings[n8] = new char[n5];
                System.arraycopy(cArray, 0, textStrings[n8], 0, n5);
                ++n8;
            }
            inputStream.close();
            return;
        }
        catch(Exception exception) {
            return;
        }
    }

    private static void loadTextLines(int textId) {
        InputStream inputStream = GameScreen.openResourceStream("/t.bin", textId + 2);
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
                textStrings = new char[lineCount][];
                inputStream.reset();
                for(int n4 = 0; n4 < lineCount; ++n4) {
                    String string = null;
                    try {
                        while(true) {
                            char c;
                            if(((c = dataInputStream.readChar()) == '\ufffe' || c == '\ufeff') && n4 == 0) {
                                c = dataInputStream.readChar();
                            }
                            if(c == '\r') {
                                break;
                            }
                            if(c != '\n') {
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
                    textStrings[n4] = string.toCharArray();
                }
            }
        }
        catch(Exception exception) {
        }
        titleText = GameScreen.getText(147);
        footerText = GameScreen.getText(144);
        lastSlot = lastCommand;
        if(bottomSprite != null) {
            bottomSprite = GameScreen.loadImage(String.valueOf(GameScreen.readTextEntry(0)), GameScreen.getFrameIndex(0), 0, 0);
        }
    }

    private static void showText(char[] text, int mode, int flags) {
        layoutMode = mode;
        GameScreen.reset(true);
        GameScreen.setLabels(canScroll);
        bannerText2 = text;
        if(text == null) {
            charWidths = null;
            return;
        }
        switch(mode) {
            case 0:
            case 3:
                charWidths = GameScreen.layoutText(text, '\u0000', screenWidth - 16, screenHeight >> 1, 0, 0, true);
                cursorPos = -1;
                break;
            case 1:
                charWidths = GameScreen.layoutText(text, '\u0000', screenWidth - 16 - 32 - GameScreen.abs(2), (screenHeight - 30) / 3, 0, GameScreen.getFontBaseline(0) + 1, true);
                GameScreen.initLayout(text);
                break;
            case 2: {
                boolean repeat = true;
                boolean narrow = false;
                // lay out once more with a narrower width if the text does not fit
                while(repeat) {
                    if((flags & 0x80000) != 0) {
                        charWidths = GameScreen.layoutText(text, '\u0000', screenWidth - 16 - 32, 100000, 0, GameScreen.getFontBaseline(0) + 1, true);
                    } else if((flags & 0x20000) == 0) {
                        charWidths = GameScreen.layoutText(text, '\u0000', screenWidth - 16 - 32 - (narrow ? GameScreen.abs(2) : 0), screenHeight - 64 - GameScreen.getBandHeight(), 0, GameScreen.getFontBaseline(0) + 1, true);
                    } else {
                        charWidths = GameScreen.layoutText(text, '\u0000', screenWidth - 16 - 64 - (narrow ? GameScreen.abs(2) : 0), screenHeight - bottomMargin - 2 - 16 - GameScreen.getBandHeight(), 0, GameScreen.getFontBaseline(0) + 1, true);
                    }
                    if(!narrow && repeat) {
                        repeat = narrow = !GameScreen.isLayoutDone(charWidths);
                        continue;
                    }
                    repeat = false;
                }
                GameScreen.initLayout(text);
                break;
            }
            default:
                break;
        }
        cursorPos = charWidths[14];
        layoutFlags = flags;
        GameScreen.layoutPanel(mode);
    }

    private static void initLayout(char[] text) {
        pageCount = 0;
        pageIndex = 0;
        while(!GameScreen.isLayoutDone(charWidths)) {
            GameScreen.layoutNextLine(text, charWidths);
            ++pageCount;
        }
        for(int n = ++pageCount; n > 0; --n) {
            GameScreen.renderPage(text, charWidths);
        }
    }

    private static void setMessage(int c, int v, boolean noValue) {
        GameScreen.isCentered = noValue;
        StringBuffer stringBuffer = new StringBuffer();
        if(c != -1) {
            stringBuffer.append(GameScreen.getText(c));
        }
        if(c != -1 && v != -1) {
            stringBuffer.append(", ");
        }
        if(v != -1) {
            stringBuffer.append(GameScreen.getText(v));
        }
        labels = null;
        if(stringBuffer.length() > 0) {
            labels = new char[stringBuffer.length()];
            stringBuffer.getChars(0, stringBuffer.length(), labels, 0);
            labels = GameScreen.parseColorTags(labels, -16731968);
            if(cellSizes == null) {
                cellSizes = new int[2];
                cellSizes[0] = stringBuffer.length();
                cellSizes[1] = -16731968;
            }
            messageColors = cellSizes;
        }
        if(labels != null) {
            labelY = GameScreen.layoutText(labels, '\u0000', 10000, 1000, 0, 2, true);
            labelY[5] = GameScreen.measureText(0, labels, 0, labels.length);
        }
        scrollPos = 0;
        highlightIndex = -1;
        lineHeight = 20;
        GameScreen.computeLayout();
    }

    private static void layoutPanel(int dynamic) {
        switch (dynamic) {
            case 1: {
                panelWidth = screenWidth - 16;
                panelHeight = charWidths[7] + 8;
                if(charWidths[2] < charWidths[0] && panelHeight < minPanelY) {
                    panelHeight = minPanelY;
                }
                panelCenter = screenWidth - panelWidth >> 1;
                panelY = screenHeight - panelHeight - 30;
                return;
            }
            case 2: {
                switch(layoutFlags & 983040) {
                    case 0: {
                        panelWidth = screenWidth - 16;
                        panelHeight = charWidths[7] + 8;
                        if(charWidths[2] < charWidths[0] && panelHeight < minPanelY) {
                            panelHeight = minPanelY;
                        }
                        panelCenter = screenWidth - panelWidth >> 1;
                        panelY = screenHeight - panelHeight - 30;
                        return;
                    }
                    case 131072: {
                        panelWidth = screenWidth - 16;
                        panelHeight = screenHeight - bottomMargin - 16 - GameScreen.getBandHeight();
                        panelY = GameScreen.getBandHeight() + 8 + (screenHeight + bottomMargin - 16 - GameScreen.getBandHeight() - panelHeight >> 1);
                        panelCenter = 8;
                        return;
                    }
                    case 262144: {
                        panelWidth = screenWidth - 30;
                        panelHeight = charWidths[7];
                        panelY = 15;
                        panelCenter = 15;
                        return;
                    }
                    default: {
                        panelWidth = charWidths[5];
                        panelHeight = charWidths[7];
                        panelCenter = screenWidth - panelWidth >> 1;
                        panelY = screenHeight - panelHeight - 30;
                        return;
                    }
                }
            }
            case 3: {
                panelWidth = screenWidth - 16;
                panelHeight = minPanelY;
                panelCenter = screenWidth - panelWidth >> 1;
                panelY = screenHeight - panelHeight - 30;
                break;
            }
            default:
                break;
        }
    }

    private static void onKeyAction(int delta, int dynamic) {
        switch (dynamic) {
            case 0: {
                cursorPos -= delta;
                if(layoutFlags == 3 && (currentAction == 1 || currentAction == 3)) {
                    cursorPos = 0;
                    break;
                }
                return;
            }
            case 2: {
                if(currentAction == exitKeyCode) {
                    isFinished = true;
                    abortRequested = true;
                    return;
                }
                if(currentAction != 9 && currentAction != 10 && currentAction != 3 && currentAction != 1) {
                    return;
                }
                boolean forward = currentAction != 1;
                if(forward && GameScreen.isLayoutDone(charWidths)) {
                    isFinished = true;
                    abortRequested = currentAction == 9 || currentAction == 10;
                    break;
                }
                if(forward) {
                    GameScreen.layoutNextLine(bannerText2, charWidths);
                    if(pageIndex < pageCount) {
                        ++pageIndex;
                    }
                } else {
                    GameScreen.renderPage(bannerText2, charWidths);
                    if(pageIndex > 0) {
                        --pageIndex;
                    }
                }
                GameScreen.layoutPanel(dynamic);
                System.currentTimeMillis();
                if(lastSelected == -1) {
                    lastSelected = charWidths[14];
                }
                break;
            }
            default:
                return;
        }
        GameScreen.resetInput();
    }

    private static void showVendorInfo() {
        char[] cArray = "www.studio.example".toCharArray();
        int n = GameScreen.screenWidth - 16 - 32 - GameScreen.abs(2);
        int n2 = GameScreen.measureText(0, cArray, 0, cArray.length);
        byteBuffer.setLength(0);
        try {
            byteBuffer.append("\u4ee3\u7406\u53d1\u884c\u5546:Example Publisher\\");
            byteBuffer.append("\u6e38\u620f\u5f00\u53d1:Example Studio\\");
            byteBuffer.append("\u5ba2\u670d\u7535\u8bdd:0000-00000000\\");
            byteBuffer.append("\u5ba2\u670d\u90ae\u7bb1:support@mail.example\\");
            GameScreen.appendChars("\\".toCharArray(), false);
        }
        catch(Exception exception) {
        }
        GameScreen.appendText(149, false);
        GameScreen.replaceTag(0, GameScreen.getAppProperty2("MIDlet-Version"));
        // the address is split over lines when it is wider than the text area
        GameScreen.replaceTag(1, n2 <= n ? cArray : "www.\\studio\\.example".toCharArray());
        GameScreen.parseColorTags(null, -13312);
        menuCharWidths = cellSizes;
    }

    private static void startSession(boolean bl) {
        sessionActive = true;
        if(bl) {
            busy = 0L;
            pageWidth = screenHeight - 30;
        } else {
            busy = System.currentTimeMillis();
        }
        GameScreen.showVendorInfo();
        GameScreen.showText(GameScreen.getText(-2), 2, 524288);
        frameStart = System.currentTimeMillis();
    }

    private static void stopSession() {
        sessionActive = false;
        busy = 0L;
        menuCharWidths = null;
    }

    private static void setPaused2(boolean paused) {
        pauseEntered = true;
        if(paused) {
            fadePending = false;
            int new_value = GameScreen.findFreeSlot();
            int old_value = createdValue;
            int n = 16;
            int[] numArray = new int[n];
            for(int n2 = 0; n2 < n; ++n2) {
                if(n2 != new_value) {
                    createdValue = n2;
                    numArray[n2] = GameScreen.claimCurrentSlot();
                }
            }
            GameScreen.queueOrSpawn(23, false, new_value, false);
            // keep updating until the slot has finished
            do {
                try {
                    GameScreen.updateSlots(new_value, 1);
                }
                catch(Exception exception) {
                }
            } while(liveStates[new_value] != 0);
            for(int n2 = 0; n2 < n; ++n2) {
                if(n2 != new_value) {
                    GameScreen.restoreSlotState(numArray[n2]);
                }
            }
            createdValue = old_value;
            fadePending = false;
            return;
        }
        fadePending = true;
    }

    private static int columnCount;
    private static int levelIndex;
    private static short[] entityStateTable;
    private static short[] slotFlags;
    private static short[] tileFlags;
    private static int coinCount;
    private static int slotCount;
    private static int itemCount;
    private static short[] frameIndexes;
    private static int boxWidth;
    private static int boxHeight;
    private static int[] accent = new int[4];
    private static int[] fontMetrics = new int[4];
    private static int tileHeight;
    private static int activeTeam = -1;
    private static int activeScreen = -1;
    private static int dialogY;
    private static boolean isSuspended = false;
    private static boolean endRequested = false;
    private static int activeCount = 0;
    private static int menuCursor = 0;
    private static long introTimer;
    private static int detailLevel = 4;
    private static Graphics screenGraphics;
    private static byte[] levelData;
    private static boolean[] enabledFlags;
    private static boolean[] channelLoaded;
    private static int[] cellSizes;
    private static byte loadState = 0;
    private static boolean fadePending = false;
    private static int pageWidth;
    private static long busy = 0L;
    private static boolean sessionActive = false;
    private static boolean pauseEntered = false;
    private static char[] titleText = null;
    private static char[] footerText = null;
    private static int panelWidth;
    private static int panelHeight;
    private static int panelCenter;
    private static int panelY;
    private static int minPanelY;
    private static int pageCount;
    private static int pageIndex;
    private static boolean canScroll = true;
    private static Image backgroundImage;
    private static int[] charWidths;
    private static int cursorPos;
    private static int layoutMode = 0;
    private static char[] labels;
    private static int[] messageColors;
    private static int[] menuCharWidths;
    private static int[] labelY;
    private static int scrollPos;
    private static int highlightIndex;
    private static int lineHeight;
    private static int lastSlot = -1;
    private static Image bannerImage;
    private static Image overlayImage;
    private static Image mainSprite;
    private static Image bottomSprite;
    private static int lastCommand;
    private static char[] bannerText2;
    private static int layoutFlags;
    private static boolean isFinished;
    private static boolean abortRequested;
    private static int lastSelected;
    private static int exitKeyCode;
    private static ByteArrayOutputStream byteStream;
    private static int createdValue;
    private static short[] liveStates;
    private static Player[] players;
    private static StringBuffer byteBuffer;
    private static long frameStart;
    private static int screenWidth;
    private static int screenHeight;
    private static volatile int currentAction;

}
