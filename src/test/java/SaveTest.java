import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// One voyage, in name order: settings and pause in play, then saving and loading.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    static MainScreen game;

    @BeforeClass
    public static void newVoyage() throws Exception {
        game = Play.newVoyage();
    }

    static void systemCard(int entry) throws Exception {
        Play.openCard(9);
        Play.until(() -> game.mode == 20);
        for (int i = 0; i < entry; i++)
            Play.press(-4);
        Play.press(-5);
    }

    // Job 5: the settings open from the port's system card and return to play.
    @Test
    public void a_settingsOpenFromPlayAndReturn() throws Exception {
        systemCard(2);
        Play.until(() -> Play.state() == 3);
        Play.press(-3);
        assertEquals(60, MainCanvas.enabled);
        Play.press(-6);
        Play.until(() -> Play.state() == 16);
    }

    // Job 21: the emulator's pause in play shows the pause screen; fire continues, the right key
    // quits.
    @Test
    public void b_pauseAppPausesPlay() throws Exception {
        Gamelet.instance.pauseApp();
        Play.until(() -> Play.state() == 6);
        Play.press(-5);
        Play.until(() -> Play.state() == 16);
        Gamelet.instance.pauseApp();
        Play.until(() -> Play.state() == 6);
        Play.press(-7);
        Play.until(() -> Play.state() == 2);
    }

    // Job 19: saving asks for purchase 5 + slot; unpaid nothing is saved. A paid save (played
    // here by onPurchaseDone) loads back through "continue".
    @Test
    public void c_saveAsksForThePurchaseAndLoadsBack() throws Exception {
        game = Play.newVoyage();
        systemCard(1);
        Play.until(() -> Play.state() == 8);
        Play.press(-5);
        Play.until(() -> Effects.activeCount > 0);
        Play.press(-5);
        Play.until(() -> Effects.activeCount == 0);
        assertEquals("unpaid, slot 0 stays empty", 0, MainCanvas.readPacked(1, 0));
        ScriptVm.registers[5] = 4321;
        game.startScreen.onPurchaseDone(5);
        Play.until(() -> Play.state() == 16);
        assertEquals(1, MainCanvas.readPacked(1, 0));
        ScriptVm.registers[5] = 7;
        game.player.slotCounts[0] = 0;
        Play.press(-7);
        Play.until(() -> !game.dialogOpen);
        systemCard(3);
        Play.press(-5);
        Play.until(() -> Play.state() == 2);
        Thread.sleep(300);
        assertEquals("continue is picked first", 1, Play.selected());
        Play.press(-5);
        Play.until(() -> Play.state() == 8);
        Play.press(-5);
        Play.until(() -> Play.state() == 16);
        assertEquals(4321, ScriptVm.registers[5]);
        assertFalse(game.inCity);
        assertTrue(game.cityPanel.getShopIcon(0) != 0);
    }
}
