import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas implements Runnable {

    // ── Identity ──────────────────────────────────────────────────────────────

    private static GameScreen instance;
    private static GameMidlet midlet;

    private static volatile int gameState;
    private static int previousState;
    private static int activeMode;

    // ── Global Flags ─────────────────────────────────────────────────────────

    private static volatile int flags;
    private static final int FLAG_TIMING_D = 8;

    // ── Rendering ─────────────────────────────────────────────────────────────

    private static Graphics canvasGraphics;

    private static int screenWidth;
    private static int screenHeight;

    private static int phase;
    private static int phaseElapsed;
    private static int phaseDuration;
    private static boolean needsRedraw2;
    private static volatile boolean phaseDone;

    private static int mainY;
    private static int cloudY;
    private static int cloudHeight;
    private static int groundY;
    private static int panWidth;
    private static int panRangeY;
    private static int drawMode;
    private static boolean winCondition;

    private static int dialogY;
    private static char[][] textLines;
    private static int[] hpBuffer;
    private static char[] titleText = null;
    private static char[] footerText = null;
    private static char[] focusChars;
    private static int[] focusCharA;
    private static int[] focusCharB;
    private static boolean showingTitle = false;
    private static boolean showInfoPanel = false;

    private static StringBuffer textBuffer;
    private static int[] colorBuffer;
    private static int[] colorSpans;

    private static Image tilesetImg;
    private static Image backgroundImage;
    private static boolean needsRedraw3;
    private static short mapPixelWidth;
    private static short mapPixelHeight;
    private static int pageWidth;
    private static int pageHeight;
    private static int pivotX;
    private static int pivotY;
    private static int offsetX3;
    private static int offsetY4;
    private static int scrollDX = 0;
    private static int scrollDY = 0;
    private static int alignedX;
    private static int alignedY;
    private static int activeTimer;
    private static int shakeDuration;
    private static int offsetX2;
    private static int offsetY3;

    // ── Timing ────────────────────────────────────────────────────────────────

    private static long frameStart;
    private static long lastTickTime;
    private static long introTimer = 0L;
    private static int frameTick = 0;
    private static long elapsedMillis;
    /**
     * -1 marks the unpaused state.
     */
    private static long pauseStart = -1L;
    private static long[] scrollers;

    // ── Control ───────────────────────────────────────────────────────────────

    private static boolean fireRequested = false;
    private static boolean backRequested = false;
    private static int previousMusicId;

    // ── Input ─────────────────────────────────────────────────────────────────

    private static boolean rightPressed = false;
    private static boolean showMessage = false;
    private static String appTitle;

    private static boolean introFlagPending = false;
    private static boolean endRequested = false;
    private static boolean exitRequested;

    // ── Assets ────────────────────────────────────────────────────────────────

    private static short[] spriteData;
    private static short[] tileFlags;
    private static short[] spriteFlags;
    private static short[] shortTable;

    private static int mapLeft;
    private static int mapTop;

    // ── Other state ───────────────────────────────────────────────────────────

    private static int mainValue;
    private static int mainParam;
    private static int levelIndex;
    private static int stageIndex;
    private static int objectCount;
    private static int tickCount;
    private static int viewX;
    private static int viewY;
    private static int displayMode;
    private static int selectedIndex = 0;
    private static int[] shadeColors = {2698293, 3156530, 2831909, 5448453};
    private static int scrollIndex = 0;
    private static int listLength;
    private static int[] listValues = new int[50];
    private static int[] listKeys = new int[50];
    private static int menuIndex;
    private static int menuCount;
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
     * Achievement bits already reported by findUnlockedSlot.
     */
    private static int bestScore = 0;

    private static int lastLevelFlags = 0;
    private static int lastFlagsP0 = 0;
    private static int lastFlagsP1 = 0;
    private static int lastFlagsP3 = 0;
    private static int lastFlagsP2 = 0;
    private static int levelFlagsAll = 0;
    private static int flagsP0 = 0;
    private static int flagsP1 = 0;
    private static int flagsP3 = 0;
    private static int flagsP2 = 0;
    private static int clearFlags = 0;

    private static boolean usedContinue;
    private static boolean usedSpecialKey;
    private static boolean usedAltKey;
    private static boolean usedTwoKey;

    private static int missCount;
    private static int comboCount2;
    private static int bestCombo = 0;
    private static boolean comboReached3 = false;
    private static boolean comboReached4 = false;
    private static boolean comboReached5 = false;
    private static int tapCount;
    private static int lastEvent;

    /**
     * loadState, difficultySetting and inputSetting are used as run counters by
     * updateAchievements.
     */
    private static byte loadState = 0;
    private static byte difficultySetting = 0;
    private static byte inputSetting = 0;
    private static byte counterB;
    private static boolean flagC;
    private static byte counterC;
    private static boolean mustShow = false;

    private static boolean gameOver = false;
    private static boolean hasCheat;
    private static int playTime;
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
            colorSpans = new int[spanCount << 1];
            System.arraycopy(spans, 0, colorSpans, 0, colorSpans.length);
        } else {
            colorSpans = null;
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
     * Ceiling of textWidth / 60, clamped to the range 1 to maxPages. For example, 130 gives 3, and
     * 0 or less gives 1.
     */
    private static int pagesForWidth(int textWidth, int charWidth, int maxPages) {
        int numChars = (textWidth + 60 - 1) / 60;
        if (numChars <= 0) return 1;
        if (numChars > maxPages) return maxPages;
        return numChars;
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
     * Reports each newly earned achievement once. bestScore is a snapshot of achievedFlags taken
     * by events 0, 10, 13 and 21. The lowest id present in achievedFlags but missing from
     * bestScore is returned and copied into bestScore, and the config is saved. The result is -1
     * when nothing is new.
     */
    private static int findUnlockedSlot()
    {
        // When the two masks are equal there is nothing to report, so the scan and the save are
        // skipped.
        if(bestScore==achievedFlags)
        {
            return -1;
        }
        for(int i=0;i<20;i++)
        {
            if(isAchievementSet(0 + (i<<1)))
            {
                int id=0 + (i<<1);
                int flag;

                int fi=toFlagIndex(id);
                flag = fi != -1
                        ? (bestScore & (1 << fi)) != 0
                        ? 1
                        : 0
                        : 0;


                if(flag==0)
                {
                    int id2=0 + (i<<1);
                    int fi2=toFlagIndex(id2);
                    if(fi2 != -1)
                    {
                         bestScore |= 1 << fi2;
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
        int fi=toFlagIndex(id);
        if(fi != -1)
        {
           if( (achievedFlags & (1 << fi))!=0  )
           {
               return true;
           }
            return false;
        }
        return false;
    }


    private static void setAchievement(int id)
    {
        int fi=toFlagIndex(id);
        if(fi != -1)
        {
            achievedFlags |= 1 << fi;
        }
    }
    private static void updateAchievements(int val) {

        // Copies the per-run masks before checking the end-of-run achievements.
        if (val == 0) {
            lastLevelFlags = levelFlagsAll;
            lastFlagsP0 = flagsP0;
            lastFlagsP1 = flagsP1;
            lastFlagsP3 = flagsP3;
            lastFlagsP2 = flagsP2;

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
                    && hasCheat && usedContinue && !usedSpecialKey && !usedAltKey && !usedTwoKey
                    && ++inputSetting == 5) {
                setAchievement(12);
            }

            // Same pattern as above: loadState counts qualifying runs and only passes 5 if the
            // achievement bit is already set.
            if (!isAchievementSet(14)
                    && hasCheat && !usedContinue && usedSpecialKey && !usedAltKey && !usedTwoKey
                    && ++loadState == 5) {
                setAchievement(14);
            }

            // difficultySetting counts qualifying runs here and unlocks at exactly 3.
            if (!isAchievementSet(16)
                    && hasCheat && !usedContinue && !usedSpecialKey && usedAltKey && !usedTwoKey
                    && ++difficultySetting == 3) {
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

            if (hasCheat && !isAchievementSet(24) && missCount == 0 && lastEvent == 19) {
                setAchievement(24);
            }

            if (hasCheat && !isAchievementSet(26) && tapCount <= 12 && lastEvent == 2) {
                setAchievement(26);
            }

            if (hasCheat && !isAchievementSet(28) && !usedTwoKey && lastEvent == 6) {
                setAchievement(28);
            }

            if (hasCheat && !isAchievementSet(34) && lastEvent == 9) {
                setAchievement(34);
            }

            if (hasCheat && !isAchievementSet(36) && !gameOver && lastEvent == 9) {
                setAchievement(36);
            }

            if (!isAchievementSet(32) && playTime >= 200) {
                setAchievement(32);
            }
        }

        if (val == 1) {
            if (!isAchievementSet(0) && counterB >= 10) {
                setAchievement(0);
            }
        }

        if (val == 2)
        {
            if (!isAchievementSet(2) && counterC >= 8) {
                setAchievement(2);
           }

            if (!isAchievementSet(4) && !flagC)
            {
                setAchievement(4);
            }
        }

        if (val == 3) {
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
                // Snapshots the earned set so findUnlockedSlot reports only achievements earned
                // after this point.
                bestScore = achievedFlags;
                levelFlagsAll = 0;
                flagsP0 = 0;
                flagsP1 = 0;
                flagsP3 = 0;
                flagsP2 = 0;
                comboCount2 = 0;
                comboReached3 = false;
                comboReached4 = false;
                comboReached5 = false;
                streakF = 0;
                maxedFlag = false;
                break;

            case 1:
                // hasCheat is true only when p1 is -1. The run-end checks then run with it.
                hasCheat = (p1 == -1);
                updateAchievements(0);
                updateAchievements(3);
                break;

            case 2:
                comboCount2 = 0;
                break;

            case 3:
                if (p1 == 1) {
                    comboCount2++;
                    playTime++;
                } else {
                    missCount++;
                }
                break;

            case 4:
                // Exact comparisons made only when event 4 arrives. A combo that passes 3 between
                // two event-4 checks does not set comboReached3.
                if (comboCount2 == 3) comboReached3 = true;
                if (comboCount2 == 4) comboReached4 = true;
                if (comboCount2 == 5) comboReached5 = true;
                if (comboCount2 > bestCombo) bestCombo = comboCount2;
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
                    case 0: flagsP0 |= (1 << bit); break;
                    case 1: flagsP1 |= (1 << bit); break;
                    case 2: flagsP2 |= (1 << bit); break;
                    case 3: flagsP3 |= (1 << bit); break;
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
                bestScore = achievedFlags;
                flagC = false;
                counterC = 0;
                counterB = 0;
                break;

            case 11:
                updateAchievements(1);
                break;

            case 12:
                counterB++;
                break;

            case 13:
                bestScore = achievedFlags;
                counterC = 0;
                break;

            case 14:
                updateAchievements(2);
                break;

            case 15:
                counterC++;
                break;

            case 16:
                flagC = true;
                break;

            case 20:
                gameOver = true;
                break;

            case 21:
                bestScore = achievedFlags;
                mustShow = true;
                updateAchievements(3);
                break;
        }
    }

    // Rounds the screen size up to whole 24-pixel tiles.
    private static void computeViewTiles() {
        // Rounds up to whole 24-pixel tiles. For example, a width of 240 stays 240 with pivotX 10,
        // while 250 becomes 264 with pivotX 11.
        int pw = ((screenWidth + 24 - 1) / 24) * 24;
        pageWidth = pw;
        pivotX = pw / 24;
        int ph = ((screenHeight + 24 - 1) / 24) * 24;
        pageHeight = ph;
        pivotY = ph / 24;
    }


    private static boolean stepState(int delta) {

        // In gameState 2, the step follows the mode that was active underneath.
        switch ((gameState == 2)
                ? activeMode
                : gameState) {


            case 5:
                updateFade();
                return true;

            case 6:
                updateFrame(delta);
                updateCamera(true);
                renderFrame(delta);
                updateFade();
                return true;

            case 7:
            {
                // While the state is under gameState 2 with drawMode 0, the scene is not advanced
                // and false is returned. The fade still runs.
                boolean fogActive = gameState == 2 && drawMode == 0;
                if (!fogActive)
                    updateScene(delta);
                updateFade();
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
                            renderFrame2();
                        }
                        frameStart = System.currentTimeMillis();
                        phaseDone = true;
                        break;

                    case 3:
                        while (phaseElapsed < phaseDuration) {
                            if (phaseElapsed > 0) {
                                phaseElapsed += System.currentTimeMillis() - lastTickTime;
                                lastTickTime = System.currentTimeMillis();
                                // Interpolates over the phase. With panWidth 100, panRangeY 50 and
                                // half the time gone, the clouds have moved 50 down and mainY is
                                // 125. The clamps hold the end positions if the last step
                                // overshoots.
                                int frac = (panWidth * phaseElapsed) / phaseDuration;
                                cloudY = -cloudHeight + frac;
                                mainY = panWidth + panRangeY - (panRangeY * phaseElapsed) / phaseDuration;
                                if (cloudY > panWidth - cloudHeight)
                                    cloudY = panWidth - cloudHeight;
                                if (mainY < panWidth)
                                    mainY = panWidth;
                            } else {
                                phaseElapsed = 1;
                            }
                            renderFrame2();
                        }
                        frameStart = System.currentTimeMillis();
                        phaseDone = true;
                        break;

                    case 4:
                        while (phaseElapsed < phaseDuration) {
                            if (phaseElapsed > 0) {
                                phaseElapsed += System.currentTimeMillis() - lastTickTime;
                                lastTickTime = System.currentTimeMillis();
                                // Clouds and main layer rise together by up to panWidth from
                                // groundY. Both are clamped so they never pass above the top.
                                int shift = (panWidth * phaseElapsed) / phaseDuration;
                                cloudY = groundY - cloudHeight - shift;
                                mainY = groundY - shift;
                                if (cloudY < -cloudHeight)
                                    cloudY = -cloudHeight;
                                if (mainY < 0)
                                    mainY = 0;
                            } else {
                                phaseElapsed = 1;
                            }
                            renderFrame2();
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
                                // Clouds and main layer move down by up to panWidth. Clouds stop
                                // at 0 and the main layer stops at groundY.
                                int shift = (panWidth * phaseElapsed) / phaseDuration;
                                cloudY = -cloudHeight + shift;
                                mainY = shift;
                                if (cloudY > 0)
                                    cloudY = 0;
                                if (mainY > groundY)
                                    mainY = groundY;
                            } else {
                                phaseElapsed = 1;
                            }
                            renderFrame2();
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
                    stopSounds();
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

                // A negative span also skips the music restore, the redraw request and the
                // setPaused2 call below.
                if (delta < 0)
                    return;

                // Shifts every stored timestamp forward by the paused time, so timers resume where
                // they left off instead of jumping.
                if (scrollers != null) {
                    for (int i = 0; i < scrollers.length; i++) {
                        scrollers[i] += delta;
                    }
                }
            }
            if (previousMusicId != -1) {
                int id = previousMusicId;
                // Cleared before playSound, so the saved track is restarted only once.
                previousMusicId = -1;
                playSound(id);
            }
            needsRedraw2 = true;
        }

        int mode = (gameState == 2) ? activeMode : gameState;
        // Runs on both pause and resume in modes 6 and 7 unless winCondition is set.
        if ((mode == 6 || mode == 7) && !winCondition) {
            setPaused2(false);
        }
    }

    // ── Rendering dispatch ────────────────────────────────────────────────────

    private static void paintState() {
        Graphics g = canvasGraphics;

        int state = gameState;
        if (state == 2)
            state = activeMode;

        switch (state) {

            case 0:
                if (phase == 100)
                    paintScene(g);
                break;

            case 3:
            {
                char[] txt = new char[0];
                if (titleText != null)
                {
                    txt = titleText;
                }
                // With FLAG_TIMING_D set, footerText replaces the title when present. Otherwise
                // the view tile size is recomputed first.
                if ((flags & FLAG_TIMING_D) != 0) {
                    if (footerText != null)
                    {
                        txt = footerText;
                    }
                }
                else {
                    computeViewTiles();
                }
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0xFFFFFF);
                int[] sizes = layoutText(txt, (char) 0, screenWidth, screenHeight, 0, 2, true);
                colorBuffer[0] = 0xFF69A800;
                drawText(screenWidth >> 1, screenHeight >> 1, 0xFF00FF, 41, txt, sizes, null);
            }
                break;

            case 5:
                g.setColor(0x202020);
                g.fillRect(0, 0, screenWidth, screenHeight);
                paintScreen();
                if (endRequested) {
                    if (introFlagPending) {
                        introFlagPending = false;
                        startSession(false);
                    }
                    frameStart = System.currentTimeMillis();
                    int savedCa = dialogY;
                    int clip = saveClip(canvasGraphics);
                    // Keeps the scrolling text inside a band 30 pixels from the top and bottom.
                    setClipRectSaved(canvasGraphics, 0, 30, screenWidth, screenHeight - 60);
                    drawText(24, savedCa, 0xFF00FF, 1, focusChars, focusCharA, focusCharB);
                    restoreClip(canvasGraphics, clip);
                    if (introTimer == 0)
                        introTimer = System.currentTimeMillis();
                    // The credits end once they have scrolled past the height kept in
                    // focusCharA[8].
                    if (-dialogY > focusCharA[8]) {
                        stopSession();
                    } else {
                        // Scrolls about one pixel per 30 ms since the previous frame. The first
                        // frame only starts the timer.
                        dialogY -= (System.currentTimeMillis() - introTimer) / 30;
                        introTimer = System.currentTimeMillis();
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
                if (!endRequested && phase != 100) {
                    int one = 1;
                    int camW = -g.getTranslateX();
                    int camH = -g.getTranslateY();
                    if (tilesetImg != null) {
                        if (needsRedraw3 || activeTimer > 0) {
                            needsRedraw3 = false;
                            g.setClip(-100, -100, 1000, 1000);
                            g.setColor(0xFF000000);
                            g.fillRect(camW, camH, screenWidth, screenHeight);

                            Graphics gr = g;

                            int sc = saveClip(g);
                            int dx = gr.getTranslateX();
                            int dy = gr.getTranslateY();
                            gr.setClip(-dx, -dy, screenWidth, screenHeight);
                            gr.setColor(0xFF000000);
                            gr.fillRect(-dx, -dy, screenWidth, 0);
                            gr.fillRect(-dx, -dy + screenHeight, screenWidth, 0);
                            restoreClip(gr, sc);
                        }
                        g.setClip(camW, camH, screenWidth, screenHeight);
                        int i4 = alignedX - mapLeft + scrollDX;
                        int i5 = alignedY - mapTop + scrollDY;

                        int i6 = (i4 - (24 + offsetX3));
                        int i7 = (i5 - (24 + offsetY4));
                        // screen shake while the timer runs
                        if (activeTimer > 0) {
                            // The shake strength moves from offsetX2 to offsetY3 as activeTimer
                            // counts down over shakeDuration. shakeDuration must be non-zero
                            // whenever activeTimer is positive.
                            int i8 = offsetX2
                                    + (((offsetY3 - offsetX2) * (shakeDuration - activeTimer))
                                    / shakeDuration);
                            // The strength is a percentage of one eighth of the screen, rounded
                            // up. For example, a width of 240 at 50 gives (30 * 50 + 99) / 100 =
                            // 15 pixels.
                            int i9 = ((((screenWidth / 8) * i8)
                                    + 99)
                                    / 100);

                            i6 -= (i9 - nextRandom(i9 << 1));
                            int i10 = ((((screenHeight / 8) * i8)
                                    + 99)
                                    / 100);
                            i7 -= (i10 - nextRandom(i10 << 1));
                        }
                        boolean w3 = false;
                        // A map narrower or shorter than the screen is clipped to its own size on
                        // a black background. The full-screen clip is restored after the draw.
                        if (mapPixelWidth < screenWidth || mapPixelHeight < screenHeight)
                            w3 = true;
                        if (w3) {
                            g.setColor(0xFF000000);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                            int i9 = 0;
                            int i10 = 0;
                            int clipW = screenWidth;
                            int clipH = screenHeight;
                            if (mapPixelWidth < screenWidth) {
                                i9 = i6 + 24;

                                clipW = mapPixelWidth;
                            }
                            if (mapPixelHeight < screenHeight) {
                                i10 = i7 + 24;

                                clipH = mapPixelHeight;
                            }
                            setClipRectSaved(g, i9, i10, clipW, clipH);
                        }
                        g.drawImage(tilesetImg, i6, i7, 20);
                        if (w3)
                            setClipRectSaved(g, 0, 0, screenWidth, screenHeight);
                    } else {
                        g.setColor(0xFF000000);
                        g.fillRect(camW, camH, screenWidth, screenHeight);
                    }
                    for (int i2 = 0; i2 < 3; i2++) {
                        char[] t;
                        if ((t = textLines[i2]) != null) {
                            // Each line uses four hpBuffer entries: font, color, center x and
                            // baseline y. The text is centered by its measured width.
                            int i3 = i2 << 2;
                            colorBuffer[hpBuffer[i3]] = 0xFF000000 | hpBuffer[i3 + 1];
                            int bs = measureText(hpBuffer[i3], t, 0, t.length);
                            drawChars(hpBuffer[i3], t, 0, t.length, hpBuffer[i3 + 2] - bs / 2, hpBuffer[i3 + 3] - getFontHeight(hpBuffer[i3]) + 1);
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
                if (showInfoPanel && !endRequested) {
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

}
