/*
 * Drives the disk and file screens against files written fresh into a JUnit temp folder for each
 * test, then checks which files survive on disk. Each test builds a panel on the event thread,
 * answers its file choosers and dialogs through TestSupport, clicks its buttons by label, and
 * polls with waitFor until the background scan or delete reports completion. Dialog answers are
 * registered before the click that raises them, and where two are needed the confirm answer comes
 * first and the result answer second. The main window is opened once for the whole class, and one
 * test briefly changes the shared java.io.tmpdir property and restores it.
 */
package com.solbeza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The disk and file screens on folders made for each test, driven through their own buttons. The
 * file choosers are answered with the test folder; File Protection takes its path from Main.
 */
@Timeout(180)
class FileToolsTest {
    /**
     * 1,048,576 bytes; the duplicate and large-file tests size files just above, at, or below
     * this, e.g. MIB + 10 is 1,048,586 and MIB - 1 is 1,048,575.
     */
    private static final int MIB = 1024 * 1024;

    @BeforeAll
    static void start() throws Exception {
        // Opened once for every test, because the tests that go through Main.showScreen,
        // Main.openFileProtection and Main.getMainFrame need the main window to exist.
        TestSupport.openMainWindow();
    }

    /** Clicks a button that opens a file chooser and answers the chooser with the path. */
    private static void choose(Component panel, String button, Path path) throws Exception {
        // The answer is armed before the click so it is already waiting when the chooser opens.
        CompletableFuture<String> chooser = TestSupport.chooseFile(path);
        TestSupport.click(panel, button);
        // Blocks until the chooser has been answered, so later steps see the panel with the path
        // already taken.
        chooser.get();
    }

    /**
     * Parent folders are created so nested names like "sub/copy.bin" work; each byte is set to
     * fill, so two files with the same size and fill have identical content and a different fill
     * gives different content of the same size.
     */
    private static Path write(Path file, int size, int fill) throws Exception {
        Files.createDirectories(file.getParent());
        byte[] bytes = new byte[size];
        Arrays.fill(bytes, (byte) fill);
        return Files.write(file, bytes);
    }

    private static JTable table(Component panel) {
        // Takes the first JTable found under the panel; each screen tested here is used as if it
        // had one table.
        return TestSupport.find(panel, JTable.class).get(0);
    }

    /** Selects the table's view row whose cell in the column holds the text. */
    private static void select(JTable table, int column, String text) throws Exception {
        // Runs on the event thread; each match replaces the selection with that one row, so if the
        // text appears twice the last matching view row is the one left selected.
        TestSupport.onEdt(() -> {
            for (int row = 0; row < table.getRowCount(); row++) {
                if (text.equals(table.getValueAt(row, column))) table.setRowSelectionInterval(row, row);
            }
            // onEdt returns the callable's value, so steps that only act return null.
            return null;
        });
    }

    @Test
    void diskFilesListsFiltersAndDeletes(@TempDir Path folder) throws Exception {
        // Sizes 10, 20 and 5 give the expected totals: 35 B in all, 10 B of images from photo.jpg
        // and 20 B of audio from song.mp3.
        write(folder.resolve("photo.jpg"), 10, 1);
        write(folder.resolve("song.mp3"), 20, 2);
        Path notes = write(folder.resolve("notes.txt"), 5, 3);
        DiskFilesPanel panel = TestSupport.onEdt(DiskFilesPanel::new);
        choose(panel, "Choose Folder", folder);
        TestSupport.click(panel, "Scan");
        // Waits for both the scan flag to drop and all three rows to arrive before reading the
        // summary labels.
        TestSupport.waitFor(() -> !panel.scanning && panel.tableModel.getRowCount() == 3, "the scan");
        assertEquals("3", panel.fileCountLabel.getText());
        assertEquals("35 B", panel.totalSizeLabel.getText());
        assertEquals("10 B", panel.imageSizeLabel.getText());
        assertEquals("20 B", panel.audioSizeLabel.getText());

        JTable table = table(panel);
        TestSupport.onEdt(() -> {
            // The second combo box is the type filter; "Images" leaves only photo.jpg in the view.
            TestSupport.find(panel, JComboBox.class).get(1).setSelectedItem("Images");
            return null;
        });
        assertEquals(1, table.getRowCount());
        assertEquals("photo.jpg", table.getValueAt(0, 1));
        TestSupport.onEdt(() -> {
            TestSupport.find(panel, JComboBox.class).get(1).setSelectedItem("All Files");
            // The search text is upper case while the file is notes.txt, so a single row here
            // shows the search ignores case.
            TestSupport.find(panel, JTextField.class).get(0).setText("NOTES");
            return null;
        });
        assertEquals(1, table.getRowCount());

        // Column 1 of the view holds the file name.
        select(table, 1, "notes.txt");
        CompletableFuture<String> confirm = TestSupport.answerDialog("Yes");
        CompletableFuture<String> done = TestSupport.answerDialog("OK");
        TestSupport.click(panel, "Delete Selected");
        assertTrue(done.get().contains("1 file(s) deleted"));
        // The confirm answer must already have been used by the time the result message is read.
        assertTrue(confirm.isDone());
        assertFalse(Files.exists(notes));
        assertTrue(Files.exists(folder.resolve("photo.jpg")));
    }

