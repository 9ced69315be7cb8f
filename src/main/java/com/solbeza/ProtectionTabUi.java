/*
 * Gives a JTabbedPane rounded, flat tabs in caller-chosen colours. styleTabbedPane sets the pane's
 * colours, bold font and border, then installs a new instance of this UI. That UI's overrides
 * widen the insets, paint each tab's background and title, and leave out the content border.
 */
package com.solbeza;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JTabbedPane;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

/** Rounded tab styling for tabbed panes. */
public final class ProtectionTabUi extends BasicTabbedPaneUI {
    private final Color tabColor;
    private final Color textColor;
    private final Color selectedTabColor;
    private final Color selectedAccentColor;
    private final Color borderColor;

    private ProtectionTabUi(Color tabColor, Color textColor, Color selectedTabColor, Color selectedAccentColor, Color borderColor) {
        this.tabColor = tabColor;
        this.textColor = textColor;
        this.selectedTabColor = selectedTabColor;
        this.selectedAccentColor = selectedAccentColor;
        this.borderColor = borderColor;
    }

    /**
     * The pane's own colours and font are set before setUI, which triggers installDefaults below.
     */
    public static void styleTabbedPane(JTabbedPane pane, Color tabColor, Color textColor,
                                       Color selectedTabColor, Color selectedAccentColor, Color borderColor) {
        pane.setOpaque(false);
        pane.setBackground(tabColor);
        pane.setForeground(textColor);
        pane.setFont(FontManager.defaultFont(Font.BOLD, 12));
        pane.setFocusable(false);
        pane.setUI(new ProtectionTabUi(tabColor, textColor, selectedTabColor, selectedAccentColor, borderColor));
        pane.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
    }

    @Override
    protected void installDefaults() {
        super.installDefaults();
        // Set after super.installDefaults so these replace the look-and-feel values: 8 px above
        // and below each title and 14 px on either side.
        tabAreaInsets = new Insets(2, 2, 0, 2);
        contentBorderInsets = new Insets(1, 0, 0, 0);
        tabInsets = new Insets(8, 14, 8, 14);
    }

    @Override
    protected void paintTabBackground(Graphics g, int tabPlacement, int tabIndex,
                                      int x, int y, int w, int h, boolean isSelected) {
        // Works on a copy so colour changes do not leak into later painting of the pane.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setColor(isSelected ? selectedTabColor : tabColor.darker());
        // Both fill (h+3 tall) and outline (h+2) extend past the tab's height h. Horizontally, a
        // tab at x 10 with width 80 is filled from 11 with width 77.
        g2.fillRoundRect(x + 1, y + 1, w - 3, h + 3, 9, 9);
        if (isSelected) {
            g2.setColor(selectedAccentColor);
            // Selected tabs get a 3 px accent strip along their bottom edge.
            g2.fillRoundRect(x + 1, y + h - 3, w - 3, 3, 3, 3);
        }
        g2.setColor(borderColor);
        g2.drawRoundRect(x + 1, y + 1, w - 3, h + 2, 9, 9);
        g2.dispose();
    }

    @Override
    protected void paintText(Graphics g, int tabPlacement, Font font, FontMetrics metrics,
                             int tabIndex, String title, Rectangle textRect, boolean isSelected) {
        g.setFont(font.deriveFont(Font.BOLD));
        g.setColor(textColor);
        // drawString takes a baseline, so the ascent is added to the top of the text rectangle.
        g.drawString(title, textRect.x, textRect.y + metrics.getAscent());
    }

    @Override
    protected void paintContentBorder(Graphics g, int tabPlacement, int selectedIndex) {
        // No content border is drawn; the tab backgrounds separate the pages.
    }
}
