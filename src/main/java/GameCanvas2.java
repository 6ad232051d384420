/*
 * Drives a game from a loop on its own thread. Each tick, run checks visibility, drains queued key
 * and general events into onEvent, reports elapsed time as a timer event, and then calls update
 * and a blocking repaint once the frame delay has passed. Input callbacks and soft-key commands
 * only post to ring buffers, which the game thread drains at the start of each tick. Resource
 * packs are class resources named by a numeric id; while one loads, run reads one resource per
 * tick, and packs requested in the meantime wait in a queue behind it.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Base game canvas: runs the game loop on its own thread, queues key and other events for the game
 * thread, and loads numbered resource packs.
 */
public abstract class GameCanvas2 extends Canvas implements Runnable, CommandListener {

	/**
	 * Integer.MAX_VALUE until the constructor sets -1001, so that getGameAction never matches a
	 * soft key before then.
	 */
	public static int softKeyLeft = Integer.MAX_VALUE;

	public static int softKeyRight = Integer.MAX_VALUE;

	public static int screenWidth;

	public static int screenHeight;

	/**
	 * Cleared only by stop; run then leaves its loop and calls onStop.
	 */
	private boolean running;

	private boolean visible;

	/**
	 * setFrameDelay sets 0, the fixed-delay mode handled by the last branch of run.
	 */
	private int mode;

	private int frameDelay;

	private long nextFrameTime;

	/**
	 * Repaint threshold in ms, used only outside modes 0 and 2; setFrameDelay sets it to -1.
	 */
	private int frameTimeLimit;

	private long lastRepaintTime;

	private boolean repaintRequested;

	private Command leftCommand = null;

	private Command rightCommand = null;

	/**
	 * Integer.MAX_VALUE means no key is held; getGameAction maps this value to -1.
	 */
	private int heldKey = Integer.MAX_VALUE;

	/**
	 * -1 means just pressed: the next timer tick only starts counting, so the first repeat comes
	 * more than 300 ms after that tick.
	 */
	private int heldKeyTicks = -1;

	private int frameCount = 0;

	/**
	 * Milliseconds since onStart, not counting time hidden, because showNotify moves startTime
	 * forward.
	 */
	public long elapsedTime = 0;

	private long startTime;

	private int loadTotal = -1;

	private int loadProgress = -1;

	/**
	 * Loaded objects indexed across all packs; each pack fills resourceBase[id] to
	 * resourceBase[id] + resourceCount[id] - 1.
	 */
	private Object[] resources = new Object[50];

	private int[] resourceTypes = new int[50];

	/**
	 * Indexed by pack id, so ids run from 0 to 19.
	 */
	private int[] resourceBase = new int[20];

	private int[] resourceCount = new int[20];

	private boolean[] resourceLoaded = new boolean[20];

	/**
	 * FIFO of pack ids; slot 0 holds the pack being read.
	 */
	private int[] loadQueue = new int[20];

	private int queueSize = 0;

	private boolean loadingPack;

	private int loadedCount;

	private int currentPack;

	private InputStream packStream;

	/**
	 * General event ring; key events use the separate, smaller ring below.
	 */
	private int[] eventTypes = new int[128];

	private int[] eventArgs = new int[128];

	private Object[] eventData = new Object[128];

	private int eventHead = 0;

	private int eventTail = 0;

	private int[] keyTypes = new int[16];

	private int[] keyArgs = new int[16];

	private int keyHead = 0;

	private int keyTail = 0;

	private long lastUpdateTime = 0;

	public GameCanvas2() {
		setCommandListener(this);
		softKeyLeft = -1001;
		softKeyRight = -1002;
		screenWidth = getWidth();
		screenHeight = getHeight();
		running = true;
		visible = true;
		setFrameDelay(100);
	}

	/** Resets the loop to fixed-delay mode, ticking every {@code delay} ms. */
	public final void setFrameDelay(int delay) {
		// Starts the first tick at once; lastRepaintTime is only used outside mode 0.
		mode = 0;
		frameDelay = delay;
		frameTimeLimit = -1;
		nextFrameTime = System.currentTimeMillis();
		lastRepaintTime = nextFrameTime;
	}

