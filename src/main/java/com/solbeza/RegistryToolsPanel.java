/*
 * Builds a two-tab Swing panel for Windows registry tasks. The cleaner tab runs reg.exe query on
 * six startup Run and RunOnce keys in a SwingWorker, parses each value line into a ScanResult,
 * checks whether the referenced .exe exists, and lists each result as a row with a checkbox.
 * Ticked broken rows are removed with reg.exe delete only after HKCU and HKLM have been exported
 * to .reg files, and a new scan follows. The defrag tab only reads the sizes of six hive files and
 * can start the same export. Table, label and button changes run on the event thread, while
 * process and file work runs in worker threads.
 */
package com.solbeza;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;

public final class RegistryToolsPanel extends JPanel {
    private static final Color BG = new Color(4, 10, 20);
    private static final Color PANEL = new Color(8, 24, 42, 235);
    private static final Color TEXT = new Color(235, 244, 252);
    private static final Color MUTED = new Color(139, 164, 188);
    private static final Color BLUE = new Color(35, 121, 190);
    private static final Color GREEN = new Color(40, 185, 145);
    private static final Color RED = new Color(205, 75, 105);

    /**
     * Column 0 reports Boolean so the table draws it as a checkbox, and it is the only editable
     * column. fixSelectedEntries reads cells by position (1 type, 3 key path, 4 name and data), so
     * reordering these headers changes which cells it uses.
     */
    private final DefaultTableModel cleanerModel = new DefaultTableModel(new Object[]{"Select", "Type", "Root", "Registry Path", "Value / Target", "Status"}, 0) {
        @Override public Class<?> getColumnClass(int column) { return column == 0 ? Boolean.class : String.class; }
        @Override public boolean isCellEditable(int row, int column) { return column == 0; }
    };
    private final JTable cleanerTable = new JTable(cleanerModel);
    private final JLabel cleanerStatusLabel = new JLabel("Ready");
    private final JProgressBar cleanerProgressBar = new JProgressBar();
    private final JButton scanButton = createButton("Scan Registry", BLUE);
    private final JButton fixButton = createButton("Fix Selected", RED);
    private final JButton backupButton = createButton("Backup Registry", new Color(82, 112, 170));
    /**
     * Kept so startScan can refuse to start while the previous scan has not finished; the fix and
     * backup workers are not stored here.
     */
    private SwingWorker<?, ?> scanWorker;

    /**
     * Uses DefaultTableModel's default editability; analyzeHives replaces all rows on each run.
     */
    private final DefaultTableModel defragModel = new DefaultTableModel(new Object[]{"Hive", "Path", "Size", "Status"}, 0);
    private final JTable defragTable = new JTable(defragModel);
    private final JLabel defragStatusLabel = new JLabel("Ready");
    private final JButton analyzeButton = createButton("Analyze Registry", BLUE);
    private final JButton defragBackupButton = createButton("Backup Hives", new Color(82, 112, 170));

    /**
     * Both build methods register button listeners on shared fields, so each must run once, as it
     * does here, or every click would fire twice.
     */
    public RegistryToolsPanel() {
        setOpaque(true);
        setBackground(BG);
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(12, 28, 10, 28));

        JPanel top = new JPanel(new BorderLayout());
        top.setOpaque(false);
        top.add(createHeader("Registry Tools", "Conservative Registry Cleaner + Registry Hive Analysis & Backup"), BorderLayout.WEST);
        add(top, BorderLayout.NORTH);

