import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable {

    public static final int[] stepTable = {49, 51,
        57, 55, 57, 55
    };
    public static long lastFrame;
    public static int difficulty = 1;
    public static RecordStore recordStore;
    public static int frameCounter2 = 0;
    public static Image arrowImage;
    public static int frameCounter;
    public static boolean soundOn = true;
    public static short[] frameXs = {10118, 614, 934, 3846, 6982, 1286, 294, 998, 1190, 0};
    public static final short[] bonusTable = {0, 0, 176, 208, 0, 0, 192, 224,
        12, 190, 163, 199, 0, 168, 176, 196
    };
    public static boolean needsRedraw2 = true;
    public static boolean needsRedraw = true;
    public static boolean dirty;
    public static byte[] buffer10;
    private static final int[] flagValues = {31, 1, 0};
    public static short[] enemyXs;
    public static byte[] buffer11;
    public static DirectGraphics directGraphics;
    public static byte[] stateBytes = new byte[3];
    public static byte[] gfxData;
    public static byte[] data;
    public static int frameParity = 0;
    public static int gameState;
    public static int pauseTicks;
    public static byte[] bulletType;
    public static boolean keepAlive;
    public static int playerX;
    public static int playerY;
    public static int dpadDirection;
    public static boolean isDragging;
    public static short tileRemap;
    public static byte flagByte;
    public static int[] stepInfo;
    public static int flagX;
    public static int flagCount;
    public static int[] hitCount;
    public static long lastTapTime;
    public static int comboCount;
    public static int gravity;
    public static int roundCounter;
    public static int animFrame;
    public static int spawnCount;
    public static int cameraBase;
    public static long attackStart;
    public static boolean attackDone;
    public static int health;
    public static int actionState;
    public static boolean facingRight;
    public static boolean isHelpShown;
    public static int cursorX;
    public static int tileX;
    public static boolean isSelectionChanged;
    public static boolean pendingHit;
    public static int active;
    public static int lives;
    public static int tileY;
    public static int baseY;
    public static int groundY;
    public static int hitStreak;
    public static int enemyPhase;
    public static int enemyTimer;
    public static int enemyState;
    public static int endAnim;
    public static int enemyX;
    public static long lastSpawnTime;
    public static boolean alternate;
    public static int enemyKind;
    public static int stepIndex;
    public static int subStep;
    public static int hitCount3;
    public static boolean ended;
    public static boolean pauseFlag;
    public static int retryCount;
    public static int ammo;
    public static int idleCount;
    public static boolean facingLeft;
    public static int actionState2;
    public static int bonusLevel;
    public static int pageStart;
    public static int tilesetIndex;
    public static short[] tileIds;
    public static byte[] damageTable;
    public static Image bufferImage;
    public static Graphics bufferGraphics;
    public static Image barImage;
    public static int bgColor;
    public static int bonusTimer;
    public static long playTime;
    public static boolean isMovingLeft;
    public static int bulletCount;
    public static int enemyCount;
    public static int itemCount;
    public static int boxX;
    public static int boxY;
    public static int selectedOffset;
    public static int attempts;
    public static int borderColor;
    public static int shadowColor;
    public static boolean boxVisible;
    public static boolean showFrame;
    public static int boxRadius;
    public static byte[][] levelData;
    private static int cameraX;
    public static int maxScroll;


    public static final void updateAnimation() {
        int duration;
        if (retryCount == 3) {
            if (!facingLeft) {
                endAnim = 82;
            } else {
                endAnim = 87;
            }
            if (actionState2 == 2) {
                duration = 3;
            } else {
                duration = 6;
            }
        } else {
            if (!facingLeft) {
                endAnim = 74;
            } else {
                endAnim = 78;
            }
            if (actionState2 == 2) {
                duration = 1;
            } else {
                duration = 8;
            }
        }
        subStep++;
        // enemyTimer advances every 3 calls, or every 2 for kind 4, so durations count these steps
        // rather than frames.
        if (subStep >= 3 || (retryCount == 4 && subStep >= 2)) {
            subStep = 0;
            enemyTimer++;
        }

        if (enemyTimer < duration && actionState2 > 0) {
            if (retryCount == 3) {
                if (subStep == 0) {
                    // The hit is tested once, on the first substep of timer step 1 for kind 3 and
                    // of step 0 otherwise. A landed hit pushes baseY 23 px away from the enemy.
                    if (enemyTimer == 1) {
                        int r = getTapResult();
                        if (r > 0) {
                            actionState2 = 2;

                            if (r == 1) {
                                facingRight = !facingLeft;
                                playSound(6, true);
                                takeDamage(damageTable[retryCount]);

                                if (spawnCount < enemyX) {
                                    baseY = enemyX - 23;
                                } else {
                                    baseY = enemyX + 23;
                                }
                            }
                        }
                    } else if (enemyTimer == 3) {
                        spawnEnemy();
                        playSound(5, false);
                    }
                }

                if (actionState2 == 1 && enemyTimer == duration - 2) {
                    endAnim++;
                } else if (enemyTimer < duration - 1) {
                    endAnim += enemyTimer;
                }
            } else {
                if (subStep == 0) {
                    if (enemyTimer == 0) {
                        int r = getTapResult();
                        if (r > 0) {
                            actionState2 = 2;

                            if (r == 1) {
                                facingRight = !facingLeft;
                                playSound(6, true);
                                takeDamage(damageTable[retryCount]);

                                if (spawnCount < enemyX) {
                                    baseY = enemyX - 23;
                                } else {
                                    baseY = enemyX + 23;
                                }
                            }
                        }
                    } else if ((enemyTimer & 1) == 0) {
                        spawnEnemy();
                        playSound(5, false);
                    }
                }

                if (enemyTimer > 0 && (enemyTimer & 1) == 0) {
                    endAnim += 2;
                } else if (enemyTimer != 0) {
                    endAnim++;
                }
            }
        }

        if (enemyTimer >= duration || actionState2 == 0) {
            actionState2 = 0;
            int hedef;

            // Recovery length: 1 step after a landed hit, otherwise 10 + 2*duration, for example
            // 26 when duration is 8.
            hedef = getTapResult();
            if (hedef == 1) {
                hedef = 1;
            } else {
                hedef = 10 + (duration << 1);
            }

            // The ±6 dead zone keeps the enemy from flipping direction every frame when the two x
            // values are nearly equal.
            if (!facingLeft && (enemyX - spawnCount) < -6) {
                facingLeft = true;
                if (retryCount == 3) {
                    endAnim = 87;
                } else {
                    endAnim = 78;
                }
            } else if (facingLeft && (enemyX - spawnCount) > 6) {
                facingLeft = false;
                if (retryCount == 3) {
                    endAnim = 82;
                } else {
                    endAnim = 74;
                }
            }
            endAnim--;
            if (enemyTimer > hedef) {
                enemyTimer = 0;
                // -1 so the increment at the top of the next call yields substep 0.
                subStep = -1;
                actionState2 = 1;
            }
        }
    }

    // 0: out of reach, 1: hit lands, 2: in reach but blocked
    public static final int getTapResult() {
        int range = enemyX - spawnCount;
        // Reach is 1..22 px on the side the enemy faces, so 0 or the opposite side never counts.
        // cameraBase carries 8 fraction bits, hence the >> 8 before comparing with the ground
        // height.
        if ((((!facingLeft && range > 0 && range < 23))
                || (facingLeft && range < 0 && range > -23))
                && ((cameraBase >> 8) > (groundY - 39))) {

            if (actionState != 2 && animFrame >= 0) {
                return 1;
            } else {
                return 2;
            }
        } else {
            return 0;
        }
    }

    public static final void stepPlayer(boolean x) {
        int xEnd;

        int yEnd;
        int frameNo;
        int animNo;
        // Kind 1 swings over 4 timer steps and others over 2. yEnd is the substeps per step: 5 at
        // difficulty 0 or 1, 4 above.
        if (retryCount == 1) {
            if (difficulty <= 1) {
                yEnd = 5;
            } else {
                yEnd = 4;
            }
            xEnd = 4;

            if (enemyTimer == xEnd - 1) {
                animNo = 1;
                frameNo = enemyPhase;
            } else {
                if (!x && enemyTimer == 1) {
                    frameNo = 3;
                } else {
                    frameNo = enemyTimer;
                }
                animNo = 3;
                if (enemyTimer == 2 && subStep == 0) {
                    // Kind 1 connects at 26 px or less.
                    if ((enemyX - spawnCount) <= 26) {
                        if (actionState != 14) {
                            isSelectionChanged = true;
                            hitStreak = 9;
                        } else {
                            takeHit();
                        }
                        playSound(6, true);
                    }
                }
            }
        } else {
            if (difficulty <= 1) {
                yEnd = 5;
            } else {
                yEnd = 4;
            }
            if (enemyTimer == 0) {
                animNo = 3;
                if (x) {
                    frameNo = 0;
                } else {
                    frameNo = 1;
                }
            } else {
                animNo = 1;
                frameNo = enemyPhase;
            }
            xEnd = 2;

            if (pendingHit && enemyTimer == 0 && subStep == 0) {
                takeHit();
            }
        }

        setSpriteFrame(animNo, frameNo);
        subStep++;
        // On the first substep of the swing, a streak limit or a lethal hit jumps straight to the
        // end. subStep = yEnd forces one more timer increment past xEnd, which ends the swing this
        // call.
        if (enemyTimer == xEnd - 2 && subStep == 1 && isSelectionChanged) {
            if (hitStreak >= (difficulty >> 1) + 1 || health <= getDamage()) {
                subStep = yEnd;
                enemyTimer = xEnd;
            }
        }
        if (subStep >= yEnd) {
            subStep = 0;
            enemyTimer++;

            if (enemyTimer >= xEnd) {
                // alternate = !x means a swing with x true leads checkSpawn to pick enemyState 4
                // next, and with x false state 5.
                alternate = !x;
                enemyState = 0;

                if (isSelectionChanged) {
                    takeHit();
                }
            }
        }
    }

    public static final void takeHit() {
        if (gameState == 5 || gameState == 4) {
            return;
        }
        if (pendingHit) {
            int amount = difficulty + 1;
            if (retryCount == 1) {
                // For kind 1 the cost becomes 2n-1, for example 2 becomes 3 at difficulty 1.
                amount = (amount << 1) - 1;
            }

            health -= amount;
            hitCount3++;
            pendingHit = false;
        } else {
            hitStreak++;
            hitCount3 += 2;
            // Backdating attackStart by 150 ms per level below 2 makes the next attack come sooner
            // on easier settings.
            attackStart = System.currentTimeMillis() - 150 * (2 - difficulty);
            health -= getDamage();
            isSelectionChanged = false;
        }

        if (health <= 0) {
            ended = false;
            pauseFlag = false;
            // takeDamage(0) costs no health but forces actionState 2.
            takeDamage(0);
        } else if (hitStreak >= (difficulty >> 1) + 2) {
            takeDamage(0);
        }
    }

    public static final int getDamage() {
        return damageTable[retryCount]
                + (damageTable[retryCount] >> (2 - difficulty));
    }

    public static final void takeDamage(int nadamage) {
        if (gameState != 5 && gameState != 4) {
            // Damage is scaled by difficulty through the shift: 0 adds a quarter, 1 adds half, 2
            // doubles it. For example 20 at difficulty 1 costs 30. The shift count only makes
            // sense for difficulty 0..2.
            System.out.println(nadamage + (nadamage >> (2 - difficulty)));
            health -= nadamage + (nadamage >> (2 - difficulty));
            if (health < 0) {
                health = 0;
            }
        }

        // Entering state 2 happens once: baseY, cursorX and comboCount are not touched again by
        // repeated calls. This part also runs when gameState is 4 or 5.
        if (actionState != 2) {
            baseY = spawnCount;
            actionState = 2;
            cursorX = -1;
            comboCount = 0;
        }
    }

    public static final void finishPhase(boolean killed) {
        int amount;
        if (killed) {
            amount = 100;
        } else {
            if (pauseFlag) {
                amount = 5;
                pauseFlag = false;
            } else {
                idleCount++;
                if (enemyState == 5 || enemyState == 4) {
                    enemyTimer = 0;
                }
                amount = randomRange(15, 25);
                ended = false;
                // Pulls the spawn clock back 200 ms per difficulty level so the next attack comes
                // sooner.
                lastSpawnTime = System.currentTimeMillis() - 200 * difficulty;
            }
        }
        isSelectionChanged = false;
        pendingHit = false;
        // stepIndex starts at 100 in startStage, so a kill always empties it. Otherwise the enemy
        // loses 5 or a random 15..25 per call.
        stepIndex -= amount;
        if (stepIndex <= 0) {
            stepIndex = 0;
            // Records the camera x where this enemy ended; updateState2 measures the gap to the
            // next stage from here.
            ammo = cameraX;

            resetRound();
        } else if (idleCount >= 3) {
            resetRound();
        }
    }

    public static final void resetRound() {
        idleCount = 0;
        enemyKind = 5;
        // -1 so the next increment brings it to 0.
        subStep = -1;
        enemyPhase = 0;
    }

    public static final void moveEnemy(boolean x) {
        int st;
        int frNo;
        if (enemyKind == 1) {
            st = 2;
            frNo = 1;
        } else {
            st = 3;
            frNo = 0;
        }

        int enEnd;
        if (x) {
            enemyX -= st;
            enEnd = 2;
        } else {
            enemyX += st;
            enEnd = 6;
        }

        subStep++;
        if (subStep >= 2) {
            subStep = 0;
            enemyTimer++;

            // enemyPhase cycles 0..3, forward when moving left and backward when moving right.
            if (x) {
                enemyPhase++;
                if (enemyPhase >= 4) {
                    enemyPhase = 0;
                }
            } else {
                enemyPhase--;
                if (enemyPhase < 0) {
                    enemyPhase = 3;
                }
            }

            // The approach stops after 2 timer steps leftward or 6 rightward, on reaching 26 px
            // (kind 1) or 19 px, or at x 164.
            if (enemyTimer >= enEnd
                    || (retryCount == 1 && (enemyX - spawnCount) <= 26)
                    || (enemyX - spawnCount) <= 19
                    || enemyX >= 164) {
                idleCount = 0;
                hitCount3 = 0;
                enemyState = 1;
            }
        }

        setSpriteFrame(frNo, enemyPhase);
    }

    public static final void paintEnemy(Graphics g) {
        if (active == 1 && stepIndex <= 0) {
            return;
        }

        if (endAnim == -1) {
            setSpriteFrame(7, 0);
            paintFrame(g, endAnim, enemyX, groundY, 0);
            endAnim = -1;
            return;
        }
        if (endAnim <= 0) {
            return;
        }

        if (!facingLeft) {
            paintFrame(g, endAnim, enemyX, groundY, 0);
        } else {
            paintFrame(g, endAnim, enemyX, groundY, 0);
        }
    }

    public static final void checkSpawn() {
        long tPassed = System.currentTimeMillis() - lastSpawnTime;
        // The random branch is skipped for kind 1, while ended is set and while actionState is 14.
        if (actionState != 14 && !ended && retryCount != 1
                && randomRange(0, 9 - (difficulty << 1)) == 3) {
            enemyState = 7;
            subStep = 0;
        } else if ((hitCount3 < 6
                && ((retryCount != 1 && tPassed >= 800)
                || (retryCount == 1 && tPassed >= 1600)))) {
            if (health > 0) {
                // Setting the clock into the future adds difficulty*100 ms to the next wait.
                lastSpawnTime = System.currentTimeMillis() + difficulty * 100;
                if (!alternate) {
                    enemyState = 4;
                } else {
                    enemyState = 5;
                }
                if (retryCount != 1) {
                    if (actionState != 14) {
                        isSelectionChanged = true;
                    } else {
                        pendingHit = true;
                    }
                    playSound(6, true);
                }
                enemyTimer = 0;
                subStep = 0;
            }
        } else if ((hitCount3 >= 6 || randomRange(1, 5) == 3)
                && enemyX <= 152) {
            enemyState = 2;
        }
    }

    public static final void resetGame2() {
        hitStreak = 0;
        comboCount = 0;
        gravity = 0;
        roundCounter = 0;
        attackDone = false;
        actionState = 0;
        isSelectionChanged = false;
        pendingHit = false;
        spawnCount = 20;
        // Same actionState 10 that updateState2 sets when a stage starts in gameState 1.
        if (gameState == 1) {
            actionState = 10;
        } else {
            actionState = 0;
        }
        facingRight = true;
        isHelpShown = false;
        cursorX = 0;
        health = 100;

        updatePlayer();
    }

    public static final void startStage(int x, int start) {
        facingLeft = false;

        idleCount = 0;
        enemyPhase = 0;
        enemyTimer = 0;
        enemyState = 0;
        stepIndex = 100;
        subStep = 0;
        if (x == 0) {
            // tileIds holds pairs: the even entry is the scroll distance before the stage starts,
            // the odd entry the enemy kind. pageStart moves to the next pair.
            retryCount = tileIds[(pageStart << 1) + 1];
            pageStart++;
            // Starts 6 px past the 176 px view width used in updateState2.
            enemyX = 182;
        } else {
            retryCount = x;
            enemyX = start;
        }
        if (retryCount == 3) {
            endAnim = 81;
            // At difficulty 1 this is 19 for kind 3 and 22 for kind 4.
            enemyTimer = 20 - (2 - difficulty);
        } else if (retryCount == 4) {
            endAnim = 73;
            enemyTimer = 23 - (2 - difficulty);
        } else {
            setSpriteFrame(0, 0);
        }
    }

    public static final void drawSprite(Graphics g, byte[] sprite, int y) {
        if (sprite.length > 0) {
            // Centred at half the width. releaseImages2 resets the width to 132, so that centre is
            // 66.
            drawSpriteClipped(g, sprite, 0, sprite.length,
                    bulletCount >> 1, y, 1, 0);
        }
    }

    public static final void releaseImages2() {
        bulletCount = 132;
        bufferImage = null;
        bufferGraphics = null;
        barImage = null;
    }

    public static final void paintList() {

        if (needsRedraw) {
            bufferGraphics.setClip(0, 0, bulletCount, enemyCount);
            bufferGraphics.setColor(attempts);
            bufferGraphics.fillRect(0, 0, bulletCount, enemyCount);
            int end = Math.min(levelData.length, bgColor + itemCount);
            int y;
            if (bonusTimer > 0) {
                y = 0;
            } else {
                // With no scrolling, short lists are centred vertically. For example itemCount 6
                // with 3 rows gives a 9 px top offset.
                y = (((itemCount - levelData.length) >> 1) * 9);
            }
            for (int i = bgColor; i < end; i++) {
                drawSprite(bufferGraphics, levelData[i], y);
                y += 9;
            }

        } else if (dirty) {
            // Only the row that scrolled into view is redrawn, into the ring slot the departed row
            // used. Scrolling down, slot (bgColor-1) % itemCount receives
            // levelData[bgColor-1+itemCount], the new bottom row. Scrolling up, slot bgColor %
            // itemCount receives levelData[bgColor].
            int row;
            int index;
            if (dpadDirection == 1) {
                row = bgColor - 1;
                index = itemCount + row;
            } else {
                row = bgColor;
                index = row;
            }
            int y = row % itemCount * 9;
            bufferGraphics.setColor(attempts);
            bufferGraphics.setClip(0, y, bulletCount, 9);
            bufferGraphics.fillRect(0, y, bulletCount, 9);
            drawSprite(bufferGraphics, levelData[index], y);
        }
    }

    public static final void paintScrollbar(Graphics g) {
        if (needsRedraw) {
            drawHeader(g);
            g.setColor(attempts);
            if (boxVisible || bonusTimer > 0) {
                if (boxRadius > 0) {
                    g.fillRoundRect(boxX - 6, boxY - 5, bulletCount + 20,
                            enemyCount + 10, boxRadius,
                            boxRadius);
                    g.setColor(borderColor);
                    g.drawRoundRect(boxX - 6, boxY - 5, bulletCount + 20,
                            enemyCount + 10, boxRadius, boxRadius);
                }
                g.setColor(borderColor);
                g.drawRect(boxX + bulletCount, boxY - 1,
                        8, enemyCount + 1);
            } else {

                if (boxRadius > 0) {
                    g.fillRoundRect(boxX - 6, boxY - 5, bulletCount + 12,
                            enemyCount + 10, boxRadius,
                            boxRadius);

                    g.setColor(borderColor);

                    g.drawRoundRect(boxX - 6, boxY - 5, bulletCount + 12,
                            enemyCount + 10, boxRadius, boxRadius);
                }
            }
            if (showFrame) {
                g.setColor(borderColor);
                g.drawRect(boxX - 1, boxY - 1, bulletCount + 1,
                        enemyCount + 1);
            }

            g.setClip(boxX, boxY, bulletCount, enemyCount);

            g.drawImage(bufferImage, boxX, boxY, 0);

        } else {
            // the buffer is used as a ring: draw it in two wrapped pieces
            int h = (bgColor % itemCount) * 9;
            int h2 = enemyCount - h;
            g.setClip(boxX, boxY, bulletCount, h2);
            g.drawImage(bufferImage, boxX, boxY - h, 0);
            g.setClip(boxX, boxY + h2, bulletCount, h);
            g.drawImage(bufferImage, boxX, (boxY + h2),
                    0);
        }

        if (boxVisible || bonusTimer > 0) {

            drawHeader(g);
            int x = boxX + bulletCount + 1;
            g.drawImage(barImage, x, boxY, 0);

            if (bonusTimer > 0) {
                g.setColor(shadowColor);
                // Thumb position: the track is the box height less the thumb and 14 px of arrow
                // space. It runs from 0 at bgColor 0 to full at bgColor == bonusTimer. The divisor
                // is nonzero because of the guard above.
                g.fillRect(x, boxY + 6
                        + 1 + ((enemyCount - selectedOffset - 14) * bgColor)
                        / (bonusTimer), 7, selectedOffset);
            }
            if (dpadDirection < 0) {
                g.setClip(x, boxY, 7, 6);
                // arrowImage is a strip of 7 px cells, and the clip exposes one cell: x-21 shows
                // the cell at 21..27 and x-14 the cell at 14..20.
                g.drawImage(arrowImage, x - 21, boxY, 0);
            } else if (dpadDirection > 0) {
                g.setClip(x, boxY + enemyCount - 6, 7, 6);
                g.drawImage(arrowImage, x - 14,
                        boxY + enemyCount - 6, 0);
            }
        }
        // The full repaint above runs once per needsRedraw; later frames take the cheaper ring
        // path.
        needsRedraw = false;
    }

    public static final void tickScroll() {
        if (bonusTimer > 0 && dpadDirection != 0 && !dirty
                && !needsRedraw2) {
            // A fresh press scrolls immediately; holding repeats every 100 ms. Waiting while dirty
            // or needsRedraw2 is set means each row is drawn before the next step.
            if (!isMovingLeft) {

                if (System.currentTimeMillis() - playTime > 100) {
                    scrollStep();
                    playTime = System.currentTimeMillis();
                }
            } else {
                scrollStep();

                isMovingLeft = false;

                playTime = System.currentTimeMillis();
            }
        } else {
            return;
        }

    }

    public static final void scrollStep() {
        if (dpadDirection == -1) {
            // bgColor is the top visible row and stays within 0..bonusTimer.
            if (bgColor > 0) {
                bgColor--;
                dirty = true;
            }
        } // Üst
        else { // Alt
            if (bgColor < bonusTimer) {
                bgColor++;
                dirty = true;
            }
        }
    }

    public static final void updateState2() {
        if (gameState != 5 && gameState != 4) {

            switch (frameParity) {
                case 0:
                case 4:
                    if (stepIndex <= 0
                            && tileIds.length > (pageStart << 1)) {
                        if (cameraX - ammo >= tileIds[(pageStart << 1)]) {
                            startStage(0, 0);
                            gameState = 1;
                            actionState = 10;
                            enemyKind = 1;
                        }
                    }
                    // Once every pair in tileIds has been used, a tap or a second without one
                    // leads to startHardMode, but only while actionState is not 2 and animFrame is
                    // not negative.
                    if (tilesetIndex >= (tileIds.length >> 1)) {
                        if (isDragging) {
                            isDragging = false;
                            lastTapTime = System.currentTimeMillis();
                        } else if (System.currentTimeMillis() - lastTapTime > 1000) {
                            if (actionState != 2 && animFrame >= 0) {
                                startHardMode();
                            }
                        }
                    }
                    break;

                case 2:
                    if (tilesetIndex >= 18) {
                        if (isDragging) {
                            isDragging = false;
                            resetActions(0);
                            lastTapTime = System.currentTimeMillis();
                        } else if (System.currentTimeMillis() - lastTapTime > 1000) {
                            if (actionState != 2 && animFrame >= 0) {
                                startHardMode();
                            }
                        }
                    }
                    break;

                case 6:
                    int deltaXLeft = maxScroll - cameraX + 176 - spawnCount;

                    if (tilesetIndex >= 18 && deltaXLeft < 111) {
                        if (isDragging) {
                            isDragging = false;
                            resetActions(0);
                            lastTapTime = System.currentTimeMillis();
                        } else if (lives == 0) {
                            if (System.currentTimeMillis() - lastTapTime > 1000) {
                                if (actionState != 2 && animFrame >= 0) {
                                    startHardMode();
                                }
                            }
                        } else {
                            if (lives > 64) {
                                lives -= Math.min(lives - 32, 28);
                            } else if (deltaXLeft <= 33) {
                                lives = 0;

                            } else {
                                lives = 64;
                            }
                        }

                    }
                    if (flagX == 0) {
                        // The flag appears once per stage, at a third of maxScroll. It then
                        // travels 11 px per tick and is cleared 282 px past the right view edge.
                        if (flagCount == 0 && cameraX >= maxScroll / 3) {
                            flagCount++;
                            flagX = cameraX - 1;
                        }
                    } else {
                        flagX += 11;

                        if (flagX - 282 > cameraX + 176) {
                            flagX = 0;
                        }
                    }

                    // Two triples, f 0 and 3. When an entry's velocity [f+2] is 0, it is set to 40
                    // and pointed away from the sign of the position [f+1]. The position then
                    // moves until it clamps at ±507, where velocity drops to 0 and the swing
                    // reverses next tick. hitCount needs at least 6 entries.
                    for (int f = 0; f < (3 << 1); f += 3) {
                        if (hitCount[f + 2] == 0) {
                            hitCount[f + 2] = 40;

                            if (hitCount[f + 1] > 0) {
                                hitCount[f + 2] = -hitCount[f + 2];
                            }
                        } else if (hitCount[f + 2] != 0) {

                            hitCount[f + 1] += hitCount[f + 2];

                            if (Math.abs(hitCount[f + 1]) >= 507) {
                                if (hitCount[f + 1] < 0) {
                                    hitCount[f + 1] = -507;
                                } else {
                                    hitCount[f + 1] = 507;
                                }
                                hitCount[f + 2] = 0;
                            }
                        }
                    }
                    break;
            }


        } else {
            // Damage and stage logic pause in states 4 and 5; only the timeout check runs.
            if (bonusLevel > 1 && pauseTicks <= 0) {
                if (!prepareMenu()) {
                    loseLife();
                } else {
                    setTimer(2);
                }
            }


        }
    }

}
