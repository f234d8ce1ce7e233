package com.ralvidor.pykegame;

import com.ralvidor.slic.Sprite;
import com.ralvidor.ui.Graphics;
import com.ralvidor.ui.Image;

/**
 * Manages the dialog boxes.
 * <p>
 * 
 * The widget manager is responsible for initializing the state of any widget
 * and the buttons used in the GUI. The resources are obtained from the
 * {@link Resources} class.
 */
public final class WidgetManager {
	/* GUI elements */
	public static Image[] iconImages = new Image[1]; // icon images
	/**
	 * Every pool has one slot, so only index 0 is valid.
	 */
	public static Image[] fontImages = new Image[1]; // glyph images of the fonts
	public static TileLayer[] tileLayers = new TileLayer[1]; // layers passed to the widgets
	public static Font[] fonts = new Font[1]; // fonts used by the buttons

	public PykeGame game; // reference to the game
	public Widget focusedWidget; // the focused widget that receives input - usually a dialog
	public Widget[] widgets; // widget pool
	public Button[] buttons; // button pool
	public int[] activeIndices; // the active widget indices
	public int activeCount; // number of active widgets

	public Sprite leftFrame, rightFrame; //widget borders
	public Sprite backdrop; //backdrop sprite

	public static void initLayers(PykeGame game) {
		for (int i = 0; i < 1; i++) {
			tileLayers[i] = new TileLayer(game, (short) i);
		}
		for (int i = 0; i < 1; i++) {
			fonts[i] = new Font(game, (short) i);
		}
	}

	public static void loadImages() {
		for (int i = 0; i < 1; i++) {
			String sz = Resources.iconImagePaths[i];
			// A blank path is left unloaded, so iconImages[i] stays null.
			if (sz != "") {
				iconImages[i] = Image.load(sz);
			}
		}
		for (int i = 0; i < 1; i++) {
			fontImages[i] = Image.load(Resources.backgroundImagePaths[i]);
		}
	}

	public WidgetManager(PykeGame game) {
		this.game = game;

		// A single widget, so at most one dialog is active at a time.
		widgets = new Widget[1];
		for (int i = 0; i < 1; i++) {
			widgets[i] = new Widget(this);
		}

		// Three buttons; obtainButton hands out one per font and returns null when all are taken.
		buttons = new Button[3];
		for (int i = 0; i < 3; i++) {
			buttons[i] = new Button(this);
		}
		// Its size has to match the widget pool, since createWidget writes at activeCount.
		activeIndices = new int[1];

		// load border and backdrop frames
		leftFrame = new Sprite(game.spriteData, 6);
		rightFrame = new Sprite(game.spriteData, 6);
		backdrop = new Sprite(game.spriteData, 7);

		leftFrame.setFrame(1);
		rightFrame.setFrame(3);
		backdrop.setFrame(0);
	}

	/**
	 * Passes a key press to the focused widget
	 * 
	 * @param i_Key
	 *            the key code
	 */
	public final void keyPressedFocused(int i_Key) {
		if (focusedWidget != null) {
			focusedWidget.keyPressed(i_Key);
		}
	}

	/**
	 * Passes a key release to the focused widget.
	 * 
	 * @param i_Key
	 *            the key code
	 */
	public final void keyReleasedFocused(int i_Key) {
		if (focusedWidget != null) {
			focusedWidget.keyReleased(i_Key);
		}
	}

	/**
	 * Updates the state of the all active widgets and the frames
	 * 
	 * @param i_Delta
	 *            ticks since last update call
	 */
	public final void updateAll(int i_Delta) {
		if (activeCount != 0) {
			// Each entry of activeIndices points into the widget pool.
			for (int i = 0; i < activeCount; i++) {
				Widget widget = widgets[activeIndices[i]];
				widget.update(i_Delta);
			}
		}

		leftFrame.update(i_Delta);
		rightFrame.update(i_Delta);
		backdrop.update(i_Delta);
	}

	/**
	 * Renders all active widgets to the canvas
	 * 
	 * @param i_Canvas
	 *            the drawing object
	 */
	public final void renderAll(Graphics i_Canvas) {
		// do nothing if there is no active widget
		if (activeCount == 0) {
			return;
		}

		// render each widget through the canvas
		for (int i = 0; i < activeCount; i++) {
			Widget widget = widgets[activeIndices[i]];
			widget.render(i_Canvas);
		}
	}

	/**
	 * Renders the frames for a widget
	 * 
	 * @param i_Canvas
	 *            the drawing object
	 * @param i_X
	 *            the x-coordinate, in pixels
	 * @param i_Y
	 *            the y-coordinate, in pixels
	 */
	public final void renderFrames(Graphics i_Canvas, int i_X, int i_Y) {
		// The backdrop is drawn before the right frame so the frame lies on top; leftFrame is
		// never drawn here.
		backdrop.draw(i_Canvas, i_X, i_Y);

		rightFrame.draw(i_Canvas, i_X, i_Y);
	}

	/** Resets the state of the widget manager */
	public final void clearWidgets() {
		// clear existing active widgets, freeing them
		clearActive();
	}

	/**
	 * Clears all active widgets
	 */
	public final void releaseWidgets() {
		clearActive();
	}

