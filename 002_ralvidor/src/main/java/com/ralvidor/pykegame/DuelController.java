/*
 * Drives a duel from engage to endBattle through numbered phases held in phase: 1 waits for the
 * camera, 2 for the hint circle, 3 for script 13, 4 is open fighting, 5 slides the charge gauge
 * in, 6 judges gauge presses, 7 and 8 stun the defender or the attacker, 9 follows a knockout, and
 * 0 means no duel. update advances timers and phases each frame, then ticks both fighters through
 * tickAttack and tickDefense. Their numbered move types chain wind-up to strike and resolve hits
 * in advanceAttack and advanceDefense. drawToken must run before drawBattle, because it records
 * the screen anchors the health bars use.
 */
package com.ralvidor.pykegame;

import com.ralvidor.slic.AnimationPlayer;
import com.ralvidor.ui.Painter;

// Runs a one-on-one duel between two sprites: the attacker's and defender's
// move cycles, their health, the charge gauge and the balance meter that
// decides who gets the upper hand.
public final class DuelController {

    // Attacker animation per attack type, for the left and the other anchor.
    public static final int[] frameIndexA = {
        0x0E, 0x13, 0x1A, 0x10, 0x12, 0x17, 0x0F, 0x11, 0x14, 0x18, 0x15, 0x19, 0x16, 0x0F, 0x11
    };
    public static final int[] frameIndexB = {
        0x17, 0x1C, 0x23, 0x19, 0x1B, 0x20, 0x18, 0x1A, 0x1D, 0x21, 0x1E, 0x22, 0x1F, 0x18, 0x1A
    };
    // Defender animation per defense type.
    public static final int[] frameOrder = {0x00, 0x04, 0x0A, 0x08, 0x09, 0x07, 0x02, 0x03, 0x01};
    // Text value shown for each hit zone.
    public static final int[] hitZoneTexts = {0x9B, 0x9C, 0x9D, 0x9E, 0x9F};
    // Gauge segment animations, plain and highlighted.
    public static final int[] barColorIdle = {0x01, 0x03, 0x05, 0x07, 0x09};
    public static final int[] barColorActive = {0x02, 0x04, 0x06, 0x08, 0x0A};

    public GameWorld game;
    public TextRenderer view;
    public AnimationPlayer animFrameA;
    public AnimationPlayer animFrameB;
    public AnimationPlayer animFrameC;
    public AnimationPlayer gaugeAnim;
    /**
     * Width of one gauge frame, measured in loadAnimations and used as the width of each of the 16
     * gauge segments.
     */
    public int animLength;
    public Sprite playerA;
    public int hpA;
    public AnimationPlayer spriteA;
    /**
     * Attacker animation table chosen in engage by which anchor attacks; indexed by attackType
     * 0..14.
     */
    public int[] frameIndices;
    /**
     * 0 ready, 1 hurt, 2 gauge pose, 3 and 6 wind-ups that become strikes 4 and 7, 5 and 8
     * blocked, and 9, 11 and 13 phase-7 wind-ups that become 10, 12 and 14.
     */
    public int attackType;
    public int attackTimer;
    public int anchorAX;
    public int anchorAY;
    public Sprite playerB;
    public int hpB;
    public AnimationPlayer spriteB;
    public int[] defenseFrames;
    /**
     * Same scheme as attackType: 0 ready, 1 hurt, 2 gauge pose, 3 and 6 wind-ups that become 4 and
     * 7, and 5 and 8 blocked.
     */
    public int defenseType;
    public int defenseTimer;
    public int anchorBX;
    public int anchorBY;
    public int phase;
    public int centerX;
    public int centerY;
    /**
     * Milliseconds until the defender picks its next move in phase 4; a block pushes it up to at
     * least 1200.
     */
    public int nextRollTimer;
    /**
     * Grows by 25 per ms in phase 6; every adjustBalance call clears it.
     */
    public int charge;
    public int chargeSnapshot;
    /**
     * Reaching 1000 stuns the defender (phase 7) and falling below -1000 stuns the attacker (phase
     * 8); entering phase 5 sets it back to 0.
     */
    public int balance;                     // -1000..1000
    private int drainRest;
    public int hitZone;
    /**
     * Milliseconds the hit label stays on screen; setHitZone sets it to 1000.
     */
    public int hitFlashTimer;
    /**
     * Milliseconds left in phase 7 or 8; in phase 8 each press takes 100 off.
     */
    public int stunTimer;
    /**
     * Milliseconds spent in phase 5; at 200 the gauge moves to phase 6, and drawBars uses it for
     * the slide.
     */
    public int phaseTimer;
    /**
     * Milliseconds spent in phase 9 before the loser is stunned.
     */
    public int cooldown;

