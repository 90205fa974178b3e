/*
 * Starts the game on its own thread as soon as the MIDlet is constructed, handing Game this
 * MIDlet; quit ends the application through notifyDestroyed, and the lifecycle callbacks do
 * nothing.
 */
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class FreeRunningMidlet extends MIDlet
{
    public Game gameLoop = new Game(this);

    public FreeRunningMidlet()
    {
        gameLoop.thread = new Thread(gameLoop);
        gameLoop.thread.start();
    }

    public final void startApp() throws MIDletStateChangeException
    {
    }

    public final void pauseApp()
    {
    }

    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException
    {
    }

    public final void quit()
    {
        try
        {
            notifyDestroyed();
        }
        catch (Exception e)
        {
        }
    }
}
