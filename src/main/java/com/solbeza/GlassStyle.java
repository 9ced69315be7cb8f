/*
 * Gives Swing a dark translucent look in two layers: installTheme writes colours, fonts, borders
 * and the button UI class into UIManager defaults, and styleComponents walks an existing component
 * tree to restyle buttons, tables, text fields and combo boxes directly. The nested UI classes do
 * the custom painting for buttons, tabbed panes and table headers. Each one paints on a copy of
 * the Graphics and then lets the basic superclass draw text and cells on top. installTheme affects
 * components whose UI is installed after it runs, while styleComponents changes components that
 * already exist.
 */
package com.solbeza;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.plaf.basic.BasicTabbedPaneUI;
import javax.swing.plaf.basic.BasicTableHeaderUI;
import javax.swing.table.JTableHeader;

public final class GlassStyle {
    private static final Color lightText = new Color(235, 244, 255);
    private static final Color mutedBorder = new Color(158, 184, 215);
    private static final Color glowBorder = new Color(92, 177, 255, 135);
    /**
     * Set on the first installTheme call and never cleared, so UIManager defaults are written only
     * once.
     */
    private static boolean initialized;

    private GlassStyle() {
    }

    /**
     * Registering GlassButtonUI under "ButtonUI" makes Swing call its static createUI for each
     * button created afterwards, which is why that factory method exists.
     */
    public static void installTheme() {
        if (initialized) return;
        initialized = true;
        Color panel = new Color(7, 22, 46, 238);

        UIManager.put("ButtonUI", GlassButtonUI.class.getName());
        UIManager.put("Button.font", FontManager.defaultFont(Font.BOLD, 12));
        UIManager.put("Button.foreground", lightText);
        UIManager.put("Button.background", panel);
        UIManager.put("Button.focus", new Color(0, 220, 255, 90));
        UIManager.put("Button.select", new Color(80, 45, 180));

        UIManager.put("TextField.background", panel);
        UIManager.put("TextField.foreground", lightText);
        UIManager.put("TextField.caretForeground", new Color(0, 220, 255));
        UIManager.put("TextField.selectionBackground", new Color(90, 48, 190));
        UIManager.put("TextField.selectionForeground", Color.WHITE);
        UIManager.put("TextField.border", createFieldBorder(9));

        UIManager.put("PasswordField.background", panel);
        UIManager.put("PasswordField.foreground", lightText);
        UIManager.put("PasswordField.caretForeground", new Color(0, 220, 255));
        UIManager.put("PasswordField.border", createFieldBorder(9));

        UIManager.put("TextArea.background", new Color(5, 17, 37));
        UIManager.put("TextArea.foreground", lightText);
        UIManager.put("TextArea.caretForeground", new Color(0, 220, 255));
        UIManager.put("TextArea.border", createFieldBorder(8));

        UIManager.put("ComboBox.background", panel);
        UIManager.put("ComboBox.foreground", lightText);
        UIManager.put("ComboBox.selectionBackground", new Color(75, 45, 160));
        UIManager.put("ComboBox.selectionForeground", Color.WHITE);

        UIManager.put("Table.background", new Color(5, 17, 36));
        UIManager.put("Table.foreground", lightText);
        UIManager.put("Table.selectionBackground", new Color(48, 67, 145));
        UIManager.put("Table.selectionForeground", Color.WHITE);
        UIManager.put("Table.gridColor", new Color(70, 139, 205, 100));

        UIManager.put("TableHeader.background", new Color(36, 35, 111));
        UIManager.put("TableHeader.foreground", Color.WHITE);
        UIManager.put("TableHeader.font", FontManager.defaultFont(Font.BOLD, 12));
        UIManager.put("TableHeader.cellBorder", BorderFactory.createMatteBorder(0, 0, 1, 1, new Color(75, 170, 255, 130)));

        UIManager.put("ScrollBar.thumb", new Color(54, 91, 160));
        UIManager.put("ScrollBar.track", new Color(7, 17, 38));

        UIManager.put("ToolTip.background", new Color(12, 27, 58));
        UIManager.put("ToolTip.foreground", lightText);
        UIManager.put("ToolTip.border", BorderFactory.createLineBorder(glowBorder));
    }

