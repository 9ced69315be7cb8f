/*
 * Keeps a saved list of files that have been given the DOS Hidden and System flags, and lets the
 * user clear those flags again. The set protectedFiles is the working copy. It is written to a
 * list file with one absolute path per line. refreshList merges that file back into the set and
 * then copies the set into the visible list model. Each action that changes the set follows the
 * same order: change the flags, update the set, save, then refresh.
 */
package com.solbeza;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.DosFileAttributeView;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;

public final class FileProtectionPanel extends JPanel {
    /**
     * Display copy of protectedFiles; refreshList rebuilds it from scratch, so nothing should be
     * added to it directly.
     */
    private final DefaultListModel<String> listModel = new DefaultListModel<>();
    private final JList<String> fileList = new JList<>(listModel);
    /**
     * LinkedHashSet keeps the order in which files were added and merges duplicate path strings;
     * entries are the normalized absolute path strings built in addFiles.
     */
    private final Set<String> protectedFiles = new LinkedHashSet<>();
    /**
     * APPDATA is used when set, otherwise user.home, so a home of C:\Users\a gives
     * C:\Users\a\SolbeZa\hidden-files.list.
     */
    private final Path hiddenListPath = Paths.get(System.getenv().getOrDefault("APPDATA", System.getProperty("user.home")), "SolbeZa", "hidden-files.list");
    private final JLabel statusLabel = new JLabel("Choose files to hide or restore.");

