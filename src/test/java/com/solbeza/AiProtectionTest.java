/*
 * Adds a custom AI platform through the screen's dialog and checks how its name and addresses are
 * stored and listed. It then tries to protect it, which off Windows fails because there is no
 * hosts file. The saved settings file is deleted first so earlier runs do not carry over.
 */
package com.solbeza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.swing.JTextField;
import javax.swing.JToggleButton;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** AI Protection: custom platforms and the hosts change that needs Windows. */
@Timeout(120)
class AiProtectionTest {
    @BeforeAll
    static void freshSettings() throws Exception {
        TestSupport.openMainWindow();
        Files.deleteIfExists(AiHostsBlocker.propertiesFilePath());
    }

    @Test
    void addedPlatformIsListedAndProtectingItOffWindowsIsRefused() throws Exception {
        ProtectionPanel panel = TestSupport.onEdt(ProtectionPanel::new);
        // Answers are set up before the click because the modal form blocks the EDT until it is
        // closed. The second answer mixes a full URL and a bare host, separated by a comma.
        CompletableFuture<String> form = TestSupport.answerDialog("OK", "Lab Assistant", "https://www.lab-ai.example/chat, api.lab-ai.example");
        TestSupport.onEdt(() -> { TestSupport.button(panel, "+ Add Platform").doClick(); return null; });
        form.get();
        // The newly added provider is taken to be the last one in the list.
        AiHostsBlocker.Provider added = AiHostsBlocker.providers().get(AiHostsBlocker.providers().size() - 1);
        assertEquals("Lab Assistant", added.name());
        // The URL is cut down to its hostname and "www." is dropped.
        assertEquals(List.of("api.lab-ai.example", "lab-ai.example"), added.domains());
        assertTrue(TestSupport.onEdt(() -> TestSupport.text(panel)).contains("Lab Assistant"));

        TestSupport.onEdt(() -> { TestSupport.find(panel, JTextField.class).get(0).setText("Lab Assistant"); return null; });
        CompletableFuture<String> refused = TestSupport.answerDialog("OK");
        TestSupport.onEdt(() -> { TestSupport.find(panel, JToggleButton.class).get(0).doClick(); return null; });
        // The future yields the refusal dialog's text.
        assertTrue(refused.get().contains("Windows hosts file not found"), refused.get());
        // The saved flag is put back when the hosts file cannot be written.
        assertFalse(AiHostsBlocker.isBlocked(added.id()));
        // Block All fails the same way and leaves the built-in "chatgpt" unblocked.
        assertFalse(AiHostsBlocker.blockAll().success());
        assertFalse(AiHostsBlocker.isBlocked("chatgpt"));
    }

    @Test
    void pathsAndBlankNamesAreNotPlatforms() throws Exception {
        // A URL path, a Windows file path and an empty string are all rejected, so no hostname is
        // left.
        AiHostsBlocker.ActionResult path = AiHostsBlocker.addCustomProvider("Local Tool", null, List.of("/v1/chat", "C:\\tools\\ai.exe", ""));
        assertEquals("Enter at least one valid hostname (not a URL/path).", path.message());
        assertEquals("Enter an AI platform name.", AiHostsBlocker.addCustomProvider(" ", null, List.of("ok.example")).message());
        // A rejected add stores nothing.
        assertTrue(AiHostsBlocker.providers().stream().noneMatch(provider -> provider.name().equals("Local Tool")));
    }
}
