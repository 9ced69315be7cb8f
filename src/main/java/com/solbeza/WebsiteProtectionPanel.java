/*
 * A Swing panel that blocks websites through WebsiteProtection. Users can type, paste or
 * bulk-enter sites, act on selected rows of a rules table, and keep a separate list of personal
 * sites that each switch ON or OFF. Each action disables the buttons with setBusy and runs its
 * WebsiteProtection call off the event thread through runAsync. Back on the event thread, it
 * re-enables the buttons, writes statusLabel and lastActionLabel, and calls refreshTables.
 * refreshTables rebuilds both table models and all stat labels from a fresh read, so rows are
 * never edited in place. Both tables can be sorted, so every read of a selected row first converts
 * the view index to a model index.
 */
package com.solbeza;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableModel;

public final class WebsiteProtectionPanel extends JPanel {
    /**
     * showStatus writes this label with action results, and a completed refreshTables writes it
     * with ACTIVE or READY. Whichever runs last decides what it shows. Actions call refreshTables
     * right after showStatus, so a successful refresh replaces the action's message, while a
     * failed refresh shows its error here instead.
     */
    private final JLabel statusLabel = new JLabel("Checking…");
    private final JLabel activeRulesLabel = new JLabel("0");
    private final JLabel blockedSitesLabel = new JLabel("0 sites");
    private final JLabel customCountLabel = new JLabel("0");
    private final JLabel protectionLabel = new JLabel("Off");
    private final JLabel lastActionLabel = new JLabel("Ready");

    private final JTextField urlField = new JTextField();
    /**
     * The table is read-only, so a double-click selects the row instead of starting an edit. Rows
     * are only replaced wholesale by refreshTables. Column 0 holds the host text that every
     * selection-based action reads back.
     */
    private final DefaultTableModel rulesModel = new DefaultTableModel(new Object[]{"Blocked Website", "Status", "Verification"}, 0) {
        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };
    /**
     * Column 1 holds the text "ON" or "OFF", and toggleCustomSite reads that text to decide which
     * state to request next.
     */
    private final DefaultTableModel customModel = new DefaultTableModel(new Object[]{"Personal / Custom Website", "Status"}, 0) {
        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };
    private final JTable rulesTable = new JTable(rulesModel);
    private final JTable customTable = new JTable(customModel);

    /**
     * These instance initializers can use colorBlue, colorGreen and colorRed although they are
     * declared further down. Static fields are set when the class loads, before any instance is
     * built.
     */
    private final JButton addButton = createButton("＋ Add Website", colorBlue);
    private final JButton bulkButton = createButton("Bulk Input", new Color(73, 103, 170));
    private final JButton pasteButton = createButton("▣ Paste", new Color(105, 76, 190));
    private final JButton blockButton = createButton("⛨ Block", colorGreen);
    private final JButton unblockButton = createButton("↗ Unblock", colorRed);
    private final JButton testButton = createButton("▷ Test", new Color(10, 39, 62));
    private final JButton refreshButton = createButton("⟳ Refresh", new Color(10, 39, 62));
    private final JButton selectAllButton = createButton("Select All", new Color(38, 67, 92));
    private final JButton clearButton = createButton("Clear", new Color(38, 67, 92));
    private final JButton testSelectedButton = createButton("Test Selected", new Color(10, 39, 62));
    private final JButton unblockSelectedButton = createButton("Unblock Selected", colorRed);
    private final JButton removeSelectedButton = createButton("Remove Selected", colorRed);
    private final JButton addCustomButton = createButton("Add Custom", new Color(105, 76, 170));
    private final JButton toggleButton = createButton("ON / OFF", new Color(38, 105, 137));
    private final JButton removeButton = createButton("Remove", colorRed);
    private final JButton testCustomButton = createButton("Test", new Color(10, 39, 62));

    /**
     * These colors are static, so they exist before the instance field initializers above call
     * createButton with them.
     */
    private static final Color colorText = new Color(235, 244, 252);
    private static final Color colorMuted = new Color(139, 164, 188);
    private static final Color colorAccent = new Color(73, 210, 255);
    private static final Color colorBlue = new Color(35, 121, 190);
    private static final Color colorGreen = new Color(30, 145, 112);
    private static final Color colorRed = new Color(156, 57, 73);
    private static final Color colorPanelBackground = new Color(7, 21, 37, 218);
    private static final Color colorBorder = new Color(104, 176, 219, 58);

    /**
     * The refreshTables call only starts a background load. Until it finishes, the tables stay
     * empty and the labels keep their initial texts, such as "Checking…" and "0".
     */
    public WebsiteProtectionPanel() {
        setOpaque(false);
        setLayout(new BorderLayout());
        add(buildLayout(), BorderLayout.CENTER);
        refreshTables();
    }

