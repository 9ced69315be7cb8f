/*
 * Sizes and centres windows within a screen's usable area, themes scroll panes, routes mouse-wheel
 * scrolling to them, and supplies width-responsive layouts. screenWorkArea feeds both
 * preferredWindowSize and centerWindow, so a window's size and position are worked out against the
 * same insets-reduced rectangle. styleScrollPane applies base scroll settings, then hands off to
 * styleScrollBars for the themed UI, then attaches wheel forwarding across the viewport's existing
 * component tree. SplitPanel, PairPanel and GridPanel use a null layout and place their children
 * in doLayout, switching between side-by-side and stacked arrangements by comparing their current
 * width with a threshold.
 */
package com.solbeza;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.plaf.basic.BasicScrollBarUI;

public final class UiSupport {
    private UiSupport(){}

    /**
     * Takes the screen bounds of the window's graphics configuration minus the toolkit's screen
     * insets, such as a taskbar; for example bounds 0,0,1920x1080 with a 40 px bottom inset give
     * 0,0,1920x1040. Width and height are floored at 1 so later division and clamping never see
     * zero or negative sizes.
     */
    public static Rectangle screenWorkArea(Window w) {
        try {
            GraphicsConfiguration gc = w != null ? w.getGraphicsConfiguration() : null;
            if (gc != null) {
                Rectangle b = gc.getBounds();
                Insets in = Toolkit.getDefaultToolkit().getScreenInsets(gc);
                return new Rectangle(
                        b.x + in.left,
                        b.y + in.top,
                        Math.max(1, b.width - in.left - in.right),
                        Math.max(1, b.height - in.top - in.bottom)
                );
            }
        } catch (Exception ignored) {
        }
        // Reached for a null window, a window with no graphics configuration, or any exception
        // above, and uses the maximum window bounds from the local graphics environment instead.
        return GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
    }

    public static Dimension preferredWindowSize(Window w, int preferredW, int preferredH, int minW, int minH, int margin) {
        Rectangle wa = screenWorkArea(w);
        // A negative margin counts as zero. Example: work area 1920x1040, margin 40 and preferred
        // 1400x1200 give limits 1880x1000 and a result of 1400x1000.
        int maxW = Math.max(1, wa.width - Math.max(0, margin));
        int maxH = Math.max(1, wa.height - Math.max(0, margin));
        int width = Math.min(Math.max(1, preferredW), maxW);
        int height = Math.min(Math.max(1, preferredH), maxH);
        width = Math.max(1, Math.min(width, Math.max(Math.min(minW, maxW), width)));
        height = Math.max(1, Math.min(height, Math.max(Math.min(minH, maxH), height)));
        return new Dimension(width, height);
    }

    /**
     * Does nothing for a null window. The window's current size must already be set, because only
     * the position is computed here.
     */
    public static void centerWindow(Window w, Window reference) {
        if (w == null) return;
        // With a reference window, the work area comes from the reference's screen, which places w
        // on the same monitor as the reference.
        Rectangle wa = screenWorkArea(reference != null ? reference : w);
        Dimension size = w.getSize();
        // Half the spare space is added to the work area's origin; e.g. 1920 wide with an 800 px
        // window gives x = origin + 560. A window larger than the area gets no negative offset and
        // sits at the area's left or top edge.
        int x = wa.x + Math.max(0, (wa.width - size.width) / 2);
        int y = wa.y + Math.max(0, (wa.height - size.height) / 2);
        w.setLocation(x, y);
    }

    /**
     * Makes the pane and its viewport non-opaque, so the parent's background shows through, and
     * limits unit increments to no less than 12.
     */
    public static void styleScrollPane(JScrollPane scroll, int unitIncrement) {
        if (scroll == null) return;
        scroll.setBorder(null);
        scroll.setOpaque(false);
        if (scroll.getViewport() != null) scroll.getViewport().setOpaque(false);
        scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        scroll.getVerticalScrollBar().setUnitIncrement(Math.max(12, unitIncrement));
        scroll.getHorizontalScrollBar().setUnitIncrement(Math.max(12, unitIncrement));
        scroll.getVerticalScrollBar().setPreferredSize(new Dimension(8, 0));
        scroll.getHorizontalScrollBar().setPreferredSize(new Dimension(0, 8));
        // styleScrollBars runs after the settings above and sets its own bar widths and unit
        // increments, so its values are the ones that remain.
        styleScrollBars(scroll, Main.isLightMode());
        // Only components already inside the viewport at this point get the wheel listener.
        forwardWheelEvents(scroll.getViewport(), scroll);
    }

