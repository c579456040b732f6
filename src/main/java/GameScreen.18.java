import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * All state is static. Each entry of cellData2 is a short array whose cell[0] holds a header
 * offset h. cell[h] is the spriteDefs index (negative for none), cell[h+1] the timer multiplier,
 * cell[h+2] the loop count, cell[h+3] flag bits, cell[h+4..5] the position and cell[h+6..9] the
 * bounding box x, y, width, height. From h+10 come one draw-order layer index per layer, then a
 * frame/timer pair per layer with bit 15 of the frame as the visibility bit, then six shorts per
 * layer: box x, y, width, height, offset x, offset y.
 */
public final class GameScreen extends GameCanvas implements Runnable {

    private static int activeCount = 0;
    private static int bTarget;
    private static short[] spriteData = null;
    private static short[] tileFlags = null;
    private static int cursor = 0;
    private static int selectedIndex = -1;
    private static short[] auxSlots = null;
    private static short[] objectTable = null;
    private static int bufferOffset = 0;
    private static boolean dirtyFlag3 = false;
    private static int attackTimer = -1;
    private static int actionTimer = -1;
    private static boolean paused3 = false;
    private static Image backBuffer;
    private static String appTitle;
    private static short[][] spriteDefs;
    private static int[] frameIndexTable;
    private static byte[] frameData;
    private static int frameIndexBase;
    private static byte[][] spriteBytes;
    private static int[] frameOffsets;
    private static short[] frameDataShorts;
    private static int frameOffsetBase;
    private static short[][] animationSets;
    private static Image[] animationImages;
    private static short[][] cellData2;
    private static int cameraX3;
    private static int cameraY2;
    private static int[] resourceOffsets;
    private static DataInputStream dataStream;
    private static int recordId;
    private static String currentResourceName;
    private static boolean loaded;
    private static ByteArrayOutputStream byteBuffer;
    private static RecordStore recordStore;
    private static GameMidlet midlet;

