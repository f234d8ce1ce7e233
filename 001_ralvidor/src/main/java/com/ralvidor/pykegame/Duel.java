/*
 * Runs a one-on-one fight between a leader and a follower piece. start() sets both pieces down on
 * either side of their midpoint and enters state 1; update() then waits for the camera (1), the
 * timeline (2) and the bonus layer (3) before reaching the fighting state 4, where keys from
 * handleKey and the follower's timed attacks drive action timers. A blocked strike can open the
 * swing-meter phase (5 and 6), whose presses push excitement toward +1000 or -1000 and open a stun
 * window (7 or 8) for one side. Zero health enters state 9, which stuns the loser and leads to
 * end(). paintBars uses the screen positions recorded by the latest paintActor calls.
 */
package com.ralvidor.pykegame;

import com.ralvidor.slic.ScriptPlayer;
import com.ralvidor.ui.Graphics2;

public final class Duel {
	public static final int[] LEFT_LEADER_FRAMES;
	public static final int[] RIGHT_LEADER_FRAMES;
	public static final int[] FOLLOWER_FRAMES;
	public static final int[] LEVEL_TEXT_IDS;
	public static final int[] METER_TILES;
	public static final int[] METER_TILES_LIT;

	static {
		// Frame tables are indexed by action number: the leader tables cover actions 0 to 14 and
		// the follower table covers actions 0 to 8.
		LEFT_LEADER_FRAMES = new int[]{14, 19, 26, 16, 18, 23, 15, 17, 20, 24, 21, 25, 22, 15, 17};
		RIGHT_LEADER_FRAMES = new int[]{
			23, 28, 35, 25, 27, 32, 24, 26, 29, 33, 30, 34, 31, 24, 26};
		FOLLOWER_FRAMES = new int[]{
			0, 4, 10, 8, 9, 7, 2, 3, 1};
		// Indexed by excitementLevel, which showLevel sets from 0 to 4.
		LEVEL_TEXT_IDS = new int[]{
			111, 112, 113, 114, 115};
		// Indexed by the meter tile type 0 to 4 from paintMeter; the lit table is used for the
		// tile under the current meter position.
		METER_TILES = new int[]{
			1, 3, 5, 7, 9};
		METER_TILES_LIT = new int[]{
			2, 4, 6, 8, 10};
	}

	public GameWorld game;
	/**
	 * Text measuring utility.
	 */
	public TextMeasurer font;
	/**
	 * Script player (Left Hero) activity list.
	 */
	public ScriptPlayer leftHeroScript;
	/**
	 * Script player (Right Hero) activity list.
	 */
	public ScriptPlayer rightHeroScript;
	/**
	 * Script player for the follower.
	 */
	public ScriptPlayer followerScript;
	/**
	 * Script player for the meter tiles.
	 */
	public ScriptPlayer meterScript;
	/**
	 * Width of a meter tile in pixels.
	 */
	public int tileWidth;
	/**
	 * Piece who's leading a duel.
	 */
	public Actor leader;
	/**
	 * Leader's health.
	 */
	public int leaderHealth;
	/**
	 * Script player used for the leader.
	 */
	public ScriptPlayer currentLeaderScript;
	/**
	 * Animation ids for the leader's actions.
	 */
	public int[] leaderFrames;
	/**
	 * Leader's current action.
	 */
	public int leaderAction;
	/**
	 * Time remaining in the leader's action.
	 */
	public int leaderTimer;
	/**
	 * Leader's screen position.
	 */
	public int leaderScreenX;
	/**
	 * Leader's screen position.
	 */
	public int leaderScreenY;
	/**
	 * Piece who's following in a duel.
	 */
	public Actor follower;
	/**
	 * Follower's health.
	 */
	public int followerHealth;
	/**
	 * Script player used for the follower.
	 */
	public ScriptPlayer currentFollowerScript;
	/**
	 * Animation ids for the follower's actions.
	 */
	public int[] followerFrames;
	/**
	 * Follower's current action.
	 */
	public int followerAction;
	/**
	 * Time remaining in the follower's action.
	 */
	public int followerTimer;
	/**
	 * Follower's screen position.
	 */
	public int followerScreenX;
	/**
	 * Follower's screen position.
	 */
	public int followerScreenY;
	/**
	 * Time before the follower attacks.
	 */
	public int mistakeTimer;
	/**
	 * Position of the swing meter.
	 */
	public int meterPosition;
	/**
	 * Meter position when last drawn.
	 */
	public int lastMeterPosition;
	/**
	 * Combat excitement meter.
	 */
	public int excitement;
	/**
	 * Leak below one excitement unit carried to the next frame (1/65536 units).
	 */
	private int leakRest;
	/**
	 * Combat excitement level name.
	 */
	public int excitementLevel;
	/**
	 * Time the excitement level name stays shown.
	 */
	public int levelNoticeTimer;
	/**
	 * Countdown for the stun windows: 2500 ms for state 7 and 1500 for state 8. On reaching zero
	 * the duel returns to state 4.
	 */
	public int stateTimer;
	/**
	 * Milliseconds spent in state 5; it also drives the meter's slide-in in paintMeter.
	 */
	public int introTimer;
	/**
	 * Time spent in the finishing state.
	 */
	public int endTimer;
	/**
	 * Duel state.
	 */
	public int state;
	/**
	 * Center of the duel in world units.
	 */
	public int centerX;
	/**
	 * Vertical position of the duel in world units.
	 */
	public int centerY;

