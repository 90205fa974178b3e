/*
 * Plays MIDI resources named after a numeric id on a background thread. play stops and closes the
 * current player, creates and realizes a new one for "<id>.mid", sets pending and notifies. The
 * run loop waits on this object's monitor until pending is set, then clears it and starts the
 * player. Media errors are swallowed throughout.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MidiPlayer extends Thread implements PlayerListener
{
    public Thread playThread;
    public Player player;
    public boolean pending;

    public MidiPlayer()
    {
        startThread();
    }

    public final void startThread()
    {
        playThread = new Thread(this);
        playThread.start();
    }

    public final void playerUpdate(Player player, String event, Object eventData) {}

    public final void loadTrack(int requestId)
    {
        try
        {
            player = Manager.createPlayer(getClass().getResourceAsStream(new StringBuffer(String.valueOf(requestId)).append(".mid").toString()), "audio/midi");
            player.realize();
        }
        catch (Exception pe) {}
    }

    public final void run()
    {
        while (true)
        {
            synchronized (this)
            {
                try
                {
                    while (!pending)
                    {
                        wait();
                    }
                }
                catch (Exception e) {}
            }
            try
            {
                synchronized (this)
                {
                    pending = false;
                    player.start();
                }
            }
            catch (Exception e) {}
        }
    }

    public final synchronized void play(int requestId, boolean loop)
    {
        try
        {
            stopPlayback();
            loadTrack(requestId);
            pending = true;
            if (loop)
            {
                // A loop count of -1 makes the MMAPI player loop without end; without loop, the
                // player keeps its default of playing once.
                player.setLoopCount(loop ? -1 : 1);
            }
            notify();
        }
        catch (Exception e) {}
    }

    public final void stopPlayback()
    {
        try
        {
            // Clearing pending first drops any start the run loop has not yet taken. Before any
            // track is loaded, player is null and the resulting exception is swallowed.
            pending = false;
            player.stop();
            player.close();
        }
        catch (Exception exception) {}
    }
}
