import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// One voyage, in name order: the opening, the village of find 0, two arrivals at port 10 and the
// arrival at port 11 that ends the trial; then a new voyage with purchase 1 paid.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EventTest {
    static MainScreen game;
    static BattleField ship;

    @BeforeClass
    public static void toMenu() throws Exception {
        Play.toMenu();
    }

    static Object field(String name) throws Exception {
        return Play.field(game, name);
    }

    // The line of the talk scene on screen: the speaker's name, a colon and the line's text.
    static String line(int scene, int line) throws Exception {
        int first = ((short[]) field("sceneLineStart"))[scene] + line;
        int speaker = ((byte[]) field("speakerIds"))[first];
        return game.characterNames.get(speaker) + "：" + game.dialogueTexts.get(first);
    }

    // Confirms the talk scene on screen line by line, checking each, until it closes.
    static void talk(int scene, int lines) throws Exception {
        Play.until(() -> game.mode == 24);
        assertEquals(scene, field("sceneIndex"));
        for (int i = 0; i < lines; i++) {
            int n = i;
            Play.onGame(() -> assertEquals(line(scene, n), field("currentText")));
            Play.until(() -> {
                if (game.mode != 24 || (Integer) field("lineIndex") != n)
                    return true;
                Play.press(-5);
                return false;
            });
        }
    }

    // Answers yes to the arrival prompt of the port the ship is at; returns the modes seen until
    // the port's event script has finished in its menu.
    static Set<Integer> arrive(int port) throws Exception {
        Play.until(() -> game.dialogOpen);
        Play.press(-5);
        Play.until(() -> !game.inCity);
        assertEquals(port, game.cityPanel.current);
        Set<Integer> seen = new HashSet<>();
        Play.until(() -> {
            seen.add(game.mode);
            return game.mode == 16 && game.eventScript.finished;
        });
        return seen;
    }

    // Job 18: the opening (event 2) shows talk scene 0 over port 0's town, a line a confirm, each
    // with its speaker's name; then its caption (scene 1's text) types in and closes by itself,
    // and the event ends in port 0's menu.
    @Test
    public void a_theOpeningTalksThenShowsItsCaption() throws Exception {
        Play.press(-5);
        Play.until(() -> Play.state() == 16);
        game = Play.game();
        ship = game.player;
        talk(0, 3);
        Play.until(() -> game.mode == 65);
        assertEquals(game.dialogueTexts.get(((short[]) field("sceneLineStart"))[1]), field("currentText"));
        Play.until(() -> game.mode != 65);
        assertEquals(16, game.mode);
        assertFalse(game.inCity);
        assertTrue(game.eventScript.finished);
    }

    // Job 18: the village of find 0 (event 28): its talk scene, then the choice menu of three
    // entries; picking the second (rest) takes the script's other branch: its own talk scene and
    // back to sea, with nothing discovered and no merit.
    @Test
    public void b_theVillageTalksAndItsChoiceTakesABranch() throws Exception {
        Play.until(() -> game.frameCount >= 2);
        Play.setSail();
        int merit = ScriptVm.registers[7];
        Play.place(7, 5, 6, 22 << 4, 20 << 4);
        Play.until(() -> game.dialogOpen);
        Play.press(-5);
        talk(2, 2);
        Play.until(() -> game.mode == 72 && game.frameCount > 2);
        assertEquals(3, game.eventScript.getSlot(6, 6));
        for (int i = 0; i < 3; i++)
            assertEquals("the script's entries", i, game.eventScript.getSlot(6, 8 + i));
        Play.press(-2);
        assertEquals(1, field("selection"));
        Play.press(-5);
        talk(6, 1);
        Play.until(() -> game.mode == 16 && game.eventScript.finished);
        assertTrue(game.inCity);
        assertEquals(0, BattleField.findFlags[0]);
        assertEquals(merit, ScriptVm.registers[7]);
    }

    // Job 18: port 10's event greets with a talk line (message 59, portrait 4) on the first
    // arrival only: the script sets flag 1 and skips the line once it is set.
    @Test
    public void c_port10GreetsOnlyOnTheFirstArrival() throws Exception {
        Play.place(8, 6, 6, 17 << 4, 9 << 4);
        Set<Integer> seen = new HashSet<>();
        String[] talk = {null};
        int[] portrait = {-1};
        Play.until(() -> game.dialogOpen);
        Play.press(-5);
        Play.until(() -> {
            seen.add(game.mode);
            if (game.mode == 48) {
                talk[0] = (String) field("currentText");
                portrait[0] = (Integer) field("portraitIndex");
            }
            return !game.inCity && game.mode == 16 && game.eventScript.finished && seen.contains(48);
        });
        assertEquals(10, game.cityPanel.current);
        assertEquals(game.messages.get(59), talk[0]);
        assertEquals(4, portrait[0]);
        assertEquals(1, game.flagValues[1]);
        Play.until(() -> game.frameCount >= 2);
        Play.setSail();
        assertFalse("no line on the second arrival", arrive(10).contains(48));
    }

    // Job 20: the first arrival at port 11 runs its event: scene 3, and after its last line the
    // trial's end asks for purchase 1; unpaid, the game goes back to the main menu.
    @Test
    public void d_port11EndsTheTrialUnpaid() throws Exception {
        Play.until(() -> game.frameCount >= 2);
        Play.setSail();
        Play.place(12, 5, 7, 14 << 4, 21 << 4);
        Play.until(() -> game.dialogOpen);
        Play.press(-5);
        talk(3, 2);
        Play.until(() -> Effects.activeCount > 0);
        Play.press(-5);
        Play.until(() -> Play.state() == 2);
        assertEquals(0, Effects.activeCount);
    }

    // Job 20: with purchase 1 paid, scene 3 closes (here by the right key) into port 11's menu.
    // The voyage before ended at port 11; this new one opens on port 0's first card and sails
    // from port 0's tile.
    @Test
    public void e_port11GoesOnWhenPaid() throws Exception {
        game = Play.newVoyage();
        ship = game.player;
        assertEquals(0, game.cityPanel.current);
        assertEquals(0, game.cityPanel.cursorIndex);
        Play.onGame(() -> game.startScreen.onPurchaseDone(1));
        Play.setSail();
        assertEquals(7, game.cursor.scene);
        assertEquals(15 << 4, ship.boatPixelX[0]);
        assertEquals(11 << 4, ship.boatPixelY[0]);
        Play.place(12, 5, 7, 14 << 4, 21 << 4);
        Play.until(() -> game.dialogOpen);
        Play.press(-5);
        Play.until(() -> game.mode == 24 && (Boolean) field("textComplete"));
        Play.press(-7);
        Play.until(() -> game.mode == 16 && game.eventScript.finished);
        Thread.sleep(500);
        assertEquals(0, Effects.activeCount);
        assertEquals(16, Play.state());
        assertFalse(game.inCity);
        assertEquals(11, game.cityPanel.current);
    }
}