    @Test
    void duplicateFinderGroupsCopiesExportsAndDeletesTheDuplicate(@TempDir Path folder) throws Exception {
        Path original = write(folder.resolve("original.bin"), MIB + 10, 7);
        Path copy = write(folder.resolve("sub/copy.bin"), MIB + 10, 7);
        // Same size, other content: hashed, but no copy of the other two.
        Path other = write(folder.resolve("other.bin"), MIB + 10, 8);
        // Moves original.bin back one day (86,400,000 ms) so it is the oldest file of its group
        // and gets the KEEP status.
        Files.setLastModifiedTime(original, FileTime.fromMillis(System.currentTimeMillis() - 86_400_000L));
        DuplicateFinderPanel panel = TestSupport.onEdt(DuplicateFinderPanel::new);
        choose(panel, "Add Folder", folder);
        TestSupport.click(panel, "Scan Duplicates");
        TestSupport.waitFor(() -> !panel.scanning && panel.statusLabel.getText().startsWith("Scan complete"), "the scan");
        // Only the two identical files form a group; other.bin has the same size but a different
        // fill, so it is left out.
        assertEquals(2, panel.tableModel.getRowCount());
        assertEquals("1", panel.groupsLabel.getText());
        // Wasted space is one extra copy of MIB + 10 bytes, about 1.00 MB.
        assertEquals("1.00 MB", panel.wastedLabel.getText());
        // The older copy is the original that is kept.
        assertEquals(original.toString(), panel.tableModel.getValueAt(0, 5));
        // Column 5 holds the path and column 6 the status.
        assertEquals("KEEP", panel.tableModel.getValueAt(0, 6));
        assertEquals(copy.toString(), panel.tableModel.getValueAt(1, 5));
        assertEquals("DUPLICATE", panel.tableModel.getValueAt(1, 6));

        Path csv = folder.resolve("report.csv");
        choose(panel, "Export List", csv);
        List<String> lines = Files.readAllLines(csv);
        assertEquals("Selected,Group,File Name,Size,Modified,Path,Status", lines.get(0));
        // A header line plus one line for each of the two rows.
        assertEquals(3, lines.size());
        // No row is ticked yet, so copy.bin exports with "false" first; every field is quoted.
        assertTrue(lines.get(2).startsWith("\"false\",\"1\",\"copy.bin\",\"" + (MIB + 10) + "\""));

        // Ticks the rows marked DUPLICATE, so only copy.bin is deleted next and one row remains
        // afterwards.
        TestSupport.click(panel, "Keep One / Select Duplicates");
        CompletableFuture<String> confirm = TestSupport.answerDialog("Yes");
        CompletableFuture<String> done = TestSupport.answerDialog("OK");
        TestSupport.click(panel, "Delete Selected");
        assertTrue(done.get().contains("1 duplicate file(s) deleted"));
        assertTrue(confirm.isDone());
        assertFalse(Files.exists(copy));
        assertTrue(Files.exists(original) && Files.exists(other));
        assertEquals(1, panel.tableModel.getRowCount());
    }

