/*
 * Builds a screen with a bold title and a muted subtitle stacked at the top and a tabbed pane
 * filling the rest, holding a task panel and a notes panel.
 */
package com.solbeza;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

/**
 * Shows the task and note panels together in one tabbed view.
 */
public final class TasksAndNotesPanel extends JPanel {
    public TasksAndNotesPanel() {
        // Left transparent so the enclosing container's background shows behind the header and
        // tabs.
        setOpaque(false);
        setLayout(new BorderLayout(0, 10));
        setBorder(new EmptyBorder(8, 10, 12, 10));

        JPanel header = new JPanel();
        header.setOpaque(false);
        header.setLayout(new BoxLayout(header, BoxLayout.Y_AXIS));

        JLabel title = new JLabel("Tasks & Notes");
        title.setForeground(new Color(242, 247, 255));
        title.setFont(FontManager.defaultFont(Font.BOLD, 25));

        JLabel subtitle = new JLabel("Manage your tasks, notes, priorities and work details in one place.");
        subtitle.setForeground(new Color(155, 190, 225));
        subtitle.setFont(FontManager.defaultFont(Font.PLAIN, 12));

        header.add(title);
        header.add(Box.createVerticalStrut(4));
        header.add(subtitle);
        add(header, BorderLayout.NORTH);

        JTabbedPane tabs = new JTabbedPane();
        tabs.setFont(FontManager.defaultFont(Font.BOLD, 12));
        tabs.setUI(new GlassStyle.GlassTabbedPaneUI());
        tabs.setOpaque(false);
        tabs.setBackground(new Color(7, 18, 43));
        tabs.setForeground(new Color(235, 244, 255));
        tabs.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0));
        // Each tab gets a new panel instance created when this panel is constructed.
        tabs.addTab("Tasks", new TaskTrackerPanel());
        tabs.addTab("Notes", new NotesPlannerPanel());
        // These colors replace the pair set just after the UI was installed, so they are the ones
        // in effect.
        tabs.setBackground(new Color(10, 28, 54));
        tabs.setForeground(new Color(235, 243, 252));
        add(tabs, BorderLayout.CENTER);
    }
}
