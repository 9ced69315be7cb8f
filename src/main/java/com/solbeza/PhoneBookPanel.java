/*
 * Shows a searchable contact list beside an edit form and keeps both in step with a REX_CONTACTS
 * database table. Each action opens its own connection through DatabaseMigrator.openConnection,
 * runs one SQL statement, then rebuilds the table or clears the form. The shared field selectedId
 * decides whether Save inserts or updates: a table selection sets it and resetForm clears it. The
 * constructor builds the layout, wires the listeners, then ensures the table exists, loads the
 * rows and resets the form, in that order. The WhatsApp button turns the phone number in the form
 * into a wa.me link and opens it in the browser.
 */
package com.solbeza;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.net.URI;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;

public final class PhoneBookPanel extends JPanel {
    private static final Color panelColor = new Color(12, 29, 49);
    private static final Color borderColor = new Color(35, 61, 85);
    private static final Color textColor = new Color(235, 243, 250);
    private static final Color mutedColor = new Color(151, 174, 195);
    private static final Color accentColor = new Color(71, 198, 245);
    /**
     * Cells are read-only, so edits happen only through the form. Column 0 holds the ID as a Long,
     * which loadSelectedContact reads back to find the row. The column order must match the SELECT
     * in loadContacts.
     */
    private final DefaultTableModel tableModel = new DefaultTableModel(new Object[]{"ID", "Name", "Phone", "Email", "Company", "Group", "Notes"}, 0) {
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };
    private final JTable contactTable = new JTable(this.tableModel);
    private final JTextField searchField = new JTextField(18);
    private final JTextField nameField = new JTextField();
    private final JTextField phoneField = new JTextField();
    private final JTextField emailField = new JTextField();
    private final JTextField companyField = new JTextField();
    private final JTextField notesField = new JTextField();
    private final JComboBox<String> groupBox = new JComboBox<>(new String[]{"Personal", "Family", "Work", "Client", "Supplier", "Service", "Emergency", "Other"});
    private final JCheckBox activeCheckBox = new JCheckBox("Available for task assignment", true);
    private final JLabel statusLabel = new JLabel("Contacts are stored locally.");
    /**
     * ID of the contact shown in the form. While it is null, Save runs an INSERT; otherwise Save
     * updates that row and Delete removes it.
     */
    private Long selectedId = null;