    // Advances the animation of every layer of a cell by the elapsed time and recomputes its bounds.
    private static void updateAnimation(int cellIndex, int elapsed) {
        // A null or empty cell is left untouched.
        short[] cell;
        if ((cell = cellData2[cellIndex]) != null && cell.length != 0) {
            short nibble = cell[0];
            short hiNibble = cell[nibble + 1];
            // Elapsed time is capped at cell[h+1], the same value that scales each frame's
            // duration below.
            if (elapsed > hiNibble) {
                elapsed = hiNibble;
            }
            short maxFrame = cell[nibble];
            if (maxFrame >= 0 && spriteDefs[maxFrame] != null) {
                short[] def = spriteDefs[maxFrame];
                int base = frameOffsets[frameOffsetBase + maxFrame];
                short count = def[2];
                // off2 walks the frame/timer pairs, two shorts per layer.
                int off2 = nibble + 10 + count;
                boolean flipped = false;
                short flag2 = cell[nibble + 3];
                // While bit 16 is set, nothing advances.
                if ((flag2 & 16) == 0) {
                    // Bit 8 is cleared before any callback, so finding it set after
                    // onAnimationEvent ends this update.
                    cell[nibble + 3] = (short) (cell[nibble + 3] & 65527);
                    byte[] group = spriteBytes[maxFrame];
                    for (int i = 0; i < count; i++) {
                        cell[off2 + 1] = (short) (cell[off2 + 1] - elapsed);
                        if (cell[off2 + 1] <= 0) {
                            byte flags = group[count + i];
                            // Bits 1–2 equal to 1 select the compact four-short frame record, and
                            // bit 7 adds two movement shorts. For example, a non-compact moving
                            // layer has stride 7.
                            boolean compact = ((flags >> 1) & 3) == 1;
                            boolean moves = (flags & 128) != 0;
                            int baseStride = compact ? 4 : 5;
                            int stride = moves ? baseStride + 2 : baseStride;
                            flipped = true;
                            short atFrame = cell[off2];
                            boolean visible = (atFrame & 32768) != 0;
                            int nextFrame = (atFrame & Short.MAX_VALUE) + 1;
                            // Frame 32767 is the not-started marker, so it wraps to frame 0
                            // without counting as a loop end.
                            if (nextFrame == 32768) {
                                nextFrame = 0;
                            } else if (nextFrame >= frameDataShorts[frameOffsets[base + i] - 1] / stride) {
                                if (cell[nibble + 2] != -2 && (flag2 & 1) != 0) {
                                    onAnimationEvent(cellIndex, maxFrame, -1);
                                    // The callback may replace the cell array or set bit 8. Either
                                    // way the local reference is stale, so the update stops.
                                    if (cell != cellData2[cellIndex] || (cell[nibble + 3] & 8) != 0) {
                                        return;
                                    }
                                }
                                // Loop count -1 repeats forever and a positive count still has
                                // loops left. Any other value finishes the animation as -2 with
                                // bit 16 set, leaving the current frame in place.
                                if (cell[nibble + 2] <= 0 && cell[nibble + 2] != -1) {
                                    cell[nibble + 2] = -2;
                                    cell[nibble + 3] = (short) (cell[nibble + 3] | 16);
                                    return;
                                }
                                nextFrame = 0;
                                // Only a wrap of the last layer uses up a loop, so one pass over
                                // all layers counts once.
                                if (i == count - 1 && cell[nibble + 2] > 0) {
                                    cell[nibble + 2] = (short) (cell[nibble + 2] - 1);
                                }
                            }
                            // Events come from layer 0 only: event 0 when it restarts, and with
                            // bit 2 set, event j+1 when it reaches the frame listed in the j-th
                            // frameData entry.
                            if (i == 0) {
                                if (nextFrame == 0 && (flag2 & 1) != 0) {
                                    onAnimationEvent(cellIndex, maxFrame, 0);
                                    if (cell != cellData2[cellIndex] || (cell[nibble + 3] & 8) != 0) {
                                        return;
                                    }
                                }
                                if (nextFrame > 0 && (flag2 & 2) != 0) {
                                    int tableIndex = frameIndexTable[frameIndexBase + maxFrame];
                                    // frameIndexTable[tableIndex - 1] holds the number of event
                                    // entries for this sprite.
                                    for (int j = frameIndexTable[tableIndex - 1] - 1; j >= 0; j--) {
                                        if (nextFrame == frameData[frameIndexTable[tableIndex + j]]) {
                                            onAnimationEvent(cellIndex, maxFrame, j + 1);
                                            // The search stops at the first match, and the whole
                                            // update stops if the callback replaced or stopped the
                                            // cell.
                                            if (cell == cellData2[cellIndex] && (cell[nibble + 3] & 8) == 0) {
                                                break;
                                            }
                                            return;
                                        }
                                    }
                                }
                            }
                            int shortOff = frameOffsets[base + i] + (nextFrame * stride);
                            int off3 = nibble + 10 + (count * 3) + (i * 6);
                            boolean resetBounds = true;
                            if (visible && !compact) {
                                short attrs = frameDataShorts[shortOff + 4];
                                short spriteIdx = frameDataShorts[shortOff + 1];
                                if (spriteIdx >= 0) {
                                    resetBounds = false;
                                    int set = (attrs & 112) >> 4;
                                    short[] fs = animationSets[def[3] + set];
                                    if (fs == null) {
                                        fs = loadSpriteSet(def[3] + set);
                                    }
                                    // The layer box is the layer offset plus the frame offset,
                                    // with width and height taken from the sprite set. The set
                                    // stores four shorts per sprite: source x, source y, width,
                                    // height.
                                    cell[off3] = (short) (cell[off3 + 4] + frameDataShorts[shortOff + 2]);
                                    cell[off3 + 1] = (short) (cell[off3 + 5] + frameDataShorts[shortOff + 3]);
                                    cell[off3 + 2] = fs[(spriteIdx << 2) + 2];
                                    cell[off3 + 3] = fs[(spriteIdx << 2) + 3];
                                }
                            }
                            // Hidden layers, compact frames and frames without a sprite get an
                            // inverted box with maximum origin and minimum size.
                            if (resetBounds) {
                                cell[off3] = Short.MAX_VALUE;
                                cell[off3 + 1] = Short.MAX_VALUE;
                                cell[off3 + 2] = Short.MIN_VALUE;
                                cell[off3 + 3] = Short.MIN_VALUE;
                            }
                            if (moves) {
                                short dx = frameDataShorts[shortOff + 5];
                                short dy = frameDataShorts[shortOff + 6];
                                if (dx != 0 || dy != 0) {
                                    cell[nibble + 4] = (short) (cell[nibble + 4] + dx);
                                    cell[nibble + 5] = (short) (cell[nibble + 5] + dy);
                                    if (cell != cellData2[cellIndex] || (cell[nibble + 3] & 8) != 0) {
                                        return;
                                    }
                                }
                            }
                            // The visibility bit is carried over unchanged into the new frame
                            // value.
                            cell[off2] = (short) ((visible ? 32768 : 0) + nextFrame);
                            boolean wasNonNegative = cell[off2 + 1] >= 0;
                            // The next duration is added to the remaining timer, so time overshot
                            // at a frame change carries over. For example, a timer at -3 with
                            // duration 10 and multiplier 1 becomes 7.
                            cell[off2 + 1] = (short) (cell[off2 + 1] + (short) (cell[nibble + 1] * frameDataShorts[shortOff]));
                            // clamp the frame timer on overflow
                            if (wasNonNegative && cell[off2 + 1] < 0) {
                                cell[off2 + 1] = Short.MAX_VALUE;
                            }
                        }
                        off2 += 2;
                    }
                    // Bounds are rebuilt only if some layer changed frame in this update. They are
                    // stored as the position plus the smallest layer corner.
                    if (flipped) {
                        short minX = Short.MAX_VALUE;
                        short minY = Short.MAX_VALUE;
                        int maxX = Short.MIN_VALUE;
                        int maxY = Short.MIN_VALUE;
                        int off9 = nibble + 10 + (count * 3);
                        for (int j = 0; j < count; j++) {
                            short fx = cell[off9];
                            short fy = cell[off9 + 1];
                            short fw = cell[off9 + 2];
                            short fh = cell[off9 + 3];
                            off9 += 6;
                            if (minX > fx) {
                                minX = fx;
                            }
                            if (minY > fy) {
                                minY = fy;
                            }
                            if (maxX < fx + fw) {
                                maxX = fx + fw;
                            }
                            if (maxY < fy + fh) {
                                maxY = fy + fh;
                            }
                        }
                        cell[nibble + 6] = (short) (cell[nibble + 4] + minX);
                        cell[nibble + 7] = (short) (cell[nibble + 5] + minY);
                        cell[nibble + 8] = (short) (maxX - minX);
                        cell[nibble + 9] = (short) (maxY - minY);
                        cell[nibble + 3] = (short) (cell[nibble + 3] | 64);
                        // Bit 4 marks a pending redraw. invalidateCell runs only on the first
                        // change, until drawCell clears the bit.
                        if ((cell[nibble + 3] & 4) == 0) {
                            cell[nibble + 3] = (short) (cell[nibble + 3] | 4);
                            invalidateCell(cellIndex);
                        }
                    }
                }
            }
        }
    }

