/*
 * Runs a scan on a SwingWorker background thread and feeds the results into DiskFilesPanel on the
 * event thread. doInBackground walks the tree with ScanVisitor, whose publishEntry calls queue
 * entries. process appends each batch to the table and refreshes the header from the running
 * counters. done reports the outcome and re-enables Scan.
 */
package com.solbeza;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CancellationException;

import javax.swing.SwingWorker;

class ScanWorker extends SwingWorker<Void,DiskFilesPanel.FileEntry>{

    /**
     * Running totals, written by ScanVisitor during the walk and shown through updateStats.
     */
    long fileCount=0,totalSize=0,videoSize=0,imageSize=0,audioSize=0,startTime;

    int skippedCount;

    final String folderPath;

    final DiskFilesPanel panel;

    ScanWorker(DiskFilesPanel panel,String folderPath){

        startTime=System.currentTimeMillis();

        this.panel=panel;

        this.folderPath=folderPath;

    }

    protected Void scanFiles(){

        Path root=Paths.get(folderPath).toAbsolutePath().normalize();

        try{

            // A missing root, or one that is not a directory, fails here; the wrapping
            // RuntimeException makes get in done throw, which shows Scan failed and an error
            // dialog.
            if(!Files.isDirectory(root))throw new IOException("Folder is not accessible: "+root);

            Files.walkFileTree(root,new ScanVisitor(this,root));

            return null;

        }catch(Exception e){

            throw new RuntimeException(e);

        }

    }

    final void publishEntry(DiskFilesPanel.FileEntry entry){

        publish(entry);

    }

    @Override

    protected void process(List<DiskFilesPanel.FileEntry> entries){

        for(DiskFilesPanel.FileEntry e:entries)panel.tableModel.addRow(new Object[]{e.category,e.fileName,e.extension,e.size,e.path.toString()});

        updateStats(fileCount,totalSize,videoSize,imageSize,audioSize);

    }

    @Override

    protected void done(){

        try{

            if(isCancelled()){

                panel.statusLabel.setText("Scan stopped by user");

                return;

            }

            get();

            updateStats(fileCount,totalSize,videoSize,imageSize,audioSize);

            panel.progressBar.setValue(100);

            // Elapsed time is shown in whole seconds with a minimum of one, so a 450 ms scan
            // reports 1s.
            panel.statusLabel.setText("Scan complete · "+Math.max(1,(System.currentTimeMillis()-startTime)/1000)+"s · "+skippedCount+" skipped");

            panel.scannedCountLabel.setText(fileCount+" files scanned");

            // Applies the current type and search filter to the finished table.
            panel.applyFilters();

        }catch(CancellationException c){

            panel.statusLabel.setText("Scan stopped by user");

        }catch(Exception e){

            panel.statusLabel.setText("Scan failed");

            DialogStyler.showError(panel,"Disk Files scan failed.\n\n"+(e.getCause()!=null?e.getCause().getMessage():e.getMessage()));

        }finally{

            // Runs on every outcome, including the early return after cancelling, so a new scan
            // can always start.
            panel.scanning=false;

            panel.scanButton.setEnabled(true);

            panel.stopButton.setEnabled(false);

        }

    }

    private void updateStats(long count,long total,long video,long image,long audio){

        panel.fileCountLabel.setText(Long.toString(count));

        panel.totalSizeLabel.setText(DiskFilesPanel.formatSize(total));

        panel.videoSizeLabel.setText(DiskFilesPanel.formatSize(video));

        panel.imageSizeLabel.setText(DiskFilesPanel.formatSize(image));

        panel.audioSizeLabel.setText(DiskFilesPanel.formatSize(audio));

        panel.scannedCountLabel.setText(count+" files scanned");

        panel.statusLabel.setText("Scanning… "+count);

        // The bar stays indeterminate only until the first file; after that, 2345 files set it to
        // 2345 % 1000 / 10 = 34.
        panel.progressBar.setIndeterminate(count==0);

        // the total is unknown, so the bar only cycles with the file count
        if(count>0)panel.progressBar.setValue((int)Math.min(99,count%1000/10));

    }

    @Override

    protected Void doInBackground()throws Exception{return scanFiles();}

}
