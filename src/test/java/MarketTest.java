import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// One voyage at port 0, in name order: the port menu, the market, then the bank.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MarketTest {
    static MainScreen game;
    static ShopScreen port;

    @BeforeClass
    public static void newVoyage() throws Exception {
        game = Play.newVoyage();
        port = game.cityPanel;
    }

    // Opens the card of this kind from the port menu, wherever its cursor stands.
    static void card(int kind, int mode) throws Exception {
        Play.openCard(kind);
        inMode(mode);
    }

    // Waits for the mode and for the three frames in which a new mode drops keys.
    static void inMode(int mode) throws Exception {
        do {
            Play.until(() -> game.mode == mode);
            int frame = MainCanvas.idleFrames;
            Play.until(() -> MainCanvas.idleFrames >= frame + 4);
        } while (game.mode != mode);
    }

    static void backToPortMenu() throws Exception {
        for (int i = 0; i < 5 && game.mode != 16; i++)
            Play.press(-7);
        assertEquals(16, game.mode);
        Play.until(() -> game.frameCount >= 2);
    }

    // Waits at sea, declining the prompt to put in at the port the ship lies off.
    static void atSeaUntil(Play.Condition condition) throws Exception {
        Play.until(() -> {
            if (game.dialogOpen && game.dialogStep == 0)
                Play.press(-7);
            return condition.holds();
        });
    }

    // From the buy list: opens the sell list and sells all of its first row with the 2 key.
    static void sellAllOfTheFirstRow() throws Exception {
        Play.press(-7);
        inMode(34);
        Play.press(-4);
        Play.press(-5);
        inMode(40);
        Play.press(-5);
        inMode(80);
        Play.press(50);
        Play.press(-5);
        inMode(40);
    }

    static int[] hold() {
        BattleField p = game.player;
        return new int[] {p.slotIds[0], p.slotCounts[0], p.slotIds[1], p.slotCounts[1], p.slotIds[2],
                p.slotCounts[2], p.slotIds[3], p.slotCounts[3]};
    }

    // Job 7: port 0's eight cards come from its record; left stops at the first, right at the
    // last; fire opens the card under the cursor and back returns to it; the right key asks for
    // the money purchase (item 8), which unpaid leaves money as it was.
    @Test
    public void a_portMenuOpensThePortsCardsAndAsksForTheMoneyPurchase() throws Exception {
        assertEquals(0, port.current);
        int[] cards = new int[8];
        for (int i = 0; i < 8; i++)
            cards[i] = port.getShopIcon(i);
        assertArrayEquals("world.txt port 0", new int[] {5, 2, 1, 6, 10, 8, 22, 9}, cards);
        Play.press(-3);
        assertEquals(0, port.cursorIndex);
        for (int i = 0; i < 8; i++)
            Play.press(-4);
        assertEquals(7, port.cursorIndex);
        for (int i = 0; i < 4; i++)
            Play.press(-3);
        assertEquals(3, port.cursorIndex);
        Play.press(-5);
        inMode(36);
        Play.press(-7);
        inMode(16);
        assertEquals("back on the bank's card", 3, port.cursorIndex);
        Play.until(() -> game.frameCount >= 2);
        Play.press(-7);
        Play.until(() -> Effects.activeCount > 0);
        assertEquals(8, Play.field(game.startScreen.effects, "item"));
        Play.press(-5);
        Play.until(() -> Effects.activeCount == 0);
        assertEquals(1000, ScriptVm.registers[5]);
        assertEquals(16, game.mode);
    }

    // Job 8: tea (goods 1, 60 in price column 0) costs 60 x (ratio 100 + industry 2048 / 256)
    // / 100 = 64; the 2 key buys all that 1000 money covers (15), and the buy raises the ratio.
    // Tea is stocked here, so it sells at half: 30 x 109 / 100 = 32; the sale lowers the ratio.
    @Test
    public void b_marketBuysAndSellsAtThePortsPrices() throws Exception {
        card(5, 34);
        Play.press(-5);
        inMode(39);
        Play.press(-5);
        inMode(80);
        Play.press(50);
        assertEquals(15, port.frame);
        Play.press(-5);
        inMode(39);
        assertEquals(1000 - 15 * 64, ScriptVm.registers[5]);
        assertArrayEquals(new int[] {1, 15, 0, 0, 0, 0, 0, 0}, hold());
        assertEquals(101, port.ratios[0]);
        sellAllOfTheFirstRow();
        assertEquals(1000 - 15 * 64 + 15 * 32, ScriptVm.registers[5]);
        assertEquals(0, game.player.slotCounts[0]);
        assertEquals(100, port.ratios[0]);
        backToPortMenu();
    }

    // Job 8's limits. With four other kinds aboard, the sell list's cursor on its fourth row
    // does not carry into the three-row buy list, and a fifth kind is refused unpaid. A buy money
    // can't cover stays at 0; the 2 key and the right key stop at the free capacity (60 - 10
    // supplies). A buy at ratio 130 and a sale at 70 leave the ratio at its bound; goods the port
    // does not stock (spice, 200) sell at full price, and no price passes 9999.
    @Test
    public void c_buyingStopsAtFourKindsMoneyAndFreeCapacity() throws Exception {
        ScriptVm.registers[5] = 100000;
        BattleField p = game.player;
        for (int i = 0; i < 4; i++) {
            p.slotIds[i] = (short) (3 + i);
            p.slotCounts[i] = 1;
        }
        card(5, 34);
        Play.press(-4);
        Play.press(-5);
        inMode(40);
        for (int i = 0; i < 3; i++)
            Play.press(-2);
        assertEquals(3, port.selected);
        Play.press(-7);
        inMode(34);
        Play.press(-3);
        Play.press(-5);
        inMode(39);
        assertEquals("the buy list opens on its first row", 0, port.selected);
        Play.press(-5);
        inMode(80);
        Play.press(-4);
        Play.press(-5);
        Play.until(() -> game.dialogOpen);
        assertEquals(100000, ScriptVm.registers[5]);
        assertArrayEquals(new int[] {3, 1, 4, 1, 5, 1, 6, 1}, hold());
        // The notice closes on confirm, or by itself when the last dialog left step 12.
        if (game.dialogStep != 12)
            Play.press(-5);
        Play.until(() -> !game.dialogOpen);

        for (int i = 0; i < 4; i++)
            p.slotCounts[i] = 0;
        ScriptVm.registers[5] = 40;
        Play.press(-3);
        Play.press(50);
        Play.press(-4);
        Play.press(-5);
        assertEquals(0, port.frame);
        assertEquals(40, ScriptVm.registers[5]);
        assertEquals(80, game.mode);
        ScriptVm.registers[5] = 100000;
        Play.press(50);
        assertEquals(50, port.frame);
        Play.press(-4);
        assertEquals(50, port.frame);
        port.ratios[0] = 130;
        Play.press(-5);
        inMode(39);
        assertEquals(130, port.ratios[0]);
        port.ratios[0] = 70;
        sellAllOfTheFirstRow();
        assertEquals(70, port.ratios[0]);
        assertEquals(200 * (70 + 8) / 100, port.getPrice(3, false));
        int industry = port.shopState[0];
        port.shopState[0] = 2560000;
        assertEquals(9999, port.getPrice(7, true));
        port.shopState[0] = industry;
        backToPortMenu();
    }

    // Job 9: with 15000 cash, deposit, withdraw and invest each stop at one unit of 10000; at
    // sea each day (50 frames) turns 10000 invested into +50 industry and +100 commerce.
    @Test
    public void d_bankDepositsWithdrawsAndInvests() throws Exception {
        ScriptVm.registers[5] = 15000;
        ScriptVm.registers[6] = 0;
        card(6, 36);
        Play.press(-5);
        inMode(87);
        for (int i = 0; i < 3; i++)
            Play.press(-4);
        Play.press(-5);
        inMode(36);
        assertEquals(5000, ScriptVm.registers[5]);
        assertEquals(10000, ScriptVm.registers[6]);
        Play.press(-4);
        Play.press(-5);
        inMode(88);
        for (int i = 0; i < 3; i++)
            Play.press(-4);
        Play.press(-5);
        inMode(36);
        assertEquals(15000, ScriptVm.registers[5]);
        assertEquals(0, ScriptVm.registers[6]);
        Play.press(-4);
        Play.press(-5);
        inMode(86);
        for (int i = 0; i < 3; i++)
            Play.press(-4);
        Play.press(-5);
        inMode(36);
        assertEquals(5000, ScriptVm.registers[5]);
        assertEquals(10000, port.getValue(0, 2));

        int industry = port.getValue(0, 0);
        int commerce = port.getValue(0, 1);
        backToPortMenu();
        card(8, 37);
        Play.press(-5);
        Play.until(() -> game.inCity && game.mode == 16);
        int day = ScriptVm.registers[2];
        atSeaUntil(() -> ScriptVm.registers[2] == day + 1);
        assertEquals(0, port.getValue(0, 2));
        assertEquals(industry + 50, port.getValue(0, 0));
        assertEquals(commerce + 100, port.getValue(0, 1));
        atSeaUntil(() -> ScriptVm.registers[2] == day + 2);
        assertEquals("nothing left to grow on", industry + 50, port.getValue(0, 0));
    }
}
