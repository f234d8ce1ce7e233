/*
 * Wraps SoundEngine playback, keeping one current track and a cache of engine handles per sound
 * id. playLoop and playOnce record the request, so that setEnabled can replay it after sound is
 * turned back on, while playEffect plays without changing the current or requested track.
 * loadSound adds a track only the first time an id is seen, and stops the current track before
 * adding one.
 */
package com.ralvidor.pykegame;

import com.ralvidor.ralvidorSound.SoundEngine;

public final class SoundPlayer {
    private int currentId = -1;
    private int requestId = -1;
    private boolean looping = false;
    private boolean enabled = true;
    private int volume;
    private int[] loadedIds;

    public SoundPlayer() {
        SoundEngine.init(16);
        this.enabled = SoundEngine.isEnabled();
        this.volume = PykeGame.savedVolume;
        if (this.enabled && (this.volume == 0)) {
            this.volume = 66;
        }
        this.volume = 100;
        // Each of the 16 slots starts at -1, meaning that id has no track added yet.
        this.loadedIds = new int[16];
        int i = 0;
        while (i < this.loadedIds.length) {
            this.loadedIds[i] = -1;
            ++i;
        }
    }

    /**
     * Removes the current track from the engine and clears its cache slot, so the next play of
     * that id adds it again.
     */
    public final void stopCurrent() {
        SoundEngine.stopCurrent();
        if ((this.currentId != -1) && (this.enabled)) {
            SoundEngine.removeTrack(this.currentId);
            int i = 0;
            while (i < this.loadedIds.length) {
                if (this.loadedIds[i] == this.currentId) {
                    this.loadedIds[i] = -1;
                    break;
                }
                ++i;
            }
            this.currentId = -1;
        }
    }

    public final void stopAll() {
        this.stopCurrent();
        this.requestId = -1;
    }

    /**
     * Keeps currentId, so resumeCurrent can play the same track again.
     */
    public final void pauseCurrent() {
        if ((this.currentId != -1) && (this.enabled)) {
            SoundEngine.stopCurrent();
        }
    }

    public final void resumeCurrent() {
        if ((this.currentId != -1) && (this.enabled)) {
            SoundEngine.play(this.currentId, this.looping ? -1 : 1, this.volume);
        }
    }

    private void replayRequest() {
        if (this.requestId != -1) {
            if (this.looping) {
                this.playLoop(this.requestId);
            } else {
                this.playOnce(this.requestId);
            }
        }
    }

    /**
     * Stops the current track first; -1 also clears the request. When sound is disabled, the
     * request and looping flag are still kept for setEnabled(true) to replay.
     */
    public final void playLoop(int soundId) {
        this.stopCurrent();
        this.requestId = soundId;
        if (soundId == -1) {
            return;
        }
        this.looping = true;
        if (!this.enabled) {
            return;
        }
        this.currentId = this.loadSound(soundId);
        SoundEngine.play(this.currentId, -1, this.volume);
    }

    /**
     * Unlike playLoop, this does not stop the current track itself, and -1 leaves the earlier
     * request in place.
     */
    public final void playOnce(int soundId) {
        if (soundId == -1) {
            return;
        }
        this.requestId = soundId;
        this.looping = false;
        if (!this.enabled) {
            return;
        }
        this.currentId = this.loadSound(soundId);
        SoundEngine.play(this.currentId, 1, this.volume);
    }

    public final void playEffect(int soundId) {
        if (soundId == -1) {
            return;
        }
        if (!this.enabled) {
            return;
        }
        int handle = this.loadSound(soundId);
        if (handle != -1) {
            SoundEngine.play(handle, 1, this.volume);
        } else {
            System.out.println(new StringBuffer().append("Failed to load Sound ID: ").append(soundId).toString());
        }
    }

    /**
     * An id already in the cache returns its handle without stopping anything.
     */
    private int loadSound(int soundId) {
        if ((soundId < this.loadedIds.length) && (this.loadedIds[soundId] == -1)) {
            this.stopCurrent();
            this.loadedIds[soundId] = SoundEngine.addTrack(AssetTable.musicPaths[soundId]);
        }
        return this.loadedIds[soundId];
    }

    public final void setVolume(int volume) {
        this.volume = volume;
        this.applyVolume();
    }

    public final int getVolume() {
        return this.volume;
    }

    /**
     * Only a looping current track is played again with the new volume; a one-shot keeps its old
     * volume.
     */
    private void applyVolume() {
        if ((this.currentId != -1) && (this.enabled)) {
            if (!this.looping) {
                return;
            }
            SoundEngine.play(this.currentId, -1, this.volume);
        }
    }

    /**
     * Stops the current track before the engine is disabled, and replays the last request only
     * after it is enabled again.
     */
    public final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            if (!enabled) {
                this.stopCurrent();
            }
            SoundEngine.setEnabled(enabled);
            this.enabled = enabled;
            if (enabled) {
                this.replayRequest();
            }
        }
    }

    public final boolean isEnabled() {
        return this.enabled;
    }
}
