/*
 * Scans the user temp folder and the Windows temp folder for files, lists them in a table with
 * tick boxes and sizes, and deletes the ticked files once the user confirms. Scanning and deleting
 * each run in a SwingWorker kept in the single scanWorker field. In each worker, doInBackground
 * does the file work off the event thread, publish hands rows or paths to process on the event
 * thread, and done restores the buttons and labels. The table model is the only store of scan
 * results: deletion reads paths back from its text column, and the running reclaimable total is
 * re-parsed from the formatted size column.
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
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;

/**
 * The controls, stat cards and footer sit in the NORTH area, the results table fills CENTER, and
 * the progress bar takes SOUTH.
 */
public final class MemoryCleaner extends JPanel {
    private static final Color colorBackground = new Color(4, 10, 20);
    private static final Color colorCard = new Color(8, 24, 42, 235);
    private static final Color colorText = new Color(235, 244, 252);
    private static final Color colorMuted = new Color(139, 164, 188);
    private static final Color colorAccent = new Color(35, 121, 190);
    private static final Color colorSuccess = new Color(40, 185, 145);
    private static final Color colorDanger = new Color(205, 75, 105);
    /**
     * The pattern keeps up to two decimals and drops trailing zeros, so 1536 bytes shows as "1.5
     * KB" and 2048 bytes as "2 KB".
     */
    private static final DecimalFormat sizeFormat = new DecimalFormat("0.##");

    /**
     * Other methods address the columns by index: 0 is the tick box, 3 the formatted size, 4 the
     * full path and 5 the status. Reordering the columns breaks the size totals and the delete
     * lookup.
     */
    private final DefaultTableModel tableModel = new DefaultTableModel(
            new Object[]{"Select", "Category", "File / Data", "Size", "Path", "Status"}, 0) {
        @Override
        public Class<?> getColumnClass(int column) { return column == 0 ? Boolean.class : String.class; }
        @Override
        public boolean isCellEditable(int row, int column) { return column == 0; }
    };
    private final JTable resultTable = new JTable(tableModel);

    private final JLabel itemCountLabel = createStatusLabel("0");
    private final JLabel reclaimableLabel = createStatusLabel("0 B");
    private final JLabel statusLabel = createStatusLabel("Ready");
    private final JProgressBar progressBar = new JProgressBar();
    private final JButton scanButton = createActionButton("Scan Cleanup", MemoryCleaner.colorAccent);
    private final JButton stopButton = createActionButton("Stop Scan", MemoryCleaner.colorDanger);
    private final JButton deleteButton = createActionButton("Delete Selected", MemoryCleaner.colorDanger);
    private final JButton addCustomButton = createActionButton("Add Custom", new Color(82, 112, 170));
    private final JButton safeDefaultsButton = createActionButton("Safe Defaults", new Color(50, 78, 105));

    /**
     * Rebuilt by resetToDefaults. startScan copies it before the worker starts, so the background
     * walk never iterates the live list.
     */
    private final List<CleanupTarget> targets = new ArrayList<>();
    /**
     * Holds both scan and delete workers in turn, so the running-worker guard in startScan and the
     * Stop button apply to whichever one is current.
     */
    private SwingWorker<?, ?> scanWorker;

    public MemoryCleaner() {
        setOpaque(false);
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(12, 28, 10, 28));

