/*
 * Drives the title, main menu, help, sound settings, pause and save-slot screens as a small state
 * machine, and also starts a new game or reloads one. load() reads one resource bank stream by
 * stream into the shared MainScreen and its helpers; loadImages() must follow, because it fills
 * objects that load() creates. Each frame paint() reads MainCanvas.frameKey, draws the current
 * state and may request a new state through nextState. updateState() then applies that request and
 * runs the setup for the new state. The purchase callbacks bump record counters, apply the bought
 * or refused item and save the records.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Title screen, main menu, settings, help text, pause and save slot screens.
 */
public final class StartScreen {
	/**
	 * Set to -1 by the constructor, so no screen is drawn until setNextState and updateState pick
	 * a state.
	 */
	private static int currentState;
	/**
	 * A value of -1 means no transition is pending. Handlers inside paint only write this field,
	 * so a change takes effect at the next updateState call and not within the same frame.
	 */
	private static int nextState = -1;
	/**
	 * Holds the state that was left at the last transition. The back keys of the help, volume,
	 * save-slot and pause screens return to it.
	 */
	private static int previousState = -1;
	/**
	 * Counts frames since the last transition. The title uses frames 0 to 7 to scroll its
	 * backdrop, and the menu ignores keys until the value passes 2, which takes three frames.
	 */
	private static int introFrame;
	static int animFrame;
	/**
	 * Masked to 0..7 each frame. The prompt is drawn only while the value is below 4, so it shows
	 * for four frames and hides for four.
	 */
	private static int blinkTimer;
	/**
	 * Shared by the main menu (0..5), the volume menu (0..1) and the save slots (0..2).
	 * updateState resets it when entering the states that use it.
	 */
	private int selectedIndex;
	private static MainScreen game;
	private ItemNames textReader;
	public int pageIndex;
	public int pageCount;
	public int lineCount;
	/**
	 * Each of the six labels takes exactly six characters, padding included, because paint cuts
	 * out selectedIndex*6 to selectedIndex*6+6.
	 */
	private StringBuffer menuText;
	/**
	 * Six glyph widths plus 16 pixels of padding.
	 */
	private static int menuWidth = MainScreen.charWidth * 6 + 16;
	/**
	 * Binary minus binds tighter than the shift, so this is (240 - menuWidth) / 2, which centers
	 * the menu frame on a 240-pixel-wide screen. For example, a glyph width of 12 gives a width of
	 * 88 and x = 76.
	 */
	private static int menuX = 240 - menuWidth >> 1;
	/**
	 * Ranges over 0..2 and picks one of three two-character labels in optionLabels.
	 */
	public int musicIndex = 2;
	private String optionLabels = "\u4ECE\u4E0D\u5076\u5C14\u7ECF\u5E38";
	/**
	 * When false, the save-slot screen loads the selected slot; when true, it saves to it. The
	 * main menu's second entry clears it before opening the slots.
	 */
	boolean confirmFlag = false;
	/**
	 * These players stay null until loadImages has run.
	 */
	SoundPlayer soundZero;
	SoundPlayer soundOne;
	SoundPlayer soundTwo;
	SoundPlayer soundBack;
	SoundPlayer soundSix;

	SoundPlayer soundEight;

	SoundPlayer soundNine;

	SoundPlayer soundTen;

	SoundPlayer soundThirteen;

	SoundPlayer soundEleven;
	SoundPlayer soundThree;
	SoundPlayer soundFour;
	SoundPlayer soundFive;
	public Effects effects;

	/**
	 * Only resets the current state. load, loadImages and setNextState followed by updateState
	 * must all run before paint can draw anything.
	 */
	public StartScreen(MainCanvas canvas) {
		this.menuText = new StringBuffer(" \u65B0\u7684\u5192\u9669  \u7EE7\u7EED\u822A\u7A0B  \u5E2E  \u52A9  \u6E38\u620F\u8BBE\u7F6E \u5929\u5730\u6E38 \u4E13\u533A \u9000\u51FA\u6E38\u620F ");

		currentState = -1;
	}


