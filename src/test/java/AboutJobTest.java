/*
 * Reads the version and build attributes from the manifest the MIDlet runs with, opens screen 10
 * through menu choices 2 and 5, and checks that its first text list shows both values. It then
 * checks that DOWN moves the screen's scroll bar to 1 and that Cancel returns to screen 4.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.junit.Test;

public class AboutJobTest extends GameDriver {

    @Test
    public void aboutShowsTheVersionAndBuildFromTheManifestAndScrolls() throws IOException {
        Attributes manifest;
        try (FileInputStream in = new FileInputStream("src/main/manifest/MANIFEST.MF")) {
            manifest = new Manifest(in).getMainAttributes();
        }
        // The build attribute is expected to end in "build", a number and a semicolon; the regex
        // keeps only the number, and replaceAll leaves the value whole if it does not match.
        String build = manifest.getValue("Reaxion-Build").replaceAll(".*build (\\d+);$", "$1");

        toMenu();
        choose(2);
        choose(5);
        assertEquals(10, screen());
        String about = String.join("\n", listLines());
        assertTrue(about, about.contains("Version " + manifest.getValue("MIDlet-Version")));
        assertTrue(about, about.contains("Build " + build));
        press(DOWN);
        assertEquals(1, scroll());
        cancel();
        assertEquals(4, screen());
    }
}
