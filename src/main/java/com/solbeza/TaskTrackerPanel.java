/*
 * Builds a Swing panel that lists tasks from a local H2 table in a left card and edits one task in
 * a right-hand form. The constructor lays out both cards, wires the buttons, filter box and table
 * selection to private handlers, then creates the schema, loads the list and resets the form, in
 * that order. Selecting a row reads the full record into the form and sets selectedTaskId, which
 * decides whether Save inserts or updates and which row Mark Complete and Delete act on. Each
 * database action opens its own connection, most report errors on the status label, and each
 * successful write ends with a refresh that also reloads assignee names from REX_CONTACTS.
 */
package com.solbeza;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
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
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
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
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

/**
 * Task dashboard: lists, filters and edits tasks with ownership, status,
 * priority, due dates and notes, stored locally in H2.
 */
public final class TaskTrackerPanel extends JPanel {
    /**
     * Dark palette shared by cards, table, labels, buttons and form fields; the row renderer
     * builds its own per-status colors inline.
     */
    private static final Color PANEL_BACKGROUND = new Color(12, 29, 49);
    private static final Color BORDER_COLOR = new Color(35, 61, 85);
    private static final Color TEXT_COLOR = new Color(235, 243, 250);
    private static final Color MUTED_TEXT_COLOR = new Color(151, 174, 195);
    private static final Color ACCENT_COLOR = new Color(71, 198, 245);
    private static final Color SUCCESS_COLOR = new Color(49, 196, 141);
    private static final Color DANGER_COLOR = new Color(255, 111, 126);

    /**
     * Column order is fixed: ID at 0, status at 1 and priority at 2 are read by index in
     * loadSelectedTask and TaskRowRenderer, and refreshTasks fills rows in this order. Reordering
     * the headers means changing all three. Cells are read-only, so edits go only through the
     * form.
     */
    private final DefaultTableModel tableModel = new DefaultTableModel(
            new Object[]{"ID", "Status", "Priority", "Task", "Assignee", "Due date", "Category"}, 0) {
        @Override public boolean isCellEditable(int row, int column) { return false; }
    };
    /**
     * A row sorter is enabled later, so view row indexes can differ from model indexes and must be
     * converted before reading the model.
     */
    private final JTable taskTable = new JTable(tableModel);
    private final JTextField searchField = new JTextField(18);
    private final JTextField titleField = new JTextField();
    private final JTextField dueDateField = new JTextField(10);
    private final JTextField tagsField = new JTextField();
    /**
     * Made editable in the constructor; the saved assignee is the editor's text, so a name typed
     * here need not appear among the contact names.
     */
    private final JComboBox<String> assigneeBox = new JComboBox<>();
    private final JTextArea detailsArea = new JTextArea();
    /**
     * These strings are stored as-is and compared literally in the refresh query's ordering and
     * filters and in the renderer, so renaming an item changes how its rows sort and colour.
     */
    private final JComboBox<String> priorityBox = new JComboBox<>(new String[]{"Urgent", "High", "Normal", "Low"});
    /**
     * Only "Completed" and "Cancelled" count as closed in the filters and summary; the other three
     * statuses are treated as open.
     */
    private final JComboBox<String> statusBox = new JComboBox<>(new String[]{"Not Started", "In Progress", "Waiting", "Completed", "Cancelled"});
    private final JComboBox<String> categoryBox = new JComboBox<>(new String[]{"Work", "Personal", "Business", "Follow-up", "Learning", "Other"});
    /**
     * Labels are bound into the refresh query and matched against literals. Picking "Overdue", for
     * example, keeps only rows whose due date is before today and whose status is neither
     * Completed nor Cancelled. A label matching no literal would return no rows.
     */
    private final JComboBox<String> filterBox = new JComboBox<>(new String[]{"All Tasks", "Incomplete", "Completed", "Overdue", "Due Today"});
    private final JCheckBox pinCheckBox = new JCheckBox("Pin task");
    private final JCheckBox recurringCheckBox = new JCheckBox("Recurring (manual repeat)");
    private final JLabel statusLabel = new JLabel("Tasks are stored locally on this computer.");

    /**
     * Null means the form describes a new task. It is set from a row selection or the key
     * generated by an insert, and cleared by clearForm.
     */
    private Long selectedTaskId = null;