    @Test
    void duplicateScanSkipsExcludedRootsAndSmallFiles(@TempDir Path folder) throws Exception {
        Path first = write(folder.resolve("a.bin"), MIB, 5);
        Path second = write(folder.resolve("b.bin"), MIB, 5);
        write(folder.resolve("excluded/c.bin"), MIB, 5);
        write(folder.resolve("small1.bin"), MIB - 1, 6);
        write(folder.resolve("small2.bin"), MIB - 1, 6);
        DuplicateFinderPanel panel = TestSupport.onEdt(DuplicateFinderPanel::new);
        TestSupport.onEdt(() -> {
            // The worker is built directly to pass a minimum size of exactly MIB and one excluded
            // root; it is started on the event thread like the panel's own scans.
            new DuplicateFinderPanel.ScanWorker(panel, List.of(folder), MIB, "All Files", 0,
                    List.of(folder.resolve("excluded"))).execute();
            return null;
        });
        // small1.bin and small2.bin are identical but one byte under the minimum, and
        // excluded/c.bin matches a.bin and b.bin but lies under the excluded root, so only a.bin
        // and b.bin are expected.
        TestSupport.waitFor(() -> panel.statusLabel.getText().startsWith("Scan complete"), "the scan");
        assertEquals(2, panel.tableModel.getRowCount());
        // Row order inside the group is not checked, so both paths are sorted before comparing.
        assertEquals(List.of(first.toString(), second.toString()),
                List.of(panel.tableModel.getValueAt(0, 5), panel.tableModel.getValueAt(1, 5)).stream().sorted().toList());
    }

    @Test
    void duplicateFinderSkipsAFolderAddedToExclude(@TempDir Path folder) throws Exception {
        write(folder.resolve("a.bin"), MIB, 1);
        write(folder.resolve("b.bin"), MIB, 1);
        Path sub = folder.resolve("sub");
        // c.bin and d.bin form a second duplicate pair, which must vanish once sub is excluded.
        write(sub.resolve("c.bin"), MIB, 2);
        write(sub.resolve("d.bin"), MIB, 2);
        DuplicateFinderPanel panel = TestSupport.onEdt(DuplicateFinderPanel::new);
        choose(panel, "Add Folder", folder);
        // The exclude section is found through its "Exploit Paths" label's parent so the next "Add
        // Folder" click hits that section's button rather than the one that adds scan roots.
        Container exclude = TestSupport.find(panel, JLabel.class).stream()
                .filter(label -> "Exclude Paths".equals(label.getText())).findFirst().orElseThrow().getParent();
        choose(exclude, "Add Folder", sub);
        TestSupport.click(panel, "Scan Duplicates");
        TestSupport.waitFor(() -> !panel.scanning && panel.statusLabel.getText().startsWith("Scan complete"), "the scan");
        // Only the a.bin and b.bin pair remains as a group.
        assertEquals("1", panel.groupsLabel.getText());
        assertEquals(2, panel.tableModel.getRowCount());
    }

    @Test
    void largeFileFinderListsOnlyTheRangeAndDeletesTheTicked(@TempDir Path folder) throws Exception {
        write(folder.resolve("small.iso"), MIB / 2, 1);
        Path middle = write(folder.resolve("middle.iso"), 2 * MIB, 1);
        write(folder.resolve("big.iso"), 4 * MIB, 1);
        LargeFileFinderPanel panel = TestSupport.onEdt(LargeFileFinderPanel::new);
        choose(panel, "Choose Folder", folder);
        TestSupport.onEdt(() -> {
            List<JTextField> fields = TestSupport.find(panel, JTextField.class);
            // The first two fields are read as the minimum and maximum size; with 1 and 3,
            // small.iso (half a MiB) and big.iso (4 MiB) fall outside and only middle.iso at 2 MiB
            // is listed.
            fields.get(0).setText("1");
            fields.get(1).setText("3");
            return null;
        });
        TestSupport.click(panel, "Scan Files");
        TestSupport.waitFor(() -> TestSupport.text(panel).contains("Scan complete"), "the scan");
        JTable table = table(panel);
        assertEquals(1, table.getModel().getRowCount());
        assertEquals("middle.iso", table.getModel().getValueAt(0, 1));

        TestSupport.onEdt(() -> {
            // Ticks column 0 of the model row rather than selecting a view row.
            table.getModel().setValueAt(true, 0, 0);
            return null;
        });
        CompletableFuture<String> confirm = TestSupport.answerDialog("Yes");
        CompletableFuture<String> done = TestSupport.answerDialog("OK");
        TestSupport.click(panel, "Delete Selected");
        assertTrue(done.get().contains("Deleted: 1"));
        assertTrue(confirm.isDone());
        // After deleting, the panel scans again; the wait lasts until that scan leaves no rows.
        TestSupport.waitFor(() -> TestSupport.text(panel).contains("Scan complete") && table.getModel().getRowCount() == 0, "the rescan");
        assertFalse(Files.exists(middle));
        assertTrue(Files.exists(folder.resolve("small.iso")) && Files.exists(folder.resolve("big.iso")));
    }

