/*
 * Lists installed Windows programs by running "reg query /s" over three uninstall registry roots
 * on a background SwingWorker. Each key's values are parsed into an InstalledProgram record, which
 * is added to a shared list and to the table on the event thread. The list holds every scanned
 * entry, while the table shows only entries that pass the search filter, so typing rebuilds the
 * table from the list. The action buttons map the selected table row back to its record, then
 * launch its registered uninstall command through cmd, show its details, open a web search or
 * export the visible rows to CSV. Each refresh stops the previous scan before starting a new one.
 */
package com.solbeza;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.Font;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableModel;

public final class SoftwareUninstallerPanel extends JPanel {
    private final DefaultTableModel tableModel = new DefaultTableModel(new Object[]{"Select", "Program", "Version", "Publisher", "Status", "Uninstall Command"}, 0) {
        // Reporting Boolean for column 0 makes the table render and edit that cell as a checkbox;
        // every other column is plain text.
        public Class<?> getColumnClass(int column) {
            return column == 0 ? Boolean.class : String.class;
        }

        // Only the checkbox can be edited; the other cells stay read-only, which matters because
        // getSelectedProgram finds a record by comparing its fields with the row's text in columns
        // 1, 2, 3 and 5.
        public boolean isCellEditable(int row, int column) {
            return column == 0;
        }
    };
    private final JTable table = new JTable(this.tableModel);
    private final JLabel statusLabel = new JLabel("Ready");
    private final JLabel countLabel = new JLabel("Programs: 0");
    private final JTextField searchField = new JTextField();
    /**
     * Every program found by the current scan, whatever the search filter says; the table is a
     * filtered view rebuilt from this list. It is only modified from code running on the event
     * dispatch thread.
     */
    private final java.util.List<InstalledProgram> programs = new ArrayList();
    /**
     * Replaced on every refresh; results posted back to the event thread are accepted only while
     * this still refers to the worker that produced them.
     */
    private SwingWorker<Void, InstalledProgram> scanWorker;
    /**
     * Volatile because stopScan sets it on the event thread and the background scan reads it
     * between registry roots and between output lines.
     */
    private volatile boolean stopRequested;
    /**
     * Queried in this order, one "reg query" process per root.
     */
    private static final String[] registryRoots = new String[]{"HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall", "HKLM\\Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall", "HKLM\\Software\\Wow6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall"};

