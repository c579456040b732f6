import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable {
   private static int mainCounter;
   private static int subCounter;
   private static short[] dataTable;
   private static short[] auxTable;
   private static short[] extraTable;
   private static int offsetValue;
   private static int limitValue;
   private static int pendingValue;
   private static int queuedValue;
   private static int[] paletteColors = {5660009, 7100267, 3886386, 8536603};
   private static int timerValue = 0;
   private static int delayValue = 0;
   private static int stepValue = 0;
   private static int phaseValue = 0;
   private static int modeValue = 0;
   private static int lastValue;
   private static short shortValue;
   private static byte[] byteData;
   private static boolean[] stateFlags;
   private static boolean[] enabledFlags;
   private static Image cachedImage = null;
   private static boolean blinkSuppressed = false;
   private static int activeSlot3;
   private static boolean dirtyFlag2;
   private static short[] slotFlags;
   private static short[] slotCounters;
   private static int[][] callStacks;
   private static int[] stackPointers;
   private static short[][] eventQueue;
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
   private static boolean triggersEnabled;
   private static boolean effectsOn;
   private static int musicVolume;
   private static int effectVolume;
   private static Player musicPlayer;
   private static Player[] audioPlayers;
   private static int[][][] fontExtraRects;
   private static volatile boolean frameReady;
   private static boolean hasSave;

   // Runs the script interpreter for one slot, or for all 16 slots when onlySlot is negative.
   private static void updateSlots(int onlySlot, int flags) {
      int flags1;
      int firstSlot;
      int lastSlot;
      if(onlySlot >= 0) {
         firstSlot = onlySlot;
         lastSlot = onlySlot;
      } else {
         firstSlot = 0;
         lastSlot = 15;
      }

      for(int tempActiveSlot = firstSlot; tempActiveSlot <= lastSlot; ++tempActiveSlot) {
         activeSlot3 = tempActiveSlot;
         if(((flags1 = slotFlags[tempActiveSlot]) & 1) != 0) {
            if((flags1 & 2) == 0) {
               if((flags1 & 4) != 0) {
                  continue;
               }

               // bits 3..7 hold what the slot is waiting for
               int waitKind = (flags1 & 248) >> 3;
               boolean isResolved;
               switch(waitKind) {
               case 0:
               case 2:
                  continue;
               case 1:
                  slotCounters[tempActiveSlot] -= flags;
                  isResolved = slotCounters[tempActiveSlot] <= 0;
                  break;
               default:
                  isResolved = isEnabled(waitKind);
               }

               if(!isResolved) {
                  continue;
               }

               slotFlags[tempActiveSlot] &= -249;
               slotFlags[tempActiveSlot] |= 2;
            }

            dirtyFlag2 = false;

            while(!dirtyFlag2 && programCounters[tempActiveSlot] < bytecodeLength && programCounters[tempActiveSlot] >= 0) {
               int opcode = bytecode[programCounters[activeSlot3]++] & 255;
               switch(opcode) {
               case 0: {
                  short operand = operandStacks[activeSlot3][stackTops[activeSlot3]--];
                  operandStacks[tempActiveSlot][stackTops[tempActiveSlot]] += operand;
                  break;
               }
               case 1: {
                  short operand = operandStacks[activeSlot3][stackTops[activeSlot3]--];
                  operandStacks[tempActiveSlot][stackTops[tempActiveSlot]] -= operand;
                  break;
               }
               case 2: {
                  short operand = operandStacks[activeSlot3][stackTops[activeSlot3]--];
                  operandStacks[tempActiveSlot][stackTops[tempActiveSlot]] &= operand;
                  break;
               }
               case 3: {
                  short operand = operandStacks[activeSlot3][stackTops[activeSlot3]--];
                  operandStacks[tempActiveSlot][stackTops[tempActiveSlot]] |= operand;
                  break;
               }
               case 5:
                  operandStacks[tempActiveSlot][stackTops[tempActiveSlot]] = (short)(~operandStacks[tempActiveSlot][stackTops[tempActiveSlot]]);
                  break;
               case 6: {
                  short operand = operandStacks[activeSlot3][stackTops[activeSlot3]--];
                  operandStacks[tempActiveSlot][stackTops[tempActiveSlot]] = (short)(operandStacks[tempActiveSlot][stackTops[tempActiveSlot]] == operand?'\uffff':0);
                  break;
               }
               case 7: {
                  short operand = operandStacks[activeSlot3][stackTops[activeSlot3]--];
                  operandStacks[tempActiveSlot][stackTops[tempActiveSlot]] = (short)(operandStacks[tempActiveSlot][stackTops[tempActiveSlot]] >= operand?'\uffff':0);
                  break;
               }
               case 8: {
                  short operand = operandStacks[activeSlot3][stackTops[activeSlot3]--];
                  operandStacks[tempActiveSlot][stackTops[tempActiveSlot]] = (short)(operandStacks[tempActiveSlot][stackTops[tempActiveSlot]] > operand?'\uffff':0);
                  break;
               }
               case 9: {
                  short operand = operandStacks[activeSlot3][stackTops[activeSlot3]--];
                  operandStacks[tempActiveSlot][stackTops[tempActiveSlot]] = (short)(operandStacks[tempActiveSlot][stackTops[tempActiveSlot]] <= operand?'\uffff':0);
                  break;
               }
               case 10: {
                  short operand = operandStacks[activeSlot3][stackTops[activeSlot3]--];
                  operandStacks[tempActiveSlot][stackTops[tempActiveSlot]] = (short)(operandStacks[tempActiveSlot][stackTops[tempActiveSlot]] < operand?'\uffff':0);
                  break;
               }
               case 11:
               case 12:
                  // unconditional jump, 8-bit or 32-bit offset
                  int jumpOffset;
                  if(opcode == 12) {
                     jumpOffset = (readByte() & 255) + ((readByte() & 255) << 8) + ((readByte() & 255) << 16) + ((readByte() & 255) << 24);
                  } else {
                     jumpOffset = bytecode[programCounters[activeSlot3]++];
                  }

                  jumpTo(jumpOffset + programCounters[tempActiveSlot]);
                  break;
               case 13:
               case 14:
                  int callOffset;
                  if(opcode == 14) {
                     callOffset = (readByte() & 255) + ((readByte() & 255) << 8) + ((readByte() & 255) << 16) + ((readByte() & 255) << 24);
                  } else {
                     callOffset = bytecode[programCounters[activeSlot3]++];
                  }

                  setPendingFlag(false);
                  jumpTo(callOffset + programCounters[tempActiveSlot]);
                  break;
               case 15:
               case 39:
                  // return from a call, optionally keeping the top value as result
                  boolean hasResult = frameBases[tempActiveSlot] - 1 < stackTops[tempActiveSlot];
                  short result = 0;
                  if(hasResult) {
                     result = operandStacks[activeSlot3][stackTops[activeSlot3]--];
                  }

                  byte dropCount = 0;
                  if(opcode == 39) {
                     dropCount = bytecode[programCounters[activeSlot3]++];
                  }

                  frameBases[tempActiveSlot] = operandStacks[activeSlot3][stackTops[activeSlot3]--];
                  jumpTo((operandStacks[activeSlot3][stackTops[activeSlot3]--] & '\uffff') + ((operandStacks[activeSlot3][stackTops[activeSlot3]--] & '\uffff') << 16));
                  stackTops[tempActiveSlot] -= dropCount;
                  if(hasResult) {
                     pushValue(result);
                  }
                  break;
               case 16:
               case 31:
                  int branchOffset;
                  if(opcode == 31) {
                     branchOffset = (readByte() & 255) + ((readByte() & 255) << 8) + ((readByte() & 255) << 16) + ((readByte() & 255) << 24);
                  } else {
                     branchOffset = bytecode[programCounters[activeSlot3]++];
                  }

                  if(operandStacks[activeSlot3][stackTops[activeSlot3]--] != 0) {
                     jumpTo(programCounters[tempActiveSlot] + branchOffset);
                  }
                  break;
               case 17:
               case 32:
                  int skipOffset;
                  if(opcode == 32) {
                     skipOffset = (readByte() & 255) + ((readByte() & 255) << 8) + ((readByte() & 255) << 16) + ((readByte() & 255) << 24);
                  } else {
                     skipOffset = bytecode[programCounters[activeSlot3]++];
                  }

                  if(operandStacks[activeSlot3][stackTops[activeSlot3]--] == 0) {
                     jumpTo(programCounters[tempActiveSlot] + skipOffset);
                  }
                  break;
               case 19:
                  pushValue((short)((readByte() & 255) + ((readByte() & 255) << 8)));
                  break;
               case 20:
                  setCondition(isFlagSet((short)((readByte() & 255) + ((readByte() & 255) << 8))));
                  break;
               case 21:
                  pushValue(readVariable(bytecode[programCounters[activeSlot3]++] & 255));
                  break;
               case 22:
                  setFlag((short)((readByte() & 255) + ((readByte() & 255) << 8)), popCondition(), true);
                  break;
               case 23:
                  writeVariable(bytecode[programCounters[activeSlot3]++] & 255, operandStacks[activeSlot3][stackTops[activeSlot3]--], true);
                  break;
               case 24:
                  runOpcode(bytecode[programCounters[activeSlot3]++] & 255);
                  break;
               case 27:
                  boolean firstTrue = operandStacks[activeSlot3][stackTops[activeSlot3]--] != 0;
                  boolean secondTrue = operandStacks[activeSlot3][stackTops[activeSlot3]--] != 0;
                  setCondition(secondTrue && firstTrue);
                  break;
               case 28:
                  boolean firstCondition = popCondition();
                  boolean secondCondition = popCondition();
                  setCondition(secondCondition || firstCondition);
                  break;
               case 30:
                  operandStacks[tempActiveSlot][stackTops[tempActiveSlot]] = (short)(operandStacks[tempActiveSlot][stackTops[tempActiveSlot]] == 0?'\uffff':'\u0000');
                  break;
               case 33: {
                  short operand = operandStacks[activeSlot3][stackTops[activeSlot3]--];
                  operandStacks[tempActiveSlot][stackTops[tempActiveSlot]] *= operand;
                  break;
               }
               case 34: {
                  short operand = operandStacks[activeSlot3][stackTops[activeSlot3]--];
                  operandStacks[tempActiveSlot][stackTops[tempActiveSlot]] /= operand;
                  break;
               }
               case 35:
                  pushValue(bytecode[programCounters[activeSlot3]++]);
                  break;
               case 36:
                  pushValue(operandStacks[tempActiveSlot][frameBases[tempActiveSlot] + bytecode[programCounters[activeSlot3]++]]);
                  break;
               case 37:
                  operandStacks[tempActiveSlot][frameBases[tempActiveSlot] + bytecode[programCounters[activeSlot3]++]] = operandStacks[activeSlot3][stackTops[activeSlot3]--];
                  break;
               case 38:
                  stackTops[tempActiveSlot] += bytecode[programCounters[activeSlot3]++];
                  break;
               case 40:
                  // push a call frame: return address, stack top, frame base
                  callStacks[tempActiveSlot][++stackPointers[tempActiveSlot]] = programCounters[tempActiveSlot] + ((readByte() & 255) + ((readByte() & 255) << 8) + ((readByte() & 255) << 16) + ((readByte() & 255) << 24)) + 4;
                  callStacks[tempActiveSlot][++stackPointers[tempActiveSlot]] = stackTops[tempActiveSlot];
                  callStacks[tempActiveSlot][++stackPointers[tempActiveSlot]] = frameBases[tempActiveSlot];
                  break;
               case 41:
                  stackPointers[tempActiveSlot] -= 3;
                  break;
               case 42:
                  pushValue(0);
                  break;
               case 43:
                  pushValue(operandStacks[tempActiveSlot][stackTops[tempActiveSlot]]);
                  break;
               case 44:
               case 45:
               case 46:
               case 47:
               case 48:
               case 49:
               case 50:
               case 51:
               case 52:
               case 53:
               case 54:
               case 55:
                  // compare-and-branch; odd opcodes carry a 32-bit offset
                  boolean longOffset = opcode == 45 || opcode == 47 || opcode == 49 || opcode == 51 || opcode == 53 || opcode == 55;
                  int compareOffset;
                  if(longOffset) {
                     compareOffset = (readByte() & 255) + ((readByte() & 255) << 8) + ((readByte() & 255) << 16) + ((readByte() & 255) << 24);
                  } else {
                     compareOffset = bytecode[programCounters[activeSlot3]++];
                  }

                  short rightValue = operandStacks[activeSlot3][stackTops[activeSlot3]--];
                  short leftValue = operandStacks[activeSlot3][stackTops[activeSlot3]--];
                  boolean taken = false;
                  switch(opcode) {
                  case 44:
                  case 45:
                     taken = leftValue == rightValue;
                     break;
                  case 46:
                  case 47:
                     taken = leftValue != rightValue;
                     break;
                  case 48:
                  case 49:
                     taken = leftValue < rightValue;
                     break;
                  case 50:
                  case 51:
                     taken = leftValue <= rightValue;
                     break;
                  case 52:
                  case 53:
                     taken = leftValue > rightValue;
                     break;
                  case 54:
                  case 55:
                     taken = leftValue >= rightValue;
                  }

                  if(taken) {
                     jumpTo(programCounters[tempActiveSlot] + compareOffset);
                  }
                  break;
               case 56:
                  pushValue(1);
                  break;
               case 57:
                  pushValue('\uffff');
                  break;
               case 58:
                  ++operandStacks[tempActiveSlot][stackTops[tempActiveSlot]];
                  break;
               case 59:
                  --operandStacks[tempActiveSlot][stackTops[tempActiveSlot]];
                  break;
               case 60:
                  int incIndex = bytecode[programCounters[activeSlot3]++] & 255;
                  writeVariable(incIndex, entityConstants[incIndex] + 1, true);
                  break;
               case 61:
                  int decIndex = bytecode[programCounters[activeSlot3]++] & 255;
                  writeVariable(decIndex, entityConstants[decIndex] - 1, true);
                  break;
               case 62:
                  ++operandStacks[tempActiveSlot][frameBases[tempActiveSlot] + bytecode[programCounters[activeSlot3]++]];
                  break;
               case 63:
                  --operandStacks[tempActiveSlot][frameBases[tempActiveSlot] + bytecode[programCounters[activeSlot3]++]];
                  break;
               case 64:
               case 65:
                  short compareValue = opcode == 64?(short)bytecode[programCounters[activeSlot3]++]:(short)((readByte() & 255) + ((readByte() & 255) << 8));
                  operandStacks[tempActiveSlot][stackTops[tempActiveSlot]] = (short)(operandStacks[tempActiveSlot][stackTops[tempActiveSlot]] == compareValue?'\uffff':0);
                  break;
               default:
                  if(opcode >= 100) {
                     runOpcode(opcode - 100);
                  } else if(opcode >= 66) {
                     pushValue(opcode - 66 + 2);
                  }
               }
            }

            if(programCounters[tempActiveSlot] == -1 && stackTops[tempActiveSlot] == -1 && slotFlags[tempActiveSlot] != 0) {
               slotFlags[tempActiveSlot] = 0;
               --activeSlotCount;
               wakeWaiters(tempActiveSlot);
            }

            dirtyFlag2 = false;
         }
      }

   }

   // Releases every slot that is waiting for the given slot to finish.
   private static void wakeWaiters(int slot) {
      int condition = 1;
      int waitedSlot = slot;
      int waitFlag = 1;
      int waitMode = 2;

      for(int i = 0; i < 16; ++i) {
         short flags;
         if(((flags = slotFlags[i]) & 1) != 0 && (flags & 2) == 0 && (flags & 248) >> 3 == 2 && slotCounters[i] == waitedSlot) {
            slotFlags[i] &= -249;
            if((flags & 4) == 0) {
               slotFlags[i] |= 2;
            }
         }
      }

   }

   private static void popFrame(int slot, int retVal) {
      frameBases[slot] = callStacks[slot][stackPointers[slot]--];
      stackTops[slot] = callStacks[slot][stackPointers[slot]--];
      programCounters[slot] = callStacks[slot][stackPointers[slot]--];
      if(slotFlags[slot] != 0) {
         slotFlags[slot] &= -253;
         slotFlags[slot] |= 2;
         eventQueue[slot][15] = (short)retVal;
         if(stackPointers[slot] == -1) {
            --activeSlotCount;
            slotFlags[slot] = 0;
            wakeWaiters(slot);
         }
      }

   }

   // Returns the current slot index in the high 16 bits and its flags in the low bits.
   private static int claimCurrentSlot() {
      int tempActiveSlot = activeSlot3;
      short tempFlags = slotFlags[activeSlot3];
      slotFlags[activeSlot3] &= -251;
      return (tempActiveSlot << 16) + tempFlags;
   }

   private static void restoreSlotState(int state) {
      int slot = state >> 16;
      if(slotFlags[slot] != 0) {
         slotFlags[activeSlot3 = slot] = (short) state;
      }

   }

   private static int findFreeSlot() {
      for(int i = 1; i < 16; ++i) {
         if(slotFlags[i] == 0) {
            return i;
         }
      }

      return -1;
   }

   private static short spawnSlot(int pc, boolean allowSpawn, int freeSlot, boolean isChild, boolean waitForCompletion) {
      int tempActiveSlot = activeSlot3;
      if(freeSlot < 0) {
         freeSlot = findFreeSlot();
         if(freeSlot < 0) {
            return -1;
         }

         activeSlot3 = freeSlot;
      } else {
         activeSlot3 = freeSlot;
      }

      short tempFlags = slotFlags[activeSlot3];
      slotFlags[activeSlot3] = 3;
      boolean isSameSlot = stackTops[activeSlot3] == -1;
      if(isSameSlot) {
         ++activeSlotCount;
         stackPointers[activeSlot3] = -1;
         callStacks[activeSlot3][++stackPointers[activeSlot3]] = -1;
         callStacks[activeSlot3][++stackPointers[activeSlot3]] = -1;
         callStacks[activeSlot3][++stackPointers[activeSlot3]] = 0;
      } else {
         callStacks[activeSlot3][++stackPointers[activeSlot3]] = -1;
         callStacks[activeSlot3][++stackPointers[activeSlot3]] = stackTops[activeSlot3];
         callStacks[activeSlot3][++stackPointers[activeSlot3]] = frameBases[activeSlot3];
      }

      setPendingFlag(isSameSlot || isChild);
      int resumePc = programCounters[activeSlot3];
      jumpTo(pc);
      if(isChild) {
         // run the new script right away, keeping the caller paused meanwhile
         short callerFlags = slotFlags[tempActiveSlot];
         if(tempActiveSlot != 0 && tempActiveSlot != activeSlot3) {
            slotFlags[tempActiveSlot] &= -3;
         }

         updateSlots(waitForCompletion?-1:freeSlot, 0);
         if(slotFlags[tempActiveSlot] != 0) {
            slotFlags[tempActiveSlot] = callerFlags;
         }

         if(!isSameSlot) {
            if(programCounters[freeSlot] != -1) {
               popFrame(freeSlot, bytecodeLength);
            } else {
               stackPointers[freeSlot] -= 3;
            }

            programCounters[freeSlot] = resumePc;
            slotFlags[freeSlot] = tempFlags;
         }
      }

      activeSlot3 = tempActiveSlot;
      return (short)freeSlot;
   }

   private static int queueOrSpawn(int pc, boolean isChild, int freeSlot, boolean waitForCompletion) {
      if(pc < 0) {
         return -1;
      } else {
         if(freeSlot < 0) {
            freeSlot = findFreeSlot();
         }

         if(!isChild && freeSlot == -1) {
            // no free slot: remember the script in a ring of 5 entries
            deferredQueue[deferredCount++] = (short)pc;
            while(deferredCount >= 5) {
               deferredCount -= 5;
            }

            return -2;
         } else {
            pc *= 5;

            short newSlot;
            try {
               newSlot = spawnSlot(pc, true, freeSlot, isChild, waitForCompletion);
            } catch (Exception e) {
               newSlot = -1;
            }

            return newSlot;
         }
      }
   }

   private static boolean isFlagSet(int flag) {
      if(flagBits == null) {
         return false;
      } else {
         try {
            int e = flag >> 3;
            int val = 1 << (flag & 7);
            return (flagBits[e] & val) == val;
         } catch (Exception ex) {
            return false;
         }
      }
   }

   private static void setFlag(int flag, boolean value, boolean updateSystem) {
      if(flagBits == null) {
         return;
      }
      
      try {
         int e = flag >> 3;
         int val = 1 << (flag & 7);
         byte oldVal = flagBits[e];
         if(value) {
            flagBits[e] |= val;
         } else {
            flagBits[e] = (byte)(flagBits[e] & ~val);
         }

         if(updateSystem) {
            switch(flag) {
            case 0:
               hasSave = value;
               if(value) {
                  vibrate(500);
               }
               break;
            case 2:
               setSoundEnabled(false, value);
               break;
            case 3:
               setSoundEnabled(true, value);
               if(!effectsOn) {
                  ;
               }
               break;
            case 30:
               blinkSuppressed = value;
            }
         }

         // a changed flag starts its trigger script, if any
         if(flagBits[e] != oldVal && triggersEnabled) {
            int slot = findFreeSlot();

            for(int i = (triggerTables[1]).length - 2; i >= 0; i -= 2) {
               if(triggerTables[1][i] == flag) {
                  eventQueue[slot][3] = (short)flag;
                  queueOrSpawn(triggerTables[1][i + 1], false, slot, false);
                  break;
               }
            }
         }
      } catch (Exception ex) {
      }

   }

   // Indices below 16 are slot-local, the rest are global.
   private static short readVariable(int index) {
      try {
         return index < 16?eventQueue[activeSlot3][index]:entityConstants[index];
      } catch (Exception ex) {
         return 0;
      }
   }

   private static void writeVariable(int index, int value, boolean handleSpecial) {
      try {
         short oldValue;
         if(index < 16) {
            oldValue = eventQueue[activeSlot3][index];
            eventQueue[activeSlot3][index] = (short)value;
            if(index == 15) {
               popFrame(activeSlot3, value);
            }
         } else {
            oldValue = entityConstants[index];
            entityConstants[index] = (short)value;
         }

         if(handleSpecial) {
            int newValue = value;
            switch(index) {
            case 16:
               if(newValue == -1) {
                  newValue = 50;
                  entityConstants[16] = (short)newValue;
               }

               setPlayerVolume(false, newValue);
               break;
            case 17:
               if(newValue == -1) {
                  newValue = 50;
                  entityConstants[17] = (short)newValue;
               }

               setPlayerVolume(true, newValue);
               break;
            case 31:
               setWaitTicks(newValue, true);
               break;
            case 37:
               setMode(newValue, true);
            }
         }

         // a changed variable starts its trigger script, if any
         if(oldValue != value && triggersEnabled) {
            int slot = findFreeSlot();

            for(int i = (triggerTables[0]).length - 2; i >= 0; i -= 2) {
               if(triggerTables[0][i] == index) {
                  eventQueue[slot][3] = (short)index;
                  queueOrSpawn(triggerTables[0][i + 1], false, slot, false);
                  break;
               }
            }
         }
      } catch (Exception ex) {
      }

   }

   // The id holds the format in bits 8..23, the player index in the low byte
   // and the music flag in the top bit.
   private static void playSound(int soundId, byte[] data) {
      frameReady = true;
      if(soundId != -1 && data != null) {
         try {
            String mimeType = null;
            int format = soundId & 16776960;
            int index = soundId & 255;
            if((format & 4096) == 0) {
               return;
            }

            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            switch(format & 16776960) {
            case 4352:
               mimeType = "audio/midi";
               break;
            case 4608:
               mimeType = "audio/x-wav";
               break;
            case 4864:
               mimeType = "audio/amr";
               break;
            case 5120:
               mimeType = "audio/x-smaf";
            }

            Player player = Manager.createPlayer(stream, mimeType);
            if(player.getState() == 100) {
               try {
                  player.realize();
               } catch (Exception ex) {
                  ;
               }
            }

            if(player.getState() == 200) {
               try {
                  player.prefetch();
               } catch (Exception ex) {
                  ;
               }
            }

            VolumeControl control = (VolumeControl)((Controllable)player).getControl("VolumeControl");
            if(control != null) {
               control.setLevel((soundId & Integer.MIN_VALUE) != 0?musicVolume:effectVolume);
            }

            if((soundId & Integer.MIN_VALUE) == 0) {
               audioPlayers[index] = player;
               slotInfo[index] = slotInfo[index] | 16777216;
            } else {
               musicPlayer = player;
            }
         } catch (Exception ex) {
            ;
         }

      }
   }


}
