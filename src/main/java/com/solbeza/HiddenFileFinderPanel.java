/*
 * Builds a Swing panel that walks a chosen drive or folder on a background SwingWorker and lists
 * the hidden files and folders it meets in a sortable table, each with a risk label, except those
 * the options or fixed name lists exclude. startScan and rescan each create a fresh ScanResult and
 * pass it to walkFiles, whose visitor fills the counters and entry list and publishes each hit so
 * that process can add table rows on the event thread. The five option check boxes steer the walk
 * and are persisted in a properties file, which is loaded by the constructor and saved before each
 * scan and after the settings dialog closes. Unhide and delete act on entries rebuilt from the
 * selected table rows, then trigger a full rescan. Every scan started from the Start button,
 * whether finished or stopped, appends one row of totals to a history table.
 */
package com.solbeza;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.DosFileAttributeView;
import java.nio.file.attribute.DosFileAttributes;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.border.AbstractBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

/**
 * Holds mutable state across calls: worker, scanStart and scanResult are replaced by each
 * startScan or rescan, and are then read by the button logic, the report and the worker callbacks.
 */
final class HiddenFileFinderPanel extends JPanel {
    /**
     * Palette shared by the panel, its custom-painted components and the renderers; where a fourth
     * argument is present it is alpha, so those colours draw translucent over what lies beneath.
     */
    private static final Color colorBase = new Color(5, 13, 27);
    private static final Color colorPanelFill = new Color(7, 21, 37, 232);
    private static final Color colorText = new Color(235, 244, 252);
    private static final Color colorMuted = new Color(139, 164, 188);
    private static final Color colorAccent = new Color(73, 210, 255);
    private static final Color colorPrimary = new Color(35, 121, 190);
    private static final Color colorBorder = new Color(104, 176, 219, 70);
    private static final Color colorDanger = new Color(225, 91, 112);

    private final JTextField pathField = new JTextField();
    /**
     * Column indices are fixed by this header: 0 Risk, 1 Type, 2 Hidden, 3 Name, 4 Size, 5 Path.
     * addResultRow, rowToEntry, the width settings and the renderers all address columns by these
     * numbers.
     */
    private final DefaultTableModel tableModel = new DefaultTableModel(
            new Object[] { "Risk", "Type", "Hidden", "Name", "Size", "Path" }, 0) {
        // Cells are read-only, so values enter only through addRow; rowToEntry relies on this when
        // it casts columns 0, 1 and 5 to String and reads column 4 as a number.
        @Override public boolean isCellEditable(int row, int column) { return false; }
    };
    private final JTable resultTable = new JTable(tableModel);
    private final JLabel statusLabel = new JLabel("Ready. Select a drive or folder to scan.");
    /**
     * Placeholder until the first updateSummary, whose format also adds an access-errors count.
     */
    private final JLabel summaryLabel = new JLabel("0 folders, 0 files  •  0 hidden");
    /**
     * Built during field initialisation; the static colours are already set, because static fields
     * initialise before any instance exists.
     */
    private final JButton startButton = createButton("▶  Start Scan", colorPrimary, true);
    private final JButton stopButton = createButton("■  Stop Scan", new Color(76, 50, 61), false);
    private final JButton unhideButton = createButton("Unhide Selected", new Color(17, 70, 83), false);
    private final JButton deleteButton = createButton("Delete Selected", new Color(82, 42, 52), false);
    private final JButton reportButton = createButton("HTML Report", new Color(19, 52, 75), false);
    /**
     * Defaults are set here; loadSettings may overwrite them at the end of the constructor, and
     * walkFiles reads the boxes while the walk is running.
     */
    private final JCheckBox scanSubfoldersBox = createCheckBox("Scan subfolders", true);
    private final JCheckBox ignoreZeroSizeBox = createCheckBox("Ignore zero-size files", false);
    private final JCheckBox ignoreShortcutBox = createCheckBox("Ignore shortcut files", false);
    private final JCheckBox ignoreKnownBox = createCheckBox("Ignore known Windows files", false);
    private final JCheckBox checkHiddenFoldersBox = createCheckBox("Check hidden folders", true);
    /**
     * Atomic because Stop sets it on the event thread while the visitor reads it on the worker
     * thread.
     */
    private final AtomicBoolean abortFlag = new AtomicBoolean(false);
    /**
     * Latest worker from startScan or rescan; while it is not done, startScan ignores clicks and
     * the unhide and delete buttons stay disabled.
     */
    private SwingWorker<ScanResult, ScanEntry> worker;
    /**
     * Start instant of the latest scan, used by done() to compute the duration that is stored in
     * the history row.
     */
    private Instant scanStart;
    /**
     * Result of the latest scan; the callbacks, report and button logic read this field rather
     * than the value the worker returns.
     */
    private ScanResult scanResult;

    HiddenFileFinderPanel() {
        setOpaque(false);
        setLayout(new BorderLayout(0, 12));
        setBorder(new EmptyBorder(18, 22, 22, 22));
        add(buildHeader(), BorderLayout.NORTH);
        add(buildCenterPanel(), BorderLayout.CENTER);
        add(buildFooterPanel(), BorderLayout.SOUTH);
        // Runs last so the saved values overwrite the check-box defaults once every component
        // exists.
        loadSettings();
    }

    private JPanel buildHeader() {
        JPanel header = new JPanel(new BorderLayout(12, 8));
        header.setOpaque(false);
        JPanel headerText = new JPanel();
        headerText.setOpaque(false);
        headerText.setLayout(new BoxLayout(headerText, BoxLayout.Y_AXIS));
        JLabel title = createLabel("Hidden File Finder", 27, Font.BOLD, colorText);
        JLabel subtitle = createLabel(
                "Find hidden files and folders, review their locations, unhide selected items, or generate a report.",
                13, Font.PLAIN, colorMuted);
        headerText.add(title);
        headerText.add(Box.createVerticalStrut(4));
        headerText.add(subtitle);
        header.add(headerText, BorderLayout.WEST);
        JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        right.setOpaque(false);
        // Opens the settings dialog, which temporarily moves the option check boxes out of the
        // options row.
        JButton settings = createButton("⚙  Scan Settings", new Color(10, 29, 47, 225), false);
        settings.addActionListener(e -> showSettings());
        right.add(settings);
        header.add(right, BorderLayout.EAST);
        return header;
    }

