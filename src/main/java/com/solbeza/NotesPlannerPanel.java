/*
 * Runs a two-pane notes planner: a searchable list of notes on the left and an edit form on the
 * right, both backed by the REX_NOTES table reached through DatabaseMigrator.openConnection. The
 * constructor builds the layout and wires the buttons and table selection to loadNotes,
 * openSelectedNote, saveNote, deleteNote and resetForm. It then creates the table if it is absent,
 * fills the list and clears the form. Each database method opens and closes its own connection.
 * The selectedId field links them: null means the form holds a new note to insert, otherwise the
 * ID that save updates and delete removes.
 */
package com.solbeza;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;

/**
 * Simple desktop Notes & Work Planner.
 *
 * The notes are stored in a local database table (REX_NOTES).
 */
public final class NotesPlannerPanel extends JPanel {
    /**
     * Shared dark palette; the card, label, button and form-row helpers all read these so every
     * pane matches.
     */
    private static final Color cardBackground = new Color(12, 29, 49);
    private static final Color borderColor = new Color(35, 61, 85);
    private static final Color textColor = new Color(235, 243, 250);
    private static final Color mutedTextColor = new Color(151, 174, 195);
    private static final Color accentColor = new Color(71, 198, 245);

    /**
     * Column 0 holds the note ID as a Long, which openSelectedNote reads back to find the database
     * row.
     */
    private final DefaultTableModel tableModel = new DefaultTableModel(
            new Object[]{"ID", "Priority", "Type", "Title", "Due date", "Status"}, 0) {
        // Cells are never editable, so a note can only change through the form and saveNote, never
        // by typing in the grid.
        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };

    private final JTable notesTable = new JTable(tableModel);
    private final JTextField searchField = new JTextField(18);
    private final JTextField titleField = new JTextField();
    private final JTextField tagsField = new JTextField();
    private final JTextField dueDateField = new JTextField(10);
    private final JTextArea contentArea = new JTextArea();
    private final JComboBox<String> typeBox = new JComboBox<>(new String[]{
            "Important", "Work Note", "Target / Goal", "Personal", "Meeting", "Idea", "To-do", "Reference"});
    private final JComboBox<String> priorityBox = new JComboBox<>(new String[]{"Urgent", "High", "Normal", "Low"});
    private final JComboBox<String> statusBox = new JComboBox<>(new String[]{"Open", "In Progress", "Waiting", "Completed", "Archived"});
    private final JCheckBox pinCheckBox = new JCheckBox("Pin this note");
    private final JLabel statusLabel = new JLabel("Notes are stored locally on this computer.");

    /**
     * Null means the form describes an unsaved note and saveNote will INSERT; a value means
     * saveNote will UPDATE that row and deleteNote will delete it.
     */
    private Long selectedId = null;

