/*
 * Builds a Swing page that manages webmail blocking and a local list of email accounts, all backed
 * by one Properties object persisted to a file. Construction loads that file, builds the header,
 * stat cards and two tables, then calls refreshTables, which rebuilds both tables from the hosts
 * check and the stored account entries, updates counters and writes the file back. Provider
 * Block/Allow actions confirm through a dialog, run EmailProviderBlocker on a SwingWorker thread
 * and, in done on the event thread, record the new flag and refresh again. Account add, remove,
 * import and export only read or edit account.* entries and never call EmailProviderBlocker.
 */
package com.solbeza;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Properties;
import java.util.TreeSet;
import java.util.UUID;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.RowFilter;
import javax.swing.SwingWorker;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableRowSorter;

/**
 * Email Protection page. Webmail providers are blocked through Windows hosts rules,
 * while individual account entries are kept as a local policy list only.
 */
public final class EmailProtectionPanel extends JPanel {

    /**
     * Shared palette; colorAllowed and colorBlocked also color the action cells through
     * ActionCellRenderer, and colorPanelBackground uses alpha 238 so cards are slightly
     * translucent.
     */
    private static final Color colorText = new Color(235, 245, 255);
    private static final Color colorMuted = new Color(145, 180, 210);
    private static final Color colorAccent = new Color(35, 190, 255);
    private static final Color colorAllowed = new Color(0, 205, 125);
    private static final Color colorBlocked = new Color(245, 65, 95);
    private static final Color colorPanelBackground = new Color(5, 20, 44, 238);
    private static final Color colorBorder = new Color(40, 145, 220, 130);
    private static final Color colorPurple = new Color(145, 45, 255);

    // Each row: provider name, displayed website, category and the ';'-separated hosts that get
    // blocked (empty when no exact hostname is known).
    static final String[][] providers = {
            {"Gmail", "mail.google.com", "Popular", "mail.google.com;gmail.com"},
            {"Outlook", "outlook.com", "Popular", "outlook.live.com;outlook.office.com;outlook.com"},
            {"Hotmail", "hotmail.com", "Popular", "hotmail.com;hotmail.live.com"},
            {"Yahoo Mail", "mail.yahoo.com", "Popular", "mail.yahoo.com;login.yahoo.com"},
            {"Zoho Mail", "mail.zoho.com", "Business", "mail.zoho.com;mail.zoho.eu;mail.zoho.in"},
            {"Mail.com", "mail.com", "Popular", "mail.com;my.mail.com"},
            {"Proton Mail", "mail.proton.me", "Privacy", "mail.proton.me;protonmail.com"},
            {"iCloud Mail", "icloud.com/mail", "Personal", "icloud.com;www.icloud.com"},
            {"AOL Mail", "mail.aol.com", "Popular", "mail.aol.com"},
            {"Yandex Mail", "mail.yandex.com", "Popular", "mail.yandex.com"},
            {"GMX Mail", "mail.gmx.com", "Popular", "mail.gmx.com;gmx.com"},
            {"Tuta Mail", "mail.tuta.com", "Privacy", "mail.tuta.com;mail.tutanota.com"},
            {"Fastmail", "mail.fastmail.com", "Business", "app.fastmail.com;mail.fastmail.com"},
            {"Outlook Web", "outlook.office.com/mail", "Business", "outlook.office.com"},
            {"Live.com", "live.com", "Popular", "mail.live.com;live.com"},
            {"Webmail / cPanel", "webmail.*", "Hosting", ""},
            {"QQ Mail", "mail.qq.com", "Popular", "mail.qq.com"},
            {"163 Mail", "mail.163.com", "Popular", "mail.163.com"}
    };

    /**
     * Single in-memory store for everything persisted: the enabled flag, one provider.<index>
     * boolean per providers row, and account.<uuid> entries whose values are
     * address|domain|reason|time. Most changing paths end in savePolicy, usually through
     * refreshTables.
     */
    private final Properties policy = new Properties();
    /**
     * Falls back to the user's home directory when LOCALAPPDATA is unset, giving for example
     * <home>/SolbeZa/email-protection.properties.
     */
    private final Path policyFile = Paths.get(System.getenv().getOrDefault("LOCALAPPDATA", System.getProperty("user.home")), "SolbeZa", "email-protection.properties");
    /**
     * Rows are rebuilt in providers-array order by refreshTables, so a model row index equals the
     * providers index. Cells are read-only so clicks reach the mouse listener instead of an
     * editor, and column 0 reports Integer so the row sorter places 10 after 9 instead of after 1.
     */
    private final DefaultTableModel providerModel = new DefaultTableModel(new Object[]{"#", "", "Provider", "Website / Domain", "Category", "Status", "Protection", "Action"}, 0) {
        @Override public boolean isCellEditable(int row, int column) { return false; }
        @Override public Class<?> getColumnClass(int column) { return column == 0 ? Integer.class : Object.class; }
    };
    /**
     * Account rows mirror account.* entries; column 1 holds the address that removeAccount and
     * exportAccounts read back, and column 6 is the Remove action cell.
     */
    private final DefaultTableModel accountModel = new DefaultTableModel(new Object[]{"#", "Email Address", "Provider", "Reason / Note", "Status", "Added On", "Action"}, 0) {
        @Override public boolean isCellEditable(int row, int column) { return false; }
    };
    private final JTable providerTable = new JTable(providerModel);
    private final JTable accountTable = new JTable(accountModel);
    /**
     * Footer status line that each action overwrites with its outcome or error message.
     */
    private final JLabel statusLabel = new JLabel("Email Protection policy manager ready.");
    /**
     * Value labels returned by createStatCard; they stay null until createStatsRow runs, which is
     * why refreshTables checks them before use.
     */
    private JLabel totalProvidersLabel;
    private JLabel allowedProvidersLabel;
    private JLabel blockedProvidersLabel;
    private JLabel blockedAccountsLabel;
    /**
     * Assigned in createHeader; refreshTables keeps its selection and text in step with the
     * enabled flag.
     */
    private JToggleButton protectionToggle;

