/*
 * Plays MIDI or WAV clips on a background thread. load turns bytes into a Player in one of ten
 * slots. play stops the current clip, records the new slot in currentIndex and wakes the thread
 * started by the constructor, which realizes and starts that player. play and run meet on this
 * object's monitor, and the thread ends when it wakes with currentIndex below zero.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer implements Runnable
{
    public Player[] players;
    
    /**
     * Stays -1 until the first play; stop does nothing while it is -1.
     */
    public int currentIndex = -1;
    
    public SoundPlayer()
    {
        this.players = new Player[10];
        
        try
        {
            new Thread(this).start();
        }
        catch (Exception e)
        {
        }
        
        for (int i = 0; i < this.players.length; ++i)
        {
            this.players[i] = null;
        }
    }
    
    @Override
    public final void run()
    {
        try
        {
            synchronized (this)
            {
                while (true)
                {
                    // wait releases the monitor so play can enter and notify. A notify sent
                    // while this thread is not waiting is lost.
                    this.wait();
                    
                    // Waking with a negative index ends the thread.
                    if (this.currentIndex < 0)
                    {
                        break;
                    }
                    
                    Player player = this.players[this.currentIndex];
                    
                    try
                    {
                        // A failing clip is ignored, so the thread goes back to waiting for the
                        // next one.
                        player.realize();
                        player.start();
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        }
        catch (Exception e)
        {
        }
    }
    
    public final boolean load(byte[] soundData, int soundType, int index)
    {
        boolean success = true;
        
        try
        {
            ByteArrayInputStream inputStream = new ByteArrayInputStream(soundData);
            // Type 0 is MIDI and any other value is WAV.
            boolean midiFormat = soundType == 0;
            String format = midiFormat ? "audio/midi" : "audio/x-wav";
            this.players[index] = Manager.createPlayer(inputStream, format);
            inputStream.close();
        }
        catch (Exception e)
        {
            // Errors, including an index outside the ten slots, leave the slot as it was and
            // return false.
            success = false;
        }
        
        return success;
    }
    
    public final void stop()
    {
        if (this.currentIndex == -1)
        {
            return;
        }
        
        try
        {
            Player player = this.players[this.currentIndex];
            if (player != null)
            {
                player.stop();
                // deallocate releases the player's resources; run calls realize again before the
                // next start.
                player.deallocate();
            }
        }
        catch (Exception e)
        {
        }
    }
    
    public final void play(int trackIndex)
    {
        // Empty slots are ignored and do not stop the clip that is playing.
        if (this.players[trackIndex] == null)
        {
            return;
        }
        
        // This must run before currentIndex changes, because stop acts on the current
        // index.
        this.stop();
        this.currentIndex = trackIndex;
        
        synchronized (this)
        {
            this.notify();
        }
    }
}
