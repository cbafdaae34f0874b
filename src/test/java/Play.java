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
            if (game.mode == 16 && !game.dialogOpen && game.eventScript.finished)
                return true;
            press(-5);
            return false;
        });
        // The port menu takes keys from its third frame.
        until(() -> game.frameCount >= 2);
        return game;
    }

    // Opens the port card of this kind from the port menu, moving either way.
    static void openCard(int kind) throws Exception {
        MainScreen game = game();
        until(() -> game.mode == 16 && game.frameCount >= 2);
        int card = 0;
        while (game.cityPanel.getShopIcon(card) != kind)
            card++;
        pick(card);
    }

    // Moves the cursor of the port menu or of a card's own menu to entry and opens it.
    static void pick(int entry) throws Exception {
        ShopScreen port = game().cityPanel;
        while (port.cursorIndex != entry)
            press(port.cursorIndex < entry ? -4 : -3);
        press(-5);
    }

    // Waits for the mode with no dialog open, then for the frames in which a new mode drops keys.
    static void to(int mode) throws Exception {
        MainScreen game = game();
        until(() -> game.mode == mode && !game.dialogOpen);
        frames(4);
    }

    // Sets sail from the harbour card of the port the game is in.
    static void setSail() throws Exception {
        MainScreen game = game();
        openCard(8);
        until(() -> game.mode == 37 && game.previousMode == 48);
        frames(4);
        press(-5);
        until(() -> game.inCity && game.mode == 16);
    }

    // Puts the ship at a pixel of a sea area (grid cell col, row) as loadState does.
    static void place(int scene, int col, int row, int x, int y) throws Exception {
        MainScreen game = game();
        onGame(() -> {
            game.player.mapX = col;
            game.player.mapY = row;
            game.player.initFleet(x, y, 0);
            game.cursor.moveTo(scene, x, y);
        });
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

    static void set(Object owner, String name, Object value) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    static int state() throws Exception {
        return (Integer) field(StartScreen.class, "currentState");
    }

    static MainScreen game() throws Exception {
        return (MainScreen) field(StartScreen.class, "game");
    }
}