    public FileProtectionPanel() {
        setOpaque(false);
        setLayout(new BorderLayout(12, 12));
        setBorder(new EmptyBorder(20, 24, 24, 24));

        JLabel title = new JLabel("File Protection");
        title.setFont(FontManager.defaultFont(Font.BOLD, 27));
        title.setForeground(new Color(235, 244, 252));
        JLabel subtitle = new JLabel("Hide selected files in Windows Explorer and restore them when needed.");
        subtitle.setForeground(new Color(139, 164, 188));

        JPanel header = new JPanel();
        header.setOpaque(false);
        header.setLayout(new BoxLayout(header, BoxLayout.Y_AXIS));
        header.add(title);
        header.add(Box.createVerticalStrut(5));
        header.add(subtitle);
        add(header, BorderLayout.NORTH);

        fileList.setBackground(new Color(7, 21, 37));
        fileList.setForeground(new Color(235, 244, 252));
        fileList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JScrollPane scrollPane = new JScrollPane(fileList);
        scrollPane.setBorder(BorderFactory.createLineBorder(new Color(65, 155, 220, 120)));
        add(scrollPane, BorderLayout.CENTER);

        JPanel buttonRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 9, 4));
        buttonRow.setOpaque(false);
        JButton addButton = new JButton("Add Files & Hide");
        JButton restoreButton = new JButton("Restore Selected");
        JButton restoreAllButton = new JButton("Restore All");
        JButton refreshButton = new JButton("Refresh");
        addButton.addActionListener(e -> addFilesAndHide());
        restoreButton.addActionListener(e -> restoreSelected());
        restoreAllButton.addActionListener(e -> restoreAll());
        refreshButton.addActionListener(e -> refreshList());
        buttonRow.add(addButton);
        buttonRow.add(restoreButton);
        buttonRow.add(restoreAllButton);
        buttonRow.add(refreshButton);

        JPanel bottom = new JPanel(new BorderLayout(5, 6));
        bottom.setOpaque(false);
        bottom.add(buttonRow, BorderLayout.NORTH);
        statusLabel.setForeground(new Color(73, 210, 255));
        bottom.add(statusLabel, BorderLayout.SOUTH);
        add(bottom, BorderLayout.SOUTH);
        // Loads the saved list at construction so files hidden in earlier sessions appear right
        // away.
        refreshList();
    }

    private void addFilesAndHide() {
        JFileChooser chooser = new JFileChooser();
        chooser.setMultiSelectionEnabled(true);
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // A cancelled or closed chooser returns here, before any save or refresh.
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
        addFiles(chooser.getSelectedFiles());
    }

    /** Adds and hides one file handed in from Explorer, as the chooser does. */
    public void addFileFromExplorer(Path selected) {
        // Wraps the one path in a one-element array so it goes through the same hide, save and
        // refresh steps as chooser input.
        if (selected != null) addFiles(new java.io.File[]{selected.toFile()});
    }

    private void addFiles(java.io.File[] selectedFiles) {
        int success = 0;
        for (java.io.File selected : selectedFiles) {
            try {
                // Normalizing makes C:\a\..\b.txt and C:\b.txt the same entry, so the set sees
                // them as one file.
                Path path = selected.toPath().toAbsolutePath().normalize();
                DosFileAttributeView attrs = Files.getFileAttributeView(path, DosFileAttributeView.class);
                // The view is null on filesystems without DOS attributes; throwing sends the file
                // to the per-file catch so the loop goes on with the rest.
                if (attrs == null) throw new IOException("Windows Hidden attribute is unavailable for this drive.");
                attrs.setHidden(true);
                // Both flags are set here and restoreFile clears both, so the two methods must
                // change together.
                attrs.setSystem(true);
                protectedFiles.add(path.toString());
                success++;
            } catch (Exception ex) {
                statusLabel.setText("Could not hide " + selected.getName() + ": " + ex.getMessage());
            }
        }
        // The save and refresh run even when every file failed, which rewrites the list from the
        // unchanged set.
        saveHiddenList();
        refreshList();
        statusLabel.setText(success + " file(s) added to REX File Protection.");
    }

    private void restoreSelected() {
        // The list allows single selection only, so this is at most one path string.
        String selected = fileList.getSelectedValue();
        if (selected == null) return;
        // The flags are cleared before the entry is removed and the list saved.
        restoreFile(selected);
        protectedFiles.remove(selected);
        saveHiddenList();
        refreshList();
    }

    private void restoreAll() {
        // Iterates over a copy of the set; the set itself is emptied only after the loop.
        for (String selected : new ArrayList<>(protectedFiles)) restoreFile(selected);
        protectedFiles.clear();
        saveHiddenList();
        refreshList();
    }

    private void restoreFile(String selected) {
        try {
            Path path = Paths.get(selected);
            // A path that no longer exists is skipped without any message, and flags are cleared
            // only where the DOS view is available.
            if (Files.exists(path)) {
                DosFileAttributeView attrs = Files.getFileAttributeView(path, DosFileAttributeView.class);
                if (attrs != null) {
                    attrs.setHidden(false);
                    attrs.setSystem(false);
                }
            }
        } catch (Exception ex) {
            statusLabel.setText("Restore failed: " + ex.getMessage());
        }
    }

    private void refreshList() {
        // loadHiddenList only adds to the set, so the result is the union of the in-memory entries
        // and the saved file.
        listModel.clear();
        loadHiddenList();
        for (String item : protectedFiles) listModel.addElement(item);
    }

    private void loadHiddenList() {
        try {
            // No list file, as on first run, leaves the set as it is.
            if (!Files.exists(hiddenListPath)) return;
            for (String line : Files.readAllLines(hiddenListPath, java.nio.charset.StandardCharsets.UTF_8)) {
                // Blank lines are skipped and surrounding spaces are trimmed before the path is
                // added.
                if (!line.isBlank()) protectedFiles.add(line.trim());
            }
        } catch (Exception ex) {
            statusLabel.setText("Unable to read protected-file list: " + ex.getMessage());
        }
    }

    private void saveHiddenList() {
        try {
            // Creates the folder on every save, so the first save also works.
            Files.createDirectories(hiddenListPath.getParent());
            // Rewrites the whole file from the set in its order, one path per line, replacing the
            // old content.
            Files.write(hiddenListPath, protectedFiles, java.nio.charset.StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        } catch (Exception ex) {
            statusLabel.setText("Unable to save protected-file list: " + ex.getMessage());
        }
    }

}
