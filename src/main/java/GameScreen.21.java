import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {
	private static int primaryMode;
	private static int secondaryMode;
	private static short[] primaryShorts;
	private static short[] secondaryShorts;
	private static short[] tertiaryShorts;
	private static int selectedIndex;
	private static int selectedCount;
	private static int resultValue;
	private static int[] paletteColors = {5662910, 16720978, 1054222, 12469762};
	private static int[] entryValues = new int[50];
	private static int[] groupValues = new int[4];
	private static int[] entryXs = new int[50];
	private static int[] entryYs = new int[50];
	private static int[] entryWidths = new int[50];
	private static int[] entryHeights = new int[50];
	private static int[] groupCounts = new int[4];
	private static int pendingIndex = -1;
	private static int tickCounter = 0;
	private static int frameCounter = 0;
	private static int stepCounter = 0;
	private static int previousIndex = -1;
	private static boolean pausedFlag = false;
	private static boolean hiddenFlag = false;
	private static Graphics screenGraphics;
	private static byte loadStage = 0;
	private static String[] propertyKeys;
	private static RecordStore recordStore;
	private static boolean soundEnabled;
	private static boolean musicEnabled;
	private static int currentMusicIndex;
	private static int musicVolume;
	private static int soundVolume;
	private static Player musicPlayer;
	private static Player[] soundPlayers;
	private static int currentSoundId;
	private static boolean soundsLoaded;
	private static char[][] texts;
	private static StringBuffer textBuffer;
	private static int clipX;
	private static int clipY;
	private static int clipWidth;
	private static int clipHeight;
	private static int[][] clipStack;
	private static boolean[] clipStackUsed;
	private static int randomIndex;
	private static Random[] randoms;
	private static int[] sineTable;
	private static Image[] fontImages;
	private static String[] fontChars;
	private static int[][] glyphSourceRects;
	private static int[][] glyphRects;
	private static short[] fontVerticalMetrics;
	private static boolean[] fontSingleCharGlyphs;
	private static boolean[] fontHasFills;
	private static int[][][] glyphFills;
	private static short[] fontSpacing;
	private static Font[] systemFonts;
	private static boolean[] bitmapFonts;
	private static int[] fontColors;
	private static int[] fontOutlineColors;
	private static GameScreen instance;
	private static GameMidlet midlet;
	private static volatile boolean audioActive;
	private static Graphics graphics;

	// Descriptor flags: 0x80000000 music (looping), 0x40000000 sound effect,
	// 0x1000 playable, 0x1000000 player kept after stopping; low byte is the player index.
	private static void playSound(int soundIndex) {
		if (soundIndex >= 0 && soundIndex < soundDescriptors.length) {
			// Asking for the music already playing leaves it running rather than restarting it.
			if (soundIndex == currentMusicIndex) {
				return;
			}
			int descriptor;
			if (((descriptor = soundDescriptors[soundIndex]) & 0x80000000) == 0) {
				if ((descriptor & 0x40000000) == 0) {
					if (!soundEnabled && !musicEnabled) {
						return;
					}
				} else if (!soundEnabled) {
					return;
				}
			} else if (!musicEnabled) {
				return;
			}
			if (descriptor != -1) {
				audioActive = true;
				try {
					// Only one effect and one music track play at a time.
					stopAllSounds();
					// Players without the keep flag are closed by stopPlayer, so their data is
					// loaded and a player built on every play.
					if ((descriptor & 0x1000000) == 0) {
						byte[] data;
						if ((data = loadSoundData(descriptor)) == null) {
							return;
						}
						createPlayer(descriptor, data);
					}
					if ((descriptor & 0x1000) != 0) {
						boolean isMusic = (descriptor & 0x80000000) != 0;
						Player player;
						if (isMusic) {
							(player = musicPlayer).setLoopCount(-1);
							currentMusicIndex = soundIndex;
						} else {
							// stopPlayer finds this player through the descriptor's low byte, so
							// that byte must equal soundIndex.
							player = soundPlayers[soundIndex];
						}
						player.setMediaTime(0L);
						VolumeControl control;
						if ((control = (VolumeControl) player.getControl("VolumeControl")) != null) {
							control.setLevel(isMusic ? musicVolume : soundVolume);
						}
						player.start();
						VolumeControl control1;
						if ((control1 = (VolumeControl) player.getControl("VolumeControl")) != null) {
							control1.setLevel(isMusic ? musicVolume : soundVolume);
						}
						// Only effects are recorded here; music is tracked by currentMusicIndex.
						if ((descriptor & 0x80000000) == 0) {
							currentSoundId = descriptor;
						}
					}
				} catch (Exception e) {
				}
			}
		}
	}

	private static void stopAllSounds() {
		stopPlayer(true);
		stopPlayer(false);
	}

	private static void stopPlayer(boolean music) {
		audioActive = true;
		Player player = null;
		if (music) {
			player = musicPlayer;
			musicPlayer = null;
			currentMusicIndex = -1;
		} else if (currentSoundId != -1) {
			player = soundPlayers[currentSoundId & 0xff];
			if ((currentSoundId & 0x1000000) == 0) {
				soundPlayers[currentSoundId & 0xff] = null;
			}
		}
		if (player != null) {
			// 400 is Player.STARTED; only a running player needs stop().
			if (player.getState() == 400) {
				try {
					player.stop();
				} catch (Exception e) {
				}
			}
			// Kept players are only stopped, stay in soundPlayers and are reused; others are
			// released and their slot cleared.
			if (!music && (currentSoundId & 0x1000000) != 0) {
				currentSoundId = -1;
				return;
			}
			try {
				player.deallocate();
			} catch (Exception e) {
			}
			try {
				player.close();
			} catch (Exception e) {
			}
		}
	}

	private static void setVolume(boolean music, int level) {
		audioActive = true;
		Controllable controllable = null;
		if (music) {
			controllable = musicPlayer;
		} else if (currentSoundId != -1) {
			controllable = soundPlayers[currentSoundId & 0xff];
		}
		VolumeControl control;
		if (controllable != null && (control = (VolumeControl) controllable.getControl("VolumeControl")) != null) {
			control.setLevel(level);
		}
		if (music) {
			musicVolume = level;
			return;
		}
		// The level is stored even with no player, so the next playSound applies it.
		soundVolume = level;
	}

	private static void setAudioEnabled(boolean music, boolean enabled) {
		if (!soundsLoaded && enabled) {
			audioActive = true;
			openArchive("/sfx.bin");
			// The mask has 44 bits set, so every index below 44 with a descriptor is preloaded,
			// and only on the first enable.
			for (int index = 0; index < 44; index++) {
				int descriptor;
				byte[] data;
				if ((1L << index & 0xfffffffffffL) != 0L && (descriptor = soundDescriptors[index]) != -1
						&& (data = loadSoundData(descriptor)) != null && data.length != 0) {
					createPlayer(descriptor, data);
				}
			}
			closeArchive();
			soundsLoaded = true;
		}
		// Music and sound effects exclude each other: enabling one switches the other off and
		// updates its menu option.
		if (music) {
			musicEnabled = enabled;
			if (soundEnabled && enabled) {
				updateMenuOption(2, false, false);
				soundEnabled = false;
			}
		} else {
			soundEnabled = enabled;
			if (musicEnabled && enabled) {
				updateMenuOption(3, false, false);
				musicEnabled = false;
			}
			// Any call for sound effects, on or off, leaves music off.
			musicEnabled = false;
		}
	}

	// -2 takes the text buffer, -3 and below read an application property, others are text ids.
	private static char[] getText(int id) {
		// Reading -2 empties the buffer; -3 maps to propertyKeys[0], -4 to [1]; unknown ids give
		// an empty array.
		if (id == -2) {
			int length = textBuffer.length();
			char[] chars = new char[length];
			textBuffer.getChars(0, length, chars, 0);
			textBuffer.setLength(0);
			return chars;
		}
		if (id <= -3) {
			return getAppPropertyChars(propertyKeys[-id - 3]);
		}
		if (id >= 0 && id < texts.length) {
			return texts[id];
		}
		return new char[0];
	}

	private static void clearText() {
		textBuffer.setLength(0);
	}

	private static void appendText(int idx, boolean ensure) {
		if (ensure) {
			textBuffer.append(' ');
		}
		textBuffer.append(getText(idx));
	}

	private static void appendChars(char[] chars, boolean withSpace) {
		textBuffer.append(chars);
	}

	private static void appendNumber(int value, boolean withSpace) {
		if (withSpace) {
			textBuffer.append(' ');
		}
		textBuffer.append(value);
	}

	private static void addstr(int key, int idx) {
		replacePlaceholder(key, getText(idx));
	}

	private static void replaceWithPaddedNumber(int key, int value, int digits) {
		String target = String.valueOf(value);

		// Only leading zeros are added: 7 with 3 digits is "007", and longer values stay whole.
		while (target.length() < digits) {
			target = new StringBuffer().append('0').append(target).toString();
		}

		replacePlaceholder(key, target.toCharArray());
	}

	// Replaces every ":key:" in the text buffer.
	private static void replacePlaceholder(int key, char[] replacement) {
		String text = textBuffer.toString();
		int shift = 0;
		String placeholder = new StringBuffer().append(":").append(key).append(":").toString();
		int found = -1;
		int indexOf;
		// Searching the unchanged snapshot keeps replacement text from being matched again. Shift
		// maps snapshot positions to buffer positions, so replacing ":3:" with "12345" moves each
		// later match 2 places right.
		while ((indexOf = text.indexOf(placeholder, found + 1)) >= 0) {
			found = indexOf;
			int position = indexOf + shift;
			textBuffer.delete(position, position + placeholder.length());
			textBuffer.insert(position, replacement);
			shift += replacement.length - placeholder.length();
		}
	}

	private static char[] getAppPropertyChars(String key) {
		String value;
		if ((value = ((MIDlet) midlet).getAppProperty(key)) == null) {
			value = "";
		}

		return value.toCharArray();
	}

	private static void setClipSafe(Graphics g, int x, int y, int width, int height) {
		// A negative origin shrinks the size instead: x -5, width 20 becomes x 0, width 15. Right
		// and bottom edges are not limited.
		if (x < 0) {
			width += x;
			x = 0;
		}

		if (y < 0) {
			height += y;
			y = 0;
		}

		if (width < 0) {
			width = 0;
		}

		if (height < 0) {
			height = 0;
		}

		g.setClip(x, y, width, height);
	}

	private static void setBaseClip(Graphics g, int x, int y, int width, int height) {
		clipX = x;
		clipY = y;
		clipWidth = width;
		clipHeight = height;
		setClipSafe(g, x, y, width, height);
	}

	// Clips to the intersection of the base clip and the given rectangle.
	private static void drawPanel(Graphics g, int x, int y, int width, int height) {
		// Disjoint rectangles give a negative size, which setClipSafe turns into an empty clip.
		// The base clip itself is unchanged.
		int left = clipX > x ? clipX : x;
		int top = clipY > y ? clipY : y;
		setClipSafe(g, left, top, (clipX + clipWidth < x + width ? clipX + clipWidth : x + width) - left,
				(clipY + clipHeight < y + height ? clipY + clipHeight : y + height) - top);
	}

	private static int pushClip(Graphics g) {
		int slot = -1;

		for (int index = 0; index < 10; index++) {
			if (!clipStackUsed[index]) {
				clipStackUsed[index] = true;
				slot = index;
				break;
			}
		}

		if (slot >= 0) {
			clipStack[slot][0] = g.getClipX();
			clipStack[slot][1] = g.getClipY();
			clipStack[slot][2] = g.getClipWidth();
			clipStack[slot][3] = g.getClipHeight();
			clipStack[slot][4] = clipX;
			clipStack[slot][5] = clipY;
			clipStack[slot][6] = clipWidth;
			clipStack[slot][7] = clipHeight;
		}

		return slot;
	}

	private static void popClip(Graphics g, int slot) {
		// The base clip goes back first because setBaseClip also sets the device clip; the saved
		// device clip is then applied over it.
		setBaseClip(g, clipStack[slot][4], clipStack[slot][5], clipStack[slot][6], clipStack[slot][7]);
		setClipSafe(g, clipStack[slot][0], clipStack[slot][1], clipStack[slot][2], clipStack[slot][3]);
		clipStackUsed[slot] = false;
	}

	private static void fillGradient(Graphics g, int x, int y, int width, int height, int fromColor, int toColor,
			int step, boolean vertical) {
		int offset = 0;
		int length = height;
		int dx = 0;
		int dy = step;
		int rectWidth = width;
		int rectHeight = step;
		if (!vertical) {
			rectWidth = step;
			rectHeight = height;
			length = width;
			dx = step;
			dy = 0;
		}
		// step must be positive or the loop never advances.
		for (; offset < length; offset += step) {
			if (offset + step > length) {
				step = length - offset;
				if (vertical) {
					rectHeight = step;
				} else {
					rectWidth = step;
				}
			}
			// The color percent is taken at each band's start: height 10 with step 4 gives bands
			// of 4, 4 and 2 at 0, 40 and 80 percent.
			g.setColor(blendColor(fromColor, toColor, offset * 100 / length));
			g.fillRect(x, y, rectWidth, rectHeight);
			x += dx;
			y += dy;
		}
	}

	// Draws a jagged bolt along the major axis, with random side branches.
	private static void drawLightning(Graphics g, int x1, int y1, int x2, int y2, int color, int endColor,
			int branchSpacing, boolean thick) {
		boolean steep = abs(y2 - y1) > abs(x2 - x1);
		// Swapping makes y the major axis; drawing swaps the coordinates back when the line is not
		// steep.
		if (!steep) {
			int swap = x1;
			x1 = y1;
			y1 = swap;
			swap = x2;
			x2 = y2;
			y2 = swap;
		}
		if (y2 == y1) {
			return;
		}
		int dir = y2 > y1 ? 1 : -1;
		// The first branch comes a quarter of the way along.
		int nextBranch = y1 + (y2 - y1 >> 2);
		int startX = x1;
		int drawX = x1;
		int startY = y1;
		// Slope along the major axis in 10-bit fixed point: 50 across over 100 along gives 512.
		int slope = (x2 - x1 << 10) / (y2 - y1);
		int remaining;
		int nextY;
		// Stops with one pixel left, or nine for thick bolts, which are then joined to the exact
		// end point below; thin bolts end short of it.
		for (; (remaining = y2 - y1) * dir > 1 && (!thick || remaining * dir > 9); y1 = nextY) {
			if (y1 * dir > nextBranch * dir) {
				int side;
				// Side is -1, 0 or 1; zero skips the branch at this point.
				if ((side = randomInt(3) - 1) != 0) {
					// Branches are thin, half the remaining length, and recurse with the same
					// spacing.
					int branchY = y1 + (remaining >> 1);
					int branchX = drawX + (remaining >> 2) * side + (slope * remaining >> 11);
					if (steep) {
						drawLightning(g, drawX, y1, branchX, branchY, blendColor(color, endColor, 50), endColor,
								branchSpacing, false);
					} else {
						drawLightning(g, y1, drawX, branchY, branchX, blendColor(color, endColor, 50), endColor,
								branchSpacing, false);
					}
				}
				nextBranch += branchSpacing * dir;
			}
			int stepLength;
			int halfStep = (stepLength = randomInt(6) + 3) >> 1;
			// An odd bound centres the jitter: a 6-pixel step uses bound 7, giving -3 to +3.
			x1 += randomInt(stepLength | 1) - halfStep;
			// Allowed drift shrinks toward the end so the bolt converges on its target.
			int maxDrift = (y2 - y1) * dir - stepLength >> 1;
			if (x1 - startX > maxDrift) {
				x1 -= halfStep;
			} else if (startX - x1 > maxDrift) {
				x1 += halfStep;
			}
			nextY = y1 + stepLength * dir;
			int nextX = x1 + (slope * (nextY - startY) >> 10);
			g.setColor(color);
			if (steep) {
				g.drawLine(drawX, y1, nextX, nextY);
				if (thick) {
					g.drawLine(drawX - 1, y1, nextX - 1, nextY);
				}
			} else {
				g.drawLine(y1, drawX, nextY, nextX);
				if (thick) {
					g.drawLine(y1, drawX - 1, nextY, nextX - 1);
				}
			}
			drawX = nextX;
		}
		if (thick) {
			if (steep) {
				g.drawLine(drawX, y1, x2, y2);
				g.drawLine(drawX - 1, y1, x2 - 1, y2);
				return;
			}
			g.drawLine(y1, drawX, y2, x2);
			g.drawLine(y1, drawX - 1, y2, x2 - 1);
		}
	}

	private static boolean rectsOverlap(int x1, int y1, int width1, int height1, int x2, int y2, int width2,
			int height2) {
		// Edges are inclusive, so rectangles that only touch do not overlap: x 0 width 10 against
		// x 10.
		if (x1 + width1 - 1 >= x2 && x1 <= x2 + width2 - 1 && y1 + height1 - 1 >= y2 && y1 <= y2 + height2 - 1) {
			return true;
		}
		return false;
	}

	private static int abs(int value) {
		if (value >= 0) {
			return value;
		}
		return -value;
	}

	private static int max(int first, int second) {
		if (first >= second) {
			return first;
		}
		return second;
	}

	private static int min(int first, int second) {
		if (first <= second) {
			return first;
		}
		return second;
	}

	private static int interpolate(int from, int to, int percent) {
		// Integer division truncates: 10 to 20 at 55 percent gives 15.
		return from + (to - from) * percent / 100;
	}

	private static void setRandomSeed(int index, long seed) {
		randoms[1].setSeed(seed);
	}

	// Returns a value in [0, bound).
	private static int randomInt(int bound) {
		// The unsigned 32-bit value times bound, shifted down 32 bits, scales into [0, bound); for
		// example 0x80000000 with bound 6 gives 3.
		return (int) ((randoms[randomIndex].nextInt() & 0xffffffffL) * bound >> 32);
	}

	// Integer square root by Newton's method.
	private static int isqrt(int value) {
		// Zero and negative input also return 1.
		if (value <= 1) {
			return 1;
		}
		int shift = 1;
		int rest;
		if ((rest = value - 1) > 65535) {
			shift = 9;
			rest >>= 16;
		}
		if (rest > 255) {
			shift += 4;
			rest >>= 8;
		}
		if (rest > 15) {
			shift += 2;
			rest >>= 4;
		}
		if (rest > 3) {
			shift++;
		}
		int guess;
		// The start guess is a power of two no smaller than the root, so Newton steps only
		// decrease; for 100 the shift is 4, guesses run 16, 11, 10, and 10 is returned.
		int next = (guess = 1 << shift) + (value >> shift) >> 1;
		for (; next < guess; guess = next, next = next + value / guess >> 1) {
		}
		return guess;
	}

	private static int sinDeg(int angle) {
		// Normalises to [0, 360), one turn per pass.
		for (; angle < 0; angle += 360) {
		}
		for (; angle >= 360; angle -= 360) {
		}
		// Only entries 0 to 89 are read; the other quadrants mirror or negate them, so 200 reads
		// entry 20 negated.
		if (angle < 90) {
			return sineTable[angle];
		}
		if (angle < 180) {
			return sineTable[179 - angle];
		}
		if (angle < 270) {
			return -sineTable[angle - 180];
		}
		return -sineTable[359 - angle];
	}

	private static void collectGarbage() {
		for (int pass = 0; pass < 4; pass++) {
			System.gc();
		}
	}

	private static short[] resize255(short[] source, int newLen) {
		int len = source.length;
		short[] copy = new short[newLen];
		// Longer sources are cut; new entries are zero.
		System.arraycopy(source, 0, copy, 0, min(len, newLen));
		return copy;
	}

	private static void loadBitmapFont(int font, Image image, byte[] data) {
		fontImages[font] = image;
		DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
		try {
			short glyphCount = stream.readShort();
			byte flags = stream.readByte();
			fontSingleCharGlyphs[font] = (flags & 1) == 1;
			fontHasFills[font] = (flags & 2) == 2;
			bitmapFonts[font] = true;
			// High byte is the space width, low byte the signed gap between glyphs.
			fontSpacing[font] = stream.readShort();
			fontVerticalMetrics[font] = stream.readShort();
			int[] rects = glyphRects[font] = new int[glyphCount];
			int charShift = fontSingleCharGlyphs[font] ? 0 : 1;
			char[] chars = new char[glyphCount << charShift];
			int[] sourceRects = glyphSourceRects[font] = new int[glyphCount];
			int[][] fills = glyphFills[font] = new int[glyphCount][];
			for (int glyph = 0; glyph < glyphCount; glyph++) {
				// With two-char glyphs each glyph owns two slots in fontChars, and indexOf >> 1
				// maps either slot to the glyph: position 5 is glyph 2.
				chars[glyph << charShift] = stream.readChar();
				if (charShift > 0) {
					chars[(glyph << charShift) + 1] = stream.readChar();
				}
				if (fontHasFills[font]) {
					byte fillCount = stream.readByte();
					fills[glyph] = new int[fillCount];
					for (int fill = 0; fill < fillCount; fill++) {
						fills[glyph][fill] = stream.readInt();
					}
				}
				// Packed bytes, high to low: source x, y, width, height in the image, then cell
				// offset x, offset y, advance, cell height.
				sourceRects[glyph] = stream.readInt();
				rects[glyph] = stream.readInt();
			}
			fontChars[font] = String.valueOf(chars);
			stream.close();
		} catch (Exception e) {
		}
	}

	private static int charsWidth(int font, char[] chars, int offset, int length) {
		if (!bitmapFonts[font]) {
			// The extra 2 pixels cover the one-pixel outline on each side drawn by drawChars;
			// fontHeight adds the same.
			return systemFonts[font].charsWidth(chars, offset, length) + 2;
		}
		int width = 0;
		String glyphChars = fontChars[font];
		int[] rects = glyphRects[font];
		int spaceWidth = fontSpacing[font] >>> 8;
		byte spacing = (byte) fontSpacing[font];
		int charShift = !fontSingleCharGlyphs[font] ? 1 : 0;
		for (int index = offset + length - 1; index >= offset; index--) {
			char c = chars[index];
			int glyph;
			if ((glyph = glyphChars.indexOf(c) >> charShift) >= 0) {
				width += (rects[glyph] >>> 8 & 0xff) + spacing;
			} else if (c == ' ') {
				width += spaceWidth + spacing;
			}
		}
		// The trailing gap is removed, so zero length gives -spacing. Characters without a glyph,
		// other than space, add nothing.
		return width - spacing;
	}

	private static int charWidth(int font, char c, boolean withSpacing) {
		if (!bitmapFonts[font]) {
			return systemFonts[font].charWidth(c);
		}
		int width = 0;
		String glyphChars = fontChars[font];
		int[] rects = glyphRects[font];
		int spaceWidth = fontSpacing[font] >>> 8;
		byte spacing = (byte) (withSpacing ? fontSpacing[font] & 0xff : 0);
		int charShift = !fontSingleCharGlyphs[font] ? 1 : 0;
		int glyph;
		if ((glyph = glyphChars.indexOf(c) >> charShift) >= 0) {
			width = (rects[glyph] >>> 8 & 0xff) + spacing;
		} else if (c == ' ') {
			width = spaceWidth + spacing;
		}
		return width;
	}

	private static int fontHeight(int font) {
		if (!bitmapFonts[font]) {
			return systemFonts[font].getHeight() + 2;
		}
		// High byte minus descent: 0x0C03 gives 9.
		return (fontVerticalMetrics[font] >>> 8) - (fontVerticalMetrics[font] & 0xff);
	}

	private static int fontDescent(int font) {
		if (!bitmapFonts[font]) {
			Font systemFont = systemFonts[font];
			return systemFont.getHeight() - systemFont.getBaselinePosition();
		}
		return fontVerticalMetrics[font] & 0xff;
	}

	private static void drawChars(int font, char[] chars, int offset, int length, int x, int y) {
		if (!bitmapFonts[font]) {
			if (length > 0) {
				Graphics g = graphics;
				g.setFont(systemFonts[font]);
				// Outline drawn by offsetting the text one pixel each way.
				if (fontOutlineColors[font] != Integer.MIN_VALUE) {
					g.setColor(fontOutlineColors[font]);
					g.drawChars(chars, offset, length, x, y + 1, 0);
					g.drawChars(chars, offset, length, x + 2, y + 1, 0);
					g.drawChars(chars, offset, length, x + 1, y, 0);
					g.drawChars(chars, offset, length, x + 1, y + 2, 0);
				}
				g.setColor(fontColors[font]);
				g.drawChars(chars, offset, length, x + 1, y + 1, 0);
			}
			return;
		}
		if (length <= 0) {
			return;
		}
		Graphics g = graphics;
		String glyphChars = fontChars[font];
		int[] sourceRects = glyphSourceRects[font];
		int[] rects = glyphRects[font];
		int spaceWidth = fontSpacing[font] >>> 8;
		byte spacing = (byte) fontSpacing[font];
		Image image = fontImages[font];
		int charShift = !fontSingleCharGlyphs[font] ? 1 : 0;
		int color = fontColors[font];
		boolean hasFills = fontHasFills[font];
		int[][] fills = null;
		int end = offset + length;
		// pushClip yields -1 once all ten slots are taken, and popClip needs a real slot, so
		// nesting is limited to ten.
		int savedClip = pushClip(g);
		if (hasFills) {
			fills = glyphFills[font];
			// Set once: drawImage does not change the color, so it holds for every fill.
			graphics.setColor(color);
		}
		for (int index = offset; index < end; index++) {
			char c = chars[index];
			int glyph;
			if ((glyph = glyphChars.indexOf(c) >> charShift) >= 0) {
				int source = sourceRects[glyph];
				int rect = rects[glyph];
				int offsetX = rect >>> 24;
				int offsetY = rect >>> 16 & 0xff;
				// Offsetting by the source position places that rect at drawX, drawY; the clip
				// below hides the rest of the font image.
				int imageX = x - (source >>> 24) + offsetX;
				int imageY = y - (source >>> 16 & 0xff) + offsetY;
				int sourceWidth = source >>> 8 & 0xff;
				int sourceHeight = source & 0xff;
				int advance = rect >>> 8 & 0xff;
				int cellHeight = rect & 0xff;
				int drawX = x + offsetX;
				int drawY = y + offsetY;
				// Each glyph is clipped to its cell inside the base clip, so fills cannot spill
				// into neighbours.
				drawPanel(g, x, y, advance, cellHeight);
				// 16711935 (magenta) marks a font without filled backgrounds.
				if (hasFills && color != 16711935) {
					int[] glyphFill;
					for (int fillIndex = (glyphFill = fills[glyph]).length - 1; fillIndex >= 0; fillIndex--) {
						int fill = glyphFill[fillIndex];
						g.fillRect(x + (fill >>> 24), y + (fill >>> 16 & 0xff), fill >>> 8 & 0xff, fill & 0xff);
					}
				}
				if (sourceWidth > 0 && sourceHeight > 0) {
					drawPanel(g, drawX, drawY, sourceWidth, sourceHeight);
					g.drawImage(image, imageX, imageY, 0);
				}
				x += advance + spacing;
			} else if (c == ' ') {
				x += spaceWidth + spacing;
			}
		}
		popClip(g, savedClip);
	}
}
