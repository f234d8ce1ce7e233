package com.ralvidor.pykegame;

import com.ralvidor.maglet.Maglet;
import com.ralvidor.slic.Sprite;
import com.ralvidor.ui.Graphics;

/**
 * Handles the main menu, the level selection menu and the pause menu.
 * <p>
 * 
 * The menu opens and closes like curtains, and shows its dialogs through a
 * {@link WidgetManager}.
 */
public final class MainMenu {

	/** version of the application, taken from the manifest attributes */
	String appVersion;

	/** text passed to the game in slot 0 */
	TextBuffer outBuffer;

	/** text passed to the game in slot 1 */
	TextBuffer commandBuffer;

	/** reference to the main game object */
	public PykeGame game;

	/** the current state of the menu animation */
	public static final int MENU_STATE_CLOSED = 0; // menu is completely invisible
	/**
	 * The curtains and header move in proportion to transitionTimer while in OPENING and CLOSING.
	 */
	public static final int MENU_STATE_OPENING = 1; // curtains are sliding onto
													// the screen
	public static final int MENU_STATE_OPEN = 2; // curtains are completely
													// on-screen
	public static final int MENU_STATE_CLOSING = 3; // curtains are sliding off
													// the screen
	public int state;

	/** the length, in ticks, that the menu transitions for */
	public static final int MENU_TRANSITION_TICKS = 300;

	/** the number of ticks remaining for the current menu transition */
	public int transitionTimer;

	/** the number of ticks until the menu hides itself, or -1 */
	public int pendingTimer;

	/** whether the menu was opened as modal */
	public boolean modal;

	/** whether a game is in progress */
	public boolean hasSavedGame;

	/** the current main menu type being displayed */
	public static final int MENU_TYPE_MAIN = 0;
	public static final int MENU_TYPE_LEVEL = 1;
	public static final int MENU_TYPE_PAUSE = 2;
	public int menuType;

	/** main widget manager for the menu */
	public WidgetManager widgets;

	/** button used to draw the menu labels */
	public Button labelRenderer;

	/**
	 * the current widget being displayed and updated, or null if no widget is
	 * available
	 */
	public Widget dialog;

	/** whether a button of the last dialog was pressed */
	boolean dialogPressed;

	/** whether the last dialog reports that it has finished */
	boolean dialogReady;

	/** the action to take once the transitioning dialog has been closed */
	public int pendingAction = PENDING_ACTION_NONE;
	/**
	 * Chooses which branch update runs once the current dialog is hidden.
	 */
	public static final int PENDING_ACTION_NONE = 0;
	public static final int PENDING_ACTION_MORE_GAMES = 1;
	public static final int PENDING_ACTION_QUIT = 2;
	public static final int PENDING_ACTION_NEW_GAME = 3;
	public static final int PENDING_ACTION_LOAD_GAME = 4;
	public static final int PENDING_ACTION_MAIN_MENU = 5;
	public static final int PENDING_ACTION_BUY_GAME = 6;

	/** the list of items for the main menu */
	public MenuItem[] items = new MenuItem[16];

	/** the number of items in the main list */
	public int itemCount;

	/** the currently selected item */
	public short selectedIndex;

	/** the upper-most item of the current scrolling position */
	public short scrollOffset;

	/** the height of each item in the main list, in pixels */
	public short itemHeight;

	/** current height of the list, in pixels */
	public short listHeight;

	/** number of visible items in the list */
	public short visibleCount;

	/** Y coordinate where the list starts */
	public short listTop;

	/** maps item indices to levels for the level menu */
	public short[] itemIndexMap = new short[6];

	/** frame used for the menu header */
	public Sprite header;

	/** width and height of the header */
	public short headerWidth;
	public short headerHeight;

	/** arrow sprites used to show the user that list is scrolled. */
	public Sprite arrowUp;
	public Sprite arrowDown;

	/**
	 * height of any graphics or labels rendered below or above, respectively,
	 * the menu items.
	 */
	public short footerHeight = 0;

	/** cursor sprite for menu items. */
	public Sprite cursor;

	/** the code to unlock all levels */
	private static final byte[] CODE_A = { 1, 1, 2, 2, 3, 4, 3, 4 };

	/** the code to toggle the game's cheat mode */
	private static final byte[] CODE_B = { 3, 3, 4, 4, 1, 2, 1, 2 };

	/** whether all levels were unlocked using a cheat */
	public boolean allLevelsUnlocked = false;

