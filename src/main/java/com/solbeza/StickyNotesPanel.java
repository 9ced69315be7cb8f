/*
 * Manages sticky notes stored in a database table through a Swing panel with a searchable list on
 * the left, an editor on the right, and optional floating frames, one per note, on the desktop.
 * The constructor creates the table if absent, fills the list, clears the editor and, on a later
 * event-queue turn, reopens the notes flagged to show on start. Selecting a row loads that note
 * into the editor and sets currentNoteId, which the save, delete, duplicate, export and desktop
 * actions all read. Floating frames are tracked by note ID in openFrames and frameTexts. Editor
 * saves push text into an open frame, while each frame autosaves its own text, position and size
 * to the same row and mirrors typing into the editor when both show the same note.
 */
package com.solbeza;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableModel;

/**
 * Each database step opens its own connection and closes it with try-with-resources. Most failures
 * become a message in statusLabel instead of an exception, while the writes made by floating
 * frames and by updateNoteColor discard their failures.
 */
public final class StickyNotesPanel extends JPanel {
    /**
     * Palette for the dark main panel. Floating notes use COLOR_VALUES instead.
     */
    private static final Color BACKGROUND_COLOR = new Color(12, 29, 49);
    private static final Color BORDER_COLOR = new Color(35, 61, 85);
    private static final Color TEXT_COLOR = new Color(235, 243, 250);
    private static final Color MUTED_TEXT_COLOR = new Color(151, 174, 195);
    private static final Color ACCENT_COLOR = new Color(71, 198, 245);
    /**
     * The order here sets the order of both the editor's color combo box and the floating note's
     * color dialog. Each name is what gets stored in COLOR_NAME, so every entry needs a matching
     * key in COLOR_VALUES.
     */
    private static final String[] COLOR_NAMES = {
        "Yellow", "Blue", "Green", "Pink", "Purple", "White"
    };
    /**
     * Looks up the paper color for a stored color name. openDesktopNote falls back to Yellow for
     * an unknown name, while the color button looks up a name taken from COLOR_NAMES, which always
     * has an entry here.
     */
    private static final Map<String, Color> COLOR_VALUES = Map.of(
        "Yellow", new Color(255, 250, 145),
        "Blue", new Color(175, 225, 255),
        "Green", new Color(190, 245, 190),
        "Pink", new Color(255, 197, 220),
        "Purple", new Color(224, 204, 255),
        "White", new Color(248, 250, 252)
    );

    /**
     * Column 0 holds the note ID as read from the database, and loadSelectedNote parses it back.
     * The other columns are display only.
     */
    private final DefaultTableModel tableModel = new DefaultTableModel(
        new Object[]{"ID", "Title", "Color", "Always on top", "Updated"}, 0
    ) {
        // Blocking in-table edits means changes can reach the database only through the editor
        // form or a floating frame.
        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };
    /**
     * A row sorter is attached later, so a selected view row must be converted to a model row
     * before reading the ID.
     */
    private final JTable notesTable = new JTable(tableModel);
    private final JTextField titleField = new JTextField();
    /**
     * Its trimmed, lower-cased text is the filter for every refreshNotes call, so clearing it
     * makes the list show all notes.
     */
    private final JTextField searchField = new JTextField(18);
    private final JTextArea contentArea = new JTextArea();
    private final JComboBox<String> colorChooser = new JComboBox<>(COLOR_NAMES);
    private final JCheckBox alwaysOnTopCheck = new JCheckBox("Always on Top");
    /**
     * Bound to SHOW_ON_START, which restoreDesktopNotes reads when the panel is built.
     */
    private final JCheckBox showOnStartCheck = new JCheckBox("Show this note on desktop");
    private final JLabel statusLabel = new JLabel("Your notes are saved locally.");
    /**
     * A null value means the editor holds a note that has never been saved, so saveNote inserts a
     * row instead of updating one. Delete, duplicate and export refuse to act while it is null.
     */
    private Long currentNoteId = null;
    /**
     * Holds one frame per note ID so that a second open shows the same frame again. Frames hidden
     * through their own buttons stay in this map, but a window-closing or window-closed event
     * removes the entry.
     */
    private final Map<Long, JFrame> openFrames = new HashMap<>();
    /**
     * Maps note ID to what sets its floating frame's title and text, so an editor save reaches an
     * open frame and the frame's own saves keep that edit.
     */
    private final Map<Long, BiConsumer<String, String>> frameTexts = new HashMap<>();

    /**
     * The order matters: the table must exist before refreshNotes queries it, and newNote leaves
     * the editor blank with nothing selected. Restoring desktop notes is queued with invokeLater,
     * so their frames are built after this constructor returns.
     */
    public StickyNotesPanel() {
        setOpaque(false);
        setLayout(new BorderLayout(0, 12));
        setBorder(new EmptyBorder(12, 14, 16, 14));
        add(createHeaderPanel(), BorderLayout.NORTH);
        add(createContentPanel(), BorderLayout.CENTER);
        createSchema();
        refreshNotes();
        newNote();
        SwingUtilities.invokeLater(this::restoreDesktopNotes);
    }

