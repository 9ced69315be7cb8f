/*
 * Builds a Swing panel for managing a list of user accounts that exists only for the session, with
 * a header of totals and five tabs: list, add, roles, permissions and activity log. All records
 * live in the users list. UserTableModel keeps a filtered view over those same record objects, and
 * the create, update and toggle handlers call applyFilters, which rebuilds that view, recounts the
 * totals and reloads the table. Reloading a JTable's data clears its selection, so those handlers
 * then reselect the edited record, and the selection listener refills the detail fields from it.
 * applyTheme recolours the whole component tree from one light or dark flag and runs again on
 * every tab switch. Each action adds a timestamped line to activityLog, which is shown newest
 * first.
 */
package com.solbeza;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

/**
 * All state is held in fields so that handlers on different tabs share it. The detail fields
 * mirror the selected table row, the new-user fields feed createUser, and the colour fields are
 * refilled by applyTheme and read by the cell renderers when they paint.
 */
public final class UserManagementPanel extends JPanel {
    /**
     * Both role combos share this array. Its strings must match the ones compared in applyFilters
     * and in RoleStatusRenderer, and roleFilter repeats them after its "All Roles" entry.
     */
    private static final String[] ROLE_OPTIONS = {"Administrator", "Operator", "User", "Support"};
    /**
     * Master list of records in insertion order. Filtering never removes from it; the table model
     * only builds sublists that reference these same objects.
     */
    private final List<UserRecord> users = new ArrayList<>();
    /**
     * Kept oldest first; refreshLog walks it backwards so the text area shows the newest entry at
     * the top.
     */
    private final List<String> activityLog = new ArrayList<>();
    private final JTabbedPane tabs = new JTabbedPane();
    private final UserTableModel tableModel = new UserTableModel();
    private final JTable userTable = new JTable(tableModel);
    private final JTextField searchField = new JTextField();
    private final JComboBox<String> roleFilter = new JComboBox<>(new String[] {"All Roles", "Administrator", "Operator", "User", "Support"});
    private final JComboBox<String> statusFilter = new JComboBox<>(new String[] {"All Status", "Active", "Inactive"});
    /**
     * The starting texts of these three labels are replaced by updateCounts the first time
     * applyFilters runs from applyTheme.
     */
    private final JLabel totalUsersLabel = new JLabel("1");
    private final JLabel activeUsersLabel = new JLabel("1");
    private final JLabel inactiveUsersLabel = new JLabel("0");
    private final JLabel avatarLabel = new JLabel();
    private final JTextField fullNameField = new JTextField();
    private final JTextField usernameField = new JTextField();
    private final JTextField emailField = new JTextField();
    private final JComboBox<String> roleCombo = new JComboBox<>(ROLE_OPTIONS);
    private final JComboBox<String> statusCombo = new JComboBox<>(new String[] {"Active", "Inactive"});
    private final JLabel detailHintLabel = new JLabel("Select a user from the list.");
    private final JTextField newFullNameField = new JTextField();
    private final JTextField newUsernameField = new JTextField();
    private final JTextField newEmailField = new JTextField();
    private final JComboBox<String> newRoleCombo = new JComboBox<>(ROLE_OPTIONS);
    private final JComboBox<String> newStatusCombo = new JComboBox<>(new String[] {"Active", "Inactive"});
    private final JPasswordField newPasswordField = new JPasswordField();
    private final JPasswordField confirmPasswordField = new JPasswordField();
    private final JLabel photoStatusLabel = new JLabel("No photo selected");
    private final JTextArea activityLogArea = new JTextArea();
    /**
     * Image picked on the Add New User tab, held until createUser attaches it to the new record;
     * clearNewUserForm sets it back to null.
     */
    private BufferedImage pendingPhoto;
    private int selectedTab = 0;
    /**
     * Stays false until the constructor's applyTheme call, so anything built before then (cards,
     * scroll borders, scroll bar styling) uses the dark values.
     */
    private boolean lightMode;
    /**
     * These colours are null until applyTheme first runs. Renderers and ThemedButton read them at
     * paint time, so nothing may be painted before the constructor finishes.
     */
    private Color backgroundColor;
    private Color surfaceColor;
    private Color inputColor;
    private Color textColor;
    private Color mutedTextColor;
    private Color borderColor;
    private Color accentColor;
    private Color headerColor;
    private Color hoverColor;
    private Color selectionColor;
    private Color activeColor;
    private Color inactiveColor;
    /**
     * Set while loadSelectedUser copies a record into the detail controls. Any nested call that
     * arrives during that time returns at once instead of reloading halfway through.
     */
    private boolean updatingDetails;

    /**
     * Order matters here. The seed record and the log line must exist before the tabs are built,
     * because createLogsTab renders the log. The table setup comes next, and applyTheme runs last,
     * when the full component tree exists to be walked.
     */
    public UserManagementPanel() {
        setLayout(new BorderLayout(0, 14));
        setOpaque(false);
        setBorder(new EmptyBorder(8, 0, 22, 0));
        // Seed record with no photo and no password hash, so its detail hint reads that no
        // password was set.
        users.add(new UserRecord("Admin User", "admin", "admin@userdesk.example", "Administrator", true, "Current session", null, null));
        activityLog.add("User Management opened \u2014 current session");
        add(createHeader(), BorderLayout.NORTH);
        add(createTabs(), BorderLayout.CENTER);
        userTable.setRowHeight(38);
        userTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // With no row sorter, view and model row indexes are equal. The convertRowIndex calls
        // below still work if a sorter is added later.
        userTable.setAutoCreateRowSorter(false);
        // Ignores the intermediate events of a drag or keyboard change and loads details once the
        // selection settles. It also fires when a data reload clears the selection, which resets
        // the hint text.
        userTable.getSelectionModel().addListSelectionListener(event -> {
            if (!event.getValueIsAdjusting()) loadSelectedUser();
        });
        // Indexes 0 to 6 follow UserTableModel's column order: number, photo, name, username,
        // role, status, last login.
        userTable.getColumnModel().getColumn(0).setPreferredWidth(30);
        userTable.getColumnModel().getColumn(1).setPreferredWidth(50);
        userTable.getColumnModel().getColumn(2).setPreferredWidth(130);
        userTable.getColumnModel().getColumn(3).setPreferredWidth(90);
        userTable.getColumnModel().getColumn(4).setPreferredWidth(110);
        userTable.getColumnModel().getColumn(5).setPreferredWidth(75);
        userTable.getColumnModel().getColumn(6).setPreferredWidth(130);
        // Column 1 holds the whole UserRecord, which AvatarCellRenderer turns into an icon;
        // columns 4 and 5 get the badge renderer.
        userTable.getColumnModel().getColumn(1).setCellRenderer(new AvatarCellRenderer());
        userTable.getColumnModel().getColumn(4).setCellRenderer(new RoleStatusRenderer());
        userTable.getColumnModel().getColumn(5).setCellRenderer(new RoleStatusRenderer());
        userTable.getTableHeader().setReorderingAllowed(false);
        userTable.getTableHeader().setFont(FontManager.defaultFont(Font.BOLD, 12));
        userTable.getTableHeader().setPreferredSize(new Dimension(10, 34));
        userTable.setFillsViewportHeight(true);
        // The table model copied users while that list was still empty, during field setup. This
        // call's applyFilters is what first puts the seeded admin into the visible rows, and it
        // also fills the colour fields.
        applyTheme(Main.isLightMode());
        // Only works after applyTheme has filled the visible rows; selecting row 0 triggers
        // loadSelectedUser for the seeded admin.
        if (!users.isEmpty()) userTable.setRowSelectionInterval(0, 0);
    }