    /**
     * All four players use the main sprite sheet and stay in state 0 until loadAnimations runs;
     * phase 0 means no duel.
     */
    public DuelController(GameWorld game) {
        this.game = game;
        view = game.textRenderer;
        animFrameA = new AnimationPlayer(game.game.mainSpriteSheet, 0);
        animFrameB = new AnimationPlayer(game.game.mainSpriteSheet, 0);
        animFrameC = new AnimationPlayer(game.game.mainSpriteSheet, 0);
        gaugeAnim = new AnimationPlayer(game.game.mainSpriteSheet, 0);
        phase = 0;
    }

    public final void resetAnimations() {
        animFrameA.setState(0);
        animFrameB.setState(0);
        animFrameC.setState(0);
        gaugeAnim.setState(0);
    }

    /**
     * The gauge player's animation 1 is measured for animLength, so this must run before the gauge
     * is drawn.
     */
    public final void loadAnimations() {
        animFrameA.setState(0x1E);
        animFrameB.setState(0x2D);
        animFrameC.setState(0x17);
        gaugeAnim.setState(0x15);
        gaugeAnim.setAnimation(1);
        animLength = gaugeAnim.getFrameWidth();
    }

    // Handles a press; 0, 1 and 2 are the accepted inputs.
    public final void onInput(int input) {
        // Phases 6, 7 and 8 use the press here, and phases 1 to 3 ignore it. Phases 0, 4, 5 and 9
        // fall through and may start an attack.
        switch (phase) {
            case 6:    // the charge gauge is judged on release
                if (input != 0 && input != 1 && input != 2) return;
                // Only snapshots from 19000 to 31000 score. Below that costs 25 and above it costs
                // 250. The value judged is chargeSnapshot, the charge last drawn, not the live
                // charge.
                if (chargeSnapshot < 19000 || chargeSnapshot > 31000) {
                    adjustBalance(chargeSnapshot < 25000 ? -25 : -250);
                    setHitZone(0);
                    return;
                }
                // Both scale linearly over the 12000-wide window. For example, 25000 gives tier 50
                // + 300*6000/12000 = 200 and q = 50, so zone 2; 31000 gives 350 and zone 4.
                int tier = 50 + 300 * (chargeSnapshot - 19000) / 12000;
                int q = 100 * (chargeSnapshot - 19000) / 12000;
                adjustBalance(tier);
                setHitZone(q < 20 ? 0 : q < 40 ? 1 : q < 60 ? 2 : q < 80 ? 3 : 4);
                return;
            case 7:
                // In phase 7, each press while the attacker is ready starts wind-up 9, 11 or 13 at
                // random.
                if ((input == 0 || input == 1 || input == 2) && attackType == 0) {
                    setAttack(9 + PykeGame.randomRange(0, 2) * 2);
                }
                return;
            case 8:    // each press shortens the stun
                if (input == 0 || input == 1 || input == 2) {
                    stunTimer -= 100;
                    if (stunTimer <= 0) setPhase(4);
                }
                return;
            case 1: case 2: case 3:
                return;
            default:
                break;
        }
        // Input 1 starts wind-up 6 and input 2 starts wind-up 3, but only when no attack is
        // running; input 0 does nothing here.
        if (input == 1) {
            if (attackType == 0) setAttack(6);
        } else if (input == 2) {
            if (attackType == 0) setAttack(3);
        }
    }

