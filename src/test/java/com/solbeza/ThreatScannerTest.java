/*
 * Opens the Threat Scanner panel and expects each Microsoft Defender action to say that it needs
 * Windows. Quick Scan and Full Scan report this in a dialog, Full Scan only after a confirmation,
 * and Refresh Status writes the message into the panel.
 */
package com.solbeza;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Threat Scanner: off Windows the Defender actions say they need Windows. */
@Timeout(120)
class ThreatScannerTest {
    @BeforeAll
    static void signIn() throws Exception {
        TestSupport.openMainWindow();
    }

    @Test
    void defenderActionsOffWindowsSayTheyNeedWindows() throws Exception {
        ThreatScannerPanel panel = TestSupport.onEdt(ThreatScannerPanel::new);
        // The watcher runs before the click, because onEdt does not return until the modal dialog
        // is closed.
        CompletableFuture<String> quick = TestSupport.answerDialog("OK");
        TestSupport.onEdt(() -> { TestSupport.button(panel, "Quick Scan").doClick(); return null; });
        assertTrue(quick.get().contains("Microsoft Defender integration is available on Windows only."), quick.get());
        // Both watchers start before the click: the first answers the confirmation by its Yes
        // button, the second answers the notice that follows by OK.
        CompletableFuture<String> confirm = TestSupport.answerDialog("Yes");
        CompletableFuture<String> full = TestSupport.answerDialog("OK");
        TestSupport.onEdt(() -> { TestSupport.button(panel, "Full Scan").doClick(); return null; });
        assertTrue(confirm.get().contains("Start Microsoft Defender Full Scan?"));
        assertTrue(full.get().contains("Microsoft Defender integration is available on Windows only."), full.get());
        // Refresh Status opens no dialog, so its message is read from the panel's own text.
        TestSupport.onEdt(() -> { TestSupport.button(panel, "Refresh Status").doClick(); return null; });
        String shown = TestSupport.onEdt(() -> TestSupport.text(panel));
        assertTrue(shown.contains("Status unavailable") && shown.contains("Windows Defender status is available on Windows only."), shown);
    }
}
