package com.solbeza;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * USB mass-storage policy and insert/remove history on Windows. The policy is the USBSTOR
 * service's Start value: 4 keeps mass-storage drivers from loading, 3 lets them load on demand.
 * Off Windows every job answers at once without starting a process.
 */
public final class UsbEngine {
    /**
     * UNKNOWN stands for any state other than a confirmed Start of 4 or 3, so a failed read is
     * never taken for either policy.
     */
    enum PolicyState { BLOCKED, UNBLOCKED, UNKNOWN }

    /**
     * Fields, not a record: UsbBlockerPanel reads .success and .message.
     */
    static final class UsbStatus {
        final boolean success;
        final String message;

        UsbStatus(boolean success, String message) {
            this.success = success;
            this.message = message;
        }
    }

    static final class UsbEvent {
        /**
         * eventType is "Inserted" or "Removed", paired with status "Connected" or "Disconnected".
         * The timestamp has one-second resolution.
         */
        final String timestamp, eventType, device, manufacturer, status;

        UsbEvent(String timestamp, String eventType, String device, String manufacturer, String status) {
            this.timestamp = timestamp;
            this.eventType = eventType;
            this.device = device;
            this.manufacturer = manufacturer;
            this.status = status;
        }
    }

    private static final String USBSTOR_KEY = "HKLM\\SYSTEM\\CurrentControlSet\\Services\\USBSTOR";
    /**
     * Set once and never cleared, so the baseline thread starts at most once per run.
     */
    private static final AtomicBoolean monitorStarted = new AtomicBoolean();
    /**
     * Device id to {name, manufacturer}; null until the baseline is taken. Guarded by the class
     * lock, like events.
     */
    private static Map<String, String[]> snapshot;
    /**
     * Newest first.
     */
    private static final List<UsbEvent> events = new ArrayList<>();

    private UsbEngine() {
    }

