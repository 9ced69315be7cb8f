/*
 * Builds a Swing panel that finds removable USB flash volumes through PowerShell on Windows and
 * formats a selected one. refreshDrives runs a detection script, parses its pipe-separated output
 * into UsbDrive objects and fills the drive combo box, whose selection feeds the detail labels and
 * the information dialog. startFormat passes a chain of checks and confirmations, then runs
 * runFormat on a SwingWorker thread; runFormat re-verifies the drive in a second script before
 * optionally clearing read-only flags and formatting. Failure text is condensed by
 * summarizeWindowsError, extended with readOnlyDiagnostics in read-only cases, and reported
 * through the status label, the log area and an error dialog.
 */
package com.solbeza;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.plaf.basic.BasicComboBoxUI;

/**
 * The panel owns every widget as a field plus the parsed drive list, and the constructor runs the
 * first detection synchronously, so creating the panel can wait up to eight seconds on the
 * PowerShell process. Apart from the SwingWorker body, all work runs on whatever thread calls in,
 * which for button actions is the event thread.
 */
public final class UsbFormatPanel extends JPanel {

    // Dark navy-blue palette used by the controls of this panel.
    private static final Color darkBackground    = new Color(4, 17, 31);
    private static final Color cardBackground    = new Color(5, 27, 45);
    private static final Color buttonBackground  = new Color(7, 35, 57);
    /**
     * The alpha of 150 makes card borders translucent over the dark background; showErrorDialog
     * reuses it for the scroll pane border.
     */
    private static final Color translucentBorder = new Color(0, 164, 255, 150);
    private static final Color textPrimary       = new Color(237, 246, 255);
    private static final Color textSecondary     = new Color(155, 187, 211);
    private static final Color accentBlue        = new Color(0, 190, 255);
    private static final Color successGreen      = new Color(0, 210, 155);
    /**
     * Serves as both the normal format button colour and the title colour of the failure dialog.
     */
    private static final Color errorRed          = new Color(255, 35, 80);
    private static final Color warningOrange     = new Color(255, 153, 0);

    /**
     * Holds UsbDrive objects directly; the default combo text comes from UsbDrive.toString, and
     * DriveCellRenderer adds an icon and colours.
     */
    private final JComboBox<UsbDrive> driveComboBox = new JComboBox<>();
    /**
     * Shows only the most recent message, while showStatus also appends each message to logArea as
     * history.
     */
    private final JLabel statusLabel = new JLabel("Connect a USB flash drive and refresh.");

    /**
     * The dash is the placeholder shown before any drive is selected; updateSelectionDetails puts
     * it back on all five value labels whenever the selection is null.
     */
    private final JLabel driveLetterValue = new JLabel("—");
    private final JLabel capacityValue = new JLabel("—");
    private final JLabel fileSystemValue = new JLabel("—");
    private final JLabel writeProtectValue = new JLabel("—");
    private final JLabel connectionValue = new JLabel("—");
    /**
     * refreshDrives rewrites the text and colour for each outcome: ready in green, or none found,
     * timeout or error in orange.
     */
    private final JLabel driveStateLabel = new JLabel("USB DRIVE NOT SELECTED");

    /**
     * startFormat maps these texts by prefix: an item starting with "FAT32" becomes FAT32, one
     * starting with "NTFS" becomes NTFS, and anything else, including the exFAT entry, becomes
     * exFAT, so edited texts must keep those prefixes.
     */
    private final JComboBox<String> fileSystemCombo = new JComboBox<>(new String[] {
            "exFAT (recommended)", "FAT32 (maximum 32 GB Windows format limit)", "NTFS"
    });

        /**
         * The constructor puts both radios in one ButtonGroup so exactly one stays selected;
         * runFormat receives quickFormatButton.isSelected(), and false adds the -Full switch to
         * Format-Volume.
         */
        private final JRadioButton quickFormatButton = new JRadioButton("Quick Format", true);
        private final JRadioButton fullFormatButton = new JRadioButton("Full Format (slower)");
        /**
         * Only checked when the Force Format button is used: without it startFormat stops with an
         * error, and the normal format button ignores it.
         */
        private final JCheckBox forceModeCheckBox = new JCheckBox("Attempt to clear software read-only flag (force mode)");
        /**
         * When ticked, runFormat launches Start-MpScan on the drive root after a successful
         * format; a scan failure is appended to the success message instead of failing the
         * operation.
         */
        private final JCheckBox defenderScanCheckBox = new JCheckBox("Scan drive with Microsoft Defender after formatting");
        /**
         * Both format buttons refuse to proceed until this is ticked.
         */
        private final JCheckBox eraseAckCheckBox = new JCheckBox("I understand formatting permanently erases all data");
    /**
     * Free text; runFormat turns it into a label by replacing characters other than letters,
     * digits, underscore and hyphen and cutting it to 11 characters.
     */
    private final JTextField volumeLabelField = new JTextField("HARBOR_USB", 12);
    /**
     * Nothing in the panel clears this area, so it accumulates every status message and every
     * success or failure text for the life of the panel.
     */
    private final JTextArea logArea = new JTextArea(4, 30);

    /**
     * Created through a static factory so the buttons can be built as field initializers;
     * iconKeyFor picks each glyph from the button text.
     */
    private final JButton formatButton = createActionButton("Format USB Drive", errorRed);
    private final JButton forceFormatButton = createActionButton("Force Format (USB Only)", new Color(111, 54, 224));
    private final JButton refreshButton = createActionButton("Refresh USB Drives", new Color(0, 111, 255));
    private final JButton driveInfoButton = createActionButton("Drive Information", new Color(0, 105, 150));

    /**
     * Mirrors the combo contents for the duplicate test and the count; refreshDrives clears and
     * rebuilds both together.
     */
    private List<UsbDrive> usbDrives = new ArrayList<>();

