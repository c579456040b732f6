import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameScreen
  extends GameCanvas
  implements Runnable
{
  //~ Static fields/initializers 

  private static int gameState;
  private static int pendingCount;
  private static short[] pendingEntities;
  private static short[] drawOrder;
  private static short[] updateOrder;
  private static int drawCount;
  private static short[] freeSlots;
  private static int frameCounter;
  private static int tickCounter;
  private static int keyStates;
  private static int keyPressed;
  private static short[] collisionList;
  private static int collisionCount;
  private static int cameraTarget = -1;
  private static short[] trackedObjects;
  private static int levelIndex;
  private static int levelWidth;
  private static int levelHeight;
  private static int score = 0;
  private static int[] fadeColors = {1579319, 1966636, 1054222, 4857090};
  private static int[] unitIds = new int[50];
  private static int unitCount = 0;
  private static int selectedUnit;
  private static int[] unitStates = new int[4];
  private static int[] unitTimers = new int[50];
  private static int[] slotOwners = new int[50];
  private static int[][] unitPaths = new int[4][];
  private static int[] unitMoves;
  private static byte[] levelData;
  private static int effectLevel;
  private static boolean paused;
  private static int cursorX;
  private static int eventStage = -1;
  private static int menuSelection = -1;
  private static int menuTarget = -1;
  private static boolean soundMuted;
  private static int randomSeed = 1224;
  private static int transparentColor = 16711935;
  private static short mapColumns;
  private static short mapRows;
  private static Image mapImage;
  private static short[][][] walkAnimations;
  private static short[][] objectTemplates;
  private static byte[] animBanks;
  private static long[] tweenStartTime;
  private static int[] tweenDuration;
  private static int[] tweenElapsed;
  private static int[] tweenSteps;
  private static int[] tweenStep;
  private static int[] tweenDelta;
  private static int[] tweenRepeat;
  private static boolean[] tweenDone;
  private static boolean[] tweenPingPong;
  private static boolean[] tweenStopped;
  private static int[] tweenFrom;
  private static int[] tweenTo;
  private static int[] tweenValue;
  private static Image promptImage = null;
  private static Image backgroundImage = null;
  private static Image[] logoImages = null;
  private static Image[] splashImages = null;
  private static Image[] creditImages = null;
  private static Image sheetImage1 = null;
  private static Image sheetImage2 = null;
  private static long sequenceTime = 0L;
  private static int sequenceStep = -1;
  private static boolean soundEnabled = false;
  private static Player preparedPlayer = null;
  private static Player introPlayer = null;
  private static String statusText;
  private static short[][] animHeaders;
  private static int[] animIndex;
  private static byte[] animBytes;
  private static int animIndexBase;
  private static int animIndexEnd;
  private static int animBytesUsed;
  private static byte[][] animFlags;
  private static int[] frameIndex;
  private static short[] frameData;
  private static int frameIndexBase;
  private static int frameIndexEnd;
  private static int frameDataUsed;
  private static short[][] spriteSets;
  private static Image[] spriteSetImages;
  private static int spriteSetCount;
  private static short[][] entities;
  private static int entityCount;
  private static int entityCursor;
  private static int viewWidth;
  private static int viewHeight;
  private static int viewX;
  private static int viewY;
  private static DataInputStream resourceStream;
  private static boolean resourcesReady;
  private static ByteArrayOutputStream saveBuffer;
  private static RecordStore recordStore;
  private static short[] settings;
  private static Image[] fontImages;
  private static String[] fontCharsets;
  private static int[][] fontGlyphOffsets;
  private static int[][] fontGlyphWidths;
  private static short[] fontHeights;
  private static boolean[] fontProportional;
  private static boolean[] fontOutlined;
  private static int[][][] fontKerning;
  private static short[] fontSpaceWidths;
  private static Font[] fonts;
  private static boolean[] fontBitmap;
  private static int[] fontColors;
  private static int[] fontShadowColors;
  private static boolean showLastScreen;
  private static long lastSpriteSetAccess;
  private static int screenWidth;
  private static int screenHeight;

  //~ Methods 

  private static void handleAnimationEvent(int entity, int eventId, int phase) {
    if (eventId == 46 || eventId == 71) {
      if (phase == 0) setFlag(20, false, false);
      if (phase == 1) setFlag(20, true, false);
    }

    // A phase -1 event for an entity whose attribute 2 is at most 0 and whose attribute 3 has bit
    // 0x20 set clears the slot. The early return keeps the rest of this method from reading the
    // nulled entry.
    if ((phase == -1 && getAttribute(entity, 2) <= 0 && (getAttribute(entity, 3) & 0x20) != 0)) {
      clearEntity(entity);
      entities[entity] = null;
      return;
    }

    boolean isZoneEntity = (getStat(entity, 2) & 0x200) != 0;
    // Only the first of the 12 tracked slots holding this entity is released. The return skips the
    // action switch.
    if (!isZoneEntity && phase == -1 && getAttribute(entity, 2) == 0) {
      // a tracked object that is removed here ends the event
      for (int slot = 0; slot < 12; slot++) {
        if (trackedObjects[slot] != entity) continue;
        removeObject(trackedObjects[slot]);
        trackedObjects[slot] = -1;
        return;
      }
    }

    switch (getStat(entity, 5)) {
      case 4:
        // The entity array is laid out as follows: data[0] is the offset of the animation block,
        // data[base] is the animation, data[base + 1] is the scale, and part pairs start at base +
        // 10 + partCount.
        if (isZoneEntity && phase == 2 && effectLevel > 0) {
          short[] data = entities[entity];
          short base = data[0];
          short anim = data[base];
          if (anim >= 0) {
            int indexStart = animIndex[animIndexBase + anim];
            short[] header = animHeaders[anim];
            int frameStart = frameIndex[frameIndexBase + anim];
            short partCount = header[2];
            int byteStart = animIndex[indexStart];
            int pos = base + 10 + partCount;
            byte[] flags = animFlags[anim];
            data[base + 3] |= 0x48;

            for (int part = 0; part < partCount; part++) {
              int frameOffset = frameIndex[frameStart + part];
              byte value = animBytes[byteStart + part];
              byte flag = flags[partCount + part];
              boolean narrow = ((flag >> 1) & 3) == 1;
              // A part's frame record is 4 shorts when flag bits 1-2 equal 1, otherwise 5, plus 2
              // when bit 0x80 is set. For example, a narrow extended part has stride 6, so value 3
              // reads frameData[frameOffset + 18].
              int stride = narrow ? 4 : 5;
              boolean extended = (flag & 0x80) != 0;

              if (extended) {
                stride += 2;
              }

              boolean positive = data[base + 1] >= 0;
              // The product is truncated to a short. Only a positive scale that wraps to a
              // negative result is clamped to 32767.
              short scaled = (short) (data[base + 1] * frameData[frameOffset + (value * stride)]);

              if (positive && scaled < 0) {
                scaled = 32767;
              }

              // The top bit of the existing word is kept and the low bits are replaced by the
              // frame value.
              data[pos] = (short) ((data[pos] & 0x8000) + value);
              data[pos + 1] = scaled;
              pos += 2;
            }
          }

          return;
        }

        break;
      case 1:
        if (isZoneEntity && phase == -1) {
          int unit = -1;
          for (int i = 0; i < unitCount; i++) {
            if (unitIds[i] == entity) {
              unit = i;
              break;
            }
          }

          // unit stays -1 when the entity is not in unitIds. The state lookup indexes unitStates
          // relative to settings[46] and compares its upper 16 bits with 1024.
          if (isDead(unit) && (unitStates[unit - settings[46]] >> 16 & 65535) == 1024) {
            setStat(entity, 5, 2);
          } else {
            setStat(entity, 5, 0);
          }

          refreshEntity2(entity);
          return;
        }
        break;
      case 9:
        if (isZoneEntity && phase == -1) {
          setStat(entity, 5, 0);
          refreshEntity2(entity);
        }
        break;
      case 3:
        if (isZoneEntity) {
          if (phase == -1) {
            setStat(entity, 5, 0);
            refreshEntity2(entity);
            // eventStage advances only while flag 28 is clear.
            if (!isFlagSet(28)) {
              eventStage++;
              return;
            }
          } else if (phase == 1) {
            if (eventStage == 2) {
              poisonedAnimation(entity);
              return;
            }
          } else if (phase == 2) {
            // unitMoves holds three ints per unit, and only the first is read. Short.MAX_VALUE and
            // the entity itself are skipped. A negative move sets action 1 and spawns type 53, a
            // positive move spawns type 51, and zero does nothing.
            for (int unit = 0; unit < settings[48]; unit++) {
              int other = unitIds[unit];
              int move = unitMoves[unit * 3];
              if (entity == other || move == Short.MAX_VALUE) {
                continue;
              }

              if (move < 0) {
                setStat(other, 5, 1);
                refreshEntity2(other);
                spawnParticles(53, other, unit);
              } else if (move > 0) {
                spawnParticles(51, other, unit);
              }
            }

            return;
          }
        }
        break;
    }
  }

  private static void spawnParticles(int type, int entity, int owner) {
    // The loop runs one time more than random(5) returns. Each particle lands inside the entity's
    // box from attributes 6-9.
    for (int n = random(5); n >= 0; n--) {
      int x = getAttribute(entity, 6);
      int y = getAttribute(entity, 7);
      int object = allocObject(type, (short[]) null, x + random(getAttribute(entity, 8)), y + random(getAttribute(entity, 9)));
      setLocked(object, 32, true);
      int slot = claimSlot(object, true);
      // The slot records which unit the particle belongs to.
      slotOwners[slot] = owner;
    }
  }

  private static void advanceAllAnimations(int step) {
    for (int i = 0; i < entities.length; i++) {
      if (entities[i] != null) {
        advanceAnimation(i, step);
      }
    }
  }

  private static void loadResources() {
    walkAnimations = (short[][][]) readArray3D(openResourceStream("/walkAnimations.bin", -1), 2, 2);
    objectTemplates = (short[][]) readArray2D(openResourceStream("/objectTemplates.bin", -1), 2, 2);

    // Column 0 of each template is overwritten with its own row index. Empty rows are left alone.
    for (int i = 0; i < objectTemplates.length; i++) {
      short[] row = objectTemplates[i];
      if (0 < row.length) {
        row[0] = (short) i;
      }
    }

    animBanks = loadBytes("/animBanks.bin", 0);

    final int ANIM_COUNT = 373;

    animHeaders = new short[ANIM_COUNT][];
    animFlags = new byte[ANIM_COUNT][];

    animIndex = new int[808];
    animBytes = new byte[954];

    // Entry 0 holds the animation count. Entries 1..373 are per-animation start positions, and
    // data follows from animIndexEnd. frameIndex uses the same layout.
    animIndex[0] = ANIM_COUNT;
    animIndexBase = 1;
    animIndexEnd = ANIM_COUNT + 1;
    animBytesUsed = 0;

    frameIndex = new int[4206];
    frameData = new short[79886];
    frameIndex[0] = ANIM_COUNT;
    frameIndexBase = 1;
    frameIndexEnd = ANIM_COUNT + 1;
    frameDataUsed = 0;

    spriteSets = new short[24][];
    spriteSetImages = new Image[24];
    spriteSetCount = 0;
    entities = new short[16][];

    entityCursor = 0;
    entityCount = 0;
    viewY = 0;
    viewX = 0;
    viewWidth = screenWidth;
    viewHeight = screenHeight;
    resourcesReady = false;
    // 强制GC 一次

    System.gc();

    openResource("/anims.bin");

    for (int anim = 0; anim < ANIM_COUNT; anim++) {
      loadAnimation(openResourceStream(null, anim), animBanks[anim]);

      // Progress grows by 3 for every 23 animations: 373 / 23 gives 16 full groups, 48 in total,
      // and the last 5 animations add nothing.
      if ((anim + 1) % 23 == 0) {
        addProgress(3);
      }
    }

    closeResource();
    System.gc();
    // resourcesReady must be true before the preload of sets 5, 4 and 3.
    resourcesReady = true;
    loadSpriteSet(5);
    loadSpriteSet(4);
    loadSpriteSet(3);

  }

  private static short[] loadSpriteSet(int index) {
    if (spriteSets[index] == null) {
      // Sprite set n uses entries 2n+1 (image) and 2n+2 (data) of the archive. For example, set 3
      // reads entries 7 and 8.
      int openId = (index << 1) + 1;
      openResource("/animBanks.bin");
      loadImageData(index, loadImage(null, openId, 0, 0), openResourceStream(null, openId + 1));
      closeResource();
    }

    // The access time is updated even when the set is already loaded.
    lastSpriteSetAccess = System.currentTimeMillis();
    return spriteSets[index];
  }

  private static void configureEntity(int entity, int type, boolean mirrored, int width, int height, boolean queue) {
    setStat(entity, 1, type);
    int flags = getStat(entity, 2);

    if (mirrored) {
      flags |= 2;
    } else {
      flags &= ~2;
    }

    flags &= ~8;
    flags &= ~64;
    setStat(entity, 2, flags);
    boolean isZoneEntity = (flags & 0x200) != 0;

    if (!isZoneEntity) {
      int options = getStat(entity, 13);
      options &= ~4;
      options &= ~0x100;
      setStat(entity, 13, options);
    }

    if (getStat(entity, 3) >= 0) {
      refreshEntity2(entity);
    }

    if (!isZoneEntity) {
      if (getStat(entity, 3) >= 0) {
        int boxX = getFrameValue(entity, 0, 0);
        int boxY = getFrameValue(entity, 0, 1);
        int boxW = getFrameValue(entity, 0, 2);
        int boxH = getFrameValue(entity, 0, 3);

        // The box offset is clamped to strictly inside (-size, size). For example, width 4 with x
        // -6 becomes x -3.
        if (boxX <= -boxW) {
          boxX = -boxW + 1;
        } else if (boxX >= boxW) {
          boxX = boxW - 1;
        }

        if (boxY <= -boxH) {
          boxY = -boxH + 1;
        } else if (boxY >= boxH) {
          boxY = boxH - 1;
        }

        // keep the bounding box at least 9 pixels in each direction
        if (boxW < 9) {
          // A narrow box is widened to 9 and centred horizontally. A short box grows upward only:
          // height 5 moves y up by 4.
          boxX -= (9 - boxW) / 2;
          boxW = 9;
        }

        if (boxH < 9) {
          boxY -= 9 - boxH;
          boxH = 9;
        }

        setStat(entity, 9, boxX);
        setStat(entity, 10, boxY);
        setStat(entity, 11, boxW);
        setStat(entity, 12, boxH);
      } else {
        // With no sprite set (stat 3 negative), the box comes from the position attributes and the
        // given width and height.
        int posX = getAttribute(entity, 4);
        int posY = getAttribute(entity, 5);
        setAttribute(entity, 6, posX);
        setAttribute(entity, 7, posY);
        setAttribute(entity, 8, width);
        setAttribute(entity, 9, height);
        setStat(entity, 9, 0);
        setStat(entity, 10, 0);
        setStat(entity, 11, width);
        setStat(entity, 12, height);
      }
    }

    if (queue) {
      pendingEntities[pendingCount++] = (short) entity;
    }
  }

  private static void refreshEntity2(int entity) {
    int set = getStat(entity, 3);

    if (set >= 0) {
      updateSprite(entity);
      int action = getStat(entity, 5);
      int direction = getStat(entity, 4);
      int animation = -1;

      // Each level is bounds-checked, so a missing entry or a stored -1 leaves animation at -1.
      // Other values are masked to 0..65535.
      if (set < walkAnimations.length && direction < walkAnimations[set].length
          && action < walkAnimations[set][direction].length
          && (animation = walkAnimations[set][direction][action]) != -1)
      {
        animation &= 65535;
      }

      initObject(entity, animation);

      if (action == 0) {
        scaleObject(entity, -(90 + random(21)));
      }

      int flags = getStat(entity, 2);

      if ((action == 7) && ((flags & 0x10) != 0)) {
        scaleObject(entity, -200);
      }

      if ((flags & 0x400) != 0) {
        setEntityEffect(entity, 1, false);
      }

      if ((cameraTarget != -1) && ((flags & 0x40) != 0)) {
        applyEasedScroll(entity);
      }
    }
  }

  private static void buildEntityImage(int entity) {
    int left = getAttribute(entity, 6);
    int top = getAttribute(entity, 7);
    int width = getAttribute(entity, 8);
    int height = getAttribute(entity, 9);

    // Image.createImage rejects zero or negative sizes, so each side is at least 1.
    if (width <= 0) {
      width = 1;
    }

    if (height <= 0) {
      height = 1;
    }

    Image image = Image.createImage(width, height);
    Graphics graphics = image.getGraphics();
    graphics.setColor(16711935);
    graphics.fillRect(0, 0, width, height);
    int[] pixel = new int[1];
    // The pixel actually stored is read back, so transparency tests compare against the colour the
    // device produced.
    image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
    GameScreen.transparentColor = pixel[0] & 16777215;
    // The view offset is zeroed and the sprite shifted by (-left, -top) so the box's top-left
    // corner draws at 0,0. Both are restored afterwards.
    int savedViewX = GameScreen.viewX;
    int savedViewY = GameScreen.viewY;
    GameScreen.viewX = 0;
    GameScreen.viewY = 0;
    int posX = getAttribute(entity, 4);
    int posY = getAttribute(entity, 5);
    moveSprite(entity, posX - left, posY - top);
    drawSprite(graphics, entity, false);
    moveSprite(entity, posX, posY);
    GameScreen.viewX = savedViewX;
    GameScreen.viewY = savedViewY;
    setSource(image, 0, 0, image.getWidth(), image.getHeight());
  }

  private static void updateEntityFlags(int entity, int value) {
    int frames = getFrameCount(entity);
    boolean changed = false;

    // Frame 0 is never changed. Bit 4 and updateSprite are applied only on the first change.
    for (int i = 1; i < frames; i++) {
      changed |= setSpriteFrame(entity, i, 0, value);
    }

    if (changed) {
      int flags = getAttribute(entity, 3);

      if ((flags & 4) == 0) {
        setAttribute(entity, 3, flags | 4);
        updateSprite(entity);
      }
    }
  }

  private static void startTween(int id, int start, int end, int time, int steps, int delay,
          boolean invert) {
    // delay is the run count. 0 means a single run, and -1 repeats forever.
    if (delay == 0) {
      delay = 1;
    }

    tweenStartTime[id] = System.currentTimeMillis();
    tweenFrom[id] = start;
    tweenValue[id] = start;
    tweenTo[id] = end;
    tweenStopped[id] = false;
    tweenDone[id] = false;
    tweenDuration[id] = time;
    tweenSteps[id] = steps;
    tweenStep[id] = 0;
    tweenRepeat[id] = delay;
    tweenPingPong[id] = invert;
    // In step mode the per-step delta is truncated. For example, 0 to 10 in 3 steps moves by 3 and
    // reaches 9, then completion snaps the value to 10. In time mode the delta is the whole span.
    tweenDelta[id] = steps > 0 ? ((end - start) / steps) : (end - start);
  }

  private static int tickTween(int id) {
    tweenStep[id]++;

    if (tweenStopped[id]) {
      tweenDone[id] = true;
    } else if (tweenSteps[id] > 0) {
      tweenValue[id] += tweenDelta[id];
      tweenDone[id] = tweenStep[id] >= tweenSteps[id];
    } else {
      long now = System.currentTimeMillis();
      tweenElapsed[id] = (int) (now - tweenStartTime[id]);

      // A clock that runs backwards counts as no time elapsed.
      if (tweenElapsed[id] < 0) {
        tweenElapsed[id] = 0;
      }

      tweenDone[id] = tweenElapsed[id] >= tweenDuration[id];
      // Time mode divides by tweenDuration, so it must not be zero. For example, 0 to 100 over 400
      // ms gives 25 at 100 ms.
      tweenValue[id] = tweenFrom[id] + (tweenElapsed[id] * tweenDelta[id] / tweenDuration[id]);
    }

    if (tweenDone[id]) {
      tweenValue[id] = tweenTo[id];

      // a repeat count of -1 repeats forever
      if ((tweenRepeat[id] > 1) || (tweenRepeat[id] == -1)) {
        int tmpStart = tweenFrom[id];
        int tmpEnd = tweenTo[id];
        // Each restart uses one run from the count, while -1 stays -1. Ping-pong swaps the
        // endpoints, and the start time is reset to now.
        int repeat = tweenRepeat[id] > 1 ? tweenRepeat[id] - 1 : tweenRepeat[id];

        if (tweenPingPong[id]) {
          tmpStart = tweenTo[id];
          tmpEnd = tweenFrom[id];
        }

        startTween(id, tmpStart, tmpEnd, tweenDuration[id], tweenSteps[id], repeat, tweenPingPong[id]);
      }
    }

    return tweenValue[id];
  }

  private static void stopTween(int id) {
    tweenStep[id]++;
    tweenRepeat[id] = 0;
    // With the run count at 0, the next tick marks the tween done, snaps it to its end value and
    // does not restart it.
    tweenStopped[id] = true;

    if (tweenSteps[id] > 0) {
      tweenElapsed[id] = (int) (System.currentTimeMillis() - tweenStartTime[id]);

      if (tweenElapsed[id] > 60000) {
        tweenElapsed[id] -= 60000;
        tweenStartTime[id] += 60000L;
      }

      tweenStep[id] = tweenSteps[id] - 1;
    } else {
      tweenElapsed[id] = tweenDuration[id];
    }
  }

  private static void runLoadingSequence() {
    // This blocks until step -1. Every pass renders a frame and sleeps about 50 ms.
    while (sequenceStep != -1) {
      switch (sequenceStep) {
        case 0:
          // Step 0 loads the images once. The next pass finds promptImage set and moves to step 1.
          if (promptImage != null) {
            sequenceStep = 1;
            break;
          }

          if (showLastScreen) {
            promptImage = loadImage("/last.png", -1, 0, 0);
          } else {
            promptImage = loadImage("/soundAsk.png", -1, 0, 0);

            logoImages = new Image[3];
            logoImages[0] = loadImage("/logo2.png", -1, 0, 0);
            backgroundImage = loadImage("/bg.png", -1, 0, 0);
            logoImages[1] = loadImage("/logo0.png", -1, 0, 0);
            logoImages[2] = loadImage("/logo1.png", -1, 0, 0);

            splashImages = new Image[3];
            splashImages[0] = loadImage("/logo5.png", -1, 0, 0);
            splashImages[1] = loadImage("/logo51.png", -1, 0, 0);
            splashImages[2] = loadImage("/logo52.png", -1, 0, 0);

            creditImages = new Image[3];
            creditImages[0] = loadImage("/4m.png", -1, 0, 0);
            creditImages[1] = loadImage("/logo2.png", -1, 0, 0);
            creditImages[2] = loadImage("/talkweb.png", -1, 0, 0);

            sheetImage1 = loadImage("/s.bin", 1, 0, 0);
            sheetImage2 = loadImage("/s.bin", 2, 0, 0);
          }
          break;
        case 2:

          if (soundEnabled) {
            try {
              preparedPlayer = Manager.createPlayer(openResourceStream("/sound1.amr", -1), "audio/amr");
              // 100 and 200 are the MMAPI UNREALIZED and REALIZED states. Failures are ignored, so
              // the intro simply stays silent.
              if (preparedPlayer.getState() == 100) {
                try {
                  preparedPlayer.realize();
                } catch (Exception e) {}
              }

              if (preparedPlayer.getState() == 200) {
                try {
                  preparedPlayer.prefetch();
                } catch (Exception e) {}
              }
            } catch (Exception e) {}
          }
          sequenceStep = 3;
          sequenceTime = System.currentTimeMillis();
          break;
        case 3:

          // Steps 3, 4 and 5 each last about 3 seconds from their own start time.
          if (System.currentTimeMillis() - sequenceTime >= 3000L) {
            sequenceStep = 4;
            sequenceTime = System.currentTimeMillis();
          }

          break;
        case 4:

          try {
            if (preparedPlayer != null) {
              // The prepared player is handed over and nulled, so it starts only on the first pass
              // of step 4.
              introPlayer = preparedPlayer;
              preparedPlayer = null;
              introPlayer.setMediaTime(0L);
              introPlayer.start();
            }
          } catch (Exception e) {}

          if (System.currentTimeMillis() - sequenceTime >= 3000L) {
            sequenceStep = 5;
            sequenceTime = System.currentTimeMillis();
          }

          break;
        case 5:

          if (System.currentTimeMillis() - sequenceTime >= 3000L) {
            sequenceStep = 6;
            sequenceTime = System.currentTimeMillis();
          }

          break;
        case 6:
          // Dropping every image and player reference lets the following gc calls reclaim them.
          promptImage = null;
          splashImages = null;
          backgroundImage = null;
          logoImages = null;
          creditImages = null;
          sheetImage1 = null;
          sheetImage2 = null;

          try {
            if (introPlayer != null) {
              // 400 is the STARTED state. A player must be stopped before it is deallocated and
              // closed.
              if (introPlayer.getState() == 400) {
                try {
                  introPlayer.stop();
                } catch (Exception e) {}
              }

              try {
                introPlayer.deallocate();
              } catch (Exception e) {}

              try {
                introPlayer.close();
              } catch (Exception e) {}
            }
          } catch (Exception e) {}

          preparedPlayer = null;
          introPlayer = null;
          System.gc();
          System.gc();
          System.gc();
          sequenceStep = -1;
          break;
      }

      renderFrame2();
      Thread.yield();

      try {
        Thread.sleep(50L);
      } catch (Throwable e) {}

      Thread.yield();
    }
  }

  private static void loadMenuFonts() {
    final int FONT_COUNT = 3;
    
    fontImages = new Image[FONT_COUNT];
    fontCharsets = new String[FONT_COUNT];
    fontGlyphOffsets = new int[FONT_COUNT][];
    fontSpaceWidths = new short[FONT_COUNT];
    fontProportional = new boolean[FONT_COUNT];
    fontGlyphWidths = new int[FONT_COUNT][];
    fontHeights = new short[FONT_COUNT];
    fontOutlined = new boolean[FONT_COUNT];
    fontKerning = new int[FONT_COUNT][][];
    fontColors = new int[FONT_COUNT];
    fontBitmap = new boolean[FONT_COUNT];
    fonts = new Font[FONT_COUNT];
    fontShadowColors = new int[FONT_COUNT];

    Font font = Font.getFont(Font.FACE_PROPORTIONAL,
        Font.STYLE_PLAIN, Font.SIZE_SMALL);
    // Font 0 is the system font. Fonts 1 and 2 are bitmap fonts read from entry pairs (2, 3) and
    // (0, 1) of fonts.bin.
    fonts[0] = font;
    fontColors[0] = 11296276;
    fontShadowColors[0] = 0;
    fontSpaceWidths[0] = (short) font.charWidth(' ');
    fontBitmap[0] = false;

    openResource("/fonts.bin");

    loadBitmapFont(1, loadImage(null, 2, 0, 0), loadBytes((String) null, 3));
    fontColors[1] = 11296276;
    fontShadowColors[1] = 0;
    
    loadBitmapFont(2, loadImage(null, 0, 0, 0), loadBytes((String) null, 1));
    fontColors[2] = 11296276;
    fontShadowColors[2] = 0;

    closeResource();
  }
}