	/**
	 * Every nextStream call takes the next stream of the 'r' bank in sequence. The order of these
	 * calls therefore decides which data feeds which loader, and reordering or removing one shifts
	 * every later stream.
	 */
	public final void load() throws IOException {
		MainCanvas.loadRecords();
		this.effects = new Effects(this);
		game = new MainScreen(this);
		game.cursor = new Sprite2(game);
		game.cityPanel = new ShopScreen(game);
		game.player = new BattleField(game);
		game.mapView = new BinImageBank('1', 0, 0);
		game.mapView.close();
		BinImageBank binImageBank = new BinImageBank('r', 0, 0);
		// Called before loadEventScript so that the script is loaded into freshly set-up statics.
		ScriptVm.initStatics();
		game.loadEventScript(binImageBank.nextStream());
		game.noticeTexts = new ItemNames(binImageBank.nextStream());
		game.cityPanel.loadAnimations(binImageBank.nextStream());
		game.cityPanel.loadItems(binImageBank.nextStream());
		game.player.loadBoatData(binImageBank.nextStream());
		game.cityPanel.loadCards(binImageBank.nextStream());
		game.cityPanel.loadCities(binImageBank.nextStream());
		ShopScreen.loadMarkers(binImageBank.nextStream());
		game.player.loadFinds(binImageBank.nextStream());
		game.player.loadEntries(binImageBank.nextStream());
		game.player.loadMap(binImageBank.nextStream());
		game.player.loadBoats(binImageBank.nextStream());
		// Runs after the finds, entries, map and boat streams are read, and before the paths
		// stream.
		game.eventScript.setBank(5, BattleField.findTimers);
		System.gc();
		game.player.loadPaths(binImageBank.nextStream());
		game.loadScenes(binImageBank.nextStream());
		game.cityPanel.loadStats(binImageBank.nextStream());
		this.effects.load(binImageBank);
		// Reads and discards one stream so that the text tables after it stay aligned with their
		// streams.
		new ItemNames(binImageBank.nextStream());
		game.cityNames = new ItemNames(binImageBank.nextStream());
		game.cardDescriptions = new ItemNames(binImageBank.nextStream());
		game.discoveryNames = new ItemNames(binImageBank.nextStream());
		this.textReader = new ItemNames(binImageBank.nextStream());
		game.messages = new ItemNames(binImageBank.nextStream());
		game.dialogueTexts = new ItemNames(binImageBank.nextStream());
		game.characterNames = new ItemNames(binImageBank.nextStream());
		game.choiceTexts = new ItemNames(binImageBank.nextStream());
		game.cityPanel.names = new ItemNames(binImageBank.nextStream());
		binImageBank.close();
	}

	/**
	 * Uses game.player, which only exists after load has run.
	 */
	public final void loadImages() throws IOException {
		game.sprites = new BinImageBank('i', 220, 64);
		game.sprites.close();
		game.backdrop = new BinImageBank('b', 133, 64);
		game.backdrop.close();
		game.player.sprites = new BinImageBank('u', 105, 64);
		game.player.sprites.close();
		this.soundZero = new SoundPlayer(0);
		this.soundSix = new SoundPlayer(6);
		this.soundOne = new SoundPlayer(1);
		this.soundTwo = new SoundPlayer(2);
		this.soundNine = new SoundPlayer(9);
		this.soundThree = new SoundPlayer(3);
		this.soundFour = new SoundPlayer(4);
		this.soundFive = new SoundPlayer(5);
		this.soundEight = new SoundPlayer(8);
		this.soundTen = new SoundPlayer(10);
		this.soundEleven = new SoundPlayer(11);
		this.soundThirteen = new SoundPlayer(13);
		// Used as the click for moving through the menu and the save slots.
		this.soundBack = new SoundPlayer(102);
		game.itemList = new StringBuffer();
	}