    /**
     * The bounding box moves by the same delta as the position and keeps its size. For example,
     * moving from (10, 5) to (14, 5) shifts the box x by 4. invalidateCell runs while the old
     * coordinates are still stored, and only if no redraw is pending.
     */
    private static void setCellPosition(int cellIndex, int x, int y) {
        short[] cell = cellData2[cellIndex];
        short nibble = cell[0];
        if ((cell[nibble + 3] & 4) == 0) {
            cell[nibble + 3] = (short) (cell[nibble + 3] | 4);
            invalidateCell(cellIndex);
        }
        int shortOff = x - cell[nibble + 4];
        int shortOff2 = y - cell[nibble + 5];
        cell[nibble + 4] = (short) x;
        cell[nibble + 5] = (short) y;
        cell[nibble + 6] = (short) (cell[nibble + 6] + shortOff);
        cell[nibble + 7] = (short) (cell[nibble + 7] + shortOff2);
    }

    // Sets the offset of one layer and recomputes the cell bounds; returns whether the offset changed.
    private static boolean setLayerOffset(int cellIndex, int layer, int offsetX, int offsetY) {
        short[] cell = cellData2[cellIndex];
        short nibble = cell[0];
        short maxFrame = cell[nibble];
        // Without a sprite, the offset is not stored.
        if (maxFrame < 0) {
            return false;
        }
        short[] def = spriteDefs[maxFrame];
        int shortOff = (nibble + 10) + (def[2] * 3) + (layer * 6);
        boolean changed = cell[shortOff + 4] != offsetX || cell[shortOff + 5] != offsetY;
        cell[shortOff + 4] = (short) offsetX;
        cell[shortOff + 5] = (short) offsetY;
        short[] cell2 = cellData2[cellIndex];
        short nibble2 = cell2[0];
        // This neither sets redraw bit 4 nor calls invalidateCell.
        int shortOff3 = nibble2 + 10 + (spriteDefs[cell2[nibble2]][2] * 3);
        short min = Short.MAX_VALUE;
        short max = Short.MIN_VALUE;
        short min2 = Short.MAX_VALUE;
        short max2 = Short.MIN_VALUE;
        for (int i = 0; i < spriteDefs[cell2[nibble2]][2]; i++) {
            short x = cell2[shortOff3];
            short y = cell2[shortOff3 + 1];
            short w = cell2[shortOff3 + 2];
            short h = cell2[shortOff3 + 3];
            short x2 = cell2[shortOff3 + 4];
            short y2 = cell2[shortOff3 + 5];
            if (x + x2 < min) {
                min = (short) (x + x2);
            }
            if (y + y2 < min2) {
                min2 = (short) (y + y2);
            }
            if (x + x2 + w > max) {
                max = (short) (x + x2 + w);
            }
            if (y + y2 + h > max2) {
                max2 = (short) (y + y2 + h);
            }
            shortOff3 += 6;
        }
        cell2[nibble2 + 6] = (short) (cell2[nibble2 + 4] + min);
        cell2[nibble2 + 7] = (short) (cell2[nibble2 + 5] + min2);
        cell2[nibble2 + 8] = (short) (max - min);
        cell2[nibble2 + 9] = (short) (max2 - min2);
        return changed;
    }