	/** index for cheat code entry, one per code: 0 for CODE_A, 1 for CODE_B */
	private byte[] cheatIndex = new byte[2];

	/** whether the exit dialog was confirmed */
	public boolean quitConfirmed = false;

	/**
	 * Updates the state of the main menu.
	 * <p>
	 * 
	 * Processes updates to the widget manager and the dialog, if open. Uses the
	 * timers to update the animation state of the main menu.
	 * 
	 * @param i_Delta
	 *            number of ticks since last method call
	 */
	public final void update(int i_Delta) {
		if (state != MENU_STATE_OPEN) {
			// When fewer ticks remain than have elapsed, the transition ends this frame and the
			// timer is clamped to 0 instead of going negative.
			if (transitionTimer < i_Delta) {
				transitionTimer = 0;
				if (state == MENU_STATE_OPENING) {
					state = MENU_STATE_OPEN;
				} else if (state == MENU_STATE_CLOSING) {
					state = MENU_STATE_CLOSED;
				}
			} else {
				transitionTimer -= i_Delta;
			}
			// Nothing else, widgets included, updates until the menu is fully open.
			return;
		}

		widgets.updateAll(i_Delta);
		arrowUp.update(i_Delta);
		arrowDown.update(i_Delta);
		cursor.update(i_Delta);

		if (dialog != null) {
			dialogPressed = dialog.wasButtonPressed();
			dialogReady = dialog.finished;

			if (pendingAction == PENDING_ACTION_BUY_GAME) {
				// Clearing the finished flag here keeps the demo dialog open until one of its
				// buttons is pressed.
				dialogReady = false; // the demo dialog only closes through one
										// of its buttons
			}

			if (dialogPressed || dialogReady) {
				dialog.closeRequested = true;
			}

			// close the dialog once it is allowed to
			if (dialog.closeRequested && Widget.canClose()) {

				dialog.hide();

				// Do whatever action we need to, now that the dialog has
				// closed
				switch (pendingAction) {
				case PENDING_ACTION_MORE_GAMES: {
					if (dialogPressed) {
						switch ((short) dialog.selectedButton) {
						case 0: // Cancel
							commandBuffer.clear();
							commandBuffer.appendText(56);
							game.setCommandText(commandBuffer, 1);
							break;
						case 1: // OK
							game.openPurchasePage();
							game.shutdown();
							break;
						default:
							break;
						}
					}
					break;
				}

				case PENDING_ACTION_NEW_GAME: {
					if (dialogPressed) {
						switch ((short) dialog.selectedButton) {
						case 0: { // No
							commandBuffer.clear();
							if (menuType == MENU_TYPE_LEVEL) {
								commandBuffer.appendText(53);
							} else {
								commandBuffer.appendText(56);
							}
							game.setCommandText(commandBuffer, 1);
							break;
						}
						case 1: // Yes
							hide();
							game.startLevel((short) -1);
							break;
						default:
							break;
						}
					}
					break;
				}

				case PENDING_ACTION_BUY_GAME: {
					if (dialogPressed) {
						switch ((short) dialog.selectedButton) {
						case 0: // Buy
							game.openPurchasePage();
							game.shutdown();
							break;
						case 1: // Exit
							game.quit();
							break;
						default:
							break;
						}
					}
					break;
				}

				case PENDING_ACTION_QUIT: {
					// quitConfirmed is set in onKeyReleased, where key 12 confirms and key 5
					// cancels.
					if (quitConfirmed) {
						game.quit();
					}
					commandBuffer.clear();
					commandBuffer.appendText(56);
					game.setCommandText(commandBuffer, 1);
					break;
				}

				case PENDING_ACTION_NONE:
					commandBuffer.clear();
					if (menuType == MENU_TYPE_PAUSE) {
						commandBuffer.appendText(17);
					} else {
						commandBuffer.appendText(56);
					}
					game.setCommandText(commandBuffer, 1);
					break;

				case PENDING_ACTION_MAIN_MENU: {
					commandBuffer.clear();
					commandBuffer.appendText(17);
					game.setCommandText(commandBuffer, 1);
					if (dialogPressed) {
						switch ((short) dialog.selectedButton) {
						case 1: // OK
							hide();
							game.returnToMainMenu();
							break;
						default:
							break;
						}
					}
					break;
				}

				case PENDING_ACTION_LOAD_GAME: {
					if (dialogPressed) {
						switch ((short) dialog.selectedButton) {
						case 1: // OK
							hide();
							game.savedGame.load();
							break;
						default:
							break;
						}
					}
					break;
				}

				default:
					break;
				}

				// Clear the action for the next dialog
				pendingAction = PENDING_ACTION_NONE;
				// The next frame skips dialog handling until a new dialog is created.
				dialog = null;
			}
		}

		// -1 turns the timer off; otherwise the menu hides itself when it runs out.
		if (pendingTimer != -1) {
			if (pendingTimer < i_Delta) {
				pendingTimer = 0;
				hide();
			} else {
				pendingTimer -= i_Delta;
			}
		}
	}

