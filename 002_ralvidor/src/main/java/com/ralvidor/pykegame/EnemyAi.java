/*
 * Runs one enemy sprite's behaviour, which dispatch chooses by state: 1 alternates waiting and
 * walking, 2 spawns sprites during one wave, 3 faces the selected sprite and may flee from it, and
 * 4 manages a group of four units. In every routine, command 0 resets and command 1 advances by
 * the elapsed time dt, and every path returns 0. The routines share phase, phaseTimer and
 * turnCooldown. Timers count down through decay, and when phaseTimer reaches 0 a routine moves to
 * its next phase with a new random duration. Turning goes through faceDirection, which rate-limits
 * it with turnCooldown.
 */
package com.ralvidor.pykegame;

public final class EnemyAi {

    /**
     * Selects the routine in dispatch. Values 1 to 4 pick a routine; 0, which the constructor
     * sets, or any other value makes every call return 0 with no effect.
     */
    public int state;

    /**
     * Time left before faceDirection may turn the sprite again. Each turn sets it to 700, and the
     * updates decay it by dt.
     */
    public int turnCooldown;

    /**
     * Countdown to the next phase change. Decay keeps it at 0 or above, and reaching 0 triggers
     * the switch in each routine.
     */
    public int phaseTimer;

    /**
     * Sub-state whose meaning depends on the routine: for the patroller 0 waits and 1 walks; for
     * the guard 0 waits, 3 has sent a unit out and 4 is finished; for the chaser 0 stands idle and
     * 2 walks.
     */
    public int phase;

    public int spawnTimer;

    /**
     * Used by the chaser only: while set, a player within the flee radius triggers the flee action
     * on each update.
     */
    boolean fleeing;

    /**
     * The guard's group of four, filled by its reset and read at indexes 0 to 3 in every later
     * step.
     */
    public Sprite[] units;

    public EnemyAi() {
        state = 0;
        units = new Sprite[4];
    }

    public final int dispatch(Sprite sprite, int command, int dt, int arg, Object other) {
        switch (state) {
        default:
        case 0:
            return 0;

        case 1:
            return updatePatroller(sprite, command, dt);

        case 2:
            return updateSpawner(sprite, command, dt);

        case 3:
            return updateChaser(sprite, command, dt);

        case 4:
            return updateGuard(sprite, command, dt);
        }
    }

    /**
     * Subtracts dt but stops at 0, so a timer never goes negative: decay(800, 500) is 300 and
     * decay(300, 500) is 0.
     */
    private static int decay(int value, int dt) {
        return value >= dt ? value - dt : 0;
    }

    private static int randomRange(int low, int high) {
        return PykeGame.randomRange(low, high);
    }

    /**
     * Command 0 clears the timers and phase, so the first update finds phaseTimer 0 in phase 0 and
     * starts a walk at once.
     */
    private int updatePatroller(Sprite sprite, int command, int dt) {
        switch (command) {
        case 0:
            turnCooldown = 0;
            phaseTimer = 0;
            phase = 0;
            break;

        case 1:
            if (!sprite.game.isOutOfDuel())
                return 0;
            if (sprite.isStunned())
                return 0;
            // Cooldowns decay only on frames that pass the duel and stun checks, so they pause
            // while either blocks the update.
            turnCooldown = decay(turnCooldown, dt);
            phaseTimer = decay(phaseTimer, dt);
            Sprite target = sprite.game.selected;
            // A selected sprite that cannot act or is stunned is treated as no target.
            if (target != null) {
                if (!target.canAct())
                    target = null;
                else if (target.isStunned())
                    target = null;
            }
            if (phase == 2) {
                if (sprite.probeAt(1, 1, true) != 2)
                    enterIdle(sprite);
                else
                    enterPatrol(sprite);
                return 0;
            }
            // On expiry the states alternate: a waiting sprite starts walking and a walking one
            // goes back to waiting, each with a fresh random duration.
            if (phaseTimer == 0)
                if (phase == 0)
                    enterPatrol(sprite);
                else if (phase == 1)
                    enterIdle(sprite);
                else if (phase == 2)
                    enterPatrol(sprite);
            if (phase == 0)
                return 0;
            if (phase == 1) {
                // While walking, any probe result other than 2 cuts the walk short and returns the
                // sprite to waiting.
                if (sprite.probeAt(1, 1, true) != 2)
                    enterIdle(sprite);
                return 0;
            }
            if (phase != 2)
                return 0;
            // In phase 2 the sprite keeps facing the selected target; without a target it goes
            // back to walking.
            if (target != null)
                lookAt(sprite, target.posX);
            else
                enterPatrol(sprite);
            break;
        }
        return 0;
    }

