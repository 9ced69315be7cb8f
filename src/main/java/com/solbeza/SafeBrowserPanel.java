/*
 * Swing panel that lets a user browse a removable drive or a chosen folder, see a heuristic risk
 * status for each entry, and act on one selected file without launching it. Choosing a drive or
 * folder rebuilds a folder tree that fills in as it expands, and starts a background load of that
 * folder's entries into allEntries. refreshTable then sorts and filters those entries by the
 * active status button and the search text, and updateCounts keeps the button totals in step.
 * Selecting a table row fills the details pane. The footer buttons preview text or images in-app,
 * copy a file off the device only after a Windows security scan returns no detection, or move the
 * file into a quarantine folder under the user's home. Paths passed to updateThreatPaths override
 * the name-based status on the next load.
 */
package com.solbeza;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/** USB drive browser that lists, previews and quarantines files without launching them. */
public final class SafeBrowserPanel extends JPanel {
    private static final Color BACKGROUND_COLOR = new Color(4, 17, 30);
    private static final Color PANEL_COLOR = new Color(5, 25, 43, 238);
    private static final Color ACCENT_GLOW_COLOR = new Color(0, 160, 235, 125);
    private static final Color TEXT_COLOR = new Color(235, 245, 252);
    private static final Color MUTED_TEXT_COLOR = new Color(143, 180, 205);
    private static final Color ACCENT_BLUE = new Color(0, 125, 245);
    private static final Color SAFE_COLOR = new Color(0, 165, 125);
    private static final Color THREAT_COLOR = new Color(220, 43, 68);
    private static final Color WARNING_COLOR = new Color(218, 145, 0);

    private final JComboBox<DriveItem> driveSelector = new JComboBox<>();
    private final JTextField searchField = new JTextField(16);
    private final JLabel statusLabel = new JLabel("Choose a removable drive to browse.");
    private final JLabel hintLabel = new JLabel("Protected browsing · files are not launched from this screen");
    private final DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode("USB Drives");
    private final DefaultTreeModel treeModel = new DefaultTreeModel(rootNode);
    private final JTree folderTree = new JTree(treeModel);
    /**
     * Seven columns: 0 is the status icon, 1 name, 2 type, 3 size, 4 status text, 5 modified time
     * and 6 full path. Columns 5 and 6 are hidden later but stay in the model, because
     * getSelectedEntry finds the selected entry by the column 6 path string. No cell can be
     * edited.
     */
    private final DefaultTableModel tableModel = new DefaultTableModel(new Object[]{"", "Name", "Type", "Size", "Status", "Modified", "Location"}, 0) {
        @Override public boolean isCellEditable(int row, int column) { return false; }
    };
    private final JTable fileTable = new JTable(tableModel);
    /**
     * These labels are not laid out here. Their text seeds the filter buttons in addFilterButton,
     * and updateCounts rewrites the labels and the buttons together.
     */
    private final JLabel allCountLabel = new JLabel("ALL FILES 0");
    private final JLabel safeCountLabel = new JLabel("SAFE 0");
    private final JLabel suspiciousCountLabel = new JLabel("SUSPICIOUS 0");
    private final JLabel suspiciousAltLabel = new JLabel("SUSPICIOUS 0");
    private final JLabel threatCountLabel = new JLabel("THREATS 0");
    private final JLabel detailTitleLabel = new JLabel("File Details");
    private final JTextArea detailArea = new JTextArea(
            "Select a file to view its details.\n\nFor safety, this screen does not launch files. " +
                    "Text and image previews are rendered inside Rex Protection.");
    private final JPanel previewPanel = new JPanel(new BorderLayout());
    private final JLabel previewPlaceholder = new JLabel("In-app safe preview", SwingConstants.CENTER);

    /**
     * Device or folder boundary. Open Folder and Scan & Copy refuse any path outside it, and Scan
     * & Copy refuses destinations inside it. It is null until a drive or folder is chosen.
     */
    private Path rootPath;
    /**
     * Folder whose entries the table shows. A finishing background load compares its own path with
     * this field and drops its result if the user has moved on.
     */
    private Path currentPath;
    /**
     * Unfiltered entries of currentPath. It is changed only on the event thread, at load start and
     * in the worker's done(), so the table, the counts and getSelectedEntry all read one list.
     */
    private List<FileEntry> allEntries = new ArrayList<>();
    /**
     * Key of the active filter button: "ALL", "THREAT", "SUSPICIOUS" or "SAFE". matchesFilter also
     * accepts "RISK".
     */
    private String statusFilter = "ALL";
    private final Map<String, JButton> filterButtons = new HashMap<>();
    /**
     * Synchronized, because background load workers read this set while updateThreatPaths may
     * replace it on the event thread. It holds absolute, normalized paths only.
     */
    private final Set<Path> threatPaths = Collections.synchronizedSet(new HashSet<Path>());
    /**
     * Most recent folder-load worker. Starting a new load cancels it if it is still running, so
     * only one load at a time can publish results.
     */
    private volatile SwingWorker<List<FileEntry>, Void> loadWorker;

