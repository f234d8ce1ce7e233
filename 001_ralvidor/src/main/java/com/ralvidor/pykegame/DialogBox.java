/*
 * A dialog box that types text one glyph at a time into an off-screen image and paints that image
 * inside a bordered box, with optional choices, a label sprite and a waiting arrow. show sets the
 * geometry and starts an opening animation in state 1. setText or setTextResource loads the text,
 * and layout sizes the box for the text plus any choices. Each update moves the opening states
 * forward and types glyphs into the glyphs array. Each paint in state 4 draws those glyphs into
 * the buffer and empties the array so update can type more. onKey, moveSelection, isSelected and
 * isChoosing turn key presses into paging and choice selection.
 */
package com.ralvidor.pykegame;

import com.ralvidor.slic.AnimatedSprite;
import com.ralvidor.ui.Graphics2;
import com.ralvidor.ui.ImageSprite;

public final class DialogBox {
	public boolean finished;
	public boolean paused;
	public short originX;
	public short originY;
	public short width;
	public short textWidth;
	public short height;
	public short textHeight;
	public short choiceIndex;
	/**
	 * Holds -1 until a choice is confirmed; isSelected then copies choiceIndex into it.
	 */
	public int selectedIndex;
	public short choiceCount;
	TextBuffer text;
	/**
	 * Glyphs typed since the last paint. update stops typing while glyphCount is nonzero, and
	 * paint draws them and resets the count.
	 */
	public Glyph[] glyphs;
	public int glyphCount;
	/**
	 * Index of the next char to type. show sets it to -1, which means no text.
	 */
	public int readPos;
	public int readEnd;
	public int alignMode;
	public boolean lineHasText;
	public AnimationSet padding;
	public SpritePool game;
	public Graphics2 graphics;
	public ImageSprite imageBuffer;

	/**
	 * 0 after construction or hide, 1 right after show, 2 and 3 while the opening effect plays,
	 * and 4 once fully open, which is the only state that draws text.
	 */
	public byte state;
	/**
	 * Frame of the opening effect, 0 to 3; update wraps it back to 0 when it reaches 4.
	 */
	public byte effect;
	/**
	 * Set by a confirm key. update then never counts chars against charsPerStep, and a pause code
	 * is cancelled.
	 */
	public boolean autoAdvance;
	public short lineX;
	public short lineWidthLimit;
	public short cursorX;
	public short cursorY;
	/**
	 * Number of glyphs placed on the current line; alignment codes re-align immediately only while
	 * it is 0.
	 */
	public short runLength;

	public boolean choiceShown;
	public boolean tapped;
	public boolean hideArrow;
	/**
	 * True at the start of a word, so that update measures the whole word before placing it.
	 */
	public boolean wordBreak;
	/**
	 * Asks update to move to the next line before it places the next char.
	 */
	public boolean wrapPending;
	/**
	 * False until the first non-space char of a line, so leading spaces are skipped.
	 */
	public boolean lineStarted;
	/**
	 * 0 left, 1 centre, 2 right, set by the control codes FC, FB and FA.
	 */
	public int lineAlign;
	public boolean needAlign;
	public TextLabel font;
	AnimatedSprite label;
	short labelId;
	short labelSub;
	boolean labelRight;

	/**
	 * Pixel y in the buffer where the first choice line is drawn.
	 */
	public int textStartY;

	public TextBuffer[] choices = new TextBuffer[4];

	/**
	 * Ticks not yet spent on typing; each full tickInterval pays for one step of up to
	 * charsPerStep chars.
	 */
	public int tickAccumulator;

	/**
	 * Ticks left in a pause started by an F9 code; no typing happens until it reaches 0.
	 */
	public int pauseTicks;

	public short tickInterval;

	public short charsPerStep = 1;

	/**
	 * Ticks spent in the current effect frame; the frame advances once this reaches 10.
	 */
	public int effectTimer;

	/**
	 * Set by onKey for key code 5 and cleared by reset.
	 */
	public boolean skipRequested;

