/*
 * Builds a Swing personal-accounting screen backed by a local H2 database: a header, a row of
 * navigation buttons, and a card stack of pages for dashboard, accounts, transactions, loans,
 * savings, budgets, reports and settings. The header builder creates the tables before navigation
 * builds the pages, and each page queries those tables in its own constructor. Pages open a JDBC
 * connection per operation through the nested Database helper and show results in read-only table
 * models. Failures go to a shared status label and error dialog. Amounts are BigDecimal values
 * printed to two decimals, and accounts and categories are matched by the names picked in dialogs.
 */
package com.solbeza;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;

public final class AccountingPanel extends JPanel {
    /**
     * Shared palette used by the outer panel, every page and both charts. BG_CARD also fills the
     * doughnut hole in the spending chart, so the ring looks hollow on the card background.
     */
    private static final Color BG_DARK = new Color(7, 17, 31), BG_CARD = new Color(12, 29, 49),
            BORDER_COLOR = new Color(35, 61, 85), TEXT_PRIMARY = new Color(235, 243, 250),
            TEXT_MUTED = new Color(151, 174, 195), ACCENT_COLOR = new Color(71, 198, 245);

    /**
     * The card layout and its container work as a pair. Pages are registered under their
     * navigation label, and showPage switches cards by that same string.
     */
    private final CardLayout cardLayout = new CardLayout();
    private final JPanel pages = new JPanel(cardLayout);
    /**
     * Insertion-ordered so showPage restyles buttons in navigation order; keyed by the same label
     * as the card it selects.
     */
    private final Map<String, JButton> navButtons = new LinkedHashMap<String, JButton>();
    /**
     * References to the pages that other code calls back into. The accounts page refreshes
     * transactions after a save, and showPage refreshes the dashboard. They are assigned inside
     * createPage while navigation is built, so they are null before then.
     */
    private AccountsPanel accountsPage;
    private TransactionsPanel transactionsPage;
    private LoansPanel loansPage;
    private DashboardPanel dashboardPage;
    private JLabel dbStatusLabel;
    /**
     * This order sets both the button order and the order in which pages are constructed. Accounts
     * is built before Transactions, so transactionsPage is still null while the accounts page's
     * constructor runs. Renaming a label here also needs the matching string in createPage.
     */
    private static final String[] NAV_ITEMS = {"Dashboard", "Accounts", "Transactions", "Loans & Dues", "Savings", "Budget & Planning", "Reports", "Settings"};

    /**
     * The header must be added before navigation. buildHeader creates the tables and seeds
     * categories, and buildNavigation constructs every page, whose constructors query those tables
     * at once. showPage then selects the dashboard card, styles the buttons and refreshes the
     * dashboard again after its own constructor already did.
     */
    public AccountingPanel() {
        setOpaque(false);
        setLayout(new BorderLayout(0, 14));
        setBorder(new EmptyBorder(12, 14, 14, 14));
        add(buildHeader(), BorderLayout.NORTH);
        add(buildNavigation(), BorderLayout.CENTER);
        showPage("Dashboard");
    }

