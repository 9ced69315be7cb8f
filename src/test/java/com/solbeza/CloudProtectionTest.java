/*
 * Adds a custom cloud provider through the screen's dialog and checks its id, category, domains
 * and Remove button. It then shows that removal off Windows stops, because removal first has to
 * unprotect the provider through the hosts file. Other refusals are checked by calling
 * CloudProtection directly. The providers file is deleted first so each run starts with only the
 * built-ins.
 */
package com.solbeza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.swing.AbstractButton;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Cloud Protection: custom providers beside the built-in ones. */
@Timeout(120)
class CloudProtectionTest {
    @BeforeAll
    static void freshProviders() throws Exception {
        TestSupport.openMainWindow();
        Files.deleteIfExists(CloudProtection.providersFile());
    }

    @Test
    void customProviderIsAddedListedAndKeptWhileItCannotBeUnprotected() throws Exception {
        CloudProtectionPanel panel = TestSupport.onEdt(CloudProtectionPanel::new);
        // The domain answer mixes ';' and spaces as separators and adds a URL, which is dropped.
        // The blank second answer still leaves the category as "Custom Cloud".
        CompletableFuture<String> form = TestSupport.answerDialog("OK", "Team Vault", "", "vault.example.com; files.example.com https://x/y");
        TestSupport.onEdt(() -> { TestSupport.button(panel, "Add Cloud").doClick(); return null; });
        form.get();
        CloudProtection.CloudProvider added = CloudProtection.loadProviders().stream()
                .filter(CloudProtection.CloudProvider::isCustom).findFirst().orElseThrow();
        // The id comes from the name, lower-cased with the space turned into a hyphen: "Team
        // Vault" becomes "team-vault".
        assertEquals("team-vault", added.id());
        assertEquals("Custom Cloud", added.category());
        assertEquals(List.of("vault.example.com", "files.example.com"), added.domains());
        assertTrue(TestSupport.onEdt(() -> TestSupport.text(panel)).contains("Team Vault"));
        // Only the custom row offers Remove.
        assertEquals(1, TestSupport.onEdt(() -> TestSupport.find(panel, AbstractButton.class).stream()
                .filter(button -> "Remove".equals(button.getText())).count()));

        // Removal first unprotects through the hosts file, so off Windows the provider stays.
        CompletableFuture<String> confirm = TestSupport.answerDialog("Yes");
        // The confirmation's text is checked, then the panel must show the failure with Team Vault
        // still listed.
        TestSupport.onEdt(() -> { TestSupport.button(panel, "Remove").doClick(); return null; });
        assertTrue(confirm.get().contains("Remove Team Vault"));
        String shown = TestSupport.onEdt(() -> TestSupport.text(panel));
        assertTrue(shown.contains("Unable to unprotect provider before removal") && shown.contains("Team Vault"), shown);
    }

    @Test
    void builtInsDuplicatesAndDomainlessProvidersAreRefused() throws Exception {
        // Removal refuses built-ins and unknown ids with different messages.
        assertEquals("Built-in providers cannot be removed.", CloudProtection.removeProvider("dropbox").message());
        assertEquals("Cloud provider not found.", CloudProtection.removeProvider("no-such-cloud").message());
        // "DropBox" counts as a duplicate of the built-in even though its case differs.
        assertEquals("A cloud provider with this name already exists.", CloudProtection.addProvider("DropBox", "", "box.example.com").message());
        // A wildcard and a label with leading and trailing hyphens are both invalid, so no domain
        // is left.
        assertEquals("Add at least one valid domain.", CloudProtection.addProvider("Nowhere", "", "*.example.com, -bad-").message());
    }
}
