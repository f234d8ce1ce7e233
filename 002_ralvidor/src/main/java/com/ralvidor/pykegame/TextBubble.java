package com.ralvidor.pykegame;

import com.ralvidor.slic.AnimationPlayer;
import com.ralvidor.ui.Painter;
import com.ralvidor.ui.SpriteImage;

/**
 * An in-game text box that types out its text one character at a time and can offer a list of choices.
 */
public final class TextBubble
{
    /**
     * Owning sprite manager, used for screen height, cursor and arrow drawing, and removal on
     * close.
     */
    public SpriteManager manager;

    public boolean active;  // Whether this subtitle is currently being displayed
    public boolean dismissed;   // Whether manual input has dismissed the subtitle

    // Subtitle-specific parameters
    public short charsPerStep;  // How many characters to display at a time
    /**
     * Milliseconds of accumulated time per typing step; update drains elapsed in steps of this
     * size, so a long frame may type several steps at once.
     */
    public short tickInterval;    // On which tick letters are inserted
    /**
     * Also bounds glyphCount, which must stay at or below glyphs.length (64) or the glyph slots
     * overflow.
     */
    public short maxChars;    // Cap for the number of characters to display in a batch
    
    // Parameters describing the location of the subtitle
    public short left, top;
    public short width;
    public int anchorMode;
    public short anchorOffset;
    
    public short textWidth;
    public short textHeight;
    public short totalHeight; // Total height of the box including the border
    public SpriteImage buffer;  // Surface that stores the text layer
    public Painter bufferGraphics;
    public Border border;
    public TextRenderer font;
    
    /**
     * Choice texts, one per slot; addChoice writes choices[choiceCount], so a fifth choice runs past
     * the array.
     */
    public TextBuffer[] choices = new TextBuffer[4];
    public int lineOffset, poolIndex; // lineOffset is the vertical position of the first choice in the text layer
    public int selected;
    public short choiceCount;
    public short choiceIndex;
    public boolean textDone, choicesShown;

    TextBuffer text;  // Text to be written
    /**
     * charIndex of -1 means no text is loaded; typing runs while charIndex < charLimit.
     */
    public int charIndex, charLimit;

    public short lineStartX;    // The position of the first x offset for this row
    public short penX, penY;
    public short lineWidth; // Available space for the current line
    public boolean wrapPending;   // Whether a line feed is required before any additional characters can be printed

    public boolean atWordStart;
    public boolean waiting; // Whether the message is waiting for the player before showing the next page
    public boolean lineHasChars;    // Whether any traditional characters have been displayed on this line
    public int elapsed;  // Time accumulated toward the next character tick
    public int pauseTicks;
    /**
     * Glyphs typed since the last render; update stops typing while any are pending, so each batch
     * is drawn exactly once.
     */
    public Glyph[] glyphs = new Glyph[64];
    public int glyphCount;  // How many items are in this row pending rendering

    public int alignment;
    public boolean alignPending; // Whether alignment should be verified
    public short lineGlyphs;
    public boolean inWord;

    public boolean advanceRequested;
    public boolean skipRequested;   // Whether the skip key has been pressed
    public boolean finishRequested; // Whether the remaining text should be shown without delays
    AnimationPlayer icon;
    short iconId, iconFrame;
    boolean iconOnRight;
    public boolean cursorHidden;

    /**
     * Opening sequence: 0 closed, 1 just shown, 2 box transition, 3 icon transition, 4 fully open
     * and typing.
     */
    public byte state;
    public byte effect;
    public int effectTimer;

    public TextBubble(SpriteManager spriteManager)
    {
        TextStream stringTable = spriteManager.game.stringTable;
        
        this.manager = spriteManager;
        this.charsPerStep = 1;
        this.tickInterval = 25;
        this.maxChars = 64;
        
        this.text = new TextBuffer(2048, stringTable);
        for (int iter = 0; iter < choices.length; iter++)
        {
            choices[iter] = new TextBuffer(128, stringTable);
        }

        for (int iter = 0; iter < glyphs.length; iter++)
        {
            glyphs[iter] = new Glyph();
        }

        icon = new AnimationPlayer(manager.game.mainSpriteSheet, 0);
        iconId = -1;    // Negative one is considered to be a no-icon flag
        iconFrame = -1;
        iconOnRight = false;

        state = 0;
        effect = 0;
        effectTimer = 0;
    }

