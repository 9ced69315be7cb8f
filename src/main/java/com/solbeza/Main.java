/*
 * Starts the application and builds its main window: a sidebar of sections whose screens are
 * created on first open, a top bar of licence, support, notification and update actions, and a
 * shared light or dark palette. main sets up the look, opens the database, passes the licence
 * gate, starts background services and then opens the window, after a PIN login when one is
 * required. The tray menu and the Settings toggles both turn protection modules on or off through
 * toggleProtection, which queues every change on one background thread and then shows each
 * module's state as read back afterwards. A background poller watches for new USB drives.
 */
package com.solbeza;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

/**
 * Starts Rex Protection and holds its main window: a sidebar that opens every screen, each built
 * once on first open, the shared Light/Dark mode, the tray and the central controller that turns
 * the six protection engines on and off.
 */
public final class Main {
    /**
     * Dark-mode text colour, also used for ActionButton text whatever the mode.
     */
    private static final Color TEXT_COLOR = new Color(235, 244, 252);
    private static final Color MUTED_TEXT_COLOR = new Color(139, 164, 188);
    private static final Color ACCENT_COLOR = new Color(0, 126, 245);

    /**
     * Module names as SettingsPanel and StartupManager pass them to the controller.
     */
    static final String[] PROTECTION_MODULES = {"AI Protection", "Cloud Protection", "Social Protection",
            "Email Protection", "USB Protection", "Website Protection"};

    /**
     * True selects the light palette. Panels read it while painting, so it is volatile.
     */
    private static volatile boolean lightMode = false;
    /**
     * Volatile, so a read from any thread sees the frame once openMainWindow has set it; it stays
     * null until the user has signed in and the window is built.
     */
    private static volatile JFrame mainFrame;

