/*
 * Lists Windows services in a sortable Swing table and lets the user start or stop the selected
 * non-Microsoft service, change its startup mode, check its executable's Authenticode signature or
 * search the web for it. A SwingWorker runs a PowerShell CIM query off the event thread, parses
 * its CSV output into ServiceEntry records and publishes them, so rows appear as they arrive.
 * allServices keeps every parsed entry, while the table model holds only those passing the
 * hide-Microsoft filter. Service actions run sc.exe on a background worker and then start a fresh
 * scan, carrying a failure notice into that scan's status text through failedNotice.
 */
package com.solbeza;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.Font;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;

public final class ServicesPanel extends JPanel {

    private final DefaultTableModel serviceModel = new DefaultTableModel(
        new Object[]{"", "Service", "Display Name", "Status", "Startup", "Publisher", "Signature", "Program", "Image Path"}, 0
    ) {
        // Only column 0 is editable; together with the Boolean column class below, JTable renders
        // and edits it as a checkbox.
        @Override
        public boolean isCellEditable(int row, int column) {
            return column == 0;
        }

        @Override
        public Class<?> getColumnClass(int column) {
            return column == 0 ? Boolean.class : String.class;
        }
    };

    private final JTable serviceTable = new JTable(serviceModel);
    private final JButton scanButton         = new Main.ActionButton("Scan Services",    new Color(35,  121, 190), true);
    private final JButton stopServiceButton  = new Main.ActionButton("Stop Service",     new Color(170, 78,  92),  false);
    private final JButton stopScanButton     = new Main.ActionButton("Stop Scan",        new Color(170, 78,  92),  false);
    private final JButton startServiceButton = new Main.ActionButton("Start Service",    new Color(38,  166, 128), false);
    private final JButton applyStartupButton = new Main.ActionButton("Apply Startup",    new Color(75,  105, 170), false);
    private final JButton verifySignatureButton = new Main.ActionButton("Verify Digital Signature", new Color(90, 90, 170), false);
    private final JButton googleSearchButton = new Main.ActionButton("Google Search",    new Color(55,  105, 160), false);
    private final JButton refreshButton      = new Main.ActionButton("Refresh",          new Color(55,  105, 160), false);
    private final JComboBox<String> startupModeCombo = new JComboBox<>(new String[]{"Automatic", "Manual", "Disabled"});
    private final JCheckBox hideMicrosoftCheck = new JCheckBox("Hide Microsoft services", true);
    private final JLabel statusLabel = new JLabel("Ready");
    private final JLabel countLabel  = new JLabel("0 services");

    /**
     * The scan in progress or last finished; startScan refuses to begin another while this one is
     * not done.
     */
    private SwingWorker<Void, ServiceEntry> scanWorker;
    /**
     * Written on the event thread by Stop Scan and read by the scan loop on the worker thread,
     * hence volatile.
     */
    private volatile boolean cancelRequested;
    // "Operation failed · " after a failed sc.exe action, kept in the status through its rescan.
    private String failedNotice = "";
    /**
     * Every entry from the latest scan, whatever the filter; refreshRows rebuilds the table from
     * it and getSelectedService looks entries up in it.
     */
    private final List<ServiceEntry> allServices = new ArrayList<>();

    /**
     * One immutable scan result; signatureStatus is always "Not checked" at scan time, as
     * signatures are only queried on demand.
     */
    private static final class ServiceEntry {
        final String serviceName;
        final String displayName;
        final String state;
        final String startMode;
        final String trust;
        final String signatureStatus;
        final String fileName;
        final String imagePath;
        final boolean microsoft;

        ServiceEntry(String serviceName, String displayName, String state, String startMode,
                     String trust, String signatureStatus, String fileName, String imagePath,
                     boolean microsoft) {
            this.serviceName     = serviceName;
            this.displayName     = displayName;
            this.state           = state;
            this.startMode       = startMode;
            this.trust           = trust;
            this.signatureStatus = signatureStatus;
            this.fileName        = fileName;
            this.imagePath       = imagePath;
            this.microsoft       = microsoft;
        }
    }

