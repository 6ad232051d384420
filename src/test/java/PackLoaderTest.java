/*
 * Exercises GameCanvas2's pack loading through RecordingCanvas. writePack puts pack files named by
 * their id on the class path, loadPack with true fills slots at once, and a pack asked for while
 * another load runs is queued. The shown canvas's loop then posts load and pack events, which
 * RecordingCanvas records. The class also checks that readResource and SoundPlayer.load get whole
 * resources from a stream that returns fewer bytes than asked for, and that transform 3 moves
 * every pixel of a sprite to the opposite corner. png, chunk and table build the byte forms these
 * readers take.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PackLoaderTest extends GameDriver {

    @Test
    public void packsFillTheirSlotsFromTheirBaseAndQueueBehindTheOneLoading() throws Exception {
        start();
        // Pack 12 starts at slot 3: its string table lands in slot 3, and the entry {0, 0, 0}
        // (type 0, length 0) maps to slot 4. Pack 13's entry is type 1 with length 3, so bytes 7,
        // 8, 9 land in slot 60.
        writePack(12, 3, table("first"), new byte[] {0, 0, 0});
        writePack(13, 60, new byte[] {1, 0, 3, 7, 8, 9});
        writePack(14, 10, table("third"));
        RecordingCanvas canvas = new RecordingCanvas();

        canvas.loadPack(12, true);
        assertEquals("first", ((StringTable) canvas.getResource(3)).getString(0));
        assertNull("an entry of an unknown type leaves its slot empty", canvas.getResource(4));

        canvas.startLoad(3);
        canvas.loadPack(13, false);
        canvas.loadPack(14, true);
        assertNull("a pack asked for while another loads is only queued", canvas.getResource(10));
        canvas.advanceLoad();
        canvas.show();
        // Three PACK_LOADED events are expected: pack 12 from the direct load, then 13 and 14 from
        // the queue.
        waitFor("the queue", () -> canvas.events(GameCanvas2.EVENT_PACK_LOADED).size() == 3);
        assertArrayEquals(new byte[] {7, 8, 9}, canvas.getBytes(60));
        assertEquals("third", canvas.getStrings(10).getString(0));

        List<int[]> load = canvas.events(GameCanvas2.EVENT_LOAD_BEGIN, GameCanvas2.EVENT_LOAD_PROGRESS, GameCanvas2.EVENT_LOAD_END);
        // The progress values are thirds of 100 rounded down, 33 and 66, between the begin at 0
        // and the end at 100.
        int[][] expected = {{GameCanvas2.EVENT_LOAD_BEGIN, 0}, {GameCanvas2.EVENT_LOAD_PROGRESS, 33},
            {GameCanvas2.EVENT_LOAD_PROGRESS, 66}, {GameCanvas2.EVENT_LOAD_END, 100}};
        assertArrayEquals(expected, load.toArray());
        List<int[]> packs = canvas.events(GameCanvas2.EVENT_PACK_LOADED);
        for (int i = 0; i < 3; i++) {
            assertEquals(12 + i, packs.get(i)[1]);
        }

        // Unloading pack 12 empties slot 3, which the pack had filled.
        canvas.unloadPack(12);
        assertNull(canvas.getResource(3));
        canvas.stop();
    }

    @Test
    public void aMissingPackEndsItsLoadSoThatTheNextPackLoads() throws Exception {
        start();
        writePack(12, 3, table("first"));
        writePack(14, 10, table("third"));
        RecordingCanvas canvas = new RecordingCanvas();

        // Pack 19 is never written, so its direct load finds no file, yet the load of 12 that
        // follows still works.
        canvas.loadPack(19, true);
        canvas.loadPack(12, true);
        assertEquals("first", canvas.getStrings(3).getString(0));

        canvas.loadPack(12, false);
        canvas.loadPack(19, false);
        canvas.show();
        waitFor("pack 12", () -> canvas.events(GameCanvas2.EVENT_PACK_LOADED).size() == 2);
        canvas.loadPack(14, false);
        // The missing pack 19 posts no PACK_LOADED event, so a count of 3 means pack 14 loaded
        // after it.
        waitFor("pack 14 after the missing one", () -> canvas.events(GameCanvas2.EVENT_PACK_LOADED).size() == 3);
        assertEquals("third", canvas.getStrings(10).getString(0));
        canvas.stop();
    }

    @Test
    public void resourcesAreReadWholeFromAStreamThatHandsThemOverInPieces() throws Exception {
        start();
        RecordingCanvas canvas = new RecordingCanvas();
        // Through the two-byte stream, type 1 returns all five bytes and type 6 returns all eight.
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, (byte[]) canvas.readResource(inPieces(new byte[] {1, 2, 3, 4, 5}), 0, 5, 1));
        byte[] sized = {1, 2, 10, 11, 12, 13, 14, 15};
        assertArrayEquals(sized, (byte[]) canvas.readResource(inPieces(sized), 0, sized.length, 6));
        byte[] png = png();
        // Type 2 gives a PngSprite whose frame height is the image's height of 2.
        assertEquals(2, ((PngSprite) canvas.readResource(inPieces(png), 0, png.length, 2)).frameHeight);
        // The eight bytes are handed over in pieces, and the last three, 7, 8, 9, are what the
        // sounds array keeps at the returned index.
        int sound = SoundPlayer.load(inPieces(new byte[] {1, 0, 0, 0, 100, 7, 8, 9}), 8);
        assertArrayEquals(new byte[] {7, 8, 9}, ((byte[][]) get(SoundPlayer.class, "sounds"))[sound]);
        canvas.stop();
    }

    @Test
    public void aSpriteTurnedHalfwayRoundHasEveryPixelMoved() throws Exception {
        start();
        byte[] png = png();
        PngSprite sprite = new PngSprite(new ByteArrayInputStream(png), png.length, 3, null, false);
        sprite.setTransform(3);
        Image image = Image.createImage(2, 2);
        sprite.drawAt(image.getGraphics(), 0, 0);
        int[] rgb = new int[4];
        image.getRGB(rgb, 0, 2, 0, 0, 2, 2);
        for (int i = 0; i < 4; i++) {
            // Alpha is masked off, so only the colour channels are compared.
            rgb[i] &= 0xFFFFFF;
        }
        // The source rows are red, green / blue, white; the expected result reverses that order,
        // so each pixel lands in the opposite corner.
        assertArrayEquals(new int[] {0xFFFFFF, 0x0000FF, 0x00FF00, 0xFF0000}, rgb);
    }

    /** A stream that hands over at most two bytes a read, as a stream may. */
    private static InputStream inPieces(byte[] data) {
        return new ByteArrayInputStream(data) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                // Capping each read at two bytes forces readers to loop until they have
                // everything.
                return super.read(b, off, Math.min(len, 2));
            }
        };
    }

    /**
     * A 2 x 2 image of palette colours red, green, blue and white, written as the packs write them:
     * 8-bit indexed, one stored deflate block, filter 0 on each row.
     */
    private static byte[] png() throws IOException {
        // NO_COMPRESSION writes a stored block, so the six raw bytes appear unchanged. 64 bytes is
        // more than the 17 needed: a 2-byte header, 5 bytes of block header, the 6 bytes and a
        // 4-byte checksum.
        Deflater deflater = new Deflater(Deflater.NO_COMPRESSION);
        // Each row is filter byte 0 followed by two palette indices, giving 0, 1 on the first row
        // and 2, 3 on the second.
        deflater.setInput(new byte[] {0, 0, 1, 0, 2, 3});
        deflater.finish();
        byte[] zlib = new byte[64];
        int length = deflater.deflate(zlib);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        // The header holds width 2, height 2, bit depth 8 and colour type 3 (indexed), with
        // compression, filter and interlace all 0.
        chunk(png, "IHDR", new byte[] {0, 0, 0, 2, 0, 0, 0, 2, 8, 3, 0, 0, 0});
        // The palette holds red, green, blue and white, where each -1 is the byte 0xFF.
        chunk(png, "PLTE", new byte[] {-1, 0, 0, 0, -1, 0, 0, 0, -1, -1, -1, -1});
        chunk(png, "IDAT", Arrays.copyOf(zlib, length));
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(type.getBytes(StandardCharsets.US_ASCII));
        body.write(data);
        CRC32 crc = new CRC32();
        crc.update(body.toByteArray());
        // Per PNG, a chunk is written as a big-endian length, then the type and data, then the CRC
        // of type and data only.
        DataOutputStream out = new DataOutputStream(png);
        out.writeInt(data.length);
        body.writeTo(out);
        out.writeInt((int) crc.getValue());
    }

    /**
     * The body is a short count of 1 followed by the string in writeUTF form. The entry adds type
     * 4 and a two-byte length of which only the low byte is set, so "first" gives 2 + 2 + 5 = 9
     * and starts {4, 0, 9}.
     */
    private static byte[] table(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(1);
        out.writeUTF(text);
        byte[] body = bytes.toByteArray();
        byte[] entry = new byte[body.length + 3];
        entry[0] = 4;
        entry[2] = (byte) body.length;
        System.arraycopy(body, 0, entry, 3, body.length);
        return entry;
    }

    /** Writes a pack of the given entries (type, length, body each) where the class path finds it. */
    private static void writePack(int id, int base, byte[]... entries) throws Exception {
        ByteArrayOutputStream pack = new ByteArrayOutputStream();
        // The pack header is the entry count and then the base slot, one byte each.
        pack.write(entries.length);
        pack.write(base);
        for (byte[] entry : entries) {
            pack.write(entry);
        }
        File dir = new File(PackLoaderTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Files.write(new File(dir, String.valueOf(id)).toPath(), pack.toByteArray());
    }
}