	/**
	 * Renders the main menu.
	 * <p>
	 * 
	 * The menu is drawn using a header image and some text labels. The main
	 * menu is composed of curtains that are drawn to the top and bottom of the
	 * screen.
	 * 
	 * @param i_Canvas
	 *            the drawing object
	 */
	public final void render(Graphics i_Canvas) {
		boolean visible = false;
		int headerY = 0;
		int screenWidth = game.screenWidth;
		int curtainHeight = 0;

		if (state == MENU_STATE_OPEN) {
			visible = true;
			headerY = 0;
			// The extra pixel makes the two halves overlap when the screen height is odd; 321
			// lines gives 161 + 161.
			curtainHeight = (game.screenHeight >> 1) + 1;
		} else if (state == MENU_STATE_OPENING) {
			visible = true;
			// Example: with headerHeight 40 and 150 of 300 ticks left, headerY = 40*150/300 - 40 =
			// -20, half of the header off-screen.
			headerY = headerHeight * (MENU_TRANSITION_TICKS - transitionTimer) / MENU_TRANSITION_TICKS - headerHeight;
			curtainHeight = (game.screenHeight >> 1) * (MENU_TRANSITION_TICKS - transitionTimer) / MENU_TRANSITION_TICKS;
		} else if (state == MENU_STATE_CLOSING) {
			visible = true;
			headerY = headerHeight * transitionTimer / MENU_TRANSITION_TICKS - headerHeight;
			curtainHeight = (game.screenHeight >> 1) * transitionTimer / MENU_TRANSITION_TICKS;
		}

		/*
		 * If the visible flag is set, we process the drawing within this
		 * conditional block
		 */
		if (visible) {
			i_Canvas.setColor(0);
			i_Canvas.fillRect(0, 0, game.screenWidth, curtainHeight);
			i_Canvas.fillRect(0, game.screenHeight - curtainHeight, game.screenWidth, curtainHeight);

			// render the header graphic
			header.draw(i_Canvas, screenWidth - headerWidth >> 1, headerY);

			// while the demo dialog is shown, only the widgets are drawn
			if (pendingAction == PENDING_ACTION_BUY_GAME) {
				// Only the widgets are drawn over the curtains and header; the item list is
				// skipped.
				widgets.renderAll(i_Canvas);
				return;
			}

			// render the list if the menu is not transiting
			if (state == MENU_STATE_OPEN) {
				int selectedWidth = 0;

				// render labels
				int y = listTop;
				for (int i = scrollOffset; i < scrollOffset + visibleCount && i < itemCount; i++) {

					// level selection menu
					if (menuType == MENU_TYPE_LEVEL) {
						int labelWidth;
						if (allLevelsUnlocked) {
							// With the levels unlocked, labels come from each level's text id;
							// otherwise they show a string plus the level number.
							short level = itemIndexMap[i];
							short textId = Resources.levelTextIds[level];
							labelWidth = labelRenderer.textWidth(textId);
							labelRenderer.drawText(i_Canvas, textId, screenWidth - labelWidth >> 1, y);

						} else {
							game.scratchText.clear();
							game.scratchText.appendText(29);
							game.scratchText.appendChar(' ');
							game.scratchText.appendNumber(itemIndexMap[i]);
							labelWidth = labelRenderer.bufferWidth(game.scratchText);
							labelRenderer.drawBuffer(i_Canvas, game.scratchText, screenWidth - labelWidth >> 1, y);

						}
						if (i == selectedIndex) {
							selectedWidth = labelWidth;
						}
					} else {
						MenuItem item = items[i];
						labelRenderer.drawBuffer(i_Canvas, item.text, screenWidth - item.width >> 1, y);
						if (i == selectedIndex) {
							selectedWidth = item.width;
						}
					}
					y += itemHeight;
				}

				// render cursor
				int cursorY = listTop + (selectedIndex - scrollOffset) * itemHeight + (itemHeight >> 1);
				// The cursor sits left of the selected label: half the remaining width, then 6
				// pixels more.
				cursor.draw(i_Canvas, (screenWidth - selectedWidth >> 1) - 2 - 4, cursorY);

				// render scroll arrows
				if (visibleCount < itemCount) {
					if (scrollOffset > 0) {
						arrowUp.draw(i_Canvas, screenWidth >> 1, listTop - 4);
					}
					// scrollOffset is below its largest value, itemCount - visibleCount, so items
					// remain below the list.
					if (scrollOffset < itemCount - visibleCount) {
						arrowDown.draw(i_Canvas, screenWidth >> 1, listTop + itemHeight * visibleCount);
					}
				}

				// render the title above the pause menu
				if (menuType == MENU_TYPE_PAUSE) {
					game.scratchText.clear();
					game.scratchText.appendText(18);
					int labelWidth = labelRenderer.textWidth(18);
					labelRenderer.drawBuffer(i_Canvas, game.scratchText, screenWidth - labelWidth >> 1,
							listTop - labelRenderer.font.height - 3);
				}

				// let widget manager draw the dialog boxes
				widgets.renderAll(i_Canvas);
			}
		}
	}
	
