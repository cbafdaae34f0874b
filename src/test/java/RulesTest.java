import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// The rules under the jobs that need only the loaded game: the script VM, the image banks, the
// record's packed values, the text layout and money text.
public class RulesTest {
    @BeforeClass
    public static void load() throws Exception {
        Play.start();
        Play.until(() -> Play.state() == 7);
    }

    /**
     * Lays scripts out as MainScreen.loadEventScript reads them: one string a script, instructions
     * split by ';', each "[place:] op[!] operand...". An operand is bB.I (slot I of bank B), @place
     * (a short) or a number, kind u, s, h or w (unsigned byte, signed byte, short, int) or, plain,
     * the smallest that holds it. Bank 6 is slots.
     */
    static ScriptVm vm(int[] slots, String... scripts) throws Exception {
        ByteArrayOutputStream codes = new ByteArrayOutputStream(), types = new ByteArrayOutputStream(),
                values = new ByteArrayOutputStream();
        short[] offsets = new short[scripts.length + 1];
        for (int s = 0; s < scripts.length; s++) {
            offsets[s] = (short) codes.size();
            Map<String, Integer> places = new HashMap<>();
            for (int pass = 0; pass < 2; pass++) {
                int at = 0;
                for (String instruction : scripts[s].split(";")) {
                    String[] w = instruction.trim().split(" +");
                    int first = w[0].endsWith(":") ? 1 : 0;
                    if (first == 1)
                        places.put(w[0].substring(0, w[0].length() - 1), at);
                    int op = Integer.parseInt(w[first].replace("!", "")) | (w[first].endsWith("!") ? 0x80 : 0);
                    for (int k = first + 1; k < w.length; k++) {
                        String a = w[k];
                        int type, size = 1;
                        long v;
                        if (a.startsWith("b")) {
                            type = a.charAt(1) - '0';
                            v = Integer.parseInt(a.substring(3));
                        } else if (a.startsWith("@")) {
                            type = 64;
                            size = 2;
                            v = places.getOrDefault(a.substring(1), 0);
                        } else {
                            char kind = Character.isLetter(a.charAt(0)) ? a.charAt(0) : 0;
                            v = Long.parseLong(kind == 0 ? a : a.substring(1));
                            if (kind == 0)
                                kind = v >= -128 && v <= 255 ? (v < 0 ? 's' : 'u') : v == (short) v ? 'h' : 'w';
                            type = 32 + 16 * "ushw".indexOf(kind);
                            size = kind == 'h' ? 2 : kind == 'w' ? 4 : 1;
                        }
                        for (int b = size - 1; pass == 1 && b >= 0; b--) {
                            codes.write(k == first + 1 && b == size - 1 ? op : 0);
                            types.write(b == size - 1 ? type : 0);
                            values.write((int) (v >> 8 * b));
                        }
                        at += size;
                    }
                }
            }
        }
        offsets[scripts.length] = (short) codes.size();
        codes.write(2);
        ScriptVm vm = new ScriptVm(Play.game());
        vm.load(scripts.length, offsets, codes.toByteArray(), types.toByteArray(), values.toByteArray());
        vm.setBank(6, slots);
        vm.enter(0);
        return vm;
    }

    // ScriptVm: the five operand kinds decode to their values, and each instruction starts where
    // the operands of the one before end; set and get with three operands name bank and slot.
    @Test
    public void vmDecodesTheFiveOperandKinds() throws Exception {
        int[] slots = new int[10];
        ScriptVm vm = vm(slots, "35 b6.0 u200; 35 b6.1 s-5; 35 b6.2 h-2; 35 b6.3 h4660; 35 b6.4 w-70000;"
                + " 35 b6.5 w305419896; 35 b6.6 b6.0; 35 6 7 9; 36 6 7 b6.8; 2 0");
        vm.run();
        assertArrayEquals(new int[] {200, -5, -2, 4660, -70000, 305419896, 200, 9, 9, 0}, slots);
        assertTrue(vm.finished);
    }