    public ServicesPanel() {
        setOpaque(false);
        setLayout(new BorderLayout(0, 8));
        setBorder(new EmptyBorder(12, 14, 12, 14));

        // Header
        JPanel header = new JPanel(new BorderLayout(10, 0));
        header.setOpaque(false);
        JPanel titleBox = new JPanel();
        titleBox.setOpaque(false);
        titleBox.setLayout(new BoxLayout(titleBox, BoxLayout.Y_AXIS));
        JLabel title = new JLabel("Service Manager");
        title.setForeground(new Color(235, 244, 252));
        title.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 24));
        JLabel subtitle = new JLabel("Manage non-Microsoft Windows services, startup mode and executable trust.");
        subtitle.setForeground(new Color(139, 164, 188));
        subtitle.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 13));
        titleBox.add(title);
        titleBox.add(Box.createVerticalStrut(4));
        titleBox.add(subtitle);
        header.add(titleBox, BorderLayout.WEST);

        JPanel statusHeader = new JPanel(new FlowLayout(FlowLayout.RIGHT, 16, 0));
        statusHeader.setOpaque(false);
        statusHeader.add(countLabel);
        statusHeader.add(statusLabel);
        for (Component c : statusHeader.getComponents()) {
            if (c instanceof JLabel) {
                c.setForeground(new Color(130, 205, 240));
                c.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 12));
            }
        }
        header.add(statusHeader, BorderLayout.EAST);
        add(header, BorderLayout.NORTH);

        // Toolbar
        JPanel toolbar = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 2));
        toolbar.setOpaque(false);
        toolbar.add(scanButton);
        toolbar.add(refreshButton);
        toolbar.add(stopScanButton);
        toolbar.add(stopServiceButton);
        toolbar.add(startServiceButton);
        toolbar.add(applyStartupButton);
        toolbar.add(verifySignatureButton);
        toolbar.add(googleSearchButton);
        toolbar.add(hideMicrosoftCheck);

        JPanel startupRow = new JPanel(new BorderLayout(8, 0));
        startupRow.setOpaque(false);
        startupRow.add(new JLabel("Startup mode:"), BorderLayout.WEST);
        startupRow.add(startupModeCombo, BorderLayout.CENTER);
        JLabel hint = new JLabel("Select a service. Microsoft services are hidden by default.");
        hint.setForeground(new Color(139, 164, 188));
        startupRow.add(hint, BorderLayout.EAST);
        add(startupRow, BorderLayout.SOUTH);

        JPanel tablePanel = new JPanel(new BorderLayout());
        tablePanel.setOpaque(false);

        // Table
        serviceTable.setRowHeight(27);
        // With sorting on, view row indices differ from model indices, which is why
        // getSelectedService converts them.
        serviceTable.setAutoCreateRowSorter(true);
        serviceTable.setFillsViewportHeight(true);
        serviceTable.setBackground(new Color(4, 14, 25));
        serviceTable.setForeground(new Color(225, 237, 247));
        serviceTable.setGridColor(new Color(55, 85, 105));
        serviceTable.getTableHeader().setReorderingAllowed(false);
        serviceTable.getTableHeader().setBackground(new Color(220, 230, 238));
        serviceTable.getTableHeader().setForeground(new Color(25, 35, 45));
        JScrollPane scroll = new JScrollPane(serviceTable);
        scroll.setBorder(BorderFactory.createLineBorder(new Color(104, 176, 219, 70)));
        scroll.getViewport().setBackground(new Color(4, 14, 25));
        UiSupport.styleScrollPane(scroll, 18);
        tablePanel.add(scroll, BorderLayout.CENTER);
        toolbar.add(new JLabel("Startup:"));
        // Adding the combo here moves it out of startupRow, since a Swing component has a single
        // parent; the south row keeps its label and hint.
        toolbar.add(startupModeCombo);
        JPanel north = new JPanel(new BorderLayout());
        north.setOpaque(false);
        // header is re-parented into north, and the add below replaces the earlier NORTH component
        // of this panel.
        north.add(header, BorderLayout.NORTH);
        north.add(toolbar, BorderLayout.CENTER);
        add(north, BorderLayout.NORTH);
        add(tablePanel, BorderLayout.CENTER);

        scanButton.addActionListener(e -> startScan());
        refreshButton.addActionListener(e -> startScan());
        // Sets the flag and interrupts the worker; done() then reports the scan as stopped and
        // keeps the rows already shown.
        stopScanButton.addActionListener(e -> {
            cancelRequested = true;
            if (scanWorker != null) scanWorker.cancel(true);
            statusLabel.setText("Stopping…");
        });
        startServiceButton.addActionListener(e -> controlService("start"));
        stopServiceButton.addActionListener(e -> controlService("stop"));
        applyStartupButton.addActionListener(e -> applyStartupMode());
        verifySignatureButton.addActionListener(e -> verifySignature());
        googleSearchButton.addActionListener(e -> openGoogleSearch());
        // Re-filters the stored entries without running a new scan.
        hideMicrosoftCheck.addActionListener(e -> refreshRows());
        stopScanButton.setEnabled(false);
        // The first scan runs as soon as the panel is built.
        startScan();
    }

    private void startScan() {
        // Ignores clicks while a scan is still running, so two workers never fill allServices at
        // once.
        if (scanWorker != null && !scanWorker.isDone()) return;
        cancelRequested = false;
        // Both the table and the stored list are emptied, because process() only appends.
        serviceModel.setRowCount(0);
        allServices.clear();
        scanButton.setEnabled(false);
        stopScanButton.setEnabled(true);
        statusLabel.setText(failedNotice + "Loading Services…");
        countLabel.setText("0 services");

        scanWorker = new SwingWorker<Void, ServiceEntry>() {
            @Override
            protected Void doInBackground() throws Exception {
                String ps = "$ErrorActionPreference='SilentlyContinue'; "
                    + "Get-CimInstance Win32_Service | Sort-Object Name | ForEach-Object { "
                    + "$p=$_.PathName; "
                    + "[PSCustomObject]@{Name=$_.Name;Display=$_.DisplayName;State=$_.State;StartMode=$_.StartMode;Path=$p} "
                    + "} | ConvertTo-Csv -NoTypeInformation";
                List<String> lines = runPowerShell(ps, 60);
                // One line or fewer means at most the header; the exception reaches done() through
                // get() and is shown as a failed scan.
                if (lines.size() <= 1) throw new IOException("Unable to enumerate Windows services.");
                // Starts at 1 to skip the header and checks both stop signals before each row, so
                // a stop ends the loop between services.
                for (int i = 1; i < lines.size() && !isCancelled() && !cancelRequested; i++) {
                    String[] f = parseCsvLine(lines.get(i));
                    // Rows yielding fewer than five fields are skipped rather than indexed out of
                    // range.
                    if (f.length < 5) continue;
                    String image = extractExecutablePath(f[4]);
                    // Keeps only the last path element, e.g. "C:\Program Files\Foo\foo.exe" gives
                    // "foo.exe"; a path without a file name, such as a root, is shown whole.
                    String file = image.isBlank() ? "" : Path.of(image).getFileName() == null ? image : Path.of(image).getFileName().toString();
                    String trust = classifyTrust(image);
                    String sig = "Not checked";
                    boolean microsoft = isMicrosoftService(f[0], f[1], image, trust);
                    // publish hands entries to process() on the event thread, in batches of
                    // whatever has accumulated.
                    publish(new ServiceEntry(f[0], f[1], f[2], f[3], trust, sig, file, image, microsoft));
                }
                return null;
            }

            @Override
            protected void process(List<ServiceEntry> chunks) {
                for (ServiceEntry e : chunks) {
                    allServices.add(e);
                    if (!hideMicrosoftCheck.isSelected() || !e.microsoft) addServiceRow(e);
                }
                countLabel.setText(serviceModel.getRowCount() + " services");
            }

            @Override
            protected void done() {
                scanButton.setEnabled(true);
                stopScanButton.setEnabled(false);
                // A stop wins over any error, and refreshRows is skipped so the partial rows stay
                // as they are.
                if (cancelRequested || isCancelled()) {
                    statusLabel.setText("Scan stopped — results retained");
                } else {
                    // get() rethrows a failed enumeration, which must not read as a complete scan.
                    try { get(); statusLabel.setText(failedNotice + "Scan complete"); }
                    catch (Exception ex) { statusLabel.setText(failedNotice + "Scan failed: " + ex.getCause().getMessage()); }
                    // Re-applies the current filter to the full list, covering a checkbox toggle
                    // made while rows were still arriving.
                    refreshRows();
                }
                // The notice is shown by one scan only and then cleared.
                failedNotice = "";
            }
        };
        scanWorker.execute();
    }

    private void refreshRows() {
        serviceModel.setRowCount(0);
        for (ServiceEntry e : allServices) {
            if (!hideMicrosoftCheck.isSelected() || !e.microsoft) addServiceRow(e);
        }
        countLabel.setText(serviceModel.getRowCount() + " services");
    }

    /**
     * The trust label fills the Publisher column, the signature status the Signature column and
     * the file name the Program column; column 0 starts unticked.
     */
    private void addServiceRow(ServiceEntry e) {
        serviceModel.addRow(new Object[]{
            false, e.serviceName, e.displayName, e.state, e.startMode,
            e.trust, e.signatureStatus, e.fileName, e.imagePath
        });
    }

    /**
     * Maps the selected view row to its model row and finds the entry by service name in column 1;
     * returns null after a prompt when nothing is selected, or silently when the name is not in
     * allServices.
     */
    private ServiceEntry getSelectedService() {
        int row = serviceTable.getSelectedRow();
        if (row < 0) { DialogStyler.showInformation(this, "Select a service first."); return null; }
        int modelRow = serviceTable.convertRowIndexToModel(row);
        String name = String.valueOf(serviceModel.getValueAt(modelRow, 1));
        for (ServiceEntry e : allServices) if (e.serviceName.equals(name)) return e;
        return null;
    }

    private void controlService(String action) {
        ServiceEntry e = getSelectedService();
        if (e == null) return;
        // Entries flagged as Microsoft are refused even when the filter is off and they are
        // visible.
        if (e.microsoft) {
            DialogStyler.showInformation(this, "Microsoft services are hidden/protected by default. Show them only if you intentionally need to manage one.");
            return;
        }
        runScCommand(new String[]{"sc.exe", action, e.serviceName}, action.equals("start") ? "Starting service…" : "Stopping service…");
    }

    private void applyStartupMode() {
        ServiceEntry e = getSelectedService();
        if (e == null) return;
        if (e.microsoft) {
            DialogStyler.showInformation(this, "Microsoft service startup changes are disabled in Rex by default.");
            return;
        }
        // Lower-cases the combo label and maps it to sc.exe start types: Automatic becomes auto,
        // Manual becomes demand, Disabled stays disabled; "start=" and the value are passed as
        // separate arguments.
        String mode = ((String) startupModeCombo.getSelectedItem()).toLowerCase(Locale.ROOT);
        if (mode.equals("automatic")) mode = "auto";
        if (mode.equals("manual")) mode = "demand";
        runScCommand(new String[]{"sc.exe", "config", e.serviceName, "start=", mode}, "Applying startup mode…");
    }

    /**
     * Runs the command off the event thread; the busy text is set right after execute() and is
     * replaced when done() runs.
     */
    private void runScCommand(String[] command, String busy) {
        new SwingWorker<String, Void>() {
            @Override protected String doInBackground() throws Exception { return runProcessOutput(command, 30); }
            @Override protected void done() {
                try {
                    String out = get();
                    // Success is judged by the text alone, since the exit code is not read: any
                    // output containing "failed" in any case counts as failure.
                    boolean failed = out.toLowerCase(Locale.ROOT).contains("failed");
                    statusLabel.setText(failed ? "Operation failed" : "Operation complete");
                    // Stored so the rescan started next shows the failure in front of its own
                    // status.
                    if (failed) failedNotice = "Operation failed · ";
                    // Rescans to show the new state; if a scan is already running this returns at
                    // once, and that scan's done() still shows and clears the notice.
                    startScan();
                } catch (Exception ex) {
                    DialogStyler.showError(ServicesPanel.this, "Service operation failed: " + ex.getMessage());
                    statusLabel.setText("Operation failed");
                }
            }
        }.execute();
        statusLabel.setText(busy);
    }

    private void verifySignature() {
        ServiceEntry e = getSelectedService();
        // A blank image path, which extractExecutablePath gives for an empty PathName, leaves
        // nothing to check.
        if (e == null || e.imagePath.isBlank()) { DialogStyler.showInformation(this, "No executable path is available for this service."); return; }
        new SwingWorker<String[], Void>() {
            // queryAuthenticodeSignature catches its own errors, so a failed lookup shows as
            // Unknown rather than reaching the catch below.
            @Override protected String[] doInBackground() { return queryAuthenticodeSignature(e.imagePath); }
            @Override protected void done() {
                try { String[] r = get(); DialogStyler.showInformation(ServicesPanel.this, "Signature: " + r[0] + "\nPublisher: " + r[1] + "\nProgram: " + e.fileName); }
                catch (Exception ex) { DialogStyler.showError(ServicesPanel.this, "Signature check failed: " + ex.getMessage()); }
            }
        }.execute();
    }

    private void openGoogleSearch() {
        ServiceEntry e = getSelectedService();
        if (e == null) return;
        try {
            // Form-encodes the query in UTF-8, so "Foo Updater" and "foo.exe" give
            // q=Foo+Updater+foo.exe+Windows+service.
            String q = URLEncoder.encode(e.displayName + " " + e.fileName + " Windows service", StandardCharsets.UTF_8);
            Desktop.getDesktop().browse(URI.create("https://www.google.com/search?q=" + q));
        } catch (Exception ex) { DialogStyler.showError(this, "Unable to open browser."); }
    }

    /**
     * Judges by path alone: any lower-cased path containing "\windows\" or "\microsoft\" is
     * labelled as a Microsoft path, e.g. "C:\Windows\System32\svchost.exe"; everything else, blank
     * included, is Unknown.
     */
    private static String classifyTrust(String path) {
        if (path == null || path.isBlank()) return "Unknown";
        String p = path.toLowerCase(Locale.ROOT);
        if (p.contains("\\windows\\") || p.contains("\\microsoft\\")) return "Microsoft / Windows path";
        return "Unknown";
    }

    /**
     * The trust check already covers every path classifyTrust marked; the other checks also search
     * the name and display name, so either can flag a service on its own.
     */
    private static boolean isMicrosoftService(String name, String display, String path, String trust) {
        String combined = (name + " " + display + " " + path + " " + trust).toLowerCase(Locale.ROOT);
        return trust.toLowerCase(Locale.ROOT).contains("microsoft")
            || combined.contains("\\microsoft\\")
            || combined.contains("windows\\system32")
            || combined.contains("windows\\servicing");
    }

    /**
     * A quoted path yields the text inside the quotes; otherwise the text is cut just after the
     * first ".exe", dropping arguments, so "C:\Program Files\Foo\foo.exe -k svc" becomes
     * "C:\Program Files\Foo\foo.exe"; failing both, the whole trimmed string is used.
     */
    private static String extractExecutablePath(String pathName) {
        if (pathName == null) return "";
        String p = pathName.trim();
        if (p.startsWith("\"")) {
            int end = p.indexOf('"', 1);
            // end > 1 requires a non-empty quoted part; an empty pair of quotes falls through to
            // the ".exe" search.
            if (end > 1) return expandEnvVars(p.substring(1, end));
        }
        int exe = p.toLowerCase(Locale.ROOT).indexOf(".exe");
        if (exe >= 0) return expandEnvVars(p.substring(0, exe + 4));
        return expandEnvVars(p);
    }

    /**
     * Plain case-sensitive replacements of four variables; an unset variable leaves its token
     * unchanged, and lower-case forms such as %systemroot% are not expanded.
     */
    private static String expandEnvVars(String p) {
        return p.replace("%SystemRoot%", Objects.requireNonNullElse(System.getenv("SystemRoot"), "%SystemRoot%"))
                .replace("%WINDIR%", Objects.requireNonNullElse(System.getenv("WINDIR"), "%WINDIR%"))
                .replace("%ProgramFiles%", Objects.requireNonNullElse(System.getenv("ProgramFiles"), "%ProgramFiles%"))
                .replace("%ProgramFiles(x86)%", Objects.requireNonNullElse(System.getenv("ProgramFiles(x86)"), "%ProgramFiles(x86)%"));
    }

    /**
     * The path goes into a single-quoted PowerShell literal with embedded quotes doubled, and
     * -LiteralPath stops wildcard characters being expanded; the script prints "Status|Company".
     */
    private static String[] queryAuthenticodeSignature(String path) {
        try {
            String cmd = "$p='" + path.replace("'", "''") + "'; $s=Get-AuthenticodeSignature -LiteralPath $p; "
                       + "$pub=(Get-Item -LiteralPath $p).VersionInfo.CompanyName; if(!$pub){$pub='Unknown'}; "
                       + "$s.Status.ToString()+'|'+$pub;";
            List<String> out = runPowerShell(cmd, 15);
            // Splits the first output line at the first '|'; without one the whole line is the
            // status and the publisher is Unknown.
            if (out.size()>0){String r=out.get(0);int p=r.indexOf('|');return new String[]{p<0?r:r.substring(0,p),p<0?"Unknown":r.substring(p+1)};}
        } catch (Exception ignored) {}
        // Empty output or any exception gives Unknown for both fields, so callers always receive
        // two elements.
        return new String[]{"Unknown", "Unknown"};
    }

    private static List<String> runPowerShell(String command, int timeoutSeconds) throws Exception {
        // Skips the user profile, forbids prompts and bypasses the execution policy for this one
        // process only.
        return readProcessLines(new String[]{"powershell.exe", "-NoProfile", "-NonInteractive", "-ExecutionPolicy", "Bypass", "-WindowStyle", "Hidden", "-Command", command}, timeoutSeconds);
    }

    private static String runProcessOutput(String[] command, int timeoutSeconds) throws Exception {
        // Joins all output lines with spaces, so callers can search the text in one string.
        return String.join(" ", readProcessLines(command, timeoutSeconds)).trim();
    }

    private static List<String> readProcessLines(String[] command, int timeoutSeconds) throws Exception {
        // stderr is merged into stdout, so error text reaches callers through the same lines.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        List<String> out = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            // Output is read to end of stream first, so the timed wait below starts once the
            // process has closed its output.
            for (String line; (line = r.readLine()) != null;) out.add(line);
        }
        // On timeout the process is killed and an IOException thrown; otherwise the lines are
        // returned whatever the exit code.
        if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) { process.destroyForcibly(); throw new IOException("Operation timed out"); }
        return out;
    }

    /**
     * Splits one CSV line: a quote toggles quoted mode, a doubled quote inside quotes adds one
     * literal quote, and commas split only outside quotes, so "a,b","c""d" yields [a,b] and [c"d].
     */
    private static String[] parseCsvLine(String line) {
        java.util.List<String> out = new java.util.ArrayList<>();
        StringBuilder cur = new StringBuilder(); boolean q = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') { if (q && i+1<line.length() && line.charAt(i+1)=='"') { cur.append('"'); i++; } else q=!q; }
            else if (c==','&&!q) { out.add(cur.toString()); cur.setLength(0); }
            else cur.append(c);
        }
        // The last field is added after the loop, so n unquoted commas give n+1 fields and an
        // empty line gives a single empty field.
        out.add(cur.toString());
        return out.toArray(new String[0]);
    }
}