    /**
     * The wait is drawn between half and double spawnA * 1000, so spawnA 2 gives randomRange(1000,
     * 4000).
     */
    private void enterIdle(Sprite sprite) {
        phase = 0;
        int range = sprite.spawnA * 1000;
        phaseTimer = randomRange(range >> 1, range << 1);
        sprite.playAction((short) sprite.profile.idleAction);
    }

    /**
     * The walk length comes from spawnB in the same way as the wait. If spawnB is 0 the sprite
     * never walks and falls back to enterIdle. The turn toward homeX still obeys the turn
     * cooldown.
     */
    private void enterPatrol(Sprite sprite) {
        phase = 1;
        int range = sprite.spawnB * 1000;
        if (range == 0) {
            enterIdle(sprite);
            return;
        }
        phaseTimer = randomRange(range >> 1, range << 1);
        lookAt(sprite, sprite.homeX);
        sprite.playAction((short) sprite.profile.walkAction);
    }

    private void lookAt(Sprite sprite, int x) {
        faceDirection(sprite, x);
    }

    /**
     * Command 0 collects the group and starts the first wait. Command 1 then alternates between
     * sending one unit out and recalling the group until all four are defeated.
     */
    private int updateGuard(Sprite sprite, int command, int dt) {
        switch (command) {
        case 0:
            int count = 0;
            // Collects active sprites with profile id 23 from the first 49 slots. The later loops
            // read all four entries of units, so exactly four such sprites are expected.
            for (int i = 0; i < 49; i++) {
                Sprite unit = sprite.game.sprites[i];
                if (unit.active && unit.profile.id == 23)
                    units[count++] = unit;
            }

            restartGroup();
            break;

        case 1:
            // Phase 4 is final, so the startScript(2) call below runs only once.
            if (phase == 4)
                return 0;
            phaseTimer = decay(phaseTimer, dt);
            boolean defeated = true;
            for (int i = 0; i < 4; i++) {
                Sprite unit = units[i];
                // The group is defeated only when all four units play effects entry 7.
                if (unit.action != unit.profile.effects[7]) {
                    defeated = false;
                    break;
                }
            }

            if (defeated) {
                phase = 4;
                sprite.game.game.startScript((short) 2);
                return 0;
            }
            // Phase 0 waits 3000 to 6000 before sending a unit, and phase 3 waits 8000 to 15000
            // before recalling the group, so the two phases alternate.
            if (phaseTimer == 0)
                if (phase == 0)
                    sendOneUnit();
                else if (phase == 3)
                    restartGroup();
            break;
        }
        return 0;
    }

    private void restartGroup() {
        phase = 0;
        phaseTimer = randomRange(3000, 6000);
        for (int i = 0; i < 4; i++) {
            Sprite unit = units[i];
            // Units still in effects entry 1 or 2 are sent back to action 0, and other units
            // keep their action.
            if (unit.action == unit.profile.effects[1] || unit.action == unit.profile.effects[2])
                unit.playAction((short) 0);
        }

    }

    private void sendOneUnit() {
        phase = 3;
        phaseTimer = randomRange(8000, 15000);
        // The scan starts at a random unit and wraps, so only the first unit found in effects
        // entry 0 is sent out.
        int start = randomRange(0, 3);
        for (int i = 0; i < 4; i++) {
            // With start 2 the units are checked in the order 2, 3, 0, 1.
            int index = (start + i) % 4;
            Sprite unit = units[index];
            if (unit.action == unit.profile.effects[0]) {
                unit.playAction((short) 1);
                break;
            }
        }

    }

