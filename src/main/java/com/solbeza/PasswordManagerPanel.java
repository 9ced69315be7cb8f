/*
 * Implements a Swing screen for a vault of website credentials protected by a master password,
 * with a searchable table of entries on the left and an edit form on the right. On construction it
 * creates two database tables if they are missing, then, on the event thread, asks for the master
 * password. It either creates the vault metadata (a salt and an HMAC check value) or checks the
 * typed password against it. The derived key lives in vaultKey, and listing, saving and deleting
 * all require it to be non-null; locking wipes it and sets it to null. Each entry's fields are
 * serialized together, encrypted with AES-GCM under a fresh random nonce and stored as one row,
 * while entriesById caches the decrypted entries that table rows point to by ID.
 */
package com.solbeza;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;

public final class PasswordManagerPanel extends JPanel {
    private static final Color darkBackground = new Color(12, 29, 49);
    private static final Color borderColor = new Color(35, 61, 85);
    private static final Color textColor = new Color(235, 243, 250);
    private static final Color mutedColor = new Color(151, 174, 195);
    private static final Color accentColor = new Color(71, 198, 245);

    /**
     * Column 0 holds the vault row ID, which loadSelectedEntry reads back to find the cached
     * entry. Every cell is read-only, so all editing goes through the form.
     */
    private final DefaultTableModel tableModel = new DefaultTableModel(
            new Object[] { "ID", "Website / Service", "Username", "Used by", "Updated" }, 0) {
        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };
    /**
     * A row sorter is turned on in buildContent, so view row indices can differ from model indices
     * and must be converted before use.
     */
    private final JTable entriesTable = new JTable(tableModel);
    private final JTextField serviceField = new JTextField();
    private final JTextField urlField = new JTextField();
    private final JTextField usernameField = new JTextField();
    private final JTextField usedByField = new JTextField();
    /**
     * Optional word that generatePassword reduces to letters and digits and uses only as a short
     * prefix; it is never saved with an entry.
     */
    private final JTextField seedField = new JTextField();
    private final JTextField searchField = new JTextField(18);
    private final JPasswordField passwordField = new JPasswordField();
    private final JPasswordField confirmField = new JPasswordField();
    private final JTextArea notesArea = new JTextArea(3, 20);
    private final JCheckBox showPasswordBox = new JCheckBox("Show password");
    private final JLabel statusLabel = new JLabel("Encrypted local vault");

    private final JButton saveButton = createButton("Save Entry");
    private final JButton generateButton = createButton("Generate Strong Password");
    private final JButton revealButton = createButton("Reveal / Hide");
    private final JButton copyButton = createButton("Copy Password");
    private final JButton openWebsiteButton = createButton("Open Website");
    private final JButton newEntryButton = createButton("New Entry");
    private final JButton deleteButton = createButton("Delete");
    private final JButton lockButton = createButton("Lock Vault");

    /**
     * Key bytes derived from the master password; null means the vault is locked. The same bytes
     * serve as the AES key for entries and as the HMAC key for the check value.
     */
    private byte[] vaultKey;
    /**
     * ID of the entry the form is editing. Null means the form holds a new entry, so saveEntry
     * inserts a row instead of updating one.
     */
    private Long selectedId;
    /**
     * Rebuilt on every refresh with every decrypted row, including rows the search hides.
     * Insertion order follows the query's newest-first ordering.
     */
    private final Map<Long, VaultEntry> entriesById = new LinkedHashMap<>();

    public PasswordManagerPanel() {
        setOpaque(false);
        setLayout(new BorderLayout(10, 10));
        setBorder(new EmptyBorder(12, 14, 16, 14));
        add(buildHeader(), BorderLayout.NORTH);
        add(buildContent(), BorderLayout.CENTER);
        // The schema is created synchronously so that the metadata query in unlockOrCreateVault
        // finds its table. The prompt is deferred with invokeLater, so it runs after the
        // constructor returns, with this panel as its dialog parent.
        initSchema();
        SwingUtilities.invokeLater(this::unlockOrCreateVault);
    }

