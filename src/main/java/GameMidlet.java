/*
 * Builds the full-screen GameCanvas during construction and shows it. exitGame stops the canvas,
 * clears the display and signals destruction, while the lifecycle callbacks do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
	static GameMidlet instance;
	private static Display display;
	public GameCanvas canvas;
	
	public GameMidlet()
	{
		instance = this;
		this.canvas = new GameCanvas( instance );
		this.canvas.setFullScreenMode( true );
		display = Display.getDisplay( instance );
		display.setCurrent( this.canvas );
	}
	
	public void destroyApp(boolean unconditional) {
	}

	public void pauseApp() {
	}

	public void startApp() {
	}
	
	public void exitGame() {
		canvas.stop();
		display.setCurrent( null );
		instance.destroyApp( true );
		instance.notifyDestroyed();
		instance = null;
		
		System.gc();
		System.gc();
	}

	/**
	 * Relies on the static display set by the constructor.
	 */
	public static void showScreen(Displayable scr) {
		display.setCurrent(scr);
	}
}
