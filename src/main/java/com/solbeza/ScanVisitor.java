/*
 * Walks a directory tree for ScanWorker, turning each regular file into a FileEntry, adding it to
 * the worker's counters and publishing it. Directories flagged by isSystemFile are skipped, except
 * the scan root. Files that fail count as skipped instead of stopping the walk. Each callback
 * checks for cancellation first, so Stop ends the walk at the next directory or file.
 */
package com.solbeza;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

class ScanVisitor extends SimpleFileVisitor<Path>{

    final Path rootPath;

    final ScanWorker worker;

    ScanVisitor(ScanWorker worker,Path rootPath){

        this.worker=worker;this.rootPath=rootPath;

    }

    @Override

    public FileVisitResult preVisitDirectory(Path dir,BasicFileAttributes attrs){

        if(worker.isCancelled())return FileVisitResult.TERMINATE;

        // The root is always entered, even if it matches a system path.
        return dir.equals(rootPath)||!worker.panel.isSystemFile(dir)?FileVisitResult.CONTINUE:FileVisitResult.SKIP_SUBTREE;

    }

    @Override

    public FileVisitResult visitFile(Path file,BasicFileAttributes attrs){

        if(worker.isCancelled())return FileVisitResult.TERMINATE;

        if(!attrs.isRegularFile())return FileVisitResult.CONTINUE;

        try{

            long size=Files.size(file);

            String extension=DiskFilesPanel.extensionOf(file);

            String category=worker.panel.categoryFor(extension);

            DiskFilesPanel.FileEntry entry=new DiskFilesPanel.FileEntry(category,file.getFileName().toString(),extension,size,file);

            // Counters grow before publishing, so the totals that process shows already include
            // this file.
            worker.fileCount++;worker.totalSize+=size;

            if("Videos".equals(category))worker.videoSize+=size;

            if("Images".equals(category))worker.imageSize+=size;

            if("Audio".equals(category))worker.audioSize+=size;

            worker.publishEntry(entry);

        }catch(Exception e){worker.skippedCount++;}

        return FileVisitResult.CONTINUE;

    }

    @Override

    public FileVisitResult visitFileFailed(Path file,IOException e){worker.skippedCount++;return FileVisitResult.CONTINUE;}

}