    private JPanel createHeader() {
        JPanel panel = new JPanel(new BorderLayout(14, 10));
        panel.setOpaque(false);
        JPanel titleRow = new JPanel(new BorderLayout(12, 0));
        titleRow.setOpaque(false);
        JLabel iconLabel = new JLabel(new DefaultAvatarIcon(44));
        JPanel titleBlock = new JPanel();
        titleBlock.setOpaque(false);
        titleBlock.setLayout(new BoxLayout(titleBlock, BoxLayout.Y_AXIS));
        JLabel titleLabel = new JLabel("User Management");
        titleLabel.setFont(FontManager.defaultFont(Font.BOLD, 25));
        JLabel subtitleLabel = new JLabel("Create and manage users, profiles, roles, permissions and access.");
        subtitleLabel.setFont(FontManager.defaultFont(Font.PLAIN, 12));
        // This client property is a marker: applyThemeTo paints any label carrying it in
        // mutedTextColor instead of textColor.
        subtitleLabel.putClientProperty("rexUserMuted", Boolean.TRUE);
        titleBlock.add(titleLabel);
        titleBlock.add(Box.createVerticalStrut(3));
        titleBlock.add(subtitleLabel);
        titleRow.add(iconLabel, BorderLayout.WEST);
        titleRow.add(titleBlock, BorderLayout.CENTER);
        JButton referenceButton = createButton("Design Reference", false);
        referenceButton.addActionListener(event -> showDesignReference());
        titleRow.add(referenceButton, BorderLayout.EAST);
        JPanel statsRow = new JPanel(new GridLayout(1, 3, 10, 0));
        statsRow.setOpaque(false);
        // The three value labels are fields, so updateCounts can change their text after the
        // header is built.
        statsRow.add(createStatCard("Total Users", totalUsersLabel, new Color(0, 116, 220)));
        statsRow.add(createStatCard("Active Users", activeUsersLabel, new Color(0, 145, 103)));
        statsRow.add(createStatCard("Inactive Users", inactiveUsersLabel, new Color(208, 54, 80)));
        JPanel noticeRow = new JPanel(new BorderLayout());
        noticeRow.setOpaque(false);
        noticeRow.setBorder(new EmptyBorder(0, 2, 0, 2));
        JLabel noticeLabel = new JLabel("UI preview \u2014 user records are held for this session; persistent account storage will be integrated in the database phase.");
        noticeLabel.setFont(FontManager.defaultFont(Font.PLAIN, 11));
        noticeLabel.putClientProperty("rexUserMuted", Boolean.TRUE);
        noticeRow.add(noticeLabel, BorderLayout.CENTER);
        panel.add(titleRow, BorderLayout.NORTH);
        panel.add(statsRow, BorderLayout.CENTER);
        panel.add(noticeRow, BorderLayout.SOUTH);
        return panel;
    }

    /**
     * Builds a surface-marked panel with a small muted title above a large value label. Its
     * EmptyBorder means applyThemeTo never gives it a line border.
     */
    private JPanel createStatCard(String title, JLabel valueLabel, Color color) {
        JPanel panel = new JPanel(new BorderLayout(8, 4));
        panel.putClientProperty("rexUserSurface", Boolean.TRUE);
        panel.setBorder(new EmptyBorder(10, 14, 10, 14));
        JLabel titleLabel = new JLabel(title);
        titleLabel.setFont(FontManager.defaultFont(Font.PLAIN, 11));
        titleLabel.putClientProperty("rexUserMuted", Boolean.TRUE);
        valueLabel.setFont(FontManager.defaultFont(Font.BOLD, 21));
        valueLabel.setForeground(color);
        panel.add(titleLabel, BorderLayout.NORTH);
        panel.add(valueLabel, BorderLayout.CENTER);
        return panel;
    }

    /**
     * Tab order fixes the indexes used elsewhere: 0 is used by createUser, 1 by the Add button and
     * 3 by the role cards. Reordering these addTab calls would send those jumps to the wrong tab.
     */
    private JTabbedPane createTabs() {
        tabs.addTab("User List", createUserListTab());
        tabs.addTab("Add New User", createAddUserTab());
        tabs.addTab("User Roles", createRolesTab());
        tabs.addTab("Permissions", createPermissionsTab());
        tabs.addTab("Activity Logs", createLogsTab());
        // Every tab switch re-runs applyTheme, which refilters the table and so clears the row
        // selection. Code that switches tabs must therefore reselect afterwards, as createUser
        // does.
        tabs.addChangeListener(event -> {
            selectedTab = tabs.getSelectedIndex();
            applyTheme(lightMode);
        });
        return tabs;
    }

