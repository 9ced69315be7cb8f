/*
 * Lets the user build shutdown, restart, sleep, hibernate, log-off, lock, open-file and
 * open-webpage schedules in a Swing form, stores them in a properties file, and runs them from a
 * separate agent process. The panel reads the file into a list model, appends or removes one
 * entry, writes the whole model back and launches the app with --timer-agent. The static side,
 * entered through runTimerAgent, takes a file lock so only one agent loops; each pass reloads the
 * file, fires due entries through an optional 10-second countdown dialog and saves any changed
 * state. The panel and the agent share nothing but that file, so every panel edit reloads it
 * first. Each entry is stored as 13 Base64 fields joined by '|'.
 */
package com.solbeza;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

/**
 * Timer management panel. Schedules are persisted to disk and executed by a
 * background agent launched from the app.
 */
public final class ShutdownTimerPanel extends JPanel {

    private static final Color BACKGROUND_COLOR = new Color(5, 14, 28);
    private static final Color PANEL_COLOR = new Color(8, 25, 43, 225);
    private static final Color TEXT_COLOR = new Color(235, 244, 252);
    private static final Color MUTED_TEXT_COLOR = new Color(145, 170, 192);
    private static final Color ACCENT_COLOR = new Color(73, 210, 255);
    private static final Color PRIMARY_BUTTON_COLOR = new Color(35, 121, 190);
    private static final Color DANGER_BUTTON_COLOR = new Color(184, 63, 91);
    /**
     * Uses LOCALAPPDATA when it is set, otherwise user.home. The agent's lock file sits beside it,
     * and both the panel and the agent resolve this same path, which is their only channel.
     */
    private static final Path storageFile = Path.of(System.getenv().getOrDefault("LOCALAPPDATA", System.getProperty("user.home")), "SolbeZa", "timers.properties");
    /**
     * Parsing needs the full pattern, a date plus a 24-hour time; text missing either part fails
     * to parse.
     */
    private static final DateTimeFormatter DATE_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    /**
     * Mirrors the storage file rather than owning the data: it is cleared and refilled before each
     * add or delete.
     */
    private final DefaultListModel<ScheduleEntry> scheduleModel = new DefaultListModel<>();
    private final JList<ScheduleEntry> scheduleList = new JList<>(scheduleModel);
    private final JLabel statusLabel = new JLabel("Ready");
    private final JLabel pendingLabel = new JLabel("No action pending");
    /**
     * These strings are matched exactly in performAction, and the "Open " prefix is what makes
     * addSchedule demand a target.
     */
    private final JComboBox<String> actionBox = new JComboBox<>(new String[]{"Shutdown", "Restart", "Sleep", "Hibernate", "Log off", "Lock", "Open File", "Open Webpage"});
    /**
     * The "When " prefix marks condition triggers for isConditionTrigger; the full strings are
     * matched exactly in isDue and runTimerAgent.
     */
    private final JComboBox<String> triggerBox = new JComboBox<>(new String[]{"After", "At", "Everyday at", "When process changes", "When idle", "When average CPU is below", "When disk is mostly idle"});
    private final JTextField scheduleField = new JTextField();
    private final JTextField processField = new JTextField();
    private final JComboBox<String> processStateBox = new JComboBox<>(new String[]{"starts running", "stops running"});
    private final JTextField targetField = new JTextField();
    /**
     * Its meaning depends on the trigger: delay seconds for After, idle seconds for When idle, and
     * a percentage for the CPU and disk triggers. The range is 1 to 86,400.
     */
    private final JSpinner thresholdSpinner = new JSpinner(new SpinnerNumberModel(60, 1, 86_400, 1));
    private final JCheckBox removeAfterTriggerBox = new JCheckBox("Remove schedule after trigger", true);
    private final JCheckBox showCountdownBox = new JCheckBox("Show 10 second confirmation countdown", true);
    private final JCheckBox everyDayBox = new JCheckBox("Every day", false);