	/**
	 * tileWidth stays 0 until loadScripts runs.
	 */
	public Duel(GameWorld game) {
		this.game = game;
		font = game.font;
		leftHeroScript = new ScriptPlayer(this.game.game.script, 0);
		rightHeroScript = new ScriptPlayer(this.game.game.script, 0);
		followerScript = new ScriptPlayer(this.game.game.script, 0);
		meterScript = new ScriptPlayer(this.game.game.script, 0);
		state = 0;
	}

	public final void resetScripts() {
		leftHeroScript.load(0);
		rightHeroScript.load(0);
		followerScript.load(0);
		meterScript.load(0);
	}

	public final void loadScripts() {
		leftHeroScript.load(28);
		rightHeroScript.load(41);
		followerScript.load(21);
		meterScript.load(19);
		meterScript.setAnimation(1);
		// The tile width is read from animation 1 and spaces the 16 meter tiles.
		tileWidth = meterScript.getWidth();
	}

	/**
	 * Handles key input for duels.
	 * Purpose: Interpret gameKind to make combat happen.
	 *
	 * @param gameKind Type of key press.
	 */
	public final void handleKey(int gameKind) {
		if (state == 6) {
			if (gameKind == 0 || gameKind == 1 || gameKind == 2) {
				// The press is judged on the meter value shown at the last paint. At 25000: kk =
				// 6000, excitement +50 + 150 = 200, ll = 50, so level 2. At 31000 the gain is +350
				// and the level is 4.
				if (lastMeterPosition >= 19000 && lastMeterPosition <= 31000) {
					int kk = lastMeterPosition - 19000;
					addExcitement(50 + kk * 300 / 12000);
					int ll = kk * 100 / 12000;
					int level = 0;
					if (ll < 20)
						level = 0;
					else if (ll < 40)
						level = 1;
					else if (ll < 60)
						level = 2;
					else if (ll < 80)
						level = 3;
					else
						level = 4;
					showLevel(level);
				}
				else if (lastMeterPosition < 25000) {
					addExcitement(-25);
					showLevel(0);
				}
				else {
					addExcitement(-250);
					showLevel(0);
				}
			}
		}
		else if (state == 7) {
			if (gameKind == 0 || gameKind == 1 || gameKind == 2) {
				if (leaderAction == 0) {
					// Starts a wind-up of 9 plus twice a random value. Each wind-up moves to the
					// next even strike when its 400 ms runs out.
					setLeaderAction(9 + PykeGame.randomInt(0, 2) * 2);
				}
			}
		}
		else if (state == 8) {
			if (gameKind == 0 || gameKind == 1 || gameKind == 2) {
				// update does not count stateTimer down in state 8, so only presses end it. From
				// 1500, the 15th press reaches 0.
				stateTimer -= 100;
				if (stateTimer <= 0)
					setState(4);
			}
		}
		else if (state == 1)
			;
		else if (state == 2)
			;
		else if (state == 3)
			;
		else if (gameKind == 1) {
			// In states 0, 4, 5 and 9, key 1 starts leader wind-up 6 and key 2 starts wind-up 3,
			// but only while the leader is idle.
			if (leaderAction == 0)
				setLeaderAction(6);
		}
		else if (gameKind == 2) {
			if (leaderAction == 0) {
				setLeaderAction(3);
			}
		}
	}

