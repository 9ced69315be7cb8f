/*
 * Builds a Swing panel that scans a chosen drive or folder and lists each regular file found in a
 * table with its category, name, extension, size and path. From the table the user can filter,
 * open, inspect or delete those files. The Scan button hands the chosen location to a ScanWorker,
 * which walks the tree off the event thread and streams rows back into tableModel and the stat
 * labels. The scanning flag, both buttons and those labels are shared with that worker, which
 * clears the flag when it finishes. Types the user adds apply only to later scans.
 */
package com.solbeza;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.SwingWorker;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

public final class DiskFilesPanel extends JPanel {

    private static final Color lightText = new Color(235, 244, 252);

    private static final Color mutedText = new Color(139, 164, 188);

    private static final Color accentText = new Color(73, 210, 255);

    private static final Color scanButtonColor = new Color(35, 121, 190);

    private static final Color panelBackground = new Color(7, 21, 37, 235);

    /**
     * Rows come only from ScanWorker.process, in the order Type, File Name, Extension, Size, Path;
     * applyFilters and the path lookups rely on these indexes, 0 for the type and 4 for the path.
     */
    final DefaultTableModel tableModel =new DefaultTableModel(new Object[]{"Type", "File Name", "Extension", "Size", "Path"}, 0){

        // Cells are read-only, so the user never gets an editor; only deleteSelected rewrites a
        // cell.
        public boolean isCellEditable(int row,int column){
            return false;
        }

        // Declaring the Size column (index 3) as Long lets the row sorter compare sizes as numbers
        // and routes those cells to the Long renderer set in configureTable.
        public Class<?> getColumnClass(int i){
            return i==3?Long.class:String.class;
        }

    };

    private final JTable resultTable=new JTable(tableModel);

    private final JComboBox<String> driveCombo=new JComboBox<>();

    private final JComboBox<String> typeCombo=new JComboBox<>(new String[]{"All Files","Images","Videos","Audio","Documents","Archives","Executables","Other Files"});

    private final JTextField searchField=new JTextField();

    final JLabel fileCountLabel=new JLabel("0");

    final JLabel totalSizeLabel=new JLabel("0 B");

    final JLabel videoSizeLabel=new JLabel("0 B");

    final JLabel imageSizeLabel=new JLabel("0 B");

    final JLabel audioSizeLabel=new JLabel("0 B");

    final JLabel statusLabel=new JLabel("Ready");

    final JProgressBar progressBar=new JProgressBar();

    final JLabel scannedCountLabel=new JLabel("0 files scanned");
/**
 * Guards startScan against starting a second scan; ScanWorker.done clears it in its finally block,
 * so it is reset whether the scan completes, fails or is cancelled.
 */
volatile boolean scanning;

    /**
     * Kept so stopScan can reach the running worker; each new scan replaces it.
     */
    private SwingWorker<Void,FileEntry> scanWorker;

    JButton scanButton;

    JButton stopButton;

    /**
     * User-added rules, consulted by categoryFor only after the built-in map; when several rules
     * share an extension, the one added first wins.
     */
    private final List<FileTypeRule> customFileTypes=new ArrayList<>();
    /**
     * Keys are lowercase and have no dot, the same form extensionOf returns, so lookups need no
     * further normalising.
     */
    private static final Map<String,String> extensionCategories=new LinkedHashMap<>();

    static{
        // The category strings here must equal the typeCombo entries, because applyFilters matches
        // column 0 exactly against the selected combo text.
        for(String e:"jpg jpeg png gif bmp webp tiff tif svg ico heic raw psd".split(" "))extensionCategories.put(e,"Images");

        for(String e:"mp4 mkv avi mov wmv flv webm m4v mpg mpeg 3gp ts mts m2ts".split(" "))extensionCategories.put(e,"Videos");

        for(String e:"mp3 wav flac aac m4a ogg wma opus mid midi".split(" "))extensionCategories.put(e,"Audio");

        for(String e:"pdf doc docx xls xlsx ppt pptx txt rtf csv odt ods odp epub".split(" "))extensionCategories.put(e,"Documents");

        for(String e:"zip rar 7z tar gz bz2 iso cab".split(" "))extensionCategories.put(e,"Archives");

        for(String e:"exe msi msp bat cmd ps1 jar dll sys scr com".split(" "))extensionCategories.put(e,"Executables");

    }

