/*
 * Runs the whole game on one canvas: run() loads resources and loops over the main menu,
 * playGame() chains story, chapter, stage, summary and bonus screens, and playLoop() steps one
 * stage's input, ball physics and collisions each frame. What paint() draws is chosen by the
 * shared screen and popup fields, so each show method sets screen and its text fields, calls
 * redraw() and waitKey(), then clears the text again. playStage() fills blocks, items and the
 * y-sorted enemies, registers the blocks in the grid for collision and bakes the static level into
 * buffer through drawLevel(). Scores, unlocks and game progress persist through save() and load().
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas {

	/**
	 * Off-screen image holding the baked static level; paint() draws it at the view origin on
	 * screen 1, and loadLevel() recreates it only when the view size changes.
	 */
	public Image buffer;
	public GoodwillCannon midlet;
	public Mover ball;
	public Animation ballAnim;
	public int ballAnimId = -1;
	public Grid grid;
	/**
	 * Wall and post segments registered in the grid; capacity 80 is set in the constructor and
	 * addBlock() does not check it.
	 */
	public TiledLine[] blocks;
	public boolean bonusRound;
	public int blockCount = 0;
	/**
	 * Kept sorted by ascending y by spawnEnemy(); slots from enemyCount up are null, which the
	 * insertion scan relies on to stop.
	 */
	public Sprite[] enemies;
	public int enemyCount = 0;
	/**
	 * Targets that must be hit to clear the stage, in shuffled order; queueHead is the first one
	 * not yet hit, and the stage is cleared once queueHead reaches queueCount.
	 */
	public Sprite[] queue;
	public int queueCount;
	public int queueHead;
	public Image verticalBlockImage;
	public Image blockImage;
	public int blockImageIndex = -1;
	public Animation targetAnim;
	public Animation altTargetAnim;
	public Animation cannon;
	public Animation dropper;
	public Animation dial;
	public Animation panel;
	public Animation aimer;
	public Animation teleporterAnim;
	public Animation bumperAnim;
	public Image tileImage;
	public Image ballImage;
	public int hudY;
	public int hudX;
	public Image scoreImage;
	public Image splashImage;
	public Vector2 trajectory = new Vector2();
	/**
	 * Two characters showing ballsLeft, space padded by formatNumber().
	 */
	public char[] ballDigits = { '0', '0' };
	public int messageTimer = 0;
	public int stageIndex;
	public int progress;
	public int ballsLeft;
	public int lives;
	/**
	 * Extra-life counter: a life is awarded when the score passes bonusLevel * 4000, then the
	 * threshold moves up by 4000.
	 */
	public int bonusLevel = 1;
	public int totalScore;
	public int combo;
	public boolean extraLifeShown;
	public int maxCombo;
	public int attempts;
	public int roundScore;
	public int stageBonus;
	public int comboBonus;
	public int sumScore;
	public int sumCombo;
	public int sumSpawned;
	public int sumAttempts;
	public int difficulty;
	public boolean hasSave;
	public int[] bestScores = { 0, 0, 0 };
	public int unlocked = 0;
	public char[] scoreChars = { '0', '0', '0', '0', '0' };
	public int popupX;
	public int popupY;
	public char[] comboText = { ' ', ' ', ' ' };
	public char[] lifeDigit = { '0' };
	public int[] segmentsA;
	public int[] segmentsB;
	public int[] segmentsC;
	/**
	 * 1 while aiming or waiting on the dropper, 2 while the ball is in flight; resetBall() returns
	 * it to 1.
	 */
	public int phase;
	public TiledLine[] items;
	public int itemCount;
	public int[] lineColors = new int[3];
	public int markerImageId;
	public boolean mirrored;
	/**
	 * Shuffled at the start of each stage; type 6 sprites in the stage data take these values in
	 * turn.
	 */
	public static final short[] typeCycle = { 2, 2, 2, 7, 7, 6 };
	public Animation[] fallAnims;
	public int cursor;
	public boolean tutorialActive;
	public boolean tutorialWaiting;
	public int tutorialPos;
	public int tutorialStep;
	public char[] text;
	public char[] titleText;
	public char[] footerText;
	public int fontId;
	public int posX;
	public int posY;
	public int lineHeight;
	public int visibleCount;
	public int startIndex;
	/**
	 * Screen to restore after showText() switches to screen 8 for typed text.
	 */
	public int savedScreen;
	public int endIndex;
	public int anchorFlags;
	public int charWidth;
	public int glyphSpacing;
	/**
	 * Transition progress from 0 to 1024, where 1024 means fully covered or fully revealed.
	 */
	public int wipeProgress;
	public int wipeType;
	public Image transitionImage;
	/**
	 * Nonzero while selectOption() runs, making paint() draw the selected option line with its
	 * arrows over any screen.
	 */
	public int overlayActive = 0;
	public char[] overlayText;
	public char[][] overlayTexts;
	public int overlayX;
	public int overlayY;
	public int selectedIndex;
	public int optionCount;
	public int pickedLevel = 0;
	public int[] scrollColors;
	public int bannerTop;
	public int bannerBottom;
	/**
	 * Launch speed and direction in degrees; playLoop() clamps power to 2000..15000 and angle to
	 * 200..340, with 270 as the neutral dial position.
	 */
	public int power = 6000;
	public int angle = 270;
	public Vector2 ballStep;
	public int frame;
	public int tickCount;
	public long elapsed;
	public int hitType;
	/**
	 * Key bits 0x40 and 0x80 (192), either of which opens the pause menu in playLoop().
	 */
	public final int pauseMask;
	public int hitsThisLaunch;
	public Animation loadingBar;
	public short[] bonusStageOrder;
	public short[] storyTable;
	public short[] chapterTable;
	public short[] summaryTable;
	public short[] helpTable;
	public short[] bonusStageTable;
	public short[] levelStarts;
	public boolean firstRun;
	public char[] menuText;
	public char[] soundOffText;
	public char[] soundOnText;
	public char[] pressKeyText;
	public char[] skipText;
	public char[] levelNames;
	public char[] extraLifeText;
	public int frameX;
	public int frameY;
	public int introX;
	public int introY;
	public char[] leftArrow;
	public char[] rightArrow;
	/**
	 * Selects what paint() draws; change it through setScreen() so splash images are loaded and
	 * released.
	 */
	public int screen;
	/**
	 * Overlay drawn over the stage on screen 1; -1 means none, and setScreen() resets it.
	 */
	public int popup;

	/**
	 * Draws a row of tile cells tileWidth wide starting at x = originX, limited to the cells that
	 * overlap the clip rectangle clipX, clipY, clipWidth x clipHeight; tiles[n] picks the column of
	 * the tile strip used for cell n.
	 */
	private static void drawTiledClipped(Graphics graphics, Image image, int originX, int y,
												  int clipX, int clipY, int clipWidth, int clipHeight,
												  int[] tiles, int tileWidth, int tileHeight) {

		// Cell indexes covered by the clip span; e.g. originX 0, clipX 40, clipWidth 20 and
		// tileWidth 16 give cells 2 to 3, and a span wholly left of the row or past its last cell
		// draws nothing.
		int firstCell = (clipX - originX) / tileWidth;
		int lastCell;
		if ((lastCell = (clipX - originX + clipWidth) / tileWidth) < 0 || firstCell >= tiles.length) return;
		if (firstCell < 0) firstCell = 0;
		if (lastCell >= tiles.length) lastCell = tiles.length - 1;
		for (int cell = firstCell; cell <= lastCell; cell++) {

			int cellX = originX + cell * tileWidth;
			// The clip is reset before each cell, so clipRect narrows the caller's rectangle and
			// not the previous cell's clip.
			graphics.setClip(clipX, clipY, clipWidth, clipHeight);
			graphics.clipRect(cellX, y, tileWidth, tileHeight);
			// The tile image is a horizontal strip; shifting it left by tiles[cell] tile widths
			// puts the chosen column under the clipped cell.
			graphics.drawImage(image, cellX - tiles[cell] * tileWidth, y, Graphics.TOP | Graphics.LEFT);
		}

	}

	/**
	 * Draws every cell of a tile row, limited to rows firstRow to lastRow of the tile; y is the top
	 * of the image.
	 */
	private static void drawTiledColumn(Graphics graphics, Image image, int originX, int y,
												   int firstRow, int[] tiles, int tileWidth, int lastRow) {

		// Only the row band from firstRow to lastRow of the tile image shows, so a strip can be
		// drawn partially.
		int top = y + firstRow;
		int height = lastRow - firstRow;
		for (int cell = 0; cell < tiles.length; cell++) {

			int cellX = originX + cell * tileWidth;
			graphics.setClip(0, 0, GameUtil.width, GameUtil.height);
			graphics.clipRect(cellX, top, tileWidth, height);
			graphics.drawImage(image, cellX - tiles[cell] * tileWidth, y, Graphics.TOP | Graphics.LEFT);
		}

	}

	/**
	 * Without a pending full redraw it repaints only the bottom strip under the cannon and dial
	 * where they last drew, then redraws the HUD; needsRedraw is cleared at the end, so the next
	 * call does the cheaper path.
	 */
	private void drawOverlay(Graphics graphics) {

		if (super.needsRedraw) {
			if (Camera.topStrip) {

				int top = Camera.barHeight - 1;
				// lastRow is viewY - top, so the top strip fills the space between the black bar
				// and the top of the play view.
				drawTiledColumn(graphics, tileImage, 0, top, 0, Camera.topTiles, 16, Camera.viewY - top);
			}

			if (Camera.bottomStrip) {
				// The bonus round shows its own alternate tile row along the bottom.
				int[] tiles = bonusRound ? Camera.altTiles : Camera.bottomTiles;
				drawTiledColumn(graphics, tileImage, 0, Camera.bottomY, Camera.stripOffset, tiles, 16, 16);
			}

			if (Camera.barHeight > 0) {
				GameUtil.applyClip(graphics);
				graphics.setColor(0);
				graphics.fillRect(Camera.viewX, 0, Camera.viewWidth, Camera.barHeight);
				graphics.fillRect(Camera.viewX, Camera.bottomY, Camera.viewWidth, Camera.barHeight);
			}

		} else if (!bonusRound) {

			// repaints the strip behind moved HUD parts
			if (cannon.dirty) {
				drawTiledClipped(graphics, tileImage, 0, Camera.bottomY, cannon.lastX, Camera.bottomY + Camera.stripOffset, cannon.lastWidth, cannon.lastHeight, Camera.bottomTiles, 16, 16);
			}

			if (dial.dirty) {
				drawTiledClipped(graphics, tileImage, 0, Camera.bottomY, dial.lastX, Camera.bottomY + Camera.stripOffset, dial.lastWidth, dial.lastHeight, Camera.bottomTiles, 16, 16);
			}

		}

		// Blacks out the margins left and right of a view narrower than the screen.
		if (Camera.viewX > 0) {
			GameUtil.applyClip(graphics);
			graphics.setColor(0);
			graphics.fillRect(0, Camera.viewY, Camera.viewX, Camera.viewHeight);
			graphics.fillRect(Camera.viewX + Camera.viewWidth, Camera.viewY, Camera.viewX, Camera.viewHeight);
		}

		// Without a top strip the score is drawn centered every frame; with one it is drawn
		// left-anchored only on full redraws.
		if (!Camera.topStrip) {
			GameUtil.drawText(3, graphics, scoreChars, GameUtil.halfWidth, Camera.scoreY, 17, 7, 0);
		} else if (super.needsRedraw) {
			GameUtil.drawText(3, graphics, scoreChars, Camera.scoreX, Camera.scoreY, 3, 7, 0);
		}

		// draws HUD
		if (!bonusRound) {
			dial.drawClipped(graphics, 0, 0, GameUtil.width, GameUtil.height, 0, 0);
			GameUtil.applyClip(graphics);
			graphics.drawImage(scoreImage, hudX, hudY, Graphics.TOP | Graphics.LEFT);
			panel.drawClipped(graphics, 0, 0, GameUtil.width, GameUtil.height, 0, 0);
			cannon.drawClipped(graphics, 0, 0, GameUtil.width, GameUtil.height, 0, 0);
			if (super.needsRedraw || !Camera.bottomStrip) {
				GameUtil.drawText(3, graphics, ballDigits, Camera.shotsX, Camera.shotsY, !Camera.bottomStrip ? 40 : 10, 7, 0);
				GameUtil.applyClip(graphics);
				int ballXpos = Camera.livesX;
				// Up to four lives show lives - 1 ball icons, counting the ball in play as the
				// missing one; above that one icon plus a digit is drawn.
				if (lives < 5) {
					for (int i = 0; i < lives - 1; i++) {
						graphics.drawImage(ballImage, ballXpos, Camera.livesY, Graphics.BOTTOM | Graphics.RIGHT);
						ballXpos -= Camera.livesSpacing;
					}
				} else {
					graphics.drawImage(ballImage, ballXpos, Camera.livesY, Graphics.BOTTOM | Graphics.RIGHT);
					int displayLives;
					// The digit shows displayLives - 1, so lives 7 shows '6', and capping at 10
					// keeps it a single digit, at most '9'.
					if (lives > 10) {
						displayLives = 10;
					} else {
						displayLives = lives;
					}
					lifeDigit[0] = (char)('0' + (displayLives - 1));
					GameUtil.drawText(1, graphics, lifeDigit, ballXpos - ballImage.getWidth() / 2 - 1, Camera.livesY - ballImage.getHeight() / 2 - 1, 3, 0, 0);
				}
			}
		}

		// draws pop-up message
		if (messageTimer > 0) {
			// The extra-life text takes the popup slot while extraLifeShown is set, hiding any
			// combo text.
			if (extraLifeShown) {
				GameUtil.drawText(3, graphics, extraLifeText, GameUtil.halfWidth, GameUtil.height / 3, 3, 0, 0);
			} else {
				GameUtil.drawText(1, graphics, comboText, popupX, popupY, 17, 0, 0);
			}
		}

		super.needsRedraw = false;
	}

	/**
	 * Advances the HUD animations by dt milliseconds; in the bonus round only the dropper
	 * animates.
	 */
	private void tick(int dt) {

		if (bonusRound) {
			dropper.update(dt);
			return;
		}

		cannon.update(dt);
		if (messageTimer > 0) {
			messageTimer -= dt;
			// Once the message times out, the extra-life flag drops so later hits can show combo
			// text again.
			if (messageTimer <= 0) {
				extraLifeShown = false;
			}
		}

		// The dial shows how far the angle is from 270; angles below 270 use transform 2 to mirror
		// it.
		int offset = (angle - 270);
		int flip = 0;
		if (offset < 0) {
			offset = -offset;
			flip = 2;
		}
		dial.setTransform(flip);

		// Maps 0..70 degrees onto the dial frames; with 8 frames angle 305 gives 35 * 8 / 70 = 4,
		// and angle 340 gives 8, clamped to 7.
		int dialFrame = (offset * dial.frames.length) / 70;
		if (dialFrame >= dial.frames.length) dialFrame = dial.frames.length - 1;
		if (dial.frame != dialFrame) dial.setFrame(dialFrame);

		// While the cannon turns, the panel follows its direction; on a direction change the new
		// sequence starts at its length minus the old position.
		if (cannon.sequence == 1 || cannon.sequence == 2) {
			int oldPosition = panel.position;
			if (cannon.sequence == 1 && panel.sequence != 0) {
				panel.setSequence(0);
				panel.setTime(panel.sequences[0].length - oldPosition);
			}
			if (cannon.sequence == 2 && panel.sequence != 1) {
				panel.setSequence(1);
				panel.setTime(panel.sequences[1].length - oldPosition);
			}
			panel.update(dt);
		}
		aimer.update(dt);
	}

	/**
	 * Puts the cannon, dial, panel and score image at the bottom of the view; without the bottom
	 * strip they move up 9 pixels and the cannon down 7.
	 */
	private void layoutHud() {

		int midX = Camera.viewX + (Camera.viewWidth >> 1);
		int barOffset;
		int cannonOffset;
		if (Camera.bottomStrip) {
			barOffset = 0;
			cannonOffset = 0;
		} else {
			barOffset = -9;
			cannonOffset = 7;
		}

		// The cannon moves down 7 pixels when the bottom strip is missing, matching the class
		// comment.
		cannon.place(Camera.scale(365L, GameUtil.width), Camera.bottomY + cannonOffset, Graphics.TOP | Graphics.HCENTER);
		dial.setTransform(0);
		dial.setFrame(0);
		panel.setSequence(1);
		dial.place(midX, Camera.bottomY - barOffset - 11, Graphics.TOP | Graphics.HCENTER);
		panel.place(midX - 1, Camera.bottomY - barOffset - 5, Graphics.TOP | Graphics.HCENTER);
		// The score plate sits flush on the bottom edge of the view, raised by barOffset.
		hudY = Camera.bottomY - scoreImage.getHeight() - barOffset;
		hudX = midX - scoreImage.getWidth() / 2;
		if (bonusRound) {
			dropper.place(midX, Camera.viewY + Camera.toScreenY(Camera.scale(180L, 180224L)), Graphics.BOTTOM | Graphics.HCENTER);
		}

	}

	/**
	 * Loads the four fonts into slots 0 to 3, the tile strip, the ball icon and the HUD
	 * animations; run() calls this once before any stage.
	 */
	private void loadImages() throws Exception {

		GameUtil.initFonts(4);
		GameUtil.loadFont(GameUtil.resources, 14, 0);
		GameUtil.loadFont(GameUtil.resources, 18, 1);
		GameUtil.loadFont(GameUtil.resources, 22, 2);
		GameUtil.loadFont(GameUtil.resources, 26, 3);

		tileImage = GameUtil.resources.loadRawImage(30);
		ballImage = GameUtil.resources.loadRawImage(31);

		Camera.livesSpacing = 4;

		cannon = Animation.load(32, 33);
		cannon.setSequence(0);
		cannon.reset();

		dial = Animation.load(34, 35);
		dial.setFrame(0);
		dial.reset();

		panel = Animation.load(36, 37);
		panel.setSequence(0);
		panel.reset();

		scoreImage = GameUtil.resources.loadImage(38);

	}

	/**
	 * Blocks hold 80 entries without bounds checks; each keeps its group as its type.
	 */
	private void addBlock(int type, Image image, Image image2, int x, int y, int x2, int y2) {

		blocks[blockCount] = new TiledLine(x, y, x2, y2);
		blocks[blockCount].type = type;
		blocks[blockCount].setImages(image, image2);
		blockCount++;
	}

	private void addItem(int type, int x, int y, int x2, int y2) {

		// The item array is created lazily with room for 120 entries and is not bounds checked.
		if (items == null) {

			items = new TiledLine[120];
		}

		items[itemCount] = new TiledLine(x, y, x2, y2);
		items[itemCount].type = type;
		itemCount++;

	}

	private void clearItems() {

		// Items only feed drawLevel(), which clears them once they are baked into buffer.
		for (int i = 0; i < itemCount; i++)
			items[i] = null;

		itemCount = 0;
	}

	// inserts the sprite into the list kept sorted by y
	private Sprite spawnEnemy(int posX, int posY, int type, int param) {
		Sprite sprite = new Sprite(posX, posY, type, param);

		int j;
		// Finds the first slot whose sprite is not above the new one; e.g. y values 10 and 30 with
		// a new y of 20 give j = 1.
		for (j = 0; enemies[j] != null && enemies[j].y < sprite.y; j++) ;
		if (enemies[j] != null) {
			// Shifts the tail one slot right, which needs a free slot after enemyCount in the
			// 40-slot array.
			for (int k = enemyCount; k != j; k--) enemies[k] = enemies[k - 1];
		}

		enemies[j] = sprite;
		enemyCount++;
		return sprite;
	}

	// moves the sprite to the end of the list
	private void removeEnemy(Sprite s) {
		int i;
		// The sprite stays in the list and enemyCount is unchanged; it only moves to the last
		// index, so it is drawn last.
		for (i = 0; enemies[i] != null && enemies[i] != s; i++) ;
		if (enemies[i] == s) {
			for (int j = i; j < enemyCount - 1; j++) {
				enemies[j] = enemies[j + 1];
			}
			enemies[enemyCount - 1] = s;
		}
	}

	private void queueEnemy(Sprite s) {
		// The queue holds 15 entries; queueEnemy() does not check that bound.
		queue[queueCount] = s;
		queueCount++;
	}

	/**
	 * Moves the aimer marker to the top center of the target at queueHead, or hides it off-screen
	 * once every target is hit.
	 */
	private void advanceQueue() {
		if (queueHead < queueCount) {
			Sprite s = queue[queueHead];
			long targetX = s.x + (s.width >> 1);
			long targetY = s.y;
			if (aimer.sequence != 0) aimer.setSequence(0);
			aimer.place(Camera.toScreenX(targetX), Camera.toScreenY(targetY), Graphics.HCENTER | Graphics.VCENTER);
		} else {
			aimer.moveTo(-100, -100);
			aimer.setSequence(-2);
		}
	}

	/**
	 * Only targets in the queue and not already hit score; the combo goes up when the next target
	 * in order is hit, or any target while this launch already hit something with a combo running.
	 */
	private void hitEnemy(Sprite sprite) {
		int idx;
		if ((idx = GameUtil.findSprite(queue, queueCount, sprite)) != -1 && !sprite.hit) {

			if (idx == queueHead || (hitsThisLaunch > 0 && combo > 0)) {
				cannon.trigger(5);
				int spriteScreenX = Camera.toScreenX(sprite.x);
				int spriteScreenY = Camera.toScreenY(sprite.y);
				int halfW = Camera.toScreenX(sprite.width) >> 1;
				int halfH = Camera.toScreenY(sprite.height) >> 1;

				if (!extraLifeShown) {
					popupX = Camera.viewX + spriteScreenX + halfW;
					popupY = spriteScreenY + halfH;
					messageTimer = 1000;
				}

				combo++;
				// Each combo hit scores 10 times the combo, so the third in a row gives 30; an
				// out-of-order hit resets the combo and gives 10.
				roundScore += 10 * combo;

				if (maxCombo < combo) maxCombo = combo;

				// comboText reads "x" and the combo; for combo 12 it reads "x12", and below 10 the
				// third character is 'N', the text line marker.
				comboText[0] = 'x';
				if (combo < 10) {
					comboText[1] = (char)('0' + combo);
					comboText[2] = 'N';
				} else {
					comboText[1] = '1';
					comboText[2] = (char)('0' + combo % 10);
				}

				// Keeps the popup from starting above the top of the view.
				if (popupY < Camera.viewY) popupY = Camera.viewY;
			} else if (!sprite.hit) {
				cannon.trigger(4);
				combo = 0;
				roundScore += 10;
			}

			// extra life every 4000 points
			if (totalScore + roundScore > bonusLevel * 4000) {
				lives++;
				bonusLevel++;
				messageTimer = 2500;
				extraLifeShown = true;
			}

			hitsThisLaunch++;
			super.needsRedraw = true;
			sprite.hit = true;
			// Skips the head past every hit target; hitting index 1 and then index 0 of three
			// targets leaves queueHead at 2.
			for (; queueHead < queueCount && queue[queueHead].hit; queueHead++) ;
			if (sprite.anim != null) sprite.anim.trigger(1);
		}
		// The score digits are refreshed on every call, even when the sprite did not count.
		GameUtil.formatNumber(scoreChars, totalScore + roundScore, false, '0');
		advanceQueue();
	}

	/**
	 * Empties the enemy, block and item lists before a new stage is loaded; the queue count is
	 * zeroed here too.
	 */
	private void reset() {

		for (int i = 0; i < enemyCount; i++) {
			enemies[i] = null;
			if (enemyCount < 15) queue[i] = null;
		}

		queueCount = 0;
		enemyCount = 0;

		for (int i = 0; i < blockCount; i++)
			blocks[i] = null;

		blockCount = 0;
		clearItems();

	}

	/**
	 * Mode 0 is a normal stage, 1 uses the alternate set, and 2 adds the larger ball and the
	 * dropper of the bonus round. Images and the ball animation are loaded again only when their
	 * ids change.
	 */
	private void loadLevel(int index, int mode) {

		int id = -1;
		int altTargetAnimId = -1;
		int targetAnimId = -1;

		// stageData: [0] background image, [1] block image with the vertical one at [1] + 1, [2]
		// and [3] target and ball animations for mode 0, [4] and [5] for the other modes, [6] to
		// [8] line colors, [9] marker image.
		int[] stageData = LevelData.stages[index];

		if (Camera.viewWidth >= 100)
			ensureImage(Camera.viewWidth, Camera.viewHeight);

		fillImage(0, stageData[0]);

		// lineColors is indexed by item type minus 5, so type 5 uses entry 7, type 6 entry 6 and
		// type 7 entry 8.
		lineColors[0] = stageData[7];
		lineColors[1] = stageData[6];
		lineColors[2] = stageData[8];
		markerImageId = stageData[9];

		if (stageData[1] != blockImageIndex) {

			blockImage = GameUtil.resources.loadImage(stageData[1]);
			verticalBlockImage = GameUtil.resources.loadImage(stageData[1] + 1);
			blockImageIndex = stageData[1];
		}

		// Every load starts as a normal round with the normal ball radius; mode 2 overrides both
		// below.
		bonusRound = false;
		ball.setRadius(6144L);

		if (mode == 0) {
			id = stageData[3];
			targetAnimId = stageData[2];
		}

		if (mode == 1 || mode == 2) {
			id = stageData[5];
			altTargetAnimId = stageData[4];
			if (mode == 2) {
				ball.setRadius(10240L);
				bonusRound = true;
			}
		}

		if (bonusRound) {
			dropper = Animation.load(119, -1);
			dropper.setImage(cannon.image);
			dropper.setSequence(1);
		} else {
			dropper = null;
		}

		// Only the target animation of the chosen mode is loaded; the other stays null, which
		// drawBanner() relies on to pick one.
		targetAnim = targetAnimId == -1 ? null : Animation.load(targetAnimId, targetAnimId + 1);
		altTargetAnim = altTargetAnimId == -1 ? null : Animation.load(altTargetAnimId, altTargetAnimId + 1);

		// A ball animation id of -1 is loaded like any other id when it differs from the previous
		// one.
		if (ballAnimId != id) {
			ballAnim = null;
			ballAnim = Animation.load(id, id + 1);
		}

		ballAnimId = id;
	}

	/**
	 * Reflects x about the field width, so 0 becomes 180224 and 40000 becomes 140224.
	 */
	private static int mirror(int x) {
		return 180224 - x;
	}

	/**
	 * Reads only the stage index of a stage record, so showChapter() can name the level before
	 * playStage() runs; a failed read leaves 0.
	 */
	private void loadMeta(int index) {
		stageIndex = 0;
		try {
			GameUtil.resources.open(index);
			stageIndex = GameUtil.resources.readShorts(2)[0];
		} catch (Exception e) {
		}
	}

	/**
	 * Builds a stage from a resource record and leaves it ready to draw on screen 1; any exception
	 * while reading ends the load silently, with what was built so far kept.
	 */
	private void playStage(int index, boolean allowMirror) {
		reset();
		grid.clear();
		messageTimer = 0;
		combo = 0;
		try {
			// Half the stages that allow it are played mirrored left to right.
			mirrored = GameUtil.random(0, 100, true) >= 50;
			if (!allowMirror) mirrored = false;

			// Record layout: stage index, mode, ball count, then for each of 8 groups a count and
			// four shorts per entry, then a sprite count and each sprite's type, link, x, y, point
			// count and up to two points.
			int i = 0;
			GameUtil.resources.open(index);
			short[] data = GameUtil.resources.readShorts(2);

			stageIndex = data[i++];
			loadLevel(stageIndex, data[i++]);

			// The stored count includes the ball in play, so ballsLeft starts one lower;
			// the bonus round always gets 1.
			ballsLeft = data[i++] - 1;
			if (bonusRound) ballsLeft = 1;

			for (int group = 0; group < 8; group++) {
				short count = data[i++];
				for (int j = 0; j < count; j++) {
					int vx1 = Camera.scale(data[i++], 180224L);
					int vy1 = Camera.scale(data[i++], 180224L);
					int vx2 = Camera.scale(data[i++], 180224L);
					int vy2 = Camera.scale(data[i++], 180224L);

					// Mirroring also swaps the two endpoints, so the same segment is stored with
					// its start and end exchanged.
					if (mirrored) {
						int tx0 = mirror(vx1);
						int tx1 = mirror(vx2);
						vx1 = tx1;
						vx2 = tx0;
						int ty = vy2;
						vy2 = vy1;
						vy1 = ty;
					}

					// Group 0 are walls; group 2 are posts, each stored as an item to draw and a
					// 1024-unit tall block to collide with, with a second post only when its point
					// is nonzero.
					if (group == 0) addBlock(group, blockImage, verticalBlockImage, vx1, vy1, vx2, vy2);
					if (group == 2) {
						addItem(group, vx1, vy1, vx1, vy1);
						addBlock(group, null, null, vx1, vy1, vx1, vy1 + 1024);
						if (vx2 > 0 || vy2 > 0) {
							addItem(group, vx2, vy2, vx2, vy2);
							addBlock(group, null, null, vx2, vy2, vx2, vy2 + 1024);
						}
					}

					// Groups 3 and 4 are markers that drawLevel() draws in opposite orientations,
					// so mirroring swaps the group to keep them facing the right way.
					if (group == 3 || group == 4) {
						int g = group;
						if (mirrored) {
							if (group == 3) g = 4;
							else g = 3;
						}
						addItem(g, vx1, vy1, vx1, vy1);
						if (vx2 > 0 || vy2 > 0) {
							addItem(g, vx2, vy2, vx2, vy2);
						}
					}

					if (group == 5 || group == 6 || group == 7) {
						addItem(group, vx1, vy1, vx2, vy2);
					}
				}
			}

			// Blocks enter the grid only after every group is read, so the collision cells see the
			// whole stage.
			for (int j = 0; j < blockCount; j++) {
				grid.add(blocks[j]);
			}

			GameUtil.shuffle(typeCycle, typeCycle.length);
			short snum = data[i++];
			for (int j = 0; j < snum; j++) {
				short type = data[i++];
				short link = data[i++];
				short sx = data[i++];
				short sy = data[i++];
				int ex = Camera.scale(sx, 180224L);
				if (mirrored) ex = mirror(ex);

				// Every type 6 entry takes the next shuffled cycle value; with three 2s, two 7s
				// and one 6, the sixth one wraps back to the first value.
				if (type == 6) {
					type = typeCycle[j % typeCycle.length];
				}

				Sprite sprite = spawnEnemy(ex, Camera.scale(sy, 180224L), type, link);
				// Types 0, 1, 6 and 7 are targets queued for scoring; 2 are bumpers and 3 to 5
				// teleporters, each with its collision shape and animation.
				switch (type) {
					case 0:
						sprite.setShape(segmentsA);
						sprite.setAnimation(targetAnim);
						sprite.anim.setSequence(0);
						queueEnemy(sprite);
						break;
					case 1:
						sprite.setShape(segmentsB);
						sprite.setAnimation(altTargetAnim);
						sprite.anim.setSequence(0);
						queueEnemy(sprite);
						break;
					case 2:
						sprite.setShape(segmentsB);
						sprite.setAnimation(bumperAnim);
						sprite.anim.setSequence(0);
						break;
					case 3:
					case 4:
					case 5:
						sprite.setShape(segmentsC);
						sprite.setAnimation(teleporterAnim);
						sprite.anim.setSequence(0);
						break;
					case 6:
					case 7:
						sprite.setShape(segmentsB);
						sprite.setAnimation(altTargetAnim);
						sprite.anim.setSequence(type - 6);
						queueEnemy(sprite);
						break;
					case 50:
						continue;
					default:
						break;
				}
				// x was mirrored as the left edge, so moving left by the width puts the mirrored
				// sprite back over its mirrored area.
				if (mirrored) sprite.move(-sprite.width, 0L);

				// Bonus round positions are stored as centers, so they are shifted by half the
				// size.
				if (bonusRound) sprite.move(-sprite.width >> 1, -sprite.height >> 1);

				short numPoints = data[i++];
				int v0x = 0;
				int v0y = 0;
				int v1x = 0;
				int v1y = 0;

				// Point count 0 leaves motion still; points are scaled like the other coordinates
				// and passed as motion parameters.
				if (numPoints > 0) {
					v0x = Camera.scale(data[i++], 180224L);
					v0y = Camera.scale(data[i++], 180224L);
					if (numPoints > 1) {
						v1x = Camera.scale(data[i++], 180224L);
						v1y = Camera.scale(data[i++], 180224L);
					}

					if (mirrored) {
						v0x = -v0x;
						if (numPoints == 2) {
							int tx0 = mirror(v1x);
							v1x = mirror(v1y);
							v1y = tx0;
						}
					}
				}

				sprite.setMotion(numPoints, v0x, v0y, v1x, v1y);
			}

			// Shuffles the target order, so aimer and combo order differ each play.
			GameUtil.shuffleSprites(queue, queueCount, 40);

			ball.setAnimation(this.ballAnim);

			// Screen 1 is set before baking the level and aiming at the first target.
			screen = 1;
			drawLevel();
			queueHead = 0;
			advanceQueue();
			GameUtil.collectGarbage();

		} catch (Exception e) {
		}
	}

	/**
	 * Tiles the strip across minX..minX + width at row y, placing image point (originX, originY)
	 * at each cell's corner.
	 */
	private void drawTiledRow(final Graphics graphics, final int originX, final int originY, final int tileW, final int tileH, final int minX, final int y, final int width) {
		for (int x = minX; x < (minX + width); x += tileW) {
			graphics.setClip(minX, y, width, tileH);
			graphics.clipRect(x, y, tileW, tileH);
			graphics.drawImage(tileImage, (x - originX), (y - originY), Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * The first character of text picks the layout: 'V', 'P' and 'J' use a 90 by 90 frame, 'C',
	 * 'V' and 'P' show a target animation ('P' in sequence 1), and 'B' shows three balls.
	 */
	private void drawBanner(Graphics graphics) {
		int w = 100;
		int h = 120;
		if (text[0] == 'V' || text[0] == 'P' || text[0] == 'J') {
			w = 90;
			h = 90;
		}

		drawGradient(graphics, 0, 0, GameUtil.width, GameUtil.height);
		drawCenteredFrame(graphics, w, h, null, 0);

		int cx = frameX + (w >> 1);
		int cy = frameY + (h >> 1);

		// The first segment is drawn near the top of the frame and the second near its bottom.
		int start = GameUtil.findSegment(text, 0, 1);
		GameUtil.drawWrapped(graphics, text, start, 0, GameUtil.height, cx, frameY + 8, 17, 3, 10, -1);

		start = GameUtil.findSegment(text, 1, 0);
		GameUtil.drawWrapped(graphics, text, start, 0, GameUtil.height, cx, frameY + h - 8, 33, 3, 10, -1);

		if (text[0] == 'C' || text[0] == 'V' || text[0] == 'P') {

			Animation a = targetAnim != null ? targetAnim : altTargetAnim;
			a.setSequence(0);
			if (text[0] == 'P') a.setSequence(1);
			a.place(cx, cy - 5, Graphics.HCENTER | Graphics.VCENTER);
			a.drawClipped(graphics, 0, 0, GameUtil.width, GameUtil.height, 0, 0);
		}

		if (text[0] == 'B') {
			Animation ballAnim;
			(ballAnim = ball.anim).setSequence(0);
			ballAnim.place(cx, cy - 10 - 4, Graphics.BOTTOM | Graphics.HCENTER);
			ballAnim.draw(graphics);

			ballAnim.place(cx + 10, cy + 10 - 4, Graphics.BOTTOM | Graphics.HCENTER);
			ballAnim.draw(graphics);
			ballAnim.place(cx - 10, cy + 10 - 4, Graphics.BOTTOM | Graphics.HCENTER);
			ballAnim.draw(graphics);
		}
	}

	/**
	 * With restart, startStage() runs first, so the banner is drawn over a freshly laid out stage
	 * on screen 1.
	 */
	private void showBanner(int id, boolean restart) {
		text = Texts.getChars(id);
		cursor = id;
		GameUtil.formatNumber(scoreChars, totalScore, true, '0');
		GameUtil.formatNumber(ballDigits, ballsLeft, true, ' ');
		if (restart) {
			startStage();
		}
		popup = 11;
		redraw();
		// Waits for a key in mask 288, bits 0x100 and 0x20.
		waitKey(0, 288);
		text = null;
	}

	/**
	 * Shows each segment of the text on its own page and waits for a key, or 30 seconds, before
	 * the next; it stops when the next segment is missing.
	 */
	private void showMessages(int id) {
		setScreen(22);
		text = Texts.getChars(id);
		cursor = 0;
		while (GameUtil.findSegment(text, cursor, 0) != -1) {
			redraw();
			waitKey(30000, 65535);
			cursor++;
		}
		text = null;
	}

	private int askSound(int id) {
		setScreen(21);
		text = Texts.getChars(id);
		redraw();
		int key = waitKey(0, 32504);
		text = null;
		// Any pressed key among the bits of 0x54b0 answers yes, so any other key turns sound off.
		if ((key & 0x54b0) != 0) {
			return 1;
		}
		return 0;
	}

	/**
	 * Plays tutorial stage 94 with fixed lives and score, then stage 95 when the first one ends
	 * through its 'K' script marker; the player's lives and score are put back afterwards.
	 */
	private void runTutorial() throws Exception {
		tutorialActive = true;
		tutorialWaiting = true;
		tutorialPos = 0;
		tutorialStep = 0;
		text = Texts.getChars(92);
		int savedLives = this.lives;
		int savedScore = this.totalScore;
		this.totalScore = 0;
		this.lives = 3;
		startStage();
		power = 4000;
		playStage(94, false);
		if (playLoop() == -2) {
			playStage(95, false);
			playLoop();
		}
		this.lives = savedLives;
		this.totalScore = savedScore;
		text = null;
		tutorialActive = false;
		firstRun = false;
	}

	// returns the simulated keys of the tutorial, or a negative code to leave it
	private int tutorialKeys() {
		int keys = 0;
		if (tutorialWaiting) {
			int pos;
			do {
				if (!tutorialWaiting) {
					return keys;
				}
				popup = 20;
				redraw();
				// Key bit 0x100 marks the leave code -3, returned when the next 'S' segment ends
				// the wait.
				if (waitKey(7000, 1048575) == 256) {
					keys = -3;
				}
				pos = GameUtil.findSegment(text, tutorialPos, 0);
				if (text[pos] == 'S') {
					popup = -1;
					tutorialWaiting = false;
				}
				tutorialPos++;
			} while (text[pos] != 'K');
			return -2;
		}
		// The steps are checked from last to first, so a step advanced in this call does not also
		// run its next step in the same frame.
		if (tutorialStep == 6 && phase == 1) {
			tutorialStep++;
			tutorialWaiting = true;
		}
		// Step 5 lowers power until 7200, then adds fire (0x20 | 4 = 36); step 6 waits for the
		// ball to return before pausing at the next message.
		if (tutorialStep == 5) {
			keys = 4;
			if (power <= 7200) {
				power = 7200;
				keys = 36;
				tutorialStep++;
			}
		}
		if (tutorialStep == 4) {
			keys |= 0x10;
			if (angle >= 281) {
				angle = 281;
				tutorialStep++;
			}
		}
		// Step 3 waits for the launched ball to come back to the cannon before the next message.
		if (tutorialStep == 3 && phase == 1) {
			tutorialStep++;
			tutorialWaiting = true;
		}
		// Steps 0 to 2 turn the cannon left to 250 degrees, raise power to 8000 and fire; steps 0
		// and 1 each pause at a message when done.
		if (tutorialStep == 2) {
			keys |= 0x20;
			tutorialStep++;
		}
		if (tutorialStep == 1) {
			keys |= 2;
			if (power >= 8000) {
				tutorialStep++;
				tutorialWaiting = true;
			}
		}
		if (tutorialStep == 0) {
			keys |= 8;
			if (angle <= 250) {
				angle = 250;
				tutorialStep++;
				tutorialWaiting = true;
			}
		}
		return keys;
	}

	/**
	 * Draws the tile strip on every other 16 by 15 cell over a black screen, alternating the
	 * starting cell column by column.
	 */
	private void drawCheckerboard(final Graphics graphics) {
		GameUtil.applyClip(graphics);
		graphics.setColor(0);
		graphics.fillRect(0, 0, GameUtil.width, GameUtil.height);
		// draws checkerboard background
		boolean odd = true;
		for (int x = 0; x < GameUtil.width; x += 16) {
			boolean draw = !odd;
			odd = !odd;
			for (int y = 0; y <= GameUtil.height; y += 15) {
				if (draw) {
					GameUtil.clip(graphics, x, y, 16, 15);
					graphics.drawImage(tileImage, x, y - 1, Graphics.TOP | Graphics.LEFT);
				}
				draw = !draw;
			}
		}
	}

	/**
	 * Draws a title box and three best-score rows with equal gaps; best scores are listed in
	 * difficulty order.
	 */
	private void drawScores(Graphics graphics) {
		drawCheckerboard(graphics);
		int top = GameUtil.height / 7;
		int w = GameUtil.width - 4;
		drawFrame(graphics, 2, top, w, 23, null, 0);
		GameUtil.drawText(3, graphics, text, 2 + (w >> 1), top + 11, 3, 0, 0);
		GameUtil.applyClip(graphics);
		char[] digits = new char[5];
		int bottomMargin = top;
		int listTop = top + 30;
		// The list box leaves a margin equal to top below; height 160 gives top 22, list top 52
		// and gap (160 - 52 - 22 - 69) / 4 = 4, where 69 is three 23-pixel rows.
		int gap = (GameUtil.height - listTop - bottomMargin - 69) / 4;
		drawFrame(graphics, 2, listTop, w, 4 * gap + 69, null, 0);
		int y = listTop + gap;
		for (int i = 0; i < 3; i++) {
			int start = GameUtil.findSegment(text, 0, i + 1);
			GameUtil.drawTextRange(3, graphics, text, start, start, 100, 7, y + 7, 20, 0, 0);
			GameUtil.writeNumber(digits, bestScores[i]);
			GameUtil.drawText(3, graphics, digits, 2 + w - 5, y + 7, 24, 0, 0);
			y += 23 + gap;
		}
	}

	private void showScores() throws Exception {
		text = Texts.getChars(65);
		setScreen(19);
		redraw();
		waitKey(0, 288);
		text = null;
	}

	/**
	 * Draws the scrolling credits over horizontal color bands; cursor holds the scroll offset of
	 * the first text line.
	 */
	private void drawCredits(Graphics graphics) {
		// Skips lines already scrolled off; cursor -35 gives firstLine 3, drawn at y = -35 + 30 =
		// -5.
		int firstLine = cursor >= -10 ? 0 : -cursor / 10;
		int scroll = cursor;
		int pos = GameUtil.findSegment(text, 0, firstLine);
		GameUtil.applyClip(graphics);
		int y = 0;
		for (int i = 0; i < scrollColors.length; i++) {
			graphics.setColor(scrollColors[i]);
			graphics.fillRect(0, y, GameUtil.width, 4);
			y += 4;
		}
		int lineY = scroll + firstLine * 10;
		for (; pos >= 0 && pos < text.length; pos++) {
			pos = GameUtil.drawTextRange(3, graphics, text, pos, 0, 100, GameUtil.halfWidth, lineY, 17, 0, -1);
			lineY += 10;
			// Stops once a line would start below the screen.
			if (lineY > GameUtil.height) {
				return;
			}
		}
	}

	/**
	 * Scrolls the credits 1 pixel every 50 ms until the text has left the top or a key is pressed.
	 */
	private void showCredits() {
		setScreen(18);
		text = Texts.getChars(91);
		GameUtil.resetTimer();
		int acc = 0;
		int textHeight = 10 * GameUtil.countLines(text, 0);
		GameUtil.watchKeys(32);
		scrollColors = new int[GameUtil.height / 4 + 1];
		long[] colorState = new long[6];
		colorState[0] = 100L;
		colorState[1] = 150L;
		colorState[2] = 200L;
		// The three color channels start at different positions and speeds, so the bands mix
		// colors.
		colorState[3] = Camera.scale(100L, 180224L);
		colorState[4] = Camera.scale(400L, 180224L);
		colorState[5] = Camera.scale(700L, 180224L);
		for (int i = scrollColors.length - 1; i >= 0; i--) {
			scrollColors[i] = nextColor(10, colorState);
		}
		while (cursor > -textHeight) {
			cursor = GameUtil.height - (int) (GameUtil.totalElapsed() / 50L);
			redraw();
			if (GameUtil.anyKeyPressed()) {
				break;
			}
			GameUtil.sleep(2);
			// About every 40 ms a new color enters at the top and the older bands shift down.
			if ((acc = (int) (acc + GameUtil.elapsed())) > 40) {
				int color = nextColor(acc, colorState);
				for (int i = scrollColors.length - 1; i > 0; i--) {
					scrollColors[i] = scrollColors[i - 1];
				}
				scrollColors[0] = color;
				acc = 0;
			}
		}
		scrollColors = null;
		text = null;
	}

	/**
	 * Draws the story picture under optional tile strips, and stores in cursor the y just below
	 * the picture, where showStory() starts the text.
	 */
	private void drawStory(Graphics graphics) {
		boolean strips = Camera.bottomStrip && Camera.topStrip;
		GameUtil.applyClip(graphics);
		graphics.setColor(0);
		graphics.fillRect(0, 0, GameUtil.width, GameUtil.height);
		int y = 0;
		if (strips) {
			drawTiledColumn(graphics, tileImage, 0, -1, 0, Camera.altTiles, 16, 16);
			drawTiledColumn(graphics, tileImage, 0, GameUtil.height - 1 - 16, 0, Camera.altTiles, 16, 16);
			y = 16;
		}
		if (splashImage != null) {
			GameUtil.applyClip(graphics);
			if (GameUtil.height < 128) {
				y = GameUtil.height - 128;
			}
			cursor = y + splashImage.getHeight();
			graphics.drawImage(splashImage, GameUtil.halfWidth, y - 1, Graphics.TOP | Graphics.HCENTER);
		}
		GameUtil.drawText(3, graphics, skipText, 2, 7, 6, 0, 0);
	}

	/**
	 * Walks the story text: 'I' and a digit show a picture, 'R' waits for a key, and other runs
	 * are typed out by showText(); key bit 0x100 skips the rest of the story.
	 */
	private void showStory(int id) throws Exception {
		// Byte sizes passed with each picture file, indexed by the picture digit.
		int[] fileSizes = { 2271, 2431, 1867, 2419, 2202, 2110, 2516, 2599, 114 };
		setScreen(9);
		char[] chars = Texts.getChars(id);
		int pos = 0;
		int margin = Camera.bottomStrip && Camera.topStrip ? 15 : 0;
		int loaded = -1;
		while (pos < chars.length) {
			// 'I' followed by a digit selects the picture
			if (chars[pos] == 'I') {
				pos++;
				int index;
				if ((index = chars[pos] - 48) != loaded) {
					// Digit 8 shows picture 7.
					if (index == 8) {
						index = 7;
					}
					splashImage = GameUtil.resources.loadImageFile(new StringBuffer().append("h").append(index).append(".png").toString(), fileSizes[index]);
					loaded = index;
				}
				// The banner bounds follow the picture height, widened by 15 pixels when both tile
				// strips show.
				bannerTop = GameUtil.halfHeight - splashImage.getHeight() / 2 - margin;
				bannerBottom = GameUtil.halfHeight + splashImage.getHeight() / 2 + margin;
				pos++;
				redraw();
			}
			if (chars[pos] == 'R') {
				// A key without bit 0x100 moves on past the 'R'; with it the story ends and pos
				// becomes -1, so no final wait.
				if ((waitKey(0, 288) & 0x100) == 0) {
					pos++;
					continue;
				}
				pos = -1;
			} else {
				redraw();
				int y = cursor + 5;
				if ((pos = showText(2, 20, chars, pos, GameUtil.halfWidth, y, 10, 17, 0, 1)) != -1) {
					continue;
				}
			}
			break;
		}
		if (pos >= 0) {
			waitKey(0, 288);
		}
		splashImage = null;
		GameUtil.collectGarbage();
	}

	/**
	 * Draws the typed text from startIndex to endIndex, moving down a line at each 'N' and
	 * stopping at 'R'.
	 */
	private void drawTextPage(Graphics graphics) {
		int pos = startIndex;
		int line = 0;
		int visibleBefore = visibleCount - 1;
		for (; pos <= endIndex && pos < text.length; pos++) {
			if ((pos = GameUtil.drawTextRange(fontId, graphics, text, pos, endIndex - visibleBefore, visibleCount, posX, posY + line * lineHeight, anchorFlags, charWidth, glyphSpacing)) < text.length && text[pos] == 'N') {
				line++;
			}
			if (pos < text.length && text[pos] == 'R') {
				return;
			}
		}
	}

	// types the text out until 'R'; returns the stop position or -1 when skipped
	private int showText(int font, int delay, char[] chars, int start, int x, int y, int lh, int anchor, int cellWidth, int spacing) {
		savedScreen = screen;
		endIndex = start;
		startIndex = start;
		this.text = chars;
		fontId = font;
		posX = x;
		posY = y;
		lineHeight = lh;
		visibleCount = 1;
		anchorFlags = anchor;
		charWidth = cellWidth;
		glyphSpacing = spacing;
		screen = 8;
		int keys = 0;
		if (delay > 0) {
			resetKeys(288);
			while (keys == 0 && endIndex < chars.length && chars[endIndex] != 'R') {
				keys = pollKeys();
				// When a full repaint is pending, the saved screen is drawn once under the text,
				// then screen 8 draws over it.
				if (super.active) {
					screen = savedScreen;
					redraw();
					screen = 8;
					super.active = true;
				}
				redraw();
				endIndex++;
				GameUtil.sleep(delay);
			}
		}
		if ((keys & 0x100) == 0) {
			while (endIndex < chars.length && chars[endIndex] != 'R') {
				endIndex++;
				visibleCount++;
			}
			redraw();
		} else {
			endIndex = -1;
		}
		screen = savedScreen;
		this.text = null;
		return endIndex;
	}

	/**
	 * Covers the screen in black by wipeProgress out of 1024; type 0 on a 176-wide screen at 512
	 * covers 88 * 512 >> 10 = 44 pixels from each side.
	 */
	private void drawWipe(Graphics graphics) {
		graphics.setColor(0);
		GameUtil.applyClip(graphics);
		if (wipeProgress >= 1024) {
			graphics.fillRect(0, 0, GameUtil.width, GameUtil.height);
			return;
		}
		if (wipeType == 0) {
			int w = GameUtil.halfWidth * wipeProgress >> 10;
			graphics.fillRect(0, 0, w, GameUtil.height);
			graphics.fillRect(GameUtil.width - w, 0, w, GameUtil.height);
		}
		if (wipeType == 1) {
			int h = GameUtil.halfHeight * wipeProgress >> 10;
			graphics.fillRect(0, 0, GameUtil.width, h);
			graphics.fillRect(0, GameUtil.height - h, GameUtil.width, h);
		}
		// Types 2 and 3 grow eleven bars, type 3 growing the right-hand bars leftwards; type 4
		// grows a grid of centered boxes and type 5 bars that widen more to the right.
		if (wipeType == 2) {
			int step = GameUtil.width / 10;
			int w = (GameUtil.width * wipeProgress >> 10) / 10;
			for (int i = 0; i < 11; i++) {
				graphics.fillRect(i * step, 0, w, GameUtil.height);
			}
		}
		if (wipeType == 3) {
			int step = GameUtil.width / 10;
			int w = (GameUtil.width * wipeProgress >> 10) / 10;
			for (int i = 0; i < 5; i++) {
				graphics.fillRect(i * step, 0, w, GameUtil.height);
			}
			for (int i = 5; i < 11; i++) {
				graphics.fillRect((i + 1) * step - w, 0, w, GameUtil.height);
			}
		}
		if (wipeType == 4) {
			int cell = GameUtil.width / 10;
			int columns = GameUtil.width / cell + 1;
			int rows = GameUtil.height / cell + 1;
			int h = (GameUtil.height * wipeProgress >> 10) / rows;
			int w = (GameUtil.width * wipeProgress >> 10) / columns;
			int offsetX = (cell - w) / 2;
			int offsetY = (cell - h) / 2;
			for (int row = 0; row < rows; row++) {
				for (int column = 0; column < columns; column++) {
					graphics.fillRect(column * cell + offsetX, row * cell + offsetY, w, h);
				}
			}
		}
		if (wipeType == 5) {
			int cell = GameUtil.width / 10;
			int columns = GameUtil.width / cell + 1;
			for (int i = 0; i < columns; i++) {
				int w;
				graphics.fillRect(i * cell, 0, (w = (GameUtil.width * wipeProgress >> 10) / columns) + 5 * w * i / cell, GameUtil.height);
			}
		}
	}

	/**
	 * Uncovers transitionImage by wipeProgress; only types 0 and 4 have partial steps, and every
	 * type ends with the whole image at 1024.
	 */
	private void drawReveal(Graphics graphics) {
		int progress;
		if ((progress = wipeProgress) >= 1024) {
			GameUtil.applyClip(graphics);
			graphics.drawImage(transitionImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			return;
		}
		if (wipeType == 0) {
			int w = GameUtil.halfWidth * progress >> 10;
			GameUtil.clip(graphics, 0, 0, w, GameUtil.height);
			graphics.drawImage(transitionImage, -GameUtil.halfWidth + w, 0, Graphics.TOP | Graphics.LEFT);
			GameUtil.clip(graphics, GameUtil.width - w, 0, w, GameUtil.height);
			graphics.drawImage(transitionImage, GameUtil.halfWidth - w, 0, Graphics.TOP | Graphics.LEFT);
		}
		if (wipeType == 4) {
			int columns = GameUtil.width / 20 + 1;
			int rows = GameUtil.height / 20 + 1;
			int h = (GameUtil.height * wipeProgress >> 10) / rows;
			int w = (GameUtil.width * wipeProgress >> 10) / columns;
			int offsetX = (20 - w) / 2;
			int offsetY = (20 - h) / 2;
			for (int row = 0; row < rows; row++) {
				for (int column = 0; column < columns; column++) {
					GameUtil.clip(graphics, column * 20 + offsetX, row * 20 + offsetY, w, h);
					graphics.drawImage(transitionImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	/**
	 * Plays a covering transition on screen 12.
	 */
	private void wipe(int duration, int type) {
		setScreen(12);
		runTransition(duration, type);
	}

	/**
	 * Paints the current screen into an image first, then uncovers that image on screen 14, and
	 * restores the screen afterwards.
	 */
	private void reveal(int duration, int type) {
		transitionImage = Image.createImage(GameUtil.width, GameUtil.height);
		super.needsRedraw = true;
		super.active = true;
		paint(transitionImage.getGraphics());
		int saved = this.screen;
		this.screen = 14;
		runTransition(duration, type);
		this.screen = saved;
		transitionImage = null;
		GameUtil.collectGarbage();
	}

	/**
	 * Progress is time * 1024 / duration, so 600 ms of 1200 gives 512; a key press jumps straight
	 * to 1024.
	 */
	private void runTransition(int duration, int type) {
		wipeProgress = 0;
		wipeType = type;
		GameUtil.resetTimer();
		int time = 0;
		resetKeys(288);
		while (wipeProgress < 1024 && pollKeys() == 0) {
			time += (int) GameUtil.elapsed();
			wipeProgress = (time << 10) / duration;
			redraw();
			GameUtil.sleep(2);
		}
		wipeProgress = 1024;
		redraw();
	}

	// lets the user pick one of the 'N'-separated options
	private int selectOption(char[] options, int selected, int x, int y, int limit) {
		overlayActive = 1;
		this.overlayText = options;
		optionCount = 1;
		selectedIndex = selected;
		overlayX = x;
		overlayY = y;
		for (int i = 0; i < options.length; i++) {
			if (options[i] == 'N') {
				optionCount++;
			}
		}
		if (limit != 0 && optionCount > limit) {
			optionCount = limit + 1;
		}
		resetKeys(38);
		int keys = 0;
		super.needsRedraw = true;
		while ((keys & 0x20) == 0) {
			keys = pollKeys();
			super.active = true;
			if ((keys & 2) != 0) {
				resetKeys(38);
				selectedIndex--;
				if (selectedIndex < 0) {
					// Moving onto a line that starts with 'I' skips the redraw for that round.
					selectedIndex = 0;
				} else if (options[lineStart(options, selectedIndex)] == 'I') {
					continue;
				}
			}
			if ((keys & 4) != 0) {
				resetKeys(38);
				selectedIndex++;
				if (selectedIndex >= optionCount) {
					selectedIndex = optionCount - 1;
				} else if (options[lineStart(options, selectedIndex)] == 'I') {
					continue;
				}
			}
			redraw();
			GameUtil.sleep(2);
		}
		overlayActive = 0;
		this.overlayText = null;
		return selectedIndex;
	}

	private static int lineStart(char[] chars, int line) {
		int pos = 0;
		for (int i = 0; i < line && pos != -1; i++) {
			if ((pos = GameUtil.indexOf(chars, 'N', pos)) != -1) {
				pos++;
			}
		}
		return pos;
	}

	/**
	 * Six level rows with locked ones hatched; on a partial redraw only the left 28 pixels of the
	 * last picked row are repainted before the cannon is drawn as the cursor.
	 */
	private void drawLevelSelect(Graphics graphics) {
		int top;
		int bottom = top = (GameUtil.height - 120) / 2;
		int gap = (GameUtil.height - top - bottom - 102) / 5;
		if (super.active) {
			drawCheckerboard(graphics);
			for (int i = 0; i < 6; i++) {
				int start = GameUtil.findSegment(levelNames, 0, i);
				int y = top + i * (gap + 17);
				drawTiledRow(graphics, 32, 1, 16, 15, 0, y + 1, GameUtil.width);
				GameUtil.drawTextRange(3, graphics, levelNames, start, start, 100, 28, y + 8, 6, 0, 0);
				GameUtil.applyClip(graphics);
				graphics.setColor(16755972);
				graphics.drawLine(0, y, GameUtil.width, y);
				graphics.drawLine(0, y + 16, GameUtil.width, y + 16);
				graphics.setColor(16767282);
				graphics.drawLine(33, y, 63, y);
				graphics.drawLine(36, y + 16, 51, y + 16);
				// hatches locked levels
				if (unlocked < i) {
					graphics.setColor(0);
					GameUtil.clip(graphics, 0, 0, GameUtil.width, GameUtil.height);
					for (int x = -17; x < GameUtil.width; x += 2) {
						graphics.drawLine(x, y, x + 17, y + 17);
					}
				}
			}
		} else {
			drawTiledRow(graphics, 32, 1, 16, 15, 0, top + pickedLevel * (gap + 17) + 1, 28);
		}
		int y = top + cursor * (gap + 17);
		cannon.setSequence(6);
		cannon.moveTo(2, y);
		cannon.moveBy(0, cannon.height + 2);
		cannon.draw(graphics);
	}

	/**
	 * Returns level 0 without showing anything when nothing is unlocked; otherwise the cursor
	 * moves between 0 and unlocked until fire is pressed.
	 */
	private int selectLevel() {
		cursor = 0;
		if (unlocked < 1) {
			return 0;
		}
		setScreen(23);
		text = Texts.getChars(57);
		super.active = true;
		redraw();
		int keys = 0;
		while ((keys & 0x20) == 0) {
			keys = waitKey(0, 38);
			pickedLevel = cursor;
			if ((keys & 2) != 0 && cursor > 0) {
				cursor--;
				keys = 0;
			}
			if ((keys & 4) != 0 && cursor < unlocked) {
				cursor++;
				keys = 0;
			}
			redraw();
		}
		text = null;
		return cursor;
	}

	/**
	 * Draws four text rows at quarter-height steps with the icon near the top and dividers under
	 * rows two and three.
	 */
	private void drawSummary(Graphics graphics) {
		int h = GameUtil.height;
		int top;
		if ((top = GameUtil.halfHeight - h / 2) < 0) {
			top = 0;
		}
		GameUtil.applyClip(graphics);
		graphics.setColor(0);
		if (super.active) {
			graphics.fillRect(0, 0, GameUtil.width, GameUtil.height);
		}
		int w = GameUtil.width;
		int cx = w >> 1;
		int rowHeight;
		int halfRow = (rowHeight = h / 4) / 2;
		graphics.setColor(16756224);
		Image image = GameUtil.resources.loadImage(96);
		for (int i = 0; i < 4; i++) {
			int start = GameUtil.findSegment(text, i, 0);
			GameUtil.drawWrapped(graphics, text, start, 0, GameUtil.height, cx, top + halfRow + rowHeight * i, 3, 3, 9, 0);
			GameUtil.clip(graphics, 15, 0, w - 30, GameUtil.height);
			if (i == 0) {
				graphics.drawImage(image, cx, top + rowHeight, Graphics.HCENTER | Graphics.VCENTER);
			}
			if (i == 1 || i == 2) {
				graphics.drawLine(0, top + rowHeight * (i + 1), w, top + rowHeight * (i + 1));
			}
		}
	}

	/**
	 * Fills the #1, #2 and #3 placeholders of the summary text and uncovers it with the box
	 * transition.
	 */
	private void showSummary(int accuracy, int comboPoints, int score) throws Exception {
		String s = Texts.get(66);
		text = GameUtil.replace(GameUtil.replace(GameUtil.replace(s, "#1", String.valueOf(accuracy)), "#2", String.valueOf(comboPoints)), "#3",
				String.valueOf(score)).toCharArray();
		setScreen(7);
		reveal(1200, 4);
		waitKey(0, 288);
		text = null;
		splashImage = null;
		GameUtil.collectGarbage();
	}

	/**
	 * The 22 bands use the 11 colors forward then backward, so the pattern is symmetric; i = 11
	 * takes index 10 and i = 21 takes index 0.
	 */
	private void drawBonusScreen(Graphics graphics) {
		GameUtil.applyClip(graphics);
		graphics.setColor(0);
		int h = bannerBottom - bannerTop;
		if (super.active) {
			graphics.fillRect(0, 0, GameUtil.width, GameUtil.height);
			drawTiledColumn(graphics, tileImage, 0, bannerTop - 16, 0, Camera.altTiles, 16, 16);
			drawTiledColumn(graphics, tileImage, 0, bannerBottom - 1, 0, Camera.altTiles, 16, 16);
			GameUtil.drawText(3, graphics, text, GameUtil.halfWidth, bannerTop - 15 + 7, 3, 0, 1);
			GameUtil.drawText(3, graphics, text, GameUtil.halfWidth, bannerBottom + 7, 3, 0, 1);
		}
		int band = h / 22;
		GameUtil.applyClip(graphics);
		for (int i = 0; i < 22; i++) {
			int index;
			if (i < scrollColors.length) {
				index = i;
			} else {
				index = scrollColors.length - 1 - i + scrollColors.length;
			}
			graphics.setColor(scrollColors[index]);
			graphics.fillRect(0, bannerTop + i * band, GameUtil.width, band);
		}
		cannon.drawClipped(graphics, 0, 0, GameUtil.width, GameUtil.height, 0, 0);
		for (int i = 0; i < fallAnims.length; i++) {
			fallAnims[i].drawClipped(graphics, 0, bannerTop, GameUtil.width, h, 0, bannerTop);
		}
	}

	// advances the three bouncing color channels and returns the RGB color
	private static int nextColor(int time, long[] state) {
		for (int i = 0; i < 3; i++) {
			long speed = state[i];
			long value;
			if ((value = state[i + 3] + ((speed * 180224L >> 10) * time >> 10)) < 0L) {
				value *= -1L;
				state[i] *= -1L;
			}
			if (value >= 180224L) {
				value = 180224L;
				state[i] *= -1L;
			}
			state[i + 3] = value;
		}
		return (int) (state[3] * 255L / 180224L) << 16 | (int) (state[4] * 255L / 180224L) << 8
				| (int) (state[5] * 255L / 180224L);
	}

	/**
	 * Animates the bonus-stage screen with ten falling animations and scrolling color bands until
	 * a key is pressed.
	 */
	private void showBonusScreen() throws Exception {
		GameUtil.resetTimer();
		setScreen(6);
		super.active = true;
		resetKeys(288);
		text = Texts.getChars(62);
		Animation template;
		(template = Animation.load(169, 170)).setSequence(0);
		long[] ys = new long[10];
		long[] xs = new long[10];
		fallAnims = new Animation[10];
		long spacing = 15018L;
		bannerTop = GameUtil.halfHeight - 44;
		bannerBottom = GameUtil.halfHeight + 44;
		int direction = GameUtil.random(0, 100, true) > 50 ? 0 : 1;
		// Animations are spaced 15018 units apart across, start at random heights, and are stepped
		// i modulo the frame count frames so they are out of step.
		for (int i = 0; i < 10; i++) {
			xs[i] = (i + 1) * spacing;
			ys[i] = Camera.toWorldY(GameUtil.random(bannerTop, 88, true));
			fallAnims[i] = new Animation();
			fallAnims[i].copyFrom(template);
			fallAnims[i].setSequence(0);
			for (int j = 0; j < i % template.frames.length; j++) {
				fallAnims[i].update(fallAnims[i].frameTime);
			}
		}
		this.scrollColors = new int[11];
		long[] colorState = new long[6];
		for (int i = 0; i < 3; i++) {
			colorState[i] = GameUtil.random(100, 1024, false);
		}
		for (int i = 3; i < 6; i++) {
			colorState[i] = Camera.scale(GameUtil.random(0, 1024, true), 180224L);
		}
		for (int i = this.scrollColors.length - 1; i >= 0; i--) {
			this.scrollColors[i] = nextColor(40, colorState);
		}
		cannon.setSequence(5);
		cannon.moveTo(GameUtil.halfWidth - (cannon.width >> 1), GameUtil.halfHeight + (cannon.height >> 1));
		long minY = Camera.toWorldY(bannerTop);
		long maxY = Camera.toWorldY(bannerBottom + template.height);
		int acc = 0;
		while (pollKeys() == 0) {
			int dt = (int) GameUtil.elapsed();
			for (int i = 0; i < fallAnims.length; i++) {
				fallAnims[i].moveTo(Camera.toScreenX(xs[i]), Camera.toScreenY(ys[i]));
				fallAnims[i].update(dt);
				// Each falls 30 units per millisecond and restarts at the banner top after passing
				// the bottom.
				ys[i] += dt * 30;
				if (ys[i] > maxY) {
					ys[i] = minY;
				}
			}
			cannon.update(dt);
			if ((acc += dt) > 40) {
				int color = nextColor(acc, colorState);
				// A random direction decides whether new colors enter at the first or the last
				// band.
				if (direction == 0) {
					for (int i = this.scrollColors.length - 1; i > 0; i--) {
						this.scrollColors[i] = this.scrollColors[i - 1];
					}
					this.scrollColors[0] = color;
				} else {
					for (int i = 0; i < this.scrollColors.length - 1; i++) {
						this.scrollColors[i] = this.scrollColors[i + 1];
					}
					this.scrollColors[this.scrollColors.length - 1] = color;
				}
				acc = 0;
			}
			redraw();
			GameUtil.sleep(2);
		}
		text = null;
		fallAnims = null;
		this.scrollColors = null;
		GameUtil.collectGarbage();
	}

	/**
	 * Shows the chapter line with the name of the current level below it.
	 */
	private void drawChapter(Graphics graphics) {
		int start = GameUtil.findSegment(levelNames, 0, stageIndex);
		GameUtil.applyClip(graphics);
		graphics.setColor(0);
		graphics.fillRect(0, 0, GameUtil.width, GameUtil.height);
		GameUtil.drawText(3, graphics, text, GameUtil.halfWidth, GameUtil.halfHeight - 7, 3, 0, -1);
		GameUtil.drawTextRange(3, graphics, levelNames, start, start, 100, GameUtil.halfWidth, GameUtil.halfHeight + 7, 3, 0, -1);
	}

	private void showChapter(int chapter) throws Exception {
		setScreen(5);
		text = Texts.getChars(67);
		// The last character becomes '2' plus the chapter number.
		text[text.length - 1] = (char) (50 + chapter);
		titleText = Texts.getChars(68 + chapter);
		redraw();
		waitKey(0, 16777215);
		text = null;
		titleText = null;
	}

	/**
	 * Records a new best for the current difficulty, then clears hasSave before saving so there is
	 * no game left to continue.
	 */
	private void gameOver(char[] message) {
		this.text = message;
		boolean newBest = false;
		if (bestScores[difficulty] < totalScore) {
			bestScores[difficulty] = totalScore;
			newBest = true;
		}
		wipe(1200, GameUtil.random(0, 2, true));
		setScreen(17);
		String scoreLine = Texts.get(55);
		String bestLine = newBest ? Texts.get(56) : " ";
		titleText = GameUtil.replace(scoreLine, "#1", String.valueOf(totalScore)).toCharArray();
		footerText = bestLine.toCharArray();
		hasSave = false;
		redraw();
		save();
		waitKey(10000, 32);
		this.text = null;
		titleText = null;
		footerText = null;
	}

	/**
	 * Sets the fixed capacities: 80 blocks, 40 sprites and 15 queued targets, and a 7 by 7
	 * collision grid over the field.
	 */
	public GameScreen() {
		ballStep = new Vector2();
		frame = 0;
		tickCount = 0;
		elapsed = 0L;
		pauseMask = 192;
		firstRun = true;
		leftArrow = new char[]{'<'};
		rightArrow = new char[]{'>'};
		screen = 0;
		ball = new Mover();
		grid = new Grid(7, 7, 180224L, 180224L);
		blocks = new TiledLine[80];
		enemies = new Sprite[40];
		queue = new Sprite[15];
	}

	/**
	 * Puts the ball back at the horizontal center at the cannon panel height, stopped, and returns
	 * to aiming.
	 */
	private void resetBall() {
		ball.position.x = 90112L;
		ball.position.y = Camera.toWorldY(panel.y - Camera.viewY);
		ball.velocity.x = 0L;
		ball.velocity.y = 0L;
		ball.anim.setSequence(0);
		phase = 1;
		super.needsRedraw = true;
	}

	/**
	 * Keeps the ball under the dropper, offset with its animation position.
	 */
	private void placeBallOnDropper() {
		ball.position.x = Camera.toWorldX(dropper.x + 11 - Camera.viewX);
		ball.position.y = Camera.toWorldY(dropper.y + 11 + 2 * dropper.position - Camera.viewY);
	}

	/**
	 * Starts a fresh shot on screen 1 with a full redraw, default power and angle, and the HUD
	 * laid out.
	 */
	private void startStage() {
		GameUtil.resetTimer();
		setScreen(1);
		GameUtil.clearInput();
		super.needsRedraw = true;
		super.active = true;
		layoutHud();
		cannon.setSequence(0);
		power = 6000;
		angle = 270;
		if (bonusRound) {
			placeBallOnDropper();
		}
	}

	// runs one stage; returns 0 to quit, 1 to exit, 2 out of balls, 3 cleared, 5 dropped, negative from the tutorial
	private int playLoop() {
		int carry = 0;
		int held = 0;
		// Each animation is advanced a random 0 to 7 steps, so enemies do not animate in step.
		for (int i = 0; i < enemyCount; i++) {
			if (enemies[i].anim != null) {
				int n = GameUtil.random(0, 7, true);
				while (n-- > 0) {
					enemies[i].anim.update(50);
				}
			}
		}
		hitsThisLaunch = 0;
		maxCombo = 0;
		attempts = 0;
		roundScore = 0;
		resetBall();
		GameUtil.formatNumber(scoreChars, totalScore, true, '0');
		GameUtil.formatNumber(ballDigits, ballsLeft, true, ' ');
		Camera.pendingLine = null;
		extraLifeShown = false;
		long lastX = 0L;
		long lastY = 0L;
		int stuck = 0;
		long stuckSince = 0L;
		while (true) {
			int move = 1;
			int dt;
			// Frames longer than 100 ms are capped, and the tutorial caps them at 25 ms, to keep
			// steps small.
			if ((dt = (int) GameUtil.elapsed()) > 100) {
				dt = 100;
			}
			elapsed += dt;
			int keys = takeKeys();
			if (tutorialActive) {
				if (dt > 25) {
					dt = 25;
				}
				if ((keys = tutorialKeys()) < 0) {
					return keys;
				}
			}
			// pause menu
			if ((keys & pauseMask) != 0) {
				int choice = 0;
				popup = 15;
				while (true) {
					super.needsRedraw = true;
					overlayTexts[0] = GameUtil.soundOn ? soundOnText : soundOffText;
					// Choice 0 resumes, 1 toggles sound and shows the menu again, 2 returns 0 and
					// 3 returns 1.
					if ((choice = selectOption(menuText, choice, GameUtil.halfWidth, GameUtil.halfHeight, 0)) == 0) {
						popup = -1;
						super.active = true;
						GameUtil.clearInput();
						break;
					}
					if (choice == 1) {
						GameUtil.setSound(!GameUtil.soundOn);
					}
					if (choice == 2) {
						return 0;
					}
					if (choice == 3) {
						return 1;
					}
				}
			}
			tickCount++;
			if (phase == 1) {
				int position = cannon.position;
				hitsThisLaunch = 0;
				if (bonusRound) {
					if ((keys & 0x10) != 0 && dropper.x + cannon.width + 5 <= Camera.viewX + Camera.viewWidth && dropper.trigger(2)) {
						dropper.moveBy(5, 0);
					}
					if ((keys & 8) != 0 && dropper.x - 5 >= 0 && dropper.trigger(3)) {
						dropper.moveBy(-5, 0);
					}
					if ((keys & 0x20) != 0) {
						GameUtil.clearInput();
						keys = 0;
						if (dropper.trigger(1)) {
							phase = 2;
						}
					}
					placeBallOnDropper();
				} else {
					if ((keys & 0x18) != 0) {
						// Restoring the saved position keeps the cannon animation at the same
						// point when its sequence changes.
						if ((keys & 0x10) != 0 && cannon.trigger(2)) {
							cannon.setTime(position);
						}
						if ((keys & 8) != 0 && cannon.trigger(3)) {
							cannon.setTime(position);
						}
					} else {
						cannon.trigger(1);
					}
					// Holding key bit 2 raises power by 3 per millisecond and key bit 4 lowers it.
					if ((keys & 2) != 0) {
						power += dt * 3;
					}
					if ((keys & 4) != 0) {
						power -= dt * 3;
					}
					if (cannon.sequence != 1 && cannon.sequence != 2) {
						held = 0;
						carry = 0;
					} else {
						// turns faster after one second of holding
						held += dt;
						// The carry keeps leftover time; at rate 60 a 50 ms frame with 20 carried
						// gives 70, one degree, and 10 carried on.
						int total = carry + dt;
						int rate = held > 1000 ? 25 : 60;
						int steps = total / rate;
						carry = total - steps * rate;
						if (cannon.sequence == 2) {
							angle -= steps;
						} else {
							angle += steps;
						}
					}
					angle = GameUtil.clamp(angle, 200, 340);
					power = GameUtil.clamp(power, 2000, 15000);
					// The clear and out-of-balls checks only run while aiming, so a ball in flight
					// always finishes first.
					if (queueHead >= queueCount) {
						return 3;
					}
					if (ballsLeft < 0) {
						return 2;
					}
					if ((keys & 0x20) != 0) {
						// The launch velocity comes from power and angle; continue skips the rest
						// of this frame.
						ball.velocity.x = FixedMath.mulCos(power, angle);
						ball.velocity.y = FixedMath.mulSin(power, angle);
						attempts++;
						if (cannon.trigger(1)) {
							cannon.setTime(position);
						}
						GameUtil.clearInput();
						phase = 2;
						continue;
					}
				}
				// While aiming the ball does not move.
				move = 0;
			}
			ball.update(dt);
			tick(dt);
			for (int i = 0; i < enemyCount; i++) {
				if (enemies[i].anim != null) {
					enemies[i].anim.update(dt);
				}
			}
			int substeps = 1;
			if (phase == 2) {
				// nudges a ball that has not moved for three seconds
				if (Math.abs(lastX - ball.position.x) < ball.radius && Math.abs(lastY - ball.position.y) < ball.radius) {
					if (stuck == 0) {
						stuck = 1;
						stuckSince = System.currentTimeMillis();
					} else if (System.currentTimeMillis() - stuckSince > 3000L) {
						stuck = 0;
						ball.anim.trigger(1);
					}
				} else {
					lastX = ball.position.x;
					lastY = ball.position.y;
					stuck = 0;
				}
				// In the bonus round a lost ball ends the stage with 5; otherwise a launch that
				// hit nothing costs a ball before the ball resets.
				if (bonusRound) {
					if (ball.anim.sequence == -5) {
						return 5;
					}
					if (dropper.sequence == 4) {
						super.needsRedraw = true;
					}
				} else if (ball.anim.sequence == -5) {
					if (hitsThisLaunch == 0) {
						ballsLeft--;
						GameUtil.formatNumber(ballDigits, ballsLeft, true, ' ');
					}
					resetBall();
					stuck = 0;
					continue;
				}
				if (ball.anim.state[2] == 0) {
					move = 0;
				}
				// Damping by (1024 - dt) / 1024; a 20 ms frame keeps 1004/1024 of the speed.
				ball.velocity.x *= 1024 - dt;
				ball.velocity.x >>= 10;
				ball.velocity.y *= 1024 - dt;
				ball.velocity.y >>= 10;
				ballStep.x = ball.velocity.x * dt >> 4;
				// The y step adds 3 * dt * dt for gravity within the frame, matching the 6 * dt
				// speed gain added next.
				ballStep.y = ball.velocity.y * dt + 3 * dt * dt >> 4;
				ball.velocity.y += 6 * dt;
				substeps = 1;
				long maxStep = ball.radius;
				ballStep.updateLength();
				// splits the move so that no step is longer than the radius
				if (ballStep.length > maxStep) {
					// E.g. a step of 15000 with radius 6144 gives 3 substeps of 5000 each.
					substeps = (int) (ballStep.length / maxStep + 1L);
					ballStep.x /= substeps;
					ballStep.y /= substeps;
				}
				// Leaving the field below while falling, or past either side, marks the ball lost;
				// the next frame handles it.
				if (ball.position.y > 180224L && ball.velocity.y > 0L || ball.position.x < -(ball.radius << 1)
						|| ball.position.x > 180224L) {
					ball.anim.setSequence(-5);
					continue;
				}
				if ((keys & 0x20) != 0) {
					ball.anim.trigger(1);
				}
			}
			long radius = ball.radius;
			Vector2 pos = ball.position;
			for (int i = 0; i < enemyCount; i++) {
				Sprite s;
				if ((s = enemies[i]).anim.sequenceInfo != null && s.anim.sequenceInfo.length > 1 && s.anim.sequenceInfo[1] == 5 && s.motion == 0
						&& s.anim.sequence == 2) {
					s.setMotion(4, 51200, 0, 0, 0);
				}
				if (s.motion > 0) {
					long dx = 0L;
					long dy = 0L;
					// Each sprite's move is split over the same substeps as the ball and applied
					// in the substep loop after shifting down by 10 bits.
					s.stepX = s.speedX * dt / substeps;
					s.stepY = s.speedY * dt / substeps;
					// wraps around the field
					if (s.motion <= 3) {
						if (s.x > 180224L) {
							dx = -s.x - s.width;
						}
						if (s.x < -s.width) {
							dx = 180224L - s.x;
						}
						if (s.y > 180224L) {
							dy = -s.y - s.height;
						}
						if (s.y < -s.height) {
							dy = 180224L - s.y;
						}
					}
					if (s.motion == 2) {
						// Motion 2 reverses horizontally and motion 3 vertically at minPos and
						// maxPos.
						if (s.speedX < 0 && s.x < s.minPos || s.speedX >= 0 && s.x + s.width > s.maxPos) {
							s.speedX = -s.speedX;
						}
					} else if (s.motion == 3 && (s.speedY < 0 && s.y < s.minPos || s.speedY >= 0 && s.y + s.height > s.maxPos)) {
						s.speedY = -s.speedY;
					}
					if (dx != 0L || dy != 0L) {
						s.move(dx, dy);
					}
				}
			}
			for (int step = 0; step < substeps; step++) {
				boolean hit = false;
				if (move != 0) {
					pos.x += ballStep.x;
					pos.y += ballStep.y;
				}
				// Grid cells covered by the ball's bounding box; there are at most four.
				int left = (int) ((pos.x - radius) / grid.cellWidth);
				int right = (int) ((pos.x + radius) / grid.cellWidth);
				int top = (int) ((pos.y - radius) / grid.cellHeight);
				int bottom = (int) ((pos.y + radius) / grid.cellHeight);
				// A line stored by the previous collision is tested once more, then dropped.
				if (Camera.pendingLine != null) {
					TiledLine[] pending = {Camera.pendingLine};
					Camera.collide(ball, frame, pending, 1);
				}
				Camera.pendingLine = null;
				if (left >= 0 && top >= 0 && right < grid.columns && bottom < grid.rows) {
					if (grid.counts[top][left] > 0 && Camera.collide(ball, frame, grid.cells[top][left], grid.counts[top][left])) {
						hit = true;
					}
					if (left != right && grid.counts[top][right] > 0 && Camera.collide(ball, frame, grid.cells[top][right], grid.counts[top][right])) {
						hit = true;
					}
					if (top != bottom) {
						if (grid.counts[bottom][left] > 0 && Camera.collide(ball, frame, grid.cells[bottom][left], grid.counts[bottom][left])) {
							hit = true;
						}
						if (left != right && grid.counts[bottom][right] > 0 && Camera.collide(ball, frame, grid.cells[bottom][right], grid.counts[bottom][right])) {
							hit = true;
						}
					}
				} else {
					if (top >= 0 && top < grid.rows) {
						if (left >= 0 && left < grid.columns && grid.counts[top][left] > 0
								&& Camera.collide(ball, frame, grid.cells[top][left], grid.counts[top][left])) {
							hit = true;
						}
						if (left != right && right >= 0 && right < grid.columns && grid.counts[top][right] > 0
								&& Camera.collide(ball, frame, grid.cells[top][right], grid.counts[top][right])) {
							hit = true;
						}
					}
					if (top != bottom && bottom >= 0 && bottom < grid.rows) {
						if (left >= 0 && left < grid.columns && grid.counts[bottom][left] > 0
								&& Camera.collide(ball, frame, grid.cells[bottom][left], grid.counts[bottom][left])) {
							hit = true;
						}
						if (left != right && right >= 0 && right < grid.columns && grid.counts[bottom][right] > 0
								&& Camera.collide(ball, frame, grid.cells[bottom][right], grid.counts[bottom][right])) {
							hit = true;
						}
					}
				}
				for (int i = 0; i < enemyCount; i++) {
					Sprite s;
					if ((s = enemies[i]).motion > 0) {
						s.move(s.stepX >> 10, s.stepY >> 10);
						// A moving target at the head of the queue pulls the aimer along.
						if (queueHead < queueCount && queue[queueHead] == s) {
							advanceQueue();
						}
					}
					if (s.x <= pos.x + radius && s.x + s.width >= pos.x - radius && s.y <= pos.y + radius
							&& s.y + s.height >= pos.y - radius) {
						if (s.type >= 3 && s.type <= 5) {
							// teleports the ball to the linked exit
							if (s.type != 4 && Camera.overlaps(ball, frame, s.lines, s.lineCount) && (s.type != 5 || !s.arrived)) {
								for (int k = 0; k < enemyCount; k++) {
									if (k != i && enemies[k].type >= 4 && enemies[k].type <= 5 && enemies[k].linkId == s.linkId) {
										ball.position.x = enemies[k].x + (enemies[k].width >> 1);
										ball.position.y = enemies[k].y + (enemies[k].height >> 1);
										enemies[k].arrived = true;
										break;
									}
								}
							}
						} else {
							long vx = ball.velocity.x;
							long vy = ball.velocity.y;
							if (Camera.collide(ball, frame, s.lines, s.lineCount) && phase != 1) {
								if (s.type == 0) {
									// A type 0 target only counts when the ball center is inside
									// its middle half across and within its height.
									long margin = s.width / 4L;
									if (pos.y > s.y && pos.y <= s.y + s.height - radius && pos.x > s.x + margin
											&& pos.x < s.x + s.width - margin) {
										ball.anim.trigger(2);
										hitEnemy(s);
									}
								}
								// Type 1 targets start moving by their sequence info kind; kinds 0
								// and 1 also go to the end of the draw order, and every hit
								// removes their collision lines.
								if (s.type == 1) {
									s.anim.trigger(1);
									s.release();
									if (s.anim.sequenceInfo[1] == 0) {
										s.setMotion(4, (int) vx << 4, (int) vy << 4, 0, 0);
										removeEnemy(s);
									}
									if (s.anim.sequenceInfo[1] == 1) {
										s.setMotion(4, 0, 40960, 0, 0);
										removeEnemy(s);
									}
									if (s.anim.sequenceInfo[1] == 4) {
										int speed = 51200;
										s.setMotion(4, s.x > 90112L ? speed : -speed, 0, 0, 0);
										ball.anim.trigger(2);
									}
									if (s.anim.sequenceInfo[1] == 5) {
										s.setMotion(0, 0, 0, 0, 0);
										ball.anim.trigger(2);
									}
									if (s.anim.sequenceInfo[1] == 7) {
										ball.anim.trigger(2);
									}
									hitEnemy(s);
									s.lineCount = 0;
								}
								if (s.type == 2) {
									ball.anim.trigger(3);
								}
								if (s.type == 6 || s.type == 7) {
									// The first type 6 hit sticks in hitType; otherwise the latest
									// type 7 is recorded.
									if (hitType != 6) {
										hitType = s.type;
									}
									if (s.anim.trigger(1)) {
										dropper.trigger(4);
									}
									s.lineCount = 0;
								}
								hit = true;
							}
						}
					} else {
						// A ball that came out of this gate is sent back by it only after it has
						// left the gate's box once.
						s.arrived = false;
					}
				}
				// After a bounce the remaining step is recomputed from the new velocity, without
				// the gravity term.
				if (hit) {
					ballStep.x = ball.velocity.x * dt >> 4;
					ballStep.y = ball.velocity.y * dt >> 4;
					ballStep.x /= substeps;
					ballStep.y /= substeps;
				}
				// Counts substeps; the count is passed to every collision call.
				frame++;
			}
			redraw();
			GameUtil.sleep(2);
		}
	}

	/**
	 * Plays the loading bar until it reaches sequence 2.
	 */
	private void showLoading() {
		GameUtil.resetTimer();
		loadingBar.setSequence(0);
		setScreen(10);
		while (loadingBar.sequence != 2) {
			redraw();
			loadingBar.update((int) GameUtil.elapsed());
			GameUtil.sleep(2);
		}
	}

	// finds key in every stride-th entry and returns the value at offset, or -1
	private static int lookup(int key, short[] table, int stride, int offset) {
		int i = 0;
		while (i < table.length) {
			if (table[i] == key) {
				return table[i + offset];
			}
			i += stride;
		}
		return -1;
	}

	/**
	 * Writes best scores, unlocked level and the save flag, plus the running game only when
	 * hasSave is set; all errors are ignored.
	 */
	private void save() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(bestScores[0]);
			out.writeInt(bestScores[1]);
			out.writeInt(bestScores[2]);
			out.writeInt(unlocked);
			out.writeBoolean(hasSave);
			if (hasSave) {
				out.writeInt(difficulty);
				out.writeInt(totalScore);
				out.writeInt(progress);
				out.writeInt(lives);
				out.writeInt(bonusLevel);
				out.writeInt(sumCombo);
				out.writeInt(sumSpawned);
				out.writeInt(sumAttempts);
				out.writeInt(sumScore);
			}
			byte[] data = bytes.toByteArray();
			out.close();
			try {
				// The store is deleted and made anew, so its single record gets id 1, which load()
				// reads.
				RecordStore.deleteRecordStore("cs");
			} catch (Exception e) {}
			RecordStore store = RecordStore.openRecordStore("cs", true);
			try {
				store.addRecord(data, 0, data.length);
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Reads the record saved by save() in the same order; firstRun drops only once the header
	 * fields were read.
	 */
	private void load() {
		RecordStore store = null;
		DataInputStream stream = null;
		try {
			byte[] record = (store = RecordStore.openRecordStore("cs", false)).getRecord(1);
			stream = new DataInputStream(new ByteArrayInputStream(record));
			bestScores[0] = stream.readInt();
			bestScores[1] = stream.readInt();
			bestScores[2] = stream.readInt();
			unlocked = stream.readInt();
			hasSave = stream.readBoolean();
			firstRun = false;
			if (hasSave) {
				difficulty = stream.readInt();
				totalScore = stream.readInt();
				progress = stream.readInt();
				lives = stream.readInt();
				bonusLevel = stream.readInt();
				sumCombo = stream.readInt();
				sumSpawned = stream.readInt();
				sumAttempts = stream.readInt();
				sumScore = stream.readInt();
			}
		} catch (Exception e) {
		} finally {
			try {
				if (stream != null) {
					stream.close();
				}
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception e) {}
		}
	}

	// plays stages until the game ends; returns 1 to exit the application
	private int playGame(boolean newGame) throws Exception {
		if (newGame) {
			totalScore = 0;
			bonusLevel = 1;
			lives = 3;
			hasSave = true;
			sumCombo = 0;
			sumSpawned = 0;
			sumAttempts = 0;
			sumScore = 0;
		}
		int lastStory = -1;
		int lastChapter = -1;
		int bonusIndex = 0;
		int lastHelp = -1;
		while (true) {
			int story;
			// Story and chapter screens show only for entries beyond the last ones shown in this
			// session.
			if ((story = lookup(this.progress, storyTable, 2, 1)) != -1 && story > lastStory) {
				lastStory = story;
				showStory(68 + lastStory);
			}
			int chapter;
			if ((chapter = lookup(this.progress, chapterTable, 2, 1)) != -1 && chapter > lastChapter) {
				loadMeta(171 + this.progress);
				lastChapter = chapter;
				showChapter(lastChapter);
			}
			playStage(171 + this.progress, true);
			// Reaching a stage unlocks level selection up to its index minus one.
			if (stageIndex - 1 > unlocked) {
				unlocked = stageIndex - 1;
			}
			// Difficulty 2 takes 2 balls and difficulty 0 gives 5 more.
			if (this.difficulty == 2) {
				ballsLeft -= 2;
			}
			if (this.difficulty == 0) {
				ballsLeft += 5;
			}
			int help;
			if ((help = lookup(this.progress, helpTable, 2, 1)) != -1 && help != lastHelp) {
				lastHelp = help;
				showBanner(75 + help, true);
			}
			int result;
			// Progress 60 plays no stage: credits show and the game ends with everything unlocked.
			if (60 == this.progress) {
				result = 6;
			} else {
				startStage();
				result = playLoop();
			}
			int outcome = result;
			if (result == 6) {
				showCredits();
				unlocked = 5;
				gameOver(Texts.getChars(54));
				outcome = 0;
			}
			// Losing all balls costs a life; with lives left the popup shows and outcome 5 moves
			// on to the next stage anyway.
			if (outcome == 2) {
				lives--;
				if (lives <= 0) {
					gameOver(Texts.getChars(54));
					outcome = 0;
				} else {
					popup = 16;
					text = Texts.getChars(64);
					outcome = 5;
					redraw();
					waitKey(10000, 32);
				}
				text = null;
			}
			if (outcome == 3 || outcome == 5) {
				int finished = this.progress;
				// Progress stops at 67.
				if (this.progress < 67) {
					this.progress++;
				}
				if (outcome == 3) {
					popup = 3;
					// attempts is the count of launches; a stage with no targets is cleared before
					// any launch, with no accuracy bonus.
					stageBonus = attempts > 0 ? 100 * queueCount / attempts : 0;
					comboBonus = queueCount > 0 ? 100 * maxCombo / queueCount : 0;
					roundScore += stageBonus + comboBonus;
					sumCombo += maxCombo;
					sumSpawned += queueCount;
					sumAttempts += attempts;
					sumScore += roundScore;
					text = Texts.getChars(63);
					redraw();
					waitKey(0, 32);
					text = null;
				}
				totalScore += roundScore;
				if (lookup(finished, summaryTable, 2, 1) != -1) {
					// Accuracy here is 200 * targets / launches over the summary block, and the
					// block totals restart after it.
					showSummary(sumAttempts > 0 ? 200 * sumSpawned / sumAttempts : 0, 4 * sumCombo, sumScore);
					sumCombo = 0;
					sumSpawned = 0;
					sumAttempts = 0;
					sumScore = 0;
				}
				// bonus stage
				if (lookup(finished, bonusStageTable, 1, 0) != -1) {
					showBonusScreen();
					save();
					// Bonus stages follow the shuffled order and wrap after the last one is won.
					playStage(171 + bonusStageOrder[bonusIndex], false);
					showBanner(87, true);
					hitType = 2;
					startStage();
					if ((outcome = playLoop()) == 3 || outcome == 5) {
						if (hitType == 6) {
							lives++;
							showBanner(88, false);
						}
						if (hitType == 7) {
							totalScore += 1000;
							showBanner(89, false);
						}
						if (hitType == 2) {
							showBanner(90, false);
						}
						bonusIndex++;
						bonusIndex %= bonusStageOrder.length;
					}
				}
			}
			if (outcome == 4 && this.progress > 0) {
				this.progress--;
			}
			if (outcome == 1) {
				return 1;
			}
			if (outcome == 0) {
				break;
			}
			// Saves after every stage that neither quits nor ends the game.
			save();
		}
		return 0;
	}

	/**
	 * Loads the resources, reads the stage tables and the saved state, asks about sound, then runs
	 * the main menu until the exit choice.
	 */
	public final void run() {
		try {
			GameUtil.init(this);
			GameUtil.resources.openPack("bbfijo", 14184);
			setScreen(2);
			redraw();
			loadingBar = Animation.load(1, 2);
			FixedMath.load(GameUtil.resources);
			GameUtil.resources.open(5);
			// The collision shapes are scaled to field units once here and shared by every sprite
			// of their kind.
			segmentsA = Camera.scaleAll(GameUtil.resources.readShorts(2), 180224L);
			GameUtil.resources.open(6);
			segmentsB = Camera.scaleAll(GameUtil.resources.readShorts(2), 180224L);
			GameUtil.resources.open(7);
			segmentsC = Camera.scaleAll(GameUtil.resources.readShorts(2), 180224L);
			aimer = Animation.load(8, 9);
			aimer.setSequence(0);
			teleporterAnim = Animation.load(10, 11);
			bumperAnim = Animation.load(12, 13);
			loadImages();
			GameUtil.player.load(GameUtil.resources.loadBytes(39), 0, 0);
			pressKeyText = Texts.getChars(40);
			skipText = Texts.getChars(41);
			soundOffText = Texts.getChars(42);
			soundOnText = Texts.getChars(43);
			extraLifeText = Texts.getChars(44);
			char[] mainMenu = Texts.getChars(45);
			menuText = Texts.getChars(46);
			char[] difficultyMenu = Texts.getChars(47);
			levelNames = Texts.getChars(48);
			char[] newGameText = Texts.getChars(51);
			char[] continueText = Texts.getChars(52);
			overlayTexts = new char[2][];
			GameUtil.resources.openPack("bb", 90205);
			showLoading();
			loadingBar = null;
			splashImage = null;
			GameUtil.resources.open(239);
			storyTable = GameUtil.resources.readShorts(1);
			summaryTable = GameUtil.resources.readShorts(1);
			chapterTable = GameUtil.resources.readShorts(1);
			bonusStageOrder = GameUtil.resources.readShorts(1);
			helpTable = GameUtil.resources.readShorts(1);
			bonusStageTable = GameUtil.resources.readShorts(1);
			levelStarts = GameUtil.resources.readShorts(1);
			// Bonus stage order is shuffled once per run.
			GameUtil.shuffle(bonusStageOrder, 50);
			load();
			int choice = !hasSave ? 0 : 1;
			Camera.menuY = GameUtil.height - 22;
			showMessages(58);
			GameUtil.soundOn = askSound(93) == 1;
			while (true) {
				try {
					do {
						GameUtil.playTrack(0);
						if (choice != 2) {
							setScreen(4);
							cursor = 1;
							// blinks the prompt until a key is pressed
							while (waitKey(1000, 32) == 0) {
								redraw();
								cursor = cursor == 0 ? 1 : 0;
							}
							cursor = 0;
						}
						overlayTexts[0] = unlocked < 1 ? newGameText : continueText;
						overlayTexts[1] = GameUtil.soundOn ? soundOnText : soundOffText;
						switch (choice = selectOption(mainMenu, choice, GameUtil.halfWidth, Camera.menuY, 0)) {
							case 0:
							case 1:
								{
									boolean newGame = false;
									// A new game asks for difficulty and a start level; otherwise
									// the saved game continues with its stored values.
									if (!hasSave || choice == 0) {
										this.difficulty = selectOption(difficultyMenu, 1, GameUtil.halfWidth, Camera.menuY, 0);
										progress = 0;
										progress = levelStarts[selectLevel()];
										totalScore = 0;
										sumCombo = 0;
										sumSpawned = 0;
										sumAttempts = 0;
										newGame = true;
									}
									wipe(800, GameUtil.random(0, 6, true));
									GameUtil.player.stop();
									if (firstRun) {
										runTutorial();
									}
									// playGame() returning 1 sets choice 6, which ends the menu
									// loop.
									if (playGame(newGame) == 1) {
										choice = 6;
										break;
									}
									choice = !hasSave ? 0 : 1;
									break;
								}
							case 2:
								GameUtil.setSound(!GameUtil.soundOn);
								save();
								break;
							case 3:
								wipe(1000, GameUtil.random(0, 3, true));
								GameUtil.player.stop();
								runTutorial();
								break;
							case 4:
								GameUtil.player.stop();
								showScores();
								break;
							case 5:
								GameUtil.player.stop();
								showCredits();
								break;
							default:
								break;
						}
					} while (choice != 6);
					break;
				} catch (Exception | Error e) {}
			}
		} catch (Exception | Error e) {}
		try {
			midlet.destroyApp(false);
		} catch (Exception e) {}
		iMidlet.fxEnd();
	}

	/**
	 * Keeps the buffer when its size already matches; otherwise it is released before a new one is
	 * made.
	 */
	private void ensureImage(int width, int height) {
		if (buffer != null) {
			if (buffer.getWidth() == width && buffer.getHeight() == height) {
				return;
			}
			buffer = null;
			GameUtil.collectGarbage();
		}
		buffer = Image.createImage(width, height);
	}

	/**
	 * Fills the buffer with the color and centers the image on it.
	 */
	private void fillImage(int color, int imageId) {
		if (buffer != null) {
			Graphics graphics = buffer.getGraphics();
			Image image = GameUtil.resources.loadImage(imageId);
			int width = buffer.getWidth();
			int height = buffer.getHeight();
			graphics.setColor(color);
			graphics.fillRect(0, 0, width, height);
			if (image != null) {
				graphics.drawImage(image, width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
			}
		}
	}

	// renders the static parts of the level into the buffer
	private void drawLevel() {
		if (this.buffer != null) {
			Graphics graphics;
			GameUtil.applyClip(graphics = this.buffer.getGraphics());
			for (int i = 0; i < itemCount; i++) {
				TiledLine line;
				if ((line = items[i]).type >= 5 && line.type <= 7) {
					int x1 = Camera.toScreenX(line.start.x);
					int y1 = Camera.toScreenY(line.start.y);
					int x2 = Camera.toScreenX(line.end.x);
					int y2 = Camera.toScreenY(line.end.y);
					graphics.setColor(lineColors[line.type - 5]);
					graphics.drawLine(x1, y1, x2, y2);
					// second line for two pixel thickness
					if (GameUtil.abs(x2 - x1) > GameUtil.abs(y2 - y1)) {
						graphics.drawLine(x1, y1 + 1, x2, y2 + 1);
					} else {
						graphics.drawLine(x1 + 1, y1, x2 + 1, y2);
					}
				}
			}
			for (int i = 0; i < blockCount; i++) {
				if (blocks[i].type != 2) {
					blocks[i].draw(graphics, 0, 0, Camera.viewWidth, Camera.viewHeight);
				}
			}
			GameUtil.applyClip(graphics);
			Image marker = null;
			Image post = null;
			for (int i = 0; i < itemCount; i++) {
				TiledLine line;
				int x = Camera.toScreenX((line = items[i]).start.x);
				int y = Camera.toScreenY(line.start.y);
				// Items that map to the screen origin are not drawn.
				if (x != 0 || y != 0) {
					if (line.type == 3 || line.type == 4) {
						if (marker == null) {
							marker = GameUtil.resources.loadImage(markerImageId);
						}
						if (line.type == 3) {
							graphics.drawImage(marker, x, y, Graphics.HCENTER | Graphics.VCENTER);
						} else {
							Animation.drawTransformed(marker, graphics, x, y, Graphics.HCENTER | Graphics.VCENTER, 2);
						}
					}
					if (line.type == 2) {
						if (post == null) {
							post = GameUtil.resources.loadImage(97);
						}
						graphics.drawImage(post, x, y, Graphics.HCENTER | Graphics.VCENTER);
					}
				}
			}
			clearItems();
		}
	}

	/**
	 * Fills the area with diagonal lines every 2 pixels, shading from white at the top left
	 * towards black.
	 */
	private static void drawGradient(Graphics graphics, int x, int y, int w, int h) {
		graphics.setClip(x, y, w, h);
		graphics.clipRect(x, y, w, h);
		for (int i = 0; i < h; i += 2) {
			int shade = (h - i) * 255 / h;
			graphics.setColor(shade | shade << 8 | shade << 16);
			graphics.drawLine(x, y + i, x + w, y + i + w);
		}
		for (int i = 2; i < w; i += 2) {
			int shade = (w - i) * 255 / w;
			graphics.setColor(shade | shade << 8 | shade << 16);
			graphics.drawLine(x + i, y, x + i + w, y + w);
		}
	}

	/**
	 * Draws a bordered box, optional dividers at the given y offsets and, for a nonzero
	 * iconOffset, the icon at that height on the left edge.
	 */
	private static void drawFrame(Graphics graphics, int x, int y, int w, int h, int[] dividers, int iconOffset) {
		GameUtil.applyClip(graphics);
		w--;
		h--;
		graphics.setColor(0);
		graphics.drawRect(x, y, w, h);
		graphics.drawRect(x + 2, y + 2, w - 4, h - 4);
		graphics.setColor(16756224);
		graphics.drawRect(x + 1, y + 1, w - 2, h - 2);
		graphics.setColor(4868426);
		graphics.fillRect(x + 3, y + 3, w - 5, h - 5);
		for (int i = 0; dividers != null && i < dividers.length; i++) {
			graphics.setColor(0);
			graphics.fillRect(x + 3, y + dividers[i] - 1, w - 5, 3);
			graphics.setColor(16756224);
			graphics.drawLine(x + 2, y + dividers[i], x + w - 2, y + dividers[i]);
		}
		if (iconOffset != 0) {
			Image image = GameUtil.resources.loadImage(96);
			GameUtil.clip(graphics, x + 2, y, w - 3, h);
			if (image != null) {
				graphics.drawImage(image, x, y + iconOffset, Graphics.VCENTER | Graphics.LEFT);
			}
		}
	}

	/**
	 * Stores the frame corner in frameX and frameY, which callers use to place content inside.
	 */
	private void drawCenteredFrame(Graphics graphics, int w, int h, int[] dividers, int iconOffset) {
		frameX = (GameUtil.width - w) / 2;
		frameY = (GameUtil.height - h) / 2;
		drawFrame(graphics, frameX, frameY, w, h, dividers, iconOffset);
	}

	/**
	 * Screen 1 draws the baked level, sprites, ball or aim dots, HUD and popup; other screens draw
	 * their own page; the option overlay goes on top of either.
	 */
	public final void paint(Graphics g) {
		GameUtil.setGraphics(g);
		if (screen == 1) {
			Camera.clipView(g);
			g.drawImage(this.buffer, Camera.viewX, Camera.viewY, Graphics.TOP | Graphics.LEFT);
			for (int i = 0; i < enemyCount; i++) {
				enemies[i].draw(g);
			}
			if (!bonusRound) {
				aimer.drawClipped(g, Camera.viewX, Camera.viewY, Camera.viewWidth, Camera.viewHeight, 0, 0);
				if (phase == 2) {
					ball.draw(g);
				} else if (phase == 1) {
					// dotted aiming line
					trajectory.setPolar(power, angle);
					int ballX = Camera.toScreenX(ball.position.x);
					int ballY = Camera.toScreenY(ball.position.y);
					GameUtil.clip(g, Camera.viewX, Camera.viewY, Camera.viewWidth, Camera.viewHeight);
					g.setColor(16777215);
					// Six dots at 4, 7 and up to 19 velocity steps from the ball show the launch
					// direction.
					for (int k = 4; k < 20; k += 3) {
						g.fillRect(Camera.viewX + ballX + Camera.toScreenX(trajectory.x * k), Camera.viewY + ballY + Camera.toScreenY(trajectory.y * k), 2, 2);
					}
				}
			} else {
				dropper.drawClipped(g, 0, 0, GameUtil.width, GameUtil.height, 0, 0);
				ball.draw(g);
			}

			drawOverlay(g);

			if (popup != -1) {
				if (popup == 20) {
					drawCenteredFrame(g, GameUtil.width + 4, 60, null, 0);
					int start = GameUtil.findSegment(this.text, tutorialPos, 1);
					GameUtil.drawWrapped(g, this.text, start, 0, GameUtil.height, GameUtil.halfWidth, GameUtil.halfHeight, 3, 3, 10, 0);
				}

				if (popup == 16) {
					drawGradient(g, 0, 0, GameUtil.width, GameUtil.height);
					drawCenteredFrame(g, 90, 90, null, 25);

					int x = frameX + 45;
					int start = GameUtil.drawText(3, g, this.text, x, frameY + 12, 3, 0, -1) + 1;
					GameUtil.drawWrapped(g, this.text, start, 0, GameUtil.height, x, frameY + 57, 3, 3, 10, 0);
				}

				if (popup == 3) {

					int frameHeight = 134;
					int[] frameLinesY = { 46, 68, 106 };
					int[] contentSpacing = { 32, 53, 83 };
					// Short screens use a smaller result frame with the last row moved up.
					if (GameUtil.height <= 150) {
						frameHeight = 116;
						frameLinesY[2] = 88;
						contentSpacing[2] = 74;
					}
					drawGradient(g, 0, 0, GameUtil.width, GameUtil.height);
					drawCenteredFrame(g, 100, frameHeight, frameLinesY, 25);
					int x1 = frameX + 5;
					int x2 = frameX + 100 - 6;
					int midX = frameX + 50;
					int l = GameUtil.drawText(3, g, this.text, midX, frameY + 12, 3, 0, -1) + 1;
					for (int k = 0; k < 3; k++) {
						l = GameUtil.drawTextRange(3, g, this.text, l, l, this.text.length, x1, frameY + contentSpacing[k], 20, 0, -1) + 1;
						GameUtil.formatNumber(scoreChars, k == 0 ? stageBonus : (k == 1 ? comboBonus : roundScore), true, ' ');
						GameUtil.drawTextRange(3, g, scoreChars, 0, 0, scoreChars.length, x2, frameY + contentSpacing[k], 24, 0, -1);
					}

					GameUtil.drawWrapped(g, this.text, l, 0, GameUtil.height, midX, frameY + frameHeight - 4, 33, 3, 12, 0);
				}

				if (popup == 11) drawBanner(g);

				if (popup == 15) drawCenteredFrame(g, GameUtil.width + 5, 50, null, 0);
			}
		} else {
			if (screen == 21) {
				GameUtil.applyClip(g);
				g.setColor(16777215);
				g.fillRect(0, 0, GameUtil.width, GameUtil.height);
				int splashY = Camera.scale(400L, GameUtil.height);
				GameUtil.drawWrapped(g, this.text, 0, 0, GameUtil.height, GameUtil.halfWidth, splashY, 3, 3, 10, 0);
				int bottom = GameUtil.height - 3;
				int start = GameUtil.findSegment(this.text, 1, 0);
				GameUtil.drawTextRange(3, g, this.text, start, start, 100, 3, bottom, 36, 0, 0);
				start = GameUtil.findSegment(this.text, 1, 1);
				GameUtil.drawTextRange(3, g, this.text, start, start, 100, GameUtil.width - 3, bottom, 40, 0, 0);
			}
			if (screen == 22) {
				GameUtil.applyClip(g);
				g.setColor(0);
				g.fillRect(0, 0, GameUtil.width, GameUtil.height);
				int start = GameUtil.findSegment(this.text, cursor, 0);
				GameUtil.drawWrapped(g, this.text, start, 0, GameUtil.height, GameUtil.halfWidth, GameUtil.halfHeight, 3, 2, 10, 1);
			}
			if (screen == 10) {
				GameUtil.applyClip(g);
				g.drawImage(splashImage, introX, introY, Graphics.TOP | Graphics.LEFT);
				loadingBar.moveTo(introX + 18, introY + 18);
				loadingBar.drawClipped(g, 0, 0, GameUtil.width, GameUtil.height, 0, 0);
			}
			if (screen == 17) {
				GameUtil.applyClip(g);
				g.setColor(0);
				g.fillRect(0, 0, GameUtil.width, GameUtil.height);
				GameUtil.drawWrapped(g, this.text, 0, 0, GameUtil.height, GameUtil.halfWidth, GameUtil.halfHeight, 3, 3, 10, 0);
				GameUtil.drawWrapped(g, this.titleText, 0, 0, GameUtil.height, GameUtil.halfWidth, GameUtil.height - 10, 33, 3, 10, 0);
				GameUtil.drawWrapped(g, this.footerText, 0, 0, GameUtil.height, GameUtil.halfWidth, 10, 17, 3, 10, 0);
			}
			if (screen == 9) {
				drawStory(g);
			}
			if (screen == 12) {
				drawWipe(g);
			}
			if (screen == 14) {
				drawReveal(g);
			}
			if (screen == 4) {
				GameUtil.applyClip(g);
				g.setColor(16777215);
				g.fillRect(0, 0, GameUtil.width, GameUtil.height);
				introY = GameUtil.halfHeight - splashImage.getHeight() / 2;
				if (introY < 0) {
					introY = 0;
				}
				g.drawImage(splashImage, GameUtil.halfWidth, introY, Graphics.TOP | Graphics.HCENTER);
				if (cursor == 1) {
					GameUtil.drawText(3, g, pressKeyText, GameUtil.halfWidth, Camera.menuY, 3, 0, 0);
				}
			}
			if (screen == 5) {
				drawChapter(g);
			}
			if (screen == 8) {
				drawTextPage(g);
			}
			if (screen == 6) {
				drawBonusScreen(g);
			}
			if (screen == 7) {
				drawSummary(g);
			}
			if (screen == 18) {
				drawCredits(g);
			}
			if (screen == 19) {
				drawScores(g);
			}
			if (screen == 23) {
				drawLevelSelect(g);
			}
			if (screen == 2) {
				GameUtil.initPaint(g);
				GameUtil.applyClip(g);
				g.setColor(0);
				g.fillRect(0, 0, GameUtil.width, GameUtil.height);
				// draws large splash
				introX = GameUtil.halfWidth - splashImage.getWidth() / 2;
				introY = GameUtil.halfHeight - splashImage.getHeight() / 2;
				g.drawImage(splashImage, introX, introY, Graphics.TOP | Graphics.LEFT);
				Camera.setup(GameUtil.width, GameUtil.height);
			}
		}

		if (overlayActive > 0) {
			int overlayIndex = lineStart(overlayText, selectedIndex);
			int endIndex;
			if ((endIndex = GameUtil.indexOf(overlayText, 'N', overlayIndex)) == -1) endIndex = overlayText.length;
			final int length = endIndex - overlayIndex;
			// "#n" shows the n-th replaceable text
			if (overlayText[overlayIndex] == '#') {
				int textIndex = overlayText[overlayIndex + 1] - 48;
				GameUtil.drawText(3, g, overlayTexts[textIndex], overlayX, overlayY, 3, 0, 0);
			} else {
				GameUtil.drawTextRange(3, g, overlayText, overlayIndex, overlayIndex, length, overlayX, overlayY, 3, 0, 0);
			}

			if (selectedIndex > 0) GameUtil.drawText(3, g, leftArrow, overlayX, overlayY - 14, 3, 0, 0);
			if (selectedIndex < optionCount - 1) GameUtil.drawText(3, g, rightArrow, overlayX, overlayY + 14, 3, 0, 0);
		}

		// Marks the repaint done and clears active, so the next paint does a partial redraw unless
		// someone sets it again.
		super.repaintDone = true;
		super.active = false;
	}

	/**
	 * Resets the popup even when the screen is unchanged, and loads or releases the splash picture
	 * on entering or leaving screens that use it.
	 */
	private void setScreen(int s) {
		popup = -1;
		if (s == screen) return;

		// unload
		switch (screen) {
			case 4:
				splashImage = null;
				break;
			default:
				break;
		}

		// load
		switch (s) {
			case 2:
				splashImage = GameUtil.resources.loadImage(0);
				break;

			case 4:
				splashImage = GameUtil.resources.loadImageFile("sp.png", 3299);
				break;

			default:
				break;
		}

		screen = s;
		GameUtil.collectGarbage();
	}
}
