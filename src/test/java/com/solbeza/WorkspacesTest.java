/*
 * Drives each personal workspace panel through its own buttons and labelled form fields, then
 * checks the outcome in the panel's first table and with SQL counts over connections from
 * DatabaseMigrator.openConnection. Four journal panels go through one parameterised flow described
 * by the Journal record, and the other workspaces have their own tests. Shared helpers run
 * throwing steps on the event thread, queue dialog answers before the click that opens the dialog,
 * select table rows by a cell value and count rows with a query. Tests that open screens from the
 * sidebar or use the sidebar's password vault depend on the main window that setUp opens once for
 * the class.
 */
package com.solbeza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.MenuSelectionManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * The personal workspaces (Diary, Tasks & Notes, To-do, Phone Book, Reminders, Sticky Notes,
 * Password Manager, Accounting, Prompts) driven through their own buttons on the H2 database of
 * the test home. Names carry the time, so runs over a kept database do not meet each other.
 */
@Timeout(180)
class WorkspacesTest {
    @BeforeAll
    static void setUp() throws Exception {
        // The sidebar and vault helpers search inside Main.getMainFrame(), so the main window must
        // exist before any test runs.
        TestSupport.openMainWindow();
    }

    /** Diary, Notes, Tasks and To-do share one flow; each names its own title label and buttons. */
    record Journal(String name, Supplier<JComponent> panel, String table, String titleLabel, String newButton, String save,
                   boolean searches, boolean refusalDialog) {
        /**
         * The "{0}" display name shows this name for each parameterised run.
         */
        @Override public String toString() { return name; }
    }