    /**
     * The engines share PowerShellRunner's last error and rewrite the same hosts file, so one
     * thread runs them one at a time.
     */
    private static final ExecutorService protectionExecutor = Executors.newSingleThreadExecutor(runnable -> {
        // The thread is a daemon, so a queued or running change alone does not keep the JVM
        // running.
        Thread thread = new Thread(runnable, "REX-Protection-Controller");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Sidebar sections and their screens in display order. A screen is built on its first open,
     * since several start scans, processes or a local port when constructed.
     */
    private static final Map<String, Map<String, Supplier<JComponent>>> sections = new LinkedHashMap<>();
    /**
     * Screens already built, keyed by their sidebar label, which is also their card name in
     * contentPanel.
     */
    private static final Map<String, JComponent> openScreens = new LinkedHashMap<>();
    /**
     * Keyed by label alone, so labels must be unique across all sections; a repeated label would
     * replace the earlier button here.
     */
    private static final Map<String, JButton> navButtons = new LinkedHashMap<>();
    private static final Map<String, JLabel> sectionLabels = new LinkedHashMap<>();
    private static JPanel contentPanel;
    private static JPanel sidebar;
    private static JLabel screenTitle;
    private static TrayIcon trayIcon;
    private static ScheduledExecutorService usbWatcher;
    /**
     * The Settings toggles of each engine, shown the engine's real state after every change made
     * here.
     */
    private static final Map<String, Set<JToggleButton>> protectionToggles = new LinkedHashMap<>();

    static {
        // Runs after the sections field initializer because static initializers run in textual
        // order; the order of these put calls is the order of the sidebar.
        Map<String, Supplier<JComponent>> protection = section("Protection");
        protection.put("Threat Scanner", ThreatScannerPanel::new);
        protection.put("AI Protection", ProtectionPanel::new);
        protection.put("Cloud Protection", CloudProtectionPanel::new);
        protection.put("Social Protection", SocialProtectionPanel::new);
        protection.put("Email Protection", EmailProtectionPanel::new);
        protection.put("Website Protection", WebsiteProtectionPanel::new);
        protection.put("Ad Blocker", AdBlockerPanel::new);
        protection.put("Browser Extensions", BrowserExtensionPanel::new);
        protection.put("Folder Protection", FolderProtectionPanel::new);
        protection.put("File Protection", FileProtectionPanel::new);
        Map<String, Supplier<JComponent>> usb = section("USB");
        usb.put("USB Blocker", UsbBlockerPanel::new);
        usb.put("USB History", UsbHistoryPanel::new);
        usb.put("USB Scan", UsbScanPanel::new);
        usb.put("USB Safe Browse", SafeBrowserPanel::new);
        usb.put("USB Format", UsbFormatPanel::new);
        Map<String, Supplier<JComponent>> disk = section("Disk & Files");
        disk.put("Disk Files", DiskFilesPanel::new);
        disk.put("Duplicate Finder", DuplicateFinderPanel::new);
        disk.put("Large File Finder", LargeFileFinderPanel::new);
        disk.put("Hidden File Finder", HiddenFileFinderPanel::new);
        disk.put("Disk Cleaner", DiskCleanerPanel::new);
        disk.put("RAM Cleaner", MemoryCleaner::new);
        disk.put("Permanent Delete", PermanentDeletePanel::new);
        disk.put("Shredder", ShredderPanel::new);
        Map<String, Supplier<JComponent>> system = section("System");
        system.put("Registry Tools", RegistryToolsPanel::new);
        system.put("Services", ServicesPanel::new);
        system.put("Software Uninstaller", SoftwareUninstallerPanel::new);
        system.put("Shutdown Timer", ShutdownTimerPanel::new);
        system.put("Users", UserManagementPanel::new);
        Map<String, Supplier<JComponent>> workspace = section("Workspace");
        workspace.put("Diary", DiaryPanel::new);
        workspace.put("Tasks & Notes", TasksAndNotesPanel::new);
        workspace.put("To-do List", TodoPanel::new);
        workspace.put("Phone Book", PhoneBookPanel::new);
        workspace.put("Reminders", ReminderPanel::new);
        workspace.put("Sticky Notes", StickyNotesPanel::new);
        workspace.put("Password Manager", PasswordManagerPanel::new);
        workspace.put("Accounting", AccountingPanel::new);
        Map<String, Supplier<JComponent>> prompts = section("Prompts");
        prompts.put("Prompt Builder", PromptBuilderPanel::new);
        prompts.put("Prompt Center", PromptCenterPanel::new);
        prompts.put("Prompt Library", PromptLibraryPanel::new);
        Map<String, Supplier<JComponent>> rex = section("REX");
        rex.put("Settings", SettingsPanel::new);
        rex.put("About REX", AboutPanel::new);
    }

    /**
     * Holds only static state and methods, so no instance is made.
     */
    private Main() {
    }

    private static Map<String, Supplier<JComponent>> section(String name) {
        // Asking for a name a second time returns the same map, so entries added later append to
        // that section.
        return sections.computeIfAbsent(name, key -> new LinkedHashMap<>());
    }

    public static void main(String[] args) {
        // A list view of args, so the flags below can be found at any position.
        List<String> arguments = Arrays.asList(args);
        if (arguments.contains("--folder-protect-context")) {
            // A running instance takes the folder into its Folder Protection list; otherwise the
            // folder is hidden here, behind the same licence gate, and the process ends.
            boolean handedOn = args.length > 1 && FileBridge.sendPathToBridge(Path.of(args[1]));
            // When the hand-off fails or no path argument follows the flag, the folder is handled
            // in this process, but only once the licence gate passes; either way no window opens.
            if (!handedOn && licenseGate()) FolderProtectCommand.handleFolderProtectArgs(args);
            return;
        }
        // The timer agent runs its own mode and returns before the look-and-feel, the database or
        // the licence gate are touched.
        if (arguments.contains("--timer-agent")) {
            ShutdownTimerPanel.runTimerAgent();
            return;
        }
        // Fonts, theme and dialog defaults come first so that every later dialog, including the
        // database error below, already uses them.
        FontManager.applyUiFontDefaults();
        GlassStyle.installTheme();
        DialogStyler.applyUiDefaults();
        try {
            // A failure here shows an error without a parent window and exits with status 1,
            // before the licence gate runs.
            DatabaseMigrator.initialize();
        } catch (Exception exception) {
            DialogStyler.showError(null, "REX could not open its database: " + exception.getMessage());
            System.exit(1);
        }
        // Activation setup is required before PIN login; without a licence the server accepted,
        // REX ends here.
        if (!licenseGate()) System.exit(0);
        // These services start only after the licence gate passed and before any login, so they
        // run even while the login screen waits.
        FileBridge.startBridgeServer();
        ReminderPanel.startScheduler();
        StartupManager.applyModuleAutoProtection();
        // Either the command-line flag or the saved setting starts the window minimized.
        boolean minimized = arguments.contains("--minimized") || Boolean.parseBoolean(setting("startup.minimized", "false"));
        // Settings shows "Check for updates automatically" on when unset.
        Runnable open = () -> {
            openMainWindow(minimized);
            // mainFrame is read after openMainWindow has set it, so the update check gets the new
            // window as its parent.
            if (Boolean.parseBoolean(setting("updates.auto", "true"))) UpdateCenter.showUpdateCheck(mainFrame);
        };
        if (StartupManager.isAuthRequired()) {
            LoginScreen.show(success -> {
                // A false or null result leaves the window unopened.
                if (Boolean.TRUE.equals(success)) open.run();
            });
        } else {
            // openMainWindow builds Swing components, so it is queued on the event thread.
            SwingUtilities.invokeLater(open);
        }
    }

    /**
     * The licence gate: an activation, an unexpired licence and the server's acceptance of it.
     * A stored expiry that has passed, a rejection or no answer opens the renewal screen, and
     * only its own success passes. The server call runs on the calling thread, never the EDT.
     */
    static boolean licenseGate() {
        // Each step must pass before the next runs: activation, then the stored expiry, then the
        // server check.
        try {
            // Activation Setup runs on the event thread while this thread waits for its answer.
            if (!onEventThread(() -> LicenseDialogs.requireActivation(null))) return false;
            // A stored expiry already in the past sends the user to renewal before any server
            // call; only a successful renewal lets the gate go on to validation.
            if (LicenseClient.isExpired() && !onEventThread(() -> LicenseDialogs.showLicenseRenewal(null, "expired",
                    "Expired on " + LicenseClient.getExpiresAt()))) return false;
            // The server call runs on the calling thread, which is main's thread in the shown
            // startup path.
            LicenseClient.LicenseResponse response = LicenseClient.validateLicense();
            if (LicenseClient.isLicenseRejected(response)) {
                // A rejection uses the same "expired" renewal reason as a passed expiry, with the
                // server's message as its detail.
                return onEventThread(() -> LicenseDialogs.showLicenseRenewal(null, "expired", response.message));
            }
            if (!response.isSuccess()) {
                // Any other failed answer, such as no reply, opens renewal with the "unavailable"
                // reason instead.
                return onEventThread(() -> LicenseDialogs.showLicenseRenewal(null, "unavailable", response.message));
            }
            // Local licence data is refreshed only from a successful validation.
            LicenseClient.refreshFromResponse(response);
            return true;
        } catch (Exception exception) {
            // Any exception, including one thrown inside a dialog or an interrupted wait, fails
            // the gate, and main then exits with status 0.
            return false;
        }
    }

    private static boolean onEventThread(BooleanSupplier dialog) throws Exception {
        // A one-element array, because the lambda cannot assign a local variable of this method.
        boolean[] answer = {false};
        // invokeAndWait blocks this thread until the dialog's answer is stored.
        SwingUtilities.invokeAndWait(() -> answer[0] = dialog.getAsBoolean());
        return answer[0];
    }

    /**
     * Builds and shows the main window. Called on the event thread once the user has signed in.
     */
    static void openMainWindow(boolean minimized) {
        JFrame frame = new JFrame("REX Protection");
        // Closing is left to the listener below, which either hides the window or exits.
        frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent event) {
                // With tray.close the close button only hides the window; Exit in the tray quits.
                if (trayIcon != null && Boolean.parseBoolean(setting("tray.close", "true"))) frame.setVisible(false);
                else exit();
            }
        });
        URL iconUrl = Main.class.getResource("/icons/png/rex-brand-64.png");
        // A missing icon resource leaves the platform's default window icon.
        if (iconUrl != null) frame.setIconImage(new ImageIcon(iconUrl).getImage());