    /**
     * Lays out the title block and a status badge, then runs schema setup. The badge reads READY
     * on success, or shows an error text with the exception message as its tooltip. Setup failures
     * are caught here, so construction goes on and each page reports its own query errors later.
     */
    private JComponent buildHeader() {
        JPanel panel = new JPanel(new BorderLayout(12, 0));
        panel.setOpaque(false);
        JPanel titlePanel = new JPanel();
        titlePanel.setOpaque(false);
        titlePanel.setLayout(new BoxLayout(titlePanel, BoxLayout.Y_AXIS));
        JLabel title = new JLabel("Personal Accounting");
        title.setForeground(TEXT_PRIMARY);
        title.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 27));
        JLabel subtitle = new JLabel("Income · Expenses · Accounts · Loans & Dues · Local H2 storage");
        subtitle.setForeground(TEXT_MUTED);
        subtitle.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 12));
        titlePanel.add(title);
        titlePanel.add(Box.createVerticalStrut(5));
        titlePanel.add(subtitle);
        dbStatusLabel = new JLabel("LOCAL DATABASE");
        dbStatusLabel.setOpaque(true);
        dbStatusLabel.setBackground(new Color(18, 58, 78));
        dbStatusLabel.setForeground(new Color(139, 225, 255));
        dbStatusLabel.setBorder(new EmptyBorder(8, 11, 8, 11));
        dbStatusLabel.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 10));
        panel.add(titlePanel, BorderLayout.CENTER);
        panel.add(dbStatusLabel, BorderLayout.EAST);
        try {
            Database.initSchema();
            dbStatusLabel.setText("H2 · READY");
        } catch (Exception exception) {
            dbStatusLabel.setText("DB ERROR");
            dbStatusLabel.setToolTipText(exception.getMessage());
        }
        return panel;
    }

    /**
     * For each label, creates a styled button wired to showPage, records it for later restyling,
     * and registers the matching page in the card stack under the same label. Each lambda captures
     * its own loop variable, so clicking a button passes that button's label.
     */
    private JComponent buildNavigation() {
        JPanel container = new JPanel(new BorderLayout(0, 12));
        container.setOpaque(false);
        JPanel nav = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 5));
        nav.setBackground(new Color(8, 21, 37));
        nav.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(BORDER_COLOR), new EmptyBorder(2, 4, 2, 4)));
        for (String item : NAV_ITEMS) {
            JButton button = new JButton(item);
            button.setFocusPainted(false);
            button.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
            button.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 12));
            button.setForeground(TEXT_PRIMARY);
            button.setBackground(BG_CARD);
            button.setBorder(new EmptyBorder(8, 10, 8, 10));
            button.addActionListener(event -> showPage(item));
            nav.add(button);
            navButtons.put(item, button);
            pages.add(createPage(item), item);
        }
        pages.setOpaque(false);
        container.add(nav, BorderLayout.NORTH);
        container.add(pages, BorderLayout.CENTER);
        return container;
    }

    /**
     * Maps a navigation label to a new page instance and keeps the four that other code refers to
     * in fields. A label with no match falls through to a placeholder page; every entry in
     * NAV_ITEMS currently has a match.
     */
    private JComponent createPage(String item) {
        if ("Accounts".equals(item)) { accountsPage = new AccountsPanel(); return accountsPage; }
        if ("Transactions".equals(item)) { transactionsPage = new TransactionsPanel(); return transactionsPage; }
        if ("Loans & Dues".equals(item)) { loansPage = new LoansPanel(); return loansPage; }
        if ("Dashboard".equals(item)) { dashboardPage = new DashboardPanel(); return dashboardPage; }
        if ("Savings".equals(item)) { return new SavingsPanel(); }
        if ("Budget & Planning".equals(item)) { return new BudgetPanel(); }
        if ("Reports".equals(item)) { return new ReportsPanel(); }
        if ("Settings".equals(item)) { return new SettingsPanel(); }
        return createPlaceholderPage(item);
    }

    /**
     * A muted label on a bordered dark panel; GridBagLayout with a default constraint centers the
     * single child.
     */
    private JPanel createPlaceholderPage(String title) {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setOpaque(true);
        panel.setBackground(BG_DARK);
        panel.setBorder(BorderFactory.createLineBorder(BORDER_COLOR));
        JLabel label = new JLabel(title + " — পরবর্তী ধাপে তৈরি হবে");
        label.setForeground(TEXT_MUTED);
        label.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 16));
        panel.add(label);
        return panel;
    }

    /**
     * Switches the visible card, and refreshes the dashboard when it becomes visible; the null
     * check skips this before the dashboard exists. Every nav button is then recolored. The one
     * whose key equals the label gets the accent border and highlight colors. The rest get a
     * border in the card color of the same thickness, so button sizes do not shift between states.
     */
    private void showPage(String item) {
        cardLayout.show(pages, item);
        if ("Dashboard".equals(item) && dashboardPage != null) dashboardPage.refreshDashboard();
        navButtons.forEach((key, button) -> {
            boolean selected = key.equals(item);
            button.setBackground(selected ? new Color(16, 74, 103) : BG_CARD);
            button.setForeground(selected ? new Color(151, 231, 255) : TEXT_PRIMARY);
            button.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(selected ? ACCENT_COLOR : BG_CARD), new EmptyBorder(9, 12, 9, 12)));
        });
    }

    /**
     * Common base for the pages: a transparent BorderLayout plus helpers for a header strip,
     * action buttons, a themed table, and status and error reporting. Subclasses assign
     * statusLabel themselves. DashboardPanel leaves it null, so setStatus does nothing there while
     * showError still opens the dialog.
     */
    private abstract class BasePanel extends JPanel {
        JLabel statusLabel;
        BasePanel() {
            setOpaque(false);
            setLayout(new BorderLayout(0, 12));
        }

        /**
         * Builds the colored heading strip with a BorderLayout, so callers such as the dashboard
         * can put controls in its EAST slot.
         */
        JPanel createPageHeader(String title, String subtitle) {
            JPanel header = new JPanel(new BorderLayout());
            header.setOpaque(true);
            header.setBackground(BG_CARD);
            header.setBorder(new EmptyBorder(14, 16, 14, 16));
            JPanel text = new JPanel();
            text.setOpaque(false);
            text.setLayout(new BoxLayout(text, BoxLayout.Y_AXIS));
            JLabel heading = new JLabel(title);
            heading.setForeground(TEXT_PRIMARY);
            heading.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 20));
            JLabel details = new JLabel(subtitle);
            details.setForeground(TEXT_MUTED);
            details.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 12));
            text.add(heading);
            text.add(Box.createVerticalStrut(5));
            text.add(details);
            header.add(text, BorderLayout.CENTER);
            return header;
        }

        JButton createActionButton(String text) {
            JButton button = new JButton(text);
            button.setFocusPainted(false);
            button.setForeground(TEXT_PRIMARY);
            button.setBackground(new Color(18, 62, 88));
            button.setBorder(new EmptyBorder(8, 12, 8, 12));
            return button;
        }

        /**
         * Applies the dark theme to a table and its header. The model is passed in so each page
         * keeps its own reference for adding and clearing rows.
         */
        JTable createDataTable(DefaultTableModel model) {
            JTable table = new JTable(model);
            table.setRowHeight(27);
            table.setForeground(TEXT_PRIMARY);
            table.setBackground(new Color(8, 20, 35));
            table.setGridColor(BORDER_COLOR);
            table.setSelectionBackground(new Color(16, 74, 103));
            table.setSelectionForeground(Color.WHITE);
            table.getTableHeader().setBackground(BG_CARD);
            table.getTableHeader().setForeground(TEXT_PRIMARY);
            return table;
        }

        /**
         * Null-guarded because not every page creates a status label.
         */
        void setStatus(String text) { if (statusLabel != null) statusLabel.setText(text); }
        /**
         * Writes the message to the status line first, then opens a modal error dialog through
         * DialogStyler. Every database and validation failure in the pages ends here, including
         * the IllegalArgumentException messages from form checks, which therefore appear under the
         * database-error title.
         */
        void showError(Exception exception) { setStatus("ত্রুটি: " + exception.getMessage()); DialogStyler.showTypedMessage(this, "ডাটাবেস অপারেশন সম্পন্ন হয়নি।\n" + exception.getMessage(), "Database error", JOptionPane.ERROR_MESSAGE); }
    }

    /**
     * Lists accounts with their derived current balances and adds new ones; this page has no edit
     * or delete action.
     */
    private final class AccountsPanel extends BasePanel {
        DefaultTableModel model; JTable table;
        AccountsPanel() {
            model = createTableModel("ID", "Account name", "Type", "Opening balance (BDT)", "Current balance (BDT)", "Notes");
            table = createDataTable(model);
            add(createPageHeader("Accounts", "Cash, bank, bKash/Nagad/Rocket, savings and credit accounts"), BorderLayout.NORTH);
            JPanel content = new JPanel(new BorderLayout(0, 8)); content.setOpaque(false);
            content.add(new JScrollPane(table), BorderLayout.CENTER);
            JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0)); actions.setOpaque(false);
            JButton add = createActionButton("+ Add Account"), refresh = createActionButton("Refresh");
            actions.add(add); actions.add(refresh); content.add(actions, BorderLayout.NORTH);
            statusLabel = new JLabel("Account data stored in local H2 database."); statusLabel.setForeground(TEXT_MUTED); content.add(statusLabel, BorderLayout.SOUTH);
            add(content, BorderLayout.CENTER);
            // Listeners are wired before the first load. Because loadAccounts runs in the
            // constructor, a query failure here opens an error dialog while the application is
            // still being built.
            add.addActionListener(event -> showAddAccountDialog()); refresh.addActionListener(event -> loadAccounts()); loadAccounts();
        }
        /**
         * Collects name, type, opening balance and notes in a modal form and inserts one
         * PA_ACCOUNT row only after OK. A blank name or an unparsable amount throws before any
         * connection is opened. A negative opening balance is accepted, because only the parse is
         * checked. A duplicate name fails on the table's UNIQUE constraint and is reported through
         * showError.
         */
        void showAddAccountDialog() {
            JTextField name = new JTextField(20), balance = new JTextField("0.00", 12), notes = new JTextField(20);
            JComboBox<String> type = new JComboBox<String>(new String[]{"Cash", "Bank", "Mobile Wallet", "Savings", "DPS/FDR", "Credit Card", "Other"});
            JPanel form = createFormPanel(); addFormRow(form, 0, "Account name", name); addFormRow(form, 1, "Account type", type); addFormRow(form, 2, "Opening balance (BDT)", balance); addFormRow(form, 3, "Notes", notes);
            if (DialogStyler.showTypedDialog(this, form, "Add Account", JOptionPane.OK_CANCEL_OPTION, -1) != JOptionPane.OK_OPTION) return;
            try {
                String nameText = name.getText().trim(); if (nameText.isEmpty()) throw new IllegalArgumentException("Account name required");
                BigDecimal amount = parseAmount(balance.getText());
                try (Connection connection = Database.openConnection(); PreparedStatement statement = connection.prepareStatement("INSERT INTO PA_ACCOUNT(NAME,TYPE,OPENING_BALANCE,NOTES) VALUES(?,?,?,?)")) {
                    statement.setString(1, nameText); statement.setString(2, (String) type.getSelectedItem()); statement.setBigDecimal(3, amount); statement.setString(4, notes.getText().trim()); statement.executeUpdate();
                }
                // After a save the account list reloads, and so does the transactions page,
                // because its rows join account names. The null check covers a transactions page
                // that has not been built.
                loadAccounts(); if (transactionsPage != null) transactionsPage.refreshAfterAccountChange(); setStatus("Account saved.");
            } catch (Exception exception) { showError(exception); }
        }
        /**
         * Clears the table, then reloads every account in name order. Current balance is the
         * opening balance plus income minus every other entry type for that account, and COALESCE
         * turns "no transactions" into zero. Example: opening 1000.00, income 500.00 and expense
         * 200.00 give 1300.00. On error the table stays empty and the error dialog opens.
         */
        void loadAccounts() {
            model.setRowCount(0);
            try (Connection connection = Database.openConnection(); Statement statement = connection.createStatement(); ResultSet result = statement.executeQuery("SELECT A.ID,A.NAME,A.TYPE,A.OPENING_BALANCE,(A.OPENING_BALANCE+COALESCE((SELECT SUM(CASE WHEN T.ENTRY_TYPE='INCOME' THEN T.AMOUNT ELSE -T.AMOUNT END) FROM PA_TRANSACTION T WHERE T.ACCOUNT_ID=A.ID),0)) AS CURRENT_BALANCE,A.NOTES FROM PA_ACCOUNT A ORDER BY A.NAME")) {
                while (result.next()) model.addRow(new Object[]{result.getLong(1), result.getString(2), result.getString(3), formatAmount(result.getBigDecimal(4)), formatAmount(result.getBigDecimal(5)), result.getString(6)});
            } catch (Exception exception) { showError(exception); }
        }
    }

    /**
     * Shows transactions filtered by a period preset, editable from and to fields, and a type
     * filter, with an income, expense and net summary, and adds entries and categories. The date
     * fields start at the first of the current month and today, matching the "This month" preset
     * that is selected first.
     */
    private final class TransactionsPanel extends BasePanel {
        DefaultTableModel model; JTable table; JComboBox<String> periodFilter = new JComboBox<String>(new String[]{"This month", "Today", "All dates", "Custom dates"});
        /**
         * Date fields hold ISO yyyy-MM-dd text that LocalDate.parse reads on every reload.
         */
        JTextField fromDate = new JTextField(LocalDate.now().withDayOfMonth(1).toString(), 10), toDate = new JTextField(LocalDate.now().toString(), 10);
        JComboBox<String> typeFilter = new JComboBox<String>(new String[]{"All types", "Income", "Expense"}); JLabel summaryLabel = new JLabel();
        TransactionsPanel() {
            model = createTableModel("ID", "Date", "Type", "Category", "Account", "Amount (BDT)", "Description"); table = createDataTable(model);
            add(createPageHeader("Transactions", "Categorized income/expense entries · Daily/monthly filters · BDT"), BorderLayout.NORTH);
            JPanel content = new JPanel(new BorderLayout(0, 8)); content.setOpaque(false);
            JPanel filters = new JPanel(new FlowLayout(FlowLayout.LEFT, 7, 4)); filters.setOpaque(false);
            JButton add = createActionButton("+ Add Entry"), categories = createActionButton("Manage Categories"), apply = createActionButton("Apply / Refresh");
            filters.add(add); filters.add(categories); filters.add(new JLabel("Period")); filters.add(periodFilter); filters.add(new JLabel("From")); filters.add(fromDate); filters.add(new JLabel("To")); filters.add(toDate); filters.add(typeFilter); filters.add(apply);
            content.add(filters, BorderLayout.NORTH); content.add(new JScrollPane(table), BorderLayout.CENTER);
            JPanel south = new JPanel(new BorderLayout()); south.setOpaque(false); summaryLabel.setForeground(ACCENT_COLOR); statusLabel = new JLabel("Entries are saved to local H2."); statusLabel.setForeground(TEXT_MUTED); south.add(summaryLabel, BorderLayout.NORTH); south.add(statusLabel, BorderLayout.SOUTH); content.add(south, BorderLayout.SOUTH);
            // Choosing a preset rewrites the date fields for Today and This month and leaves them
            // untouched for All dates and Custom dates, then reloads. Custom dates relies on the
            // user editing the fields and pressing Apply.
            add(content, BorderLayout.CENTER); add.addActionListener(event -> showAddEntryDialog()); categories.addActionListener(event -> showAddCategoryDialog()); apply.addActionListener(event -> loadTransactions()); periodFilter.addActionListener(event -> {
                String selected = (String) periodFilter.getSelectedItem(); LocalDate today = LocalDate.now();
                if ("Today".equals(selected)) { fromDate.setText(today.toString()); toDate.setText(today.toString()); }
                else if ("This month".equals(selected)) { fromDate.setText(today.withDayOfMonth(1).toString()); toDate.setText(today.toString()); }
                loadTransactions();
            });
            loadTransactions();
        }

        /**
         * Inserts an active category with the type upper-cased, so "Expense" is stored as EXPENSE,
         * the value the other queries compare against. A name already used for that type violates
         * PA_CAT_UNQ and is reported as an error. The entry dialog builds its category list each
         * time it opens, so a new category shows there on the next open.
         */
        void showAddCategoryDialog() {
            JComboBox<String> type = new JComboBox<String>(new String[]{"Expense", "Income"}); JTextField name = new JTextField(20);
            JPanel form = createFormPanel(); addFormRow(form, 0, "Category type", type); addFormRow(form, 1, "Category name", name);
            if (DialogStyler.showTypedDialog(this, form, "Add Custom Category", JOptionPane.OK_CANCEL_OPTION, -1) != JOptionPane.OK_OPTION) return;
            try {
                String value = name.getText().trim(); if (value.isEmpty()) throw new IllegalArgumentException("Category name is required");
                try (Connection connection = Database.openConnection(); PreparedStatement statement = connection.prepareStatement("INSERT INTO PA_CATEGORY(NAME,TYPE,ACTIVE) VALUES(?,?,TRUE)")) {
                    statement.setString(1, value); statement.setString(2, ((String) type.getSelectedItem()).toUpperCase(Locale.ROOT)); statement.executeUpdate();
                }
                setStatus("Category saved: " + value);
            } catch (Exception exception) { showError(exception); }
        }

        /**
         * Called from the accounts page after an account insert; a full reload picks up account
         * names through the join.
         */
        void refreshAfterAccountChange() { loadTransactions(); }
        /**
         * Before the dialog opens, fills the category list for the default Expense type and the
         * account list. A failure while loading categories aborts before anything is shown. After
         * OK the input is validated and one transaction is inserted.
         */
        void showAddEntryDialog() {
            JComboBox<String> type = new JComboBox<String>(new String[]{"Expense", "Income"}), category = new JComboBox<String>(), account = new JComboBox<String>();
            JTextField date = new JTextField(LocalDate.now().toString(), 12), amount = new JTextField(12), description = new JTextField(22);
            try (Connection connection = Database.openConnection(); Statement statement = connection.createStatement(); ResultSet result = statement.executeQuery("SELECT NAME FROM PA_CATEGORY WHERE ACTIVE=TRUE AND TYPE='EXPENSE' ORDER BY NAME")) { while (result.next()) category.addItem(result.getString(1)); } catch (Exception exception) { showError(exception); return; }
            loadAccountOptions(account);
            JPanel form = createFormPanel(); addFormRow(form, 0, "Entry type", type); addFormRow(form, 1, "Date (YYYY-MM-DD)", date); addFormRow(form, 2, "Category", category); addFormRow(form, 3, "Account", account); addFormRow(form, 4, "Amount (BDT)", amount); addFormRow(form, 5, "Description", description);
            // Runs while the modal dialog is open and opens a connection on each type change. The
            // list is cleared only after the query succeeds, so on error the previous list stays.
            type.addActionListener(event -> {
                String entryType = (String) type.getSelectedItem();
                try (Connection connection = Database.openConnection(); PreparedStatement statement = connection.prepareStatement("SELECT NAME FROM PA_CATEGORY WHERE TYPE=? AND ACTIVE=TRUE ORDER BY NAME")) { statement.setString(1, entryType.toUpperCase(Locale.ROOT)); try (ResultSet result = statement.executeQuery()) { category.removeAllItems(); while (result.next()) category.addItem(result.getString(1)); } } catch (Exception exception) { showError(exception); }
            });
            if (DialogStyler.showTypedDialog(this, form, "Add Income / Expense", JOptionPane.OK_CANCEL_OPTION, -1) != JOptionPane.OK_OPTION) return;
            try {
                // validates the date format before saving
                LocalDate.parse(date.getText().trim()); BigDecimal value = parseAmount(amount.getText()); if (value.signum() <= 0) throw new IllegalArgumentException("Amount must be greater than zero"); if (category.getSelectedItem() == null || account.getSelectedItem() == null) throw new IllegalArgumentException("Add an account and category first");
                // The INSERT ... SELECT resolves the account id from its name in the same
                // statement. If that name no longer matches a row, nothing is inserted and the
                // update count of 0 becomes an error. The category id comes from findCategoryId,
                // which matches by name among active categories.
                try (Connection connection = Database.openConnection(); PreparedStatement statement = connection.prepareStatement("INSERT INTO PA_TRANSACTION(ENTRY_DATE,ENTRY_TYPE,CATEGORY_ID,ACCOUNT_ID,AMOUNT,DESCRIPTION) SELECT ?,?,?,A.ID,?,? FROM PA_ACCOUNT A WHERE A.NAME=?")) {
                    statement.setDate(1, Date.valueOf(date.getText().trim())); statement.setString(2, ((String) type.getSelectedItem()).toUpperCase(Locale.ROOT)); statement.setLong(3, Database.findCategoryId(connection, (String) category.getSelectedItem())); statement.setBigDecimal(4, value); statement.setString(5, description.getText().trim()); statement.setString(6, (String) account.getSelectedItem());
                    if (statement.executeUpdate() != 1) throw new SQLException("Selected account not found");
                }
                loadTransactions(); setStatus("Transaction saved.");
            } catch (Exception exception) { showError(exception); }
        }

        /**
         * Refills a combo with all account names in name order. On error the combo stays empty,
         * which later triggers the "Add an account and category first" check.
         */
        void loadAccountOptions(JComboBox<String> combo) {
            combo.removeAllItems();
            try (Connection connection = Database.openConnection(); Statement statement = connection.createStatement(); ResultSet result = statement.executeQuery("SELECT NAME FROM PA_ACCOUNT ORDER BY NAME")) { while (result.next()) combo.addItem(result.getString(1)); } catch (Exception exception) { showError(exception); }
        }

        /**
         * Both date fields are parsed and compared even under All dates, so an invalid field
         * blocks every reload. The query compares parameter 1 with the literal 'All types' and
         * parameter 3 with 'All dates' to switch each filter off inside SQL, so one statement
         * covers every combination. Rows come newest date first, with ties broken by the higher
         * id.
         */
        void loadTransactions() {
            model.setRowCount(0); BigDecimal income = BigDecimal.ZERO, expense = BigDecimal.ZERO;
            try {
                LocalDate start = LocalDate.parse(fromDate.getText().trim()), end = LocalDate.parse(toDate.getText().trim());
                if (start.isAfter(end)) throw new IllegalArgumentException("From date must be before To date");
                String selectedType = (String) typeFilter.getSelectedItem();
                try (Connection connection = Database.openConnection(); PreparedStatement statement = connection.prepareStatement("SELECT T.ID,T.ENTRY_DATE,T.ENTRY_TYPE,C.NAME,A.NAME,T.AMOUNT,T.DESCRIPTION FROM PA_TRANSACTION T JOIN PA_CATEGORY C ON C.ID=T.CATEGORY_ID JOIN PA_ACCOUNT A ON A.ID=T.ACCOUNT_ID WHERE (?='All types' OR T.ENTRY_TYPE=?) AND (?='All dates' OR T.ENTRY_DATE BETWEEN ? AND ?) ORDER BY T.ENTRY_DATE DESC,T.ID DESC")) {
                    // Combo text is mapped to stored values: "Income" to INCOME and "Expense" to
                    // EXPENSE. For "All types" the second value is never used, because the first
                    // OR branch is already true. Parameter 3 is either "All dates" or "Filtered".
                    // "Filtered" cannot equal the literal, so it enables the BETWEEN range, which
                    // is inclusive at both ends.
                    statement.setString(1, selectedType); statement.setString(2, "Income".equals(selectedType) ? "INCOME" : "Expense".equals(selectedType) ? "EXPENSE" : selectedType); statement.setString(3, "All dates".equals((String) periodFilter.getSelectedItem()) ? "All dates" : "Filtered"); statement.setDate(4, Date.valueOf(start)); statement.setDate(5, Date.valueOf(end));
                    // Totals are built from the rows actually shown, so they follow the filters:
                    // with the Expense filter the income total stays 0.00. Any type other than
                    // INCOME counts as expense.
                    try (ResultSet result = statement.executeQuery()) { while (result.next()) { BigDecimal amount = result.getBigDecimal(6); if ("INCOME".equals(result.getString(3))) income = income.add(amount); else expense = expense.add(amount); model.addRow(new Object[]{result.getLong(1), result.getDate(2), result.getString(3), result.getString(4), result.getString(5), formatAmount(amount), result.getString(7)}); } }
                }
                // Example: income 5000.00 and expenses 3200.00 across 12 rows show Net 1800.00 and
                // "12 entries".
                summaryLabel.setText("Income: ৳ " + formatAmount(income) + "     Expenses: ৳ " + formatAmount(expense) + "     Net: ৳ " + formatAmount(income.subtract(expense)) + "     |     " + model.getRowCount() + " entries");
                setStatus("Filter applied · " + start + " to " + end);
            } catch (Exception exception) { showError(exception); }
        }
    }

    /**
     * Lists loans and dues with principal, repaid and outstanding amounts, adds new ones, and
     * records partial repayments against the selected row.
     */
    private final class LoansPanel extends BasePanel {
        DefaultTableModel model; JTable table;
        LoansPanel() {
            model = createTableModel("ID", "Type", "Person / Source", "Start date", "Principal (BDT)", "Repaid (BDT)", "Outstanding (BDT)", "Notes"); table = createDataTable(model);
            add(createPageHeader("Loans & Dues", "Track money you owe and money owed to you, including partial repayments"), BorderLayout.NORTH);
            JPanel content = new JPanel(new BorderLayout(0, 8)); content.setOpaque(false); JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0)); actions.setOpaque(false);
            JButton add = createActionButton("+ Add Loan / Due"), repay = createActionButton("Record Repayment"), refresh = createActionButton("Refresh");
            actions.add(add); actions.add(repay); actions.add(refresh); content.add(actions, BorderLayout.NORTH); content.add(new JScrollPane(table), BorderLayout.CENTER);
            statusLabel = new JLabel("Outstanding = principal − recorded repayments."); statusLabel.setForeground(TEXT_MUTED); content.add(statusLabel, BorderLayout.SOUTH); add(content, BorderLayout.CENTER);
            add.addActionListener(event -> showAddLoanDialog()); repay.addActionListener(event -> showRecordRepayment()); refresh.addActionListener(event -> loadLoans()); loadLoans();
        }
        /**
         * Inserts one PA_LOAN row. The combo's first item maps to PAYABLE and the second to
         * RECEIVABLE by index, so reordering the items changes what is stored. Party must be
         * non-blank, the date must parse and the principal must be positive.
         */
        void showAddLoanDialog() {
            JComboBox<String> type = new JComboBox<String>(new String[]{"Payable (I owe)", "Receivable (owed to me)"}); JTextField party = new JTextField(20), date = new JTextField(LocalDate.now().toString(), 12), amount = new JTextField(12), notes = new JTextField(20);
            JPanel form = createFormPanel(); addFormRow(form, 0, "Loan / Due type", type); addFormRow(form, 1, "Person / Source", party); addFormRow(form, 2, "Start date", date); addFormRow(form, 3, "Principal (BDT)", amount); addFormRow(form, 4, "Notes", notes);
            if (DialogStyler.showTypedDialog(this, form, "Add Loan / Due", JOptionPane.OK_CANCEL_OPTION, -1) != JOptionPane.OK_OPTION) return;
            try {
                if (party.getText().trim().isEmpty()) throw new IllegalArgumentException("Person/source is required"); LocalDate.parse(date.getText().trim()); BigDecimal principal = parseAmount(amount.getText()); if (principal.signum() <= 0) throw new IllegalArgumentException("Principal must be greater than zero");
                try (Connection connection = Database.openConnection(); PreparedStatement statement = connection.prepareStatement("INSERT INTO PA_LOAN(LOAN_TYPE,PARTY,START_DATE,PRINCIPAL,NOTES) VALUES(?,?,?,?,?)")) { statement.setString(1, type.getSelectedIndex() == 0 ? "PAYABLE" : "RECEIVABLE"); statement.setString(2, party.getText().trim()); statement.setDate(3, Date.valueOf(date.getText().trim())); statement.setBigDecimal(4, principal); statement.setString(5, notes.getText().trim()); statement.executeUpdate(); }
                loadLoans(); setStatus("Loan / due saved.");
            } catch (Exception exception) { showError(exception); }
        }
        /**
         * Reads the loan id and the displayed outstanding amount from the selected row, converting
         * the view row to the model row. The repayment is checked twice. First it is checked
         * against the displayed text. Then, inside a transaction, it is checked against a freshly
         * computed outstanding amount with the loan row locked by FOR UPDATE, which catches
         * payments recorded since the table loaded. Example: principal 10000.00 with 4000.00
         * repaid shows 6000.00; 6500 is rejected, while 6000 is accepted and leaves 0.00.
         */
        void showRecordRepayment() {
            int row = table.getSelectedRow(); if (row < 0) { DialogStyler.showMessage(this, "Select a loan/due first."); return; }
            long loanId = Long.parseLong(String.valueOf(model.getValueAt(table.convertRowIndexToModel(row), 0))); String outstanding = String.valueOf(model.getValueAt(table.convertRowIndexToModel(row), 6));
            JTextField amount = new JTextField(12), date = new JTextField(LocalDate.now().toString(), 12), note = new JTextField(18);
            JPanel form = createFormPanel(); addFormRow(form, 0, "Outstanding (BDT)", new JLabel(outstanding)); addFormRow(form, 1, "Repayment amount", amount); addFormRow(form, 2, "Payment date", date); addFormRow(form, 3, "Note", note);
            if (DialogStyler.showTypedDialog(this, form, "Record Repayment", JOptionPane.OK_CANCEL_OPTION, -1) != JOptionPane.OK_OPTION) return;
            // The outstanding text is parsed back with commas stripped, the same way parseAmount
            // treats user input.
            try { BigDecimal repayment = parseAmount(amount.getText()); LocalDate paymentDate = LocalDate.parse(date.getText().trim()); if (repayment.signum() <= 0 || repayment.compareTo(new BigDecimal(outstanding.replace(",", ""))) > 0) throw new IllegalArgumentException("Repayment must be positive and cannot exceed outstanding balance");
                // Auto-commit is off, so the check and the insert commit together. commit is
                // reached only when the check passes and the insert completes; otherwise an
                // exception leaves the resource block before committing.
                try (Connection connection = Database.openConnection()) { connection.setAutoCommit(false); try (PreparedStatement check = connection.prepareStatement("SELECT PRINCIPAL-COALESCE((SELECT SUM(AMOUNT) FROM PA_LOAN_PAYMENT WHERE LOAN_ID=L.ID),0) FROM PA_LOAN L WHERE ID=? FOR UPDATE")) { check.setLong(1, loanId); try (ResultSet result = check.executeQuery()) { if (!result.next() || repayment.compareTo(result.getBigDecimal(1)) > 0) throw new IllegalArgumentException("Outstanding amount changed. Refresh and try again."); } } try (PreparedStatement statement = connection.prepareStatement("INSERT INTO PA_LOAN_PAYMENT(LOAN_ID,PAYMENT_DATE,AMOUNT,NOTE) VALUES(?,?,?,?)")) { statement.setLong(1, loanId); statement.setDate(2, Date.valueOf(paymentDate)); statement.setBigDecimal(3, repayment); statement.setString(4, note.getText().trim()); statement.executeUpdate(); } connection.commit(); }
                loadLoans(); setStatus("Repayment recorded.");
            } catch (Exception exception) { showError(exception); }
        }
        /**
         * Lists loans with the newest start date first, ties by the higher id, with repayments
         * summed per loan and zero when there are none. Outstanding is principal minus repaid, not
         * clamped. Stored PAYABLE shows as Payable, and any other value shows as Receivable.
         */
        void loadLoans() {
            model.setRowCount(0);
            try (Connection connection = Database.openConnection(); Statement statement = connection.createStatement(); ResultSet result = statement.executeQuery("SELECT L.ID,L.LOAN_TYPE,L.PARTY,L.START_DATE,L.PRINCIPAL,COALESCE((SELECT SUM(P.AMOUNT) FROM PA_LOAN_PAYMENT P WHERE P.LOAN_ID=L.ID),0),L.NOTES FROM PA_LOAN L ORDER BY L.START_DATE DESC,L.ID DESC")) {
                while (result.next()) { BigDecimal principal = result.getBigDecimal(5); BigDecimal paid = result.getBigDecimal(6); model.addRow(new Object[]{result.getLong(1), "PAYABLE".equals(result.getString(2)) ? "Payable" : "Receivable", result.getString(3), result.getDate(4), formatAmount(principal), formatAmount(paid), formatAmount(principal.subtract(paid)), result.getString(7)}); }
            } catch (Exception exception) { showError(exception); }
        }
    }

    /**
     * Manages savings goals and their contributions in separate tables; contributions touch
     * neither accounts nor transactions.
     */
    private final class SavingsPanel extends BasePanel {
        DefaultTableModel model; JTable table;
        SavingsPanel() {
            model = createTableModel("ID", "Goal / Savings", "Target (BDT)", "Saved (BDT)", "Remaining (BDT)", "Target date", "Notes"); table = createDataTable(model);
            add(createPageHeader("Savings & Goals", "Create savings goals and record contributions; goal tracking does not create cash-account transactions automatically."), BorderLayout.NORTH);
            JPanel content = new JPanel(new BorderLayout(0, 8)); content.setOpaque(false); JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0)); actions.setOpaque(false);
            JButton goal = createActionButton("+ New Savings Goal"), contribution = createActionButton("Record Contribution"), refresh = createActionButton("Refresh");
            actions.add(goal); actions.add(contribution); actions.add(refresh); content.add(actions, BorderLayout.NORTH); content.add(new JScrollPane(table), BorderLayout.CENTER);
            statusLabel = new JLabel("Saved and target amounts are tracked in local H2."); statusLabel.setForeground(TEXT_MUTED); content.add(statusLabel, BorderLayout.SOUTH); add(content, BorderLayout.CENTER);
            goal.addActionListener(event -> showNewGoalDialog()); contribution.addActionListener(event -> showRecordContribution()); refresh.addActionListener(event -> loadGoals()); loadGoals();
        }
        /**
         * The default target date is six months from today. The name must be non-blank, the target
         * positive and the date parsable. A blank date field fails the parse, even though the
         * TARGET_DATE column allows nulls.
         */
        void showNewGoalDialog() {
            JTextField name = new JTextField(20), target = new JTextField(12), dueDate = new JTextField(LocalDate.now().plusMonths(6).toString(), 12), notes = new JTextField(20);
            JPanel form = createFormPanel(); addFormRow(form, 0, "Goal name", name); addFormRow(form, 1, "Target amount (BDT)", target); addFormRow(form, 2, "Target date (YYYY-MM-DD)", dueDate); addFormRow(form, 3, "Notes", notes);
            if (DialogStyler.showTypedDialog(this, form, "New Savings Goal", JOptionPane.OK_CANCEL_OPTION, -1) != JOptionPane.OK_OPTION) return;
            try { if (name.getText().trim().isEmpty()) throw new IllegalArgumentException("Goal name is required"); BigDecimal targetAmount = parseAmount(target.getText()); if (targetAmount.signum() <= 0) throw new IllegalArgumentException("Target must be positive"); LocalDate targetDate = LocalDate.parse(dueDate.getText().trim());
                try (Connection connection = Database.openConnection(); PreparedStatement statement = connection.prepareStatement("INSERT INTO PA_SAVINGS_GOAL(NAME,TARGET_AMOUNT,TARGET_DATE,NOTES) VALUES(?,?,?,?)")) { statement.setString(1, name.getText().trim()); statement.setBigDecimal(2, targetAmount); statement.setDate(3, Date.valueOf(targetDate)); statement.setString(4, notes.getText().trim()); statement.executeUpdate(); }
                loadGoals(); setStatus("Savings goal saved.");
            } catch (Exception exception) { showError(exception); }
        }
        /**
         * Adds a positive contribution to the selected goal. Unlike loan repayments there is no
         * upper limit, so the saved amount can exceed the target.
         */
        void showRecordContribution() {
            int row = table.getSelectedRow(); if (row < 0) { DialogStyler.showMessage(this, "Select a savings goal first."); return; }
            long goalId = Long.parseLong(String.valueOf(model.getValueAt(table.convertRowIndexToModel(row), 0)));
            JTextField amount = new JTextField(12), date = new JTextField(LocalDate.now().toString(), 12), note = new JTextField(18);
            JPanel form = createFormPanel(); addFormRow(form, 0, "Contribution (BDT)", amount); addFormRow(form, 1, "Date (YYYY-MM-DD)", date); addFormRow(form, 2, "Note", note);
            if (DialogStyler.showTypedDialog(this, form, "Record Savings Contribution", JOptionPane.OK_CANCEL_OPTION, -1) != JOptionPane.OK_OPTION) return;
            try { BigDecimal value = parseAmount(amount.getText()); LocalDate entryDate = LocalDate.parse(date.getText().trim()); if (value.signum() <= 0) throw new IllegalArgumentException("Contribution must be positive");
                try (Connection connection = Database.openConnection(); PreparedStatement statement = connection.prepareStatement("INSERT INTO PA_SAVINGS_CONTRIBUTION(GOAL_ID,ENTRY_DATE,AMOUNT,NOTE) VALUES(?,?,?,?)")) { statement.setLong(1, goalId); statement.setDate(2, Date.valueOf(entryDate)); statement.setBigDecimal(3, value); statement.setString(4, note.getText().trim()); statement.executeUpdate(); }
                loadGoals(); setStatus("Contribution saved.");
            } catch (Exception exception) { showError(exception); }
        }
        /**
         * Goals are ordered by target date, then id. Remaining is clamped at zero: target 1000.00
         * with 1200.00 saved shows 0.00, and with 250.00 saved shows 750.00.
         */
        void loadGoals() {
            model.setRowCount(0);
            try (Connection connection = Database.openConnection(); Statement statement = connection.createStatement(); ResultSet result = statement.executeQuery("SELECT G.ID,G.NAME,G.TARGET_AMOUNT,COALESCE((SELECT SUM(C.AMOUNT) FROM PA_SAVINGS_CONTRIBUTION C WHERE C.GOAL_ID=G.ID),0),G.TARGET_DATE,G.NOTES FROM PA_SAVINGS_GOAL G ORDER BY G.TARGET_DATE,G.ID")) {
                while (result.next()) { BigDecimal target = result.getBigDecimal(3); BigDecimal saved = result.getBigDecimal(4); model.addRow(new Object[]{result.getLong(1), result.getString(2), formatAmount(target), formatAmount(saved), formatAmount(target.subtract(saved).max(BigDecimal.ZERO)), result.getDate(5), result.getString(6)}); }
            } catch (Exception exception) { showError(exception); }
        }
    }

    /**
     * Sets per-category monthly budgets and compares them with the chosen month's expense
     * transactions. The month combo lists the current month and the 23 before it as yyyy-MM text,
     * the same form stored in BUDGET_MONTH.
     */
    private final class BudgetPanel extends BasePanel {
        DefaultTableModel model; JTable table; JComboBox<String> month = new JComboBox<String>();
        BudgetPanel() {
            model = createTableModel("ID", "Month", "Category", "Budget (BDT)", "Actual Expense (BDT)", "Remaining (BDT)", "Status"); table = createDataTable(model);
            add(createPageHeader("Budget & Planning", "Set monthly category budgets and compare them with recorded expenses."), BorderLayout.NORTH);
            // Items are added before the listener is attached, so filling the combo does not
            // trigger any loads.
            LocalDate now = LocalDate.now(); for (int i = 0; i < 24; i++) month.addItem(YearMonth.from(now.minusMonths(i)).toString());
            JPanel content = new JPanel(new BorderLayout(0, 8)); content.setOpaque(false); JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0)); actions.setOpaque(false);
            JButton set = createActionButton("+ Set Budget"), refresh = createActionButton("Apply / Refresh"); actions.add(new JLabel("Budget month")); actions.add(month); actions.add(set); actions.add(refresh); content.add(actions, BorderLayout.NORTH); content.add(new JScrollPane(table), BorderLayout.CENTER); statusLabel = new JLabel("Actuals are summed from Expense transactions in the selected month."); statusLabel.setForeground(TEXT_MUTED); content.add(statusLabel, BorderLayout.SOUTH); add(content, BorderLayout.CENTER);
            set.addActionListener(event -> showSetBudgetDialog()); refresh.addActionListener(event -> loadBudgets()); month.addActionListener(event -> loadBudgets()); loadBudgets();
        }
        /**
         * Offers only active expense categories. The MERGE, keyed on month and category, updates
         * the amount of an existing row or inserts a new one. Its SELECT yields a row only when
         * the chosen name is an active expense category, so any other update count is reported as
         * a failure. Example: setting 5000 for Food twice in one month leaves one row holding the
         * later amount.
         */
        void showSetBudgetDialog() {
            JComboBox<String> category = new JComboBox<String>(); try (Connection connection = Database.openConnection(); PreparedStatement statement = connection.prepareStatement("SELECT NAME FROM PA_CATEGORY WHERE ACTIVE=TRUE AND TYPE='EXPENSE' ORDER BY NAME"); ResultSet result = statement.executeQuery()) { while (result.next()) category.addItem(result.getString(1)); } catch (Exception exception) { showError(exception); return; }
            JTextField budget = new JTextField(12); JPanel form = createFormPanel(); addFormRow(form, 0, "Month", new JLabel(String.valueOf(month.getSelectedItem()))); addFormRow(form, 1, "Expense category", category); addFormRow(form, 2, "Budget amount (BDT)", budget);
            if (DialogStyler.showTypedDialog(this, form, "Set Monthly Budget", JOptionPane.OK_CANCEL_OPTION, -1) != JOptionPane.OK_OPTION) return;
            try { BigDecimal amount = parseAmount(budget.getText()); if (amount.signum() <= 0) throw new IllegalArgumentException("Budget must be positive"); YearMonth selectedMonth = YearMonth.parse(String.valueOf(month.getSelectedItem()));
                try (Connection connection = Database.openConnection(); PreparedStatement statement = connection.prepareStatement("MERGE INTO PA_BUDGET(BUDGET_MONTH,CATEGORY_ID,AMOUNT) KEY(BUDGET_MONTH,CATEGORY_ID) SELECT ?,ID,? FROM PA_CATEGORY WHERE NAME=? AND TYPE='EXPENSE' AND ACTIVE=TRUE")) { statement.setString(1, selectedMonth.toString()); statement.setBigDecimal(2, amount); statement.setString(3, (String) category.getSelectedItem()); if (statement.executeUpdate() != 1) throw new SQLException("Could not save budget"); }
                loadBudgets(); setStatus("Budget saved.");
            } catch (Exception exception) { showError(exception); }
        }
        /**
         * Loads the budgets for the selected month, each with that category's expense total from
         * the first to the last day of the month inclusive. A negative remainder marks OVER
         * BUDGET. Example: budget 3000.00 with actual 3450.00 gives -450.00 and OVER BUDGET, while
         * an actual of exactly 3000.00 gives 0.00 and Within budget.
         */
        void loadBudgets() {
            model.setRowCount(0);
            try { YearMonth selected = YearMonth.parse(String.valueOf(month.getSelectedItem())); LocalDate start = selected.atDay(1), end = selected.atEndOfMonth();
                try (Connection connection = Database.openConnection(); PreparedStatement statement = connection.prepareStatement("SELECT B.ID,B.BUDGET_MONTH,C.NAME,B.AMOUNT,COALESCE((SELECT SUM(T.AMOUNT) FROM PA_TRANSACTION T WHERE T.CATEGORY_ID=C.ID AND T.ENTRY_TYPE='EXPENSE' AND T.ENTRY_DATE BETWEEN ? AND ?),0) FROM PA_BUDGET B JOIN PA_CATEGORY C ON C.ID=B.CATEGORY_ID WHERE B.BUDGET_MONTH=? ORDER BY C.NAME")) {
                    statement.setDate(1, Date.valueOf(start)); statement.setDate(2, Date.valueOf(end)); statement.setString(3, selected.toString());
                    try (ResultSet result = statement.executeQuery()) { while (result.next()) { BigDecimal budget = result.getBigDecimal(4); BigDecimal actual = result.getBigDecimal(5); BigDecimal remaining = budget.subtract(actual); model.addRow(new Object[]{result.getLong(1), result.getString(2), result.getString(3), formatAmount(budget), formatAmount(actual), formatAmount(remaining), remaining.signum() < 0 ? "OVER BUDGET" : "Within budget"}); } }
                }
            } catch (Exception exception) { showError(exception); }
        }
    }

    /**
     * Summarizes transactions in a date range by type and category, and exports the displayed rows
     * to CSV.
     */
    private final class ReportsPanel extends BasePanel {
        DefaultTableModel model; JTable table; JTextField fromDate = new JTextField(LocalDate.now().withDayOfMonth(1).toString(), 10), toDate = new JTextField(LocalDate.now().toString(), 10); JLabel summaryLabel = new JLabel();
        ReportsPanel() {
            model = createTableModel("Date / Category", "Type", "Entries", "Total (BDT)"); table = createDataTable(model);
            add(createPageHeader("Reports & Analysis", "Date-range summaries for income, expenses and category-level spending."), BorderLayout.NORTH);
            JPanel content = new JPanel(new BorderLayout(0, 8)); content.setOpaque(false); JPanel filters = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4)); filters.setOpaque(false);
            JButton generate = createActionButton("Generate Report"), export = createActionButton("Export CSV"); filters.add(new JLabel("From")); filters.add(fromDate); filters.add(new JLabel("To")); filters.add(toDate); filters.add(generate); filters.add(export); content.add(filters, BorderLayout.NORTH); content.add(new JScrollPane(table), BorderLayout.CENTER);
            JPanel bottom = new JPanel(new BorderLayout()); bottom.setOpaque(false); summaryLabel.setForeground(ACCENT_COLOR); statusLabel = new JLabel("Reports are calculated from saved transaction entries."); statusLabel.setForeground(TEXT_MUTED); bottom.add(summaryLabel, BorderLayout.NORTH); bottom.add(statusLabel, BorderLayout.SOUTH); content.add(bottom, BorderLayout.SOUTH); add(content, BorderLayout.CENTER);
            generate.addActionListener(event -> generateReport()); export.addActionListener(event -> exportCsv()); generateReport();
        }
        /**
         * Groups transactions in the inclusive range by entry type and category name, giving one
         * row per pair with its count and sum. Rows are ordered by type, so EXPENSE groups come
         * before INCOME. Example: Food entries of 200.00 and 300.00 give "Food, EXPENSE, 2,
         * 500.00". Summary totals and counts come from the same rows, and any non-INCOME type
         * counts as expense.
         */
        void generateReport() {
            model.setRowCount(0);
            try { LocalDate start = LocalDate.parse(fromDate.getText().trim()), end = LocalDate.parse(toDate.getText().trim()); if (start.isAfter(end)) throw new IllegalArgumentException("From date must not be after To date");
                BigDecimal income = BigDecimal.ZERO, expense = BigDecimal.ZERO; long incomeCount = 0, expenseCount = 0;
                try (Connection connection = Database.openConnection(); PreparedStatement statement = connection.prepareStatement("SELECT T.ENTRY_TYPE,C.NAME,COUNT(*),SUM(T.AMOUNT) FROM PA_TRANSACTION T JOIN PA_CATEGORY C ON C.ID=T.CATEGORY_ID WHERE T.ENTRY_DATE BETWEEN ? AND ? GROUP BY T.ENTRY_TYPE,C.NAME ORDER BY T.ENTRY_TYPE,C.NAME")) {
                    statement.setDate(1, Date.valueOf(start)); statement.setDate(2, Date.valueOf(end));
                    try (ResultSet result = statement.executeQuery()) { while (result.next()) { String type = result.getString(1); long count = result.getLong(3); BigDecimal sum = result.getBigDecimal(4); model.addRow(new Object[]{result.getString(2), type, count, formatAmount(sum)}); if ("INCOME".equals(type)) { income = income.add(sum); incomeCount += count; } else { expense = expense.add(sum); expenseCount += count; } } }
                }
                summaryLabel.setText("Income ৳ " + formatAmount(income) + "  |  Expenses ৳ " + formatAmount(expense) + "  |  Net ৳ " + formatAmount(income.subtract(expense)) + "  |  Income entries " + incomeCount + "  |  Expense entries " + expenseCount); setStatus("Report generated for " + start + " to " + end);
            } catch (Exception exception) { showError(exception); }
        }
        /**
         * Writes a header line and then the current table rows rather than running a fresh query,
         * so the file matches the last generated report. Every cell is wrapped in double quotes
         * with inner quotes doubled: a"b becomes "a""b", and a comma inside a name stays within
         * one field. The file is written as UTF-8, and an existing file with the chosen name is
         * overwritten.
         */
        void exportCsv() {
            JFileChooser chooser = new JFileChooser(); chooser.setSelectedFile(new java.io.File("personal-accounting-report.csv")); if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
            try (java.io.PrintWriter writer = new java.io.PrintWriter(chooser.getSelectedFile(), StandardCharsets.UTF_8)) { writer.println("Date / Category,Type,Entries,Total (BDT)"); for (int row = 0; row < model.getRowCount(); row++) { for (int col = 0; col < model.getColumnCount(); col++) { if (col > 0) writer.print(','); writer.print('"' + String.valueOf(model.getValueAt(row, col)).replace("\"", "\"\"") + '"'); } writer.println(); } setStatus("CSV exported: " + chooser.getSelectedFile()); }
            catch (Exception exception) { showError(exception); }
        }
    }

    /**
     * Lists all categories, including inactive ones, adds and deactivates categories, and writes
     * an H2 SQL script backup.
     */
    private final class SettingsPanel extends BasePanel {
        DefaultTableModel model; JTable table;
        SettingsPanel() {
            model = createTableModel("ID", "Category", "Type", "Status"); table = createDataTable(model);
            add(createPageHeader("Settings & Data Tools", "Manage income/expense categories and create a local H2 database backup."), BorderLayout.NORTH);
            JPanel content = new JPanel(new BorderLayout(0, 8)); content.setOpaque(false); JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0)); actions.setOpaque(false);
            JButton add = createActionButton("+ Add Category"), deactivate = createActionButton("Deactivate Selected"), refresh = createActionButton("Refresh"), backup = createActionButton("Backup Database");
            actions.add(add); actions.add(deactivate); actions.add(refresh); actions.add(backup); content.add(actions, BorderLayout.NORTH); content.add(new JScrollPane(table), BorderLayout.CENTER);
            statusLabel = new JLabel("Currency: BDT (৳) · Local database · Backup creates an H2 SQL script."); statusLabel.setForeground(TEXT_MUTED); content.add(statusLabel, BorderLayout.SOUTH); add(content, BorderLayout.CENTER);
            add.addActionListener(event -> showAddCategoryDialog()); deactivate.addActionListener(event -> deactivateSelected()); refresh.addActionListener(event -> loadCategories()); backup.addActionListener(event -> backupDatabase()); loadCategories();
        }
        /**
         * Same insert as the category dialog on the transactions page, except the type comes from
         * the combo index: 0 is EXPENSE and 1 is INCOME.
         */
        void showAddCategoryDialog() {
            JComboBox<String> type = new JComboBox<String>(new String[]{"Expense", "Income"}); JTextField name = new JTextField(20); JPanel form = createFormPanel(); addFormRow(form, 0, "Category type", type); addFormRow(form, 1, "Category name", name);
            if (DialogStyler.showTypedDialog(this, form, "Add Category", JOptionPane.OK_CANCEL_OPTION, -1) != JOptionPane.OK_OPTION) return;
            try { String value = name.getText().trim(); if (value.isEmpty()) throw new IllegalArgumentException("Category name is required"); try (Connection connection = Database.openConnection(); PreparedStatement statement = connection.prepareStatement("INSERT INTO PA_CATEGORY(NAME,TYPE,ACTIVE) VALUES(?,?,TRUE)")) { statement.setString(1, value); statement.setString(2, type.getSelectedIndex() == 0 ? "EXPENSE" : "INCOME"); statement.executeUpdate(); } loadCategories(); setStatus("Category added."); }
            catch (Exception exception) { showError(exception); }
        }
        /**
         * Deactivation only sets ACTIVE to FALSE and keeps the row, so foreign keys from
         * transactions and budgets stay valid. Inactive categories drop out of the entry and
         * budget pickers and out of findCategoryId. They still appear in lists and reports that
         * join by id. Seeding in initSchema sets ACTIVE back to TRUE for the built-in names
         * whenever it runs.
         */
        void deactivateSelected() {
            int row = table.getSelectedRow(); if (row < 0) { DialogStyler.showMessage(this, "Select a category first."); return; }
            long id = Long.parseLong(String.valueOf(model.getValueAt(table.convertRowIndexToModel(row), 0)));
            if (DialogStyler.confirmTyped(this, "Deactivate this category? Existing transactions remain unchanged.", "Confirm", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) return;
            try (Connection connection = Database.openConnection(); PreparedStatement statement = connection.prepareStatement("UPDATE PA_CATEGORY SET ACTIVE=FALSE WHERE ID=?")) { statement.setLong(1, id); statement.executeUpdate(); loadCategories(); setStatus("Category deactivated."); }
            catch (Exception exception) { showError(exception); }
        }
        /**
         * Runs H2's SCRIPT TO command, which writes SQL that recreates the schema and data at the
         * chosen path. The path is placed inside a SQL string literal with single quotes doubled,
         * so a folder named it's is written as it''s.
         */
        void backupDatabase() {
            JFileChooser chooser = new JFileChooser(); chooser.setSelectedFile(new java.io.File("personal-accounting-backup.sql")); if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
            try (Connection connection = Database.openConnection(); Statement statement = connection.createStatement()) { statement.execute("SCRIPT TO '" + chooser.getSelectedFile().getAbsolutePath().replace("'", "''") + "'"); setStatus("Database backup created: " + chooser.getSelectedFile()); }
            catch (Exception exception) { showError(exception); }
        }
        /**
         * Orders by stored type, then name, so EXPENSE categories list before INCOME, and shows
         * the boolean as Active or Inactive.
         */
        void loadCategories() {
            model.setRowCount(0);
            try (Connection connection = Database.openConnection(); Statement statement = connection.createStatement(); ResultSet result = statement.executeQuery("SELECT ID,NAME,TYPE,ACTIVE FROM PA_CATEGORY ORDER BY TYPE,NAME")) { while (result.next()) model.addRow(new Object[]{result.getLong(1), result.getString(2), result.getString(3), result.getBoolean(4) ? "Active" : "Inactive"}); }
            catch (Exception exception) { showError(exception); }
        }
    }

    /**
     * Shows month-to-date KPI cards, a six-month cash-flow chart, a category doughnut, goal and
     * budget progress, and the latest transactions, all filled by refreshDashboard. The value and
     * subtitle labels are created once as fields, and a refresh changes only their text, so the
     * layout is built a single time.
     */
    private final class DashboardPanel extends BasePanel {
        private final JLabel incomeValue = createAmountLabel(), expenseValue = createAmountLabel(), netValue = createAmountLabel(), balanceValue = createAmountLabel();
        /**
         * These initial texts are replaced on every successful refresh. Income then shows month
         * and year, expenses the outstanding payable loans, net the sign of the cash flow, and
         * balance the outstanding receivables.
         */
        private final JLabel incomeSubtitle = new JLabel("THIS MONTH"), expenseSubtitle = new JLabel("THIS MONTH"), netSubtitle = new JLabel("INCOME − EXPENSES"), balanceSubtitle = new JLabel("ALL ACCOUNTS");
        private final CashFlowChart cashFlowChart = new CashFlowChart(); private final SpendingChart spendingChart = new SpendingChart();
        private final JPanel goalsPanel = new JPanel(); private final JPanel budgetPanel = new JPanel();
        private final DefaultTableModel recentModel = createTableModel("Date", "Type", "Category", "Account", "Amount (BDT)"); private final JTable recentTable = createDataTable(recentModel); private final JLabel recentMonthLabel = new JLabel();
        DashboardPanel() {
            // Replaces BasePanel's 12-pixel gap with a 10-pixel one and puts a refresh button in
            // the header's EAST slot.
            setLayout(new BorderLayout(0, 10)); JPanel header = createPageHeader("Financial Dashboard", "A clear view of your income, spending, savings goals and monthly plan"); JPanel actionPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0)); actionPanel.setOpaque(false); JButton refresh = createActionButton("↻ Refresh Dashboard"); refresh.addActionListener(event -> refreshDashboard()); actionPanel.add(refresh); header.add(actionPanel, BorderLayout.EAST); add(header, BorderLayout.NORTH);

            // Sections stack vertically in a BoxLayout. Each goes through fitWidth, so it
            // stretches across the width but keeps its preferred height.
            JPanel content = new JPanel(); content.setOpaque(false); content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
            // Zero rows lets GridLayout add rows as needed for the column count, which the resize
            // listener below changes.
            JPanel cards = new JPanel(new GridLayout(0, 4, 10, 10)); cards.setOpaque(false); cards.setAlignmentX(LEFT_ALIGNMENT);
            cards.add(createKpiCard("INCOME", incomeValue, incomeSubtitle, new Color(49, 196, 141), "↗"));
            cards.add(createKpiCard("EXPENSES", expenseValue, expenseSubtitle, new Color(255, 111, 126), "↘"));
            cards.add(createKpiCard("NET CASH FLOW", netValue, netSubtitle, new Color(83, 177, 255), "⇄"));
            cards.add(createKpiCard("ACCOUNT BALANCE", balanceValue, balanceSubtitle, new Color(177, 145, 255), "◉"));
            content.add(fitWidth(cards)); content.add(Box.createVerticalStrut(10));

            JPanel charts = new JPanel(new GridLayout(0, 2, 10, 10)); charts.setOpaque(false); charts.setAlignmentX(LEFT_ALIGNMENT);
            JPanel trendCard = createCard(); trendCard.setLayout(new BorderLayout(0, 8)); trendCard.add(createSectionHeader("Cash flow trend", "Income vs expenses · Last 6 months"), BorderLayout.NORTH); trendCard.add(cashFlowChart, BorderLayout.CENTER); charts.add(trendCard);
            JPanel categoryCard = createCard(); categoryCard.setLayout(new BorderLayout(0, 8)); categoryCard.add(createSectionHeader("Monthly spending", "Expense category breakdown"), BorderLayout.NORTH); categoryCard.add(spendingChart, BorderLayout.CENTER); charts.add(categoryCard);
            content.add(fitWidth(charts)); content.add(Box.createVerticalStrut(10));

            JPanel insights = new JPanel(new GridLayout(0, 2, 10, 10)); insights.setOpaque(false); insights.setAlignmentX(LEFT_ALIGNMENT);
            JPanel goalsCard = createCard(); goalsCard.setLayout(new BorderLayout(0, 8)); goalsCard.add(createSectionHeader("Savings goals", "Progress toward your targets"), BorderLayout.NORTH); goalsPanel.setOpaque(false); goalsPanel.setLayout(new BoxLayout(goalsPanel, BoxLayout.Y_AXIS)); goalsCard.add(goalsPanel, BorderLayout.CENTER); insights.add(goalsCard);
            JPanel budgetCard = createCard(); budgetCard.setLayout(new BorderLayout(0, 8)); budgetCard.add(createSectionHeader("Budget health", "Actual spending vs monthly budget"), BorderLayout.NORTH); budgetPanel.setOpaque(false); budgetPanel.setLayout(new BoxLayout(budgetPanel, BoxLayout.Y_AXIS)); budgetCard.add(budgetPanel, BorderLayout.CENTER); insights.add(budgetCard);
            content.add(fitWidth(insights)); content.add(Box.createVerticalStrut(10));

            // The month label sits in the section header's EAST slot. fillsViewportHeight paints
            // the table background over the whole scroll area even with few rows.
            JPanel recentCard = createCard(); recentCard.setLayout(new BorderLayout(0, 8)); JPanel recentHeader = createSectionHeader("Recent transactions", "Latest recorded income and expenses"); recentHeader.add(recentMonthLabel, BorderLayout.EAST); recentCard.add(recentHeader, BorderLayout.NORTH); recentTable.setFillsViewportHeight(true); recentCard.add(new JScrollPane(recentTable), BorderLayout.CENTER); content.add(fitWidth(recentCard));
            content.add(Box.createVerticalStrut(8)); JLabel guide = new JLabel("Figures are calculated from records saved in your local database. Transfers and savings contributions are not counted as income/expense unless recorded as transactions."); guide.setForeground(TEXT_MUTED); guide.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 11)); guide.setAlignmentX(LEFT_ALIGNMENT); content.add(guide);
            content.setAlignmentX(LEFT_ALIGNMENT); content.setBorder(new EmptyBorder(0, 0, 4, 0));
            // Column counts follow the viewport width. Below 720 pixels the four KPI cards stack
            // in one column, below 1050 in two, otherwise four. Charts and insights drop to one
            // column below 850. Example: 800 pixels gives two KPI columns and single-column
            // charts. New layouts are set on every resize, and revalidate then lays the content
            // out again.
            JScrollPane scrollPane = new JScrollPane(content); scrollPane.getViewport().addComponentListener(new ComponentAdapter() {
                @Override public void componentResized(ComponentEvent event) { int width = scrollPane.getViewport().getWidth(); cards.setLayout(new GridLayout(0, width < 720 ? 1 : width < 1050 ? 2 : 4, 10, 10)); charts.setLayout(new GridLayout(0, width < 850 ? 1 : 2, 10, 10)); insights.setLayout(new GridLayout(0, width < 850 ? 1 : 2, 10, 10)); content.revalidate(); }
            }); scrollPane.setBorder(BorderFactory.createEmptyBorder()); scrollPane.setOpaque(false); scrollPane.getViewport().setOpaque(false); scrollPane.getVerticalScrollBar().setUnitIncrement(18); add(scrollPane, BorderLayout.CENTER); refreshDashboard();
        }

        /**
         * BoxLayout grows children up to their maximum size. Capping the height at the preferred
         * height measured now stops sections from stretching vertically, while the width stays
         * unlimited.
         */
        private JComponent fitWidth(JComponent component) { component.setAlignmentX(LEFT_ALIGNMENT); component.setMaximumSize(new Dimension(Integer.MAX_VALUE, component.getPreferredSize().height)); return component; }
        private JLabel createAmountLabel() { JLabel label = new JLabel("৳ 0.00"); label.setForeground(TEXT_PRIMARY); label.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 21)); return label; }
        /**
         * The accent color tints the icon, the detail label and a 2-pixel top rule. That rule
         * replaces the border createCard set.
         */
        private JPanel createKpiCard(String title, JLabel valueLabel, JLabel detailLabel, Color color, String icon) {
            JPanel card = createCard(); card.setLayout(new BorderLayout(0, 10)); JPanel top = new JPanel(new BorderLayout()); top.setOpaque(false); JLabel titleLabel = new JLabel(title); titleLabel.setForeground(TEXT_MUTED); titleLabel.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 10)); JLabel iconLabel = new JLabel(icon); iconLabel.setForeground(color); iconLabel.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 20)); top.add(titleLabel, BorderLayout.CENTER); top.add(iconLabel, BorderLayout.EAST); card.add(top, BorderLayout.NORTH); card.add(valueLabel, BorderLayout.CENTER); detailLabel.setForeground(color); detailLabel.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 10)); card.add(detailLabel, BorderLayout.SOUTH);
            card.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(2, 0, 0, 0, color), new EmptyBorder(14, 15, 14, 15))); return card;
        }
        private JPanel createCard() { JPanel card = new JPanel(); card.setOpaque(true); card.setBackground(BG_CARD); card.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(BORDER_COLOR), new EmptyBorder(14, 14, 14, 14))); return card; }
        private JPanel createSectionHeader(String title, String description) { JPanel panel = new JPanel(new BorderLayout(8, 0)); panel.setOpaque(false); JPanel text = new JPanel(); text.setOpaque(false); text.setLayout(new BoxLayout(text, BoxLayout.Y_AXIS)); JLabel titleLabel = new JLabel(title); titleLabel.setForeground(TEXT_PRIMARY); titleLabel.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 15)); JLabel descriptionLabel = new JLabel(description); descriptionLabel.setForeground(TEXT_MUTED); descriptionLabel.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 11)); text.add(titleLabel); text.add(Box.createVerticalStrut(4)); text.add(descriptionLabel); panel.add(text, BorderLayout.CENTER); return panel; }

        /**
         * Uses one connection for every section except the spending chart, which opens its own.
         * Income and expense cover the first of the current month through today, grouped by type;
         * a type with no rows stays 0. The balance adds all opening balances to the signed total
         * of every transaction, the accounts page's per-account formula summed over all accounts.
         * A failure stops the remaining sections and leaves the earlier ones updated.
         */
        void refreshDashboard() {
            try (Connection connection = Database.openConnection()) {
                LocalDate today = LocalDate.now(); LocalDate monthStart = today.withDayOfMonth(1); BigDecimal income = BigDecimal.ZERO, expense = BigDecimal.ZERO, balance = BigDecimal.ZERO;
                try (PreparedStatement statement = connection.prepareStatement("SELECT ENTRY_TYPE,COALESCE(SUM(AMOUNT),0) FROM PA_TRANSACTION WHERE ENTRY_DATE BETWEEN ? AND ? GROUP BY ENTRY_TYPE")) { statement.setDate(1, Date.valueOf(monthStart)); statement.setDate(2, Date.valueOf(today)); try (ResultSet result = statement.executeQuery()) { while (result.next()) { if ("INCOME".equals(result.getString(1))) income = result.getBigDecimal(2); else expense = result.getBigDecimal(2); } } }
                try (Statement statement = connection.createStatement(); ResultSet result = statement.executeQuery("SELECT COALESCE(SUM(A.OPENING_BALANCE),0)+COALESCE((SELECT SUM(CASE WHEN T.ENTRY_TYPE='INCOME' THEN T.AMOUNT ELSE -T.AMOUNT END) FROM PA_TRANSACTION T),0) FROM PA_ACCOUNT A")) { if (result.next()) balance = result.getBigDecimal(1); }
                // A net of zero counts as positive cash flow. Example: income 4000.00 and expenses
                // 4500.00 give -500.00 and NEGATIVE CASH FLOW.
                incomeValue.setText("৳ " + formatAmount(income)); expenseValue.setText("৳ " + formatAmount(expense)); BigDecimal net = income.subtract(expense); netValue.setText("৳ " + formatAmount(net)); balanceValue.setText("৳ " + formatAmount(balance)); netSubtitle.setText(net.signum() >= 0 ? "POSITIVE CASH FLOW" : "NEGATIVE CASH FLOW");
                // GREATEST clamps each loan's outstanding amount at zero before summing, so an
                // overpaid loan adds nothing. Payable totals feed the expense card's subtitle and
                // receivable totals the balance card's.
                BigDecimal loanPayable = BigDecimal.ZERO, loanReceivable = BigDecimal.ZERO; try (Statement statement = connection.createStatement(); ResultSet result = statement.executeQuery("SELECT L.LOAN_TYPE,GREATEST(L.PRINCIPAL-COALESCE((SELECT SUM(P.AMOUNT) FROM PA_LOAN_PAYMENT P WHERE P.LOAN_ID=L.ID),0),0) FROM PA_LOAN L")) { while (result.next()) { if ("PAYABLE".equals(result.getString(1))) loanPayable = loanPayable.add(result.getBigDecimal(2)); else loanReceivable = loanReceivable.add(result.getBigDecimal(2)); } }
                balanceSubtitle.setText("LOAN RECEIVABLE ৳ " + formatAmount(loanReceivable)); expenseSubtitle.setText("BILLS / DUES ৳ " + formatAmount(loanPayable)); incomeSubtitle.setText(today.getMonth().toString() + " · " + today.getYear());
                // The section loaders run in order on the shared connection, while the spending
                // chart reloads its month-to-date totals on its own.
                cashFlowChart.loadSixMonths(connection, today); spendingChart.loadCategoryTotals(); loadGoalProgress(connection); loadBudgetHealth(connection, today); loadRecentTransactions(connection); recentMonthLabel.setText(today.getMonth().toString() + " " + today.getYear());
            } catch (Exception exception) { showError(exception); }
        }

        /**
         * Rebuilds the goal list from scratch: up to four goals by earliest target date, each as a
         * blue progress row, or an empty note when there are none. revalidate and repaint are
         * needed because children are removed and added after the panel is already showing.
         */
        private void loadGoalProgress(Connection connection) throws Exception {
            goalsPanel.removeAll(); try (Statement statement = connection.createStatement(); ResultSet result = statement.executeQuery("SELECT G.NAME,G.TARGET_AMOUNT,COALESCE((SELECT SUM(C.AMOUNT) FROM PA_SAVINGS_CONTRIBUTION C WHERE C.GOAL_ID=G.ID),0),G.TARGET_DATE FROM PA_SAVINGS_GOAL G ORDER BY G.TARGET_DATE FETCH FIRST 4 ROWS ONLY")) { int count = 0; while (result.next()) { count++; BigDecimal target = result.getBigDecimal(2), saved = result.getBigDecimal(3); goalsPanel.add(createProgressRow(result.getString(1), saved, target, result.getDate(4) == null ? "No target date" : result.getDate(4).toString(), new Color(83, 177, 255))); } if (count == 0) goalsPanel.add(createEmptyNote("No savings goals yet. Add a goal in Savings.")); }
            goalsPanel.revalidate(); goalsPanel.repaint();
        }
        /**
         * Shows up to four of this month's budgets, by category name, with actual spending from
         * the month start through today. A row turns red when actual exceeds budget and green
         * otherwise, so spending exactly on budget stays green.
         */
        private void loadBudgetHealth(Connection connection, LocalDate today) throws Exception {
            budgetPanel.removeAll(); String month = YearMonth.from(today).toString();
            try (PreparedStatement statement = connection.prepareStatement("SELECT C.NAME,B.AMOUNT,COALESCE((SELECT SUM(T.AMOUNT) FROM PA_TRANSACTION T WHERE T.CATEGORY_ID=C.ID AND T.ENTRY_TYPE='EXPENSE' AND T.ENTRY_DATE BETWEEN ? AND ?),0) FROM PA_BUDGET B JOIN PA_CATEGORY C ON C.ID=B.CATEGORY_ID WHERE B.BUDGET_MONTH=? ORDER BY C.NAME FETCH FIRST 4 ROWS ONLY")) { statement.setDate(1, Date.valueOf(today.withDayOfMonth(1))); statement.setDate(2, Date.valueOf(today)); statement.setString(3, month); try (ResultSet result = statement.executeQuery()) { int count = 0; while (result.next()) { count++; BigDecimal budget = result.getBigDecimal(2), actual = result.getBigDecimal(3); Color color = actual.compareTo(budget) > 0 ? new Color(255, 111, 126) : new Color(49, 196, 141); budgetPanel.add(createProgressRow(result.getString(1), actual, budget, "৳ " + formatAmount(actual) + " / ৳ " + formatAmount(budget), color)); } if (count == 0) budgetPanel.add(createEmptyNote("No budget set for this month. Add one in Budget & Planning.")); } }
            budgetPanel.revalidate(); budgetPanel.repaint();
        }
        /**
         * Percent is value divided by total, computed in double, rounded, and clamped to 0–100; it
         * is 0 when the total is zero or negative. Examples: 750 of 1000 gives 75%, and 1200 of
         * 1000 gives 100% while the label above still shows the real figures.
         */
        private JPanel createProgressRow(String name, BigDecimal value, BigDecimal total, String detail, Color color) {
            JPanel row = new JPanel(new BorderLayout(0, 5)); row.setOpaque(false); row.setBorder(new EmptyBorder(5, 0, 7, 0)); JPanel top = new JPanel(new BorderLayout(8, 0)); top.setOpaque(false); JLabel nameLabel = new JLabel(name); nameLabel.setForeground(TEXT_PRIMARY); nameLabel.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 12)); JLabel valueLabel = new JLabel("৳ " + formatAmount(value) + " / ৳ " + formatAmount(total)); valueLabel.setForeground(TEXT_MUTED); valueLabel.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 10)); top.add(nameLabel, BorderLayout.WEST); top.add(valueLabel, BorderLayout.EAST); row.add(top, BorderLayout.NORTH);
            JProgressBar bar = new JProgressBar(0, 100); int percent = (int) Math.max(0L, Math.min(100L, Math.round((total.signum() <= 0 ? 0.0 : value.doubleValue() / total.doubleValue()) * 100.0))); bar.setValue(percent); bar.setStringPainted(true); bar.setString(percent + "%"); bar.setForeground(color); bar.setBackground(new Color(6, 18, 31)); bar.setBorderPainted(false); bar.setPreferredSize(new Dimension(120, 15)); row.add(bar, BorderLayout.CENTER); JLabel detailLabel = new JLabel(detail); detailLabel.setForeground(TEXT_MUTED); detailLabel.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 10)); row.add(detailLabel, BorderLayout.SOUTH); return row;
        }
        private JLabel createEmptyNote(String text) { JLabel label = new JLabel("  " + text); label.setForeground(TEXT_MUTED); label.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 11)); label.setBorder(new EmptyBorder(14, 0, 14, 0)); return label; }
        /**
         * Shows the eight latest entries by date, then id. Income amounts get a plus sign and
         * every other type a minus sign; the stored value itself stays positive.
         */
        private void loadRecentTransactions(Connection connection) throws Exception {
            recentModel.setRowCount(0); try (Statement statement = connection.createStatement(); ResultSet result = statement.executeQuery("SELECT T.ENTRY_DATE,T.ENTRY_TYPE,C.NAME,A.NAME,T.AMOUNT FROM PA_TRANSACTION T JOIN PA_CATEGORY C ON C.ID=T.CATEGORY_ID JOIN PA_ACCOUNT A ON A.ID=T.ACCOUNT_ID ORDER BY T.ENTRY_DATE DESC,T.ID DESC FETCH FIRST 8 ROWS ONLY")) { while (result.next()) recentModel.addRow(new Object[]{result.getDate(1), "INCOME".equals(result.getString(2)) ? "Income" : "Expense", result.getString(3), result.getString(4), ("INCOME".equals(result.getString(2)) ? "+ " : "− ") + "৳ " + formatAmount(result.getBigDecimal(5))}); }
        }
    }

    /**
     * Holds three parallel lists with one entry per month for the six months ending with the
     * current one, and draws paired income and expense bars scaled to the largest value.
     */
    private final class CashFlowChart extends JPanel {
        private final List<String> labels = new ArrayList<String>(); private final List<BigDecimal> income = new ArrayList<BigDecimal>(), expense = new ArrayList<BigDecimal>();
        CashFlowChart() { setOpaque(false); setPreferredSize(new Dimension(240, 175)); }
        /**
         * Runs one grouped query per month, oldest first, over full calendar months, so the
         * current month's bars include entries dated after today, unlike the dashboard cards.
         * Labels are the first three letters of the month's enum name, such as JAN. All lists are
         * cleared first, so index i refers to the same month in each.
         */
        void loadSixMonths(Connection connection, LocalDate today) throws Exception {
            labels.clear(); income.clear(); expense.clear(); YearMonth current = YearMonth.from(today);
            for (int offset = 5; offset >= 0; offset--) { YearMonth month = current.minusMonths(offset); labels.add(month.getMonth().toString().substring(0, 3)); BigDecimal monthIncome = BigDecimal.ZERO, monthExpense = BigDecimal.ZERO;
                try (PreparedStatement statement = connection.prepareStatement("SELECT ENTRY_TYPE,COALESCE(SUM(AMOUNT),0) FROM PA_TRANSACTION WHERE ENTRY_DATE BETWEEN ? AND ? GROUP BY ENTRY_TYPE")) { statement.setDate(1, Date.valueOf(month.atDay(1))); statement.setDate(2, Date.valueOf(month.atEndOfMonth())); try (ResultSet result = statement.executeQuery()) { while (result.next()) { if ("INCOME".equals(result.getString(1))) monthIncome = result.getBigDecimal(2); else monthExpense = result.getBigDecimal(2); } } }
                income.add(monthIncome); expense.add(monthExpense); }
            repaint();
        }
        /**
         * Paints on a copy of the Graphics, so the antialiasing hint does not leak into other
         * painting, and disposes the copy at the end.
         */
        @Override protected void paintComponent(Graphics graphics) {
            super.paintComponent(graphics); Graphics2D g = (Graphics2D) graphics.create(); g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Margins reserve 42 pixels on the left, 12 on the right, 20 at the top and 32 at the
            // bottom for month labels. Plot sizes are floored at 1, so a tiny panel never gets a
            // zero or negative plot area.
            int width = getWidth(), height = getHeight(), left = 42, right = 12, top = 20, bottom = 32, plotWidth = Math.max(1, width - left - right), plotHeight = Math.max(1, height - top - bottom);
            // The scale starts at 1, so an all-zero history divides by 1 instead of 0. Bars are
            // sized relative to the largest income or expense across the six months.
            BigDecimal max = BigDecimal.ONE; for (BigDecimal v : income) if (v.compareTo(max) > 0) max = v; for (BigDecimal v : expense) if (v.compareTo(max) > 0) max = v;
            g.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 9));
            // Four gridlines split the plot height into thirds, from the top edge down to the
            // baseline.
            for (int i = 0; i < 4; i++) { int y = top + i * plotHeight / 3; g.setColor(BORDER_COLOR); g.drawLine(left, y, width - right, y); }
            // Example: a 400-pixel-wide panel has a 346-pixel plot, 57-pixel month groups, and
            // bars of min(18, 19) = 18 pixels. Bars are never thinner than 5 pixels.
            int groupWidth = plotWidth / Math.max(1, labels.size()), barWidth = Math.max(5, Math.min(18, groupWidth / 3));
            for (int i = 0; i < labels.size(); i++) {
                // Centers the two bars and their 4-pixel gap within the group: with 57-pixel
                // groups and 18-pixel bars, (57 - 40) / 2 = 8 pixels in.
                int x = left + i * groupWidth + (groupWidth - (barWidth * 2 + 4)) / 2;
                // Heights use plotHeight minus 8 as the full scale. A 175-pixel-tall panel has a
                // 123-pixel plot, so an income of 500 against a maximum of 1000 draws a bar (123 -
                // 8) × 0.5 = 57 pixels tall, truncated toward zero.
                int incomeHeight = (int) (income.get(i).doubleValue() / max.doubleValue() * (plotHeight - 8)); int expenseHeight = (int) (expense.get(i).doubleValue() / max.doubleValue() * (plotHeight - 8));
                g.setColor(new Color(49, 196, 141)); g.fillRoundRect(x, top + plotHeight - incomeHeight, barWidth, incomeHeight, 5, 5);
                g.setColor(new Color(255, 111, 126)); g.fillRoundRect(x + barWidth + 4, top + plotHeight - expenseHeight, barWidth, expenseHeight, 5, 5);
                // Month labels are offset as if each were about 20 pixels wide to sit roughly
                // under their group.
                g.setColor(TEXT_MUTED); g.drawString(labels.get(i), left + i * groupWidth + (groupWidth - 20) / 2, height - 10);
            }
            g.dispose();
        }
    }

    /**
     * Doughnut of this month's expense totals for the six largest categories, with a legend.
     * Colors cycle through the six-entry palette by index.
     */
    private final class SpendingChart extends JPanel {
        private final List<String> names = new ArrayList<String>(); private final List<BigDecimal> amounts = new ArrayList<BigDecimal>();
        private final Color[] PALETTE = {new Color(83, 177, 255), new Color(49, 196, 141), new Color(255, 180, 84), new Color(177, 145, 255), new Color(255, 111, 126), new Color(79, 211, 208)};
        SpendingChart() { setOpaque(false); setPreferredSize(new Dimension(240, 175)); }
        /**
         * Loads data when the component joins a displayable hierarchy, in addition to every
         * dashboard refresh.
         */
        @Override public void addNotify() { super.addNotify(); loadCategoryTotals(); }
        /**
         * Opens its own connection instead of using the dashboard's. Covers the first of the month
         * through today, grouped by category name, largest first, at most six rows.
         */
        void loadCategoryTotals() {
            names.clear(); amounts.clear();
            try (Connection connection = Database.openConnection(); PreparedStatement statement = connection.prepareStatement("SELECT C.NAME,SUM(T.AMOUNT) FROM PA_TRANSACTION T JOIN PA_CATEGORY C ON C.ID=T.CATEGORY_ID WHERE T.ENTRY_TYPE='EXPENSE' AND T.ENTRY_DATE BETWEEN ? AND ? GROUP BY C.NAME ORDER BY SUM(T.AMOUNT) DESC FETCH FIRST 6 ROWS ONLY")) { LocalDate today = LocalDate.now(); statement.setDate(1, Date.valueOf(today.withDayOfMonth(1))); statement.setDate(2, Date.valueOf(today)); try (ResultSet result = statement.executeQuery()) { while (result.next()) { names.add(result.getString(1)); amounts.add(result.getBigDecimal(2)); } } }
            catch (Exception exception) { /* on a query failure the chart is simply drawn without data */ }
            repaint();
        }
        @Override protected void paintComponent(Graphics graphics) {
            super.paintComponent(graphics); Graphics2D g = (Graphics2D) graphics.create(); g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            int width = getWidth(), height = getHeight(); BigDecimal total = BigDecimal.ZERO; for (BigDecimal value : amounts) total = total.add(value);
            // The ring's center sits size pixels from the left, at most 82, with an outer radius
            // of 57 and an inner radius of 36 pixels. Drawing starts at 90 degrees, the twelve
            // o'clock position.
            int size = Math.min(82, width / 3), centerX = size, centerY = height / 2, diameter = 57, innerDiameter = 36; int angle = 90;
            // Each slice is its share of 360 degrees, rounded on its own and swept clockwise
            // through a negative extent. Example: 300 and 100 out of 400 give 270 and 90 degrees.
            if (total.signum() > 0) { for (int i = 0; i < amounts.size(); i++) { int arc = (int) Math.round(amounts.get(i).doubleValue() / total.doubleValue() * 360.0); g.setColor(PALETTE[i % PALETTE.length]); g.fillArc(centerX - diameter, centerY - diameter, diameter * 2, diameter * 2, angle, -arc); angle -= arc; }
                // The hole is filled with the card color, and the compact total is then centered
                // horizontally on it.
                g.setColor(BG_CARD); g.fillOval(centerX - innerDiameter, centerY - innerDiameter, innerDiameter * 2, innerDiameter * 2); g.setColor(TEXT_PRIMARY); g.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 11)); String totalText = "৳" + formatCompact(total); g.drawString(totalText, centerX - g.getFontMetrics().stringWidth(totalText) / 2, centerY + 4);
            } else { g.setColor(BORDER_COLOR); g.drawOval(centerX - diameter, centerY - diameter, diameter * 2, diameter * 2); g.setColor(TEXT_MUTED); g.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 10)); g.drawString("No data", centerX - 22, centerY + 4); }
            // The legend sits right of the ring but at least 125 pixels from the right edge. It is
            // centered vertically using 22-pixel rows and never starts above 18 pixels.
            int legendX = Math.min(width - 125, centerX + diameter + 16), legendTop = Math.max(18, centerY - (names.size() * 22) / 2); g.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 10));
            // Names longer than 14 characters are cut to 13 plus an ellipsis. Each row shows a
            // swatch, the name, and the compact amount beneath it.
            for (int i = 0; i < names.size(); i++) { g.setColor(PALETTE[i % PALETTE.length]); g.fillRoundRect(legendX, legendTop + i * 22, 8, 8, 3, 3); g.setColor(TEXT_PRIMARY); String label = names.get(i); if (label.length() > 14) label = label.substring(0, 13) + "…"; g.drawString(label, legendX + 14, legendTop + 8 + i * 22); g.setColor(TEXT_MUTED); g.drawString(formatCompact(amounts.get(i)), legendX + 14, legendTop + 19 + i * 22); }
            g.dispose();
        }
        /**
         * Uses crore, lakh and thousand steps: 15,000,000 gives 1.5Cr, 250,000 gives 2.5L, 1,500
         * gives 1.5K and 999 gives 999. Locale.US keeps a dot as the decimal separator whatever
         * the default locale is. Negative values fall through to the plain branch.
         */
        private String formatCompact(BigDecimal value) { double number = value.doubleValue(); if (number >= 10000000) return String.format(Locale.US, "%.1fCr", number / 10000000); if (number >= 100000) return String.format(Locale.US, "%.1fL", number / 100000); if (number >= 1000) return String.format(Locale.US, "%.1fK", number / 1000); return String.format(Locale.US, "%.0f", number); }
    }

    /**
     * Every cell is read-only, so tables only display data and all changes go through the dialogs.
     */
    private static DefaultTableModel createTableModel(String... columns) { return new DefaultTableModel(columns, 0) { @Override public boolean isCellEditable(int row, int column) { return false; } }; }
    private static JPanel createFormPanel() { JPanel form = new JPanel(new GridBagLayout()); form.setBorder(new EmptyBorder(8, 8, 8, 8)); return form; }
    /**
     * Puts a right-aligned label in column 0 and the field in column 1 of the given row. The field
     * takes all extra width and fills horizontally.
     */
    private static void addFormRow(JPanel form, int row, String label, Component component) {
        GridBagConstraints labelConstraint = new GridBagConstraints(); labelConstraint.gridx = 0; labelConstraint.gridy = row; labelConstraint.insets = new Insets(5, 5, 5, 12); labelConstraint.anchor = GridBagConstraints.LINE_END; form.add(new JLabel(label), labelConstraint);
        GridBagConstraints fieldConstraint = new GridBagConstraints(); fieldConstraint.gridx = 1; fieldConstraint.gridy = row; fieldConstraint.weightx = 1; fieldConstraint.fill = GridBagConstraints.HORIZONTAL; fieldConstraint.insets = new Insets(5, 0, 5, 5); form.add(component, fieldConstraint);
    }
    /**
     * Trims the text and removes every comma before parsing, so "1,250.50" becomes 1250.50. Any
     * parse failure, including blank input, is rethrown as an IllegalArgumentException carrying a
     * sample format. The scale is kept as typed.
     */
    private static BigDecimal parseAmount(String text) { try { return new BigDecimal(text.trim().replace(",", "")); } catch (Exception ignored) { throw new IllegalArgumentException("Enter a valid amount, e.g. 1250.00"); } }
    /**
     * Null prints as 0.00. Otherwise the value is rounded half up to two places and printed
     * without exponent or grouping: 1250.005 prints 1250.01, and 1E+3 prints 1000.00.
     */
    private static String formatAmount(BigDecimal amount) { return amount == null ? "0.00" : amount.setScale(2, RoundingMode.HALF_UP).toPlainString(); }

    /**
     * Helper for the connection source, schema creation, category seeding and category lookup.
     */
    private static final class Database {
        /**
         * Delegates to DatabaseMigrator; every caller in this class closes the returned connection
         * with try-with-resources.
         */
        static Connection openConnection() throws Exception { return DatabaseMigrator.openConnection(); }
        /**
         * Creates each table only when it is missing, so it can run on every startup. Tables named
         * in foreign keys are created before the tables that point to them. Seeding runs
         * afterwards on separate connections.
         */
        static void initSchema() throws Exception {
            try (Connection connection = openConnection(); Statement statement = connection.createStatement()) {
                statement.execute("CREATE TABLE IF NOT EXISTS PA_ACCOUNT(ID BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,NAME VARCHAR(120) NOT NULL UNIQUE,TYPE VARCHAR(40) NOT NULL,OPENING_BALANCE DECIMAL(19,2) DEFAULT 0 NOT NULL,NOTES VARCHAR(1000),CREATED_AT TIMESTAMP DEFAULT CURRENT_TIMESTAMP)");
                // Names are unique per type, so the same name can exist once as INCOME and once as
                // EXPENSE.
                statement.execute("CREATE TABLE IF NOT EXISTS PA_CATEGORY(ID BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,NAME VARCHAR(120) NOT NULL,TYPE VARCHAR(12) NOT NULL,ACTIVE BOOLEAN DEFAULT TRUE,CONSTRAINT PA_CAT_UNQ UNIQUE(NAME,TYPE))");
                statement.execute("CREATE TABLE IF NOT EXISTS PA_TRANSACTION(ID BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,ENTRY_DATE DATE NOT NULL,ENTRY_TYPE VARCHAR(12) NOT NULL,CATEGORY_ID BIGINT NOT NULL,ACCOUNT_ID BIGINT NOT NULL,AMOUNT DECIMAL(19,2) NOT NULL,DESCRIPTION VARCHAR(1000),CREATED_AT TIMESTAMP DEFAULT CURRENT_TIMESTAMP,CONSTRAINT PA_TX_CAT_FK FOREIGN KEY(CATEGORY_ID) REFERENCES PA_CATEGORY(ID),CONSTRAINT PA_TX_ACC_FK FOREIGN KEY(ACCOUNT_ID) REFERENCES PA_ACCOUNT(ID))");
                statement.execute("CREATE TABLE IF NOT EXISTS PA_LOAN(ID BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,LOAN_TYPE VARCHAR(15) NOT NULL,PARTY VARCHAR(160) NOT NULL,START_DATE DATE NOT NULL,PRINCIPAL DECIMAL(19,2) NOT NULL,NOTES VARCHAR(1000),CREATED_AT TIMESTAMP DEFAULT CURRENT_TIMESTAMP)");
                statement.execute("CREATE TABLE IF NOT EXISTS PA_LOAN_PAYMENT(ID BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,LOAN_ID BIGINT NOT NULL,PAYMENT_DATE DATE NOT NULL,AMOUNT DECIMAL(19,2) NOT NULL,NOTE VARCHAR(500),CREATED_AT TIMESTAMP DEFAULT CURRENT_TIMESTAMP,CONSTRAINT PA_PAY_LOAN_FK FOREIGN KEY(LOAN_ID) REFERENCES PA_LOAN(ID))");
                statement.execute("CREATE TABLE IF NOT EXISTS PA_SAVINGS_GOAL(ID BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,NAME VARCHAR(160) NOT NULL,TARGET_AMOUNT DECIMAL(19,2) NOT NULL,TARGET_DATE DATE,NOTES VARCHAR(1000),CREATED_AT TIMESTAMP DEFAULT CURRENT_TIMESTAMP)");
                statement.execute("CREATE TABLE IF NOT EXISTS PA_SAVINGS_CONTRIBUTION(ID BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,GOAL_ID BIGINT NOT NULL,ENTRY_DATE DATE NOT NULL,AMOUNT DECIMAL(19,2) NOT NULL,NOTE VARCHAR(500),CREATED_AT TIMESTAMP DEFAULT CURRENT_TIMESTAMP,CONSTRAINT PA_SAVE_GOAL_FK FOREIGN KEY(GOAL_ID) REFERENCES PA_SAVINGS_GOAL(ID))");
                // BUDGET_MONTH holds yyyy-MM text from YearMonth. The unique (month, category)
                // pair is the key that the budget MERGE relies on.
                statement.execute("CREATE TABLE IF NOT EXISTS PA_BUDGET(ID BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,BUDGET_MONTH VARCHAR(7) NOT NULL,CATEGORY_ID BIGINT NOT NULL,AMOUNT DECIMAL(19,2) NOT NULL,CREATED_AT TIMESTAMP DEFAULT CURRENT_TIMESTAMP,CONSTRAINT PA_BUDGET_CAT_FK FOREIGN KEY(CATEGORY_ID) REFERENCES PA_CATEGORY(ID),CONSTRAINT PA_BUDGET_UNQ UNIQUE(BUDGET_MONTH,CATEGORY_ID))");
            }
            seedCategories("INCOME", new String[]{"Salary", "Bonus", "Business Income", "Interest / Return", "Other Income"});
            seedCategories("EXPENSE", new String[]{"Household", "Home Rent", "Utilities", "Groceries", "Personal Expense", "Office Expense", "Transport", "Medical", "Education", "Shopping", "Food", "Other Expense"});
        }
        /**
         * The MERGE, keyed on name and type, inserts missing defaults and sets ACTIVE back to TRUE
         * on existing ones. The batch sends every name of the given type in one execution.
         */
        static void seedCategories(String type, String[] names) throws Exception {
            try (Connection connection = openConnection(); PreparedStatement statement = connection.prepareStatement("MERGE INTO PA_CATEGORY(NAME,TYPE,ACTIVE) KEY(NAME,TYPE) VALUES(?,?,TRUE)")) {
                for (String name : names) { statement.setString(1, name); statement.setString(2, type); statement.addBatch(); }
                statement.executeBatch();
            }
        }
        /**
         * Looks up an active category by name alone; the type is not part of the condition. Throws
         * SQLException when no active row matches, for example when the category was deactivated
         * after the dialog listed it.
         */
        static long findCategoryId(Connection connection, String categoryName) throws Exception {
            try (PreparedStatement statement = connection.prepareStatement("SELECT ID FROM PA_CATEGORY WHERE NAME=? AND ACTIVE=TRUE")) {
                statement.setString(1, categoryName); try (ResultSet result = statement.executeQuery()) { if (!result.next()) throw new SQLException("Category not found"); return result.getLong(1); }
            }
        }
    }
}
