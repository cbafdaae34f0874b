import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// One voyage at port 0, in name order: the shipyard, then the harbour sets sail in the new ship.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShipyardTest {
    static MainScreen game;

    @BeforeClass
    public static void newVoyage() throws Exception {
        game = Play.newVoyage();
    }

    // Job 10: an upgrade is held to its cap and charged at the port's price, repair charges the
    // missing hull, and a ship is bought in place of the old one, whose upgrades go with it; the
    // two better ships ask for purchase 10, and unpaid nothing is bought. The other boats stay.
    @Test
    public void a_shipyardUpgradesRepairsAndSellsShips() throws Exception {
        BattleField player = game.player;
        int boats = player.boatCount;
        ScriptVm.registers[5] = 500000;
        Play.openCard(10);
        Play.to(81);

        // Firepower (category 2): the start ship's 8 may grow by half, to 12, at 4000 x (ratio
        // 100 + industry 2048 / 64) / 100 a point.
        Play.pick(0);
        Play.to(82);
        Play.press(-2);
        Play.press(-2);
        Play.press(-5);
        Play.to(85);
        assertEquals(2, game.cityPanel.category);
        int price = 4000 * (100 + 2048 / 64) / 100;
        for (int i = 0; i < 6; i++)
            Play.press(-4);
        assertEquals("the amount stops at the cap", 4, game.cityPanel.frame);
        Play.press(-5);
        Play.to(82);
        assertEquals(12, player.boatDamage[0]);
        assertEquals(500000 - 4 * price, ScriptVm.registers[5]);
        Play.press(-7);
        Play.to(81);

        // Repair: 30 missing hull points at the port's repair price.
        player.boatHpCur[0] = (short) (player.boatHpMax[0] - 30);
        int money = ScriptVm.registers[5];
        int repair = 30 * game.cityPanel.getUpgradePrice(4);
        Play.pick(1);
        Play.to(81);
        assertEquals(player.boatHpMax[0], player.boatHpCur[0]);
        assertEquals(money - repair, ScriptVm.registers[5]);

        // The first ship, type 1, replaces the start ship.
        Play.pick(2);
        Play.to(89);
        Play.press(-5);
        Play.to(96);
        money = ScriptVm.registers[5];
        Play.press(-5);
        Play.to(89);
        assertEquals(1, player.boatTypes[0]);
        assertEquals(money - 30000, ScriptVm.registers[5]);
        assertEquals(100, player.boatHpMax[0]);
        assertEquals("the upgrade went with the old ship", 15, player.boatDamage[0]);
        assertEquals(120, player.capacity);
        assertEquals("every boat stays in the voyage", boats, player.boatCount);

        // The second ship asks for purchase 10; unpaid, nothing is bought or charged.
        Play.press(-2);
        Play.press(-5);
        Play.to(96);
        money = ScriptVm.registers[5];
        Play.press(-5);
        Play.until(() -> Effects.activeCount > 0);
        Play.press(-5);
        Play.until(() -> Effects.activeCount == 0);
        assertEquals(1, player.boatTypes[0]);
        assertEquals(money, ScriptVm.registers[5]);
        Play.press(-7);
        Play.to(89);
        Play.press(-7);
        Play.to(81);
        Play.press(-7);
        Play.until(() -> game.mode == 16);
    }

    // Job 11: supplies by the typed amount (5 each) and by a ready amount, then setting sail puts
    // the ship at port 0's tile on the sea map, in view, at sea.
    @Test
    public void b_harbourLoadsSuppliesAndSetsSail() throws Exception {
        BattleField player = game.player;
        Play.until(() -> game.frameCount >= 2);
        Play.openCard(8);
        Play.to(37);
        Play.pick(1);
        Play.to(57);
        for (int i = 0; i < 3; i++)
            Play.press(-4);
        Play.press(-5);
        Play.to(41);
        int money = ScriptVm.registers[5];
        int reserve = player.reserve;
        Play.press(49);
        Play.press(50);
        Play.press(-6);
        Play.to(57);
        assertEquals(reserve + 12, player.reserve);
        assertEquals(money - 60, ScriptVm.registers[5]);

        // The first ready amount: crew / 20 (at least 1) times 5 units, after a yes.
        int units = Math.max(1, player.boatDmgCur[0] / 20) * 5;
        Play.press(-5);
        Play.until(() -> game.dialogOpen);
        Play.press(-5);
        Play.to(57);
        assertEquals(reserve + 12 + units, player.reserve);
        assertEquals(money - 60 - 5 * units, ScriptVm.registers[5]);

        Play.press(-7);
        Play.to(37);
        Play.pick(0);
        Play.until(() -> game.inCity && game.mode == 16);
        assertEquals(15, player.boatPixelX[0] >> 4);
        assertEquals(11, player.boatPixelY[0] >> 4);
        int screenX = game.cursor.screenX(player.boatPixelX[0]);
        int screenY = game.cursor.screenY(player.boatPixelY[0]);
        assertTrue("the view shows the ship", screenX >= 0 && screenX < 240 && screenY >= 0 && screenY < 320);
    }
}
