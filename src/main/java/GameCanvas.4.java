import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Depths are 16.16 fixed point with the screen row in the high half, e.g. 193 << 16 = 12648448.
 * The road is drawn in rows 45 to 208.
 */
public class GameCanvas extends FullCanvas implements Runnable {
   public static final int[] zoomScales = new int[]{655360, 393216, 196608, 65536};
   public static final int[] keySequence = new int[]{49, 51, 57, 55, 57, 55};
   public static Image spriteSheet;
   public static long lastKeyTime;
   public static RecordStore recordStore;
   public static boolean optionsChanged;
   public static Image splashImage;
   public static Image titleImage;
   public static Image bgImage;
   public static int optionCursor;
   public static boolean vibrationEnabled = true;
   public static short[][] gaugeSprites;
   public static byte[] dataBuffer;
   private static final Random random = new Random(System.currentTimeMillis());
   public static byte[] byteTable;
   public static short[] hazardX;
   public static byte[] configA;
   public static byte[] configB;
   public static byte[] configD;
   public static int frameParity = 0;
   public static int demoTimer;
   public static byte[] cacheBuffer;
   public static int lowerBound;
   public static int scrollY;
   public static int gameTick;
   public static int boostTimer;
   public static int lifeCount;
   public static boolean isAnimating;
   public static boolean isPaused;
   public static int lapCount;
   public static int distanceX;
   public static int cursorIndex;
   public static int currentTime;
   public static int nextEventLeft;
   public static int nextEventRight;
   public static int distance;
   public static int lastScroll;
   public static int hitCount2;
   public static int bonusCount3;
   public static int fuel;
   public static boolean autoPlay;
   public static Vector obstacles;
   public static Vector cars;
   public static int lastSpawnLeft;
   public static int lapTime;
   public static int playerPos;
   public static boolean done;
   public static int wobble;
   public static short carSpeed;
   public static short carWidth;
   public static int crashStep;
   public static int lastCrash;
   private static boolean looping;
   public static DirectGraphics altGfx;
   public static int[] bands;
   public static final short[] gapSizes = new short[]{88, 44, 44, 176};
   public static boolean effectsFrozen;
   public static int bonusActive;
   public static boolean ended;

   public static final void updateObstacles(int elapsed) {
      int count = obstacles.size();

      for(int index = 0; index < count; ++index) {
         int[] obstacle = (int[])obstacles.elementAt(index);
         // Obstacles live until they reach row 235. On removal the index and count step back so
         // the next element is not skipped.
         if (obstacle[3] < 15400960) {
            if (elapsed > 0) {
               // The move is proportional to the distance from row 20, so near obstacles speed up.
               // Long math stops offset * elapsed from overflowing. Example: at row 120 with
               // elapsed equal to lastScroll, the obstacle moves (100 << 16) >> 4, which is 6.25
               // rows.
               long offset = (long)(obstacle[3] - 1310720);
               obstacle[3] = (int)((long)obstacle[3] + (offset * (long)elapsed / (long)lastScroll >> 20));
            }

            // Side 0 sits left of the left edge and side 1 right of the right edge, each pushed
            // out by its projected size.
            if (obstacle[0] == 0) {
               obstacle[2] = getLeftEdge(obstacle[3] >> 16) - projectSize(obstacle[3], obstacle[4]);
            } else {
               obstacle[2] = getRightEdge(obstacle[3] >> 16) + projectSize(obstacle[3], obstacle[4]);
            }

            int depth = getDepthIndex(obstacle[3]);
            obstacle[5] = configD[depth];
            obstacle[6] = depth + 32;
         } else {
            obstacles.removeElementAt(index);
            --count;
            --index;
            if (looping) {
               looping = false;
            }
         }
      }

      // Bit 1: spawn on the left side, bit 2: spawn on the right side
      int sides = 0;
      // Each side spawns at most once per 1000 time units. lapTime holds the right side's last
      // spawn time.
      if (currentTime - lastSpawnLeft >= 1000) {
         sides |= 1;
      }

      if (currentTime - lapTime >= 1000) {
         sides |= 2;
      }

      if ((sides & 1) > 0) {
         spawnObstacle(0);
      }

      if ((sides & 2) > 0) {
         spawnObstacle(1);
      }

   }

