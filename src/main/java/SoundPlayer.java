/*
 * Stores sound data in slot arrays indexed by an id that load returns, and plays one sound at a
 * time through an AudioClip. schedule records the next id; playPending, driven every 200 ms by run
 * or directly by update, starts it. All state is static and shared; a repeating sound is replayed
 * by scheduling it again once its stored length in milliseconds has passed since startTime.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class SoundPlayer extends Thread {

    private static boolean enabled = true;

    private static int[] types = null;
    private static byte[][] sounds = null;
    private static boolean running = true;
    /**
     * Slot of the sound last started, or -1 when none; a pause keeps it so resume can restart a
     * loop.
     */
    private static int playingIndex;
    /**
     * Cleared by playPending on every call, so a request made while paused or disabled is dropped.
     */
    private static int pendingIndex;
    private static int loopMode;
    private static int[] lengths;
    private static boolean paused;
    private static long startTime;
    private static com.samsung.util.AudioClip clip;
    public static SoundPlayer instance = null;

    public SoundPlayer() {
        super();
        instance = this;
        sounds = new byte[16][];
        types = new int[16];
        lengths = new int[16];
        paused = false;
        playingIndex = -1;
        pendingIndex = -1;
        startTime = 0;
    }

    /**
     * Reads one sound record from in, where len counts the whole record including its five header
     * bytes, and stores it in the first empty slot, so released ids are reused.
     */
    public static Integer load(final InputStream in, int len) throws IOException {
        DataInputStream din = new DataInputStream(in);

        // First get the type of the sound
        final byte type = din.readByte();

        // Scan through the sound array to locate an empty spot.
        // If we run out then expand the array.
        int id = 0;
        while (id < sounds.length && sounds[id] != null) {
            ++id;
        }

        // When all slots are taken the arrays grow by five, e.g. from 16 to 21, with the new slots
        // marked empty and the sound stored at id 16.
        if (id == sounds.length) {
            byte[][] grownSounds = new byte[sounds.length + 5][];
            int[] grownTypes = new int[grownSounds.length];
            int[] grownLengths = new int[grownSounds.length];
            for (int i = sounds.length; i < grownSounds.length; ++i) {
                grownSounds[i] = null;
                grownTypes[i] = -1;
            }
            for (int i = 0; i < sounds.length; ++i) {
                grownSounds[i] = sounds[i];
                grownTypes[i] = types[i];
                grownLengths[i] = lengths[i];
            } // ends for (i = 0..) 

            sounds = grownSounds;
            types = grownTypes;
            lengths = grownLengths;
        } // ends if( id == sounds.length)
        types[id] = type;
        lengths[id] = din.readInt();
        // The header (one type byte and a four byte length) precedes the sound data.
        len -= 5;

        // E.g. a record of len 1005 leaves 1000 data bytes, read in full or an exception is
        // thrown.
        sounds[id] = new byte[len];
        din.readFully(sounds[id], 0, len);
        return new Integer(id);
    }

    public static void release(final int id) {
        sounds[id] = null;
        types[id] = -1;
    }

    public static void schedule(final int id, final boolean repeat) {

        pendingIndex = id;
        loopMode = repeat ? -1 : 1;
    }

    /**
     * Handles one step: either starts the pending sound or, for a looping sound whose time is up,
     * schedules it again for the next step.
     */
    private void playPending() {
        if (enabled && !(paused)) {
            if (pendingIndex == -1) {
                // A repeating sound is scheduled again once its length has elapsed.
                if (playingIndex != -1 && loopMode == -1
                        && (System.currentTimeMillis() - startTime) >= lengths[playingIndex]) {
                    schedule(playingIndex, true);
                }
                return;
            }
            try {
                playingIndex = pendingIndex;
                stopClip();
                if (types[playingIndex] == 1) {
                    clip = new com.samsung.util.AudioClip(
                            3, sounds[playingIndex], 0,
                            sounds[playingIndex].length);
                } else if (types[playingIndex] == 4) {
                    clip = new com.samsung.util.AudioClip(
                            1, sounds[playingIndex], 0,
                            sounds[playingIndex].length);
                } else if (types[playingIndex] == 5) {
                    clip = new com.samsung.util.AudioClip(
                            2, sounds[playingIndex], 0,
                            sounds[playingIndex].length);
                }
                // A repeating sound is played once here and repeated by the rescheduling above,
                // timed from startTime.
                clip.play(loopMode == -1 ? 1 : loopMode, 255);
                startTime = System.currentTimeMillis();
            } catch (final Exception e) {
            }
        }
        pendingIndex = -1;
    }

    private static void stopClip() {
        try {
            if (clip != null) {
                clip.stop();
            }
        } catch (final Exception e) {
            pendingIndex = -1;
        } finally {
            clip = null;
        }
    }

    /**
     * Stop any currently playing sounds.
     */
    public static void halt() {
        // Clearing playingIndex also stops a looping sound from being rescheduled.
        if (playingIndex != -1) {
            try {
                clip.stop();
                playingIndex = -1;
            } catch (final Exception e) {
            }
        }
        pendingIndex = -1;
    }

    /**
     * Stops the clip but keeps playingIndex, so resume can bring back a looping sound.
     */
    public static void pause() {
        paused = true;
        if (playingIndex != -1 && clip != null) {
            try {
                clip.stop();
            } catch (final Exception e) {
            }
        }
    }

    public static void resume() {
        paused = false;
        if (playingIndex != -1) {
            // Backdates startTime so the loop becomes due about 30 ms later: with length 2000 at
            // time 10000, startTime becomes 8030 and elapsed time reaches 2000 at 10030.
            startTime = ((System.currentTimeMillis() - lengths[playingIndex]) + 30);
        }
    }

    public static boolean isPlaying() {
        if (playingIndex != -1 && clip != null) {
            return true;
        }
        return false;
    }

    /**
     * Runs one step of the player from the caller's thread.
     */
    public final void update() {
        playPending();
    }

    public final void run() {
        running = true;
        while (running) {
            synchronized (this) {
                try {
                    playPending();
                } catch (final Exception e) {
                }
            }
            Thread.yield();
            try {
                Thread.sleep(200);
            } catch (final Exception e) {
            }
        }
    }

    public static void setEnabled(final boolean enable) {
        enabled = enable;
    }
}
