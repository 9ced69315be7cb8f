/*
 * Builds a Swing screen that shows AI platform providers from AiHostsBlocker as cards and lets the
 * user switch host blocking on or off for one provider or for all of them. The category buttons
 * and the search field only change the `category` field or the query text, then call refreshCards.
 * refreshCards rebuilds the whole grid and recomputes the status and count labels by asking
 * AiHostsBlocker about each provider. Blocking calls run on a SwingWorker through runInBackground,
 * which uses the `busy` flag so one operation runs at a time and rebuilds the cards when it ends.
 * The nested components paint the banner, logos, switches, buttons and rounded backgrounds, using
 * the shared colour constants.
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
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Window;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * AI Protection screen.
 *
 * <p>The UI shows platform names and categories only; the domain list stays
 * hidden in the interface.</p>
 */
public final class ProtectionPanel extends JPanel {
    /**
     * Shared palette for this panel and its nested painters. panelColor and borderColor carry
     * alpha, so content behind them shows through the rounded backgrounds.
     */
    private static final Color textColor = new Color(238, 246, 255);
    private static final Color mutedColor = new Color(145, 174, 199);
    private static final Color accentColor = new Color(45, 213, 255);
    private static final Color greenColor = new Color(15, 235, 104);
    private static final Color redColor = new Color(255, 55, 112);
    private static final Color panelColor = new Color(4, 20, 39, 238);
    private static final Color borderColor = new Color(38, 171, 229, 145);

    /**
     * Zero rows with three columns means GridLayout adds rows as needed, so cards fill left to
     * right, three per row.
     */
    private final JPanel cardGrid = new JPanel(new GridLayout(0, 3, 12, 12));
    private final JTextField searchField = new JTextField();
    private final JLabel messageLabel = new JLabel("Ready");
    private final JLabel countLabel = new JLabel();
    private final JLabel statusLabel = new JLabel("Inactive (Not Protected)");
    /**
     * Holds the raw upper-case category key of the last pressed button. "ALL" turns the category
     * filter off, and any other value is matched case-insensitively against provider.category().
     */
    private String category = "ALL";
    /**
     * Set and cleared only on the event thread, in runInBackground and in the worker's done().
     * While it is true, new protect or unprotect requests are dropped.
     */
    private boolean busy;