	public final void run() {
		onStart();
		startTime = System.currentTimeMillis();
		while (running) {
			// While hidden, the loop only checks isShown, so no events are dispatched, no update
			// runs and elapsedTime stops.
			if (!visible) {
				if (isShown()) {
					resume();
				}
				Thread.yield();
				continue;
			}
			if (!isShown()) {
				pause();
				continue;
			}
			// Exceptions below are caught per iteration, so a failing update or handler skips the
			// rest of that tick without ending the loop.
			++frameCount;
			elapsedTime = System.currentTimeMillis() - startTime;
			try {
				dispatchKeys();
				updateTimers();
				if (loadingPack) {
					// Loading replaces the normal tick: update is not called, and a progress step
					// is reported only when a resource was actually read.
					if (loadNextResource()) {
						advanceLoad();
					}
					repaintNow();
					continue;
				} else if (mode != 0 && mode != 2) {
					// Update runs once more than frameDelay ms have passed since nextFrameTime.
					// nextFrameTime then advances by the larger of frameDelay and the time the
					// update took, so a slow update pushes the schedule back instead of causing
					// catch-up calls.
					long currentTime = System.currentTimeMillis();
					int updateFrameCount = 0;
					if (currentTime - nextFrameTime > frameDelay) {
						update();
						int j = (int)(System.currentTimeMillis() - currentTime);
						nextFrameTime += j < frameDelay ? frameDelay : j;
					}
					currentTime = nextFrameTime;
					if (repaintRequested || currentTime - lastRepaintTime > frameTimeLimit) {
						repaintRequested = false;
						repaintNow();
						int j = (int)(System.currentTimeMillis() - currentTime);
						lastRepaintTime += j < frameDelay ? frameDelay : j;
					}
				} else {
					long t = System.currentTimeMillis();
					// Example: with frameDelay 100 and an update at t = 1000, the next one runs at
					// t >= 1100. nextFrameTime takes t from before update, so the time spent
					// updating counts toward the delay.
					if (t - nextFrameTime >= frameDelay) {
						update();
						// In mode 0 this always repaints; repaintRequested matters only in mode 2.
						if (repaintRequested || mode != 2) {
							repaintNow();
						}
						nextFrameTime = t;
					}
				}
				Thread.yield();
			} catch (Exception ex) {
			}
		}
		onStop();
	}

	/** Requests a repaint and waits until it has been done. */
	public final void repaintNow() {
		// serviceRepaints blocks until paint returns, so renderFrame never overlaps the next
		// update.
		repaint();
		serviceRepaints();
	}

	public final void paint(Graphics g) {
		try {
			// A failing renderFrame leaves the frame partly drawn but does not stop painting.
			renderFrame(g);
		} catch (Exception ex) {
		}
	}

	public final void showNotify() {
		if (!visible) {
			visible = true;
			onShow();
			// Resetting both clocks to now stops the loop from treating the hidden time as overdue
			// frames.
			lastRepaintTime = System.currentTimeMillis();
			nextFrameTime = lastRepaintTime;
			startTime = System.currentTimeMillis() - elapsedTime;
		}
	}

	public final void hideNotify() {
		if (visible) {
			onHide();
			visible = false;
		}
	}

	public final void pause() {
		hideNotify();
	}

	public final void resume() {
		showNotify();
	}

	public final void stop() {
		running = false;
	}

	/** Advances the game by one tick. */
	public abstract void update();

	/** Draws the frame; called from {@link #paint}. */
	public abstract void renderFrame(Graphics gfx);

	public abstract void onStart();

	public abstract void onStop();

	public abstract void onShow();

	public abstract void onHide();

