/*
 * Restyles the standard BasicOptionPaneUI. The message area is padded inside a transparent
 * wrapper, and every button in the button area, however deeply nested, gets a rounded gradient
 * look. Each button also gets a one-time listener that hides and disposes the window holding it
 * after a click. createUI is the static factory Swing calls when this class is installed as the
 * option pane UI.
 */
package com.solbeza;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.plaf.basic.BasicOptionPaneUI;

/** Themed option pane UI whose gradient buttons dispose their window when clicked. */
public final class PopupOptionPaneUI extends BasicOptionPaneUI {
    private static final String brandName = "Kestrel  Guard";

    public static ComponentUI createUI(JComponent c) { return new PopupOptionPaneUI(); }

    /**
     * Wraps the standard message area with 8/10/6/10 padding; the wrapper is transparent so the
     * pane's background shows through.
     */
    @Override
    protected Container createMessageArea() {
        Container container = super.createMessageArea();
        JPanel wrapper = new JPanel(new BorderLayout());
        wrapper.setOpaque(false);
        wrapper.putClientProperty("rex.popup.brand", "Kestrel  Guard");
        wrapper.setBorder(new EmptyBorder(8, 10, 6, 10));
        wrapper.add(container, BorderLayout.CENTER);
        return wrapper;
    }

    @Override
    protected Container createButtonArea() {
        Container container = super.createButtonArea();
        styleButtons(container);
        return container;
    }

    /**
     * Recurses so that buttons inside nested panels are styled too.
     */
    private void styleButtons(Container container) {
        for (Component component : container.getComponents()) {
            if (component instanceof JButton button) styleButton(container, button);
            else if (component instanceof Container child) styleButtons(child);
        }
    }

    private void styleButton(Container container, JButton button) {
        button.setOpaque(false);
        button.setContentAreaFilled(false);
        button.setForeground(Color.WHITE);
        button.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 12));
        button.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(40, 190, 255, 190), 1, true),
                new EmptyBorder(7, 18, 7, 18)));
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        button.setFocusPainted(false);
        // The client-property flag keeps repeated styling of the same button from stacking
        // duplicate dispose listeners.
        if (!Boolean.TRUE.equals(button.getClientProperty("rex.popup.disposeHook"))) {
            button.putClientProperty("rex.popup.disposeHook", Boolean.TRUE);
            // The window is cached because the button may not be in one yet when it is styled. The
            // hierarchy listener catches the window once the button is added, and the invokeLater
            // lookup covers a button that is already placed.
            final Window[] resolvedWindow = new Window[1];
            button.addHierarchyListener(e -> {
                Window w = SwingUtilities.getWindowAncestor(button);
                if (w != null) resolvedWindow[0] = w;
            });
            SwingUtilities.invokeLater(() -> {
                Window w = SwingUtilities.getWindowAncestor(button);
                if (w != null) resolvedWindow[0] = w;
            });
            // Disposal is deferred with invokeLater so it runs after the click has been fully
            // handled, including the option pane's own listener that records the chosen value.
            button.addActionListener(e -> SwingUtilities.invokeLater(() -> {
                Window w = resolvedWindow[0];
                if (w != null && w.isDisplayable()) {
                    w.setVisible(false);
                    w.dispose();
                }
            }));
        }
        // Installs a new button UI each time the button is styled. Its paint fills a rounded
        // rectangle with a vertical gradient, brighter on rollover, and draws a 1-pixel outline
        // inset so it stays inside the bounds. The basic UI then paints the text and icon over it.
        button.setUI(new BasicButtonUI() {
            @Override public void paint(Graphics g, JComponent c) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                AbstractButton b = (AbstractButton) c;
                Color start = b.getModel().isRollover() ? new Color(0, 170, 255) : new Color(14, 91, 174);
                Color end = b.getModel().isRollover() ? new Color(111, 40, 220) : new Color(35, 35, 125);
                g2.setPaint(new GradientPaint(0, 0, start, 0, c.getHeight(), end));
                g2.fillRoundRect(0, 0, c.getWidth(), c.getHeight(), 14, 14);
                g2.setColor(new Color(120, 220, 255, 170));
                g2.drawRoundRect(0, 0, c.getWidth() - 1, c.getHeight() - 1, 14, 14);
                g2.dispose();
                super.paint(g, c);
            }
        });
    }
}
