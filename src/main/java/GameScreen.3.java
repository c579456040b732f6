import javax.microedition.lcdui.game.GameCanvas;

// Represents the in-game screen
public final class GameScreen extends GameCanvas implements Runnable {
	// Count of active sprites
	private static int activeCount;
	// Indexes of active sprites
	private static short[] activeIds;
	// Count of objects that can be grabbed
	private static int bTarget;
	// Objects that can be grabbed
	private static short[] candidates;
	private static short[] tileFlags;
	private static int counter;
	private static short[] auxSlots;
	// The hero object
	private static int focusIndex2;
	// Template index of the hero indicator, negative if none
	private static int indicatorTemplate;
	// The hero indicator object
	private static int levelIndex;
	// Indicator fill scale
	private static int cursorX;
	// Indicator fill divisor
	private static int cursor;
	// Indicator vertical offset from the hero
	private static int menuCursor2;
	private static int menuCursor;
	private static int bonusLevel;
	private static boolean dirty;
	// Rest of the elapsed time not yet turned into frames
	private static int menuIndex;
	// Bump curve, 33 steps of percent values
	private static int[] easeOutTable = {0, 10, 20, 29, 38, 47, 56, 63, 71, 77,
		83, 88, 92, 96, 98, 100, 100, 100, 98, 96,
		92, 88, 83, 77, 71, 63, 56, 47, 38, 29,
		20, 10, 0
	};
	// Ease-in-out curve, 33 steps of percent values
	private static int[] easeTable = {0, 0, 1, 2, 4, 6, 8, 11, 15, 18,
		22, 26, 31, 35, 40, 45, 50, 55, 60, 65,
		69, 74, 78, 82, 85, 89, 92, 94, 96, 98,
		99, 100, 100
	};
	// Scroll effect mode, -1 when off
	private static int selectedIndex = -1;
	// Scroll effect duration
	private static int lastKey;
	// Scroll effect progress
	private static int menuPage;
	// Scroll effect range start
	private static int cursorX2;
	// Scroll effect range end
	private static int rowCount;
	// Scroll effect amplitude (percent base)
	private static int modeTicks;
	// Reflect rays, 5 values each: object, target, speed, time to live, trigger
	private static short[] groupTable;
	private static short[] spriteFlags;
	// Object the hero currently holds on to
	private static int unitCount;
	// Selector object shown over the held object
	private static int lastY;
	// Push/pull action state, -1 when idle
	private static int focusSlot2;
	// Hero facing direction at the start of the action
	private static int columnCount3;
	// Wait time before the action starts
	private static int restartTimer;
	// Hero destination X of the action
	private static int targetX;
	// Hero destination Y of the action
	private static int targetY;
	// Object destination X of the action
	private static int targetX2;
	// Object destination Y of the action
	private static int targetY2;
	// Wait time of a blocked action
	private static int holdTimer;
	private static short[] objectTable;
	// Cooldown timers
	private static int[] cooldownTimers;
	// Message lines
	private static char[][] textLines;
	// Message line data, 4 values per line
	private static int[] hpBuffer;
	private static int bufferOffset;
	private static int maxFrames;
	private static int frameCounter = 0;
	private static int[] colorPalette3 = {1579319, 1966636, 1054222, 4857090};
	private static int attackInfo[] = new int[4];
	private static boolean flagA;
	private static short attributeB;
	private static int currentLayer;
	// Object templates
	private static short[][] templateTable;
	private static boolean[] channelLoaded;
	private static short[][] cellData2;
	private static short[] slotFlags;
	private static short[][] eventQueue;
	// Message fade speed
	private static int screenHeight;
	// Current direction command
	private static volatile int commandResult;