        sidebar = new JPanel();
        sidebar.setLayout(new BoxLayout(sidebar, BoxLayout.Y_AXIS));
        sidebar.setBorder(new EmptyBorder(12, 10, 12, 10));
        for (Map.Entry<String, Map<String, Supplier<JComponent>>> section : sections.entrySet()) {
            JLabel sectionLabel = new JLabel(section.getKey().toUpperCase());
            sectionLabel.setFont(FontManager.defaultFont(Font.BOLD, 11));
            sectionLabel.setBorder(new EmptyBorder(12, 6, 4, 6));
            sectionLabels.put(section.getKey(), sectionLabel);
            sidebar.add(sectionLabel);
            // Buttons follow the insertion order of each section map.
            for (String label : section.getValue().keySet()) {
                JButton button = new JButton(label);
                button.setHorizontalAlignment(JButton.LEFT);
                button.setFocusPainted(false);
                button.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));
                button.setAlignmentX(Component.LEFT_ALIGNMENT);
                // Each button captures its own label, so one click opens that screen through
                // showScreen.
                button.addActionListener(e -> showScreen(label));
                navButtons.put(label, button);
                sidebar.add(button);
                sidebar.add(Box.createVerticalStrut(3));
            }
        }
        JScrollPane sidebarScroll = new JScrollPane(sidebar);
        // Sets the sidebar width; the scroll pane lets a long sidebar scroll when the window is
        // short.
        sidebarScroll.setPreferredSize(new Dimension(230, 600));
        sidebarScroll.setBorder(BorderFactory.createEmptyBorder());
        UiSupport.styleScrollPane(sidebarScroll, 18);

        screenTitle = new JLabel("REX Protection");
        screenTitle.setFont(FontManager.defaultFont(Font.BOLD, 16));
        // Starts in the current mode; its text names the mode a click switches to, so it reads
        // "Light mode" while dark.
        JToggleButton themeSwitch = new JToggleButton("Light mode", lightMode);
        themeSwitch.addActionListener(e -> {
            setLightMode(themeSwitch.isSelected());
            themeSwitch.setText(lightMode ? "Dark mode" : "Light mode");
        });
        JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        actions.setOpaque(false);
        actions.add(themeSwitch);
        JLabel licenseStatus = new JLabel();
        licenseStatus.setForeground(MUTED_TEXT_COLOR);
        licenseStatus.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        LicenseDialogs.bindStatusLabel(licenseStatus);
        licenseStatus.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                // Without an activation this opens Activation Setup, and declining it ends REX.
                if (!LicenseDialogs.requireLicenseDetails(frame)) exit();
            }
        });
        JButton support = new JButton("Support");
        support.addActionListener(e -> LicenseDialogs.showSupport(frame));
        // The bell's text is the badge UpdateCenter sets: "•" while a notice or update waits.
        JButton bell = new JButton(new Icon() {
            @Override public int getIconWidth() { return 16; }
            @Override public int getIconHeight() { return 16; }
            @Override public void paintIcon(Component c, Graphics g, int x, int y) {
                g.setColor(c.getForeground());
                // Draws the bell from filled shapes in the button's foreground colour: the rounded
                // top, the body, the rim and the clapper below it.
                g.fillArc(x + 3, y + 1, 10, 14, 0, 180);
                g.fillRect(x + 3, y + 8, 10, 4);
                g.fillRect(x + 1, y + 12, 14, 2);
                g.fillOval(x + 6, y + 13, 4, 3);
            }
        });
        bell.setToolTipText("Notifications");
        // The bell itself is passed to schedulePeriodicCheck further down, so the periodic check
        // can update its badge.
        bell.addActionListener(e -> UpdateCenter.showNotifications(frame));
        JButton updates = new JButton("Check for updates");
        updates.addActionListener(e -> UpdateCenter.showUpdateCheck(frame));
        actions.add(licenseStatus);
        actions.add(support);
        actions.add(bell);
        actions.add(updates);
        JPanel topBar = new JPanel(new BorderLayout());
        topBar.setOpaque(false);
        topBar.setBorder(new EmptyBorder(10, 16, 10, 16));
        topBar.add(screenTitle, BorderLayout.WEST);
        topBar.add(actions, BorderLayout.EAST);

        // The welcome card is added first under the empty name, so CardLayout shows it until a
        // screen is chosen.
        contentPanel = new JPanel(new CardLayout());
        JLabel welcome = new JLabel("Choose a screen in the sidebar.", JLabel.CENTER);
        welcome.setForeground(MUTED_TEXT_COLOR);
        contentPanel.add(welcome, "");

        JPanel root = new JPanel(new BorderLayout());
        root.add(topBar, BorderLayout.NORTH);
        root.add(sidebarScroll, BorderLayout.WEST);
        root.add(contentPanel, BorderLayout.CENTER);
        frame.setContentPane(root);
        frame.setSize(UiSupport.preferredWindowSize(frame, 1360, 860, 980, 640, 24));
        frame.setLocationRelativeTo(null);
        // mainFrame must be set before applyWindowColors, which returns at once while it is null.
        mainFrame = frame;
        applyWindowColors();
        // Runs after the sidebar is built, because refreshNavVisibility returns early while
        // sidebar is null.
        refreshNavVisibility();
        // The tray is installed before the window is shown, so the close listener already sees
        // trayIcon.
        installTray();
        watchUsbDrives();
        frame.setVisible(true);
        UpdateCenter.schedulePeriodicCheck(frame, bell);
        // Iconified only after being shown, so the frame exists on screen and then goes to the
        // taskbar.
        if (minimized) frame.setExtendedState(Frame.ICONIFIED);
    }

    /**
     * Opens a sidebar screen, building it on its first open.
     */
    static JComponent showScreen(String label) {
        // A screen built earlier is reused, so its state lives on between visits.
        JComponent screen = openScreens.get(label);
        // Only a vault already built is unlocked here; a new one is created by its supplier below.
        if (screen instanceof PasswordManagerPanel vault) vault.unlockIfLocked();
        if (screen == null) {
            for (Map<String, Supplier<JComponent>> section : sections.values()) {
                // The supplier is called only on the first open of the label.
                if (section.containsKey(label)) screen = section.get(label).get();
            }
            // An unknown label changes nothing and returns null, which bringToFront's callers
            // treat as no screen.
            if (screen == null) return null;
            openScreens.put(label, screen);
            contentPanel.add(screen, label);
            // Only light mode needs this call, since applyTheme just passes the current mode to
            // screens that keep their own palette.
            if (lightMode) applyTheme(screen);
        }
        ((CardLayout) contentPanel.getLayout()).show(contentPanel, label);
        screenTitle.setText(label);
        contentPanel.revalidate();
        contentPanel.repaint();
        return screen;
    }

    public static boolean isLightMode() {
        return lightMode;
    }

    public static JFrame getMainFrame() {
        return mainFrame;
    }

    /**
     * Flips the shared Light/Dark mode and re-themes the open screens that keep their own palette;
     * the others read isLightMode() when they paint.
     */
    static void setLightMode(boolean light) {
        lightMode = light;
        // Only screens already built are re-themed; a screen opened later gets light mode when it
        // is built in showScreen.
        for (JComponent screen : openScreens.values()) applyTheme(screen);
        applyWindowColors();
    }

    private static void applyTheme(JComponent screen) {
        // Only these four screen types are re-themed; any other screen is left unchanged here.
        if (screen instanceof ThreatScannerPanel panel) panel.applyTheme(lightMode);
        else if (screen instanceof UserManagementPanel panel) panel.applyTheme(lightMode);
        else if (screen instanceof UsbBlockerPanel panel) panel.applyTheme(lightMode);
        else if (screen instanceof PromptBuilderPanel panel) panel.setLightMode(lightMode);
    }

    private static void applyWindowColors() {
        if (mainFrame == null) return;
        // Background for the content area, panel colour for the window and sidebar, and text
        // colour for the title, chosen by the current mode.
        Color background = lightMode ? new Color(244, 248, 253) : new Color(4, 13, 25);
        Color panel = lightMode ? Color.WHITE : new Color(7, 21, 37);
        Color text = lightMode ? new Color(20, 42, 73) : TEXT_COLOR;
        mainFrame.getContentPane().setBackground(panel);
        contentPanel.setBackground(background);
        sidebar.setBackground(panel);
        screenTitle.setForeground(text);
        // Section headings use the accent colour in light mode and the muted colour in dark mode.
        for (JLabel label : sectionLabels.values()) label.setForeground(lightMode ? ACCENT_COLOR : MUTED_TEXT_COLOR);
        for (JButton button : navButtons.values()) button.setForeground(Color.WHITE);
        mainFrame.repaint();
    }

    /**
     * Hides each sidebar entry whose Module Access is turned off, and a section with none left.
     */
    public static void refreshNavVisibility() {
        // Before the window exists there is nothing to hide.
        if (sidebar == null) return;
        for (Map.Entry<String, Map<String, Supplier<JComponent>>> section : sections.entrySet()) {
            boolean any = false;
            for (String label : section.getValue().keySet()) {
                boolean visible = StartupManager.isModuleAccessible(label);
                // Every label in sections has a button from openMainWindow, so this lookup is not
                // null once the sidebar exists.
                navButtons.get(label).setVisible(visible);
                // A section label stays visible while at least one of its entries is accessible.
                any |= visible;
            }
            sectionLabels.get(section.getKey()).setVisible(any);
        }
        sidebar.revalidate();
        sidebar.repaint();
    }

    static boolean isNavVisible(String label) {
        JButton button = navButtons.get(label);
        // An unknown label, or any label before the window is built, counts as hidden.
        return button != null && button.isVisible();
    }

    public static void openFolderProtection(Path path) {
        JComponent screen = bringToFront("Folder Protection");
        if (screen instanceof FolderProtectionPanel panel) panel.addFolderFromExplorer(path);
    }

    public static void openFileProtection(Path path) {
        JComponent screen = bringToFront("File Protection");
        if (screen instanceof FileProtectionPanel panel) panel.addFileFromExplorer(path);
    }

    /**
     * Nothing opens before sign-in, so a path that arrives then is ignored.
     */
    private static JComponent bringToFront(String label) {
        JFrame frame = mainFrame;
        // Paths arriving before sign-in, or for a module whose access is off, are dropped here.
        if (frame == null || !StartupManager.isModuleAccessible(label)) return null;
        frame.setVisible(true);
        // Clears only the ICONIFIED bit, keeping maximization: a state of 7 (maximized, 6, plus
        // iconified, 1) becomes 6.
        frame.setExtendedState(frame.getExtendedState() & ~Frame.ICONIFIED);
        frame.toFront();
        return showScreen(label);
    }

    /**
     * Reads an engine's real state; an unknown module or a failed read counts as off.
     */
    public static boolean isProtectionEnabled(String module) {
        try {
            switch (module) {
                case "AI Protection":
                    // A module counts as on when at least one provider is blocked, so a partly
                    // blocked set reads as on.
                    for (AiHostsBlocker.Provider provider : AiHostsBlocker.providers()) {
                        if (AiHostsBlocker.isBlocked(provider.id())) return true;
                    }
                    return false;
                case "Cloud Protection":
                    // On when any cloud entry's blocked state is true.
                    return CloudProtection.blockedStates().containsValue(true);
                case "Social Protection":
                    return SocialProtection.blockedStates().containsValue(true);
                case "Email Protection":
                    for (String[] row : EmailProtectionPanel.providers) {
                        if (EmailProviderBlocker.isHostsBlocked(row[0])) return true;
                    }
                    return false;
                case "USB Protection":
                    // Only the BLOCKED policy state counts as on; any other state counts as off.
                    return UsbEngine.readPolicyState() == UsbEngine.PolicyState.BLOCKED;
                case "Website Protection":
                    return WebsiteProtection.isProtectionEnabled();
                default:
                    return false;
            }
        } catch (Exception exception) {
            return false;
        }
    }

    private static void setProtection(String module, boolean enabled) throws Exception {
        switch (module) {
            case "AI Protection" -> {
                if (enabled) AiHostsBlocker.blockAll();
                else AiHostsBlocker.unblockAll();
            }
            case "Cloud Protection" -> {
                if (enabled) CloudProtection.enableAll();
                else CloudProtection.disableAll();
            }
            case "Social Protection" -> SocialProtection.setBlocked(SocialProtection.listPlatforms(), enabled);
            case "Email Protection" -> EmailProviderBlocker.applyBulkPolicy(EmailProtectionPanel.providers, enabled);
            case "USB Protection" -> UsbEngine.setStorageBlocked(enabled);
            case "Website Protection" -> WebsiteProtection.setProtectionEnabled(enabled);
            // An unknown module is ignored, so toggleProtection then reads it back as off.
            default -> { }
        }
    }

    static void addProtectionToggle(String module, JToggleButton toggle) {
        // A HashSet, so registering the same toggle twice keeps one entry.
        protectionToggles.computeIfAbsent(module, key -> new HashSet<>()).add(toggle);
    }

    /**
     * Turns one engine on or off off the event thread, then shows its real state on the toggle
     * and on every Settings toggle of that engine.
     */
    public static void toggleProtection(String module, boolean enabled, JToggleButton toggle) {
        // The caller's toggle is disabled until the result arrives, which blocks a repeat click
        // while the change runs.
        if (toggle != null) toggle.setEnabled(false);
        // Changes run one after another on the single controller thread, in the order they were
        // queued.
        protectionExecutor.execute(() -> {
            try {
                setProtection(module, enabled);
            } catch (Exception exception) {
                // A failed change is only logged; the state is still read back so the toggles show
                // what really happened.
                System.err.println("REX " + module + " change failed: " + exception.getMessage());
            }
            // Read on the background thread, since the checks may block.
            boolean state = isProtectionEnabled(module);
            SwingUtilities.invokeLater(() -> {
                // A module with no registered Settings toggles updates nothing here.
                for (JToggleButton shown : protectionToggles.getOrDefault(module, Set.of())) {
                    shown.setSelected(state);
                    shown.setText(state ? "ON" : "OFF");
                }
                // The tray, applyAllProtections and refreshToggleState pass null, so only the
                // registered toggles change.
                if (toggle == null) return;
                toggle.setSelected(state);
                toggle.setText(state ? "ON" : "OFF");
                toggle.setEnabled(true);
            });
        });
    }

    public static void applyAllProtections(boolean enabled) {
        // Queues one change per module in PROTECTION_MODULES order; they run one by one on the
        // controller thread.
        for (String module : PROTECTION_MODULES) toggleProtection(module, enabled, null);
    }

    /**
     * StartupManager schedules this as a module's automatic start: it turns that engine on.
     */
    public static void refreshToggleState(String module) {
        // Always passes true, so the module is turned on and not only re-read.
        toggleProtection(module, true, null);
    }

    /**
     * The path of the installed executable, which StartupManager's shortcut and the timer's
     * scheduled task start.
     */
    static String getAppExecutablePath() {
        try {
            // The location of the code: a jar file, or a directory of classes.
            File source = new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            File application = source.isFile() ? source.getParentFile() : source;
            File rootCandidate = application == null ? null : application.getParentFile();
            // For a jar in a folder named app, the result is the executable file in that folder's
            // parent: a jar at root/app/x.jar gives root plus the executable name. Otherwise the
            // file is looked up in the working directory.
            if (rootCandidate != null && "app".equalsIgnoreCase(application.getName())) return new File(rootCandidate, "SolbeZa.exe").getAbsolutePath();
            return new File("SolbeZa.exe").getAbsolutePath();
        } catch (Exception ignored) { return new File("SolbeZa.exe").getAbsolutePath(); }
    }

    /**
     * The tray icon: open the window, turn each engine on or off (behind the PIN when tray.pin is
     * set) and exit. Only when the system has a tray and tray.enabled is on.
     */
    private static void installTray() {
        // Both the tray.enabled setting and tray support on the system are required; without them
        // trayIcon stays null.
        if (!SystemTray.isSupported() || !Boolean.parseBoolean(setting("tray.enabled", "true"))) return;
        PopupMenu menu = new PopupMenu();
        MenuItem open = new MenuItem("Open REX Protection");
        // The Swing work is queued to the event thread before the window is shown.
        open.addActionListener(e -> SwingUtilities.invokeLater(() -> {
            mainFrame.setVisible(true);
            mainFrame.setExtendedState(Frame.NORMAL);
            mainFrame.toFront();
        }));
        menu.add(open);
        menu.addSeparator();
        for (String module : PROTECTION_MODULES) {
            // Two items per module, ON and OFF, so the menu has twelve module entries for the six
            // modules.
            for (boolean enabled : new boolean[]{true, false}) {
                MenuItem item = new MenuItem(module + (enabled ? " ON" : " OFF"));
                item.addActionListener(e -> SwingUtilities.invokeLater(() -> {
                    // The PIN prompt runs on the event thread and the change is queued only after
                    // it passes.
                    if (trayActionAllowed()) toggleProtection(module, enabled, null);
                }));
                menu.add(item);
            }
        }
        menu.addSeparator();
        MenuItem exit = new MenuItem("Exit");
        exit.addActionListener(e -> exit());
        menu.add(exit);
        URL iconUrl = Main.class.getResource("/icons/png/rex-brand-24.png");
        // A missing icon resource falls back to a blank 16 by 16 transparent image.
        Image image = iconUrl != null ? new ImageIcon(iconUrl).getImage() : new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        TrayIcon icon = new TrayIcon(image, "REX Protection", menu);
        icon.setImageAutoSize(true);
        icon.addActionListener(e -> SwingUtilities.invokeLater(() -> mainFrame.setVisible(true)));
        try {
            SystemTray.getSystemTray().add(icon);
            // Set only after a successful add, so a failed add leaves close behaving as exit.
            trayIcon = icon;
        } catch (AWTException exception) {
            System.err.println("REX tray unavailable: " + exception.getMessage());
        }
    }

    /**
     * Polls the USB drive list off the event thread and opens the USB scan dialog for each drive
     * that arrives while the window runs, when notify.usb is on. Drives present at the first poll
     * are not new, and a drive that leaves counts as new when it comes back.
     */
    private static void watchUsbDrives() {
        // A second call, such as a second openMainWindow, does not start a second poller.
        if (usbWatcher != null) return;
        usbWatcher = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "REX-USB-Watcher");
            thread.setDaemon(true);
            return thread;
        });
        Set<Path> known = new HashSet<>();
        boolean[] firstPoll = {true};
        // The first poll runs at once and each later one 3 seconds after the previous finished.
        usbWatcher.scheduleWithFixedDelay(() -> {
            // An escaping exception would cancel every later poll.
            try {
                List<Path> drives = UsbDrives.findUsbDrives();
                for (Path drive : drives) {
                    // add returns false for a drive already known. Example: first poll finds E
                    // (known, no dialog); next poll finds E and F, so a dialog opens for F; a poll
                    // with only F drops E from known, and E counts as new when it returns.
                    if (known.add(drive) && !firstPoll[0] && Boolean.parseBoolean(setting("notify.usb", "true"))) {
                        SwingUtilities.invokeLater(() -> UsbScanDialog.open(mainFrame, drive));
                    }
                }
                // Drives that left are forgotten here, which makes them new again on their return.
                known.retainAll(drives);
                // Cleared only after a successful poll, so if the first poll fails the next one is
                // still treated as the first.
                firstPoll[0] = false;
            } catch (Exception exception) {
                System.err.println("REX USB watch failed: " + exception.getMessage());
            }
        }, 0, 3, TimeUnit.SECONDS);
    }

    private static boolean trayActionAllowed() {
        // The PIN is asked unless tray.pin is explicitly false.
        if (!Boolean.parseBoolean(setting("tray.pin", "true"))) return true;
        JPasswordField pin = new JPasswordField(6);
        int answer = DialogStyler.showTypedDialog(null, new Object[]{"Enter your REX PIN", pin}, "REX Protection",
                javax.swing.JOptionPane.OK_CANCEL_OPTION, javax.swing.JOptionPane.QUESTION_MESSAGE);
        // Cancel or closing the dialog refuses the action without any error message.
        if (answer != javax.swing.JOptionPane.OK_OPTION) return false;
        if (LoginScreen.verifyPin(pin.getPassword())) return true;
        DialogStyler.showError(null, "Incorrect PIN.");
        return false;
    }

    /**
     * Ends the process: the ad blocker's local server and the schedulers would keep it alive.
     */
    private static void exit() {
        // The tray icon is removed before exiting so it does not stay in the tray.
        if (trayIcon != null) SystemTray.getSystemTray().remove(trayIcon);
        System.exit(0);
    }

    /**
     * A setting as SettingsPanel shows it, with its default when unset.
     */
    private static String setting(String key, String fallback) {
        // The fallback applies only when the key is absent from the loaded settings.
        return StartupManager.loadSettings().getProperty(key, fallback);
    }

    /**
     * The coloured button that ServicesPanel and the shutdown timer use.
     */
    static final class ActionButton extends JButton { private final Color buttonColor; ActionButton(String text, Color color, boolean primary) { super(text); this.buttonColor=color; setForeground(TEXT_COLOR); setFocusPainted(false); setBorderPainted(false); setContentAreaFilled(true); setOpaque(true); setBackground(color); setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 12)); } }
}
