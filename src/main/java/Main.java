/*
 * MIDlet entry point. The constructor builds GameEngine, pauseApp releases the camera, destroyApp
 * saves record 0 and clears GameEngine.running, and startApp does nothing.
 */
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {

	public GameEngine engine;
	public static Main instance;

	public Main() {
		instance = this;
		engine = new GameEngine(this);
	}
	
	public final void startApp() {
	}
	
	public final void pauseApp() 
	{
		if (engine != null) 
			GameEngine.instance.releaseCamera();
	}
	
	public final void destroyApp(boolean unconditional) {
		GameEngine.saveRecord(0);
		GameEngine.running = false;
	}
}
