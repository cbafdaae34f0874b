import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. Its first start creates the canvas, shows it and starts the canvas thread, which
 * calls notifyDestroyed on instance when the game loop ends. A pause pauses the game as hiding
 * the canvas does.
 */
public final class Gamelet extends MIDlet {
    static Gamelet instance;
    private MainCanvas canvas;

    protected void startApp() {
        if (canvas != null)
            return;
        instance = this;
        canvas = new MainCanvas();
        Display.getDisplay(this).setCurrent(canvas);
        new Thread(canvas).start();
    }

    protected void pauseApp() {
        canvas.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
        MainCanvas.stop();
    }
}
