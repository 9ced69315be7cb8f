/*
 * Builds a Swing panel that queues files and folders, overwrites each regular file in place with
 * 1, 3 or 7 passes, and then deletes it along with any folders left empty. Paths enter a
 * de-duplicated queue through file choosers. On confirmation, startDeletion copies the queue and
 * hands it to a SwingWorker. The worker's background thread expands folders into a file list,
 * overwrites and deletes each file, and publishes one result row per file to the table on the
 * event thread. The running flag, the cancelRequested flag and the worker reference are shared by
 * the buttons, the worker and the helpers, and done() restores the buttons whatever the outcome.
 */
package com.solbeza;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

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
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;

public final class PermanentDeletePanel extends JPanel {

    private static final Color textColor = new Color(235, 244, 252);
    private static final Color mutedColor = new Color(139, 164, 188);
    private static final Color accentColor = new Color(35, 121, 190);
    private static final Color dangerColor = new Color(175, 58, 75);
    private static final Color successColor = new Color(45, 155, 120);
    /**
     * The alpha of 235 lets the panel background show through slightly behind the opaque control
     * strip.
     */
    private static final Color panelColor = new Color(7, 21, 37, 235);

    /**
     * Result table model with one row per processed file; only column 0 is editable.
     */
    private final DefaultTableModel tableModel = new DefaultTableModel(
            new Object[]{"Select", "Type", "Name", "Size", "Path", "Status"}, 0) {
        @Override public boolean isCellEditable(int r, int c) { return c == 0; }
        // Declaring column 0 as Boolean makes JTable render and edit it as a checkbox; every other
        // column is plain text.
        @Override public Class<?> getColumnClass(int c) {
            return c == 0 ? Boolean.class : String.class;
        }
    };

    private final JTable fileTable = new JTable(tableModel);
    private final DefaultListModel<String> queueModel = new DefaultListModel<>();
    private final JList<String> queueList = new JList<>(queueModel);
    private final JComboBox<String> passCombo = new JComboBox<>(new String[]{
            "1 Pass (Faster and secure enough)",
            "3 Passes (Slower and more secure)",
            "7 Passes (Extremely Secure and Slow)"
    });
    private final JLabel filesLabel = new JLabel("0");
    private final JLabel sizeLabel = new JLabel("0 B");
    private final JLabel statusLabel = new JLabel("Ready");
    private final JProgressBar progressBar = new JProgressBar();
    /**
     * Assigned in createBody, which the constructor runs, so it is non-null before startDeletion
     * or done() touch it.
     */
    private JButton deleteButton;

    private JButton stopButton;
    /**
     * Holds the latest deletion task; stopDeletion and deleteWithPasses read it to detect
     * cancellation.
     */
    private SwingWorker<Void, DeleteRecord> worker;
    /**
     * Set on the event thread in startDeletion and cleared in done(); it stops a second run from
     * starting while one is active.
     */
    private volatile boolean running;
    /**
     * Raised by stopDeletion alongside worker.cancel(true), and reset at each start. The
     * background loop and done() check it together with isCancelled().
     */
    private final AtomicBoolean cancelRequested = new AtomicBoolean(false);

    public PermanentDeletePanel() {
        setOpaque(false);
        setLayout(new BorderLayout(0, 10));
        setBorder(BorderFactory.createEmptyBorder(20, 28, 30, 28));
        add(createHeader(), BorderLayout.NORTH);
        add(createBody(), BorderLayout.CENTER);
    }

