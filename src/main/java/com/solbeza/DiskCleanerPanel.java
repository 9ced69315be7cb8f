/*
 * Builds a Swing panel that walks a chosen root directory for cleanup candidates, lists them in a
 * sortable table and deletes the rows the user selects. Both scan buttons call startScan, which
 * resets the table and starts one SwingWorker. Its background walk drops excluded and protected
 * paths, then either classifies each file into a junk category or keeps the 200 largest. Junk
 * candidates reach the table as they are found, through publish and process. Largest-file results
 * are added in done on the event thread. The scanning flag, scannedPaths and the header labels are
 * shared by the scan and deleteSelected.
 */
package com.solbeza;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.PriorityQueue;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

public final class DiskCleanerPanel extends JPanel {
    private static final Color LIGHT_TEXT = new Color(235, 244, 252);
    private static final Color MUTED_TEXT = new Color(139, 164, 188);
    private static final Color ACCENT_CYAN = new Color(73, 210, 255);
    private static final Color BLUE = new Color(35, 121, 190);
    private static final Color GREEN = new Color(54, 205, 146);
    private static final Color RED = new Color(238, 95, 115);
    private static final Color ORANGE = new Color(239, 169, 76);
    private static final Color PANEL_BG = new Color(7, 21, 37, 235);

    /**
     * Column 2 holds raw byte counts typed as Long, so the auto-created sorter orders it
     * numerically and the Long renderer set in configureTable formats it. Column 4 holds the row
     * status, which deleteSelected writes and reads back as "Deleted".
     */
    private final DefaultTableModel tableModel = new DefaultTableModel(new Object[]{"Type", "File", "Size", "Path", "Status"}, 0) {
        @Override public boolean isCellEditable(int row, int column) { return false; }
        @Override public Class<?> getColumnClass(int column) { return column == 2 ? Long.class : String.class; }
    };
    private final JTable resultTable = new JTable(tableModel);
    private final JLabel fileCountLabel = new JLabel("0");
    private final JLabel reclaimableLabel = new JLabel("0 B");
    private final JLabel statusLabel = new JLabel("Ready");
    private final JProgressBar progressBar = new JProgressBar();
    private final JComboBox<String> driveCombo = new JComboBox<>();
    private final JCheckBox tempFilesBox = new JCheckBox("Temporary files", true);
    private final JCheckBox browserCacheBox = new JCheckBox("Browser & application cache", true);
    private final JCheckBox logsBox = new JCheckBox("Logs / crash dumps", true);
    private final JCheckBox thumbnailBox = new JCheckBox("Thumbnail cache", true);
    private final JCheckBox leftoversBox = new JCheckBox("Common leftovers (.tmp/.bak/.old)", true);
    private final JCheckBox top200Box = new JCheckBox("Also show Top 200 largest files", false);
    private final JTextField includeField = new JTextField();
    private final JTextField excludeField = new JTextField();
    /**
     * Set on the event thread by startScan and cleared by the worker's done, so a second click on
     * Scan or Top 200 while a walk runs is ignored.
     */
    private volatile boolean scanning;
    /**
     * Holds the most recent worker so stopScan can cancel it; it is replaced at each scan start.
     */
    private SwingWorker<List<ScanResult>, ScanResult> scanWorker;
    private JButton scanButton;
    private JButton top200Button;
    private JButton stopButton;
    /**
     * Every path that has been added as a table row; cleared at each scan start and checked in
     * done so a top-200 file already listed as a junk candidate is not added a second time.
     */
    private final List<Path> scannedPaths = Collections.synchronizedList(new ArrayList<>());

    public DiskCleanerPanel() {
        setOpaque(false);
        setLayout(new BorderLayout(0, 10));
        setBorder(BorderFactory.createEmptyBorder(20, 28, 30, 28));
        add(buildHeader(), BorderLayout.NORTH);
        add(buildCenter(), BorderLayout.CENTER);
        loadDrives();
    }

