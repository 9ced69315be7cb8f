/*
 * Builds a Swing settings screen with eight pages held in a CardLayout and switched by a grid of
 * navigation buttons. Its controls all edit one in-memory Properties profile. The constructor
 * loads that profile before any page is built, because each checkbox and combo box copies its
 * starting value from it when created, and then registers under its settings key in one of two
 * maps. Edits only mark the screen unsaved; Save copies every registered control back into the
 * properties, writes them through SettingsStore, applies the startup shortcut and refreshes
 * sidebar visibility. Protection toggles and the Enable/Disable All buttons bypass the profile and
 * call Main directly, so they act without Save.
 */
package com.solbeza;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

final class SettingsPanel extends JPanel {
    /**
     * Fixed palette shared by every builder method; the border colour has alpha 125 of 255, so
     * card backgrounds show partly through the outline.
     */
    private static final Color colorBase = new Color(5, 15, 34);
    private static final Color cardColor = new Color(8, 25, 52);
    private static final Color buttonColor = new Color(13, 37, 72);
    private static final Color borderColor = new Color(55, 157, 218, 125);
    private static final Color textPrimary = new Color(237, 246, 255);
    private static final Color textSecondary = new Color(151, 181, 211);
    private static final Color accentColor = new Color(75, 211, 255);
    private static final Color successColor = new Color(45, 207, 143);

    /**
     * In-memory profile that every control reads at build time and that Save writes out; it stays
     * the same instance for the panel's life, because loadDefaults and loadSettings clear and
     * refill it rather than replacing it.
     */
    private final Properties settings = new Properties();
    /**
     * One control per settings key: when a key is added twice, the later control replaces the
     * earlier entry and the two are linked by listeners instead. LinkedHashMap keeps build order,
     * so save, restore and refresh walk keys in the order the pages created them.
     */
    private final java.util.Map<String, JCheckBox> checkBoxes = new java.util.LinkedHashMap<>();
    /**
     * Same rule as checkBoxes, for keys whose value is one of a fixed list of strings.
     */
    private final java.util.Map<String, JComboBox<String>> comboBoxes = new java.util.LinkedHashMap<>();
    /**
     * The initial texts here are only partly kept: markSaved replaces the mode text with SAVED
     * before the panel is shown, while the status text stays until the first edit, restore or
     * save.
     */
    private final JLabel statusLabel = new JLabel("Settings ready");
    private final JLabel modeLabel = new JLabel("LOCAL PROFILE");
    private JLabel sectionTitle;
    private JLabel sectionDescription;
    /**
     * Resolved once at construction; only its parent directory is used, by openSettingsFolder.
     */
    private final Path settingsPath = SettingsStore.settingsPath();
    /**
     * Set by markDirty and restoreDefaults, cleared by markSaved.
     */
    private boolean dirty;

