import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

/**
 * Starts the game as MicroEmulator does, in its headless device, and plays it with keys as a
 * player does, a frame at a time.
 */
final class Play {
    static MainCanvas canvas;

    interface Condition {
        boolean holds() throws Exception;
    }

    static void start() throws Exception {
        if (canvas != null)
            return;
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "Gamelet"});
        until(() -> Gamelet.instance != null && Display.getDisplay(Gamelet.instance).getCurrent() != null);
        canvas = (MainCanvas) Display.getDisplay(Gamelet.instance).getCurrent();
    }

    // Answers the sound question with sound on and leaves the title for the main menu.
    static void toMenu() throws Exception {
        start();
        until(() -> state() == 7);
        press(-6);
        until(() -> state() == 0);
        press(-5);
        until(() -> state() == 2);
        Thread.sleep(300);
    }

    static int selected() throws Exception {
        return (Integer) field(game().startScreen, "selectedIndex");
    }

    // A press is seen by the frame after it and released two frames later.
    static void press(int key) throws Exception {
        canvas.keyPressed(key);
        until(() -> MainCanvas.idleFrames >= 2);
        canvas.keyReleased(key);
        until(() -> MainCanvas.idleFrames >= 4);
    }

    static void until(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("the game did not get there");
            Thread.sleep(20);
        }
    }

    static Object field(Object owner, String name) throws Exception {
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner instanceof Class ? null : owner);
    }

    static int state() throws Exception {
        return (Integer) field(StartScreen.class, "currentState");
    }

    static MainScreen game() throws Exception {
        return (MainScreen) field(StartScreen.class, "game");
    }
}
