/*
 * Presents a five-tab Swing workspace that drives Microsoft Defender on Windows: it launches
 * MpCmdRun.exe scans, reads protection state, firewall state and detection history through
 * PowerShell, and lists files in the scan scope while a scan runs. Each slow step runs in a
 * SwingWorker whose background half starts a child process with output sent to a temporary file,
 * and whose done() applies the parsed result on the event thread. Detection rows flow from
 * queryDetectionHistory into detections, then through applyDetectionFilters into
 * filteredDetections, then through renderDetectionPage into pageDetections, whose indexes match
 * table rows. Only the Virus Scan page exists at construction, and ensureSectionBuilt swaps each
 * other page in on its first visit.
 */
package com.solbeza;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

/**
 * REX threat-scanner workspace backed by Microsoft Defender's native
 * interfaces.
 *
 * <p>Scan and detection information is supplied by local Windows Defender
 * components such as {@code MpCmdRun.exe} and {@code Get-MpThreatDetection}.</p>
 */
public final class ThreatScannerPanel extends JPanel {
    /** Tracks the current theme so custom shapes can pick matching colors. */
    private boolean lightMode = Main.isLightMode();

    /**
     * Shared by contentPanel and showSection. The card names are "Scan" for the Virus Scan page
     * plus the four other tab titles used as-is, so a card added under any other name is
     * unreachable from the tabs.
     */
    private final CardLayout cardLayout = new CardLayout();
    /**
     * The scrollable subclass tracks the viewport width, so pages wrap their grids and flow rows
     * instead of growing sideways, and only vertical scrolling is needed.
     */
    private final JPanel contentPanel = new ScrollableContentPanel(cardLayout);
    /**
     * Keyed by tab title in insertion order. showSection treats a title as valid only if it is a
     * key here, and addTab selects whichever button is inserted first.
     */
    private final Map<String, ScanTabButton> tabButtons = new LinkedHashMap<>();

    /**
     * The last successfully loaded Defender records, in query order. They are replaced only when
     * detectionQuerySucceeded is true, so a failed refresh keeps the previous list visible.
     */
    private final List<DetectionRecord> detections = new ArrayList<>();
    /**
     * The records that pass the search text and both combo filters. applyDetectionFilters rebuilds
     * this list on every filter change and after every history load.
     */
    private final List<DetectionRecord> filteredDetections = new ArrayList<>();
    /**
     * The slice of filteredDetections shown on the current page. Entry i is the record in table
     * row i, which selectedDetection relies on to map a selection back to its record.
     */
    private final List<DetectionRecord> pageDetections = new ArrayList<>();
    /**
     * Rows per page. With 13 matching records the page count is (13 + 5) / 6 = 3, and the last
     * page holds one row.
     */
    private static final int PAGE_SIZE = 6;
    /**
     * Zero-based page number. applyDetectionFilters clamps it after the matching set changes, and
     * a history load resets it to 0.
     */
    private int pageIndex = 0;
    /**
     * Timestamped activity lines, capped at 500 by logActivity. The exported report and the Scan
     * Reports text are built from this list.
     */
    private final DefaultListModel<String> sessionLog = new DefaultListModel<>();
    // Background SwingWorker threads update diagnostic text while the UI thread
    // renders it, so this state must be visible across threads immediately.
    private volatile String detectionStatusMessage = "Defender detection history has not been queried.";
    /**
     * Decides whether a finished history query replaces detections and which empty-table message
     * renderDetectionPage picks. It is written by the query worker and read on the event thread,
     * hence volatile.
     */
    private volatile boolean detectionQuerySucceeded = false;

    /**
     * Shared by scans, stop requests and history refreshes. Whichever of them finishes last leaves
     * its message here.
     */
    private final JLabel statusLabel = createLabel("Ready — Microsoft Defender is the scan engine.", "muted", 12, Font.PLAIN);
    /**
     * A custom-painted bar that stays hidden until runDefenderScan shows it in indeterminate mode.
     */
    private final JProgressBar progressBar = new ScanProgressBar();
    /**
     * Shows the real-time ON/OFF line in the scan header. applyDefenderStatus copies its text into
     * the rtHeroStatus label on the Real-Time Protection page.
     */
    private final JLabel defenderStatusLabel = createLabel("Checking Microsoft Defender…", "muted", 12, Font.BOLD);
    /**
     * These value labels are created with a 15 pt font, but buildStatusCard replaces that font
     * with 13 pt bold once they are placed in a card.
     */
    private final JLabel realTimeValueLabel = createLabel("Checking…", "muted", 15, Font.BOLD);
    private final JLabel lastScanLabel = createLabel("Checking…", "muted", 15, Font.BOLD);
    private final JLabel recordCountLabel = createLabel("—", "muted", 15, Font.BOLD);
    private final JLabel signatureAgeLabel = createLabel("Checking…", "muted", 15, Font.BOLD);
    /**
     * Holds the antivirus, service and running-mode summary. Its text is mirrored to the
     * rtHeroDetail label.
     */
    private final JLabel antivirusDetailLabel = createLabel("Waiting for Windows Defender status…", "muted", 11, Font.PLAIN);
    /**
     * Exists from construction, so a firewall query that finishes before its page is built still
     * has a label to write into.
     */
    private final JLabel firewallStatusLabel = createLabel("Firewall status has not been queried.", "muted", 12, Font.PLAIN);
    /**
     * Filled by firewallProfileText, using the profile names Domain, Private and Public exactly as
     * Get-NetFirewallProfile prints them.
     */
    private final JLabel domainProfileLabel = createLabel("Unknown", "muted", 15, Font.BOLD);
    private final JLabel privateProfileLabel = createLabel("Unknown", "muted", 15, Font.BOLD);
    private final JLabel publicProfileLabel = createLabel("Unknown", "muted", 15, Font.BOLD);
    /**
     * Rewritten after each history load with the record count, or with a notice that the refresh
     * failed.
     */
    private final JLabel detectionSummaryLabel = createLabel("Detected threats · 0 records", "text", 16, Font.BOLD);
    /**
     * Shows the selected record's name, cut to 70 characters, and its status, or this prompt when
     * nothing is selected.
     */
    private final JLabel selectionLabel = createLabel("Select a Defender detection to see its details.", "muted", 11, Font.PLAIN);

    /**
     * Every insert, remove or attribute change to this field's document reruns
     * applyDetectionFilters, so filtering follows each keystroke.
     */
    private final JTextField searchField = createSearchField("Search threat, file path or ID…");
    /**
     * Apart from "All statuses", each entry is compared with equals against
     * DetectionRecord.status. It must therefore match the status strings the PowerShell script
     * writes, character for character, including the dash and the parentheses.
     */
    private final JComboBox<String> statusFilter = createComboBox("All statuses", "Active — action needed", "Handled by Defender", "Action not confirmed", "Recorded history", "Detected (Defender event)", "Action taken (Defender event)");
    /**
     * Severity names are matched exactly, so a severity Defender reports outside this list, such
     * as a bare number, can only show under "All severities".
     */
    private final JComboBox<String> severityFilter = createComboBox("All severities", "Severe", "High", "Moderate", "Low", "Unknown");
    /**
     * A read-only model. Columns 2, 3 and 4 receive the severity, status and truncating renderers
     * by index, so reordering these names means updating buildDetectionPanel as well.
     */
    private final DefaultTableModel detectionTableModel = new DefaultTableModel(new Object[]{"Detected", "Threat / ID", "Severity", "Defender status", "Affected item"}, 0) {
        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };
/**
 * Draws emptyMessage over the table when it has no rows. The message is read at paint time, so
 * renderDetectionPage only has to set the field and repaint.
 */
private final JTable detectionTable = new JTable(detectionTableModel) {

    @Override
    protected void paintComponent(Graphics graphics) {
        // The table is painted first, so the message lands on top of the empty viewport
        // background.
        super.paintComponent(graphics);

        // A blank message suppresses the text. renderDetectionPage clears the message whenever the
        // filtered list has rows.
        if (getRowCount() == 0
                && emptyMessage != null
                && !emptyMessage.isBlank()) {
            // Draws on a copy of the Graphics, so the font, colour and hints set here do not leak
            // into later painting of the table.
            Graphics2D g2 = (Graphics2D) graphics.create();
            g2.setRenderingHint(
                    RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON
            );
            g2.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 12));
            // Uses the theme's muted colour at paint time, so a theme switch changes the message
            // colour on the next repaint.
            g2.setColor(mutedTextColor());

            FontMetrics fm = g2.getFontMetrics();
            // Centres the text horizontally. With a 600 px table and a 200 px message, x = 200;
            // when the message is wider than the table, x stays at 8, so the text starts at the
            // left edge instead of a negative offset.
            int x = Math.max(
                    8,
                    (getWidth() - fm.stringWidth(emptyMessage)) / 2
            );
            // Puts the baseline near the middle, but at least ascent + 12 from the top, so a very
            // short table still shows the whole line.
            int y = Math.max(
                    fm.getAscent() + 12,
                    getHeight() / 2 + fm.getAscent() / 2
            );
            g2.drawString(emptyMessage, x, y);
            g2.dispose();
        }
    }
};
    /**
     * Rewritten by renderDetectionPage as "Page n / m · k matching".
     */
    private final JLabel pageLabel = createLabel("Page 1", "muted", 10, Font.BOLD);
/**
 * Read by the table's paint code and written by renderDetectionPage. Although declared after the
 * table, it is read only when painting, so the order of field initialisation does not matter.
 */
