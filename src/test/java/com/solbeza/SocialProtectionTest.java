/*
 * Checks the Social Protection panel and the SocialProtection settings, starting from a deleted
 * settings file. One test adds a custom platform through the panel's form dialog and then tries to
 * protect it. Another seeds two blocked platforms into the settings file and presses Unprotect
 * All. Both expect the Windows-only refusal and no change to the saved blocked state. The last
 * test calls addCustomPlatform and setBlocked directly and checks the message each bad input
 * returns.
 */
package com.solbeza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Social Protection: the platform list, a custom platform and blocking that needs Windows. */
@Timeout(120)
class SocialProtectionTest {
    @BeforeAll
    static void freshSettings() throws Exception {
        TestSupport.openMainWindow();
        // With no settings file, the list starts at 17 platforms, none protected, whatever an
        // earlier run saved.
        Files.deleteIfExists(SocialProtection.settingsFile());
    }

    @Test
    void customPlatformJoinsTheListAndBlockingOffWindowsIsRefused() throws Exception {
        SocialProtectionPanel panel = TestSupport.onEdt(SocialProtectionPanel::new);
        TestSupport.waitFor(() -> TestSupport.text(panel).contains("0 / 17 protected"), "the platform list");
        // The watcher starts before the click because onEdt does not return until the modal form
        // is answered; its two editable fields get the name and a comma-separated domain list.
        CompletableFuture<String> form = TestSupport.answerDialog("OK", "Team Chat", "https://www.chat.example.org/login, bad_host");
        TestSupport.onEdt(() -> { TestSupport.button(panel, "+  Add Platform").doClick(); return null; });
        form.get();
        // The new platform is appended after the 17 built-in ones, so it sits at index 17.
        SocialProtection.Platform added = SocialProtection.listPlatforms().get(17);
        // The id comes from the name, lowercased with the space turned into a hyphen.
        assertEquals("team-chat", added.id());
        // The test expects the scheme, the www prefix and the path stripped from the URL, and
        // bad_host dropped.
        assertEquals(List.of("chat.example.org"), added.domains());
        assertTrue(TestSupport.onEdt(() -> TestSupport.text(panel)).contains("0 / 18 protected"));

        // The platform's name goes into the panel's first text field before the first toggle is
        // clicked; the checks below are on team-chat.
        TestSupport.onEdt(() -> { TestSupport.find(panel, JTextField.class).get(0).setText("team chat"); return null; });
        CompletableFuture<String> refused = TestSupport.answerDialog("OK");
        TestSupport.onEdt(() -> { TestSupport.find(panel, JToggleButton.class).get(0).doClick(); return null; });
        assertTrue(refused.get().contains("Social Protection is supported on Windows only."), refused.get());
        // The saved state is rolled back when the hosts policy is refused.
        assertFalse(SocialProtection.isBlocked("team-chat"));
        // No platform at all may be left marked blocked.
        assertFalse(SocialProtection.blockedStates().containsValue(true));
    }

    @Test
    void refusedUnprotectAllKeepsTheProtectedPlatforms() throws Exception {
        Path file = SocialProtection.settingsFile();
        // The bytes are kept so the finally block can put the file back as it was.
        byte[] before = Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0];
        Files.createDirectories(file.getParent());
        // ISO-8859-1 maps each byte to one char and back, so the old content survives unchanged.
        // The leading newline keeps the new entries on their own lines when the old content has no
        // trailing newline.
        Files.write(file, (new String(before, StandardCharsets.ISO_8859_1) + "\nblocked.facebook=true\nblocked.instagram=true\n").getBytes(StandardCharsets.ISO_8859_1));
        try {
            SocialProtectionPanel panel = TestSupport.onEdt(SocialProtectionPanel::new);
            // The panel reads both seeded entries, so the count reads two protected.
            TestSupport.waitFor(() -> TestSupport.text(panel).contains("2 / "), "two protected");
            CompletableFuture<String> refused = TestSupport.answerDialog("OK");
            // The second of the two action buttons, Protect All and Unprotect All.
            TestSupport.onEdt(() -> { TestSupport.find(panel, JButton.class).stream().filter(button -> button.getClass().getSimpleName().equals("ProtectActionButton")).toList().get(1).doClick(); return null; });
            assertTrue(refused.get().contains("Social Protection is supported on Windows only."), refused.get());
            // The refusal must leave both platforms blocked.
            assertTrue(SocialProtection.isBlocked("facebook") && SocialProtection.isBlocked("instagram"));
        } finally {
            Files.write(file, before);
        }
    }

    @Test
    void duplicateSymbolOnlyAndDomainlessPlatformsAreRefused() throws Exception {
        // The test expects "FaceBook" to match the built-in Facebook platform despite the
        // different case.
        assertEquals("This platform already exists.", SocialProtection.addCustomPlatform("FaceBook", "", "fb.example.com").message());
        // A name made only of symbols is refused as a name.
        assertEquals("Platform name is invalid.", SocialProtection.addCustomPlatform("!!!", "", "x.example.com").message());
        // Neither a Windows path nor localhost counts as a domain, which leaves none.
        assertEquals("Enter at least one valid domain.", SocialProtection.addCustomPlatform("Nowhere", "", "C:\\app.exe, localhost").message());
        // An empty selection is refused with its own message, not the Windows-only one.
        assertEquals("No platforms selected.", SocialProtection.setBlocked(List.of(), true).message());
    }
}
