/*
 * Tests website blocking through the WebsiteProtection API and its panel on a machine where the
 * hosts file cannot be changed, so every change that needs that file is expected to return
 * REQUIRES_WINDOWS. To reach states the API refuses, the tests write to its database directly
 * through enable, or write marked rules into the file at getHostsFilePath. They then check how
 * saved, enabled and blocked sites are reported. The main window is opened once before all tests,
 * and each test that adds SITE or other domains also removes them.
 */
package com.solbeza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.swing.JTable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Website Protection through WebsiteProtection, as its screen calls it. */
@Timeout(120)
class WebsiteProtectionTest {
    /**
     * This is the refusal every hosts-file change returns here, and several tests assert it word
     * for word.
     */
    private static final String REQUIRES_WINDOWS = "Website Protection currently requires Windows.";
    /**
     * This domain is shared across tests; row() finds it in a table.
     */
    private static final String SITE = "family-photos.example";

    @BeforeAll
    static void signIn() throws Exception {
        TestSupport.openMainWindow();
    }

    /**
     * Column 0 is scanned for SITE, giving its view row or -1 when it is absent; callers wait on
     * >= 0 or < 0.
     */
    private static int row(JTable table) {
        for (int row = 0; row < table.getRowCount(); row++) if (SITE.equals(table.getValueAt(row, 0))) return row;
        return -1;
    }

    /** Switches a saved personal site on in its table, as a hosts write off Windows cannot. */
    private static void enable(String domain) throws Exception {
        // The update matches by domain, so a domain not in PERSONAL_WEBSITE_LIST changes no row
        // and raises no error.
        try (Connection connection = WebsiteProtection.openConnection(); PreparedStatement statement = connection.prepareStatement("UPDATE PERSONAL_WEBSITE_LIST SET ENABLED=TRUE WHERE DOMAIN=?")) {
            statement.setString(1, domain);
            statement.executeUpdate();
        }
    }

    @Test
    void personalSiteIsAddedListedToggledAndRemoved() throws Exception {
        WebsiteProtectionPanel panel = TestSupport.onEdt(WebsiteProtectionPanel::new);
        // The personal-sites table is the first one with exactly two columns, domain and state.
        JTable custom = TestSupport.onEdt(() -> TestSupport.find(panel, JTable.class).stream()
                .filter(table -> table.getColumnCount() == 2).findFirst().orElseThrow());
        // The form answer is the full URL; the panel must store it as the bare domain SITE so that
        // row() can find it.
        CompletableFuture<String> form = TestSupport.answerDialog("OK", "https://www." + SITE + "/album?id=3");
        TestSupport.onEdt(() -> { TestSupport.button(panel, "Add Custom").doClick(); return null; });
        form.get();
        // Off Windows the add is refused, so the wait needs both the row and a "Failed" status in
        // the panel text.
        TestSupport.waitFor(() -> row(custom) >= 0 && TestSupport.text(panel).contains("Failed"), "the personal site");

        // Selecting the row and clicking the toggle run in one event-thread task, so the toggle
        // acts on SITE's row.
        TestSupport.onEdt(() -> { custom.setRowSelectionInterval(row(custom), row(custom)); TestSupport.button(panel, "ON / OFF").doClick(); return null; });
        // Both buttons being enabled again is taken as the end of the toggle's background work.
        TestSupport.waitFor(() -> TestSupport.button(panel, "ON / OFF").isEnabled() && TestSupport.button(panel, "⟳ Refresh").isEnabled(), "the toggle");
        // A refused change keeps the value held before, also when the request repeats it.
        assertEquals("OFF", TestSupport.onEdt(() -> custom.getValueAt(row(custom), 1)));
        // setProtectionEnabled is called with the value it already has; it must still return the
        // refusal and leave the value unchanged.
        boolean protection = WebsiteProtection.isProtectionEnabled();
        assertEquals(REQUIRES_WINDOWS, WebsiteProtection.setProtectionEnabled(protection).message);
        assertEquals(protection, WebsiteProtection.isProtectionEnabled());
        CompletableFuture<String> confirm = TestSupport.answerDialog("Yes");
        // Remove's confirmation names the domain, and the row is expected to disappear only after
        // the queued Yes.
        TestSupport.onEdt(() -> { custom.setRowSelectionInterval(row(custom), row(custom)); TestSupport.button(panel, "Remove").doClick(); return null; });
        assertTrue(confirm.get().contains("Remove " + SITE));
        TestSupport.waitFor(() -> row(custom) < 0, "the site to go");
    }

