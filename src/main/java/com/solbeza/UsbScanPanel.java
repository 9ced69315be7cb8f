/*
 * Lists every regular file under a chosen removable drive or folder, grades each one by name-based
 * heuristics, and lets the user act on the results: quarantine, permanent delete, shortcut repair,
 * a Defender scan, or a current-user AutoRun policy. The root comes from refreshDrives, the folder
 * chooser or onUsbConnected and is kept in scanRoot, which every action reads. Drive detection,
 * scanning, repair, Defender and AutoRun work run in SwingWorkers, whose done methods update the
 * shared table, labels and buttons on the event thread. Table rows hold risk, name, finding, size
 * and full path, and the filters, counts, detail text and file actions all read those columns
 * back.
 */
package com.solbeza;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileStore;
import java.nio.file.FileSystemException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.DecimalFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.RowSorter;
import javax.swing.ScrollPaneConstants;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

/**
 * All state lives in instance fields and is built once in the constructor. The scanning flag keeps
 * scans from overlapping and keeps Clear Results from emptying the table mid-scan.
 */
public final class UsbScanPanel extends JPanel {

    private final JLabel driveLabel = new JLabel("Detecting removable drives…");
    private final JComboBox<String> driveCombo = new JComboBox<>();
    /**
     * Maps each combo label (the path plus a removable suffix) to its drive path. The combo holds
     * only strings, so this map is how a selection turns back into a Path. LinkedHashMap keeps the
     * order in which drives were detected.
     */
    private final Map<String, Path> drivePaths = new LinkedHashMap<>();
    private final JLabel messageLabel = new JLabel("Select a USB drive or folder to scan.");
    private final JProgressBar progressBar = new JProgressBar();
    /**
     * Other code reads these columns back by index: 0 risk, 1 file name, 2 finding, 3 formatted
     * size, 4 full path. The quarantine and delete actions turn column 4 back into a Path.
     */
    private final DefaultTableModel tableModel = new DefaultTableModel(
            new Object[]{"Risk", "File", "Type / Finding", "Size", "Location"}, 0) {
        // Cells are read-only, so the path in column 4 can only come from the scan itself.
        @Override public boolean isCellEditable(int row, int column) { return false; }
    };
    private final JTable resultTable = new JTable(tableModel);
    /**
     * Sorts and filters only the view. The model keeps insertion order, so any row index taken
     * from the table must go through convertRowIndexToModel before it reaches tableModel.
     */
    private final TableRowSorter<DefaultTableModel> rowSorter = new TableRowSorter<>(tableModel);
    private final JLabel riskCountLabel = new JLabel("RISK  0");
    private final JLabel reviewCountLabel = new JLabel("REVIEW  0");
    private final JLabel safeCountLabel = new JLabel("SAFE  0");
    private final JLabel allCountLabel = new JLabel("ALL FILES  0");
    /**
     * Last filter name passed to applyFilter: ALL, RISK, REVIEW or SAFE.
     */
    private String currentFilter = "ALL";
    private final JLabel detailTitleLabel = new JLabel("Select a scan result");
    private final JTextArea detailArea = new JTextArea("Select a result to view its risk and file location.");
    private final JButton quarantineButton = new JButton("Quarantine Selected");
    private final JButton deleteButton = new JButton("Permanently Delete Selected");
    private final JButton repairButton = new JButton("Repair USB Shortcut Issue");
    private final JButton autoRunButton = new JButton("Enable Windows USB AutoRun Protection");
    private final JButton defenderButton = new JButton("Scan USB with Microsoft Defender");
    private final JLabel capacityLabel = new JLabel("Drive capacity: —");
    /**
     * null until a drive or folder is chosen. A folder chosen by the user or a drive handed to
     * onUsbConnected sets rootChosen, and refreshDrives then leaves scanRoot as it is.
     */
    private Path scanRoot;
    /**
     * Set when the root is picked through the chooser or onUsbConnected. Nothing in this class
     * resets it, so every later drive refresh refills the combo but keeps that root and its
     * labels.
     */
    private boolean rootChosen;
    /**
     * Set on the event thread when a scan starts and cleared in the scan worker's done. While it
     * is true, startScan and Clear Results return at once.
     */
    private boolean scanning;