    private JPanel buildCenterPanel() {
        JPanel center = new JPanel(new BorderLayout(0, 10));
        center.setOpaque(false);
        RoundedPanel topPanel = new RoundedPanel();
        topPanel.setLayout(new BorderLayout(8, 8));
        topPanel.setBorder(new EmptyBorder(12, 14, 12, 14));
        JPanel pathPanel = new JPanel(new BorderLayout(8, 0));
        pathPanel.setOpaque(false);
        pathField.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 13));
        pathField.setForeground(colorText);
        pathField.setCaretColor(colorAccent);
        pathField.setBackground(new Color(8, 24, 41));
        pathField.setBorder(BorderFactory.createCompoundBorder(
                new RoundedBorder(colorBorder, 9), new EmptyBorder(8, 10, 8, 10)));
        // Starts with the first file-system root, or the user's home folder when there is none.
        pathField.setText(defaultRoot());
        JButton browseButton = createButton("Select Folder / Drive", new Color(12, 39, 61), false);
        browseButton.addActionListener(e -> chooseFolder());
        pathPanel.add(pathField, BorderLayout.CENTER);
        pathPanel.add(browseButton, BorderLayout.EAST);
        JPanel optionsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        optionsPanel.setOpaque(false);
        optionsPanel.add(scanSubfoldersBox);
        optionsPanel.add(checkHiddenFoldersBox);
        optionsPanel.add(ignoreZeroSizeBox);
        optionsPanel.add(ignoreShortcutBox);
        optionsPanel.add(ignoreKnownBox);
        topPanel.add(pathPanel, BorderLayout.NORTH);
        topPanel.add(optionsPanel, BorderLayout.SOUTH);
        center.add(topPanel, BorderLayout.NORTH);
        RoundedPanel tablePanel = new RoundedPanel();
        tablePanel.setLayout(new BorderLayout());
        tablePanel.setBorder(new EmptyBorder(12, 12, 12, 12));
        resultTable.setRowHeight(28);
        resultTable.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 12));
        resultTable.setForeground(colorText);
        resultTable.setBackground(new Color(7, 21, 37));
        resultTable.setGridColor(new Color(104, 176, 219, 25));
        resultTable.setSelectionBackground(new Color(26, 93, 143));
        resultTable.setSelectionForeground(Color.WHITE);
        // With a row sorter, view rows can differ from model rows, so every row lookup in this
        // class converts through convertRowIndexToModel.
        resultTable.setAutoCreateRowSorter(true);
        resultTable.setShowVerticalLines(false);
        resultTable.getTableHeader().setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 12));
        resultTable.getTableHeader().setForeground(colorMuted);
        resultTable.getTableHeader().setBackground(new Color(8, 27, 44));
        resultTable.getTableHeader().setReorderingAllowed(false);
        // Width hints follow the model column order, from Risk through Path.
        resultTable.getColumnModel().getColumn(0).setPreferredWidth(105);
        resultTable.getColumnModel().getColumn(1).setPreferredWidth(105);
        resultTable.getColumnModel().getColumn(2).setPreferredWidth(70);
        resultTable.getColumnModel().getColumn(3).setPreferredWidth(180);
        resultTable.getColumnModel().getColumn(4).setPreferredWidth(90);
        resultTable.getColumnModel().getColumn(5).setPreferredWidth(560);
        // One shared renderer tints every column by the row's risk; the two later lines then
        // replace it on the Size and Risk columns, so they must come after this loop.
        RowCellRenderer rowRenderer = new RowCellRenderer();
        for (int i = 0; i < resultTable.getColumnCount(); i++) {
            resultTable.getColumnModel().getColumn(i).setCellRenderer(rowRenderer);
        }
        resultTable.getColumnModel().getColumn(4).setCellRenderer(new SizeCellRenderer());
        resultTable.getColumnModel().getColumn(0).setCellRenderer(new RiskCellRenderer());
        resultTable.addMouseListener(new MouseAdapter() {
            @Override public void mousePressed(MouseEvent event) {
                // A second press within the platform's multi-click interval opens the item's
                // location; openSelected ignores it unless exactly one row is selected.
                if (event.getClickCount() == 2) {
                    openSelected();
                }
            }
        });
        JScrollPane scrollPane = new JScrollPane(resultTable);
        scrollPane.setBorder(null);
        scrollPane.setOpaque(false);
        scrollPane.getViewport().setOpaque(false);
        scrollPane.getVerticalScrollBar().setUnitIncrement(14);
        tablePanel.add(scrollPane, BorderLayout.CENTER);
        center.add(tablePanel, BorderLayout.CENTER);
        return center;
    }

    private JPanel buildFooterPanel() {
        JPanel footer = new JPanel(new BorderLayout(10, 8));
        footer.setOpaque(false);
        JPanel left = new JPanel();
        left.setOpaque(false);
        left.setLayout(new BoxLayout(left, BoxLayout.Y_AXIS));
        statusLabel.setForeground(colorMuted);
        statusLabel.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 12));
        summaryLabel.setForeground(colorAccent);
        summaryLabel.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 12));
        left.add(statusLabel);
        left.add(Box.createVerticalStrut(4));
        left.add(summaryLabel);
        footer.add(left, BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 7, 0));
        buttons.setOpaque(false);
        // Only Start begins enabled; Stop is enabled while a startScan worker runs, and report,
        // unhide and delete are enabled after a scan that found hidden items.
        stopButton.setEnabled(false);
        unhideButton.setEnabled(false);
        deleteButton.setEnabled(false);
        reportButton.setEnabled(false);
        startButton.addActionListener(e -> startScan());
        stopButton.addActionListener(e -> stopScan());
        unhideButton.addActionListener(e -> unhideSelected());
        deleteButton.addActionListener(e -> deleteSelected());
        reportButton.addActionListener(e -> exportReport());
        // FlowLayout keeps insertion order even when right-aligned, so Start ends up rightmost.
        buttons.add(reportButton);
        buttons.add(unhideButton);
        buttons.add(deleteButton);
        buttons.add(stopButton);
        buttons.add(startButton);
        footer.add(buttons, BorderLayout.EAST);
        return footer;
    }

    /**
     * Opens the chooser at the typed path when it resolves to an existing directory, otherwise at
     * the chooser's own default; cancelling leaves the field unchanged.
     */
    private void chooseFolder() {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Select a Drive or Folder");
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setAcceptAllFileFilterUsed(false);
        Path current = resolveInputPath(pathField.getText());
        if (current != null && Files.isDirectory(current)) {
            chooser.setCurrentDirectory(current.toFile());
        }
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            pathField.setText(chooser.getSelectedFile().getAbsolutePath());
        }
    }

    private void startScan() {
        // Ignores the click while the previous worker, including a rescan, is still running.
        if (worker != null && !worker.isDone()) {
            return;
        }
        Path root = resolveInputPath(pathField.getText());
        // A blank, unparsable, missing or non-directory path stops here with an error dialog.
        if (root == null || !Files.isDirectory(root)) {
            showError("Please specify a valid drive or directory to scan.");
            return;
        }
        // Saved before the walk, so the persisted options are the ones this scan uses.
        saveSettings();
        // Clears old rows, the abort flag and the counters, so a previous Stop cannot end this
        // scan at once.
        tableModel.setRowCount(0);
        abortFlag.set(false);
        scanStart = Instant.now();
        scanResult = new ScanResult();
        startButton.setEnabled(false);
        stopButton.setEnabled(true);
        unhideButton.setEnabled(false);
        deleteButton.setEnabled(false);
        reportButton.setEnabled(false);
        statusLabel.setText("Hidden File Scanning is in progress...");
        // doInBackground runs the walk off the event thread; publish hands each hit to process,
        // which Swing calls on the event thread, possibly with several entries batched together.
        worker = new SwingWorker<ScanResult, ScanEntry>() {
            @Override protected ScanResult doInBackground() {
                walkFiles(root, scanResult, entry -> publish(entry));
                return scanResult;
            }

            @Override protected void process(List<ScanEntry> chunks) {
                for (ScanEntry entry : chunks) {
                    addResultRow(entry);
                }
                // The summary refreshes once per batch, not per file, so on-screen counts can
                // trail the walk slightly.
                updateSummary(scanResult);
            }

            // Runs on the event thread after the walk ends, whether it completed or was stopped.
            @Override protected void done() {
                updateSummary(scanResult);
                startButton.setEnabled(true);
                stopButton.setEnabled(false);
                reportButton.setEnabled(scanResult.hiddenCount > 0);
                // Called inside done(), where worker.isDone() already reports true, so unhide and
                // delete can be enabled when hits exist.
                updateActionButtons();
                // The abort check comes first, so a stopped scan reports its partial count even
                // when that count is zero.
                if (abortFlag.get()) {
                    statusLabel.setText("Scanning is aborted. Found " + scanResult.hiddenCount + " hidden files/folders.");
                } else if (scanResult.hiddenCount == 0) {
                    statusLabel.setText("No Hidden Files found during the scan.");
                } else {
                    statusLabel.setText("Scanning is completed. Found " + scanResult.hiddenCount + " hidden files/folders.");
                }
                // toSeconds truncates, so a 2.9-second scan is recorded as 2; recordScanHistory
                // catches its own failures.
                ScanPersistence.recordScanHistory(root.toString(), scanResult,
                        Duration.between(scanStart, Instant.now()).toSeconds());
            }
        };
        worker.execute();
    }

    /**
     * No visit options are passed, so symbolic links are not followed. With Scan subfolders off,
     * the depth is 1, and Files.walkFileTree passes entries at the maximum depth, directories
     * included, to visitFile. Subfolders of the root are then counted as files and, if hidden,
     * listed as File with size 0, while folderCount covers only the root.
     */
    private void walkFiles(Path root, ScanResult result, Consumer<ScanEntry> onHit) {
        try {
            Files.walkFileTree(root, EnumSet.noneOf(FileVisitOption.class),
                    scanSubfoldersBox.isSelected() ? Integer.MAX_VALUE : 1, new SimpleFileVisitor<Path>() {
                        @Override public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                            // Each callback checks the flag; TERMINATE ends the walk, and
                            // walkFileTree returns normally with the counts gathered so far.
                            if (abortFlag.get()) {
                                return FileVisitResult.TERMINATE;
                            }
                            // The root is exempt from both skip rules, so a root that is itself a
                            // reparse point or a protected folder is still walked.
                            if (!dir.equals(root) && isReparsePoint(dir)) {
                                return FileVisitResult.SKIP_SUBTREE;
                            }
                            // Protected folders are skipped whole only when Ignore known Windows
                            // files is checked; otherwise they are walked, and only the folder
                            // names isSystemFile knows are kept out of the table.
                            if (!dir.equals(root) && ignoreKnownBox.isSelected() && isProtectedSystemFolder(dir)) {
                                return FileVisitResult.SKIP_SUBTREE;
                            }
                            // Counts the root and every folder not skipped above, hidden or not.
                            result.folderCount++;
                            // The root is never listed; a hidden folder is listed only when Check
                            // hidden folders is on and its name is not in isSystemFile's list.
                            if (!dir.equals(root) && checkHiddenFoldersBox.isSelected() && isHiddenPath(dir) && !isSystemFile(dir)) {
                                // Folders carry size 0 and the folder flag, which makes
                                // classifyRisk rate them APP DATA rather than HIGH inside
                                // application storage.
                                recordHit(new ScanEntry("Folder", dir, 0, true, classifyRisk(dir, true)));
                            }
                            return FileVisitResult.CONTINUE;
                        }

                        @Override public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                            if (abortFlag.get()) {
                                return FileVisitResult.TERMINATE;
                            }
                            result.fileCount++;
                            // 0x1ff keeps the low nine bits, so the status text changes once every
                            // 512 files: at 512, 1024, 1536 and so on.
                            if ((result.fileCount & 0x1ff) == 0) {
                                statusLabel.setText("Scanning: " + result.fileCount + " files checked...");
                            }
                            // Only hidden, non-system files reach the filters below, and a
                            // filtered file changes no counter other than fileCount.
                            if (isHiddenPath(file) && !isSystemFile(file)) {
                                // Sizes come from the walk's attributes; anything that is not a
                                // regular file, such as a directory at maximum depth, counts as 0.
                                long size = attrs.isRegularFile() ? attrs.size() : 0;
                                // With this box on, an empty hidden file and, at depth 1, a hidden
                                // subfolder are both dropped.
                                if (ignoreZeroSizeBox.isSelected() && size == 0) {
                                    return FileVisitResult.CONTINUE;
                                }
                                // The suffix is compared after lowercasing with Locale.ROOT, so
                                // Start.LNK matches as well.
                                if (ignoreShortcutBox.isSelected()
                                        && file.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".lnk")) {
                                    return FileVisitResult.CONTINUE;
                                }
                                // Only regular files ending in .exe get the Executable type; other
                                // script or installer suffixes stay File, though classifyRisk may
                                // still rate them HIGH. The report picks its exe row class from
                                // this type.
                                ScanEntry entry = new ScanEntry(
                                        attrs.isRegularFile() && file.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".exe")
                                                ? "File (Executable)" : "File",
                                        file, size, true, classifyRisk(file, false));
                                // The same three updates as recordHit, written inline for files.
                                result.hiddenCount++;
                                result.entries.add(entry);
                                onHit.accept(entry);
                            }
                            return FileVisitResult.CONTINUE;
                        }

                        // An entry whose attributes cannot be read counts as one access error, and
                        // the walk continues with its siblings.
                        @Override public FileVisitResult visitFileFailed(Path file, IOException exc) {
                            result.errorCount++;
                            return FileVisitResult.CONTINUE;
                        }

                        // Used for folder hits, keeping hiddenCount, entries and the published
                        // rows in step.
                        private void recordHit(ScanEntry entry) {
                            result.hiddenCount++;
                            result.entries.add(entry);
                            onHit.accept(entry);
                        }
                    });
        } catch (Exception ex) {
            // An exception escaping the walk, such as an unreadable root, ends it and counts as
            // one error; entries found before then stay in the result.
            result.errorCount++;
        }
    }

    /**
     * The order of values must match the model header; size goes in as a boxed long so that
     * SizeCellRenderer can format it and rowToEntry can read it back.
     */
    private void addResultRow(ScanEntry entry) {
        tableModel.addRow(new Object[] { entry.risk, entry.type, entry.hidden ? "Yes" : "No",
                entry.path.getFileName().toString(), entry.size, entry.path.toString() });
    }

    private void updateSummary(ScanResult result) {
        // Locale.ROOT keeps the counts as plain ASCII digits whatever the default locale.
        summaryLabel.setText(String.format(Locale.ROOT,
                "%d folders, %d files  •  %d hidden  •  %d access errors",
                result.folderCount, result.fileCount, result.hiddenCount, result.errorCount));
    }

    /**
     * Only raises the flag; the walk sees it at its next visit callback, and done() then shows the
     * aborted message.
     */
    private void stopScan() {
        if (worker != null && !worker.isDone()) {
            abortFlag.set(true);
            statusLabel.setText("Stopping...");
        }
    }

    /**
     * Unhide and delete are enabled once the latest scan found hidden items and act on the rows
     * selected when clicked. Both stay disabled while any worker is running.
     */
    private void updateActionButtons() {
        // A null worker counts as idle, which is the state before any scan has run.
        boolean found = scanResult != null && scanResult.hiddenCount > 0;
        unhideButton.setEnabled(found && (worker == null || worker.isDone()));
        deleteButton.setEnabled(found && (worker == null || worker.isDone()));
    }

    private void unhideSelected() {
        // The selection is read before the confirmation dialog, so the rows selected at click time
        // are the ones processed.
        int[] rows = resultTable.getSelectedRows();
        if (rows.length == 0) {
            showError("Select one or more Hidden files/folders to Unhide...");
            return;
        }
        int answer = DialogStyler.confirmTyped(this,
                "Are you sure you want to Unhide one or more selected Hidden files?", "Unhide Hidden Files",
                JOptionPane.YES_NO_OPTION);
        // Any answer other than Yes cancels without changing anything.
        if (answer != JOptionPane.YES_OPTION) {
            return;
        }
        int changed = 0;
        for (int row : rows) {
            ScanEntry entry = rowToEntry(row);
            try {
                // Files.getFileAttributeView returns null where the file system has no DOS
                // attributes, and such a row counts as unchanged.
                DosFileAttributeView view = Files.getFileAttributeView(entry.path, DosFileAttributeView.class);
                if (view != null) {
                    // Per-item failures are swallowed; only items whose attribute actually changed
                    // are counted.
                    view.setHidden(false);
                    changed++;
                }
            } catch (Exception ignored) {
            }
        }
        // One success is enough for the success message; the rescan that follows then drops
        // unhidden items, since they are no longer hidden.
        if (changed > 0) {
            statusLabel.setText("Successfully completed 'File Unhide' operation.");
            refreshResults();
        } else {
            showError("Failed to Unhide one or more Selected Hidden Files.");
        }
    }

    private void deleteSelected() {
        int[] rows = resultTable.getSelectedRows();
        // Returns silently when nothing is selected, with no error dialog as unhide shows.
        if (rows.length == 0) {
            return;
        }
        int answer = DialogStyler.showTypedDialog(this,
                "Delete selected Folder/File and its contents? This cannot be undone.", "Delete Hidden Items",
                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        if (answer != JOptionPane.YES_OPTION) {
            return;
        }
        int deleted = 0;
        for (int row : rows) {
            ScanEntry entry = rowToEntry(row);
            try {
                // A folder goes with its whole subtree; an item that throws is simply not counted,
                // and the loop carries on with the next row.
                deleteRecursively(entry.path);
                deleted++;
            } catch (Exception ignored) {
            }
        }
        statusLabel.setText(deleted + " selected item(s) deleted.");
        refreshResults();
    }

    private void openSelected() {
        // Acts only when exactly one row is selected.
        if (resultTable.getSelectedRowCount() != 1) {
            return;
        }
        ScanEntry entry = rowToEntry(resultTable.getSelectedRow());
        try {
            // A folder opens itself and a file opens its parent folder; any failure, including a
            // platform without Desktop support, ends in one error dialog.
            if (Files.isDirectory(entry.path)) {
                Desktop.getDesktop().open(entry.path.toFile());
            } else {
                Desktop.getDesktop().open(entry.path.getParent().toFile());
            }
        } catch (Exception e) {
            showError("Unable to open the selected path.");
        }
    }

    private void refreshResults() {
        resultTable.getSelectedRows();
        // Repeats the walk so the table reflects the file system after unhide or delete.
        rescan();
    }

    /**
     * A quieter repeat of startScan: it leaves Start, Stop, the status line and the history table
     * untouched, and its process step adds rows without refreshing the summary until done.
     */
    private void rescan() {
        Path root = resolveInputPath(pathField.getText());
        if (root == null) {
            return;
        }
        tableModel.setRowCount(0);
        // The flag is cleared so an earlier Stop cannot end this walk immediately.
        abortFlag.set(false);
        scanResult = new ScanResult();
        scanStart = Instant.now();
        worker = new SwingWorker<ScanResult, ScanEntry>() {
            @Override protected ScanResult doInBackground() {
                walkFiles(root, scanResult, entry -> publish(entry));
                return scanResult;
            }

            @Override protected void process(List<ScanEntry> chunks) {
                for (ScanEntry entry : chunks) {
                    addResultRow(entry);
                }
            }

            @Override protected void done() {
                updateSummary(scanResult);
                // done() runs after the future completes, so updateActionButtons sees
                // worker.isDone() as true here.
                reportButton.setEnabled(scanResult.hiddenCount > 0);
                updateActionButtons();
            }
        };
        worker.execute();
    }

    private void exportReport() {
        // Guards against a report with no rows, whether before any scan or after a scan with no
        // hits.
        if (scanResult == null || scanResult.entries.isEmpty()) {
            showError("No hidden files found to report.");
            return;
        }
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Save Hidden File Scan Report");
        // Suggests a file name in the chooser's current folder; the user may change both.
        chooser.setSelectedFile(new File("HiddenFileReport.html"));
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        Path output = chooser.getSelectedFile().toPath();
        try {
            // writeString encodes as UTF-8, matching the charset the page declares, and replaces
            // an existing file of that name without asking.
            Files.writeString(output, buildReportHtml());
            // Opens the saved report with the platform's default handler; the status line is set
            // only after that call returns.
            Desktop.getDesktop().open(output.toFile());
            statusLabel.setText("HTML report generated: " + output);
        } catch (Exception e) {
            showError("Failed to create file for saving the Hidden File report.");
        }
    }

    /**
     * Counts and entries come from scanResult, while the location comes from the path field's
     * current text; names, types and paths pass through escapeHtml before they enter the page.
     */
    private String buildReportHtml() {
        StringBuilder s = new StringBuilder();
        s.append("<!doctype html><html><head><meta charset='utf-8'><title>")
                .append("Hidden File Scan Report by Vexa Shield")
                .append("</title><style>body{font-family:Arial;color:#182433}table{border-collapse:collapse;width:100%}")
                .append("th,td{padding:8px;border:1px solid #ddd;text-align:left}th{background:#0b3654;color:white}")
                .append(".folder{color:#175aa6}.exe{color:#b00020}.high{background:#ffe3e8}")
                .append(".suspicious{background:#fff0d6}.system{background:#e4f2ff}.app-data{background:#f2e5ff}.normal{background:#e4fff3}</style></head><body>");
        s.append("<h1>Hidden File Scan Report</h1><ul>");
        // The date shown is when the report is built, formatted by Date.toString in the default
        // time zone.
        s.append("<li>Scan Date: ").append(new Date()).append("</li>");
        s.append("<li>Scan Location: ").append(escapeHtml(pathField.getText())).append("</li>");
        s.append("<li>Total Scanned Files: ").append(scanResult.fileCount).append("</li>");
        s.append("<li>Hidden Files/Folders: ").append(scanResult.hiddenCount).append("</li>");
        s.append("</ul><h2>Detailed Scan Report</h2><table>");
        s.append("<tr><th>Name</th><th>Type</th><th>File Size</th><th>File Path</th></tr>");
        for (ScanEntry entry : scanResult.entries) {
            // Folder entries get the folder class and Executable types get exe; every other row
            // gets an empty class attribute.
            String cssClass = entry.type.startsWith("Folder") ? "folder"
                    : entry.type.contains("Executable") ? "exe" : "";
            s.append("<tr class='").append(cssClass).append("'><td>")
                    .append(escapeHtml(entry.path.getFileName().toString())).append("</td><td>")
                    .append(escapeHtml(entry.type)).append("</td><td>")
                    .append(formatSize(entry.size)).append("</td><td>")
                    .append(escapeHtml(entry.path.toString())).append("</td></tr>");
        }
        s.append("</table><hr><p>Report generated by <b>Vexa Shield — Hidden File Finder</b>.</p></body></html>");
        return s.toString();
    }

    /**
     * The ampersand is replaced first. Otherwise "<" would become "&lt;" and then "&amp;lt;".
     */
    private static String escapeHtml(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    private void showSettings() {
        // A Swing component has only one parent, so adding the boxes to the dialog content removes
        // them from the options row; the old parent is remembered so they can be put back.
        Container optionsParent = scanSubfoldersBox.getParent();
        JPanel content = new JPanel();
        content.setOpaque(false);
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.add(scanSubfoldersBox);
        content.add(checkHiddenFoldersBox);
        content.add(ignoreZeroSizeBox);
        content.add(ignoreShortcutBox);
        content.add(ignoreKnownBox);
        DialogStyler.showTypedMessage(this, content, "Manage Hidden File Finder Settings", JOptionPane.PLAIN_MESSAGE);
        if (optionsParent != null) {
            // Re-added in the same order as buildCenterPanel, then laid out and repainted so the
            // row appears unchanged.
            optionsParent.add(scanSubfoldersBox);
            optionsParent.add(checkHiddenFoldersBox);
            optionsParent.add(ignoreZeroSizeBox);
            optionsParent.add(ignoreShortcutBox);
            optionsParent.add(ignoreKnownBox);
            optionsParent.revalidate();
            optionsParent.repaint();
        }
        // Changes made in the dialog are persisted at once, not only at the next scan.
        saveSettings();
    }

    private void loadSettings() {
        try {
            Path file = ScanPersistence.settingsFile();
            // A missing file leaves the constructor defaults in place.
            if (Files.exists(file)) {
                Properties props = new Properties();
                try (InputStream in = Files.newInputStream(file)) {
                    props.load(in);
                }
                // Each key falls back to the same default as its check box. Boolean.parseBoolean
                // reads any text other than true, in any case, as false. Keys must match
                // saveSettings exactly, including the singular checkHiddenFolder.
                scanSubfoldersBox.setSelected(Boolean.parseBoolean(props.getProperty("scanSubfolders", "true")));
                checkHiddenFoldersBox.setSelected(Boolean.parseBoolean(props.getProperty("checkHiddenFolder", "true")));
                ignoreZeroSizeBox.setSelected(Boolean.parseBoolean(props.getProperty("ignoreZeroSizeFiles", "false")));
                ignoreShortcutBox.setSelected(Boolean.parseBoolean(props.getProperty("ignoreShortcutFiles", "false")));
                ignoreKnownBox.setSelected(Boolean.parseBoolean(props.getProperty("ignoreKnownFiles", "false")));
            }
        } catch (Exception ignored) {
        }
    }

    private void saveSettings() {
        try {
            Properties props = new Properties();
            props.setProperty("scanSubfolders", String.valueOf(scanSubfoldersBox.isSelected()));
            props.setProperty("checkHiddenFolder", String.valueOf(checkHiddenFoldersBox.isSelected()));
            props.setProperty("ignoreZeroSizeFiles", String.valueOf(ignoreZeroSizeBox.isSelected()));
            props.setProperty("ignoreShortcutFiles", String.valueOf(ignoreShortcutBox.isSelected()));
            props.setProperty("ignoreKnownFiles", String.valueOf(ignoreKnownBox.isSelected()));
            // Any failure is swallowed, so settings are simply not persisted that time.
            ScanPersistence.saveProperties(props);
        } catch (Exception ignored) {
        }
    }

    /**
     * Trims, makes the path absolute against the working directory, then normalises it: "
     * C:\Temp\..\Users " becomes C:\Users. Blank or null text, or text Paths.get rejects, yields
     * null.
     */
    private static Path resolveInputPath(String value) {
        try {
            return value == null || value.isBlank() ? null : Paths.get(value.trim()).toAbsolutePath().normalize();
        } catch (Exception e) {
            return null;
        }
    }

    private static String defaultRoot() {
        File[] roots = File.listRoots();
        // Uses the first root File.listRoots returns, such as "/" on Unix-like systems; an empty
        // array falls back to the user.home property.
        return roots.length > 0 ? roots[0].getAbsolutePath() : System.getProperty("user.home");
    }

    private static boolean isHiddenPath(Path path) {
        try {
            // Reads the DOS hidden bit without following links; on file systems without DOS
            // attributes this throws, and the exception is ignored.
            if (Files.readAttributes(path, DosFileAttributes.class, LinkOption.NOFOLLOW_LINKS).isHidden()) {
                return true;
            }
        } catch (Exception ignored) {
        }
        try {
            // The fallback decides in every other case; on Unix-like systems Files.isHidden means
            // the name starts with a dot. Any failure reads as not hidden.
            return Files.isHidden(path);
        } catch (Exception ignored) {
            return false;
        }
    }

    private static boolean isReparsePoint(Path path) {
        try {
            // Read without following links, a junction or other reparse point reports "other" as
            // well as directory. An unreadable path reads as false.
            return Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS).isOther();
        } catch (Exception ignored) {
            return false;
        }
    }

    private static boolean isProtectedSystemFolder(Path path) {
        // A root path has no file name and becomes "", which matches nothing; names are compared
        // in lowercase, so case does not matter.
        String name = path.getFileName() == null ? "" : path.getFileName().toString().toLowerCase(Locale.ROOT);
        return name.equals("system volume information") || name.equals("$recycle.bin") || name.equals("recycler")
                || name.equals("config.msi");
    }

    /**
     * Applies to both files and folders. A hidden $Recycle.Bin folder is therefore kept out of the
     * table, though its contents are still walked unless the protected-folder skip applies.
     */
    private static boolean isSystemFile(Path path) {
        String name = path.getFileName() == null ? "" : path.getFileName().toString().toLowerCase(Locale.ROOT);

        String[] systemNames = {
                "desktop.ini",
                "thumbs.db",
                "ntuser.dat",
                "ntuser.dat.log",
                "usrclass.dat",
                "usrclass.dat.log",
                "pagefile.sys",
                "hiberfil.sys",
                "swapfile.sys",
                "bootmgr",
                "bootnxt",
                "$recycle.bin",
                "system volume information"
        };

        for (String systemName : systemNames) {
            // A name matches exactly, or with a dot and more after it: thumbs.db and thumbs.db.tmp
            // match, but thumbs.dbx does not.
            if (name.equals(systemName) || name.startsWith(systemName + ".")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Children are deleted before their directory, because a non-empty directory cannot be
     * deleted. A linked directory or other reparse point is removed as a link, and its target is
     * not walked. A failure stops the walk midway and leaves what is already deleted gone.
     */
    private static void deleteRecursively(Path path) throws IOException {
        if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS) && !isReparsePoint(path)) {
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(path)) {
                for (Path child : stream) {
                    deleteRecursively(child);
                }
            }
        }
        // deleteIfExists means an item that vanished meanwhile does not make the call fail.
        Files.deleteIfExists(path);
    }

    /**
     * Below 1024 the count is printed in bytes. Otherwise the value is divided by 1024 until it
     * falls below 1024 or reaches TB: 1536 gives 1.5 KB, 1048576 gives 1 MB, and 2^50 bytes gives
     * 1024 TB. DecimalFormat keeps up to two decimals, drops trailing zeros and uses the default
     * locale's separator.
     */
    private static String formatSize(long size) {
        if (size < 1024) {
            return size + " B";
        }
        double value = size;
        String[] units = { "KB", "MB", "GB", "TB" };
        int unit = -1;
        do {
            value /= 1024;
            unit++;
        } while (value >= 1024 && unit < units.length - 1);
        return new DecimalFormat("0.##").format(value) + " " + units[unit];
    }

    /**
     * Rebuilds an entry from the displayed cell values rather than from scanResult.entries, after
     * mapping the sorted view row to its model row; hidden is always true.
     */
    private ScanEntry rowToEntry(int viewRow) {
        int modelRow = resultTable.convertRowIndexToModel(viewRow);
        String fullPath = (String) tableModel.getValueAt(modelRow, 5);
        return new ScanEntry((String) tableModel.getValueAt(modelRow, 1), Paths.get(fullPath),
                toLong(tableModel.getValueAt(modelRow, 4)), true, (String) tableModel.getValueAt(modelRow, 0));
    }

    private static long toLong(Object value) {
        // Anything that is not a Number, null included, reads as 0.
        return value instanceof Number n ? n.longValue() : 0L;
    }

    private static void showError(String message) {
        // A null parent lets the dialog helper choose where to place the dialog.
        DialogStyler.showTypedMessage(null, message, "Hidden File Finder", JOptionPane.ERROR_MESSAGE);
    }

    private static JCheckBox createCheckBox(String text, boolean selected) {
        JCheckBox box = new JCheckBox(text, selected);
        box.setOpaque(false);
        box.setForeground(colorMuted);
        box.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 11));
        return box;
    }

    private static JLabel createLabel(String text, int size, int style, Color color) {
        JLabel label = new JLabel(text);
        label.setFont(new Font(FontManager.getDefaultFamily(), style, size));
        label.setForeground(color);
        return label;
    }

    private static JButton createButton(String text, Color fill, boolean accent) {
        // Every button in the panel is a RoundedButton; only Start passes accent as true.
        return new RoundedButton(text, fill, accent);
    }

    /**
     * The first matching rule wins, in this order: system path, system name, application storage,
     * executable name, suspicious name, and otherwise NORMAL. Backslashes become slashes first so
     * that Windows paths fit the patterns.
     */
    private static String classifyRisk(Path path, boolean folder) {
        String full = path.toString().replace('\\', '/');

        String name = path.getFileName() == null
                ? ""
                : path.getFileName().toString().toLowerCase(Locale.ROOT);

        String lower = full.toLowerCase(Locale.ROOT);

        // Windows protected core folders
        if (lower.matches(".*(^|/)(windows|program files|program files \\(x86\\)|programdata)(/.*)?")) {
            return "SYSTEM";
        }

        // Windows/system hidden files
        String[] systemNames = {
                "desktop.ini",
                "thumbs.db",
                "ntuser.dat",
                "ntuser.dat.log",
                "usrclass.dat",
                "usrclass.dat.log",
                "pagefile.sys",
                "hiberfil.sys",
                "swapfile.sys",
                "bootmgr",
                "bootnxt"
        };

        for (String systemName : systemNames) {
            // The same matching rule as isSystemFile, without its two folder names.
            if (name.equals(systemName) || name.startsWith(systemName + ".")) {
                return "SYSTEM";
            }
        }

        // Application storage areas
        if (lower.contains("/appdata/local/temporary internet files")
                || lower.contains("/appdata/local/temp")
                || lower.contains("/appdata/locallow/")
                || lower.contains("/appdata/roaming/")) {

            // Folders in these areas are always APP DATA, whatever their name.
            if (folder) {
                return "APP DATA";
            }

            // Executables inside temp/app data are rated high
            if (isExecutableName(name)) {
                return "HIGH";
            }

            return "APP DATA";
        }

        // Executables in other user-accessible locations
        if (isExecutableName(name)) {
            return "HIGH";
        }

        // Disguised malicious names
        if (hasDisguisedExtension(name)
                || name.matches(".*(crack|keygen|patch|inject|payload|stealer|rat|loader|hack|bypass|password|credential).*")) {
            return "SUSPICIOUS";
        }

        return "NORMAL";
    }

    private static boolean isExecutableName(String name) {
        // A plain suffix test, so the caller must pass the name already lowercased, as
        // classifyRisk does.
        return name.endsWith(".exe")
                || name.endsWith(".scr")
                || name.endsWith(".bat")
                || name.endsWith(".cmd")
                || name.endsWith(".ps1")
                || name.endsWith(".vbs")
                || name.endsWith(".vbe")
                || name.endsWith(".js")
                || name.endsWith(".jse")
                || name.endsWith(".hta")
                || name.endsWith(".msi");
    }

    private static boolean hasDisguisedExtension(String name) {
        // Each listed suffix ends in .exe and is tested against the lowercased name.
        String[] suspiciousDoubleExtensions = {
                ".pdf.exe",
                ".doc.exe",
                ".docx.exe",
                ".xls.exe",
                ".xlsx.exe",
                ".jpg.exe",
                ".png.exe",
                ".txt.exe",
                ".zip.exe"
        };

        for (String suspiciousExtension : suspiciousDoubleExtensions) {
            if (name.endsWith(suspiciousExtension)) {
                return true;
            }
        }

        return false;
    }

    private static Color riskFillColor(String risk) {
        // Labels other than the four named ones, NORMAL included, get the default fill; renderers
        // pass String.valueOf of the cell, so a null risk becomes "null" and takes the default
        // fill too.
        return switch (risk) {
            case "HIGH" -> new Color(93, 31, 45);
            case "SUSPICIOUS" -> new Color(91, 60, 22);
            case "SYSTEM" -> new Color(25, 57, 92);
            case "APP DATA" -> new Color(62, 39, 86);
            default -> new Color(23, 62, 51);
        };
    }

    private static Color riskTextColor(String risk) {
        // Text colours pair with riskFillColor's fills, label for label, with the same default
        // branch.
        return switch (risk) {
            case "HIGH" -> new Color(255, 125, 145);
            case "SUSPICIOUS" -> new Color(255, 190, 90);
            case "SYSTEM" -> new Color(105, 195, 255);
            case "APP DATA" -> new Color(210, 150, 255);
            default -> new Color(95, 235, 175);
        };
    }

    /**
     * Counters and entries for one walk; the visitor writes them on the worker thread, and
     * process, done, the report and updateActionButtons read them. Entries stay in the order the
     * walk found them.
     */
    private static final class ScanResult {
        int folderCount;
        int fileCount;
        int hiddenCount;
        int errorCount;
        final List<ScanEntry> entries = new ArrayList<>();
    }

    /**
     * Holds one hit; type is Folder, File or File (Executable), and risk is one of the labels
     * classifyRisk returns.
     */
    private static final class ScanEntry {
        final String type;
        final Path path;
        final long size;
        final boolean hidden;
        final String risk;

        ScanEntry(String type, Path path, long size, boolean hidden, String risk) {
            this.type = type;
            this.path = path;
            this.size = size;
            this.hidden = hidden;
            this.risk = risk;
        }
    }

    private static final class RoundedPanel extends JPanel {
        RoundedPanel() {
            setOpaque(false);
        }

        /**
         * The panel is non-opaque, so the parent shows through the rounded corners; the fill is
         * painted before super so child components draw on top.
         */
        @Override protected void paintComponent(Graphics graphics) {
            // Works on a copy of the Graphics, so the colour changes do not leak to later
            // painting; the copy is disposed afterwards.
            Graphics2D g = (Graphics2D) graphics.create();
            g.setColor(colorPanelFill);
            g.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 16, 16);
            g.setColor(colorBorder);
            // The outline is drawn one pixel narrower than the fill so its one-pixel stroke stays
            // inside the panel bounds.
            g.drawRoundRect(0, 0, getWidth() - 2, getHeight() - 2, 16, 16);
            g.dispose();
            super.paintComponent(graphics);
        }
    }

    private static final class RoundedButton extends JButton {
        private final Color fillColor;
        private final boolean accented;
        private boolean hovered;

        RoundedButton(String text, Color fillColor, boolean accented) {
            super(text);
            this.fillColor = fillColor;
            this.accented = accented;
            setForeground(colorText);
            setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 12));
            setFocusPainted(false);
            setBorderPainted(false);
            // With the content area unfilled and the border unpainted, the UI draws only the text
            // over the custom fill painted below.
            setContentAreaFilled(false);
            setOpaque(false);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            setBorder(new EmptyBorder(8, 12, 8, 12));
            // BasicButtonUI replaces the look-and-feel UI, so no platform button background is
            // painted over the custom shape.
            setUI(new BasicButtonUI());
            addMouseListener(new MouseAdapter() {
                @Override public void mouseEntered(MouseEvent event) {
                    // The hover flag is set only by this listener, and repaint makes
                    // paintComponent pick up the change.
                    hovered = true;
                    repaint();
                }

                @Override public void mouseExited(MouseEvent event) {
                    hovered = false;
                    repaint();
                }
            });
        }

        @Override protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Non-accent buttons share one hover colour whatever their own fill; the accented
            // Start button gets its own brighter hover colour.
            Color background = hovered ? new Color(30, 74, 112, 225) : fillColor;
            if (accented && hovered) {
                background = new Color(42, 135, 205, 245);
            }
            g.setColor(background);
            g.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 10, 10);
            g.setColor(accented ? new Color(104, 211, 255, 100) : colorBorder);
            g.drawRoundRect(0, 0, getWidth() - 2, getHeight() - 2, 10, 10);
            g.dispose();
            super.paintComponent(graphics);
        }
    }

    private static final class RoundedBorder extends AbstractBorder {
        private final Color borderColor;
        private final int arc;

        RoundedBorder(Color borderColor, int arc) {
            this.borderColor = borderColor;
            this.arc = arc;
        }

        @Override public void paintBorder(Component c, Graphics graphics, int x, int y, int width, int height) {
            Graphics2D g = (Graphics2D) graphics.create();
            g.setColor(borderColor);
            g.drawRoundRect(x, y, width - 1, height - 1, arc, arc);
            g.dispose();
        }

        /**
         * Insets stay at 2 pixels whatever the arc; the inner EmptyBorder in the compound border
         * supplies the text padding.
         */
        @Override public Insets getBorderInsets(Component c) {
            return new Insets(2, 2, 2, 2);
        }
    }

    /**
     * Settings and scan history both live under the directory returned by
     * DatabaseMigrator.dataDir.
     */
    private static final class ScanPersistence {
        static Path appDataDirectory() {
            return com.solbeza.DatabaseMigrator.dataDir();
        }

        static Path settingsFile() {
            return appDataDirectory().resolve("hidden_file_finder.properties");
        }

        static void saveProperties(Properties props) throws IOException {
            // The directory is created first so the first save works even when it does not exist
            // yet; store then rewrites the whole file.
            Files.createDirectories(appDataDirectory());
            try (OutputStream out = Files.newOutputStream(settingsFile())) {
                props.store(out, "Vexa Shield Hidden File Finder settings");
            }
        }

        /**
         * Creates the table when missing, then inserts one row whose time comes from the
         * database's CURRENT_TIMESTAMP and whose ID the database generates; any failure is
         * swallowed, so history problems never reach the UI.
         */
        static void recordScanHistory(String location, ScanResult result, long seconds) {
            try {
                Files.createDirectories(appDataDirectory());
                try (Connection con = com.solbeza.DatabaseMigrator.openConnection(); Statement st = con.createStatement()) {
                    st.execute("CREATE TABLE IF NOT EXISTS HIDDEN_FILE_SCAN_HISTORY (ID BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY, SCAN_TIME TIMESTAMP, LOCATION VARCHAR(2000), TOTAL_FILES BIGINT, HIDDEN_ITEMS BIGINT, ERRORS BIGINT, DURATION_SECONDS BIGINT)");
                    try (PreparedStatement ps = con.prepareStatement("INSERT INTO HIDDEN_FILE_SCAN_HISTORY(SCAN_TIME,LOCATION,TOTAL_FILES,HIDDEN_ITEMS,ERRORS,DURATION_SECONDS) VALUES(CURRENT_TIMESTAMP,?,?,?,?,?)")) {
                        // Parameters are bound by position, matching the column list of the
                        // INSERT: location, files, hidden items, errors, seconds.
                        ps.setString(1, location);
                        ps.setLong(2, result.fileCount);
                        ps.setLong(3, result.hiddenCount);
                        ps.setLong(4, result.errorCount);
                        ps.setLong(5, seconds);
                        ps.executeUpdate();
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    private static final class RiskCellRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focus,
                int row, int column) {
            // DefaultTableCellRenderer reuses one label for all cells, so font, colours and
            // alignment are set again on every call.
            Component c = super.getTableCellRendererComponent(table, value, selected, focus, row, column);
            String risk = String.valueOf(value);
            c.setFont(c.getFont().deriveFont(Font.BOLD));
            c.setForeground(selected ? Color.WHITE : riskTextColor(risk));
            c.setBackground(selected ? table.getSelectionBackground() : riskFillColor(risk));
            setHorizontalAlignment(CENTER);
            return c;
        }
    }

    private static final class RowCellRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focus,
                int row, int column) {
            Component c = super.getTableCellRendererComponent(table, value, selected, focus, row, column);
            // Reads the risk from model column 0 of the model row, so the tint follows its row
            // after sorting.
            int modelRow = table.convertRowIndexToModel(row);
            String risk = String.valueOf(table.getModel().getValueAt(modelRow, 0));
            c.setForeground(selected ? Color.WHITE : colorText);
            c.setBackground(selected ? table.getSelectionBackground() : riskFillColor(risk));
            return c;
        }
    }

    private static final class SizeCellRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focus,
                int row, int column) {
            // Only the displayed text is formatted; the model keeps the raw number, which
            // rowToEntry reads back.
            return super.getTableCellRendererComponent(table,
                    formatSize(value instanceof Number n ? n.longValue() : 0), selected, focus, row, column);
        }
    }
}
