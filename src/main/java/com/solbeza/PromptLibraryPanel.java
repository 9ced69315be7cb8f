/*
 * Builds a Swing panel for writing, storing, searching and reusing text prompts kept in the
 * REX_PROMPTS table. The constructor assembles a header, an editor card and a list card, then
 * makes sure the table schema exists and fills the list. The editor form and the editingId field
 * work as a pair: while editingId is null, Save inserts a new row; once a row is loaded, Save
 * updates that row; resetForm returns to insert mode. Each database action gets a connection from
 * openConnection inside try-with-resources and reports its result through setStatus instead of
 * throwing.
 */
package com.solbeza;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

public final class PromptLibraryPanel extends JPanel {
    /**
     * Palette used by every builder method; colorBorder carries an alpha of 115 so outlines blend
     * into the dark cards, and the nested GradientPanel also reads it to stroke its own edge.
     */
    private static final Color colorText = new Color(238, 246, 255);
    private static final Color colorMuted = new Color(145, 174, 202);
    private static final Color colorAccent = new Color(45, 216, 255);
    private static final Color colorBorder = new Color(47, 164, 220, 115);
    private static final Color colorField = new Color(5, 20, 39);
    private static final Color colorSave = new Color(0, 190, 118);
    private static final Color colorSearch = new Color(108, 66, 220);

    private final JTextField subjectField = new JTextField();
    private final JComboBox<String> platformBox = new JComboBox<>(new String[]{
            "ChatGPT", "Gemini", "Claude", "Copilot", "DeepSeek", "Perplexity", "General / Other"});
    private final JTextArea promptArea = new JTextArea(7, 40);
    private final JTextArea hintsArea = new JTextArea(2, 40);
    /**
     * The order here is display order only: the list is sorted by priority in SQL in
     * refreshPrompts, and resetForm reselects Normal by value rather than by index.
     */
    private final JComboBox<String> priorityBox = new JComboBox<>(new String[]{
            "Normal", "High", "Urgent", "Low"});
    private final JTextField searchField = new JTextField();
    /**
     * Columns line up with the Object[] built per row in refreshPrompts; column 0 holds the row ID
     * as a Long, which the selection handlers read back to fetch the full record.
     */
    private final DefaultTableModel tableModel = new DefaultTableModel(new Object[]{
            "ID", "Priority", "Subject", "Platform", "Prompt Preview", "Updated"}, 0) {
        // Every cell is read-only, so changes can only come through the editor form and
        // savePrompt.
        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };
    private final JTable promptTable = new JTable(tableModel);
    /**
     * statusLabel and saveButton are assigned while the cards are built, which is why setStatus
     * and resetForm check them for null.
     */
    private JLabel statusLabel;
    private JButton saveButton;
    /**
     * Null while composing a new prompt; holds the database ID of the loaded row while editing,
     * and savePrompt uses it to choose between INSERT and UPDATE.
     */
    private Long editingId;

    public PromptLibraryPanel() {
        // Transparent so the area around the rounded cards shows the parent's background.
        setOpaque(false);
        setLayout(new BorderLayout(0, 14));
        setBorder(new EmptyBorder(18, 22, 22, 22));

        add(createHeader(), BorderLayout.NORTH);
        JPanel body = new JPanel(new BorderLayout(0, 14));
        body.setOpaque(false);
        body.add(createEditorPanel(), BorderLayout.NORTH);
        body.add(createListPanel(), BorderLayout.CENTER);
        add(body, BorderLayout.CENTER);

        // Schema setup runs after createListPanel has created statusLabel, so a connection failure
        // can be shown. It also runs before refreshPrompts, whose query reads the HINTS and
        // PRIORITY columns added here.
        ensureSchema();
        refreshPrompts();
    }