    // ScriptVm: each arithmetic and compare opcode leaves its value in results[op] (bank 1), or,
    // given one more operand, stores it in that slot and leaves 0.
    @Test
    public void vmArithmeticAndComparesGiveTheirResultOrStoreIt() throws Exception {
        int[][] cases = { // op, operands..., value
            {9, -5, 5}, {10, 7, -3, 4}, {11, 7, -3, 10}, {12, 7, -3, -21}, {13, -7, 2, -3}, {14, -7, 2, -1},
            {15, 3, 3, 1}, {16, 3, 4, 1}, {17, 3, 4, 0}, {18, 4, 4, 1}, {19, 3, 4, 0}, {20, 5, 1, 5, 1},
            {23, 12, 10, 8}, {24, 12, 10, 14}, {25, 12, 10, 6}, {26, 12, 10, 4}, {27, 5, -6}, {28, 3, 4, 48},
            {29, -48, 4, -3}, {30, 0x4321, 1, 2},
            // no store form: min and max of two or three, pick, move
            {21, 4, 9, 4}, {21, 4, -2, 9, -2}, {22, 4, -2, 4}, {22, 4, -2, 9, 9}, {34, 1, 5, 6, 5}, {34, 0, 5, 6, 6}};
        for (int[] c : cases) {
            StringBuilder op = new StringBuilder().append(c[0]);
            for (int i = 1; i < c.length - 1; i++)
                op.append(' ').append(c[i]);
            boolean stores = c[0] != 21 && c[0] != 22 && c[0] != 34;
            int[] slots = new int[3];
            vm(slots, op + "; 35 b6.0 b1." + c[0] + (stores ? "; " + op + " b6.1; 35 b6.2 b1." + c[0] : "") + "; 2 0").run();
            int want = c[c.length - 1];
            assertArrayEquals("op " + c[0], stores ? new int[] {want, want, 0} : new int[] {want, 0, 0}, slots);
        }
    }

    // ScriptVm: jumps on <= 0 and > 0, repeat/until runs a body n times, a call keeps the
    // caller's repeat count and returns past n bytes, '!' ends a run, a delay skips runs, goto
    // enters a script and end finishes it.
    @Test
    public void vmJumpsRepeatsCallsAndReturns() throws Exception {
        int[] slots = new int[9];
        ScriptVm vm = vm(slots,
                "6 3; loop: 10 b6.0 1 b6.0; 8 @loop; 32 0 @a; 35 b6.1 99; a: 33 0 @b; 35 b6.2 7;"
                        + " b: 6 2; c: 3 1; 35 b6.4 1; 8 @c; 10! b6.5 1 b6.5; 40! 2; 35 b6.6 1; 5 2",
                "10 b6.3 1 b6.3; 4 2",
                "35 b6.7 1; 2 0; 35 b6.8 1");
        vm.run();
        assertArrayEquals(new int[] {3, 0, 7, 2, 0, 1, 0, 0, 0}, slots);
        assertFalse("'!' ends the run, not the script", vm.finished);
        for (int run = 0; run < 3; run++)
            vm.run();
        assertEquals("the delay of 2 skips two runs", 0, slots[6]);
        vm.run();
        assertArrayEquals(new int[] {3, 0, 7, 2, 0, 1, 1, 1, 0}, slots);
        assertTrue(vm.finished);
    }

    // ScriptVm op 38: with one case value it falls through on the value of the last move and jumps
    // otherwise; with two it falls through when low < value <= high.
    @Test
    public void vmSwitchFallsThroughOnItsCases() throws Exception {
        int[] slots = new int[1];
        vm(slots, "37 7; 38 7 @n1; 10 b6.0 1 b6.0; n1: 38 8 @n2; 10 b6.0 10 b6.0; n2: 38 6 7 @n3;"
                + " 10 b6.0 100 b6.0; n3: 38 7 9 @n4; 10 b6.0 1000 b6.0; n4: 2 0").run();
        assertEquals(101, slots[0]);
    }