	private static void updateFrame(int elapsed) {
		// Update drawing environment objects
		int theEnv = cellData2.length;
		for (int idx = 0; idx < theEnv; idx++) {
			refreshOpenState(idx);
		}
		// updates the reflect groups
		if (bufferOffset == 0) {
			// Three ray slots of five shorts each. A negative object marks a free slot.
			for (int idx = 0; idx < 3; idx++) {
				int index = idx * 5;
				// Reflect object
				short ref = groupTable[index ];
				if (ref < 0) {
					continue;
				}
				// Reflects bounding box
				int dx = getAttribute(ref, 4 ) + getStat(ref, 9 );
				int dy = getAttribute(ref, 5 ) + getStat(ref, 10 );
				int dw = getStat(ref, 11 );
				int dh = getStat(ref, 12 );
				// Reflect ray movement speed
				int d = groupTable[index + 2] * elapsed / 1000;
				// Built movement values
				int i = 0, j = 0;
				// The box is widened along the direction of travel so it covers the whole path
				// swept this frame.
				switch (getStat(ref, 4 )) {
					// up
				case 0:
					j -= d;
					dy -= d;
					dh += d;
					break;
					// right
				case 1:
					i += d;
					dw += d;
					break;
					// bottom
				case 2:
					j += d;
					dh += d;
					break;
					// left
				case 3:
					i -= d;
					dx -= d;
					dw += d;
					break;
				}
				// Translate reflect
				moveSprite(ref, getAttribute(ref, 4 ) + i, getAttribute(ref, 5 ) + j);
				// Check reflect collisions
				short ref2 = groupTable[index + 1 ];
				boolean collision = false;
				if (ref2 >= 0) {
					collision = overlaps(dx, dy, dw, dh, ref2 );
				}
				// Decrement TTL
				groupTable[index + 3 ] -= d;
				// Check target collision or TTL timeout
				if (collision || groupTable[index + 3] <= 0) {
					// Remove reflect
					removeObject(ref);
				}
				// Check for activating target collision
				short trigger = groupTable[index + 4 ];
				// Bit 4 of stat 13 marks a target already hit, so each target fires its trigger
				// only once. ref2 is not negative here, because collision needs it.
				if (collision && trigger >= 0 && (getStat(ref2, 13 ) & 4) == 0) {
					// Mark the target as hit
					setStat(ref2, 13, getStat(ref2, 13 ) | 4);
					// Create the active event
					int index2 = findFreeSlot();
					// Event fields: 3 is -1, 2 is the hit target, 4 the trigger, 5 is zero.
					eventQueue[index2 ][3 ] = -1;
					eventQueue[index2 ][2 ] = (short)ref2;
					eventQueue[index2 ][4 ] = (short)trigger;
					eventQueue[index2 ][5 ] = 0;
					queueOrSpawn(18, false, index2, true);
				}
			}
		}
		// find the closest target
		int unit = -1;
		int heroX = -1, heroY = -1, heroW = -1, heroH = -1;
		int dir = 0;
		// Bit 4 on the hero also turns off grabbing.
		if (focusIndex2 >= 0 && (getStat(focusIndex2, 13 ) & 4) == 0) {
			heroX = getAttribute(focusIndex2, 4 ) + getStat(focusIndex2, 9 );
			heroY = getAttribute(focusIndex2, 5 ) + getStat(focusIndex2, 10 );
			heroW = getStat(focusIndex2, 11 );
			heroH = getStat(focusIndex2, 12 );
			if (focusSlot2 == -1) {
				// Initial facing direction
				columnCount3 = getStat(focusIndex2, 4 );
			}
			// dir is the facing plus one, so 0 means no direction. It is compared with
			// commandResult.
			switch (columnCount3) {
			case 0:
				dir = 1;
				break;
			case 1:
				dir = 2;
				break;
			case 2:
				dir = 3;
				break;
			case 3:
				dir = 4;
				break;
			}
			if (focusSlot2 != -1) {
				// Reuse current target
				unit = unitCount;
			} else {
				// Build item collision rectangle
				int cx = heroX, cy = heroY, cw = heroW, ch = heroH;
				switch (columnCount3) {
				case 0:
					cy -= 24;
					ch = 24;
					break;
				case 1:
					cx += heroW;
					cw = 24;
					break;
				case 2:
					cy += heroH;
					ch = 24;
					break;
				case 3:
					cx -= 24;
					cw = 24;
					break;
				}
				// Gets collision type
				int typemask = 2;
				if (columnCount3 == 1 || columnCount3 == 3) {
					typemask = 1;
				}
				// Check collision
				for (int idx = 0; idx < bTarget; idx++) // Check entities
				{
					int obj = candidates[idx];
					// Get the object type
					int type = getStat(obj, 13 );
					// Type ignored
					if ((type & typemask) == 0 || (type & 4) != 0) {
						continue;
					}
					// Otherwise, collides with it?
					if (overlaps(cx, cy, cw, ch, obj)) {
						// Build collision site
						int x = getAttribute(obj, 4);
						int y = getAttribute(obj, 5);
						// Hero position pressed against the near side of the object. The object
						// counts only if the hero can stand there, which is a collision result of
						// 0.
						switch (columnCount3) {
						case 0:
							y += getStat(obj, 10 ) - getStat(focusIndex2, 10 ) + getStat(obj, 12 );
							break;
						case 1:
							x += getStat(obj, 9 ) - getStat(focusIndex2, 9 ) - getStat(focusIndex2, 11 );
							break;
						case 2:
							y += getStat(obj, 10 ) - getStat(focusIndex2, 10 ) - getStat(focusIndex2, 12 );
							break;
						case 3:
							x += getStat(obj, 9 ) - getStat(focusIndex2, 9 ) + getStat(obj, 11 );
							break;
						}
						// Check the displacement collision
						if (checkSpriteCollision(focusIndex2, x, y, true, false, false) == 0) {
							// Update nearest object
							if (unit < 0 || distanceBetween(focusIndex2, unit) > distanceBetween(focusIndex2, obj)) {
								unit = obj;
							}
						}
					}
				}
			}
		}
		// Update target if it's chaged or removed
		if (unitCount != unit) {
			// Remove selector
			if (lastY >= 0) {
				removeObject(lastY);
				lastY = -1;
			}
			// Apply new object
			unitCount = unit;
		}
		// Create selector
		if (unit >= 0 && lastY < 0) {
			if (focusSlot2 != 2 || focusSlot2 != 3) {
				int offsetY = getAttribute(unit, 6 ) + getAttribute(unit, 8 ) / 2;
				short[] seq = templateTable[41];
				lastY = allocObject(-1, seq, offsetY, getAttribute(unit, 7 ));
				queueSprite(lastY, currentLayer, false, -1, -1, true);
				refreshOpenState(lastY);
			}
		}
		// Update target state
		boolean refmove = focusIndex2 >= 0 && unit >= 0;
		// Hold on target while it alive
		if (focusSlot2 == -1 || focusSlot2 == 0) {
			// Turn-off move on dir changed
			if (commandResult != dir) {
				refmove = false;
			}
			// Hold on target
			if (refmove && !overlaps(heroX - 1, heroY - 1, heroW + 2, heroH + 2, unit)) {
				refmove = false;
			}
		}
		// Stop any move
		if (refmove == false) {
			// Letting go of the direction or losing contact ends any action.
			focusSlot2 = -1;
		}
		// Hero action
		boolean action = false;
		int action_anim = -1, action_dir = 0, action_dist = 32767;
		int action_anim2 = -1;
		// Action of the held object
		boolean partnerAction = false;
		int action_dir2 = 0, action_dist2 = 32767;
		// The held object is drawn after the hero
		boolean partnerLast = false;
		if (refmove) {
			// Current object posiiton
			int x = getAttribute(focusIndex2, 4 );
			int y = getAttribute(focusIndex2, 5 );
			// Initiailize action
			if (focusSlot2 == -1) {
				// The same elapsed is taken off again in state 0 this frame, so the net wait is
				// 500 ms.
				restartTimer = elapsed + 500;
				focusSlot2 = 0;
			}
			// Action states: 0 = wait, 1 = align, 2 = push, 3 = pull, 4 = blocked, 5 = done
			if (focusSlot2 == 0) {
				// Remove the hold timeout
				restartTimer -= elapsed;
				if (restartTimer <= 0) {
					focusSlot2 = 1;
				} else {
					action = true;
					action_dir = 0;
				}
			}
			if (focusSlot2 == 1) {
				action = true;
				boolean horiz = dir == 4 || dir == 2;
				// Align the hero with the object across the move direction
				if (horiz) {
					int uy = getAttribute(unit, 5 );
					if (y < uy) {
						action_dir = 3;
						action_dist = uy - y;
					} else if (y > uy) {
						action_dir = 1;
						action_dist = y - uy;
					} else {
						action = false;
					}
				} else {
					int ux = getAttribute(unit, 4 );
					if (x < ux) {
						action_dir = 2;
						action_dist = ux - x;
					} else if (x > ux) {
						action_dir = 4;
						action_dist = x - ux;
					} else {
						action = false;
					}
				}
				// Go for action if no adjusment occurs
				if (action == false) {
					// Collect the sensor coordinates
					int sx = getAttribute(unit, 4 );
					int sy = getAttribute(unit, 5 );
					int gox = 0, goy = 0;
					switch (dir) {
					// up
					case 1:
						goy -= 24;
						break;
						// right
					case 2:
						gox += 24;
						break;
						// bottom
					case 3:
						goy += 24;
						break;
						// left
					case 4:
						gox -= 24;
						break;
					}
					// Check target collision
					int flags = checkSpriteCollision(unit, sx + gox, sy + goy, true, false, false);
					// Flag 0x80 is a blocking hit. Pushing needs 24 free pixels beyond the object.
					// Failing that, pulling needs 24 free pixels behind the hero. Failing both,
					// the action is blocked.
					if ((flags & 0x80) == 0) {
						// Integer.MAX_VALUE marks an axis the move does not use. The reached test
						// skips that axis.
						targetX = Integer.MAX_VALUE;
						targetY = Integer.MAX_VALUE;
						targetX2 = Integer.MAX_VALUE;
						targetY2 = Integer.MAX_VALUE;
						// Extract destination points
						if (gox != 0) {
							targetX = x + gox;
							targetX2 = sx + gox;
						}
						if (goy != 0) {
							targetY = y + goy;
							targetY2 = sy + goy;
						}
						// Start the action
						focusSlot2 = 2;
					} else // Try to pull the object back
					{
						flags = checkSpriteCollision(focusIndex2, x - gox, y - goy, true, false, false);
						if ((flags & 0x80) == 0) {
							targetX = Integer.MAX_VALUE;
							targetY = Integer.MAX_VALUE;
							targetX2 = Integer.MAX_VALUE;
							targetY2 = Integer.MAX_VALUE;
							// Extract destination points
							if (gox != 0) {
								targetX = x - gox;
								targetX2 = sx - gox;
							}
							if (goy != 0) {
								targetY = y - goy;
								targetY2 = sy - goy;
							}
							// Start the action
							focusSlot2 = 3;
						} else // Stop action on error
						{
							// As with restartTimer, elapsed is taken off this same frame, so the
							// net wait is 1500 ms.
							holdTimer = elapsed + 1500;
							focusSlot2 = 4;
						}
					}
				}
			}
			// Abort the action on targetreached
			if (focusSlot2 == 2 || focusSlot2 == 3) {
				// Check target reached
				if ((targetX == Integer.MAX_VALUE || targetX == x)
						&& (targetY == Integer.MAX_VALUE || targetY == y)) {
					focusSlot2 = 5;
				}
			}
			if (focusSlot2 == 2 || focusSlot2 == 3) {
				// Remove selector
				if (lastY >= 0) {
					removeObject(lastY);
					lastY = -1;
				}
				// Compute action animation
				action = true;
				action_dir = dir;
				// Remaining distance
				if (targetX != Integer.MAX_VALUE) {
					// Distance left on the one axis the move uses.
					action_dist = magnitude(targetX - x);
				} else if (targetY != Integer.MAX_VALUE) {
					action_dist = magnitude(targetY - y);
				}
				action_anim = toDirectionIndex(dir);
				action_anim2 = 3;
				// Inverse direction when pulling
				if (focusSlot2 == 3) {
					switch (dir) {
					case 1:
						action_dir = 3;
						break;
					case 2:
						action_dir = 4;
						break;
					case 3:
						action_dir = 1;
						break;
					case 4:
						action_dir = 2;
						break;
					}
					action_anim2 = 4;
					partnerLast = true;
				}
				// The held object moves the same way
				partnerAction = true;
				action_dir2 = action_dir;
				action_dist2 = action_dist;
				// Update direction nd facing
				if (setStat(focusIndex2, 4, action_anim)) // Facing direction
				{
					refreshEntity2(focusIndex2);
				}
				if (setStat(unit, 4, toDirectionIndex(action_dir2))) {
					refreshEntity2(unit);
				}
			}
			// Blocked action
			if (focusSlot2 == 4) {
				// Remove hold timeout
				holdTimer -= elapsed;
				if (holdTimer <= 0) {
					focusSlot2 = 5;
				} else {
					action = true;
					action_dir = 0;
					action_anim = toDirectionIndex(dir);
					action_anim2 = 4;
					// Update direction and facing
					if (setStat(focusIndex2, 4, action_anim)) // Facing direction
					{
						refreshEntity2(focusIndex2);
					}
				}
			}
			// Wait until the direction is released
			if (focusSlot2 == 5) {
				// State 5 holds until no direction is pressed, so one key press moves an object at
				// most once.
				if (commandResult == 0) {
					focusSlot2 = -1;
				}
			}
			if (focusSlot2 == 5) {
				action = true;
				action_dir = 0;
			}
		}
		// Update temporary cooldowns
		for (int idx = 0; idx < 15; idx++) // Remove timeout
		{
			// Timers count down and may end below zero. Nothing touches them once they reach zero
			// or less.
			if (cooldownTimers[idx] > 0) {
				cooldownTimers[idx] -= elapsed;
			}
		}
		// Scroll effect
		if (selectedIndex != -1) {
			// Update items
			for (int idx = 0; idx < activeCount; idx++) {
				int id = activeIds[idx];
				applyEasedScroll(id);
			}
			// Modes 0 to 4 run on time until menuPage reaches lastKey. Modes 5 and 6 take their
			// progress from each sprite's position instead.
			if ((selectedIndex == 0 || selectedIndex == 1 || selectedIndex == 2
					|| selectedIndex == 3 || selectedIndex == 4)
					&& menuPage < lastKey) {
				menuPage += elapsed;
			}
		}
		// Update object frames
		int frame_delta = (elapsed + menuIndex) / 60;
		// Forward frames is less a frame size
		if (frame_delta <= 0) {
			frame_delta = 1;
			menuIndex = 0;
		} else if (frame_delta > 2) // Limit the frame for max
		{
			frame_delta = 2;
			menuIndex = 0;
		} else // Accumulate the rest
		{
			menuIndex = (elapsed + menuIndex) % 60;
		}
		// Draw the held object before the hero
		if (bufferOffset == 0 && partnerAction && !partnerLast) {
			drawSpriteClipped(unit, action_dir2, action_dist2, action_dist2, -32768, 32767, -32768, 32767, -1, -1, frame_delta);
			// Update draw list
			sortOpenList(false);
		}
		// Draw the hero item
		if (bonusLevel == 0 && focusIndex2 >= 0) {
			int anim = 0;
			int anche2 = 32767;
			int anche3 = -1;
			int anche4 = -1;
			// Set move animation on action
			if (bufferOffset <= 0) {
				if (action) {
					anim = action_dir;
					anche2 = action_dist;
					// Move animation
					anche3 = action_anim;
					// Attack animation
					anche4 = action_anim2;
				} else if (dirty) {
					switch (commandResult) {
					case 4:
						anim = 5;
						break;
					case 2:
						anim = 6;
						break;
					default:
						anim = 1;
						break;
					}
				} else {
					anim = commandResult;
					// Commands 5 to 8 have no walk animation of their own and show as standing.
					if (anim == 5 || anim == 6 || anim == 7 || anim == 8) {
						anim = 0;
					}
				}
			} else {
				anim = 0;
			}
			drawSpriteClipped(focusIndex2, anim, anche2, anche2, -32768, 32767, -32768, 32767,
					anche3, anche4, frame_delta);
			// Update draw list
			sortOpenList(false);
		}
		// Draw the held object after the hero
		if (bufferOffset == 0 && partnerAction && partnerLast) {
			drawSpriteClipped(unit, action_dir2, action_dist2, action_dist2, -32768, 32767, -32768, 32767, -1, -1, frame_delta);
			// Update draw list
			sortOpenList(false);
		}
		// Merge view items
		int count = 0;
		for (int idx = 0; idx < 16; idx++) {
			int handle = getSlotField(idx, 0);
			if (handle < 0) {
				continue;
			}
			// Release the sprite if its slot is not active
			if ((slotFlags[getSlotField(idx, 1)] & 0x2) == 0) {
				releaseIfIdle(handle);
			} else {
				drawSpriteClipped(handle, getSlotField(idx, 2), getSlotField(idx, 3), getSlotField(idx, 4),
						getSlotField(idx, 5), getSlotField(idx, 6), getSlotField(idx, 7), getSlotField(idx, 8), -1, -1, frame_delta);
				count++;
			}
		}
		// Update draw list
		if (count > 1) {
			sortOpenList(true);
		} else if (count == 1) // Single update enough
		{
			sortOpenList(false);
		}
		// Update the hero indicator
		if (indicatorTemplate >= 0) {
			// Create it if if it doesn exists
			if (levelIndex < 0) {
				short[] seq = templateTable[indicatorTemplate];
				levelIndex = allocObject(-1, seq, 0, 0);
				queueSprite(levelIndex, -1, false, -1, -1, false);
				// The vertical offset is read from the template once, when the indicator is first
				// made.
				menuCursor2 = getAttribute(levelIndex, 9 );
			}
			int tileIndex = -1;
			if (focusIndex2 >= 0) {
				tileIndex = currentLayer;
			}
			// Try update it
			boolean dodraw = setState(levelIndex, tileIndex);
			if (focusIndex2 >= 0) {
				int x = getAttribute(focusIndex2, 4 );
				int y = getAttribute(focusIndex2, 5 ) + menuCursor2;
				// Follow the hero
				if (getAttribute(levelIndex, 4 ) != x || getAttribute(levelIndex, 5 ) != y) {
					moveSprite(levelIndex, x, y);
					dodraw = true;
				}
				// Number of visible frames
				int dron = getFrameCount(levelIndex ) - 1;
				// Ceiling division, then one more: visible = ceil((frames - 1) * cursorX / cursor)
				// + 1. With 11 frames, cursorX 3 and cursor 10 this is (30 + 9) / 10 = 3, plus 1 =
				// 4, so the mask below is 0xF. cursor must not be zero.
				dron = dron * cursorX + (cursor - 1);
				dron /= cursor;
				dron++;
				// Sets the low dron bits. Java uses only the low five bits of a shift distance, so
				// dron must stay within 1..31 to get a non-zero mask.
				int drawctl = ~(0xffffffff << dron);
				if (getFlagMask(levelIndex) != drawctl) {
					setFlagMask(levelIndex, drawctl, true);
					setFlagMask(levelIndex, ~drawctl, false);
					dodraw = true;
				}
			}
			// Update drawables
			if (dodraw) {
				sortOpenList(false);
			}
		}
		// Update global messages
		int anche5 = screenHeight * elapsed / 3000;
		for (int idx = 0; idx < 3; idx++) {
			if (textLines[ idx] == null) {
				continue;
			}
			int stat_y = (idx << 2) + 3;
			hpBuffer[ stat_y ] -= anche5;
			if (hpBuffer[ stat_y ] < 0) {
				textLines[ idx] = null;
			}
		}
		// Update all sprites
		updateAllEntities(elapsed);
	}

