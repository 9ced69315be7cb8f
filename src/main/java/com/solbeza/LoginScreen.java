/*
 * Builds and runs an undecorated Swing sign-in window that accepts either a four-digit PIN or a
 * username and password, and calls the supplied callback with true once either matches what is
 * stored. Credentials live in this package's user Preferences node as SHA-256 hex digests, with
 * the username kept as plain text, and built-in defaults apply when no key is present. A
 * CardLayout swaps the PIN and password views, and the static pinMode flag tells the window-wide
 * digit and Backspace bindings whether the PIN view is showing. Ctrl+D opens a chain of modal
 * dialogs that, after a separate password check, overwrite the stored PIN or the username and
 * password.
 */
package com.solbeza;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/** Login window with PIN and username/password sign-in plus developer credential recovery. */
public final class LoginScreen {
    /**
     * Each default applies only when its preference key is absent; the PIN and password defaults
     * are hashed on every lookup rather than written anywhere.
     */
    private static final String DEFAULT_PIN = "1234";
    private static final String DEFAULT_USERNAME = "admin";
    private static final String DEFAULT_PASSWORD = "123456";
    /**
     * Opened by both support buttons, and shown as text when a browser cannot be launched.
     */
    private static final String SUPPORT_URL = "https://vendor.example/support/";
    /**
     * Hex SHA-256 digest that the developer recovery dialog compares the hash of the trimmed entry
     * against.
     */
    private static final String DEVELOPER_PASSWORD_HASH =
            "fd6a9aca8bb3866b9258951d1764f7d679ea81b244f602037a98a268cd210431";
    /**
     * Per-user preferences node for this class's package; every read and write of the stored
     * username and digests goes through it, under the three keys below.
     */
    private static final Preferences PREFERENCES = Preferences.userNodeForPackage(LoginScreen.class);
    /**
     * Holds the lowercase hex SHA-256 of the PIN; it is absent until a PIN is saved through the
     * reset dialog, and until then getStoredPinHash hashes DEFAULT_PIN instead.
     */
    private static final String PIN_HASH_KEY = "login.pin.sha256";
    private static final String USERNAME_KEY = "login.username";
    private static final String PASSWORD_HASH_KEY = "login.password.sha256";
    private static final Color TEXT_DARK = new Color(26, 48, 69);
    private static final Color TEXT_MUTED = new Color(75, 99, 122);
    private static final Color ACCENT_DARK = new Color(0, 105, 160);
    /**
     * True while the PIN card is shown and false on the password card, read by the window-wide key
     * bindings. Every write here happens on the Swing event thread, in buildLoginWindow and the
     * two mode-switch buttons.
     */
    private static volatile boolean pinMode = true;

    private static final Color BACKGROUND_BASE = new Color(3, 10, 24);
    private static final Color PANEL_FILL = new Color(5, 20, 39, 246);
    private static final Color FIELD_FILL = new Color(12, 35, 58, 238);
    private static final Color TEXT_PRIMARY = new Color(241, 247, 255);
    private static final Color TEXT_SECONDARY = new Color(160, 186, 211);
    private static final Color ACCENT_CYAN = new Color(43, 202, 255);
    private static final Color BUTTON_BLUE = new Color(23, 124, 222);
    private static final Color BORDER_BLUE = new Color(67, 185, 245, 130);
    private static final Color ERROR_PINK = new Color(255, 112, 139);
    private static final boolean DEBUG_MODE = false;

    private LoginScreen() {}

    /**
     * Returns at once; the window is built later on the Swing event thread. The callback only ever
     * receives true, and only after the login frame has been disposed; a failed attempt never
     * calls it.
     */
    public static void show(Consumer<Boolean> onSuccess) {
        SwingUtilities.invokeLater(() -> buildLoginWindow(onSuccess));
    }

    private static void buildLoginWindow(Consumer<Boolean> onSuccess) {
        // Reset because the flag is static: a second call to show after a session ended on the
        // password card would otherwise start with the digit bindings disabled.
        pinMode = true;
        JFrame frame = new JFrame();
        frame.setUndecorated(true);
        // Closing the frame through a WINDOW_CLOSING event, which the title bar's close button
        // sends, ends the JVM; the frame.dispose() after a successful login does not.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setResizable(false);
        Rectangle bounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        // Fits the window inside the usable screen area with 12 px to spare on each side, capped
        // at 940 by 620. A 1366×728 work area gives 940×620, and an 800×600 area gives 776×576.
        // The max(1, …) keeps the size positive on a tiny screen.
        int width = Math.min(940, Math.max(1, bounds.width - 24));
        int height = Math.min(620, Math.max(1, bounds.height - 24));
        // The minimum size never exceeds the chosen size: with the 776×576 example the minimum
        // becomes 760×500, and on a smaller screen it shrinks to the window's own size.
        frame.setMinimumSize(new Dimension(Math.min(760, width), Math.min(500, height)));
        frame.setSize(width, height);
        frame.setIconImage(loadImage("/icons/png/rex-mark.png"));
        BackgroundPanel background = new BackgroundPanel(loadImage("/backgrounds/rex-purple-aurora.jpg"));
        background.setLayout(new BorderLayout(12, 0));
        background.setBorder(new EmptyBorder(10, 12, 10, 12));

        JPanel brand = createBrandPanel();
        brand.setPreferredSize(new Dimension(270, 500));
        background.add(brand, BorderLayout.WEST);

        CardPanel card = new CardPanel();
        card.setLayout(new BorderLayout(0, 7));
        card.setBorder(new EmptyBorder(15, 18, 13, 18));

        JPanel titleBar = createTitleBar(frame, "Rex Protection — Secure Login");
        JPanel header = new JPanel(new BorderLayout(12, 0));
        header.setOpaque(false);
        JPanel titleBlock = new JPanel();
        titleBlock.setOpaque(false);
        titleBlock.setLayout(new BoxLayout(titleBlock, BoxLayout.Y_AXIS));
        JLabel title = createLabel("Welcome Back", 22, Font.BOLD, TEXT_PRIMARY);
        JLabel subtitle = createLabel("Enter your PIN to access Rex Protection", 12, Font.PLAIN, TEXT_SECONDARY);
        subtitle.setBorder(new EmptyBorder(6, 0, 0, 0));
        titleBlock.add(title);
        titleBlock.add(subtitle);
        header.add(titleBlock, BorderLayout.CENTER);
        card.add(header, BorderLayout.NORTH);

        CardLayout cardLayout = new CardLayout();
        JPanel loginCards = new JPanel(cardLayout);
        loginCards.setOpaque(false);
        JLabel status = createLabel(" ", 11, Font.PLAIN, TEXT_SECONDARY);
        status.setPreferredSize(new Dimension(100, 18));
        status.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Both card builders receive the same CardLayout, card container and status label, so
        // either view can switch to the other and write messages to the one shared line under the
        // cards.
        JPanel pinPanel = createPinPanel(frame, onSuccess, cardLayout, loginCards, status);
        JPanel usernamePanel = createPasswordPanel(frame, onSuccess, cardLayout, loginCards, status);
        // Add order matters: the PIN panel is component 0 and the password panel component 1, and
        // the mode-switch buttons and focusUsernameField look them up by those indexes.
        loginCards.add(pinPanel, "PIN");
        loginCards.add(usernamePanel, "PASSWORD");
        cardLayout.show(loginCards, "PIN");

        JPanel body = new JPanel(new BorderLayout(0, 8));
        body.setOpaque(false);
        body.add(loginCards, BorderLayout.CENTER);
        body.add(status, BorderLayout.SOUTH);
        card.add(body, BorderLayout.CENTER);

        JPanel footer = new JPanel(new BorderLayout(12, 0));
        footer.setOpaque(false);
        JButton forgotPin = new JButton("Forgot PIN?");
        styleLinkButton(forgotPin);
        // Forgot PIN only issues a reference ID and offers the support link; it changes no stored
        // credential.
        forgotPin.addActionListener(event -> showForgotPin(frame));
        footer.add(forgotPin, BorderLayout.WEST);
        JButton developerSupport = new JButton("Official Support");
        styleLinkButton(developerSupport);
        developerSupport.addActionListener(event -> openSupport(frame, status));
        footer.add(developerSupport, BorderLayout.EAST);
        card.add(footer, BorderLayout.SOUTH);
        background.add(card, BorderLayout.CENTER);

        JPanel shell = new JPanel(new BorderLayout(0, 0));
        shell.setBackground(BACKGROUND_BASE);
        shell.setBorder(BorderFactory.createLineBorder(BORDER_BLUE, 1));
        shell.add(titleBar, BorderLayout.NORTH);
        shell.add(background, BorderLayout.CENTER);

        frame.setContentPane(shell);
        // Enter fires the PIN view's login button at first; the mode-switch buttons repoint the
        // default button whenever the visible card changes.
        frame.getRootPane().setDefaultButton(findLoginButton(pinPanel));
        // Installs the digit, Backspace and Ctrl+D bindings on the root pane; the digit bindings
        // write into the PIN cells that createPinPanel has already stored in pinPanel's client
        // properties.
        installKeyBindings(frame, pinPanel, status);
        // Centres the window in the work area; max(0, …) stops a window wider or taller than the
        // area from being pushed above or left of it.
        frame.setLocation(
                bounds.x + Math.max(0, (bounds.width - width) / 2),
                bounds.y + Math.max(0, (bounds.height - height) / 2));
        frame.setVisible(true);
        frame.toFront();
        frame.requestFocus();
        // Deferred so it runs after the window is shown, giving the window a focus owner without
        // putting focus on a button. The PIN cells and keypad buttons cannot take focus
        // themselves.
        SwingUtilities.invokeLater(frame.getRootPane()::requestFocusInWindow);
    }