	public final void update(int elapsed) {
		if (state == 6) {
			// At 25 units per ms the meter crosses 50000 in 2000 ms. Overshoot counts as a late
			// miss, and addExcitement puts the meter back to 0.
			meterPosition += 25 * elapsed;
			if (meterPosition >= 50000)
				addExcitement(-250);
			// Excitement leaks away faster as follower skill rises; e.g. 16 ms at skill 0 drains
			// 1.25, and at skill 128 2.5; the fraction under 1 is carried in leakRest.
			leakRest += 20 * elapsed * (256 + follower.skill * 2);
			excitement -= leakRest >> 16;
			leakRest &= 0xFFFF;
		}
		else if (state == 5) {
			introTimer += elapsed;
			if (introTimer >= 200) {
				introTimer = 0;
				setState(6);
			}
		}
		else if (state == 9) {
			endTimer += elapsed;
			// After 1200 ms a stun starts on the loser, and the isStunned checks below then call
			// end().
			if (endTimer >= 1200) {
				endTimer = 0;
				if (followerHealth <= 0)
					follower.startStun(40000);
				else if (leaderHealth <= 0)
					leader.startStun(10000);
			}
		}
		else if (state == 7) {
			stateTimer -= elapsed;
			if (stateTimer <= 0)
				setState(4);
		}
		else if (state == 1) {
			// States 1 to 3 each wait on a condition outside the duel, then advance by one.
			if (game.camera.isSettled())
				setState(2);
		}
		else if (state == 2) {
			if (!game.timeline.isPlaying())
				setState(3);
		}
		else if (state == 3) {
			if (!game.game.bonusLayer.isShowing())
				setState(4);
		}
		// Both sides call end() when their piece is stunned; if the leader's call clears
		// follower, the follower block is skipped.
		if (leader != null) {
			// Script animation keeps playing even while the piece is stunned.
			currentLeaderScript.update(elapsed);
			if (leader.isStunned())
				end();
			else
				updateLeader(elapsed);
		}
		if (follower != null) {
			currentFollowerScript.update(elapsed);
			if (follower.isStunned())
				end();
			else
				updateFollower(elapsed);
		}
		if (levelNoticeTimer > 0) {
			// Clamped at zero instead of going negative.
			if (levelNoticeTimer < elapsed) {
				levelNoticeTimer = 0;
			}
			else {
				levelNoticeTimer -= elapsed;
			}
		}
	}

	public final void paintActor(Graphics2 g, Actor pie) {
		if (pie == leader)
			paintLeader(g);
		else if (pie == follower)
			paintFollower(g);
	}

	private void paintLeader(Graphics2 a) {
		int xx = game.toScreenX(leader.posX);
		int yy = game.toScreenY(leader.posY);
		if (game.mapView.layer != null)
			yy += game.mapView.layer.offsetY;
		// The recorded position is read by paintBars, so paintActor must run first in a frame.
		currentLeaderScript.draw(a, xx, yy);
		leaderScreenX = xx;
		leaderScreenY = yy;
	}

