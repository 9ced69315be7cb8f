/*
 * Lists the root paths of drive letters on USB-attached or removable disks by running a PowerShell
 * query and validating its output. The script gathers letters from three independent queries, each
 * wrapped so that a failure in one does not stop the others, then trims, uppercases, filters and
 * deduplicates them. Java re-checks each line and keeps only letters whose root is an existing
 * directory.
 */
package com.solbeza;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

/**
 * Finds the root paths of connected USB drives on Windows.
 */
public final class UsbDrives {
    private UsbDrives() {
    }

    public static List<Path> findUsbDrives() throws IOException, InterruptedException {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        // Any operating system whose name lacks "win" gets an empty list without starting a
        // process.
        if (!os.contains("win")) return List.of();

        String script = "$ErrorActionPreference='SilentlyContinue'; "
                + "$letters=@(); "
                + "try { $disks=@(Get-Disk | Where-Object { $_.BusType -eq 'USB' }); foreach($disk in $disks){ Get-Partition -DiskNumber $disk.Number | Get-Volume | Where-Object { $_.DriveLetter } | ForEach-Object { $letters += ([string]$_.DriveLetter + ':') } } } catch {}; "
                + "try { Get-CimInstance Win32_LogicalDisk -Filter 'DriveType=2' | ForEach-Object { $letters += [string]$_.DeviceID } } catch {}; "
                + "try { Get-CimInstance Win32_DiskDrive | Where-Object { $_.InterfaceType -eq 'USB' -or $_.PNPDeviceID -like 'USBSTOR*' } | ForEach-Object { $disk=$_; Get-CimAssociatedInstance -InputObject $disk -Association Win32_DiskDriveToDiskPartition | ForEach-Object { Get-CimAssociatedInstance -InputObject $_ -Association Win32_LogicalDiskToPartition | ForEach-Object { $letters += [string]$_.DeviceID } } } } catch {}; "
                + "$letters | ForEach-Object { ([string]$_).Trim().ToUpperInvariant() } | Where-Object { $_ -match '^[A-Z]:$' } | Sort-Object -Unique";

        Process p = new ProcessBuilder(
                "powershell.exe",
                "-NoLogo",
                "-NoProfile",
                "-NonInteractive",
                "-ExecutionPolicy",
                "Bypass",
                "-Command",
                script)
                .redirectErrorStream(true)
                .start();
        // A separate thread drains the merged output while the process runs, so the process cannot
        // stall on a full pipe; as a daemon thread it does not keep the JVM alive.
        ByteArrayOutputStream capture = new ByteArrayOutputStream();
        Thread reader = new Thread(() -> {
            try (InputStream input = p.getInputStream()) {
                input.transferTo(capture);
            } catch (IOException ignored) {
            }
        }, "Rex-USB-Discovery-Output");
        reader.setDaemon(true);
        reader.start();
        // The process gets 12 seconds; past that it is killed and the call fails with an
        // IOException instead of returning a partial list.
        if (!p.waitFor(12, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new IOException("USB volume discovery timed out.");
        }
        // Waits up to 1.5 s for the reader to finish copying output that is still buffered after
        // the process exits.
        reader.join(1500L);

        String output = capture.toString(StandardCharsets.UTF_8);
        TreeSet<String> roots = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        // Error output is merged into the same stream, so only lines that are exactly a letter and
        // a colon survive; the case-insensitive TreeSet removes duplicates and sorts them, e.g.
        // "e:" becomes "E:".
        for (String line : output.split("\\R")) {
            String letter = line.trim().toUpperCase(Locale.ROOT);
            if (letter.matches("[A-Z]:")) roots.add(letter);
        }

        List<Path> drives = new ArrayList<>();
        for (String letter : roots) {
            Path root = Paths.get(letter + "\\");
            // A letter whose root is not a readable directory, such as a removable drive with no
            // media present, is dropped.
            if (Files.isDirectory(root)) drives.add(root);
        }
        return drives;
    }
}