    /**
     * Acts only while the game's waveNumber equals this sprite's spawnA. spawnC is the remaining
     * spawn count: -1 never runs out, and 0 stops the timer from running down.
     */
    private int updateSpawner(Sprite sprite, int command, int dt) {
        switch (command) {
        case 0:
            spawnTimer = 0;
            break;

        case 1:
            if (sprite.game.waveNumber != sprite.spawnA)
                return 0;
            if (sprite.spawnC == -1 || sprite.spawnC > 0)
                if (spawnTimer <= dt)
                    spawnTimer = 0;
                else
                    spawnTimer -= dt;
            if (spawnTimer == 0) {
                // The timer restarts at 4000 even when the cap blocks a spawn, so the next try
                // comes 4000 later.
                spawnTimer = 4000;
                if (sprite.game.countTypeA() < 2) {
                    Sprite spawned = sprite.game.createSprite((short) 22, sprite.posX, sprite.posY, -1, null, -1, 3);
                    if (spawned != null) {
                        // The spawned sprite inherits spawnA, which ties it to the same wave.
                        spawned.spawnA = sprite.spawnA;
                        if (sprite.spawnC > 0)
                            sprite.spawnC--;
                        sprite.playAction((short) 2);
                    }
                }
            }
            break;
        }
        return 0;
    }

    /**
     * Command 0 resets the shared state and starts the sprite in the walking phase through
     * enterEvade.
     */
    private int updateChaser(Sprite sprite, int command, int dt) {
        switch (command) {
        case 0:
            turnCooldown = 0;
            phase = 0;
            phaseTimer = 0;
            fleeing = false;
            enterEvade(sprite);
            break;

        case 1:
            Sprite player = sprite.game.selected;
            if (player == null)
                return 0;
            // If the sprite enters its rest effect while not in phase 0, the routine forces phase
            // 0 with fleeing on and skips the rest of this frame.
            if (sprite.action == sprite.profile.effects[sprite.profile.restState] && phase != 0) {
                phase = 0;
                fleeing = true;
                return 0;
            }
            // Otherwise the routine runs only while the sprite shows its idle or walk effect, so
            // other actions also pause the timers.
            if (sprite.action != sprite.profile.effects[sprite.profile.idleAction]
                    && sprite.action != sprite.profile.effects[sprite.profile.walkAction])
                return 0;
            turnCooldown = decay(turnCooldown, dt);
            phaseTimer = decay(phaseTimer, dt);
            // Distance is Manhattan: a player at (1000, 500) and a sprite at (600, 800) give 400 +
            // 300 = 700, which is inside a radius of 768.
            int dx = Math.abs(player.posX - sprite.posX);
            int dy = Math.abs(player.posY - sprite.posY);
            int dist = dx + dy;
            // Flee radius grows with the map cell width; a width of 2 gives 2*3<<7 = 768.
            int radius = sprite.game.levelMap.getCellWidth() * 3 << 7;
            if (phaseTimer == 0)
                if (phase == 0)
                    enterEvade(sprite);
                else if (phase == 2)
                    enterReturn(sprite);
            // The sprite tries to face the player on every frame, but the turn cooldown limits how
            // often it actually turns.
            faceDirection(sprite, player.posX);
            if (fleeing && dist <= radius)
                sprite.playAction((short) sprite.profile.fleeAction);
            break;
        }
        return 0;
    }

    /**
     * Stands idle for 1000 to 3000 with fleeing on.
     */
    private void enterReturn(Sprite sprite) {
        phase = 0;
        phaseTimer = randomRange(1000, 3000);
        fleeing = true;
        sprite.playAction((short) sprite.profile.idleAction);
    }

    /**
     * Walks for 1000 to 3000, and sets fleeing when the roll from 1 to 100 is at most 50.
     */
    private void enterEvade(Sprite sprite) {
        phase = 2;
        phaseTimer = randomRange(1000, 3000);
        fleeing = randomRange(1, 100) <= 50;
        sprite.playAction((short) sprite.profile.walkAction);
    }

    /**
     * Sets facing 2 when x is greater than posX and facing 1 otherwise, including when they are
     * equal. The 700 lock then makes further calls do nothing until decay brings it back to 0.
     */
    private void faceDirection(Sprite sprite, int x) {
        if (turnCooldown == 0) {
            if (sprite.posX < x)
                sprite.setFacing(2);
            else
                sprite.setFacing(1);
            turnCooldown = 700;
        }
    }
}