	// cheat code checker
	private int matchCode(int key, byte[] combo, int codeIndex) {
		// Each code keeps its own index; a miss restarts it.
		if (key == combo[cheatIndex[codeIndex]]) {
			cheatIndex[codeIndex]++;
			// if final number, the code is complete
			if (cheatIndex[codeIndex] > combo.length - 1) {
				cheatIndex[codeIndex] = 0;
				return 1; // success
			}
			return 2; // in process
		} else {
			cheatIndex[codeIndex] = 0;
			return 0; // failed
		}
	}

	/**
	 * Handles key presses.
	 * <p>
	 * 
	 * If a widget has focus, it receives the input. Otherwise, if the menu is
	 * open, checks the cheat codes and moves the cursor selection.
	 * 
	 * @param c
	 *            the key code
	 */
	public final void handleKey(int c) {
		// if a widget (usually a dialog) has focus, let it handle the input
		if (widgets.hasFocusedWidget()) {
			widgets.keyPressedFocused(c);
		} else if (state == MENU_STATE_OPEN) {
			// Both codes are checked on every key, so one press can advance one code and fail the
			// other.
			switch (matchCode(c, CODE_A, 0)) {
			case 1: // success
				allLevelsUnlocked = true;
				// Rebuilding switches back to the main menu and resets the selection.
				buildMainMenu();
				break;
			case 2: // in process
				break;
			case 0: // failed
				break;
			}
			switch (matchCode(c, CODE_B, 1)) {
			case 1: // success
				game.cheatMode = !game.cheatMode;
				// The toggled cheat mode is applied at once and also saved.
				game.settings.apply();
				game.settings.save();
				break;
			case 2: // in process
				break;
			case 0: // failed
				break;
			}

			// handle normal key input
			if (c == 2) {
				selectNext();
			} else if (c == 1) {
				selectPrevious();
			}
		}
	}

	/**
	 * Upon a key release event, answers the exit dialog, passes the key to a
	 * focused widget, or activates the current menu item or goes back.
	 * 
	 * @param c
	 *            key code of the released key
	 */
	public final void onKeyReleased(int c) {
		// While the exit dialog is open, only keys 12 and 5 are acted on; every other key is
		// dropped without reaching a widget.
		if (pendingAction == PENDING_ACTION_QUIT) {
			if (c == 12) {
				quitConfirmed = true;
				WidgetManager.requestClose(dialog);
			} else if (c == 5) {
				quitConfirmed = false;
				WidgetManager.requestClose(dialog);
			}
			return;
		}
		// if a widget (usually a dialog) has focus, let it handle the input
		if (widgets.hasFocusedWidget()) {
			widgets.keyReleasedFocused(c);
			if (c == 5) {
				commandBuffer.clear();
				commandBuffer.appendText(56);
				game.setCommandText(commandBuffer, 1);
			}
		} else if (state == MENU_STATE_OPEN) {
			// Keys 0 and 12 both activate the selection; key 5 goes back one level.
			if (c == 0 || c == 12) {
				activateSelected();
			} else if (c == 5) {
				if (menuType == MENU_TYPE_LEVEL) {
					commandBuffer.clear();
					commandBuffer.appendText(56);
					game.setCommandText(commandBuffer, 1);

					buildMainMenu();
				} else if (menuType == MENU_TYPE_PAUSE) {
					commandBuffer.clear();
					commandBuffer.appendText(53);
					game.setCommandText(commandBuffer, 1);

					// return to main menu
					pendingAction = PENDING_ACTION_MAIN_MENU;

					showDialog("You will lose your current level progress if you return to the main menu.", "OK",
							"Cancel");
				} else if (menuType == MENU_TYPE_MAIN) { // Exit confirmation
					pendingAction = PENDING_ACTION_QUIT;
					showDialog("Are you sure you want to exit?", null, null);
				}
			}
		}
	}