    // A touch at or above the middle of the attacker counts as input 1, below it as input 2.
    public final void onTouch(int y) {
        switch (phase) {
            // In phases 6 to 8 a touch counts as a press wherever it lands.
            case 6: case 7: case 8:
                onInput(0);
                return;
            default:
                break;
        }
        if (y <= game.toScreenY(playerA.posY) - (playerA.sprite.getFrameHeight() >> 1)) {
            onInput(1);
        } else {
            onInput(2);
        }
    }

    public final void update(int elapsed) {
        if (phase == 6) {
            charge += elapsed * 25;
            // Holding past a full gauge costs 250, and adjustBalance then restarts the charge at
            // 0.
            if (charge >= 50000) adjustBalance(-250);
            // Balance drains every frame in the gauge phase; 20/256 per ms scaled up by the
            // defender's spawnD, e.g. spawnD 64 gives a factor of 384/256. The fraction under 1 is
            // carried to the next frame in drainRest (1/65536 units).
            drainRest += 20 * elapsed * (256 + playerB.spawnD * 2);
            // For example, 16 ms with spawnD 64 gives 20*16*384 = 122880, so 1 point is taken and
            // 57344 is carried.
            balance -= drainRest >> 16;
            drainRest &= 0xFFFF;
        } else if (phase == 5) {
            phaseTimer += elapsed;
            // After 200 ms the gauge is in place and judging starts.
            if (phaseTimer >= 200) {
                phaseTimer = 0;
                setPhase(6);
            }
        } else if (phase == 9) {
            // After a knockout the beaten fighter is sent off.
            cooldown += elapsed;
            if (cooldown >= 1200) {
                cooldown = 0;
                // The loser is sent off with a stun; the next update sees it stunned and ends the
                // battle.
                if (hpB <= 0) playerB.startStun(40000);
                else if (hpA <= 0) playerA.startStun(10000);
            }
        } else if (phase == 7) {
            // Phase 7 only times out here; presses start attacks rather than shortening it.
            stunTimer -= elapsed;
            if (stunTimer <= 0) setPhase(4);
        } else if (phase == 1) {
            // Phases 1 to 3 each wait in turn for the camera, the hint circle and script 13, then
            // open fighting in phase 4.
            if (game.camera.isIdle()) setPhase(2);
        } else if (phase == 2) {
            if (!game.hintBox.isAnimating()) setPhase(3);
        } else if (phase == 3) {
            if (!game.game.script.hasScript()) setPhase(4);
        }

        if (playerA != null) {
            spriteA.update(elapsed);
            // A stunned fighter ends the duel, so both slots are cleared before the other fighter
            // is ticked.
            if (playerA.isStunned()) {
                endBattle();
            } else {
                tickAttack(elapsed);
            }
        }
        if (playerB != null) {
            spriteB.update(elapsed);
            if (playerB.isStunned()) {
                endBattle();
            } else {
                tickDefense(elapsed);
            }
        }
        if (hitFlashTimer > 0) {
            // Clamped so the timer stops at zero rather than going negative.
            if (hitFlashTimer < elapsed) {
                hitFlashTimer = 0;
            } else {
                hitFlashTimer -= elapsed;
            }
        }
    }

    /**
     * Called for each sprite while drawing; sprites outside the duel are ignored.
     */
    public final void drawToken(Painter painter, Sprite s) {
        if (s == playerA) {
            drawNearToken(painter);
        } else if (s == playerB) {
            drawFarToken(painter);
        }
    }

    /**
     * Draws the attacker and stores its screen position in anchorAX and anchorAY, which drawBattle
     * reads for the health bar and stun icon.
     */
    private void drawNearToken(Painter painter) {
        int sx = game.toScreenX(playerA.posX);
        int sy = game.toScreenY(playerA.posY);
        // The level padding moves the sprite down only when tile info exists.
        if (game.levelMap.tileInfo != null) {
            sy += game.levelMap.tileInfo.padding;
        }
        spriteA.draw(painter, sx, sy);
        anchorAX = sx;
        anchorAY = sy;
    }

