/*
 * Shows one undecorated, modeless window per USB directory with a scan tab (UsbScanPanel) and a
 * Safe Browse tab (SafeBrowserPanel), and reuses an already open window for the same normalized
 * path. The scan path runs Microsoft Defender through PowerShell inside a SwingWorker. It collects
 * REXHIT-tagged Base64 output lines, decodes them into table rows and maps their resources to
 * regular files under the USB root. Those paths are stored in selectedFiles and passed to the Safe
 * Browse panel for highlighting. scanRunning, scanProcess and scanWorker are shared between
 * toggleScan, cancelScan and the worker's done callback. Quarantine and delete act on the selected
 * row's resource path only after a confirmation dialog.
 */
package com.solbeza;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;

/**
 * Undecorated USB security window for a single USB drive, with a scan tab
 * and a Safe Browse tab.
 */
public final class UsbScanDialog extends JDialog {

    /**
     * Shared dark palette used by the title bar, tabs and labels; the two status colors are
     * declared alongside it.
     */
    private static final Color DARK_BACKGROUND = new Color(5, 12, 30);
    private static final Color TAB_BACKGROUND = new Color(13, 25, 58);
    private static final Color TEXT_COLOR = new Color(235, 244, 255);
    private static final Color MUTED_TEXT_COLOR = new Color(158, 181, 220);
    private static final Color ACCENT_CYAN = new Color(38, 210, 255);
    private static final Color SUCCESS_COLOR = new Color(0, 224, 160);
    private static final Color DANGER_COLOR = new Color(255, 73, 105);

    /**
     * Absolute, normalized USB root. open() compares it to find an existing window, and every
     * resource path must pass startsWith against it before it is acted on.
     */
    private final Path usbPath;
    private final JLabel statusLabel = new JLabel("Preparing REX USB scan…");
    private final JLabel iconLabel = new JLabel();
    private final JLabel detailLabel = new JLabel("Waiting for scan results");
    private final JLabel inventoryLabel = new JLabel("File inventory loading…");
    private final JProgressBar progressBar = new JProgressBar();
    /**
     * Read-only results table. Column 1 holds the Defender resources joined with ';', and
     * selectedFilePath parses that text back into paths.
     */
    private final DefaultTableModel resultsModel = new DefaultTableModel(
            new Object[] {"Threat / Detection", "Detected item / resource", "Engine action"}, 0) {
        @Override public boolean isCellEditable(int row, int column) { return false; }
    };
    private final JTable resultsTable = new JTable(resultsModel);
    /**
     * createActionButton is static so these field initializers can call it before the constructor
     * body runs.
     */
    private final JButton scanButton = createActionButton("SCAN USB NOW", new Color(0, 130, 210));
    private final JButton quarantineButton = createActionButton("Quarantine Selected", new Color(111, 50, 183));
    private final JButton deleteButton = createActionButton("Delete Selected", new Color(173, 42, 77));

    /**
     * Embedded Safe Browse tab. It is re-rooted after quarantine or delete so its listing reflects
     * the removed file.
     */
    private final SafeBrowserPanel safeBrowsePanel = new SafeBrowserPanel();
    private UsbScanPanel scanResultsPanel;
    private JTabbedPane tabbedPane;

    /**
     * Volatile because scanProcess is written on the worker thread and read on the event thread by
     * cancelScan; the flags are read from both threads.
     */
    private volatile boolean scanRunning;
    private volatile boolean scanFinished;
    private volatile Process scanProcess;
    /**
     * Detected file paths from the latest scan, in detection order. The set is cleared and
     * refilled after each completed scan and seeds the separate Safe Browse window.
     */
    private final Set<Path> selectedFiles = Collections.synchronizedSet(new LinkedHashSet<>());
    private SwingWorker<List<String>, Void> scanWorker;
    /**
     * Polls the Safe Browse panel every 500 ms for its entry count; it is stopped only when the
     * window is closed.
     */
    private javax.swing.Timer refreshTimer;