    /**
     * loadDrives runs last and fills driveCombo, which buildToolbarArea has already placed in the
     * toolbar.
     */
    public DiskFilesPanel(){

        setOpaque(false);

        setLayout(new BorderLayout(0,10));

        setBorder(BorderFactory.createEmptyBorder(20,28,30,28));

        add(buildHeader(),BorderLayout.NORTH);

        add(buildToolbarArea(),BorderLayout.CENTER);

        loadDrives();

    }

    private JPanel buildHeader(){

        JPanel top=new JPanel(new BorderLayout(12,0));

        top.setOpaque(false);

        JPanel titleBox=new JPanel();

        titleBox.setOpaque(false);

        titleBox.setLayout(new BoxLayout(titleBox,BoxLayout.Y_AXIS));

        JLabel title=new JLabel("Disk Files");

        title.setFont(new Font(FontManager.getDefaultFamily(),Font.BOLD,28));

        title.setForeground(lightText);

        titleBox.add(title);

        titleBox.add(Box.createVerticalStrut(4));

        JLabel subtitle=new JLabel("Scan, classify and inspect files by type, size and location.");

        subtitle.setFont(new Font(FontManager.getDefaultFamily(),Font.PLAIN,13));

        subtitle.setForeground(mutedText);

        titleBox.add(subtitle);

        JPanel stats=new JPanel(new FlowLayout(FlowLayout.RIGHT,16,0));

        stats.setOpaque(false);

        stats.add(statBox("FILES",fileCountLabel));

        stats.add(statBox("TOTAL SIZE",totalSizeLabel));

        stats.add(statBox("VIDEO",videoSizeLabel));

        stats.add(statBox("IMAGE",imageSizeLabel));

        stats.add(statBox("AUDIO",audioSizeLabel));

        top.add(titleBox,BorderLayout.WEST);

        top.add(stats,BorderLayout.EAST);

        return top;

    }

    /**
     * The value label is passed in rather than created, so the same field, for example
     * fileCountLabel, is shown here and later rewritten by resetStats and ScanWorker; alignment 1
     * right-aligns caption and value.
     */
    private JPanel statBox(String label,JLabel value){

        JPanel box=new JPanel();

        box.setOpaque(false);

        box.setLayout(new BoxLayout(box,BoxLayout.Y_AXIS));

        JLabel l=new JLabel(label);

        l.setFont(new Font(FontManager.getDefaultFamily(),Font.PLAIN,9));

        l.setForeground(mutedText);

        l.setAlignmentX(1);

        value.setFont(new Font(FontManager.getDefaultFamily(),Font.BOLD,13));

        value.setForeground(accentText);

        value.setAlignmentX(1);

        box.add(l);

        box.add(value);

        return box;

    }