        JPanel content = new JPanel();
        content.setOpaque(false);
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));

        JPanel header = createHeader("RAM Cleaner",
                "Safely remove temporary files from Windows Temp and User Temp only. Browser data is never accessed.");
        header.setAlignmentX(Component.LEFT_ALIGNMENT);
        content.add(header);

        JPanel actionRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 1));
        actionRow.setOpaque(false);
        actionRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        actionRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));
        actionRow.add(scanButton);
        actionRow.add(stopButton);
        actionRow.add(deleteButton);
        actionRow.add(addCustomButton);
        // Stop and Delete start disabled; the workers' done methods re-enable Delete only when
        // rows exist or remain ticked.
        stopButton.setEnabled(false);
        deleteButton.setEnabled(false);
        scanButton.addActionListener(e -> startScan());
        stopButton.addActionListener(e -> stopScan());
        deleteButton.addActionListener(e -> deleteSelected());
        addCustomButton.addActionListener(e -> showCustomPathsNotice());
        content.add(actionRow);
        content.add(Box.createVerticalStrut(6));

        JPanel statRow = new JPanel(new GridLayout(1, 3, 10, 0));
        statRow.setOpaque(false);
        statRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        statRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 58));
        statRow.add(createStatCard("Items", itemCountLabel));
        statRow.add(createStatCard("Reclaimable", reclaimableLabel));
        statRow.add(createStatCard("Status", statusLabel));
        content.add(statRow);
        content.add(Box.createVerticalStrut(5));

        JPanel footer = new JPanel(new BorderLayout(8, 0));
        footer.setOpaque(false);
        footer.setAlignmentX(Component.LEFT_ALIGNMENT);
        footer.setMaximumSize(new Dimension(Integer.MAX_VALUE, 30));
        JLabel footnote = new JLabel("Only Windows Temp and User Temp are scanned • Browser data is never accessed");
        footnote.setForeground(MemoryCleaner.colorMuted);
        footnote.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 12));
        safeDefaultsButton.setPreferredSize(new Dimension(150, 26));
        safeDefaultsButton.addActionListener(e -> resetToDefaults());
        footer.add(footnote, BorderLayout.CENTER);
        footer.add(safeDefaultsButton, BorderLayout.EAST);
        content.add(footer);
        add(content, BorderLayout.NORTH);

        resultTable.setRowHeight(25);
        resultTable.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 12));
        resultTable.setForeground(colorText);
        resultTable.setBackground(new Color(4, 14, 25));
        resultTable.setGridColor(new Color(80, 110, 130, 80));
        resultTable.setSelectionBackground(new Color(24, 62, 88));
        resultTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        resultTable.getTableHeader().setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 11));
        resultTable.getTableHeader().setBackground(new Color(220, 228, 235));
        resultTable.getTableHeader().setForeground(new Color(40, 50, 60));
        resultTable.getColumnModel().getColumn(0).setPreferredWidth(55);
        resultTable.getColumnModel().getColumn(1).setPreferredWidth(145);
        resultTable.getColumnModel().getColumn(2).setPreferredWidth(220);
        resultTable.getColumnModel().getColumn(3).setPreferredWidth(85);
        resultTable.getColumnModel().getColumn(4).setPreferredWidth(520);
        resultTable.getColumnModel().getColumn(5).setPreferredWidth(90);
        resultTable.getColumnModel().getColumn(0).setMaxWidth(65);
        // A right click first moves the selection to the row under the pointer, so the popup acts
        // on that row. Below the last row, rowAtPoint returns -1 and the current selection is
        // kept.
        resultTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (SwingUtilities.isRightMouseButton(e)) {
                    int row = resultTable.rowAtPoint(e.getPoint());
                    if (row >= 0) {
                        resultTable.setRowSelectionInterval(row, row);
                    }
                    showRowMenu(e.getX(), e.getY());
                }
            }
        });
        JScrollPane tableScroll = new JScrollPane(resultTable);
        tableScroll.setBorder(BorderFactory.createLineBorder(new Color(104, 176, 219, 58)));
        tableScroll.getViewport().setBackground(new Color(4, 14, 25));
        add(tableScroll, BorderLayout.CENTER);

        JPanel progressRow = new JPanel(new BorderLayout(0, 3));
        progressRow.setOpaque(false);
        progressRow.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
        progressBar.setStringPainted(true);
        progressBar.setString("Ready");
        progressBar.setForeground(MemoryCleaner.colorAccent);
        progressBar.setBackground(new Color(20, 35, 48));
        progressRow.add(progressBar, BorderLayout.CENTER);
        add(progressRow, BorderLayout.SOUTH);

        // Installs the two default targets and puts every label, the progress bar and the Delete
        // button into the idle state.
        resetToDefaults();
    }

    /**
     * Replaces any targets with exactly two, User Temp first and then Windows Temp, both enabled
     * and not excluded, then clears the table and the counters.
     */
    private void resetToDefaults() {
        targets.clear();
        targets.add(new CleanupTarget("User Temp", userTempPath(), true, false, "Temporary files only"));
        // Falls back to C:\Windows when WINDIR is unset, then appends the Temp subfolder.
        Path windowsTemp = Paths.get(System.getenv().getOrDefault("WINDIR", "C:\\Windows"), "Temp");
        targets.add(new CleanupTarget("Windows Temp", windowsTemp, true, false, "Windows temporary files only"));
        onReset();
        // Row removal is queued with invokeLater, so it runs after the current event handler
        // finishes rather than immediately.
        clearRows();
        itemCountLabel.setText("0");
        reclaimableLabel.setText("0 B");
        statusLabel.setText("Ready");
        progressBar.setValue(0);
        progressBar.setString("Ready");
        deleteButton.setEnabled(false);
    }

    private Path userTempPath() {
        // Prefers the TEMP environment variable and falls back to the JVM's java.io.tmpdir
        // property.
        return Paths.get(System.getenv().getOrDefault("TEMP", System.getProperty("java.io.tmpdir")));
    }

    private void onReset() {
    }

    private void clearRows() {
        SwingUtilities.invokeLater(() -> tableModel.setRowCount(0));
    }

    private void startScan() {
        // Returns while either a scan or a delete worker is still running, so two workers never
        // share the table.
        if (scanWorker != null && !scanWorker.isDone()) {
            return;
        }
        // The clear is queued on the event thread before execute, so it runs ahead of any process
        // batch the new worker publishes.
        clearRows();
        scanButton.setEnabled(false);
        stopButton.setEnabled(true);
        deleteButton.setEnabled(false);
        statusLabel.setText("Scanning...");
        progressBar.setValue(0);
        progressBar.setString("Scanning cleanup targets...");

        List<CleanupTarget> targetList = new ArrayList<>(targets);
        scanWorker = new SwingWorker<ScanSummary, ScanItem>() {
            @Override
            protected ScanSummary doInBackground() {
                AtomicLong fileCounter = new AtomicLong();
                AtomicLong sizeCounter = new AtomicLong();
                // Normalized absolute paths seen so far. If the two roots overlap, a file is
                // listed once, under the first target that reaches it (User Temp, because it is
                // added first).
                Set<Path> seen = new HashSet<>();
                // Math.max avoids division by zero on an empty list. Progress is capped at 99 so
                // that only done sets 100; with two targets, the first walk gives 50 and the
                // second would give 100 but is reported as 99.
                long totalTargets = Math.max(1, targetList.size());
                long done = 0L;

                for (CleanupTarget target : targetList) {
                    if (isCancelled()) break;
                    // Skipped or missing roots still count as done. Their share appears in the
                    // next setProgress call rather than immediately.
                    if (target.excluded || !target.enabled || target.root == null || !Files.exists(target.root)) {
                        done++;
                        continue;
                    }
                    try {
                        Files.walkFileTree(target.root, new SimpleFileVisitor<Path>() {
                            @Override
                            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                                // Checking for cancellation at each directory and each file lets a
                                // Stop take effect mid-walk instead of after a whole tree.
                                if (isCancelled()) return FileVisitResult.TERMINATE;
                                return FileVisitResult.CONTINUE;
                            }

                            @Override
                            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                                if (isCancelled()) return FileVisitResult.TERMINATE;
                                if (isCleanupCandidate(target, file)) {
                                    Path normalized = file.toAbsolutePath().normalize();
                                    if (seen.add(normalized)) {
                                        long size = attrs.size();
                                        fileCounter.incrementAndGet();
                                        sizeCounter.addAndGet(size);
                                        // publish batches items to process on the event thread.
                                        // The row shows the file's full path, which deletion later
                                        // parses back.
                                        publish(new ScanItem(target.name, file, size, "Ready"));
                                    }
                                }
                                return FileVisitResult.CONTINUE;
                            }

                            @Override
                            public FileVisitResult visitFileFailed(Path file, IOException exc) {
                                // Unreadable entries such as locked files are skipped so that one
                                // failure does not abort the walk of the whole root.
                                return isCancelled() ? FileVisitResult.TERMINATE : FileVisitResult.CONTINUE;
                            }
                        });
                    } catch (Exception ignored) {
                    }
                    // Counted after the walk, whether it finished, terminated or threw, so every
                    // target advances progress once.
                    done++;
                    setProgress((int) Math.min(99, (done * 100.0) / totalTargets));
                }
                return new ScanSummary(fileCounter.get(), sizeCounter.get(), isCancelled());
            }

            @Override
            protected void process(List<ScanItem> chunks) {
                for (ScanItem item : chunks) {
                    tableModel.addRow(new Object[]{Boolean.TRUE, item.category, item.file.getFileName().toString(),
                            formatSize(item.size), item.file.toString(), "Ready"});
                }
                // The running total is recomputed from the formatted size text of every row, so it
                // is approximate: "1.5 KB" counts as 1536 bytes. done replaces it with the exact
                // byte sum.
                itemCountLabel.setText(String.valueOf(tableModel.getRowCount()));
                long totalBytes = 0;
                for (int i = 0; i < tableModel.getRowCount(); i++) {
                    totalBytes += parseSizeText(String.valueOf(tableModel.getValueAt(i, 3)));
                }
                reclaimableLabel.setText(formatSize(totalBytes));
                progressBar.setString("Scanning — " + tableModel.getRowCount() + " items found");
            }

            @Override
            protected void done() {
                scanButton.setEnabled(true);
                stopButton.setEnabled(false);
                try {
                    // After cancel(true), get throws CancellationException, so a stopped scan
                    // reaches the catch branch below; rows already published stay in the table.
                    ScanSummary summary = get();
                    itemCountLabel.setText(String.valueOf(tableModel.getRowCount()));
                    reclaimableLabel.setText(formatSize(summary.totalSize));
                    statusLabel.setText(summary.cancelled ? "Scan stopped" : "Scan complete");
                    // A stopped scan keeps the bar at its last reported percentage instead of
                    // jumping to 100.
                    progressBar.setValue(summary.cancelled ? getProgress() : 100);
                    progressBar.setString(summary.cancelled ? "Scan stopped — results retained" : "Scan complete");
                    deleteButton.setEnabled(tableModel.getRowCount() > 0);
                } catch (CancellationException ex) {
                    statusLabel.setText("Scan stopped");
                    progressBar.setString("Scan stopped — results retained");
                    deleteButton.setEnabled(tableModel.getRowCount() > 0);
                } catch (Exception ex) {
                    // Any other failure from doInBackground arrives wrapped and leaves Delete
                    // disabled.
                    statusLabel.setText("Scan failed");
                    progressBar.setString("Scan failed");
                }
            }
        };
        // SwingWorker fires "progress" changes on the event thread, possibly coalesced, so the bar
        // may skip intermediate values.
        scanWorker.addPropertyChangeListener(evt -> {
            if ("progress".equals(evt.getPropertyName())) {
                progressBar.setValue((Integer) evt.getNewValue());
            }
        });
        scanWorker.execute();
    }

    private void stopScan() {
        if (scanWorker != null && !scanWorker.isDone()) {
            // cancel(true) also interrupts the worker thread. The walk notices through its
            // isCancelled checks and returns TERMINATE.
            scanWorker.cancel(true);
            statusLabel.setText("Stopping...");
            progressBar.setString("Stopping scan...");
        }
    }

    // Only regular entries strictly inside one of the two temp roots qualify.
    private boolean isCleanupCandidate(CleanupTarget target, Path file) {
        String fileName = file.getFileName() == null ? "" : file.getFileName().toString().toLowerCase(Locale.ROOT);
        // Only targets with one of these two exact names can yield candidates; a target with any
        // other name produces no rows.
        if (target.root != null && (target.name.equals("User Temp") || target.name.equals("Windows Temp"))) {
            // Symbolic links are rejected so that a link inside temp cannot lead the listing or
            // deletion to a file elsewhere.
            if (Files.isSymbolicLink(file) || isProtectedPath(file)) return false;
            try {
                Path root = target.root.toAbsolutePath().normalize();
                Path normalized = file.toAbsolutePath().normalize();
                // Path.startsWith compares whole name elements, so C:\Temp2\x is not inside
                // C:\Temp. The root folder itself is excluded.
                if (!normalized.startsWith(root) || normalized.equals(root)) return false;
            } catch (Exception ex) {
                // Any exception while resolving the paths rejects the file rather than listing it.
                return false;
            }
            return true;
        }
        return false;
    }

    private void deleteSelected() {
        final List<Path> selectedPaths = new ArrayList<>();
        final List<Integer> selectedRows = new ArrayList<>();
        for (int row = 0; row < tableModel.getRowCount(); row++) {
            if (Boolean.TRUE.equals(tableModel.getValueAt(row, 0))) {
                // Paths are rebuilt from the text in column 4, so the table text is the only
                // source of what gets deleted.
                selectedPaths.add(Paths.get(String.valueOf(tableModel.getValueAt(row, 4))));
                selectedRows.add(row);
            }
        }
        if (selectedPaths.isEmpty()) {
            DialogStyler.showInformation(this, "Select at least one cleanup item.");
            return;
        }
        // Any result other than OK_OPTION abandons the delete before anything is touched.
        int answer = DialogStyler.showTypedDialog((Component) this, (Object) "Delete the selected files from Windows Temp / User Temp only?\nRex never scans or deletes browser history, passwords, cookies, sessions, bookmarks, or autofill data.",
                "Rex Protection — Confirm Cleanup", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
        if (answer != JOptionPane.OK_OPTION) {
            return;
        }

        // The delete worker replaces scanWorker, so Scan is blocked by the guard and Stop cancels
        // the delete.
        deleteButton.setEnabled(false);
        scanButton.setEnabled(false);
        stopButton.setEnabled(true);
        statusLabel.setText("Deleting...");
        progressBar.setValue(0);
        scanWorker = new SwingWorker<Integer, Path>() {
            @Override
            protected Integer doInBackground() {
                int deleted = 0;
                for (Path path : selectedPaths) {
                    if (isCancelled()) break;
                    try {
                        // Existence and the protected-path test are checked again at delete time,
                        // because the file may have changed or vanished since the scan.
                        if (Files.exists(path) && !isProtectedPath(path)) {
                            Files.deleteIfExists(path);
                            deleted++;
                        }
                        // A path is published unless its delete failed, so its row is unticked
                        // and given the "Cleaned" status. A failed row stays ticked.
                        publish(path);
                    } catch (Exception ignored) {
                    }
                    // The percentage counts successful deletions, not paths processed: with 4
                    // selected and 1 deleted so far, it reports 25.
                    setProgress((int) ((deleted * 100.0) / Math.max(1, selectedPaths.size())));
                    progressBar.setString("Deleting — " + path.getFileName());
                }
                return deleted;
            }

            @Override
            protected void process(List<Path> chunks) {
                for (Path path : chunks) {
                    // Every row whose path text equals the published path is updated, so duplicate
                    // rows are all marked.
                    for (int row = tableModel.getRowCount() - 1; row >= 0; row--) {
                        if (String.valueOf(tableModel.getValueAt(row, 4)).equals(path.toString())) {
                            tableModel.setValueAt("Cleaned", row, 5);
                            tableModel.setValueAt(Boolean.FALSE, row, 0);
                        }
                    }
                }
                // Shows the last path in the batch, because several published paths can arrive
                // together.
                progressBar.setString("Deleting — " + (chunks.isEmpty() ? "processing" : chunks.get(chunks.size() - 1).getFileName()));
            }

            @Override
            protected void done() {
                scanButton.setEnabled(true);
                stopButton.setEnabled(false);
                int deleted = 0;
                try {
                    // get throws after a Stop, which sends a cancelled delete to the "Clean
                    // stopped" branch.
                    deleted = get();
                    statusLabel.setText("Delete complete");
                    progressBar.setValue(100);
                    progressBar.setString("Delete complete — " + deleted + " files removed");
                } catch (Exception ex) {
                    statusLabel.setText("Clean stopped");
                    progressBar.setString("Clean stopped — results retained");
                }
                // Delete stays available only while some rows are still ticked, such as rows whose
                // deletion threw.
                deleteButton.setEnabled(hasSelectedRows());
            }
        };
        scanWorker.addPropertyChangeListener(evt -> {
            if ("progress".equals(evt.getPropertyName())) {
                progressBar.setValue((Integer) evt.getNewValue());
            }
        });
        scanWorker.execute();
    }

    /**
     * Reports whether any row's column-0 value is TRUE; an empty table gives false.
     */
    private boolean hasSelectedRows() {
        for (int row = 0; row < tableModel.getRowCount(); row++) {
            if (Boolean.TRUE.equals(tableModel.getValueAt(row, 0))) return true;
        }
        return false;
    }

    private void showCustomPathsNotice() {
        DialogStyler.showInformation(this, "Custom cleanup paths are disabled for safety. Rex only cleans Windows Temp and User Temp.");
    }

    /**
     * getSelectedRows returns view indices, and these are used directly as model indices. They
     * match because no row sorter is installed on the table.
     */
    private void showRowMenu(int x, int y) {
        JPopupMenu menu = new JPopupMenu();
        JMenuItem unselect = new JMenuItem("Unselect selected");
        unselect.addActionListener(e -> {
            for (int row : resultTable.getSelectedRows()) tableModel.setValueAt(Boolean.FALSE, row, 0);
            deleteButton.setEnabled(hasSelectedRows());
        });
        JMenuItem select = new JMenuItem("Select selected");
        select.addActionListener(e -> {
            for (int row : resultTable.getSelectedRows()) tableModel.setValueAt(Boolean.TRUE, row, 0);
            deleteButton.setEnabled(hasSelectedRows());
        });
        menu.add(select);
        menu.add(unselect);
        menu.show(resultTable, x, y);
    }

    /**
     * Lowercases the absolute path and matches backslash-separated Windows system locations by
     * substring or suffix. Paths using forward slashes never match.
     */
    private boolean isProtectedPath(Path path) {
        String value = path.toAbsolutePath().normalize().toString().toLowerCase(Locale.ROOT);
        return value.contains("\\windows\\winsxs")
                || value.contains("\\system volume information")
                || value.endsWith("\\pagefile.sys")
                || value.endsWith("\\hiberfil.sys")
                || value.endsWith("\\swapfile.sys");
    }

    // Turns a formatted size such as "1.5 MB" back into an approximate byte count.
    private static long parseSizeText(String text) {
        try {
            // The text is expected as number, space, unit, as formatSize writes it; text without a
            // space is read as bytes.
            String[] parts = text.split(" ");
            double number = Double.parseDouble(parts[0]);
            String unit = parts.length > 1 ? parts[1] : "B";
            // B maps to 1024^0, KB to 1024^1, MB to 1024^2 and GB to 1024^3; any other unit is
            // treated as 1024^4. For example, "2 MB" gives 2 × 1048576 = 2097152.
            double multiplier = Math.pow(1024, "B".equals(unit) ? 0 : "KB".equals(unit) ? 1 : "MB".equals(unit) ? 2 : "GB".equals(unit) ? 3 : 4);
            return (long) (number * multiplier);
        } catch (Exception ignored) {
            // Text that does not parse counts as zero bytes rather than failing the total.
            return 0L;
        }
    }

    /**
     * Values below 1024 stay in bytes. Larger values are divided by 1024 until under 1024 or up to
     * TB; 5000000 gives 4882.8 KB and then "4.77 MB".
     */
    private static String formatSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        double value = bytes;
        String[] units = {"KB", "MB", "GB", "TB"};
        // Starts at -1 because the loop always runs at least once for bytes of 1024 or more, so
        // index ends at 0 or higher.
        int index = -1;
        while (value >= 1024 && index < units.length - 1) {
            value /= 1024;
            index++;
        }
        return sizeFormat.format(value) + " " + units[index];
    }

    private static JLabel createStatusLabel(String text) {
        JLabel label = new JLabel(text);
        label.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 16));
        label.setForeground(colorText);
        return label;
    }

    private JPanel createHeader(String title, String subtitle) {
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        JLabel titleLabel = new JLabel(title);
        titleLabel.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 28));
        titleLabel.setForeground(colorText);
        panel.add(titleLabel);
        JLabel subtitleLabel = new JLabel(subtitle);
        subtitleLabel.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 13));
        subtitleLabel.setForeground(colorMuted);
        panel.add(Box.createVerticalStrut(3));
        panel.add(subtitleLabel);
        panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 9, 0));
        return panel;
    }

    private JPanel createStatCard(String title, JLabel valueLabel) {
        JPanel card = new JPanel(new BorderLayout());
        card.setBackground(colorCard);
        card.setBorder(BorderFactory.createEmptyBorder(9, 12, 9, 12));
        JLabel titleLabel = new JLabel(title);
        titleLabel.setForeground(colorMuted);
        titleLabel.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 11));
        card.add(titleLabel, BorderLayout.NORTH);
        card.add(valueLabel, BorderLayout.CENTER);
        return card;
    }

    private JButton createActionButton(String text, Color background) {
        JButton button = new JButton(text);
        button.setForeground(Color.WHITE);
        button.setBackground(background);
        button.setFocusPainted(false);
        button.setBorderPainted(false);
        button.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 12));
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        return button;
    }

    /**
     * Describes one root for the scan; the scan walks a root only when it is enabled, not
     * excluded, non-null and existing.
     */
    private static final class CleanupTarget {
        final String name;
        final String description;
        final Path root;
        final boolean enabled;
        final boolean excluded;

        CleanupTarget(String name, Path root, boolean enabled, boolean excluded, String description) {
            this.name = name;
            this.root = root;
            this.enabled = enabled;
            this.excluded = excluded;
            this.description = description;
        }
    }

    /**
     * One file found by the scan, carried from doInBackground to process through publish.
     */
    private static final class ScanItem {
        final String category;
        final Path file;
        final long size;
        final String status;

        ScanItem(String category, Path file, long size, String status) {
            this.category = category;
            this.file = file;
            this.size = size;
            this.status = status;
        }
    }

    /**
     * Result of a finished scan. totalSize is the exact byte sum that done shows in place of the
     * parsed running total.
     */
    private static final class ScanSummary {
        final long fileCount;
        final long totalSize;
        final boolean cancelled;

        ScanSummary(long fileCount, long totalSize, boolean cancelled) {
            this.fileCount = fileCount;
            this.totalSize = totalSize;
            this.cancelled = cancelled;
        }
    }
}
