/*
 * Builds a Swing panel that keeps a list of folder paths, shows them eight per page in a table,
 * and sets each folder's DOS Hidden and System attributes together. The set folderPaths is the
 * shared state. The add, hide, restore and remove actions change it or the disk, then call
 * saveRegistry to rewrite a text file of paths and refreshTable to rebuild the visible page from
 * disk. The constructor builds the header, button bar, table and pager, then loads the file before
 * the first refresh, so saved folders appear at once. Row actions read their folder from the
 * selected row's full path, and clicks in the four action columns select the row before acting.
 */
package com.solbeza;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.DosFileAttributeView;
import java.nio.file.attribute.DosFileAttributes;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

public final class FolderProtectionPanel extends JPanel {
    /**
     * Formats last-modified times in the machine's time zone; refreshTable turns the file time
     * into an Instant first because this formatter needs an instant plus a zone.
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault());
    /**
     * Rows per page. Every page count uses ceiling division by it, so 17 folders make (17 + 7) / 8
     * = 3 pages.
     */
    private static final int PAGE_SIZE = 8;
    /**
     * Columns 0 to 3 hold data and columns 4 to 7 hold action labels; column 1 keeps the full path
     * that selectedFolderPath and selectRow read. No cell is editable, so a click never opens an
     * editor and goes to the table's mouse listener instead.
     */
    private final DefaultTableModel tableModel = new DefaultTableModel(new Object[]{"Folder", "Full Path", "Status", "Modified", "View", "Open", "Restore", "Remove"}, 0) {
        @Override public boolean isCellEditable(int row, int column) { return false; }
    };
    private final JTable table = new JTable(tableModel);
    private final JLabel statusLabel = new JLabel("Choose a folder to manage its visibility.");
    private final JLabel pageLabel = new JLabel("Page 1");
    /**
     * The one source of truth for listed folders, keyed by exact path string. Insertion order is
     * kept for the registry file, while the table sorts its own copy. Two spellings of one folder
     * count as two entries, which is why added paths are made absolute and normalized first.
     */
    private final Set<String> folderPaths = new LinkedHashSet<>();
    /**
     * Fixed when the panel is created; every load and save uses this file.
     */
    private final Path registryPath = defaultRegistryPath();
    /**
     * Zero-based page shown by refreshTable; callers that add or remove folders move it before
     * refreshing.
     */
    private int pageIndex = 0;

