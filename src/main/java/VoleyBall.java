/*
 * Builds one VolleyCanvas when the MIDlet is constructed, then on each startApp shows it on the
 * display and starts its thread; pause and destroy do nothing.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class VoleyBall extends MIDlet implements CommandListener {
	private Display display = Display.getDisplay(this);
	
	private VolleyCanvas canvas;
	
	private Command exitCommand;
	
	public VoleyBall() {
		canvas = new VolleyCanvas(this);
	}
	
	public final void startApp() {
		// The canvas is made current before its thread starts, so it is on screen first.
		display.setCurrent(canvas);
		// run() returns at once here: the loop runs only on the thread that startThread() made
		// current.
		canvas.startThread();
		canvas.run();
	}
	
	public final void pauseApp() {
	}
	
	public final void destroyApp(boolean unconditional) {
	}
	
	public final void commandAction(Command command, Displayable displayable) {
		if(command == exitCommand) {
			notifyDestroyed();
		}
	}
	
}