	/**
	 * Checks whether a widget has focus
	 * 
	 * @return true if a widget is in focus
	 */
	public final boolean hasFocusedWidget() {
		if (focusedWidget != null) {
			return true;
		}
		return false;
	}

	/**
	 * Creates a new widget, if possible
	 * 
	 * @param i_X
	 *            the x-coordinate, in pixels
	 * @param i_Width
	 *            the width, in pixels
	 * @param i_Lines
	 *            the number of text lines
	 * @param i_AnchorMode
	 *            where the widget is placed vertically: top, bottom or centred
	 * @param i_AnchorOffset
	 *            the distance, in pixels, from the screen edge it is anchored to
	 * @param i_TileLayer
	 *            index of the tile layer given to the widget
	 * @param i_Font
	 *            index of the font of the button given to the widget
	 * @param i_IconId
	 *            id of the icon shown in the widget, or -1 for none
	 * @param i_IconFrame
	 *            animation of the icon
	 * @param i_IconOnRight
	 *            whether the icon is shown on the right
	 * @param i_Focus
	 *            whether the new widget receives the focus
	 * @param i_KeepBuffer
	 *            whether the widget keeps its current text buffer instead of clearing it
	 * 
	 * @return the new widget, or null if none is free
	 */
	public final Widget createWidget(short i_X, short i_Width, short i_Lines, int i_AnchorMode,
			short i_AnchorOffset, short i_TileLayer, short i_Font, short i_IconId,
			short i_IconFrame, boolean i_IconOnRight, boolean i_Focus, boolean i_KeepBuffer) {
		// at capacity?
		if (activeCount >= 1) {
			return null;
		}

		// find unused widget
		for (int i = 0; i < 1; i++) {
			Widget widget = widgets[i];
			if (!widget.inUse) {
				widget.inUse = true;

				// associate with a button
				Button button = obtainButton(i_Font);

				// initialize
				widget.init(i_X, i_Width, i_Lines, i_AnchorMode, i_AnchorOffset, tileLayers[i_TileLayer], button,
						i_IconId, i_IconFrame, i_IconOnRight, i_KeepBuffer);
				// The widget's own index is stored, not the loop counter.
				activeIndices[activeCount] = widget.index;
				activeCount++;

				// focus on this widget?
				if (i_Focus) {
					focusedWidget = widget;
				}

				// update the command text while the main menu is hidden
				if (!game.mainMenu.isVisible()) {
					game.mainMenu.outBuffer.clear();
					game.mainMenu.outBuffer.appendText(54);
					game.setCommandText(game.mainMenu.outBuffer, 0);
					game.updateCommands(true);
				}

				return widget;
			}
		}

		// out of widgets, return nothing
		return null;
	}

	/**
	 * Asks a widget to close
	 * 
	 * @param i_Widget
	 *            the widget to close
	 */
	public static void requestClose(Widget i_Widget) {
		// Only raises the flag; MainMenu.update does the hiding once Widget.canClose allows it.
		i_Widget.closeRequested = true;
	}

	/** Clears the active widgets */
	private void clearActive() {
		for (int i = 0; i < 1; i++) {
			Widget widget = widgets[i];
			if (widget.inUse) {
				widget.inUse = false;
			}
		}

		// Focus is dropped too, so key input goes back to the menu.
		activeCount = 0;
		focusedWidget = null;
	}

	/**
	 * Removes a widget from the active widgets
	 * 
	 * @param i_Widget
	 *            the widget to remove
	 */
	public final void removeWidget(Widget i_Widget) {
		if (activeCount == 0) {
			return;
		}

		for (int i = 0; i < activeCount; i++) {
			if (widgets[activeIndices[i]] == i_Widget) {
				for (int j = i; j < activeCount; j++) {
					activeIndices[j] = activeIndices[i];
				}
				activeCount--;

				i_Widget.inUse = false;
				if (focusedWidget == i_Widget) {
					focusedWidget = null;
				}

				// clear the command text while the main menu is hidden
				if (!game.mainMenu.isVisible()) {
					// A null buffer clears slot 0 again once the dialog is gone while the menu is
					// hidden.
					game.setCommandText((TextBuffer) null, 0);
					game.updateCommands(true);
				}

				break;
			}
		}
	}

	/**
	 * Retrieves the button already associated with the given font, or a free
	 * one that is then associated with it.
	 * 
	 * @param i_Font
	 *            index of the font that the button is associated with
	 * @return the button, or null if none is free
	 */
	public final Button obtainButton(short i_Font) {

		// reuse a button that already uses this font
		for (int i = 0; i < 3; i++) {
			Button button = buttons[i];
			// Buttons are shared by font, so widgets with the same font get the same button
			// instance.
			if (button.inUse && button.font == fonts[i_Font]) {
				return button;
			}
		}

		// no existing button, get a free one
		for (int i = 0; i < 3; i++) {
			Button button = buttons[i];

			if (!button.inUse) {
				// initialize and associate with the font and its image
				button.inUse = true;
				button.image = fontImages[i_Font];
				button.font = fonts[i_Font];

				return button;
			}
		}

		return null;
	}

	/**
	 * Asks the focused widget whether it is modal
	 * 
	 * @return the focused widget's answer, or false if no widget has focus
	 */
	public final boolean isFocusedModal() {
		if (focusedWidget != null) {
			return focusedWidget.isModal();
		}
		return false;
	}

}
