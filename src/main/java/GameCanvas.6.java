import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable {
	
	public static final int[] scaleTable = {0xA0000, 0x60000, 0x30000, 0x10000};
	public static final int[] keySequence = {49, 51, 57, 55, 57, 55};
	public static long startTime;
	public static long lastTick;
	public static int difficulty = 1;
	public static RecordStore recordStore;
	public static int sceneId;
	public static Image bgImage2;
	public static Image bgImage;
	public static int counter;
	public static boolean soundOn = true;
	public static boolean musicOn = true;
	public static short[] levelTable = {10118, 614, 934, 3846, 6982, 1286, 294, 998, 1190, 0};
	public static final short[] maxTowerCount = {0, 0, 176, 208, 0, 0, 192, 224, 12, 190, 163, 199, 0, 168, 176, 196};
	public static boolean needsRedraw = true;
	public static boolean dist = true;
	public static boolean dirty2;
	private static boolean paused;
	private static final int[] flagValues = {31, 1, 0};
	public static byte[] src;
	public static short[] frameXs;
	public static short[] frameYs;
	public static short[] laneSpeed;
	public static byte[] byteTable;
	public static byte[] imageBytes;
	public static DirectGraphics directGfx;
	public static byte[] destination = new byte[3];
	public static byte[] data;
	public static byte[] auxData;
	public static int mode = 0;
	public static int gscale;
	public static int previousState;
	public static int bonusScore;
	public static int facingDir;
	public static boolean done;
	public static byte stateByte;
	public static int livesLeft;
	public static DirectGraphics bufferGfx;
	public static int flagX;
	public static final short[] boxBounds = {88, 44, 44, 176};
	public static long frameStart;
	public static long lastEventTime;
	public static boolean confirmPressed;
	public static int comboCount;
	public static int gravity;
	public static int deathCount;
	public static int animFrame;
	public static int menuCursor;
	public static int cameraBase;
	public static long attackStart;
	public static boolean attackDone;
	public static int health;
	public static int actionState;
	public static boolean facingRight;
	public static boolean dirPressed;
	public static boolean jumpPending;
	public static int frameCounter;
	public static int bonusCount;
	public static boolean exitFlag;
	public static boolean chargeFlag;
	public static int active;
	public static int lives;
	public static int jumpCount;
	public static int panelOffset;
	public static int baseY;
	public static int groundY;
	public static int hitStreak;
	public static int unitCount;
	public static boolean menuOpen;
	public static boolean bonusMode;
	public static boolean actionHeld;
	public static long lastKeyTime;
	public static int enemyPhase;
	public static int enemyTimer;
	public static int enemyState;
	public static int tickCount;
	public static int enemyX;
	public static long dodgeStart;
	public static int enemyKind;
	public static int bonusActive;
	public static int subStep;
	public static boolean ended;
	public static boolean earlyFinish;
	public static int retryCount;
	public static int actionState2;
	public static int playerLives;
	public static int deaths;
	public static byte[] animBase = {0, 14, 16, 9, 17, 0, 0, 0, 21, 30, 33, 0, 34, 43, 46, 0};
	public static byte[] dataBlock;
	public static boolean canSwitch;
	public static Graphics g2;
	public static Image barImage2;
	public static Graphics barGraphics;
	public static int extraCount;
	public static boolean keyLeft;
	public static boolean loading;
	public static int boxX;
	public static byte[][] levelData;
	private static int lockCount;
	private static int lastTileColumn;
	public static int maxLevel;
	public static int lastColumn;
	
	public static final int scaleCoordinate(int a) {
		// Shift binds looser than plus, so this is (a + a) >> difficulty. With a = 10 and
		// difficulty 1 it gives 20 >> 1 = 10, and mode 1 then doubles it to 20.
		int i = a + a >> difficulty;
		if (mode == 1)
			i <<= 1;
		else if (mode == 3)
			i >>= 1;
		else if (mode == 5)
			++i;
		return i;
	}

	public static final void renderFrame(Graphics g) {
		frameStart = System.currentTimeMillis();
		if (confirmPressed) {
			if (!prepareMenu()) {
				loseLife();
			} else {
				setTimer(2);
			}
			lastKeyTime = System.currentTimeMillis();
			confirmPressed = false;
		}
		if (gscale > 10) {
			if (gscale == 79) {
				drawMenu(g, (short) 49, 0, 36);
				return;
			} else if (gscale == 80) {
				drawMenu(g, (short) 48, 0, 36);
				return;
			} else if (gscale == 100) {
				drawMenu(g, (short) 40, 39, 36);
				return;
			} else if (gscale == 90) {
				paintToggleButton(g, true);
				// Screens 90 and 89 only paint on this call. Switching to 99 or 97 defers the
				// heavy work to the next call.
				gscale = 99;
				return;
			} else if (gscale == 99) {
				levelData = (byte[][]) null;
				lastColumn = 0;
				lockCount = 0;
				lastTileColumn = 0;
				releaseImages2();
				// directGfx is set only for the duration of this rebuild and is cleared right
				// after createBuffers.
				directGfx = DirectUtils.getDirectGraphics(g);
				if (livesLeft == 3) {
					initLevel();
				}
				facingRight = true;
				createBuffers();
				directGfx = null;
				resetGame();
				// This branch does not return, so after the rebuild the same call falls through to
				// the normal update and draw.
				needsRedraw = true;
			} else if (gscale == 98) {
				releaseImages();
				mode++;
				// mode counts stages up to 6. After the last one the run ends on screen 79;
				// otherwise progress is saved before the next stage starts.
				if (mode > 6) {
					refreshMenu(false);
					startTime = 0L;
					flagX = 1568;
					loadCommonData();
					gscale = 79;
				} else {
					saveProgress();
					resetGame3();
				}
				return;
			} else if (gscale == 89) {
				paintToggleButton(g, false);
				gscale = 97;
				return;
			} else if (gscale == 97) {
				switchState(true);
				return;
			}
		}
		directGfx = DirectUtils.getDirectGraphics(g);
		if (!menuOpen) {
			updateState2();
			tickCountdown();
			updateEnemy();
			updatePlayer();
			updateScroll();
			updateObstacles();
			updateEnemies();
			updateItems();
			unitCount = 0;
		}
		drawScene(g);
		paintObstacles(g);
		paintEnemies2(g);
		paintGoal(g);
		// While the enemy is in state 4 or 5 with a running timer, the player is drawn first so
		// the enemy appears on top. Otherwise the player is drawn over the enemy.
		if(actionState == 14 || tickCount <= 0 || enemyState != 4 && enemyState != 5) {
			paintEnemy(g);
			drawPlayer(g);
		} else {
			drawPlayer(g);
			paintEnemy(g);
		}
		paintScene(g);
		paintEnemies(g);
		if (loading) {
			drawMessageBox(g);
		}
		int i = 0;
		int j = 0;
		if (loading) {
			if (playerLives <= 1) {
				i = 0;
				j = 45;
			}
		} else {
			i = 43;
			j = 36;
		}
		drawCounters(g, (short) i, (short) j);
		if (menuOpen) {
			drawPausePanel(g);
		}
		dirty2 = false;
		needsRedraw = false;
		// Hold each frame to at least 83 ms
		long l = System.currentTimeMillis() - frameStart;
		if (l < 83L)
			try {
				// An interrupted sleep just ends the wait early.
				Thread.sleep(83L - l);
			} catch (InterruptedException _ex) {
			}
	}

	public static final void handleKey(int i) {
		if (gscale == 80) {
			if (i == 994) {
				mode = 7;
				resetGame3();
				counter = 8;
			}
		} else if (gscale == 100) {
			if (i == 1) {
				keyLeft = true;
				facingDir = -1;
			} else if (i == 6) {
				keyLeft = true;
				facingDir = 1;
			} else if (i == 993) {
				if (canSwitch) {
					gscale = 90;
				}
			} else if (i == 994) {
				bonusMode = true;
				gscale = 89;
			}
		} else {
			if (i == 993) {
				if (!loading) {
					menuOpen = !menuOpen;
				}
				return;
			}
			if (i == 994) {
				if (loading) {
					// At least 350 ms must pass since lastKeyTime, which is stamped when a confirm
					// is consumed, so one press cannot confirm twice.
					if (System.currentTimeMillis() - lastKeyTime > 350L) {
						if (playerLives <= 1) {
							confirmPressed = true;
						}
					}
				} else {
					previousState = gscale;
					gscale = 89;
				}
			}
			// Movement keys are ignored while paused or before done is set.
			if (menuOpen || !done) {
				return;
			}
			if (i == 2) {
				// A direction is latched. While one is held, the opposite key is ignored until
				// resetActions clears dirPressed.
				if (!dirPressed || bonusScore == -1) {
					bonusScore = -1;
					dirPressed = true;
				}
			} else if (i == 5) {
				if (!dirPressed || bonusScore == 1) {
					bonusScore = 1;
					dirPressed = true;
				}
			} else if (i == 1) {
				facingDir = -1;
			} else if (i == 6) {
				facingDir = 1;
			} else if (i == 8) {
				if (loading) {
					if (System.currentTimeMillis() - lastKeyTime > 350L) {
						if (playerLives <= 1) {
							confirmPressed = true;
						}
					}
				}
				if (gscale == 1) {
					long l = System.currentTimeMillis();
					chargeFlag = true;
					lastKeyTime = l;
				}
			}
		}
	}

	public static final void loseLife() {
		if (gscale == 5 || gscale == 5) {
			gscale = 98;
		} else if (gscale == 4) {
			livesLeft--;
			// Only screen 4 spends lives. At zero, all progress is reset and the menu is shown.
			if (livesLeft <= 0) {
				resetProgress();
				releaseImages();
				refreshMenu(false);
			} else {
				barImage2 = null;
				barGraphics = null;
				bufferGfx = null;
				loadMenu(true);
			}
		}
	}

	public static final void resetActions(int i) {
		// Code 666 is the wall-hit reset. It clears a leftward facing but keeps facingDir 1, while
		// any other code always clears facingDir.
		if (i != 666 || facingDir == -1) {
			facingDir = 0;
		}
		// The cases mirror the key codes in handleKey. Keys 1 and 6 set facing and keys 2 and 5
		// set the direction latch, so each case clears what its key set.
		switch (i) {
			default:
				break;

			case 0: // '\0'
				bonusScore = 0;
				jumpPending = false;
				actionHeld = false;
				dirPressed = false;
				break;

			case 1: // '\001'
			case 6: // '\006'
				jumpPending = false;
				actionHeld = false;
				break;

			case 2: // '\002'
			case 5: // '\005'
				bonusScore = 0;
				dirPressed = false;
				break;
		}
	}


	public static final void updatePlayer() {
		if (animFrame == -1) {
			// animFrame -1 is the wait after a sequence. After 800 ms the player stands again, or
			// with no health the game switches to normal mode unless on screen 4.
			if (System.currentTimeMillis() - lastEventTime > 800L) {
				if (health > 0) {
					if (gscale == 1) {
						actionState = 10;
						attackDone = false;
						chargeFlag = false;
					} else {
						actionState = 0;
					}
					menuCursor = baseY;
					if (facingRight) {
						if (hitStreak > 0) {
							attackStart = System.currentTimeMillis();
							hitStreak = 0;
							if (panelOffset == 0) {
								menuCursor -= 12;
							}
						} else if (panelOffset == 0) {
							menuCursor -= 6;
						}
					} else {
						menuCursor += 6;
					}
				} else if (gscale != 4) {
					startNormalMode();
				}
			}
		} else if (exitFlag) {
			animFrame = 7;
			return;
		}
		int i = !facingRight ? 4 : 0;
		if (facingDir != 0 && actionState != 2) {
			if (facingDir == -1) {
				if (active == 1) {
					if (actionState == 0) {
						if (gscale < 4 || lives != 0) {
							jumpCount = 4266;
							actionState = 12;
							jumpPending = true;
						}
					}
				} else if (active == 0) {
					if (!attackDone && bonusActive > 0) {
						actionHeld = true;
						actionState = 14;
					}
				}
			} else if (facingDir == 1 && active == 1 && actionState == 0 && (gscale < 4 || lives != 0)) {
				comboCount = 0;
				actionHeld = true;
				actionState = 5;
			}
		}
		// menuCursor is kept within 6..169, and the right edge is only enforced while facing
		// right.
		if (menuCursor < 6) {
			menuCursor = 6;
			resetActions(666);
			comboCount = 0;
			unitCount = 0;
			if (lives < -106) {
				lives = 0;
				playSound(6, true);
				takeDamage(-1 * lives >> 5);
			} else {
				frameCounter = 0;
				// The wall bounces the player back at a quarter of the speed with the sign
				// reversed, so lives -80 becomes 80 >> 2 = 20.
				lives = -lives >> 2;
			}
		} else if (menuCursor > 169 && facingRight) {
			menuCursor = 169;
			resetActions(666);
			comboCount = 0;
			unitCount = 0;
			if (lives > 106) {
				lives = 0;
				playSound(6, true);
				takeDamage(1 * lives >> 5);
			} else {
				frameCounter = 0;
				// Same bounce from the right wall, so lives 80 becomes -80 >> 2 = -20.
				lives = -lives >> 2;
			}
		}
		boolean aflag = true;
		if (active == 1 && gscale >= 4 && gscale <= 5) {
			aflag = false;
			if (actionState == 0 && lives == 0) {
				// animBase holds two blocks of 8 indexed by active, with offset 0 for right-facing
				// and 4 for left-facing frames, so active must be 0 or 1.
				animFrame = animBase[0 + active * 8 + i];
				return;
			}
		}
		switch (actionState) {
			case 0: // '\0'
				if (lives > 0 && dirPressed && bonusScore == -1) {
					if (aflag) {
						// Braking subtracts at most the current value, so the speed reaches zero
						// without changing sign.
						lives -= Math.min(lives, 28);
					}
					setWalkAnim(true, aflag);
				} else if (lives < 0 && dirPressed && bonusScore == 1) {
					if (aflag) {
						lives += Math.min(-lives, 28);
					}
					setWalkAnim(true, aflag);
				} else if (dirPressed && bonusScore == -1 || !facingRight && frameCounter > 0) {
					facingRight = false;
					int j = 4;
					if (active == 1) {
						if (aflag) {
							lives -= 10;
							// Walking speed is capped at 320 in either direction.
							if (lives < -320) {
								lives = -320;
							}
						}
					} else {
						unitCount = -2;
					}
					advanceAnimation(0 + j);
				} else if (dirPressed && bonusScore == 1 || facingRight && frameCounter > 0) {
					facingRight = true;
					int k = 0;
					if (active == 1) {
						if (aflag) {
							lives += 10;
							if (lives > 320) {
								lives = 320;
							}
						}
					} else {
						unitCount = 2;
					}
					advanceAnimation(0 + k);
				} else if (active == 1) {
					setWalkAnim(true, aflag);
				} else {
					animFrame = animBase[0 + active * 8 + i] + comboCount;
				}
				if (!aflag) {
					if (lives > 0) {
						lives -= Math.min(28, lives);
					} else if (lives < 0) {
						lives += Math.min(28, -lives);
					}
				}
				break;

			case 2: // '\002'
				if (animFrame == -1) {
					if (panelOffset == 5 || panelOffset == 0 && cameraBase < groundY << 8) {
						glideToward(false);
						lastEventTime = System.currentTimeMillis();
					}
					return;
				}
				if (lives != 0) {
					if (lives > 0) {
						lives -= Math.min(56, lives);
					} else if (lives < 0) {
						lives += Math.min(56, -lives);
					}
				}
				if (cameraBase != groundY << 8 && panelOffset == 0) {
					if (!glideToward(false)) {
						animFrame = animBase[active * 8 + 1 + i];
						break;
					}
					frameCounter = -1;
					comboCount = 0;
				}
				frameCounter++;
				if (comboCount == 1 && frameCounter == 1 && health <= 0) {
					playSound(7, false);
				}
				// Each frame of this sequence is held for two ticks. It runs 3 steps for active 1
				// and 2 otherwise, then enters the idle wait with animFrame -1.
				if (frameCounter >= 2) {
					frameCounter = 0;
					comboCount++;
					int l = active != 1 ? 2 : 3;
					if (comboCount >= l) {
						lastEventTime = System.currentTimeMillis();
						animFrame = -1;
					}
				}
				if (animFrame != -1) {
					animFrame = animBase[active * 8 + 1 + i] + comboCount;
				}
				break;

			case 3: // '\003'
				animFrame = animBase[0 + active * 8 + i] + comboCount;
				break;

			case 5: // '\005'
				if (active == 1) {
					if (panelOffset == 0 && cameraBase < groundY << 8) {
						actionState = 12;
						break;
					}
					decelerate(aflag);
					if (!actionHeld) {
						actionState = 0;
					}
					setWalkAnim(false, aflag);
					break;
				}
				if (!actionHeld) {
					actionState = 10;
				}
				animFrame = 13;
				break;

			case 10: // '\n'
				// The charge must be held for 400 + 25 × difficulty ms before the strike lands,
				// which is 425 ms at difficulty 1.
				if (chargeFlag && !attackDone && (System.currentTimeMillis() - attackStart >= (long) ((400 + difficulty * 25)))) {
					chargeFlag = false;
					attackDone = true;
					gravity = 0;
					// A hit needs the enemy within 20 units ahead, a live bonus, and an enemy kind
					// other than 5.
					if (enemyX - menuCursor <= 20 && bonusActive > 0 && enemyKind != 5) {
						if (enemyState != 7) {
							ended = true;
						} else {
							earlyFinish = true;
						}
						playSound(6, false);
					}
					attackStart = System.currentTimeMillis();
				}
				if (attackDone) {
					updateAttack();
					break;
				}
				if (bonusScore == -1 && dirPressed || frameCounter > 0 && comboCount == 1 && comboCount == 3) {
					facingRight = true;
					int i1 = 0;
					menuCursor -= 2;
					advanceAnimation(3 + i1);
					break;
				}
				// The player cannot advance closer than 18 units to the enemy.
				if (enemyX - menuCursor > 18 && (bonusScore == 1 && dirPressed || frameCounter > 0 && comboCount == 1 && comboCount == 3)) {
					facingRight = true;
					int j1 = 0;
					menuCursor += 2;
					advanceAnimation(3 + j1);
					break;
				}
				facingRight = true;
				int k1 = 0;
				bonusScore = 0;
				animFrame = 8;
				break;

			case 12: // '\f'
				if (glideToward(jumpPending)) {
					actionState = 0;
				}
				decelerate(aflag);
				animFrame = !facingRight ? 40 : 27;
				break;

			case 14: // '\016'
				if (!actionHeld) {
					actionState = 10;
				}
				animFrame = 6;
				break;
		}
	}

	public static final boolean glideToward(boolean flag) {
		if (flag) {
			// Heights and speeds are in 8.8 fixed point. The take-off speed 4266 is exactly 6 ×
			// 711, so a rise lasts six frames before jumpCount reaches zero and the fall begins.
			jumpCount -= Math.min(711, jumpCount);
			cameraBase -= jumpCount;
			if (jumpCount <= 0) {
				jumpPending = false;
			}
		} else {
			jumpCount += 711;
			cameraBase += jumpCount;
			// Landing clamps to the ground line and returns true so callers can leave the airborne
			// state.
			if (cameraBase >= groundY << 8) {
				cameraBase = groundY << 8;
				return true;
			}
		}
		return false;
	}

	public static final void updateAttack() {
		if (earlyFinish && deathCount == 0 && frameCounter == 1) {
			finishPhase(false);
		}
		frameCounter++;
		// Each attack frame is held for 3 ticks. deathCount alternates between 0 and 1, giving
		// frames 4 and 5.
		if (frameCounter >= 3) {
			deathCount++;
			frameCounter = 0;
			attackDone = false;
			if (ended) {
				finishPhase(false);
			}
			if (deathCount > 1) {
				deathCount = 0;
			}
		} else {
			animFrame = 4 + deathCount;
		}
	}

	public static final void drawPlayer(Graphics g) {
		// Positions of -10 or less are off-screen, so nothing is drawn.
		if (menuCursor <= -10) {
			return;
		}
		int i;
		if (animFrame == -1) {
			int j = !facingRight ? 4 : 0;
			i = animBase[active * 8 + 2 + j];
		} else {
			i = animFrame;
		}
		// cameraBase is 8.8 fixed point, and the shift gives whole pixels.
		drawFrame(g, i, menuCursor, cameraBase >> 8, 0);
	}

	public static final void advanceAnimation(int i) {
		hitStreak = 0;
		int j = active * 8;
		frameCounter++;
		int k = 2;
		if (active == 1) {
			// Faster movement shortens the frame hold. With lives 320, (319 >> 5) / 3 = 3, so k =
			// 2. With lives 10 or 0 the term is 0, so k = 5, because Java division truncates -1 /
			// 3 to 0.
			k += 3 - (Math.abs(lives) - 1 >> 5) / 3;
		}
		if (frameCounter >= k) {
			comboCount++;
			frameCounter = 0;
		}
		int l;
		if (active == 1) {
			l = 6;
		} else {
			l = 4;
		}
		if (comboCount >= l) {
			comboCount = 0;
		}
		animFrame = animBase[i + j] + comboCount;
	}

	public static final void setWalkAnim(boolean flag, boolean flag1) {
		if (Math.abs(lives) >= 32) {
			bonusCount++;
			if (bonusCount >= 2) {
				comboCount++;
				bonusCount = 0;
				if (comboCount >= 4) {
					comboCount = 0;
				}
			}
			if (flag) {
				if (comboCount < 2) {
					animFrame = 21;
				} else {
					animFrame = 24;
				}
			} else {
				animFrame = 28 + (comboCount >> 1);
			}
		} else if (flag) {
			animFrame = 21;
		} else {
			animFrame = 28;
		}
		frameCounter = 0;
		if (!facingRight) {
			// Left-facing walk frames sit 13 entries after the right-facing ones.
			animFrame += 13;
		}
		decelerate(flag1);
	}

	public static final void decelerate(boolean flag) {
		if (flag) {
			if (lives > 0) {
				lives -= Math.min(2, lives);
			} else if (lives < 0) {
				lives += Math.min(2, -lives);
			}
		}
	}

	public static final void updateEnemy() {
		// tickCount -1 marks a finished sequence waiting on lastEventTime.
		if (tickCount == -1) {
			if (bonusActive > 0) {
				if (System.currentTimeMillis() - lastEventTime > 1000L) {
					setSpriteFrame(1, enemyPhase);
					enemyKind = 1;
					enemyState = 2;
					enemyX += 12;
				}
			} else {
				attackDone = false;
				chargeFlag = false;
				deaths++;
				setSpriteFrame(7, 0);
				addEffect(lockCount + enemyX, tickCount);
				enemyKind = 4;
				// The value 0xfff places the enemy far outside the 0..175 range checked below.
				enemyX = 0xfff;
				actionState = 0;
				gscale = 0;
			}
		} else if (ended) {
			setSpriteFrame(5, 0);
			return;
		}
		if (enemyKind == 4 && bonusActive <= 0) {
			return;
		}
		if (retryCount != 3 && retryCount != 4) {
			if (gscale == 0) {
				if (enemyState == 2) {
					moveEnemy(false);
				} else {
					setSpriteFrame(0, enemyPhase);
				}
			} else if (gscale == 1) {
				if (enemyKind == 5) {
					if (tickCount == -1) {
						return;
					}
					subStep++;
					if (enemyPhase == 1 && subStep == 1 && bonusActive <= 0) {
						playSound(7, false);
					}
					if (subStep >= 2) {
						subStep = 0;
						enemyPhase++;
						if (enemyPhase >= 2) {
							lastEventTime = System.currentTimeMillis();
							tickCount = -1;
						}
					}
					if (tickCount != -1) {
						setSpriteFrame(6, enemyPhase);
					}
				} else if (enemyKind == 1) {
					if (enemyState == 7) {
						setSpriteFrame(4, 0);
						subStep++;
						if (subStep >= 12 || actionState == 14) {
							enemyState = 8;
						}
					} else if (enemyState == 8) {
						subStep = 0;
						enemyState = 0;
						setSpriteFrame(2, 0);
					} else if (enemyState == 0) {
						if (actionState < 10) {
							setSpriteFrame(2, 0);
							return;
						}
						if (retryCount == 1 && enemyX - menuCursor > 26 || retryCount != 1 && enemyX - menuCursor > 19) {
							if (randomInRange(1, 8) == 3) {
								dodgeStart = System.currentTimeMillis();
								enemyState = 1;
							} else {
								enemyState = 3;
								enemyTimer = 0;
							}
						} else {
							checkSpawn();
						}
					}
					if (enemyState == 1) {
						if (retryCount == 1 && enemyX - menuCursor <= 26 || enemyX - menuCursor <= 19) {
							enemyState = 0;
						} else if (System.currentTimeMillis() - dodgeStart > 700L) {
							enemyState = 0;
						}
					}
					if (enemyState == 2) {
						moveEnemy(false);
					}
					if (enemyState == 3) {
						moveEnemy(true);
					}
					if (enemyState == 4) {
						stepPlayer(false);
					}
					if (enemyState == 5) {
						stepPlayer(true);
					}
				} else if (enemyKind == 3) {
					updateWave();
				}
			}
			return;
		}
		// Past 200 or before -24 the bonus enemy has left the field, so the bonus ends.
		if (bonusActive > 0 && (enemyX > 200 || enemyX < -24)) {
			bonusActive = 0;
		} else if (enemyX >= 0 && enemyX <= 175 && gscale < 4 || actionState2 > 0) {
			updateWave();
		} else {
			tickCount = retryCount != 3 ? 73 : 81;
		}
	}

	public static final void setSpriteFrame(int i, int j) {
		// dataBlock has one row of 8 entries per retryCount, and j is added as a frame offset.
		tickCount = dataBlock[retryCount * 8 + i] + j;
	}
}
