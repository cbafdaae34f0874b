import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// One voyage, in name order: the tavern, the guild and the port info at port 0, then the inn at
// port 10.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TavernTest {
    static MainScreen game;

    @BeforeClass
    public static void newVoyage() throws Exception {
        game = Play.newVoyage();
    }

    // Job 12: the round costs the port's charge and loosens tongues (port 0's script adds rumour
    // 1), then crew are hired through the typed prompt at the lowered price, up to the ship's
    // crew maximum.
    @Test
    public void a_tavernChargesARoundAndHiresCrew() throws Exception {
        BattleField player = game.player;
        Play.openCard(2);
        Play.to(32);
        int money = ScriptVm.registers[5];
        int charge = game.cityPanel.getValue(0, 0) * 2 / 128;
        Play.pick(0);
        Play.until(() -> game.dialogOpen);
        Play.press(-5);
        Play.until(() -> game.mode == 48);
        Play.to(32);
        assertEquals(money - charge, ScriptVm.registers[5]);
        assertEquals("the round spreads rumour 1", 1, BattleField.findTimers[1]);

        int crew = player.boatDmgCur[0];
        Play.pick(1);
        Play.to(41);
        Play.press(49);
        Play.press(48);
        Play.press(-6);
        Play.to(32);
        assertEquals(crew + 10, player.boatDmgCur[0]);
        assertEquals(money - charge - 10 * 5, ScriptVm.registers[5]);

        // More than the ship holds is refused with nothing charged.
        Play.pick(1);
        Play.to(41);
        Play.press(50);
        Play.press(48);
        Play.press(-6);
        Play.to(41);
        assertEquals(crew + 10, player.boatDmgCur[0]);
        assertEquals(money - charge - 10 * 5, ScriptVm.registers[5]);
        Play.press(-7);
        Play.to(32);
        Play.press(-7);
        Play.to(16);
    }

    // Job 12: the guild (port 0's script opens mode 38) takes the report of two finds, the last
    // row first: each pays its size in merit and size² × 2500; the second reaches rank 1's merit
    // and runs event 55.
    @Test
    public void b_guildTakesTheReportOfDiscoveries() throws Exception {
        for (int find : new int[] {0, 2}) {
            BattleField.findFlags[find] = 1;
            BattleField.findFound[find] = 1;
        }
        ScriptVm.registers[7] = 3;
        int money = ScriptVm.registers[5];
        Play.openCard(1);
        Play.to(38);
        Play.pick(0);
        Play.to(84);
        Play.press(-2);
        Play.press(-5);
        Play.to(84);
        assertEquals("merit 4 is below rank 1", 0, ScriptVm.registers[8]);
        Play.press(-5);
        Play.until(() -> game.dialogOpen);
        assertEquals("merit 6 reaches rank 1", 1, ScriptVm.registers[8]);
        assertEquals(game.noticeTexts.get(0), Play.field(game, "dialogTitle").toString());
        Play.to(84);
        assertEquals(6, ScriptVm.registers[7]);
        assertEquals(money + 4 * 2500 + 2500, ScriptVm.registers[5]);
        assertEquals(0, BattleField.findFound[0] + BattleField.findFound[2]);
        Play.press(-7);
        Play.to(38);
        Play.press(-7);
        Play.to(16);
    }

    // Job 13: port info opens ship info, character info, rumours (a rumour's text), the
    // discoveries by category and the port's stats, each back to port info.
    @Test
    public void c_portInfoOpensEachPage() throws Exception {
        Play.openCard(22);
        Play.to(55);
        int[] pages = {51, 50, 53, 54, 52};
        for (int tab = 1; tab <= 5; tab++) {
            for (int i = 0; i < tab; i++)
                Play.press(-4);
            Play.press(-5);
            Play.to(pages[tab - 1]);
            if (pages[tab - 1] == 53) {
                Play.press(-2);
                Play.press(-5);
                Play.to(56);
                assertEquals("the second rumour heard", 1, Play.field(game, "newsIndex"));
                Play.press(-7);
                Play.to(53);
            }
            if (pages[tab - 1] == 54) {
                assertEquals(0, Play.field(game, "entryIndex"));
                Play.press(-4);
                Play.press(-4);
                assertEquals("find 2 is in category 2", 2, Play.field(game, "entryIndex"));
            }
            Play.press(-7);
            Play.to(55);
        }
        Play.press(-7);
        Play.to(16);
    }

    // Job 12: the inn at port 10 (port 0 has none): sleeping shows its line and returns to the
    // inn, and back returns to the port menu on the inn's card.
    @Test
    public void d_innAtPort10() throws Exception {
        boolean[] done = {false};
        Display.getDisplay(Gamelet.instance).callSerially(() -> {
            game.loadCity(10);
            done[0] = true;
        });
        Play.until(() -> done[0]);
        Play.until(() -> game.mode == 16 && game.eventScript.finished && !game.dialogOpen);
        assertEquals(10, game.cityPanel.current);
        Play.openCard(4);
        int card = game.cityPanel.scroll;
        Play.to(33);
        Play.pick(0);
        Play.until(() -> game.mode == 48);
        Play.to(33);
        Play.press(-7);
        Play.to(16);
        assertFalse(game.inCity);
        assertEquals(card, game.cityPanel.cursorIndex);
    }
}