	public final void updateState() {
		// Returns at once when nothing is pending, so calling this every frame costs almost
		// nothing.
		if (nextState < 0)
			return;
		previousState = currentState;
		currentState = nextState;
		nextState = -1;
		introFrame = 0;
		animFrame = 0;
		blinkTimer = 0;
		game.modeChanged = true;
		// Stops the current sound on every transition. Of the states here, only the title (state
		// 0) starts a new loop.
		MainCanvas.stopSound();
		switch (currentState) {
			case 0:
				MainCanvas.playLoop(this.soundZero);
				return;
			case 2:
				boolean hasSave = false;
				for (int slot = 0; slot < 3; slot++) {
					// readPacked(1, slot) == 1 marks a used slot. The save-slot screen applies the
					// same test.
					if (MainCanvas.readPacked(1, slot) == 1) {
						hasSave = true;
						break;
					}
				}
				// preselect "continue" when any save slot is used
				if (hasSave) {
					this.selectedIndex = 1;
				} else {
					this.selectedIndex = 0;
				}
				// Cleared so that a settings screen opened from the menu draws the title backdrop
				// instead of the map.
				game.inCity = false;
				return;
			case 3:
				this.selectedIndex = 0;
				return;
			case 4:
				this.pageIndex = 0;
				this.lineCount = this.textReader.count;
				// Computes pageCount as the line count divided by 15, rounded up. For example, 31
				// lines give 2 pages plus 1, so the third page shows a single line.
				this.pageCount = this.textReader.count / 15;
				if (this.lineCount % 15 != 0)
					this.pageCount++;
				break;
			case 5:
				return;
			case 8:
				this.selectedIndex = 0;
				game.player.promptCooldown = 50;
				return;
			case 16:
			case 17:
			case 18:
			case 19:
				return;
			case 20:
				this.selectedIndex = 0;
				break;
			default:
				break;
		}
	}

	/**
	 * Only records the request; nothing changes until updateState runs.
	 */
	public final void setNextState(int state) {
		nextState = state;
	}

	// Hiding the canvas during play pauses the game.
	public final void pause() {
		// Applies only while the game itself (state 16) is running. In every other state this does
		// nothing.
		if (currentState == 16)
			nextState = 6;
	}

	public static void drawLeftButton(String text, int color, int shadowColor) {
		// Anchor 20 is TOP|LEFT at x = 12. The right-hand variants use anchor 24, TOP|RIGHT, at x
		// = 228, so their text ends 12 pixels from the right edge of the 240-pixel screen.
		MainScreen.drawOutlinedText(MainCanvas.graphics, text, 12, 294, color, shadowColor, 20);
	}

	public static void drawLeftKey(String text) {
		MainCanvas.graphics.drawString(text, 12, 294, 20);
	}

	public static void drawRightButton(String text, int color, int shadowColor) {
		MainScreen.drawOutlinedText(MainCanvas.graphics, text, 228, 294, color, shadowColor, 24);
	}

	public static void drawRightKey(String text) {
		MainCanvas.graphics.drawString(text, 228, 294, 24);
	}

