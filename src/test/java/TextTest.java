/*
 * Builds a StringTable from DataOutputStream bytes, and small BitmapFonts from header bytes
 * followed by a blank PNG. It checks formatting, measuring and wrapping against widths summed by
 * hand.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextTest extends GameDriver {

    /**
     * Built once for the class and shared by every test that measures or wraps.
     */
    private static BitmapFont font;

    /** A font with spacing 1 and glyphs ' ' (2 wide) and 'a', 'b', 'c' (3, 4, 5 wide). */
    @BeforeClass
    public static void font() throws IOException {
        start();
        font = font(new byte[] {0, 0, 0, 0, 10, 0, 1, 1, 10, 4, 4, 0, 2, 0, 3, 0, 4, 0, 5, 0, 2, 0, 32, 0, 1, 97, 0, 3});
    }

    /** A font of the given header, glyphs and ranges, on a blank atlas. */
    private static BitmapFont font(byte[] header) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A fully clear atlas: the tests only measure and wrap, so no glyph pixel is ever read.
        ImageIO.write(new BufferedImage(14, 10, BufferedImage.TYPE_INT_ARGB), "png", png);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(header);
        // The PNG's length follows the header as two big-endian bytes, then the PNG itself.
        bytes.write(png.size() >> 8);
        bytes.write(png.size());
        png.writeTo(bytes);
        return new BitmapFont(new ByteArrayInputStream(bytes.toByteArray()));
    }

    @Test
    public void eachPercentTakesTheNextArgumentAndTwoMakeOne() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        String[] strings = {"x=%", "a%%b", "% of %!", "plain"};
        out.writeShort(strings.length);
        for (String s : strings) {
            out.writeUTF(s);
        }
        StringTable table = new StringTable(new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals("x=5", table.getFormatted(0, new Object[] {5}));
        // With no single percent sign, a null argument array is accepted.
        assertEquals("a%b", table.getFormatted(1, null));
        assertEquals("3 of 4!", table.getFormatted(2, new Object[] {3, 4}));
        assertEquals("plain", table.getString(3));
    }

    @Test
    public void textIsMeasuredWithSpacingBetweenGlyphsAndUnknownCharactersAsTheFirst() {
        // Traced: glyphs 3 + 4 + 5 wide, plus spacing 1 in each of the two gaps, gives 14.
        assertEquals(3 + 4 + 5 + 2, font.measure("abc"));
        // 'z' has no glyph, so it is measured as the first glyph, the 2-wide space.
        assertEquals(font.measure("a b"), font.measure("azb"));
    }

    @Test
    public void aFontWithGlyphsPastItsLastBandLoads() throws IOException {
        BitmapFont fiveGlyphs = font(new byte[] {0, 0, 0, 0, 10, 0, 1, 1, 10, 4, 5, 0, 2, 0, 3, 0, 4, 0, 5, 0, 6, 0, 2, 0, 32, 0, 1, 97, 0, 4});
        // Each 'd' counts 6, with one spacing between the two.
        assertEquals(6 + 6 + 1, fiveGlyphs.measure("dd"));
    }

    @Test
    public void textWrapsAtSpacesAndNewlines() {
        // Traced at width 15: "ab" is 3 + 1 + 4 = 8, but "ab ca" is 17 plus 4 spacings = 21, so
        // the line breaks at the space.
        assertArrayEquals(new String[] {"ab", "ca", "bc"}, font.wrap("ab ca bc", 15));
        assertArrayEquals(new String[] {"ab ca bc"}, font.wrap("ab ca bc", 100));
        // The two newlines in a row keep an empty line between them.
        assertArrayEquals(new String[] {"ab", "", "c"}, font.wrap("ab\n\nc", 100));
        // "abcabcabc" measures 36 plus 8 spacings = 44, wider than 15, yet it is not split.
        assertArrayEquals("a word wider than the line keeps a line of its own",
            new String[] {"a", "abcabcabc", "b"}, font.wrap("a abcabcabc b", 15));
    }
}