   public static final int getDepthIndex(int depth) {
      // Bands are 23 rows wide counting up from row 193, clamped to 0..5. Row 193 gives 0, row 100
      // gives 4, and row 45 gives 6, clamped to 5. Rows below 193 give 0, since division truncates
      // toward zero and negatives are clamped.
      int index = (193 - (depth >> 16)) / 23;
      if (index < 0) {
         index = 0;
      } else if (index >= 6) {
         index = 5;
      }

      return index;
   }

   public static final void spawnObstacle(int side) {
      int[] obstacle = new int[7];
      // New obstacles start at row 44, so drawObstacles skips them until they move.
      obstacle[3] = 2883584;
      obstacle[4] = 25;
      obstacle[0] = side;
      if (side == 0) {
         obstacle[2] = getLeftEdge(obstacle[3] >> 16);
         lastSpawnLeft = currentTime;
      } else {
         obstacle[2] = getRightEdge(obstacle[3] >> 16);
         lapTime = currentTime;
      }

      obstacles.addElement(obstacle);
   }

   public static final void drawObstacles(Graphics g, boolean front) {
      // Obstacles are appended at row 44 and only move down, so walking from the end draws far
      // ones first. The row 193 split lets callers draw in two passes.
      for(int index = obstacles.size() - 1; index >= 0; --index) {
         int[] obstacle = (int[])obstacles.elementAt(index);
         int y = obstacle[3] >> 16;
         if (y >= 45 && (!front && y <= 193 || front && y > 193)) {
            drawCar(g, obstacle[6], obstacle[2], y, 0);
         }
      }

   }

   public static final void runLoop() {
      int prevLower;
      int prevScroll;
      // Repeat until neither bound changes, so the road widths measured below come from settled
      // values.
      do {
         prevLower = lowerBound;
         prevScroll = scrollY;
         updateCamera();
      } while(lowerBound != prevLower || scrollY != prevScroll);

      // Road width at row 45, times 64 and divided by 25. drawBackground multiplies it by
      // lifeCount >> 14 to shift the backdrop.
      lastCrash = (getRightEdge(45) - getLeftEdge(45) << 6) / 25;
      int nearWidth = getRightLimit(1) - getLeftLimit(1);
      // h is a quarter of the near width times 188, over the width growth from row 1 to row 8.
      // Those two widths must differ, or the division throws. Below, h is stored as (h - 20) << 16
      // with bonusCount3 = 188 + h.
      hitCount2 = ((nearWidth * 188) / (getRightLimit(8) - getLeftLimit(8) - nearWidth) >> 2);
      lastScroll = 188;
      bonusCount3 = lastScroll + hitCount2;
      hitCount2 = (hitCount2 - 20) << 16;
      looping = true;

      // Runs until an obstacle leaves the screen and clears the flag
      while(looping) {
         advanceHeight();
         updateCamera();
         updateSteering();
         // Obstacles advance only while fuel is positive. This loop exits only after one passes
         // row 235 and is removed.
         updateObstacles(fuel);
         int span = 13631488 + distance - 1310720;
         int step = span * 40 / lastScroll + span * 10 / lastScroll;
         if (distance >= step) {
            distance -= step;
         }
      }

      lapCount = currentTime;
   }

   public static final void updateCamera() {
      // Unary minus binds before >> 5, and the shift applies to the whole sum. Each call scales
      // the old value by about 1536 / (84 * 32) ≈ 0.57 and adds a constant, so repeated calls
      // settle. With lifeCount 0, lowerBound goes 0, 100, 157, ... toward about 233.
      lowerBound = -(lifeCount - 3200 - 1536 * lowerBound / 84) >> 5;
      if (lowerBound < 0) {
         lowerBound = 0;
      }

      scrollY = lifeCount + 3200 + 1536 * scrollY / 84 >> 5;
      if (scrollY < 0) {
         scrollY = 0;
      }

   }

   public static final int getMidEdge(int y) {
      return getRightEdge(y) + getLeftEdge(y) >> 1;
   }

   public static final int getLeftEdge(int y) {
      return getLeftInterp(y);
   }

   public static final int getRightEdge(int y) {
      return getRightInterp(y);
   }

   /**
    * row must not be 0, because integer division by zero throws ArithmeticException. getLeftInterp
    * uses row (y - 20) / 4, so any y from 17 to 23 gives row 0.
    */
   public static final int getLeftLimit(int row) {
      int tilt = lifeCount >> 7;
      return gameTick * 10 / row + tilt + 62 - row * lowerBound / 84;
   }

   public static final int getRightLimit(int row) {
      int tilt = lifeCount >> 7;
      return boostTimer * 10 / row + tilt + 112 + row * scrollY / 84;
   }