    /**
     * Order matters: settings are loaded before any page is built, since each control copies its
     * starting value from the properties when it is created, and markSaved runs last so the footer
     * starts in the saved state.
     */
    SettingsPanel() {
        setOpaque(false);
        setLayout(new BorderLayout(0, 9));
        loadSettings();

        add(createHeader(), BorderLayout.NORTH);

        JPanel center = new JPanel(new BorderLayout(0, 8));
        center.setOpaque(false);

        // With two fixed rows, GridLayout derives the column count from the number of buttons, so
        // the eight views give a 2 by 4 grid.
        JPanel navGrid = new JPanel(new GridLayout(2, 4, 8, 8));
        navGrid.setOpaque(false);
        CardLayout cardLayout = new CardLayout();
        JPanel cards = new JPanel(cardLayout);
        cards.setOpaque(false);

        // Each row pairs the button and section title with its CardLayout key; the title text is
        // also the key for getPageDescription, so the two must match exactly or the generic
        // description is shown.
        String[][] views = {
                {"Overview", "overview"},
                {"General", "general"},
                {"Auto Protection", "automatic"},
                {"Security Level", "security"},
                {"Module Settings", "modules"},
                {"Notifications", "notifications"},
                {"Tray & Startup", "tray"},
                {"Advanced", "advanced"}
        };

        // Must stay index-aligned with views. Page order also decides which copy of a shared key
        // is registered first: Overview is built before General, so General's startup.enabled
        // checkbox ends up as the map entry that save and refresh use.
        JPanel[] pages = {
                createOverviewPage(), createGeneralPage(), createAutomaticPage(), createSecurityLevelPage(),
                createModulesPage(), createNotificationsPage(), createTrayPage(), createAdvancedPage()
        };

        // Filled during the loop, but the listeners read it only on click, by which time every
        // slot is set.
        JButton[] buttons = new JButton[views.length];
        for (int i = 0; i < views.length; i++) {
            // Copied to a final local because the lambda cannot capture the changing loop
            // variable.
            final int index = i;
            String key = views[i][1];
            // The first card added is the one CardLayout shows at start, so Overview is the
            // initial page.
            cards.add(wrapInScrollPane(pages[i]), key);
            // Only button 0 starts in the primary style; the click listener restyles buttons with
            // a separate active background and accent border, so button 0 looks different once any
            // button has been clicked.
            JButton button = createButton(views[i][0], i == 0);
            button.setHorizontalAlignment(SwingConstants.CENTER);
            button.setPreferredSize(new Dimension(150, 40));
            button.setFont(FontManager.defaultFont(Font.BOLD, 12));
            button.addActionListener(event -> {
                cardLayout.show(cards, key);
                // Null checks let page switching work when no section heading labels are
                // installed.
                if (sectionTitle != null) {
                    sectionTitle.setText(views[index][0]);
                }
                if (sectionDescription != null) {
                    sectionDescription.setText(getPageDescription(views[index][0]));
                }
                // Restyles every button, not just the old and new ones, so exactly one carries the
                // active border after each click.
                for (int j = 0; j < buttons.length; j++) {
                    boolean active = j == index;
                    buttons[j].setBackground(active ? new Color(35, 83, 145) : buttonColor);
                    buttons[j].setBorder(BorderFactory.createCompoundBorder(
                            BorderFactory.createLineBorder(active ? accentColor : borderColor),
                            new EmptyBorder(8, 10, 8, 10)));
                }
            });
            buttons[i] = button;
            navGrid.add(button);
        }

        center.add(navGrid, BorderLayout.NORTH);
        center.add(cards, BorderLayout.CENTER);
        add(center, BorderLayout.CENTER);

        // Footer bar: opaque, with a one-pixel top rule in the border colour, status texts on the
        // left and the two buttons on the right.
        JPanel actions = new JPanel(new BorderLayout(10, 0));
        actions.setOpaque(true);
        actions.setBackground(new Color(7, 22, 47));
        actions.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, borderColor),
                new EmptyBorder(9, 12, 9, 12)));

        statusLabel.setForeground(textSecondary);
        statusLabel.setFont(FontManager.defaultFont(Font.PLAIN, 12));
        modeLabel.setForeground(accentColor);
        modeLabel.setFont(FontManager.defaultFont(Font.BOLD, 11));

        JPanel statusPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        statusPanel.setOpaque(false);
        statusPanel.add(modeLabel);
        statusPanel.add(statusLabel);

        JButton restoreButton = createButton("Restore Defaults", false);
        restoreButton.setPreferredSize(new Dimension(145, 38));
        JButton saveButton = createButton("Save Changes", true);
        saveButton.setPreferredSize(new Dimension(150, 38));
        // Restore only changes the screen and the in-memory properties; only Save persists
        // anything.
        restoreButton.addActionListener(event -> restoreDefaults());
        saveButton.addActionListener(event -> saveSettings());

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        buttonPanel.setOpaque(false);
        buttonPanel.add(restoreButton);
        buttonPanel.add(saveButton);

        actions.add(statusPanel, BorderLayout.WEST);
        actions.add(buttonPanel, BorderLayout.EAST);
        add(actions, BorderLayout.SOUTH);
        // Edit listeners are attached only after each initial selection is applied, so building
        // the pages never calls markDirty and the footer can start as SAVED.
        markSaved();
    }

    /**
     * Builds the fixed card above the navigation: a glyph on the left and the title and subtitle
     * stacked in the centre.
     */
    private JPanel createHeader() {
        JPanel panel = createCardPanel();
        panel.setLayout(new BorderLayout(12, 4));
        panel.setBorder(new EmptyBorder(15, 20, 15, 20));

        JLabel iconLabel = new JLabel("⚙");
        iconLabel.setForeground(accentColor);
        iconLabel.setFont(FontManager.defaultFont(Font.BOLD, 30));
        iconLabel.setPreferredSize(new Dimension(42, 42));
        iconLabel.setHorizontalAlignment(SwingConstants.CENTER);

        JLabel titleLabel = createLabel("Settings", 25, true, textPrimary);
        JLabel subtitleLabel = createLabel(
                "Security Configuration Center  •  Startup, protection policy, automation, alerts and tray behavior",
                13, false, textSecondary);

        JPanel textPanel = createColumnPanel();
        textPanel.add(titleLabel);
        textPanel.add(Box.createVerticalStrut(4));
        textPanel.add(subtitleLabel);

        panel.add(iconLabel, BorderLayout.WEST);
        panel.add(textPanel, BorderLayout.CENTER);
        return panel;
    }

    /**
     * Keyed by display title, not by card key; a title not listed here falls through to the
     * generic text.
     */
    private String getPageDescription(String title) {
        return switch (title) {
            case "Overview" -> "Central status, quick settings and connected protection controls";
            case "General" -> "Application behavior, access control and authentication";
            case "Auto Protection" -> "Startup policy, resume checks and inactivity automation";
            case "Security Level" -> "Global security profile and confirmation policy";
            case "Module Settings" -> "Protection engine controls and sidebar module visibility";
            case "Notifications" -> "Security alerts, event notifications and status messages";
            case "Tray & Startup" -> "Windows startup registration and system tray behavior";
            case "Advanced" -> "Diagnostics, rollback, verification and persistent settings";
            default -> "Configure REX Protection";
        };
    }

    /**
     * Overview page: a status card, quick settings that share keys with other pages, central
     * protection controls that call Main at once, and the first of two controls for
     * security.profile.
     */
    private JPanel createOverviewPage() {
        JPanel page = createSectionPanel();
        page.add(createSectionHeader("Overview", "Quick view and central control of REX Protection"));

        JPanel status = createCardPanel();
        status.setLayout(new BorderLayout(14, 0));
        status.setBorder(new EmptyBorder(11, 14, 11, 14));
        JLabel shield = createLabel("⬡", 26, true, successColor);
        JPanel statusText = createColumnPanel();
        statusText.add(createLabel("Protection is under your control", 15, true, textPrimary));
        statusText.add(Box.createVerticalStrut(4));
        statusText.add(createLabel("Windows startup and security blocking are separate. Blocking remains OFF until you explicitly enable it.", 10, false, textSecondary));
        status.add(shield, BorderLayout.WEST);
        status.add(statusText, BorderLayout.CENTER);
        // The badge text is chosen once from the loaded protection.startup value and is not
        // updated when that checkbox or the saved value changes later.
        status.add(createLabel(Boolean.parseBoolean(getSetting("protection.startup")) ? "AUTO POLICY: ON" : "PROTECTION: MANUAL", 10, true, accentColor), BorderLayout.EAST);
        page.add(status);

        page.add(createSectionHeader("Quick Settings", "Frequently used controls — save preference changes with Save Changes"));
        // Zero rows with two columns lets GridLayout add rows as needed: the six quick settings
        // fill three rows.
        JPanel quickGrid = new JPanel(new GridLayout(0, 2, 10, 10));
        quickGrid.setOpaque(false);
        // startup.enabled is built here first and again on the General page; addCheckRow links the
        // two checkboxes.
        addCheckRow(quickGrid, "startup.enabled", "Start with Windows", "Launch the REX application at Windows sign-in. Does not enable blocking.");
        addCheckRow(quickGrid, "tray.enabled", "System Tray", "Keep REX tray controls available. Enabled by default.");
        addCheckRow(quickGrid, "protection.startup", "Enable automatic protection after startup", "OFF by default. Only enable if you explicitly want automatic blocking.");
        addCheckRow(quickGrid, "idle.enabled", "Re-enable protection after inactivity", "Optional idle policy. Requires automatic protection to be enabled.");
        // The fallback of 1 applies only when the properties have no value for this key;
        // getDefaultValue and loadDefaults both give 0, so Restore Defaults selects 0.
        addComboRow(quickGrid, "protection.delay.minutes", "Protection start delay", new String[]{"0", "1", "2", "3", "5", "10", "15", "30"}, "1", "Minutes after REX starts; used only when automatic protection is explicitly enabled.");
        // A stored value not in this list, such as 7, is rejected by the non-editable combo, which
        // keeps its first entry, 1, and that 1 is what Save then writes.
        addComboRow(quickGrid, "idle.minutes", "Idle timeout", new String[]{"1", "3", "5", "10", "15", "30"}, "5", "Minutes without keyboard or mouse input.");
        page.add(quickGrid);

        page.add(createSectionHeader("Central Protection Control", "Enable All / Disable All, or control each connected protection engine separately"));
        JPanel centralButtons = new JPanel(new GridLayout(1, 2, 10, 0));
        centralButtons.setOpaque(false);
        JButton enableAll = createButton("Enable All Supported Protections", true);
        JButton disableAll = createButton("Disable All Supported Protections", false);
        enableAll.setToolTipText("Enable the six connected protection engines after confirmation");
        disableAll.setToolTipText("Disable the six connected protection engines after confirmation");
        // Both central actions call Main.applyAllProtections only on Yes; No or closing the dialog
        // returns a different option and does nothing.
        enableAll.addActionListener(e -> {
            if (JOptionPane.showConfirmDialog(this, "Enable all six connected protection engines? This applies their blocking policies.", "Confirm Protection", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) {
                Main.applyAllProtections(true);
            }
        });
        disableAll.addActionListener(e -> {
            if (JOptionPane.showConfirmDialog(this, "Disable all six connected protection engines?", "Confirm Protection", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
                Main.applyAllProtections(false);
            }
        });
        centralButtons.add(enableAll);
        centralButtons.add(disableAll);
        page.add(centralButtons);

        // Six cards in two columns give three rows.
        JPanel protectionGrid = new JPanel(new GridLayout(0, 2, 10, 9));
        protectionGrid.setOpaque(false);
        // Each card reads its start state from Main and registers its toggle with Main under the
        // module name.
        for (String module : new String[]{"AI Protection", "Cloud Protection", "Social Protection", "Email Protection", "USB Protection", "Website Protection"}) {
            protectionGrid.add(createModuleToggleCard(module));
        }
        page.add(protectionGrid);

        page.add(createSectionHeader("Security Level", "Choose the global preference profile; existing module-specific controls remain available"));
        JPanel levels = new JPanel(new GridLayout(1, 3, 9, 0));
        levels.setOpaque(false);
        levels.add(createLevelCard("BASIC", "Essential controls", "Fewer restrictions"));
        levels.add(createLevelCard("BALANCED", "Everyday security", "Recommended"));
        levels.add(createLevelCard("STRICT", "Tighter restrictions", "Compatibility may be affected"));
        page.add(levels);
        // First control for security.profile; the Security Level page adds a second one, which
        // addComboRow links to this one.
        addComboRow(page, "security.profile", "Security profile", new String[]{"Basic", "Balanced", "Strict", "Custom"}, "Balanced", "Profile selection is saved as a preference; it does not silently change unsupported engines.");

        page.add(createNoteLabel("Central Enable All / Disable All currently controls AI, Cloud, Social, Email, USB and Website Protection only. Virus scanning, Folder Protection, Firewall, Software Protection and Confidential Vault remain managed in their own modules. Sidebar visibility is configured under Module Settings. A displayed ON state is based on the connected engine's reported state; it is not a guarantee of every optional OS-level rule."));
        return page;
    }

    /**
     * Builds one Overview toggle whose state and background come from Main at build time. A click
     * sets the new text, disables the toggle so further clicks are ignored until something
     * re-enables it, and hands the toggle to Main.toggleProtection with the new state. No code in
     * this class re-enables it or changes its background after the click.
     */
    private JPanel createModuleToggleCard(String moduleName) {
        JPanel card = createCardPanel();
        card.setLayout(new BorderLayout(10, 4));
        card.setBorder(new EmptyBorder(11, 13, 11, 13));

        JLabel nameLabel = createLabel("◆  " + moduleName, 12, true, textPrimary);
        JToggleButton toggle = new JToggleButton();
        toggle.setSelected(Main.isProtectionEnabled(moduleName));
        toggle.setText(toggle.isSelected() ? "ON" : "OFF");
        Main.addProtectionToggle(moduleName, toggle);
        toggle.setForeground(Color.WHITE);
        toggle.setPreferredSize(new Dimension(68, 30));
        toggle.setBackground(toggle.isSelected() ? new Color(9, 112, 78) : new Color(80, 43, 57));
        toggle.setFocusPainted(false);
        toggle.setFont(FontManager.defaultFont(Font.BOLD, 10));
        toggle.addActionListener(e -> {
            boolean enabled = toggle.isSelected();
            toggle.setText(enabled ? "ON" : "OFF");
            toggle.setEnabled(false);
            Main.toggleProtection(moduleName, enabled, toggle);
        });

        card.add(nameLabel, BorderLayout.CENTER);
        card.add(toggle, BorderLayout.EAST);
        return card;
    }

    /**
     * auth.required defaults to true in both loadDefaults and getDefaultValue; startup.enabled
     * here is the second checkbox for that key and is the one saveSettings reads.
     */
    private JPanel createGeneralPage() {
        JPanel page = createSectionPanel();
        page.add(createSectionHeader("General Application Behavior", "How REX starts, runs and remains available"));
        page.add(createSectionHeader("Access & Authentication", "One master switch controls all REX application PIN/password prompts"));
        addCheckRow(page, "auth.required", "Require REX password / PIN", "ON: require the existing REX PIN/password when opening the dashboard and for protected actions. OFF: disable REX app-level PIN prompts. Windows UAC and Confidential Vault's own password remain separate.");
        addCheckRow(page, "startup.enabled", "Start with Windows", "Register REX to launch for the current Windows user.");
        addCheckRow(page, "startup.minimized", "Start minimized", "Start in the background instead of opening the full dashboard.");
        addCheckRow(page, "background.enabled", "Continue running in background", "Keep protection running when the dashboard is hidden.");
        addCheckRow(page, "updates.auto", "Check for updates automatically", "Check for available updates when REX starts.");
        addCheckRow(page, "dashboard.start", "Open dashboard on startup", "Show the main window after startup initialization.");
        return page;
    }

    /**
     * Holds only the idle and re-check flags, whose checkboxes exist only on this page; the
     * protection.startup and idle.enabled checkboxes are on Overview. Every key here defaults to
     * false, since none matches a rule in getDefaultValue.
     */
    private JPanel createAutomaticPage() {
        JPanel page = createSectionPanel();
        page.add(createSectionHeader("Automatic Protection", "Automatic blocking is disabled by default. Enable it only if you explicitly want this behavior."));
        addCheckRow(page, "idle.temporary", "Restore only temporarily disabled protections", "Never override a deliberate manual disable. Time controls are available on Overview.");
        addCheckRow(page, "auto.login", "Re-check protection after user login", "OFF by default. Status check only; does not enable blocking.");
        addCheckRow(page, "auto.resume", "Re-check protection after Windows resumes", "OFF by default. Status check only; does not enable blocking.");
        page.add(createNoteLabel("Default behavior: no automatic blocking after installation or startup. You must manually use Enable All or enable an individual protection. The timer is dormant unless you explicitly turn on Allow automatic protection activation."));
        return page;
    }

    /**
     * Its profile combo is the second control for security.profile; the two checkbox keys start
     * with security. and so default to true through getDefaultValue.
     */
    private JPanel createSecurityLevelPage() {
        JPanel page = createSectionPanel();
        page.add(createSectionHeader("Global Security Level", "Select the preferred security policy profile"));
        addComboRow(page, "security.profile", "Security profile", new String[]{"Basic", "Balanced", "Strict", "Custom"}, "Balanced", "Balanced is the recommended starting point.");
        addCheckRow(page, "security.confirmDisable", "Confirm before disabling protection", "Ask for confirmation before a protection is turned off.");
        addCheckRow(page, "security.audit", "Record security policy changes", "Keep a local history of settings changes.");
        JPanel profiles = new JPanel(new GridLayout(1, 3, 8, 8));
        profiles.setOpaque(false);
        profiles.add(createLevelCard("BASIC", "Essential controls", "Fewer restrictions"));
        profiles.add(createLevelCard("BALANCED", "Everyday security", "Recommended"));
        profiles.add(createLevelCard("STRICT", "Tighter restrictions", "Compatibility may be affected"));
        page.add(profiles);
        page.add(createNoteLabel("Profiles are stored as preferences. They do not silently modify provider lists or claim enforcement unless each module explicitly supports that policy."));
        return page;
    }


    /**
     * Module page: per-module automatic-start cards, direct engine toggles that call Main with no
     * confirmation, and sidebar visibility checkboxes keyed as module.access. settings.
     */
    private JPanel createModulesPage() {
        JPanel page = createSectionPanel();
        page.add(createSectionHeader("Automatic Module Policy", "Choose exactly which connected protection engines may start automatically, and set an individual delay for each one."));
        page.add(createNoteLabel("All module automation is OFF by default. A module can start automatically only when both the Master 'Enable automatic protection after startup' option and that module's own permission are ON. Saving a Security Level never enables an engine."));
        JPanel autoGrid = new JPanel(new GridLayout(0, 2, 9, 9));
        autoGrid.setOpaque(false);
        // The short keys build the module.auto. and module.delay. settings keys and match the six
        // module keys seeded in loadDefaults.
        addModuleRow(autoGrid, "AI Protection", "ai", "/icons/glassoma/spy-protection.png");
        addModuleRow(autoGrid, "Cloud Protection", "cloud", "/icons/glassoma/cloud-protection.png");
        addModuleRow(autoGrid, "Social Protection", "social", "/icons/glassoma/social-protection.png");
        addModuleRow(autoGrid, "Email Protection", "email", "/icons/glassoma/email-protection.png");
        addModuleRow(autoGrid, "USB Protection", "usb", "/icons/glassoma/usb-blocker.png");
        addModuleRow(autoGrid, "Website Protection", "website", "/icons/glassoma/website-protection.png");
        page.add(autoGrid);

        page.add(createSectionHeader("Central Protection Controller", "These six supported engines have direct ON/OFF controls on Overview and in the tray"));
        page.add(createNoteLabel("Central Enable All / Disable All currently covers AI, Cloud, Social, Email, USB and Website Protection. Other security modules are managed separately and are not falsely shown as centrally controlled."));
        // Three columns for the six cards give two rows.
        JPanel controllerGrid = new JPanel(new GridLayout(0, 3, 8, 8));
        controllerGrid.setOpaque(false);
        for (String module : new String[]{"AI Protection", "Cloud Protection", "Social Protection", "Email Protection", "USB Protection", "Website Protection"}) {
            JPanel card = createCardPanel();
            card.setLayout(new BorderLayout(4, 0));
            card.add(createLabel(module, 11, true, textPrimary), BorderLayout.CENTER);
            // Text and selection come from the engine state at build time and after each change
            // Main makes. Unlike the Overview card, this listener neither changes the text nor
            // disables the toggle.
            JToggleButton toggle = new JToggleButton(Main.isProtectionEnabled(module) ? "ON" : "OFF", Main.isProtectionEnabled(module));
            Main.addProtectionToggle(module, toggle);
            toggle.setFont(FontManager.defaultFont(Font.BOLD, 10));
            // Passes the new selection straight to Main; the button's selected state changes on
            // click even though its label does not.
            toggle.addActionListener(e -> Main.toggleProtection(module, toggle.isSelected(), toggle));
            card.add(toggle, BorderLayout.EAST);
            controllerGrid.add(card);
        }
        page.add(controllerGrid);
        JPanel central = new JPanel(new GridLayout(1, 2, 8, 0));
        central.setOpaque(false);
        JButton enableAll = createButton("Enable All", true);
        JButton disableAll = createButton("Disable All", false);
        // Unlike the Overview buttons, these call Main with no confirmation dialog.
        enableAll.addActionListener(e -> Main.applyAllProtections(true));
        disableAll.addActionListener(e -> Main.applyAllProtections(false));
        central.add(enableAll);
        central.add(disableAll);
        page.add(central);

        page.add(createSectionHeader("Module Access", "Choose which modules appear in the REX sidebar. Disabled modules are hidden, not uninstalled."));
        page.add(createNoteLabel("Show in sidebar controls navigation visibility only. It does not enable, disable or uninstall a protection engine."));
        // Each row holds the suffix for the module.access. key, the card title and its
        // description; the stored value is looked up by the first column, so changing a suffix
        // reads a different saved value.
        String[][] modules = {
                {"virus", "Virus Protection", "Microsoft Defender scan integration"},
                {"usb", "USB Protection", "USB storage access and scan policy"},
                {"folder", "Folder Protection", "Protected folder access rules"},
                {"cloud", "Cloud Protection", "Google Drive, Dropbox and other configured providers"},
                {"social", "Social Protection", "Social platform domain rules"},
                {"ai", "AI Protection", "AI provider domain rules"},
                {"email", "Email Protection", "Supported webmail provider rules"},
                {"website", "Website Protection", "Website restriction rules"},
                {"firewall", "Firewall & Network", "Windows firewall and network controls"},
                {"software", "Software Protection", "Application permission policy"},
                {"confidential", "Confidential Vault", "Encrypted files, folders and secure data"},
                {"diary", "Diary", "Personal diary workspace"},
                {"tasks.notes", "Tasks & Notes", "Combined tasks and notes workspace"},
                {"todo.list", "To-do List", "Personal to-do workspace"},
                {"phone.book", "Phone Book", "Contact management workspace"},
                {"reminders", "Reminders", "Reminder and alarm workspace"}
        };
        JPanel accessGrid = new JPanel(new GridLayout(0, 2, 9, 9));
        accessGrid.setOpaque(false);
        for (String[] module : modules) {
            JPanel card = createCardPanel();
            card.setLayout(new BorderLayout(8, 4));
            card.setBorder(new EmptyBorder(10, 12, 10, 12));
            // Built directly rather than through addCheckRow, so no mirroring is set up; every
            // suffix in the table is unique. A key with no stored value shows as checked, because
            // getDefaultValue returns true for module.access. keys.
            JCheckBox check = new JCheckBox("Show in sidebar", Boolean.parseBoolean(getSetting("module.access." + module[0])));
            check.setOpaque(false);
            check.setForeground(accentColor);
            check.setFont(FontManager.defaultFont(Font.BOLD, 10));
            check.addActionListener(e -> markDirty());
            checkBoxes.put("module.access." + module[0], check);
            JPanel info = createColumnPanel();
            info.add(createLabel(module[1], 13, true, textPrimary));
            info.add(Box.createVerticalStrut(3));
            info.add(createLabel(module[2], 10, false, textSecondary));
            card.add(info, BorderLayout.CENTER);
            card.add(check, BorderLayout.SOUTH);
            accessGrid.add(card);
        }
        page.add(accessGrid);
        page.add(createNoteLabel("Confidential Vault, Diary, Tasks & Notes, To-do List, Phone Book and Reminders are utility/workspace modules, not part of Central Protection Enable All."));
        return page;
    }

    /**
     * Builds one automatic-start card for a module and registers two controls, module.auto.<key>
     * and module.delay.<key>, which getSetting defaults to false and 0.
     */
    private void addModuleRow(JPanel grid, String title, String key, String iconPath) {
        JPanel card = createCardPanel();
        card.setLayout(new BorderLayout(9, 5));
        card.setBorder(new EmptyBorder(10, 11, 10, 11));
        JLabel icon = new JLabel();
        // A missing icon resource gives null, and the card shows a glyph instead.
        URL image = getClass().getResource(iconPath);
        if (image != null) {
            // Scaled to 38 by 38 pixels whatever the source size, so a non-square icon is
            // stretched.
            Image scaled = new ImageIcon(image).getImage().getScaledInstance(38, 38, Image.SCALE_SMOOTH);
            icon.setIcon(new ImageIcon(scaled));
        } else {
            icon.setText("◆");
            icon.setForeground(accentColor);
        }
        JPanel header = new JPanel(new BorderLayout(8, 0));
        header.setOpaque(false);
        header.add(icon, BorderLayout.WEST);
        JPanel info = createColumnPanel();
        info.add(createLabel(title, 12, true, textPrimary));
        info.add(createLabel("Automatic start permission", 10, false, textSecondary));
        header.add(info, BorderLayout.CENTER);

        JCheckBox allow = new JCheckBox("Allow this module to start automatically", Boolean.parseBoolean(getSetting("module.auto." + key)));
        allow.setOpaque(false);
        allow.setForeground(textPrimary);
        allow.setFont(FontManager.defaultFont(Font.BOLD, 10));
        allow.addActionListener(e -> markDirty());
        checkBoxes.put("module.auto." + key, allow);

        JComboBox<String> delay = new JComboBox<>(new String[]{"0", "1", "2", "3", "5", "10", "15", "30"});
        // The selection is applied before the edit listener is attached, so loading does not mark
        // the screen unsaved; a stored value outside the list leaves the first entry, 0, selected.
        delay.setSelectedItem(getSetting("module.delay." + key));
        delay.setFont(FontManager.defaultFont(Font.BOLD, 10));
        delay.setForeground(textPrimary);
        delay.setBackground(buttonColor);
        delay.addActionListener(e -> markDirty());
        comboBoxes.put("module.delay." + key, delay);
        JPanel delayRow = new JPanel(new BorderLayout(8, 0));
        delayRow.setOpaque(false);
        delayRow.add(createLabel("Start delay (minutes)", 10, false, textSecondary), BorderLayout.CENTER);
        delayRow.add(delay, BorderLayout.EAST);

        JPanel center = createColumnPanel();
        center.add(allow);
        center.add(Box.createVerticalStrut(5));
        center.add(delayRow);
        card.add(header, BorderLayout.NORTH);
        card.add(center, BorderLayout.CENTER);
        grid.add(card);
    }

    /**
     * Every notify. key defaults to true through getDefaultValue, whose startsWith check already
     * covers notify.master.
     */
    private JPanel createNotificationsPage() {
        JPanel page = createSectionPanel();
        page.add(createSectionHeader("Notifications & Alerts", "Control informational alerts while keeping failure visibility"));
        addCheckRow(page, "notify.master", "Enable security notifications", "Master switch for optional desktop notifications.");
        addCheckRow(page, "notify.success", "Protection enabled or restored", "Notify after a verified successful action.");
        addCheckRow(page, "notify.failure", "Protection failure or partial result", "Show failures and incomplete enforcement results.");
        addCheckRow(page, "notify.usb", "USB device events", "Notify about supported USB events.");
        addCheckRow(page, "notify.cloud", "Cloud protection events", "Notify when Cloud Protection changes state.");
        addCheckRow(page, "notify.folder", "Folder protection events", "Notify about supported protected-folder events.");
        addCheckRow(page, "notify.startup", "Startup protection summary", "Show the result of startup verification.");
        page.add(createNoteLabel("Critical security failures should remain visible even when optional notifications are disabled."));
        return page;
    }

    /**
     * All four tray. keys here, and tray.enabled on Overview, default to true.
     */
    private JPanel createTrayPage() {
        JPanel page = createSectionPanel();
        page.add(createSectionHeader("System Tray & Startup", "Tray is enabled by default and remains the quick-control surface"));
        addCheckRow(page, "tray.minimize", "Minimize to tray", "Hide the main window while keeping REX running.");
        addCheckRow(page, "tray.close", "Close button minimizes to tray", "Use Exit (Manual) to shut down the application.");
        addCheckRow(page, "tray.pin", "Require PIN for tray protection actions", "Preserve PIN authorization for protected tray actions.");
        addCheckRow(page, "tray.status", "Show verified protection status", "Display actual engine verification state in the tray popup.");
        page.add(createNoteLabel("The tray is configured ON by default. OS startup registration and tray behavior are applied by the Windows application shell, not merely by changing this checkbox."));
        return page;
    }

    /**
     * advanced. keys default to true, except advanced.logLevel, which is matched earlier in
     * getDefaultValue and defaults to Information.
     */
    private JPanel createAdvancedPage() {
        JPanel page = createSectionPanel();
        page.add(createSectionHeader("Advanced & Diagnostics", "Verification, rollback and local troubleshooting"));
        addCheckRow(page, "advanced.verify", "Verify final engine state", "Check each engine after an action completes.");
        addCheckRow(page, "advanced.partial", "Treat partial enforcement as a warning", "Never display partial success as fully protected.");
        addCheckRow(page, "advanced.audit", "Keep local settings audit log", "Record setting changes locally.");
        addCheckRow(page, "advanced.rollback", "Preserve rollback on failed changes", "Restore previous configuration when an operation fails.");
        addComboRow(page, "advanced.logLevel", "Diagnostic log level", new String[]{"Errors only", "Warnings", "Information", "Debug"}, "Information", "Use Debug only while troubleshooting.");
        page.add(createSectionHeader("Cross-Version Settings Persistence", "Your settings are stored outside the application folder and survive normal REX upgrades."));
        page.add(createNoteLabel("REX uses one stable per-Windows-user settings profile. Every compatible REX version reads the same profile. Each save creates a previous-version backup; if the primary settings file becomes unreadable, REX attempts recovery from that backup. Unknown settings keys are preserved during upgrades."));
        JButton openFolder = createButton("Open Settings & Backup Folder", false);
        openFolder.addActionListener(e -> openSettingsFolder());
        page.add(openFolder);
        return page;
    }

    /**
     * Builds one checkbox row for key and registers it in checkBoxes, replacing any earlier
     * checkbox for the same key. The starting state is copied from that earlier checkbox if there
     * is one, otherwise read through getSetting. The mirror listeners use item events, which
     * setSelected fires only when the state changes, so they stop after one echo and also follow
     * programmatic resets. Only the newest and the previous checkbox are linked, so a
     * third row for one key would mirror only the second, never the first.
     */
    private void addCheckRow(JPanel grid, String key, String title, String description) {
        JCheckBox currentCheckBox = checkBoxes.get(key);
        JCheckBox checkBox = new JCheckBox(title, currentCheckBox != null
                ? currentCheckBox.isSelected() : Boolean.parseBoolean(getSetting(key)));
        checkBox.setOpaque(false);
        checkBox.setForeground(textPrimary);
        checkBox.setFont(FontManager.defaultFont(Font.BOLD, 12));
        checkBox.setFocusPainted(false);
        // Action events come only from user clicks, not from setSelected, so mirroring and
        // refreshControls never call markDirty through this listener; restoreDefaults sets the
        // unsaved state itself.
        checkBox.addActionListener(e -> markDirty());
        // The same key may appear on several pages; keep both checkboxes in sync.
        if (currentCheckBox != null) {
            currentCheckBox.addItemListener(e -> checkBox.setSelected(currentCheckBox.isSelected()));
            checkBox.addItemListener(e -> currentCheckBox.setSelected(checkBox.isSelected()));
        }
        checkBoxes.put(key, checkBox);

        JPanel row = createCardPanel();
        row.setLayout(new BoxLayout(row, BoxLayout.Y_AXIS));
        row.setBorder(new EmptyBorder(10, 13, 10, 13));
        row.add(checkBox);
        // A blank description leaves out both the spacer and the label, so the row is only as tall
        // as the checkbox.
        if (!description.isBlank()) {
            row.add(Box.createVerticalStrut(4));
            row.add(createLabel(description, 12, false, textSecondary));
        }
        grid.add(row);
    }

    /**
     * Builds a labelled combo row for key and registers it in comboBoxes, replacing any earlier
     * combo for the same key. The start value is the stored property, or the caller's defaultValue
     * rather than getDefaultValue when the key is absent; if a combo for the key already exists,
     * its current selection overrides that so both copies agree. The two are then linked by action
     * listeners.
     */
    private void addComboRow(JPanel grid, String key, String title, String[] values, String defaultValue, String description) {
        JPanel row = createCardPanel();
        row.setLayout(new BorderLayout(12, 0));
        row.setBorder(new EmptyBorder(10, 13, 10, 13));

        JPanel labelPanel = createColumnPanel();
        labelPanel.add(createLabel(title, 14, true, textPrimary));
        labelPanel.add(Box.createVerticalStrut(3));
        labelPanel.add(createLabel(description, 12, false, textSecondary));

        JComboBox<String> combo = new JComboBox<>(values);
        // A non-editable combo ignores a value that is not in values and keeps its first entry, so
        // a stored security.profile of High would show Basic.
        combo.setSelectedItem(settings.getProperty(key, defaultValue));
        if (comboBoxes.containsKey(key)) {
            combo.setSelectedItem(comboBoxes.get(key).getSelectedItem());
        }
        combo.setFont(FontManager.defaultFont(Font.BOLD, 11));
        combo.setForeground(textPrimary);
        combo.setBackground(buttonColor);
        // JComboBox also fires action events when setSelectedItem is called from code, so
        // refreshControls and the mirror listeners below call markDirty as well.
        combo.addActionListener(e -> markDirty());
        // The same key may appear on several pages; keep both combo boxes in sync.
        if (comboBoxes.containsKey(key)) {
            JComboBox<String> currentCombo = comboBoxes.get(key);
            currentCombo.addActionListener(e -> combo.setSelectedItem(currentCombo.getSelectedItem()));
            combo.addActionListener(e -> currentCombo.setSelectedItem(combo.getSelectedItem()));
        }
        comboBoxes.put(key, combo);

        row.add(labelPanel, BorderLayout.CENTER);
        row.add(combo, BorderLayout.EAST);
        grid.add(row);
    }

    /**
     * Card showing a title, the current value of key as formatted by getDisplayValue, and a
     * caption; the value is read once when the card is built.
     */
    private JPanel createStatCard(String title, String key, String value) {
        JPanel card = createCardPanel();
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
        card.setBorder(new EmptyBorder(12, 14, 12, 14));
        card.add(createLabel(title, 10, false, textSecondary));
        card.add(Box.createVerticalStrut(5));
        card.add(createLabel(getDisplayValue(key), 17, true, accentColor));
        card.add(Box.createVerticalStrut(3));
        card.add(createLabel(value, 10, false, textPrimary));
        return card;
    }

    /**
     * Single-line card pairing a title with a fixed POLICY tag; it reads no setting.
     */
    private JPanel createPolicyRow(String title) {
        JPanel row = createCardPanel();
        row.setLayout(new BorderLayout(5, 0));
        row.setBorder(new EmptyBorder(9, 10, 9, 10));
        row.add(createLabel("◆  " + title, 11, true, textPrimary), BorderLayout.CENTER);
        row.add(createLabel("POLICY", 9, true, accentColor), BorderLayout.EAST);
        return row;
    }

    /**
     * Static descriptive card; a level is chosen only through the security.profile combo.
     */
    private JPanel createLevelCard(String title, String subtitle, String note) {
        JPanel card = createCardPanel();
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
        card.setBorder(new EmptyBorder(10, 11, 10, 10));
        card.add(createLabel(title, 11, true, accentColor));
        card.add(Box.createVerticalStrut(5));
        card.add(createLabel(subtitle, 11, true, textPrimary));
        card.add(Box.createVerticalStrut(3));
        card.add(createLabel(note, 10, false, textSecondary));
        return card;
    }

    /**
     * Page container: a vertical BoxLayout on the opaque base colour. The override caps each
     * child's height at its preferred height measured at the moment it is added, so a child whose
     * preferred height grows later stays capped at the old value.
     */
    private JPanel createSectionPanel() {
        JPanel panel = new JPanel() {
            // Stretch each added row to the full width while keeping its preferred height.
            @Override
            protected void addImpl(Component component, Object constraints, int index) {
                super.addImpl(component, constraints, index);
                Dimension preferred = component.getPreferredSize();
                // A child reporting no preferred height at add time keeps its own maximum size and
                // alignment.
                if (preferred != null && preferred.height > 0) {
                    component.setMaximumSize(new Dimension(Integer.MAX_VALUE, preferred.height));
                    if (component instanceof JComponent) {
                        ((JComponent) component).setAlignmentX(Component.LEFT_ALIGNMENT);
                    }
                }
            }
        };
        panel.setOpaque(true);
        panel.setBackground(colorBase);
        panel.setBorder(new EmptyBorder(12, 12, 12, 12));
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        return panel;
    }

    /**
     * Each unit scroll step moves 18 pixels, and the viewport is painted in the base colour so no
     * default background shows around short pages.
     */
    private JScrollPane wrapInScrollPane(JPanel page) {
        JScrollPane scrollPane = new JScrollPane(page);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        scrollPane.setOpaque(true);
        scrollPane.getViewport().setOpaque(true);
        scrollPane.getViewport().setBackground(colorBase);
        scrollPane.getVerticalScrollBar().setUnitIncrement(18);
        scrollPane.getVerticalScrollBar().setBackground(cardColor);
        return scrollPane;
    }

    private JPanel createColumnPanel() {
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        return panel;
    }

    /**
     * Sets no layout, so callers set one themselves. A caller that later calls setBorder replaces
     * this whole compound border, outline included, with its own.
     */
    private JPanel createCardPanel() {
        JPanel panel = new JPanel();
        panel.setBackground(cardColor);
        panel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(borderColor),
                new EmptyBorder(8, 10, 8, 10)));
        return panel;
    }

    /**
     * Returns a JLabel used as a container: the title and subtitle panel sits inside it under
     * BorderLayout, and it is left-aligned to match the rows that createSectionPanel aligns.
     */
    private JLabel createSectionHeader(String title, String subtitle) {
        JPanel header = createColumnPanel();
        JLabel titleLabel = createLabel(title, 15, true, textPrimary);
        JLabel subtitleLabel = createLabel(subtitle, 10, false, textSecondary);
        header.add(titleLabel);
        header.add(Box.createVerticalStrut(3));
        header.add(subtitleLabel);
        header.setBorder(new EmptyBorder(7, 2, 8, 2));
        JLabel wrapper = new JLabel();
        wrapper.setLayout(new BorderLayout());
        wrapper.add(header, BorderLayout.CENTER);
        wrapper.setAlignmentX(Component.LEFT_ALIGNMENT);
        return wrapper;
    }

    /**
     * The fixed 760-pixel div makes Swing's HTML renderer wrap the text into lines; the text is
     * inserted as markup, so a character such as < in it would be read as HTML.
     */
    private JLabel createNoteLabel(String text) {
        JLabel label = createLabel("<html><div style='width:760px'>" + text + "</div></html>", 10, false, textSecondary);
        label.setBorder(new EmptyBorder(10, 3, 5, 3));
        return label;
    }

    private JLabel createLabel(String text, int size, boolean bold, Color color) {
        JLabel label = new JLabel(text);
        label.setForeground(color);
        label.setFont(FontManager.defaultFont(bold ? Font.BOLD : Font.PLAIN, size));
        return label;
    }

    /**
     * Primary buttons get a filled blue background and a purple outline; others get the dark
     * button colour with the accent outline.
     */
    private JButton createButton(String text, boolean primary) {
        JButton button = new JButton(text);
        button.setFont(FontManager.defaultFont(Font.BOLD, 11));
        button.setForeground(textPrimary);
        button.setBackground(primary ? new Color(47, 92, 185) : buttonColor);
        button.setFocusPainted(false);
        button.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(primary ? new Color(165, 111, 255) : accentColor),
                new EmptyBorder(8, 13, 8, 13)));
        return button;
    }

    /**
     * Stored value if present, otherwise the per-key default; every path in getDefaultValue
     * returns a string, so this never returns null.
     */
    private String getSetting(String key) {
        return settings.getProperty(key, getDefaultValue(key));
    }

    /**
     * Formats a value for display: idle.minutes stored as 10 becomes 10 minutes, true or false in
     * any letter case becomes Enabled or Disabled, and other values, including the profile name,
     * pass through unchanged.
     */
    private String getDisplayValue(String key) {
        String value = getSetting(key);
        if (key.equals("idle.minutes")) {
            return value + " minutes";
        }
        if (key.equals("security.profile")) {
            return value;
        }
        if ("true".equalsIgnoreCase(value)) {
            return "Enabled";
        }
        if ("false".equalsIgnoreCase(value)) {
            return "Disabled";
        }
        return value;
    }

    /**
     * Checks run top to bottom and the first match wins: module.delay.ai returns 0 from the second
     * check before any module. prefix rule is reached, and advanced.logLevel returns Information
     * before the advanced. prefix would give true. A key matching nothing, such as idle.enabled or
     * protection.startup, defaults to false.
     */
    private String getDefaultValue(String key) {
        if (key.equals("idle.minutes")) {
            return "5";
        }
        if (key.equals("protection.delay.minutes") || key.startsWith("module.delay.")) {
            return "0";
        }
        if (key.equals("security.profile")) {
            return "Balanced";
        }
        if (key.equals("auth.required")) {
            return "true";
        }
        if (key.equals("advanced.logLevel")) {
            return "Information";
        }
        if (key.equals("startup.minimized") || key.equals("dashboard.start")) {
            return "false";
        }
        if (key.equals("tray.enabled")
                || key.equals("tray.minimize")
                || key.equals("tray.close")
                || key.equals("tray.pin")
                || key.equals("tray.status")) {
            return "true";
        }
        if (key.equals("notify.master") || key.startsWith("notify.")) {
            return "true";
        }
        if (key.equals("startup.enabled")
                || key.equals("background.enabled")
                || key.equals("updates.auto")
                || key.startsWith("advanced.")
                || key.startsWith("security.")) {
            return "true";
        }
        if (key.startsWith("module.auto.")) {
            return "false";
        }
        if (key.startsWith("module.access.")) {
            return "true";
        }
        // Reached only by module. keys that are not auto, access or delay keys.
        if (key.startsWith("module.")) {
            return "false";
        }
        return "false";
    }

    /**
     * Clears the properties and seeds a base profile, including settings.schema, which has no
     * control. Keys it leaves out still get a value through getSetting's fallback, so tray.enabled
     * reads true even though it is not seeded here.
     */
    private void loadDefaults() {
        settings.clear();
        settings.setProperty("idle.minutes", "5");
        settings.setProperty("protection.delay.minutes", "0");
        settings.setProperty("startup.enabled", "true");
        settings.setProperty("auth.required", "true");
        settings.setProperty("settings.schema", "4");
        settings.setProperty("protection.startup", "false");
        for (String moduleKey : new String[]{"ai", "cloud", "social", "email", "usb", "website"}) {
            settings.setProperty("module.auto." + moduleKey, "false");
            settings.setProperty("module.delay." + moduleKey, "0");
        }
        settings.setProperty("idle.enabled", "false");
        settings.setProperty("idle.temporary", "false");
        settings.setProperty("auto.login", "false");
        settings.setProperty("auto.resume", "false");
        settings.setProperty("security.profile", "Balanced");
        settings.setProperty("advanced.logLevel", "Information");
    }

    /**
     * Resets every registered control to its getDefaultValue, overriding the seeds from
     * loadDefaults wherever a control exists, and writes nothing until Save. Because loadDefaults
     * clears the properties, keys without a control on this screen, such as ones read from the
     * saved file, are gone from memory after this call.
     */
    private void restoreDefaults() {
        loadDefaults();
        for (String key : checkBoxes.keySet()) {
            settings.setProperty(key, getDefaultValue(key));
        }
        for (String key : comboBoxes.keySet()) {
            settings.setProperty(key, getDefaultValue(key));
        }
        // refreshControls fires combo action events that call markDirty, so the footer texts are
        // set after it.
        refreshControls();
        dirty = true;
        statusLabel.setText("Defaults restored in this screen. Save Changes to persist.");
        modeLabel.setText("UNSAVED");
    }

    /**
     * Sets only the registered control for each key; an earlier control for the same key follows
     * through the mirror listeners set up when the later one was built.
     */
    private void refreshControls() {
        for (java.util.Map.Entry<String, JCheckBox> entry : checkBoxes.entrySet()) {
            entry.getValue().setSelected(Boolean.parseBoolean(getSetting(entry.getKey())));
        }
        for (java.util.Map.Entry<String, JComboBox<String>> entry : comboBoxes.entrySet()) {
            entry.getValue().setSelectedItem(getSetting(entry.getKey()));
        }
    }

    /**
     * Seeds defaults first so SettingsStore.loadMergedSettings receives them, then replaces the
     * contents of the same Properties instance with its result instead of reassigning the final
     * field.
     */
    private void loadSettings() {
        loadDefaults();
        Properties loaded = SettingsStore.loadMergedSettings(settings);
        settings.clear();
        settings.putAll(loaded);
    }

    /**
     * Copies every registered control into the properties, stamps the schema, then persists and
     * applies side effects in sequence. If a step throws, earlier steps have already happened: the
     * in-memory properties are updated even when the write fails, and a StartupManager failure
     * comes after the file is written. On failure the footer shows the exception message and the
     * screen is not marked saved.
     */
    private void saveSettings() {
        try {
            // Checkbox values are written as the strings true or false, which Boolean.parseBoolean
            // reads back on the next load.
            for (java.util.Map.Entry<String, JCheckBox> entry : checkBoxes.entrySet()) {
                settings.setProperty(entry.getKey(), Boolean.toString(entry.getValue().isSelected()));
            }
            for (java.util.Map.Entry<String, JComboBox<String>> entry : comboBoxes.entrySet()) {
                // String.valueOf turns an empty selection into the text null instead of throwing.
                settings.setProperty(entry.getKey(), String.valueOf(entry.getValue().getSelectedItem()));
            }

            settings.setProperty("settings.schema", "4");
            SettingsStore.saveSettings(settings);
            // Uses the startup.enabled value just copied from its checkbox; a false return changes
            // only the status message, not what was saved.
            boolean startupApplied = StartupManager.applyStartupShortcut(
                    Boolean.parseBoolean(settings.getProperty("startup.enabled", "true")));
            // Runs only after the settings write has returned without throwing.
            Main.refreshNavVisibility();
            markSaved();
            statusLabel.setText(startupApplied
                    ? "Saved with automatic backup. Settings are shared across REX versions."
                    : "Settings saved with backup. Windows startup registration needs verification.");
        } catch (Exception ex) {
            statusLabel.setText("Save failed: " + ex.getMessage());
            modeLabel.setText("SAVE FAILED");
        }
    }

    /**
     * Changes the texts but not the mode label colour, so after markSaved the label keeps the
     * success colour whatever it says.
     */
    private void markDirty() {
        dirty = true;
        modeLabel.setText("UNSAVED CHANGES");
        statusLabel.setText("Changes pending — click Save Changes.");
    }

    /**
     * Leaves statusLabel alone; saveSettings writes its own message right after this call.
     */
    private void markSaved() {
        dirty = false;
        modeLabel.setText("SAVED");
        modeLabel.setForeground(successColor);
    }

    /**
     * Creates the parent folder first, so opening it works even before any save. Without desktop
     * support the path is shown in the footer instead. Any failure, including a settings path with
     * no parent, ends in the footer message rather than propagating.
     */
    private void openSettingsFolder() {
        try {
            Files.createDirectories(settingsPath.getParent());
            if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().open(settingsPath.getParent().toFile());
            } else {
                statusLabel.setText("Settings folder: " + settingsPath.getParent());
            }
        } catch (Exception ex) {
            statusLabel.setText("Unable to open settings folder: " + ex.getMessage());
        }
    }
}