    /**
     * Same as drawNearToken for the defender, storing anchorBX and anchorBY.
     */
    private void drawFarToken(Painter painter) {
        int sx = game.toScreenX(playerB.posX);
        int sy = game.toScreenY(playerB.posY);
        if (game.levelMap.tileInfo != null) {
            sy += game.levelMap.tileInfo.padding;
        }
        spriteB.draw(painter, sx, sy);
        anchorBX = sx;
        anchorBY = sy;
    }

    // Health bars beside both fighters, plus the stun icon in phases 7 and 8.
    public final void drawBattle(Painter painter) {
        int barW = game.levelMap.getTileWidth();
        int barH = game.levelMap.getTileHeight();
        // The bars sit one tile width left of the attacker and right of the defender, a quarter
        // tile wide and two tiles tall, and are full at 500 and 800 health.
        game.progressBar.drawProgressBar(painter, anchorAX - barW, anchorAY, barW >> 2, barH << 1, hpA, 500, 1);
        game.progressBar.drawProgressBar(painter, anchorBX + barW, anchorBY, barW >> 2, barH << 1, hpB, 800, 1);
        if (phase == 7) {
            game.stunIcon.draw(painter, anchorBX, anchorBY - (barH << 1));
        } else if (phase == 8) {
            game.stunIcon.draw(painter, anchorAX, anchorAY - (barH << 1));
        }
        // During either stun the background sprite is drawn at the duel centre.
        if (phase == 8 || phase == 7) {
            int sx = game.toScreenX(centerX);
            int sy = game.toScreenY(centerY + (barH << 8));
            game.game.spriteManager.background.draw(painter, sx, sy);
        }
    }

    // The hit label under the pair, and the charge gauge while it is shown.
    public final void drawHud(Painter painter) {
        if (hitFlashTimer > 0) {
            TextBuffer text = game.game.scratchBuffer;
            text.clear();
            text.renderTo(hitZoneTexts[hitZone]);
            int barH = game.levelMap.getTileHeight();
            int tw = view.measureWidth(text);
            // Centred on the pair by moving half the text width to the left.
            int sx = game.toScreenX(centerX) - tw / 2;
            int sy = game.toScreenY(centerY) + barH + gaugeAnim.getFrameHeight();
            int dy = game.toScreenY(centerY) + game.hintBox.radius;
            // The label is kept no higher than the hint circle radius below the pair.
            if (dy > sy) {
                sy = dy;
            }
            view.drawText(painter, text, sx, sy);
        }

        if (phase == 6 || phase == 5) {
            drawBars(painter);
            chargeSnapshot = charge;   // the value judged by the next press
        }
    }

    private void drawBars(Painter painter) {
        int h = game.levelMap.getTileHeight();
        // There are 16 segments, each animLength wide; the end caps use animations 0 and 11 at the
        // left and right edges.
        int w = 16 * animLength;
        int left = game.toScreenX(centerX) - (w >> 1);
        int cy;
        if (phase == 5) {  // the gauge slides into place
            // Moves from the bottom of the screen to the final row over the 200 ms of phase 5; for
            // example, phaseTimer 100 puts it halfway.
            cy = game.game.scaledHeight + phaseTimer * (game.toScreenY(centerY) + h - game.game.scaledHeight) / 200;
        } else {
            cy = game.toScreenY(centerY) + h;
        }
        // Index of the highlighted segment; for example, charge 25000 gives 25000*16/50000 = 8.
        int drawn = charge * 16 / 50000;
        int x = left;
        for (int i = 0; i < 16; i++) {
            int style = 0;
            // Segments 6 to 9 get styles 1 to 4. They span charges 18750 to 31249, around the
            // scoring window of 19000 to 31000.
            if (i >= 6 && i < 10) {
                style = i - 6 + 1;
            }
            drawBarSegment(painter, x, cy, style, i == drawn);
            x += animLength;
        }
        gaugeAnim.setAnimation(0);
        gaugeAnim.draw(painter, left, cy);
        gaugeAnim.setAnimation(11);
        gaugeAnim.draw(painter, left + w, cy);
        // balance meter: green part grows with the balance, red part is the rest
        int span = w * balance / 2000;
        fillRect(painter, left, cy + 3, (w >> 1) + span, 2, 0xFF00);
        fillRect(painter, left + (w >> 1) + span, cy + 3, w - (w >> 1) - span - 1, 2, 0xFF0000);
    }