	/** Sets, replaces or, with null, removes the OK command. */
	public final void setLeftLabel(String l) {
		// A command is replaced only when its label differs, so calling this every frame with the
		// same text does not churn the command list.
		if (l == null) {
			if (leftCommand != null) {
				removeCommand(leftCommand);
				leftCommand = null;
			}
		} else if (leftCommand == null) {
			leftCommand = new Command(l, Command.OK, 1);
			addCommand(leftCommand);
		} else if (!leftCommand.getLabel().equals(l)) {
			removeCommand(leftCommand);
			leftCommand = new Command(l, Command.OK, 1);
			addCommand(leftCommand);
		}
	}

	public final void setRightLabel(String l) {
		if (l == null) {
			if (rightCommand != null) {
				removeCommand(rightCommand);
				rightCommand = null;
			}
		} else if (rightCommand == null) {
			rightCommand = new Command(l, Command.CANCEL, 1);
			addCommand(rightCommand);
		} else if (!rightCommand.getLabel().equals(l)) {
			removeCommand(rightCommand);
			rightCommand = new Command(l, Command.CANCEL, 1);
			addCommand(rightCommand);
		}
	}

	// Routes commands into the key queue so a soft key behaves like a key press and release.
	public final void commandAction(Command c, Displayable d) {
		// An OK command maps to softKeyLeft and every other command to softKeyRight; press and
		// release are queued back to back.
		int k = c.getCommandType() == Command.OK ? softKeyLeft : softKeyRight;
		postEvent(GameCanvas2.EVENT_KEY_PRESSED, k, null);
		postEvent(GameCanvas2.EVENT_KEY_RELEASED, k, null);
	}

	public final void keyPressed(int code) {
		heldKey = code;
		// Re-arms repeat counting for the new key; see updateTimers.
		heldKeyTicks = -1;
		postEvent(GameCanvas2.EVENT_KEY_PRESSED, code, null);
	}

	public final void keyReleased(int code) {
		// Releasing some other key leaves the held key repeating.
		if (heldKey == code) {
			heldKey = Integer.MAX_VALUE;
		}
		postEvent(GameCanvas2.EVENT_KEY_RELEASED, code, null);
	}

	private void queueRepeat(int code) {
		postEvent(GameCanvas2.EVENT_KEY_REPEATED, code, null);
	}

	/**
	 * Repeats from the platform are ignored; updateTimers generates them from heldKey so that
	 * timing does not depend on the device.
	 */
	public final void keyRepeated(int code) {
	}

	public final int getGameAction(int code) {
		if (code == Integer.MAX_VALUE) {
			return -1;
		}
		switch (code) {
			case -1:
			// The digit keys 2, 8, 4, 6 and 5 give a keypad alternative to the navigation codes.
			case Canvas.KEY_NUM2:
				return Canvas.UP;
			case -2:
			case Canvas.KEY_NUM8:
				return Canvas.DOWN;
			case -3:
			case Canvas.KEY_NUM4:
				return Canvas.LEFT;
			case -4:
			case Canvas.KEY_NUM6:
				return Canvas.RIGHT;
			case -5:
			case Canvas.KEY_NUM5:
				return Canvas.FIRE;
			default: {
				if (code == softKeyLeft) {
					return Canvas.FIRE;
				}
				return -1;
			}
		}
	}

	/**
	 * Begins a loading session of {@code totalItems} steps and reports {@link #EVENT_LOAD_BEGIN} at 0% to
	 * {@link #onEvent}. The caller performs one unit of work, then calls {@link #advanceLoad}.
	 */
	public final void startLoad(int totalItems) {
		loadTotal = totalItems;
		loadProgress = 0;
		// Example: with totalItems 4, this reports 0, and advanceLoad then reports 25, 50, 75 and
		// finally EVENT_LOAD_END.
		onEvent(GameCanvas2.EVENT_LOAD_BEGIN, (loadProgress * 100) / loadTotal, null);
	}