	public boolean textFinished = false;

	public int lineIndex = 0;

	/**
	 * Caps the glyphs typed between two paints at the size of the glyphs array.
	 */
	public short maxGlyphs;

	public boolean active = false;

	public short alignOffset;

	public static boolean isBlocking() { return true; }

	public DialogBox(SpritePool game) {
		TextResource strings = game.game.stringTable;
		glyphs = new Glyph[64];
		this.game = game;
		this.tickInterval = 25;
		this.maxGlyphs = 64;
		// Only one 2048-char text buffer exists; setText and setTextResource overwrite it.
		this.text = new TextBuffer(2048, strings);

		// choices holds four entries, so addChoice throws once choiceCount reaches 4.
		for (int i = 0; i < 4; i++)
			this.choices[i] = new TextBuffer(128, strings);
		for (int i = 0; i < this.glyphs.length; i++) {
			this.glyphs[i] = new Glyph();
		}
		// Speaker label sprite, drawn only while labelId is not -1.
		this.label = new AnimatedSprite(this.game.game.script, 0);

		labelId = -1;
		labelSub = -1;
		labelRight = false;

		this.state = 0;
		this.effect = 0;
		this.effectTimer = 0;
	}

	/**
	 * The box keeps its current size until layout is called again.
	 */
	public final void setText(String msg) {
		this.text.clear();
		this.text.append(msg);

		reset();
	}

	public final void setTextResource(int n) {
		this.text.clear();
		this.text.appendResource(n);

		reset();
	}

	/**
	 * Rewinds typing to the start of the text and clears the buffer. wordBreak starts true so the
	 * first word is measured before it is placed.
	 */
	public final void reset() {
		readPos = 0;
		readEnd = this.text.length;
		clearBuffer();

		lineX = (cursorY = cursorX = 0);
		wrapPending = false;
		wordBreak = true;
		finished = false;
		lineHasText = false;
		tickAccumulator = 0;
		pauseTicks = 0;

		for (int i = 0; i < this.glyphs.length; i++) {
			this.glyphs[i].ch = '\000';
			this.glyphs[i].x = (this.glyphs[i].y = 0);
		}

		glyphCount = 0;
		lineAlign = 0;
		needAlign = true;
		runLength = 0;
		lineStarted = false;
		tapped = false;
		skipRequested = false;
		autoAdvance = false;
	}

	/**
	 * Choices are appended in order; only show resets choiceCount to 0.
	 */
	public final void addChoice(String msg) {
		TextBuffer choice = this.choices[this.choiceCount];
		choice.clear();
		choice.append(msg);
		this.choiceCount = ((short)(this.choiceCount + 1));
	}

	/**
	 * Call after setText and addChoice. Choice lines are laid out below the text, one line height
	 * each; textStartY records where the first of them begins.
	 */
	public final void layout() {
		choiceShown = false;
		textFinished = false;

		textHeight = ((short)this.font.countLines(this.text, 0, this.textWidth));
		textStartY = this.textHeight;
		// countLines returns a pixel height. For example, 3 text lines with sheet height 10,
		// lineSpacing 2 and 2 choices gives textHeight 36 + 12*2 = 60.
		textHeight = ((short)(this.textHeight + (this.font.sheet.height + this.font.sheet.lineSpacing) * this.choiceCount));

		// Adds the top and bottom border padding around the text area.
		height = (short) (textHeight + padding.top + padding.bottom);
		positionY();
		// The buffer is recreated if it is now smaller than the new text area.
		ensureBuffer();
	}

	/**
	 * Mode 2 keeps alignOffset pixels below the box, mode 1 puts the box alignOffset pixels from
	 * the top, and any other mode centres it. For example, scaledHeight 240 and height 60 give
	 * (240 - 60) >> 1 = 90.
	 */
	private void positionY() {
		if (this.alignMode == 2) {
			this.originY = (short)(this.game.game.scaledHeight - this.alignOffset - this.height);
		}
		else if (this.alignMode == 1) {
			this.originY = this.alignOffset;
		}
		else this.originY = ((short)(this.game.game.scaledHeight - this.height >> 1));
	}