   public static final void drawRoad(Graphics g) {
      g.setClip(0, 45, '\u00b0', 208 - 45);
      g.setColor(16777215);
      // The dashed centre line is walked upward from row 208 plus the scroll distance. Dash and
      // gap shrink with distance from row 20. At rel = 188 << 16 the dash is 40 rows, the gap 10
      // and the line 5 pixels wide.
      int y = 13631488 + distance;
      boolean first = true;
      boolean straight = false;

      while(y > 2949120) {
         int rel = y - 1310720;
         int lineLen = rel * 40 / lastScroll;
         int gapLen = rel * 10 / lastScroll;
         int segLen = lineLen + gapLen;
         int bottom = rel - lineLen >> 16;
         if (bottom <= 45) {
            return;
         }

         int top = Math.max(rel - segLen >> 16, 45);
         int topX = getMidEdge(top);

         if (first) {
            first = false;
            // Only the first segment wraps distance, which keeps the scroll within one dash plus
            // gap.
            if (distance >= segLen) {
               distance -= segLen;
            }

            // With steering within ±128 and nothing paused or animating, dashes are drawn vertical
            // from their top point.
            if (!isPaused && !isAnimating && lifeCount >= -128 && lifeCount <= 128) {
               straight = true;
            }
         }

         int bottomX = straight ? topX : getMidEdge(bottom);
         int lineWidth = (rel * 4 / lastScroll >> 16) + 1;
         if (lineWidth < 1) {
            lineWidth = 1;
         }

         int half = lineWidth >> 1;

         // A wide dash is drawn as several 1-pixel lines centred on it.
         for(int k = 0; k < lineWidth; ++k) {
            g.drawLine(topX + k - half, top, bottomX + k - half, bottom);
         }

         y -= lineLen + gapLen;
      }

   }