    private JPanel createHeader() {
        JPanel header = new JPanel(new BorderLayout(12, 0));
        header.setOpaque(false);

        JPanel left = new JPanel();
        left.setOpaque(false);
        left.setLayout(new BoxLayout(left, BoxLayout.Y_AXIS));

        JLabel title = new JLabel("Permanent Delete");
        title.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 28));
        title.setForeground(textColor);

        JLabel subtitle = new JLabel("Securely overwrite selected files/folders before deletion. Best-effort protection for recoverable file content.");
        subtitle.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 13));
        subtitle.setForeground(mutedColor);

        left.add(title);
        left.add(Box.createVerticalStrut(4));
        left.add(subtitle);

        JPanel stats = new JPanel(new FlowLayout(FlowLayout.RIGHT, 16, 0));
        stats.setOpaque(false);
        stats.add(createStat("FILES", filesLabel));
        stats.add(createStat("SIZE", sizeLabel));

        header.add(left, BorderLayout.WEST);
        header.add(stats, BorderLayout.EAST);
        return header;
    }

    private JPanel createStat(String label, JLabel value) {
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        JLabel name = new JLabel(label);
        name.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 9));
        name.setForeground(mutedColor);
        name.setAlignmentX(RIGHT_ALIGNMENT);

        value.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 13));
        value.setForeground(new Color(73, 210, 255));
        value.setAlignmentX(RIGHT_ALIGNMENT);

        panel.add(name);
        panel.add(value);
        return panel;
    }

    private JPanel createBody() {
        JPanel body = new JPanel(new BorderLayout(0, 8));
        body.setOpaque(false);

        JPanel top = new JPanel();
        top.setOpaque(true);
        top.setBackground(panelColor);
        top.setBorder(BorderFactory.createEmptyBorder(10, 12, 10, 12));
        top.setLayout(new BoxLayout(top, BoxLayout.Y_AXIS));

        JPanel controls = new JPanel(new FlowLayout(FlowLayout.LEFT, 7, 0));
        controls.setOpaque(false);

        JButton addFile = glassButton("Add File", accentColor);
        addFile.addActionListener(e -> addFiles());

        JButton addFolder = glassButton("Add Folder", new Color(45, 100, 145));
        addFolder.addActionListener(e -> addFolder());

        JButton remove = glassButton("Remove", new Color(80, 85, 105));
        remove.addActionListener(e -> removeSelected());

        JButton clear = glassButton("Clear List", new Color(80, 85, 105));
        clear.addActionListener(e -> queueModel.clear());

        deleteButton = glassButton("Permanent Delete", dangerColor);
        deleteButton.addActionListener(e -> startDeletion());

        stopButton = glassButton("■  Stop", new Color(95, 55, 65));
        stopButton.setEnabled(false);
        stopButton.addActionListener(e -> stopDeletion());

        JButton selectAll = glassButton("Select All", new Color(70, 110, 145));
        selectAll.addActionListener(e -> selectAll());

        JButton selectNone = glassButton("Select None", new Color(70, 78, 95));
        selectNone.addActionListener(e -> selectNone());

        JButton clearResults = glassButton("Clear Results", new Color(80, 85, 105));
        clearResults.addActionListener(e -> tableModel.setRowCount(0));

        controls.add(addFile);
        controls.add(addFolder);
        controls.add(remove);
        controls.add(clear);
        controls.add(caption("Overwrite", mutedColor));
        passCombo.setPreferredSize(new Dimension(235, 30));
        controls.add(passCombo);
        controls.add(deleteButton);
        controls.add(stopButton);
        controls.add(selectAll);
        controls.add(selectNone);
        controls.add(clearResults);

        top.add(controls);

        JPanel warningRow = new JPanel(new BorderLayout(8, 0));
        warningRow.setOpaque(false);
        JLabel warning = new JLabel("Warning: permanent deletion is irreversible. Overwrite passes cannot guarantee removal of historical copies on SSD/NVMe, snapshots, backups, or wear-levelled storage.");
        warning.setForeground(new Color(245, 190, 120));
        warning.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 11));
        warningRow.add(warning, BorderLayout.CENTER);
        top.add(Box.createVerticalStrut(6));
        top.add(warningRow);

        JPanel queuePanel = new JPanel(new BorderLayout(4, 3));
        queuePanel.setOpaque(false);
        JLabel queueLabel = new JLabel("Files / Folders queued for deletion");
        queueLabel.setForeground(mutedColor);
        queueLabel.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 11));
        queuePanel.add(queueLabel, BorderLayout.NORTH);
        queueList.setBackground(new Color(3, 13, 24));
        queueList.setForeground(textColor);
        queueList.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 10));
        queuePanel.add(new JScrollPane(queueList), BorderLayout.CENTER);
        top.add(queuePanel);

        JPanel progressPanel = new JPanel(new BorderLayout(8, 0));
        progressPanel.setOpaque(false);
        progressBar.setPreferredSize(new Dimension(0, 7));
        progressBar.setStringPainted(false);
        progressPanel.add(progressBar, BorderLayout.CENTER);
        statusLabel.setForeground(mutedColor);
        statusLabel.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 11));
        progressPanel.add(statusLabel, BorderLayout.EAST);
        top.add(progressPanel);

        body.add(top, BorderLayout.NORTH);

        configureTable();
        body.add(new JScrollPane(fileTable), BorderLayout.CENTER);
        return body;
    }

    private JLabel caption(String text, Color color) {
        JLabel label = new JLabel(text);
        label.setForeground(color);
        label.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 11));
        return label;
    }

    private JButton glassButton(String text, Color color) {
        JButton button = new JButton(text);
        button.setForeground(Color.WHITE);
        button.setBackground(color);
        button.setFocusPainted(false);
        button.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 10));
        button.setBorder(BorderFactory.createEmptyBorder(7, 10, 7, 10));
        return button;
    }

    /**
     * Sets the table's look and column widths, and adds a popup menu that flips the checkbox of
     * each selected row.
     */
    private void configureTable() {
        fileTable.setRowHeight(27);
        fileTable.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 11));
        fileTable.setForeground(textColor);
        fileTable.setBackground(new Color(3, 13, 24));
        fileTable.setGridColor(new Color(70, 110, 140, 55));
        // With a row sorter, view row indices stop matching model indices once the user sorts,
        // hence the conversion in the popup action below.
        fileTable.setAutoCreateRowSorter(true);
        fileTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // One preferred width per model column, in the order Select, Type, Name, Size, Path,
        // Status.
        int[] widths = {55, 80, 240, 100, 700, 110};
        for (int i = 0; i < widths.length; i++) {
            fileTable.getColumnModel().getColumn(i).setPreferredWidth(widths[i]);
        }

        JPopupMenu menu = new JPopupMenu();
        JMenuItem toggle = new JMenuItem("Select / Unselect");
        toggle.addActionListener(e -> {
            for (int row : fileTable.getSelectedRows()) {
                int modelRow = fileTable.convertRowIndexToModel(row);
                Object value = tableModel.getValueAt(modelRow, 0);
                // A null or false cell becomes true and a true cell becomes false, so a freshly
                // added row toggles to selected.
                tableModel.setValueAt(!Boolean.TRUE.equals(value), modelRow, 0);
            }
        });
        menu.add(toggle);
        fileTable.setComponentPopupMenu(menu);
    }

    private void addFiles() {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        chooser.setMultiSelectionEnabled(true);
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            for (File file : chooser.getSelectedFiles()) addToQueue(file.toPath());
        }
    }

    private void addFolder() {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            addToQueue(chooser.getSelectedFile().toPath());
        }
    }

    /**
     * Normalising the absolute path makes spellings such as a/./b and a/b produce the same string,
     * so the contains check rejects the duplicate.
     */
    private void addToQueue(Path path) {
        String value = path.toAbsolutePath().normalize().toString();
        if (!queueModel.contains(value)) queueModel.addElement(value);
    }

    private void removeSelected() {
        int[] rows = queueList.getSelectedIndices();
        // getSelectedIndices is ascending, so removal runs from the end. For selection [1, 3],
        // removing 1 first would shift the target at 3 down to 2.
        for (int i = rows.length - 1; i >= 0; i--) queueModel.remove(rows[i]);
    }

    private void selectAll() {
        for (int row = 0; row < tableModel.getRowCount(); row++) tableModel.setValueAt(true, row, 0);
    }

    private void selectNone() {
        for (int row = 0; row < tableModel.getRowCount(); row++) tableModel.setValueAt(false, row, 0);
    }

    /**
     * Validates the queue, asks for confirmation, switches the controls to running mode, and
     * launches a worker over a snapshot of the queued paths.
     */
    private void startDeletion() {
        if (running) return;
        if (queueModel.isEmpty()) {
            DialogStyler.showInformation(this, "Please add files or folders for permanent deletion.");
            return;
        }
        // Maps combo index 0 to 1 pass, index 1 to 3 passes and any other index to 7 passes.
        int passes = passCombo.getSelectedIndex() == 0 ? 1 : passCombo.getSelectedIndex() == 1 ? 3 : 7;
        int confirm = DialogStyler.showTypedDialog(this,
                "This will overwrite and permanently delete all queued files/folders using " + passes + " pass" + (passes > 1 ? "es" : "") + ".\n\n" +
                        "This action is irreversible. Continue?",
                "Rex Permanent Delete",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE);
        // Any answer other than YES_OPTION, including closing the dialog, leaves everything
        // untouched.
        if (confirm != JOptionPane.YES_OPTION) return;

        // Clearing the stop flag here keeps a stop from a previous run from aborting this one.
        cancelRequested.set(false);
        running = true;
        deleteButton.setEnabled(false);
        stopButton.setEnabled(true);
        progressBar.setIndeterminate(true);
        statusLabel.setText("Preparing secure deletion…");
        tableModel.setRowCount(0);

        List<Path> targets = new ArrayList<>();
        // The queue is copied on the event thread so the background thread never reads the Swing
        // list model.
        for (int i = 0; i < queueModel.size(); i++) targets.add(Paths.get(queueModel.get(i)));

        worker = new SwingWorker<>() {
            // Counters written by the background loop and read by process() and done() for the
            // status text.
            int deleted;
            int failed;
            int processed;
            int total;
            long totalBytes;
            long reserved;

            @Override
            protected Void doInBackground() throws Exception {
                // Expands folders into their regular files before any overwrite starts, so total
                // is known for progress.
                DeletionPlan plan = buildPlan(targets);
                List<Path> files = plan.files;
                List<Path> directories = plan.directories;
                total = files.size();
                totalBytes = 0;
                for (Path file : files) totalBytes += fileSize(file);

                int count = 0;
                for (Path file : files) {
                    // Checked before each file, so a stop takes effect between files;
                    // deleteWithPasses also checks it inside a file.
                    if (isCancelled() || cancelRequested.get()) break;
                    count++;
                    boolean ok = deleteWithPasses(file, passes);

                        if (ok) {
                            deleted++;
                            publish(new DeleteRecord(file, "Deleted", true));
                        } else {
                            failed++;
                            publish(new DeleteRecord(file, "Delete failed", false));
                        }
                        processed = count;
                        // Progress is a whole percentage; for example, the 3rd of 8 files gives
                        // 300 / 8 = 37. An empty plan reports 100.
                        setProgress(total == 0 ? 100 : (int) ((count * 100L) / total));

                    }
                    // A stopped run skips folder cleanup entirely, leaving every folder in place.
                    if (isCancelled() || cancelRequested.get()) return null;

                    // Remove folders that are now empty, deepest folders first.
                    directories.sort(Comparator.comparingInt(Path::getNameCount).reversed());
                    // Sorting by name count puts deeper paths first. For example, /a/b/c (3 names)
                    // is removed before /a/b (2), so the parent can become empty in the same
                    // sweep. Folders still holding failed files stay, and per-folder errors are
                    // ignored.
                    for (Path directory : directories) {
                        if (isCancelled() || cancelRequested.get()) return null;
                        try {
                            if (Files.isDirectory(directory) && isEmptyDirectory(directory)) {
                                Files.deleteIfExists(directory);
                            }
                        } catch (Exception ignored) {
                        }
                    }
                    return null;
                }

            // The linked sets drop duplicates while keeping discovery order. A file queued both on
            // its own and inside a queued folder is therefore overwritten only once.
            private DeletionPlan buildPlan(List<Path> inputs) {
                LinkedHashSet<Path> files = new LinkedHashSet<>();
                LinkedHashSet<Path> directories = new LinkedHashSet<>();
                for (Path input : inputs) {
                    if (isCancelled()) break;
                    try {
                        if (Files.isRegularFile(input)) {
                            files.add(input);
                        } else if (Files.isDirectory(input)) {
                            Files.walkFileTree(input, new SimpleFileVisitor<Path>() {
                                // Directories are recorded in pre-order, parent before child; the
                                // deepest-first sort later reverses that for removal.
                                @Override public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                                    directories.add(dir);
                                    return isCancelled() ? FileVisitResult.TERMINATE : FileVisitResult.CONTINUE;
                                }
                                @Override public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                                    // The walk does not follow links, so a symbolic link arrives
                                    // with link attributes rather than as a regular file and is
                                    // not added.
                                    if (attrs.isRegularFile()) files.add(file);
                                    return isCancelled() ? FileVisitResult.TERMINATE : FileVisitResult.CONTINUE;
                                }
                                @Override public FileVisitResult visitFileFailed(Path file, IOException exc) {
                                    // An entry that cannot be read is skipped instead of ending
                                    // the whole walk.
                                    return FileVisitResult.CONTINUE;
                                }
                            });
                        }
                    } catch (Exception ignored) {
                    }
                }
                // Returned as mutable lists because doInBackground sorts the directory list in
                // place.
                return new DeletionPlan(new ArrayList<>(files), new ArrayList<>(directories));
            }

            @Override
            protected void process(List<DeleteRecord> chunks) {
                for (DeleteRecord record : chunks) {
                    // Runs on the event thread with batched records. Size is read now, after
                    // deletion, and fileSize gives 0 for a path that no longer exists.
                    tableModel.addRow(new Object[]{
                            false,
                            "FILE",
                            record.path.getFileName().toString(),
                            formatSize(fileSize(record.path)),
                            record.path.toString(),
                            record.status
                    });
                }
                statusLabel.setText("Secure delete: " + processed + " / " + total);
            }

            @Override
            protected void done() {
                try {
                    // The stop check comes before get(), because get() on a cancelled worker would
                    // throw CancellationException.
                    if (isCancelled() || cancelRequested.get()) {
                        statusLabel.setText("Deletion stopped by user");
                        return;
                    }
                    get();
                    progressBar.setValue(100);
                    statusLabel.setText("Complete · " + deleted + " deleted · " + failed + " failed");
                    DialogStyler.showInformation(PermanentDeletePanel.this,
                            deleted + " item(s) permanently deleted.\n" + failed + " item(s) failed.");
                } catch (CancellationException ex) {
                    statusLabel.setText("Deletion stopped by user");
                } catch (Exception ex) {
                    statusLabel.setText("Deletion failed");
                    DialogStyler.showError(PermanentDeletePanel.this,
                            "Permanent deletion failed.\n\n" + ex.getMessage());
                } finally {
                    // The finally block restores the idle state on success, stop and failure
                    // alike, so Permanent Delete becomes usable again.
                    running = false;
                    deleteButton.setEnabled(true);

                    stopButton.setEnabled(false);

                    progressBar.setIndeterminate(false);
                }
            }

            };
        // Progress change events arrive on the event thread and carry the 0 to 100 value set by
        // setProgress.
        worker.addPropertyChangeListener(evt -> {
            if ("progress".equals(evt.getPropertyName())) progressBar.setValue((Integer) evt.getNewValue());
        });
        worker.execute();
    }


    /**
     * Does nothing once the worker has finished. Otherwise it raises both stop signals;
     * cancel(true) also interrupts the background thread.
     */
    private void stopDeletion() {
        if (worker != null && !worker.isDone()) {
            cancelRequested.set(true);
            worker.cancel(true);
            statusLabel.setText("Stopping…");
        }
    }

    /**
     * Overwrites a regular file in place once per pass, syncing after each pass, then deletes it.
     * Returns false on a stop or any error, which can leave the file present and partly
     * overwritten.
     */
    private boolean deleteWithPasses(Path file, int passes) {
        // Missing paths and directories skip overwriting; deletePath refuses a directory that is
        // not empty and reports false for a path already gone.
        if (!Files.exists(file) || Files.isDirectory(file)) return deletePath(file);
        try {
            long size = Files.size(file);
            // An empty file has no content to overwrite, so it is deleted directly.
            if (size == 0) return Files.deleteIfExists(file);
            for (int pass = 0; pass < passes; pass++) {
                if (worker != null && worker.isCancelled()) return false;
                // Mode rw opens the existing file without truncating it, so each pass rewrites
                // exactly the original length from offset 0.
                try (RandomAccessFile raf = new RandomAccessFile(file.toFile(), "rw")) {
                    raf.seek(0);
                    int bufferSize = 1024 * 1024;
                    byte[] buffer = new byte[bufferSize];
                    long written = 0;
                    Random random = new Random(System.nanoTime() + pass * 31L);
                    while (written < size) {
                        if (worker != null && worker.isCancelled()) return false;
                        // The last chunk is cut to the bytes remaining. A 2.5 MiB file is written
                        // as 1 MiB, 1 MiB, then 0.5 MiB.
                        int chunk = (int) Math.min(buffer.length, size - written);
                        // The pattern cycles by pass: zeros, then 0xFF, then random bytes. Three
                        // passes use each once; seven run zeros, FF, random, zeros, FF, random,
                        // zeros.
                        if ((pass % 3) == 0) Arrays.fill(buffer, (byte) 0);
                        else if ((pass % 3) == 1) Arrays.fill(buffer, (byte) 0xFF);
                        else random.nextBytes(buffer);
                        raf.write(buffer, 0, chunk);
                        written += chunk;
                    }
                    // Forces the pass's bytes to the storage device before the next pass reopens
                    // the file or the file is deleted.
                    raf.getFD().sync();
                }
            }
            return Files.deleteIfExists(file);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Deletes a file, or a directory only if it is empty. Errors become false rather than
     * propagating.
     */
    private boolean deletePath(Path path) {
        try {
            if (Files.isDirectory(path)) {
                if (!isEmptyDirectory(path)) return false;
                return Files.deleteIfExists(path);
            }
            return Files.deleteIfExists(path);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * An unreadable or missing directory yields false, so it is never treated as empty and never
     * removed.
     */
    private boolean isEmptyDirectory(Path directory) {
        try (var stream = Files.newDirectoryStream(directory)) {
            return !stream.iterator().hasNext();
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Returns 0 for anything that is missing, not a regular file, or unreadable.
     */
    private long fileSize(Path path) {
        try {
            return Files.exists(path) && Files.isRegularFile(path) ? Files.size(path) : 0L;
        } catch (Exception ignored) {
            return 0L;
        }
    }

    /**
     * Divides by 1024 until the value drops below 1024 or the unit reaches TB. For example, 1536
     * gives "1.50 KB", 1048576 gives "1.00 MB", and 2^50 bytes gives "1024.00 TB". Locale.ROOT
     * keeps the decimal point a dot.
     */
    private String formatSize(long size) {
        if (size < 1024) return size + " B";
        double value = size;
        String[] units = {"KB", "MB", "GB", "TB"};
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.ROOT, "%.2f %s", value, units[unit]);
    }

    /**
     * Result for one file, built on the background thread and passed through publish() to
     * process() for display.
     */
    private static final class DeleteRecord {
        final Path path;
        final String status;
        final boolean success;

        DeleteRecord(Path path, String status, boolean success) {
            this.path = path;
            this.status = status;
            this.success = success;
        }
    }

    /**
     * Output of buildPlan: regular files to overwrite, plus every folder found during the walk for
     * later removal.
     */
    private static final class DeletionPlan {
        final List<Path> files;
        final List<Path> directories;

        DeletionPlan(List<Path> files, List<Path> directories) {
            this.files = files;
            this.directories = directories;
        }
    }

}