    /**
     * Installs a separate ThemedScrollBarUI instance on each bar, then revalidates and repaints so
     * the new bar widths and colours take effect. The light flag is passed in rather than read, so
     * the same call can restyle a pane for either theme.
     */
    public static void styleScrollBars(JScrollPane scroll, boolean light) {
        if (scroll == null) return;
        JScrollBar vertical = scroll.getVerticalScrollBar();
        JScrollBar horizontal = scroll.getHorizontalScrollBar();
        if (vertical != null) {
            vertical.setUI(new ThemedScrollBarUI(light));
            vertical.setPreferredSize(new Dimension(light ? 8 : 9, 0));
            vertical.setUnitIncrement(light ? 18 : 20);
        }
        if (horizontal != null) {
            horizontal.setUI(new ThemedScrollBarUI(light));
            horizontal.setPreferredSize(new Dimension(0, 8));
            horizontal.setUnitIncrement(light ? 18 : 20);
        }
        scroll.revalidate();
        scroll.repaint();
    }

    /**
     * Depth-first walk over the whole component tree, restyling every JScrollPane it finds,
     * including panes nested inside other panes' views.
     */
    public static void styleScrollBarsRecursive(java.awt.Component root, boolean light) {
        if (root == null) return;
        if (root instanceof JScrollPane) styleScrollBars((JScrollPane) root, light);
        if (root instanceof Container) {
            for (java.awt.Component child : ((Container) root).getComponents()) styleScrollBarsRecursive(child, light);
        }
    }

    /**
     * Scroll bar look with no arrow buttons, a gradient rounded thumb and, in light mode only, a
     * rounded track. The theme is fixed per instance, so switching themes means installing a new
     * instance.
     */
    public static final class ThemedScrollBarUI extends BasicScrollBarUI {
        private final boolean light;

        public ThemedScrollBarUI(boolean light) {
            this.light = light;
        }

        @Override
        protected void configureScrollBarColors() {
            // The dark colours carry an alpha channel, so whatever is behind the bar shows through
            // them.
            thumbColor = light ? new Color(91, 129, 174) : new Color(73, 145, 184, 220);
            trackColor = light ? new Color(232, 239, 248) : new Color(4, 15, 28, 70);
        }

        @Override
        protected JButton createDecreaseButton(int orientation) {
            return hiddenButton();
        }

        @Override
        protected JButton createIncreaseButton(int orientation) {
            return hiddenButton();
        }

        /**
         * A zero-size, non-focusable button for both ends, which removes the arrows from layout
         * and from keyboard focus while still giving BasicScrollBarUI the buttons it expects.
         */
        private JButton hiddenButton() {
            JButton b = new JButton();
            b.setPreferredSize(new Dimension(0, 0));
            b.setMinimumSize(new Dimension(0, 0));
            b.setMaximumSize(new Dimension(0, 0));
            b.setFocusable(false);
            return b;
        }

        @Override
        protected Dimension getMinimumThumbSize() {
            // Keeps the thumb at least 24 px long, so it remains grabbable on very long content.
            return new Dimension(6, 24);
        }

        @Override
        protected void paintTrack(Graphics g, JComponent c, Rectangle bounds) {
            // The dark theme paints no track at all, so whatever lies behind shows through.
            if (!light || bounds.isEmpty()) return;
            // Paints on a copy of the graphics context so the antialiasing hint and colour do not
            // leak into later painting, and disposes of the copy afterwards.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(trackColor);
            g2.fillRoundRect(bounds.x + 2, bounds.y + 1, Math.max(1, bounds.width - 4), Math.max(1, bounds.height - 2), 8, 8);
            g2.dispose();
        }