    public FolderProtectionPanel() {
        setOpaque(false);
        setLayout(new BorderLayout(0, 10));
        setBorder(new EmptyBorder(14, 20, 16, 20));
        // Holds the header above the button bar, both at the top of the panel.
        JPanel north = new JPanel();
        north.setOpaque(false);
        north.setLayout(new BoxLayout(north, BoxLayout.Y_AXIS));

        JPanel header = new JPanel(new BorderLayout(14, 0));
        header.setOpaque(false);
        JLabel icon = new JLabel();
        icon.setPreferredSize(new Dimension(88, 88));
        // A missing icon resource leaves the label empty but keeps its 88 x 88 space, so the
        // header layout does not shift.
        URL iconUrl = FolderProtectionPanel.class.getResource("/icons/png/folder.png");
        if (iconUrl != null) {
            ImageIcon original = new ImageIcon(iconUrl);
            icon.setIcon(new ImageIcon(original.getImage().getScaledInstance(82, 82, java.awt.Image.SCALE_SMOOTH)));
        }
        JPanel titleBox = new JPanel();
        titleBox.setOpaque(false);
        titleBox.setLayout(new BoxLayout(titleBox, BoxLayout.Y_AXIS));
        JLabel title = new JLabel("Folder Protection");
        title.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 25));
        JLabel subtitle = new JLabel("Protect and manage your important folders");
        subtitle.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 13));
        JLabel note = new JLabel("Hide, restore, view and open folders from one place.");
        note.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 12));
        titleBox.add(Box.createVerticalStrut(8));
        titleBox.add(title);
        titleBox.add(Box.createVerticalStrut(4));
        titleBox.add(subtitle);
        titleBox.add(Box.createVerticalStrut(4));
        titleBox.add(note);
        header.add(icon, BorderLayout.WEST);
        header.add(titleBox, BorderLayout.CENTER);

        JPanel protectionCard = new JPanel(new BorderLayout(8, 0));
        protectionCard.setOpaque(true);
        // Card colours depend on the theme at build time only; changing Main.isLightMode() later
        // does not restyle this card.
        protectionCard.setBackground(Main.isLightMode() ? new Color(239, 249, 244) : new Color(7, 31, 48));
        protectionCard.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Main.isLightMode() ? new Color(190, 226, 210) : new Color(25, 95, 118)), new EmptyBorder(9, 12, 9, 12)));
        JLabel shieldLabel = new JLabel();
        shieldLabel.setHorizontalAlignment(SwingConstants.CENTER);
        shieldLabel.setPreferredSize(new Dimension(42, 42));
        URL shieldUrl = FolderProtectionPanel.class.getResource("/icons/png/protection-shield.png");
        if (shieldUrl != null) {
            ImageIcon original = new ImageIcon(shieldUrl);
            shieldLabel.setIcon(new ImageIcon(original.getImage().getScaledInstance(36, 40, java.awt.Image.SCALE_SMOOTH)));
        }
        JLabel activeLabel = new JLabel("Protection Active");
        activeLabel.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 12));
        activeLabel.setForeground(Main.isLightMode() ? new Color(20, 115, 77) : new Color(65, 224, 181));
        JLabel descriptionLabel = new JLabel("Manage selected folders");
        descriptionLabel.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 10));
        descriptionLabel.setForeground(Main.isLightMode() ? new Color(76, 101, 134) : new Color(139, 164, 188));
        JPanel textBox = new JPanel();
        textBox.setOpaque(false);
        textBox.setLayout(new BoxLayout(textBox, BoxLayout.Y_AXIS));
        textBox.add(activeLabel);
        textBox.add(Box.createVerticalStrut(3));
        textBox.add(descriptionLabel);
        protectionCard.add(shieldLabel, BorderLayout.WEST);
        protectionCard.add(textBox, BorderLayout.CENTER);
        protectionCard.setPreferredSize(new Dimension(205, 60));
        header.add(protectionCard, BorderLayout.EAST);
        north.add(header);
        north.add(Box.createVerticalStrut(10));

        // Eight buttons in one row at full width; the resize listener below rebuilds this grid.
        JPanel buttonBar = new JPanel(new GridLayout(1, 8, 6, 4));
        buttonBar.setOpaque(false);
        // The array is kept so the resize listener can restyle the same buttons; its eight entries
        // must fill either a 1 x 8 or a 2 x 4 grid.
        JButton[] allButtons = new JButton[8];
        int index = 0;
        allButtons[index++] = createActionButton("Add Folder", "plus", this::chooseFolder, new Color(0, 126, 245));
        allButtons[index++] = createActionButton("Protect / Hide", "shield", this::protectSelected, new Color(18, 137, 111));
        allButtons[index++] = createActionButton("Unhide / Restore", "eye", this::unhideSelected, new Color(18, 115, 190));
        allButtons[index++] = createActionButton("Open Folder", "folder", this::openSelected, new Color(188, 124, 20));
        allButtons[index++] = createActionButton("Hide All", "lock", this::hideAll, new Color(92, 82, 185));
        allButtons[index++] = createActionButton("Unhide All", "eye", this::unhideAll, new Color(18, 137, 111));
        allButtons[index++] = createActionButton("Remove Selected", "trash", this::removeSelected, new Color(190, 45, 65));
        allButtons[index++] = createActionButton("Refresh", "refresh", this::refreshTable, new Color(52, 102, 140));
        for (JButton button : allButtons) {
            button.setMargin(new Insets(5, 3, 5, 3));
            buttonBar.add(button);
        }
        north.add(buttonBar);
        add(north, BorderLayout.NORTH);

        // Switch the button bar to two rows when the panel gets narrow.
        addComponentListener(new ComponentAdapter() {
            // Remembers the current layout, so the grid is rebuilt only when the width crosses
            // 1120 pixels and not on every resize event.
            private boolean compact = false;
            @Override public void componentResized(ComponentEvent e) {
                boolean narrow = getWidth() < 1120;
                if (narrow == compact) return;
                compact = narrow;
                // Example: at 1000 pixels wide the bar becomes 2 rows by 4 columns with 10-point
                // text; back at 1200 it returns to 1 by 8 with 11-point text.
                buttonBar.setLayout(new GridLayout(compact ? 2 : 1, compact ? 4 : 8, 6, 4));
                for (JButton b : allButtons) {
                    b.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, compact ? 10 : 11));
                    b.setMargin(new Insets(compact ? 4 : 5, 3, compact ? 4 : 5, 3));
                }
                // A swapped layout manager does not lay out again by itself, so the bar and its
                // parent are revalidated and repainted.
                buttonBar.revalidate();
                north.revalidate();
                north.repaint();
            }
        });

        // Theme colours are read once here; the cell renderers read the theme again on every paint
        // through textColor and backgroundColor.
        boolean lightMode = Main.isLightMode();
        Color textColor = lightMode ? new Color(20, 42, 73) : new Color(235, 244, 252);
        Color panelColor = lightMode ? Color.WHITE : new Color(6, 18, 32);
        Color headerColor = lightMode ? new Color(225, 238, 252) : new Color(12, 35, 56);
        Color gridColor = lightMode ? new Color(177, 203, 230) : new Color(104, 176, 219, 80);

        table.setRowHeight(28);
        table.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 12));
        table.setForeground(textColor);
        table.setBackground(panelColor);
        table.setSelectionBackground(lightMode ? new Color(191, 222, 255) : new Color(26, 93, 143));
        table.setSelectionForeground(textColor);
        table.setGridColor(gridColor);
        table.setFillsViewportHeight(true);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        table.setShowVerticalLines(false);
        table.getTableHeader().setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 12));
        table.getTableHeader().setForeground(textColor);
        table.getTableHeader().setBackground(headerColor);
        // Column reordering is off because the mouse listener and the renderers treat view columns
        // 4 to 7 as fixed action slots.
        table.getTableHeader().setReorderingAllowed(false);
        // Widths are listed per column in header order; both arrays need eight entries.
        int[] preferred = {140, 260, 95, 105, 56, 56, 64, 58};
        int[] minimum = {82, 105, 62, 76, 42, 42, 48, 48};
        for (int i = 0; i < preferred.length; i++) {
            table.getColumnModel().getColumn(i).setPreferredWidth(preferred[i]);
            table.getColumnModel().getColumn(i).setMinWidth(minimum[i]);
        }
        DefaultTableCellRenderer center = new DefaultTableCellRenderer();
        center.setHorizontalAlignment(SwingConstants.CENTER);
        // Each action column gets its own renderer that knows its column number, and that number
        // picks the glyph and colour.
        for (int column = 4; column < 8; column++) table.getColumnModel().getColumn(column).setCellRenderer(new ActionButtonRenderer(column));
        table.getColumnModel().getColumn(0).setCellRenderer(new FolderCellRenderer());
        table.getColumnModel().getColumn(2).setCellRenderer(new StatusCellRenderer());
        table.getTableHeader().setDefaultRenderer(new HeaderRenderer());
        table.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                int row = table.rowAtPoint(e.getPoint());
                int column = table.columnAtPoint(e.getPoint());
                // Clicks outside any row, or in data columns 0 to 3, only get the table's normal
                // selection.
                if (row < 0 || column < 4) return;
                // Selects the clicked row first, because each action reads its folder from the
                // current selection.
                table.setRowSelectionInterval(row, row);
                switch (column) {
                    case 4 -> showDetails();
                    case 5 -> openSelected();
                    case 6 -> unhideSelected();
                    case 7 -> removeSelected();
                    default -> { }
                }
            }
        });
        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.setBorder(BorderFactory.createLineBorder(gridColor));
        scrollPane.getViewport().setBackground(panelColor);
        add(scrollPane, BorderLayout.CENTER);

        JPanel south = new JPanel(new BorderLayout(8, 4));
        south.setOpaque(false);
        statusLabel.setForeground(lightMode ? new Color(65, 91, 122) : new Color(139, 164, 188));
        statusLabel.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 11));
        JPanel pager = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        pager.setOpaque(false);
        // Previous stops at page index 0. Next computes the page count the same way refreshTable
        // does and stops at the last page, so pageIndex stays in range.
        JButton previous = createActionButton("Previous", "refresh", () -> {
            if (pageIndex > 0) { pageIndex--; refreshTable(); }
        }, new Color(52, 102, 140));
        JButton next = createActionButton("Next", "refresh", () -> {
            int pages = Math.max(1, (folderPaths.size() + PAGE_SIZE - 1) / PAGE_SIZE);
            if (pageIndex + 1 < pages) { pageIndex++; refreshTable(); }
        }, new Color(52, 102, 140));
        pageLabel.setForeground(textColor);
        pager.add(previous); pager.add(pageLabel); pager.add(next);
        JLabel warning = new JLabel("Visibility attributes are not encryption; use permissions or encryption for sensitive data.");
        warning.setForeground(new Color(205, 145, 75));
        warning.setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 10));
        south.add(statusLabel, BorderLayout.NORTH);
        south.add(warning, BorderLayout.CENTER);
        south.add(pager, BorderLayout.SOUTH);
        add(south, BorderLayout.SOUTH);

        // The registry loads before the first refresh, so saved folders show at once; a read
        // failure appears in the status label, not in a dialog.
        loadRegistry();
        refreshTable();
    }

    /**
     * Looked up on each call, so the cell renderers follow the current Main.isLightMode() value.
     * The colours set in the constructor are fixed when the panel is built.
     */
    private Color textColor() { return Main.isLightMode() ? new Color(20, 42, 73) : new Color(235, 244, 252); }
    private Color backgroundColor() { return Main.isLightMode() ? Color.WHITE : new Color(6, 18, 32); }

    /**
     * Builds a coloured button with a white drawn glyph. The Runnable runs on the event thread
     * from the action listener, so actions can touch Swing components directly.
     */
    private JButton createActionButton(String text, String glyph, Runnable action, Color color) {
        JButton button = new JButton(text, new GlyphIcon(glyph, Color.WHITE));
        button.setIconTextGap(6);
        button.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 11));
        button.setForeground(Color.WHITE);
        button.setBackground(color);
        button.setOpaque(true);
        button.setFocusPainted(false);
        button.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(new Color(255, 255, 255, 55)), new EmptyBorder(7, 10, 7, 10)));
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        button.addActionListener(e -> action.run());
        return button;
    }

    /**
     * Public entry for a folder chosen outside this panel; unlike Add Folder it also hides the
     * folder at once. The path joins the list before the attributes change, so if hiding fails the
     * entry is still saved and shown, with an error dialog.
     */
    public void addFolderFromExplorer(Path selected) {
        if (selected == null) return;
        Path folder = selected.toAbsolutePath().normalize();
        if (!Files.isDirectory(folder)) {
            showMessage("The selected folder is no longer available.", JOptionPane.WARNING_MESSAGE);
            return;
        }
        try {
            folderPaths.add(folder.toString());
            // NOFOLLOW_LINKS works on the entry itself, so a link is marked rather than its
            // target. A null view means the file store has no DOS attributes.
            DosFileAttributeView view = Files.getFileAttributeView(folder, DosFileAttributeView.class, LinkOption.NOFOLLOW_LINKS);
            if (view == null) throw new IOException("This drive does not support Windows Hidden attributes.");
            view.setHidden(true);
            view.setSystem(true);
            saveRegistry();
            // Jumps to the last page by count: with 9 folders, (9 - 1) / 8 = 1, the second page.
            // The table sorts by name, so selectRow selects the folder only if the sorted order
            // places it on that page.
            pageIndex = Math.max(0, (folderPaths.size() - 1) / PAGE_SIZE);
            refreshTable();
            selectRow(folder.toString());
            statusLabel.setText("Folder added from Windows Explorer and hidden by REX Folder Protection.");
        } catch (Exception ex) {
            // Saves and refreshes on the error path too, so the file and the table both show the
            // new entry even though its attributes did not change.
            saveRegistry();
            refreshTable();
            showMessage("The folder was added to the REX list, but Windows could not hide it: " + ex.getMessage(), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Only adds the folder to the list; its visibility stays as it is until Protect / Hide is
     * used. Cancelling the dialog does nothing.
     */
    private void chooseFolder() {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Choose a folder to manage");
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setAcceptAllFileFilterUsed(false);
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            Path p = chooser.getSelectedFile().toPath().toAbsolutePath().normalize();
            if (Files.isDirectory(p)) {
                folderPaths.add(p.toString());
                saveRegistry(); pageIndex = Math.max(0, (folderPaths.size() - 1) / PAGE_SIZE); refreshTable(); selectRow(p.toString()); statusLabel.setText("Folder added to Rex list. Choose Protect / Hide to change visibility.");
            } else showMessage("Selected path is not a folder.", JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Returns the full path from column 1 of the selected row, or null when no row is selected.
     * The row index is converted to the model index so the lookup follows any view sorting.
     */
    private String selectedFolderPath() {
        int row = table.getSelectedRow();
        return row < 0 ? null : String.valueOf(tableModel.getValueAt(table.convertRowIndexToModel(row), 1));
    }

    /**
     * Protect and restore share one path through setFolderVisibility and differ only in the hidden
     * flag they pass.
     */
    private void protectSelected() {
        String p = selectedFolderPath();
        if (p == null) { showMessage("Select a folder row first.", JOptionPane.INFORMATION_MESSAGE); return; }
        setFolderVisibility(p, true);
    }

    private void unhideSelected() {
        String p = selectedFolderPath();
        if (p == null) { showMessage("Select a folder row first.", JOptionPane.INFORMATION_MESSAGE); return; }
        setFolderVisibility(p, false);
    }

    // Toggles both the DOS Hidden and System attributes together.
    private void setFolderVisibility(String folder, boolean hidden) {
        try {
            Path path = Paths.get(folder);
            if (!Files.isDirectory(path)) throw new IOException("Folder no longer exists.");
            DosFileAttributeView view = Files.getFileAttributeView(path, DosFileAttributeView.class, LinkOption.NOFOLLOW_LINKS);
            if (view == null) throw new IOException("Filesystem does not support Windows hidden attributes.");
            // Both flags get the same value; the table and the details dialog treat a folder as
            // hidden when either flag is set.
            view.setHidden(hidden); view.setSystem(hidden);
            // Adds the path again in normalized form; for an entry already in that form, the set
            // ignores the duplicate.
            folderPaths.add(path.toAbsolutePath().normalize().toString());
            saveRegistry();
            // selectRow uses the original string, so the same row is found again after the
            // rebuild.
            refreshTable(); selectRow(folder);
            statusLabel.setText(hidden ? "Folder marked Hidden + System; this is not encryption." : "Folder restored to normal visibility. It remains in the list until removed.");
        } catch (Exception ex) { showMessage("Could not update folder visibility: " + ex.getMessage(), JOptionPane.ERROR_MESSAGE); }
    }

    private void hideAll() { setAllVisibility(true); }
    private void unhideAll() { setAllVisibility(false); }

    /**
     * Applies one flag value to every listed folder and keeps going after failures. A missing
     * folder, a store without DOS attributes, or an exception each add one to failed; an example
     * status reads Hide All: 5 updated, 2 failed.
     */
    private void setAllVisibility(boolean hidden) {
        int changed = 0;
        int failed = 0;
        for (String folder : new ArrayList<>(folderPaths)) {
            try {
                Path path = Paths.get(folder);
                if (!Files.isDirectory(path)) { failed++; continue; }
                DosFileAttributeView view = Files.getFileAttributeView(path, DosFileAttributeView.class, LinkOption.NOFOLLOW_LINKS);
                if (view == null) { failed++; continue; }
                view.setHidden(hidden);
                view.setSystem(hidden);
                changed++;
            } catch (Exception ignored) { failed++; }
        }
        saveRegistry();
        refreshTable();
        statusLabel.setText((hidden ? "Hide" : "Unhide") + " All: " + changed + " updated, " + failed + " failed.");
    }

    /**
     * Reads attributes fresh from disk instead of from the table's Status cell, and changes
     * nothing; it is reached only through the View column.
     */
    private void showDetails() {
        String folder = selectedFolderPath();
        if (folder == null) return;
        Path path = Paths.get(folder);
        try {
            if (!Files.isDirectory(path)) throw new IOException("Folder no longer exists.");
            DosFileAttributes attrs = Files.readAttributes(path, DosFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            // Either flag counts as hidden, the same rule refreshTable uses.
            String state = attrs.isHidden() || attrs.isSystem() ? "Hidden / System" : "Visible";
            showMessage("Folder: " + path.getFileName() + "\nPath: " + path + "\nStatus: " + state + "\n\nView shows details only; it does not change folder visibility.", JOptionPane.INFORMATION_MESSAGE);
        } catch (Exception ex) { showMessage("Could not read folder details: " + ex.getMessage(), JOptionPane.ERROR_MESSAGE); }
    }

    /**
     * A folder with its Hidden flag set triggers a yes/no prompt. Yes restores both flags and
     * opens the folder; no leaves it hidden and unopened.
     */
    private void openSelected() {
        String folder = selectedFolderPath();
        if (folder == null) { showMessage("Select a folder row first.", JOptionPane.INFORMATION_MESSAGE); return; }
        try {
            Path path = Paths.get(folder);
            if (!Files.isDirectory(path)) throw new IOException("Folder no longer exists.");
            // Files.isHidden on Windows reflects the DOS Hidden flag, so a folder marked only
            // System skips the prompt and opens directly.
            if (Files.isHidden(path)) {
                int answer = DialogStyler.confirmTyped(this, "This folder is hidden. Restore visibility before opening it?", "Hidden Folder", JOptionPane.YES_NO_OPTION);
                if (answer == JOptionPane.YES_OPTION) { setFolderVisibility(folder, false); Desktop.getDesktop().open(path.toFile()); }
                return;
            }
            // Starts explorer.exe with the path when the Desktop API is not supported.
            if (Desktop.isDesktopSupported()) Desktop.getDesktop().open(path.toFile());
            else new ProcessBuilder("explorer.exe", path.toString()).start();
        } catch (Exception ex) { showMessage("Could not open folder: " + ex.getMessage(), JOptionPane.ERROR_MESSAGE); }
    }

    /**
     * Removes only the list entry, never the folder on disk. A folder still marked Hidden or
     * System must be restored first, so it never leaves the list while hidden; a folder that no
     * longer exists skips this check and can be removed.
     */
    private void removeSelected() {
        String folder = selectedFolderPath();
        if (folder == null) { showMessage("Select a folder row first.", JOptionPane.INFORMATION_MESSAGE); return; }
        Path selected = Paths.get(folder);
        try {
            if (Files.isDirectory(selected)) {
                DosFileAttributes attrs = Files.readAttributes(selected, DosFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
                if (attrs.isHidden() || attrs.isSystem()) {
                    showMessage("Unhide / Restore this folder first, then remove it from Rex.\nThe folder and its files will not be deleted.", JOptionPane.WARNING_MESSAGE);
                    return;
                }
            }
        } catch (Exception ex) {
            // If the attributes cannot be read, the entry is kept rather than removed.
            showMessage("Cannot verify folder status; kept in list for safety.", JOptionPane.WARNING_MESSAGE);
            return;
        }
        int answer = DialogStyler.confirmTyped(this, "Remove this entry from Rex only? The folder and files will not be deleted.", "Remove Folder Entry", JOptionPane.YES_NO_OPTION);
        if (answer == JOptionPane.YES_OPTION) {
            folderPaths.remove(folder);
            saveRegistry();
            // Steps back a page when the removal empties the current one. For example, 17 folders
            // on page index 2 become 16, and 2 * 8 = 16 is not below 16, so the view moves to page
            // index 1.
            if (pageIndex > 0 && pageIndex * PAGE_SIZE >= folderPaths.size()) pageIndex--;
            refreshTable();
            statusLabel.setText("Removed from Rex list only; disk contents were not deleted.");
        }
    }

    /**
     * Rebuilds only the current page. It sorts a copy of the set case-insensitively, takes
     * PAGE_SIZE rows starting at pageIndex * PAGE_SIZE, and reads each folder's attributes and
     * modified time from disk.
     */
    private void refreshTable() {
        tableModel.setRowCount(0);
        List<String> ordered = new ArrayList<>(folderPaths);
        ordered.sort(String.CASE_INSENSITIVE_ORDER);
        int total = ordered.size();
        int totalPages = Math.max(1, (total + PAGE_SIZE - 1) / PAGE_SIZE);
        // Clamping to total keeps subList valid when pageIndex points past the end; that page then
        // shows no rows.
        int start = Math.min(pageIndex * PAGE_SIZE, total);
        int end = Math.min(start + PAGE_SIZE, total);
        for (String folder : ordered.subList(start, end)) {
            Path path = Paths.get(folder);
            // A root path such as a drive root has no file name, so the full path is shown as the
            // name.
            String name = path.getFileName() == null ? folder : path.getFileName().toString();
            // The defaults hold for a path that is no longer a directory: status Missing and a
            // dash for the time. A failed attribute read gives Unavailable.
            String status = "Missing";
            String modified = "\u2014";
            try {
                if (Files.isDirectory(path)) {
                    DosFileAttributes attrs = Files.readAttributes(path, DosFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
                    status = attrs.isHidden() || attrs.isSystem() ? "Hidden" : "Visible";
                    modified = TIME_FORMAT.format(Instant.ofEpochMilli(Files.getLastModifiedTime(path).toMillis()));
                }
            } catch (Exception ex) { status = "Unavailable"; }
            tableModel.addRow(new Object[]{name, folder, status, modified, "View", "Open", "Restore", "Remove"});
        }
        // Example label with 17 folders on the first page: Page 1 / 3 · 17 folders.
        pageLabel.setText("Page " + (pageIndex + 1) + " / " + totalPages + "  \u00b7  " + total + " folders");
    }

    /**
     * Searches only the rows of the current page and selects the first exact match of the full
     * path; with no match the selection is left as it is.
     */
    private void selectRow(String folder) {
        for (int i = 0; i < tableModel.getRowCount(); i++) if (folder.equals(tableModel.getValueAt(i, 1))) { table.setRowSelectionInterval(i, i); break; }
    }

    /**
     * Each non-blank line, trimmed, becomes one entry. Duplicates collapse in the set, and a
     * missing file leaves the list empty. Paths are taken as stored, without normalizing or
     * checking that they exist.
     */
    private void loadRegistry() {
        try {
            if (Files.isRegularFile(registryPath)) {
                for (String line : Files.readAllLines(registryPath, StandardCharsets.UTF_8)) {
                    String clean = line.trim(); if (!clean.isEmpty()) folderPaths.add(clean);
                }
            }
        } catch (Exception ex) { statusLabel.setText("Could not read folder registry: " + ex.getMessage()); }
    }

    private void saveRegistry() {
        try {
            // Creates the SolbeZa folder on first save.
            Files.createDirectories(registryPath.getParent());
            // Rewrites the whole file from the set each time, one path per line in insertion
            // order, replacing the previous contents.
            Files.write(registryPath, new ArrayList<>(folderPaths), StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        } catch (Exception ex) { showMessage("Registry could not be saved: " + ex.getMessage(), JOptionPane.WARNING_MESSAGE); }
    }

    /**
     * Every dialog from this panel goes through DialogStyler with one fixed title.
     */
    private void showMessage(String message, int type) { DialogStyler.showTitledMessage(this, message, "Rex Protection \u2014 Folder Protection", type); }

    // Uses %APPDATA% when set, otherwise the user's roaming profile folder.
    private static Path defaultRegistryPath() {
        // A blank variable counts as unset; the registry file always sits in a fixed subfolder of
        // the chosen base folder.
        String appData = System.getenv("APPDATA");
        return (appData != null && !appData.isBlank() ? Paths.get(appData)
                : Paths.get(System.getProperty("user.home"), "AppData", "Roaming")).resolve("SolbeZa")
                .resolve("folder-protection-paths.txt");
    }

    /**
     * Paints header cells left-aligned, with a blue rule along the bottom and padding on all
     * sides.
     */
    private final class HeaderRenderer extends DefaultTableCellRenderer {
        HeaderRenderer() { setHorizontalAlignment(SwingConstants.LEFT); setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, new Color(95, 160, 210)), new EmptyBorder(8, 8, 8, 8))); }
        /**
         * Colours are read on every paint, so they follow the current Main.isLightMode() value.
         */
        @Override public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focus, int row, int column) { super.getTableCellRendererComponent(table, value, selected, focus, row, column); setOpaque(true); setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 12)); setForeground(textColor()); setBackground(Main.isLightMode() ? new Color(225, 238, 252) : new Color(12, 35, 56)); return this; }
    }

    /**
     * Draws the folder name with a painted folder icon. The icon colour and row background follow
     * the current theme, and a selected row uses the table's selection colour.
     */
    private final class FolderCellRenderer extends DefaultTableCellRenderer {
        FolderCellRenderer() { setBorder(new EmptyBorder(0, 8, 0, 4)); }
        @Override public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focus, int row, int column) { super.getTableCellRendererComponent(table, value, selected, focus, row, column); setOpaque(true); setForeground(textColor()); setBackground(selected ? table.getSelectionBackground() : backgroundColor()); setIcon(new FolderIcon(Main.isLightMode() ? new Color(242, 169, 35) : new Color(255, 184, 48))); setIconTextGap(8); setFont(new Font(FontManager.getDefaultFamily(), Font.PLAIN, 12)); return this; }
    }

    /**
     * Any status text containing Hidden shows an amber lock and the word Hidden. Every other
     * value, including Missing and Unavailable, shows a green check, with a leading bullet prefix
     * stripped if present.
     */
    private final class StatusCellRenderer extends DefaultTableCellRenderer {
        StatusCellRenderer() { setHorizontalAlignment(SwingConstants.CENTER); }
        @Override public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focus, int row, int column) { super.getTableCellRendererComponent(table, value, selected, focus, row, column); setOpaque(true); String status = String.valueOf(value); boolean hidden = status.contains("Hidden"); setForeground(hidden ? new Color(174, 105, 0) : status.equals("\u25cf Visible") ? new Color(15, 145, 99) : textColor()); setBackground(selected ? table.getSelectionBackground() : backgroundColor()); setText(hidden ? "Hidden" : status.replace("\u25cf ", "")); setIcon(hidden ? new GlyphIcon("lock", new Color(226, 155, 31)) : new GlyphIcon("check", new Color(18, 166, 113))); setIconTextGap(5); setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 11)); return this; }
    }

    /**
     * Renders an action cell as a painted button. A renderer only paints, so clicks are handled by
     * the table's mouse listener and not by this button.
     */
    private final class ActionButtonRenderer extends JButton implements TableCellRenderer {
        /**
         * The action column, 4 to 7, set at construction. Subtracting 4 indexes the colour and
         * glyph arrays, and the column argument passed at paint time is ignored in favour of it.
         */
        private final int column;
        ActionButtonRenderer(int column) { this.column = column; setFocusPainted(false); setBorder(BorderFactory.createEmptyBorder(4, 3, 4, 3)); setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 10)); }
        @Override public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focus, int row, int column) {
            setText(String.valueOf(value));
            Color[] colors = {new Color(0, 112, 214), new Color(188, 124, 20), new Color(18, 137, 111), new Color(190, 45, 65)};
            String[] glyphs = {"eye", "folder", "shield", "trash"};
            setIcon(new GlyphIcon(glyphs[this.column - 4], Color.WHITE));
            setIconTextGap(4);
            setBackground(new Color(colors[this.column - 4].getRed(), colors[this.column - 4].getGreen(), colors[this.column - 4].getBlue()));
            setForeground(Color.WHITE);
            setOpaque(true);
            return this;
        }
    }

    /**
     * Draws small line glyphs by name in an 18 x 18 box in one colour; an unknown name draws a
     * circle.
     */
    private static final class GlyphIcon implements Icon {
        private final String glyph; private final Color color;
        GlyphIcon(String glyph, Color color) { this.glyph = glyph; this.color = color; }
        @Override public int getIconWidth() { return 18; }
        @Override public int getIconHeight() { return 18; }
        /**
         * Draws on a copy of the Graphics so the stroke, colour and antialiasing do not carry over
         * to the caller; the copy is disposed after drawing.
         */
        @Override public void paintIcon(Component c, Graphics g, int x, int y) { Graphics2D g2 = (Graphics2D) g.create(); g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON); g2.setColor(color); g2.setStroke(new BasicStroke(1.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            switch (glyph) {
                case "eye" -> { g2.drawArc(x + 1, y + 4, 16, 10, 0, 180); g2.drawArc(x + 1, y + 4, 16, 10, 180, 180); g2.drawOval(x + 6, y + 6, 6, 6); }
                case "lock" -> { g2.drawRoundRect(x + 4, y + 8, 10, 8, 2, 2); g2.drawArc(x + 5, y + 2, 8, 10, 0, 180); g2.drawLine(x + 9, y + 11, x + 9, y + 13); }
                case "trash" -> { g2.drawLine(x + 4, y + 4, x + 14, y + 4); g2.drawLine(x + 7, y + 2, x + 11, y + 2); g2.drawRoundRect(x + 5, y + 5, 8, 11, 1, 1); g2.drawLine(x + 8, y + 7, x + 8, y + 13); g2.drawLine(x + 10, y + 7, x + 10, y + 13); }
                case "folder" -> { g2.drawRoundRect(x + 1, y + 5, 16, 11, 2, 2); g2.drawLine(x + 2, y + 5, x + 7, y + 5); g2.drawLine(x + 3, y + 3, x + 8, y + 3); g2.drawLine(x + 8, y + 3, x + 10, y + 5); }
                case "plus" -> { g2.drawLine(x + 9, y + 3, x + 9, y + 15); g2.drawLine(x + 3, y + 9, x + 15, y + 9); }
                case "refresh" -> { g2.drawArc(x + 3, y + 3, 12, 12, 35, 280); g2.drawLine(x + 12, y + 2, x + 15, y + 3); g2.drawLine(x + 15, y + 3, x + 15, y + 6); }
                // The shield is a filled polygon with a near-white tick drawn over the fill.
                case "shield" -> { int px[] = {x+9,x+15,x+14,x+12,x+9,x+6,x+4,x+3}; int py[] = {y+1,y+4,y+10,y+14,y+17,y+14,y+10,y+4}; g2.fillPolygon(px,py,px.length); g2.setColor(new Color(255,255,255,220)); g2.drawLine(x+6,y+9,x+8,y+11); g2.drawLine(x+8,y+11,x+12,y+6); }
                case "check" -> { g2.drawLine(x + 3, y + 9, x + 7, y + 13); g2.drawLine(x + 7, y + 13, x + 15, y + 4); }
                default -> g2.drawOval(x + 3, y + 3, 12, 12);
            } g2.dispose(); }
    }

    /**
     * Draws a filled 20 x 16 folder shape: a tab, a body, and a brighter stripe across the body.
     */
    private static final class FolderIcon implements Icon {
        private final Color color; FolderIcon(Color color) { this.color = color; } @Override public int getIconWidth() { return 20; } @Override public int getIconHeight() { return 16; }
        @Override public void paintIcon(Component c, Graphics g, int x, int y) { Graphics2D g2 = (Graphics2D) g.create(); g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON); g2.setColor(color); g2.fillRoundRect(x + 1, y + 1, 9, 5, 3, 3); g2.fillRoundRect(x, y + 4, 19, 11, 3, 3); g2.setColor(color.brighter()); g2.fillRoundRect(x + 2, y + 6, 15, 2, 2, 2); g2.dispose(); }
    }
}