    public ProtectionPanel() {
        setOpaque(false);
        setLayout(new BorderLayout(0, 10));
        setBorder(new EmptyBorder(10, 12, 12, 12));

        JPanel top = new JPanel();
        top.setOpaque(false);
        top.setLayout(new BoxLayout(top, BoxLayout.Y_AXIS));

        HeroPanel hero = new HeroPanel();
        hero.setPreferredSize(new Dimension(900, 136));
        // Unbounded maximum width with a fixed height of 136 lets the vertical BoxLayout stretch
        // the banner across the panel without making it taller.
        hero.setMaximumSize(new Dimension(Integer.MAX_VALUE, 136));
        top.add(hero);
        top.add(Box.createVerticalStrut(9));

        JPanel status = new JPanel(new BorderLayout(18, 0));
        status.setOpaque(false);
        JPanel statusLeft = new JPanel(new FlowLayout(FlowLayout.LEFT, 15, 7));
        statusLeft.setOpaque(false);
        statusLeft.add(new ShieldIcon());
        JPanel statusText = new JPanel();
        statusText.setOpaque(false);
        statusText.setLayout(new BoxLayout(statusText, BoxLayout.Y_AXIS));
        JLabel statusTitle = new JLabel("Protection Status");
        statusTitle.setForeground(textColor);
        statusTitle.setFont(createFont(14, true));
        statusLabel.setForeground(greenColor);
        statusLabel.setFont(createFont(20, true));
        JLabel statusSubtitle = new JLabel("AI platform access is currently allowed unless protected.");
        statusSubtitle.setForeground(mutedColor);
        statusSubtitle.setFont(createFont(12, false));
        statusText.add(statusTitle);
        statusText.add(Box.createVerticalStrut(3));
        statusText.add(statusLabel);
        statusText.add(Box.createVerticalStrut(2));
        statusText.add(statusSubtitle);
        statusLeft.add(statusText);
        status.add(statusLeft, BorderLayout.CENTER);

        JPanel actions = new JPanel(new GridLayout(1, 3, 12, 0));
        actions.setOpaque(false);
        JButton protectAll = new ActionButton("Protect All", "Block All AI Platforms", true);
        JButton unprotectAll = new ActionButton("Unprotect All", "Allow All AI Platforms", false);
        JButton refresh = new ActionButton("Refresh", "Recheck protection state", null);
        // All three action buttons go through runInBackground or refreshCards, so a click while an
        // operation is running does nothing.
        protectAll.addActionListener(e -> setAllProtected(true));
        unprotectAll.addActionListener(e -> setAllProtected(false));
        refresh.addActionListener(e -> refreshState());
        actions.add(protectAll);
        actions.add(unprotectAll);
        actions.add(refresh);
        actions.setPreferredSize(new Dimension(650, 76));
        status.add(actions, BorderLayout.EAST);
        status.setBorder(new EmptyBorder(10, 14, 10, 14));
        top.add(new RoundedPanel(status));
        top.add(Box.createVerticalStrut(9));

        JPanel toolbar = new JPanel(new BorderLayout(8, 0));
        toolbar.setOpaque(false);
        JPanel categories = new JPanel(new WrapLayout(FlowLayout.LEFT, 6, 5));
        categories.setOpaque(false);
        // These strings are both the filter keys and the source of the button captions. "ALL" is
        // the only key that disables filtering.
        String[] categoryNames = {"ALL", "AI ASSISTANT", "AI SEARCH", "AI RESEARCH", "AI IMAGE", "AI VIDEO", "AI AUDIO", "AI CODE", "AI WRITING", "AI PRODUCTIVITY", "AI PRESENTATION", "AI MEETING", "AI COMPANION", "AI PLATFORM", "AI AUTOMATION", "AI AGENT"};
        for (String item : categoryNames) {
            // Captions come from toTitleCase, so "AI PRODUCTIVITY" is shown as "Ai Productivity";
            // "ALL" is given the fixed caption "All AI".
            JButton button = new GradientButton(item.equals("ALL") ? "All AI" : toTitleCase(item));
            button.addActionListener(e -> {
                // Each lambda captures its own loop variable, so every button stores its own key
                // before the grid is rebuilt.
                category = item;
                refreshCards();
            });
            categories.add(button);
        }
        toolbar.add(categories, BorderLayout.CENTER);
        JPanel searchPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 7, 3));
        searchPanel.setOpaque(false);
        searchField.setPreferredSize(new Dimension(220, 34));
        searchField.setBackground(new Color(4, 17, 34));
        searchField.setForeground(textColor);
        searchField.setCaretColor(accentColor);
        searchField.setFont(createFont(11, false));
        searchField.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(borderColor, 1, true), new EmptyBorder(6, 10, 6, 10)));
        searchField.setToolTipText("Search by AI name or category. Domain list stays hidden in the interface.");
        // Every insert, remove or attribute change rebuilds the grid. That means each keystroke
        // re-queries the provider list and the blocked state of every provider.
        searchField.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) { refreshCards(); }
            public void removeUpdate(DocumentEvent e) { refreshCards(); }
            public void changedUpdate(DocumentEvent e) { refreshCards(); }
        });
        JButton add = new GradientButton("+ Add Platform");
        add.addActionListener(e -> addPlatform());
        searchPanel.add(searchField);
        searchPanel.add(add);
        toolbar.add(searchPanel, BorderLayout.EAST);
        top.add(toolbar);
        add(top, BorderLayout.NORTH);

        cardGrid.setOpaque(false);
        JScrollPane scroll = new JScrollPane(cardGrid);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.setOpaque(false);
        scroll.getViewport().setOpaque(false);
        // Scrolling moves 20 pixels per wheel notch or arrow step, not the default single pixel.
        scroll.getVerticalScrollBar().setUnitIncrement(20);
        UiSupport.styleScrollPane(scroll, 20);
        add(scroll, BorderLayout.CENTER);

        JPanel bottom = new JPanel(new BorderLayout());
        bottom.setOpaque(false);
        messageLabel.setForeground(accentColor);
        messageLabel.setFont(createFont(10, false));
        countLabel.setForeground(mutedColor);
        countLabel.setFont(createFont(10, false));
        bottom.add(messageLabel, BorderLayout.WEST);
        bottom.add(countLabel, BorderLayout.EAST);
        add(bottom, BorderLayout.SOUTH);

        // The first fill runs in the constructor, so the cards, status and count are correct
        // before any user action.
        refreshCards();
    }

    private Font createFont(int size, boolean bold) {
        // Every label font in this panel uses the family from FontManager and differs only in size
        // and weight.
        return new Font(FontManager.getDefaultFamily(), bold ? Font.BOLD : Font.PLAIN, size);
    }

    /**
     * Lower-cases the text, splits it on single spaces and upper-cases the first letter of each
     * word. Each word must have at least one character for substring(0, 1), so the input must not
     * have leading, trailing or doubled spaces; the fixed category names meet this.
     */
    private String toTitleCase(String value) {
        return java.util.Arrays.stream(value.toLowerCase(Locale.ROOT).split(" "))
                .map(word -> word.substring(0, 1).toUpperCase(Locale.ROOT) + word.substring(1))
                .collect(Collectors.joining(" "));
    }

    /**
     * Rebuilds the grid from scratch on every call. The old cards, and the toggles they hold, are
     * discarded and new ones are made from the current provider list.
     */
    private void refreshCards() {
        cardGrid.removeAll();
        List<AiHostsBlocker.Provider> providers = AiHostsBlocker.providers();
        // An empty or all-blank query matches every provider. Otherwise matching is a lower-case
        // substring test.
        String query = searchField.getText().trim().toLowerCase(Locale.ROOT);
        // A provider must pass the category filter and then match the query in its name, its
        // category or its domains joined by spaces. For example, the query "ai code" matches every
        // provider whose category is "AI CODE".
        List<AiHostsBlocker.Provider> filtered = providers.stream()
                .filter(provider -> category.equals("ALL") || provider.category().equalsIgnoreCase(category))
                .filter(provider -> query.isEmpty()
                        || provider.name().toLowerCase(Locale.ROOT).contains(query)
                        || provider.category().toLowerCase(Locale.ROOT).contains(query)
                        || String.join(" ", provider.domains()).toLowerCase(Locale.ROOT).contains(query))
                .toList();
        for (AiHostsBlocker.Provider provider : filtered) {
            cardGrid.add(createPlatformCard(provider));
        }
        // Counted over all providers, not just the filtered ones, so the status line stays the
        // same whatever the filter or search shows.
        long protectedCount = providers.stream().filter(p -> isProtected(p.id())).count();
        // Zero protected gives Inactive; all protected gives Active; anything else gives the
        // partial text, such as "Partially Protected (3 / 40)". With an empty provider list the
        // count is 0, so the first branch wins and the screen shows Inactive.
        statusLabel.setText(protectedCount == 0 ? "Inactive (Not Protected)" : protectedCount == providers.size() ? "Active (All Protected)" : "Partially Protected (" + protectedCount + " / " + providers.size() + ")");
        statusLabel.setForeground(protectedCount == 0 ? new Color(255, 190, 90) : protectedCount == providers.size() ? greenColor : new Color(255, 205, 80));
        countLabel.setText(filtered.size() + " shown  •  " + providers.size() + " AI platforms  •  " + protectedCount + " protected");
        // After removeAll and add, Swing does not lay out or repaint on its own, so the grid needs
        // both calls to show the new cards.
        cardGrid.revalidate();
        cardGrid.repaint();
    }

    /**
     * Any exception while reading the state is reported as not protected, so one unreadable
     * provider cannot stop the whole refresh.
     */
    private boolean isProtected(String id) {
        try {
            return AiHostsBlocker.isBlocked(id);
        } catch (Exception ignored) {
            return false;
        }
    }

    private JPanel createPlatformCard(AiHostsBlocker.Provider provider) {
        RoundedPanel card = new RoundedPanel();
        card.setLayout(new BorderLayout(9, 7));
        card.setBorder(new EmptyBorder(10, 11, 9, 11));
        card.setPreferredSize(new Dimension(300, 118));

        JPanel body = new JPanel(new BorderLayout(10, 0));
        body.setOpaque(false);

        // The logo is looked up on the classpath as /ai-logos/<id>.png. A missing resource gives a
        // null image, and LogoPanel then draws its text fallback.
        URL logoUrl = getClass().getResource("/ai-logos/" + provider.id() + ".png");
        Image logo = logoUrl == null ? null : new ImageIcon(logoUrl).getImage();
        JComponent logoComponent = new LogoPanel(logo);
        logoComponent.setPreferredSize(new Dimension(66, 66));
        logoComponent.setMinimumSize(new Dimension(66, 66));
        body.add(logoComponent, BorderLayout.WEST);

        JPanel textBlock = new JPanel();
        textBlock.setOpaque(false);
        textBlock.setLayout(new BoxLayout(textBlock, BoxLayout.Y_AXIS));
        JLabel name = new JLabel(provider.name());
        name.setForeground(textColor);
        name.setFont(createFont(14, true));
        JLabel categoryLabel = new JLabel(provider.category());
        categoryLabel.setForeground(accentColor);
        categoryLabel.setFont(createFont(9, true));
        textBlock.add(name);
        textBlock.add(Box.createVerticalStrut(5));
        textBlock.add(categoryLabel);
        body.add(textBlock, BorderLayout.CENTER);

        // The state is read once when the card is built, and both the switch and the footer label
        // use it. They change only when the next refreshCards builds a new card.
        boolean protectedState = isProtected(provider.id());
        JToggleButton toggle = new ToggleSwitch(protectedState);
        // When the action fires, JToggleButton has already flipped its selection, so isSelected()
        // is the state the user asked for.
        toggle.addActionListener(e -> setPlatformProtected(provider, toggle.isSelected()));
        JPanel toggleCell = new JPanel(new GridBagLayout());
        toggleCell.setOpaque(false);
        toggleCell.setPreferredSize(new Dimension(82, 42));
        toggleCell.setMinimumSize(new Dimension(82, 42));
        toggleCell.setMaximumSize(new Dimension(82, 42));
        toggleCell.add(toggle);
        body.add(toggleCell, BorderLayout.EAST);

        card.add(body, BorderLayout.CENTER);

        JPanel footer = new JPanel(new BorderLayout());
        footer.setOpaque(false);
        JLabel protection = new JLabel(protectedState ? "✓  Protected" : "○  Unprotected");
        protection.setForeground(protectedState ? greenColor : mutedColor);
        protection.setFont(createFont(11, true));
        footer.add(protection, BorderLayout.WEST);
        JLabel more = new JLabel("•••");
        more.setForeground(accentColor);
        more.setFont(createFont(16, true));
        more.setToolTipText("AI platform");
        footer.add(more, BorderLayout.EAST);
        card.add(footer, BorderLayout.SOUTH);
        return card;
    }

    /**
     * Shows a modal form for a custom provider and passes the entered values to
     * AiHostsBlocker.addCustomProvider. The grid is rebuilt only if the user confirms.
     */
    private void addPlatform() {
        JTextField name = new JTextField();
        JTextField domains = new JTextField();
        JComboBox<String> category = new JComboBox<>(new String[]{"AI ASSISTANT", "AI SEARCH", "AI RESEARCH", "AI IMAGE", "AI VIDEO", "AI AUDIO", "AI CODE", "AI WRITING", "AI PRODUCTIVITY", "AI PRESENTATION", "AI MEETING", "AI COMPANION", "AI PLATFORM", "AI AUTOMATION", "AI AGENT", "CUSTOM AI"});
        JPanel panel = new JPanel(new GridLayout(0, 1, 4, 4));
        panel.add(new JLabel("AI platform name"));
        panel.add(name);
        panel.add(new JLabel("Category"));
        panel.add(category);
        panel.add(new JLabel("Domains (internal; comma-separated hostnames)"));
        panel.add(domains);
        // The dialog is built from the JOptionPane rather than with showConfirmDialog, so it can
        // be set to non-resizable, disposed on close and centred before it is shown.
        JOptionPane optionPane = new JOptionPane(panel, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
        Window owner = SwingUtilities.getWindowAncestor(this);
        JDialog dialog = optionPane.createDialog(owner, "Add AI Platform");
        dialog.setModal(true);
        dialog.setResizable(false);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.pack();
        // Without an owning window, the dialog is centred on this panel instead.
        dialog.setLocationRelativeTo(owner != null ? owner : this);
        // Because the dialog is modal, setVisible blocks here until the user presses a button or
        // closes the window.
        dialog.setVisible(true);
        Object choice = optionPane.getValue();
        dialog.dispose();
        // Only an Integer equal to OK_OPTION counts as confirmation. Closing the window leaves a
        // value that is not an Integer, so it is treated as cancel.
        if (choice instanceof Integer && ((Integer) choice).intValue() == JOptionPane.OK_OPTION) {
            try {
                // The domains are split on commas exactly as typed, so "a.com, b.com" becomes
                // "a.com" and " b.com". Any trimming or validation is left to addCustomProvider.
                AiHostsBlocker.ActionResult result = AiHostsBlocker.addCustomProvider(name.getText(), String.valueOf(category.getSelectedItem()), Arrays.asList(domains.getText().split(",")));
                messageLabel.setText(result.message());
                if (!result.success()) {
                    DialogStyler.showError(this, result.message());
                }
                // The grid is rebuilt whether the result succeeded or not, so the list reflects
                // whatever AiHostsBlocker now holds.
                refreshCards();
            } catch (Exception ex) {
                // A thrown exception only raises an error dialog; the message label keeps its
                // earlier text.
                DialogStyler.showError(this, ex.getMessage());
            }
        }
    }

    private void setPlatformProtected(AiHostsBlocker.Provider provider, boolean protect) {
        // The progress text names the provider, for example "Protecting " followed by
        // provider.name(). The blocking call itself runs on the worker thread.
        runInBackground((protect ? "Protecting " : "Unprotecting ") + provider.name(), () -> AiHostsBlocker.setProviderBlocked(provider, protect));
    }

    private void setAllProtected(boolean protect) {
        // The ternary chooses, when the worker runs, between AiHostsBlocker.blockAll and
        // AiHostsBlocker.unblockAll.
        runInBackground(protect ? "Protecting all AI platforms…" : "Unprotecting all AI platforms…", () -> protect ? AiHostsBlocker.blockAll() : AiHostsBlocker.unblockAll());
    }

    /**
     * Runs one blocking action off the event thread. The guard and the progress text run on the
     * caller's thread before the worker starts, and done() reports the result back on the event
     * thread.
     */
    private void runInBackground(String progress, ProtectionAction action) {
        if (busy) {
            return;
        }
        busy = true;
        messageLabel.setText(progress);
        new SwingWorker<AiHostsBlocker.ActionResult, Void>() {
            @Override
            protected AiHostsBlocker.ActionResult doInBackground() {
                try {
                    return action.run();
                } catch (Exception ex) {
                    // An exception becomes a failed ActionResult, so done() always receives a
                    // result. A null exception message is replaced with a generic text.
                    return new AiHostsBlocker.ActionResult(false, ex.getMessage() == null ? "AI Protection operation failed." : ex.getMessage());
                }
            }

            @Override
            protected void done() {
                try {
                    // get() can still throw, for example if the worker is cancelled or
                    // interrupted. The catch below shows a generic failure text in that case.
                    AiHostsBlocker.ActionResult result = get();
                    messageLabel.setText(result.message());
                    if (!result.success()) {
                        DialogStyler.showError(ProtectionPanel.this, result.message());
                    }
                } catch (Exception ex) {
                    messageLabel.setText("AI Protection operation failed.");
                } finally {
                    // The finally block clears busy and rebuilds the cards even if the result
                    // cannot be read or the error dialog throws, so the panel never stays locked.
                    busy = false;
                    refreshCards();
                }
            }
        }.execute();
    }

    /**
     * Only re-reads the state through refreshCards and then replaces the message text; it makes no
     * blocking calls.
     */
    private void refreshState() {
        refreshCards();
        messageLabel.setText("Protection state refreshed from local Rex settings.");
    }

    /**
     * Works like a Callable with a fixed ActionResult type, so the lambdas passed to
     * runInBackground can throw checked exceptions.
     */
    private interface ProtectionAction {
        AiHostsBlocker.ActionResult run() throws Exception;
    }

    /**
     * Paints the banner: a rounded translucent background, then the hero image scaled to cover it.
     * If the image resource is missing, the text "AI PROTECTION" is drawn instead.
     */
    private static final class HeroPanel extends JComponent {
        private final Image image;
        HeroPanel() {
            URL url = ProtectionPanel.class.getResource("/ai-hero-reference.png");
            image = url == null ? null : new ImageIcon(url).getImage();
            setOpaque(false);
        }
        @Override protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(panelColor); g.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 20, 20);
            // Clipping to the same rounded rectangle keeps the image out of the corners.
            g.setClip(new RoundRectangle2D.Double(0, 0, getWidth() - 1, getHeight() - 1, 20, 20));
            if (image != null) {
                int w = image.getWidth(this), h = image.getHeight(this);
                if (w > 0 && h > 0) {
                    // Cover scaling takes the larger of the two ratios so the image fills the
                    // whole area and the excess is cropped. A 1800×400 image in a 900×136 area
                    // gets max(0.5, 0.34) = 0.5, so it is drawn 900×200 at y = -32.
                    double scale = Math.max(getWidth() / (double) w, getHeight() / (double) h);
                    int dw = (int) Math.ceil(w * scale), dh = (int) Math.ceil(h * scale); g.drawImage(image, (getWidth() - dw) / 2, (getHeight() - dh) / 2, dw, dh, this);
                }
            } else { g.setColor(textColor); g.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 24)); g.drawString("AI PROTECTION", 28, 52); }
            // The clip is removed first so the border stroke is not cut at the rounded edge.
            g.setClip(null); g.setColor(borderColor); g.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 20, 20); g.dispose();
        }
    }

    /**
     * Paints a gradient circle with an outline and fits the logo inside it. With no image, it
     * draws the text "AI" in the centre instead.
     */
    private static final class LogoPanel extends JComponent {
        private final Image image;
        LogoPanel(Image image) { this.image = image; setOpaque(false); }
        @Override protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create(); g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // The circle leaves 2 pixels on each side. At the card's 66×66 size, diameter = 62 and
            // x = y = 2.
            int diameter = Math.min(getWidth(), getHeight()) - 4; int x = (getWidth() - diameter) / 2, y = (getHeight() - diameter) / 2;
            g.setPaint(new GradientPaint(x, y, new Color(11, 54, 91, 245), x + diameter, y + diameter, new Color(5, 18, 43, 245))); g.fillOval(x, y, diameter, diameter);
            g.setColor(new Color(39, 205, 248, 190)); g.setStroke(new BasicStroke(1.3f)); g.drawOval(x, y, diameter, diameter);
            if (image != null) {
                int w = image.getWidth(this), h = image.getHeight(this);
                if (w > 0 && h > 0) {
                    // Fits the logo into a (diameter − 18) square while keeping its aspect ratio.
                    // With diameter 62, a 128×64 logo gets scale min(44/128, 44/64) = 0.34375 and
                    // is drawn 44×22; the max(1, …) keeps each side at least one pixel.
                    double scale = Math.min((diameter - 18.0) / w, (diameter - 18.0) / h); int dw = Math.max(1, (int) Math.round(w * scale)), dh = Math.max(1, (int) Math.round(h * scale));
                    // The logo is clipped to a circle inset 5 pixels from the outline, and the
                    // previous clip is restored so later painting is not affected.
                    Shape old = g.getClip(); g.setClip(new Ellipse2D.Double(x + 5, y + 5, diameter - 10, diameter - 10)); g.drawImage(image, (getWidth() - dw) / 2, (getHeight() - dh) / 2, dw, dh, this); g.setClip(old);
                }
            } else { g.setColor(accentColor); g.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 18)); g.drawString("AI", getWidth() / 2 - 10, getHeight() / 2 + 7); }
            g.dispose();
        }
    }

    /**
     * A FlowLayout that reports the height of all wrapped rows, so the category buttons wrap onto
     * more lines instead of being cut off at the toolbar's width.
     */
    private static final class WrapLayout extends FlowLayout {
        WrapLayout(int align, int hgap, int vgap) { super(align, hgap, vgap); }
        @Override public Dimension preferredLayoutSize(Container target) { return computeLayoutSize(target, true); }
        @Override public Dimension minimumLayoutSize(Container target) { Dimension d = computeLayoutSize(target, false); d.width -= getHgap() + 1; return d; }
        private Dimension computeLayoutSize(Container target, boolean preferred) {
            synchronized(target.getTreeLock()) {
                // The width comes from the parent when there is one. A width of zero or less, as
                // before the first layout, becomes Integer.MAX_VALUE, so everything fits on one
                // row. The usable width removes the insets and one gap on each side.
                int width = target.getParent() == null ? target.getWidth() : target.getParent().getWidth(); if (width <= 0) width = Integer.MAX_VALUE; Insets insets = target.getInsets(); int max = width - (insets.left + insets.right + getHgap() * 2); int x=0,y=0,row=0; Dimension out=new Dimension(0,0);
                // A component moves to a new row only if the row already has something (x > 0) and
                // its width would pass max, so a component wider than max sits alone on its row.
                // With max 300, buttons 120 wide and a gap of 6, the third button would reach 246
                // + 120 = 366 and wraps; the check leaves out the gap it would add.
                for (Component c : target.getComponents()) if (c.isVisible()) { Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize(); if (x > 0 && x + d.width > max) { out.width=Math.max(out.width,x); y+=row+getVgap(); x=0; row=0; } if (x>0) x+=getHgap(); x+=d.width; row=Math.max(row,d.height); }
                // The total height is the finished rows plus the last row's height. Insets and one
                // gap on each side are added back, matching what was subtracted from the width.
                out.width=Math.max(out.width,x); out.height=y+row; out.width+=insets.left+insets.right+getHgap()*2; out.height+=insets.top+insets.bottom+getVgap()*2; return new Dimension(out.width,out.height);
            }
        }
    }

    /**
     * A fixed 70×34 switch that paints itself. The text passed to super is never shown, because
     * paintComponent draws "ON" or "OFF" from isSelected().
     */
    private static final class ToggleSwitch extends JToggleButton {
        ToggleSwitch(boolean on) { super(on ? "ON" : "OFF", on); setPreferredSize(new Dimension(70, 34)); setMinimumSize(new Dimension(70, 34)); setMaximumSize(new Dimension(70, 34)); setBorderPainted(false); setContentAreaFilled(false); setFocusPainted(false); setOpaque(false); setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)); setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 10)); }
        @Override protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create(); g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON); int w=getWidth(), h=getHeight(); boolean on=isSelected();
            // An arc size equal to the height makes the ends fully round, giving a pill shape.
            Color startColor = on ? new Color(0,255,105) : new Color(80,96,116); Color endColor = on ? new Color(0,145,70) : new Color(43,55,72); g.setPaint(new GradientPaint(0,0,startColor,w,h,endColor)); g.fillRoundRect(1,2,w-2,h-4,h,h); g.setColor(on ? new Color(130,255,180,170) : new Color(165,185,205,130)); g.drawRoundRect(1,2,w-3,h-5,h,h);
            // The 24-pixel knob sits 6 pixels from the right edge when on and from the left edge
            // when off, and the label goes on the opposite side. At width 70 and on, the knob is
            // at x = 40 and "ON" starts at x = 7; the dark oval one pixel lower acts as a shadow.
            int knob=24, x=on?w-knob-6:6; g.setColor(new Color(0,0,0,65)); g.fillOval(x,5,knob,knob); g.setColor(Color.WHITE); g.fillOval(x,4,knob,knob); g.setColor(on?new Color(0,135,65):new Color(80,95,110)); g.setFont(getFont()); String text = on ? "ON" : "OFF"; FontMetrics metrics=g.getFontMetrics(); g.drawString(text, on?7:w-metrics.stringWidth(text)-7, (h-metrics.getHeight())/2 + metrics.getAscent()); g.dispose();
        }
    }

    /**
     * Paints a rounded gradient and border first. super.paintComponent then draws the text on top,
     * and because the content area is not filled, the gradient stays visible.
     */
    private static final class GradientButton extends JButton {
        GradientButton(String title) { super(title); setForeground(textColor); setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 10)); setContentAreaFilled(false); setFocusPainted(false); setBorder(BorderFactory.createEmptyBorder(8,12,8,12)); }
        @Override protected void paintComponent(Graphics graphics) { Graphics2D g=(Graphics2D)graphics.create(); g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON); g.setPaint(new GradientPaint(0,0,new Color(22,72,121),getWidth(),getHeight(),new Color(38,22,105))); g.fillRoundRect(0,0,getWidth()-1,getHeight()-1,24,24); g.setColor(borderColor); g.drawRoundRect(0,0,getWidth()-1,getHeight()-1,24,24); g.dispose(); super.paintComponent(graphics); }
    }

    /**
     * The three-way state picks the colours and the icon: TRUE gives green with a checked shield,
     * FALSE gives red with a power symbol, and null gives blue with a circular arrow. The button
     * is given empty text, and title and subtitle are painted here instead.
     */
    private static final class ActionButton extends JButton {
        private final String title; private final String subtitle; private final Boolean state;
        ActionButton(String title, String subtitle, Boolean state) { super(""); this.title=title; this.subtitle=subtitle; this.state=state; setForeground(Color.WHITE); setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 15)); setPreferredSize(new Dimension(185,68)); setMinimumSize(new Dimension(150,64)); setContentAreaFilled(false); setOpaque(false); setFocusPainted(false); setBorder(BorderFactory.createEmptyBorder(7,12,7,12)); setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)); setToolTipText(title + " — " + subtitle); }
        @Override protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create(); g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            Color start = state == null ? new Color(0,125,225) : state ? new Color(0,240,75) : new Color(255,20,95);
            Color end = state == null ? new Color(13,35,120) : state ? new Color(0,115,48) : new Color(145,0,55);
            int w = getWidth(), h = getHeight();
            // Soft luminous halo.
            g.setColor(new Color(start.getRed(), start.getGreen(), start.getBlue(), 55)); g.setStroke(new BasicStroke(9f)); g.drawRoundRect(5,6,w-11,h-13,22,22);
            g.setPaint(new GradientPaint(0,0,start,w,h,end)); g.fillRoundRect(5,6,w-11,h-13,20,20);
            g.setColor(start.brighter()); g.setStroke(new BasicStroke(1.5f)); g.drawRoundRect(5,6,w-11,h-13,20,20);
            g.setColor(new Color(255,255,255,35)); g.drawRoundRect(8,9,w-17,h-19,17,17);

            g.setColor(Color.WHITE); g.setStroke(new BasicStroke(2.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            // Centres the 24-pixel-tall icon vertically and moves it up 2 pixels; it sits 19
            // pixels from the left edge.
            int iconX = 19, iconY = (h - 24) / 2 - 2;
            if (Boolean.TRUE.equals(state)) {
                Path2D shield = new Path2D.Double();
                shield.moveTo(iconX + 11, iconY); shield.lineTo(iconX + 21, iconY + 4); shield.lineTo(iconX + 20, iconY + 15); shield.quadTo(iconX + 18, iconY + 21, iconX + 11, iconY + 24); shield.quadTo(iconX + 4, iconY + 21, iconX + 2, iconY + 15); shield.lineTo(iconX + 1, iconY + 4); shield.closePath();
                g.draw(shield); g.drawLine(iconX + 6, iconY + 12, iconX + 10, iconY + 16); g.drawLine(iconX + 10, iconY + 16, iconX + 17, iconY + 8);
            } else if (Boolean.FALSE.equals(state)) {
                g.drawArc(iconX + 1, iconY + 2, 23, 22, 45, 270); g.drawLine(iconX + 12, iconY - 1, iconX + 12, iconY + 10);
            } else {
                g.drawArc(iconX + 1, iconY + 1, 22, 22, 35, 300); g.drawLine(iconX + 18, iconY + 1, iconX + 24, iconY + 2); g.drawLine(iconX + 24, iconY + 2, iconX + 23, iconY + 8);
            }

            // The title is centred in the area to the right of the 48-pixel icon column, which is
            // at least 40 pixels wide. At w = 185 that area is 125 wide, so a 90-pixel title
            // starts at 48 + 17 = 65. The baseline sits just above the middle.
            getFont(); g.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 15)); FontMetrics metrics = g.getFontMetrics(); int textLeft = 48; int tw = metrics.stringWidth(title); int textX = textLeft + Math.max(0, (Math.max(40, w - textLeft - 12) - tw) / 2); g.drawString(title, textX, h / 2 - 1);
            // The subtitle is centred across the full button width, with its baseline 13 pixels
            // above the bottom edge.
            g.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 10)); metrics = g.getFontMetrics(); g.setColor(new Color(255,255,255,235)); g.drawString(subtitle, (w - metrics.stringWidth(subtitle)) / 2, h - 13);
            g.dispose();
        }
    }

    /**
     * Draws a green shield with a check mark at fixed coordinates sized for its 70×76 preferred
     * size; it does not scale with the component.
     */
    private static final class ShieldIcon extends JComponent {
        ShieldIcon() { setPreferredSize(new Dimension(70,76)); }
        @Override protected void paintComponent(Graphics graphics) { Graphics2D g=(Graphics2D)graphics.create(); g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON); Path2D shield=new Path2D.Double(); shield.moveTo(35,4); shield.lineTo(61,14); shield.lineTo(58,45); shield.quadTo(54,62,35,72); shield.quadTo(16,62,12,45); shield.lineTo(9,14); shield.closePath(); g.setColor(new Color(0,245,90,45)); g.fill(shield); g.setColor(greenColor); g.setStroke(new BasicStroke(4f)); g.draw(shield); g.setStroke(new BasicStroke(5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)); g.drawLine(23,38,32,48); g.drawLine(32,48,49,28); g.dispose(); }
    }

    /**
     * A transparent panel that paints a translucent rounded background and border itself. Being
     * non-opaque, super.paintComponent does not fill the rectangular corners.
     */
    private static final class RoundedPanel extends JPanel {
        RoundedPanel() { setOpaque(false); }
        RoundedPanel(JComponent child) { this(); setLayout(new BorderLayout()); add(child, BorderLayout.CENTER); }
        /**
         * The border is drawn from a 0.5 offset and is 2 pixels smaller than the component, so the
         * 1-pixel stroke lands on whole pixels and stays inside the bounds.
         */
        @Override protected void paintComponent(Graphics graphics) { Graphics2D g=(Graphics2D)graphics.create(); g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON); g.setColor(panelColor); g.fill(new RoundRectangle2D.Double(0,0,getWidth()-1,getHeight()-1,18,18)); g.setColor(borderColor); g.draw(new RoundRectangle2D.Double(.5,.5,getWidth()-2,getHeight()-2,18,18)); g.dispose(); super.paintComponent(graphics); }
    }
}