    private JPanel buildHeader() {
        JPanel panel = createCardPanel();
        panel.setLayout(new BorderLayout(10, 0));
        panel.setBorder(new EmptyBorder(15, 18, 15, 18));
        JPanel copy = new JPanel();
        copy.setOpaque(false);
        copy.setLayout(new BoxLayout(copy, BoxLayout.Y_AXIS));
        JLabel title = createLabel("Password Manager", 25, textColor);
        // Swaps the plain font that createLabel set for a bold one of the same size.
        title.setFont(FontManager.defaultFont(Font.BOLD, 25));
        copy.add(title);
        copy.add(Box.createVerticalStrut(4));
        copy.add(createLabel("Generate strong passwords and store website credentials in an encrypted local vault.", 12, mutedColor));
        panel.add(copy, BorderLayout.CENTER);
        panel.add(createLabel("AES-GCM · LOCAL VAULT", 10, accentColor), BorderLayout.EAST);
        return panel;
    }

    private JPanel buildContent() {
        JPanel wrapper = new JPanel(new BorderLayout(10, 10));
        wrapper.setOpaque(false);

        JPanel left = createCardPanel();
        left.setBorder(new EmptyBorder(12, 12, 12, 12));
        left.setLayout(new BorderLayout(0, 8));
        JPanel searchRow = new JPanel(new BorderLayout(6, 0));
        searchRow.setOpaque(false);
        searchRow.add(searchField, BorderLayout.CENTER);
        JButton search = createButton("Search");
        JButton clear = createButton("All");
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 4));
        buttons.setOpaque(false);
        buttons.add(search);
        buttons.add(clear);
        searchRow.add(buttons, BorderLayout.SOUTH);
        left.add(searchRow, BorderLayout.NORTH);
        entriesTable.setRowHeight(29);
        entriesTable.setAutoCreateRowSorter(true);
        entriesTable.setBackground(new Color(8, 20, 35));
        entriesTable.setForeground(textColor);
        entriesTable.setGridColor(borderColor);
        entriesTable.setSelectionBackground(new Color(16, 74, 103));
        entriesTable.setSelectionForeground(Color.WHITE);
        entriesTable.getTableHeader().setBackground(darkBackground);
        entriesTable.getTableHeader().setForeground(textColor);
        left.add(new JScrollPane(entriesTable), BorderLayout.CENTER);
        JPanel listButtons = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        listButtons.setOpaque(false);
        listButtons.add(openWebsiteButton);
        listButtons.add(copyButton);
        listButtons.add(lockButton);
        left.add(listButtons, BorderLayout.SOUTH);
        left.setPreferredSize(new Dimension(460, 500));

        JPanel form = createCardPanel();
        form.setBorder(new EmptyBorder(12, 14, 12, 14));
        form.setLayout(new BorderLayout(0, 8));
        JPanel grid = new JPanel(new GridBagLayout());
        grid.setOpaque(false);
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(4, 4, 5, 6);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.WEST;
        int y = 0;
        // Label and input pairs, one per grid row. The label column has zero weight, so extra
        // width goes to the inputs.
        Object[][] fields = new Object[][] {
                { "Website / Service", serviceField }, { "Website URL", urlField },
                { "Username / Email", usernameField }, { "Used by", usedByField },
                { "Password", passwordField }, { "Generate from a word (optional)", seedField }
        };
        for (Object[] row : fields) {
            c.gridx = 0; c.gridy = y; c.weightx = 0;
            grid.add(createLabel((String) row[0], 11, mutedColor), c);
            c.gridx = 1; c.weightx = 1; grid.add((JComponent) row[1], c);
            y++;
        }
        // The generate and reveal buttons sit in column 1 under the seed field; y moves past them
        // so the notes label lands on the next row.
        c.gridx = 1; c.gridy = y++;
        JPanel passwordButtons = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        passwordButtons.setOpaque(false);
        passwordButtons.add(generateButton);
        passwordButtons.add(revealButton);
        grid.add(passwordButtons, c);
        c.gridx = 0; c.gridy = y; grid.add(createLabel("Secure notes / recovery hint", 11, mutedColor), c);
        c.gridx = 1; notesArea.setLineWrap(true); notesArea.setWrapStyleWord(true); notesArea.setRows(3);
        grid.add(new JScrollPane(notesArea), c);
        // The action buttons go one row below the notes. y is not advanced because no rows follow.
        c.gridx = 1; c.gridy = y + 1;
        JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        actions.setOpaque(false);
        actions.add(newEntryButton);
        actions.add(saveButton);
        actions.add(deleteButton);
        grid.add(actions, c);
        form.add(grid, BorderLayout.NORTH);
        statusLabel.setForeground(mutedColor);
        statusLabel.setBorder(new EmptyBorder(6, 2, 0, 2));
        form.add(statusLabel, BorderLayout.SOUTH);

        wrapper.add(left, BorderLayout.WEST);
        wrapper.add(form, BorderLayout.CENTER);

        search.addActionListener(event -> refreshList());
        searchField.addActionListener(event -> refreshList());
        clear.addActionListener(event -> { searchField.setText(""); refreshList(); });
        // Acting only once the selection settles loads the entry once, rather than on every
        // intermediate event while the mouse drags.
        entriesTable.getSelectionModel().addListSelectionListener(event -> {
            if (!event.getValueIsAdjusting()) {
                loadSelectedEntry();
            }
        });
        newEntryButton.addActionListener(event -> clearForm());
        saveButton.addActionListener(event -> saveEntry());
        deleteButton.addActionListener(event -> deleteEntry());
        generateButton.addActionListener(event -> generatePassword());
        // An echo char of 0 shows plain text, so each press switches between the bullet mask and
        // visible characters.
        revealButton.addActionListener(event -> passwordField.setEchoChar(passwordField.getEchoChar() == 0 ? '•' : (char) 0));
        copyButton.addActionListener(event -> copyPassword());
        openWebsiteButton.addActionListener(event -> openWebsite());
        lockButton.addActionListener(event -> lockVault());
        return wrapper;
    }

    private JPanel createCardPanel() {
        JPanel panel = new JPanel();
        panel.setBackground(darkBackground);
        panel.setBorder(BorderFactory.createLineBorder(borderColor));
        return panel;
    }

    private JLabel createLabel(String text, int size, Color color) {
        JLabel label = new JLabel(text);
        label.setFont(FontManager.defaultFont(Font.PLAIN, size));
        label.setForeground(color);
        return label;
    }

    /**
     * Gives every button the same dark style, hand cursor and padding, with no focus outline.
     */
    private static JButton createButton(String text) {
        JButton button = new JButton(text);
        button.setFocusPainted(false);
        button.setForeground(textColor);
        button.setBackground(new Color(18, 62, 88));
        button.setBorder(new EmptyBorder(7, 10, 7, 10));
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        return button;
    }

    private Connection openConnection() throws Exception {
        return DatabaseMigrator.openConnection();
    }

    /**
     * Only row ID 1 of the metadata table is ever read or written. Entry rows keep the 12-byte GCM
     * nonce next to the ciphertext, and only ID and UPDATED_AT stay in plain form. A failure is
     * shown in the status label rather than thrown, so the panel still builds.
     */
    private void initSchema() {
        try (Connection connection = openConnection(); Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE IF NOT EXISTS REX_PASSWORD_VAULT_META (ID INT PRIMARY KEY, SALT VARBINARY(32) NOT NULL, CHECK_HASH VARBINARY(64) NOT NULL)");
            statement.execute("CREATE TABLE IF NOT EXISTS REX_PASSWORD_VAULT (ID BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY, NONCE VARBINARY(12) NOT NULL, CIPHER BLOB NOT NULL, UPDATED_AT TIMESTAMP DEFAULT CURRENT_TIMESTAMP)");
        } catch (Exception exception) {
            statusLabel.setText("Vault database initialization failed: " + exception.getMessage());
        }
    }

    /**
     * A missing metadata row 1 means no vault exists yet, so the first branch creates one;
     * otherwise the second branch verifies the typed password. Cancelling either dialog leaves
     * vaultKey null.
     */
    private void unlockOrCreateVault() {
        try (Connection connection = openConnection(); Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery("SELECT SALT,CHECK_HASH FROM REX_PASSWORD_VAULT_META WHERE ID=1")) {
            if (!resultSet.next()) {
                JPasswordField first = new JPasswordField();
                JPasswordField second = new JPasswordField();
                int choice = DialogStyler.confirmTyped(this, new Object[] {
                        "Create a master password (12+ characters recommended):", first,
                        "Confirm master password:", second,
                        "This password cannot be recovered. If lost, encrypted entries cannot be decrypted."
                }, "Create encrypted password vault", JOptionPane.OK_CANCEL_OPTION);
                if (choice != JOptionPane.OK_OPTION) {
                    statusLabel.setText("Vault locked. Create a master password to use it.");
                    return;
                }
                char[] one = first.getPassword();
                char[] two = second.getPassword();
                // The hard rule is at least 8 characters and two equal entries. The 12-character
                // figure in the dialog text is only advice. Both arrays are zeroed before
                // returning.
                if (one.length < 8 || !Arrays.equals(one, two)) {
                    Arrays.fill(one, '\0');
                    Arrays.fill(two, '\0');
                    DialogStyler.showMessage(this, "Passwords must match and contain at least 8 characters.");
                    return;
                }
                // A fresh 16-byte salt is stored beside the check value so later unlocks can
                // derive the same key again.
                byte[] salt = randomBytes(16);
                vaultKey = deriveKey(one, salt);
                byte[] check = computeCheckHash(vaultKey);
                // The insert runs on its own connection while the outer result set is still open.
                try (Connection write = openConnection(); PreparedStatement insert = write.prepareStatement("INSERT INTO REX_PASSWORD_VAULT_META(ID,SALT,CHECK_HASH) VALUES(1,?,?)")) {
                    insert.setBytes(1, salt);
                    insert.setBytes(2, check);
                    insert.executeUpdate();
                }
                Arrays.fill(one, '\0');
                Arrays.fill(two, '\0');
                statusLabel.setText("Vault created and unlocked. Keep the master password safe.");
                refreshList();
                return;
            }
            byte[] salt = resultSet.getBytes(1);
            byte[] expected = resultSet.getBytes(2);
            JPasswordField unlockField = new JPasswordField();
            int choice = DialogStyler.confirmTyped(this, new Object[] { "Enter master password to unlock the encrypted vault:", unlockField },
                    "Unlock Password Manager", JOptionPane.OK_CANCEL_OPTION);
            if (choice != JOptionPane.OK_OPTION) {
                statusLabel.setText("Vault locked.");
                return;
            }
            // The candidate key is derived with the stored salt, and its HMAC is compared with the
            // stored check value. MessageDigest.isEqual takes the same time wherever the bytes
            // differ. Only on a match does the candidate become vaultKey; otherwise its bytes are
            // zeroed.
            char[] password = unlockField.getPassword();
            byte[] candidate = deriveKey(password, salt);
            Arrays.fill(password, '\0');
            if (MessageDigest.isEqual(expected, computeCheckHash(candidate))) {
                vaultKey = candidate;
                statusLabel.setText("Vault unlocked · credentials encrypted at rest");
                refreshList();
            } else {
                Arrays.fill(candidate, (byte) 0);
                DialogStyler.showMessage(this, "Incorrect master password.");
                statusLabel.setText("Vault remains locked.");
            }
        } catch (Exception exception) {
            statusLabel.setText("Vault unlock failed: " + exception.getMessage());
        }
    }

    /**
     * PBKDF2 with HMAC-SHA256, 250,000 iterations and a 256-bit output gives 32 bytes, which
     * selects AES-256 in the cipher code. clearPassword in finally wipes the spec's own copy even
     * if the factory throws; callers still zero their own arrays.
     */
    private byte[] deriveKey(char[] password, byte[] salt) throws Exception {
        PBEKeySpec spec = new PBEKeySpec(password, salt, 250000, 256);
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            return factory.generateSecret(spec).getEncoded();
        } finally {
            spec.clearPassword();
        }
    }

    // HMAC over a fixed label lets the master password be verified without storing the key itself.
    private byte[] computeCheckHash(byte[] key) throws Exception {
        // The label bytes must stay exactly the same, because any change makes every existing
        // vault reject its correct password.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal("Sample Vendor Password Vault Check v1".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Creates a new SecureRandom on each call and fills the whole array. It supplies 16-byte salts
     * and 12-byte GCM nonces.
     */
    private byte[] randomBytes(int length) {
        byte[] result = new byte[length];
        new SecureRandom().nextBytes(result);
        return result;
    }

    /**
     * The six fields are written with writeUTF in a fixed order, with null written as an empty
     * string; decryptEntry reads them in the same order, so both must change together. writeUTF
     * uses a two-byte length, so a field over 65535 encoded bytes throws, and that shows up as a
     * save failure. Ciphertext is the plaintext plus a 16-byte tag. The ID and timestamp are not
     * encrypted.
     */
    private byte[] encryptEntry(VaultEntry entry, byte[] nonce) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(buffer);
        for (String value : new String[] { entry.service, entry.url, entry.username, entry.usedBy, entry.password, entry.notes }) {
            output.writeUTF(value == null ? "" : value);
        }
        output.flush();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(vaultKey, "AES"), new GCMParameterSpec(128, nonce));
        return cipher.doFinal(buffer.toByteArray());
    }

    /**
     * doFinal checks the GCM tag before returning, so a wrong key or an altered row throws instead
     * of giving bad data. One such row ends the whole loop in refreshList. readUTF never returns
     * null, so decrypted fields are always non-null.
     */
    private VaultEntry decryptEntry(long id, byte[] nonce, byte[] encrypted, Timestamp updatedAt) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(vaultKey, "AES"), new GCMParameterSpec(128, nonce));
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(cipher.doFinal(encrypted)));
        return new VaultEntry(id, input.readUTF(), input.readUTF(), input.readUTF(), input.readUTF(), input.readUTF(), input.readUTF(), updatedAt);
    }

    private void refreshList() {
        tableModel.setRowCount(0);
        entriesById.clear();
        if (vaultKey == null) return;
        String query = searchField.getText().trim().toLowerCase(Locale.ROOT);
        try (Connection connection = openConnection(); Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery("SELECT ID,NONCE,CIPHER,UPDATED_AT FROM REX_PASSWORD_VAULT ORDER BY UPDATED_AT DESC")) {
            while (resultSet.next()) {
                VaultEntry entry = decryptEntry(resultSet.getLong(1), resultSet.getBytes(2), resultSet.getBytes(3), resultSet.getTimestamp(4));
                entriesById.put(entry.id, entry);
                String searchable = (entry.service + " " + entry.url + " " + entry.username + " " + entry.usedBy + " " + entry.notes).toLowerCase(Locale.ROOT);
                if (query.isEmpty() || searchable.contains(query)) {
                    tableModel.addRow(new Object[] { entry.id, entry.service, entry.username, entry.usedBy, entry.updatedAt });
                }
            }
            statusLabel.setText(tableModel.getRowCount() + " encrypted credential(s) · local H2 vault");
        } catch (Exception exception) {
            statusLabel.setText("Could not read vault: " + exception.getMessage());
        }
    }

    private void loadSelectedEntry() {
        int selected = entriesTable.getSelectedRow();
        if (selected < 0) return;
        // Without this conversion, clicking a row after sorting by a column would load a different
        // entry.
        int modelRow = entriesTable.convertRowIndexToModel(selected);
        // Column 0 holds the boxed ID put there by refreshList; reading it through Number gives
        // the long key.
        long id = ((Number) tableModel.getValueAt(modelRow, 0)).longValue();
        VaultEntry entry = entriesById.get(id);
        if (entry == null) return;
        selectedId = id;
        serviceField.setText(entry.service);
        urlField.setText(entry.url);
        usernameField.setText(entry.username);
        usedByField.setText(entry.usedBy);
        passwordField.setText(entry.password);
        notesArea.setText(entry.notes);
    }

    /**
     * Setting selectedId to null makes the next save an insert. clearSelection fires the selection
     * listener, but getSelectedRow is then -1, so loadSelectedEntry returns at once.
     */
    private void clearForm() {
        selectedId = null;
        entriesTable.clearSelection();
        serviceField.setText("");
        urlField.setText("");
        usernameField.setText("");
        usedByField.setText("");
        passwordField.setText("");
        seedField.setText("");
        notesArea.setText("");
        statusLabel.setText("New credential entry");
    }

    private void saveEntry() {
        if (vaultKey == null) { DialogStyler.showMessage(this, "Unlock the vault first."); return; }
        String service = serviceField.getText().trim();
        if (service.isEmpty()) { DialogStyler.showMessage(this, "Enter a website or service name."); return; }
        String url = urlField.getText().trim();
        if (!url.isEmpty() && !url.matches("(?i)^https?://.*")) url = "https://" + url;
        String password = new String(passwordField.getPassword());
        if (password.isEmpty()) { DialogStyler.showMessage(this, "Enter or generate a password."); return; }
        try {
            byte[] nonce = randomBytes(12);
            // -1 marks an unsaved entry. Neither the ID nor this timestamp goes into the
            // ciphertext; the row uses the database's CURRENT_TIMESTAMP, and refreshList reads
            // that back.
            VaultEntry entry = new VaultEntry(selectedId == null ? -1L : selectedId.longValue(), service, url, usernameField.getText().trim(),
                    usedByField.getText().trim(), password, notesArea.getText(), new Timestamp(System.currentTimeMillis()));
            byte[] encrypted = encryptEntry(entry, nonce);
            if (selectedId == null) {
                try (Connection connection = openConnection();
                     PreparedStatement statement = connection.prepareStatement("INSERT INTO REX_PASSWORD_VAULT(NONCE,CIPHER,UPDATED_AT) VALUES(?,?,CURRENT_TIMESTAMP)", Statement.RETURN_GENERATED_KEYS)) {
                    statement.setBytes(1, nonce);
                    statement.setBytes(2, encrypted);
                    statement.executeUpdate();
                    try (ResultSet keys = statement.getGeneratedKeys()) {
                        // Keeping the generated key means a second save from the same form updates
                        // this row instead of inserting a duplicate.
                        if (keys.next()) selectedId = keys.getLong(1);
                    }
                }
            } else {
                try (Connection connection = openConnection();
                     PreparedStatement statement = connection.prepareStatement("UPDATE REX_PASSWORD_VAULT SET NONCE=?,CIPHER=?,UPDATED_AT=CURRENT_TIMESTAMP WHERE ID=?")) {
                    statement.setBytes(1, nonce);
                    statement.setBytes(2, encrypted);
                    statement.setLong(3, selectedId);
                    statement.executeUpdate();
                }
            }
            // refreshList empties the table, so the selection disappears, but selectedId stays and
            // the form still edits the same entry. The status text set here replaces the count
            // message from the refresh.
            refreshList();
            statusLabel.setText("Credential encrypted and saved.");
        } catch (Exception exception) {
            statusLabel.setText("Save failed: " + exception.getMessage());
        }
    }

    /**
     * Does nothing when no entry is selected or the vault is locked. clearForm runs before the
     * refresh so that selectedId no longer points at the deleted row.
     */
    private void deleteEntry() {
        if (selectedId == null || vaultKey == null) return;
        int choice = DialogStyler.confirmTyped(this, "Permanently delete this encrypted credential?", "Delete credential", JOptionPane.YES_NO_OPTION);
        if (choice != JOptionPane.YES_OPTION) return;
        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement("DELETE FROM REX_PASSWORD_VAULT WHERE ID=?")) {
            statement.setLong(1, selectedId);
            statement.executeUpdate();
            clearForm();
            refreshList();
        } catch (Exception exception) {
            statusLabel.setText("Delete failed: " + exception.getMessage());
        }
    }

    /**
     * The seed keeps only ASCII letters and digits, cut to 8, then a hyphen. The alphabet has 67
     * characters and leaves out I, O, l, 0 and 1. For example, "My Dog!" gives "MyDog-" (6
     * characters) plus max(20, 26) = 26 random characters, 32 in all. Any seed yields 32, since
     * the prefix is at most 9 and 23 random characters follow, while no seed yields 24.
     */
    private void generatePassword() {
        String seed = seedField.getText().trim().replaceAll("[^A-Za-z0-9]", "");
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789!@#$%*-_+?";
        SecureRandom random = new SecureRandom();
        StringBuilder builder = new StringBuilder();
        if (!seed.isEmpty()) {
            builder.append(seed.length() > 8 ? seed.substring(0, 8) : seed).append('-');
        }
        int remaining = seed.isEmpty() ? 24 : Math.max(20, 32 - builder.length());
        for (int i = 0; i < remaining; i++) {
            builder.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        char[] generated = builder.toString().toCharArray();
        passwordField.setText(new String(generated));
        // Zeroes the char array copy once the field holds the text.
        Arrays.fill(generated, '\0');
        statusLabel.setText("Generated random strong password. A seed word is only a label/prefix, not the source of security.");
    }

    /**
     * An empty field does nothing. The null owner means no callback when another program later
     * replaces the clipboard contents.
     */
    private void copyPassword() {
        String password = new String(passwordField.getPassword());
        if (password.isEmpty()) return;
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(password), null);
        statusLabel.setText("Password copied to clipboard. Clear clipboard manually when finished.");
    }

    /**
     * Reads the form's URL field, not the saved entry, so unsaved edits are used. The https rule
     * is the same as in saveEntry. URI.create throws on a malformed string, and browse throws
     * where the desktop action is not supported; both are reported in the status label.
     */
    private void openWebsite() {
        String url = urlField.getText().trim();
        if (url.isEmpty()) { DialogStyler.showMessage(this, "This entry has no website URL."); return; }
        try {
            if (!url.matches("(?i)^https?://.*")) url = "https://" + url;
            Desktop.getDesktop().browse(URI.create(url));
        } catch (Exception exception) {
            statusLabel.setText("Could not open website: " + exception.getMessage());
        }
    }

    /**
     * Main keeps a screen once built, so reopening Password Manager while the vault is locked asks
     * for the master password here, after the screen shows.
     */
    void unlockIfLocked() {
        // Does nothing while the vault is unlocked, so reopening the screen then shows no prompt.
        if (vaultKey == null) SwingUtilities.invokeLater(this::unlockOrCreateVault);
    }

    /**
     * The key bytes are zeroed in place before the reference is dropped. This is the same array
     * the unlock path stored, so no copy of the key is left in it. The unlock prompt then opens
     * right away, and cancelling it leaves the vault locked.
     */
    private void lockVault() {
        if (vaultKey != null) Arrays.fill(vaultKey, (byte) 0);
        vaultKey = null;
        entriesById.clear();
        tableModel.setRowCount(0);
        clearForm();
        statusLabel.setText("Vault locked. Reopen Password Manager to unlock.");
        unlockOrCreateVault();
    }

    /**
     * Plain mutable holder of one decrypted credential; id is -1 until the entry has been saved.
     */
    private static final class VaultEntry {
        long id; String service, url, username, usedBy, password, notes; Timestamp updatedAt;
        VaultEntry(long id, String service, String url, String username, String usedBy, String password, String notes, Timestamp updatedAt) {
            this.id = id; this.service = service; this.url = url; this.username = username; this.usedBy = usedBy;
            this.password = password; this.notes = notes; this.updatedAt = updatedAt;
        }
    }
}