    /**
     * Opens a floating frame for each note flagged SHOW_ON_START, newest update first. Each frame
     * is placed where it was last saved. An exception stops the loop, so notes after the failing
     * one stay closed.
     */
    private void restoreDesktopNotes() {
        try (Connection conn = openConnection();
             Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery(
                 "SELECT ID FROM REX_STICKY_NOTES WHERE SHOW_ON_START=TRUE ORDER BY UPDATED_AT DESC"
             )) {
            while (rs.next()) openDesktopNote(rs.getLong(1));
        } catch (Exception ex) {
            statusLabel.setText("Could not restore desktop notes: " + ex.getMessage());
        }
    }

    /**
     * Builds the title card: a bold heading and a muted description stacked vertically, with an
     * accent tag on the right.
     */
    private JPanel createHeaderPanel() {
        JPanel panel = createCardPanel();
        panel.setLayout(new BorderLayout(12, 0));
        panel.setBorder(new EmptyBorder(15, 19, 15, 19));
        JPanel textPanel = new JPanel();
        textPanel.setOpaque(false);
        textPanel.setLayout(new BoxLayout(textPanel, BoxLayout.Y_AXIS));
        JLabel title = createLabel("Sticky Notes Desktop", 25, TEXT_COLOR);
        title.setFont(FontManager.defaultFont(Font.BOLD, 25));
        textPanel.add(title);
        textPanel.add(Box.createVerticalStrut(4));
        textPanel.add(createLabel(
            "Create colorful notes, keep them floating on your desktop, and manage them from one searchable list.",
            12,
            MUTED_TEXT_COLOR
        ));
        panel.add(textPanel, BorderLayout.CENTER);
        panel.add(createLabel("LOCAL H2 · FLOATING NOTES · EXPORT", 10, ACCENT_COLOR), BorderLayout.EAST);
        return panel;
    }