    @Test
    void urlsNormaliseToTheirDomainAndBadOnesAreRefused() throws Exception {
        assertEquals("example.com", WebsiteProtection.normalizeUrl("HTTPS://www.Example.COM:8443/path?q=1"));
        assertEquals("news.example.org", WebsiteProtection.normalizeUrl(" news.example.org:8080/a#top "));
        assertEquals("example.com", WebsiteProtection.normalizeUrl("example.com."));
        // Input that cannot be turned into a domain, such as a bracketed IPv6 literal or a name
        // containing a space, gives an empty string.
        assertEquals("", WebsiteProtection.normalizeUrl("[::1]"));
        assertEquals("", WebsiteProtection.normalizeUrl("two words.com"));
        // The invalid domain, the refused vendor-site.example and the unknown site each get their
        // own message instead of the Windows refusal; only a valid new domain reaches the hosts
        // step.
        assertEquals("Enter a valid website domain or URL.", WebsiteProtection.addSite("not a domain!").message);
        assertEquals("Rex Protection itself cannot be added as a personal website.", WebsiteProtection.addPersonalSite("vendor-site.example").message);
        assertEquals("Personal website was not found.", WebsiteProtection.setSiteEnabled("no-such-site.example", true).message);
        assertEquals(REQUIRES_WINDOWS, WebsiteProtection.addSite("typed-site.example").message);
        // A single add that the hosts file refuses is kept only as FAILED.
        assertFalse(WebsiteProtection.isSiteSaved("typed-site.example"));
    }

    @Test
    void checkWebsiteAnswersForSavedAndUnknownSites() throws Exception {
        // The bad entry is listed in invalidInputs while the whole call fails with the Windows
        // message.
        WebsiteProtection.BulkBlockResult bulk = WebsiteProtection.applySites(List.of("https://blocked-site.example/x", "bad domain"));
        assertFalse(bulk.success);
        assertEquals(REQUIRES_WINDOWS, bulk.message);
        assertEquals(List.of("bad domain"), bulk.invalidInputs);
        // The www form is checked as blocked-site.example, which the call above left saved but
        // with no hosts rule, so it reads RULE_MISSING.
        assertEquals("RULE_MISSING", WebsiteProtection.checkWebsite("www.blocked-site.example").status);
        assertEquals("NOT_SAVED", WebsiteProtection.checkWebsite("unknown-site.example").status);
        // A bare "::" cannot be read as a domain and gives INVALID, unlike an unknown but
        // well-formed name, which gives NOT_SAVED.
        assertEquals("INVALID", WebsiteProtection.checkWebsite("::").status);

        // An enabled personal site counts as saved, as a blocked one does, once its rule is in the hosts file.
        WebsiteProtection.addPersonalSite(SITE);
        enable(SITE);
        Path hosts = WebsiteProtection.getHostsFilePath();
        Files.createDirectories(hosts.getParent());
        StringBuilder rules = new StringBuilder(WebsiteProtection.BLOCKER_START_MARKER + "\n");
        for (String domain : List.of("blocked-site.example", "www.blocked-site.example", SITE, "www." + SITE)) rules.append("127.0.0.1 ").append(domain).append('\n');
        // This replaces the whole file at that path.
        Files.writeString(hosts, rules + WebsiteProtection.BLOCKER_END_MARKER + "\n");
        try {
            WebsiteProtectionPanel panel = TestSupport.onEdt(WebsiteProtectionPanel::new);
            JTable custom = TestSupport.onEdt(() -> TestSupport.find(panel, JTable.class).stream()
                    .filter(table -> table.getColumnCount() == 2).findFirst().orElseThrow());
            TestSupport.waitFor(() -> row(custom) >= 0, "the personal site");
            // Test runs on SITE's row, and once the database state and the rules agree the panel
            // text shows HOSTS_VERIFIED.
            TestSupport.onEdt(() -> { custom.setRowSelectionInterval(row(custom), row(custom)); TestSupport.button(panel, "Test").doClick(); return null; });
            TestSupport.waitFor(() -> TestSupport.button(panel, "Test").isEnabled() && TestSupport.button(panel, "⟳ Refresh").isEnabled(), "the Test answer");
            assertTrue(TestSupport.onEdt(() -> TestSupport.text(panel)).contains("HOSTS_VERIFIED"));
            // blocked-site.example, saved earlier by applySites, also verifies against the same
            // file.
            assertEquals("HOSTS_VERIFIED", WebsiteProtection.checkWebsite("blocked-site.example").status);
        } finally {
            // The file is deleted and SITE removed even after a failure, so other tests see
            // neither the rules nor the site.
            Files.delete(hosts);
            WebsiteProtection.removePersonalSite(SITE);
        }
    }

    @Test
    void refusedReAddLeavesAnEnabledOrBlockedSiteAsItWas() throws Exception {
        String personal = "holiday-photos.example", blocked = "kept-block.example";
        WebsiteProtection.addPersonalSite(personal);
        enable(personal);
        // personal is switched on in the database, while blocked is saved through applySites even
        // though its hosts write is refused.
        WebsiteProtection.applySites(List.of(blocked));
        try {
            // Re-adding either is refused off Windows, and each keeps the state it had.
            assertEquals(REQUIRES_WINDOWS, WebsiteProtection.addPersonalSite(personal).message);
            assertEquals(REQUIRES_WINDOWS, WebsiteProtection.addPersonalSite(blocked).message);
            // personal must still be listed as enabled, and blocked must still count as saved.
            assertTrue(WebsiteProtection.listSiteRules().stream().anyMatch(site -> site.domain.equals(personal) && site.enabled));
            assertTrue(WebsiteProtection.isSiteSaved(blocked));
        } finally {
            // Cleanup removes both domains as personal sites and also removes blocked's site rule.
            WebsiteProtection.removePersonalSite(personal);
            WebsiteProtection.removePersonalSite(blocked);
            WebsiteProtection.removeSiteRule(blocked);
        }
    }
}