    public SoftwareUninstallerPanel() {
        this.setLayout(new BorderLayout(10, 10));
        this.setOpaque(false);
        this.setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));
        JLabel title = new JLabel("Software Uninstaller");
        title.setForeground(new Color(235, 244, 252));
        title.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 26));
        JLabel subtitle = new JLabel("Manage installed Windows software, run supported uninstallers, inspect details and search online.");
        subtitle.setForeground(new Color(139, 164, 188));
        subtitle.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 12));
        JPanel header = new JPanel(new BorderLayout(8, 3));
        header.setOpaque(false);
        JPanel textPanel = new JPanel();
        textPanel.setOpaque(false);
        textPanel.setLayout(new BoxLayout(textPanel, BoxLayout.Y_AXIS));
        textPanel.add(title);
        textPanel.add(subtitle);
        header.add(textPanel, "West");
        JButton refresh = this.createButton("Refresh");
        JButton stop = this.createButton("Stop Scan");
        JButton uninstall = this.createButton("Uninstall Selected");
        JButton forceUninstall = this.createButton("Force Uninstall");
        JButton properties = this.createButton("Get Program Info");
        JButton searchOnline = this.createButton("Search Online");
        JButton exportList = this.createButton("Export List");
        JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEFT, 7, 0));
        actions.setOpaque(false);
        actions.add(refresh);
        actions.add(stop);
        actions.add(uninstall);
        actions.add(forceUninstall);
        actions.add(properties);
        actions.add(searchOnline);
        actions.add(exportList);
        JPanel center = new JPanel(new BorderLayout(6, 8));
        center.setOpaque(false);
        center.add(header, "North");
        center.add(actions, "Center");
        JPanel searchPanel = new JPanel(new BorderLayout(7, 0));
        searchPanel.setOpaque(false);
        searchPanel.add(new JLabel("Search"), "West");
        searchPanel.add(this.searchField, "Center");
        this.searchField.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent event) {
                SoftwareUninstallerPanel.this.applyFilter();
            }

            public void removeUpdate(DocumentEvent event) {
                SoftwareUninstallerPanel.this.applyFilter();
            }

            public void changedUpdate(DocumentEvent event) {
                SoftwareUninstallerPanel.this.applyFilter();
            }
        });
        center.add(searchPanel, "South");
        this.add(center, "North");
        this.table.setRowHeight(27);
        this.table.setAutoCreateRowSorter(true);
        this.table.setFillsViewportHeight(true);
        this.table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        this.table.getColumnModel().getColumn(0).setPreferredWidth(55);
        this.table.getColumnModel().getColumn(1).setPreferredWidth(220);
        this.table.getColumnModel().getColumn(2).setPreferredWidth(90);
        this.table.getColumnModel().getColumn(3).setPreferredWidth(180);
        this.table.getColumnModel().getColumn(4).setPreferredWidth(90);
        this.table.getColumnModel().getColumn(5).setPreferredWidth(420);
        JScrollPane scrollPane = new JScrollPane(this.table);
        scrollPane.getViewport().setBackground(new Color(4, 12, 22));
        scrollPane.setBorder(BorderFactory.createLineBorder(new Color(104, 176, 219, 70)));
        this.add(scrollPane, "Center");
        JPanel status = new JPanel(new BorderLayout(10, 0));
        status.setOpaque(false);
        this.statusLabel.setForeground(new Color(139, 164, 188));
        this.countLabel.setForeground(new Color(73, 210, 255));
        status.add(this.statusLabel, "Center");
        status.add(this.countLabel, "East");
        this.add(status, "South");
        refresh.addActionListener(event -> this.refresh());
        stop.addActionListener(event -> this.stopScan());
        uninstall.addActionListener(event -> this.uninstall(false));
        forceUninstall.addActionListener(event -> this.uninstall(true));
        properties.addActionListener(event -> this.showProgramInfo());
        searchOnline.addActionListener(event -> this.searchOnline());
        exportList.addActionListener(event -> this.exportList());
        // invokeLater queues the first scan on the event thread to run after the constructor has
        // returned, rather than starting a worker while the panel is still being built.
        SwingUtilities.invokeLater(this::refresh);
    }

    private JButton createButton(String text) {
        JButton button = new JButton(text);
        button.setFocusPainted(false);
        button.setForeground(Color.WHITE);
        button.setBackground(new Color(25, 95, 150));
        button.setBorder(BorderFactory.createEmptyBorder(7, 12, 7, 12));
        return button;
    }

    /**
     * Starts a new scan: the previous worker is cancelled, the list and table are emptied, and a
     * fresh worker walks the registry roots in the background.
     */
    private void refresh() {
        this.stopScan();
        this.tableModel.setRowCount(0);
        this.programs.clear();
        // stopScan has just set the flag to halt the old worker; clearing it lets the new worker
        // run. Late callbacks from the old worker are then rejected by the scanWorker identity
        // check in addProgram.
        this.stopRequested = false;
        this.statusLabel.setText("Loading installed programs...");
        this.scanWorker = new SwingWorker() {
            // Runs on the worker thread and queries each root in turn, checking for cancellation
            // or a stop request before each root; one seen set is shared by all roots of a scan.
            protected Void scanRegistry() {
                Set seen = new HashSet();
                String[] roots = SoftwareUninstallerPanel.registryRoots;
                int count = roots.length;

                for(int i = 0; i < count; ++i) {
                    String root = roots[i];
                    if (this.isCancelled() || SoftwareUninstallerPanel.this.stopRequested) {
                        break;
                    }

                    this.parseOutput(root, SoftwareUninstallerPanel.this.queryRegistry(root), seen);
                }

                return null;
            }

            protected void process(java.util.List chunks) {
                Iterator iterator = chunks.iterator();

                while(iterator.hasNext()) {
                    InstalledProgram program = (InstalledProgram)iterator.next();
                    SoftwareUninstallerPanel.this.programs.add(program);
                    SoftwareUninstallerPanel.this.tableModel.addRow(program.toTableRow());
                }

                SoftwareUninstallerPanel.this.countLabel.setText("Programs: " + SoftwareUninstallerPanel.this.tableModel.getRowCount());
            }

            // Runs on the event thread once the background work ends, including after
            // cancellation; rows already added stay in the table either way, and the count is
            // re-read from the table.
            protected void done() {
                if (!SoftwareUninstallerPanel.this.stopRequested && !this.isCancelled()) {
                    SoftwareUninstallerPanel.this.statusLabel.setText("Scan complete");
                } else {
                    SoftwareUninstallerPanel.this.statusLabel.setText("Scan stopped — results retained");
                }

                SoftwareUninstallerPanel.this.countLabel.setText("Programs: " + SoftwareUninstallerPanel.this.tableModel.getRowCount());
            }

            // "reg query" output: key lines start with HKEY_, value lines are "name  type  data".
            private void parseOutput(String root, java.util.List<String> rows, Set<String> seen) {
                String currentKey = null;
                Map<String, String> values = new LinkedHashMap();
                Iterator<String> iterator = rows.iterator();

                while(true) {
                    while(true) {
                        while(iterator.hasNext()) {
                            String line = iterator.next();
                            if (this.isCancelled() || SoftwareUninstallerPanel.this.stopRequested) {
                                return;
                            }

                            // A key line closes the previous key, so the previous key's collected
                            // values are turned into a program before a new value map is started.
                            if (line.startsWith("HKEY_")) {
                                if (currentKey != null) {
                                    this.addProgram(root, currentKey, values, seen);
                                }

                                currentKey = line.trim();
                                values = new LinkedHashMap();
                            } else {
                                String clean = line.trim();
                                // Blank lines carry no values, and lines starting with "ERROR:"
                                // come from reg's merged error output.
                                if (!clean.isEmpty() && !clean.startsWith("ERROR:")) {
                                    // Splitting on runs of two or more spaces, limited to three
                                    // parts, keeps spaces inside the data: "DisplayName    REG_SZ
                                    // Foo  App" gives "DisplayName", "REG_SZ" and "Foo  App". A
                                    // value with empty data gives only two parts and is skipped.
                                    String[] parts = clean.split("\\s{2,}", 3);
                                    if (parts.length >= 3) {
                                        values.put(parts[0], parts[2]);
                                    }
                                }
                            }
                        }

                        // The last key has no later key line to flush it, so it is added after the
                        // loop ends.
                        if (currentKey != null) {
                            this.addProgram(root, currentKey, values, seen);
                        }

                        return;
                    }
                }
            }

            // Turns one key's values into a program only when DisplayName is non-blank, so parent
            // keys and entries without a display name are dropped.
            private void addProgram(String root, String currentKey, Map<String, String> values, Set<String> seen) {
                String name = values.getOrDefault("DisplayName", "");
                // The key line already holds the full path, so the root prefix only keeps entries
                // from different roots apart; a key repeated under the same root yields one
                // program.
                String dedupe = root + "|" + currentKey;
                if (!name.isBlank() && !seen.contains(dedupe)) {
                    seen.add(dedupe);
                    // UninstallString is preferred, and QuietUninstallString is used only when
                    // UninstallString is absent; any missing field becomes an empty string.
                    InstalledProgram program = new InstalledProgram(name, values.getOrDefault("DisplayVersion", ""), values.getOrDefault("Publisher", ""), values.getOrDefault("UninstallString", values.getOrDefault("QuietUninstallString", "")), currentKey, values.getOrDefault("InstallLocation", ""));
                    // Shared state is touched only on the event thread. The check drops results
                    // that arrive after stopScan or after a newer refresh has replaced scanWorker.
                    // The list always receives the program, but the table gets a row only if the
                    // program matches the current search text.
                    SwingUtilities.invokeLater(() -> {
                        if (!SoftwareUninstallerPanel.this.stopRequested && SoftwareUninstallerPanel.this.scanWorker == this) {
                            SoftwareUninstallerPanel.this.programs.add(program);
                            if (SoftwareUninstallerPanel.this.matchesFilter(program)) {
                                SoftwareUninstallerPanel.this.tableModel.addRow(program.toTableRow());
                            }
                            SoftwareUninstallerPanel.this.countLabel.setText("Programs: " + SoftwareUninstallerPanel.this.tableModel.getRowCount());
                        }
                    });
                }
            }

            protected Object doInBackground() throws Exception {
                return this.scanRegistry();
            }
        };
        this.scanWorker.execute();
    }

    /**
     * Runs "reg query <root> /s" and returns its output lines; any failure to start or read the
     * process yields an empty list, so that root contributes nothing.
     */
    private java.util.List<String> queryRegistry(String root) {
        try {
            ProcessBuilder builder = new ProcessBuilder(new String[]{"reg", "query", root, "/s"});
            // Merging stderr into stdout makes reg's error messages arrive as ordinary lines,
            // which parseOutput skips by their ERROR: prefix.
            builder.redirectErrorStream(true);
            Process process = builder.start();
            java.util.List<String> lines = this.readLines(process.getInputStream());
            // The output has been fully read before this wait, which is bounded at 25 seconds;
            // neither its result nor the exit code is checked.
            process.waitFor(25L, TimeUnit.SECONDS);
            return lines;
        } catch (Exception e) {
            return List.of();
        }
    }

    /**
     * Decodes the stream as UTF-8 and collects lines until the stream ends, so this blocks until
     * the process closes its output.
     */
    private java.util.List<String> readLines(InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        return reader.lines().toList();
    }

    /**
     * The flag is set first so that scan loops and pending callbacks see the stop even when no
     * worker is running; cancel(true) also interrupts the worker thread.
     */
    private void stopScan() {
        this.stopRequested = true;
        if (this.scanWorker != null && !this.scanWorker.isDone()) {
            this.scanWorker.cancel(true);
        }

    }

    /**
     * Rebuilds the table from the full list on every edit of the search field, so the count label
     * shows visible rows, not all scanned programs.
     */
    private void applyFilter() {
        this.tableModel.setRowCount(0);
        Iterator<InstalledProgram> iterator = this.programs.iterator();

        while(iterator.hasNext()) {
            InstalledProgram program = iterator.next();
            if (this.matchesFilter(program)) {
                this.tableModel.addRow(program.toTableRow());
            }
        }

        this.countLabel.setText("Programs: " + this.tableModel.getRowCount());
    }

    /**
     * Case-insensitive substring match on name, publisher or version. The query is trimmed, so "
     * acme " matches publisher "Acme Corp", and a blank query matches every program.
     */
    private boolean matchesFilter(InstalledProgram program) {
        String query = this.searchField.getText().trim().toLowerCase(Locale.ROOT);
        return query.isEmpty() || program.name.toLowerCase().contains(query) || program.publisher.toLowerCase().contains(query) || program.version.toLowerCase().contains(query);
    }

    private SoftwareUninstallerPanel.InstalledProgram getSelectedProgram() {
        // This is a view index, and -1 means nothing is selected.
        int selected = this.table.getSelectedRow();
        if (selected < 0) {
            return null;
        }

        // The table has a row sorter, so the view index must be mapped to a model index before
        // cells are read.
        selected = this.table.convertRowIndexToModel(selected);
        String name = (String)this.tableModel.getValueAt(selected, 1);
        // The lookup matches name, version, publisher and uninstall command, so programs sharing
        // a name resolve to the selected row.
        Iterator<InstalledProgram> iterator = this.programs.iterator();

        InstalledProgram program;
        do {
            if (!iterator.hasNext()) {
                return null;
            }

            program = iterator.next();
        } while(!program.name.equals(name) || !program.version.equals(this.tableModel.getValueAt(selected, 2)) || !program.publisher.equals(this.tableModel.getValueAt(selected, 3)) || !program.uninstallCommand.equals(this.tableModel.getValueAt(selected, 5)));

        return program;
    }

    /**
     * Launches the selected program's registered uninstall command after a yes/no confirmation;
     * with no selection or a blank command, a dialog is shown instead.
     */
    private void uninstall(boolean forced) {
        InstalledProgram program = this.getSelectedProgram();
        if (program == null) {
            DialogStyler.showInformation(this, "Select a program first.");
        } else if (program.uninstallCommand.isBlank()) {
            DialogStyler.showError(this, "No uninstall command is registered for this program.");
        } else {
            String action = forced ? "Force uninstall" : "Uninstall";
            // Only YES proceeds; any other answer leaves the program untouched.
            int answer = DialogStyler.showTypedDialog(this, action + " \"" + program.name + "\"?\nThe registered Windows uninstaller will be launched.", "Rex Protection", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (answer == JOptionPane.YES_OPTION) {
                this.statusLabel.setText("Launching uninstaller: " + program.name);
                (new SwingWorker() {
                    // Runs on the worker thread. The command string is passed to cmd /c as a
                    // single argument, so cmd parses its quoting and arguments. Any exception from
                    // starting the process is discarded, and the process is not waited for.
                    protected Void launch() {
                        try {
                            if (forced) {
                                (new ProcessBuilder(new String[]{"cmd", "/c", program.uninstallCommand})).start();
                            } else {
                                (new ProcessBuilder(new String[]{"cmd", "/c", program.uninstallCommand})).start();
                            }
                        } catch (Exception ignored) {
                        }

                        return null;
                    }

                    // Sets the same message once launch returns, whether or not the process
                    // started; the uninstaller's own completion is not tracked, which is why the
                    // text asks for a refresh.
                    protected void done() {
                        SoftwareUninstallerPanel.this.statusLabel.setText("Uninstaller launched — refresh after completion.");
                    }

                    protected Object doInBackground() throws Exception {
                        return this.launch();
                    }
                }).execute();
            }

        }
    }

    private void showProgramInfo() {
        InstalledProgram program = this.getSelectedProgram();
        if (program == null) {
            DialogStyler.showInformation(this, "Select a program first.");
        } else {
            JTextArea text = new JTextArea("Program: " + program.name + "\nVersion: " + program.version + "\nPublisher: " + program.publisher + "\nInstall location: " + program.installLocation + "\nUninstall command: " + program.uninstallCommand + "\nRegistry key: " + program.registryKey);
            text.setEditable(false);
            text.setLineWrap(true);
            text.setWrapStyleWord(true);
            text.setBackground(new Color(7, 21, 37));
            text.setForeground(new Color(235, 244, 252));
            text.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            DialogStyler.showTypedMessage(this, new JScrollPane(text), "Program Information", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    private void searchOnline() {
        InstalledProgram program = this.getSelectedProgram();
        if (program == null) {
            DialogStyler.showInformation(this, "Select a program first.");
        } else {
            try {
                // URLEncoder turns spaces into '+', so name "Foo App" with publisher "Acme"
                // becomes "Foo+App+Acme"; an empty publisher leaves a trailing '+'. Any failure,
                // including a desktop without browse support, ends in the error dialog.
                String query = URLEncoder.encode(program.name + " " + program.publisher, "UTF-8");
                Desktop.getDesktop().browse(URI.create("https://www.google.com/search?q=" + query));
            } catch (Exception e) {
                DialogStyler.showError(this, "Unable to open the browser.");
            }

        }
    }

    /**
     * Writes the rows currently in the table model, which are only those matching the search
     * filter. They are written in model order, not the on-screen sort order, and the Select column
     * is left out.
     */
    private void exportList() {
        if (this.tableModel.getRowCount() == 0) {
            DialogStyler.showInformation(this, "The list is empty.");
        } else {
            JFileChooser chooser = new JFileChooser();
            chooser.setSelectedFile(new File("Rex-Software-List.csv"));
            // A cancelled dialog writes nothing.
            if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
                try {
                    // The catch-and-rethrow below closes the writer on failure and attaches any
                    // close error as suppressed, as try-with-resources would; the outer catch
                    // turns every failure into one error dialog.
                    PrintWriter writer = new PrintWriter(chooser.getSelectedFile(), StandardCharsets.UTF_8);

                    try {
                        writer.println("Program,Version,Publisher,Status,Uninstall Command");

                        for(int i = 0; i < this.tableModel.getRowCount(); ++i) {
                            writer.printf("\"%s\",\"%s\",\"%s\",\"%s\",\"%s\"%n", this.csvEscape(this.tableModel.getValueAt(i, 1)), this.csvEscape(this.tableModel.getValueAt(i, 2)), this.csvEscape(this.tableModel.getValueAt(i, 3)), this.csvEscape(this.tableModel.getValueAt(i, 4)), this.csvEscape(this.tableModel.getValueAt(i, 5)));
                        }

                        this.statusLabel.setText("Exported: " + chooser.getSelectedFile().getName());
                    } catch (Throwable error) {
                        try {
                            writer.close();
                        } catch (Throwable closeError) {
                            error.addSuppressed(closeError);
                        }

                        throw error;
                    }

                    writer.close();
                } catch (Exception e) {
                    DialogStyler.showError(this, "Unable to export the software list.");
                }

            }
        }
    }

    /**
     * Doubles each double quote as CSV requires; a null cell would be written as the text "null".
     */
    private String csvEscape(Object value) {
        return String.valueOf(value).replace("\"", "\"\"");
    }

    /**
     * Immutable snapshot of one uninstall registry key; its fields are package-visible and read
     * directly by the panel.
     */
    private static final class InstalledProgram {
        final String name;
        final String version;
        final String publisher;
        final String uninstallCommand;
        final String registryKey;
        final String installLocation;

        InstalledProgram(String name, String version, String publisher, String uninstallCommand, String registryKey, String installLocation) {
            this.name = name;
            this.version = version;
            this.publisher = publisher;
            this.uninstallCommand = uninstallCommand;
            this.registryKey = registryKey;
            this.installLocation = installLocation;
        }

        /**
         * The row layout must match the table columns: the checkbox starts unchecked, the status
         * is always "Installed", and the uninstall command sits in column 5, where
         * getSelectedProgram and exportList read it.
         */
        Object[] toTableRow() {
            return new Object[]{false, this.name, this.version, this.publisher, "Installed", this.uninstallCommand};
        }
    }
}