   public static final void updateCars() {
      autoPlay = false;
      int prevDepth = Integer.MAX_VALUE;
      int index = 0;

      for(int count = cars.size(); index < count; ++index) {
         boolean remove = false;
         int[] car = (int[])cars.elementAt(index);
         int y = car[3] >> 16;
         if (car[0] == 1) {
            // During demoTimer 4 or 5 the next event time is Integer.MAX_VALUE, so currentTime
            // never reaches it.
            if (y - car[17] > 384) {
               remove = true;

               if (demoTimer >= 4 && demoTimer <= 5) {
                  nextEventLeft = Integer.MAX_VALUE;
               } else {
                  int delay = randomRange(3840, 7680);
                  nextEventLeft = currentTime + delay;
               }
            }
         } else if (car[8] == 0 && y - car[17] > 176) {
            remove = true;

            if (demoTimer >= 4 && demoTimer <= 5) {
               nextEventRight = Integer.MAX_VALUE;
            } else {
               nextEventRight = currentTime + randomRange(3840, 7680);
            }
         } else if (car[8] > 0 && (car[16] <= 0 || demoTimer == 5)) {
            car[8] = 0;
            car[5] = 0;
         }

         if (remove) {
            cars.removeElementAt(index);
            --index;
            --count;
         } else {
            boolean steered = false;
            boolean followLane = true;
            int speed = car[5];
            boolean blocked = car[0] == 0 ? isCarAhead(car, index) : false;

            // car[13] from isCarAhead: 1 and 4 halve speed, 2 stops the car, and every state pulls
            // the lane offset in.
            if (blocked && car[13] > 0) {
               steered = true;
               followLane = false;
               if (car[13] == 1) {
                  car[6] -= 5;
                  speed >>= 1;
               } else if (car[13] == 2) {
                  car[6] -= 8;
                  speed = 0;
               } else {
                  car[6] -= 4;
               }

               if (car[13] == 2) {
                  speed = 0;
               } else if (car[13] == 4) {
                  speed >>= 1;
               }
            } else {
               int right = getRightEdge(y);
               int left = getLeftEdge(y);
               byte side = 0;
               if (car[2] + car[11] > right) {
                  blocked = checkHit(car[3] >> 16, car[2], car[12], car[11], true, false);
                  side = 1;
               } else if (car[2] - car[11] < left) {
                  side = 2;
               }

               if (side > 0) {
                  if (blocked) {
                     speed = 0;
                     car[6] += 5;
                     // Only the first contact on screen sets state 5, costs car[16] and plays the
                     // sound. Later frames keep speed 0 and push the offset.
                     if (y > 45 && car[13] != 5) {
                        car[13] = 5;
                        if (car[8] > 0) {
                           car[16] -= scaleCoordinate(7);
                           car[15] = car[5] >> 4;
                        }

                        playSound(8, false);
                     }
                  } else {
                     if (car[13] == 5) {
                        car[13] = 0;
                     }

                     if (side == 1) {
                        car[15] = car[5] >> 2;
                        car[6] += 3;
                     } else {
                        car[15] = car[5] >> 1;
                        car[6] -= 3;
                     }
                  }
               }
            }

            int stopLine = 193 - carWidth;
            if (!blocked) {
               if (frameParity == 5) {
                  if (y > 193 + car[17]) {
                     car[14] = 2;
                  } else if (y < 193 - carWidth) {
                     car[14] = 0;
                  }

                  if (car[14] == 2) {
                     speed <<= 1;
                  }
               }

               if (demoTimer == 5) {
                  if (car[0] == 0 && y > 193) {
                     car[15] = car[5] >> 2;
                  }
               } else if (car[4] != 0) {
                  car[6] += car[4];
                  if (car[4] > 0) {
                     car[4] -= 3;
                  } else {
                     car[4] += 3;
                  }
               } else if (car[0] == 0) {
                  int carOffset = projectSize(12648448, car[6]);
                  int maxOffset = projectSize(12648448, 176);
                  if (car[8] > 0 && (y < 193 && y >= stopLine || y > 193 && 193 >= y - car[12])) {
                     if (car[2] < 88) {
                        car[6] -= 4;
                     } else {
                        car[6] += 4;
                     }

                     followLane = false;
                     steered = true;
                  } else if (y > 193 + car[12] && y < 193 + maxOffset) {
                     if (car[14] <= 0 && car[8] <= 1) {
                        car[14] = 1;
                     }

                     int diff = playerPos - carOffset - 88;
                     int steerStep;
                     if (y + car[17] > 208) {
                        steerStep = 6;
                     } else {
                        steerStep = 4;
                     }

                     if (car[8] > 0) {
                        steerStep <<= 1;
                     }

                     int clearance = carSpeed + car[11] + 2;
                     if (playerPos - 88 > clearance && (car[2] > 88 || getMidEdge(193) >= 88)) {
                        if (diff < clearance) {
                           car[6] -= Math.min(steerStep, playerPos - 88 - clearance);
                           steered = true;
                        }
                     } else if (Math.abs(diff) <= clearance) {
                        car[6] += steerStep;
                        steered = true;
                     }

                     followLane = false;
                  } else if (car[8] > 0 && y > 264) {
                     speed <<= 1;
                  }
               }
            }

            boolean boost = false;
            if (followLane && !blocked) {
               followLane = false;
               if (demoTimer == 6) {
                  updateCarPhysics(car);
               } else if (demoTimer == 1 && car[0] == 0 && car[8] == 2) {
                  if (y <= stopLine - (carWidth >> 2)) {
                     done = false;
                     demoTimer = 6;
                  }
               } else if (y < stopLine && y >= stopLine - (carWidth >> 2)) {
                  if (car[14] == 1) {
                     boost = true;
                  }
               } else if (y < 193 && y >= stopLine) {
                  if (car[14] == 1) {
                     boost = true;
                  }
               } else if (y < 193 + carWidth && car[14] == 1) {
                  car[14] = 0;
               } else if (y > 193 && 193 >= y - car[12]) {
                  if (car[8] > 0) {
                     if (car[2] < 88) {
                        car[6] -= 4;
                     } else {
                        car[6] += 4;
                     }
                  } else if (car[14] == 1) {
                     boost = true;
                  }
               } else {
                  followLane = true;
               }

               if (boost) {
                  // Boost scales speed by 5/4, e.g. 8 << 16 becomes 10 << 16.
                  speed = 5 * speed >> 2;
               }
            }

            // Drift back towards the preferred lane offset
            if (followLane && !steered && !blocked && car[7] != car[6]) {
               // Drift is at most 4 per frame, doubled above row 45.
               int maxStep = 4;
               if (y < 45) {
                  maxStep <<= 1;
               }

               int diff = car[7] - car[6];
               if (diff > 0) {
                  car[6] += Math.min(maxStep, diff);
               } else if (diff < 0) {
                  car[6] -= Math.min(maxStep, -diff);
               }
            }

            if (car[15] > 0 && speed > 0) {
               speed -= car[15];
               if (speed < 0) {
                  speed = 0;
               }

               // car[15] brakes speed and itself shrinks by 8 << 16 per frame. Both are clamped at
               // zero.
               car[15] -= 524288;
               if (car[15] < 0) {
                  car[15] = 0;
               }
            }

            if (steered && y - 193 < 40) {
               // Above row 233 a steering car moves no faster than fuel.
               car[3] = (int)((long)car[3] + computeStep(car[3], (long)Math.min(fuel, speed), car[0]));
            } else {
               car[3] = (int)((long)car[3] + computeStep(car[3], (long)speed, car[0]));
            }

            // Depth never goes below row 24.
            if (car[3] < 1572864) {
               car[3] = 1572864;
            }

            car[2] = getCarEdge(car[3], car[6], car[0]);
            int laneOffset = calcLaneOffset(car[3] >> 16);
            car[10] = cacheBuffer[car[1] << 1];
            car[10] += laneOffset + (car[0] == 0 ? 1 : 0);
            car[11] = configA[car[9] + laneOffset];
            car[12] = configA[car[9] + laneOffset + 1];
            car[17] = configB[car[9] + laneOffset >> 1];
            updateCar(car);
            // Move the car one slot forward so the list stays ordered by depth
            if (car[3] < prevDepth && index > 0) {
               cars.removeElementAt(index);
               cars.insertElementAt(car, index - 1);
            }

            prevDepth = car[3];
         }
      }

   }

