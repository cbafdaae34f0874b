import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// One voyage, in name order: the new voyage, sailing, arriving, the calendar, starvation, then a
// second voyage for the sea menu.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VoyageTest {
    static MainScreen game;
    static BattleField ship;

    @BeforeClass
    public static void toMenu() throws Exception {
        Play.toMenu();
    }

    static String dialog() throws Exception {
        return Play.field(game, "dialogTitle") + "" + Play.field(game, "dialogText");
    }

    // Sets sail from the harbour card of the port the game is in.
    static void setSail() throws Exception {
        assertFalse("in a port", game.inCity);
        Play.setSail();
    }

    // Job 3: a new voyage starts with 1000 money, 10 supplies, the start ship with an empty hold;
    // the opening event shows its talk scene and caption, and play starts in port 0's menu.
    @Test
    public void a_newVoyageRunsTheOpeningAndStartsInPortZero() throws Exception {
        Play.press(-5);
        Play.until(() -> Play.state() == 16);
        game = Play.game();
        ship = game.player;
        Set<Integer> seen = new HashSet<>();
        Play.until(() -> {
            seen.add(game.mode);
            if (game.mode == 16 && !game.inCity && !game.dialogOpen && game.eventScript.finished && game.frameCount >= 2)
                return true;
            if (game.mode != 65)
                Play.press(-5);
            return false;
        });
        assertTrue("the talk scene of event 2", seen.contains(24));
        assertTrue("the caption of event 2", seen.contains(65));
        assertEquals(0, game.cityPanel.current);
        assertEquals(1000, ScriptVm.registers[5]);
        assertEquals(10, ship.reserve);
        assertEquals(0, ship.boatTypes[0]);
        assertEquals(60, ship.capacity);
        assertEquals(50, ship.freeCapacity());
        assertFalse(ship.hasSlots());
        assertEquals(1501, ScriptVm.registers[0]);
        assertEquals(1, ScriptVm.registers[1]);
        assertEquals(0, ScriptVm.registers[2]);
        assertEquals("two quest pages", 2, game.flagValues[3]);
    }

    // Job 14: setting sail puts the ship at port 0's tile; land blocks, the port's prompt can be
    // declined, the number keys and the arrows steer, 5 stops, and the view follows the ship.
    @Test
    public void b_steeringMovesTheShipAndLandBlocks() throws Exception {
        setSail();
        assertEquals(7, game.cursor.scene);
        assertEquals(15 << 4, ship.boatPixelX[0]);
        assertEquals(11 << 4, ship.boatPixelY[0]);
        // Pushing west into the land at column 14, the ship stays at the port until its prompt.
        Play.press(52);
        Play.until(() -> game.dialogOpen);
        assertEquals("land blocks", 15 << 4, ship.boatPixelX[0]);
        assertEquals("到达碧湾港要靠港么？", dialog());
        Play.press(-7);
        Play.until(() -> !game.dialogOpen);
        Play.frames(4);
        Play.press(54);
        Play.until(() -> ship.boatPixelX[0] >= 320);
        assertEquals(11 << 4, ship.boatPixelY[0]);
        int screenX = game.cursor.screenX(ship.boatPixelX[0]);
        assertTrue("the view follows: " + screenX, screenX >= 104 && screenX <= 144);
        Play.press(57);
        int x = ship.boatPixelX[0];
        Play.until(() -> ship.boatPixelY[0] >= (11 << 4) + 12);
        assertTrue(ship.boatPixelX[0] > x);
        Play.press(53);
        Play.frames(2);
        int stopX = ship.boatPixelX[0];
        int stopY = ship.boatPixelY[0];
        Play.frames(4);
        assertEquals("5 stops", stopX, ship.boatPixelX[0]);
        assertEquals("5 stops", stopY, ship.boatPixelY[0]);
        Play.press(-1);
        Play.until(() -> ship.boatPixelY[0] < stopY - 8);
        assertEquals(stopX, ship.boatPixelX[0]);
        Play.press(53);
    }

    // Puts the ship at (x, y) of its sea area and steers it by key into the area at (col, row).
    static void cross(int key, int x, int y, int col, int row) throws Exception {
        Play.place(game.cursor.scene, ship.mapX, ship.mapY, x, y);
        Play.press(key);
        Play.until(() -> ship.mapX == col && ship.mapY == row);
        Play.frames(2);
    }

    // Job 14: at the area's edge the view stops following; past 498 px (or under 14) the ship
    // crosses into the next area of the grid at its entry cell, by each of the four edges, and
    // where the grid has none the warning stops it.
    @Test
    public void c_crossingIntoTheNextAreaAndTheEdgeWarning() throws Exception {
        Play.press(54);
        Play.until(() -> ship.boatPixelX[0] >= 440);
        assertEquals(7, game.cursor.scene);
        assertEquals("the view ends at the last column", 32 - 17, game.cursor.tileX);
        assertEquals(-32, game.cursor.offsetX);
        Play.until(() -> game.cursor.scene != 7);
        assertEquals("area 8 lies east of area 7", 8, game.cursor.scene);
        assertEquals(6, ship.mapX);
        assertEquals(6, ship.mapY);
        assertTrue(ship.boatPixelX[0] < 64);
        assertEquals("the entry cell from the west", 16 << 4, ship.boatPixelY[0]);
        assertEquals(0, game.cursor.tileX);
        assertEquals(0, game.cursor.offsetX);
        cross(52, 20, 256, 5, 6);
        assertTrue("west into area 7", game.cursor.scene == 7 && ship.boatPixelX[0] > 400 && ship.boatPixelY[0] == 256);
        cross(50, 256, 20, 5, 5);
        assertTrue("north into area 2", game.cursor.scene == 2 && ship.boatPixelY[0] > 400 && ship.boatPixelX[0] == 256);
        cross(56, 256, 490, 5, 6);
        assertTrue("south into area 7", game.cursor.scene == 7 && ship.boatPixelY[0] < 64 && ship.boatPixelX[0] == 256);
        // Nothing lies east of area 8.
        Play.place(8, 6, 6, 480, 16 << 4);
        Play.press(54);
        Play.until(() -> game.dialogOpen);
        assertEquals("前面的海域太危险还是返回吧", dialog());
        assertEquals(8, game.cursor.scene);
        assertTrue(ship.boatPixelX[0] <= 498);
        Play.press(-5);
        Play.until(() -> !game.dialogOpen);
        Play.frames(4);
        assertEquals(8, game.cursor.scene);
        assertEquals(6, ship.mapX);
    }

    // Job 15: near a port the prompt asks to berth; yes opens the port's menu after its arrival
    // event (port 10 greets a first visit).
    @Test
    public void d_arrivingAtAPortOpensItsMenu() throws Exception {
        Play.place(8, 6, 6, 17 << 4, 20 << 4);
        Play.press(50);
        Play.until(() -> game.dialogOpen);
        assertEquals("到达东澜港要靠港么？", dialog());
        Play.press(-5);
        Set<Integer> seen = new HashSet<>();
        Play.until(() -> {
            seen.add(game.mode);
            return game.mode == 16 && !game.inCity && game.frameCount >= 2 && game.eventScript.finished;
        });
        assertEquals(10, game.cityPanel.current);
        assertTrue("port 10's greeting", seen.contains(48));
        assertEquals("the first visit is noted", 1, game.flagValues[1]);
        assertEquals(8, game.cityPanel.getShopIcon(0));
    }

    // Job 15: near a village the prompt asks to explore; its event talks, offers a choice, and
    // exploring discovers the find (merit 3) with the banner, mode 73, back to sailing; a big
    // find asks for a purchase first.
    @Test
    public void e_findingAVillageDiscoversIt() throws Exception {
        setSail();
        Play.place(7, 5, 6, 22 << 4, 10 << 4);
        Play.press(56);
        Play.until(() -> game.dialogOpen);
        assertEquals("发现村落要探索么？", dialog());
        Play.press(-5);
        Play.until(() -> {
            if (game.mode == 72)
                return true;
            if (game.mode == 24)
                Play.press(-5);
            return false;
        });
        Play.frames(3);
        Play.press(-5);
        Play.until(() -> game.mode == 73);
        assertEquals(1, BattleField.findFlags[0]);
        assertEquals(3, ScriptVm.registers[7]);
        Play.until(() -> game.mode == 16);
        assertTrue(game.inCity);

        // Find 1 is big (size 3): its discovery asks for purchase 11 and, unpaid, marks nothing.
        ship.promptCooldown = 0;
        ship.reserve = 20;
        Play.until(() -> {
            if (game.dialogOpen)
                Play.press(-5);
            return !game.dialogOpen;
        });
        Play.place(2, 5, 5, 20 << 4, 4 << 4);
        Play.frames(4);
        Play.press(56);
        Play.until(() -> game.dialogOpen);
        assertEquals("发现村落要探索么？", dialog());
        int aborted = MainCanvas.readPacked(36164, 0);
        int[] item = {0};
        Play.until(() -> {
            if (Effects.activeCount > 0)
                item[0] = (Integer) Play.field(game.startScreen.effects, "item");
            if (game.dialogOpen || game.mode == 24 || Effects.activeCount > 0)
                Play.press(-5);
            return MainCanvas.readPacked(36164, 0) > aborted;
        });
        assertEquals(11, item[0]);
        Play.until(() -> game.mode == 16);
        assertEquals(0, BattleField.findFlags[1]);
        Play.press(53);
        Play.place(7, 5, 6, 20 << 4, 16 << 4);
    }

    // Job 14: a day passes every 50 frames at sea and eats crew / 20 supplies, at least 1 and
    // double in a storm, which ends when its time runs out; low supplies warn. The month's end
    // pays 5 a sailor in wages and 1% interest, what money can't cover is dropped, the ports'
    // ratios move 3 toward 100 without passing it, and after December the year turns.
    @Test
    public void f_daysMonthsAndYears() throws Exception {
        int[] r = ScriptVm.registers;
        int crew = ship.boatDmgCur[0];
        game.setWeather(0);
        int day = r[2];
        ship.reserve = 3;
        game.dayTick = 0;
        Play.until(() -> game.dialogOpen);
        assertEquals(day + 1, r[2]);
        assertEquals("ration 1 for " + crew, 2, ship.reserve);
        assertEquals("食水快耗尽了！找港口补给吧。", dialog());
        Play.press(-5);
        Play.until(() -> !game.dialogOpen);
        ship.reserve = 20;
        game.setWeather(2);
        game.dayTick = 45;
        Play.until(() -> r[2] == day + 2);
        assertEquals("a storm doubles the ration", 18, ship.reserve);
        Play.set(game, "weatherTimer", 1);
        Play.until(() -> game.weather == 0);
        assertTrue("then calm for 300 updates", (Integer) Play.field(game, "weatherTimer") > 290);

        r[1] = 1;
        r[2] = 30;
        r[5] = 1000;
        r[6] = 25000;
        game.cityPanel.ratios[0] = 130;
        game.cityPanel.ratios[1] = 98;
        game.dayTick = 45;
        Play.until(() -> game.dialogOpen);
        assertArrayEquals(new short[] {127, 100}, Arrays.copyOf(game.cityPanel.ratios, 2));
        assertEquals(2, r[1]);
        assertEquals(0, r[2]);
        assertEquals(1000 - 5 * crew, r[5]);
        assertEquals(25250, r[6]);
        assertEquals("收到250两息钱支付工资" + 5 * crew + "两", dialog());
        Play.press(-7);
        Play.until(() -> !game.dialogOpen);

        int year = r[0];
        int age = r[4];
        r[1] = 12;
        r[2] = 30;
        r[5] = 10;
        r[6] = 0;
        game.dayTick = 45;
        Play.until(() -> game.dialogOpen);
        assertEquals("没钱支付工资", dialog());
        assertEquals(0, r[5]);
        assertEquals(year + 1, r[0]);
        assertEquals(1, r[1]);
        assertEquals(age + 1, r[4]);
        Play.press(-7);
        Play.until(() -> !game.dialogOpen);
    }

    // Job 14: with no supplies, every 51 frames a twentieth of the most crew dies (the notice
    // shows on an even count); when none are left purchase 2 is asked, and unpaid the voyage
    // ends (mode 19), whose right key goes to the title menu.
    @Test
    public void y_starvationEndsTheVoyage() throws Exception {
        int crew = ship.boatDmgCur[0];
        ship.reserve = 0;
        Play.until(() -> {
            if (game.dialogOpen && dialog().startsWith("食水"))
                Play.press(-5);
            return ship.boatDmgCur[0] < crew;
        });
        assertEquals(crew - ship.boatDmgMax[0] / 20, ship.boatDmgCur[0]);
        Play.until(() -> game.dialogOpen && dialog().equals("由于疲劳过度，有水手过世了。"));
        ship.boatDmgCur[0] = 1;
        Play.press(-5);
        Play.until(() -> {
            if (game.dialogOpen && dialog().startsWith("食水"))
                Play.press(-5);
            return Effects.activeCount > 0;
        });
        assertEquals(0, ship.boatDmgCur[0]);
        Play.press(-5);
        Play.until(() -> game.mode == 19);
        Play.press(-7);
        Play.until(() -> Play.state() == 2);
    }

    // Job 16: at sea the right key asks for purchase 4 (supplies) and the left key opens the sea
    // menu, mode 20: quest pages (66), the world map (67: the fifth look asks for purchase 3,
    // unpaid it stays shut), info (68: ship info and rumours) and system (69: save, settings, and
    // quit to the title after its question).
    @Test
    public void z_seaMenu() throws Exception {
        game = Play.newVoyage();
        ship = game.player;
        setSail();
        Play.press(54);
        Play.until(() -> ship.boatPixelX[0] >= 300);
        Play.press(53);
        Play.frames(2);
        game.dayTick = 0;
        Play.press(-7);
        Play.until(() -> Effects.activeCount > 0);
        Play.press(-5);
        Play.until(() -> Effects.activeCount == 0);
        assertEquals("unpaid, no supplies", 10, ship.reserve);

        Play.press(-6);
        menuItem(0);
        Play.until(() -> game.mode == 66);
        assertTrue(game.startScreen.pageCount >= 1);
        Play.press(-7);
        for (int look = 1; look <= 4; look++) {
            menuItem(1);
            Play.until(() -> game.mode == 67);
            if (look == 1) {
                int x = (Integer) Play.field(game, "mapScrollX");
                Play.press(-4);
                assertTrue((Integer) Play.field(game, "mapScrollX") > x);
            }
            Play.press(-7);
        }
        menuItem(1);
        Play.until(() -> Effects.activeCount > 0);
        Play.press(-5);
        Play.until(() -> Effects.activeCount == 0);
        Play.frames(2);
        assertEquals("unpaid, the map stays shut", 20, game.mode);

        // The cursor stays on the map's entry; the next one down is info.
        Play.press(-2);
        Play.press(-5);
        Play.until(() -> game.mode == 68);
        Play.press(-6);
        Play.until(() -> game.mode == 51);
        Play.press(-7);
        Play.until(() -> game.mode == 68);
        Play.press(-2);
        Play.press(-6);
        Play.until(() -> game.mode == 53);
        Play.press(-7);
        Play.until(() -> game.mode == 68);
        Play.press(-7);

        menuItem(3);
        Play.until(() -> game.mode == 69);
        Play.press(-5);
        Play.until(() -> Play.state() == 8);
        Play.press(-7);
        Play.until(() -> Play.state() == 16 && game.mode == 69);
        Play.press(-2);
        Play.press(-5);
        Play.until(() -> Play.state() == 3);
        Play.press(-6);
        Play.until(() -> Play.state() == 16 && game.mode == 69);
        Play.press(-2);
        Play.press(-5);
        Play.until(() -> game.dialogOpen);
        Play.press(-7);
        Play.until(() -> !game.dialogOpen && game.mode == 69);
        Play.press(-2);
        Play.press(-2);
        Play.press(-5);
        Play.until(() -> game.dialogOpen);
        Play.press(-5);
        Play.until(() -> Play.state() == 2);
    }

    // Waits in the sea menu (mode 20) until its bar has slid in, then opens item i.
    static void menuItem(int item) throws Exception {
        Play.until(() -> game.mode == 20 && game.frameCount > 8);
        for (int i = 0; i < item; i++)
            Play.press(-2);
        Play.press(-5);
    }
}
