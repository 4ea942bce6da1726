import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// Main MIDlet entry point; initializes the display and starts the game
public class Ma extends MIDlet {

	public Display display;
	public BoardCanvas canvas;

	public final void startApp() {
		if (this.canvas != null) {
			// resumed after pauseApp: the game goes on where it stood
			this.display.setCurrent(this.canvas);
			return;
		}
		this.display = Display.getDisplay(this);
		// canvas is assigned before the init calls, since objects such as Side read midlet.canvas
		// in their constructors.
		this.canvas = new BoardCanvas(this);
		this.display.setCurrent(this.canvas);
		this.canvas.loadImages();
		this.canvas.initDialogs();
		this.canvas.initMenuLayout();
		this.canvas.initGame();
		System.gc();
		this.canvas.mapShown = false;
		this.canvas.graphics.setClip(0, 0, this.canvas.width, this.canvas.height);
		this.canvas.startAction(50);
		this.canvas.frozen = false;
		// Intro, loading and logo images are released once setup is done, leaving them to the
		// garbage collector.
		this.canvas.imgIntro = null;
		this.canvas.imgLoad = null;
		this.canvas.imgLogo = null;
		this.canvas.repaint();
		this.canvas.serviceRepaints();
	}

	public final void pauseApp() {
	}

	public final void destroyApp(boolean unconditional) {
	}
}
