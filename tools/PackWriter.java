import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Adler32;
import java.util.zip.CRC32;

/**
 * Writes the numbered resource packs the game loads, src/main/resources/0 to 11, in the format that
 * GameCanvas2.beginPack and loadNextResource and GameCanvas.readResource read. The text comes from
 * tools/strings.txt and the three fonts are drawn from Java's SansSerif font. The art is a blank
 * placeholder: flat colours of the sizes, frames and flips the code draws. The sounds are silent.
 *
 * Run from the repository root: java tools/PackWriter.java
 */
public final class PackWriter {

    private static final int FILLER = 0, PLAIN_PNG = 1, PNG = 2, FONT = 3, STRINGS = 4, COLOURS = 6, SOUND = 7;

    /** The colour behind the transparent palette index; no colour table holds it. */
    private static final int KEY = 0xFE00FE;

    private static final int WHITE = 0xFFFFFF, GREY = 0x909090, YELLOW = 0xFFD040;
    private static final int MENU_BACK = 0x1B2A4A, FRAME = 0x8A5A2B, FRAME_DARK = 0x5A3A1A, BUTTON = 0xB05A10;
    private static final int PANEL = 0x202850, BAR = 0x802020, HUD = 0x1E2233, GOLD = 0xD0A030;

    /** Tile groups 0 to 5: red, green, blue, yellow, purple, orange. */
    private static final int[] GROUPS = {0xE03030, 0x30C040, 0x3060E0, 0xE0D030, 0xA040D0, 0xF08020};

    /** Board backgrounds of the packs 4 to 8. */
    private static final int[] BOARDS = {0x101820, 0x102818, 0x281810, 0x181028, 0x282810};

    public static void main(String[] args) throws IOException {
        Map<Integer, byte[]> strings = readStrings(Paths.get("tools/strings.txt"));
        Path out = Paths.get("src/main/resources");
        Files.createDirectories(out);

        // Pack 0: the decoration around the play area of screens taller than 220 pixels.
        new Pack(0)
                .add(COLOURS, colours(2, FRAME_DARK, FRAME))
                .add(PNG, flat(5, 225, FRAME))
                .add(PNG, flat(16, 25, FRAME_DARK))
                .add(PNG, flat(16, 7, FRAME))
                .add(PNG, flat(16, 11, FRAME_DARK))
                .add(PNG, flat(14, 225, FRAME_DARK))
                .write(out, 0);

        // Pack 1: the loading screen's text and the menu font.
        new Pack(6)
                .add(STRINGS, strings.get(6))
                .add(COLOURS, colours(3, WHITE, GREY, YELLOW))
                .add(FONT, font(11, Font.PLAIN, WHITE))
                .add(FILLER, new byte[0])
                .add(PNG, flat(16, 8, FRAME))
                .write(out, 1);

        // Pack 2: the intro, unloaded when it ends.
        new Pack(11)
                .add(PNG, flat(83, 25, GOLD))
                .add(PNG, flat(176, 8, FRAME))
                .add(PNG, flat(16, 16, WHITE))
                .add(PNG, flat(64, 40, MENU_BACK))
                .add(PNG, flat(96, 12, FRAME_DARK))
                .add(PNG, flat(12, 12, FRAME))
                .write(out, 2);

        // Pack 3: the menus' frame, buttons, level maps and scroll bar.
        Img scrollBar = new Img(14, 24, 0x404860).fill(0, 0, 7, 24, 0xE0C080);
        Pack menus = new Pack(17)
                .add(PNG, flat(150, 95, 0x2E5A2E))
                .add(PNG, flat(150, 95, 0x5A4A2E))
                .add(PNG, flat(14, 12, GREY))
                .add(PNG, flat(14, 12, YELLOW))
                .add(PNG, flat(8, 16, BUTTON))
                .add(PNG, flat(140, 28, FRAME_DARK))
                .add(PNG, flat(22, 28, FRAME_DARK))
                .add(PNG, flat(16, 10, FRAME))
                .add(PNG, flat(10, 16, FRAME))
                .add(PNG, flat(10, 10, FRAME))
                .add(PNG, flat(66, 28, FRAME))
                .add(PNG, flat(44, 30, FRAME))
                .add(PNG, scrollBar.png())
                .add(PNG, flat(16, 16, MENU_BACK));
        for (int i = 31; i <= 36; i++) {
            menus.add(FILLER, new byte[0]);
        }
        menus.write(out, 3);

        // Packs 4 to 8: one board background each, always in slot 37.
        for (int bg = 0; bg < BOARDS.length; bg++) {
            new Pack(37).add(PNG, flat(130, 192, BOARDS[bg])).write(out, 4 + bg);
        }

        // Pack 9: the board's fonts, panels, effects and tiles.
        int[] fontColours = new int[GROUPS.length + 1];
        System.arraycopy(GROUPS, 0, fontColours, 0, GROUPS.length);
        fontColours[GROUPS.length] = WHITE;
        new Pack(38)
                .add(COLOURS, colours(7, fontColours))
                .add(FONT, font(8, Font.PLAIN, GROUPS[0]))
                .add(COLOURS, colours(2, WHITE, YELLOW))
                .add(FONT, font(8, Font.BOLD, WHITE))
                .add(PNG, flat(112, 160, PANEL))
                .add(PNG, flat(16, 112, 0xFFF0A0))
                .add(PNG, new Img(16, 32, 0x8080FF).fill(0, 16, 16, 16, WHITE).png())
                .add(PNG, flat(16, 112, 0xE0E0E0))
                .add(PNG, flat(16, 64, 0xFFFF80))
                .add(PNG, flat(16, 80, 0xC0C0C0))
                .add(PNG, flat(16, 32, GREY))
                .add(PNG, flat(16, 96, 0x505050))
                .add(PNG, flat(46, 205, HUD))
                .add(PLAIN_PNG, flat(176, 13, FRAME))
                .add(PNG, flat(80, 40, GOLD))
                .add(PNG, flat(80, 40, YELLOW))
                .add(PNG, tileSheet().png())
                .add(PNG, arrows().png())
                .add(COLOURS, colours(GROUPS.length, GROUPS))
                .add(PNG, flat(16, 16, GROUPS[0]))
                .add(PNG, new Img(16, 64).fill(6, 6, 4, 4, WHITE).fill(6, 22, 4, 4, WHITE).fill(6, 38, 4, 4, WHITE).fill(6, 54, 4, 4, WHITE).png())
                .add(PLAIN_PNG, flat(8, 14, BAR))
                .write(out, 9);

        // Pack 10: the game's text.
        Pack text = new Pack(60).add(FILLER, new byte[0]);
        for (int table = 61; table <= 65; table++) {
            text.add(STRINGS, strings.get(table));
        }
        text.write(out, 10);

        // Pack 11: menu music (looped after its length), level won, line, chain, special.
        new Pack(66)
                .add(SOUND, sound(8000))
                .add(SOUND, sound(1500))
                .add(SOUND, sound(300))
                .add(SOUND, sound(500))
                .add(SOUND, sound(400))
                .write(out, 11);
    }