	/**
	 * Advances the progress by one step, reporting {@link #EVENT_LOAD_PROGRESS} at the new percentage, or
	 * {@link #EVENT_LOAD_END} when the final step completes. Call after each unit of load work.
	 */
	public final void advanceLoad() {
		++loadProgress;
		if (loadProgress >= loadTotal) {
			onEvent(GameCanvas2.EVENT_LOAD_END, 100, null);
			// Both reset to -1 to mark that no loading session is running.
			loadTotal = -1;
			loadProgress = -1;
		} else {
			onEvent(GameCanvas2.EVENT_LOAD_PROGRESS, (loadProgress * 100) / loadTotal, null);
		}
	}

	public final void unloadResource(int resIdx) {
		// Only a type-7 slot holding an Integer is handed to SoundPlayer for release; all other
		// slots are just dropped for the collector.
		if (resources[resIdx] instanceof Integer && resourceTypes[resIdx] == 7 && SoundPlayer.instance != null) {
			SoundPlayer.release(((Integer) resources[resIdx]).intValue());
		}
		resources[resIdx] = null;
	}

	/**
	 * Loads a resource pack; pass {@code waitToLoad = true} to block until it fully loads, unless a pack is
	 * already loading.
	 */
	public void loadPack(int packId, boolean waitToLoad) {
		try {
			if (loadingPack) {
				// Here the id is only queued behind the running load, and the call returns at
				// once.
				waitToLoad = false;
			}
			openPack(packId);
			// The blocking loop also reads every pack queued ahead of this one, and no progress
			// events are sent.
			while (waitToLoad && loadingPack) {
				loadNextResource();
			}
		} catch (Exception ex) {
		}
	}

	private void openPack(int packId) throws Exception {
		if (!loadingPack) {
			// A new session starts with the queue empty; the id appended below becomes slot 0,
			// which is the pack beginPack has just opened.
			queueSize = 0;
			beginPack(packId);
			loadingPack = true;
		}
		loadQueue[queueSize++] = packId;
	}

	private int popPackQueue() {
		// Drops the finished pack at slot 0 and returns the new head, or -1 when none is left.
		// Example: with [3, 5], it returns 5 and leaves [5]; a second call returns -1.
		System.arraycopy(loadQueue, 1, loadQueue, 0, queueSize - 1);
		if (--queueSize <= 0) {
			return -1;
		}
		return loadQueue[0];
	}

	private void beginPack(int packId) throws Exception {
		currentPack = packId;
		// Reloading a loaded pack first frees its old objects.
		unloadPack(packId);
		packStream = getClass().getResourceAsStream("/" + packId);
		// Pack header: one byte for the resource count, then one byte for the first slot index.
		resourceCount[packId] = packStream.read();
		resourceBase[packId] = packStream.read();
		int capacity = resourceCount[packId] + resourceBase[packId];
		// Example: count 10 and base 45 need 55 slots, so both arrays grow from 50 to 55 while
		// keeping their contents.
		if (capacity > resources.length) {
			Object[] grown = new Object[capacity];
			System.arraycopy(resources, 0, grown, 0, resources.length);
			for (int i = resources.length; i < grown.length; ++i) {
				grown[i] = null;
			}
			resources = grown;
			int[] grownTypes = new int[capacity];
			System.arraycopy(resourceTypes, 0, grownTypes, 0, resourceTypes.length);
			resourceTypes = grownTypes;
		}
		loadedCount = 0;
	}

	private void closePack() throws Exception {
		resourceLoaded[currentPack] = true;
		// Goes to the general queue, so onEvent sees it at the start of a later tick.
		postEvent(GameCanvas2.EVENT_PACK_LOADED, currentPack, null);
		packStream.close();
		packStream = null;
		System.gc();
	}

