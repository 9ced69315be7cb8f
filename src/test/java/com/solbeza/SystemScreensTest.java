/*
 * Drives the System screens through Main.showScreen on the event thread and reads their state back
 * from the component tree. Modal dialogs are answered by watchers from TestSupport, which are
 * started before the click that opens them. The Users test runs one user through create, search,
 * filter, update, deactivate and a password reset, then checks the activity log. The timer tests
 * use the stored schedule file and fresh ShutdownTimerPanel instances to check what survives a
 * reload. The remaining tests cover the Windows-only screens off Windows, the registry cleaner's
 * parsing of query output, and the About pages.
 */
package com.solbeza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The System screens opened from the sidebar: Users, the Shutdown Timer, and the Windows-only
 * Registry Tools, Services and Software Uninstaller.
 */
@Timeout(180)
class SystemScreensTest {
    @BeforeAll
    static void openMainWindow() throws Exception {
        // Opens the main window only if none is open, and closes any dialog an earlier class left
        // showing.
        TestSupport.openMainWindow();
    }

    /** Clicks the button and answers the dialog it opens; returns the dialog's text. */
    private static String clickAnswering(Component root, String button, String answer, String... fields) throws Exception {
        CompletableFuture<String> dialog = TestSupport.answerDialog(answer, fields);
        SwingUtilities.invokeLater(() -> TestSupport.button(root, button).doClick());
        return dialog.get(30, TimeUnit.SECONDS);
    }

    /** The table column's values, one per row. */
    private static List<String> column(JTable table, int column) {
        List<String> values = new ArrayList<>();
        // String.valueOf turns a null cell into "null" rather than failing.
        for (int row = 0; row < table.getRowCount(); row++) values.add(String.valueOf(table.getValueAt(row, column)));
        return values;
    }

    /** Selects the user's row, as a click would; returns the row. */
    private static int select(JTable table, String username) {
        // Usernames are in column 3. An unknown user gives -1, which setRowSelectionInterval
        // rejects with an IllegalArgumentException, so the test fails there.
        int row = column(table, 3).indexOf(username);
        table.setRowSelectionInterval(row, row);
        return row;
    }

