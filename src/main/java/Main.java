/*
 * Runs the game as a MIDlet: the constructor records the static instance, builds the GameCanvas on
 * the display, shows it and starts it. startApp and pauseApp switch input and background music on
 * and off, and the static exit methods end the MIDlet through instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.media.MediaException;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
    public static Main instance = null;
    public GameCanvas gameCanvas = null;
    public Display display;
    
    public Main() {
        instance = this;
        this.display = Display.getDisplay(this);
        // The canvas is built and shown before start runs, so its first frame paints on a current
        // display.
        this.gameCanvas = new GameCanvas(this, "audio/midi", this.display);
        this.display.setCurrent(this.gameCanvas);
        this.gameCanvas.start();
    }
    
    public final void startApp() {
        if (GameCanvas.musicOn) {
            try {
                GameCanvas.bgmPlayer.start();
            } catch (MediaException e) {}
        }
        GameCanvas.inputEnabled = true;
    }
    
    public final void pauseApp() {
        // With loadState 0 a pause changes nothing; otherwise input stops, loadState is set to 4,
        // and the music stops if it is enabled.
        if (GameCanvas.loadState != 0) {
            GameCanvas.inputEnabled = false;
            GameCanvas.loadState = 4;
            if (GameCanvas.musicOn) {
                try {
                    GameCanvas.bgmPlayer.stop();
                    return;
                } catch (MediaException e) {
                    return;
                }
            }
        }
    }
    
    public static void exitApp() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        // instance is cleared last because destroyApp reads it.
        instance = null;
    }
    
    public static void forceExit() {
        instance.notifyDestroyed();
        instance = null;
    }
    
    public final void destroyApp(boolean unconditional) {
        instance.notifyDestroyed();
    }
}