	private void paintFollower(Graphics2 a) {
		int xx = game.toScreenX(follower.posX);
		int yy = game.toScreenY(follower.posY);
		if (game.mapView.layer != null)
			yy += game.mapView.layer.offsetY;
		currentFollowerScript.draw(a, xx, yy);
		followerScreenX = xx;
		followerScreenY = yy;
	}

	public final void paintBars(Graphics2 g) {
		int ww = this.game.mapView.tileWidth();
		int hh = this.game.mapView.tileHeight();
		int xx = this.leaderScreenX;
		int yy = this.leaderScreenY;
		// Bars sit one tile left of the leader (scale 500) and one tile right of the follower
		// (scale 800). Each is a quarter tile wide and two tiles tall.
		this.game.overlay.drawBar(g, xx - ww, yy, ww >> 2, hh << 1, this.leaderHealth, 500, 1);
		xx = this.followerScreenX;
		yy = this.followerScreenY;
		this.game.overlay.drawBar(g, xx + ww, yy, ww >> 2, hh << 1, this.followerHealth, 800, 1);
		// The stun icon marks the side open to free hits: the follower in state 7, the leader in
		// state 8.
		if (state == 7)
			this.game.stunIcon.draw(g, followerScreenX, followerScreenY - (hh << 1));
		else if (state == 8)
			this.game.stunIcon.draw(g, leaderScreenX, leaderScreenY - (hh << 1));
		if (state == 8 || state == 7) {
			xx = game.toScreenX(centerX);
			yy = game.toScreenY(centerY + (hh << 8));
			this.game.game.board.marker.draw(g, xx, yy);
		}
	}

	public final void paintOverlay(Graphics2 g) {
		if (levelNoticeTimer > 0) {
			Label text = game.game.scratchBuffer;
			text.clear();
			text.appendResource(LEVEL_TEXT_IDS[excitementLevel]);
			int hh = game.mapView.tileHeight();
			int ww = font.measureText(text);
			int xx = game.toScreenX(centerX) - ww / 2;
			int yy = game.toScreenY(centerY) + hh + meterScript.getHeight();
			int oy = game.toScreenY(centerY) + game.timeline.height;
			// Takes the lower of the two positions, so the text stays at least timeline.height
			// below the centre.
			if (oy > yy)
				yy = oy;
			font.drawText(g, text, xx, yy);
		}
		if (state == 6 || state == 5) {
			paintMeter(g);
			// Records the shown value for handleKey to judge.
			lastMeterPosition = meterPosition;
		}
	}

	private void paintMeter(Graphics2 g) {
		int hh = game.mapView.tileHeight();
		int ww = 16 * tileWidth;
		int xx = game.toScreenX(centerX) - (ww >> 1);
		int yy = 0;
		if (state == 5) {
			// Slides from scaledHeight to the final row over 200 ms: at introTimer 0 yy is
			// scaledHeight, and at 200 it is toScreenY(centerY) + hh.
			yy = game.toScreenY(centerY) + hh - game.game.scaledHeight;
			yy = introTimer * yy / 200 + game.game.scaledHeight;
		}
		else
			yy = game.toScreenY(centerY) + hh;
		// The index of the lit tile; for example, 25000 * 16 / 50000 = 8. Tiles 6 to 9 (positions
		// 18750 to 31249) take types 1 to 4, roughly the scoring window.
		int level = meterPosition * 16 / 50000;
		for (int i = 0; i < 16; i++) {
			int type = 0;
			if (i >= 6 && i < 10)
				type = i - 6 + 1;
			paintMeterTile(g, xx, yy, type, i == level);
			xx += tileWidth;
		}
		// After the loop xx is one tile past the right end. End caps go at the left edge and just
		// past the right.
		meterScript.setAnimation(0);
		meterScript.draw(g, xx - 16 * tileWidth, yy);
		meterScript.setAnimation(11);
		meterScript.draw(g, xx, yy);
		// The green part is half the width plus ww * excitement / 2000, and red fills the rest.
		// With ww 128 and excitement 500, dd is 32, green is 96 and red is 31.
		int dd = ww * excitement / 2000;
		fillRect(g, xx - ww, yy + 3, (ww >> 1) + dd, 2, 65280);
		fillRect(g, xx - ww + (ww >> 1) + dd, yy + 3, ww - (ww >> 1) - dd - 1, 2, 16711680);
	}

