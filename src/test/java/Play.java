import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

/**
 * Starts the game as MicroEmulator does, in its headless device, and plays it with keys: each
 * press lasts over a frame of the canvas thread, so the game sees it as a player's press.
 */
final class Play {
    static MainCanvas canvas;

    interface Condition {
        boolean holds() throws Exception;
    }

    static void start() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "Gamelet"});
        until(() -> Gamelet.instance != null && Display.getDisplay(Gamelet.instance).getCurrent() != null);
        canvas = (MainCanvas) Display.getDisplay(Gamelet.instance).getCurrent();
    }

    static void press(int key) throws Exception {
        canvas.keyPressed(key);
        Thread.sleep(100);
        canvas.keyReleased(key);
        Thread.sleep(200);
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