    /**
     * Opens the bubble for new text; the text itself is set afterwards through setText or
     * setTextResource, which clear the -1 markers set here.
     */
    public final void show(short x, short width, short lines, int mode, short offset, Border bubble, TextRenderer msgFont, short icon, short animation, boolean onRight, boolean preserveSize)
    {
        this.cursorHidden = false;
        this.dismissed = false;

        // Ensure that nothing is lurking in the buffer
        this.charIndex = -1;
        this.charLimit = -1;

        // Extract needed values
        this.left = x;
        this.width = width;
        this.anchorMode = mode;
        this.anchorOffset = offset;
        this.border = bubble;
        this.font = msgFont;
        this.iconId = icon;
        this.iconFrame = animation;
        this.iconOnRight = onRight;

        if (this.iconId != -1)
        {
            this.icon.setState(icon);
            this.icon.setAnimation(animation);
        }

        // Set initial text dimensions
        this.textWidth = (short)(width - bubble.left - bubble.right);
        this.lineWidth = textWidth;

        // With no line count, heights and position are left for layout() to compute from the text.
        if (lines > 0)
        {
            // Initialize the text display buffers - height does not depend on choices
            this.textHeight = (short)((this.font.font.lineHeight + this.font.font.lineSpacing) * lines);
            this.totalHeight = (short)(this.textHeight + bubble.top + bubble.bottom);
            this.computePosition();

            // preserveSize keeps the current text layer as is and skips clearing it.
            if (!preserveSize)
            {
                this.ensureBuffer();
            }
        }

        this.choiceCount = 0;
        this.choiceIndex = 0;
        this.selected = -1;
        
        this.state = 1;
        this.effect = 0;
        this.effectTimer = 0;
    }

    public final void moveChoice(int direction)
    {
        // Choice navigation only works once choices are drawn and before one is confirmed.
        if (this.choiceCount != 0 && choicesShown && this.selected == -1)
        {
            if (direction == 1) // Up
            {
                if (this.choiceIndex > 0)
                {
                    this.choiceIndex--;
                }
            }
            else if (direction == 2) // Down
            {
                if (this.choiceIndex < (choiceCount - 1))
                {
                    this.choiceIndex++;
                }
            }
        }
    }

    public final void handleKey(int key)
    {
        // Key 0 and key 12 both act as the action key below.
        if (key == 5)
        {
            skipRequested = true;
        }

        // While choices exist the action key only confirms a choice and never speeds up the text.
        if (choiceCount != 0)
        {
            // If choices have loaded, then use the action key to select from the list.  Otherwise, ignore it completely
            if (choicesShown && selected == -1)
            {
                if (key == 0 || key == 12)
                {
                    this.advanceRequested = true;
                }
            }
        }
        else
        {
            if (key == 0 || key == 12)
            {
                this.finishRequested = true;
                this.pauseTicks = 0;

                // A press while text is still typing only finishes it; a press on a full page or
                // finished text advances.
                if (this.waiting || (charIndex != -1 && charIndex >= charLimit))
                {
                    this.advanceRequested = true;
                }
            }
        }
    }

    /**
     * Moves the highlighted choice to the one under the pointer's y position.
     */
    public final void hoverChoice(int y)
    {
        // Only move the cursor if the mouse has moved over a choice's boundaries
        if (choiceCount != 0 && choicesShown && selected == -1)
        {
            int lineHeight = this.font.font.lineHeight + this.font.font.lineSpacing;
            int choicesOffset = this.top + this.border.top + this.lineOffset;
            int choiceHeight = this.choiceCount * lineHeight;

            // Perform y-checks first for speed
            if (y >= choicesOffset && y < choicesOffset + choiceHeight)
            {
                // Each choice occupies one line, e.g. y 30 px below the first choice with 12 px
                // lines selects choice 2.
                this.choiceIndex = (short)((y - choicesOffset) / lineHeight);
            }
        }
    }

    /**
     * Pointer press: acts like the action key without choices, otherwise confirms only when the
     * press lands on a choice.
     */
    public final void pressChoice(int y)
    {
        if (choiceCount == 0)
        {
            this.finishRequested = true;
            this.pauseTicks = 0;

            if (this.waiting || (charIndex != -1 && charIndex >= charLimit))
            {
                this.advanceRequested = true;
            }
        }
        else if (choicesShown && selected == -1)
        {
            int lineHeight = this.font.font.lineHeight + this.font.font.lineSpacing;
            int choicesOffset = this.top + this.border.top + this.lineOffset;
            int choiceHeight = this.choiceCount * lineHeight;

            // Perform y-checks first for speed
            if (y >= choicesOffset && y < choicesOffset + choiceHeight)
            {
                this.advanceRequested = true;
            }
        }
    }

