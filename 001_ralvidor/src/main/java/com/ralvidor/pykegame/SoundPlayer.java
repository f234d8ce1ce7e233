/*
 * Plays sounds through SoundManager and caches one loaded handle per sound index in 16 slots.
 * playLoop and playOnce make a sound the current track and remember its index and looping mode as
 * pending. playEffect plays a sound without making it current. Turning sound off stops the current
 * track, and turning it back on replays the pending sound in its last mode. pause and resume reuse
 * the current handle and looping flag.
 */
package com.ralvidor.pykegame;

import com.ralvidor.ralvidorSound.SoundManager;

public final class SoundPlayer {
	  /**
	   * Handle, not sound index, of the track started by playLoop or playOnce; -1 when none.
	   */
	  private int currentSound = -1;

	  /**
	   * Index last requested by playLoop or playOnce. It is kept even while sound is off, so
	   * setEnabled(true) can start it.
	   */
	  private int pendingSound = -1;

	  private boolean looping = false;

	  private int volume;

	private boolean enabled = true;

	  /**
	   * Loaded handle for each sound index, or -1 if not loaded yet.
	   */
	  private int[] soundHandles;

	  public SoundPlayer()
	  {
	    SoundManager.init(16);
	    enabled = SoundManager.isEnabled();
	    // The volume comes from PykeGame.savedVolume; a value of 0 is raised to 66 when sound is on.
	    volume = PykeGame.savedVolume;
	    if ((enabled) && (volume == 0)) {
	      volume = 66;
	    }
	    soundHandles = new int[16];
	    for (int i = 0; i < soundHandles.length; i++) {
	      soundHandles[i] = -1;
	    }
	  }

	  public final void stopSound() {
	    // The current sound is stopped even when no track is tracked. The current handle is then
	    // dropped from the cache, so its index is loaded again on next use.
	    SoundManager.stopCurrent();
	    if ((currentSound != -1) && (enabled)) {
	      SoundManager.stop2(currentSound);

	      for (int i = 0; i < soundHandles.length; i++) {
	        if (soundHandles[i] == currentSound) {
	          soundHandles[i] = -1;
	          break;
	        }
	      }
	      currentSound = -1;
	    }
	  }

	  public final void stopAll() {
	    stopSound();
	    // Clearing the pending index stops setEnabled(true) from restarting the track.
	    pendingSound = -1;
	  }

	  public final void pause() {
	    // currentSound is kept, so resume can replay it with the stored looping mode.
	    if ((currentSound != -1) && (enabled))
	      SoundManager.stopCurrent();
	  }

	  public final void resume() {
	    if ((currentSound != -1) && (enabled)) {
	      SoundManager.play2(currentSound, looping ? -1 : 1, volume);
	    }
	  }

	  /**
	   * Note that playLoop stores looping = true and plays with -1, while playOnce stores looping =
	   * false and plays with 1. replayPending depends on this pairing.
	   */
	  public final void playLoop(int soundIndex) {
	    // playLoop(-1) stops the track and clears the pending index.
	    stopSound();
	    pendingSound = soundIndex;
	    if (soundIndex == -1) {
	      return;
	    }
	    looping = true;

	    if (!enabled) {
	      return;
	    }
	    currentSound = loadSound(soundIndex);
	    SoundManager.play2(currentSound, -1, volume);
	  }

	  public final void playOnce(int soundIndex) {
	    if (soundIndex == -1) {
	      return;
	    }
	    pendingSound = soundIndex;
	    looping = false;

	    if (!enabled) {
	      return;
	    }
	    currentSound = loadSound(soundIndex);
	    SoundManager.play2(currentSound, 1, volume);
	  }

	  /**
	   * Effects leave currentSound and pendingSound unchanged, so they are never resumed or
	   * replayed.
	   */
	  public final void playEffect(int soundIndex) {
	    if (soundIndex == -1) {
	      return;
	    }

	    if (!enabled) {
	      return;
	    }
	    int h = loadSound(soundIndex);

	    if (h != -1)
	      SoundManager.play2(h, 1, volume);
	    else
	      System.out.println(new StringBuffer().append("Failed to load Sound ID: ").append(soundIndex).toString());
	  }

	  /**
	   * Loads on first use and caches the handle; loading stops the current track first. The sound
	   * index must be below the 16 slots.
	   */
	  private int loadSound(int soundIndex)
	  {
	    if (soundIndex < soundHandles.length) {
	      if (soundHandles[soundIndex] == -1) {
	        stopSound();
	        soundHandles[soundIndex] = SoundManager.load(Level.soundFiles[soundIndex]);
	      }
	      return soundHandles[soundIndex];
	    }
	    return soundHandles[soundIndex];
	  }

	  public final void setVolume(int volume)
	  {
	    this.volume = volume;
	    applyVolume();
	  }

	  public final int getVolume() {
	    return volume;
	  }

	  /**
	   * Only a track started by playLoop is restarted to apply the new volume.
	   */
	  private void applyVolume() {
	    if ((currentSound != -1) && (enabled)) {
	      if (!looping) return;
	      SoundManager.play2(currentSound, -1, volume);
	    }
	  }

	  private void replayPending()
	  {
	    if (pendingSound == -1) {
	      return;
	    }
	    if (looping)
	      playLoop(pendingSound);
	    else
	      playOnce(pendingSound);
	  }

	  public final void setEnabled(boolean enabled)
	  {
	    // Setting the same value again does nothing.
	    if (this.enabled == enabled) return;

	    if (!enabled) {
	      stopSound();
	    }
	    SoundManager.setEnabled(enabled);
	    this.enabled = enabled;

	    if (enabled)
	      replayPending();
	  }

	  public final boolean isEnabled()
	  {
	    return enabled;
	  }
	}