    /**
     * Lays out header, content and footer, wires the four buttons and the combo, styles the
     * toggles and log area, then detects drives once so the combo is filled before the panel is
     * shown.
     */
    public UsbFormatPanel() {
        setOpaque(false);
        setLayout(new BorderLayout());
        setBorder(new EmptyBorder(14, 18, 16, 18));

        JPanel contentHost = new JPanel(new BorderLayout(0, 12));
        contentHost.setOpaque(false);
        contentHost.add(buildHeaderPanel(), BorderLayout.NORTH);
        contentHost.add(buildContentPanel(), BorderLayout.CENTER);
        contentHost.add(buildFooterPanel(), BorderLayout.SOUTH);
        add(contentHost, BorderLayout.CENTER);

        // The normal and force buttons share startFormat and differ only in the flag, which both
        // adds the force-mode checkbox check and switches runFormat into its flag-clearing steps.
        refreshButton.addActionListener(e -> refreshDrives());
        driveInfoButton.addActionListener(e -> showDriveInfo());
        formatButton.addActionListener(e -> startFormat(false));
        forceFormatButton.addActionListener(e -> startFormat(true));

        // Keeps the five detail labels in step with the user's choice; refreshDrives also calls
        // updateSelectionDetails itself after repopulating.
        driveComboBox.addActionListener(e -> updateSelectionDetails());

        forceModeCheckBox.setOpaque(false);
        forceModeCheckBox.setForeground(textPrimary);
        defenderScanCheckBox.setOpaque(false);
        defenderScanCheckBox.setForeground(textPrimary);
        eraseAckCheckBox.setOpaque(false);
        eraseAckCheckBox.setForeground(textPrimary);
        quickFormatButton.setOpaque(false);
        quickFormatButton.setForeground(textPrimary);
        fullFormatButton.setOpaque(false);
        fullFormatButton.setForeground(textPrimary);
        // The group is a local variable, but the radio buttons keep the link to it, so exclusivity
        // holds after the constructor returns.
        ButtonGroup formatTypeGroup = new ButtonGroup();
        formatTypeGroup.add(quickFormatButton);
        formatTypeGroup.add(fullFormatButton);
        // Read-only, word-wrapped and monospaced, so long PowerShell messages wrap at word
        // boundaries instead of scrolling sideways.
        logArea.setEditable(false);
        logArea.setLineWrap(true);
        logArea.setWrapStyleWord(true);
        logArea.setBackground(new Color(3, 14, 26));
        logArea.setForeground(textSecondary);
        logArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 11));
        logArea.setBorder(new EmptyBorder(7, 8, 7, 8));

        // Detection runs last, after driveStateLabel, statusLabel and logArea are styled and
        // placed, because it writes to all three.
        refreshDrives();
    }

    /**
     * Header row: the hero icon and title text on the left, and a fixed-size status card on the
     * right that hosts driveStateLabel.
     */
    private JComponent buildHeaderPanel() {
        JPanel header = new JPanel(new BorderLayout(16, 4));
        header.setOpaque(false);

        JPanel left = new JPanel(new BorderLayout(14, 0));
        left.setOpaque(false);
        // createHeroIcon returns a scaled image resource when one exists, otherwise a drawn icon
        // of 100 by 90 pixels.
        JLabel heroIcon = new JLabel(createHeroIcon());
        heroIcon.setPreferredSize(new Dimension(118, 104));
        heroIcon.setHorizontalAlignment(SwingConstants.CENTER);

        heroIcon.setHorizontalAlignment(SwingConstants.CENTER);
        left.add(heroIcon, BorderLayout.WEST);

        JPanel textBlock = new JPanel();
        textBlock.setOpaque(false);
        textBlock.setLayout(new BoxLayout(textBlock, BoxLayout.Y_AXIS));
        JLabel title = new JLabel("USB Format & Reboot");
        title.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 28));
        title.setForeground(textPrimary);
        JLabel subtitle = new JLabel("Format and repair removable USB flash drives, including software write-protection issues.");
        JLabel boundary = new JLabel("Force mode can clear a software read-only flag; physical or controller lock cannot be bypassed.");
        subtitle.setForeground(textSecondary);
        boundary.setForeground(textSecondary);
        subtitle.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 12));
        boundary.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 11));
        textBlock.add(Box.createVerticalStrut(9));
        textBlock.add(title);
        textBlock.add(Box.createVerticalStrut(6));
        textBlock.add(subtitle);
        textBlock.add(Box.createVerticalStrut(3));
        textBlock.add(boundary);
        left.add(textBlock, BorderLayout.CENTER);

        // The preferred size of 205 by 82 keeps the status card narrow so the title block takes
        // the remaining width.
        JPanel status = createCardPanel();
        status.setPreferredSize(new Dimension(205, 82));
        status.setLayout(new BorderLayout(8, 4));
        JLabel statusIcon = new JLabel(createSmallIcon(), SwingConstants.CENTER);
        statusIcon.setPreferredSize(new Dimension(55, 50));
        JPanel statusText = new JPanel();
        statusText.setOpaque(false);
        statusText.setLayout(new BoxLayout(statusText, BoxLayout.Y_AXIS));
        // Green is only the starting colour; refreshDrives recolours the label on every run.
        driveStateLabel.setForeground(successGreen);
        driveStateLabel.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 12));
        JLabel subtext = new JLabel("Verified USB flash only");
        subtext.setForeground(textSecondary);
        subtext.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 10));
        statusText.add(Box.createVerticalStrut(17));
        statusText.add(driveStateLabel);
        statusText.add(Box.createVerticalStrut(5));
        statusText.add(subtext);
        status.add(statusIcon, BorderLayout.WEST);
        status.add(statusText, BorderLayout.CENTER);

        header.add(left, BorderLayout.CENTER);
        header.add(status, BorderLayout.EAST);
        return header;
    }

    /**
     * Two cards share one GridBag row; the weights 1.05 and 0.95 give the diagnostics card
     * slightly more of any spare width than the options card.
     */
    private JComponent buildContentPanel() {
        JPanel grid = new JPanel(new GridBagLayout());
        grid.setOpaque(false);

        GridBagConstraints c = new GridBagConstraints();
        // The right inset of 8 makes the gap between the cards; the options card resets it to 0 at
        // the row's end.
        c.insets = new Insets(0, 0, 8, 8);
        c.fill = GridBagConstraints.BOTH;
        c.weighty = 1;

        JPanel diagnostics = createCardPanel();
        diagnostics.setLayout(new BoxLayout(diagnostics, BoxLayout.Y_AXIS));
        // Replacing the card border with padding only drops the rounded line border that
        // createCardPanel set.
        diagnostics.setBorder(new EmptyBorder(12, 13, 12, 13));
        diagnostics.add(createSectionHeader("DRIVE STATUS & DIAGNOSIS", accentBlue));
        diagnostics.add(Box.createVerticalStrut(10));

        // Minimum, preferred and maximum heights are all pinned to 42 pixels so the vertical
        // BoxLayout cannot stretch or squash the selection row.
        JPanel driveSelection = new JPanel(new BorderLayout(8, 0));
        driveSelection.setOpaque(false);
        driveSelection.add(createLabel("Select USB Drive:", textPrimary, true), BorderLayout.WEST);
        styleComboBox(driveComboBox);
        // Must come after styleComboBox, because that method installs its own renderer and this
        // call replaces it with the drive renderer.
        driveComboBox.setRenderer(new DriveCellRenderer());
        driveComboBox.setMaximumRowCount(6);
        // Forces a heavyweight window for the popup instead of drawing it inside the panel's
        // layer.
        driveComboBox.setLightWeightPopupEnabled(false);
        driveSelection.setPreferredSize(new Dimension(420, 42));
        driveSelection.setMinimumSize(new Dimension(0, 42));
        driveSelection.setMaximumSize(new Dimension(Integer.MAX_VALUE, 42));
        driveComboBox.setPreferredSize(new Dimension(280, 42));
        driveComboBox.setMinimumSize(new Dimension(100, 42));
        driveComboBox.setMaximumSize(new Dimension(Integer.MAX_VALUE, 42));
        driveSelection.add(driveComboBox, BorderLayout.CENTER);
        diagnostics.add(driveSelection);
        diagnostics.add(Box.createVerticalStrut(8));

        JPanel actionRow = new JPanel(new GridLayout(1, 2, 8, 0));
        actionRow.setOpaque(false);
        actionRow.add(refreshButton);
        actionRow.add(driveInfoButton);
        diagnostics.add(actionRow);
        diagnostics.add(Box.createVerticalStrut(12));

        JPanel details = createCardPanel();
        // Five rows of two cells match the five addValueRow calls, each of which adds a key label
        // then a value label.
        details.setLayout(new GridLayout(5, 2, 8, 7));
        details.setBorder(new EmptyBorder(12, 12, 12, 12));
        addValueRow(details, "Drive Letter", driveLetterValue);
        addValueRow(details, "Capacity", capacityValue);
        addValueRow(details, "File System", fileSystemValue);
        addValueRow(details, "Write Protection", writeProtectValue);
        addValueRow(details, "Connection", connectionValue);
        diagnostics.add(details);
        diagnostics.add(Box.createVerticalStrut(12));
        diagnostics.add(createSectionHeader("COMMON USB PROBLEMS & FIXES", warningOrange));
        diagnostics.add(Box.createVerticalStrut(5));
        JLabel boundaryNote = new JLabel("Force format is limited to detected removable USB flash volumes. Fixed disks are rejected.");
        boundaryNote.setForeground(textSecondary);
        boundaryNote.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 11));
        diagnostics.add(boundaryNote);
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.05;
        grid.add(diagnostics, c);

        // The options card stacks file system, format type, label, checkboxes and the two format
        // buttons in one vertical BoxLayout.
        JPanel options = createCardPanel();
        options.setLayout(new BoxLayout(options, BoxLayout.Y_AXIS));
        options.setBorder(new EmptyBorder(12, 13, 12, 13));
        options.add(createSectionHeader("FORMAT OPTIONS", accentBlue));
        options.add(Box.createVerticalStrut(12));
        options.add(createLabel("Choose File System", textPrimary, true));
        options.add(Box.createVerticalStrut(5));
        styleComboBox(fileSystemCombo);
        options.add(fileSystemCombo);
        options.add(Box.createVerticalStrut(13));
        options.add(createLabel("Format Type", textPrimary, true));
        options.add(Box.createVerticalStrut(4));
        options.add(quickFormatButton);
        options.add(fullFormatButton);
        options.add(Box.createVerticalStrut(12));
        options.add(createLabel("Volume Label", textPrimary, true));
        options.add(Box.createVerticalStrut(5));
        styleTextField(volumeLabelField);
        // Caps the height at 30 pixels so the BoxLayout does not stretch the text field to fill
        // spare space.
        volumeLabelField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 30));
        options.add(volumeLabelField);
        options.add(Box.createVerticalStrut(11));
        options.add(createSectionHeader("ADDITIONAL OPTIONS", successGreen));
        options.add(Box.createVerticalStrut(5));
        options.add(forceModeCheckBox);
        options.add(defenderScanCheckBox);
        options.add(eraseAckCheckBox);
        // The glue absorbs spare height, pushing the format buttons to the bottom of the card.
        options.add(Box.createVerticalGlue());

        // Two rows of one column give both format buttons the same width and height.
        JPanel formatButtons = new JPanel(new GridLayout(2, 1, 0, 7));
        formatButtons.setOpaque(false);
        formatButtons.add(formatButton);
        formatButtons.add(forceFormatButton);
        options.add(Box.createVerticalStrut(12));
        options.add(formatButtons);
        c.gridx = 1;
        c.gridy = 0;
        c.weightx = 0.95;
        c.insets = new Insets(0, 0, 8, 0);
        grid.add(options, c);
        return grid;
    }

    /**
     * Footer card: a fixed warning and the live statusLabel above the scrolling log area.
     */
    private JComponent buildFooterPanel() {
        JPanel footer = createCardPanel();
        footer.setLayout(new BorderLayout(10, 0));
        footer.setBorder(new EmptyBorder(8, 11, 8, 11));
        JLabel warning = new JLabel("FORMATTING ERASES ALL FILES. Force mode can clear supported software flags; it cannot bypass hardware/controller write protection.");
        warning.setForeground(new Color(255, 187, 75));
        warning.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 11));

        JPanel messagePanel = new JPanel();
        messagePanel.setOpaque(false);
        messagePanel.setLayout(new BoxLayout(messagePanel, BoxLayout.Y_AXIS));
        statusLabel.setForeground(textSecondary);
        statusLabel.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 11));
        messagePanel.add(warning);
        messagePanel.add(Box.createVerticalStrut(5));
        messagePanel.add(statusLabel);

        footer.add(messagePanel, BorderLayout.NORTH);
        // Placed in the centre so the log takes whatever height is left under the message panel.
        footer.add(new JScrollPane(logArea), BorderLayout.CENTER);
        return footer;
    }

    /**
     * Replaces the combo's look-and-feel UI with a BasicComboBoxUI subclass so arrow button and
     * value background use the dark palette, then installs a plain styled renderer and a 42 pixel
     * size.
     */
    private void styleComboBox(JComboBox<?> comboBox) {
        final Color dropdownBackground = new Color(5, 23, 39);
        comboBox.setUI(new BasicComboBoxUI() {
            @Override
            protected JButton createArrowButton() {
                // The arrow is drawn by DropdownArrowIcon; the empty text keeps the button to the
                // icon alone.
                JButton arrowButton = new JButton(new DropdownArrowIcon(accentBlue));
                arrowButton.setText("");
                arrowButton.setPreferredSize(new Dimension(36, 38));
                arrowButton.setMinimumSize(new Dimension(36, 30));
                arrowButton.setMaximumSize(new Dimension(36, 42));
                arrowButton.setForeground(accentBlue);
                arrowButton.setBackground(new Color(7, 43, 66));
                arrowButton.setOpaque(true);
                arrowButton.setContentAreaFilled(true);
                arrowButton.setBorder(new LineBorder(new Color(0, 164, 255, 150), 1));
                arrowButton.setFocusPainted(false);
                arrowButton.setMargin(new Insets(0, 0, 0, 0));
                return arrowButton;
            }

            @Override
            public void paintCurrentValueBackground(Graphics g, Rectangle bounds, boolean hasFocus) {
                g.setColor(dropdownBackground);
                g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
            }
        });
        comboBox.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 12));
        comboBox.setForeground(textPrimary);
        comboBox.setBackground(dropdownBackground);
        comboBox.setOpaque(true);
        comboBox.setBorder(new CompoundBorder(new LineBorder(new Color(0, 164, 255, 170), 1, true),
                new EmptyBorder(2, 5, 2, 5)));
        // Every cell gets the same font, padding and text colour; only the background changes,
        // blue for the selected row.
        comboBox.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                                                          boolean selected, boolean focus) {
                JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, selected, focus);
                label.setOpaque(true);
                label.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 12));
                label.setForeground(textPrimary);
                label.setBackground(selected ? new Color(0, 95, 160) : dropdownBackground);
                label.setBorder(new EmptyBorder(5, 7, 5, 7));
                return label;
            }
        });
        // The unbounded maximum width with a fixed 42 pixel height lets BoxLayout widen the combo
        // but not heighten it.
        comboBox.setMaximumSize(new Dimension(Integer.MAX_VALUE, 42));
        comboBox.setPreferredSize(new Dimension(320, 42));
    }

    /**
     * Gives text fields the dark dropdown colours, an accent caret and a rounded translucent
     * border with inner padding.
     */
    private void styleTextField(JTextField textField) {
        textField.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 12));
        textField.setForeground(textPrimary);
        textField.setBackground(new Color(5, 23, 39));
        textField.setCaretColor(accentBlue);
        textField.setSelectionColor(new Color(0, 95, 160));
        textField.setSelectedTextColor(Color.WHITE);
        textField.setOpaque(true);
        textField.setBorder(new CompoundBorder(new LineBorder(new Color(0, 164, 255, 170), 1, true),
                new EmptyBorder(5, 7, 5, 7)));
    }

    /**
     * Also restyles the passed value label green and bold, so every detail value takes that look
     * regardless of how it was created.
     */
    private void addValueRow(JPanel parent, String key, JLabel value) {
        JLabel keyLabel = createLabel(key, textSecondary, false);
        value.setForeground(successGreen);
        value.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 12));
        parent.add(keyLabel);
        parent.add(value);
    }

    private JLabel createSectionHeader(String text, Color color) {
        JLabel label = new JLabel(text);
        label.setForeground(color);
        label.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 16));
        return label;
    }

    /**
     * The boolean picks bold or plain weight at the fixed 12 point size.
     */
    private JLabel createLabel(String text, Color color, boolean bold) {
        JLabel label = new JLabel(text);
        label.setForeground(color);
        label.setFont(new Font(FontManager.getDefaultFamily(), bold ? Font.BOLD : Font.PLAIN, 12));
        return label;
    }

    /**
     * Cards are opaque with a rounded translucent line and 8 pixel padding; several callers later
     * replace the border with padding alone.
     */
    private JPanel createCardPanel() {
        JPanel panel = new JPanel();
        panel.setOpaque(true);
        panel.setBackground(cardBackground);
        panel.setBorder(new CompoundBorder(new LineBorder(translucentBorder, 1, true),
                new EmptyBorder(8, 8, 8, 8)));
        return panel;
    }

    /**
     * Static, so it only draws on the static palette and iconKeyFor; the tooltip repeats the
     * button text.
     */
    private static JButton createActionButton(String text, Color background) {
        JButton button = new JButton(text, new ActionGlyphIcon(iconKeyFor(text), new Color(255,255,255,235)));
        button.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 12));
        button.setForeground(Color.WHITE);
        button.setBackground(background);
        button.setFocusPainted(false);
        button.setOpaque(true);
        button.setHorizontalAlignment(SwingConstants.CENTER);
        button.setHorizontalTextPosition(SwingConstants.RIGHT);
        button.setIconTextGap(9);
        button.setBorder(new CompoundBorder(new LineBorder(new Color(255, 255, 255, 70), 1, true),
                new EmptyBorder(10, 12, 10, 12)));
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        button.setToolTipText(text);
        return button;
    }

    /**
     * Tests the lower-cased text in order: "Refresh USB Drives" gives refresh, "Drive Information"
     * gives info, "Force Format (USB Only)" gives force, and "Format USB Drive" matches none and
     * falls to format.
     */
    private static String iconKeyFor(String text) {
        String lower = text.toLowerCase(Locale.ROOT);
        if (lower.contains("refresh")) return "refresh";
        if (lower.contains("information")) return "info";
        if (lower.contains("force")) return "force";
        return "format";
    }

    /**
     * Tries two classpath image paths in turn and scales the first found to 112 by 96; if neither
     * exists or loading throws, it draws a vector icon instead.
     */
    private Icon createHeroIcon() {
        try {
            URL iconUrl = getClass().getResource("/icons/png/usb-protection.png");
            if (iconUrl == null) iconUrl = getClass().getResource("/images/usb/usb-protection-hero.png");
            if (iconUrl != null) {
                Image heroImage = new ImageIcon(iconUrl).getImage()
                        .getScaledInstance(112, 96, Image.SCALE_SMOOTH);
                return new ImageIcon(heroImage);
            }
        } catch (Exception ignored) { }
        // Drawn fallback when no image resource is available.
        return new Icon() {
            @Override public int getIconWidth() { return 100; }
            @Override public int getIconHeight() { return 90; }
            @Override public void paintIcon(Component c, Graphics g, int x, int y) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(new Color(0, 130, 255, 45));
                // Draws a translucent halo oval, a rounded body outline with a line near its top,
                // and a two-segment green tick.
                g2.fillOval(x + 4, y + 8, 88, 72);
                g2.setColor(accentBlue);
                g2.setStroke(new BasicStroke(3f));
                g2.drawRoundRect(x + 30, y + 5, 38, 67, 8, 8);
                g2.drawLine(x + 40, y + 18, x + 58, y + 18);
                g2.setColor(successGreen);
                g2.drawLine(x + 48, y + 43, x + 58, y + 53);
                g2.drawLine(x + 58, y + 53, x + 74, y + 34);
                g2.dispose();
            }
        };
    }

    /**
     * Checks only the first image path and scales it to 44 by 44; otherwise it draws a smaller
     * outline with one line, matching the 44 pixel size.
     */
    private Icon createSmallIcon() {
        try {
            URL iconUrl = getClass().getResource("/icons/png/usb-protection.png");
            if (iconUrl != null) {
                Image smallIcon = new ImageIcon(iconUrl).getImage()
                        .getScaledInstance(44, 44, Image.SCALE_SMOOTH);
                return new ImageIcon(smallIcon);
            }
        } catch (Exception ignored) { }
        return new Icon() {
            @Override public int getIconWidth() { return 44; }
            @Override public int getIconHeight() { return 44; }
            @Override public void paintIcon(Component c, Graphics g, int x, int y) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(accentBlue);
                g2.setStroke(new BasicStroke(3f));
                g2.drawRoundRect(x + 13, y + 3, 18, 35, 4, 4);
                g2.drawLine(x + 17, y + 10, x + 27, y + 10);
                g2.dispose();
            }
        };
    }

    /**
     * An 18 by 18 glyph picked by the type string; any type other than refresh, info or force is
     * drawn as the format glyph.
     */
    private static final class ActionGlyphIcon implements Icon {
        private final String iconType;
        private final Color iconColor;

        ActionGlyphIcon(String iconType, Color color) {
            this.iconType = iconType;
            this.iconColor = color;
        }

        @Override public int getIconWidth() { return 18; }
        @Override public int getIconHeight() { return 18; }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            // Works on a copy of the graphics so the stroke and antialiasing settings do not carry
            // into the caller's painting; the copy is disposed at the end.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(iconColor);
            g2.setStroke(new BasicStroke(1.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            if ("refresh".equals(iconType)) {
                // A 285 degree arc starting at 35 degrees leaves a gap at the top right, where the
                // two short lines form the arrowhead.
                g2.drawArc(x+2, y+2, 13, 13, 35, 285);
                g2.drawLine(x+12, y+1, x+16, y+2);
                g2.drawLine(x+16, y+2, x+15, y+6);
            } else if ("info".equals(iconType)) {
                g2.drawOval(x+2, y+2, 14, 14);
                g2.drawLine(x+9, y+8, x+9, y+13);
                g2.fillOval(x+8, y+4, 3, 3);
            } else if ("force".equals(iconType)) {
                g2.drawRoundRect(x+3, y+3, 12, 12, 3, 3);
                g2.drawLine(x+6, y+7, x+12, y+7);
                g2.drawLine(x+6, y+10, x+10, y+10);
                g2.drawLine(x+12, y+12, x+16, y+16);
            } else {
                g2.drawRoundRect(x+4, y+2, 10, 14, 3, 3);
                g2.drawLine(x+7, y+5, x+11, y+5);
                g2.drawLine(x+7, y+8, x+11, y+8);
                g2.drawLine(x+7, y+11, x+11, y+11);
            }
            g2.dispose();
        }
    }

    // Lists removable USB flash volumes reported by Windows (fixed, boot and system disks excluded).
    private void refreshDrives() {
        // Both lists are cleared first, so a non-Windows host, a timeout or an error all leave the
        // combo empty.
        driveComboBox.removeAllItems();
        usbDrives.clear();
        // A substring test on the lower-cased os.name decides whether the Windows-only detection
        // runs at all.
        if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")) {
            showStatus("USB format workflow is available only on Windows.");
            return;
        }
        // For each logical disk of DriveType 2, the script maps the letter to its partitions and
        // each partition to both Get-Disk and Win32_DiskDrive, skipping any side that is missing.
        // A disk qualifies when either source reports USB, it is neither boot nor system, its
        // media type is not fixed or external hard disk, and it is either reported as removable
        // media or is at most 64 GB with a model matching the flash name patterns. A disk of
        // 16,008,609,792 bytes rounds to 14.91 GB and passes the size test.
        String script = "$ErrorActionPreference='SilentlyContinue'; " +
            "$wdisks=@(Get-CimInstance Win32_DiskDrive); " +
            "Get-CimInstance Win32_LogicalDisk -Filter 'DriveType=2' | ForEach-Object { $v=$_; $dl=$v.DeviceID.TrimEnd(':'); " +
            "$parts=@(Get-Partition -DriveLetter $dl -ErrorAction SilentlyContinue); " +
            "foreach($part in $parts){ $d=Get-Disk -Number $part.DiskNumber -ErrorAction SilentlyContinue; $w=$wdisks | Where-Object { $_.Index -eq $part.DiskNumber } | Select-Object -First 1; " +
            "if(!$d -or !$w){continue}; $media=[string]$w.MediaType; $model=[string]$w.Model; " +
            "$fixedMedia=$media -match '(?i)fixed hard disk|external hard disk'; " +
            "$flashModel=$model -match '(?i)usb.*(flash|disk|storage)|flash.*(drive|disk)|pen.?drive|cruzer|datatraveler|jetflash|transmemory|usb disk'; " +
            "$sizeGB=[math]::Round(([double]$d.Size/1GB),2); " +
            "$removableMedia=($media -match '(?i)removable media') -or (($media -notmatch '(?i)fixed hard disk|external hard disk') -and $sizeGB -le 64 -and $flashModel); " +
            "$isUsb=($d.BusType -eq 'USB' -or $w.InterfaceType -eq 'USB'); " +
            "if($isUsb -and $removableMedia -and !$fixedMedia -and !$d.IsBoot -and !$d.IsSystem){ " +
            "$ro=([bool]$d.IsReadOnly -or [bool]$part.IsReadOnly); " +
            "$fs=[string]$v.FileSystem; $label=[string]$v.VolumeName; $name=($model -replace '[|\r\n]',' ').Trim(); " +
            "Write-Output ($v.DeviceID+'|'+$label+'|'+$sizeGB+'|'+$fs+'|'+$d.Number+'|'+$ro+'|'+$name) } } }";
        try {
            // Errors are folded into standard output, and errors inside the script are silenced by
            // its SilentlyContinue preference.
            Process p = new ProcessBuilder(PowerShellRunner.findPowerShell(), "-NoLogo", "-NoProfile", "-NonInteractive",
                    "-ExecutionPolicy", "Bypass", "-Command", script).redirectErrorStream(true).start();
            // Waits at most eight seconds; on timeout the process is killed and the method returns
            // with an empty list and the timeout state shown.
            if (!p.waitFor(8, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                driveStateLabel.setText("USB DETECTION TIMEOUT");
                driveStateLabel.setForeground(warningOrange);
                showStatus("Windows USB detection timed out. Reconnect the drive and press Refresh USB Drives.");
                return;
            }
            // Output is read only after the process has exited, then split on any line break
            // sequence.
            String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            for (String line : output.split("\\R")) {
                // The limit of -1 keeps trailing empty fields, so "E:|DATA|14.91|FAT32|2|False|"
                // with a blank model still gives seven fields.
                String[] fields = line.trim().split("\\|", -1);
                // Only lines with a letter and colon first and an all-digit disk number are kept;
                // stray text or error lines fail these tests and are skipped.
                if (fields.length >= 7 && fields[0].trim().matches("(?i)[A-Z]:") && fields[4].trim().matches("\\d+")) {
                    UsbDrive drive = new UsbDrive(fields[0].trim(), fields[1].trim(), fields[2].trim(), fields[3].trim(), fields[4].trim(),
                            fields[5].trim(), fields[6].trim());
                    // If the script prints the same drive letter twice, only the first line
                    // becomes a drive, compared without regard to case.
                    if (!usbDrives.stream().anyMatch(d -> d.devicePath.equalsIgnoreCase(drive.devicePath))) {
                        usbDrives.add(drive);
                        driveComboBox.addItem(drive);
                    }
                }
            }
            // The ready and none-found states reflect only the count of accepted lines.
            if (usbDrives.isEmpty()) {
                driveStateLabel.setText("NO ELIGIBLE USB FOUND");
                driveStateLabel.setForeground(warningOrange);
                showStatus("No eligible USB flash drive found. Windows must report a removable volume on a USB-bus flash device. Fixed disks and external hard disks are excluded.");
            } else {
                driveStateLabel.setText("USB FLASH DRIVE READY");
                driveStateLabel.setForeground(successGreen);
                showStatus("Detected " + usbDrives.size() + " eligible USB flash volume(s). Drive identity will be checked again before formatting.");
            }
            // Called explicitly so the detail labels match whatever the combo now has selected, or
            // reset to dashes when it is empty.
            updateSelectionDetails();
        } catch (Exception ex) {
            driveStateLabel.setText("USB DETECTION ERROR");
            driveStateLabel.setForeground(warningOrange);
            showStatus("Could not enumerate USB volumes: " + ex.getMessage());
        }
    }

    /**
     * Copies the selected drive's stored strings into the detail labels, or resets all five to the
     * dash when nothing is selected.
     */
    private void updateSelectionDetails() {
        UsbDrive d = (UsbDrive) driveComboBox.getSelectedItem();
        if (d == null) {
            driveLetterValue.setText("—"); capacityValue.setText("—"); fileSystemValue.setText("—");
            writeProtectValue.setText("—"); connectionValue.setText("—");
            return;
        }
        driveLetterValue.setText(d.devicePath);
        capacityValue.setText(d.sizeGB + " GB");
        // A drive with no file system reported shows Unknown instead of an empty value.
        fileSystemValue.setText(d.fileSystem.isBlank() ? "Unknown" : d.fileSystem);
        // PowerShell prints booleans as True or False, and Boolean.parseBoolean ignores case, so
        // "True" shows as a set read-only flag.
        writeProtectValue.setText(Boolean.parseBoolean(d.readOnlyFlag) ? "Read-only flag set" : "Not detected");
        // Fixed text, because only drives that passed the USB and removable filter reach the
        // combo.
        connectionValue.setText("USB / Removable");
    }

    /**
     * Shows the selected drive's stored fields in an information dialog; the bus type line is
     * fixed text for the same reason as the detail label.
     */
    private void showDriveInfo() {
        UsbDrive d = (UsbDrive) driveComboBox.getSelectedItem();
        if (d == null) {
            DialogStyler.showInformation(this, "Select a detected removable USB flash drive first.");
            return;
        }
        DialogStyler.showInformation(this, "Selected device: " + d.devicePath + "\nLabel: " + d.volumeLabel
                + "\nCapacity: " + d.sizeGB + " GB\nFile system: " + d.fileSystem
                + "\nPhysical disk number: " + d.diskNumber
                + "\nBus type: USB\nRead-only flag: " + d.readOnlyFlag
                + "\n\nOnly DriveType=Removable volumes on USB-bus flash media are eligible. Windows-identified fixed/external hard disks and boot/system disks are rejected.");
    }

    /**
     * Runs a series of gates on the event thread: elevation, a selected drive, the erase
     * acknowledgement, the force-mode checkbox for force use, a typed drive letter, a FAT32 size
     * warning and a final confirmation; each failure returns before any disk work starts.
     */
    private void startFormat(boolean force) {
        if (!PowerShellRunner.isAdministrator()) {
            showErrorDialog("Harbor Shield is not running with an elevated Administrator token. Close the application and launch HarborShield.exe, then approve the Windows UAC prompt. Administrator account membership alone is not sufficient.");
            showStatus("Format cancelled: Administrator elevation is required.");
            return;
        }
        UsbDrive selected = (UsbDrive) driveComboBox.getSelectedItem();
        if (selected == null) {
            DialogStyler.showError(this, "No eligible removable USB flash drive is selected. Refresh drives and try again.");
            return;
        }
        if (!PowerShellRunner.isAdministrator()) {
            DialogStyler.showError(this, "Harbor Shield is not running with an elevated Administrator token. Close the app and launch HarborShield.exe using Run as administrator, approve the UAC prompt, then retry. Being signed in to an Administrator account alone does not elevate a process.");
            showStatus("Format not started: administrator elevation is missing.");
            return;
        }
        if (!eraseAckCheckBox.isSelected()) {
            DialogStyler.showError(this, "Tick the data-erasure acknowledgement before formatting.");
            return;
        }
        if (force && !forceModeCheckBox.isSelected()) {
            DialogStyler.showError(this, "Force mode requires selecting 'Attempt to clear software read-only flag'. It cannot bypass a physical write-protect switch or failed controller.");
            return;
        }
        // For a device path of "E:" the expected answer is "E".
        String expected = selected.devicePath.replace(":", "").trim();
        String typed = DialogStyler.showInputDialog(this,
                "Formatting permanently erases all data on " + selected.devicePath + ".\nType " + expected + " (without the colon) to confirm:", "Confirm USB Format", JOptionPane.WARNING_MESSAGE);
        // The typed value is trimmed, stripped of colons and upper-cased, so " e: " matches "E"; a
        // cancelled dialog gives null and stops the format.
        String normalizedTyped = typed == null ? "" : typed.trim().replace(":", "").toUpperCase(Locale.ROOT);
        if (typed == null || !normalizedTyped.equals(expected.toUpperCase(Locale.ROOT))) {
            showStatus("Format cancelled: drive-letter confirmation did not match. Type the drive letter only, e.g. E.");
            return;
        }
        String selectedFS = (String) fileSystemCombo.getSelectedItem();
        // Maps the display text to the file system name Format-Volume receives, as described at
        // the combo's field.
        String fs = selectedFS.startsWith("FAT32") ? "FAT32" : (selectedFS.startsWith("NTFS") ? "NTFS" : "exFAT");
        // An unparseable size becomes 0 and skips the warning; a drive of 57.66 GB exceeds 32 and
        // asks for a yes before continuing.
        if ("FAT32".equals(fs) && parseSizeGB(selected.sizeGB) > 32.0) {
            int choice = DialogStyler.showTypedDialog(this,
                    "Windows' standard FAT32 formatting has practical 32 GB volume limits. Continue only if this device/tool supports it.",
                    "FAT32 compatibility warning", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (choice != JOptionPane.YES_OPTION) return;
        }
        int finalChoice = DialogStyler.showTypedDialog(this,
                "FINAL WARNING\n\nTarget: " + selected.devicePath + " (removable USB flash drive, " + selected.sizeGB
                        + " GB)\nFile system: " + fs + "\nMode: " + (force ? "FORCE FORMAT (clear software read-only flag if possible)" : "FORMAT")
                        + "\n\nAll files on this USB will be erased. No fixed disk will be formatted.",
                "Harbor Shield — Confirm Destructive Action", JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE);
        // Anything other than the yes option, including closing the dialog, stops here.
        if (finalChoice != JOptionPane.YES_OPTION) return;
        // Both format buttons stay disabled until done re-enables them, whether the format
        // succeeded or failed.
        formatButton.setEnabled(false); forceFormatButton.setEnabled(false);
        showStatus("Formatting " + selected.devicePath + "… do not unplug the USB drive.");
        // The worker's result is the success message from runFormat; a failure arrives in done as
        // an exception from get.
        new SwingWorker<String, Void>() {
            // Written on the worker thread and read in done on the event thread, hence volatile;
            // it stays empty unless the read-only case collected diagnostics.
            private volatile String diag = "";
            @Override protected String doInBackground() throws Exception {
                // The option widgets are read here when the worker starts, after all dialogs have
                // closed.
                try {
                    return runFormat(selected, fs, force, quickFormatButton.isSelected(),
                            volumeLabelField.getText().trim(), defenderScanCheckBox.isSelected());
                } catch (Exception ex) {
                    // Both the read-only summary and the generic fallback summary contain the text
                    // "read-only", so either triggers the extra diagnostics run before the
                    // exception is rethrown.
                    String summary = summarizeWindowsError(ex.getMessage());
                    if (summary != null && summary.toLowerCase(Locale.ROOT).contains("read-only")) {
                        diag = readOnlyDiagnostics(selected);
                    }
                    // Rethrowing makes get in done throw, which routes the outcome to the failure
                    // branch.
                    throw ex;
                }
            }
            @Override protected void done() {
                formatButton.setEnabled(true); forceFormatButton.setEnabled(true);
                try {
                    // On success the message is shown, logged, and the drive list is rebuilt to
                    // reflect the new file system and label.
                    String message = get();
                    showStatus(message); logArea.append("\n" + message); refreshDrives();
                } catch (Exception ex) {
                    // get wraps the worker's exception, so the cause holds the IOException text
                    // that runFormat already summarized.
                    String raw = ex.getCause() == null ? ex.getMessage() : ex.getCause().getMessage();
                    // Summarizing again is stable for known messages, since the read-only summary
                    // contains "still reports this usb as read-only" and maps back to itself.
                    String cleaned = summarizeWindowsError(raw);
                    // Diagnostics are gathered in the background only when the summary mentions
                    // read-only, and are appended under their own heading.
                    if (!diag.isBlank()) cleaned += "\n\nLIVE WINDOWS DIAGNOSTICS\n" + diag;
                    // Line breaks become spaces only in the status label, which shows one line;
                    // the log and the dialog keep the full layout.
                    showStatus("Format failed: " + cleaned.replace('\n', ' '));
                    logArea.append("\nFAILED: " + cleaned);
                    showErrorDialog(cleaned);
                }
            }
        }.execute();
    }

    // Re-verifies the drive identity, optionally clears software read-only flags, then formats.
    private String runFormat(UsbDrive drive, String fs, boolean forceErase, boolean quick,
                             String volumeLabel, boolean defenderScan) throws Exception {
        // The first part re-checks the target as it is now: the letter must still be DriveType 2,
        // map to a partition and disk, match the stored disk number, be USB and not boot or
        // system, and pass the same media and model test. Any throw stops the script under the
        // Stop preference before Format-Volume, so FORMAT_SUCCESS is never printed.
        String script =
                "$ErrorActionPreference='Stop'; $ProgressPreference='SilentlyContinue'; $InformationPreference='SilentlyContinue'; $WarningPreference='SilentlyContinue'; " +
                "$v=Get-CimInstance Win32_LogicalDisk -Filter \"DeviceID='" +
                drive.devicePath + "'\"; if(!$v -or $v.DriveType -ne 2){throw 'Target is no longer a removable volume'}; " +
                "$p=Get-Partition -DriveLetter '" + drive.devicePath.substring(0,1) + "' -ErrorAction Stop | Select-Object -First 1; " +
                "if(!$p){throw 'Could not map USB volume to its physical disk'}; $disk=Get-Disk -Number $p.DiskNumber -ErrorAction Stop; " +
                "$w=Get-CimInstance Win32_DiskDrive -Filter \"Index=" + drive.diskNumber + "\"; " +
                "if(!$disk -or !$w -or $disk.BusType -ne 'USB' -or $disk.IsBoot -or $disk.IsSystem -or $disk.Number -ne " +
                drive.diskNumber + "){throw 'USB identity changed or target is not an eligible USB flash disk'}; " +
                "$media=[string]$w.MediaType; $flashModel=([string]$w.Model) -match '(?i)usb.*(flash|disk|storage)|flash.*(drive|disk)|pen.?drive|cruzer|datatraveler|jetflash|transmemory|usb disk'; " +
                "if($media -match '(?i)fixed hard disk|external hard disk' -or (!(($media -match '(?i)removable media') -or (($media -notmatch '(?i)fixed hard disk|external hard disk') -and ($disk.Size -le 64GB) -and $flashModel)))){" +
                "throw 'Safety check refused: Windows does not identify this as a removable USB flash drive. Fixed and external hard disks are never formatted.'}; ";
        // These steps run only for the force button, between the identity check and formatting.
        if (forceErase) {
                        // Tries Set-Disk and Set-Partition with errors ignored, runs a temporary
                        // DiskPart script to clear the disk read-only attribute, throwing on a
                        // non-zero exit or error words, and deletes the script in finally. A
                        // WriteProtect policy value of 1 is set to 0 or raises an error; the disk
                        // is rescanned, and after a 900 ms pause a disk or partition still
                        // read-only throws.
                        script += "try { Set-Disk -Number " + drive.diskNumber + " -IsReadOnly $false -ErrorAction Stop } catch {}; " +
                        "try { Set-Partition -DriveLetter '" + drive.devicePath.substring(0,1) + "' -IsReadOnly $false -ErrorAction Stop } catch {}; " +
                                "$dp=Join-Path $env:TEMP ('harbor-usb-readonly-'+[guid]::NewGuid().ToString('N')+'.txt'); " +
                                "@('select disk " + drive.diskNumber + "','attributes disk clear readonly','exit') | Set-Content -LiteralPath $dp -Encoding ASCII; " +
                        "try { $dpout=@(& diskpart.exe /s $dp 2>&1 | ForEach-Object { [string]$_ }); if($LASTEXITCODE -ne 0 -or (($dpout -join ' ') -match '(?i)error|failed|unable to')){throw ('DiskPart could not clear software read-only attribute: '+(($dpout -join ' ').Trim()))} } finally { Remove-Item -LiteralPath $dp -Force -ErrorAction SilentlyContinue }; " +
                                "$policyPath='HKLM:\\SYSTEM\\CurrentControlSet\\Control\\StorageDevicePolicies'; $policy=Get-ItemProperty -Path $policyPath -Name WriteProtect -ErrorAction SilentlyContinue; " +
                                "if($policy -and [int]$policy.WriteProtect -eq 1){try { Set-ItemProperty -Path $policyPath -Name WriteProtect -Value 0 -ErrorAction Stop; Write-Output 'USB_WRITE_PROTECT_POLICY_CLEARED' } catch { throw ('Windows USB write-protection policy is enabled and could not be changed with the current elevated token: '+$_.Exception.Message) }}; " +
                                "try { Update-Disk -Number " + drive.diskNumber + " -ErrorAction SilentlyContinue } catch {}; " +
                                "Start-Sleep -Milliseconds 900; " +
                                "$after=Get-Disk -Number " + drive.diskNumber + " -ErrorAction Stop; $afterPart=Get-Partition -DriveLetter '" + drive.devicePath.substring(0,1) + "' -ErrorAction Stop; " +
                                "if($after.IsReadOnly -or $afterPart.IsReadOnly){throw 'Windows still reports this USB as READ-ONLY after clearing available software flags and policy. The device may have hardware/controller write protection or failing flash memory; formatting was stopped safely.'}; ";
        }
        // "Holiday Pictures" becomes "Holiday_Pictures" and then "Holiday_Pic" after the 11
        // character cut; replacement keeps the length, so only an empty input needs the default.
        String safeLabel = volumeLabel.replaceAll("[^A-Za-z0-9_-]", "_");
        if (safeLabel.isBlank()) safeLabel = "HARBOR_USB";
        if (safeLabel.length() > 11) safeLabel = safeLabel.substring(0, 11);
        // An empty switch means Format-Volume's default quick format; full format appends -Full.
        String fullSwitch = quick ? "" : " -Full";
        // Get-Volume throws first if the letter no longer has a volume; Format-Volume's own output
        // is discarded and the marker is printed only after it returns.
        script += "$vol=Get-Volume -DriveLetter '" + drive.devicePath.substring(0,1) + "' -ErrorAction Stop; " +
                "Format-Volume -DriveLetter '" + drive.devicePath.substring(0,1) + "' -FileSystem '" + fs +
                "' -NewFileSystemLabel '" + safeLabel + "'" + fullSwitch + " -Force -Confirm:$false -ErrorAction Stop | Out-Null; Write-Output 'FORMAT_SUCCESS'";
        // -EncodedCommand expects base64 of UTF-16LE text, which also spares the quotes inside the
        // script from command-line quoting.
        String encodedCommand = Base64.getEncoder().encodeToString(script.getBytes(StandardCharsets.UTF_16LE));
        Process process = new ProcessBuilder(PowerShellRunner.findPowerShell(), "-NoLogo","-NoProfile","-NonInteractive",
                "-OutputFormat","Text","-ExecutionPolicy","Bypass","-EncodedCommand",
                encodedCommand).redirectErrorStream(true).start();
        // Errors are merged into this output, which becomes the raw text for summarizeWindowsError
        // on failure.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int exitCode = process.waitFor();
        // Success needs both a zero exit code and the marker; either alone falls through to the
        // failure path.
        if (exitCode == 0 && output.contains("FORMAT_SUCCESS")) {
            String success = "Format completed successfully for removable USB drive " + drive.devicePath + " (" + fs + ").";
            // The scan is started only after formatting succeeded, and the method waits for that
            // process to finish before returning.
            if (defenderScan) {
                try {
                    Process scan = new ProcessBuilder(PowerShellRunner.findPowerShell(), "-NoLogo", "-NoProfile", "-NonInteractive",
                            "-ExecutionPolicy", "Bypass", "-Command",
                            "Start-MpScan -ScanType CustomScan -ScanPath '" + drive.devicePath + "\\'")
                            .redirectErrorStream(true).start();
                    String scanOutput = new String(scan.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                    // A non-zero exit from the scan process keeps the format success and appends
                    // its trimmed output.
                    success += scan.waitFor() == 0 ? " Microsoft Defender scan command submitted." : " Formatting succeeded; Defender scan could not start: " + scanOutput.trim();
                } catch (Exception scanEx) {
                    success += " Formatting succeeded; Defender scan could not start: " + scanEx.getMessage();
                }
            }
            return success;
        }
        // Failure text is condensed and, when longer than 1200 characters, cut with a note before
        // being thrown to the worker.
        String details = summarizeWindowsError(output);
        if (details.isBlank()) details = "Windows format command failed (exit " + exitCode + "). Check the drive's write-protection state and Windows device status.";
        if (details.length() > 1200) details = details.substring(0, 1200) + "… (details shortened; see diagnostic log)";
        throw new IOException(details);
    }

    /**
     * Gathers disk and partition read-only flags, the WriteProtect policy value and DiskPart's
     * attribute listing, each line labelled, and cuts the text at 1800 characters; any exception
     * is returned as a message, so it never throws.
     */
    private String readOnlyDiagnostics(UsbDrive drive) {
        try {
            String script = "$ErrorActionPreference='Stop'; $n=" + drive.diskNumber + "; $l='" + drive.devicePath.substring(0,1) + "'; " +
                "$disk=Get-Disk -Number $n -ErrorAction Stop; $part=Get-Partition -DriveLetter $l -ErrorAction SilentlyContinue | Select-Object -First 1; " +
                "$pol=Get-ItemProperty -Path 'HKLM:\\SYSTEM\\CurrentControlSet\\Control\\StorageDevicePolicies' -Name WriteProtect -ErrorAction SilentlyContinue; " +
                "Write-Output ('Disk.IsReadOnly=' + [string]$disk.IsReadOnly); " +
                "Write-Output ('Partition.IsReadOnly=' + [string]$(if($part){$part.IsReadOnly}else{'unavailable'})); " +
                "Write-Output ('StorageDevicePolicies.WriteProtect=' + [string]$(if($pol){$pol.WriteProtect}else{'not set'})); " +
                "$tmp=Join-Path $env:TEMP ('harbor-usb-rodiag-'+[guid]::NewGuid().ToString('N')+'.txt'); " +
                "@('select disk '+$n,'attributes disk','exit') | Set-Content -LiteralPath $tmp -Encoding ASCII; " +
                "try { & diskpart.exe /s $tmp 2>&1 | ForEach-Object { Write-Output ('DiskPart: '+[string]$_) } } finally { Remove-Item -LiteralPath $tmp -Force -ErrorAction SilentlyContinue }";
            String encoded = Base64.getEncoder().encodeToString(script.getBytes(StandardCharsets.UTF_16LE));
            Process process = new ProcessBuilder(PowerShellRunner.findPowerShell(), "-NoLogo","-NoProfile","-NonInteractive",
                    "-OutputFormat","Text","-ExecutionPolicy","Bypass","-EncodedCommand", encoded)
                    .redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            process.waitFor();
            return output.length() > 1800 ? output.substring(0, 1800) + "…" : output;
        } catch (Exception diagEx) {
            return "Could not collect read-only diagnostics: " + diagEx.getMessage();
        }
    }

    // Turns raw PowerShell/CLIXML output into a short, readable message.
    private static String summarizeWindowsError(String raw) {
        // Null or blank input returns a fixed message, so callers always get some text back.
        if (raw == null || raw.isBlank()) return "Windows did not return a diagnostic message.";
        // PowerShell can prefix error streams with a CLIXML marker; this and the next step remove
        // it and decode escaped line breaks and XML entities.
        String text = raw.replace("#< CLIXML", "").trim();
        text = text.replace("_x000D__x000A_", " ").replace("_x000A_", " ").replace("_x000D_", " ")
                .replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&apos;", "'");
        String lower = text.toLowerCase(Locale.ROOT);
        // Known phrases map to fixed explanations, tested in order, so a read-only match wins over
        // a later access-denied match in the same text.
        if (lower.contains("cannot perform the requested operation when the drive is read only")
                || lower.contains("still reports this usb as read-only")
                || lower.contains("drive is read only") || lower.contains("drive is read-only")) {
            return "Windows still reports this USB as READ-ONLY. Harbor attempted to clear the software read-only flag, but Windows rejected the format operation. This can indicate controller/firmware write protection or failing flash memory. Software cannot safely bypass hardware-level protection. Try the USB on another port/PC and inspect its DiskPart attributes; if it remains read-only, the drive may need replacement.";
        }
        if (lower.contains("storagedevicepolicies") && lower.contains("writeprotect")) {
            return "A Windows USB write-protection policy is blocking writes. Check the StorageDevicePolicies\\WriteProtect setting with an administrator. Formatting has been stopped safely.";
        }
        if (lower.contains("access is denied") || lower.contains("access denied")) {
            return "Windows denied access to the USB format operation. Confirm Harbor Shield is elevated as Administrator and that no process is locking the drive.";
        }
        if (lower.contains("target is no longer a removable volume") || lower.contains("identity changed")) {
            return "The selected drive identity changed during verification. No format was performed. Refresh the USB list and select the drive again.";
        }
        // Otherwise the text of each Error element is collected in first-seen order with
        // duplicates dropped; "<S S=\"Error\">Something failed_x000D__x000A_</S>" yields
        // "Something failed".
        LinkedHashSet<String> errors = new LinkedHashSet<>();
        Matcher matcher = Pattern.compile(
                "<S\\s+S=\"Error\">(.*?)</S>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(text);
        while (matcher.find()) {
            String line = matcher.group(1)
                    .replaceAll("(?i)At line:.*", "")
                    .replaceAll("(?i)CategoryInfo.*", "")
                    .replaceAll("(?i)FullyQualifiedErrorId.*", "")
                    .replaceAll("\\s+", " ").trim();
            // Lines starting with a plus sign are PowerShell's position marker lines and are
            // dropped.
            if (!line.isBlank() && !line.startsWith("+")) errors.add(line);
        }
        if (!errors.isEmpty()) {
            text = String.join("\n", errors);
        }
        // Leftover object blocks and position, category and error-id lines are removed and
        // whitespace collapsed.
        text = text.replaceAll("(?s)<Objs.*?</Objs>", " ")
                .replaceAll("(?i)At line:.*", " ")
                .replaceAll("(?i)CategoryInfo\\s*:.*", " ")
                .replaceAll("(?i)FullyQualifiedErrorId\\s*:.*", " ")
                .replaceAll("\\s+", " ").trim();
        // Text that ends up empty, still holds object markup, or runs over 700 characters is
        // replaced by a generic message.
        if (text.isBlank() || text.contains("<Objs") || text.length() > 700) {
            return "Windows could not complete the USB format. Check the drive's read-only status, physical condition, and Windows permissions. Detailed PowerShell output was omitted to keep the dialog readable.";
        }
        return text;
    }

    /**
     * The message is shown as given; callers summarize raw PowerShell output first.
     */
    void showErrorDialog(String message) {
        // The text area sits in a scroll pane inside a dark panel; caret position 0 keeps the view
        // at the start of long messages.
        JTextArea area = new JTextArea(message, 6, 58);
        area.setEditable(false);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setOpaque(false);
        area.setForeground(textPrimary);
        area.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 13));
        area.setCaretPosition(0);
        JPanel panel = new JPanel(new BorderLayout(8, 8));
        panel.setBackground(darkBackground);
        JLabel title = new JLabel("USB format did not complete");
        title.setForeground(errorRed);
        title.setFont(title.getFont().deriveFont(Font.BOLD, 15f));
        panel.add(title, BorderLayout.NORTH);
        JScrollPane scroll = new JScrollPane(area);
        scroll.setBorder(BorderFactory.createLineBorder(translucentBorder));
        scroll.getViewport().setBackground(darkBackground);
        panel.add(scroll, BorderLayout.CENTER);
        DialogStyler.showTypedMessage(this, panel, "Harbor Shield — USB Format", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Returns 0 for any unparseable size string, which callers treat as a small drive.
     */
    private double parseSizeGB(String sizeGB) {
        try { return Double.parseDouble(sizeGB); } catch (Exception ex) { return 0; }
    }

    /**
     * Every status message goes to both the single-line label and the log history.
     */
    private void showStatus(String text) { statusLabel.setText(text); logArea.append("\n" + text); }

    /**
     * Holds the seven fields exactly as parsed from detection output, all as strings; toString
     * gives combo text such as "E:  (Removable USB • 14.91 GB) — DATA", leaving the label part out
     * when it is blank.
     */
    private static final class UsbDrive {
        final String devicePath, volumeLabel, sizeGB, fileSystem, diskNumber, readOnlyFlag, displayModel;
        UsbDrive(String devicePath, String volumeLabel, String sizeGB, String fileSystem,
                 String diskNumber, String readOnlyFlag, String displayModel) {
            this.devicePath = devicePath; this.volumeLabel = volumeLabel; this.sizeGB = sizeGB;
            this.fileSystem = fileSystem; this.diskNumber = diskNumber; this.readOnlyFlag = readOnlyFlag;
            this.displayModel = displayModel;
        }
        @Override public String toString() {
            return devicePath + "  (Removable USB • " + sizeGB + " GB)" +
                    (volumeLabel.isBlank() ? "" : " — " + volumeLabel);
        }
    }

    /**
     * A 12 by 8 chevron drawn as two round-capped lines meeting at the bottom centre.
     */
    private static final class DropdownArrowIcon implements Icon {
        private final Color arrowColor;
        DropdownArrowIcon(Color arrowColor) { this.arrowColor = arrowColor; }
        @Override public int getIconWidth() { return 12; }
        @Override public int getIconHeight() { return 8; }
        @Override public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2 = (Graphics2D)g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(arrowColor); g2.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g2.drawLine(x+1,y+1,x+6,y+6); g2.drawLine(x+6,y+6,x+11,y+1); g2.dispose();
        }
    }

    /**
     * Styles each drive entry with the format glyph and blue selection; a null value, which the
     * closed combo shows when empty, gets prompt text in the secondary colour.
     */
    private static final class DriveCellRenderer extends DefaultListCellRenderer {
        private final Icon usbIcon = new ActionGlyphIcon("format", accentBlue);
        @Override public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                                                                boolean selected, boolean focus) {
            JLabel c = (JLabel)super.getListCellRendererComponent(list, value, index, selected, focus);
            c.setOpaque(true);
            c.setBackground(selected ? new Color(0, 95, 175) : new Color(7, 30, 49));
            c.setForeground(textPrimary); c.setBorder(new EmptyBorder(7,8,7,8));
            c.setIcon(usbIcon); c.setIconTextGap(9);
            if (value == null) {
                c.setText("No eligible USB drive detected — click Refresh USB Drives");
                c.setForeground(textSecondary); c.setIcon(new ActionGlyphIcon("format", accentBlue));
            }
            return c;
        }
    }
}