    /**
     * Returns the layer count of the cell's sprite definition, or 0 when it has none.
     */
    private static int getLayerCount(int cellIndex) {
        short[] cell = cellData2[cellIndex];
        short nibble = cell[0];
        if (cell[nibble] >= 0) {
            return spriteDefs[cell[nibble]][2];
        }
        return 0;
    }

    /**
     * Reads one short of a layer's six-short block: fields 0–3 are box x, y, width, height and
     * fields 4–5 are offset x, y. Returns 0 when the cell has no sprite.
     */
    private static int getLayerValue(int cellIndex, int layer, int field) {
        short[] cell = cellData2[cellIndex];
        short nibble = cell[0];
        short maxFrame = cell[nibble];
        if (maxFrame < 0) {
            return 0;
        }
        short[] def = spriteDefs[maxFrame];
        return cell[(nibble + 10) + (def[2] * 3) + (layer * 6) + field];
    }

    // Sets or clears the visibility bit of every layer selected in the mask.
    private static void setLayerFlags(int cellIndex, int mask, boolean visible) {
        short[] cell = cellData2[cellIndex];
        short nibble = cell[0];
        if (cell[nibble] >= 0) {
            short[] def = spriteDefs[cell[nibble]];
            // Bit i of mask selects layer i, so only layers 0 to 31 can be addressed. The frame
            // number in the low 15 bits is kept.
            int bit = 1;
            for (int i4 = 0; i4 < def[2]; i4++) {
                if ((mask & bit) != 0) {
                    int shortOff = (nibble + 10) + def[2] + (i4 << 1);
                    cell[shortOff] = (short) ((32767 & cell[shortOff]) | (visible ? 32768 : 0));
                }
                bit <<= 1;
            }
        }
    }

    /**
     * Returns a mask with bit i set for each visible layer i, the reverse of setLayerFlags.
     * Returns 0 when the cell has no sprite.
     */
    private static int getLayerFlags(int cellIndex) {
        short[] cell = cellData2[cellIndex];
        short nibble = cell[0];
        if (cell[nibble] < 0) {
            return 0;
        }
        short[] def = spriteDefs[cell[nibble]];
        int shortOff = nibble + 10 + def[2];
        int bit = 1;
        int mask = 0;
        for (int i4 = 0; i4 < def[2]; i4++) {
            if ((cell[shortOff + (i4 << 1)] & 32768) != 0) {
                mask |= bit;
            }
            bit <<= 1;
        }
        return mask;
    }

