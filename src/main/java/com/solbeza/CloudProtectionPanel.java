/*
 * Shows a dashboard of the providers returned by CloudProtection.loadProviders, with a search
 * filter, total/protected/unprotected counts and one row per provider, and wires buttons that
 * protect or unprotect one or all providers, add or remove custom providers, run a status refresh,
 * or open the selected provider's first domain in the default browser. Almost every action ends in
 * refreshProviderList, which reloads the providers, recounts them and rebuilds every row from
 * scratch. The refresh, single toggle and protect/unprotect-all calls run in SwingWorkers that
 * share the busy flag, so only one of them runs at a time, and each one reports its ActionResult
 * message in statusLabel. The selected row is kept as a provider id, so it stays selected when the
 * rows are rebuilt.
 */
package com.solbeza;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

/**
 * Cloud protection dashboard using the hosts+firewall workflow.
 */
public final class CloudProtectionPanel extends JPanel {

    private static final Color DARK_BG = new Color(5, 20, 36);
    /**
     * The alpha of 95 makes this outline colour translucent, so the dark background shows through
     * card and field borders.
     */
    private static final Color BORDER = new Color(73, 181, 235, 95);
    private static final Color TEXT = new Color(235, 244, 252);
    private static final Color MUTED = new Color(150, 178, 201);
    private static final Color BLUE = new Color(40, 205, 255);
    private static final Color GREEN = new Color(0, 190, 126);
    private static final Color RED = new Color(232, 47, 83);
    private static final Color AZURE = new Color(0, 116, 235);
    /**
     * Background for the even-indexed visible rows. Odd rows use a slightly darker inline colour,
     * which gives the list its stripes.
     */
    private static final Color ROW_ALT = new Color(7, 29, 49);

    /**
     * Vertical BoxLayout container whose children refreshProviderList discards and recreates on
     * every refresh. Nothing else adds rows to it.
     */
    private final JPanel providerList = new JPanel();
    /**
     * Single status line shared by every action. Each action overwrites it, so only the latest
     * outcome stays visible.
     */
    private final JLabel statusLabel = new JLabel("Ready");
    /**
     * These three labels are styled once by createStatCard and then only have their text replaced
     * by refreshProviderList.
     */
    private final JLabel totalLabel = new JLabel("0 total");
    private final JLabel protectedLabel = new JLabel("0 protected");
    private final JLabel unprotectedLabel = new JLabel("0 unprotected");
    private final JTextField searchField = new JTextField();
    /**
     * Set to true before a SwingWorker starts and cleared in that worker's done() finally block.
     * Both steps run on the event thread, so a plain boolean is enough to make refresh, toggle,
     * protect-all, unprotect-all and Test return early while a job is running.
     */
    private boolean busy;
    /**
     * Holds an id rather than a CloudProvider because the provider objects are reloaded on every
     * refresh. openTestPage looks the id up again and clears it if no provider matches.
     */
    private String selectedProviderId = null;

