/*
 * A Swing panel that finds files with the same content under chosen folders and lets the user
 * delete the extra copies. startScan reads the include and exclude lists and the filters on the
 * event thread, then hands them to a ScanWorker. The worker walks the roots, groups candidates by
 * size and then by SHA-256 through the panel's helpers, and publishes FileRecords, which process
 * turns into table rows with exactly one KEEP row per group. The selection, delete and export
 * actions then work only on tableModel, and the Original column's KEEP or DUPLICATE text decides
 * what they touch. The scanning flag and the scanWorker field are shared with the worker;
 * sha256Hex polls scanWorker to notice a Stop.
 */
package com.solbeza;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

public final class DuplicateFinderPanel extends JPanel {
    /**
     * Fixed palette for text, accents and button backgrounds; panelBackground carries an alpha of
     * 235, so the filter card lets a little of what is behind it show through.
     */
    private static final Color textColor = new Color(235, 244, 252);
    private static final Color mutedColor = new Color(139, 164, 188);
    private static final Color accentColor = new Color(73, 210, 255);
    private static final Color buttonBlue = new Color(35, 121, 190);
    private static final Color panelBackground = new Color(7, 21, 37, 235);
    private static final Color successGreen = new Color(45, 155, 120);
    private static final Color dangerRed = new Color(185, 70, 88);
    private static final Color buttonPurple = new Color(90, 85, 155);

    /**
     * Seven columns addressed by index everywhere: 0 Select, 1 Group, 2 File Name, 3 Size as a raw
     * byte string, 4 Modified, 5 Path and 6 Original, which holds KEEP, DUPLICATE or Delete
     * failed. Only column 0 is editable, and its Boolean class makes the table draw it as a
     * checkbox.
     */
    final DefaultTableModel tableModel = new DefaultTableModel(
            new Object[]{"Select", "Group", "File Name", "Size", "Modified", "Path", "Original"}, 0) {
        @Override
        public boolean isCellEditable(int row, int column) {
            return column == 0;
        }

        @Override
        public Class<?> getColumnClass(int column) {
            return column == 0 ? Boolean.class : String.class;
        }
    };

    /**
     * It sorts rows through an auto-created row sorter, so view indices can differ from model
     * indices; code that starts from a selection must convert them before touching tableModel.
     */
    final JTable resultTable = new JTable(this.tableModel);

    /**
     * Each list holds absolute, normalized path strings; the add methods use plain string equality
     * to keep them free of duplicates.
     */
    private final DefaultListModel<String> includeModel = new DefaultListModel();
    private final DefaultListModel<String> excludeModel = new DefaultListModel();
    private final JList<String> includeList = new JList<>(this.includeModel);
    private final JList<String> excludeList = new JList<>(this.excludeModel);

    /**
     * Read as whole megabytes when a scan starts; startScan raises values below 1 to 1.
     */
    private final JTextField minSizeField = new JTextField("1");
    /**
     * The first entry, All Files, turns the type filter off; every other entry must match a
     * category value in extensionCategories exactly.
     */
    private final JComboBox<String> typeCombo = new JComboBox<>(new String[]{"All Files", "Images", "Videos", "Audio", "Documents", "Archives", "Executables"});
    /**
     * modifiedDays maps these labels to day counts by their prefixes, so renaming an entry changes
     * the filter.
     */
    private final JComboBox<String> modifiedCombo = new JComboBox<>(new String[]{"Any date", "Last 7 days", "Last 30 days", "Last 90 days", "Last 1 year"});
    private final JTextField searchField = new JTextField();

    /**
     * The three header figures are rewritten by process during a scan and reset by resetStats;
     * deleteRows refreshes only filesLabel.
     */
    final JLabel groupsLabel = new JLabel("0");
    final JLabel filesLabel = new JLabel("0");
    final JLabel wastedLabel = new JLabel("0 B");
    final JLabel statusLabel = new JLabel("Ready");
    final JLabel checkedLabel = new JLabel("0 files checked");

    /**
     * Indeterminate while the walk runs, then set to a percentage by showProgress once hashing
     * starts.
     */
    final JProgressBar progressBar = new JProgressBar();

    /**
     * Assigned in buildControls and toggled both by startScan and by the worker's done, which
     * re-enables Scan and disables Stop.
     */
    JButton scanButton;
    JButton stopButton;

    /**
     * The worker of the current or most recent scan; stopScan cancels it, and sha256Hex checks it
     * between buffer reads.
     */
    private SwingWorker<Void, FileRecord> scanWorker;

    /**
     * True from startScan until done's finally block; it stops a second scan from starting while
     * one runs. It is volatile because it is written from event-thread callbacks of two different
     * objects.
     */
    volatile boolean scanning;

    /**
     * Turns each record's modified time into the minute-precision Modified column text.
     */
    final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    // Maps a lower-case file extension to its file type category.
    static final Map<String, String> extensionCategories = new HashMap<>();

    static {
        // Keys are lower case because fileExtension lower-cases what it returns; an extension in
        // none of these lists looks up as null, so only All Files admits it.
        for (String extension : "jpg jpeg png gif bmp webp tiff tif svg ico heic raw psd".split(" ")) {
            extensionCategories.put(extension, "Images");
        }
        for (String extension : "mp4 mkv avi mov wmv flv webm m4v mpg mpeg 3gp ts mts m2ts".split(" ")) {
            extensionCategories.put(extension, "Videos");
        }
        for (String extension : "mp3 wav flac aac m4a ogg wma opus mid midi".split(" ")) {
            extensionCategories.put(extension, "Audio");
        }
        for (String extension : "pdf doc docx xls xlsx ppt pptx txt rtf csv odt ods odp epub".split(" ")) {
            extensionCategories.put(extension, "Documents");
        }
        for (String extension : "zip rar 7z tar gz bz2 iso cab".split(" ")) {
            extensionCategories.put(extension, "Archives");
        }
        for (String extension : "exe msi msp bat cmd ps1 jar dll sys scr com".split(" ")) {
            extensionCategories.put(extension, "Executables");
        }
    }

