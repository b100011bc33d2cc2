/*
 * MIDlet entry point that builds the MainCanvas and the SoundManager singleton, then hands start,
 * pause and destroy calls to the canvas.
 */
import javax.microedition.midlet.MIDlet;

public class PNMidlet extends MIDlet
{
	static PNMidlet instance;
	static MainCanvas game;
	
	public PNMidlet()
	{		
		instance = this;
		game = new MainCanvas();
		
		SoundManager.getInstance();
	}

	public final void startApp()
	{
		game.resume();
	}

	public final void pauseApp()
	{		 
		game.pause();
	}

	public final void destroyApp(boolean unconditional)
	{
		game.releaseMusic();
		
		notifyDestroyed();
	}
}
