/*
 * Shows USB storage insert and remove events from UsbEngine in a read-only table. The constructor
 * starts UsbEngine's monitor and a Swing timer that calls refresh one second after start and then
 * every five seconds, and it also calls refresh once directly. Each refresh calls
 * UsbEngine.pollDevices and recentEvents(300) on a SwingWorker, then replaces the table rows on
 * the event thread. The refreshing flag stops button clicks and timer ticks from starting a second
 * load while one is running. The timer stops once the panel is no longer displayable.
 */
package com.solbeza;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.util.Iterator;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;

public final class UsbHistoryPanel extends JPanel {
    private final DefaultTableModel historyModel = new DefaultTableModel(new Object[]{"Date / Time", "Event", "Device", "Manufacturer", "Status"}, 0) {
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };
    private final JLabel statusLabel = new JLabel("Starting USB activity monitor…");
    private final JButton refreshButton = new JButton("Refresh History");
    /**
     * While set, refresh returns without doing anything, so a tick or click during a slow load is
     * dropped rather than queued; done always clears it.
     */
    private boolean refreshing;
    private final Timer pollTimer;

    public UsbHistoryPanel() {
        this.setOpaque(false);
        this.setLayout(new BorderLayout(0, 12));
        this.setBorder(new EmptyBorder(20, 24, 20, 24));
        JLabel title = new JLabel("USB History");
        title.setFont(new Font(FontManager.getDefaultFamily(), Font.BOLD, 27));
        title.setForeground(new Color(235, 244, 252));
        JLabel subtitle = new JLabel("Recent USB storage insert/remove events. Monitoring runs while Rex Protection is open.");
        subtitle.setForeground(new Color(139, 164, 188));
        this.statusLabel.setForeground(new Color(73, 210, 255));
        JPanel labels = new JPanel();
        labels.setOpaque(false);
        labels.setLayout(new BoxLayout(labels, BoxLayout.Y_AXIS));
        labels.add(title);
        labels.add(Box.createVerticalStrut(5));
        labels.add(subtitle);
        labels.add(Box.createVerticalStrut(5));
        labels.add(this.statusLabel);
        this.refreshButton.addActionListener(event -> this.refresh());
        JPanel top = new JPanel(new BorderLayout());
        top.setOpaque(false);
        top.add(labels, "Center");
        top.add(this.refreshButton, "East");
        this.add(top, "North");
        JTable table = new JTable(this.historyModel);
        table.setRowHeight(24);
        table.setFillsViewportHeight(true);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        table.setBackground(new Color(3, 17, 30));
        table.setForeground(Color.WHITE);
        table.setGridColor(new Color(76, 126, 160, 70));
        table.getTableHeader().setReorderingAllowed(false);
        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        table.getColumnModel().getColumn(0).setPreferredWidth(145);
        table.getColumnModel().getColumn(1).setPreferredWidth(90);
        table.getColumnModel().getColumn(2).setPreferredWidth(220);
        table.getColumnModel().getColumn(3).setPreferredWidth(150);
        table.getColumnModel().getColumn(4).setPreferredWidth(90);
        this.add(scrollPane, "Center");
        UsbEngine.startMonitor();
        this.pollTimer = new Timer(5000, event -> this.refresh());
        // The first tick comes one second after start, then every five seconds after that.
        this.pollTimer.setInitialDelay(1000);
        this.pollTimer.start();
        // Stop polling once the panel is removed from a displayable hierarchy.
        this.addHierarchyListener((event) -> {
            if (!this.isDisplayable()) {
                this.pollTimer.stop();
            }
        });
        this.refresh();
    }

    private void refresh() {
        if (!this.refreshing) {
            this.refreshing = true;
            this.refreshButton.setEnabled(false);
            this.statusLabel.setText("Checking connected USB devices…");
            (new SwingWorker() {
                // Runs off the event thread, so the device poll and the event read do not block
                // the interface.
                protected List<UsbEngine.UsbEvent> loadEvents() {
                    UsbEngine.pollDevices();
                    return UsbEngine.recentEvents(300);
                }

                // get() rethrows any failure from loadEvents wrapped in an exception, whose
                // message goes to the status label. The table is cleared only after get succeeds,
                // so a failed load keeps the previous rows. The finally block re-enables
                // refreshing in every case.
                protected void done() {
                    try {
                        List<UsbEngine.UsbEvent> events = (List)this.get();
                        UsbHistoryPanel.this.historyModel.setRowCount(0);
                        Iterator<UsbEngine.UsbEvent> iterator = events.iterator();

                        while(iterator.hasNext()) {
                            UsbEngine.UsbEvent event = iterator.next();
                            UsbHistoryPanel.this.historyModel.addRow(new Object[]{event.timestamp, event.eventType, event.device, event.manufacturer, event.status});
                        }

                        UsbHistoryPanel.this.statusLabel.setText(events.size() + " recorded event(s). USB insertion/removal is polled every 5 seconds while this screen is open.");
                    } catch (Exception e) {
                        UsbHistoryPanel.this.statusLabel.setText("Could not read USB history: " + e.getMessage());
                    } finally {
                        UsbHistoryPanel.this.refreshing = false;
                        UsbHistoryPanel.this.refreshButton.setEnabled(true);
                    }

                }

                protected Object doInBackground() throws Exception {
                    return this.loadEvents();
                }
            }).execute();
        }

    }
}