   /**
    * Finds the first side-1 car that is below row 45 and higher than car, and gives both the same
    * state: 1 close, 2 overlapping, 4 within 148 rows (mode cars), 0 clear. It returns true on a
    * match, except when a mode-0 car overlaps. It clears car[13] for every non-matching car passed
    * over.
    */
   public static final boolean isCarAhead(int[] car, int skipIndex) {
      boolean result = false;

      for(int i = 0; i < cars.size(); ++i) {
         if (skipIndex != i) {
            int[] other = (int[])cars.elementAt(i);
            if (other[0] == 1 && other[3] > 2949120 && other[3] < car[3]) {
               int otherY = other[3] >> 16;
               int y = car[3] >> 16;
               int gap = y - car[12] - otherY;
               int otherEdge = getCarEdge(car[3], other[6], other[0]);
               if (car[8] > 0) {
                  if (y - car[17] > 208 && getMidEdge(y) > car[2] - car[11]) {
                     car[6] -= 5;
                  } else if (car[2] - otherEdge <= car[11] << 1) {
                     if (gap <= 0) {
                        if (car[13] != 2) {
                           car[16] -= scaleCoordinate(30);
                        }

                        playSound(8, false);
                        car[13] = 2;
                        other[13] = 2;
                     } else if (gap < 148) {
                        car[13] = 4;
                        other[13] = 4;
                     } else {
                        car[13] = 0;
                        other[13] = 0;
                     }
                  } else {
                     car[13] = 0;
                     other[13] = 0;
                  }
               } else if (car[2] - otherEdge <= car[11] << 1) {
                  if (gap <= 0) {
                     car[13] = 2;
                     other[13] = 2;
                     result = false;
                     break;
                  }

                  car[13] = 1;
                  other[13] = 1;
               } else {
                  car[13] = 0;
                  other[13] = 0;
               }

               result = true;
               break;
            }

            car[13] = 0;
            other[13] = 0;
         }
      }

      return result;
   }

   public static final void drawSprites(Graphics g, boolean front) {
      bonusActive = 0;

      for(int i = 0; i < cars.size(); ++i) {
         int[] car = (int[])cars.elementAt(i);
         int y = car[3] >> 16;
         // bonusActive ends as car[16] of the last mode car in the list.
         if (car[8] > 0 && demoTimer == 1) {
            bonusActive = car[16];
         }

         if (y >= 45) {
            if (front && y > 193 || !front && y <= 193) {
               drawCar(g, car[10], car[2], y, 0);
            }

            if (demoTimer == 1 && car[8] > 0 && car[16] > 0) {
               int markerX;
               int markerY;
               // A car whose top is below row 208 gets its marker pinned at row 195.
               if (y - car[17] > 208) {
                  markerX = getCarEdge(13434880, car[6], car[0]);
                  markerY = 195;
               } else {
                  markerX = getCarEdge(car[3], car[6], car[0]);
                  // wobble cycles -6..6, so the marker bobs 0 to 6 rows. It holds still while
                  // effectsFrozen.
                  markerY = y - car[17] - 13 - Math.abs(wobble);
                  if (!effectsFrozen) {
                     ++wobble;
                     if (wobble > 6) {
                        wobble = -6;
                     }
                  }
               }

               resetClip(g);
               drawSprite(g, gaugeSprites[1], markerX - 6, markerY);
            }
         }
      }

   }

