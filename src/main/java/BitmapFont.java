import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class BitmapFont {

	public int height;

	private int ascent;

	private int spacing;

	private byte[] widths;

	private byte[] heights;

	private byte[] yOffsets;

	private short[] atlasX;

	private short[] atlasY;

	private int rangeCount;

	private char[] rangeStarts;

	private int[] rangeLengths;

	private int[] rangeIndexes;

	private PngSprite atlas;

	public BitmapFont(InputStream inputStream) throws IOException {
		this(inputStream, null);
	}

	public BitmapFont(InputStream inputStream, byte[] inflateData) throws IOException {
		// Skips the 4-byte header.
		{
			inputStream.read();
			inputStream.read();
			inputStream.read();
			inputStream.read();
		}
		height = inputStream.read();
		ascent = inputStream.read();
		// Cast to byte so spacing is signed; a negative value overlaps glyphs.
		spacing = (byte) inputStream.read();
		int bandCount = inputStream.read();
		int[] bandHeights = new int[bandCount];
		int[] bandWidths = new int[bandCount];
		for (int band = 0; band < bandCount; ++band) {
			bandHeights[band] = inputStream.read();
			bandWidths[band] = inputStream.read();
		}
		int glyphCount = inputStream.read() | (inputStream.read() << 8);
		widths = new byte[glyphCount];
		heights = new byte[glyphCount];
		yOffsets = new byte[glyphCount];
		atlasX = new short[glyphCount];
		atlasY = new short[glyphCount];
		{
			int band = 0;
			int column = 0;
			// The format needs at least one band; glyphs past the last band keep its height.
			int rows = bandHeights[0];
			int cellYEnd = 0;
			int cellXEnd = 0;
			for (int glyph = 0; glyph < glyphCount; ++glyph) {
				widths[glyph] = (byte) inputStream.read();
				yOffsets[glyph] = (byte) inputStream.read();
				// Glyph cells sit in bands. Every cell in a band has that band's height, and a
				// band holds bandWidths[band] cells side by side before the next band starts below
				// it. E.g. band height 10 with widths 5, 6 and 7 puts cells at x 0, 5 and 11, and
				// the next band at y 10.
				heights[glyph] = (byte) rows;
				atlasY[glyph] = (short) cellYEnd;
				atlasX[glyph] = (short) cellXEnd;
				cellXEnd += widths[glyph];
				++column;
				if (band < bandCount && column >= bandWidths[band]) {
					column = 0;
					cellXEnd = 0;
					cellYEnd += rows;
					++band;
					if (band < bandCount) {
						rows = bandHeights[band];
					}
				}
			}
		}
		rangeCount = inputStream.read() | (inputStream.read() << 8);
		rangeStarts = new char[rangeCount];
		rangeLengths = new int[rangeCount];
		rangeIndexes = new int[rangeCount];
		{
			int offset = 0;
			for (int range = 0; range < rangeCount; ++range) {
				// Ranges must be stored in ascending, non-overlapping order for the binary search
				// in glyphIndex.
				rangeStarts[range] = (char) (inputStream.read() | (inputStream.read() << 8));
				rangeLengths[range] = inputStream.read();
				rangeIndexes[range] = offset;
				offset += rangeLengths[range];
			}
		}
		// Unlike the little-endian counts above, the atlas size is big-endian.
		int pngSize = (inputStream.read() << 8) | inputStream.read();
		atlas = new PngSprite(inputStream, pngSize, 0, inflateData, false);
	}

	public final void setFrame(int index) {
		atlas.setFrame(index);
	}

	public final void drawText(Graphics gfx, String text, int drawX, int drawY) {
		int clipX = gfx.getClipX();
		int clipY = gfx.getClipY();
		int clipW = gfx.getClipWidth();
		int clipH = gfx.getClipHeight();
		// drawY arrives as the baseline and becomes the top of the line.
		drawY -= ascent;
		if (drawY > clipY + clipH || drawY + height < clipY) {
			return;
		}
		int len = text.length();
		for (int i = 0; i < len && drawX <= clipX + clipW; ++i) {
			char ch = text.charAt(i);
			int idx = glyphIndex(ch);
			int x = drawX;
			int y = drawY + yOffsets[idx];
			int w = widths[idx];
			int h = heights[idx];
			drawX += w + spacing;

			if (drawX - spacing > clipX) {
				// Intersects the glyph cell with the saved clip: the height ends as the lower of
				// both bottoms minus the higher of both tops, e.g. clip 0..20 and glyph 15..25
				// give y0 15 and h0 5.
				int y0 = clipY > y ? clipY : y;
				int y1 = clipY + clipH > y + h ? y : clipY;
				int h0 = clipY + clipH > y + h ? h : clipH;
				h0 = y1 + h0 - y0;
				int x0 = clipX > x ? clipX : x;
				int x1 = clipX + clipW > x + w ? x : clipX;
				int w0 = clipX + clipW > x + w ? w : clipW;
				w0 = x1 + w0 - x0;
				if (h0 > 0 && w0 > 0) {
					gfx.setClip(x0, y0, w0, h0);
					// The whole atlas is drawn shifted so this glyph's cell lands at (x, y); the
					// clip set just above limits output to that one cell.
					atlas.drawAt(gfx, x - atlasX[idx], y - atlasY[idx]);
				}
			}
		}
		// Restores the caller's clip, which the loop narrowed per glyph.
		gfx.setClip(clipX, clipY, clipW, clipH);
	}

	/**
	 * Draws text with standard anchor alignment.
	 * <ul>
	 *   <li>
	 *     {@code Graphics.RIGHT} and {@code Graphics.HCENTER}: Shift the draw coordinates to counter its width,
	 *     making it appear entirely right or horizontally centred relative to the point passed to the method.
	 *   </li>
	 *   <li>
	 *     {@code Graphics.BOTTOM} and {@code Graphics.VCENTER}: Shift the draw coordinates to counter its height,
	 *     making it appear entirely bottom or vertically centred relative to the point passed to the method.
	 *   </li>
	 *   <li>
	 *     {@code Graphics.TOP} and {@code Graphics.BASELINE}: Do nothing to the draw coordinate as the offsetting
	 *     values are already respective to it.
	 *   </li>
	 *   <li>
	 *     {@code Graphics.LEFT}: Do therefore nothing.
	 *   </li>
	 * </ul>
	 */
	public final void drawAligned(Graphics gfx, String text, int drawX, int drawY, int anchor) {
		int w = measure(text);
		if ((anchor & Graphics.RIGHT) != 0) {
			drawX -= w;
		} else if ((anchor & Graphics.HCENTER) != 0) {
			drawX -= w >> 1;
		}
		if ((anchor & Graphics.BOTTOM) != 0) {
			drawY -= height;
		} else if ((anchor & Graphics.VCENTER) != 0) {
			drawY -= height >> 1;
		}
		drawText(gfx, text, drawX, drawY);
	}

	// Splits text into lines no wider than width, breaking at spaces and newlines.
	public final String[] wrap(String text, int width) {
		// Holds (start, end) pairs as shorts, so at most 200 lines.
		short[] lineBounds = new short[400];
		int len = text.length();
		int boundCount = 0;
		int nextStart = 0;
		int lineStart = 0;
		int lineEnd = 0;
		int wordWidth = 0;
		int lineWidth = 0;
		int i = 0;
		while (i < len) {
			char ch;
			if ((ch = text.charAt(i++)) == ' ' || ch == '\n') {
				lineWidth += wordWidth;
				wordWidth = 0;
				lineEnd = i - 1;
				nextStart = i;
				if (ch == ' ') {
					wordWidth += charWidth(ch) + spacing;
					--nextStart;
				}
			} else {
				wordWidth += charWidth(ch) + spacing;
			}
			// On overflow the line ends at the last break, lineWidth restarts and wordWidth is kept,
			// so the current word carries over to the next line. A word wider than the line has no
			// break before it on its line and stays whole, up to the next break.
			if (lineWidth + wordWidth > width && lineWidth > 0 || ch == '\n') {
				lineBounds[boundCount++] = (short) lineStart;
				lineBounds[boundCount++] = (short) lineEnd;
				// Spaces at the start of the new line are skipped.
				while (nextStart < text.length() && text.charAt(nextStart) == ' ') {
					wordWidth -= charWidth(' ');
					++nextStart;
				}
				lineStart = nextStart;
				lineEnd = nextStart;
				lineWidth = 0;
			}
		}
		if (wordWidth != 0) {
			lineBounds[boundCount++] = (short) lineStart;
			lineBounds[boundCount++] = (short) i;
		}
		String[] lines = new String[boundCount >> 1];
		for (i = 0; i < lines.length; ++i) {
			lines[i] = text.substring(lineBounds[i << 1], lineBounds[(i << 1) + 1]);
		}
		return lines;
	}

	public final int measure(String text) {
		int len = text.length();
		int w = 0;
		for (int i = len - 1; i >= 0; --i) {
			char ch = text.charAt(i);
			w += charWidth(ch) + spacing;
		}
		// Drops the trailing spacing, e.g. widths 5 and 6 with spacing 1 give 12.
		if (len > 0) {
			w -= spacing;
		}
		return w;
	}

	private int charWidth(char ch) {
		return widths[glyphIndex(ch)];
	}

	private int glyphIndex(char c) {
		int left = 0;
		int right = rangeCount - 1;
		while (left <= right) {
			int mid = (left + right) >> 1;
			if (c < rangeStarts[mid]) {
				right = mid - 1;
			} else if (c < rangeStarts[mid] + rangeLengths[mid]) {
				// Glyph indexes run on across ranges, e.g. ranges 'A' length 26 then 'a' length 26
				// map 'C' to 2 and 'c' to 28.
				return rangeIndexes[mid] + c - rangeStarts[mid];
			} else {
				left = mid + 1;
			}
		}
		// Characters outside every range draw as glyph 0.
		return 0;
	}
}
