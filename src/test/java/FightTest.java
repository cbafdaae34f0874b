import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// In name order: a voyage whose hazard starts the fight that is won, then a second voyage whose
// fights are lost, once with a revive and once for good.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest {
    static MainScreen game;
    static BattleField ship;

    @BeforeClass
    public static void toMenu() throws Exception {
        Play.toMenu();
    }

    static int field(String name) throws Exception {
        return (Integer) Play.field(ship, name);
    }

    // A new voyage, set sail from port 0's harbour card.
    static void toSea() throws Exception {
        game = Play.newVoyage();
        ship = game.player;
        Play.setSail();
        Play.frames(4);
    }

    // Job 17: sailing into the pirates' lair (hazard 0) runs event 5: its talk scene, then the
    // fight against boats 1 and 2 after the wipe. The ship steers; placed near a pirate, the fire
    // key shoots at it, and a volley that lands takes the shooter's damage from the target's
    // hull; when both have sunk the reward is added to the money, the wipe leads back
    // to sea and the event goes on to its last talk scene. The lair does not stop the ship again.
    @Test
    public void a_aHazardStartsTheFightAndSinkingThePiratesPays() throws Exception {
        toSea();
        Play.place(6, 4, 6, 13 * 16 + 8, 9 * 16 + 8);
        Play.press(-3);
        Play.until(() -> game.mode == 24);
        assertEquals("scene 4", 4, Play.field(game, "sceneIndex"));
        assertTrue("the lair (tiles 8-10) stops the ship", ship.boatPixelX[0] >= 11 * 16);
        Play.until(() -> {
            if (game.mode == 64)
                return true;
            Play.press(-5);
            return false;
        });
        Play.until(() -> field("fightPhase") == 0);
        int y = ship.boatPixelY[0];
        Play.press(-1);
        Play.until(() -> ship.boatPixelY[0] < y - 8);

        int money = ScriptVm.registers[5];
        byte[] sinking = (byte[]) Play.field(ship, "sinking");
        int[] volley = (int[]) Play.field(ship, "bombNum");
        int[] shots = {0};
        short damage = ship.boatDamage[0];
        List<Short> hull = new ArrayList<>();
        Play.onGame(() -> ship.boatHpCur[1] = (short) (2 * damage));
        Play.until(() -> {
            if (!hull.contains(ship.boatHpCur[1]))
                hull.add(ship.boatHpCur[1]);
            if (field("fightPhase") != 0)
                return true;
            if (field("targetIdx") < 0) {
                Play.onGame(() -> {
                    int b = sinking[1] != 1 ? 1 : 2;
                    ship.initFleet(ship.boatPixelX[b], ship.boatPixelY[b] + 60, 0);
                });
                Play.frames(2);
            } else if (volley[0] < 0) {
                Play.press(-5);
                if (volley[0] >= 0)
                    shots[0]++;
            }
            return false;
        });
        assertTrue("the fire key shoots at the target in range", shots[0] > 0);
        assertEquals(Arrays.asList((short) (2 * damage), damage, (short) 0), hull);
        assertEquals(2, field("fightPhase"));
        assertEquals(5, ship.boatState[1]);
        assertEquals(5, ship.boatState[2]);
        int reward = field("rewardGold");
        assertTrue("boats of type 1 pay 126 to 405 each: " + reward, reward >= 2 * 126 && reward <= 2 * 405);
        assertEquals(money + reward, ScriptVm.registers[5]);
        Play.until(() -> game.mode == 24);
        assertEquals("scene 5 after the fight", 5, Play.field(game, "sceneIndex"));
        Play.until(() -> {
            if (game.mode == 16 && game.eventScript.finished)
                return true;
            Play.press(-5);
            return false;
        });
        assertTrue(game.inCity);

        Play.frames(4);
        Play.place(6, 4, 6, 13 * 16 + 8, 9 * 16 + 8);
        Play.press(-3);
        Play.until(() -> ship.boatPixelX[0] < 7 * 16);
        assertEquals("the lair's event has been shown", 16, game.mode);
    }

    // BattleField.tick: in a fight that revives (op 61's third operand), the ship sunk by a volley
    // returns to sea with hull 1 and 15 crew, and the event goes on; the pirate that fired keeps
    // its crew.
    @Test
    public void b_aReviveReturnsTheSunkShipToSeaWithHull1And15Crew() throws Exception {
        Play.canvas.hideNotify();
        Play.until(() -> Play.state() == 6);
        Play.press(-7);
        toSea();
        int pirateCrew = ship.boatDmgCur[1];
        Play.onGame(() -> {
            int x = ship.boatPixelX[1];
            int y = ship.boatPixelY[1] + 60;
            ship.mapX = 4;
            ship.mapY = 6;
            ship.initFleet(x, y, 0);
            game.cursor.moveTo(6, x, y);
            ship.boatHpCur[0] = 1;
            ship.boatDmgCur[0] = 20;
            ship.setMove(1, 2, 1);
        });
        Play.until(() -> game.mode == 16);
        assertTrue(game.inCity);
        assertEquals(1, ship.boatHpCur[0]);
        assertEquals(15, ship.boatDmgCur[0]);
        assertEquals("the pirate's crew", pirateCrew, ship.boatDmgCur[1]);
    }

    // Job 17 and BattleField's ram: a boat within 20 px rams; each loses a fifth of the other's
    // crew (at least 1). A ship whose crew is gone sinks; no revive asks for purchase 9, and
    // unpaid the voyage ends (mode 19, the ending text); the right key goes to the menu.
    @Test
    public void c_rammingCostsCrewAndLosingEndsTheVoyage() throws Exception {
        Play.onGame(() -> {
            ship.boatHpCur[0] = ship.boatHpMax[0];
            ship.initFleet(ship.boatPixelX[1] - 12, ship.boatPixelY[1], 0);
            ship.setMove(1, 2, 0);
        });
        int crew = ship.boatDmgCur[0];
        int pirateCrew = ship.boatDmgCur[1];
        Play.until(() -> ship.boatDmgCur[0] != crew);
        assertEquals(crew - Math.max(1, pirateCrew / 5), ship.boatDmgCur[0]);
        assertEquals(pirateCrew - Math.max(1, crew / 5), ship.boatDmgCur[1]);

        Play.onGame(() -> ship.boatDmgCur[0] = 1);
        Play.until(() -> {
            if (Effects.activeCount > 0)
                return true;
            if (field("clashTimer") < 0)
                Play.onGame(() -> ship.initFleet(ship.boatPixelX[1] - 12, ship.boatPixelY[1], 0));
            Thread.sleep(100);
            return false;
        });
        assertEquals(0, ship.boatDmgCur[0]);
        Play.press(-5);
        Play.until(() -> game.mode == 19 && Effects.activeCount == 0);
        String ending = (String) Play.field(game, "endingText");
        assertEquals(ScriptVm.registers[0] + "年" + ScriptVm.registers[1] + "月" + (ScriptVm.registers[2] + 1) + "日，"
                + game.messages.get(41), ending);
        Play.press(-7);
        Play.until(() -> Play.state() == 2);
    }
}
