/*
 * Themes Swing dialogs and routes every message, confirm, input and choice request to
 * PopupDialogs. applyUiDefaults writes a dark palette, fonts, fixed English button texts and
 * hand-drawn message icons into the global UIManager defaults, so it only affects components
 * created after it runs. prepareDialog takes a dialog that is not yet showing and calls
 * applyDialogChrome, which wraps the content in a header with a close button, ties closing to any
 * inner JOptionPane, restyles tables, then packs, shrinks to the screen and centers.
 * clampWindowSize and centerWindow both measure the parent window's screen, or the default screen
 * when there is no parent window.
 */
package com.solbeza;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Short helpers for showing themed dialogs.
 */
public final class DialogStyler {

    private DialogStyler() {
    }

    /**
     * Shared palette: BG_DARK is the outer option-pane and chrome background, BG_PANEL the message
     * and panel fill, and the text and accent colors are reused by the icons and the text area.
     */
    private static final Color BG_DARK = new Color(4, 13, 35);
    private static final Color BG_PANEL = new Color(7, 24, 53);
    private static final Color TEXT_PRIMARY = new Color(235, 246, 255);
    private static final Color TEXT_MUTED = new Color(166, 194, 225);
    private static final Color ACCENT_CYAN = new Color(0, 205, 255);
    private static final Color ACCENT_PURPLE = new Color(174, 48, 255);

