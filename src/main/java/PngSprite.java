/*
 * Loads a whole PNG file into memory and turns it into lcdui images. It makes mirrored, flipped or
 * rotated copies and palette-swapped animation frames by editing the PNG bytes in place and
 * decoding a new image from them. parse finds the header size, the palette chunk and the
 * image-data chunk. transformPixels rewrites pixel rows and remapFrame rewrites palette colours,
 * and both then recompute the checksums the decoder checks. The constructor either keeps the bytes
 * and re-encodes on each setTransform or setFrame call, or builds every image up front and drops
 * the bytes. The draw methods all paint currentImage, using clipping to show parts or tiles of it.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PngSprite {
	/**
	 * Eight bytes every PNG starts with; parse uses only its length, to skip to the first chunk.
	 */
	private static final byte[] pngSignature = {(byte)0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A};
	/**
	 * CRC-32 lookup table filled once by initCrcTable, held as long so the unsigned 32-bit entries
	 * stay positive.
	 */
	private static long[] crcTable = new long[256];
	/**
	 * Prebuilt images indexed [transform][frame]; a row is null for transforms not built, and the
	 * whole array is null in single-image mode.
	 */
	private Image[][] frames;
	private Image currentImage;
	public int frameWidth, frameHeight;
	/**
	 * The complete PNG file, kept only in single-image mode so setTransform and setFrame can edit
	 * and re-decode it.
	 */
	private byte[] imageData;
	/**
	 * Payload offsets of the first image-data chunk and the first palette chunk; both are -1 until
	 * parse finds them.
	 */
	private int idatOffset;
	private byte[] palette;
	private int paletteOffset;
	/**
	 * Number of RGB entries in the PNG palette, the chunk length divided by three.
	 */
	private int paletteSize;
	private int frameCount;
	/**
	 * Transform bits (1 mirrors rows, 2 swaps rows) and frame index that the pixel and palette
	 * bytes currently hold.
	 */
	private int transform;
	private int frame;

	static {
		initCrcTable();
	}

	/**
	 * Single untransformed image with no palette, so frameCount is 1 and only frames[0][0] is
	 * built.
	 */
	public PngSprite(InputStream source, int length) throws IOException {this(source, length, 0, null, false);}

	public PngSprite(InputStream source, int length, int transforms, byte[] palette, boolean singleImage) throws IOException {
		parse(source, length, transforms, palette);

		if (singleImage) {
			currentImage = Image.createImage(imageData, 0, imageData.length);
			System.gc();
		} else {
			transform = 0;
			frame = 0;
			frames = new Image[4][];

			for (int iTransform = 0; iTransform < 4; ++iTransform) {
				// Builds every transform whose bits are a subset of transforms, so 0 is always
				// built; transforms 2 builds rows 0 and 2 and leaves 1 and 3 null.
				if ((iTransform & transforms) == iTransform) {
					frames[iTransform] = new Image[frameCount];
					// XOR gives the change from the bytes' current state to the target; going from
					// 1 to 2 gives delta 3, a 180 degree turn that un-mirrors and flips in one
					// pass.
					transformPixels(iTransform ^ transform);
					transform = iTransform;

					for (int iFrame = 0; iFrame < frameCount; ++iFrame) {
						// Remaps chain from whichever frame the bytes hold, so the frame counter
						// carries over between transform rows instead of resetting.
						remapFrame(frame, iFrame);
						frame = iFrame;
						frames[iTransform][iFrame] = Image.createImage(imageData, 0, imageData.length);
					}
				} else {
					frames[iTransform] = null;
				}
			}

			// Dropping the bytes and palette makes setTransform and setFrame switch to lookups in
			// frames.
			imageData = null;
			this.palette = null;
			System.gc();
			currentImage = frames[0][0];
		}

		transform = 0;
		frame = 0;
	}

	public final void drawAt(Graphics g, int x, int y) {g.drawImage(currentImage, x, y, 0);}

	public final void drawAnchored(Graphics g, int x, int y, int anchor) {
		// RIGHT is tested before HCENTER and BOTTOM before VCENTER, so an edge flag wins over
		// centering; centering halves by shift, so width 15 moves x by 7.
		if ((anchor & Graphics.RIGHT) != 0) {
			x -= frameWidth;
		} else if ((anchor & Graphics.HCENTER) != 0) {
			x -= frameWidth >> 1;
		}

		if ((anchor & Graphics.BOTTOM) != 0) {
			y -= frameHeight;
		} else if ((anchor & Graphics.VCENTER) != 0) {
			y -= frameHeight >> 1;
		}

		g.drawImage(currentImage, x, y, 0);
	}

	public final void drawRegion(Graphics g, int dstX, int dstY, int srcX, int srcY, int w, int h) {
		drawRegionAnchored(g, dstX, dstY, srcX, srcY, w, h, 0);
	}

	public final void drawRegionAnchored(Graphics g, int dstX, int dstY, int srcX, int srcY, int w, int h, int anchor) {
		if (anchor != 0) {
			if ((anchor & Graphics.RIGHT) != 0) {
				dstX -= w;
			} else if ((anchor & Graphics.HCENTER) != 0) {
				dstX -= w >> 1;
			}

			if ((anchor & Graphics.BOTTOM) != 0) {
				dstY -= h;
			} else if ((anchor & Graphics.VCENTER) != 0) {
				dstY -= h >> 1;
			}
		}

		// The caller's clip is saved and restored because clipRect only narrows it; the image is
		// shifted so source point (srcX, srcY) lands on (dstX, dstY).
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.clipRect(dstX, dstY, w, h);
		g.drawImage(currentImage, dstX - srcX, dstY - srcY, 0);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Repeats the tileW by tileH region at (tileOffsetX, tileOffsetY) across the target rectangle;
	 * with offset 16 and width 16, the image is drawn at x - 16 so its columns 16 to 31 fill x to
	 * x + 15.
	 */
	public final void drawTiled(Graphics g, int dstX, int dstY, int w, int h, int tileOffsetX, int tileOffsetY, int tileW, int tileH) {
		int maxX = dstX + w;
		int maxY = dstY + h;
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();

		// Rows starting below the clip end the loop, and rows ending above it are skipped; columns
		// work the same way.
		for (int y = dstY; y < maxY && y <= clipY + clipHeight; y += tileH) {
			if (y + tileH >= clipY) {
				for (int x = dstX; x < maxX && x <= clipX + clipWidth; x += tileW) {
					if (x + tileW >= clipX) {
						// The per-tile clip is the tile rectangle intersected with the saved clip,
						// then cut back at the target's right and bottom edges so the last tile
						// does not spill over.
						int setX = x < clipX ? clipX : x;
						int setY = y < clipY ? clipY : y;
						int setW = (clipX + clipWidth > x + tileW ? x : clipX) + (clipX + clipWidth > x + tileW ? tileW : clipWidth) - setX;
						int setH = (clipY + clipHeight > y + tileH ? y : clipY) + (clipY + clipHeight > y + tileH ? tileH : clipHeight) - setY;
						if (setX + setW > maxX) {
							setW = maxX - setX;
						}
						if (setY + setH > maxY) {
							setH = maxY - setY;
						}

						g.setClip(setX, setY, setW, setH);
						g.drawImage(currentImage, x - tileOffsetX, y - tileOffsetY, 0);
					}
				}
			}
		}

		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Repeats the whole current image from the rectangle's top-left corner, clipped to both the
	 * rectangle and the caller's clip.
	 */
	public final void tileRect(Graphics g, int dstX, int dstY, int w, int h) {
		int maxX = dstX + w;
		int maxY = dstY + h;
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.clipRect(dstX, dstY, w, h);

		for (int y = dstY; y < maxY && y <= clipY + clipHeight; y += frameHeight) {
			if (y + frameHeight >= clipY) {
				for (int x = dstX; x < maxX && x <= clipX + clipWidth; x += frameWidth) {
					if (x + frameWidth >= clipX) {
						g.drawImage(currentImage, x, y, 0);
					}
				}
			}
		}

		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public final void setTransform(int transforms) {
		// In single-image mode the pixel rows are edited by the XOR delta and a new image is
		// decoded, with the old one released first to free memory; otherwise the prebuilt image
		// for the current frame is picked.
		if (transforms != transform) {
			if (imageData != null) {
				currentImage = null;
				System.gc();
				transformPixels(transforms ^ transform);
				transform = transforms;
				currentImage = Image.createImage(imageData, 0, imageData.length);
			} else {
				currentImage = frames[transforms][frame];
			}

			transform = transforms;
		}
	}

	public final void setFrame(int frame) {
		// A null currentImage forces a refresh even when the frame is unchanged.
		if (frame != this.frame || currentImage == null) {
			if (imageData != null && palette != null) {
				currentImage = null;
				System.gc();
				remapFrame(this.frame, frame);
				currentImage = Image.createImage(imageData, 0, imageData.length);
			} else {
				currentImage = frames[transform][frame];
			}

			this.frame = frame;
		}
	}

	/**
	 * Reads two count bytes, then w * h RGB triples, keeping the counts at the front. This matches
	 * the palette layout parse and remapFrame read: frame count, then entries per frame. For w 4
	 * and h 8 the array holds 98 bytes.
	 */
	public static byte[] readSizedBytes(InputStream source) throws IOException {
		int w = source.read();
		int h = source.read();
		byte[] data = new byte[w * h * 3 + 2];
		data[0] = (byte)w;
		data[1] = (byte)h;
		new DataInputStream(source).readFully(data, 2, data.length - 2);
		return data;
	}

	////////////////////////////////////////////// Private methods


	private void parse(InputStream source, int length, int transforms, byte[] palette) throws IOException {
		// length must be the file size; readFully throws if the stream ends sooner.
		imageData = new byte[length];
		new DataInputStream(source).readFully(imageData);
		// Offsets 16 and 20 lie just past the signature and the first chunk's length and type,
		// where PNG stores the header's width and height.
		frameWidth = readInt(imageData, 0x10);
		frameHeight = readInt(imageData, 0x14);
		paletteOffset = -1;
		idatOffset = -1;

		int pos = pngSignature.length;
		// Each chunk is a 4-byte length, a 4-byte type, its data and a 4-byte CRC, so after length
		// and type the position skips data plus 4. The walk stops at the next chunk once both
		// offsets are found.
		while (pos < length) {
			int chunkLength = readInt(imageData, pos);
			pos += 4;
			int chunkType = readInt(imageData, pos);
			pos += 4;

			if (paletteOffset == -1 && chunkType == 0x504C5445) {
				paletteSize = chunkLength / 3;
				paletteOffset = pos;
			} else if (idatOffset == -1 && chunkType == 0x49444154) {
				idatOffset = pos;
			} else if (idatOffset != -1 && paletteOffset != -1) {
				break;
			}

			pos += chunkLength + 4;
		}

		//If the palette is null, we can only use a single frame.
		frameCount = 1;
		if (palette != null) {
			// Masked so the frame count reads as 0 to 255.
			frameCount = palette[0] & 0xFF;
		}

		this.palette = palette;
	}

	// 3 rotates the pixels by 180 degrees, 2 swaps the rows, 1 mirrors each row
	private void transformPixels(int transforms) {
		if (transforms == 0) {
			return;
		} else if (imageData == null) {
			return;
		}

		// Rows are treated as uncompressed, one byte per pixel, each led by one filter byte: a 4
		// by 3 image gives 12 + 3 = 15 bytes. The seven skipped bytes cover the two-byte zlib
		// header and the five-byte stored-block header.
		int pixDataLength = frameWidth * frameHeight + frameHeight;
		int iData = idatOffset + 7;

		if (transforms == 3) {
			// Reverses all pixels end to end, skipping the filter byte at each row boundary; for a
			// 2 by 2 image laid out f a b f c d, it swaps a with d, then b with c.
			int iStart = iData + 1;
			int iEnd = iData + pixDataLength - 1;
			int lineLength = frameWidth;
			int length = frameWidth * frameHeight >> 1;

			while (length > 0) {
				byte swap = imageData[iEnd];
				imageData[iEnd] = imageData[iStart];
				imageData[iStart] = swap;
				++iStart;
				--iEnd;

				if (--lineLength == 0) {
					lineLength = frameWidth;
					++iStart;
					--iEnd;
				}

				--length;
			}
		} else if (transforms == 2) {
			// Swaps rows pairwise from the outside in. After each row iStart has advanced
			// frameWidth, so stepping back 2 * frameWidth + 1 reaches the start of the row above,
			// for example 7 bytes back for width 3.
			int iEnd = iData + 1;
			int iStart = iEnd + (frameWidth + 1) * (frameHeight - 1);
			int jumpOffset = (frameWidth << 1) + 1;

			for (int iLine = frameHeight >> 1; iLine > 0; --iLine) {
				for (int iByte = frameWidth; iByte > 0; --iByte) {
					byte b = imageData[iEnd];
					imageData[iEnd] = imageData[iStart];
					imageData[iStart] = b;
					++iStart;
					++iEnd;
				}

				++iEnd;
				iStart = iStart - jumpOffset;
			}
		} else if (transforms == 1) {
			int iLine = iData;

			for (int i = frameHeight; i > 0; --i) {
				// Mirrors one row by swapping from both ends; the middle pixel of an odd width
				// stays put.
				int iStart = iLine + 1;
				int iEnd = iLine + frameWidth;
				int length = frameWidth >> 1;

				while (length > 0) {
					byte swap = imageData[iStart];
					imageData[iStart] = imageData[iEnd];
					imageData[iEnd] = swap;
					--iEnd;
					++iStart;
					--length;
				}

				iLine += frameWidth + 1;
			}
		}

		// The Adler-32 of the raw rows goes right after them. The chunk CRC follows: it covers
		// type, headers, rows and Adler value, 15 bytes more than the rows.
		int iChecksum = writeInt(adler32(imageData, iData, pixDataLength), iData + pixDataLength);
		writeInt(crc32(imageData, idatOffset - 4, pixDataLength + iChecksum + 8 + 3), iData + pixDataLength + iChecksum);
	}

	// Replaces the palette colours of the old frame with those of the new frame
	private void remapFrame(int oldFrame, int newFrame) {
		if (oldFrame == newFrame) {
			return;
		} else if (imageData == null || palette == null) {
			return;
		}

		// palette holds the frame count, the entries per frame, then entrySize RGB triples per
		// frame. Each PNG palette colour is looked up among the old frame's triples and replaced
		// by the triple at the same index in the new frame; the first match wins and unmatched
		// colours stay unchanged.
		int entrySize = palette[1];
		int iImgData = paletteOffset;
		int iPalData = 2 + oldFrame * entrySize * 3;
		int frameOffset = (newFrame - oldFrame) * entrySize * 3;

		for (int i = 0; i < paletteSize; ++i) {
			byte r = imageData[iImgData];
			byte g = imageData[iImgData + 1];
			byte b = imageData[iImgData + 2];

			for (int j = iPalData, end = entrySize; end > 0; j += 3) {
				if (palette[j] == r && palette[j + 1] == g && palette[j + 2] == b) {
					imageData[iImgData] = palette[j + frameOffset];
					imageData[iImgData + 1] = palette[j + frameOffset + 1];
					imageData[iImgData + 2] = palette[j + frameOffset + 2];
					break;
				}

				--end;
			}

			iImgData += 3;
		}

		// The palette chunk CRC covers its type and paletteSize * 3 data bytes and is stored right
		// after them.
		writeInt(crc32(imageData, paletteOffset - 4, iImgData - paletteOffset + 4), paletteOffset + paletteSize * 3);
	}

	/**
	 * Big-endian 32-bit read, as PNG stores lengths and types.
	 */
	private static int readInt(byte[] data, int offset) {
		return (data[offset] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16 | (data[offset + 2] & 0xFF) << 8 | data[offset + 3] & 0xFF;
	}

	/**
	 * Writes big-endian into imageData and returns the byte count, which transformPixels uses to
	 * step past the Adler value.
	 */
	private int writeInt(int value, int offset) {
		imageData[offset++] = (byte)((value >> 24) & 0xFF);
		imageData[offset++] = (byte)((value >> 16) & 0xFF);
		imageData[offset++] = (byte)((value >> 8) & 0xFF);
		imageData[offset] = (byte)(value & 0xFF);
		return 4;
	}

	/**
	 * Adler-32 as zlib defines it: bytes are taken as unsigned and both sums are kept modulo
	 * 65521.
	 */
	private static int adler32(byte[] data, int offset, int length) {
		int a = 1;
		int b = 0;
		int end = offset + length;

		while (offset < end) {
			a = (a + (data[offset] >= 0 ? data[offset] : data[offset] + 0x100)) % 0xFFF1;
			b = (b + a) % 0xFFF1;
			++offset;
		}

		return b * 0x10000 + a;
	}

	/**
	 * Table-driven CRC-32 as PNG uses it: start from all ones, fold each byte through the table,
	 * then invert.
	 */
	private static int crc32(byte[] data, int offset, int length) {
		int crc = 0xFFFFFFFF;
		int end = offset + length;

		while (offset < end) {
			crc = (int)(crcTable[(crc ^ data[offset]) & 0xFF] ^ (crc >>> 8));
			++offset;
		}

		return crc ^ 0xFFFFFFFF;
	}

	/**
	 * One entry per byte value, from eight shift-and-xor steps with the reflected CRC-32
	 * polynomial.
	 */
	private static void initCrcTable() {
		for (int i = 0; i < 0x100; ++i) {
			long c = i;

			for (int j = 0; j < 8; ++j) {
				c = (c & 1) == 1 ? 0xEDB88320L ^ (c >> 1) : (c >> 1);
			}

			crcTable[i] = c;
		}
	}
}
