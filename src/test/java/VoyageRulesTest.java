/*
 * Sets up one voyage once and shares it through static fields, so the two tests run in name order
 * on the same game. The hold test fills and empties slots and then zeroes the counts it leaves
 * behind. The save test uses setState to write two distinct states and state() to turn each into a
 * string. It saves them to slots 1 and 2, loads each back and compares the strings, then restores
 * the record bytes it changed.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The rules under the jobs of one voyage, in name order: the hold in port 0, then a save slot.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VoyageRulesTest {
    static MainScreen game;
    static BattleField ship;
    static ShopScreen port;
    /**
     * Holds the same array object as ScriptVm.registers, so writes through r reach the script
     * registers directly.
     */
    static int[] r;

    @BeforeClass
    public static void newVoyage() throws Exception {
        game = Play.newVoyage();
        ship = game.player;
        port = game.cityPanel;
        r = ScriptVm.registers;
    }

    /**
     * Reads a field by name through Play.field; the cast throws ClassCastException if that field
     * is not an int array.
     */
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
            // Trace: slot 0 gets free-30 of good 1, slot 1 gets 5 of good 4, and topping up slot 0
            // makes it free-25. That leaves 20, so 21 of good 3 is refused. Removing the 5 of good
            // 4 frees slot 1 and raises the room to 25. 20 of good 3 then lands in slot 1, leaving
            // 5.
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
            // Only the counts are cleared; the ids 1 and 3 stay in slots 0 and 1.
            Arrays.fill(ship.slotCounts, (short) 0);
        });
    }

    /**
     * Every value depends on k, so slots 1 and 2 differ in each field compared and a load from the
     * wrong slot cannot pass.
     */
    static void setState(int k) throws Exception {
        for (int i = 0; i < 4; i++) {
            ship.slotIds[i] = (short) ((i + k) % 8);
            ship.slotCounts[i] = (short) (300 * k + i);
            game.flagValues[i] = k + i;
        }
        // Fills the first nine registers; for k = 2 these are 1502, 2, 2, 0, 2, 2000, 20000, 2, 2.
        int[] registers = {1500 + k, k, k, 0, k, 1000 * k, 10000 * k, k, k};
        System.arraycopy(registers, 0, r, 0, 9);
        ship.reserve = 500 + k;
        for (int i = 0; i < ship.eventOff.length; i++)
            ship.eventOff[i] = (byte) ((i + k) % 2);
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
        game.cursor.scene = k == 1 ? 8 : 7;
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
        // Runs before the current hull and crew are written, so those two values are the last ones
        // set. Capacity is not set here and reaches state() through this call or from earlier
        // state.
        ship.updateStats();
        ship.boatHpCur[0] = (short) (10 + k);
        ship.boatDmgCur[0] = (short) (20 + k);
        for (int i = 0; i < ship.boatState.length; i++)
            ship.boatState[i] = (i + k) % 3;
        game.startScreen.musicIndex = k;
    }

    static String state() throws Exception {
        // deepToString prints nested arrays by content, so a single string equality compares every
        // field. Only the first four flag values take part.
        return Arrays.deepToString(new Object[] {ship.slotIds, ship.slotCounts, r, ship.reserve, ship.eventOff,
            BattleField.entryFlags, BattleField.findFlags, BattleField.findTimers, BattleField.findFound,
            ship.boatPixelX[0], ship.boatPixelY[0], ints("boatSpeedX")[0], ints("boatSpeedY")[0], ints("boatDir")[0],
            ints("boatSide")[0], ship.boatHpCur[0], ship.boatHpMax[0], ship.boatDmgCur[0], ship.boatDmgMax[0],
            ship.mapX, ship.mapY, game.weather, port.ratios, port.shopState, Arrays.copyOf(game.flagValues, 4),
            game.inCity, game.cursor.scene, port.current, ship.capacity, ship.boatTypes[0], ship.bonusCapacity,
            ship.boostPower, ship.boltHp, ship.boostSize, ship.boatState, game.startScreen.musicIndex});
    }

    // BattleField.saveState and loadState: what a slot saves reads back, field by field; a later
    // slot leaves it, and the purchase counters after the slots, as they were.
    @Test
    public void b_aSaveSlotReadsBackWhatWasSaved() throws Exception {
        byte[] record = (byte[]) Play.field(MainCanvas.class, "recordData");
        // Kept as a copy so the finally block can write the original bytes back into the same
        // array.
        byte[] before = record.clone();
        try {
            Play.onGame(() -> {
                String[] saved = new String[3];
                for (int slot = 1; slot <= 2; slot++) {
                    setState(slot);
                    saved[slot] = state();
                    ship.saveState(slot);
                }
                // The 106 bytes from offset 2256 up to, but not including, 2362 must match their
                // pre-save values after both saves.
                assertArrayEquals(Arrays.copyOfRange(before, 2256, 2362), Arrays.copyOfRange(record, 2256, 2362));
                // Loading slot 1 after slot 2 was saved shows that the second save did not
                // overwrite the first.
                ship.loadState(1);
                assertEquals(saved[1], state());
                ship.loadState(2);
                assertEquals(saved[2], state());
            });
        } finally {
            System.arraycopy(before, 0, record, 0, record.length);
            // Writes the restored bytes to the record store, so the saves made here do not
            // persist.
            MainCanvas.saveRecords();
        }
    }
}
