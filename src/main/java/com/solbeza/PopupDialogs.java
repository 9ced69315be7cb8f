/*
 * Builds themed, undecorated modal popups that stand in for JOptionPane message, confirm, input
 * and choice prompts. Each public method moves onto the event dispatch thread through runOnEdt and
 * wraps its message into a component with toComponent. It then hands that component to showDialog,
 * which assembles the title bar, painted body and button row, and blocks until the dialog is
 * hidden. showDialog returns the index of the clicked button or JOptionPane.CLOSED_OPTION, and
 * each caller maps that index to its own result type. Results cross back from the dispatch thread
 * through atomics or one-element arrays captured by the lambdas.
 */
package com.solbeza;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.GridLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Themed, undecorated replacements for JOptionPane-style message, confirm,
 * input and choice dialogs. All dialogs run on the event dispatch thread.
 */
public final class PopupDialogs {
    /**
     * Shared palette: panel backs the frame and button row, panel2 the body and scroll viewports,
     * text the foreground, and accent and violet the borders and caret.
     */
    private static final Color panel = new Color(4, 13, 35);
    private static final Color panel2 = new Color(7, 24, 53);
    private static final Color text = new Color(235, 246, 255);
    private static final Color accent = new Color(0, 205, 255);
    private static final Color violet = new Color(174, 48, 255);

    private PopupDialogs() {}

    /**
     * Returns nothing, yet the call still blocks until the dialog closes, because runOnEdt waits
     * for the action and showDialog is modal.
     */
    public static void showMessage(Component parent, String title, Object message, int messageType) {
        runOnEdt(() -> {
            JPanel content = new JPanel(new BorderLayout(10, 8));
            content.setOpaque(false);
            // Error and warning types get their own glyph; every other type shows "i". Only errors
            // are drawn in red.
            JLabel icon = new JLabel(messageType == JOptionPane.ERROR_MESSAGE ? "✕" :
                    messageType == JOptionPane.WARNING_MESSAGE ? "!" : "i");
            icon.setForeground(messageType == JOptionPane.ERROR_MESSAGE ? new Color(255, 75, 110) : accent);
            icon.setFont(new Font("SansSerif", Font.BOLD, 30));
            content.add(icon, BorderLayout.WEST);
            content.add(toComponent(message), BorderLayout.CENTER);
            showDialog(parent, title, content, new String[]{"OK"}, 0, true);
        });
    }

    /**
     * Closing with the title-bar button or Escape leaves the index at CLOSED_OPTION (-1), which
     * the mapping below turns into CANCEL_OPTION. CLOSED_OPTION itself comes back only when the
     * wait for the dispatch thread was interrupted.
     */
    public static int showConfirm(Component parent, String title, Object message, int messageType, int optionType) {
        AtomicInteger result = new AtomicInteger(JOptionPane.CLOSED_OPTION);
        runOnEdt(() -> {
            JPanel content = new JPanel(new BorderLayout());
            content.setOpaque(false);
            content.add(toComponent(message));
            String[] buttons;
            // Unknown option types fall back to a single OK button.
            if (optionType == JOptionPane.YES_NO_OPTION) buttons = new String[]{"Yes", "No"};
            else if (optionType == JOptionPane.YES_NO_CANCEL_OPTION) buttons = new String[]{"Yes", "No", "Cancel"};
            else if (optionType == JOptionPane.OK_CANCEL_OPTION) buttons = new String[]{"OK", "Cancel"};
            else buttons = new String[]{"OK"};
            int index = showDialog(parent, title, content, buttons, buttons.length - 1, true);
            if (optionType == JOptionPane.YES_NO_OPTION || optionType == JOptionPane.YES_NO_CANCEL_OPTION) {
                // For example, YES_NO_CANCEL with No clicked gives index 1 and NO_OPTION. Escape
                // gives -1 and CANCEL_OPTION, even for a YES_NO dialog that has no Cancel button.
                result.set(index == 0 ? JOptionPane.YES_OPTION : index == 1 ? JOptionPane.NO_OPTION : JOptionPane.CANCEL_OPTION);
            } else {
                result.set(index == 0 ? JOptionPane.OK_OPTION : JOptionPane.CANCEL_OPTION);
            }
        });
        return result.get();
    }

    public static void showContentPopup(Component parent, JComponent content, String title) {
        if (content == null) throw new IllegalArgumentException("Popup content cannot be null");
        runOnEdt(() -> showDialog(parent, title, content, new String[]{"Close"}, 0, true));
    }