    @Test
    void largeFileFinderSelectAllTicksOnlyTheRowsTheFilterShows(@TempDir Path folder) throws Exception {
        write(folder.resolve("movie.mkv"), 10, 1);
        write(folder.resolve("backup.zip"), 10, 1);
        // The panel comes from Main.showScreen so the screen is tested as the main window shows
        // it.
        JComponent panel = TestSupport.onEdt(() -> Main.showScreen("Large File Finder"));
        choose(panel, "Choose Folder", folder);
        TestSupport.onEdt(() -> {
            // A minimum of "0" lets the 10-byte files be listed.
            TestSupport.find(panel, JTextField.class).get(0).setText("0");
            return null;
        });
        TestSupport.click(panel, "Scan Files");
        TestSupport.waitFor(() -> TestSupport.text(panel).contains("Scan complete"), "the scan");
        JTable table = table(panel);
        assertEquals(2, table.getModel().getRowCount());

        // Delete Selected deletes every ticked row, so a row the filter hides must stay unticked.
        List<Object> ticked = TestSupport.onEdt(() -> {
            // Filtering and Select All run in one event-thread step, so Select All sees the
            // filtered view.
            TestSupport.after(panel, "Filter results", JTextField.class).setText("movie");
            TestSupport.button(panel, "Select All").doClick();
            List<Object> names = new ArrayList<>();
            // Reads the model rather than the view, so a tick on the hidden backup.zip row would
            // still be found.
            for (int row = 0; row < table.getModel().getRowCount(); row++) {
                if (Boolean.TRUE.equals(table.getModel().getValueAt(row, 0))) names.add(table.getModel().getValueAt(row, 1));
            }
            return names;
        });
        assertEquals(List.of("movie.mkv"), ticked);
    }

    @Test
    void hiddenFileFinderOptionsStayOnTheScreenAfterTheSettingsDialog() throws Exception {
        JComponent panel = TestSupport.onEdt(() -> Main.showScreen("Hidden File Finder"));
        CompletableFuture<String> settings = TestSupport.answerDialog("OK");
        TestSupport.click(panel, "⚙  Scan Settings");
        // The settings dialog's text lists the options, and "OK" closes it.
        assertTrue(settings.get().contains("Scan subfolders"));
        // A Swing component has only one parent, so options shown inside the dialog must be back
        // on the screen once it closes; only checkboxes that are showing are counted.
        List<String> options = TestSupport.onEdt(() -> TestSupport.find(panel, JCheckBox.class).stream()
                .filter(JCheckBox::isShowing).map(JCheckBox::getText).toList());
        assertEquals(List.of("Scan subfolders", "Check hidden folders", "Ignore zero-size files", "Ignore shortcut files",
                "Ignore known Windows files"), options);
    }

    @Test
    void hiddenFileFinderRatesDeletesAndReports(@TempDir Path folder) throws Exception {
        // The dot-prefixed .tool.exe and .cache folder are the two hidden entries expected;
        // visible.txt and the plain data.txt inside .cache are not.
        Path tool = write(folder.resolve(".tool.exe"), 3, 1);
        write(folder.resolve(".cache/data.txt"), 3, 1);
        write(folder.resolve("visible.txt"), 3, 1);
        HiddenFileFinderPanel panel = TestSupport.onEdt(HiddenFileFinderPanel::new);
        TestSupport.onEdt(() -> {
            TestSupport.find(panel, JTextField.class).get(0).setText(folder.toString());
            return null;
        });
        TestSupport.click(panel, "▶  Start Scan");
        TestSupport.waitFor(() -> TestSupport.text(panel).contains("Scanning is completed. Found 2"), "the scan");
        JTable table = table(panel);
        String rows = TestSupport.text(table);
        // The table text lists each row's cells joined by newlines: risk, type, hidden flag and
        // name, with the executable rated HIGH.
        assertTrue(rows.contains("HIGH\nFile (Executable)\nYes\n.tool.exe"), rows);
        assertTrue(rows.contains("NORMAL\nFolder\nYes\n.cache"), rows);
        assertTrue(TestSupport.button(panel, "Unhide Selected").isEnabled());
        assertTrue(TestSupport.button(panel, "Delete Selected").isEnabled());

        // Column 3 holds the name.
        select(table, 3, ".tool.exe");
        CompletableFuture<String> confirm = TestSupport.answerDialog("Yes");
        TestSupport.click(panel, "Delete Selected");
        // Only a confirm is answered; after the delete the panel rescans and reports one hidden
        // entry left.
        confirm.get();
        TestSupport.waitFor(() -> TestSupport.text(panel).contains("1 hidden"), "the rescan");
        assertFalse(Files.exists(tool));

        // Where no program opens the written report, as here, the panel shows an error after writing it.
        Path report = folder.resolve("report.html");
        CompletableFuture<String> notOpened = TestSupport.answerDialog("OK");
        choose(panel, "HTML Report", report);
        // If the report was opened, no error dialog comes, so the waiting answer is cancelled
        // instead of blocking.
        if (TestSupport.text(panel).contains("HTML report generated")) notOpened.cancel(true);
        else notOpened.get();
        String html = Files.readString(report);
        // The report reflects the rescan: one hidden entry, the .cache folder.
        assertTrue(html.contains("Hidden Files/Folders: 1") && html.contains(".cache"), html);
    }