    /**
     * number 0..4 selects the style, and hit picks the highlighted variant.
     */
    private void drawBarSegment(Painter painter, int cx, int cy, int number, boolean hit) {
        gaugeAnim.setAnimation(hit ? barColorActive[number] : barColorIdle[number]);
        gaugeAnim.draw(painter, cx, cy);
    }

    private static void fillRect(Painter painter, int x, int y, int w, int h, int rgb) {
        painter.setColor(rgb);
        painter.fillRect(x, y, w, h);
    }

    /**
     * A duel runs exactly while playerA is set.
     */
    public final boolean isEngaged() {
        return (playerA != null) ? true : false;
    }

    // Starts a duel when the attacker meets the defender on the same row and
    // both stand on solid ground; the two are placed either side of their midpoint.
    public final void engage(Sprite attacker, Sprite defender) {
        if (isEngaged()) {
            return;
        }
        if (defender.isStunned() || !defender.canAct()) {
            return;
        }
        // The right anchor, in action effects[14] and facing the same way as the defender, stuns
        // the defender for 5000 instead of duelling. This check comes before the row test, so it
        // applies even across rows.
        if (attacker == game.rightAnchor && attacker.action == attacker.profile.effects[14]
                && attacker.facing == defender.facing) {
            attacker.playAction((short) 15);
            game.addShake(1000);
            defender.startStun(5000);
            return;
        }
        if (defender.posY != attacker.posY) {
            return;
        }
        if (attacker.isStunned()) {
            return;
        }
        if (!attacker.canAct()) {
            return;
        }
        // fx is the midpoint, because subtraction binds tighter than the shift.
        int gap = game.levelMap.getCellWidth();
        int fx = attacker.posX + (defender.posX - attacker.posX >> 1);
        int dA = 0, dD = 0;
        // Both fighters must probe 2 directly below them, which the class comment calls solid
        // ground.
        if (attacker.probeAt(0, 1, true) != 2) {
            return;
        }
        if (defender.probeAt(0, 1, true) != 2) {
            return;
        }

        // Each side probes below the spot gap*128 from fx. With ground on both sides, or on
        // neither, the attacker moves left and the defender right by that much. Ground on only one
        // side shifts both toward it; for example, no ground on the attacker's side leaves the
        // attacker at fx and the defender at fx + 2*(gap << 7).
        if (attacker.probeTile(fx - (gap << 7), attacker.posY, 0, 1, true) != 2) {
            dD += gap << 7;
        } else {
            dA += -(gap << 7);
        }
        if (defender.probeTile(fx + (gap << 7), defender.posY, 0, 1, true) != 2) {
            dA += -(gap << 7);
        } else {
            dD += gap << 7;
        }
        if (attacker == game.leftAnchor) {
            spriteA = animFrameA;
            frameIndices = frameIndexA;
        } else {
            spriteA = animFrameB;
            frameIndices = frameIndexB;
        }
        attacker.moveTo(fx + dA, attacker.posY);
        attacker.speedY = 0;
        attacker.playAction((short) attacker.profile.duelAction);
        playerA = attacker;
        hpA = 500;
        spriteB = animFrameC;
        defenseFrames = frameOrder;
        defender.moveTo(fx + dD, defender.posY);
        defender.speedY = 0;
        defender.playAction((short) defender.profile.duelAction);
        playerB = defender;
        hpB = 800;
        // Recomputed after the moves so the centre is the new midpoint.
        centerX = attacker.posX + (defender.posX - attacker.posX >> 1);
        centerY = attacker.posY;
        setPhase(1);

        game.selectSprite(attacker);
        game.game.spriteManager.background.setAnimation(1);
        game.setSound(1, true);
    }

