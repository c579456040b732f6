import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

/**
 * All state is static, so every instance shares it.
 */
public final class GameScreen extends GameCanvas implements Runnable{

	
	
	
	private static short[] frameIndexes = null;
	private static short[] slotShorts;
	private static int bufferOffset, resY, bufferHeight, verFlip;
	private static int focusIndex2, bonusLevel;
	private static int selectedIndex = -1;
	private static int cursorPos;
	private static short[] sequenceData;
	private static int groupIndex;

	

	private static int[] gradientTop = {5660009, 7100267, 3886386, 8536603};
	private static int[] colorPalette3 = {1579319, 1966636, 1054222, 4857090};
	private static boolean started = false;
	

	private static int bannerWidth, bannerLeft, bannerTop;
	private static int creditsMax, creditsMin;
	private static int targetSlot = -1;
	private static int sourceSlot = -1;
	private static int activeSlot = -1;
	private static long startTime;
	private static boolean suspended;
	private static int tickLimit = 1224;
	private static short currentValue;
	private static short previousValue;
	private static short storedValue;
	private static byte[] rawBytes;



	private static boolean endRequested = false;
	private static boolean needsRedraw2;



	private static int frameRate, lastInput, lastCommand;
	private static boolean canDismiss;
	private static Player[] players;
	private static GameScreen instance;


	private static volatile int gameState;
	private static int screenWidth, screenHeight;

	private static boolean isEnabled(int kind) {
		switch (kind) {
		case 3:
			return !canDismiss;
		default:
			return false;
		}
	}

	private static void resetState(int value) {
		writeVariable(28, value, false);
		writeVariable(29, readVariable(29) + 1, false);

		int oldBonus = bonusLevel;
		try {
			updateSlots(-1, value);
		} catch (Exception e) {
		}


		// Saves when this update dropped bonusLevel from positive to zero.
		if (oldBonus > 0 && bonusLevel == 0 && focusIndex2 >= 0) {
			saveGameState(-1, -1, -1);
		}

		if (needsRedraw2) {
			if (gameState != 5 || endRequested) {
				queueOrSpawn(126, false, -1, false);
			}
			needsRedraw2 = false;
		}

		short pendingId;
		if (gameState == 5 && (pendingId = readVariable(95)) >= 0) {
			// Cleared before queueing so the same pending id is not started again; '_' is variable
			// 95.
			writeVariable('_', -1, false);
			queueOrSpawn(pendingId, false, -1, false);
		}
	}

	private static void loadImages(int mask) {
	    if ((mask & 1) != 0 && backBuffer2 == null) {
	        backBuffer2 = loadImage("/w.bin", 0, 0, 0);
	    }
	    if ((mask & 2) != 0 && progressEmpty == null) {
	        progressEmpty = loadImage("/w.bin", 1, 0, 0);
	    }
	    // Unlike bit 1, this reloads even when the image is already loaded.
	    if ((mask & 1024) != 0) {
	        backBuffer2 = loadImage("/w.bin", 0, 0, 0);
	    }
	    if ((mask & 4) != 0) {
	        // A 2x2 image marks a plain black background; paintScene checks width 2 to fill black.
	        background = Image.createImage(2, 2);
	        Graphics g = background.getGraphics();
	        g.setColor(-16777216);
	        g.fillRect(0, 0, 2, 2);
	    }
	    // Bits 4, 512 and 256 all write background, so the last set bit in this order wins.
	    if ((mask & 512) != 0) {
	        background = loadImage("/w.bin", 3, 0, 0);
	    }
	    if ((mask & 256) != 0) {
	        background = loadImage("/w.bin", 4, 0, 0);
	    }
	    if ((mask & 16) != 0) {
	        cloudSprite = loadImage("/s.bin", 0, 0, 0);
	    }
	    if ((mask & 8) != 0) {
	        mainSprite = loadImage("/s.bin", 1, 0, 0);
	    }
	    if ((mask & 2048) != 0) {
	        if (lastCommand == -1 && lastInput > 1) {
	            bottomSprite = loadImage("/s.bin", 2, 0, 0);
	        } else {
	            bottomSprite = loadImage(String.valueOf(textChars(0)), frameIndexAt(0), 0, 0);
	        }
	    }
	    if ((mask & 32) != 0) {
	        fontImage = loadImage("/m2.bin", 3, 0, 0);
	        cursorImage = loadImage("/m2.bin", 2, 0, 0);
	    }
	}