        @Override
        protected void paintThumb(Graphics g, JComponent c, Rectangle thumbBounds) {
            // A disabled bar or an empty thumb area gets no thumb at all.
            if (thumbBounds.isEmpty() || !c.isEnabled()) return;
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            Color fill = isThumbRollover()
                    ? (light ? new Color(38, 102, 180) : new Color(78, 193, 235))
                    : thumbColor;
            // Vertical geometry insets the thumb 1 px left and 2 px top, trimming width by 3 and
            // height by 4, with floors of 4 px wide and 8 px tall so a tiny thumb still shows.
            int x = thumbBounds.x + 1, y = thumbBounds.y + 2, w = Math.max(4, thumbBounds.width - 3), h = Math.max(8, thumbBounds.height - 4);
            // Horizontal bars swap the insets and floors, keeping the 8 px minimum along the
            // scroll direction.
            if (scrollbar.getOrientation() != JScrollBar.VERTICAL) {
                x = thumbBounds.x + 2;
                y = thumbBounds.y + 1;
                w = Math.max(8, thumbBounds.width - 4);
                h = Math.max(4, thumbBounds.height - 3);
            }
            // The gradient runs diagonally from the thumb's top-left to bottom-right corner, so
            // its colours shift along both the width and the length.
            g2.setPaint(new GradientPaint(x, y, light ? new Color(70,145,220) : new Color(0,225,255), x + w, y + h, light ? new Color(125,85,205) : new Color(151,65,255)));
            g2.fillRoundRect(x, y, w, h, 10, 10);
            // A semi-transparent outline is drawn over the same rounded rectangle to edge the
            // thumb.
            g2.setColor(new Color(150,235,255,110));
            g2.drawRoundRect(x, y, w, h, 10, 10);
            g2.dispose();
        }
    }

    /**
     * One forwarder instance is shared by every component under source, so all of them scroll the
     * same pane.
     */
    public static void forwardWheelEvents(Container source, JScrollPane scroll) {
        if (source == null || scroll == null) return;
        WheelForwarder forwarder = new WheelForwarder(scroll);
        forwardWheelRecursive(source, forwarder, scroll);
    }

    private static void forwardWheelRecursive(java.awt.Component c, WheelForwarder forwarder, JScrollPane scroll) {
        if (c instanceof JComponent) {
            JComponent jc = (JComponent) c;
            // The client-property marker keeps repeated calls from stacking duplicate listeners.
            // Because the marker is not tied to a particular pane, a component already marked by
            // an earlier call keeps its first forwarder and does not receive this one.
            Object marker = jc.getClientProperty(UiSupport.class.getName() + ".wheelForwarded");
            if (!Boolean.TRUE.equals(marker)) {
                jc.putClientProperty(UiSupport.class.getName() + ".wheelForwarded", Boolean.TRUE);
                jc.addMouseWheelListener(forwarder);
            }
        }
        if (c instanceof Container) {
            // Recurses into children whether or not the parent itself was already marked, so newly
            // added descendants of a marked container still get the listener on a later call.
            for (java.awt.Component child : ((Container) c).getComponents()) forwardWheelRecursive(child, forwarder, scroll);
        }
    }

    /**
     * Drives only the vertical bar from wheel events, bypassing the default handling of inner
     * components that might otherwise swallow the wheel.
     */
    private static final class WheelForwarder implements MouseWheelListener {
        private final JScrollPane scrollPane;
        WheelForwarder(JScrollPane scrollPane) { this.scrollPane = scrollPane; }
        @Override public void mouseWheelMoved(MouseWheelEvent e) {
            // Events that arrive while the pane is hidden or the vertical bar is not shown are
            // left unconsumed, so other listeners can still act on them.
            if (scrollPane == null || !scrollPane.isShowing()) return;
            JScrollBar bar = scrollPane.getVerticalScrollBar();
            if (bar == null || !bar.isVisible()) return;
            int direction = e.getWheelRotation();
            // Distance equals the unit increment times the rotation sign times the platform scroll
            // amount; with increment 20, rotation 1 and scroll amount 3, that is 60 px down. A
            // negative rotation scrolls up.
            int amount = bar.getUnitIncrement() * direction * Math.max(1, e.getScrollAmount());
            int next = bar.getValue() + amount;
            int min = bar.getMinimum();
            // The largest valid value is the maximum minus the visible extent, so the view cannot
            // scroll past the end of the content.
            int max = bar.getMaximum() - bar.getVisibleAmount();
            bar.setValue(Math.max(min, Math.min(max, next)));
            // Consuming the event stops enclosing scroll panes from also scrolling on the same
            // wheel turn.
            e.consume();
        }
    }