    private JPanel createHeader() {
        JPanel wrapper = new JPanel(new BorderLayout(12, 0));
        wrapper.setOpaque(false);
        JPanel card = new GradientPanel(new Color(40, 15, 88), new Color(5, 43, 78));
        card.setLayout(new BorderLayout(14, 4));
        card.setBorder(new EmptyBorder(17, 20, 17, 20));

        JLabel icon = new JLabel("\u2726", SwingConstants.CENTER);
        icon.setFont(FontManager.defaultFont(Font.BOLD, 34));
        icon.setForeground(colorAccent);
        icon.setPreferredSize(new Dimension(58, 58));

        JPanel titles = new JPanel();
        titles.setOpaque(false);
        titles.setLayout(new BoxLayout(titles, BoxLayout.Y_AXIS));
        JLabel title = createLabel("Prompt Library", 25, Font.BOLD, colorText);
        JLabel subtitle = createLabel("Create, organize, edit and reuse your best AI prompts.", 12, Font.PLAIN, colorMuted);
        titles.add(title);
        titles.add(Box.createVerticalStrut(5));
        titles.add(subtitle);

        card.add(icon, BorderLayout.WEST);
        card.add(titles, BorderLayout.CENTER);
        wrapper.add(card, BorderLayout.CENTER);
        return wrapper;
    }

