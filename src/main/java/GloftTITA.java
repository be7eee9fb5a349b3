import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftTITA extends MIDlet {

    private static Display display = null;

    static GloftTITA instance = null;

    static GameCanvas gameCanvas = null;

    /**
     * Keeps a static handle to the running MIDlet for code that has no reference passed to it.
     */
    public GloftTITA() {
        instance = this;
    }

    @Override
    public void startApp() {
        if (display == null) {
            display = Display.getDisplay(this);
        }
        // startApp runs again after every resume, so the canvas is built and started only once;
        // later calls just show it again and end the pause (the canvas may still be current, so
        // the display does not call showNotify itself).
        if (gameCanvas == null) {
            gameCanvas = new GameCanvas(this, display);
            gameCanvas.startGame();
            GameCanvas.onInit();
        } else {
            display.setCurrent(gameCanvas);
            gameCanvas.showNotify();
        }
    }

    @Override
    public void pauseApp() {
        gameCanvas.hideNotify();
    }

    @Override
    public void destroyApp(boolean unconditional) {
        // Saves only when a canvas exists and screenId is past 1.
        if (gameCanvas != null && GameCanvas.screenId > 1) {
            GameCanvas.saveRecord(true);
        }
        notifyDestroyed();
    }
}