    @Test
    void userIsCreatedFoundUpdatedDeactivatedAndGivenAPassword() throws Exception {
        JComponent panel = TestSupport.onEdt(() -> Main.showScreen("Users"));
        JTabbedPane tabs = TestSupport.onEdt(() -> TestSupport.find(panel, JTabbedPane.class).get(0));
        // Tab 0 holds the user list and its details; tab 1 holds the creation form.
        Container list = (Container) tabs.getComponentAt(0);
        Container form = (Container) tabs.getComponentAt(1);
        JTable table = TestSupport.find(list, JTable.class).get(0);
        TestSupport.onEdt(() -> {
            TestSupport.button(panel, "+ Add New User").doClick();
            TestSupport.after(form, "Full Name", JTextField.class).setText("Grace Hopper");
            TestSupport.after(form, "Username", JTextField.class).setText("ghopper");
            TestSupport.after(form, "Email", JTextField.class).setText("grace@example.test");
            // combo finds the first box that offers "Operator", which is the role box, and selects
            // that item.
            TestSupport.combo(form, "Operator").setSelectedItem("Operator");
            TestSupport.after(form, "Initial Password", JTextField.class).setText("first-pass");
            TestSupport.after(form, "Confirm Password", JTextField.class).setText("first-pass");
            return null;
        });
        // The success message comes in a dialog, so it is answered with OK.
        assertTrue(clickAnswering(panel, "Create User", "OK").contains("User created"));

        JTextField search = TestSupport.find(list, JTextField.class).get(0);
        List<String> found = TestSupport.onEdt(() -> {
            // The search is typed in upper case; only ghopper is expected in the username column.
            search.setText("HOPPER");
            List<String> names = column(table, 3);
            search.setText("");
            TestSupport.combo(list, "All Roles").setSelectedItem("Operator");
            // Column 4 is the role. The Operator filter must leave exactly one row, and
            // Administrator exactly one, admin. Hence the list of three values.
            names.addAll(column(table, 4));
            TestSupport.combo(list, "All Roles").setSelectedItem("Administrator");
            names.addAll(column(table, 3));
            // Resetting the filter makes every user visible again for the steps below.
            TestSupport.combo(list, "All Roles").setSelectedItem("All Roles");
            return names;
        });
        assertEquals(List.of("ghopper", "Operator", "admin"), found);

        // Each change rebuilds the table and keeps the user selected, so its details stay shown
        // and the next action works on the same row.
        Callable<List<Object>> selected = () -> {
            int row = table.getSelectedRow();
            // Columns 2 to 5 are full name, username, role and status, in the order the assertions
            // use.
            return row < 0 ? List.of() : List.of(table.getValueAt(row, 2), table.getValueAt(row, 3), table.getValueAt(row, 4), table.getValueAt(row, 5));
        };
        TestSupport.onEdt(() -> {
            select(table, "ghopper");
            // These are the detail fields on the list tab, found by the labels that precede them
            // there, not the form's fields.
            TestSupport.after(list, "Full Name", JTextField.class).setText("Grace B. Hopper");
            TestSupport.after(list, "Role", JComboBox.class).setSelectedItem("Support");
            TestSupport.button(panel, "Update User").doClick();
            return null;
        });
        assertEquals(List.of("Grace B. Hopper", "ghopper", "Support", "Active"), TestSupport.onEdt(selected));
        // The note appears because the user was created with a password.
        assertTrue(TestSupport.onEdt(() -> TestSupport.text(list)).contains("A session-only password hash is set."));
        // click runs on the event thread and expects no dialog; the status in the table flips to
        // Inactive.
        TestSupport.click(panel, "Toggle Active Status");
        assertEquals(List.of("Grace B. Hopper", "ghopper", "Support", "Inactive"), TestSupport.onEdt(selected));

        // An empty password is refused; a matching one is set.
        assertTrue(clickAnswering(panel, "Set / Reset Password", "OK").contains("New password for ghopper"));
        // The refusal arrives in a second dialog, answered by a fresh watcher.
        assertTrue(TestSupport.answerDialog("OK").get(30, TimeUnit.SECONDS).contains("Enter a password"));
        // The two texts fill the prompt's two editable fields, new password and confirmation.
        clickAnswering(panel, "Set / Reset Password", "OK", "second-pass", "second-pass");
        assertTrue(TestSupport.answerDialog("OK").get(30, TimeUnit.SECONDS).contains("Password hash updated"));

        // The protected administrator stays active.
        TestSupport.onEdt(() -> select(table, "admin"));
        assertTrue(clickAnswering(panel, "Toggle Active Status", "OK").contains("cannot be deactivated"));
        // select returns the admin row, so its status column is read directly.
        assertEquals("Active", TestSupport.onEdt(() -> table.getValueAt(select(table, "admin"), 5)));

        // The first text area under the screen is the activity log.
        String log = TestSupport.onEdt(() -> TestSupport.find(panel, JTextArea.class).get(0).getText());
        for (String entry : List.of("Created session user: ghopper", "Updated profile: ghopper", "Deactivated: ghopper")) {
            assertTrue(log.contains(entry), entry);
        }
        // split with limit -1 keeps empty trailing pieces, so the piece count minus one is the
        // number of occurrences. "x E y E" splits into three pieces, giving 2. Exactly one entry
        // shows that the refused empty password was not logged.
        assertEquals(1, log.split("Set/reset session password: ghopper", -1).length - 1);
    }