	public final void paint(Graphics graphics) {
		// While any effect is active it takes the whole frame, and no state handles keys.
		if (Effects.activeCount > 0) {
			this.effects.render(graphics);
			return;
		}
		switch (currentState) {
			case 0:
				// 268435455 means no key was pressed this frame
				if (MainCanvas.frameKey != 268435455) {
					// Any key leaves the title, even while the intro is still scrolling.
					nextState = 2;
				}
				if (introFrame < 8) {
					// The source row moves down 20 pixels per frame, from 0 to 140. From frame 8
					// on, the bottom 320 rows of image 97 are shown, using its packed value as the
					// image height.
					MainCanvas.graphics.drawRegion(game.sprites.getImage(97), 0, introFrame * 20, 240, 320, 0, 0, 0, 20);
					introFrame++;
				} else {
					MainCanvas.graphics.drawRegion(game.sprites.getImage(97), 0, game.sprites.getPackedValue(97) - 320, 240,
							320, 0, 0, 0, 20);
				}
				if (introFrame >= 8)
					MainCanvas.graphics.drawImage(game.sprites.getImage(98), 120, 49, 17);
				animFrame++;
				if (animFrame == 24)
					animFrame = 0;
				MainCanvas.graphics.setClip(0, 0, 240, 320);
				// Draws the text in black at four one-pixel offsets and then in white in the
				// middle, which gives it an outline.
				if (blinkTimer < 4) {
					MainCanvas.graphics.setColor(0);
					MainCanvas.graphics.drawString("\u6309\u4EFB\u610F\u952E\u5F00\u59CB", 119, 296, 17);
					MainCanvas.graphics.drawString("\u6309\u4EFB\u610F\u952E\u5F00\u59CB", 121, 296, 17);
					MainCanvas.graphics.drawString("\u6309\u4EFB\u610F\u952E\u5F00\u59CB", 120, 297, 17);
					MainCanvas.graphics.drawString("\u6309\u4EFB\u610F\u952E\u5F00\u59CB", 120, 295, 17);
					MainCanvas.graphics.setColor(16777215);
					MainCanvas.graphics.drawString("\u6309\u4EFB\u610F\u952E\u5F00\u59CB", 120, 296, 17);
				}
				blinkTimer++;
				blinkTimer &= 7;
				return;
			case 2:
				int choice = -1;
				// Keys are read only from the fourth frame after entering, so a key still held
				// from the title does not also pick a menu entry.
				if (introFrame > 2) {
					switch (MainCanvas.frameKey) {
						case -6:
						case -5:
						case 53:
							MainCanvas.playOnce(null);
							choice = this.selectedIndex;
							break;
						case -4:
						case -1:
						case 50:
						case 54:
							// The six entries wrap around. The keys -4, -1, '2' and '6' step
							// forward, and -3, -2, '4' and '8' step back.
							this.selectedIndex = MainCanvas.nextIndex(this.selectedIndex, 6, true);
							MainCanvas.playOnce(this.soundBack);
							break;
						case -3:
						case -2:
						case 52:
						case 56:
							this.selectedIndex = MainCanvas.previousIndex(this.selectedIndex, 6, true);
							MainCanvas.playOnce(this.soundBack);
							break;
						default:
							break;
					}
				} else {
					introFrame++;
				}
				switch (choice) {
					// New game. Resets the player and the fleet, then places each boat at the
					// first point of its own path. The shift by 4 scales that point by 16, so a
					// point at 3 becomes pixel 48.
					case 0:
						nextState = 16;
						game.player.reset();
						game.player.initFleet(300, 160, 0);
						game.player.mapX = 5;
						game.player.mapY = 6;
						for (int boat = 0; boat < game.player.boatCount; boat++) {
							game.player.boatPixelX[boat] = game.player.getPathX(game.player.boatMapId[boat], 0) << 4;
							game.player.boatPixelY[boat] = game.player.getPathY(game.player.boatMapId[boat], 0) << 4;
						}
						new StringBuffer().append("bx").append(game.player.boatPixelX[0]).append(" by")
								.append(game.player.boatPixelY[0]).toString();
						game.cursor.moveTo(7, game.player.boatPixelX[0], game.player.boatPixelY[0]);
						game.dayTick = 0;
						game.setMode(16);
						game.eventScript.enter(2);
						game.cityPanel.resetShops();
						// The chained assignment sets all three shop fields to zero.
						game.cityPanel.current = game.cityPanel.cursorIndex = game.cityPanel.scroll = 0;
						break;
					case 1:
						this.confirmFlag = false;
						nextState = 8;
						break;
					case 2:
						nextState = 4;
						break;
					case 3:
						nextState = 3;
						break;
					case 4:
						// Entries 4 and 5 keep the menu state. They set a target and start an
						// effect, and paint hands every frame to that effect while it is active.
						Popup.offset = 0;
						this.effects.target = 6;
						Effects.play(17413);
						break;
					case 5:
						Popup.offset = 0;
						this.effects.target = 262;
						Effects.play(17413);
						break;
					default:
						break;
				}
				graphics.drawRegion(game.sprites.getImage(97), 0, game.sprites.getPackedValue(97) - 320, 240, 320, 0, 0, 0,
						20);
				MainCanvas.graphics.drawImage(game.sprites.getImage(98), 120, 49, 17);
				game.drawFrame(graphics, menuX, 272, menuWidth, 38);
				String label = this.menuText.toString();
				graphics.setColor(0);
				graphics.drawString(label.substring(this.selectedIndex * 6, this.selectedIndex * 6 + 6), 120, 282, 17);
				// Arrow image 123 is drawn 22 pixels left of the frame, and its mirrored copy 4
				// pixels right of it.
				graphics.drawImage(game.sprites.getImage(123), menuX - 18 - 4, 285, 20);
				MainCanvas.drawMirrored(game.sprites.getImage(123), menuX + menuWidth + 4, 285, 20);
				return;
			case 3:
				int imageHeight;
				// The backdrop depends on where settings was opened from: the map when in a city,
				// the title art when coming from the menu, and the game scene otherwise.
				if (game.inCity) {
					game.cursor.draw(graphics);
					game.player.draw(graphics);
					game.cursor.drawOverlay(graphics);
					game.drawHud(graphics);
					game.cursor.draw(graphics);
					game.player.draw(graphics);
					game.cursor.drawOverlay(graphics);
					game.drawHud(graphics);
				} else if (previousState == 2) {
					imageHeight = game.sprites.getPackedValue(97);
					graphics.drawRegion(game.sprites.getImage(97), 0, imageHeight - 320, 240, 320, 0, 0, 0, 20);
					MainCanvas.graphics.drawImage(game.sprites.getImage(98), 120, 49, 17);
					animFrame++;
					if (animFrame == 24)
						animFrame = 0;
				} else {

					game.drawBackground(graphics);
					game.cityPanel.drawAnimation(game.focusCity, 115);

					game.paint(graphics);

				}

				// The settings panel starts at y = 199 and is 121 pixels tall, which reaches the
				// bottom of a 320-pixel screen.
				renderVolumeMenu(graphics, 199);
				return;
			case 4:
				renderTextPage(graphics);
				return;
			case 5:
				return;
			case 6:
				switch (MainCanvas.frameKey) {
					// Key -7 gives up the paused game and goes to the menu. The select keys resume
					// the state that was paused.
					case -7:
						nextState = 2;
						break;
					case -6:
					case -5:
					case 53:
						nextState = previousState;
						break;
					default:
						break;
				}
				graphics.setColor(16777185);
				graphics.fillRect(0, 142, 240, 20);
				graphics.fillRect(0, 299, 240, 20);
				graphics.setColor(0);
				graphics.drawString("\u6682        \u505C", 120, 143, 17);
				drawLeftButton("\u7EE7\u7EED", 16503595, 3887717);

				drawRightButton("\u9000\u51FA", 16503595, 3887717);
				return;
			case 7:
				switch (MainCanvas.frameKey) {
					case -7:
						// MainCanvas.enabled is the sound volume. This prompt sets it to either 0
						// or the maximum of 80, then shows the title.
						MainCanvas.enabled = 0;
						nextState = 0;
						break;
					case -6:
					case -5:
					case 53:
						MainCanvas.enabled = 80;
						nextState = 0;
						break;
					default:
						break;
				}
				graphics.drawImage(game.sprites.getImage(124), 0, 0, 20);
				graphics.drawImage(game.sprites.getImage(179), 120, 107, 17);
				graphics.setColor(16777215);
				MainScreen
						.drawOutlinedText(graphics, "\u6253\u5F00\u97F3\u6548\u5417?", 120, 142, 16777215, 874094, 17);

				drawLeftButton("\u6253\u5F00", 16503595, 3887717);

				drawRightButton("\u5173\u95ED", 16503595, 3887717);

				return;
			case 8:
				renderSaveSlots(graphics);
				return;
			case 16:
				// Runs game logic, then input, then drawing, once per frame while in play.
				game.update();
				game.handleInput();
				game.paint(graphics);
				return;
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
				return;
			default:
				break;

		}

	}

