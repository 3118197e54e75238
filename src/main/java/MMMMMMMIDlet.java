/*
 * Lifecycle entry point that keeps a single GameScreen in static fields and shows it on the device
 * display.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MMMMMMMIDlet extends MIDlet {

	private static MMMMMMMIDlet instance;

	private static GameScreen gameScreen;

	private static Display display;

	/**
	 * Selects between driving GameScreen directly and passing pause and resume to AppNavigator.
	 */
	public static boolean useGameScreen = true;

	protected void destroyApp(boolean unconditional) {
		display.setCurrent(null);
		display = null;
		notifyDestroyed();
		gameScreen = null;
	}

	protected void pauseApp() {
		notifyPaused();
		if (useGameScreen) {
			gameScreen.paused= true;
		} else {
			AppNavigator.pauseScreen();
		}
	}

	protected void startApp() {
		if (useGameScreen) {
			// A resume after pauseApp finds the screen still set and creates nothing new.
			if (gameScreen == null) {
				instance = this;
				if (display == null)
					display = Display.getDisplay(this);
				gameScreen = new GameScreen(instance, 0);
				display.setCurrent(gameScreen);
				gameScreen.startLoop();
			}
		} else {
			AppNavigator.resumeScreen();
		}
	}

	public final void restartGame() {
		// Does nothing until clearCanvas or destroyApp has nulled gameScreen; it differs from
		// startApp only by passing 1 to the constructor.
		if (gameScreen == null) {
			instance = this;
			if (display == null)
				display = Display.getDisplay(this);
			gameScreen = new GameScreen(instance, 1);
			display.setCurrent(gameScreen);
			gameScreen.startLoop();
		}
	}
	
	public static void clearCanvas(){
		gameScreen = null;
	}

}