private volatile String emptyMessage =
        "Loading Windows Defender Protection History…";
    /**
     * Enabled only while an earlier or later page exists. renderDetectionPage recomputes both on
     * every render.
     */
    private final ActionButton previousButton = createActionButton("Previous", "secondary", "chevron-left");
    private final ActionButton nextButton = createActionButton("Next", "secondary", "chevron-right");
    /**
     * Filled by updateReportText with the query status and every loaded record. It sits on the
     * Scan Reports page.
     */
    private final JTextArea summaryArea = new JTextArea();
    /**
     * Receives each activity line as it is logged, and is rebuilt from sessionLog whenever
     * updateReportText runs.
     */
    private final JTextArea activityArea = new JTextArea();
    /**
     * Holds one row per discovered file up to MAX_LISTED_FILES. The rows are added only on the
     * event thread through the worker's process method.
     */
    private final DefaultTableModel inventoryTableModel = new DefaultTableModel(new Object[]{"File Name", "Extension", "Size", "Directory", "Inventory Status"}, 0) {
        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };
    /**
     * Sorting is allowed here because no action maps inventory rows back to data, unlike the
     * detection table.
     */
    private final JTable inventoryTable = new JTable(inventoryTableModel);
    /**
     * Updated every 250 files during the walk, on each published batch, and once more when the
     * walk ends.
     */
    private final JLabel inventoryStatusLabel = createLabel("No file inventory collected yet.", "muted", 11, Font.PLAIN);
    /**
     * The walk started by the latest scan. startFileInventory cancels any unfinished earlier walk
     * before replacing it.
     */
    private volatile SwingWorker<Void, Object[]> inventoryWorker;
    /**
     * Counts every regular file visited, including those beyond the display cap. It is written by
     * the walker thread and read by label updates.
     */
    private volatile long discoveredFileCount = 0L;
    /**
     * Counts rows published to the table, and so never exceeds MAX_LISTED_FILES.
     */
    private volatile int listedFileCount = 0;
    /**
     * Display cap. After 5,000 rows, files are still counted but no longer published, which keeps
     * the table model bounded during a full-drive walk.
     */
    private static final int MAX_LISTED_FILES = 5_000;

    /**
     * The variant strings primary, secondary, danger and success pick the button's paint colours
     * and its icon ring colour. Unknown variants paint like secondary.
     */
    private final ActionButton quickScanButton = createActionButton("Quick Scan", "primary", "scan");
    private final ActionButton fullScanButton = createActionButton("Full Scan", "secondary", "computer");
    private final ActionButton customScanButton = createActionButton("Custom Scan", "secondary", "folder");
    /**
     * Enabled only while a scan runs; runDefenderScan turns it on and the scan worker's done()
     * turns it off.
     */
    private final ActionButton stopScanButton = createActionButton("Stop Scan", "danger", "stop");
    private final ActionButton refreshButton = createActionButton("Refresh", "secondary", "refresh");
    private final ActionButton refreshStatusButton = createActionButton("Refresh Status", "secondary", "refresh");
    private final ActionButton viewDetailsButton = createActionButton("View Details", "secondary", "details");
    /**
     * Enabled by updateSelectionState only when the selected record's resource text names an
     * existing regular file. Repair and Delete follow the same rule.
     */
    private final ActionButton quarantineButton = createActionButton("Quarantine File", "danger", "quarantine");
    private final ActionButton repairButton = createActionButton("Repair Scan", "success", "repair");
    private final ActionButton deleteButton = createActionButton("Delete File", "danger", "delete");
    private final ActionButton openReportButton = createActionButton("Open Scan Report", "secondary", "report");
    /**
     * Opens the native Protection History page instead of reading local data.
     */
    private final ActionButton windowsHistoryButton = createActionButton("Windows History", "secondary", "history");
    private final ActionButton exportReportButton = createActionButton("Export Report…", "primary", "report");

    /**
     * The live MpCmdRun process of the current scan. It is set by the scan worker and cleared in
     * its finally block.
     */
    private volatile Process scanProcess;
    /**
     * Set and cleared on the event thread, so a second scan click while one runs is ignored by
     * runDefenderScan.
     */
    private volatile boolean scanRunning;
    /**
     * Set by requestScanStop and polled by the scan worker every 500 ms. It is reset at the start
     * of each scan.
     */
    private volatile boolean stopRequested;
    /**
     * Starts as an unavailable status with an empty value map, so report code can call value()
     * before the first query returns.
     */
    private volatile DefenderStatus defenderStatus = DefenderStatus.unavailable("Status not checked");
    /**
     * Replaced by a fresh map after each firewall query. An empty map makes every profile label
     * read Unknown.
     */
    private volatile Map<String, String> firewallProfiles = new LinkedHashMap<>();

    /**
     * Stays null only until the constructor builds it. The other four page fields stay null until
     * ensureSectionBuilt builds their page.
     */
    private JPanel scanPanel;
    private JPanel realTimePanel;
    private JPanel firewallPanel;
    private JPanel integrationPanel;
    private JPanel reportsPanel;
    /**
     * Assigned in the constructor before applyTheme first runs. It wraps contentPanel for every
     * tab.
     */
    private JScrollPane contentScroll;

    /** Builds the complete scanner workspace. */
    public ThreatScannerPanel() {
        // Non-opaque, so whatever the host paints behind this panel shows through around the
        // header.
        setOpaque(false);
        setLayout(new BorderLayout(0, 6));
        setBorder(new EmptyBorder(8, 12, 10, 12));
        // A zero minimum width lets a host layout shrink the panel freely, while the 360 px height
        // keeps the header and some content visible.
        setMinimumSize(new Dimension(0, 360));

        // The header stacks the title row and the tab row vertically above the scrolling pages.
        JPanel header = createColumnPanel();
        JPanel titleRow = new JPanel(new BorderLayout(10, 2));
        titleRow.setOpaque(false);
        JPanel titleBox = createColumnPanel();
        titleBox.add(createLabel("Rex Virus Scanner", "text", 25, Font.BOLD));
        titleBox.add(createLabel("ADVANCED THREAT DETECTION  ·  POWERED BY MICROSOFT DEFENDER", "accent", 12, Font.BOLD));
        titleRow.add(titleBox, BorderLayout.CENTER);
        // A second Refresh Status button, so status can be refreshed from any tab without
        // switching to Real-Time Protection.
        ActionButton topRefreshButton = createActionButton("Refresh Status", "secondary", "refresh");
        topRefreshButton.addActionListener(event -> refreshDefenderStatus());
        titleRow.add(topRefreshButton, BorderLayout.EAST);
        header.add(titleRow);
        header.add(Box.createVerticalStrut(6));

        // A wrapping flow row, so on a narrow window the tabs break onto extra lines instead of
        // being clipped.
        JPanel tabRow = new FlowPanel(FlowLayout.LEFT, 7, 5);
        tabRow.setOpaque(false);
        tabRow.setMinimumSize(new Dimension(0, 1));
        // The call order sets the tab order, and the first call leaves Virus Scan selected.
        addTab(tabRow, "Virus Scan", "scan");
        addTab(tabRow, "Real-Time Protection", "realtime");
        addTab(tabRow, "Firewall & Network", "firewall");
        addTab(tabRow, "Security Integration", "integration");
        addTab(tabRow, "Scan Reports", "report");
        header.add(tabRow);
        header.add(Box.createVerticalStrut(8));
        add(header, BorderLayout.NORTH);

        // The content panel is opaque with the theme background, so the gaps between cards do not
        // show the host behind them.
        contentPanel.setOpaque(true);
        contentPanel.setBackground(backgroundColor());
        // The scan workspace is initially visible, so build only this page
        // now. The other CardLayout pages are placeholders until their tab is
        // first opened.
        scanPanel = buildScanPanel();
        // Registered as "Scan", not by its tab title. showSection translates "Virus Scan" to this
        // name.
        contentPanel.add(scanPanel, "Scan");
        // The placeholders occupy indexes 1 to 4 in this order. ensureSectionBuilt replaces each
        // one at the same index, so changing this order breaks that mapping.
        contentPanel.add(buildLoadingPanel(), "Real-Time Protection");
        contentPanel.add(buildLoadingPanel(), "Firewall & Network");
        contentPanel.add(buildLoadingPanel(), "Security Integration");
        contentPanel.add(buildLoadingPanel(), "Scan Reports");
        // One scroll pane serves every page. showSection resets its position to the top when a tab
        // opens.
        contentScroll = new JScrollPane(contentPanel);
        contentScroll.setBorder(null);
        contentScroll.setOpaque(true);
        contentScroll.setBackground(backgroundColor());
        contentScroll.getViewport().setOpaque(true);
        contentScroll.getViewport().setBackground(backgroundColor());
        // Horizontal scrolling is off because the content panel tracks the viewport width, so wide
        // content wraps instead.
        contentScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        contentScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        contentScroll.getVerticalScrollBar().setUnitIncrement(18);
        // Styles the bars for the current theme. applyTheme restyles them later, recursively.
        UiSupport.styleScrollBars(contentScroll, lightMode);
        add(contentScroll, BorderLayout.CENTER);

        // Type 1 is Defender's quick scan, which takes no target path.
        quickScanButton.addActionListener(event -> runDefenderScan(1, null, "Quick scan"));
        // A full scan runs only after the user confirms the warning dialog; any other answer does
        // nothing.
        fullScanButton.addActionListener(event -> {
            if (DialogStyler.showTypedDialog(this, "A full scan can take a long time. Start Microsoft Defender Full Scan?", "Confirm Full Scan", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) {
                runDefenderScan(2, null, "Full scan");
            }
        });
        // Opens a chooser, and scans only when a file or folder is approved.
        customScanButton.addActionListener(event -> chooseCustomScanTarget());
        stopScanButton.addActionListener(event -> requestScanStop());
        // This refresh button is the one disabled by refreshDetectionHistory while its query runs.
        refreshButton.addActionListener(event -> refreshDetectionHistory());
        refreshStatusButton.addActionListener(event -> refreshDefenderStatus());
        viewDetailsButton.addActionListener(event -> showDetectionDetails());
        quarantineButton.addActionListener(event -> quarantineSelected());
        repairButton.addActionListener(event -> repairSelected());
        deleteButton.addActionListener(event -> deleteSelected());
        // Switches to the Scan Reports tab instead of opening a file.
        openReportButton.addActionListener(event -> showSection("Scan Reports"));
        // Hands a windowsdefender URI to the system through openSecurityTarget.
        windowsHistoryButton.addActionListener(event -> openWindowsUri("windowsdefender://history"));
        exportReportButton.addActionListener(event -> exportReport());
        // Pages back within filteredDetections without querying again.
        previousButton.addActionListener(event -> {
            if (pageIndex > 0) {
                pageIndex--;
                renderDetectionPage();
            }
        });
        // Advances only when a later page exists, using the same ceiling division as
        // renderDetectionPage.
        nextButton.addActionListener(event -> {
            // Ceiling of size / PAGE_SIZE, with a floor of 1. For example, 12 records give 2
            // pages, 13 give 3, and an empty list still counts as one page.
            int pageCount = Math.max(1, (filteredDetections.size() + PAGE_SIZE - 1) / PAGE_SIZE);
            if (pageIndex + 1 < pageCount) {
                pageIndex++;
                renderDetectionPage();
            }
        });
        // Skips the events fired while the selection is still changing, so the button state and
        // the file-path checks run once per final selection.
        detectionTable.getSelectionModel().addListSelectionListener(event -> {
            if (!event.getValueIsAdjusting()) {
                updateSelectionState();
            }
        });
        // All three document events reapply the filters, so typing, deleting and pasting each
        // refilter at once.
        searchField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent event) {
                applyDetectionFilters();
            }

            @Override
            public void removeUpdate(DocumentEvent event) {
                applyDetectionFilters();
            }

            @Override
            public void changedUpdate(DocumentEvent event) {
                applyDetectionFilters();
            }
        });
        // The combo boxes refilter on every selection change. The filter also clamps the page
        // index to the new match count.
        statusFilter.addActionListener(event -> applyDetectionFilters());
        severityFilter.addActionListener(event -> applyDetectionFilters());

        // Actions that need a running scan or a selected record start disabled.
        // updateSelectionState and runDefenderScan enable them later.
        stopScanButton.setEnabled(false);
        quarantineButton.setEnabled(false);
        repairButton.setEnabled(false);
        deleteButton.setEnabled(false);
        viewDetailsButton.setEnabled(false);
        // Runs after every initial component exists, so the recursive theme walk reaches the whole
        // scan page.
        applyTheme(lightMode);
        // This first log line lands in sessionLog before any query result.
        logActivity("Rex Protection Threat Scanner opened. Microsoft Defender is the source for scan and detection data.");
        // Starts two independent background queries; their done() callbacks may finish in either
        // order.
        refreshDefenderStatus();
        refreshDetectionHistory();
    }

    /** Re-themes the panel according to the shared Light/Dark mode. */
    public void applyTheme(boolean lightMode) {
        // Stored first, because every colour helper reads this field at call time.
        this.lightMode = lightMode;
        // The explicit background calls cover the scroll viewport, which the recursive walk below
        // does not re-colour.
        contentPanel.setBackground(backgroundColor());
        contentScroll.setBackground(backgroundColor());
        contentScroll.getViewport().setBackground(backgroundColor());
        Color textColor = textColor();
        Color mutedColor = mutedTextColor();
        Color accentColor = accentColor();
        // Re-colours components by their role client property. Pages built later take the current
        // colours from the helpers when they are constructed.
        applyThemeRecursive(this);
        // Tab buttons compute their colours while painting, so a repaint is enough for them.
        for (ScanTabButton tabButton : tabButtons.values()) {
            tabButton.repaint();
        }
        // The table has no role property, so the walk skips it and its colours are set here
        // instead.
        detectionTable.setForeground(textColor);
        detectionTable.setBackground(tableColor());
        // The same selection colours are set when the detection panel is built; both places must
        // change together.
        detectionTable.setSelectionBackground(this.lightMode ? new Color(204, 228, 252) : new Color(20, 91, 130));
        detectionTable.setSelectionForeground(this.lightMode ? new Color(19, 38, 67) : Color.WHITE);
        detectionTable.getTableHeader().setBackground(headerColor());
        detectionTable.getTableHeader().setForeground(textColor);
        progressBar.setForeground(accentColor);
        progressBar.setBackground(trackColor());
        activityArea.setForeground(textColor);
        activityArea.setBackground(fieldColor());
        summaryArea.setForeground(textColor);
        summaryArea.setBackground(fieldColor());
        // A repaint alone would miss size changes from new borders, so the layout is revalidated
        // as well.
        repaint();
        revalidate();
        // Restyles every scroll bar inside the content, including the table and text-area scroll
        // panes.
        if (contentScroll != null) {
            UiSupport.styleScrollBarsRecursive(contentScroll, lightMode);
        }
    }

    /** Builds the detailed Virus Scan workspace. */
    private JPanel buildScanPanel() {
        // The page is a vertical stack: the hero card, the scan-option cards, the file inventory,
        // the detection history, and a footnote.
        JPanel root = createColumnPanel();
        root.setBorder(new EmptyBorder(2, 1, 8, 1));

        // The hero card holds the large icon at the west edge and the title, buttons, progress bar
        // and status cards in the centre.
        JPanel heroCard = createCardPanel();
        heroCard.setLayout(new BorderLayout(18, 8));
        heroCard.setBorder(new EmptyBorder(16, 18, 16, 18));
        // Keeps the hero card at least 205 px tall, so the status cards are not squeezed away on a
        // short window.
        heroCard.setMinimumSize(new Dimension(0, 205));
        JPanel iconBox = new JPanel(new GridBagLayout());
        iconBox.setOpaque(false);
        iconBox.setPreferredSize(new Dimension(150, 150));
        // At size 104 the CircleIcon loads its image at 104 − 24 = 80 px.
        JLabel iconLabel = new JLabel(new CircleIcon("defender", new Color(25, 190, 245), 104));
        iconLabel.setToolTipText("Microsoft Defender scan engine");
        iconBox.add(iconLabel);
        heroCard.add(iconBox, BorderLayout.WEST);

        JPanel heroText = createColumnPanel();
        JPanel heroTitleRow = new JPanel(new BorderLayout(8, 0));
        heroTitleRow.setOpaque(false);
        JPanel heroTitles = createColumnPanel();
        heroTitles.add(createLabel("Rex Virus Scanner", "text", 20, Font.BOLD));
        heroTitles.add(createLabel("WITH MICROSOFT DEFENDER ANTIVIRUS · WITH REX PROTECTION", "accent", 11, Font.BOLD));
        heroTitleRow.add(heroTitles, BorderLayout.CENTER);
        // The real-time ON/OFF label sits at the right end of the title row.
        heroTitleRow.add(defenderStatusLabel, BorderLayout.EAST);
        // addSized caps the row at its preferred height, so BoxLayout never stretches it
        // vertically.
        addSized(heroText, heroTitleRow);
        heroText.add(Box.createVerticalStrut(8));

        // The scan buttons wrap onto a second line on narrow widths. FlowPanel reports its own
        // height for that case.
        JPanel buttonRow = new FlowPanel(FlowLayout.LEFT, 8, 6);
        buttonRow.add(quickScanButton);
        buttonRow.add(fullScanButton);
        buttonRow.add(customScanButton);
        buttonRow.add(stopScanButton);
        addSized(heroText, buttonRow);
        heroText.add(Box.createVerticalStrut(9));
        // Uses 11 pt here, replacing the 12 pt set when the field was created.
        statusLabel.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 11));
        addSized(heroText, statusLabel);
        heroText.add(Box.createVerticalStrut(6));
        // Starts hidden and empty. runDefenderScan shows it in indeterminate mode, and the scan
        // worker's done() hides it again.
        progressBar.setIndeterminate(false);
        progressBar.setValue(0);
        progressBar.setVisible(false);
        progressBar.setStringPainted(false);
        progressBar.setBorderPainted(false);
        // Width may stretch without limit while the height stays fixed at 16 px, matching the pill
        // shape the custom painter draws.
        progressBar.setPreferredSize(new Dimension(320, 16));
        progressBar.setMinimumSize(new Dimension(120, 16));
        progressBar.setMaximumSize(new Dimension(Integer.MAX_VALUE, 16));
        addSized(heroText, progressBar);
        heroText.add(Box.createVerticalStrut(8));

        // Up to three status cards per row, each at least 155 px wide. A 500 px wide grid fits
        // (500 + 8) / (155 + 8) = 3 columns; a 300 px wide grid fits only 1.
        ColumnGridPanel metricGrid = new ColumnGridPanel(3, 155, 8, 6);
        metricGrid.add(buildStatusCard("REAL-TIME PROTECTION", realTimeValueLabel, "realtime", new Color(17, 190, 133)));
        metricGrid.add(buildStatusCard("LAST SCAN", lastScanLabel, "history", new Color(28, 155, 230)));
        metricGrid.add(buildStatusCard("DEFENDER RECORDS", recordCountLabel, "threat", new Color(231, 81, 112)));
        addSized(heroText, metricGrid);
        heroText.add(Box.createVerticalStrut(4));
        addSized(heroText, antivirusDetailLabel);
        heroCard.add(heroText, BorderLayout.CENTER);
        addSized(root, heroCard);

        root.add(Box.createVerticalStrut(10));
        // These three cards are informational only: no listener is attached, and the real scan
        // actions live on the buttons above.
        JPanel optionGrid = new ColumnGridPanel(3, 175, 9, 0);
        optionGrid.add(buildScanOptionCard("Quick Scan", "Critical locations · recommended", "quick", new Color(247, 184, 65)));
        optionGrid.add(buildScanOptionCard("Full Scan", "All available drives and files", "full", new Color(47, 176, 255)));
        optionGrid.add(buildScanOptionCard("Custom Scan", "Choose a file, folder or drive", "custom", new Color(137, 110, 255)));
        addSized(root, optionGrid);

        root.add(Box.createVerticalStrut(10));
                // The inventory card sits above the detection history, so file listing and
                // Defender verdicts stay visibly separate.
                addSized(root, buildInventoryPanel());
        root.add(Box.createVerticalStrut(10));
        // The detection card holds the filter row, the paged table and the record actions.
        addSized(root, buildDetectionPanel());
        root.add(Box.createVerticalStrut(5));
                // A footnote stating that the inventory rows are not per-file verdicts.
                addSized(root,
                        createLabel("Scan progress and detections are supplied by Microsoft Defender. REX inventory entries are not individual clean verdicts.",
                                "muted",
                        10,
                        Font.PLAIN));
        return root;
    }

    /**
     * Builds a small card with an icon and two text lines. The icon key is mapped from quick, full
     * or custom to the image keys used elsewhere.
     */
    private JPanel buildScanOptionCard(String title, String description, String iconKey, Color color) {
        JPanel card = createCardPanel();
        card.setLayout(new BorderLayout(10, 0));
        card.setBorder(new EmptyBorder(10, 12, 10, 12));
        card.setMinimumSize(new Dimension(0, 58));
        // "quick" maps to the scan icon, "full" to the computer icon, and any other key to the
        // folder icon. At size 34 the image loads at 34 − 10 = 24 px.
        card.add(new JLabel(new CircleIcon(iconKey.equals("quick") ? "scan" : iconKey.equals("full") ? "computer" : "folder", color, 34)), BorderLayout.WEST);
        JPanel textBox = createColumnPanel();
        textBox.add(createLabel(title, "text", 13, Font.BOLD));
        textBox.add(createLabel(description, "muted", 10, Font.PLAIN));
        card.add(textBox, BorderLayout.CENTER);
        return card;
    }

    /**
     * Builds the card that shows the file walk running beside the Defender scan, with a live count
     * label and a capped table.
     */
    private JPanel buildInventoryPanel() {
        JPanel card = createCardPanel();
        card.setLayout(new BorderLayout(0, 7));
        card.setBorder(new EmptyBorder(10, 11, 10, 11));

        JPanel top = createColumnPanel();
        addSized(top, createLabel("Live File Inventory", "text", 16, Font.BOLD));
        addSized(top, createLabel("REX lists files in the selected scan scope while Microsoft Defender performs the antivirus scan.", "muted", 10, Font.PLAIN));
        addSized(top, inventoryStatusLabel);
        card.add(top, BorderLayout.NORTH);

        // The table fills the viewport even when it has few rows, so the area below the last row
        // takes the table background.
        inventoryTable.setFillsViewportHeight(true);
        inventoryTable.setRowHeight(26);
        inventoryTable.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 11));
        inventoryTable.setForeground(textColor());
        inventoryTable.setBackground(tableColor());
        inventoryTable.setGridColor(borderColor());
        inventoryTable.setShowGrid(true);
        // The column headers sort their rows. The rows are never mapped back to data, so the view
        // order does not matter.
        inventoryTable.setAutoCreateRowSorter(true);
        inventoryTable.getTableHeader().setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 11));
        inventoryTable.getTableHeader().setBackground(headerColor());
        inventoryTable.getTableHeader().setForeground(textColor());
        // Column order is fixed, so the width array below keeps matching the model's five columns.
        inventoryTable.getTableHeader().setReorderingAllowed(false);
        // Preferred widths for name, extension, size, directory and status, in model order.
        int[] inventoryWidths = {150, 65, 75, 300, 190};
        for (int i = 0; i < inventoryWidths.length; i++) {
            inventoryTable.getColumnModel().getColumn(i).setPreferredWidth(inventoryWidths[i]);
        }
        JScrollPane inventoryScroll = new JScrollPane(inventoryTable);
        // Fixed at 216 px in both preferred and minimum height, so a stream of incoming rows
        // scrolls inside the card instead of growing the page.
        inventoryScroll.setPreferredSize(new Dimension(420, 216));
        inventoryScroll.setMinimumSize(new Dimension(0, 216));
        inventoryScroll.setBorder(BorderFactory.createLineBorder(borderColor()));
        inventoryScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        // The vertical bar is always shown, so the column widths do not jump when rows first
        // overflow the view.
        inventoryScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        card.add(inventoryScroll, BorderLayout.CENTER);

        // States in the UI that a listed file has no Defender verdict.
        JLabel note = createLabel("Important: Windows Defender does not publish a supported live verdict for every clean file. "
                + "'Listed' means discovered by REX, not individually confirmed clean by Defender. Actual detections are shown in the Defender Detection History below.", "muted", 10, Font.PLAIN);
        note.setBorder(new EmptyBorder(3, 0, 0, 0));
        card.add(note, BorderLayout.SOUTH);
        return card;
    }

    /**
     * Walks the scan scope on a background worker and fills the inventory table in batches. Each
     * new scan cancels the previous walk and clears the table first. It is called from
     * runDefenderScan on the event thread.
     */
    private void startFileInventory(final int scanType, final Path target, final String label) {
        // Reads the field once, so the cancel check and the call use the same worker even if the
        // field is reassigned.
        SwingWorker<Void, Object[]> previous = inventoryWorker;
        if (previous != null && !previous.isDone()) {
            previous.cancel(true);
        }
        // Resetting the table and the counters happens before the new worker exists, so a late
        // batch from the cancelled worker can still append rows here.
        inventoryTableModel.setRowCount(0);
        discoveredFileCount = 0L;
        listedFileCount = 0;
        // Shows a starting message until the first progress or batch update replaces it.
        inventoryStatusLabel.setText("Enumerating files in REX scan scope…");
        // The worker publishes single-row arrays. SwingWorker groups them into lists for process()
        // on the event thread.
        inventoryWorker = new SwingWorker<>() {
            @Override
            protected Void doInBackground() throws Exception {
                // Roots depend on the scan type. Type 3 with a target scans that path, type 2
                // scans every file-system root that is a directory, and anything else scans the
                // quick-scan locations below.
                List<Path> roots = new ArrayList<>();
                // Type 3 with a null target falls through to the quick-scan roots, because the
                // else-if tests only for type 2.
                if (scanType == 3 && target != null) {
                    roots.add(target);
                } else if (scanType == 2) {
                    for (File root : File.listRoots()) {
                        if (root.isDirectory()) {
                            roots.add(root.toPath());
                        }
                    }
                } else {
                    // The user folders are added only if USERPROFILE is set and the folder exists,
                    // so an account without Downloads simply lists fewer roots.
                    String userProfile = System.getenv("USERPROFILE");
                    if (userProfile != null) {
                        Path home = Paths.get(userProfile);
                        for (String child : List.of("Desktop", "Documents", "Downloads", "AppData\\Local\\Temp")) {
                            Path candidate = home.resolve(child);
                            if (Files.exists(candidate)) {
                                roots.add(candidate);
                            }
                        }
                    }
                    // Adds the Windows Temp folder as a further quick-scan root when WINDIR is set
                    // and the folder exists.
                    String windir = System.getenv("WINDIR");
                    if (windir != null) {
                        Path windowsTemp = Paths.get(windir, "Temp");
                        if (Files.exists(windowsTemp)) {
                            roots.add(windowsTemp);
                        }
                    }
                }
                // With no usable root, the walk ends by throwing. done() does not call get(), so
                // the label still shows completion with zero files.
                if (roots.isEmpty()) {
                    throw new IOException("No accessible file locations were found for inventory.");
                }
                // Cancellation is checked between roots as well as inside the visitor, so a
                // cancelled full-drive walk stops before opening the next drive.
                for (Path root : roots) {
                    if (isCancelled()) {
                        break;
                    }
                    try {
                        // walkFileTree without FOLLOW_LINKS does not follow symbolic links, so a
                        // linked directory is not walked twice.
                        Files.walkFileTree(root, new SimpleFileVisitor<>() {
                            @Override
                            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                                // Terminates the whole walk, not just the subtree, once the worker
                                // is cancelled.
                                return isCancelled() ? FileVisitResult.TERMINATE : FileVisitResult.CONTINUE;
                            }

                            @Override
                            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                                // cancel(true) interrupts the worker thread, so checking the
                                // interrupt flag as well stops the walk promptly on either signal.
                                if (isCancelled() || Thread.currentThread().isInterrupted()) {
                                    return FileVisitResult.TERMINATE;
                                }
                                // Skips links and other non-regular entries, so only real files
                                // are counted.
                                if (!attrs.isRegularFile()) {
                                    return FileVisitResult.CONTINUE;
                                }
                                // Every regular file is counted, even beyond the display cap, so
                                // the total discovered reflects the whole scope.
                                discoveredFileCount++;
                                // Rows stop being published after 5,000, which bounds the table
                                // while counting continues.
                                if (listedFileCount < MAX_LISTED_FILES) {
                                    // getFileName is null for a bare root such as a drive, so the
                                    // full path text is used as the name instead.
                                    String name = file.getFileName() == null ? file.toString() : file.getFileName().toString();
                                    String extension = "(none)";
                                    // The extension is taken from the last dot, excluding a
                                    // leading or trailing dot. "Report.PDF" gives ".pdf",
                                    // ".profile" gives "(none)", and "name." gives "(none)".
                                    int dot = name.lastIndexOf('.');
                                    if (dot > 0 && dot < name.length() - 1) {
                                        extension = name.substring(dot).toLowerCase(Locale.ROOT);
                                    }
                                    // formatSize turns the byte count into B, KB, MB or GB text
                                    // for display.
                                    String size = formatSize(attrs.size());
                                    // A two-dimensional literal whose single element is one row
                                    // array. publish is varargs over Object[], so this delivers
                                    // exactly one row.
                                    publish(new Object[][]{{name, extension, size, file.toAbsolutePath().toString(), "Listed — no per-file Defender verdict"}});
                                    listedFileCount++;
                                }
                                // Every 250th file posts a label update directly. This keeps the
                                // count moving after the display cap stops publish calls, which
                                // would otherwise end the process() updates.
                                if (discoveredFileCount % 250L == 0L) {
                                    publishProgress();
                                }
                                return FileVisitResult.CONTINUE;
                            }

                            @Override
                            public FileVisitResult visitFileFailed(Path file, IOException exception) {
                                return FileVisitResult.CONTINUE;
                            }
                        });
                    } catch (IOException exception) {
                        // Continue through other accessible roots.
                    }
                }
                // Nothing is returned; all results reach the UI through publish and the progress
                // label.
                return null;
            }

            private void publishProgress() {
                // Both values are captured before the lambda, so the label shows one consistent
                // pair. For example, 5,250 discovered with 5,000 listed adds "Display capped at
                // 5000".
                long discovered = discoveredFileCount;
                int listed = listedFileCount;
                // The label text is set later on the event thread through invokeLater.
                SwingUtilities.invokeLater(() -> inventoryStatusLabel.setText("Files discovered: " + discovered + " · Listed: " + listed + (discovered > MAX_LISTED_FILES ? " · Display capped at " + MAX_LISTED_FILES : "")));
            }

            @Override
            protected void process(List<Object[]> rows) {
                // Runs on the event thread, so mutating the table model here respects Swing's
                // threading rule.
                for (Object[] row : rows) {
                    inventoryTableModel.addRow(row);
                }
                // Counts rows from the model rather than the worker counter, so the label matches
                // what the table actually holds.
                inventoryStatusLabel.setText("Files discovered: " + discoveredFileCount + " · Listed: " + inventoryTableModel.getRowCount());
            }

            @Override
            protected void done() {
                // done() runs after normal completion, failure or cancellation alike, so this
                // summary and the log line appear in each of those cases.
                inventoryStatusLabel.setText("Inventory complete: " + discoveredFileCount + " files discovered · " + inventoryTableModel.getRowCount() + " displayed. Defender verdicts remain in the separate detection list.");
                // The label passed in by runDefenderScan identifies the scan in the activity log.
                logActivity("REX file inventory completed for " + label + ": " + discoveredFileCount + " files discovered; " + inventoryTableModel.getRowCount() + " displayed.");
            }
        };
        // Starts the walk on a SwingWorker background thread.
        inventoryWorker.execute();
    }

    /**
     * Converts a byte count to 1024-based units. The decimal point is fixed by Locale.ROOT.
     */
    private static String formatSize(long bytes) {
        // Counts under 1024 are shown as whole bytes, for example "512 B".
        if (bytes < 1024L) return bytes + " B";
        // 1,536 bytes give "1.5 KB", and 5,242,880 bytes give "5.0 MB" through the next branch.
        if (bytes < 1024L * 1024L) return String.format(Locale.ROOT, "%.1f KB", bytes / 1024.0);
        if (bytes < 1024L * 1024L * 1024L) return String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024.0));
        // A gigabyte or more shows two decimals, for example 3,221,225,472 bytes give "3.00 GB".
        return String.format(Locale.ROOT, "%.2f GB", bytes / (1024.0 * 1024.0 * 1024.0));
    }

/**
 * Builds the detection card: a summary and filter row on top, the paged table in the centre, and
 * the selection label with its actions below.
 */