    /**
     * Not opaque, so the parent's painting shows through. The header with title and stats sits at
     * the top, and all controls plus the results table fill the rest.
     */
    public DuplicateFinderPanel() {
        this.setOpaque(false);
        this.setLayout(new BorderLayout(0, 10));
        this.setBorder(BorderFactory.createEmptyBorder(20, 28, 30, 28));
        this.add(buildHeader(), "North");
        this.add(buildControls(), "Center");
    }

    /**
     * Title block on the left and the three statistics on the right; the value labels are the
     * panel's own fields, so later setText calls show up here.
     */
    private JPanel buildHeader() {
        JPanel header = new JPanel(new BorderLayout(12, 0));
        header.setOpaque(false);

        JPanel titleBlock = new JPanel();
        titleBlock.setOpaque(false);
        titleBlock.setLayout(new BoxLayout(titleBlock, BoxLayout.Y_AXIS));

        JLabel title = new JLabel("Duplicate File Finder");
        title.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 28));
        title.setForeground(textColor);

        JLabel subtitle = new JLabel("Find identical files by size and SHA-256, keep the original and safely remove duplicates.");
        subtitle.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 13));
        subtitle.setForeground(mutedColor);

        titleBlock.add(title);
        titleBlock.add(Box.createVerticalStrut(4));
        titleBlock.add(subtitle);

        JPanel statsRow = new JPanel(new FlowLayout(FlowLayout.RIGHT, 16, 0));
        statsRow.setOpaque(false);
        statsRow.add(buildStat("GROUPS", this.groupsLabel));
        statsRow.add(buildStat("FILES", this.filesLabel));
        statsRow.add(buildStat("WASTED", this.wastedLabel));

        header.add(titleBlock, "West");
        header.add(statsRow, "East");
        return header;
    }

    /**
     * Restyles the shared value label in place and stacks it under a small caption, with both
     * right-aligned.
     */
    private JPanel buildStat(String caption, JLabel valueLabel) {
        JPanel box = new JPanel();
        box.setOpaque(false);
        box.setLayout(new BoxLayout(box, BoxLayout.Y_AXIS));

        JLabel captionLabel = new JLabel(caption);
        captionLabel.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 9));
        captionLabel.setForeground(mutedColor);
        captionLabel.setAlignmentX(Component.RIGHT_ALIGNMENT);

        valueLabel.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 13));
        valueLabel.setForeground(accentColor);
        valueLabel.setAlignmentX(Component.RIGHT_ALIGNMENT);

        box.add(captionLabel);
        box.add(valueLabel);
        return box;
    }

    /**
     * Builds the filter card (action buttons, filter fields, include and exclude lists, progress
     * row) over the results table and wires every button to its action method. It assigns
     * scanButton and stopButton, so it must run before any scan can start.
     */
    private JPanel buildControls() {
        JPanel controls = new JPanel(new BorderLayout(0, 8));
        controls.setOpaque(false);

        JPanel filterCard = new JPanel();
        filterCard.setOpaque(true);
        filterCard.setBackground(panelBackground);
        filterCard.setBorder(BorderFactory.createEmptyBorder(10, 12, 10, 12));
        filterCard.setLayout(new BoxLayout(filterCard, BoxLayout.Y_AXIS));

        JPanel actionRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 7, 0));
        actionRow.setOpaque(false);

        // This button also goes into the include path panel below; Swing gives a component one
        // parent, so it ends up shown there rather than in the action row.
        JButton addFolderButton = makeButton("Add Folder", buttonBlue);
        addFolderButton.addActionListener(event -> addFolder());

        JButton addDriveButton = makeButton("Add Drive", new Color(45, 100, 145));
        addDriveButton.addActionListener(event -> addDrive());

        JButton removeIncludeButton = makeButton("Remove", new Color(80, 85, 105));
        removeIncludeButton.addActionListener(event -> removeSelectedEntries(this.includeList, this.includeModel));

        JButton addExcludeButton = makeButton("Add Folder", buttonBlue);
        addExcludeButton.addActionListener(event -> addExcludeFolder());

        JButton removeExcludeButton = makeButton("Remove", new Color(80, 85, 105));
        removeExcludeButton.addActionListener(event -> removeSelectedEntries(this.excludeList, this.excludeModel));

        this.scanButton = makeButton("Scan Duplicates", buttonBlue);
        this.scanButton.addActionListener(event -> startScan());

        // Stop starts disabled and is enabled only while a scan is running.
        this.stopButton = makeButton("■  Stop Scan", new Color(95, 55, 65));
        this.stopButton.setEnabled(false);
        this.stopButton.addActionListener(event -> stopScan());

        JButton keepOneButton = makeButton("Keep One / Select Duplicates", buttonPurple);
        keepOneButton.addActionListener(event -> keepOneOfEach());

        JButton selectNoneButton = makeButton("Select None", new Color(70, 78, 95));
        selectNoneButton.addActionListener(event -> selectNoRows());

        JButton selectAllButton = makeButton("Select All", new Color(70, 110, 145));
        selectAllButton.addActionListener(event -> selectAllRows());

        JButton deleteSelectedButton = makeButton("Delete Selected", dangerRed);
        deleteSelectedButton.addActionListener(event -> deleteSelected());

        JButton deleteAllButton = makeButton("Delete All Duplicates", new Color(155, 65, 76));
        deleteAllButton.addActionListener(event -> deleteAllDuplicates());

        JButton exportButton = makeButton("Export List", new Color(85, 91, 155));
        exportButton.addActionListener(event -> exportCsv());

        actionRow.add(addFolderButton);
        actionRow.add(addDriveButton);
        actionRow.add(this.scanButton);
        actionRow.add(this.stopButton);
        actionRow.add(keepOneButton);
        actionRow.add(selectNoneButton);
        actionRow.add(selectAllButton);
        actionRow.add(deleteSelectedButton);
        actionRow.add(deleteAllButton);
        actionRow.add(exportButton);
        filterCard.add(actionRow);

        JPanel filterRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 7, 5));
        filterRow.setOpaque(false);

        filterRow.add(makeLabel("Minimum size (MB)", mutedColor));
        this.minSizeField.setPreferredSize(new Dimension(70, 28));
        filterRow.add(this.minSizeField);

        filterRow.add(makeLabel("File type", mutedColor));
        this.typeCombo.setPreferredSize(new Dimension(135, 28));
        filterRow.add(this.typeCombo);

        filterRow.add(makeLabel("Modified", mutedColor));
        this.modifiedCombo.setPreferredSize(new Dimension(125, 28));
        filterRow.add(this.modifiedCombo);

        filterRow.add(makeLabel("Search", mutedColor));
        this.searchField.setPreferredSize(new Dimension(220, 28));
        filterRow.add(this.searchField);

        filterCard.add(filterRow);

        JPanel pathRow = new JPanel(new GridLayout(1, 2, 10, 0));
        pathRow.setOpaque(false);

        // Each path panel shows its list with an add and a remove button wired to that list's own
        // model.
        pathRow.add(buildPathPanel("Include Paths", this.includeList, addFolderButton, removeIncludeButton));
        pathRow.add(buildPathPanel("Exclude Paths", this.excludeList, addExcludeButton, removeExcludeButton));
        filterCard.add(pathRow);

        JPanel progressRow = new JPanel(new BorderLayout(8, 0));
        progressRow.setOpaque(false);

        // Width 0 leaves the BorderLayout centre to stretch the bar, and height 7 keeps it a thin
        // strip.
        this.progressBar.setPreferredSize(new Dimension(0, 7));
        this.progressBar.setStringPainted(false);
        this.progressBar.setIndeterminate(false);
        progressRow.add(this.progressBar, "Center");
        progressRow.add(this.statusLabel, "East");
        this.statusLabel.setForeground(mutedColor);
        this.statusLabel.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 11));
        filterCard.add(progressRow);

        this.checkedLabel.setForeground(mutedColor);
        this.checkedLabel.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 10));
        filterCard.add(this.checkedLabel);

        controls.add(filterCard, "North");

        configureTable();
        controls.add(new JScrollPane(this.resultTable), "Center");

        // Every edit to the search text, inserts and removals alike, reruns applyFilter.
        DocumentListener documentListener = new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent event) { DuplicateFinderPanel.this.applyFilter(); }

            @Override
            public void removeUpdate(DocumentEvent event) { DuplicateFinderPanel.this.applyFilter(); }

            @Override
            public void changedUpdate(DocumentEvent event) { DuplicateFinderPanel.this.applyFilter(); }
        };

        this.searchField.getDocument().addDocumentListener(documentListener);
        // Changing the type reruns the search-text match only; the chosen category takes effect
        // when the next scan starts.
        this.typeCombo.addActionListener(event -> applyFilter());
        return controls;
    }

    /**
     * Two rows visible keep the lists compact; a null addButton leaves the panel with just its
     * Remove button.
     */
    private JPanel buildPathPanel(String title, JList<String> list, JButton addButton, JButton removeButton) {
        JPanel pathPanel = new JPanel(new BorderLayout(4, 3));
        pathPanel.setOpaque(false);
        pathPanel.add(makeLabel(title, mutedColor), "North");

        list.setVisibleRowCount(2);
        list.setBackground(new Color(3, 13, 24));
        list.setForeground(textColor);
        list.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 10));
        pathPanel.add(new JScrollPane(list), "Center");

        JPanel buttonRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        buttonRow.setOpaque(false);
        if (addButton != null) {
            buttonRow.add(addButton);
        }
        buttonRow.add(removeButton);

        pathPanel.add(buttonRow, "South");
        return pathPanel;
    }

    private JLabel makeLabel(String s, Color color) {
        JLabel label = new JLabel(s);
        label.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 11));
        label.setForeground(color);
        return label;
    }

    /**
     * The empty border only pads the text, and focus painting is turned off so the flat look stays
     * after a click.
     */
    private JButton makeButton(String s, Color color) {
        JButton button = new JButton(s);
        button.setForeground(Color.WHITE);
        button.setBackground(color);
        button.setFocusPainted(false);
        button.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 10));
        button.setBorder(BorderFactory.createEmptyBorder(7, 10, 7, 10));
        return button;
    }

    /**
     * Sets the table's look, column widths, a byte formatter for Size and a right-click menu whose
     * actions work on the selected rows.
     */
    private void configureTable() {
        this.resultTable.setRowHeight(27);
        this.resultTable.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 11));
        this.resultTable.setForeground(textColor);
        this.resultTable.setBackground(new Color(3, 13, 24));
        this.resultTable.setGridColor(new Color(70, 110, 140, 55));
        this.resultTable.setAutoCreateRowSorter(true);
        this.resultTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        // One preferred width per column in model order; the array length must match the seven
        // columns of tableModel.
        int[] columnWidths = {55, 65, 250, 95, 125, 650, 75};
        for (int i = 0; i < columnWidths.length; i++) {
            this.resultTable.getColumnModel().getColumn(i).setPreferredWidth(columnWidths[i]);
        }

        // Size cells hold raw byte counts as strings; this renderer shows them formatted, so
        // "1048576" appears as "1.00 MB" while export still writes the raw number.
        this.resultTable.getColumnModel().getColumn(3).setCellRenderer(new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                           boolean hasFocus, int row, int column) {
                return super.getTableCellRendererComponent(table, formatBytes(parseSize(value)),
                        isSelected, hasFocus, row, column);
            }
        });

        JPopupMenu popupMenu = new JPopupMenu();
        JMenuItem selectItem = new JMenuItem("Select / Unselect");

        // Flips the checkbox of each highlighted row; any value that is not Boolean.TRUE, null
        // included, becomes true.
        selectItem.addActionListener(event -> {
            for (int viewRow : DuplicateFinderPanel.this.resultTable.getSelectedRows()) {
                // Selected rows are view indices, so each is converted before writing the model,
                // or sorting would flip the wrong rows.
                int modelRow = DuplicateFinderPanel.this.resultTable.convertRowIndexToModel(viewRow);
                DuplicateFinderPanel.this.tableModel.setValueAt(
                        !Boolean.TRUE.equals(DuplicateFinderPanel.this.tableModel.getValueAt(modelRow, 0)),
                        modelRow, 0);
            }
        });

        JMenuItem deleteItem = new JMenuItem("Delete Selected");
        deleteItem.addActionListener(event -> deleteSelected());

        popupMenu.add(selectItem);
        popupMenu.addSeparator();
        popupMenu.add(deleteItem);
        this.resultTable.setComponentPopupMenu(popupMenu);
    }

    /**
     * Folders only; a cancelled dialog adds nothing.
     */
    private void addFolder() {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            addIncludePath(chooser.getSelectedFile().toPath());
        }
    }

    private void addExcludeFolder() {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            addExcludePath(chooser.getSelectedFile().toPath());
        }
    }

    /**
     * Offers the file system's root directories in a chooser dialog, first root preselected, and
     * adds the chosen one as an include path.
     */
    private void addDrive() {
        Object[] drives = listDriveRoots();
        if (drives.length == 0) {
            return;
        }

        Object selected = DialogStyler.showOptionsDialog(this, "Select a drive", "Add Drive",
                JOptionPane.DEFAULT_OPTION, null, drives, drives[0]);

        if (selected != null) {
            addIncludePath(Paths.get(String.valueOf(selected)));
        }
    }

    /**
     * Normalizing first means that two spellings of one folder, such as one with a "..", become
     * one list entry.
     */
    private void addIncludePath(Path path) {
        String absolutePath = path.toAbsolutePath().normalize().toString();
        if (!this.includeModel.contains(absolutePath)) {
            this.includeModel.addElement(absolutePath);
        }
    }

    private void addExcludePath(Path path) {
        String absolutePath = path.toAbsolutePath().normalize().toString();
        if (!this.excludeModel.contains(absolutePath)) {
            this.excludeModel.addElement(absolutePath);
        }
    }

    /**
     * getSelectedIndices is in ascending order, so removing from the end keeps the indices still
     * waiting valid; going forward would shift them and remove the wrong entries.
     */
    private void removeSelectedEntries(JList<String> list, DefaultListModel<String> model) {
        int[] selectedIndices = list.getSelectedIndices();
        for (int index = selectedIndices.length - 1; index >= 0; index--) {
            model.remove(selectedIndices[index]);
        }
    }

    /**
     * Reads every input on the event thread, clears the old results, switches the buttons and
     * hands a snapshot of the settings to a new ScanWorker. A second call while scanning does
     * nothing.
     */
    private void startScan() {
        if (this.scanning) {
            return;
        }

        List<Path> includeRoots = new ArrayList<>();
        for (int i = 0; i < this.includeModel.size(); i++) {
            // An entry that Paths.get rejects is dropped instead of stopping the scan.
            try {
                includeRoots.add(Paths.get(this.includeModel.get(i)));
            } catch (Exception ignored) {
                // Ignore invalid include paths.
            }
        }

        // With no usable include path the user is asked for a drive; cancelling that dialog, or
        // having no roots at all, ends here without scanning.
        if (includeRoots.isEmpty()) {
            Object[] drives = listDriveRootsForDialog();
            if (drives.length <= 0) {
                DialogStyler.showInformation(this, "Add a folder or drive first.");
                return;
            }

            Object selected = DialogStyler.showOptionsDialog(this, "No include path added. Select a drive to scan:",
                    "Duplicate Scanner", JOptionPane.DEFAULT_OPTION, null, drives, drives[0]);

            if (selected == null) {
                return;
            }
            includeRoots.add(Paths.get(String.valueOf(selected)));
        }

        long minBytes;
        try {
            // Megabytes become bytes: "5" gives 5 × 1,048,576 = 5,242,880, while "0" or "-3" is
            // raised to 1 MB and text that is not a whole number shows the message below.
            minBytes = Math.max(1L, Long.parseLong(this.minSizeField.getText().trim())) * 1024L * 1024L;
        } catch (Exception exception) {
            DialogStyler.showInformation(this, "Minimum size must be a whole number of MB.");
            return;
        }

        String fileCategory = String.valueOf(this.typeCombo.getSelectedItem());
        int modifiedWithinDays = modifiedDays();

        List<Path> excludeRoots = new ArrayList<>();
        for (int i = 0; i < this.excludeModel.size(); i++) {
            try {
                // Exclude roots are normalized here because isUnder compares them with normalized
                // directories using Path.startsWith.
                excludeRoots.add(Paths.get(this.excludeModel.get(i)).toAbsolutePath().normalize());
            } catch (Exception ignored) {
                // Ignore invalid exclude paths.
            }
        }

        // Old rows and statistics are cleared before the flag and buttons change, so the new
        // worker's rows never mix with earlier results.
        this.tableModel.setRowCount(0);
        resetStats();
        this.scanning = true;
        this.scanButton.setEnabled(false);
        this.stopButton.setEnabled(true);
        this.progressBar.setIndeterminate(true);
        this.statusLabel.setText("Scanning files…");

        // The worker is stored before execute so that stopScan and sha256Hex can reach it from the
        // first moment.
        this.scanWorker = new ScanWorker(this, includeRoots, minBytes, fileCategory, modifiedWithinDays, excludeRoots);
        this.scanWorker.execute();
    }

    /**
     * Only a worker that is still running is cancelled; cancel(true) also interrupts its thread,
     * while the walk and hashing loops notice through isCancelled.
     */
    private void stopScan() {
        if (this.scanWorker != null && !this.scanWorker.isDone()) {
            this.statusLabel.setText("Stopping scan…");
            this.scanWorker.cancel(true);
        }
    }

    private void resetStats() {
        this.groupsLabel.setText("0");
        this.filesLabel.setText("0");
        this.wastedLabel.setText("0 B");
        this.checkedLabel.setText("0 files checked");
    }

    /**
     * Converts the Modified label to a day count: "Last 1 year" gives 365, and "Any date" gives 0,
     * which the worker treats as no limit.
     */
    private int modifiedDays() {
        String label = String.valueOf(this.modifiedCombo.getSelectedItem());
        return label.startsWith("Last 7") ? 7
                : label.startsWith("Last 30") ? 30
                : label.startsWith("Last 90") ? 90
                : label.startsWith("Last 1") ? 365
                : 0;
    }

    /**
     * Path.startsWith compares whole name elements, so with a root of C:\data, C:\data\old counts
     * as under it but C:\database does not.
     */
    private boolean isUnder(Path path, List<Path> roots) {
        Path normalized = path.toAbsolutePath().normalize();
        for (Path root : roots) {
            if (normalized.startsWith(root)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Skips system paging, hibernation and swap files and anything inside System Volume
     * Information or WinSxS.
     */
    final boolean isProtectedFile(Path path) {
        String pathText = path.toString().toLowerCase(Locale.ROOT);
        String fileName = path.getFileName() == null ? "" : path.getFileName().toString().toLowerCase(Locale.ROOT);
        // The folder checks look for backslash separators on lower-cased text, so they match
        // Windows-style paths in any letter case.
        return fileName.equals("pagefile.sys")
                || fileName.equals("hiberfil.sys")
                || fileName.equals("swapfile.sys")
                || pathText.contains("\\system volume information\\")
                || pathText.contains("\\winsxs\\");
    }

    /**
     * A failure returns Long.MAX_VALUE, which passes the date cutoff and sorts such a copy last in
     * publishGroup, so it becomes KEEP only if every copy fails.
     */
    final long lastModifiedMillis(Path path) {
        try {
            return Files.getLastModifiedTime(path).toMillis();
        } catch (Exception exception) {
            return Long.MAX_VALUE;
        }
    }

    /**
     * A failure returns 0, putting every file whose size could not be read into one size bucket.
     */
    final long fileSize(Path path) {
        try {
            return Files.size(path);
        } catch (Exception exception) {
            return 0L;
        }
    }

    /**
     * Reads the file in 1 MB chunks and returns the 64-character lower-case hex digest. It returns
     * null when the panel's current worker has been cancelled, and read errors propagate to the
     * caller.
     */
    final String sha256Hex(Path path) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream stream = Files.newInputStream(path, StandardOpenOption.READ)) {
            byte[] buffer = new byte[1024 * 1024];
            int read;
            while ((read = stream.read(buffer)) > 0) {
                // Checked once per chunk, so Stop takes effect within one 1 MB read even on a very
                // large file.
                if (this.scanWorker != null && this.scanWorker.isCancelled()) {
                    return null;
                }
                digest.update(buffer, 0, read);
            }
        }

        StringBuilder builder = new StringBuilder();
        // Each of the 32 digest bytes becomes two hex digits, so a byte of 10 becomes "0a".
        for (byte b : digest.digest()) {
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }

    /**
     * Checks every DUPLICATE row and unchecks the rest, KEEP rows and rows marked Delete failed
     * alike, so each group keeps its original unchecked.
     */
    final void keepOneOfEach() {
        for (int i = 0; i < this.tableModel.getRowCount(); i++) {
            this.tableModel.setValueAt("DUPLICATE".equals(this.tableModel.getValueAt(i, 6)), i, 0);
        }
    }

    private void selectAllRows() {
        for (int i = 0; i < this.tableModel.getRowCount(); i++) {
            this.tableModel.setValueAt(true, i, 0);
        }
    }

    private void selectNoRows() {
        for (int i = 0; i < this.tableModel.getRowCount(); i++) {
            this.tableModel.setValueAt(false, i, 0);
        }
    }

    private void deleteSelected() {
        deleteRows(true);
    }

    /**
     * deleteRows(false) picks rows by their DUPLICATE status, not by the checkboxes; keepOneOfEach
     * first makes the checkboxes show which rows those are.
     */
    private void deleteAllDuplicates() {
        keepOneOfEach();
        deleteRows(false);
    }

    /**
     * Gathers model rows by checkbox or by status, asks for confirmation, then deletes the files
     * from the last row to the first and removes each deleted row. Rows marked KEEP are never
     * deleted, even if checked.
     */
    private void deleteRows(boolean selectedOnly) {
        List<Integer> rowsToDelete = new ArrayList<>();

        for (int i = 0; i < this.tableModel.getRowCount(); i++) {
            boolean isChecked = Boolean.TRUE.equals(this.tableModel.getValueAt(i, 0));
            boolean isDuplicate = "DUPLICATE".equals(this.tableModel.getValueAt(i, 6));
            // In selected mode a checked row counts whatever its status; in the all-duplicates
            // mode only the status counts.
            if ((selectedOnly && isChecked) || (!selectedOnly && isDuplicate)) {
                rowsToDelete.add(i);
            }
        }

        if (rowsToDelete.isEmpty()) {
            DialogStyler.showInformation(this, "No duplicate files are selected for deletion.");
            return;
        }

        // Anything other than a Yes answer, closing the dialog included, cancels the deletion
        // before any file is touched.
        if (DialogStyler.showTypedDialog(this,
                (selectedOnly ? "Delete the selected files" : "Delete all duplicate copies") + " permanently?\nThe original/KEEP file will not be deleted.",
                "Nimbus Duplicate File Finder",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
            return;
        }

        int deletedCount = 0;
        long bytesReclaimed = 0L;

        // Going backwards means that removing a row never shifts the indices of rows still to be
        // visited, since they are all smaller.
        for (int index = rowsToDelete.size() - 1; index >= 0; index--) {
            int row = rowsToDelete.get(index);
            if ("KEEP".equals(this.tableModel.getValueAt(row, 6))) {
                continue;
            }

            Path path = Paths.get(String.valueOf(this.tableModel.getValueAt(row, 5)));
            try {
                // The size is read before deleting, because afterwards there is no file left to
                // measure; if reading the size fails, the file is not deleted.
                long size = Files.size(path);
                Files.deleteIfExists(path);
                bytesReclaimed += size;
                deletedCount++;
                this.tableModel.removeRow(row);
            } catch (Exception exception) {
                // The row stays in the table and its status text changes, so later passes no
                // longer count it as a duplicate.
                this.tableModel.setValueAt("Delete failed", row, 6);
            }
        }

        // The file count is recomputed from the remaining rows, and the message reports bytes
        // reclaimed, such as 2 files of 10 MB each giving "20.00 MB reclaimed".
        this.filesLabel.setText(Integer.toString(this.tableModel.getRowCount()));
        this.statusLabel.setText(deletedCount + " duplicate(s) deleted");
        DialogStyler.showInformation(this, deletedCount + " duplicate file(s) deleted.\n" + formatBytes(bytesReclaimed) + " reclaimed.");
    }

    /**
     * Writes every model row in model order, whatever the current sort, as a UTF-8 CSV file at the
     * path picked in the save dialog.
     */
    private void exportCsv() {
        if (this.tableModel.getRowCount() == 0) {
            DialogStyler.showInformation(this, "No results to export.");
            return;
        }

        JFileChooser chooser = new JFileChooser();
        chooser.setSelectedFile(new File("Nimbus-Duplicate-File-Report.csv"));
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }

        File selectedFile = chooser.getSelectedFile();
        // try-with-resources closes the writer on both paths; any failure, including opening the
        // file, is shown as an error dialog.
        try (PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(selectedFile), StandardCharsets.UTF_8))) {
            writer.println("Selected,Group,File Name,Size,Modified,Path,Status");

            for (int i = 0; i < this.tableModel.getRowCount(); i++) {
                StringBuilder builder = new StringBuilder();
                for (int column = 0; column < this.tableModel.getColumnCount(); column++) {
                    if (column > 0) {
                        builder.append(',');
                    }
                    // Every cell is written quoted, so a path with a comma stays one field; the
                    // checkbox comes out as true or false and Size as raw bytes.
                    builder.append(csvQuote(String.valueOf(this.tableModel.getValueAt(i, column))));
                }
                writer.println(builder);
            }

            this.statusLabel.setText("Report exported");
        } catch (Exception exception) {
            DialogStyler.showError(this, "Export failed.\n\n" + exception.getMessage());
        }
    }

    /**
     * Wraps the value in double quotes and doubles any quote inside it, so a"b becomes "a""b".
     */
    private String csvQuote(String value) {
        return "\"" + value.replace("\"", "\"\"") + "\"";
    }

    /**
     * Searches file name and full path together, without regard to letter case, and selects only
     * the first matching row in model order. An empty query selects the first view row whenever
     * the table has rows.
     */
    private void applyFilter() {
        String query = this.searchField.getText().trim().toLowerCase(Locale.ROOT);
        if (query.isEmpty()) {
            for (int i = 0; i < this.tableModel.getRowCount(); i++) {
                this.resultTable.setRowSelectionInterval(0, 0);
            }
            return;
        }

        for (int i = 0; i < this.tableModel.getRowCount(); i++) {
            String searchableText = (this.tableModel.getValueAt(i, 2) + " " + this.tableModel.getValueAt(i, 5)).toLowerCase(Locale.ROOT);
            if (searchableText.contains(query)) {
                // The match is a model index; converting it to the view lets the highlight land on
                // the right row under any sort, and a result below 0 is skipped.
                int viewRow = this.resultTable.convertRowIndexToView(i);
                if (viewRow >= 0) {
                    this.resultTable.setRowSelectionInterval(viewRow, viewRow);
                }
                break;
            }
        }
    }

    /**
     * Called from the worker thread, so the label update is queued onto the event thread.
     */
    final void setStatus(String message) {
        SwingUtilities.invokeLater(() -> this.statusLabel.setText(message));
    }

    /**
     * Also called from the worker thread; it leaves indeterminate mode so the hashing percentage
     * shows, and copies the message to both labels.
     */
    private void showProgress(int percent, String message) {
        SwingUtilities.invokeLater(() -> {
            this.progressBar.setIndeterminate(false);
            this.progressBar.setValue(percent);
            this.statusLabel.setText(message);
            this.checkedLabel.setText(message);
        });
    }

    /**
     * One entry per file system root, as text; on a system with one root this is just that root.
     */
    private static Object[] listDriveRoots() {
        List<String> roots = new ArrayList<>();
        for (Path root : FileSystems.getDefault().getRootDirectories()) {
            roots.add(root.toString());
        }
        return roots.toArray();
    }

    private static Object[] listDriveRootsForDialog() {
        List<String> roots = new ArrayList<>();
        for (Path root : FileSystems.getDefault().getRootDirectories()) {
            roots.add(root.toString());
        }
        return roots.toArray();
    }

    /**
     * Returns the lower-cased text after the last dot, or "(none)" when there is none: "photo.JPG"
     * gives "jpg", while ".bashrc" and "file." both give "(none)".
     */
    static String fileExtension(Path path) {
        String fileName = path.getFileName().toString();
        int lastDot = fileName.lastIndexOf('.');
        return (lastDot <= 0 || lastDot >= fileName.length() - 1)
                ? "(none)"
                : fileName.substring(lastDot + 1).toLowerCase(Locale.ROOT);
    }

    /**
     * Any value that is not a long, null included, becomes 0 and renders as "0 B".
     */
    private static long parseSize(Object value) {
        try {
            return Long.parseLong(String.valueOf(value));
        } catch (Exception exception) {
            return 0L;
        }
    }

    /**
     * Under 1024 the count is shown in bytes; otherwise it is divided by 1024 until it drops below
     * 1024 or reaches TB, so 1536 gives "1.50 KB" and 5,242,880 gives "5.00 MB".
     */
    static String formatBytes(long bytes) {
        if (bytes < 1024L) {
            return bytes + " B";
        }

        double value = bytes;
        String[] units = {"KB", "MB", "GB", "TB"};
        int unit = -1;
        // The unit stops at TB, so larger values show as thousands of TB instead of running past
        // the end of the array.
        while (value >= 1024.0 && unit < units.length - 1) {
            value /= 1024.0;
            unit++;
        }

        return String.format(Locale.ROOT, "%.2f %s", value, units[unit]);
    }

    /**
     * Working data of one scan, owned by its worker and used only on the worker thread.
     */
    static final class ScanState {
        /**
         * Candidates that passed every filter, in walk order.
         */
        final List<Path> files = new ArrayList<>();
        /**
         * Maps a hex digest to every hashed file with that content; the order is changed by
         * publishGroup when it sorts by age.
         */
        final Map<String, List<Path>> groups = new HashMap<>();
        /**
         * Gives each published group its number; the next number is the current size plus one, so
         * groups count 1, 2, 3 in publish order.
         */
        final Map<String, Integer> groupNumbers = new HashMap<>();
        /**
         * Normalized absolute paths already accepted, used to admit each file only once.
         */
        final Set<String> seen = new HashSet<>();
        final Set<String> reported = new HashSet<>();
    }

    /**
     * One row of results, made on the worker thread and handed to process through publish.
     */
    static final class FileRecord {
        final int group;
        final Path path;
        final long size;
        final long modified;
        final boolean keep;

        FileRecord(int group, Path path, long size, long modified, boolean keep) {
            this.group = group;
            this.path = path;
            this.size = size;
            this.modified = modified;
            this.keep = keep;
        }
    }

    /**
     * Walks the included roots, keeps the files that pass the size, type and date filters, and
     * hashes only files that share their size with another, since a file of a size no other file
     * has cannot have a copy. Each set of files with one SHA-256 is published as a group whose
     * oldest copy is the KEEP row.
     */
    static final class ScanWorker extends SwingWorker<Void, FileRecord> {
        private final DuplicateFinderPanel panel;
        private final List<Path> includeRoots;
        private final long minBytes;
        private final String fileCategory;
        private final int modifiedWithinDays;
        private final List<Path> excludeRoots;
        /**
         * A new state per worker, so a new scan starts with empty groups and its group numbers
         * start again at 1.
         */
        private final ScanState state = new ScanState();
        /**
         * Incremented for every visited file, whether or not it passes the filters; done reads it
         * only after the worker has finished.
         */
        private int checkedCount;
        /**
         * Counted on the event thread by process and read there by done.
         */
        private int groupCount;
        /**
         * Summed on the event thread in process from the sizes of the non-KEEP copies.
         */
        private long wastedBytes;

        ScanWorker(DuplicateFinderPanel panel, List<Path> includeRoots, long minBytes, String fileCategory,
                   int modifiedWithinDays, List<Path> excludeRoots) {
            this.panel = panel;
            this.includeRoots = includeRoots;
            this.minBytes = minBytes;
            this.fileCategory = fileCategory;
            this.modifiedWithinDays = modifiedWithinDays;
            this.excludeRoots = excludeRoots;
        }

        @Override
        protected Void doInBackground() throws Exception {
            // 0 days means any date. An unreadable date reads as Long.MAX_VALUE and so passes.
            long cutoff = this.modifiedWithinDays > 0
                    ? System.currentTimeMillis() - this.modifiedWithinDays * 86_400_000L
                    : Long.MIN_VALUE;
            // Each root gets its own walk; a cancel between roots stops before the next one
            // starts.
            for (Path root : this.includeRoots) {
                if (isCancelled()) {
                    return null;
                }
                // The inner visitor uses the worker's own isCancelled, so a cancelled scan ends
                // its walk with TERMINATE.
                Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
                    @Override
                    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                        if (isCancelled()) {
                            return FileVisitResult.TERMINATE;
                        }
                        // An excluded directory is skipped with all its contents, and the walk
                        // goes on elsewhere.
                        return panel.isUnder(dir, excludeRoots) ? FileVisitResult.SKIP_SUBTREE : FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                        if (isCancelled()) {
                            return FileVisitResult.TERMINATE;
                        }
                        checkedCount++;
                        if (checkedCount % 500 == 0) {
                            // A status update every 500 files keeps the event queue from flooding
                            // on large trees.
                            panel.setStatus("Scanning… " + checkedCount + " files checked");
                        }
                        // Overlapping include roots reach one file twice; seen keeps it one
                        // candidate, so it is never reported as a duplicate of itself.
                        if (attrs.isRegularFile() && attrs.size() >= minBytes && !panel.isProtectedFile(file)
                                && ("All Files".equals(fileCategory) || fileCategory.equals(extensionCategories.get(fileExtension(file))))
                                && panel.lastModifiedMillis(file) >= cutoff
                                && state.seen.add(file.toAbsolutePath().normalize().toString())) {
                            state.files.add(file);
                        }
                        return FileVisitResult.CONTINUE;
                    }

                    /**
                     * Unreadable entries are passed over instead of ending the scan.
                     */
                    @Override
                    public FileVisitResult visitFileFailed(Path file, IOException exception) {
                        return FileVisitResult.CONTINUE;
                    }
                });
            }

            // LinkedHashMap keeps the buckets in the order each size first appeared in the walk,
            // which fixes both hashing order and group numbering.
            Map<Long, List<Path>> sizeBuckets = new LinkedHashMap<>();
            for (Path file : state.files) {
                sizeBuckets.computeIfAbsent(panel.fileSize(file), size -> new ArrayList<>()).add(file);
            }
            // Counts only files in buckets with two or more members, the only ones that get
            // hashed; 3 files of 10 MB and 1 of 20 MB give 3.
            int toHash = 0;
            for (List<Path> bucket : sizeBuckets.values()) {
                if (bucket.size() > 1) {
                    toHash += bucket.size();
                }
            }

            int hashed = 0;
            // A bucket is fully hashed before any of its groups is published, so each group holds
            // all of its copies when it is sorted.
            for (Map.Entry<Long, List<Path>> bucket : sizeBuckets.entrySet()) {
                if (bucket.getValue().size() < 2) {
                    continue;
                }
                // Lists each digest the first time it shows up here, so each group is published
                // only once per bucket however many copies it has.
                List<String> bucketHashes = new ArrayList<>();
                for (Path file : bucket.getValue()) {
                    if (isCancelled()) {
                        return null;
                    }
                    String hash;
                    try {
                        hash = panel.sha256Hex(file);
                    } catch (Exception exception) {
                        // A file that cannot be read is left out of every group.
                        continue;
                    }
                    // sha256Hex gives null once Stop has cancelled this worker.
                    if (hash == null) {
                        return null;
                    }
                    if (!state.groups.containsKey(hash)) {
                        bucketHashes.add(hash);
                    }
                    state.groups.computeIfAbsent(hash, key -> new ArrayList<>()).add(file);
                    hashed++;
                    // Integer division, so 2 of 3 shows 66 percent; a file skipped after a read
                    // error is not counted in hashed.
                    panel.showProgress(hashed * 100 / toHash, "Hashing " + hashed + " of " + toHash + " files");
                }
                // Groups are published size by size, so rows appear while larger scans go on.
                for (String hash : bucketHashes) {
                    publishGroup(hash, bucket.getKey());
                }
            }
            return null;
        }

        /**
         * The oldest copy is taken for the original and marked KEEP; a one-file hash is no group.
         */
        private void publishGroup(String hash, long size) {
            List<Path> copies = state.groups.get(hash);
            if (copies.size() < 2) {
                return;
            }
            // Sorted from oldest to newest modification time, so index 0 is the oldest copy;
            // copies modified at 50, 100 and 200 ms keep that order.
            copies.sort(Comparator.comparingLong(panel::lastModifiedMillis));
            int group = state.groupNumbers.size() + 1;
            state.groupNumbers.put(hash, group);
            for (int i = 0; i < copies.size(); i++) {
                // Every copy carries the bucket's size; only the first, oldest one is flagged
                // keep.
                publish(new FileRecord(group, copies.get(i), size, panel.lastModifiedMillis(copies.get(i)), i == 0));
            }
        }

        /**
         * Runs on the event thread, the only one that uses dateFormat. The size stays a raw byte
         * count, which the Size renderer formats and the export writes as it is.
         */
        @Override
        protected void process(List<FileRecord> records) {
            for (FileRecord record : records) {
                // Adds one unchecked row per record, in column order, with the status text that
                // the selection and deletion methods rely on.
                panel.tableModel.addRow(new Object[]{false, String.valueOf(record.group),
                        record.path.getFileName().toString(), String.valueOf(record.size),
                        panel.dateFormat.format(new Date(record.modified)), record.path.toString(),
                        record.keep ? "KEEP" : "DUPLICATE"});
                if (record.keep) {
                    groupCount++;
                } else {
                    // Each copy past the original counts as waste, so a group of three 10 MB
                    // copies adds 20 MB.
                    wastedBytes += record.size;
                }
            }
            panel.groupsLabel.setText(Integer.toString(groupCount));
            panel.filesLabel.setText(Integer.toString(panel.tableModel.getRowCount()));
            panel.wastedLabel.setText(formatBytes(wastedBytes));
        }

        /**
         * The finally block re-enables Scan and clears the scanning flag on every path, the
         * early return on cancel included.
         */
        @Override
        protected void done() {
            try {
                if (isCancelled()) {
                    panel.statusLabel.setText("Scan stopped by user");
                    return;
                }
                get();
                panel.progressBar.setValue(100);
                panel.statusLabel.setText("Scan complete · " + groupCount + " duplicate group(s)");
                panel.checkedLabel.setText(checkedCount + " files checked");
            } catch (Exception exception) {
                panel.statusLabel.setText("Scan failed");
                DialogStyler.showError(panel, "Duplicate scan failed.\n\n"
                        + (exception.getCause() != null ? exception.getCause().getMessage() : exception.getMessage()));
            } finally {
                panel.scanning = false;
                panel.progressBar.setIndeterminate(false);
                panel.scanButton.setEnabled(true);
                panel.stopButton.setEnabled(false);
            }
        }
    }
}