	private static int phase, phaseElapsed, phaseDuration;
	private static volatile boolean phaseDone;
	private static Image backBuffer2, progressEmpty, background, cursorImage, fontImage;
	private static Image mainSprite, cloudSprite, bottomSprite;
	private static int mainX, mainY, mainHeight, bottomX, bottomHeight; 
	private static int cloudX, cloudY, cloudHeight, groundOffset, groundY, panWidth, panRangeY, progress;
	private static boolean clearFirst;

	private static long lastTickTime;


	private static void layoutScreen2() {
		switch (frameRate) {
		case 0:
			frameRate = 4;
			break;
		case 1:
			frameRate = 512;
			break;
		case 2:
			frameRate = 256;
			break;
		case 3:
		case 4:
		case 5:
			frameRate = 2072;
			// 0x838 loads the cloud, main and bottom sprites plus the tile images.
			frameRate = 0x818 | 0x20;
			break;
		}
		// frameRate now holds the image mask; a second call sees that value, so 4 falls into the
		// 3-5 case and becomes 0x838.
		loadImages(frameRate);
		if (mainSprite != null) {
			mainX = (maxDimension() - mainSprite.getWidth()) >> 1;
			mainY = (minDimension() - mainSprite.getHeight()) >> 1;
			mainHeight = mainSprite.getHeight();
		}
		if (bottomSprite != null) {
			bottomX = (maxDimension() - bottomSprite.getWidth()) >> 1;
			bottomHeight = bottomSprite.getHeight();
		}
		if (cloudSprite != null) {
			cloudX = (maxDimension() - cloudSprite.getWidth()) >> 1;
			cloudHeight = cloudSprite.getHeight();
			groundY = minDimension() - mainHeight;
		}
		// Phase -1 makes paintScene draw nothing until setPhase is called.
		phaseDone = true;
		phase = -1;
	}

	private static void startSound(int index, boolean hide, boolean untrack) {
		try {
			// Each sound index maps to slot index * 5; hide and untrack are not used and failures
			// are ignored.
			spawnSlot(index * 5, true, -1, true, false);
		} catch (Exception e) {
		}
	}
	private static void setPhase(int newPhase) {
		phase = newPhase;
		// Phase -1 resets progress so the next phase 100 starts from 0; entering 100 otherwise
		// keeps the earlier progress.
		if (newPhase == -1) {
			progress = -1;
		}
		phaseDone = false;

		lastTickTime = System.currentTimeMillis();
		phaseElapsed = 0;
		switch (phase) {
		case 0:
		case 1:
		case 2:
			phaseDuration = phase == 0 ? 300 : 2000;
			break;
		case 3:
			panWidth = groundY;
			panRangeY = minDimension() - groundY;
			cloudY = -cloudHeight;
			mainY = minDimension();
			phaseDuration = 800;
			break;
		case 4:
			cloudY = groundY - cloudHeight;
			mainY = groundY;
			phaseDuration = 1000;
			break;
		case 5:
			cloudY = -cloudHeight;
			mainY = 0;
			phaseDuration = 1000;
			break;
		case 6:
			phaseDuration = 1000;
			break;
		case 100:
			if (progress == -1) {
				progress = 0;
			}
			break;
		}
	}

	private static void addProgress(int delta) {
		setProgress(progress + delta);
	}

	private static void setProgress(int value) {
		if (phase != 100) {
			return;
		}
		// Only values above 100 mark the phase done; exactly 100 does not.
		if (value > 100) {
			phaseDone = true;
			value = 100;
		}
		// Progress only rises, and a redraw happens only when it does.
		if (value > progress) {
			progress = value;
			renderFrame2();
		}
	}