    /**
     * Draws the visible layers relative to the camera, in the order listed from cell[h+10].
     */
    private static void drawCell(Graphics graphics, int cellIndex, boolean flag) {
        if (cellData2 == null) {
            return;
        }
        short[] cell = cellData2[cellIndex];
        short nibble = cell[0];
        short spriteId = cell[nibble];
        if (spriteId < 0) {
            return;
        }
        short[] def = spriteDefs[spriteId];
        int off = frameOffsets[frameOffsetBase + spriteId];
        short count = def[2];
        int off1 = cell[nibble + 4] - cameraX3;
        int off2 = cell[nibble + 5] - cameraY2;
        byte[] group = spriteBytes[spriteId];
        for (int i = 0; i < count; i++) {
            // The frame comes from the layer named in slot i, while the offsets come from the
            // six-short block of slot i.
            short layer = cell[nibble + 10 + i];
            int shortOff2 = nibble + 10 + count + (layer << 1);
            int shortOff3 = nibble + 10 + (count * 3) + (i * 6);
            short layerX = cell[shortOff3 + 4];
            short layerY = cell[shortOff3 + 5];
            short layerFlags = cell[shortOff2];
            if ((layerFlags & 32768) != 0) {
                int atFrame = layerFlags & Short.MAX_VALUE;
                if (atFrame == 32767) {
                    return;
                }
                byte flags = group[count + layer];
                boolean compact = ((flags >> 1) & 3) == 1;
                int stride = compact ? 4 : 5;
                boolean moves = (flags & 128) != 0;
                if (moves) {
                    stride += 2;
                }
                int shortOff4 = frameOffsets[off + layer];
                int shortOff5 = atFrame * stride;
                if (compact) {
                    if (frameDataShorts[shortOff4 + shortOff5 + 1] > 0) {
                    }
                } else {
                    short attrs = frameDataShorts[shortOff4 + shortOff5 + 4];
                    short spriteIdx = frameDataShorts[shortOff4 + shortOff5 + 1];
                    if (spriteIdx >= 0) {
                        // Bits 4–6 of attrs pick an animation set counted from def[3]. Bits 0–3
                        // hold the transform: bit 0 mirror, bit 1 vertical flip, bits 2–3
                        // rotation.
                        int set = def[3] + ((attrs & 112) >> 4);
                        int transformBits = attrs & 15;
                        short[] fs = animationSets[set];
                        if (fs == null) {
                            fs = loadSpriteSet(set);
                        }
                        int x2 = frameDataShorts[shortOff4 + shortOff5 + 2] + layerX;
                        int y2 = frameDataShorts[shortOff4 + shortOff5 + 3] + layerY;
                        short srcX = fs[spriteIdx << 2];
                        short srcY = fs[(spriteIdx << 2) + 1];
                        short w2 = fs[(spriteIdx << 2) + 2];
                        short h2 = fs[(spriteIdx << 2) + 3];
                        Image image = animationImages[set];
                        int transform = 0;
                        boolean mirrored = (transformBits & 1) != 0;
                        boolean flippedV = (transformBits & 2) != 0;
                        // upper bits select a rotation, lower bits mirror and flip
                        switch (transformBits >> 2) {
                            // These are the Sprite transform constants: 5 rotate 90, 3 rotate 180,
                            // 6 rotate 270, 2 mirror, 1 mirror rotated 180. A rotation ignores the
                            // mirror and flip bits, and quarter turns swap width and height.
                            case 1:
                                transform = 5;
                                w2 = h2;
                                h2 = fs[(spriteIdx << 2) + 2];
                                break;
                            case 2:
                                transform = 3;
                                break;
                            case 3:
                                transform = 6;
                                w2 = h2;
                                h2 = fs[(spriteIdx << 2) + 2];
                                break;
                            default:
                                if (mirrored && !flippedV) {
                                    transform = 2;
                                    break;
                                }
                                if (!mirrored && flippedV) {
                                    transform = 1;
                                    break;
                                }
                                // Mirroring and flipping together equal a 180-degree rotation.
                                if (mirrored && flippedV) {
                                    transform = 3;
                                }
                                break;
                        }
                        // Anchor 20 is TOP | LEFT. Zero-sized regions are skipped, and drawing
                        // exceptions are dropped so the remaining layers still draw.
                        try {
                            if (w2 > 0 && h2 > 0) {
                                graphics.drawRegion(image, srcX, srcY, w2, h2, transform, off1 + x2, off2 + y2, 20);
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
        // Clearing bit 4 lets the next change invalidate the cell again.
        cell[nibble + 3] = (short) (cell[nibble + 3] & (-5));
    }

    // Blends two ARGB colours per channel; percent is the weight of the second colour.
    private static int blendColor(int from, int to, int percent) {
        // With percent in 0..100, every channel stays within 0..255, truncated toward zero. For
        // example, 0xFF000000 and 0xFFFFFFFF at 50 give 0xFF7F7F7F.
        int inverse = 100 - percent;
        return (((from >>> 24) * inverse + (to >>> 24) * percent) / 100 << 24)
                + (((from >>> 16 & 0xff) * inverse + (to >>> 16 & 0xff) * percent) / 100 << 16)
                + (((from >>> 8 & 0xff) * inverse + (to >>> 8 & 0xff) * percent) / 100 << 8)
                + ((from & 0xff) * inverse + (to & 0xff) * percent) / 100;
    }

    /**
     * A non-negative index reads that entry of pack str; a negative one reads str as a plain
     * resource.
     */
    private static byte[] loadBytes(String str, int index) {
        if (index >= 0) {
            return readPackEntry(str, index);
        }
        byte[] bytes = readResource(str);
        return bytes;
    }

    /**
     * Reads one byte at a time. Any failure, including a missing resource for which
     * getResourceAsStream returns null, is swallowed. The bytes read so far are returned, possibly
     * none.
     */
    private static final byte[] readResource(String str) {
        int read;
        setLoadingState(0);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            InputStream resourceAsStream = midlet.getClass().getResourceAsStream(str);
            while (true) {
                read = resourceAsStream.read();
                if (read == -1) {
                    break;
                }
                byteArrayOutputStream.write(read);
            }
            resourceAsStream.close();
        } catch (Exception e) {
        }
        setLoadingState(-1);
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * With an index, the pack entry is read fully into memory; otherwise the resource is streamed
     * directly.
     */
    private static DataInputStream openStream(String str, int index) {
        setLoadingState(0);
        setLoadingState(-1);
        if (index >= 0) {
            return new DataInputStream(new ByteArrayInputStream(loadBytes(str, index)));
        }
        return new DataInputStream(midlet.getClass().getResourceAsStream(str));
    }

    private static Image loadImage(String str, int index, int width, int height) {
        // Empty or missing data yields null; undecodable bytes make Image.createImage throw.
        byte[] bytes = loadBytes(str, index);
        Image image = bytes != null && bytes.length != 0 ? Image.createImage(bytes, 0, bytes.length) : null;
        return image;
    }

    // Reads an unsigned byte, an unsigned short or an int, depending on the size.
    private static int readValue(DataInputStream dataInputStream, int size) throws IOException {
        // Sizes 1 and 2 are zero-extended and 4 is signed. Any other size reads nothing and
        // returns 0, leaving the stream out of step with the data.
        switch (size) {
            case 1:
                return dataInputStream.readByte() & 255;
            case 2:
                return dataInputStream.readShort() & 65535;
            case 4:
                return dataInputStream.readInt();
            default:
                return 0;
        }
    }

    // Reads a length-prefixed array of the given element type, each value stored with the given size.
    private static Object readArray(DataInputStream dataInputStream, int type, int size) {
        byte[] bytes = null;
        short[] shorts = null;
        int[] ints = null;
        Object array = null;
        try {
            // The length is an unsigned short, so at most 65535 elements. Values wider than the
            // type are truncated by the cast. An unknown type or any read error returns null, with
            // the stream left partway.
            int length = readValue(dataInputStream, 2);
            switch (type) {
                case 1:
                    array = bytes = new byte[length];
                    break;
                case 2:
                    array = shorts = new short[length];
                    break;
                case 4:
                    array = ints = new int[length];
                    break;
                default:
                    break;
            }
            for (int i = 0; i < length; i++) {
                switch (type) {
                    case 1:
                        bytes[i] = (byte) readValue(dataInputStream, size);
                        break;
                    case 2:
                        shorts[i] = (short) readValue(dataInputStream, size);
                        break;
                    case 4:
                        ints[i] = readValue(dataInputStream, size);
                        break;
                    default:
                        break;
                }
            }
            return array;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads an unsigned-short row count, then that many readArray rows. A failing row is stored as
     * null and later rows are still read.
     */
    private static Object readArray2D(DataInputStream dataInputStream, int type, int size) {
        byte[][] bytes = null;
        short[][] shorts = null;
        int[][] ints = null;
        Object[] arrays = null;
        try {
            int length = readValue(dataInputStream, 2);
            switch (type) {
                case 1:
                    arrays = bytes = new byte[length][];
                    break;
                case 2:
                    arrays = shorts = new short[length][];
                    break;
                case 4:
                    arrays = ints = new int[length][];
                    break;
                default:
                    break;
            }
            for (int i = 0; i < length; i++) {
                Object row = readArray(dataInputStream, type, size);
                switch (type) {
                    case 1:
                        bytes[i] = (byte[]) row;
                        break;
                    case 2:
                        shorts[i] = (short[]) row;
                        break;
                    case 4:
                        ints[i] = (int[]) row;
                        break;
                    default:
                        break;
                }
            }
            return arrays;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads a count of readArray2D tables, always short rows of two-byte values regardless of type
     * and size.
     */
    private static Object readArray3D(DataInputStream dataInputStream, int type, int size) {
        try {
            int length = readValue(dataInputStream, 2);
            short[][][] sArr = new short[length][][];
            for (int i = 0; i < length; i++) {
                sArr[i] = (short[][]) readArray2D(dataInputStream, 2, 2);
            }
            return sArr;
        } catch (Exception e) {
            return null;
        }
    }

    // Opens a resource pack and reads its offset table; the first offset is also the header size.
    private static boolean openResourcePack(String str) {
        if (str == null) {
            closeResourcePack();
            return true;
        }
        // The same pack is not reopened, so the current read position is kept.
        if (str.equals(currentResourceName)) {
            return true;
        }
        try {
            if (dataStream != null) {
                dataStream.close();
            }
            currentResourceName = str;
            dataStream = new DataInputStream(midlet.getClass().getResourceAsStream(str));
            // Offsets count from the end of the three skipped bytes. The first int is the table
            // size in bytes, which fixes the number of offsets. After the table, the stream sits
            // at relative position recordId, which from then on tracks the read position. For
            // example, a first value of 40 means ten offsets, and entry i spans offsets[i] to
            // offsets[i + 1].
            dataStream.skip(3L);
            recordId = dataStream.readInt();
            resourceOffsets = new int[recordId >> 2];
            resourceOffsets[0] = recordId;
            for (int i = 1; i < resourceOffsets.length; i++) {
                resourceOffsets[i] = dataStream.readInt();
            }
            return true;
        } catch (Exception e) {
            // On failure, no pack is left open and false is returned.
            closeResourcePack();
            return false;
        }
    }

    /**
     * recordId -1 marks that no read position is known.
     */
    private static void closeResourcePack() {
        if (dataStream != null) {
            try {
                dataStream.close();
            } catch (Exception e) {
            }
        }
        dataStream = null;
        resourceOffsets = null;
        currentResourceName = null;
        recordId = -1;
    }

    /**
     * Reads entry index of pack str, or of the open pack when str is null. A different pack is
     * opened only for this read, and afterward the previous pack is reopened from its start. On
     * error, returns null, or a partly filled array if reading failed after allocation.
     */
    private static byte[] readPackEntry(String str, int index) {
        byte[] result;
        if (str == null) {
            str = currentResourceName;
        }
        setLoadingState(0);
        byte[] data = null;
        try {
            boolean reopened = false;
            String previousName = currentResourceName;
            if (dataStream == null || recordId == -1 || !str.equals(previousName)) {
                openResourcePack(str);
                reopened = true;
            }
            int start = resourceOffsets[index];
            int end = resourceOffsets[index + 1];
            // the stream only reads forward, so reopen it to go back
            if (start < recordId) {
                // Clearing the name stops openResourcePack from returning early for the same pack.
                currentResourceName = null;
                openResourcePack(str);
            }
            dataStream.skip(start - recordId);
            data = new byte[end - start];
            dataStream.readFully(data);
            // recordId now points just past this entry, so reading a later entry needs no reopen.
            recordId = end;
            if (reopened) {
                closeResourcePack();
                if (previousName != null) {
                    openResourcePack(previousName);
                }
            }
            result = data;
        } catch (Exception e) {
            result = data;
        }
        // Once loaded is set, every read also requests a garbage collection.
        if (loaded) {
            System.gc();
        }
        setLoadingState(-1);
        return result;
    }
}