    public CloudProtectionPanel() {
        setOpaque(false);
        setLayout(new BorderLayout(0, 10));
        setBorder(new EmptyBorder(12, 12, 16, 12));

        JPanel header = new JPanel(new BorderLayout(12, 0));
        header.setOpaque(false);
        JPanel brand = new JPanel(new BorderLayout(12, 0));
        brand.setOpaque(false);
        // The 78-pixel brand logo falls back to a drawn ring when the cloud icon resource is
        // missing.
        brand.add(createPlaceholderLogo(78), BorderLayout.WEST);
        JPanel titles = new JPanel();
        titles.setOpaque(false);
        titles.setLayout(new BoxLayout(titles, BoxLayout.Y_AXIS));
        JLabel title = new JLabel("Cloud Protection");
        title.setForeground(TEXT);
        title.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 26));
        JLabel subtitle = new JLabel("Manage cloud access using provider-specific domains and endpoint IP rules.");
        subtitle.setForeground(MUTED);
        subtitle.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 12));
        JLabel hint = new JLabel("Protect or unprotect services individually, or apply changes to all listed cloud providers.");
        hint.setForeground(MUTED);
        hint.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 11));
        titles.add(title);
        titles.add(Box.createVerticalStrut(4));
        titles.add(subtitle);
        titles.add(Box.createVerticalStrut(3));
        titles.add(hint);
        brand.add(titles, BorderLayout.CENTER);
        header.add(brand, BorderLayout.CENTER);

        // One row of three equal cells with a 7-pixel gap, placed on the header's east side so the
        // counts sit to the right of the titles.
        JPanel stats = new JPanel(new GridLayout(1, 3, 7, 0));
        stats.setOpaque(false);
        stats.add(createStatCard(totalLabel, AZURE));
        stats.add(createStatCard(protectedLabel, GREEN));
        stats.add(createStatCard(unprotectedLabel, RED));
        header.add(stats, BorderLayout.EAST);
        add(header, BorderLayout.NORTH);

        JButton protectAll = createButton("Protect All", GREEN);
        JButton unprotectAll = createButton("Unprotect All", RED);
        JButton addCloud = createButton("Add Cloud", AZURE);
        JButton refresh = createButton("Refresh", new Color(45, 75, 112));
        JButton test = createButton("Test", new Color(22, 105, 166));
        test.setToolTipText("Select a provider row, then open its website in the default browser.");
        searchField.setForeground(TEXT);
        searchField.setCaretColor(BLUE);
        searchField.setBackground(new Color(5, 23, 41));
        searchField.setBorder(BorderFactory.createCompoundBorder(
                new RoundedBorder(BORDER, 9),
                new EmptyBorder(6, 10, 6, 10)));
        searchField.setPreferredSize(new Dimension(205, 34));
        searchField.setToolTipText("Search provider, category, or domain");

        JPanel toolbar = new JPanel(new FlowLayout(FlowLayout.LEFT, 7, 0));
        toolbar.setOpaque(false);
        toolbar.add(protectAll);
        toolbar.add(unprotectAll);
        toolbar.add(addCloud);
        toolbar.add(refresh);
        toolbar.add(test);
        toolbar.add(searchField);

        JPanel topStack = new JPanel(new BorderLayout(0, 7));
        topStack.setOpaque(false);
        topStack.add(toolbar, BorderLayout.NORTH);

        JPanel statusPanel = new JPanel(new BorderLayout(8, 0));
        statusPanel.setOpaque(false);
        JLabel statusIcon = new JLabel("ⓘ  Firewall rules are scoped to cloud endpoints; common ports 80/443 are not blocked globally.");
        statusIcon.setForeground(new Color(128, 205, 235));
        statusIcon.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 10));
        statusPanel.add(statusIcon, BorderLayout.WEST);
        statusPanel.add(statusLabel, BorderLayout.EAST);
        statusLabel.setForeground(MUTED);
        statusLabel.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 10));
        topStack.add(statusPanel, BorderLayout.SOUTH);

        JPanel listCard = new JPanel(new BorderLayout());
        listCard.setOpaque(false);
        listCard.setBorder(new RoundedBorder(BORDER, 14));

        JPanel columnHeader = new JPanel(new GridBagLayout());
        columnHeader.setOpaque(true);
        columnHeader.setBackground(new Color(10, 42, 68));
        GridBagConstraints hc = new GridBagConstraints();
        hc.gridy = 0;
        hc.insets = new Insets(8, 9, 8, 9);
        hc.fill = GridBagConstraints.HORIZONTAL;
        // The service column spans grid columns 0 and 1 so that it lines up with the logo and name
        // cells that createProviderRow places at gridx 0 and 1. Status, domains and actions then
        // follow at 2, 3 and 4.
        addHeaderCell(columnHeader, hc, "CLOUD SERVICE", 0, 2);
        addHeaderCell(columnHeader, hc, "STATUS", 2, 1);
        addHeaderCell(columnHeader, hc, "DOMAINS / IP POLICY", 3, 1);
        addHeaderCell(columnHeader, hc, "ACTIONS", 4, 1);
        listCard.add(columnHeader, BorderLayout.NORTH);

        providerList.setOpaque(true);
        providerList.setBackground(DARK_BG);
        // BoxLayout stacks the rows top to bottom. Each row caps its own maximum height, so extra
        // viewport height is not shared out among the rows.
        providerList.setLayout(new BoxLayout(providerList, BoxLayout.Y_AXIS));
        JScrollPane scroll = new JScrollPane(providerList);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        // Force a dark viewport.
        scroll.setOpaque(true);
        scroll.setBackground(DARK_BG);
        scroll.getViewport().setOpaque(true);
        scroll.getViewport().setBackground(DARK_BG);
        scroll.getVerticalScrollBar().setUnitIncrement(18);
        UiSupport.styleScrollPane(scroll, 18);
        listCard.add(scroll, BorderLayout.CENTER);

        JPanel lower = new JPanel(new GridLayout(1, 2, 10, 0));
        lower.setOpaque(false);
        lower.add(createInfoCard("How protection works",
                "Rex updates its managed Windows hosts entries and creates provider-scoped outbound firewall rules where Windows supports them. Changes require an elevated Windows session."));
        lower.add(createInfoCard("Quick checks",
                "Use Refresh Status after a change. Details shows configured domains and current status. A successful UI animation is not proof: Rex reports success only after Windows rules are applied and verified."));

        JPanel bodyStack = new JPanel(new BorderLayout(0, 9));
        bodyStack.setOpaque(false);
        bodyStack.add(topStack, BorderLayout.NORTH);
        bodyStack.add(listCard, BorderLayout.CENTER);
        bodyStack.add(lower, BorderLayout.SOUTH);
        add(bodyStack, BorderLayout.CENTER);

        GlassStyle.styleComponents(toolbar);
        protectAll.addActionListener(e -> protectAll());
        unprotectAll.addActionListener(e -> unprotectAll());
        addCloud.addActionListener(e -> addProvider());
        refresh.addActionListener(e -> refreshStatus());
        test.addActionListener(e -> openTestPage());
        // All three callbacks rebuild the list, so every typed or deleted character filters the
        // rows again at once, with no debounce.
        searchField.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
            @Override public void insertUpdate(javax.swing.event.DocumentEvent e) { refreshProviderList(); }
            @Override public void removeUpdate(javax.swing.event.DocumentEvent e) { refreshProviderList(); }
            @Override public void changedUpdate(javax.swing.event.DocumentEvent e) { refreshProviderList(); }
        });

        // Builds the first rows and counts before the panel is shown. No SwingWorker is started
        // here, so the first background job only runs when the user acts.
        refreshProviderList();
        // Windows status is checked only when the user presses Refresh or toggles a provider.
        statusLabel.setText("Provider list loaded. Windows checks run only when you click Refresh or Protect.");
    }

    /**
     * The outline reuses the accent colour's RGB with alpha 170, so green stays green but is
     * dimmer than the label text drawn in the full colour.
     */
    private JPanel createStatCard(JLabel label, Color color) {
        JPanel p = new JPanel(new BorderLayout());
        p.setOpaque(true);
        p.setBackground(new Color(5, 28, 48, 230));
        p.setBorder(BorderFactory.createCompoundBorder(new RoundedBorder(new Color(color.getRed(), color.getGreen(), color.getBlue(), 170), 11),
                new EmptyBorder(8, 11, 8, 11)));
        label.setForeground(color);
        label.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 13));
        p.add(label, BorderLayout.CENTER);
        return p;
    }

    private JPanel createInfoCard(String title, String body) {
        JPanel card = new JPanel(new BorderLayout(0, 5));
        card.setOpaque(true);
        card.setBackground(DARK_BG);
        card.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(BORDER),
                new EmptyBorder(10, 12, 10, 12)));
        JLabel head = new JLabel(title);
        head.setForeground(BLUE);
        head.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 13));
        // A JLabel whose text starts with html renders it as HTML. The fixed 420px div width makes
        // the body wrap instead of stretching the card, and escapeHtml keeps any angle brackets or
        // ampersands in the body literal.
        JLabel text = new JLabel("<html><div style='width:420px'>" + escapeHtml(body) + "</div></html>");
        text.setForeground(MUTED);
        text.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 10));
        card.add(head, BorderLayout.NORTH);
        card.add(text, BorderLayout.CENTER);
        return card;
    }

    private void addHeaderCell(JPanel panel, GridBagConstraints c, String text, int x, int width) {
        c.gridx = x;
        c.gridwidth = width;
        // Chooses the column weight from the column index. Column 0 gets .25, column 3 gets .35,
        // and columns 2 and 4 get .2.
        c.weightx = x == 0 ? .25 : x == 3 ? .35 : .2;
        JLabel label = new JLabel(text);
        label.setForeground(new Color(172, 213, 242));
        label.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 10));
        // The caller reuses one constraints object for every cell, so a clone is added to give
        // each label its own snapshot of gridx, gridwidth and weightx.
        panel.add(label, (GridBagConstraints) c.clone());
    }

    private JButton createButton(String text, Color bg) {
        JButton button = new JButton(text);
        // The icon is looked up by the button caption. If there is no mapping or the resource is
        // missing, the button has text only.
        String iconPath = iconPathFor(text);
        if (iconPath != null) {
            java.net.URL iconUrl = getClass().getResource(iconPath);
            if (iconUrl != null) {
                // Scales the image to 16x16 so that every toolbar and row button icon has the same
                // size whatever the source image size.
                Image img = new ImageIcon(iconUrl).getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH);
                button.setIcon(new ImageIcon(img));
                button.setIconTextGap(7);
            }
        }
        button.setForeground(Color.WHITE);
        button.setBackground(bg);
        button.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 11));
        button.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(255, 255, 255, 35)),
                new EmptyBorder(7, 11, 7, 11)));
        button.setFocusPainted(false);
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        return button;
    }

    private String iconPathFor(String text) {
        // The checks run in order and the first match wins. For example, "unprotect all" contains
        // "protect all" and so takes the first branch, which means the lock path is only reached
        // by the row-level "Unprotect" caption.
        String lower = text.toLowerCase(Locale.ROOT);
        if (lower.contains("protect all") || lower.equals("protect")) return "/icons/png/protection-shield.png";
        if (lower.contains("unprotect")) return "/icons/png/lock.png";
        if (lower.contains("add cloud")) return "/icons/png/cloud.png";
        if (lower.contains("refresh")) return "/icons/png/system.png";
        if (lower.equals("test")) return "/icons/png/scanner.png";
        if (lower.contains("details")) return "/icons/png/file.png";
        if (lower.contains("remove")) return "/icons/png/permanent-delete.png";
        return null;
    }

    /**
     * Runs applyAllAndVerify off the event thread. The finally block clears busy and rebuilds the
     * list on every outcome, so the counts and badges reflect whatever Windows state results.
     */
    private void refreshStatus() {
        // The busy check makes a second click ignored while any background job runs. No message is
        // shown for the ignored click.
        if (busy) return;
        busy = true;
        statusLabel.setText("Provider list ready. Checking saved Windows protection in background…");
        new SwingWorker<CloudProtection.ActionResult, Void>() {
            // The checked exceptions this may throw are not caught here. They reach done() wrapped
            // by get(), which is why done() has a catch that reports the failure text.
            @Override protected CloudProtection.ActionResult doInBackground() throws Exception { return CloudProtection.applyAllAndVerify(); }
            @Override protected void done() {
                try {
                    CloudProtection.ActionResult r = get();
                    statusLabel.setText(r.getMessage());
                } catch (Exception ex) {
                    statusLabel.setText("Could not verify Windows state");
                    statusLabel.setText("Cloud Protection status check failed: " + (ex.getMessage() == null ? ex.toString() : ex.getMessage()));
                } finally {
                    // Runs on success and on failure alike, so the busy lock is always released
                    // and the rows show the post-call state.
                    busy = false;
                    refreshProviderList();
                }
            }
        }.execute();
    }

    private void openTestPage() {
        // The id check comes before the provider list is loaded, so clicking Test with nothing
        // selected costs only a status message.
        if (busy) return;
        if (selectedProviderId == null || selectedProviderId.isBlank()) {
            statusLabel.setText("Select a cloud provider row first, then click Test.");
            return;
        }

        CloudProtection.CloudProvider selected = null;
        // Providers are reloaded instead of reusing a row's object, so a provider removed since
        // the last rebuild is detected and not opened.
        for (CloudProtection.CloudProvider provider : CloudProtection.loadProviders()) {
            if (provider.getId().equals(selectedProviderId)) {
                selected = provider;
                break;
            }
        }

        if (selected == null) {
            statusLabel.setText("Selected provider is no longer available. Refresh and select it again.");
            // Clearing the stale id and rebuilding removes the highlight from a row that no longer
            // matches any provider.
            selectedProviderId = null;
            refreshProviderList();
            return;
        }

        if (selected.getDomains() == null || selected.getDomains().isEmpty()) {
            statusLabel.setText("No test domain is configured for " + selected.getDisplayName() + ".");
            return;
        }

        // Only the first configured domain is used as the test target. For example, "
        // drive.example.com " is trimmed to "drive.example.com".
        String host = selected.getDomains().get(0).trim();
        // Rejects values that cannot be a bare host name, such as one with a path ("a.com/x") or a
        // space. Since the URI is built from the host alone, a slash would otherwise become part
        // of the authority.
        if (host.isEmpty() || host.contains("/") || host.contains(" ")) {
            statusLabel.setText("The configured test domain is invalid for " + selected.getDisplayName() + ".");
            return;
        }

        try {
            // Browser support is checked before the URI is built, so a desktop that cannot browse
            // gets a clear message rather than an exception.
            if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                statusLabel.setText("Default browser launch is not supported on this PC.");
                return;
            }
            java.net.URI uri = new java.net.URI("https", host, "/", null);
            Desktop.getDesktop().browse(uri);
            statusLabel.setText("Opened " + selected.getDisplayName() + " in your default browser: " + uri);
        } catch (Exception ex) {
            // Covers both URI syntax errors and browse failures. The simple class name is used
            // when an exception has no message.
            statusLabel.setText("Could not open " + selected.getDisplayName() + ": " + (ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage()));
        }
    }

    private void refreshProviderList() {
        providerList.removeAll();
        // The query is trimmed and lower-cased once here, and each haystack is lower-cased too,
        // which makes matching case-insensitive.
        String q = searchField.getText() == null ? "" : searchField.getText().trim().toLowerCase(Locale.ROOT);
        List<CloudProtection.CloudProvider> providers = CloudProtection.loadProviders();
        long protectedCount = 0;
        // The counts are taken over all loaded providers before filtering. With 5 providers, 2 of
        // them protected and a search showing 1, the labels still read 5 total, 2 protected and 3
        // unprotected.
        for (CloudProtection.CloudProvider provider : providers) if (isProtected(provider.getId())) protectedCount++;
        totalLabel.setText(providers.size() + " total");
        protectedLabel.setText(protectedCount + " protected");
        unprotectedLabel.setText((providers.size() - protectedCount) + " unprotected");

        int shown = 0;
        for (CloudProtection.CloudProvider provider : providers) {
            // The name, category and all domains are joined with spaces into one searchable
            // string, so a query such as "drive" matches a provider whose domain is
            // drive.example.com even when its name does not contain the word.
            String haystack = (provider.getDisplayName() + " " + provider.getCategory() + " " + String.join(" ", provider.getDomains())).toLowerCase(Locale.ROOT);
            // A blank query skips the filter, so every provider is shown.
            if (!q.isBlank() && !haystack.contains(q)) continue;
            // The index counts only rows that are shown, so the stripe colours alternate in
            // visible order and do not depend on which providers were filtered out.
            providerList.add(createProviderRow(provider, shown++));
        }
        // Shown when there is no match, and also when the provider list is empty, so the list area
        // is never left blank.
        if (shown == 0) {
            JLabel empty = new JLabel("  No cloud services match your search.");
            empty.setForeground(MUTED);
            empty.setBorder(new EmptyBorder(20, 12, 20, 12));
            providerList.add(empty);
        }
        // Children were removed and added, so revalidate is needed to lay them out again and
        // repaint to clear the old pixels.
        providerList.revalidate();
        providerList.repaint();
    }

    private JPanel createProviderRow(CloudProtection.CloudProvider provider, int index) {
        // This protection state is read once per rebuild and captured by the toggle button below.
        // The button stays correct only because every action rebuilds the rows afterwards.
        boolean active = isProtected(provider.getId());
        boolean selected = provider.getId().equals(selectedProviderId);
        JPanel row = new JPanel(new GridBagLayout());
        row.setOpaque(true);
        // The selection colour overrides the stripe colour. Otherwise an even index (0, 2, 4…)
        // gets ROW_ALT and an odd index gets the darker shade.
        row.setBackground(selected ? new Color(18, 52, 91) : (index % 2 == 0 ? ROW_ALT : new Color(5, 24, 41)));
        row.setBorder(selected
                ? BorderFactory.createCompoundBorder(new RoundedBorder(BLUE, 10), new EmptyBorder(1, 1, 1, 1))
                : BorderFactory.createMatteBorder(0, 0, 1, 0, new Color(75, 137, 175, 55)));
        row.setToolTipText("Click this row to select " + provider.getDisplayName() + " for browser test.");
        row.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        row.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override public void mouseClicked(java.awt.event.MouseEvent e) {
                // Selecting a provider rebuilds the whole list, which discards this row and
                // creates a highlighted replacement.
                selectProvider(provider);
            }
        });

        GridBagConstraints c = new GridBagConstraints();
        c.gridy = 0;
        c.insets = new Insets(8, 9, 8, 9);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.WEST;

        c.gridx = 0; c.gridwidth = 1; c.weightx = .25;
        row.add(createLogo(provider), c);

        JPanel name = new JPanel();
        name.setOpaque(false);
        name.setLayout(new BoxLayout(name, BoxLayout.Y_AXIS));
        JLabel nameLabel = new JLabel(provider.getDisplayName());
        nameLabel.setForeground(TEXT);
        nameLabel.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 12));
        JLabel catLabel = new JLabel(provider.getCategory());
        catLabel.setForeground(BLUE);
        catLabel.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 9));
        name.add(nameLabel);
        name.add(Box.createVerticalStrut(3));
        name.add(catLabel);
        // One listener is shared by the name panel and both labels. A child component that has its
        // own mouse listener receives the clicks itself instead of passing them to the row, so
        // each clickable child needs to select the provider too.
        java.awt.event.MouseAdapter selectRow = new java.awt.event.MouseAdapter() {
            @Override public void mouseClicked(java.awt.event.MouseEvent e) {
                selectProvider(provider);
            }
        };
        name.addMouseListener(selectRow);
        nameLabel.addMouseListener(selectRow);
        catLabel.addMouseListener(selectRow);
        c.gridx = 1; c.weightx = .25;
        row.add(name, c);

        JLabel status = new JLabel(active ? "● PROTECTED" : "○ UNPROTECTED");
        status.setForeground(active ? GREEN : RED);
        status.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 10));
        c.gridx = 2; c.weightx = .18;
        row.add(status, c);

        String domains = String.join(", ", provider.getDomains());
        JLabel domainLabel = new JLabel("<html><div style='width:300px'>" + escapeHtml(domains) + "</div></html>");
        domainLabel.setForeground(MUTED);
        domainLabel.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 10));
        // The domain label gets its own listener for the same reason. The buttons in the actions
        // cell do not select the row.
        domainLabel.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override public void mouseClicked(java.awt.event.MouseEvent e) {
                selectProvider(provider);
            }
        });
        c.gridx = 3; c.weightx = .36;
        row.add(domainLabel, c);

        JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
        actions.setOpaque(false);
        JButton toggle = createButton(active ? "Unprotect" : "Protect", active ? RED : GREEN);
        // Requests the opposite of the state shown when this row was built, so the caption and the
        // action always agree.
        toggle.addActionListener(e -> setProtection(provider, !active));
        JButton details = createButton("Details", new Color(40, 75, 112));
        details.addActionListener(e -> showDetails(provider));
        actions.add(toggle);
        actions.add(details);
        // Only custom providers get a Remove button, so built-in providers cannot be deleted from
        // this panel.
        if (provider.isCustom()) {
            JButton remove = createButton("Remove", new Color(78, 88, 106));
            remove.addActionListener(e -> removeProvider(provider));
            actions.add(remove);
        }
        c.gridx = 4; c.weightx = .3;
        row.add(actions, c);

        // Caps the row height at 76 while allowing any width, so BoxLayout stretches rows
        // horizontally but does not grow them to fill spare height.
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 76));
        GlassStyle.styleComponents(row);
        return row;
    }

    private void selectProvider(CloudProtection.CloudProvider provider) {
        selectedProviderId = provider.getId();
        statusLabel.setText("Selected " + provider.getDisplayName() + ". Click Test to open it in your default browser.");
        refreshProviderList();
    }

    /**
     * Any exception from the status lookup is reported as unprotected, so a failing check never
     * breaks a rebuild. Counts and badges then show unprotected for that provider.
     */
    private boolean isProtected(String id) {
        try {
            return CloudProtection.isBlocked(id);
        } catch (Exception ex) {
            return false;
        }
    }

    private JLabel createLogo(CloudProtection.CloudProvider provider) {
        // Tries the id as given and then with hyphens replaced by underscores. For example,
        // "my-cloud" looks for my-cloud.png and then my_cloud.png under /icons/cloud/.
        String[] ids = new String[] { provider.getId(), provider.getId().replace("-", "_") };
        java.net.URL iconUrl = null;
        for (String id : ids) {
            iconUrl = getClass().getResource("/icons/cloud/" + id + ".png");
            if (iconUrl != null) break;
        }

        // Prefer a bundled provider icon; otherwise draw an initials badge.
        if (iconUrl != null) {
            Image source = new ImageIcon(iconUrl).getImage();
            // The icon is scaled to 38 pixels inside a 42-pixel preferred size, which matches the
            // drawn fallback badge so rows align either way.
            JLabel icon = new JLabel(new ImageIcon(source.getScaledInstance(38, 38, Image.SCALE_SMOOTH)));
            icon.setPreferredSize(new Dimension(42, 42));
            return icon;
        }

        BufferedImage img = new BufferedImage(38, 38, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(12, 75, 112));
        // The fill uses 37 and the outline uses 36, so the outline stroke stays inside the
        // 38-pixel image and is not clipped on the right or bottom edge.
        g.fillRoundRect(0, 0, 37, 37, 12, 12);
        g.setColor(BLUE);
        g.drawRoundRect(0, 0, 36, 36, 12, 12);
        String txt = initialsOf(provider.getDisplayName());
        g.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 13));
        FontMetrics fm = g.getFontMetrics();
        g.setColor(Color.WHITE);
        // Centres the text in the 38-pixel square. x is (38 - text width) / 2, and the baseline is
        // the top of the centred line box plus the ascent. For 13pt text with height 16 and ascent
        // 13, the baseline lands at 11 + 13 = 24.
        g.drawString(txt, (38 - fm.stringWidth(txt)) / 2, (38 - fm.getHeight()) / 2 + fm.getAscent());
        g.dispose();
        JLabel icon = new JLabel(new ImageIcon(img));
        icon.setPreferredSize(new Dimension(42, 42));
        return icon;
    }

    private JLabel createPlaceholderLogo(int size) {
        java.net.URL url = getClass().getResource("/icons/png/cloud.png");
        if (url != null) {
            // The image is shrunk by 8 pixels (78 → 70) and centred, which leaves a 4-pixel margin
            // around the brand icon.
            Image img = new ImageIcon(url).getImage().getScaledInstance(size - 8, size - 8, Image.SCALE_SMOOTH);
            JLabel logoImage = new JLabel(new ImageIcon(img));
            logoImage.setPreferredSize(new Dimension(size, size));
            logoImage.setHorizontalAlignment(SwingConstants.CENTER);
            return logoImage;
        }

        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(5, 35, 62));
        // The circle is inset by 2 pixels on each side, so the 2.5-pixel stroke drawn on the same
        // bounds is not clipped at the image edge.
        g.fillOval(2, 2, size - 4, size - 4);
        g.setStroke(new BasicStroke(2.5f));
        g.setColor(BLUE);
        g.drawOval(2, 2, size - 4, size - 4);
        g.dispose();
        JLabel logo = new JLabel(new ImageIcon(img));
        logo.setPreferredSize(new Dimension(size, size));
        return logo;
    }

    private String initialsOf(String name) {
        // Trimming first stops leading spaces from producing an empty first word. "Acme Storage
        // Cloud" gives "AS", and a single word such as "box" gives "BO". An empty name gives one
        // empty word, which yields an empty string.
        String[] words = name.trim().split("\\s+");
        return words.length == 1 ? words[0].substring(0, Math.min(2, words[0].length())).toUpperCase(Locale.ROOT) : ("" + words[0].charAt(0) + words[1].charAt(0)).toUpperCase(Locale.ROOT);
    }

    /**
     * The ampersand is replaced first, so the ampersands in the later &lt; and &gt; entities are
     * not escaped a second time.
     */
    private String escapeHtml(String text) { return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

    private void showDetails(CloudProtection.CloudProvider provider) {
        // Queries the current state again instead of using the value captured when the row was
        // built, because the dialog can open after a change.
        boolean active = isProtected(provider.getId());
        String text = "Provider: " + provider.getDisplayName()
                + "\nCategory: " + provider.getCategory()
                + "\nCurrent state: " + (active ? "PROTECTED" : "UNPROTECTED")
                + "\n\nManaged domains:\n• " + String.join("\n• ", provider.getDomains())
                + "\n\nPorts: Rex does not globally block 80/443. Firewall rules are scoped to resolved endpoint IPs; hosts mappings cover listed domains.";
        // Word wrapping inside a fixed 560x300 scroll pane keeps a long domain list scrollable
        // instead of making the dialog grow.
        JTextArea area = new JTextArea(text, 14, 54);
        area.setEditable(false);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setBackground(new Color(5, 24, 41));
        area.setForeground(TEXT);
        area.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 12));
        JScrollPane pane = new JScrollPane(area);
        pane.setPreferredSize(new Dimension(560, 300));
        DialogStyler.showTypedMessage(this, pane, provider.getDisplayName() + " — Cloud Details", JOptionPane.INFORMATION_MESSAGE);
    }

    private void setProtection(CloudProtection.CloudProvider provider, boolean enabled) {
        if (busy) return;
        busy = true;
        statusLabel.setText((enabled ? "Protecting " : "Unprotecting ") + provider.getDisplayName() + "…");
        new SwingWorker<CloudProtection.ActionResult, Void>() {
            @Override protected CloudProtection.ActionResult doInBackground() {
                // Exceptions become a failed ActionResult inside the worker, so get() in done()
                // normally returns a message. The catch in done() only handles something that
                // escapes this, such as an Error or an interruption.
                try { return CloudProtection.setProviderProtection(provider, enabled); }
                catch (Exception ex) { return new CloudProtection.ActionResult(false, ex.getMessage() == null ? "Cloud update failed." : ex.getMessage()); }
            }
            @Override protected void done() {
                try { CloudProtection.ActionResult r = get(); statusLabel.setText(r.getMessage()); }
                catch (Exception ex) { statusLabel.setText("Cloud update failed"); }
                finally { busy = false; refreshProviderList(); }
            }
        }.execute();
    }

    private void protectAll() {
        if (busy) return;
        // The confirmation runs before busy is set, so a declined dialog leaves nothing locked and
        // nothing changed.
        int ok = DialogStyler.showTypedDialog(this, "Protect all listed cloud services? Access to these domains may be blocked for browsers and desktop apps on this PC.", "Protect All Cloud", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        if (ok != JOptionPane.YES_OPTION) return;
        busy = true;
        statusLabel.setText("Protecting all cloud services…");
        new SwingWorker<CloudProtection.ActionResult, Void>() {
            @Override protected CloudProtection.ActionResult doInBackground() {
                // Same failure handling as the single toggle: exceptions are turned into a failed
                // ActionResult that carries the exception message.
                try { return CloudProtection.enableAll(); } catch (Exception ex) { return new CloudProtection.ActionResult(false, ex.getMessage() == null ? "Cloud update failed." : ex.getMessage()); }
            }
            @Override protected void done() {
                try { CloudProtection.ActionResult r = get(); statusLabel.setText(r.getMessage()); }
                catch (Exception ex) { statusLabel.setText("Cloud update failed"); }
                finally { busy = false; refreshProviderList(); }
            }
        }.execute();
    }

    private void unprotectAll() {
        if (busy) return;
        // Uses a question icon rather than the warning used for Protect All. Again, declining
        // returns before busy is set.
        int ok = DialogStyler.showTypedDialog(this, "Remove Rex Cloud Protection rules for all listed providers?", "Unprotect All", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
        if (ok != JOptionPane.YES_OPTION) return;
        busy = true;
        statusLabel.setText("Unprotecting all cloud services…");
        new SwingWorker<CloudProtection.ActionResult, Void>() {
            @Override protected CloudProtection.ActionResult doInBackground() {
                // disableAll runs off the event thread, and exceptions become a failed
                // ActionResult.
                try { return CloudProtection.disableAll(); } catch (Exception ex) { return new CloudProtection.ActionResult(false, ex.getMessage() == null ? "Cloud update failed." : ex.getMessage()); }
            }
            @Override protected void done() {
                try { CloudProtection.ActionResult r = get(); statusLabel.setText(r.getMessage()); }
                catch (Exception ex) { statusLabel.setText("Cloud update failed"); }
                finally { busy = false; refreshProviderList(); }
            }
        }.execute();
    }

    private void addProvider() {
        JTextField name = new JTextField();
        // The category field is pre-filled with a default the user can change. The name and
        // domains fields start empty.
        JTextField category = new JTextField("Custom Cloud");
        JTextField domains = new JTextField();
        JPanel form = new JPanel(new GridLayout(0, 1, 6, 6));
        form.setBorder(new EmptyBorder(8, 8, 8, 8));
        form.add(new JLabel("Provider name"));
        form.add(name);
        form.add(new JLabel("Category"));
        form.add(category);
        form.add(new JLabel("Domains (comma separated)"));
        form.add(domains);
        form.add(new JLabel("Example: drive.example.com, api.example.com"));
        // The fields are read only after OK. Cancel or closing the dialog discards whatever was
        // typed.
        int ok = DialogStyler.showTypedDialog(this, form, "Add Cloud Provider", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (ok != JOptionPane.OK_OPTION) return;
        try {
            // Passes the raw field text unchanged, including the comma-separated domains string.
            // This call runs on the event thread, not in a worker.
            CloudProtection.ActionResult r = CloudProtection.addProvider(name.getText(), category.getText(), domains.getText());
            statusLabel.setText(r.getMessage());
        } catch (Exception ex) {
            statusLabel.setText("Unable to save cloud provider: " + (ex.getMessage() == null ? ex.toString() : ex.getMessage()));
        }
        // Rebuilds even when saving failed, so the list always reflects what
        // CloudProtection.loadProviders now returns.
        refreshProviderList();
    }

    private void removeProvider(CloudProtection.CloudProvider provider) {
        int ok = DialogStyler.confirmTyped(this, "Remove " + provider.getDisplayName() + " from the custom cloud list? Rex will attempt to unprotect it first.", "Remove Cloud Provider", JOptionPane.YES_NO_OPTION);
        if (ok != JOptionPane.YES_OPTION) return;
        try {
            // Removes by id and runs on the event thread. Afterwards the message shown is whatever
            // the returned ActionResult carries.
            CloudProtection.ActionResult r = CloudProtection.removeProvider(provider.getId());
            statusLabel.setText(r.getMessage());
        } catch (Exception ex) {
            statusLabel.setText("Unable to remove provider: " + (ex.getMessage() == null ? ex.toString() : ex.getMessage()));
        }
        // A removed provider drops out of the rebuilt list. If it was the selected one,
        // openTestPage clears the stale id the next time Test is used.
        refreshProviderList();
    }

    private static final class RoundedBorder extends javax.swing.border.AbstractBorder {
        final Color c; final int r;
        RoundedBorder(Color c, int r) { this.c = c; this.r = r; }
        @Override public void paintBorder(Component comp, Graphics g, int x, int y, int w, int h) {
            // Draws on a copy of the graphics context, so changing the colour does not leak into
            // the painting of the component or its siblings.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setColor(c);
            // Width and height are reduced by one, so the outline's right and bottom edges fall
            // inside the component bounds.
            g2.drawRoundRect(x, y, w - 1, h - 1, r, r);
            g2.dispose();
        }
        /**
         * The insets are a fixed 2 pixels whatever the radius, so padding comes from the
         * EmptyBorder that callers combine with this border.
         */
        @Override public Insets getBorderInsets(Component c) { return new Insets(2, 2, 2, 2); }
    }
}