    @Test
    void diskCleanerDeletesTheChosenJunkOnly(@TempDir Path folder) throws Exception {
        Path temp = write(folder.resolve("setup.tmp"), 4, 1);
        Path log = write(folder.resolve("app.log"), 4, 1);
        Path kept = write(folder.resolve("letter.txt"), 4, 1);
        DiskCleanerPanel panel = TestSupport.onEdt(DiskCleanerPanel::new);
        // The drive list holds the file-system roots; the test folder stands in for a drive.
        TestSupport.onEdt(() -> {
            // The first combo box is the drive list.
            JComboBox<String> drives = TestSupport.find(panel, JComboBox.class).get(0);
            drives.addItem(folder.toString());
            drives.setSelectedItem(folder.toString());
            return null;
        });
        TestSupport.click(panel, "Scan");
        TestSupport.waitFor(() -> TestSupport.text(panel).contains("Scan complete"), "the scan");
        JTable table = table(panel);
        // setup.tmp and app.log are listed as junk, while letter.txt is not.
        assertEquals(2, table.getRowCount());
        select(table, 1, "setup.tmp");
        CompletableFuture<String> confirm = TestSupport.answerDialog("Yes");
        CompletableFuture<String> done = TestSupport.answerDialog("OK");
        TestSupport.click(panel, "Delete Selected");
        // Only the selected setup.tmp is deleted; app.log was listed but not selected.
        assertTrue(done.get().contains("1 file(s) deleted"));
        assertTrue(confirm.isDone());
        assertFalse(Files.exists(temp));
        assertTrue(Files.exists(log) && Files.exists(kept));
    }

    @Test
    void ramCleanerDeletesTheTickedTempFilesOnly(@TempDir Path folder) throws Exception {
        // User Temp is TEMP, or java.io.tmpdir where TEMP is unset, as it is off Windows.
        assumeTrue(System.getenv("TEMP") == null, "TEMP is set, so User Temp cannot be pointed at a test folder");
        Path gone = write(folder.resolve("a.tmp"), 4, 1);
        Path kept = write(folder.resolve("b.tmp"), 4, 1);
        Path locked = write(folder.resolve("c.tmp"), 4, 1);
        String tmpdir = System.getProperty("java.io.tmpdir");
        MemoryCleaner panel = TestSupport.onEdt(MemoryCleaner::new);
        // The property points at the test folder only while Safe Defaults is clicked, and the
        // finally restores it for the rest of the JVM even if the click throws.
        System.setProperty("java.io.tmpdir", folder.toString());
        try {
            TestSupport.click(panel, "Safe Defaults");
        } finally {
            System.setProperty("java.io.tmpdir", tmpdir);
        }
        TestSupport.click(panel, "Scan Cleanup");
        TestSupport.waitFor(() -> TestSupport.text(panel).contains("Scan complete"), "the scan");
        JTable table = table(panel);
        // All three .tmp files are listed, each ticked by the defaults.
        assertEquals(3, table.getRowCount());
        TestSupport.onEdt(() -> {
            for (int row = 0; row < table.getRowCount(); row++) {
                // Column 2 holds the name and column 0 the tick; only b.tmp is unticked.
                if ("b.tmp".equals(table.getValueAt(row, 2))) table.setValueAt(false, row, 0);
            }
            return null;
        });
        // A folder that is not empty cannot be deleted, so this ticked row fails.
        Files.delete(locked);
        // c.tmp becomes a folder holding inner.tmp, so its ticked row cannot be deleted.
        write(locked.resolve("inner.tmp"), 4, 1);
        // A single OK answer is enough here, with no separate confirm.
        CompletableFuture<String> confirm = TestSupport.answerDialog("OK");
        TestSupport.click(panel, "Delete Selected");
        confirm.get();
        TestSupport.waitFor(() -> TestSupport.text(panel).contains("Delete complete"), "the delete");
        assertFalse(Files.exists(gone));
        assertTrue(Files.exists(kept));
        TestSupport.onEdt(() -> {
            for (int row = 0; row < table.getRowCount(); row++) {
                if ("c.tmp".equals(table.getValueAt(row, 2))) {
                    // The failed row stays ticked and column 5 never reads "Cleaned".
                    assertEquals(true, table.getValueAt(row, 0));
                    assertNotEquals("Cleaned", table.getValueAt(row, 5));
                }
            }
            return null;
        });
    }

