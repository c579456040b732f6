import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    private static int activeCount;
    private static int bTarget;

    private static short[] spriteData;

    private static short[] tileFlags;

    private static short[] entityStateTable;

    private static int levelIndex;
    private static int[] colors = {5662910, 16720978, 1054222, 12469762};
    private static int[] deadFlags = new int[50];
    private static int[] clipStackMeta = new int[4];

    private static int anchorX;
    private static int focusSlot = -1;
    private static int activeScreen = -1;
    private static int commandCount;
    private static boolean paused = false;
    private static boolean hidden = false;
    private static boolean paused3 = false;
    private static char[] glyphs = {'¦', '«', '§', 'ª'};

    private static boolean busy = false;
    private static int comboCount = 0;

    private static Graphics screenGraphics;

    private static boolean[] enabledFlags2;
    private static Image titleImage = null;
    private static boolean fireRequested = false;
    private static boolean nextRequest = false;
    private static boolean backRequested = false;
    private static int glowHue = -9852928;
    private static int panelWidth;
    private static int panelHeight;
    private static int panelCenter;
    private static int panelY;
    private static int itemOffset;
    private static int lineHeight2;
    private static int pageCount;
    private static int pageIndex;
    private static boolean canScroll = true;
    private static int slideOffset;
    private static int messageWidth;
    private static char[] messageText;
    private static long lastFrameTime2 = 0;
    private static boolean showingTitle = false;
    private static int subtitleOffset;
    private static int subtitleWidth;
    private static char[] subtitleText;
    private static long subtitleStartTime = 0;
    private static Image backgroundImage3;

    private static char[] leftArrow = {'¦'};
    private static char[] rightArrow = {'§'};
    private static char[] checkMark = {'¨'};
    private static char[] altArrow = {'©'};
    private static char[] blankText = {'¬'};
    private static char[] openBracket = {'['};
    private static char[] closeBracket = {']'};

    private static int[] charWidths;
    private static boolean animating = true;
    private static int layoutMode = 0;
    private static char[] labelText;
    private static int[] cellSizes;
    private static int[] menuCharWidths;
    private static int[] labelY;

    private static boolean isCentered;
    private static int menuIndexA;
    private static int menuIndexB;
    private static int menuTimer;
    private static int blinkPhase = 0;
    private static boolean showMessage = false;
    private static boolean messageOnRight = true;
    private static int subtitleCooldown = -1;
    private static int messageCooldown = -1;
    private static boolean subtitleForced;
    private static int scrollPos;
    private static int highlightIndex;
    private static int titlePause;
    private static int titleHeight;
    private static int bottomMargin;
    private static int cellWidth;
    private static boolean scrollable;
    private static int itemMaxWidth;
    private static int itemSlack;
    private static int headerHeight;
    private static int itemTextLimit;
    private static int[] itemWidths;
    private static int columnCount2;
    private static boolean confirmMode = false;

    private static int phase;
    private static int drawMode;
    private static char[] bannerText2;
    private static int colorIndex;
    private static char[][] textLines2;
    private static boolean[] itemSelected;
    private static int[] itemColors;
    private static byte[] itemKinds;
    private static short[] itemValues;
    private static int[] itemParams;

    private static int baseX;
    private static int itemTotal;
    private static int visibleRows;
    private static int scrollTop;
    private static int layoutFlags;
    private static int columns;
    private static boolean canDismiss;
    private static int cursorIndex;
    private static int altMode;
    private static int[] colorBuffer;
    private static GameScreen instance;

    private static volatile int gameState;
    private static Graphics canvasGraphics;
    private static int screenWidth;
    private static int screenHeight;

    private static void paintList() {
        // Nothing to draw until list text is set.
        if (textLines2 == null) return;
        Graphics gfx = canvasGraphics;
        if (layoutFlags != 3 && confirmMode) paintLayout(gfx);
        if (layoutFlags != 3) {

            if (bannerText2 != null) {
                fillPanel(gfx, 1, 12, panelCenter, panelY, panelWidth, bottomMargin);
                int colorIdx = colorIndex;
                colorBuffer[0] = colorIdx;
                drawTextBlock(panelCenter, panelY + 2, 16711935, 1, bannerText2, charWidths, null);
            }

            fillPanel(gfx, 0, 3, panelCenter, panelY + bottomMargin - 1, panelWidth, panelHeight - bottomMargin + 1);

            // Outside grid mode, keeps baseX on the last visible row if it has moved below the
            // window. For example, with visibleRows 5, scrollTop 0 and baseX 7, scrollTop becomes
            // 3.
            if (layoutFlags != 1 && baseX > scrollTop + visibleRows - 1) scrollTop = baseX - (visibleRows - 1);

            // Scroll until the cursor row lies inside the visible rows.
            outer:
            while (true) {
                boolean again = true;
                while (again) {
                    again = false;
                    if (cursorIndex >= scrollTop + visibleRows) {
                        scrollTop++;
                        continue outer;
                    }
                    if (cursorIndex < scrollTop) {
                        scrollTop--;
                        continue outer;
                    }
                }
                int column = 0;
                int line = 0;
                // The highlight strip is inset 8 px on each side, or 18 px when a scroll bar takes
                // the right edge.
                int listX = panelCenter + (scrollable ? 18 : 8);
                int listWidth = panelWidth - (scrollable ? 36 : 16);
                // Grid mode walks every item so that slot counting stays right, and hidden rows
                // are skipped later. The list mode walks only the visible window.
                for (int slot = layoutFlags == 1 ? 0 : scrollTop; slot < (layoutFlags == 1 ? itemTotal : scrollTop + visibleRows); slot++) {
                    int index = slot;
                    if (slot > itemTotal - 1) break;
                    int colX;
                    int rowY;
                    if (layoutFlags != 1) {
                        colX = panelCenter + 16 + (scrollable ? 9 : 0);
                        rowY = panelY + (slot - scrollTop) * cellWidth + 4 + bottomMargin;
                        if (itemKinds[index] == 1 || itemKinds[index] == 2 || itemKinds[index] == 4) {
                            // itemSlack is clamped to itemMaxWidth, and itemTextLimit shrinks by
                            // the same excess. Both are static, so the clamp persists into later
                            // frames.
                            if (itemSlack > itemMaxWidth) {
                                itemTextLimit -= itemSlack - itemMaxWidth;
                                itemSlack = itemMaxWidth;
                            }
                            int colWidth;
                            // Shifted operators bind after subtraction, so this is (itemMaxWidth -
                            // itemSlack) / 2, plus right-align padding when the text is narrower
                            // than itemTextLimit. For example, 120, 40 and 60 with text width 50
                            // give 40 + 10 = 50.
                            itemOffset = (colWidth = itemMaxWidth - itemSlack >> 1) + (itemWidths[index] < itemTextLimit ? itemTextLimit - itemWidths[index] : 0);
                        } else if (itemWidths[index] <= itemMaxWidth) {
                            itemOffset = itemMaxWidth - itemWidths[index] >> 1;
                        } else
                            itemOffset = 0;
                    } else {
                        index = slot;
                        int colWidth;
                        // The grid cell width is the panel width less 8 px of padding (and 18 px
                        // more when scrollable), divided by the number of columns. The offset
                        // centers the text in the cell, and it turns negative for text wider than
                        // the cell, except in a single column where such text is left-aligned.
                        itemOffset = (colWidth = (panelWidth - 4 - 4 - (scrollable ? 18 : 0)) / columns) - itemWidths[index] >> 1;
                        if (columns == 1 && itemWidths[index] > itemMaxWidth) itemOffset = 0;
                        colX = panelCenter + 2 + colWidth * line + 2;

                        rowY = panelY + (column - scrollTop) * cellWidth + 4 + bottomMargin;
                        listX = panelCenter + 2 + colWidth * line + (colWidth - itemMaxWidth >> 1);
                        listWidth = itemMaxWidth + 4;
                    }
                    // Non-plain items clip the text headerHeight px narrower, leaving room for
                    // their widget. The extra pixel on each side covers the highlight outline.
                    if (itemKinds[index] == 0)
                        setClipRectSaved(gfx, colX + itemOffset - 1, rowY, itemMaxWidth + 2, cellWidth);
                    else
                        setClipRectSaved(gfx, colX + itemOffset - 1, rowY, itemMaxWidth - headerHeight + 2, cellWidth);
                    int drawWidth = itemMaxWidth;
                    if (itemKinds[index] != 0) drawWidth = itemWidths[index] > itemTextLimit ? itemTextLimit : itemWidths[index];
                    // Marquee for the selected item when its text overflows by more than 2 px.
                    // menuIndexA moves one pixel per frame in the direction of menuIndexB and
                    // stays between drawWidth - itemWidth and 0. At each end, the direction flips
                    // and the text pauses for 20 frames.
                    if (index == baseX && itemWidths[index] - drawWidth > 2) {
                        if ((menuIndexB == -1 && drawWidth - menuIndexA < itemWidths[index]) || (menuIndexB == 1 && menuIndexA < 0)) {
                            if (menuTimer != 0) menuTimer--;
                            else
                                menuIndexA += menuIndexB;
                        } else {
                            menuIndexB = -menuIndexB;
                            menuTimer = 20;
                        }
                    }
                    // The grid position advances before the visibility test, so items in hidden
                    // rows still use up a slot. Items fill `column` first and then move to the
                    // next `line`. The `column` counter gives the row offset against scrollTop,
                    // and `line` gives the horizontal cell.
                    if (layoutFlags == 1) {
                        int oldColumn = column;
                        if (column < columnCount2 - 1 && itemTotal - index > columns - line) {
                            column++;
                        } else {
                            column = 0;
                            line++;
                        }
                        if (oldColumn < scrollTop || oldColumn >= scrollTop + visibleRows) continue;
                    }
                    int itemColor;
                    // A color of -1 means the item uses the default text color.
                    if (itemColors[index] != -1) itemColor = itemColors[index];
                    else
                        itemColor = -9852928;
                    int textColor;
                    if (!itemSelected[index]) {
                        // The selected row blends between two colors by blinkPhase. Checked items
                        // use their own pair.
                        textColor = index == baseX ? blendColors(-10240, -37632, blinkPhase) : itemColor;
                    } else {
                        textColor = index == baseX ? blendColors(-15846620, -11506597, blinkPhase) : -11506597;
                    }
                    colorBuffer[0] = textColor;
                    if (slot == baseX) {
                        gfx.setColor(-14934265);
                        setClipRectSaved(gfx, listX - 1, rowY, listWidth + 2, cellWidth);
                        gfx.fillRect(listX - 1, rowY, listWidth + 2, cellWidth);
                    }
                    if (itemKinds[index] == 0)
                        setClipRectSaved(gfx, colX + itemOffset, rowY, itemMaxWidth, cellWidth);
                    else
                        setClipRectSaved(gfx, colX + itemOffset, rowY, itemMaxWidth - headerHeight, cellWidth);
                    // When animation is off, the selected row's text is left undrawn. Only the
                    // selected row is shifted by the marquee offset.
                    if (animating || slot != baseX) drawText(0, textLines2[index], 0, textLines2[index].length, colX + itemOffset + (index == baseX ? menuIndexA : 0), rowY + (cellWidth - lineHeight2 >> 1));
                    if (itemKinds[index] != 0) {
                        int iconWidth = itemWidths[index] > itemTextLimit ? itemTextLimit : itemWidths[index];
                        switch (itemKinds[index]) {
                            case 1: {
                                int barX = colX + itemOffset + iconWidth + 6;
                                int checked = itemValues[index] == 1 ? 1 : 0;
                                int borderColor = textColor;
                                int checkedFlag = checked;
                                int topY = rowY + 1;
                                int barX2 = barX;
                                Graphics graphics = gfx;
                                int checkWidth = charWidth2(2, checkMark[0], false);
                                // Centers the 15 px box on the font's height plus baseline. The
                                // black rectangle offset by one pixel is drawn first, so it shows
                                // as a shadow behind the border.
                                int boxY = topY + (getFontHeight(2) + getFontBaseline(2) - 15 >> 1);
                                setClipRectSaved(graphics, barX2, boxY, 16, 16);
                                graphics.setColor(-16777216);
                                graphics.drawRect(barX2 + 1, boxY + 1, 14, 14);
                                graphics.setColor(borderColor);
                                graphics.drawRect(barX2, boxY, 14, 14);
                                if (checkedFlag != 0) {
                                    colorBuffer[2] = borderColor;
                                    // Centers the check glyph within the 15 px box.
                                    drawText(2, checkMark, 0, 1, barX2 + (15 - checkWidth >> 1), boxY - 1);
                                }

                            }
                            break;
                            case 2: {
                                int barX = colX + itemOffset + iconWidth + 6;
                                short fill = itemValues[index];
                                int scale = itemParams[index];
                                int borderColor = textColor;
                                int checkedFlag = scale;
                                short fillValue = fill;
                                int topY = rowY + 1;
                                int barX2 = barX;
                                Graphics graphics = gfx;
                                // The upper 16 bits of the item's parameter hold the slider
                                // maximum. For example, a value of 50 with a parameter of 100 <<
                                // 16 gives a fill of 50 * 41 / 100 = 20 pixels. A full slider (41
                                // px) still fits inside the 44 px frame.
                                int fillWidth = fillValue * 41 / (checkedFlag >> 16);
                                int boxY = topY + (getFontHeight(0) + getFontBaseline(0) - 15 >> 1);
                                setClipRectSaved(graphics, barX2, boxY, 46, 16);
                                graphics.setColor(-16777216);
                                graphics.drawRect(barX2 + 1, boxY + 1, 44, 14);
                                graphics.fillRect(barX2 + 3, boxY + 3, fillWidth, 12);
                                graphics.setColor(borderColor);
                                graphics.drawRect(barX2, boxY, 44, 14);
                                graphics.fillRect(barX2 + 2, boxY + 2, fillWidth, 11);
                            }
                            break;
                            case 4:
                                if (itemValues[index] >= -1) {
                                    // The strip image holds square frames side by side, each as
                                    // wide as the image is tall. Shifting it left by (value + 1)
                                    // frames selects one frame, so -1 shows the first frame and
                                    // values below -1 draw nothing. Anchor 20 is TOP | LEFT.
                                    gfx.setClip(colX + itemOffset + iconWidth + 6, rowY + 1, backgroundImage3.getHeight(), backgroundImage3.getHeight());
                                    gfx.drawImage(backgroundImage3, colX + itemOffset + iconWidth + 6 - (itemValues[index] + 1) * backgroundImage3.getHeight(), rowY + 1,
                                            20);
                                    if (slot == baseX)
                                        gfx.drawImage(backgroundImage3, colX + itemOffset + iconWidth + 6 - (itemValues[index] + 1) * backgroundImage3.getHeight(), rowY + 1, 20);
                                }
                                break;
                        }
                    }
                }
                // Scroll bar percentages come from the visible share and the cursor position. For
                // example, 5 of 20 rows with baseX at 10 gives 25 and 52.
                if (scrollable && layoutFlags != 3)
                    drawScrollBar(gfx, baseX != 0, baseX < itemTotal - 1, 100 * visibleRows / itemTotal, 100 * baseX / (itemTotal - 1), false, false);
                // A single pass of the outer loop is enough once the cursor is in view.
                break;
            }
        } else {
            // Menu layout: draws the menu, then the two soft-key labels from the first two text
            // lines.
            paintMenu();
            drawComparison(0, itemWidths[0], 1, itemWidths[1]);
        }
        if (showingTitle || backRequested) paintSubtitle();
        if (showMessage || fireRequested) paintMessage();
        // The clip is reset to the full screen so that later drawing is not cut off.
        setClipRectSaved(gfx, 0, 0, screenWidth, screenHeight);
    }

    private static void drawComparison(int first, int firstWidth, int second, int secondWidth) {
        char[] labelChars = getText(114);
        // Plain mode applies when layoutMode is 1 and the banner begins with the same three
        // characters as text 114. In that case, the text must have at least three characters.
        int isSpecial = layoutMode == 1 && bannerText2 != null && bannerText2.length > 3 && labelChars[0] == bannerText2[0] && labelChars[1] == bannerText2[1] && labelChars[2] == bannerText2[2]
                ? 1
                : 0;
        Graphics gfx = canvasGraphics;
        // A negative width means the label has not been measured yet.
        if (firstWidth < 0) firstWidth = measureText(0, textLines2[first], 0, textLines2[first].length);
        if (secondWidth < 0) secondWidth = measureText(0, textLines2[second], 0, textLines2[second].length);
        int totalWidth = max(firstWidth, secondWidth) + 16;

        int bottomY = screenHeight - cellWidth;

        int color = isSpecial != 0 ? -1 : -9852928;
        colorBuffer[0] = color;

        // The left panel starts 8 px off-screen and the right one runs 8 px past the right edge,
        // so only their inner borders show. Each label is centered in a panel 16 px wider than the
        // wider label.
        if (isSpecial == 0) fillPanel(gfx, 0, 13, -8, bottomY - 1, totalWidth + 8, cellWidth + 2);

        if (animating || first != baseX)
            drawText(0, textLines2[first], 0, textLines2[first].length, totalWidth - firstWidth >> 1, bottomY + (cellWidth - lineHeight2 >> 1) + 1);

        if (isSpecial == 0) fillPanel(gfx, 0, 14, screenWidth - totalWidth, bottomY - 1, totalWidth + 8, cellWidth + 2);

        if (animating || second != baseX)
            drawText(0, textLines2[second], 0, textLines2[second].length, screenWidth - totalWidth + (totalWidth - secondWidth >> 1), bottomY + (cellWidth - lineHeight2 >> 1) + 1);
    }

    /**
     * The later assignments override the earlier ones, so flag 29 always leaves the message empty.
     * blankText and closeBracket always use the right-side font 2, and other text uses font 0.
     */
    private static void startMessage(boolean immediate) {
        messageOnRight = true;
        canScroll = immediate;
        showMessage = true;
        // Starting at exactly 3 * cellWidth marks the first frame, so the paint routine restarts
        // its 2000 ms timer there.
        slideOffset = 3 * cellWidth;
        lastFrameTime2 = System.currentTimeMillis();
        if (!immediate) messageText = gameState != 5 ? closeBracket : new char[0];
        else if (!isFlagSet(29)) {
            messageOnRight = false;
            messageText = getText(148);
        }
        switch (layoutMode) {
            case 0:
            case 2:
                if ((gameState == 2 ? altMode : gameState) == 6) messageText = new char[0];
                else if (!nextRequest || gameState == 9) messageText = blankText;
                break;
            case 1:
                messageText = new char[0];
                break;
        }
        if ((gameState == 2 ? altMode : gameState) == 7) messageText = blankText;
        if (drawMode == 0) messageText = blankText;
        if (isFlagSet(29)) messageText = new char[0];
        if (messageText == blankText || messageText == closeBracket) messageOnRight = true;
        messageWidth = measureText(messageOnRight ? 2 : 0, messageText, 0, messageText.length);
    }

    private static void paintMessage() {
        // The cooldown is set to 2 before any early return. After a frame where the message was
        // suppressed, the drawing path counts down the saved value, so the message reappears only
        // after two more paint calls.
        int savedCooldown = messageCooldown;
        messageCooldown = 2;
        if (phase == 100) return;
        if (paused && (hidden || !busy)) return;
        if (hidden) return;
        if (layoutMode == 1) return;
        if (messageText.length <= 0) return;
        if (comboCount != 0 && !enabledFlags2[3] && !canScroll) return;
        if (canDismiss || nextRequest || (comboCount != 0 && comboCount != 4)) {
            messageCooldown = savedCooldown;
            if (savedCooldown > 0) {
                messageCooldown--;
                return;
            }
            int bottomY = screenHeight - cellWidth;
            int savedClip = saveClip(canvasGraphics);
            setClipRectSaved(canvasGraphics, 0, 0, screenWidth, screenHeight);
            int textX = messageWidth + 16;

            if (slideOffset < 0) bottomY -= slideOffset;

            if (slideOffset == 3 * cellWidth) lastFrameTime2 = System.currentTimeMillis();

            if (bottomY < screenHeight) slideOffset -= 2;

            // After 2000 ms, the offset is forced to -40 and the slide ends.
            if (System.currentTimeMillis() - lastFrameTime2 > 2000) slideOffset = -40;
            int textY;
            if ((textY = screenHeight - lineHeight2) >= screenHeight) return;

            int colorIndex = messageOnRight ? 2 : 0;

            // blankText is shown in red. Every other message uses the default color.
            int color = messageText == blankText ? -65536 : -9852928;
            colorBuffer[colorIndex] = color;

            drawText(messageOnRight ? 2 : 0, messageText, 0, messageText.length, screenWidth - textX + (textX - messageWidth >> 1), textY);
            restoreClip(canvasGraphics, savedClip);
        }
    }

    private static void startSubtitle(boolean show) {
        showingTitle = show;
        subtitleStartTime = System.currentTimeMillis();
        if (show) {
            subtitleOffset = 3 * cellWidth;
            if (nextRequest && gameState != 9) subtitleText = gameState == 5 ? openBracket : new char[0];
            else
                switch (layoutMode) {
                    case 0:
                        subtitleText = checkMark;
                        break;
                    case 1:
                        subtitleText = new char[0];
                        break;
                    case 2:
                        if ((gameState == 2 ? altMode : gameState) == 6) subtitleText = new char[0];
                        else
                            subtitleText = rightArrow;
                        break;
                    default:
                        subtitleText = openBracket;
                        break;
                }
            subtitleWidth = measureText(2, subtitleText, 0, subtitleText.length);
        } else
            subtitleForced = false;
    }

    private static void paintSubtitle() {
        // Same cooldown scheme as paintMessage: a suppressed frame delays the subtitle's return by
        // two paint calls.
        int savedCooldown = subtitleCooldown;
        subtitleCooldown = 2;
        if (phase == 100) return;
        // Flag 21 is consumed once and turns into subtitleForced, which lets the subtitle draw
        // while paused. It is cleared only by startSubtitle(false).
        if (isFlagSet(21)) {
            subtitleForced = true;
            setFlag(21, false, false);
        }
        if (paused && !subtitleForced && (hidden || !busy)) return;
        if (subtitleText.length <= 0) return;
        if (!canDismiss && subtitleForced || !paused) {
            if (canDismiss || comboCount != 4) {
                subtitleCooldown = savedCooldown;
                if (savedCooldown > 0) {
                    subtitleCooldown--;
                    return;
                }
                int bottomY = screenHeight - cellWidth;
                int savedClip = saveClip(canvasGraphics);
                setClipRectSaved(canvasGraphics, 0, 0, screenWidth, screenHeight);

                if (subtitleOffset < 0) bottomY -= subtitleOffset;

                if (subtitleOffset == 3 * cellWidth) subtitleStartTime = System.currentTimeMillis();

                if (bottomY < screenHeight) subtitleOffset -= 2;

                if (System.currentTimeMillis() - subtitleStartTime > 2000) subtitleOffset = -40;
                int textY;
                if ((textY = screenHeight - lineHeight2) >= screenHeight) return;

                // The subtitle turns red only while the message is blankText and the subtitle was
                // not forced.
                int color = messageText == blankText && !subtitleForced ? -65536 : -9852928;
                colorBuffer[2] = color;

                drawText(2, subtitleText, 0, subtitleText.length, 3, textY);
                restoreClip(canvasGraphics, savedClip);
            }
        }
    }

    private static void drawScrollBar(Graphics graphics, boolean hasUp, boolean hasDown, int pct, int pos, boolean rightSide, boolean forced) {
        int inset = rightSide ? 0 : bottomMargin - 2;
        int topPad = rightSide ? 4 : 3;
        int trackLength;
        // The track is the panel height less the inset and twice the combined top padding, gap and
        // arrow line. Long tracks lose one more line. For example, 200 - 10 - 2 * (3 + 3 + 14) =
        // 150, which is over 80, so the track is 136.
        if ((trackLength = panelHeight - inset - (topPad + 3 + lineHeight2 << 1)) > 80) trackLength -= lineHeight2;
        int thumbLength;
        // The thumb length is the visible percentage of the track, capped at 120 px. Its position
        // scales pos over the track space the thumb leaves free.
        if ((thumbLength = pct * trackLength / 100) > 120) thumbLength = 120;
        int thumbY = pos * (trackLength - thumbLength) / 100 + inset + topPad + lineHeight2 + 3;
        setClipRectSaved(graphics, 0, 0, screenWidth, screenHeight);

        int color = rightSide ? -13312 : -9852928;
        colorBuffer[0] = color;

        if (hasUp)
            drawText(2, leftArrow, 0, 1, panelCenter + panelWidth - 18 + (18 - charWidth2(2, leftArrow[0], false) >> 1), panelY + inset + topPad);
        // On the right-side variant, `forced` draws the alternate glyph in place of a missing down
        // arrow.
        if (!rightSide && hasDown || rightSide && (hasDown || !hasDown && forced))
            drawText(2, hasDown ? rightArrow : altArrow, 0, 1, panelCenter + panelWidth - 18 + (18 - charWidth2(2, hasDown ? rightArrow[0] : altArrow[0], false) >> 1), panelY + inset + topPad + trackLength + 6 + lineHeight2);
        // The thumb is drawn only when it is longer than 3 px, shorter than the track, not
        // covering everything, and bit 0x8000000 of layoutFlags is clear.
        if (thumbLength > 3 && pct < 100 && thumbLength < trackLength && (layoutFlags & 0x8000000) == 0) {
            int thumbX = panelCenter + panelWidth - 18 + 5;
            int thumbTop = panelY + inset + topPad + lineHeight2 + 3;
            graphics.setColor(-14934265);
            graphics.fillRect(thumbX - 1, thumbTop - 1, 9, trackLength + 2);
            setClipRectSaved(graphics, 0, 0, screenWidth, screenHeight);

            graphics.setColor(rightSide ? -13312 : -9852928);
            graphics.fillRect(thumbX, panelY + thumbY, 7, thumbLength);
        }
    }

    private static boolean updateTitleScroll() {
        if (labelText == null || labelText.length == 0) return false;
        int colorSlot = labelY[13];
        int bg = glowHue;
        colorBuffer[colorSlot] = bg;
        // Reserves 32 px of margin on each side of the label width held in labelY[5].
        int width = labelY[5] + 32;
        width += 32;

        boolean clipped = false;

        // A title wider than the panel, or one still flagged as centered, is clamped to the panel
        // width and scrolled back and forth with 20-frame pauses. Centering is dropped once
        // scrolling starts. The method returns true only in this case.
        if (width > panelWidth || isCentered) {
            width = panelWidth;
            int limit = panelWidth - 32;
            clipped = true;
            if ((highlightIndex == -1 && limit - scrollPos < labelY[5]) || (highlightIndex == 1 && scrollPos < 0)) {
                isCentered = false;
                if (titlePause == 0) scrollPos += highlightIndex;
                else
                    titlePause--;
            } else {
                highlightIndex = -highlightIndex;
                titlePause = 20;
            }
        }
        Graphics gfx;
        fillPanel(gfx = canvasGraphics, 1, 12, panelCenter, panelY - bottomMargin, width, bottomMargin);
        int savedClip = saveClip(gfx);
        setClipRectSaved(gfx, panelCenter + 16, panelY - bottomMargin + 2, width - 32, titleHeight);
        drawTextBlock(panelCenter + scrollPos + (isCentered ? panelWidth >> 1 : 16), panelY - bottomMargin + 2, 16711935, isCentered ? 9 : 0, labelText, labelY, cellSizes);
        restoreClip(gfx, savedClip);
        return clipped;
    }

    private static void paintMenu() {
        char[] labelChars = getText(114);
        int plainMode = layoutMode == 1 && bannerText2 != null && bannerText2.length > 3 && labelChars[0] == bannerText2[0] && labelChars[1] == bannerText2[1] && labelChars[2] == bannerText2[2]
                ? 1
                : 0;
        Graphics gfx;
        setClipRectSaved(gfx = canvasGraphics, 0, 0, screenWidth, screenHeight);
        if (confirmMode && plainMode == 0) paintLayout(gfx);
        if (plainMode != 0) {
            gfx.setColor(-16777216);
            gfx.fillRect(0, 0, screenWidth, screenHeight);
        }
        int noLabel = labelText != null && labelText.length != 0 ? 0 : 1;
        int noTitle = !updateTitleScroll() ? 1 : 0;
        // Bit 1 marks a label above the panel and bit 2 marks a clipped title, so the panel omits
        // its top border only when both hold.
        if (plainMode == 0)
            fillPanel(gfx, 0, (noLabel != 0 ? 0 : 1) | (noTitle != 0 ? 0 : 2), panelCenter, panelY, panelWidth, panelHeight);
        int color = plainMode != 0 ? -1 : -13312;
        colorBuffer[0] = color;
        drawTextBlock(panelCenter + 16, plainMode != 0 ? screenHeight >> 1 : panelY + 3, 16711935, layoutMode == 1 ? 1 : 0 | (plainMode != 0 ? 32 : 0), bannerText2, charWidths, menuCharWidths);

        if (labelText == null) bottomMargin = 0;
        // charWidths[3] != 0 enables the up arrow, and charWidths[3] + charWidths[2] !=
        // charWidths[0] enables the down arrow. The thumb shows the current page out of pageCount.
        drawScrollBar(gfx, charWidths[3] != 0, charWidths[3] + charWidths[2] != charWidths[0], pageCount > 1 ? 100 / pageCount : 100, pageCount > 1 ? 100 * pageIndex / (pageCount - 1) : 0, true,
                layoutFlags != 3);
        if (plainMode == 0) {
            paintSubtitle();
            paintMessage();
        }
    }

    private static void fillPanel(Graphics graphics, int mode, int flags, int x, int y, int width, int height) {
        fillPanelFramed(graphics, mode, flags, x, y, width, height, false);
    }

    private static void fillPanelFramed(Graphics graphics, int mode, int flags, int x, int y, int width, int height, boolean noBorder) {
        // The caller's clip is saved and restored, so the panel leaves the clip unchanged.
        int savedClip = saveClip(graphics);
        // Mode 0 fills with the panel color and draws a black border. Any other mode fills black
        // with no border.
        if (mode == 0) graphics.setColor(3159583);
        else
            graphics.setColor(0);
        setClipRectSaved(graphics, x, y, width, height);
        graphics.fillRect(x, y, width, height);
        if (mode == 0 && !noBorder) {
            graphics.setColor(0);
            // Each flag bit marks a corner (1 top-left, 2 top-right, 4 bottom-left, 8
            // bottom-right), and an edge is left out only when both of its corners are set. For
            // example, 12 drops the bottom edge, 13 drops the bottom and left edges, and 3 drops
            // the top edge.
            if ((flags & 1) == 0 || (flags & 2) == 0) graphics.drawLine(x, y, x + width - 1, y);
            if ((flags & 4) == 0 || (flags & 8) == 0) graphics.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
            if ((flags & 1) == 0 || (flags & 4) == 0) graphics.drawLine(x, y, x, y + height - 1);
            if ((flags & 2) == 0 || (flags & 8) == 0) graphics.drawLine(x + width - 1, y, x + width - 1, y + height - 1);
        }
        restoreClip(graphics, savedClip);
    }
}