	private void ensureBuffer()
	{
		// An existing image is reused only if it already covers the text area and has graphics.
		if (this.imageBuffer != null) {
			if ((this.imageBuffer.getWidth() < this.textWidth) || (this.imageBuffer.getHeight() < this.textHeight) || (graphics == null)) {
				if (graphics != null) {
					this.graphics = null;
				}
				this.imageBuffer = null;
			}
		}

		if (this.imageBuffer == null) {
			this.imageBuffer = new ImageSprite(this.textWidth, this.textHeight);

			if (this.imageBuffer != null) {
				this.graphics = this.imageBuffer.getGraphics();
			}
		}

		// Whether the buffer is new or reused, it is always cleared.
		clearBuffer();
	}

	private void clearBuffer()
	{
		// Fills the text area of the buffer with the box background colour.
		if (this.graphics != null) {
			this.graphics.setColor(790846);
			this.graphics.fillRect(0, 0, this.textWidth, this.textHeight);
		}
	}

	public final boolean isFullyShown() {
		if (state == 4) return true; return false;
	}

	public final void paint(Graphics2 g) {
		int x = this.originX;
		short y = this.originY;
		short w = this.width;
		short hgt = this.height;
		AnimationSet pad = this.padding;

		// In states 3 and 4 the box background is drawn, then four border strips, each half as
		// thick as its padding; for example, pad.top 8 gives a 4 px top strip.
		if (this.state >= 3) {
			g.setColor(790846);
			g.fillRect(x, y, w, hgt);

			g.setColor(299263);
			g.fillRect(x, y, w, pad.top / 2);
			g.fillRect(x, y, pad.left / 2, hgt);
			g.fillRect(x + w - pad.right / 2, y, pad.right / 2, hgt);
			g.fillRect(x, y + hgt - pad.bottom / 2, w, pad.bottom / 2);
		}
		else if (this.state == 2) {
			// In state 2 the whole box is covered by the current effect frame.
			paintEffect(g, x, y, w, hgt);
		}

		if (this.state == 4) {
			if ((this.readPos != -1) && (this.graphics != null)) {
				for (int c = 0; c < this.glyphCount; c++) {
					Glyph ch = this.glyphs[c];
					this.font.drawChar(this.graphics, ch.ch, ch.x, ch.y, false);
				}

				// Emptying the array lets the next update type more glyphs.
				this.glyphCount = 0;

				// glyphCount was just set to 0, so only the read position decides that the text is
				// finished.
				if ((this.readPos >= this.readEnd) && (this.glyphCount == 0)) {
					this.textFinished = true;
				}
			}

			// Choices are drawn into the buffer once, below the text, indented 16 px from lineX.
			if ((this.textFinished) && (!this.choiceShown)) {
				this.choiceShown = true;
				int choiceY = this.textStartY;
				for (int p = 0; p < this.choiceCount; p++) {
					this.font.drawText(this.graphics, this.choices[p], this.lineX + 16, choiceY);
					choiceY += this.font.sheet.height + this.font.sheet.lineSpacing;
				}
			}
		}

		// Copies the text area from the buffer to the screen, inside the padding.
		if (this.state >= 3) {
			if (this.imageBuffer != null) {
				this.imageBuffer.drawRegion2(g, this.originX + pad.left, this.originY + pad.top, this.textWidth, this.textHeight, 0, 0);
			}

			if ((this.choiceCount != 0) && (this.choiceShown) && (this.selectedIndex == -1)) {
				int lineHeight = this.font.sheet.height + this.font.sheet.lineSpacing;
				// The selection arrow sits 4 px left of the choice text, which is indented 16 px.
				int arrowX = this.originX + this.padding.left + this.lineX + 16 - 4;
				// Example: lineHeight 12, textStartY 36 and choiceIndex 1 give 36 + 12 + 4 = 52 px
				// below the top padding.
				int arrowY = this.originY + this.padding.top + this.textStartY + this.choiceIndex * lineHeight + lineHeight / 3;

				this.game.backLayer.draw(g, arrowX, arrowY);
			}
		}

		if (this.state == 4) {
			if (this.labelId != -1) {
				if (this.labelRight) {
					this.label.paint(g, x + w - (pad.labelX + this.label.getWidth()), this.originY + pad.labelY);
				}
				else
				{
					this.label.paint(g, x + pad.labelX, this.originY + pad.labelY);
				}
			}
		}
		else if ((this.state == 3) && 
			(this.labelId != -1)) {
			if (this.labelRight) {
				paintEffect(g, x + w - (pad.labelX + this.label.getWidth()), this.originY + pad.labelY - this.label.getHeight(), this.label.getWidth(), this.label.getHeight());
			}
			else {
				paintEffect(g, x + pad.labelX, this.originY + pad.labelY - this.label.getHeight(), this.label.getWidth(), this.label.getHeight());
			}
		}

		// The arrow is drawn at the bottom-right of the text area only while the box waits for a
		// key.
		if ((this.state == 4) && (isWaitingForInput()) && (!this.hideArrow)) {
			this.game.drawLayers(g, this.originX + pad.left + pad.right + this.textWidth - 4, this.originY + pad.top + this.textHeight);
		}
	}