    /**
     * Changes process-wide look-and-feel defaults, so every option pane and panel built afterwards
     * picks these up. prepareDialog calls it for each dialog, which rebuilds the fonts and icons
     * each time.
     */
    public static void applyUiDefaults() {
        PopupAuditor.install();
        Font plainFont = new Font(FontManager.getDefaultFamily(), Font.PLAIN, 13);
        Font boldFont = new Font(FontManager.getDefaultFamily(), Font.BOLD, 12);

        // Dark option-pane theme with the custom OptionPaneUI and replacement message icons.
        javax.swing.UIManager.put("OptionPaneUI", PopupOptionPaneUI.class.getName());
        javax.swing.UIManager.put("OptionPane.background", BG_DARK);
        javax.swing.UIManager.put("OptionPane.messageBackground", BG_PANEL);
        javax.swing.UIManager.put("OptionPane.messageForeground", TEXT_PRIMARY);
        javax.swing.UIManager.put("OptionPane.foreground", TEXT_PRIMARY);
        javax.swing.UIManager.put("OptionPane.border", BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(114, 68, 255, 190), 1, true),
                new EmptyBorder(8, 8, 8, 8)));
        javax.swing.UIManager.put("OptionPane.messageAreaBorder", new EmptyBorder(10, 12, 8, 12));
        javax.swing.UIManager.put("Panel.background", BG_PANEL);
        javax.swing.UIManager.put("Panel.foreground", TEXT_PRIMARY);
        javax.swing.UIManager.put("Label.foreground", TEXT_PRIMARY);
        javax.swing.UIManager.put("Label.font", plainFont);
        javax.swing.UIManager.put("Button.font", boldFont);
        javax.swing.UIManager.put("Button.foreground", Color.WHITE);
        javax.swing.UIManager.put("Button.background", new Color(20, 83, 160));
        // A fully transparent focus color hides the button focus ring.
        javax.swing.UIManager.put("Button.focus", new Color(0, 0, 0, 0));
        javax.swing.UIManager.put("OptionPane.buttonAreaBorder", new EmptyBorder(10, 14, 12, 14));
        javax.swing.UIManager.put("OptionPane.minimumSize", new Dimension(390, 190));
        // Button captions are set to fixed English strings whatever the default locale is.
        javax.swing.UIManager.put("OptionPane.yesButtonText", "Yes");
        javax.swing.UIManager.put("OptionPane.noButtonText", "No");
        javax.swing.UIManager.put("OptionPane.okButtonText", "OK");
        javax.swing.UIManager.put("OptionPane.cancelButtonText", "Cancel");
        // Each kind gets a 42x42 icon drawn by createMessageIcon rather than the look-and-feel
        // image.
        javax.swing.UIManager.put("OptionPane.errorIcon", createMessageIcon("error"));
        javax.swing.UIManager.put("OptionPane.warningIcon", createMessageIcon("warning"));
        javax.swing.UIManager.put("OptionPane.informationIcon", createMessageIcon("info"));
        javax.swing.UIManager.put("OptionPane.questionIcon", createMessageIcon("question"));
    }

    /**
     * Maps the kind to a ring color and a one-character glyph. Any kind not matched, including
     * "info", falls to the cyan "i".
     */
    private static Icon createMessageIcon(final String kind) {
        final Color color;
        switch (kind) {
            case "error" -> color = new Color(255, 65, 115);
            case "warning" -> color = new Color(255, 190, 45);
            case "question" -> color = ACCENT_PURPLE;
            default -> color = ACCENT_CYAN;
        }
        final String symbol = switch (kind) {
            case "error" -> "×";
            case "warning" -> "!";
            case "question" -> "?";
            default -> "i";
        };
        // The icon has no image. It is painted on demand, so it scales with whatever Graphics it
        // is given.
        return new Icon() {
            @Override
            public int getIconWidth() {
                return 42;
            }

            @Override
            public int getIconHeight() {
                return 42;
            }

            @Override
            public void paintIcon(Component component, Graphics graphics, int x, int y) {
                // Works on a copy of the Graphics so the antialias hint, stroke and font do not
                // leak to the caller's painting; the copy is disposed at the end.
                Graphics2D g = (Graphics2D) graphics.create();
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // Same hue at alpha 35 gives a faint filled disc under the solid 2.4px ring.
                g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 35));
                g.fillOval(x + 2, y + 2, 38, 38);
                g.setColor(color);
                g.setStroke(new BasicStroke(2.4f));
                g.drawOval(x + 2, y + 2, 38, 38);
                g.setFont(new Font("SansSerif", Font.BOLD, 27));
                FontMetrics metrics = g.getFontMetrics();
                // The 38px circle starts at x+2, so its center is x+21. Half the glyph width is
                // subtracted to center it there, while the baseline stays fixed at y+29.
                g.drawString(symbol, x + 21 - metrics.stringWidth(symbol) / 2, y + 29);
                g.dispose();
            }
        };
    }

    /**
     * Keeps a long message body from growing the popup past the screen by
     * placing it into a scroll region with a bounded preferred size.
     */
    private static JComponent createMessageScrollPane(String message) {
        // A null message becomes an empty body, so the split and text area never see null.
        String safe = message == null ? "" : message;
        // The row count is the number of lines, clamped to 3..12. Splitting with limit -1 keeps
        // trailing empty lines. For example, "a\nb" gives 2 lines and 3 rows, and a 20-line
        // message gives 12 rows. The width is 58 columns.
        javax.swing.JTextArea text = new javax.swing.JTextArea(safe, Math.min(12,
                Math.max(3, safe.split("\\R", -1).length)), 58);
        text.setEditable(false);
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        text.setOpaque(false);
        text.setForeground(TEXT_PRIMARY);
        text.setCaretColor(ACCENT_CYAN);
        text.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 12));
        text.setBorder(new EmptyBorder(8, 10, 8, 10));
        // The text stays focusable although it is read-only, so its text can still be selected.
        text.setFocusable(true);

        JScrollPane scrollPane = new JScrollPane(text);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        scrollPane.setOpaque(false);
        scrollPane.getViewport().setOpaque(false);
        // Width is fixed at 560. Height is the text's preferred height plus 20, clamped to
        // 112..320. A 150px text gives 170px, and a 900px text is capped at 320 and scrolls.
        scrollPane.setPreferredSize(new Dimension(560, Math.min(320,
                Math.max(112, text.getPreferredSize().height + 20))));
        return scrollPane;
    }

    public static void showComponentMessage(Component parent, javax.swing.JComponent message, String title) {
        PopupDialogs.showContentPopup(parent, message, title);
    }

    public static void showInformation(Component parent, String message) {
        PopupDialogs.showMessage(parent, "Information", message,
                JOptionPane.INFORMATION_MESSAGE);
    }

    public static void showError(Component parent, String message) {
        PopupDialogs.showMessage(parent, "Error", message,
                JOptionPane.ERROR_MESSAGE);
    }

    public static void showWarning(Component parent, String message) {
        PopupDialogs.showMessage(parent, "Warning", message,
                JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Note the argument order: PopupDialogs.showConfirm takes the title before the message and the
     * messageType before the optionType.
     */
    public static int showTypedDialog(Component parent, String message, String title,
                                      int optionType, int messageType) {
        return PopupDialogs.showConfirm(parent, title, message,
                messageType, optionType);
    }

    public static void showMessage(Component parent, Object message) {
        showTypedMessage(parent, message, "Information", JOptionPane.INFORMATION_MESSAGE);
    }

    public static void showTypedMessage(Component parent, Object message, String title, int messageType) {
        PopupDialogs.showMessage(parent, title, message, messageType);
    }

    public static int confirm(Component parent, Object message) {
        // The message is an Object, so this resolves to the Object overload of showTypedDialog
        // below, asking Yes/No/Cancel with the question icon.
        return showTypedDialog(parent, message, "Confirm", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
    }

    public static int confirmTyped(Component parent, Object message, String title, int optionType) {
        return showTypedDialog(parent, message, title, optionType, JOptionPane.QUESTION_MESSAGE);
    }

    public static int showTypedDialog(Component parent, Object message, String title, int optionType, int messageType) {
        return PopupDialogs.showConfirm(parent, title, message,
                messageType, optionType);
    }

    /**
     * Only the message and title are forwarded, with no option list and "" as the starting text. A
     * null result stays null, and anything else is turned into its string form.
     */
    public static String showInputDialog(Component parent, Object message, String title, int messageType) {
        Object result = PopupDialogs.showInputDialog(parent, message,
                title, null, "");
        return result == null ? null : String.valueOf(result);
    }

    /**
     * The message, title, options array and initial value are forwarded; the result is whatever
     * PopupDialogs.showInputDialog returns.
     */
    public static Object showOptionsDialog(Component parent, Object message, String title, int messageType, Icon icon, Object[] options, Object initialValue) {
        return PopupDialogs.showInputDialog(parent, message, title,
                options, initialValue);
    }

    public static int showChoiceDialog(Component parent, Object message, String title,
                                       int optionType, int messageType, Icon icon,
                                       Object[] options, Object initialValue) {
        // A null options array yields zero choices. Each option is turned into a label with
        // String.valueOf, so a null element becomes the text "null".
        String[] choices = new String[options == null ? 0 : options.length];
        for (int i = 0; i < choices.length; i++) {
            choices[i] = String.valueOf(options[i]);
        }
        // Index 0 is always passed as the initial choice.
        return PopupDialogs.showChoiceDialog(parent, message, title,
                choices, 0);
    }

    static void showTitledMessage(Component parent, String message, String title, int messageType) {
        PopupDialogs.showMessage(parent, title, message, messageType);
    }

    /**
     * Only ever shrinks the window. Each limit is the usable screen area minus a margin, with a
     * floor. On a 1920x1080 screen with a 40px bottom taskbar, the limits are 1880 wide and 980
     * high. The 360x220 floor applies even on tiny screens.
     */
    private static void clampWindowSize(Window window, Component parent) {
        GraphicsConfiguration configuration = null;
        Window parentWindow = parent == null ? null : SwingUtilities.getWindowAncestor(parent);
        if (parentWindow != null) {
            configuration = parentWindow.getGraphicsConfiguration();
        }
        // No parent, or a parent not yet in a window, falls back to the primary screen.
        if (configuration == null) {
            configuration = GraphicsEnvironment.getLocalGraphicsEnvironment()
                    .getDefaultScreenDevice().getDefaultConfiguration();
        }

        Rectangle bounds = configuration.getBounds();
        Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(configuration);
        int maxWidth = Math.max(360, bounds.width - insets.left - insets.right - 40);
        int maxHeight = Math.max(220, bounds.height - insets.top - insets.bottom - 60);
        Dimension size = window.getSize();
        if (size.width > maxWidth || size.height > maxHeight) {
            window.setSize(Math.min(size.width, maxWidth), Math.min(size.height, maxHeight));
        }
    }

    /**
     * Uses the same screen choice as clampWindowSize. It runs after clamping so it centers the
     * final size.
     */
    private static void centerWindow(Window window, Component parent) {
        GraphicsConfiguration configuration = null;
        Window parentWindow = parent == null ? null : SwingUtilities.getWindowAncestor(parent);
        if (parentWindow != null) {
            configuration = parentWindow.getGraphicsConfiguration();
        }
        if (configuration == null) {
            configuration = GraphicsEnvironment.getLocalGraphicsEnvironment()
                    .getDefaultScreenDevice().getDefaultConfiguration();
        }

        Rectangle bounds = configuration.getBounds();
        Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(configuration);
        int availableWidth = bounds.width - insets.left - insets.right;
        int availableHeight = bounds.height - insets.top - insets.bottom;
        // Centers within the area left by taskbars and docks. With 1920 px available and a 560 px
        // window, x is offset by 680. The max(0, …) pins an oversized window to the top-left of
        // the usable area instead of pushing it off screen.
        int x = bounds.x + insets.left + Math.max(0, (availableWidth - window.getWidth()) / 2);
        int y = bounds.y + insets.top + Math.max(0, (availableHeight - window.getHeight()) / 2);
        window.setLocation(x, y);
    }

    /**
     * Prepare a raw JDialog/JOptionPane dialog that is not yet visible:
     * applies the UI defaults and wraps it with the themed chrome.
     */
    public static void prepareDialog(final JDialog dialog) {
        // A null or already visible dialog is left untouched, because undecorating a shown window
        // is not allowed.
        if (dialog == null || dialog.isVisible()) {
            return;
        }
        applyUiDefaults();
        // setUndecorated throws once the window has a native peer, so a packed but hidden dialog
        // is disposed first. This keeps the Java-side content intact.
        if (dialog.isDisplayable()) {
            dialog.dispose();
        }
        applyDialogChrome(dialog, dialog.getOwner());
    }

    private static void applyDialogChrome(final JDialog dialog, Component parent) {
        // Keeps the step idempotent: the marker set further down makes a second call return before
        // the content pane is wrapped twice.
        if (Boolean.TRUE.equals(dialog.getRootPane().getClientProperty("rex.chrome.applied"))) {
            return;
        }
        final String title = cleanDialogTitle(dialog.getTitle());
        final Container original = dialog.getContentPane();
        // The option pane is looked up before the content pane is replaced, while it is still
        // reachable from the original container.
        final JOptionPane optionPane = findOptionPane(original);

        dialog.setUndecorated(true);
        dialog.setResizable(false);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        PopupAuditor.recordOpen(dialog, "custom-dialog");
        // windowClosing covers a system close request, and windowClosed fires after any dispose,
        // including the Escape, close-button and value-change paths.
        dialog.addWindowListener(new java.awt.event.WindowAdapter() {
            @Override public void windowClosing(java.awt.event.WindowEvent event) {
                PopupAuditor.recordClose(dialog, "window-x");
            }
            @Override public void windowClosed(java.awt.event.WindowEvent event) {
                PopupAuditor.recordClose(dialog, "disposed");
            }
        });
        // WHEN_IN_FOCUSED_WINDOW lets Escape close the dialog wherever focus sits inside it.
        dialog.getRootPane().registerKeyboardAction(event -> {
            dialog.setVisible(false);
            dialog.dispose();
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

        JPanel chrome = new JPanel(new BorderLayout(0, 0));
        chrome.setBackground(BG_DARK);
        // The dialog becomes undecorated and has no native frame, so a purple outer line and a
        // cyan inner line draw its edge instead.
        chrome.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(178, 65, 255, 220), 1, true),
                BorderFactory.createLineBorder(new Color(0, 205, 255, 100), 1, true)));

        JPanel header = new JPanel(new BorderLayout(8, 0));
        header.setOpaque(false);
        header.setBorder(new EmptyBorder(8, 12, 8, 8));
        JLabel brand = new JLabel("REX  Protection");
        brand.setForeground(Color.WHITE);
        brand.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 13));
        java.net.URL icon = DialogStyler.class.getResource("/icons/png/rex-brand-24.png");
        // The brand icon is optional; a missing resource just leaves the label text-only.
        if (icon != null) brand.setIcon(new ImageIcon(icon));
        // Locale.ROOT keeps uppercasing independent of the user's locale, so the title's letters
        // map the same everywhere.
        JLabel page = new JLabel(" / " + title.toUpperCase(Locale.ROOT));
        page.setForeground(new Color(170, 225, 255));
        page.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 10));
        JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        left.setOpaque(false);
        left.add(brand); left.add(page);
        JButton close = new JButton("×");
        close.setForeground(Color.WHITE);
        close.setFont(new Font("SansSerif", Font.PLAIN, 20));
        close.setPreferredSize(new Dimension(28, 25));
        close.setBorder(BorderFactory.createLineBorder(new Color(100, 190, 255, 130), 1, true));
        close.setContentAreaFilled(false);
        close.setFocusPainted(false);
        close.addActionListener(event -> {
            // Setting CLOSED_OPTION gives code waiting on the option pane a definite "closed"
            // answer.
            if (optionPane != null) optionPane.setValue(JOptionPane.CLOSED_OPTION);
            PopupAuditor.recordClose(dialog, "close-button");
            dialog.setVisible(false);
            dialog.dispose();
        });
        header.add(left, BorderLayout.CENTER);
        header.add(close, BorderLayout.EAST);
        chrome.add(header, BorderLayout.NORTH);
        // Adding the old content pane to the chrome reparents it, so the original components keep
        // working, now under the header.
        chrome.add(original, BorderLayout.CENTER);
        dialog.setContentPane(chrome);
        dialog.getRootPane().putClientProperty("rex.chrome.applied", Boolean.TRUE);
        if (optionPane != null) {
            // Any real answer closes the dialog. UNINITIALIZED_VALUE is skipped because
            // JOptionPane uses it to reset the value.
            optionPane.addPropertyChangeListener(event -> {
                String property = event.getPropertyName();
                Object value = optionPane.getValue();
                if (("value".equals(property) || "inputValue".equals(property))
                    && value != JOptionPane.UNINITIALIZED_VALUE) {
                    // Deferred so other listeners on the same change finish first. The
                    // isDisplayable check skips dialogs already disposed, for example by the close
                    // button.
                    SwingUtilities.invokeLater(() -> {
                        if (dialog.isDisplayable()) {
                            dialog.setVisible(false);
                            dialog.dispose();
                        }
                    });
                }
            });
        }
        // Tables are restyled before pack so their taller rows and headers count toward the packed
        // size.
        styleTables(chrome);
        dialog.pack();
        clampWindowSize(dialog, parent);
        centerWindow(dialog, parent);
    }

    /**
     * Depth-first search that returns the first JOptionPane found, or null if the tree has none.
     */
    private static JOptionPane findOptionPane(Component component) {
        if (component instanceof JOptionPane optionPane) return optionPane;
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) {
                JOptionPane found = findOptionPane(child);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Removes the brand suffix in either its em-dash or hyphen form and trims the rest. A null,
     * blank or suffix-only title becomes "SECURITY CENTER".
     */
    private static String cleanDialogTitle(String title) {
        if (title == null || title.isBlank()) return "SECURITY CENTER";
        String clean = title.replace("— Rex Protection", "").replace(" - Rex Protection", "").trim();
        return clean.isBlank() ? "SECURITY CENTER" : clean;
    }

    /**
     * Walks the whole component tree, including scroll-pane viewports, so tables nested inside
     * other panels are found too.
     */
    private static void styleTables(Container container) {
        for (Component child : container.getComponents()) {
            if (child instanceof javax.swing.JTable table) {
                // Raises the row height to at least 27 but never lowers a taller one.
                table.setRowHeight(Math.max(27, table.getRowHeight()));
                table.setShowGrid(true);
                table.setGridColor(new Color(40, 115, 170, 90));
                table.setBackground(new Color(5, 22, 43));
                table.setForeground(new Color(225, 241, 255));
                table.setSelectionBackground(new Color(65, 39, 135));
                table.setSelectionForeground(Color.WHITE);
                table.setFillsViewportHeight(true);
                javax.swing.table.JTableHeader header = table.getTableHeader();
                if (header != null) {
                    header.setBackground(new Color(13, 48, 82));
                    header.setForeground(new Color(115, 225, 255));
                    header.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 11));
                    // Only the header height is forced to 32; its preferred width is kept as
                    // computed.
                    header.setPreferredSize(new Dimension(header.getPreferredSize().width, 32));
                }
                table.setBorder(BorderFactory.createLineBorder(new Color(70, 145, 205, 100), 1, true));
            }
            if (child instanceof Container nested) {
                styleTables(nested);
            }
        }
    }
}