    public SafeBrowserPanel() {
        setOpaque(true);
        setBackground(BACKGROUND_COLOR);
        setLayout(new BorderLayout(8, 8));
        setBorder(new EmptyBorder(8, 8, 8, 8));

        driveSelector.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 12));
        driveSelector.setBackground(new Color(12, 27, 66));
        driveSelector.setForeground(TEXT_COLOR);
        driveSelector.setPreferredSize(new Dimension(190, 32));
        driveSelector.setRenderer(new DefaultListCellRenderer() {
            @Override public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                label.setOpaque(true);
                label.setBackground(isSelected ? new Color(20, 91, 170) : new Color(12, 27, 66));
                label.setForeground(Color.WHITE);
                label.setBorder(new EmptyBorder(5, 8, 5, 8));
                return label;
            }
        });
        searchField.setToolTipText("Search files and folders on this USB drive");
        searchField.setForeground(TEXT_COLOR);
        searchField.setBackground(new Color(10, 25, 59));
        searchField.setCaretColor(Color.WHITE);
        searchField.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(new Color(62, 130, 255, 190), 1), new EmptyBorder(8, 10, 8, 10)));
        searchField.setPreferredSize(new Dimension(220, 32));

        JPanel headerRow = new JPanel(new BorderLayout(10, 0));
        headerRow.setOpaque(false);
        JPanel selectorRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 7, 0));
        selectorRow.setOpaque(false);
        JLabel usbLabel = new JLabel("▰  SAFE BROWSE");
        usbLabel.setForeground(new Color(38, 210, 255));
        usbLabel.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 14));
        selectorRow.add(usbLabel);
        selectorRow.add(driveSelector);
        JButton refreshButton = createActionButton("Refresh", ACCENT_BLUE, "/icons/png/disk.png");
        JButton chooseFolderButton = createActionButton("Choose Folder", new Color(24, 104, 176), "/icons/png/folder.png");
        selectorRow.add(refreshButton);
        selectorRow.add(chooseFolderButton);

        JPanel searchRow = new JPanel(new BorderLayout(5, 0));
        searchRow.setOpaque(false);
        JLabel searchIcon = new JLabel("⌕");
        searchIcon.setForeground(new Color(210, 230, 255));
        searchIcon.setFont(new Font("SansSerif", Font.BOLD, 23));
        searchRow.add(searchIcon, BorderLayout.WEST);
        searchRow.add(searchField, BorderLayout.CENTER);
        headerRow.add(selectorRow, BorderLayout.WEST);
        headerRow.add(searchRow, BorderLayout.CENTER);

        JPanel filterRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        filterRow.setOpaque(false);
        addFilterButton(filterRow, "ALL", allCountLabel, new Color(0, 115, 220));
        addFilterButton(filterRow, "THREAT", threatCountLabel, THREAT_COLOR);
        addFilterButton(filterRow, "SUSPICIOUS", suspiciousCountLabel, WARNING_COLOR);
        addFilterButton(filterRow, "SAFE", safeCountLabel, SAFE_COLOR);
        JPanel headerPanel = new JPanel(new BorderLayout(0, 7));
        headerPanel.setOpaque(false);
        headerPanel.add(headerRow, BorderLayout.NORTH);
        headerPanel.add(filterRow, BorderLayout.SOUTH);
        add(headerPanel, BorderLayout.NORTH);

        folderTree.setRootVisible(false);
        folderTree.setShowsRootHandles(true);
        folderTree.setBackground(new Color(5, 16, 43));
        folderTree.setForeground(TEXT_COLOR);
        folderTree.setRowHeight(23);
        folderTree.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 13));
        folderTree.setCellRenderer(new DefaultTreeCellRenderer() {
            @Override public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean focus) {
                JLabel label = (JLabel) super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, focus);
                label.setOpaque(true);
                label.setBackground(selected ? new Color(0, 83, 174) : new Color(5, 16, 43));
                label.setForeground(Color.WHITE);
                label.setBorder(new EmptyBorder(3, 7, 3, 7));
                return label;
            }
        });

        fileTable.setRowHeight(34);
        fileTable.setFillsViewportHeight(true);
        fileTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        fileTable.setAutoCreateRowSorter(true);
        fileTable.setBackground(new Color(5, 17, 43));
        fileTable.setForeground(TEXT_COLOR);
        fileTable.setGridColor(new Color(67, 111, 190, 65));
        fileTable.setSelectionBackground(new Color(34, 65, 135));
        fileTable.setSelectionForeground(Color.WHITE);
        fileTable.getTableHeader().setReorderingAllowed(false);
        fileTable.getTableHeader().setPreferredSize(new Dimension(10, 34));
        fileTable.getTableHeader().setBackground(new Color(21, 42, 91));
        fileTable.getTableHeader().setForeground(new Color(225, 239, 255));
        fileTable.getTableHeader().setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 12));
        int[] widths = {26, 220, 110, 90, 130, 0, 0};
        // Columns 5 and 6 get preferred, minimum and maximum widths of 0, which hides them while
        // keeping their values readable from the model.
        for (int i = 0; i < widths.length; i++) { fileTable.getColumnModel().getColumn(i).setPreferredWidth(widths[i]); if (i >= 5) { fileTable.getColumnModel().getColumn(i).setMinWidth(0); fileTable.getColumnModel().getColumn(i).setMaxWidth(0); } }
        fileTable.getColumnModel().getColumn(0).setCellRenderer(new StatusIconRenderer());
        fileTable.getColumnModel().getColumn(4).setCellRenderer(new StatusColorRenderer());
        // Reacts only to the final selection event, so a mouse drag across rows does not rebuild
        // the details pane for every intermediate row.
        fileTable.getSelectionModel().addListSelectionListener(e -> { if (!e.getValueIsAdjusting()) showSelectedDetails(); });

        JScrollPane treeScrollPane = new JScrollPane(folderTree);
        treeScrollPane.setPreferredSize(new Dimension(205, 300));
        treeScrollPane.setBorder(BorderFactory.createLineBorder(new Color(36, 133, 255, 170)));
        treeScrollPane.getViewport().setBackground(new Color(5, 16, 43));
        JPanel folderPanel = new JPanel(new BorderLayout()); folderPanel.setOpaque(true); folderPanel.setBackground(new Color(8, 21, 53));
        JLabel folderTitle = new JLabel("  ▰  USB FOLDERS"); folderTitle.setForeground(new Color(75, 218, 255));
        folderTitle.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 13)); folderTitle.setBorder(new EmptyBorder(9,4,9,4));
        folderPanel.add(folderTitle, BorderLayout.NORTH); folderPanel.add(treeScrollPane, BorderLayout.CENTER);

        JScrollPane tableScrollPane = new JScrollPane(fileTable);
        tableScrollPane.setBorder(BorderFactory.createLineBorder(new Color(40, 125, 255, 150)));
        tableScrollPane.getViewport().setBackground(new Color(5, 17, 43));
        JPanel tablePanel = new JPanel(new BorderLayout()); tablePanel.setOpaque(false); tablePanel.add(tableScrollPane, BorderLayout.CENTER);

        detailArea.setEditable(false); detailArea.setLineWrap(true); detailArea.setWrapStyleWord(true);
        detailArea.setBackground(new Color(5, 17, 43)); detailArea.setForeground(TEXT_COLOR); detailArea.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 12));
        detailArea.setBorder(new EmptyBorder(8, 8, 8, 8));
        previewPanel.setOpaque(true); previewPanel.setBackground(new Color(7, 20, 52));
        previewPanel.setBorder(BorderFactory.createLineBorder(new Color(120, 62, 255, 180)));
        previewPlaceholder.setForeground(MUTED_TEXT_COLOR); previewPlaceholder.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 11));
        previewPanel.add(previewPlaceholder, BorderLayout.CENTER); previewPanel.setPreferredSize(new Dimension(190, 105));
        JPanel detailPanel = new JPanel(new BorderLayout(0, 7)); detailPanel.setOpaque(true); detailPanel.setBackground(new Color(12, 24, 65));
        detailPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(new Color(106, 62, 230, 180)), new EmptyBorder(9,9,9,9)));
        detailTitleLabel.setForeground(new Color(120, 218, 255)); detailTitleLabel.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 14));
        detailPanel.add(detailTitleLabel, BorderLayout.NORTH); detailPanel.add(previewPanel, BorderLayout.CENTER);
        JScrollPane detailScrollPane = new JScrollPane(detailArea); detailScrollPane.setPreferredSize(new Dimension(190, 125));
        detailScrollPane.getViewport().setBackground(new Color(5, 17, 43)); detailPanel.add(detailScrollPane, BorderLayout.SOUTH);

        JSplitPane rightSide = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, tablePanel, detailPanel);
        rightSide.setResizeWeight(0.73); rightSide.setDividerLocation(650); rightSide.setDividerSize(6); rightSide.setBorder(null);
        JSplitPane mainSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, folderPanel, rightSide);
        mainSplit.setResizeWeight(0.23); mainSplit.setDividerLocation(250); mainSplit.setDividerSize(7); mainSplit.setBorder(null);
        add(mainSplit, BorderLayout.CENTER);

        JButton openButton = createActionButton("Open Folder", new Color(20, 105, 190), "/icons/png/folder.png");
        JButton previewButton = createActionButton("Preview", new Color(0, 130, 185), "/icons/png/scanner.png");
        JButton scanCopyButton = createActionButton("Scan & Copy Safely", new Color(0, 135, 165), "/icons/png/folder.png");
        JButton quarantineButton = createActionButton("Quarantine", THREAT_COLOR, "/icons/png/security/quarantine.png");
        JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 9, 5)); actions.setOpaque(false);
        actions.add(openButton); actions.add(previewButton); actions.add(scanCopyButton); actions.add(quarantineButton);
        JPanel footer = new JPanel(new BorderLayout(8, 0)); footer.setOpaque(false); footer.add(statusLabel, BorderLayout.CENTER); footer.add(actions, BorderLayout.EAST);
        statusLabel.setForeground(new Color(94, 207, 255)); statusLabel.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 11));
        add(footer, BorderLayout.SOUTH);

        refreshButton.addActionListener(e -> refreshDrives());
        chooseFolderButton.addActionListener(e -> chooseFolder());
        // Any change of the selected drive rebuilds the tree and reloads the table for the new
        // root.
        driveSelector.addActionListener(e -> onDriveSelected());
        openButton.addActionListener(e -> openContainingFolder());
        previewButton.addActionListener(e -> previewSelected());
        scanCopyButton.addActionListener(e -> safeCopySelected());
        quarantineButton.addActionListener(e -> quarantineSelected());
        // Every insert or removal in the search box re-filters the already loaded entries. No disk
        // access happens here.
        searchField.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e) { refreshTable(); }
            @Override public void removeUpdate(DocumentEvent e) { refreshTable(); }
            @Override public void changedUpdate(DocumentEvent e) { refreshTable(); }
        });
        // Only nodes that wrap a File directory trigger a load. The "Loading…" placeholder
        // children hold a String, so selecting one does nothing.
        folderTree.addTreeSelectionListener(e -> {
            if (folderTree.getLastSelectedPathComponent() instanceof DefaultMutableTreeNode node
                    && node.getUserObject() instanceof File file && file.isDirectory()) loadFolderEntries(file.toPath());
        });
        // Just before a node expands, its children are rebuilt with refresh=true. This removes the
        // placeholder node and lists the real subfolders at that moment.
        folderTree.addTreeWillExpandListener(new TreeWillExpandListener() {
            @Override
            public void treeWillExpand(TreeExpansionEvent event) {
                Object value = ((DefaultMutableTreeNode) event.getPath().getLastPathComponent()).getUserObject();
                if (value instanceof File folder) populateChildren((DefaultMutableTreeNode) event.getPath().getLastPathComponent(), folder, true);
            }
            @Override public void treeWillCollapse(TreeExpansionEvent event) { }
        });
        // Populates the drive list and, when one is found, selects and loads the first drive, so
        // the panel is filled as soon as it is built.
        refreshDrives();
    }

    /**
     * Counts all loaded entries regardless of filter or search. It reads 0 while a load is in
     * progress, because loadFolderEntries clears the list first.
     */
    public int getEntryCount() { return allEntries.size(); }

    /** Marks files that Rex has already confirmed as threats and reloads the current folder. */
    public void updateThreatPaths(Collection<Path> paths) {
        // Replaces the whole set rather than adding to it. Each path is made absolute and
        // normalized, so for example "E:\a\..\b.exe" is stored as "E:\b.exe" and matches the same
        // form built in the loader.
        threatPaths.clear();
        if (paths != null) for (Path path : paths) if (path != null) threatPaths.add(path.toAbsolutePath().normalize());
        // Reloads the current folder so the new threat marks show at once. Nothing reloads if no
        // folder is open or it has disappeared.
        if (currentPath != null && Files.isDirectory(currentPath)) loadFolderEntries(currentPath);
    }
    /**
     * Public entry point that resets the tree and table to a given folder, in the same sequence as
     * onDriveSelected but with the root normalized first. A null path or a non-directory is
     * ignored.
     */
    public void setRootPath(Path path) {
        if (path == null || !Files.isDirectory(path)) return;
        rootPath = path.toAbsolutePath().normalize(); currentPath = rootPath; rootNode.removeAllChildren();
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(rootPath.toFile()); rootNode.add(node);
        populateChildren(node, rootPath.toFile(), false); treeModel.reload();
        folderTree.expandPath(new TreePath(node.getPath())); folderTree.setSelectionPath(new TreePath(node.getPath()));
        loadFolderEntries(rootPath);
    }

    /**
     * Builds a styled footer or header button. The icon is loaded from the classpath and scaled to
     * 15x15. If the resource is missing or loading throws, the button keeps only its text.
     */
    private JButton createActionButton(String text, Color background, String iconPath) {
        JButton button = new JButton(text);
        button.setForeground(Color.WHITE); button.setBackground(background); button.setOpaque(true); button.setFocusPainted(false);
        button.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 11));
        button.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(new Color(120, 210, 255, 90)), new EmptyBorder(8, 10, 8, 10)));
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        try { URL url = getClass().getResource(iconPath); if (url != null) { button.setIcon(new ImageIcon(new ImageIcon(url).getImage().getScaledInstance(15, 15, Image.SCALE_SMOOTH))); button.setIconTextGap(7); } } catch (Exception ignored) { }
        return button;
    }

    /**
     * Registers the button under its filter key so updateCounts can later replace its text.
     * Clicking it sets statusFilter and re-filters without reloading from disk.
     */
    private void addFilterButton(JPanel row, String filter, JLabel counter, Color color) {
        JButton button = new JButton(counter.getText()); button.setForeground(Color.WHITE); button.setBackground(color); button.setOpaque(true);
        button.setFocusPainted(false); button.setBorder(new EmptyBorder(7, 11, 7, 11));
        button.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 11));
        button.addActionListener(e -> { statusFilter = filter; refreshTable(); });
        filterButtons.put(filter, button); row.add(button);
    }

    /**
     * Rebuilds the drive list. With no roots it clears the tree and table and explains why.
     * Otherwise it selects the first root and loads it explicitly.
     */
    private void refreshDrives() {
        driveSelector.removeAllItems();
        List<DriveItem> roots = listDriveRoots();
        for (DriveItem root : roots) driveSelector.addItem(root);
        // The empty case also blanks the tree and table, so entries from a drive that was removed
        // do not stay on screen.
        if (roots.isEmpty()) { statusLabel.setText("No drive roots found. Connect a USB drive and refresh."); rootNode.removeAllChildren(); treeModel.reload(); tableModel.setRowCount(0); return; }
        driveSelector.setSelectedIndex(0);
        onDriveSelected();
    }

    private List<DriveItem> listDriveRoots() {
        List<DriveItem> roots = new ArrayList<>();
        // On Windows only the paths returned by UsbDrives.findUsbDrives are offered, and a
        // detection failure is reported in the status line instead of thrown. Other systems list
        // every existing file-system root.
        if (System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")) {
            try {
                for (Path root : UsbDrives.findUsbDrives()) {
                    File file = root.toFile();
                    roots.add(new DriveItem(root, describeRoot(file) + "  ·  USB / Removable Storage"));
                }
            } catch (Exception e) { statusLabel.setText("USB detection unavailable: " + e.getMessage()); }
        } else {
            File[] driveRoots = File.listRoots(); if (driveRoots == null) return roots;
            for (File root : driveRoots) if (root.exists() && root.isDirectory()) roots.add(new DriveItem(root.toPath(), describeRoot(root)));
        }
        return roots;
    }
    /**
     * Label for the combo box: path plus total size, for example "E:\  ·  14.9 GB". Any exception
     * leaves just the path.
     */
    private String describeRoot(File root) { String path = root.getAbsolutePath(); try { return path + "  ·  " + formatSize(root.getTotalSpace()); } catch (Exception e) { return path; } }

    private void chooseFolder() {
        JFileChooser chooser = new JFileChooser(); chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY); chooser.setDialogTitle("Choose a folder to browse (files will not be launched)");
        // Uses the chosen directory as the new boundary and current folder, builds a single root
        // tree node, expands and selects it, then starts the table load.
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) { Path selected = chooser.getSelectedFile().toPath(); rootPath = selected; currentPath = selected; rootNode.removeAllChildren(); DefaultMutableTreeNode node = new DefaultMutableTreeNode(selected.toFile()); rootNode.add(node); populateChildren(node, selected.toFile(), false); treeModel.reload(); folderTree.expandPath(new TreePath(node.getPath())); folderTree.setSelectionPath(new TreePath(node.getPath())); loadFolderEntries(selected); }
    }

    private void onDriveSelected() {
        // Returns when nothing is selected, as when the list is empty. Otherwise it swaps in the
        // drive as the tree root and loads its top level.
        DriveItem root = (DriveItem) driveSelector.getSelectedItem(); if (root == null) return; rootPath = root.path; currentPath = rootPath; rootNode.removeAllChildren(); DefaultMutableTreeNode node = new DefaultMutableTreeNode(rootPath.toFile()); rootNode.add(node); populateChildren(node, rootPath.toFile(), false); treeModel.reload(); folderTree.expandPath(new TreePath(node.getPath())); folderTree.setSelectionPath(new TreePath(node.getPath())); loadFolderEntries(rootPath);
    }

    /**
     * Adds one tree node per visible subfolder, sorted case-insensitively. Each new node gets a
     * "Loading…" child so it shows an expand handle before its own folders are read.
     */
    private void populateChildren(DefaultMutableTreeNode parent, File folder, boolean refresh) {
        if (parent == null || !folder.isDirectory()) return;
        // Without refresh, a node that already has children is left alone, so repeated calls do
        // not duplicate nodes. A null result from listFiles, such as for an unreadable folder,
        // adds nothing.
        if (refresh) parent.removeAllChildren(); if (parent.getChildCount() > 0) return; File[] children = folder.listFiles(File::isDirectory); if (children == null) return;
        Arrays.sort(children, Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER));
        // System folders are skipped and do not count toward the limit. The post-increment check
        // stops the loop before a 151st node, so a parent shows at most 150 subfolders.
        int count = 0; for (File child : children) { if (isSystemFolder(child.getName())) continue; if (count++ >= 150) return; DefaultMutableTreeNode node = new DefaultMutableTreeNode(child); node.add(new DefaultMutableTreeNode("Loading…")); parent.add(node); }
    }
    /**
     * Case-insensitive name check used only for the tree. These folders still appear as rows in
     * the file table.
     */
    private boolean isSystemFolder(String name) { return name.equalsIgnoreCase("System Volume Information") || name.equalsIgnoreCase("$RECYCLE.BIN"); }

    /**
     * Shows a folder's entries. The table and counts are cleared at once on the event thread, any
     * unfinished previous load is cancelled, and a SwingWorker reads the directory off the event
     * thread.
     */
    private void loadFolderEntries(Path path) {
        if (path == null || !Files.isDirectory(path)) return;
        // currentPath is set before the worker starts, so that worker's done() recognises its own
        // result as current, while results from older workers are discarded.
        currentPath = path; statusLabel.setText("Loading folder: " + path + " …"); tableModel.setRowCount(0); allEntries.clear(); updateCounts();
        SwingWorker<List<FileEntry>, Void> oldWorker = loadWorker;
        // cancel(true) also interrupts the old thread. Its loops check isCancelled and stop early,
        // and its done() publishes nothing.
        if (oldWorker != null && !oldWorker.isDone()) oldWorker.cancel(true);
        loadWorker = new SwingWorker<>() {
            @Override protected List<FileEntry> doInBackground() throws Exception { return loadEntries(); }
            private List<FileEntry> loadEntries() throws Exception {
                List<Path> paths = new ArrayList<>();
                // Only the direct children of the folder are read. The stream is closed by
                // try-with-resources even when cancellation breaks the loop.
                try (DirectoryStream<Path> stream = Files.newDirectoryStream(path)) { for (Path child : stream) { if (isCancelled()) break; paths.add(child); } }
                // Pre-sorts by name-based risk rank, then name, so more dangerous entries have
                // their attributes read first. refreshTable sorts again on display with the final
                // status.
                paths.sort(Comparator.comparing((Path child) -> riskRank(FileEntry.classifyStatus(child, Files.isDirectory(child, LinkOption.NOFOLLOW_LINKS)))).thenComparing(p -> p.getFileName().toString(), String.CASE_INSENSITIVE_ORDER));
                List<FileEntry> loaded = new ArrayList<>();
                // Attributes are read without following links. A path in threatPaths becomes a
                // THREAT entry typed "Confirmed threat", whatever its name. An entry whose
                // attributes cannot be read is skipped, so the table can list fewer items than the
                // directory holds.
                for (Path child : paths) { if (isCancelled()) break; try { BasicFileAttributes attrs = Files.readAttributes(child, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS); FileEntry entry = threatPaths.contains(child.toAbsolutePath().normalize()) ? new FileEntry(child, attrs.isDirectory(), attrs.size(), "Confirmed threat", "THREAT", FileEntry.formatModified(attrs)) : new FileEntry(child, attrs); loaded.add(entry); } catch (Exception ignored) { } }
                return loaded;
            }
            // Publishes only if this worker was not cancelled and its folder is still current.
            // get() rethrows a directory read failure, which is shown in the status line instead
            // of the table.
            @Override protected void done() { if (isCancelled() || !path.equals(currentPath)) return; try { allEntries.clear(); allEntries.addAll(get()); refreshTable(); statusLabel.setText("Browsing: " + path + "  ·  files are not executed"); } catch (Exception ex) { statusLabel.setText("Cannot read folder: " + ex.getMessage()); } }
        };
        loadWorker.execute();
    }

    private boolean matchesFilter(FileEntry entry) {
        // "RISK" as a filter also admits THREAT entries, and "SUSPICIOUS" also admits RISK
        // entries, matching its count. Any other filter needs an exact status match.
        boolean statusOk = "ALL".equals(statusFilter) || statusFilter.equals(entry.status) || ("RISK".equals(statusFilter) && "THREAT".equals(entry.status))
                || ("SUSPICIOUS".equals(statusFilter) && "RISK".equals(entry.status));
        // The search is trimmed and lower-cased, then matched as a substring of the file name, the
        // full path or the type text. For example "exe" matches "setup.exe" through its name and
        // also through the type "EXE file".
        String query = searchField.getText() == null ? "" : searchField.getText().trim().toLowerCase(Locale.ROOT);
        boolean searchOk = query.isEmpty() || entry.path.getFileName().toString().toLowerCase(Locale.ROOT).contains(query)
                || entry.path.toString().toLowerCase(Locale.ROOT).contains(query)
                || entry.type.toLowerCase(Locale.ROOT).contains(query);
        return statusOk && searchOk;
    }

    /**
     * Rebuilds every row from allEntries: a copy is sorted by risk rank and then case-insensitive
     * name, entries failing matchesFilter are skipped, and the counts are recomputed from the
     * unfiltered list.
     */
    private void refreshTable() {
        tableModel.setRowCount(0);
        List<FileEntry> sorted = new ArrayList<>(allEntries);
        sorted.sort(Comparator.comparingInt((FileEntry e) -> riskRank(e.status))
                .thenComparing(e -> e.path.getFileName().toString(), String.CASE_INSENSITIVE_ORDER));
        for (FileEntry entry : sorted) {
            if (!matchesFilter(entry)) continue;
            // Status is written twice, into the icon column and the text column. Folders show a
            // dash instead of a size, and the full path goes into the hidden column used to find
            // the selection.
            tableModel.addRow(new Object[]{entry.status, entry.path.getFileName().toString(), entry.type,
                    entry.isDirectory ? "—" : formatSize(entry.size), entry.status, entry.modified, entry.path.toString()});
        }
        updateCounts();
    }

    /**
     * Counts come from all loaded entries, not from the filtered rows. Any status other than SAFE,
     * SUSPICIOUS or THREAT, which in practice is RISK, is counted as risk and added into the
     * SUSPICIOUS total. For example 2 RISK and 3 SUSPICIOUS entries give "SUSPICIOUS (5)".
     */
    private void updateCounts() {
        int safe = 0, suspicious = 0, risk = 0, threats = 0;
        for (FileEntry entry : allEntries) {
            if ("SAFE".equals(entry.status)) safe++;
            else if ("SUSPICIOUS".equals(entry.status)) suspicious++;
            else if ("THREAT".equals(entry.status)) threats++;
            else risk++;
        }
        String all = "ALL FILES (" + allEntries.size() + ")";
        String threat = "THREATS (" + threats + ")";
        String suspiciousText = "SUSPICIOUS (" + (suspicious + risk) + ")";
        String safeText = "SAFE (" + safe + ")";
        allCountLabel.setText(all); threatCountLabel.setText(threat); suspiciousCountLabel.setText(suspiciousText); safeCountLabel.setText(safeText);
        if (filterButtons.containsKey("ALL")) filterButtons.get("ALL").setText(all);
        if (filterButtons.containsKey("THREAT")) filterButtons.get("THREAT").setText(threat);
        if (filterButtons.containsKey("SUSPICIOUS")) filterButtons.get("SUSPICIOUS").setText(suspiciousText);
        if (filterButtons.containsKey("SAFE")) filterButtons.get("SAFE").setText(safeText);
    }

    /**
     * Cross-platform heuristic only. It does not execute files or block Windows actions;
     * security labels are decision aids and never guarantees that a file is harmless.
     */
    private FileEntry classifyEntry(Path path) {
        // Works on the lower-cased name, so extension and name checks are case-insensitive, and
        // checks for a directory without following links.
        String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
        boolean directory = Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS);
        // Extension is the text after the last dot. "archive.tar.gz" gives "gz", while "file." and
        // names with no dot give an empty extension and the type "File".
        String extension = ""; int dot = name.lastIndexOf('.'); if (dot >= 0 && dot < name.length() - 1) extension = name.substring(dot + 1);
        String status = "SAFE"; String type = directory ? "Folder" : extension.isEmpty() ? "File" : extension.toUpperCase(Locale.ROOT) + " file";
        // The branches are tried in order and the first match wins: a confirmed threat path, then
        // launcher or executable types, then script types, then review-worthy names. Directories
        // skip every branch and stay SAFE.
        if (!directory && threatPaths.contains(path.toAbsolutePath().normalize())) { status = "THREAT"; type = "Confirmed threat"; }
        else if (!directory && (name.equals("autorun.inf") || Set.of("lnk","exe","scr","com","pif","msi","dll","hta").contains(extension))) { status = "RISK"; type = name.equals("autorun.inf") ? "AutoRun launcher" : "Executable / shortcut"; }
        else if (!directory && Set.of("bat","cmd","vbs","vbe","js","jse","ps1","psm1","wsf","wsh","reg","jar","iso").contains(extension)) { status = "SUSPICIOUS"; type = "Script / high-risk file type"; }
        else if (!directory && (name.startsWith(".") || name.contains("password") || name.contains("crack") || name.contains("keygen"))) { status = "SUSPICIOUS"; type = "Name requires review"; }
        long size = 0; String modified = "Unknown";
        // If attributes cannot be read, the entry keeps size 0 and modified "Unknown" instead of
        // failing.
        try { BasicFileAttributes attrs = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS); size = attrs.size(); modified = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").format(LocalDateTime.ofInstant(attrs.lastModifiedTime().toInstant(), ZoneId.systemDefault())); } catch (Exception ignored) { }
        return new FileEntry(path, directory, size, type, status, modified);
    }
    /**
     * Lower rank sorts first: THREAT 0, RISK 1, SUSPICIOUS 2, and everything else, including SAFE,
     * 3.
     */
    private int riskRank(String status) { return "THREAT".equals(status) ? 0 : "RISK".equals(status) ? 1 : "SUSPICIOUS".equals(status) ? 2 : 3; }

    /**
     * Fills the details pane from the selected entry and resets the preview area to its
     * placeholder. It returns without changing anything when no row is selected.
     */
    private void showSelectedDetails() {
        FileEntry entry = getSelectedEntry(); if (entry == null) return;
        detailTitleLabel.setText(entry.path.getFileName() + "  ·  " + entry.status);
        detailArea.setText("Name: " + entry.path.getFileName() + "\nType: " + entry.type + "\nSize: " + (entry.isDirectory ? "Folder" : formatSize(entry.size)) + "\nStatus: " + entry.status + "\nLocation: " + entry.path + "\nModified: " + entry.modified + "\n\n" + describeRisk(entry) + "\n\nSafety: Rex does not launch files from this screen. Risk labels are heuristic triage, not proof of infection.");
        detailArea.setCaretPosition(0); previewPanel.removeAll(); previewPanel.add(previewPlaceholder, BorderLayout.CENTER); previewPanel.revalidate(); previewPanel.repaint();
    }
    /**
     * Chooses the explanation text by status. Unknown statuses fall through to the SAFE wording.
     */
    private String describeRisk(FileEntry entry) {
        if ("THREAT".equals(entry.status)) return "Confirmed security-engine detection. Do not open or copy this file; quarantine or remove it after review.";
        if ("RISK".equals(entry.status)) return "High caution: this file type/name can launch code or behave as an automatic launcher. Do not double-click it; quarantine or verify with Microsoft Defender.";
        if ("SUSPICIOUS".equals(entry.status)) return "Review recommended: scripts and other active-content files can execute commands. Inspect the source and scan with Microsoft Defender.";
        return "No simple heuristic flag was found. This is not a guarantee that the file is safe.";
    }

    /**
     * Turns the selected view row into a model row, which the row sorter requires, reads the
     * hidden path column there, and searches allEntries for the entry with that path. Returns null
     * when nothing is selected or the entry is no longer loaded.
     */
    private FileEntry getSelectedEntry() {
        int viewRow = fileTable.getSelectedRow(); if (viewRow < 0) return null;
        int modelRow = fileTable.convertRowIndexToModel(viewRow); String path = String.valueOf(fileTable.getModel().getValueAt(modelRow, 6));
        for (FileEntry entry : allEntries) if (entry.path.toString().equals(path)) return entry;
        return null;
    }

    private void openContainingFolder() {
        // A directory is opened as itself, and a file opens its parent folder.
        FileEntry entry = getSelectedEntry(); if (entry == null) { showMessage("Select a file or folder first.", "Open Folder", JOptionPane.INFORMATION_MESSAGE); return; }
        Path folder = entry.isDirectory ? entry.path : entry.path.getParent();
        // Path.startsWith compares whole name elements, so with root "E:\" a folder on "F:\" is
        // refused. A null parent or no chosen root is refused as well.
        if (folder == null || rootPath == null || !folder.toAbsolutePath().normalize().startsWith(rootPath.toAbsolutePath().normalize())) { showMessage("Refused: location is outside the connected USB device.", "Open Folder", JOptionPane.WARNING_MESSAGE); return; }
        // Only Windows launches the file manager, and it opens the folder, not the file. Elsewhere
        // the folder path is just shown in a dialog.
        try { if (System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")) new ProcessBuilder("explorer.exe", folder.toString()).start(); else showMessage("Folder path: " + folder, "Folder Location", JOptionPane.INFORMATION_MESSAGE); } catch (Exception ex) { showMessage("Could not open the folder: " + ex.getMessage(), "Open Folder", JOptionPane.ERROR_MESSAGE); }
    }

    private void previewSelected() {
        FileEntry entry = getSelectedEntry(); if (entry == null) { showMessage("Select a file first.", "USB Safe Files", JOptionPane.INFORMATION_MESSAGE); return; }
        // Previewing a folder navigates into it in the table instead of opening a dialog.
        if (entry.isDirectory) { loadFolderEntries(entry.path); return; }
        // The extension is everything after the last dot. A name without a dot yields an empty
        // extension and gets the "not previewed" message.
        String name = entry.path.getFileName().toString().toLowerCase(Locale.ROOT); String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "";
        try {
            if (Set.of("txt","log","csv","json","xml","md","ini","conf").contains(ext)) {
                // Text previews are limited to 1,048,576 bytes (1 MiB), so a large log is refused
                // before it is read into memory.
                if (Files.size(entry.path) > 1_048_576L) { showMessage("Preview limited to files under 1 MB. Use Open Containing Folder to inspect it manually.", "Preview limit", JOptionPane.WARNING_MESSAGE); return; }
                // Reads as strict UTF-8. Bytes that are not valid UTF-8 throw, and the catch below
                // reports a preview error instead of showing garbled text.
                String content = Files.readString(entry.path, StandardCharsets.UTF_8);
                JTextArea area = new JTextArea(content, 25, 80); area.setEditable(false); area.setLineWrap(false); area.setCaretPosition(0); area.setBackground(new Color(3,17,30)); area.setForeground(TEXT_COLOR);
                DialogStyler.showComponentMessage(this, new JScrollPane(area), "Safe text preview · " + entry.path.getFileName());
            } else if (Set.of("png","jpg","jpeg","gif","bmp").contains(ext)) {
                // ImageIO returns null when no reader accepts the data, for example a renamed
                // non-image. That is turned into an exception so the error dialog appears.
                var image = ImageIO.read(entry.path.toFile()); if (image == null) throw new IllegalArgumentException("Unsupported or invalid image");
                // The scale fits the image within 800x600 and never enlarges it. A 1600x900 image
                // gives min(0.5, 0.667) = 0.5, shown at 800x450, while a 400x300 image gives
                // min(1.0, 2.0) = 1.0 and is shown unchanged.
                double ratio = Math.min(1.0, Math.min(800.0 / image.getWidth(), 600.0 / image.getHeight())); var scaled = image.getScaledInstance((int) (image.getWidth() * ratio), (int) (image.getHeight() * ratio), Image.SCALE_SMOOTH);
                DialogStyler.showComponentMessage(this, new JLabel(new ImageIcon(scaled)), "In-app image preview · " + entry.path.getFileName());
            } else showMessage("This file type is not previewed or launched for safety. Use Microsoft Defender or quarantine it if suspicious.\n\n" + entry.path, "Safe preview unavailable", JOptionPane.WARNING_MESSAGE);
        } catch (Exception ex) { showMessage("Could not preview this file: " + ex.getMessage(), "Preview error", JOptionPane.ERROR_MESSAGE); }
    }

    /**
     * Copies one file off the device. After the checks on the event thread, a worker runs a
     * Windows security scan of the source and copies only when the scan output carries the
     * no-detection marker. Every other outcome throws and is reported in done().
     */
    private void safeCopySelected() {
        FileEntry entry = getSelectedEntry();
        if (entry == null || entry.isDirectory) { showMessage("Select one file (not a folder) first.", "Safe Copy", JOptionPane.INFORMATION_MESSAGE); return; }
        // The source must lie under rootPath by whole path elements, which refuses files that do
        // not belong to the current device or folder.
        if (rootPath == null || !entry.path.toAbsolutePath().normalize().startsWith(rootPath.toAbsolutePath().normalize())) { showMessage("Refused: selected path is outside the connected device.", "Safe Copy", JOptionPane.WARNING_MESSAGE); return; }
        JFileChooser chooser = new JFileChooser(); chooser.setDialogTitle("Choose a destination for the scanned file"); chooser.setSelectedFile(new File(entry.path.getFileName().toString()));
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
        Path destination = chooser.getSelectedFile().toPath().toAbsolutePath().normalize();
        // The destination is normalized before the prefix test, so a name such as "E:\out\..\x"
        // cannot get back into the source device.
        if (rootPath != null && destination.startsWith(rootPath.toAbsolutePath().normalize())) { showMessage("Choose a destination outside the USB device. This prevents copying back into the source drive.", "Safe Copy", JOptionPane.WARNING_MESSAGE); return; }
        // An existing destination needs an explicit Yes, because the copy below uses
        // REPLACE_EXISTING.
        if (Files.exists(destination) && DialogStyler.showTypedDialog(this, "Destination already exists. Replace it?\n\n" + destination, "Confirm Replace", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) return;
        statusLabel.setText("Scanning selected file before copy… do not remove the USB device.");
        new SwingWorker<String, Void>() {
            @Override protected String doInBackground() throws Exception {
                // Non-Windows systems always end in the failure dialog, since no scan can be run.
                if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")) throw new IOException("Security-engine file scan is supported on Windows only.");
                // The path reaches PowerShell through the environment so file names cannot alter the command.
                String command = "$ErrorActionPreference='Stop'; $p=$env:REX_SCAN_PATH; Start-MpScan -ScanType CustomScan -ScanPath $p; $w=[System.Management.Automation.WildcardPattern]::Escape($p); $hits=@(Get-MpThreatDetection -ErrorAction SilentlyContinue | Where-Object { ($_.Resources -join ';') -like ('*'+$w+'*') }); if($hits.Count -gt 0){'REX_COPY_BLOCKED'}else{'REX_COPY_NO_DETECTION'}";
                ProcessBuilder builder = new ProcessBuilder("powershell.exe", "-NoProfile", "-NonInteractive", "-Command", command).redirectErrorStream(true);
                // The variable is set only in the child process environment, which the command
                // reads as $env:REX_SCAN_PATH.
                builder.environment().put("REX_SCAN_PATH", entry.path.toString());
                Process process = builder.start();
                // Waits up to ten minutes. A scan that runs longer is killed and the copy is
                // abandoned.
                boolean finished = process.waitFor(10, TimeUnit.MINUTES); if (!finished) { process.destroyForcibly(); throw new IOException("File scan timed out; copy was cancelled."); }
                // Standard error was merged into standard output, so error text from the script is
                // part of this string and shows in the failure message.
                String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                // Checked in order: a non-zero exit, then the blocked marker, then a missing
                // no-detection marker. The copy runs only when all three checks pass.
                if (process.exitValue() != 0) throw new IOException("Security scan failed; copy was cancelled. " + output.trim());
                if (output.contains("REX_COPY_BLOCKED")) throw new IOException("A threat record was returned. The file was NOT copied. Quarantine or remove it instead.");
                if (!output.contains("REX_COPY_NO_DETECTION")) throw new IOException("No confirmed scan result was returned. The file was NOT copied.");
                // COPY_ATTRIBUTES also carries over timestamps. REPLACE_EXISTING matches the
                // replace confirmation given earlier.
                Files.copy(entry.path, destination, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                return "No detection was returned by the security engine. The file was copied, but this is not a guarantee against unknown or undetected malware.";
            }
            // get() wraps the worker's IOException in an ExecutionException, so its cause message
            // is shown. The status line says the copy finished only when get() succeeds.
            @Override protected void done() { try { statusLabel.setText("Safe copy finished: " + destination); showMessage(get() + "\n\nDestination: " + destination, "Scan & Copy", JOptionPane.INFORMATION_MESSAGE); } catch (Exception ex) { statusLabel.setText("Safe copy blocked or failed."); showMessage(ex.getCause() == null ? ex.getMessage() : ex.getCause().getMessage(), "Safe Copy Not Completed", JOptionPane.WARNING_MESSAGE); } }
        }.execute();
    }
    /**
     * Moves the selected file into a quarantine folder after a typed Yes/No confirmation, then
     * logs the move and reloads the current folder.
     */
    private void quarantineSelected() {
        FileEntry entry = getSelectedEntry(); if (entry == null || entry.isDirectory) { showMessage("Select a file (not a folder) first.", "Quarantine", JOptionPane.INFORMATION_MESSAGE); return; }
        if (DialogStyler.showTypedDialog(this, "Move this file to Rex Protection quarantine? It will not be executed.\n\n" + entry.path, "Confirm Quarantine", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) return;
        // The quarantine folder is user.home/SolbeZa/Quarantine and is created on demand with any
        // missing parents.
        Path quarantine = Paths.get(System.getProperty("user.home"), "SolbeZa", "Quarantine"); Path target = null;
        // The target name is a timestamp (yyyyMMdd_HHmmss_SSS), the first 8 hex characters of a
        // random UUID and the original name, so repeated quarantines of the same name do not
        // collide. If an atomic move is not possible, as is common between a USB drive and the
        // home disk, the file is copied and the original deleted.
        try { Files.createDirectories(quarantine); String stamp = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss_SSS").format(LocalDateTime.now()); target = quarantine.resolve(stamp + "_" + UUID.randomUUID().toString().substring(0, 8) + "_" + entry.path.getFileName()); try { Files.move(entry.path, target, StandardCopyOption.ATOMIC_MOVE); } catch (Exception ex) { Files.copy(entry.path, target, StandardCopyOption.COPY_ATTRIBUTES); Files.delete(entry.path); }
            // Appends one tab-separated line per quarantine (time, original path, new path) to
            // quarantine-log.txt, then reloads the folder so the moved file leaves the table.
            Files.writeString(quarantine.resolve("quarantine-log.txt"), LocalDateTime.now() + "\t" + entry.path + "\t" + target + System.lineSeparator(), StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND); loadFolderEntries(currentPath); showMessage("File moved to quarantine:\n" + target, "Quarantine complete", JOptionPane.INFORMATION_MESSAGE); }
        catch (Exception ex) { showMessage("Quarantine failed; the original file has not intentionally been removed.\n" + ex.getMessage(), "Quarantine error", JOptionPane.ERROR_MESSAGE); }
    }
    private void showMessage(String msg, String title, int type) { DialogStyler.showTitledMessage(this, msg, title, type); }
    /**
     * Binary units with one decimal, or two for GB, using a root-locale dot. For example 1023
     * gives "1023 B", 1536 gives "1.5 KB" and 5,242,880 gives "5.0 MB".
     */
    private String formatSize(long size) { if (size < 1024) return size + " B"; if (size < 1024L*1024L) return String.format(Locale.ROOT, "%.1f KB", size/1024.0); if (size < 1024L*1024L*1024L) return String.format(Locale.ROOT, "%.1f MB", size/(1024.0*1024)); return String.format(Locale.ROOT, "%.2f GB", size/(1024.0*1024*1024)); }

    /**
     * Combo box item. toString returns the label, and the default list renderer displays that
     * text.
     */
    private static final class DriveItem { final Path path; final String label; DriveItem(Path p, String l) { path=p; label=l; } @Override public String toString() { return label; } }

    /**
     * Immutable row data for one directory entry. The status strings are the same keys used by the
     * filters, riskRank and the renderers.
     */
    private static final class FileEntry {
        final Path path; final boolean isDirectory; final long size; final String type; final String status; final String modified;
        FileEntry(Path path, boolean isDirectory, long size, String type, String status, String modified) { this.path = path; this.isDirectory = isDirectory; this.size = size; this.type = type; this.status = status; this.modified = modified; }
        /**
         * Derives type, status and modified time from attributes read without following links. The
         * loader uses it for every entry that is not a confirmed threat.
         */
        FileEntry(Path path, BasicFileAttributes attrs) { this(path, attrs.isDirectory(), attrs.size(), describeType(path, attrs.isDirectory()), classifyStatus(path, attrs.isDirectory()), formatModified(attrs)); }
        /**
         * Here a dot at index 0 does not start an extension, so ".hidden" is typed "File", while
         * "report.pdf" becomes "PDF file".
         */
        private static String describeType(Path path, boolean dir) { String n = path.getFileName().toString().toLowerCase(Locale.ROOT); if (dir) return "Folder"; int i = n.lastIndexOf('.'); return i > 0 ? (n.substring(i + 1).toUpperCase(Locale.ROOT)+" file") : "File"; }
        /**
         * Only a dot after the first character starts an extension. "setup.exe" or "autorun.inf"
         * gives RISK, "run.bat" gives SUSPICIOUS, and ".bashrc" or "my_password.txt" gives
         * SUSPICIOUS by name. Directories and everything else give SAFE.
         */
        private static String classifyStatus(Path path, boolean dir) { String n = path.getFileName().toString().toLowerCase(Locale.ROOT); String e = ""; int i = n.lastIndexOf('.'); if (i > 0) e = n.substring(i + 1); if (!dir && (n.equals("autorun.inf") || Set.of("lnk","exe","scr","com","pif","msi","dll","hta").contains(e))) return "RISK"; if (!dir && Set.of("bat","cmd","vbs","vbe","js","jse","ps1","psm1","wsf","wsh","reg","jar","iso").contains(e)) return "SUSPICIOUS"; if (!dir && (n.startsWith(".") || n.contains("password") || n.contains("crack") || n.contains("keygen"))) return "SUSPICIOUS"; return "SAFE"; }
        /**
         * Last-modified time shown in the system default time zone, to the minute.
         */
        private static String formatModified(BasicFileAttributes attrs) { return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").format(LocalDateTime.ofInstant(attrs.lastModifiedTime().toInstant(), ZoneId.systemDefault())); }
    }

    /**
     * Colours the status text column: THREAT and RISK red, SUSPICIOUS amber, and anything else
     * green, in bold.
     */
    private static class StatusColorRenderer extends DefaultTableCellRenderer { @Override public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focused, int row, int column) { JLabel l = (JLabel) super.getTableCellRendererComponent(table, value, selected, focused, row, column); String s = String.valueOf(value); l.setForeground("THREAT".equals(s) || "RISK".equals(s) ? new Color(255, 65, 82) : ("SUSPICIOUS".equals(s) ? new Color(255, 190, 35) : new Color(0, 225, 155))); l.setFont(l.getFont().deriveFont(Font.BOLD)); return l; } }
    /**
     * Ignores the cell's own value and reads the status from column 4 of the same view row, which
     * stays column 4 because header reordering is disabled. It draws a cross for THREAT or RISK, a
     * triangle for SUSPICIOUS and a tick otherwise.
     */
    private static class StatusIconRenderer extends DefaultTableCellRenderer { @Override public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focused, int row, int column) { JLabel l = (JLabel) super.getTableCellRendererComponent(table, value, selected, focused, row, column); l.setHorizontalAlignment(SwingConstants.CENTER); String s = String.valueOf(table.getValueAt(row, 4)); l.setText("THREAT".equals(s) || "RISK".equals(s) ? "✖" : ("SUSPICIOUS".equals(s) ? "▲" : "✓")); l.setForeground("THREAT".equals(s) || "RISK".equals(s) ? new Color(255, 65, 82) : ("SUSPICIOUS".equals(s) ? new Color(255, 190, 35) : new Color(0, 225, 155))); return l; } }
}