    /**
     * usbPath must be assigned before buildUi, which points both panels at it.
     */
    private UsbScanDialog(Window owner, Path path) {
        super(owner, "REX Protection · USB Security", ModalityType.MODELESS);
        setUndecorated(true);
        this.usbPath = path.toAbsolutePath().normalize();
        buildUi();
        setSize(1320, 840);
        setMinimumSize(new Dimension(1050, 700));
        setLocationRelativeTo(owner);
        // Fit the dialog to the usable area of its screen and center it there.
        GraphicsConfiguration graphicsConfiguration = getGraphicsConfiguration();
        // Example: on a 1920×1080 screen with a 40 px bottom taskbar, the available height is 1040
        // and the size stays 1320×840. The window lands at x = (1920 − 1320) / 2 = 300 and y =
        // (1040 − 840) / 2 = 100.
        if (graphicsConfiguration != null) {
            Rectangle bounds = graphicsConfiguration.getBounds();
            Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(graphicsConfiguration);
            int availableWidth = bounds.width - screenInsets.left - screenInsets.right;
            int availableHeight = bounds.height - screenInsets.top - screenInsets.bottom;
            setSize(Math.min(getWidth(), availableWidth), Math.min(getHeight(), availableHeight));
            setLocation(bounds.x + screenInsets.left + (availableWidth - getWidth()) / 2,
                    bounds.y + screenInsets.top + (availableHeight - getHeight()) / 2);
        }
        // Always-on-top is cleared again by open() after a short delay, so the new window only
        // briefly stays above others.
        setAlwaysOnTop(true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        refreshTimer = new javax.swing.Timer(500,
                event -> inventoryLabel.setText(safeBrowsePanel.getEntryCount() + " files in current folder"));
        refreshTimer.start();
        // windowClosed fires after dispose(), from the close button or DISPOSE_ON_CLOSE. Hiding
        // the window through the minimize button keeps the timer running.
        addWindowListener(new WindowAdapter() {
            @Override public void windowClosed(WindowEvent event) {
                if (refreshTimer != null) refreshTimer.stop();
            }
        });
    }

    /**
     * Returns silently for null or non-directory paths. Otherwise it brings an existing window for
     * the same root to the front, or creates a new one.
     */
    public static void open(Window owner, Path path) {
        if (path == null || !Files.isDirectory(path)) return;
        Path normalizedPath = path.toAbsolutePath().normalize();
        for (Window window : Window.getWindows()) {
            // Both sides are normalized absolute paths, so "E:\" and "E:\." resolve to the same
            // window. A window hidden by the minimize button is found here and shown again.
            if (window instanceof UsbScanDialog existing && existing.usbPath.equals(normalizedPath)) {
                if (!existing.isVisible()) existing.setVisible(true);
                existing.toFront();
                existing.requestFocus();
                existing.setAlwaysOnTop(true);
                return;
            }
        }
        UsbScanDialog dialog = new UsbScanDialog(owner, normalizedPath);
        dialog.setVisible(true);
        dialog.toFront();
        dialog.requestFocus();
        // Release the temporary always-on-top hint after a short delay.
        new javax.swing.Timer(2500, event -> {
            dialog.setAlwaysOnTop(false);
            ((javax.swing.Timer) event.getSource()).stop();
        }).start();
    }

    /**
     * Builds a custom title bar because the dialog is undecorated. It also creates both tabs and
     * their panels and assembles the content pane.
     */
    private void buildUi() {
        JPanel panel = new JPanel(new BorderLayout(0, 6));
        panel.setBackground(DARK_BACKGROUND);
        panel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(70, 145, 235), 2), new EmptyBorder(0, 9, 7, 9)));
        JPanel titleBar = new JPanel(new BorderLayout(8, 0));
        titleBar.setBackground(new Color(14, 20, 62));
        titleBar.setBorder(new EmptyBorder(7, 11, 7, 8));
        JLabel titleLabel = new JLabel("◈  REX PROTECTION   /   USB SECURITY");
        titleLabel.setForeground(TEXT_COLOR);
        titleLabel.setFont(createFont(13, Font.BOLD));
        JPanel windowButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
        windowButtons.setOpaque(false);
        JButton safeBrowseButton = new JButton("SAFE BROWSE");
        JButton minimizeButton = new JButton("—");
        JButton closeButton = new JButton("×");
        safeBrowseButton.setForeground(Color.WHITE);
        safeBrowseButton.setBackground(new Color(25, 91, 190));
        safeBrowseButton.setFocusPainted(false);
        safeBrowseButton.setFont(createFont(10, Font.BOLD));
        for (JButton button : new JButton[] {minimizeButton, closeButton}) {
            button.setForeground(Color.WHITE);
            button.setBackground(new Color(35, 49, 94));
            button.setFocusPainted(false);
            button.setBorder(new EmptyBorder(3, 12, 3, 12));
            button.setFont(createFont(16, Font.BOLD));
        }
        // Minimize only hides the window; it keeps its state and open() can show it again.
        minimizeButton.addActionListener(event -> setVisible(false));
        closeButton.addActionListener(event -> dispose());
        windowButtons.add(safeBrowseButton);
        windowButtons.add(minimizeButton);
        windowButtons.add(closeButton);
        titleBar.add(titleLabel, BorderLayout.WEST);
        titleBar.add(windowButtons, BorderLayout.EAST);
        // One-element array so the listener lambdas can update the press point. It stores the
        // press position relative to the title bar.
        Point[] dragOrigin = new Point[1];
        titleBar.addMouseListener(new MouseAdapter() {
            @Override public void mousePressed(MouseEvent event) { dragOrigin[0] = event.getPoint(); }
        });
        titleBar.addMouseMotionListener(new MouseMotionAdapter() {
            @Override public void mouseDragged(MouseEvent event) {
                if (dragOrigin[0] == null) return;
                Point location = getLocation();
                // The window moves by the pointer's offset from the press point. Example: a press
                // at (40,10) and a drag event at (55,12) shift the window by (15,2), so the
                // grabbed spot stays under the cursor.
                setLocation(location.x + event.getX() - dragOrigin[0].x,
                        location.y + event.getY() - dragOrigin[0].y);
            }
        });

        // Both panels are rooted at the same USB path before they are added as tabs.
        scanResultsPanel = new UsbScanPanel();
        scanResultsPanel.onUsbConnected(usbPath);
        safeBrowsePanel.setRootPath(usbPath);

        tabbedPane = new JTabbedPane();
        tabbedPane.setFont(createFont(11, Font.BOLD));
        tabbedPane.setBackground(TAB_BACKGROUND);
        tabbedPane.setForeground(TEXT_COLOR);
        tabbedPane.setUI(new GlassStyle.GlassTabbedPaneUI());
        tabbedPane.setOpaque(false);
        tabbedPane.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0));
        tabbedPane.addTab("  USB SCAN  ", scanResultsPanel);
        tabbedPane.addTab("  SAFE BROWSE  ", safeBrowsePanel);
        // This line border replaces the empty border set a few lines above.
        tabbedPane.setBorder(BorderFactory.createLineBorder(new Color(55, 115, 220, 150)));
        safeBrowseButton.addActionListener(event -> tabbedPane.setSelectedComponent(safeBrowsePanel));

        JLabel footerLabel = new JLabel("REX USB Security  ·  File-level scan report  ·  Folders are shown only in Safe Browse");
        footerLabel.setForeground(MUTED_TEXT_COLOR);
        footerLabel.setFont(createFont(10, Font.PLAIN));

        panel.add(titleBar, BorderLayout.NORTH);
        panel.add(tabbedPane, BorderLayout.CENTER);
        panel.add(footerLabel, BorderLayout.SOUTH);
        setContentPane(panel);
        // Deferred so the scan tab is selected after pending layout events, whichever tab the pane
        // picked first.
        SwingUtilities.invokeLater(() -> tabbedPane.setSelectedComponent(scanResultsPanel));
    }

    /** Opens Safe Browse in a separate always-on-top window above the USB scan dialog. */
    private void openSafeBrowseWindow() {
        // Checks again here because the drive may have been removed since the dialog opened.
        if (!Files.isDirectory(usbPath)) {
            JOptionPane.showMessageDialog(this, "The USB drive is no longer connected.",
                    "REX Safe Browse", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Uses a fresh panel rather than the embedded one, seeded with the current detected paths.
        // Because the dialog is owned by this window, it closes along with it.
        SafeBrowserPanel panel = new SafeBrowserPanel();
        panel.setRootPath(usbPath);
        panel.updateThreatPaths(selectedFiles);
        JDialog dialog = new JDialog(this, "REX Protection · Safe Browse", ModalityType.MODELESS);
        dialog.setUndecorated(true);
        JPanel outer = new JPanel(new BorderLayout(0, 6));
        outer.setBackground(DARK_BACKGROUND);
        outer.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(95, 70, 255), 2), new EmptyBorder(8, 10, 10, 10)));
        JPanel titleBar = new JPanel(new BorderLayout());
        titleBar.setBackground(new Color(14, 20, 62));
        titleBar.setBorder(new EmptyBorder(9, 12, 9, 10));
        JLabel titleLabel = new JLabel("◈  REX PROTECTION   /   SAFE BROWSE");
        titleLabel.setForeground(TEXT_COLOR);
        titleLabel.setFont(createFont(14, Font.BOLD));
        JButton closeButton = new JButton("×");
        closeButton.setForeground(Color.WHITE);
        closeButton.setBackground(new Color(35, 49, 94));
        closeButton.setFocusPainted(false);
        closeButton.addActionListener(event -> dialog.dispose());
        titleBar.add(titleLabel, BorderLayout.WEST);
        titleBar.add(closeButton, BorderLayout.EAST);
        outer.add(titleBar, BorderLayout.NORTH);
        outer.add(panel, BorderLayout.CENTER);
        dialog.setContentPane(outer);
        dialog.setSize(1320, 800);
        dialog.setMinimumSize(new Dimension(980, 650));
        dialog.setLocationRelativeTo(this);
        dialog.setAlwaysOnTop(true);
        dialog.setVisible(true);
    }

    /**
     * Builds fonts in the shared default family from FontManager, with the given size and style.
     */
    private Font createFont(int size, int style) {
        return new Font(FontManager.getDefaultFamily(), style, size);
    }

    /**
     * Builds the opaque, hand-cursor action buttons with the given background color.
     */
    private static JButton createActionButton(String text, Color color) {
        JButton button = new JButton(text);
        button.setForeground(Color.WHITE);
        button.setBackground(color);
        button.setOpaque(true);
        button.setFocusPainted(false);
        button.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 11));
        button.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(130, 190, 255, 150)), new EmptyBorder(8, 12, 8, 12)));
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        return button;
    }

    /**
     * The same button starts and stops a scan. While a scan runs, a second call cancels it instead
     * of starting another.
     */
    private void toggleScan() {
        if (scanRunning) { cancelScan(); return; }
        if (!Files.isDirectory(usbPath)) {
            statusLabel.setText("USB device disconnected.");
            return;
        }
        // Resets state and clears earlier rows before the worker starts, so stale detections never
        // mix with new results.
        scanRunning = true;
        scanFinished = false;
        scanButton.setText("STOP SCAN");
        scanButton.setBackground(new Color(173, 42, 77));
        quarantineButton.setEnabled(false);
        deleteButton.setEnabled(false);
        resultsModel.setRowCount(0);
        progressBar.setIndeterminate(true);
        progressBar.setString("REX USB SECURITY SCAN · VERIFYING REMOVABLE DRIVE");
        statusLabel.setText("REX Protection is scanning this USB device…");
        detailLabel.setText("Scan running · no clean verdict until the engine completes");

        scanWorker = new SwingWorker<List<String>, Void>() {
            @Override protected List<String> doInBackground() throws Exception {
                // On other systems this throws. done() then reaches the generic "could not
                // complete" message through get().
                if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")) {
                    throw new IOException("Automatic security-engine scan is available on Windows only.");
                }
                // PowerShell treats typographic single quotes like ASCII ones inside '...' literals.
                String escapedPath = usbPath.toString().replaceAll("(['\u2018\u2019\u201A\u201B])", "$1$1");
                // Runs a custom scan on the path and keeps the detections whose joined resources
                // contain the path. Each detection's threat name is looked up, falling back to
                // "Threat <id>". Name, resources and action are joined by tabs and Base64-encoded
                // as UTF-8, so tabs or line breaks inside them cannot break the line-based
                // parsing.
                String script = "$ErrorActionPreference='Stop'; " +
                        "Start-MpScan -ScanType CustomScan -ScanPath '" + escapedPath + "'; " +
                        "$hits=@(Get-MpThreatDetection -ErrorAction SilentlyContinue | Where-Object { (($_.Resources -join ';') -like '*" + escapedPath + "*') }); " +
                        "foreach($h in $hits){ $name='Threat '+$h.ThreatID; try{$t=Get-MpThreat -Id $h.ThreatID -ErrorAction Stop | Select-Object -First 1; if($t.ThreatName){$name=[string]$t.ThreatName}}catch{}; $res=($h.Resources -join ';'); $act=if($h.ActionSuccess){'Security action succeeded'}else{'Action pending / review'}; $enc=[Convert]::ToBase64String([Text.Encoding]::UTF8.GetBytes($name+[char]9+$res+[char]9+$act)); [Console]::WriteLine('REXHIT:'+ $enc) }";
                // The cancellation check repeats before and after starting the process. A cancel
                // that arrives in between still kills the process once scanProcess is published.
                if (isCancelled()) throw new CancellationException("Scan cancelled before engine start.");
                Process process = new ProcessBuilder("powershell.exe", "-NoLogo", "-NoProfile", "-NonInteractive",
                        "-ExecutionPolicy", "Bypass", "-Command", script).redirectErrorStream(true).start();
                scanProcess = process;
                if (isCancelled()) { process.destroyForcibly(); throw new CancellationException("Scan cancellation requested."); }
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // Drains the merged output on its own daemon thread while waitFor runs, so the
                // process is not stalled by a full pipe.
                Thread thread = new Thread(() -> {
                    try (InputStream inputStream = process.getInputStream()) { inputStream.transferTo(stream); }
                    catch (Exception ignored) { }
                }, "Rex-Defender-Scan-Output");
                thread.setDaemon(true); thread.start();
                // After 20 minutes the process is killed and the scan is reported as timed out.
                if (!process.waitFor(20, TimeUnit.MINUTES)) { process.destroyForcibly(); throw new IOException("Security scan timed out. Check Windows Security Protection history."); }
                // Gives the reader up to 3 s to finish copying the remaining output after the
                // process exits.
                thread.join(3000);
                if (isCancelled()) throw new CancellationException("Scan cancellation requested.");
                String output = stream.toString(StandardCharsets.UTF_8);
                // With ErrorActionPreference set to Stop, a failing cmdlet ends the script with a
                // non-zero exit code. The merged error text becomes the exception message, which
                // done() searches for "already in progress".
                if (process.exitValue() != 0) {
                    throw new IOException(output.isBlank()
                            ? "Security scan could not run. Check Microsoft Defender status and administrator/policy settings."
                            : output.trim());
                }
                List<String> list = new ArrayList<>();
                for (String line : output.split("\\R")) {
                    if (!line.startsWith("REXHIT:")) continue;
                    // substring(7) skips the "REXHIT:" prefix. A line that fails to decode is
                    // dropped without a row.
                    try { list.add(new String(Base64.getDecoder().decode(line.substring(7).trim()), StandardCharsets.UTF_8)); }
                    catch (Exception ignored) { }
                }
                return list;
            }

            // Runs on the event thread after success, failure or cancellation, and always resets
            // the running state and the button first.
            @Override protected void done() {
                scanRunning = false;
                scanProcess = null;
                scanWorker = null;
                scanButton.setText("RESCAN USB");
                scanFinished = true;
                scanButton.setBackground(new Color(0, 130, 210));
                progressBar.setIndeterminate(false);
                scanButton.setEnabled(true);
                if (isCancelled()) {
                    progressBar.setValue(0);
                    progressBar.setString("SCAN CANCELLED · RESULT NOT VERIFIED");
                    statusLabel.setText("Scan cancellation requested. Do not treat this device as clean.");
                    detailLabel.setText("Scan stopped/cancelled · run a new scan to verify.");
                    return;
                }
                progressBar.setValue(100);
                progressBar.setString("REX USB SCAN REQUEST COMPLETED · RESULTS VERIFIED");
                try {
                    // get() rethrows a doInBackground failure wrapped in an ExecutionException
                    // whose message carries the cause's text.
                    List<String> rows = get();
                    for (String row : rows) {
                        // The limit of 3 keeps any further tabs inside the last cell. Example:
                        // "Trojan\tE:\a.exe;E:\b.exe\tAction pending / review" fills all three
                        // columns; missing parts get the default texts.
                        String[] parts = row.split("\\t", 3);
                        resultsModel.addRow(new Object[]{
                                parts.length > 0 ? parts[0] : "Detected threat",
                                parts.length > 1 ? parts[1] : "Resource path unavailable",
                                parts.length > 2 ? parts[2] : "Review"});
                    }
                    // With no detections, the detected set and the Safe Browse highlights are
                    // cleared so earlier results do not linger.
                    if (rows.isEmpty()) {
                        selectedFiles.clear();
                        safeBrowsePanel.updateThreatPaths(Collections.emptySet());
                        statusLabel.setText("Scan completed — no Defender detections returned.");
                        detailLabel.setText("No detections reported · not a guarantee of zero risk.");
                    } else {
                        statusLabel.setText("Scan completed — " + rows.size() + " confirmed detection record(s).");
                        detailLabel.setText(rows.size() + " threat record(s) found · select a detection for quarantine or removal.");
                        quarantineButton.setEnabled(true);
                        deleteButton.setEnabled(true);
                        Set<Path> detectedPaths = new LinkedHashSet<>();
                        for (String row : rows) {
                            String[] parts = row.split("\t", 3);
                            if (parts.length < 2) continue;
                            for (String raw : parts[1].split(";")) {
                                // Strips a leading "file:" in any case and then one leading
                                // underscore. Example: "file:_E:\bad.exe" becomes "E:\bad.exe".
                                String value = raw.trim().replaceFirst("(?i)^file:", "").replaceFirst("^_", "");
                                try {
                                    Path resource = Paths.get(value).toAbsolutePath().normalize();
                                    // Keeps only regular files inside the USB root, without
                                    // following links. Malformed paths throw and are skipped.
                                    if (resource.startsWith(usbPath) && Files.isRegularFile(resource, LinkOption.NOFOLLOW_LINKS)) {
                                        detectedPaths.add(resource);
                                    }
                                } catch (Exception ignored) { }
                            }
                        }
                        selectedFiles.clear();
                        selectedFiles.addAll(detectedPaths);
                        safeBrowsePanel.updateThreatPaths(detectedPaths);
                    }
                } catch (Exception exception) {
                    // String.valueOf guards against a null message.
                    String message = String.valueOf(exception.getMessage()).toLowerCase(Locale.ROOT).contains("already in progress")
                            ? "Microsoft Defender is already scanning. Wait for it to finish, then rescan this USB."
                            : "Microsoft Defender could not complete this scan. Check Windows Security and try again.";
                    statusLabel.setText("Scan result unavailable");
                    detailLabel.setText(message + " · device is not verified clean.");
                    progressBar.setString("ENGINE RESULT UNAVAILABLE");
                }
            }
        };
        scanWorker.execute();
    }

    /**
     * Reads the fields into locals so the checks and actions below use the same worker and
     * process.
     */
    private void cancelScan() {
        SwingWorker<List<String>, Void> worker = scanWorker;
        Process process = scanProcess;
        if (worker != null && scanRunning) {
            statusLabel.setText("Sending scan cancellation request…");
            detailLabel.setText("Cancellation requested · verifying engine state is not yet possible.");
            // Asks Defender's command-line tool to cancel its running scan and waits up to 8
            // seconds; any failure is ignored.
            if (System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")) {
                try {
                    Path tool = Paths.get(System.getenv().getOrDefault("ProgramFiles", "C:\\Program Files"),
                            "Windows Defender", "MpCmdRun.exe");
                    if (Files.isRegularFile(tool)) {
                        new ProcessBuilder(tool.toString(), "-Cancel").redirectErrorStream(true)
                                .start().waitFor(8, TimeUnit.SECONDS);
                    }
                } catch (Exception ignored) { }
            }
            // Kills PowerShell and interrupts the worker. done() then reports the scan as
            // cancelled.
            if (process != null) process.destroyForcibly();
            worker.cancel(true);
            progressBar.setIndeterminate(false);
            progressBar.setValue(0);
            progressBar.setString("CANCELLATION REQUESTED");
        }
    }

    /**
     * Returns the first resource of the selected row that is a regular, non-link file under the
     * USB root. Returns null when nothing is selected or no resource qualifies.
     */
    private Path selectedFilePath() {
        int row = resultsTable.getSelectedRow();
        if (row < 0) return null;
        String[] parts = String.valueOf(resultsModel.getValueAt(row, 1)).split(";");
        for (String raw : parts) {
            // Same prefix stripping as in done(); the anchored pattern removes at most one leading
            // underscore.
            String value = raw.trim().replaceFirst("(?i)^file:", "").replaceAll("^_", "");
            try {
                Path path = Paths.get(value).toAbsolutePath().normalize();
                if (path.startsWith(usbPath) && Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)
                        && !Files.isSymbolicLink(path)) return path;
            } catch (Exception ignored) { }
        }
        return null;
    }

    private void quarantineSelected() {
        Path path = selectedFilePath();
        if (path == null) {
            JOptionPane.showMessageDialog(this,
                    "The security engine did not provide a verifiable file path on this USB. Review Windows Security Protection history.",
                    "Cannot quarantine", JOptionPane.WARNING_MESSAGE);
            return;
        }
        if (JOptionPane.showConfirmDialog(this, "Move this detected file to REX quarantine?\n\n" + path,
                "Confirm quarantine", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) return;
        try {
            // The quarantine folder is under LOCALAPPDATA, or under the user's home when that
            // variable is absent.
            Path qDir = Paths.get(System.getenv().getOrDefault("LOCALAPPDATA", System.getProperty("user.home")),
                    "SolbeZa", "Quarantine");
            Files.createDirectories(qDir);
            // The millisecond time plus eight characters of a random UUID keep names distinct.
            // Example: "<millis>_<8 chars>_bad.exe".
            Path target = qDir.resolve(System.currentTimeMillis() + "_" + UUID.randomUUID().toString().substring(0, 8) + "_" + path.getFileName());
            // Stages the copy in the quarantine folder itself, so the later move stays on the same
            // file store.
            Path staged = Files.createTempFile(qDir, "rex-quarantine-", ".tmp");
            try {
                Files.copy(path, staged, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                // On a hash mismatch the original is kept and the finally block removes the staged
                // copy.
                if (!sha256Hex(path).equals(sha256Hex(staged))) throw new IOException("Quarantine copy verification failed; original file was retained.");
                Files.move(staged, target, StandardCopyOption.REPLACE_EXISTING);
                // The source is deleted only after the verified copy is in place. If this delete
                // fails, the quarantined copy remains and the error is shown.
                Files.delete(path);
            } finally { Files.deleteIfExists(staged); }
            int row = resultsTable.getSelectedRow();
            // Converts the view index to a model index before removing the row.
            if (row >= 0) resultsModel.removeRow(resultsTable.convertRowIndexToModel(row));
            statusLabel.setText("Selected file moved to verified REX quarantine.");
            detailLabel.setText("Quarantine copy hash verified; source removed.");
            safeBrowsePanel.setRootPath(usbPath);
        } catch (Exception exception) {
            JOptionPane.showMessageDialog(this, "Quarantine failed: " + exception.getMessage(), "Quarantine", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void deleteSelected() {
        Path path = selectedFilePath();
        if (path == null) {
            JOptionPane.showMessageDialog(this, "No verified file path is available for this detection.", "Cannot delete", JOptionPane.WARNING_MESSAGE);
            return;
        }
        if (JOptionPane.showConfirmDialog(this, "PERMANENTLY DELETE this detected file? This cannot be undone.\n\n" + path,
                "Confirm permanent deletion", JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE) != JOptionPane.YES_OPTION) return;
        try {
            // Reads attributes again without following links just before deleting. This refuses a
            // path that has become a directory or link since it was selected.
            BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            if (attributes.isDirectory() || attributes.isSymbolicLink()) throw new IOException("Refused: only a regular file on this USB can be deleted.");
            Files.delete(path);
            // Removes the row at the selected index.
            resultsModel.removeRow(resultsTable.getSelectedRow());
            statusLabel.setText("Selected file removed. Run Rescan to verify remaining threats.");
            detailLabel.setText("Removal completed for selected detection.");
            safeBrowsePanel.setRootPath(usbPath);
        } catch (Exception exception) {
            JOptionPane.showMessageDialog(this, "Delete failed: " + exception.getMessage(), "Delete", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Streams the file in 64 KiB chunks and returns the SHA-256 as lowercase hex, so equal
     * contents give equal strings.
     */
    private static String sha256Hex(Path file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = Files.newInputStream(file)) {
            byte[] buffer = new byte[65536]; int read;
            while ((read = input.read(buffer)) > 0) digest.update(buffer, 0, read);
        }
        return HexFormat.of().formatHex(digest.digest());
    }
}
