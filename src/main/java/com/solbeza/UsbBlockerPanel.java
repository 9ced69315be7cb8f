/*
 * Builds a scrollable Swing panel that shows and switches a USB mass-storage block policy through
 * UsbEngine. The constructor stacks a hero row (icon, titles, three action buttons, shield card),
 * a status card and a scope card in a vertical content panel inside a scroll pane, and wires
 * resize listeners that swap layouts between wide and narrow arrangements. Block and Unblock run
 * UsbEngine.setStorageBlocked on a SwingWorker, then call refreshStatus. refreshStatus reads the
 * policy state and device count on another worker and rewrites the labels and image on the event
 * thread. The busy flag is shared by both paths so no refresh starts while an apply is running,
 * and a 15-second timer repeats the refresh only while the panel is showing.
 */
package com.solbeza;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

public final class UsbBlockerPanel extends JPanel {

    /**
     * The text of statusLabel also works as state: applyTheme and statusImagePath read it back and
     * look for "BLOCKED" and "UNBLOCKED" to pick colours and the status image.
     */
    private final JLabel statusLabel = new JLabel("Checking USB storage status…");
    private final JLabel detailLabel = new JLabel("Reading current Windows USB storage policy");
    private final JLabel protectionLabel = new JLabel("USB Protection");
    private final JLabel protectionDetailLabel = new JLabel("Checking protection state…");
    private final JLabel deviceCountLabel = new JLabel("Checking connected devices…");
    private final JLabel footerLabel = new JLabel("Ready");
    private final JLabel heroLabel = new JLabel();
    private final JLabel statusImageLabel = new JLabel();

    /**
     * The third argument picks the LockIcon drawing: "lock" and "unlock" give padlocks, and any
     * other value, here "refresh", gives the circular arrow.
     */
    private final ActionButton blockButton = new ActionButton("Block USB Storage", new Color(225, 48, 78), "lock");
    private final ActionButton unblockButton = new ActionButton("Unblock USB Storage", new Color(0, 170, 119), "unlock");
    private final ActionButton refreshButton = new ActionButton("Refresh Status", new Color(0, 113, 235), "refresh");
    /**
     * Assigned at the end of the constructor; it is started and stopped only by the hierarchy
     * listener, according to whether the panel is showing.
     */
    private final Timer refreshTimer;
    /**
     * Read and written only on the event thread (listeners, SwingWorker.done and Swing Timer
     * ticks). It is true from the start of applyPolicy until that worker's done() finally block;
     * refreshStatus only reads it and returns early while it is set.
     */
    private boolean busy;

    private static final Color INK_DARKEST = new Color(4, 15, 30);
    private static final Color INK_DARK = new Color(6, 27, 49);
    /**
     * Colour pair used when the dark theme is active (light=false) by recolorLabels, titleColor
     * and bodyColor.
     */
    private static final Color TEXT_LIGHT = new Color(238, 246, 255);
    private static final Color TEXT_MUTED_LIGHT = new Color(145, 174, 203);
    private static final Color SURFACE_LIGHT = new Color(246, 249, 253);
    private static final Color PURE_WHITE = Color.WHITE;
    /**
     * Colour pair used when the light theme is active (light=true).
     */
    private static final Color TEXT_DARK = new Color(19, 38, 67);
    private static final Color TEXT_MUTED_DARK = new Color(76, 101, 134);