    /**
     * Sheet 54, 16 pixel cells: columns 0-5 plain tiles of groups 0-5 (rows are animation frames),
     * 6 the colour bomb mark, 7 the wildcard, 8 the stone and the column and row blaster marks, 9 the
     * tile rain mark, 10 the 2X tile, 11 the three totem pieces and the wall, 12 two effect frames and
     * the cursor. Marks are drawn over the group-coloured sprite 57, so the rest of their cell is clear.
     */
    private static Img tileSheet() {
        Img sheet = new Img(208, 64);
        for (int group = 0; group < GROUPS.length; group++) {
            sheet.fill(group * 16, 0, 16, 64, GROUPS[group]);
        }
        for (int row = 0; row < 4; row++) {
            int y = row * 16;
            sheet.fill(96 + 4, y + 4, 8, 8, 0x000000);
            sheet.fill(144 + 3, y + 3, 10, 10, WHITE).fill(144 + 5, y + 5, 6, 6, KEY);
        }
        sheet.fill(112, 0, 16, 64, 0xF0F0F0);
        sheet.fill(128, 0, 16, 16, 0x707070);
        sheet.fill(128 + 6, 16 + 2, 4, 12, WHITE);
        sheet.fill(128 + 2, 32 + 6, 12, 4, WHITE);
        sheet.fill(160, 0, 16, 64, 0x2040A0);
        sheet.fill(176, 0, 16, 16, 0xC08040).fill(176, 16, 16, 16, 0xA06030).fill(176, 32, 16, 16, 0x805020);
        sheet.fill(176, 48, 16, 16, 0x505050);
        sheet.fill(192, 16, 16, 16, WHITE).fill(192, 32, 16, 16, 0xC0C0C0);
        sheet.fill(192, 48, 16, 2, WHITE).fill(192, 62, 16, 2, WHITE).fill(192, 48, 2, 16, WHITE).fill(206, 48, 2, 16, WHITE);
        return sheet;
    }