    // BinImageBank: the header's offsets find an entry both in the file and in the preloaded data,
    // getPackedValue reads entry 97's height and the sprite sizes a 150x100 picture's width and
    // height from their PNG headers, and the cache evicts the least recently used image.
    @Test
    public void bankFindsEntriesAndEvictsTheLeastRecentlyUsed() throws Exception {
        BinImageBank bank = new BinImageBank('i', 220, 3);
        for (int e : new int[] {0, 97, 219}) {
            Image image = bank.getImage(e);
            DataInputStream in = bank.openEntry(e);
            in.skipBytes(16);
            assertEquals("entry " + e, image.getWidth(), in.readInt());
            assertEquals("entry " + e, image.getHeight(), in.readInt());
        }
        bank.close();
        assertEquals(bank.getImage(97).getHeight(), bank.getPackedValue(97));
        assertEquals(bank.getImage(0).getWidth(), bank.getSpriteWidth(0));
        assertEquals(bank.getImage(0).getHeight(), bank.getSpriteHeight(0));
        bank.clearCache();
        Image a = bank.getImage(1), b = bank.getImage(2), c = bank.getImage(3);
        assertSame(a, bank.getImage(1));
        bank.getImage(4);
        assertSame(c, bank.getImage(3));
        assertSame(a, bank.getImage(1));
        assertNotSame("2 was the least recently used", b, bank.getImage(2));
    }

    // MainCanvas: a packed id is base << 4 | width; values go low byte first to base + index *
    // width, read back unsigned in that width, and nothing is read or written past byte 2361.
    @Test
    public void packedValuesKeepTheirWidthAndBase() throws Exception {
        byte[] record = (byte[]) Play.field(MainCanvas.class, "recordData");
        byte[] before = record.clone();
        try {
            MainCanvas.writePacked(0x12345678, 100 << 4 | 4, 1);
            assertArrayEquals(new byte[] {before[103], 0x78, 0x56, 0x34, 0x12, before[108]}, Arrays.copyOfRange(record, 103, 109));
            assertEquals(0x12345678, MainCanvas.readPacked(100 << 4 | 4, 1));
            assertEquals(0x3456, MainCanvas.readPacked(105 << 4 | 2, 0));
            MainCanvas.writePacked(-2, 100 << 4 | 2, 0);
            assertEquals(0xfffe, MainCanvas.readPacked(100 << 4 | 2, 0));
            assertEquals("the next value is untouched", 0x12345678, MainCanvas.readPacked(100 << 4 | 4, 1));
            MainCanvas.writePacked(0x01020304, 2360 << 4 | 4, 0);
            assertEquals(0x0304, MainCanvas.readPacked(2360 << 4 | 4, 0));
            assertEquals(0, MainCanvas.readPacked(2358 << 4 | 4, 1));
        } finally {
            System.arraycopy(before, 0, record, 0, record.length);
        }
    }

    // ItemNames.layout: each line is the longest run that fits the width in the game font (five
    // glyphs here just fit), the lines cover the text in order, and at most maxLines are made.
    @Test
    public void layoutFillsEachLineToTheWidth() throws Exception {
        String text = "海上贸易需要耐心：买低卖高，小心海盗与风暴。Trade winds blow 1501";
        int width = MainCanvas.font.substringWidth(text, 0, 5);
        byte[] lines = ItemNames.layout(text, width, 12);
        assertEquals(5, lines[1]);
        int start = 0;
        for (int k = 1; k <= lines[0]; k++) {
            assertTrue(MainCanvas.font.substringWidth(text, start, lines[k]) <= width);
            if (start + lines[k] < text.length())
                assertTrue("line " + k + " takes all that fits", MainCanvas.font.substringWidth(text, start, lines[k] + 1) > width);
            start += lines[k];
        }
        assertEquals(text.length(), start);
        assertArrayEquals(new byte[] {2, lines[1], lines[2]}, ItemNames.layout(text, width, 2));
        assertArrayEquals("a glyph wider than the line still goes", new byte[] {2, 1, 1}, ItemNames.layout("海海", 4, 2));
    }

    // MainScreen.formatMoney: up to 10000 in full, above it in 万 rounded down, above 9999999 999万.
    @Test
    public void moneyAbove10000IsShownIn10000s() {
        assertEquals("10000", MainScreen.formatMoney(10000));
        assertEquals("1万", MainScreen.formatMoney(19999));
        assertEquals("999万", MainScreen.formatMoney(20000000));
    }
}