    /**
     * Builds the control rows, the progress row and the result table, and wires each toolbar
     * action; the open, properties and delete handlers are also reachable from the table's popup
     * menu.
     */
    private JPanel buildToolbarArea(){

        JPanel center=new JPanel(new BorderLayout(0,8));

        center.setOpaque(false);

        JPanel toolbar=new JPanel();

        toolbar.setOpaque(true);

        toolbar.setBackground(panelBackground);

        toolbar.setBorder(BorderFactory.createEmptyBorder(10,12,10,12));

        toolbar.setLayout(new BoxLayout(toolbar,BoxLayout.Y_AXIS));

        JPanel row1=new JPanel(new FlowLayout(FlowLayout.LEFT,7,0));

        row1.setOpaque(false);

        row1.add(label("Drive / Folder",mutedText));

        driveCombo.setPreferredSize(new Dimension(125,31));

        row1.add(driveCombo);

        JButton chooseFolder=button("Choose Folder",new Color(65,100,150));

        chooseFolder.addActionListener(e->chooseFolder());

        row1.add(chooseFolder);

        scanButton=button("Scan",scanButtonColor);

        scanButton.addActionListener(e->startScan());

        row1.add(scanButton);

        this.stopButton=button("■  Stop Scan",new Color(95,55,65));

        this.stopButton.setEnabled(false);

        this.stopButton.addActionListener(e->this.stopScan());

        row1.add(this.stopButton);

        JButton editTypes=button("Edit File Types",new Color(85,91,155));

        editTypes.addActionListener(e->addFileType());

        row1.add(editTypes);

        JButton open=button("Open Folder",new Color(45,120,105));

        open.addActionListener(e->openFolder());

        row1.add(open);

        JButton properties=button("Show Properties",new Color(104,82,145));

        properties.addActionListener(e->showProperties());

        row1.add(properties);

        JButton delete=button("Delete Selected",new Color(190,82,96));

        delete.addActionListener(e->deleteSelected());

        row1.add(delete);

        toolbar.add(row1);

        JPanel row2=new JPanel(new BorderLayout(8,0));

        row2.setOpaque(false);

        row2.add(label("File Type",mutedText),BorderLayout.WEST);

        typeCombo.setPreferredSize(new Dimension(150,28));

        row2.add(typeCombo,BorderLayout.CENTER);

        row2.add(label("Filter",mutedText),BorderLayout.EAST);

        searchField.setPreferredSize(new Dimension(260,28));

        searchField.setToolTipText("Search file name, extension or path");

        row2.add(searchField,BorderLayout.EAST);

        toolbar.add(row2);

        JPanel progressRow=new JPanel(new BorderLayout(8,0));

        progressRow.setOpaque(false);

        progressBar.setPreferredSize(new Dimension(0,7));

        progressBar.setStringPainted(false);

        progressBar.setIndeterminate(false);

        progressRow.add(progressBar,BorderLayout.CENTER);

        progressRow.add(statusLabel,BorderLayout.EAST);

        statusLabel.setForeground(mutedText);

        statusLabel.setFont(new Font(FontManager.getDefaultFamily(),Font.PLAIN,11));

        toolbar.add(progressRow);

        JPanel scanCountRow=new JPanel(new BorderLayout());

        scanCountRow.setOpaque(false);

        scannedCountLabel.setForeground(mutedText);

        scannedCountLabel.setFont(new Font(FontManager.getDefaultFamily(),Font.PLAIN,10));

        scanCountRow.add(scannedCountLabel,BorderLayout.WEST);

        toolbar.add(scanCountRow);

        center.add(toolbar,BorderLayout.NORTH);

        configureTable();

        center.add(new JScrollPane(resultTable),BorderLayout.CENTER);

        // Each kind of document change re-runs applyFilters, so the table filters live while the
        // user types.
        searchField.getDocument().addDocumentListener(new DocumentListener(){

            public void insertUpdate(DocumentEvent e){applyFilters();}

            public void removeUpdate(DocumentEvent e){applyFilters();}

            public void changedUpdate(DocumentEvent e){applyFilters();}

        });

        // Changing the type selection also re-filters at once, including types added later by
        // addFileType.
        typeCombo.addActionListener(e->applyFilters());

        return center;

    }

    private JLabel label(String text,Color color){
        JLabel l=new JLabel(text);
        l.setFont(new Font(FontManager.getDefaultFamily(),Font.PLAIN,11));
        l.setForeground(color);
        return l;
    }

    /**
     * Flat coloured button with white bold text; turning off focus painting hides the focus
     * outline.
     */
    private JButton button(String text,Color color){
        JButton button=new JButton(text);
        button.setForeground(Color.WHITE);
        button.setBackground(color);
        button.setFocusPainted(false);
        button.setFont(new Font(FontManager.getDefaultFamily(),Font.BOLD,11));
        button.setBorder(BorderFactory.createEmptyBorder(8,12,8,12));
        return button;
    }

    private void configureTable(){

        resultTable.setRowHeight(27);

        resultTable.setFont(new Font(FontManager.getDefaultFamily(),Font.PLAIN,11));

        resultTable.setForeground(lightText);

        resultTable.setBackground(new Color(3,13,24));

        resultTable.setGridColor(new Color(70,110,140,55));

        // The auto-created sorter is a TableRowSorter over tableModel, which applyFilters casts
        // and installs its RowFilter on.
        resultTable.setAutoCreateRowSorter(true);

        resultTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        resultTable.setAutoCreateRowSorter(true);

        // Preferred widths follow the column order of tableModel, with the widest for the full
        // path.
        int[] widths={100,230,90,110,600};

        for(int i=0;i<widths.length;i++)resultTable.getColumnModel().getColumn(i).setPreferredWidth(widths[i]);

        resultTable.setDefaultRenderer(Long.class,new DefaultTableCellRenderer(){

            public Component getTableCellRendererComponent(JTable table,Object value,boolean selected,boolean focus,int row,int column){

                // The cell still holds the raw byte count, so sorting stays numeric; only the
                // displayed text goes through formatSize, so 1536 shows as 1.50 KB.
                return super.getTableCellRendererComponent(table,formatSize(((Number)value).longValue()),selected,focus,row,column);

            }

        });

        JPopupMenu menu=new JPopupMenu();

        JMenuItem open=new JMenuItem("Open Folder");

        JMenuItem properties=new JMenuItem("Show Properties");

        JMenuItem delete=new JMenuItem("Delete Selected");

        open.addActionListener(e->openFolder());

        properties.addActionListener(e->showProperties());

        delete.addActionListener(e->deleteSelected());

        menu.add(open);
        menu.add(properties);
        menu.addSeparator();
        menu.add(delete);
        resultTable.setComponentPopupMenu(menu);

    }