    /** Sprite 55: three 16 pixel cells, each a left-pointing arrow; mirrored it points right. */
    private static Img arrows() {
        Img img = new Img(48, 16);
        for (int cell = 0; cell < 3; cell++) {
            for (int i = 0; i < 6; i++) {
                img.fill(cell * 16 + 4 + i, 8 - i, 1, 2 * i + 1, WHITE);
            }
        }
        return img;
    }

    private static byte[] flat(int w, int h, int rgb) {
        return new Img(w, h, rgb).png();
    }

    /** A colour table: frame count, colours per frame, then the RGB triples, frame 0 first. */
    private static byte[] colours(int frames, int... rgb) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(frames);
        bytes.write(rgb.length / frames);
        for (int colour : rgb) {
            bytes.write(colour >> 16);
            bytes.write(colour >> 8);
            bytes.write(colour);
        }
        return bytes.toByteArray();
    }

    /**
     * A BitmapFont of printable ASCII drawn from SansSerif without smoothing: the glyph cells lie in
     * five bands of 19, each cell as wide as the character's advance and as tall as the font, drawn
     * in the frame-0 colour of the font's colour table.
     */
    private static byte[] font(int size, int style, int colour) throws IOException {
        Font awtFont = new Font(Font.SANS_SERIF, style, size);
        Graphics2D probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        FontMetrics metrics = probe.getFontMetrics(awtFont);
        int height = metrics.getAscent() + metrics.getDescent();
        int first = 32, count = 95, perBand = 19, bands = count / perBand;
        int[] widths = new int[count];
        int atlasWidth = 0;
        for (int band = 0; band < bands; band++) {
            int bandWidth = 0;
            for (int i = band * perBand; i < (band + 1) * perBand; i++) {
                widths[i] = Math.max(1, metrics.charWidth((char) (first + i)));
                bandWidth += widths[i];
            }
            atlasWidth = Math.max(atlasWidth, bandWidth);
        }
        BufferedImage drawn = new BufferedImage(atlasWidth, bands * height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = drawn.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(awtFont);
        g.setColor(java.awt.Color.WHITE);
        for (int band = 0; band < bands; band++) {
            int x = 0;
            for (int i = band * perBand; i < (band + 1) * perBand; i++) {
                g.setClip(x, band * height, widths[i], height);
                g.drawString(String.valueOf((char) (first + i)), x, band * height + metrics.getAscent());
                x += widths[i];
            }
        }
        Img atlas = new Img(atlasWidth, bands * height);
        for (int y = 0; y < drawn.getHeight(); y++) {
            for (int x = 0; x < drawn.getWidth(); x++) {
                if ((drawn.getRGB(x, y) >>> 24) >= 0x80) {
                    atlas.fill(x, y, 1, 1, colour);
                }
            }
        }
        byte[] png = atlas.png();

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(new byte[4]);
        bytes.write(height);
        bytes.write(0);
        bytes.write(0);
        bytes.write(bands);
        for (int band = 0; band < bands; band++) {
            bytes.write(height);
            bytes.write(perBand);
        }
        bytes.write(count);
        bytes.write(count >> 8);
        for (int i = 0; i < count; i++) {
            bytes.write(widths[i]);
            bytes.write(0);
        }
        bytes.write(1);
        bytes.write(0);
        bytes.write(first);
        bytes.write(first >> 8);
        bytes.write(count);
        bytes.write(png.length >> 8);
        bytes.write(png.length);
        bytes.write(png);
        return bytes.toByteArray();
    }

    /**
     * A silent sound: kind 1, the duration in milliseconds, then a Standard MIDI File holding only a
     * tempo and the end of its track at that time.
     */
    private static byte[] sound(int millis) throws IOException {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        track.write(new byte[] {0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20});
        int ticks = millis * 480 / 500;
        int shift = 21;
        while (shift > 0 && (ticks >> shift) == 0) {
            shift -= 7;
        }
        for (; shift > 0; shift -= 7) {
            track.write(0x80 | (ticks >> shift) & 0x7F);
        }
        track.write(ticks & 0x7F);
        track.write(new byte[] {(byte) 0xFF, 0x2F, 0});

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeByte(1);
        data.writeInt(millis);
        data.writeBytes("MThd");
        data.writeInt(6);
        data.writeShort(0);
        data.writeShort(1);
        data.writeShort(480);
        data.writeBytes("MTrk");
        data.writeInt(track.size());
        data.write(track.toByteArray());
        return bytes.toByteArray();
    }

    /** Reads every table of the text file into its StringTable body: a count, then modified UTF-8. */
    private static Map<Integer, byte[]> readStrings(Path file) throws IOException {
        Map<Integer, byte[]> tables = new HashMap<>();
        String[] entries = null;
        int table = -1;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.startsWith("= ")) {
                if (entries != null) {
                    tables.put(table, stringTable(entries));
                }
                String[] head = line.substring(2).trim().split(" ");
                table = Integer.parseInt(head[0]);
                entries = new String[Integer.parseInt(head[1])];
            } else if (!line.startsWith("#") && line.indexOf(": ") > 0) {
                int colon = line.indexOf(": ");
                entries[Integer.parseInt(line.substring(0, colon))] = line.substring(colon + 2).replace("\\n", "\n");
            }
        }
        tables.put(table, stringTable(entries));
        return tables;
    }

    private static byte[] stringTable(String[] entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeShort(entries.length);
        for (String entry : entries) {
            data.writeUTF(entry == null ? "" : entry);
        }
        return bytes.toByteArray();
    }

    /** A pack: its count and first slot, then per entry a type, a big-endian length and the body. */
    private static final class Pack {
        private final int base;
        private final ByteArrayOutputStream entries = new ByteArrayOutputStream();
        private int count;

        Pack(int base) {
            this.base = base;
        }

        Pack add(int type, byte[] body) {
            entries.write(type);
            entries.write(body.length >> 8);
            entries.write(body.length);
            entries.write(body, 0, body.length);
            count++;
            return this;
        }

        void write(Path dir, int id) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bytes.write(count);
            bytes.write(base);
            entries.writeTo(bytes);
            Files.write(dir.resolve(String.valueOf(id)), bytes.toByteArray());
        }
    }

    /**
     * An 8-bit indexed image, written as a PNG whose single IDAT holds one stored deflate block, the
     * form PngSprite flips in place. Without a background colour, palette index 0 is transparent.
     */
    private static final class Img {
        private final int w, h;
        private final byte[] pixels;
        private final List<Integer> palette = new ArrayList<>();
        private final boolean transparent;

        Img(int w, int h) {
            this.w = w;
            this.h = h;
            pixels = new byte[w * h];
            palette.add(KEY);
            transparent = true;
        }

        Img(int w, int h, int background) {
            this.w = w;
            this.h = h;
            pixels = new byte[w * h];
            palette.add(background);
            transparent = false;
        }

        Img fill(int x, int y, int fw, int fh, int rgb) {
            int index = palette.indexOf(rgb);
            if (index < 0) {
                index = palette.size();
                palette.add(rgb);
            }
            for (int row = y; row < y + fh; row++) {
                for (int col = x; col < x + fw; col++) {
                    pixels[row * w + col] = (byte) index;
                }
            }
            return this;
        }

        byte[] png() {
            try {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
                ByteArrayOutputStream header = new ByteArrayOutputStream();
                DataOutputStream headerData = new DataOutputStream(header);
                headerData.writeInt(w);
                headerData.writeInt(h);
                headerData.write(new byte[] {8, 3, 0, 0, 0});
                chunk(png, "IHDR", header.toByteArray());
                ByteArrayOutputStream colours = new ByteArrayOutputStream();
                for (int rgb : palette) {
                    colours.write(rgb >> 16);
                    colours.write(rgb >> 8);
                    colours.write(rgb);
                }
                chunk(png, "PLTE", colours.toByteArray());
                if (transparent) {
                    chunk(png, "tRNS", new byte[] {0});
                }
                byte[] raw = new byte[(w + 1) * h];
                for (int row = 0; row < h; row++) {
                    System.arraycopy(pixels, row * w, raw, row * (w + 1) + 1, w);
                }
                Adler32 adler = new Adler32();
                adler.update(raw);
                ByteArrayOutputStream zlib = new ByteArrayOutputStream();
                DataOutputStream zlibData = new DataOutputStream(zlib);
                zlibData.write(new byte[] {0x78, 0x01, 0x01});
                zlibData.write(raw.length & 0xFF);
                zlibData.write(raw.length >> 8);
                zlibData.write(~raw.length & 0xFF);
                zlibData.write((~raw.length >> 8) & 0xFF);
                zlibData.write(raw);
                zlibData.writeInt((int) adler.getValue());
                chunk(png, "IDAT", zlib.toByteArray());
                chunk(png, "IEND", new byte[0]);
                return png.toByteArray();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
            DataOutputStream out = new DataOutputStream(png);
            out.writeInt(data.length);
            byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
            out.write(typeBytes);
            out.write(data);
            CRC32 crc = new CRC32();
            crc.update(typeBytes);
            crc.update(data);
            out.writeInt((int) crc.getValue());
        }
    }
}