private JPanel buildDetectionPanel() {
    JPanel card = createCardPanel();
    card.setLayout(new BorderLayout(0, 7));
    card.setBorder(new EmptyBorder(9, 10, 9, 10));
    // The card keeps at least 260 px of height, so the table area does not collapse on short
    // windows.
    card.setMinimumSize(new Dimension(0, 260));

    // ---------- TOP: SUMMARY + FILTERS ----------
    JPanel top = createColumnPanel();

    // The summary label is rewritten by refreshDetectionHistory with the loaded count.
    addSized(top, detectionSummaryLabel);
    top.add(Box.createVerticalStrut(5));

    // Filter / search row
    JPanel filterRow = new JPanel(new GridBagLayout());
    // GridBag lets the search box absorb spare width while the combos and the button keep their
    // preferred sizes.
    filterRow.setOpaque(false);
    filterRow.setMinimumSize(new Dimension(0, 29));

    searchField.setPreferredSize(new Dimension(240, 29));
    searchField.setMinimumSize(new Dimension(90, 29));
    searchField.setToolTipText(
        "Search Defender threat name, file path, ID, date or status"
    );

    statusFilter.setPreferredSize(new Dimension(138, 29));
    statusFilter.setMinimumSize(new Dimension(105, 29));
    severityFilter.setPreferredSize(new Dimension(122, 29));
    severityFilter.setMinimumSize(new Dimension(100, 29));
    refreshButton.setMinimumSize(new Dimension(78, 29));

    // One constraints object is reused. gridx, weightx and insets are changed before each add, so
    // every component's constraints are copied at the moment it is added.
    GridBagConstraints gridBag = new GridBagConstraints();
    gridBag.gridy = 0;
    gridBag.insets = new Insets(0, 0, 0, 5);
    gridBag.fill = GridBagConstraints.HORIZONTAL;
    // Only the search field gets weight 1. weightx drops to 0 before the combos, so they take no
    // extra width.
    gridBag.weightx = 1;

    gridBag.gridx = 0;
    filterRow.add(searchField, gridBag);

    // From here on no component takes extra horizontal space.
    gridBag.weightx = 0;
    gridBag.gridx = 1;
    filterRow.add(statusFilter, gridBag);
    gridBag.gridx = 2;
    filterRow.add(severityFilter, gridBag);
    gridBag.gridx = 3;
    // The last cell has no right inset, so the button lines up with the card's inner edge.
    gridBag.insets = new Insets(0, 0, 0, 0);
    filterRow.add(refreshButton, gridBag);

    addSized(top, filterRow);
    card.add(top, BorderLayout.NORTH);

    // ---------- CENTER: TABLE ----------
    detectionTable.setRowSorter(null); // keep the query's row order
    detectionTable.setFillsViewportHeight(true);
   // Columns share any width change, since horizontal scrolling is turned off for this table.
   detectionTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
    // Rows are 24 px high; with the 174 px scroll height that shows about six rows, matching
    // PAGE_SIZE.
    detectionTable.setRowHeight(24);
    detectionTable.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 11));
    detectionTable.setForeground(textColor());
    detectionTable.setBackground(tableColor());
    detectionTable.setShowGrid(true);
    detectionTable.setGridColor(borderColor());
    detectionTable.setSelectionBackground(
        lightMode ? new Color(204, 228, 252) : new Color(20, 91, 130)
    );
    detectionTable.setSelectionForeground(
        lightMode ? new Color(19, 38, 67) : Color.WHITE
    );
    // No sorter is attached, so getSelectedRow is a model index that matches pageDetections.
    // Adding a sorter would make selectedDetection return the wrong record.
    detectionTable.setAutoCreateRowSorter(false);
    // Single selection, because each record action acts on exactly one record.
    detectionTable.setSelectionMode(
        ListSelectionModel.SINGLE_SELECTION
    );

    detectionTable.getTableHeader().setFont(
        new Font(FontManager.getDefaultFamily(), Font.BOLD, 11)
    );
    detectionTable.getTableHeader().setReorderingAllowed(false);
    detectionTable.getTableHeader().setBackground(headerColor());
    detectionTable.getTableHeader().setForeground(textColor());
    // The header height is pinned at 28 px; the width value is ignored because the table sets its
    // header's width.
    detectionTable.getTableHeader().setPreferredSize(new Dimension(10, 28));

    // Each pair holds {preferred width, minimum width} for one column, in model column order.
    int[][] columns = {
        {86, 66},
        {155, 100},
        {70, 56},
        {112, 82},
        {220, 115}
    };

    // Applies both widths per column, so AUTO_RESIZE_ALL_COLUMNS never shrinks a column below its
    // minimum.
    for (int i = 0; i < columns.length; i++) {
        detectionTable.getColumnModel()
            .getColumn(i)
            .setPreferredWidth(columns[i][0]);
        detectionTable.getColumnModel()
            .getColumn(i)
            .setMinWidth(columns[i][1]);
    }

    // Renderers are bound by column index: 2 is severity, 3 is status and 4 is the affected item.
    detectionTable.getColumnModel().getColumn(2).setCellRenderer(new SeverityRenderer());
    detectionTable.getColumnModel().getColumn(3).setCellRenderer(new StatusRenderer());
    detectionTable.getColumnModel().getColumn(4).setCellRenderer(new TruncatedCellRenderer());

    // The scroll pane wraps the table, which also makes the table header visible.
    JScrollPane tableScroll = new JScrollPane(detectionTable);
    // 174 px of preferred and minimum height keeps a full page of rows visible.
    tableScroll.setPreferredSize(new Dimension(420, 174));
    tableScroll.setMinimumSize(new Dimension(0, 174));
    tableScroll.setBorder(BorderFactory.createLineBorder(borderColor()));
    tableScroll.setHorizontalScrollBarPolicy(
        ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
    );
    // The vertical bar is always shown, so the column widths stay stable when a page fills.
    tableScroll.setVerticalScrollBarPolicy(
        ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS
    );

    card.add(tableScroll, BorderLayout.CENTER);

    // ---------- BOTTOM: DETAILS + ACTIONS ----------
    JPanel bottom = createColumnPanel();
    // The selection label updates through updateSelectionState on every selection change.
    addSized(bottom, selectionLabel);
    bottom.add(Box.createVerticalStrut(4));

    // Record actions and page controls share one wrapping row; on narrow widths the pager moves to
    // a new line.
    JPanel actionRow = new FlowPanel(FlowLayout.LEFT, 5, 4);
    actionRow.add(viewDetailsButton);
    actionRow.add(quarantineButton);
    actionRow.add(repairButton);
    actionRow.add(deleteButton);
    actionRow.add(openReportButton);
    actionRow.add(windowsHistoryButton);
    // The previous button, the page label and the next button sit together at the end of the row.
    actionRow.add(previousButton);
    actionRow.add(pageLabel);
    actionRow.add(nextButton);
    addSized(bottom, actionRow);

    card.add(bottom, BorderLayout.SOUTH);
    return card;
}

    /** Builds the Real-Time Protection workspace. */
    private JPanel buildRealTimePanel() {
        // The page has a hero card with live status, a grid of six status rows, and an explanatory
        // note.
        JPanel root = createColumnPanel();
        JPanel heroCard = createCardPanel();
        heroCard.setLayout(new BorderLayout(14, 10));
        heroCard.setBorder(new EmptyBorder(16, 16, 16, 16));
        // A 105 px minimum keeps the hero card's text and buttons visible.
        heroCard.setMinimumSize(new Dimension(0, 105));
        JPanel heroRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        heroRow.setOpaque(false);
        // At size 56, which is over 45, the icon image loads at 56 − 24 = 32 px.
        heroRow.add(new JLabel(new CircleIcon("realtime", new Color(17, 190, 133), 56)));
        JPanel heroText = createColumnPanel();
        addSized(heroText, createLabel("Real-Time Protection", "text", 20, Font.BOLD));
        addSized(heroText, createLabel("Reported directly by Microsoft Defender Antivirus", "muted", 12, Font.PLAIN));
        heroText.add(Box.createVerticalStrut(6));
        // This label is local, so applyDefenderStatus reaches it only through the rexStatusKey
        // client property set on it.
        JLabel heroStatusLabel = createLabel("Checking Microsoft Defender…", "muted", 12, Font.BOLD);
        // The key rtHeroStatus receives the same text as defenderStatusLabel whenever a status
        // result is applied.
        heroStatusLabel.putClientProperty("rexStatusKey", "rtHeroStatus");
        addSized(heroText, heroStatusLabel);
        JLabel heroDetailLabel = createLabel("Waiting for Windows Defender status…", "muted", 11, Font.PLAIN);
        // The key rtHeroDetail receives the antivirus detail text or the error message.
        heroDetailLabel.putClientProperty("rexStatusKey", "rtHeroDetail");
        addSized(heroText, heroDetailLabel);
        heroRow.add(heroText);
        heroCard.add(heroRow, BorderLayout.CENTER);
        // Opens the Windows Security app through the windowsdefender: URI scheme.
        ActionButton openSecurityButton = createActionButton("Open Windows Security", "primary", "shield");
        openSecurityButton.addActionListener(event -> openWindowsUri("windowsdefender:"));
        // Visiting this tab already triggers a status refresh; this button repeats it on demand.
        ActionButton refreshStatusBtn = createActionButton("Refresh Status", "secondary", "refresh");
        refreshStatusBtn.addActionListener(event -> refreshDefenderStatus());
        JPanel footerRow = new FlowPanel(FlowLayout.RIGHT, 7, 5);
        footerRow.add(refreshStatusBtn);
        footerRow.add(openSecurityButton);
        heroCard.add(footerRow, BorderLayout.SOUTH);
        addSized(root, heroCard);

        root.add(Box.createVerticalStrut(8));
        // Two columns, each at least 245 px wide. On a narrower page the grid drops to one column.
        ColumnGridPanel statusGrid = new ColumnGridPanel(2, 245, 10, 8);
        // The last argument is the rexStatusKey that applyDefenderStatus writes into. The six keys
        // used here are the six row keys it sets.
        statusGrid.add(buildStatusRow("Antivirus engine", "AV service and antivirus status", "defender", "avDetail"));
        statusGrid.add(buildStatusRow("Real-time scanning", "RealTimeProtectionEnabled", "realtime", "rtDetail"));
        statusGrid.add(buildStatusRow("Behavior monitoring", "BehaviorMonitorEnabled", "behavior", "behaviorDetail"));
        statusGrid.add(buildStatusRow("On-access protection", "OnAccessProtectionEnabled", "shield", "accessDetail"));
        statusGrid.add(buildStatusRow("Downloaded-file scanning", "IOAV protection status", "file", "ioavDetail"));
        statusGrid.add(buildStatusRow("Security intelligence", "Version and age from Defender", "defender", "signatureDetail"));
        addSized(root, statusGrid);
        root.add(Box.createVerticalStrut(8));
        // An explanatory card with no action attached.
        addSized(root, buildInfoCard("Important", "Rex reads Defender's reported status; it does not claim protection is active when Windows reports it as disabled or unavailable.", "info", new Color(28, 155, 230)));
        return root;
    }

    /** Builds the Firewall & Network workspace. */
    private JPanel buildFirewallPanel() {
        // The page has a hero card with a refresh button, three profile status cards, two shortcut
        // cards, and an explanatory note.
        JPanel root = createColumnPanel();
        JPanel heroCard = createCardPanel();
        heroCard.setLayout(new BorderLayout(10, 8));
        heroCard.setBorder(new EmptyBorder(12, 14, 12, 14));
        heroCard.setMinimumSize(new Dimension(0, 76));
        JPanel heroText = createColumnPanel();
        addSized(heroText, createLabel("Firewall & Network", "text", 20, Font.BOLD));
        addSized(heroText, createLabel("Current profile states are queried from Windows Firewall.", "muted", 12, Font.PLAIN));
        heroText.add(Box.createVerticalStrut(4));
        // The status label is a field, so the firewall worker can update it whether or not this
        // page was visible when the query ran.
        addSized(heroText, firewallStatusLabel);
        heroCard.add(heroText, BorderLayout.CENTER);
        // Re-runs Get-NetFirewallProfile. Visiting this tab also starts a query through
        // showSection.
        ActionButton refreshFirewallButton = createActionButton("Refresh Firewall Status", "secondary", "refresh");
        refreshFirewallButton.addActionListener(event -> refreshFirewallStatus());
        heroCard.add(refreshFirewallButton, BorderLayout.EAST);
        addSized(root, heroCard);
        root.add(Box.createVerticalStrut(8));
        // The profile cards reuse the field labels, so values from any earlier query appear as
        // soon as the page is built.
        ColumnGridPanel profileGrid = new ColumnGridPanel(3, 165, 8, 8);
        profileGrid.add(buildStatusCard("DOMAIN PROFILE", domainProfileLabel, "firewall", new Color(25, 150, 225)));
        profileGrid.add(buildStatusCard("PRIVATE PROFILE", privateProfileLabel, "network", new Color(17, 190, 133)));
        profileGrid.add(buildStatusCard("PUBLIC PROFILE", publicProfileLabel, "network", new Color(231, 158, 41)));
        addSized(root, profileGrid);
        root.add(Box.createVerticalStrut(8));
        ColumnGridPanel actionGrid = new ColumnGridPanel(2, 230, 8, 8);
        // Each card's button runs the given Runnable. Here it launches firewall.cpl through
        // control.exe.
        actionGrid.add(buildActionCard("Firewall & Network", "firewall", new Color(25, 150, 225), "Open Firewall", () -> openSecurityTarget("firewall.cpl")));
        actionGrid.add(buildActionCard("Advanced Firewall", "network", new Color(153, 91, 230), "Open Advanced Firewall", () -> openSecurityTarget("wf.msc")));
        addSized(root, actionGrid);
        root.add(Box.createVerticalStrut(8));
        addSized(root, buildInfoCard("Windows remains authoritative", "Rex reports profile status and opens native Windows firewall settings. Changes are confirmed by Windows.", "info", new Color(25, 150, 225)));
        return root;
    }

    /** Builds shortcuts to native security pages; Windows remains authoritative. */
    private JPanel buildIntegrationPanel() {
        // A grid of shortcut cards, each opening a Windows settings or security page. Nothing on
        // this page reads status.
        JPanel root = createColumnPanel();
        addSized(root, createLabel("Security Integration", "text", 20, Font.BOLD));
        addSized(root, createLabel("Open the corresponding Windows security page. Windows remains the settings authority.", "muted", 12, Font.PLAIN));
        root.add(Box.createVerticalStrut(8));
        // Up to three cards per row, each at least 205 px wide, wrapping to fewer columns on
        // narrow widths.
        ColumnGridPanel grid = new ColumnGridPanel(3, 205, 8, 8);
        // The URI targets are passed to openSecurityTarget, which starts them with cmd's start
        // command.
        grid.add(buildActionCard("Virus & Threat Protection", "defender", new Color(0, 145, 225), "Open", () -> openWindowsUri("windowsdefender:")));
        grid.add(buildActionCard("Firewall & Network", "firewall", new Color(25, 150, 225), "Open", () -> openSecurityTarget("firewall.cpl")));
        grid.add(buildActionCard("Advanced Firewall", "network", new Color(153, 91, 230), "Open", () -> openSecurityTarget("wf.msc")));
        // ms-settings URIs take the same start-command path as the windowsdefender URIs.
        grid.add(buildActionCard("App Permissions", "apppermissions", new Color(23, 154, 190), "Open", () -> openWindowsUri("ms-settings:privacy")));
        grid.add(buildActionCard("Device Security", "device", new Color(17, 190, 133), "Open", () -> openWindowsUri("windowsdefender://devicesecurity")));
        grid.add(buildActionCard("Ransomware Protection", "ransomware", new Color(226, 83, 103), "Open", () -> openWindowsUri("windowsdefender://threatsettings")));
        grid.add(buildActionCard("Protection History", "history", new Color(31, 142, 220), "Open", () -> openWindowsUri("windowsdefender://history")));
        grid.add(buildActionCard("Windows Update", "update", new Color(17, 166, 126), "Open", () -> openWindowsUri("ms-settings:windowsupdate")));
        grid.add(buildActionCard("Windows Security App", "windows", new Color(42, 123, 223), "Open", () -> openWindowsUri("windowsdefender:")));
        addSized(root, grid);
        return root;
    }

    /** Builds the session report and the latest Defender detection summary. */
    private JPanel buildReportsPanel() {
        // The page stacks a title row with export, the detection summary text, the activity text,
        // and a refresh button.
        JPanel root = createColumnPanel();
        JPanel titleRow = new JPanel(new BorderLayout(10, 4));
        titleRow.setOpaque(false);
        JPanel titleBox = createColumnPanel();
        addSized(titleBox, createLabel("Scan Reports", "text", 21, Font.BOLD));
        addSized(titleBox, createLabel("Session scan log and the latest Defender detection history.", "muted", 12, Font.PLAIN));
        titleRow.add(titleBox, BorderLayout.CENTER);
        // The shared export button field is placed here, so exporting is only reachable from this
        // page.
        titleRow.add(exportReportButton, BorderLayout.EAST);
        addSized(root, titleRow);
        root.add(Box.createVerticalStrut(8));
        // The summary area is filled by updateReportText, which showSection calls each time this
        // tab opens.
        JPanel summaryCard = createCardPanel();
        summaryCard.setLayout(new BorderLayout(8, 6));
        summaryCard.setBorder(new EmptyBorder(10, 10, 10, 10));
        summaryCard.add(createLabel("LATEST DEFENDER DETECTION SUMMARY", "accent", 12, Font.BOLD), BorderLayout.NORTH);
        // Read-only text with word wrapping, since it only shows generated summaries.
        summaryArea.setEditable(false);
        summaryArea.setLineWrap(true);
        summaryArea.setWrapStyleWord(true);
        summaryArea.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 12));
        JScrollPane summaryScroll = new JScrollPane(summaryArea);
        summaryScroll.setPreferredSize(new Dimension(420, 150));
        summaryScroll.setMinimumSize(new Dimension(0, 100));
        summaryScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        // The scroll panes are styled now, with the current theme, because this page may be built
        // long after applyTheme last ran.
        UiSupport.styleScrollBars(summaryScroll, lightMode);
        summaryCard.add(summaryScroll, BorderLayout.CENTER);
        addSized(root, summaryCard);
        root.add(Box.createVerticalStrut(8));
        JPanel activityCard = createCardPanel();
        activityCard.setLayout(new BorderLayout(8, 6));
        activityCard.setBorder(new EmptyBorder(10, 10, 10, 10));
        activityCard.add(createLabel("THREAT SCANNER ACTIVITY", "accent", 12, Font.BOLD), BorderLayout.NORTH);
        // The activity area may already hold appended log lines from before this page was built.
        // updateReportText replaces them with the full session log.
        activityArea.setEditable(false);
        activityArea.setLineWrap(true);
        activityArea.setWrapStyleWord(true);
        activityArea.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 11));
        // The activity box is taller than the summary box, 220 px against 150 px, since the log
        // grows over the session.
        JScrollPane activityScroll = new JScrollPane(activityArea);
        activityScroll.setPreferredSize(new Dimension(420, 220));
        activityScroll.setMinimumSize(new Dimension(0, 140));
        activityScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        UiSupport.styleScrollBars(activityScroll, lightMode);
        activityCard.add(activityScroll, BorderLayout.CENTER);
        addSized(root, activityCard);
        root.add(Box.createVerticalStrut(8));
        // Reloads detection history from this page without switching tabs.
        ActionButton reportsRefreshButton = createActionButton("Refresh", "secondary", "refresh");
        reportsRefreshButton.addActionListener(event -> refreshDetectionHistory());
        addSized(root, reportsRefreshButton);
        return root;
    }


    /**
     * Adds a child to a vertical BoxLayout column so that it keeps its preferred height but spans
     * the full width. Grid and flow panels are exempt because they compute their own heights.
     */
    private void addSized(JPanel parent, Component component) {
        // Non-Swing components are added without any size adjustment.
        if (component instanceof JComponent) {
            JComponent jc = (JComponent)component;
            // BoxLayout aligns children by their X alignment, so every section is left-aligned
            // against the others.
            jc.setAlignmentX(Component.LEFT_ALIGNMENT);
            // The preferred size is measured once, at add time. A later change of text length does
            // not update the caps set here.
            Dimension pref = jc.getPreferredSize();
            // Grid and flow panels report their own maximum size; other
            // sections are capped at their preferred height.
            jc.setMinimumSize(new Dimension(0, Math.max(1, pref.height)));
            // For a 17 px high label, the maximum becomes (Integer.MAX_VALUE, 17), so the label
            // stretches sideways only. Grid and flow panels keep their own getMaximumSize.
            if (!(component instanceof ColumnGridPanel) && !(component instanceof FlowPanel)) {
                jc.setMaximumSize(new Dimension(Integer.MAX_VALUE, Math.max(1, pref.height)));
            }
        }
        // The child is added after the size limits are set, so the first layout already sees them.
        parent.add(component);
    }

    /**
     * Builds a status row whose value label carries a rexStatusKey. applyDefenderStatus later
     * finds that label by key and writes into it.
     */
    private JPanel buildStatusRow(String title, String subtitle, String iconKey, String statusKey) {
        JPanel card = createCardPanel();
        card.setLayout(new BorderLayout(10, 6));
        card.setBorder(new EmptyBorder(10, 10, 10, 10));
        card.add(new JLabel(new CircleIcon(iconKey, new Color(26, 145, 220), 34)), BorderLayout.WEST);
        JPanel textBox = createColumnPanel();
        addSized(textBox, createLabel(title, "text", 13, Font.BOLD));
        addSized(textBox, createLabel(subtitle, "muted", 10, Font.PLAIN));
        // The value label starts as "Checking…" until the first status result is applied to it.
        JLabel valueLabel = createLabel("Checking…", "muted", 11, Font.BOLD);
        // setStatusValueIn matches this key with equals, so the string must equal one of the keys
        // that applyDefenderStatus writes.
        valueLabel.putClientProperty("rexStatusKey", statusKey);
        textBox.add(Box.createVerticalStrut(3));
        addSized(textBox, valueLabel);
        card.add(textBox, BorderLayout.CENTER);
        return card;
    }

    /**
     * Wraps an existing value label in a card with a coloured icon and a small caption. The label
     * itself is not copied.
     */
    private JPanel buildStatusCard(String title, JLabel valueLabel, String iconKey, Color color) {
        JPanel card = createCardPanel();
        card.setLayout(new BorderLayout(10, 2));
        card.setBorder(new EmptyBorder(10, 10, 10, 10));
        // At size 36 the image loads at 36 − 10 = 26 px.
        card.add(new JLabel(new CircleIcon(iconKey, color, 36)), BorderLayout.WEST);
        JPanel textBox = createColumnPanel();
        textBox.add(createLabel(title, "muted", 9, Font.BOLD));
        // Replaces whatever font the label was created with, so all status-card values share 13 pt
        // bold.
        valueLabel.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 13));
        textBox.add(valueLabel);
        card.add(textBox, BorderLayout.CENTER);
        return card;
    }

    /**
     * Builds a card with an icon, a title and one button. The button simply runs the given
     * Runnable.
     */
    private JPanel buildActionCard(String title, String iconKey, Color color, String buttonText, Runnable action) {
        JPanel card = createCardPanel();
        card.setLayout(new BorderLayout(10, 4));
        card.setBorder(new EmptyBorder(12, 12, 12, 12));
        card.add(new JLabel(new CircleIcon(iconKey, color, 36)), BorderLayout.WEST);
        JPanel textBox = createColumnPanel();
        textBox.add(createLabel(title, "text", 12, Font.BOLD));
        card.add(textBox, BorderLayout.CENTER);
        ActionButton button = createActionButton(buttonText, "secondary", "open");
        button.addActionListener(event -> action.run());
        card.add(button, BorderLayout.SOUTH);
        return card;
    }

    /**
     * Builds a card with an icon, a title and wrapped description text. It carries no action.
     */
    private JPanel buildInfoCard(String title, String description, String iconKey, Color color) {
        JPanel card = createCardPanel();
        card.setLayout(new BorderLayout(10, 5));
        card.setBorder(new EmptyBorder(12, 12, 12, 12));
        card.add(new JLabel(new CircleIcon(iconKey, color, 36)), BorderLayout.WEST);
        JPanel textBox = createColumnPanel();
        textBox.add(createLabel(title, "text", 13, Font.BOLD));
        textBox.add(createLabel(description, "muted", 11, Font.PLAIN));
        card.add(textBox, BorderLayout.CENTER);
        return card;
    }

    /**
     * A placeholder card shown only until ensureSectionBuilt replaces it with the real page.
     */
    private JPanel buildLoadingPanel() {
        JPanel panel = createColumnPanel();
        panel.setBorder(new EmptyBorder(18, 18, 18, 18));
        panel.add(createLabel("Loading section…", "muted", 12, Font.PLAIN));
        return panel;
    }

    /**
     * Builds a page the first time its tab is opened and puts it into the placeholder's CardLayout
     * slot. Later calls return early because the page field is already set.
     */
    private void ensureSectionBuilt(String section) {
        JPanel existing;
        // The first switch checks whether the page already exists. Unknown names and "Virus Scan"
        // fall to scanPanel, which is never null after construction.
        switch (section) {
            case "Real-Time Protection": existing = realTimePanel; break;
            case "Firewall & Network": existing = firewallPanel; break;
            case "Security Integration": existing = integrationPanel; break;
            case "Scan Reports": existing = reportsPanel; break;
            default: existing = scanPanel; break;
        }
        // Copies the looked-up reference into a second local before the null check.
        JPanel built = existing;
        // Returns when the page already exists or for the Virus Scan tab, whose page is built
        // eagerly.
        if (built != null || "Virus Scan".equals(section)) {
            return;
        }
        // The second switch builds the page; any name outside the four lazy sections leaves fresh
        // null.
        JPanel fresh = null;
        switch (section) {
            case "Real-Time Protection": fresh = buildRealTimePanel(); break;
            case "Firewall & Network": fresh = buildFirewallPanel(); break;
            case "Security Integration": fresh = buildIntegrationPanel(); break;
            case "Scan Reports": fresh = buildReportsPanel(); break;
            default: break;
        }
        // Reached only for names not handled above, which showSection already rejects.
        if (fresh == null) {
            return;
        }
        // Records the new page, so the first check returns early on every later visit.
        switch (section) {
            case "Real-Time Protection": realTimePanel = fresh; break;
            case "Firewall & Network": firewallPanel = fresh; break;
            case "Security Integration": integrationPanel = fresh; break;
            case "Scan Reports": reportsPanel = fresh; break;
            default: break;
        }
        // The index equals the placeholder's position from the constructor: Real-Time Protection
        // is at 1 and Scan Reports at 4.
        int index;
        switch (section) {
            case "Real-Time Protection": index = 1; break;
            case "Firewall & Network": index = 2; break;
            case "Security Integration": index = 3; break;
            case "Scan Reports": index = 4; break;
            default: index = -1;
        }
        // The bounds check prevents an exception if the card list was ever shorter than expected.
        if (index >= 0 && index < contentPanel.getComponentCount()) {
            // Removing the placeholder also drops its name from CardLayout's lookup, so the name
            // can be registered again for the new page.
            Component placeholder = contentPanel.getComponent(index);
            contentPanel.remove(placeholder);
            // Re-adds the page under the same name at the same index, keeping the card order the
            // constructor set up.
            contentPanel.add(fresh, section, index);
        }
    }

    /**
     * Creates a tab button, registers it by title and wires it to showSection. The first tab
     * registered starts selected.
     */
    private void addTab(JPanel row, String title, String iconKey) {
        ScanTabButton button = new ScanTabButton(title, iconKey);
        // The title doubles as the map key and as the section name passed to showSection.
        tabButtons.put(title, button);
        row.add(button);
        button.addActionListener(event -> showSection(title));
        // Only the first button added is selected, so Virus Scan is highlighted before any click.
        if (tabButtons.size() == 1) {
            button.setSelected(true);
        }
    }

    /** Programmatically opens the matching Threat Scanner section. */
    public void selectSection(String section) {
        // External callers use the same path as a tab click, including lazy building and the
        // per-tab refresh.
        showSection(section);
    }
    /**
     * Switches to a page by tab title: it updates the tab highlight, builds the page if needed,
     * shows its card, scrolls to the top, and starts the refresh tied to that tab.
     */
    private void showSection(String section) {
        // Names not registered as tabs are ignored, which also guards the card lookup below.
        if (!tabButtons.containsKey(section)) {
            return;
        }
        // Exactly one button, the one whose name equals the section, ends up selected.
        tabButtons.forEach((name, button) -> button.setSelected(name.equals(section)));
        // The page must exist before cardLayout.show, otherwise the placeholder would be shown.
        ensureSectionBuilt(section);
        // Maps the "Virus Scan" title to its "Scan" card name; every other title is also its card
        // name.
        cardLayout.show(contentPanel, "Virus Scan".equals(section) ? "Scan" : section);
        // Every tab opens scrolled to the top.
        if (contentScroll != null) {
            contentScroll.getViewport().setViewPosition(new Point(0, 0));
        }
        // The new card may differ in height, so the panel and the scroll pane are re-laid out.
        contentPanel.revalidate();
        contentPanel.repaint();
        if (contentScroll != null) {
            contentScroll.revalidate();
            contentScroll.repaint();
        }
        // Each visit re-queries on demand: Real-Time starts a PowerShell status query, Firewall
        // starts a profile query, and Reports regenerates its text from memory.
        if ("Real-Time Protection".equals(section)) {
            refreshDefenderStatus();
        } else if ("Firewall & Network".equals(section)) {
            refreshFirewallStatus();
        } else if ("Scan Reports".equals(section)) {
            updateReportText();
        }
    }

    /**
     * Lets the user pick a file or directory and starts a type-3 custom scan on it. Cancelling the
     * chooser does nothing.
     */
    private void chooseCustomScanTarget() {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Choose a file or folder for Microsoft Defender scan");
        // Allows both files and folders, since MpCmdRun's -File argument accepts either.
        chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            // The path is made absolute and normalized, so relative or dotted paths reach MpCmdRun
            // in a clean form.
            Path selected = chooser.getSelectedFile().toPath().toAbsolutePath().normalize();
            // The label shows the chooser's raw selection, while the scan itself receives the
            // normalized path.
            runDefenderScan(3, selected, "Custom scan: " + chooser.getSelectedFile());
        }
    }

    /**
     * Runs Microsoft Defender's scanning engine through MpCmdRun.exe.
     * The scan type is MpCmdRun's -ScanType value: 1 quick, 2 full, 3 custom.
     */
    private void runDefenderScan(int scanType, Path target, String label) {
        // Callers are event handlers on the event thread, so this check and the later set of
        // scanRunning never race with each other.
        if (scanRunning) {
            return;
        }
        // Shows a warning and stops on other operating systems, before anything is started.
        if (!isWindows()) {
            DialogStyler.showTitledMessage(this, "Microsoft Defender integration is available on Windows only.", "Threat Scanner", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // The lookup runs on the event thread and only stats a few paths; a null result means no
        // executable was found.
        Path mpCmdRun = findMpCmdRun();
        if (mpCmdRun == null) {
            DialogStyler.showTitledMessage(this, "MpCmdRun.exe was not found. Open Windows Security and check that Microsoft Defender is available.", "Threat Scanner", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // The flags are set before the worker exists. stopRequested is reset so that a stop from
        // an earlier scan cannot end this one.
        scanRunning = true;
        stopRequested = false;
        // Quick, full and custom scan are disabled until this worker's done() runs.
        setScanControlsEnabled(false);
        stopScanButton.setEnabled(true);
        // The indeterminate bar signals activity only; MpCmdRun reports no percentage here.
        progressBar.setVisible(true);
        progressBar.setIndeterminate(true);
        // The file walk runs concurrently with the Defender scan and does not wait for it.
        startFileInventory(scanType, target, label);
        statusLabel.setText(label + " running in Microsoft Defender. REX is listing files separately; Defender does not expose a live per-clean-file verdict or reliable percentage.");
        logActivity("[" + LocalDateTime.now() + "] Started " + label + (target == null ? "" : " — " + target));

        // The background half runs MpCmdRun and returns a ProcessResult. done() resets the
        // controls and triggers fresh status and history queries.
        new SwingWorker<ProcessResult, Void>() {
            @Override
            protected ProcessResult doInBackground() {
                // Declared outside the try, so the finally block can delete the log on every path.
                Path redirectedOutput = null;
                try {
                    // For example, a quick scan builds [MpCmdRun.exe, -Scan, -ScanType, 1]. A
                    // custom scan adds -File followed by the target path.
                    List<String> command = new ArrayList<>();
                    command.add(mpCmdRun.toString());
                    command.add("-Scan");
                    command.add("-ScanType");
                    command.add(Integer.toString(scanType));
                    // A type-3 scan with no target runs without -File.
                    if (scanType == 3 && target != null) {
                        command.add("-File");
                        command.add(target.toString());
                    }
                    // Output goes to a temporary file instead of a pipe. Nothing reads the process
                    // output while it runs, so an unread pipe could fill and stall the child.
                    redirectedOutput = Files.createTempFile("rex-defender-run-", ".log");
                    // Merging stderr into stdout gives one log file whose tail covers both
                    // streams.
                    Process process = new ProcessBuilder(command)
                            .redirectErrorStream(true)
                            // Do not keep an unbounded pipe of MpCmdRun console
                            // output in memory while a long scan runs.
                            .redirectOutput(redirectedOutput.toFile())
                            .start();
                    // Publishes the handle through a volatile field for the duration of the run.
                    scanProcess = process;
                    // Polls every 500 ms, so a stop request ends the wait within about half a
                    // second. The loop only stops waiting; it never destroys MpCmdRun, and ending
                    // the scan is left to the separate cancel command.
                    while (!process.waitFor(500, TimeUnit.MILLISECONDS)) {
                        if (stopRequested) {
                            break;
                        }
                    }
                    // Reached when the loop broke on a stop request while MpCmdRun was still
                    // alive. No exit code exists, so -1 is reported and the log is not read.
                    if (process.isAlive()) {
                        return new ProcessResult(false, -1, "Defender process is still running; check Windows Security to confirm its state.");
                    }

                    // The log is read only after the process has exited, so it is complete.
                    String output = Files.readString(redirectedOutput, StandardCharsets.UTF_8).trim();
                    int exit = process.exitValue();
                    // Keeps only the last 450 characters. A 1,000-character log contributes
                    // characters 550 to 999.
                    String tail = output.length() > 450 ? output.substring(output.length() - 450) : output;
                    // Checked before the exit code, so a scan that ended while a stop was pending
                    // is reported as a stop attempt, even with exit code 0.
                    if (stopRequested) {
                        return new ProcessResult(false, exit, "Stop request sent to Defender. Check Protection History to confirm whether the scan stopped. " + tail);
                    }
                    // Exit 0 counts as success, but the verdicts themselves come from the history
                    // query that done() starts.
                    if (exit == 0) {
                        return new ProcessResult(true, exit, label + " finished. Refresh Defender detections to review its recorded results. " + tail);
                    }
                    return new ProcessResult(false, exit, label + " ended with Defender exit code " + exit + ". Review Windows Security and the scan log. " + tail);
                } catch (Exception exception) {
                    // Launch and I/O failures become an unsuccessful result with exit code -1
                    // instead of an exception in done().
                    return new ProcessResult(false, -1, "Could not run Defender scan: " + exception.getMessage());
                } finally {
                    // Clears the shared handle on every return path, including the still-running
                    // one, before the temporary log is deleted.
                    scanProcess = null;
                    // The log is removed whether the scan succeeded or not; only the tail kept in
                    // the message survives.
                    if (redirectedOutput != null) {
                        try {
                            Files.deleteIfExists(redirectedOutput);
                        } catch (IOException ignored) {
                            // The random temporary log is non-critical.
                        }
                    }
                }
            }

            @Override
            protected void done() {
                // Runs on the event thread. The flags and controls are restored before the result
                // is read, so they reset even if get() throws.
                scanRunning = false;
                // The scan buttons are re-enabled and Stop is disabled again, ready for the next
                // scan.
                setScanControlsEnabled(true);
                stopScanButton.setEnabled(false);
                progressBar.setIndeterminate(false);
                progressBar.setValue(0);
                progressBar.setVisible(false);
                try {
                    // doInBackground catches its own exceptions, so get() here fails only through
                    // interruption or cancellation of the worker.
                    ProcessResult result = get();
                    statusLabel.setText(result.message);
                    logActivity("[" + LocalDateTime.now() + "] " + result.message);
                    // Both queries run again after every scan, so new detections and the new
                    // last-scan time appear without a manual refresh.
                    refreshDetectionHistory();
                    refreshDefenderStatus();
                } catch (Exception exception) {
                    // A failed get() leaves only a generic message, plus the exception text in the
                    // activity log.
                    statusLabel.setText("Could not retrieve scan status.");
                    logActivity(statusLabel.getText() + " " + exception.getMessage());
                }
            }
        }.execute();
    }

    /**
     * Sends Defender a scan-cancel command on a worker and flags the running scan to stop waiting.
     * The running MpCmdRun is not killed directly.
     */
    private void requestScanStop() {
        // Without a running scan, a stop request does nothing.
        if (!scanRunning) {
            return;
        }
        // The scan worker sees this flag on its next 500 ms poll and stops waiting for the
        // process.
        stopRequested = true;
        // Disabled at once, so repeated clicks do not launch several cancel commands.
        stopScanButton.setEnabled(false);
        statusLabel.setText("Sending Defender scan-cancel request…");
        logActivity("User requested scan stop.");
        // The cancel command runs off the event thread, because it may wait up to 20 seconds.
        new SwingWorker<String, Void>() {
            @Override
            protected String doInBackground() {
                // The executable is located again instead of reusing the scan worker's path.
                Path mpCmdRun = findMpCmdRun();
                if (mpCmdRun == null) {
                    return "MpCmdRun.exe not found; could not request cancellation.";
                }
                Path redirectedOutput = null;
                try {
                    // The cancel command's output also goes to a temporary file, which is deleted
                    // in finally.
                    redirectedOutput = Files.createTempFile("rex-defender-cancel-", ".log");
                    // A separate MpCmdRun invocation with -Scan -Cancel, independent of the scan
                    // process.
                    Process cancel = new ProcessBuilder(mpCmdRun.toString(), "-Scan", "-Cancel")
                            .redirectErrorStream(true)
                            .redirectOutput(redirectedOutput.toFile())
                            .start();
                    // Waits at most 20 seconds; a hung cancel command is killed below.
                    boolean completed = cancel.waitFor(20, TimeUnit.SECONDS);
                    // The output is read before the timeout check, but on a timeout the returned
                    // message omits it.
                    String response = Files.readString(redirectedOutput, StandardCharsets.UTF_8).trim();
                    // On a timeout the cancel process is force-killed, and the user is pointed to
                    // Windows Security for the real state.
                    if (!completed) {
                        cancel.destroyForcibly();
                        return "Defender cancel command timed out. Check Windows Security.";
                    }
                    // For example, exit 0 with empty output gives "Defender cancel command exit 0.
                    // Check Windows Security…", and output text is appended after a colon.
                    return "Defender cancel command exit " + cancel.exitValue() + (response.isBlank() ? ". Check Windows Security to confirm whether the scan stopped." : ": " + response);
                } catch (Exception exception) {
                    return "Could not request Defender cancellation: " + exception.getMessage();
                } finally {
                    if (redirectedOutput != null) {
                        try {
                            Files.deleteIfExists(redirectedOutput);
                        } catch (IOException ignored) {
                            // Temporary file deletion is best effort.
                        }
                    }
                }
            }

            @Override
            protected void done() {
                // Runs on the event thread and shows the cancel outcome; the scan worker reports
                // separately when it finishes.
                try {
                    String message = get();
                    statusLabel.setText(message);
                    logActivity(message);
                } catch (Exception exception) {
                    logActivity("Cancel request error: " + exception.getMessage());
                }
            }
        }.execute();
    }

    /**
     * Finds MpCmdRun.exe. It tries the platform folders under ProgramData first, then the fixed
     * Program Files location, and returns null when neither has the file.
     */
    private Path findMpCmdRun() {
        // A missing ProgramData variable skips the platform search entirely.
        String programData = System.getenv("ProgramData");
        if (programData != null) {
            // Each subfolder of Platform may hold its own copy of MpCmdRun.exe.
            Path platform = Paths.get(programData, "Microsoft", "Windows Defender", "Platform");
            if (Files.isDirectory(platform)) {
                // try-with-resources closes the directory stream that Files.list opens.
                try (Stream<Path> versions = Files.list(platform)) {
                    // Folder names are compared as text, character by character, in descending
                    // order, and the first folder that holds the executable wins.
                    List<Path> directories = versions
                            .filter(Files::isDirectory)
                            .sorted(Comparator.comparing((Path path) -> path.getFileName().toString()).reversed())
                            .toList();
                    // A folder without the executable is skipped, and the search moves on to the
                    // next name in the order.
                    for (Path version : directories) {
                        Path candidate = version.resolve("MpCmdRun.exe");
                        if (Files.isRegularFile(candidate)) {
                            return candidate;
                        }
                    }
                } catch (IOException ignored) {
                    // Fall through to the Program Files location.
                }
            }
        }
        // The fallback is used when ProgramData is unset, its Platform folder is missing, the
        // listing fails, or no subfolder holds the file.
        String programFiles = System.getenv("ProgramFiles");
        if (programFiles != null) {
            Path candidate = Paths.get(programFiles, "Windows Defender", "MpCmdRun.exe");
            if (Files.isRegularFile(candidate)) {
                return candidate;
            }
        }
        // Callers treat null as "Defender command line not available".
        return null;
    }

    /**
     * Shows "Checking…" at once, queries Defender status on a worker, and applies the result on
     * the event thread. Every failure is converted into an unavailable status.
     */
    private void refreshDefenderStatus() {
        // Non-Windows systems get an unavailable status at once, without starting any process.
        if (!isWindows()) {
            applyDefenderStatus(DefenderStatus.unavailable("Windows Defender status is available on Windows only."));
            return;
        }
        // Only the two scan-page labels show "Checking…"; the other labels keep their last values
        // until the result arrives.
        defenderStatusLabel.setText("Checking Microsoft Defender…");
        realTimeValueLabel.setText("Checking…");
        // Each call starts its own worker; nothing stops two status queries from running at the
        // same time.
        new SwingWorker<DefenderStatus, Void>() {
            @Override
            protected DefenderStatus doInBackground() {
                return queryDefenderStatus();
            }

            @Override
            protected void done() {
                try {
                    // get() rethrows worker failures; they become an unavailable status carrying
                    // the exception message.
                    applyDefenderStatus(get());
                } catch (Exception exception) {
                    applyDefenderStatus(DefenderStatus.unavailable(exception.getMessage()));
                }
            }
        }.execute();
    }

    /**
     * Runs Get-MpComputerStatus through PowerShell and parses name=value lines into a map. It
     * returns an unavailable status on a timeout, a non-zero exit, a missing
     * RealTimeProtectionEnabled line, or any exception.
     */
    private DefenderStatus queryDefenderStatus() {
        Path outputFile = null;
        // The script prints one "Name=value" line for each of twelve status properties. [string]
        // turns each value into text, so booleans appear as True or False.
        String script = "$ErrorActionPreference='Stop'; $s=Get-MpComputerStatus -ErrorAction Stop; "
                + "$names=@('RealTimeProtectionEnabled','AntivirusEnabled','AMServiceEnabled','BehaviorMonitorEnabled',"
                + "'OnAccessProtectionEnabled','IoavProtectionEnabled','AntivirusSignatureAge','AntivirusSignatureVersion',"
                + "'AntivirusSignatureLastUpdated','QuickScanEndTime','FullScanEndTime','AMRunningMode'); "
                + "foreach($n in $names){ Write-Output ($n+'='+[string]$s.$n) }";
        try {
            // Output goes to a temporary file, which is read after the process exits and deleted
            // in finally.
            outputFile = Files.createTempFile("rex-defender-status-", ".txt");
            // -NoProfile and -NonInteractive keep user profile scripts and prompts out of the
            // output, and -ExecutionPolicy Bypass applies only to this one process.
            Process process = new ProcessBuilder("powershell.exe", "-NoLogo", "-NoProfile", "-NonInteractive",
                    "-ExecutionPolicy", "Bypass", "-Command", script)
                    .redirectErrorStream(true)
                    .redirectOutput(outputFile.toFile())
                    .start();
            // A 20 second limit; a hung query is force-killed and reported as a timeout.
            if (!process.waitFor(20, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                return DefenderStatus.unavailable("Timed out querying Defender status.");
            }
            // The file is read as UTF-8 text.
            String text = Files.readString(outputFile, StandardCharsets.UTF_8);
            // On failure the captured output, cut to 220 characters, becomes the message shown to
            // the user.
            if (process.exitValue() != 0) {
                return DefenderStatus.unavailable(text.isBlank() ? "Microsoft Defender status is unavailable." : truncate(text.trim(), 220));
            }
            Map<String, String> values = new LinkedHashMap<>();
            // \R splits on any line-break form, so CRLF output from PowerShell parses the same as
            // LF.
            for (String line : text.split("\\R")) {
                int separator = line.indexOf('=');
                // Splits at the first '=', so "Name=a=b" keeps "a=b" as the value, while lines
                // without '=' or starting with '=' are skipped.
                if (separator > 0) {
                    values.put(line.substring(0, separator).trim(), line.substring(separator + 1).trim());
                }
            }
            // Without the real-time key the output is treated as unusable, even if other keys
            // parsed.
            if (!values.containsKey("RealTimeProtectionEnabled")) {
                return DefenderStatus.unavailable("Defender returned no real-time protection status.");
            }
            // An available status carries an empty message; only unavailable statuses carry
            // explanatory text.
            return new DefenderStatus(true, values, "");
        } catch (Exception exception) {
            return DefenderStatus.unavailable("Could not query Defender status: " + exception.getMessage());
        } finally {
            if (outputFile != null) {
                try {
                    Files.deleteIfExists(outputFile);
                } catch (IOException ignored) {
                    // Best-effort temporary-file cleanup.
                }
            }
        }
    }

    /**
     * Writes one status result into every label that shows Defender state, both the scan-page
     * fields and the keyed labels on the Real-Time page. It runs on the event thread.
     */
    private void applyDefenderStatus(DefenderStatus status) {
        // Stored for later readers such as exportReport and updateReportText.
        defenderStatus = status;
        // The unavailable branch sets every value to "Unavailable" and returns before any map
        // lookup.
        if (!status.available) {
            defenderStatusLabel.setText("Status unavailable");
            realTimeValueLabel.setText("Unavailable");
            signatureAgeLabel.setText("Unavailable");
            lastScanLabel.setText("Unavailable");
            defenderStatusLabel.setForeground(dangerColor());
            antivirusDetailLabel.setText(status.message);
            // setStatusValue writes only into labels that exist. If the Real-Time page is not
            // built yet, these calls change nothing, and the page gets its values from the refresh
            // its first visit triggers.
            setStatusValue("rtHeroStatus", "Status unavailable");
            setStatusValue("rtHeroDetail", status.message);
            setStatusValue("avDetail", "Unavailable");
            setStatusValue("rtDetail", "Unavailable");
            setStatusValue("behaviorDetail", "Unavailable");
            setStatusValue("accessDetail", "Unavailable");
            setStatusValue("ioavDetail", "Unavailable");
            setStatusValue("signatureDetail", "Unavailable");
            // Every unavailable result is logged with its message.
            logActivity("Defender status unavailable: " + status.message);
            repaint();
            return;
        }

        // A missing key reads as "" and so counts as false. An absent property therefore shows as
        // OFF or Disabled rather than unknown.
        boolean realTime = isTruthy(status.value("RealTimeProtectionEnabled"));
        boolean antivirus = isTruthy(status.value("AntivirusEnabled"));
        boolean service = isTruthy(status.value("AMServiceEnabled"));
        defenderStatusLabel.setText(realTime ? "REAL-TIME PROTECTION · ON" : "REAL-TIME PROTECTION · OFF");
        defenderStatusLabel.setForeground(realTime ? successColor() : dangerColor());
        realTimeValueLabel.setText(realTime ? "ON" : "OFF");
        realTimeValueLabel.setForeground(realTime ? successColor() : dangerColor());
        // AMRunningMode is shown only when Defender reported a non-blank value.
        String mode = status.value("AMRunningMode");
        // For example: "Antivirus: Enabled · Service: Running", followed by " · Mode: " and the
        // reported text when present.
        antivirusDetailLabel.setText("Antivirus: " + (antivirus ? "Enabled" : "Disabled") + " · Service: " + (service ? "Running" : "Stopped") + (mode.isBlank() ? "" : " · Mode: " + mode));
        // The Real-Time page mirrors the exact header texts built above.
        setStatusValue("rtHeroStatus", defenderStatusLabel.getText());
        setStatusValue("rtHeroDetail", antivirusDetailLabel.getText());
        setStatusValue("avDetail", (antivirus ? "Enabled" : "Disabled") + " · " + (service ? "Service running" : "Service stopped"));
        setStatusValue("rtDetail", realTime ? "ON — real-time scanning enabled" : "OFF — real-time scanning disabled");
        setStatusValue("behaviorDetail", isTruthy(status.value("BehaviorMonitorEnabled")) ? "Enabled" : "Disabled");
        setStatusValue("accessDetail", isTruthy(status.value("OnAccessProtectionEnabled")) ? "Enabled" : "Disabled");
        setStatusValue("ioavDetail", isTruthy(status.value("IoavProtectionEnabled")) ? "Enabled" : "Disabled");
        // The age and version stay as raw strings; a blank value switches to the fallback wording
        // below.
        String age = status.value("AntivirusSignatureAge");
        String version = status.value("AntivirusSignatureVersion");
        // This label exists only as a field here; its text is still refreshed with each result.
        signatureAgeLabel.setText(age.isBlank() ? "Version available" : "Age " + age + " day(s)");
        // Only QuickScanEndTime feeds the LAST SCAN card; FullScanEndTime is fetched but not
        // shown.
        lastScanLabel.setText(formatScanTime(status.value("QuickScanEndTime")));
        setStatusValue("signatureDetail", "Version " + (version.isBlank() ? "not reported" : version) + " · age " + (age.isBlank() ? "unknown" : age + " day(s)"));
        // Logs the raw booleans and version for the session report.
        logActivity("Defender status refreshed: AV=" + antivirus + ", RealTimeProtection=" + realTime + ", signatures=" + version + ".");
        repaint();
    }

    /**
     * Queries Get-NetFirewallProfile on a worker and writes the Domain, Private and Public states
     * into their cards. An empty result shows every profile as Unknown.
     */
    private void refreshFirewallStatus() {
        if (!isWindows()) {
            firewallStatusLabel.setText("Firewall status is available on Windows only.");
            return;
        }
        // Shown until the worker's done() replaces it.
        firewallStatusLabel.setText("Querying Windows Firewall profiles…");
        new SwingWorker<Map<String, String>, Void>() {
            @Override
            protected Map<String, String> doInBackground() {
                return queryFirewallProfiles();
            }

            @Override
            protected void done() {
                try {
                    // The field is replaced wholesale. firewallProfileText reads the new map
                    // immediately after.
                    firewallProfiles = get();
                    domainProfileLabel.setText(firewallProfileText("Domain"));
                    privateProfileLabel.setText(firewallProfileText("Private"));
                    publicProfileLabel.setText(firewallProfileText("Public"));
                    // An empty map means the query failed or timed out, because
                    // queryFirewallProfiles returns an empty map on every error path.
                    firewallStatusLabel.setText(firewallProfiles.isEmpty() ? "Firewall profile status unavailable; open Windows Firewall to inspect." : "Status returned by Get-NetFirewallProfile.");
                } catch (Exception exception) {
                    firewallStatusLabel.setText("Could not retrieve firewall status.");
                }
                repaint();
            }
        }.execute();
    }

    /**
     * Runs one PowerShell pipeline that prints "Name=Enabled" for each firewall profile. It
     * returns the parsed map, or an empty map on a timeout, a non-zero exit or any exception.
     */
    private Map<String, String> queryFirewallProfiles() {
        Path outputFile = null;
        // Created before the try, so each error path can return the same empty map.
        Map<String, String> values = new LinkedHashMap<>();
        // [string] turns the Enabled value into text such as True or False, which isTruthy later
        // interprets.
        String script = "$ErrorActionPreference='Stop'; Get-NetFirewallProfile -ErrorAction Stop | ForEach-Object { Write-Output ($_.Name+'='+[string]$_.Enabled) }";
        try {
            outputFile = Files.createTempFile("rex-firewall-status-", ".txt");
            Process process = new ProcessBuilder("powershell.exe", "-NoLogo", "-NoProfile", "-NonInteractive",
                    "-ExecutionPolicy", "Bypass", "-Command", script)
                    .redirectErrorStream(true)
                    .redirectOutput(outputFile.toFile())
                    .start();
            // A 15 second limit; on a timeout the process is killed and the empty map returned.
            if (!process.waitFor(15, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                return values;
            }
            // Partial output from a failing run is ignored, not parsed.
            if (process.exitValue() != 0) {
                return values;
            }
            // Lines split at the first '=', the same rule used by the Defender status parser.
            for (String line : Files.readAllLines(outputFile, StandardCharsets.UTF_8)) {
                int separator = line.indexOf('=');
                if (separator > 0) {
                    values.put(line.substring(0, separator).trim(), line.substring(separator + 1).trim());
                }
            }
            return values;
        } catch (Exception exception) {
            // Every exception yields the empty map, so callers never see an exception from this
            // method.
            return values;
        } finally {
            if (outputFile != null) {
                try {
                    Files.deleteIfExists(outputFile);
                } catch (IOException ignored) {
                    // Best-effort cleanup only.
                }
            }
        }
    }

    /**
     * Maps one profile name to display text. A profile absent from the map reads Unknown, and a
     * present one reads ON or OFF.
     */
    private String firewallProfileText(String profile) {
        // The lookup is case-sensitive, so the name must match PowerShell's output exactly, for
        // example "Domain".
        String enabled = firewallProfiles.get(profile);
        if (enabled == null) {
            return "Unknown";
        }
        return isTruthy(enabled) ? "ON · Enabled" : "OFF · Disabled";
    }

    /**
     * Starts a detection-history query on a worker. Its done() decides from
     * detectionQuerySucceeded whether to replace detections, updates the summary labels, and
     * re-renders the filtered table.
     */
    private void refreshDetectionHistory() {
        // Only this filter-row button is disabled during the query; it is re-enabled first in
        // done().
        refreshButton.setEnabled(false);
        statusLabel.setText("Loading Windows Defender Protection History…");
        // The tooltip is replaced with the final query message once the query finishes.
        statusLabel.setToolTipText("Windows Defender Operational history is queried first; Defender cmdlets are a bounded fallback.");
        // The worker returns the parsed list; the success flag and the message travel separately
        // through the volatile fields.
        new SwingWorker<List<DetectionRecord>, Void>() {
            @Override
            protected List<DetectionRecord> doInBackground() {
                return queryDetectionHistory();
            }

            @Override
            protected void done() {
                refreshButton.setEnabled(true);
                try {
                    // Records are parsed even on failure, but they are used only when the flag
                    // says success.
                    List<DetectionRecord> records = get();
                    // Success replaces the list wholesale. On failure the previous records stay,
                    // so a transient error does not blank the table.
                    if (detectionQuerySucceeded) {
                        detections.clear();
                        detections.addAll(records);
                    }
                    // Every finished query restarts at the first page, whatever page was showing
                    // before.
                    pageIndex = 0;
                    // Three outcomes: success shows the new count, failure with nothing cached
                    // shows unavailable, and failure with cached records keeps them. For example,
                    // a failed refresh after 12 records shows "Last loaded Defender records · 12
                    // (refresh failed)".
                    if (detectionQuerySucceeded) {
                        detectionSummaryLabel.setText("Detected threats · " + records.size() + " record(s)");
                        recordCountLabel.setText(Integer.toString(records.size()));
                        statusLabel.setText(detectionStatusMessage);
                    } else if (detections.isEmpty()) {
                        // Shown when no records were ever loaded successfully this session.
                        detectionSummaryLabel.setText("Defender history unavailable");
                        recordCountLabel.setText("—");
                        statusLabel.setText(truncate(detectionStatusMessage, 150));
                    } else {
                        // The kept list's size is shown, not the size of the failed query's
                        // result.
                        detectionSummaryLabel.setText("Last loaded Defender records · " + detections.size() + " (refresh failed)");
                        recordCountLabel.setText(Integer.toString(detections.size()));
                        statusLabel.setText("Refresh failed; keeping the last successfully loaded Defender records. " + truncate(detectionStatusMessage, 110));
                    }
                    // The tooltip carries the full message, while the label shows a shortened
                    // form.
                    statusLabel.setToolTipText(detectionStatusMessage);
                    logActivity("Detection query: " + detectionStatusMessage);
                    // The report text is rebuilt before filtering, so the Scan Reports page
                    // reflects the same list as the table.
                    updateReportText();
                    applyDetectionFilters();
                } catch (Exception exception) {
                    // Reached only if get() itself fails. The flag and the message are set here,
                    // on the event thread, to match.
                    detectionQuerySucceeded = false;
                    detectionStatusMessage = "Could not retrieve Defender detection status: " + exception.getMessage();
                    detectionSummaryLabel.setText("Defender history unavailable");
                    recordCountLabel.setText("—");
                    statusLabel.setText(truncate(detectionStatusMessage, 150));
                    statusLabel.setToolTipText(detectionStatusMessage);
                    logActivity(detectionStatusMessage);
                    writeDiagnosticLog(detectionStatusMessage);
                    applyDetectionFilters();
                }
            }
        }.execute();
    }

    /**
     * Loads Defender's Protection History from the Windows Defender
     * Operational event log, falling back to Defender cmdlets when no events
     * are returned.
     */
    private List<DetectionRecord> queryDetectionHistory() {
        // Returned on every path, so callers always get a list, possibly empty, never null.
        List<DetectionRecord> records = new ArrayList<>();
        Path outputFile = null;
        // Reset at the start, so a reader sees "not succeeded" while the query is in flight.
        detectionQuerySucceeded = false;
        // The in-progress message stays until one of the outcome branches below replaces it.
        detectionStatusMessage = "Querying Windows Defender Protection History…";
        // The script reads up to 500 Defender Operational events with IDs 1006–1008 and 1116–1119,
        // taking each field from named event data with fallbacks. Event ID sets the status:
        // 1116/1006 Detected, 1117/1007 Action taken, 1118/1008/1119 Action not confirmed. Only
        // when this yields no rows does it use Get-MpThreat and up to 300 Get-MpThreatDetection
        // items, joined on ThreatID. It writes each row as nine Base64 fields after REXROW:, then
        // one REXINFO, REXERROR or REXEMPTY marker.
        String script = (""
                + "$ErrorActionPreference = 'Stop'\n"
                + "$rows = New-Object System.Collections.Generic.List[object]\n"
                + "$errors = New-Object System.Collections.Generic.List[string]\n"
                + "$source = ''\n"
                + "$eventIds = @(1006,1007,1008,1116,1117,1118,1119)\n\n"
                + "# Primary source: Defender Operational events mirror Windows Security history.\n"
                + "try {\n"
                + "    $events = @(Get-WinEvent -FilterHashtable @{LogName='Microsoft-Windows-Windows Defender/Operational'; Id=$eventIds} -MaxEvents 500 -ErrorAction Stop)\n"
                + "    foreach ($ev in $events) {\n"
                + "        $data = @{}\n"
                + "        try {\n"
                + "            $xml = [xml]$ev.ToXml()\n"
                + "            foreach ($node in @($xml.Event.EventData.Data)) {\n"
                + "                if ($node -and $node.Name) { $data[[string]$node.Name] = [string]$node.InnerText }\n"
                + "            }\n"
                + "        } catch { }\n"
                + "        $name = [string]$data['Threat Name']\n"
                + "        if ([string]::IsNullOrWhiteSpace($name)) { $name = [string]$data['Name'] }\n"
                + "        if ([string]::IsNullOrWhiteSpace($name)) { $name = 'Microsoft Defender detection' }\n"
                + "        $id = [string]$data['ID']\n"
                + "        if ([string]::IsNullOrWhiteSpace($id)) { $id = [string]$data['Threat ID'] }\n"
                + "        if ([string]::IsNullOrWhiteSpace($id)) { $id = 'Event ' + [string]$ev.Id + ' / Record ' + [string]$ev.RecordId }\n"
                + "        $severity = [string]$data['Severity Name']\n"
                + "        if ([string]::IsNullOrWhiteSpace($severity)) { $severity = [string]$data['Severity'] }\n"
                + "        if ([string]::IsNullOrWhiteSpace($severity)) { $severity = 'Unknown' }\n"
                + "        $category = [string]$data['Category Name']\n"
                + "        if ([string]::IsNullOrWhiteSpace($category)) { $category = [string]$data['Category'] }\n"
                + "        if ([string]::IsNullOrWhiteSpace($category)) { $category = 'Defender event' }\n"
                + "        $resource = [string]$data['Path']\n"
                + "        if ([string]::IsNullOrWhiteSpace($resource)) { $resource = [string]$data['Resource'] }\n"
                + "        if ([string]::IsNullOrWhiteSpace($resource)) { $resource = 'Windows Defender Operational event ' + [string]$ev.Id }\n"
                + "        $actionName = [string]$data['Action Name']\n"
                + "        $actionStatus = [string]$data['Action Status']\n"
                + "        $action = (($actionName + ' ' + $actionStatus).Trim())\n"
                + "        if ([string]::IsNullOrWhiteSpace($action)) { $action = 'Defender event ID ' + [string]$ev.Id }\n"
                + "        $eventId = [int]$ev.Id\n"
                + "        if ($eventId -in @(1116,1006)) { $status = 'Detected (Defender event)' }\n"
                + "        elseif ($eventId -in @(1117,1007)) { $status = 'Action taken (Defender event)' }\n"
                + "        elseif ($eventId -in @(1118,1008,1119)) { $status = 'Action not confirmed' }\n"
                + "        else { $status = 'Recorded history' }\n"
                + "        $date = if ($ev.TimeCreated) { ([datetime]$ev.TimeCreated).ToString('yyyy-MM-dd HH:mm:ss') } else { '' }\n"
                + "        $active = if ($eventId -in @(1116,1006)) {'Unknown'} else {'False'}\n"
                + "        [void]$rows.Add([pscustomobject]@{Date=$date; Name=$name; Id=$id; Status=$status; Resource=$resource; Severity=$severity; Category=$category; Active=$active; Action=$action})\n"
                + "    }\n"
                + "    if ($rows.Count -gt 0) { $source = 'Windows Defender Operational event log' }\n"
                + "} catch { [void]$errors.Add('Defender Operational event log: ' + $_.Exception.Message) }\n\n"
                + "# Bounded fallback: only call Defender cmdlets when no operational events were returned.\n"
                + "# Avoid per-record Get-MpThreatCatalog calls; those made larger histories exceed the old 45s timeout.\n"
                + "if ($rows.Count -eq 0) {\n"
                + "    $activeItems = @()\n"
                + "    $items = @()\n"
                + "    try { $activeItems = @(Get-MpThreat -ErrorAction Stop) }\n"
                + "    catch { [void]$errors.Add('Get-MpThreat: ' + $_.Exception.Message) }\n"
                + "    try {\n"
                + "        $items = @(Get-MpThreatDetection -ErrorAction Stop | Select-Object -First 300)\n"
                + "    } catch { [void]$errors.Add('Get-MpThreatDetection: ' + $_.Exception.Message) }\n"
                + "    $active = @{}\n"
                + "    foreach ($t in $activeItems) {\n"
                + "        $tid = [string]$t.ThreatID\n"
                + "        if (-not [string]::IsNullOrWhiteSpace($tid)) { $active[$tid] = $t }\n"
                + "    }\n"
                + "    foreach ($d in $items) {\n"
                + "        $id = [string]$d.ThreatID\n"
                + "        if ([string]::IsNullOrWhiteSpace($id)) { $id = [string]$d.DetectionID }\n"
                + "        $name = [string]$d.ThreatName\n"
                + "        if ([string]::IsNullOrWhiteSpace($name) -and $active.ContainsKey($id)) { $name = [string]$active[$id].ThreatName }\n"
                + "        if ([string]::IsNullOrWhiteSpace($name)) { $name = 'Microsoft Defender threat ' + $id }\n"
                + "        $resource = (@($d.Resources) -join '; ')\n"
                + "        $severity = [string]$d.SeverityName\n"
                + "        if ([string]::IsNullOrWhiteSpace($severity)) { $severity = [string]$d.Severity }\n"
                + "        if ([string]::IsNullOrWhiteSpace($severity)) { $severity = 'Unknown' }\n"
                + "        $category = [string]$d.CategoryName\n"
                + "        if ([string]::IsNullOrWhiteSpace($category)) { $category = 'Defender detection' }\n"
                + "        $activeState = 'False'\n"
                + "        if ($active.ContainsKey($id) -and [string]$active[$id].IsActive -eq 'True') { $activeState = 'True' }\n"
                + "        $actionSuccess = [string]$d.ActionSuccess\n"
                + "        $status = if ($activeState -eq 'True') {'Active — action needed'} elseif ($actionSuccess -eq 'True') {'Handled by Defender'} elseif ($actionSuccess -eq 'False') {'Action not confirmed'} else {'Recorded history'}\n"
                + "        $date = if ($d.InitialDetectionTime) { ([datetime]$d.InitialDetectionTime).ToString('yyyy-MM-dd HH:mm:ss') } else { '' }\n"
                + "        [void]$rows.Add([pscustomobject]@{Date=$date; Name=$name; Id=$id; Status=$status; Resource=$resource; Severity=$severity; Category=$category; Active=$activeState; Action=$actionSuccess})\n"
                + "    }\n"
                + "    foreach ($t in $activeItems) {\n"
                + "        $id = [string]$t.ThreatID\n"
                + "        if ([string]::IsNullOrWhiteSpace($id) -or [string]$t.IsActive -ne 'True') { continue }\n"
                + "        $exists = $false\n"
                + "        foreach ($r in $rows) { if ([string]$r.Id -eq $id) { $exists = $true; break } }\n"
                + "        if ($exists) { continue }\n"
                + "        $name = [string]$t.ThreatName\n"
                + "        if ([string]::IsNullOrWhiteSpace($name)) { $name = 'Microsoft Defender threat ' + $id }\n"
                + "        $resource = (@($t.Resources) -join '; ')\n"
                + "        [void]$rows.Add([pscustomobject]@{Date=''; Name=$name; Id=$id; Status='Active — action needed'; Resource=$resource; Severity='Unknown'; Category='Defender detection'; Active='True'; Action='Active threat inventory'})\n"
                + "    }\n"
                + "    if ($rows.Count -gt 0) { $source = 'Microsoft Defender cmdlet fallback' }\n"
                + "}\n\n"
                + "foreach ($r in $rows) {\n"
                + "    $v = @([string]$r.Date,[string]$r.Name,[string]$r.Id,[string]$r.Status,[string]$r.Resource,[string]$r.Severity,[string]$r.Category,[string]$r.Active,[string]$r.Action)\n"
                + "    $encoded = ($v | ForEach-Object { [Convert]::ToBase64String([Text.Encoding]::UTF8.GetBytes([string]$_)) }) -join '|'\n"
                + "    Write-Output ('REXROW:' + $encoded)\n"
                + "}\n"
                + "if ($rows.Count -gt 0) {\n"
                + "    $message = 'Loaded ' + $rows.Count + ' real record(s) from ' + $source + '.'\n"
                + "    if ($errors.Count -gt 0) { $message += ' Some sources were unavailable: ' + ($errors -join '; ') }\n"
                + "    Write-Output ('REXINFO:' + [Convert]::ToBase64String([Text.Encoding]::UTF8.GetBytes($message)))\n"
                + "    exit 0\n"
                + "}\n"
                + "if ($errors.Count -gt 0) {\n"
                + "    $message = $errors -join '; '\n"
                + "    Write-Output ('REXERROR:' + [Convert]::ToBase64String([Text.Encoding]::UTF8.GetBytes($message)))\n"
                + "    exit 2\n"
                + "}\n"
                + "$message = 'No Defender detection records were returned by the Operational event log or Defender cmdlets. This is not proof that the PC is malware-free; check Windows Security > Protection history.'\n"
                + "Write-Output ('REXEMPTY:' + [Convert]::ToBase64String([Text.Encoding]::UTF8.GetBytes($message)))\n"
                + "exit 0\n").strip();
        // Output is written to a temporary file and parsed after exit. The finally block deletes
        // it.
        try {
            outputFile = Files.createTempFile("rex-defender-detections-", ".txt");
            // -EncodedCommand expects Base64 of UTF-16LE text, so the multi-line script with its
            // quotes passes through the command line intact.
            String encodedScript = Base64.getEncoder().encodeToString(script.getBytes(StandardCharsets.UTF_16LE));
            // The same isolated flags as the status query: no profile, no prompts, and an
            // execution policy override for this process only.
            Process process = new ProcessBuilder("powershell.exe", "-NoLogo", "-NoProfile", "-NonInteractive",
                    "-ExecutionPolicy", "Bypass", "-EncodedCommand", encodedScript)
                    .redirectErrorStream(true)
                    .redirectOutput(outputFile.toFile())
                    .start();
            // A 28 second limit. On a timeout the process is killed, failure is recorded, and an
            // empty list is returned.
            if (!process.waitFor(28, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                detectionQuerySucceeded = false;
                // The timeout message is logged here and again by the finally block, so a timeout
                // produces two diagnostic lines.
                detectionStatusMessage = "Windows Defender history query timed out after 28 seconds. Operational event history is queried first; check Windows Security > Protection history and the local diagnostic log.";
                writeDiagnosticLog(detectionStatusMessage);
                return records;
            }

            // Read as UTF-8; each Base64 field decodes to UTF-8 text, independent of the console
            // encoding.
            String text = Files.readString(outputFile, StandardCharsets.UTF_8);
            // Each marker keeps only its last occurrence; the script writes at most one of each.
            String errorMessage = "";
            String infoMessage = "";
            // This local holds the REXEMPTY text and is unrelated to the table's emptyMessage
            // field, which it hides inside this method.
            String emptyMessage = "";
            // Lines without a known prefix, such as stray console output, are skipped silently.
            for (String line : text.split("\\R")) {
                // Trimming removes padding or carriage returns before the prefix tests.
                line = line.trim();
                try {
                    if (line.startsWith("REXROW:")) {
                        // The -1 limit keeps trailing empty fields. An empty Action encodes to "",
                        // so a row ends with "|"; without -1 that field would be dropped, and the
                        // 8-part row would be rejected below.
                        String[] parts = line.substring("REXROW:".length()).split("\\|", -1);
                        // A row must have exactly nine fields in the order Date, Name, Id, Status,
                        // Resource, Severity, Category, Active, Action, matching the
                        // DetectionRecord constructor.
                        if (parts.length == 9) {
                            // Base64 lets names and paths contain '|' or line breaks without
                            // breaking this one-line-per-row format.
                            records.add(new DetectionRecord(
                                    decodeBase64Utf8(parts[0]), decodeBase64Utf8(parts[1]), decodeBase64Utf8(parts[2]),
                                    decodeBase64Utf8(parts[3]), decodeBase64Utf8(parts[4]), decodeBase64Utf8(parts[5]),
                                    decodeBase64Utf8(parts[6]), decodeBase64Utf8(parts[7]), decodeBase64Utf8(parts[8])));
                        }
                    } else if (line.startsWith("REXINFO:")) {
                        // REXINFO is written only when rows exist, and holds the count and source
                        // text.
                        infoMessage = decodeBase64Utf8(line.substring("REXINFO:".length()));
                    } else if (line.startsWith("REXEMPTY:")) {
                        emptyMessage = decodeBase64Utf8(line.substring("REXEMPTY:".length()));
                    } else if (line.startsWith("REXERROR:")) {
                        errorMessage = decodeBase64Utf8(line.substring("REXERROR:".length()));
                    }
                } catch (IllegalArgumentException ignored) {
                    // Keep valid rows even if an unrelated console line is present.
                }
            }
            // Success needs exit 0 and no REXERROR line. After that the priority is REXINFO, then
            // REXEMPTY, then bare rows, and finally nothing parseable, which counts as failure.
            if (process.exitValue() == 0 && errorMessage.isBlank()) {
                // With REXINFO present, its decoded text becomes the status message shown to the
                // user.
                if (!infoMessage.isBlank()) {
                    detectionQuerySucceeded = true;
                    detectionStatusMessage = infoMessage;
                } else if (!emptyMessage.isBlank()) {
                    detectionQuerySucceeded = true;
                    detectionStatusMessage = emptyMessage;
                } else if (!records.isEmpty()) {
                    // Rows without any marker still count as success, and the message notes that
                    // the marker was missing.
                    detectionQuerySucceeded = true;
                    detectionStatusMessage = "Loaded " + records.size() + " Defender records; result details were parsed but the status marker was missing.";
                } else {
                    // Exit 0 with no markers and no rows is treated as failure, so a silent run
                    // does not replace the cached records.
                    detectionQuerySucceeded = false;
                    detectionStatusMessage = "PowerShell returned no parseable Defender result. Check the local diagnostic log.";
                }
            } else {
                // A non-zero exit or a REXERROR line means failure; the script exits with 2 when
                // every source failed.
                detectionQuerySucceeded = false;
                // The REXERROR text wins; otherwise the message gives the exit code and up to 300
                // characters of raw output.
                detectionStatusMessage = !errorMessage.isBlank()
                        ? errorMessage
                        : "PowerShell returned exit code " + process.exitValue() + " without a valid Defender result. " + truncate(text.trim(), 300);
            }
            // Rows parsed before a failure are still returned, but refreshDetectionHistory ignores
            // them when the flag is false.
            return records;
        } catch (Exception exception) {
            detectionQuerySucceeded = false;
            // The exception's class name is included, so messages that are null or vague still
            // identify the failure kind.
            detectionStatusMessage = "Defender detection query unavailable: " + exception.getClass().getSimpleName() + ": " + exception.getMessage();
            return records;
        } finally {
            // Writes one diagnostic line for every outcome, with the parsed row count and the
            // success flag.
            writeDiagnosticLog(detectionStatusMessage + " | parsed rows=" + records.size() + " | success=" + detectionQuerySucceeded);
            if (outputFile != null) {
                try {
                    Files.deleteIfExists(outputFile);
                } catch (IOException ignored) {
                    // Best-effort cleanup only.
                }
            }
        }
    }

    /** Appends a single-line entry to the local threat-scanner diagnostic log. */
    private void writeDiagnosticLog(String message) {
        try {
            // Without LOCALAPPDATA no log is written at all.
            String localAppData = System.getenv("LOCALAPPDATA");
            if (localAppData == null || localAppData.isBlank()) {
                return;
            }
            // The log lives in a fixed logs folder under the user's local app data. The folder is
            // created on first use.
            Path logDirectory = Paths.get(localAppData, "SolbeZa", "logs");
            Files.createDirectories(logDirectory);
            // Line breaks inside a message are collapsed to spaces, so each call writes exactly
            // one log line.
            String summary = message == null ? "Unknown detection query status" : message.replaceAll("[\r\n]+", " ");
            // CREATE with APPEND starts the file if it is missing and otherwise adds to its end.
            Files.writeString(logDirectory.resolve("threat-scanner.log"),
                    LocalDateTime.now() + " | " + summary + System.lineSeparator(),
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND);
        } catch (Exception ignored) {
            // Diagnostics must never interfere with antivirus history retrieval.
        }
    }

    /**
     * Decodes one Base64 field from the script's output as UTF-8 text.
     */
    private static String decodeBase64Utf8(String value) {
        // Malformed Base64 throws IllegalArgumentException, which the parser catches per line. An
        // empty field decodes to an empty string.
        return new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
    }

    /**
     * Rebuilds filteredDetections from detections using the search text and the two combos, clamps
     * the page index to the new page count, and re-renders.
     */
    private void applyDetectionFilters() {
        // Matching is case-insensitive: both the query and the searchable text are lower-cased
        // with Locale.ROOT.
        String query = searchField.getText().trim().toLowerCase(Locale.ROOT);
        // String.valueOf turns a null selection into "null", which then matches no record instead
        // of throwing.
        String selectedStatus = String.valueOf(statusFilter.getSelectedItem());
        String selectedSeverity = String.valueOf(severityFilter.getSelectedItem());
        // The filtered list is rebuilt from scratch each time; nothing depends on its previous
        // contents.
        filteredDetections.clear();
        for (DetectionRecord record : detections) {
            // Seven fields are joined with spaces, so a query may match any of them. Active and
            // actionStatus are not searched.
            String searchable = String.join(" ", nullToEmpty(record.detected), nullToEmpty(record.threatName), nullToEmpty(record.threatId), nullToEmpty(record.status), nullToEmpty(record.resource), nullToEmpty(record.severity), nullToEmpty(record.category)).toLowerCase(Locale.ROOT);
            // All three conditions must hold. Status and severity use exact equality, while the
            // text query only needs to be contained.
            if ((query.isEmpty() || searchable.contains(query))
                    && ("All statuses".equals(selectedStatus) || selectedStatus.equals(record.status))
                    && ("All severities".equals(selectedSeverity) || selectedSeverity.equals(record.severity))) {
                filteredDetections.add(record);
            }
        }
        // Clamps the page to the last page that exists. With 14 matches and pageIndex 4, the last
        // page is (14 − 1) / 6 = 2; with 0 matches, (−1) / 6 is 0 in integer division, so the page
        // is 0.
        pageIndex = Math.max(0, Math.min(pageIndex, Math.max(0, (filteredDetections.size() - 1) / PAGE_SIZE)));
        renderDetectionPage();
    }

    /**
     * Lets searchable text be joined without "null" appearing for missing fields.
     */
    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Refills the table with the current page of filteredDetections and picks the empty-table
     * message. It then updates the pager and the selection-dependent buttons.
     */
    private void renderDetectionPage() {
        pageDetections.clear();
        // Selection is cleared before the rows are removed, so no listener sees a selection
        // pointing at a vanished row.
        detectionTable.clearSelection();
        detectionTableModel.setRowCount(0);
        // Message priority: rows exist, then records exist but none match, then the query failed,
        // then the query succeeded with no records.
        if (!filteredDetections.isEmpty()) {
            emptyMessage = "";
        } else if (!detections.isEmpty()) {
            emptyMessage = "No Defender records match the current search or filters.";
        } else if (!detectionQuerySucceeded) {
            emptyMessage = "Defender history unavailable. Open Windows Security > Protection History or review the local log.";
        } else {
            emptyMessage = "No records returned by the available Defender history sources. This is not proof the device is malware-free.";
        }
        detectionTable.repaint();
        // Recomputed here rather than stored, so it always matches the current filtered size.
        int pageCount = Math.max(1, (filteredDetections.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        // With 14 matches on pageIndex 2, start = 12 and end = min(18, 14) = 14, so two rows are
        // shown. The min calls keep both indexes in range even if pageIndex is stale.
        int start = Math.min(pageIndex * PAGE_SIZE, filteredDetections.size());
        int end = Math.min(start + PAGE_SIZE, filteredDetections.size());
        for (int index = start; index < end; index++) {
            DetectionRecord record = filteredDetections.get(index);
            pageDetections.add(record);
            // The row holds the display label from listLabel, not the raw name, while the record
            // itself stays in pageDetections.
            detectionTableModel.addRow(new Object[]{record.detected, record.listLabel(), record.severity, record.status, record.resource});
        }
        // For example, 14 matches on the third page show "Page 3 / 3 · 14 matching".
        pageLabel.setText("Page " + (pageIndex + 1) + " / " + pageCount + " · " + filteredDetections.size() + " matching");
        previousButton.setEnabled(pageIndex > 0);
        nextButton.setEnabled(pageIndex + 1 < pageCount);
        // Called after the selection was cleared, so the record actions end up disabled until a
        // row is chosen.
        updateSelectionState();
        detectionTable.revalidate();
        detectionTable.repaint();
    }

    /**
     * Maps the table's selected row to its record. It returns null when nothing is selected or the
     * row lies beyond the current page list.
     */
    private DetectionRecord selectedDetection() {
        int row = detectionTable.getSelectedRow();
        // With no sorter, the row index is a model index that also indexes pageDetections; the
        // range check covers a selection racing a refresh.
        if (row < 0 || row >= pageDetections.size()) {
            return null;
        }
        return pageDetections.get(row);
    }

    /**
     * Enables View Details for any selection, and the three file actions only when the record's
     * resource names an existing regular file. It also rewrites the selection label.
     */
    private void updateSelectionState() {
        DetectionRecord record = selectedDetection();
        boolean enabled = record != null;
        viewDetailsButton.setEnabled(enabled);
        // Each file-action check scans the resource text and touches the file system, so a
        // selection change performs up to three such checks.
        quarantineButton.setEnabled(enabled && findAccessibleFilePath(record.resource) != null);
        repairButton.setEnabled(enabled && findAccessibleFilePath(record.resource) != null);
        deleteButton.setEnabled(enabled && findAccessibleFilePath(record.resource) != null);
        // The threat name is cut to 70 characters, so long names do not widen the action area.
        selectionLabel.setText(enabled ? "Selected: " + truncate(record.threatName, 70) + " · " + record.status : "Select a Defender detection to see its details.");
    }

    /**
     * Shows every field of the selected record in a scrollable read-only dialog. It does nothing
     * without a selection.
     */
    private void showDetectionDetails() {
        DetectionRecord record = selectedDetection();
        if (record == null) {
            return;
        }
        // Resources come last, on their own line, because they can be long lists joined by "; ".
        String details = "Threat name: " + record.threatName
                + "\nThreat ID: " + record.threatId
                + "\nDefender category: " + record.category
                + "\nSeverity: " + record.severity
                + "\nDefender status: " + record.status
                + "\nDetected: " + record.detected
                + "\nAction success reported: " + record.actionStatus
                + "\nAffected resource(s):\n" + record.resource;
        // 12 rows by 72 columns as a size hint; the scroll pane's preferred size below sets the
        // dialog's actual size.
        JTextArea area = new JTextArea(details, 12, 72);
        area.setEditable(false);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 12));
        JScrollPane scroll = new JScrollPane(area);
        scroll.setPreferredSize(new Dimension(650, 250));
        // DialogStyler shows the scroll pane as the message content.
        DialogStyler.showTypedMessage(this, scroll, "Microsoft Defender Detection Details", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Extracts the first Windows drive path in a resource string that points at an existing
     * regular file and is not a symbolic link. It returns null when there is none.
     */
    private Path findAccessibleFilePath(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        // Matches a drive letter, a colon and a backslash, then everything up to ';' or a line
        // break. "C:\a\b.exe; D:\c.dll" yields the candidates "C:\a\b.exe" and "D:\c.dll".
        Pattern pattern = Pattern.compile("(?i)([A-Z]:\\\\[^;\\r\\n]+)");
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            // Trailing spaces and trailing quote characters are removed, so C:\x.exe" becomes
            // C:\x.exe.
            String candidateText = matcher.group(1).trim().replaceAll("[\\\"']+$", "");
            try {
                // Paths.get throws on illegal characters; the catch below skips that candidate and
                // moves to the next match.
                Path candidate = Paths.get(candidateText).toAbsolutePath().normalize();
                // isRegularFile follows links, so a symbolic link to a file is excluded by the
                // explicit link check.
                if (Files.isRegularFile(candidate) && !Files.isSymbolicLink(candidate)) {
                    return candidate;
                }
            } catch (Exception ignored) {
                // Continue examining the remaining Defender resources.
            }
        }
        return null;
    }

    /** Quarantines only the exact file exposed by the selected Defender record. */
    private void quarantineSelected() {
        // Every record action starts from the current selection and does nothing without one.
        DetectionRecord record = selectedDetection();
        if (record == null) {
            return;
        }
        // The path is resolved again at click time, in case the file changed since the selection
        // was made.
        Path path = findAccessibleFilePath(record.resource);
        if (path == null) {
            // Without a usable path the user is informed, and the native Protection History page
            // is opened instead.
            DialogStyler.showTitledMessage(this,
                    "This Defender history record does not expose an accessible file path. "
                            + "Open Windows Security > Protection history for Microsoft Defender's native remediation options.",
                    "Quarantine unavailable", JOptionPane.INFORMATION_MESSAGE);
            openWindowsUri("windowsdefender://history");
            return;
        }

        // The move happens only after an explicit Yes; any other answer returns below.
        int confirmation = DialogStyler.showTypedDialog(this,
                "Move this selected file into Rex Protection's local quarantine?\n\n"
                        + path
                        + "\n\nThe file will be moved out of its original location and renamed so it is not readily executable. "
                        + "This does not terminate a process already running and is not the same as Microsoft Defender's own quarantine. "
                        + "For Defender-managed remediation, use Windows Security > Protection history.",
                "Confirm file quarantine", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        if (confirmation != JOptionPane.YES_OPTION) {
            return;
        }

        // Disabled during the move, so a double click cannot start a second move of the same file.
        quarantineButton.setEnabled(false);
        try {
            // The quarantine folder lives under LOCALAPPDATA; without it the move fails with an
            // explanatory IOException.
            String localAppData = System.getenv("LOCALAPPDATA");
            if (localAppData == null || localAppData.isBlank()) {
                throw new IOException("LOCALAPPDATA is unavailable for this Windows user.");
            }
            // Normalized, so the startsWith check below compares clean absolute paths.
            Path quarantineRoot = Paths.get(localAppData, "SolbeZa", "Quarantine")
                    .toAbsolutePath().normalize();
            Files.createDirectories(quarantineRoot);

            Path source = path.toAbsolutePath().normalize();
            // A file already inside quarantine is refused, so quarantined files are not moved into
            // quarantine again.
            if (source.startsWith(quarantineRoot)) {
                throw new IOException("The selected file is already inside Rex Protection quarantine.");
            }
            // A path without a file name gets the fixed name "detected-file".
            String sourceName = path.getFileName() == null ? "detected-file" : path.getFileName().toString();
            // Any character outside letters, digits, dot, underscore and hyphen becomes '_'. For
            // example, "bad file (1).exe" becomes "bad_file__1_.exe".
            sourceName = sourceName.replaceAll("[^A-Za-z0-9._-]", "_");
            // Keeps the last 100 characters, so the extension survives a long name.
            if (sourceName.length() > 100) {
                sourceName = sourceName.substring(sourceName.length() - 100);
            }
            // Each name is a millisecond timestamp, "__", the cleaned name and ".rex-quarantined",
            // so repeated quarantines of one file get distinct names and the file no longer
            // carries its runnable extension.
            Path destination = quarantineRoot.resolve(
                    DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS").format(LocalDateTime.now())
                            + "__" + sourceName + ".rex-quarantined");
            try {
                // An atomic rename is tried first. If the file system cannot do one, the plain
                // move below may copy then delete, for example across volumes.
                Files.move(source, destination, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException unsupported) {
                // A plain move without REPLACE_EXISTING fails if the destination already exists.
                Files.move(source, destination);
            }

            // The sidecar stores the original location and the threat details, so a restore can
            // put the file back.
            Properties metadata = new Properties();
            metadata.setProperty("originalPath", source.toString());
            metadata.setProperty("quarantinePath", destination.toString());
            metadata.setProperty("threatName", record.threatName == null ? "Defender detection" : record.threatName);
            metadata.setProperty("threatId", record.threatId == null ? "" : record.threatId);
            metadata.setProperty("severity", record.severity == null ? "Unknown" : record.severity);
            metadata.setProperty("detectedAt", record.detected == null ? "" : record.detected);
            metadata.setProperty("quarantinedAt", LocalDateTime.now().toString());
            String metadataStatus = "";
            // The sidecar is named after the quarantined file plus ".properties". A failure to
            // write it is reported but does not undo the move.
            try (OutputStream output = Files.newOutputStream(quarantineRoot.resolve(destination.getFileName().toString() + ".properties"))) {
                metadata.store(output, "Rex Protection local quarantine metadata");
            } catch (Exception exception) {
                // The file move is the protective action; report but do not fail it.
                metadataStatus = "\nMetadata could not be saved: " + exception.getMessage();
            }

            // The message includes any metadata failure text, so the user learns when the sidecar
            // is missing.
            String message = "Selected file moved to Rex Protection quarantine:\n" + destination + metadataStatus
                    + "\n\nOpen Windows Security > Protection History for Microsoft Defender's own remediation actions.";
            logActivity("File quarantined locally. Threat ID " + record.threatId + "; original path=" + source
                    + "; quarantine path=" + destination + metadataStatus);
            DialogStyler.showTitledMessage(this, message, "File quarantined", JOptionPane.INFORMATION_MESSAGE);
        } catch (Exception exception) {
            logActivity("Quarantine failed for " + path + ": " + exception.getMessage());
            DialogStyler.showTitledMessage(this,
                    "Could not quarantine the selected file. It may be locked or require elevated permission.\n\n"
                            + exception.getMessage(),
                    "Quarantine failed", JOptionPane.WARNING_MESSAGE);
        } finally {
            // Always re-enabled; updateSelectionState recomputes it once the history refresh
            // re-renders the table.
            quarantineButton.setEnabled(true);
            // Refreshes on success and on failure alike, so the table and buttons reflect the
            // file's new state.
            refreshDetectionHistory();
        }
    }

    /**
     * Runs a Defender custom scan on the selected record's file after confirmation. Without an
     * accessible path it opens Protection History instead.
     */
    private void repairSelected() {
        DetectionRecord record = selectedDetection();
        if (record == null) {
            return;
        }
        // The same path extraction decides whether a repair scan is possible at all.
        Path path = findAccessibleFilePath(record.resource);
        if (path == null) {
            DialogStyler.showTitledMessage(this,
                    "No accessible file path was provided in this Defender history row. Open Protection History for the native repair/remediation options.",
                    "Repair Scan", JOptionPane.INFORMATION_MESSAGE);
            openWindowsUri("windowsdefender://history");
            return;
        }

        // The dialog warns that Defender's configured response decides the outcome, not this
        // panel.
        int confirmation = DialogStyler.showTypedDialog(this,
                "Run a Microsoft Defender custom scan on this recorded file? Defender will apply its configured response if a threat is detected; this does not promise that every file can be repaired.\n\n"
                        + path,
                "Confirm Repair Scan", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        if (confirmation == JOptionPane.YES_OPTION) {
            // Goes through runDefenderScan, so the scan-running guard applies. The inventory walk
            // of a single file visits just that file.
            runDefenderScan(3, path, "Defender repair/rescan");
        }
    }

    /**
     * Permanently deletes the selected record's file after confirmation, then refreshes the
     * history. No quarantine copy is kept.
     */
    private void deleteSelected() {
        DetectionRecord record = selectedDetection();
        if (record == null) {
            return;
        }
        // Unlike quarantine and repair, a missing path here only shows a message and does not open
        // Windows Security.
        Path path = findAccessibleFilePath(record.resource);
        if (path == null) {
            DialogStyler.showTitledMessage(this,
                    "The selected Defender record has no accessible regular file path. Use Windows Security > Protection history for native actions.",
                    "Delete unavailable", JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        // Deletion happens only after an explicit Yes.
        int confirmation = DialogStyler.showTypedDialog(this,
                "Permanently delete this file?\n\n" + path
                        + "\n\nThis bypasses Defender-managed quarantine and cannot be undone. Prefer Defender remediation when available.",
                "Confirm permanent deletion", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        if (confirmation != JOptionPane.YES_OPTION) {
            return;
        }

        try {
            // deleteIfExists returns false when the file vanished between selection and
            // confirmation; no error is raised then.
            boolean deleted = Files.deleteIfExists(path);
            // Either way the Defender history record stays, and the message says so.
            String message = deleted
                    ? "Selected file deleted. The Defender historical record may remain."
                    : "File already absent; historical record remains.";
            logActivity(message + " Path: " + path);
            DialogStyler.showTitledMessage(this, message, "Delete result", JOptionPane.INFORMATION_MESSAGE);
        } catch (Exception exception) {
            DialogStyler.showTitledMessage(this,
                    "Windows could not delete the file. It may be in use, protected, or require permission.\n\n"
                            + exception.getMessage(),
                    "Delete failed", JOptionPane.WARNING_MESSAGE);
            logActivity("Delete failed for " + path + ": " + exception.getMessage());
        }
        // Refreshes after success and after failure alike.
        refreshDetectionHistory();
    }

    /**
     * Writes a plain-text report of the Defender status, every loaded detection and the session
     * log to a file the user picks.
     */
    private void exportReport() {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Save Rex Protection Threat Scan Report");
        // Colons in the timestamp become hyphens, because ':' is not allowed in Windows file
        // names.
        chooser.setSelectedFile(new File("Rex-Threat-Scan-Report-" + LocalDateTime.now().toString().replace(':', '-') + ".txt"));
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        try {
            // The text is built in memory and written in one call, so a failed write leaves no
            // partial report.
            StringBuilder report = new StringBuilder("Rex Protection Threat Scanner — Microsoft Defender Report\n");
            report.append("Generated: ").append(LocalDateTime.now()).append("\n\n");
            // value returns PowerShell's raw text, such as True, rather than the ON/OFF wording
            // used by the labels.
            report.append("Real-time protection: ").append(defenderStatus.available ? defenderStatus.value("RealTimeProtectionEnabled") : "Unavailable").append("\n\n");
            report.append("Detections shown (Defender history):\n");
            // Uses the full detections list, not the filtered or paged view.
            for (DetectionRecord record : detections) {
                report.append(record.detected).append(" | ").append(record.threatName).append(" | ID ").append(record.threatId).append(" | ").append(record.severity).append(" | ").append(record.status).append(" | ").append(record.resource).append('\n');
            }
            report.append("\nSession activity:\n");
            for (int index = 0; index < sessionLog.size(); index++) {
                report.append(sessionLog.get(index)).append('\n');
            }
            // Files.writeString without options creates the file, or truncates an existing one
            // before writing.
            Files.writeString(chooser.getSelectedFile().toPath(), report.toString(), StandardCharsets.UTF_8);
            logActivity("Scan report exported to " + chooser.getSelectedFile());
            DialogStyler.showTitledMessage(this, "Report saved:\n" + chooser.getSelectedFile(), "Scan Report", JOptionPane.INFORMATION_MESSAGE);
        } catch (Exception exception) {
            DialogStyler.showTitledMessage(this, "Could not save report: " + exception.getMessage(), "Scan Report", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Regenerates the Scan Reports texts from current memory: the query status, every loaded
     * record and the session log. It starts no query.
     */
    private void updateReportText() {
        StringBuilder summary = new StringBuilder();
        summary.append("Source order: Windows Defender Operational event history first; bounded Microsoft Defender cmdlet fallback only when no usable event rows are returned.\n");
        summary.append("Retrieved: ").append(LocalDateTime.now()).append("\n");
        // The flag reflects the latest query, while the records listed may be cached from an
        // earlier success.
        summary.append("Query status: ").append(detectionQuerySucceeded ? "SUCCESS" : "UNAVAILABLE / ERROR").append("\n");
        summary.append("Query message: ").append(detectionStatusMessage).append("\n");
        summary.append("Real-time protection: ").append(defenderStatus.available ? defenderStatus.value("RealTimeProtectionEnabled") : "Unavailable").append("\n");
        summary.append("Records returned: ").append(detections.size()).append("\n\n");
        // An empty list gets an explicit note that no records is not the same as a clean device.
        if (detections.isEmpty()) {
            summary.append("No records were displayed. Review Query status and %LOCALAPPDATA%\\SolbeZa\\logs\\threat-scanner.log. ")
                    .append("An empty or unavailable history is not proof that the PC is malware-free.\n");
        } else {
            for (DetectionRecord record : detections) {
                summary.append(record.detected).append(" · ").append(record.threatName).append(" · ").append(record.severity).append(" · ").append(record.status).append("\n  ").append(record.resource).append("\n\n");
            }
        }
        summaryArea.setText(summary.toString());
        // Caret at 0 scrolls the summary to its top.
        summaryArea.setCaretPosition(0);

        // The activity text is rebuilt from sessionLog, replacing lines appended directly while
        // the page was hidden.
        StringBuilder activity = new StringBuilder();
        for (int index = 0; index < sessionLog.size(); index++) {
            activity.append(sessionLog.get(index)).append('\n');
        }
        activityArea.setText(activity.toString());
        // Caret at the end scrolls the activity view to the newest entry.
        activityArea.setCaretPosition(activityArea.getDocument().getLength());
    }

    /**
     * Adds a timestamped line to the capped session log and the activity area. Calls from other
     * threads are re-posted to the event thread.
     */
    private void logActivity(String message) {
        // Background scan/query workers report status through this method;
        // all Swing mutations happen on the EDT.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> logActivity(message));
            return;
        }
        // The timestamp comes from LocalDateTime.now at the moment the event thread handles the
        // call.
        sessionLog.addElement("[" + LocalDateTime.now() + "] " + message);
        // Keeps at most 500 entries by dropping the oldest, which bounds the log over a long
        // session.
        while (sessionLog.size() > 500) {
            sessionLog.remove(0);
        }
        // The area gets its own timestamp, taken a moment later, so the two copies of a line may
        // differ slightly.
        if (activityArea != null) {
            activityArea.append("[" + LocalDateTime.now() + "] " + message + "\n");
            activityArea.setCaretPosition(activityArea.getDocument().getLength());
        }
    }

    /**
     * Runs a PowerShell -Command script with a caller-chosen timeout and returns a one-line
     * summary of the exit code and output. It never throws.
     */
    private String runPowerShellAction(String script, int timeoutSeconds) {
        Path outputFile = null;
        try {
            outputFile = Files.createTempFile("rex-defender-action-", ".txt");
            Process process = new ProcessBuilder("powershell.exe", "-NoLogo", "-NoProfile", "-NonInteractive",
                    "-ExecutionPolicy", "Bypass", "-Command", script)
                    .redirectErrorStream(true)
                    .redirectOutput(outputFile.toFile())
                    .start();
            // A timeout kills the process and returns a message that does not claim any result.
            if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                return "PowerShell operation timed out. Check Windows Security to verify the result.";
            }
            String output = Files.readString(outputFile, StandardCharsets.UTF_8).trim();
            // For example "Exit 0: <output>", or "Exit 1. No command output was returned." when
            // the output was blank.
            return "Exit " + process.exitValue() + (output.isBlank() ? ". No command output was returned." : ": " + output);
        } catch (Exception exception) {
            return "Could not run the Defender action: " + exception.getMessage();
        } finally {
            if (outputFile != null) {
                try {
                    Files.deleteIfExists(outputFile);
                } catch (IOException ignored) {
                    // Temporary output cleanup is non-critical.
                }
            }
        }
    }

    /**
     * Toggles only the three scan starters; Stop is handled separately by the scan and stop paths.
     */
    private void setScanControlsEnabled(boolean enabled) {
        quickScanButton.setEnabled(enabled);
        fullScanButton.setEnabled(enabled);
        customScanButton.setEnabled(enabled);
    }

    /**
     * Delegates to openSecurityTarget, which handles URI schemes and named tools alike.
     */
    private void openWindowsUri(String uri) {
        openSecurityTarget(uri);
    }

    /**
     * Launches a Windows settings URI, an MMC snap-in or a Control Panel item. Success means only
     * that the launcher process started.
     */
    private void openSecurityTarget(String target) {
        // On other systems a notice is shown and nothing is launched.
        if (!isWindows()) {
            DialogStyler.showTitledMessage(this, "This shortcut is available on Windows only.", "Windows Security", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        try {
            // URI schemes are handed to cmd's start command, which passes them to the registered
            // handler.
            if (target.startsWith("ms-settings:")
                    || target.startsWith("windowsdefender:")
                    || target.startsWith("windowsdefender://")) {
                // The empty argument fills start's window-title slot, so the target is not taken
                // as the title.
                new ProcessBuilder("cmd.exe", "/c", "start", "", target).start();
            } else if (target.equalsIgnoreCase("wf.msc")) {
                // wf.msc also opens through start, which finds the snap-in by name.
                new ProcessBuilder("cmd.exe", "/c", "start", "", "wf.msc").start();
            } else if (target.equalsIgnoreCase("firewall.cpl")) {
                // A Control Panel item goes through control.exe with the .cpl name.
                new ProcessBuilder("control.exe", "firewall.cpl").start();
            } else {
                // Any other target falls back to the same start-command route as URIs.
                new ProcessBuilder("cmd.exe", "/c", "start", "", target).start();
            }
            // Logged once the launcher has started, not when the page actually appears.
            logActivity("Opened Windows security shortcut: " + target);
        } catch (IOException exception) {
            DialogStyler.showTitledMessage(this, "Windows could not open this security page.\n\n" + exception.getMessage(), "Windows Security", JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Creates an opaque card with the current card colour and a rounded border. The "card" role
     * lets applyThemeRecursive re-colour it later.
     */
    private JPanel createCardPanel() {
        JPanel panel = new JPanel();
        // The role marks the panel for re-colouring on a theme change.
        panel.putClientProperty("rexThreatRole", "card");
        panel.setOpaque(true);
        panel.setBackground(cardColor());
        panel.setBorder(new LineBorder(borderColor(), 1, true));
        return panel;
    }

    /**
     * A transparent vertical BoxLayout column; addSized prepares children for it.
     */
    private JPanel createColumnPanel() {
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        // BoxLayout needs the panel it lays out, so it is attached after the panel exists.
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        return panel;
    }

    /**
     * Creates a label whose colour comes from a role name. The stored role lets a theme change
     * re-colour it.
     */
    private JLabel createLabel(String text, String role, int size, int style) {
        JLabel label = new JLabel(text);
        // Labels keep their role for the theme walk; a status label's later colour changes are
        // overwritten by the next theme switch.
        label.putClientProperty("rexThreatRole", role);
        label.setFont(new Font(FontManager.getDefaultFamily(), style, size));
        label.setForeground(roleColor(role));
        return label;
    }

    /**
     * All action buttons come from this factory, so variant and icon handling stays in
     * ActionButton.
     */
    private ActionButton createActionButton(String text, String variant, String iconKey) {
        return new ActionButton(text, variant, iconKey);
    }

    /**
     * Creates the search field with a rounded outer border and inner padding, in the current
     * theme's field colours.
     */
    private JTextField createSearchField(String tooltip) {
        JTextField field = new JTextField();
        field.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 12));
        field.setText("");
        field.setToolTipText(tooltip);
        field.putClientProperty("rexThreatRole", "field");
        // The compound border puts 5 px by 9 px of padding inside the rounded outline.
        field.setBorder(BorderFactory.createCompoundBorder(new LineBorder(borderColor(), 1, true), new EmptyBorder(5, 9, 5, 9)));
        field.setCaretColor(accentColor());
        field.setBackground(fieldColor());
        field.setForeground(textColor());
        return field;
    }

    /**
     * Creates a combo box with the given items in the current theme's field colours, marked with
     * the "field" role.
     */
    private JComboBox<String> createComboBox(String... values) {
        JComboBox<String> comboBox = new JComboBox<>(values);
        comboBox.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 11));
        comboBox.putClientProperty("rexThreatRole", "field");
        comboBox.setBackground(fieldColor());
        comboBox.setForeground(textColor());
        comboBox.setBorder(new LineBorder(borderColor(), 1, true));
        return comboBox;
    }

    /**
     * Walks the component tree and re-colours components by their role client property. Cards and
     * fields get new backgrounds and borders, and labels get their role colour.
     */
    private void applyThemeRecursive(Component component) {
        if (component == null) {
            return;
        }
        if (component instanceof JComponent) {
            JComponent c = (JComponent)component;
            // Components without a role are left as they are, apart from their children.
            Object role = c.getClientProperty("rexThreatRole");
            // Checked first, so a card is never treated as a field or a label.
            if ("card".equals(role)) {
                c.setBackground(cardColor());
                c.setForeground(textColor());
                c.setBorder(new LineBorder(borderColor(), 1, true));
            } else if (role instanceof String && component instanceof JLabel) {
                ((JLabel) component).setForeground(roleColor((String)role));
            } else if ("field".equals(role)) {
                // Field components get a plain rounded outline on a theme change.
                c.setBackground(fieldColor());
                c.setForeground(textColor());
                c.setBorder(new LineBorder(borderColor(), 1, true));
            }
        }
        // Recurses into every container, so nested cards and labels at any depth are reached.
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                applyThemeRecursive(child);
            }
        }
    }

    /**
     * Each colour helper returns a new Color chosen by lightMode at call time. Anything painted
     * earlier keeps its old colour until it is re-coloured or repainted.
     */
    private Color backgroundColor() {
        return lightMode ? new Color(245, 248, 253) : new Color(4, 13, 25);
    }

    private Color cardColor() {
        return lightMode ? Color.WHITE : new Color(6, 22, 39);
    }

    private Color fieldColor() {
        return lightMode ? new Color(250, 252, 255) : new Color(5, 20, 36);
    }

    private Color tableColor() {
        return lightMode ? new Color(253, 254, 255) : new Color(3, 15, 28);
    }

    private Color headerColor() {
        return lightMode ? new Color(232, 241, 251) : new Color(10, 35, 57);
    }

    private Color textColor() {
        return lightMode ? new Color(20, 40, 69) : new Color(235, 245, 255);
    }

    /**
     * The muted colour also serves as the fallback for unknown roles, severities and statuses.
     */
    private Color mutedTextColor() {
        return lightMode ? new Color(88, 109, 139) : new Color(143, 171, 198);
    }

    private Color accentColor() {
        return lightMode ? new Color(0, 105, 210) : new Color(35, 190, 255);
    }

    private Color borderColor() {
        return lightMode ? new Color(210, 224, 242) : new Color(23, 76, 111);
    }

    private Color trackColor() {
        return lightMode ? new Color(222, 234, 248) : new Color(9, 39, 64);
    }

    private Color successColor() {
        return lightMode ? new Color(0, 131, 86) : new Color(42, 223, 164);
    }

    private Color dangerColor() {
        return lightMode ? new Color(186, 37, 58) : new Color(255, 83, 104);
    }

    /**
     * Used by StatusRenderer for "Action not…" statuses and by the "warn" label role.
     */
    private Color warningColor() {
        return lightMode ? new Color(162, 99, 0) : new Color(255, 186, 61);
    }

    /**
     * Maps a label role to a theme colour. "text" and "title" share the text colour, and any other
     * role, including "muted", gets the muted colour.
     */
    private Color roleColor(String role) {
        switch (role) {
            case "text": case "title": return textColor();
            case "accent": return accentColor();
            case "success": return successColor();
            case "danger": return dangerColor();
            case "warn": return warningColor();
            default: return mutedTextColor();
        }
    }

    /**
     * Interprets PowerShell and config-style booleans: "True", "1" and "yes", ignoring case, count
     * as true; null and anything else count as false.
     */
    private static boolean isTruthy(String value) {
        // [string]$true in PowerShell prints "True", which matches the first test here.
        return value != null && (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("1") || value.equalsIgnoreCase("yes"));
    }

    /**
     * True when the os.name property contains "win" in any letter case; a missing property counts
     * as not Windows.
     */
    private static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
    }

    /**
     * Shortens text to at most maximum characters, ending in an ellipsis. A null value becomes the
     * empty string.
     */
    private static String truncate(String value, int maximum) {
        if (value == null) {
            return "";
        }
        // A 10-character value with maximum 8 keeps its first 7 characters plus "…", 8 characters
        // in all. A value at or under the limit is returned unchanged.
        return value.length() > maximum ? value.substring(0, Math.max(0, maximum - 1)) + "…" : value;
    }

    /**
     * Turns a reported scan time into display text. A missing or blank value reads "Not reported".
     */
    private static String formatScanTime(String value) {
        if (value == null || value.isBlank() || value.equalsIgnoreCase("")) {
            return "Not reported";
        }
        // Replaces each 'T' with a space, so a date-T-time form reads as date and time separated
        // by a space.
        return value.replace('T', ' ');
    }

    /**
     * Writes a value into every label carrying the given rexStatusKey anywhere below this panel.
     */
    private void setStatusValue(String key, String value) {
        setStatusValueIn(this, key, value);
    }

    /**
     * Recursive search for labels by key. Every match is updated, so the same key used twice
     * changes both labels.
     */
    private void setStatusValueIn(Container parent, String key, String value) {
        for (Component component : parent.getComponents()) {
            // Labels on pages not yet built are not in the tree, so the write simply finds
            // nothing.
            if (component instanceof JLabel && component instanceof JComponent && key.equals(((JComponent) component).getClientProperty("rexStatusKey"))) {
                ((JLabel) component).setText(value);
            }
            // The recursion also enters labels, since JLabel is a Container; they have no
            // children, so this is harmless.
            if (component instanceof Container) {
                setStatusValueIn((Container) component, key, value);
            }
        }
    }

    /**
     * Picks the icon ring colour for an action button variant. Unknown variants get the secondary
     * blue.
     */
    private Color buttonAccentColor(String variant) {
        switch (variant) {
            case "danger": return new Color(228, 69, 85);
            case "success": return new Color(14, 163, 111);
            case "primary": return new Color(0, 125, 237);
            default: return new Color(25, 145, 220);
        }
    }

    /**
     * Picks a fill colour from the variant, the hover state and the theme. Unknown variants get
     * the secondary colours.
     */
    private Color buttonFillColor(String variant, boolean hover) {
        if ("primary".equals(variant)) {
            return hover ? (lightMode ? new Color(0, 91, 198) : new Color(0, 153, 255)) : (lightMode ? new Color(0, 111, 221) : new Color(0, 112, 210));
        }
        if ("danger".equals(variant)) {
            return hover ? (lightMode ? new Color(252, 222, 226) : new Color(100, 28, 43)) : (lightMode ? new Color(255, 239, 241) : new Color(54, 22, 34));
        }
        if ("success".equals(variant)) {
            return hover ? (lightMode ? new Color(206, 246, 229) : new Color(11, 75, 60)) : (lightMode ? new Color(231, 250, 242) : new Color(10, 46, 42));
        }
        return hover ? (lightMode ? new Color(223, 238, 253) : new Color(13, 50, 79)) : (lightMode ? Color.WHITE : new Color(7, 27, 47));
    }

    /**
     * The primary, danger and success variants ignore hover; other variants switch to the accent
     * colour on hover.
     */
    private Color buttonBorderColor(String variant, boolean hover) {
        if ("primary".equals(variant)) return lightMode ? new Color(0, 95, 202) : new Color(16, 157, 242);
        if ("danger".equals(variant)) return lightMode ? new Color(235, 151, 160) : new Color(142, 53, 68);
        if ("success".equals(variant)) return lightMode ? new Color(150, 222, 193) : new Color(30, 125, 91);
        return hover ? accentColor() : borderColor();
    }

    /**
     * Primary buttons get white text; other variants get theme-dependent colours.
     */
    private Color buttonTextColor(String variant) {
        if ("primary".equals(variant)) return Color.WHITE;
        if ("danger".equals(variant)) return lightMode ? new Color(156, 24, 43) : new Color(255, 146, 156);
        if ("success".equals(variant)) return lightMode ? new Color(0, 107, 73) : new Color(105, 239, 187);
        return textColor();
    }

    /**
     * Loads a bundled PNG for an icon key and scales it to a square. It returns null when the
     * resource is missing or unreadable, which makes CircleIcon draw its fallback.
     */
    private Image loadIcon(String iconKey, int size) {
        String resourcePath;
        // Several keys share one image, and any unmapped key gets the scanner image.
        switch(iconKey) {
            case "defender":
            case "shield": resourcePath = "/icons/png/security/defender.png"; break;
            case "realtime": resourcePath = "/icons/png/security/realtime-protection.png"; break;
            case "firewall":
            case "network": resourcePath = "/icons/png/security/firewall.png"; break;
            case "apppermissions": resourcePath = "/icons/png/security/app-permissions.png"; break;
            case "device": resourcePath = "/icons/png/security/device-security.png"; break;
            case "history": resourcePath = "/icons/png/security/protection-history.png"; break;
            case "update": resourcePath = "/icons/png/security/windows-update.png"; break;
            case "quarantine": resourcePath = "/icons/png/security/quarantine.png"; break;
            case "repair": resourcePath = "/icons/png/security/repair.png"; break;
            case "report": resourcePath = "/icons/png/security/scan-report.png"; break;
            case "scan":
            case "scanner": resourcePath = "/icons/png/scanner.png"; break;
            case "folder": resourcePath = "/icons/png/folder.png"; break;
            case "delete": resourcePath = "/icons/png/permanent-delete.png"; break;
            case "threat": resourcePath = "/icons/png/security/defender.png"; break;
            case "ransomware": resourcePath = "/icons/png/security/device-security.png"; break;
            case "computer": resourcePath = "/icons/png/system.png"; break;
            case "behavior": resourcePath = "/icons/png/security/device-security.png"; break;
            case "file": resourcePath = "/icons/png/file.png"; break;
            case "stop": resourcePath = "/icons/png/blocker.png"; break;
            case "refresh": resourcePath = "/icons/png/system.png"; break;
            case "details": resourcePath = "/icons/png/file.png"; break;
            default: resourcePath = "/icons/png/scanner.png"; break;
        }
        // Looked up on the classpath; try-with-resources closes the stream even when decoding
        // fails.
        try (InputStream in = ThreatScannerPanel.class.getResourceAsStream(resourcePath)) {
            if (in == null) return null;
            BufferedImage source = ImageIO.read(in);
            if (source == null) return null;
            // getScaledInstance squashes the source to a square of the given size whatever its
            // aspect ratio.
            return source.getScaledInstance(size, size, Image.SCALE_SMOOTH);
        } catch (Exception ex) { return null; }
    }

    /**
     * Draws a vector outline icon for when no image loaded: a shield for shield-like keys,
     * otherwise a rounded square with a check mark.
     */
    private void paintFallbackIcon(Graphics2D g2, int x, int y, int size, String iconKey, Color color) {
        g2.setColor(color);
        // The stroke scales with the icon. Size 36 gives 36 / 19 ≈ 1.89, and small icons keep at
        // least 1.4.
        g2.setStroke(new BasicStroke(Math.max(1.4f, size / 19f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        // The inset is a fifth of the size, at least 4 px; size 36 gives 7.
        int inset = Math.max(4, size / 5);
        // Matches by substring, so any key containing "shield", "defender" or "realtime" draws the
        // shield shape.
        if (iconKey.contains("shield") || iconKey.contains("defender") || iconKey.contains("realtime")) {
            Path2D shield = new Path2D.Double();
            shield.moveTo(x + size * 0.5, y + size * 0.18);
            shield.lineTo(x + size * 0.77, y + size * 0.29);
            shield.lineTo(x + size * 0.73, y + size * 0.56);
            shield.quadTo(x + size * 0.68, y + size * 0.73, x + size * 0.5, y + size * 0.82);
            shield.quadTo(x + size * 0.32, y + size * 0.73, x + size * 0.27, y + size * 0.56);
            shield.lineTo(x + size * 0.23, y + size * 0.29);
            shield.closePath();
            g2.draw(shield);
        } else {
            // The check mark is two line segments inside the rounded square, placed at fixed
            // fractions of the size.
            g2.drawRoundRect(x + inset, y + inset, size - inset * 2, size - inset * 2, 5, 5);
            g2.drawLine((int)(x + size * 0.30), (int)(y + size * 0.50), (int)(x + size * 0.45), (int)(y + size * 0.65));
            g2.drawLine((int)(x + size * 0.45), (int)(y + size * 0.65), (int)(x + size * 0.72), (int)(y + size * 0.35));
        }
    }

    /**
     * Mixes two colours channel by channel: ratio 0 gives the first, 1 the second. Blending
     * (9,32,53) with (25,190,245) at 0.28 gives (13,76,106), each channel truncated to an integer.
     */
    private Color blendColor(Color first, Color second, float ratio) {
        return new Color(Math.min(255, (int)(first.getRed() * (1 - ratio) + second.getRed() * ratio)), Math.min(255, (int)(first.getGreen() * (1 - ratio) + second.getGreen() * ratio)), Math.min(255, (int)(first.getBlue() * (1 - ratio) + second.getBlue() * ratio)));
    }

    /**
     * A progress bar painted as a rounded track with a gradient fill, or with a sliding segment
     * when indeterminate. It reads the theme colours at paint time.
     */
    private final class ScanProgressBar extends JProgressBar {
        ScanProgressBar() {
            // Range 0 to 100, so getPercentComplete equals value / 100.
            super(0, 100);
            setOpaque(false);
            setBorderPainted(false);
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            int width = getWidth();
            int height = getHeight();
            // Sizes under 4 px are skipped, since the rounded shapes would degenerate.
            if (width < 4 || height < 4) {
                return;
            }
            Graphics2D g2 = (Graphics2D) graphics.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // The arc is at least the bar height, so a 16 px bar is a full pill shape.
            int arc = Math.max(8, height);
            g2.setColor(trackColor());
            g2.fillRoundRect(0, 0, width - 1, height - 1, arc, arc);
            if (isIndeterminate()) {
                // The segment is a third of the width, kept between 36 and 190 px; a 320 px bar
                // gets 106.
                int segment = Math.max(36, Math.min(190, width / 3));
                // One sweep covers width + segment pixels, so the segment enters fully from the
                // left and leaves fully at the right; 320 + 106 = 426.
                long period = Math.max(1L, (long) width + segment);
                // Advances one pixel every 6 ms of clock time, so the motion speed does not depend
                // on how often repaints arrive.
                long position = (System.nanoTime() / 6_000_000L) % (period * 2L);
                // Moves right during the first period and back during the second. Position 100
                // gives start −6; position 500 gives 852 − 500 − 106 = 246.
                int start = (int) Math.max(-segment, Math.min(width, position <= period ? position - segment : (period * 2L) - position - segment));
                // The gradient runs across the segment itself, so its colours travel with it.
                g2.setPaint(new GradientPaint(start, 0, accentColor(), start + Math.max(1, segment), 0, lightMode ? new Color(82, 177, 255) : new Color(77, 228, 255)));
                g2.fillRoundRect(start, 1, segment, Math.max(1, height - 2), arc, arc);
            } else {
                // The fill width is the inner width times the fraction done; 50 percent on a 320
                // px bar gives round(318 × 0.5) = 159.
                int fill = (int) Math.round(Math.max(0, width - 2) * getPercentComplete());
                if (fill > 0) {
                    g2.setPaint(new GradientPaint(0, 0, accentColor(), Math.max(1, fill), 0, lightMode ? new Color(82, 177, 255) : new Color(77, 228, 255)));
                    g2.fillRoundRect(1, 1, fill, Math.max(1, height - 2), arc, arc);
                }
            }
            g2.dispose();
        }
    }

    /**
     * The scroll view for all pages. It matches the viewport width and lets the height scroll,
     * with fixed scroll steps.
     */
    private static final class ScrollableContentPanel extends JPanel implements Scrollable {
        ScrollableContentPanel(LayoutManager layout) {
            super(layout);
            setOpaque(false);
        }

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            // 860 × 500 is the viewport size preferred when a host packs the scroll pane.
            return new Dimension(860, 500);
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            // A fixed 22 px per scroll step in either direction.
            return 22;
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            // A page step is the visible size minus 24 px, at least 24. A 500 px viewport scrolls
            // 476 px, so 24 px of context stays in view.
            return Math.max(24, (orientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width) - 24);
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            // Tracking the viewport width makes the content exactly as wide as the view, which is
            // why the pane never needs horizontal scrolling.
            return true;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            // The height is not tracked, so taller content scrolls vertically instead of being
            // squeezed.
            return false;
        }
    }

    /**
     * A transparent panel with a wrapping flow layout whose reported height follows its wrapped
     * rows.
     */
    private static final class FlowPanel extends JPanel {
        FlowPanel(int alignment, int horizontalGap, int verticalGap) {
            // Wrapping flow layout; the parent is re-laid out whenever this
            // row is resized so wrapped rows get their full height.
            super(new UiSupport.WrapFlowLayout(alignment, horizontalGap, verticalGap));
            setOpaque(false);
            // A zero minimum width lets BoxLayout shrink the row so that it wraps instead of
            // overflowing.
            setMinimumSize(new Dimension(0, 1));
            // Re-lays out the parent after each resize, because wrapping onto a new row changes
            // this panel's preferred height.
            addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent event) {
                    Container host = getParent();
                    if (host != null) {
                        SwingUtilities.invokeLater(() -> {
                            host.revalidate();
                            host.repaint();
                        });
                    }
                }
            });
        }

        @Override
        public Dimension getMinimumSize() {
            // Computed on every call, so after a re-wrap the minimum height matches the current
            // number of rows.
            return new Dimension(0, Math.max(1, getPreferredSize().height));
        }

        @Override
        public Dimension getMaximumSize() {
            // Capping the maximum at the preferred height stops BoxLayout from stretching the row
            // vertically.
            return new Dimension(Integer.MAX_VALUE, Math.max(1, getPreferredSize().height));
        }
    }

    /**
     * A grid whose column count depends on the available width, up to columnMin. Each cell is as
     * tall as the tallest item in its row.
     */
    private static final class ColumnGridPanel extends JPanel {
        /**
         * columnMin is the upper limit on columns; narrower widths give fewer.
         */
        private final int columnMin;
        private final int columnWidth;
        private final int horizontalGap;
        private final int verticalGap;
        /**
         * The column count from the last layout; a change in it triggers the deferred parent
         * revalidation.
         */
        private int lastColumns = -1;

        ColumnGridPanel(int columns, int columnWidth, int horizontalGap, int verticalGap) {
            // A null layout manager; doLayout below places every child itself.
            super(null);
            this.columnMin = Math.max(1, columns);
            // Cells are at least 120 px wide, whatever the caller passes.
            this.columnWidth = Math.max(120, columnWidth);
            this.horizontalGap = Math.max(0, horizontalGap);
            this.verticalGap = Math.max(0, verticalGap);
            setOpaque(false);
        }

        /**
         * Returns how many columns fit the current width, between 1 and columnMin.
         */
        private int computeColumns() {
            if (getWidth() <= 0) {
                // Before the first layout the width is 0, so the count falls back to the smaller
                // of columnMin and the child count: 3 columns with 2 children gives 2.
                return Math.min(columnMin, Math.max(1, getComponentCount()));
            }
            // How many column-width cells plus gaps fit. Width 500 with 155 px columns and 8 px
            // gaps gives 508 / 163 = 3; width 320 gives 2.
            return Math.max(1, Math.min(columnMin, (getWidth() + horizontalGap) / (columnWidth + horizontalGap)));
        }

        /**
         * Places the children row by row in equal-width cells and then, if the column count
         * changed, schedules the parent to re-read this panel's height.
         */
        @Override
        public void doLayout() {
            int count = getComponentCount();
            if (count == 0) {
                return;
            }
            int columns = computeColumns();
            // Ceiling division: 6 children in 2 columns need 3 rows, and 7 need 4.
            int rows = (count + columns - 1) / columns;
            // Cells share the width after the gaps: (500 − 2 × 8) / 3 = 161 px each.
            int width = Math.max(1, (getWidth() - ((columns - 1) * horizontalGap)) / columns);
            int y = 0;
            for (int row = 0; row < rows; row++) {
                // A row is as tall as its tallest child, at least 1 px.
                int height = 1;
                for (int col = 0; col < columns; col++) {
                    int index = row * columns + col;
                    if (index < count) {
                        height = Math.max(height, getComponent(index).getPreferredSize().height);
                    }
                }
                for (int col = 0; col < columns; col++) {
                    int index = row * columns + col;
                    if (index < count) {
                        // Every cell in a row gets the row height, so cards in one row line up.
                        getComponent(index).setBounds(col * (width + horizontalGap), y, width, height);
                    }
                }
                // The next row starts below this row plus the vertical gap.
                y += height + verticalGap;
            }
            // A new column count changes the preferred height. Revalidating the parent later lets
            // it pick up that height, and doing it only on change avoids a layout loop.
            if (lastColumns != columns) {
                lastColumns = columns;
                SwingUtilities.invokeLater(() -> {
                    Container parent = getParent();
                    if (parent != null) {
                        parent.revalidate();
                        parent.repaint();
                    }
                });
            }
        }

        /**
         * Reports the height needed at the current width, using the same row rules as doLayout.
         */
        @Override
        public Dimension getPreferredSize() {
            int count = getComponentCount();
            if (count == 0) {
                // An empty grid reports 1 px of height, so BoxLayout gives it almost no room.
                return new Dimension(Math.max(1, getWidth()), 1);
            }
            int columns = computeColumns();
            int rows = (count + columns - 1) / columns;
            int height = 0;
            for (int row = 0; row < rows; row++) {
                int rowHeight = 1;
                for (int col = 0; col < columns; col++) {
                    int index = row * columns + col;
                    if (index < count) {
                        rowHeight = Math.max(rowHeight, getComponent(index).getPreferredSize().height);
                    }
                }
                height += rowHeight;
                if (row < rows - 1) {
                    height += verticalGap;
                }
            }
            // Before the first layout the width comes from the column count: 3 × 155 + 2 × 8 = 481
            // px.
            int width = getWidth() > 0 ? getWidth() : columns * columnWidth + (columns - 1) * horizontalGap;
            return new Dimension(Math.max(1, width), Math.max(1, height));
        }

        @Override
        public Dimension getMinimumSize() {
            // A zero minimum width lets the grid shrink and re-flow into fewer columns.
            return new Dimension(0, Math.max(1, getPreferredSize().height));
        }

        @Override
        public Dimension getMaximumSize() {
            return new Dimension(Integer.MAX_VALUE, Math.max(1, getPreferredSize().height));
        }
    }

    /**
     * A tab button painted with its own gradient and highlight. It keeps its own selected flag
     * instead of using the button model.
     */
    private final class ScanTabButton extends JButton {
        private final String iconKey;
        private boolean selected;
        private boolean hover;

        ScanTabButton(String title, String iconKey) {
            super(title);
            this.iconKey = iconKey;
            setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 10));
            setHorizontalAlignment(SwingConstants.CENTER);
            // A small CircleIcon at size 18 loads its image at 18 − 10 = 8 px.
            setIcon(new CircleIcon(iconKey, new Color(25, 153, 230), 18));
            setIconTextGap(3);
            // At least 108 px wide and fixed at 34 px high, measured from the text width plus 4.
            setPreferredSize(new Dimension(Math.max(108, getPreferredSize().width + 4), 34));
            setMinimumSize(new Dimension(0, 34));
            setFocusPainted(false);
            // Border, focus and fill painting are turned off, so only the custom paint below draws
            // the button body.
            setBorderPainted(false);
            setContentAreaFilled(false);
            setOpaque(false);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent event) {
                    hover = true;
                    repaint();
                }

                @Override
                public void mouseExited(MouseEvent event) {
                    hover = false;
                    repaint();
                }
            });
        }

        /**
         * Overrides JButton's setSelected, so selection lives in this class's field, not in the
         * button model.
         */
        @Override
        public void setSelected(boolean selected) {
            // The foreground set here is overwritten by the one set at the start of each paint.
            this.selected = selected;
            setForeground(this.selected ? (lightMode ? Color.WHITE : new Color(235, 248, 255)) : textColor());
            repaint();
        }

        /**
         * Paints the shadow, gradient body, gloss, outline and selection bar, then lets JButton
         * paint the icon and text on top.
         */
        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g2 = (Graphics2D) graphics.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            int width = getWidth();
            int height = getHeight();
            int arc = 13;
            // These body colours are fixed and do not change between light and dark themes.
            Color base = selected ? new Color(23, 115, 205) : (hover ? new Color(36, 61, 130) : new Color(9, 31, 67));
            Color alternate = selected ? new Color(100, 31, 178) : (hover ? new Color(57, 28, 105) : new Color(7, 19, 48));
            // A semi-transparent shadow offset 1 px right and 3 px down from the body.
            g2.setColor(new Color(0, 0, 0, 85));
            g2.fillRoundRect(2, 4, width - 3, height - 5, arc, arc);
            g2.setPaint(new GradientPaint(0, 1, base, 0, height, alternate));
            g2.fillRoundRect(1, 1, width - 3, height - 5, arc, arc);
            // The gloss fades from translucent white to clear over the top half, brighter when
            // selected.
            g2.setPaint(new GradientPaint(0, 1, new Color(255, 255, 255, selected ? 65 : 30), 0, height / 2f, new Color(255, 255, 255, 0)));
            g2.fillRoundRect(4, 3, width - 9, height / 2, 10, 10);
            g2.setStroke(new BasicStroke(selected ? 1.7f : 1f));
            // The outline gradient runs corner to corner, and is more opaque when selected.
            g2.setPaint(new GradientPaint(0, 0, selected ? new Color(0, 225, 255) : new Color(68, 153, 230, 145), width, height, new Color(194, 63, 255, selected ? 240 : 125)));
            g2.drawRoundRect(1, 1, width - 3, height - 5, arc, arc);
            // Only the selected tab gets the vertical accent bar at its left edge.
            if (selected) {
                g2.setPaint(new GradientPaint(3, 3, new Color(0, 226, 255), 3, height - 5, new Color(207, 61, 255)));
                g2.fillRoundRect(2, 7, 4, height - 17, 5, 5);
            }
            g2.dispose();
            // Set on every paint, so the text colour follows the selection and hover state without
            // separate bookkeeping.
            setForeground(selected ? Color.WHITE : new Color(235, 245, 255));
            // Called last, with content fill disabled, so JButton draws only the icon and text
            // over the custom body.
            super.paintComponent(graphics);
        }
    }

    /**
     * A custom-painted action button whose colours come from its variant and whose appearance
     * responds to hover, press and disabled states.
     */
    private final class ActionButton extends JButton {
        private final String variant;
        private final String iconName;
        private boolean hover;

        ActionButton(String title, String variant, String iconName) {
            super(title);
            this.variant = variant;
            this.iconName = iconName;
            setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 11));
            // The icon ring uses the variant's accent colour; at size 22 the image loads at 12 px.
            setIcon(new CircleIcon(iconName, buttonAccentColor(variant), 22));
            setIconTextGap(6);
            setFocusPainted(false);
            setBorderPainted(false);
            setContentAreaFilled(false);
            setOpaque(false);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            setBorder(new EmptyBorder(7, 10, 7, 10));
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent event) {
                    hover = true;
                    repaint();
                }

                @Override
                public void mouseExited(MouseEvent event) {
                    hover = false;
                    repaint();
                }
            });
        }

        /**
         * Enforces a minimum button size so that short labels still give a comfortable target.
         */
        @Override
        public Dimension getPreferredSize() {
            Dimension preferred = super.getPreferredSize();
            // Width is at least the text width plus 5, with a floor of 120 px for primary and 96
            // px otherwise; height is at least 32 px.
            return new Dimension(Math.max(preferred.width + 5, variant.equals("primary") ? 120 : 96), Math.max(32, preferred.height));
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g2 = (Graphics2D) graphics.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            int width = getWidth();
            int height = getHeight();
            int arc = 13;
            boolean enabled = isEnabled();
            boolean pressed = getModel().isPressed();
            Color top;
            Color bottom;
            Color edge;
            // The variant picks the top and bottom gradient colours and the edge colour; unknown
            // variants use the blue-purple default.
            switch (variant) {
                case "primary": top = new Color(0, 150, 235); bottom = new Color(12, 48, 139); edge = new Color(75, 225, 255); break;
                case "danger": top = new Color(190, 43, 91); bottom = new Color(82, 20, 58); edge = new Color(255, 103, 157); break;
                case "success": top = new Color(0, 153, 119); bottom = new Color(5, 67, 72); edge = new Color(73, 255, 202); break;
                case "warning": top = new Color(197, 119, 34); bottom = new Color(91, 47, 28); edge = new Color(255, 205, 103); break;
                default: top = new Color(48, 75, 165); bottom = new Color(31, 27, 100); edge = new Color(135, 160, 255); break;
            }
            // Hover brightens both gradient ends.
            if (hover) {
                top = top.brighter();
                bottom = bottom.brighter();
            }
            // Pressing swaps the gradient ends, so the button looks inset.
            if (pressed) {
                Color temp = top;
                top = bottom;
                bottom = temp;
            }
            // Disabled overrides every state above with a grey scheme, whatever the variant.
            if (!enabled) {
                top = new Color(42, 54, 76);
                bottom = new Color(24, 32, 53);
                edge = new Color(89, 112, 145);
            }
            // The shadow sits 3 px lower than the body drawn next.
            g2.setColor(new Color(0, 0, 0, 95));
            g2.fillRoundRect(3, 6, width - 5, height - 8, arc, arc);
            g2.setPaint(new GradientPaint(0, 2, top, 0, Math.max(3, height - 4), bottom));
            g2.fillRoundRect(2, 3, width - 5, height - 9, arc, arc);
            // The gloss is stronger on hover and fades out by about half the height.
            g2.setPaint(new GradientPaint(0, 4, new Color(255, 255, 255, hover ? 75 : 42), 0, Math.max(10f, height * 0.48f), new Color(255, 255, 255, 0)));
            g2.fillRoundRect(5, 4, width - 11, Math.max(6, (int) (height * 0.43)), 10, 10);
            g2.setStroke(new BasicStroke(hover ? 1.6f : 1f));
            g2.setPaint(new GradientPaint(0, 0, edge, width, height, new Color(190, 75, 255, hover ? 225 : 135)));
            g2.drawRoundRect(2, 3, width - 6, height - 10, arc, arc);
            if (hover) {
                g2.setColor(new Color(65, 200, 255, 30));
                g2.fillRoundRect(1, 1, width - 2, height - 3, arc + 1, arc + 1);
            }
            g2.dispose();
            // The text colour is set before super paints it: white when enabled, grey when
            // disabled.
            setForeground(enabled ? Color.WHITE : new Color(155, 170, 190));
            super.paintComponent(graphics);
        }
    }

    /**
     * A round icon filled with a tint of its colour, with a loaded image centred on it, or a
     * vector fallback when loading failed. The image is loaded once, at construction.
     */
    private final class CircleIcon implements Icon {
        private final String iconKey;
        private final Color color;
        private final int size;
        private final Image image;

        CircleIcon(String iconKey, Color color, int size) {
            this.iconKey = iconKey;
            this.color = color;
            this.size = size;
            // The image is smaller than the circle: size 104 loads at 80 px, 36 at 26 px, and 22
            // at 12 px.
            this.image = loadIcon(iconKey, size - (size > 45 ? 24 : 10));
        }

        @Override
        public int getIconWidth() {
            return size;
        }

        @Override
        public int getIconHeight() {
            return size;
        }

        /**
         * Paints the circle at (x, y) and centres the image or the fallback inside it.
         */
        @Override
        public void paintIcon(Component component, Graphics graphics, int x, int y) {
            Graphics2D g2 = (Graphics2D) graphics.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // The fill blends a theme base with the icon colour: 18 percent in light mode and 28
            // percent in dark mode.
            Color top = lightMode ? blendColor(new Color(240, 246, 253), color, 0.18f) : blendColor(new Color(9, 32, 53), color, 0.28f);
            // In dark mode the edge is the icon colour at alpha 135; in light mode it is a 55
            // percent blend.
            Color edge = lightMode ? blendColor(new Color(207, 222, 241), color, 0.55f) : new Color(color.getRed(), color.getGreen(), color.getBlue(), 135);
            g2.setColor(top);
            g2.fillOval(x + 1, y + 1, size - 2, size - 2);
            g2.setColor(edge);
            g2.drawOval(x + 1, y + 1, size - 2, size - 2);
            // A null image means loadIcon failed, so the vector fallback is drawn instead.
            if (image != null) {
                int imageWidth = image.getWidth(null);
                int imageHeight = image.getHeight(null);
                // Centres the image: a 26 px image in a 36 px circle is offset by 5 px.
                int drawX = x + (size - imageWidth) / 2;
                int drawY = y + (size - imageHeight) / 2;
                g2.drawImage(image, drawX, drawY, null);
            } else {
                paintFallbackIcon(g2, x, y, size, iconKey, color);
            }
            g2.dispose();
        }
    }

    /**
     * Renders severity text centred and bold, coloured by severity and theme.
     */
    private final class SeverityRenderer extends DefaultTableCellRenderer {
        SeverityRenderer() {
            setHorizontalAlignment(SwingConstants.CENTER);
            setOpaque(false);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focused, int row, int column) {
            // Super is called first so that the standard selection and focus handling applies
            // before the overrides below.
            super.getTableCellRendererComponent(table, value, selected, focused, row, column);
            String text = String.valueOf(value);
            setText(text);
            setHorizontalAlignment(SwingConstants.CENTER);
            setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 11));
            setForeground(severityColor(text));
            setToolTipText("Severity reported by Microsoft Defender's threat catalog");
            setBorder(new EmptyBorder(0, 4, 0, 4));
            return this;
        }

        /**
         * Picks a colour for the exact severity strings Severe, High, Moderate and Low; anything
         * else is muted.
         */
        private Color severityColor(String severity) {
            // A switch on a String throws on null, but the caller always passes String.valueOf
            // output, which is never null.
            switch (severity) {
                case "Severe":
                    return lightMode ? new Color(177, 34, 51) : new Color(255, 111, 132);
                case "High":
                    return lightMode ? new Color(177, 86, 0) : new Color(255, 179, 72);
                case "Moderate":
                    return lightMode ? new Color(151, 113, 0) : new Color(255, 215, 82);
                case "Low":
                    return lightMode ? new Color(0, 112, 181) : new Color(87, 202, 255);
                default:
                    return mutedTextColor();
            }
        }
    }

    /**
     * Renders status text bold, coloured by its prefix, with the full text as the tooltip.
     */
    private final class StatusRenderer extends DefaultTableCellRenderer {
        StatusRenderer() {
            setOpaque(false);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focused, int row, int column) {
            super.getTableCellRendererComponent(table, value, selected, focused, row, column);
            String text = String.valueOf(value);
            setText(text);
            setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 10));
            // Prefix tests: "Active — action needed" is danger, "Handled by Defender" success, and
            // "Action not confirmed" warning. "Action taken (Defender event)" starts with neither
            // "Action not" nor the others, so it is muted.
            setForeground(text.startsWith("Active") ? dangerColor() : (text.startsWith("Handled") ? successColor() : (text.startsWith("Action not") ? warningColor() : mutedTextColor())));
            setToolTipText(text);
            setBorder(new EmptyBorder(0, 5, 0, 5));
            return this;
        }
    }

    /**
     * Shows at most 72 characters of the affected item, with the full text in the tooltip.
     */
    private final class TruncatedCellRenderer extends DefaultTableCellRenderer {
        TruncatedCellRenderer() {
            setOpaque(false);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focused, int row, int column) {
            // The truncated text goes to super, so the cell shows the short form while the row
            // keeps the full value.
            super.getTableCellRendererComponent(table, truncate(String.valueOf(value), 72), selected, focused, row, column);
            setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 11));
            // The tooltip uses the untruncated value, so long paths remain readable on hover.
            setToolTipText(String.valueOf(value));
            setBorder(new EmptyBorder(0, 5, 0, 5));
            return this;
        }
    }

    /** Detection row parsed from the Defender history query output. */
    private static final class DetectionRecord {
        final String detected;
        final String threatName;
        final String threatId;
        final String status;
        final String resource;
        final String severity;
        final String category;
        /**
         * Holds the script's Active text: "True" or "False" from the cmdlet fallback, "Unknown"
         * for 1116/1006 events, and "False" for other events.
         */
        final String active;
        /**
         * Holds the row's Action field: event action text, or ActionSuccess from the cmdlet
         * fallback.
         */
        final String actionStatus;

        DetectionRecord(String detected, String threatName, String threatId, String status, String resource, String severity, String category, String active, String actionStatus) {
            this.detected = detected;
            this.threatName = threatName;
            this.threatId = threatId;
            this.status = status;
            this.resource = resource;
            this.severity = severity;
            this.category = category;
            this.active = active;
            this.actionStatus = actionStatus;
        }

        /**
         * Builds the table's Threat / ID label as name, optional category and optional ID, cut to
         * 100 characters.
         */
        String listLabel() {
            String name = threatName == null || threatName.isBlank() ? "Defender detection" : threatName;
            // A blank category, or one equal to "Unknown", adds no suffix.
            String categorySuffix = category == null || category.isBlank() || category.equals("Unknown") ? "" : " · " + category;
            String id = threatId == null || threatId.isBlank() ? "" : " · ID " + threatId;
            // For example, name "X", category "C" and ID "7" give "X · C · ID 7".
            return truncate(name + categorySuffix + id, 100);
        }
    }

    /**
     * One status query result: an availability flag, the property map and an error message. A
     * message is set only when the status is unavailable.
     */
    private static final class DefenderStatus {
        final boolean available;
        final Map<String, String> values;
        final String message;

        DefenderStatus(boolean available, Map<String, String> values, String message) {
            this.available = available;
            this.values = values;
            this.message = message;
        }

        static DefenderStatus unavailable(String message) {
            // Uses an immutable empty map, so value() on an unavailable status returns "" for
            // every name. A null message becomes "Unknown error".
            return new DefenderStatus(false, Map.of(), message == null ? "Unknown error" : message);
        }

        String value(String name) {
            // Missing properties read as empty strings, which isTruthy treats as false and the
            // labels treat as unreported.
            return values.getOrDefault(name, "");
        }
    }

    /**
     * One scan outcome returned by the scan worker to its done() callback.
     */
    private static final class ProcessResult {
        final boolean success;
        /**
         * Holds −1 when no exit value exists, as after a launch failure or when the wait ended
         * early.
         */
        final int exitCode;
        final String message;

        ProcessResult(boolean success, int exitCode, String message) {
            this.success = success;
            this.exitCode = exitCode;
            this.message = message;
        }
    }
}