    /**
     * Each Journal holds the panel factory, its table, the label in front of the title field, its
     * new and save buttons, whether it has a Search button, and whether a blank save shows a
     * dialog that must be answered; To-do has neither of the last two.
     */
    static Stream<Journal> journals() {
        return Stream.of(
                new Journal("Diary", DiaryPanel::new, "REX_DIARY_ENTRIES", "Page title", "+ New Page", "Save Entry", true, true),
                new Journal("Notes", NotesPlannerPanel::new, "REX_NOTES", "Note title", "+ New Note", "Save Note", true, true),
                new Journal("Tasks", TaskTrackerPanel::new, "REX_TASKS", "Task title *", "+ New Task", "Save Task", true, true),
                new Journal("To-do", TodoPanel::new, "REX_TODO_ITEMS", "Task title", "+ New", "Save", false, false));
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("journals")
    void entrySavedTwiceIsOneRowFoundAndDeleted(Journal journal) throws Exception {
        String title = journal.name() + "-" + System.nanoTime();
        // The count matches the exact title, so only this run's row is counted.
        String rows = "SELECT COUNT(*) FROM " + journal.table() + " WHERE TITLE=?";
        JComponent panel = TestSupport.onEdt(journal.panel()::get);
        // Every form step runs in one event-thread task; the second Save must update the entry the
        // first one created, which keeps the count below at 1.
        edt(() -> {
            TestSupport.button(panel, journal.newButton()).doClick();
            // The title field is found by its label text, so renaming that label in a panel breaks
            // the lookup.
            TestSupport.after(panel, journal.titleLabel(), JTextField.class).setText(title);
            TestSupport.find(panel, JTextArea.class).get(0).setText("A page about " + title);
            TestSupport.button(panel, journal.save()).doClick();
            TestSupport.button(panel, journal.save()).doClick();
        });
        assertEquals(1, count(rows, title));
        // Only journals with a Search button are searched; the first text field is the search box,
        // and the filtered table must hold exactly one row.
        if (journal.searches()) {
            edt(() -> {
                TestSupport.find(panel, JTextField.class).get(0).setText(title);
                TestSupport.button(panel, "Search").doClick();
            });
            assertEquals(1, TestSupport.onEdt(() -> TestSupport.find(panel, JTable.class).get(0).getRowCount()));
        }
        assertTrue(cells(panel).contains(title));

        // The Yes answer is queued before Delete, and select runs in the same task, so Delete acts
        // on this run's entry.
        CompletableFuture<String> confirm = TestSupport.answerDialog("Yes");
        edt(() -> {
            select(panel, null, title);
            TestSupport.button(panel, "Delete").doClick();
        });
        confirm.get(30, TimeUnit.SECONDS);
        assertEquals(0, count(rows, title));

        // A blank title (the Diary fills in the date, so its rule is a blank page) saves nothing.
        long all = count("SELECT COUNT(*) FROM " + journal.table());
        // Only journals that show a refusal dialog get an answer queued; To-do refuses without a
        // dialog.
        CompletableFuture<String> refused = journal.refusalDialog() ? TestSupport.answerDialog("OK") : null;
        edt(() -> {
            TestSupport.button(panel, journal.newButton()).doClick();
            TestSupport.after(panel, journal.titleLabel(), JTextField.class).setText("  ");
            TestSupport.find(panel, JTextArea.class).get(0).setText("");
            TestSupport.button(panel, journal.save()).doClick();
        });
        if (refused != null) refused.get(30, TimeUnit.SECONDS);
        assertEquals(all, count("SELECT COUNT(*) FROM " + journal.table()));
    }

    @Test
    void completedTaskLeavesTheOverdueAndDueTodayLists() throws Exception {
        String tag = "Task-" + System.nanoTime();
        // Two tasks share one tag, one due yesterday and one due today, and the search box is set
        // to the tag so only this run's tasks are listed.
        String overdue = tag + " late", today = tag + " today";
        TaskTrackerPanel panel = TestSupport.onEdt(TaskTrackerPanel::new);
        edt(() -> {
            for (String title : List.of(overdue, today)) {
                TestSupport.button(panel, "+ New Task").doClick();
                TestSupport.after(panel, "Task title *", JTextField.class).setText(title);
                LocalDate due = title.equals(overdue) ? LocalDate.now().minusDays(1) : LocalDate.now();
                TestSupport.after(panel, "Due date (YYYY-MM-DD, optional)", JTextField.class).setText(due.toString());
                TestSupport.button(panel, "Save Task").doClick();
            }
            TestSupport.find(panel, JTextField.class).get(0).setText(tag);
            // Overdue must list only the late task, and Due Today then lists only today's task.
            TestSupport.combo(panel, "Overdue").setSelectedItem("Overdue");
        });
        assertEquals(List.of(overdue), titles(panel, tag));
        edt(() -> TestSupport.combo(panel, "Overdue").setSelectedItem("Due Today"));
        assertEquals(List.of(today), titles(panel, tag));

        // Completing today's task drops it from Due Today, and the database must hold both the
        // Completed status and a completion time.
        edt(() -> {
            select(panel, null, today);
            TestSupport.button(panel, "Mark Complete").doClick();
        });
        assertEquals(List.of(), titles(panel, tag));
        assertEquals(1, count("SELECT COUNT(*) FROM REX_TASKS WHERE TITLE=? AND TASK_STATUS='Completed' AND COMPLETED_AT IS NOT NULL", today));
    }

    @Test
    void completedTaskStaysCompletedAfterAnEditAndSave() throws Exception {
        String title = "Pay electricity bill " + System.nanoTime();
        // The panel is reached through the sidebar, the way a user opens it, rather than built on
        // its own.
        TaskTrackerPanel panel = sidebar("Tasks & Notes", TaskTrackerPanel.class);
        edt(() -> {
            TestSupport.button(panel, "+ New Task").doClick();
            TestSupport.after(panel, "Task title *", JTextField.class).setText(title);
            TestSupport.button(panel, "Save Task").doClick();
            // The task is completed and then edited and saved again; that second save must neither
            // reset the status nor clear COMPLETED_AT.
            TestSupport.button(panel, "Mark Complete").doClick();
            TestSupport.find(panel, JTextArea.class).get(0).setText("Paid online.");
            TestSupport.button(panel, "Save Task").doClick();
        });
        assertEquals(1, count("SELECT COUNT(*) FROM REX_TASKS WHERE TITLE=? AND TASK_STATUS='Completed' AND COMPLETED_AT IS NOT NULL", title));
    }

    @Test
    void phoneBookKeepsOnePhonePerContactAndRefusesBlanks() throws Exception {
        String name = "Contact-" + System.nanoTime(), phone = "+880 " + System.nanoTime();
        PhoneBookPanel panel = TestSupport.onEdt(PhoneBookPanel::new);
        edt(() -> {
            TestSupport.after(panel, "Full name *", JTextField.class).setText(name);
            TestSupport.after(panel, "Phone number *", JTextField.class).setText(phone);
            TestSupport.button(panel, "Save Contact").doClick();
            TestSupport.find(panel, JTextField.class).get(0).setText(name);
            TestSupport.button(panel, "Search").doClick();
        });
        assertTrue(cells(panel).containsAll(List.of(name, phone)));

        // Three saves are refused: the same phone under another name, a blank name, and a blank
        // phone. Blank fields expect the required-fields message and the reused phone expects the
        // uniqueness message; for example {name + " again", phone} has no blank field, so it
        // expects "Phone numbers must be unique."
        for (String[] contact : new String[][]{{name + " again", phone}, {"", "+1 555 0100"}, {name, " "}}) {
            CompletableFuture<String> refused = TestSupport.answerDialog("OK");
            edt(() -> {
                TestSupport.after(panel, "Full name *", JTextField.class).setText(contact[0]);
                TestSupport.after(panel, "Phone number *", JTextField.class).setText(contact[1]);
                TestSupport.button(panel, "Save Contact").doClick();
            });
            assertTrue(refused.get(30, TimeUnit.SECONDS).contains(contact[0].isEmpty() || contact[1].isBlank()
                    ? "Name and phone number are required." : "Phone numbers must be unique."));
        }
        // After all the refusals, exactly one contact holds the phone.
        assertEquals(1, count("SELECT COUNT(*) FROM REX_CONTACTS WHERE PHONE=?", phone));
    }

    @Test
    void reminderInTheFutureIsListedOneInThePastRefused() throws Exception {
        String title = "Reminder-" + System.nanoTime();
        ReminderPanel panel = TestSupport.onEdt(ReminderPanel::new);
        // A new form stands at tomorrow 09:00.
        edt(() -> {
            TestSupport.after(panel, "Reminder title *", JTextField.class).setText(title);
            TestSupport.button(panel, "Save Reminder").doClick();
        });
        assertTrue(cells(panel).contains(title));

        // Yesterday's date with the form's time lies in the past, so the save is refused and
        // nothing is stored under the past title.
        CompletableFuture<String> refused = TestSupport.answerDialog("OK");
        edt(() -> {
            TestSupport.after(panel, "Reminder title *", JTextField.class).setText(title + " past");
            TestSupport.after(panel, "Date (YYYY-MM-DD) *", JTextField.class).setText(LocalDate.now().minusDays(1).toString());
            TestSupport.button(panel, "Save Reminder").doClick();
        });
        assertTrue(refused.get(30, TimeUnit.SECONDS).contains("Choose a future date and time."));
        assertEquals(0, count("SELECT COUNT(*) FROM REX_REMINDERS WHERE TITLE=?", title + " past"));
    }

    @Test
    void stickyNoteSavedDuplicatedExportedAndDeleted() throws Exception {
        String title = "Sticky-" + System.nanoTime();
        StickyNotesPanel panel = TestSupport.onEdt(StickyNotesPanel::new);
        edt(() -> {
            TestSupport.after(panel, "Note title", JTextField.class).setText(title);
            TestSupport.find(panel, JTextArea.class).get(0).setText("Buy milk");
            // Two saves must leave one row, and Duplicate must add one copy titled with " (Copy)".
            TestSupport.button(panel, "Save Note").doClick();
            TestSupport.button(panel, "Save Note").doClick();
            TestSupport.button(panel, "Duplicate").doClick();
        });
        assertEquals(1, count("SELECT COUNT(*) FROM REX_STICKY_NOTES WHERE TITLE=?", title));
        assertEquals(1, count("SELECT COUNT(*) FROM REX_STICKY_NOTES WHERE TITLE=?", title + " (Copy)"));

        // The panel's Export TXT asks for a file; the floating note's menu exports to the home folder.
        CompletableFuture<String> exported = TestSupport.answerDialog("OK");
        edt(() -> {
            // Show on Desktop opens a frame whose title ends with the note title; its ☰ button
            // opens a popup, taken as the first element of MenuSelectionManager's selected path,
            // and that popup's export item writes the file and reports its name in a dialog.
            TestSupport.button(panel, "Show on Desktop").doClick();
            Window note = Arrays.stream(Window.getWindows())
                    .filter(window -> window instanceof JFrame frame && frame.isShowing() && frame.getTitle().endsWith(title))
                    .findFirst().orElseThrow();
            TestSupport.button(note, "☰").doClick();
            JPopupMenu menu = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
            TestSupport.button(menu, "Export as TXT").doClick();
        });
        assertTrue(exported.get(30, TimeUnit.SECONDS).contains(title + ".txt"));
        // The exported text is the title, a blank line, then the note body, read from the
        // user.home folder.
        assertEquals(title + "\n\nBuy milk", Files.readString(Path.of(System.getProperty("user.home"), title + ".txt"), StandardCharsets.UTF_8));

        CompletableFuture<String> confirm = TestSupport.answerDialog("Yes");
        edt(() -> {
            select(panel, null, title);
            TestSupport.button(panel, "Delete").doClick();
        });
        confirm.get(30, TimeUnit.SECONDS);
        assertEquals(0, count("SELECT COUNT(*) FROM REX_STICKY_NOTES WHERE TITLE=?", title));
    }

    @Test
    void stickyNoteKeepsItsEditorEditWhenTheDesktopNoteIsHidden() throws Exception {
        String title = "Shopping-" + System.nanoTime();
        StickyNotesPanel panel = sidebar("Sticky Notes", StickyNotesPanel.class);
        edt(() -> {
            TestSupport.button(panel, "+ New Note").doClick();
            TestSupport.after(panel, "Note title", JTextField.class).setText(title);
            TestSupport.find(panel, JTextArea.class).get(0).setText("bread, butter, eggs");
            // The note is shown on the desktop first, then edited and saved in the panel; closing
            // the desktop note with × must not overwrite the edit.
            TestSupport.button(panel, "Show on Desktop").doClick();
            TestSupport.after(panel, "Note title", JTextField.class).setText(title + " list");
            TestSupport.find(panel, JTextArea.class).get(0).setText("bread, butter, eggs, jam");
            TestSupport.button(panel, "Save Note").doClick();
            // contains matches the desktop frame whether it shows the first title or the edited
            // one, since both begin with title.
            Window note = Arrays.stream(Window.getWindows())
                    .filter(window -> window instanceof JFrame frame && frame.isShowing() && frame.getTitle().contains(title))
                    .findFirst().orElseThrow();
            TestSupport.button(note, "×").doClick();
        });
        // What a restart shows is what the table holds.
        assertEquals(1, count("SELECT COUNT(*) FROM REX_STICKY_NOTES WHERE TITLE=? AND CAST(CONTENT AS VARCHAR)=?",
                title + " list", "bread, butter, eggs, jam"));
    }

    @Test
    void vaultKeepsEntriesEncryptedAndOpensOnlyWithItsMasterPassword() throws Exception {
        String master = "correct horse battery", secret = "S3cret-" + System.nanoTime(), service = "mail.example.org";
        try (Connection connection = DatabaseMigrator.openConnection(); Statement statement = connection.createStatement()) {
            // Dropping the vault tables makes the new panel set up a fresh vault; the queued
            // answer types the master password twice, for the entry and its confirmation.
            statement.execute("DROP TABLE IF EXISTS REX_PASSWORD_VAULT_META, REX_PASSWORD_VAULT");
        }
        CompletableFuture<String> create = TestSupport.answerDialog("OK", master, master);
        PasswordManagerPanel panel = TestSupport.onEdt(PasswordManagerPanel::new);
        assertTrue(create.get(30, TimeUnit.SECONDS).contains("Confirm master password"));
        edt(() -> {
            TestSupport.after(panel, "Website / Service", JTextField.class).setText(service);
            TestSupport.after(panel, "Password", JTextField.class).setText(secret);
            TestSupport.button(panel, "Save Entry").doClick();
            // The entry is saved twice, yet the query below must find exactly one row.
            TestSupport.button(panel, "Save Entry").doClick();
        });
        try (Connection connection = DatabaseMigrator.openConnection(); Statement statement = connection.createStatement();
             ResultSet stored = statement.executeQuery("SELECT CIPHER FROM REX_PASSWORD_VAULT")) {
            assertTrue(stored.next());
            // Reading the stored bytes as ISO-8859-1 maps each byte to one character, so the plain
            // secret must not appear anywhere in them.
            assertFalse(new String(stored.getBytes(1), StandardCharsets.ISO_8859_1).contains(secret));
            assertFalse(stored.next());
        }

        // Lock Vault locks the vault and asks for the master password; a wrong one is typed, and
        // thenCompose chains an OK answer to the error dialog that follows.
        CompletableFuture<String> refused = TestSupport.answerDialog("OK", "not the master password")
                .thenCompose(unlock -> TestSupport.answerDialog("OK"));
        TestSupport.click(panel, "Lock Vault");
        assertTrue(refused.get(30, TimeUnit.SECONDS).contains("Incorrect master password."));
        // While the vault is locked the table lists nothing.
        assertEquals(List.of(), cells(panel));

        // Lock Vault asks again, and this time the right password unlocks the vault, so selecting
        // the row loads the decrypted password into the form.
        CompletableFuture<String> unlock = TestSupport.answerDialog("OK", master);
        TestSupport.click(panel, "Lock Vault");
        unlock.get(30, TimeUnit.SECONDS);
        edt(() -> select(panel, null, service));
        assertEquals(secret, TestSupport.onEdt(() -> TestSupport.after(panel, "Password", JTextField.class).getText()));

        edt(() -> {
            TestSupport.after(panel, "Generate from a word (optional)", JTextField.class).setText("my word!");
            TestSupport.button(panel, "Generate Strong Password").doClick();
        });
        String generated = TestSupport.onEdt(() -> TestSupport.after(panel, "Password", JTextField.class).getText());
        // From "my word!" the result must start with "myword-", the word without its space and
        // punctuation, and be 32 characters long in all.
        assertTrue(generated.startsWith("myword-") && generated.length() == 32, generated);
    }

    @Test
    void copyPasswordShowsAtTheDefaultSizeAndCopies() throws Exception {
        String service = "bank.example.org", secret = "Copy-" + System.nanoTime();
        PasswordManagerPanel panel = sidebarVault("correct horse battery", service, secret, "OK");
        TestSupport.click(Main.getMainFrame(), "Password Manager");
        AbstractButton copy = TestSupport.onEdt(() -> {
            // The frame is resized and validated before the button is looked up, so its visible
            // rectangle reflects the 1360 x 860 layout.
            Main.getMainFrame().setSize(1360, 860);
            Main.getMainFrame().validate();
            select(panel, null, service);
            return TestSupport.button(panel, "Copy Password");
        });
        // A non-empty visible rectangle shows the Copy Password button is not clipped away at this
        // size.
        assertFalse(TestSupport.onEdt(() -> copy.getVisibleRect().isEmpty()));
        TestSupport.click(panel, "Copy Password");
        assertEquals(secret, Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
    }

    @Test
    void reopeningALockedVaultAsksForTheMasterPassword() throws Exception {
        String master = "correct horse battery", service = "Vault-" + System.nanoTime();
        // The unlock prompt is answered with Cancel, so the sidebar vault stays locked and lists
        // nothing.
        PasswordManagerPanel panel = sidebarVault(master, service, "S3cret", "Cancel");
        assertEquals(List.of(), cells(panel));

        CompletableFuture<String> unlock = TestSupport.answerDialog("OK", master);
        // Reopening Password Manager from the sidebar must ask for the master password again, and
        // the right answer then shows the entry.
        TestSupport.click(Main.getMainFrame(), "Password Manager");
        assertTrue(unlock.get(30, TimeUnit.SECONDS).contains("Enter master password to unlock"));
        assertTrue(cells(panel).contains(service));
    }

    @Test
    void transactionsMoveTheBalanceTheBudgetAndTheReport() throws Exception {
        String account = "Wallet-" + System.nanoTime(), category = "Repairs-" + System.nanoTime();
        AccountingPanel panel = TestSupport.onEdt(AccountingPanel::new);
        // The account opens at 1,000.00, and the new category is then used for the expense entry.
        submit(panel, "+ Add Account", TestSupport.typing(account, "1,000.00"));
        submit(panel, "Manage Categories", TestSupport.typing(category));
        // The first entry is switched to Income; the second is only given the category and
        // account, and both the balance and the report below count it as an expense.
        submit(panel, "+ Add Entry", TestSupport.typing(null, "500").andThen(dialog -> {
            TestSupport.combo(dialog, "Income").setSelectedItem("Income");
            TestSupport.combo(dialog, account).setSelectedItem(account);
        }));
        submit(panel, "+ Add Entry", TestSupport.typing(null, "200").andThen(dialog -> {
            TestSupport.combo(dialog, category).setSelectedItem(category);
            TestSupport.combo(dialog, account).setSelectedItem(account);
        }));
        // Accounts refresh with their own button; the balance is opening + income - expense.
        TestSupport.click(panel, "Refresh");
        // Worked balance: 1000.00 + 500 - 200 = 1300.00, read as cells 3 and 4 of the account row,
        // the opening and current balance.
        assertEquals(List.of("1000.00", "1300.00"), TestSupport.onEdt(() -> select(panel, "Current balance (BDT)", account).subList(3, 5)));

        // A budget of 150 against 200 spent leaves 150 - 200 = -50.00, which gives the OVER BUDGET
        // status.
        submit(panel, "+ Set Budget", TestSupport.typing("150").andThen(dialog -> TestSupport.combo(dialog, category).setSelectedItem(category)));
        assertEquals(List.of("150.00", "200.00", "-50.00", "OVER BUDGET"),
                TestSupport.onEdt(() -> select(panel, "Actual Expense (BDT)", category).subList(3, 7)));

        TestSupport.click(panel, "Generate Report");
        // The report row for the category shows its type EXPENSE, one entry, and 200.00 in total.
        assertEquals(List.of(category, "EXPENSE", "1", "200.00"), TestSupport.onEdt(() -> select(panel, "Date / Category", category)));
        // The CSV path under user.home is given to the queued chooser answer before Export CSV is
        // clicked, and the export quotes every field.
        Path csv = Path.of(System.getProperty("user.home"), "report-" + System.nanoTime() + ".csv");
        CompletableFuture<String> chooser = TestSupport.chooseFile(csv);
        TestSupport.click(panel, "Export CSV");
        chooser.get(30, TimeUnit.SECONDS);
        assertTrue(Files.readString(csv).contains("\"" + category + "\",\"EXPENSE\",\"1\",\"200.00\""));
    }

    @Test
    void repaymentLowersTheLoanAndCannotExceedIt() throws Exception {
        String party = "Lender-" + System.nanoTime();
        AccountingPanel panel = TestSupport.onEdt(AccountingPanel::new);
        submit(panel, "+ Add Loan / Due", TestSupport.typing(party, null, "10000"));
        // The loan row is selected first, so Record Repayment applies to this party.
        edt(() -> select(panel, "Outstanding (BDT)", party));
        submit(panel, "Record Repayment", TestSupport.typing("2500"));
        // 10000 - 2500 = 7500.00, read as the amount, repaid and outstanding cells 4 to 6.
        assertEquals(List.of("10000.00", "2500.00", "7500.00"), TestSupport.onEdt(() -> select(panel, "Outstanding (BDT)", party).subList(4, 7)));

        // 8000 is more than the 7500 left, so the form's OK is followed by an error dialog that
        // the chained future answers, and the outstanding amount must stay at 7500.00.
        CompletableFuture<String> refused = TestSupport.answerDialog("OK", "8000").thenCompose(form -> TestSupport.answerDialog("OK"));
        TestSupport.click(panel, "Record Repayment");
        assertTrue(refused.get(30, TimeUnit.SECONDS).contains("cannot exceed outstanding"));
        assertEquals("7500.00", TestSupport.onEdt(() -> select(panel, "Outstanding (BDT)", party).get(6)));
    }

    @Test
    void contributionFillsTheSavingsGoal() throws Exception {
        String goal = "Laptop-" + System.nanoTime();
        AccountingPanel panel = TestSupport.onEdt(AccountingPanel::new);
        submit(panel, "+ New Savings Goal", TestSupport.typing(goal, "5000"));
        edt(() -> select(panel, "Saved (BDT)", goal));
        submit(panel, "Record Contribution", TestSupport.typing("1200"));
        // The goal is 5000 with a 1200 contribution, so saved is 1200.00 and remaining is 5000 -
        // 1200 = 3800.00, read as cells 2 to 4.
        assertEquals(List.of("5000.00", "1200.00", "3800.00"), TestSupport.onEdt(() -> select(panel, "Saved (BDT)", goal).subList(2, 5)));
    }

    @Test
    void builtPromptSavedAppearsInTheLibrary() throws Exception {
        String subject = "Prompt-" + System.nanoTime();
        PromptBuilderPanel builder = TestSupport.onEdt(PromptBuilderPanel::new);
        CompletableFuture<String> saved = TestSupport.answerDialog("OK");
        edt(() -> {
            TestSupport.after(builder, "Prompt Subject", JTextField.class).setText(subject);
            TestSupport.after(builder, "Objective · What should the AI accomplish?", JTextArea.class).setText("Summarise the weekly report.");
            TestSupport.button(builder, "Build Prompt").doClick();
            // No platform is chosen here, so the saved row must carry the platform value checked
            // in the library below.
            TestSupport.button(builder, "Save to Prompt Library").doClick();
        });
        assertTrue(saved.get(30, TimeUnit.SECONDS).contains("Prompt saved to Prompt Library."));
        JComponent library = TestSupport.onEdt(PromptLibraryPanel::new);
        assertTrue(TestSupport.onEdt(() -> select(library, null, subject)).contains("ChatGPT"));
    }

    @Test
    void builderPromptKeepsItsPlatformInTheLibrary() throws Exception {
        String subject = "Backup script review " + System.nanoTime();
        PromptBuilderPanel builder = sidebar("Prompt Builder", PromptBuilderPanel.class);
        CompletableFuture<String> saved = TestSupport.answerDialog("OK");
        edt(() -> {
            TestSupport.after(builder, "Prompt Subject", JTextField.class).setText(subject);
            TestSupport.after(builder, "Objective · What should the AI accomplish?", JTextArea.class).setText("Review the nightly backup script.");
            TestSupport.combo(builder, "Microsoft Copilot").setSelectedItem("Microsoft Copilot");
            TestSupport.button(builder, "Build Prompt").doClick();
            TestSupport.button(builder, "Save to Prompt Library").doClick();
        });
        saved.get(30, TimeUnit.SECONDS);

        PromptLibraryPanel library = sidebar("Prompt Library", PromptLibraryPanel.class);
        JComboBox<?> platform = TestSupport.onEdt(() -> {
            TestSupport.button(library, "Refresh").doClick();
            // The library's platform combo is set to another value first, so selecting the row
            // must load the stored platform back into it, and Update Prompt must keep that
            // platform in the table.
            TestSupport.combo(library, "DeepSeek").setSelectedItem("DeepSeek");
            select(library, null, subject);
            return TestSupport.after(library, "AI Platform", JComboBox.class);
        });
        assertEquals("Microsoft Copilot", TestSupport.onEdt(platform::getSelectedItem));
        TestSupport.click(library, "✓  Update Prompt");
        assertEquals(1, count("SELECT COUNT(*) FROM REX_PROMPTS WHERE SUBJECT=? AND PLATFORM='Microsoft Copilot'", subject));
    }

    @Test
    void customSecurityPromptAddedEditedAndDeletedBesideTheBuiltIns() throws Exception {
        String name = "Custom-" + System.nanoTime();
        PromptCenterPanel center = TestSupport.onEdt(PromptCenterPanel::new);
        // Built-in prompts must exist, and the panel's table must show every row of
        // REX_SECURITY_PROMPTS, built-in and custom alike.
        assertNotEquals(0, count("SELECT COUNT(*) FROM REX_SECURITY_PROMPTS WHERE BUILTIN=TRUE"));
        assertEquals(count("SELECT COUNT(*) FROM REX_SECURITY_PROMPTS"),
                (long) TestSupport.onEdt(() -> TestSupport.find(center, JTable.class).get(0).getRowCount()));

        submit(center, "Add Custom Prompt", TestSupport.typing(name, "Keep secrets out of chats.", "Never paste keys or passwords."));
        assertTrue(cells(center).contains(name));
        edt(() -> select(center, null, name));
        // Edit renames the selected custom prompt, so the table must show the new name and no
        // longer show the old one.
        submit(center, "Edit Custom", TestSupport.typing(name + " v2"));
        assertTrue(cells(center).contains(name + " v2") && !cells(center).contains(name));
        edt(() -> {
            select(center, null, name + " v2");
            TestSupport.button(center, "Delete Custom").doClick();
        });
        assertFalse(cells(center).contains(name + " v2"));

        // The built-ins sort first and stay.
        CompletableFuture<String> refused = TestSupport.answerDialog("OK");
        // Row 0 is a built-in, so Delete Custom on it must be refused with a dialog.
        edt(() -> {
            TestSupport.find(center, JTable.class).get(0).setRowSelectionInterval(0, 0);
            TestSupport.button(center, "Delete Custom").doClick();
        });
        assertTrue(refused.get(30, TimeUnit.SECONDS).contains("Built-in prompts cannot be deleted."));
    }

    /**
     * A step like Runnable but allowed to throw checked exceptions, so it can call the helpers
     * that declare Exception.
     */
    private interface Step {
        void run() throws Exception;
    }

    private static void edt(Step step) throws Exception {
        // The Step is wrapped as the value-returning task onEdt takes, returning null.
        TestSupport.onEdt(() -> {
            step.run();
            return null;
        });
    }

    /** Opens the screen from the main window's sidebar, as a user would, and hands back the panel of the type in it. */
    private static <T extends Component> T sidebar(String label, Class<T> type) throws Exception {
        TestSupport.click(Main.getMainFrame(), label);
        // The lookup runs on the event thread after the click and takes the first component of the
        // type found in the main frame.
        return TestSupport.onEdt(() -> TestSupport.find(Main.getMainFrame(), type).get(0));
    }

    /**
     * Makes a new vault holding one entry, then brings the sidebar's Password Manager to its unlock
     * prompt (its first open, or Lock Vault once it is built) and gives the answer to it.
     */
    private static PasswordManagerPanel sidebarVault(String master, String service, String secret, String answer) throws Exception {
        try (Connection connection = DatabaseMigrator.openConnection(); Statement statement = connection.createStatement()) {
            // Dropping the tables makes the next PasswordManagerPanel create a vault; the create
            // answer types the master password twice.
            statement.execute("DROP TABLE IF EXISTS REX_PASSWORD_VAULT_META, REX_PASSWORD_VAULT");
        }
        CompletableFuture<String> create = TestSupport.answerDialog("OK", master, master);
        // This separate panel creates the vault and saves the entry, and the panel returned at the
        // end is the one inside the main frame.
        PasswordManagerPanel fresh = TestSupport.onEdt(PasswordManagerPanel::new);
        create.get(30, TimeUnit.SECONDS);
        edt(() -> {
            TestSupport.after(fresh, "Website / Service", JTextField.class).setText(service);
            TestSupport.after(fresh, "Password", JTextField.class).setText(secret);
            TestSupport.button(fresh, "Save Entry").doClick();
        });
        List<PasswordManagerPanel> built = TestSupport.onEdt(() -> TestSupport.find(Main.getMainFrame(), PasswordManagerPanel.class));
        CompletableFuture<String> unlock = TestSupport.answerDialog(answer, master);
        // If the frame has no Password Manager panel yet, opening it from the sidebar brings up
        // the unlock prompt; otherwise Lock Vault on the existing panel does.
        if (built.isEmpty()) TestSupport.click(Main.getMainFrame(), "Password Manager");
        else TestSupport.click(built.get(0), "Lock Vault");
        unlock.get(30, TimeUnit.SECONDS);
        return TestSupport.onEdt(() -> TestSupport.find(Main.getMainFrame(), PasswordManagerPanel.class).get(0));
    }

    /** Clicks the button and answers the form dialog it opens with OK, after fill has typed into it. */
    private static void submit(Component root, String button, Consumer<JDialog> fill) throws Exception {
        // The answer is queued before the click, so the modal form the click opens is filled and
        // confirmed, and the wait is limited to 30 s.
        CompletableFuture<String> dialog = TestSupport.answerDialog("OK", fill);
        TestSupport.click(root, button);
        dialog.get(30, TimeUnit.SECONDS);
    }

    /**
     * Selects, and hands back as text, the row holding the value in the first table under root that
     * has the column (any table when column is null). The panels load a selected row into their forms.
     */
    private static List<String> select(Component root, String column, String value) {
        for (JTable table : TestSupport.find(root, JTable.class)) {
            TableModel model = table.getModel();
            // When a column is named, a table whose model lacks it is skipped; findColumn needs an
            // AbstractTableModel, so a table with another model type fails the cast.
            if (column != null && ((AbstractTableModel) model).findColumn(column) < 0) continue;
            for (int row = 0; row < model.getRowCount(); row++) {
                List<String> cells = new ArrayList<>();
                // Each cell becomes text through String.valueOf, so a null cell reads as "null",
                // and a row matches when any cell equals the value exactly.
                for (int index = 0; index < model.getColumnCount(); index++) cells.add(String.valueOf(model.getValueAt(row, index)));
                if (!cells.contains(value)) continue;
                // The model row is converted to a view index because a sorted or filtered table
                // shows its rows in a different order.
                int view = table.convertRowIndexToView(row);
                table.setRowSelectionInterval(view, view);
                return cells;
            }
        }
        // The test fails if no table holds the value.
        throw new AssertionError("No row holds " + value);
    }

    /** The cells of the panel's first table, one an entry. */
    private static List<String> cells(Component root) throws Exception {
        return TestSupport.onEdt(() -> TestSupport.text(TestSupport.find(root, JTable.class).get(0)).lines().toList());
    }

    /** The task titles listed that start with the tag. */
    private static List<String> titles(Component root, String tag) throws Exception {
        // Keeping only cells that start with the tag drops the rows of other runs and the other
        // columns of this run's rows.
        return cells(root).stream().filter(cell -> cell.startsWith(tag)).toList();
    }

    private static long count(String sql, Object... values) throws Exception {
        try (Connection connection = DatabaseMigrator.openConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            // Parameters bind in order from index 1; a COUNT query without GROUP BY always returns
            // one row, so next() is not checked.
            for (int index = 0; index < values.length; index++) statement.setObject(index + 1, values[index]);
            try (ResultSet result = statement.executeQuery()) {
                result.next();
                return result.getLong(1);
            }
        }
    }
}