    public TaskTrackerPanel() {
        setOpaque(false);
        setLayout(new BorderLayout(0, 12));
        setBorder(new EmptyBorder(12, 14, 16, 14));

        add(createHeader(), BorderLayout.NORTH);

        JPanel contentPanel = new JPanel(new GridBagLayout());
        contentPanel.setOpaque(false);
        GridBagConstraints contentConstraints = new GridBagConstraints();
        contentConstraints.fill = GridBagConstraints.BOTH;
        contentConstraints.weighty = 1.0;
        contentConstraints.insets = new Insets(0, 0, 0, 10);

        JPanel listCard = createCardPanel();
        listCard.setLayout(new BorderLayout(0, 8));
        listCard.setBorder(new EmptyBorder(12, 12, 12, 12));
        JPanel searchPanel = new JPanel(new BorderLayout(5, 6));
        searchPanel.setOpaque(false);

        JPanel searchRow = new JPanel(new BorderLayout(5, 4));
        searchRow.setOpaque(false);
        searchField.setToolTipText("Search title, details, assignee or tags");
        searchRow.add(searchField, BorderLayout.CENTER);
        searchRow.add(filterBox, BorderLayout.EAST);

        JPanel searchButtons = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        searchButtons.setOpaque(false);
        JButton searchButton = createButton("Search");
        JButton resetButton = createButton("Reset");
        searchButtons.add(searchButton);
        searchButtons.add(resetButton);

        searchPanel.add(searchRow, BorderLayout.NORTH);
        searchPanel.add(searchButtons, BorderLayout.SOUTH);
        listCard.add(searchPanel, BorderLayout.NORTH);

        taskTable.setRowHeight(32);
        taskTable.setAutoCreateRowSorter(true);
        // DefaultTableModel reports Object for every column, so this renderer paints all seven
        // columns, including the Long IDs.
        taskTable.setDefaultRenderer(Object.class, new TaskRowRenderer());
        taskTable.setForeground(TEXT_COLOR);
        taskTable.setBackground(new Color(8, 20, 35));
        taskTable.setGridColor(BORDER_COLOR);
        taskTable.setSelectionBackground(new Color(16, 74, 103));
        taskTable.setSelectionForeground(Color.WHITE);
        taskTable.getTableHeader().setBackground(PANEL_BACKGROUND);
        taskTable.getTableHeader().setForeground(TEXT_COLOR);
        taskTable.setFillsViewportHeight(true);
        listCard.add(new JScrollPane(taskTable), BorderLayout.CENTER);
        listCard.add(createLabel("Select a task to view or update it.", 11, MUTED_TEXT_COLOR), BorderLayout.SOUTH);

        JPanel formCard = createCardPanel();
        formCard.setLayout(new BorderLayout(0, 9));
        formCard.setBorder(new EmptyBorder(14, 15, 13, 15));
        JPanel formFields = new JPanel(new GridBagLayout());
        formFields.setOpaque(false);
        GridBagConstraints formConstraints = new GridBagConstraints();
        formConstraints.fill = GridBagConstraints.HORIZONTAL;
        formConstraints.insets = new Insets(3, 4, 6, 7);
        formConstraints.anchor = GridBagConstraints.WEST;

        addFormRow(formFields, formConstraints, 0, "Task title *", titleField);
        // Must be editable before reloadAssignees runs, because reloadAssignees reads the editor
        // text only when the box is editable.
        assigneeBox.setEditable(true);
        reloadAssignees();
        addFormRow(formFields, formConstraints, 1, "Assignee / owner (Phone Book synced)", assigneeBox);
        addFormRow(formFields, formConstraints, 2, "Status", statusBox);
        addFormRow(formFields, formConstraints, 3, "Priority", priorityBox);
        addFormRow(formFields, formConstraints, 4, "Category", categoryBox);
        addFormRow(formFields, formConstraints, 5, "Due date (YYYY-MM-DD, optional)", dueDateField);
        addFormRow(formFields, formConstraints, 6, "Tags (comma-separated)", tagsField);

        detailsArea.setLineWrap(true);
        detailsArea.setWrapStyleWord(true);
        detailsArea.setFont(FontManager.defaultFont(Font.PLAIN, 14));
        detailsArea.setForeground(TEXT_COLOR);
        detailsArea.setBackground(new Color(8, 20, 35));
        detailsArea.setCaretColor(ACCENT_COLOR);
        detailsArea.setBorder(new EmptyBorder(11, 12, 11, 12));
        JPanel detailsPanel = new JPanel(new BorderLayout(0, 6));
        detailsPanel.setOpaque(false);
        detailsPanel.add(createLabel("TASK DETAILS · NEXT STEPS · NOTES", 10, ACCENT_COLOR), BorderLayout.NORTH);
        detailsPanel.add(new JScrollPane(detailsArea), BorderLayout.CENTER);
        detailsPanel.setPreferredSize(new Dimension(420, 230));

        JPanel actionsPanel = new JPanel(new BorderLayout(0, 7));
        actionsPanel.setOpaque(false);
        JPanel checkBoxRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        checkBoxRow.setOpaque(false);
        pinCheckBox.setOpaque(false);
        pinCheckBox.setForeground(TEXT_COLOR);
        recurringCheckBox.setOpaque(false);
        recurringCheckBox.setForeground(TEXT_COLOR);
        checkBoxRow.add(pinCheckBox);
        checkBoxRow.add(recurringCheckBox);
        actionsPanel.add(checkBoxRow, BorderLayout.NORTH);
        JPanel buttonRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        buttonRow.setOpaque(false);
        JButton newTaskButton = createButton("+ New Task");
        JButton saveButton = createButton("Save Task");
        JButton completeButton = createButton("Mark Complete");
        JButton deleteButton = createButton("Delete");
        JButton refreshButton = createButton("Refresh");
        for (JButton button : new JButton[]{newTaskButton, saveButton, completeButton, deleteButton, refreshButton}) {
            buttonRow.add(button);
        }
        actionsPanel.add(buttonRow, BorderLayout.CENTER);
        statusLabel.setForeground(MUTED_TEXT_COLOR);
        statusLabel.setFont(FontManager.defaultFont(Font.PLAIN, 11));
        actionsPanel.add(statusLabel, BorderLayout.SOUTH);

        formCard.add(formFields, BorderLayout.NORTH);
        formCard.add(detailsPanel, BorderLayout.CENTER);
        formCard.add(actionsPanel, BorderLayout.SOUTH);

        contentConstraints.gridx = 0;
        contentConstraints.gridy = 0;
        // Width is split roughly evenly between the two cards; the 10-pixel right inset gaps only
        // the list card, and the form card's insets are reset to zero.
        contentConstraints.weightx = 0.49;
        contentPanel.add(listCard, contentConstraints);
        contentConstraints.gridx = 1;
        contentConstraints.weightx = 0.51;
        contentConstraints.insets = new Insets(0, 0, 0, 0);
        contentPanel.add(formCard, contentConstraints);
        add(contentPanel, BorderLayout.CENTER);

        searchButton.addActionListener(event -> refreshTasks());
        searchField.addActionListener(event -> refreshTasks());
        // Resetting the filter index also fires the filter box listener, so the list reloads as
        // soon as the reset button is clicked.
        resetButton.addActionListener(event -> { searchField.setText(""); filterBox.setSelectedIndex(0); refreshTasks(); });
        filterBox.addActionListener(event -> refreshTasks());
        newTaskButton.addActionListener(event -> clearForm());
        saveButton.addActionListener(event -> saveTask());
        completeButton.addActionListener(event -> markTaskComplete());
        deleteButton.addActionListener(event -> deleteTask());
        refreshButton.addActionListener(event -> refreshTasks());
        // Skipping adjusting events loads the record once per finished selection rather than on
        // each intermediate change during a drag.
        taskTable.getSelectionModel().addListSelectionListener(event -> { if (!event.getValueIsAdjusting()) loadSelectedTask(); });

        // The table must exist before the first query. clearForm runs last, so the form starts
        // blank and its prompt replaces the count text left by the refresh.
        createSchema();
        refreshTasks();
        clearForm();
    }