    /**
     * Builds the list card on the west and the editor card in the center, then attaches every
     * listener at the end. Because of that order, all the components a listener touches already
     * exist when the listener is added.
     */
    private JPanel createContentPanel() {
        JPanel panel = new JPanel(new BorderLayout(10, 10));
        panel.setOpaque(false);

        JPanel leftPanel = createCardPanel();
        leftPanel.setLayout(new BorderLayout(0, 8));
        leftPanel.setBorder(new EmptyBorder(12, 12, 12, 12));
        // The search field sits above the two search buttons. The table fills the middle of the
        // card and the desktop actions sit at the bottom.
        JPanel searchPanel = new JPanel(new BorderLayout(6, 6));
        searchPanel.setOpaque(false);
        searchPanel.add(searchField, BorderLayout.CENTER);
        JButton searchButton = createButton("Search");
        JButton allNotesButton = createButton("All notes");
        JPanel searchButtons = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        searchButtons.setOpaque(false);
        searchButtons.add(searchButton);
        searchButtons.add(allNotesButton);
        searchPanel.add(searchButtons, BorderLayout.SOUTH);
        leftPanel.add(searchPanel, BorderLayout.NORTH);
        notesTable.setRowHeight(30);
        // Clicking a header sorts the view only, so model indexes stay fixed while view indexes
        // change. loadSelectedNote relies on convertRowIndexToModel for this reason.
        notesTable.setAutoCreateRowSorter(true);
        notesTable.setBackground(new Color(8, 20, 35));
        notesTable.setForeground(TEXT_COLOR);
        notesTable.setGridColor(BORDER_COLOR);
        notesTable.setSelectionBackground(new Color(16, 74, 103));
        notesTable.setSelectionForeground(Color.WHITE);
        notesTable.getTableHeader().setBackground(BACKGROUND_COLOR);
        notesTable.getTableHeader().setForeground(TEXT_COLOR);
        leftPanel.add(new JScrollPane(notesTable), BorderLayout.CENTER);
        JPanel mainActions = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        mainActions.setOpaque(false);
        JButton openOnDesktopButton = createButton("Open on Desktop");
        JButton hideAllButton = createButton("Hide Open Notes");
        mainActions.add(openOnDesktopButton);
        mainActions.add(hideAllButton);
        leftPanel.add(mainActions, BorderLayout.SOUTH);

        JPanel editor = createCardPanel();
        editor.setLayout(new BorderLayout(0, 9));
        editor.setBorder(new EmptyBorder(14, 15, 12, 15));
        JPanel form = new JPanel(new GridBagLayout());
        form.setOpaque(false);
        // One constraints object is reused for every cell. gridx, gridy and weightx are reset
        // before each add: labels go in column 0 with weight 0, and inputs go in column 1 with
        // weight 1 so they take all the extra width.
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(4, 4, 7, 7);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.WEST;
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 0;
        form.add(createLabel("Note title", 11, MUTED_TEXT_COLOR), c);
        c.gridx = 1;
        c.weightx = 1;
        form.add(titleField, c);
        c.gridx = 0;
        c.gridy = 1;
        c.weightx = 0;
        form.add(createLabel("Color", 11, MUTED_TEXT_COLOR), c);
        c.gridx = 1;
        c.weightx = 1;
        form.add(colorChooser, c);
        c.gridx = 0;
        c.gridy = 2;
        c.weightx = 0;
        form.add(createLabel("Window behavior", 11, MUTED_TEXT_COLOR), c);
        JPanel behavior = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        behavior.setOpaque(false);
        alwaysOnTopCheck.setOpaque(false);
        alwaysOnTopCheck.setForeground(TEXT_COLOR);
        showOnStartCheck.setOpaque(false);
        showOnStartCheck.setForeground(TEXT_COLOR);
        behavior.add(alwaysOnTopCheck);
        behavior.add(showOnStartCheck);
        c.gridx = 1;
        c.weightx = 1;
        form.add(behavior, c);
        editor.add(form, BorderLayout.NORTH);
        contentArea.setLineWrap(true);
        contentArea.setWrapStyleWord(true);
        contentArea.setFont(FontManager.defaultFont(Font.PLAIN, 15));
        contentArea.setBackground(new Color(8, 20, 35));
        contentArea.setForeground(TEXT_COLOR);
        contentArea.setCaretColor(ACCENT_COLOR);
        contentArea.setBorder(new EmptyBorder(12, 13, 12, 13));
        JPanel contentPanel = new JPanel(new BorderLayout(0, 6));
        contentPanel.setOpaque(false);
        contentPanel.add(createLabel("NOTE CONTENT", 10, ACCENT_COLOR), BorderLayout.NORTH);
        contentPanel.add(new JScrollPane(contentArea), BorderLayout.CENTER);
        editor.add(contentPanel, BorderLayout.CENTER);
        JPanel bottom = new JPanel(new BorderLayout(0, 7));
        bottom.setOpaque(false);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        buttons.setOpaque(false);
        JButton newButton = createButton("+ New Note");
        JButton saveButton = createButton("Save Note");
        JButton deleteButton = createButton("Delete");
        JButton duplicateButton = createButton("Duplicate");
        JButton exportButton = createButton("Export TXT");
        JButton desktopButton = createButton("Show on Desktop");
        // All six editor actions share one left-aligned row. The listeners are attached further
        // down.
        for (JButton button : new JButton[]{newButton, saveButton, deleteButton, duplicateButton, exportButton, desktopButton}) {
            buttons.add(button);
        }
        bottom.add(buttons, BorderLayout.NORTH);
        statusLabel.setForeground(MUTED_TEXT_COLOR);
        statusLabel.setFont(FontManager.defaultFont(Font.PLAIN, 11));
        bottom.add(statusLabel, BorderLayout.SOUTH);
        editor.add(bottom, BorderLayout.SOUTH);
        // Fixes the list card's preferred width at 420 pixels, so extra window width goes to the
        // editor in CENTER.
        leftPanel.setPreferredSize(new Dimension(420, 500));
        panel.add(leftPanel, BorderLayout.WEST);
        panel.add(editor, BorderLayout.CENTER);
        // Clicking Search and pressing Enter in the field run the same query.
        searchButton.addActionListener(e -> refreshNotes());
        searchField.addActionListener(e -> refreshNotes());
        // Clearing the text first makes the empty-search branch of the query match every row.
        allNotesButton.addActionListener(e -> {
            searchField.setText("");
            refreshNotes();
        });
        // Skips the intermediate events fired while a selection is still changing, so each
        // finished selection loads the note once. Selection clears, such as the one from
        // refreshNotes resetting the rows, reach loadSelectedNote with row -1 and return early.
        notesTable.getSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) loadSelectedNote();
        });
        newButton.addActionListener(e -> newNote());
        saveButton.addActionListener(e -> saveNote());
        deleteButton.addActionListener(e -> deleteNote());
        duplicateButton.addActionListener(e -> duplicateNote());
        exportButton.addActionListener(e -> exportNote());
        // The editor button and the list button share one handler, so both save an unsaved note
        // first.
        desktopButton.addActionListener(e -> showNoteOnDesktop());
        openOnDesktopButton.addActionListener(e -> showNoteOnDesktop());
        // Only hides the frames. It does not persist them or remove them from openFrames, so
        // opening one of these notes again shows the same frame.
        hideAllButton.addActionListener(e -> openFrames.values().forEach(f -> f.setVisible(false)));
        return panel;
    }

    /**
     * Gives a panel the dark card background and a one-pixel border. Callers set the layout and
     * padding themselves.
     */
    private JPanel createCardPanel() {
        JPanel panel = new JPanel();
        panel.setBackground(BACKGROUND_COLOR);
        panel.setBorder(BorderFactory.createLineBorder(BORDER_COLOR));
        return panel;
    }

    private JLabel createLabel(String text, int size, Color color) {
        JLabel label = new JLabel(text);
        label.setFont(FontManager.defaultFont(Font.PLAIN, size));
        label.setForeground(color);
        return label;
    }

    /**
     * Styles an action button with a flat look: no focus ring, padding instead of a bevel, and a
     * hand cursor.
     */
    private JButton createButton(String text) {
        JButton button = new JButton(text);
        button.setFocusPainted(false);
        button.setForeground(TEXT_COLOR);
        button.setBackground(new Color(18, 62, 88));
        button.setBorder(new EmptyBorder(8, 11, 8, 11));
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        return button;
    }

    /**
     * Every caller wraps the result in try-with-resources, so each operation closes its own
     * connection.
     */
    private Connection openConnection() throws Exception {
        return DatabaseMigrator.openConnection();
    }

    private void createSchema() {
        try (Connection conn = openConnection(); Statement st = conn.createStatement()) {
            // Rows inserted by this panel never set position or size, so a new note takes the
            // defaults 240, 160, 300 and 260. Both coordinates are positive, so openDesktopNote
            // places it at (240,160) with a 300×260 frame.
            st.execute("CREATE TABLE IF NOT EXISTS REX_STICKY_NOTES ("
                + "ID BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,"
                + "TITLE VARCHAR(300) NOT NULL,"
                + "CONTENT CLOB,"
                + "COLOR_NAME VARCHAR(20) DEFAULT 'Yellow',"
                + "ALWAYS_TOP BOOLEAN DEFAULT TRUE,"
                + "SHOW_ON_START BOOLEAN DEFAULT FALSE,"
                + "POS_X INT DEFAULT 240,"
                + "POS_Y INT DEFAULT 160,"
                + "WIN_W INT DEFAULT 300,"
                + "WIN_H INT DEFAULT 260,"
                + "CREATED_AT TIMESTAMP DEFAULT CURRENT_TIMESTAMP,"
                + "UPDATED_AT TIMESTAMP DEFAULT CURRENT_TIMESTAMP)");
        } catch (Exception ex) {
            statusLabel.setText("Database initialization failed: " + ex.getMessage());
        }
    }

    /**
     * Rebuilds the list from the database, newest update first. For example, a search of " Milk "
     * becomes "milk" and the pattern "%milk%", which matches any title or content containing
     * "milk" in any case. With an empty search, the ?='' test is true and every row is returned.
     */
    private void refreshNotes() {
        // The rows are cleared before the query, so a failed query leaves the list empty and shows
        // the error.
        tableModel.setRowCount(0);
        String search = searchField.getText().trim().toLowerCase(Locale.ROOT);
        try (Connection conn = openConnection();
             PreparedStatement ps = conn.prepareStatement(
                 "SELECT ID,TITLE,COLOR_NAME,ALWAYS_TOP,UPDATED_AT FROM REX_STICKY_NOTES "
                     + "WHERE (?='' OR LOWER(TITLE) LIKE ? OR LOWER(COALESCE(CONTENT,'')) LIKE ?) "
                     + "ORDER BY UPDATED_AT DESC")) {
            // The pattern is bound twice, once for the title and once for the content. COALESCE
            // keeps notes with null content in the match instead of letting the null drop them.
            String pattern = "%" + search + "%";
            ps.setString(1, search);
            ps.setString(2, pattern);
            ps.setString(3, pattern);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    tableModel.addRow(new Object[]{
                        rs.getLong(1), rs.getString(2), rs.getString(3),
                        rs.getBoolean(4) ? "Yes" : "No", rs.getTimestamp(5)
                    });
                }
            }
            // The count reflects only the rows matching the current search.
            statusLabel.setText(tableModel.getRowCount() + " note(s) · saved in local H2 database");
        } catch (Exception ex) {
            statusLabel.setText("Could not load notes: " + ex.getMessage());
        }
    }

    /**
     * Resets the form to the same values the schema uses as column defaults: Yellow, always on
     * top, and not shown on start. Clearing the selection fires the selection listener, which
     * returns early because no row is selected.
     */
    private void newNote() {
        currentNoteId = null;
        titleField.setText("");
        contentArea.setText("");
        colorChooser.setSelectedItem("Yellow");
        alwaysOnTopCheck.setSelected(true);
        showOnStartCheck.setSelected(false);
        notesTable.clearSelection();
        titleField.requestFocusInWindow();
    }

    /**
     * Reads the selected note by ID instead of from the table cells, because the table holds only
     * the summary columns.
     */
    private void loadSelectedNote() {
        int row = notesTable.getSelectedRow();
        if (row < 0) return;
        // Needed because sorting by a header reorders view rows. Without the conversion, the ID
        // would come from the wrong note.
        row = notesTable.convertRowIndexToModel(row);
        // Going through String.valueOf reads the ID whatever boxed type the cell holds.
        currentNoteId = Long.parseLong(String.valueOf(tableModel.getValueAt(row, 0)));
        try (Connection conn = openConnection();
             PreparedStatement ps = conn.prepareStatement(
                 "SELECT TITLE,CONTENT,COLOR_NAME,ALWAYS_TOP,SHOW_ON_START FROM REX_STICKY_NOTES WHERE ID=?")) {
            ps.setLong(1, currentNoteId);
            try (ResultSet rs = ps.executeQuery()) {
                // If the row no longer exists, the fields keep their old values but currentNoteId
                // already points at the missing ID.
                if (rs.next()) {
                    titleField.setText(rs.getString(1));
                    contentArea.setText(rs.getString(2) == null ? "" : rs.getString(2));
                    // A non-editable JComboBox ignores an item it does not contain, so an unknown
                    // stored color leaves the previous choice selected.
                    colorChooser.setSelectedItem(rs.getString(3));
                    alwaysOnTopCheck.setSelected(rs.getBoolean(4));
                    showOnStartCheck.setSelected(rs.getBoolean(5));
                }
            }
        } catch (Exception ex) {
            statusLabel.setText("Could not open note: " + ex.getMessage());
        }
    }

    /**
     * Writes the editor form to the database. An empty or blank title stops the save before any
     * database access. The same statement object serves both the insert and the update because the
     * first five parameters line up.
     */
    private void saveNote() {
        String title = titleField.getText().trim();
        if (title.isEmpty()) {
            DialogStyler.showMessage(this, "Enter a title for this sticky note.");
            return;
        }
        try (Connection conn = openConnection();
             PreparedStatement ps = conn.prepareStatement(currentNoteId == null
                 ? "INSERT INTO REX_STICKY_NOTES(TITLE,CONTENT,COLOR_NAME,ALWAYS_TOP,SHOW_ON_START) VALUES(?,?,?,?,?)"
                 : "UPDATE REX_STICKY_NOTES SET TITLE=?,CONTENT=?,COLOR_NAME=?,ALWAYS_TOP=?,SHOW_ON_START=?,"
                     + "UPDATED_AT=CURRENT_TIMESTAMP WHERE ID=?")) {
            ps.setString(1, title);
            ps.setString(2, contentArea.getText());
            ps.setString(3, String.valueOf(colorChooser.getSelectedItem()));
            ps.setBoolean(4, alwaysOnTopCheck.isSelected());
            ps.setBoolean(5, showOnStartCheck.isSelected());
            // Only the UPDATE has a sixth parameter, the row ID. The INSERT lets the identity
            // column assign the ID.
            if (currentNoteId != null) ps.setLong(6, currentNoteId);
            ps.executeUpdate();
            // For a new note, currentNoteId is null and no frame is keyed by null, so this step is
            // skipped. frameTexts is filled alongside openFrames, so the get finds a setter
            // whenever the key is present.
            if (openFrames.containsKey(currentNoteId)) frameTexts.get(currentNoteId).accept(title, contentArea.getText());
            // Refreshing clears the table selection. The listener then returns early, so
            // currentNoteId survives the refresh.
            refreshNotes();
            // After an insert, the largest ID is taken as the new note's ID, relying on identity
            // values rising with each insert. The same connection is reused for this query.
            if (currentNoteId == null) {
                try (Statement st = conn.createStatement();
                     ResultSet rs = st.executeQuery("SELECT MAX(ID) FROM REX_STICKY_NOTES")) {
                    if (rs.next()) currentNoteId = rs.getLong(1);
                }
            }
            statusLabel.setText("Note saved. Use Show on Desktop to open a floating note.");
        } catch (Exception ex) {
            statusLabel.setText("Save failed: " + ex.getMessage());
        }
    }

    /**
     * Asks for confirmation, then drops and disposes any open frame before deleting the row.
     * newNote afterwards resets currentNoteId to null, so the editor no longer points at the
     * deleted ID.
     */
    private void deleteNote() {
        if (currentNoteId == null) return;
        if (DialogStyler.confirmTyped(this, "Delete this sticky note permanently?", "Delete note", JOptionPane.YES_NO_OPTION)
            != JOptionPane.YES_OPTION) return;
        JFrame open = openFrames.remove(currentNoteId);
        if (open != null) open.dispose();
        try (Connection conn = openConnection();
             PreparedStatement ps = conn.prepareStatement("DELETE FROM REX_STICKY_NOTES WHERE ID=?")) {
            ps.setLong(1, currentNoteId);
            ps.executeUpdate();
            newNote();
            refreshNotes();
        } catch (Exception ex) {
            statusLabel.setText("Delete failed: " + ex.getMessage());
        }
    }

    /**
     * Copies the editor's current field values, including unsaved edits, into a new row titled
     * with " (Copy)". The copy is never shown on start and gets the default position and size. The
     * editor stays on the original note.
     */
    private void duplicateNote() {
        if (currentNoteId == null) {
            DialogStyler.showMessage(this, "Select a note first.");
            return;
        }
        try (Connection conn = openConnection();
             PreparedStatement ps = conn.prepareStatement(
                 "INSERT INTO REX_STICKY_NOTES(TITLE,CONTENT,COLOR_NAME,ALWAYS_TOP,SHOW_ON_START) VALUES(?,?,?,?,?)")) {
            ps.setString(1, titleField.getText().trim() + " (Copy)");
            ps.setString(2, contentArea.getText());
            ps.setString(3, String.valueOf(colorChooser.getSelectedItem()));
            ps.setBoolean(4, alwaysOnTopCheck.isSelected());
            // Forced false so the copy does not open on the desktop at the next start alongside
            // the original.
            ps.setBoolean(5, false);
            ps.executeUpdate();
            refreshNotes();
            statusLabel.setText("Note duplicated.");
        } catch (Exception ex) {
            statusLabel.setText("Duplicate failed: " + ex.getMessage());
        }
    }

    /**
     * Exports the editor's text, including unsaved edits, to a user-chosen file. Files.writeString
     * creates or truncates the target, so an existing file of that name is overwritten.
     */
    private void exportNote() {
        if (currentNoteId == null) {
            DialogStyler.showMessage(this, "Select a note first.");
            return;
        }
        JFileChooser chooser = new JFileChooser();
        // A title of "Trip: Rome/Paris" suggests the file name "Trip__Rome_Paris.txt".
        chooser.setSelectedFile(new File(toSafeFileName(titleField.getText()) + ".txt"));
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
        try {
            // The underline length is the title length clamped to the range 5 to 60. A 3-character
            // title gets 5 equal signs and an 80-character title gets 60.
            Files.writeString(
                chooser.getSelectedFile().toPath(),
                titleField.getText() + System.lineSeparator()
                    + "=".repeat(Math.min(60, Math.max(5, titleField.getText().length()))) + System.lineSeparator()
                    + contentArea.getText(),
                StandardCharsets.UTF_8
            );
            statusLabel.setText("Exported note to " + chooser.getSelectedFile());
        } catch (IOException ex) {
            statusLabel.setText("Export failed: " + ex.getMessage());
        }
    }

    /**
     * Replaces each character outside letters, digits, dot, underscore and hyphen with one
     * underscore, so the length is unchanged. Spaces and path separators never survive.
     */
    private String toSafeFileName(String input) {
        return input.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * An unsaved note is saved first so that it has an ID. If the save is refused for an empty
     * title or fails, currentNoteId stays null and no frame opens.
     */
    private void showNoteOnDesktop() {
        if (currentNoteId == null) {
            saveNote();
            if (currentNoteId == null) return;
        }
        openDesktopNote(currentNoteId);
    }

    /**
     * Builds or reuses the floating frame for one note, using values read fresh from the row. The
     * frame's listeners share its components and the persist task, and they keep the row, the
     * editor and frameTexts in step with what the user does on the desktop.
     */
    private void openDesktopNote(long noteId) {
        try (Connection conn = openConnection();
             PreparedStatement ps = conn.prepareStatement(
                 "SELECT TITLE,CONTENT,COLOR_NAME,ALWAYS_TOP,POS_X,POS_Y,WIN_W,WIN_H FROM REX_STICKY_NOTES WHERE ID=?")) {
            ps.setLong(1, noteId);
            try (ResultSet rs = ps.executeQuery()) {
                // An ID with no row opens nothing.
                if (!rs.next()) return;
                JFrame existing = openFrames.get(noteId);
                // The row is checked before reuse, so a frame is shown again only while its note
                // still exists.
                if (existing != null) {
                    existing.setVisible(true);
                    existing.toFront();
                    return;
                }
                String title = rs.getString(1);
                String content = rs.getString(2) == null ? "" : rs.getString(2);
                String colorName = rs.getString(3);
                boolean alwaysTop = rs.getBoolean(4);
                int x = rs.getInt(5);
                int y = rs.getInt(6);
                // Stored sizes are raised to at least 230×190. For example, a stored 200×150 opens
                // as 230×190.
                int width = Math.max(230, rs.getInt(7));
                int height = Math.max(190, rs.getInt(8));
                // An unknown or null color name opens the note in Yellow.
                Color color = COLOR_VALUES.getOrDefault(colorName, COLOR_VALUES.get("Yellow"));
                JFrame frame = new JFrame("Rex Sticky — " + title);
                frame.setUndecorated(false);
                frame.setAlwaysOnTop(alwaysTop);
                Image icon = null;
                // The icon is optional: a missing resource or a loading error leaves the
                // platform's default icon.
                try {
                    URL iconUrl = StickyNotesPanel.class.getResource("/icons/png/sticky-notes.png");
                    if (iconUrl != null) icon = Toolkit.getDefaultToolkit().getImage(iconUrl);
                } catch (Exception ignored) {}
                if (icon != null) frame.setIconImage(icon);
                // Closing hides the frame instead of disposing it, so its components and listeners
                // stay alive.
                frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
                JPanel paper = new JPanel(new BorderLayout(0, 0));
                paper.setBackground(color);
                paper.setBorder(BorderFactory.createLineBorder(color.darker()));
                JPanel top = new JPanel(new BorderLayout(5, 0));
                top.setBackground(color);
                top.setBorder(new EmptyBorder(7, 9, 4, 7));
                JLabel titleBox = new JLabel("✦  " + title);
                titleBox.setForeground(new Color(35, 45, 55));
                titleBox.setFont(FontManager.defaultFont(Font.BOLD, 13));
                top.add(titleBox, BorderLayout.CENTER);
                JPanel controls = new JPanel(new FlowLayout(FlowLayout.RIGHT, 3, 0));
                controls.setOpaque(false);
                JButton menuButton = new JButton("☰");
                JButton minimizeButton = new JButton("—");
                JButton closeButton = new JButton("×");
                for (JButton b : new JButton[]{menuButton, minimizeButton, closeButton}) {
                    b.setMargin(new Insets(3, 8, 3, 8));
                    b.setFocusable(false);
                    b.setFont(FontManager.defaultFont(Font.BOLD, 12));
                    b.setForeground(new Color(35, 45, 55));
                    b.setBackground(new Color(255, 255, 255, 170));
                    b.setBorder(BorderFactory.createLineBorder(new Color(80, 95, 100, 65)));
                    b.setToolTipText(b == menuButton ? "Sticky note options" : b == minimizeButton ? "Minimize note" : "Hide note");
                    controls.add(b);
                }
                top.add(controls, BorderLayout.EAST);
                paper.add(top, BorderLayout.NORTH);
                // The note text is edited directly in this area. The document listener below
                // triggers the autosave.
                JTextArea area = new JTextArea(content);
                area.setLineWrap(true);
                area.setWrapStyleWord(true);
                area.setFont(FontManager.defaultFont(Font.PLAIN, 14));
                area.setForeground(new Color(35, 45, 55));
                area.setBackground(color);
                area.setCaretColor(new Color(35, 45, 55));
                area.setBorder(new EmptyBorder(8, 11, 10, 11));
                paper.add(new JScrollPane(area), BorderLayout.CENTER);
                JPanel bottom = new JPanel(new BorderLayout());
                bottom.setOpaque(false);
                JLabel info = new JLabel("Autosaves locally  ·  " + LocalDateTime.now().toLocalDate());
                info.setForeground(new Color(75, 85, 90));
                info.setFont(FontManager.defaultFont(Font.PLAIN, 10));
                info.setBorder(new EmptyBorder(3, 10, 5, 5));
                bottom.add(info, BorderLayout.CENTER);
                JButton colorButton = new JButton("●  Color");
                colorButton.setForeground(new Color(35, 45, 55));
                colorButton.setBackground(new Color(255, 255, 255, 180));
                colorButton.setBorder(BorderFactory.createLineBorder(new Color(80, 95, 100, 65)));
                colorButton.setToolTipText("Change sticky note color");
                colorButton.setMargin(new Insets(4, 10, 4, 10));
                bottom.add(colorButton, BorderLayout.EAST);
                paper.add(bottom, BorderLayout.SOUTH);
                frame.setContentPane(paper);
                frame.setSize(width, height);
                // Stored coordinates are used only when both are positive, so an x or y of 0 falls
                // back to a cascade offset by 28 pixels per open frame. With two frames already
                // open, the new one lands at (306,206).
                if (x > 0 && y > 0) frame.setLocation(x, y);
                else frame.setLocation(250 + openFrames.size() * 28, 150 + openFrames.size() * 28);
                openFrames.put(noteId, frame);
                // Called by saveNote to replace the frame's title and text. Setting the area's
                // text fires the document listener, which restarts the autosave timer but skips
                // mirroring because the area is not focused.
                frameTexts.put(noteId, (savedTitle, savedContent) -> {
                    frame.setTitle("Rex Sticky — " + savedTitle);
                    titleBox.setText("✦  " + savedTitle);
                    area.setText(savedContent);
                });
                // Writes the floating note's text, position and size back to the database.
                Runnable persist = () -> {
                    // The task reads the title back from the label and the position and size from
                    // the frame at the moment it runs.
                    try (Connection c = openConnection();
                         PreparedStatement p = c.prepareStatement(
                             "UPDATE REX_STICKY_NOTES SET TITLE=?,CONTENT=?,POS_X=?,POS_Y=?,WIN_W=?,WIN_H=?,UPDATED_AT=CURRENT_TIMESTAMP WHERE ID=?")) {
                        // Removes the decorative prefix added to the label, so the stored title
                        // matches what the editor saved.
                        p.setString(1, titleBox.getText().replaceFirst("^✦  ", ""));
                        p.setString(2, area.getText());
                        p.setInt(3, frame.getX());
                        p.setInt(4, frame.getY());
                        p.setInt(5, frame.getWidth());
                        p.setInt(6, frame.getHeight());
                        p.setLong(7, noteId);
                        p.executeUpdate();
                    } catch (Exception ignored) {}
                };
                // Debounces text edits so the note is saved shortly after typing stops.
                Timer autosave = new Timer(900, e -> persist.run());
                // With a single shot, each restart resets the 900 ms countdown. Continuous typing
                // therefore saves once, 900 ms after the last change.
                autosave.setRepeats(false);
                area.getDocument().addDocumentListener(new DocumentListener() {
                    // The text is copied into the editor only when the user is typing in this
                    // frame and the editor shows the same note. Programmatic updates from
                    // frameTexts therefore do not loop back into the editor.
                    private void mark() {
                        autosave.restart();
                        if (area.isFocusOwner() && Long.valueOf(noteId).equals(currentNoteId)) contentArea.setText(area.getText());
                    }
                    @Override public void insertUpdate(DocumentEvent e) { mark(); }
                    @Override public void removeUpdate(DocumentEvent e) { mark(); }
                    @Override public void changedUpdate(DocumentEvent e) { mark(); }
                });
                // Every move or resize event writes the row at once, with no debounce. A drag can
                // therefore issue many updates.
                frame.addComponentListener(new ComponentAdapter() {
                    @Override public void componentMoved(ComponentEvent e) { persist.run(); }
                    @Override public void componentResized(ComponentEvent e) { persist.run(); }
                });
                // Both a title-bar close and a dispose save the note and drop its openFrames
                // entry, so the next open builds a new frame.
                frame.addWindowListener(new WindowAdapter() {
                    @Override public void windowClosing(WindowEvent e) { persist.run(); openFrames.remove(noteId); }
                    @Override public void windowClosed(WindowEvent e) { persist.run(); openFrames.remove(noteId); }
                });
                minimizeButton.addActionListener(e -> frame.setState(Frame.ICONIFIED));
                // Saves and hides the frame but keeps it in openFrames, so reopening the note
                // shows this same frame again.
                closeButton.addActionListener(e -> { persist.run(); frame.setVisible(false); });
                // The dialog preselects the color the frame was opened with. A dismissed dialog
                // returns null and changes nothing. A choice repaints the four colored panels,
                // stores the name, and updates the editor's combo box if the editor shows this
                // note.
                colorButton.addActionListener(e -> {
                    String selected = (String) DialogStyler.showOptionsDialog(
                        frame,
                        "Choose note color",
                        "Sticky note color",
                        JOptionPane.PLAIN_MESSAGE,
                        null,
                        COLOR_NAMES,
                        colorName
                    );
                    if (selected != null) {
                        Color next = COLOR_VALUES.get(selected);
                        paper.setBackground(next);
                        top.setBackground(next);
                        area.setBackground(next);
                        bottom.setBackground(next);
                        updateNoteColor(noteId, selected);
                        if (Long.valueOf(noteId).equals(currentNoteId)) colorChooser.setSelectedItem(selected);
                    }
                });
                // The menu is rebuilt on each click, so the checkbox item always reflects the
                // frame's current always-on-top state.
                menuButton.addActionListener(e -> {
                    JPopupMenu menu = new JPopupMenu();
                    JCheckBoxMenuItem topItem = new JCheckBoxMenuItem("Always on Top", frame.isAlwaysOnTop());
                    // Applies the new always-on-top state to the frame and stores it in ALWAYS_TOP
                    // with a separate connection.
                    topItem.addActionListener(ev -> {
                        frame.setAlwaysOnTop(topItem.isSelected());
                        try (Connection c = openConnection();
                             PreparedStatement p = c.prepareStatement("UPDATE REX_STICKY_NOTES SET ALWAYS_TOP=? WHERE ID=?")) {
                            p.setBoolean(1, topItem.isSelected());
                            p.setLong(2, noteId);
                            p.executeUpdate();
                        } catch (Exception ignored) {}
                    });
                    JMenuItem export = new JMenuItem("Export as TXT");
                    // Writes the title captured when the frame opened, a blank line and the
                    // current text to the user's home directory. A file with the same name is
                    // overwritten.
                    export.addActionListener(ev -> {
                        try {
                            Path file = Path.of(System.getProperty("user.home"), toSafeFileName(title) + ".txt");
                            Files.writeString(file, title + "\n\n" + area.getText(), StandardCharsets.UTF_8);
                            DialogStyler.showMessage(frame, "Exported to " + file);
                        } catch (Exception ex) {
                            DialogStyler.showMessage(frame, ex.getMessage());
                        }
                    });
                    JMenuItem lock = new JMenuItem("Lock editing");
                    // Each click flips editability. The state is not stored, so a newly built
                    // frame always starts editable.
                    lock.addActionListener(ev -> area.setEditable(!area.isEditable()));
                    JMenuItem hideOthers = new JMenuItem("Hide other notes");
                    // The boxed key is unboxed for the comparison, so IDs are compared by value.
                    // Every frame except this one is hidden, and all of them stay in the map.
                    hideOthers.addActionListener(ev -> openFrames.forEach((id, f) -> {
                        if (id != noteId) f.setVisible(false);
                    }));
                    JMenuItem minimize = new JMenuItem("Minimize note");
                    minimize.addActionListener(ev -> frame.setState(Frame.ICONIFIED));
                    JMenuItem hide = new JMenuItem("Hide this note");
                    hide.addActionListener(ev -> { persist.run(); frame.setVisible(false); });
                    menu.add(topItem);
                    menu.add(minimize);
                    menu.add(export);
                    menu.add(lock);
                    menu.add(hideOthers);
                    menu.add(hide);
                    // Opens the menu just below the menu button.
                    menu.show(menuButton, 0, menuButton.getHeight());
                });
                // Shown only after all listeners are attached and the frame is registered in both
                // maps.
                frame.setVisible(true);
            }
        } catch (Exception ex) {
            statusLabel.setText("Could not open desktop note: " + ex.getMessage());
        }
    }

    /**
     * Changes only COLOR_NAME and does not touch UPDATED_AT. A failure is discarded, so the
     * on-screen color can differ from the stored one.
     */
    private void updateNoteColor(long noteId, String colorName) {
        try (Connection conn = openConnection();
             PreparedStatement ps = conn.prepareStatement("UPDATE REX_STICKY_NOTES SET COLOR_NAME=? WHERE ID=?")) {
            ps.setString(1, colorName);
            ps.setLong(2, noteId);
            ps.executeUpdate();
        } catch (Exception ignored) {}
    }
}