    public final void dragChoice(int y)
    {
        // Only move the cursor if the mouse has moved over a choice's boundaries
        if (this.choiceCount != 0 && choicesShown && selected == -1)
        {
            int lineHeight = this.font.font.lineHeight + this.font.font.lineSpacing;
            int choicesOffset = this.top + this.border.top + this.lineOffset;
            int choiceHeight = this.choiceCount * lineHeight;

            // Perform y-checks first for speed
            if (y >= choicesOffset && y < choicesOffset + choiceHeight)
            {
                this.choiceIndex = (short)((y - choicesOffset) / lineHeight);
            }
        }
    }

    /**
     * Advances the opening transition and then types text according to elapsed time.
     */
    public final void update(int elapsed)
    {
        if (state == 1)
        {
            state++;
        }
        else if (state > 0 && state != 4)
        {
            // Each effect stage lasts until effectTimer passes 10; four stages finish one
            // transition state.
            if (effectTimer >= 10)
            {
                effect++;
                effectTimer = 0;
            }
            else
            {
                effectTimer += elapsed;
            }

            if (effect == 4)
            {
                effect = 0;
                
                // Without an icon the icon transition stage is skipped
                if (state == 2 && iconId == -1)
                {
                    state += 2;
                }
                else
                {
                    state++;
                }
            }
        }

        // Update any related objects
        if (icon != null)
        {
            icon.update(elapsed);
        }

        // Check if message logic is currently executing
        if (charIndex == -1)
        {
            // No text has been set, so there is nothing to type.
            return;
        }

        // Parse only so many characters at a time
        if (this.waiting)
        {
            // Resume checking for more text only after any manual input has been confirmed
            if (advanceRequested)
            {
                this.waiting = false;
                this.lineHasChars = false;
                this.advanceRequested = false;
                this.finishRequested = false;
                this.clearBuffer();

                this.lineStartX = 0;
                this.penX = 0;
                this.penY = 0;
            }

            return;
        }

        // Exit immediately if all text has been retrieved
        if (charIndex >= charLimit)
        {
            return;
        }

        // Render any stored characters first
        if (glyphCount != 0)
        {
            return;
        }

        this.elapsed += elapsed;

        // If a pause is pending, no additional logic should fire until it completes
        if (pauseTicks != 0)
        {
            // Time spent in a pause does not carry into typing; a pause shorter than this frame
            // ends here and drops the leftover time.
            this.elapsed -= elapsed;

            if (pauseTicks < elapsed)
            {
                pauseTicks = 0;
                this.elapsed = 0;
                return;
            }

            pauseTicks -= elapsed;
            return;
        }

        // Time to parse additional text
        if (this.elapsed >= this.tickInterval)
        {
            char code = '\0';
            glyphCount = 0;
            int pixelWidth, count;
            boolean isControl = false;

            while (this.elapsed >= this.tickInterval) // More appends can be made before the program has time to render
            {
                this.elapsed -= this.tickInterval;
                count = 0;

                while (count < charsPerStep && this.glyphCount < this.maxChars && this.charIndex < this.charLimit)
                {
                    if (charIndex != -1)
                    {
                        code = this.text.charAt(this.charIndex);
                        isControl = this.text.isControl(charIndex);
                    }

                    // The line break is applied on the next character so an empty line never moves
                    // the pen down.
                    if (this.wrapPending) // Reset the line to just above the y-offset for the character
                    {
                        this.wrapPending = false;

                        if (this.lineHasChars)
                        {
                            // Prepare for the next line
                            this.alignPending = true;
                            this.lineGlyphs = 0;
                            this.penY += this.font.font.lineHeight + this.font.font.lineSpacing;
                            this.atWordStart = false;
                            this.inWord = false;

                            // Account for cursor space as well
                            if (this.penY > this.textHeight - this.font.font.lineHeight - this.font.font.lineSpacing)
                            {
                                this.waiting = true;
                                return;
                            }
                        }
                    }
                    else
                    {
                        if (this.atWordStart)
                        {
                            atWordStart = false;
                            pixelWidth = this.font.measureWordWidth(this.text, this.charIndex);

                            // Checked once per word; a word too wide for the rest of the line
                            // wraps, unless it already starts the line.
                            if (this.penX + pixelWidth >= this.lineWidth && this.penX != this.lineStartX)
                            {
                                this.wrapPending = true;
                                continue;
                            }
                        }

                        if (this.alignPending)
                        {
                            this.alignPending = false;

                            if (alignment == 1) // Center
                            {
                                // Centre: pen starts half of the unused width in, e.g. 184 free
                                // and 100 measured gives lineStartX + 42.
                                pixelWidth = this.lineWidth - this.lineStartX;
                                int measured = this.font.measureFittingWidth(this.text, this.charIndex, pixelWidth);
                                this.penX = (short)(this.lineStartX + ((pixelWidth - measured) / 2));
                            }
                            else if (alignment == 2) // Right
                            {
                                pixelWidth = this.lineWidth - this.lineStartX;
                                int measured = this.font.measureFittingWidth(this.text, this.charIndex, pixelWidth);
                                this.penX = (short)(this.lineWidth - measured - 1);
                            }
                            else // Otherwise just position at the line start
                            {
                                this.penX = this.lineStartX;
                            }
                        }

                        // Spaces before the first word of a line are dropped.
                        if (code == ' ' && !inWord)
                        {
                            this.charIndex++;
                            continue;
                        }

                        this.inWord = true;

                        if (code == ' ')
                        {
                            this.atWordStart = true;
                        }

                        // Only characters flagged in the buffer count as control tags, so the same
                        // code as plain text prints normally.
                        if (isControl)
                        {
                            // Check for special tags
                            if (code == '\u00fe') // New line
                            {
                                // Skip this character but allow the line to move up as usual
                                this.charIndex++;

                                if (this.lineHasChars)
                                {
                                    this.wrapPending = true;
                                }

                                continue;
                            }
                            else if (code == '\u00fd') // New page
                            {
                                // Skip this character
                                this.charIndex++;

                                if (this.lineHasChars)
                                {
                                    this.waiting = true;
                                    this.lineGlyphs = 0;
                                }

                                return;
                            }
                            else if (code == '\u00fc') // Align left
                            {
                                this.alignment = 0;

                                if (lineGlyphs == 0)
                                {
                                    alignPending = true;
                                }

                                this.charIndex++;
                                continue;
                            }
                            else if (code == '\u00fb') // Align center
                            {
                                this.alignment = 1;

                                if (lineGlyphs == 0)
                                {
                                    alignPending = true;
                                }

                                this.charIndex++;
                                continue;
                            }
                            else if (code == '\u00fa') // Align right
                            {
                                this.alignment = 2;

                                if (lineGlyphs == 0)
                                {
                                    alignPending = true;
                                }

                                this.charIndex++;
                                continue;
                            }
                            else if (code == '\u00f9') // Pause
                            {
                                // Read the pause length from the char after the tag and skip both
                                this.pauseTicks = (short)this.text.charAt(charIndex + 1);
                                this.charIndex += 2;

                                // No pauses once the player asked to finish the text
                                if (finishRequested)
                                {
                                    this.pauseTicks = 0;
                                }

                                // The pause starts now, so no more text is typed this frame
                                return;
                            }
                        }

                        // Add character to the temporary buffer
                        TileEntry glyphData = this.font.font.glyphFor(code);

                        // Exclude spaces from line wrap
                        if (code != ' ' && this.penX - glyphData.offsetX + glyphData.width + this.font.font.charSpacing - glyphData.trimRight >= this.lineWidth)
                        {
                            this.wrapPending = true;
                            continue;
                        }

                        // Increase the number of displayed characters since the active line might wrap now
                        this.lineHasChars = true;
                        this.penX -= glyphData.offsetX;
                        this.glyphs[this.glyphCount].symbol = code;
                        this.glyphs[this.glyphCount].x = this.penX;
                        this.glyphs[this.glyphCount].y = this.penY;
                        this.glyphCount++;
                        this.lineGlyphs++;

                        // Move the pen past this character
                        this.penX += glyphData.width + this.font.font.charSpacing - glyphData.trimRight;

                        // After a finish request the per-step count never grows, so the rest of
                        // the text fills up to maxChars glyphs per step.
                        if (finishRequested)
                        {
                            count = 0;
                        }
                        else
                        {
                            count++;
                        }

                        // Move forward to the next character
                        this.charIndex++;
                    }
                }
            }
        }
    }

