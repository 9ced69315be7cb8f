package com.solbeza;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;

public final class AdBlockerPanel extends JPanel {

    private static final Color TEXT_COLOR = new Color(235, 244, 252);
    private static final Color MUTED_COLOR = new Color(139, 164, 188);

    private static final Color ACCENT_BLUE = new Color(35, 121, 190);
    private static final Color ACCENT_GREEN = new Color(30, 145, 112);
    private static final Color ACCENT_RED = new Color(156, 57, 73);

    private static final Color PANEL_BACKGROUND = new Color(7, 21, 37, 218);

    private static final Color BORDER_COLOR = new Color(104, 176, 219, 58);

    private static final Color TABLE_BACKGROUND = new Color(3, 14, 27);    

    private static final String HOSTS_START_MARKER =
            "# REX PROTECTION AD BLOCKER START";

    private static final String HOSTS_END_MARKER =
            "# REX PROTECTION AD BLOCKER END";

    private static final String HOSTS_RELATIVE_PATH =
            "System32\\drivers\\etc\\hosts";

    private static final Pattern DOMAIN_PATTERN =
            Pattern.compile(
                    "(?i)^(?=.{1,253}$)([a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z]{2,63}$|"
                    + "(?i)^[a-z0-9-]{1,63}\\.[a-z0-9.-]{1,250}$"
            );

    private final JLabel statusLabel = new JLabel("Checking...");
    private final JLabel rulesLabel = new JLabel("0 rules");
    private final JLabel blockedEntriesLabel = new JLabel("0 blocked entries");
    private final JLabel actionStatusLabel = new JLabel("Ready");
    private final JLabel sitesLabel = new JLabel("0 sites");

    private final DefaultTableModel whitelistModel =
            new DefaultTableModel(new Object[]{"Site / Domain", "Action"}, 0) {
                @Override
                public boolean isCellEditable(int row, int column) {
                    return false;
                }
            };

    private final DefaultTableModel blockedModel =
            new DefaultTableModel(new Object[]{"Blocked Domain", "Category", "Source"}, 0) {
                @Override
                public boolean isCellEditable(int row, int column) {
                    return false;
                }
            };

    private final JTable whitelistTable = new JTable(whitelistModel);
    private final JTable blockedTable = new JTable(blockedModel);

    private final JTextField whitelistInput = new JTextField();

    private final JButton blockAdsButton = createButton("Block Ads", ACCENT_BLUE);
    private final JButton verifyButton = createButton("Test Protection", new Color(10, 39, 62));
    private final JButton refreshButton = createButton("Refresh Status", new Color(10, 39, 62));

    private final JButton addWhitelistButton = createButton("Add to Whitelist", ACCENT_GREEN);
    private final JButton removeButton = createButton("Remove", ACCENT_RED);
    private final JButton applyButton = createButton("Apply Changes", ACCENT_BLUE);

    private final Set<String> legacyDomains = new HashSet<String>();

    private final JLabel activeRulesValue = new JLabel("0");
    private final JLabel adNetworksValue = new JLabel("0");
    private final JLabel popularTargetsValue = new JLabel("0");
    private final JLabel categoriesValue = new JLabel("0");
    private final JLabel autoDiscoveredValue = new JLabel("0");

    private final JLabel browserRequestsValue = new JLabel("0");
    private final JLabel pageAdsValue = new JLabel("0");
    private final JLabel sitesObservedValue = new JLabel("0");
    private final JLabel browserShieldStatus = new JLabel("Browser Shield: waiting for extension");

    private HttpServer httpServer;
    private static final int BRIDGE_PORT = 47832;
    private final JLabel protectionStatusLabel = new JLabel("Protection is ready.");

    private final DefaultTableModel popularModel =
            new DefaultTableModel(new Object[]{"Popular Site / Area", "Protection Target", "Active Endpoints", "Status"}, 0) {
                @Override
                public boolean isCellEditable(int row, int column) {
                    return false;
                }
            };

    private final JTable popularTable = new JTable(popularModel);

    private static final List<EndpointGroup> AD_GROUPS = List.of(
            new EndpointGroup(
                    "YouTube / Google Video",
                    "Google / display ad endpoints",
                    List.of(
                            "doubleclick.net",
                            "googlesyndication.com",
                            "googleadservices.com",
                            "googlesyndication.com"
                    )
            ),
            new EndpointGroup(
                    "Facebook / Instagram",
                    "Meta advertising endpoints",
                    List.of(
                            "ads.facebook.com",
                            "ads-api.facebook.com",
                            "an.facebook.com"
                    )
            ),
            new EndpointGroup(
                    "Google Search / Display",
                    "Google advertising endpoints",
                    List.of(
                            "doubleclick.net",
                            "googleadservices.com",
                            "googlesyndication.com"
                    )
            ),
            new EndpointGroup(
                    "News / Publisher Ads",
                    "Taboola / Outbrain / Media.net",
                    List.of(
                            "taboola.com",
                            "outbrain.com",
                            "media.net"
                    )
            ),
            new EndpointGroup(
                    "Amazon Advertising",
                    "Amazon ad network",
                    List.of(
                            "amazon-adsystem.com"
                    )
            ),
            new EndpointGroup(
                    "Popup / Push Networks",
                    "Popup, push and aggressive ad endpoints",
                    List.of(
                            "popads.net",
                            "pushground.com",
                            "propellerads.com",
                            "adsterra.com"
                    )
            )
    );

    private Path dataDirectory() {
        return DatabaseMigrator.dataDir();
    }

    private String databaseUrl() {
        return DatabaseMigrator.jdbcUrl();
    }

    private Path hostsPath() {
        String windowsDir = System.getenv().getOrDefault("WINDIR", "C:\\Windows");
        return Paths.get(windowsDir, HOSTS_RELATIVE_PATH);
    }

    public AdBlockerPanel() {
        setOpaque(false);
        setLayout(new BorderLayout());

        add(buildContentPanel(), BorderLayout.CENTER);

        initDatabase();
        startBridgeServer();
        loadLegacyDomains();
        refreshStatus();
    }

