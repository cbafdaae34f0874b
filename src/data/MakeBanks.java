import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Writes the game's resources from the readable tables beside this file:
 *
 *   java src/data/MakeBanks.java <outDir> [tableDir, default src/data]
 *
 * Files written: the banks l, r, 1, i, b, u (BinImageBank format: a count byte, that many
 * big-endian int offsets from the data start, the last one only marking the end, then the
 * data) and the sounds a0 .. a13 (silent MIDI) and a102 (silent WAV).
 *   art.txt    image sizes and colours of the banks l, i, b, u (flat PNGs)
 *   world.txt  sea areas and map bank 1, ports, goods, ships, boats, routes, finds
 *   texts.txt  the text tables of the r bank
 *   story.txt  talk scenes and their lines
 *   events.txt event scripts, assembled into ScriptVm's opcode, type and value arrays
 */
public class MakeBanks {
    static Path tables;
    static int findCount;

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java MakeBanks.java <outDir> [tableDir]");
            System.exit(2);
        }
        Path out = Paths.get(args[0]);
        tables = Paths.get(args.length > 1 ? args[1] : "src/data");
        Files.createDirectories(out);

        Map<Character, TreeMap<Integer, int[]>> art = readArt();
        for (char bank : "libu".toCharArray()) {
            List<byte[]> images = new ArrayList<>();
            for (int[] a : art.get(bank).values())
                images.add(png(a[0], a[1], a[2]));
            write(out, "" + bank, bank(images));
        }
        World world = new World();
        write(out, "1", bank(world.maps()));
        write(out, "r", bank(tableBank(world)));
        // Sounds: ids below 100 are MIDI, 100 to 199 WAV (SoundPlayer).
        for (int id = 0; id <= 13; id++)
            write(out, "a" + id, silentMidi());
        write(out, "a102", silentWav());
    }

    // ---------------------------------------------------------------- the r bank, in order

    /** The entries of the r bank in the order StartScreen.load reads them. */
    static List<byte[]> tableBank(World w) throws IOException {
        Map<String, List<String>> texts = readTexts();
        Story story = new Story();
        List<byte[]> r = new ArrayList<>();
        r.add(new Events(w).entry());                        // MainScreen.loadEventScript
        r.add(names(texts.get("notices")));                  // noticeTexts
        r.add(w.animations());                               // ShopScreen.loadAnimations
        r.add(w.goods());                                    // ShopScreen.loadItems
        r.add(w.ships());                                    // BattleField.loadBoatData
        r.add(w.cards());                                    // ShopScreen.loadCards
        r.add(w.ports());                                    // ShopScreen.loadCities
        r.add(w.markers());                                  // ShopScreen.loadMarkers
        r.add(w.finds());                                    // BattleField.loadFinds
        r.add(w.entries());                                  // BattleField.loadEntries
        r.add(w.areas());                                    // BattleField.loadMap
        r.add(w.boats());                                    // BattleField.loadBoats
        r.add(w.routes());                                   // BattleField.loadPaths
        r.add(story.scenes());                               // MainScreen.loadScenes
        r.add(w.pictures());                                 // ShopScreen.loadStats
        r.add(effects(texts.get("effects")));                // Effects.load
        r.add(names(texts.get("spare")));                    // read and dropped
        r.add(names(texts.get("ports")));                    // cityNames
        r.add(names(texts.get("finddesc")));                 // cardDescriptions
        r.add(names(texts.get("findnames")));                // discoveryNames
        r.add(names(texts.get("help")));                     // the help pages
        r.add(names(texts.get("messages")));                 // messages
        r.add(names(story.lines));                           // dialogueTexts
        r.add(names(texts.get("characters")));               // characterNames
        r.add(names(texts.get("choices")));                  // choiceTexts
        r.add(names(texts.get("goods")));                    // ShopScreen.names
        check(texts.get("ports").size() == w.portCount, "one port name per port");
        check(texts.get("findnames").size() == findCount, "one find name per find");
        check(texts.get("finddesc").size() == findCount, "one description per find");
        check(texts.get("goods").size() == w.goodsCount, "one name per goods");
        check(texts.get("messages").size() >= 58, "messages 0-57 are read by MainScreen");
        return r;
    }

    /** ItemNames: an unsigned short count, then the strings in writeUTF form. */
    static byte[] names(List<String> list) throws IOException {
        Out o = new Out();
        o.writeShort(list.size());
        for (String s : list)
            o.writeUTF(s);
        return o.bytes();
    }

    /** Effects.load: a count byte, then the strings in writeUTF form. */
    static byte[] effects(List<String> list) throws IOException {
        Out o = new Out();
        o.writeByte(list.size());
        for (String s : list)
            o.writeUTF(s);
        return o.bytes();
    }

    // ---------------------------------------------------------------- world.txt

    static final class World {
        int sceneCount, portCount, goodsCount, pictureCount, menuRows, entryCount;
        int[] entryCells;
        byte[] grid = new byte[224];
        int[][] areaPos;
        byte[][] ground, overlay;
        List<int[]> ports = new ArrayList<>(), goods = new ArrayList<>(), ships = new ArrayList<>();
        List<int[]> boats = new ArrayList<>(), routes = new ArrayList<>(), finds = new ArrayList<>();
        Map<Integer, int[]> menus = new TreeMap<>();
        static final byte[] TILE_MASK = {0, 1, 0, 1, 0, 1, 0, 1, 1, 0, 0, 1, 0, 0, 0, 0, 0, 1, 1, 0, 0, 1, 0, 0};

        World() throws IOException {
            Arrays.fill(grid, (byte) 43);
            for (String[] t : rows("world.txt")) {
                int[] v = ints(t, 1);
                switch (t[0]) {
                    case "scenes":
                        sceneCount = v[0];
                        areaPos = new int[sceneCount][];
                        ground = new byte[sceneCount][1024];
                        overlay = new byte[sceneCount][1024];
                        break;
                    case "entrycells": entryCells = v; break;
                    case "area":
                        check(v[0] != 43 && v[1] < 16 && v[2] < 14, "area " + v[0]);
                        grid[v[2] * 16 + v[1]] = (byte) v[0];
                        areaPos[v[0]] = new int[] {v[1], v[2]};
                        break;
                    case "land":
                        for (int y = v[2]; y < v[2] + v[4]; y++)
                            for (int x = v[1]; x < v[1] + v[3]; x++)
                                ground[v[0]][y * 32 + x] = 1;
                        break;
                    case "mark": overlay[v[0]][v[2] * 32 + v[1]] = (byte) v[3]; break;
                    case "port":
                        check(v[0] == ports.size(), "ports in order");
                        int[] p = Arrays.copyOf(ints(t, 1), 36);
                        for (int i = 13, card = 0; i < t.length; i++, card++) {   // kind/picture/portrait
                            String[] c = t[i].split("/");
                            check(card < 8 && c.length == 3, "port " + v[0] + ": at most 8 cards");
                            p[12 + card] = Integer.parseInt(c[0]);
                            p[20 + card] = Integer.parseInt(c[1]);
                            p[28 + card] = Integer.parseInt(c[2]);
                        }
                        ports.add(p);
                        break;
                    case "pictures": pictureCount = v[0]; break;
                    case "menu": menus.put(v[0], Arrays.copyOfRange(v, 1, v.length)); break;
                    case "menus": menuRows = v[0]; break;
                    case "goods": check(v[0] == goods.size(), "goods in order"); goods.add(v); break;
                    case "ship": check(v[0] == ships.size(), "ships in order"); ships.add(v); break;
                    case "boat": check(v[0] == boats.size(), "boats in order"); boats.add(v); break;
                    case "route": check(v[0] == routes.size(), "routes in order"); routes.add(v); break;
                    case "find": check(v[0] == finds.size(), "finds in order"); finds.add(v); break;
                    case "entries": entryCount = v[0]; break;
                    default: throw new IllegalArgumentException("world.txt: " + t[0]);
                }
            }
            portCount = ports.size();
            goodsCount = goods.size();
            findCount = finds.size();
            // The counts must fit the save layout of BattleField.saveState.
            check(portCount == 27, "27 ports");
            check(sceneCount >= 41, "at least 41 sea areas");
            check(findCount <= 27, "at most 27 finds");
            check(boats.size() <= 100, "at most 100 boats");
            check(entryCount == 9, "9 entry flags");
            check(grid[6 * 16 + 5] == 7, "the start area (5,6) is scene 7");
            for (int s = 0; s < sceneCount; s++)
                for (int d = 0; d < 4; d++)
                    check(sea(s, entryCells[2 * d], entryCells[2 * d + 1]), "entry cell of scene " + s);
            for (int[] p : ports)
                if (p[1] >= 0)
                    check(sea(p[1], p[2], p[3]), "port " + p[0] + " lies on sea");
            for (int[] b : boats) {
                int[] r = routes.get(b[2]);
                for (int i = 1; i < r.length; i += 2)
                    check(sea(b[1], r[i], r[i + 1]), "route " + b[2] + " of boat " + b[0] + " on sea");
            }
        }

        boolean sea(int scene, int x, int y) {
            return x >= 0 && x < 32 && y >= 0 && y < 32 && TILE_MASK[ground[scene][y * 32 + x]] == 0;
        }

        /** The /1 map bank: entry s is scene s, 1024 ground tiles then 1024 overlay images. */
        List<byte[]> maps() {
            List<byte[]> list = new ArrayList<>();
            for (int s = 0; s < sceneCount; s++) {
                byte[] e = Arrays.copyOf(ground[s], 2048);
                System.arraycopy(overlay[s], 0, e, 1024, 1024);
                list.add(e);
            }
            return list;
        }

        /** loadAnimations: picture k is one frame with one part, image k of /i. */
        byte[] animations() throws IOException {
            Out o = new Out();
            o.writeByte(pictureCount);                         // sprite animations
            for (int k = 0; k < pictureCount; k++) o.writeByte(k);
            for (int k = 0; k < pictureCount; k++) o.writeByte(1);
            o.writeByte(pictureCount);                         // frames
            for (int field = 0; field < 4; field++)            // bounds: left, top, right, bottom
                for (int k = 0; k < pictureCount; k++) o.writeByte(field < 2 ? 0 : 100);
            for (int k = 0; k < pictureCount; k++) o.writeByte(1);      // parts per frame
            for (int k = 0; k < pictureCount; k++) o.writeShort(k);     // first part
            o.writeShort(pictureCount);                        // parts
            for (int k = 0; k < pictureCount; k++) o.writeByte(k + 1);  // image + 1 (0 = none)
            for (int k = 0; k < pictureCount * 3; k++) o.writeByte(0);  // x, y, transform
            return o.bytes();
        }

        /** loadStats: the animation table drawAnimation reads; picture k is frame k. */
        byte[] pictures() throws IOException {
            Out o = new Out();
            o.writeByte(pictureCount);
            for (int k = 0; k < pictureCount; k++) o.writeByte(k);
            for (int k = 0; k < pictureCount; k++) o.writeByte(1);
            o.writeByte(pictureCount);
            for (int k = 0; k < pictureCount; k++) o.writeByte(k);
            return o.bytes();
        }

        /** loadItems: counts, an icon and six prices per goods, four stocked goods per port. */
        byte[] goods() throws IOException {
            Out o = new Out();
            o.writeShort(goodsCount);
            o.writeShort(portCount);
            for (int[] g : goods) {
                o.writeByte(g[1]);
                for (int c = 0; c < 6; c++) o.writeShort(g[2 + c]);
            }
            for (int[] p : ports)
                for (int i = 0; i < 4; i++) o.writeByte(p[8 + i]);
            return o.bytes();
        }

        /** loadBoatData: 8 headings x 6 offset bytes (all 0), then hull, crew, fire, capacity, 0. */
        byte[] ships() throws IOException {
            Out o = new Out();
            o.writeByte(ships.size());
            o.write(new byte[ships.size() * 48]);
            for (int[] s : ships) {
                for (int f = 1; f <= 4; f++) o.writeShort(s[f]);
                o.writeShort(0);
            }
            return o.bytes();
        }

        /** loadCards: eight icons per card kind. */
        byte[] cards() throws IOException {
            Out o = new Out();
            o.writeByte(menuRows);
            byte[] icons = new byte[menuRows * 8];
            for (Map.Entry<Integer, int[]> m : menus.entrySet())
                for (int i = 0; i < m.getValue().length; i++)
                    icons[m.getKey() * 8 + i] = (byte) m.getValue()[i];
            o.write(icons);
            return o.bytes();
        }

        /**
         * loadCities: 31 bytes per port: 0 price column, 1 picture, 2 and 3 tile x and y, 4
         * industry / 128, 5 commerce / 128, 6 unused, 7-14 card kinds, 15-22 card pictures,
         * 23-30 card portraits.
         */
        byte[] ports() throws IOException {
            Out o = new Out();
            o.writeByte(portCount);
            for (int[] p : ports) {
                byte[] rec = new byte[31];
                rec[0] = (byte) p[4]; rec[1] = (byte) p[5]; rec[2] = (byte) p[2]; rec[3] = (byte) p[3];
                rec[4] = (byte) p[6]; rec[5] = (byte) p[7];
                for (int i = 0; i < 8; i++) {
                    rec[7 + i] = (byte) p[12 + i];
                    rec[15 + i] = (byte) p[20 + i];
                    rec[23 + i] = (byte) p[28 + i];
                }
                o.write(rec);
            }
            return o.bytes();
        }

        /** loadMarkers: one type 4 marker per port with a scene: map, type, target, x, y. */
        byte[] markers() throws IOException {
            Out o = new Out();
            List<int[]> marked = new ArrayList<>();
            for (int[] p : ports) if (p[1] >= 0) marked.add(p);
            o.writeShort(marked.size());
            for (int[] p : marked) {
                o.writeByte(p[1]); o.writeByte(4); o.writeShort(p[0]); o.writeByte(p[2]); o.writeByte(p[3]);
            }
            return o.bytes();
        }

        /** loadFinds: count, then categories, pictures and sizes. */
        byte[] finds() throws IOException {
            Out o = new Out();
            o.writeByte(findCount);
            for (int f = 1; f <= 3; f++)
                for (int[] d : finds) o.writeByte(d[f]);
            return o.bytes();
        }

        /** loadEntries: count, then 4 bytes each. */
        byte[] entries() throws IOException {
            Out o = new Out();
            o.writeByte(entryCount);
            o.write(new byte[entryCount * 4]);
            return o.bytes();
        }

        /** loadMap: per scene its grid place and 8 entry bytes, then the 16x14 grid. */
        byte[] areas() throws IOException {
            Out o = new Out();
            o.writeShort(sceneCount);
            for (int s = 0; s < sceneCount; s++) {
                int[] pos = areaPos[s] == null ? new int[] {-1, -1} : areaPos[s];
                o.writeShort(pos[0]);
                o.writeShort(pos[1]);
                for (int c : entryCells) o.writeByte(c);
            }
            o.write(grid);
            return o.bytes();
        }

        /** loadBoats: scene, route, state, speed, type, then hull, crew (shorts), fire (byte). */
        byte[] boats() throws IOException {
            Out o = new Out();
            o.writeShort(boats.size());
            for (int[] b : boats) {
                for (int f = 1; f <= 5; f++) o.writeByte(b[f]);
                o.writeShort(b[6]); o.writeShort(b[7]); o.writeByte(b[8]);   // skipped for boat 0
            }
            return o.bytes();
        }

        /** loadPaths: route and point counts, first point and length of each route, points. */
        byte[] routes() throws IOException {
            Out o = new Out();
            int points = 0;
            for (int[] r : routes) points += r.length / 2;
            o.writeShort(routes.size());
            o.writeShort(points);
            int first = 0;
            for (int[] r : routes) { o.writeShort(first); first += r.length / 2; }
            for (int[] r : routes) o.writeByte(r.length / 2);
            for (int[] r : routes)
                for (int i = 1; i < r.length; i += 2) { o.writeByte(0); o.writeByte(r[i]); o.writeByte(r[i + 1]); }
            return o.bytes();
        }
    }

    // ---------------------------------------------------------------- story.txt

    static final class Story {
        List<String> lines = new ArrayList<>();
        int[] portraits;
        Map<Integer, int[]> scenes = new TreeMap<>();       // id -> first line, count
        List<int[]> speakers = new ArrayList<>();           // speaker, side per line

        Story() throws IOException {
            int scene = -1;
            for (String raw : Files.readAllLines(tables.resolve("story.txt"), StandardCharsets.UTF_8)) {
                String line = raw.trim();
                if (line.isEmpty() || line.startsWith("#"))
                    continue;
                String[] t = line.split("\\s+", 3);
                if (t[0].equals("portraits") || t[0].equals("scene")) {
                    int[] v = ints(strip(line).split("\\s+"), 1);
                    if (t[0].equals("portraits")) {
                        portraits = v;
                    } else {
                        scene = v[0];
                        scenes.put(scene, new int[] {lines.size(), 0});
                    }
                } else {
                    check(scene >= 0 && t.length == 3, "story.txt: " + line);
                    speakers.add(new int[] {Integer.parseInt(t[0]), Integer.parseInt(t[1])});
                    lines.add(t[2]);
                    scenes.get(scene)[1]++;
                }
            }
        }

        /**
         * loadScenes: portraits, scene count, line count, each scene's first line (short) and
         * line count (byte), and a speaker and side byte per line.  Quest pages read scene
         * 46 + page and rumours scene 68 + find, so there are 68 + finds scenes.
         */
        byte[] scenes() throws IOException {
            int count = 68 + findCount;
            check(scenes.keySet().stream().allMatch(s -> s < count), "scene ids below 68 + finds");
            Out o = new Out();
            o.writeByte(portraits.length);
            for (int p : portraits) o.writeByte(p);
            o.writeByte(count);
            o.writeShort(lines.size());
            for (int s = 0; s < count; s++) o.writeShort(scenes.getOrDefault(s, new int[] {0, 1})[0]);
            for (int s = 0; s < count; s++) o.writeByte(scenes.getOrDefault(s, new int[] {0, 1})[1]);
            for (int[] sp : speakers) {
                check(sp[0] < portraits.length, "speaker has a portrait");
                o.writeByte(sp[0]);
                o.writeByte(sp[1]);
            }
            return o.bytes();
        }
    }

    // ---------------------------------------------------------------- events.txt

    /** Opcodes of ScriptVm.run, by the names events.txt uses. */
    static final Map<String, Integer> OPS = new LinkedHashMap<>();
    static {
        String[] names = {
            "wait", "print", "end", "call", "ret", "goto", "repeat", "norepeat", "until", "abs",
            "add", "sub", "mul", "div", "mod", "eq", "lt", "gt", "le", "ge",
            "within", "min", "max", "and", "or", "xor", "clr", "not", "shl", "shr",
            "nibble", "rand", "jle", "jg", "pick", "set", "get", "move", "case", "jump",
            "delay", "loadport", "flag", "talk", "caption", "scene", "rumour", "mode", "say", "place",
            "choose", "discover", "hazard", "-", "notice", "weather", "show", "hide", "save", "sail",
            "newship", "fight", "clearslots", "resetslots", "view", "fightend"};
        for (int i = 0; i < names.length; i++)
            OPS.put(names[i], i);
    }

    static final class Events {
        final World world;
        final TreeMap<Integer, List<String[]>> scripts = new TreeMap<>();

        Events(World world) throws IOException {
            this.world = world;
            List<String[]> current = null;
            for (String[] t : rows("events.txt")) {
                if (t[0].startsWith(":")) {
                    current = new ArrayList<>();
                    scripts.put(Integer.parseInt(t[0].substring(1)), current);
                } else {
                    current.add(t);
                }
            }
        }

        /** Operand sizes in value bytes: labels are always 16 bit. */
        static int size(String a) {
            if (a.startsWith("@") || a.startsWith("b")) return a.startsWith("@") ? 2 : 1;
            long v = Long.parseLong(a);
            return v >= -128 && v <= 255 ? 1 : v >= Short.MIN_VALUE && v <= Short.MAX_VALUE ? 2 : 4;
        }

        /**
         * The layout loadEventScript reads: an unsigned short count N, N + 1 short offsets
         * (the last is the size S), S + 1 opcode bytes (a nonzero one after the end stops the
         * operand scan of the last instruction), S type bytes and S value bytes.  Each
         * instruction's first operand shares its opcode's position; later operands follow at
         * positions whose opcode is 0.  Types: 32 unsigned byte, 48 signed byte, 64 short,
         * 80 int, 0-6 a bank slot.
         */
        byte[] entry() throws IOException {
            int n = scripts.lastKey() + 1;
            short[] offsets = new short[n + 1];
            ByteArrayOutputStream codes = new ByteArrayOutputStream();
            ByteArrayOutputStream types = new ByteArrayOutputStream();
            ByteArrayOutputStream values = new ByteArrayOutputStream();
            for (int id = 0; id < n; id++) {
                offsets[id] = (short) codes.size();
                List<String[]> body = scripts.getOrDefault(id, List.of());
                Map<String, Integer> labels = new HashMap<>();
                int at = 0;
                for (String[] t : body) {                      // pass 1: places of labels
                    if (t[0].startsWith("@")) { labels.put(t[0], at); continue; }
                    for (int i = 1; i < t.length; i++) at += size(t[i]);
                }
                for (String[] t : body) {                      // pass 2: code
                    if (t[0].startsWith("@")) continue;
                    boolean stop = t[0].endsWith("!");
                    String name = stop ? t[0].substring(0, t[0].length() - 1) : t[0];
                    Integer op = OPS.get(name);
                    check(op != null && t.length > 1, "script " + id + ": " + String.join(" ", t));
                    validate(id, name, t);
                    for (int i = 1; i < t.length; i++) {
                        String a = t[i];
                        int size = size(a);
                        long v;
                        int type;
                        if (a.startsWith("@")) {
                            check(labels.containsKey(a), "script " + id + ": no place " + a);
                            v = labels.get(a); type = 64;
                        } else if (a.startsWith("b")) {
                            String[] s = a.substring(1).split("\\.");
                            type = Integer.parseInt(s[0]); v = Integer.parseInt(s[1]);
                            check(type <= 6 && v <= 127, "bank slot " + a);
                        } else {
                            v = Long.parseLong(a);
                            type = size == 1 ? (v < 0 ? 48 : 32) : size == 2 ? 64 : 80;
                        }
                        codes.write(i == 1 ? (op | (stop ? 0x80 : 0)) : 0);
                        types.write(type);
                        for (int b = size - 1; b >= 0; b--) {
                            values.write((int) (v >> (8 * b)));
                            if (b > 0) { codes.write(0); types.write(0); }
                        }
                    }
                }
            }
            offsets[n] = (short) codes.size();
            codes.write(OPS.get("end"));                       // the stop after the last script
            Out o = new Out();
            o.writeShort(n);
            for (short s : offsets) o.writeShort(s);
            o.write(codes.toByteArray());
            o.write(types.toByteArray());
            o.write(values.toByteArray());
            return o.bytes();
        }

        /** Cross-checks of the ops that name places in the world. */
        void validate(int id, String op, String[] t) {
            int[] v = new int[t.length - 1];
            for (int i = 1; i < t.length; i++)
                v[i - 1] = t[i].matches("-?\\d+") ? Integer.parseInt(t[i]) : Integer.MIN_VALUE;
            switch (op) {
                case "place":    // x y scene find
                    check(v.length == 4 && v[3] < findCount && world.sea(v[2], v[0], v[1]), "place in script " + id);
                    break;
                case "hazard":   // x y w h scene link
                    check(v.length == 6 && v[5] < world.sceneCount, "hazard in script " + id);
                    for (int y = v[1]; y <= v[1] + v[3]; y++)
                        for (int x = v[0]; x <= v[0] + v[2]; x++)
                            check(world.sea(v[4], x, y), "hazard on sea in script " + id);
                    break;
                case "fight":    // first boat, count, revive
                    check(v.length == 3 && v[0] >= 1 && v[0] + v[1] <= world.boats.size(), "fight in script " + id);
                    break;
                case "discover":
                    check(v[0] < findCount, "discover in script " + id);
                    break;
                default:
                    break;
            }
        }
    }

    // ---------------------------------------------------------------- texts.txt, art.txt

    static Map<String, List<String>> readTexts() throws IOException {
        Map<String, List<String>> map = new HashMap<>();
        List<String> current = null;
        for (String raw : Files.readAllLines(tables.resolve("texts.txt"), StandardCharsets.UTF_8)) {
            if (raw.trim().isEmpty() || raw.startsWith("#"))
                continue;
            if (raw.startsWith("[")) {
                current = new ArrayList<>();
                map.put(raw.substring(1, raw.indexOf(']')), current);
                continue;
            }
            int space = raw.indexOf(' ');
            String index = space < 0 ? raw : raw.substring(0, space);
            check(Integer.parseInt(index) == current.size(), "texts.txt: entry out of order: " + raw);
            current.add(space < 0 ? "" : raw.substring(space + 1));
        }
        return map;
    }

    /** For each bank, entry -> {width, height, colour}. */
    static Map<Character, TreeMap<Integer, int[]>> readArt() throws IOException {
        Map<Character, TreeMap<Integer, int[]>> art = new HashMap<>();
        for (String[] t : rows("art.txt")) {
            TreeMap<Integer, int[]> bank = art.computeIfAbsent(t[0].charAt(0), k -> new TreeMap<>());
            String[] size = t[2].split("x");
            int[] image = {Integer.parseInt(size[0]), Integer.parseInt(size[1]), Integer.parseInt(t[3], 16)};
            for (String part : t[1].split(",")) {
                String[] range = part.split("-");
                int from = Integer.parseInt(range[0]);
                int to = Integer.parseInt(range[range.length - 1]);
                for (int e = from; e <= to; e++)
                    bank.put(e, image);
            }
        }
        for (TreeMap<Integer, int[]> bank : art.values())
            for (int e = 0; e < bank.lastKey(); e++)
                bank.putIfAbsent(e, new int[] {8, 8, 0x808080});
        return art;
    }

    // ---------------------------------------------------------------- output formats

    static byte[] png(int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** A count byte (entries + 1), the offsets (the last one marks the end), the data. */
    static byte[] bank(List<byte[]> entries) throws IOException {
        check(entries.size() + 1 <= 255, "a bank holds at most 254 entries");
        Out o = new Out();
        o.writeByte(entries.size() + 1);
        int offset = 0;
        for (byte[] e : entries) { o.writeInt(offset); offset += e.length; }
        o.writeInt(offset);
        for (byte[] e : entries) o.write(e);
        return o.bytes();
    }

    /** A format 0 SMF with one track holding only its end, two beats in. */
    static byte[] silentMidi() throws IOException {
        Out o = new Out();
        o.writeBytes("MThd"); o.writeInt(6); o.writeShort(0); o.writeShort(1); o.writeShort(96);
        o.writeBytes("MTrk"); o.writeInt(5);
        o.write(new byte[] {(byte) 0x81, 0x40, (byte) 0xFF, 0x2F, 0x00});
        return o.bytes();
    }

    /** 16-bit mono PCM at 8000 Hz, 400 zero samples. */
    static byte[] silentWav() throws IOException {
        int data = 800;
        Out o = new Out();
        o.writeBytes("RIFF"); o.writeIntLE(36 + data); o.writeBytes("WAVEfmt ");
        o.writeIntLE(16); o.writeShortLE(1); o.writeShortLE(1); o.writeIntLE(8000); o.writeIntLE(16000);
        o.writeShortLE(2); o.writeShortLE(16);
        o.writeBytes("data"); o.writeIntLE(data); o.write(new byte[data]);
        return o.bytes();
    }

    // ---------------------------------------------------------------- helpers

    static final class Out extends DataOutputStream {
        Out() { super(new ByteArrayOutputStream()); }
        byte[] bytes() { return ((ByteArrayOutputStream) out).toByteArray(); }
        void writeIntLE(int v) throws IOException { writeShortLE(v); writeShortLE(v >> 16); }
        void writeShortLE(int v) throws IOException { write(v); write(v >> 8); }
    }

    /** The non-empty lines of a table, comments ('#' to the end of the line) removed, split. */
    static List<String[]> rows(String file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String raw : Files.readAllLines(tables.resolve(file), StandardCharsets.UTF_8)) {
            String line = strip(raw).trim();
            if (!line.isEmpty())
                rows.add(line.split("\\s+"));
        }
        return rows;
    }

    static String strip(String line) {
        int hash = line.indexOf('#');
        return hash < 0 ? line : line.substring(0, hash);
    }

    /** Numbers from token 'from' on; '-' reads as -1 and "a/b/c" tokens are skipped. */
    static int[] ints(String[] t, int from) {
        int[] v = new int[t.length - from];
        int n = 0;
        for (int i = from; i < t.length; i++) {
            if (t[i].contains("/")) continue;
            v[n++] = t[i].equals("-") ? -1 : Integer.parseInt(t[i]);
        }
        return Arrays.copyOf(v, n);
    }

    static void check(boolean ok, String what) {
        if (!ok)
            throw new IllegalStateException("MakeBanks: " + what);
    }

    static void write(Path dir, String name, byte[] data) throws IOException {
        Files.write(dir.resolve(name), data);
    }
}
