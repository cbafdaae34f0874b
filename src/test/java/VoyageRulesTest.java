import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The rules under the jobs of one voyage, in name order: the hold and prices in port 0, then a
// day at sea, sailing, a fight, and last a save slot.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VoyageRulesTest {
    static MainScreen game;
    static BattleField ship;
    static ShopScreen port;
    static int[] r;

    @BeforeClass
    public static void newVoyage() throws Exception {
        game = Play.newVoyage();
        ship = game.player;
        port = game.cityPanel;
        r = ScriptVm.registers;
    }

    static int[] ints(String name) throws Exception {
        return (int[]) Play.field(ship, name);
    }

    // BattleField.addSlotAmount: goods top up their own slot, else take the first empty one,
    // also one emptied by a sale; nothing is taken past the free capacity, which the supplies share.
    @Test
    public void a_theHoldTopsUpAndReusesSlotsWithinItsFreeCapacity() throws Exception {
        Play.onGame(() -> {
            Arrays.fill(ship.slotIds, (short) 0);
            Arrays.fill(ship.slotCounts, (short) 0);
            ship.reserve = 10;
            int free = ship.capacity - 10;
            assertTrue(ship.addSlotAmount(1, free - 30));
            assertTrue(ship.addSlotAmount(4, 5));
            assertTrue(ship.addSlotAmount(1, 5));
            assertFalse(ship.addSlotAmount(3, 21));
            ship.removeSlotAmount(4, 5);
            assertTrue(ship.addSlotAmount(3, 20));
            assertArrayEquals(new short[] {1, 3, 0, 0}, ship.slotIds);
            assertArrayEquals(new short[] {(short) (free - 25), 20, 0, 0}, ship.slotCounts);
            assertEquals(5, ship.freeCapacity());
            Arrays.fill(ship.slotCounts, (short) 0);
        });
    }

    // ShopScreen.getPrice and getUpgradePrice: base price × (ratio + industry / 256, or / 64 for
    // upgrades) / 100; goods the port does not stock sell at full price; at most 9999. In the
    // market a buy at ratio 130 leaves it there, and a sale at 70.
    @Test
    public void b_pricesFollowThePortsRatioWithin70To130() throws Exception {
        short[] base = (short[]) Play.field(port, "itemPrices");
        int column = port.shopData[0];
        int stocked = port.getStockItem(0);
        int other = 0;
        while (other == stocked || other == port.getStockItem(1) || other == port.getStockItem(2) || other == port.getStockItem(3))
            other++;
        int goods = other;
        Play.onGame(() -> {
            port.ratios[0] = 130;
            port.shopState[0] = 2560;
            assertEquals(base[stocked * 6 + column] * 140 / 100, port.getPrice(stocked, true));
            assertEquals(base[goods * 6 + column] * 140 / 100, port.getPrice(goods, false));
            assertEquals(200 * 170 / 100, port.getUpgradePrice(0));
            port.shopState[0] = 2560000;
            assertEquals(9999, port.getPrice(goods, true));
            port.shopState[0] = 2560;
            ship.reserve = 10;
            r[5] = 5000;
        });
        int buy = port.getPrice(stocked, true);
        int held = ship.getSlotCount(stocked);
        Play.openCard(5);
        Play.until(() -> {
            if (game.mode == 39)
                return true;
            Play.press(-5);
            return false;
        });
        Play.press(-5);
        Play.until(() -> game.mode == 80);
        Play.press(-4);
        Play.press(-5);
        Play.until(() -> game.mode == 39);
        int bought = ship.getSlotCount(stocked) - held;
        assertTrue(bought > 0);
        assertEquals(5000 - bought * buy, r[5]);
        assertEquals(130, port.ratios[0]);
        Play.press(-7);
        Play.until(() -> game.mode == 34);
        Play.press(-4);
        Play.press(-5);
        Play.until(() -> game.mode == 40);
        Play.onGame(() -> port.ratios[0] = 70);
        int sell = port.getPrice(stocked, false);
        int money = r[5];
        Play.press(-5);
        Play.until(() -> game.mode == 80);
        Play.press(-4);
        Play.press(-5);
        Play.until(() -> game.mode == 40);
        int sold = held + bought - ship.getSlotCount(stocked);
        assertTrue(sold > 0);
        assertEquals(money + sold * sell, r[5]);
        assertEquals(70, port.ratios[0]);
        Play.press(-7);
        Play.until(() -> game.mode == 34);
        Play.press(-7);
        Play.until(() -> game.mode == 16);
    }

    // MainScreen.paint, mode 16 at sea: every 50th frame is a day, eating crew / 20 supplies. Past
    // the month's last day the ratios move 3 toward 100 without passing it, wages (5 a crew) and
    // 1% interest are paid, wages money can't cover leave it at 0, and after month 12 the year
    // (and register 4) turns.
    @Test
    public void c_aDayAtSeaEndsTheMonthAndTheYear() throws Exception {
        Play.onGame(() -> {
            game.enterCity();
            Play.set(game, "weatherTimer", 1000);
            game.weather = 0;
            r[0] = 1501;
            r[1] = 12;
            r[2] = 30;
            r[3] = 0;
            r[4] = 0;
            r[5] = 100;
            r[6] = 25000;
            ship.boatDmgCur[0] = 40;
            ship.reserve = 20;
            port.ratios[0] = 130;
            port.ratios[1] = 98;
            game.dayTick = 49;
        });
        Play.until(() -> game.dialogOpen);
        assertArrayEquals(new int[] {1502, 1, 0, 0, 1, 0, 25250}, Arrays.copyOf(r, 7));
        assertEquals(18, ship.reserve);
        assertArrayEquals(new short[] {127, 100, 100}, Arrays.copyOf(port.ratios, 3));
        Play.press(-7);
        Play.until(() -> !game.dialogOpen);
    }

    // Heads the ship from (x, y) of the sea area it is in and waits for the area at (col, row).
    static void cross(int key, int x, int y, int col, int row) throws Exception {
        Play.onGame(() -> {
            ship.boatPixelX[0] = x;
            ship.boatPixelY[0] = y;
            game.cursor.moveTo(x, y);
            ints("boatSpeedX")[0] = 0;
            ints("boatSpeedY")[0] = 0;
            ship.onKey(key);
        });
        Play.until(() -> ship.mapX == col && ship.mapY == row);
        // The frame that changed the cell loads the new area.
        Play.frames(2);
    }

    // BattleField.update: past 14 or 498 px the ship crosses into the neighbouring sea area, by
    // each of the four edges at that edge's entry cell (world.txt entrycells); where the grid has
    // no area the warning stops it.
    @Test
    public void d_anEdgeLeadsIntoTheNeighbouringAreaAtItsEntryCell() throws Exception {
        cross(54, 490, 256, 6, 6);
        assertEquals(8, game.cursor.kind);
        assertEquals(256, ship.boatPixelY[0]);
        assertTrue(ship.boatPixelX[0] < 64);
        cross(52, 20, 256, 5, 6);
        assertEquals(7, game.cursor.kind);
        assertEquals(256, ship.boatPixelY[0]);
        assertTrue(ship.boatPixelX[0] > 400);
        cross(50, 256, 20, 5, 5);
        assertEquals(2, game.cursor.kind);
        assertEquals(256, ship.boatPixelX[0]);
        assertTrue(ship.boatPixelY[0] > 400);
        Play.onGame(() -> ship.promptCooldown = 0);
        cross(50, 256, 20, 5, 5);
        Play.until(() -> game.dialogOpen);
        assertEquals(2, game.cursor.kind);
        assertEquals("stopped", 0, ints("boatSpeedY")[0]);
        Play.press(-5);
        Play.until(() -> !game.dialogOpen);
        cross(56, 256, 490, 5, 6);
        assertEquals(7, game.cursor.kind);
        assertEquals(256, ship.boatPixelX[0]);
        assertTrue(ship.boatPixelY[0] < 64);
    }

    // BattleField.tick: a volley that lands takes the shooter's damage from the target's hull;
    // when the last enemy sinks, each pays type × 900 × (14..45) / 100 and the fight ends.
    @Test
    public void e_aVolleyTakesTheShootersDamageAndTheLastSinkingPays() throws Exception {
        int money = r[5];
        short damage = ship.boatDamage[0];
        List<Short> hull = new ArrayList<>();
        Play.onGame(() -> {
            ship.setMove(1, 2, 0);
            ship.boatPixelX[0] = 200;
            ship.boatPixelY[0] = 256;
            game.cursor.moveTo(200, 256);
            ship.boatState[0] = 0;
            ship.boatPixelX[1] = 260;
            ship.boatPixelY[1] = 256;
            ints("boatSpeedX")[1] = 0;
            ints("boatSpeedY")[1] = 0;
            ((byte[]) Play.field(ship, "sinking"))[2] = 1;
            ship.boatHpCur[0] = ship.boatHpMax[0];
            ship.boatHpCur[1] = (short) (2 * damage);
        });
        Play.until(() -> {
            if (!hull.contains(ship.boatHpCur[1]))
                hull.add(ship.boatHpCur[1]);
            if ((Integer) Play.field(ship, "fightPhase") == 2)
                return true;
            Play.press(-5);
            return false;
        });
        int reward = (Integer) Play.field(ship, "rewardGold");
        assertEquals(Arrays.asList((short) (2 * damage), damage, (short) 0), hull);
        assertEquals(5, ship.boatState[1]);
        assertTrue(reward >= 2 * 126 && reward <= 2 * 405);
        assertEquals(money + reward, r[5]);
        Play.until(() -> game.mode == 16);
    }

    static void setState(int k) throws Exception {
        for (int i = 0; i < 4; i++) {
            ship.slotIds[i] = (short) ((i + k) % 8);
            ship.slotCounts[i] = (short) (300 * k + i);
            game.flagValues[i] = k + i;
        }
        int[] registers = {1500 + k, k, k, 0, k, 1000 * k, 10000 * k, k, k};
        System.arraycopy(registers, 0, r, 0, 9);
        ship.reserve = 500 + k;
        for (int i = 0; i < ship.boatDead.length; i++)
            ship.boatDead[i] = (byte) ((i + k) % 2);
        for (int i = 0; i < BattleField.entryFlags.length; i++)
            BattleField.entryFlags[i] = (byte) ((i + k) % 2);
        for (int i = 0; i < BattleField.findFlags.length; i++) {
            BattleField.findFlags[i] = (byte) ((i + k) % 2);
            BattleField.findTimers[i] = (i + k + 1) % 2;
            BattleField.findFound[i] = (i + k) % 2;
        }
        ship.boatPixelX[0] = 100 + k;
        ship.boatPixelY[0] = 120 + k;
        ints("boatSpeedX")[0] = -k;
        ints("boatSpeedY")[0] = k;
        ints("boatDir")[0] = k + 2;
        ints("boatSide")[0] = k;
        ship.mapX = k == 1 ? 6 : 5;
        ship.mapY = 6;
        game.cursor.kind = k == 1 ? 8 : 7;
        game.weather = k - 1;
        for (int i = 0; i < port.ratios.length; i++)
            port.ratios[i] = (short) (70 + k + i);
        for (int i = 0; i < port.shopState.length; i++)
            port.shopState[i] = 1000 * k + i;
        game.inCity = k == 1;
        port.current = k;
        ship.boatTypes[0] = k;
        ship.boltHp = k;
        ship.boostSize = 2 * k;
        ship.boostPower = 3 * k;
        ship.bonusCapacity = 4 * k;
        ship.updateStats();
        ship.boatHpCur[0] = (short) (10 + k);
        ship.boatDmgCur[0] = (short) (20 + k);
        for (int i = 0; i < ship.boatState.length; i++)
            ship.boatState[i] = (i + k) % 3;
        game.startScreen.musicIndex = k;
    }

    static String state() throws Exception {
        return Arrays.deepToString(new Object[] {ship.slotIds, ship.slotCounts, r, ship.reserve, ship.boatDead,
            BattleField.entryFlags, BattleField.findFlags, BattleField.findTimers, BattleField.findFound,
            ship.boatPixelX[0], ship.boatPixelY[0], ints("boatSpeedX")[0], ints("boatSpeedY")[0], ints("boatDir")[0],
            ints("boatSide")[0], ship.boatHpCur[0], ship.boatHpMax[0], ship.boatDmgCur[0], ship.boatDmgMax[0],
            ship.mapX, ship.mapY, game.weather, port.ratios, port.shopState, Arrays.copyOf(game.flagValues, 4),
            game.inCity, game.cursor.kind, port.current, ship.capacity, ship.boatTypes[0], ship.bonusCapacity,
            ship.boostPower, ship.boltHp, ship.boostSize, ship.boatState, game.startScreen.musicIndex});
    }

    // BattleField.saveState and loadState: what a slot saves reads back, field by field; a later
    // slot leaves it, and the purchase counters after the slots, as they were.
    @Test
    public void f_aSaveSlotReadsBackWhatWasSaved() throws Exception {
        byte[] record = (byte[]) Play.field(MainCanvas.class, "recordData");
        byte[] before = record.clone();
        try {
            Play.onGame(() -> {
                String[] saved = new String[3];
                for (int slot = 1; slot <= 2; slot++) {
                    setState(slot);
                    saved[slot] = state();
                    ship.saveState(slot);
                }
                assertArrayEquals(Arrays.copyOfRange(before, 2256, 2362), Arrays.copyOfRange(record, 2256, 2362));
                ship.loadState(1);
                assertEquals(saved[1], state());
                ship.loadState(2);
                assertEquals(saved[2], state());
            });
        } finally {
            System.arraycopy(before, 0, record, 0, record.length);
            MainCanvas.saveRecords();
        }
    }
}