    public ShutdownTimerPanel() {
        setOpaque(false);
        setLayout(new BorderLayout(0, 10));
        setBorder(new EmptyBorder(4, 0, 8, 0));
        // Loads before the panels are built, so the list already shows the stored entries.
        loadSchedules();
        add(createHeaderPanel(), BorderLayout.NORTH);

        JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, createEditorPanel(), createSchedulePanel());
        splitPane.setOpaque(false);
        splitPane.setBorder(null);
        splitPane.setResizeWeight(0.38);
        splitPane.setDividerSize(7);
        add(splitPane, BorderLayout.CENTER);
        // Runs last, and only if the file exists, so the agent is not started when nothing was
        // ever saved.
        startAgentIfScheduled();
    }

    private JPanel createHeaderPanel() {
        JPanel header = new JPanel(new BorderLayout());
        header.setOpaque(false);
        JPanel text = new JPanel();
        text.setOpaque(false);
        text.setLayout(new BoxLayout(text, BoxLayout.Y_AXIS));
        JLabel title = new JLabel("Shutdown Timer");
        title.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 28));
        title.setForeground(TEXT_COLOR);
        JLabel subtitle = new JLabel("Persistent schedules for shutdown, restart, sleep, lock, files and webpages.");
        subtitle.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 13));
        subtitle.setForeground(MUTED_TEXT_COLOR);
        text.add(title);
        text.add(Box.createVerticalStrut(4));
        text.add(subtitle);
        header.add(text, BorderLayout.WEST);
        return header;
    }

    private JPanel createEditorPanel() {
        JPanel card = createCardPanel();
        card.setLayout(new BorderLayout(12, 0));
        JPanel left = new JPanel();
        left.setOpaque(false);
        left.setLayout(new BoxLayout(left, BoxLayout.Y_AXIS));
        left.add(createLabel("Action", 12, true));
        left.add(actionBox);
        left.add(Box.createVerticalStrut(10));
        left.add(createLabel("Trigger", 12, true));
        left.add(triggerBox);
        left.add(Box.createVerticalStrut(10));
        left.add(createLabel("Schedule / Time", 12, true));
        left.add(scheduleField);
        JPanel optionsRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
        optionsRow.setOpaque(false);
        optionsRow.add(everyDayBox);
        optionsRow.add(removeAfterTriggerBox);
        optionsRow.add(showCountdownBox);
        left.add(optionsRow);
        card.add(left, BorderLayout.WEST);

        JPanel middle = new JPanel();
        middle.setOpaque(false);
        middle.setLayout(new BoxLayout(middle, BoxLayout.Y_AXIS));
        middle.add(createLabel("Process / Condition", 12, true));
        JPanel processRow = new JPanel(new BorderLayout(6, 0));
        processRow.setOpaque(false);
        processRow.add(processField, BorderLayout.CENTER);
        processRow.add(processStateBox, BorderLayout.EAST);
        middle.add(processRow);
        middle.add(Box.createVerticalStrut(10));
        middle.add(createLabel("File / Webpage", 12, true));
        middle.add(targetField);
        middle.add(Box.createVerticalStrut(10));
        JPanel thresholdRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        thresholdRow.setOpaque(false);
        thresholdRow.add(createLabel("Seconds / threshold", 11, false));
        thresholdRow.add(thresholdSpinner);
        middle.add(thresholdRow);
        card.add(middle, BorderLayout.CENTER);

        JPanel buttons = new JPanel();
        buttons.setOpaque(false);
        buttons.setLayout(new BoxLayout(buttons, BoxLayout.Y_AXIS));
        Main.ActionButton add = new Main.ActionButton("Add Schedule", PRIMARY_BUTTON_COLOR, true);
        add.addActionListener(event -> addSchedule());
        Main.ActionButton remove = new Main.ActionButton("Delete Selected", DANGER_BUTTON_COLOR, false);
        remove.addActionListener(event -> removeSelected());
        Main.ActionButton refresh = new Main.ActionButton("Refresh", new Color(28, 67, 98), false);
        // Reloading shows changes the agent wrote, such as entries it disabled or moved to the
        // next day.
        refresh.addActionListener(event -> {
            loadSchedules();
            statusLabel.setText("Schedules refreshed");
        });
        buttons.add(add);
        buttons.add(Box.createVerticalStrut(8));
        buttons.add(remove);
        buttons.add(Box.createVerticalStrut(8));
        buttons.add(refresh);
        card.add(buttons, BorderLayout.EAST);
        return card;
    }

    private JPanel createSchedulePanel() {
        JPanel card = createCardPanel();
        card.setLayout(new BorderLayout(0, 8));
        scheduleList.setBackground(new Color(3, 12, 23));
        scheduleList.setForeground(TEXT_COLOR);
        scheduleList.setSelectionBackground(new Color(26, 93, 143));
        scheduleList.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 12));
        // Adds padding and colours; the text comes from ScheduleEntry.toString, whose leading dot
        // shows whether the entry is enabled.
        scheduleList.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focus) {
                JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, selected, focus);
                label.setBorder(new EmptyBorder(7, 9, 7, 9));
                label.setForeground(selected ? Color.WHITE : TEXT_COLOR);
                label.setText(value == null ? "" : value.toString());
                return label;
            }
        });
        card.add(new JScrollPane(scheduleList), BorderLayout.CENTER);
        JPanel status = new JPanel(new BorderLayout(10, 0));
        status.setOpaque(false);
        statusLabel.setForeground(MUTED_TEXT_COLOR);
        pendingLabel.setForeground(ACCENT_COLOR);
        status.add(statusLabel, BorderLayout.WEST);
        status.add(pendingLabel, BorderLayout.CENTER);
        card.add(status, BorderLayout.SOUTH);
        return card;
    }

    /**
     * Builds an entry from every form control, validates it, then reloads, appends, saves and
     * starts the agent. Any exception ends up as an error dialog showing its message, so the list
     * and file stay unchanged on invalid input.
     */
    private void addSchedule() {
        try {
            ScheduleEntry entry = new ScheduleEntry();
            entry.scheduleId = UUID.randomUUID().toString();
            entry.action = (String) actionBox.getSelectedItem();
            entry.trigger = (String) triggerBox.getSelectedItem();
            entry.scheduleTime = scheduleField.getText().trim();
            entry.processName = processField.getText().trim();
            entry.processState = (String) processStateBox.getSelectedItem();
            entry.target = targetField.getText().trim();
            entry.thresholdSeconds = (Integer) thresholdSpinner.getValue();
            entry.removeAfterTrigger = removeAfterTriggerBox.isSelected();
            entry.showCountdown = showCountdownBox.isSelected();
            entry.everyDay = everyDayBox.isSelected();
            // Open actions without a target are rejected before any time parsing happens.
            if (entry.action.startsWith("Open ") && entry.target.isBlank()) throw new IllegalArgumentException("Enter a file or webpage target.");
            entry.nextRunMillis = computeNextRun(entry);
            // Condition triggers pass even when the parse returned -1. Because the agent checks
            // now >= nextRunMillis, a value of -1 means they are checked from the first pass.
            if (entry.nextRunMillis <= 0 && !isConditionTrigger(entry)) throw new IllegalArgumentException("Enter a valid schedule time.");
            // Reloads before appending so copies the agent changed since the last load are not
            // overwritten with stale state.
            loadSchedules();
            scheduleModel.addElement(entry);
            saveSchedules();
            // Called on every add; the agent's lock stops a second instance from running its loop.
            startTimerAgent();
            statusLabel.setText("Schedule added and persisted");
            // Only the text fields are cleared on success; the combo boxes, checkboxes and spinner
            // keep their values for the next entry.
            scheduleField.setText("");
            processField.setText("");
            targetField.setText("");
        } catch (Exception exception) {
            DialogStyler.showError(this, exception.getMessage() == null ? "Invalid schedule" : exception.getMessage());
        }
    }

    private static boolean isConditionTrigger(ScheduleEntry entry) {
        return entry.trigger.startsWith("When ");
    }

    /**
     * After gives now plus max(1, threshold) seconds, so a threshold of 90 yields now + 90,000 ms.
     * Every other trigger parses scheduleTime in the system time zone. Any failure returns -1,
     * which callers read as no valid time.
     */
    private long computeNextRun(ScheduleEntry entry) {
        try {
            if ("After".equals(entry.trigger)) return System.currentTimeMillis() + Math.max(1, entry.thresholdSeconds) * 1000L;
            LocalDateTime moment = LocalDateTime.parse(entry.scheduleTime, DATE_TIME_FORMAT);
            return moment.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        } catch (Exception exception) { return -1L; }
    }

    /**
     * Matches by scheduleId because loadSchedules replaces every object, so the selected instance
     * is no longer in the model. The loop walks backwards so each removal cannot shift indexes it
     * has not yet visited.
     */
    private void removeSelected() {
        ScheduleEntry entry = scheduleList.getSelectedValue();
        if (entry == null) return;
        loadSchedules();
        for (int index = scheduleModel.size() - 1; index >= 0; index--) if (scheduleModel.get(index).scheduleId.equals(entry.scheduleId)) scheduleModel.remove(index);
        saveSchedules();
        statusLabel.setText("Schedule removed");
    }

    /**
     * A missing or unreadable file leaves the list empty. Only keys starting with schedule. are
     * read, and entries that fail to deserialize are dropped. Display order follows the property
     * key set, not the order of insertion.
     */
    private void loadSchedules() {
        scheduleModel.clear();
        Properties properties = new Properties();
        if (Files.exists(storageFile)) {
            try (InputStream input = Files.newInputStream(storageFile)) { properties.load(input); }
            catch (Exception ignored) { }
        }
        for (String key : properties.stringPropertyNames()) {
            if (!key.startsWith("schedule.")) continue;
            ScheduleEntry entry = ScheduleEntry.deserialize(properties.getProperty(key));
            if (entry != null) scheduleModel.addElement(entry);
        }
    }

    /**
     * Rewrites the whole file from the model under the keys schedule.<id>, so entries sharing an
     * ID collapse into one. A failure is reported in the status label instead of a dialog.
     */
    private void saveSchedules() {
        try {
            Files.createDirectories(storageFile.getParent());
            Properties properties = new Properties();
            for (int index = 0; index < scheduleModel.size(); index++) {
                ScheduleEntry entry = scheduleModel.get(index);
                properties.setProperty("schedule." + entry.scheduleId, entry.serialize());
            }
            try (OutputStream output = Files.newOutputStream(storageFile)) { properties.store(output, "Rex Protection Timer Controller"); }
        } catch (Exception exception) { statusLabel.setText("Unable to persist schedules: " + exception.getMessage()); }
    }

    /**
     * Starts the app as an agent right away and registers a logon task that runs it; /F replaces
     * an existing task with the same name. Neither process is waited on, and launch failures are
     * ignored.
     */
    private void startTimerAgent() {
        try {
            String executable = Main.getAppExecutablePath();
            ProcessBuilder builder = new ProcessBuilder(executable, "--timer-agent");
            builder.redirectErrorStream(true);
            builder.start();
            new ProcessBuilder("schtasks.exe", "/Create", "/TN", "Rex Protection\\Timer Controller Agent", "/SC", "ONLOGON", "/TR", quoteArgument(executable) + " --timer-agent", "/F")
                    .redirectErrorStream(true).start();
        } catch (Exception ignored) { }
    }

    private void startAgentIfScheduled() {
        if (!storageFile.toFile().exists()) return;
        startTimerAgent();
    }

    /**
     * Wraps the value in double quotes and backslash-escapes inner quotes, so an executable path
     * containing spaces stays a single token inside the /TR command.
     */
    private static String quoteArgument(String value) { return "\"" + value.replace("\"", "\\\"") + "\""; }

    /**
     * Returns at once on systems other than Windows. Otherwise it blocks the calling thread in a
     * polling loop until a shutdown hook clears the running flag.
     */
    public static void runTimerAgent() {
        if (!isWindows()) return;
        Path lockFile = storageFile.resolveSibling("timer-agent.lock");
        try {
            Files.createDirectories(lockFile.getParent());
            FileChannel channel = FileChannel.open(lockFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            // tryLock returns null rather than blocking when another process holds the lock.
            FileLock fileLock = channel.tryLock();
            if (fileLock == null) {
                channel.close();
                return; // another agent instance already holds the lock
            }
            // Releases the lock at JVM exit, so a later agent can take it.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try { fileLock.release(); channel.close(); } catch (Exception ignored) { }
            }));
        } catch (Exception exception) { return; }
        AtomicBoolean running = new AtomicBoolean(true);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> running.set(false)));
        while (running.get()) {
            try {
                // Reloads on every pass so schedules added or deleted in the panel are seen. Field
                // changes made below reach later passes only through saveAllSchedules.
                List<ScheduleEntry> entries = loadAllSchedules();
                long now = System.currentTimeMillis();
                boolean changed = false;
                for (ScheduleEntry entry : entries) {
                    if (isConditionTrigger(entry)) {
                        // Condition triggers are checked on every pass while enabled, once
                        // nextRunMillis has passed. With removeAfterTrigger set, the entry is
                        // disabled after it fires, so it fires once. Otherwise it stays enabled
                        // and is checked again after a 60 s cooldown.
                        if (entry.enabled && now >= entry.nextRunMillis && isDue(entry)) { runWithConfirmation(entry); if (entry.removeAfterTrigger) { changed = true; entry.enabled = false; } else { entry.nextRunMillis = System.currentTimeMillis() + 60000; changed = true; } }
                        continue;
                    }
                    // Time-based entries are skipped when disabled, when their time never parsed
                    // (zero or below), or when they are not yet due.
                    if (!entry.enabled || entry.nextRunMillis <= 0 || now < entry.nextRunMillis) continue;
                    runWithConfirmation(entry);
                    // Daily entries move to their next occurrence. Every other fired entry is
                    // marked disabled but kept in the file, where the panel shows it with a hollow
                    // dot.
                    if (entry.everyDay || "Everyday at".equals(entry.trigger)) { entry.nextRunMillis = nextDayRun(entry); changed = true; }
                    else if (entry.removeAfterTrigger) { entry.enabled = false; changed = true; }
                    else { entry.enabled = false; changed = true; }
                }
                // Writes only when some entry changed, so idle passes leave the file alone.
                if (changed) saveAllSchedules(entries);
                // Polls every 1.5 s; after any exception it waits 2.5 s before trying again.
                Thread.sleep(1500L);
            } catch (Exception ignored) { try { Thread.sleep(2500L); } catch (InterruptedException stop) { } }
        }
    }

    /**
     * Adds one day to the stored time, then keeps adding days until it lies in the future. A
     * stored 07:00 from three days ago therefore becomes the next upcoming 07:00. If scheduleTime
     * does not parse, the fallback is 24 hours from now.
     */
    private static long nextDayRun(ScheduleEntry entry) {
        try {
            LocalDateTime moment = LocalDateTime.parse(entry.scheduleTime, DATE_TIME_FORMAT).plusDays(1);
            // Move forward until the run lies in the future, so a daily schedule fires once per day
            LocalDateTime current = LocalDateTime.now();
            while (!moment.isAfter(current)) moment = moment.plusDays(1);
            return moment.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        }
        catch (Exception ignored) { return System.currentTimeMillis() + 86_400_000L; }
    }

    /**
     * The process trigger keeps the last observed state in a JVM system property keyed by
     * scheduleId, so the state lasts between passes but only within the agent process. The first
     * check sees "unknown", which counts as not running. A process already running at that check
     * therefore counts as starting, while stops running first needs one pass that saw it active.
     */
    private static boolean isDue(ScheduleEntry entry) {
        try {
            if ("When process changes".equals(entry.trigger)) {
                boolean active = isProcessRunning(entry.processName);
                boolean previous = "true".equals(System.getProperty("rex.timer.process." + entry.scheduleId, "unknown"));
                System.setProperty("rex.timer.process." + entry.scheduleId, Boolean.toString(active));
                return "starts running".equalsIgnoreCase(entry.processState) ? active && !previous : !active && previous;
            }
            // Idle fires when the idle seconds reach the threshold; the CPU and disk triggers fire
            // when the percentage is at or below it.
            if ("When idle".equals(entry.trigger)) return idleSeconds() >= entry.thresholdSeconds;
            if ("When average CPU is below".equals(entry.trigger)) return averageCpuPercent() <= entry.thresholdSeconds;
            if ("When disk is mostly idle".equals(entry.trigger)) return diskBusyPercent() <= entry.thresholdSeconds;
        } catch (Exception ignored) { }
        return false;
    }

    /**
     * Asks tasklist for matching image names in CSV form without a header, then does a
     * case-insensitive substring check of the output against the name.
     */
    private static boolean isProcessRunning(String processName) {
        if (processName == null || processName.isBlank()) return false;
        try {
            Process process = new ProcessBuilder("tasklist", "/FI", "IMAGENAME eq " + processName, "/FO", "CSV", "/NH").redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            process.waitFor();
            return output.toLowerCase(Locale.ROOT).contains(processName.toLowerCase(Locale.ROOT));
        } catch (Exception ignored) { return false; }
    }

    /**
     * The PowerShell script calls GetLastInputInfo and subtracts its tick count from
     * Environment.TickCount, then floors the millisecond difference to seconds. The fallback of 0
     * can never reach the spinner's minimum threshold of 1.
     */
    private static long idleSeconds() {
        String script = "$sig='[DllImport(\"user32.dll\")] public static extern bool GetLastInputInfo(ref LASTINPUTINFO l); public struct LASTINPUTINFO{public uint cbSize; public uint dwTime;}';"
                + "$t=Add-Type -MemberDefinition $sig -Name Native -Namespace RexTimer -PassThru;$x=New-Object RexTimer.Native+LASTINPUTINFO;$x.cbSize=8;$null=$t::GetLastInputInfo([ref]$x);[math]::Floor(([Environment]::TickCount-[int64]$x.dwTime)/1000)";
        return parseNumberOrDefault(runPowerShell(script), 0);
    }

    private static int averageCpuPercent() {
        String script = "(Get-CimInstance Win32_Processor | Measure-Object -Property LoadPercentage -Average).Average";
        // A fallback of Integer.MAX_VALUE means a failed reading never satisfies the <= threshold
        // check.
        return (int) parseNumberOrDefault(runPowerShell(script), Integer.MAX_VALUE);
    }

    private static int diskBusyPercent() {
        // As with CPU, a failed reading falls back to Integer.MAX_VALUE and so never counts as
        // idle.
        String script = "(Get-Counter '\\PhysicalDisk(_Total)\\% Disk Time').CounterSamples[0].CookedValue";
        return (int) parseNumberOrDefault(runPowerShell(script), Integer.MAX_VALUE);
    }

    /**
     * Merges stderr into stdout and reads all output before waitFor, so a full pipe cannot stall
     * the child. Returns the trimmed text, or "" on failure, which parseNumberOrDefault then maps
     * to its fallback.
     */
    private static String runPowerShell(String script) {
        try {
            Process process = new ProcessBuilder("powershell.exe", "-NoProfile", "-ExecutionPolicy", "Bypass", "-WindowStyle", "Hidden", "-Command", script).redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            process.waitFor();
            return output.trim();
        } catch (Exception ignored) { return ""; }
    }

    /**
     * Replaces commas so locales with a decimal comma still parse: "12,6" becomes 12.6 and rounds
     * to 13.
     */
    private static long parseNumberOrDefault(String output, long fallback) {
        try { return Math.round(Double.parseDouble(output.trim().replace(",", "."))); }
        catch (Exception ignored) { return fallback; }
    }

    /**
     * With the countdown on, invokeAndWait builds a modal dialog on the event thread. setVisible
     * blocks there until Cancel or the tenth timer tick disposes it, and the agent thread waits
     * for that. Cancelling skips only the action; the caller still treats the entry as fired.
     */
    private static void runWithConfirmation(ScheduleEntry entry) {
        if (entry.showCountdown) {
            // One-element arrays give the lambdas mutable holders for the countdown and the
            // dialog.
            final int[] remaining = {10};
            final javax.swing.JDialog[] dialogHolder = new javax.swing.JDialog[1];
            try {
                SwingUtilities.invokeAndWait(() -> {
                    javax.swing.JDialog dialog = new javax.swing.JDialog((Frame) null, "Rex Protection — Confirm Action", true);
                    dialogHolder[0] = dialog;
                    dialog.setSize(430, 190);
                    dialog.setLocationRelativeTo(null);
                    JPanel panel = new JPanel(new BorderLayout(12, 12));
                    panel.setBorder(new EmptyBorder(20, 20, 20, 20));
                    JLabel label = new JLabel("Your computer will " + entry.action.toLowerCase(Locale.ROOT) + " in 10 seconds.", SwingConstants.CENTER);
                    label.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 16));
                    JButton cancel = new JButton("Cancel");
                    cancel.addActionListener(e -> { dialog.dispose(); entry.cancelled = true; });
                    panel.add(label, BorderLayout.CENTER);
                    panel.add(cancel, BorderLayout.SOUTH);
                    dialog.setContentPane(panel);
                    Timer timer = new Timer(1000, e -> {
                        remaining[0]--;
                        label.setText("Your computer will " + entry.action.toLowerCase(Locale.ROOT) + " in " + remaining[0] + " seconds.");
                        if (remaining[0] <= 0) dialog.dispose();
                    });
                    timer.setRepeats(true);
                    timer.start();
                    dialog.setVisible(true);
                    // The timer is stopped once the modal dialog returns, whether it closed by
                    // Cancel or by timeout.
                    timer.stop();
                });
            } catch (Exception ignored) { }
            // The flag is reset so the next run of this entry object starts uncancelled; it is
            // never serialized.
            if (entry.cancelled) { entry.cancelled = false; return; }
        }
        performAction(entry);
    }

    /**
     * Starts each command without waiting for it. An action string that matches no case does
     * nothing, and errors are ignored.
     */
    private static void performAction(ScheduleEntry entry) {
        try {
            switch (entry.action) {
                case "Shutdown" -> new ProcessBuilder("shutdown.exe", "/s", "/t", "0").start();
                case "Restart" -> new ProcessBuilder("shutdown.exe", "/r", "/t", "0").start();
                case "Log off" -> new ProcessBuilder("shutdown.exe", "/l").start();
                case "Lock" -> new ProcessBuilder("rundll32.exe", "user32.dll,LockWorkStation").start();
                case "Hibernate" -> new ProcessBuilder("shutdown.exe", "/h").start();
                case "Sleep" -> new ProcessBuilder("rundll32.exe", "powrprof.dll,SetSuspendState", "0", "1", "0").start();
                // Strips quotes from the target, then re-quotes it; the empty argument fills
                // start's window-title slot so the quoted path is not taken as the title.
                case "Open File" -> new ProcessBuilder("cmd.exe", "/c", "start", "", "\"" + entry.target.replace("\"", "") + "\"").start();
                // URI.create throws on a malformed address, and that exception is swallowed by the
                // catch below.
                case "Open Webpage" -> Desktop.getDesktop().browse(URI.create(entry.target));
            }
        } catch (Exception ignored) { }
    }

    /**
     * The agent's static counterpart of loadSchedules, returning a fresh list. A missing file or a
     * read error gives an empty or partial list.
     */
    private static List<ScheduleEntry> loadAllSchedules() {
        List<ScheduleEntry> entries = new ArrayList<>();
        Properties properties = new Properties();
        if (!Files.exists(storageFile)) return entries;
        try (InputStream input = Files.newInputStream(storageFile)) {
            properties.load(input);
            for (String key : properties.stringPropertyNames()) {
                if (!key.startsWith("schedule.")) continue;
                ScheduleEntry entry = ScheduleEntry.deserialize(properties.getProperty(key));
                if (entry != null) entries.add(entry);
            }
        } catch (Exception ignored) { }
        return entries;
    }

    /**
     * The agent's counterpart of saveSchedules: it replaces the whole file, and errors are
     * ignored.
     */
    private static void saveAllSchedules(List<ScheduleEntry> entries) {
        try {
            Files.createDirectories(storageFile.getParent());
            Properties properties = new Properties();
            for (ScheduleEntry entry : entries) properties.setProperty("schedule." + entry.scheduleId, entry.serialize());
            try (OutputStream output = Files.newOutputStream(storageFile)) { properties.store(output, "Rex Protection Timer Controller"); }
        } catch (Exception ignored) { }
    }

    /**
     * Any os.name containing "win" in any case counts as Windows.
     */
    private static boolean isWindows() { return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win"); }
    private static JLabel createLabel(String text, int size, boolean bold) { JLabel label = new JLabel(text); label.setForeground(bold ? TEXT_COLOR : MUTED_TEXT_COLOR); label.setFont(new Font(FontManager.getDefaultFamily(), bold ? Font.BOLD : Font.PLAIN, size)); return label; }
    private static JPanel createCardPanel() { JPanel panel = new JPanel(); panel.setOpaque(true); panel.setBackground(PANEL_COLOR); panel.setBorder(new EmptyBorder(14, 16, 14, 16)); return panel; }

    /**
     * A plain mutable record shared by the panel and the agent. Every field except cancelled is
     * written to disk.
     */
    private static final class ScheduleEntry {
        String scheduleId = ""; String action = "Shutdown"; String trigger = "After"; String scheduleTime = ""; String processName = ""; String processState = "stops running"; String target = ""; int thresholdSeconds = 60; boolean removeAfterTrigger = true; boolean showCountdown = true; boolean everyDay = false; boolean enabled = true; boolean cancelled = false; long nextRunMillis;
        /**
         * A filled dot marks an enabled entry and a hollow dot a disabled one; the time part is
         * left out when scheduleTime is blank.
         */
        @Override public String toString() { String base = action + " · " + trigger + (scheduleTime.isBlank() ? "" : " · " + scheduleTime); return (enabled ? "● " : "○ ") + base; }
        /**
         * Writes the 13 fields in a fixed order, each as UTF-8 in URL-safe Base64 without padding,
         * so '|' can never appear inside a field. An empty string encodes to an empty part.
         */
        String serialize() { String[] values = {scheduleId, action, trigger, scheduleTime, processName, processState, target, String.valueOf(thresholdSeconds), String.valueOf(removeAfterTrigger), String.valueOf(showCountdown), String.valueOf(everyDay), String.valueOf(enabled), String.valueOf(nextRunMillis)}; StringBuilder builder = new StringBuilder(); for (int index = 0; index < values.length; index++) { if (index > 0) builder.append('|'); builder.append(Base64.getUrlEncoder().withoutPadding().encodeToString(values[index].getBytes(StandardCharsets.UTF_8))); } return builder.toString(); }
        /**
         * The -1 limit keeps trailing empty parts, so an empty last field still counts toward the
         * 13. Fewer parts, bad Base64 or an unparsable number all return null; any parts beyond 13
         * are decoded but not used.
         */
        static ScheduleEntry deserialize(String raw) { try { String[] parts = raw.split("\\|", -1); if (parts.length < 13) return null; String[] values = new String[parts.length]; for (int index = 0; index < parts.length; index++) values[index] = new String(Base64.getUrlDecoder().decode(parts[index]), StandardCharsets.UTF_8); ScheduleEntry entry = new ScheduleEntry(); entry.scheduleId = values[0]; entry.action = values[1]; entry.trigger = values[2]; entry.scheduleTime = values[3]; entry.processName = values[4]; entry.processState = values[5]; entry.target = values[6]; entry.thresholdSeconds = Integer.parseInt(values[7]); entry.removeAfterTrigger = Boolean.parseBoolean(values[8]); entry.showCountdown = Boolean.parseBoolean(values[9]); entry.everyDay = Boolean.parseBoolean(values[10]); entry.enabled = Boolean.parseBoolean(values[11]); entry.nextRunMillis = Long.parseLong(values[12]); return entry; } catch (Exception ignored) { return null; } }
    }

}