	private void paintMeterTile(Graphics2 g, int x, int y, int type, boolean lit) {
		int tile = lit ? METER_TILES_LIT[type] : METER_TILES[type];
		meterScript.setAnimation(tile);
		meterScript.draw(g, x, y);
	}

	private static void fillRect(Graphics2 g, int x, int y, int w, int h, int color) {
		g.setColor(color);
		g.fillRect(x, y, w, h);
	}

	public final boolean isActive() {
		if (leader != null)
			return true;
		return false;
	}

	public final void start(Actor pie, Actor foe) {
		if (!isActive()) {
			// The foe is checked first so that a stunned foe also blocks the special
			// knock-down case below.
			if (foe.isStunned())
				return;
			if (!foe.canInteract())
				return;
			// A rightTarget piece in its profile state 14, facing the same way as the foe, knocks
			// the foe down instead. It changes to state 15, shakes the screen and stuns the foe,
			// and no duel starts.
			if (pie == game.rightTarget && pie.state == pie.profile.stateIds[14] && pie.facing == foe.facing) {
				pie.changeState((short) 15);
				game.addShake(1000);
				foe.startStun(5000);
				return;
			}
			if (pie.posY != foe.posY)
				return;
			if (pie.isStunned())
				return;
			if (!pie.canInteract())
				return;
			int ww = game.mapView.gridSize();
			int mm = pie.posX + (foe.posX - pie.posX >> 1);
			int aa = 0;
			int bb = 0;
			// Both pieces must have tile value 2 below them.
			if (pie.probeTile(0, 1, true) != 2)
				return;
			if (foe.probeTile(0, 1, true) != 2)
				return;
			// With h = ww << 7, each piece moves h away from the midpoint when the tile there is
			// 2. If one side fails, both offsets move toward the other side, so the gap stays 2h.
			// Example: pie side fails and foe side passes, so aa = 0 and bb = 2h.
			if (pie.probeOffset(mm - (ww << 7), pie.posY, 0, 1, true) != 2)
				bb += ww << 7;
			else
				aa += -(ww << 7);
			if (foe.probeOffset(mm + (ww << 7), foe.posY, 0, 1, true) != 2)
				aa += -(ww << 7);
			else
				bb += ww << 7;
			if (pie == game.leftTarget) {
				currentLeaderScript = leftHeroScript;
				leaderFrames = LEFT_LEADER_FRAMES;
			}
			else {
				currentLeaderScript = rightHeroScript;
				leaderFrames = RIGHT_LEADER_FRAMES;
			}
			pie.moveTo(mm + aa, pie.posY);
			pie.verticalSpeed = 0;
			pie.changeState((short) pie.profile.duelState);
			leader = pie;
			leaderHealth = 500;
			currentFollowerScript = followerScript;
			followerFrames = FOLLOWER_FRAMES;
			foe.moveTo(mm + bb, foe.posY);
			foe.verticalSpeed = 0;
			foe.changeState((short) foe.profile.duelState);
			follower = foe;
			followerHealth = 800;
			// Recomputed after moveTo, so the centre follows the shifted pair.
			centerX = pie.posX + (foe.posX - pie.posX >> 1);
			centerY = pie.posY;
			// Must come after the scripts and frame tables are set, because state 1 applies action
			// 0 frames to both pieces.
			setState(1);
			game.selectPiece(pie);
			game.game.board.marker.setAnimation(1);
			game.setSoundChannel(1, true);
		}
	}