    /**
     * Draws the box, typed glyphs, choices, cursor, icon and continue arrow in layered order.
     */
    public final void render(Painter graphics)
    {
        int left = this.left;
        short top = this.top;
        short boxWidth = width;
        short height = totalHeight;
        Border border = this.border;

        // Render the box and apply any masking effects
        if (state >= 3)
        {
            graphics.setColor(0x0C113E);
            graphics.fillRect(left, top, boxWidth, height);

            graphics.setColor(0x0490FF);
            graphics.fillRect(left, top, boxWidth, border.top / 2);
            graphics.fillRect(left, top, border.left / 2, height);
            graphics.fillRect(left + boxWidth - border.right / 2, top, border.right / 2, height);
            graphics.fillRect(left, top + height - border.bottom / 2, boxWidth, border.bottom / 2);
        }
        else if (state == 2) // Apply a random screen-fade effect for the transition
        {
            drawEffect(graphics, left, top, boxWidth, height);
        }

        // Render any text that is pending display
        if (this.state == 4)
        {
            if (this.charIndex != -1 && this.bufferGraphics != null)
            {
                Glyph slot;

                // Render any glyphs that have been stored in the line buffer
                for (int iter = 0; iter < this.glyphCount; iter++)
                {
                    slot = this.glyphs[iter];
                    font.drawChar(this.bufferGraphics, slot.symbol, slot.x, slot.y, false);
                }
                // Glyphs are drawn once into the persistent text layer, then the batch is cleared
                // so update may type more.
                glyphCount = 0;

                if (charIndex >= charLimit && glyphCount == 0)
                {
                    this.textDone = true;
                }
            }

            // Implies that the text has finished drawing
            if (this.textDone && !this.choicesShown)
            {
                this.choicesShown = true; // Assuming buffers drawing has finished
                int choiceY = this.lineOffset;

                // Cascade the choices
                for (int index = 0; index < this.choiceCount; index++)
                {
                    font.drawText(this.bufferGraphics, this.choices[index], this.lineStartX + 16, choiceY);
                    choiceY += this.font.font.lineHeight + this.font.font.lineSpacing;
                }
            }
        }

        // Render set objects
        if (state >= 3)
        {
            // Render the buffer which contains the text and choices
            if (buffer != null)
                buffer.drawRegion(graphics, left + border.left, top + border.top, textWidth, textHeight, 0, 0);

            // Render the cursor next to the active choice
            // If there are no choices, then the default indicator will take over this job
            if (choiceCount != 0 && choicesShown && selected == -1)
            {
                int choiceSep = this.font.font.lineHeight + this.font.font.lineSpacing;
                int cursorX = this.left + border.left + lineStartX + 16 - 4;
                // Cursor sits a third of a line into the highlighted row, e.g. row 1 with 12 px
                // lines gives lineOffset + 16.
                int cursorY = top + border.top + lineOffset + this.choiceIndex * choiceSep + choiceSep / 3;

                manager.foreground.draw(graphics, cursorX, cursorY);
            }
        }

        // Render icon frame (if any)
        if (state == 4)
        {
            if (iconId != -1)
            {
                if (iconOnRight)
                    icon.draw(graphics, left + width - (border.textX + icon.getFrameWidth()), top + border.textY);
                else
                    icon.draw(graphics, left + border.textX, top + border.textY);
            }
        }
        else if (state == 3) // Use the transition effect while the icon appears
        {
            if (iconId != -1)
            {
                if (iconOnRight)
                    drawEffect(graphics, left + width - (border.textX + icon.getFrameWidth()),
                            top + border.textY - icon.getFrameHeight(),
                            icon.getFrameWidth(), icon.getFrameHeight());
                else
                    drawEffect(graphics, left + border.textX, top + border.textY - icon.getFrameHeight(),
                            icon.getFrameWidth(), icon.getFrameHeight());
            }
        }

        if (state == 4 && canShowArrow() && !cursorHidden)
        {
            manager.drawLayers(graphics, this.left + border.left + border.right + textWidth - 4, top + border.top + textHeight);
        }
    }