	/**
	 * Shifts the image left by srcX and up by srcY so that point lands at x, y, limits drawing to
	 * width by height there, then restores the caller's clip.
	 */
	public static void drawClippedImage(Graphics graphics, Image image, int x, int y,
	                                    int srcX, int srcY, int width, int height) {
		// Saves the caller's clip so that it can be restored after drawing.
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		graphics.setClip(x, y, width, height);
		graphics.drawImage(image, x - srcX, y - srcY, 20);
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	private void renderTextPage(Graphics graphics) {
		switch (MainCanvas.frameKey) {
			case -7:
				nextState = previousState;
				break;
			case -4:
			case 54:
				// Paging does not wrap; the false argument stops at the first and last page.
				this.pageIndex = MainCanvas.nextIndex(this.pageIndex, this.pageCount, false);
				break;
			case -3:
			case 52:
				this.pageIndex = MainCanvas.previousIndex(this.pageIndex, this.pageCount, false);
				break;
			default:
				break;
		}
		graphics.drawImage(game.sprites.getImage(124), 0, 0, 20);
		graphics.setColor(16776960);
		graphics.setColor(16777215);
		int line;
		// Arrows appear only on the side where another page exists.
		if (this.pageIndex > 0)
			graphics.drawImage(game.sprites.getImage(123), 5, 160, 20);
		if (this.pageIndex < this.pageCount - 1)
			MainCanvas.drawMirrored(game.sprites.getImage(123), 234, 160, 24);
		int y = 12;
		int index = this.pageIndex * 15;
		// Draws up to 15 lines, 18 pixels apart from y = 12, so the last line sits at 264. It
		// stops early on a short final page.
		for (line = 0; (line < 15) && (index < this.lineCount); line++, y += 18, index++)
			graphics.drawString(this.textReader.get(index), 25, y, 20);
		graphics.drawString(new StringBuffer().append("- ").append(this.pageIndex + 1).append("/")
				.append(this.pageCount).append(" -").toString(),
				120, 294, 17);

		drawRightButton("\u8FD4\u56DE", 16503595, 3887717);
	}

	/**
	 * Row 0 changes the volume and row 1 changes the music option. Key -6 closes the menu and
	 * returns to the state it came from.
	 */
	private void renderVolumeMenu(Graphics graphics, int top) {
		switch (MainCanvas.frameKey) {
			case -6:
				nextState = previousState;
				break;
			case -4:
			case 54:
				if (this.selectedIndex == 0) {
					// The volume moves in steps of 20, clamped to 0..80, which gives five levels.
					MainCanvas.enabled += 20;
					if (MainCanvas.enabled >= 80)
						MainCanvas.enabled = 80;
				} else {
					this.musicIndex = MainCanvas.nextIndex(this.musicIndex, 3, false);
				}
				break;
			case -3:
			case 52:
				if (this.selectedIndex == 0) {
					MainCanvas.enabled -= 20;
					if (MainCanvas.enabled <= 0)
						MainCanvas.enabled = 0;
				} else {
					this.musicIndex = MainCanvas.previousIndex(this.musicIndex, 3, false);
				}
				break;
			case -2:
			case 56:
				this.selectedIndex = MainCanvas.nextIndex(this.selectedIndex, 2, false);
				break;
			case -1:
			case 50:
				this.selectedIndex = MainCanvas.previousIndex(this.selectedIndex, 2, false);
				break;
			default:
				break;
		}
		game.drawFrame(graphics, 0, top, 240, 121);
		graphics.setColor(0);
		graphics.drawString("\u97F3\u91CF\u8BBE\u7F6E", 39, top + 19, 20);
		// selectedIndex << 1 times 18 spaces the cursor rows 36 pixels apart. That puts it at
		// top+19 for volume and top+55 for music, matching the two labels.
		MainCanvas.drawMirrored(game.sprites.getImage(123), 14, top + 19 + (this.selectedIndex << 1) * 18,
				20);
		int level;
		for (level = 0; level < 5; level++) {
			// Highlights level n when the volume equals n*80/4 = n*20. For example, a volume of 40
			// highlights the digit 2.
			if (MainCanvas.enabled == level * 80 / (5 - 1))
				graphics.setColor(255);
			else
				graphics.setColor(0);
			graphics.drawString(new StringBuffer().append(level).append("").toString(), 19 + level
					* (MainScreen.charWidth + 8), top + 37, 20);
		}
		graphics.setColor(0);
		graphics.drawString("\u97F3\u4E50\u8BBE\u7F6E", 39, top + 37 + 18, 20);
		for (level = 0; level < 3; level++) {
			if (this.musicIndex == level)
				graphics.setColor(255);
			else
				graphics.setColor(0);
			// Takes the two characters at offset level*2 and spaces the options two glyph widths
			// plus 8 pixels apart.
			graphics.drawSubstring(this.optionLabels, level << 1, 2, 19 + level
					* (2 * MainScreen.charWidth + 8), top
					+ 37 + 18 + 18, 20);
		}

		drawLeftButton("\u786E\u5B9A", 16503595, 3887717);

	}

	/**
	 * Slots wrap around among three entries. Key -7 returns at once, so nothing is drawn for that
	 * frame.
	 */
	private void renderSaveSlots(Graphics graphics) {
		int slot;
		switch (MainCanvas.frameKey) {
			case -7:
				nextState = previousState;
				return;
			case -6:
			case -5:
			case 53:
				if (this.confirmFlag) {
					// Saving needs the counter at readPacked(36228, 5 + slot) to be above zero.
					// onPurchaseDone raises that counter for items 5 to 7, which map to slots 0 to
					// 2.
					if (MainCanvas.readPacked(36228, 5 + this.selectedIndex) > 0) {
						MainCanvas.playOnce(null);
						game.player.saveState(this.selectedIndex);
						nextState = 16;
						game.setMode(16);
						game.dialogStep = 12;
						game.dialogPhase = 4;

						game.showDialog("\u8BB0\u5F55\u5B8C\u6BD5", "");
					} else {
						effects.play(5 + this.selectedIndex, false, false);
					}
				} else if (MainCanvas.readPacked(1, this.selectedIndex) == 1) {
					MainCanvas.playOnce(null);
					game.player.loadState(this.selectedIndex);
				}
				break;
			case -2:
			case 56:
				MainCanvas.playOnce(this.soundBack);
				this.selectedIndex = MainCanvas.nextIndex(this.selectedIndex, 3, true);
				break;
			case -1:
			case 50:
				MainCanvas.playOnce(this.soundBack);
				this.selectedIndex = MainCanvas.previousIndex(this.selectedIndex, 3, true);
				break;
			default:
				break;
		}

		graphics.drawImage(game.sprites.getImage(124), 0, 0, 20);
		int y = 112;
		// The three slots sit 32 pixels apart, at y = 112, 144 and 176. The highlighted frame
		// image marks the selected slot.
		for (slot = 0; slot < 3; slot++) {
			if (this.selectedIndex == slot)
				graphics.drawImage(game.sprites.getImage(126), 120, y, 17);
			else {
				graphics.drawImage(game.sprites.getImage(125), 120, y, 17);
			}
			graphics.setColor(16773376);
			if (MainCanvas.readPacked(1, slot) == 1)
				graphics.drawString(new StringBuffer().append("\u5B58\u6863 ").append(slot).toString(), 120, y + 2, 17);
			else
				graphics.drawString("\u65E0\u5B58\u6863", 120, y + 2, 17);
			y += 32;
		}
		// The arrows above and below appear only when there is a slot in that direction, even
		// though the selection itself wraps.
		if (this.selectedIndex > 0) {
			MainCanvas.drawSprite(game.sprites.getImage(123),
					113, 86, 5);
		}
		if (this.selectedIndex < 2) {
			MainCanvas.drawSprite(game.sprites.getImage(123),
					113, 208, 6);
		}

		drawLeftButton("\u786E\u5B9A", 16503595, 3887717);

		drawRightButton("\u8FD4\u56DE", 16503595, 3887717);
	}

	public static void drawLeftColorKey(String text, int color) {
		MainCanvas.graphics.setColor(color);
		MainCanvas.graphics.drawString(text, 12, 294, 20);
	}

	public static void drawRightColorKey(String text, int color) {
		MainCanvas.graphics.setColor(color);
		MainCanvas.graphics.drawString(text, 228, 294, 24);
	}

	/**
	 * Adds one to the total counter at (36100, 0) and one to this item's counter at (36228, item).
	 * It then applies the item and always saves the records at the end.
	 */
	public final void onPurchaseDone(int item) {
		int count = MainCanvas.readPacked(36100, 0) + 1;
		MainCanvas.writePacked(count, 36100, 0);
		count = MainCanvas.readPacked(36228, item) + 1;
		MainCanvas.writePacked(count, 36228, item);
		switch (item) {
			case 2:
				// Integer division sets the damage value to a third of its maximum, so 100 becomes
				// 33.
				game.player.boatDmgCur[0] = (short) (game.player.boatDmgMax[0] / 3);
				game.player.reserve = game.player.freeCapacity();
				break;
			case 3:
				game.setMode(67);
				break;
			case 4:
				// Item 4 adds the free capacity to the reserve, while item 2 replaces the reserve
				// with it.
				game.player.reserve += game.player.freeCapacity();
				break;
			case 5:
			case 6:
			case 7:
				MainCanvas.playOnce(null);
				// Items 5, 6 and 7 save straight into slots 0, 1 and 2, following the same steps
				// as a confirmed save on the slot screen.
				game.player.saveState(item - 5);
				nextState = 16;
				game.setMode(16);
				game.dialogStep = 12;
				game.dialogPhase = 4;
				game.showDialog("\u8BB0\u5F55\u5B8C\u6BD5", "");
				break;
			case 8:
				// Adds 5000 to script register 5.
				ScriptVm.registers[5] += 5000;
				break;
			case 9:
				game.player.boatDmgCur[0] = game.player.boatDmgMax[0];
				game.player.boatHpCur[0] = game.player.boatHpMax[0];
				break;
			default:
				break;
		}
		MainCanvas.saveRecords();
	}

	/**
	 * Counts the refusal at (36164, 0) and starts effect 0. Item 1 returns to the menu, and items
	 * 2 and 9 switch the game to mode 19 with sound 13. The records are saved in every case.
	 */
	public final void onPurchaseAborted(int item) {
		int count = MainCanvas.readPacked(36164, 0) + 1;
		MainCanvas.writePacked(count, 36164, 0);
		Effects.play(0);
		switch (item) {
			case 1:
				nextState = 2;
				break;
			case 2:
			case 9:
				game.setMode(19);
				MainCanvas.playOnce(this.soundThirteen);
				break;
			default:
				break;
		}
		MainCanvas.saveRecords();
	}
}
