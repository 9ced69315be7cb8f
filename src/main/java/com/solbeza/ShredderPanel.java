/*
 * A Swing panel that queues files and folders, lets the user tick rows, and then overwrites and
 * deletes the ticked regular files on a background SwingWorker. The queue map is the shared state:
 * the table is rebuilt from it in insertion order, and table model rows are turned back into paths
 * by their position in its key set. startShredding expands ticked folders into their regular files
 * and hands each to shredFile. Results come back to the Swing thread through publish, process and
 * the progress property. stopShredding sets cancelRequested, which the folder walk and every write
 * loop check.
 */
package com.solbeza;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;

public final class ShredderPanel extends JPanel {
    private static final Color primaryText=new Color(235,244,252), mutedText=new Color(139,164,188), accentBlue=new Color(35,121,190), dangerRed=new Color(175,58,75), panelBackground=new Color(7,21,37,235);
    /**
     * Only column 0 is editable, and declaring it Boolean makes the table render and edit it as a
     * checkbox.
     */
    private final DefaultTableModel tableModel=new DefaultTableModel(new Object[]{"Select","File Name","Size","Location","Status"},0){public boolean isCellEditable(int r,int c){return c==0;}public Class<?> getColumnClass(int c){return c==0?Boolean.class:String.class;}};
    private final JTable fileTable=new JTable(tableModel);
    /**
     * Path to status text; insertion order is the table's row order, which startShredding,
     * removeSelected and process rely on when mapping rows to paths.
     */
    private final LinkedHashMap<Path,String> queue=new LinkedHashMap<>();
    private final JLabel countLabel=new JLabel("0 files"), sizeLabel=new JLabel("0 B"), statusLabel=new JLabel("Ready");
    private final JProgressBar progressBar=new JProgressBar();
    private final JComboBox<String> passCombo=new JComboBox<>(new String[]{"1 pass · Fast","3 passes · More time"});
    /**
     * Both are assigned in buildContent, so they are set once the constructor has run.
     */
    private JButton shredButton,stopButton;
    /**
     * Kept so a second start is ignored while a run is active and so Stop can cancel it.
     */
    private SwingWorker<Void,ShredResult> worker;
    /**
     * Written by the Swing thread in stopShredding and read by the worker thread between files,
     * directories and write chunks, hence atomic.
     */
    private final AtomicBoolean cancelRequested=new AtomicBoolean(false);
    /**
     * updateTotals runs last so the header labels show the empty-queue text before anything is
     * added.
     */
    public ShredderPanel(){setOpaque(false);setLayout(new BorderLayout(0,10));setBorder(BorderFactory.createEmptyBorder(20,28,30,28));add(buildHeader(),BorderLayout.NORTH);add(buildContent(),BorderLayout.CENTER);updateTotals();}
    private JPanel buildHeader(){JPanel h=new JPanel(new BorderLayout(12,0));h.setOpaque(false);JPanel text=new JPanel();text.setOpaque(false);text.setLayout(new BoxLayout(text,BoxLayout.Y_AXIS));JLabel title=new JLabel("File Shredder");title.setFont(new Font(FontManager.getDefaultFamily(),Font.BOLD,28));title.setForeground(primaryText);JLabel sub=new JLabel("Review selected files, then overwrite and delete them. This action cannot be undone.");sub.setFont(new Font(FontManager.getDefaultFamily(),Font.PLAIN,13));sub.setForeground(mutedText);text.add(title);text.add(Box.createVerticalStrut(4));text.add(sub);JPanel stats=new JPanel(new FlowLayout(FlowLayout.RIGHT,18,0));stats.setOpaque(false);stats.add(createStatCard("QUEUED FILES",countLabel));stats.add(createStatCard("TOTAL SIZE",sizeLabel));h.add(text,BorderLayout.CENTER);h.add(stats,BorderLayout.EAST);return h;}
    /**
     * Returns a StatCard so the whole card can be handed back typed as a JLabel; the value label
     * passed in is restyled and stays the caller's live field.
     */
    private JLabel createStatCard(String title,JLabel value){JPanel card=new JPanel();card.setOpaque(false);card.setLayout(new BoxLayout(card,BoxLayout.Y_AXIS));JLabel t=new JLabel(title);t.setFont(new Font(FontManager.getDefaultFamily(),Font.PLAIN,9));t.setForeground(mutedText);value.setFont(new Font(FontManager.getDefaultFamily(),Font.BOLD,14));value.setForeground(new Color(73,210,255));card.add(t);card.add(Box.createVerticalStrut(4));card.add(value);return new StatCard(card);}    
    /**
     * Select All and Select None write model cells directly, so the row sorter does not change
     * which rows they tick.
     */
    private JPanel buildContent(){JPanel c=new JPanel(new BorderLayout(0,8));c.setOpaque(false);JPanel top=new JPanel();top.setOpaque(true);top.setBackground(panelBackground);top.setBorder(BorderFactory.createEmptyBorder(12,12,10,12));top.setLayout(new BoxLayout(top,BoxLayout.Y_AXIS));JPanel actions=new JPanel(new FlowLayout(FlowLayout.LEFT,7,0));actions.setOpaque(false);JButton add=createButton("＋ Add Files",accentBlue);add.addActionListener(e->addFiles());JButton folder=createButton("＋ Add Folder",new Color(45,100,145));folder.addActionListener(e->addFolder());JButton confidentialFolder=createButton("Open Confidential Files Folder",new Color(61,91,125));confidentialFolder.addActionListener(e->openConfidentialFolder());JButton remove=createButton("Remove Selected",new Color(75,83,101));remove.addActionListener(e->removeSelected());JButton clear=createButton("Clear Queue",new Color(75,83,101));clear.addActionListener(e->{queue.clear();refreshTable();});JButton selectAll=createButton("Select All",new Color(54,103,139));selectAll.addActionListener(e->{for(int i=0;i<tableModel.getRowCount();i++)tableModel.setValueAt(Boolean.TRUE,i,0);});JButton selectNone=createButton("Select None",new Color(75,83,101));selectNone.addActionListener(e->{for(int i=0;i<tableModel.getRowCount();i++)tableModel.setValueAt(Boolean.FALSE,i,0);});actions.add(add);actions.add(folder);actions.add(confidentialFolder);actions.add(remove);actions.add(clear);actions.add(selectAll);actions.add(selectNone);actions.add(new JLabel("Overwrite:"));passCombo.setPreferredSize(new Dimension(155,30));actions.add(passCombo);top.add(actions);JLabel warning=new JLabel("Safety: shredding is irreversible. On SSD/NVMe, snapshots, backups or synced folders, overwrite cannot guarantee every copy is gone.");warning.setForeground(new Color(245,190,120));warning.setFont(new Font(FontManager.getDefaultFamily(),Font.PLAIN,11));warning.setBorder(BorderFactory.createEmptyBorder(10,2,4,2));top.add(warning);JPanel progress=new JPanel(new BorderLayout(8,0));progress.setOpaque(false);progressBar.setPreferredSize(new Dimension(0,8));progress.add(progressBar,BorderLayout.CENTER);statusLabel.setForeground(mutedText);statusLabel.setFont(new Font(FontManager.getDefaultFamily(),Font.PLAIN,11));progress.add(statusLabel,BorderLayout.EAST);top.add(progress);c.add(top,BorderLayout.NORTH);configureTable();JScrollPane scroll=new JScrollPane(fileTable);scroll.setBorder(BorderFactory.createLineBorder(new Color(70,110,140,75)));scroll.getViewport().setBackground(new Color(3,13,24));c.add(scroll,BorderLayout.CENTER);JPanel bottom=new JPanel(new FlowLayout(FlowLayout.RIGHT,8,0));bottom.setOpaque(false);stopButton=createButton("■ Stop",new Color(95,55,65));stopButton.setEnabled(false);stopButton.addActionListener(e->stopShredding());shredButton=createButton("Shred Selected Files",dangerRed);shredButton.addActionListener(e->startShredding());bottom.add(stopButton);bottom.add(shredButton);c.add(bottom,BorderLayout.SOUTH);return c;}
    private JButton createButton(String text,Color background){JButton b=new JButton(text);b.setForeground(Color.WHITE);b.setBackground(background);b.setFocusPainted(false);b.setFont(new Font(FontManager.getDefaultFamily(),Font.BOLD,11));b.setBorder(BorderFactory.createEmptyBorder(8,11,8,11));return b;}    
    /**
     * The five widths follow the column order declared in tableModel.
     */
    private void configureTable(){fileTable.setRowHeight(29);fileTable.setFont(new Font(FontManager.getDefaultFamily(),Font.PLAIN,11));fileTable.setForeground(primaryText);fileTable.setBackground(new Color(3,13,24));fileTable.setGridColor(new Color(70,110,140,55));fileTable.setAutoCreateRowSorter(true);fileTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);int[] w={55,230,100,600,140};for(int i=0;i<w.length;i++)fileTable.getColumnModel().getColumn(i).setPreferredWidth(w[i]);}
    private void addFiles(){JFileChooser chooser=new JFileChooser();chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);chooser.setMultiSelectionEnabled(true);if(chooser.showOpenDialog(this)==JFileChooser.APPROVE_OPTION)for(File f:chooser.getSelectedFiles())queuePath(f.toPath());}
    /**
     * A folder is queued as one entry; its contents are only listed when shredding starts.
     */
    private void addFolder(){JFileChooser chooser=new JFileChooser();chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);if(chooser.showOpenDialog(this)==JFileChooser.APPROVE_OPTION)queuePath(chooser.getSelectedFile().toPath());}    
    private void openConfidentialFolder(){try{Path p=getConfidentialDir();Files.createDirectories(p);if(Desktop.isDesktopSupported())Desktop.getDesktop().open(p.toFile());else DialogStyler.showMessage(this,"Folder created at:\n"+p);}catch(Exception e){DialogStyler.showError(this,"Could not open Confidential Files folder.\n"+e.getMessage());}}
    /**
     * Uses the Documents folder under the user's home when it exists, otherwise the home folder
     * itself.
     */
    private Path getConfidentialDir(){String userHome=System.getProperty("user.home");Path base=Paths.get(userHome,"Documents");if(!Files.isDirectory(base))base=Paths.get(userHome);return base.resolve("Harbor Shield").resolve("Confidential Files");}    
    /**
     * Paths are made absolute and normalized so the same file reached by two spellings maps to one
     * key. The existence test does not follow links, so a dangling link passes it and is then
     * refused as a link. putIfAbsent keeps the current status of an entry that is already queued.
     */
    private void queuePath(Path path){try{Path normalized=path.toAbsolutePath().normalize();if(!Files.exists(normalized,LinkOption.NOFOLLOW_LINKS)){DialogStyler.showInformation(this,"File or folder does not exist:\n"+normalized);return;}if(Files.isSymbolicLink(normalized)){DialogStyler.showInformation(this,"Symbolic links are not queued for shredding.");return;}queue.putIfAbsent(normalized,"Queued");refreshTable();}catch(Exception e){DialogStyler.showError(this,"Could not add item.\n"+e.getMessage());}}
    /**
     * Rebuilding clears every checkbox back to false and recomputes each size, walking folders
     * again.
     */
    private void refreshTable(){tableModel.setRowCount(0);for(Map.Entry<Path,String> entry:queue.entrySet()){Path p=entry.getKey();tableModel.addRow(new Object[]{Boolean.FALSE,p.getFileName()==null?p.toString():p.getFileName().toString(),formatSize(sizeOf(p)),p.toString(),entry.getValue()});}updateTotals();}
    /**
     * The path list is copied before any removal, so model indices keep pointing at the original
     * order. convertRowIndexToModel makes the selection correct under any sort.
     */
    private void removeSelected(){List<Path> paths=new ArrayList<>(queue.keySet());for(int row:fileTable.getSelectedRows()){int model=fileTable.convertRowIndexToModel(row);if(model>=0&&model<paths.size())queue.remove(paths.get(model));}refreshTable();}    
    /**
     * Folders count as one entry but contribute the full size of their regular files.
     */
    private void updateTotals(){long total=0;for(Path p:queue.keySet())total+=sizeOf(p);countLabel.setText(queue.size()+" files/folders");sizeLabel.setText(formatSize(total));}    
    /**
     * Model row i is matched to the i-th queue key, which holds because refreshTable adds rows in
     * queue order; view sorting does not matter as getValueAt reads model rows. Combo index 0
     * gives 1 pass, any other index gives 3.
     */
    private void startShredding(){if(worker!=null&&!worker.isDone())return;List<Path> selected=new ArrayList<>();for(int i=0;i<tableModel.getRowCount();i++)if(Boolean.TRUE.equals(tableModel.getValueAt(i,0)))selected.add(new ArrayList<>(queue.keySet()).get(i));if(selected.isEmpty()){DialogStyler.showInformation(this,"Select at least one queued file or folder first.");return;}int passes=passCombo.getSelectedIndex()==0?1:3;if(DialogStyler.showTypedDialog((Component)this,"Permanently overwrite and delete the selected file(s) using "+passes+" pass(es)?\n\nThis cannot be undone. Folder contents will be processed, but folder containers themselves will not be deleted. SSD/NVMe overwrite is best-effort only.","Confirm File Shredding",JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE)!=JOptionPane.YES_OPTION)return;
        cancelRequested.set(false);shredButton.setEnabled(false);stopButton.setEnabled(true);progressBar.setIndeterminate(true);statusLabel.setText("Preparing…");
        // The counters live in the worker so process and done can report them. A LinkedHashSet
        // keeps files in first-seen order and drops one reached both as a ticked file and inside a
        // ticked folder. preVisitDirectory ends the walk as soon as Stop is pressed.
        worker=new SwingWorker<Void,ShredResult>(){int processed=0,shredded=0,failed=0;protected Void doInBackground(){LinkedHashSet<Path> targets=new LinkedHashSet<>();for(Path p:selected){if(cancelRequested.get()||isCancelled())break;try{if(Files.isRegularFile(p,LinkOption.NOFOLLOW_LINKS)&&!Files.isSymbolicLink(p))targets.add(p);else if(Files.isDirectory(p,LinkOption.NOFOLLOW_LINKS))Files.walkFileTree(p,new SimpleFileVisitor<java.nio.file.Path>(){public FileVisitResult preVisitDirectory(java.nio.file.Path dir,java.nio.file.attribute.BasicFileAttributes attrs){return cancelRequested.get()?FileVisitResult.TERMINATE:FileVisitResult.CONTINUE;}
        // Unreadable entries are skipped rather than aborting the walk, and any exception for one
        // selection is ignored so the next selection is still walked.
        public FileVisitResult visitFile(java.nio.file.Path file,java.nio.file.attribute.BasicFileAttributes attrs){if(attrs.isRegularFile()&&!Files.isSymbolicLink(file))targets.add(file);return cancelRequested.get()?FileVisitResult.TERMINATE:FileVisitResult.CONTINUE;}public FileVisitResult visitFileFailed(java.nio.file.Path file,IOException exc){return FileVisitResult.CONTINUE;}});}catch(Exception ignored){}}
        // Progress is a percentage of the target count, computed in long to avoid overflow: 3 of 8
        // files done gives 300/8 = 37. Math.max guards the division when nothing was found. Each
        // outcome is published before the percentage is set.
        progressBar.setIndeterminate(false);progressBar.setMaximum(Math.max(1,targets.size()));int done=0;for(Path file:targets){if(cancelRequested.get()||isCancelled())break;boolean ok=shredFile(file,passes);processed++;done++;if(ok)shredded++;else failed++;publish(new ShredResult(file,ok?"Shredded":"Failed",ok));setProgress((int)((done*100L)/Math.max(1,targets.size())));}return null;}
        // Files found inside a queued folder are not yet keys, so put appends them; their index
        // then falls at or past the last table row and only entries that already had a row get
        // their Status cell updated.
        protected void process(List<ShredResult> chunks){for(ShredResult outcome:chunks){queue.put(outcome.path,outcome.status);int row=new ArrayList<>(queue.keySet()).indexOf(outcome.path);if(row>=0&&row<tableModel.getRowCount())tableModel.setValueAt(outcome.status,row,4);}statusLabel.setText("Processed "+processed+" file(s)");}
        // After Stop, worker.cancel makes get throw, so the catch sets the status text instead of
        // the summary. The finished dialog appears only when no stop was requested. The finally
        // block re-enables Shred whichever way the run ended.
        protected void done(){try{get();statusLabel.setText((cancelRequested.get()?"Stopped · ":"Complete · ")+shredded+" shredded · "+failed+" failed");if(!cancelRequested.get())DialogStyler.showTypedMessage(ShredderPanel.this,"Shredding finished.\nSuccessful: "+shredded+"\nFailed: "+failed+"\n\nThis is best-effort and does not guarantee removal of copies on SSD/NVMe, backups or snapshots.","File Shredder",JOptionPane.INFORMATION_MESSAGE);}
        catch(Exception ex){statusLabel.setText("Operation stopped/failed");}
        finally{shredButton.setEnabled(true);stopButton.setEnabled(false);progressBar.setIndeterminate(false);updateTotals();}}};
        // SwingWorker fires progress changes on the Swing thread with values from 0 to 100.
        worker.addPropertyChangeListener(evt->{if("progress".equals(evt.getPropertyName()))progressBar.setValue((Integer)evt.getNewValue());});
        worker.execute();
    }
    /* The first pass writes zeros, every further pass random bytes; the file is deleted afterwards. */
    private boolean shredFile(Path file,int passes){if(!Files.isRegularFile(file,LinkOption.NOFOLLOW_LINKS)||Files.isSymbolicLink(file))return false;try{long size=Files.size(file);if(size>0){byte[] buffer=new byte[1024*1024];for(int pass=0;pass<passes;pass++){if(cancelRequested.get()||Thread.currentThread().isInterrupted())return false;try(RandomAccessFile raf=new RandomAccessFile(file.toFile(),"rw")){raf.seek(0);Random random=new Random();long remaining=size;while(remaining>0){if(cancelRequested.get()||Thread.currentThread().isInterrupted())return false;int chunk=(int)Math.min(buffer.length,remaining);if(pass==0)Arrays.fill(buffer,0,chunk,(byte)0);else random.nextBytes(buffer);raf.write(buffer,0,chunk);remaining-=chunk;}raf.getFD().sync();}}}return Files.deleteIfExists(file);}catch(Exception e){return false;}}
    /**
     * The flag is set before cancel so the worker's checks stop it even between writes.
     * cancel(true) also interrupts the thread, which shredFile tests before each pass and chunk.
     */
    private void stopShredding(){cancelRequested.set(true);if(worker!=null&&!worker.isDone())worker.cancel(true);statusLabel.setText("Stopping…");}
    /**
     * Returns a regular file's own size, the summed size of regular files under a folder, and 0
     * for anything else or on any error. Entries that fail to be visited are skipped, not counted.
     */
    private long sizeOf(Path path){try{if(Files.isRegularFile(path,LinkOption.NOFOLLOW_LINKS))return Files.size(path);if(!Files.isDirectory(path,LinkOption.NOFOLLOW_LINKS))return 0;long[] total={0};Files.walkFileTree(path,new SimpleFileVisitor<java.nio.file.Path>(){public FileVisitResult visitFile(java.nio.file.Path file,java.nio.file.attribute.BasicFileAttributes attrs){if(attrs.isRegularFile())total[0]+=attrs.size();return FileVisitResult.CONTINUE;}
    public FileVisitResult visitFileFailed(java.nio.file.Path file,IOException exc){return FileVisitResult.CONTINUE;}});return total[0];}catch(Exception e){return 0;}}    
    /**
     * Divides by 1024 until the value drops below 1024 or the largest unit is reached: 1536 bytes
     * gives 1.50 KB, and anything from 1024^5 bytes upward stays in TB. Locale.ROOT fixes the
     * decimal point as a dot.
     */
    private String formatSize(long bytes){if(bytes<1024)return bytes+" B";double value=bytes;String[] units={"KB","MB","GB","TB"};int unit=-1;while(value>=1024&&unit<units.length-1){value/=1024;unit++;}return String.format(Locale.ROOT,"%.2f %s",value,units[unit]);}    
    /**
     * A JLabel holding the card panel, so createStatCard can return a JLabel. Its size comes from
     * the card, as the label UI alone would size an empty label at zero.
     */
    private static final class StatCard extends JLabel{StatCard(JPanel child){setLayout(new BorderLayout());add(child,BorderLayout.CENTER);}public Dimension getPreferredSize(){return getLayout().preferredLayoutSize(this);}}
    /**
     * Carries one file's path and outcome from the worker thread to process, where the status text
     * is written into the queue and the table.
     */
    private static final class ShredResult{final Path path;final String status;final boolean success;ShredResult(Path path,String status,boolean success){this.path=path;this.status=status;this.success=success;}}}