	/**
	 * Draws one frame of the opening effect over the given rectangle. Frame 0 is a flat fill,
	 * frame 1 is random horizontal lines, frame 2 is a dark fill with a band and a line through
	 * the middle, and frame 3 is a dark fill with a tall bar in the centre.
	 */
	private void paintEffect(Graphics2 g, int x, int y, int w, int h) {
		switch (this.effect) {
		case 0:
			g.setColor(16777215);
			break;
		case 1:
			// Each pass draws three rows, moving j inside the drawLine calls, and the loop step
			// adds one more, so j rises by 3 per pass.
			for (int j = y; j < y + h; j++)
			{
				int gr = PykeGame.randomRange(0, 63);
				g.setColor(gr << 16 | gr << 8 | gr + 16);
				g.drawLine(x, j, x + w, j++);
				gr = PykeGame.randomRange(95, 127);
				g.setColor(gr << 16 | gr << 8 | gr + 96);
				g.drawLine(x, j, x + w, j++);
				gr = PykeGame.randomRange(63, 159);
				g.setColor(gr << 16 | gr << 8 | gr + 96);
				g.drawLine(x, j, x + w, j);
			}
			break;
		default:
			g.setColor(0);
		}

		if (this.effect != 1) {
			g.fillRect(x, y, w, h);
		}

		if (this.effect == 2) {
			g.setColor(2367374);
			// Example: h 64 gives a band from y + 30 that is 5 px tall, with the line at y + 31.
			g.fillRect(x, y + (h >> 1) - (h >> 5), w, (h >> 4) + 1);
			g.setColor(16777215);
			g.drawLine(x, y + (h >> 1) - 1, x + w, y + (h >> 1) - 1);
		}
		else if (this.effect == 3) {
			g.setColor(16777215);
			x += (w >> 1);
			y += (h >> 1);
			h -= (h >> 3);
			w >>= 2;
			// Example: w 80 and h 64 give a 20 by 56 bar at x + 30, y + 4.
			g.fillRect(x - (w >> 1), y - (h >> 1), w, h);
		}
	}