    private JPanel createUserListTab() {
        JPanel panel = createCard();
        panel.setLayout(new BorderLayout(10, 10));
        panel.setBorder(new EmptyBorder(12, 10, 12, 10));
        JPanel searchRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        searchRow.setOpaque(false);
        searchField.setPreferredSize(new Dimension(220, 34));
        searchField.setToolTipText("Search name, username, email or role");
        roleFilter.setPreferredSize(new Dimension(130, 34));
        statusFilter.setPreferredSize(new Dimension(115, 34));
        JButton refreshButton = createButton("Refresh", false);
        refreshButton.addActionListener(event -> applyFilters());
        JButton addButton = createButton("+ Add New User", true);
        addButton.addActionListener(event -> tabs.setSelectedIndex(1));
        // Each insert or removal re-runs the filter, including the programmatic setText("") in
        // createUser, so the list follows the search box keystroke by keystroke.
        searchField.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent event) { applyFilters(); }
            @Override public void removeUpdate(DocumentEvent event) { applyFilters(); }
            @Override public void changedUpdate(DocumentEvent event) { applyFilters(); }
        });
        // These combo listeners also fire when createUser resets the filters with setSelectedItem,
        // so each reset refilters once.
        roleFilter.addActionListener(event -> applyFilters());
        statusFilter.addActionListener(event -> applyFilters());
        searchRow.add(searchField);
        searchRow.add(roleFilter);
        searchRow.add(statusFilter);
        searchRow.add(refreshButton);
        searchRow.add(addButton);
        userTable.setModel(tableModel);
        JScrollPane tableScroll = new JScrollPane(userTable);
        // This runs from the constructor before applyTheme, while the borderColor field is still
        // null. borderColor() gives the same colour computed from lightMode, and applyThemeTo later
        // replaces the border anyway.
        tableScroll.setBorder(new LineBorder(borderColor(), 1, true));
        tableScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        tableScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        // The scroll pane is styled now and again by applyThemeTo, which replaces its border and
        // re-styles its scroll bars on every theme pass.
        UiSupport.styleScrollPane(tableScroll, 16);
        UiSupport.styleScrollBars(tableScroll, lightMode);
        JPanel tablePanel = new JPanel(new BorderLayout());
        tablePanel.setOpaque(false);
        tablePanel.add(tableScroll, BorderLayout.CENTER);
        JPanel detailsPanel = createDetailsPanel();
        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, tablePanel, detailsPanel);
        splitPane.setOpaque(false);
        splitPane.setBorder(null);
        // A resize weight of 0.68 gives the table side 68% of any extra width when the split pane
        // grows, and the details side the rest.
        splitPane.setResizeWeight(0.68);
        splitPane.setDividerLocation(0.68);
        splitPane.setContinuousLayout(true);
        splitPane.setOneTouchExpandable(false);
        splitPane.setMinimumSize(new Dimension(300, 330));
        panel.add(searchRow, BorderLayout.NORTH);
        panel.add(splitPane, BorderLayout.CENTER);
        panel.setPreferredSize(new Dimension(850, 430));
        return panel;
    }

    /**
     * The detail form edits the record that is selected in the table. loadSelectedUser fills it,
     * and the three buttons act on getSelectedUser() at the time they are clicked.
     */
    private JPanel createDetailsPanel() {
        JPanel panel = createCard();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(new EmptyBorder(14, 14, 14, 14));
        JLabel detailsTitle = new JLabel("User Details");
        detailsTitle.setFont(FontManager.defaultFont(Font.BOLD, 15));
        detailsTitle.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.add(detailsTitle);
        panel.add(Box.createVerticalStrut(10));
        JPanel photoRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        photoRow.setOpaque(false);
        avatarLabel.setPreferredSize(new Dimension(72, 72));
        photoRow.add(avatarLabel);
        JButton photoButton = createButton("Add / Change Photo", false);
        // Works on the selected record right away, unlike the photo chooser on the Add tab, which
        // only stores pendingPhoto.
        photoButton.addActionListener(event -> changeUserPhoto());
        JPanel photoButtonBox = new JPanel();
        photoButtonBox.setOpaque(false);
        photoButtonBox.setLayout(new BoxLayout(photoButtonBox, BoxLayout.Y_AXIS));
        photoButtonBox.add(photoButton);
        photoButtonBox.add(Box.createVerticalStrut(4));
        JLabel photoHint = new JLabel("PNG or JPG");
        photoHint.setFont(FontManager.defaultFont(Font.PLAIN, 10));
        photoHint.putClientProperty("rexUserMuted", Boolean.TRUE);
        photoButtonBox.add(photoHint);
        photoRow.add(photoButtonBox);
        panel.add(photoRow);
        panel.add(Box.createVerticalStrut(8));
        panel.add(createFieldLabel("Full Name"));
        panel.add(fullNameField);
        panel.add(createFieldLabel("Username"));
        panel.add(usernameField);
        panel.add(createFieldLabel("Email"));
        panel.add(emailField);
        panel.add(createFieldLabel("Role"));
        panel.add(roleCombo);
        panel.add(createFieldLabel("Status"));
        panel.add(statusCombo);
        // An unlimited maximum width lets the vertical BoxLayout stretch each input across the
        // panel, while capping height at 33 stops them from growing taller.
        for (JComponent component : new JComponent[] {fullNameField, usernameField, emailField, roleCombo, statusCombo}) {
            component.setMaximumSize(new Dimension(Integer.MAX_VALUE, 33));
            component.setPreferredSize(new Dimension(180, 33));
        }
        panel.add(Box.createVerticalStrut(8));
        JButton updateButton = createButton("Update User", true);
        updateButton.setAlignmentX(Component.LEFT_ALIGNMENT);
        updateButton.addActionListener(event -> updateUser());
        panel.add(updateButton);
        panel.add(Box.createVerticalStrut(6));
        JButton passwordButton = createButton("Set / Reset Password", false);
        passwordButton.setAlignmentX(Component.LEFT_ALIGNMENT);
        passwordButton.addActionListener(event -> setPassword());
        panel.add(passwordButton);
        panel.add(Box.createVerticalStrut(4));
        JButton toggleButton = createButton("Toggle Active Status", false);
        toggleButton.setAlignmentX(Component.LEFT_ALIGNMENT);
        toggleButton.addActionListener(event -> toggleActive());
        panel.add(toggleButton);
        panel.add(Box.createVerticalStrut(5));
        detailHintLabel.setFont(FontManager.defaultFont(Font.PLAIN, 10));
        detailHintLabel.putClientProperty("rexUserMuted", Boolean.TRUE);
        detailHintLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.add(detailHintLabel);
        return panel;
    }

    /**
     * Two-column layout: the GridBag form fills the centre and the photo card with the Create User
     * button sits on the east side.
     */
    private JPanel createAddUserTab() {
        JPanel panel = createCard();
        panel.setLayout(new BorderLayout(18, 10));
        panel.setBorder(new EmptyBorder(18, 20, 18, 20));
        JPanel formPanel = new JPanel(new GridBagLayout());
        formPanel.setOpaque(false);
        // One constraints object is reused for every cell. Only gridy changes, so all rows stay in
        // column 0 with each label directly above its field, and the shared weightx and fill make
        // the fields span the form's width.
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.insets = new Insets(5, 5, 5, 5);
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1.0;
        constraints.gridx = 0;
        constraints.gridy = 0;
        formPanel.add(createFieldLabel("Full Name"), constraints);
        constraints.gridy++;
        formPanel.add(newFullNameField, constraints);
        constraints.gridy++;
        formPanel.add(createFieldLabel("Username"), constraints);
        constraints.gridy++;
        formPanel.add(newUsernameField, constraints);
        constraints.gridy++;
        formPanel.add(createFieldLabel("Email"), constraints);
        constraints.gridy++;
        formPanel.add(newEmailField, constraints);
        constraints.gridy++;
        formPanel.add(createFieldLabel("Role"), constraints);
        constraints.gridy++;
        formPanel.add(newRoleCombo, constraints);
        constraints.gridy++;
        formPanel.add(createFieldLabel("Status"), constraints);
        constraints.gridy++;
        formPanel.add(newStatusCombo, constraints);
        constraints.gridy++;
        formPanel.add(createFieldLabel("Initial Password"), constraints);
        constraints.gridy++;
        formPanel.add(newPasswordField, constraints);
        constraints.gridy++;
        formPanel.add(createFieldLabel("Confirm Password"), constraints);
        constraints.gridy++;
        formPanel.add(confirmPasswordField, constraints);
        // Sets one preferred width for all seven inputs so they line up. GridBag's horizontal fill
        // still widens them to the column.
        JComponent[] fields = new JComponent[] {newFullNameField, newUsernameField, newEmailField, newRoleCombo, newStatusCombo, newPasswordField, confirmPasswordField};
        for (JComponent field : fields) field.setPreferredSize(new Dimension(360, 34));
        JPanel photoCard = createCard();
        photoCard.setLayout(new BoxLayout(photoCard, BoxLayout.Y_AXIS));
        photoCard.setBorder(new EmptyBorder(20, 18, 20, 18));
        // The preview is local to this tab; choosePhoto gets it as an argument instead of through
        // a field.
        PhotoPanel photoPanel = new PhotoPanel();
        photoPanel.setPreferredSize(new Dimension(116, 116));
        photoPanel.setMaximumSize(new Dimension(116, 116));
        photoPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
        photoCard.add(photoPanel);
        photoStatusLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        photoStatusLabel.setFont(FontManager.defaultFont(Font.PLAIN, 11));
        photoStatusLabel.putClientProperty("rexUserMuted", Boolean.TRUE);
        photoCard.add(Box.createVerticalStrut(8));
        photoCard.add(photoStatusLabel);
        photoCard.add(Box.createVerticalStrut(10));
        JButton choosePhotoButton = createButton("Choose Profile Photo", false);
        choosePhotoButton.setAlignmentX(Component.CENTER_ALIGNMENT);
        choosePhotoButton.addActionListener(event -> choosePhoto(photoPanel));
        photoCard.add(choosePhotoButton);
        photoCard.add(Box.createVerticalGlue());
        // Sits below the vertical glue, so the note stays at the bottom of the photo card however
        // tall the card grows.
        JLabel passwordNote = new JLabel("Initial password is required. Accounts are session-only until persistent account storage is enabled.");
        passwordNote.setFont(FontManager.defaultFont(Font.PLAIN, 11));
        passwordNote.putClientProperty("rexUserMuted", Boolean.TRUE);
        photoCard.add(passwordNote);
        JPanel southWrapper = new JPanel(new BorderLayout(0, 10));
        southWrapper.setOpaque(false);
        southWrapper.add(photoCard, BorderLayout.CENTER);
        JButton createUserButton = createButton("Create User", true);
        createUserButton.addActionListener(event -> createUser());
        southWrapper.add(createUserButton, BorderLayout.SOUTH);
        panel.add(formPanel, BorderLayout.CENTER);
        panel.add(southWrapper, BorderLayout.EAST);
        panel.setPreferredSize(new Dimension(850, 480));
        return panel;
    }

    private JPanel createRolesTab() {
        JPanel panel = createCard();
        panel.setLayout(new BorderLayout(12, 12));
        panel.setBorder(new EmptyBorder(16, 16, 16, 16));
        panel.add(createTabHeader("User Roles", "Starter role templates for the upcoming permissions phase."), BorderLayout.NORTH);
        JPanel grid = new JPanel(new GridLayout(0, 2, 12, 12));
        grid.setOpaque(false);
        // Each row holds a role name, a description and a third entry that the loop never reads.
        for (String[] row : new String[][] {
                {"Administrator", "Full local application administration", "#"},
                {"Operator", "Run approved operational protection tools", "#"},
                {"User", "Use permitted tools and personal workspace", "#"},
                {"Support", "Review support and troubleshooting tools", "#"}}) {
            JPanel card = createCard();
            card.setLayout(new BorderLayout(8, 6));
            card.setBorder(new EmptyBorder(16, 16, 16, 16));
            JLabel nameLabel = new JLabel(row[0]);
            nameLabel.setFont(FontManager.defaultFont(Font.BOLD, 16));
            // The HTML div with a fixed width makes the JLabel wrap long descriptions at about 240
            // pixels instead of widening the card.
            JLabel descLabel = new JLabel("<html><div style='width:240px'>" + row[1] + "</div></html>");
            descLabel.setFont(FontManager.defaultFont(Font.PLAIN, 12));
            descLabel.putClientProperty("rexUserMuted", Boolean.TRUE);
            JButton configureButton = createButton("Configure permissions", false);
            // Index 3 is the Permissions tab, as set in createTabs.
            configureButton.addActionListener(event -> tabs.setSelectedIndex(3));
            card.add(nameLabel, BorderLayout.NORTH);
            card.add(descLabel, BorderLayout.CENTER);
            card.add(configureButton, BorderLayout.SOUTH);
            grid.add(card);
        }
        panel.add(grid, BorderLayout.CENTER);
        panel.setPreferredSize(new Dimension(850, 390));
        return panel;
    }

    private JPanel createPermissionsTab() {
        JPanel panel = createCard();
        panel.setLayout(new BorderLayout(12, 12));
        panel.setBorder(new EmptyBorder(16, 16, 16, 16));
        panel.add(createTabHeader("Permissions", "Select the permissions to review for the selected role. Changes are session-only."), BorderLayout.NORTH);
        JPanel grid = new JPanel(new GridLayout(0, 2, 10, 8));
        grid.setOpaque(false);
        String[] permissionNames = new String[] {
                "Open Dashboard", "Run Threat Scanner", "Manage USB Protection", "Manage Website Rules", "Manage User Accounts",
                "Change User Roles", "View Activity Logs", "Use Password Manager", "Manage Settings", "Run File Utilities"};
        for (int i = 0; i < permissionNames.length; i++) {
            // The first four permissions start checked, since i < 4 is true only for indexes 0 to
            // 3.
            JCheckBox checkBox = new JCheckBox(permissionNames[i], i < 4);
            checkBox.setOpaque(false);
            checkBox.setFont(FontManager.defaultFont(Font.PLAIN, 13));
            grid.add(checkBox);
        }
        JScrollPane scroll = new JScrollPane(grid);
        scroll.setBorder(new LineBorder(borderColor(), 1, true));
        scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        UiSupport.styleScrollBars(scroll, lightMode);
        JButton applyButton = createButton("Apply to Selected Role (Session Only)", true);
        // The button reads none of the check boxes. It only adds a log entry and shows a notice.
        applyButton.addActionListener(event -> {
            logActivity("Permission configuration edited in session");
            DialogStyler.showTitledMessage(this, "Permission choices are held for this session only. Database-backed access enforcement is planned for the later account phase.", "Permissions", JOptionPane.INFORMATION_MESSAGE);
        });
        panel.add(scroll, BorderLayout.CENTER);
        panel.add(applyButton, BorderLayout.SOUTH);
        panel.setPreferredSize(new Dimension(850, 390));
        return panel;
    }

    private JPanel createLogsTab() {
        JPanel panel = createCard();
        panel.setLayout(new BorderLayout(10, 10));
        panel.setBorder(new EmptyBorder(16, 16, 16, 16));
        panel.add(createTabHeader("Activity Logs", "Recent user-management actions in this application session."), BorderLayout.NORTH);
        activityLogArea.setEditable(false);
        activityLogArea.setFont(new Font("Consolas", Font.PLAIN, 12));
        JScrollPane logScroll = new JScrollPane(activityLogArea);
        // Uses borderColor() because the borderColor field may still be null while the tabs are
        // being built.
        logScroll.setBorder(new LineBorder(borderColor(), 1, true));
        logScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        UiSupport.styleScrollBars(logScroll, lightMode);
        JButton refreshButton = createButton("Refresh Logs", false);
        refreshButton.addActionListener(event -> refreshLog());
        panel.add(logScroll, BorderLayout.CENTER);
        panel.add(refreshButton, BorderLayout.SOUTH);
        panel.setPreferredSize(new Dimension(850, 390));
        // Fills the log area once at build time so the constructor's opening entry is visible
        // before any action.
        refreshLog();
        return panel;
    }

    /**
     * Shared title block for the roles, permissions and logs tabs. The subtitle carries the muted
     * marker.
     */
    private JPanel createTabHeader(String title, String subtitle) {
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        JLabel titleLabel = new JLabel(title);
        titleLabel.setFont(FontManager.defaultFont(Font.BOLD, 18));
        JLabel subtitleLabel = new JLabel(subtitle);
        subtitleLabel.setFont(FontManager.defaultFont(Font.PLAIN, 12));
        subtitleLabel.putClientProperty("rexUserMuted", Boolean.TRUE);
        panel.add(titleLabel);
        panel.add(Box.createVerticalStrut(4));
        panel.add(subtitleLabel);
        return panel;
    }

    /**
     * Card panels carry the surface marker, so applyThemeTo makes them opaque with surfaceColor
     * and, while their border is still a LineBorder, renews it in the current borderColor. Callers
     * that swap in an EmptyBorder opt out of that outline.
     */
    private JPanel createCard() {
        JPanel panel = new JPanel();
        panel.putClientProperty("rexUserSurface", Boolean.TRUE);
        panel.setBorder(new LineBorder(borderColor(), 1, true));
        return panel;
    }

    private JLabel createFieldLabel(String text) {
        JLabel label = new JLabel(text);
        label.setFont(FontManager.defaultFont(Font.BOLD, 11));
        label.putClientProperty("rexUserMuted", Boolean.TRUE);
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        return label;
    }

    /**
     * Every button here is a ThemedButton, so applyThemeTo can find it by type and hand it
     * colours.
     */
    private JButton createButton(String text, boolean primary) {
        return new ThemedButton(text, primary);
    }

    /**
     * A record stays visible only if all three tests pass. The search text is matched against
     * name, username, email and role joined by spaces, all in lower case. For example, the search
     * "op" keeps every Operator, because the role is part of that joined text. For status,
     * "Active" keeps records where true == active and "Inactive" keeps those where false ==
     * active.
     */
    private void applyFilters() {
        String search = searchField.getText().trim().toLowerCase(Locale.ROOT);
        String role = String.valueOf(roleFilter.getSelectedItem());
        String status = String.valueOf(statusFilter.getSelectedItem());
        tableModel.filter(user -> (search.isEmpty()
                || (user.fullName + " " + user.username + " " + user.email + " " + user.role).toLowerCase(Locale.ROOT).contains(search))
                && ("All Roles".equals(role) || role.equals(user.role))
                && ("All Status".equals(status) || ("Active".equals(status)) == user.active));
        // Totals are counted over the full users list, not the filtered rows, so the header does
        // not change while searching.
        updateCounts();
    }

    private void updateCounts() {
        totalUsersLabel.setText(String.valueOf(users.size()));
        activeUsersLabel.setText(String.valueOf(users.stream().filter(user -> user.active).count()));
        inactiveUsersLabel.setText(String.valueOf(users.stream().filter(user -> !user.active).count()));
    }

    /**
     * Copies the selected record into the detail controls. With no selection it only resets the
     * hint and leaves the last values in the fields.
     */
    private void loadSelectedUser() {
        if (updatingDetails) return;
        UserRecord user = getSelectedUser();
        if (user == null) {
            detailHintLabel.setText("Select a user from the list.");
            return;
        }
        updatingDetails = true;
        fullNameField.setText(user.fullName);
        usernameField.setText(user.username);
        emailField.setText(user.email);
        roleCombo.setSelectedItem(user.role);
        statusCombo.setSelectedItem(user.active ? "Active" : "Inactive");
        avatarLabel.setIcon(new AvatarIcon(user.fullName, user.photo, 72, lightMode));
        avatarLabel.setText("");
        // The hint shows only whether passwordHash is set; the hash itself is never displayed.
        detailHintLabel.setText(user.passwordHash == null ? "No password was set in this session." : "A session-only password hash is set.");
        updatingDetails = false;
    }

    private UserRecord getSelectedUser() {
        int selectedRow = userTable.getSelectedRow();
        if (selectedRow < 0) return null;
        // Turns a view row into a model row before the lookup. getUserAt returns null for an index
        // outside the visible rows.
        int modelRow = userTable.convertRowIndexToModel(selectedRow);
        return tableModel.getUserAt(modelRow);
    }

    private void selectUser(UserRecord user) {
        // UserRecord does not override equals, so indexOf finds this exact object. A record hidden
        // by the current filter is not selected, and the method returns without doing anything.
        int modelIndex = tableModel.visibleUsers.indexOf(user);
        if (modelIndex < 0) return;
        int viewIndex = userTable.convertRowIndexToView(modelIndex);
        if (viewIndex >= 0) userTable.setRowSelectionInterval(viewIndex, viewIndex);
    }

    /**
     * Saves the detail form into the selected record. The required fields and the username
     * uniqueness check must pass before anything is changed, so a rejected edit leaves the record
     * as it was.
     */
    private void updateUser() {
        UserRecord user = getSelectedUser();
        if (user == null) {
            showError("Select a user before updating.");
            return;
        }
        String fullName = fullNameField.getText().trim();
        String username = usernameField.getText().trim();
        String email = emailField.getText().trim();
        if (fullName.isEmpty() || username.isEmpty()) {
            showError("Full Name and Username are required.");
            return;
        }
        // The other != user test excludes the record being edited, so saving it with its own
        // username, even in different case, is allowed. Any other record with that name, compared
        // without regard to case, blocks the save.
        if (users.stream().anyMatch(other -> other != user && other.username.equalsIgnoreCase(username))) {
            showError("That username is already in this session.");
            return;
        }
        user.fullName = fullName;
        user.username = username;
        user.email = email;
        user.role = String.valueOf(roleCombo.getSelectedItem());
        user.active = "Active".equals(statusCombo.getSelectedItem());
        logActivity("Updated profile: " + user.username);
        // Refiltering clears the table selection. selectUser restores it, and loadSelectedUser
        // then reloads the fields from the saved values. If the edit makes the record fail the
        // current filter, selectUser finds no row and the selection stays empty.
        applyFilters();
        tableModel.fireTableDataChanged();
        selectUser(user);
        loadSelectedUser();
    }

    /**
     * Flips the active flag of the selected record and refreshes the table, counts and details the
     * same way updateUser does.
     */
    private void toggleActive() {
        UserRecord user = getSelectedUser();
        if (user == null) {
            showError("Select a user first.");
            return;
        }
        // A record whose username is "admin", in any case, cannot be switched off while active. An
        // inactive one can still be switched back on.
        if ("admin".equalsIgnoreCase(user.username) && user.active) {
            showError("The current administrator cannot be deactivated in this UI phase.");
            return;
        }
        user.active = !user.active;
        logActivity((user.active ? "Activated: " : "Deactivated: ") + user.username);
        applyFilters();
        tableModel.fireTableDataChanged();
        selectUser(user);
        loadSelectedUser();
    }

    /**
     * Checks run in order: name and username, then a non-empty password, then a matching
     * confirmation, then a unique username. The first failure shows its message and returns before
     * any record is created.
     */
    private void createUser() {
        String fullName = newFullNameField.getText().trim();
        String username = newUsernameField.getText().trim();
        String email = newEmailField.getText().trim();
        char[] password = newPasswordField.getPassword();
        char[] confirmation = confirmPasswordField.getPassword();
        if (fullName.isBlank() || username.isBlank()) {
            showError("Full Name and Username are required.");
            return;
        }
        if (password.length == 0) {
            showError("Set an initial password for this user.");
            return;
        }
        // Arrays.equals compares length and each char, so "abc" against "abcd" fails here, as does
        // an empty confirmation against a non-empty password.
        if (!Arrays.equals(password, confirmation)) {
            showError("Password and confirmation do not match.");
            return;
        }
        // Compared without regard to case, so "Admin" is refused while the seeded "admin" exists.
        if (users.stream().anyMatch(other -> other.username.equalsIgnoreCase(username))) {
            showError("That username already exists in this session.");
            return;
        }
        // The hash is computed while the record is built, and hashPassword zeroes the password
        // array at that point. The new record starts with the placeholder last-login text and
        // whatever photo is pending.
        UserRecord user = new UserRecord(fullName, username, email, String.valueOf(newRoleCombo.getSelectedItem()),
                "Active".equals(newStatusCombo.getSelectedItem()), "Not yet signed in", pendingPhoto, hashPassword(password));
        users.add(user);
        logActivity("Created session user: " + username);
        clearNewUserForm();
        // Resetting search and filters ensures the new record can pass the filter, so selectUser
        // further down can find its row.
        searchField.setText("");
        roleFilter.setSelectedItem("All Roles");
        statusFilter.setSelectedItem("All Status");
        applyFilters();
        tableModel.fireTableDataChanged();
        updateCounts();
        // Switching tabs fires the change listener, which re-runs applyTheme and clears the
        // selection. selectUser must therefore come after this line to leave the new user
        // selected.
        tabs.setSelectedIndex(0);
        selectUser(user);
        DialogStyler.showTitledMessage(this, "User created for this session. Persistent account storage and login integration will be added in the later database phase.", "User Created", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Returns the Add tab to its defaults: role User and status Active. The PhotoPanel keeps
     * drawing the last chosen image, because only pendingPhoto and the status label are reset.
     */
    private void clearNewUserForm() {
        newFullNameField.setText("");
        newUsernameField.setText("");
        newEmailField.setText("");
        newPasswordField.setText("");
        confirmPasswordField.setText("");
        newRoleCombo.setSelectedItem("User");
        newStatusCombo.setSelectedItem("Active");
        pendingPhoto = null;
        photoStatusLabel.setText("No photo selected");
    }

    /**
     * A cancelled or failed choice returns before any state changes, so an earlier pending photo
     * stays in place.
     */
    private void choosePhoto(PhotoPanel photoPanel) {
        BufferedImage image = chooseImageFile();
        if (image == null) return;
        pendingPhoto = image;
        photoPanel.setPhoto(image);
        photoStatusLabel.setText("Profile photo selected");
        logActivity("Selected profile photo for new user");
    }

    /**
     * Replaces the selected record's photo, updates the large avatar directly and reloads the
     * table so the row's small avatar is redrawn.
     */
    private void changeUserPhoto() {
        UserRecord user = getSelectedUser();
        if (user == null) {
            showError("Select a user first.");
            return;
        }
        BufferedImage image = chooseImageFile();
        if (image == null) return;
        user.photo = image;
        avatarLabel.setIcon(new AvatarIcon(user.fullName, image, 72, lightMode));
        tableModel.fireTableDataChanged();
        logActivity("Updated profile photo: " + user.username);
    }

    /**
     * Returns the decoded image, or null when the dialog is cancelled or the file cannot be read.
     * Failures show a warning first, so callers only need to check for null.
     */
    private BufferedImage chooseImageFile() {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Choose User Profile Photo");
        chooser.setFileFilter(new FileNameExtensionFilter("Image files (PNG, JPG, JPEG)", "png", "jpg", "jpeg"));
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return null;
        try {
            BufferedImage image = ImageIO.read(chooser.getSelectedFile());
            // ImageIO.read returns null for a format it cannot decode. Turning that into an
            // exception sends it through the same warning path as an I/O error.
            if (image == null) throw new IllegalArgumentException("Unsupported image format");
            return image;
        } catch (Exception e) {
            showError("Could not open profile image: " + e.getMessage());
            return null;
        }
    }

    /**
     * Asks twice for the new password in a modal dialog and replaces the selected record's hash.
     * Anything other than OK leaves the record unchanged.
     */
    private void setPassword() {
        UserRecord user = getSelectedUser();
        if (user == null) {
            showError("Select a user first.");
            return;
        }
        JPasswordField passwordField = new JPasswordField(20);
        JPasswordField confirmField = new JPasswordField(20);
        JPanel panel = new JPanel(new GridLayout(0, 1, 6, 6));
        panel.add(new JLabel("New password for " + user.username));
        panel.add(passwordField);
        panel.add(new JLabel("Confirm new password"));
        panel.add(confirmField);
        if (DialogStyler.showTypedDialog(this, panel, "Set / Reset Password", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) return;
        char[] password = passwordField.getPassword();
        char[] confirmation = confirmField.getPassword();
        // An empty password is rejected even when both fields are empty and so match.
        if (password.length == 0 || !Arrays.equals(password, confirmation)) {
            showError("Enter a password and make sure both fields match.");
            return;
        }
        user.passwordHash = hashPassword(password);
        logActivity("Set/reset session password: " + user.username);
        // Reloads the details so the hint switches to the text for a record that has a hash.
        loadSelectedUser();
        DialogStyler.showTitledMessage(this, "Password hash updated for this session only. The application login is not connected to this account list yet.", "Password Updated", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Returns the SHA-256 digest of the password's UTF-8 bytes as lower-case hex, always 64
     * characters, for example for "abc" or any other input. If the digest cannot be created, the
     * fixed marker text is returned instead. The finally block overwrites the caller's array with
     * zero chars on both paths, so callers must not read it afterwards.
     */
    private String hashPassword(char[] chars) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(digest.digest(new String(chars).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return "SESSION-SET";
        } finally {
            Arrays.fill(chars, '\0');
        }
    }

    /**
     * Each entry is the current local date-time in ISO form, with the 'T' separator replaced by a
     * space, then two spaces and the message. The view is refreshed right away.
     */
    private void logActivity(String message) {
        activityLog.add(LocalDateTime.now().toString().replace('T', ' ') + "  " + message);
        refreshLog();
    }

    /**
     * Rebuilds the whole text newest first and moves the caret to 0, so the area scrolls to the
     * latest entry.
     */
    private void refreshLog() {
        StringBuilder builder = new StringBuilder();
        for (int i = activityLog.size() - 1; i >= 0; i--) builder.append(activityLog.get(i)).append('\n');
        activityLogArea.setText(builder.toString());
        activityLogArea.setCaretPosition(0);
    }

    private void showError(String message) {
        DialogStyler.showTitledMessage(this, message, "User Management", JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Picks the first tab whose title matches, ignoring case. A null title or a title with no
     * match leaves the current tab as it is.
     */
    public void selectTabByTitle(String title) {
        if (title == null) return;
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (tabs.getTitleAt(i).equalsIgnoreCase(title)) {
                tabs.setSelectedIndex(i);
                return;
            }
        }
    }

    /**
     * Selects the first visible row if nothing is selected, then opens the password dialog. With
     * an empty table, setPassword shows its "select a user" warning.
     */
    public void selectFirstAndSetPassword() {
        if (userTable.getSelectedRow() < 0 && userTable.getRowCount() > 0) userTable.setRowSelectionInterval(0, 0);
        setPassword();
    }

    /**
     * Loads a bundled PNG from the class path and shows it scaled to 960 by 600 in a scrolling
     * dialog. The scale ignores the image's aspect ratio.
     */
    private void showDesignReference() {
        try (InputStream resourceStream = UserManagementPanel.class.getResourceAsStream("/reference/Rex-User-Management-Reference.png")) {
            // getResourceAsStream returns null when the resource is absent, so that case gets its
            // own message. Any later exception, such as a null image from an unreadable file,
            // lands in the catch below.
            if (resourceStream == null) {
                showError("The approved design reference is not bundled.");
                return;
            }
            BufferedImage image = ImageIO.read(resourceStream);
            JLabel imageLabel = new JLabel(new ImageIcon(image.getScaledInstance(960, 600, Image.SCALE_SMOOTH)));
            JScrollPane scroll = new JScrollPane(imageLabel);
            scroll.setPreferredSize(new Dimension(980, 620));
            DialogStyler.showTypedMessage(this, scroll, "Rex Protection \u2014 User Management Reference", JOptionPane.PLAIN_MESSAGE);
        } catch (Exception e) {
            showError("Unable to open design reference: " + e.getMessage());
        }
    }

    /**
     * Picks the full palette from one flag, then re-themes every child component. After that it
     * refreshes the big avatar, the filtered rows, the table and the log so that painted content
     * uses the new colours.
     */
    public void applyTheme(boolean lightMode) {
        this.lightMode = lightMode;
        backgroundColor = this.lightMode ? new Color(246, 249, 253) : new Color(5, 14, 26);
        surfaceColor = this.lightMode ? Color.WHITE : new Color(9, 26, 44);
        inputColor = this.lightMode ? new Color(248, 251, 255) : new Color(11, 34, 54);
        textColor = this.lightMode ? new Color(24, 42, 67) : new Color(234, 243, 252);
        mutedTextColor = this.lightMode ? new Color(77, 101, 131) : new Color(147, 171, 194);
        borderColor = this.lightMode ? new Color(211, 225, 241) : new Color(55, 88, 116);
        accentColor = this.lightMode ? new Color(0, 105, 214) : new Color(39, 156, 240);
        headerColor = this.lightMode ? new Color(228, 240, 255) : new Color(15, 53, 81);
        hoverColor = this.lightMode ? new Color(232, 243, 255) : new Color(15, 44, 68);
        selectionColor = this.lightMode ? new Color(216, 234, 255) : new Color(20, 64, 94);
        activeColor = this.lightMode ? new Color(0, 132, 87) : new Color(51, 211, 155);
        inactiveColor = this.lightMode ? new Color(192, 40, 65) : new Color(255, 93, 119);
        applyThemeTo(this);
        // The selection is read before applyFilters runs, because refiltering clears it.
        UserRecord user = getSelectedUser();
        if (user != null) avatarLabel.setIcon(new AvatarIcon(user.fullName, user.photo, 72, this.lightMode));
        applyFilters();
        tableModel.fireTableDataChanged();
        refreshLog();
        revalidate();
        repaint();
    }

    /**
     * Recursive theme pass. The checks are not exclusive, so one component can match several
     * blocks. For example, a JPasswordField also matches JTextField, and every Container falls
     * through to the loop over its children.
     */
    private void applyThemeTo(Component component) {
        if (component instanceof JLabel label) {
            Object clientProperty = label.getClientProperty("rexUserMuted");
            if (Boolean.TRUE.equals(clientProperty)) {
                label.setForeground(mutedTextColor);
            } else if (!(label.getIcon() instanceof AvatarIcon)) {
                label.setForeground(textColor);
            }
        }
        // Only panels with the surface marker become opaque. Every other panel turns transparent
        // but still gets backgroundColor, so it shows whatever lies behind it.
        if (component instanceof JPanel panel) {
            boolean surface = Boolean.TRUE.equals(panel.getClientProperty("rexUserSurface"));
            panel.setOpaque(surface);
            panel.setBackground(surface ? surfaceColor : backgroundColor);
            // Swaps in a fresh LineBorder only where the panel already has one. The user-list card
            // and the stat cards have EmptyBorders, so they never gain an outline.
            if (surface && panel.getBorder() instanceof LineBorder) panel.setBorder(new LineBorder(borderColor, 1, true));
        }
        if (component instanceof JTabbedPane pane) {
            ProtectionTabUi.styleTabbedPane(pane, backgroundColor, textColor, selectionColor, accentColor, borderColor);
        }
        if (component instanceof JTable table) {
            table.setBackground(inputColor);
            table.setForeground(textColor);
            table.setGridColor(borderColor);
            table.setSelectionBackground(selectionColor);
            table.setSelectionForeground(textColor);
            table.setFont(FontManager.defaultFont(Font.PLAIN, 12));
            JTableHeader tableHeader = table.getTableHeader();
            if (tableHeader != null) {
                tableHeader.setBackground(headerColor);
                tableHeader.setForeground(textColor);
                tableHeader.setFont(FontManager.defaultFont(Font.BOLD, 12));
            }
        }
        // JPasswordField is a subclass of JTextField, so password fields get this border and font
        // as well as the next block's colours.
        if (component instanceof JTextField field) {
            field.setBackground(inputColor);
            field.setForeground(textColor);
            field.setCaretColor(accentColor);
            field.setSelectionColor(selectionColor);
            field.setBorder(BorderFactory.createCompoundBorder(new LineBorder(borderColor, 1, true), new EmptyBorder(4, 7, 4, 7)));
            field.setFont(FontManager.defaultFont(Font.PLAIN, 12));
        }
        if (component instanceof JPasswordField passwordField) {
            passwordField.setBackground(inputColor);
            passwordField.setForeground(textColor);
            passwordField.setCaretColor(accentColor);
        }
        if (component instanceof JComboBox<?> box) {
            box.setBackground(inputColor);
            box.setForeground(textColor);
            box.setFont(FontManager.defaultFont(Font.PLAIN, 12));
        }
        if (component instanceof JCheckBox checkBox) {
            checkBox.setOpaque(false);
            checkBox.setForeground(textColor);
            checkBox.setFont(FontManager.defaultFont(Font.PLAIN, 12));
        }
        // Every scroll pane, including the table's, gets its border renewed in the current
        // borderColor and its scroll bars re-styled.
        if (component instanceof JScrollPane scroll) {
            scroll.setBackground(backgroundColor);
            scroll.getViewport().setBackground(backgroundColor);
            scroll.setBorder(new LineBorder(borderColor, 1, true));
            UiSupport.styleScrollBars(scroll, lightMode);
        }
        if (component instanceof JSplitPane splitPane) {
            splitPane.setBackground(backgroundColor);
            splitPane.setBorder(null);
            splitPane.setDividerSize(7);
        }
        // Hands the button its five colours; until this runs a ThemedButton has null paint
        // colours.
        if (component instanceof ThemedButton button) {
            button.applyTheme(lightMode, textColor, surfaceColor, accentColor, borderColor, hoverColor);
        }
        // Recursion reaches every descendant, including the contents of tabs that are not showing,
        // since JTabbedPane keeps all tab components as children.
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) applyThemeTo(child);
        }
    }

    /**
     * Same colours as the borderColor field's two cases. It is computed from lightMode so it can
     * be used before applyTheme has filled the field.
     */
    private Color borderColor() {
        return lightMode ? new Color(211, 225, 241) : new Color(55, 88, 116);
    }

    /**
     * Read-only table model over a filtered list of the panel's records.
     */
    private final class UserTableModel extends AbstractTableModel {
        private final String[] columnNames = {"#", "Photo", "Name", "Username", "Role", "Status", "Last Login"};
        /**
         * Copies users when the panel's fields are set up, which is before the constructor body
         * adds the seed record. The list therefore starts empty, and the first call to filter
         * fills it.
         */
        private List<UserRecord> visibleUsers = new ArrayList<>(users);

        /**
         * Builds a new list in master-list order and fires a full data change. That redraws every
         * row and also makes the JTable clear its selection.
         */
        void filter(Predicate<UserRecord> predicate) {
            visibleUsers = new ArrayList<>();
            for (UserRecord user : users) if (predicate.test(user)) visibleUsers.add(user);
            fireTableDataChanged();
        }

        /**
         * Returns null outside the range 0 to size minus 1, so getSelectedUser can pass any index
         * safely.
         */
        UserRecord getUserAt(int row) {
            return row >= 0 && row < visibleUsers.size() ? visibleUsers.get(row) : null;
        }

        @Override public int getRowCount() { return visibleUsers.size(); }
        @Override public int getColumnCount() { return columnNames.length; }
        @Override public String getColumnName(int column) { return columnNames[column]; }

        @Override
        public Object getValueAt(int row, int column) {
            UserRecord user = visibleUsers.get(row);
            return switch (column) {
                // The number shows the row's position in the filtered view, not a fixed id. The
                // same record can show 1 under one filter and 3 under another.
                case 0 -> row + 1;
                // Passes the record itself so AvatarCellRenderer can read both the name and the
                // photo.
                case 1 -> user;
                case 2 -> user.fullName;
                case 3 -> user.username;
                case 4 -> user.role;
                case 5 -> user.active ? "Active" : "Inactive";
                case 6 -> user.lastLogin;
                default -> "";
            };
        }

        @Override public boolean isCellEditable(int row, int column) { return false; }
    }

    /**
     * Draws column 4 as a coloured role badge and column 5 as a coloured status pill. Colours
     * follow the theme fields, and all other columns keep the default renderer.
     */
    private final class RoleStatusRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focused, int row, int column) {
            // The default renderer returns one shared label per table, so each property is set
            // again on every call, otherwise values from the last drawn cell would carry over.
            JLabel cell = (JLabel) super.getTableCellRendererComponent(table, value, selected, focused, row, column);
            cell.setHorizontalAlignment(CENTER);
            cell.setOpaque(true);
            cell.setBorder(new EmptyBorder(4, 7, 4, 7));
            if (column == 5) {
                boolean active = "Active".equals(String.valueOf(value));
                cell.setForeground(active ? activeColor : inactiveColor);
                // Selected rows use selectionColor. Otherwise the background is a pale green or
                // pale red tint picked by theme and state, while the text stays in the active or
                // inactive colour.
                cell.setBackground(selected ? selectionColor : (active ? (lightMode ? new Color(224, 247, 237) : new Color(12, 59, 53)) : (lightMode ? new Color(255, 234, 237) : new Color(69, 31, 45))));
                cell.setText((active ? "\u25cf  " : "\u25cf  ") + value);
            } else {
                String role = String.valueOf(value);
                // Administrator, Operator and Support have their own colours. Any other value,
                // including "User", gets the purple pair.
                Color color = role.equals("Administrator") ? (lightMode ? new Color(194, 42, 55) : new Color(255, 133, 143))
                    : role.equals("Operator") ? (lightMode ? new Color(0, 101, 195) : new Color(78, 185, 255))
                    : role.equals("Support") ? (lightMode ? new Color(168, 90, 0) : new Color(255, 190, 95))
                    : (lightMode ? new Color(111, 67, 200) : new Color(191, 160, 255));
                cell.setForeground(color);
                // Unselected cells take a faint tint of the role colour. For example,
                // Administrator in light mode, (194,42,55), blended 88% toward white gives
                // (248,229,231).
                cell.setBackground(selected ? selectionColor : blend(color, lightMode ? Color.WHITE : surfaceColor, lightMode ? 0.88f : 0.82f));
                cell.setBorder(BorderFactory.createCompoundBorder(new LineBorder(blend(color, borderColor, 0.45f), 1, true), new EmptyBorder(3, 6, 3, 6)));
            }
            cell.setFont(FontManager.defaultFont(Font.BOLD, 11));
            return cell;
        }

        /**
         * Linear mix per channel: amount 0 returns from and 1 returns to. Each channel is rounded,
         * so the result stays within 0 to 255 as long as amount is in that range.
         */
        private Color blend(Color from, Color to, float amount) {
            return new Color(Math.round(from.getRed() * (1 - amount) + to.getRed() * amount), Math.round(from.getGreen() * (1 - amount) + to.getGreen() * amount), Math.round(from.getBlue() * (1 - amount) + to.getBlue() * amount));
        }
    }

    private final class AvatarCellRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focused, int row, int column) {
            // Passes empty text so the record's toString is never shown, and only the icon
            // appears.
            JLabel cell = (JLabel) super.getTableCellRendererComponent(table, "", selected, focused, row, column);
            cell.setHorizontalAlignment(CENTER);
            cell.setOpaque(true);
            cell.setBackground(selected ? selectionColor : inputColor);
            cell.setForeground(textColor);
            // Builds a new 28 pixel avatar on every paint, so a changed photo or name shows on the
            // next repaint without any caching.
            if (value instanceof UserRecord record) cell.setIcon(new AvatarIcon(record.fullName, record.photo, 28, lightMode));
            return cell;
        }
    }

    /**
     * Mutable record shared by reference between the master list, the filtered view and the
     * details form. Fields are set directly, and a null passwordHash means no password has been
     * set.
     */
    private static final class UserRecord {
        String fullName;
        String username;
        String email;
        String role;
        String lastLogin;
        String passwordHash;
        boolean active;
        BufferedImage photo;

        UserRecord(String fullName, String username, String email, String role, boolean active, String lastLogin, BufferedImage photo, String passwordHash) {
            this.fullName = fullName;
            this.username = username;
            this.email = email;
            this.role = role;
            this.active = active;
            this.lastLogin = lastLogin;
            this.photo = photo;
            this.passwordHash = passwordHash;
        }
    }

    /**
     * Circular avatar of a fixed size. It draws the photo clipped to a circle, or the initials
     * when there is no photo, and finishes with an outline ring. The theme flag is captured when
     * the icon is created, so a new icon is needed after a theme change.
     */
    private static final class AvatarIcon implements Icon {
        private final String initials;
        private final BufferedImage photo;
        private final int size;
        private final boolean lightMode;

        AvatarIcon(String name, BufferedImage image, int size, boolean lightMode) {
            // A null name becomes "U", which initialsOf turns back into "U".
            this.initials = name == null ? "U" : name;
            this.photo = image;
            this.size = size;
            this.lightMode = lightMode;
        }

        @Override public int getIconWidth() { return size; }
        @Override public int getIconHeight() { return size; }

        @Override
        public void paintIcon(Component component, Graphics graphics, int x, int y) {
            Graphics2D g2 = (Graphics2D) graphics.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(lightMode ? new Color(224, 239, 255) : new Color(18, 57, 86));
            g2.fillOval(x, y, size, size);
            Shape clip = g2.getClip();
            // Clipping to a circle 1 pixel inside the fill turns the square photo into a disc. The
            // original clip is put back before the ring is drawn, so the ring is not cut off.
            g2.setClip(new Ellipse2D.Double(x + 1, y + 1, size - 2, size - 2));
            if (photo != null) g2.drawImage(photo, x + 1, y + 1, size - 2, size - 2, null);
            else {
                g2.setColor(lightMode ? new Color(0, 95, 194) : new Color(75, 205, 255));
                // The font is half the icon size but at least 12, so the 28 pixel table avatar
                // uses size 14 and the 72 pixel one uses 36.
                g2.setFont(FontManager.defaultFont(Font.BOLD, Math.max(12, size / 2)));
                String text = initialsOf(initials);
                FontMetrics metrics = g2.getFontMetrics();
                // Centres the text using font metrics: horizontally by its width, vertically by
                // placing the baseline at the top of the centred line box plus the ascent.
                g2.drawString(text, x + (size - metrics.stringWidth(text)) / 2, y + (size - metrics.getHeight()) / 2 + metrics.getAscent());
            }
            g2.setClip(clip);
            g2.setColor(lightMode ? new Color(130, 174, 218) : new Color(49, 139, 187));
            g2.setStroke(new BasicStroke(1.4f));
            g2.drawOval(x + 1, y + 1, size - 2, size - 2);
            g2.dispose();
        }

        /**
         * Splits on runs of whitespace after trimming. "Admin User" gives "AU", "Mary Ann Lee"
         * gives "ML", "admin" gives "A", and a blank name gives [""], which returns "U".
         */
        private static String initialsOf(String name) {
            String[] parts = name.trim().split("\\s+");
            if (parts.length == 0 || parts[0].isEmpty()) return "U";
            return parts.length == 1 ? parts[0].substring(0, 1).toUpperCase(Locale.ROOT) : (parts[0].substring(0, 1) + parts[parts.length - 1].substring(0, 1)).toUpperCase(Locale.ROOT);
        }
    }

    /**
     * The circular preview on the Add New User tab. It reads Main.isLightMode() at every paint
     * instead of the panel's lightMode field.
     */
    private static final class PhotoPanel extends JPanel {
        private BufferedImage photo;

        PhotoPanel() { setOpaque(false); }

        void setPhoto(BufferedImage photo) {
            this.photo = photo;
            repaint();
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            super.paintComponent(graphics);
            Graphics2D g2 = (Graphics2D) graphics.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Fits the largest circle, with a 2 pixel margin, into the panel. At the 116 by 116
            // preferred size, side is 112 and x = y = 2, and the photo clip starts at 4 with
            // diameter 108.
            int side = Math.min(getWidth(), getHeight()) - 4;
            int x = (getWidth() - side) / 2;
            int y = (getHeight() - side) / 2;
            g2.setColor(Main.isLightMode() ? new Color(224, 239, 255) : new Color(18, 57, 86));
            g2.fillOval(x, y, side, side);
            g2.setClip(new Ellipse2D.Double(x + 2, y + 2, side - 4, side - 4));
            if (photo != null) g2.drawImage(photo, x + 2, y + 2, side - 4, side - 4, null);
            else {
                g2.setColor(Main.isLightMode() ? new Color(0, 95, 194) : new Color(75, 205, 255));
                g2.setFont(FontManager.defaultFont(Font.BOLD, 38));
                // The letter is placed with fixed offsets tuned for a 38-point glyph, not with
                // font metrics, so it is only roughly centred.
                g2.drawString("U", x + side / 2 - 12, y + side / 2 + 13);
            }
            g2.dispose();
        }
    }

    /**
     * Header badge drawn with shapes: a filled circle with three heads and bodies in front. Like
     * PhotoPanel, it reads Main.isLightMode() each time it paints.
     */
    private static final class DefaultAvatarIcon implements Icon {
        private final int size;
        DefaultAvatarIcon(int size) { this.size = size; }
        @Override public int getIconWidth() { return size; }
        @Override public int getIconHeight() { return size; }
        @Override
        public void paintIcon(Component component, Graphics graphics, int x, int y) {
            Graphics2D g2 = (Graphics2D) graphics.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            boolean light = Main.isLightMode();
            g2.setColor(light ? new Color(229, 235, 255) : new Color(29, 48, 88));
            g2.fillOval(x, y, size, size);
            g2.setColor(light ? new Color(111, 66, 216) : new Color(163, 119, 255));
            // The figure offsets are fixed pixel values around the horizontal centre, so only the
            // outer circle follows size. They fit the 44 pixel header icon.
            g2.fillOval(x + size / 2 - 5, y + 8, 10, 10);
            g2.fillOval(x + size / 2 - 13, y + 12, 7, 7);
            g2.fillOval(x + size / 2 + 6, y + 12, 7, 7);
            g2.setColor(light ? new Color(111, 66, 216) : new Color(163, 119, 255));
            g2.fillRoundRect(x + size / 2 - 10, y + 20, 20, 13, 8, 8);
            g2.fillRoundRect(x + size / 2 - 19, y + 22, 10, 10, 6, 6);
            g2.fillRoundRect(x + size / 2 + 9, y + 22, 10, 10, 6, 6);
            g2.dispose();
        }
    }

    /**
     * Rounded button that paints its own background and outline. It tracks hover through a mouse
     * listener and keeps its colours in fields that stay null until applyTheme is called on it.
     */
    private final class ThemedButton extends JButton {
        private final boolean primary;
        private boolean hovered;
        private Color foregroundColor;
        private Color fillColor;
        private Color pressedColor;
        private Color outlineColor;
        private Color hoverFillColor;

        ThemedButton(String text, boolean primary) {
            super(text);
            this.primary = primary;
            setFont(FontManager.defaultFont(Font.BOLD, 12));
            setFocusPainted(false);
            setBorderPainted(false);
            setContentAreaFilled(false);
            setOpaque(false);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            setMargin(new Insets(7, 12, 7, 12));
            addMouseListener(new MouseAdapter() {
                @Override public void mouseEntered(MouseEvent event) { hovered = true; repaint(); }
                @Override public void mouseExited(MouseEvent event) { hovered = false; repaint(); }
            });
        }

        /**
         * Primary buttons get white text on the accent colour; others get the theme text colour on
         * the surface colour, with the border colour as outline.
         */
        void applyTheme(boolean lightMode, Color text, Color surface, Color accent, Color border, Color hover) {
            this.foregroundColor = primary ? Color.WHITE : text;
            this.fillColor = primary ? accent : surface;
            this.pressedColor = accent;
            this.outlineColor = border;
            this.hoverFillColor = hover;
            setForeground(foregroundColor);
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g2 = (Graphics2D) graphics.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Primary buttons always fill with the accent colour, so hovering changes nothing for
            // them. Other buttons switch between the hover colour and the fill colour.
            g2.setColor(primary ? pressedColor : (hovered ? hoverFillColor : fillColor));
            g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 10, 10);
            g2.setColor(primary ? pressedColor : outlineColor);
            g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 10, 10);
            g2.dispose();
            // Runs after the custom fill so the text is drawn on top. Content-area filling is off,
            // so the superclass does not paint over the rounded shape.
            super.paintComponent(graphics);
        }
    }
}