    @Test
    void permanentDeleteRemovesTheQueuedFolderOnly(@TempDir Path folder) throws Exception {
        Path queued = folder.resolve("queued");
        // The queued folder holds a 2 MiB + 5 file and an empty file in a subfolder, and the
        // message is expected to report 2 items.
        write(queued.resolve("one.txt"), 2 * MIB + 5, 1);
        write(queued.resolve("inner/two.txt"), 0, 1);
        Path kept = write(folder.resolve("kept.txt"), 5, 1);
        PermanentDeletePanel panel = TestSupport.onEdt(PermanentDeletePanel::new);
        choose(panel, "Add Folder", queued);
        CompletableFuture<String> confirm = TestSupport.answerDialog("Yes");
        CompletableFuture<String> done = TestSupport.answerDialog("OK");
        TestSupport.click(panel, "Permanent Delete");
        confirm.get();
        assertTrue(done.get().contains("2 item(s) permanently deleted."));
        assertFalse(Files.exists(queued));
        assertTrue(Files.exists(kept));
    }

    @Test
    void shredderShredsTheTickedFileOnly(@TempDir Path folder) throws Exception {
        Path shredded = write(folder.resolve("secret.txt"), 3 * MIB, 1);
        Path kept = write(folder.resolve("plans.txt"), 10, 1);
        ShredderPanel panel = TestSupport.onEdt(ShredderPanel::new);
        // Two chooser rounds queue the files in this order, so model row 0 is secret.txt.
        choose(panel, "＋ Add Files", shredded);
        choose(panel, "＋ Add Files", kept);
        JTable table = table(panel);
        assertEquals(2, table.getModel().getRowCount());
        TestSupport.onEdt(() -> {
            // Only secret.txt is ticked, so plans.txt must survive the shred.
            table.getModel().setValueAt(true, 0, 0);
            return null;
        });
        CompletableFuture<String> confirm = TestSupport.answerDialog("Yes");
        CompletableFuture<String> done = TestSupport.answerDialog("OK");
        TestSupport.click(panel, "Shred Selected Files");
        confirm.get();
        assertTrue(done.get().contains("Successful: 1"));
        assertFalse(Files.exists(shredded));
        assertTrue(Files.exists(kept));
        // The queued-count card sits in a FlowLayout, which gives it only its preferred size.
        JLabel queuedTitle = TestSupport.find(panel, JLabel.class).stream().filter(label -> "QUEUED FILES".equals(label.getText())).findFirst().orElseThrow();
        // The card is two levels above its title label; a preferred width above zero means the
        // FlowLayout gives it room.
        assertTrue(TestSupport.onEdt(() -> queuedTitle.getParent().getParent().getPreferredSize().width) > 0);
    }

    @Test
    void fileFromExplorerAppearsInFileProtection(@TempDir Path folder) throws Exception {
        Path file = write(folder.resolve("private.txt"), 5, 1);
        TestSupport.onEdt(() -> {
            // Called on the event thread as it would be when a file comes from outside the app.
            Main.openFileProtection(file);
            return null;
        });
        // The File Protection panel is looked up inside the main frame, where the call above
        // places it.
        FileProtectionPanel panel = TestSupport.find(Main.getMainFrame(), FileProtectionPanel.class).get(0);
        assertTrue(TestSupport.text(panel).contains(file.toString()));
    }
}