    /**
     * Order matters: the layout is built first, then the resize and hierarchy listeners, and only
     * then refreshTimer, which must be assigned before the hierarchy listener can run, followed by
     * the first refreshStatus.
     */
    public UsbBlockerPanel() {
        setOpaque(false);
        setLayout(new BorderLayout());

        JPanel contentPanel = new JPanel();
        contentPanel.setOpaque(false);
        contentPanel.setBorder(new EmptyBorder(18, 22, 22, 22));
        contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));

        JPanel heroRow = new JPanel(new BorderLayout(18, 0));
        heroRow.setOpaque(false);

        // The icon is scaled into a 124x124 box and centred in a 128x128 preferred label, leaving
        // a 2 px margin on each side.
        heroLabel.setIcon(loadScaledIcon("/images/usb/usb-protection-hero.png", 124, 124));
        heroLabel.setPreferredSize(new Dimension(128, 128));
        heroLabel.setMinimumSize(new Dimension(104, 104));
        heroLabel.setHorizontalAlignment(SwingConstants.CENTER);

        JPanel heroTextRow = new JPanel(new BorderLayout(16, 0));
        heroTextRow.setOpaque(false);
        heroTextRow.add(heroLabel, BorderLayout.WEST);

        JPanel titleBlock = new JPanel();
        titleBlock.setOpaque(false);
        titleBlock.setLayout(new BoxLayout(titleBlock, BoxLayout.Y_AXIS));
        // Glue above and below the title texts centres them vertically against the 128 px hero
        // icon in the BoxLayout column.
        titleBlock.add(Box.createVerticalGlue());

        JLabel titleLabel = createLabel("USB Blocker", 29, Font.BOLD, titleColor());
        titleLabel.setAlignmentX(0f);
        titleBlock.add(titleLabel);
        titleBlock.add(Box.createVerticalStrut(7));
        // createWrappedLabel wraps this in a 340 px HTML div so it breaks over lines instead of
        // widening the row.
        titleBlock.add(createWrappedLabel(
                "Control USB mass-storage access with Rex Protection.",
                13, Font.PLAIN, bodyColor()));
        titleBlock.add(Box.createVerticalStrut(4));
        titleBlock.add(createWrappedLabel(
                "Block unauthorized USB storage while keeping keyboard, mouse and other HID devices available.",
                11, Font.PLAIN, bodyColor()));
        titleBlock.add(Box.createVerticalGlue());
        heroTextRow.add(titleBlock, BorderLayout.CENTER);

        JPanel leftColumn = new JPanel();
        leftColumn.setOpaque(false);
        leftColumn.setLayout(new BoxLayout(leftColumn, BoxLayout.Y_AXIS));
        // BoxLayout Y_AXIS lines children up by alignmentX, so every child in these columns is set
        // to 0 (left edge); mixed values would shift them against each other.
        heroTextRow.setAlignmentX(0f);
        leftColumn.add(heroTextRow);
        leftColumn.add(Box.createVerticalStrut(14));

        // Final because the resize listeners below capture it to change its gaps.
        final JPanel buttonRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 7, 2));
        buttonRow.setOpaque(false);
        buttonRow.add(blockButton);
        buttonRow.add(unblockButton);
        buttonRow.add(refreshButton);
        buttonRow.setAlignmentX(0f);
        leftColumn.add(buttonRow);
        heroRow.add(leftColumn, BorderLayout.CENTER);

        final JPanel shieldCard = new JPanel(new BorderLayout(12, 0));
        shieldCard.setOpaque(false);
        shieldCard.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(20, 180, 145, 120)),
                new EmptyBorder(12, 12, 12, 12)));
        shieldCard.add(new ShieldComponent(64), BorderLayout.WEST);

        JPanel shieldText = new JPanel();
        shieldText.setOpaque(false);
        shieldText.setLayout(new BoxLayout(shieldText, BoxLayout.Y_AXIS));
        // These starting texts and colours stay only until the first refreshStatus worker finishes
        // and rewrites them for the state it read.
        protectionLabel.setText("USB Protection Active");
        protectionLabel.setFont(createFont(12, Font.BOLD));
        protectionLabel.setForeground(new Color(0, 190, 137));
        protectionDetailLabel.setText("<html><div style='width:150px'>Unauthorized USB storage devices are blocked.</div></html>");
        protectionDetailLabel.setFont(createFont(10, Font.PLAIN));
        protectionDetailLabel.setForeground(bodyColor());
        shieldText.add(protectionLabel);
        shieldText.add(Box.createVerticalStrut(6));
        shieldText.add(protectionDetailLabel);
        shieldCard.add(shieldText, BorderLayout.CENTER);
        shieldCard.setPreferredSize(new Dimension(248, 112));
        shieldCard.setMinimumSize(new Dimension(205, 94));
        heroRow.add(shieldCard, BorderLayout.EAST);
        // Starting size only; the viewport resize listener later replaces it with the
        // viewport-derived width and the measured layout height.
        heroRow.setPreferredSize(new Dimension(900, 205));
        heroRow.setMinimumSize(new Dimension(300, 165));
        heroRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 300));
        heroRow.setAlignmentX(0f);

        // Reacts to resizes of the panel itself. wasNarrow makes it act only when the width
        // crosses the 880 threshold, so repeated resize events on the same side do nothing.
        addComponentListener(new ComponentAdapter() {
            private boolean wasNarrow = false;

            @Override
            public void componentResized(ComponentEvent evt) {
                int viewWidth = findViewportWidth(UsbBlockerPanel.this);
                // A width of 0, before the first layout, counts as wide. Example: 1000 to 800
                // gives narrow=true against wasNarrow=false, so the hero row switches to a
                // vertical stack.
                boolean narrow = viewWidth > 0 && viewWidth < 880;
                if (narrow == wasNarrow) return;
                wasNarrow = narrow;
                if (narrow) {
                    heroRow.setLayout(new BoxLayout(heroRow, BoxLayout.Y_AXIS));
                    leftColumn.setAlignmentX(0f);
                    shieldCard.setAlignmentX(0f);
                    // Example: viewWidth 800 gives a preferred width of max(205, 792) = 792, so
                    // the shield card spans the stacked column; 205 is the lower floor.
                    shieldCard.setPreferredSize(new Dimension(Math.max(205, viewWidth - 8), 92));
                    shieldCard.setMaximumSize(new Dimension(Integer.MAX_VALUE, 100));
                    buttonRow.setLayout(new FlowLayout(FlowLayout.LEFT, 6, 3));
                } else {
                    heroRow.setLayout(new BorderLayout(18, 0));
                    shieldCard.setPreferredSize(new Dimension(248, 104));
                    buttonRow.setLayout(new FlowLayout(FlowLayout.LEFT, 7, 2));
                }
                heroRow.revalidate();
                heroRow.repaint();
            }
        });
        contentPanel.add(heroRow);
        contentPanel.add(Box.createVerticalStrut(12));

        final JPanel statusCard = new JPanel(new BorderLayout(16, 0));
        statusCard.setOpaque(false);
        statusCard.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(65, 153, 205, 100)),
                new EmptyBorder(18, 20, 18, 20)));
        statusCard.setPreferredSize(new Dimension(720, 205));
        statusCard.setMinimumSize(new Dimension(280, 165));
        statusCard.setMaximumSize(new Dimension(Integer.MAX_VALUE, 240));
        statusCard.setAlignmentX(0f);

        JPanel statusTextPanel = new JPanel();
        statusTextPanel.setOpaque(false);
        statusTextPanel.setLayout(new BoxLayout(statusTextPanel, BoxLayout.Y_AXIS));
        statusTextPanel.add(createLabel("CURRENT USB STORAGE STATUS", 11, Font.BOLD, bodyColor()));
        statusTextPanel.add(Box.createVerticalStrut(9));
        statusLabel.setFont(createFont(28, Font.BOLD));
        statusTextPanel.add(statusLabel);
        statusTextPanel.add(Box.createVerticalStrut(7));
        detailLabel.setFont(createFont(13, Font.PLAIN));
        statusTextPanel.add(detailLabel);
        statusTextPanel.add(Box.createVerticalStrut(14));
        deviceCountLabel.setFont(createFont(12, Font.BOLD));
        statusTextPanel.add(deviceCountLabel);
        statusTextPanel.add(Box.createVerticalStrut(5));
        footerLabel.setFont(createFont(11, Font.PLAIN));
        statusTextPanel.add(footerLabel);
        statusCard.add(statusTextPanel, BorderLayout.CENTER);

        statusImageLabel.setHorizontalAlignment(SwingConstants.CENTER);
        statusImageLabel.setIcon(loadScaledIcon(statusImagePath(), 224, 126));
        statusImageLabel.setPreferredSize(new Dimension(224, 126));
        statusImageLabel.setMinimumSize(new Dimension(150, 100));
        statusCard.add(statusImageLabel, BorderLayout.EAST);
        contentPanel.add(statusCard);

        // A second panel resize listener with no transition check. Under 690 px it stacks the
        // status image below the text at 250x142, and otherwise puts it beside the text at
        // 224x126. It reloads and rescales the image from resources on each resize event.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent evt) {
                int viewWidth = findViewportWidth(UsbBlockerPanel.this);
                // Example: viewWidth 600 takes the stacked branch; 0 (not laid out yet) and 700
                // take the side-by-side branch.
                if (viewWidth > 0 && viewWidth < 690) {
                    statusCard.setLayout(new BoxLayout(statusCard, BoxLayout.Y_AXIS));
                    statusTextPanel.setAlignmentX(0f);
                    statusTextPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 220));
                    statusImageLabel.setAlignmentX(0.5f);
                    statusImageLabel.setPreferredSize(new Dimension(250, 142));
                    // statusImagePath is read at resize time, so the image matches whatever status
                    // text is showing at that moment.
                    statusImageLabel.setIcon(loadScaledIcon(statusImagePath(), 250, 142));
                } else {
                    statusCard.setLayout(new BorderLayout(16, 0));
                    statusImageLabel.setPreferredSize(new Dimension(224, 126));
                    statusImageLabel.setIcon(loadScaledIcon(statusImagePath(), 224, 126));
                }
                statusCard.revalidate();
                statusCard.repaint();
            }
        });
        contentPanel.add(Box.createVerticalStrut(14));

        final JPanel scopeCard = new JPanel(new BorderLayout(12, 0));
        scopeCard.setOpaque(false);
        scopeCard.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(65, 153, 205, 75)),
                new EmptyBorder(16, 20, 16, 20)));
        scopeCard.add(new ShieldComponent(72), BorderLayout.WEST);

        JPanel scopeTextPanel = new JPanel();
        scopeTextPanel.setOpaque(false);
        scopeTextPanel.setLayout(new BoxLayout(scopeTextPanel, BoxLayout.Y_AXIS));
        scopeTextPanel.add(createLabel("Protection Scope", 14, Font.BOLD, titleColor()));
        scopeTextPanel.add(Box.createVerticalStrut(5));
        // A JTextArea is used rather than a label so the sentence word-wraps to the card width; it
        // is made read-only, unfocusable and transparent so it reads as plain text.
        JTextArea scopeArea = new JTextArea(
                "This control applies to USB mass-storage devices through Windows USBSTOR policy. "
                        + "The displayed state is read from Windows; a successful button animation alone never means protection is active.");
        scopeArea.setFont(createFont(12, Font.PLAIN));
        scopeArea.setForeground(bodyColor());
        scopeArea.setOpaque(false);
        scopeArea.setEditable(false);
        scopeArea.setFocusable(false);
        scopeArea.setLineWrap(true);
        scopeArea.setWrapStyleWord(true);
        scopeArea.setBorder(null);
        // Two rows by 30 columns only seed the text area's preferred size; the wrapping follows
        // the actual width it gets.
        scopeArea.setRows(2);
        scopeArea.setColumns(30);
        scopeArea.setAlignmentX(0f);
        scopeTextPanel.add(scopeArea);
        scopeCard.add(scopeTextPanel, BorderLayout.CENTER);
        scopeCard.setAlignmentX(0f);
        scopeCard.setMinimumSize(new Dimension(280, 94));
        scopeCard.setMaximumSize(new Dimension(Integer.MAX_VALUE, 160));
        contentPanel.add(scopeCard);

        // The viewport is made transparent along with the scroll pane so that the non-opaque panel
        // and cards show whatever is painted behind them.
        JScrollPane scrollPane = new JScrollPane(contentPanel);
        scrollPane.setBorder(null);
        scrollPane.setOpaque(false);
        scrollPane.getViewport().setOpaque(false);
        scrollPane.getViewport().setViewPosition(new Point(0, 0));
        // Each time the scroll pane is shown or hidden the view goes back to the top. invokeLater
        // runs the reset after events already queued, such as the layout that follows showing.
        scrollPane.addHierarchyListener(evt -> {
            if ((evt.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
                SwingUtilities.invokeLater(() -> scrollPane.getViewport().setViewPosition(new Point(0, 0)));
            }
        });
        // No horizontal scrollbar: the viewport listener below pins the content width to the
        // viewport, so content wraps and only vertical scrolling remains.
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        UiSupport.styleScrollPane(scrollPane, 20);
        add(scrollPane, BorderLayout.CENTER);

        // Viewport resize listener: it derives the content width from the viewport, re-chooses the
        // hero layout by the same 880 threshold, and pins preferred sizes so the scroll range
        // follows the new layout.
        scrollPane.getViewport().addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent evt) {
                int width = scrollPane.getViewport().getWidth();
                // Skipped before the viewport has a size, so no zero or negative widths are
                // pinned.
                if (width <= 0) return;
                // Example: viewport 700 gives max 698 (narrow branch); viewport 200 gives the
                // floor of 280, so the content never gets narrower than 280.
                int max = Math.max(280, width - 2);
                contentPanel.setMaximumSize(new Dimension(max, Integer.MAX_VALUE));

                if (max < 880) {
                    heroRow.setLayout(new BoxLayout(heroRow, BoxLayout.Y_AXIS));
                    leftColumn.setAlignmentX(0f);
                    shieldCard.setAlignmentX(0f);
                    // Example: max 698 gives a shield card preferred width of max(205, 690) = 690.
                    shieldCard.setPreferredSize(new Dimension(Math.max(205, max - 8), 96));
                    shieldCard.setMaximumSize(new Dimension(Integer.MAX_VALUE, 100));
                    buttonRow.setLayout(new FlowLayout(FlowLayout.LEFT, 6, 3));
                } else {
                    heroRow.setLayout(new BorderLayout(18, 0));
                    shieldCard.setPreferredSize(new Dimension(248, 112));
                    buttonRow.setLayout(new FlowLayout(FlowLayout.LEFT, 7, 2));
                }
                // Only the width is pinned. The preferred height is recomputed from the layouts so
                // the vertical scroll range still follows the content.
                heroRow.setPreferredSize(new Dimension(max, heroRow.getLayout().preferredLayoutSize(heroRow).height));
                // invalidate first so BoxLayout drops its cached size requirements; otherwise
                // preferredLayoutSize on the next line could return the height from before the
                // hero row changed.
                contentPanel.invalidate();
                // The scroll pane sizes its scrollable range from the view's preferred size, so
                // pinning the width to max while measuring the height keeps vertical scrolling in
                // step with the content.
                contentPanel.setPreferredSize(new Dimension(max, contentPanel.getLayout().preferredLayoutSize(contentPanel).height));
                contentPanel.revalidate();
                contentPanel.repaint();
            }
        });
        // Both buttons go through applyPolicy, which ignores clicks while an apply is already
        // running.
        blockButton.addActionListener(evt -> applyPolicy(true));
        unblockButton.addActionListener(evt -> applyPolicy(false));
        refreshButton.addActionListener(evt -> refreshStatus());

        // A Swing Timer fires on the event thread, so refreshStatus runs there every 15 000 ms.
        // Coalescing merges ticks that back up while the event thread is busy into a single call.
        refreshTimer = new Timer(15_000, evt -> refreshStatus());
        refreshTimer.setCoalesce(true);
        // The timer runs only while the panel is showing. Becoming visible also refreshes at once
        // instead of waiting up to 15 s, and hiding stops the timer.
        addHierarchyListener(evt -> {
            if ((evt.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) == 0) return;
            if (isShowing()) {
                if (!refreshTimer.isRunning()) refreshTimer.start();
                refreshStatus();
            } else {
                refreshTimer.stop();
            }
        });
        // Runs once during construction, before the panel is shown; the hierarchy listener
        // triggers another refresh when it becomes visible.
        refreshStatus();
    }

    /**
     * light=true selects the TEXT_DARK and TEXT_MUTED_DARK colours. The status colour is then
     * derived from the label text, not from the last policy read.
     */
    public void applyTheme(boolean light) {
        // Recolouring runs first and the two status labels are coloured after it, because
        // recolorLabels leaves those two untouched.
        recolorLabels(this, light);
        if (statusLabel.getText() != null) {
            String text = statusLabel.getText().toUpperCase(Locale.ROOT);
            // "UNBLOCKED" contains "BLOCKED", so the second test keeps it out. Examples: "BLOCKED"
            // gives red, "UNBLOCKED" gives green, and "STATUS UNKNOWN" or the starting "Checking…"
            // text gives amber.
            if (text.contains("BLOCKED") && !text.contains("UNBLOCKED")) {
                statusLabel.setForeground(new Color(220, 48, 70));
            } else if (text.contains("UNBLOCKED")) {
                statusLabel.setForeground(new Color(0, 155, 104));
            } else {
                statusLabel.setForeground(new Color(205, 135, 20));
            }
        }

        // contains is case-sensitive, so "USB Protection Inactive" does not match "Active" and
        // gets red. "Check Protection Status" and "Status unavailable" match neither and get
        // amber.
        protectionLabel.setForeground(protectionLabel.getText().contains("Active")
                ? new Color(0, 165, 110)
                : protectionLabel.getText().contains("Inactive")
                ? new Color(215, 55, 75)
                : new Color(205, 135, 20));

        repaint();
        revalidate();
    }

    /**
     * Walks every descendant depth-first, including the scroll pane and its viewport, and
     * recolours only JLabels. Non-label containers such as the buttons are only descended into.
     */
    private void recolorLabels(Component component, boolean light) {

        if (component instanceof JLabel label) {

            // preserve semantic status labels
            if (label == statusLabel || label == protectionLabel) {

            } else if (label == protectionDetailLabel
                    || label == detailLabel
                    || label == deviceCountLabel
                    || label == footerLabel) {

                // The four labels that refreshStatus rewrites always take the muted colour,
                // whatever their font.
                label.setForeground(
                        light ? TEXT_MUTED_DARK : TEXT_MUTED_LIGHT
                );

            } else if (label.getFont().isBold()
                    && label.getFont().getSize() >= 14) {

                // Bold labels of 14 pt or more count as headings: the 29 pt title and the 14 pt
                // "Protection Scope". The bold 11 pt "CURRENT USB STORAGE STATUS" falls through to
                // muted.
                label.setForeground(
                        light ? TEXT_DARK : TEXT_LIGHT
                );

            } else {

                label.setForeground(
                        light ? TEXT_MUTED_DARK : TEXT_MUTED_LIGHT
                );
            }
        }

        if (component instanceof Container container) {
            for (Component child : container.getComponents()) {
                recolorLabels(child, light);
            }
        }
    }

    /**
     * Only text containing "UNBLOCKED" selects the unblocked image. "BLOCKED", "STATUS UNKNOWN",
     * the starting "Checking…" text and a null text (treated as empty) all select the blocked
     * image.
     */
    private String statusImagePath() {
        String currentStatus = statusLabel.getText() == null ? "" : statusLabel.getText().toUpperCase(Locale.ROOT);
        return currentStatus.contains("UNBLOCKED")
                ? "/images/usb/usb-storage-unblocked.png"
                : "/images/usb/usb-storage-blocked.png";
    }

    private void applyPolicy(boolean block) {
        // Ignores repeat calls while an apply is in flight; the buttons are also disabled on the
        // next line.
        if (busy) return;
        busy = true;
        setButtonsEnabled(false);
        footerLabel.setText(block ? "Applying block policy…" : "Removing block policy…");

        // doInBackground runs UsbEngine.setStorageBlocked off the event thread; done() runs on the
        // event thread once it has finished.
        new SwingWorker<UsbEngine.UsbStatus, Void>() {
            @Override
            protected UsbEngine.UsbStatus doInBackground() {
                return UsbEngine.setStorageBlocked(block);
            }

            @Override
            protected void done() {
                try {
                    // get() does not block here because done() runs only after the background call
                    // completes. An exception thrown in doInBackground comes back wrapped in
                    // ExecutionException.
                    UsbEngine.UsbStatus result = get();
                    footerLabel.setText(result.success ? (block ? "Last action: Block USB Storage" : "Last action: Unblock USB Storage") : "Action failed — status rechecked");
                    if (!result.success) {
                        // A failed result is shown as a warning dialog with the message returned
                        // by UsbEngine; a success changes only the footer.
                        DialogStyler.showTypedMessage(UsbBlockerPanel.this, result.message, "Rex Protection — USB Blocker", JOptionPane.WARNING_MESSAGE);
                    }
                } catch (InterruptedException ex) {
                    // Restores the interrupt flag that get() cleared by throwing, so callers
                    // further up can still see it.
                    Thread.currentThread().interrupt();
                    footerLabel.setText("Operation interrupted");
                } catch (ExecutionException ex) {
                    footerLabel.setText("Could not apply USB policy");
                    DialogStyler.showTypedMessage(UsbBlockerPanel.this,
                            "USB protection failed: " + ex.getCause(), "Rex Protection", JOptionPane.ERROR_MESSAGE);
                } finally {
                    // busy must be cleared before refreshStatus, which returns at once while busy
                    // is true. The status read after every apply, successful or not, depends on
                    // this order.
                    busy = false;
                    setButtonsEnabled(true);
                    refreshStatus();
                }
            }
        }.execute();
    }

    /**
     * Reads the policy state and device count on a worker thread and applies them on the event
     * thread. It disables only the refresh button; block and unblock stay enabled while a refresh
     * runs.
     */
    private void refreshStatus() {
        // An apply in progress calls this method itself from its done() block, so skipping here
        // does not lose the refresh.
        if (busy) return;
        refreshButton.setEnabled(false);
        new SwingWorker<StatusResult, Void>() {
            @Override
            protected StatusResult doInBackground() {
                // Both reads run in the same background call and travel back together in one
                // StatusResult.
                return new StatusResult(UsbEngine.readPolicyState(), UsbEngine.countStorageDevices());
            }

            @Override
            protected void done() {
                try {
                    StatusResult result = get();
                    // Three-way mapping: BLOCKED, UNBLOCKED, and any other value, including null,
                    // which falls to the unknown branch.
                    if (result.state() == UsbEngine.PolicyState.BLOCKED) {
                        statusLabel.setText("BLOCKED");
                        statusLabel.setForeground(new Color(238, 58, 83));
                        detailLabel.setText("USB mass-storage access is currently blocked.");
                        protectionLabel.setText("USB Protection Active");
                        protectionLabel.setForeground(new Color(0, 190, 123));
                        protectionDetailLabel.setText("USB storage devices are blocked.");
                        // statusImagePath is called after the text is set to "BLOCKED", so it
                        // returns the blocked image, scaled into a 280x158 box.
                        statusImageLabel.setIcon(loadScaledIcon(statusImagePath(), 280, 158));
                    } else if (result.state() == UsbEngine.PolicyState.UNBLOCKED) {
                        statusLabel.setText("UNBLOCKED");
                        statusLabel.setForeground(new Color(0, 166, 112));
                        detailLabel.setText("USB mass-storage devices can be used normally.");
                        protectionLabel.setText("USB Protection Inactive");
                        protectionLabel.setForeground(new Color(220, 65, 82));
                        protectionDetailLabel.setText("USB storage access is allowed.");

                        // smaller image when the label is narrow
                        int imgW = (statusImageLabel.getWidth() > 0 && statusImageLabel.getWidth() < 200) ? 190 : 210;
                        statusImageLabel.setIcon(loadScaledIcon("/images/usb/usb-storage-unblocked.png", imgW, 116));
                    } else {
                        statusLabel.setText("STATUS UNKNOWN");
                        statusLabel.setForeground(new Color(220, 145, 30));
                        detailLabel.setText("Windows USBSTOR policy could not be read.");
                        protectionLabel.setText("Check Protection Status");
                        protectionLabel.setForeground(new Color(220, 145, 30));
                        protectionDetailLabel.setText("Administrator access may be required.");

                        // smaller image when the label is narrow
                        int imgW = (statusImageLabel.getWidth() > 0 && statusImageLabel.getWidth() < 200) ? 190 : 210;
                        statusImageLabel.setIcon(loadScaledIcon("/images/usb/usb-storage-unblocked.png", imgW, 116));
                    }
                    // Example: a count of 0 gives "0 USB storage device(s) detected". The count
                    // changes only on this path; the catch below leaves the previous count on
                    // screen.
                    deviceCountLabel.setText(result.deviceCount() + " USB storage device(s) detected");
                } catch (Exception ex) {
                    statusLabel.setText("STATUS UNKNOWN");
                    statusLabel.setForeground(new Color(220, 145, 30));
                    detailLabel.setText("Could not read Windows USB storage policy.");
                    protectionLabel.setText("Status unavailable");
                    protectionDetailLabel.setText("Use Refresh Status to retry.");
                } finally {
                    // Runs on every path so the refresh button cannot stay disabled after a failed
                    // read.
                    refreshButton.setEnabled(true);
                    repaint();
                }
            }
        }.execute();
    }

    /**
     * Disabled ActionButtons paint in flat grey, so this also shows visually that an apply is
     * running.
     */
    private void setButtonsEnabled(boolean enabled) {
        blockButton.setEnabled(enabled);
        unblockButton.setEnabled(enabled);
        refreshButton.setEnabled(enabled);
    }

    /**
     * The arguments are ordered size, style, the reverse of the Font constructor. The family comes
     * from FontManager.getDefaultFamily.
     */
    private static Font createFont(int size, int style) {
        return new Font(FontManager.getDefaultFamily(), style, size);
    }

    private static JLabel createLabel(String text, int size, int style, Color color) {
        JLabel label = new JLabel(text);
        label.setFont(createFont(size, style));
        label.setForeground(color);
        return label;
    }

    /**
     * The fixed 340 px width of the HTML div makes Swing wrap the text at that width. The text is
     * placed into the markup as given.
     */
    private static JLabel createWrappedLabel(String text, int size, int style, Color color) {
        JLabel label = new JLabel("<html><div style='width:340px'>" + text + "</div></html>");
        label.setFont(createFont(size, style));
        label.setForeground(color);
        label.setAlignmentX(0f);
        return label;
    }

    /**
     * Looks for the nearest JViewport among the ancestors, not the panel's own inner scroll pane.
     * Without one, for example before the panel is added to a scrolling parent, it falls back to
     * the component's own width.
     */
    private static int findViewportWidth(Component comp) {
        Container parent = comp.getParent();
        while (parent != null) {
            if (parent instanceof JViewport vp) return vp.getWidth();
            parent = parent.getParent();
        }
        return comp.getWidth();
    }

    /**
     * Evaluated once per call, so labels built in the constructor keep the colours for the theme
     * state at that moment until applyTheme recolours them.
     */
    private static Color titleColor() { return Main.isLightMode() ? TEXT_DARK : TEXT_LIGHT; }

    /**
     * Like titleColor, it reads the theme once per call, so its colour stays fixed until
     * applyTheme recolours the label.
     */
    private static Color bodyColor() { return Main.isLightMode() ? TEXT_MUTED_DARK : TEXT_MUTED_LIGHT; }

    /**
     * Loads an image resource, crops away its nearly transparent border and scales the rest to fit
     * inside maxWidth x maxHeight, keeping its aspect ratio. The result is centred on a
     * transparent canvas of exactly that size. A missing resource, an unreadable image or any
     * exception gives a blank transparent icon of the same size, so the layout keeps its
     * dimensions.
     */
    private static ImageIcon loadScaledIcon(String resourcePath, int maxWidth, int maxHeight) {
        try (InputStream stream = UsbBlockerPanel.class.getResourceAsStream(resourcePath)) {
            if (stream != null) {
                BufferedImage source = ImageIO.read(stream);
                if (source != null) {
                    // The minimums start at the far edges and the maximums at -1, so the first
                    // visible pixel sets all four bounds. A fully transparent image leaves maxX at
                    // -1, and the crop below is skipped.
                    int minX = source.getWidth();
                    int minY = source.getHeight();
                    int maxX = -1;
                    int maxY = -1;
                    for (int y = 0; y < source.getHeight(); y++) {
                        for (int x = 0; x < source.getWidth(); x++) {
                            int alpha = (source.getRGB(x, y) >>> 24) & 0xFF;
                            // Pixels with alpha 8 or less count as empty, so faint edge noise does
                            // not widen the crop.
                            if (alpha <= 8) continue;
                            minX = Math.min(minX, x);
                            minY = Math.min(minY, y);
                            maxX = Math.max(maxX, x);
                            maxY = Math.max(maxY, y);
                        }
                    }
                    // Crops only when visible pixels were found and their bounds are smaller than
                    // the whole image.
                    if (maxX >= minX && maxY >= minY
                            && (minX > 0 || minY > 0 || maxX < source.getWidth() - 1 || maxY < source.getHeight() - 1)) {
                        source = source.getSubimage(minX, minY, maxX - minX + 1, maxY - minY + 1);
                    }
                    // The smaller ratio fits both dimensions. Example: a 400x200 crop into 224x126
                    // gives min(0.56, 0.63) = 0.56, so 224x112, drawn at y offset (126-112)/2 = 7.
                    // Small images are scaled up the same way.
                    double scale = Math.min((double) maxWidth / source.getWidth(), (double) maxHeight / source.getHeight());
                    // The floor of 1 stops a very thin crop from rounding to a zero-size draw.
                    int width = Math.max(1, (int) Math.round(source.getWidth() * scale));
                    int height = Math.max(1, (int) Math.round(source.getHeight() * scale));
                    BufferedImage canvas = new BufferedImage(maxWidth, maxHeight, BufferedImage.TYPE_INT_ARGB);
                    Graphics2D g = canvas.createGraphics();
                    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                    g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                    g.drawImage(source, (maxWidth - width) / 2, (maxHeight - height) / 2, width, height, null);
                    g.dispose();
                    return new ImageIcon(canvas);
                }
            }
        } catch (Exception ignored) {
        }
        return new ImageIcon(new BufferedImage(maxWidth, maxHeight, BufferedImage.TYPE_INT_ARGB));
    }

    private record StatusResult(UsbEngine.PolicyState state, int deviceCount) {}

    /**
     * A fixed square that paints a six-point shield with a green diagonal gradient and a white
     * check mark. The preferred, minimum and maximum sizes all equal size, so layouts do not
     * stretch it.
     */
    private static final class ShieldComponent extends JComponent {
        private final int size;
        ShieldComponent(int size) { this.size = size; setPreferredSize(new Dimension(size, size)); setMinimumSize(new Dimension(size, size)); setMaximumSize(new Dimension(size, size)); setOpaque(false); }
        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // The drawing square is the smaller of the requested size and the actual bounds,
            // centred by the translate. Example: size 64 in a 64x80 area gives 64, shifted down
            // (80-64)/2 = 8.
            int safe = Math.min(size, Math.min(getWidth(), getHeight()));
            if (safe <= 0) { g.dispose(); return; }
            g.translate((getWidth() - safe) / 2, (getHeight() - safe) / 2);
            int w = safe;
            int h = safe;
            // Points run from top centre, to the upper right, lower right, bottom tip, lower left
            // and upper left. For 64: (32,2), (60,12), (58,38), (32,62), (6,38), (4,12).
            Polygon shield = new Polygon(new int[]{w / 2, w - 4, w - 6, w / 2, 6, 4}, new int[]{2, h / 5, h * 3 / 5, h - 2, h * 3 / 5, h / 5}, 6);
            g.setPaint(new GradientPaint(0, 0, new Color(29, 220, 170), w, h, new Color(0, 125, 107)));
            g.fillPolygon(shield);
            g.setColor(Color.WHITE);
            // The stroke grows with the shield, at 64/12 ≈ 5.3 px for 64, and is never thinner
            // than 2 px.
            g.setStroke(new BasicStroke(Math.max(2f, safe / 12f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            // For 64 the check mark runs from (16,32) down to (25,38), then up to (48,21).
            g.drawLine(w / 4, h / 2, w * 2 / 5, h * 3 / 5);
            g.drawLine(w * 2 / 5, h * 3 / 5, w * 3 / 4, h / 3);
            g.dispose();
        }
    }

    /**
     * A button painted as a rounded gradient in its base colour, brighter while the mouse is over
     * it and flat grey when disabled. hovered is set by the mouse listener added in the
     * constructor.
     */
    private static final class ActionButton extends JButton {
        private final Color baseColor;
        private final String iconKind;
        private boolean hovered;
        /**
         * Content fill, border and focus painting are turned off so that only the rounded
         * rectangle from paintComponent and the text and icon drawn by super show.
         */
        ActionButton(String text, Color color, String iconKind) { super(text); this.baseColor = color; this.iconKind = iconKind; setForeground(Color.WHITE); setFont(createFont(12, Font.BOLD)); setFocusPainted(false); setBorderPainted(false); setContentAreaFilled(false); setOpaque(false); setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)); setBorder(new EmptyBorder(9, 11, 9, 11)); setIcon(new LockIcon(iconKind)); setIconTextGap(9); addMouseListener(new MouseAdapter() { @Override public void mouseEntered(MouseEvent e) { hovered = true; repaint(); } @Override public void mouseExited(MouseEvent e) { hovered = false; repaint(); } }); }
        /**
         * The gradient is drawn on a copy of the Graphics that is disposed before
         * super.paintComponent draws the white text and LockIcon on the original. With the content
         * area fill off, super does not paint over the gradient.
         */
        @Override
        protected void paintComponent(Graphics graphics) { Graphics2D g = (Graphics2D) graphics.create(); g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON); Color top = hovered ? baseColor.brighter() : baseColor; if (!isEnabled()) top = new Color(100, 110, 120); GradientPaint paint = new GradientPaint(0, 0, top.brighter(), getWidth(), getHeight(), top.darker()); g.setPaint(paint); g.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 10, 10); g.dispose(); super.paintComponent(graphics); }
    }

    /**
     * An 18x18 white line icon. "lock" draws a padlock body with a full shackle arc. "unlock" then
     * covers the right side of the shackle with the unblock button's base colour and redraws a
     * shorter arc. Any other kind draws a circular arrow with an arrowhead.
     */
    private static final class LockIcon implements Icon {
        private final String kind;
        LockIcon(String kind) { this.kind = kind; }
        @Override public int getIconWidth() { return 18; }
        @Override public int getIconHeight() { return 18; }
        @Override public void paintIcon(Component c, Graphics graphics, int x, int y) { Graphics2D g = (Graphics2D) graphics.create(); g.setColor(Color.WHITE); g.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)); int cx = x + 9, cy = y + 9; if (kind.equals("lock") || kind.equals("unlock")) { g.drawRoundRect(x + 4, y + 8, 10, 8, 2, 2); g.drawArc(x + 5, y + 2, 8, 11, 0, 180); if (kind.equals("unlock")) { g.setColor(new Color(0, 170, 119)); g.fillRect(x + 10, y + 2, 5, 7); g.setColor(Color.WHITE); g.drawArc(x + 7, y + 2, 8, 11, 0, 150); } } else { g.drawArc(x + 3, y + 3, 12, 12, 40, 290); g.drawLine(cx + 4, cy - 6, cx + 6, cy - 1); g.drawLine(cx + 4, cy - 6, cx - 1, cy - 6); } g.dispose(); }
    }

    private static final class StatusIcon implements Icon {
        private final boolean blocked;
        StatusIcon(boolean blocked) { this.blocked = blocked; }
        @Override public int getIconWidth() { return 250; }
        @Override public int getIconHeight() { return 140; }
        @Override public void paintIcon(Component c, Graphics graphics, int x, int y) { Graphics2D g = (Graphics2D) graphics.create(); g.translate(x, y); g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON); Color accent = blocked ? new Color(220, 48, 70) : new Color(0, 166, 112); g.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 25)); g.fillRoundRect(8, 8, 234, 124, 22, 22); g.setStroke(new BasicStroke(5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)); g.setColor(accent); int cx = 107, cy = 48; g.drawRoundRect(cx, cy, 36, 36, 8, 8); g.drawLine(cx + 18, cy - 16, cx + 18, cy); g.drawLine(cx + 10, cy - 16, cx + 26, cy - 16); g.drawLine(cx + 18, cy + 36, cx + 18, cy + 45); if (blocked) { g.drawLine(82, 35, 168, 105); g.drawLine(168, 35, 82, 105); } else { g.drawLine(83, 75, 103, 95); g.drawLine(103, 95, 153, 43); } g.dispose(); }
    }
}
