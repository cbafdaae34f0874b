import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The tests run in name order on one game, each from the main menu back to it; exit comes last.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void toMenu() throws Exception {
        Play.toMenu();
    }

    // Job 2: left and right pick among the six entries, wrapping; the left key opens one.
    @Test
    public void a_menuPicksWithLeftAndRightAndOpensWithTheLeftKey() throws Exception {
        assertEquals(0, Play.selected());
        Play.press(-3);
        assertEquals("left wraps to exit", 5, Play.selected());
        Play.press(-4);
        Play.press(-4);
        Play.press(-4);
        assertEquals(2, Play.selected());
        Play.press(-6);
        Play.until(() -> Play.state() == 4);
        Play.press(-7);
        Play.until(() -> Play.state() == 2);
    }

    // Job 4: the help text in pages of 15 lines, turned with left and right, the right key back.
    @Test
    public void b_helpTurnsPagesAndGoesBack() throws Exception {
        StartScreen start = Play.game().startScreen;
        while (Play.selected() != 2)
            Play.press(-4);
        Play.press(-5);
        Play.until(() -> Play.state() == 4);
        assertTrue("the help text fills more than one page", start.pageCount > 1);
        assertEquals((start.lineCount + 14) / 15, start.pageCount);
        Play.press(-4);
        assertEquals(1, start.pageIndex);
        for (int i = 0; i < start.pageCount; i++)
            Play.press(-4);
        assertEquals("the last page holds", start.pageCount - 1, start.pageIndex);
        Play.press(-3);
        assertEquals(start.pageCount - 2, start.pageIndex);
        Play.press(-7);
        Play.until(() -> Play.state() == 2);
    }

    // Job 5: volume in five steps of 20 and music in three, from the menu.
    @Test
    public void c_settingsSetVolumeAndMusic() throws Exception {
        StartScreen start = Play.game().startScreen;
        while (Play.selected() != 3)
            Play.press(-4);
        Play.press(-5);
        Play.until(() -> Play.state() == 3);
        assertEquals(80, MainCanvas.enabled);
        Play.press(-4);
        assertEquals("the volume stops at its top", 80, MainCanvas.enabled);
        Play.press(-3);
        Play.press(-3);
        assertEquals(40, MainCanvas.enabled);
        Play.press(-2);
        Play.press(-3);
        assertEquals(1, start.musicIndex);
        Play.press(-3);
        Play.press(-3);
        assertEquals("music stops at its first step", 0, start.musicIndex);
        Play.press(-6);
        Play.until(() -> Play.state() == 2);
    }

    // Job 6: the portal goes through the carrier service stand-in, says it can't be reached and
    // returns to the menu.
    @Test
    public void d_portalSaysItCannotBeReachedAndReturns() throws Exception {
        while (Play.selected() != 4)
            Play.press(-4);
        Play.press(-5);
        Play.until(() -> Effects.activeCount > 0);
        Play.press(-5);
        Play.until(() -> Effects.activeCount == 0);
        Play.press(-4);
        assertEquals("the menu reads keys again", 5, Play.selected());
    }

    // Job 6: exit ends the program: the canvas thread stops and the MIDlet is destroyed.
    @Test
    public void z_exitEndsTheProgram() throws Exception {
        while (Play.selected() != 5)
            Play.press(-4);
        Play.canvas.keyPressed(-5);
        Play.until(() -> (Boolean) Play.field(MainCanvas.class, "stopped"));
        Thread.sleep(300);
        int frames = MainCanvas.idleFrames;
        Thread.sleep(500);
        assertEquals("no frame runs after exit", frames, MainCanvas.idleFrames);
    }
}
