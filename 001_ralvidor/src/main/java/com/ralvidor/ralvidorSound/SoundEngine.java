/*
 * Plays audio resources through the MIDP media API with a single channel, one Player slot.
 * addTrack registers a track, picks a MIME type from its name and prefetches a player if the
 * channel is empty. play stops the current track, then either restarts the player that already
 * holds the new track or replaces the channel's player with a new one. A static state number gates
 * the calls: init moves it from 0 to 1, addTrack leaves it at 2, and play sets 4 until stopCurrent
 * returns it to 2. Playback also requires setEnabled(true).
 */
package com.ralvidor.ralvidorSound;

import com.ralvidor.maglet.Maglet;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundEngine
{

    /**
     * Per channel: the Player, the track index it holds (-1 for none) and how many times it was
     * started, which playTrack uses to choose the least-used channel to replace.
     */
    private static Player[] players;
    private static int[] channelTracks;
    private static int[] channelPlays;
    /**
     * Registered on each started player; it ignores every event.
     */
    private static PlayerListener listener = new PlayerListener() {

        public final void playerUpdate(Player player, String event, Object eventData)
        {
        }


    };
    private static int trackCount;
    private static String[] sourceNames;
    private static String[] mimeTypes;
    private static volatile int state;
    private static boolean enabled;
    private static int currentTrack = -1;

    private static InputStream openStream(String name)
    {
        return Maglet.openResource(name);
    }

    private static final void initChannels()
    {
        players = new Player[1];
        channelTracks = new int[1];
        channelPlays = new int[1];
        for(int channel = 0; channel < 1; channel++)
            channelTracks[channel] = -1;

    }

    /**
     * Reads the resource through first, printing any error, and then creates and prefetches a
     * player only for an empty channel. With one channel, only the first track added is preloaded
     * and later tracks get their player in playTrack; creation failures are caught and leave the
     * channel empty.
     */
    private static final void loadTrack(int trackIndex)
    {
        try
        {
            readBytes(sourceNames[trackIndex]);
        }
        catch(Throwable ex)
        {
            System.out.println((new StringBuffer()).append("Exceptiong in initPlayers: ").append(ex).toString());
        }
        try
        {
            for(int channel = 0; channel < 1; channel++)
                if(players[channel] == null)
                {
                    InputStream stream = openStream(sourceNames[trackIndex]);
                    players[channel] = Manager.createPlayer(stream, mimeTypes[trackIndex]);
                    players[channel].realize();
                    players[channel].prefetch();
                    channelTracks[channel] = trackIndex;
                    break;
                }

        }
        catch(Throwable ex) { }
    }

    /**
     * slot ends as the channel with the fewest starts, which is 0 with one channel. If a channel
     * already holds the track, its volume and loop count are set and it restarts; otherwise the
     * slot's player is closed and a new one is built for the track, with its start count reset to
     * 1.
     */
    private static final void playTrack(int trackIndex, int loops, int volume)
    {
        int slot = 0;
        for(int channel = 0; channel < 1; channel++)
        {
            if(channelPlays[channel] < channelPlays[slot])
                slot = channel;
            if(trackIndex == channelTracks[channel])
                try
                {
                    ((VolumeControl)players[channel].getControl("VolumeControl")).setLevel(volume);
                    players[channel].setLoopCount(loops);
                    players[slot].addPlayerListener(listener);
                    players[channel].start();
                    channelPlays[channel]++;
                    return;
                }
                catch(Throwable ex)
                {
                    System.out.println((new StringBuffer()).append("Exception in playing: ").append(ex).toString());
                }
        }

        try
        {
            readBytes(sourceNames[trackIndex]);
        }
        catch(Throwable ex)
        {
            System.out.println((new StringBuffer()).append("Exception in play(): ").append(ex).toString());
        }
        try
        {
            // Closing an empty slot throws and is caught, so a new player is still created.
            players[slot].deallocate();
            players[slot].close();
        }
        catch(Throwable ex)
        {
            System.out.println((new StringBuffer()).append("Exception in play (close): = ").append(ex).toString());
        }
        players[slot] = null;
        try
        {
            InputStream stream = openStream(sourceNames[trackIndex]);
            players[slot] = Manager.createPlayer(stream, mimeTypes[trackIndex]);
            players[slot].realize();
            players[slot].prefetch();
            ((VolumeControl)players[slot].getControl("VolumeControl")).setLevel(volume);
            players[slot].setLoopCount(loops);
            channelTracks[slot] = trackIndex;
            channelPlays[slot] = 1;
            players[slot].addPlayerListener(listener);
            players[slot].start();
        }
        catch(Throwable ex)
        {
            System.out.println((new StringBuffer()).append("Exception in play part 2: = ").append(ex).toString());
        }
    }

    /**
     * Stops the player without releasing it, so a later play of the same track reuses it.
     */
    private static final void stopTrack(int trackIndex)
    {
        for(int channel = 0; channel < 1; channel++)
            if(trackIndex == channelTracks[channel])
            {
                try
                {
                    players[channel].stop();
                }
                catch(Throwable ex)
                {
                    System.out.println((new StringBuffer()).append("Exception in stop(): ").append(ex).toString());
                }
                return;
            }

    }

    /**
     * Frees the track's entry for addTrack and, if a channel holds the track, closes that player
     * and clears the channel.
     */
    private static final void releaseTrack(int trackIndex)
    {
        try
        {
            sourceNames[trackIndex] = null;
            mimeTypes[trackIndex] = null;
        }
        catch(Throwable throwable) { }
        for(int channel = 0; channel < 1; channel++)
            if(trackIndex == channelTracks[channel])
            {
                try
                {
                    players[channel].deallocate();
                    players[channel].close();
                }
                catch(Throwable throwable1) { }
                players[channel] = null;
                channelTracks[channel] = -1;
                channelPlays[channel] = 0;
                return;
            }

    }

    /**
     * Runs only from state 0, so later calls leave the existing track table untouched.
     */
    public static final void init(int count)
    {
        if(state == 0)
        {
            trackCount = count;
            sourceNames = new String[count];
            mimeTypes = new String[count];
            initChannels();
            state = 1;
        }
    }

    /**
     * Refused while a track is playing. Fills the first empty track entry, and names without .mid
     * or .wav get no MIME type. When every entry is taken, index stays -1, loadTrack's array
     * accesses throw and are caught, and -1 is returned.
     */
    public static final int addTrack(String source)
    {
        if(state != 1 && state != 2)
            return -1;
        state = 1;
        int index = -1;
        for(int i = 0; i < trackCount; i++)
            if(sourceNames[i] == null)
            {
                sourceNames[i] = source;
                if(source.indexOf(".mid") != -1)
                    mimeTypes[i] = "audio/midi";
                else
                if(source.indexOf(".wav") != -1)
                    mimeTypes[i] = "audio/x-wav";
                index = i;
                break;
            }

        loadTrack(index);
        state = 2;
        return index;
    }

    /**
     * Stops whatever is playing first, even when sound is disabled.
     */
    public static final void play(int trackIndex, int loops, int volume)
    {
        stopCurrent();
        if(state == 2 && enabled)
        {
            currentTrack = trackIndex;
            playTrack(trackIndex, loops, volume);
            state = 4;
        }
    }

    public static final void stopCurrent()
    {
        if(state == 4 || state == 5)
        {
            stopTrack(currentTrack);
            state = 2;
        }
    }

    /**
     * Stops the track first if it is the current one, then releases it.
     */
    public static final void removeTrack(int trackIndex)
    {
        if(state != 0)
        {
            if(trackIndex == currentTrack)
                stopCurrent();
            releaseTrack(trackIndex);
        }
    }

    public static final void setEnabled(boolean value)
    {
        enabled = value;
    }

    public static final boolean isEnabled()
    {
        return enabled;
    }

    /**
     * Sizes the buffer from available() and reads once; an IO error returns null, and the stream
     * is closed in every case.
     */
    private static final byte[] readBytes(String name)
    {
        InputStream stream = null;
        try
        {
            stream = openStream(name);
            byte buf[] = new byte[stream.available()];
            stream.read(buf);
            return buf;
        }
        catch(IOException ex)
        {
            return null;
        }
        finally
        {
            if(stream != null)
                try { stream.close(); } catch(IOException ex) { }
        }
    }

}