    /**
     * Lists the file-system roots, one per drive on Windows and a single / on Unix-like systems;
     * the fallback entry keeps the combo from being empty if no roots are reported.
     */
    private void loadDrives(){
        driveCombo.removeAllItems();

        for(Path root:FileSystems.getDefault().getRootDirectories())driveCombo.addItem(root.toString());
        if(driveCombo.getItemCount()==0)driveCombo.addItem("C:\\");
    }

    /**
     * The chosen folder is appended to the drive list and selected, so the next scan starts there;
     * choosing the same folder twice adds a second identical entry.
     */
    private void chooseFolder(){
        JFileChooser chooser=new JFileChooser();
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

        if(chooser.showOpenDialog(this)==JFileChooser.APPROVE_OPTION){

            driveCombo.addItem(chooser.getSelectedFile().getAbsolutePath());

            driveCombo.setSelectedItem(chooser.getSelectedFile().getAbsolutePath());

        }

    }

    /**
     * Clears earlier rows and stats before the worker starts, so results from two scans never mix;
     * Scan stays disabled and Stop enabled until ScanWorker.done restores them.
     */
    private void startScan(){

        if(scanning)return;

        String location=String.valueOf(driveCombo.getSelectedItem());

        if(location==null||location.isBlank()){

            DialogStyler.showInformation(this,"Select a drive or folder first.");

            return;

        }

        scanning=true;

        tableModel.setRowCount(0);
        resetStats();
        progressBar.setValue(0);
        statusLabel.setText("Scanning…");
        // The worker is stored before execute, so stopScan can reach it as soon as Stop becomes
        // enabled.
        scanWorker=new ScanWorker(this,location);
        scanButton.setEnabled(false);
        stopButton.setEnabled(true);
        scanWorker.execute();

    }

    /**
     * cancel(true) interrupts the worker thread and marks it cancelled; ScanVisitor checks
     * isCancelled on each directory and file and ends the walk, and done then shows the stopped
     * status. Nothing happens when no scan is running.
     */
    private void stopScan(){

        if(scanWorker!=null&&!scanWorker.isDone()){

            statusLabel.setText("Stopping scan…");
            scanWorker.cancel(true);
        }

    }

    private void resetStats(){

        fileCountLabel.setText("0");
        totalSizeLabel.setText("0 B");
        videoSizeLabel.setText("0 B");
        imageSizeLabel.setText("0 B");
        audioSizeLabel.setText("0 B");
        scannedCountLabel.setText("0 files scanned");

    }

    /**
     * Rebuilds the row filter from the type combo and the search text; when both are set, a row
     * must pass both. The type test is an anchored, quoted regex on column 0, so Images matches
     * only rows whose Type is exactly Images. The search is a case-insensitive literal substring
     * on name, extension and path (columns 1, 2 and 4), so typing .mp4 matches that text with the
     * dot taken literally. With neither set, the filter is removed and all rows show.
     */
    final void applyFilters(){

        String text=searchField.getText().trim().toLowerCase(Locale.ROOT);

        String selected=String.valueOf(typeCombo.getSelectedItem());

        TableRowSorter<DefaultTableModel> sorter=(TableRowSorter<DefaultTableModel>)resultTable.getRowSorter();

        if(sorter==null)return;

        List<RowFilter<DefaultTableModel,Object>> filters=new ArrayList<>();

        if(!"All Files".equals(selected))filters.add(RowFilter.regexFilter("^"+Pattern.quote(selected)+"$",0));

        if(!text.isEmpty())filters.add(RowFilter.regexFilter("(?i)"+Pattern.quote(text),1,2,4));

        sorter.setRowFilter(filters.isEmpty()?null:RowFilter.andFilter(filters));

    }

