/*
 * Lets a user create, edit and delete date-and-time reminders kept in an H2 table, and raises
 * alarm popups for them from a background checker. The constructor builds a list card and an
 * editor form, creates the REX_REMINDERS table if absent, then fills the list; selecting a row
 * loads that reminder into the form, and Save inserts or updates depending on selectedId.
 * Separately, one shared daemon thread polls the table every 15 seconds, marks due rows as fired,
 * moves repeating ones forward one period and queues a modal alarm on the Swing event thread. That
 * alarm loops the chosen audio until it closes and can snooze the reminder by five minutes.
 */
package com.solbeza;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

/**
 * Local reminder manager with date/time scheduling, audio-file selection,
 * repeat options, preview playback, and a Swing alarm popup. The application
 * schedules due reminders only while it is running.
 */
public final class ReminderPanel extends JPanel {
    /**
     * Colors are static so the static alarm dialog, which has no panel instance, can share the
     * panel's palette.
     */
    private static final Color panelBackground = new Color(12, 29, 49);
    private static final Color borderColor = new Color(35, 61, 85);
    private static final Color textColor = new Color(235, 243, 250);
    private static final Color mutedTextColor = new Color(151, 174, 195);
    private static final Color accentColor = new Color(71, 198, 245);

    /**
     * Set once inside the synchronized startScheduler so every panel instance shares a single
     * checker thread; volatile makes the flag visible outside that lock too.
     */
    private static volatile boolean schedulerStarted;
    private static ScheduledExecutorService scheduler;

    /**
     * Column order matters: loadSelectedReminder reads the reminder ID back from model column 0,
     * and cells are read-only so edits only happen through the form.
     */
    private final DefaultTableModel tableModel = new DefaultTableModel(
            new Object[] {"ID", "Date", "Time", "Reminder", "Audio", "Status"}, 0) {
        @Override public boolean isCellEditable(int row, int column) { return false; }
    };
    private final JTable reminderTable = new JTable(tableModel);
    private final JTextField titleField = new JTextField();
    /**
     * Defaults to tomorrow's ISO date so a freshly opened form already passes the future-time
     * check in saveReminder.
     */
    private final JTextField dateField = new JTextField(LocalDate.now().plusDays(1).toString());
    private final JTextField timeField = new JTextField("09:00");
    private final JTextField audioPathField = new JTextField();
    private final JTextArea detailsArea = new JTextArea(4, 20);
    private final JComboBox<String> repeatCombo = new JComboBox<>(new String[]{"Once", "Daily", "Weekly", "Monthly"});
    private final JLabel statusLabel = new JLabel("Reminders are stored on this computer.");

    /**
     * Null means the form describes a new reminder and Save inserts; a value means Save updates
     * that row ID.
     */
    private Long selectedId;

