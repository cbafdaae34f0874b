import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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

    // From the start or the menu: answers the sound question with sound on, past the title.
    static void toMenu() throws Exception {
        start();
        until(() -> state() == 7 || state() == 2);
        if (state() == 7) {
            press(-6);
            until(() -> state() == 0);
            press(-5);
            until(() -> state() == 2);
        }
        Thread.sleep(300);
    }

    // Starts a new voyage and plays the opening event through to port 0's menu.
    static MainScreen newVoyage() throws Exception {
        toMenu();
        press(-5);
        until(() -> state() == 16);
        MainScreen game = game();
        until(() -> {
            if (game.mode == 16 && !game.dialogOpen && game.uiData.finished)
                return true;
            press(-5);
            return false;
        });
        // The port menu takes keys from its third frame.
        until(() -> game.frameCount >= 2);
        return game;
    }

    // Moves the port menu's cursor to the card of this kind and opens it.
    static void openCard(int kind) throws Exception {
        ShopScreen port = game().cityPanel;
        int card = 0;
        while (port.getShopIcon(card) != kind)
            card++;
        while (port.cursorIndex != card)
            press(port.cursorIndex < card ? -4 : -3);
        press(-5);
    }

    interface Step {
        void run() throws Exception;
    }

    // Runs the step on the event thread, between two frames of the game.
    static void onGame(Step step) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        Throwable[] thrown = {null};
        Display.getDisplay(Gamelet.instance).callSerially(() -> {
            try {
                step.run();
            } catch (Throwable t) {
                thrown[0] = t;
            }
            done.countDown();
        });
        if (!done.await(30, TimeUnit.SECONDS))
            throw new AssertionError("the game did not run the step");
        if (thrown[0] instanceof Exception)
            throw (Exception) thrown[0];
        if (thrown[0] != null)
            throw (Error) thrown[0];
    }

    // Waits n frames; no key may be pressed meanwhile.
    static void frames(int n) throws Exception {
        int start = MainCanvas.idleFrames;
        until(() -> MainCanvas.idleFrames >= start + n);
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
        long end = System.currentTimeMillis() + 300000;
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