    /**
     * Opens the selected entry in the system file browser: the entry itself if it is a directory,
     * otherwise its parent folder. Any exception from Desktop or from the path is shown in an
     * error dialog.
     */
    private void openFolder(){

        Path path=selectedPath();

        if(path==null){

            DialogStyler.showInformation(this,"Select a file first.");

            return;

        }

        try{

            Desktop.getDesktop().open(path.toFile().isDirectory()?path.toFile():path.getParent().toFile());

        }catch(Exception e){

            DialogStyler.showError(this,"Could not open the folder.\n\n"+e.getMessage());

        }

    }

    /**
     * Acts on the first selected row only. Where os.name lacks win, it opens the file with its
     * default application and ignores failures. On Windows it starts a hidden PowerShell that asks
     * the Shell.Application COM object for the parent folder, looks the file up by name and
     * invokes its properties verb.
     */
    private void showProperties(){

        Path path=selectedPath();

        if(path==null){

            DialogStyler.showInformation(this,"Select a file first.");

            return;

        }

        if(!System.getProperty("os.name").toLowerCase(Locale.ROOT).contains("win")){

            try{Desktop.getDesktop().open(path.toFile());}catch(Exception ignored){}

            return;

        }

        // Both parts of the path sit inside single-quoted PowerShell strings, so each passes
        // through escapeQuotes; they are split because ParseName looks a name up within the
        // NameSpace folder.
        String command="$s=New-Object -ComObject Shell.Application;"+"$f=$s.NameSpace('"+escapeQuotes(path.getParent().toString())+"').ParseName('"+escapeQuotes(path.getFileName().toString())+"');"+"$f.InvokeVerb('properties')";

        try{

            // The process is started and not waited on, so only a failure to launch it reaches the
            // catch.
            new ProcessBuilder("powershell.exe","-NoProfile","-WindowStyle","Hidden","-Command",command).start();

        }catch(Exception e){

            DialogStyler.showError(this,"Could not show properties.\n\n"+e.getMessage());

        }

    }

    // PowerShell treats the typographic single quotes like ' inside single-quoted strings; each is escaped by doubling
    private String escapeQuotes(String text){return text.replaceAll("(['\u2018\u2019\u201A\u201B])","$1$1");}

    /**
     * Returns the path of the first selected row, or null when nothing is selected. The view index
     * is converted because sorting and filtering reorder rows, so column 4 must be read from the
     * model row.
     */
    private Path selectedPath(){

        int row=resultTable.getSelectedRow();

        if(row<0)return null;

        int modelRow=resultTable.convertRowIndexToModel(row);

        return Paths.get(String.valueOf(tableModel.getValueAt(modelRow,4)));

    }

    /**
     * Deletes each selected file after a confirmation dialog but keeps its row, overwriting the
     * Path cell with a status marker. Rows are never removed here, so the model indexes stay valid
     * for the whole loop.
     */
    private void deleteSelected(){

        int[] rows=resultTable.getSelectedRows();

        if(rows.length==0){

            DialogStyler.showInformation(this,"Select one or more files to delete.");

            return;

        }

        if(DialogStyler.showTypedDialog(this,"Delete the selected files permanently?\nThis cannot be undone.","Rex Disk Files",JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE)!=JOptionPane.YES_OPTION)return;

        int deleted=0;

        long reclaimed=0;

        for(int row:rows){

            int modelRow=resultTable.convertRowIndexToModel(row);

            Path path=Paths.get(String.valueOf(tableModel.getValueAt(modelRow,4)));

            try{

                // The size is read before deleting, so it can be added to the reclaimed total. If
                // this call or the delete throws, for a file in use or already gone, the row is
                // marked skipped and nothing is counted.
                long size=Files.size(path);

                Files.deleteIfExists(path);

                deleted++;

                reclaimed+=size;

                tableModel.setValueAt("Deleted",modelRow,4);

            }catch(Exception e){

                tableModel.setValueAt("Skipped / in use",modelRow,4);

            }

        }

        // For example, selecting three 1 MB files where one is locked reports 2 deleted and 2.00
        // MB reclaimed.
        statusLabel.setText(deleted+" deleted");

        DialogStyler.showInformation(this,deleted+" file(s) deleted.\n"+formatSize(reclaimed)+" reclaimed.");

    }

