/*
 * Exercises the USB features on an ordinary temporary folder used as a drive. It checks how the
 * engine answers when the tests run off Windows, where the USB Protection toggle in Main settles,
 * and what the scan, Safe Browse, format error and insertion dialog panels show for that folder.
 * driveWithAutorun fills the folder, and most tests hand it to a panel and then read the panel's
 * table back. scanResults is the shared step that waits for the progress bar's completion text and
 * then reads the result table on the event thread. Each answer to a modal dialog or file chooser
 * is queued as a future before the action that opens it.
 */
package com.solbeza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The USB engine off Windows, USB in the protection controller, and USB Scan, Safe Browse and the
 * insertion dialog on a folder standing in for a drive.
 */
@Timeout(120)
class UsbTest {
    /**
     * The autorun.inf with an open= line is the file the scan tests expect rated HIGH REVIEW, and
     * notes.txt and photo.jpg are expected SAFE, so a drive made here has three entries.
     */
    private static Path driveWithAutorun(Path folder) throws Exception {
        Files.writeString(folder.resolve("autorun.inf"), "[autorun]\nopen=setup.exe\n");
        Files.writeString(folder.resolve("notes.txt"), "shopping list");
        Files.writeString(folder.resolve("photo.jpg"), "jpeg");
        return folder;
    }

    /** Waits for UsbScanPanel's scan to end and hands back its results as file name to risk. */
    private static Map<String, String> scanResults(UsbScanPanel panel) throws Exception {
        // Only the first progress bar in the panel is used, and the wait matches its exact string,
        // so any change to that completion wording leaves the scan tests waiting until they fail.
        JProgressBar progress = TestSupport.find(panel, JProgressBar.class).get(0);
        TestSupport.waitFor(() -> "100% · Scan complete".equals(progress.getString()), "the scan to complete");
        return TestSupport.onEdt(() -> {
            TableModel model = TestSupport.find(panel, javax.swing.JTable.class).get(0).getModel();
            Map<String, String> risks = new HashMap<>();
            // Column 1 holds the file name and column 0 the risk; names become the keys, so two
            // rows with the same name would keep only the later row's risk.
            for (int row = 0; row < model.getRowCount(); row++) risks.put((String) model.getValueAt(row, 1), (String) model.getValueAt(row, 0));
            return risks;
        });
    }

    /**
     * The test assumes it runs off Windows: the policy reads as UNKNOWN, no storage devices are
     * counted, blocking is refused with a message, and starting the monitor and polling add no
     * events.
     */
    @Test
    void engineOffWindowsAnswersWithoutAProcess() {
        assertEquals(UsbEngine.PolicyState.UNKNOWN, UsbEngine.readPolicyState());
        assertEquals(0, UsbEngine.countStorageDevices());
        UsbEngine.UsbStatus status = UsbEngine.setStorageBlocked(true);
        assertFalse(status.success);
        assertEquals("USB storage blocking is available on Windows only.", status.message);
        UsbEngine.startMonitor();
        UsbEngine.pollDevices();
        assertTrue(UsbEngine.recentEvents(300).isEmpty());
        // A limit of 0 is checked as well, so recentEvents must answer a zero limit with an empty
        // list instead of throwing.
        assertTrue(UsbEngine.recentEvents(0).isEmpty());
    }

    @Test
    void usbToggleEndsOnTheEnginesRealState() throws Exception {
        // The button is already selected when Main.toggleProtection is called with true, so the
        // later asserts show that the final state comes from the engine and not from the click.
        JToggleButton toggle = TestSupport.onEdt(() -> {
            JToggleButton button = new JToggleButton("OFF", false);
            button.setSelected(true);
            Main.toggleProtection("USB Protection", true, button);
            return button;
        });
        // The toggle being enabled again is taken as the sign that the protection change has
        // finished.
        TestSupport.waitFor(toggle::isEnabled, "the toggle to come back");
        // Off Windows the policy cannot be read, so the engine counts as off.
        assertFalse(Main.isProtectionEnabled("USB Protection"));
        // The selection and the label must both follow the engine's off state.
        assertFalse(toggle.isSelected());
        assertEquals("OFF", toggle.getText());
    }

    @Test
    void usbScanFlagsTheAutorunFileAmongCleanOnes(@TempDir Path folder) throws Exception {
        driveWithAutorun(folder);
        // The panel is built on the event thread, and onUsbConnected then receives the folder as
        // if a drive had been inserted.
        UsbScanPanel panel = TestSupport.onEdt(UsbScanPanel::new);
        TestSupport.onEdt(() -> {
            panel.onUsbConnected(folder);
            return null;
        });
        Map<String, String> risks = scanResults(panel);
        // The whole map is compared, so an extra row, a missing row or a different risk label
        // fails the test.
        assertEquals(Map.of("autorun.inf", "HIGH REVIEW", "notes.txt", "SAFE", "photo.jpg", "SAFE"), risks);
    }

