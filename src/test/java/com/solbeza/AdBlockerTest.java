package com.solbeza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Ad Blocker: its block lists, the whitelist and the browser extension's local bridge. */
@Timeout(120)
class AdBlockerTest {
    /**
     * "abcdefghijklmnop" repeated twice gives a 32-letter id from the letters a to p, the form a
     * Chrome extension id takes.
     */
    private static final String EXTENSION = "chrome-extension://" + "abcdefghijklmnop".repeat(2);
    /** Every text the header status shows, in order. */
    private static final List<String> status = new CopyOnWriteArrayList<>();
    /**
     * One panel is shared by all tests, so whitelist entries and stats can carry from one test
     * into the next.
     */
    private static AdBlockerPanel panel;
    private static JLabel statusLabel;

    /**
     * The label is found in the same EDT task that builds the panel, while it still shows
     * "Checking...". Its text listener then records every later status.
     */
    @BeforeAll
    static void openScreen() throws Exception {
        TestSupport.openMainWindow();
        panel = TestSupport.onEdt(() -> {
            AdBlockerPanel screen = new AdBlockerPanel();
            statusLabel = TestSupport.find(screen, JLabel.class).stream().filter(label -> "Checking...".equals(label.getText())).findFirst().orElseThrow();
            statusLabel.addPropertyChangeListener("text", event -> status.add(String.valueOf(event.getNewValue())));
            return screen;
        });
    }

    /**
     * Without a form the request stays a GET, and a null origin sends no Origin header at all,
     * which the bridge answers with 403.
     */
    private static HttpResponse<String> bridge(String path, String origin, String form) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:47832/api/adblock/" + path));
        if (origin != null) request.header("Origin", origin);
        if (form != null) request.POST(HttpRequest.BodyPublishers.ofString(form));
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** The hosts lines Block Ads would write; off Windows the button stops before the write. */
    @SuppressWarnings("unchecked")
    private static List<String> blocklist() throws Exception {
        // Called on the test thread, not the EDT.
        Method load = AdBlockerPanel.class.getDeclaredMethod("loadBlocklist");
        load.setAccessible(true);
        return (List<String>) load.invoke(panel);
    }

    @Test
    void blockAdsReadsBothListsAndRefusesOffWindows() throws Exception {
        List<String> hosts = blocklist();
        assertTrue(hosts.contains("google-analytics.com") && hosts.contains("googlesyndication.com"), hosts.toString());

        // The refresh after the action rebuilds the coverage table and leaves the refusal shown.
        TestSupport.waitFor(() -> !"Checking...".equals(statusLabel.getText()), "the first status check");
        // The listener is added only after the first status check, so it counts only the rebuilds
        // that follow Block Ads.
        AtomicInteger rebuilds = new AtomicInteger();
        TestSupport.onEdt(() -> {
            TestSupport.find(panel, JTable.class).stream().filter(table -> table.getColumnName(0).equals("Popular Site / Area")).findFirst()
                    .orElseThrow().getModel().addTableModelListener(event -> rebuilds.incrementAndGet());
            return null;
        });
        TestSupport.click(panel, "Block Ads");
        TestSupport.waitFor(() -> rebuilds.get() > 0, "the refresh after Block Ads");
        assertEquals("Windows hosts engine requires Windows.", TestSupport.onEdt(statusLabel::getText));
    }

    /**
     * Returns -1 when no row's first column is exactly "doubleclick.net".
     */
    private static int row(JTable whitelist) {
        for (int row = 0; row < whitelist.getRowCount(); row++) if ("doubleclick.net".equals(whitelist.getValueAt(row, 0))) return row;
        return -1;
    }

    @Test
    void whitelistIsServedToTheExtensionAndSparesSubdomains() throws Exception {
        // A URL with a scheme and path is accepted below and listed as the bare "doubleclick.net",
        // so the input is cut down to its domain.
        JTextField input = TestSupport.onEdt(() -> TestSupport.find(panel, JTextField.class).get(0));
        TestSupport.onEdt(() -> { input.setText("not a domain"); return null; });
        TestSupport.click(panel, "Add");
        assertTrue(status.contains("Enter a valid domain, e.g. example.com"));
        TestSupport.onEdt(() -> { input.setText("https://doubleclick.net/ads"); return null; });
        TestSupport.click(panel, "Add");
        JTable whitelist = TestSupport.onEdt(() -> TestSupport.find(panel, JTable.class).stream()
                .filter(table -> table.getColumnName(0).equals("Site / Domain")).findFirst().orElseThrow());
        TestSupport.waitFor(() -> row(whitelist) >= 0, "the whitelist entry");
        // The config the extension reads is JSON, so the domain shows up in quotes.
        assertTrue(bridge("config", EXTENSION, null).body().contains("\"doubleclick.net\""));
        List<String> hosts = blocklist();
        // endsWith also catches subdomains such as stats.g.doubleclick.net, while other ad hosts
        // such as googleadservices.com stay blocked.
        assertTrue(hosts.stream().noneMatch(host -> host.endsWith("doubleclick.net")), hosts.toString());
        assertTrue(hosts.contains("googleadservices.com"));

        TestSupport.onEdt(() -> { whitelist.setRowSelectionInterval(row(whitelist), row(whitelist)); return null; });
        TestSupport.click(panel, "Remove");
        TestSupport.waitFor(() -> row(whitelist) < 0, "the entry to go");
        // Once the entry is gone, the subdomain comes back into the list.
        assertTrue(blocklist().contains("stats.g.doubleclick.net"));
    }

    @Test
    void bridgeCountsExtensionEventsAndRefusesOtherOrigins() throws Exception {
        TestSupport.click(panel, "Reset Stats");
        // The status list is shared and never cleared, so the test waits for the reset message to
        // appear anywhere in it.
        TestSupport.waitFor(() -> status.contains("Browser protection statistics reset."), "the reset");
        // Codes: 200 for a valid event, 400 for a bad site or an unknown action, 403 for a foreign
        // or missing Origin, 405 for a POST to config.
        assertEquals(200, bridge("event", EXTENSION, "site=ads.example.com&category=Video+Ads&action=blocked").statusCode());
        assertEquals(400, bridge("event", EXTENSION, "site=not_a_site&action=blocked").statusCode());
        assertEquals(400, bridge("event", EXTENSION, "site=ads.example.com&action=explode").statusCode());
        assertEquals(403, bridge("event", "https://shop.example.com", "site=ads.example.com").statusCode());
        assertEquals(403, bridge("config", null, null).statusCode());
        assertEquals(405, bridge("config", EXTENSION, "x=1").statusCode());
        TestSupport.click(panel, "Refresh");
        // Only the first event was accepted, so the count after the reset is 1.
        TestSupport.waitFor(() -> TestSupport.text(panel).contains("Browser Shield: 1 events received"), "the counted event");
        assertFalse(bridge("config", EXTENSION, null).body().contains("\"enabled\":true"));
    }
}