    /**
     * Used for both the login frame and every dialog, so the close button and dragging act on
     * whichever window is passed in.
     */
    private static JPanel createTitleBar(Window modalWindow, String text) {
        // Custom title bar with gradient, close button and window dragging.
        JPanel titleBar = new JPanel(new BorderLayout(8, 0)) {
            @Override
            protected void paintComponent(Graphics graphics) {
                // Paints a diagonal dark gradient over the whole bar, then a 2 px accent line
                // along the bottom edge. super.paintComponent runs last and, because the bar is
                // set non-opaque below, does not fill over the gradient.
                Graphics2D g = (Graphics2D) graphics.create();
                g.setRenderingHint(
                        RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
                g.setPaint(new GradientPaint(
                        0f, 0f, new Color(4, 20, 57),
                        getWidth(), getHeight(), new Color(65, 12, 102)));
                g.fillRect(0, 0, getWidth(), getHeight());
                g.setPaint(new GradientPaint(
                        0f, getHeight() - 2f, new Color(0, 210, 255),
                        getWidth(), getHeight() - 2f, new Color(204, 54, 255)));
                g.fillRect(0, getHeight() - 2, getWidth(), 2);
                g.dispose();
                super.paintComponent(graphics);
            }
        };
        titleBar.setBorder(new EmptyBorder(2, 9, 2, 6));
        titleBar.setPreferredSize(new Dimension(100, 30));
        titleBar.setOpaque(false);

        JLabel icon = new JLabel(new ImageIcon(
                loadImage("/icons/png/rex-mark.png").getScaledInstance(16, 16, Image.SCALE_SMOOTH)));
        JLabel label = createLabel(text, 11, Font.PLAIN, TEXT_SECONDARY);
        JPanel identity = new JPanel(new FlowLayout(FlowLayout.LEFT, 7, 3));
        identity.setOpaque(false);
        identity.add(icon);
        identity.add(label);
        titleBar.add(identity, BorderLayout.WEST);

        JButton close = new JButton("×");
        close.setFont(new Font("SansSerif", Font.BOLD, 19));
        close.setForeground(TEXT_PRIMARY);
        close.setBackground(new Color(118, 39, 54));
        close.setOpaque(true);
        close.setFocusPainted(false);
        close.setBorder(BorderFactory.createEmptyBorder(0, 0, 2, 0));
        close.setPreferredSize(new Dimension(31, 24));
        close.setToolTipText("Close Rex Protection login");
        close.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // Hovering brightens the close button's red, and leaving restores the base shade.
        close.addMouseListener(new MouseAdapter() {
            @Override public void mouseEntered(MouseEvent event) {
                close.setBackground(new Color(184, 51, 69));
            }

            @Override public void mouseExited(MouseEvent event) {
                close.setBackground(new Color(118, 39, 54));
            }
        });
        // Sends WINDOW_CLOSING rather than calling dispose, so the window's own close operation
        // applies: exit for the login frame, dispose for dialogs made by createDialog.
        close.addActionListener(event -> modalWindow.dispatchEvent(
                new java.awt.event.WindowEvent(modalWindow, java.awt.event.WindowEvent.WINDOW_CLOSING)));
        titleBar.add(close, BorderLayout.EAST);

        MouseAdapter dragHandler = new MouseAdapter() {
            // Offset from the window's top-left corner to the cursor at the moment of the press,
            // kept for the whole drag.
            private Point pressedAt;

            @Override public void mousePressed(MouseEvent event) {
                Point screen = event.getLocationOnScreen();
                // Example: with the window at (100, 50), a press at screen point (130, 60) stores
                // the offset (30, 10).
                pressedAt = new Point(screen.x - modalWindow.getX(), screen.y - modalWindow.getY());
            }

            @Override public void mouseDragged(MouseEvent event) {
                // A drag with no recorded press is ignored.
                if (pressedAt == null) {
                    return;
                }
                Point screen = event.getLocationOnScreen();
                // Keeps the stored offset, so moving the cursor from (130, 60) to (230, 160) moves
                // the window to (200, 150).
                modalWindow.setLocation(screen.x - pressedAt.x, screen.y - pressedAt.y);
            }
        };
        titleBar.addMouseListener(dragHandler);
        titleBar.addMouseMotionListener(dragHandler);
        // Child components get the drag handler too, so the whole bar can move the window.
        identity.addMouseListener(dragHandler);
        identity.addMouseMotionListener(dragHandler);
        icon.addMouseListener(dragHandler);
        icon.addMouseMotionListener(dragHandler);
        label.addMouseListener(dragHandler);
        label.addMouseMotionListener(dragHandler);
        styleLabels(titleBar);
        return titleBar;
    }

    /**
     * Walks only one level of nested panels and recolours labels that carry no ImageIcon, so the
     * text label gets the secondary colour while the 16 px mark is left alone; labels deeper down
     * are not visited.
     */
    private static void styleLabels(JPanel titleBar) {
        titleBar.setBackground(new Color(4, 20, 57));
        for (Component component : titleBar.getComponents()) {
            if (component instanceof JPanel identity) {
                for (Component child : identity.getComponents()) {
                    if (child instanceof JLabel label
                            && !(label.getIcon() instanceof ImageIcon)) {
                        label.setForeground(TEXT_SECONDARY);
                    }
                }
            }
        }
        titleBar.repaint();
    }

    /**
     * Builds the left-hand column from top to bottom: logo, two-colour title row, tagline, a 2×2
     * feature grid and a footer line. The vertical glue before the footer takes the spare height,
     * so the footer sits at the bottom.
     */
    private static JPanel createBrandPanel() {
        JPanel brand = new JPanel();
        brand.setOpaque(false);
        brand.setLayout(new BoxLayout(brand, BoxLayout.Y_AXIS));
        brand.setBorder(new EmptyBorder(8, 4, 2, 4));

        JLabel symbol = new JLabel(new ImageIcon(loadImage("/icons/png/rex-mark.png")
                .getScaledInstance(82, 82, Image.SCALE_SMOOTH)));
        symbol.setAlignmentX(Component.CENTER_ALIGNMENT);
        brand.add(symbol);
        brand.add(Box.createVerticalStrut(8));
        JPanel titleRow = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        titleRow.setOpaque(false);
        JLabel rex = createLabel("REX", 24, Font.BOLD, TEXT_PRIMARY);
        JLabel protection = createLabel(" PROTECTION", 24, Font.BOLD, ACCENT_CYAN);
        titleRow.add(rex);
        titleRow.add(protection);
        titleRow.setAlignmentX(Component.CENTER_ALIGNMENT);
        titleRow.setPreferredSize(new Dimension(260, 34));
        // Caps the row's height so BoxLayout does not give it extra vertical space; it can still
        // widen.
        titleRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));
        brand.add(titleRow);
        JLabel tagline = createLabel("Your Privacy. Our Protection.", 14, Font.PLAIN, TEXT_SECONDARY);
        tagline.setAlignmentX(Component.CENTER_ALIGNMENT);
        tagline.setBorder(new EmptyBorder(4, 0, 16, 0));
        brand.add(tagline);

