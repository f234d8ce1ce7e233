package com.ralvidor.pykegame;

import com.ralvidor.ralvidorSound.SoundPlayer;

/**
 * Plays background music and sound effects through {@link SoundPlayer}.
 * Music tracks can play looping, or only once. Sound effects always play
 * only once.
 */
public final class SoundManager {

	/** player id of the currently playing sound */
	private int currentSoundId = -1;

	/** index of the last queued sound */
	private int queuedSoundIndex = -1;

	/** whether the current sound is looping whenever it is played */
	private boolean looping = false;

	/** whether sound playback is enabled */
	private boolean soundEnabled = true;

	/** volume of playback */
	private int volume;

	/** player ids of the loaded sounds, by sound index */
	private int[] soundIds;

	// Instance
	public SoundManager() {
		// Reset the Sound System
		SoundPlayer.init(16);
		// A non-zero volume is only raised to 66 when sound is enabled and the saved volume is 0.
		soundEnabled = SoundPlayer.isEnabled();
		volume = PykeGame.savedVolume;
		if (soundEnabled && volume == 0) {
			volume = 66;
		}

		// the stored volume is always replaced by full volume
		volume = 100;

		// One slot per sound index; -1 marks a sound that is not loaded, and loadSound fills a
		// slot on first use.
		soundIds = new int[16];
		for (int i = 0; i < soundIds.length; i++) {
			soundIds[i] = -1;
		}
	}

	/** stop the currently playing sound */
	public final void stopSound() {
		// Playback is halted even when nothing is tracked or sound is disabled; only the unload
		// and bookkeeping below depend on them.
		SoundPlayer.stopAll();
		if (currentSoundId == -1 || !soundEnabled) {
			return;
		}
		// The slot that held this player id is reset to -1, so the next loadSound for that index
		// loads it again.
		SoundPlayer.unload(currentSoundId);
		for (int i = 0; i < soundIds.length; i++) {
			if (soundIds[i] == currentSoundId) {
				soundIds[i] = -1;
				break;
			}
		}
		currentSoundId = -1;
	}

	/** pause the currently playing sound */
	public final void pause() {
		if (currentSoundId == -1 || !soundEnabled) {
			return;
		}
		SoundPlayer.stopAll();
	}

	/** resume the currently playing sound */
	public final void restart() {
		if (currentSoundId == -1 || !soundEnabled) {
			return;
		}
		// A sound started with playOnce plays once again; a looping one loops.
		SoundPlayer.play(currentSoundId, looping ? -1 : 1, volume);
	}

	/**
	 * plays the last queued sound again
	 */
	private void playQueued() {
		// Nothing has been queued yet, or the last call to playLooping passed -1.
		if (queuedSoundIndex == -1) {
			return;
		}
		if (looping) {
			playLooping(queuedSoundIndex);
		} else {
			playOnce(queuedSoundIndex);
		}
	}

	/**
	 * play a soundtrack that will immediately play and repeat forever
	 * 
	 * @param i_Index
	 *            The sound to play
	 */
	public final void playLooping(int i_Index) {
		// The queue is updated even when sound is disabled, so setEnabled(true) can start this
		// track later.
		stopSound();
		queuedSoundIndex = i_Index;
		// Passing -1 stops the music and clears the queue without touching the looping flag.
		if (i_Index == -1) {
			return;
		}
		looping = true;

		if (!soundEnabled) {
			return;
		}

		// loadSound may call stopSound again, which unloads the sound tracked as current.
		currentSoundId = loadSound(i_Index);
		SoundPlayer.play(currentSoundId, -1, volume);
	}

	/**
	 * play a sound once from the beginning
	 * 
	 * @param i_Index
	 *            The sound to play
	 */
	private void playOnce(int i_Index) {
		// Unlike playLooping, -1 leaves the current sound and queue untouched.
		if (i_Index == -1) {
			return;
		}
		queuedSoundIndex = i_Index;
		looping = false;

		if (!soundEnabled) {
			return;
		}

		currentSoundId = loadSound(i_Index);
		// A count of 1 plays the sound a single time.
		SoundPlayer.play(currentSoundId, 1, volume);
	}

	/**
	 * play a sound by normal indexing
	 * 
	 * @param i_Index
	 *            The sound to play
	 */
	public final void playSound(int i_Index) {
		if (i_Index == -1) {
			return;
		}

		if (!soundEnabled) {
			return;
		}

		// Effects are not tracked as current, so stopSound and pause do not unload them.
		int soundId = loadSound(i_Index);
		if (soundId != -1) {
			SoundPlayer.play(soundId, 1, volume);
		} else {
			System.out.println("Failed to load Sound ID: " + i_Index);
		}
	}

	/**
	 * loads a sound if it is not loaded yet and keeps its player id so it can
	 * be played again later.
	 * 
	 * @param i_Index
	 *            index of the sound to load
	 * @return the player id of the loaded sound
	 */
	private int loadSound(int i_Index) {
		// Indexes at or past soundIds.length are not loaded, and the read below throws for them.
		if (i_Index < soundIds.length && soundIds[i_Index] == -1) {
			// Loading a new sound first stops and unloads whichever sound is current.
			stopSound(); // need to stop the existing song!

			soundIds[i_Index] = SoundPlayer.load(Resources.soundPaths[i_Index]);
		}

		return soundIds[i_Index];
	}

	/**
	 * set the music player volume
	 * 
	 * @param i_Volume
	 *            value to set the volume to
	 */
	public final void setVolume(int i_Volume) {
		// The value is stored as given; callers pass 0 to 100.
		volume = i_Volume;

		// Only a looping track picks up the new volume at once; a one-shot sound keeps playing at
		// the old volume.
		updateLoop();
	}

	/**
	 * Returns the current volume
	 * 
	 * @return volume
	 */
	public final int getVolume() {
		return volume;
	}

	/** Restarts a looping sound at the current volume */
	private void updateLoop() {
		if (currentSoundId == -1 || !soundEnabled) {
			return;
		}

		if (!looping) {
			return;
		}
		SoundPlayer.play(currentSoundId, -1, volume);

	}

	/**
	 * enable sound playback and restart the last queued sound
	 * 
	 * @param i_Set
	 *            flag to set the sound enabled
	 */
	public final void setEnabled(boolean i_Set) {
		// no change
		if (soundEnabled == i_Set) {
			return;
		}

		// Stop before disabling the player, because stopSound skips its unload once soundEnabled
		// is false.
		if (!i_Set) {
			stopSound();
		}
		SoundPlayer.setEnabled(i_Set);
		soundEnabled = i_Set;
		if (i_Set) {
			// Restarts the queued track the same way it was last started, looping or once.
			playQueued();
		}
	}

	/** Returns whether sound playback is enabled */
	public final boolean isEnabled() {
		return soundEnabled;
	}

}