    // Ends the duel and returns both fighters to their reset action.
    public final void endBattle() {
        // Fighters already stunned keep their stun pose. With phase 0 nothing but the phase reset
        // runs.
        if (phase != 0) {
            if (playerA != null && playerA.profile != null && !playerA.isStunned()) {
                playerA.playAction((short) playerA.profile.idleAction);
            }
            if (playerB != null && playerB.profile != null && !playerB.isStunned()) {
                playerB.playAction((short) playerB.profile.idleAction);
            }
            playerA = null;
            playerB = null;
            game.game.spriteManager.background.setAnimation(0);
            int sx = game.toScreenX(centerX);
            int sy = game.toScreenY(centerY);
            // The hint circle closes on the duel centre as the duel ends.
            game.hintBox.setTarget(sx, sy, 1000, 0);
            game.game.soundPlayer.stopAll();
        }
        phase = 0;
    }

    public final boolean involves(Sprite sprite) {
        return (sprite == playerA || sprite == playerB);
    }

    /**
     * Entering 5 puts both fighters into pose 2 and zeroes the balance. Entering 3 starts script
     * 13, and 2 opens a hint circle with a radius of three tile widths. Phases 6 and 9 keep the
     * current moves, and every other phase resets both to 0. Phases 7 and 8 also set the stun
     * length.
     */
    private void setPhase(int value) {
        phase = value;
        if (value == 2) {
            int barW = game.levelMap.getTileWidth();
            int sx = game.toScreenX(centerX);
            int sy = game.toScreenY(centerY);
            game.hintBox.setTargetWithRadius(sx, sy, barW * 3, 1000, 0);
        } else if (value == 5) {
            setAttack(2);
            setDefense(2);
            balance = 0;
        } else if (value == 3) {
            game.game.script.startScript((short) 13);
        } else if (value != 6 && value != 9) {
            setAttack(0);
            setDefense(0);
        }
        if (value == 8) {
            stunTimer = 1500;
        } else if (value == 7) {
            stunTimer = 2500;
        }
    }

    /**
     * Crossing either limit switches phase. Either way the charge restarts from zero, so each
     * press is judged on a fresh fill.
     */
    private void adjustBalance(int change) {
        balance += change;
        if (balance >= 1000) {
            setPhase(7);
        } else if (balance < -1000) {
            setPhase(8);
        }
        chargeSnapshot = 0;
        charge = 0;
    }

    private void setHitZone(int zone) {
        hitZone = zone;
        hitFlashTimer = 1000;
    }

    /**
     * Sets the duration for each type. Strikes 4, 7, 10, 12 and 14 resolve their hit at once.
     * Blocked types 5 and 8 enter phase 5 one time in five; setPhase has then already played pose
     * 2, so the return skips playAttackFrame.
     */
    private void setAttack(int type) {
        attackType = type;
        if (type == 1) {
            attackTimer = 500;
        } else if (type == 3 || type == 6) {
            attackTimer = 800;
        } else if (type == 4 || type == 7) {
            attackTimer = 500;
            advanceAttack();
        } else if (type == 5 || type == 8) {
            if (PykeGame.randomRange(1, 100) <= 20) {
                setPhase(5);
                return;
            }
            attackTimer = 500;
        } else if (type == 9 || type == 11 || type == 13) {
            attackTimer = 400;
        } else if (type == 10 || type == 12 || type == 14) {
            attackTimer = 150;
            advanceAttack();
            game.addShake(400);
        }
        playAttackFrame();
    }

    private void playAttackFrame() {
        spriteA.setAnimation(frameIndices[attackType]);
    }

    // Resolves the attacker's hit: blocked by a matching defense, otherwise the defender loses health.
    private void advanceAttack() {
        // Strike 4, from wind-up 3, is blocked by defense 3 or 5, and strike 7 by 6 or 8. A block
        // spawns kind 0 or 1 near the defender and puts it in block pose.
        if (attackType == 4) {
            if (defenseType == 3 || defenseType == 5) {
                game.spawnNear(0, playerB);
                setDefense(5);
                return;
            }
        } else if (attackType == 7 && (defenseType == 6 || defenseType == 8)) {
            game.spawnNear(1, playerB);
            setDefense(8);
            return;
        }
        game.spawnNear(0, playerB);
        // With 800 health and 80 per hit, the tenth hit is the knockout.
        hpB -= 80;
        // On a knockout the defender holds the hurt pose; tickDefense leaves it there because hpB
        // is no longer positive.
        if (hpB <= 0) {
            setPhase(9);
            game.addShake(1000);
            setDefense(1);
            defenseTimer = 1200;
            attackTimer = 1200;
            return;
        }
        setDefense(1);
    }

