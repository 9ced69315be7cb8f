/*
 * Builds a Swing panel that scans a drive or chosen folder for files within a size range and
 * format, lists them in a sortable table, and permanently deletes the rows the user ticks. The
 * constructor lays out the form, table and progress area, then fills the drive list from the file
 * system roots. On Scan Files, startScan validates the form, and a SwingWorker then walks the tree
 * off the event thread and publishes each match as a FileEntry. Its process and done methods add
 * rows and update the labels on the event thread. The scanning flag and the worker reference are
 * shared between the buttons and the worker, and deleteSelected reads ticked rows from the table
 * model and then reruns startScan.
 */
package com.solbeza;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.DecimalFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

/**
 * Most fields are components built once here; scanButton, stopButton and deleteButton are assigned
 * in buildCenterPanel, so they stay null until the constructor has run it.
 */
public final class LargeFileFinderPanel extends JPanel {

    private static final Color primaryText = new Color(235, 244, 252);
    private static final Color mutedText = new Color(139, 164, 188);
    /**
     * An alpha of 235 out of 255 makes the form background slightly translucent over whatever is
     * painted behind the panel.
     */
    private static final Color panelBackground = new Color(7, 21, 37, 235);
    private static final Color accentBlue = new Color(35, 121, 190);
    private static final Color dangerRed = new Color(165, 58, 75);
    private static final Color highlightCyan = new Color(73, 210, 255);

    private final JComboBox<String> driveCombo = new JComboBox<>();
    /**
     * Sizes are decimal numbers in the unit chosen in sizeUnitCombo, which applies to both fields;
     * an empty max field means no upper limit (see parseSize and startScan).
     */
    private final JTextField minSizeField = new JTextField("100", 6);
    private final JTextField maxSizeField = new JTextField("", 6);
    /**
     * Takes a comma, semicolon or space separated list with optional leading dots; startScan turns
     * it into a lowercase set.
     */
    private final JTextField extensionsField = new JTextField("", 12);
    private final JTextField filterField = new JTextField(16);
    private final JComboBox<String> sizeUnitCombo = new JComboBox<>(new String[]{"MB", "GB"});
    /**
     * Entries after the first must equal the category names in extensionCategories or the literal
     * "Other", because visitFile compares them by string equality.
     */
    private final JComboBox<String> formatCombo = new JComboBox<>(new String[]{
            "All formats", "Images", "Videos", "Audio", "Documents", "Archives", "Executables", "Other"
    });

    /**
     * Column order is relied on by index across the class: 0 is the tick box, 3 the raw byte size,
     * 5 the full path read by deleteSelected, and 1, 2 and 5 are searched by applyFilter.
     */
    private final DefaultTableModel resultsModel = new DefaultTableModel(
            new Object[]{"Delete?", "File Name", "Format", "Size", "Modified", "Location"}, 0) {
        @Override
        public boolean isCellEditable(int row, int column) {
            // Only the Delete? tick box can be edited; every other cell is display only.
            return column == 0;
        }

        @Override
        public Class<?> getColumnClass(int column) {
            // Declaring Boolean makes JTable draw column 0 as a check box, and Long for column 3
            // lets the row sorter order sizes numerically rather than as text.
            return column == 0 ? Boolean.class : column == 3 ? Long.class : String.class;
        }
    };

    private final JTable resultsTable = new JTable(resultsModel);
    private final JLabel statusLabel = new JLabel("Choose a drive and size range to scan.");
    private final JLabel matchCountLabel = new JLabel("0 files");
    private final JLabel totalSizeLabel = new JLabel("0 B");
    private final JProgressBar progressBar = new JProgressBar();

    private JButton scanButton;
    private JButton stopButton;
    private JButton deleteButton;
    /**
     * Kept so stopScan can cancel the running worker; each scan replaces it with a new worker.
     */
    private SwingWorker<Void, FileEntry> scanWorker;
    /**
     * Set on the event thread in startScan and cleared in done, it stops a second scan from
     * starting while one runs; volatile so every thread reads the latest value.
     */
    private volatile boolean scanning;