    public ReminderPanel() {
        // Started before the UI is built; the first poll runs two seconds later, and any failure
        // there, such as the table not existing yet, is swallowed by the poll task.
        startScheduler();
        setOpaque(false);
        setLayout(new BorderLayout(0, 12));
        setBorder(new EmptyBorder(12, 14, 16, 14));

        add(createHeader(), BorderLayout.NORTH);
        JPanel content = new JPanel(new GridBagLayout());
        content.setOpaque(false);
        GridBagConstraints gc = new GridBagConstraints();
        gc.fill = GridBagConstraints.BOTH;
        gc.weighty = 1;
        // The right inset of 10 separates the list card from the editor card; it is reset to zero
        // before the editor card is added.
        gc.insets = new Insets(0, 0, 0, 10);

        JPanel listCard = createCard();
        listCard.setLayout(new BorderLayout(0, 8));
        listCard.setBorder(new EmptyBorder(12, 12, 12, 12));
        JPanel tableHeader = new JPanel(new BorderLayout());
        tableHeader.setOpaque(false);
        tableHeader.add(createLabel("Scheduled reminders", 17, textColor), BorderLayout.WEST);
        JButton refreshButton = createButton("Refresh");
        tableHeader.add(refreshButton, BorderLayout.EAST);
        listCard.add(tableHeader, BorderLayout.NORTH);

        reminderTable.setRowHeight(30);
        // Sorting by header reorders the view only, which is why loadSelectedReminder converts the
        // view row to a model row before reading the ID.
        reminderTable.setAutoCreateRowSorter(true);
        reminderTable.setForeground(textColor);
        reminderTable.setBackground(new Color(8, 20, 35));
        reminderTable.setGridColor(borderColor);
        reminderTable.setSelectionBackground(new Color(16, 74, 103));
        reminderTable.setSelectionForeground(Color.WHITE);
        reminderTable.getTableHeader().setBackground(panelBackground);
        reminderTable.getTableHeader().setForeground(textColor);
        listCard.add(new JScrollPane(reminderTable), BorderLayout.CENTER);
        listCard.add(createLabel("Due reminders play the selected audio and show an alarm popup while Harbor Shield is running.", 11, mutedTextColor), BorderLayout.SOUTH);

        JPanel editorCard = createCard();
        editorCard.setLayout(new BorderLayout(0, 9));
        editorCard.setBorder(new EmptyBorder(14, 15, 13, 15));
        JPanel form = new JPanel(new GridBagLayout());
        form.setOpaque(false);
        GridBagConstraints form_gc = new GridBagConstraints();
        form_gc.fill = GridBagConstraints.HORIZONTAL;
        form_gc.insets = new Insets(4, 4, 7, 4);
        form_gc.anchor = GridBagConstraints.WEST;

        addFormRow(form, form_gc, 0, "Reminder title *", titleField);
        addFormRow(form, form_gc, 1, "Date (YYYY-MM-DD) *", dateField);
        addFormRow(form, form_gc, 2, "Time (HH:MM, 24-hour) *", timeField);
        addFormRow(form, form_gc, 3, "Repeat", repeatCombo);

        JPanel audioRow = new JPanel(new BorderLayout(5, 0));
        audioRow.setOpaque(false);
        styleTextField(audioPathField);
        // Read-only so the path only comes from the file chooser or from a loaded reminder, never
        // from free typing.
        audioPathField.setEditable(false);
        JButton chooseAudioButton = createButton("Choose Audio…");
        audioRow.add(audioPathField, BorderLayout.CENTER);
        audioRow.add(chooseAudioButton, BorderLayout.EAST);
        addFormRow(form, form_gc, 4, "Audio file (WAV recommended)", audioRow);

        detailsArea.setLineWrap(true);
        detailsArea.setWrapStyleWord(true);
        detailsArea.setBackground(new Color(8, 20, 35));
        detailsArea.setForeground(textColor);
        detailsArea.setCaretColor(accentColor);
        detailsArea.setBorder(new EmptyBorder(8, 9, 8, 9));
        JPanel detailsPanel = new JPanel(new BorderLayout(0, 4));
        detailsPanel.setOpaque(false);
        detailsPanel.add(createLabel("Details / notes", 11, mutedTextColor), BorderLayout.NORTH);
        detailsPanel.add(new JScrollPane(detailsArea), BorderLayout.CENTER);
        detailsPanel.setPreferredSize(new Dimension(300, 125));

        JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        actions.setOpaque(false);
        JButton newButton = createButton("+ New");
        JButton saveButton = createButton("Save Reminder");
        JButton deleteButton = createButton("Delete");
        JButton previewButton = createButton("Test Audio");
        for (JButton button : new JButton[]{newButton, saveButton, deleteButton, previewButton}) actions.add(button);

        JPanel bottom = new JPanel(new BorderLayout(0, 7));
        bottom.setOpaque(false);
        bottom.add(actions, BorderLayout.NORTH);
        statusLabel.setForeground(mutedTextColor);
        bottom.add(statusLabel, BorderLayout.SOUTH);

        editorCard.add(form, BorderLayout.NORTH);
        editorCard.add(detailsPanel, BorderLayout.CENTER);
        editorCard.add(bottom, BorderLayout.SOUTH);

        // Both cards fill vertically; extra width is split 56 to 44 between the list and the
        // editor.
        gc.gridx = 0; gc.weightx = 0.56; content.add(listCard, gc);
        gc.gridx = 1; gc.weightx = 0.44; gc.insets = new Insets(0, 0, 0, 0); content.add(editorCard, gc);
        add(content, BorderLayout.CENTER);

        chooseAudioButton.addActionListener(e -> chooseAudioFile());
        refreshButton.addActionListener(e -> loadReminders());
        newButton.addActionListener(e -> clearForm());
        saveButton.addActionListener(e -> saveReminder());
        deleteButton.addActionListener(e -> deleteReminder());
        previewButton.addActionListener(e -> previewAudio());
        // Waits until the selection stops adjusting so a mouse drag loads the reminder once rather
        // than for every intermediate row.
        reminderTable.getSelectionModel().addListSelectionListener(e -> { if (!e.getValueIsAdjusting()) loadSelectedReminder(); });

        // The table must exist before loadReminders queries it, so initialization comes first.
        initDatabase();
        loadReminders();
    }

