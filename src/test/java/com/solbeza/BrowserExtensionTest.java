/*
 * Writes Chrome extension manifests into a fake profile and opens the Browser Extensions screen,
 * which scans them and rates each one. The test then checks the rating given to each Chrome row.
 */
package com.solbeza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JTable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Browser Extensions: a Chrome profile under LOCALAPPDATA, which the pom points at target/ for
 * the test run, is scanned and each extension rated.
 */
@Timeout(120)
class BrowserExtensionTest {
    @BeforeAll
    static void signIn() throws Exception {
        TestSupport.openMainWindow();
    }

    /**
     * Matches the profile layout Extensions/<id>/<version>/manifest.json, with the version folder
     * fixed at 1.0.0.
     */
    private static void install(String id, String manifest) throws Exception {
        String localAppData = System.getenv("LOCALAPPDATA");
        assertNotNull(localAppData, "LOCALAPPDATA is set by the pom's surefire configuration");
        Path version = Path.of(localAppData, "Google", "Chrome", "User Data", "Default", "Extensions", id, "1.0.0");
        Files.createDirectories(version);
        Files.writeString(version.resolve("manifest.json"), manifest);
    }

    @Test
    void chromeProfileIsScannedAndEachExtensionRated() throws Exception {
        install("aaaabbbbccccddddeeeeffffgggghhhh", "{\"name\": \"Tab Notes\", \"version\": \"1.0.0\", \"permissions\": [\"storage\"]}");
        install("hhhhggggffffeeeeddddccccbbbbaaaa", "{\"name\": \"Page Reader\", \"version\": \"2.1\", \"permissions\": [\"tabs\"]}");
        // Written over several lines, as manifests are.
        install("ppppoooonnnnmmmmllllkkkkjjjjiiii", "{\n  \"name\": \"Coupon Wallet Helper\",\n  \"version\": \"3.0\",\n"
                + "  \"permissions\": [\"cookies\", \"<all_urls>\"]\n}\n");
        // The scan starts when the panel is built, and the test waits for its "Scan complete"
        // text.
        BrowserExtensionPanel panel = TestSupport.onEdt(BrowserExtensionPanel::new);
        TestSupport.waitFor(() -> TestSupport.text(panel).contains("Scan complete"), "the scan");
        Map<String, String> risks = TestSupport.onEdt(() -> {
            JTable table = TestSupport.find(panel, JTable.class).get(0);
            Map<String, String> found = new HashMap<>();
            // Rows are read from the model, so sorting in the view does not move them. Column 0 is
            // the rating, 1 the browser and 2 the name.
            for (int row = 0; row < table.getModel().getRowCount(); row++) {
                if ("Google Chrome".equals(table.getModel().getValueAt(row, 1))) found.put((String) table.getModel().getValueAt(row, 2), (String) table.getModel().getValueAt(row, 0));
            }
            return found;
        });
        // Comparing the whole map also proves that no other Chrome extension was listed. Storage
        // alone rates SAFE, tabs REVIEW, and cookies with <all_urls> SUSPICIOUS.
        assertEquals(Map.of("Tab Notes", "SAFE", "Page Reader", "REVIEW", "Coupon Wallet Helper", "SUSPICIOUS"), risks);
    }
}