    /**
     * Uses fixed-width minute-level fields, so the Modified column sorts chronologically even
     * though it is held as a String.
     */
    private static final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
            .withZone(ZoneId.systemDefault());
    /**
     * Maps a lowercase extension without its dot to a format category. It is filled once in the
     * static block and only read afterwards, including from the scan worker thread, and any
     * extension not present falls back to "Other".
     */
    private static final Map<String, String> extensionCategories = new HashMap<>();

    static {
        // Each list is split on single spaces, and the keys are lowercase to match what
        // getExtension returns.
        for (String s : "jpg jpeg png gif bmp webp tif tiff svg ico heic".split(" ")) {
            extensionCategories.put(s, "Images");
        }
        for (String s : "mp4 mkv avi mov wmv flv webm m4v mpg mpeg 3gp".split(" ")) {
            extensionCategories.put(s, "Videos");
        }
        for (String s : "mp3 wav flac aac m4a ogg wma opus mid midi".split(" ")) {
            extensionCategories.put(s, "Audio");
        }
        for (String s : "pdf doc docx xls xlsx ppt pptx txt rtf csv odt ods odp".split(" ")) {
            extensionCategories.put(s, "Documents");
        }
        for (String s : "zip rar 7z tar gz bz2 iso cab".split(" ")) {
            extensionCategories.put(s, "Archives");
        }
        for (String s : "exe msi bat cmd ps1 jar dll sys scr com".split(" ")) {
            extensionCategories.put(s, "Executables");
        }
    }

    public LargeFileFinderPanel() {
        setOpaque(false);
        setLayout(new BorderLayout(0, 12));
        setBorder(new EmptyBorder(20, 26, 24, 26));

        add(buildHeader(), BorderLayout.NORTH);
        add(buildCenterPanel(), BorderLayout.CENTER);

        // The combo stays empty until this call, which runs after it has been placed in the
        // layout.
        loadDrives();
    }