	public final void update(int deltaTicks) {
		// State 1 lasts only one update before the effect starts.
		if (this.state == 1)
			this.state = 2;
		else if ((this.state > 0) && (this.state != 4))
		{
			if (this.effectTimer >= 10) {
				effect = (byte)(effect + 1);
				effectTimer = 0;
			}
			else {
				effectTimer += deltaTicks;
			}

			// After frame 3 the state moves on: 2 to 3 when there is a label, 2 straight to 4
			// without one, and 3 to 4.
			if (this.effect == 4) {
				this.effect = 0;

				if ((this.state == 2) && (this.labelId == -1))
					this.state = ((byte)(this.state + 2));
				else {
					this.state = ((byte)(this.state + 1));
				}
			}
		}

		// The label animates on every update, whatever the state.
		if (this.label != null) {
			this.label.tick(deltaTicks);
		}

		if (this.readPos == -1) {
			return;
		}
		// A full page waits for a tap, then clears the buffer and moves the cursor to the top.
		// readPos is kept, so the next page goes on from there.
		if (this.finished)
		{
			if (this.tapped)
			{
				this.finished = false;
				this.lineHasText = false;
				this.tapped = false;
				this.autoAdvance = false;

				clearBuffer();

				this.lineX = (this.cursorX = this.cursorY = 0);
			}
			return;
		}
		if (this.readPos >= this.readEnd)
			return;
		// Waits until paint has drawn the glyphs from the last step.
		if (this.glyphCount != 0) {
			return;
		}
		// While pausing, the tick is taken back out so pause time is not saved up for typing. When
		// the pause runs out the accumulator is zeroed. For example, pauseTicks 30 with delta 25
		// leaves 5, and the next update ends it.
		this.tickAccumulator += deltaTicks;

		if (this.pauseTicks != 0) {
			this.tickAccumulator -= deltaTicks;

			if (this.pauseTicks < deltaTicks) {
				this.pauseTicks = 0;
				this.tickAccumulator = 0;
			}
			else {
				this.pauseTicks -= deltaTicks;
			}

			return;
		}

		if (this.tickAccumulator < this.tickInterval) {
			return;
		}
		this.glyphCount = 0;
		// Example: tickInterval 25 and an accumulator of 60 give two steps and leave 10 ticks.
		while (this.tickAccumulator >= this.tickInterval) {
			this.tickAccumulator -= this.tickInterval;
			int charsThisTick = 0;
			char item = '\000';
			boolean meta = false;

			while ((charsThisTick < this.charsPerStep) && (this.glyphCount < this.maxGlyphs) && (this.readPos < this.readEnd))
			{
				if (this.readPos != -1) {
					item = this.text.charAt(this.readPos);
					meta = this.text.isControl(this.readPos);
				}

				if (this.wrapPending) {
					this.wrapPending = false;
					// lineHasText stays true once any glyph is placed on the page, so a wrap
					// before the first glyph of a page is dropped.
					if (this.lineHasText) {
						this.needAlign = true;
						this.runLength = 0;
						this.lineStarted = false;

						this.cursorY = ((short)(this.cursorY + (this.font.sheet.height + this.font.sheet.lineSpacing)));
						// The word is not measured again on the new line, so a word wider than the
						// line does not wrap forever.
						this.wordBreak = false;

						// If the next line would not fit, the page ends and the current char stays
						// unread for the next page. Example: textHeight 36 and line height 12
						// allow y values 0, 12 and 24.
						if (this.cursorY > this.textHeight - this.font.sheet.height - this.font.sheet.lineSpacing) {
							this.finished = true;
							return;
						}
					}
					continue;
				}

				if (this.wordBreak) {
					this.wordBreak = false;
					int wordWidth = this.font.measureWord(this.text, this.readPos);

					// A word wraps only when it does not start the line, so an overlong word is
					// still placed and then broken char by char.
					if ((this.cursorX + wordWidth >= this.lineWidthLimit) && (this.cursorX != this.lineX)) {
						this.wrapPending = true;
						continue;
					}
				}

				if (this.needAlign) {
					this.needAlign = false;

					if (this.lineAlign == 1) {
						int maxWidth = this.lineWidthLimit - this.lineX;
						int wordBreakPos = this.font.measureFittingWidth(this.text, this.readPos, maxWidth);
						// Example: lineX 0, limit 100 and a fitting width of 60 give cursorX 20;
						// right alignment would give 100 - 60 - 1 = 39.
						this.cursorX = ((short)(this.lineX + (maxWidth - wordBreakPos) / 2));
					}
					else if (this.lineAlign == 2) {
						int maxWidth = this.lineWidthLimit - this.lineX;
						int wordBreakPos = this.font.measureFittingWidth(this.text, this.readPos, maxWidth);
						this.cursorX = ((short)(this.lineWidthLimit - wordBreakPos - 1));
					}
					else {
						this.cursorX = this.lineX;
					}
				}

				if ((item == ' ') && (!this.lineStarted)) {
					this.readPos += 1;
					continue;
				}

				this.lineStarted = true;

				if (item == ' ') {
					this.wordBreak = true;
				}

				// control codes: FE line break, FD page end, FC/FB/FA alignment, F9 pause
				if (meta) {
					if (item == '\u00FE') {
						this.readPos += 1;
						// A line break on an empty page is consumed with no effect.
						if (this.lineHasText) this.wrapPending = true;
						continue;
					}
					if (item == '\u00FD') {
						this.readPos += 1;
						// A page end on an empty page is consumed, and typing goes on at the next
						// update.
						if (this.lineHasText) {
							this.finished = true;
							this.runLength = 0;
						}
						return;
					}
					if (item == '\u00FC') {
						this.lineAlign = 0;
						// Alignment applies at once only before the first glyph of a line;
						// otherwise it applies from the next wrap.
						if (this.runLength == 0) {
							this.needAlign = true;
						}
						this.readPos += 1;
						continue;
					}
					if (item == '\u00FB') {
						this.lineAlign = 1;
						if (this.runLength == 0) {
							this.needAlign = true;
						}
						this.readPos += 1;
						continue;
					}
					if (item == '\u00FA') {
						this.lineAlign = 2;
						if (this.runLength == 0) {
							this.needAlign = true;
						}
						this.readPos += 1;
						continue;
					}
					if (item == '\u00F9') {
						// The pause length is read from the char after the F9 char, and readPos
						// then skips both. A tap (autoAdvance) cancels the pause. The pause starts
						// now, so no more text is typed this frame.
						this.pauseTicks = (short) this.text.charAt(this.readPos + 1);
						this.readPos += 2;
						if (this.autoAdvance) {
							this.pauseTicks = 0;
						}
						return;
					}
				}

				GlyphMetrics m = this.font.sheet.getMetrics(item);

				// A non-space glyph that would reach the limit starts a new line, and it is
				// retried there; spaces never cause a wrap.
				if ((item != ' ') && (this.cursorX - m.offsetX + m.width + this.font.sheet.charSpacing - m.trimRight >= this.lineWidthLimit))
				{
					this.wrapPending = true;

					continue;
				}

				this.lineHasText = true;
				// offsetX moves the glyph left, and the advance is width plus charSpacing minus
				// trimRight.
				this.cursorX = ((short)(this.cursorX - m.offsetX));

				Glyph gl = this.glyphs[this.glyphCount];
				gl.ch = item;
				gl.x = this.cursorX;
				gl.y = this.cursorY;
				this.glyphCount += 1;
				this.runLength = ((short)(this.runLength + 1));

				this.cursorX = ((short)(this.cursorX + (m.width + this.font.sheet.charSpacing - m.trimRight)));

				if (this.autoAdvance) {
					// With autoAdvance the step limit is never reached, so only the array size and
					// the end of the text stop typing.
					charsThisTick = 0;
				}
				else {
					charsThisTick++;
				}
				this.readPos += 1;
			}
		}
	}

