/*
 * Lists installed browser extensions and legacy Windows browser helper registrations, rates each
 * by the permissions and words in its manifest, and lets the user quarantine, remove or restore
 * one with a file backup. The constructor builds the layout and calls startScan at once. Its
 * background worker runs scanAllBrowsers off the event thread, and the static scanners read
 * Chromium and Firefox profile folders and query the registry through reg.exe, merging everything
 * into one ordered map. The worker's done() then hands the list to populateTable on the event
 * thread. The table model is the shared state: selection, export and the change actions all read
 * rows back out of it. Quarantine and removal copy the scanned location into a timestamped folder
 * under backupRoot, delete the original, and write a four-line metadata file that restore and
 * later scans use to find the backup again.
 */
package com.solbeza;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

public final class BrowserExtensionPanel extends JPanel {

    private static final Color textColor = new Color(235, 244, 252);

    private static final Color mutedColor = new Color(139, 164, 188);

    private static final Color blueColor = new Color(35, 121, 190);

    private static final Color greenColor = new Color(45, 190, 130);

    private static final Color orangeColor = new Color(166, 103, 43);

    private static final Color redColor = new Color(190, 64, 92);

    private static final Color purpleColor = new Color(82, 85, 155);

    /**
     * Alpha 220 of 255 lets the backdrop show faintly through the header panel.
     */
    private static final Color panelColor = new Color(8, 24, 42, 220);

    private static final Color darkColor = new Color(5, 16, 29);

    /**
     * Holds the scan rows in the column order used by populateTable, rowToEntry and exportReport;
     * all three index columns 0 to 7 by position, so changing the header array means changing them
     * together.
     */
    private final DefaultTableModel tableModel;

    private final JTable table;

    /**
     * Updated only by populateTable after each completed scan.
     */
    private final JLabel detectedCount = new JLabel("0");

    private final JLabel safeCount = new JLabel("0");

    private final JLabel reviewCount = new JLabel("0");

    private final JLabel suspiciousCount = new JLabel("0");

    private final JLabel statusLabel = new JLabel("Ready to scan");

    /**
     * Field initializers can call createButton because it is static and depends only on static
     * colours.
     */
    private final JButton scanButton = createButton("Scan Browsers", blueColor);

    private final JButton stopButton = createButton("■  Stop Scan", new Color(95, 55, 65));

    /**
     * The worker of the latest scan; stopScan cancels it, and each startScan replaces it.
     */
    private SwingWorker<List<ExtensionEntry>, Void> scanWorker;

    private final JButton quarantineButton = createButton("Disable / Quarantine", orangeColor);

    private final JButton removeButton = createButton("Remove", redColor);

    private final JButton restoreButton = createButton("Restore", greenColor);

    private final JButton exportButton = createButton("Export Report", purpleColor);

    /**
     * Root for quarantine backups: LOCALAPPDATA when set, else the user's home directory.
     * loadBackups derives the same folder on its own, so both must change together.
     */
    private final Path backupRoot;