    private JPanel buildHeader() {
        JPanel wrapper = new JPanel(new BorderLayout(12, 0));
        wrapper.setOpaque(false);
        JPanel titleBox = new JPanel();
        titleBox.setOpaque(false);
        titleBox.setLayout(new BoxLayout(titleBox, BoxLayout.Y_AXIS));
        JLabel title = new JLabel("Disk Cleaner");
        title.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 28));
        title.setForeground(LIGHT_TEXT);
        titleBox.add(title);
        titleBox.add(Box.createVerticalStrut(4));
        JLabel subtitle = new JLabel("Find junk safely, inspect large files, and reclaim disk space.");
        subtitle.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 13));
        subtitle.setForeground(MUTED_TEXT);
        titleBox.add(subtitle);
        JPanel stats = new JPanel(new FlowLayout(FlowLayout.RIGHT, 18, 0));
        stats.setOpaque(false);
        stats.add(createStatPanel("FILES", fileCountLabel));
        stats.add(createStatPanel("RECLAIMABLE", reclaimableLabel));
        stats.add(createStatPanel("STATUS", statusLabel));
        wrapper.add(titleBox, BorderLayout.WEST);
        wrapper.add(stats, BorderLayout.EAST);
        return wrapper;
    }

    private JPanel createStatPanel(String heading, JLabel value) {
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        JLabel h = new JLabel(heading);
        h.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 9));
        h.setForeground(MUTED_TEXT);
        h.setAlignmentX(Component.RIGHT_ALIGNMENT);
        value.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 13));
        value.setForeground(ACCENT_CYAN);
        value.setAlignmentX(Component.RIGHT_ALIGNMENT);
        panel.add(h);
        panel.add(value);
        return panel;
    }

    private JPanel buildCenter() {
        JPanel center = new JPanel(new BorderLayout(0, 10));
        center.setOpaque(false);
        JPanel filters = new JPanel();
        filters.setOpaque(true);
        filters.setBackground(PANEL_BG);
        filters.setBorder(BorderFactory.createEmptyBorder(12, 14, 12, 14));
        filters.setLayout(new BoxLayout(filters, BoxLayout.Y_AXIS));
        JPanel resources = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        resources.setOpaque(false);
        resources.add(createLabel("Drive", MUTED_TEXT));
        driveCombo.setPreferredSize(new Dimension(110, 32));
        resources.add(driveCombo);
        // false selects the junk-category scan, while the Top 200 button passes true for the
        // largest-files scan.
        scanButton = createButton("Scan", BLUE);
        scanButton.addActionListener(e -> startScan(false));
        resources.add(scanButton);
        top200Button = createButton("Top 200 Files", new Color(65, 100, 150));
        top200Button.addActionListener(e -> startScan(true));
        resources.add(top200Button);

        stopButton = createButton("■  Stop Scan", new Color(95, 55, 65));
        // Stays disabled until startScan enables it; the worker's done turns it off again.
        stopButton.setEnabled(false);
        stopButton.addActionListener(e -> stopScan());
        resources.add(stopButton);
        JButton delete = createButton("Delete Selected", new Color(190, 82, 96));
        delete.addActionListener(this::deleteSelected);
        resources.add(delete);
        filters.add(resources);

        JPanel categories = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 5));
        categories.setOpaque(false);
        categories.add(tempFilesBox);
        categories.add(browserCacheBox);
        categories.add(logsBox);
        categories.add(thumbnailBox);
        categories.add(leftoversBox);
        categories.add(top200Box);
        for (JCheckBox box : new JCheckBox[]{tempFilesBox, browserCacheBox, logsBox, thumbnailBox, leftoversBox, top200Box}) {
            box.setForeground(LIGHT_TEXT);
            box.setOpaque(false);
            box.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 11));
        }
        filters.add(categories);

        JPanel patterns = new JPanel(new GridLayout(1, 2, 10, 0));
        patterns.setOpaque(false);
        patterns.add(createFieldRow("Include patterns (optional)", includeField, "*.tmp;*.log"));
        patterns.add(createFieldRow("Exclude paths/names (optional)", excludeField, "Windows\\WinSxS;pagefile.sys"));
        filters.add(patterns);

        JPanel statusLine = new JPanel(new BorderLayout(8, 0));
        statusLine.setOpaque(false);
        progressBar.setStringPainted(false);
        progressBar.setPreferredSize(new Dimension(0, 7));
        statusLine.add(progressBar, BorderLayout.CENTER);
        statusLine.add(statusLabel, BorderLayout.EAST);
        statusLabel.setForeground(MUTED_TEXT);
        statusLabel.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 11));
        filters.add(statusLine);
        center.add(filters, BorderLayout.NORTH);

        configureTable();
        center.add(new JScrollPane(resultTable), BorderLayout.CENTER);
        return center;
    }

    private JPanel createFieldRow(String label, JTextField field, String hint) {
        JPanel panel = new JPanel(new BorderLayout(6, 0));
        panel.setOpaque(false);
        JLabel l = createLabel(label, MUTED_TEXT);
        l.setPreferredSize(new Dimension(190, 24));
        panel.add(l, BorderLayout.WEST);
        // The hint goes only into the tooltip, so both filter fields start empty and the filters
        // they drive are inactive until the user types.
        field.setText("");
        field.setToolTipText(hint);
        field.setForeground(LIGHT_TEXT);
        field.setCaretColor(ACCENT_CYAN);
        field.setBackground(new Color(8, 24, 41));
        field.setBorder(BorderFactory.createLineBorder(new Color(104, 176, 219, 70)));
        panel.add(field, BorderLayout.CENTER);
        return panel;
    }

    private JLabel createLabel(String text, Color color) {
        JLabel label = new JLabel(text);
        label.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 11));
        label.setForeground(color);
        return label;
    }

    private JButton createButton(String text, Color bg) {
        JButton button = new JButton(text);
        button.setForeground(Color.WHITE);
        button.setBackground(bg);
        button.setFocusPainted(false);
        button.setBorder(BorderFactory.createEmptyBorder(8, 13, 8, 13));
        button.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 11));
        return button;
    }

    private void configureTable() {
        resultTable.setRowHeight(27);
        resultTable.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 11));
        resultTable.setForeground(LIGHT_TEXT);
        resultTable.setBackground(new Color(3, 13, 24));
        resultTable.setGridColor(new Color(70, 110, 140, 55));
        // With a row sorter, view row indices stop matching model indices once the user sorts,
        // which is why deleteSelected converts each selected row before reading the model.
        resultTable.setAutoCreateRowSorter(true);
        resultTable.getColumnModel().getColumn(0).setPreferredWidth(90);
        resultTable.getColumnModel().getColumn(1).setPreferredWidth(220);
        resultTable.getColumnModel().getColumn(2).setPreferredWidth(90);
        resultTable.getColumnModel().getColumn(3).setPreferredWidth(520);
        resultTable.getColumnModel().getColumn(4).setPreferredWidth(110);
        // Size column is stored as raw bytes and rendered human-readable
        resultTable.setDefaultRenderer(Long.class, new DefaultTableCellRenderer() {
            @Override public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focus, int row, int column) {
                // Only column 2 is declared Long, so this renderer applies just to the size
                // column; e.g. 1536 is shown as "1.50 KB" while the cell keeps 1536 for sorting.
                return super.getTableCellRendererComponent(table, formatSize(((Number) value).longValue()), selected, focus, row, column);
            }
        });
    }

    /**
     * Fills the combo from the default file system's root directories and adds C:\ only when none
     * are reported, so the combo is never empty.
     */
    private void loadDrives() {
        driveCombo.removeAllItems();
        for (FileStore store : FileSystems.getDefault().getFileStores()) {
            try {
                Paths.get(store.toString().split(" ")[0]);
            } catch (Exception ignored) {
            }
        }
        for (Path root : FileSystems.getDefault().getRootDirectories()) {
            driveCombo.addItem(root.toString());
        }
        if (driveCombo.getItemCount() == 0) {
            driveCombo.addItem("C:\\");
        }
    }

    /**
     * Runs on the event thread from a button listener: resets the table, scannedPaths and
     * counters, captures the selected drive, then builds and starts a worker. largeFiles picks the
     * largest-files walk. Otherwise the junk walk runs, and when the Top 200 box is ticked a
     * second largest-files walk follows it on the same worker.
     */
    private void startScan(boolean largeFiles) {
        if (scanning) return;
        scanning = true;
        tableModel.setRowCount(0);
        scannedPaths.clear();
        fileCountLabel.setText("0");
        reclaimableLabel.setText("0 B");
        statusLabel.setText("Preparing scan…");
        progressBar.setIndeterminate(false);
        progressBar.setMinimum(0);
        progressBar.setMaximum(100);
        // The bar is not advanced during the walk; it stays at 1 until done sets it to 100 on
        // success or 0 on failure or cancellation.
        progressBar.setValue(1);
        // Read here on the event thread and captured by the worker, so changing the combo during a
        // scan does not affect it.
        String drive = String.valueOf(driveCombo.getSelectedItem());
        boolean alsoTop200 = !largeFiles && top200Box.isSelected();
        scanWorker = new SwingWorker<>() {
            // Counters written by the background walk. processed counts accepted files, totalBytes
            // sums junk candidate sizes only, and skippedCount counts entries that could not be
            // read.
            long processed;
            long totalBytes;
            int skippedCount;
            long startTime = System.currentTimeMillis();
            // Filled by the optional second largest-files walk and merged into the table in done.
            final List<ScanResult> topResults = new ArrayList<>();

            @Override protected List<ScanResult> doInBackground() throws Exception {
                List<ScanResult> results = new ArrayList<>();
                try {
                    Path start = Paths.get(drive).toAbsolutePath().normalize();
                    if (!Files.isDirectory(start)) throw new IOException("Selected drive is not accessible: " + start);
                    if (largeFiles) scanLargestFiles(start, results);
                    else scanAllCandidates(start, results);
                    if (alsoTop200) scanLargestFiles(start, topResults);
                } catch (Exception ex) {
                    // RuntimeException(Throwable) takes the cause's toString as its message, so
                    // done can show e.g. "java.io.IOException: Selected drive is not accessible:
                    // ..." as the failure reason.
                    throw new RuntimeException(ex);
                }
                return results;
            }

            // Keeps the 200 largest regular files under start in results, biggest first, by
            // streaming every file through a bounded min-heap instead of collecting them all.
            private void scanLargestFiles(Path start, List<ScanResult> results) {
                // Min-heap by size keeps only the 200 largest files seen so far
                PriorityQueue<ScanResult> queue = new PriorityQueue<>(Comparator.comparingLong(r -> r.size));
                walkFiles(start, path -> {
                    try {
                        if (isExcludedPath(path) || isProtectedPath(path)) return;
                        long size = Files.size(path);
                        ScanResult item = new ScanResult("Large File", path.getFileName().toString(), size, path);
                        // Until the heap holds 200 items every file enters; after that a file
                        // enters only if it is strictly larger than the current smallest, which it
                        // evicts. E.g. with the smallest kept file at 10 MB, a 12 MB file replaces
                        // it and another 10 MB file is dropped.
                        if (queue.size() < 200) queue.offer(item);
                        else if (size > queue.peek().size) { queue.poll(); queue.offer(item); }
                        processed++;
                        if (processed % 250 == 0) reportProgress(processed, "Scanning files… " + processed);
                    } catch (Exception ignored) {
                        skippedCount++;
                    }
                });
                results.addAll(queue);
                // A PriorityQueue iterates in no defined order, so the copied results are sorted
                // largest first.
                results.sort(Comparator.comparingLong((ScanResult r) -> r.size).reversed());
            }

            // Adds each file that classify assigns a category to results and also publishes it, so
            // rows appear in the table while the walk is still running.
            private void scanAllCandidates(Path start, List<ScanResult> results) {
                walkFiles(start, path -> {
                    try {
                        if (isExcludedPath(path) || isProtectedPath(path)) return;
                        String category = classify(path);
                        if (category == null) return;
                        long size = Files.size(path);
                        ScanResult item = new ScanResult(category, path.getFileName().toString(), size, path);
                        results.add(item);
                        // publish hands the item to process on the event thread; done does not
                        // re-add results in this mode, so each candidate appears once.
                        publish(item);
                        processed++;
                        totalBytes += size;
                        // Posted every 50 candidates; reportProgress also shows the running
                        // totalBytes.
                        if (processed % 50 == 0) reportProgress(processed, "Scanning… " + processed + " candidate files");
                    } catch (Exception ignored) {
                        skippedCount++;
                    }
                });
            }

            private void walkFiles(Path start, Consumer<Path> consumer) {
                try {
                    // With FOLLOW_LINKS the walker detects directory cycles and reports them
                    // through visitFileFailed, where they count as skipped.
                    Files.walkFileTree(start, EnumSet.of(FileVisitOption.FOLLOW_LINKS), Integer.MAX_VALUE, new SimpleFileVisitor<>() {
                        @Override
                        public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                            // Cancellation is checked at each directory, and TERMINATE stops the
                            // whole walk.
                            if (isCancelled()) return FileVisitResult.TERMINATE;
                            // The start directory is never filtered. For a drive root getFileName
                            // returns null, which isProtectedPath would dereference, and an
                            // exclude pattern matching the root would otherwise prune the entire
                            // scan.
                            if (dir.equals(start)) return FileVisitResult.CONTINUE;
                            // Pruning here skips whole excluded or protected subtrees, so the
                            // per-file checks in the consumers only have to catch individual
                            // files.
                            return isExcludedPath(dir) || isProtectedPath(dir) ? FileVisitResult.SKIP_SUBTREE : FileVisitResult.CONTINUE;
                        }
                        @Override
                        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                            // After cancellation the remaining entries of the current directory
                            // are still visited but not processed, until the next
                            // preVisitDirectory terminates the walk.
                            if (!isCancelled() && attrs.isRegularFile()) consumer.accept(file);
                            return FileVisitResult.CONTINUE;
                        }
                        @Override
                        public FileVisitResult visitFileFailed(Path file, IOException exc) {
                            skippedCount++;
                            return FileVisitResult.CONTINUE;
                        }
                    });
                } catch (Exception ignored) {
                    // Any exception that escapes walkFileTree ends this walk; files gathered so
                    // far are kept and it counts as one skip.
                    skippedCount++;
                }
            }

            private void reportProgress(long count, String message) {
                // Called from the background thread, so the label updates are queued onto the
                // event thread, where Swing components must be changed.
                SwingUtilities.invokeLater(() -> {
                    fileCountLabel.setText(Long.toString(count));
                    // Left unchanged during a largest-files walk, where totalBytes stays 0.
                    if (totalBytes > 0) reclaimableLabel.setText(formatSize(totalBytes));
                    statusLabel.setText(message);
                });
            }

            @Override protected void process(List<ScanResult> chunks) {
                for (ScanResult result : chunks) addRow(result, "Found");
            }

            // Runs on the event thread after the background work ends, whether it succeeded,
            // failed or was cancelled.
            @Override protected void done() {
                try {
                    // Rows already published stay in the table. Only the status and buttons are
                    // reset, and the branch returns before the shared reset at the end.
                    if (isCancelled()) {
                        statusLabel.setText("Scan stopped by user");
                        progressBar.setValue(0);
                        scanning = false;
                        scanButton.setEnabled(true);
                        top200Button.setEnabled(true);
                        stopButton.setEnabled(false);
                        return;
                    }
                    // Rethrows a background failure as an ExecutionException, handled by the catch
                    // below.
                    List<ScanResult> results = get();
                    // In junk mode these results were already shown through process, so only the
                    // largest-files mode adds them here.
                    if (largeFiles) for (ScanResult result : results) addRow(result, "Review");
                    // Top-200 rows are skipped when their path is already a junk row; e.g. a 3 GB
                    // .log file listed as Log/Dump is not added again as Large File.
                    for (ScanResult result : topResults) if (!scannedPaths.contains(result.path)) addRow(result, "Review");
                    // Counts rows rather than using processed, so it covers published candidates
                    // and added large files alike.
                    fileCountLabel.setText(Long.toString(tableModel.getRowCount()));
                    long reclaimable = 0;
                    // Recomputed from every row's size column, which includes top-200 rows, unlike
                    // the running totalBytes shown during the walk.
                    for (int i = 0; i < tableModel.getRowCount(); i++) {
                        Object value = tableModel.getValueAt(i, 2);
                        if (value instanceof Number number) reclaimable += number.longValue();
                    }
                    reclaimableLabel.setText(formatSize(reclaimable));
                    progressBar.setValue(100);
                    // Whole seconds, at least 1; e.g. a 400 ms scan divides to 0 and is shown as
                    // 1s.
                    long elapsed = Math.max(1, (System.currentTimeMillis() - startTime) / 1000);
                    statusLabel.setText("Scan complete · " + elapsed + "s · " + skippedCount + " skipped");
                    if (tableModel.getRowCount() == 0) {
                        DialogStyler.showInformation(
                                DiskCleanerPanel.this,
                                "Scan complete. No matching files were found on " + drive + ".\n\nProtected/system locations and inaccessible files were skipped safely."
                        );
                    }
                } catch (Exception ex) {
                    progressBar.setValue(0);
                    statusLabel.setText("Scan failed");
                    DialogStyler.showError(
                            DiskCleanerPanel.this,
                            "Disk scan could not be completed.\n\nDrive: " + drive + "\nReason: " + (ex.getCause() == null ? ex.getMessage() : ex.getCause().getMessage())
                    );
                }
                // Reached after success or failure; the cancelled branch repeats this reset itself
                // because it returns early.
                scanning = false;
                scanButton.setEnabled(true);
                top200Button.setEnabled(true);
                stopButton.setEnabled(false);
            }
        };
        // Buttons are switched before execute so no scan can be started from the UI until done
        // re-enables them.
        scanButton.setEnabled(false);
        top200Button.setEnabled(false);
        stopButton.setEnabled(true);
        scanWorker.execute();
    }

    /**
     * cancel(true) also interrupts the worker thread. The walk stops at its next isCancelled check
     * in preVisitDirectory, and done then reports the stop. Does nothing when no worker exists or
     * it has already finished.
     */
    private void stopScan() {
        if (scanWorker != null && !scanWorker.isDone()) {
            statusLabel.setText("Stopping scan…");
            scanWorker.cancel(true);
        }
    }

    /**
     * Called only on the event thread, from process and done; recording the path lets done skip
     * duplicates.
     */
    private void addRow(ScanResult result, String status) {
        tableModel.addRow(new Object[]{result.category, result.fileName, result.size, result.path.toString(), status});
        scannedPaths.add(result.path);
    }

    /**
     * Returns the first matching category in a fixed order, or null when the file is not a
     * candidate. Each built-in rule applies only while its checkbox is ticked, and the include
     * patterns are tried last. Matching is case-insensitive on the name and the
     * backslash-separated full path; e.g. a .log file under \AppData\Local\Temp\ becomes
     * "Temporary", not "Log/Dump".
     */
    private String classify(Path path) {
        String lower = path.getFileName().toString().toLowerCase(Locale.ROOT);
        String fullPath = path.toString().toLowerCase(Locale.ROOT);

        if (tempFilesBox.isSelected() && (fullPath.contains("\\appdata\\local\\temp\\") || fullPath.contains("\\windows\\temp\\") || lower.endsWith(".tmp") || lower.endsWith(".temp"))) return "Temporary";
        if (browserCacheBox.isSelected() && (fullPath.contains("\\cache\\") || fullPath.contains("\\code cache\\") || fullPath.contains("\\gpu cache\\") || fullPath.contains("\\shadercache\\"))) return "Cache";
        if (logsBox.isSelected() && (lower.endsWith(".dmp") || lower.endsWith(".etl") || lower.endsWith(".log"))) return "Log/Dump";
        if (thumbnailBox.isSelected() && (lower.equals("thumbcache_256.db") || lower.startsWith("thumbcache_"))) return "Thumbnail";
        if (leftoversBox.isSelected() && (lower.endsWith(".bak") || lower.endsWith(".old") || lower.endsWith(".chk"))) return "Leftover";
        // Include patterns still yield "Custom" when every category box is cleared.
        return matchesIncludePattern(lower) ? "Custom" : null;
    }

    // Include patterns are ';'-separated wildcards, turned into regexes
    private boolean matchesIncludePattern(String fileName) {
        String include = includeField.getText().trim();
        if (include.isEmpty()) return false;
        for (String pattern : include.split(";")) {
            // Only '.' and '*' are translated, and String.matches must cover the whole name. E.g.
            // "*.tmp" becomes .*\.tmp, which matches "a.tmp" but not "a.tmp.txt". Both sides are
            // lower-cased, so "*.LOG" also matches "x.log".
            String regex = pattern.trim().toLowerCase(Locale.ROOT).replace(".", "\\.").replace("*", ".*");
            if (fileName.matches(regex)) return true;
        }
        return false;
    }

    /**
     * Treats each ';'-separated, trimmed part as a case-insensitive substring of the full path;
     * blank parts are ignored and an empty field excludes nothing. E.g. "winsxs" excludes any path
     * containing that text anywhere.
     */
    private boolean isExcludedPath(Path path) {
        String exclude = excludeField.getText().trim().toLowerCase(Locale.ROOT);
        if (exclude.isEmpty()) return false;
        String value = path.toString().toLowerCase(Locale.ROOT);
        for (String part : exclude.split(";")) if (!part.isBlank() && value.contains(part.trim())) return true;
        return false;
    }

    /**
     * Fixed filter applied in both walks: three system files by exact name, and any path
     * containing the listed folder names between backslashes.
     */
    private boolean isProtectedPath(Path path) {
        String value = path.toString().toLowerCase(Locale.ROOT);
        String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
        return name.equals("pagefile.sys") || name.equals("hiberfil.sys") || name.equals("swapfile.sys")
                || value.contains("\\windows\\winsxs\\") || value.contains("\\system volume information\\") || value.contains("\\$recycle.bin\\");
    }

    /**
     * Deletes each selected file after a YES confirmation, then updates the row's status instead
     * of removing the row, so sizes and paths stay visible.
     */
    private void deleteSelected(ActionEvent event) {
        int[] rows = resultTable.getSelectedRows();
        if (rows.length == 0) {
            DialogStyler.showInformation(this, "Select one or more files to delete.");
            return;
        }
        int confirm = DialogStyler.showTypedDialog(this, "Delete the selected files permanently?\nLocked or protected files will be skipped.", "Rex Disk Cleaner", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        if (confirm != JOptionPane.YES_OPTION) return;

        int deleted = 0;
        long freed = 0;
        for (int row : rows) {
            // Selection indices are view indices, and the sorter may order rows differently from
            // the model.
            int modelRow = resultTable.convertRowIndexToModel(row);
            Path path = Paths.get(String.valueOf(tableModel.getValueAt(modelRow, 3)));
            try {
                // The size is read from disk before deleting, not taken from the table. If reading
                // the size or deleting throws an IOException, as for a missing file, the row is
                // marked skipped and nothing is added to freed.
                long size = Files.size(path);
                Files.deleteIfExists(path);
                deleted++;
                freed += size;
                tableModel.setValueAt("Deleted", modelRow, 4);
            } catch (IOException ignored) {
                tableModel.setValueAt("Skipped / in use", modelRow, 4);
            }
        }
        statusLabel.setText(deleted + " deleted");
        // Sums the rows whose status is not "Deleted", so skipped rows and rows left unselected
        // still count as reclaimable.
        long remaining = 0;
        for (int i = 0; i < tableModel.getRowCount(); i++) {
            Object value = tableModel.getValueAt(i, 2);
            if (value instanceof Number number && !"Deleted".equals(tableModel.getValueAt(i, 4))) {
                remaining += number.longValue();
            }
        }
        reclaimableLabel.setText(formatSize(remaining));

        DialogStyler.showInformation(
                this,
                deleted + " file(s) deleted.\n" + formatSize(freed) + " reclaimed."
        );
    }

    /**
     * Divides by 1024 until the value drops below 1024 or the unit reaches TB, printing two
     * decimals. E.g. 1023 gives "1023 B", 1536 gives "1.50 KB" and 5368709120 gives "5.00 GB".
     */
    private static String formatSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        double value = bytes;
        String[] units = {"KB", "MB", "GB", "TB"};
        // Starts at -1 because the early return ensures at least one division, which moves it to 0
        // (KB) before it is used.
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.ROOT, "%.2f %s", value, units[unit]);
    }

    /**
     * Holds one table row's data. size orders the min-heap and the sort, and path is what
     * scannedPaths compares.
     */
    private static final class ScanResult {
        final String category;
        final String fileName;
        final long size;

        final Path path;

        ScanResult(String category, String fileName, long size, Path path) {
            this.category = category;
            this.fileName = fileName;
            this.size = size;
            this.path = path;
        }
    }
}