	private static void applyEasedScroll(int id) {
		int temp = getStat(id, 2 );
		if ((temp & 0x40) == 0) {
			// it's not scroller
			return;
		}
		int path = 1;
		int temp2 = 0;
		int max = 0;
		int[] animation = null;
		switch (selectedIndex) {
		case 0:
			temp2 = menuPage;
			max = lastKey;
			animation = easeOutTable ;
			break;
		case 1:
		case 3:
			if (selectedIndex == 3) {
				path = -1;
			}
			temp2 = menuPage;
			max = lastKey;
			animation = easeTable;
			break;
		case 2:
		case 4:
			if (selectedIndex == 4) {
				path = -1;
			}
			// Modes 2 and 4 play the ease curve backwards as menuPage grows.
			temp2 = lastKey - menuPage;
			max = lastKey;
			animation = easeTable;
			break;
		// Scroll horizontally
		case 5:
			temp2 = getAttribute(id, 4 ) - cursorX2;
			max = rowCount - cursorX2;
			animation = easeOutTable ;
			break;
		// Scroll vertically
		case 6:
			temp2 = getAttribute(id, 5 ) - cursorX2;
			max = rowCount - cursorX2;
			animation = easeOutTable ;
			break;
		default:
			return;
		}
		// Compute animation index
		temp2 *= 32;
		temp2 /= max;
		if (temp2 < 0) {
			temp2 = 0;
		} else if (temp2 > 32) {
			temp2 = 32;
		}
		// Negative sign: a positive curve value gives a negative offset, and path -1 in modes 3
		// and 4 flips it back.
		int anim = -1 * animation[temp2 ] * modeTicks / 100;
		anim *= path;
		updateEntityFlags(id, anim);
	}
}