    private JPanel createEditorPanel() {
        JPanel panel = createCardPanel();
        panel.setLayout(new BorderLayout(12, 12));

        JPanel titleRow = new JPanel(new BorderLayout());
        titleRow.setOpaque(false);
        titleRow.add(createLabel("Create / Edit Prompt", 17, Font.BOLD, colorText), BorderLayout.WEST);
        JLabel tip = createLabel("Write once · use with any AI platform", 11, Font.PLAIN, colorMuted);
        titleRow.add(tip, BorderLayout.EAST);

        JPanel fields = new JPanel(new GridBagLayout());
        fields.setOpaque(false);
        // One constraints object is reused: each add copies its current values, so gridx, weightx
        // and insets are changed before each field is added.
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(2, 0, 8, 12);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        c.gridx = 0;
        c.gridy = 0;
        fields.add(createLabeledField("Prompt Subject", subjectField), c);
        c.gridx = 1;
        // Spare width is shared in the ratio 1 : 0.42 : 0.22, so the subject field grows fastest;
        // the last column drops its right inset so it ends flush with the card.
        c.weightx = 0.42;
        c.insets = new Insets(2, 0, 8, 12);
        fields.add(createLabeledField("AI Platform", platformBox), c);
        c.gridx = 2;
        c.weightx = 0.22;
        c.insets = new Insets(2, 0, 8, 0);
        fields.add(createLabeledField("Priority", priorityBox), c);

        promptArea.setLineWrap(true);
        promptArea.setWrapStyleWord(true);
        promptArea.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 13));
        promptArea.setForeground(colorText);
        promptArea.setCaretColor(colorAccent);
        promptArea.setSelectionColor(new Color(30, 105, 160));
        promptArea.setBackground(colorField);
        promptArea.setBorder(new EmptyBorder(12, 13, 12, 13));
        JScrollPane promptScroll = new JScrollPane(promptArea);
        promptScroll.setPreferredSize(new Dimension(400, 142));
        promptScroll.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(colorBorder), new EmptyBorder(1, 1, 1, 1)));
        promptScroll.getViewport().setBackground(colorField);
        // Scrolls 16 pixels per wheel notch instead of the small default step.
        promptScroll.getVerticalScrollBar().setUnitIncrement(16);

        hintsArea.setLineWrap(true);
        hintsArea.setWrapStyleWord(true);
        hintsArea.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 12));
        hintsArea.setForeground(colorMuted);
        hintsArea.setCaretColor(colorAccent);
        hintsArea.setBackground(colorField);
        hintsArea.setBorder(new EmptyBorder(8, 10, 8, 10));
        JScrollPane hintsScroll = new JScrollPane(hintsArea);
        hintsScroll.setPreferredSize(new Dimension(300, 58));
        hintsScroll.setBorder(BorderFactory.createLineBorder(colorBorder));
        hintsScroll.getViewport().setBackground(colorField);

        JPanel hintsPanel = new JPanel(new BorderLayout(0, 5));
        hintsPanel.setOpaque(false);
        hintsPanel.add(createLabel("Prompt Hints / Usage Notes", 12, Font.BOLD, colorMuted), BorderLayout.NORTH);
        hintsPanel.add(hintsScroll, BorderLayout.CENTER);

        JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEFT, 9, 0));
        actions.setOpaque(false);
        // Kept in a field because loadSelectedIntoEditor and resetForm switch its label between
        // update and save modes; its icon is chosen once here and stays the save icon.
        saveButton = createButton("Save Prompt", colorSave, true);
        JButton copy = createButton("Copy Prompt", new Color(29, 105, 175), false);
        JButton clear = createButton("Clear Form", new Color(54, 67, 100), false);
        saveButton.addActionListener(e -> savePrompt());
        copy.addActionListener(e -> copyEditorText());
        clear.addActionListener(e -> resetForm());
        actions.add(saveButton);
        actions.add(copy);
        actions.add(clear);

        JPanel center = new JPanel(new BorderLayout(0, 8));
        center.setOpaque(false);
        center.add(fields, BorderLayout.NORTH);
        JPanel editorCenter = new JPanel(new BorderLayout(0, 8));
        editorCenter.setOpaque(false);
        editorCenter.add(promptScroll, BorderLayout.CENTER);
        editorCenter.add(hintsPanel, BorderLayout.SOUTH);
        center.add(editorCenter, BorderLayout.CENTER);

        panel.add(titleRow, BorderLayout.NORTH);
        panel.add(center, BorderLayout.CENTER);
        panel.add(actions, BorderLayout.SOUTH);
        return panel;
    }

    private JPanel createListPanel() {
        JPanel panel = createCardPanel();
        panel.setLayout(new BorderLayout(0, 10));

        JPanel top = new JPanel(new BorderLayout(12, 0));
        top.setOpaque(false);
        top.add(createLabel("Saved Prompts", 17, Font.BOLD, colorText), BorderLayout.WEST);

        searchField.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 13));
        searchField.setForeground(colorText);
        searchField.setCaretColor(colorAccent);
        searchField.setBackground(colorField);
        searchField.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(colorBorder), new EmptyBorder(8, 11, 8, 11)));
        searchField.setToolTipText("Search by subject, AI platform or prompt content");
        // Pressing Enter in the field and clicking Search both rerun the query; typing alone does
        // not filter the list.
        searchField.addActionListener(e -> refreshPrompts());
        JButton search = createButton("Search", colorSearch, false);
        search.addActionListener(e -> refreshPrompts());
        JPanel searchWrap = new JPanel(new BorderLayout(8, 0));
        searchWrap.setOpaque(false);
        searchWrap.add(searchField, BorderLayout.CENTER);
        searchWrap.add(search, BorderLayout.EAST);
        top.add(searchWrap, BorderLayout.CENTER);

        panel.add(top, BorderLayout.NORTH);

        promptTable.setRowHeight(36);
        promptTable.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 12));
        promptTable.setForeground(colorText);
        promptTable.setBackground(new Color(4, 17, 32));
        promptTable.setSelectionBackground(new Color(23, 91, 145));
        promptTable.setSelectionForeground(Color.WHITE);
        promptTable.setGridColor(new Color(64, 143, 190, 75));
        promptTable.setShowVerticalLines(false);
        promptTable.setFillsViewportHeight(true);
        // Lets users re-sort the view by clicking headers, which is why each handler converts the
        // selected view row to a model row before reading the ID.
        promptTable.setAutoCreateRowSorter(true);
        promptTable.getTableHeader().setReorderingAllowed(false);
        promptTable.getTableHeader().setPreferredSize(new Dimension(10, 34));
        promptTable.getTableHeader().setBackground(new Color(13, 44, 76));
        promptTable.getTableHeader().setForeground(colorAccent);
        promptTable.getTableHeader().setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 12));
        promptTable.getTableHeader().setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, colorBorder));
        // One shared renderer gives every column the same 8-pixel side padding; the loop covers
        // all six columns of the model.
        DefaultTableCellRenderer cellRenderer = new DefaultTableCellRenderer();
        cellRenderer.setBorder(new EmptyBorder(0, 8, 0, 8));
        for (int i = 0; i < promptTable.getColumnModel().getColumnCount(); i++) {
            promptTable.getColumnModel().getColumn(i).setCellRenderer(cellRenderer);
        }
        // Preferred starting widths; the table still resizes columns to fill the viewport.
        promptTable.getColumnModel().getColumn(0).setPreferredWidth(48);
        promptTable.getColumnModel().getColumn(1).setPreferredWidth(78);
        promptTable.getColumnModel().getColumn(2).setPreferredWidth(190);
        promptTable.getColumnModel().getColumn(3).setPreferredWidth(125);
        promptTable.getColumnModel().getColumn(4).setPreferredWidth(420);
        promptTable.getColumnModel().getColumn(5).setPreferredWidth(145);
        // Skipping adjusting events means a drag selection loads the record once, when it settles.
        // Clearing the selection reports row -1, which loadSelectedIntoEditor ignores.
        promptTable.getSelectionModel().addListSelectionListener(e -> { if (!e.getValueIsAdjusting()) loadSelectedIntoEditor(); });

        JScrollPane tableScroll = new JScrollPane(promptTable);
        tableScroll.setBorder(BorderFactory.createLineBorder(colorBorder));
        tableScroll.getViewport().setBackground(new Color(4, 17, 32));
        tableScroll.getVerticalScrollBar().setUnitIncrement(14);
        panel.add(tableScroll, BorderLayout.CENTER);

        JPanel bottom = new JPanel(new BorderLayout(8, 8));
        bottom.setOpaque(false);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        buttons.setOpaque(false);
        JButton copy = createButton("Copy Selected", new Color(29, 105, 175), false);
        JButton load = createButton("Load / Edit", colorSearch, false);
        JButton delete = createButton("Delete Selected", new Color(167, 48, 83), false);
        JButton refresh = createButton("Refresh", new Color(54, 67, 100), false);
        copy.addActionListener(e -> copySelectedPrompt());
        load.addActionListener(e -> loadSelectedIntoEditor());
        delete.addActionListener(e -> deleteSelectedPrompt());
        refresh.addActionListener(e -> refreshPrompts());
        buttons.add(copy);
        buttons.add(load);
        buttons.add(delete);
        buttons.add(refresh);
        statusLabel = createLabel("Ready · Prompts are stored locally in the H2 database.", 11, Font.PLAIN, colorMuted);
        bottom.add(buttons, BorderLayout.NORTH);
        bottom.add(statusLabel, BorderLayout.SOUTH);
        panel.add(bottom, BorderLayout.SOUTH);
        return panel;
    }

    /**
     * Picks an icon by the first keyword found in the lower-cased label, checked in a fixed order,
     * and falls back to the refresh icon. For example, "Load / Edit" matches only edit, "Copy
     * Selected" stops at copy, and "Refresh" matches nothing and gets the default.
     */
    private String iconKeyFor(String text) {
        String value = text.toLowerCase(Locale.ROOT);
        if (value.contains("save") || value.contains("update")) {
            return "save";
        }
        if (value.contains("copy")) {
            return "copy";
        }
        if (value.contains("clear")) {
            return "clear";
        }
        if (value.contains("search")) {
            return "search";
        }
        if (value.contains("edit")) {
            return "edit";
        }
        if (value.contains("delete")) {
            return "delete";
        }
        return "refresh";
    }

    /**
     * Stacks a bold caption above the field and restyles the given component. The 39-pixel maximum
     * height stops BoxLayout from stretching the field vertically when its grid cell is taller.
     */
    private JPanel createLabeledField(String labelText, JComponent field) {
        JPanel p = new JPanel();
        p.setOpaque(false);
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.add(createLabel(labelText, 12, Font.BOLD, colorMuted));
        p.add(Box.createVerticalStrut(6));
        field.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 13));
        field.setForeground(colorText);
        field.setBackground(colorField);
        field.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(colorBorder), new EmptyBorder(8, 10, 8, 10)));
        field.setMaximumSize(new Dimension(Integer.MAX_VALUE, 39));
        p.add(field);
        return p;
    }

    private JPanel createCardPanel() {
        // Both gradient stops are near-black blues, giving the editor and list cards a subtle
        // diagonal shade.
        JPanel p = new GradientPanel(new Color(7, 24, 45), new Color(5, 17, 34));
        p.setBorder(new EmptyBorder(14, 15, 13, 15));
        return p;
    }

    private JLabel createLabel(String text, int size, int style, Color color) {
        JLabel l = new JLabel(text);
        l.setFont(new Font(FontManager.getDefaultFamily(), style, size));
        l.setForeground(color);
        return l;
    }

    /**
     * Large is accepted but not read, so every button gets the same font and height.
     */
    private JButton createButton(String text, Color color, boolean large) {
        JButton b = new JButton(text);
        b.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 12));
        b.setForeground(Color.WHITE);
        // Strips leading non-letter characters for the tooltip, so a label such as "✓  Update
        // Prompt" would yield "Update Prompt".
        b.setToolTipText(text.replaceAll("^[^A-Za-z]+", ""));
        b.setBackground(color);
        b.setOpaque(true);
        b.setFocusPainted(false);
        b.setIcon(new IconPainter(iconKeyFor(text)));
        b.setIconTextGap(8);
        b.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(new Color(93, 205, 255, 170), 1, true), new EmptyBorder(8, 13, 8, 13)));
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // Pads the natural width by 20 pixels with a floor of 112: a natural width of 100 gives
        // 120, and one of 80 gives 112. The height is fixed at 36.
        b.setPreferredSize(new Dimension(Math.max(112, b.getPreferredSize().width + 20), 36));
        return b;
    }

    /**
     * Creates the table when it is missing, then tries to add HINTS and PRIORITY in separate
     * statements, so each column is attempted on its own whatever happens to the other.
     */
    private void ensureSchema() {
        try (Connection c = openConnection(); Statement st = c.createStatement()) {
            st.execute("CREATE TABLE IF NOT EXISTS REX_PROMPTS ("
                    + "ID BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY, "
                    + "SUBJECT VARCHAR(300) NOT NULL, "
                    + "PLATFORM VARCHAR(100) NOT NULL, "
                    + "PROMPT_TEXT CLOB NOT NULL, "
                    + "CREATED_AT TIMESTAMP DEFAULT CURRENT_TIMESTAMP NOT NULL, "
                    + "UPDATED_AT TIMESTAMP DEFAULT CURRENT_TIMESTAMP NOT NULL)");
            // Failures here mean the column is already present
            try { st.execute("ALTER TABLE REX_PROMPTS ADD COLUMN HINTS CLOB"); } catch (SQLException ignored) { }
            // The default 'Normal' gives existing rows a value that meets NOT NULL, so they fall
            // into the Normal group of the list ordering.
            try { st.execute("ALTER TABLE REX_PROMPTS ADD COLUMN PRIORITY VARCHAR(20) DEFAULT 'Normal' NOT NULL"); } catch (SQLException ignored) { }
        } catch (Exception ex) {
            setStatus("Database unavailable: " + ex.getMessage());
        }
    }

    /**
     * Callers close the returned connection themselves through try-with-resources.
     */
    private Connection openConnection() throws Exception {
        return DatabaseMigrator.openConnection();
    }

    private void savePrompt() {
        String subject = subjectField.getText().trim();
        String prompt = promptArea.getText().trim();
        String platform = String.valueOf(platformBox.getSelectedItem());
        String hints = hintsArea.getText().trim();
        String priority = String.valueOf(priorityBox.getSelectedItem());
        // Subject and prompt text are both required after trimming; hints may be empty and are
        // then stored as an empty string rather than NULL.
        if (subject.isEmpty() || prompt.isEmpty()) {
            DialogStyler.showTypedMessage(this, "Enter both a subject and prompt text.", "Prompt Library", JOptionPane.WARNING_MESSAGE);
            return;
        }
        try (Connection c = openConnection()) {
            // A null editingId means nothing was loaded for editing, so a new row is inserted and
            // the database assigns its ID.
            if (editingId == null) {
                try (PreparedStatement ps = c.prepareStatement("INSERT INTO REX_PROMPTS(SUBJECT,PLATFORM,PROMPT_TEXT,HINTS,PRIORITY,CREATED_AT,UPDATED_AT) VALUES(?,?,?,?,?,CURRENT_TIMESTAMP,CURRENT_TIMESTAMP)")) {
                    ps.setString(1, subject);
                    ps.setString(2, platform);
                    ps.setString(3, prompt);
                    ps.setString(4, hints);
                    ps.setString(5, priority);
                    ps.executeUpdate();
                }
            } else {
                try (PreparedStatement ps = c.prepareStatement("UPDATE REX_PROMPTS SET SUBJECT=?, PLATFORM=?, PROMPT_TEXT=?, HINTS=?, PRIORITY=?, UPDATED_AT=CURRENT_TIMESTAMP WHERE ID=?")) {
                    ps.setString(1, subject);
                    ps.setString(2, platform);
                    ps.setString(3, prompt);
                    ps.setString(4, hints);
                    ps.setString(5, priority);
                    // editingId is unboxed here; it is non-null in this branch.
                    ps.setLong(6, editingId);
                    ps.executeUpdate();
                }
            }
            // resetForm clears editingId so the next Save inserts. Its clearSelection fires the
            // table listener with no row selected, so nothing reloads. The final setStatus
            // replaces the count message that refreshPrompts has just written.
            resetForm();
            refreshPrompts();
            setStatus("Prompt saved successfully in the H2 database.");
        } catch (Exception ex) {
            setStatus("Save failed: " + ex.getMessage());
        }
    }

    private void refreshPrompts() {
        // Empties the model first so a failed query leaves an empty list rather than stale rows.
        tableModel.setRowCount(0);
        String filter = searchField.getText().trim();
        // The first test passes every row when the parameter equals the literal '%%'. Otherwise a
        // row matches when its subject, platform, text or hints contain the lower-cased filter.
        // Rows are ordered Urgent, High, Normal, then any other value, then newest update first,
        // then highest ID.
        String sql = "SELECT ID,SUBJECT,PLATFORM,PROMPT_TEXT,UPDATED_AT,PRIORITY FROM REX_PROMPTS WHERE (?='%%' OR LOWER(SUBJECT) LIKE ? OR LOWER(PLATFORM) LIKE ? OR LOWER(PROMPT_TEXT) LIKE ? OR LOWER(COALESCE(HINTS,'')) LIKE ?) "
                + "ORDER BY CASE PRIORITY WHEN 'Urgent' THEN 0 WHEN 'High' THEN 1 WHEN 'Normal' THEN 2 ELSE 3 END, UPDATED_AT DESC, ID DESC";
        try (Connection c = openConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            // Example: a filter of "Rex" becomes "%rex%" in all five slots; an empty filter
            // becomes "%%", which equals the literal in the first condition, so every row is
            // listed.
            String wildcard = filter.isEmpty() ? "%%" : "%" + filter.toLowerCase(Locale.ROOT) + "%";
            ps.setString(1, wildcard);
            ps.setString(2, wildcard);
            ps.setString(3, wildcard);
            ps.setString(4, wildcard);
            ps.setString(5, wildcard);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Runs of whitespace, including newlines, collapse to single spaces. A
                    // 200-character prompt is cut to its first 147 characters plus an ellipsis,
                    // 148 in all; 150 characters or fewer are shown whole.
                    String preview = rs.getString("PROMPT_TEXT").replaceAll("\\s+", " ");
                    if (preview.length() > 150) {
                        preview = preview.substring(0, 147) + "\u2026";
                    }
                    tableModel.addRow(new Object[]{rs.getLong("ID"), rs.getString("PRIORITY"), rs.getString("SUBJECT"), rs.getString("PLATFORM"), preview, rs.getTimestamp("UPDATED_AT")});
                }
            }
            setStatus(tableModel.getRowCount() + " saved prompt(s) · Stored locally in the current Windows user database");
        } catch (Exception ex) {
            setStatus("Could not load prompts: " + ex.getMessage());
        }
    }

    /**
     * Reached both from the selection listener and from the Load / Edit button, so selecting a row
     * is enough to load it into the editor.
     */
    private void loadSelectedIntoEditor() {
        int viewRow = promptTable.getSelectedRow();
        if (viewRow < 0) {
            return;
        }
        int row = promptTable.convertRowIndexToModel(viewRow);
        // Reads the ID from the model column rather than the view, so the right record is found
        // after the user re-sorts.
        long id = ((Number) tableModel.getValueAt(row, 0)).longValue();
        try (Connection c = openConnection(); PreparedStatement ps = c.prepareStatement("SELECT SUBJECT,PLATFORM,PROMPT_TEXT,HINTS,PRIORITY FROM REX_PROMPTS WHERE ID=?")) {
            ps.setLong(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    // editingId changes only when the row still exists; if no row has that ID, the
                    // editor and mode stay as they were.
                    editingId = id;
                    subjectField.setText(rs.getString(1));
                    // A non-editable JComboBox ignores a value that is not in its list. A stored
                    // priority outside the fixed choices therefore leaves the previous selection
                    // showing; a platform outside them, as Prompt Builder and Prompt Center save
                    // it, joins the list, so it shows and an update keeps it.
                    platformBox.setSelectedItem(rs.getString(2));
                    if (!rs.getString(2).equals(platformBox.getSelectedItem())) {
                        platformBox.addItem(rs.getString(2));
                        platformBox.setSelectedItem(rs.getString(2));
                    }
                    promptArea.setText(rs.getString(3));
                    // Rows saved before the HINTS column existed hold NULL there, which is shown
                    // as an empty area.
                    hintsArea.setText(rs.getString(4) == null ? "" : rs.getString(4));
                    priorityBox.setSelectedItem(rs.getString(5));
                    // Only the label changes; the action stays savePrompt, which takes the UPDATE
                    // path because editingId is now set.
                    saveButton.setText("✓  Update Prompt");
                    setStatus("Loaded prompt #" + id + " for editing.");
                }
            }
        } catch (Exception ex) {
            setStatus("Load failed: " + ex.getMessage());
        }
    }

    /**
     * Fetches the full text from the database because the table holds only the shortened preview.
     * With no row selected it copies the editor text instead.
     */
    private void copySelectedPrompt() {
        int viewRow = promptTable.getSelectedRow();
        if (viewRow < 0) {
            copyEditorText();
            return;
        }
        int row = promptTable.convertRowIndexToModel(viewRow);
        long id = ((Number) tableModel.getValueAt(row, 0)).longValue();
        try (Connection c = openConnection(); PreparedStatement ps = c.prepareStatement("SELECT PROMPT_TEXT FROM REX_PROMPTS WHERE ID=?")) {
            ps.setLong(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    // A null owner means this panel is not told when another program replaces the
                    // clipboard contents.
                    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(rs.getString(1)), null);
                    setStatus("Selected prompt copied to clipboard.");
                }
            }
        } catch (Exception ex) {
            setStatus("Copy failed: " + ex.getMessage());
        }
    }

    private void copyEditorText() {
        String text = promptArea.getText();
        // Whitespace-only text is rejected, but the text that is copied keeps its original leading
        // and trailing spaces.
        if (text.trim().isEmpty()) {
            setStatus("Nothing to copy.");
            return;
        }
        try {
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
            setStatus("Editor prompt copied to clipboard.");
        } catch (Exception ex) {
            setStatus("Clipboard copy failed: " + ex.getMessage());
        }
    }

    private void deleteSelectedPrompt() {
        int viewRow = promptTable.getSelectedRow();
        if (viewRow < 0) {
            setStatus("Select a prompt first.");
            return;
        }
        int row = promptTable.convertRowIndexToModel(viewRow);
        long id = ((Number) tableModel.getValueAt(row, 0)).longValue();
        // Any result other than YES_OPTION, such as No or closing the dialog, cancels the delete.
        if (DialogStyler.showTypedDialog((Component) this, (Object) "Delete the selected saved prompt? This cannot be undone.", "Delete Prompt", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
            return;
        }
        try (Connection c = openConnection(); PreparedStatement ps = c.prepareStatement("DELETE FROM REX_PROMPTS WHERE ID=?")) {
            ps.setLong(1, id);
            ps.executeUpdate();
            // Resetting clears editingId, so an editor that held the deleted row no longer points
            // Save at an ID that is gone.
            resetForm();
            refreshPrompts();
            setStatus("Prompt deleted.");
        } catch (Exception ex) {
            setStatus("Delete failed: " + ex.getMessage());
        }
    }

    private void resetForm() {
        // Clearing editingId first returns Save to insert mode before any field changes.
        editingId = null;
        subjectField.setText("");
        promptArea.setText("");
        hintsArea.setText("");
        priorityBox.setSelectedItem("Normal");
        // Index 0 is the first built-in platform; any platform that loadSelectedIntoEditor added
        // stays in the list.
        platformBox.setSelectedIndex(0);
        promptTable.clearSelection();
        if (saveButton != null) {
            saveButton.setText("Save Prompt");
        }
    }

    private void setStatus(String text) {
        // Calls made before the list card exists are dropped without error.
        if (statusLabel != null) {
            statusLabel.setText(text);
        }
    }

    /**
     * Draws each 16-by-16 button icon from lines and arcs, keyed by the name iconKeyFor produced.
     */
    private static final class IconPainter implements Icon {
        private final String iconName;

        IconPainter(String iconName) {
            this.iconName = iconName;
        }

        @Override
        public int getIconWidth() { return 16; }

        @Override
        public int getIconHeight() { return 16; }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            // Works on a copy of the graphics so translate, stroke and hints do not affect the
            // rest of the button painting; the copy is disposed at the end.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.translate(x, y);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(new Color(235, 249, 255));
            g2.setStroke(new BasicStroke(1.7f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            // Unmatched names, including "refresh", fall to the default branch.
            switch (iconName) {
                case "save" -> {
                    g2.drawRoundRect(2, 2, 12, 12, 2, 2);
                    g2.drawLine(5, 2, 5, 6);
                    g2.drawLine(5, 6, 11, 6);
                    g2.drawRoundRect(5, 9, 6, 4, 1, 1);
                }
                case "copy" -> {
                    g2.drawRoundRect(5, 2, 9, 11, 2, 2);
                    g2.drawRoundRect(2, 5, 9, 9, 2, 2);
                }
                case "clear" -> {
                    g2.drawLine(3, 4, 13, 4);
                    g2.drawLine(5, 4, 5, 13);
                    g2.drawLine(11, 4, 11, 13);
                    g2.drawLine(4, 13, 12, 13);
                    g2.drawLine(6, 2, 10, 2);
                }
                case "search" -> {
                    g2.drawOval(2, 2, 8, 8);
                    g2.drawLine(9, 9, 14, 14);
                }
                case "edit" -> {
                    g2.drawLine(3, 12, 12, 3);
                    g2.drawLine(2, 14, 6, 13);
                    g2.drawLine(11, 2, 14, 5);
                }
                case "delete" -> {
                    g2.drawRoundRect(4, 4, 8, 10, 1, 1);
                    g2.drawLine(2, 3, 14, 3);
                    g2.drawLine(6, 1, 10, 1);
                }
                default -> {
                    // The arc starts at 35 degrees and sweeps 285, leaving a gap at the upper
                    // right where the two short lines form an arrowhead.
                    g2.drawArc(2, 2, 12, 12, 35, 285);
                    g2.drawLine(11, 2, 14, 3);
                    g2.drawLine(14, 3, 13, 6);
                }
            }
            g2.dispose();
        }
    }

    /**
     * Paints a rounded card with a diagonal gradient, a thin outline and a soft highlight along
     * the top edge.
     */
    private static final class GradientPanel extends JPanel {
        private final Color startColor;
        private final Color endColor;

        GradientPanel(Color startColor, Color endColor) {
            this.startColor = startColor;
            this.endColor = endColor;
            // Non-opaque so the corners outside the rounded shape show the parent.
            setOpaque(false);
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            int w = getWidth();
            int h = getHeight();
            g2.setPaint(new GradientPaint(0, 0, startColor, w, h, endColor));
            // Width and height are reduced by one so the one-pixel outline stays inside the
            // component bounds.
            g2.fillRoundRect(0, 0, w - 1, h - 1, 18, 18);
            g2.setColor(colorBorder);
            g2.setStroke(new BasicStroke(1f));
            g2.drawRoundRect(0, 0, w - 1, h - 1, 18, 18);
            // The highlight fades from faint white to clear over half the height and fills a band
            // of a third of it, at least 12 pixels. For h = 90 it fades over 45 pixels across a
            // 30-pixel band; below 36 the band stays 12 pixels.
            g2.setPaint(new GradientPaint(0, 0, new Color(255, 255, 255, 20), 0, Math.max(1, h / 2), new Color(255, 255, 255, 0)));
            g2.fillRoundRect(1, 1, w - 3, Math.max(12, h / 3), 17, 17);
            g2.dispose();
            // Called last; because the panel is non-opaque, the superclass paints no background
            // over the gradient.
            super.paintComponent(g);
        }
    }
}
