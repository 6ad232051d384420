/*
 * Loads a count-prefixed list of UTF strings from a stream and returns them by index, optionally
 * filling '%' placeholders with arguments.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class StringTable {

	private String[] strings;
	private int count;

	public StringTable(final InputStream in) throws IOException {
		DataInputStream dis = new DataInputStream(in);

		count = dis.readShort();
		strings = new String[count];

		for (int i = 0; i < count; ++i) {
			strings[i] = dis.readUTF();
		}
	}

	public final String getString(final int id) {
		return strings[id];
	}

	public final String getFormatted(final int id, final Object[] args) {
		return format(strings[id], args);
	}

	// Each '%' is replaced by the next argument; "%%" yields a literal '%'.
	private static String format(final String in, final Object[] args) {
		String s = "";
		int length = in.length();
		int start = 0;

		// E.g. "100%% of %" with {"7"}: the first '%' flushes "100", the second is kept as the
		// start of the next literal, and the last gives "100% of 7".
		for (int i = 0, arg = 0; i < length; ++i) {
			if (in.charAt(i) == '%') {
				s += in.substring(start, i++);
				start = i;
				if (i < length && in.charAt(i) == '%') {
					continue;
				}
				s += args[arg++].toString();
			}
		}
		return s + in.substring(start);
	}
}