    /**
     * Idempotent: the first call creates the executor and schedules the poll, later calls return
     * at once.
     */
    public static synchronized void startScheduler() {
        if (schedulerStarted) return;
        schedulerStarted = true;
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "HARBOR-Reminder-Checker");
            // A daemon thread does not keep the JVM alive, so reminders are only checked while the
            // application is otherwise running.
            t.setDaemon(true);
            return t;
        });
        // Fixed delay means the next run starts 15 seconds after the previous one finishes, so a
        // slow poll or database call never overlaps the next one.
        scheduler.scheduleWithFixedDelay(() -> {
            try {
                // Loads the H2 JDBC driver class before each poll so the driver is registered
                // before a connection is requested.
                Class.forName("org.h2.Driver");
                pollDueReminders();
            } catch (Exception ignored) { }
        }, 2, 15, TimeUnit.SECONDS);
    }

    // Marks each due reminder as fired, moves repeating ones to their next time, then shows the alarm.
    private static void pollDueReminders() {
        // The index created in initDatabase covers ACTIVE, FIRED and REMIND_AT, matching this
        // filter and ordering, so oldest due reminders are handled first.
        try (Connection connection = openConnection();
             PreparedStatement select = connection.prepareStatement(
                     "SELECT ID,TITLE,DETAILS,AUDIO_PATH,REMIND_AT,REPEAT_MODE FROM REX_REMINDERS " +
                     "WHERE ACTIVE=TRUE AND FIRED=FALSE AND REMIND_AT<=CURRENT_TIMESTAMP ORDER BY REMIND_AT");
             ResultSet rs = select.executeQuery()) {
            while (rs.next()) {
                long id = rs.getLong(1);
                String title = rs.getString(2);
                String details = rs.getString(3);
                String audioPath = rs.getString(4);
                String repeat = rs.getString(6);

                // Setting FIRED first means a one-time reminder stays out of later polls, since
                // the select only takes rows with FIRED=FALSE.
                try (PreparedStatement updateFired = connection.prepareStatement("UPDATE REX_REMINDERS SET FIRED=TRUE WHERE ID=?")) {
                    updateFired.setLong(1, id);
                    updateFired.executeUpdate();
                }
                // Repeating reminders get their next time written and FIRED cleared in the same
                // pass; for example a Daily reminder stored for 09:00 is rewritten to 09:00 the
                // following day.
                if (!"Once".equals(repeat)) {
                    // The next time is computed from the stored REMIND_AT, not from now, so a
                    // reminder keeps its original clock time however late the poll ran.
                    LocalDateTime next = advance(rs.getTimestamp(5).toLocalDateTime(), repeat);
                    try (PreparedStatement reschedule = connection.prepareStatement("UPDATE REX_REMINDERS SET REMIND_AT=?,FIRED=FALSE WHERE ID=?")) {
                        reschedule.setTimestamp(1, Timestamp.valueOf(next));
                        reschedule.setLong(2, id);
                        reschedule.executeUpdate();
                    }
                }
                // Runs after the database updates so a reminder is already rescheduled or marked
                // fired before its popup appears.
                showAlarm(id, title, details, audioPath);
            }
        } catch (Exception ignored) { }
    }

    /**
     * Adds one calendar period; plusMonths clamps to the month's last valid day, so a reminder on
     * the 31st of January moves to the 28th or 29th of February.
     */
    private static LocalDateTime advance(LocalDateTime current, String repeat) {
        return switch (repeat) {
            case "Daily" -> current.plusDays(1);
            case "Weekly" -> current.plusWeeks(1);
            case "Monthly" -> current.plusMonths(1);
            default -> current;
        };
    }

    private static void showAlarm(long id, String title, String details, String audioPath) {
        // All Swing work, including the modal dialog, is moved onto the event dispatch thread; the
        // poller thread does not wait for it.
        SwingUtilities.invokeLater(() -> {
            Clip alarmClip = null;
            try {
                // Audio is only attempted when the path names an existing regular file; otherwise
                // the popup opens silently, and any decoding or device failure is ignored the same
                // way.
                if (audioPath != null && !audioPath.isBlank() && Files.isRegularFile(Path.of(audioPath))) {
                    AudioInputStream stream = AudioSystem.getAudioInputStream(Path.of(audioPath).toFile());
                    alarmClip = AudioSystem.getClip();
                    alarmClip.open(stream);
                    // The clip plays in a loop until the dialog's windowClosed handler stops and
                    // closes it.
                    alarmClip.loop(Clip.LOOP_CONTINUOUSLY);
                }
            } catch (Exception ignored) { }

            // An effectively final copy so the window listener lambda can capture the clip that
            // may or may not have been opened.
            Clip audioToClose = alarmClip;
            // Modal with no owner frame, so it appears centered on screen and blocks input to
            // other windows until dismissed.
            JDialog dialog = new JDialog((Frame) null, "Harbor Shield — Reminder Alarm", true);
            dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            JPanel root = new JPanel(new BorderLayout(12, 12));
            root.setBackground(panelBackground);
            root.setBorder(new EmptyBorder(22, 24, 20, 24));
            JLabel alarmIcon = new JLabel("⏰");
            alarmIcon.setFont(new Font("Segoe UI Emoji", Font.PLAIN, 36));
            alarmIcon.setForeground(accentColor);
            JPanel heading = new JPanel(new BorderLayout(10, 0));
            heading.setOpaque(false);
            heading.add(alarmIcon, BorderLayout.WEST);
            JPanel headingText = new JPanel();
            headingText.setOpaque(false);
            headingText.setLayout(new BoxLayout(headingText, BoxLayout.Y_AXIS));
            JLabel titleLabel = new JLabel(title);
            titleLabel.setFont(FontManager.defaultFont(Font.BOLD, 21));
            titleLabel.setForeground(textColor);
            headingText.add(titleLabel);
            JLabel subtitle = new JLabel("Your scheduled reminder is due now.");
            subtitle.setForeground(accentColor);
            headingText.add(subtitle);
            heading.add(headingText, BorderLayout.CENTER);
            root.add(heading, BorderLayout.NORTH);
            // A null DETAILS column shows as an empty body rather than failing.
            JTextArea body = new JTextArea(details == null ? "" : details);
            body.setEditable(false);
            body.setLineWrap(true);
            body.setWrapStyleWord(true);
            body.setForeground(textColor);
            body.setBackground(new Color(8, 20, 35));
            body.setBorder(new EmptyBorder(12, 12, 12, 12));
            root.add(new JScrollPane(body), BorderLayout.CENTER);
            JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            actions.setOpaque(false);
            JButton snoozeButton = new JButton("Snooze 5 min");
            JButton dismissButton = new JButton("Dismiss");
            actions.add(snoozeButton);
            actions.add(dismissButton);
            root.add(actions, BorderLayout.SOUTH);
            // Snooze pushes REMIND_AT five minutes past the current time and clears FIRED, so the
            // poller picks the reminder up again; the dialog closes even if the update fails.
            snoozeButton.addActionListener(e -> {
                try (Connection connection = openConnection();
                     PreparedStatement statement = connection.prepareStatement("UPDATE REX_REMINDERS SET REMIND_AT=?,FIRED=FALSE WHERE ID=?")) {
                    statement.setTimestamp(1, Timestamp.valueOf(LocalDateTime.now().plusMinutes(5)));
                    statement.setLong(2, id);
                    statement.executeUpdate();
                } catch (Exception ignored) { }
                dialog.dispose();
            });
            dismissButton.addActionListener(e -> dialog.dispose());
            // Both buttons and the window close control end in dispose, and windowClosed fires
            // after dispose, so the looping audio is released on every path.
            dialog.addWindowListener(new WindowAdapter() {
                @Override public void windowClosed(WindowEvent e) {
                    if (audioToClose != null) { audioToClose.stop(); audioToClose.close(); }
                }
            });
            dialog.setContentPane(root);
            dialog.setSize(470, 300);
            dialog.setLocationRelativeTo(null);
            dialog.setVisible(true);
        });
    }

    private JPanel createHeader() {
        JPanel header = createCard();
        header.setLayout(new BorderLayout(10, 0));
        header.setBorder(new EmptyBorder(15, 19, 15, 19));
        JPanel title = new JPanel();
        title.setOpaque(false);
        title.setLayout(new BoxLayout(title, BoxLayout.Y_AXIS));
        title.add(createLabel("Reminders & Audio Alarms", 25, textColor));
        title.add(Box.createVerticalStrut(4));
        title.add(createLabel("Schedule date-and-time alerts, choose a sound, and get a popup when a reminder is due.", 12, mutedTextColor));
        header.add(title, BorderLayout.CENTER);
        header.add(createLabel("LOCAL H2 · AUDIO · POPUP ALARM", 10, accentColor), BorderLayout.EAST);
        return header;
    }

    /**
     * Cards use an opaque panel colour with a one-pixel border, over the transparent outer panel.
     */
    private JPanel createCard() { JPanel panel = new JPanel(); panel.setBackground(panelBackground); panel.setBorder(BorderFactory.createLineBorder(borderColor)); return panel; }
    private JLabel createLabel(String text, int size, Color color) { JLabel label = new JLabel(text); label.setFont(FontManager.defaultFont(Font.PLAIN, size)); label.setForeground(color); return label; }
    private JButton createButton(String text) { JButton button = new JButton(text); button.setFocusPainted(false); button.setForeground(textColor); button.setBackground(new Color(18, 62, 88)); button.setBorder(new EmptyBorder(8, 11, 8, 11)); return button; }

    private void styleTextField(JTextField field) {
        field.setBackground(new Color(8, 20, 35));
        field.setForeground(textColor);
        field.setCaretColor(accentColor);
        field.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(borderColor), new EmptyBorder(5, 7, 5, 7)));
    }

    /**
     * Mutates the shared constraints: column 0 holds the label with no stretch, column 1 holds the
     * field with weight 1 so it takes any extra width.
     */
    private void addFormRow(JPanel panel, GridBagConstraints gc, int row, String name, JComponent field) {
        gc.gridy = row; gc.gridx = 0; gc.weightx = 0; panel.add(createLabel(name, 11, mutedTextColor), gc);
        // Text fields and combo boxes get the dark styling here; other components, such as the
        // audio row, are styled by their caller.
        gc.gridx = 1; gc.weightx = 1; if (field instanceof JTextField text) styleTextField(text);
        if (field instanceof JComboBox<?> combo) { combo.setBackground(new Color(8, 20, 35)); combo.setForeground(textColor); }
        field.setPreferredSize(new Dimension(190, 29));
        panel.add(field, gc);
    }

    /**
     * Static so the scheduler thread and the alarm dialog, which have no panel instance, can open
     * connections too.
     */
    private static Connection openConnection() throws Exception {
        return DatabaseMigrator.openConnection();
    }
    /**
     * Instance-side wrapper used by the form actions; it delegates to the same static
     * openConnection.
     */
    private Connection getConnection() throws Exception { return openConnection(); }

    private void initDatabase() {
        try (Connection connection = getConnection(); Statement statement = connection.createStatement()) {
            // IF NOT EXISTS makes this safe to run for every new panel; new rows default to repeat
            // mode Once, active and not fired.
            statement.execute("CREATE TABLE IF NOT EXISTS REX_REMINDERS (" +
                    "ID BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY," +
                    "TITLE VARCHAR(300) NOT NULL," +
                    "DETAILS CLOB," +
                    "AUDIO_PATH VARCHAR(2000)," +
                    "REMIND_AT TIMESTAMP NOT NULL," +
                    "REPEAT_MODE VARCHAR(20) DEFAULT 'Once'," +
                    "ACTIVE BOOLEAN DEFAULT TRUE," +
                    "FIRED BOOLEAN DEFAULT FALSE," +
                    "CREATED_AT TIMESTAMP DEFAULT CURRENT_TIMESTAMP)");
            statement.execute("CREATE INDEX IF NOT EXISTS IDX_REX_REMINDERS_DUE ON REX_REMINDERS(ACTIVE,FIRED,REMIND_AT)");
        } catch (Exception e) { statusLabel.setText("Database initialization failed: " + e.getMessage()); }
    }

    private void loadReminders() {
        // Clears the rows first so a failed query leaves an empty list with the error in the
        // status label instead of stale rows.
        tableModel.setRowCount(0);
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT ID,REMIND_AT,TITLE,AUDIO_PATH,REPEAT_MODE,ACTIVE,FIRED FROM REX_REMINDERS ORDER BY REMIND_AT");
             ResultSet rs = statement.executeQuery()) {
            while (rs.next()) {
                Timestamp ts = rs.getTimestamp(2);
                // Inactive rows show as Disabled whatever FIRED holds; otherwise a fired row is
                // Triggered and an unfired one Scheduled.
                String status = !rs.getBoolean(6) ? "Disabled" : rs.getBoolean(7) ? "Triggered" : "Scheduled";
                // Only the file name of the audio path is shown, and a null path displays as
                // System beep; the time drops seconds, so 09:00:30 shows as 09:00.
                tableModel.addRow(new Object[]{rs.getLong(1), ts.toLocalDateTime().toLocalDate().toString(), ts.toLocalDateTime().toLocalTime().format(DateTimeFormatter.ofPattern("HH:mm")), rs.getString(3), rs.getString(4) == null ? "System beep" : Path.of(rs.getString(4)).getFileName().toString(), status});
            }
            statusLabel.setText(tableModel.getRowCount() + " reminder(s) · scheduler runs while Harbor Shield is open");
        } catch (Exception e) { statusLabel.setText("Could not load reminders: " + e.getMessage()); }
    }

    private void chooseAudioFile() {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Choose reminder audio file");
        // The filter only checks file extensions; whether the content can be decoded is only found
        // out on preview or when the alarm plays.
        chooser.setFileFilter(new FileNameExtensionFilter("Audio files (WAV, AIFF, AU)", "wav", "wave", "aif", "aiff", "au"));
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) audioPathField.setText(chooser.getSelectedFile().getAbsolutePath());
    }

    private void previewAudio() {
        String path = audioPathField.getText().trim();
        // With no file chosen, preview falls back to the toolkit beep and returns without touching
        // the audio system.
        if (path.isEmpty()) { Toolkit.getDefaultToolkit().beep(); statusLabel.setText("No audio selected; played system beep."); return; }
        try {
            AudioInputStream stream = AudioSystem.getAudioInputStream(Path.of(path).toFile());
            Clip clip = AudioSystem.getClip();
            clip.open(stream);
            // start returns immediately and playback continues in the background while the status
            // text is updated.
            clip.start();
            statusLabel.setText("Playing audio preview.");
        } catch (Exception e) { DialogStyler.showTypedMessage(this, "Audio could not be played. Use a supported WAV/AIFF/AU file.\n" + e.getMessage(), "Audio preview", JOptionPane.WARNING_MESSAGE); }
    }

    private void clearForm() {
        // Clearing selectedId switches Save back to insert mode; clearing the table selection
        // fires the selection listener, which returns early because no row is selected.
        selectedId = null; titleField.setText(""); dateField.setText(LocalDate.now().plusDays(1).toString()); timeField.setText("09:00"); audioPathField.setText(""); detailsArea.setText(""); repeatCombo.setSelectedItem("Once"); reminderTable.clearSelection();
    }

    private void loadSelectedReminder() {
        int row = reminderTable.getSelectedRow();
        if (row < 0) return;
        // The view row is converted to a model row so the right ID is read even after the user
        // sorts the table.
        selectedId = Long.parseLong(String.valueOf(tableModel.getValueAt(reminderTable.convertRowIndexToModel(row), 0)));
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT TITLE,DETAILS,AUDIO_PATH,REMIND_AT,REPEAT_MODE FROM REX_REMINDERS WHERE ID=?")) {
            statement.setLong(1, selectedId);
            try (ResultSet rs = statement.executeQuery()) {
                // If the row no longer exists the fields keep their previous values, but
                // selectedId already points at the chosen ID.
                if (rs.next()) {
                    // Null details and audio path become empty text so the form never shows the
                    // word null.
                    titleField.setText(rs.getString(1)); detailsArea.setText(rs.getString(2) == null ? "" : rs.getString(2)); audioPathField.setText(rs.getString(3) == null ? "" : rs.getString(3));
                    // The repeat combo receives the stored mode string; a value outside the four
                    // items is not in the list.
                    LocalDateTime when = rs.getTimestamp(4).toLocalDateTime(); dateField.setText(when.toLocalDate().toString()); timeField.setText(when.toLocalTime().format(DateTimeFormatter.ofPattern("HH:mm"))); repeatCombo.setSelectedItem(rs.getString(5));
                }
            }
        } catch (Exception e) { statusLabel.setText("Could not open reminder: " + e.getMessage()); }
    }

    private void saveReminder() {
        try {
            String title = titleField.getText().trim();
            if (title.isEmpty()) throw new IllegalArgumentException("Enter a reminder title.");
            // LocalDate.parse expects ISO form such as 2-digit month and day, and LocalTime.parse
            // accepts HH:mm or HH:mm:ss; malformed input throws and lands in the warning dialog
            // below.
            LocalDateTime when = LocalDateTime.of(LocalDate.parse(dateField.getText().trim()), LocalTime.parse(timeField.getText().trim()));
            // The time must be strictly later than now: at 14:30, entering 14:30 today is refused.
            if (!when.isAfter(LocalDateTime.now())) throw new IllegalArgumentException("Choose a future date and time.");
            // Updating also forces ACTIVE true and FIRED false, so editing a fired one-time
            // reminder schedules it again.
            String sql = selectedId == null ? "INSERT INTO REX_REMINDERS(TITLE,DETAILS,AUDIO_PATH,REMIND_AT,REPEAT_MODE,ACTIVE,FIRED) VALUES(?,?,?,?,?,TRUE,FALSE)"
                                            : "UPDATE REX_REMINDERS SET TITLE=?,DETAILS=?,AUDIO_PATH=?,REMIND_AT=?,REPEAT_MODE=?,ACTIVE=TRUE,FIRED=FALSE WHERE ID=?";
            try (Connection connection = getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
                // A blank audio path is stored as NULL, which the list shows as System beep; blank
                // details are stored as an empty string.
                statement.setString(1, title); statement.setString(2, detailsArea.getText().trim()); statement.setString(3, audioPathField.getText().trim().isEmpty() ? null : audioPathField.getText().trim()); statement.setTimestamp(4, Timestamp.valueOf(when)); statement.setString(5, String.valueOf(repeatCombo.getSelectedItem()));
                // Only the UPDATE statement has a sixth parameter, the row ID.
                if (selectedId != null) statement.setLong(6, selectedId);
                statement.executeUpdate();
            }
            // The list is reloaded before the form is cleared, and the status text is set last so
            // it replaces the count written by loadReminders.
            loadReminders(); clearForm(); statusLabel.setText("Reminder saved. Keep Harbor Shield running at the scheduled time.");
        } catch (Exception e) { DialogStyler.showTypedMessage(this, "Reminder could not be saved. Check date (YYYY-MM-DD) and time (HH:MM).\n" + e.getMessage(), "Reminder", JOptionPane.WARNING_MESSAGE); }
    }

    private void deleteReminder() {
        // Deleting needs a reminder loaded from the table, since selectedId is only set by a row
        // selection.
        if (selectedId == null) { DialogStyler.showMessage(this, "Select a reminder first."); return; }
        if (DialogStyler.confirmTyped(this, "Delete this reminder?", "Delete reminder", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) return;
        try (Connection connection = getConnection(); PreparedStatement statement = connection.prepareStatement("DELETE FROM REX_REMINDERS WHERE ID=?")) {
            // The form is cleared before reloading so selectedId no longer refers to the deleted
            // row when the list is rebuilt.
            statement.setLong(1, selectedId); statement.executeUpdate(); clearForm(); loadReminders();
        } catch (Exception e) { statusLabel.setText("Delete failed: " + e.getMessage()); }
    }
}