	/**
	 * With choices, a tap while they are shown confirms choiceIndex as the selection. Without
	 * choices, a tap after all text is read returns true. tapped is not cleared here.
	 */
	public final boolean isSelected()
	{
		if (this.choiceCount != 0) {
			if ((this.choiceShown) && (this.tapped)) {
				this.selectedIndex = this.choiceIndex;
				return true;
			}

			return false;
		}

		if ((this.readPos >= this.readEnd) && (this.tapped)) {
			return true;
		}
		return false;
	}

	/**
	 * True while choices exist and none is selected, including before they are drawn.
	 */
	public final boolean isChoosing()
	{
		if (this.choiceCount == 0) return false;
		if (!this.choiceShown) return true;
		if (this.selectedIndex == -1) return true;
		return false;
	}

	/**
	 * Key codes 0 and 12 confirm. With choices, they count only while the choices are shown and
	 * none is selected. Without choices, they speed up typing and cancel a pause, and set tapped
	 * when a page or the whole text is done.
	 */
	public final void onKey(int keyCode) {
		if (keyCode == 5) {
			this.skipRequested = true;
		}
		if (this.choiceCount != 0) {
			if ((this.choiceShown) && (this.selectedIndex == -1) && (
				(keyCode == 0) || (keyCode == 12)))
				this.tapped = true;
		}
		else {
			if ((keyCode == 0) || (keyCode == 12)) {
				this.autoAdvance = true;
				this.pauseTicks = 0;
				if ((this.finished) || ((this.readPos != -1) && (this.readPos >= this.readEnd)))
					this.tapped = true;
			}
		}
	}