	public final void end() {
		if (state != 0) {
			// Pieces already stunned keep their state; only pieces still standing go
			// back to idle.
			if (leader != null && leader.profile != null && !leader.isStunned())
				leader.changeState((short) leader.profile.idleState);
			if (follower != null && follower.profile != null && !follower.isStunned())
				follower.changeState((short) follower.profile.idleState);
			leader = null;
			follower = null;
			game.game.board.marker.setAnimation(0);
			int xx = game.toScreenX(centerX);
			int yy = game.toScreenY(centerY);
			game.timeline.spawn(xx, yy, 1000, 0);
			game.game.progress.refresh();
		}
		state = 0;
	}

	public final boolean isDueling(Actor pie) {
		if (pie == leader || pie == follower)
			return true;
		return false;
	}

	private void setState(int type) {
		state = type;
		// States 6 and 9 keep the current actions. States 1, 4, 7 and 8 reset both pieces to idle
		// action 0. State 5 sets action 2 and clears excitement.
		if (type == 2) {
			int ww = game.mapView.tileWidth();
			int xx = game.toScreenX(centerX);
			int yy = game.toScreenY(centerY);
			game.timeline.spawnBurst(xx, yy, ww * 3, 1000, 0);
		}
		else if (type == 5) {
			setLeaderAction(2);
			setFollowerAction(2);
			excitement = 0;
		}
		else if (type == 3)
			game.game.bonusLayer.show((short) 13);
		else if (type == 6 || type == 9)
			;
		else {
			setLeaderAction(0);
			setFollowerAction(0);
		}
		if (type == 8)
			stateTimer = 1500;
		else if (type == 7) {
			stateTimer = 2500;
		}
	}

	private void addExcitement(int amount) {
		// Every call also restarts the meter. Excitement is kept on entering state 7 or 8 and is
		// cleared only on entering state 5.
		excitement += amount;
		if (excitement >= 1000)
			setState(7);
		else if (excitement < -1000)
			setState(8);
		lastMeterPosition = 0;
		meterPosition = 0;
	}

	private void showLevel(int level) {
		excitementLevel = level;
		levelNoticeTimer = 1000;
	}

	private void setLeaderAction(int action) {
		leaderAction = action;
		// Actions 0 and 2 leave leaderTimer unchanged. Strikes 4, 7, 10, 12 and 14 land at once
		// through hitFollower.
		if (action == 1)
			leaderTimer = 500;
		else if (action == 3 || action == 6)
			leaderTimer = 800;
		else if (action == 4 || action == 7) {
			leaderTimer = 500;
			hitFollower();
		}
		else if (action == 5 || action == 8) {
			// A blocked follower strike opens the meter phase when randomInt(1, 100) gives 20 or
			// less. The return skips the timer and frame, because setState(5) already applied
			// action 2.
			if (PykeGame.randomInt(1, 100) <= 20) {
				setState(5);
				return;
			}
			leaderTimer = 500;
		}
		else if (action == 9 || action == 11 || action == 13)
			leaderTimer = 400;
		else if (action == 10 || action == 12 || action == 14) {
			leaderTimer = 150;
			hitFollower();
			game.addShake(400);
		}
		applyLeaderFrame();
	}

	private void applyLeaderFrame() {
		currentLeaderScript.setAnimation(leaderFrames[leaderAction]);
	}

	/**
	 * Lands the leader's strike unless the follower is blocking it.
	 */
	private void hitFollower() {
		// Strike 4 is blocked by follower action 3 or 5, and strike 7 by 6 or 8. Strikes 10, 12
		// and 14 are never blocked.
		if (leaderAction == 4) {
			if (followerAction == 3 || followerAction == 5) {
				setFollowerAction(5);
				return;
			}
		}
		else if (leaderAction == 7) {
			if (followerAction == 6 || followerAction == 8) {
				setFollowerAction(8);
				return;
			}
		}
		// From 800 health, 10 hits end the duel.
		followerHealth -= 80;
		if (followerHealth <= 0) {
			setState(9);
			game.addShake(1000);
			setFollowerAction(1);
			// Set after setFollowerAction so 1200 overrides its 300. The caller sets leaderTimer
			// before calling here, so 1200 remains.
			followerTimer = 1200;
			leaderTimer = 1200;
		}
		else
			setFollowerAction(1);
	}