    /**
     * Two-zone panel: side by side at the components' preferred widths with the second zone
     * right-aligned, or stacked vertically when narrower than the stack width.
     */
    public static final class SplitPanel extends JPanel {
        private final java.awt.Component first;
        private final java.awt.Component second;
        private final int stackWidth;
        private final int gap;

        public SplitPanel(java.awt.Component first, java.awt.Component second) {
            this(first, second, 720, 8);
        }

        /**
         * The stack width is floored at 420 and the gap at 0. Either component may be null, and
         * then only the other one is added.
         */
        public SplitPanel(java.awt.Component first, java.awt.Component second, int stackWidth, int gap) {
            super(null);
            this.first = first;
            this.second = second;
            this.stackWidth = Math.max(420, stackWidth);
            this.gap = Math.max(0, gap);
            setOpaque(false);
            if (first != null) add(first);
            if (second != null) add(second);
        }

        @Override public void doLayout() {
            int w = getWidth(), h = getHeight();
            if (first == null && second == null) return;
            java.awt.Dimension pref1 = first == null ? new java.awt.Dimension(0, 0) : first.getPreferredSize();
            java.awt.Dimension pref2 = second == null ? new java.awt.Dimension(0, 0) : second.getPreferredSize();
            // Stacked mode: the first component gets the full width and at most its preferred
            // height, and the second fills the remaining height below the gap.
            if (w < stackWidth) {
                int y = 0;
                if (first != null) {
                    int fh = Math.min(pref1.height, Math.max(1, h));
                    first.setBounds(0, y, w, fh);
                    y += fh;
                }
                // If the first component already fills the panel's height, the second is not given
                // new bounds.
                if (second != null && y < h) {
                    int g = first == null ? 0 : gap;
                    second.setBounds(0, Math.min(y + g, h), w, Math.max(1, h - Math.min(y + g, h)));
                }
                return;
            }
            // Side-by-side mode: the first component sits at the left edge at its preferred width,
            // or the full width if that is smaller. The second is right-aligned at its preferred
            // width, limited to what is left after the first and the gap. Example: width 1000,
            // preferences 300 and 400, gap 8 give 0..300 and 600..1000.
            int fw = first == null ? 0 : Math.min(pref1.width, Math.max(1, w));
            if (first != null) first.setBounds(0, 0, Math.max(1, fw), h);
            if (second != null) {
                int sw = Math.min(pref2.width, Math.max(1, w - fw - gap));
                int sx = Math.max(0, w - sw);
                second.setBounds(sx, 0, Math.max(1, sw), h);
            }
        }

        /**
         * Always reports the side-by-side size, a sum of widths plus the gap, whatever the current
         * width, and adds the gap only when both components exist.
         */
        @Override public Dimension getPreferredSize() {
            Dimension d1 = first == null ? new Dimension(0, 0) : first.getPreferredSize();
            Dimension d2 = second == null ? new Dimension(0, 0) : second.getPreferredSize();
            return new Dimension(d1.width + (first != null && second != null ? gap : 0) + d2.width, Math.max(d1.height, d2.height));
        }
    }

    /**
     * A FlowLayout whose preferred and minimum sizes account for wrapping to the container width.
     */
    public static final class WrapFlowLayout extends FlowLayout {
        public WrapFlowLayout() { super(FlowLayout.LEFT, 5, 5); }
        public WrapFlowLayout(int align, int hgap, int vgap) { super(align, hgap, vgap); }

        @Override public java.awt.Dimension preferredLayoutSize(java.awt.Container target) {
            return layoutSize(target, true);
        }

        @Override public java.awt.Dimension minimumLayoutSize(java.awt.Container target) {
            java.awt.Dimension d = layoutSize(target, false);
            // The minimum width is reduced by the horizontal gap plus one.
            d.width -= (getHgap() + 1);
            return d;
        }