    /**
     * Puts the header with the title and statusLabel on top. All other cards sit in a vertical
     * BoxLayout inside a scroll pane, so the panel scrolls when the window is shorter than the
     * content.
     */
    private JPanel buildLayout() {
        JPanel layout = new JPanel(new BorderLayout(0, 7));
        layout.setOpaque(false);
        layout.setBorder(new EmptyBorder(7, 10, 9, 10));

        JPanel header = new JPanel(new BorderLayout(8, 0));
        header.setOpaque(false);
        JPanel titleColumn = verticalBox();
        titleColumn.add(createLabel("Website Protection", 22, Font.BOLD, colorText));
        titleColumn.add(Box.createVerticalStrut(2));
        titleColumn.add(createLabel("Block websites individually, in bulk, or manage private/custom URLs with ON / OFF control.", 11, Font.PLAIN, colorMuted));
        header.add(titleColumn, BorderLayout.WEST);
        statusLabel.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 11));
        statusLabel.setForeground(colorMuted);
        header.add(statusLabel, BorderLayout.EAST);
        layout.add(header, BorderLayout.NORTH);

        JPanel content = new JPanel();
        content.setOpaque(false);
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));

        JPanel addPanel = buildAddPanel();
        // BoxLayout lines children up by their alignmentX. Every child here is set to
        // LEFT_ALIGNMENT, so mixing in a different alignment would shift the cards sideways.
        addPanel.setAlignmentX(LEFT_ALIGNMENT);
        // Children of a Y-axis BoxLayout stretch toward their maximum width. A preferred width of
        // zero with an unbounded maximum lets the card fill the width, while its height stays
        // between 190 and 236.
        addPanel.setPreferredSize(new Dimension(0, 190));
        addPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 236));
        content.add(addPanel);
        content.add(Box.createVerticalStrut(6));

        UiSupport.GridPanel stats = new UiSupport.GridPanel(5, 150, 6, 6);
        stats.setAlignmentX(LEFT_ALIGNMENT);
        stats.add(statCard("Blocked Sites", blockedSitesLabel, colorGreen));
        stats.add(statCard("Active Host Rules", activeRulesLabel, colorAccent));
        stats.add(statCard("Personal / Custom", customCountLabel, new Color(151, 112, 224)));
        stats.add(statCard("Protection", protectionLabel, new Color(117, 103, 205)));
        stats.add(statCard("Last Action", lastActionLabel, new Color(245, 105, 170)));
        content.add(stats);
        content.add(Box.createVerticalStrut(6));

        JPanel tables = new UiSupport.PairPanel(buildRulesPanel(), buildCustomPanel(), 900, 7);
        tables.setAlignmentX(LEFT_ALIGNMENT);
        tables.setPreferredSize(new Dimension(760, 280));
        tables.setMaximumSize(new Dimension(Integer.MAX_VALUE, 640));
        content.add(tables);
        content.add(Box.createVerticalStrut(6));

        JPanel footer = buildFooter();
        footer.setAlignmentX(LEFT_ALIGNMENT);
        // Equal preferred and maximum heights of 42 keep the footer from growing when there is
        // spare vertical space.
        footer.setPreferredSize(new Dimension(0, 42));
        footer.setMaximumSize(new Dimension(Integer.MAX_VALUE, 42));
        content.add(footer);

        JScrollPane contentScroll = new JScrollPane(content);
        UiSupport.styleScrollPane(contentScroll, 20);
        // Only the width of a vertical scrollbar's preferred size matters, so this makes the bar 9
        // pixels wide.
        contentScroll.getVerticalScrollBar().setPreferredSize(new Dimension(9, 0));
        layout.add(contentScroll, BorderLayout.CENTER);
        return layout;
    }

    private JPanel buildAddPanel() {
        JPanel panel = cardPanel();
        panel.setBorder(new EmptyBorder(9, 12, 9, 12));
        panel.setLayout(new BorderLayout());

        JPanel content = verticalBox();
        JPanel safetyRow = new JPanel(new BorderLayout(8, 0));
        safetyRow.setOpaque(false);
        JPanel titleRow = verticalBox();
        titleRow.add(createLabel("Website URL / Domain", 14, Font.BOLD, colorText));
        titleRow.add(Box.createVerticalStrut(1));
        titleRow.add(createLabel("Example: facebook.com, youtube.com or https://example.com", 10, Font.PLAIN, colorMuted));
        safetyRow.add(titleRow, BorderLayout.CENTER);
        JPanel quickActions = new JPanel(new UiSupport.WrapFlowLayout(FlowLayout.LEFT, 4, 4));
        quickActions.setOpaque(false);
        quickActions.add(bulkButton);
        quickActions.add(selectAllButton);
        quickActions.add(clearButton);
        safetyRow.add(quickActions, BorderLayout.EAST);
        content.add(safetyRow);

        JPanel inputRow = new JPanel(new BorderLayout(7, 0));
        inputRow.setOpaque(false);
        urlField.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 13));
        urlField.setForeground(colorText);
        urlField.setCaretColor(colorAccent);
        urlField.setBackground(new Color(5, 17, 30));
        urlField.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(colorBorder), new EmptyBorder(7, 9, 7, 9)));
        urlField.setToolTipText("Enter a URL or domain");
        inputRow.add(urlField, BorderLayout.CENTER);
        pasteButton.setToolTipText("Paste a website URL from the clipboard");
        pasteButton.setPreferredSize(new Dimension(92, 32));
        inputRow.add(pasteButton, BorderLayout.EAST);
        content.add(Box.createVerticalStrut(7));
        content.add(inputRow);

        JPanel buttons = new JPanel(new UiSupport.WrapFlowLayout(FlowLayout.LEFT, 4, 4));
        buttons.setOpaque(false);
        buttons.add(addButton);
        buttons.add(blockButton);
        buttons.add(unblockButton);
        buttons.add(testButton);
        buttons.add(refreshButton);
        content.add(buttons);

        JPanel hint = new JPanel(new BorderLayout(8, 0));
        hint.setOpaque(false);
        hint.add(createLabel("Single block/unblock • Bulk input • Custom/private URL list • Administrator permission only when required", 10, Font.PLAIN, colorMuted), BorderLayout.CENTER);
        hint.add(createLabel("System-wide • Browser independent • H2 persistent", 10, Font.BOLD, colorAccent), BorderLayout.EAST);
        content.add(Box.createVerticalStrut(3));
        content.add(hint);
        panel.add(content, BorderLayout.CENTER);

        // Add and Block run the same handler. Whether it blocks the typed URL or the selected rows
        // depends on the current rules-table selection, as blockEnteredSites shows.
        addButton.addActionListener(e -> blockEnteredSites());
        bulkButton.addActionListener(e -> showBulkInput());
        pasteButton.addActionListener(e -> pasteFromClipboard());
        blockButton.addActionListener(e -> blockEnteredSites());
        // Unblock and Test share their handlers with the Unblock Selected and Test Selected
        // buttons of the rules card.
        unblockButton.addActionListener(e -> unblockSelected());
        testButton.addActionListener(e -> testSelected());
        refreshButton.addActionListener(e -> refreshTables());
        // Select All and Clear only change the rules-table selection. Blocking, unblocking and
        // testing prefer selected rows over the typed URL, so clearing the selection is how the
        // typed URL gets used.
        selectAllButton.addActionListener(e -> rulesTable.selectAll());
        clearButton.addActionListener(e -> rulesTable.clearSelection());
        return panel;
    }

    private JPanel buildRulesPanel() {
        JPanel panel = cardPanel();
        panel.setBorder(new EmptyBorder(9, 10, 9, 10));
        JPanel header = new JPanel(new BorderLayout(6, 0));
        header.setOpaque(false);
        header.add(createLabel("Website Rules & History", 15, Font.BOLD, colorText), BorderLayout.WEST);
        header.add(createLabel("Select rows • Test / Unblock / Remove", 10, Font.PLAIN, colorMuted), BorderLayout.EAST);
        panel.add(header, BorderLayout.NORTH);

        styleTable(rulesTable);
        // Multiple selection lets one click of Test, Unblock or Remove act on several hosts.
        rulesTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        JScrollPane scroll = new JScrollPane(rulesTable);
        scroll.setBorder(BorderFactory.createLineBorder(colorBorder));
        scroll.getViewport().setBackground(new Color(3, 14, 27));
        UiSupport.styleScrollPane(scroll, 18);
        panel.add(scroll, BorderLayout.CENTER);

        JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 5));
        actions.setOpaque(false);
        actions.add(testSelectedButton);
        actions.add(unblockSelectedButton);
        actions.add(removeSelectedButton);
        panel.add(actions, BorderLayout.SOUTH);

        testSelectedButton.addActionListener(e -> testSelected());
        unblockSelectedButton.addActionListener(e -> unblockSelected());
        removeSelectedButton.addActionListener(e -> removeSelectedRules());
        return panel;
    }

    /**
     * Gathers the hosts on the event thread before the confirmation and the background step.
     * Selection changes made later, while the task runs, do not alter what gets removed.
     */
    private void removeSelectedRules() {
        int[] selectedRows = rulesTable.getSelectedRows();
        if (selectedRows.length == 0) {
            showStatus("Select one or more website rules to remove from history.", colorRed);
            return;
        }
        List<String> selectedHosts = new ArrayList<>();
        for (int row : selectedRows) {
            // The row sorter may reorder the view, so the view row must be converted before
            // reading the model. Without this, a sorted table would return the wrong host.
            selectedHosts.add(String.valueOf(rulesModel.getValueAt(rulesTable.convertRowIndexToModel(row), 0)));
        }
        if (DialogStyler.confirmTyped(this,
                "Remove " + selectedHosts.size() + " selected website(s) from the list? Active blocks will be unblocked first.",
                "Confirm Remove", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return;
        }
        setBusy(true);
        // Removes each site separately, so one failure does not stop the rest. The array carries
        // the success count at index 0 and the failure texts at index 1, matching the casts below.
        // For example, with 3 sites and one failure the status reads "2 website(s) removed from
        // list. Failed: …" in red.
        runAsync(() -> {
            int removed = 0;
            List<String> failed = new ArrayList<>();
            for (String site : selectedHosts) {
                WebsiteProtection.OperationResult result = WebsiteProtection.removeSiteRule(site);
                if (result.success) removed++; else failed.add(site + ": " + result.message);
            }
            return new Object[]{removed, failed};
        }, result -> {
            setBusy(false);
            int removed = (Integer) result[0];
            @SuppressWarnings("unchecked")
            List<String> failedList = (List<String>) result[1];
            lastActionLabel.setText(removed + " removed");
            showStatus(removed + " website(s) removed from list." + (failedList.isEmpty() ? "" : " Failed: " + String.join("; ", failedList)), failedList.isEmpty() ? colorGreen : colorRed);
            refreshTables();
        });
    }

    private JPanel buildCustomPanel() {
        JPanel panel = cardPanel();
        panel.setBorder(new EmptyBorder(9, 10, 9, 10));
        JPanel header = new JPanel(new BorderLayout(6, 0));
        header.setOpaque(false);
        header.add(createLabel("Personal / Custom Websites", 15, Font.BOLD, colorText), BorderLayout.WEST);
        header.add(createLabel("Private URLs • independent ON / OFF", 10, Font.PLAIN, colorMuted), BorderLayout.EAST);
        panel.add(header, BorderLayout.NORTH);

        styleTable(customTable);
        // Single selection matches the custom actions, which all act on the one row that
        // getSelectedRow returns.
        customTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JScrollPane scroll = new JScrollPane(customTable);
        scroll.setBorder(BorderFactory.createLineBorder(colorBorder));
        scroll.getViewport().setBackground(new Color(3, 14, 27));
        UiSupport.styleScrollPane(scroll, 18);
        panel.add(scroll, BorderLayout.CENTER);

        JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 5));
        actions.setOpaque(false);
        actions.add(addCustomButton);
        actions.add(testCustomButton);
        actions.add(toggleButton);
        actions.add(removeButton);
        panel.add(actions, BorderLayout.SOUTH);

        addCustomButton.addActionListener(e -> addCustomSite());
        toggleButton.addActionListener(e -> toggleCustomSite());
        removeButton.addActionListener(e -> removeCustomSite());
        testCustomButton.addActionListener(e -> testCustomSite());
        return panel;
    }

    private JPanel buildFooter() {
        JPanel footer = cardPanel();
        footer.setBorder(new EmptyBorder(7, 11, 7, 11));
        JPanel row = new JPanel(new BorderLayout(10, 0));
        row.setOpaque(false);
        row.add(createLabel("Protection engine: Windows hosts file • domain + www • IPv4 loopback • backup • DNS flush • read-back verification", 10, Font.PLAIN, colorMuted), BorderLayout.CENTER);
        row.add(createLabel("Bulk: line / comma / semicolon", 10, Font.BOLD, colorAccent), BorderLayout.EAST);
        footer.add(row);
        return footer;
    }

    /**
     * Accepts only text content and puts it into the URL field trimmed. Nothing is blocked yet:
     * selecting all the text lets the next keystroke replace it, and the status tells the user to
     * press Block.
     */
    private void pasteFromClipboard() {
        try {
            var clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            Transferable contents = clipboard.getContents(null);
            if (contents == null || !contents.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                showStatus("Clipboard does not contain text. Copy a website URL first.", colorRed);
                return;
            }
            String text = (String) contents.getTransferData(DataFlavor.stringFlavor);
            if (text == null || text.trim().isEmpty()) {
                showStatus("Clipboard is empty.", colorRed);
                return;
            }
            urlField.setText(text.trim());
            urlField.requestFocusInWindow();
            urlField.selectAll();
            showStatus("Website URL pasted from clipboard. Press Block to apply protection.", colorAccent);
        } catch (Exception e) {
            showStatus("Could not read clipboard: " + e.getMessage(), colorRed);
        }
    }

    private void showBulkInput() {
        // The text area and panel are built once, outside the loop below. Text therefore survives
        // when the dialog is shown again after the "enter at least one website" warning.
        JTextArea bulkArea = new JTextArea(14, 68);
        bulkArea.setLineWrap(false);
        bulkArea.setWrapStyleWord(false);
        bulkArea.setFont(new Font("Consolas", Font.PLAIN, 12));
        bulkArea.setForeground(new Color(35, 45, 55));
        JLabel counter = new JLabel("0 websites detected");
        counter.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 11));
        counter.setForeground(new Color(50, 75, 95));
        Runnable updateCount = () -> {
            int count = 0;
            // Splits on runs of commas, semicolons, CR or LF and skips pieces that are blank after
            // trimming. For example, ",a.com,, b.com\n" splits into "", "a.com" and " b.com",
            // which counts 2.
            for (String item : bulkArea.getText().split("[,;\\r\\n]+")) {
                if (!item.trim().isEmpty()) count++;
            }
            counter.setText(count + " website" + (count == 1 ? "" : "s") + " detected");
        };
        bulkArea.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e) { updateCount.run(); }
            @Override public void removeUpdate(DocumentEvent e) { updateCount.run(); }
            @Override public void changedUpdate(DocumentEvent e) { updateCount.run(); }
        });

        JPanel top = new JPanel(new BorderLayout(8, 0));
        top.add(createLabel("Bulk Website Input", 16, Font.BOLD, new Color(35, 50, 65)), BorderLayout.WEST);
        top.add(counter, BorderLayout.EAST);
        JLabel hint = new JLabel("Paste domains or URLs. One per line is recommended; commas and semicolons are also accepted.");
        hint.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 11));
        hint.setForeground(new Color(90, 110, 125));
        JPanel center = new JPanel(new BorderLayout(0, 6));
        center.add(hint, BorderLayout.NORTH);
        JScrollPane scroll = new JScrollPane(bulkArea);
        scroll.setPreferredSize(new Dimension(720, 280));
        scroll.getVerticalScrollBar().setUnitIncrement(16);
        center.add(scroll, BorderLayout.CENTER);
        JPanel panel = new JPanel(new BorderLayout(8, 8));
        panel.setBorder(new EmptyBorder(8, 8, 4, 8));
        panel.add(top, BorderLayout.NORTH);
        panel.add(center, BorderLayout.CENTER);

        Object[] options = {"Block All", "Clear", "Cancel"};
        // The dialog is shown again after "Clear" or when no website was entered.
        while (true) {
            // The choice is the index into options: 0 is Block All, 1 is Clear and 2 is Cancel.
            int choice = DialogStyler.showChoiceDialog(this, panel, "Bulk Website Input", JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
            if (choice == 1) {
                bulkArea.setText("");
                continue;
            }
            // Any value other than 0 or 1, such as Cancel or closing the dialog, leaves without
            // blocking anything.
            if (choice != 0) return;

            List<String> sites = new ArrayList<>();
            for (String item : bulkArea.getText().split("[,;\\r\\n]+")) {
                String trimmed = item.trim();
                if (!trimmed.isEmpty()) sites.add(trimmed);
            }
            if (!sites.isEmpty()) {
                setBusy(true);
                // Sends the whole list to applySites in one call. The result reports addedCount,
                // skippedCount and invalidInputs, and its success flag decides green or red.
                runAsync(() -> WebsiteProtection.applySites(sites), result -> {
                    setBusy(false);
                    lastActionLabel.setText(result.addedCount + " added");
                    String message = "Bulk block complete: " + result.addedCount + " added, " + result.skippedCount + " already active.";
                    if (!result.invalidInputs.isEmpty()) message += " Invalid: " + String.join(", ", result.invalidInputs);
                    showStatus(message, result.success ? colorGreen : colorRed);
                    refreshTables();
                });
                // Returns once the task has started so the dialog does not reopen; the background
                // work continues and reports through the callback.
                return;
            }
            DialogStyler.showTypedMessage(this, "Enter at least one website.", "Bulk Input", JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Only a blank entry is rejected here. Any further check is up to addPersonalSite, whose
     * message is shown as the status.
     */
    private void addCustomSite() {
        JTextField field = new JTextField();
        field.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 13));
        JPanel content = new JPanel(new BorderLayout(8, 0));
        content.setBorder(new EmptyBorder(10, 10, 10, 10));
        content.add(createLabel("Custom / Private URL", 12, Font.BOLD, new Color(35, 50, 65)), BorderLayout.WEST);
        content.add(field, BorderLayout.CENTER);
        int choice = DialogStyler.showTypedDialog(this, content, "Add Custom Website", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (choice != JOptionPane.OK_OPTION) return;
        String site = field.getText().trim();
        if (site.isEmpty()) {
            showStatus("Enter a custom website first.", colorRed);
            return;
        }
        setBusy(true);
        runAsync(() -> WebsiteProtection.addPersonalSite(site), result -> {
            setBusy(false);
            lastActionLabel.setText(result.success ? "Custom Added" : "Failed");
            showStatus(result.message, result.success ? colorGreen : colorRed);
            refreshTables();
        });
    }

    /**
     * Returns an empty string when no row is selected, and callers test for that with isEmpty.
     */
    private String selectedCustomSite() {
        int row = customTable.getSelectedRow();
        if (row < 0) return "";
        return String.valueOf(customModel.getValueAt(customTable.convertRowIndexToModel(row), 0));
    }

    private void toggleCustomSite() {
        String site = selectedCustomSite();
        if (site.isEmpty()) {
            showStatus("Select a personal/custom website first.", colorRed);
            return;
        }
        // Reads the selection a second time; with single selection and no event handled in
        // between, this is the same row that selectedCustomSite used.
        int modelRow = customTable.convertRowIndexToModel(customTable.getSelectedRow());
        // Takes the current state from the displayed text, so it is only as fresh as the last
        // refresh. For example, a row showing "OFF" gives enabled false, which requests
        // setSiteEnabled(site, true) and sets the label to "Personal ON".
        boolean enabled = "ON".equalsIgnoreCase(String.valueOf(customModel.getValueAt(modelRow, 1)));
        setBusy(true);
        runAsync(() -> WebsiteProtection.setSiteEnabled(site, !enabled), result -> {
            setBusy(false);
            lastActionLabel.setText(result.success ? (enabled ? "Personal OFF" : "Personal ON") : "Failed");
            showStatus(result.message, result.success ? colorGreen : colorRed);
            refreshTables();
        });
    }

    private void removeCustomSite() {
        String site = selectedCustomSite();
        if (site.isEmpty()) {
            showStatus("Select a personal/custom website first.", colorRed);
            return;
        }
        // Returns unless the user confirms; only a YES answer goes on to removePersonalSite.
        if (DialogStyler.confirmTyped(this, "Remove " + site + " from Personal / Custom Websites?", "Confirm Remove", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) return;
        setBusy(true);
        runAsync(() -> WebsiteProtection.removePersonalSite(site), result -> {
            setBusy(false);
            lastActionLabel.setText(result.success ? "Removed" : "Failed");
            showStatus(result.message, result.success ? colorGreen : colorRed);
            refreshTables();
        });
    }

    private void testCustomSite() {
        String site = selectedCustomSite();
        if (site.isEmpty()) {
            showStatus("Select a personal/custom website first.", colorRed);
            return;
        }
        setBusy(true);
        // Runs checkWebsite off the event thread, then refreshes the tables like the other
        // actions.
        runAsync(() -> WebsiteProtection.checkWebsite(site), result -> {
            setBusy(false);
            // The label shows result.status, and the color follows result.valid.
            lastActionLabel.setText(result.status);
            showStatus(result.message, result.valid ? colorGreen : colorRed);
            refreshTables();
        });
    }

    /**
     * Selected rows take priority: if any are selected, they are re-applied through applySites and
     * the URL field is ignored. Otherwise the trimmed field text goes to addSite.
     */
    private void blockEnteredSites() {
        List<String> selectedHosts = selectedRuleHosts();
        if (!selectedHosts.isEmpty()) {
            setBusy(true);
            // Rows come from the full site history, including unblocked ones, so this can re-block
            // hosts that were unblocked earlier.
            runAsync(() -> WebsiteProtection.applySites(selectedHosts), result -> {
                setBusy(false);
                // The label reports how many rows were selected, not result.addedCount.
                lastActionLabel.setText(result.success ? selectedHosts.size() + " blocked" : "Failed");
                String message = result.message;
                if (!result.invalidInputs.isEmpty()) message += " Invalid: " + String.join(", ", result.invalidInputs);
                showStatus(message, result.success ? colorGreen : colorRed);
                refreshTables();
            });
            return;
        }

        String typed = urlField.getText().trim();
        if (typed.isEmpty()) {
            showStatus("Enter a website URL or select one or more rows first.", colorRed);
            urlField.requestFocusInWindow();
            return;
        }
        setBusy(true);
        runAsync(() -> WebsiteProtection.addSite(typed), result -> {
            setBusy(false);
            lastActionLabel.setText(result.success ? "Blocked" : "Failed");
            showStatus(result.message, result.success ? colorGreen : colorRed);
            // The field is cleared only on success, so a rejected entry stays in place to be
            // corrected.
            if (result.success) {
                urlField.setText("");
            }
            refreshTables();
        });
    }

    /**
     * Returns a new mutable list, possibly empty. unblockSelected and testSelected append the
     * typed URL to it when nothing is selected.
     */
    private List<String> selectedRuleHosts() {
        List<String> selected = new ArrayList<>();
        for (int row : rulesTable.getSelectedRows()) {
            selected.add(String.valueOf(rulesModel.getValueAt(rulesTable.convertRowIndexToModel(row), 0)));
        }
        return selected;
    }

    /**
     * Falls back to the typed URL when no rows are selected. Each host is removed separately;
     * failures are listed by host only, without a message, and the count covers the successes.
     */
    private void unblockSelected() {
        List<String> selectedHosts = selectedRuleHosts();
        if (selectedHosts.isEmpty()) {
            String typed = urlField.getText().trim();
            if (typed.isEmpty()) {
                showStatus("Select one or more blocked websites first.", colorRed);
                return;
            }
            selectedHosts.add(typed);
        }

        setBusy(true);
        runAsync(() -> {
            int removed = 0;
            List<String> failed = new ArrayList<>();
            for (String host : selectedHosts) {
                if (WebsiteProtection.removeSite(host).success) removed++; else failed.add(host);
            }
            return new UnblockResult(removed, failed);
        }, result -> {
            setBusy(false);
            lastActionLabel.setText(result.count + " unblocked");
            showStatus(result.failed.isEmpty()
                    ? result.count + " website(s) unblocked."
                    : result.count + " unblocked; failed: " + String.join(", ", result.failed),
                    result.failed.isEmpty() ? colorGreen : colorRed);
            refreshTables();
        });
    }

    private void testSelected() {
        List<String> selectedHosts = selectedRuleHosts();
        if (selectedHosts.isEmpty()) {
            String typed = urlField.getText().trim();
            if (typed.isEmpty()) {
                showStatus("Select one or more blocked websites to test.", colorRed);
                return;
            }
            selectedHosts.add(typed);
        }

        // A copy of the targets is handed to the background task, leaving selectedHosts unchanged
        // once the task runs.
        List<String> hostsToTest = new ArrayList<>(selectedHosts);
        setBusy(true);
        runAsync(() -> {
            List<String> verifiedHosts = new ArrayList<>();
            List<String> notBlocked = new ArrayList<>();
            for (String target : hostsToTest) {
                // The normalized host is what gets checked and opened. A target that normalizes to
                // an empty string, or whose check is not valid, goes into notBlocked in its
                // original typed form.
                String host = WebsiteProtection.normalizeUrl(target);
                if (!host.isEmpty() && WebsiteProtection.checkWebsite(host).valid) {
                    verifiedHosts.add(host);
                    continue;
                }
                notBlocked.add(target);
            }
            return new HostsTestResult(verifiedHosts, notBlocked);
        }, result -> {
            setBusy(false);
            if (!result.verifiedHosts.isEmpty()) {
                try {
                    // Throwing here sends the unsupported-desktop case into the same catch as a
                    // failed browse call.
                    if (!Desktop.isDesktopSupported()) {
                        throw new IllegalStateException("Windows browser launch is unavailable.");
                    }
                    // Opens one browser tab per verified host. An exception partway stops the
                    // remaining tabs and reports the browser failure instead of the count.
                    for (String host : result.verifiedHosts) {
                        Desktop.getDesktop().browse(URI.create("https://" + host + "/"));
                    }
                    lastActionLabel.setText(result.verifiedHosts.size() + " verified");
                    // Turns red when some targets passed but others did not, even though the
                    // message only counts the verified ones.
                    showStatus(result.verifiedHosts.size() + " hosts rule(s) verified. Opened browser test tab(s); the blocked site should fail to load.",
                            result.notBlocked.isEmpty() ? colorGreen : colorRed);
                } catch (Exception ex) {
                    lastActionLabel.setText("Browser test failed");
                    showStatus("Hosts rule verified, but browser could not be opened: " + ex.getMessage(), colorRed);
                }
            } else {
                lastActionLabel.setText("Failed");
                showStatus("No active REX hosts rule was found. Block the website first.", colorRed);
            }
            // This message is written after the ones above, so when any target was not verified,
            // it is what statusLabel finally shows.
            if (!result.notBlocked.isEmpty()) {
                showStatus("Not blocked: " + String.join(", ", result.notBlocked), colorRed);
            }
            refreshTables();
        });
    }

    private void refreshTables() {
        // Disables only the refresh button, not the whole set, so the other buttons stay as the
        // calling action left them.
        disableRefresh();
        runAsync(() -> {
            // Calls WebsiteProtection.init before each read. The history, rule checks and counts
            // that follow all run off the event thread.
            WebsiteProtection.init();
            List<String> blockedHosts = WebsiteProtection.listSiteHistory();
            List<String> statuses = new ArrayList<>();
            List<String> verifications = new ArrayList<>();
            int savedCount = 0;
            // Each host gets one of three states: saved with a hosts rule (BLOCKED / Verified),
            // saved without one (FAILED / Rule missing), or not saved (UNBLOCKED / Not active).
            // Example: 3 hosts, 2 saved, 1 of those with a rule gives savedCount 2, with one
            // BLOCKED, one FAILED and one UNBLOCKED.
            for (String host : blockedHosts) {
                boolean saved = WebsiteProtection.isSiteSaved(host);
                boolean verified = saved && WebsiteProtection.hasHostsRule(host);
                if (saved) savedCount++;
                statuses.add(saved ? (verified ? "BLOCKED" : "FAILED") : "UNBLOCKED");
                verifications.add(saved ? (verified ? "Verified" : "Rule missing") : "Not active");
            }
            // Arguments follow the constructor's parameter order: listSiteRules becomes
            // customEntries, countHostsRules becomes activeCount, hasHostsSection becomes
            // protectionOn and savedCount becomes blockedCount.
            return new RefreshResult(blockedHosts, statuses, verifications, WebsiteProtection.listSiteRules(),
                    WebsiteProtection.countHostsRules(), WebsiteProtection.hasHostsSection(), savedCount);
        }, result -> {
            // Clearing and re-adding rows also drops any selection, so after every action the
            // rules table starts unselected. The three lists are parallel, built in one loop, so
            // index i matches across them.
            rulesModel.setRowCount(0);
            for (int i = 0; i < result.rules.size(); i++) {
                rulesModel.addRow(new Object[]{result.rules.get(i), result.statuses.get(i), result.verifications.get(i)});
            }

            customModel.setRowCount(0);
            for (WebsiteProtection.PersonalWebsite site : result.customEntries) {
                customModel.addRow(new Object[]{site.domain, site.enabled ? "ON" : "OFF"});
            }

            // Shows saved hosts against all history entries. For example, 3 history hosts of which
            // 2 are saved gives "2 blocked / 3 saved".
            blockedSitesLabel.setText(result.blockedCount + " blocked / " + result.rules.size() + " saved");
            activeRulesLabel.setText(String.valueOf(result.activeCount));
            customCountLabel.setText(String.valueOf(result.customEntries.size()));
            protectionLabel.setText(result.protectionOn ? "Active" : "Off");
            statusLabel.setText(result.protectionOn ? "● ACTIVE" : "○ READY");
            statusLabel.setForeground(result.protectionOn ? colorGreen : colorMuted);
            setRefreshEnabled(true);
        });
    }

    /**
     * Toggles all 16 action buttons together. The URL field and both tables stay usable, so the
     * selection can change while a task runs; handlers copy what they need before going async.
     */
    private void setBusy(boolean busy) {
        addButton.setEnabled(!busy);
        bulkButton.setEnabled(!busy);
        pasteButton.setEnabled(!busy);
        blockButton.setEnabled(!busy);
        unblockButton.setEnabled(!busy);
        testButton.setEnabled(!busy);
        refreshButton.setEnabled(!busy);
        selectAllButton.setEnabled(!busy);
        clearButton.setEnabled(!busy);
        testSelectedButton.setEnabled(!busy);
        unblockSelectedButton.setEnabled(!busy);
        removeSelectedButton.setEnabled(!busy);
        addCustomButton.setEnabled(!busy);
        toggleButton.setEnabled(!busy);
        removeButton.setEnabled(!busy);
        testCustomButton.setEnabled(!busy);
    }

    /**
     * refreshTables pairs this with setRefreshEnabled(true) on success; runAsync re-enables it on
     * failure.
     */
    private void disableRefresh() {
        refreshButton.setEnabled(false);
    }

    private void setRefreshEnabled(boolean enabled) {
        refreshButton.setEnabled(enabled);
    }

    /**
     * Runs task in a SwingWorker's background thread, then calls onSuccess with its value from
     * done on the event thread. That makes it safe for the callback to touch Swing components.
     */
    private <T> void runAsync(Callable<T> task, Consumer<T> onSuccess) {
        new SwingWorker<T, Void>() {
            @Override
            protected T doInBackground() throws Exception {
                return task.call();
            }

            @Override
            protected void done() {
                try {
                    // onSuccess is called inside the try, so an exception thrown by the callback
                    // itself is reported the same way as a failed task.
                    onSuccess.accept(get());
                } catch (Exception e) {
                    // On failure the success callback's setBusy(false) and refresh re-enable never
                    // run. Without these two calls the buttons would stay disabled.
                    setBusy(false);
                    setRefreshEnabled(true);
                    // get wraps a task exception in ExecutionException, so the cause is unwrapped
                    // to show the real message. toString is the fallback when the message is null.
                    Throwable cause = (e instanceof ExecutionException && e.getCause() != null) ? e.getCause() : e;
                    showStatus(cause.getMessage() == null ? cause.toString() : cause.getMessage(), colorRed);
                }
            }
        }.execute();
    }
    /**
     * Styles the given field label in place and places it in the card. Later text updates to that
     * same label by refreshTables appear here.
     */
    private JPanel statCard(String labelText, JLabel valueLabel, Color valueColor) {
        JPanel card = cardPanel();
        card.setBorder(new EmptyBorder(7, 9, 7, 9));
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
        card.add(createLabel(labelText, 10, Font.PLAIN, colorMuted));
        card.add(Box.createVerticalStrut(2));
        valueLabel.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 15));
        valueLabel.setForeground(valueColor);
        card.add(valueLabel);
        return card;
    }

    private void styleTable(JTable table) {
        table.setRowHeight(27);
        table.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 11));
        table.setForeground(colorText);
        table.setBackground(new Color(3, 14, 27));
        table.setGridColor(new Color(104, 176, 219, 28));
        table.setSelectionBackground(new Color(26, 93, 143, 180));
        table.setSelectionForeground(Color.WHITE);
        table.getTableHeader().setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 11));
        table.getTableHeader().setBackground(new Color(220, 226, 232));
        table.getTableHeader().setForeground(new Color(45, 61, 74));
        // The row sorter lets users sort by clicking a header. It is why every selected-row read
        // goes through convertRowIndexToModel.
        table.setAutoCreateRowSorter(true);
    }

    /**
     * Callers that then call setBorder, as the card builders here do, replace this compound line
     * border with their own padding.
     */
    private JPanel cardPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setOpaque(true);
        panel.setBackground(colorPanelBackground);
        panel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(colorBorder), new EmptyBorder(1, 1, 1, 1)));
        return panel;
    }

    private JPanel verticalBox() {
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        return panel;
    }

    private JLabel createLabel(String text, int size, int style, Color color) {
        JLabel label = new JLabel(text);
        label.setFont(new Font(FontManager.getDefaultFamily(), style, size));
        label.setForeground(color);
        return label;
    }

    /**
     * Runs during field initialization, before the constructor body. It uses only the static
     * colors passed in and FontManager, never other instance fields.
     */
    private JButton createButton(String text, Color background) {
        JButton button = new JButton(text);
        button.setForeground(Color.WHITE);
        button.setBackground(background);
        button.setFocusPainted(false);
        button.setOpaque(true);
        button.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(120, 210, 255, 75)),
                BorderFactory.createEmptyBorder(5, 8, 5, 8)));
        button.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 10));
        return button;
    }

    private void showStatus(String message, Color color) {
        statusLabel.setText(message);
        statusLabel.setForeground(color);
    }

    /**
     * Holds one refresh snapshot passed from the background task to the event thread. The
     * constructor takes protectionOn before blockedCount, unlike the field order, so a new caller
     * must match by parameter position.
     */
    private static final class RefreshResult {
        final List<String> rules;
        final List<String> statuses;
        final List<String> verifications;
        final List<WebsiteProtection.PersonalWebsite> customEntries;
        final int activeCount;
        final int blockedCount;
        final boolean protectionOn;
        RefreshResult(List<String> rules, List<String> statuses, List<String> verifications,
                      List<WebsiteProtection.PersonalWebsite> customEntries, int activeCount,
                      boolean protectionOn, int blockedCount) {
            this.rules = rules; this.statuses = statuses; this.verifications = verifications;
            this.customEntries = customEntries; this.activeCount = activeCount;
            this.protectionOn = protectionOn; this.blockedCount = blockedCount;
        }
    }

    /**
     * count is the number of successful removeSite calls, and failed holds the host texts whose
     * removal did not succeed.
     */
    private static final class UnblockResult {
        final int count;
        final List<String> failed;
        UnblockResult(int count, List<String> failed) { this.count = count; this.failed = failed; }
    }

    /**
     * verifiedHosts holds normalized hosts that are opened in the browser, while notBlocked keeps
     * the targets as the user typed or selected them.
     */
    private static final class HostsTestResult {
        final List<String> verifiedHosts;
        final List<String> notBlocked;
        HostsTestResult(List<String> verifiedHosts, List<String> notBlocked) {
            this.verifiedHosts = verifiedHosts;
            this.notBlocked = notBlocked;
        }
    }
}
