import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class PackLoaderTest extends GameDriver {

    @Test
    public void packsFillTheirSlotsFromTheirBaseAndQueueBehindTheOneLoading() throws Exception {
        start();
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
        waitFor("the queue", () -> canvas.events(GameCanvas2.EVENT_PACK_LOADED).size() == 3);
        assertArrayEquals(new byte[] {7, 8, 9}, canvas.getBytes(60));
        assertEquals("third", canvas.getAsset(10).getString(0));

        List<int[]> load = canvas.events(GameCanvas2.EVENT_LOAD_BEGIN, GameCanvas2.EVENT_LOAD_PROGRESS, GameCanvas2.EVENT_LOAD_END);
        int[][] expected = {{GameCanvas2.EVENT_LOAD_BEGIN, 0}, {GameCanvas2.EVENT_LOAD_PROGRESS, 33},
            {GameCanvas2.EVENT_LOAD_PROGRESS, 66}, {GameCanvas2.EVENT_LOAD_END, 100}};
        assertArrayEquals(expected, load.toArray());
        List<int[]> packs = canvas.events(GameCanvas2.EVENT_PACK_LOADED);
        for (int i = 0; i < 3; i++) {
            assertEquals(12 + i, packs.get(i)[1]);
        }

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

        canvas.loadPack(19, true);
        canvas.loadPack(12, true);
        assertEquals("first", canvas.getAsset(3).getString(0));

        canvas.loadPack(12, false);
        canvas.loadPack(19, false);
        canvas.show();
        waitFor("pack 12", () -> canvas.events(GameCanvas2.EVENT_PACK_LOADED).size() == 2);
        canvas.loadPack(14, false);
        waitFor("pack 14 after the missing one", () -> canvas.events(GameCanvas2.EVENT_PACK_LOADED).size() == 3);
        assertEquals("third", canvas.getAsset(10).getString(0));
        canvas.stop();
    }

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
        pack.write(entries.length);
        pack.write(base);
        for (byte[] entry : entries) {
            pack.write(entry);
        }
        File dir = new File(PackLoaderTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Files.write(new File(dir, String.valueOf(id)).toPath(), pack.toByteArray());
    }
}