    @Test
    void timerScheduleIsPersistedListedAfterAReloadAndRemoved() throws Exception {
        // Reloaded list items carry a marker in front of this text, so they are matched by their
        // ending.
        String schedule = "Lock · At · 2099-12-31 23:59";
        JComponent panel = TestSupport.onEdt(() -> Main.showScreen("Shutdown Timer"));
        JTextField time = TestSupport.onEdt(() -> {
            // Each combo is found by the item it offers and set to that item.
            TestSupport.combo(panel, "Lock").setSelectedItem("Lock");
            TestSupport.combo(panel, "At").setSelectedItem("At");
            JTextField field = TestSupport.after(panel, "Schedule / Time", JTextField.class);
            // "tomorrow" is not a date and time, so Add Schedule answers with an error dialog.
            field.setText("tomorrow");
            return field;
        });
        assertTrue(clickAnswering(panel, "Add Schedule", "OK").contains("Enter a valid schedule time."));
        TestSupport.onEdt(() -> {
            // A valid time gives no dialog; success appears as text in the panel.
            time.setText("2099-12-31 23:59");
            TestSupport.button(panel, "Add Schedule").doClick();
            return null;
        });
        assertTrue(TestSupport.onEdt(() -> TestSupport.text(panel)).contains("Schedule added and persisted"));

        // A new panel reads the stored schedules, as after a restart.
        ShutdownTimerPanel reloaded = TestSupport.onEdt(ShutdownTimerPanel::new);
        TestSupport.onEdt(() -> {
            @SuppressWarnings("unchecked")
            JList<Object> schedules = TestSupport.find(reloaded, JList.class).get(0);
            for (int index = 0; index < schedules.getModel().getSize(); index++) {
                // endsWith skips the leading marker; if the schedule appears more than once, the
                // last match stays selected.
                if (schedules.getModel().getElementAt(index).toString().endsWith(schedule)) schedules.setSelectedIndex(index);
            }
            assertFalse(schedules.isSelectionEmpty(), "the schedule after a reload");
            TestSupport.button(reloaded, "Delete Selected").doClick();
            return null;
        });
        // A second fresh panel shows that the deletion reached the stored file.
        assertFalse(TestSupport.onEdt(() -> TestSupport.text(new ShutdownTimerPanel())).contains(schedule));
    }

    @Test
    void timerKeepsAnEntryTheAgentDisabledWhenAnotherIsAdded() throws Exception {
        // The stored schedule file sits under LOCALAPPDATA, or under the home folder when that
        // variable is unset.
        Path file = Path.of(System.getenv().getOrDefault("LOCALAPPDATA", System.getProperty("user.home")), "SolbeZa", "timers.properties");
        // Null records that no file existed, so the finally block deletes the file instead of
        // rewriting it.
        String before = Files.exists(file) ? Files.readString(file) : null;
        JComponent panel = TestSupport.onEdt(() -> Main.showScreen("Shutdown Timer"));
        try {
            TestSupport.onEdt(() -> {
                TestSupport.combo(panel, "Sleep").setSelectedItem("Sleep");
                TestSupport.combo(panel, "At").setSelectedItem("At");
                TestSupport.after(panel, "Schedule / Time", JTextField.class).setText("2099-12-30 08:00");
                TestSupport.button(panel, "Add Schedule").doClick();
                return null;
            });
            // As the agent does after firing an entry: it rewrites the file with the entry
            // disabled, the twelfth of its thirteen fields.
            Properties schedules = new Properties();
            try (InputStream input = Files.newInputStream(file)) {
                schedules.load(input);
            }
            for (String key : schedules.stringPropertyNames()) {
                // The -1 limit keeps empty trailing fields, so all thirteen fields survive the
                // split and join.
                String[] fields = schedules.getProperty(key).split("\\|", -1);
                // The field is written as URL-safe Base64 without padding of the UTF-8 text. Every
                // stored entry is disabled, including any from earlier tests.
                fields[11] = Base64.getUrlEncoder().withoutPadding().encodeToString("false".getBytes(StandardCharsets.UTF_8));
                schedules.setProperty(key, String.join("|", fields));
            }
            try (OutputStream output = Files.newOutputStream(file)) {
                schedules.store(output, null);
            }
            TestSupport.onEdt(() -> {
                TestSupport.after(panel, "Schedule / Time", JTextField.class).setText("2099-12-30 09:00");
                TestSupport.button(panel, "Add Schedule").doClick();
                return null;
            });
            String stored = TestSupport.onEdt(() -> TestSupport.text(new ShutdownTimerPanel()));
            // ○ marks the disabled 08:00 entry and ● the newly added 09:00 entry. The first must
            // stay disabled after the second is saved.
            assertTrue(stored.contains("○ Sleep · At · 2099-12-30 08:00") && stored.contains("● Sleep · At · 2099-12-30 09:00"), stored);
        } finally {
            // The file is put back, or removed if the test created it.
            if (before == null) Files.deleteIfExists(file);
            else Files.writeString(file, before);
        }
    }

