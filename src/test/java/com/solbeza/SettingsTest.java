/*
 * Checks settings against both the saved file and the running window. It covers the Settings
 * screen's toggles following the Website engine's stored state, a saved value read back and
 * restored from its backup, Module Access boxes hiding sidebar entries, the map from sidebar
 * labels to keys, and which modules auto-start schedules. The main window is opened once for the
 * class, and tests that change settings or the Website state restore them in finally blocks. The
 * auto-start test reads StartupManager's private moduleScheduler field by reflection and turns the
 * delays of its queued tasks into minutes.
 */
package com.solbeza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Delayed;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JToggleButton;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Settings as the Settings screen saves them, the sidebar's Module Access and the modules'
 * automatic start.
 */
@Timeout(120)
class SettingsTest {
    @BeforeAll
    static void openMainWindow() throws Exception {
        TestSupport.openMainWindow();
    }

    /**
     * Loads a properties file directly, bypassing StartupManager, and closes the stream.
     */
    private static Properties read(Path file) throws Exception {
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            properties.load(in);
        }
        return properties;
    }

    /** Stands for a change made outside the controller, such as blocking a site on Website Protection. */
    private static void storeWebsiteState(boolean enabled) throws Exception {
        // H2's MERGE with KEY(ID) inserts row 1 or replaces it, so the table keeps one settings
        // row holding the given flag.
        try (Connection connection = WebsiteProtection.openConnection(); PreparedStatement statement = connection.prepareStatement("MERGE INTO WEBSITE_PROTECTION_SETTINGS KEY(ID) VALUES (1, ?)")) {
            statement.setBoolean(1, enabled);
            statement.executeUpdate();
        }
    }

    @Test
    void enableAndDisableAllShowTheEnginesStateOnEveryToggle() throws Exception {
        JComponent settings = TestSupport.onEdt(() -> Main.showScreen("Settings"));
        // Requiring the exact class JToggleButton leaves out subclasses such as check boxes. Two
        // toggles remain whose parent text names Website Protection.
        List<JToggleButton> website = TestSupport.onEdt(() -> TestSupport.find(settings, JToggleButton.class).stream()
                .filter(toggle -> toggle.getClass() == JToggleButton.class && TestSupport.text(toggle.getParent()).contains("Website Protection")).toList());
        assertEquals(2, website.size());
        // before is restored at the end; shown decides the order of the two passes.
        boolean before = WebsiteProtection.isProtectionEnabled(), shown = website.get(0).isSelected();
        try {
            // Off Windows every request is refused: Overview's Enable All, then Module Settings' Disable All.
            for (boolean stored : new boolean[]{!shown, shown}) {
                storeWebsiteState(stored);
                if (stored != shown) {
                    // Enable All asks for confirmation, which is answered Yes before the toggles
                    // are checked.
                    CompletableFuture<String> confirm = TestSupport.answerDialog("Yes");
                    TestSupport.click(settings, "Enable All Supported Protections");
                    confirm.get();
                } else {
                    TestSupport.click(settings, "Disable All");
                }
                TestSupport.waitFor(() -> website.stream().allMatch(toggle -> toggle.isSelected() == stored
                        && toggle.getText().equals(stored ? "ON" : "OFF")), "both Website toggles to show " + stored);
                assertEquals(stored, WebsiteProtection.isProtectionEnabled());
            }
        } finally {
            storeWebsiteState(before);
        }
    }

    @Test
    void savedSettingIsReadBackAndItsBackupRestoresAMissingFile() throws Exception {
        Path file = SettingsStore.settingsPath();
        // The backup sits beside the settings file under the same name with .bak added.
        Path backup = file.resolveSibling("settings.properties.bak");
        Properties before = StartupManager.loadSettings();
        try {
            SettingsPanel panel = TestSupport.onEdt(SettingsPanel::new);
            String status = TestSupport.onEdt(() -> {
                // Two saves: the first turns automatic updates off, the second sets the Debug log
                // level. The backup written by the second save therefore holds the file as the
                // first save left it.
                TestSupport.button(panel, "Check for updates automatically").setSelected(false);
                TestSupport.button(panel, "Save Changes").doClick();
                TestSupport.combo(panel, "Debug").setSelectedItem("Debug");
                TestSupport.button(panel, "Save Changes").doClick();
                return TestSupport.text(panel);
            });
            // Off Windows the start-up shortcut is not written, and the save says so.
            assertTrue(status.contains("Settings saved with backup"), status);
            assertEquals("false", StartupManager.loadSettings().getProperty("updates.auto"));
            assertEquals("Debug", StartupManager.loadSettings().getProperty("advanced.logLevel"));
            // A freshly built panel reads the saved value, so its box starts unticked.
            assertFalse(TestSupport.onEdt(() -> TestSupport.button(new SettingsPanel(), "Check for updates automatically").isSelected()));
            // The backup holds the file as it was before the second save.
            assertEquals("false", read(backup).getProperty("updates.auto"));
            assertEquals(before.getProperty("advanced.logLevel", "Information"), read(backup).getProperty("advanced.logLevel", "Information"));

            // With the file deleted, loadSettings must recreate it from the backup, so the values
            // are those of the first save and the log level is back to its earlier value.
            Files.delete(file);
            Properties restored = StartupManager.loadSettings();
            assertTrue(Files.isRegularFile(file));
            assertEquals("false", restored.getProperty("updates.auto"));
            assertEquals(before.getProperty("advanced.logLevel", "Information"), restored.getProperty("advanced.logLevel", "Information"));
        } finally {
            StartupManager.saveSettings(before);
        }
    }

    @Test
    void moduleAccessUntickedAndSavedHidesItsSidebarEntry() throws Exception {
        SettingsPanel panel = TestSupport.onEdt(SettingsPanel::new);
        JCheckBox phoneBook = TestSupport.onEdt(() -> {
            for (JCheckBox box : TestSupport.find(panel, JCheckBox.class)) {
                // Each Module Access row is identified by its parent's text starting with the
                // module name followed by a newline.
                if ("Show in sidebar".equals(box.getText()) && TestSupport.text(box.getParent()).startsWith("Phone Book\n")) return box;
            }
            throw new AssertionError("No Module Access box for Phone Book");
        });
        AbstractButton save = TestSupport.button(panel, "Save Changes");
        try {
            TestSupport.onEdt(() -> {
                phoneBook.setSelected(false);
                save.doClick();
                return null;
            });
            // Saving applies Module Access to the sidebar at once, hiding Phone Book and leaving
            // Diary.
            assertFalse(Main.isNavVisible("Phone Book"));
            assertTrue(Main.isNavVisible("Diary"));
        } finally {
            TestSupport.onEdt(() -> {
                // Ticking and saving again restores the entry; the check after the finally block
                // confirms it came back.
                phoneBook.setSelected(true);
                save.doClick();
                return null;
            });
        }
        assertTrue(Main.isNavVisible("Phone Book"));
    }

    @Test
    void everySidebarLabelMapsToItsModuleAccessKey() {
        // Several labels share a key: Settings, Users and About REX map to core, and the three USB
        // entries map to usb.
        Map<String, String> keys = Map.ofEntries(Map.entry("Diary", "diary"), Map.entry("Tasks & Notes", "tasks.notes"),
                Map.entry("To-do List", "todo.list"), Map.entry("Phone Book", "phone.book"), Map.entry("Reminders", "reminders"),
                Map.entry("Settings", "core"), Map.entry("Users", "core"), Map.entry("About REX", "core"),
                Map.entry("Threat Scanner", "virus"), Map.entry("Folder Protection", "folder"), Map.entry("Cloud Protection", "cloud"),
                Map.entry("Social Protection", "social"), Map.entry("AI Protection", "ai"), Map.entry("Email Protection", "email"),
                Map.entry("Website Protection", "website"), Map.entry("USB Scan", "usb"), Map.entry("USB Safe Browse", "usb"),
                Map.entry("USB Format", "usb"));
        keys.forEach((label, key) -> assertEquals(key, StartupManager.moduleKeyFor(label), label));
    }

    @Test
    void autoStartSchedulesOnlyModulesAllowedByTheMasterSwitchAndTheirOwn() throws Exception {
        // The scheduler is private. Reading it before and after a call shows whether auto-start
        // replaced it.
        Field field = StartupManager.class.getDeclaredField("moduleScheduler");
        field.setAccessible(true);
        Properties before = StartupManager.loadSettings();
        Properties settings = StartupManager.loadSettings();
        // AI is on with 7 minutes, Website is on with 300 minutes, and Cloud is off with 9, so
        // only AI and Website may be scheduled.
        settings.setProperty("module.auto.ai", "true");
        settings.setProperty("module.delay.ai", "7");
        settings.setProperty("module.auto.website", "true");
        settings.setProperty("module.delay.website", "300");
        settings.setProperty("module.auto.cloud", "false");
        settings.setProperty("module.delay.cloud", "9");
        try {
            settings.setProperty("protection.startup", "false");
            StartupManager.saveSettings(settings);
            Object previous = field.get(null);
            StartupManager.applyModuleAutoProtection();
            // With protection.startup false the field still holds the same object as before, so no
            // scheduler was created.
            assertSame(previous, field.get(null), "nothing is scheduled while the master switch is off");

            settings.setProperty("protection.startup", "true");
            StartupManager.saveSettings(settings);
            StartupManager.applyModuleAutoProtection();
            ScheduledThreadPoolExecutor scheduler = (ScheduledThreadPoolExecutor) field.get(null);
            // Each task waits its module's delay in minutes, clamped to 120: AI and Website only.
            List<Long> minutes = scheduler.getQueue().stream()
                    .map(task -> (((Delayed) task).getDelay(TimeUnit.SECONDS) + 59) / 60).sorted().toList();
            // Stopped at once, so no module actually starts during the test.
            scheduler.shutdownNow();
            // Remaining delays in seconds are rounded up to whole minutes: 419 s left gives (419 +
            // 59) / 60 = 7, and Website's 300 minutes arrive as 120 because of the clamp.
            assertEquals(List.of(7L, 120L), minutes);
        } finally {
            StartupManager.saveSettings(before);
        }
    }
}