    /**
     * The policy must load before createHeader, because the toggle's initial state and text read
     * isProtectionEnabled; refreshTables runs last so the stat labels and toggle it updates
     * already exist.
     */
    public EmailProtectionPanel() {
        setOpaque(false);
        setLayout(new BorderLayout(0, 9));
        setBorder(new EmptyBorder(10, 10, 12, 10));
        loadPolicy();

        JPanel wrapper = new JPanel(new BorderLayout(0, 9));
        wrapper.setOpaque(false);
        add(wrapper, BorderLayout.CENTER);

        wrapper.add(createHeader(), BorderLayout.NORTH);
        JPanel content = new JPanel(new BorderLayout(0, 9));
        content.setOpaque(false);
        wrapper.add(content, BorderLayout.CENTER);
        content.add(createStatsRow(), BorderLayout.NORTH);

        // GridBag stacks the provider card over the account card and splits spare height 0.59 to
        // 0.41, so with 100 extra pixels the provider card grows by 59 and the account card by 41.
        JPanel split = new JPanel(new GridBagLayout());
        split.setOpaque(false);
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.weightx = 1;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.insets = new Insets(0, 0, 8, 0);
        
        JPanel providerCard = createProvidersSection();
        constraints.gridy = 0;
        constraints.weighty = 0.59;
        split.add(providerCard, constraints);
        
        JPanel accountCard = createAccountsSection();
        constraints.gridy = 1;
        constraints.weighty = 0.41;
        // Only the upper card keeps the 8-pixel bottom inset, leaving a gap between the cards but
        // none under the lower one.
        constraints.insets = new Insets(0, 0, 0, 0);
        split.add(accountCard, constraints);
        
        content.add(split, BorderLayout.CENTER);

        JPanel footnote = new JPanel(new BorderLayout());
        footnote.setOpaque(false);
        statusLabel.setForeground(colorMuted);
        statusLabel.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 10));
        footnote.add(statusLabel, BorderLayout.WEST);
        JLabel policyNote = new JLabel("Provider blocking uses Windows Hosts + DNS verification. Close and reopen browsers after changes; individual-account blocking needs browser integration.");
        policyNote.setForeground(new Color(255, 190, 100));
        policyNote.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 10));
        footnote.add(policyNote, BorderLayout.EAST);
        wrapper.add(footnote, BorderLayout.SOUTH);

        refreshTables();
    }

    /**
     * Builds the icon, title block and protection toggle; the toggle is stored in protectionToggle
     * so refreshTables can change it later.
     */
    private JPanel createHeader() {
        JPanel header = new JPanel(new BorderLayout(12, 0));
        header.setOpaque(false);
        header.setBorder(new EmptyBorder(4, 6, 8, 6));
        JLabel icon = new JLabel(loadIcon("/icons/png/email-protection.png", 52));
        JPanel text = new JPanel();
        text.setOpaque(false);
        text.setLayout(new BoxLayout(text, BoxLayout.Y_AXIS));
        JLabel title = new JLabel("Email Protection");
        title.setForeground(colorText);
        title.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 25));
        JLabel subtitle = new JLabel("Control web email providers and individual email accounts on this PC.");
        subtitle.setForeground(colorMuted);
        subtitle.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 12));
        text.add(title);
        text.add(subtitle);
        header.add(icon, BorderLayout.WEST);
        header.add(text, BorderLayout.CENTER);
        protectionToggle = new JToggleButton("◈  Email Protection  •  " + (isProtectionEnabled() ? "Enabled" : "Disabled"), isProtectionEnabled());
        JToggleButton enabled = protectionToggle;
        enabled.setForeground(Color.WHITE);
        enabled.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 12));
        enabled.setFocusPainted(false);
        enabled.setOpaque(true);
        enabled.setBackground(new Color(0, 115, 75));
        enabled.setBorder(new CompoundBorder(new LineBorder(new Color(0, 230, 150), 1, true), new EmptyBorder(12, 18, 12, 18)));
        // Turning off first asks to allow all providers through applyAllProviders, whose
        // confirmation and worker run independently of this flag; the false value reaches disk
        // only through a later savePolicy, such as the one inside refreshTables when the worker
        // finishes, and refreshTables sets it back to true if any provider is still detected as
        // blocked. Turning on only records and saves the flag.
        enabled.addActionListener(event -> {
            if (!enabled.isSelected()) {
                applyAllProviders(false);
                policy.setProperty("enabled", "false");
            } else {
                policy.setProperty("enabled", "true");
                savePolicy();
                statusLabel.setText("Email Protection is enabled. Provider rules remain individually controlled.");
            }
            // The text is set after the branch so it follows the button's current selected state
            // whichever branch ran.
            enabled.setText("◈  Email Protection  •  " + (enabled.isSelected() ? "Enabled" : "Disabled"));
        });
        header.add(enabled, BorderLayout.EAST);
        return header;
    }

    /**
     * The initial texts are overwritten by refreshTables at the end of the constructor with counts
     * computed from providers and the account entries; each call adds one card to the four-column
     * grid.
     */
    private JPanel createStatsRow() {
        JPanel stats = new JPanel(new GridLayout(1, 4, 9, 0));
        stats.setOpaque(false);
        totalProvidersLabel = createStatCard(stats, "TOTAL PROVIDERS", "18", colorAccent, "✉");
        allowedProvidersLabel = createStatCard(stats, "ALLOWED PROVIDERS", "18", colorAllowed, "✓");
        blockedProvidersLabel = createStatCard(stats, "BLOCKED PROVIDERS", "0", colorBlocked, "⊘");
        blockedAccountsLabel = createStatCard(stats, "BLOCKED ACCOUNTS", "0", new Color(50, 205, 255), "♙");
        return stats;
    }

    /**
     * Returns only the large value label, because that label is the part later updated; the card
     * itself is added to parent here as a side effect.
     */
    private JLabel createStatCard(JPanel parent, String title, String value, Color color, String icon) {
        JPanel card = createCardPanel();
        card.setLayout(new BorderLayout(10, 0));
        JLabel iconLabel = new JLabel(icon);
        iconLabel.setForeground(color);
        iconLabel.setFont(FontManager.defaultFont(Font.BOLD, 28));
        iconLabel.setBorder(new EmptyBorder(0, 10, 0, 0));
        JPanel text = new JPanel();
        text.setOpaque(false);
        text.setLayout(new BoxLayout(text, BoxLayout.Y_AXIS));
        JLabel titleLabel = new JLabel(title);
        titleLabel.setForeground(colorMuted);
        titleLabel.setFont(FontManager.defaultFont(Font.BOLD, 10));
        JLabel valueLabel = new JLabel(value);
        valueLabel.setForeground(color);
        valueLabel.setFont(FontManager.defaultFont(Font.BOLD, 23));
        text.add(titleLabel);
        text.add(valueLabel);
        card.add(iconLabel, BorderLayout.WEST);
        card.add(text, BorderLayout.CENTER);
        parent.add(card);
        return valueLabel;
    }

    /**
     * Column widths are preferred values by view column; column 7 holds the Block/Allow text and
     * is the only click target handled, through the mouse listener that passes the view row to
     * toggleProvider.
     */
    private JPanel createProvidersSection() {
        JPanel card = createCardPanel();
        card.setLayout(new BorderLayout(0, 7));
        card.setBorder(new CompoundBorder(new LineBorder(colorBorder, 1, true), new EmptyBorder(9, 10, 9, 10)));
        JPanel top = new JPanel(new BorderLayout(8, 0));
        top.setOpaque(false);
        top.add(createSectionTitle("✉  Email Providers (Web Mail Services)"), BorderLayout.WEST);
        JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        actions.setOpaque(false);
        JTextField search = createSearchField("Search provider or domain...");
        search.setPreferredSize(new Dimension(190, 30));
        JButton refresh = createButton("⟳ Refresh", colorAccent);
        JButton blockAll = createButton("⊘ Block All", colorBlocked);
        JButton allowAll = createButton("✓ Allow All", colorAllowed);
        actions.add(search);
        actions.add(refresh);
        actions.add(blockAll);
        actions.add(allowAll);
        top.add(actions, BorderLayout.EAST);
        card.add(top, BorderLayout.NORTH);

        styleTable(providerTable);
        providerTable.setRowHeight(29);
        // Column 1 holds an empty string; ProviderIconRenderer ignores that value and draws from
        // the provider name.
        providerTable.getColumnModel().getColumn(1).setCellRenderer(new ProviderIconRenderer());
        providerTable.getColumnModel().getColumn(7).setCellRenderer(new ActionCellRenderer());
        providerTable.getColumnModel().getColumn(7).setPreferredWidth(85);
        providerTable.getColumnModel().getColumn(0).setPreferredWidth(35);
        providerTable.getColumnModel().getColumn(1).setPreferredWidth(36);
        providerTable.getColumnModel().getColumn(2).setPreferredWidth(145);
        providerTable.getColumnModel().getColumn(3).setPreferredWidth(200);
        providerTable.getColumnModel().getColumn(4).setPreferredWidth(75);
        providerTable.getColumnModel().getColumn(5).setPreferredWidth(90);
        providerTable.getColumnModel().getColumn(6).setPreferredWidth(160);
        card.add(wrapTableInScrollPane(providerTable, 145), BorderLayout.CENTER);
        JPanel note = new JPanel(new BorderLayout());
        note.setOpaque(false);
        JLabel providerNote = new JLabel("Block/Allow changes Windows Hosts rules. After a successful change, fully close and reopen Chrome/Edge/Firefox to clear existing connections.");
        providerNote.setForeground(colorMuted);
        providerNote.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 10));
        note.add(providerNote, BorderLayout.WEST);
        card.add(note, BorderLayout.SOUTH);
        refresh.addActionListener(event -> refreshTables());
        blockAll.addActionListener(event -> applyAllProviders(true));
        allowAll.addActionListener(event -> applyAllProviders(false));
        // Re-filters on every insertion, deletion or attribute change of the search text, through
        // RunnableDocumentListener.
        search.getDocument().addDocumentListener(new RunnableDocumentListener(() -> applySearchFilter(providerTable, search.getText())));
        providerTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                // rowAtPoint gives -1 outside any row, so the check below ignores clicks in empty
                // viewport space under the last row; the view row is converted to a model row
                // inside toggleProvider.
                int row = providerTable.rowAtPoint(event.getPoint());
                int col = providerTable.columnAtPoint(event.getPoint());
                if (row >= 0 && col == 7) {
                    toggleProvider(row);
                }
            }
        });
        return card;
    }

    /**
     * Builds the account card with search, add, remove, import and export controls; none of these
     * actions touch provider flags or call EmailProviderBlocker.
     */
    private JPanel createAccountsSection() {
        JPanel card = createCardPanel();
        card.setLayout(new BorderLayout(0, 7));
        card.setBorder(new CompoundBorder(new LineBorder(new Color(50, 170, 235, 160), 1, true), new EmptyBorder(9, 10, 9, 10)));

        JPanel top = new JPanel(new BorderLayout(8, 0));
        top.setOpaque(false);
        top.add(createSectionTitle("♙  Blocked Email Accounts (Individual Email Address)"), BorderLayout.WEST);
        JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        actions.setOpaque(false);
        JTextField search = createSearchField("Search email address...");
        search.setPreferredSize(new Dimension(180, 30));
        JButton add = createButton("＋ Add Email", colorPurple);
        JButton remove = createButton("✕ Remove Selected", colorBlocked);
        JButton importBtn = createButton("⇩ Import", colorAccent);
        JButton export = createButton("⇧ Export", colorAccent);
        actions.add(search);
        actions.add(add);
        actions.add(remove);
        actions.add(importBtn);
        actions.add(export);
        top.add(actions, BorderLayout.EAST);
        card.add(top, BorderLayout.NORTH);

        styleTable(accountTable);
        accountTable.setRowHeight(29);
        accountTable.getColumnModel().getColumn(6).setCellRenderer(new ActionCellRenderer());
        accountTable.getColumnModel().getColumn(0).setPreferredWidth(35);
        accountTable.getColumnModel().getColumn(1).setPreferredWidth(220);
        accountTable.getColumnModel().getColumn(2).setPreferredWidth(130);
        accountTable.getColumnModel().getColumn(3).setPreferredWidth(180);
        accountTable.getColumnModel().getColumn(4).setPreferredWidth(90);
        accountTable.getColumnModel().getColumn(5).setPreferredWidth(145);
        card.add(wrapTableInScrollPane(accountTable, 105), BorderLayout.CENTER);
        
        add.addActionListener(event -> addAccount());
        remove.addActionListener(event -> removeAccount());
        importBtn.addActionListener(event -> importAccounts());
        export.addActionListener(event -> exportAccounts());
        search.getDocument().addDocumentListener(new RunnableDocumentListener(() -> applySearchFilter(accountTable, search.getText())));
        accountTable.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent event) {
                // Clicking a Remove cell first selects that row, because removeAccount works on
                // the current selection rather than on a passed row.
                int row = accountTable.rowAtPoint(event.getPoint());
                int col = accountTable.columnAtPoint(event.getPoint());
                if (row >= 0 && col == 6) {
                    accountTable.setRowSelectionInterval(row, row);
                    removeAccount();
                }
            }
        });

        return card;
    }

    /**
     * Opaque with a translucent background colour; callers that set their own border, as both
     * section builders do, replace this default one.
     */
    private JPanel createCardPanel() {
        JPanel panel = new JPanel();
        panel.setOpaque(true);
        panel.setBackground(colorPanelBackground);
        panel.setBorder(new CompoundBorder(new LineBorder(new Color(45, 130, 210, 150), 1, true), new EmptyBorder(8, 8, 8, 8)));
        return panel;
    }

    private JLabel createSectionTitle(String title) {
        JLabel label = new JLabel(title);
        label.setForeground(colorText);
        label.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 14));
        return label;
    }

    /**
     * Background and border reuse the given colour with alpha 205 and 210; for colorBlocked
     * (245,65,95) the background becomes (245,65,95,205). Opaque is set so that background is
     * painted.
     */
    private JButton createButton(String text, Color color) {
        JButton button = new JButton(text);
        button.setForeground(Color.WHITE);
        button.setFont(FontManager.defaultFont(Font.BOLD, 10));
        button.setFocusPainted(false);
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        button.setBackground(new Color(color.getRed(), color.getGreen(), color.getBlue(), 205));
        button.setBorder(new CompoundBorder(new LineBorder(new Color(color.getRed(), color.getGreen(), color.getBlue(), 210), 1, true), new EmptyBorder(7, 10, 7, 10)));
        button.setOpaque(true);
        return button;
    }

    /**
     * The placeholder text is shown only as a tooltip; the field itself starts empty.
     */
    private JTextField createSearchField(String placeholder) {
        JTextField field = new JTextField();
        field.setToolTipText(placeholder);
        field.setForeground(colorText);
        field.setCaretColor(colorAccent);
        field.setBackground(new Color(4, 18, 39));
        field.setBorder(new CompoundBorder(new LineBorder(new Color(45, 145, 220, 180), 1, true), new EmptyBorder(5, 8, 5, 8)));
        return field;
    }

    /**
     * Width 900 is a preferred hint that BorderLayout stretches; height sets the starting size,
     * 145 for providers and 105 for accounts.
     */
    private JScrollPane wrapTableInScrollPane(JTable table, int height) {
        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.setPreferredSize(new Dimension(900, height));
        scrollPane.setBorder(new LineBorder(new Color(45, 130, 210, 130), 1));
        scrollPane.getViewport().setBackground(new Color(4, 18, 39));
        return scrollPane;
    }

    /**
     * setAutoCreateRowSorter installs a TableRowSorter, which applySearchFilter expects and
     * toggleProvider relies on when converting view rows. Hidden vertical lines plus 1-pixel
     * vertical spacing leave only horizontal grid lines, and the header's preferred width of 1 is
     * stretched to the table width so only the 31-pixel height matters.
     */
    private void styleTable(JTable table) {
        table.setFillsViewportHeight(true);
        table.setAutoCreateRowSorter(true);
        table.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 11));
        table.setForeground(colorText);
        table.setBackground(new Color(4, 18, 39));
        table.setGridColor(new Color(50, 105, 160, 85));
        table.setSelectionBackground(new Color(62, 45, 135));
        table.setSelectionForeground(Color.WHITE);
        table.setShowVerticalLines(false);
        table.setIntercellSpacing(new Dimension(0, 1));
        JTableHeader header = table.getTableHeader();
        header.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 11));
        header.setForeground(new Color(180, 225, 255));
        header.setBackground(new Color(12, 43, 85));
        header.setPreferredSize(new Dimension(1, 31));
    }

    /**
     * Scales the classpath resource to size by size; a missing resource or any loading error
     * yields an icon built from an empty byte array, so the header still gets its label instead of
     * construction failing.
     */
    private ImageIcon loadIcon(String path, int size) {
        try {
            URL url = getClass().getResource(path);
            if (url != null) {
                return new ImageIcon(new ImageIcon(url).getImage().getScaledInstance(size, size, Image.SCALE_SMOOTH));
            }
        } catch (Exception ignored) {
        }
        return new ImageIcon(new byte[0]);
    }

    /**
     * A missing key counts as enabled, so a first run or an unreadable file starts with protection
     * on.
     */
    private boolean isProtectionEnabled() {
        return Boolean.parseBoolean(policy.getProperty("enabled", "true"));
    }

    /**
     * Reads the file only if it exists; any read or parse error is swallowed and leaves whatever
     * keys were loaded, possibly none, so the page starts from defaults.
     */
    private void loadPolicy() {
        try {
            if (Files.exists(policyFile)) {
                try (InputStream in = Files.newInputStream(policyFile)) {
                    policy.load(in);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Creates the parent folder on first save, then rewrites the whole file from the in-memory
     * policy with a header comment; failures go to the status label rather than being thrown, so
     * callers carry on as if saved.
     */
    private void savePolicy() {
        try {
            Files.createDirectories(policyFile.getParent());
            try (OutputStream out = Files.newOutputStream(policyFile)) {
                policy.store(out, "Rex Protection Email Protection Policies");
            }
        } catch (Exception error) {
            statusLabel.setText("Could not save local policy: " + error.getMessage());
        }
    }

    /**
     * Maps a providers index to its flag key, for example row 3 to provider.3; the index, not the
     * name, identifies the provider, so reordering providers changes which flag goes with which
     * entry.
     */
    private String providerKey(int row) {
        return "provider." + row;
    }

    /**
     * Rebuilds both tables from scratch. Each provider's state comes from
     * EmailProviderBlocker.isHostsBlocked and is written over its provider.<index> flag, so stored
     * flags follow what that check reports rather than earlier clicks. Account rows come from
     * account.* entries whose value splits into at least three parts; shorter values are skipped.
     * Counters and the toggle are then updated and the policy saved.
     */
    private void refreshTables() {
        providerModel.setRowCount(0);
        int blocked = 0;
        for (int row = 0; row < providers.length; row++) {
            boolean isBlocked = EmailProviderBlocker.isHostsBlocked(providers[row][0]);
            policy.setProperty(providerKey(row), Boolean.toString(isBlocked));
            if (isBlocked) {
                blocked++;
            }
            providerModel.addRow(new Object[]{row + 1, "", providers[row][0], providers[row][1], providers[row][2], isBlocked ? "Blocked" : "Allowed", isBlocked ? "Hosts rule active" : "No Rex host rule", isBlocked ? "Allow" : "Block"});
        }
        accountModel.setRowCount(0);
        int index = 0;
        // Keys are iterated in sorted order via TreeSet; since account keys end in random UUIDs,
        // row order stays stable across refreshes but is unrelated to when entries were added.
        for (String key : new TreeSet<>(policy.stringPropertyNames())) {
            if (key.startsWith("account.")) {
                // Limit -1 keeps trailing empty fields: a value address|domain| splits into three
                // parts with an empty reason and is listed, whereas the default split would drop
                // the empty field, give two parts and skip the entry.
                String[] parts = policy.getProperty(key).split("\\|", -1);
                if (parts.length >= 3) {
                    // Status is fixed text because account entries are not enforced; the fourth
                    // field, when present, fills Added On.
                    accountModel.addRow(new Object[]{++index, parts[0], parts[1], parts[2], "Policy Only", parts.length > 3 ? parts[3] : "", "Remove"});
                }
            }
        }
        // Any detected block forces the enabled flag back on, so after a refresh the toggle does
        // not show Disabled while a hosts rule is reported active.
        if (blocked > 0 && !isProtectionEnabled()) {
            policy.setProperty("enabled", "true");
        }
        if (protectionToggle != null) {
            protectionToggle.setSelected(isProtectionEnabled());
            protectionToggle.setText("◈  Email Protection  •  " + (isProtectionEnabled() ? "Enabled" : "Disabled"));
        }
        if (totalProvidersLabel != null) totalProvidersLabel.setText(String.valueOf(providers.length));
        // Allowed is derived rather than counted: with 18 providers and 2 detected as blocked it
        // shows 16, and the webmail row without hosts counts as allowed unless the check reports
        // it blocked.
        if (allowedProvidersLabel != null) allowedProvidersLabel.setText(String.valueOf(providers.length - blocked));
        if (blockedProvidersLabel != null) blockedProvidersLabel.setText(String.valueOf(blocked));
        if (blockedAccountsLabel != null) blockedAccountsLabel.setText(String.valueOf(accountModel.getRowCount()));
        // Saving here persists the flags just copied from the hosts check and any enabled
        // correction.
        savePolicy();
    }

    /**
     * visibleRow comes from the possibly sorted or filtered table, so it is converted to the model
     * row, which equals the providers index. The next state is the opposite of the stored flag,
     * which refreshTables keeps in step with the hosts check. Rows without hosts stop before any
     * confirmation; after the user confirms, the hosts are applied on a SwingWorker thread while
     * the wait cursor shows.
     */
    private void toggleProvider(int visibleRow) {
        int row = providerTable.convertRowIndexToModel(visibleRow);
        if (row < 0 || row >= providers.length) {
            return;
        }
        boolean nextBlocked = !Boolean.parseBoolean(policy.getProperty(providerKey(row), "false"));
        if (providers[row][3].isBlank()) {
            DialogStyler.showTypedMessage(this, "This provider uses a wildcard/custom webmail address. Add exact hostnames before enabling enforcement.", "Provider hostname required", JOptionPane.WARNING_MESSAGE);
            return;
        }
        String action = nextBlocked ? "BLOCK" : "UNBLOCK";
        if (DialogStyler.showTypedDialog(this, (nextBlocked ? "Block" : "Unblock") + " " + providers[row][0] + " webmail URLs on this Windows PC?\n\nThis changes the Windows hosts file and requires Administrator approval. Other services may share login domains.", "Confirm " + action, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) return;
        int providerRow = row;
        boolean targetBlocked = nextBlocked;
        statusLabel.setText((nextBlocked ? "Applying block to " : "Removing block from ") + providers[providerRow][0] + "…");
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        new SwingWorker<EmailProviderBlocker.EnforcementResult, Void>() {
            @Override protected EmailProviderBlocker.EnforcementResult doInBackground() {
                // Splitting on ';' gives mail.google.com and gmail.com for the Gmail row; blank
                // host lists never reach here because of the earlier check.
                String[] hosts = providers[providerRow][3].split(";");
                return EmailProviderBlocker.applyProviderPolicy(providers[providerRow][0], hosts, targetBlocked);
            }
            // done runs on the event thread, so it may update the tables and labels; get rethrows
            // any exception from doInBackground wrapped, which the catch below turns into a status
            // message.
            @Override protected void done() {
                setCursor(Cursor.getDefaultCursor());
                try {
                    EmailProviderBlocker.EnforcementResult result = get();
                    if (result.success) {
                        // The flag is set before refreshTables, but refreshTables then overwrites
                        // it with the hosts check, so the saved value ends up matching what was
                        // detected.
                        policy.setProperty(providerKey(providerRow), Boolean.toString(targetBlocked));
                        savePolicy();
                        refreshTables();
                        statusLabel.setText(result.message + "  Fully close and reopen your browser, then test the provider URL.");
                    } else {
                        // On failure no flag is recorded, and refreshing re-reads the hosts check
                        // so the table shows the state actually detected.
                        refreshTables();
                        statusLabel.setText("No policy state changed: " + result.message);
                        DialogStyler.showTypedMessage(EmailProtectionPanel.this, result.message, "Email Protection action failed", JOptionPane.ERROR_MESSAGE);
                    }
                } catch (Exception error) {
                    refreshTables();
                    statusLabel.setText("Provider action failed: " + error.getMessage());
                }
            }
        }.execute();
    }

    /**
     * Sends one bulk request for all providers after a single confirmation; the worker hands the
     * whole providers array to EmailProviderBlocker.applyBulkPolicy, and on success each row with
     * hosts gets the requested flag before refreshTables re-checks them. Cancelling the dialog
     * leaves all state untouched.
     */
    private void applyAllProviders(boolean blocked) {
        if (DialogStyler.showTypedDialog(this, "Are you sure you want to " + (blocked ? "BLOCK ALL supported providers" : "ALLOW ALL managed providers") + "?\nWindows will request Administrator approval once. The Hosts file will be verified before the UI state changes.", "Confirm Email Protection", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) return;
        statusLabel.setText("Applying provider policies…");
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        new SwingWorker<EmailProviderBlocker.EnforcementResult, Void>() {
            @Override protected EmailProviderBlocker.EnforcementResult doInBackground() {
                return EmailProviderBlocker.applyBulkPolicy(providers, blocked);
            }
            @Override protected void done() {
                setCursor(Cursor.getDefaultCursor());
                try {
                    EmailProviderBlocker.EnforcementResult result = get();
                    if (result.success) {
                        for (int row = 0; row < providers.length; row++) {
                            // Rows with blank hosts, here the wildcard webmail row, keep their
                            // previous flag because no rule was requested for them.
                            if (!providers[row][3].isBlank()) policy.setProperty(providerKey(row), Boolean.toString(blocked));
                        }
                        savePolicy();
                        refreshTables();
                        statusLabel.setText(result.message + "  Fully close and reopen your browser, then test the provider URL.");
                    } else {
                        refreshTables();
                        statusLabel.setText("No provider state changed: " + result.message);
                        DialogStyler.showTypedMessage(EmailProtectionPanel.this, result.message, "Email Protection action failed", JOptionPane.ERROR_MESSAGE);
                    }
                } catch (Exception error) {
                    // Only the status label changes on this path; the tables keep their previous
                    // contents.
                    statusLabel.setText("Bulk policy failed: " + error.getMessage());
                }
            }
        }.execute();
    }

    /**
     * Collects an address and note in a dialog, normalises and validates the address, rejects
     * duplicates and stores one account.<uuid> entry; nothing here calls EmailProviderBlocker, so
     * the entry carries no enforcement.
     */
    private void addAccount() {
        JTextField email = new JTextField();
        JTextField reason = new JTextField();
        JPanel form = new JPanel(new GridLayout(0, 1, 5, 5));
        form.add(new JLabel("Email address to add to block list"));
        form.add(email);
        form.add(new JLabel("Reason / Note"));
        form.add(reason);
        if (DialogStyler.confirmTyped(this, form, "Add blocked email account", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return;
        String address = email.getText().trim().toLowerCase(Locale.ROOT);
        // The pattern needs a local part of the listed characters, one @, a domain of letters,
        // digits, dots or hyphens, and a final dot followed by two or more letters; (?i) lets the
        // upper-case classes match lower-case input.
        if (!address.matches("(?i)^[A-Z0-9.!#$%&'*+/=?^_`{|}~-]+@[A-Z0-9.-]+\\.[A-Z]{2,}$")) {
            DialogStyler.showTypedMessage(this, "Enter a valid email address.", "Invalid email", JOptionPane.WARNING_MESSAGE);
            return;
        }
        for (String key : policy.stringPropertyNames()) {
            if (key.startsWith("account.") && policy.getProperty(key).toLowerCase(Locale.ROOT).startsWith(address + "|")) {
                DialogStyler.showMessage(this, "This email address is already listed.");
                return;
            }
        }
        // Everything after the @ becomes the Provider column; the pattern allows no @ in either
        // part, so this is the whole domain.
        String domain = address.substring(address.indexOf('@') + 1);
        // The random UUID gives each entry its own key, so entries never overwrite each other; the
        // value packs address, domain, trimmed note and a minute-precision local time separated by
        // '|'.
        policy.setProperty("account." + UUID.randomUUID(), address + "|" + domain + "|" + reason.getText().trim() + "|" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")));
        savePolicy();
        refreshTables();
        statusLabel.setText("Added " + address + " to the local policy list only. This does not block sign-in; browser account enforcement is not installed.");
    }

    /**
     * Reads the address from the selected view row's column 1 and removes the first account.*
     * entry whose value starts with that address plus '|'; only one entry is removed even if
     * several match. With no selection it only sets a status message.
     */
    private void removeAccount() {
        int row = accountTable.getSelectedRow();
        if (row < 0) { statusLabel.setText("Select an account first."); return; }
        String email = String.valueOf(accountTable.getValueAt(row, 1));
        for (String key : policy.stringPropertyNames()) {
            if (key.startsWith("account.") && policy.getProperty(key).startsWith(email + "|")) { policy.remove(key); break; }
        }
        savePolicy();
        refreshTables();
        statusLabel.setText("Removed local policy for " + email);
    }

    /**
     * Each line is trimmed, lower-cased and kept only if it matches the pattern addAccount uses;
     * invalid lines are skipped without notice and not counted. Every match becomes a new
     * account.<uuid> entry with note Imported, without checking existing entries, so importing a
     * file twice lists its addresses twice. readAllLines reads the whole file as UTF-8 before any
     * entry is added, so a read failure adds nothing.
     */
    private void importAccounts() {
        JFileChooser chooser = new JFileChooser();
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
        int added = 0;
        try {
            for (String line : Files.readAllLines(chooser.getSelectedFile().toPath())) {
                String email = line.trim().toLowerCase(Locale.ROOT);
                if (email.matches("(?i)^[A-Z0-9.!#$%&'*+/=?^_`{|}~-]+@[A-Z0-9.-]+\\.[A-Z]{2,}$")) {
                    policy.setProperty("account." + UUID.randomUUID(), email + "|" + email.substring(email.indexOf('@') + 1) + "|Imported|" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")));
                    added++;
                }
            }
            savePolicy();
            refreshTables();
            statusLabel.setText("Imported " + added + " addresses to local policy list.");
        } catch (Exception error) { statusLabel.setText("Import failed: " + error.getMessage()); }
    }

    /**
     * Writes the address column of every model row, one per line with the platform line separator;
     * it reads the model rather than the view, so rows hidden by the search filter are still
     * exported. Files.writeString creates or replaces the chosen file.
     */
    private void exportAccounts() {
        JFileChooser chooser = new JFileChooser();
        chooser.setSelectedFile(new java.io.File("rex-blocked-email-accounts.txt"));
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
        try {
            StringBuilder builder = new StringBuilder();
            for (int row = 0; row < accountModel.getRowCount(); row++) builder.append(accountModel.getValueAt(row, 1)).append(System.lineSeparator());
            Files.writeString(chooser.getSelectedFile().toPath(), builder.toString());
            statusLabel.setText("Exported blocked-account policy list.");
        } catch (Exception error) { statusLabel.setText("Export failed: " + error.getMessage()); }
    }

    /**
     * Pattern.quote makes the typed text literal and (?i) makes it case-insensitive, so typing
     * mail. matches rows containing that text in any column without the dot acting as a wildcard;
     * blank text clears the filter, and tables without a TableRowSorter stay unfiltered.
     */
    private void applySearchFilter(JTable table, String criteria) {
        if (table.getRowSorter() instanceof TableRowSorter<?> rawSorter) {
            @SuppressWarnings("unchecked")
            TableRowSorter<DefaultTableModel> sorter = (TableRowSorter<DefaultTableModel>) rawSorter;
            if (criteria.isBlank()) sorter.setRowFilter(null);
            else sorter.setRowFilter(RowFilter.regexFilter("(?i)" + java.util.regex.Pattern.quote(criteria)));
        }
    }

    /**
     * Adapts the three DocumentListener callbacks to one Runnable so each edit, including
     * attribute changes, re-runs the filter.
     */
    private static final class RunnableDocumentListener implements javax.swing.event.DocumentListener {
        final Runnable action;
        RunnableDocumentListener(Runnable action) { this.action = action; }
        public void insertUpdate(javax.swing.event.DocumentEvent event) { action.run(); }
        public void removeUpdate(javax.swing.event.DocumentEvent event) { action.run(); }
        public void changedUpdate(javax.swing.event.DocumentEvent event) { action.run(); }
    }

    private static final class ProviderIconRenderer extends DefaultTableCellRenderer {
        @Override public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focus, int row, int column) {
            JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, selected, focus, row, column);
            String provider = String.valueOf(table.getValueAt(row, 2));
            String file = "generic";
            String fallback = "✉";
            if (provider.startsWith("Gmail")) {
                file = "gmail";
                fallback = "G";
            } else if (provider.startsWith("Outlook") || provider.startsWith("Hotmail")) {
                file = "outlook";
                fallback = "O";
            } else if (provider.startsWith("Yahoo")) {
                file = "yahoo";
                fallback = "Y!";
            } else if (provider.startsWith("Zoho")) {
                file = "zoho";
                fallback = "Z";
            } else if (provider.startsWith("Mail.com")) {
                file = "mailcom";
                fallback = "m";
            } else if (provider.startsWith("Proton")) {
                file = "proton";
                fallback = "P";
            } else if (provider.startsWith("iCloud")) {
                file = "icloud";
                fallback = "☁";
            } else if (provider.startsWith("AOL")) {
                file = "aol";
                fallback = "A";
            } else if (provider.startsWith("Yandex")) {
                file = "yandex";
                fallback = "Я";
            } else if (provider.startsWith("GMX")) {
                file = "gmx";
                fallback = "GMX";
            } else if (provider.startsWith("Tuta")) {
                file = "tuta";
                fallback = "T";
            } else if (provider.startsWith("Fastmail")) {
                file = "fastmail";
                fallback = "F";
            } else if (provider.startsWith("QQ")) {
                file = "qq";
                fallback = "QQ";
            } else if (provider.startsWith("163")) {
                file = "163";
                fallback = "163";
            }
            
            URL url = EmailProtectionPanel.class.getResource("/icons/email-providers/" + file + ".png");
            if (url != null) {
                label.setText("");
                label.setIcon(new ImageIcon(new ImageIcon(url).getImage().getScaledInstance(22, 22, Image.SCALE_SMOOTH)));
            } else {
                // Clearing the icon matters because DefaultTableCellRenderer reuses one label for
                // every cell, so an icon set while painting an earlier row would otherwise remain.
                label.setIcon(null);
                label.setText(fallback);
                label.setForeground(new Color(80, 190, 255));
                label.setFont(FontManager.defaultFont(Font.BOLD, 14));
            }
            label.setHorizontalAlignment(CENTER);
            return label;
        }
    }

    /**
     * Colours Block and Remove red and any other action text, such as Allow, green, ignoring case;
     * it serves provider column 7 and account column 6.
     */
    private static final class ActionCellRenderer extends DefaultTableCellRenderer {
        @Override public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focus, int row, int column) {
            JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, selected, focus, row, column);
            label.setHorizontalAlignment(CENTER);
            label.setForeground(String.valueOf(value).equalsIgnoreCase("block") || String.valueOf(value).equalsIgnoreCase("remove") ? colorBlocked : colorAllowed);
            label.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 11));
            return label;
        }
    }
}