	private boolean loadNextResource() {
		if (!loadingPack) {
			return false;
		}
		try {
			// Returns false without reading when the pack has no resources left; run then reports
			// no progress for that tick.
			if (loadedCount >= resourceCount[currentPack]) {
				return false;
			}
			int idx = loadedCount + resourceBase[currentPack];
			// Each entry is a type byte, a big-endian 16-bit length and a payload; length is
			// passed on, and only types 1 and 2 use it.
			int type = packStream.read();
			int length = (packStream.read() << 8) | packStream.read();
			resources[idx] = readResource(packStream, idx, length, type);
			resourceTypes[idx] = type;
			++loadedCount;
			// The last resource closes the pack and opens the next queued one right away, so slots
			// in both packs fill without a pause.
			if (loadedCount >= resourceCount[currentPack]) {
				closePack();
				int nextPack = popPackQueue();
				if (nextPack >= 0) {
					beginPack(nextPack);
				} else {
					loadingPack = false;
				}
			}
			return true;
		} catch (Exception e) {
			// Any read error ends the whole session; queued packs are not read.
			loadingPack = false;
			return false;
		}
	}

	public final void unloadPack(int packId) {
		// Does nothing for a pack not marked as loaded, which includes one still being read.
		if (!resourceLoaded[packId]) {
			return;
		}
		int base = resourceBase[packId];
		int end = base + resourceCount[packId];
		for (int i = base; i < end; ++i) {
			unloadResource(i);
		}
		System.gc();
		resourceLoaded[packId] = false;
	}

	public final Object getResource(int idx) {
		return resources[idx];
	}

	public final PngSprite getSprite(int idx) {
		// The typed getters cast without checking, so asking for the wrong type throws
		// ClassCastException.
		return (PngSprite) resources[idx];
	}

	public final byte[] getBytes(int idx) {
		return (byte[]) resources[idx];
	}

	public final BitmapFont getFont(int idx) {
		return (BitmapFont) resources[idx];
	}

	public final StringTable getStrings(int idx) {
		return (StringTable) resources[idx];
	}

