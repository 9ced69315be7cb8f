/*
 * Builds a Swing screen that shows social platforms as a filterable grid of cards, each with an
 * on/off switch, under a status card that sums up how many are blocked. Every state change goes
 * through the SocialProtection calls. Writes such as protect all, unprotect all and single toggles
 * run on SwingWorker threads, and the shared busy flag admits one worker at a time. Each worker's
 * done step clears that flag and then rebuilds the grid. The rebuild re-reads each platform's
 * blocked state and refreshes the summary labels, so the screen follows the backend rather than
 * the last click.
 */
package com.solbeza;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.net.URL;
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
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Panel whose label fields are created once and then re-texted in place, so a rebuild of the grid
 * never replaces the status card.
 */
public final class SocialProtectionPanel extends JPanel {

    /**
     * Cleared and refilled on every refreshPlatformList call; it holds cards laid out with GridBag
     * and a trailing glue row.
     */
    private final JPanel platformGrid = new JPanel();
    private final JLabel statusLabel = new JLabel("Protection status: Ready");
    /**
     * Starts with fixed text, which updateSummary replaces with the real counts on the first
     * rebuild.
     */
    private final JLabel countLabel = new JLabel("0 / 15 protected");
    private final JLabel headlineLabel = new JLabel("Inactive (Not Protected)");
    private final JLabel detailLabel = new JLabel("Social media access is currently allowed.");
    private final JTextField searchField = new JTextField();
    /**
     * Holds only the filter chips, and each chip's click handler recolors them by scanning its
     * children, so nothing else should be added here.
     */
    private final JPanel filterBar = new JPanel(new FlowLayout(FlowLayout.LEFT, 7, 0));
    /**
     * Must equal one of the chip captions: the chips are recolored by comparing their text to this
     * value, and the category filter compares against the same literals.
     */
    private String selectedFilter = "All Platforms";
    /**
     * Read and written only on the event thread, from button handlers and SwingWorker.done, so a
     * plain boolean serves as the single-operation gate.
     */
    private boolean busy;

    /**
     * Shared palette; the nested painters below are static classes and reach these because they
     * are static too.
     */
    private static final Color textColor = new Color(238, 246, 255);
    private static final Color mutedColor = new Color(151, 177, 201);
    private static final Color accentColor = new Color(54, 205, 245);
    private static final Color protectedColor = new Color(20, 190, 105);
    private static final Color dangerColor = new Color(220, 75, 100);
    private static final Color cardFill = new Color(5, 20, 39, 232);
    private static final Color cardBorder = new Color(42, 153, 210, 105);
    private static final Color selectedChipColor = new Color(105, 45, 220);

    /**
     * Lays out the banner and body, then starts the first background state check, which fills the
     * grid when it completes.
     */
    public SocialProtectionPanel() {
        setOpaque(false);
        setLayout(new BorderLayout(0, 10));
        setBorder(new EmptyBorder(10, 12, 14, 12));
        add(createHeroBanner(), BorderLayout.NORTH);
        add(createBody(), BorderLayout.CENTER);
        // Runs last so that every label and the grid exist before the first rebuild can touch
        // them.
        refreshState();
    }
	/**
	 * Fixed-height banner at the top; it draws a fallback fill when the image resource is absent.
	 */
	private JComponent createHeroBanner() {
		return new HeroImagePanel("/ui/social/social-hero-reference.png", 157);
	}

