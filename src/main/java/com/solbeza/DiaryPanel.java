/*
 * Provides a personal diary screen: a searchable, sortable table of saved pages on the left and an
 * editor for one page on the right, both backed by the REX_DIARY_ENTRIES database table. Every
 * database action opens its own connection through DatabaseMigrator and closes it when done. The
 * selectedId field links the two sides. Picking a table row loads that page and sets it, clearForm
 * resets it to null, and saveEntry uses it to choose between inserting and updating. Each action
 * reports its outcome in the status label, so the last message written is the one the user sees.
 */
package com.solbeza;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;

public final class DiaryPanel extends JPanel {
    private static final Color bg = new Color(12, 29, 49);
    private static final Color line = new Color(35, 61, 85);
    private static final Color text = new Color(235, 243, 250);
    private static final Color muted = new Color(151, 174, 195);
    private static final Color accent = new Color(71, 198, 245);

    /**
     * Cells are read-only so the table only selects pages; column 0 holds the Long ID that
     * loadSelectedEntry reads back to fetch the full page.
     */
    private final DefaultTableModel model = new DefaultTableModel(new Object[]{"ID", "Date", "Title", "Mood", "Tags"}, 0) {
        @Override public boolean isCellEditable(int r, int c) { return false; }
    };
    private final JTable table = new JTable(model);
    private final JTextField searchField = new JTextField(20);
    private final JTextField titleField = new JTextField();
    private final JTextField tagsField = new JTextField();
    private final JTextArea bodyArea = new JTextArea();
    private final JTextField dateField = new JTextField(LocalDate.now().toString(), 12);
    private final JComboBox<String> moodBox = new JComboBox<>(new String[]{"Not set", "Happy", "Grateful", "Excited", "Calm", "Thoughtful", "Sad", "Stressed", "Important day"});
    private final JCheckBox memorableBox = new JCheckBox("Mark as memorable");
    private final JLabel status = new JLabel("Your diary is saved locally on this computer.");
    /**
     * Null means the form holds a page not yet stored. Otherwise it is the database ID that Save
     * overwrites and Delete removes.
     */
    private Long selectedId = null;