    public BrowserExtensionPanel() {
        backupRoot = Paths.get(System.getenv().getOrDefault("LOCALAPPDATA", System.getProperty("user.home")),
                "SolbeZa", "browser-extension-backups");

        setOpaque(false);
        setLayout(new BorderLayout());
        setBorder(new EmptyBorder(10, 20, 20, 20));

        JPanel content = new JPanel();
        content.setOpaque(false);
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));

        JPanel titleBlock = new JPanel();
        titleBlock.setOpaque(false);
        titleBlock.setLayout(new BoxLayout(titleBlock, BoxLayout.Y_AXIS));
        titleBlock.setAlignmentX(Component.LEFT_ALIGNMENT);

        JLabel titleLabel = createLabel("Browser Extension Security", 25, Font.BOLD, textColor);
        titleBlock.add(titleLabel);
        titleBlock.add(Box.createVerticalStrut(3));
        titleBlock.add(createLabel("Scan Chrome, Edge, Brave, Vivaldi, Opera, Firefox and legacy Windows browser helpers for suspicious extensions.", 12, Font.PLAIN, mutedColor));
        content.add(titleBlock);
        content.add(Box.createVerticalStrut(8));

        JPanel headerPanel = new JPanel(new BorderLayout(12, 0));
        headerPanel.setOpaque(true);
        headerPanel.setBackground(panelColor);
        headerPanel.setBorder(new EmptyBorder(10, 12, 10, 12));
        headerPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Caps the header height so the vertical BoxLayout hands extra space to the table instead.
        headerPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 96));

        JPanel headerText = new JPanel();
        headerText.setOpaque(false);
        headerText.setLayout(new BoxLayout(headerText, BoxLayout.Y_AXIS));
        headerText.add(createLabel("Internet Security Scanner", 18, Font.BOLD, textColor));
        headerText.add(Box.createVerticalStrut(3));
        headerText.add(createLabel("Reads extension manifests, permissions, browser profiles, BHO registry entries and file/signature state. Nothing is executed.", 11, Font.PLAIN, mutedColor));
        headerText.add(Box.createVerticalStrut(7));
        JPanel buttonRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        buttonRow.setOpaque(false);
        // Stop is enabled only while a scan runs; startScan and the worker's done() toggle it.
        stopButton.setEnabled(false);
        buttonRow.add(scanButton);
        buttonRow.add(stopButton);
        buttonRow.add(quarantineButton);
        buttonRow.add(removeButton);
        buttonRow.add(restoreButton);
        buttonRow.add(exportButton);
        JLabel tipLabel = createLabel("Tip: close the affected browser before quarantine/remove.", 10, Font.PLAIN, mutedColor);
        tipLabel.setToolTipText("Rex never stops browser processes automatically. Scanning is read-only.");
        buttonRow.add(Box.createHorizontalStrut(8));
        buttonRow.add(tipLabel);
        headerText.add(buttonRow);
        headerPanel.add(headerText, BorderLayout.CENTER);

        JPanel statsPanel = new JPanel(new GridLayout(1, 5, 8, 0));
        statsPanel.setOpaque(false);
        statsPanel.setPreferredSize(new Dimension(335, 52));
        statsPanel.add(statCard("Detected", detectedCount, textColor));
        statsPanel.add(statCard("Safe", safeCount, greenColor));
        statsPanel.add(statCard("Review", reviewCount, orangeColor));
        statsPanel.add(statCard("Suspicious", suspiciousCount, redColor));
        statsPanel.add(statCard("Status", statusLabel, blueColor));
        headerPanel.add(statsPanel, BorderLayout.EAST);
        content.add(headerPanel);
        content.add(Box.createVerticalStrut(5));

        // Cells are read-only; rows are replaced only by populateTable after a scan.
        tableModel = new DefaultTableModel(new Object[] {"Risk", "Browser", "Extension", "Version", "Permissions / Signals", "ID / CLSID", "Location", "Status"}, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };

        table = new JTable(tableModel);
        table.setRowHeight(28);
        table.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 12));
        table.setForeground(textColor);
        table.setBackground(darkColor);
        table.setSelectionBackground(new Color(35, 93, 135));
        table.setSelectionForeground(Color.WHITE);
        // With sorting on, view row indices differ from model indices, which is why
        // getSelectedEntry converts before reading the model.
        table.setAutoCreateRowSorter(true);
        // Auto-resize is off, so the preferred widths from adjustColumnWidths are the real widths
        // and wider content scrolls horizontally.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        table.setFillsViewportHeight(true);
        table.getTableHeader().setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 11));
        table.getTableHeader().setReorderingAllowed(false);
        table.getTableHeader().setPreferredSize(new Dimension(0, 26));
        table.setDefaultRenderer(Object.class, new ExtensionCellRenderer());
        table.setToolTipText("Select an extension to quarantine, remove, restore, or export scan results.");
        // Selection changes enable or disable the three row actions.
        table.getSelectionModel().addListSelectionListener(event -> updateActionButtons());
        adjustColumnWidths();

        JScrollPane tableScroll = new JScrollPane(table);
        tableScroll.setBorder(BorderFactory.createLineBorder(new Color(104, 176, 219, 55)));
        tableScroll.getViewport().setBackground(darkColor);
        tableScroll.setAlignmentX(Component.LEFT_ALIGNMENT);
        tableScroll.setMinimumSize(new Dimension(0, 220));
        tableScroll.setPreferredSize(new Dimension(1000, 500));
        tableScroll.setMaximumSize(new Dimension(Integer.MAX_VALUE, 700));
        content.add(tableScroll);

        JPanel footerPanel = new JPanel(new BorderLayout());
        footerPanel.setOpaque(false);
        footerPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        footerPanel.setBorder(new EmptyBorder(5, 2, 0, 0));
        footerPanel.add(createLabel("Safe action model: Rex backs up the extension/BHO registration or extension files before changing them. It does not execute, inject into, or silently download browser code.", 10, Font.PLAIN, mutedColor), BorderLayout.WEST);
        content.add(footerPanel);

        JScrollPane outerScroll = new JScrollPane(content);
        outerScroll.setBorder(null);
        outerScroll.setOpaque(false);
        outerScroll.getViewport().setOpaque(false);
        // Horizontal scrolling is left to the table's own scroll pane; this outer pane only
        // scrolls vertically.
        outerScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        UiSupport.styleScrollPane(outerScroll, 20);
        add(outerScroll, BorderLayout.CENTER);

        // Recomputes column widths on resize so the table switches between its narrow and wide
        // width sets.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent event) {
                adjustColumnWidths();
            }
        });

        scanButton.addActionListener(event -> startScan());
        stopButton.addActionListener(event -> stopScan());
        quarantineButton.addActionListener(event -> quarantineSelected());
        removeButton.addActionListener(event -> removeSelected());
        restoreButton.addActionListener(event -> restoreSelected());
        exportButton.addActionListener(event -> exportReport());
        // A scan starts as soon as the panel is built, so the table fills without user action.
        startScan();
    }

    /**
     * Picks one of two fixed width sets from the viewport width, floored at 650. Example: before
     * layout the parent width is 0, so available is 650 and the narrow set applies; at 1200 pixels
     * the wide set gives Location 420. Location keeps a minimum of 160, every other column 55.
     */
    private void adjustColumnWidths() {
        // Guards calls made before the table field is assigned.
        if (table == null) {
            return;
        }
        int available = Math.max(650, table.getParent() == null ? getWidth() : table.getParent().getWidth());
        int[] widths = available < 900
                ? new int[] {65, 80, 150, 65, 220, 150, 300, 80}
                : new int[] {70, 95, 180, 70, 260, 180, 420, 90};
        for (int column = 0; column < widths.length && column < table.getColumnCount(); column++) {
            table.getColumnModel().getColumn(column).setPreferredWidth(widths[column]);
            table.getColumnModel().getColumn(column).setMinWidth(column == 6 ? 160 : 55);
        }
    }

    /**
     * Disables scanning and the row actions while the worker runs, so no change can act on rows
     * that are about to be replaced; the finally block in done() turns them back on.
     */
    private void startScan() {
        scanButton.setEnabled(false);
        stopButton.setEnabled(true);
        quarantineButton.setEnabled(false);
        removeButton.setEnabled(false);
        restoreButton.setEnabled(false);
        statusLabel.setText("Scanning browsers…");

        // doInBackground runs on a worker thread and touches no Swing state; done() runs on the
        // event thread, so all label and table updates happen there.
        scanWorker = new SwingWorker<>() {
            @Override
            protected List<ExtensionEntry> doInBackground() throws Exception {
                return scanAllBrowsers();
            }

            @Override
            protected void done() {
                try {
                    // A cancelled worker has no result, so this check comes before get(), which
                    // would throw for it.
                    if (isCancelled()) {
                        statusLabel.setText("Scan stopped by user");
                        return;
                    }
                    populateTable(get());
                    statusLabel.setText("Scan complete");
                } catch (Exception error) {
                    statusLabel.setText("Scan failed");
                    DialogStyler.showError(BrowserExtensionPanel.this,
                            "Browser scan failed.\n\n" + error.getMessage());
                } finally {
                    scanButton.setEnabled(true);
                    stopButton.setEnabled(false);
                    // Re-derives the row action state from the current selection, since startScan
                    // disabled them unconditionally.
                    updateActionButtons();
                }
            }
        };
        scanWorker.execute();
    }

    /**
     * cancel(true) interrupts the worker thread; the scan itself stops only when throwIfCancelled
     * next sees the interrupt, and done() then reports the stop.
     */
    private void stopScan() {
        if (scanWorker != null && !scanWorker.isDone()) {
            statusLabel.setText("Stopping browser scan…");
            scanWorker.cancel(true);
        }
    }

    /**
     * Replaces all rows and recounts the stat cards. Risk SAFE counts as safe, REVIEW and UNKNOWN
     * as review, and anything else, which from the shown producers can only be SUSPICIOUS, as
     * suspicious. Example: rows SAFE, REVIEW, UNKNOWN and SUSPICIOUS give Detected 4, Safe 1,
     * Review 2, Suspicious 1.
     */
    private void populateTable(List<ExtensionEntry> entries) {
        tableModel.setRowCount(0);
        int safe = 0;
        int review = 0;
        int suspicious = 0;
        for (ExtensionEntry entry : entries) {
            tableModel.addRow(new Object[] {
                    entry.getRisk(), entry.getBrowser(), entry.getName(), entry.getVersion(), entry.getSignals(),
                    entry.getId(), entry.getLocation(), entry.getStatus()
            });
            if ("SAFE".equals(entry.getRisk())) {
                safe++;
            } else if ("REVIEW".equals(entry.getRisk()) || "UNKNOWN".equals(entry.getRisk())) {
                review++;
            } else {
                suspicious++;
            }
        }
        detectedCount.setText(String.valueOf(entries.size()));
        safeCount.setText(String.valueOf(safe));
        reviewCount.setText(String.valueOf(review));
        suspiciousCount.setText(String.valueOf(suspicious));
    }

    /**
     * Enables the three row actions whenever any row is selected; whether an action fits that row
     * is checked later by the action itself.
     */
    private void updateActionButtons() {
        boolean hasSelection = table.getSelectedRowCount() > 0;
        quarantineButton.setEnabled(hasSelection);
        removeButton.setEnabled(hasSelection);
        restoreButton.setEnabled(hasSelection);
    }

    /**
     * Returns null with no selection; otherwise the view row is mapped through the sorter to the
     * model row before being read.
     */
    private ExtensionEntry getSelectedEntry() {
        int selectedRow = table.getSelectedRow();
        if (selectedRow < 0) {
            return null;
        }
        int modelRow = table.convertRowIndexToModel(selectedRow);
        return rowToEntry(modelRow);
    }

    /**
     * Rebuilds an entry from the model's eight display strings; the legacy flag is not stored in
     * the table, so the shorter constructor sets it to false.
     */
    private ExtensionEntry rowToEntry(int row) {
        return new ExtensionEntry(
                String.valueOf(tableModel.getValueAt(row, 0)),
                String.valueOf(tableModel.getValueAt(row, 1)),
                String.valueOf(tableModel.getValueAt(row, 2)),
                String.valueOf(tableModel.getValueAt(row, 3)),
                String.valueOf(tableModel.getValueAt(row, 4)),
                String.valueOf(tableModel.getValueAt(row, 5)),
                String.valueOf(tableModel.getValueAt(row, 6)),
                String.valueOf(tableModel.getValueAt(row, 7)));
    }

    /**
     * Rows whose browser is the BHO marker are refused here; other rows go to applyChange with
     * remove set to false.
     */
    private void quarantineSelected() {
        ExtensionEntry entry = getSelectedEntry();
        if (entry == null) {
            DialogStyler.showInformation(this, "Select a browser extension first.");
            return;
        }
        if ("BHO".equals(entry.getBrowser())) {
            DialogStyler.showInformation(this, "Legacy BHO entries use the existing registry disable/restore workflow. Modern browser extension quarantine is for Chrome/Edge/Brave/Vivaldi/Opera/Firefox items.");
            return;
        }
        applyChange(entry, false);
    }

    /**
     * Asks for confirmation before removal; declining or closing the dialog leaves everything
     * unchanged.
     */
    private void removeSelected() {
        ExtensionEntry entry = getSelectedEntry();
        if (entry == null) {
            DialogStyler.showInformation(this, "Select a browser extension first.");
            return;
        }
        if ("BHO".equals(entry.getBrowser())) {
            DialogStyler.showInformation(this, "For legacy BHO entries use Disable / Restore so the original registry entry remains recoverable.");
            return;
        }
        int confirm = DialogStyler.showTypedDialog(this,
                "Rex will back up this extension and remove its active files from the browser profile.\n\n"
                        + entry.getName() + "\n\nContinue?",
                "Confirm Extension Removal",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE);
        if (confirm == JOptionPane.YES_OPTION) {
            applyChange(entry, true);
        }
    }

    /**
     * Quarantine and removal share this path; the remove flag only chooses the wording of the
     * final message. Steps run in a fixed order: refuse while the browser process is listed, copy
     * the location into a new backup folder, delete the original, then write metadata. The copy
     * must finish before the delete, since a failed copy throws and skips the delete.
     */
    private void applyChange(ExtensionEntry entry, boolean remove) {
        if (isBrowserRunning(entry.getBrowser())) {
            DialogStyler.showInformation(this,
                    entry.getBrowser() + " is currently running.\n\nClose the browser completely, then try again. Rex will not terminate the browser for you.");
            return;
        }
        try {
            Path source = Paths.get(entry.getLocation());
            if (!Files.exists(source)) {
                DialogStyler.showInformation(this, "The extension files are no longer at the scanned location. Run Scan Browsers again.");
                return;
            }
            // The folder name is browser, id and a timestamp to the second, the first two passed
            // through sanitizeName. Example: Google Chrome and id abc give a name starting
            // Google_Chrome-abc- followed by eight digits, a hyphen and six digits, the shape
            // findLatestBackup looks for.
            Path backupDir = backupRoot.resolve(sanitizeName(entry.getBrowser()) + "-"
                    + sanitizeName(entry.getId()) + "-"
                    + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()));
            Files.createDirectories(backupDir);
            if (Files.isDirectory(source)) {
                // The payload keeps the source's own file name inside the backup folder; for a
                // Chromium row that is the version folder name.
                copyRecursively(source, backupDir.resolve(source.getFileName()));
            } else {
                Files.copy(source, backupDir.resolve(source.getFileName()), StandardCopyOption.REPLACE_EXISTING);
            }
            // A failure partway through deleting surfaces as an UncheckedIOException and is
            // reported by the catch below, with the backup already in place.
            deleteRecursively(source);
            // Metadata is written last and its failure is ignored; restore then falls back to
            // matching the payload's name in backupLocationMatches.
            writeBackupMetadata(backupDir, entry);
            DialogStyler.showInformation(this, (remove ? "Extension removed" : "Extension disabled / quarantined") + ".\n\nBackup created in Rex Protection backup storage.\n\n" + entry.getName());
            // Rescans so the table drops the changed row and shows the new backup row added by
            // loadBackups.
            startScan();
        } catch (Exception error) {
            DialogStyler.showError(this, "Could not change the selected extension.\n\n" + error.getMessage());
        }
    }

    /**
     * Finds the newest matching backup for the selected row's browser, id and location, then
     * copies its payload back to that location. Works on a backup row from loadBackups, whose
     * location is the original path, and on a live row that has a backup.
     */
    private void restoreSelected() {
        ExtensionEntry entry = getSelectedEntry();
        if (entry == null) {
            DialogStyler.showInformation(this, "Select a browser extension first.");
            return;
        }
        try {
            Path backupDir = findLatestBackup(entry.getBrowser(), entry.getId(), entry.getLocation());
            if (backupDir == null) {
                DialogStyler.showInformation(this, "No Rex backup was found for this extension.");
                return;
            }
            // The running check comes after the backup lookup, so a missing backup is reported
            // even while the browser runs.
            if (isBrowserRunning(entry.getBrowser())) {
                DialogStyler.showInformation(this, entry.getBrowser() + " is currently running.\n\nClose the browser completely, then restore.");
                return;
            }
            Path target = Paths.get(entry.getLocation());
            // Recreates missing parent folders so the copy has somewhere to land.
            Files.createDirectories(target.getParent());
            Path payload;
            try (Stream<Path> stream = Files.list(backupDir)) {
                // The payload is the first entry in the backup folder other than the metadata
                // file; applyChange writes exactly one such entry.
                payload = stream.filter(path -> !path.getFileName().toString().equalsIgnoreCase("rex-extension.txt"))
                        .findFirst().orElse(null);
            }
            if (payload == null) {
                throw new IOException("The Rex backup payload is missing.");
            }
            if (Files.isDirectory(payload)) {
                // Copying into an existing folder overwrites files of the same name and leaves any
                // other files there in place.
                copyRecursively(payload, target);
            } else {
                Files.copy(payload, target, StandardCopyOption.REPLACE_EXISTING);
            }
            DialogStyler.showInformation(this, "Browser extension restored successfully.\n\n" + entry.getName());
            startScan();
        } catch (Exception error) {
            DialogStyler.showError(this, "Could not restore the selected extension.\n\n" + error.getMessage());
        }
    }

    /**
     * Candidate folders must start with the sanitized browser-id prefix followed by exactly the
     * timestamp shape, and must pass backupLocationMatches; with no backup root it returns null.
     * The shape test keeps id abc from matching a folder Chrome-abc-def- plus timestamp that
     * belongs to id abc-def, because the remainder then starts with def-. Among candidates the
     * newest modification time wins, not the timestamp in the name.
     */
    private Path findLatestBackup(String browser, String id, String location) throws IOException {
        if (!Files.isDirectory(backupRoot)) {
            return null;
        }
        String prefix = sanitizeName(browser) + "-" + sanitizeName(id) + "-";
        try (Stream<Path> stream = Files.list(backupRoot)) {
            return stream.filter(Files::isDirectory)
                    .filter(path -> path.getFileName().toString().startsWith(prefix)
                            && path.getFileName().toString().substring(prefix.length()).matches("\\p{Nd}{8}-\\p{Nd}{6}"))
                    .filter(path -> backupLocationMatches(path, location))
                    .max(Comparator.comparingLong(this::lastModifiedMillis))
                    .orElse(null);
        }
    }

    /**
     * A backup matches when its metadata names the same original location. Without metadata, the
     * payload's name is compared with the location's last segment.
     */
    private static boolean backupLocationMatches(Path backupDir, String location) {
        // The metadata file's fourth line holds the original location, as writeBackupMetadata
        // orders it.
        Path metadata = backupDir.resolve("rex-extension.txt");
        try {
            if (!Files.isRegularFile(metadata)) {
                // Without metadata, a payload named like the location's last segment counts as a
                // match.
                return Files.exists(backupDir.resolve(Paths.get(location).getFileName().toString()));
            }
            List<String> lines = Files.readAllLines(metadata, StandardCharsets.UTF_8);
            // Exact string comparison after trimming, so the same path spelled differently does
            // not match.
            return lines.size() >= 4 && lines.get(3).trim().equals(location);
        } catch (Exception error) {
            // Unreadable metadata or an invalid location excludes this folder instead of failing
            // the whole search.
            return false;
        }
    }

    /**
     * Unreadable times count as 0, ranking that folder oldest.
     */
    private long lastModifiedMillis(Path file) {
        try {
            return Files.getLastModifiedTime(file).toMillis();
        } catch (Exception error) {
            return 0L;
        }
    }

    /**
     * Writes every model row, in model order rather than the current sorted view, as an HTML table
     * with each cell escaped. Nothing is written if the save dialog is cancelled.
     */
    private void exportReport() {
        JFileChooser chooser = new JFileChooser();
        chooser.setSelectedFile(new File("Rex-Browser-Extension-Scan-" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + ".html"));
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        try {
            StringBuilder report = new StringBuilder();
            report.append("<html><head><meta charset='UTF-8'><title>Rex Browser Extension Scan</title></head><body>");
            report.append("<h1>REX Browser Extension Scan Report</h1><table border='1' cellspacing='0' cellpadding='6'>");
            // The header lists the same eight columns as the model, in the same order.
            report.append("<tr><th>Risk</th><th>Browser</th><th>Name</th><th>Version</th><th>Signals</th><th>ID</th><th>Location</th><th>Status</th></tr>");
            for (int row = 0; row < tableModel.getRowCount(); row++) {
                report.append("<tr>");
                for (int column = 0; column < tableModel.getColumnCount(); column++) {
                    report.append("<td>").append(escapeHtml(String.valueOf(tableModel.getValueAt(row, column)))).append("</td>");
                }
                report.append("</tr>");
            }
            report.append("</table></body></html>");
            // Overwrites any existing file at the chosen path.
            Files.writeString(chooser.getSelectedFile().toPath(), report.toString(), StandardCharsets.UTF_8);
            DialogStyler.showInformation(this, "Scan report exported successfully.");
        } catch (Exception error) {
            DialogStyler.showError(this, "Export failed: " + error.getMessage());
        }
    }

    /**
     * Runs every scanner into one LinkedHashMap, so rows appear in scan order: the five Chromium
     * browsers, Firefox, helper objects, then backups. Keys combine browser, profile and path, and
     * putIfAbsent keeps the first entry for a key.
     */
    private static List<ExtensionEntry> scanAllBrowsers() {
        LinkedHashMap<String, ExtensionEntry> entries = new LinkedHashMap<>();
        throwIfCancelled();
        // Without LOCALAPPDATA the empty string makes these paths relative to the working
        // directory; a missing folder is then skipped like any absent browser.
        scanChromiumProfiles(entries, "Google Chrome", Paths.get(System.getenv().getOrDefault("LOCALAPPDATA", ""), "Google", "Chrome", "User Data"));
        scanChromiumProfiles(entries, "Microsoft Edge", Paths.get(System.getenv().getOrDefault("LOCALAPPDATA", ""), "Microsoft", "Edge", "User Data"));
        scanChromiumProfiles(entries, "Brave", Paths.get(System.getenv().getOrDefault("LOCALAPPDATA", ""), "BraveSoftware", "Brave-Browser", "User Data"));
        scanChromiumProfiles(entries, "Vivaldi", Paths.get(System.getenv().getOrDefault("LOCALAPPDATA", ""), "Vivaldi", "User Data"));
        scanChromiumProfiles(entries, "Opera", Paths.get(System.getenv().getOrDefault("APPDATA", ""), "Opera Software", "Opera Stable"));
        scanFirefoxProfiles(entries);
        scanBrowserHelperObjects(entries);
        loadBackups(entries);
        return new ArrayList<>(entries.values());
    }

    /**
     * Walks userDataDir/profile/Extensions/id/version and adds one row for each version folder
     * holding a manifest.json, so two installed versions of one id give two rows. Any exception
     * ends the scan of this browser silently, including the CancellationException from
     * throwIfCancelled; the interrupt flag stays set, so the next check that is reached throws
     * again.
     */
    private static void scanChromiumProfiles(Map<String, ExtensionEntry> entries, String browserName, Path userDataDir) {
        throwIfCancelled();
        if (!Files.isDirectory(userDataDir)) {
            return;
        }
        try (DirectoryStream<Path> profiles = Files.newDirectoryStream(userDataDir)) {
            for (Path profile : profiles) {
                throwIfCancelled();
                if (!Files.isDirectory(profile)) {
                    continue;
                }
                Path extensionsDir = profile.resolve("Extensions");
                if (!Files.isDirectory(extensionsDir)) {
                    continue;
                }
                try (DirectoryStream<Path> extensionIds = Files.newDirectoryStream(extensionsDir)) {
                    for (Path extensionIdDir : extensionIds) {
                        throwIfCancelled();
                        if (!Files.isDirectory(extensionIdDir)) {
                            continue;
                        }
                        try (DirectoryStream<Path> versions = Files.newDirectoryStream(extensionIdDir)) {
                            for (Path versionDir : versions) {
                                throwIfCancelled();
                                Path manifest = versionDir.resolve("manifest.json");
                                if (Files.isRegularFile(manifest)) {
                                    addManifestEntry(entries, browserName, profile.getFileName().toString(),
                                            extensionIdDir.getFileName().toString(), versionDir, manifest, false);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Looks in each profile's extensions folder for two forms: an unpacked folder with
     * manifest.json, and a packed .xpi file read by addFirefoxXpi. Passing true marks them as
     * Firefox, which changes only the fallback risk in classifyRisk.
     */
    private static void scanFirefoxProfiles(Map<String, ExtensionEntry> entries) {
        throwIfCancelled();
        Path profilesRoot = Paths.get(System.getenv().getOrDefault("APPDATA", ""), "Mozilla", "Firefox", "Profiles");
        if (!Files.isDirectory(profilesRoot)) {
            return;
        }
        try (DirectoryStream<Path> profiles = Files.newDirectoryStream(profilesRoot)) {
            for (Path profile : profiles) {
                throwIfCancelled();
                if (!Files.isDirectory(profile)) {
                    continue;
                }
                Path extensionsDir = profile.resolve("extensions");
                if (!Files.isDirectory(extensionsDir)) {
                    continue;
                }
                try (DirectoryStream<Path> extensions = Files.newDirectoryStream(extensionsDir)) {
                    for (Path extension : extensions) {
                        throwIfCancelled();
                        if (Files.isDirectory(extension)) {
                            Path manifest = extension.resolve("manifest.json");
                            if (Files.isRegularFile(manifest)) {
                                addManifestEntry(entries, "Mozilla Firefox", profile.getFileName().toString(),
                                        extension.getFileName().toString(), extension, manifest, true);
                            }
                        } else if (extension.toString().toLowerCase(Locale.ROOT).endsWith(".xpi")) {
                            addFirefoxXpi(entries, profile.getFileName().toString(), extension);
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads manifest.json from the root of the archive without unpacking it; an archive without
     * one, or one that cannot be opened, adds nothing. Name and id fall back to the archive's file
     * name when blank.
     */
    private static void addFirefoxXpi(Map<String, ExtensionEntry> entries, String profileName, Path xpi) {
        try (ZipFile zipFile = new ZipFile(xpi.toFile())) {
            ZipEntry manifest = zipFile.getEntry("manifest.json");
            if (manifest == null) {
                return;
            }
            String json = new String(zipFile.getInputStream(manifest).readAllBytes(), StandardCharsets.UTF_8);
            // readJsonField returns the first id string field anywhere in the text, which need not
            // be a top-level one.
            String id = readJsonField(json, "id");
            String name = readJsonField(json, "name");
            String version = readJsonField(json, "version");
            String signals = detectPermissions(json);
            String risk = classifyRisk(name, json, signals, true);
            // The key prefix is Firefox rather than the display name used for unpacked Firefox
            // folders, so the two forms never share keys.
            entries.putIfAbsent("Firefox|" + profileName + "|" + xpi.toAbsolutePath(), new ExtensionEntry(risk, "Mozilla Firefox", name.isBlank() ? xpi.getFileName().toString() : name, version, signals, id.isBlank() ? xpi.getFileName().toString() : id, xpi.toAbsolutePath().toString(), "Active", false));
        } catch (Exception ignored) {
        }
    }

    /**
     * The location recorded is the version folder, so quarantine and removal act on that one
     * version and leave the id folder in place. A manifest without a name shows the folder id
     * instead; read errors skip the extension.
     */
    private static void addManifestEntry(Map<String, ExtensionEntry> entries, String browser, String profile, String id, Path versionDir, Path manifest, boolean firefox) {
        try {
            String manifestText = Files.readString(manifest, StandardCharsets.UTF_8);
            String name = readJsonField(manifestText, "name");
            String version = readJsonField(manifestText, "version");
            String signals = detectPermissions(manifestText);
            String risk = classifyRisk(name, manifestText, signals, firefox);
            entries.putIfAbsent(browser + "|" + profile + "|" + versionDir.toAbsolutePath(), new ExtensionEntry(risk, browser, name.isBlank() ? id : name, version, signals, id, versionDir.toAbsolutePath().toString(), "Active", false));
        } catch (Exception ignored) {
        }
    }

    /**
     * Adds one REVIEW row per backup folder with readable metadata, keyed by the folder name so
     * several backups of one extension each show. Browser, id, name and original location come
     * from the metadata's four lines; the row's location is the original path, which restore and
     * isBrowserRunning expect. Folders without metadata are not listed.
     */
    private static void loadBackups(Map<String, ExtensionEntry> entries) {
        // Recomputes the same folder as the backupRoot field, since this static method cannot read
        // it.
        Path root = Paths.get(System.getenv().getOrDefault("LOCALAPPDATA", System.getProperty("user.home")), "SolbeZa", "browser-extension-backups");
        if (!Files.isDirectory(root)) {
            return;
        }
        try (Stream<Path> stream = Files.list(root)) {
            for (Path backupDir : stream.filter(Files::isDirectory).toList()) {
                Path metadata = backupDir.resolve("rex-extension.txt");
                if (!Files.isRegularFile(metadata)) {
                    continue;
                }
                try {
                    List<String> lines = Files.readAllLines(metadata, StandardCharsets.UTF_8);
                    if (lines.size() >= 4) {
                        String browser = lines.get(0).trim();
                        String id = lines.get(1).trim();
                        String name = lines.get(2).trim();
                        String originalLocation = lines.get(3).trim();
                        entries.putIfAbsent("BACKUP|" + browser + "|" + id + "|" + backupDir.getFileName(), new ExtensionEntry("REVIEW", browser, name, "", "Rex backup available for restore", id, originalLocation, "Quarantined / Backup", false));
                    }
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Lists the per-user, machine-wide and 32-bit helper keys through reg.exe; for each subkey
     * named like a CLSID it reads the default value as the name, finds the DLL and asks for its
     * signature status. Every such row is REVIEW with the browser marker BHO, which quarantine and
     * removal refuse. Keys use the upper-cased CLSID, so the same CLSID under several roots yields
     * one row.
     */
    private static void scanBrowserHelperObjects(Map<String, ExtensionEntry> entries) {
        throwIfCancelled();
        String[] roots = {
                "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Browser Helper Objects",
                "HKLM\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Browser Helper Objects",
                "HKLM\\SOFTWARE\\WOW6432Node\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Browser Helper Objects"
        };
        for (String root : roots) {
            throwIfCancelled();
            String output = runCommand(new String[] {"reg.exe", "query", root});
            if (output == null) {
                continue;
            }
            for (String line : output.split("\\R")) {
                String trimmed = line.trim();
                // Keeps only key lines whose last segment has the GUID layout of 8, 4, 4, 4 and 12
                // hex characters, braces optional, ignoring case.
                if (trimmed.matches("(?i)^HKEY_.*\\\\\\{?[0-9A-F-]{8}-[0-9A-F-]{4}-[0-9A-F-]{4}-[0-9A-F-]{4}-[0-9A-F-]{12}\\}?$")) {
                    String clsid = trimmed.substring(trimmed.lastIndexOf('\\') + 1);
                    String value = readDefaultValue(runCommand(new String[] {"reg.exe", "query", trimmed, "/ve"}));
                    String dll = findInprocServerPath(clsid);
                    String signature = getSignatureStatus(dll);
                    String signals = "Legacy BHO; " + (signature.isBlank() ? "signature unknown" : signature);
                    // Falls back to the key path as the location when no DLL path was found.
                    entries.putIfAbsent("BHO|" + clsid.toUpperCase(Locale.ROOT), new ExtensionEntry("REVIEW", "BHO", value.isBlank() ? "Unknown Browser Helper" : value, "Legacy", signals, clsid, dll.isBlank() ? trimmed : dll, "Registered", true));
                }
            }
        }
    }

    // The scan worker is interrupted by cancel(true); abort the scan at the next check.
    private static void throwIfCancelled() {
        if (Thread.currentThread().isInterrupted()) {
            throw new CancellationException("Scan stopped by user");
        }
    }

    /**
     * Reports each tracked word found anywhere in the lower-cased manifest text; the quoted form
     * contains the bare word, so the bare check alone decides. Overlapping words both count: a
     * manifest naming webRequestBlocking yields webrequest, webrequestblocking. With no hits it
     * returns a fixed sentence that classifyRisk recognises.
     */
    private static String detectPermissions(String manifest) {
        List<String> found = new ArrayList<>();
        String lower = manifest.toLowerCase(Locale.ROOT);
        String[] tracked = new String[] {"<all_urls>", "webrequest", "webrequestblocking", "cookies", "history", "tabs", "webnavigation", "management", "debugger", "native_messaging", "clipboardread", "clipboardwrite", "downloads", "geolocation", "identity"};
        for (String item : tracked) {
            if (lower.contains("\\\"" + item + "\\\"") || lower.contains(item)) {
                found.add(item);
            }
        }
        if (found.isEmpty()) {
            return "No high-impact permissions detected";
        }
        return String.join(", ", found);
    }

    /**
     * High impact means the permission summary contains webrequest, <all_urls>, cookies, debugger
     * or native_messaging. A high-impact manifest is SUSPICIOUS when the name or manifest text
     * also contains one of the listed words, else REVIEW. Without high impact, the no-hit sentence
     * gives SAFE and any other tracked permission gives REVIEW, or UNKNOWN for Firefox. Example:
     * cookies plus the word coupon gives SUSPICIOUS; tabs alone gives REVIEW.
     */
    private static String classifyRisk(String name, String manifest, String permissions, boolean firefox) {
        String combined = (name + " " + manifest).toLowerCase(Locale.ROOT);
        boolean highImpact = permissions.contains("webrequest") || permissions.contains("<all_urls>") || permissions.contains("cookies") || permissions.contains("debugger") || permissions.contains("native_messaging");
        // The (?s) flag lets the wildcards cross line breaks, since matches() must consume the
        // whole multi-line manifest.
        if (combined.matches("(?s).*(spy|steal|password|coupon|toolbar|search hijack|inject|adware|miner|wallet).*?") && highImpact) {
            return "SUSPICIOUS";
        }
        if (highImpact) {
            return "REVIEW";
        }
        if (permissions.contains("No high-impact")) {
            return "SAFE";
        }
        return firefox ? "UNKNOWN" : "REVIEW";
    }

    /**
     * Finds the first quoted key equal to field, ignoring case, followed by a colon and a string
     * value, wherever it sits in the text; escaped characters inside the value are allowed. Only
     * escaped quotes and backslashes are undone afterwards, so name: "A \"B\"" returns A "B". A
     * missing or non-string field returns an empty string.
     */
    private static String readJsonField(String json, String field) {
        Pattern pattern = Pattern.compile("\\\"" + Pattern.quote(field) + "\\\"\\s*:\\s*\\\"((?:\\\\.|[^\\\"])*)\\\"", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(json);
        if (matcher.find()) {
            return matcher.group(1).replace("\\\"", "\"").replace("\\\\", "\\");
        }
        return "";
    }

    /**
     * Tries the merged class root, then the machine 64-bit and 32-bit class keys, returning the
     * first non-blank default value, which is the DLL path, or empty if none has one.
     */
    private static String findInprocServerPath(String clsid) {
        String[] keys = {
                "HKCR\\CLSID\\" + clsid + "\\InprocServer32",
                "HKLM\\SOFTWARE\\Classes\\CLSID\\" + clsid + "\\InprocServer32",
                "HKLM\\SOFTWARE\\WOW6432Node\\Classes\\CLSID\\" + clsid + "\\InprocServer32"
        };
        for (String key : keys) {
            String value = readDefaultValue(runCommand(new String[] {"reg.exe", "query", key, "/ve"}));
            if (!value.isBlank()) {
                return value;
            }
        }
        return "";
    }

    /**
     * Asks PowerShell's Get-AuthenticodeSignature for the DLL's status and returns the printed
     * text. Double quotes are stripped only for the existence check; in the command, single quotes
     * are doubled so the path stays inside one single-quoted literal. A blank or missing path
     * gives Unknown without starting a process.
     */
    private static String getSignatureStatus(String path) {
        if (path == null || path.isBlank() || !Files.exists(Paths.get(path.replace('"', ' ').trim()))) {
            return "Unknown";
        }
        try {
            String command = "$x=Get-AuthenticodeSignature -LiteralPath '" + path.replace("'", "''") + "'; $x.Status";
            return runCommand(new String[] {"powershell.exe", "-NoProfile", "-WindowStyle", "Hidden", "-Command", command}).trim();
        } catch (Exception error) {
            return "Unknown";
        }
    }

    /**
     * Scans reg.exe query /ve output for the (Default) line and returns its data; null output or
     * no such line gives an empty string.
     */
    private static String readDefaultValue(String output) {
        if (output == null) {
            return "";
        }
        for (String line : output.split("\\R")) {
            if (line.toLowerCase(Locale.ROOT).contains("(default)")) {
                return parseRegValue(line);
            }
        }
        return "";
    }

    /**
     * Drops everything up to and including the REG_ type token, then trims. Example: (Default)
     * REG_SZ C:\x.dll gives C:\x.dll. The literal two characters backslash-zero are replaced by
     * spaces.
     */
    private static String parseRegValue(String line) {
        int typeIndex = line.indexOf("REG_");
        if (typeIndex < 0) {
            return "";
        }
        String value = line.substring(typeIndex).replaceFirst("^REG_\\S*", "").trim();
        return value.replace("\\0", " ");
    }

    /**
     * Maps a display name to its process image; unknown names, such as the BHO marker, report not
     * running without starting a process. Otherwise tasklist is filtered to that image, and the
     * browser counts as running when the output mentions the image name, ignoring case.
     */
    private static boolean isBrowserRunning(String browser) {
        String process = switch (browser) {
            case "Google Chrome" -> "chrome.exe";
            case "Microsoft Edge" -> "msedge.exe";
            case "Brave" -> "brave.exe";
            case "Vivaldi" -> "vivaldi.exe";
            case "Opera" -> "opera.exe";
            case "Mozilla Firefox" -> "firefox.exe";
            default -> "";
        };
        if (process.isBlank()) {
            return false;
        }
        String output = runCommand(new String[] {"tasklist", "/FI", "IMAGENAME eq " + process});
        return output != null && output.toLowerCase(Locale.ROOT).contains(process.toLowerCase(Locale.ROOT));
    }

    /**
     * Files.walk lists the source itself first and parents before children, so each folder exists
     * before its files are copied; existing files are replaced. A plain file source is copied
     * after creating the target's parent.
     */
    private static void copyRecursively(Path source, Path target) throws IOException {
        if (Files.isDirectory(source)) {
            Files.createDirectories(target);
            try (Stream<Path> stream = Files.walk(source)) {
                for (Path path : stream.toList()) {
                    Path relative = source.relativize(path);
                    Path destination = target.resolve(relative);
                    if (Files.isDirectory(path)) {
                        Files.createDirectories(destination);
                    } else {
                        Files.copy(path, destination, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        } else {
            Files.createDirectories(target.getParent());
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Sorting walked paths in reverse puts children before parents, so each folder is empty when
     * deleted. IOException is wrapped because the lambda cannot throw it, and the first failure
     * stops the deletion.
     */
    private static void deleteRecursively(Path target) throws IOException {
        if (Files.isDirectory(target)) {
            try (Stream<Path> stream = Files.walk(target)) {
                stream.sorted(Comparator.reverseOrder()).forEach(path -> {
                    try {
                        Files.deleteIfExists(path);
                    } catch (IOException error) {
                        throw new UncheckedIOException(error);
                    }
                });
            }
        } else {
            Files.deleteIfExists(target);
        }
    }

    /**
     * Writes browser, id, name and location on four lines in that order; loadBackups and
     * backupLocationMatches read them back by position, so a line break inside a value would shift
     * them.
     */
    private void writeBackupMetadata(Path backupDir, ExtensionEntry entry) {
        try {
            Files.writeString(backupDir.resolve("rex-extension.txt"),
                    entry.getBrowser() + '\n' + entry.getId() + '\n' + entry.getName() + '\n' + entry.getLocation(),
                    StandardCharsets.UTF_8);
        } catch (Exception ignored) {
        }
    }

    /**
     * Replaces every character outside letters, digits, dot, underscore and hyphen with an
     * underscore. Example: Google Chrome becomes Google_Chrome, and {ABC} becomes _ABC_.
     */
    private static String sanitizeName(String value) {
        return value.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * Ampersands are escaped first so the entities added afterwards are not escaped again.
     */
    private static String escapeHtml(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Reads all merged output before waiting, so a process that writes a lot cannot block on a
     * full pipe. The wait is capped at 15 seconds and its result is not checked; the text read is
     * returned whatever the exit code. Any failure to start or read, including an interrupt, gives
     * an empty string.
     */
    private static String runCommand(String[] command) {
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            byte[] output = process.getInputStream().readAllBytes();
            process.waitFor(15, TimeUnit.SECONDS);
            return new String(output, StandardCharsets.UTF_8);
        } catch (Exception error) {
            return "";
        }
    }

    /**
     * Installs the given label itself, restyled, so later setText calls on the field show in the
     * card.
     */
    private static JPanel statCard(String title, JLabel valueLabel, Color color) {
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        JLabel titleLabel = createLabel(title, 9, Font.PLAIN, mutedColor);
        JLabel value = valueLabel;
        value.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 13));
        value.setForeground(color);

        panel.add(titleLabel);
        panel.add(value);
        return panel;
    }

    private static JLabel createLabel(String text, int size, int style, Color color) {
        JLabel label = new JLabel(text);
        label.setFont(new Font(FontManager.getDefaultFamily(), style, size));
        label.setForeground(color);
        return label;
    }

    private static JButton createButton(String text, Color backgroundColor) {
        JButton button = new JButton(text);
        button.setForeground(Color.WHITE);
        button.setBackground(backgroundColor);
        button.setFocusPainted(false);
        button.setBorderPainted(false);
        button.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 11));
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        button.setMargin(new Insets(6, 10, 6, 10));
        return button;
    }

    /**
     * Paints every cell dark with light text, or in the table's selection colours when selected;
     * unselected Risk cells are green for SAFE, red for SUSPICIOUS and orange for anything else.
     */
    private static final class ExtensionCellRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            label.setOpaque(true);
            label.setBorder(new EmptyBorder(0, 6, 0, 6));
            label.setForeground(isSelected ? Color.WHITE : textColor);
            label.setBackground(isSelected ? new Color(35, 93, 135) : darkColor);
            if (!isSelected && column == 0 && value != null) {
                String risk = value.toString();
                label.setForeground("SAFE".equals(risk) ? greenColor : "SUSPICIOUS".equals(risk) ? redColor : orangeColor);
            }
            return label;
        }
    }

    /**
     * Holds one table row. The get methods return the same values as the record's own accessors.
     * legacy is true only for helper-object rows and is not shown in the table.
     */
    private record ExtensionEntry(String risk, String browser, String name, String version,
                          String signals, String id, String location, String status, boolean legacy) {
        ExtensionEntry(String risk, String browser, String name, String version,
                       String signals, String id, String location, String status) {
            this(risk, browser, name, version, signals, id, location, status, false);
        }

        public String getRisk() {
            return risk;
        }

        public String getBrowser() {
            return browser;
        }

        public String getName() {
            return name;
        }

        public String getVersion() {
            return version;
        }

        public String getSignals() {
            return signals;
        }

        public String getId() {
            return id;
        }

        public String getLocation() {
            return location;
        }

        public String getStatus() {
            return status;
        }

        public boolean isLegacy() {
            return legacy;
        }
    }
}