    /**
     * Renders the transition effect for the current effect stage
     */
    private void drawEffect(Painter graphics, int xPos, int yPos, int width, int height)
    {
        int color;
        int tempX = 0, tempY = 0, tempWidth = 0, tempHeight = 0;

        // Apply the fading effect
        switch (effect)
        {
            case 0:
            {
                graphics.setColor(0xFFFFFF);
                break;
            }

            case 1:
            {
                // Draw with fast random lines
                for (int index = yPos; index < yPos + height; index += 3)
                {
                    color = PykeGame.randomRange(0, 63);
                    // Blue channel is the grey level plus an offset, tinting each scanline blue.
                    graphics.setColor(color << 16 | color << 8 | color + 16);
                    graphics.drawLine(xPos, index, xPos + width, index);

                    color = PykeGame.randomRange(95, 127);
                    graphics.setColor(color << 16 | color << 8 | color + 96);
                    graphics.drawLine(xPos, index + 1, xPos + width, index + 1);

                    color = PykeGame.randomRange(63, 159);
                    graphics.setColor(color << 16 | color << 8 | color + 96);
                    graphics.drawLine(xPos, index + 2, xPos + width, index + 2);
                }

                break;
            }
                
            default:
            {
                graphics.setColor(0x000000);
                break;
            }
        }
        
        // Except the lines part
        if (effect != 1)
        {
            tempX = xPos;
            tempY = yPos;
            tempWidth = width;
            tempHeight = height;
            graphics.fillRect(tempX, tempY, tempWidth, tempHeight);
        }
        
        // Extra
        if (effect == 2)
        {
            // A line through the center
            graphics.setColor(0x241F8E);
            // Bar height is height/16 + 1 centred around the middle, e.g. 64 px gives a 5 px bar
            // starting at 30.
            graphics.fillRect(xPos, yPos + (height >> 1) - (height >> 5), width, (height >> 4) + 1);

            graphics.setColor(0xFFFFFF);
            graphics.drawLine(xPos, (yPos + (height >> 1) - 1), xPos + width, (yPos + (height >> 1) - 1));
        }
        else if (effect == 3)
        {
            // A narrow box in the center
            graphics.setColor(0xFFFFFF);
            tempX = xPos + (width >> 1);
            tempY = yPos + (height >> 1);
            // The centre box is a quarter as wide and seven eighths as tall as the area.
            tempHeight = height - (height >> 3);
            tempWidth = width >> 2;
            graphics.fillRect(tempX - (tempWidth >> 1), tempY - (tempHeight >> 1), tempWidth, tempHeight);
        }
    }