    private void tickAttack(int elapsed) {
        int current = attackType;
        if (attackTimer < elapsed) {
            attackTimer = 0;
        } else {
            attackTimer -= elapsed;
        }
        // Wind-ups step to their strike. Strikes, hurt and blocked poses return to 0 unless the
        // attacker is knocked out.
        if (attackTimer == 0) {
            switch (current) {
                case 1: case 4: case 5: case 7: case 8:
                case 10: case 12: case 14:
                    if (hpA > 0) setAttack(0);
                    break;
                case 3: case 6: case 9: case 11: case 13:
                    setAttack(current + 1);
                    break;
                default:
                    break;
            }
        }
        // The sprite advances on every tick, whatever the move.
        GameWorld.advanceSprite(playerA, elapsed);
    }

    private void setDefense(int type) {
        defenseType = type;
        if (type == 1) {
            defenseTimer = 300;
        } else if (type == 3 || type == 6) {
            // The wind-up gets shorter as spawnD grows; for example, spawnD 64 gives 1200*192 >> 8
            // = 900 ms.
            defenseTimer = 1200 * (256 - playerB.spawnD) >> 8;
        } else if (type == 4 || type == 7) {
            defenseTimer = 400;
            advanceDefense();
            // advanceDefense runs first, so the shake follows the resolved hit, and it happens
            // only in phase 8.
            if (phase == 8) {
                game.addShake(400);
            }
        } else if (type == 5 || type == 8) {
            // A block delays the next random defense by at least 1200 ms.
            if (nextRollTimer < 1200) {
                nextRollTimer = 1200;
            }
            if (PykeGame.randomRange(1, 100) <= 20) {
                setPhase(5);
                return;
            }
            defenseTimer = 500;
        }
        playDefenseFrame();
    }

    private void playDefenseFrame() {
        spriteB.setAnimation(defenseFrames[defenseType]);
    }

    // Resolves the defender's hit: blocked by a matching attack, otherwise the attacker loses health.
    private void advanceDefense() {
        if (defenseType == 4) {
            if (attackType == 3 || attackType == 5) {
                game.spawnNear(0, playerA);
                setAttack(5);
                return;
            }
        } else if (defenseType == 7 && (attackType == 6 || attackType == 8)) {
            game.spawnNear(1, playerA);
            setAttack(8);
            return;
        }
        game.spawnNear(0, playerA);
        // With 500 health and 60 per hit, the ninth hit is the knockout.
        hpA -= 60;
        if (hpA <= 0) {
            setPhase(9);
            game.addShake(1000);
            setAttack(1);
            attackTimer = 1200;
            defenseTimer = 1200;
            return;
        }
        setAttack(1);
    }

    private void tickDefense(int elapsed) {
        int current = defenseType;
        if (defenseTimer < elapsed) {
            defenseTimer = 0;
        } else {
            defenseTimer -= elapsed;
        }
        if (defenseTimer == 0) {
            switch (current) {
                case 1: case 4: case 5: case 7: case 8:
                    if (hpB > 0) setDefense(0);
                    break;
                case 3: case 6:
                    setDefense(current + 1);
                    break;
                default:
                    break;
            }
        }
        if (phase == 4) {   // the defender picks a new move every 1.2 to 2 seconds
            if (nextRollTimer <= elapsed) {
                if (PykeGame.randomRange(0, 1) == 0) {
                    setDefense(3);
                } else {
                    setDefense(6);
                }
                nextRollTimer = PykeGame.randomRange(1200, 2000);
            } else {
                nextRollTimer -= elapsed;
            }
        } else if (phase == 8 && defenseType == 0) {
            setDefense(3 + PykeGame.randomRange(0, 1) * 3);
        }
        GameWorld.advanceSprite(playerB, elapsed);
    }
}
