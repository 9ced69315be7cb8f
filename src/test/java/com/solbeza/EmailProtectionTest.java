/*
 * Fills the Email Protection account list through its add dialog, then exports it to a file and
 * imports it back through a stubbed file chooser. It also checks that blocking a provider is
 * refused off Windows, and how hosts-file lines are matched to a provider by their tag.
 */
package com.solbeza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Email Protection: the account policy list and provider blocking that needs Windows. */
@Timeout(120)
class EmailProtectionTest {
    @BeforeAll
    static void signIn() throws Exception {
        TestSupport.openMainWindow();
    }

    @Test
    void accountsAreAddedListedExportedAndImported(@TempDir Path folder) throws Exception {
        // The nano-time stamp keeps addresses unique between runs, in case the list outlives the
        // test.
        String stamp = Long.toString(System.nanoTime());
        String first = "first" + stamp + "@example.com", second = "second" + stamp + "@mail.example.org";
        EmailProtectionPanel panel = TestSupport.onEdt(EmailProtectionPanel::new);
        // The second address is typed in upper case but is found below in lower case, so addresses
        // are stored lower-cased.
        for (String address : new String[]{first, second.toUpperCase()}) {
            CompletableFuture<String> form = TestSupport.answerDialog("OK", address, "school rule");
            TestSupport.click(panel, "＋ Add Email");
            form.get();
        }
        // A refused add shows a second dialog after the form, so its answer is chained to run only
        // once the form has been answered. The future yields the error dialog's text.
        CompletableFuture<String> duplicate = TestSupport.answerDialog("OK", first, "").thenCompose(shown -> TestSupport.answerDialog("OK"));
        TestSupport.click(panel, "＋ Add Email");
        assertTrue(duplicate.get().contains("This email address is already listed."));
        CompletableFuture<String> invalid = TestSupport.answerDialog("OK", "no-at-sign.example.com", "").thenCompose(shown -> TestSupport.answerDialog("OK"));
        TestSupport.click(panel, "＋ Add Email");
        assertTrue(invalid.get().contains("Enter a valid email address."));
        String listed = TestSupport.onEdt(() -> TestSupport.text(panel));
        // The list also shows the domain part of each address.
        assertTrue(listed.contains(first) && listed.contains(second) && listed.contains("mail.example.org"), listed);

        Path export = folder.resolve("accounts.txt");
        // The chooser answer is set up before the click that opens it.
        CompletableFuture<?> saved = TestSupport.chooseFile(export);
        TestSupport.click(panel, "⇧ Export");
        saved.get();
        List<String> exported = Files.readAllLines(export);
        assertTrue(exported.contains(first) && exported.contains(second), exported.toString());

        String third = "third" + stamp + "@example.net";
        // Only the first line is a valid address, so exactly one is imported.
        Path source = Files.writeString(folder.resolve("import.txt"), third + "\nnot an address\n");
        CompletableFuture<?> opened = TestSupport.chooseFile(source);
        TestSupport.click(panel, "⇩ Import");
        opened.get();
        String imported = TestSupport.onEdt(() -> TestSupport.text(panel));
        assertTrue(imported.contains(third) && imported.contains("Imported 1 addresses"), imported);
    }

    @Test
    void providerPolicyOffWindowsIsRefused() throws Exception {
        EmailProtectionPanel panel = TestSupport.onEdt(EmailProtectionPanel::new);
        // Two dialogs come in order: the Yes confirmation, then the OK refusal.
        CompletableFuture<String> confirm = TestSupport.answerDialog("Yes");
        CompletableFuture<String> refused = TestSupport.answerDialog("OK");
        TestSupport.click(panel, "⊘ Block All");
        assertTrue(confirm.get().contains("BLOCK ALL supported providers"));
        assertTrue(refused.get().contains("Provider URL enforcement is supported on Windows only."), refused.get());
        assertEquals("Provider URL enforcement is supported on Windows only.",
                EmailProviderBlocker.applyProviderPolicy("Gmail", new String[]{"mail.google.com"}, true).message);
    }

    @Test
    void providerTagMatchesOnlyItsWholeName() {
        // A tag is "# REX_EMAIL" followed by the provider name, on CRLF lines.
        String hosts = "127.0.0.1 localhost\r\n0.0.0.0 outlook.office.com # REX_EMAIL Outlook Web\r\n";
        assertTrue(EmailProviderBlocker.hasProviderTag(hosts, "Outlook Web"));
        // "Outlook" is only the start of the tag name "Outlook Web", so it does not match until a
        // line tagged exactly "Outlook" is added.
        assertFalse(EmailProviderBlocker.hasProviderTag(hosts, "Outlook"));
        assertTrue(EmailProviderBlocker.hasProviderTag(hosts + "0.0.0.0 outlook.com # REX_EMAIL Outlook\r\n", "Outlook"));
    }
}