    /**
     * Recursive and depth-first: the node is styled first, then every child of any Container, so a
     * whole window can be styled by passing its root pane.
     */
    public static void styleComponents(Component root) {
        if (root == null) return;

        // The exact-class test leaves JButton subclasses and other AbstractButtons with their own
        // UI; only plain JButton instances get the glass painter and the property below.
        if (root instanceof JButton button && button.getClass() == JButton.class) {
            button.setUI(new GlassButtonUI());
            button.setOpaque(false);
            // Content-area filling and border painting are turned off so that GlassButtonUI.paint
            // draws the only background and outline.
            button.setContentAreaFilled(false);
            button.setBorderPainted(false);
            button.setFocusPainted(false);
            button.setForeground(lightText);
            button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            button.setMargin(new Insets(7, 13, 7, 13));
            button.setBorder(new EmptyBorder(7, 13, 7, 13));
            button.putClientProperty("rex.glass.button", Boolean.TRUE);
        } else if (root instanceof JTable table) {
            JTableHeader header = table.getTableHeader();
            if (header != null) {
                header.setUI(new GlassTableHeaderUI());
                // Keeps the header's current preferred width and fixes only its height at 34
                // pixels.
                header.setPreferredSize(new Dimension(header.getPreferredSize().width, 34));
                header.setForeground(Color.WHITE);
                header.setBackground(new Color(36, 35, 111));
                header.setFont(FontManager.defaultFont(Font.BOLD, 12));
            }
            // Raises the row height to at least 25 but never lowers it, for example 20 becomes 25
            // and 30 stays 30.
            table.setRowHeight(Math.max(25, table.getRowHeight()));
            table.setShowVerticalLines(true);
            table.setGridColor(new Color(65, 135, 205, 100));
            table.setSelectionBackground(new Color(48, 67, 145));
            table.setSelectionForeground(Color.WHITE);
        } else if (root instanceof JTextField field) {
            field.setCaretColor(new Color(0, 220, 255));
            field.setBorder(createFieldBorder(9));
        } else if (root instanceof JComboBox<?> combo) {
            combo.setFocusable(true);
            combo.setBackground(new Color(7, 22, 46));
            combo.setForeground(lightText);
        }

        // JButton and JTable are also Containers, so their children are visited after the branch
        // above.
        if (root instanceof Container container) {
            for (Component child : container.getComponents()) {
                styleComponents(child);
            }
        }
    }

    /**
     * Builds a 1-pixel rounded line in the glow colour with 6/10-pixel inner padding between the
     * line and the text.
     */
    private static Border createFieldBorder(int radius) {
        Border line = BorderFactory.createLineBorder(glowBorder, 1, true);
        return BorderFactory.createCompoundBorder(line, new EmptyBorder(6, 10, 6, 10));
    }

    public static final class GlassButtonUI extends BasicButtonUI {
        public static ComponentUI createUI(JComponent component) {
            return new GlassButtonUI();
        }

        @Override
        public void installUI(JComponent component) {
            super.installUI(component);
            component.setOpaque(false);
        }

        @Override
        public void paint(Graphics g, JComponent component) {
            // The paint order is drop shadow, gradient body, top highlight, outline, optional
            // hover glow, and then super.paint for the text and icon on the original Graphics.
            AbstractButton button = (AbstractButton) component;
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            int w = button.getWidth();
            int h = button.getHeight();
            // With a width or height of 5 or less the body size (w - 5, h - 7) would be zero or
            // negative, so only the basic text painting runs.
            if (w <= 5 || h <= 5) {
                g2.dispose();
                super.paint(g, component);
                return;
            }

            ButtonModel model = button.getModel();
            boolean hover = model.isRollover();
            boolean pressed = model.isPressed();
            boolean enabled = button.isEnabled();

            // The category is chosen from the lower-cased label and the first matching group wins:
            // "Stop and save" gets the red colours because that pattern is tested before the green
            // one.
            String text = button.getText() == null ? "" : button.getText().toLowerCase();
            Color start = new Color(13, 64, 135);
            Color end = new Color(32, 26, 105);
            if (text.matches(".*(delete|remove|stop|block|quarantine).*")) {
                start = new Color(151, 30, 78);
                end = new Color(76, 17, 63);
            } else if (text.matches(".*(repair|enable|protect|start|allow|save).*")) {
                start = new Color(8, 124, 105);
                end = new Color(7, 66, 80);
            } else if (text.matches(".*(warning|format|reset).*")) {
                start = new Color(161, 91, 25);
                end = new Color(89, 45, 18);
            }
            // The disabled colours replace any category colour, but hover still brightens them
            // afterwards.
            if (!enabled) {
                start = new Color(35, 47, 69);
                end = new Color(22, 30, 49);
            }
            if (hover) {
                start = start.brighter();
                end = end.brighter();
            }
            // Pressing makes both gradient ends the same colour, so the pressed body is painted
            // flat.
            if (pressed) {
                start = end;
            }

            // The body is inset 2–3 pixels from the top left, and the shadow drawn before it is
            // offset one pixel right and two down, so it shows below and to the right.
            RoundRectangle2D.Float body = new RoundRectangle2D.Float(2, 3, w - 5, h - 7, 14, 14);
            g2.setColor(new Color(0, 0, 0, 90));
            g2.fill(new RoundRectangle2D.Float(3, 5, w - 5, h - 6, 14, 14));
            g2.setPaint(new GradientPaint(0, 2, start, 0, h, end));
            g2.fill(body);

            // A white highlight fades from partial opacity at the top to fully transparent halfway
            // down, and it is stronger on hover.
            g2.setPaint(new GradientPaint(0, 3, new Color(255, 255, 255, hover ? 65 : 35), 0, h / 2f, new Color(255, 255, 255, 0)));
            g2.fill(new RoundRectangle2D.Float(5, 4, w - 11, Math.max(8, h / 2), 11, 11));

            g2.setStroke(new BasicStroke(hover ? 1.5f : 1f));
            g2.setPaint(new GradientPaint(0, 0, new Color(49, 220, 255, hover ? 235 : 150), w, h, new Color(194, 69, 255, hover ? 230 : 135)));
            // The half-pixel offsets centre the 1-pixel stroke on pixel rows and columns, which
            // keeps the antialiased outline sharp.
            g2.draw(new RoundRectangle2D.Float(2.5f, 3.5f, w - 6, h - 8, 14, 14));
            if (hover) {
                g2.setColor(new Color(70, 180, 255, 35));
                g2.fill(new RoundRectangle2D.Float(0, 1, w, h - 2, 16, 16));
            }
            g2.dispose();
            super.paint(g, component);
        }
    }