	public final void moveSelection(int dir)
	{
		if ((this.choiceCount != 0) && (this.choiceShown) && (this.selectedIndex == -1)) {
			// dir 1 moves up, dir 2 moves down; choiceIndex stays between 0 and choiceCount - 1.
			if (dir == 1) {
				if (this.choiceIndex > 0) {
					this.choiceIndex = ((short)(this.choiceIndex - 1));
					return;
				}
			}
			else if ((dir == 2) && (this.choiceIndex < this.choiceCount - 1)) {
				this.choiceIndex = ((short)(this.choiceIndex + 1));
			}
		}
	}

	/**
	 * True only when no choice is pending, the box is not paused, text is loaded, and either the
	 * page is finished or all text is read.
	 */
	private boolean isWaitingForInput() { if (isChoosing()) return false;
		if (this.paused) return false;
		if (this.readPos == -1) return false;
		if ((!this.finished) && (this.readPos < this.readEnd)) return false;
		return true;
	}

	public final void suspend() {
		this.paused = true;
	}

	/**
	 * Resets paging and choices for a new message and starts the opening animation. height counts
	 * text lines.
	 */
	public final void show(short originX, short width, short height, int alignMode, short alignOffset, AnimationSet borderStyle, TextLabel font, short labelId, short labelSubId, boolean labelRight, boolean reusePrevious)
	{
		this.hideArrow = false;

		this.paused = false;

		// readPos -1 turns typing off until setText or setTextResource is called.
		this.readPos = (this.readEnd = -1);

		this.originX = originX;
		this.width = width;
		this.alignMode = alignMode;
		this.alignOffset = alignOffset;
		this.padding = borderStyle;
		this.font = font;
		this.labelId = labelId;
		this.labelSub = labelSubId;
		this.labelRight = labelRight;

		if (this.labelId != -1) {
			this.label.setAnimation(this.labelId);
			this.label.setSubAnimation(this.labelSub);
		}

		this.textWidth = ((short)(width - borderStyle.left - borderStyle.right));
		this.lineWidthLimit = this.textWidth;

		if (height > 0) {
			// Example: 3 lines with sheet height 10 and lineSpacing 2 give textHeight 36; borders
			// of 8 top and 8 bottom make height 52. With height 0 or less, the old sizes stay
			// until layout.
			this.textHeight = ((short)((font.sheet.height + this.font.sheet.lineSpacing) * height));
			this.height = ((short)(this.textHeight + borderStyle.top + borderStyle.bottom));

			positionY();

			// reusePrevious keeps the existing buffer and its content without clearing it.
			if (!reusePrevious) {
				ensureBuffer();
			}
		}

		this.choiceCount = 0;
		this.choiceIndex = 0;
		this.selectedIndex = -1;

		this.state = 1;
		this.effect = 0;
		this.effectTimer = 0;
	}

	/**
	 * The label is set to animation 0, and the box is handed to game.remove.
	 */
	public final void hide() {
		this.label.setAnimation(0);
		this.game.remove(this);
		this.state = 0;
		this.effect = 0;
	}
}
