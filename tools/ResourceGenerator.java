// Writes the game's placeholder resources: plain images, role, map and talk files, and MIDI tunes.
// Run from the project folder: java tools/ResourceGenerator.java
// Formats are the ones GameCanvas reads (loadImage, loadRoles, loadMap, loadTalk, createMusicPlayer).

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public class ResourceGenerator {
    /**
     * This path is relative to the working directory, and open puts it in front of every output
     * path.
     */
    static final String OUT = "src/main/resources/res/";

    // One image table for every role file: a frame names its sheet by index.
    static final String[] SHEETS = {"wukong.png", "goods.png", "people.png", "monster.png", "portal.png", "boss.png",
            "shot.png", "shifu.png", "loading.png", "fx.png"};
    /**
     * These are indices into SHEETS and SHEET_SIZES, passed as the sheet argument of act.
     */
    static final int WUKONG = 0, GOODS = 1, PEOPLE = 2, MONSTER = 3, PORTAL = 4, BOSS = 5, SHOT = 6, SHIFU = 7, LOADING = 8, FX = 9;
    /**
     * Holds the width and height in pixels of each sheet, in SHEETS order. images paints each
     * sheet at this size, and role uses it for the size and anchor of every frame.
     */
    static final int[][] SHEET_SIZES = {{20, 32}, {12, 12}, {20, 32}, {24, 28}, {24, 40}, {48, 64}, {10, 10}, {20, 32},
            {32, 32}, {24, 24}};

    /**
     * Each step writes its own files and none reads another's output. A failed write stops the run
     * with an IOException, and the later steps do not run.
     */
    public static void main(String[] args) throws IOException {
        images();
        roles();
        maps();
        talks();
        music();
    }

    // ---- images: int length, then a PNG less its first 16 and last 12 bytes, a spare byte after half+1 bytes

    static void image(String name, int width, int height, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        byte[] bytes = png.toByteArray();
        // The 16 skipped bytes are the PNG signature plus the length and type of the IHDR chunk,
        // and the 12 dropped bytes are the IEND chunk. Worked example: a 100-byte PNG gives a
        // length of 72 and a half of 36. Bytes 16 to 52 (37 bytes) are written first, then the
        // zero, then the remaining 35 kept bytes.
        int length = bytes.length - 16 - 12;
        int half = length / 2;
        DataOutputStream out = open("img/" + name + ".res");
        out.writeInt(length);
        out.write(bytes, 16, half + 1);
        // The spare byte is not counted in the stored length, so each file is length + 5 bytes
        // long.
        out.writeByte(0);
        out.write(bytes, 16 + half + 1, length - half - 1);
        out.close();
    }

    static void images() throws IOException {
        // Each row is {name, width, height, RGB}. The casts below unbox these values, so a
        // mistyped entry fails at run time with a ClassCastException.
        Object[][] screens = {
                {"splogo", 160, 80, 0x3060c0}, {"splogo2", 160, 80, 0xc06030}, {"gamelogo", 240, 320, 0x203050},
                {"gamename", 160, 48, 0xd0a020}, {"cpname", 120, 20, 0x808080}, {"menuback", 64, 32, 0x6080a0},
                {"menuselect", 24, 21, 0xe04040}, {"helpback", 176, 101, 0xf0e0c0}, {"talkkuang", 240, 60, 0xf0f0f0},
                {"pauseback", 32, 32, 0x404060}, {"about", 200, 160, 0xe0e0e0}, {"blood", 86, 20, 0xc02020},
                {"bossblood", 162, 13, 0xc02020}, {"bossname", 38, 52, 0x802020}, {"numexp", 100, 10, 0x202020},
                {"numlevel", 132, 12, 0xf0f0f0}, {"head123", 104, 41, 0xc0a080}, {"head4", 93, 31, 0xa06060},
                {"head5", 50, 44, 0x60a060}, {"head6", 51, 53, 0x6060a0}, {"head8", 40, 44, 0xa0a060},
                {"start", 128, 83, 0x4070b0}, {"triangle", 15, 20, 0x202020}, {"48", 68, 69, 0xd0b060},
                {"stage0", 160, 40, 0xe0c040}, {"stage1", 160, 40, 0xe0c040}, {"stage2", 160, 40, 0xe0c040},
                {"stage3", 160, 40, 0xe0c040}, {"stage4", 160, 40, 0xe0c040}, {"stage5", 160, 40, 0x808080},
                {"tile", 16, 16, 0x805020}, {"earth", 16, 16, 0x503010}, {"sky", 16, 16, 0x90b0e0}};
        for (int i = 0; i < screens.length; i++) {
            image((String) screens[i][0], (Integer) screens[i][1], (Integer) screens[i][2], (Integer) screens[i][3]);
        }
        // Holds one colour per sheet, in SHEETS order, so this array must be at least as long as
        // SHEETS.
        int[] colors = {0xe08020, 0xf0e020, 0x4080c0, 0x40a040, 0x8040c0, 0xa02020, 0xff4000, 0xe0e0e0, 0xffffff, 0xffa000};
        for (int i = 0; i < SHEETS.length; i++) {
            // Dropping the last four characters turns wukong.png into wukong, which image writes
            // as img/wukong.res.
            image(SHEETS[i].substring(0, SHEETS[i].length() - 4), SHEET_SIZES[i][0], SHEET_SIZES[i][1], colors[i]);
        }
    }

    // ---- roles: see GameCanvas.loadRoles, loadRole, loadAction, loadFrame

    // An action: its frame count, the sheet drawn (feet at the role's x, y), and its body and attack boxes or null.
    static int[] act(int frames, int sheet, int[] body, int[] attack) {
        // Layout: [0] is the frame count and [1] the sheet index. [2] and [3] are 1 when the body
        // or attack box exists. [4..7] hold the four body values and [8..11] the four attack
        // values, all zero when that box is absent.
        int[] a = new int[12];
        a[0] = frames;
        a[1] = sheet;
        a[2] = body == null ? 0 : 1;
        a[3] = attack == null ? 0 : 1;
        for (int i = 0; i < 4; i++) {
            a[4 + i] = body == null ? 0 : body[i];
        }
        for (int i = 0; i < 4; i++) {
            a[8 + i] = attack == null ? 0 : attack[i];
        }
        return a;
    }

    /**
     * Writes one role record: type, speed, range, power and hp set among fixed zero fields, then
     * the action count, then for each action its frame count and that many frames.
     */
    static void role(DataOutputStream out, int type, int speed, int range, int power, int hp, int[][] actions) throws IOException {
        out.writeByte(0);
        out.writeUTF("role");
        out.writeByte(type);
        out.writeByte(0);
        out.writeInt(speed);
        out.writeInt(range);
        out.writeInt(power);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(hp);
        out.writeInt(0);
        out.writeByte(actions.length);
        out.writeByte(0);
        // Every frame of an action is written with the same values, so all frames of one action
        // draw the same whole sheet.
        for (int[] a : actions) {
            out.writeByte(a[0]);
            int w = SHEET_SIZES[a[1]][0];
            int h = SHEET_SIZES[a[1]][1];
            for (int f = 0; f < a[0]; f++) {
                out.writeByte(1);
                out.writeInt(0);
                out.writeInt(0);
                out.writeByte(a[1]);
                out.writeInt(0);
                out.writeInt(0);
                out.writeInt(w);
                out.writeInt(h);
                // Worked anchor: a 20x32 sheet gets -10 and -32 here, which centres the image over
                // the role's point with its bottom edge on that point.
                out.writeInt(-w / 2);
                out.writeInt(-h);
                out.writeByte(0);
                out.writeByte(a[2]);
                // The loop bound 4 * flag writes four box values after a flag of 1 and none after
                // a flag of 0.
                for (int i = 0; i < 4 * a[2]; i++) {
                    out.writeInt(a[4 + i]);
                }
                out.writeByte(a[3]);
                for (int i = 0; i < 4 * a[3]; i++) {
                    out.writeInt(a[8 + i]);
                }
            }
        }
    }

    static DataOutputStream roleFile(String name, int roleCount) throws IOException {
        // Writes the shared sheet table and the role count. The caller must then write exactly
        // roleCount roles and close the stream.
        DataOutputStream out = open(name + ".bin");
        out.writeByte(SHEETS.length);
        for (String sheet : SHEETS) {
            out.writeUTF(sheet);
        }
        out.writeInt(roleCount);
        return out;
    }

    static void roles() throws IOException {
        int[] heroBody = {-8, -30, 16, 30};
        int[] heroAttack = {4, -28, 24, 20};
        // 0 stand, 1 spare, 2 crouch, 3 walk, 4 dash, 5 jump, 6 fall, 7-11 attacks, 12 cast, 13 fire, 14 stone,
        // 15 stone attack, 16-18 hurt, 19 dying, 20 blast, 21 freeze shot, 22 spare, 23 hit spark
        int[] frames = {2, 2, 2, 2, 2, 2, 2, 5, 5, 5, 5, 5, 3, 6, 3, 4, 2, 2, 2, 4, 4, 2, 2, 3};
        int[][] hero = new int[24][];
        for (int i = 0; i < 24; i++) {
            // Actions 7 to 11, 13 and 15 get attack boxes, while every hero action keeps the body
            // box.
            boolean attack = i >= 7 && i <= 11 || i == 13 || i == 15;
            // Actions 20, 21 and 23 draw from the effects sheet instead of the hero's sheet.
            int sheet = i == 20 || i == 21 || i == 23 ? FX : WUKONG;
            hero[i] = act(frames[i], sheet, heroBody, attack ? heroAttack : null);
        }
        DataOutputStream out = roleFile("wukong", 1);
        role(out, 0, 4, 0, 10, 100, hero);
        out.close();

        int[][] goods = new int[10][];
        for (int i = 0; i < 10; i++) {
            // The 12x12 body box matches the drawn item exactly, because the goods sheet is 12x12
            // and is anchored at -6, -12.
            goods[i] = act(2, GOODS, new int[] {-6, -12, 12, 12}, null);
        }
        out = roleFile("goods", 1);
        role(out, 0, 0, 0, 0, 1, goods);
        out.close();

        int[][] three = {act(3, SHIFU, null, null), act(3, SHIFU, null, null), act(3, SHIFU, null, null)};
        out = roleFile("shifu", 1);
        role(out, 0, 0, 0, 0, 1, three);
        out.close();

        out = roleFile("loading", 1);
        role(out, 0, 0, 0, 0, 1, new int[][] {act(4, LOADING, null, null)});
        out.close();

        int[] peopleBody = {-8, -30, 16, 30};
        int[][] people = {act(2, PEOPLE, peopleBody, null), act(3, PEOPLE, peopleBody, null), act(3, PEOPLE, peopleBody, null),
                act(3, PEOPLE, peopleBody, new int[] {0, -28, 24, 20})};
        out = roleFile("g0", 1);
        role(out, 0, 2, 40, 10, 100, people);
        out.close();

        // World monsters, by the type byte that Player2 and GameCanvas branch on: role 1 a walker that closes in and
        // attacks (type 5), role 2 the portal (type 12), then the world's other kinds. Each has actions 0 (stand and
        // walk), 1 and 2 (attacks; 1 is the dying or broken look of types 9, 10, 11, 22 and 28), 3 (dying, or the
        // shot of types 17, 23 and 24). Types 9, 18, 19 and 22 hurt by touch, so their action 0 has an attack box.
        int[][][] worlds = {{},
                {{5, 1, 30, 30}, {12, 0, 0, 1}, {2, 1, 30, 30}, {6, 2, 40, 30}, {10, 0, 0, 20}, {11, 0, 0, 20}, {22, 1, 40, 30},
                        {28, 1, 40, 20}},
                {{5, 1, 30, 30}, {12, 0, 0, 1}, {7, 2, 60, 40}, {8, 1, 30, 40}, {9, 0, 100, 20}, {18, 0, 40, 30}, {19, 0, 100, 20},
                        {20, 1, 30, 30}},
                {{5, 1, 30, 30}, {12, 0, 0, 1}, {17, 1, 100, 30}, {23, 0, 100, 30}, {24, 1, 100, 30}, {25, 1, 30, 30},
                        {26, 1, 30, 30}, {27, 1, 30, 30}},
                {{5, 1, 30, 30}, {12, 0, 0, 1}, {29, 1, 30, 30}, {30, 1, 30, 30}, {31, 1, 30, 30}, {32, 1, 30, 30},
                        {33, 1, 30, 30}}};
        int[] body = {-10, -26, 20, 26};
        int[] claw = {-26, -24, 26, 18};
        int[][] portal = {act(2, PORTAL, null, null), act(3, PORTAL, null, null)};
        // Index 0 of worlds is empty, so worlds[world] lines up with the g1 to g4 file numbers.
        // The role count is the number of entries: 8 for worlds 1 to 3 and 7 for world 4.
        for (int world = 1; world <= 4; world++) {
            out = roleFile("g" + world, worlds[world].length);
            for (int[] m : worlds[world]) {
                int type = m[0];
                boolean touch = type == 9 || type == 18 || type == 19 || type == 22;
                boolean shot = type == 17 || type == 23 || type == 24;
                // For the touch types, the body box itself also serves as the attack box of action
                // 0. For the shot types, action 3 draws from the shot sheet and has no attack box.
                int[][] monster = {act(2, MONSTER, body, touch ? body : null), act(3, MONSTER, body, claw), act(3, MONSTER, body, claw),
                        shot ? act(3, SHOT, body, null) : act(3, MONSTER, body, null)};
                // Each entry {type, speed, range, hp} maps to these arguments, with power fixed at
                // 10. Type 12 instead gets the two portal actions, so {12, 0, 0, 1} becomes a
                // portal with speed 0, range 0 and 1 hp.
                role(out, type, m[1], m[2], 10, m[3], type == 12 ? portal : monster);
            }
            out.close();
        }

        // Bosses 13 to 16: 0-5 the boss itself, 5-8 its shots and sparks.
        int[] bossBody = {-20, -60, 40, 60};
        int[] bossTouch = {-16, -56, 32, 40};
        for (int b = 1; b <= 4; b++) {
            int[][] boss = new int[9][];
            for (int i = 0; i < 9; i++) {
                // For bosses 1 to 3, actions 0 to 4 use the boss sheet and actions 5 to 8 the shot
                // sheet. Boss 4 also draws action 5 from the boss sheet. Boss-sheet actions carry
                // both boxes, and shot actions carry none.
                boss[i] = i < 5 || i == 5 && b == 4 ? act(4, BOSS, bossBody, bossTouch) : act(3, SHOT, null, null);
            }
            out = roleFile("b" + b, 1);
            // 12 + b gives types 13 to 16, one per file from b1 to b4, each with speed 2, power 10
            // and hp 300.
            role(out, 12 + b, 2, 0, 10, 300, boss);
            out.close();
        }
    }

    // ---- maps: see GameCanvas.loadMap, loadTile, loadTileFrame

    // A map with ground at groundRow (gaps: column pairs [from, to) without ground), blocks as {row, column, tile} (tile 3
    // a wall or ceiling block, tile 4 the platform that moves 80 px right and back), roles as {row, column, role},
    // drops as {row, column, item, chance, item, chance...}, triggers as the nine strings loadMap reads. The ground's
    // top row is marked -127 (where monsters walk and items land) except within two columns of a block, so the hero's
    // side check meets the block.
    static void map(String name, int columns, int rows, int groundRow, int[][] gaps, int[][] blocks, int[][] roles, int[][] drops,
            String[][] triggers) throws IOException {
        DataOutputStream out = open(name + ".map");
        // Header: columns and rows as single bytes, then two bytes of 16 (the tile size that tile
        // writes). Next come the image count 2 and the tile count 4, which must match the two
        // names and four tile records that follow, and then the number of placed roles.
        out.writeByte(columns);
        out.writeByte(rows);
        out.writeByte(16);
        out.writeByte(16);
        out.writeByte(2);
        out.writeByte(4);
        out.writeByte(roles.length);
        out.writeUTF("tile.png");
        out.writeUTF("earth.png");
        // Cell tile values count from 1 into this list, with 0 meaning no tile. Tile 1 is tile.png
        // with collision 1 and tile 2 is earth.png with collision 0. Tile 3 is tile.png with
        // collision 3. Tile 4 has the path {80,0,0, 0,0,0}, two points at x 80 and x 0, each with
        // time 0.
        tile(out, 0, 1, new int[0]);
        tile(out, 1, 0, new int[0]);
        tile(out, 0, 3, new int[0]);
        tile(out, 0, 1, new int[] {80, 0, 0, 0, 0, 0});
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                // Example: with groundRow 17 and the pit {24, 27}, row 17 and every row below it
                // get ground, except in columns 24, 25 and 26.
                boolean ground = row >= groundRow;
                for (int[] gap : gaps) {
                    ground &= column < gap[0] || column >= gap[1];
                }
                boolean marked = ground && row == groundRow;
                int tile = !ground ? 0 : row == groundRow ? 1 : 2;
                for (int[] block : blocks) {
                    // A block in any row clears the mark on its own column and on two columns each
                    // side. A block at column 10 leaves columns 8 to 12 unmarked.
                    marked &= Math.abs(block[1] - column) > 2;
                    // When several blocks share a cell, the last one listed wins; the same holds
                    // for roles in the loop below.
                    tile = block[0] == row && block[1] == column ? block[2] : tile;
                }
                int role = 0;
                for (int[] r : roles) {
                    if (r[0] == row && r[1] == column) {
                        role = r[2];
                    }
                }
                // Each cell is four bytes: the mark, the role number, the tile number and a zero.
                out.writeByte(marked ? -127 : 0);
                out.writeByte(role);
                out.writeByte(tile);
                out.writeByte(0);
            }
        }
        out.writeByte(drops.length);
        for (int[] drop : drops) {
            // Each drop writes its count of item pairs, then every value, including row and
            // column. {16, 12, 5, 100} gives a count of 1 followed by the four values; a 12-value
            // drop gives a count of 5.
            out.writeInt((drop.length - 2) / 2);
            for (int value : drop) {
                out.writeInt(value);
            }
        }
        // Only the strings of each trigger are written, nine per trigger as trigger builds them,
        // with no count for each trigger.
        out.writeByte(triggers.length);
        for (String[] trigger : triggers) {
            for (String value : trigger) {
                out.writeUTF(value);
            }
        }
        out.close();
    }

    // A one-frame 16x16 tile; path holds {x, y, time} for each point it moves to.
    static void tile(DataOutputStream out, int image, int collision, int[] path) throws IOException {
        out.writeInt(0);
        out.writeInt(0);
        out.writeByte(1);
        // The path point count is path.length / 3, so the 6-value platform path gives 2 and an
        // empty path gives 0. The path values themselves come last.
        out.writeByte(path.length / 3);
        out.writeByte(1);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(0);
        out.writeByte(0);
        out.writeByte(collision);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(16);
        out.writeInt(16);
        // image indexes the map's image names: 0 is the first name written and 1 the second.
        out.writeInt(image);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(16);
        out.writeInt(16);
        out.writeInt(0);
        out.writeInt(0);
        for (int value : path) {
            out.writeInt(value);
        }
    }

    static void background(String name) throws IOException {
        // A background is a 20x25 grid with one image, one tile and no roles. Every cell uses tile
        // 1, and the file ends with empty drop and trigger lists.
        DataOutputStream out = open(name + ".map");
        out.writeByte(20);
        out.writeByte(25);
        out.writeByte(16);
        out.writeByte(16);
        out.writeByte(1);
        out.writeByte(1);
        out.writeByte(0);
        out.writeUTF("sky.png");
        tile(out, 0, 0, new int[0]);
        for (int i = 0; i < 20 * 25; i++) {
            out.writeByte(0);
            out.writeByte(0);
            out.writeByte(1);
            out.writeByte(0);
        }
        out.writeByte(0);
        out.writeByte(0);
        out.close();
    }

    static String[] trigger(String map, int row, int column, int targetRow, int targetColumn, String background, int world,
            int stage, String roles) {
        // Numbers are turned into decimal strings, so the map file stores them as text alongside
        // the names.
        return new String[] {map, "" + row, "" + column, "" + targetRow, "" + targetColumn, background, "" + world, "" + stage, roles};
    }

    static void maps() throws IOException {
        background("bm1");
        background("bm3");
        background("bm4");
        int[][] none = {};
        // World 1: ground on row 17, a pit to fall in, walkers (the first drops the stage's scroll), the world's other
        // monsters, a portal out. Stages 1 and 3 hold portals to their side maps, each with a portal back and a jar
        // (type 11) that drops an item.
        int[][] pit = {{24, 27}};
        // The scroll drop sits on row 16, column 12, the cell of the first walker, with item 5 at
        // chance 100. The second drop lists five item and chance pairs for the walker at column
        // 40.
        int[] scroll = {16, 12, 5, 100};
        int[][] drops = {scroll, {16, 40, 0, 25, 1, 15, 2, 20, 3, 10, 4, 30}};
        map("m1_1", 60, 20, 17, pit, none, new int[][] {{16, 12, 1}, {16, 40, 1}, {16, 48, 2}, {16, 55, 2}}, drops,
                new String[][] {trigger("m1_2", 16, 55, 16, 2, "bm1", 1, 2, "g1"), trigger("m1_1_1", 16, 48, 16, 4, "bm1", 1, 1, "g1")});
        // The side map's trigger returns to m1_1 at column 46, two columns left of the portal at
        // column 48 that leads here.
        map("m1_1_1", 30, 20, 17, none, none, new int[][] {{16, 2, 2}, {16, 12, 6}, {16, 16, 5}}, new int[][] {{16, 12, 0, 100}},
                new String[][] {trigger("m1_1", 16, 2, 16, 46, "bm1", 1, 1, "g1")});
        map("m1_2", 60, 20, 17, pit, none, new int[][] {{16, 12, 1}, {16, 18, 3}, {16, 34, 4}, {16, 40, 1}, {16, 46, 7}, {16, 50, 8},
                {16, 55, 2}}, drops, new String[][] {trigger("m1_3", 16, 55, 16, 2, "bm1", 1, 3, "g1")});
        map("m1_3", 60, 20, 17, pit, none, new int[][] {{16, 12, 1}, {16, 18, 6}, {16, 20, 5}, {16, 32, 2}, {16, 38, 2}, {16, 40, 1},
                {16, 44, 2}, {16, 55, 2}}, new int[][] {scroll, {16, 18, 2, 100}},
                new String[][] {trigger("m1_4", 16, 55, 13, 2, "bm1", 1, 4, "b1"), trigger("m1_3_1", 16, 32, 16, 4, "bm1", 1, 3, "g1"),
                        trigger("m1_3_2", 16, 38, 16, 4, "bm1", 1, 3, "g1"), trigger("m1_3_3", 16, 44, 16, 4, "bm1", 1, 3, "g1")});
        for (int side = 1; side <= 3; side++) {
            // Side maps 1 to 3 drop items 1, 3 and 4. They return to m1_3 at columns 30, 36 and 42
            // (24 + 6 * side), each two columns left of the portals at 32, 38 and 44.
            map("m1_3_" + side, 30, 20, 17, none, none, new int[][] {{16, 2, 2}, {16, 12, 6}, {16, 20, 1}},
                    new int[][] {{16, 12, new int[] {1, 3, 4}[side - 1], 100}},
                    new String[][] {trigger("m1_3", 16, 2, 16, 24 + 6 * side, "bm1", 1, 3, "g1")});
        }
        // World 2: ground on row 14, through portals; stage 1 holds a portal to its side map, stage 2 a moving platform.
        map("m2_1", 60, 20, 14, none, none, new int[][] {{8, 42, 5}, {13, 14, 1}, {13, 22, 3}, {13, 30, 4}, {13, 38, 6}, {13, 46, 2},
                {13, 55, 2}}, none, new String[][] {trigger("m2_2", 13, 55, 13, 2, "null", 2, 2, "g2"),
                        trigger("m2_1_1", 13, 46, 13, 4, "null", 2, 1, "g2")});
        map("m2_1_1", 30, 20, 14, none, none, new int[][] {{13, 2, 2}, {13, 12, 1}, {13, 20, 6}}, none,
                new String[][] {trigger("m2_1", 13, 2, 13, 44, "null", 2, 1, "g2")});
        // The three tile-4 platforms on row 11, columns 8 to 10, sit three rows above ground row
        // 14. They also clear the ground marks on columns 6 to 12.
        map("m2_2", 60, 20, 14, none, new int[][] {{11, 8, 4}, {11, 9, 4}, {11, 10, 4}}, new int[][] {{8, 46, 7}, {13, 20, 1},
                {13, 30, 8}, {13, 40, 1}, {13, 55, 2}}, none, new String[][] {trigger("m2_3", 13, 55, 13, 2, "null", 2, 3, "b2")});
        // Worlds 3 (ground on row 8) and 4 (row 13), left by triggers alone; stage 3-2 holds a wall and a ceiling block.
        map("m3_1", 60, 20, 8, none, none, new int[][] {{7, 20, 1}, {7, 28, 3}, {7, 34, 4}, {7, 40, 1}, {7, 44, 5}, {7, 55, 2}}, none,
                new String[][] {trigger("m3_2", 7, 55, 7, 2, "bm3", 3, 2, "g3")});
        // Column 10 gets a two-cell wall on rows 6 and 7, directly above ground row 8, and column
        // 14 gets a block on row 4. Ground marks are cleared on columns 8 to 16.
        map("m3_2", 60, 20, 8, none, new int[][] {{6, 10, 3}, {7, 10, 3}, {4, 14, 3}}, new int[][] {{7, 20, 1}, {7, 28, 6}, {7, 34, 7},
                {7, 40, 1}, {7, 44, 8}, {7, 55, 2}}, none, new String[][] {trigger("m3_3", 7, 55, 13, 2, "bm3", 3, 3, "b3")});
        map("m4_1", 60, 20, 13, none, none, new int[][] {{12, 20, 1}, {12, 28, 3}, {12, 34, 4}, {12, 40, 1}, {12, 44, 5}, {12, 55, 2}},
                none, new String[][] {trigger("m4_2", 12, 55, 12, 2, "bm4", 4, 2, "g4")});
        map("m4_2", 60, 20, 13, none, none, new int[][] {{12, 20, 1}, {12, 28, 6}, {12, 34, 7}, {12, 40, 1}, {12, 55, 2}}, none,
                new String[][] {trigger("m4_3", 12, 55, 13, 2, "bm4", 4, 3, "b4")});
        // Boss stages: ground on row 14, the boss placed by its role tile.
        String[] bossMaps = {"m1_4", "m2_3", "m3_3", "m4_3"};
        for (String bossMap : bossMaps) {
            // Each boss map places role 1 at row 13, column 15, with no drops or triggers. Every b
            // file written above holds exactly one role.
            map(bossMap, 25, 20, 14, none, none, new int[][] {{13, 15, 1}}, none, new String[][] {});
        }
        // Story scenes: ground on row 9 (row 10 for the training), three people on it.
        for (int scene = 0; scene <= 5; scene++) {
            // In scene 2 the ground is one row lower and the people stand at columns 6, 30 and 40
            // instead of 3, 16 and 20. In every scene they stand one row above the ground.
            int ground = scene == 2 ? 10 : 9;
            int[][] people = scene == 2 ? new int[][] {{ground - 1, 6, 1}, {ground - 1, 30, 1}, {ground - 1, 40, 1}}
                    : new int[][] {{ground - 1, 3, 1}, {ground - 1, 16, 1}, {ground - 1, 20, 1}};
            map("m0_" + scene, 60, 20, ground, none, none, people, none, new String[][] {});
        }
    }

    // ---- talk files: int count, then count pairs of UTF lines

    static void talk(int number, String... lines) throws IOException {
        DataOutputStream out = open("talk/" + number + ".bin");
        // The count is lines.length / 2: four lines give 2 pairs and two lines give 1.
        out.writeInt(lines.length / 2);
        for (String line : lines) {
            out.writeUTF(line);
        }
        out.close();
    }

    static void talks() throws IOException {
        // Each pair is two consecutive arguments, written in order as UTF strings; the empty
        // strings fill the second line of a pair.
        talk(0, "1\u5e08\u7236\uff0c\u6211\u4eec\u53bb\u54ea\u91cc\uff1f", "", "2\u8ddf\u6211\u6765\u3002", "");
        talk(1, "0\u609f\u7a7a\uff01", "", "1\u4f60\u662f\u8c01\uff1f", "");
        talk(2, "0\u6211\u4eec\u4e00\u8d77\u8d70\u5427\u3002", "", "1\u597d\uff01", "");
        talk(3, "1\u6211\u8981\u53bb\u627e\u5979\u3002", "", "2\u5c0f\u5fc3\u3002", "");
        talk(4, "1\u8fd9\u662f\u4ec0\u4e48\u5730\u65b9\uff1f", "", "0\u6d1e\u91cc\u6709\u5996\u602a\u3002", "");
        talk(5, "1\u5979\u5728\u54ea\u91cc\uff1f", "", "0\u5728\u5730\u5e9c\u3002", "");
        talk(6, "2\u4eca\u5929\u6559\u4f60\u6b66\u529f\u3002", "", "1\u597d\u7684\uff0c\u5e08\u7236\u3002", "");
        talk(7, "2\u5b66\u5f97\u4e0d\u9519\u3002", "", "1\u8c22\u8c22\u5e08\u7236\u3002", "");
        talk(8, "\u5f88\u4e45\u4ee5\u524d\uff0c", "\u609f\u7a7a\u7684\u5973\u53cb", "\u53d8\u6210\u4e86\u5996\u602a\u3002", "");
        talk(9, "\u609f\u7a7a\u6253\u8d25\u4e86\u5996\u602a\uff0c", "\u6551\u56de\u4e86\u5973\u53cb\u3002", "\u5168\u5267\u7ec8\u3002", "");
        talk(10, "0\u609f\u7a7a\uff01", "", "1\u6211\u6765\u6551\u4f60\u4e86\u3002", "");
        talk(11, "0\u4f60\u6765\u4e86\uff01", "", "1\u770b\u68d2\uff01", "");
        talk(12, "0\u7275\u725b\u6765\u4e86\uff01", "", "1\u770b\u68d2\uff01", "");
        talk(13, "0\u6211\u8f93\u4e86\u3002", "");
        talk(14, "0\u4f60\u8fc7\u4e0d\u53bb\u3002", "", "1\u770b\u68d2\uff01", "");
        talk(15, "0\u6211\u8f93\u4e86\u3002", "");
        talk(16, "0\u6765\u5427\uff01", "", "1\u770b\u68d2\uff01", "");
        talk(17, "0\u4f60\u8d62\u4e86\u3002", "");
        talk(18, "0\u8fd9\u662f\u5929\u5bab\u3002", "", "1\u6211\u4e0d\u6015\u3002", "");
        talk(19, "2\u6559\u4f60\u4e09\u6627\u771f\u706b\uff0c", "\u63090\u952e\u4f7f\u7528\u3002");
        talk(20, "2\u6559\u4f60\u732e\u796d\u4e4b\u706b\uff0c", "\u63097\u952e\u4f7f\u7528\u3002");
        talk(21, "2\u6559\u4f60\u5b9a\u8eab\u4e4b\u6cd5\uff0c", "\u63099\u952e\u4f7f\u7528\u3002");
        talk(22, "2\u5148\u53bb\u627e\u5230\u6cd5\u672f\u5377\u8f74\uff0c", "\u624d\u80fd\u8fc7\u5173\u3002");
    }

    // ---- music: a one-track MIDI file of a few notes

    static void music() throws IOException {
        // Tune n plays four notes rising by two semitones from MIDI note 60 + n. So menu plays 60,
        // 62, 64, 66 and pass plays 67, 69, 71, 73.
        String[] names = {"menu", "miao", "gameover", "road", "hole", "di", "air", "pass"};
        for (int n = 0; n < names.length; n++) {
            ByteArrayOutputStream track = new ByteArrayOutputStream();
            for (int i = 0; i < 4; i++) {
                // Each note is a note-on on channel 0 at delta 0 and velocity 64, followed by a
                // note-off 0x60 = 96 ticks later. At the division of 96 written below, that is one
                // quarter note.
                track.write(new byte[] {0, (byte) 0x90, (byte) (60 + n + i * 2), 0x40, 0x60, (byte) 0x80, (byte) (60 + n + i * 2), 0x40});
            }
            // This is the end-of-track meta event, which a standard MIDI track must end with.
            track.write(new byte[] {0, (byte) 0xff, 0x2f, 0});
            DataOutputStream out = open("mid/" + names[n] + ".mid");
            out.writeBytes("MThd");
            // The header chunk gives length 6, format 0, one track and 96 ticks per quarter note.
            out.writeInt(6);
            out.writeShort(0);
            out.writeShort(1);
            out.writeShort(96);
            out.writeBytes("MTrk");
            // The MTrk length must be the byte count of the events, which is why the track is
            // built in memory before anything is written.
            out.writeInt(track.size());
            track.writeTo(out);
            out.close();
        }
    }

    static DataOutputStream open(String path) throws IOException {
        File file = new File(OUT + path);
        // Creates the img, talk and mid subfolders the first time they are needed. The caller
        // closes the returned stream.
        file.getParentFile().mkdirs();
        return new DataOutputStream(new FileOutputStream(file));
    }
}