        private java.awt.Dimension layoutSize(java.awt.Container target, boolean preferred) {
            // Holds the AWT tree lock while reading the children and their sizes, so the component
            // list cannot change mid-measurement.
            synchronized (target.getTreeLock()) {
                int targetWidth = target.getWidth();
                // A container not yet laid out reports width 0, so 900 stands in to get a first
                // wrapped estimate. The usable row width subtracts the insets and two horizontal
                // gaps and is floored at 40.
                if (targetWidth <= 0) targetWidth = 900;
                java.awt.Insets insets = target.getInsets();
                int maxWidth = targetWidth - insets.left - insets.right - getHgap() * 2;
                if (maxWidth < 40) maxWidth = 40;
                int x = 0, rowH = 0;
                int rows = 1;
                for (java.awt.Component c : target.getComponents()) {
                    if (!c.isVisible()) continue;
                    java.awt.Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
                    // A component starts a new row when adding it would pass the usable width,
                    // unless it is the first on its row, so a single wide component never wraps
                    // onto an empty row.
                    if (x > 0 && x + getHgap() + d.width > maxWidth) {
                        rows++;
                        x = d.width;
                        rowH = Math.max(rowH, d.height);
                    } else {
                        x += (x == 0 ? 0 : getHgap()) + d.width;
                        rowH = Math.max(rowH, d.height);
                    }
                }
                // every row is counted as tall as the tallest component
                int height = insets.top + insets.bottom + rows * rowH + Math.max(0, rows - 1) * getVgap();
                // The width reported never exceeds the container's current width, or 900 if it has
                // none, which lets the parent shrink the container and have it wrap.
                return new java.awt.Dimension(Math.min(targetWidth, maxWidth + insets.left + insets.right), height);
            }
        }
    }

    /**
     * Two-zone panel splitting its width 62/38, or stacking both halves when narrower than the stack width.
     */
    public static final class PairPanel extends JPanel {
        private final int stackWidth;
        /**
         * The gap lives in the "rex.pair.gap" client property and is read back in layout and
         * sizing. Child order matters: component 0 is the left or top zone and component 1 the
         * right or bottom zone.
         */
        public PairPanel(java.awt.Component left, java.awt.Component right, int stackWidth, int gap) {
            super(null);
            this.stackWidth = stackWidth;
            setOpaque(false);
            add(left); add(right);
            putClientProperty("rex.pair.gap", gap);
            // The preferred size depends on the current width, so each resize revalidates this
            // panel and its parent, letting the parent pick up the switch between stacked and
            // side-by-side heights.
            addComponentListener(new ComponentAdapter() {
                @Override public void componentResized(ComponentEvent e) {
                    revalidate();
                    if (getParent() != null) getParent().revalidate();
                    repaint();
                }
            });
        }
        private java.awt.Component firstComponent() { return getComponentCount() > 0 ? getComponent(0) : null; }
        private java.awt.Component secondComponent() { return getComponentCount() > 1 ? getComponent(1) : null; }

        @Override public void doLayout() {
            java.awt.Component left = firstComponent(), right = secondComponent();
            if (left == null || right == null) return;
            // The property is unboxed with an Integer cast, so it must hold an Integer when layout
            // or sizing runs.
            int gap = (Integer) getClientProperty("rex.pair.gap");
            int w = getWidth(), h = getHeight();
            if (w < stackWidth) {
                // Stacked mode splits the height evenly around the gap; e.g. height 500 and gap 10
                // give 245 for the top, with the bottom starting at 255 and taking the remaining
                // 245.
                int single = Math.max(1, (h - gap) / 2);
                left.setBounds(0, 0, w, single);
                right.setBounds(0, single + gap, w, Math.max(1, h - single - gap));
            } else {
                // Side-by-side mode gives 62% of the width minus the gap to the left, truncated by
                // integer division: width 1000 and gap 10 give 990 * 62 / 100 = 613, with the
                // right zone starting at 623 and 377 wide.
                int leftW = Math.max(1, (w - gap) * 62 / 100);
                left.setBounds(0, 0, leftW, h);
                right.setBounds(leftW + gap, 0, Math.max(1, w - leftW - gap), h);
            }
        }
        @Override public Dimension getPreferredSize() {
            Dimension a = firstComponent() == null ? new Dimension(1, 1) : firstComponent().getPreferredSize();
            Dimension b = secondComponent() == null ? new Dimension(1, 1) : secondComponent().getPreferredSize();
            int gap = (Integer) getClientProperty("rex.pair.gap");
            int w = getWidth();
            // Before the first layout the width is 0, so the side-by-side size is reported; a
            // stacked size, the wider child over the sum of heights, is reported only once a
            // positive width below the threshold is known.
            if (w > 0 && w < stackWidth) return new Dimension(Math.max(a.width, b.width), a.height + gap + b.height);
            return new Dimension(Math.max(a.width + gap + b.width, 1), Math.max(a.height, b.height));
        }
    }