    /**
     * Builds the layout top to bottom: header, drive controls, status card, then the results block
     * with filter row, table and detail panel. It then wires every listener and starts a first
     * drive refresh together with a retry timer. Field initializers have already run by this
     * point, so the labels, table and action buttons used by the listeners exist before any of
     * them fire.
     */
    public UsbScanPanel() {
        setOpaque(true);
        setBackground(new Color(7, 18, 43));
        setLayout(new BorderLayout(0, 10));
        setBorder(new EmptyBorder(6, 9, 6, 9));

        Color textPrimary = new Color(239, 245, 255);
        Color textMuted = new Color(163, 187, 218);
        new Color(66, 190, 255);

        // Header
        JLabel title = new JLabel("USB Scan");
        title.setFont(FontManager.defaultFont(Font.BOLD, 29));
        title.setForeground(textPrimary);
        JLabel subtitle = new JLabel("Scan files on removable drives.");
        subtitle.setFont(FontManager.defaultFont(Font.PLAIN, 13));
        subtitle.setForeground(textMuted);

        JLabel usbHero = new JLabel();
        // A missing or unreadable image only leaves the label without an icon, and the rest of the
        // header is laid out the same way.
        try {
            URL heroUrl = getClass().getResource("/images/usb/usb-protection-hero.png");
            if (heroUrl != null) {
                Image heroImage = new ImageIcon(heroUrl).getImage().getScaledInstance(92, 72, Image.SCALE_SMOOTH);
                usbHero.setIcon(new ImageIcon(heroImage));
            }
        } catch (Exception ignored) {}
        JPanel titleText = new JPanel();
        titleText.setOpaque(false);
        titleText.setLayout(new BoxLayout(titleText, BoxLayout.Y_AXIS));
        titleText.add(title);
        titleText.add(Box.createVerticalStrut(5));
        titleText.add(subtitle);
        JPanel titlePanel = new JPanel(new BorderLayout(14, 0));
        titlePanel.setOpaque(false);
        titlePanel.add(usbHero, BorderLayout.WEST);
        titlePanel.add(titleText, BorderLayout.CENTER);

        JPanel usbStatusCard = new JPanel(new BorderLayout(10, 4));
        usbStatusCard.setOpaque(false);
        usbStatusCard.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(56, 190, 230, 150)), new EmptyBorder(7, 9, 7, 9)));
        JLabel readyCheck = new JLabel("✓");
        readyCheck.setFont(new Font("SansSerif", Font.BOLD, 29));
        readyCheck.setForeground(new Color(67, 225, 181));
        JPanel readyText = new JPanel();
        readyText.setOpaque(false);
        readyText.setLayout(new BoxLayout(readyText, BoxLayout.Y_AXIS));
        JLabel readyTitle = new JLabel("USB Drive Ready");
        readyTitle.setForeground(new Color(67, 225, 181));
        readyTitle.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 13));
        JLabel readyHint = new JLabel("Select a drive, then start a scan");
        readyHint.setForeground(textMuted);
        readyHint.setFont(FontManager.defaultFont(Font.PLAIN, 11));
        readyText.add(readyTitle); readyText.add(Box.createVerticalStrut(4)); readyText.add(readyHint);
        usbStatusCard.add(readyCheck, BorderLayout.WEST); usbStatusCard.add(readyText, BorderLayout.CENTER);
        usbStatusCard.setPreferredSize(new Dimension(190, 56));
        usbStatusCard.setMinimumSize(new Dimension(170, 52));

        JPanel header = new JPanel(new BorderLayout(16, 0));
        header.setOpaque(false);
        header.add(titlePanel, BorderLayout.CENTER);
        header.add(usbStatusCard, BorderLayout.EAST);

        // Control card
        JButton btnRefresh = new JButton("Refresh USB Drives");
        JButton btnChooseFolder = new JButton("Choose Folder");
        JButton btnScan = new JButton("Start Scan");
        JButton btnClear = new JButton("Clear Results");
        // styleButton fixes each preferred width from the text alone, because the icons below are
        // loaded afterwards and do not widen the buttons.
        styleButton(btnScan, new Color(0, 176, 135));
        styleButton(btnRefresh, new Color(0, 126, 235));
        styleButton(btnChooseFolder, new Color(24, 104, 176));
        styleButton(btnClear, new Color(190, 45, 75));
        loadIcon(btnScan, "/icons/png/scanner.png", 18);
        loadIcon(btnRefresh, "/icons/png/disk.png", 16);
        loadIcon(btnChooseFolder, "/icons/png/folder.png", 16);
        loadIcon(btnClear, "/icons/png/permanent-delete.png", 16);
        btnScan.setToolTipText("Scan the selected USB drive or folder");
        btnRefresh.setToolTipText("Refresh connected removable USB drives");
        btnChooseFolder.setToolTipText("Select a folder manually");

        driveCombo.setPreferredSize(new Dimension(270, 34));
        driveCombo.setMinimumSize(new Dimension(150, 32));
        driveCombo.setBackground(new Color(7, 22, 46));
        driveCombo.setForeground(textPrimary);
        driveCombo.setFont(FontManager.defaultFont(Font.PLAIN, 12));
        // The custom renderer keeps the dark theme inside the popup list. The label is made opaque
        // so that its background color is actually painted.
        driveCombo.setRenderer(new DefaultListCellRenderer() {
            @Override public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                                                                    boolean isSelected, boolean cellHasFocus) {
                JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                label.setOpaque(true);
                label.setBackground(isSelected ? new Color(75, 48, 170) : new Color(7, 22, 46));
                label.setForeground(Color.WHITE);
                label.setBorder(new EmptyBorder(5, 7, 5, 7));
                return label;
            }
        });

        JLabel driveCaption = new JLabel("USB Drive");
        driveCaption.setForeground(textPrimary);
        driveCaption.setFont(FontManager.defaultFont(Font.BOLD, 12));
        JPanel drivePanel = new JPanel(new GridBagLayout());
        drivePanel.setOpaque(false);
        GridBagConstraints ctrl = new GridBagConstraints();
        ctrl.insets = new Insets(4, 4, 4, 4);
        ctrl.fill = GridBagConstraints.HORIZONTAL;
        ctrl.anchor = GridBagConstraints.WEST;

        // Row 0 holds the caption, the stretching combo and Scan. Row 1 starts at column 1, so
        // Choose Folder and Refresh sit under the combo and Scan, and Clear takes an extra column
        // 3.
        ctrl.gridx = 0; ctrl.gridy = 0; ctrl.weightx = 0;
        drivePanel.add(driveCaption, ctrl);
        ctrl.gridx = 1; ctrl.weightx = 1;
        drivePanel.add(driveCombo, ctrl);
        ctrl.gridx = 2; ctrl.weightx = 0;
        drivePanel.add(btnScan, ctrl);

        ctrl.gridy = 1; ctrl.gridx = 1; ctrl.weightx = 0.5;
        drivePanel.add(btnChooseFolder, ctrl);
        ctrl.gridx = 2; ctrl.weightx = 0.5;
        drivePanel.add(btnRefresh, ctrl);
        ctrl.gridx = 3; ctrl.weightx = 0;
        drivePanel.add(btnClear, ctrl);
        // Scan status
        driveLabel.setForeground(textPrimary); driveLabel.setFont(FontManager.defaultFont(Font.BOLD, 12));
        messageLabel.setForeground(new Color(75, 210, 255)); messageLabel.setFont(FontManager.defaultFont(Font.PLAIN, 12));
        capacityLabel.setForeground(textMuted);
        capacityLabel.setFont(FontManager.defaultFont(Font.PLAIN, 11));
        JPanel statusText = new JPanel();
        statusText.setOpaque(false);
        statusText.setLayout(new BoxLayout(statusText, BoxLayout.Y_AXIS));
        statusText.add(driveLabel); statusText.add(Box.createVerticalStrut(3)); statusText.add(messageLabel);
        statusText.add(Box.createVerticalStrut(3)); statusText.add(capacityLabel);
        // String painting lets the bar show text such as 43% · Scanning instead of only a fill.
        progressBar.setStringPainted(true);
        progressBar.setString("Ready");
        progressBar.setValue(0);
        progressBar.setForeground(new Color(91, 125, 255));
        progressBar.setBackground(new Color(7, 18, 43));
        progressBar.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(76, 190, 255, 210), 1, true), new EmptyBorder(1,1,1,1)));
        progressBar.setPreferredSize(new Dimension(100, 18));
        progressBar.setFont(FontManager.defaultFont(Font.BOLD, 11));
        JPanel statusPanel = new JPanel(new BorderLayout(0, 8));
        statusPanel.setOpaque(false);
        statusPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(75, 125, 220, 145)), new EmptyBorder(7, 9, 7, 9)));
        JLabel statusTitle = new JLabel("SCAN STATUS");
        statusTitle.setForeground(new Color(82, 205, 255));
        statusTitle.setFont(FontManager.defaultFont(Font.BOLD, 12));
        JPanel statusBody = new JPanel(new BorderLayout(10, 4));
        statusBody.setOpaque(false);
        statusBody.add(statusText, BorderLayout.CENTER);
        statusBody.add(progressBar, BorderLayout.SOUTH);
        JLabel scanProgressIcon = new JLabel();
        try {
            URL progressUrl = getClass().getResource("/icons/png/scanner.png");
            if (progressUrl != null) {
                Image progressImage = new ImageIcon(progressUrl).getImage().getScaledInstance(48, 48, Image.SCALE_SMOOTH);
                scanProgressIcon.setIcon(new ImageIcon(progressImage));
            }
        } catch (Exception ignored) {}
        scanProgressIcon.setBorder(new EmptyBorder(0, 8, 0, 4));
        statusPanel.add(statusTitle, BorderLayout.NORTH); statusPanel.add(statusBody, BorderLayout.CENTER);
        statusPanel.add(scanProgressIcon, BorderLayout.EAST);
        // Results table + detail + dark tool buttons
        resultTable.setRowHeight(22);
        resultTable.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        resultTable.setFillsViewportHeight(true);
        resultTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        resultTable.setBackground(new Color(5, 17, 37)); resultTable.setForeground(Color.WHITE);
        resultTable.setGridColor(new Color(76, 126, 160, 70)); resultTable.getTableHeader().setReorderingAllowed(false);
        resultTable.getTableHeader().setBackground(new Color(22, 35, 91)); resultTable.getTableHeader().setForeground(new Color(208, 222, 255));
        resultTable.setSelectionBackground(new Color(65, 55, 145));
        // The Risk column sorts by riskRank rather than by text, so RISK and HIGH REVIEW share
        // rank 0, REVIEW is rank 1, and SAFE or anything else is rank 2.
        rowSorter.setComparator(0, (a, b) -> Integer.compare(riskRank(String.valueOf(a)), riskRank(String.valueOf(b))));
        // Ascending rank is the default sort, so the highest-risk rows stay on top as rows arrive
        // during a scan.
        rowSorter.setSortKeys(Collections.singletonList(new RowSorter.SortKey(0, SortOrder.ASCENDING)));
        resultTable.setRowSorter(rowSorter);

        // Widths follow the column order Risk, File, Finding, Size, Location.
        int[] columnWidths = {105, 150, 190, 75, 280};
        for (int i = 0; i < columnWidths.length; i++) resultTable.getColumnModel().getColumn(i).setPreferredWidth(columnWidths[i]);
        resultTable.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
            @Override public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                                     boolean hasFocus, int row, int column) {
                JLabel cell = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                // Reads column 0 in view coordinates, the same coordinates as row. This works
                // because column reordering is disabled, so view column 0 is always Risk.
                String risk = String.valueOf(table.getValueAt(row, 0));
                // Selected rows keep the table's selection colors; only unselected rows get risk
                // colors. HIGH is matched by prefix, so HIGH REVIEW is red; REVIEW is matched
                // exactly; everything else, SAFE included, is green.
                if (!isSelected) {
                    if (risk.startsWith("HIGH")) { cell.setForeground(new Color(255, 92, 105)); cell.setBackground(new Color(45,16,30)); }
                    else if (risk.equals("REVIEW")) { cell.setForeground(new Color(255, 190, 75)); cell.setBackground(new Color(37,29,15)); }
                    else { cell.setForeground(new Color(155, 220, 190)); cell.setBackground(new Color(3,22,31)); }
                }
                cell.setBorder(new EmptyBorder(2, 5, 2, 5));
                // One renderer instance paints every cell. Non-risk columns must therefore clear
                // the icon, or they would keep the icon set for an earlier risk cell.
                if (column == 0) {
                    if (risk.startsWith("HIGH")) cell.setIcon(new StatusIcon(new Color(255,65,78), true));
                    else if (risk.equals("REVIEW")) cell.setIcon(new StatusIcon(new Color(255,184,55), false));
                    else cell.setIcon(new StatusIcon(new Color(50,210,155), false));
                    cell.setIconTextGap(6);
                } else cell.setIcon(null);
                return cell;
            }
        });

        JScrollPane resultsScroll = new JScrollPane(resultTable);
        resultsScroll.setMinimumSize(new Dimension(280, 190));
        resultsScroll.setPreferredSize(new Dimension(700, 205));
        resultsScroll.setPreferredSize(new Dimension(700, 205)); resultsScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        resultsScroll.getViewport().setBackground(new Color(5, 17, 37));

        // buildDetailPanel also styles, labels and lays out the five action buttons held as
        // fields.
        JPanel detailPanel = buildDetailPanel();
        detailPanel.setMinimumSize(new Dimension(280, 175)); detailPanel.setPreferredSize(new Dimension(700, 190));
        JPanel resultsPanel = new JPanel(); resultsPanel.setOpaque(false); resultsPanel.setLayout(new BoxLayout(resultsPanel, BoxLayout.Y_AXIS));
        JLabel resultsTitle = new JLabel("SCAN RESULTS"); resultsTitle.setForeground(new Color(82, 205, 255));
        resultsTitle.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 13)); resultsTitle.setBorder(new EmptyBorder(5,2,3,2)); resultsTitle.setAlignmentX(Component.LEFT_ALIGNMENT);

        JPanel filterButtons = new JPanel(new FlowLayout(FlowLayout.LEFT, 7, 3));
        filterButtons.setOpaque(false); filterButtons.setAlignmentX(Component.LEFT_ALIGNMENT);
        JButton btnAllFilter = createFilterButton("ALL FILES", new Color(30, 105, 150));
        JButton btnRiskFilter = createFilterButton("RISK", new Color(205, 42, 64));
        JButton btnReviewFilter = createFilterButton("REVIEW", new Color(190, 125, 18));
        JButton btnSafeFilter = createFilterButton("SAFE", new Color(20, 125, 91));
        // Each button passes one of the four filter names that applyFilter recognises.
        btnAllFilter.addActionListener(e -> applyFilter("ALL")); btnRiskFilter.addActionListener(e -> applyFilter("RISK"));
        btnReviewFilter.addActionListener(e -> applyFilter("REVIEW")); btnSafeFilter.addActionListener(e -> applyFilter("SAFE"));
        filterButtons.add(btnAllFilter); filterButtons.add(btnRiskFilter); filterButtons.add(btnReviewFilter); filterButtons.add(btnSafeFilter);
        allCountLabel.setForeground(new Color(160, 220, 255)); riskCountLabel.setForeground(new Color(255, 100, 115));
        reviewCountLabel.setForeground(new Color(255, 195, 80)); safeCountLabel.setForeground(new Color(90, 225, 170));
        for (JLabel countLabel : new JLabel[]{allCountLabel, riskCountLabel, reviewCountLabel, safeCountLabel}) {
            countLabel.setFont(FontManager.defaultFont(Font.BOLD, 11)); countLabel.setBorder(new EmptyBorder(0,4,0,4));
        }
        JPanel counts = new JPanel(new FlowLayout(FlowLayout.RIGHT, 9, 3));
        counts.setOpaque(false); counts.add(allCountLabel); counts.add(riskCountLabel); counts.add(reviewCountLabel); counts.add(safeCountLabel);
        counts.setAlignmentX(Component.LEFT_ALIGNMENT);
        JPanel filterRow = new JPanel(new BorderLayout());
        filterRow.setOpaque(false); filterRow.add(filterButtons, BorderLayout.WEST); filterRow.add(counts, BorderLayout.EAST);
        filterRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        resultsScroll.setAlignmentX(Component.LEFT_ALIGNMENT); detailPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        // BoxLayout honours maximum sizes. Capping the heights keeps the table at 205 pixels and
        // the detail panel at 210, while their widths follow the panel.
        resultsScroll.setMaximumSize(new Dimension(Integer.MAX_VALUE, 205));
        detailPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 210));
        resultsPanel.add(resultsTitle); resultsPanel.add(filterRow); resultsPanel.add(resultsScroll);
        resultsPanel.add(Box.createVerticalStrut(8)); resultsPanel.add(detailPanel);

        JPanel uiFoundation = new JPanel(new BorderLayout(0, 5));
        uiFoundation.setOpaque(false); uiFoundation.add(header, BorderLayout.NORTH);
        uiFoundation.add(drivePanel, BorderLayout.CENTER); uiFoundation.add(statusPanel, BorderLayout.SOUTH);

        JPanel content = new JPanel(new BorderLayout(0, 7));
        content.setOpaque(false); content.add(uiFoundation, BorderLayout.NORTH); content.add(resultsPanel, BorderLayout.CENTER); add(content, BorderLayout.CENTER);

        btnRefresh.addActionListener(e -> refreshDrives());
        // Only labels found in drivePaths change scanRoot. A null selection while the combo is
        // cleared, or an item added while refreshDrives has it disabled, leaves the root in place.
        driveCombo.addActionListener(e -> {
            String label = (String) driveCombo.getSelectedItem();
            if (label != null && drivePaths.containsKey(label) && driveCombo.isEnabled()) {
                scanRoot = drivePaths.get(label);
                driveLabel.setText(scanRoot.toString() + " — selected removable drive");
                updateCapacity();
            }
        });
        // The chooser accepts files as well as directories. A chosen file becomes scanRoot, but
        // startScan, repair and the Defender scan all require a directory and will decline it with
        // a message.
        btnChooseFolder.addActionListener(e -> {
            JFileChooser chooser = new JFileChooser();
            chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
            chooser.setDialogTitle("Select USB drive or folder");
            chooser.setCurrentDirectory(new File("."));
            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                // Marking the root as chosen makes every later refreshDrives keep it instead of
                // switching to the first detected drive.
                scanRoot = chooser.getSelectedFile().toPath(); rootChosen = true;
                driveLabel.setText(scanRoot.toString());
                updateCapacity();
            }
        });

        // Retries detection every 2.2 seconds. A tick is skipped while a refresh is running (combo
        // empty and disabled). An empty combo that is enabled triggers another refreshDrives. The
        // first tick that finds items stops the timer. If no drive is ever found, it keeps
        // retrying.
        refreshDrives(); Timer detectionRetry = new Timer(2200, e -> { if (driveCombo.getItemCount() == 0 && !driveCombo.isEnabled()) return; if (driveCombo.getItemCount()==0) refreshDrives(); else ((Timer)e.getSource()).stop(); }); detectionRetry.setInitialDelay(2200); detectionRetry.start();
        // Ignored during a scan, because the worker is still adding rows. Otherwise it empties the
        // model and resets the counts, the detail text and the progress bar.
        btnClear.addActionListener(e -> {
            if (scanning) return;
            tableModel.setRowCount(0); updateCounts(); detailTitleLabel.setText("Select a scan result");
            detailArea.setText("Select a finding to inspect its category, full path, and recommended action. Heuristic findings are not proof of infection.");
            messageLabel.setText("Results cleared."); progressBar.setValue(0); progressBar.setString("Ready");
        });
        btnScan.addActionListener(e -> startScan());
        // Waits for getValueIsAdjusting to become false, so a drag selection updates the detail
        // only once, when it settles.
        resultTable.getSelectionModel().addListSelectionListener(e -> { if (!e.getValueIsAdjusting()) showSelectedDetail(); });
        quarantineButton.addActionListener(e -> quarantineSelected());
        deleteButton.addActionListener(e -> permanentlyDeleteSelected());
        repairButton.addActionListener(e -> repairUsbShortcuts());
        autoRunButton.addActionListener(e -> enableAutoRunProtection());
        defenderButton.addActionListener(e -> runDefenderScan());
    }

    /**
     * Accepts only an existing directory; otherwise it only reports the problem and the current
     * root stays. A valid drive becomes the chosen root and a scan starts at once. If a scan is
     * already running, startScan returns, so the new drive is selected but not scanned.
     */
    public void onUsbConnected(Path drivePath) {
        if (drivePath == null || !Files.isDirectory(drivePath)) {
            messageLabel.setText("New USB drive could not be accessed. Select it manually to scan.");
            return;
        }
        scanRoot = drivePath; rootChosen = true; driveLabel.setText(drivePath + " — newly connected USB drive"); updateCapacity();
        messageLabel.setText("New USB detected. Automatic USB scan starting…");
        startScan();
    }

    /**
     * Maps risk text to a rank, ignoring case. HIGH REVIEW or RISK gives 0, anything starting with
     * REVIEW gives 1, and anything else (SAFE, empty text, or null) gives 2. Sorting, filtering
     * and the count badges all call it, so the three always agree.
     */
    private static int riskRank(String risk) {
        String upper = risk == null ? "" : risk.toUpperCase(Locale.ROOT);
        if (upper.startsWith("HIGH") || upper.equals("RISK")) return 0;
        if (upper.startsWith("REVIEW")) return 1;
        return 2;
    }

    /**
     * Builds an outline-only button: the content area is not filled, so the panel background shows
     * through. On hover the border alpha rises from 175 to 235 and its width from 1 to 2, while
     * the inner padding drops by one pixel. That keeps the total inset at 7 pixels, so the button
     * does not change size.
     */
    private JButton createFilterButton(String label, Color accent) {
        JButton button = new JButton(label);
        button.setForeground(Color.WHITE); button.setBackground(new Color(19, 35, 76));
        button.setFont(FontManager.defaultFont(Font.BOLD, 10)); button.setFocusPainted(false);
        button.setContentAreaFilled(false); button.setOpaque(false);
        button.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 175), 1, true), new EmptyBorder(6, 12, 6, 12)));
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)); button.setToolTipText("Filter scan results: " + label);
        button.addMouseListener(new MouseAdapter() {
            @Override public void mouseEntered(MouseEvent e) { button.setForeground(new Color(255,255,255)); button.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 235), 2, true), new EmptyBorder(5, 11, 5, 11))); button.repaint(); }
            @Override public void mouseExited(MouseEvent e) { button.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 175), 1, true), new EmptyBorder(6, 12, 6, 12))); button.repaint(); }
        });
        return button;
    }

    /**
     * Installs a row filter on the sorter that keeps rows of rank 0 for RISK, 1 for REVIEW and 2
     * for SAFE; ALL removes the filter. Any other name falls through to the SAFE branch. Only the
     * view changes: counts and file actions still work on model rows.
     */
    private void applyFilter(String filter) {
        currentFilter = filter;
        try {
            if ("ALL".equals(filter)) rowSorter.setRowFilter(null);
            else if ("RISK".equals(filter)) rowSorter.setRowFilter(new RowFilter<DefaultTableModel, Integer>() { @Override public boolean include(Entry<? extends DefaultTableModel, ? extends Integer> entry) { return riskRank(String.valueOf(entry.getValue(0))) == 0; } });
            else if ("REVIEW".equals(filter)) rowSorter.setRowFilter(new RowFilter<DefaultTableModel, Integer>() { @Override public boolean include(Entry<? extends DefaultTableModel, ? extends Integer> entry) { return riskRank(String.valueOf(entry.getValue(0))) == 1; } });
            else rowSorter.setRowFilter(new RowFilter<DefaultTableModel, Integer>() { @Override public boolean include(Entry<? extends DefaultTableModel, ? extends Integer> entry) { return riskRank(String.valueOf(entry.getValue(0))) == 2; } });
        } catch (Exception ignored) {}
    }

    /**
     * Counts every model row and ignores the active filter, so the badges always show totals for
     * the whole result list. Example: rows HIGH REVIEW, REVIEW, SAFE, SAFE give ALL FILES 4, RISK
     * 1, REVIEW 1, SAFE 2.
     */
    private void updateCounts() {
        int riskCount = 0, reviewCount = 0, safeCount = 0;
        for (int i = 0; i < tableModel.getRowCount(); i++) { int rank = riskRank(String.valueOf(tableModel.getValueAt(i, 0))); if (rank == 0) riskCount++; else if (rank == 1) reviewCount++; else safeCount++; }
        allCountLabel.setText("ALL FILES  " + tableModel.getRowCount()); riskCountLabel.setText("RISK  " + riskCount);
        reviewCountLabel.setText("REVIEW  " + reviewCount); safeCountLabel.setText("SAFE  " + safeCount);
    }

    /**
     * Shows an application-modal dialog. setVisible blocks until the dialog is disposed, and only
     * then is accepted[0] read. The one-element array lets the button lambda write the answer.
     * Only Enable Protection sets it to true. Cancel, closing the window, or pressing Enter
     * (Cancel is the default button) all return false.
     */
    private boolean confirmAutoRun(String title, String message, String detail) {
        final boolean[] accepted = {false};
        Window parentWindow = SwingUtilities.getWindowAncestor(this);
        JDialog dialog = new JDialog(parentWindow, title, Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE); dialog.setSize(560, 285);
        dialog.setMinimumSize(new Dimension(500, 260)); dialog.setLocationRelativeTo(this);
        JPanel body = new JPanel(new BorderLayout(0, 12)); body.setBackground(new Color(5, 22, 39)); body.setBorder(new EmptyBorder(18, 20, 16, 20));
        JLabel heading = new JLabel("PROTECTION CONFIRMATION  ·  " + title); heading.setForeground(new Color(255, 195, 75)); heading.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 18));
        body.add(heading, BorderLayout.NORTH);
        JTextArea text = new JTextArea(message); text.setEditable(false); text.setLineWrap(true); text.setWrapStyleWord(true); text.setOpaque(false); text.setForeground(new Color(222, 237, 248)); text.setFont(FontManager.defaultFont(Font.PLAIN, 13)); text.setBorder(new EmptyBorder(8, 0, 4, 0));
        body.add(text, BorderLayout.CENTER);
        JPanel south = new JPanel(new BorderLayout(8, 8)); south.setOpaque(false);
        JLabel detailLabel = new JLabel(detail); detailLabel.setForeground(new Color(255, 190, 95)); detailLabel.setFont(FontManager.defaultFont(Font.PLAIN, 11)); south.add(detailLabel, BorderLayout.NORTH);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0)); buttons.setOpaque(false);
        JButton cancel = new JButton("Cancel"), confirm = new JButton("Enable Protection");
        styleButton(cancel, new Color(55, 79, 101)); styleButton(confirm, new Color(0, 145, 116));
        cancel.addActionListener(e -> dialog.dispose()); confirm.addActionListener(e -> { accepted[0] = true; dialog.dispose(); });
        buttons.add(cancel); buttons.add(confirm); south.add(buttons, BorderLayout.SOUTH); body.add(south, BorderLayout.SOUTH); dialog.setContentPane(body); dialog.getRootPane().setDefaultButton(cancel); dialog.setVisible(true); return accepted[0];
    }

    /**
     * Scales the resource to a size-by-size square. A missing resource or a load failure leaves
     * the button without an icon and raises nothing.
     */
    private void loadIcon(AbstractButton button, String path, int size) {
        try { URL url = getClass().getResource(path); if (url != null) { Image image = new ImageIcon(url).getImage().getScaledInstance(size, size, Image.SCALE_SMOOTH); button.setIcon(new ImageIcon(image)); } } catch (Exception ignored) {}
    }

    /**
     * Sets the preferred width to the larger of 112 pixels and the width at call time plus 18,
     * with the height fixed at 34. On hover the fill lightens and the border becomes 2 pixels at
     * full alpha, with padding reduced by one so the size stays the same. Mouse exit restores the
     * resting look.
     */
    private static void styleButton(JButton button, Color borderColor) {
        button.setForeground(Color.WHITE); button.setBackground(new Color(10, 34, 62)); button.setFocusPainted(false);
        button.setFont(FontManager.defaultFont(Font.BOLD, 11)); button.setContentAreaFilled(true); button.setOpaque(true);
        button.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(new Color(borderColor.getRed(), borderColor.getGreen(), borderColor.getBlue(), 210), 1, true), new EmptyBorder(6, 10, 6, 10)));
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)); button.setPreferredSize(new Dimension(Math.max(112, button.getPreferredSize().width + 18), 34));
        button.addMouseListener(new MouseAdapter() {
            @Override public void mouseEntered(MouseEvent e) { button.setBackground(new Color(18, 58, 91)); button.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(new Color(borderColor.getRed(), borderColor.getGreen(), borderColor.getBlue(), 255), 2, true), new EmptyBorder(5, 9, 5, 9))); button.repaint(); }
            @Override public void mouseExited(MouseEvent e) { button.setBackground(new Color(10, 34, 62)); button.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(new Color(borderColor.getRed(), borderColor.getGreen(), borderColor.getBlue(), 210), 1, true), new EmptyBorder(6, 10, 6, 10))); button.repaint(); }
        });
    }

    /**
     * Builds the selected-file panel around detailTitleLabel and detailArea, and styles the five
     * action buttons held as fields. The text set here replaces the text given in their field
     * initializers. Tooltips describe each action as the methods below perform it.
     */
    private JPanel buildDetailPanel() {
        JPanel panel = new JPanel(new BorderLayout(0, 6)); panel.setBorder(new EmptyBorder(8, 10, 8, 8)); panel.setBackground(new Color(9, 22, 48)); panel.setMinimumSize(new Dimension(270, 175));
        JLabel title = new JLabel("SELECTED FILE"); title.setFont(FontManager.defaultFont(Font.BOLD, 15)); title.setForeground(new Color(70, 205, 255)); detailTitleLabel.setForeground(Color.WHITE);
        detailTitleLabel.setFont(FontManager.defaultFont(Font.BOLD, 14)); detailArea.setEditable(false); detailArea.setLineWrap(true); detailArea.setWrapStyleWord(true);
        detailArea.setOpaque(false); detailArea.setForeground(new Color(205, 222, 236)); detailArea.setFont(FontManager.defaultFont(Font.PLAIN, 12)); detailArea.setCaretPosition(0);
        JPanel top = new JPanel(); top.setOpaque(false); top.setLayout(new BoxLayout(top, BoxLayout.Y_AXIS)); top.add(title); top.add(Box.createVerticalStrut(5)); top.add(detailTitleLabel);
        JScrollPane detailScroll = new JScrollPane(detailArea); detailScroll.setBorder(BorderFactory.createLineBorder(new Color(55, 85, 132))); detailScroll.getViewport().setBackground(new Color(9, 22, 48));
        JPanel buttons = new JPanel(new GridBagLayout()); buttons.setOpaque(false); styleButton(quarantineButton, new Color(0,125,245)); styleButton(deleteButton, new Color(225,43,73)); styleButton(repairButton, new Color(218,130,0)); styleButton(autoRunButton, new Color(105,70,220)); styleButton(defenderButton, new Color(0, 166, 130));
        quarantineButton.setText("Quarantine Selected");
        deleteButton.setText("Permanent Delete");
        repairButton.setText("Repair USB Shortcuts");
        autoRunButton.setText("Enable AutoRun Protection");
        defenderButton.setText("Scan with Microsoft Defender");
        loadIcon(quarantineButton, "/icons/png/security/quarantine.png", 17); loadIcon(deleteButton, "/icons/png/permanent-delete.png", 17);
        loadIcon(repairButton, "/icons/png/security/repair.png", 17); loadIcon(autoRunButton, "/icons/png/security/device-security.png", 17);
        loadIcon(defenderButton, "/icons/png/security/defender.png", 19);
        for (JButton button : new JButton[]{quarantineButton, deleteButton, repairButton, autoRunButton, defenderButton}) {
            button.setHorizontalAlignment(SwingConstants.CENTER);
            button.setIconTextGap(8);
        }
        // Four action buttons share one grid. Each gets weightx 1 so both columns split the width
        // evenly, and ipady adds 3 pixels of height.
        JButton[] detailButtons = {quarantineButton, deleteButton, repairButton, autoRunButton}; GridBagConstraints grid = new GridBagConstraints(); grid.insets = new Insets(3,3,3,3); grid.fill = GridBagConstraints.HORIZONTAL; grid.weightx = 1.0; grid.ipady = 3;
        // Places button i at column i % 2 and row i / 2. For example, index 3 (AutoRun) lands at
        // column 1, row 1.
        for (int i = 0; i < detailButtons.length; i++) { grid.gridx = i % 2; grid.gridy = i / 2; detailButtons[i].setPreferredSize(new Dimension(150, 36)); buttons.add(detailButtons[i], grid); }
        // The Defender button spans both columns on row 2, under the four paired buttons.
        grid.gridx = 0; grid.gridy = 2; grid.gridwidth = 2; defenderButton.setPreferredSize(new Dimension(300, 38)); buttons.add(defenderButton, grid);
        quarantineButton.setToolTipText("Move selected files to the local Rex quarantine folder"); deleteButton.setToolTipText("Permanently delete selected files after a confirmation prompt");
        repairButton.setToolTipText("Quarantine root-level shortcut/autorun launchers and recursively restore Hidden/System attributes on files and folders; does not delete original folders");
        autoRunButton.setToolTipText("Set the current Windows user policy to disable AutoRun/AutoPlay launch behavior; this does not block every malware infection"); defenderButton.setToolTipText("Run a custom scan using Microsoft Defender when available");
        JLabel safetyHint = new JLabel("Review carefully before deleting."); safetyHint.setForeground(new Color(255, 190, 100)); JPanel southWrapper = new JPanel(); southWrapper.setOpaque(false); southWrapper.setLayout(new BoxLayout(southWrapper, BoxLayout.Y_AXIS)); southWrapper.add(buttons); southWrapper.add(Box.createVerticalStrut(4)); southWrapper.add(safetyHint);
        panel.add(top, BorderLayout.NORTH); panel.add(detailScroll, BorderLayout.CENTER); panel.add(southWrapper, BorderLayout.SOUTH); return panel;
    }

    /**
     * Disables the combo, then calls UsbDrives.findUsbDrives on a worker thread. done rebuilds the
     * combo and drivePaths on the event thread. While the combo is disabled, its listener cannot
     * change scanRoot and the retry timer skips its ticks. The status labels change only when no
     * root has been chosen by hand.
     */
    private void refreshDrives() {
        driveCombo.setEnabled(false); if (!rootChosen) { driveLabel.setText("Detecting removable drives…"); messageLabel.setText("Checking connected USB drives in background…"); }
        new SwingWorker<List<Path>, Void>() {
            @Override protected List<Path> doInBackground() throws Exception { return UsbDrives.findUsbDrives(); }
            @Override protected void done() {
                driveCombo.removeAllItems(); drivePaths.clear();
                // Each path is stored in drivePaths before its label is added. Adding the first
                // item to an empty combo selects it and fires the action listener, which ignores it
                // while the combo is disabled.
                try { for (Path drive : get()) { String label = drive.toString() + "  (Removable USB)"; drivePaths.put(label, drive); driveCombo.addItem(label); } }
                catch (Exception ex) { messageLabel.setText("Could not detect USB drives. Use Choose Folder to select one."); }
                // Re-enabled even after a detection failure, so the user can still pick any drive
                // that was added before the failure.
                driveCombo.setEnabled(true);
                // A chosen root wins: the list is refreshed, but scanRoot and its labels stay as
                // they are.
                if (rootChosen) return;
                // With drives, the first label becomes the root. With none, the root is cleared,
                // and the prompt replaces the message only if it still shows the Checking text, so
                // a detection error set just above stays visible.
                if (driveCombo.getItemCount() > 0) { driveCombo.setSelectedIndex(0); scanRoot = drivePaths.get((String) driveCombo.getSelectedItem()); driveLabel.setText(scanRoot + " — detected removable drive"); updateCapacity(); messageLabel.setText("USB drive detected. Ready to scan."); }
                else { scanRoot = null; capacityLabel.setText("Drive capacity: —"); driveLabel.setText("No removable USB drive detected"); if (messageLabel.getText().startsWith("Checking")) messageLabel.setText("Connect a USB drive or choose a folder manually."); }
            }
        }.execute();
    }

    /**
     * Walks the tree twice on a worker thread. The first walk only counts regular files, so
     * progress can be shown as a percentage. The second walk classifies each regular file and
     * publishes one row per file. Rows reach the table through process on the event thread, and
     * progress reaches the bar through the property listener attached below.
     */
    private void startScan() {
        if (scanning) return;
        // Stops with a message when there is no root, or when the root is not a directory, such as
        // a single file picked in the chooser.
        if (scanRoot == null || !Files.isDirectory(scanRoot)) { DialogStyler.showTitledMessage(this, "Select a drive or folder first.", "USB Scan", JOptionPane.INFORMATION_MESSAGE); return; }
        // Earlier results are cleared first, so the counts and rows reflect only this run.
        tableModel.setRowCount(0); updateCounts(); detailTitleLabel.setText("Scanning…"); detailArea.setText("Reviewing individual files. SAFE means no local heuristic matched; it is not a clean bill of health.");
        progressBar.setIndeterminate(false); progressBar.setValue(0); progressBar.setString("0% · Preparing scan"); messageLabel.setText("Preparing file list…");
        // scanning is set before the worker starts, so a second click or an onUsbConnected call
        // during the scan returns at once. The root is made absolute and normalized once, so the
        // atRoot parent comparison below matches real paths.
        scanning = true; final Path root = scanRoot.toAbsolutePath().normalize(); updateCapacity();
        SwingWorker<Integer, Object[]> worker = new SwingWorker<>() {
            @Override protected Integer doInBackground() throws Exception {
                // Counters the anonymous visitors can update, since a local variable captured by
                // them cannot be reassigned. discovered is filled by the counting walk; completed
                // and flagged by the classifying walk.
                AtomicLong discovered = new AtomicLong(); AtomicLong flagged = new AtomicLong(); AtomicLong completed = new AtomicLong();
                // First pass: count regular files so progress can be reported as a percentage.
                Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
                    // Checking for cancellation at each directory and file lets a cancelled worker
                    // end the walk with TERMINATE.
                    @Override public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) { return isCancelled() ? FileVisitResult.TERMINATE : FileVisitResult.CONTINUE; }
                    @Override public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) { if (isCancelled()) return FileVisitResult.TERMINATE; if (attrs.isRegularFile()) discovered.incrementAndGet(); return FileVisitResult.CONTINUE; }
                    // A file that cannot be read is skipped instead of failing the whole walk.
                    @Override public FileVisitResult visitFileFailed(Path file, IOException exc) { return FileVisitResult.CONTINUE; }
                });
                if (isCancelled()) return 0;
                // totalFiles is at least 1, so an empty tree does not divide by zero.
                // setProgress(1) marks the index as done. The status line travels in the same row
                // stream as results, tagged in column 0 so that process can tell it apart.
                long totalFiles = Math.max(1, discovered.get()); setProgress(1); publish(new Object[][] {{"__STATUS__", "", "Index ready · " + discovered.get() + " files", "", ""}});
                // Read once per scan, because it may start a PowerShell process. It is empty when
                // unknown or when not on Windows, which turns off the drive-label test below.
                String volumeLabel = getVolumeLabel(root);
                Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
                    @Override public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) { return isCancelled() ? FileVisitResult.TERMINATE : FileVisitResult.CONTINUE; }
                    @Override public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                        if (isCancelled()) return FileVisitResult.TERMINATE; if (!attrs.isRegularFile()) return FileVisitResult.CONTINUE;
                        // completed numbers files in visit order, from 1 up to totalFiles; it
                        // drives the percentage below.
                        long index = completed.incrementAndGet(); String name = file.getFileName().toString(); String lower = name.toLowerCase(Locale.ROOT);
                        // Takes the text after the last dot, lowercased. For example,
                        // report.final.PDF gives pdf, .hidden gives hidden, and Makefile gives (no
                        // extension).
                        String extension = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "(no extension)"; long size = attrs.size();
                        // A file counts as at the root only when its direct parent equals the
                        // normalized root, so a .lnk inside a subfolder does not. autorun.inf, by
                        // contrast, is matched at any depth.
                        boolean atRoot = file.getParent() != null && file.getParent().equals(root); boolean shortcut = lower.endsWith(".lnk"); boolean autorun = lower.equals("autorun.inf");
                        // Matched by suffix on the lowercased name, so RUN.BAT counts as a script
                        // but a file named only bat does not.
                        boolean script = Set.of(".bat", ".cmd", ".vbs", ".js", ".jse", ".wsf", ".scr", ".pif", ".ps1", ".hta").stream().anyMatch(lower::endsWith);
                        // Drops the four-character .lnk suffix and compares the rest to the volume
                        // label, ignoring case. Example: label MYUSB and file MyUsb.lnk give
                        // myusb, which matches. A blank label never matches.
                        boolean volumeShortcut = atRoot && shortcut && !volumeLabel.isBlank() && lower.substring(0, lower.length() - 4).equalsIgnoreCase(volumeLabel);
                        // A root shortcut is risky when it matches the volume label, is hidden, or
                        // has usb or removable anywhere in its lowercased name.
                        boolean riskyShortcut = atRoot && shortcut && (volumeShortcut || isHidden(file) || lower.contains("usb") || lower.contains("removable"));
                        String risk; String finding;
                        // The first matching rule wins. autorun.inf anywhere is HIGH REVIEW. A
                        // root .lnk is HIGH REVIEW when risky and REVIEW otherwise. A script
                        // extension is REVIEW. Everything else is SAFE, including any .lnk below
                        // the root.
                        if (autorun) { risk = "HIGH REVIEW"; finding = "Autorun configuration"; }
                        else if (atRoot && shortcut) { risk = riskyShortcut ? "HIGH REVIEW" : "REVIEW"; finding = volumeShortcut ? "Drive-label shortcut — classic USB shortcut-malware indicator" : (riskyShortcut ? "Possible USB shortcut-malware pattern" : "Root-level shortcut (.lnk)"); }
                        else if (script) { risk = "REVIEW"; finding = "Executable script"; }
                        else { risk = "SAFE"; finding = "No heuristic indicator"; }
                        // Column 2 combines finding and extension. Example: run.bat gives File ·
                        // Executable script (bat). Column 4 keeps the full path that quarantine
                        // and delete act on later.
                        publish(new Object[][]{{risk, name, "File · " + finding + " (" + extension + ")", formatSize(size), file.toString()}});
                        // The percentage is rounded and clamped to 1..100. Example: the third of
                        // seven files gives round(42.86) = 43.
                        if (!"SAFE".equals(risk)) flagged.incrementAndGet(); int percent = (int) Math.min(100, Math.max(1, Math.round(index * 100.0 / totalFiles))); setProgress(percent); return FileVisitResult.CONTINUE;
                    }
                    @Override public FileVisitResult visitFileFailed(Path file, IOException exc) { return FileVisitResult.CONTINUE; }
                });
                // The worker's result is the number of non-SAFE rows; done shows it as the flagged
                // count.
                return (int) flagged.get();
            }
            // Runs on the event thread with batches of published rows. Status rows only set the
            // message; all others are appended to the model. Counts, bar text and message are then
            // recomputed from the table's row count.
            @Override protected void process(List<Object[]> chunks) { for (Object[] row : chunks) { if ("__STATUS__".equals(row[0])) messageLabel.setText(String.valueOf(row[2])); else tableModel.addRow(row); } updateCounts(); progressBar.setString(progressBar.getValue() + "% · " + tableModel.getRowCount() + " files scanned"); messageLabel.setText("Scanning files · " + tableModel.getRowCount() + " reviewed"); }
            // Clears scanning first, so a later scan can start even when get throws. A cancelled
            // worker or an I/O error from either walk lands in the catch and shows Scan stopped
            // with the error message.
            @Override protected void done() { scanning = false; try { int flagged = get(); progressBar.setIndeterminate(false); progressBar.setValue(100); progressBar.setString("100% · Scan complete"); messageLabel.setText("Scan complete · " + tableModel.getRowCount() + " files · " + flagged + " flagged for review."); } catch (Exception ex) { progressBar.setIndeterminate(false); progressBar.setString("Scan stopped"); messageLabel.setText("Scan could not complete: " + ex.getMessage()); } }
        }; worker.addPropertyChangeListener(propertyChange -> { if ("progress".equals(propertyChange.getPropertyName())) { int percent = (Integer) propertyChange.getNewValue(); progressBar.setValue(percent); progressBar.setString(percent + "% · Scanning"); } }); worker.execute();
    }

    /**
     * Describes the first selected row, or shows a prompt when nothing is selected. The view index
     * is converted to a model index before cellText reads the cells.
     */
    private void showSelectedDetail() {
        int selected = resultTable.getSelectedRow(); if (selected < 0) { detailTitleLabel.setText("Select a scan result"); detailArea.setText("Choose a row to view its path, risk category, and suggested next step."); return; }
        int modelRow = resultTable.convertRowIndexToModel(selected); String risk = cellText(modelRow, 0), name = cellText(modelRow, 1), category = cellText(modelRow, 2), size = cellText(modelRow, 3), location = cellText(modelRow, 4); detailTitleLabel.setText(name);
        String reason;
        // The first phrase found in the lowercased finding decides the assessment, so the specific
        // drive-label shortcut test must come before the generic shortcut one. For example, File ·
        // Root-level shortcut (.lnk) (lnk) gets the shortcut text, and File · No heuristic
        // indicator (txt) gets the informational text.
        if (category.toLowerCase(Locale.ROOT).contains("drive-label shortcut")) reason = "HIGH REVIEW: drive-label shortcut pattern\n\nThis shortcut has the same name as the USB volume label, a common shortcut-malware disguise. Do not open it. The name alone is not proof of infection; inspect its target and scan the drive with Microsoft Defender before quarantining.";
        else if (category.toLowerCase(Locale.ROOT).contains("autorun")) reason = "POSSIBLE RISK: autorun configuration\n\nAn autorun.inf file can reference programs or scripts. Inspect the file and referenced target. Some devices use legitimate autorun files; the label is not a confirmed virus name.";
        else if (category.toLowerCase(Locale.ROOT).contains("shortcut")) reason = "POSSIBLE RISK: shortcut / LNK abuse\n\nUSB shortcut malware may hide original folders and create shortcuts that launch a script or executable. Check the shortcut target and whether original folders are hidden. This scanner does not automatically restore hidden files.";
        else if (category.toLowerCase(Locale.ROOT).contains("script")) reason = "POSSIBLE RISK: runnable script\n\nScripts can execute commands. Treat unknown scripts with caution and inspect their contents before running.";
        else if (category.toLowerCase(Locale.ROOT).contains("executable")) reason = "REVIEW: executable program\n\nThis is a file type that can run code, not a malware verdict. Use Microsoft Defender or another up-to-date antivirus to scan it.";
        else if (category.toLowerCase(Locale.ROOT).contains("archive")) reason = "REVIEW: archive or disk image\n\nThe scanner has not unpacked or signature-scanned its contents.";
        else reason = "INFORMATIONAL FINDING\n\nLarge size or unusual file names are not proof of infection. Confirm that you recognize this file before taking action.";
        // Resetting the caret to 0 scrolls the text area back to the top for each new selection.
        detailArea.setText("Risk: " + risk + "\nCategory: " + category + "\nSize: " + size + "\n\nPath:\n" + location + "\n\nAssessment:\n" + reason + "\n\nRecommended action: If unsure, quarantine first. Permanent deletion cannot be undone from this screen."); detailArea.setCaretPosition(0);
    }

    /**
     * Reads model coordinates; a null cell reads as empty text.
     */
    private String cellText(int row, int column) { Object value = tableModel.getValueAt(row, column); return value == null ? "" : value.toString(); }

    // Model rows in descending order, so removing one does not shift the remaining indexes.
    private List<Integer> selectedModelRows() { int[] view = resultTable.getSelectedRows(); List<Integer> rows = new ArrayList<>(); for (int row : view) rows.add(resultTable.convertRowIndexToModel(row)); rows.sort(Collections.reverseOrder()); return rows; }

    /**
     * Moves the selected files, one at a time on the event thread, into a quarantine folder under
     * the user's home, after an OK/Cancel confirmation. Each success is logged and its row
     * removed. Each failure is collected, so one bad file does not stop the rest, and all failures
     * are shown together at the end.
     */
    private void quarantineSelected() {
        List<Integer> rows = selectedModelRows(); if (rows.isEmpty()) { DialogStyler.showMessage(this, "Select one or more files first."); return; }
        int choice = DialogStyler.showTypedDialog(this, "Move " + rows.size() + " selected file(s) into Rex Protection quarantine?\nFiles will be moved, not executed. Check that you selected the correct files.", "Confirm Quarantine", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE); if (choice != JOptionPane.OK_OPTION) return;
        // The same folder that the shortcut repair below fills, so both share one log.
        Path quarantine = Paths.get(System.getProperty("user.home"), "SolbeZa", "Quarantine"); int moved = 0; List<String> errors = new ArrayList<>();
        try { Files.createDirectories(quarantine); } catch (Exception ex) { DialogStyler.showMessage(this, "Cannot create quarantine folder:\n" + ex.getMessage()); return; }
        for (int row : rows) {
            // The full path in column 4 is the only link from a row back to its file.
            Path source = Paths.get(cellText(row, 4));
            try {
                // Without following links, a symbolic link, a directory or an already missing file
                // all fail this test, so only regular files are moved.
                if (!Files.isRegularFile(source, LinkOption.NOFOLLOW_LINKS)) throw new IOException("Not a regular file");
                // The target name prefixes the original name with a millisecond timestamp and
                // eight UUID characters, so two files with the same name never overwrite each
                // other in quarantine.
                Path target = quarantine.resolve(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss_SSS")) + "_" + UUID.randomUUID().toString().substring(0,8) + "_" + source.getFileName());
                // AtomicMoveNotSupportedException extends FileSystemException, so it must be
                // caught first; it retries as a plain move. Any other refusal from the file system
                // falls back to copy then delete. If that delete fails, the copy is removed and
                // the error rethrown, so that branch never leaves the file in both places.
                try { Files.move(source, target, StandardCopyOption.ATOMIC_MOVE); }
                catch (AtomicMoveNotSupportedException ignored) { Files.move(source, target); }
                catch (FileSystemException ignored) {
                    // Fall back to copy and delete when the move is refused.
                    Files.copy(source, target, StandardCopyOption.COPY_ATTRIBUTES);
                    try { Files.delete(source); } catch (Exception deleteError) { Files.deleteIfExists(target); throw deleteError; }
                    if (Files.exists(source, LinkOption.NOFOLLOW_LINKS)) throw new IOException("Original file still exists after quarantine move");
                }
                // The final check covers every branch above: the source must be gone before the
                // row counts as quarantined.
                if (Files.exists(source, LinkOption.NOFOLLOW_LINKS)) throw new IOException("Quarantine move did not remove original file");
                // Rows are removed by model index. The descending order from selectedModelRows
                // keeps the indexes still to be processed valid.
                logQuarantine(quarantine, source, target); tableModel.removeRow(row); moved++;
            } catch (Exception ex) { errors.add(source + " — " + ex.getMessage()); }
        }
        // The summary lists the moved count and every failure in the detail area; the warning
        // dialog below repeats the failures only when there are some.
        updateCounts(); messageLabel.setText("Quarantined " + moved + " file(s). Location: " + quarantine); detailTitleLabel.setText("Quarantine result"); detailArea.setText("Moved " + moved + " selected file(s) to:\n" + quarantine + (errors.isEmpty()?"":"\n\nFailed:\n" + String.join("\n", errors)));
        if (!errors.isEmpty()) DialogStyler.showTitledMessage(this, "Quarantined " + moved + " file(s). Some files could not be moved:\n" + String.join("\n", errors), "Quarantine", JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Appends one tab-separated line (time, source, target), creating the log on first use. A
     * logging failure is ignored, so it never undoes or blocks a completed move.
     */
    private void logQuarantine(Path qdir, Path src, Path tgt) { try { Files.writeString(qdir.resolve("quarantine-log.txt"), LocalDateTime.now() + "\t" + src + "\t" + tgt + System.lineSeparator(), StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND); } catch (Exception ignored) {} }

    /**
     * Deletes the selected files after a Yes/No confirmation, but only files that lie under the
     * current scan root. Each row is tried on its own. Rows are removed on success or when the
     * file is already gone, and every refusal or failure is listed at the end.
     */
    private void permanentlyDeleteSelected() {
        List<Integer> rows = selectedModelRows(); if (rows.isEmpty()) { DialogStyler.showMessage(this, "Select one or more files first."); return; }
        int choice = DialogStyler.showTypedDialog(this, "PERMANENTLY DELETE " + rows.size() + " selected file(s)?\nThis cannot be undone. Directory entries and original folders will not be deleted. If unsure, choose Quarantine.", "Permanent Delete Confirmation", JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE); if (choice != JOptionPane.YES_OPTION) return;
        int deleted = 0; List<String> errors = new ArrayList<>();
        for (int row : rows) {
            Path raw;
            // Normalizing resolves . and .. segments, so the scan-root test below compares the
            // real shape of the path.
            try { raw = Paths.get(cellText(row, 4)).toAbsolutePath().normalize(); }
            catch (Exception ex) { errors.add(cellText(row, 4) + " — invalid path: " + ex.getMessage()); continue; }
            try {
                if (scanRoot == null) throw new IOException("No scan root is selected");
                // Path.startsWith compares whole name elements: with root E:\USB, the path
                // E:\USB2\x is refused while E:\USB\x passes. Rows left from a scan of an earlier
                // root are refused once the root has changed.
                if (!raw.startsWith(scanRoot.toAbsolutePath().normalize())) throw new IOException("Refused: path is outside the currently selected scan root");
                BasicFileAttributes attrs;
                // Attributes are read without following links, so a link is judged as itself. A
                // file that is already gone has its stale row removed and is reported as a note.
                try { attrs = Files.readAttributes(raw, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS); }
                catch (NoSuchFileException absent) { tableModel.removeRow(row); errors.add(raw + " — already absent; removed stale result from the list"); continue; }
                // Real directories are refused. A link to a directory passes, and only the link is
                // removed.
                if (attrs.isDirectory() && !attrs.isSymbolicLink()) throw new IOException("Refused to delete a directory");
                // A symbolic link is deleted itself, never its target.
                boolean done = Files.deleteIfExists(raw);
                // Falls back to PowerShell when Java reports nothing deleted or the entry is still
                // there. Off Windows that fallback throws, and the message lands in this file's
                // error list.
                if (!done || Files.exists(raw, LinkOption.NOFOLLOW_LINKS)) deleteViaPowerShell(raw);
                // The last check, after both attempts, decides success. A file that is still
                // present keeps its row.
                if (Files.exists(raw, LinkOption.NOFOLLOW_LINKS)) throw new IOException("Windows still reports this file/link after Java and PowerShell delete attempts. It may be locked, protected, or recreated by a running process.");
                tableModel.removeRow(row); deleted++;
            } catch (Exception ex) { errors.add(raw + " — " + ex.getMessage()); }
        }
        updateCounts(); messageLabel.setText("Permanently deleted " + deleted + " file(s)." + (errors.isEmpty()?"":" Some failed or were already absent.")); detailTitleLabel.setText("Delete result"); detailArea.setText("Permanently deleted " + deleted + " file(s)." + (errors.isEmpty()?"":"\n\nFailed / notes:\n" + String.join("\n", errors)));
        if (!errors.isEmpty()) DialogStyler.showTitledMessage(this, "Deleted " + deleted + " file(s). Some failed or were already absent:\n" + String.join("\n", errors), "Delete", JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Deletes one path through a PowerShell child process. It throws unless the process exits with
     * 0 within 10 seconds and prints the success marker. Off Windows it throws at once, without
     * starting a process.
     */
    private static void deleteViaPowerShell(Path path) throws Exception {
        if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win"))
            throw new IOException("File remains; PowerShell fallback is only available on Windows.");
        // Pass the path as Base64 UTF-16LE so that special characters in it are never
        // interpreted by the PowerShell parser.
        String script = "$p=[Text.Encoding]::Unicode.GetString([Convert]::FromBase64String('" + Base64.getEncoder().encodeToString(path.toString().getBytes(StandardCharsets.UTF_16LE)) + "'));if(Test-Path -LiteralPath $p){Remove-Item -LiteralPath $p -Force -ErrorAction Stop};if(Test-Path -LiteralPath $p){throw 'Path remains after Remove-Item'}; 'REX_DELETE_OK'";
        // -EncodedCommand takes Base64 of UTF-16LE text, so the whole script is encoded that way.
        // The path inside it was encoded separately and is decoded by the script.
        String encoded = Base64.getEncoder().encodeToString(script.getBytes(StandardCharsets.UTF_16LE));
        // -NoProfile keeps profile scripts from running, -NonInteractive stops any prompt from
        // waiting for input, and merged stderr puts PowerShell's error text into the thrown
        // message.
        Process process = new ProcessBuilder("powershell.exe", "-NoProfile", "-NonInteractive", "-ExecutionPolicy", "Bypass", "-EncodedCommand", encoded).redirectErrorStream(true).start();
        // On timeout the child is killed and the delete is reported as failed.
        if (!process.waitFor(10, TimeUnit.SECONDS)) { process.destroyForcibly(); throw new IOException("PowerShell deletion timed out"); }
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        // Both a non-zero exit and a missing marker count as failure. The thrown message is the
        // captured output, or a generic text when there is none.
        if (process.exitValue() != 0 || !output.contains("REX_DELETE_OK"))
            throw new IOException(output.isBlank() ? "PowerShell could not delete the selected file/link" : output);
    }

    /**
     * Shows total and usable space of the file store that holds scanRoot; for a plain folder this
     * is its whole volume. No root shows a dash, and a lookup error shows unavailable. Example:
     * 32,000,000,000 bytes total shows as 29.80 GB.
     */
    private void updateCapacity() { if (scanRoot == null) { capacityLabel.setText("Drive capacity: —"); return; } try { FileStore store = Files.getFileStore(scanRoot); capacityLabel.setText("Drive capacity: " + formatSize(store.getTotalSpace()) + " total · " + formatSize(store.getUsableSpace()) + " free"); } catch (Exception ex) { capacityLabel.setText("Drive capacity: unavailable"); } }

    /**
     * Quarantines root-level autorun.inf files and launcher shortcuts, clears Hidden and System
     * attributes across the drive, and then rescans. Candidates are gathered on the event thread
     * before the confirmation dialog, so the dialog can state their count. The rest runs on a
     * worker while the repair, quarantine and delete buttons are disabled.
     */
    private void repairUsbShortcuts() {
        if (scanRoot == null || !Files.isDirectory(scanRoot)) { DialogStyler.showMessage(this, "Select a USB drive or folder first."); return; }
        // The root is made absolute and normalized, and the volume label is read once here. The
        // worker reuses both, captured in the loop conditions below.
        Path root = scanRoot.toAbsolutePath().normalize(); List<Path> candidates = new ArrayList<>(); String volumeLabel = getVolumeLabel(root);
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(root)) {
            for (Path path : stream) {
                String lower = path.getFileName().toString().toLowerCase(Locale.ROOT);
                // Only regular files qualify; folders and links at the root are left alone.
                if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) continue;
                // The same label test as in the scan: the name minus .lnk, compared to the volume
                // label ignoring case, and never matching when the label is blank.
                boolean volumeShortcut = lower.endsWith(".lnk") && !volumeLabel.isBlank()
                        && lower.substring(0, lower.length() - 4).equalsIgnoreCase(volumeLabel);
                // The label match short-circuits first. isSuspiciousShortcut starts a PowerShell
                // process of up to 3 seconds for each remaining shortcut, and here it runs on the
                // event thread.
                if (lower.equals("autorun.inf") || (lower.endsWith(".lnk") && (volumeShortcut || isSuspiciousShortcut(path)))) candidates.add(path);
            }
        } catch (Exception ex) { DialogStyler.showMessage(this, "Could not inspect USB root:\n" + ex.getMessage()); return; }
        int choice = DialogStyler.showTypedDialog(this, "Shortcut repair will:\n• Quarantine autorun.inf and root .lnk shortcuts whose target/arguments look like script launchers or match the USB volume label (" + candidates.size() + " candidate(s))\n• Recursively remove Hidden/System attributes from normal files and folders on this selected drive\n• Skip Windows-managed folders such as System Volume Information and $RECYCLE.BIN\n• Preserve file contents; it will not format the drive\n\nReview the drive first and keep a backup. Continue?", "Repair USB Shortcut Issue", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE); if (choice != JOptionPane.YES_OPTION) return;
        // Disabling quarantine and delete keeps those actions from running on files while the
        // worker is moving them.
        repairButton.setEnabled(false); quarantineButton.setEnabled(false); deleteButton.setEnabled(false); messageLabel.setText("Repairing shortcut indicators; original data will be preserved…");
        new SwingWorker<String, Void>() {
            // Quarantines the candidates, clears attributes through repairAttributes, and then up
            // to three times waits one second, re-lists the root and quarantines any launchers
            // that have reappeared. It stops early once a round finds none. A final listing feeds
            // the report. Per-file failures are collected, but an exception from repairAttributes
            // (off Windows or a timeout) ends the worker even though earlier moves already
            // happened.
            @Override protected String doInBackground() throws Exception {
                // The same quarantine folder as quarantineSelected.
                Path quarantine = Paths.get(System.getProperty("user.home"), "SolbeZa", "Quarantine"); Files.createDirectories(quarantine);
                int moved = 0; new AtomicInteger(); List<String> errors = new ArrayList<>();
                for (Path shortcut : candidates) {
                    try {
                        if (!Files.exists(shortcut, LinkOption.NOFOLLOW_LINKS)) continue;
                        // The USB_SHORTCUT_ prefix plus timestamp and UUID characters marks repair
                        // moves in the folder and keeps their names unique.
                        Path target = quarantine.resolve("USB_SHORTCUT_" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss_SSS")) + "_" + UUID.randomUUID().toString().substring(0,8) + "_" + shortcut.getFileName());
                        // A refused move falls back to copy then delete. If that delete fails, the
                        // exception is recorded for this file and the copy stays in quarantine.
                        try { Files.move(shortcut, target); } catch (FileSystemException ignored) { Files.copy(shortcut, target, StandardCopyOption.COPY_ATTRIBUTES); Files.delete(shortcut); }
                        // Confirm that the original launcher actually left the USB root.
                        if (Files.exists(shortcut, LinkOption.NOFOLLOW_LINKS)) throw new IOException("Original launcher still exists");
                        // Only a verified move is logged and counted.
                        logQuarantine(quarantine, shortcut, target); moved++;
                    } catch (Exception ex) { errors.add(shortcut.getFileName() + ": " + ex.getMessage()); }
                }
                // The array order is fixed by the script's result line: inspected, unhidden,
                // failed, already visible, recovered by attrib.
                int[] attributeResult = repairAttributes(root); int inspectedItems = attributeResult[0], repairedItems = attributeResult[1], attributeErrors = attributeResult[2]; int alreadyVisibleItems = attributeResult[3]; int recoveredByAttribCommand = attributeResult[4];
                // Launcher files may be recreated by a running process, so re-check the root
                // a bounded number of times and quarantine any that reappear.
                List<String> reappearedLaunchers = new ArrayList<>(); for (int round = 0; round < 3; round++) { try { Thread.sleep(1000L); } catch (InterruptedException e) { Thread.currentThread().interrupt(); break; } List<Path> liveCandidates = new ArrayList<>(); try (DirectoryStream<Path> stream = Files.newDirectoryStream(root)) { for (Path path : stream) { String lower = path.getFileName().toString().toLowerCase(Locale.ROOT); if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) continue; boolean volumeShortcut = lower.endsWith(".lnk") && !volumeLabel.isBlank() && lower.substring(0, lower.length() - 4).equalsIgnoreCase(volumeLabel); if (lower.equals("autorun.inf") || (lower.endsWith(".lnk") && (volumeShortcut || isSuspiciousShortcut(path)))) liveCandidates.add(path); } } catch (Exception ex) { errors.add("Could not re-check USB root: " + ex.getMessage()); break; } if (liveCandidates.isEmpty()) { reappearedLaunchers.clear(); break; } reappearedLaunchers.clear(); for (Path shortcut : liveCandidates) { reappearedLaunchers.add(shortcut.getFileName().toString()); try { if (!Files.exists(shortcut, LinkOption.NOFOLLOW_LINKS)) continue; Path target = quarantine.resolve("USB_SHORTCUT_REAPPEARED_" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss_SSS")) + "_" + UUID.randomUUID().toString().substring(0,8) + "_" + shortcut.getFileName()); try { Files.move(shortcut, target); } catch (FileSystemException ignored) { Files.copy(shortcut, target, StandardCopyOption.COPY_ATTRIBUTES); Files.delete(shortcut); } if (Files.exists(shortcut, LinkOption.NOFOLLOW_LINKS)) throw new IOException("Launcher still exists after retry quarantine"); logQuarantine(quarantine, shortcut, target); moved++; } catch (Exception ex) { errors.add("Reappearing launcher " + shortcut.getFileName() + ": " + ex.getMessage()); } } }
                // Lists the root once more with the same candidate rules, and reports every name
                // found as still present. It reuses the list object from the re-check loop after
                // clearing it.
                List<String> rootShortcutsAfterRepair = reappearedLaunchers; rootShortcutsAfterRepair.clear(); try (DirectoryStream<Path> stream = Files.newDirectoryStream(root)) { for (Path path : stream) { String lower = path.getFileName().toString().toLowerCase(Locale.ROOT); if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) continue; boolean volumeShortcut = lower.endsWith(".lnk") && !volumeLabel.isBlank() && lower.substring(0, lower.length() - 4).equalsIgnoreCase(volumeLabel); if (lower.equals("autorun.inf") || (lower.endsWith(".lnk") && (volumeShortcut || isSuspiciousShortcut(path)))) rootShortcutsAfterRepair.add(path.getFileName().toString()); } } catch (Exception ex) { errors.add("Final USB-root verification failed: " + ex.getMessage()); }
                // The report combines the moved count, the five attribute counts, any launchers
                // left at the root, and the collected errors.
                return "Shortcut repair finished.\nQuarantined suspicious launcher files: " + moved + "\nFiles/folders inspected by Windows PowerShell: " + inspectedItems + "\nFiles/folders unhidden: " + repairedItems + "\nItems already visible: " + alreadyVisibleItems + "\nRecovered using Windows attrib fallback: " + recoveredByAttribCommand + "\nAttribute/inspection errors reported by Windows: " + attributeErrors + "\nRoot launchers still present after repair: " + (rootShortcutsAfterRepair.isEmpty() ? "None detected at USB root after repair checks." : String.join(", ", rootShortcutsAfterRepair) + " (may be recreated by a running host process)") + (errors.isEmpty() ? "" : "\n\nQuarantine/manual-review issues:\n" + String.join("\n", errors)) + "\n\nNo original folders or business data were intentionally deleted.\n\nIf the same shortcut returns after removal, disconnect the USB safely and scan the HOST PC; a running process may be recreating it. Do not double-click the shortcut. This tool cannot guarantee prevention of every future infection.";
            }
            // Re-enables the three buttons in every outcome. On success it shows the report and
            // starts a fresh scan, so the table reflects the moved and unhidden files.
            @Override protected void done() { repairButton.setEnabled(true); quarantineButton.setEnabled(true); deleteButton.setEnabled(true); try { String report = get(); detailTitleLabel.setText("Shortcut Repair Result"); detailArea.setText(report); messageLabel.setText("Shortcut repair finished; check verification counts and any remaining root shortcut."); DialogStyler.showTitledMessage(UsbScanPanel.this, report, "USB Shortcut Repair", JOptionPane.INFORMATION_MESSAGE); startScan(); } catch (Exception ex) { messageLabel.setText("Shortcut repair failed."); DialogStyler.showTitledMessage(UsbScanPanel.this, "Repair failed: " + ex.getMessage(), "USB Shortcut Repair", JOptionPane.ERROR_MESSAGE); } }
        }.execute();
    }

    /**
     * Runs one PowerShell script that walks the root recursively and clears Hidden and System
     * bits, then parses its result line into five counts. It throws off Windows, after a
     * 240-second timeout, or when no well-formed result line appears.
     */
    private static int[] repairAttributes(Path root) throws Exception {
        if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")) throw new IOException("Recursive Windows attribute repair is available only on Windows.");
        // The script uses this text to cut each item's full path down to a path relative to the
        // root.
        String rootText = root.toAbsolutePath().normalize().toString();
        // The root arrives as Base64 of UTF-8. Each item whose first relative path segment names a
        // Windows-managed folder is skipped. For every other item the Hidden and System bits are
        // cleared and re-read; if they are still set, attrib.exe -h -s -r is tried, and success
        // counts in both changed and fallback. The counts are printed as one pipe-separated line
        // after a marker.
        String script = "$ErrorActionPreference='Stop';$r=[Text.Encoding]::UTF8.GetString([Convert]::FromBase64String('" + Base64.getEncoder().encodeToString(rootText.getBytes(StandardCharsets.UTF_8)) + "'));$seen=0;$changed=0;$failed=0;$already=0;$fallback=0;$skip=@('System Volume Information','$RECYCLE.BIN','RECYCLER');try{$items=Get-ChildItem -LiteralPath $r -Force -Recurse -ErrorAction SilentlyContinue;foreach($i in $items){$rel=$i.FullName.Substring($r.TrimEnd('\\').Length).TrimStart('\\');$first=($rel -split '\\\\')[0];if($skip -contains $first){continue};$seen++;try{$a=[IO.File]::GetAttributes($i.FullName);$mask=([IO.FileAttributes]::Hidden -bor [IO.FileAttributes]::System);if(($a -band $mask) -eq 0){$already++;continue};$n=$a -band (-bnot $mask);[IO.File]::SetAttributes($i.FullName,$n);$verify=[IO.File]::GetAttributes($i.FullName);if(($verify -band $mask) -eq 0){$changed++}else{$failed++;try{$null=& attrib.exe -h -s -r $i.FullName 2>&1;$v=[IO.File]::GetAttributes($i.FullName);if(($v -band $mask) -eq 0){$changed++;$fallback++}}catch{}}}catch{$failed++;try{$null=& attrib.exe -h -s -r $i.FullName 2>&1;$v=[IO.File]::GetAttributes($i.FullName);if(($v -band ([IO.FileAttributes]::Hidden -bor [IO.FileAttributes]::System)) -eq 0){$changed++;$fallback++;$failed--}}catch{}}}}catch{Write-Output ('REXENUMERROR|'+$_.Exception.Message)};Write-Output ('REXRESULT|'+$seen+'|'+$changed+'|'+$failed+'|'+$already+'|'+$fallback)";
        // Encoded as UTF-16LE Base64 because -EncodedCommand requires it, as in
        // deleteViaPowerShell.
        String encoded = Base64.getEncoder().encodeToString(script.getBytes(StandardCharsets.UTF_16LE));
        Process process = new ProcessBuilder("powershell.exe", "-NoProfile", "-NonInteractive", "-ExecutionPolicy", "Bypass", "-EncodedCommand", encoded).redirectErrorStream(true).start();
        // On timeout the child is killed, so a huge or hung drive cannot hold the worker forever.
        if (!process.waitFor(240, TimeUnit.SECONDS)) { process.destroyForcibly(); throw new IOException("USB attribute repair timed out after 240 seconds."); }
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        // \R matches any line break, and the first marker line with at least six fields wins.
        // Example: marker|120|8|1|111|2 gives {120, 8, 1, 111, 2}.
        for (String line : output.split("\\R")) {
            if (!line.startsWith("REXRESULT|")) continue;
            String[] parts = line.split("\\|");
            if (parts.length >= 6) return new int[] {Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), Integer.parseInt(parts[3]), Integer.parseInt(parts[4]), Integer.parseInt(parts[5])};
        }
        // The captured output is appended to the message, so any PowerShell error text reaches the
        // user.
        throw new IOException("Windows could not return repair statistics. " + output);
    }

    /**
     * Asks PowerShell's WScript.Shell COM object for the shortcut's target path and arguments. It
     * returns true when the lowercased text names a script host, command shell, rundll32 or
     * regsvr32, a script extension, or an encoded-command switch. It returns false off Windows,
     * after a 3-second timeout, or on any failure, so an unreadable shortcut is not flagged.
     */
    private static boolean isSuspiciousShortcut(Path shortcut) {
        if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")) return false;
        try {
            // The path is passed as Base64 of UTF-16LE and decoded by the script, so quotes or
            // spaces in the file name cannot break the command text.
            String script = "$p=[Text.Encoding]::Unicode.GetString([Convert]::FromBase64String('" + Base64.getEncoder().encodeToString(shortcut.toAbsolutePath().toString().getBytes(StandardCharsets.UTF_16LE)) + "')); $s=(New-Object -ComObject WScript.Shell).CreateShortcut($p); ($s.TargetPath+' '+$s.Arguments)";
            Process process = new ProcessBuilder("powershell.exe", "-NoProfile", "-NonInteractive", "-Command", script).redirectErrorStream(true).start();
            if (!process.waitFor(3, TimeUnit.SECONDS)) { process.destroyForcibly(); return false; }
            String target = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).toLowerCase(Locale.ROOT);
            return target.contains("wscript") || target.contains("cscript") || target.contains("powershell") || target.contains("pwsh") || target.contains("cmd.exe") || target.contains("mshta") || target.contains("rundll32") || target.contains("regsvr32") || target.contains(".vbs") || target.contains(".js") || target.contains(".jse") || target.contains(".hta") || target.contains("-enc") || target.contains("-encodedcommand");
        } catch (Exception ignored) { return false; }
    }

    /**
     * Asks Microsoft Defender for a custom scan of the root, after a Yes/No confirmation, and
     * shows Defender's output as the report. The wait runs on a worker thread with only the
     * Defender button disabled.
     */
    private void runDefenderScan() {
        if (scanRoot == null || !Files.isDirectory(scanRoot)) { DialogStyler.showMessage(this, "Select a USB drive or folder first."); return; }
        Path target = scanRoot.toAbsolutePath().normalize(); int choice = DialogStyler.showTypedDialog(this, "Run a Microsoft Defender custom scan on:\n" + target + "\n\nThis uses Windows security intelligence if Microsoft Defender is active. It may take several minutes. Continue?", "Microsoft Defender USB Scan", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE); if (choice != JOptionPane.YES_OPTION) return;
        defenderButton.setEnabled(false); messageLabel.setText("Starting Microsoft Defender custom scan…");
        new SwingWorker<String, Void>() {
            @Override protected String doInBackground() throws Exception {
                String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT); if (!os.contains("win")) throw new IOException("Windows only");
                // Single quotes in the path are doubled, as a PowerShell single-quoted string
                // requires. exit 2 in the catch makes the process exit value non-zero on error.
                String script = "try { Start-MpScan -ScanType CustomScan -ScanPath '" + target.toString().replace("'", "''") + "' -ErrorAction Stop; 'Defender scan command completed.' } catch { 'DEFENDER_SCAN_ERROR: ' + $_.Exception.Message; exit 2 }";
                Process process = new ProcessBuilder("powershell.exe", "-NoProfile", "-NonInteractive", "-Command", script).redirectErrorStream(true).start();
                // Waits up to 15 minutes. On timeout the process is killed and the user is pointed
                // to Windows Security for status.
                if (!process.waitFor(15, TimeUnit.MINUTES)) { process.destroyForcibly(); throw new IOException("Defender scan did not finish within 15 minutes; check Windows Security for status."); }
                String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
                // Either a non-zero exit or the error marker in the output fails the request. The
                // output, or a generic message when there is none, becomes the error text.
                if (process.exitValue() != 0 || output.contains("DEFENDER_SCAN_ERROR:")) throw new IOException(output.isBlank() ? "Defender scan could not start. Check whether Microsoft Defender is active." : output);
                return "Microsoft Defender scan request completed for:\n" + target + "\n\n" + output + "\n\nOpen Windows Security → Virus & threat protection → Protection history to review any detections. Rex heuristic findings are not a replacement for Defender's verdict.";
            }
            // Re-enables the button either way. On failure it suggests the File Explorer
            // context-menu scan as an alternative.
            @Override protected void done() { defenderButton.setEnabled(true); try { String report = get(); detailTitleLabel.setText("Microsoft Defender Scan"); detailArea.setText(report); messageLabel.setText("Defender scan command completed; review Windows Security for detections."); DialogStyler.showTitledMessage(UsbScanPanel.this, report, "Microsoft Defender Scan", JOptionPane.INFORMATION_MESSAGE); } catch (Exception ex) { messageLabel.setText("Microsoft Defender scan could not be started."); DialogStyler.showTitledMessage(UsbScanPanel.this, "Could not complete Defender scan request:\n" + ex.getMessage() + "\n\nYou can still right-click the USB drive in File Explorer and choose Scan with Microsoft Defender.", "Microsoft Defender Scan", JOptionPane.WARNING_MESSAGE); } }
        }.execute();
    }

    /**
     * Writes the NoDriveTypeAutoRun value for the current user through reg.exe, after the custom
     * confirmation dialog. Off Windows it only shows a message. The registry call runs on a worker
     * thread with the AutoRun button disabled.
     */
    private void enableAutoRunProtection() {
        if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")) { DialogStyler.showMessage(this, "This protection is available on Windows only."); return; }
        if (!confirmAutoRun("Enable USB AutoRun Protection", "Enable a Windows policy for the current user that disables AutoRun/AutoPlay behavior for drives?\n\nThis reduces automatic-launch risk, but does not stop every USB virus, replace antivirus, or prevent a user from manually opening a malicious shortcut. No files will be deleted.", "This changes a Windows policy for the current user.")) return;
        autoRunButton.setEnabled(false); messageLabel.setText("Applying current-user AutoRun restriction…");
        new SwingWorker<String, Void>() {
            @Override protected String doInBackground() throws Exception {
                String keyCommand = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Policies\\Explorer"; // 255 disables AutoRun for all drive types
                // /t REG_DWORD /d 255 sets the value, and /f overwrites any existing value without
                // a prompt.
                Process process = new ProcessBuilder("reg.exe", "add", keyCommand, "/v", "NoDriveTypeAutoRun", "/t", "REG_DWORD", "/d", "255", "/f").redirectErrorStream(true).start();
                // reg.exe gets 8 seconds; on timeout it is killed and the change is reported as
                // failed.
                if (!process.waitFor(8, TimeUnit.SECONDS)) { process.destroyForcibly(); throw new IOException("Registry command timed out"); }
                String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
                // A non-zero exit fails the change, with reg.exe's own output as the message when
                // there is any.
                if (process.exitValue() != 0) throw new IOException(output.isBlank() ? "Registry update failed" : output);
                return "Windows AutoRun restriction enabled for the current user.\n\nThis reduces AutoRun-based launch behavior, but it cannot guarantee that USB malware will never return. Keep Microsoft Defender updated, scan the USB and host PC, and never open unknown .lnk/.vbs/.js files.\n\n" + output;
            }
            // Re-enables the button either way, and shows reg.exe's output inside the success
            // report.
            @Override protected void done() { autoRunButton.setEnabled(true); try { String report = get(); detailTitleLabel.setText("USB Prevention"); detailArea.setText(report); messageLabel.setText("Windows AutoRun restriction enabled for current user."); DialogStyler.showTitledMessage(UsbScanPanel.this, report, "USB AutoRun Protection", JOptionPane.INFORMATION_MESSAGE); } catch (Exception ex) { messageLabel.setText("Could not enable AutoRun restriction."); DialogStyler.showTitledMessage(UsbScanPanel.this, "Could not enable the Windows policy:\n" + ex.getMessage(), "USB AutoRun Protection", JOptionPane.ERROR_MESSAGE); } }
        }.execute();
    }

    /**
     * Returns the file-system label of the drive letter at the start of the root's path. It
     * returns empty text off Windows, for paths not starting with a letter and colon such as UNC
     * paths, after a 3-second timeout, or on any failure. Only the first character is used, so
     * E:\Backup reads the label of drive E.
     */
    private static String getVolumeLabel(Path root) { if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")) return ""; try { String text = root.toAbsolutePath().normalize().toString(); if (text.length() < 2 || text.charAt(1) != ':') return ""; String script = "(Get-Volume -DriveLetter '" + text.substring(0,1).replace("'","''") + "' -ErrorAction SilentlyContinue | Select-Object -First 1 -ExpandProperty FileSystemLabel)"; Process process = new ProcessBuilder("powershell.exe", "-NoProfile", "-NonInteractive", "-Command", script).redirectErrorStream(true).start(); if (!process.waitFor(3, TimeUnit.SECONDS)) { process.destroyForcibly(); return ""; } return new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim(); } catch (Exception ignored) { return ""; } }

    /**
     * Any failure counts as not hidden, so an unreadable file is not flagged as a risky shortcut
     * on that ground.
     */
    private static boolean isHidden(Path path) { try { return Files.isHidden(path); } catch (Exception ignored) { return false; } }

    /**
     * Uses 1024-based thresholds. Examples: 900 gives 900 B, 1536 gives 1.5 KB, 5,000,000 gives
     * 4.8 MB, and 3,221,225,472 gives 3.00 GB. The GB threshold, 1073741824, still fits in an int.
     */
    private static String formatSize(long bytes) { if (bytes < 1024) return bytes + " B"; if (bytes < 1024 * 1024) return new DecimalFormat("0.0").format(bytes / 1024.0) + " KB"; if (bytes < 1024 * 1024 * 1024) return new DecimalFormat("0.0").format(bytes / 1048576.0) + " MB"; return new DecimalFormat("0.00").format(bytes / 1073741824.0) + " GB"; }
    /**
     * Draws a 16 by 16 marker for the Risk column: a filled circle with a white exclamation mark
     * when danger is set, otherwise a filled triangle with a dark one.
     */
    private static final class StatusIcon implements Icon {
        private final Color color; private final boolean danger;
        StatusIcon(Color color, boolean danger) { this.color = color; this.danger = danger; }
        @Override public int getIconWidth() { return 16; }
        @Override public int getIconHeight() { return 16; }
        @Override public void paintIcon(Component c, Graphics g, int x, int y) {
            // Drawing on a copy of the Graphics, disposed in finally, keeps the antialiasing hint,
            // color and stroke from leaking into the renderer's later painting.
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON); g2.setColor(color);
                if (danger) { g2.fillOval(x + 1, y + 1, 14, 14); g2.setColor(Color.WHITE); g2.setStroke(new BasicStroke(2.0f)); g2.drawLine(x + 8, y + 4, x + 8, y + 9); g2.fillOval(x + 7, y + 11, 2, 2); }
                else { g2.fillPolygon(new int[]{x + 8, x + 15, x + 1}, new int[]{y + 1, y + 14, y + 14}, 3); g2.setColor(new Color(20, 25, 30)); g2.setStroke(new BasicStroke(1.8f)); g2.drawLine(x + 8, y + 5, x + 8, y + 9); g2.fillOval(x + 7, y + 11, 2, 2); }
            } finally {
                g2.dispose();
            }
        }
    }

}