    /**
     * Rebuilds the assignee list: a blank first entry, then active contact names in name order.
     * The typed text is saved first and restored afterwards, so a refresh does not wipe a name
     * being entered. If the contacts query fails, the error is ignored and only the blank entry
     * remains.
     */
    private void reloadAssignees() {
        String currentText = assigneeBox.isEditable() ? String.valueOf(assigneeBox.getEditor().getItem()) : "";
        assigneeBox.removeAllItems();
        assigneeBox.addItem("");
        try (Connection connection = openConnection();
             Statement statement = connection.createStatement();
             ResultSet set = statement.executeQuery("SELECT NAME FROM REX_CONTACTS WHERE ACTIVE=TRUE ORDER BY NAME")) {
            while (set.next()) assigneeBox.addItem(set.getString(1));
        } catch (Exception ignored) { }
        // Re-asserted after the rebuild so free-text entry stays possible.
        assigneeBox.setEditable(true);
        if (!currentText.isBlank()) assigneeBox.setSelectedItem(currentText);
    }

    /**
     * Title block on the left grows with the width; the small accent caption sits on the right.
     */
    private JComponent createHeader() {
        JPanel header = createCardPanel();
        header.setLayout(new BorderLayout(12, 0));
        header.setBorder(new EmptyBorder(15, 19, 15, 19));
        JPanel titleBlock = new JPanel();
        titleBlock.setOpaque(false);
        titleBlock.setLayout(new BoxLayout(titleBlock, BoxLayout.Y_AXIS));
        JLabel titleLabel = createLabel("Tasks & Personal Work Tracker", 25, TEXT_COLOR);
        titleLabel.setFont(FontManager.defaultFont(Font.BOLD, 25));
        titleBlock.add(titleLabel);
        titleBlock.add(Box.createVerticalStrut(4));
        titleBlock.add(createLabel("Plan work, assign responsibility, track progress and never lose sight of due dates.", 12, MUTED_TEXT_COLOR));
        header.add(titleBlock, BorderLayout.CENTER);
        header.add(createLabel("TASK LIST · STATUS · PRIORITY · ASSIGNEE", 10, ACCENT_COLOR), BorderLayout.EAST);
        return header;
    }

