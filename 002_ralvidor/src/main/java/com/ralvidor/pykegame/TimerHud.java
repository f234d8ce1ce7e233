package com.ralvidor.pykegame;

import com.ralvidor.ui.Painter;

/**
 * Timer box that slides in from the top of the screen and shows m:ss:hh time left.
 */
public final class TimerHud
{
    public GameWorld world;
    public TextRenderer font;
    public int boxWidth;
    public int boxHeight;
    
    public int state;
    public int stateTimer;
    public int textY;
    public int bonusScore;
    public boolean warningShown;

    public TimerHud(GameWorld world)
    {
        this.world = world;
        this.font = world.textRenderer;

        TextBuffer time = world.game.scratchBuffer;
        time.clear();
        time.append("X:XX:XX");

        // Set now, as this will be consistent
        int width = font.measureWidth(time); 
        // Box is one and a half times the widest time string, measured once for a stable size.
        boxWidth = width + width / 2;
        boxHeight = font.font.lineHeight << 1;

        state = 0;
        stateTimer = 0;
        textY = 4; // Small margin
    }

    public final void update(int elapsed)
    {
        if (state == 2) // Shown: constantly update the timer display
        {
            // Once the warning has fired the timer display stops checking; the bonus just grows by
            // 50 per millisecond.
            if (warningShown) // Tick up the timer bonus
            {
                this.bonusScore += elapsed * 50;
                return;
            }

            // Play the sound once fewer than 15 seconds remain
            if (world.hasTimer)
            {
                // Time is in milliseconds
                int second = world.timerLeft / 1000;

                if (second < 15)
                {
                    warningShown = true;
                    world.playSound(3);
                }
            }
        }
        else if (stateTimer < elapsed)
        {
            stateTimer = 0;

            if (state == 1) // Sliding in
            {
                state = 2;
            }
            else if (state == 3) // Sliding out
            {
                state = 0;
            }
        }
        else
        {
            stateTimer -= elapsed;
        }
    }

    public final void render(Painter graphics)
    {
        boolean show = false;
        int y = 0;

        // Extract the timer text from main storage
        TextBuffer time = world.game.scratchBuffer;

        if (state == 2)
        {
            show = true;
            y = 0;
        }
        else if (state == 1)
        {
            show = true;
            // Sliding in: at 500 ms left the box sits a full height above the screen, at 0 it sits
            // at y 0.
            y = this.stateTimer * -this.boxHeight / 500;
        }
        else if (state == 3)
        {
            show = true;
            // Sliding out mirrors this, moving from y 0 up to a full box height above.
            y = (500 - this.stateTimer) * -this.boxHeight / 500;
        }
        
        int seconds = world.hasTimer ? world.timerLeft / 1000 : 0;

        // Draw the timer box
        if (show)
        {
            int x = (world.game.scaledWidth - boxWidth) >> 1;

            graphics.setColor(0x0C113E);
            graphics.fillRect(x, y, boxWidth, boxHeight);

            graphics.setColor(0x0691FF);
            graphics.fillRect(x, y, 2, boxHeight);
            graphics.fillRect(x + boxWidth - 2, y, 2, boxHeight);
            graphics.fillRect(x, y + boxHeight - 2, boxWidth, 2);

            // Extract time components
            int minutes = seconds / 60;
            int secondsPart = seconds % 60;
            // Hundredths of a second, e.g. 12345 ms gives 34.
            int ticks = (world.timerLeft / 10) % 100;

            // Blink the timer during the last 15 seconds
            boolean timeVisible = true;

            // Below 15 seconds the time is hidden for 30 hundredths of each second, making it
            // blink.
            if (seconds != 0 && seconds < 15)
            {
                if (ticks < 30)
                {
                    timeVisible = false;
                }
            }

            if (timeVisible)
            {
                // Print the time in m:ss:hh format
                time.clear();
                time.appendInt(minutes);
                time.appendChar(':');

                // Insert a leading zero in front of the second display
                if (secondsPart < 10)
                {
                    time.appendChar('0');
                }

                time.appendInt(secondsPart);
                time.appendChar(':');

                // Insert a leading zero in front of the tick display
                if (ticks < 10)
                {
                    time.appendChar('0');
                }

                time.appendInt(ticks);

                // Display this string
                int width = font.measureWidth(time);
                font.drawText(graphics, time, (world.game.scaledWidth - width) >> 1, y + textY);

                // Render the bonus text if available
                renderBonus(graphics);
            }
        }
    }

    private void renderBonus(Painter graphics)
    {
        if (world.hasTimer && bonusScore > 0)
        {
            TextBuffer bonus = world.game.scratchBuffer;

            bonus.clear();
            bonus.renderTo(25);

            // Scroll the text in from the right as the bonus grows
            int sx = world.game.scaledWidth - bonusScore * world.game.scaledWidth / 800 / 240;
            int sy = textY + font.font.lineHeight;
            font.drawText(graphics, bonus, sx, sy);
        }
    }

    /**
     * Only restarts the slide from hidden; the bonus and warning reset every call.
     */
    public final void slideIn()
    {
        if (state == 0)
        {
            state = 1;    // Indicate an animation in progress
            stateTimer = 500;
        }

        bonusScore = 0;
        warningShown = false;
    }

    public final void slideOut()
    {
        state = 3;
        stateTimer = 500;
    }

    public final void hideNow()
    {
        // Zero timer makes the next update hide the box at once.
        state = 3;
        stateTimer = 0;
    }

    public final void reset()
    {
        state = 0;
        stateTimer = 0;
    }
}