	/**
	 * Assembles the status card, the row of filter chips plus search and add controls, and the
	 * scrolling card grid, stacked vertically in one column.
	 */
	private JComponent createBody() {
       JPanel body = new JPanel(new BorderLayout(0, 9));
        body.setOpaque(false);
        JPanel listColumn = new JPanel();
        listColumn.setOpaque(false);
        listColumn.setLayout(new BoxLayout(listColumn, BoxLayout.Y_AXIS));
        listColumn.add(createStatusCard());
        listColumn.add(Box.createVerticalStrut(8));
        JPanel listSection = new JPanel(new BorderLayout(0, 8));
        listSection.setOpaque(false);
        // Chips go in display order; addFilterChip reads selectedFilter, so the default chip
        // starts highlighted.
        filterBar.setOpaque(false);
        addFilterChip("All Platforms");
        addFilterChip("Social Media");
        addFilterChip("Messaging");
        addFilterChip("Video & Live");
        addFilterChip("Others");
        JPanel searchRow = new JPanel(new BorderLayout(10, 0));
        searchRow.setOpaque(false);
        searchRow.add(filterBar, BorderLayout.CENTER);
        searchField.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 12));
        searchField.setForeground(textColor);
        searchField.setCaretColor(accentColor);
        searchField.setBackground(new Color(5, 18, 35, 235));
        searchField.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(cardBorder, 1, true), new EmptyBorder(7, 11, 7, 11)));
        searchField.putClientProperty("JTextField.placeholderText", "Search social platforms...");
        searchField.setToolTipText("Search social platforms...");
        // All three document events rebuild the grid, so each keystroke re-filters and recounts
        // immediately.
        searchField.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent event) {
                refreshPlatformList();
            }
            public void removeUpdate(DocumentEvent event) {
                refreshPlatformList();
            }
            public void changedUpdate(DocumentEvent event) {
                refreshPlatformList();
            }
        });
        searchField.setPreferredSize(new Dimension(230, 34));
        JPanel searchActions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 7, 0));
        searchActions.setOpaque(false);
        searchField.setPreferredSize(new Dimension(230, 34));
        JButton addButton = createActionButton("+  Add Platform", new Color(30, 115, 190));
        addButton.addActionListener(event -> showAddPlatformDialog());
        searchActions.add(searchField);
        searchActions.add(addButton);
        searchRow.add(searchActions, BorderLayout.EAST);
        listSection.add(searchRow, BorderLayout.NORTH);
        platformGrid.setOpaque(false);
        // GridBag lets cards stretch horizontally across three columns while a weighted glue row
        // soaks up leftover height.
        platformGrid.setLayout(new GridBagLayout());
        platformGrid.setBorder(new EmptyBorder(1, 1, 8, 1));
        JScrollPane scrollPanel = new JScrollPane(platformGrid);
        scrollPanel.setBorder(BorderFactory.createEmptyBorder());
        scrollPanel.setOpaque(false);
        scrollPanel.getViewport().setOpaque(false);
        // A unit increment of 18 makes wheel and arrow scrolling move about one sixth of a card
        // per step.
        scrollPanel.getVerticalScrollBar().setUnitIncrement(18);
        UiSupport.styleScrollPane(scrollPanel, 18);
        listSection.add(scrollPanel, BorderLayout.CENTER);
        listColumn.add(listSection);
        body.add(listColumn, BorderLayout.CENTER);
        return body;
    }

    /**
     * Builds the summary card: a shield icon, the title with headline, detail and count labels,
     * and the Protect All, Unprotect All and Refresh buttons on the right.
     */
    private JComponent createStatusCard() {
        JPanel card = new JPanel(new BorderLayout(14, 0)) {
            // The card is not opaque, so it paints its own rounded fill and outline first, and
            // super then draws only the children on top.
            protected void paintComponent(Graphics graphics) {
                Graphics2D g2 = (Graphics2D) graphics.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(new Color(3, 24, 46, 238));
                g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 22, 22);
                g2.setColor(new Color(24, 145, 205, 155));
                g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 22, 22);
                g2.dispose();
                super.paintComponent(graphics);
            }
        };
        card.setOpaque(false);
        card.setBorder(new EmptyBorder(10, 18, 10, 18));
        JLabel shieldLabel = new JLabel(loadIcon("/ui/social/protection-shield.png", 66));
        shieldLabel.setPreferredSize(new Dimension(76, 72));
        shieldLabel.setMinimumSize(new Dimension(76, 72));
        card.add(shieldLabel, BorderLayout.WEST);
        JPanel textColumn = new JPanel();
        textColumn.setOpaque(false);
        textColumn.setLayout(new BoxLayout(textColumn, BoxLayout.Y_AXIS));
        JLabel titleLabel = new JLabel("Protection Status");
        titleLabel.setForeground(textColor);
        titleLabel.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 15));
        headlineLabel.setForeground(new Color(20, 235, 135));
        headlineLabel.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 18));
        detailLabel.setForeground(mutedColor);
        detailLabel.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 12));
        textColumn.add(titleLabel);
        textColumn.add(Box.createVerticalStrut(2));
        textColumn.add(headlineLabel);
        textColumn.add(Box.createVerticalStrut(2));
        textColumn.add(detailLabel);
        countLabel.setForeground(accentColor);
        countLabel.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 10));
        textColumn.add(Box.createVerticalStrut(3));
        textColumn.add(countLabel);
        card.add(textColumn, BorderLayout.CENTER);
        // GridLayout with a fixed single row ignores the column count, so the three buttons added
        // here come out as one row of three equal cells.
        JPanel actions = new JPanel(new GridLayout(1, 2, 14, 0));
        actions.setOpaque(false);
        JButton protectButton = new ProtectActionButton("Protect All", "Block All Social Media", true);
        JButton unprotectButton = new ProtectActionButton("Unprotect All", "Allow All Social Media", false);
        protectButton.addActionListener(event -> protectAll());
        unprotectButton.addActionListener(event -> unprotectAll());
        actions.add(protectButton);
        actions.add(unprotectButton);
        card.add(actions, BorderLayout.EAST);
        // Refresh re-runs the same background check as startup and does nothing while another
        // operation holds busy.
        JButton refreshButton = new RefreshButton();
        refreshButton.addActionListener(event -> refreshState());
        actions.add(refreshButton);
        // The fixed 76-pixel height matches the buttons' preferred height, and the 112-pixel card
        // height leaves room for the border padding around them.
        actions.setPreferredSize(new Dimension(690, 76));
        actions.setMinimumSize(new Dimension(480, 76));
        actions.setMaximumSize(new Dimension(Integer.MAX_VALUE, 76));
        card.setPreferredSize(new Dimension(100, 112));
        card.setMinimumSize(new Dimension(100, 112));
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 112));
        return card;
    }

    /**
     * Creates one category chip. Clicking it makes its caption the active filter, repaints every
     * chip's background and rebuilds the grid.
     */
    private void addFilterChip(String text) {
        JButton chip = new JButton(text);
        chip.setFocusPainted(false);
        chip.setForeground(textColor);
        chip.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 10));
        chip.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(new Color(62, 160, 215, 100), 1, true), new EmptyBorder(7, 12, 7, 12)));
        // Only the chip whose text equals selectedFilter gets the purple fill; all others get the
        // dark card color.
        chip.setBackground(text.equals(selectedFilter) ? selectedChipColor : new Color(7, 27, 49, 225));
        chip.addActionListener(event -> {
            selectedFilter = text;
            // Every chip is recolored, not just the old and new ones, which keeps exactly one
            // highlighted whatever was selected before.
            for (Component component : filterBar.getComponents()) {
                if (component instanceof JButton) {
                    JButton candidate = (JButton) component;
                    candidate.setBackground(candidate.getText().equals(selectedFilter) ? selectedChipColor : new Color(7, 27, 49, 225));
                }
            }
            refreshPlatformList();
        });
        filterBar.add(chip);
    }

    /**
     * Flat colored button whose border is a brighter shade of the same color.
     */
    private JButton createActionButton(String text, Color color) {
        JButton button = new JButton(text);
        button.setForeground(Color.WHITE);
        button.setBackground(color);
        button.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 12));
        button.setFocusPainted(false);
        button.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(color.brighter(), 1, true), new EmptyBorder(9, 15, 9, 15)));
        return button;
    }

    /**
     * Rebuilds the whole card grid from the current platform list, filter chip and search text,
     * then updates the summary. Every operation that ends calls this to pull fresh blocked states.
     */
    private void refreshPlatformList() {
        if (platformGrid == null) {
            return;
        }
        platformGrid.removeAll();
        // The query is trimmed and lower-cased with the root locale, so matching is
        // case-insensitive and unaffected by the user's locale; a blank query matches everything.
        String query = searchField.getText() == null ? "" : searchField.getText().trim().toLowerCase(Locale.ROOT);
        // The category test is case-insensitive against the chip caption. The text test matches
        // the display name or any domain: the domains are joined with spaces, so the query "ample"
        // matches a platform listing "example.com".
        List<SocialProtection.Platform> matches = SocialProtection.listPlatforms().stream()
                .filter(platform -> selectedFilter.equals("All Platforms")
                        || selectedFilter.equals("Social Media") && platform.category().equalsIgnoreCase("Social Media")
                        || selectedFilter.equals("Messaging") && platform.category().equalsIgnoreCase("Messaging")
                        || selectedFilter.equals("Communication") && platform.category().equalsIgnoreCase("Communication")
                        || selectedFilter.equals("Video & Live") && platform.category().equalsIgnoreCase("Video & Live")
                        || selectedFilter.equals("Others") && platform.category().equalsIgnoreCase("Others"))
                .filter(platform -> query.isEmpty()
                        || platform.displayName().toLowerCase(Locale.ROOT).contains(query)
                        || String.join(" ", platform.domains()).toLowerCase(Locale.ROOT).contains(query))
                .collect(Collectors.toList());
        // Cards are placed row-major. For example, match index 4 gives column 4 % 3 = 1 and row 4
        // / 3 = 1, the middle of the second row.
        int columns = 3;
        for (int index = 0; index < matches.size(); index++) {
            GridBagConstraints constraints = new GridBagConstraints();
            constraints.gridx = index % columns;
            constraints.gridy = index / columns;
            constraints.weightx = 1;
            constraints.weighty = 0;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.anchor = GridBagConstraints.NORTH;
            // The right and bottom insets of 12 form the gutters between cards; the last column
            // keeps its right inset as trailing space.
            constraints.insets = new Insets(0, 0, 12, 12);
            JPanel card = createPlatformCard(matches.get(index));
            card.setPreferredSize(new Dimension(270, 116));
            card.setMinimumSize(new Dimension(210, 116));
            card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 116));
            platformGrid.add(card, constraints);
        }
        // With no matches, a message spanning all three columns takes the place of the cards.
        if (matches.isEmpty()) {
            JLabel emptyLabel = new JLabel("No social platforms match your search.", SwingConstants.CENTER);
            emptyLabel.setForeground(mutedColor);
            emptyLabel.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 13));
            GridBagConstraints constraints = new GridBagConstraints();
            constraints.gridx = 0; constraints.gridy = 0; constraints.gridwidth = columns; constraints.weightx = 1; constraints.fill = GridBagConstraints.HORIZONTAL; constraints.insets = new Insets(18, 8, 18, 8);
            platformGrid.add(emptyLabel, constraints);
        }
        // Filler row that pushes the cards to the top of the grid
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        // The glue goes on the first row after the cards, found by rounding up size divided by 3.
        // For example, 7 matches use rows 0 to 2, and (7 + 2) / 3 = 3 puts the glue on row 3,
        // where its weighty of 1 takes all spare height.
        constraints.gridy = (matches.size() + columns - 1) / columns;
        constraints.gridwidth = columns;
        constraints.weightx = 1;
        constraints.weighty = 1;
        constraints.fill = GridBagConstraints.BOTH;
        platformGrid.add(Box.createGlue(), constraints);
        // revalidate is needed after removeAll and add so the layout runs again; repaint then
        // clears any stale card pixels.
        platformGrid.revalidate();
        platformGrid.repaint();
        updateSummary();
    }

    /**
     * Builds one platform card: icon, name and upper-cased category in the header with the switch
     * on the right, then a note line and a footer showing the current state.
     */
    private JPanel createPlatformCard(SocialProtection.Platform platform) {
        // The blocked state is read once here and fixes both the switch position and the footer
        // text; the card is rebuilt rather than updated when the state changes.
        boolean protectedNow = isProtected(platform.id());
        JPanel card = new RoundedCardPanel();
        card.setLayout(new BorderLayout(10, 8));
        card.setBorder(new EmptyBorder(10, 12, 9, 12));
        card.setPreferredSize(new Dimension(270, 116));
        card.setMinimumSize(new Dimension(210, 116));
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 116));
        JPanel header = new JPanel(new BorderLayout(9, 0));
        header.setOpaque(false);
        JLabel iconLabel = new JLabel(loadPlatformIcon(platform.id(), 56));
        iconLabel.setPreferredSize(new Dimension(58, 58));
        header.add(iconLabel, BorderLayout.WEST);
        JPanel textColumn = new JPanel();
        textColumn.setOpaque(false);
        textColumn.setLayout(new BoxLayout(textColumn, BoxLayout.Y_AXIS));
        JLabel nameLabel = new JLabel(platform.displayName());
        nameLabel.setForeground(textColor);
        nameLabel.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 15));
        JLabel categoryLabel = new JLabel(platform.category().toUpperCase(Locale.ROOT));
        categoryLabel.setForeground(accentColor);
        categoryLabel.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 8));
        textColumn.add(nameLabel);
        textColumn.add(Box.createVerticalStrut(3));
        textColumn.add(categoryLabel);
        header.add(textColumn, BorderLayout.CENTER);
        // The click flips the switch immediately, and setPlatformProtected receives the new
        // selected value as the requested state.
        JToggleButton toggle = new ToggleSwitch(protectedNow);
        styleToggle(toggle, protectedNow);
        toggle.addActionListener(event -> setPlatformProtected(platform, toggle.isSelected()));
        header.add(toggle, BorderLayout.EAST);
        card.add(header, BorderLayout.NORTH);
        JLabel noteLabel = new JLabel("Access control managed by Aegis Suite");
        noteLabel.setForeground(new Color(125, 165, 195));
        noteLabel.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 9));
        card.add(noteLabel, BorderLayout.CENTER);
        JPanel footer = new JPanel(new BorderLayout());
        footer.setOpaque(false);
        JLabel stateLabel = new JLabel(protectedNow ? "●  PROTECTED" : "○  UNPROTECTED");
        stateLabel.setForeground(protectedNow ? protectedColor : mutedColor);
        stateLabel.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 9));
        footer.add(stateLabel, BorderLayout.WEST);
        JLabel channelLabel = new JLabel("HOSTS  •  POWERSHELL");
        channelLabel.setForeground(new Color(120, 160, 190));
        channelLabel.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 8));
        footer.add(channelLabel, BorderLayout.EAST);
        card.add(footer, BorderLayout.SOUTH);
        return card;
    }

    /**
     * Forces the selected state and strips the default button chrome, so only ToggleSwitch's own
     * painting shows.
     */
    private void styleToggle(JToggleButton toggle, boolean selected) {
        toggle.setSelected(selected);
        toggle.setOpaque(false);
        toggle.setContentAreaFilled(false);
        toggle.setBorderPainted(false);
        toggle.setFocusPainted(false);
        toggle.setPreferredSize(new Dimension(76, 38));
    }

    /**
     * The ampersand is replaced first so the entities added afterwards are not escaped a second
     * time; "a<b&c" becomes "a&lt;b&amp;c".
     */
    private String escapeHtml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Any exception from the lookup reads as not protected, so a failed check shows the switch as
     * OFF and lowers the summary count.
     */
    private boolean isProtected(String id) {
        try {
            return SocialProtection.isBlocked(id);
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Loads the shield image at a square size, with the same missing-resource placeholder as
     * loadIcon.
     */
    private ImageIcon loadShieldIcon(int size) {
        return loadIcon("/icons/png/social-protection.png", size);
    }

    /**
     * Looks up an image named after the platform id and replaces it with the generic icon when the
     * result is 1 pixel wide or narrower, as an image that failed to load reports. A missing file
     * instead yields loadIcon's full-size placeholder, which passes this check.
     */
    private ImageIcon loadPlatformIcon(String id, int size) {
        ImageIcon icon = loadIcon("/icons/social/" + id + ".png", size);
        if (icon.getIconWidth() <= 1) {
            icon = loadIcon("/icons/png/social.png", size);
        }
        return icon;
    }

    /**
     * Returns the resource scaled to a size-by-size square, which ignores the aspect ratio, or a
     * plain rounded tile of that size when the resource is missing, so callers always receive an
     * icon.
     */
    private ImageIcon loadIcon(String path, int size) {
        // A leading slash makes Class.getResource resolve the path from the classpath root, not
        // from this class's package.
        URL resource = getClass().getResource(path);
        if (resource != null) {
            return new ImageIcon(new ImageIcon(resource).getImage().getScaledInstance(size, size, Image.SCALE_SMOOTH));
        }
        // Placeholder tile when the resource is missing
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = image.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(new Color(20, 130, 190));
        g2.fillRoundRect(0, 0, size, size, 12, 12);
        g2.dispose();
        return new ImageIcon(image);
    }

    /**
     * Reads the backend state off the event thread; done then rebuilds the grid on both success
     * and failure, since the rebuild re-queries every platform anyway.
     */
    private void refreshState() {
        // While another operation runs, the request is dropped, not queued.
        if (busy) {
            return;
        }
        busy = true;
        statusLabel.setText("Checking protection state...");
        new SwingWorker<Void, Void>() {
            // Calls blockedStates only for its side effects; whether it throws is what decides
            // which status message done shows.
            protected Void loadState() throws Exception {
                SocialProtection.blockedStates();
                return null;
            }
            // get() rethrows any exception from the background call wrapped in ExecutionException,
            // which routes the failure to the catch branch.
            protected void done() {
                try {
                    get();
                    refreshPlatformList();
                    statusLabel.setText("Protection state synchronized");
                } catch (Exception ex) {
                    statusLabel.setText("Unable to read protection state");
                    refreshPlatformList();
                    detailLabel.setText("Unable to read protection state");
                } finally {
                    busy = false;
                }
            }
            // Delegates to loadState so the real work sits in a named method that runs on the
            // worker thread.
            protected Void doInBackground() throws Exception {
                return loadState();
            }
        }.execute();
    }

    /**
     * Applies one switch change in the background. When busy, it rebuilds the grid at once, which
     * redraws the flipped switch back to the state the backend reports.
     */
    private void setPlatformProtected(SocialProtection.Platform platform, boolean protect) {
        if (busy) {
            refreshPlatformList();
            return;
        }
        busy = true;
        statusLabel.setText((protect ? "Protecting " : "Unprotecting ") + platform.displayName() + "...");
        // The background method never throws: an exception becomes a failed ActionResult, so done
        // always has a message to show.
        new SwingWorker<SocialProtection.ActionResult, Void>() {
            protected SocialProtection.ActionResult protectPlatform() {
                try {
                    return SocialProtection.setBlocked(platform, protect);
                } catch (Exception ex) {
                    // Falls back to a fixed message because an exception's message may be null.
                    return new SocialProtection.ActionResult(false, ex.getMessage() == null ? "Protection update failed." : ex.getMessage());
                }
            }
            // A failed result is shown both in the status label and in an error dialog.
            protected void done() {
                try {
                    SocialProtection.ActionResult result = get();
                    statusLabel.setText(result.message());
                    if (!result.success()) {
                        DialogStyler.showError(SocialProtectionPanel.this, result.message());
                    }
                } catch (Exception ex) {
                    statusLabel.setText("Protection update failed");
                } finally {
                    busy = false;
                    refreshPlatformList();
                }
            }
            protected SocialProtection.ActionResult doInBackground() throws Exception {
                return protectPlatform();
            }
        }.execute();
    }

    /**
     * Blocks every listed platform in one background call and reports the combined result the same
     * way as a single toggle.
     */
    private void protectAll() {
        if (busy) {
            return;
        }
        busy = true;
        statusLabel.setText("Protecting all social platforms...");
        new SwingWorker<SocialProtection.ActionResult, Void>() {
            protected SocialProtection.ActionResult protectAllPlatforms() {
                try {
                    // The platform list is read on the worker thread, at the moment the operation
                    // runs.
                    return SocialProtection.setBlocked(SocialProtection.listPlatforms(), true);
                } catch (Exception ex) {
                    return new SocialProtection.ActionResult(false, ex.getMessage() == null ? "Protection update failed." : ex.getMessage());
                }
            }
            protected void done() {
                try {
                    SocialProtection.ActionResult result = get();
                    statusLabel.setText(result.message());
                    if (!result.success()) {
                        DialogStyler.showError(SocialProtectionPanel.this, result.message());
                    }
                } catch (Exception ex) {
                    statusLabel.setText("Protection update failed");
                } finally {
                    busy = false;
                    refreshPlatformList();
                }
            }
            protected SocialProtection.ActionResult doInBackground() throws Exception {
                return protectAllPlatforms();
            }
        }.execute();
    }

    /**
     * Removes all blocking through unblockAll, with the same busy gate, error reporting and final
     * rebuild as the other operations.
     */
    private void unprotectAll() {
        if (busy) {
            return;
        }
        busy = true;
        statusLabel.setText("Removing all social protection...");
        new SwingWorker<SocialProtection.ActionResult, Void>() {
            protected SocialProtection.ActionResult unprotectEverything() {
                try {
                    return SocialProtection.unblockAll();
                } catch (Exception ex) {
                    // Null exception messages fall back to text specific to unprotecting.
                    return new SocialProtection.ActionResult(false, ex.getMessage() == null ? "Unprotect failed." : ex.getMessage());
                }
            }
            protected void done() {
                try {
                    SocialProtection.ActionResult result = get();
                    statusLabel.setText(result.message());
                    if (!result.success()) {
                        DialogStyler.showError(SocialProtectionPanel.this, result.message());
                    }
                } catch (Exception ex) {
                    statusLabel.setText("Unprotect failed");
                } finally {
                    busy = false;
                    refreshPlatformList();
                }
            }
            protected SocialProtection.ActionResult doInBackground() throws Exception {
                return unprotectEverything();
            }
        }.execute();
    }

    /**
     * Collects a name, a category and comma-separated domains in a modal dialog and passes them
     * unchanged to addCustomPlatform; parsing and validation are left to that call.
     */
    private void showAddPlatformDialog() {
        JTextField nameField = new JTextField();
        JTextField domainsField = new JTextField();
        JComboBox<String> categoryBox = new JComboBox<>(new String[]{
                "Social Media",
                "Messaging",
                "Video & Live",
                "Others"
        });
        JPanel form = new JPanel(new GridLayout(0, 1, 5, 5));
        form.add(new JLabel("Platform name"));
        form.add(nameField);
        form.add(new JLabel("Category"));
        form.add(categoryBox);
        form.add(new JLabel("Domains (comma separated; hostnames only)"));
        form.add(domainsField);
        // Any answer other than OK, including closing the window, returns without changes.
        if (JOptionPane.showConfirmDialog(this, form, "Add Social Platform",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        try {
            // Runs on the event thread without a worker and without taking busy; the grid is
            // rebuilt even when the add fails.
            SocialProtection.ActionResult result = SocialProtection.addCustomPlatform(
                    nameField.getText(), String.valueOf(categoryBox.getSelectedItem()), domainsField.getText());
            statusLabel.setText(result.message());
            if (!result.success()) {
                DialogStyler.showError(this, result.message());
            }
            refreshPlatformList();
        } catch (Exception ex) {
            statusLabel.setText("Unable to add platform.");
            DialogStyler.showError(this, ex.getMessage() == null ? "Unable to add platform." : ex.getMessage());
        }
    }

    /**
     * Counts blocked platforms across the full list, not only those passing the filter, and picks
     * one of three headline and detail pairs.
     */
    private void updateSummary() {
        // Each platform goes through isProtected, so lookup errors count as unprotected.
        long protectedCount = SocialProtection.listPlatforms().stream().filter(platform -> isProtected(platform.id())).count();
        countLabel.setText(protectedCount + " / " + SocialProtection.listPlatforms().size() + " protected");
        if (headlineLabel != null && detailLabel != null) {
            // A count of zero wins first, so an empty list shows Inactive rather than All
            // Protected; a count equal to the list size gives Active, and anything between gives
            // Partially Protected with the number, for example 4 of 15 gives "Partially Protected
            // (4)".
            if (protectedCount == 0) { headlineLabel.setText("Inactive (Not Protected)"); detailLabel.setText("Social media access is currently allowed."); }
            else if (protectedCount == SocialProtection.listPlatforms().size()) { headlineLabel.setText("Active (All Protected)"); detailLabel.setText("All listed social media platforms are blocked."); }
            else { headlineLabel.setText("Partially Protected (" + protectedCount + ")"); detailLabel.setText("Some social media platforms are currently blocked."); }
        }
    }

    /**
     * Banner panel that stretches its image to the full component size, or draws a rounded dark
     * fill with an accent outline when the resource is missing.
     */
    private static final class HeroImagePanel extends JPanel {
        private final Image image;
        HeroImagePanel(String path, int height) {
            setOpaque(false);
            setPreferredSize(new Dimension(500, height));
            URL resource = SocialProtectionPanel.class.getResource(path);
            // The image is loaded once in the constructor; a null value selects the fallback
            // drawing on every paint.
            image = resource == null ? null : new ImageIcon(resource).getImage();
        }
        protected void paintComponent(Graphics graphics) {
            super.paintComponent(graphics);
            Graphics2D g2 = (Graphics2D) graphics.create();
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            if (image != null) { g2.drawImage(image, 0, 0, getWidth(), getHeight(), this); }
            else { g2.setColor(new Color(21, 8, 75)); g2.fillRoundRect(0, 0, getWidth(), getHeight(), 24, 24); g2.setColor(accentColor); g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 24, 24); }
            g2.dispose();
        }
    }

    /**
     * Large custom-painted action button: a colored glow, a vertical gradient body, a drawn shield
     * or power icon, and centered title and subtitle text. The protect flag selects green or red.
     */
    private static final class ProtectActionButton extends JButton {
        private final boolean protect;
        private final String title;
        private final String subtitle;

        ProtectActionButton(String title, String subtitle, boolean protect) {
            super("");
            this.title = title;
            this.protect = protect;
            this.subtitle = subtitle;
            setForeground(Color.WHITE);
            setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 16));
            setHorizontalAlignment(SwingConstants.CENTER);
            setFocusPainted(false);
            setBorderPainted(false);
            setContentAreaFilled(false);
            setOpaque(false);
            setPreferredSize(new Dimension(250, 76));
            setMinimumSize(new Dimension(190, 70));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }

        protected void paintComponent(Graphics graphics) {
            Graphics2D g2 = (Graphics2D) graphics.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            Color color = protect ? new Color(0, 255, 85) : new Color(255, 45, 105);
            int width = getWidth(), height = getHeight();
            // Seven translucent rings, each one pixel further inward, build the glow. Alpha is
            // max(3, 13 - ring), so ring 7 gets 6 and ring 1 gets 12, making the glow strongest at
            // the inner edge.
            for (int ring = 7; ring >= 1; ring--) { g2.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), Math.max(3, 13 - ring))); g2.fillRoundRect(ring - 1, ring - 1, width - ring * 2 + 2, height - ring * 2 + 2, 22, 22); }
            // The gradient runs top to bottom and is inset 3 pixels so the outer glow rings stay
            // visible around it.
            g2.setPaint(protect ? new GradientPaint(0, 0, new Color(0, 225, 30), 0, height, new Color(0, 125, 25)) : new GradientPaint(0, 0, new Color(235, 30, 95), 0, height, new Color(125, 12, 55))); g2.fillRoundRect(3, 3, width - 6, height - 6, 20, 20);
            g2.setColor(color); g2.setStroke(new BasicStroke(2.0f)); g2.drawRoundRect(3, 3, width - 7, height - 7, 20, 20);
            g2.setColor(new Color(255, 255, 255, 48)); g2.drawRoundRect(6, 6, width - 13, height - 13, 16, 16);
            // The icon box is about 34 pixels tall and centered, raised by 3. At the preferred
            // height of 76, (76 - 34) / 2 - 3 gives a top of 18.
            int iconLeft = 22, iconTop = (height - 34) / 2 - 3; g2.setColor(Color.WHITE); g2.setStroke(new BasicStroke(2.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            // Shield with check mark for protect, power symbol for unprotect
            if (protect) { g2.drawPolygon(new Polygon(new int[]{iconLeft + 15, iconLeft + 29, iconLeft + 28, iconLeft + 25, iconLeft + 15, iconLeft + 5, iconLeft + 2, iconLeft + 1}, new int[]{iconTop, iconTop + 4, iconTop + 19, iconTop + 26, iconTop + 32, iconTop + 26, iconTop + 19, iconTop + 4}, 8)); g2.drawLine(iconLeft + 8, iconTop + 16, iconLeft + 13, iconTop + 21); g2.drawLine(iconLeft + 13, iconTop + 21, iconLeft + 22, iconTop + 11); }
            else { g2.drawArc(iconLeft + 2, iconTop + 5, 28, 28, 45, 270); g2.drawLine(iconLeft + 16, iconTop, iconLeft + 16, iconTop + 17); }
            // Adding 30 to the width before halving shifts the title 15 pixels right of center,
            // away from the icon on the left.
            g2.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 16)); int textLeft = (width + 30 - g2.getFontMetrics().stringWidth(title)) / 2; g2.drawString(title, textLeft, height / 2 - 1);
            // The subtitle is centered across the full width and drawn 20 pixels below the title's
            // baseline.
            g2.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 11)); FontMetrics metrics = g2.getFontMetrics(); g2.drawString(subtitle, (width - metrics.stringWidth(subtitle)) / 2, height / 2 + 19);
            g2.dispose();
        }
    }

    /**
     * Custom-painted refresh button with a blue gradient, a circular arrow icon, a title and a
     * smaller hint line near the bottom.
     */
    private static final class RefreshButton extends JButton {
        RefreshButton() {
            super("");
            setOpaque(false);
            setContentAreaFilled(false);
            setBorderPainted(false);
            setFocusPainted(false);
            setPreferredSize(new Dimension(205, 76));
            setMinimumSize(new Dimension(145, 68));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            setToolTipText("Refresh protection state");
        }

        protected void paintComponent(Graphics graphics) {
            Graphics2D g2 = (Graphics2D) graphics.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            int width = getWidth(), height = getHeight();
            Color accent = new Color(0, 160, 255); g2.setColor(new Color(0, 130, 255, 38)); g2.fillRoundRect(2, 3, width - 4, height - 6, 22, 22);
            g2.setPaint(new GradientPaint(0, 0, new Color(0, 110, 220), 0, height, new Color(8, 45, 135))); g2.fillRoundRect(4, 4, width - 8, height - 8, 19, 19);
            g2.setColor(new Color(0, 185, 255)); g2.setStroke(new BasicStroke(1.8f)); g2.drawRoundRect(4, 4, width - 9, height - 9, 19, 19);
            // The arc leaves a gap near the top right, and the two short lines draw the arrowhead
            // at that gap.
            int iconX = 27, iconY = height / 2 - 2; g2.setColor(Color.WHITE); g2.setStroke(new BasicStroke(2.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)); g2.drawArc(iconX - 10, iconY - 10, 20, 20, 40, 285); g2.drawLine(iconX + 6, iconY - 10, iconX + 12, iconY - 10); g2.drawLine(iconX + 12, iconY - 10, iconX + 11, iconY - 4);
            // The title is centered with a 28-pixel shift toward the right but never starts left
            // of x = 48, which keeps it clear of the icon on narrow buttons.
            g2.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 15)); g2.drawString("Refresh", Math.max(48, (width - g2.getFontMetrics().stringWidth("Refresh") + 28) / 2), height / 2 - 1);
            g2.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 9)); String hint = "Recheck protection state"; g2.drawString(hint, (width - g2.getFontMetrics().stringWidth(hint)) / 2, height - 14); g2.dispose();
        }
    }

    /**
     * Toggle button painted as a pill switch. The selected state alone decides the color, the knob
     * side and the ON or OFF text.
     */
    private static final class ToggleSwitch extends JToggleButton {
        ToggleSwitch(boolean selected) {
            super("", selected);
            setOpaque(false);
            setContentAreaFilled(false);
            setBorderPainted(false);
            setFocusPainted(false);
            setPreferredSize(new Dimension(76, 38));
            setMinimumSize(new Dimension(76, 38));
            setMaximumSize(new Dimension(76, 38));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }

        protected void paintComponent(Graphics graphics) {
            Graphics2D g2 = (Graphics2D) graphics.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // The 58 by 28 track is centered in the button; at the fixed 76 by 38 size that puts
            // it at left 9 and top 5.
            boolean selected = isSelected(); int switchWidth = 58, switchHeight = 28, left = (getWidth() - switchWidth) / 2, top = (getHeight() - switchHeight) / 2;
            Color color = selected ? new Color(0, 205, 75) : new Color(91, 105, 123);
            if (selected) { g2.setColor(new Color(0, 255, 100, 52)); g2.fillRoundRect(left - 3, top - 3, switchWidth + 6, switchHeight + 6, 34, 34); }
            g2.setColor(color); g2.fillRoundRect(left, top, switchWidth, switchHeight, 30, 30);
            g2.setColor(new Color(255, 255, 255, 145)); g2.drawRoundRect(left, top, switchWidth - 1, switchHeight - 1, 30, 30);
            // The knob sits 3 pixels from the track's right end when selected (left + 33 for a
            // 58-wide track) and 3 pixels from the left end otherwise.
            int knobSize = 22, knobLeft = selected ? left + switchWidth - knobSize - 3 : left + 3, knobTop = top + 3;
            g2.setColor(Color.WHITE); g2.fillOval(knobLeft, knobTop, knobSize, knobSize);
            // The label goes on the side opposite the knob: ON starts 5 pixels from the left, and
            // OFF ends 5 pixels before the knob's space on the right.
            g2.setColor(Color.WHITE); g2.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 8)); String label = selected ? "ON" : "OFF"; FontMetrics metrics = g2.getFontMetrics(); g2.drawString(label, selected ? left + 5 : left + switchWidth - metrics.stringWidth(label) - knobSize - 5, top + 18); g2.dispose();
        }
    }

    /**
     * Non-opaque card panel that paints a translucent rounded fill and outline, then lets super
     * draw its children.
     */
    private static final class RoundedCardPanel extends JPanel {
        RoundedCardPanel() { setOpaque(false); }
        protected void paintComponent(Graphics graphics) {
            // The width and height are reduced by 1 so the 1-pixel outline stays inside the
            // component bounds.
            Graphics2D g2 = (Graphics2D) graphics.create(); g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON); g2.setColor(cardFill); g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 17, 17); g2.setColor(cardBorder); g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 17, 17); g2.dispose(); super.paintComponent(graphics);
        }
    }
}