    private JPanel buildHeader() {
        JPanel headerPanel = new JPanel(new BorderLayout());
        headerPanel.setOpaque(false);

        JPanel titleBox = new JPanel();
        titleBox.setOpaque(false);
        titleBox.setLayout(new BoxLayout(titleBox, BoxLayout.Y_AXIS));

        JLabel titleLabel = new JLabel("Large File Finder");
        titleLabel.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 28));
        titleLabel.setForeground(primaryText);

        JLabel subtitleLabel = new JLabel("Find large files by drive, size and format. Review every file before deleting.");
        subtitleLabel.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 13));
        subtitleLabel.setForeground(mutedText);

        titleBox.add(titleLabel);
        titleBox.add(Box.createVerticalStrut(5));
        titleBox.add(subtitleLabel);

        // Right alignment puts the two counters at the header's east edge; their value labels are
        // the shared matchCountLabel and totalSizeLabel fields that scans update.
        JPanel statsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 18, 3));
        statsPanel.setOpaque(false);
        statsPanel.add(createStatBox("MATCHING FILES", matchCountLabel));
        statsPanel.add(createStatBox("TOTAL SIZE", totalSizeLabel));

        headerPanel.add(titleBox, BorderLayout.WEST);
        headerPanel.add(statsPanel, BorderLayout.EAST);

        return headerPanel;
    }

    /**
     * Styles the passed label in place, so the caller keeps the same instance for later setText
     * updates.
     */
    private JPanel createStatBox(String title, JLabel valueLabel) {
        JPanel box = new JPanel();
        box.setOpaque(false);
        box.setLayout(new BoxLayout(box, BoxLayout.Y_AXIS));

        JLabel titleLabel = new JLabel(title);
        titleLabel.setForeground(mutedText);
        titleLabel.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 10));

        valueLabel.setForeground(highlightCyan);
        valueLabel.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 15));

        box.add(titleLabel);
        box.add(valueLabel);

        return box;
    }

    private JPanel buildCenterPanel() {
        JPanel centerPanel = new JPanel(new BorderLayout(0, 10));
        centerPanel.setOpaque(false);

        JPanel formPanel = new JPanel(new GridBagLayout());
        formPanel.setBackground(panelBackground);
        formPanel.setBorder(new EmptyBorder(12, 14, 12, 14));

        // One constraints object is reused for every cell, and addFormRow overwrites gridx, gridy,
        // gridwidth and weightx each time, so the action row below sets gridwidth to 3 only after
        // all form rows are added.
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.insets = new Insets(4, 5, 4, 5);
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;

        // Row 0 holds the drive, folder button and size range, row 1 holds format, extensions and
        // the result filter, and row 2 is the button row spanning all three columns.
        addFormRow(formPanel, constraints, 0, 0, "Drive / USB", driveCombo);

        JButton chooseFolderButton = createButton("Choose Folder", new Color(48, 94, 135));
        chooseFolderButton.addActionListener(event -> chooseFolder());
        addFormRow(formPanel, constraints, 1, 0, "", chooseFolderButton);

        JPanel sizeRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        sizeRow.setOpaque(false);
        sizeRow.add(minSizeField);
        sizeRow.add(new JLabel("to"));
        sizeRow.add(maxSizeField);
        sizeRow.add(sizeUnitCombo);
        addFormRow(formPanel, constraints, 2, 0, "Min / Max size", sizeRow);

        addFormRow(formPanel, constraints, 0, 1, "Format", formatCombo);
        addFormRow(formPanel, constraints, 1, 1, "Extensions (optional)", extensionsField);
        addFormRow(formPanel, constraints, 2, 1, "Filter results", filterField);

        JPanel actionRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 7, 4));
        actionRow.setOpaque(false);

        scanButton = createButton("Scan Files", accentBlue);
        scanButton.addActionListener(event -> startScan());

        stopButton = createButton("Stop Scan", new Color(75, 83, 100));
        stopButton.setEnabled(false);
        stopButton.addActionListener(event -> stopScan());

        JButton selectAllButton = createButton("Select All", new Color(48, 94, 135));
        selectAllButton.addActionListener(event -> {
            // Loops over view rows and converts each to its model index, so only rows passing the
            // current filter get ticked; under a sort, view row 0 may be model row 12, for
            // example.
            for (int row = 0; row < resultsTable.getRowCount(); row++) {
                resultsModel.setValueAt(true, resultsTable.convertRowIndexToModel(row), 0);
            }
        });

        JButton selectNoneButton = createButton("Select None", new Color(75, 83, 100));
        selectNoneButton.addActionListener(event -> {
            // Works on model rows directly, so every tick is cleared, including rows the filter
            // hides.
            for (int row = 0; row < resultsModel.getRowCount(); row++) {
                resultsModel.setValueAt(false, row, 0);
            }
        });

        deleteButton = createButton("Delete Selected", dangerRed);
        deleteButton.addActionListener(event -> deleteSelected());

        actionRow.add(scanButton);
        actionRow.add(stopButton);
        actionRow.add(selectAllButton);
        actionRow.add(selectNoneButton);
        actionRow.add(deleteButton);

        constraints.gridx = 0;
        constraints.gridy = 2;
        constraints.gridwidth = 3;
        constraints.weightx = 1;
        formPanel.add(actionRow, constraints);
        centerPanel.add(formPanel, BorderLayout.NORTH);

        resultsTable.setRowHeight(27);
        resultsTable.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 12));
        resultsTable.setForeground(primaryText);
        resultsTable.setBackground(new Color(3, 13, 24));
        resultsTable.setGridColor(new Color(70, 110, 140, 55));
        resultsTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // The auto-created sorter is a TableRowSorter, which applyFilter casts to when setting the
        // row filter.
        resultsTable.setAutoCreateRowSorter(true);
        resultsTable.getTableHeader().setReorderingAllowed(false);
        resultsTable.getTableHeader().setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 12));
        resultsTable.getTableHeader().setForeground(primaryText);
        resultsTable.getTableHeader().setBackground(new Color(12, 35, 56));
        resultsTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);

        // Six widths, one per model column in header order.
        int[] columnWidths = {65, 210, 90, 100, 140, 460};
        for (int i = 0; i < columnWidths.length; i++) {
            resultsTable.getColumnModel().getColumn(i).setPreferredWidth(columnWidths[i]);
        }

        resultsTable.getColumnModel().getColumn(3).setCellRenderer(new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                // Swaps the raw byte count for readable text before the default renderer draws it,
                // so 1610612736 shows as "1.5 GB"; non-Long values pass through unchanged, and the
                // model keeps the Long for sorting.
                Component component = super.getTableCellRendererComponent(table, value instanceof Long ? formatSize((Long) value) : value, isSelected, hasFocus, row, column);
                setHorizontalAlignment(SwingConstants.RIGHT);
                return component;
            }
        });

        JScrollPane tableScroll = new JScrollPane(resultsTable);
        tableScroll.setBorder(BorderFactory.createLineBorder(new Color(104, 176, 219, 58)));
        tableScroll.getViewport().setBackground(new Color(3, 13, 24));
        tableScroll.getVerticalScrollBar().setUnitIncrement(18);
        tableScroll.getHorizontalScrollBar().setUnitIncrement(18);
        centerPanel.add(tableScroll, BorderLayout.CENTER);

        JPanel progressPanel = new JPanel(new BorderLayout(8, 0));
        progressPanel.setOpaque(false);
        progressBar.setStringPainted(true);
        progressBar.setString("Ready");
        progressPanel.add(progressBar, BorderLayout.NORTH);
        statusLabel.setForeground(mutedText);
        statusLabel.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 12));
        progressPanel.add(statusLabel, BorderLayout.SOUTH);
        centerPanel.add(progressPanel, BorderLayout.SOUTH);

        // Every insert, removal or attribute change re-runs the filter, so results narrow as each
        // character is typed.
        filterField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent event) {
                applyFilter();
            }

            @Override
            public void removeUpdate(DocumentEvent event) {
                applyFilter();
            }

            @Override
            public void changedUpdate(DocumentEvent event) {
                applyFilter();
            }
        });

        return centerPanel;
    }

    /**
     * Wraps a caption and the component in a vertical box and places it at (gridx, gridy) as a
     * single-column cell. A blank label skips the caption and its spacer, which is how the Choose
     * Folder button appears without a caption.
     */
    private void addFormRow(JPanel panel, GridBagConstraints constraints, int gridx, int gridy, String labelText, Component component) {
        JPanel fieldBox = new JPanel();
        fieldBox.setOpaque(false);
        fieldBox.setLayout(new BoxLayout(fieldBox, BoxLayout.Y_AXIS));

        if (!labelText.isBlank()) {
            JLabel caption = new JLabel(labelText);
            caption.setForeground(mutedText);
            caption.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 11));
            fieldBox.add(caption);
            fieldBox.add(Box.createVerticalStrut(4));
        }

        // Only components passed in directly get the fixed 110 by 29 size, so the min and max
        // fields inside sizeRow keep the width from their column count.
        if (component instanceof JTextField) {
            ((JTextField) component).setPreferredSize(new Dimension(110, 29));
        }

        fieldBox.add(component);
        constraints.gridx = gridx;
        constraints.gridy = gridy;
        constraints.gridwidth = 1;
        constraints.weightx = 1;
        panel.add(fieldBox, constraints);
    }

    private JButton createButton(String text, Color color) {
        JButton button = new JButton(text);
        button.setForeground(Color.WHITE);
        button.setBackground(color);
        button.setFocusPainted(false);
        button.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 12));
        // The empty border replaces the look-and-feel border and leaves only padding around the
        // text.
        button.setBorder(BorderFactory.createEmptyBorder(8, 13, 8, 13));
        return button;
    }

    private void loadDrives() {
        driveCombo.removeAllItems();
        // Each file system root becomes one entry, such as C:\ and D:\ on Windows or / on
        // Unix-like systems; startScan later parses the selected string back into a Path.
        for (Path path : FileSystems.getDefault().getRootDirectories()) {
            driveCombo.addItem(path.toString());
        }
        // This fallback keeps the combo from being empty when no roots are reported.
        if (driveCombo.getItemCount() == 0) {
            driveCombo.addItem(System.getProperty("user.home"));
        }
    }

    private void chooseFolder() {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        // A cancelled dialog leaves the combo unchanged; an approved folder is appended and
        // selected, so the next scan starts there.
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            String absolutePath = chooser.getSelectedFile().getAbsolutePath();
            driveCombo.addItem(absolutePath);
            driveCombo.setSelectedItem(absolutePath);
        }
    }

    /**
     * Converts a decimal number in the selected unit to bytes; blank or null text returns
     * defaultValue as given, without applying the unit.
     */
    private long parseSize(String text, long defaultValue) {
        if (text == null || text.trim().isEmpty()) {
            return defaultValue;
        }
        // Non-numeric text makes parseDouble throw NumberFormatException, a subclass of
        // IllegalArgumentException, which startScan catches and shows as a warning.
        double value = Double.parseDouble(text.trim());
        // parseDouble accepts strings such as "NaN" and "Infinity", so these are rejected here
        // along with negatives.
        if (value < 0 || Double.isNaN(value) || Double.isInfinite(value)) {
            throw new IllegalArgumentException("Size must be a non-negative number.");
        }
        // The cast truncates toward zero: the default min of 100 MB gives 100 × 1048576 =
        // 104857600 bytes, and 1.5 GB gives 1610612736. By Java's double-to-long rules, very large
        // inputs saturate at Long.MAX_VALUE.
        return (long) (value * ("GB".equals(sizeUnitCombo.getSelectedItem()) ? 1024L * 1024L * 1024L : 1024L * 1024L));
    }

    /**
     * Validates the form, resets results and controls, then starts a worker. It returns at once
     * while a scan is running, and that also applies to the rescan that deleteSelected triggers.
     */
    private void startScan() {
        if (scanning) {
            return;
        }

        final Path root;
        final long minSize;
        final long maxSize;

        try {
            // Making the path absolute and normalized gives the exact root that preVisitDirectory
            // compares against, so the chosen folder itself is never skipped.
            root = Paths.get(String.valueOf(driveCombo.getSelectedItem())).toAbsolutePath().normalize();
            minSize = parseSize(minSizeField.getText(), 0L);
            // A blank max becomes Long.MAX_VALUE bytes, so the size check never rejects a file for
            // being too large.
            maxSize = parseSize(maxSizeField.getText(), Long.MAX_VALUE);
            if (maxSize < minSize) {
                throw new IllegalArgumentException("Maximum size must be greater than or equal to minimum size.");
            }
            if (!Files.isDirectory(root)) {
                throw new IllegalArgumentException("Selected drive or folder is not accessible.");
            }
        } catch (Exception error) {
            // Any validation exception ends here, and its message becomes the warning text;
            // nothing has been changed yet, so the previous results stay visible.
            DialogStyler.showTypedMessage(this, error.getMessage(), "Large File Finder", JOptionPane.WARNING_MESSAGE);
            return;
        }

        // The table is cleared only after validation has passed.
        resultsModel.setRowCount(0);
        scanning = true;
        scanButton.setEnabled(false);
        stopButton.setEnabled(true);
        progressBar.setValue(0);
        progressBar.setString("Scanning…");
        statusLabel.setText("Scanning " + root + " — please wait");

        // Form values are captured into finals before the worker starts, so edits to the form
        // during a scan do not affect it.
        final String formatFilter = String.valueOf(formatCombo.getSelectedItem());
        final Set<String> extensionSet = new HashSet<>();
        // Example: ".MP4, mkv;avi" is lowercased and split into ".mp4", "mkv" and "avi", and the
        // first loses its leading dot. Blank text yields one empty token, which is dropped, and an
        // empty set then allows any extension.
        for (String token : extensionsField.getText().toLowerCase(Locale.ROOT).split("[,; ]+")) {
            String extension = token.trim().replaceFirst("^\\.", "");
            if (!extension.isEmpty()) {
                extensionSet.add(extension);
            }
        }

        // The worker's counters are written by doInBackground on the worker thread and read by
        // process and done on the event thread.
        scanWorker = new SwingWorker<>() {
            long matchedBytes = 0;
            long checkedCount = 0;
            long skippedCount = 0;

            @Override
            protected Void doInBackground() throws Exception {
                // The two-argument walkFileTree does not follow symbolic links, and the visitor
                // decides for each directory and file whether to continue, skip or stop.
                Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
                    @Override
                    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attributes) {
                        // Checking cancellation here and in visitFile is what ends the walk after
                        // stopScan, because returning TERMINATE stops the traversal.
                        if (isCancelled()) {
                            return FileVisitResult.TERMINATE;
                        }
                        // The root is exempt, so a user can still scan inside one of these folders
                        // by choosing it directly.
                        if (!dir.equals(root) && isSkippedFolder(dir)) {
                            return FileVisitResult.SKIP_SUBTREE;
                        }
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) {
                        if (isCancelled()) {
                            return FileVisitResult.TERMINATE;
                        }
                        // Directories, links and other special entries reported here are ignored
                        // and not counted.
                        if (!attributes.isRegularFile()) {
                            return FileVisitResult.CONTINUE;
                        }
                        // Counting happens before the filters, so "checked" covers every regular
                        // file seen, not only matches.
                        checkedCount++;

                        try {
                            long size = attributes.size();
                            // Both bounds are inclusive, so a file of exactly minSize or maxSize
                            // bytes passes.
                            if (size < minSize || size > maxSize) {
                                return FileVisitResult.CONTINUE;
                            }

                            String extension = getExtension(file);
                            // A file with no extension gets "" and therefore falls into "Other".
                            String category = extensionCategories.getOrDefault(extension, "Other");
                            // The format and extension filters must both pass; for example, Format
                            // "Videos" with extensions "mp3" matches nothing, since mp3 is Audio.
                            if (!"All formats".equals(formatFilter) && !formatFilter.equals(category)) {
                                return FileVisitResult.CONTINUE;
                            }
                            if (!extensionSet.isEmpty() && !extensionSet.contains(extension)) {
                                return FileVisitResult.CONTINUE;
                            }

                            // Only matched files add to matchedBytes, which feeds the TOTAL SIZE
                            // label.
                            matchedBytes += size;
                            // publish hands the entry to process on the event thread, where
                            // entries may arrive batched, so one process call can add many rows.
                            publish(new FileEntry(file, size, attributes.lastModifiedTime().toMillis(), extension));
                        } catch (Exception error) {
                            // If handling one file throws, that file is counted as skipped and the
                            // walk goes on with the next.
                            skippedCount++;
                        }

                        // The total is unknown, so progress cycles through 0-99 as files are checked.
                        if (checkedCount % 200 == 0) {
                            // Example: after 12400 checked files, 12400 % 10000 = 2400, which
                            // divided by 100 gives 24, so the value reads 24 and wraps back to 0
                            // every 10000 files.
                            setProgress((int) Math.min(99, checkedCount % 10_000 / 100));
                        }
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult visitFileFailed(Path file, IOException error) {
                        // Overriding this keeps one unreadable file or directory from aborting the
                        // whole walk; SimpleFileVisitor's default rethrows the IOException.
                        skippedCount++;
                        return FileVisitResult.CONTINUE;
                    }
                });
                return null;
            }

            @Override
            protected void process(List<FileEntry> chunks) {
                for (FileEntry entry : chunks) {
                    resultsModel.addRow(new Object[]{
                            false,
                            entry.getPath().getFileName().toString(),
                            entry.getExtension().isEmpty() ? "(no extension)" : "." + entry.getExtension(),
                            entry.getSize(),
                            dateFormatter.format(Instant.ofEpochMilli(entry.getModifiedMillis())),
                            entry.getPath().toString()
                    });
                }
                // Uses the model row count, so the counter includes rows the filter hides.
                matchCountLabel.setText(resultsModel.getRowCount() + " files");
                totalSizeLabel.setText(formatSize(matchedBytes));
                progressBar.setString("Scanning… " + checkedCount + " checked");
                progressBar.setValue(Math.min(99, (int) (checkedCount % 10_000) / 100));
                statusLabel.setText("Scanning · " + checkedCount + " checked · " + skippedCount + " skipped");
            }

            @Override
            protected void done() {
                scanning = false;
                scanButton.setEnabled(true);
                stopButton.setEnabled(false);

                try {
                    get();
                    progressBar.setValue(100);
                    progressBar.setString("Complete");
                    statusLabel.setText("Scan complete · " + checkedCount + " checked · " + skippedCount + " inaccessible items skipped");
                } catch (CancellationException cancelled) {
                    statusLabel.setText("Scan stopped by user");
                    progressBar.setString("Stopped");
                } catch (Exception error) {
                    // The cause carries the message raised on the background thread, which the
                    // ExecutionException only wraps.
                    statusLabel.setText("Scan failed: " + (error.getCause() != null ? error.getCause().getMessage() : error.getMessage()));
                }
                // The counter is refreshed in every outcome, including a stopped or failed scan.
                matchCountLabel.setText(resultsModel.getRowCount() + " files");
            }
        };
        scanWorker.execute();
    }

    private boolean isSkippedFolder(Path path) {
        // Compares the last name element in lowercase against three fixed folder names; a root
        // such as C:\ has no file name, becomes "" and is never skipped.
        String name = path.getFileName() == null ? "" : path.getFileName().toString().toLowerCase(Locale.ROOT);
        return Set.of("$recycle.bin", "system volume information", "windows.old").contains(name);
    }

    private String getExtension(Path path) {
        String name = path.getFileName().toString();
        int dotIndex = name.lastIndexOf('.');
        // Takes the text after the last dot, lowercased: "archive.tar.gz" gives "gz", "notes."
        // gives "" because the dot is last, and ".bashrc" gives "bashrc".
        return dotIndex >= 0 && dotIndex != name.length() - 1 ? name.substring(dotIndex + 1).toLowerCase(Locale.ROOT) : "";
    }

    private void applyFilter() {
        // Guards the cast below; with auto-created sorting enabled, a TableRowSorter is normally
        // present.
        if (resultsTable.getRowSorter() == null) {
            return;
        }
        String text = filterField.getText().trim();
        // Blank text removes the filter so every row shows again; otherwise the quoted text is
        // matched literally and case-insensitively anywhere in the name, format or location
        // column.
        if (text.isEmpty()) {
            ((TableRowSorter<?>) resultsTable.getRowSorter()).setRowFilter(null);
        } else {
            ((TableRowSorter<?>) resultsTable.getRowSorter()).setRowFilter(RowFilter.regexFilter("(?i)" + Pattern.quote(text), 1, 2, 5));
        }
    }

    private void stopScan() {
        // cancel(true) marks the worker cancelled and interrupts its thread; the walk ends when
        // the visitor next checks isCancelled, and done then reports the stop.
        if (scanWorker != null && !scanWorker.isDone()) {
            scanWorker.cancel(true);
        }
    }

    private void deleteSelected() {
        // Collects ticked paths from every model row, even rows the filter hides, asks for
        // confirmation, deletes each path that is not protected, reports the counts and then
        // rescans with the current form values.
        List<Path> selected = new ArrayList<>();
        for (int row = 0; row < resultsModel.getRowCount(); row++) {
            if (Boolean.TRUE.equals(resultsModel.getValueAt(row, 0))) {
                try {
                    // Column 5 holds the full path string; a row whose text cannot be parsed into
                    // a Path is left out without notice.
                    selected.add(Paths.get(String.valueOf(resultsModel.getValueAt(row, 5))).toAbsolutePath().normalize());
                } catch (Exception ignored) {
                }
            }
        }

        if (selected.isEmpty()) {
            DialogStyler.showTypedMessage(this, "Tick the Delete? checkbox for each file you want to remove.", "Nothing selected", JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        StringBuilder preview = new StringBuilder();
        // The preview lists at most eight paths; with 11 ticked, eight lines appear followed by "…
        // and 3 more".
        for (int i = 0; i < Math.min(8, selected.size()); i++) {
            preview.append("\n• ").append(selected.get(i));
        }
        if (selected.size() > 8) {
            preview.append("\n• … and ").append(selected.size() - 8).append(" more");
        }

        // Anything but an explicit Yes, including closing the dialog, returns without deleting.
        if (DialogStyler.showTypedDialog(this,
                "Move selected files to the Recycle Bin is not available in this build. Permanently delete "
                        + selected.size() + " file(s)?" + preview + "\n\nThis cannot be undone.",
                "Confirm permanent deletion", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
            return;
        }

        int deleted = 0;
        int failed = 0;
        for (Path path : selected) {
            // Protected paths are counted as failed rather than deleted, so they show up in the
            // Skipped/failed total.
            if (isProtectedPath(path)) {
                failed++;
                continue;
            }
            try {
                // Removal is permanent, and a path that is already gone does not throw.
                Files.deleteIfExists(path);
                deleted++;
            } catch (Exception error) {
                failed++;
            }
        }

        DialogStyler.showTypedMessage(this, "Deleted: " + deleted + "\nSkipped/failed: " + failed, "Large File Finder", JOptionPane.INFORMATION_MESSAGE);
        // The rescan rebuilds the table so deleted files drop out; it uses whatever the form now
        // holds and shows a warning if that no longer validates.
        startScan();
    }

    // Paths under the Windows folder, system folders and browser profile folders are never deleted.
    private boolean isProtectedPath(Path path) {
        // Lowercased once for the browser-profile substring checks at the end.
        String text = path.toString().toLowerCase(Locale.ROOT);
        String windir = System.getenv("windir");
        // Path.startsWith compares whole name elements, so with windir set to C:\Windows a file
        // under C:\Windows\Temp is protected but one under C:\WindowsBackup is not.
        if (windir != null && path.startsWith(Paths.get(windir).toAbsolutePath().normalize())) {
            return true;
        }
        // Each folder name is matched case-insensitively against every name element anywhere in
        // the path, so D:\Backup\Program Files\setup.iso is protected too.
        for (String folderName : List.of("program files", "program files (x86)", "programdata", "system volume information", "$recycle.bin")) {
            for (Path part : path) {
                if (part.toString().equalsIgnoreCase(folderName)) {
                    return true;
                }
            }
        }
        // The substrings use backslashes, so this check only matches Windows-style paths that
        // contain an appdata element followed by one of the three browser profile folders.
        return text.contains("\\appdata\\") && (text.contains("\\google\\chrome\\user data\\")
                || text.contains("\\mozilla\\firefox\\profiles\\")
                || text.contains("\\microsoft\\edge\\user data\\"));
    }

    private String formatSize(long bytes) {
        // Counts below 1024 bytes are shown as is, such as "512 B".
        if (bytes < 1024L) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = bytes;
        int unit = -1;
        // Divides by 1024 at least once and stops below 1024 or at TB: 1536 gives 1.5 after one
        // division, shown as "1.5 KB", and 5368709120 divides three times to 5, shown as "5 GB".
        // Sizes of 1024 TB or more stay in TB.
        do {
            value /= 1024D;
            unit++;
        } while (value >= 1024D && unit < units.length - 1);
        // The pattern adds digit grouping and up to two decimals and drops trailing zeros, so 1.25
        // stays "1.25" and 2.0 shows as "2".
        return new DecimalFormat("#,##0.##").format(value) + " " + units[Math.max(0, unit)];
    }

    /**
     * Immutable carrier from the worker thread to process; each get-prefixed method returns the
     * same value as the record's own accessor.
     */
    private record FileEntry(Path path, long size, long modifiedMillis, String extension) {
        public Path getPath() {
            return path;
        }

        public long getSize() {
            return size;
        }

        public long getModifiedMillis() {
            return modifiedMillis;
        }

        public String getExtension() {
            return extension;
        }
    }
}