	/** Dispatches on the packed resource type; returns null for unknown types or on failure. */
	public Object readResource(InputStream is, int resIdx, int length, int type) {
		try {
			switch (type) {
				case 1:
					byte[] bl = new byte[length];
					// readFully reads exactly length bytes, leaving the stream at the next entry
					// header.
					new DataInputStream(is).readFully(bl);
					return bl;

				case 2:
					return new PngSprite(is, length);

				case 3:
					// The font and string table read their own extent from the stream rather than
					// using length.
					return new BitmapFont(is);

				case 4:
					return new StringTable(is);

				case 6:
					return PngSprite.readSizedBytes(is);

				default:
					return null;
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Types 0 to 2 are key events and go into the key ring; all others use the general ring.
	 */
	public static final int EVENT_KEY_PRESSED = 0;

	public static final int EVENT_KEY_RELEASED = 1;

	public static final int EVENT_KEY_REPEATED = 2;

	public static final int EVENT_TIMER = 3;

	public static final int EVENT_LOAD_BEGIN = 4;

	public static final int EVENT_LOAD_PROGRESS = 5;

	public static final int EVENT_LOAD_END = 6;

	public static final int EVENT_PACK_LOADED = 7;

	/** Posts an event to the queue drained by {@link #onEvent} on the game thread. */
	public final synchronized void postEvent(int type, int arg, Object payload) {
		if (type == GameCanvas2.EVENT_KEY_PRESSED
			|| type == GameCanvas2.EVENT_KEY_RELEASED
			|| type == GameCanvas2.EVENT_KEY_REPEATED) {
			// The name says tail, but this is the next head slot. One slot stays empty so that
			// head == tail means empty, which lets the 16-slot ring hold at most 15 keys; any key
			// posted while it is full is dropped.
			int nextTail = keyHead + 1;
			if (nextTail >= keyTypes.length) {
				nextTail = 0;
			}
			if (nextTail == keyTail) {
				return;
			}
			keyTypes[keyHead] = type;
			keyArgs[keyHead] = arg;
			keyHead = nextTail;
		} else {
			int nextTail = eventHead + 1;
			if (nextTail >= eventTypes.length) {
				nextTail = 0;
			}
			eventTypes[eventHead] = type;
			eventArgs[eventHead] = arg;
			eventData[eventHead] = payload;
			eventHead = nextTail;
		}
	}

	private void updateTimers() {
		// On the first call elapsed comes out as 0, so no timer event is sent.
		if (lastUpdateTime == 0) {
			lastUpdateTime = System.currentTimeMillis();
		}
		long now = System.currentTimeMillis();
		int elapsed = (int) (now - lastUpdateTime);
		if (elapsed > 0) {
			// A gap over 5 s outside loading, for example after the device was suspended, pauses
			// the game and is reported as 5000 ms so timers do not jump ahead.
			if (!loadingPack && elapsed > 5000) {
				pause();
				elapsed = 5000;
			}
			if (heldKey != Integer.MAX_VALUE) {
				if (heldKeyTicks == -1) {
					heldKeyTicks = 0;
				} else {
					heldKeyTicks += elapsed;
					if (heldKeyTicks > 300) {
						heldKeyTicks = 0;
						queueRepeat(heldKey);
					}
				}
			}
			// Sent only when time actually passed; arg is the elapsed ms.
			onEvent(GameCanvas2.EVENT_TIMER, elapsed, null);
		}
		lastUpdateTime = now;
	}

	// Drains the key ring; pending general events are handled before each key event.
	private void dispatchKeys() {
		dispatchEvents();
		// Snapshotting keyHead leaves keys posted during dispatch for the next tick. The while
		// loop runs again because handlers may post new general events.
		for (int snapshotHead = keyHead; keyTail != snapshotHead; keyTail = (keyTail == keyTypes.length - 1) ? 0 : (keyTail + 1)) {
			while (eventTail != eventHead) {
				dispatchEvents();
			}
			onEvent(keyTypes[keyTail], keyArgs[keyTail], null);
		}
	}

	private void dispatchEvents() {
		for (int snapshotHead = eventHead; eventTail != snapshotHead; eventTail = (eventTail == eventTypes.length - 1) ? 0 : (eventTail + 1)) {
			onEvent(eventTypes[eventTail], eventArgs[eventTail], eventData[eventTail]);
			// Clears the payload so the ring does not keep the object alive.
			eventData[eventTail] = null;
		}
	}

	/** Handles one event. {@code payload} may be null. */
	public abstract void onEvent(int type, int arg, Object payload);

	/**
	 * Stores {@code data} as the first record of the named record store, creating the store if needed.
	 * Returns success.
	 */
	public static boolean saveRecord(String name, byte[] data) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(name, true);
		} catch (RecordStoreException e) {
			return false;
		}
		try {
			// Overwrites the first record in enumeration order, so the store keeps a single save
			// record instead of growing.
			if (rs.getNumRecords() > 0) {
				RecordEnumeration enums = rs.enumerateRecords(null, null, true);
				int id = enums.nextRecordId();
				rs.setRecord(id, data, 0, data.length);
			} else {
				rs.addRecord(data, 0, data.length);
			}
			rs.closeRecordStore();
			return true;
		} catch (RecordStoreException e) {
			try {
				rs.closeRecordStore();
			} catch (RecordStoreException ex) {
			}
			return false;
		}
	}

	/**
	 * Opens the record store without creating it; returns the first record's bytes, or null if it does
	 * not exist or cannot be read.
	 */
	public static byte[] loadRecord(String name) {
		RecordStore rs = null;
		byte[] rawData = null;
		try {
			rs = RecordStore.openRecordStore(name, false);
		} catch (RecordStoreException e) {
			return null;
		}
		try {
			int numRecords = rs.getNumRecords();
			// A store with no records closes and returns null, the same result as a missing store.
			if (numRecords > 0) {
				RecordEnumeration records = rs.enumerateRecords(null, null, true);
				rawData = records.nextRecord();
			}
			rs.closeRecordStore();
			return rawData;
		} catch (RecordStoreException e) {
			try {
				rs.closeRecordStore();
			} catch (RecordStoreException ex) {
			}
			return null;
		}
	}
}