    @Test
    void chosenFolderStaysTheScanRootWhileDrivesAreDetected(@TempDir Path folder) throws Exception {
        driveWithAutorun(folder);
        // The .lnk file gives the scan a REVIEW case beside the HIGH REVIEW autorun and the SAFE
        // files, and it is the file that Permanent Delete removes later.
        Path shortcut = Files.writeString(folder.resolve("Documents.lnk"), "shortcut");
        TestSupport.openMainWindow();
        // showScreen returns the panel now on screen, which must be a UsbScanPanel for the cast to
        // succeed.
        UsbScanPanel panel = (UsbScanPanel) TestSupport.onEdt(() -> Main.showScreen("USB Scan"));
        // The chooser answer is queued before Choose Folder is clicked, so the modal chooser
        // receives the folder.
        CompletableFuture<String> chooser = TestSupport.chooseFile(folder);
        TestSupport.click(panel, "Choose Folder");
        chooser.get();
        // Drive detection runs again every 2.2 s while no drive is listed.
        Thread.sleep(5000);
        // invokeLater queues the click without waiting for it, so this thread goes straight on to
        // scanResults and waits there while the scan runs.
        SwingUtilities.invokeLater(() -> TestSupport.button(panel, "Start Scan").doClick());
        assertEquals(Map.of("autorun.inf", "HIGH REVIEW", "Documents.lnk", "REVIEW", "notes.txt", "SAFE", "photo.jpg", "SAFE"), scanResults(panel));

        JTable table = TestSupport.find(panel, JTable.class).get(0);
        // Rows are matched on the name in column 1, and only the shortcut row is selected before
        // the delete.
        TestSupport.onEdt(() -> {
            for (int row = 0; row < table.getRowCount(); row++) {
                if ("Documents.lnk".equals(table.getValueAt(row, 1))) table.setRowSelectionInterval(row, row);
            }
            return null;
        });
        // The Yes answer is queued before Permanent Delete opens its confirmation; afterwards only
        // the selected shortcut may be gone, and notes.txt confirms the other files remain.
        CompletableFuture<String> confirm = TestSupport.answerDialog("Yes");
        TestSupport.click(panel, "Permanent Delete");
        confirm.get();
        assertFalse(Files.exists(shortcut));
        assertTrue(Files.exists(folder.resolve("notes.txt")));
    }

    @Test
    void formatFailureDialogShowsTheReadOnlyDiagnostics() throws Exception {
        UsbFormatPanel panel = TestSupport.onEdt(UsbFormatPanel::new);
        String diagnostics = "LIVE WINDOWS DIAGNOSTICS\nDisk.IsReadOnly=True\nPartition.IsReadOnly=True\nStorageDevicePolicies.WriteProtect=not set";
        CompletableFuture<String> dialog = TestSupport.answerDialog("OK");
        // The error dialog is opened through invokeLater, so this thread is free to wait on the
        // answer future, which carries the dialog's text.
        SwingUtilities.invokeLater(() -> panel.showErrorDialog("Windows still reports this USB as READ-ONLY.\n\n" + diagnostics));
        // The whole multi-line diagnostics block must appear in the dialog unchanged.
        assertTrue(dialog.get().contains(diagnostics));
    }

    @Test
    void safeBrowserListsTheFoldersEntriesAndFiltersTheSuspicious(@TempDir Path folder) throws Exception {
        driveWithAutorun(folder);
        // With the Documents directory and run.bat added, the folder holds five entries: the three
        // from driveWithAutorun plus these two.
        Files.createDirectory(folder.resolve("Documents"));
        Files.writeString(folder.resolve("run.bat"), "echo hello");
        SafeBrowserPanel panel = TestSupport.onEdt(SafeBrowserPanel::new);
        TestSupport.onEdt(() -> {
            panel.setRootPath(folder);
            return null;
        });
        // getEntryCount reaches 5 only if the subdirectory is listed along with the files.
        TestSupport.waitFor(() -> panel.getEntryCount() == 5, "the folder's entries");
        String text = TestSupport.onEdt(() -> TestSupport.text(panel));
        for (String name : new String[]{"autorun.inf", "notes.txt", "photo.jpg", "Documents", "run.bat"}) assertTrue(text.contains(name), name);

        // SUSPICIOUS counts the RISK launcher with the script, and lists both.
        TestSupport.click(panel, "SUSPICIOUS (2)");
        // The filter button's label includes the count, so clicking "SUSPICIOUS (2)" also checks
        // that two entries were counted; the names are read from column 1 in table order.
        assertEquals(List.of("autorun.inf", "run.bat"), TestSupport.onEdt(() -> {
            TableModel model = TestSupport.find(panel, JTable.class).get(0).getModel();
            List<Object> names = new ArrayList<>();
            for (int row = 0; row < model.getRowCount(); row++) names.add(model.getValueAt(row, 1));
            return names;
        }));
    }

    @Test
    void insertionDialogOpensScanAndSafeBrowseOnTheDrive(@TempDir Path folder) throws Exception {
        driveWithAutorun(folder);
        JFrame owner = TestSupport.onEdt(JFrame::new);
        TestSupport.onEdt(() -> {
            // The dialog is owned by a plain frame, and it is found below by searching every
            // window for a showing UsbScanDialog.
            UsbScanDialog.open(owner, folder);
            return null;
        });
        UsbScanDialog dialog = TestSupport.onEdt(() -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof UsbScanDialog found && found.isShowing()) return found;
            }
            return null;
        });
        try {
            // Tab 0 must be the scan and tab 1 Safe Browse; titles are compared after trimming, so
            // padding around them does not matter.
            JTabbedPane tabs = TestSupport.find(dialog, JTabbedPane.class).get(0);
            assertEquals("USB SCAN", tabs.getTitleAt(0).trim());
            assertEquals("SAFE BROWSE", tabs.getTitleAt(1).trim());
            SafeBrowserPanel browse = (SafeBrowserPanel) tabs.getComponentAt(1);
            // Three entries match the drive's three files, because this folder has no subfolder.
            TestSupport.waitFor(() -> browse.getEntryCount() == 3, "Safe Browse on the folder");
            assertEquals("HIGH REVIEW", scanResults((UsbScanPanel) tabs.getComponentAt(0)).get("autorun.inf"));
        } finally {
            TestSupport.onEdt(() -> {
                dialog.dispose();
                owner.dispose();
                return null;
            });
        }
    }
}