    /**
     * The order at the end matters: the table must exist before loadEntries queries it. clearForm
     * runs last, so it replaces the page-count status with the new-page prompt and starts the
     * editor empty on today's date.
     */
    public DiaryPanel() {
        setOpaque(false);
        setLayout(new BorderLayout(0, 12));
        setBorder(new EmptyBorder(12, 14, 16, 14));
        add(buildHeader(), BorderLayout.NORTH);

        JPanel center = new JPanel(new GridBagLayout());
        center.setOpaque(false);
        GridBagConstraints gc = new GridBagConstraints();
        gc.insets = new Insets(0,0,0,10); gc.fill = GridBagConstraints.BOTH; gc.weighty=1;

        JPanel left = card();
        left.setLayout(new BorderLayout(0, 9));
        left.setBorder(new EmptyBorder(14, 14, 14, 14));
        JPanel searchRow = new JPanel(new BorderLayout(6, 0)); searchRow.setOpaque(false);
        searchField.setToolTipText("Search titles, tags and diary text");
        JButton search = button("Search");
        JButton all = button("All dates");
        JPanel sb = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0)); sb.setOpaque(false); sb.add(search); sb.add(all);
        searchRow.add(searchField, BorderLayout.CENTER); searchRow.add(sb, BorderLayout.SOUTH);
        left.add(searchRow, BorderLayout.NORTH);
        table.setRowHeight(30);
        table.setForeground(text); table.setBackground(new Color(8,20,35));
        table.setGridColor(line); table.setSelectionBackground(new Color(16,74,103));
        table.setSelectionForeground(Color.WHITE);
        table.getTableHeader().setBackground(bg); table.getTableHeader().setForeground(text);
        // Because rows can be re-sorted by clicking a header, view row indexes differ from model
        // indexes; loadSelectedEntry converts between them before reading the ID.
        table.setAutoCreateRowSorter(true);
        left.add(new JScrollPane(table), BorderLayout.CENTER);
        left.add(label("Choose a date to read, edit or revisit a memory.", 11, muted), BorderLayout.SOUTH);

        JPanel right = card(); right.setLayout(new BorderLayout(0, 10)); right.setBorder(new EmptyBorder(18,20,16,20));
        JPanel form = new JPanel(new GridBagLayout()); form.setOpaque(false);
        GridBagConstraints fc = new GridBagConstraints(); fc.insets=new Insets(3,4,7,8); fc.anchor=GridBagConstraints.WEST; fc.fill=GridBagConstraints.HORIZONTAL;
        addFormRow(form, fc, 0, "Diary date (YYYY-MM-DD)", dateField);
        addFormRow(form, fc, 1, "Page title", titleField);
        addFormRow(form, fc, 2, "Mood", moodBox);
        addFormRow(form, fc, 3, "Tags (comma-separated)", tagsField);

        bodyArea.setLineWrap(true); bodyArea.setWrapStyleWord(true);
        bodyArea.setFont(FontManager.defaultFont(Font.PLAIN, 14)); bodyArea.setForeground(text);
        bodyArea.setBackground(new Color(8,20,35)); bodyArea.setCaretColor(accent);
        bodyArea.setBorder(new EmptyBorder(12, 13, 12, 13)); bodyArea.setText("");
        JPanel book = new JPanel(new BorderLayout(0, 6)); book.setOpaque(false);
        book.add(label("TODAY'S PAGE  ·  YOUR PRIVATE JOURNAL", 10, accent), BorderLayout.NORTH);
        JScrollPane bodyScroll = new JScrollPane(bodyArea); bodyScroll.setBorder(BorderFactory.createLineBorder(line));
        book.add(bodyScroll, BorderLayout.CENTER); book.setPreferredSize(new Dimension(450, 390));

        memorableBox.setOpaque(false); memorableBox.setForeground(text);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 7, 0)); buttons.setOpaque(false);
        JButton add = button("+ New Page"); JButton save = button("Save Entry"); JButton delete = button("Delete"); JButton refresh = button("Refresh");
        buttons.add(add); buttons.add(save); buttons.add(delete); buttons.add(refresh);
        JPanel south = new JPanel(new BorderLayout(0, 7)); south.setOpaque(false);
        south.add(memorableBox, BorderLayout.NORTH); south.add(buttons, BorderLayout.CENTER);
        status.setForeground(muted); status.setFont(FontManager.defaultFont(Font.PLAIN, 11));
        south.add(status, BorderLayout.SOUTH);
        right.add(form, BorderLayout.NORTH); right.add(book, BorderLayout.CENTER); right.add(south, BorderLayout.SOUTH);

        // Both cards share one row and split extra width 42 to 58; the 10-pixel right inset spaces
        // the left card only and is reset to zero before the right card is added.
        gc.gridx=0; gc.gridy=0; gc.weightx=.42; center.add(left, gc);
        gc.gridx=1; gc.weightx=.58; gc.insets=new Insets(0,0,0,0); center.add(right, gc);
        add(center, BorderLayout.CENTER);

        search.addActionListener(e -> loadEntries()); searchField.addActionListener(e -> loadEntries());
        all.addActionListener(e -> { searchField.setText(""); loadEntries(); });
        add.addActionListener(e -> clearForm()); save.addActionListener(e -> saveEntry());
        delete.addActionListener(e -> deleteEntry()); refresh.addActionListener(e -> loadEntries());
        // Events fired while a selection is still changing are skipped, so a page is loaded once
        // per click. Clearing or emptying the table also fires here, but with no selected row it
        // returns early and leaves selectedId as it is.
        table.getSelectionModel().addListSelectionListener(e -> { if (!e.getValueIsAdjusting()) loadSelectedEntry(); });

        initDatabase();
        loadEntries();
        clearForm();
    }

    private JComponent buildHeader() {
        JPanel p = card(); p.setLayout(new BorderLayout(12,0)); p.setBorder(new EmptyBorder(16,20,16,20));
        JPanel left = new JPanel(); left.setOpaque(false); left.setLayout(new BoxLayout(left, BoxLayout.Y_AXIS));
        JLabel title = label("Personal Diary", 26, text); title.setFont(FontManager.defaultFont(Font.BOLD, 26));
        JLabel sub = label("A date-wise journal for memories, personal notes, important moments and everyday thoughts.", 12, muted);
        left.add(title); left.add(Box.createVerticalStrut(4)); left.add(sub);
        JLabel badge = label("PRIVATE · LOCAL STORAGE", 10, accent);
        p.add(left, BorderLayout.CENTER); p.add(badge, BorderLayout.EAST);
        return p;
    }

    private JPanel card(){JPanel p=new JPanel();p.setOpaque(true);p.setBackground(bg);p.setBorder(BorderFactory.createLineBorder(line));return p;}
    private JLabel label(String s,int sz,Color c){JLabel l=new JLabel(s);l.setFont(FontManager.defaultFont(Font.PLAIN,sz));l.setForeground(c);return l;}
    private JButton button(String s){JButton b=new JButton(s);b.setFocusPainted(false);b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));b.setForeground(text);b.setBackground(new Color(18,62,88));b.setBorder(new EmptyBorder(8,12,8,12));return b;}
    /**
     * The shared constraints object is mutated per call: column 0 holds a fixed-width label and
     * column 1 a field that absorbs all extra width. Text fields and combo boxes get the dark
     * theme colours; other components keep their defaults.
     */
    private void addFormRow(JPanel p,GridBagConstraints gc,int y,String label,JComponent field){gc.gridx=0;gc.gridy=y;gc.weightx=0;p.add(label(label,11,muted),gc);gc.gridx=1;gc.weightx=1;field.setPreferredSize(new Dimension(180,29));if(field instanceof JTextField f){f.setBackground(new Color(8,20,35));f.setForeground(text);f.setCaretColor(accent);f.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(line),new EmptyBorder(4,7,4,7)));}if(field instanceof JComboBox<?> c){c.setBackground(new Color(8,20,35));c.setForeground(text);}p.add(field,gc);}

    /**
     * Each caller closes the returned connection in a try-with-resources block, so no connection
     * is held between actions.
     */
    private Connection openConnection() throws Exception { return DatabaseMigrator.openConnection(); }
    /**
     * Both statements use IF NOT EXISTS, so running this on every panel creation is harmless once
     * the table exists. A failure only sets the status text, and the loadEntries call that follows
     * in the constructor overwrites it.
     */
    private void initDatabase(){
        try(Connection c=openConnection(); Statement s=c.createStatement()){
            // IDs are generated by the database unless supplied; CREATED_AT and UPDATED_AT default
            // to the current time, and saveEntry refreshes UPDATED_AT on each write.
            s.execute("CREATE TABLE IF NOT EXISTS REX_DIARY_ENTRIES (ID BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY, ENTRY_DATE DATE NOT NULL, TITLE VARCHAR(300) NOT NULL, BODY CLOB, MOOD VARCHAR(40), TAGS VARCHAR(1000), MEMORABLE BOOLEAN DEFAULT FALSE, CREATED_AT TIMESTAMP DEFAULT CURRENT_TIMESTAMP, UPDATED_AT TIMESTAMP DEFAULT CURRENT_TIMESTAMP)");
            s.execute("CREATE INDEX IF NOT EXISTS IDX_REX_DIARY_DATE ON REX_DIARY_ENTRIES(ENTRY_DATE)");
        } catch(Exception e){status.setText("Database initialization failed: " + e.getMessage());}
    }

    /**
     * The table is emptied before querying, so on a failed query it stays empty rather than
     * showing stale rows.
     */
    private void loadEntries(){
        model.setRowCount(0);
        String q = searchField.getText().trim().toLowerCase(Locale.ROOT);
        // When the search text is empty the first parameter matches '' and every row is returned;
        // otherwise a row matches if the lower-cased title, body or tags contain the text. Null
        // body and tags are treated as empty. Newest entry dates come first, ties broken by latest
        // update, then highest ID.
        try(Connection c=openConnection(); PreparedStatement ps=c.prepareStatement("SELECT ID,ENTRY_DATE,TITLE,MOOD,TAGS FROM REX_DIARY_ENTRIES WHERE (?='' OR LOWER(TITLE) LIKE ? OR LOWER(COALESCE(BODY,'')) LIKE ? OR LOWER(COALESCE(TAGS,'')) LIKE ?) ORDER BY ENTRY_DATE DESC, UPDATED_AT DESC, ID DESC")){
            // Example: typing "  Trip " gives q = "trip" and a pattern of "%trip%", which matches
            // "Summer trip" in any of the three columns.
            String like="%"+q+"%"; ps.setString(1,q); ps.setString(2,like); ps.setString(3,like); ps.setString(4,like);
            try(ResultSet rs=ps.executeQuery()){ while(rs.next()) model.addRow(new Object[]{rs.getLong(1), rs.getDate(2).toString(), rs.getString(3), rs.getString(4), rs.getString(5)}); }
            status.setText(model.getRowCount()+" diary page(s) · Stored in the current Windows user AppData database");
        } catch(Exception e){status.setText("Could not load diary: "+e.getMessage());}
    }

    /**
     * The ID is read from the model row, not the view row, so sorting cannot load the wrong page.
     * Null body, mood or tags are shown as an empty field or "Not set". The caret is moved to the
     * start so long pages open at the top.
     */
    private void loadSelectedEntry(){
        int r=table.getSelectedRow(); if(r<0)return; try{ int mr=table.convertRowIndexToModel(r); selectedId=Long.parseLong(String.valueOf(model.getValueAt(mr,0)));
            try(Connection c=openConnection(); PreparedStatement ps=c.prepareStatement("SELECT ENTRY_DATE,TITLE,BODY,MOOD,TAGS,MEMORABLE FROM REX_DIARY_ENTRIES WHERE ID=?")){ps.setLong(1,selectedId);try(ResultSet rs=ps.executeQuery()){if(rs.next()){dateField.setText(rs.getDate(1).toString());titleField.setText(rs.getString(2));bodyArea.setText(rs.getString(3)==null?"":rs.getString(3));moodBox.setSelectedItem(rs.getString(4)==null?"Not set":rs.getString(4));tagsField.setText(rs.getString(5)==null?"":rs.getString(5));memorableBox.setSelected(rs.getBoolean(6));bodyArea.setCaretPosition(0);status.setText("Opened diary page for "+dateField.getText());}}}
        }catch(Exception e){status.setText("Could not open entry: "+e.getMessage());}
    }

    /**
     * Clearing the table selection triggers the selection listener, but it returns immediately
     * because no row is selected. Focus goes to the body so the user can start typing.
     */
    private void clearForm(){selectedId=null;dateField.setText(LocalDate.now().toString());titleField.setText("");bodyArea.setText("");moodBox.setSelectedItem("Not set");tagsField.setText("");memorableBox.setSelected(false);table.clearSelection();status.setText("New diary page · write your thoughts and save.");bodyArea.requestFocusInWindow();}

    /**
     * The date must be ISO YYYY-MM-DD or parsing throws; a blank title becomes the date as
     * two-digit day, English short month and four-digit year followed by "— Diary". A body of only
     * whitespace is rejected before any database work. Mood is stored as the combo text, so "Not
     * set" is saved literally rather than as null.
     */
    private void saveEntry(){
        try{ LocalDate d=LocalDate.parse(dateField.getText().trim()); String title=titleField.getText().trim(); if(title.isEmpty())title=d.format(DateTimeFormatter.ofPattern("dd MMM yyyy",Locale.ENGLISH))+" — Diary"; if(bodyArea.getText().trim().isEmpty())throw new IllegalArgumentException("Write something on the diary page before saving.");
            // One code path serves both new and existing pages, with selectedId choosing INSERT or
            // UPDATE; a new page keeps its generated ID, so the next Save updates it. The body is
            // stored untrimmed while tags are trimmed.
            try(Connection c=openConnection()){ if(selectedId==null){ try(PreparedStatement ps=c.prepareStatement("INSERT INTO REX_DIARY_ENTRIES(ENTRY_DATE,TITLE,BODY,MOOD,TAGS,MEMORABLE,UPDATED_AT) VALUES(?,?,?,?,?,?,CURRENT_TIMESTAMP)", Statement.RETURN_GENERATED_KEYS)){ps.setDate(1,Date.valueOf(d));ps.setString(2,title);ps.setString(3,bodyArea.getText());ps.setString(4,String.valueOf(moodBox.getSelectedItem()));ps.setString(5,tagsField.getText().trim());ps.setBoolean(6,memorableBox.isSelected());ps.executeUpdate();try(ResultSet k=ps.getGeneratedKeys()){if(k.next())selectedId=k.getLong(1);}}} else { try(PreparedStatement ps=c.prepareStatement("UPDATE REX_DIARY_ENTRIES SET ENTRY_DATE=?,TITLE=?,BODY=?,MOOD=?,TAGS=?,MEMORABLE=?,UPDATED_AT=CURRENT_TIMESTAMP WHERE ID=?")){ps.setDate(1,Date.valueOf(d));ps.setString(2,title);ps.setString(3,bodyArea.getText());ps.setString(4,String.valueOf(moodBox.getSelectedItem()));ps.setString(5,tagsField.getText().trim());ps.setBoolean(6,memorableBox.isSelected());ps.setLong(7,selectedId);ps.executeUpdate();}}}
            // Reloading the table clears its selection but keeps selectedId, so the page just
            // saved stays the target of the next Save. The success message is set after the reload
            // so it replaces the page count.
            loadEntries(); status.setText("Diary page saved successfully · "+d);} catch(Exception e){status.setText("Save failed: "+e.getMessage());
            // Any failure, whether a bad date, an empty body or a database error, ends here with
            // the status line and a dialog that adds the exception message after a fixed hint.
            DialogStyler.showTypedMessage(this, "ডায়েরি সেভ করা যায়নি। তারিখ YYYY-MM-DD ফরম্যাটে দিন এবং লেখার ঘরে কিছু লিখুন।\n" + e.getMessage(), "Diary", JOptionPane.ERROR_MESSAGE);}
    }

    /**
     * Nothing is deleted unless a page is selected and the user answers Yes to the confirmation;
     * closing the dialog counts as No.
     */
    private void deleteEntry(){ if(selectedId==null){DialogStyler.showMessage(this, "Delete করার আগে বাম পাশ থেকে একটি diary page নির্বাচন করুন।");return;} if(DialogStyler.confirmTyped(this, "এই ডায়েরি পৃষ্ঠাটি স্থায়ীভাবে মুছে ফেলবেন?", "Delete diary page", JOptionPane.YES_NO_OPTION)!=JOptionPane.YES_OPTION)return;
        // clearForm runs before the reload, so selectedId no longer points at the removed row, and
        // the final status line replaces the messages both calls set.
        try(Connection c=openConnection(); PreparedStatement ps=c.prepareStatement("DELETE FROM REX_DIARY_ENTRIES WHERE ID=?")){ps.setLong(1,selectedId);ps.executeUpdate();clearForm();loadEntries();status.setText("Diary page deleted.");}catch(Exception e){status.setText("Delete failed: "+e.getMessage());}}
}