	private static void paintScene(Graphics graphics) {
		if (phase == -1) {
			return;
		}
		setClipRectSaved(graphics, 0, 0, screenWidth, screenHeight);
		switch (phase) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 5:
			if (background != null && background.getWidth() == 2) {
				graphics.setColor(-16777216);
			} else {
				graphics.setColor(-1);
			}
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			if (background != null) {
				graphics.drawImage(background, 
						(screenWidth - background.getWidth()) >> 1, 
						(screenHeight - background.getHeight()) >> 1, 
						0);
			}
			break;
		}
		switch (phase) {
		case 3:
			if (cloudY > 0) {
				graphics.setColor(-16777216);
				graphics.fillRect(0, 0, screenWidth, cloudY);
			}
			if (mainY + mainHeight < screenHeight) {
				graphics.setColor(-16777216);
				graphics.fillRect(0, mainY + mainHeight, screenWidth, screenHeight - (mainY + mainHeight));
			}
			graphics.drawImage(cloudSprite, cloudX, cloudY, 0);
			graphics.drawImage(mainSprite, mainX, mainY, 0);
			graphics.drawImage(bottomSprite, bottomX, mainY + mainHeight - bottomHeight, 0);
			break;
		case 4:
		case 5:
			graphics.setColor(-16777216);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			fillTiled(graphics, 0, mainY + mainHeight, screenWidth, 
					fontImage.getHeight(), cursorImage);
			fillTiled(graphics, 0, mainY + mainHeight + cursorImage.getHeight(), screenWidth, 
					screenHeight, fontImage);
			if (cloudSprite != null) {				
				graphics.drawImage(cloudSprite, cloudX, cloudY, 0);
			}
			if (mainSprite != null) {				
				graphics.drawImage(mainSprite, mainX, mainY, 0);
			}
			if (bottomSprite != null) {				
				graphics.drawImage(bottomSprite, bottomX, mainY + mainHeight - bottomHeight, 0);
			}
			break;
		case 6:
			graphics.setColor(-16777216);
			int barH;
			// Both bars grow with phaseElapsed: screen height 320 at 250 gives 80 each, so they
			// meet at 500.
			if ((barH = screenHeight * phaseElapsed / 1000) > 0) {
				graphics.fillRect(0, 0, screenWidth, barH);
				graphics.fillRect(0, screenHeight - barH, screenWidth, barH);
			}
			break;
		case 100:
			if (clearFirst) {
				graphics.setColor(-16777216);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
			}
			int tileW;
			// Example: tile width 12 gives gap 2; screen width 240 gives (200 + 2) / 14 = 14
			// columns; progress 50 lights (700 + 50) / 100 = 7 and the row starts at x = (240 -
			// 168 - 26) / 2 = 23.
			int gap = ((tileW = backBuffer2.getWidth()) + 5) / 6;
			int cols;
			if ((cols = ((screenWidth * 5) / 6 + gap) / 
					(tileW + gap)) <= 0) {
				cols = 1;
			}
			int litCount = (cols * progress + 50) / 100;
			
			int rowY = screenHeight - (2 * backBuffer2.getHeight());
			int col = 0, x = (screenWidth - (cols * tileW) - ((cols - 1) * gap)) / 2;
			while (col < cols) {
				graphics.drawImage((col < litCount) ? backBuffer2 : progressEmpty,
						x, rowY, 0x14);
				col++;
				x += tileW + gap;
			}
			break;
		}
	}

	// Tiles the image over the area starting at x = 0; the left argument is not used.
	private static void fillTiled(Graphics graphics, int left, int top, int areaW, int areaH, Image tile) {
		int savedClip = saveClip(graphics);
		setClipRectSaved(graphics, 0, top, areaW, areaH);
		int tileW = tile.getWidth();
		int tileH = tile.getHeight();
		for (int tx = 0; tx < areaW; tx += tileW) {
			for (int ty = top; ty < top + areaH; ty += tileH) {
				intersectClip(graphics, tx, ty, 
						tx + tileW < areaW ? tileW : areaW - tx, 
								ty + tileH < top + areaH ? tileH : top + areaH - ty);
				graphics.drawImage(tile, tx, ty, 0);
			}
		}
		restoreClip(graphics, savedClip);
	}

	private static void paintLayout(Graphics graphics) {
		graphics.setColor(-16777216);
		graphics.fillRect(0, mainY, screenWidth, mainY + mainHeight);
		if (cursorImage == null || fontImage == null) {
			loadImages(32);
		}
		if (mainSprite == null) {
			loadImages(8);
		}
		if (bottomSprite == null) {
			loadImages(2048);
		}
		fillTiled(graphics, 0, mainY + mainHeight, screenWidth, fontImage.getHeight(), cursorImage);
		fillTiled(graphics, 0, mainY + mainHeight + cursorImage.getHeight(), screenWidth, 
				screenHeight, fontImage);
		graphics.drawImage(mainSprite, mainX, mainY, 0);
		graphics.drawImage(bottomSprite, bottomX, mainY + mainHeight - bottomHeight, 0);
	}

	private static int getBandHeight() {
		if (groundOffset == -1) {
			if (cursorImage == null || fontImage == null) {
				loadImages(32);
			}
			// -1 means not yet computed; a cursor image 20 high gives 5.
			groundOffset = cursorImage.getHeight() >> 2;
		}
		return mainHeight + groundOffset;
	}

	
	private static short[][] spriteDefs;
	private static int[] frameIndexTable;
	private static byte[] frameData;
	private static int frameIndexBase, frameOffsetCount, frameDataCount;

	private static byte[][] spriteBytes;

	private static int[] frameOffsets;
	private static short[] frameDataShorts;
	private static int frameOffsetBase, partOffsetCount, partDataCount;

	/**
	 * Reads one animation record into the first free spriteDefs slot: part count (unsigned byte),
	 * offset short, rate byte, count part bytes, frame count, count bytes per frame, count
	 * attribute bytes, count multipliers, then the shorts of each part. Returns the slot, or -1 if
	 * none is free or the read fails.
	 */
	private static int loadAnimation(DataInputStream stream, int flags) {
		int idx = -1;
		for (int k = 0; k < spriteDefs.length; k++) {
			if (spriteDefs[k] == null) {
				idx = k;
				break;
			}
		}
		if (idx >= 0) {
			try {
				short count = (short) (stream.readByte() & 0xff);
				short offset = stream.readShort();
				short rate = (short) stream.readByte();
				byte[] partBytes = spriteBytes[idx] = new byte[count << 1];
				for (int k = 0; k < count; k++) {
					partBytes[k] = stream.readByte();
				}
				short frameCount = (short) stream.readByte();
				short[] entryRef;
				spriteDefs[idx] = entryRef = new short[4];
				entryRef[2] = count;
				entryRef[1] = rate;
				entryRef[0] = offset;
				entryRef[3] = (short) flags;
				frameIndexTable[frameOffsetCount++] = frameCount;
				// frameIndexTable[frameIndexBase + idx] points just past the frame-count entry, so
				// reading that index minus one gives the frame count back, as initObject does.
				frameIndexTable[frameIndexBase + idx] = frameOffsetCount;
				for (int k = 0; k < frameCount; k++) {
					frameData[frameDataCount++] = (byte) count;
					frameIndexTable[frameOffsetCount++] = frameDataCount;
					for (int m = 0; m < count; m++) {
						frameData[frameDataCount++] = stream.readByte();
					}
				}
				for (int k = 0; k < count; k++) {
					partBytes[count + k] = stream.readByte();
				}
				byte[] mults = new byte[count];
				for (int k = 0; k < count; k++) {
					mults[k] = stream.readByte();
				}
				frameOffsets[partOffsetCount++] = count;
				frameOffsets[frameOffsetBase + idx] = partOffsetCount;
				for (int k = 0; k < count; k++) {
					byte attr;
					// Bits 1-2 of the attribute equal to 1 give 4 shorts per entry, else 5; bit 7
					// adds 2. Example: attribute 0x82 with multiplier 3 gives (4 + 2) * 3 = 18
					// shorts.
					int step = (((attr = partBytes[count + k]) >> 1) & 3) == 1 ? 4 : 5;
					if ((attr & 0x80) != 0) {
						step += 2;
					}
					int total = mults[k] * step;
					frameDataShorts[partDataCount++] = (short) total;
					frameOffsets[partOffsetCount++] = partDataCount;
					for (int q = 0; q < total; q++) {
						frameDataShorts[partDataCount++] = stream.readShort();
					}
				}
			} catch (Exception e) {
				// Only this slot is cleared; the shared table counters already advanced by this
				// record are not rewound.
				int bad = idx;
				spriteDefs[bad] = null;
				spriteBytes[bad] = null;
				idx = -1;
			}
		}
		return idx;
	}
	private static short[][] animationSets;
	private static Image[] animationImages;


	private static int scaleFactor, loadedImageCount;
	private static int loadImageData(int index, Image image, DataInputStream stream) {
		// A negative index takes the first free slot; a given index overwrites that slot.
		if (index < 0) {
			for (int slot = 0; slot < animationSets.length; slot++) {
				if (animationSets[slot] == null) {
					index = slot;
					break;
				}
			}
		}
		if (index >= 0) {
			try {
				// The length byte counts groups of four shorts: 3 gives 12.
				int len = (stream.readByte() & 0xff) << 2;
				short[] data = animationSets[index] = new short[len];
				for (int k = 0; k < len; k++) {
					data[k] = stream.readShort();
				}
				animationImages[index] = image;
				// Counted only when the read succeeds.
				loadedImageCount++;
			} catch (Exception e) {
				animationImages[index] = null;
				animationSets[index] = null;
				index = -1;
			}
		}
		return index;
	}

	
	private static short[][] cellData2;

	/**
	 * Takes the first null cell, growing the table by 4 when all are used. Example: src of length
	 * 3 gives 14 shorts with header 4, sprite index at 4, x at 8, y at 9.
	 */
	private static int allocObject(int spriteIdx, short[] src, int x, int y) {
		int slot = -1;
		for (int k = 0; k < cellData2.length; k++) {
			if (cellData2[k] == null) {
				slot = k;
				break;
			}
		}
		if (slot == -1) {
			short[][] cells;
			cellData2 = new short[(cells = cellData2).length + 4][];
			System.arraycopy(cells, 0, cellData2, 0, cells.length);
			slot = cells.length;
		}
		short[] obj;
		short base;
		if (src != null) {
			short[][] cells;
			obj = (cells = cellData2)[slot] = new short[1 + src.length + 10];
			base = obj[0] = (short) (src.length + 1);
			System.arraycopy(src, 0, obj, 1, src.length);
		} else {
			short[][] cells;
			obj = (cells = cellData2)[slot] = new short[1 + 10];
			base = obj[0] = 1;
		}
		obj[base + 1] *= scaleFactor;
		obj[base + 4] = (short) x;
		obj[base + 5] = (short) y;
		obj[base] = (short) spriteIdx;
		if (spriteIdx >= 0) {
			initObject(slot, spriteIdx);
		}
		return slot;
	}

	private static void freeObject(int slot) {
		cellData2[slot] = null;
	}

	private static int getAttribute(int slot, int offset) {  
		return cellData2[slot][cellData2[slot][0] + offset];
	}

	private static boolean setAttribute(int slot, int pos, int value) {
		short old = cellData2[slot][cellData2[slot][0] + pos];
		cellData2[slot][cellData2[slot][0] + pos] = (short) value;
		if (value != old) {
			return true;
		}
		return false;
	}


	private static int getStat(int slot, int pos) {
		return cellData2[slot][pos + 1];
	}


	private static boolean setStat(int slot, int pos, int value) {
		short old = cellData2[slot][pos + 1];
		cellData2[slot][pos + 1] = (short) value;
		if (value != old) {
			return true;
		}
		return false;
	}

	private static void initObject(int slot, int spriteIdx) {
		short[] prev = cellData2[slot];
		short hdr = 1, px = 0, py = 0;
		if (prev != null) {            
			hdr = prev[0];            
			px = prev[hdr + 4];          
			py = prev[hdr + 5];           
		}
		short boneCount = 0;
		short[] sprite = null;
		byte[] boneBytes = null;
		if (spriteIdx >= 0) {
			sprite = spriteDefs[spriteIdx];
			boneBytes = spriteBytes[spriteIdx];
			boneCount = sprite[2];          
		}
		// Layout: header of hdr shorts, then 10 fixed fields from hdr (sprite index, scale, rate,
		// flags, x, y), then 9 shorts per bone: one value, two entries and six more.
		short[] obj = cellData2[slot] = new short[hdr + 10 + boneCount * 9];
		// Keeps the header so the slot's stat region and hdr stay as they were; x and y are copied
		// back below.
		System.arraycopy(prev, 0, obj, 0, hdr);

		obj[hdr] = (short) spriteIdx;

		if (spriteIdx < 0) return;

		obj[hdr + 1] = (short) (sprite[0] * scaleFactor);

		obj[hdr + 2] = sprite[1];       

		obj[hdr + 4] = (short) px;
		obj[hdr + 5] = (short) py;
		// Bit 1 is always set; bit 2 only when the sprite has at least one frame.
		obj[hdr + 3] = (short) (1 | (frameIndexTable[frameIndexTable[frameIndexBase + spriteIdx] - 1] > 0 ? 2 : 0));

		short ptr = (short) (hdr + 10);
		for (int k = 0; k < boneCount; k++)
			obj[ptr++] = (short) boneBytes[k];

		// two entries per bone; only the first one is set here
		for (int k = 0; k < boneCount; k++) {
			byte b = boneBytes[boneCount + k];
			obj[ptr] = (short) (0x7fff | ((b & 1) == 1 ? 0x8000 : 0));
			ptr += 2;
		}

		for (int k = 0; k < boneCount; k++) {
			obj[ptr++] = 0x7fff;
			obj[ptr++] = 0x7fff;
			obj[ptr++] = (short) 0x8000;
			obj[ptr++] = (short) 0x8000;
			obj[ptr++] = 0;
			obj[ptr++] = 0;
		}

		obj[hdr + 3] |= 8 | 64;
		advanceAnimation(slot, 0);
		// Bit 4 is set and the sprite updated here only if advanceAnimation did not already set
		// it.
		if ((obj[hdr + 3] & 4) == 0) {
			obj[hdr + 3] |= 4;
			updateSprite(slot);
		}
	}

	private static void scaleObject(int slot, int scale) {
		short[] obj;
		short hdr = (obj = cellData2[slot])[0];
		short spriteIdx;
		if ((spriteIdx = obj[hdr]) < 0) {
			return;
		}
		short[] sprite;
		int baseScale = (sprite = spriteDefs[spriteIdx])[0] * scaleFactor;

		// a negative scale is a percentage of the base scale
		if (scale < 0) {
			// Example: base scale 100 and scale -150 give 150.
			scale = baseScale * -scale / 100;
		}
		if (scale != baseScale) {
			obj[hdr + 1] = (short) scale;
			short boneCount = sprite[2];
			for (int k = 0; k < boneCount; k++) {
				int idx = hdr + 10 + boneCount + (k << 1) + 1;
				int wasPos = obj[idx] >= 0 ? 1 : 0;
				// Each call scales from the current entry, so repeated calls compound.
				obj[idx] = (short) (obj[idx] * scale / baseScale);
				// An entry that was non-negative and wrapped below zero in the short cast is held
				// at 0x7fff.
				if (wasPos != 0 && obj[hdr + 10 + boneCount + (k << 1) + 1] < 0) {
					obj[hdr + 10 + boneCount + (k << 1) + 1] = 0x7fff;
				}
			}
		}
	}

	private static void setHighlight(int slot) {
		short[] obj;
		if ((obj = cellData2[slot]) == null || obj.length == 0) {
			return;
		}
		obj[obj[0] + 3] |= 0x10;
	}

	private static void setLocked(int slot, int ignored, boolean lock) {
		short[] obj;
		if ((obj = cellData2[slot]) == null || obj.length == 0) {
			return;
		}
		// Only sets bit 0x20; the other two arguments have no effect.
		obj[obj[0] + 3] |= 0x20;
	}

	/**
	 * Must run before scaleFactor is replaced, since each value is divided by the old factor
	 * first. Integer division drops remainders: 7 with factor 2 and new factor 3 becomes 9.
	 */
	private static void rescaleAll(int newScale) {
		for (int slot = 0; slot < cellData2.length; slot++) {
			short[] obj;
			if ((obj = cellData2[slot]) == null || obj.length == 0) {
				continue;
			}
			short hdr = obj[0];
			obj[hdr + 1] /= scaleFactor;
			obj[hdr + 1] *= newScale;
			short spriteIdx;
			if ((spriteIdx = obj[hdr]) >= 0) {
				short[] sprite;
				short boneCount = (sprite = spriteDefs[spriteIdx])[2];
				int ptr = hdr + 10 + boneCount;
				for (int k = 0; k < boneCount; k++) {
					obj[ptr + 1] /= scaleFactor;
					obj[ptr + 1] *= newScale;
					ptr += 2;
				}
			}
		}
		scaleFactor = newScale;
	}

}