    /**
     * Grid panel whose column count follows its width, up to a maximum, with each row as tall
     * as its tallest component.
     */
    public static final class GridPanel extends JPanel {
        private final int maxColumns;
        private final int minCellWidth;
        private final int hGap;
        private final int vGap;

        public GridPanel(int maxColumns, int minCellWidth, int hGap, int vGap) {
            super(null);
            this.maxColumns = Math.max(1, maxColumns);
            this.minCellWidth = Math.max(80, minCellWidth);
            this.hGap = Math.max(0, hGap);
            this.vGap = Math.max(0, vGap);
            setOpaque(false);
        }

        /**
         * The number of columns is how many minimum-width cells plus gaps fit, limited to
         * maxColumns and at least 1. Example: width 1000, minimum cell 200, gap 10 give 1010 / 210
         * = 4 columns.
         */
        private int computeColumns() {
            int w = Math.max(1, getWidth());
            int cols = Math.max(1, Math.min(maxColumns, (w + hGap) / (minCellWidth + hGap)));
            return cols;
        }

        @Override public void doLayout() {
            int count = getComponentCount();
            if (count == 0) return;
            int cols = computeColumns();
            int rows = (count + cols - 1) / cols;
            int w = getWidth();
            // Every cell in a column layout has the same width, which is the panel width less the
            // gaps, split evenly; 1000 wide with 4 columns and gap 10 gives 242.
            int cellW = Math.max(1, (w - (cols - 1) * hGap) / cols);
            int y = 0;
            // First pass finds each row's tallest preferred height; only the height of each stored
            // Dimension is read later.
            Dimension[] rowHeights = new Dimension[rows];
            for (int row = 0; row < rows; row++) {
                int rowHeight = 0;
                for (int col = 0; col < cols; col++) {
                    int idx = row * cols + col;
                    if (idx >= count) continue;
                    rowHeight = Math.max(rowHeight, getComponent(idx).getPreferredSize().height);
                }
                rowHeights[row] = new Dimension(cols, rowHeight);
            }
            // Second pass places components row by row, left to right. A partial last row stays
            // left-aligned at the same cell width.
            for (int row = 0; row < rows; row++) {
                int x = 0;
                int rowHeight = rowHeights[row].height;
                for (int col = 0; col < cols; col++) {
                    int idx = row * cols + col;
                    if (idx >= count) continue;
                    getComponent(idx).setBounds(x, y, cellW, rowHeight);
                    x += cellW + hGap;
                }
                y += rowHeight + vGap;
            }
        }

        @Override public Dimension getPreferredSize() {
            int count = getComponentCount();
            if (count == 0) return new Dimension(1, 1);
            // The preferred size is not derived from the current width: it assumes as many columns
            // as components, up to maxColumns, each at the minimum cell width, and every row as
            // tall as the tallest component overall. Five components with a limit of 3 give 3
            // columns and 2 rows.
            int cols = Math.min(maxColumns, Math.max(1, count));
            int rows = (count + cols - 1) / cols;
            int maxH = 0;
            for (java.awt.Component c : getComponents()) maxH = Math.max(maxH, c.getPreferredSize().height);
            int width = cols * minCellWidth + (cols - 1) * hGap;
            int height = rows * maxH + (rows - 1) * vGap;
            return new Dimension(width, height);
        }
    }
}