    private JPanel buildContentPanel() {
        JPanel content = new JPanel(new BorderLayout(0, 8));
        content.setOpaque(false);
        content.setBorder(BorderFactory.createEmptyBorder(8, 10, 10, 10));

        JPanel headerRow = new JPanel(new BorderLayout(8, 0));
        headerRow.setOpaque(false);

        JPanel titleBox = new JPanel();
        titleBox.setOpaque(false);
        titleBox.setLayout(new BoxLayout(titleBox, BoxLayout.Y_AXIS));

        titleBox.add(createLabel("Ad Blocker", 22, Font.BOLD, TEXT_COLOR));
        titleBox.add(Box.createVerticalStrut(2));
        titleBox.add(createLabel(
                "System-wide domain protection with fast verification and clear coverage statistics.",
                11,
                Font.PLAIN,
                MUTED_COLOR
        ));

        headerRow.add(titleBox, BorderLayout.WEST);
        headerRow.add(statusLabel, BorderLayout.EAST);
        statusLabel.setForeground(MUTED_COLOR);
        statusLabel.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 12));

        content.add(headerRow, BorderLayout.NORTH);

        JPanel body = new JPanel();
        body.setOpaque(false);
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));

        body.add(buildGlobalSection());
        
        UiSupport.GridPanel statGrid = new UiSupport.GridPanel(
                5,
                145,
                7,
                7
        );
        statGrid.add(buildStatCard("Active Rules", activeRulesValue, ACCENT_GREEN));
        statGrid.add(buildStatCard("Ad Networks", adNetworksValue, ACCENT_BLUE));
        statGrid.add(buildStatCard("Popular Targets", popularTargetsValue, new Color(117, 103, 205)));
        statGrid.add(buildStatCard("Categories", categoriesValue, new Color(245, 105, 170)));
        statGrid.add(buildStatCard("Auto Discovered", autoDiscoveredValue, new Color(73, 210, 255)));

        body.add(Box.createVerticalStrut(7));
        body.add(statGrid);

        body.add(Box.createVerticalStrut(7));
        body.add(buildBrowserShieldSection());

        JPanel popularPanel = new UiSupport.PairPanel(
                buildPopularCoveragePanel(),
                buildWhitelistPanel(),
                980,
                8
        );
        popularPanel.setPreferredSize(new Dimension(760, 260));
        body.add(Box.createVerticalStrut(7));
        body.add(popularPanel);

        JPanel blockedPanel = new UiSupport.PairPanel(
                buildBlockedRulesPanel(),
                buildStrategyPanel(),
                980,
                8
        );
        blockedPanel.setPreferredSize(new Dimension(760, 230));
        body.add(Box.createVerticalStrut(7));
        body.add(blockedPanel);

        content.add(body, BorderLayout.CENTER);

        return content;
    }

    private JPanel buildGlobalSection() {
        JPanel globalCard = newCardPanel();
        globalCard.setBorder(BorderFactory.createEmptyBorder(10, 12, 10, 12));

        JPanel globalContent = new JPanel(new BorderLayout(0, 7));
        globalContent.setOpaque(false);

        JPanel globalHeader = new JPanel(new BorderLayout(10, 0));
        globalHeader.setOpaque(false);

        JPanel globalText = new JPanel();
        globalText.setOpaque(false);
        globalText.setLayout(new BoxLayout(globalText, BoxLayout.Y_AXIS));

        JLabel titleLabel = createLabel("Global Ad Protection", 15, Font.BOLD, TEXT_COLOR);
        titleLabel.setAlignmentX(Component.LEFT_ALIGNMENT);

        globalText.add(titleLabel);
        globalText.add(Box.createVerticalStrut(2));

        JLabel descLabel = createLabel(
                "Block known ad, tracker, popup/push and aggressive ad-network endpoints before connections are made.",
                10,
                Font.PLAIN,
                MUTED_COLOR
        );
        descLabel.setAlignmentX(Component.LEFT_ALIGNMENT);

        globalText.add(descLabel);

        globalHeader.add(globalText, BorderLayout.CENTER);
        globalHeader.add(createLabel("● PROTECTION", 10, Font.BOLD, ACCENT_GREEN), BorderLayout.EAST);

        globalContent.add(globalHeader, BorderLayout.NORTH);

        JPanel actionRow = new JPanel(new UiSupport.WrapFlowLayout(FlowLayout.LEFT, 5, 4));
        actionRow.setOpaque(false);

        blockAdsButton.setPreferredSize(new Dimension(138, 32));
        blockAdsButton.addActionListener(event -> enableBlocking());

        JButton unblockButton = createButton("Unblock Ads", ACCENT_RED);
        unblockButton.setPreferredSize(new Dimension(112, 32));
        unblockButton.addActionListener(event -> disableBlocking());

        verifyButton.setText("Verify");
        verifyButton.setPreferredSize(new Dimension(72, 32));
        verifyButton.addActionListener(event -> verifyProtection());

        JButton manageButton = createButton("Manage", new Color(10, 39, 62));
        manageButton.setPreferredSize(new Dimension(72, 32));
        manageButton.addActionListener(event -> showManageDialog());

        refreshButton.setText("Refresh");
        refreshButton.setPreferredSize(new Dimension(72, 32));
        refreshButton.addActionListener(event -> {
            statusLabel.setText("Checking...");
            refreshStatus();
        });

        actionRow.add(blockAdsButton);
        actionRow.add(unblockButton);
        actionRow.add(verifyButton);
        actionRow.add(manageButton);
        actionRow.add(refreshButton);

        protectionStatusLabel.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 10));
        protectionStatusLabel.setForeground(MUTED_COLOR);

        JPanel statusRow = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 4));
        statusRow.setOpaque(false);
        statusRow.add(protectionStatusLabel);

        globalContent.add(new UiSupport.SplitPanel(
                actionRow,
                statusRow,
                760,
                8
        ), BorderLayout.SOUTH);

        globalCard.add(globalContent, BorderLayout.CENTER);

        return globalCard;
    }

    private JPanel buildStatCard(
            String caption,
            JLabel valueLabel,
            Color color
    ) {
        JPanel card = newCardPanel();
        card.setBorder(BorderFactory.createEmptyBorder(8, 11, 8, 11));

        JPanel textColumn = new JPanel();
        textColumn.setOpaque(false);
        textColumn.setLayout(new BoxLayout(textColumn, BoxLayout.Y_AXIS));

        textColumn.add(createLabel(caption, 9, Font.PLAIN, MUTED_COLOR));

        valueLabel.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 16));
        valueLabel.setForeground(color);

        textColumn.add(Box.createVerticalStrut(2));
        textColumn.add(valueLabel);

        card.add(textColumn, BorderLayout.CENTER);

        return card;
    }

    private JPanel buildBrowserShieldSection() {
        JPanel shieldCard = newCardPanel();
        shieldCard.setBorder(BorderFactory.createEmptyBorder(9, 11, 9, 11));

        JPanel shieldHeader = new JPanel(new BorderLayout(8, 0));
        shieldHeader.setOpaque(false);

        JPanel shieldTitles = new JPanel();
        shieldTitles.setOpaque(false);
        shieldTitles.setLayout(new BoxLayout(shieldTitles, BoxLayout.Y_AXIS));
        shieldTitles.add(createLabel("Browser Shield", 14, Font.BOLD, TEXT_COLOR));
        shieldTitles.add(createLabel(
                "Browser-level request filtering for YouTube, Facebook and other sites; system hosts protection remains active separately.",
                9,
                Font.PLAIN,
                MUTED_COLOR
        ));
        shieldHeader.add(shieldTitles, BorderLayout.WEST);

        browserShieldStatus.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 10));
        browserShieldStatus.setForeground(MUTED_COLOR);
        shieldHeader.add(browserShieldStatus, BorderLayout.EAST);
        shieldCard.add(shieldHeader, BorderLayout.NORTH);

        JPanel shieldStats = new JPanel(new GridLayout(1, 3, 8, 0));
        shieldStats.setOpaque(false);
        shieldStats.add(buildLabeledValue("Browser Requests Blocked", browserRequestsValue));
        shieldStats.add(buildLabeledValue("Page Ads Hidden / Skipped", pageAdsValue));
        shieldStats.add(buildLabeledValue("Sites Observed", sitesObservedValue));
        shieldCard.add(shieldStats, BorderLayout.CENTER);

        JPanel shieldButtons = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        shieldButtons.setOpaque(false);

        JButton setupButton = createButton("Browser Shield Setup", ACCENT_BLUE);
        setupButton.addActionListener(event -> showBrowserShieldSetup());
        JButton resetButton = createButton("Reset Stats", new Color(10, 39, 62));
        resetButton.addActionListener(event -> resetBrowserStats());

        shieldButtons.add(setupButton);
        shieldButtons.add(resetButton);
        shieldCard.add(shieldButtons, BorderLayout.SOUTH);

        return shieldCard;
    }

    private void showBrowserShieldSetup() {
        DialogStyler.showTypedMessage(
                this,
                "Rex Browser Shield is included in this release.\n\n"
                        + "1. Open the 'browser-shield' folder from the release package.\n"
                        + "2. In Chrome/Edge open Extensions and enable Developer mode.\n"
                        + "3. Choose Load unpacked and select that folder.\n\n"
                        + "The shield reports real browser blocking events back to Rex at localhost:47832.\n"
                        + "The hosts engine remains independent and system-wide.\n\n"
                        + dataDirectory().resolve("browser-shield").toString(),
                "Rex Browser Shield",
                JOptionPane.INFORMATION_MESSAGE
        );
    }

    private void resetBrowserStats() {
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() {
                try (Connection connection = openDatabase();
                     Statement statement = connection.createStatement()) {
                    statement.executeUpdate("DELETE FROM ADBLOCK_BROWSER_EVENTS");
                } catch (Exception ignored) {
                }
                return null;
            }

            @Override
            protected void done() {
                refreshStatus();
                setStatus("Browser protection statistics reset.", MUTED_COLOR);
            }
        }.execute();
    }

    private JPanel buildPopularCoveragePanel() {
        JPanel popularCard = newCardPanel();
        popularCard.setBorder(BorderFactory.createEmptyBorder(9, 11, 9, 11));

        JPanel popularHeader = new JPanel(new BorderLayout());
        popularHeader.setOpaque(false);

        popularHeader.add(
                createLabel("Popular Coverage", 14, Font.BOLD, TEXT_COLOR),
                BorderLayout.WEST
        );

        popularHeader.add(
                createLabel(
                        "Configured endpoint coverage — not a claim of whole-site blocking",
                        9,
                        Font.PLAIN,
                        MUTED_COLOR
                ),
                BorderLayout.EAST
        );

        popularCard.add(popularHeader, BorderLayout.NORTH);

        stylePopularTable();

        JScrollPane scroll = new JScrollPane(popularTable);
        scroll.setBorder(BorderFactory.createLineBorder(BORDER_COLOR));
        scroll.getViewport().setBackground(TABLE_BACKGROUND);

        popularCard.add(scroll, BorderLayout.CENTER);

        return popularCard;
    }

    private JPanel buildWhitelistPanel() {
        JPanel whitelistCard = newCardPanel();
        whitelistCard.setBorder(BorderFactory.createEmptyBorder(9, 11, 9, 11));

        JPanel whitelistHeader = new JPanel(new BorderLayout());
        whitelistHeader.setOpaque(false);

        whitelistHeader.add(
                createLabel("Whitelist", 14, Font.BOLD, TEXT_COLOR),
                BorderLayout.WEST
        );

        whitelistHeader.add(
                createLabel("Bypass Rex host rules", 9, Font.PLAIN, MUTED_COLOR),
                BorderLayout.EAST
        );

        whitelistCard.add(whitelistHeader, BorderLayout.NORTH);

        JPanel whitelistBody = new JPanel(new BorderLayout(0, 6));
        whitelistBody.setOpaque(false);

        JPanel inputRow = new JPanel(new BorderLayout(5, 0));
        inputRow.setOpaque(false);

        whitelistInput.setForeground(TEXT_COLOR);
        whitelistInput.setCaretColor(Color.WHITE);
        whitelistInput.setBackground(new Color(8, 24, 41));
        whitelistInput.setBorder(
                BorderFactory.createCompoundBorder(
                        BorderFactory.createLineBorder(BORDER_COLOR),
                        BorderFactory.createEmptyBorder(5, 7, 5, 7)
                )
        );
        whitelistInput.setToolTipText("Example: prothomalo.com or facebook.com");

        inputRow.add(whitelistInput, BorderLayout.CENTER);

        addWhitelistButton.setText("Add");
        inputRow.add(addWhitelistButton, BorderLayout.EAST);

        whitelistBody.add(inputRow, BorderLayout.NORTH);

        styleWhitelistTable();

        JScrollPane scroll = new JScrollPane(whitelistTable);
        scroll.setBorder(BorderFactory.createLineBorder(BORDER_COLOR));
        scroll.getViewport().setBackground(TABLE_BACKGROUND);

        whitelistBody.add(scroll, BorderLayout.CENTER);

        JPanel whitelistButtons = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        whitelistButtons.setOpaque(false);
        whitelistButtons.add(removeButton);
        whitelistButtons.add(applyButton);

        whitelistBody.add(whitelistButtons, BorderLayout.SOUTH);

        whitelistCard.add(whitelistBody, BorderLayout.CENTER);

        addWhitelistButton.addActionListener(event -> addWhitelistEntry());
        removeButton.addActionListener(event -> removeWhitelistEntry());
        applyButton.addActionListener(event -> applyChanges(true));

        return whitelistCard;
    }

    private JPanel buildBlockedRulesPanel() {
        JPanel blockedCard = newCardPanel();
        blockedCard.setBorder(BorderFactory.createEmptyBorder(9, 11, 9, 11));

        JPanel blockedHeader = new JPanel(new BorderLayout());
        blockedHeader.setOpaque(false);

        JPanel blockedTitles = new JPanel();
        blockedTitles.setOpaque(false);
        blockedTitles.setLayout(new BoxLayout(blockedTitles, BoxLayout.Y_AXIS));

        blockedTitles.add(
                createLabel("Actually Blocked Rules", 14, Font.BOLD, TEXT_COLOR)
        );

        blockedTitles.add(
                createLabel(
                        "Only domains currently present inside Rex's managed hosts section are shown.",
                        9,
                        Font.PLAIN,
                        MUTED_COLOR
                )
        );

        blockedHeader.add(blockedTitles, BorderLayout.WEST);

        JLabel countLabel = createLabel("0 domains", 10, Font.BOLD, ACCENT_GREEN);
        countLabel.setName("activeRuleCount");
        blockedHeader.add(countLabel, BorderLayout.EAST);

        blockedCard.add(blockedHeader, BorderLayout.NORTH);

        styleBlockedTable();

        JScrollPane scroll = new JScrollPane(blockedTable);
        scroll.setBorder(BorderFactory.createLineBorder(BORDER_COLOR));
        scroll.getViewport().setBackground(TABLE_BACKGROUND);

        blockedCard.add(scroll, BorderLayout.CENTER);

        return blockedCard;
    }

    private JPanel buildStrategyPanel() {
        JPanel strategyCard = newCardPanel();
        strategyCard.setBorder(BorderFactory.createEmptyBorder(9, 10, 9, 10));

        JPanel strategyBody = new JPanel();
        strategyBody.setOpaque(false);
        strategyBody.setLayout(new BoxLayout(strategyBody, BoxLayout.Y_AXIS));

        strategyBody.add(
                createLabel("Protection Strategy", 13, Font.BOLD, TEXT_COLOR)
        );

        strategyBody.add(Box.createVerticalStrut(6));

        strategyBody.add(buildStrategyRow("01", "Legacy hosts engine", ACCENT_BLUE));
        strategyBody.add(buildStrategyRow("02", "Rex curated ad-network rules", ACCENT_GREEN));
        strategyBody.add(buildStrategyRow("03", "Whitelist + automatic reapply", new Color(117, 103, 205)));
        strategyBody.add(buildStrategyRow("04", "Hosts verification + DNS refresh", new Color(245, 105, 170)));

        strategyBody.add(Box.createVerticalStrut(6));

        strategyBody.add(createLabel("Important", 10, Font.BOLD, TEXT_COLOR));
        strategyBody.add(createLabel(
                "Hosts blocking measures domains/endpoints. It does not provide browser-level element hiding or request logging like a browser extension.",
                9,
                Font.PLAIN,
                MUTED_COLOR
        ));

        strategyCard.add(strategyBody, BorderLayout.CENTER);

        return strategyCard;
    }

    private JPanel buildStrategyRow(String number, String text, Color color) {
        JPanel row = new JPanel(new BorderLayout(7, 0));
        row.setOpaque(false);

        JLabel numberLabel = createLabel(number, 9, Font.BOLD, color);
        numberLabel.setPreferredSize(new Dimension(20, 18));

        row.add(numberLabel, BorderLayout.WEST);
        row.add(createLabel(text, 9, Font.PLAIN, MUTED_COLOR), BorderLayout.CENTER);

        row.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 0));

        return row;
    }

    private void stylePopularTable() {
        popularTable.setRowHeight(24);
        popularTable.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 10));
        popularTable.getTableHeader().setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 9));
        popularTable.getTableHeader().setPreferredSize(new Dimension(0, 24));
        popularTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        popularTable.setShowGrid(true);
        popularTable.setGridColor(new Color(24, 55, 76));

        popularTable.getColumnModel().getColumn(0).setPreferredWidth(145);
        popularTable.getColumnModel().getColumn(1).setPreferredWidth(155);
        popularTable.getColumnModel().getColumn(2).setPreferredWidth(85);
        popularTable.getColumnModel().getColumn(3).setPreferredWidth(75);
    }

    private void styleWhitelistTable() {
        whitelistTable.setRowHeight(24);
        whitelistTable.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 10));
        whitelistTable.getTableHeader().setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 9));
        whitelistTable.getTableHeader().setPreferredSize(new Dimension(0, 24));
        whitelistTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        whitelistTable.getColumnModel().getColumn(1).setPreferredWidth(65);
        whitelistTable.setShowGrid(true);
        whitelistTable.setGridColor(new Color(24, 55, 76));
    }

    private void styleBlockedTable() {
        blockedTable.setRowHeight(23);
        blockedTable.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 10));
        blockedTable.getTableHeader().setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 9));
        blockedTable.getTableHeader().setPreferredSize(new Dimension(0, 24));
        blockedTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        blockedTable.setShowGrid(true);
        blockedTable.setGridColor(new Color(24, 55, 76));

        blockedTable.getColumnModel().getColumn(0).setPreferredWidth(230);
        blockedTable.getColumnModel().getColumn(1).setPreferredWidth(130);
        blockedTable.getColumnModel().getColumn(2).setPreferredWidth(95);
    }

    private JPanel buildEngineInfoPanel() {
        JPanel engineCard = newCardPanel();
        engineCard.setLayout(new BorderLayout(0, 10));
        engineCard.setBorder(BorderFactory.createEmptyBorder(14, 16, 14, 16));

        JLabel engineTitle = createLabel("Protection Engine", 16, Font.BOLD, TEXT_COLOR);
        engineCard.add(engineTitle, BorderLayout.NORTH);

        JPanel engineList = new JPanel();
        engineList.setOpaque(false);
        engineList.setLayout(new BoxLayout(engineList, BoxLayout.Y_AXIS));

        engineList.add(buildCheckLabel(
                "✓  Uses the supplied Universal Ad Blocker hosts-file logic",
                ACCENT_GREEN
        ));
        engineList.add(buildCheckLabel(
                "✓  Safe Rex-managed section + automatic backup",
                MUTED_COLOR
        ));
        engineList.add(buildCheckLabel(
                "✓  DNS cache flush + post-change verification",
                MUTED_COLOR
        ));
        engineList.add(buildCheckLabel(
                "✓  Whitelist by exact domain / subdomain",
                MUTED_COLOR
        ));
        engineList.add(buildCheckLabel(
                "✓  Async operations — UI stays responsive",
                MUTED_COLOR
        ));

        engineCard.add(engineList, BorderLayout.CENTER);

        return engineCard;
    }

    private JLabel buildCheckLabel(String text, Color color) {
        JLabel checkLabel = createLabel(text, 12, Font.PLAIN, color);
        checkLabel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
        return checkLabel;
    }

    private JPanel buildLabeledValue(String caption, JLabel valueLabel) {
        JPanel labeled = new JPanel();
        labeled.setOpaque(false);
        labeled.setLayout(new BoxLayout(labeled, BoxLayout.Y_AXIS));

        labeled.add(createLabel(caption, 10, Font.PLAIN, MUTED_COLOR));
        labeled.add(valueLabel);

        valueLabel.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 12));
        valueLabel.setForeground(TEXT_COLOR);

        return labeled;
    }

    private void showManageDialog() {
        JDialog dialog = new JDialog(
                SwingUtilities.getWindowAncestor(this),
                "Rex Protection — Ad Protection",
                Dialog.ModalityType.APPLICATION_MODAL
        );

        JPanel dialogBody = new JPanel(new BorderLayout(10, 10));
        dialogBody.setBorder(BorderFactory.createEmptyBorder(14, 16, 14, 16));
        dialogBody.setBackground(new Color(7, 21, 37));

        dialogBody.add(
                createLabel("Ad Protection Control", 16, Font.BOLD, TEXT_COLOR),
                BorderLayout.NORTH
        );

        JPanel dialogCenter = new JPanel();
        dialogCenter.setOpaque(false);
        dialogCenter.setLayout(new BoxLayout(dialogCenter, BoxLayout.Y_AXIS));

        JLabel stateLabel = createLabel(
                "Current status: " + (isProtectionOn() ? "ACTIVE" : "OFF"),
                12,
                Font.BOLD,
                isProtectionOn() ? ACCENT_GREEN : MUTED_COLOR
        );

        dialogCenter.add(stateLabel);
        dialogCenter.add(Box.createVerticalStrut(8));
        dialogCenter.add(createLabel(
                "Block Ads writes Rex's managed hosts section. Unblock Ads removes only Rex's section and keeps the original hosts entries intact.",
                11,
                Font.PLAIN,
                MUTED_COLOR
        ));

        dialogBody.add(dialogCenter, BorderLayout.CENTER);

        JPanel dialogButtons = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        dialogButtons.setOpaque(false);

        JButton dialogBlock = createButton("Block Ads", ACCENT_BLUE);
        JButton dialogUnblock = createButton("Unblock Ads", ACCENT_RED);
        JButton dialogClose = createButton("Close", new Color(10, 39, 62));

        dialogBlock.addActionListener(event -> {
            dialog.dispose();
            enableBlocking();
        });

        dialogUnblock.addActionListener(event -> {
            dialog.dispose();
            disableBlocking();
        });

        dialogClose.addActionListener(event -> dialog.dispose());

        dialogButtons.add(dialogBlock);
        dialogButtons.add(dialogUnblock);
        dialogButtons.add(dialogClose);

        dialogBody.add(dialogButtons, BorderLayout.SOUTH);

        dialog.setContentPane(dialogBody);
        dialog.pack();
        dialog.setSize(500, 210);
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
    }

    private void addWhitelistEntry() {
        String domain = normalizeDomain(whitelistInput.getText());

        if (domain == null) {
            setStatus("Enter a valid domain, e.g. example.com", ACCENT_RED);
            return;
        }

        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                try (Connection connection = openDatabase();
                     PreparedStatement statement = connection.prepareStatement(
                             "MERGE INTO ADBLOCK_WHITELIST KEY(DOMAIN) VALUES(?,CURRENT_TIMESTAMP)")) {
                    statement.setString(1, domain);
                    statement.executeUpdate();
                }
                return null;
            }

            @Override
            protected void done() {
                try {
                    get();
                    whitelistInput.setText("");
                    refreshStatus();
                    setStatus("Whitelisted: " + domain, ACCENT_GREEN);

                    if (isProtectionOn()) {
                        reapplyProtection();
                    }
                } catch (Exception error) {
                    setStatus("Whitelist update failed: " + rootMessage(error), ACCENT_RED);
                }
            }
        }.execute();
    }

    private void removeWhitelistEntry() {
        int selectedRow = whitelistTable.getSelectedRow();

        if (selectedRow < 0) {
            setStatus("Select a whitelist entry first", ACCENT_RED);
            return;
        }

        String selectedDomain = String.valueOf(whitelistModel.getValueAt(selectedRow, 0));

        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                try (Connection connection = openDatabase();
                     PreparedStatement statement = connection.prepareStatement(
                             "DELETE FROM ADBLOCK_WHITELIST WHERE DOMAIN=?")) {
                    statement.setString(1, selectedDomain);
                    statement.executeUpdate();
                }
                return null;
            }

            @Override
            protected void done() {
                try {
                    get();
                    refreshStatus();
                    setStatus("Removed: " + selectedDomain, MUTED_COLOR);

                    if (isProtectionOn()) {
                        reapplyProtection();
                    }
                } catch (Exception error) {
                    setStatus("Remove failed: " + rootMessage(error), ACCENT_RED);
                }
            }
        }.execute();
    }

    private void enableBlocking() {
        blockAdsButton.setEnabled(false);
        verifyButton.setEnabled(false);
        refreshButton.setEnabled(false);
        applyButton.setEnabled(false);

        new SwingWorker<ActionResult, Void>() {
            @Override
            protected ActionResult doInBackground() {
                return runHostsUpdate(true);
            }

            @Override
            protected void done() {
                blockAdsButton.setEnabled(true);
                verifyButton.setEnabled(true);
                refreshButton.setEnabled(true);
                applyButton.setEnabled(true);

                try {
                    ActionResult result = get();
                    setStatus(result.message, result.success ? ACCENT_GREEN : ACCENT_RED);
                    actionStatusLabel.setText(result.success
                            ? (result.message.contains("ON") ? "Blocked" : "Unblocked")
                            : "Failed");
                    refreshStatus();
                } catch (Exception error) {
                    setStatus("Protection change failed: " + rootMessage(error), ACCENT_RED);
                }
            }
        }.execute();
    }

    private void applyChanges(boolean apply) {
        reapplyProtection();
    }

    private void reapplyProtection() {
        blockAdsButton.setEnabled(false);
        verifyButton.setEnabled(false);
        refreshButton.setEnabled(false);
        applyButton.setEnabled(false);

        new SwingWorker<ActionResult, Void>() {
            @Override
            protected ActionResult doInBackground() {
                return runHostsUpdate(true);
            }

            @Override
            protected void done() {
                blockAdsButton.setEnabled(true);
                verifyButton.setEnabled(true);
                refreshButton.setEnabled(true);
                applyButton.setEnabled(true);

                try {
                    ActionResult result = get();
                    setStatus(result.message, result.success ? ACCENT_GREEN : ACCENT_RED);
                    actionStatusLabel.setText(result.success ? "Updated" : "Failed");
                    refreshStatus();
                } catch (Exception error) {
                    setStatus("Protection update failed: " + rootMessage(error), ACCENT_RED);
                }
            }
        }.execute();
    }

    private void disableBlocking() {
        blockAdsButton.setEnabled(false);
        verifyButton.setEnabled(false);
        refreshButton.setEnabled(false);
        applyButton.setEnabled(false);

        new SwingWorker<ActionResult, Void>() {
            @Override
            protected ActionResult doInBackground() {
                return runHostsUpdate(false);
            }

            @Override
            protected void done() {
                blockAdsButton.setEnabled(true);
                verifyButton.setEnabled(true);
                refreshButton.setEnabled(true);
                applyButton.setEnabled(true);

                try {
                    ActionResult result = get();
                    setStatus(result.message, result.success ? ACCENT_GREEN : ACCENT_RED);
                    actionStatusLabel.setText(result.success ? "Unblocked" : "Failed");
                    refreshStatus();
                } catch (Exception error) {
                    setStatus("Unblock failed: " + rootMessage(error), ACCENT_RED);
                }
            }
        }.execute();
    }

    private void verifyProtection() {
        verifyButton.setEnabled(false);

        new SwingWorker<ActionResult, Void>() {
            @Override
            protected ActionResult doInBackground() {
                try {
                    HostsState state = readHostsState();

                    if (!state.present) {
                        return new ActionResult(false, "Protection is OFF — no active Rex ad rules were verified.");
                    }

                    if (state.ruleCount < 1) {
                        return new ActionResult(false, "Protection marker exists, but no active block entries were verified.");
                    }

                    return new ActionResult(true, "Protection verified — " + state.ruleCount + " active ad rules are present.");
                } catch (Exception error) {
                    return new ActionResult(false, "Protection test failed: " + rootMessage(error));
                }
            }

            @Override
            protected void done() {
                verifyButton.setEnabled(true);

                try {
                    ActionResult result = get();
                    setStatus(result.message, result.success ? ACCENT_GREEN : ACCENT_RED);
                    actionStatusLabel.setText(result.success ? "Verified" : "Failed");
                } catch (Exception error) {
                    setStatus("Protection test failed: " + rootMessage(error), ACCENT_RED);
                }
            }
        }.execute();
    }

    private ActionResult runHostsUpdate(boolean enable) {
        try {
            if (!isWindows()) {
                return new ActionResult(false, "Windows hosts engine requires Windows.");
            }

            if (enable) {
                List<String> blocklist = loadBlocklist();

                if (blocklist.isEmpty()) {
                    return new ActionResult(false, "No ad rules remain after whitelist filtering.");
                }

                String generatedHosts = buildHostsSection(blocklist);
                int exitCode = runElevatedHostsScript(true, generatedHosts);

                if (exitCode != 0) {
                    return new ActionResult(false, "Administrator permission was denied or hosts update failed.");
                }

                flushDns();

                HostsState verified = readHostsState();
                boolean success = verified.present && verified.ruleCount > 0;
                saveMetaValue("ENABLED", success ? "1" : "0");
                saveMetaValue("LAST_ACTION", LocalDateTime.now().toString());

                return new ActionResult(
                        success,
                        success
                                ? "Ad protection is ON — " + verified.ruleCount + " active host rules verified."
                                : "Ad protection could not be verified after the update."
                );
            }

            int exitCode = runElevatedHostsScript(false, "");

            if (exitCode != 0) {
                return new ActionResult(false, "Administrator permission was denied or hosts update failed.");
            }

            flushDns();

            HostsState verified = readHostsState();
            boolean success = !verified.present;
            saveMetaValue("ENABLED", success ? "0" : "1");
            saveMetaValue("LAST_ACTION", LocalDateTime.now().toString());

            return new ActionResult(
                    success,
                    "Ad protection is OFF. Original hosts entries remain intact."
            );
        } catch (Exception error) {
            return new ActionResult(false, rootMessage(error));
        }
    }

    private String buildHostsSection(List<String> domains) {
        StringBuilder builder = new StringBuilder();
        builder.append(HOSTS_START_MARKER).append("\r\n");
        builder.append("# Rex Protection generated blocklist — do not edit inside this section.").append("\r\n");
        builder.append("# Source: RexUniversalAdProtection legacy host engine + Rex-maintained ad-network, popup and Meta ad-endpoint domains.").append("\r\n");

        for (String domain : domains) {
            builder.append("0.0.0.0 ").append(domain).append("\r\n");
        }

        builder.append(HOSTS_END_MARKER).append("\r\n");
        return builder.toString();
    }

    private int runElevatedHostsScript(boolean enable, String section) {
        try {
            Path scriptPath = Files.createTempFile("rex-adblock-", ".ps1");

            String escapedHosts = hostsPath().toString().replace("'", "''");
            String escapedStart = HOSTS_START_MARKER.replace("'", "''");
            String escapedEnd = HOSTS_END_MARKER.replace("'", "''");
            String escapedSection = section.replace("'", "''");

            String script;

            if (enable) {
                script = "$ErrorActionPreference='Stop'\n"
                        + "$hosts='" + escapedHosts + "'\n"
                        + "$start='" + escapedStart + "'\n"
                        + "$end='" + escapedEnd + "'\n"
                        + "if(-not (Test-Path -LiteralPath $hosts)){ throw 'Hosts file not found' }\n"
                        + "$raw=[IO.File]::ReadAllText($hosts)\n"
                        + "$stamp=(Get-Date -Format 'yyyyMMdd-HHmmss')\n"
                        + "$backup=$hosts+'.rex-backup-'+$stamp\n"
                        + "[IO.File]::Copy($hosts,$backup,$false)\n"
                        + "$pattern='(?ms)\\r?\\n?'+[regex]::Escape($start)+'.*?'+[regex]::Escape($end)+'\\r?\\n?'\n"
                        + "$raw=[regex]::Replace($raw,$pattern,'')\n"
                        + "$section='" + escapedSection + "'\n"
                        + "$new=($raw.TrimEnd()+[Environment]::NewLine+[Environment]::NewLine+$section).TrimEnd()+[Environment]::NewLine\n"
                        + "[IO.File]::WriteAllText($hosts,$new,(New-Object Text.UTF8Encoding($false)))\n"
                        + "exit 0\n";
            } else {
                script = "$ErrorActionPreference='Stop'\n"
                        + "$hosts='" + escapedHosts + "'\n"
                        + "$start='" + escapedStart + "'\n"
                        + "$end='" + escapedEnd + "'\n"
                        + "$raw=[IO.File]::ReadAllText($hosts)\n"
                        + "$pattern='(?ms)\\r?\\n?'+[regex]::Escape($start)+'.*?'+[regex]::Escape($end)+'\\r?\\n?'\n"
                        + "$new=[regex]::Replace($raw,$pattern,'').TrimEnd()+[Environment]::NewLine\n"
                        + "[IO.File]::WriteAllText($hosts,$new,(New-Object Text.UTF8Encoding($false)))\n"
                        + "exit 0\n";
            }

            Files.writeString(scriptPath, script, StandardCharsets.UTF_8);
            int exitCode = PowerShellRunner.runPowerShell(script, "rex-adblock-", 90L);
            Files.deleteIfExists(scriptPath);
            return exitCode;
        } catch (Exception error) {
            return 99;
        }
    }

    private String backupDescription() {
        return "Automatic timestamped backup created by elevated hosts operation.";
    }

    private void flushDns() {
        try {
            Process process = new ProcessBuilder("ipconfig.exe", "/flushdns")
                    .redirectErrorStream(true)
                    .start();
            process.waitFor();
        } catch (Exception ignored) {
            // Host cache flush is best-effort only.
        }
    }

    private boolean markerStateMatches(boolean expectedPresent) {
        try {
            String content = Files.readString(hostsPath(), StandardCharsets.UTF_8);
            boolean actualPresent = content.contains(HOSTS_START_MARKER)
                    && content.contains(HOSTS_END_MARKER);
            return expectedPresent == actualPresent;
        } catch (Exception ignored) {
            return false;
        }
    }

    private boolean isProtectionOn() {
        try {
            return readHostsState().present;
        } catch (Exception ignored) {
            return false;
        }
    }

    private HostsState readHostsState() throws IOException {
        if (!isWindows() || !Files.exists(hostsPath())) {
            return new HostsState(false, 0);
        }

        String content = Files.readString(hostsPath(), StandardCharsets.UTF_8);
        int start = content.indexOf(HOSTS_START_MARKER);
        int end = content.indexOf(HOSTS_END_MARKER, start < 0 ? 0 : start);

        if (start < 0 || end < 0 || end <= start) {
            return new HostsState(false, 0);
        }

        String block = content.substring(start, end);
        int count = 0;

        for (String line : block.split("\\R")) {
            String trimmed = line.trim();

            if (trimmed.matches("(?i)0\\.0\\.0\\.0\\s+[^#\\s]+")) {
                count++;
            }
        }

        return new HostsState(count > 0, count);
    }

    private List<String> loadBlocklist() throws Exception {
        Set<String> whitelist = new HashSet<String>();

        try (Connection connection = openDatabase();
             Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery("SELECT DOMAIN FROM ADBLOCK_WHITELIST")) {
            while (rows.next()) {
                whitelist.add(rows.getString(1).toLowerCase(Locale.ROOT));
            }
        }

        LinkedHashSet<String> blocklist = new LinkedHashSet<String>();

        for (String listName : new String[]{
                "/adblock/rex-legacy-hosts.txt",
                "/adblock/rex-core-ad-hosts.txt"
        }) {
            try (InputStream stream = getClass().getResourceAsStream(listName)) {
                if (stream == null) {
                    throw new FileNotFoundException("Embedded adblock list missing: " + listName);
                }

                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(stream, StandardCharsets.UTF_8)
                );

                String line;

                while ((line = reader.readLine()) != null) {
                    String host = normalizeDomain(line);

                    if (host != null && !hasHostEntry(host, whitelist)) {
                        blocklist.add(host);
                    }
                }
            }
        }

        return new ArrayList<String>(blocklist);
    }

    private boolean hasHostEntry(String host, Set<String> whitelist) {
        for (String entry : whitelist) {
            if (host.equals(entry) || host.endsWith("." + entry)) {
                return true;
            }
        }
        return false;
    }
    
    private void startBridgeServer() {
        try {
            httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", BRIDGE_PORT), 0);
            httpServer.createContext("/api/adblock/event", this::handleBrowserEvent);
            httpServer.createContext("/api/adblock/config", this::handleConfigRequest);
            httpServer.setExecutor(Executors.newCachedThreadPool());
            httpServer.start();
        } catch (Exception ex) {
            browserShieldStatus.setText("Browser Shield: local bridge unavailable");
        }
    }

    private boolean checkBridgeRequest(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        String origin = exchange.getRequestHeaders().getFirst("Origin");

        if (!("127.0.0.1:" + BRIDGE_PORT).equalsIgnoreCase(host)) {
            sendPlainResponse(exchange, 403, "Forbidden");
            return false;
        }

        if (origin != null && origin.matches("chrome-extension://[a-p]{32}")) {
            exchange.getResponseHeaders().set("Access-Control-Allow-Origin", origin);
            exchange.getResponseHeaders().set("Vary", "Origin");
            return true;
        }

        sendPlainResponse(exchange, 403, "Forbidden");
        return false;
    }

    private byte[] readRequestBody(HttpExchange exchange, int maxBytes) throws IOException {
        try (InputStream body = exchange.getRequestBody();
                ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[1024];
            int read;
            int total = 0;
            while ((read = body.read(chunk)) != -1) {
                total += read;
                if (total > maxBytes) {
                    throw new IOException("Request body too large");
                }
                buffer.write(chunk, 0, read);
            }
            return buffer.toByteArray();
        }
    }

    private void handleBrowserEvent(HttpExchange exchange) throws IOException {
        if (!checkBridgeRequest(exchange)) {
            return;
        }
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            sendPlainResponse(exchange, 405, "Method Not Allowed");
            return;
        }

        String form;
        try {
            form = new String(readRequestBody(exchange, 8 * 1024), StandardCharsets.UTF_8);
        } catch (IOException requestTooLarge) {
            sendPlainResponse(exchange, 413, "Payload Too Large");
            return;
        }
        Map<String, String> values = parseForm(form);
        String site = trimTo(values.get("site"), 253);
        String category = trimTo(values.get("category"), 100);
        String action = trimTo(values.get("action"), 40);
        String sourceUrl = trimTo(values.get("url"), 2000);

        if (site == null || !site.matches("(?i)(?=.{1,253}$)(?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z]{2,63}")) {
            sendPlainResponse(exchange, 400, "Invalid site");
            return;
        }
        if (category == null || category.isBlank()) {
            category = "Browser Ad Protection";
        }
        if (action == null) {
            action = "BLOCKED";
        }
        action = action.toUpperCase(Locale.ROOT);
        if (!Set.of("BLOCKED", "HIDDEN", "SKIPPED", "DISCOVERED").contains(action)) {
            sendPlainResponse(exchange, 400, "Invalid action");
            return;
        }
        String normalizedSite = site.toLowerCase(Locale.ROOT);

        try (Connection connection = openDatabase();
             PreparedStatement statement = connection.prepareStatement(
                     "INSERT INTO ADBLOCK_BROWSER_EVENTS(SOURCE,SITE,CATEGORY,ACTION,URL) VALUES(?,?,?,?,?)"
             )) {
            statement.setString(1, "BROWSER");
            statement.setString(2, normalizedSite);
            statement.setString(3, category);
            statement.setString(4, action);
            statement.setString(5, sourceUrl);
            statement.executeUpdate();
        } catch (Exception ignored) {
            // Statistics must not break the browser flow.
        }

        if ("DISCOVERED".equals(action) && isAdDomain(normalizedSite)) {
            recordDiscoveredNetwork(normalizedSite, category);
        }

        sendPlainResponse(exchange, 200, "OK");
        SwingUtilities.invokeLater(this::refreshStatus);
    }

    private void handleConfigRequest(HttpExchange exchange) throws IOException {
        if (!checkBridgeRequest(exchange)) {
            return;
        }
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            sendPlainResponse(exchange, 405, "Method Not Allowed");
            return;
        }

        StringBuilder json = new StringBuilder();
        json.append("{\"enabled\":")
                .append(isProtectionOn())
                .append(",\"whitelist\":[");

        try (Connection connection = openDatabase();
             Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery(
                     "SELECT DOMAIN FROM ADBLOCK_WHITELIST ORDER BY DOMAIN")) {
            boolean first = true;
            while (rows.next()) {
                if (!first) {
                    json.append(',');
                }
                first = false;
                json.append('"').append(escapeJson(rows.getString(1))).append('"');
            }
        } catch (Exception ignored) {
        }

        json.append("],\"autoNetworks\":[");
        try (Connection connection = openDatabase();
             Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery(
                     "SELECT DOMAIN FROM ADBLOCK_DISCOVERED_NETWORKS WHERE ACTIVE=TRUE ORDER BY LAST_SEEN DESC LIMIT 500")) {
            boolean first = true;
            while (rows.next()) {
                if (!first) {
                    json.append(',');
                }
                first = false;
                json.append('"').append(escapeJson(rows.getString(1))).append('"');
            }
        } catch (Exception ignored) {
        }
        json.append("]}");
        sendJsonResponse(exchange, 200, json.toString());
    }

    private Map<String, String> parseForm(String body) {
        Map<String, String> values = new HashMap<>();
        for (String pair : body.split("&")) {
            int separator = pair.indexOf('=');
            if (separator < 0) {
                continue;
            }
            try {
                String key = URLDecoder.decode(pair.substring(0, separator), StandardCharsets.UTF_8);
                String value = URLDecoder.decode(pair.substring(separator + 1), StandardCharsets.UTF_8);
                values.put(key, value);
            } catch (Exception ignored) {
            }
        }
        return values;
    }

    private String trimTo(String value, int maximum) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.length() > maximum ? trimmed.substring(0, maximum) : trimmed;
    }

    private String escapeJson(String value) {
        return value
                .replace("\\", "\\\\")
                .replace("\"", "\\\"");
    }

    private void sendJsonResponse(HttpExchange exchange, int statusCode, String json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        byte[] response = json.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(statusCode, response.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(response);
        }
    }

    private void sendPlainResponse(HttpExchange exchange, int statusCode, String text) throws IOException {
        byte[] response = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(statusCode, response.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(response);
        }
    }

    private void loadLegacyDomains() {
        try (InputStream stream = getClass().getResourceAsStream("/adblock/rex-legacy-hosts.txt")) {
            if (stream == null) {
                return;
            }

            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(stream, StandardCharsets.UTF_8)
            );

            String line;

            while ((line = reader.readLine()) != null) {
                String domain = normalizeDomain(line);

                if (domain != null) {
                    legacyDomains.add(domain);
                }
            }
        } catch (Exception ignored) {
            // Optional display metadata only.
        }
    }

    private String[] classifyDomain(String value) {
        String lower = value.toLowerCase(Locale.ROOT);
        String category = "Ad / Tracking";

        if (lower.contains("doubleclick")
                || lower.contains("googlesyndication")
                || lower.contains("adservice")
                || lower.contains("adsense")) {
            category = "Google / Display Ads";
        } else if (lower.contains("facebook")
                || lower.contains("fbcdn")
                || lower.contains("an.facebook")
                || lower.contains("meta")) {
            category = "Meta / Facebook Ads";
        } else if (lower.contains("pop")
                || lower.contains("push")
                || lower.contains("notification")
                || lower.contains("onclick")) {
            category = "Popup / Push Ads";
        } else if (lower.contains("adult")
                || lower.contains("porn")
                || lower.contains("xxx")
                || lower.contains("trafficjunky")) {
            category = "Adult Ad Network";
        } else if (lower.contains("analytics")
                || lower.contains("track")
                || lower.contains("pixel")
                || lower.contains("telemetry")) {
            category = "Tracking";
        }

        String source = legacyDomains.contains(lower) ? "Legacy EXE" : "Rex Core";
        return new String[]{category, source};
    }

    private String normalizeDomain(String value) {
        if (value == null) {
            return null;
        }

        String host = value.trim().toLowerCase(Locale.ROOT);

        if (host.isEmpty()) {
            return null;
        }

        if (host.startsWith("0.0.0.0 ")) {
            host = host.substring(8).trim();
        }

        if (host.startsWith("127.0.0.1 ")) {
            host = host.substring(10).trim();
        }

        String cleaned = host.replaceFirst("^https?://", "").replaceFirst("/.*$", "");

        if (cleaned.startsWith("www.") && cleaned.length() > 4) {
        }

        if (cleaned.contains(" ")
                || cleaned.contains("\\")
                || !DOMAIN_PATTERN.matcher(cleaned).matches()) {
            return null;
        }

        return cleaned;
    }

    private void refreshStatus() {
        new SwingWorker<StatusSnapshot, Void>() {
            @Override
            protected StatusSnapshot doInBackground() {
                return collectSnapshot();
            }

            @Override
            protected void done() {
                try {
                    StatusSnapshot snapshot = get();

                    whitelistModel.setRowCount(0);

                    for (String domain : snapshot.whitelist) {
                        whitelistModel.addRow(new Object[]{domain, "Whitelist"});
                    }

                    blockedModel.setRowCount(0);

                    for (HostEntry entry : snapshot.hostEntries) {
                        blockedModel.addRow(new Object[]{
                                entry.domain,
                                entry.category,
                                entry.source
                        });
                    }

                    popularModel.setRowCount(0);

                    for (CoverageRow row : snapshot.coverageRows) {
                        popularModel.addRow(new Object[]{
                                row.site,
                                row.target,
                                row.activeEndpoints + " / " + row.totalEndpoints,
                                row.activeEndpoints > 0
                                        ? (snapshot.protectionOn ? "Protected" : "Configured")
                                        : "Not configured"
                        });
                    }

                    sitesLabel.setText(snapshot.whitelist.size() + " sites");
                    rulesLabel.setText(snapshot.activeRules + " rules");
                    blockedEntriesLabel.setText(
                            snapshot.protectionOn
                                    ? snapshot.activeRules + " active"
                                    : "OFF"
                    );

                    activeRulesValue.setText(String.valueOf(snapshot.activeRules));
                    adNetworksValue.setText(String.valueOf(snapshot.adGroupCount));
                    popularTargetsValue.setText(String.valueOf(snapshot.popularTargets));
                    categoriesValue.setText(String.valueOf(snapshot.categories));
                    autoDiscoveredValue.setText(String.valueOf(snapshot.autoDiscovered));
                    browserRequestsValue.setText(String.valueOf(snapshot.browserRequests));
                    pageAdsValue.setText(String.valueOf(snapshot.pageAdsHidden));
                    sitesObservedValue.setText(String.valueOf(snapshot.sitesObserved));
                    browserShieldStatus.setText(snapshot.browserEvents > 0
                            ? "Browser Shield: " + snapshot.browserEvents + " events received"
                            : "Browser Shield: waiting for extension");
                    browserShieldStatus.setForeground(snapshot.browserEvents > 0
                            ? ACCENT_GREEN
                            : MUTED_COLOR);

                    protectionStatusLabel.setText(
                            snapshot.protectionOn
                                    ? "Protection verified: "
                                    + snapshot.activeRules
                                    + " active host rules • "
                                    + snapshot.adGroupCount
                                    + " ad-network groups"
                                    : "Protection OFF • click Block Ads to enable"
                    );

                    blockAdsButton.setText(snapshot.protectionOn ? "Ads Blocked" : "Block Ads");
                    blockAdsButton.setToolTipText(snapshot.protectionOn
                            ? "Ads are active. Use Unblock Ads to turn protection off."
                            : "Enable Rex Ad Protection");
                    blockAdsButton.setBackground(snapshot.protectionOn
                            ? ACCENT_GREEN
                            : ACCENT_BLUE);

                    String shownStatus = statusLabel.getText();

                    if ("Checking...".equals(shownStatus)
                            || shownStatus.startsWith("●")
                            || shownStatus.startsWith("○")) {
                        statusLabel.setText(snapshot.protectionOn ? "● ACTIVE" : "○ OFF");
                        statusLabel.setForeground(snapshot.protectionOn ? ACCENT_GREEN : MUTED_COLOR);
                    }

                    JRootPane rootPane = getRootPane();

                    if (rootPane != null) {
                        JLabel activeRuleCount = findLabelByName(rootPane, "activeRuleCount");

                        if (activeRuleCount != null) {
                            activeRuleCount.setText(snapshot.activeRules + " domains");
                        }
                    }
                } catch (Exception error) {
                    setStatus("Status check failed: " + rootMessage(error), ACCENT_RED);
                }
            }
        }.execute();
    }

    private JLabel findLabelByName(Component component, String name) {
        if (component instanceof JLabel && name.equals(component.getName())) {
            return (JLabel) component;
        }

        if (component instanceof Container) {
            Component[] children = ((Container) component).getComponents();

            for (Component child : children) {
                JLabel found = findLabelByName(child, name);

                if (found != null) {
                    return found;
                }
            }
        }

        return null;
    }

    private StatusSnapshot collectSnapshot() {
        try {
            List<String> whitelist = new ArrayList<String>();

            try (Connection connection = openDatabase();
                 Statement statement = connection.createStatement();
                 ResultSet rows = statement.executeQuery(
                         "SELECT DOMAIN FROM ADBLOCK_WHITELIST ORDER BY DOMAIN")) {
                while (rows.next()) {
                    whitelist.add(rows.getString(1));
                }
            }

            HostsState state = readHostsState();
            List<HostEntry> entries = new ArrayList<HostEntry>();

            if (state.present) {
                String content = Files.readString(hostsPath(), StandardCharsets.UTF_8);
                int start = content.indexOf(HOSTS_START_MARKER);
                int end = content.indexOf(HOSTS_END_MARKER, start < 0 ? 0 : start);

                if (start >= 0 && end > start) {
                    for (String line : content.substring(start, end).split("\\R")) {
                        String trimmed = line.trim();

                        if (trimmed.matches("(?i)0\\.0\\.0\\.0\\s+[^#\\s]+")) {
                            String domain = trimmed.replaceFirst("(?i)^0\\.0\\.0\\.0\\s+", "").trim();
                            String[] classified = classifyDomain(domain);
                            entries.add(new HostEntry(domain, classified[0], classified[1]));
                        }
                    }
                }
            }

            int autoDiscovered = 0;

            Set<String> blockedRootDomains =
                    new HashSet<String>();
            Set<String> blockedCategories =
                    new HashSet<String>();

            for (HostEntry entry : entries) {
                blockedRootDomains.add(
                        registrableDomain(entry.domain)
                );
                blockedCategories.add(entry.category);
            }

            List<String> observedRoots =
                    new ArrayList<String>();

            try (Connection connection = openDatabase();
                 Statement statement = connection.createStatement();
                 ResultSet rows = statement.executeQuery(
                         "SELECT DISTINCT SITE FROM ADBLOCK_BROWSER_EVENTS "
                                 + "WHERE SITE IS NOT NULL AND SITE<>''"
                 )) {
                while (rows.next()) {
                    String site = rows.getString(1);
                    observedRoots.add(site);
                    blockedRootDomains.add(
                            registrableDomain(site)
                    );
                }
            }

            try (Connection connection = openDatabase();
                 Statement statement = connection.createStatement();
                 ResultSet rows = statement.executeQuery(
                         "SELECT DISTINCT CATEGORY FROM ADBLOCK_BROWSER_EVENTS "
                                 + "WHERE CATEGORY IS NOT NULL"
                 )) {
                while (rows.next()) {
                    blockedCategories.add(rows.getString(1));
                }
            }

            List<CoverageRow> rows = new ArrayList<CoverageRow>();
            int activeGroups = 0;
            Set<String> activeBlockedDomains = new HashSet<String>();

            for (HostEntry entry : entries) {
                activeBlockedDomains.add(entry.domain);
            }

            for (EndpointGroup group : AD_GROUPS) {
                int total = group.domains.size();
                int active = 0;

                for (String fragment : group.domains) {
                    for (String blockedDomain : activeBlockedDomains) {
                        if (blockedDomain.equals(fragment) || blockedDomain.endsWith("." + fragment)) {
                            active++;
                            break;
                        }
                    }
                }

                String groupName = group.name.toLowerCase(Locale.ROOT);
                for (String observed : observedRoots) {
                    String observedRoot = observed.toLowerCase(Locale.ROOT);
                    if ((groupName.contains("youtube")
                            && (observedRoot.contains("youtube")
                            || observedRoot.contains("googlevideo")
                            || observedRoot.contains("google")))
                            || (groupName.contains("facebook")
                            && (observedRoot.contains("facebook")
                            || observedRoot.contains("instagram")
                            || observedRoot.contains("fbcdn")))) {
                        if (active == 0) {
                            active = 1;
                        }
                        break;
                    }
                }

                rows.add(new CoverageRow(
                        group.name,
                        group.description,
                        active,
                        total
                ));

                if (active > 0) {
                    activeGroups++;
                }
            }

            try (Connection connection = openDatabase();
                 Statement statement = connection.createStatement();
                 ResultSet discovered = statement.executeQuery(
                         "SELECT DOMAIN,CATEGORY FROM ADBLOCK_DISCOVERED_NETWORKS WHERE ACTIVE=TRUE")) {
                while (discovered.next()) {
                    autoDiscovered++;
                    String domain = discovered.getString(1);
                    if (domain != null && !domain.isBlank()) {
                        blockedRootDomains.add(registrableDomain(domain));
                    }
                    String category = discovered.getString(2);
                    if (category != null) {
                        blockedCategories.add(category);
                    }
                }
            } catch (Exception ignored) {
            }

            int categories = blockedCategories.size();
            int browserRequests = 0;
            int pageAdsHidden = 0;
            int observedSites = 0;
            int browserEvents = 0;
            try (Connection connection = openDatabase();
                 Statement statement = connection.createStatement()) {
                try (ResultSet counts = statement.executeQuery("SELECT COUNT(*) FROM ADBLOCK_BROWSER_EVENTS")) {
                    if (counts.next()) {
                        browserEvents = counts.getInt(1);
                    }
                }
                try (ResultSet counts = statement.executeQuery(
                        "SELECT COUNT(*) FROM ADBLOCK_BROWSER_EVENTS WHERE ACTION='BLOCKED'")) {
                    if (counts.next()) {
                        browserRequests = counts.getInt(1);
                    }
                }
                try (ResultSet counts = statement.executeQuery(
                        "SELECT COUNT(*) FROM ADBLOCK_BROWSER_EVENTS WHERE ACTION IN ('HIDDEN','SKIPPED')")) {
                    if (counts.next()) {
                        pageAdsHidden = counts.getInt(1);
                    }
                }
                try (ResultSet counts = statement.executeQuery(
                        "SELECT COUNT(DISTINCT SITE) FROM ADBLOCK_BROWSER_EVENTS WHERE SITE IS NOT NULL AND SITE<>''")) {
                    if (counts.next()) {
                        observedSites = counts.getInt(1);
                    }
                }
            } catch (Exception ignored) {
                // Browser extension data is optional.
            }

            return new StatusSnapshot(
                    whitelist,
                    state.ruleCount,
                    state.present,
                    entries,
                    rows,
                    blockedRootDomains.size(),
                    activeGroups,
                    categories,
                    autoDiscovered,
                    browserRequests,
                    pageAdsHidden,
                    observedSites,
                    browserEvents
            );
        } catch (Exception ignored) {
            return new StatusSnapshot(
                    new ArrayList<String>(),
                    0,
                    false,
                    new ArrayList<HostEntry>(),
                    new ArrayList<CoverageRow>(),
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0
            );
        }
    }

    private String registrableDomain(String domain) {
        String[] parts = domain.split("\\.");
        if (parts.length < 2) {
            return domain;
        }
        return parts[parts.length - 2] + "." + parts[parts.length - 1];
    }

    private boolean isAdDomain(String domain) {
        if (domain == null || domain.isBlank() || domain.length() > 253) {
            return false;
        }
        String value = domain.toLowerCase(Locale.ROOT);
        if (value.equals("localhost") || value.endsWith(".local") || value.equals("127.0.0.1")) {
            return false;
        }
        String[] markers = {
                "doubleclick", "googlesyndication", "googleadservices", "adservice", "adsystem",
                "adserver", "adnxs", "appnexus", "criteo", "taboola", "outbrain", "pubmatic",
                "rubiconproject", "openx", "adsrvr", "amazon-adsystem", "scorecardresearch",
                "quantserve", "mathtag", "33across", "sharethrough", "popads", "popcash",
                "propellerads", "adsterra", "trafficjunky", "zedo", "moatads", "demdex",
                "analytics", "tracking", "tracker", "pixel", "telemetry", "push-notification", "pushads"
        };
        for (String marker : markers) {
            if (value.contains(marker)) {
                return true;
            }
        }
        return false;
    }

    private void recordDiscoveredNetwork(String domain, String category) {
        if (!isAdDomain(domain)) {
            return;
        }
        try (Connection connection = openDatabase();
             PreparedStatement update = connection.prepareStatement(
                     "UPDATE ADBLOCK_DISCOVERED_NETWORKS SET LAST_SEEN=CURRENT_TIMESTAMP,HIT_COUNT=HIT_COUNT+1,CATEGORY=?,ACTIVE=TRUE WHERE DOMAIN=?")) {
            update.setString(1, category == null ? "Auto-discovered Ad/Tracking" : category);
            update.setString(2, domain);
            int updated = update.executeUpdate();
            if (updated == 0) {
                try (PreparedStatement insert = connection.prepareStatement(
                        "INSERT INTO ADBLOCK_DISCOVERED_NETWORKS(DOMAIN,CATEGORY,FIRST_SEEN,LAST_SEEN,HIT_COUNT,ACTIVE) VALUES(?,?,CURRENT_TIMESTAMP,CURRENT_TIMESTAMP,1,TRUE)")) {
                    insert.setString(1, domain);
                    insert.setString(2, category == null ? "Auto-discovered Ad/Tracking" : category);
                    insert.executeUpdate();
                }
            }
        } catch (Exception ignored) {
            // Auto-discovery is best-effort.
        }
    }

    private void initDatabase() {
        try {
            Files.createDirectories(dataDirectory());
            Class.forName("org.h2.Driver");

            try (Connection connection = openDatabase();
                 Statement statement = connection.createStatement()) {
                statement.execute(
                        "CREATE TABLE IF NOT EXISTS ADBLOCK_WHITELIST ("
                                + "DOMAIN VARCHAR(253) PRIMARY KEY, "
                                + "CREATED_AT TIMESTAMP)"
                );
                statement.execute(
                        "CREATE TABLE IF NOT EXISTS ADBLOCK_META ("
                                + "META_KEY VARCHAR(100) PRIMARY KEY, "
                                + "META_VALUE VARCHAR(1000))"
                );
                statement.execute(
                        "CREATE TABLE IF NOT EXISTS ADBLOCK_BROWSER_EVENTS ("
                                + "ID BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY, "
                                + "EVENT_TIME TIMESTAMP DEFAULT CURRENT_TIMESTAMP, "
                                + "SOURCE VARCHAR(40), "
                                + "SITE VARCHAR(253), "
                                + "CATEGORY VARCHAR(100), "
                                + "ACTION VARCHAR(40), "
                                + "URL VARCHAR(2000))"
                );
                statement.execute(
                        "CREATE TABLE IF NOT EXISTS ADBLOCK_DISCOVERED_NETWORKS ("
                                + "DOMAIN VARCHAR(253) PRIMARY KEY, "
                                + "CATEGORY VARCHAR(100), "
                                + "FIRST_SEEN TIMESTAMP DEFAULT CURRENT_TIMESTAMP, "
                                + "LAST_SEEN TIMESTAMP DEFAULT CURRENT_TIMESTAMP, "
                                + "HIT_COUNT INT DEFAULT 1, "
                                + "ACTIVE BOOLEAN DEFAULT TRUE)"
                );
            }
        } catch (Exception ignored) {
            // The panel remains usable even if persistence cannot be initialized.
        }
    }

    private Connection openDatabase() throws SQLException {
        return DatabaseMigrator.openConnection();
    }

    private void saveMetaValue(String key, String value) {
        try (Connection connection = openDatabase();
             PreparedStatement statement = connection.prepareStatement(
                     "MERGE INTO ADBLOCK_META KEY(META_KEY) VALUES(?,?)")) {
            statement.setString(1, key);
            statement.setString(2, value);
            statement.executeUpdate();
        } catch (Exception ignored) {
            // Metadata is used only as a local state hint.
        }
    }

    private static boolean isWindows() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        return os.contains("win");
    }

    private static String rootMessage(Throwable error) {
        Throwable current = error;

        while (current.getCause() != null) {
            current = current.getCause();
        }

        return current.getMessage() == null ? current.toString() : current.getMessage();
    }

    private void setStatus(String text, Color color) {
        statusLabel.setText(text);
        statusLabel.setForeground(color);
    }

    private JPanel newCardPanel() {
        JPanel card = new JPanel(new BorderLayout());
        card.setOpaque(true);
        card.setBackground(PANEL_BACKGROUND);
        card.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(BORDER_COLOR), BorderFactory.createEmptyBorder(1, 1, 1, 1)));
        return card;
    }

    private JLabel createLabel(String text, int size, int style, Color color) {
        JLabel label = new JLabel(text);
        label.setFont(new Font(FontManager.getDefaultFamily(), style, size));
        label.setForeground(color);
        return label;
    }

    private JButton createButton(String text, Color color) {
        JButton button = new JButton(text);
        button.setForeground(Color.WHITE);
        button.setBackground(color);
        button.setFocusPainted(false);
        button.setOpaque(true);
        button.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(new Color(120, 210, 255, 75)), BorderFactory.createEmptyBorder(7, 12, 7, 12)));
        button.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 12));
        return button;
    }

    private static final class HostEntry {
        final String domain;
        final String category;
        final String source;

        HostEntry(String domain, String category, String source) {
            this.domain = domain;
            this.category = category;
            this.source = source;
        }
    }

    private static final class EndpointGroup {
        final String name;
        final String description;
        final List<String> domains;

        EndpointGroup(String name, String description, List<String> domains) {
            this.name = name;
            this.description = description;
            this.domains = domains;
        }
    }

    private static final class CoverageRow {
        final String site;
        final String target;
        final int activeEndpoints;
        final int totalEndpoints;

        CoverageRow(String site, String target, int activeEndpoints, int totalEndpoints) {
            this.site = site;
            this.target = target;
            this.activeEndpoints = activeEndpoints;
            this.totalEndpoints = totalEndpoints;
        }
    }

    private static final class StatusSnapshot {
        final List<String> whitelist;
        final int activeRules;
        final boolean protectionOn;
        final List<HostEntry> hostEntries;
        final List<CoverageRow> coverageRows;
        final int adGroupCount;
        final int popularTargets;
        final int categories;
        final int autoDiscovered;
        final int browserRequests;
        final int pageAdsHidden;
        final int sitesObserved;
        final int browserEvents;

        StatusSnapshot(
                List<String> whitelist,
                int activeRules,
                boolean protectionOn,
                List<HostEntry> hostEntries,
                List<CoverageRow> coverageRows,
                int adGroupCount,
                int popularTargets,
                int categories,
                int autoDiscovered,
                int browserRequests,
                int pageAdsHidden,
                int sitesObserved,
                int browserEvents
        ) {
            this.whitelist = whitelist;
            this.activeRules = activeRules;
            this.protectionOn = protectionOn;
            this.hostEntries = hostEntries;
            this.coverageRows = coverageRows;
            this.adGroupCount = adGroupCount;
            this.popularTargets = popularTargets;
            this.categories = categories;
            this.autoDiscovered = autoDiscovered;
            this.browserRequests = browserRequests;
            this.pageAdsHidden = pageAdsHidden;
            this.sitesObserved = sitesObserved;
            this.browserEvents = browserEvents;
        }
    }

    private static final class HostsState {
        final boolean present;
        final int ruleCount;

        HostsState(boolean present, int ruleCount) {
            this.present = present;
            this.ruleCount = ruleCount;
        }
    }

    private static final class ActionResult {
        final boolean success;
        final String message;

        ActionResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }
    }
}