        JTabbedPane tabs = new JTabbedPane();
        ProtectionTabUi.styleTabbedPane(tabs, BG, TEXT, new Color(17, 58, 91), BLUE, new Color(55, 95, 125));
        tabs.addTab("Registry Cleaner", buildCleanerTab());
        tabs.addTab("Registry Defrag", buildDefragTab());
        add(tabs, BorderLayout.CENTER);
    }

    private JPanel buildCleanerTab() {
        JPanel panel = createTabPanel();
        JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 2));
        actions.setOpaque(false);
        actions.add(scanButton);
        actions.add(fixButton);
        actions.add(backupButton);
        // Fix stays disabled until a scan ends with at least one row; done and setBusy re-enable
        // it from the row count.
        fixButton.setEnabled(false);
        scanButton.addActionListener(e -> startScan());
        fixButton.addActionListener(e -> fixSelectedEntries());
        backupButton.addActionListener(e -> backupRegistry());
        panel.add(actions, BorderLayout.NORTH);

        cleanerTable.setRowHeight(25);
        cleanerTable.setBackground(new Color(4, 14, 25));
        cleanerTable.setForeground(TEXT);
        cleanerTable.setGridColor(new Color(80, 110, 130, 80));
        cleanerTable.getTableHeader().setBackground(new Color(15, 43, 66));
        cleanerTable.getTableHeader().setForeground(TEXT);
        cleanerTable.getTableHeader().setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 12));
        JScrollPane scroll = new JScrollPane(cleanerTable);
        scroll.setBackground(BG);
        scroll.getViewport().setBackground(new Color(4, 14, 25));
        panel.add(scroll, BorderLayout.CENTER);

        JPanel bottom = new JPanel(new BorderLayout(8, 3));
        bottom.setOpaque(false);
        cleanerStatusLabel.setForeground(MUTED);
        cleanerProgressBar.setStringPainted(true);
        cleanerProgressBar.setString("Ready");
        bottom.add(cleanerStatusLabel, BorderLayout.WEST);
        bottom.add(cleanerProgressBar, BorderLayout.CENTER);
        panel.add(bottom, BorderLayout.SOUTH);
        return panel;
    }

    private JPanel buildDefragTab() {
        JPanel panel = createTabPanel();
        JPanel top = new JPanel(new BorderLayout());
        top.setOpaque(false);
        JLabel note = new JLabel("Registry Defrag analyzes active hive files and creates backups. Live hive compaction is not forced because it can destabilize Windows.");
        note.setForeground(MUTED);
        note.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 12));
        top.add(note, BorderLayout.CENTER);
        JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 2));
        actions.setOpaque(false);
        actions.add(analyzeButton);
        actions.add(defragBackupButton);
        analyzeButton.addActionListener(e -> analyzeHives());
        defragBackupButton.addActionListener(e -> backupHives());
        JPanel headerArea = new JPanel(new BorderLayout());
        headerArea.setOpaque(false);
        headerArea.add(top, BorderLayout.NORTH);
        headerArea.add(actions, BorderLayout.SOUTH);
        panel.add(headerArea, BorderLayout.NORTH);

        defragTable.setRowHeight(25);
        defragTable.setBackground(new Color(4, 14, 25));
        defragTable.setForeground(TEXT);
        defragTable.setGridColor(new Color(80, 110, 130, 80));
        defragTable.getTableHeader().setBackground(new Color(15, 43, 66));
        defragTable.getTableHeader().setForeground(TEXT);
        defragTable.getTableHeader().setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 12));
        JScrollPane scroll = new JScrollPane(defragTable);
        scroll.getViewport().setBackground(new Color(4, 14, 25));
        panel.add(scroll, BorderLayout.CENTER);
        defragStatusLabel.setForeground(MUTED);
        panel.add(defragStatusLabel, BorderLayout.SOUTH);
        return panel;
    }

    private JPanel createTabPanel() {
        JPanel panel = new JPanel(new BorderLayout(0, 8));
        panel.setOpaque(true);
        panel.setBackground(BG);
        return panel;
    }

    private JPanel createHeader(String title, String subtitle) {
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        JLabel t = new JLabel(title);
        t.setForeground(TEXT);
        t.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 24));
        JLabel s = new JLabel(subtitle);
        s.setForeground(MUTED);
        s.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 12));
        panel.add(t);
        panel.add(Box.createVerticalStrut(3));
        panel.add(s);
        return panel;
    }

    /**
     * Called from field initializers, so it uses only its arguments and static colors, never
     * instance fields that may not be set yet.
     */
    private JButton createButton(String text, Color bg) {
        JButton button = new JButton(text);
        button.setForeground(Color.WHITE);
        button.setBackground(bg);
        button.setFocusPainted(false);
        return button;
    }

    /**
     * Clears the table, locks all three cleaner buttons and sets the progress bar to a 0 to 6
     * range, one step per key; that maximum must match the length of the keys array below.
     */
    private void startScan() {
        // A click while a scan is still running is ignored, so two workers never append to the
        // same model at once.
        if (scanWorker != null && !scanWorker.isDone()) {
            return;
        }
        cleanerModel.setRowCount(0);
        scanButton.setEnabled(false);
        fixButton.setEnabled(false);
        backupButton.setEnabled(false);
        cleanerStatusLabel.setText("Scanning Windows startup registry entries...");
        cleanerProgressBar.setIndeterminate(false);
        cleanerProgressBar.setMinimum(0);
        cleanerProgressBar.setMaximum(6);
        cleanerProgressBar.setValue(0);
        cleanerProgressBar.setString("0 / 6 registry areas");

        scanWorker = new SwingWorker<List<ScanResult>, ScanResult>() {
            private List<ScanResult> collectStartupEntries() {
                List<ScanResult> results = new ArrayList<>();
                // The WOW6432Node keys hold the entries of 32-bit programs on 64-bit Windows.
                String[] keys = {
                        "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run",
                        "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\RunOnce",
                        "HKLM\\Software\\Microsoft\\Windows\\CurrentVersion\\Run",
                        "HKLM\\Software\\Microsoft\\Windows\\CurrentVersion\\RunOnce",
                        "HKLM\\Software\\WOW6432Node\\Microsoft\\Windows\\CurrentVersion\\Run",
                        "HKLM\\Software\\WOW6432Node\\Microsoft\\Windows\\CurrentVersion\\RunOnce"
                };
                // Cancellation is checked only between keys; once a query has started it runs to
                // completion.
                for (int i = 0; i < keys.length && !isCancelled(); i++) {
                    int before = results.size();
                    scanRegistryKey(keys[i], results);
                    // Only the rows added for this key are published; toArray copies the subList
                    // view, so later additions to results cannot change what process receives.
                    publish(results.subList(before, results.size()).toArray(new ScanResult[0]));
                    int completed = i + 1;
                    // This runs on the worker thread, so the progress bar is updated through
                    // invokeLater; completed is a fresh local, so each lambda shows its own count,
                    // for example 3 after the third key.
                    SwingUtilities.invokeLater(() -> {
                        cleanerProgressBar.setValue(completed);
                        cleanerProgressBar.setString(completed + " / 6 registry areas");
                    });
                }
                return results;
            }

            @Override
            protected void process(List<ScanResult> chunks) {
                // process runs on the event thread with rows batched from one or more publish
                // calls; every row starts unticked.
                for (ScanResult row : chunks) {
                    cleanerModel.addRow(new Object[]{false, row.type(), row.root(), row.registryPath(), row.valueTarget(), row.status()});
                }
                cleanerStatusLabel.setText("Found " + cleanerModel.getRowCount() + " review item(s)");
            }

            @Override
            protected void done() {
                scanButton.setEnabled(true);
                backupButton.setEnabled(true);
                cleanerProgressBar.setIndeterminate(false);
                try {
                    List<ScanResult> found = get();
                    cleanerProgressBar.setValue(6);
                    cleanerProgressBar.setString("Scan complete");
                    cleanerStatusLabel.setText(found.isEmpty()
                            ? "Scan complete · no broken startup entries found"
                            : "Scan complete · " + found.size() + " review item(s) found");
                    fixButton.setEnabled(cleanerModel.getRowCount() > 0);
                } catch (Exception ex) {
                    cleanerProgressBar.setString("Scan failed");
                    cleanerStatusLabel.setText("Registry scan failed: " + describeError(ex));
                    fixButton.setEnabled(false);
                }
            }

            @Override
            protected List<ScanResult> doInBackground() throws Exception {
                return collectStartupEntries();
            }
        };
        scanWorker.execute();
    }

    private void scanRegistryKey(String keyPath, List<ScanResult> results) {
        try {
            // Error output is merged into standard output, and the output is read in full before
            // waitFor so the child cannot stall on a full pipe.
            Process process = new ProcessBuilder("reg.exe", "query", keyPath).redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // A nonzero exit, or an access-denied message in the text, skips this key without
            // adding rows.
            if (process.waitFor() != 0 || output.toLowerCase(Locale.ROOT).contains("error: access is denied")) {
                return;
            }
            results.addAll(valueLines(keyPath, output));
        } catch (Exception ignored) {
            // Keys that cannot be queried are skipped.
        }
    }

    /** The rows for the value lines of reg.exe's query output for keyPath. */
    List<ScanResult> valueLines(String keyPath, String output) {
        List<ScanResult> results = new ArrayList<>();
        String[] lines = output.split("\\R");
        for (String line : lines) {
            String clean = line.trim();
            // Skips blank lines, a line beginning with the key path, and any line that lacks
            // whitespace, a listed REG_ type and further whitespace. A value with empty data ends
            // right after its type once trimmed, so it fails this test.
            if (clean.isEmpty() || clean.startsWith(keyPath) || !clean.matches(".*\\sREG_(SZ|EXPAND_SZ|MULTI_SZ|DWORD|QWORD|BINARY)\\s+.*")) {
                continue;
            }
            // The name ends at the whitespace before the REG_ type, so it may hold spaces.
            Matcher parts = Pattern.compile("(.+?)\\s+(REG_\\w+)\\s+(.*)").matcher(clean);
            if (!parts.matches()) {
                continue;
            }
            // For the trimmed line Tool    REG_SZ    "C:\Apps\tool.exe" -min, name is Tool, type
            // is REG_SZ and value is the quoted path followed by -min.
            String name = parts.group(1).trim();
            String type = parts.group(2).trim();
            String value = parts.group(3).trim();
            if (value.isEmpty()) {
                continue;
            }
            // A value with no .exe in it, such as one starting a .cmd file, gets a plain review
            // row and is never treated as broken.
            String executable = extractExecutablePath(value);
            if (executable == null) {
                results.add(new ScanResult("Startup entry", "Registry", keyPath, name + " → " + value, "Review / non-EXE command"));
                continue;
            }
            // Only %WINDIR%, %SYSTEMROOT% and %USERPROFILE% are expanded; any other %VAR% remains
            // in the text and leads to the review branch below.
            String normalized = expandEnvVars(stripQuotes(executable));
            // Paths.get throws on text that is not a valid path. Such entries are reported as
            // unverifiable rather than broken, so they are not offered for removal. Relative
            // paths, unexpanded %VAR% tokens and undecodable characters are reported the same way.
            try {
                Path path = Paths.get(normalized);
                // For a command such as rundll32.exe shell32.dll, the extracted path rundll32.exe
                // is relative, so it is marked for review instead of being checked on disk.
                if (!path.isAbsolute() || normalized.contains("%") || normalized.indexOf('\uFFFD') >= 0) {
                    results.add(new ScanResult("Review startup entry", "Registry", keyPath, name + " → " + value, "Path could not be verified"));
                } else if (!Files.exists(path) || !Files.isRegularFile(path)) {
                    results.add(new ScanResult("Broken startup entry", "Registry", keyPath, name + " → " + value, "Missing target"));
                } else {
                    results.add(new ScanResult("Startup entry", "Registry", keyPath, name + " → " + value, "Valid target"));
                }
            } catch (Exception ignored) {
                results.add(new ScanResult("Review startup entry", "Registry", keyPath, name + " → " + value, "Path could not be verified"));
            }
        }
        return results;
    }

    /**
     * Cuts the value at the end of its first .exe, matched without regard to case, and drops any
     * arguments after it. For "C:\Apps\tool.exe" -min the start skips the quote and the result is
     * C:\Apps\tool.exe. An unquoted C:\Program Files\Tool\tool.exe -a also yields the full path,
     * because the cut is made by extension, not at a space. Returns null when there is no .exe.
     */
    private String extractExecutablePath(String value) {
        if (value == null) {
            return null;
        }
        String text = value.trim();
        String lower = text.toLowerCase(Locale.ROOT);
        int exe = lower.indexOf(".exe");
        if (exe < 0) {
            return null;
        }
        int end = exe + 4;
        int start = 0;
        if (text.startsWith("\"")) start = 1;
        else if (text.startsWith("\\\"")) start = 2;
        return stripQuotes(text.substring(start, end).trim());
    }

    /**
     * Turns each backslash-quote pair into a plain quote and then removes every quote; null
     * becomes the empty string.
     */
    private String stripQuotes(String path) {
        return path == null ? "" : path.replace("\\\"", "\"").replace("\"", "").trim();
    }

    private String expandEnvVars(String path) {
        if (path == null) {
            return "";
        }
        String result = path;
        // quoteReplacement keeps the backslashes of a path such as C:\Windows literal, because
        // replaceAll would otherwise treat them as escapes. The match ignores case, so %windir% is
        // replaced too.
        result = result.replaceAll("(?i)%WINDIR%", Matcher.quoteReplacement(System.getenv().getOrDefault("WINDIR", "C:\\Windows")));
        result = result.replaceAll("(?i)%SYSTEMROOT%", Matcher.quoteReplacement(System.getenv().getOrDefault("SystemRoot", "C:\\Windows")));
        result = result.replaceAll("(?i)%USERPROFILE%", Matcher.quoteReplacement(System.getenv().getOrDefault("USERPROFILE", System.getProperty("user.home"))));
        return result;
    }

    /**
     * Collects ticked rows whose Type text contains broken or invalid and ignores all other ticked
     * rows. For each row it keeps the key path and value name that reg.exe delete needs.
     */
    private void fixSelectedEntries() {
        List<String[]> selected = new ArrayList<>();
        for (int row = 0; row < cleanerModel.getRowCount(); row++) {
            if (!Boolean.TRUE.equals(cleanerModel.getValueAt(row, 0))) continue;
            String status = String.valueOf(cleanerModel.getValueAt(row, 1));
            if (!status.toLowerCase(Locale.ROOT).contains("broken") && !status.toLowerCase(Locale.ROOT).contains("invalid")) {
                continue;
            }
            String root = String.valueOf(cleanerModel.getValueAt(row, 3));
            String pathAndValue = String.valueOf(cleanerModel.getValueAt(row, 4));
            int separator = pathAndValue.indexOf(" → ");
            // The value name is the text before the first " → ", so Tool → C:\Old\tool.exe gives
            // Tool. If the separator is missing or sits at position 0, the whole cell is used.
            String value = separator > 0 ? pathAndValue.substring(0, separator).trim() : pathAndValue.trim();
            selected.add(new String[]{root, value});
        }
        if (selected.isEmpty()) {
            DialogStyler.showInformation(this, "Select one or more broken/invalid startup entries. Valid entries are kept unchanged.");
            return;
        }
        // Any answer other than YES_OPTION returns without changing the registry.
        int choice = DialogStyler.showTypedDialog((Component) this,
                (Object) "Rex will back up the registry before removing the selected broken startup values. Continue?",
                "Registry Cleaner", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        if (choice != JOptionPane.YES_OPTION) {
            return;
        }
        setBusy(true, "Creating registry backup...");
        new SwingWorker<Boolean, Void>() {
            @Override
            protected Boolean doInBackground() {
                // If the export fails, no value is deleted, so a removal never runs without a
                // backup made in this same run.
                if (!exportRegistryHives()) {
                    return false;
                }
                boolean allOk = true;
                for (String[] item : selected) {
                    if (isCancelled()) return false;
                    try {
                        // Each delete names the key and the value, and /f suppresses reg.exe's
                        // confirmation prompt. A failure sets allOk to false, but the remaining
                        // deletes still run.
                        Process process = new ProcessBuilder("reg.exe", "delete", item[0], "/v", item[1], "/f").redirectErrorStream(true).start();
                        if (process.waitFor() != 0) allOk = false;
                    } catch (Exception ignored) {
                        allOk = false;
                    }
                }
                return allOk;
            }

            @Override
            protected void done() {
                // Unlocks the buttons and starts a new scan, so removed values leave the table and
                // values that are still broken appear again.
                setBusy(false, "Fix complete");
                if (!isCancelled()) {
                    startScan();
                }
            }
        }.execute();
    }

    /**
     * Exports both hives on a worker and shows the outcome in a dialog; the lock from setBusy
     * covers only the cleaner tab's controls.
     */
    private void backupRegistry() {
        setBusy(true, "Backing up registry...");
        new SwingWorker<Boolean, Void>() {
            @Override
            protected Boolean doInBackground() {
                return exportRegistryHives();
            }

            @Override
            protected void done() {
                setBusy(false, "Ready");
                try {
                    if (get()) {
                        DialogStyler.showInformation(RegistryToolsPanel.this, "Registry backup created in SolbeZa\\registry-backups.");
                    } else {
                        DialogStyler.showError(RegistryToolsPanel.this, "Registry backup failed.");
                    }
                } catch (Exception ex) {
                    DialogStyler.showError(RegistryToolsPanel.this, "Registry backup failed: " + describeError(ex));
                }
            }
        }.execute();
    }

    /**
     * Exports HKCU and then HKLM with reg.exe export, using one millisecond stamp for both file
     * names so the two files of a backup can be matched. /y overwrites a file of the same name.
     * Returns false at the first failed export, and any file already written stays in place.
     */
    private boolean exportRegistryHives() {
        try {
            // Without LOCALAPPDATA the user's home directory is used; backupRegistry's dialog
            // names the same SolbeZa\registry-backups folder.
            Path dir = Paths.get(System.getenv().getOrDefault("LOCALAPPDATA", System.getProperty("user.home")), "SolbeZa", "registry-backups");
            Files.createDirectories(dir);
            String stamp = String.valueOf(System.currentTimeMillis());
            for (String hive : new String[]{"HKCU", "HKLM"}) {
                // Checked before each export, so an interrupted worker thread stops between the
                // two hives.
                if (Thread.currentThread().isInterrupted()) return false;
                Path out = dir.resolve(hive + "-" + stamp + ".reg");
                Process process = new ProcessBuilder("reg.exe", "export", hive, out.toString(), "/y").redirectErrorStream(true).start();
                if (process.waitFor() != 0) {
                    return false;
                }
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Locks or unlocks the three cleaner buttons together and switches the progress bar between
     * indeterminate mode and its Ready text; Fix is re-enabled only when the table holds rows.
     */
    private void setBusy(boolean busy, String status) {
        scanButton.setEnabled(!busy);
        fixButton.setEnabled(!busy && cleanerModel.getRowCount() > 0);
        backupButton.setEnabled(!busy);
        cleanerStatusLabel.setText(status);
        cleanerProgressBar.setIndeterminate(busy);
        if (busy) {
            cleanerProgressBar.setString(status);
        } else {
            cleanerProgressBar.setString("Ready");
        }
    }

    /**
     * Unwraps one level of cause, which turns the ExecutionException thrown by get into the
     * worker's own exception. If that exception has no message, its simple class name is shown
     * instead, for example NullPointerException.
     */
    private String describeError(Exception ex) {
        Throwable cause = ex.getCause() == null ? ex : ex.getCause();
        String message = cause.getMessage();
        return message == null ? cause.getClass().getSimpleName() : message;
    }

    /**
     * The enabled check also serves as a guard against a second run. The buttons and the table
     * stay disabled until the finally block in done restores them, including after a failure.
     */
    private void analyzeHives() {
        if (!analyzeButton.isEnabled()) return;
        analyzeButton.setEnabled(false);
        defragBackupButton.setEnabled(false);
        defragStatusLabel.setText("Analyzing registry hives...");
        defragTable.setEnabled(false);
        new SwingWorker<Object[][], Void>() {
            @Override
            protected Object[][] doInBackground() {
                // Hive paths are built from WINDIR, with C:\Windows as the fallback when the
                // variable is not set.
                String windir = System.getenv().getOrDefault("WINDIR", "C:\\Windows");
                String[] names = {"BCD", "SYSTEM", "SOFTWARE", "SAM", "SECURITY", "DEFAULT"};
                String[] paths = {
                        windir + "\\Boot\\BCD",
                        windir + "\\System32\\Config\\SYSTEM",
                        windir + "\\System32\\Config\\SOFTWARE",
                        windir + "\\System32\\Config\\SAM",
                        windir + "\\System32\\Config\\SECURITY",
                        windir + "\\System32\\Config\\DEFAULT"
                };
                // One row per hive, with four cells that match the Hive, Path, Size and Status
                // columns of defragModel.
                Object[][] rows = new Object[names.length][4];
                for (int i = 0; i < names.length; i++) {
                    Path path = Paths.get(paths[i]);
                    rows[i][0] = names[i];
                    rows[i][1] = path.toString();
                    try {
                        // Files.size fails when a hive is locked or cannot be read; that row then
                        // shows a dash and the unavailable status, and the remaining hives are
                        // still read.
                        long size = Files.size(path);
                        rows[i][2] = formatSize(size);
                        rows[i][3] = "Active / protected hive";
                    } catch (Exception ex) {
                        rows[i][2] = "—";
                        rows[i][3] = "Protected / unavailable";
                    }
                }
                return rows;
            }

            @Override
            protected void done() {
                try {
                    Object[][] rows = get();
                    // The old rows are cleared only after get succeeds, so a failed analysis
                    // leaves the previous table in place.
                    defragModel.setRowCount(0);
                    long total = 0;
                    for (Object[] row : rows) {
                        defragModel.addRow(row);
                        try {
                            String text = String.valueOf(row[2]);
                            if (!text.endsWith("KB") && !text.endsWith("MB") && text.endsWith("GB")) {
                            }
                        } catch (Exception ignored) {
                        }
                    }
                    defragStatusLabel.setText("Registry hive analysis complete");
                } catch (Exception ex) {
                    defragStatusLabel.setText("Analysis failed: " + describeError(ex));
                } finally {
                    analyzeButton.setEnabled(true);
                    defragBackupButton.setEnabled(true);
                    defragTable.setEnabled(true);
                }
            }
        }.execute();
    }

    /**
     * Shares the cleaner's backup routine, so it writes the same HKCU and HKLM files, and the busy
     * state it shows appears on the cleaner tab.
     */
    private void backupHives() {
        backupRegistry();
    }

    /**
     * Divides by 1024 until the value is below 1024 or the unit reaches GB, then formats with two
     * decimals in the ROOT locale so the decimal separator is always a dot. For example, 1536
     * gives 1.50 KB, 5242880 gives 5.00 MB and 1023 gives 1023 B.
     */
    private String formatSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        double value = bytes / 1024.0;
        String[] units = {"KB", "MB", "GB"};
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.ROOT, "%.2f %s", value, units[unit]);
    }

    /**
     * One cleaner row. type decides whether fixSelectedEntries accepts the row, root is Registry
     * in every row built here, registryPath is the queried key, and valueTarget joins the value
     * name and its data with " → ".
     */
    private record ScanResult(String type, String root, String registryPath, String valueTarget, String status) {
    }
}