	/**
	 * Builds the contents of the main menu
	 */
	private void buildMainMenu() {
		menuType = MENU_TYPE_MAIN;

		itemCount = 0;
		// Items are added in display order; together with the later additions this stays within
		// the 16 item slots.
		if (!Maglet.isRegistered()) {
			addTextItem("Register");
		}
		if (!Maglet.isMenuOnly()) {
			if (hasSavedGame) {
				addItem(6);
			}
			if (game.hasSaveData()){
			addItem(11);
			}
			addItem(5);
		}

		if (hasLevels() && !game.isDemo()) {
			addItem(23);
		}
		
		addItem(9);
		addItem(8);

		// sound toggle, showing the action for the current volume
		if (game.soundManager.isEnabled()) {
			int volume = game.soundManager.getVolume();

			// With volume 100 the item turns sound off, and with 0 to 99 it turns sound on.
			if (volume >= 100) {
				addItem(13);
			} else if (volume >= 0) {
				addItem(12);
			}
		} else {
			addItem(12);
		}

		if (PykeGame.showMoreGames) {
			addTextItem(game.translate("More Games"));
			// The More Games item is added as text, then given action 19 so activateSelected can
			// handle it.
			items[itemCount - 1].action = 19;
		}

		addItem(10);
		layoutItems();
	}

	/**
	 * Adds the level selection menu items
	 */
	private void buildLevelMenu() {
		menuType = MENU_TYPE_LEVEL;

		itemCount = 0;
		// Levels whose text id is -1 are skipped, so itemIndexMap holds only valid levels, at most
		// 6.
		for (short level = 0; level < 6; level++) {
			// valid text id? level is valid
			if (Resources.levelTextIds[level] != -1) {
				itemIndexMap[itemCount++] = level;
			}
		}
		layoutItems();
	}

	/**
	 * Adds the pause menu items
	 */
	private void buildPauseMenu() {
		menuType = MENU_TYPE_PAUSE;

		itemCount = 0;
		if (!Maglet.isRegistered()) {
			addTextItem("Register");
		}
		if (!Maglet.isMenuOnly()) {
			if (hasSavedGame) {
				addItem(6);
			}
		}
		// sound toggle, showing the action for the current volume
		if (game.soundManager.isEnabled()) {
			int volume = game.soundManager.getVolume();

			if (volume >= 100) {
				addItem(13);
			} else if (volume >= 0) {
				addItem(12);
			}
		} else {
			addItem(12);
		}

		addItem(9);
		addItem(17);
		layoutItems();
	}