    /**
     * Returns the selected choice or the typed text when OK is pressed. It returns null on Cancel,
     * on close, or after an interrupted wait.
     */
    public static Object showInputDialog(Component parent, Object message, String title,
                                         Object[] choices, Object initial) {
        final Object[] value = new Object[1];
        runOnEdt(() -> {
            JPanel content = new JPanel(new BorderLayout(8, 8));
            content.setOpaque(false);
            content.add(toComponent(message), BorderLayout.NORTH);
            JComboBox<Object> combo = null;
            JTextField field = null;
            // A non-empty choices array gives a combo box preselected with initial. Otherwise the
            // dialog shows a 32-column text field seeded with initial's string form, or empty for
            // null.
            if (choices != null && choices.length > 0) {
                combo = new JComboBox<>(choices);
                combo.setSelectedItem(initial);
                content.add(combo, BorderLayout.CENTER);
            } else {
                field = new JTextField(initial == null ? "" : String.valueOf(initial), 32);
                content.add(field, BorderLayout.CENTER);
            }
            JComboBox<Object> finalCombo = combo;
            JTextField finalField = field;
            int chosen = showDialog(parent, title, content, new String[]{"OK", "Cancel"}, 1, true);
            // Only OK (index 0) stores a value, read from whichever of the two controls was built.
            if (chosen == 0) value[0] = finalCombo != null ? finalCombo.getSelectedItem() : finalField.getText();
        });
        return value[0];
    }

    /**
     * Returns the clicked option's index, or CLOSED_OPTION (-1) when the dialog is dismissed with
     * the close button or Escape.
     */
    public static int showChoiceDialog(Component parent, Object message, String title,
                                       String[] options, int initialIndex) {
        AtomicInteger result = new AtomicInteger(JOptionPane.CLOSED_OPTION);
        runOnEdt(() -> {
            JPanel content = new JPanel(new BorderLayout());
            content.setOpaque(false);
            content.add(toComponent(message));
            result.set(showDialog(parent, title, content, options, options.length - 1, true));
        });
        return result.get();
    }