	private void updateLeader(int elapsed) {
		int action = leaderAction;
		if (leaderTimer < elapsed)
			leaderTimer = 0;
		else
			leaderTimer -= elapsed;
		// Wind-ups advance to their strike (action + 1). Finished actions return to idle only
		// while health is above zero, so a beaten leader stays in action 1.
		if (leaderTimer == 0)
			switch (action) {
				default:
					break;
				case 3:
				case 6:
				case 9:
				case 11:
				case 13:
					setLeaderAction(action + 1);
					break;
				case 1:
				case 4:
				case 5:
				case 7:
				case 8:
				case 10:
				case 12:
				case 14:
					if (leaderHealth > 0)
						setLeaderAction(0);
					break;
			}
		GameWorld.advancePiece(leader, elapsed);
	}

	private void setFollowerAction(int activity) {
		followerAction = activity;
		if (activity == 1)
			followerTimer = 300;
		else if (activity == 3 || activity == 6)
			followerTimer = 1200 * (256 - follower.skill) >> 8;
		else if (activity == 4 || activity == 7) {
			followerTimer = 400;
			hitLeader();
			if (state == 8)
				game.addShake(400);
		}
		else if (activity == 5 || activity == 8) {
			// A block postpones the next random attack by at least 1200 ms.
			if (mistakeTimer < 1200)
				mistakeTimer = 1200;
			if (PykeGame.randomInt(1, 100) <= 20) {
				setState(5);
				return;
			}
			followerTimer = 500;
		}
		applyFollowerFrame();
	}

	private void applyFollowerFrame() {
		currentFollowerScript.setAnimation(followerFrames[followerAction]);
	}

	/**
	 * Lands the follower's strike unless the leader is blocking it.
	 */
	private void hitLeader() {
		if (followerAction == 4) {
			if (leaderAction == 3 || leaderAction == 5) {
				setLeaderAction(5);
				return;
			}
		}
		else if (followerAction == 7)
			if (leaderAction == 6 || leaderAction == 8) {
				setLeaderAction(8);
				return;
			}
		// From 500 health, the ninth hit (540 total) ends the duel.
		leaderHealth -= 60;
		if (leaderHealth <= 0) {
			setState(9);
			game.addShake(1000);
			setLeaderAction(1);
			leaderTimer = 1200;
			followerTimer = 1200;
		}
		else
			setLeaderAction(1);
	}

	private void updateFollower(int elapsed) {
		int activity = followerAction;
		if (followerTimer < elapsed)
			followerTimer = 0;
		else
			followerTimer -= elapsed;
		if (followerTimer == 0)
			switch (activity) {
				default:
					break;
				case 3:
				case 6:
					setFollowerAction(activity + 1);
					break;
				case 1:
				case 4:
				case 5:
				case 7:
				case 8:
					if (followerHealth > 0)
						setFollowerAction(0);
					break;
			}
		// In state 4 the follower starts wind-up 3 or 6 whenever mistakeTimer runs out, then
		// re-arms it with randomInt(1200, 2000).
		if (state == 4) {
			if (mistakeTimer <= elapsed) {
				if (PykeGame.randomInt(0, 1) == 0)
					setFollowerAction(3);
				else
					setFollowerAction(6);
				mistakeTimer = PykeGame.randomInt(1200, 2000);
			}
			else
				mistakeTimer -= elapsed;
		}
		else if (state == 8) {
			// In state 8 the follower attacks again as soon as it is idle.
			if (followerAction == 0)
				setFollowerAction(3 + PykeGame.randomInt(0, 1) * 3);
		}
		GameWorld.advancePiece(follower, elapsed);
	}
}