	/**
	 * Determines if there is a valid level
	 * 
	 * @return true if there are levels to be selected
	 */
	private static boolean hasLevels() {
		for (short level = 0; level < 6; level++) {
			// valid text id? level is valid
			if (Resources.levelTextIds[level] != -1) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Layouts the main menu items
	 */
	private void layoutItems() {
		selectedIndex = 0;

		scrollOffset = 0;
		itemHeight = (short) (labelRenderer.font.height + 2);
		// The list gets the screen height less the header, footer, 6 pixels of padding and one
		// label line plus 4.
		listHeight = (short) (game.screenHeight - headerHeight - footerHeight - 4 - 2 - (labelRenderer.font.height + 4));
		visibleCount = (short) (listHeight / itemHeight);
		if (visibleCount > itemCount) {
			visibleCount = (short) itemCount;
		}
		// There is always at least one row, even when the list is empty or the screen is very
		// short, and never more than 5.
		if (visibleCount == 0) {
			visibleCount = 1;
		}
		if (visibleCount > 5) {
			visibleCount = 5;
		}
		// Centres the visible rows within listHeight, below the header and a 4 pixel gap.
		listTop = (short) (headerHeight + 4 + (listHeight - visibleCount * itemHeight >> 1));
	}

	/**
	 * Selects the next menu item
	 */
	private void selectNext() {
		// select next item (circularly)
		selectedIndex++;
		if (selectedIndex >= itemCount) {
			selectedIndex = 0;
		}

		clampScroll();
	}

	/**
	 * Selects the previous menu item
	 */
	private void selectPrevious() {
		// select previous item (circularly)
		selectedIndex--;
		if (selectedIndex < 0) {
			selectedIndex = (short) (itemCount - 1);
		}

		clampScroll();
	}

	/**
	 * Scrolls the list so that the selected item is visible
	 */
	private void clampScroll() {

		// scroll if outside of view
		if (selectedIndex >= scrollOffset + visibleCount) {
			scrollOffset = (short) (selectedIndex - visibleCount + 1);
		} else if (selectedIndex < scrollOffset) {
			scrollOffset = selectedIndex;
		}
		if (scrollOffset < 0) {
			scrollOffset = 0;
		} else if (visibleCount < itemCount) {
			if (scrollOffset > itemCount - visibleCount) {
				// The clamp sets one below the largest offset, itemCount - visibleCount; example:
				// 8 items, 5 visible, offset 4 becomes 2.
				scrollOffset = (short) (itemCount - visibleCount - 1);
			}
		}

	}

	/**
	 * Determines the action to take based on the current menu selection
	 */
	private void activateSelected() {
		if (menuType == MENU_TYPE_LEVEL) {
			if (allLevelsUnlocked) {
				hide();
				// Unlocked mode passes the level index; otherwise the index is mapped through
				// levelNumbers.
				game.startLevel(itemIndexMap[selectedIndex]);
			} else { // start selected level
				hide();
				game.startLevel(Resources.levelNumbers[itemIndexMap[selectedIndex]]);
			}
			return;
		}

		MenuItem item = items[selectedIndex];
		int action = item.action;
		// The dialog spans the full screen width.
		int dialogWidth = game.screenWidth;

		switch (action) {

		// shows the level selection menu
		case 23: {
			buildLevelMenu();
			break;
		}

		// starts a new game, asking first if a game is in progress
		case 5: {
			if (!hasSavedGame && !game.hasSaveData()) {
				hide();
				game.startLevel((short) -1);
			} else {
				pendingAction = PENDING_ACTION_NEW_GAME;
				commandBuffer.clear();
				commandBuffer.appendText(53);
				game.setCommandText(commandBuffer, 1);

				showDialog("Are you sure you want to start a new game?", "Yes", "No");
			}
			break;
		}

		// brings up the about dialog
		case 8: {
			dialog = widgets.createWidget((short) 0, (short) dialogWidth, (short) 8, 3, (short) 8, (short) 0,
					(short) 0, (short) -1, (short) -1, false, true, false);

			// name, version and vendor of the application, separated by
			// marker characters
			TextBuffer text = dialog.text;
			text.clear();
			// These marker characters are written between the name, version and vendor lines.
			text.appendChar('\u00fb');
			text.newLine();
			text.append(game.getProperty("MIDlet-Name"));
			text.appendChar('\u00fe');
			text.newLine();
			text.append(appVersion);
			text.appendChar('\u00fe');
			text.newLine();
			text.append(game.getProperty("MIDlet-Vendor"));
			text.appendChar('\u00fd');
			text.newLine();

			text.appendText(1);
			text.appendText(2);

			dialog.applyText();

			commandBuffer.clear();
			commandBuffer.appendText(53);
			game.setCommandText(commandBuffer, 1);

			break;
		}

		// brings up the help dialog
		case 9: {
			dialog = widgets.createWidget((short) 0, (short) dialogWidth, (short) 8, 3, (short) 8, (short) 0,
					(short) 0, (short) -1, (short) -1, false, true, false);

			dialog.showPage(3);

			commandBuffer.clear();
			commandBuffer.appendText(53);
			game.setCommandText(commandBuffer, 1);

			break;
		}

		// loads the saved game, asking first if a game is in progress
		case 11: {
			if (hasSavedGame) {
				pendingAction = PENDING_ACTION_LOAD_GAME;
				showDialog("You will lose your current level progress if you load your saved game.", "OK",
						"Cancel");
			} else {
				hide();
				game.savedGame.load();
			}
			commandBuffer.clear();
			commandBuffer.appendText(53);
			game.setCommandText(commandBuffer, 1);
			break;
		}
		// turns the sound on
		case 12: {
			game.soundManager.setVolume(100);
			game.settings.setSoundOn(true);
			// The item relabels itself in place, so the list layout is not rebuilt.
			setItemAction(selectedIndex, 13);
			break;
		}
		// turns the sound off
		case 13: {
			// The setting is saved before the volume drops to 0, the reverse of the order used to
			// turn sound on.
			game.settings.setSoundOn(false);
			game.soundManager.setVolume(0);
			setItemAction(selectedIndex, 12);
			break;
		}

		// resumes the game
		case 6: {
			hide();
			break;
		}

		// opens a dialog to confirm returning to the main menu
		case 17: {
			pendingAction = PENDING_ACTION_MAIN_MENU;
			commandBuffer.clear();
			commandBuffer.appendText(53);
			game.setCommandText(commandBuffer, 1);

			showDialog("You will lose your current level progress if you return to the main menu.", "OK", "Cancel");
			break;
		}
		// opens a dialog to confirm exiting
		case 10: {
			pendingAction = PENDING_ACTION_QUIT;
			showDialog("Are you sure you want to exit?", null, null);
			break;
		}

		case 19: {
			// showDialog only updates the command text when the action is QUIT, so the action it
			// holds here has no effect; it is replaced with MORE_GAMES right after.
			pendingAction = PENDING_ACTION_MAIN_MENU;
			commandBuffer.clear();
			commandBuffer.appendText(53);
			game.setCommandText(commandBuffer, 1);

			showDialog("Are You Sure? This Will Exit the Application.", "OK", "Cancel");
			pendingAction = PENDING_ACTION_MORE_GAMES;
			break;
		}

		default:
			break;
		}
	}

	/**
	 * Shows the menu
	 * 
	 * @param i_Modal
	 *            whether the menu is modal
	 * @param i_SavedGame
	 *            whether a game is in progress, which adds the resume item
	 * @param i_Paused
	 *            Show the pause menu
	 */
	public final void show(boolean i_Modal, boolean i_SavedGame, boolean i_Paused) {

		commandBuffer.clear();
		if (i_Paused) {
			commandBuffer.appendText(17);
		} else {
			commandBuffer.appendText(56);
		}
		outBuffer.clear();
		outBuffer.appendText(54);
		game.setCommandText(outBuffer, 0);
		game.setCommandText(commandBuffer, 1);
		game.updateCommands(true);

		modal = i_Modal;
		hasSavedGame = i_SavedGame;

		game.pauseGame();

		// The menu is rebuilt and animated only from CLOSED; calling show while it is open or
		// moving keeps the current items.
		if (state == MENU_STATE_CLOSED) {
			if (i_Paused) {
				buildPauseMenu();
			} else {
				buildMainMenu();
			}
			state = MENU_STATE_OPENING;
			transitionTimer = MENU_TRANSITION_TICKS;
		}
		// Any pending self-hide is cancelled.
		pendingTimer = -1;
	}

	/** shows the main menu again with the last settings */
	public final void resume() {
		show(modal, hasSavedGame, false);
	}

	/** hides the menu */
	private void hide() {
		commandBuffer.clear();
		commandBuffer.appendText(55);

		outBuffer.clear();
		if (widgets.hasFocusedWidget() || game.overlay.isShowing()) {
			outBuffer.appendText(54);
		}
		game.setCommandText(outBuffer, 0);

		game.setCommandText(commandBuffer, 1);
		game.updateCommands(true);

		state = MENU_STATE_CLOSING;
		transitionTimer = MENU_TRANSITION_TICKS;
		modal = false;
		// After any hide, the next show from resume offers the resume item.
		hasSavedGame = true;
	}

	/**
	 * Checks if the main menu is visible OR opening
	 * 
	 * @return true if the main menu is visible or opening, false otherwise
	 */
	public final boolean isVisible() {
		// A closing menu counts as not visible even though its curtains are still drawn.
		if (state == MENU_STATE_OPENING || state == MENU_STATE_OPEN) {
			return true;
		}
		return false;
	}

	/**
	 * Checks whether the menu is blocking.
	 * 
	 * @return true if the menu is not visible, otherwise whether it was opened
	 *         as modal
	 */
	public final boolean isBlocking() {
		// A hidden menu reports true.
		if (!isVisible()) {
			return true;
		}
		return modal;
	}

	/**
	 * Displays a dialog with the specified message and button labels
	 * 
	 * @param i_Text
	 *            the message
	 * @param i_Button0
	 *            Yes, OK, etc.
	 * @param i_Button1
	 *            No, Cancel, etc.
	 */
	private void showDialog(String i_Text, String i_Button0, String i_Button1) {
		int dialogWidth = game.screenWidth;
		// With only one label given, numButtons is still 1, so only a dialog with no labels closes
		// on any key.
		int numButtons = (i_Button0 == null && i_Button1 == null) ? 0 : 1;
		// createWidget returns null when its one slot is taken, and the next call would then
		// throw.
		dialog = widgets.createWidget((short) 0, (short) dialogWidth, (short) 8, 3, (short) 8, (short) 0, (short) 0,
				(short) -1, (short) -1, false, true, true);

		dialog.setMessage(i_Text);

		// the second label becomes button 0, the first one button 1
		if (i_Button1 != null) {
			dialog.addButton(i_Button1);
		}
		if (i_Button0 != null) {
			dialog.addButton(i_Button0);
		}

		dialog.applyButtons();

		// a dialog without buttons closes on its own
		dialog.closeOnAnyKey = (numButtons == 0);

		if (pendingAction == PENDING_ACTION_QUIT) {
			commandBuffer.clear();
			commandBuffer.appendText(53);
			game.setCommandText(commandBuffer, 1);
		}
	}

	/** Displays a dialog informing the user that a demo is over and must be purchased to continue. */
	public final void showDemoMessage() {
		pendingAction = PENDING_ACTION_BUY_GAME;
		// Buy becomes button 0 and Exit button 1, matching the PENDING_ACTION_BUY_GAME branch of
		// update.
		showDialog("Thank you for playing this DEMO.  Click BUY for purchase information, this will exit the DEMO.", "Exit", "Buy");
	}

	public MainMenu(PykeGame game) {
		this.game = game;
		state = MENU_STATE_CLOSED;
		pendingTimer = -1;

		// create widgets
		widgets = new WidgetManager(game);

		// create button that renders text
		labelRenderer = widgets.obtainButton((short) 0);

		// create the header frame
		header = new Sprite(game.spriteData, 8);

		headerWidth = header.getWidth();
		headerHeight = header.getHeight();

		// create arrow graphics
		arrowUp = new Sprite(game.spriteData, 2);
		arrowDown = new Sprite(game.spriteData, 1);

		arrowUp.getWidth();
		arrowUp.getHeight();
		arrowDown.getWidth();
		arrowDown.getHeight();

		// create cursor
		cursor = new Sprite(game.spriteData, 6);
		// Frame 1 of sprite 6, the same sprite the widget border frames use.
		cursor.setFrame(1);

		appVersion = game.getProperty("MIDlet-Version");
		game.scratchText.append(appVersion);

		game.bindLabels(labelRenderer, 790846);

		outBuffer = new TextBuffer(64, game.stringTable);
		commandBuffer = new TextBuffer(64, game.stringTable);
	}

	/**
	 * Adds a static text item to the main menu
	 * 
	 * @param i_Text
	 *            the text
	 */
	private void addTextItem(String i_Text) {
		// MenuItem objects and their buffers are created once per slot and reused on rebuilds;
		// adding past the 16 slots throws.
		if (items[itemCount] == null) {
			items[itemCount] = new MenuItem();
			items[itemCount].text = new TextBuffer(64, game.stringTable);
		}

		MenuItem item = items[itemCount];

		item.action = -1;
		item.text.clear();
		item.text.append(i_Text);

		// The width is kept so render and the cursor can centre the label without measuring it
		// again.
		item.width = labelRenderer.bufferWidth(item.text);

		itemCount++;
	}

	/**
	 * Adds a menu item to the list, labelled with the string of the given id.
	 * 
	 * @param i_Item
	 *            the string id, which is also the item's action
	 */
	private void addItem(int i_Item) {
		if (items[itemCount] == null) {
			items[itemCount] = new MenuItem();
			items[itemCount].text = new TextBuffer(64, game.stringTable);
		}

		MenuItem item = items[itemCount];

		item.action = i_Item;
		item.text.clear();
		item.text.appendText(i_Item);

		item.width = labelRenderer.bufferWidth(item.text);

		itemCount++;
	}

	/**
	 * Sets the type of menu item at the specified index
	 * 
	 * @param i_Index
	 *            index of the menu item
	 * @param i_Item
	 *            the string id, which is also the item's action
	 */
	private void setItemAction(int i_Index, int i_Item) {
		MenuItem item = items[i_Index];

		// Replaces only the label and action; itemCount and the layout stay as they are.
		item.action = i_Item;
		item.text.clear();
		item.text.appendText(i_Item);

		item.width = labelRenderer.bufferWidth(item.text);
	}

}