    /**
     * Builds and shows one popup and returns the pressed button's index, or CLOSED_OPTION. With
     * modal set, setVisible blocks until closeDialog hides the dialog, so result[0] is already
     * written when the call returns.
     */
    private static int showDialog(Component parent, String title, JComponent body,
                                  String[] buttons, int defaultIndex, boolean modal) {
        // With no parent, the main frame becomes the owner; a window is the owner itself. If
        // neither exists, the dialog has no owner and centers on the screen.
        Component owner = parent == null ? Main.getMainFrame() : parent;
        // getWindowAncestor can still return null for a component that is not inside a window.
        Window ownerWindow = owner == null ? null : owner instanceof Window window ? window : SwingUtilities.getWindowAncestor(owner);
        // DOCUMENT_MODAL blocks input only to windows that share the owner's top-level ancestor,
        // not to every window of the application.
        JDialog dialog = new JDialog(ownerWindow, title == null || title.isBlank() ? "Kestrel Guard" : title,
                modal ? Dialog.ModalityType.DOCUMENT_MODAL : Dialog.ModalityType.MODELESS);
        URL iconUrl = PopupDialogs.class.getResource("/icons/png/rex-brand-64.png");
        if (iconUrl != null) dialog.setIconImage(new ImageIcon(iconUrl).getImage());
        // Without the native frame there is no system title bar, so the title, close button and
        // window dragging are all built by hand below.
        dialog.setUndecorated(true);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setMinimumSize(new Dimension(380, 170));

        JPanel root = new JPanel(new BorderLayout());
        root.setBackground(panel);
        root.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(violet, 1, true),
                BorderFactory.createLineBorder(new Color(0, 205, 255, 110), 1, true)));

        JPanel titleBar = new JPanel(new BorderLayout(8, 0));
        titleBar.setBackground(new Color(9, 27, 67));
        titleBar.setBorder(new EmptyBorder(7, 11, 7, 8));
        JLabel titleLabel = new JLabel("Kestrel  Guard  /  " + dialog.getTitle());
        titleLabel.setForeground(Color.WHITE);
        titleLabel.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 12));
        URL brandIconUrl = PopupDialogs.class.getResource("/icons/png/rex-brand-24.png");
        if (brandIconUrl != null) titleLabel.setIcon(new ImageIcon(brandIconUrl));
        JButton close = new JButton("×");
        close.setToolTipText("Close");
        close.setForeground(Color.WHITE);
        close.setFont(new Font("SansSerif", Font.PLAIN, 21));
        close.setPreferredSize(new Dimension(30, 27));
        close.setFocusPainted(false);
        close.setContentAreaFilled(false);
        close.setBorder(BorderFactory.createLineBorder(new Color(100, 190, 255, 130), 1, true));
        // closed guards closeDialog, which can be reached from the close button, any option
        // button, Escape and the cleanup after setVisible returns.
        AtomicBoolean closed = new AtomicBoolean(false);
        // Holds the clicked index; it stays CLOSED_OPTION unless an option button writes it before
        // closing.
        int[] result = new int[]{JOptionPane.CLOSED_OPTION};
        // Closes the dialog at most once.
        Runnable closeDialog = () -> {
            if (closed.compareAndSet(false, true)) {
                PopupAuditor.recordClose(dialog, "closed");
                dialog.setVisible(false);
                dialog.dispose();
            }
        };
        close.addActionListener(e -> closeDialog.run());
        titleBar.add(titleLabel, BorderLayout.CENTER);
        titleBar.add(close, BorderLayout.EAST);

        JPanel content = new AuroraPanel();
        content.setBorder(new EmptyBorder(14, 16, 12, 16));
        applyTheme(body);
        content.add(body, BorderLayout.CENTER);

        JPanel buttonBar = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 8));
        buttonBar.setBackground(panel);
        for (int i = 0; i < buttons.length; i++) {
            final int index = i;
            JButton b = new JButton(buttons[i]);
            b.setForeground(Color.WHITE);
            b.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 12));
            // The first button gets a brighter blue than the rest.
            b.setBackground(i == 0 ? new Color(23, 85, 165) : new Color(40, 35, 100));
            b.setFocusPainted(false);
            b.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(accent, 1, true), new EmptyBorder(6, 17, 6, 17)));
            b.addActionListener(e -> {
                // The index is stored before closing so it is already in place when the blocked
                // setVisible call returns.
                result[0] = index;
                closeDialog.run();
            });
            buttonBar.add(b);
        }

        root.add(titleBar, BorderLayout.NORTH);
        root.add(content, BorderLayout.CENTER);
        root.add(buttonBar, BorderLayout.SOUTH);
        dialog.setContentPane(root);
        // Escape anywhere in the dialog closes it without setting an index, so the result stays
        // CLOSED_OPTION.
        dialog.getRootPane().registerKeyboardAction(e -> closeDialog.run(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        dialog.addWindowListener(new WindowAdapter() {
            @Override public void windowOpened(WindowEvent e) {
                PopupAuditor.recordOpen(dialog, "managed-popup");
            }
            @Override public void windowClosed(WindowEvent e) {
                PopupAuditor.recordClose(dialog, "window-closed");
            }
        });

        // The custom title bar moves the undecorated dialog by dragging.
        Point[] dragStart = new Point[1];
        titleBar.addMouseListener(new MouseAdapter() {
            // dragStart is the press point in title-bar coordinates.
            @Override public void mousePressed(MouseEvent e) { dragStart[0] = e.getPoint(); }
        });
        titleBar.addMouseMotionListener(new MouseMotionAdapter() {
            @Override public void mouseDragged(MouseEvent e) {
                if (dragStart[0] != null) {
                    Point p = dialog.getLocation();
                    // The bar moves with the dialog, so each drag event's offset from the press
                    // point is the distance to shift. Pressing at (50,10) and dragging to (60,12)
                    // moves the dialog by (+10,+2).
                    dialog.setLocation(p.x + e.getX() - dragStart[0].x,
                            p.y + e.getY() - dragStart[0].y);
                }
            }
        });

        dialog.pack();
        // After pack, the minimum is raised to at least 420x190 and never set below the packed
        // size. A 400x250 pack gives a 420x250 minimum.
        Dimension minimumBaseline = new Dimension(
                Math.max(420, dialog.getWidth()),
                Math.max(190, dialog.getHeight())
        );
        dialog.setMinimumSize(minimumBaseline);
        // A null owner window centers the dialog on the screen.
        dialog.setLocationRelativeTo(ownerWindow);
        PopupAuditor.recordOpen(dialog, "managed-popup");
        dialog.setVisible(true);
        // Runs after the dialog is hidden. If something hid it without going through closeDialog,
        // it is still displayable here, and this disposes it. After a normal close it is no longer
        // displayable and nothing runs.
        if (dialog.isDisplayable()) closeDialog.run();
        return result[0];
    }

    /**
     * Converts a message into a component. A JComponent passes through, other AWT components are
     * wrapped in a clear panel, and arrays become a one-column grid with 6-pixel gaps, built by
     * recursing on each item. Anything else, null included, becomes a read-only wrapped text view
     * of its string form.
     */
    private static JComponent toComponent(Object message) {
        JComponent result;
        if (message instanceof JComponent component) result = component;
        else if (message instanceof Component component) {
            JPanel p = new JPanel(new BorderLayout());
            p.setOpaque(false);
            p.add(component);
            result = p;
        } else if (message instanceof Object[] items) {
            JPanel p = new JPanel(new GridLayout(0, 1, 0, 6));
            p.setOpaque(false);
            for (Object item : items) p.add(toComponent(item));
            result = p;
        } else result = createTextView(message == null ? "" : String.valueOf(message));
        applyTheme(result);
        return result;
    }

    /**
     * Recolors a component tree in place, recursing through every container's children. Running it
     * again on a tree gives the same colors, which matters because showDialog re-themes bodies
     * that toComponent already themed.
     */
    private static void applyTheme(Component root) {
        if (root == null) return;
        // Scroll panes and their viewports are made see-through so the painted body shows behind
        // the text.
        if (root instanceof JScrollPane pane) {
            pane.setOpaque(false); pane.setBackground(panel2);
            JViewport viewport = pane.getViewport();
            if (viewport != null) { viewport.setOpaque(false); viewport.setBackground(panel2); }
        }
        // Each component matches at most one kind in this chain. The recursion below still runs
        // for all of them, since every Swing component is a Container.
        if (root instanceof JTextArea area) {
            area.setOpaque(false); area.setForeground(text);
            area.setCaretColor(accent); area.setSelectionColor(new Color(70, 65, 155));
        } else if (root instanceof JEditorPane editor) {
            editor.setOpaque(false); editor.setForeground(text); editor.setBackground(panel2);
        } else if (root instanceof JLabel label) {
            label.setForeground(text); label.setOpaque(false);
        } else if (root instanceof JPanel p) {
            p.setOpaque(false); p.setForeground(text);
        }
        if (root instanceof Container container) {
            for (Component child : container.getComponents()) applyTheme(child);
        }
    }

    private static JComponent createTextView(String value) {
        JTextArea area = new JTextArea(value == null ? "" : value, 5, 48);
        area.setEditable(false); area.setLineWrap(true); area.setWrapStyleWord(true);
        area.setOpaque(false); area.setForeground(text); area.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 12));
        area.setBorder(new EmptyBorder(4, 4, 4, 4));
        JScrollPane scroll = new JScrollPane(area);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.setOpaque(false); scroll.getViewport().setOpaque(false);
        scroll.getViewport().setBackground(panel2);
        // Height is the text's preferred height plus 12, clamped to 90..260 pixels. A 100-pixel
        // text gives 112; a 400-pixel text is capped at 260 and scrolls. Width is fixed at 520.
        scroll.setPreferredSize(new Dimension(520, Math.min(260, Math.max(90, area.getPreferredSize().height + 12))));
        return scroll;
    }

    /**
     * Runs the action inline on the dispatch thread and otherwise waits for it with invokeAndWait.
     * An interrupt restores the thread's flag and returns without running the action, which leaves
     * the callers' default results in place. An exception thrown by the action is rethrown as
     * IllegalStateException carrying its cause.
     */
    private static void runOnEdt(Runnable action) {
        if (SwingUtilities.isEventDispatchThread()) action.run();
        else {
            try { SwingUtilities.invokeAndWait(action); }
            catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            catch (InvocationTargetException e) { throw new IllegalStateException("Popup failed", e.getCause()); }
        }
    }

    /**
     * Body panel painted in three layers. First a blue-to-violet diagonal gradient, then the
     * background image stretched at 22% opacity, then a cyan-to-violet tint at 30% composite alpha
     * on top of the colors' own alpha.
     */
    private static final class AuroraPanel extends JPanel {
        private final Image bg;
        AuroraPanel() {
            super(new BorderLayout());
            setOpaque(true); setBackground(panel2);
            URL url = PopupDialogs.class.getResource("/backgrounds/rex-purple-aurora.jpg");
            bg = url == null ? null : new ImageIcon(url).getImage();
        }
        @Override protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            // Painting on a copy keeps the composite changes from affecting the child components
            // painted afterwards.
            Graphics2D g2 = (Graphics2D) g.create();
            int w = getWidth(), h = getHeight();
            g2.setPaint(new GradientPaint(0, 0, new Color(12, 24, 65), w, h, new Color(35, 12, 76)));
            g2.fillRect(0, 0, w, h);
            // The image layer is skipped when the resource is missing or the panel has no area
            // yet.
            if (bg != null && w > 0 && h > 0) {
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.22f));
                g2.drawImage(bg, 0, 0, w, h, this);
            }
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.30f));
            g2.setPaint(new GradientPaint(0, 0, new Color(0,190,255,75), w, h, new Color(175,45,255,95)));
            g2.fillRect(0, 0, w, h); g2.dispose();
        }
    }
}
