/*
 * Exercises the main window after sign-in: every sidebar button opening its screen, Module Access
 * hiding an entry, the protection toggle ending on the engine's real state, a folder from a second
 * launch reaching the running window, and the typed confirm and message dialogs. The window is
 * opened once for the class and shared by every test, so a test that changes saved settings puts
 * them back in a finally block. Swing work runs through TestSupport.onEdt, and dialogs that block
 * are answered from another thread by TestSupport.answerDialog.
 */
package com.solbeza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.BorderLayout;
import java.awt.Container;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The start, the main window's sidebar, the protection controller and the shared dialogs, as Main
 * joins them after sign-in.
 */
@Timeout(180)
class MainTest {
    @BeforeAll
    static void openMainWindow() throws Exception {
        TestSupport.openMainWindow();
    }

    /**
     * The sidebar is the scroll pane in the WEST slot of the content pane's BorderLayout; its
     * buttons are searched in the viewport's view.
     */
    private static List<JButton> sidebarButtons() throws Exception {
        return TestSupport.onEdt(() -> {
            Container root = Main.getMainFrame().getContentPane();
            JScrollPane sidebar = (JScrollPane) ((BorderLayout) root.getLayout()).getLayoutComponent(BorderLayout.WEST);
            return TestSupport.find(sidebar.getViewport().getView(), JButton.class);
        });
    }

    @Test
    void everySidebarEntryOpensItsScreen() throws Exception {
        List<String> opened = new ArrayList<>();
        for (JButton button : sidebarButtons()) {
            // showScreen takes the button's label and returns the screen it shows. A null or
            // hidden screen fails the test with that label as the message.
            JComponent screen = TestSupport.onEdt(() -> Main.showScreen(button.getText()));
            assertTrue(screen != null && screen.isShowing(), button.getText());
            opened.add(button.getText());
        }
        // containsAll lets the sidebar hold further entries beyond these five.
        assertTrue(opened.containsAll(List.of("Threat Scanner", "Website Protection", "Disk Files", "Diary", "Settings")));
    }

    @Test
    void moduleAccessHidesItsEntry() throws Exception {
        Properties settings = StartupManager.loadSettings();
        // Turning off only the diary's access must hide Diary after the refresh, while Phone Book
        // stays.
        settings.setProperty("module.access.diary", "false");
        StartupManager.saveSettings(settings);
        try {
            TestSupport.onEdt(() -> {
                // The sidebar is refreshed on the EDT after the save, and again after the setting
                // is put back.
                Main.refreshNavVisibility();
                return null;
            });
            assertFalse(Main.isNavVisible("Diary"));
            assertTrue(Main.isNavVisible("Phone Book"));
        } finally {
            settings.setProperty("module.access.diary", "true");
            StartupManager.saveSettings(settings);
            TestSupport.onEdt(() -> {
                Main.refreshNavVisibility();
                return null;
            });
        }
    }

    @Test
    void websiteToggleEndsOnTheEnginesRealState() throws Exception {
        boolean before = WebsiteProtection.isProtectionEnabled();
        JToggleButton toggle = TestSupport.onEdt(() -> {
            // The button starts as a user's click would leave it: selected for the opposite of the
            // engine's state. toggleProtection receives that wanted state and the button to
            // update.
            JToggleButton button = new JToggleButton(before ? "ON" : "OFF", before);
            button.setSelected(!before);
            Main.toggleProtection("Website Protection", !before, button);
            return button;
        });
        // The toggle is disabled while the change runs, so being enabled again means it has
        // settled.
        TestSupport.waitFor(toggle::isEnabled, "the toggle to come back");
        // Off Windows the hosts file cannot be written, so the engine refuses and keeps its state.
        assertEquals(before, WebsiteProtection.isProtectionEnabled());
        assertEquals(before, toggle.isSelected());
        assertEquals(before ? "ON" : "OFF", toggle.getText());
    }

    @Test
    void folderFromTheContextMenuReachesTheRunningWindow(@TempDir Path home) throws Exception {
        // A first launch with --timer-agent, then the bridge server, then a second launch with the
        // context-menu flag. The folder from the second launch must reach the running window.
        Main.main(new String[]{"--timer-agent"});
        Path folder = Files.createDirectory(home.resolve("context-folder"));
        FileBridge.startBridgeServer();
        // The bridge binds its port on a thread of its own.
        Thread.sleep(300);
        // Success is the Folder Protection panel being shown in the main window with the folder's
        // name in its text.
        Main.main(new String[]{"--folder-protect-context", folder.toString()});
        TestSupport.waitFor(() -> !TestSupport.find(Main.getMainFrame(), FolderProtectionPanel.class).isEmpty()
                && TestSupport.text(Main.getMainFrame()).contains(folder.getFileName().toString()), "the folder in Folder Protection");
    }

    @Test
    void yesNoConfirmOffersYesAndNo() throws Exception {
        // answerDialog presses No on the next dialog and completes with its text, so confirmTyped
        // returns NO_OPTION. YES_NO_OPTION must show Yes but no Cancel.
        CompletableFuture<String> dialog = TestSupport.answerDialog("No");
        int answer = DialogStyler.confirmTyped(null, "Remove this entry?", "Confirm", JOptionPane.YES_NO_OPTION);
        assertEquals(JOptionPane.NO_OPTION, answer);
        assertTrue(dialog.get().contains("Yes"));
        assertFalse(dialog.get().contains("Cancel"));
    }

    @Test
    void objectArrayMessageShowsItsFields() throws Exception {
        JPasswordField field = new JPasswordField();
        CompletableFuture<String> dialog = TestSupport.answerDialog("OK");
        // An Object[] message mixes a label and a component; the field gains a parent only if the
        // dialog laid it out.
        DialogStyler.showTypedMessage(null, new Object[]{"Master password", field}, "Vault", JOptionPane.PLAIN_MESSAGE);
        assertTrue(dialog.get().contains("Master password"));
        assertTrue(field.getParent() != null);
        // Any new JOptionPane must take PopupOptionPaneUI from the installed defaults.
        assertInstanceOf(PopupOptionPaneUI.class, new JOptionPane("Plain").getUI());
    }
}