   /**
    * Depth 832 places the car configB[0] * 4 rows below row 208. Speed 0 selects 140 << 16. Both
    * lane offsets start at 50.
    */
   public static final void addCar(int side, int depth, int speed, int model, int mode) {
      int[] car = new int[18];
      car[1] = 0;
      if (model < 0) {
         car[1] = randomRange(0, 1);
      } else {
         car[1] = model;
      }

      car[16] = 100;
      car[8] = mode;
      car[0] = side;
      car[9] = cacheBuffer[2 * car[1] + 1];
      if (depth == 832) {
         car[3] = 13631488 + (configB[0] << 18);
      } else {
         car[3] = depth << 16;
      }

      car[5] = speed == 0 ? 9175040 : speed << 16;
      car[7] = 50;
      car[6] = car[7];
      cars.addElement(car);
   }

   public static final int getCarEdge(int depth, int offset, int side) {
      int projected = projectSize(depth, offset);
      return side == 0 ? getRightEdge(depth >> 16) - projected : getLeftEdge(depth >> 16) + projected;
   }

   // Scales a size by perspective for the given 16.16 depth
   public static final int projectSize(int depth, int size) {
      // With hitCount2 = (h - 20) << 16 and bonusCount3 = 188 + h as runLoop sets them, a depth of
      // 208 << 16 gives (188 + h) << 16, so size comes back unchanged at row 208. At row 20 it
      // shrinks to size * h / (188 + h). The long math keeps the 16.16 product from overflowing.
      // runLoop must have run first, or bonusCount3 is 0 and the division throws.
      return (int)((long)(depth + hitCount2) * (long)size / (long)bonusCount3 >> 16);
   }

   /**
    * Side 0 moves by fuel minus its speed and side 1 by fuel plus a quarter of its speed. Both are
    * scaled by perspective as in projectSize.
    */
   public static final long computeStep(int depth, long speed, int side) {
      int scaled = depth + hitCount2;
      return side == 0 ? (fuel - speed) * (long)scaled / (long)bonusCount3 >> 20 : (fuel + (speed >> 2)) * (long)scaled / (long)bonusCount3 >> 20;
   }

   public static final void drawBackground(Graphics g) {
      // shift must stay within -176..176, or a clip width turns negative. Example: shift 40 gives
      // offset 40 and split 136.
      int shift = crashStep - (lastCrash * lifeCount >> 14);
      int offset = 0;
      int split = 0;
      if (shift >= 0) {
         offset = shift;
         split = 176 - shift;
      } else {
         split = -shift;
         offset = 176 + shift;
      }

      // Draw the wrapped background in two pieces
      g.setClip(0, 0, split, 45);
      g.drawImage(spriteSheet, -offset, 0, 0);
      g.setClip(split, 0, offset, 45);
      g.drawImage(spriteSheet, split, 0, 0);
   }

   /**
    * Edges are sampled every 4 rows from y = 20 and interpolated linearly, with the step rounded
    * up by one. Example: base 70, next 66, frac 2 gives 70 - 2 * 5 / 4 = 68.
    */
   public static final int getLeftInterp(int y) {
      int frac = (y - 20) % 4;
      int base = getLeftLimit((y - 20) / 4);
      if (frac == 0) {
         return base;
      } else {
         int next = getLeftLimit((y - 20) / 4 + 1);
         if (base == next) {
            return base;
         } else {
            int delta;
            if (base > next) {
               delta = frac * (base - next + 1) / 4;
            } else {
               delta = -(frac * (next - base + 1) / 4);
            }

            return base - delta;
         }
      }
   }

   /**
    * Same interpolation as getLeftInterp, over getRightLimit.
    */
   public static final int getRightInterp(int y) {
      int frac = (y - 20) % 4;
      int base = getRightLimit((y - 20) / 4);
      if (frac == 0) {
         return base;
      } else {
         int next = getRightLimit((y - 20) / 4 + 1);
         if (base == next) {
            return base;
         } else {
            int delta;
            if (base > next) {
               delta = frac * (base - next + 1) / 4;
            } else {
               delta = -(frac * (next - base + 1) / 4);
            }

            return base - delta;
         }
      }
   }

}