    public NotesPlannerPanel() {
        setOpaque(false);
        setLayout(new BorderLayout(0, 12));
        setBorder(new EmptyBorder(12, 14, 16, 14));

        add(createHeader(), BorderLayout.NORTH);

        JPanel content = new JPanel(new GridBagLayout());
        content.setOpaque(false);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weighty = 1.0;
        // The 10-pixel right inset separates the list card from the editor; it is reset to zero
        // before the editor is added so the editor sits flush on the right edge.
        gbc.insets = new Insets(0, 0, 0, 10);

        JPanel listPanel = createCard();
        listPanel.setLayout(new BorderLayout(0, 8));
        listPanel.setBorder(new EmptyBorder(12, 12, 12, 12));

        JPanel search = new JPanel(new BorderLayout(5, 5));
        search.setOpaque(false);
        searchField.setToolTipText("Search title, content, tags");
        JButton searchButton = createButton("Search");
        JButton allButton = createButton("All notes");
        JPanel searchButtons = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        searchButtons.setOpaque(false);
        searchButtons.add(searchButton);
        searchButtons.add(allButton);
        search.add(searchField, BorderLayout.CENTER);
        search.add(searchButtons, BorderLayout.SOUTH);
        listPanel.add(search, BorderLayout.NORTH);

        notesTable.setRowHeight(29);
        // The row sorter lets header clicks reorder the view, so view row indexes stop matching
        // model indexes; openSelectedNote converts them for that reason.
        notesTable.setAutoCreateRowSorter(true);
        notesTable.setForeground(textColor);
        notesTable.setBackground(new Color(8, 20, 35));
        notesTable.setGridColor(borderColor);
        notesTable.setSelectionBackground(new Color(16, 74, 103));
        notesTable.setSelectionForeground(Color.WHITE);
        notesTable.getTableHeader().setBackground(cardBackground);
        notesTable.getTableHeader().setForeground(textColor);
        listPanel.add(new JScrollPane(notesTable), BorderLayout.CENTER);

        JLabel tip = createLabel("Select a note to view or edit it.", 11, mutedTextColor);
        listPanel.add(tip, BorderLayout.SOUTH);

        JPanel editArea = createCard();
        editArea.setLayout(new BorderLayout(0, 9));
        editArea.setBorder(new EmptyBorder(15, 16, 13, 16));

        JPanel form = new JPanel(new GridBagLayout());
        form.setOpaque(false);
        GridBagConstraints f = new GridBagConstraints();
        f.fill = GridBagConstraints.HORIZONTAL;
        f.insets = new Insets(3, 4, 6, 7);
        f.anchor = GridBagConstraints.WEST;

        // Each addFormRow call takes the next grid row, so the order of these calls is the
        // top-to-bottom order of the form.
        int row = 0;
        addFormRow(form, f, row++, "Note title", titleField);
        addFormRow(form, f, row++, "Note type", typeBox);
        addFormRow(form, f, row++, "Priority", priorityBox);
        addFormRow(form, f, row++, "Status", statusBox);
        addFormRow(form, f, row++, "Target / due date (YYYY-MM-DD, optional)", dueDateField);
        addFormRow(form, f, row++, "Tags (comma-separated)", tagsField);

        contentArea.setLineWrap(true);
        contentArea.setWrapStyleWord(true);
        contentArea.setFont(FontManager.defaultFont(Font.PLAIN, 14));
        contentArea.setForeground(textColor);
        contentArea.setBackground(new Color(8, 20, 35));
        contentArea.setCaretColor(accentColor);
        contentArea.setBorder(new EmptyBorder(12, 13, 12, 13));

        JPanel contentPanel = new JPanel(new BorderLayout(0, 6));
        contentPanel.setOpaque(false);
        contentPanel.add(createLabel("NOTE CONTENT · DETAILS · ACTION ITEMS", 10, accentColor), BorderLayout.NORTH);
        contentPanel.add(new JScrollPane(contentArea), BorderLayout.CENTER);
        // The preferred size gives the content editor a sensible starting area; the CENTER slot
        // then grows or shrinks it with the window.
        contentPanel.setPreferredSize(new Dimension(450, 330));

        JPanel actionWrap = new JPanel(new BorderLayout(0, 7));
        actionWrap.setOpaque(false);
        pinCheckBox.setOpaque(false);
        pinCheckBox.setForeground(textColor);
        actionWrap.add(pinCheckBox, BorderLayout.NORTH);

        JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        actions.setOpaque(false);
        JButton newButton = createButton("+ New Note");
        JButton saveButton = createButton("Save Note");
        JButton deleteButton = createButton("Delete");
        JButton refreshButton = createButton("Refresh");
        for (JButton b : new JButton[]{newButton, saveButton, deleteButton, refreshButton}) {
            actions.add(b);
        }
        actionWrap.add(actions, BorderLayout.CENTER);
        statusLabel.setForeground(mutedTextColor);
        statusLabel.setFont(FontManager.defaultFont(Font.PLAIN, 11));
        actionWrap.add(statusLabel, BorderLayout.SOUTH);

        editArea.add(form, BorderLayout.NORTH);
        editArea.add(contentPanel, BorderLayout.CENTER);
        editArea.add(actionWrap, BorderLayout.SOUTH);

        gbc.gridx = 0;
        gbc.gridy = 0;
        // Extra width is split 43 to 57 between the list and the editor, so for 1000 spare pixels
        // the list gets 430 and the editor 570.
        gbc.weightx = 0.43;
        content.add(listPanel, gbc);
        gbc.gridx = 1;
        gbc.weightx = 0.57;
        gbc.insets = new Insets(0, 0, 0, 0);
        content.add(editArea, gbc);

        add(content, BorderLayout.CENTER);

        searchButton.addActionListener(e -> loadNotes());
        searchField.addActionListener(e -> loadNotes());
        allButton.addActionListener(e -> {
            searchField.setText("");
            loadNotes();
        });
        newButton.addActionListener(e -> resetForm());
        saveButton.addActionListener(e -> saveNote());
        deleteButton.addActionListener(e -> deleteNote());
        refreshButton.addActionListener(e -> loadNotes());
        // Selection fires several events while the user drags; only the final one, with
        // getValueIsAdjusting false, loads the note from the database.
        notesTable.getSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                openSelectedNote();
            }
        });

        // The table must exist before loadNotes queries it, and resetForm runs last so the window
        // opens with an empty form, no selection and the new-note prompt in the status line.
        initSchema();
        loadNotes();
        resetForm();
    }

    private JPanel createHeader() {
        JPanel header = createCard();
        header.setLayout(new BorderLayout(12, 0));
        header.setBorder(new EmptyBorder(15, 19, 15, 19));

        JPanel left = new JPanel();
        left.setOpaque(false);
        left.setLayout(new BoxLayout(left, BoxLayout.Y_AXIS));
        JLabel title = createLabel("Notes & Work Planner", 25, textColor);
        title.setFont(FontManager.defaultFont(Font.BOLD, 25));
        left.add(title);
        left.add(Box.createVerticalStrut(4));
        left.add(createLabel("Organize important information, work notes, priorities and goals in one searchable place.", 12, mutedTextColor));
        header.add(left, BorderLayout.CENTER);

        JLabel badge = createLabel("LOCAL DATABASE · PRIORITY · TARGETS", 10, accentColor);
        header.add(badge, BorderLayout.EAST);
        return header;
    }

    private JPanel createCard() {
        JPanel card = new JPanel();
        card.setOpaque(true);
        card.setBackground(cardBackground);
        card.setBorder(BorderFactory.createLineBorder(borderColor));
        return card;
    }

    private JLabel createLabel(String text, int size, Color color) {
        JLabel label = new JLabel(text);
        label.setFont(FontManager.defaultFont(Font.PLAIN, size));
        label.setForeground(color);
        return label;
    }

    private JButton createButton(String text) {
        JButton button = new JButton(text);
        button.setFocusPainted(false);
        button.setForeground(textColor);
        button.setBackground(new Color(18, 62, 88));
        button.setBorder(new EmptyBorder(8, 12, 8, 12));
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        return button;
    }

    /**
     * Mutates the shared constraints: column 0 holds the label with no extra width, column 1 holds
     * the field with weight 1 so fields take all spare width. Text fields get a line border with
     * inner padding, combo boxes only colours, and every field gets the same 180 by 28 preferred
     * size.
     */
    private void addFormRow(JPanel form, GridBagConstraints gbc, int row, String label, JComponent field) {
        gbc.gridy = row;
        gbc.gridx = 0;
        gbc.weightx = 0;
        JLabel l = createLabel(label, 11, mutedTextColor);
        form.add(l, gbc);
        gbc.gridx = 1;
        gbc.weightx = 1;
        if (field instanceof JTextField textField) {
            textField.setBackground(new Color(8, 20, 35));
            textField.setForeground(textColor);
            textField.setCaretColor(accentColor);
            textField.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(borderColor), new EmptyBorder(4, 7, 4, 7)));
        } else if (field instanceof JComboBox<?> combo) {
            combo.setBackground(new Color(8, 20, 35));
            combo.setForeground(textColor);
        }
        field.setPreferredSize(new Dimension(180, 28));
        form.add(field, gbc);
    }

    private Connection openConnection() throws Exception {
        return DatabaseMigrator.openConnection();
    }

    /**
     * Both statements use IF NOT EXISTS, so running this on every panel construction leaves an
     * existing table and its data untouched. The index covers UPDATED_AT, the final sort key in
     * loadNotes. A failure only sets the status line; the constructor continues and the later
     * calls still run.
     */
    private void initSchema() {
        try (Connection connection = openConnection();
             Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE IF NOT EXISTS REX_NOTES (" +
                    "ID BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY, " +
                    "TITLE VARCHAR(300) NOT NULL, " +
                    "NOTE_TYPE VARCHAR(40), " +
                    "PRIORITY VARCHAR(20), " +
                    "NOTE_STATUS VARCHAR(30), " +
                    "DUE_DATE DATE, " +
                    "TAGS VARCHAR(1000), " +
                    "CONTENT CLOB, " +
                    "PINNED BOOLEAN DEFAULT FALSE, " +
                    "CREATED_AT TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                    "UPDATED_AT TIMESTAMP DEFAULT CURRENT_TIMESTAMP)");
            statement.execute("CREATE INDEX IF NOT EXISTS IDX_REX_NOTES_UPDATED ON REX_NOTES(UPDATED_AT)");
        } catch (Exception e) {
            statusLabel.setText("Database initialization failed: " + e.getMessage());
        }
    }

    /**
     * Rebuilds the list from scratch. An empty search box matches every row because the first
     * parameter makes the WHERE clause true when it equals the empty string. Otherwise the
     * lowercased text is wrapped in percent signs and matched against title, content and tags,
     * with COALESCE turning missing content or tags into empty text so they still compare. For a
     * search of " Budget ", the query is "budget" and the pattern "%budget%". Rows come back
     * pinned first, then Urgent, High, Normal, then any other priority including Low, then most
     * recently updated.
     */
    private void loadNotes() {
        // Clearing the rows also drops the table selection; the resulting selection event finds no
        // selected row, so openSelectedNote returns early and selectedId is kept.
        tableModel.setRowCount(0);
        // Locale.ROOT keeps lowercasing independent of the user's locale, so case folding does not
        // change with language settings.
        String query = searchField.getText().trim().toLowerCase(Locale.ROOT);
        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT ID,PRIORITY,NOTE_TYPE,TITLE,DUE_DATE,NOTE_STATUS FROM REX_NOTES " +
                             "WHERE (?='' OR LOWER(TITLE) LIKE ? OR LOWER(COALESCE(CONTENT,'')) LIKE ? OR LOWER(COALESCE(TAGS,'')) LIKE ?) " +
                             "ORDER BY PINNED DESC, CASE PRIORITY WHEN 'Urgent' THEN 0 WHEN 'High' THEN 1 WHEN 'Normal' THEN 2 ELSE 3 END, UPDATED_AT DESC")) {
            String pattern = "%" + query + "%";
            statement.setString(1, query);
            statement.setString(2, pattern);
            statement.setString(3, pattern);
            statement.setString(4, pattern);
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    tableModel.addRow(new Object[]{
                            rs.getLong(1),
                            rs.getString(2),
                            rs.getString(3),
                            rs.getString(4),
                            rs.getDate(5) == null ? "" : rs.getDate(5).toString(),
                            rs.getString(6)
                    });
                }
            }
            // Runs only when the query succeeds; on failure the list stays empty and the error
            // text replaces it.
            statusLabel.setText(tableModel.getRowCount() + " note(s) · Saved in local H2 database");
        } catch (Exception e) {
            statusLabel.setText("Could not load notes: " + e.getMessage());
        }
    }

    /**
     * Loads the full record for the selected row into the form and makes that row's ID the current
     * selectedId. A view index is translated to the model index first, because with the sorter
     * active row 0 on screen may be model row 5. If no row matches the ID, selectedId is still set
     * but the form keeps its previous contents.
     */
    private void openSelectedNote() {
        int row = notesTable.getSelectedRow();
        if (row < 0) return;
        try {
            int modelRow = notesTable.convertRowIndexToModel(row);
            selectedId = Long.parseLong(String.valueOf(tableModel.getValueAt(modelRow, 0)));
            try (Connection connection = openConnection();
                 PreparedStatement statement = connection.prepareStatement(
                         "SELECT TITLE,NOTE_TYPE,PRIORITY,NOTE_STATUS,DUE_DATE,TAGS,CONTENT,PINNED FROM REX_NOTES WHERE ID=?")) {
                statement.setLong(1, selectedId);
                try (ResultSet rs = statement.executeQuery()) {
                    if (rs.next()) {
                        titleField.setText(rs.getString(1));
                        // JComboBox ignores a stored value that is not one of its fixed items when
                        // it is not editable, leaving the earlier choice shown.
                        typeBox.setSelectedItem(rs.getString(2));
                        priorityBox.setSelectedItem(rs.getString(3));
                        statusBox.setSelectedItem(rs.getString(4));
                        dueDateField.setText(rs.getDate(5) == null ? "" : rs.getDate(5).toString());
                        tagsField.setText(rs.getString(6) == null ? "" : rs.getString(6));
                        contentArea.setText(rs.getString(7) == null ? "" : rs.getString(7));
                        pinCheckBox.setSelected(rs.getBoolean(8));
                        // Moves the caret to the start so long content is shown from its first
                        // line rather than scrolled to the end.
                        contentArea.setCaretPosition(0);
                    }
                }
            }
        } catch (Exception e) {
            statusLabel.setText("Open failed: " + e.getMessage());
        }
    }

    /**
     * Returns the panel to new-note mode: clearing selectedId makes the next save an INSERT. The
     * defaults chosen here are the values a fresh note is saved with unless the user changes them.
     */
    private void resetForm() {
        selectedId = null;
        titleField.setText("");
        typeBox.setSelectedItem("Important");
        priorityBox.setSelectedItem("Normal");
        statusBox.setSelectedItem("Open");
        dueDateField.setText("");
        tagsField.setText("");
        contentArea.setText("");
        pinCheckBox.setSelected(false);
        // The selection event this fires sees no selected row, so openSelectedNote does nothing
        // and the cleared fields stay cleared.
        notesTable.clearSelection();
        statusLabel.setText("New note · Add details, set priority and save.");
        titleField.requestFocusInWindow();
    }

    /**
     * Validates the form, then INSERTs when selectedId is null or UPDATEs that row otherwise; both
     * paths set UPDATED_AT to the current time. Any failure, from an empty title, a bad date or
     * the database, is caught here and shown both in the status line and in an error dialog.
     */
    private void saveNote() {
        try {
            String title = titleField.getText().trim();
            if (title.isEmpty()) {
                throw new IllegalArgumentException("Note title is required.");
            }
            Date dueDate = null;
            if (!dueDateField.getText().trim().isEmpty()) {
                // LocalDate.parse accepts only the ISO form with a four-digit year and two-digit
                // month and day, so a one-digit month or a slash separator throws and ends the
                // save before any database work.
                dueDate = Date.valueOf(LocalDate.parse(dueDateField.getText().trim()));
            }
            try (Connection connection = openConnection()) {
                String sql = selectedId == null
                        ? "INSERT INTO REX_NOTES(TITLE,NOTE_TYPE,PRIORITY,NOTE_STATUS,DUE_DATE,TAGS,CONTENT,PINNED,UPDATED_AT) VALUES(?,?,?,?,?,?,?,?,CURRENT_TIMESTAMP)"
                        : "UPDATE REX_NOTES SET TITLE=?,NOTE_TYPE=?,PRIORITY=?,NOTE_STATUS=?,DUE_DATE=?,TAGS=?,CONTENT=?,PINNED=?,UPDATED_AT=CURRENT_TIMESTAMP WHERE ID=?";
                try (PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                    statement.setString(1, title);
                    statement.setString(2, String.valueOf(typeBox.getSelectedItem()));
                    statement.setString(3, String.valueOf(priorityBox.getSelectedItem()));
                    statement.setString(4, String.valueOf(statusBox.getSelectedItem()));
                    statement.setDate(5, dueDate);
                    statement.setString(6, tagsField.getText().trim());
                    statement.setString(7, contentArea.getText());
                    statement.setBoolean(8, pinCheckBox.isSelected());
                    // The UPDATE text has a ninth placeholder for the ID; the INSERT text has only
                    // eight, so it must not be bound there.
                    if (selectedId != null) {
                        statement.setLong(9, selectedId);
                    }
                    statement.executeUpdate();
                    // A new note keeps its generated ID, so the next save updates it.
                    if (selectedId == null) {
                        try (ResultSet keys = statement.getGeneratedKeys()) {
                            if (keys.next()) selectedId = keys.getLong(1);
                        }
                    }
                }
            }
            // loadNotes writes its own count message, so the success text is set afterwards to be
            // the one left showing.
            loadNotes();
            statusLabel.setText("Note saved successfully.");
        } catch (Exception e) {
            statusLabel.setText("Save failed: " + e.getMessage());
            DialogStyler.showTypedMessage(this,
                    "নোট সেভ হয়নি। শিরোনাম দিন এবং তারিখ YYYY-MM-DD ফরম্যাটে লিখুন।\n" + e.getMessage(),
                    "Notes", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Does nothing without a selected note and asks for confirmation before removing the row
     * permanently.
     */
    private void deleteNote() {
        if (selectedId == null) {
            DialogStyler.showMessage(this, "Delete করার আগে একটি note নির্বাচন করুন।");
            return;
        }
        int answer = DialogStyler.confirmTyped(this, "এই নোটটি স্থায়ীভাবে মুছে ফেলবেন?",
                "Delete note", JOptionPane.YES_NO_OPTION);
        if (answer != JOptionPane.YES_OPTION) return;
        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement("DELETE FROM REX_NOTES WHERE ID=?")) {
            statement.setLong(1, selectedId);
            statement.executeUpdate();
            // The form is reset before reloading so selectedId no longer points at the deleted
            // row, and the final status line is written last so it overrides the messages from
            // both calls.
            resetForm();
            loadNotes();
            statusLabel.setText("Note deleted.");
        } catch (Exception e) {
            statusLabel.setText("Delete failed: " + e.getMessage());
        }
    }
}