    public static final class GlassTabbedPaneUI extends BasicTabbedPaneUI {
        private final Color selectedTabTopColor = new Color(74, 45, 166);
        private final Color selectedTabBottomColor = new Color(34, 39, 112);
        private final Color unselectedTabColor = new Color(8, 24, 52);

        @Override
        protected void installDefaults() {
            super.installDefaults();
            // These insets replace the basic defaults after super.installDefaults has loaded them;
            // an empty selectedTabPadInsets keeps the selected tab the same size as the others.
            this.tabAreaInsets = new Insets(3, 5, 0, 5);
            this.contentBorderInsets = new Insets(1, 1, 1, 1);
            this.tabInsets = new Insets(7, 17, 7, 17);
            this.selectedTabPadInsets = new Insets(0, 0, 0, 0);
        }

        @Override
        protected void paintTabBackground(Graphics g, int tabPlacement, int tabIndex, int x, int y, int w, int h, boolean isSelected) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            if (isSelected) {
                g2.setPaint(new GradientPaint(x, y, selectedTabTopColor, x, y + h, selectedTabBottomColor));
            } else {
                g2.setColor(unselectedTabColor);
            }
            // The shape is drawn 3 pixels taller than the tab rectangle, so its lower edge extends
            // past the tab's bottom.
            g2.fillRoundRect(x + 1, y + 1, w - 3, h + 3, 10, 10);
            g2.setColor(isSelected ? new Color(65, 218, 255, 220) : new Color(82, 135, 205, 130));
            g2.drawRoundRect(x + 1, y + 1, w - 3, h + 3, 10, 10);
            g2.dispose();
        }

        @Override
        protected void paintTabBorder(Graphics g, int tabPlacement, int tabIndex, int x, int y, int w, int h, boolean isSelected) {
            // Tab outlines are drawn in paintTabBackground.
        }

        @Override
        protected void paintContentBorder(Graphics g, int tabPlacement, int selectedIndex) {
            calculateTabAreaWidth(tabPlacement, runCount, maxTabWidth);
            int height = calculateTabAreaHeight(tabPlacement, runCount, maxTabHeight);
            getContentBorderInsets(tabPlacement);
            // The border starts just below the tab area and stays inside the pane's insets. The
            // extra minus 1 keeps the right and bottom stroke inside the component.
            int x = tabPane.getInsets().left;
            int y = tabPane.getInsets().top + height;
            int w = tabPane.getWidth() - tabPane.getInsets().left - tabPane.getInsets().right - 1;
            int h = tabPane.getHeight() - y - tabPane.getInsets().bottom - 1;
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setColor(new Color(49, 112, 190, 175));
            // Clamping at zero avoids a negative-size rectangle when the pane is smaller than its
            // tab area plus insets.
            g2.drawRoundRect(x, y, Math.max(0, w), Math.max(0, h), 9, 9);
            g2.dispose();
        }

        @Override
        protected void paintText(Graphics g, int tabPlacement, Font font, FontMetrics metrics, int tabIndex, String title, Rectangle textRect, boolean isSelected) {
            // The font is set on g and the metrics passed to super are taken from that same font,
            // so text layout matches what is drawn.
            g.setFont(FontManager.defaultFont(isSelected ? Font.BOLD : Font.PLAIN, 12));
            g.setColor(isSelected ? Color.WHITE : new Color(173, 201, 232));
            super.paintText(g, tabPlacement, g.getFont(), g.getFontMetrics(g.getFont()), tabIndex, title, textRect, isSelected);
        }
    }

    public static final class GlassTableHeaderUI extends BasicTableHeaderUI {
        @Override
        public void paint(Graphics g, JComponent component) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // A vertical gradient covers the whole header before the basic UI paints the column
            // cells over it.
            g2.setPaint(new GradientPaint(0, 0, new Color(20, 91, 160), 0, component.getHeight(), new Color(54, 27, 123)));
            g2.fillRect(0, 0, component.getWidth(), component.getHeight());
            g2.setColor(new Color(75, 211, 255, 130));
            // The accent line sits on the last pixel row, height − 1, which is the bottom edge of
            // the header.
            g2.drawLine(0, component.getHeight() - 1, component.getWidth(), component.getHeight() - 1);
            g2.dispose();
            super.paint(g, component);
        }
    }
}
