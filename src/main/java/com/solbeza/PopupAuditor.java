/*
 * Logs the open and close of application windows, either through a window-event listener
 * registered once or through direct calls to recordOpen and recordClose. Each window's open
 * creates an entry in a concurrent map; the matching close removes it, and the two timestamps give
 * a duration. A counter tracks how many windows are open. Log lines are appended to a file on a
 * single background thread.
 */
package com.solbeza;

import java.awt.AWTEvent;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Global audit for the application's AWT/Swing windows. It records locally and never blocks the EDT.
 */
public final class PopupAuditor {
    /**
     * A single thread keeps log lines in submission order. Because it is a daemon thread, lines
     * still queued when the JVM exits may never be written.
     */
    private static final ExecutorService auditExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Rex-Popup-Audit");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * A window is counted as open exactly while it has an entry here.
     */
    private static final Map<Window, PopupEntry> openWindows = new ConcurrentHashMap<>();
    private static final AtomicInteger openWindowCount = new AtomicInteger();
    private static final AtomicBoolean started = new AtomicBoolean(false);

    private PopupAuditor() {
    }

    public static void install() {
        // compareAndSet makes repeated or concurrent install calls register the listener only
        // once.
        if (!started.compareAndSet(false, true)) return;
        Toolkit.getDefaultToolkit().addAWTEventListener(event -> {
            if (!(event instanceof WindowEvent windowEvent)) return;
            Window window = windowEvent.getWindow();
            if (windowEvent.getID() == WindowEvent.WINDOW_OPENED) {
                recordOpen(window, window.getClass().getSimpleName());
            } else if (windowEvent.getID() == WindowEvent.WINDOW_CLOSED) {
                recordClose(window, "window-closed");
            }
        }, AWTEvent.WINDOW_EVENT_MASK);
    }

    public static void recordOpen(Window window, String source) {
        if (window == null) return;
        String rawTitle = window instanceof Frame frame ? frame.getTitle() : window instanceof Dialog dialog ? dialog.getTitle() : window.getName();
        PopupEntry entry = new PopupEntry(UUID.randomUUID().toString(), windowTitle(rawTitle) + " " + source, System.nanoTime());
        // putIfAbsent means a window reported twice, for example by the listener and by a direct
        // call, is logged and counted once.
        if (openWindows.putIfAbsent(window, entry) == null) {
            writeLifecycle("OPEN", entry, "active=" + openWindowCount.incrementAndGet());
        }
    }

    public static void recordClose(Window window, String reason) {
        if (window == null) return;
        PopupEntry entry = openWindows.remove(window);
        if (entry != null) {
            // Only the logged figure is clamped at zero.
            int active = Math.max(0, openWindowCount.decrementAndGet());
            writeLifecycle("CLOSE", entry, "reason=" + reason + " durationMs=" + TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - entry.getStartNanos()) + " active=" + active);
        }
    }

    public static int getOpenWindowCount() { return openWindowCount.get(); }

    private static void writeLifecycle(String action, PopupEntry entry, String details) {
        auditExecutor.execute(() -> {
            try {
                // The directory is the LOCALAPPDATA environment value if set, otherwise user.home,
                // plus fixed subfolders. It is created if absent on every write.
                Path directory = Path.of(System.getenv().getOrDefault("LOCALAPPDATA", System.getProperty("user.home")), "ExampleVendor", "SolbeZa", "logs");
                Files.createDirectories(directory);
                // '|' separates fields, so it is replaced inside the title to keep each line
                // splittable into five fields.
                String safeTitle = entry.getTitle().replace('|', '/');
                String line = Instant.now() + " | " + action + " | " + entry.getId() + " | " + safeTitle + " | " + details + System.lineSeparator();
                Files.writeString(directory.resolve("popup-lifecycle.log"), line, StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException ignored) {
                // Audit must never affect application behavior.
            }
        });
    }

    /**
     * A null title is logged under a default label.
     */
    private static String windowTitle(String windowName) {
        if (windowName == null) return "Rex Popup";
        return windowName.replace('|', '/');
    }

    private record PopupEntry(String id, String title, long startNanos) {
        public String getId() { return id; }
        public String getTitle() { return title; }
        public long getStartNanos() { return startNanos; }
    }
}
