import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable {
   public static final int[] cheatKeys = {49, 51, 57, 55, 57, 55};
   public static int difficulty = 1;
   public static RecordStore recordStore;
   public static Image bufferImage;
   public static Image spriteImage;
   public static int counter;
   public static final short[] viewRects = {0, 0, 176, 208, 0, 0, 192, 224, 12, 190, 163, 199, 0, 168, 176, 196};
   public static boolean firstFrame = true;
   public static short[] frameData;
   public static byte[] imageData;
   public static byte[] levelData;
   public static short[] tileData;
   public static int framenumber = 0;
   public static byte[] stageData;
   public static boolean fp;
   public static short[] mapb;
   public static int markerIndex;
   /* enemy slots: position (<<5) and speed pairs, 6666 marks a free slot */
   public static short[] enemies;
   /* width and height of each box type */
   public static final byte[] boxSizes = {23, 23, 13, 23, 16, 17, 12, 35};
   public static final short[] boxFrames = {170, 169, 171};
   /* base spacing before each box type */
   public static final short[] boxSpacing = {88, 44, 44, 176};
   public static Vector nodes;
   public static int obstacleIndex;
   /* item positions and types, in pairs */
   public static int[] items;
   public static int iind;
   public static int actionTimer;
   public static int ej;
   public static int playerFrame;
   public static int playerX;
   public static int prevPlayerX;
   public static int prevPlayerY;
   public static int cam_ty;
   public static int st;
   public static boolean facingLeft;
   public static boolean onGround;
   public static int gameTimer;
   public static int state;
   public static int velocityX;
   public static int fallTimer;
   public static int collisionSide;
   public static int pushTargetX;
   public static int groundY;
   public static int scrollSpeed;
   public static int enemySpawnX;
   public static int dropTimer;
   public static int levelIndex;
   public static boolean spawnRight;
   public static int bricksHit;
   public static byte[] hitDamage;
   public static byte[][] byteTables;
   public static int loadStep;
   public static short[] pathData;
   public static byte[] saveData;
   public static Image backgroundImage;
   private static int camx;
   public static int max;

   public static final void updateObstacles() {
      if( state != 0x01 ) {
         /* not in game state; do nothing */
         return;
      }

      /* obstacle interaction */
      int num = nodes.size();
      int glidextMax = camx + playerX;
      // cam_ty is fixed point with 8 fraction bits; shifting gives the pixel y of the player's
      // feet.
      int camyBottom = cam_ty >> 8;
      collisionSide = 0;
      // 666 means no new first index was found; obstacleIndex then stays as it is.
      int newFirstBox = 666;
      for(int i = obstacleIndex; i >= 0; i--) {
         int boxCollision = checkObstacle( i, glidextMax, camyBottom );

         if( boxCollision == 2 ) {
            /* remove the obstacle. */
            nodes.removeElementAt( i );
            // Removal shifts later boxes down one place, so the index is lowered to keep pointing
            // at the same box.
            obstacleIndex -= 1; num -= 1;
         } else if( boxCollision == 1 ) {
            /* update first visible node index. */
            if( obstacleIndex > i + 1 ) {
               newFirstBox = i + 1;
            }

            if( i != obstacleIndex ) {
               break;
            }
         }

         if( i-1 < 0 ) {
            newFirstBox = 0;
         }
      }

      // i is not advanced after a removal because the next box has moved into slot i.
      for(int i = (obstacleIndex+1); i < num; ) {
         int boxCollision = checkObstacle( i, glidextMax, camyBottom );

         if( boxCollision == 2 ) {
            /* remove the obstacle; the next one moves into this index. */
            nodes.removeElementAt( i );
            num -= 1;
         } else {
            if( boxCollision == 1 ) {
               /* update first visible node index. */
               if( obstacleIndex < (i-1) ) {
                  newFirstBox = i - 1;
               }
               break;
            }
            i++;
         }

         if( i >= num ) {
            newFirstBox = i - 1;
         }
      }

      /* commit new index to first visible obstacle. */
      if( newFirstBox != 666 ) {
         obstacleIndex = newFirstBox;
      }

      /* nothing below and above the ground: start falling */
      if( collisionSide == 0 && cam_ty < ((groundY)<<8) && st != 12 && st != 2 ) {
         st = 12;
         onGround = false;
      }
      // These become the previous position for the next frame's edge-crossing tests in
      // checkObstacle.
      prevPlayerX = camx + playerX;
      prevPlayerY = cam_ty >> 8;
   }

   /**
    * Returns 1 when the box is outside the view (or is a blue brick waiting to drop), 2 when it
    * was struck from below and must be removed, and 3 otherwise. The scans in updateObstacles stop
    * at a 1.
    */
   public static final int checkObstacle( int i, int glidextMax, int camyBottom ) {
      // The player occupies world x from 6 left to 6 right of its centre.
      int boxMin = 6;
      int []box = (int[])nodes.elementAt( i );

      int bx = box[0];
      int bxMax = box[0] + box[3];
      int bType = box[2];

      /* special case: blue brick : do not interact directly with.
       * just wait for the right timing, and drop a brick if so. */
      if( bType == 3 && dropTimer == 0 ) {
         // The drop starts once the brick is within 18 pixels of either edge of the 176-wide view.
         if( bx - camx <= 194 && bxMax - camx >= -18 ) {
            int stage;
            if( framenumber == 2 ) {
               stage = 3;
            } else {
               stage = 4;
            }

            startStage( stage, bx - camx + 6 );
         }
         return 1;
      }

      /* box not in visible window; never collides. */
      if( bxMax < camx ) {
         return 1;
      } else if( bx > (camx + 176) ) {
         return 1;
      }

      int bby = box[1];
      int targetColXMin = glidextMax - boxMin;
      int targetColXMax = glidextMax + boxMin;
      // Returns 3, not 1, so scanning goes on past boxes that are on screen but beside the player.
      if( bx > targetColXMax  || bxMax < targetColXMin  ) {
         /* box does not overlap the player horizontally. */
         return 3;
      }

      if( bType != 1 && bType != 2 ) {
         // y grows downward: the feet are at or below the top now but were at or above it last
         // frame, so the top edge was crossed.
         if( camyBottom >= bby && prevPlayerY <= bby ) {
            /* is on top of the box. */
            collisionSide = 1;
         } else if( camyBottom > bby ) {
            /* from the sides. */
            if( targetColXMax >= bx && prevPlayerX + 6 < bx ) {
               collisionSide = 2;
            } else if( targetColXMin <= bxMax && prevPlayerX - 6 > bxMax ) {
               collisionSide = 3;
            }
         }
      } else {
         /* hit-type box: check if the player has hit it from below,
          * if so delete box. */
         int hbx = st != 5 && st != 12 ? 43 : 33;

         if( box[1] < (cam_ty>>8) && box[1] + box[4] > (cam_ty>>8) - hbx ) {
            bricksHit++;
            return 2;
         }
      }

      /* collision response */
      if( collisionSide > 0 && ( bType == 0 || bType == 3 ) ) {
         if( collisionSide == 1 ) {
            if( bType == 0 ) {
               if( playerFrame == -1 ) {
                  /* check for safety bounds and actual collisions */
                  int ti1 = bx - camx;
                  int ti2 = bxMax - camx;
                  // A normal neighbouring box that touches this edge means there is no drop-off,
                  // so no push is set.
                  if( facingLeft && playerX <= ti1 + 12 && !isDefaultBox(i-1,bx,true) ) {
                     collisionSide = 5;
                     pushTargetX = ti1 - 1;
                  } else if( !facingLeft && playerX >= ti2 - 12 && !isDefaultBox(i+1,bxMax,false) ) {
                     collisionSide = 5;
                     pushTargetX = ti2 + 1;
                  }
               } else {
                  /* land on the box */
                  cam_ty = bby << 8;
                  if( st == 12 ) {
                     fallTimer = 0;
                     st = 0;
                  }
               }
            } else if( velocityX > 0 ) {
               // Both branches grow the speed's magnitude by a quarter: 200 becomes 250, -200
               // becomes -250.
               velocityX += velocityX >> 2;
            } else {
               velocityX -= velocityX >> 2;
            }
         /* collision response on the left side of the box */
         } else if( collisionSide == 2 ) {
            setAction( 666 );
            // One pixel beyond half the player's width, so the next frame starts without overlap.
            playerX = bx - camx - 6 - 1;
            if( velocityX > 106 ) {
               play( 6, true );
               if( bType == 3 ) {
                  hurt( hitDamage[levelIndex] );
               } else {
                  // Damage scales with speed: 160 >> 5 gives 5.
                  hurt( velocityX >> 5 );
               }

               velocityX = 0;
               if( bType == 3 ) {
                  // Same 23-pixel offset that spawnEnemy uses around enemySpawnX.
                  pushTargetX = enemySpawnX - 23;
               }
            } else {
               /* bounce back */
               velocityX = -velocityX >> 2;
            }
         /* collision response on the right side of the box */
         } else if( collisionSide == 3 ) {
            setAction( 666 );
            playerX = bxMax - camx + 6 + 1;
            if( velocityX < -106 ) {
               play( 6, true );
               if( bType == 3 ) {
                  hurt( hitDamage[levelIndex] );
               } else {
                  hurt( -velocityX >> 5 );
               }

               velocityX = 0;
               if( bType == 3 ) {
                  pushTargetX = enemySpawnX + 23;
               }
            } else {
               /* bounce back */
               velocityX = -velocityX >> 2;
            }
         }
      }

      return 3;
   }

   /**
    * bxMax is the edge of the current box: the left edge when isLeft, the right edge otherwise.
    * Out-of-range indexes count as no neighbour.
    */
   public static final boolean isDefaultBox( int i, int bxMax, boolean isLeft ) {
      int []box;

      if( i < 0 || i >= nodes.size() ) {
         return false;
      }

      box = (int[])nodes.elementAt( i );
      if( box[2] != 0 ) {
         /* only normal boxes count. */
         return false;
      }

      if( isLeft ) {
         if( (box[0] + box[3]) >= bxMax ) {
            return true;
         }
      } else if( box[0] <= bxMax ) {
         return true;
      }
      return false;
   }

   public static final void paintObstacles( Graphics g ) {
      if( state != 0x01 ) {
         /* not in game state; do nothing */
         return;
      }

      /* go backwards from the first visible box */
      for( int i = obstacleIndex; i >= 0; i-- ) {
         if( paintObstacle(g,(int[])nodes.elementAt(i) ) == false ) {
            // The first visible box may itself be off screen without ending the backward scan.
            if( i == obstacleIndex ) {
               continue;
            }
            break;
         }
      }
      /* go on right */
      for( int i = obstacleIndex + 1; i < nodes.size(); i++ ) {
         if( paintObstacle(g,(int[])nodes.elementAt(i) ) == false ) {
            break;
         }
      }
   }
   
   public static final boolean paintObstacle(Graphics g, int []box) {
      /* offscreen left - break loop */
      if( box[0] + box[3] < camx ) {
         return false;
      /* offscreen right - break loop */
      } else if( box[0] > (camx + 176) ) {
         return false;
      } else if( box[2] >= 3 ) {/* do not paint invisible boxes. */
         /* to next box */
         return true;
      }

      drawFrame( g, boxFrames[box[2]], box[0] - camx, box[1], 0, 0 );
      return true;
   }

   public static final void paintItems( Graphics g ) {
      /* go backwards */
      for( int i = iind; i >=0; i -=2 ) {
         if( paintItem(g, i) == false ) {
            if( i == iind ){
               /* still in scope */
               continue;
            }
            break;
         }
      }
      /* go on right */
      for( int i = iind + 2; i < items.length; i += 2 ) {
         if( paintItem(g, i) == false ) {
            break;
         }
      }
   }

   public static final boolean paintItem( Graphics g, int i ) {
      int ix = items[i];
      /* item is offscreen. */
      if( ix > camx + 176 ) {
         return false;
      }

      int id = items[i+1];
      int iw = itemWidth( id );

      // An unknown id has width 0 and ends the scan like an off-screen item.
      if( iw <= 0 || ix + iw < camx ) {
         return false;
      }

      int tilenum = 0;
      if( id == 1 ) {
         tilenum = 108;
      } else if( id == 2 ) {
         tilenum = 107;
      } else if( id == 3 ) {
         tilenum = 109;
      }

      drawIcon( g, tilenum, ix - camx, 207, 0 );
      return true;
   }

   public static final void updateItems() {
      if( framenumber < 2 || framenumber > 4 ) {
         return;
      }

      int i = iind, m = 666;
      while( i >= 0 ) {
         if( !isItemVisible( i ) ) {
            if( iind > i + 2 ) {
               m = i + 2;
            }
            if( i != iind ) {
               break;
            } 
         }

         i -= 2;
         if( i < 0 ) {
            m = 0;
         }
      }

      int maxi = items.length-1;
      // j stays below the last index so items[j+1] exists; items holds x and id pairs.
      for( int j = iind + 2; j < maxi; ) {
         if( isItemVisible( j ) ) {
            j += 2;
            if( j > maxi ) {
               m = j - 2;
            }
            continue;
         }
         if( iind < j - 2 ) {
            m = j - 2;
         }
         break;
      }

      if( m != 666 ) {
         iind = m;
      }
   }

   public static final boolean isItemVisible( int i ) {
      int ix = items[i];
      if( ix > camx + 176 ) {
         return false;
      }

      int end = ix + itemWidth( items[i+1] );
      // end equal to ix means width 0, so an unknown id is never visible.
      if( end != ix && end >= camx ) {
         return true;
      }
      return false;
   }

   public static final int itemWidth( int id ) {
      int iw;
      if( id == 1 ) {
         iw = 17;
      } else if( id == 3 ) {
         iw = 70;
      } else if( id == 2 ) {
         iw = 60;
      } else {
         iw = 0;
      }

      return iw;
   }

   public static final void buildObstacles() {
      nodes = new Vector();
      int num = 0, pType = -1, pWidth = 88;
      for(int i = 0; i < 6; i++) {/* 6 patterns */
         byte [] rowdata = makeRowPattern();
         for(int j = 0; j < rowdata.length; j++) {
            /* x, y, box type, w, h */
            int []newbox = new int[5];
            int xtra = -1, mvBack = 0;
            newbox[2] = rowdata[j];
            // boxSizes holds width and height per type: type 3 gives 12 by 35.
            newbox[3] = boxSizes[newbox[2]<<1];
            newbox[4] = boxSizes[(newbox[2]<<1) + 1 ];
            // Bottom rests on the ground; mvBack later raises it.
            newbox[1] = groundY - newbox[4];

            if( newbox[2] != 1 && newbox[2] != 2 ) {
               if( newbox[2] == 3 ) {
                  /* place the blue brick directly after a normal box sometimes,
                   * else space things a bit more. */
                  if( pType == 0 && difficulty == 2 && randomInt(0,2) == 1 ) {
                     xtra = 0;
                  } else {
                     newbox[0] -= 6;
                  }
               } else if( newbox[2] == 0 && pType == 0 && randomInt(0,3) == 1 ) {
                  xtra = 0;
               }
            } else {
               /* hit-type boxes, sometimes raised above the previous box */
               int r = randomInt( 0, 4 );
               if( r <= 2 && (pType == 0 || pType == 3) ) {
                  if( r <= 1 && pType == 0 ) {
                     // Example: width 13 at difficulty 1 gives randomInt(13, 21).
                     xtra = randomInt( newbox[3],
                        newbox[3]*(difficulty+1)-5 );
                     mvBack = 88;
                  } else {
                     xtra = 0;
                  }
               } else if( r <= 3 ) {
                  mvBack = 48;
                  xtra = -1;
               }
               num ++;
            }

            if( xtra == -1 ) {
               int spacing = boxSpacing[newbox[2]];
               // For type 0: 88 plus randomInt(0, 44).
               xtra = spacing + randomInt( 0, spacing >> 1 );
            }
            // newbox[0] is 0 or -6 here; pWidth is the previous box's right edge, so xtra is the
            // gap, and 0 makes boxes touch.
            newbox[0] += pWidth + xtra;
            pWidth = newbox[3] + newbox[0];
            newbox[1] -= mvBack;
            pType = newbox[2];
            nodes.addElement(newbox);

            /* in mode 2 only load a limited number of hit boxes. */
            if( framenumber == 2 && num >= 18 ) {
               // 352 is two screen widths past the last box; buildItems places items up to this x.
               max = pWidth + 352;
               return;
            }
         }
      }

      max = pWidth + 352;
   }

   public static final byte []makeRowPattern() {
      byte []patterns = new byte[9];
      byte []boxes = new byte[10];

      int j = 0;
      int normal = 0;
      for(int i = 0; i < 6; i++) {
         patterns[j++] = (byte)normal;
      }
      byte hitType = (byte)(framenumber == 2 ? 1 : 2);
      for(int i = 0; i < 3; i++) {
         patterns[j++] = hitType;
      }

      /* one blue brick per row. */
      boxes[randomInt( 3, 8 )] = 3;
      for( int i = 0; i < boxes.length; i++ ) {
         if( boxes[i] != 3 ) {
            /* pick the box types without replacement; 66 marks a used entry */
            int ri;
            do {
               ri = randomInt( 0, patterns.length-1 );
            } while( patterns[ri] == 66 );
            boxes[i] = patterns[ri];
            patterns[ri] = 66;
         }
      }

      return boxes;
   }

   public static final void buildItems() {
      if( framenumber < 2 || framenumber > 4 ) {
         return;
      }

      // Room for 75 position and id pairs.
      int vNode[] = new int[150];
      int vNcur = 0;
      int offset = 0;
      while( offset < max ) {
         int nextId[] = makeItemRow();
         int lid = 0;
         int odd = randomInt( 176, 704 );
         // makeItemRow always returns ten entries, so the full distance is added.
         offset += nextId.length == 1 ? odd >> 1 : odd;

         for(int j = 0; j < nextId.length; j++) {
            if( nextId[j] == 1 ) {
               int mid = 0;
               if( lid == 1 ) {
                  mid = 83;
               } else if( lid == 2 ) {
                  mid = 62;
               }
               vNode[vNcur++] = offset + mid;
            } else if( nextId[j] == 2 ) {
               vNode[vNcur++] = offset + 21;
            } else {
               if( nextId[j] != 3 ) {
                  // Unused row entries are 0 and end the row.
                  break;
               }
               vNode[vNcur++] = offset + 100;
            }

            vNode[vNcur++] = nextId[j];

            // Each item is placed relative to the previous one: ids 1, 2, 1 at offset, offset+21,
            // offset+21+62.
            offset = vNode[vNcur-2];
            lid = vNode[vNcur-1];
         }
      }

      /* create an array of the exact size we need and move
       * all values to this built array. */
      items = new int[vNcur];
      System.arraycopy(vNode,0,items,0,vNcur);
   }

   public static final int []makeItemRow() {
      int []row = new int[10];

      // ej keeps two rows of id 3 from following each other.
      if( ej != 1 && randomInt( 0, 3 ) == 2 ) {
         row[0] = 3;
         ej = 1;
      } else {
         int idx = 0;
         int pn = 0;
         // Five id-1 items with at most one id 2 after one of the first four; at most six entries
         // fit in ten.
         for(int i = 0; i < 4; i++ ) {
            row[idx++] = 1;
            if( pn == 0 && randomInt( 0, 3 ) == 3 ) {
               row[idx++] = 2;
               pn = 1;
            }
         }
         row[idx++] = 1;
         ej = 2;
      }

      return row;
   }

   public static final void updateEnemies() {
      if( state != 0x01 ) {
         return;
      }

      for(int i = 0; i < 6; i+=2) {
         if( enemies[i] == 6666 ) {
            continue;
         }

         if( enemies[i+1] < 0 ) {
            /* exited screen on left */
            if( enemies[i] < 0 ) {
               enemies[i] = 6666;
               continue;
            }
            enemies[i] -= scrollSpeed << 5;
         } else {
            // 5600 is 175 << 5, the last pixel column of the 176-wide screen.
            if( enemies[i] > 5600 ) {
               enemies[i] = 6666;
               continue;
            }
            enemies[i] -= scrollSpeed << 5;
         }
         // Positions and speeds carry 5 fraction bits: a speed of 288 moves 9 pixels per frame,
         // and the world scroll is subtracted in the same scale.
         enemies[i] += enemies[i+1];

         int mx = enemies[i]>>5;
         int glidex = playerX;
         // Frames for facing right are offset by 4, mapping both directions onto the 30..33
         // checks.
         int frame = !facingLeft ? playerFrame - 4 : playerFrame;

         /* player height depends on its state and animation */
         int playerHeight;
         if( st == 5 ) {
            playerHeight = 33;
         } else if( st == 12 ) {
            playerHeight = 35;
         } else if( playerFrame == -1 ) {
            playerHeight = 9;
         } else if( frame >= 30 && frame <= 33 ) {
            if( frame == 30 ) {
               playerHeight = 40;
               glidex -= 6;
            } else if( frame == 31 ) {
               playerHeight = 38;
               glidex -= 12;
            } else {
               playerHeight = 18;
            }
         } else {
            playerHeight = 43;
         }

         int enemyY = groundY - 39;
         // The enemy is 9 pixels wide against the player's 12-pixel span.
         if( mx + 9 >= glidex - 6 && mx <= glidex + 6 ) {
            int playerBottom = cam_ty >> 8;
            if( enemyY + 3 >= playerBottom - playerHeight && enemyY <= playerBottom ) {
               enemies[i] = 6666;
               if( enemies[i+1] < 0 ) {
                  facingLeft = true;
               } else {
                  facingLeft = false;
               }
               play( -1, true );
               hurt( hitDamage[levelIndex] );
            }
         }
      }
   }

   public static final void paintEnemies2( Graphics g ) {
      if( state != 0x01 ) {
         return;
      }

      for(int i = 0; i < 6; i+=2) {
         if( enemies[i] == 6666 ) {
            continue;
         }

         if( enemies[i] < 0 ) {
            drawFrame( g, 183, enemies[i]>>5, groundY - 39, 0, 0 );
         } else {
            drawFrame( g, 182, (enemies[i]>>5)-1, groundY - 39, 0, 0 );
         }
      }
   }

   public static final void spawnEnemy() {
      // With all three slots in use nothing is spawned.
      for(int i = 0; i < 6; i+=2 ) {
         if( enemies[i] != 6666 ) {
            continue;
         }

         if( !spawnRight ) {
            enemies[i] = (short)(enemySpawnX-23);
            enemies[i+1] = -288;
         } else {
            enemies[i] = (short)(enemySpawnX+23);
            enemies[i+1] = 288;
         }
         // The shift narrows back to short, so enemySpawnX plus or minus 23 must lie within
         // -1024..1023; for example 100 becomes 3200.
         enemies[i] <<= 5; /* to high precision. */
         break;
      }
   }

   public static final void paintMarkers( Graphics g, int heightNumber,
      int offsetLeft) {

      if( framenumber == 6 ) {
         fp = true;

         if( !facingLeft ) {
            // mapb holds mark and row pairs in ascending mark order; only marks equal to
            // heightNumber or one above are drawn, and markerIndex remembers the current one for
            // the next call.
            for( int i = markerIndex; i >= 0; i -= 2 ) {
               short mark = mapb[i];
               if( mark < heightNumber ) {
                  break;
               }
               if( mark <= heightNumber + 1 ) {
                  if( mark == heightNumber ) {
                     markerIndex = i;
                  }

                  // Rows are 16 pixels apart.
                  paintMarker(g,offsetLeft,mapb[i+1]*16,mark,heightNumber);
               }
            }
         } else {
            for( int i = markerIndex; i < mapb.length; i += 2 ) {
               short mark = mapb[i];
               if( mark >= heightNumber ) {
                  if( mark > heightNumber+1 ) {
                     break;
                  }
                  if( mark == heightNumber ) {
                     markerIndex = i;
                  }

                  paintMarker(g,offsetLeft,mapb[i+1]*16,mark,heightNumber);
               }
            }
         }

         int tlog = heightNumber%18;
         if( tlog == 4 || tlog == 5 ) {
            drawTile( g, 178, offsetLeft, 188, 0, 4 );
         }

         fp = false;
      }
   }
   
   public static final boolean paintMarker( Graphics g, int offsetLeft, int offsetTop, int holeNumber, int heightNumber ) {
      final int sizex = 16;
      final int sizey = 12;
      final int dy = sizey/2;
      if( holeNumber == heightNumber ) {
         // The 16 by 12 clip is centred vertically on offsetTop.
         g.setClip( offsetLeft, offsetTop-dy, sizex, sizey );
         drawTile( g, 179, offsetLeft-11, offsetTop-dy, -1, 4 );
         drawTile( g, 180, offsetLeft+2, offsetTop+3, 0, 4 );
         return true;
      }
      if( holeNumber == heightNumber+1 ) {
         g.setClip( offsetLeft, offsetTop-dy, sizex, sizey );
         drawTile( g, 179, offsetLeft+sizex-11, offsetTop-dy, -1, 4 );
         drawTile( g, 181, offsetLeft+sizex-10, offsetTop-11, 0, 4 );
         return true;
      }
      return false;
   }

}