    /**
     * Sets the text to be displayed using a string of characters as text data.
     *
     * @param text The text to be displayed
     */
    public final void setText(String text)
    {
        // Update the buffer and reset any display parameters
        this.text.clear();
        this.text.append(text);

        this.reset();
    }

    /**
     * Sets the text to be displayed for this subtitle to the speech string at the provided index
     *
     * @param speech The index of the speech text to render
     */
    public final void setTextResource(int speech)
    {
        // Update the buffer and reset any display parameters
        text.clear();
        text.renderTo(speech);

        this.reset();
    }

    /**
     * Resets the subtitle parameters to begin rendering for new text
     */
    public final void reset()
    {
        // Update the buffer and reset any display parameters
        this.charIndex = 0;
        this.charLimit = text.length;
        this.clearBuffer();
        
        this.lineStartX = 0;
        this.penX = 0;
        this.penY = 0;
        this.wrapPending = false;
        this.atWordStart = true;
        
        this.waiting = false;
        this.lineHasChars = false;

        this.elapsed = 0;
        this.pauseTicks = 0;
        
        for (int index = 0; index < glyphs.length; index++)
        {
            this.glyphs[index].symbol = 0;
            this.glyphs[index].x = 0;
            this.glyphs[index].y = 0;
        }
        
        this.glyphCount = 0;
        
        this.alignment = 0;
        // alignPending makes the first glyph position the pen using the current alignment.
        this.alignPending = true;   // Start off with a left alignment
        this.lineGlyphs = 0;
        this.inWord = false;

        this.advanceRequested = false;
        this.skipRequested = false;
        this.finishRequested = false;
    }

    /**
     * Caller must keep choices to at most choices.length (4).
     */
    public final void addChoice(String choice)
    {
        TextBuffer selection = choices[choiceCount];
        selection.clear();
        selection.append(choice);

        choiceCount++;
    }

