/*
 * Covers encrypted content. Installed index pages come out decrypted when the main activity serves
 * them, and a file that does not decrypt is served as an empty body. The command-line crypt tool
 * must round-trip a file. The tool works on fixed input.txt and output.txt in the working
 * directory, which the finally block removes whatever the outcome.
 */
package com.briderio.container;

import com.briderio.container.encryption.BrideRioCryptServerAndroid;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class EncryptionTest extends AppTestSupport {

    @Test
    public void indexPageIsServedDecrypted() throws Exception {
        installContent();
        MainActivity main = launch().get();
        String page = served(main, indexURL(), "text/html");
        assertTrue(page.startsWith("<!DOCTYPE html>"));
        assertTrue(page.contains("<p id=\"status\">"));

        // a damaged page is served empty, not as the page decrypted before it
        File damaged = new File(contentRoot(), "initContent/client/htdocs/damaged/2vizcon.html");
        // This content does not decrypt to a page, and the expected empty body shows that no
        // earlier decryption result leaks into the response.
        FileUtils.writeStringToFile(damaged, "bm90IGVuY3J5cHRlZA==", "UTF-8");
        assertEquals("", served(main, "file://" + damaged.getAbsolutePath(), "text/html"));
    }

    @Test
    public void cryptToolEncryptsInputAndDecryptsItBack() throws Exception {
        File input = new File("input.txt");
        File output = new File("output.txt");
        try {
            FileUtils.writeStringToFile(input, "<html>page</html>", "UTF-8");
            // With only a password the tool turns input.txt into a different output.txt; a second
            // argument, as below, makes it reverse the step.
            BrideRioCryptServerAndroid.main(new String[]{"password"});
            String encrypted = FileUtils.readFileToString(output, "UTF-8");
            assertNotEquals("<html>page</html>", encrypted);

            // The encrypted text becomes the next input, so the same password must restore the
            // original text exactly.
            FileUtils.writeStringToFile(input, encrypted, "UTF-8");
            BrideRioCryptServerAndroid.main(new String[]{"password", "1"});
            assertEquals("<html>page</html>", FileUtils.readFileToString(output, "UTF-8"));
        } finally {
            input.delete();
            output.delete();
        }
    }
}