    @Test
    void windowsOnlySystemScreensShowAnEmptyListOffWindows() throws Exception {
        // The test is skipped on Windows, where these screens would scan the real system.
        assumeFalse(System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win"));
        AtomicReference<Throwable> uncaught = new AtomicReference<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Failures on the event thread or a scan thread would not fail the test by themselves, so
        // the default handler records them. The previous handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, failure) -> uncaught.set(failure));
        try {
            JComponent registry = TestSupport.onEdt(() -> Main.showScreen("Registry Tools"));
            TestSupport.onEdt(() -> {
                TestSupport.button(registry, "Scan Registry").doClick();
                return null;
            });
            TestSupport.waitFor(() -> TestSupport.text(registry).contains("Scan complete · no broken startup entries found"), "the registry scan");

            // Services scans when it opens; without PowerShell the scan reports its failure.
            JComponent services = TestSupport.onEdt(() -> Main.showScreen("Services"));
            // Services starts its scan when opened, so the test waits instead of clicking.
            TestSupport.waitFor(() -> TestSupport.text(services).contains("Scan failed"), "the services scan");
            assertTrue(TestSupport.onEdt(() -> TestSupport.text(services)).contains("0 services"));

            JComponent software = TestSupport.onEdt(() -> Main.showScreen("Software Uninstaller"));
            // The first scan runs on opening; Refresh then starts another, and both must end in
            // "Scan complete".
            TestSupport.waitFor(() -> TestSupport.text(software).contains("Scan complete"), "the first software scan");
            TestSupport.onEdt(() -> {
                TestSupport.button(software, "Refresh").doClick();
                return null;
            });
            TestSupport.waitFor(() -> TestSupport.text(software).contains("Scan complete"), "the software scan");
            assertTrue(TestSupport.onEdt(() -> TestSupport.text(software)).contains("Programs: 0"));
            // No thread may have died with an uncaught exception during the scans.
            assertNull(uncaught.get());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    void registryCleanerKeepsAValueNameWithSpacesAndOnlyReviewsABareProgramName(@TempDir Path folder) throws Exception {
        // An empty tool.exe is enough for its path to count as an existing target.
        Path tool = Files.writeString(folder.resolve("tool.exe"), "");
        String key = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run";
        // This mimics reg query output: the key line, then value lines whose name, type and data
        // are separated by four spaces. "My Tool" contains one space, and its data is a quoted
        // path followed by an argument.
        String output = key + "\r\n    My Tool    REG_SZ    \"" + tool + "\" --minimized\r\n"
                + "    Panel    REG_SZ    rundll32.exe shell32.dll,Control_RunDLL\r\n";
        RegistryToolsPanel panel = TestSupport.onEdt(RegistryToolsPanel::new);
        List<?> rows = panel.valueLines(key, output);
        assertEquals(2, rows.size());
        // The name must stay "My Tool" whole, and the quoted path must resolve to the existing
        // file.
        assertTrue(rows.get(0).toString().contains("valueTarget=My Tool → \"" + tool + "\" --minimized, status=Valid target"), rows.toString());
        // Windows finds a program named without a path on its search path, so it is not offered for deletion.
        assertTrue(rows.get(1).toString().startsWith("ScanResult[type=Review startup entry,"), rows.toString());
    }

    @Test
    void everyAboutPageOpensItsOwnCard() throws Exception {
        JComponent about = TestSupport.onEdt(() -> Main.showScreen("About REX"));
        List<String> pages = List.of("Overview", "Privacy & Data", "Offline Operation", "License Policy", "License Status",
                "Terms", "Distribution", "Intellectual Property", "Support", "Disclaimer", "Responsibilities");
        List<Component> shown = new ArrayList<>();
        for (String page : pages) {
            shown.add(TestSupport.onEdt(() -> {
                TestSupport.button(about, page).doClick();
                // The card container is the first container under the screen that uses CardLayout.
                Container cards = TestSupport.find(about, Container.class).stream()
                        .filter(container -> container.getLayout() instanceof java.awt.CardLayout).findFirst().orElseThrow();
                // CardLayout keeps only the shown card visible, so the first visible child is the
                // current page.
                for (Component card : cards.getComponents()) if (card.isVisible()) return card;
                return null;
            }));
        }
        // A page whose name matches no card leaves the previous card showing.
        assertEquals(pages.size(), shown.stream().distinct().count());
    }
}