    /**
     * Resizes the box to fit the text plus one line per choice; call after text and choices are
     * set and before typing.
     */
    public final void layout()
    {
        this.choicesShown = false;
        this.textDone = false;
        
        // Measure the height of the text itself
        this.textHeight = (short)font.countLines(this.text, 0, textWidth);
        
        // The choices start right below the text and extend the text area
        lineOffset = this.textHeight;
        this.textHeight += (this.font.font.lineHeight + this.font.font.lineSpacing) * this.choiceCount;
        this.totalHeight = (short)(this.textHeight + this.border.top + this.border.bottom);
        this.computePosition();
        this.ensureBuffer();
    }

    /**
     * Checks whether the bubble is fully open
     *
     * @return Whether the bubble has finished its opening transition
     */
    public final boolean isDone()
    {
        if (state == 4)
        {
            return true;
        }

        return false;
    }

    public static boolean isReady()
    {
        return true;
    }

    /**
     * Closes the bubble and removes it from the sprite manager
     */
    public final void close()
    {
        icon.setState(0);
        this.manager.removeSprite(this);
        
        this.state = 0;
        this.effect = 0;
    }

    /**
     * Returns true once the player confirms; with choices it also records the selected index.
     */
    public final boolean isConfirmed()
    {
        if (choiceCount != 0)
        {
            if (choicesShown && advanceRequested)
            {
                selected = choiceIndex;
                return true;
            }

            return false;
        }

        if (charIndex >= charLimit && advanceRequested)
        {
            return true;
        }
        
        return false;
    }

    /**
     * Checks whether this message is still rendering choices
     *
     * @return Whether the bubble is still waiting on the user to select a choice
     */
    public final boolean isChoosing()
    {
        // No choices to worry about
        if (choiceCount == 0)
        {
            return false;
        }

        // The choices have not been displayed yet
        if (!choicesShown)
        {
            return true;
        }

        // The choices are displayed and the user has not yet submitted a choice
        if (selected == -1)
        {
            return true;
        }

        return false;
    }

    public final void hide()
    {
        dismissed = true;
    }

    /**
     * Anchor mode 2 keeps the box anchorOffset above the bottom, 1 anchorOffset below the top,
     * anything else centres it vertically.
     */
    private void computePosition()
    {
        if (anchorMode == 2) // Anchored to the bottom of the screen
        {
            top = (short)(this.manager.game.scaledHeight - anchorOffset - this.totalHeight);
        }
        else if (anchorMode == 1) // Anchored to the top of the screen
        {
            top = anchorOffset;
        }
        else
        {
            // Determine the center by default
            top = (short)(this.manager.game.scaledHeight - this.totalHeight >> 1);
        }
    }

    /**
     * Reuses the text layer while it is at least as large as needed; otherwise makes a new one.
     * Always ends with a cleared layer.
     */
    private void ensureBuffer()
    {
        // Discard the current text layer if it is too small or unusable
        if (this.buffer != null && (this.buffer.getWidth() < this.textWidth || this.buffer.getHeight() < this.textHeight || this.bufferGraphics == null))
        {
            if (this.bufferGraphics != null)
            {
                this.bufferGraphics = null;
            }

            this.buffer = null;
        }

        if (this.buffer == null) // Create a fresh text layer
        {
            this.buffer = new SpriteImage(this.textWidth, this.textHeight);

            if (this.buffer != null)
            {
                this.bufferGraphics = this.buffer.getGraphics();
            }
        }

        this.clearBuffer();
    }

    private void clearBuffer()
    {
        if (this.bufferGraphics != null)
        {
            this.bufferGraphics.setColor(0x0C113E);
            this.bufferGraphics.fillRect(0, 0, this.textWidth, this.textHeight);
        }
    }

    /**
     * Checks whether the continue arrow can be shown
     * 
     * @return Whether the visible text is complete and the player can advance
     */
    private boolean canShowArrow()
    {
        // The indicator cannot be displayed until all choices have been selected
        if (this.isChoosing())
        {
            return false;
        }

        if (dismissed)
        {
            return false;
        }

        // No text is available
        if (charIndex == -1)
        {
            return false;
        }

        // All of the visible subtitle text has been displayed and nothing is preventing display of additional text
        if (!waiting && charIndex < charLimit)
        {
            return false;
        }

        return true;
    }
}