    /**
     * Opaque panel with the shared background and a one-pixel line border; callers set their own
     * layout and usually replace the border with padding.
     */
    private JPanel createCardPanel() {
        JPanel card = new JPanel(); card.setOpaque(true); card.setBackground(PANEL_BACKGROUND);
        card.setBorder(BorderFactory.createLineBorder(BORDER_COLOR)); return card;
    }

    private JLabel createLabel(String text, int size, Color color) {
        JLabel label = new JLabel(text); label.setFont(FontManager.defaultFont(Font.PLAIN, size)); label.setForeground(color); return label;
    }

    private JButton createButton(String text) {
        JButton button = new JButton(text); button.setFocusPainted(false); button.setForeground(TEXT_COLOR);
        button.setBackground(new Color(18, 62, 88)); button.setBorder(new EmptyBorder(8, 11, 8, 11)); button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)); return button;
    }

    /**
     * Puts a muted label in column 0 and the component in column 1 of the given row. The shared
     * constraints object is mutated, so gridx and weightx are set on every call. A weight of 1
     * lets the component take the extra width, and each component is given a preferred size of 170
     * by 28.
     */
    private void addFormRow(JPanel panel, GridBagConstraints constraints, int gridy, String labelText, JComponent component) {
        constraints.gridy = gridy; constraints.gridx = 0; constraints.weightx = 0; panel.add(createLabel(labelText, 11, MUTED_TEXT_COLOR), constraints);
        constraints.gridx = 1; constraints.weightx = 1;
        if (component instanceof JTextField field) {
            field.setBackground(new Color(8, 20, 35)); field.setForeground(TEXT_COLOR); field.setCaretColor(ACCENT_COLOR); field.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(BORDER_COLOR), new EmptyBorder(4, 7, 4, 7)));
        } else if (component instanceof JComboBox<?> box) {
            box.setBackground(new Color(8, 20, 35)); box.setForeground(TEXT_COLOR);
        }
        component.setPreferredSize(new Dimension(170, 28));
        panel.add(component, constraints);
    }

    /**
     * Each call opens a new connection; every caller closes it through try-with-resources.
     */
    private Connection openConnection() throws Exception { return DatabaseMigrator.openConnection(); }

    /**
     * Uses IF NOT EXISTS throughout, so repeated construction leaves existing data alone. A
     * failure is shown only on the status label.
     */
    private void createSchema() {
        try (Connection connection = openConnection(); Statement statement = connection.createStatement()) {
            // GENERATED BY DEFAULT lets inserts omit ID and return the new key. Status and
            // priority default to Not Started and Normal, and both timestamps default to the
            // insert time.
            statement.execute("CREATE TABLE IF NOT EXISTS REX_TASKS (ID BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY, TITLE VARCHAR(300) NOT NULL, DETAILS CLOB, ASSIGNEE VARCHAR(200), TASK_STATUS VARCHAR(30) NOT NULL DEFAULT 'Not Started', PRIORITY VARCHAR(20) NOT NULL DEFAULT 'Normal', CATEGORY VARCHAR(40), DUE_DATE DATE, TAGS VARCHAR(1000), PINNED BOOLEAN DEFAULT FALSE, RECURRING BOOLEAN DEFAULT FALSE, CREATED_AT TIMESTAMP DEFAULT CURRENT_TIMESTAMP, UPDATED_AT TIMESTAMP DEFAULT CURRENT_TIMESTAMP, COMPLETED_AT TIMESTAMP)");
            // Indexes on due date and status back the Overdue, Due Today and status filters.
            statement.execute("CREATE INDEX IF NOT EXISTS IDX_REX_TASKS_DUE ON REX_TASKS(DUE_DATE)");
            statement.execute("CREATE INDEX IF NOT EXISTS IDX_REX_TASKS_STATUS ON REX_TASKS(TASK_STATUS)");
        } catch (Exception exception) { statusLabel.setText("Database initialization failed: " + exception.getMessage()); }
    }

    /**
     * Reloads assignees, empties the table and reruns the filtered query. The table is cleared
     * first, so a failed query leaves it empty, with the error on the status label.
     */
    private void refreshTasks() {
        reloadAssignees();
        tableModel.setRowCount(0);
        // The keyword is lower-cased to match the LOWER(...) columns; typing "Report" searches for
        // "report" and matches a title such as "Monthly Report".
        String keyword = searchField.getText().trim().toLowerCase(Locale.ROOT); String filterStatus = String.valueOf(filterBox.getSelectedItem());
        // Ordering: pinned tasks first, then status rank (In Progress, Not Started, Waiting,
        // Completed, then anything else), then priority rank (Urgent, High, Normal, then anything
        // else), then earliest due date with undated tasks last, then the most recently updated
        // task. A pinned Low task therefore lists above an unpinned Urgent one.
        String query = "SELECT ID,TASK_STATUS,PRIORITY,TITLE,ASSIGNEE,DUE_DATE,CATEGORY FROM REX_TASKS WHERE (?='' OR LOWER(TITLE) LIKE ? OR LOWER(COALESCE(DETAILS,'')) LIKE ? OR LOWER(COALESCE(ASSIGNEE,'')) LIKE ? OR LOWER(COALESCE(TAGS,'')) LIKE ?) AND (?='All Tasks' OR (?='Incomplete' AND TASK_STATUS<>'Completed' AND TASK_STATUS<>'Cancelled') OR (?='Completed' AND TASK_STATUS='Completed') OR (?='Overdue' AND DUE_DATE<CURRENT_DATE AND TASK_STATUS<>'Completed' AND TASK_STATUS<>'Cancelled') OR (?='Due Today' AND DUE_DATE=CURRENT_DATE AND TASK_STATUS<>'Completed' AND TASK_STATUS<>'Cancelled')) ORDER BY PINNED DESC, CASE TASK_STATUS WHEN 'In Progress' THEN 0 WHEN 'Not Started' THEN 1 WHEN 'Waiting' THEN 2 WHEN 'Completed' THEN 3 ELSE 4 END, CASE PRIORITY WHEN 'Urgent' THEN 0 WHEN 'High' THEN 1 WHEN 'Normal' THEN 2 ELSE 3 END, DUE_DATE NULLS LAST, UPDATED_AT DESC";
        try (Connection connection = openConnection(); PreparedStatement statement = connection.prepareStatement(query)) {
            // Parameter 1 is the bare keyword, so an empty search satisfies ?='' and matches every
            // row. Parameters 2 to 5 are the %keyword% pattern for the four text columns, and 6 to
            // 10 all repeat the filter label.
            String pattern = "%" + keyword + "%"; statement.setString(1, keyword); for (int index = 2; index <= 5; index++) statement.setString(index, pattern); for (int index = 6; index <= 10; index++) statement.setString(index, filterStatus);
            // Null assignees and due dates show as empty strings; dates show in java.sql.Date's
            // year-month-day form.
            try (ResultSet resultSet = statement.executeQuery()) { while (resultSet.next()) tableModel.addRow(new Object[]{resultSet.getLong(1), resultSet.getString(2), resultSet.getString(3), resultSet.getString(4), resultSet.getString(5) == null ? "" : resultSet.getString(5), resultSet.getDate(6) == null ? "" : resultSet.getDate(6).toString(), resultSet.getString(7)}); }
            // The row count reflects the current search and filter, while the summary counts the
            // whole table.
            statusLabel.setText(tableModel.getRowCount() + " task(s) · Local H2 database · " + loadSummary());
        } catch (Exception exception) { statusLabel.setText("Could not load tasks: " + exception.getMessage()); }
    }

    /**
     * On an empty table COUNT gives 0 and the SUMs give SQL NULL, which JDBC getInt returns as 0.
     * With three tasks, one Completed and one Cancelled, it yields "Total 3 · Completed 1 · Open
     * 1". Any failure yields an empty string.
     */
    private String loadSummary() {
        try (Connection connection = openConnection(); Statement statement = connection.createStatement(); ResultSet resultSet = statement.executeQuery("SELECT COUNT(*),SUM(CASE WHEN TASK_STATUS='Completed' THEN 1 ELSE 0 END),SUM(CASE WHEN TASK_STATUS NOT IN ('Completed','Cancelled') THEN 1 ELSE 0 END) FROM REX_TASKS")) { if (resultSet.next()) return "Total " + resultSet.getInt(1) + " · Completed " + resultSet.getInt(2) + " · Open " + resultSet.getInt(3); } catch (Exception ignored) { }
        return "";
    }

    /**
     * Reads the full record from the database rather than from the table, because details, tags
     * and flags are not table columns.
     */
    private void loadSelectedTask() {
        int selectedRow = taskTable.getSelectedRow(); if (selectedRow < 0) return;
        try {
            // The selected view row is converted to a model row so that sorting by a header still
            // picks the matching ID.
            int modelRow = taskTable.convertRowIndexToModel(selectedRow); selectedTaskId = Long.parseLong(String.valueOf(tableModel.getValueAt(modelRow, 0)));
            try (Connection connection = openConnection(); PreparedStatement statement = connection.prepareStatement("SELECT TITLE,DETAILS,ASSIGNEE,TASK_STATUS,PRIORITY,CATEGORY,DUE_DATE,TAGS,PINNED,RECURRING FROM REX_TASKS WHERE ID=?")) { statement.setLong(1, selectedTaskId); try (ResultSet resultSet = statement.executeQuery()) { if (resultSet.next()) {
                // An editable combo box shows a name even when it is not in the list, so assignees
                // no longer among active contacts still appear.
                titleField.setText(resultSet.getString(1)); detailsArea.setText(resultSet.getString(2) == null ? "" : resultSet.getString(2)); assigneeBox.setSelectedItem(resultSet.getString(3) == null ? "" : resultSet.getString(3));
                statusBox.setSelectedItem(resultSet.getString(4)); priorityBox.setSelectedItem(resultSet.getString(5)); categoryBox.setSelectedItem(resultSet.getString(6));
                // The caret is moved to the start so long details open scrolled to the top.
                dueDateField.setText(resultSet.getDate(7) == null ? "" : resultSet.getDate(7).toString()); tagsField.setText(resultSet.getString(8) == null ? "" : resultSet.getString(8)); pinCheckBox.setSelected(resultSet.getBoolean(9)); recurringCheckBox.setSelected(resultSet.getBoolean(10)); detailsArea.setCaretPosition(0);
            }}}
        } catch (Exception exception) { statusLabel.setText("Open task failed: " + exception.getMessage()); }
    }

    /**
     * Resets the form for a new task: null ID, Normal priority, Not Started status, Work category
     * and today's date as the due date. Clearing the table selection fires the selection listener,
     * which returns early because no row is selected.
     */
    private void clearForm() {
        selectedTaskId = null; titleField.setText(""); detailsArea.setText(""); assigneeBox.setSelectedItem(""); statusBox.setSelectedItem("Not Started"); priorityBox.setSelectedItem("Normal"); categoryBox.setSelectedItem("Work"); dueDateField.setText(LocalDate.now().toString()); tagsField.setText(""); pinCheckBox.setSelected(false); recurringCheckBox.setSelected(false); taskTable.clearSelection(); statusLabel.setText("New task · Add title, owner, priority and optional due date."); titleField.requestFocusInWindow();
    }

    /**
     * A blank title throws before any database work. That error, a malformed date or an SQL error
     * all end in the catch below, which sets the status label and shows a dialog.
     */
    private void saveTask() {
        try {
            String title = titleField.getText().trim(); if (title.isEmpty()) throw new IllegalArgumentException("Task title is required.");
            // LocalDate.parse accepts only strict ISO form, so a month or day without a leading
            // zero is rejected, while an empty field stores no due date.
            LocalDate date = dueDateField.getText().trim().isEmpty() ? null : LocalDate.parse(dueDateField.getText().trim()); String status = String.valueOf(statusBox.getSelectedItem());
            // On update, COALESCE keeps the first completion time across later saves of a
            // Completed task, and saving any other status clears it.
            try (Connection connection = openConnection()) {
                // COMPLETED_AT is stamped only when a new task is created as Completed.
                // Placeholder 11 receives the status a second time so the CASE can test it. A new
                // task keeps its generated ID, so the next save updates it.
                if (selectedTaskId == null) { try (PreparedStatement statement = connection.prepareStatement("INSERT INTO REX_TASKS(TITLE,DETAILS,ASSIGNEE,TASK_STATUS,PRIORITY,CATEGORY,DUE_DATE,TAGS,PINNED,RECURRING,COMPLETED_AT,UPDATED_AT) VALUES(?,?,?,?,?,?,?,?,?,?,CASE WHEN ?='Completed' THEN CURRENT_TIMESTAMP ELSE NULL END,CURRENT_TIMESTAMP)", Statement.RETURN_GENERATED_KEYS)) { bindTaskParams(statement, title, date, status); statement.executeUpdate(); try (ResultSet keys = statement.getGeneratedKeys()) { if (keys.next()) selectedTaskId = keys.getLong(1); } } }
                else { try (PreparedStatement statement = connection.prepareStatement("UPDATE REX_TASKS SET TITLE=?,DETAILS=?,ASSIGNEE=?,TASK_STATUS=?,PRIORITY=?,CATEGORY=?,DUE_DATE=?,TAGS=?,PINNED=?,RECURRING=?,COMPLETED_AT=CASE WHEN ?='Completed' THEN COALESCE(COMPLETED_AT,CURRENT_TIMESTAMP) ELSE NULL END,UPDATED_AT=CURRENT_TIMESTAMP WHERE ID=?")) { bindTaskParams(statement, title, date, status); statement.setLong(12, selectedTaskId); statement.executeUpdate(); } }
            }
            // Emptying the table drops the row selection but not selectedTaskId, so the form stays
            // bound to the saved task and a later save updates it. The success text replaces the
            // count shown by the refresh.
            refreshTasks(); statusLabel.setText("Task saved successfully · " + title);
        } catch (Exception exception) { statusLabel.setText("Save failed: " + exception.getMessage()); DialogStyler.showTitledMessage(this,"Task save \u0995\u09b0\u09be \u09af\u09be\u09af\u09bc\u09a8\u09bf\u0964 Title \u09a6\u09bf\u09a8 \u098f\u09ac\u0982 Due date \u09a6\u09bf\u09b2\u09c7 YYYY-MM-DD \u09ab\u09b0\u09ae\u09cd\u09af\u09be\u099f \u09ac\u09cd\u09af\u09ac\u09b9\u09be\u09b0 \u0995\u09b0\u09c1\u09a8.\n"+exception.getMessage(),"Tasks",JOptionPane.ERROR_MESSAGE); }
    }

    /**
     * Binds placeholders 1 to 10 shared by the insert and update statements, plus the status again
     * at 11 for their COMPLETED_AT CASE. The caller binds the update's ID at 12. Details are
     * stored untrimmed, assignee and tags trimmed, and a null date becomes SQL NULL.
     */
    private void bindTaskParams(PreparedStatement statement, String title, LocalDate date, String status) throws SQLException {
        statement.setString(1, title); statement.setString(2, detailsArea.getText()); statement.setString(3, String.valueOf(assigneeBox.getEditor().getItem()).trim()); statement.setString(4, status); statement.setString(5, String.valueOf(priorityBox.getSelectedItem())); statement.setString(6, String.valueOf(categoryBox.getSelectedItem())); if (date == null) statement.setNull(7, Types.DATE); else statement.setDate(7, Date.valueOf(date)); statement.setString(8, tagsField.getText().trim()); statement.setBoolean(9, pinCheckBox.isSelected()); statement.setBoolean(10, recurringCheckBox.isSelected()); statement.setString(11, status);
    }

    /**
     * Needs a selected task, otherwise it shows a message and stops. Unlike a form save, this
     * resets COMPLETED_AT to now even if it was already set. Only the status box is updated
     * afterwards; other unsaved form edits stay in the form but are not written.
     */
    private void markTaskComplete() { if (selectedTaskId == null) { DialogStyler.showMessage(this,"\u09aa\u09cd\u09b0\u09a5\u09ae\u09c7 \u09a4\u09be\u09b2\u09bf\u0995\u09be \u09a5\u09c7\u0995\u09c7 \u098f\u0995\u099f\u09bf task \u09a8\u09bf\u09b0\u09cd\u09ac\u09be\u099a\u09a8 \u0995\u09b0\u09c1\u09a8\u0964"); return; } try (Connection connection = openConnection(); PreparedStatement statement = connection.prepareStatement("UPDATE REX_TASKS SET TASK_STATUS='Completed',COMPLETED_AT=CURRENT_TIMESTAMP,UPDATED_AT=CURRENT_TIMESTAMP WHERE ID=?")) { statement.setLong(1, selectedTaskId); statement.executeUpdate(); statusBox.setSelectedItem("Completed"); refreshTasks(); statusLabel.setText("Task marked completed."); } catch (Exception exception) { statusLabel.setText("Update failed: " + exception.getMessage()); } }
    /**
     * Needs a selected task and a YES_OPTION from the confirmation. The form is cleared before the
     * refresh, so selectedTaskId is null and a later Save inserts rather than updating a deleted
     * ID.
     */
    private void deleteTask() { if (selectedTaskId == null) { DialogStyler.showMessage(this,"Delete \u0995\u09b0\u09be\u09b0 \u0986\u0997\u09c7 \u098f\u0995\u099f\u09bf task \u09a8\u09bf\u09b0\u09cd\u09ac\u09be\u099a\u09a8 \u0995\u09b0\u09c1\u09a8\u0964"); return; } if (DialogStyler.confirmTyped(this,"\u098f\u0987 task \u09b8\u09cd\u09a5\u09be\u09af\u09bc\u09c0\u09ad\u09be\u09ac\u09c7 \u09ae\u09c1\u099b\u09c7 \u09ab\u09c7\u09b2\u09ac\u09c7\u09a8?","Delete task",JOptionPane.YES_NO_OPTION)!=JOptionPane.YES_OPTION) return; try (Connection connection = openConnection(); PreparedStatement statement = connection.prepareStatement("DELETE FROM REX_TASKS WHERE ID=?")) { statement.setLong(1, selectedTaskId); statement.executeUpdate(); clearForm(); refreshTasks(); statusLabel.setText("Task deleted."); } catch (Exception exception) { statusLabel.setText("Delete failed: " + exception.getMessage()); } }

    /**
     * Colours unselected rows from their model status and priority, read through a converted row
     * index so they survive sorting. Background precedence is Completed, Cancelled, Urgent, High,
     * In Progress, then the default. The foreground checks only Completed, then Urgent, so a
     * Cancelled Urgent task gets the Cancelled background with the urgent pink text. Selected rows
     * keep the table's selection colours.
     */
    private static final class TaskRowRenderer extends DefaultTableCellRenderer {
        @Override public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column); if (!isSelected) { int modelRow=table.convertRowIndexToModel(row); String status=String.valueOf(table.getModel().getValueAt(modelRow,1)); String priority=String.valueOf(table.getModel().getValueAt(modelRow,2)); Color color=new Color(8,20,35); if("Completed".equals(status)) color=new Color(18,57,51); else if("Cancelled".equals(status)) color=new Color(48,39,48); else if("Urgent".equals(priority)) color=new Color(66,35,43); else if("High".equals(priority)) color=new Color(65,48,29); else if("In Progress".equals(status)) color=new Color(16,47,70); component.setBackground(color); component.setForeground("Completed".equals(status) ? new Color(115,226,174) : "Urgent".equals(priority) ? new Color(255,145,157) : new Color(235,243,250)); } return component; }
    }
}