    /**
     * Collects a type name and semicolon-separated extensions. Each extension is trimmed,
     * lowercased and stripped of one leading dot, so " .PNG" is stored as png under the given
     * name. Nothing is added when the dialog is cancelled or either field is blank. Extensions
     * already in the built-in map keep their built-in category, because categoryFor checks that
     * map first.
     */
    private void addFileType(){

        JTextField name=new JTextField();

        JTextField extensions=new JTextField();

        JPanel panel=new JPanel(new GridLayout(2,2,8,8));

        panel.add(new JLabel("Type name"));
        panel.add(name);
        panel.add(new JLabel("Extensions (jpg;png)"));
        panel.add(extensions);
        if(DialogStyler.confirmTyped(this,panel,"Add File Type",JOptionPane.OK_CANCEL_OPTION)==JOptionPane.OK_OPTION&&!name.getText().isBlank()&&!extensions.getText().isBlank()){

            for(String extension:extensions.getText().split(";"))customFileTypes.add(new FileTypeRule(name.getText().trim(),extension.trim().toLowerCase(Locale.ROOT).replaceFirst("^\\.","")));

            // A combo entry is added only when the combo does not already hold this type name.
            if(((DefaultComboBoxModel<String>)typeCombo.getModel()).getIndexOf(name.getText().trim())<0)typeCombo.addItem(name.getText().trim());

            DialogStyler.showInformation(this,"File type added. Scan again to include it.");

        }

    }

    /**
     * Expects the lowercase, dot-less form from extensionOf. It checks the built-in map first,
     * then custom rules in the order added, and falls back to Other Files; ScanVisitor calls it
     * for every file it visits.
     */
    final String categoryFor(String extension){

        if(extensionCategories.containsKey(extension))return extensionCategories.get(extension);

        for(FileTypeRule rule:customFileTypes)if(rule.extension.equals(extension))return rule.category;

        return "Other Files";

    }

    /**
     * Returns the lowercased text after the last dot. It returns (none) when there is no dot or
     * when the dot is the first character, as in .gitignore, or the last, as in "notes.";
     * Photo.Final.JPG gives jpg.
     */
    static String extensionOf(Path path){

        String name=path.getFileName().toString();

        int dot=name.lastIndexOf('.');

        return dot>0&&dot<name.length()-1?name.substring(dot+1).toLowerCase(Locale.ROOT):"(none)";

    }

    /**
     * Compares case-insensitively and is true for the Windows paging, hibernation and swap file
     * names. It is also true for paths containing the System Volume Information or WinSxS folder
     * between backslashes; ScanVisitor uses it to skip directory subtrees.
     */
    final boolean isSystemFile(Path p){

        String s=p.toString().toLowerCase(Locale.ROOT),n=p.getFileName().toString().toLowerCase(Locale.ROOT);

        return n.equals("pagefile.sys")||n.equals("hiberfil.sys")||n.equals("swapfile.sys")||s.contains("\\system volume information\\")||s.contains("\\winsxs\\");

    }

    /**
     * Below 1024 the exact byte count is shown. Otherwise the loop divides by 1024 until the value
     * drops below 1024 or reaches TB, with i counting divisions from -1. For example, 1536 divides
     * once to 1.5 with i=0, giving 1.50 KB, while 2048 TB stays in TB as 2048.00 TB. Locale.ROOT
     * keeps the decimal point a dot.
     */
    static String formatSize(long bytes){

        if(bytes<1024)return bytes+" B";

        double v=bytes;

        String[] units={"KB","MB","GB","TB"};

        int i=-1;

        for(;v>=1024&&i<units.length-1;v/=1024,i++);

        return String.format(Locale.ROOT,"%.2f %s",v,units[i]);

    }

    /**
     * One scanned file: built by ScanVisitor on the worker thread and turned into a table row by
     * ScanWorker.process.
     */
    static final class FileEntry{

        final String category;

        final String fileName;

        final String extension;

        final long size;

        final Path path;

        FileEntry(String category,String fileName,String extension,long size,Path path){

            this.category=category;this.fileName=fileName;this.extension=extension;this.size=size;this.path=path;

        }

    }

    /**
     * One user-defined extension mapping; addFileType creates one per listed extension, all
     * sharing the typed name.
     */
    private static final class FileTypeRule{

        final String category;

        final String extension;

        FileTypeRule(String category,String extension){this.category=category;this.extension=extension;}

    }

}