    private static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
    }

    /**
     * Writes Start through PowerShellRunner, which asks for elevation, and reports success only
     * when a fresh read shows the requested state: a zero exit code alone is not trusted.
     */
    static UsbStatus setStorageBlocked(boolean block) {
        if (!isWindows()) return new UsbStatus(false, "USB storage blocking is available on Windows only.");
        PolicyState wanted = block ? PolicyState.BLOCKED : PolicyState.UNBLOCKED;
        String script = "$ErrorActionPreference='Stop';"
                + "Set-ItemProperty -LiteralPath 'HKLM:\\SYSTEM\\CurrentControlSet\\Services\\USBSTOR' -Name Start -Type DWord -Value " + (block ? 4 : 3);
        try {
            int exitCode = PowerShellRunner.runPowerShell(script, "rex-usb-", 30L);
            if (exitCode != 0) {
                return new UsbStatus(false, "USB storage policy change failed (PowerShell exit " + exitCode + "). "
                        + PowerShellRunner.getLastError());
            }
        } catch (Exception exception) {
            return new UsbStatus(false, "USB storage policy change failed: " + exception.getMessage());
        }
        if (readPolicyState() != wanted) return new UsbStatus(false, "Windows did not confirm the USB storage policy change.");
        return new UsbStatus(true, block ? "USB storage blocked and verified." : "USB storage allowed and verified.");
    }

    /**
     * A missing value, a failed or timed-out query and any other Start value read as UNKNOWN.
     */
    static PolicyState readPolicyState() {
        if (!isWindows()) return PolicyState.UNKNOWN;
        try {
            Process process = new ProcessBuilder("reg.exe", "query", USBSTOR_KEY, "/v", "Start").redirectErrorStream(true).start();
            // The process is killed on timeout so a stalled reg.exe does not linger, and the
            // result is UNKNOWN.
            if (!process.waitFor(8, TimeUnit.SECONDS)) { process.destroyForcibly(); return PolicyState.UNKNOWN; }
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // reg.exe prints the value as "    Start    REG_DWORD    0x4".
            Matcher matcher = Pattern.compile("Start\\s+REG_DWORD\\s+0x([0-9a-fA-F]+)").matcher(output);
            // exitValue is safe to call here because waitFor returned true.
            if (process.exitValue() != 0 || !matcher.find()) return PolicyState.UNKNOWN;
            // The capture is hex, so "0x4" gives 4. A value too large for an int, such as
            // 0xFFFFFFFF, throws and ends as UNKNOWN.
            int start = Integer.parseInt(matcher.group(1), 16);
            return start == 4 ? PolicyState.BLOCKED : start == 3 ? PolicyState.UNBLOCKED : PolicyState.UNKNOWN;
        } catch (Exception exception) {
            return PolicyState.UNKNOWN;
        }
    }

    static int countStorageDevices() {
        Map<String, String[]> devices = listStorageDevices();
        // A failed listing also counts as 0, the same as no drives.
        return devices == null ? 0 : devices.size();
    }

    /**
     * Takes the baseline on its own thread, once, so the event thread never waits for PowerShell
     * and drives present at start are not reported as inserted.
     */
    static void startMonitor() {
        if (!monitorStarted.compareAndSet(false, true)) return;
        Thread thread = new Thread(() -> {
            // This uses the same lock as pollDevices. The null check keeps a baseline that a poll
            // has already set.
            synchronized (UsbEngine.class) {
                if (snapshot == null) snapshot = listStorageDevices();
            }
        }, "Rex-USB-Monitor");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * A failed listing records nothing, so a PowerShell hiccup never shows as every device being
     * removed and inserted again.
     */
    static synchronized void pollDevices() {
        Map<String, String[]> current = listStorageDevices();
        if (current == null) return;
        // With no baseline yet, the first good listing becomes the baseline and records no events.
        if (snapshot != null) {
            String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            for (Map.Entry<String, String[]> device : current.entrySet()) {
                // Inserting at index 0 keeps the list newest first. Removals from the same poll
                // end up above its insertions.
                if (!snapshot.containsKey(device.getKey())) events.add(0, new UsbEvent(now, "Inserted", device.getValue()[0], device.getValue()[1], "Connected"));
            }
            for (Map.Entry<String, String[]> device : snapshot.entrySet()) {
                if (!current.containsKey(device.getKey())) events.add(0, new UsbEvent(now, "Removed", device.getValue()[0], device.getValue()[1], "Disconnected"));
            }
        }
        snapshot = current;
    }

    static synchronized List<UsbEvent> recentEvents(int limit) {
        // The limit is clamped to 0..size, so a negative limit gives an empty list. The copy lets
        // callers read it without holding the lock.
        return new ArrayList<>(events.subList(0, Math.max(0, Math.min(limit, events.size()))));
    }

    /**
     * Connected USB disk drives, with the USBSTOR filter UsbDrives uses; empty off Windows, null
     * when the query fails.
     */
    private static Map<String, String[]> listStorageDevices() {
        Map<String, String[]> devices = new LinkedHashMap<>();
        if (!isWindows()) return devices;
        // The REXUSB| prefix lets the parser skip warnings and other stray lines on the merged
        // output.
        String script = "Get-CimInstance Win32_DiskDrive | Where-Object { $_.InterfaceType -eq 'USB' -or $_.PNPDeviceID -like 'USBSTOR*' } | "
                + "ForEach-Object { 'REXUSB|' + $_.PNPDeviceID + '|' + $_.Model + '|' + $_.Manufacturer }";
        try {
            Process process = new ProcessBuilder(PowerShellRunner.findPowerShell(), "-NoLogo", "-NoProfile", "-NonInteractive",
                    "-ExecutionPolicy", "Bypass", "-Command", script).redirectErrorStream(true).start();
            if (!process.waitFor(12, TimeUnit.SECONDS)) { process.destroyForcibly(); return null; }
            if (process.exitValue() != 0) return null;
            for (String line : new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split("\\R")) {
                if (!line.startsWith("REXUSB|")) continue;
                // With limit 4, any further pipes stay inside the manufacturer part.
                String[] parts = line.split("\\|", 4);
                if (parts.length < 4 || parts[1].isBlank()) continue;
                // A blank model falls back to the device id.
                String name = parts[2].isBlank() ? parts[1] : parts[2].trim();
                // The key is trimmed. A repeated id keeps the name and manufacturer from its last
                // line.
                devices.put(parts[1].trim(), new String[]{name, parts[3].trim()});
            }
            return devices;
        } catch (Exception exception) {
            return null;
        }
    }
}
