/*
 * Runs the game's front-end menu on the display canvas: a splash and intro sequence, then a loop
 * that turns the key code left in command into menu navigation and repaints. Callers set command
 * through setCommand and finishCommand, and run polls it with its own repeat timing, calling
 * updateState and dispatchCommand before each refreshFrame. refreshFrame asks the display to
 * repaint, and paint draws either the intro images, the help text screen or the item list. paint
 * writes hoverIndex, visibleCount and menuScroll, and dispatchCommand reads them to decide when
 * moving the selection scrolls the list. Settings and progress go through GameData load and save,
 * and the menu ends once running turns false.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Menu
{
	Image background;
	Image helpImage;
	Image introImage;
	Image overlayImage;
	Image scrollImage;
	Image menuIcon;
	Image menuIconSelected;
	/**
	 * A negative value makes paint skip the full-screen clear; any other value is the RGB fill
	 * used first.
	 */
	int clearColor;
	/**
	 * Left edge of the first icon item; paint slides it left by 64 each frame, down to a floor set
	 * by the item count.
	 */
	int iconX;
	int iconLimitX;
	int iconStartX;
	int savedClearColor;
	int savedIndex;
	int savedMenuType;
	int command;
	/**
	 * Set by paint to the drawn position of the selected item, or -1 if it was not drawn, or
	 * maxIndexStep when it was the last drawn and a later item was hidden. dispatchCommand scrolls
	 * only at 0 and at maxIndexStep.
	 */
	int hoverIndex;
	int introOffset;
	int maxIndexStep;
	int selectedIndex;
	/**
	 * Number of items scrolled off the top; paint starts the list at 10 - menuScroll * (itemHeight
	 * + stepGap).
	 */
	int menuScroll;
	int overlayY;
	int textBlockHeight;
	int visibleCount;
	int helpImageHeight;
	int itemWidth;
	/**
	 * Selects the item source and the behaviour: 5 is the generated level list, 2 the toggles, 3
	 * the sound prompt, 4 the level stepper and 0 the main list.
	 */
	int menuType;
	int scrollOffset;
	int panelHeight;
	int scrollPadding;
	int scrollBarWidth;
	int scrollBarMargin;
	int scrollMax;
	int scrollTrackHeight;
	int minThumbHeight;
	boolean canDraw;
	boolean savedInputActive;
	boolean blinkOn;
	boolean running;
	boolean helpActive;
	boolean freeMoveChosen;
	boolean invincibleChosen;
	boolean resultFlagC;
	boolean layoutDirty;
	boolean choiceSelected;
	boolean listHasMore;
	boolean commandHandled;
	boolean pendingCommand;
	boolean skipDelay;
	boolean needsRedraw;
	long blinkTime;
	/**
	 * Number of 3 ms sleeps run waits before handling a held command; fastDelay and slowDelay are
	 * the values it is reset to.
	 */
	long frameDelay;
	long fastDelay;
	long slowDelay;
	static GameCanvas display;
	static BitmapFont font;
	static BitmapFont smallFont;
	static Font menuFont;
	/**
	 * When set before run, the credits text opens as soon as the menu starts.
	 */
	static boolean helpRequested = false;
	static boolean levelSelectMode = false;
	static int screenWidth = 128;
	static int screenHeight = 128;
	static int halfWidth = screenWidth >> 1;
	static int halfHeight = screenHeight >> 1;
	static int quarterHeight = halfHeight >> 1;
	static int textColor = 0x000000;
	/**
	 * True only until the first run completes, so the long splash and the sound prompt appear
	 * once.
	 */
	static boolean introPending = true;
	String[] helpLines;

	/**
	 * Indexed by menuState to pick the text resource that loadHelpText wraps.
	 */
	private String[] lookupKeys = new String[] {"HELP", "CREDITS", "INTRO", ""};

	public Menu(GameCanvas canvas)
	{
		maxIndexStep = 100;
		hoverIndex = 0;
		menuScroll = 0;
		layoutDirty = true;
		canDraw = false;
		clearColor = -1;
		itemWidth = 10;
		visibleCount = 1;
		overlayY = screenHeight;
		introOffset = 0;
		scrollBarMargin = 1;
		helpImageHeight = 0;
		panelHeight = screenHeight;
		scrollBarWidth = 3;
		scrollPadding = 4;
		scrollOffset = 1;
		listHasMore = false;
		needsRedraw = true;
		minThumbHeight = 2;
		scrollTrackHeight = 100;
		scrollMax = 100;
		freeMoveChosen = false;
		invincibleChosen = false;
		resultFlagC = false;
		choiceSelected = false;
		menuType = 0;
		selectedIndex = 0;
		savedIndex = 0;
		savedMenuType = 3;
		helpActive = false;
		frameDelay = 7L;
		slowDelay = 70L;
		fastDelay = 20L;
		running = false;
		blinkOn = false;
		blinkTime = 0L;
		commandHandled = false;
		pendingCommand = false;
		skipDelay = false;
		// display must be assigned before updateScreenSize, which reads its width and height.
		display = canvas;
		updateScreenSize();
		GameCanvas.fullscreenMode = false;
	}

	/**
	 * Ends the menu loop and reloads stored data; clearing menuItems makes dispatchCommand ignore
	 * any keys that still arrive.
	 */
	private final void resetMenu()
	{
		running = false;
		GameData.load();
		menuItems = null;

	}

	/**
	 * paint, paintHelp and loadHelpText read font, smallFont and menuFont, so this must run before
	 * the menu is shown.
	 */
	public static final void initFonts()
	{
		font = BitmapFont.getInstance();
		menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		smallFont = font;
	}

	/**
	 * A zero frameDelay with skipDelay set makes run's wait loop break at once, so a new key is
	 * handled immediately. Afterwards skipDelay switches frameDelay to slowDelay, which gives a
	 * longer pause before a held key repeats.
	 */
	protected final void setCommand(int cmd)
	{
		command = cmd;
		commandHandled = false;
		frameDelay = 0L;
		skipDelay = true;
	}

	/**
	 * On release, a command that was already dispatched is cleared. One that was not yet handled
	 * stays set, and pendingCommand makes updateState clear it after one dispatch, so a quick tap
	 * is not lost.
	 */
	protected final void finishCommand()
	{
		if (commandHandled) {
			command = 0;
		} else {
			pendingCommand = true;
		}
		frameDelay = 0L;
		skipDelay = false;
	}

	/**
	 * Marks the command handled first, so a release arriving later clears it directly. Help mode
	 * takes every key, and a null item list (after resetMenu) ignores keys.
	 */
	private void dispatchCommand()
	{
		commandHandled = true;
		if (helpActive) {
			updateHelp();
			return;
		}
		if (menuItems == null) {
			return;
		}
		switch (command) {
		case -3:
		case -1:
		case Canvas.KEY_NUM2:
		case Canvas.KEY_NUM4:
			// Wrapping from the top selects the last item and scrolls so it sits at the bottom of
			// the window. For example, with 6 items and visibleCount 4, selectedIndex becomes 5
			// and menuScroll becomes 2.
			if (selectedIndex <= 0) {
				selectedIndex = menuItems.length - 1;
				menuScroll = selectedIndex - (visibleCount - 1);
			} else {
				selectedIndex--;
				if (hoverIndex == 0) {
					menuScroll--;
				}
			}
			// Item 1 of the main menu is skipped while there is no saved progress. Moving up from
			// 2 lands on 1 and then drops to 0.
			if (selectedIndex == 1 && menuType == 0 && !hasProgress()) {
				selectedIndex--;
			}
			// In the level stepper the arrows also change GameData.level, kept between 1 and
			// GameCanvas.lastLevel.
			if ((menuType == 4) && (GameData.level > 1)) {
				GameData.level--;
			}
			break;
		case -4:
		case -2:
		case Canvas.KEY_NUM6:
		case Canvas.KEY_NUM8:
			// Wrapping past the last item returns to the first and resets the scroll to the top.
			if (selectedIndex >= menuItems.length - 1) {
				selectedIndex = 0;
				menuScroll = 0;
			} else {
				selectedIndex++;
				if (hoverIndex == maxIndexStep) {
					menuScroll++;
				}
			}
			if (selectedIndex == 1 && menuType == 0 && !hasProgress()) {
				selectedIndex++;
			}
			if ((menuType == 4) && (GameData.level < GameCanvas.lastLevel)) {
				GameData.level++;
			}
			break;
		case -6:
		case -5:
		case Canvas.KEY_NUM5:
			switch (menuType) {
			case -1:
			case 4:
				startNewGame();
				// Index 1 makes the main-menu switch below take its resetMenu branch, which ends
				// the menu loop after the new game data is saved.
				selectedIndex = 1;
				// falls through to the main-menu action for the new index
			case 0:
				switch (selectedIndex) {
				case 0:
					// With level select on, the first item opens the level stepper with a level of
					// at least 1; otherwise it opens menu type -1.
					if (levelSelectMode) {
						loadMenu(4);
						if (GameData.level < 1) {
							GameData.level = 1;
						}
						break;
					}
					loadMenu(-1);
					break;
				case 1:
					resetMenu();
					break;
				case 2:
					loadMenu(5);
					break;
				case 3:
					loadMenu(2);
					break;
				case 4:
				case 5:
					// Item 4 gives menuState 0 and item 5 gives 1, which choose the HELP or
					// CREDITS key in lookupKeys.
					menuState = selectedIndex - 4;
					loadHelpText();
					break;
				case 6:
					// Clearing both flags ends this loop and the display's loop.
					running = false;
					display.running = false;
				}
				break;
			// Sound prompt: item 0 turns sound on and starts the music, and item 1 turns it off.
			// Either choice then moves on through openMenu; other items do nothing.
			case 3:
				switch (selectedIndex) {
				case 0:
					GameData.soundEnabled = true;
					applyOption();
					break;
				case 1:
					GameData.soundEnabled = false;
					GameCanvas.stopSound();
					break;
				default:
					return;
				}
				openMenu();
				break;
			case 2:
				// Each toggle is stored at once through preserveSettings, so it survives even if
				// the menu is left another way.
				switch (selectedIndex) {
				case 0:
					GameData.soundEnabled = !GameData.soundEnabled;
					preserveSettings();
					if (GameData.soundEnabled) {
						applyOption();
					} else {
						GameCanvas.stopSound();
					}
					break;
				case 1:
					GameData.vibrationEnabled = !GameData.vibrationEnabled;
					preserveSettings();
					break;
				case 2:
					// loadMenu records the current index, so the saved one is read first.
					int index = savedIndex;
					loadMenu(savedMenuType);
					selectedIndex = index;
					break;
				default:
					break;
				}
				break;
			case 5:
				// List item i starts level i + 1. levelSelectMode is forced on during startNewGame
				// so it keeps that level instead of resetting it to 1, then restored.
				GameData.level = (selectedIndex + 1);
				boolean flag = levelSelectMode;
				levelSelectMode = true;
				startNewGame();
				levelSelectMode = flag;
				resetMenu();
				break;
			}
			break;
		case -7:
		case Canvas.KEY_POUND:
			// Back returns to the previous menu with its old selection; from the main menu it
			// quits.
			if (menuType != 0) {
				int index = savedIndex;
				loadMenu(savedMenuType);
				selectedIndex = index;
			} else {
				running = false;
				display.running = false;
			}
			break;
		}

	}

	/**
	 * Select and back codes act once and are cleared here, while movement codes stay set, so run
	 * repeats them while the key is held.
	 */
	private final void updateState()
	{
		dispatchCommand();
		switch (command) {
		case -7:
		case -6:
		case -5:
		case Canvas.KEY_POUND:
		case Canvas.KEY_NUM5:
			command = 0;
			break;
		}
		// A tap released before its first dispatch is cleared here after that single dispatch.
		if (pendingCommand) {
			command = 0;
			pendingCommand = false;
			frameDelay = 0L;
		}
	}

	private final void updateHelp()
	{
		// In credits (menuState 1), '#' arms a choice. The next key then sets a flag: '2' sets
		// level select, '7' free movement, '8' invincibility and '9' resultFlagC. Any other key
		// disarms it.
		if ((menuState == 1) && (command != 0)) {
			switch (command) {
			case Canvas.KEY_POUND:
				choiceSelected = true;
				break;
			case Canvas.KEY_NUM2:
				if (choiceSelected) {
					levelSelectMode = true;
				}

				choiceSelected = false;
				break;
			case Canvas.KEY_NUM7:
				if (choiceSelected) {
					freeMoveChosen = true;
				}

				choiceSelected = false;
				break;
			case Canvas.KEY_NUM8:
				if (choiceSelected) {
					invincibleChosen = true;
				}

				choiceSelected = false;
				break;
			case Canvas.KEY_NUM9:
				if (choiceSelected) {
					resultFlagC = true;
				}

				choiceSelected = false;
				break;
			default:
				choiceSelected = false;
				break;
			}

		}

		// In credits, '#' only arms the choice above and does not close the screen.
		switch (command) {
		case Canvas.KEY_POUND:
			if (menuState == 1) {
				return;
			}
			// falls through
		case -7:
		case -6:
		case -5:
		case Canvas.KEY_NUM5:
			closeHelp();
			break;
		// Scrolls down only while listHasMore is false, which paintHelp sets when the last frame
		// ran out of room before the final line.
		case -2:
		case Canvas.KEY_NUM8:
			if (!listHasMore) {
				scrollOffset += 1;
			}

			return;
		case -1:
		case Canvas.KEY_NUM2:
			// Stops at 1 so the title line never enters the scrolled body.
			if (scrollOffset > 1) {
				scrollOffset -= 1;
			}

			return;
		}
	}

	/**
	 * Leaves the sound prompt: saves settings, shows the main menu and opens the INTRO text
	 * (menuState 2) over it. Continue is preselected when progress exists. The saved menu is set
	 * to the main menu, so back from a sub-menu returns here.
	 */
	private final void openMenu()
	{
		preserveSettings();
		loadMenu(0);
		menuState = 2;
		loadHelpText();
		selectedIndex = 0;
		if (hasProgress()) {
			selectedIndex = 1;
		}
		savedMenuType = menuType;
		savedIndex = selectedIndex;
	}

	private final void loadMenu(int type)
	{
		// Only the main menu drops the intro overlay; sub-menus keep drawing it.
		if (type == 0) {
			overlayImage = null;
		}

		int newIndex = 0;
		// The menu being left is recorded before any checks, so back returns to it.
		savedMenuType = menuType;
		savedIndex = selectedIndex;
		try {
			String[] items = null;
			if (type == 5) {
				int maxLevels;
				// A level below 1 is looked up from storage only to choose the initial selection;
				// the in-memory level is put back. For example, a stored level of 3 preselects
				// index 2.
				if ((maxLevels = GameData.level) < 1) {
					int saved = GameData.level;
					GameData.load();
					maxLevels = GameData.level;
					GameData.level = saved;
				}
				if (maxLevels < 1) {
					maxLevels = 1;
				}
				int visibleLevels = GameData.unlockedLevels;
				// Level select lists every level up to lastLevel. Otherwise it lists only the
				// unlocked levels.
				if (levelSelectMode) {
					visibleLevels = GameCanvas.lastLevel;
				}
				if (visibleLevels < 1) {
					return;
				}
				items = new String[visibleLevels];
				for (int i = 0; i < visibleLevels; i++) {
					// Each label is the level prefix text followed by the number, for example the
					// prefix plus "1" for the first entry.
					items[i] = new StringBuffer().append(GameCanvas.texts[14][0]).append(String.valueOf(i + 1)).toString();
				}

				newIndex = maxLevels - 1;
			} else {
				// Types other than 5 read their items from texts[10 + type]. For example, type
				// 0 reads row 10.
				items = GameCanvas.texts[(10 + type)];
			}
			// A missing or empty item row leaves the current menu and selection as they were.
			if (items == null) {
				return;
			}
			if (items.length < 1) {
				return;
			}
			menuItems = items;
			menuType = type;
			selectedIndex = newIndex;
			menuScroll = 0;
			// Forces paint to measure the new labels, and restarts the icon slide from the right
			// edge.
			layoutDirty = true;
			iconX = iconStartX;
		} catch (Exception ex) {
		}
	}

	private static void applyOption()
	{
		if (GameData.soundEnabled) {
			GameCanvas.playSound(GameCanvas.musicSoundId, true);
		}
	}

	/**
	 * Flips blinkOn at most once every 233 ms; paint uses it to swap the bounce of the selected
	 * label.
	 */
	private final void updateBlink()
	{
		long now;
		if ((now = System.currentTimeMillis()) < blinkTime + 233L) {
			return;
		}
		blinkTime = now;
		blinkOn = (!blinkOn);
	}

	private static void startNewGame()
	{
		display.loadProgress = 0;
		// menuActive is cleared only while the loading screen is repainted, then restored.
		boolean saved = GameCanvas.menuActive;
		GameCanvas.menuActive = false;
		display.repaintLoading();
		GameCanvas.menuActive = saved;
		display.inputActive = false;
		int savedLevel = GameData.level;
		GameData.load();
		GameData.level = savedLevel;
		// The stored level is kept only in level-select mode; otherwise a new game starts at level
		// 1.
		if (!levelSelectMode || GameData.level < 1) {
			GameData.level = 1;
		}
		GameData.score = 0;
		GameData.bonus = 0;
		GameCanvas.spareCounter = 0;
		// Values from index 10 up to valueCount are cleared, and the first ten are kept.
		for (int i = 10; i < GameData.valueCount; i++) {
			GameData.values[i] = 0;
		}
		GameData.save();
	}

	public final void paint(Graphics gfx)
	{
		try {
			gfx.setClip(0, 0, screenWidth, screenHeight);
			if (clearColor >= 0) {
				gfx.setColor(clearColor);
				gfx.fillRect(0, 0, screenWidth, screenHeight);
			}
			// During the intro sequence only the intro image and the sliding overlay are drawn.
			if (introImage != null) {
				gfx.drawImage(introImage, halfWidth, halfHeight, Graphics.VCENTER | Graphics.HCENTER);
				if (overlayImage != null) {
					gfx.drawImage(overlayImage, halfWidth, overlayY, Graphics.BOTTOM | Graphics.HCENTER);
				}
				return;
			}
			if (!canDraw) {
				return;
			}
			gfx.setFont(menuFont);
			if (helpActive) {
				paintHelp(gfx);
				paintIntro(gfx);
				return;
			}
			if (menuItems == null) {
				return;
			}
			// Without icons, items are the font height plus 8 with 5-pixel gaps. With icons, the
			// icon height is used with no gap, and the text is centred in it. For example, height
			// 20, font height 10 and baseline 2 give (20 - 8 >> 1) - 2 = 4.
			int itemHeight = font.getHeight() + 8;
			int textLinePad = 4;
			int textPadX = 3;
			int stepGap = 5;
			if (menuIcon != null) {
				itemHeight = menuIcon.getHeight();
				int baseline = font.baseline;
				int fontHeight = font.getHeight() - baseline;
				textLinePad = (itemHeight - fontHeight >> 1) - baseline;
				textPadX = 8;
				stepGap = 0;
			}
			int drawnCount = 0;
			// firstVisibleY always works out to 10, so arrowHeight is 10 - 3 - 1 = 6.
			int startY = 10 - menuScroll * (itemHeight + stepGap);
			int firstVisibleY = startY + menuScroll * (itemHeight + stepGap);
			int scrollSpacing = 3;
			// height of the scroll arrows shown above and below the list
			int arrowHeight = firstVisibleY - scrollSpacing - 1;
			int overflowFlag = 0;
			String[] sliderLabels = null;
			if (menuType == 2) {
				sliderLabels = new String[2];
				sliderLabels[0] = GameCanvas.texts[8][(GameData.soundEnabled ? 0 : 1)];
				sliderLabels[1] = GameCanvas.texts[8][(GameData.vibrationEnabled ? 0 : 1)];
			}
			String label;
			// Label widths are measured once per loadMenu: the widest label plus padding on both
			// sides sets itemWidth, and textBlockHeight is the y just past the last item.
			if (layoutDirty) {
				int maxTextWidth = 1;
				int nextY = startY;
				for (int li = 0; li < menuItems.length; li++) {
					label = menuItems[li];
					// Every options item except the last gets its on or off text from texts[8]
					// appended.
					if ((menuType == 2) & li < menuItems.length - 1) {
						label = new StringBuffer().append(label).append(sliderLabels[li]).toString();
					}
					if (menuType == 4) {
						label = new StringBuffer().append(label).append(GameData.level).toString();
					}
					int textWidth = font.stringWidth(label) + 2 * textPadX;
					if (menuType == 2) {
						// Room for one extra glyph is added for the options labels.
						textWidth += font.stringWidth("\u042b");
					}
					if (maxTextWidth < textWidth) {
						maxTextWidth = textWidth;
					}
					nextY += itemHeight + stepGap;
				}
				textBlockHeight = nextY;
				itemWidth = maxTextWidth;
				layoutDirty = false;
			}
			// On the sound prompt, a banded panel of at least 80 pixels is placed below the items
			// and above the footer, and GameCanvas.startLevel records screenHeight minus its
			// bottom. For example, with height 128, font height 10 and textBlockHeight 40, the
			// panel spans 40 to 113 and startLevel ends as 15 - 7 = 8.
			if (menuType == 3 && textBlockHeight < screenHeight) {
				int prevPanelY = GameCanvas.startLevel;
				int footerLine = font.getHeight() + 1;
				int footerReserve = footerLine + 2;
				int panelHeightValue = screenHeight - footerReserve - 2;
				int maxPanelY = panelHeightValue;
				int panelY = textBlockHeight;
				if (panelY < quarterHeight) {
					textBlockHeight = quarterHeight;
				}
				if (maxPanelY > screenHeight - quarterHeight) {
					maxPanelY = screenHeight - quarterHeight;
				}
				if (maxPanelY - panelY < 80) {
					maxPanelY = panelY + 80;
				}
				if (maxPanelY > panelHeightValue) {
					panelY -= maxPanelY - panelHeightValue;
					maxPanelY = panelHeightValue;
				}
				if (panelY < textBlockHeight) {
					panelY = textBlockHeight;
				}
				GameCanvas.startLevel = screenHeight - maxPanelY;
				if (maxPanelY - panelY < 80) {
					GameCanvas.startLevel -= 80 - (maxPanelY - textBlockHeight);
				}
				if (GameCanvas.startLevel < 0) {
					GameCanvas.startLevel = 0;
				}
				// The panel is filled black only when its position differs from the previous
				// frame.
				if (GameCanvas.startLevel != prevPanelY) {
					gfx.setColor(0);
					gfx.fillRect(0, panelY, screenWidth, maxPanelY - panelY);
				}
				paintBands(gfx, panelY + 2, maxPanelY - 3);
				if (screenHeight - maxPanelY >= quarterHeight) {
					gfx.setColor(0);
				}
			}
			if (background != null) {
				gfx.drawImage(background, halfWidth, halfHeight, Graphics.VCENTER | Graphics.HCENTER);
			} else {
				gfx.setColor(0xffffff);
				gfx.fillRect(0, 0, screenWidth, screenHeight);
			}
			if (overlayImage != null) {
				gfx.drawImage(overlayImage, halfWidth, overlayY, Graphics.BOTTOM | Graphics.HCENTER);
			}
			int lastVisibleY = firstVisibleY;
			int drawnIndex = 0;
			hoverIndex = -1;
			// Plain items are centred. Icon items slide in from iconX, which moves 64 pixels left
			// per frame and is floored at iconLimitX - 64 * item count.
			int itemX = halfWidth - (itemWidth >> 1);
			if (menuIcon != null) {
				itemWidth = menuIcon.getWidth();
				itemX = iconX;
				int leftMargin = iconLimitX - 64 * menuItems.length;
				iconX -= 64;
				if (iconX < leftMargin) {
					iconX = leftMargin;
				}
			}
			visibleCount = 0;
			boolean iconRange = true;
			int footerHeight = smallFont.getHeight() + 4;
			int currentY = startY;
			for (int li = 0; li < menuItems.length; li++) {
				label = menuItems[li];
				if ((menuType == 2) & li < menuItems.length - 1) {
					label = new StringBuffer().append(label).append(sliderLabels[li]).toString();
				}
				if (menuType == 4) {
					label = new StringBuffer().append(label).append(GameData.level).toString();
				}
				// Icon menus draw at most four items.
				boolean allowThisItem = menuIcon == null || drawnCount < 4;
				// An item is hidden if it is above the top or would reach the footer. A hidden
				// selected item nudges menuScroll one step toward itself, so it appears on a later
				// frame.
				if (currentY < 0 || currentY >= screenHeight - itemHeight - footerHeight || !allowThisItem) {
					overflowFlag = 1;
					if (drawnIndex > 0 && hoverIndex == drawnIndex - 1) {
						hoverIndex = maxIndexStep;
					}
					if (li == selectedIndex) {
						menuScroll += (currentY > 0 ? 1 : -1);
					}
				} else {
					visibleCount++;
					lastVisibleY = currentY;
					drawnCount++;
					if (menuIcon != null) {
						// Each icon item sits 32 pixels further right and is clamped to
						// iconLimitX. While any item is still right of that limit, iconRange stays
						// false and the arrows are held back.
						if ((itemX = iconX + li * 32) < iconLimitX) {
							itemX = iconLimitX;
						}
						if (itemX > iconLimitX) {
							iconRange = false;
						}
						if (li == selectedIndex) {
							hoverIndex = drawnIndex;
						}
						gfx.drawImage(li == selectedIndex ? menuIconSelected : menuIcon, itemX, currentY, Graphics.TOP | Graphics.LEFT);
						gfx.setColor(textColor);
						font.drawString(gfx, label, itemX + textPadX, currentY + textLinePad, Graphics.TOP | Graphics.LEFT);
					} else {
						gfx.setColor(0, 54, 0);
						// The continue item is greyed out while there is no progress.
						if (li == 1 && menuType == 0 && !hasProgress()) {
							gfx.setColor(0xe4e4e4);
						}
						if (li == selectedIndex) {
							gfx.setColor(0, 54, 0);
							hoverIndex = drawnIndex;
						}
						GameCanvas.fillRect(gfx, itemX, currentY, itemWidth, itemHeight);
						gfx.setColor(24, 190, 0);
						gfx.drawRect(itemX - 0, currentY, itemWidth - 1 + 0, itemHeight - 1);
						gfx.setColor(textColor);
						// The selected label is drawn one character at a time, with a vertical
						// offset of plus or minus 1 that alternates per character. The whole
						// pattern flips each time blinkOn toggles.
						if (li == selectedIndex) {
							int charX = halfWidth - (font.stringWidth(label) >> 1);
							int waveDy = 1;
							if (blinkOn) {
								waveDy = -1;
							}
							for (int ci = 0; ci < label.length(); ci++) {
								int charWidth = font.drawChar(gfx, label.charAt(ci), charX, currentY + textLinePad + waveDy + font.getHeight() - font.baseline);
								charX += charWidth;
								waveDy = -waveDy;
							}
						} else {
							font.drawString(gfx, label, halfWidth, currentY + textLinePad, Graphics.TOP | Graphics.HCENTER);
						}
					}
					drawnIndex++;
				}
				currentY += itemHeight + stepGap;
			}
			// The up arrow is lit when items are scrolled off the top, and the down arrow when the
			// last item lies below the last one drawn.
			if (overflowFlag != 0 && iconRange) {
				paintArrow(gfx, firstVisibleY - scrollSpacing, arrowHeight, firstVisibleY > startY, false);
				paintArrow(gfx, lastVisibleY + itemHeight + scrollSpacing, arrowHeight, currentY - itemHeight - stepGap >
						lastVisibleY, true);
			}
			int footerY = screenHeight - footerHeight;
			int footerTextY = footerY + (footerHeight - smallFont.getHeight() >> 1);
			gfx.setColor(8, 54, 0);
			// On the sound prompt only the left soft key is drawn. The right label is texts[11][5]
			// on the main menu and texts[11][1] elsewhere.
			boolean drawSoftKey2 = menuType != 3;
			gfx.fillRect(0, footerY, smallFont.stringWidth(GameCanvas.texts[11][0]) + 5, footerHeight);
			String softKey2Label = GameCanvas.texts[11][1];
			if (menuType == 0) {
				softKey2Label = GameCanvas.texts[11][5];
			}
			int softKeyWidth = smallFont.stringWidth(softKey2Label) + 5;
			if (drawSoftKey2) {
				gfx.fillRect(screenWidth - softKeyWidth, footerY, softKeyWidth, footerHeight);
			}
			gfx.setColor(29, 193, 0);
			gfx.drawRect(0, footerY, smallFont.stringWidth(GameCanvas.texts[11][0]) + 5 - 1, footerHeight - 1);
			if (drawSoftKey2) {
				gfx.drawRect(screenWidth - softKeyWidth, footerY, softKeyWidth - 1, footerHeight - 1);
			}
			gfx.setColor(textColor);
			smallFont.drawString(gfx, GameCanvas.texts[11][0], 2, footerTextY, Graphics.TOP | Graphics.LEFT);
			if (drawSoftKey2) {
				smallFont.drawString(gfx, softKey2Label, screenWidth - 3, footerTextY, Graphics.TOP | Graphics.RIGHT);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * The header image is redrawn only when needsRedraw is set, with a filled background if it is
	 * narrower than the screen. The origin is then moved below it so the text panel draws from y
	 * 0.
	 */
	private final void paintHelp(Graphics graphics)
	{
		if (helpImage != null) {
			helpImageHeight = helpImage.getHeight();
			if (needsRedraw) {
				if (helpImage.getWidth() < screenWidth) {
					graphics.setColor(0x65ff62);
					graphics.fillRect(0, 0, screenWidth, helpImageHeight);
				}
				graphics.drawImage(helpImage, halfWidth, 0, Graphics.TOP | Graphics.HCENTER);
			}
			needsRedraw = false;
		}

		graphics.translate(-graphics.getTranslateX(), helpImageHeight - graphics.getTranslateY());
		try {
			int areaHeight;
			// The panel is the space left under the image, capped at panelHeight.
			if ((areaHeight = screenHeight - helpImageHeight) > panelHeight) {
				areaHeight = panelHeight;
			}
			int width = screenWidth;
			int lineHeight = smallFont.getHeight() + 1;
			int headerHeight = font.getHeight() + 4;
			int textY = headerHeight + 2;
			int textBottom = areaHeight - textY;
			// Stays true unless the loop below stops because the next line would not fit.
			listHasMore = true;
			int shownLines = 0;
			int lastLine = helpLines.length - 1;
			int barSpace = headerHeight + 1;
			scrollTrackHeight = areaHeight - barSpace - barSpace;
			scrollMax = scrollTrackHeight;
			int barHeight = barSpace - 1;
			if (graphics != null) {
				graphics.setColor(8, 49, 0);
				graphics.fillRect(0, 0, screenWidth, areaHeight);
				graphics.setColor(14, 87, 0);
				graphics.fillRect(0, 0, screenWidth, barHeight);
				if (scrollImage != null) {
					graphics.drawImage(scrollImage, 1, barHeight - scrollImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
				}
				graphics.fillRect(0, areaHeight - barHeight, screenWidth, barHeight);
				graphics.setColor(25, 154, 0);
				graphics.drawLine(0, barHeight - 1, screenWidth - 1, barHeight - 1);
				graphics.drawLine(0, areaHeight - barHeight, screenWidth - 1, areaHeight - barHeight);
				graphics.setColor(textColor);
				int y = barHeight - font.getHeight() >> 1;
				font.drawString(graphics, helpLines[0], halfWidth, y, Graphics.TOP | Graphics.HCENTER);
				int footerIndex = 3;
				if (menuState == 2) {
					footerIndex += 1;
				}
				// The right footer label is texts[11][3], or texts[11][4] for the INTRO text.
				int footerY = areaHeight - barHeight + 1;
				int footerTextY = footerY + (barHeight - smallFont.getHeight() >> 1);
				smallFont.drawString(graphics, GameCanvas.texts[11][2], 1, footerTextY, Graphics.TOP | Graphics.LEFT);
				smallFont.drawString(graphics, GameCanvas.texts[11][footerIndex], screenWidth - 1, footerTextY, Graphics.TOP | Graphics.RIGHT);
			}
			int trackY = barHeight + 1;
			for (int line = scrollOffset; line < helpLines.length; line++) {
				int xPos = scrollPadding;
				if (graphics != null) {
					char firstChar = '\0';
					try {
						firstChar = helpLines[line].charAt(0);
					} catch (Exception ex) {
					}
					int anchor = Graphics.LEFT;
					boolean hasPrefix = true;
					// A leading '/' right-aligns the line and '|' centres it, and in both cases
					// that marker character is not drawn. An empty line leaves firstChar as '\0',
					// because charAt throws and the exception is caught.
					switch (firstChar) {
					case '/':
						anchor = Graphics.RIGHT;
						xPos = width - 1;
						hasPrefix = false;
						break;
					case '|':
						anchor = Graphics.HCENTER;
						xPos = (width - scrollPadding >> 1) + scrollPadding;
						hasPrefix = false;
						break;
					}
					if (hasPrefix) {
						smallFont.drawString(graphics, helpLines[line], xPos, textY, Graphics.TOP | Graphics.LEFT);
					} else {
						smallFont.drawSubstring(graphics, helpLines[line], 1, helpLines[line].length() - 1, xPos, textY, anchor | Graphics.TOP);
					}
				}
				shownLines++;
				if ((textY += lineHeight) > textBottom - lineHeight) {
					listHasMore = false;
					break;
				}
			}
			// One more line is counted when room remains, so a short text fills the whole thumb.
			if (textY <= textBottom - lineHeight) {
				shownLines++;
			}
			// The thumb size is the track height times the shown lines over the line count, and
			// its position is proportional to the scroll. For example, with a 60-pixel track, 20
			// lines, 6 shown and scrollOffset 5, the size is 60 * 6 / 19 = 18 and the y is 42 * 4
			// / 13 = 12.
			int firstLine = scrollOffset - 1;
			boolean fitsAll = false;
			if (lastLine <= 0) {
				lastLine = 1;
				fitsAll = true;
			}
			int thumbHeight;
			if ((thumbHeight = scrollTrackHeight * shownLines / lastLine) < minThumbHeight) {
				thumbHeight = minThumbHeight;
			}
			if (thumbHeight > scrollTrackHeight) {
				thumbHeight = scrollTrackHeight;
			}
			int hiddenLines;
			if ((hiddenLines = lastLine - shownLines) <= 0) {
				hiddenLines = 1;
				fitsAll = true;
			}
			int thumbRange;
			int thumbY = (thumbRange = scrollMax - thumbHeight) * firstLine / hiddenLines;
			if (fitsAll) {
				thumbHeight = scrollTrackHeight;
				thumbY = 0;
			}
			if (thumbY < 0) {
				thumbY = 0;
			}
			if (thumbY > thumbRange) {
				thumbY = thumbRange;
			}
			graphics.setColor(25, 154, 0);
			graphics.fillRect(screenWidth - scrollBarWidth - scrollBarMargin, trackY, scrollBarWidth - 1, scrollTrackHeight - 1);
			graphics.setColor(8, 49, 0);
			graphics.drawRect(screenWidth - scrollBarWidth - scrollBarMargin, trackY, scrollBarWidth - 1, scrollTrackHeight - 1);
			graphics.setColor(255, 255, 0);
			graphics.drawRect(screenWidth - scrollBarWidth - scrollBarMargin, trackY + thumbY + 1, scrollBarWidth - 1, thumbHeight - 3);
		} catch (Exception ex) {
		}
		// The translation is reset so later drawing uses screen coordinates again.
		graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
	}

	/**
	 * A missing, empty or failing text resource leaves the help screen closed and the menu state
	 * untouched.
	 */
	private void loadHelpText()
	{
		boolean loadFailed = false;
		String text = null;
		try {
			if ((text = GameData.resources.getText(lookupKeys[menuState])) == null) {
				loadFailed = true;
			} else if (text.length() < 1) {
				loadFailed = true;
			}
		} catch (Exception ex) {
			loadFailed = true;
		}
		if (loadFailed) {
			return;
		}
		needsRedraw = true;
		// The wrap width leaves padding on both sides plus the scroll bar and its margin; a
		// 128-pixel screen gives 128 - 8 - 3 - 1 - 1 = 115.
		int wrapWidth = screenWidth - 2 * scrollPadding - scrollBarWidth - scrollBarMargin - 1;
		helpLines = GameData.wrapText(text, smallFont, wrapWidth, true);
		scrollOffset = 1;
		helpActive = true;
		command = 0;
		// The input flag and clear colour are saved here so that closeHelp can restore them.
		savedInputActive = display.inputActive;
		savedClearColor = clearColor;
		display.inputActive = false;
		clearColor = -1;
		helpImageHeight = 0;
		panelHeight = screenHeight;
		helpImage = null;
		// Only the INTRO text gets a header image. If it fails to load, the text uses half the
		// screen height with no image.
		if (menuState == 2) {
			helpImageHeight = screenHeight >> 1;
			try {
				helpImage = GameData.loadImage("/il.png");
				helpImageHeight = helpImage.getHeight();
			} catch (Exception ex) {
				display.inputActive = savedInputActive;
				helpImageHeight = 0;
				panelHeight = screenHeight >> 1;
				return;
			}
		}
	}

	/**
	 * Reverses loadHelpText, restoring the input flag and clear colour it saved.
	 */
	private void closeHelp()
	{
		helpImage = null;
		helpLines = null;
		helpActive = false;
		command = 0;
		display.inputActive = savedInputActive;
		clearColor = savedClearColor;
	}

	/**
	 * Draws a triangle centred on halfWidth that is twice size wide. The down arrow hangs below y
	 * and the up arrow sits above it; the bright colour marks a direction with more items.
	 */
	private final void paintArrow(Graphics g, int y, int size, boolean active, boolean pointsDown)
	{
		if (active) {
			g.setColor(0x9bff52);
		} else {
			g.setColor(0x008a12);
		}
		int height = size;
		if (!pointsDown) {
			y -= height;
		}
		paintScrollThumb(g, halfWidth, y, size << 1, height, pointsDown);
	}

	/**
	 * Black bands close in from top and bottom by 16 pixels per frame until the offset reaches 0.
	 * needsRedraw makes paintHelp redraw the header image after the bands pass.
	 */
	private final void paintIntro(Graphics g)
	{
		if (introOffset <= 0) {
			return;
		}
		if (introOffset > halfHeight) {
			introOffset = halfHeight;
		}
		paintBands(g, introOffset, screenHeight - introOffset);
		introOffset -= 16;
		needsRedraw = true;
	}

	/**
	 * Fills black above ys and from yf down. While the gap is open, a three-line gold trim is
	 * drawn inside each band, 2 to 4 pixels from its edge.
	 */
	private static void paintBands(Graphics gfx, int ys, int yf)
	{
		gfx.setColor(0);
		gfx.fillRect(0, 0, screenWidth, ys);
		gfx.fillRect(0, yf, screenWidth, screenHeight - yf);
		if (ys < yf) {
			gfx.setColor(0xa77f00);
			gfx.drawLine(0, ys - 4, screenWidth - 1, ys - 4);
			gfx.drawLine(0, ys + 2 - 4, screenWidth - 1, ys + 2 - 4);
			gfx.drawLine(0, yf - 1 + 4, screenWidth - 1, yf - 1 + 4);
			gfx.drawLine(0, yf - 3 + 4, screenWidth - 1, yf - 3 + 4);
			gfx.setColor(0xffc200);
			gfx.drawLine(0, ys + 1 - 4, screenWidth - 1, ys + 1 - 4);
			gfx.drawLine(0, yf - 2 + 4, screenWidth - 1, yf - 2 + 4);
		}
	}

	/**
	 * Draws a triangle one row at a time. Pointing down, it starts at full width centred on x and
	 * narrows by 2 * half per row. Pointing up, it starts at width 1 and widens. For example,
	 * width 12 and height 6 give step 2 and half 1, so the up rows are 1, 3, 5, 7, 9 and 11 wide.
	 */
	private static void paintScrollThumb(Graphics gfx, int x, int y, int width, int height, boolean isRight)
	{
		if (isRight) {
			x -= width >> 1;
		}
		int step;
		if ((step = width / height) < 1) {
			step = 1;
		}
		int half;
		if ((half = step >> 1) < 1) {
			half = 1;
		}
		int delta = half * 2;
		int shift = -half;
		if (isRight) {
			shift = -shift;
			delta = -delta;
		} else {
			width = 1;
		}
		for (int yi = y; yi < y + height; yi++) {
			gfx.drawLine(x, yi, x + width - 1, yi);
			x += shift;
			width += delta;
		}
	}

	/**
	 * Keeps each frame at 64 ms or more by sleeping off what is left after the repaint; blinkOn is
	 * updated every frame.
	 */
	private final void refreshFrame()
	{
		if (display != null) {
			try {
				long start = System.currentTimeMillis();
				display.repaint();
				display.serviceRepaints();
				if ((start = System.currentTimeMillis() - start) < 64L) {
					Thread.sleep(64L - start);
				}
			} catch (Exception ex) {
			}
		}
		updateBlink();
	}

	public final void run()
	{
		canDraw = false;
		// Captured because introPending is cleared before the first menu is chosen.
		boolean showIntro = introPending;
		if (introPending) {
			display.inputActive = false;
			try {
				clearColor = 0;
				introImage = GameData.loadImage("/lp.png");
				refreshFrame();
				Thread.sleep(1500L);
			} catch (Exception ex) {
			}
			try {
				introImage = null;
				int loadTries = 1;
				String resourceName = "lz";
				while (loadTries != 0) {
					try {
						// The first three header bytes give the offset of the data and its length,
						// and the image is built from the data after its own three leading bytes.
						byte[] header = GameData.resources.read(resourceName, 3);
						int length = GameCanvas.toUnsignedShort(header[0], header[1]);
						byte[] payload = GameData.resources.read(resourceName, 3 + length, header[2] - 3);
						introImage = Image.createImage(payload, 3, payload.length - 3);
						loadTries = 0;
					} catch (Exception ex) {
						if (resourceName.length() < 3) {
							resourceName = new StringBuffer().append(resourceName).append("a").toString();
						} else {
							// no splash resource found: the division fails and ends the menu
							textColor = screenWidth / 0;
						}
					}
				}
				clearColor = 0xFFFFFF;
				refreshFrame();
				Thread.sleep(2500L);
			} catch (Exception ex) {
				running = false;
				display.running = false;
				return;
			}
			display.inputActive = false;
			// After the first splash, level and sound are cleared; the sound prompt chosen below
			// sets sound again.
			GameData.level = 0;
			GameData.soundEnabled = false;
		} else {
			applyOption();
		}
		if (introPending) {
			try {
				introImage = null;
				clearColor = 0;
				introImage = Image.createImage(screenWidth, screenHeight);
				Graphics offscreen = introImage.getGraphics();
				offscreen.drawImage(GameData.loadImage("/or.png"), halfWidth, halfHeight, Graphics.VCENTER | Graphics.HCENTER);
				refreshFrame();
				if (introPending) {
					Thread.sleep(1000L);
				}
				// The overlay starts just below the screen and rises by a quarter of its height
				// per step until it rests above the footer.
				overlayImage = GameData.loadImage("/or_f.png");
				overlayY = screenHeight + overlayImage.getHeight();
				int targetY = screenHeight - smallFont.getHeight() - 4;
				int step = overlayImage.getHeight() / 4;
				if (step < 1) {
					step = 1;
				}
				while (overlayY > targetY) {
					refreshFrame();
					Thread.sleep(7L);
					overlayY -= step;
				}
				if (overlayY < targetY) {
					overlayY = targetY;
				}
				refreshFrame();
				if (introPending) {
					Thread.sleep(2000L);
				}
			} catch (Exception ex) {
			}
		}
		introImage = null;
		clearColor = 0;
		// The menu background is composed into an offscreen image, and paint uses it once it is
		// moved into background.
		introImage = Image.createImage(screenWidth, screenHeight);
		Graphics offscreen = introImage.getGraphics();
		try {
			offscreen.drawImage(GameData.loadImage("/or1.png"), halfWidth, halfHeight, Graphics.VCENTER | Graphics.HCENTER);
			refreshFrame();
			offscreen = null;
			if (introPending) {
				Thread.sleep(1000L);
			}
		} catch (Exception ex) {
			try {
				offscreen.drawImage(GameData.loadImage("/or.png"), halfWidth, halfHeight, Graphics.VCENTER | Graphics.HCENTER);
			} catch (Exception ex2) {
			}
		}

		clearColor = -1;
		background = introImage;
		introImage = null;
		introPending = false;
		if (scrollImage == null) {
			try {
				scrollImage = Image.createImage("/p.png");
			} catch (Exception ex) {
			}
		}

		if (menuIcon == null) {
			try {
				menuIcon = Image.createImage("/mi.png");
				iconStartX = screenWidth;
				iconLimitX = screenWidth - menuIcon.getWidth();
				iconX = iconStartX;
				menuIconSelected = Image.createImage("/mi1.png");
			} catch (Exception ex) {
			}
		}
		// The first run opens the sound prompt; later runs open the main menu with continue
		// selected.
		int initialType = 0;
		if (showIntro) {
			initialType = 3;
		}
		loadMenu(initialType);
		savedMenuType = initialType;
		if (!showIntro) {
			selectedIndex = 1;
		}
		command = 0;
		running = true;
		canDraw = true;
		// A help request made before run opens the credits text at once.
		if (helpRequested) {
			menuState = 1;
			loadHelpText();
			helpRequested = false;
		}
		long lastUpdate = 0L;

		// While a command is held, the wait is frameDelay * 3 ms less the time since the last
		// update. For example, with fastDelay 20 and 30 ms elapsed, it is (60 - 30) / 3 = 10
		// sleeps of 3 ms. A new press waits slowDelay first, so repeats start after a longer
		// pause.
		while (running) {
			try {
				if (command != 0) {
					long elapsed = System.currentTimeMillis() - lastUpdate;
					long totalDelay;
					if (elapsed >= frameDelay * 3L) {
						totalDelay = 0L;
					} else {
						totalDelay = (frameDelay * 3L - elapsed) / 3L;
					}
					frameDelay = totalDelay;
					for (int i = 0; i < frameDelay; i++) {
						try {
							Thread.sleep(3L);
						} catch (Exception ex) {
						}
						if (command == 0) {
							break;
						}
						if (skipDelay) {
							break;
						}
					}
					if (command != 0) {
						updateState();
					}
					frameDelay = fastDelay;
					if (skipDelay) {
						skipDelay = false;
						frameDelay = slowDelay;
					}
					lastUpdate = System.currentTimeMillis();
				}
				refreshFrame();
				Thread.sleep(3L);
			} catch (Exception ex) {
			}
		}
		// Choices made in the credits sequence are passed to the game only once the menu ends.
		if (freeMoveChosen) {
			GameCanvas.freeMove = true;
		}
		if (invincibleChosen) {
			GameCanvas.invincible = true;
		}
		introImage = null;
		overlayImage = null;
		helpLines = null;
		menuItems = null;
		background = null;
		menuIcon = null;
		menuIconSelected = null;
		GameCanvas.closeMenu();
	}

	/**
	 * Reloads stored data and writes back only the sound, vibration and extras flags. The
	 * in-memory level is put back afterwards, so the stored level is left as it was.
	 */
	private static void preserveSettings()
	{
		boolean sound = GameData.soundEnabled;
		boolean vibration = GameData.vibrationEnabled;
		boolean extras = GameData.extrasEnabled;
		int savedLevel = GameData.level;
		GameData.load();
		GameData.soundEnabled = sound;
		GameData.vibrationEnabled = vibration;
		GameData.extrasEnabled = extras;
		GameData.save();
		GameData.level = savedLevel;
	}

	static void updateScreenSize()
	{
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		halfWidth = screenWidth >> 1;
		halfHeight = screenHeight >> 1;
		quarterHeight = halfHeight >> 1;
	}

	/**
	 * Progress means a level above 1 or a non-zero score.
	 */
	private static boolean hasProgress()
	{
		if (GameData.level <= 1 && GameData.score == 0) {
			return false;
		}
		return true;
	}

	static Image loadingImage;
	static boolean debug;
	static boolean canContinue;
	static boolean gameCompleted;

	String[] menuItems;
	/**
	 * Index into lookupKeys: 0 is help, 1 is credits and 2 is the intro text. updateHelp and
	 * paintHelp also check it.
	 */
	int menuState = 0;
}