    public PhoneBookPanel() {
        setOpaque(false);
        setLayout(new BorderLayout(0, 12));
        setBorder(new EmptyBorder(12, 14, 16, 14));

        JPanel header = createCardPanel();
        header.setLayout(new BorderLayout());
        header.setBorder(new EmptyBorder(15, 18, 15, 18));
        JPanel heading = new JPanel();
        heading.setOpaque(false);
        heading.setLayout(new BoxLayout(heading, BoxLayout.Y_AXIS));
        JLabel title = new JLabel("Phone Book & Contacts");
        title.setFont(FontManager.defaultFont(Font.BOLD, 25));
        title.setForeground(textColor);
        heading.add(title);
        JLabel note = new JLabel("Keep important numbers in Rex Protection and reuse contacts for task assignments.");
        note.setForeground(mutedColor);
        heading.add(note);
        header.add(heading);
        add(header, BorderLayout.NORTH);

        JPanel center = new JPanel(new GridBagLayout());
        center.setOpaque(false);
        GridBagConstraints gc = new GridBagConstraints();
        gc.fill = GridBagConstraints.BOTH;
        gc.weighty = 1;
        gc.insets = new Insets(0, 0, 0, 10);

        JPanel listCard = createCardPanel();
        listCard.setLayout(new BorderLayout(0, 8));
        listCard.setBorder(new EmptyBorder(12, 12, 12, 12));
        JPanel filter = new JPanel(new BorderLayout(6, 0));
        filter.setOpaque(false);
        filter.add(searchField, BorderLayout.CENTER);
        JButton search = createButton("Search");
        JButton reset = createButton("Reset");
        JPanel filterButtons = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        filterButtons.setOpaque(false);
        filterButtons.add(search);
        filterButtons.add(reset);
        filter.add(filterButtons, BorderLayout.SOUTH);
        listCard.add(filter, BorderLayout.NORTH);
        contactTable.setRowHeight(29);
        // With the row sorter on, view row indexes can differ from model indexes once the user
        // sorts, which is why loadSelectedContact converts the index before reading the ID.
        contactTable.setAutoCreateRowSorter(true);
        contactTable.setForeground(textColor);
        contactTable.setBackground(new Color(8, 20, 35));
        contactTable.setGridColor(borderColor);
        contactTable.setSelectionBackground(new Color(16, 74, 103));
        contactTable.setSelectionForeground(Color.WHITE);
        contactTable.getTableHeader().setBackground(panelColor);
        contactTable.getTableHeader().setForeground(textColor);
        listCard.add(new JScrollPane(contactTable));

        JPanel form = createCardPanel();
        form.setLayout(new BorderLayout(0, 8));
        form.setBorder(new EmptyBorder(14, 15, 13, 15));
        JPanel fields = new JPanel(new GridLayout(0, 1, 4, 5));
        fields.setOpaque(false);
        addField(fields, "Full name *", nameField);
        addField(fields, "Phone number *", phoneField);
        addField(fields, "Email", emailField);
        addField(fields, "Company / organization", companyField);
        addField(fields, "Contact group", groupBox);
        addField(fields, "Notes", notesField);
        activeCheckBox.setOpaque(false);
        activeCheckBox.setForeground(textColor);
        fields.add(activeCheckBox);

        JPanel footer = new JPanel(new BorderLayout());
        footer.setOpaque(false);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        buttons.setOpaque(false);
        JButton newButton = createButton("+ New");
        JButton save = createButton("Save Contact");
        JButton delete = createButton("Delete");
        JButton refresh = createButton("Refresh");
        JButton whatsApp = createButton("Open WhatsApp Chat");
        // Any failure while loading or scaling the icon is swallowed, so the button falls back to
        // text only and the panel still builds.
        try {
            ImageIcon whatsAppIcon = new ImageIcon(getClass().getResource("/icons/png/whatsapp.png"));
            whatsApp.setIcon(new ImageIcon(whatsAppIcon.getImage().getScaledInstance(18, 18, Image.SCALE_SMOOTH)));
            whatsApp.setIconTextGap(7);
        } catch (Exception ignored) {
        }
        for (JButton button : new JButton[]{newButton, save, delete, refresh, whatsApp}) buttons.add(button);
        footer.add(buttons, BorderLayout.NORTH);
        statusLabel.setForeground(mutedColor);
        footer.add(statusLabel, BorderLayout.SOUTH);
        form.add(fields, BorderLayout.NORTH);
        form.add(footer, BorderLayout.SOUTH);

        // The list card takes about 62% and the form about 38% of any extra width. Only the list
        // card keeps the 10px right inset that separates the two cards, so the inset is zeroed
        // before the form is added.
        gc.gridx = 0;
        gc.weightx = 0.62;
        center.add(listCard, gc);
        gc.gridx = 1;
        gc.weightx = 0.38;
        gc.insets = new Insets(0, 0, 0, 0);
        center.add(form, gc);
        add(center, BorderLayout.CENTER);

        search.addActionListener(e -> loadContacts());
        searchField.addActionListener(e -> loadContacts());
        reset.addActionListener(e -> {
            searchField.setText("");
            loadContacts();
        });
        newButton.addActionListener(e -> resetForm());
        save.addActionListener(e -> saveContact());
        delete.addActionListener(e -> deleteContact());
        refresh.addActionListener(e -> loadContacts());
        whatsApp.addActionListener(e -> openWhatsApp());
        // Ignoring adjusting events means the form loads from the database once, after a click or
        // drag settles, rather than once for every intermediate selection change.
        contactTable.getSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) loadSelectedContact();
        });
        // The table must exist before loadContacts queries it, and resetForm runs last so the
        // panel opens in insert mode with nothing selected.
        createTable();
        loadContacts();
        resetForm();
    }

    private JPanel createCardPanel() {
        JPanel panel = new JPanel();
        panel.setBackground(panelColor);
        panel.setBorder(BorderFactory.createLineBorder(borderColor));
        return panel;
    }

    private JButton createButton(String text) {
        JButton button = new JButton(text);
        button.setFocusPainted(false);
        button.setForeground(textColor);
        button.setBackground(new Color(18, 62, 88));
        button.setBorder(new EmptyBorder(8, 11, 8, 11));
        return button;
    }

    /**
     * Places the caption above the input in its own row of the grid. Only text fields and combo
     * boxes get the dark styling; other components are added as they are.
     */
    private void addField(JPanel parent, String label, JComponent input) {
        JPanel panel = new JPanel(new BorderLayout(0, 3));
        panel.setOpaque(false);
        JLabel name = new JLabel(label);
        name.setForeground(mutedColor);
        name.setFont(FontManager.defaultFont(Font.PLAIN, 11));
        panel.add(name, BorderLayout.NORTH);
        if (input instanceof JTextField text) {
            text.setBackground(new Color(8, 20, 35));
            text.setForeground(textColor);
            text.setCaretColor(accentColor);
            text.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(borderColor), new EmptyBorder(5, 7, 5, 7)));
        } else if (input instanceof JComboBox<?> box) {
            box.setBackground(new Color(8, 20, 35));
            box.setForeground(textColor);
        }
        panel.add(input);
        parent.add(panel);
    }

    private Connection openConnection() throws Exception {
        return DatabaseMigrator.openConnection();
    }

    /**
     * IF NOT EXISTS makes this safe to run on every panel construction. The UNIQUE(PHONE)
     * constraint is what makes saveContact fail when a number is already stored. Failures show
     * only in the status label.
     */
    private void createTable() {
        try (Connection c = openConnection(); Statement s = c.createStatement()) {
            s.execute("CREATE TABLE IF NOT EXISTS REX_CONTACTS (ID BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY, NAME VARCHAR(200) NOT NULL, PHONE VARCHAR(80) NOT NULL, EMAIL VARCHAR(200), COMPANY VARCHAR(200), CONTACT_GROUP VARCHAR(40), NOTES VARCHAR(2000), ACTIVE BOOLEAN DEFAULT TRUE, CREATED_AT TIMESTAMP DEFAULT CURRENT_TIMESTAMP, UPDATED_AT TIMESTAMP DEFAULT CURRENT_TIMESTAMP, CONSTRAINT UQ_REX_CONTACT_PHONE UNIQUE(PHONE))");
        } catch (Exception ex) {
            statusLabel.setText("Database error: " + ex.getMessage());
        }
    }

    /**
     * Rebuilds every row from the database using a case-insensitive substring match on name,
     * phone, company or email. For example, the search text " Ann " becomes "%ann%". An empty
     * search becomes "%%", which matches every row because NAME is NOT NULL. The % and _
     * characters typed by the user act as LIKE wildcards.
     */
    private void loadContacts() {
        // Rows are cleared before the query runs, so if loading fails the table stays empty
        // instead of showing stale data.
        tableModel.setRowCount(0);
        String query = searchField.getText().trim().toLowerCase();
        // COALESCE turns a NULL company or email into '' so the LIKE test yields false rather than
        // NULL. ORDER BY NAME sets only the first order; the table's sorter can re-sort the view
        // afterwards.
        try (Connection c = openConnection(); PreparedStatement ps = c.prepareStatement("SELECT ID,NAME,PHONE,EMAIL,COMPANY,CONTACT_GROUP,NOTES FROM REX_CONTACTS WHERE LOWER(NAME) LIKE ? OR LOWER(PHONE) LIKE ? OR LOWER(COALESCE(COMPANY,'')) LIKE ? OR LOWER(COALESCE(EMAIL,'')) LIKE ? ORDER BY NAME")) {
            String like = "%" + query + "%";
            // The same pattern is bound to all four placeholders.
            for (int i = 1; i <= 4; i++) ps.setString(i, like);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    tableModel.addRow(new Object[]{rs.getLong(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5), rs.getString(6), rs.getString(7)});
                }
            }
            statusLabel.setText(tableModel.getRowCount() + " contact(s) · Task assignee list syncs from active contacts.");
        } catch (Exception ex) {
            statusLabel.setText("Could not load contacts: " + ex.getMessage());
        }
    }

    /**
     * Clearing the selection fires the selection listener, but loadSelectedContact returns at once
     * because no row is selected, so the cleared fields stay empty.
     */
    private void resetForm() {
        selectedId = null;
        nameField.setText("");
        phoneField.setText("");
        emailField.setText("");
        companyField.setText("");
        groupBox.setSelectedIndex(0);
        notesField.setText("");
        activeCheckBox.setSelected(true);
        contactTable.clearSelection();
    }

    private void loadSelectedContact() {
        int row = contactTable.getSelectedRow();
        if (row < 0) return;
        // Maps the sorted view row back to the model row so the ID is read from the right contact.
        int model = contactTable.convertRowIndexToModel(row);
        // Parsing through String.valueOf works because the ID cell holds the Long that
        // loadContacts stored.
        selectedId = Long.parseLong(String.valueOf(tableModel.getValueAt(model, 0)));
        try (Connection c = openConnection(); PreparedStatement ps = c.prepareStatement("SELECT NAME,PHONE,EMAIL,COMPANY,CONTACT_GROUP,NOTES,ACTIVE FROM REX_CONTACTS WHERE ID=?")) {
            ps.setLong(1, selectedId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    nameField.setText(rs.getString(1));
                    phoneField.setText(rs.getString(2));
                    emailField.setText(rs.getString(3));
                    companyField.setText(rs.getString(4));
                    // The combo box is not editable, so a stored group that is not in the fixed
                    // list leaves the previous selection in place.
                    groupBox.setSelectedItem(rs.getString(5));
                    notesField.setText(rs.getString(6));
                    activeCheckBox.setSelected(rs.getBoolean(7));
                }
            }
        } catch (Exception ex) {
            statusLabel.setText(ex.getMessage());
        }
    }

    /**
     * Inserts when selectedId is null and updates otherwise. Name and phone are required after
     * trimming. Email, company and notes are stored as empty strings, not NULL, when left blank.
     */
    private void saveContact() {
        String name = nameField.getText().trim();
        String phone = phoneField.getText().trim();
        if (name.isEmpty() || phone.isEmpty()) {
            DialogStyler.showMessage(this, "Name and phone number are required.");
            return;
        }
        // The UPDATE takes an eighth parameter, the ID, which is bound only on that branch. Both
        // statements set UPDATED_AT to the database's current time.
        String sql = selectedId == null
                ? "INSERT INTO REX_CONTACTS(NAME,PHONE,EMAIL,COMPANY,CONTACT_GROUP,NOTES,ACTIVE,UPDATED_AT) VALUES(?,?,?,?,?,?,?,CURRENT_TIMESTAMP)"
                : "UPDATE REX_CONTACTS SET NAME=?,PHONE=?,EMAIL=?,COMPANY=?,CONTACT_GROUP=?,NOTES=?,ACTIVE=?,UPDATED_AT=CURRENT_TIMESTAMP WHERE ID=?";
        try (Connection c = openConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, name);
            ps.setString(2, phone);
            ps.setString(3, emailField.getText().trim());
            ps.setString(4, companyField.getText().trim());
            ps.setString(5, String.valueOf(groupBox.getSelectedItem()));
            ps.setString(6, notesField.getText().trim());
            ps.setBoolean(7, activeCheckBox.isSelected());
            if (selectedId != null) ps.setLong(8, selectedId);
            ps.executeUpdate();
            // The table is reloaded before the form is reset, so the new or changed row is listed
            // and the form returns to insert mode.
            loadContacts();
            resetForm();
            statusLabel.setText("Contact saved. Active contacts are available in Task assignee dropdown.");
        } catch (Exception ex) {
            // Every failure gets the same uniqueness hint, because the unique phone constraint is
            // the expected cause. The driver's own message is appended after it.
            DialogStyler.showTitledMessage(this, "Contact could not be saved. Phone numbers must be unique.\n" + ex.getMessage(), "Phone Book", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Uses the phone text currently in the form, whether it was typed or loaded. For example,
     * "+880 1712-345678" becomes 8801712345678 and "0044 20 7946 0000" becomes 442079460000.
     */
    private void openWhatsApp() {
        String rawPhone = phoneField.getText().trim();
        if (rawPhone.isEmpty()) {
            DialogStyler.showTitledMessage(this, "Select a contact with a phone number first.", "WhatsApp", JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        // Removes every non-digit, so spaces, dashes, brackets and a leading plus sign all
        // disappear.
        String phone = rawPhone.replaceAll("[^0-9]", "");
        // A leading "00" international prefix is dropped so the country code comes first, as the
        // wa.me path expects.
        if (phone.startsWith("00")) phone = phone.substring(2);

        // Bangladesh local mobile convenience: 01XXXXXXXXX -> 8801XXXXXXXXX.
        if (phone.startsWith("0")) {
            // Any number still starting with 0 gets 880 in place of that 0. For example,
            // 01712345678 becomes 8801712345678.
            phone = "880" + phone.substring(1);
        } else if (phone.startsWith("01") && phone.length() == 11) {
            phone = "880" + phone.substring(1);
        }

        // The length check runs after prefixing, so "12345" is rejected while a local "0171234"
        // passes as 880171234.
        if (phone.length() < 8) {
            DialogStyler.showTitledMessage(this, "This phone number looks incomplete. Please include the country code for international numbers.", "WhatsApp", JOptionPane.WARNING_MESSAGE);
            return;
        }

        try {
            // An unsupported desktop is turned into an exception so it reaches the same error
            // dialog as a failed browse call.
            if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                throw new Exception("This system cannot open a browser link.");
            }
            Desktop.getDesktop().browse(new URI("https://wa.me/" + phone));
            statusLabel.setText("Opening WhatsApp chat in your default browser. WhatsApp may ask you to sign in.");
        } catch (Exception ex) {
            DialogStyler.showTitledMessage(this, "Could not open WhatsApp in browser.\n" + ex.getMessage(), "WhatsApp", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Needs a selected contact and a confirmed dialog. Only the contact row is deleted, which the
     * confirmation text tells the user.
     */
    private void deleteContact() {
        if (selectedId == null) {
            DialogStyler.showMessage(this, "Select a contact first.");
            return;
        }
        if (DialogStyler.confirmTyped(this, "Delete this contact? Existing task assignee text will remain.", "Delete contact", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) return;
        try (Connection c = openConnection(); PreparedStatement ps = c.prepareStatement("DELETE FROM REX_CONTACTS WHERE ID=?")) {
            ps.setLong(1, selectedId);
            ps.executeUpdate();
            // The form is reset before the reload so selectedId no longer points at the deleted
            // ID.
            resetForm();
            loadContacts();
        } catch (Exception ex) {
            statusLabel.setText("Delete failed: " + ex.getMessage());
        }
    }
}