        JPanel featuresGrid = new JPanel(new GridLayout(2, 2, 10, 10));
        featuresGrid.setOpaque(false);
        featuresGrid.add(createFeatureTile("◈", "Virus & Threat", "Protection", new Color(46, 213, 255)));
        featuresGrid.add(createFeatureTile("◎", "Web & Social", "Protection", new Color(72, 230, 173)));
        featuresGrid.add(createFeatureTile("▣", "USB Security", "Control", new Color(227, 84, 255)));
        featuresGrid.add(createFeatureTile("☁", "AI & Cloud", "Protection", new Color(255, 164, 91)));
        // Caps the grid at 300×172 so the four tiles keep their size instead of stretching to fill
        // the column.
        featuresGrid.setMaximumSize(new Dimension(300, 172));
        brand.add(featuresGrid);
        brand.add(Box.createVerticalGlue());
        JLabel version = createLabel("Developed by Example Vendor  •  Rex Protection  v3.0.13", 10, Font.PLAIN, TEXT_SECONDARY);
        version.setAlignmentX(Component.CENTER_ALIGNMENT);
        version.setHorizontalAlignment(SwingConstants.CENTER);
        version.setBorder(new EmptyBorder(12, 0, 4, 0));
        brand.add(version);
        return brand;
    }

    /**
     * Returns a rounded translucent tile with a large accent-coloured glyph above two bold text
     * lines.
     */
    private static JPanel createFeatureTile(String icon, String line1, String line2, Color accent) {
        JPanel tile = new RoundedPanel(new Color(4, 20, 39, 188), new Color(88, 169, 225, 90), 16);
        tile.setLayout(new BoxLayout(tile, BoxLayout.Y_AXIS));
        tile.setBorder(new EmptyBorder(9, 10, 8, 8));
        JLabel iconLabel = createLabel(icon, 25, Font.BOLD, accent);
        JLabel first = createLabel(line1, 11, Font.BOLD, TEXT_PRIMARY);
        JLabel second = createLabel(line2, 11, Font.BOLD, TEXT_PRIMARY);
        tile.add(iconLabel);
        tile.add(Box.createVerticalStrut(5));
        tile.add(first);
        tile.add(second);
        return tile;
    }

    /**
     * The four cells are display-only. Digits reach them only through the keypad buttons here or
     * the root-pane bindings from installKeyBindings, and both paths fill the first empty cell.
     * The cell array and the switch button are published as client properties so those bindings
     * and the password card's back button can reach them.
     */
    private static JPanel createPinPanel(JFrame frame, Consumer<Boolean> onSuccess, CardLayout cardLayout, JPanel loginCards, JLabel status) {
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        // Glue above and below centers the PIN controls vertically.
        panel.add(Box.createVerticalGlue());

        JPanel modeRow = new JPanel(new BorderLayout());
        modeRow.setOpaque(false);
        modeRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 32));
        modeRow.add(createLabel("PIN LOGIN", 11, Font.BOLD, ACCENT_CYAN), BorderLayout.WEST);
        JButton switchMode = new JButton("Use Username & Password Instead  >");
        styleLinkButton(switchMode);
        switchMode.addActionListener(event -> {
            // Clears the flag first, so digit keys typed into the username or password fields no
            // longer also fill the hidden PIN cells.
            pinMode = false;
            cardLayout.show(loginCards, "PASSWORD");
            status.setText(" ");
            status.setForeground(TEXT_SECONDARY);
            // Component 1 is the password panel; its only GradientButton is the sign-in button,
            // which becomes the Enter target.
            frame.getRootPane().setDefaultButton(findLoginButton(loginCards.getComponent(1)));
            // Deferred so focus is requested after the card swap has made the username field
            // visible.
            SwingUtilities.invokeLater(() -> focusUsernameField(loginCards));
        });
        modeRow.add(switchMode, BorderLayout.EAST);
        panel.add(modeRow);
        panel.add(Box.createVerticalStrut(8));

        JPanel pinRow = new JPanel(new FlowLayout(FlowLayout.CENTER, 9, 0));
        pinRow.setOpaque(false);
        pinRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 46));
        JPasswordField[] pinFields = new JPasswordField[4];
        for (int i = 0; i < pinFields.length; i++) {
            int index = i;
            JPasswordField field = new JPasswordField();
            styleTextField(field);
            field.setHorizontalAlignment(JTextField.CENTER);
            field.setFont(new Font("Monospaced", Font.BOLD, 21));
            field.setEchoChar('•');
            // Neither editable nor focusable, so keystrokes never reach the cells directly; only
            // setText calls from this class change them.
            field.setEditable(false);
            field.setFocusable(false);
            field.setPreferredSize(new Dimension(50, 42));
            field.setMinimumSize(new Dimension(46, 42));
            field.setMaximumSize(new Dimension(50, 42));
            ((AbstractDocument) field.getDocument()).setDocumentFilter(new DigitsOnlyFilter(1));
            pinFields[i] = field;
            pinRow.add(field);
        }
        // Read back by appendPinDigit and deletePinDigit, so the key string must match theirs.
        panel.putClientProperty("rex.pinCells", pinFields);
        panel.putClientProperty("rex.passwordModeButton", switchMode);
        panel.add(pinRow);
        panel.add(Box.createVerticalStrut(8));

        JPanel keypad = new JPanel(new GridLayout(4, 3, 7, 6));
        keypad.setOpaque(false);
        // Twelve keys fill the 4×3 grid in row order, which puts Clear and Backspace on either
        // side of 0 in the last row.
        String[] keys = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "Clear", "0", "Backspace"};
        for (String key : keys) {
            JButton button = new JButton(key);
            styleKeypadButton(button, key.equals("Clear") || key.equals("Backspace"));
            button.addActionListener(event -> {
                // Clear empties all four cells. Backspace empties the last filled cell, so 1,2,3
                // becomes 1,2. A digit goes into the first empty cell and is dropped once all four
                // are filled.
                if ("Clear".equals(key)) {
                    for (JPasswordField field : pinFields) {
                        field.setText("");
                    }
                    pinFields[0].requestFocusInWindow();
                } else if ("Backspace".equals(key)) {
                    for (int i = pinFields.length - 1; i >= 0; i--) {
                        if (pinFields[i].getPassword().length > 0) {
                            pinFields[i].setText("");
                            pinFields[i].requestFocusInWindow();
                            break;
                        }
                    }
                } else {
                    for (JPasswordField field : pinFields) {
                        if (field.getPassword().length == 0) {
                            field.setText(key);
                            break;
                        }
                    }
                }
            });
            keypad.add(button);
        }
        keypad.setMaximumSize(new Dimension(330, 144));
        keypad.setPreferredSize(new Dimension(330, 144));
        panel.add(keypad);
        panel.add(Box.createVerticalStrut(9));

        JButton login = new GradientButton("Login to Rex Protection  >");
        login.setAlignmentX(Component.CENTER_ALIGNMENT);
        login.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
        login.setPreferredSize(new Dimension(440, 44));
        login.addActionListener(event -> {
            // Concatenates the cells, hashes the result and compares it with the stored hex
            // digest. With cells 1,2,3,4 the hashed text is "1234"; empty cells add nothing, so a
            // partial entry hashes a shorter string.
            if (sha256Hex(joinPinDigits(pinFields)).equals(getStoredPinHash())) {
                status.setText("Access granted. Loading Rex Protection…");
                status.setForeground(new Color(72, 220, 156));
                // Disposing first removes the window, and through windowClosed the global Ctrl+D
                // dispatcher, before the callback runs in a later event-queue task.
                frame.dispose();
                SwingUtilities.invokeLater(() -> onSuccess.accept(true));
            } else {
                status.setText("Incorrect PIN. Try again or use Username & Password.");
                status.setForeground(ERROR_PINK);
                // A wrong PIN wipes every cell, so the next attempt starts again from the first.
                for (JPasswordField field : pinFields) {
                    field.setText("");
                }
                pinFields[0].requestFocusInWindow();
            }
        });
        panel.add(login);
        panel.add(Box.createVerticalStrut(4));

        panel.add(Box.createVerticalGlue());
        return panel;
    }

    /**
     * Mirrors the PIN card for username and password sign-in. The username field is published
     * twice: under a panel property read by focusUsernameField, and under a root-pane property
     * read by showCredentialReset to refresh the field after a reset.
     */
    private static JPanel createPasswordPanel(JFrame frame, Consumer<Boolean> onSuccess, CardLayout cardLayout, JPanel loginCards, JLabel status) {
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        // Glue above and below centers the form vertically, as in the PIN view.
        panel.add(Box.createVerticalGlue());

        JPanel modeRow = new JPanel(new BorderLayout());
        modeRow.setOpaque(false);
        modeRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 32));
        modeRow.add(createLabel("USERNAME & PASSWORD", 11, Font.BOLD, ACCENT_CYAN), BorderLayout.WEST);
        JButton backToPin = new JButton("<  Back to PIN Login");
        styleLinkButton(backToPin);
        backToPin.addActionListener(event -> {
            // Restoring the flag re-enables the digit and Backspace bindings for the PIN cells.
            // Component 0 is the PIN panel, whose login button becomes the Enter target again.
            pinMode = true;
            cardLayout.show(loginCards, "PIN");
            status.setText(" ");
            status.setForeground(TEXT_SECONDARY);
            frame.getRootPane().setDefaultButton(findLoginButton(loginCards.getComponent(0)));
            JPanel pinPanel = (JPanel) loginCards.getComponent(0);
            // Focus goes to the "Use Username & Password" button, because the PIN cells themselves
            // cannot take focus.
            if (pinPanel.getClientProperty("rex.passwordModeButton") instanceof JButton button) {
                SwingUtilities.invokeLater(button::requestFocusInWindow);
            }
        });
        modeRow.add(backToPin, BorderLayout.EAST);
        panel.add(modeRow);
        panel.add(Box.createVerticalStrut(26));

        JLabel usernameLabel = createLabel("USERNAME", 11, Font.BOLD, TEXT_SECONDARY);
        usernameLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.add(usernameLabel);
        panel.add(Box.createVerticalStrut(7));
        // Starts with the stored username, or DEFAULT_USERNAME if none has been saved.
        JTextField username = createTextField(getStoredUsername());
        panel.putClientProperty("rex.usernameField", username);
        frame.getRootPane().putClientProperty("rex.passwordUsernameField", username);
        // Overrides the 46 px cap that styleTextField sets, so this line must stay after
        // createTextField.
        username.setMaximumSize(new Dimension(Integer.MAX_VALUE, 48));
        panel.add(username);
        panel.add(Box.createVerticalStrut(12));
        JLabel passwordLabel = createLabel("PASSWORD", 11, Font.BOLD, TEXT_SECONDARY);
        passwordLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.add(passwordLabel);
        panel.add(Box.createVerticalStrut(7));
        JPasswordField password = new JPasswordField();
        styleTextField(password);
        password.setMaximumSize(new Dimension(Integer.MAX_VALUE, 48));
        panel.add(password);
        panel.add(Box.createVerticalStrut(8));

        JButton signIn = new GradientButton("Sign In with Username & Password  >");
        signIn.setAlignmentX(Component.CENTER_ALIGNMENT);
        signIn.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
        signIn.setPreferredSize(new Dimension(440, 44));
        signIn.addActionListener(event -> {
            // The typed username is trimmed and compared case-sensitively with the stored one; the
            // password is hashed exactly as typed, spaces included. Both must match, and because
            // && short-circuits, the password is hashed only when the username matches.
            boolean valid = getStoredUsername().equals(username.getText().trim())
                    && sha256Hex(new String(password.getPassword())).equals(getStoredPasswordHash());
            if (valid) {
                status.setText("Access granted. Loading Rex Protection…");
                status.setForeground(new Color(72, 220, 156));
                frame.dispose();
                SwingUtilities.invokeLater(() -> onSuccess.accept(true));
            } else {
                status.setText("Invalid username or password. Please try again.");
                status.setForeground(ERROR_PINK);
                // Only the password is cleared on failure; the username stays for the next try.
                password.setText("");
                password.requestFocusInWindow();
            }
        });
        panel.add(signIn);
        panel.add(Box.createVerticalStrut(18));

        panel.add(Box.createVerticalGlue());
        // Enter in either field clicks sign-in. Escape closes the window and ends the JVM, and
        // this works from these two fields only.
        KeyAdapter submitKey = new KeyAdapter() {
            @Override public void keyPressed(KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.VK_ENTER) {
                    signIn.doClick();
                } else if (event.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    frame.dispose();
                    System.exit(0);
                }
            }
        };
        username.addKeyListener(submitKey);
        password.addKeyListener(submitKey);
        return panel;
    }

    /**
     * Does nothing if the password card has not been added yet; otherwise it focuses the username
     * field stored under that panel's client property.
     */
    private static void focusUsernameField(JPanel loginCards) {
        if (loginCards.getComponentCount() < 2) {
            return;
        }
        JPanel usernamePanel = (JPanel) loginCards.getComponent(1);
        if (usernamePanel.getClientProperty("rex.usernameField") instanceof JTextField username) {
            username.requestFocusInWindow();
        }
    }

    /**
     * Every binding here uses WHEN_IN_FOCUSED_WINDOW on the root pane, so it fires whichever
     * component in the login window has focus. The digit and Backspace actions check pinMode, so
     * they act only while the PIN card shows.
     */
    private static void installKeyBindings(JFrame frame, JPanel pinPanel, JLabel status) {
        JRootPane root = frame.getRootPane();
        InputMap input = root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap actions = root.getActionMap();

        for (char digit = '0'; digit <= '9'; digit++) {
            final String value = String.valueOf(digit);
            // Relies on VK_0 to VK_9 being consecutive key codes, so '7' maps to VK_0 + 7 = VK_7;
            // the same holds for VK_NUMPAD0 to VK_NUMPAD9 below.
            input.put(KeyStroke.getKeyStroke(KeyEvent.VK_0 + (digit - '0'), 0),
                    "rex-pin-digit-" + digit);
            actions.put("rex-pin-digit-" + digit, new AbstractAction() {
                @Override public void actionPerformed(ActionEvent event) {
                    if (pinMode) {
                        appendPinDigit(pinPanel, value);
                    }
                }
            });
            input.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD0 + (digit - '0'), 0),
                    "rex-pin-numpad-" + digit);
            actions.put("rex-pin-numpad-" + digit, new AbstractAction() {
                @Override public void actionPerformed(ActionEvent event) {
                    if (pinMode) {
                        appendPinDigit(pinPanel, value);
                    }
                }
            });
        }

        // Ctrl+D is registered twice: as a root-pane binding and as the global dispatcher below.
        // The dispatcher sees the key before any component does and returns true to consume it, so
        // when it handles the press the binding does not also run.
        input.put(KeyStroke.getKeyStroke(KeyEvent.VK_D, InputEvent.CTRL_DOWN_MASK),
                "rex-developer-reset");
        actions.put("rex-developer-reset", new AbstractAction() {
            @Override public void actionPerformed(ActionEvent event) {
                showDeveloperReset(frame, status);
            }
        });
        KeyEventDispatcher developerShortcut = event -> {
            // Acts only on presses of Ctrl+D (other modifiers may also be held) while the frame
            // still exists, and only when the login frame is the active window or contains the
            // focused component; in every other case it returns false and the key is delivered
            // normally.
            if (event.getID() == KeyEvent.KEY_PRESSED
                    && event.getKeyCode() == KeyEvent.VK_D
                    && (event.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) != 0
                    && frame.isDisplayable()) {
                Window active = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
                Component focused = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
                boolean fromLoginWindow = active == frame
                        || focused != null && SwingUtilities.isDescendingFrom(focused, frame);
                if (fromLoginWindow) {
                    showDeveloperReset(frame, status);
                    return true;
                }
            }
            return false;
        };
        // The focus manager is shared by the whole application, so the dispatcher is removed when
        // the frame closes; the frame.dispose() after a successful login fires windowClosed, which
        // performs that removal.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(developerShortcut);
        frame.addWindowListener(new WindowAdapter() {
            @Override public void windowClosed(WindowEvent event) {
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(developerShortcut);
            }
        });

        input.put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), "rex-pin-backspace");
        actions.put("rex-pin-backspace", new AbstractAction() {
            @Override public void actionPerformed(ActionEvent event) {
                if (pinMode) {
                    deletePinDigit(pinPanel);
                }
            }
        });
    }

    /**
     * Fills the first empty cell with the digit and stops, so a fifth digit is dropped. It returns
     * quietly if the panel lacks the cell-array property.
     */
    private static void appendPinDigit(JPanel pinPanel, String digit) {
        if (!(pinPanel.getClientProperty("rex.pinCells") instanceof JPasswordField[] fields)) {
            return;
        }
        for (JPasswordField field : fields) {
            if (field.getPassword().length == 0) {
                field.setText(digit);
                field.requestFocusInWindow();
                return;
            }
        }
    }

    /**
     * Scans from the last cell backwards and empties the first non-empty one, so cells 1,2,_,_
     * become 1,_,_,_.
     */
    private static void deletePinDigit(JPanel pinPanel) {
        if (!(pinPanel.getClientProperty("rex.pinCells") instanceof JPasswordField[] fields)) {
            return;
        }
        for (int i = fields.length - 1; i >= 0; i--) {
            if (fields[i].getPassword().length > 0) {
                fields[i].setText("");
                fields[i].requestFocusInWindow();
                return;
            }
        }
    }

    /**
     * The dialog is modal, so setVisible blocks until it is disposed. Verification hashes the
     * entry and compares the two hex strings with MessageDigest.isEqual, whose running time does
     * not depend on where the first difference lies. Only a match continues to the recovery
     * chooser; nothing here opens the main application.
     */
    private static void showDeveloperReset(JFrame owner, JLabel status) {
        JPasswordField developerPassword = new JPasswordField(22);
        styleDialogField(developerPassword);
        JLabel verificationMessage = createLabel(" ", 11, Font.PLAIN, ERROR_PINK);
        JLabel hint = createLabel("Credential recovery only. This does not open the dashboard.", 11, Font.PLAIN, TEXT_SECONDARY);
        hint.setAlignmentX(Component.LEFT_ALIGNMENT);

        JPanel form = new JPanel();
        form.setOpaque(false);
        form.setLayout(new BoxLayout(form, BoxLayout.Y_AXIS));
        JLabel heading = createLabel("Developer authentication", 18, Font.BOLD, TEXT_PRIMARY);
        heading.setAlignmentX(Component.LEFT_ALIGNMENT);
        JLabel description = createLabel("Enter the developer password to reset login credentials.", 12, Font.PLAIN, TEXT_SECONDARY);
        description.setAlignmentX(Component.LEFT_ALIGNMENT);
        form.add(heading);
        form.add(Box.createVerticalStrut(5));
        form.add(description);
        form.add(Box.createVerticalStrut(16));
        JLabel passwordLabel = createLabel("DEVELOPER PASSWORD", 10, Font.BOLD, ACCENT_CYAN);
        passwordLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        form.add(passwordLabel);
        form.add(Box.createVerticalStrut(6));
        developerPassword.setMaximumSize(new Dimension(Integer.MAX_VALUE, 42));
        form.add(developerPassword);
        form.add(Box.createVerticalStrut(4));
        form.add(verificationMessage);
        form.add(Box.createVerticalStrut(2));
        form.add(hint);

        JButton cancel = createDialogButton("Cancel", false);
        JButton continueButton = createDialogButton("Verify & Continue", true);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        buttons.setOpaque(false);
        buttons.add(cancel);
        buttons.add(continueButton);

        JPanel body = new JPanel(new BorderLayout(0, 14));
        body.setOpaque(false);
        body.add(form, BorderLayout.CENTER);
        body.add(buttons, BorderLayout.SOUTH);

        JDialog dialog = createDialog(owner, "Developer Recovery", body, 480, 315);
        cancel.addActionListener(event -> dialog.dispose());
        continueButton.addActionListener(event -> {
            // Leading and trailing spaces are removed before hashing, so " abc " is checked as
            // "abc".
            byte[] entered = sha256Hex(new String(developerPassword.getPassword()).trim())
                    .getBytes(StandardCharsets.UTF_8);
            byte[] expected = DEVELOPER_PASSWORD_HASH.getBytes(StandardCharsets.UTF_8);
            if (MessageDigest.isEqual(entered, expected)) {
                developerPassword.setText("");
                // The verification dialog is disposed before the chooser opens, so only one
                // recovery dialog is on screen at a time.
                dialog.dispose();
                showRecoveryChooser(owner, status);
            } else {
                developerPassword.setText("");
                verificationMessage.setText("Password did not match. Try again.");
                developerPassword.requestFocusInWindow();
                // pack would resize the dialog to its preferred size; setSize restores the fixed
                // 480×315, and the dialog is then re-centred on the login window.
                dialog.pack();
                dialog.setSize(480, 315);
                dialog.setLocationRelativeTo(owner);
            }
        });
        // Enter in the password field clicks Verify through doClick.
        developerPassword.addActionListener(event -> continueButton.doClick());
        dialog.getRootPane().setDefaultButton(continueButton);
        dialog.setVisible(true);
    }

    /**
     * Offers three choices. Each one disposes this dialog before any follow-up dialog opens, and
     * Cancel leaves the stored credentials unchanged.
     */
    private static void showRecoveryChooser(JFrame owner, JLabel status) {
        JPanel body = new JPanel();
        body.setOpaque(false);
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
        JLabel title = createLabel("Choose a recovery action", 18, Font.BOLD, TEXT_PRIMARY);
        title.setAlignmentX(Component.LEFT_ALIGNMENT);
        JLabel subtitle = createLabel("Existing PINs and passwords are never displayed.", 12, Font.PLAIN, TEXT_SECONDARY);
        subtitle.setAlignmentX(Component.LEFT_ALIGNMENT);
        body.add(title);
        body.add(Box.createVerticalStrut(7));
        body.add(subtitle);
        body.add(Box.createVerticalStrut(20));

        JButton resetPin = createDialogButton("Set New 4-Digit PIN", true);
        JButton resetCredentials = createDialogButton("Reset Username / Password", false);
        JButton cancel = createDialogButton("Cancel", false);
        for (JButton button : new JButton[] {resetPin, resetCredentials, cancel}) {
            button.setAlignmentX(Component.LEFT_ALIGNMENT);
            button.setMaximumSize(new Dimension(Integer.MAX_VALUE, 42));
        }
        body.add(resetPin);
        body.add(Box.createVerticalStrut(9));
        body.add(resetCredentials);
        body.add(Box.createVerticalStrut(9));
        body.add(cancel);

        JDialog dialog = createDialog(owner, "Credential Recovery", body, 470, 330);
        resetPin.addActionListener(event -> {
            dialog.dispose();
            showPinReset(owner, status);
        });
        resetCredentials.addActionListener(event -> {
            dialog.dispose();
            showCredentialReset(owner, status);
        });
        cancel.addActionListener(event -> dialog.dispose());
        dialog.setVisible(true);
    }

    /**
     * Both fields reject non-digits and more than four characters as they are typed; save then
     * requires exactly four digits and an exact match before anything is stored.
     */
    private static void showPinReset(JFrame owner, JLabel status) {
        JPasswordField newPin = new JPasswordField(8);
        JPasswordField confirmPin = new JPasswordField(8);
        ((AbstractDocument) newPin.getDocument()).setDocumentFilter(new DigitsOnlyFilter(4));
        ((AbstractDocument) confirmPin.getDocument()).setDocumentFilter(new DigitsOnlyFilter(4));
        styleDialogField(newPin);
        styleDialogField(confirmPin);

        JLabel error = createLabel(" ", 11, Font.PLAIN, ERROR_PINK);
        JPanel fields = new JPanel(new GridLayout(0, 2, 10, 12));
        fields.setOpaque(false);
        fields.add(createCaptionLabel("New PIN (4 digits)"));
        fields.add(newPin);
        fields.add(createCaptionLabel("Confirm new PIN"));
        fields.add(confirmPin);

        JButton cancel = createDialogButton("Cancel", false);
        JButton save = createDialogButton("Save PIN", true);
        JPanel footer = new JPanel(new BorderLayout(0, 8));
        footer.setOpaque(false);
        footer.add(error, BorderLayout.CENTER);
        JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        actions.setOpaque(false);
        actions.add(cancel);
        actions.add(save);
        footer.add(actions, BorderLayout.SOUTH);

        JPanel body = new JPanel(new BorderLayout(0, 18));
        body.setOpaque(false);
        body.add(fields, BorderLayout.CENTER);
        body.add(footer, BorderLayout.SOUTH);
        JDialog dialog = createDialog(owner, "Set New PIN", body, 470, 250);

        cancel.addActionListener(event -> dialog.dispose());
        save.addActionListener(event -> {
            String pin = new String(newPin.getPassword());
            String confirm = new String(confirmPin.getPassword());
            // The regex check still matters because the filter allows fewer than four digits:
            // "123" entered twice is rejected here.
            if (!pin.matches("[0-9]{4}") || !pin.equals(confirm)) {
                error.setText("Enter matching 4-digit PINs.");
                newPin.setText("");
                confirmPin.setText("");
                newPin.requestFocusInWindow();
                return;
            }
            try {
                // Stores only the digest, and flush pushes the change to the preferences backing
                // store. Any exception from put or flush leaves the dialog open with an error
                // message. The PIN cells on the login window are not cleared.
                PREFERENCES.put(PIN_HASH_KEY, sha256Hex(pin));
                PREFERENCES.flush();
                newPin.setText("");
                confirmPin.setText("");
                status.setText("PIN updated successfully.");
                status.setForeground(new Color(26, 160, 104));
                dialog.dispose();
                showMessageDialog(owner, "PIN updated",
                        "The new PIN has been saved. The old PIN was not displayed.",
                        true);
            } catch (Exception ex) {
                error.setText("Could not save the PIN to this Windows profile.");
            }
        });
        dialog.getRootPane().setDefaultButton(save);
        dialog.setVisible(true);
    }

    /**
     * Pre-fills the current username. Saving needs a non-blank trimmed username and a password of
     * at least four characters typed identically twice; the password is stored as a digest and the
     * username as plain text.
     */
    private static void showCredentialReset(JFrame owner, JLabel status) {
        JTextField username = new JTextField(getStoredUsername(), 18);
        JPasswordField password = new JPasswordField(18);
        JPasswordField confirmPassword = new JPasswordField(18);
        styleDialogField(username);
        styleDialogField(password);
        styleDialogField(confirmPassword);

        JPanel fields = new JPanel(new GridLayout(0, 2, 10, 12));
        fields.setOpaque(false);
        fields.add(createCaptionLabel("New username"));
        fields.add(username);
        fields.add(createCaptionLabel("New password"));
        fields.add(password);
        fields.add(createCaptionLabel("Confirm password"));
        fields.add(confirmPassword);
        JLabel error = createLabel(" ", 11, Font.PLAIN, ERROR_PINK);

        JButton cancel = createDialogButton("Cancel", false);
        JButton save = createDialogButton("Save Credentials", true);
        JPanel footer = new JPanel(new BorderLayout(0, 8));
        footer.setOpaque(false);
        footer.add(error, BorderLayout.CENTER);
        JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        actions.setOpaque(false);
        actions.add(cancel);
        actions.add(save);
        footer.add(actions, BorderLayout.SOUTH);

        JPanel body = new JPanel(new BorderLayout(0, 16));
        body.setOpaque(false);
        body.add(fields, BorderLayout.CENTER);
        body.add(footer, BorderLayout.SOUTH);
        JDialog dialog = createDialog(owner, "Reset Username / Password", body, 510, 310);

        cancel.addActionListener(event -> dialog.dispose());
        save.addActionListener(event -> {
            String nextUsername = username.getText().trim();
            String nextPassword = new String(password.getPassword());
            String confirm = new String(confirmPassword.getPassword());
            if (nextUsername.isBlank() || nextPassword.length() < 4 || !nextPassword.equals(confirm)) {
                error.setText("Enter a username and matching password (4+ characters).");
                password.setText("");
                confirmPassword.setText("");
                password.requestFocusInWindow();
                return;
            }
            try {
                // Both keys are written before a single flush; if the flush fails, the error shows
                // and the dialog stays open.
                PREFERENCES.put(USERNAME_KEY, nextUsername);
                PREFERENCES.put(PASSWORD_HASH_KEY, sha256Hex(nextPassword));
                PREFERENCES.flush();
                // Updates the password card's username field through the root-pane property set in
                // createPasswordPanel, so the next sign-in uses the new name without retyping it.
                if (owner.getRootPane().getClientProperty("rex.passwordUsernameField") instanceof JTextField rootUsername) {
                    rootUsername.setText(nextUsername);
                }
                password.setText("");
                confirmPassword.setText("");
                status.setText("Username and password updated.");
                status.setForeground(new Color(26, 160, 104));
                dialog.dispose();
                showMessageDialog(owner, "Credentials updated",
                        "The new login credentials have been saved. Previous credentials were not displayed.",
                        true);
            } catch (Exception ex) {
                error.setText("Could not save credentials to this Windows profile.");
            }
        });
        dialog.getRootPane().setDefaultButton(save);
        dialog.setVisible(true);
    }

    /**
     * Every dialog shares this shell: undecorated, modal and owned by the login frame, with the
     * custom title bar whose close button disposes it. The caller fixes the size, which is applied
     * after the content pane is set, and the dialog is then centred on the owner. Callers attach
     * their own listeners and call setVisible themselves.
     */
    private static JDialog createDialog(JFrame owner, String title, JComponent body, int width, int height) {
        JDialog dialog = new JDialog(owner);
        dialog.setUndecorated(true);
        dialog.setModal(true);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setResizable(false);
        JPanel shell = new JPanel(new BorderLayout());
        shell.setBackground(PANEL_FILL);
        shell.setBorder(BorderFactory.createLineBorder(BORDER_BLUE, 1));
        shell.add(createTitleBar(dialog, "Rex Protection  /  " + title), BorderLayout.NORTH);
        JPanel content = new JPanel(new BorderLayout());
        content.setOpaque(false);
        content.setBorder(new EmptyBorder(18, 20, 18, 20));
        content.add(body, BorderLayout.CENTER);
        shell.add(content, BorderLayout.CENTER);
        dialog.setContentPane(shell);
        dialog.setSize(width, height);
        dialog.setLocationRelativeTo(owner);
        return dialog;
    }

    private static JLabel createCaptionLabel(String text) {
        JLabel label = new JLabel(text);
        label.setForeground(TEXT_PRIMARY);
        label.setFont(new Font("SansSerif", Font.BOLD, 12));
        return label;
    }

    /**
     * Dialog text fields get a rounded 1 px outline with 8 px and 10 px padding inside it, on a
     * dark fill with the cyan caret.
     */
    private static void styleDialogField(JTextField field) {
        field.setFont(new Font("SansSerif", Font.PLAIN, 14));
        field.setBackground(FIELD_FILL);
        field.setForeground(TEXT_PRIMARY);
        field.setCaretColor(ACCENT_CYAN);
        field.setBorder(BorderFactory.createCompoundBorder(
                new RoundedBorder(BORDER_BLUE, 10), new EmptyBorder(8, 10, 8, 10)));
        field.setPreferredSize(new Dimension(180, 38));
    }

    /**
     * Primary buttons are wider (145 px) and brighter than secondary ones (110 px). Both are
     * opaque, so the background colour shows behind the text.
     */
    private static JButton createDialogButton(String text, boolean primary) {
        JButton button = new JButton(text);
        button.setFont(new Font("SansSerif", Font.BOLD, 12));
        button.setForeground(primary ? Color.WHITE : TEXT_PRIMARY);
        button.setBackground(primary ? new Color(21, 132, 221) : new Color(25, 52, 78));
        button.setOpaque(true);
        button.setFocusPainted(false);
        button.setBorder(new RoundedBorder(primary ? new Color(70, 177, 245) : BORDER_BLUE, 10));
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        button.setPreferredSize(new Dimension(primary ? 145 : 110, 38));
        return button;
    }

    /**
     * Shows a modal notice with a heading, a one-line message and an OK button that is also the
     * Enter target; the call blocks until the notice is dismissed.
     */
    private static void showMessageDialog(JFrame owner, String title, String message, boolean success) {
        JPanel body = new JPanel(new BorderLayout(0, 15));
        body.setOpaque(false);
        JLabel heading = createLabel(title, 18, Font.BOLD, TEXT_PRIMARY);
        JLabel details = createLabel(message, 12, Font.PLAIN, TEXT_SECONDARY);
        body.add(heading, BorderLayout.NORTH);
        body.add(details, BorderLayout.CENTER);
        JButton ok = createDialogButton("OK", true);
        JPanel footer = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        footer.setOpaque(false);
        footer.add(ok);
        body.add(footer, BorderLayout.SOUTH);
        JDialog dialog = createDialog(owner, title, body, 440, 180);
        ok.addActionListener(event -> dialog.dispose());
        dialog.getRootPane().setDefaultButton(ok);
        dialog.setVisible(true);
    }

    /**
     * Returns the saved username, or DEFAULT_USERNAME when none has been stored.
     */
    private static String getStoredUsername() {
        return PREFERENCES.get(USERNAME_KEY, DEFAULT_USERNAME);
    }

    /**
     * Package-visible check of a PIN given as a char array: it returns false for null or for any
     * length other than four, and otherwise compares digests. For example, {'1','2','3'} returns
     * false without being hashed, and the finally block still zeroes the array; the wipe also
     * happens if hashing throws.
     */
    static boolean verifyPin(char[] enteredPin) {
        if (enteredPin == null) {
            return false;
        }
        try {
            String entered = new String(enteredPin);
            // Compares SHA-256 digests in constant time; the input array is wiped afterwards.
            return entered.length() == 4
                    && MessageDigest.isEqual(
                            sha256Hex(entered).getBytes(StandardCharsets.UTF_8),
                            getStoredPinHash().getBytes(StandardCharsets.UTF_8));
        } finally {
            Arrays.fill(enteredPin, '\0');
        }
    }

    /**
     * When no PIN has been saved, the default digest is recomputed on each call.
     */
    private static String getStoredPinHash() {
        return PREFERENCES.get(PIN_HASH_KEY, sha256Hex(DEFAULT_PIN));
    }

    private static String getStoredPasswordHash() {
        return PREFERENCES.get(PASSWORD_HASH_KEY, sha256Hex(DEFAULT_PASSWORD));
    }

    /**
     * Hashes the UTF-8 bytes of the input, treating null as the empty string, and returns 64
     * lowercase hex characters, two for each byte of the 32-byte digest. Masking with 0xff turns a
     * negative byte such as -1 into 255, printed as "ff" instead of a sign-extended value. Any
     * failure is rethrown as IllegalStateException.
     */
    private static String sha256Hex(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] result = digest.digest((input == null ? "" : input)
                    .getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(result.length * 2);
            for (byte value : result) {
                hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            }
            return hex.toString();
        } catch (Exception ex) {
            throw new IllegalStateException("SHA-256 is unavailable", ex);
        }
    }

    private static void showForgotPin(JFrame frame) {
        // Forms "REX-" plus the first eight characters of a random UUID in upper case, so a UUID
        // beginning 3f2a9c1b gives REX-3F2A9C1B. The ID is only displayed and copied; nothing here
        // stores it.
        String requestId = "REX-"
                + UUID.randomUUID().toString().substring(0, 8).toUpperCase(Locale.ROOT);
        JPanel body = new JPanel(new BorderLayout(0, 12));
        body.setOpaque(false);
        JLabel title = createLabel("Forgot your PIN?", 18, Font.BOLD, TEXT_PRIMARY);
        JLabel description = createLabel(
                "Create a support reference and send it to the official support team. This screen does not change your PIN.",
                12, Font.PLAIN, TEXT_SECONDARY);
        description.setPreferredSize(new Dimension(385, 42));
        JPanel identifier = new RoundedPanel(new Color(12, 35, 58), BORDER_BLUE, 12);
        identifier.setLayout(new BorderLayout(8, 0));
        identifier.setBorder(new EmptyBorder(12, 14, 12, 14));
        JLabel idCaption = createLabel("REQUEST ID", 10, Font.BOLD, ACCENT_CYAN);
        JLabel idValue = createLabel(requestId, 15, Font.BOLD, TEXT_PRIMARY);
        JPanel idText = new JPanel();
        idText.setOpaque(false);
        idText.setLayout(new BoxLayout(idText, BoxLayout.Y_AXIS));
        idText.add(idCaption);
        idText.add(Box.createVerticalStrut(4));
        idText.add(idValue);
        identifier.add(idText, BorderLayout.CENTER);
        body.add(title, BorderLayout.NORTH);
        JPanel center = new JPanel(new BorderLayout(0, 10));
        center.setOpaque(false);
        center.add(description, BorderLayout.NORTH);
        center.add(identifier, BorderLayout.CENTER);
        body.add(center, BorderLayout.CENTER);

        JButton close = createDialogButton("Close", false);
        JButton support = createDialogButton("Open Official Support", true);
        JButton copy = createDialogButton("Copy ID", false);
        JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 7, 0));
        actions.setOpaque(false);
        actions.add(close);
        actions.add(copy);
        actions.add(support);
        body.add(actions, BorderLayout.SOUTH);
        JDialog dialog = createDialog(frame, "Forgot PIN", body, 520, 280);
        close.addActionListener(event -> dialog.dispose());
        // Copies the ID to the system clipboard and relabels the button; the label is not changed
        // back.
        copy.addActionListener(event -> {
            Toolkit.getDefaultToolkit().getSystemClipboard()
                    .setContents(new StringSelection(requestId), null);
            copy.setText("Copied");
        });
        // No Desktop support check is made first here. If the desktop or its browse action is
        // unavailable, the exception is caught and the address is shown in a message dialog
        // instead.
        support.addActionListener(event -> {
            try {
                Desktop.getDesktop().browse(URI.create(SUPPORT_URL));
            } catch (Exception ex) {
                showMessageDialog(frame, "Official Support",
                        "Open this address in your browser: " + SUPPORT_URL,
                        false);
            }
        });
        dialog.getRootPane().setDefaultButton(support);
        dialog.setVisible(true);
    }

    /**
     * Opens the support address in the default browser when the Desktop API exists, and otherwise
     * shows it in a dialog. If opening throws, the address is written into the login window's
     * status line.
     */
    private static void openSupport(JFrame frame, JLabel status) {
        try {
            if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().browse(URI.create(SUPPORT_URL));
            } else {
                DialogStyler.showTitledMessage(frame, "Developer support portal: " + SUPPORT_URL,
                        "Developer Support", JOptionPane.INFORMATION_MESSAGE);
            }
        } catch (Exception ignored) {
            status.setText("Open developer support manually: " + SUPPORT_URL);
            status.setForeground(TEXT_SECONDARY);
        }
    }

    private static void restoreTheme(BackgroundPanel background, CardPanel card, JFrame frame) {
        background.setPressed(false);
        card.setPressed(false);
        restyleComponents(background);
        frame.repaint();
    }

    private static void restyleComponents(Container container) {
        for (Component component : container.getComponents()) {
            if (component instanceof RoundedPanel panel) {
                panel.setPressed(false);
                restyleComponents(panel);
            } else if (component instanceof JTextField field) {
                field.setBackground(new Color(12, 35, 58));
                field.setForeground(TEXT_PRIMARY);
                field.setCaretColor(ACCENT_CYAN);
                field.setBorder(BorderFactory.createCompoundBorder(
                        new RoundedBorder(BORDER_BLUE, 10),
                        new EmptyBorder(8, 10, 8, 10)));
            } else if (component instanceof JLabel label) {
                Color color = label.getForeground();
                if (color.equals(TEXT_PRIMARY)
                        || color.equals(Color.WHITE)
                        || color.equals(TEXT_DARK)) {
                    label.setForeground(TEXT_PRIMARY);
                } else if (color.equals(TEXT_SECONDARY) || color.equals(TEXT_MUTED)) {
                    label.setForeground(TEXT_SECONDARY);
                } else if (color.equals(ACCENT_CYAN) || color.equals(ACCENT_DARK)) {
                    label.setForeground(ACCENT_CYAN);
                }
            } else if (component instanceof JButton button
                    && !(component instanceof GradientButton)) {
                if (button.isContentAreaFilled()) {
                    button.setBackground(new Color(25, 52, 78, 230));
                    button.setForeground(TEXT_PRIMARY);
                    button.setBorder(new RoundedBorder(new Color(89, 143, 185, 105), 10));
                } else {
                    Color color = button.getForeground();
                    if (color.equals(ACCENT_CYAN) || color.equals(ACCENT_DARK)) {
                        button.setForeground(ACCENT_CYAN);
                    }
                }
            } else if (component instanceof Container nested) {
                restyleComponents(nested);
            }
        }
    }

    /**
     * Depth-first search that returns the first GradientButton under the given component, or null
     * if there is none. Each login card holds one, its submit button.
     */
    private static JButton findLoginButton(Component component) {
        if (component instanceof JButton button && button instanceof GradientButton) {
            return button;
        }
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) {
                JButton found = findLoginButton(child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Joins the cells' characters in order; empty cells contribute nothing, so cells 1,_,3,_ give
     * "13".
     */
    private static String joinPinDigits(JPasswordField[] fields) {
        StringBuilder pin = new StringBuilder(fields.length);
        for (JPasswordField field : fields) {
            pin.append(field.getPassword());
        }
        return pin.toString();
    }

    private static JTextField createTextField(String value) {
        JTextField field = new JTextField(value);
        styleTextField(field);
        return field;
    }

    /**
     * The 46 px height cap keeps BoxLayout from stretching the field vertically; callers may
     * override it afterwards.
     */
    private static void styleTextField(JTextField field) {
        field.setFont(new Font("SansSerif", Font.PLAIN, 15));
        field.setForeground(TEXT_PRIMARY);
        field.setCaretColor(ACCENT_CYAN);
        field.setBackground(FIELD_FILL);
        field.setBorder(BorderFactory.createCompoundBorder(
                new RoundedBorder(BORDER_BLUE, 12),
                new EmptyBorder(10, 14, 10, 14)));
        field.setMaximumSize(new Dimension(Integer.MAX_VALUE, 46));
    }

    /**
     * Utility keys (Clear and Backspace) use smaller plain text in the muted colour. The buttons
     * cannot take focus, so clicking one leaves keyboard focus where it was.
     */
    private static void styleKeypadButton(JButton button, boolean utility) {
        button.setFont(new Font("SansSerif", utility ? Font.PLAIN : Font.BOLD, utility ? 13 : 20));
        button.setForeground(utility ? TEXT_SECONDARY : TEXT_PRIMARY);
        button.setBackground(new Color(25, 52, 78, 230));
        button.setFocusPainted(false);
        button.setFocusable(false);
        button.setBorder(new RoundedBorder(new Color(89, 143, 185, 105), 12));
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        button.setOpaque(true);
        button.setPreferredSize(new Dimension(100, 36));
    }

    private static void styleActionButton(JButton button) {
        button.setFont(new Font("SansSerif", Font.BOLD, 12));
        button.setForeground(TEXT_PRIMARY);
        button.setBackground(new Color(17, 47, 76, 220));
        button.setFocusPainted(false);
        button.setBorder(new RoundedBorder(BORDER_BLUE, 18));
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        button.setOpaque(true);
    }

    /**
     * Makes a button look like a text link: no fill, no painted border, small accent-coloured text
     * and a hand cursor.
     */
    private static void styleLinkButton(JButton button) {
        button.setFont(new Font("SansSerif", Font.PLAIN, 11));
        button.setForeground(ACCENT_CYAN);
        button.setFocusPainted(false);
        button.setContentAreaFilled(false);
        button.setBorderPainted(false);
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        button.setMaximumSize(new Dimension(Integer.MAX_VALUE, 30));
    }

    /**
     * Caps the label's height at font size plus 8, for example 30 px for size 22, so vertical
     * BoxLayouts do not stretch it.
     */
    private static JLabel createLabel(String text, int size, int style, Color color) {
        JLabel label = new JLabel(text);
        label.setFont(new Font("SansSerif", style, size));
        label.setForeground(color);
        label.setMaximumSize(new Dimension(Integer.MAX_VALUE, size + 8));
        return label;
    }

    /**
     * A missing resource or a read exception yields a 1×1 transparent image, which BackgroundPanel
     * recognises by its width and does not draw.
     */
    private static BufferedImage loadImage(String resourcePath) {
        try (InputStream stream = LoginScreen.class.getResourceAsStream(resourcePath)) {
            return stream == null ? new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB)
                    : ImageIO.read(stream);
        } catch (Exception ex) {
            return new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        }
    }

    /**
     * Paints the background image scaled to cover the panel, then a translucent wash over it.
     */
    private static final class BackgroundPanel extends JPanel {
        private final BufferedImage image;
        private boolean pressed;
        BackgroundPanel(BufferedImage image) { this.image = image; setOpaque(true); }
        void setPressed(boolean pressed) { this.pressed = pressed; repaint(); }
        @Override protected void paintComponent(Graphics graphics) {
            super.paintComponent(graphics);
            Graphics2D g = (Graphics2D) graphics.create();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            if (image.getWidth() > 1) {
                // Cover scaling takes the larger of the two ratios, so both dimensions reach the
                // panel edges and the excess is cropped evenly. A 1920×1080 image in a 916×556
                // panel gives scale max(0.477, 0.515) ≈ 0.515, drawn 988×556 at x = −36.
                double scale = Math.max(getWidth() / (double) image.getWidth(), getHeight() / (double) image.getHeight());
                int drawWidth = (int) (image.getWidth() * scale);
                int drawHeight = (int) (image.getHeight() * scale);
                g.drawImage(image, (getWidth() - drawWidth) / 2, (getHeight() - drawHeight) / 2, drawWidth, drawHeight, null);
            }
            // Dark wash at 72% opacity (58% in the pressed state). When no image is drawn, it lies
            // over the panel's own opaque background fill.
            g.setComposite(AlphaComposite.SrcOver.derive(pressed ? 0.58f : 0.72f));
            g.setColor(pressed ? new Color(218, 235, 249) : BACKGROUND_BASE);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.dispose();
        }
    }

    /**
     * Draws the right-hand card as a filled rounded rectangle with a cyan-to-violet gradient
     * outline. It is non-opaque, so super.paintComponent adds no background on top.
     */
    private static final class CardPanel extends JPanel {
        private boolean pressed;
        CardPanel() { setOpaque(false); }
        void setPressed(boolean pressed) { this.pressed = pressed; repaint(); }
        @Override protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(pressed ? new Color(248, 252, 255, 238) : PANEL_FILL);
            // Subtracting 1 from the width and height, and insetting the outline by half a pixel,
            // keeps the antialiased 1 px stroke inside the component bounds.
            g.fill(new RoundRectangle2D.Double(0, 0, getWidth() - 1, getHeight() - 1, 26, 26));
            g.setPaint(pressed ? new Color(61, 139, 196, 165)
                    : new GradientPaint(0, 0, new Color(0, 205, 255, 170), getWidth(), getHeight(), new Color(190, 55, 255, 185)));
            g.draw(new RoundRectangle2D.Double(0.5, 0.5, getWidth() - 2, getHeight() - 2, 26, 26));
            g.dispose();
            super.paintComponent(graphics);
        }
    }

    /**
     * Rounded panel with a caller-chosen fill, outline colour and corner radius, used for the
     * feature tiles and the request-ID box.
     */
    private static final class RoundedPanel extends JPanel {
        private final Color fill;
        private final Color border;
        private final int radius;
        private boolean pressed;

        RoundedPanel(Color fill, Color border, int radius) {
            this.fill = fill;
            this.border = border;
            this.radius = radius;
            setOpaque(false);
        }

        void setPressed(boolean pressed) {
            this.pressed = pressed;
            repaint();
        }

        @Override protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(pressed ? new Color(248, 252, 255, 224) : fill);
            g.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, radius, radius);
            g.setColor(pressed ? new Color(68, 135, 181, 160) : border);
            g.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, radius, radius);
            g.dispose();
            super.paintComponent(graphics);
        }
    }

    /**
     * Primary action button drawn as a rounded gradient. Content-area and border painting are
     * turned off, so the look-and-feel only draws the text on top. Hovering brightens the
     * right-hand end of the gradient.
     */
    private static final class GradientButton extends JButton {
        private boolean hovered;
        GradientButton(String text) {
            super(text);
            setFont(new Font("SansSerif", Font.BOLD, 14));
            setForeground(Color.WHITE);
            setFocusPainted(false);
            setBorderPainted(false);
            setContentAreaFilled(false);
            setOpaque(false);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            addMouseListener(new MouseAdapter() {
                @Override public void mouseEntered(MouseEvent event) { hovered = true; repaint(); }
                @Override public void mouseExited(MouseEvent event) { hovered = false; repaint(); }
            });
        }
        @Override protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            Color right = hovered ? new Color(45, 153, 238) : BUTTON_BLUE;
            g.setPaint(new GradientPaint(0, 0, new Color(42, 170, 251), getWidth(), getHeight(), right));
            g.fill(new RoundRectangle2D.Double(0, 0, getWidth() - 1, getHeight() - 1, 14, 14));
            g.setColor(new Color(111, 219, 255, 130));
            g.draw(new RoundRectangle2D.Double(0.5, 0.5, getWidth() - 2, getHeight() - 2, 14, 14));
            g.dispose();
            super.paintComponent(graphics);
        }
    }

    /**
     * Draws a 1 px rounded outline and reserves only 1 px on each side; the padding around field
     * text comes from the EmptyBorder it is paired with.
     */
    private static final class RoundedBorder implements Border {
        private final Color color; private final int radius;
        RoundedBorder(Color color, int radius) { this.color = color; this.radius = radius; }
        @Override public Insets getBorderInsets(Component component) { return new Insets(1, 1, 1, 1); }
        @Override public boolean isBorderOpaque() { return false; }
        @Override public void paintBorder(Component c, Graphics graphics, int x, int y, int width, int height) {
            Graphics2D g = (Graphics2D) graphics.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(color);
            g.drawRoundRect(x, y, width - 1, height - 1, radius, radius);
            g.dispose();
        }
    }

    /**
     * Limits a document to digits and a maximum length. Any change that would add a non-digit or
     * exceed the limit is rejected whole rather than trimmed.
     */
    private static final class DigitsOnlyFilter extends DocumentFilter {
        private final int maxLength;
        DigitsOnlyFilter(int maxLength) { this.maxLength = maxLength; }
        @Override public void insertString(FilterBypass fb, int offset, String string, AttributeSet attributes) throws BadLocationException {
            // An insert such as "12a", or one that would push the text past maxLength, is dropped
            // whole; a null string is ignored.
            if (string != null && string.matches("[0-9]*") && fb.getDocument().getLength() + string.length() <= maxLength) {
                super.insertString(fb, offset, string, attributes);
            }
        }
        @Override public void replace(FilterBypass fb, int offset, int length, String string, AttributeSet attributes) throws BadLocationException {
            String replacement = string == null ? "" : string;
            // The length after the edit is the current length minus the removed text plus the
            // inserted text. In a four-digit field holding "12", replacing one selected character
            // with "345" gives 2 − 1 + 3 = 4 and is allowed, while "3456" would give 5 and is
            // rejected. A null or empty replacement is a pure deletion and always passes, which is
            // how setText("") clears a field.
            int nextLength = fb.getDocument().getLength() - length + replacement.length();
            if (replacement.matches("[0-9]*") && nextLength <= maxLength) {
                super.replace(fb, offset, length, replacement, attributes);
            }
        }
    }
}
