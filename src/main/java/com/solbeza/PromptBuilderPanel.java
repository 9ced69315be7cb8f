/*
 * Builds a Swing panel where the user fills a form and composes a structured text prompt from it.
 * The user can then extend or keyword-check that prompt, copy it to the clipboard, or insert it
 * into a database table. The form fields feed buildPrompt, which writes into the editable result
 * area. Improve, quality check, copy and save all read that area's current text rather than the
 * form, so manual edits count. The ten colour fields are shared state that setLightMode swaps as a
 * set. Builders tag components with client properties, and applyTheme walks the whole component
 * tree and uses those tags to restyle each component with the current palette.
 */
package com.solbeza;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.text.JTextComponent;

public final class PromptBuilderPanel extends JPanel {
    /**
     * The palette fields start with the dark values, which setLightMode(false) reassigns
     * identically. Builders and applyTheme read whichever palette was assigned last, so a theme
     * switch only takes effect through applyTheme's walk.
     */
    private Color background = new Color(4, 10, 20);
    private Color cardColor = new Color(7, 21, 37, 235);
    private Color textColor = new Color(235, 244, 252);
    private Color mutedColor = new Color(139, 164, 188);
    private Color accentColor = new Color(73, 210, 255);
    private Color primaryColor = new Color(35, 121, 190);
    private Color borderColor = new Color(104, 176, 219, 65);
    private Color fieldColor = new Color(8, 24, 41);
    private Color selectionColor = new Color(35, 121, 190);
    private Color buttonColor = new Color(8, 24, 41);
    /**
     * Holds the last setLightMode argument. createTextAreaField and applyTheme pass it to
     * UiSupport.styleScrollBars so scroll bars follow the current palette.
     */
    private boolean lightMode;
    private JPanel promptPanel;
    private JPanel resultPanel;
    private JScrollPane formScroll;
    private JScrollPane resultScroll;
    private JSplitPane splitPane;

    /**
     * Form inputs read by buildPrompt, filled by loadExample and emptied by clearForm.
     */
    private final JTextField subjectField = new JTextField();
    /**
     * clearForm restores index 0 of this box, and of the platform and language boxes.
     */
    private final JComboBox<String> categoryBox = new JComboBox<>(new String[] {
            "General Purpose", "Business & Marketing", "Writing & Content", "Coding & Software",
            "Research & Analysis", "Education & Learning", "Privacy & Security", "Customer Support", "Data & Reporting"
    });
    private final JComboBox<String> platformBox = new JComboBox<>(new String[] {
            "ChatGPT", "Google Gemini", "Claude", "Microsoft Copilot", "DeepSeek", "Perplexity", "Other / Platform-neutral"
    });
    private final JComboBox<String> languageBox = new JComboBox<>(new String[] {
            "Bangla", "English", "Bangla + English", "Other Unicode language"
    });
    /**
     * clearForm selects index 1 here, the middle entry, rather than the first.
     */
    private final JComboBox<String> detailBox = new JComboBox<>(new String[] {
            "Concise", "Detailed & Structured", "Expert / Step-by-step"
    });
    private final JTextField roleField = new JTextField();
    private final JTextArea objectiveArea = new JTextArea(3, 40);
    private final JTextArea contextArea = new JTextArea(3, 40);
    private final JTextArea inputArea = new JTextArea(2, 40);
    private final JTextArea constraintsArea = new JTextArea(2, 40);
    private final JTextArea outputFormatArea = new JTextArea(2, 40);
    /**
     * Holds the generated prompt and stays editable. Improve, check, copy and save read its
     * current text, including any hand edits, instead of regenerating from the form.
     */
    private final JTextArea resultArea = new JTextArea(10, 50);
    /**
     * The three boxes start selected, and each selected box adds one line to the RESPONSE
     * PREFERENCES section. clearForm leaves them as they are.
     */
    private final JCheckBox examplesCheck = new JCheckBox("Ask for examples when useful", true);
    private final JCheckBox assumptionsCheck = new JCheckBox("State assumptions and missing information", true);
    private final JCheckBox privacyCheck = new JCheckBox("Respect privacy, security and factual limits", true);
    /**
     * Built directly rather than through createLabel, so the constructor sets by hand the client
     * properties that applyTheme reads for labels.
     */
    private final JLabel statusLabel = new JLabel("Ready · Local-first prompt builder · No external AI API is called.");
    /**
     * Last text that buildPrompt or improvePrompt wrote into the result area; clearForm resets it
     * to empty.
     */
    private String generatedPrompt = "";

    /**
     * Assembles header, scrolling form and result card into a split pane, then calls
     * setLightMode(false) last. That call has to come after the tree is complete, because its
     * applyTheme pass styles only components already added.
     */
    public PromptBuilderPanel() {
        setOpaque(false);
        setLayout(new BorderLayout(0, 12));
        setBorder(new EmptyBorder(16, 20, 20, 20));
        add(createHeader(), BorderLayout.NORTH);

        JPanel form = createFormPanel();
        // The horizontal bar is never shown. ScrollablePanel tracks the viewport width, so the
        // form rows narrow and wrap instead of scrolling sideways.
        formScroll = new JScrollPane(form, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        formScroll.setPreferredSize(new Dimension(390, 460));
        formScroll.setMinimumSize(new Dimension(270, 300));
        formScroll.setBorder(null);
        formScroll.setOpaque(false);
        formScroll.getViewport().setOpaque(false);
        // Scroll-bar steps: 18 pixels per unit step and 100 pixels per block step on the form's
        // vertical bar.
        formScroll.getVerticalScrollBar().setUnitIncrement(18);
        formScroll.getVerticalScrollBar().setBlockIncrement(100);
        formScroll.setWheelScrollingEnabled(true);

        resultPanel = createResultPanel();
        resultPanel.setMinimumSize(new Dimension(260, 300));

        splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, formScroll, resultPanel);
        // When the split pane grows, 46% of the extra width goes to the form side. For example,
        // 100 extra pixels give 46 to the form and 54 to the result card.
        splitPane.setResizeWeight(0.46);
        splitPane.setContinuousLayout(true);
        splitPane.setDividerSize(7);
        splitPane.setOneTouchExpandable(false);
        splitPane.setBorder(null);
        splitPane.setOpaque(false);
        splitPane.setBackground(background);
        // The children's minimum widths, 270 for the form and 260 for the results plus the 7-pixel
        // divider, add up to 537, which fits inside the 560-pixel minimum set below.
        splitPane.setPreferredSize(new Dimension(820, 460));
        splitPane.setMinimumSize(new Dimension(560, 330));
        add(splitPane, BorderLayout.CENTER);

        // These tags let applyTheme recompute the status label's font at 11 point plain and colour
        // it with the muted role.
        statusLabel.putClientProperty("rexPromptFontSize", 11);
        statusLabel.putClientProperty("rexPromptFontStyle", Font.PLAIN);
        statusLabel.putClientProperty("rexPromptColorRole", "muted");
        setLightMode(false);
    }

    /**
     * Stacks a large title over a muted subtitle in a vertical box.
     */
    private JPanel createHeader() {
        JPanel header = createVerticalBox();
        header.add(createLabel("Prompt Engineering Studio", 27, Font.BOLD, textColor));
        header.add(Box.createVerticalStrut(4));
        header.add(createLabel("Create structured prompts for your target AI assistant. Build, improve, review, copy and save.", 13, Font.PLAIN, mutedColor));
        return header;
    }

    private JPanel createFormPanel() {
        // A ScrollablePanel tagged as a card, so applyTheme repaints its background and border. It
        // is also the scroll pane's view, which lets it control its own width tracking.
        JPanel panel = new ScrollablePanel();
        panel.putClientProperty("rexPromptCard", Boolean.TRUE);
        panel.setBackground(cardColor);
        panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(borderColor), new EmptyBorder(14, 14, 14, 14)));
        promptPanel = panel;
        panel.setMinimumSize(new Dimension(260, 300));
        // VerticalStackLayout gives each row the full inner width at its preferred height. That is
        // why every row helper below sets an explicit preferred height.
        panel.setLayout(new VerticalStackLayout());

        panel.add(createSectionLabel("01 · TARGET & PURPOSE"));
        panel.add(createField("Prompt Subject", subjectField));
        panel.add(createField("Use Case / Category", categoryBox));
        panel.add(createField("Target AI Platform", platformBox));
        panel.add(createField("Prompt Language", languageBox));
        panel.add(createField("Response Detail", detailBox));

        panel.add(createSectionLabel("02 · PROMPT INGREDIENTS"));
        panel.add(createField("Role / Expertise (optional)", roleField));
        panel.add(createTextAreaField("Objective · What should the AI accomplish?", objectiveArea, 3));
        panel.add(createTextAreaField("Context · Background the AI needs", contextArea, 3));
        panel.add(createTextAreaField("Input / Data · Optional", inputArea, 2));
        panel.add(createTextAreaField("Constraints · Must / must not", constraintsArea, 2));
        panel.add(createTextAreaField("Expected Output Format", outputFormatArea, 2));

        // The check boxes are made non-opaque so the card colour shows behind them.
        examplesCheck.setOpaque(false);
        examplesCheck.setForeground(textColor);
        examplesCheck.setFont(FontManager.defaultFont(Font.PLAIN, 12));
        assumptionsCheck.setOpaque(false);
        assumptionsCheck.setForeground(textColor);
        assumptionsCheck.setFont(FontManager.defaultFont(Font.PLAIN, 12));
        privacyCheck.setOpaque(false);
        privacyCheck.setForeground(textColor);
        privacyCheck.setFont(FontManager.defaultFont(Font.PLAIN, 12));

        panel.add(createSectionLabel("03 · QUALITY OPTIONS"));
        panel.add(examplesCheck);
        panel.add(assumptionsCheck);
        panel.add(privacyCheck);

        // Zero rows and two columns lets the grid grow as needed. The seven buttons fill four
        // rows, leaving the last cell empty, with 7-pixel gaps.
        JPanel actions = new JPanel(new GridLayout(0, 2, 7, 7));
        actions.setOpaque(false);
        actions.setBorder(new EmptyBorder(12, 0, 0, 0));
        // The boolean marks the button as primary. createButton stores it as a client property so
        // that applyTheme can restyle the button correctly later.
        JButton build = createButton("Build Prompt", true);
        JButton improve = createButton("Improve Prompt", true);
        JButton check = createButton("Quality Check", false);
        JButton copy = createButton("Copy Prompt", false);
        JButton save = createButton("Save to Prompt Library", false);
        JButton example = createButton("Load Example", false);
        JButton clear = createButton("Clear Form", false);
        // Each listener ignores its event and calls one action method, which runs on the event
        // dispatch thread.
        build.addActionListener(ignored -> buildPrompt());
        improve.addActionListener(ignored -> improvePrompt());
        check.addActionListener(ignored -> runQualityCheck());
        copy.addActionListener(ignored -> copyPrompt());
        save.addActionListener(ignored -> savePrompt());
        example.addActionListener(ignored -> loadExample());
        clear.addActionListener(ignored -> clearForm());
        JButton[] buttons = {build, improve, check, copy, save, example, clear};
        for (JButton button : buttons) {
            actions.add(button);
        }
        panel.add(actions);
        // Adds 8 pixels of space below the buttons at the bottom of the stack.
        panel.add(Box.createVerticalStrut(8));
        return panel;
    }

    /**
     * Builds the result card: a heading block on top, the scrolling result area in the centre, and
     * a footer with the static checklist text and the status label.
     */
    private JPanel createResultPanel() {
        JPanel panel = createCardPanel();
        panel.putClientProperty("rexPromptCard", Boolean.TRUE);
        panel.setLayout(new BorderLayout(0, 10));
        JPanel header = createVerticalBox();
        header.add(createLabel("Generated Prompt", 18, Font.BOLD, textColor));
        header.add(Box.createVerticalStrut(4));
        header.add(createLabel("Review, then copy or save. Generated locally; no external AI is called.", 12, Font.PLAIN, mutedColor));
        panel.add(header, BorderLayout.NORTH);

        resultArea.setLineWrap(true);
        resultArea.setWrapStyleWord(true);
        resultArea.setFont(FontManager.defaultFont(Font.PLAIN, 14));
        resultArea.setForeground(textColor);
        resultArea.setCaretColor(accentColor);
        resultArea.setBackground(new Color(5, 16, 29));
        resultArea.setBorder(new EmptyBorder(12, 12, 12, 12));
        // This tag makes applyTheme give the result area a 14-point font and 12-pixel padding,
        // instead of the 13-point font and 7/8-pixel padding used for form areas.
        resultArea.putClientProperty("rexPromptResult", Boolean.TRUE);
        resultScroll = new JScrollPane(resultArea, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        resultScroll.setBorder(BorderFactory.createLineBorder(borderColor));
        // The viewport uses the text area's own background so no strip of another colour shows
        // below short text.
        resultScroll.getViewport().setBackground(resultArea.getBackground());
        panel.add(resultScroll, BorderLayout.CENTER);

        JPanel footer = createVerticalBox();
        footer.add(createLabel("QUALITY CHECKLIST", 13, Font.BOLD, accentColor));
        footer.add(Box.createVerticalStrut(5));
        footer.add(createLabel("✓ Clear objective     ✓ Context     ✓ Constraints     ✓ Output format", 12, Font.PLAIN, mutedColor));
        footer.add(Box.createVerticalStrut(4));
        footer.add(createLabel("✓ Platform & language selected     ✓ Privacy and factual limits considered", 12, Font.PLAIN, mutedColor));
        footer.add(Box.createVerticalStrut(10));
        // The status label is styled here and added last, so it sits at the bottom of the footer.
        statusLabel.setForeground(mutedColor);
        statusLabel.setFont(FontManager.defaultFont(Font.PLAIN, 11));
        footer.add(statusLabel);
        panel.add(footer, BorderLayout.SOUTH);
        return panel;
    }

    /**
     * Joins the selections and non-blank fields into fixed headed sections: platform, language and
     * category lines, then the optional role, objective, context, input, constraints, expected
     * output, preferences and a closing quality standard. It writes the result to the result area
     * and reports its length.
     */
    private void buildPrompt() {
        String objective = objectiveArea.getText().trim();
        // The objective is the only required field. When it is blank, the method warns, moves
        // focus to the objective area and returns, leaving the result area unchanged.
        if (objective.isEmpty()) {
            showMessage("Please describe the objective first.", JOptionPane.WARNING_MESSAGE);
            objectiveArea.requestFocusInWindow();
            return;
        }
        StringBuilder prompt = new StringBuilder();
        // String.valueOf turns a null selection into the text "null" instead of throwing.
        String language = String.valueOf(languageBox.getSelectedItem());
        prompt.append("TARGET PLATFORM: ").append(platformBox.getSelectedItem()).append('\n');
        prompt.append("PROMPT LANGUAGE: ").append(language).append('\n');
        prompt.append("CATEGORY: ").append(categoryBox.getSelectedItem()).append("\n\n");
        // The role section is added only when the field is non-blank. For example, a role of
        // "editor" produces "ROLE", then "Act as editor.", then a blank line.
        if (!roleField.getText().trim().isEmpty()) {
            prompt.append("ROLE\nAct as ").append(roleField.getText().trim()).append(".\n\n");
        }
        prompt.append("OBJECTIVE\n").append(objective).append("\n\n");
        // appendSection drops blank sections entirely, so an empty context leaves no CONTEXT
        // heading.
        appendSection(prompt, "CONTEXT", contextArea.getText());
        appendSection(prompt, "INPUT / DATA", inputArea.getText());
        appendSection(prompt, "CONSTRAINTS", constraintsArea.getText());
        String outputFormat = outputFormatArea.getText().trim();
        // A blank output format is replaced by a default sentence, so the EXPECTED OUTPUT section
        // is always present.
        if (outputFormat.isEmpty()) {
            outputFormat = "Use clear headings and a well-organized structure appropriate to the task.";
        }
        prompt.append("EXPECTED OUTPUT\n").append(outputFormat).append("\n\n");
        prompt.append("RESPONSE PREFERENCES\n");
        prompt.append("- Detail level: ").append(detailBox.getSelectedItem()).append('\n');
        prompt.append("- Match the selected prompt language and preserve Unicode characters.\n");
        if (examplesCheck.isSelected()) {
            prompt.append("- Include a relevant example when it improves clarity.\n");
        }
        if (assumptionsCheck.isSelected()) {
            prompt.append("- State important assumptions and ask concise clarifying questions if essential information is missing. Do not invent facts.\n");
        }
        if (privacyCheck.isSelected()) {
            prompt.append("- Respect privacy and security. Do not request or expose unnecessary secrets or sensitive personal data; identify uncertainty and safety limitations.\n");
        }
        // This closing paragraph is always appended. It contains "uncertainty", "constraints" and
        // "output format", which affects the keyword tests in improvePrompt and runQualityCheck.
        prompt.append("\nQUALITY STANDARD\nBe specific, relevant, logically organized, and transparent about uncertainty. Follow the constraints and output format above.");
        generatedPrompt = prompt.toString();
        resultArea.setText(generatedPrompt);
        // Moving the caret to position 0 scrolls the result view back to the top after the text is
        // replaced.
        resultArea.setCaretPosition(0);
        // The reported count is String.length, which counts UTF-16 code units, not visible
        // characters.
        setStatus("Prompt built locally · " + generatedPrompt.length() + " characters.");
    }

    /**
     * Appends rule lines for quality keywords missing from the current result text. If none are
     * missing, it appends a refinement note instead. Either way it writes the text back to the
     * result area.
     */
    private void improvePrompt() {
        String current = resultArea.getText().trim();
        // With an empty result area, the method first tries to build. If the objective is also
        // blank, buildPrompt only warns and the area stays empty, so the method stops here.
        if (current.isEmpty()) {
            buildPrompt();
            current = resultArea.getText().trim();
            if (current.isEmpty()) {
                return;
            }
        }
        StringBuilder improved = new StringBuilder(current);
        // Lower-casing with Locale.ROOT keeps the substring tests independent of the default
        // locale's case rules.
        String lower = current.toLowerCase(Locale.ROOT);
        List<String> improvements = new ArrayList<>();
        // For an unedited built prompt, the closing standard already contains "uncertainty",
        // "output format" and "constraints", so the first three rules are skipped. Only the
        // clarifying-question rule can be added, and only when the assumptions box was cleared.
        if (!lower.contains("do not invent facts") && !lower.contains("uncertainty")) {
            improvements.add("Do not invent facts; explicitly state uncertainty and assumptions.");
        }
        if (!lower.contains("output format") && !lower.contains("expected output")) {
            improvements.add("Use a clearly labeled output format with headings or steps appropriate to the task.");
        }
        if (!lower.contains("constraints")) {
            improvements.add("Follow these constraints: preserve the user's requirements and state any limitation before making assumptions.");
        }
        if (!lower.contains("clarifying question")) {
            improvements.add("If essential information is missing, ask a concise clarifying question rather than guessing.");
        }
        // Each call appends to the current text. After one call adds the clarifying-question rule,
        // a second call finds every keyword and appends a REFINEMENT NOTE, and every further call
        // appends another note.
        if (!improvements.isEmpty()) {
            improved.append("\n\nIMPROVEMENT RULES\n");
            for (String rule : improvements) {
                improved.append("- ").append(rule).append('\n');
            }
        } else {
            improved.append("\n\nREFINEMENT NOTE\nThe core quality rules are already present. Review the objective, context and constraints for task-specific precision.");
        }
        generatedPrompt = improved.toString();
        resultArea.setText(generatedPrompt);
        resultArea.setCaretPosition(0);
        setStatus("Rule-based improvement applied · Review changes before use.");
    }

    /**
     * Sorts six checklist items into present and missing lists by keyword search in the
     * lower-cased result text. It shows them in a dialog and does not change the prompt.
     */
    private void runQualityCheck() {
        String prompt = resultArea.getText().trim();
        if (prompt.isEmpty()) {
            buildPrompt();
            prompt = resultArea.getText().trim();
            if (prompt.isEmpty()) {
                return;
            }
        }
        String lower = prompt.toLowerCase(Locale.ROOT);
        List<String> passed = new ArrayList<>();
        List<String> missing = new ArrayList<>();
        // For an unedited built prompt, Objective, Constraints, Output format and Language always
        // pass, because the fixed headings and the closing standard contain their keywords.
        // Context passes only when the context field was filled, and Privacy only when the privacy
        // box was selected, unless the user's own text happens to contain those words.
        addToChecklist(lower.contains("objective"), "Objective", passed, missing);
        addToChecklist(lower.contains("context"), "Context", passed, missing);
        addToChecklist(lower.contains("constraint"), "Constraints", passed, missing);
        addToChecklist(lower.contains("expected output") || lower.contains("output format"), "Output format", passed, missing);
        addToChecklist(lower.contains("prompt language") || lower.contains("language"), "Language", passed, missing);
        addToChecklist(lower.contains("privacy") || lower.contains("security"), "Privacy / security consideration", passed, missing);

        StringBuilder report = new StringBuilder("PROMPT QUALITY REVIEW\n\nPresent:\n");
        for (String item : passed) {
            report.append("✓ ").append(item).append('\n');
        }
        // With no gaps found, a disclaimer line replaces the "Consider adding" list.
        if (missing.isEmpty()) {
            report.append("\nNo checklist gaps found by the local rule checker. This is not a guarantee of output quality.");
        } else {
            report.append("\nConsider adding:\n");
            for (String item : missing) {
                report.append("• ").append(item).append('\n');
            }
        }
        DialogStyler.showTitledMessage(this, report.toString(), "Prompt Quality Check", JOptionPane.INFORMATION_MESSAGE);
        setStatus("Quality checklist completed · rule-based review only.");
    }

    /**
     * Copies the result area's text exactly as shown, without trimming. Blank text only produces a
     * warning.
     */
    private void copyPrompt() {
        String text = resultArea.getText();
        if (text == null || text.isBlank()) {
            showMessage("Build a prompt before copying it.", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // No clipboard owner is passed, so the panel is not told when another application replaces
        // the contents.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
        setStatus("Prompt copied to clipboard.");
    }

    /**
     * Inserts one row containing the subject, the platform currently selected and the trimmed
     * result text. The subject and the prompt must both be non-blank.
     */
    private void savePrompt() {
        String subject = subjectField.getText().trim();
        String prompt = resultArea.getText().trim();
        if (subject.isEmpty() || prompt.isEmpty()) {
            showMessage("Enter a subject and build a prompt before saving.", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // try-with-resources closes the statements and the connection whether the insert succeeds
        // or throws.
        try (Connection conn = openConnection()) {
            try (Statement stmt = conn.createStatement()) {
                // The table is created if it is missing on every save, so the first save works
                // against a fresh database; later calls leave the existing table unchanged. The ID
                // comes from the identity column.
                stmt.execute("CREATE TABLE IF NOT EXISTS REX_PROMPTS ("
                        + "ID BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY, "
                        + "SUBJECT VARCHAR(300) NOT NULL, "
                        + "PLATFORM VARCHAR(100) NOT NULL, "
                        + "PROMPT_TEXT CLOB NOT NULL, "
                        + "CREATED_AT TIMESTAMP DEFAULT CURRENT_TIMESTAMP NOT NULL, "
                        + "UPDATED_AT TIMESTAMP DEFAULT CURRENT_TIMESTAMP NOT NULL)");
            }
            // Values are bound as parameters, so quotes or any Unicode in the subject or prompt
            // are passed to the driver without SQL escaping.
            try (PreparedStatement ps = conn.prepareStatement("INSERT INTO REX_PROMPTS(SUBJECT,PLATFORM,PROMPT_TEXT,CREATED_AT,UPDATED_AT) VALUES(?,?,?,CURRENT_TIMESTAMP,CURRENT_TIMESTAMP)")) {
                ps.setString(1, subject);
                // The platform is read when saving, not when building. Changing the box after
                // building records the new choice next to the older prompt text.
                ps.setString(2, String.valueOf(platformBox.getSelectedItem()));
                ps.setString(3, prompt);
                ps.executeUpdate();
            }
            setStatus("Saved to shared Prompt Library / H2 database.");
            DialogStyler.showTitledMessage(this, "Prompt saved to Prompt Library.\nLanguage and Unicode text are stored as entered.", "Saved", JOptionPane.INFORMATION_MESSAGE);
        } catch (Exception ex) {
            setStatus("Save failed: " + ex.getMessage());
            showMessage("Could not save to Prompt Library. Check H2 database availability.\n" + ex.getMessage(), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Delegates to DatabaseMigrator; the caller owns the returned connection and must close it.
     */
    private Connection openConnection() throws Exception {
        return com.solbeza.DatabaseMigrator.openConnection();
    }

    /**
     * Fills every form field with sample content and builds from it. The text fields hold escaped
     * non-Latin text, and each combo selection string matches one of the box's entries.
     */
    private void loadExample() {
        subjectField.setText("Professional business marketing plan");
        categoryBox.setSelectedItem("Business & Marketing");
        platformBox.setSelectedItem("ChatGPT");
        languageBox.setSelectedItem("Bangla");
        detailBox.setSelectedItem("Detailed & Structured");
        roleField.setText("\u09ac\u09be\u0982\u09b2\u09be\u09a6\u09c7\u09b6\u09bf \u0995\u09cd\u09b7\u09c1\u09a6\u09cd\u09b0 \u09ac\u09cd\u09af\u09ac\u09b8\u09be\u09b0 \u099c\u09a8\u09cd\u09af \u0985\u09ad\u09bf\u099c\u09cd\u099e \u09ae\u09be\u09b0\u09cd\u0995\u09c7\u099f\u09bf\u0982 \u0995\u09a8\u09b8\u09be\u09b2\u099f\u09cd\u09af\u09be\u09a8\u09cd\u099f");
        objectiveArea.setText("\u09ac\u09be\u0982\u09b2\u09be\u09a6\u09c7\u09b6\u09c7\u09b0 \u098f\u0995\u099f\u09bf \u099b\u09cb\u099f \u09ac\u09cd\u09af\u09ac\u09b8\u09be\u09b0 \u099c\u09a8\u09cd\u09af \u09ac\u09be\u09b8\u09cd\u09a4\u09ac\u09b8\u09ae\u09cd\u09ae\u09a4 \u09e9\u09e6 \u09a6\u09bf\u09a8\u09c7\u09b0 \u09ae\u09be\u09b0\u09cd\u0995\u09c7\u099f\u09bf\u0982 \u09aa\u09b0\u09bf\u0995\u09b2\u09cd\u09aa\u09a8\u09be \u09a4\u09c8\u09b0\u09bf \u0995\u09b0\u09cb\u0964");
        contextArea.setText("\u09ac\u09cd\u09af\u09ac\u09b8\u09be\u099f\u09bf \u09b8\u09c0\u09ae\u09bf\u09a4 \u09ac\u09be\u099c\u09c7\u099f\u09c7 \u09b8\u09cd\u09a5\u09be\u09a8\u09c0\u09df \u0997\u09cd\u09b0\u09be\u09b9\u0995 \u09aa\u09c7\u09a4\u09c7 \u099a\u09be\u09df\u0964 \u0985\u09a8\u09b2\u09be\u0987\u09a8 \u0993 \u0985\u09ab\u09b2\u09be\u0987\u09a8 \u0989\u09ad\u09df \u099a\u09cd\u09af\u09be\u09a8\u09c7\u09b2 \u09ac\u09bf\u09ac\u09c7\u099a\u09a8\u09be \u0995\u09b0\u09cb\u0964");
        inputArea.setText("\u09aa\u09a3\u09cd\u09af/\u09b8\u09c7\u09ac\u09be: [\u098f\u0996\u09be\u09a8\u09c7 \u09b2\u09bf\u0996\u09c1\u09a8]\n\u09ae\u09be\u09b8\u09bf\u0995 \u09ac\u09be\u099c\u09c7\u099f: [\u098f\u0996\u09be\u09a8\u09c7 \u09b2\u09bf\u0996\u09c1\u09a8]\n\u099f\u09be\u09b0\u09cd\u0997\u09c7\u099f \u098f\u09b2\u09be\u0995\u09be: [\u098f\u0996\u09be\u09a8\u09c7 \u09b2\u09bf\u0996\u09c1\u09a8]");
        constraintsArea.setText("\u09ac\u09be\u0982\u09b2\u09be\u09a6\u09c7\u09b6\u09c7\u09b0 \u09ac\u09be\u099c\u09be\u09b0\u09c7\u09b0 \u09b8\u0999\u09cd\u0997\u09c7 \u09aa\u09cd\u09b0\u09be\u09b8\u0999\u09cd\u0997\u09bf\u0995 \u09aa\u09b0\u09be\u09ae\u09b0\u09cd\u09b6 \u09a6\u09be\u0993\u0964 \u09ac\u09be\u099c\u09c7\u099f \u09ac\u09be \u09a4\u09a5\u09cd\u09af \u09a8\u09be \u09a5\u09be\u0995\u09b2\u09c7 \u0985\u09a8\u09c1\u09ae\u09be\u09a8 \u09b8\u09cd\u09aa\u09b7\u09cd\u099f\u09ad\u09be\u09ac\u09c7 \u099a\u09bf\u09b9\u09cd\u09a8\u09bf\u09a4 \u0995\u09b0\u09cb; \u0995\u09cb\u09a8\u09cb \u09aa\u09b0\u09bf\u09b8\u0982\u0996\u09cd\u09af\u09be\u09a8 \u09ac\u09be\u09a8\u09bf\u09df\u09c7 \u09b2\u09bf\u0996\u09cb \u09a8\u09be\u0964");
        outputFormatArea.setText("\u09b8\u09be\u09aa\u09cd\u09a4\u09be\u09b9\u09bf\u0995 \u099f\u09c7\u09ac\u09bf\u09b2, \u0995\u09be\u099c\u09c7\u09b0 \u09a4\u09be\u09b2\u09bf\u0995\u09be, \u0986\u09a8\u09c1\u09ae\u09be\u09a8\u09bf\u0995 \u09ac\u09be\u099c\u09c7\u099f \u09ac\u09a3\u09cd\u099f\u09a8 \u098f\u09ac\u0982 \u09b8\u09be\u09ab\u09b2\u09cd\u09af \u09ae\u09be\u09aa\u09be\u09b0 KPI \u09a6\u09be\u0993\u0964");
        // buildPrompt sets its own status first. The line below then overwrites it with the
        // example-specific message.
        buildPrompt();
        setStatus("Example loaded and prompt generated · Replace bracketed inputs with your details.");
    }

    /**
     * Empties every text field and the result area and resets the combo boxes, but leaves the
     * three quality check boxes as they were.
     */
    private void clearForm() {
        subjectField.setText("");
        roleField.setText("");
        objectiveArea.setText("");
        contextArea.setText("");
        inputArea.setText("");
        constraintsArea.setText("");
        outputFormatArea.setText("");
        resultArea.setText("");
        generatedPrompt = "";
        categoryBox.setSelectedIndex(0);
        platformBox.setSelectedIndex(0);
        languageBox.setSelectedIndex(0);
        detailBox.setSelectedIndex(1);
        setStatus("Form cleared.");
    }

    /**
     * Appends "heading, newline, trimmed content, blank line" only when the content is non-null
     * and not blank after trimming.
     */
    private void appendSection(StringBuilder builder, String heading, String content) {
        if (content != null && !content.trim().isEmpty()) {
            builder.append(heading).append('\n').append(content.trim()).append("\n\n");
        }
    }

    /**
     * Adds the item to passed when the condition is true and to missing otherwise.
     */
    private void addToChecklist(boolean condition, String item, List<String> passed, List<String> missing) {
        (condition ? passed : missing).add(item);
    }

    /**
     * Wraps a single-line field or a combo box in a labelled row. The field is restyled in place,
     * so the same component objects remain reachable through the fields.
     */
    private JPanel createField(String title, JComponent field) {
        JPanel panel = new JPanel(new BorderLayout(0, 4));
        panel.setOpaque(false);
        panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        // VerticalStackLayout uses this 62-pixel preferred height for the row. The maximum of 72
        // only matters to layouts that read maximum sizes.
        panel.setPreferredSize(new Dimension(380, 62));
        panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 72));
        panel.add(createLabel(title, 12, Font.BOLD, mutedColor), BorderLayout.NORTH);
        // The font is chosen by passing the row's title text to FontManager, not the field's
        // contents.
        field.setFont(FontManager.fontForText(title, Font.PLAIN, 13));
        field.setForeground(textColor);
        field.setBackground(fieldColor);
        field.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(borderColor), new EmptyBorder(6, 8, 6, 8)));
        field.setPreferredSize(new Dimension(240, 34));
        field.setMinimumSize(new Dimension(120, 32));
        field.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));
        if (field instanceof JComboBox<?>) {
            JComboBox<?> combo = (JComboBox<?>) field;
            combo.setFocusable(true);
            // The custom renderer draws list cells in the current palette, with white text on the
            // selection colour for the selected entry.
            combo.setRenderer(new DefaultListCellRenderer() {
                @Override
                public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                    // The super call fills in the cell's text and default colours first, so the
                    // font, colours and padding set afterwards override them.
                    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    setFont(FontManager.defaultFont(Font.PLAIN, 13));
                    setForeground(isSelected ? Color.WHITE : textColor);
                    setBackground(isSelected ? selectionColor : fieldColor);
                    setBorder(new EmptyBorder(4, 6, 4, 6));
                    return this;
                }
            });
        }
        panel.add(field, BorderLayout.CENTER);
        panel.setBorder(new EmptyBorder(0, 0, 8, 0));
        return panel;
    }

    /**
     * Wraps a text area in a labelled, scrolling row whose height comes from the row count.
     */
    private JPanel createTextAreaField(String title, JTextArea area, int rows) {
        JPanel panel = new JPanel(new BorderLayout(0, 4));
        panel.setOpaque(false);
        panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Each row counts 24 pixels plus 14 for padding, with a floor of 54. For example, 2 rows
        // give 62, 3 rows give 86, and 1 row falls to the floor of 54. The row panel then prefers
        // that height plus 30, so 92 or 116.
        int fieldHeight = Math.max(54, rows * 24 + 14);
        panel.setPreferredSize(new Dimension(380, fieldHeight + 30));
        panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, fieldHeight + 34));
        panel.add(createLabel(title, 12, Font.BOLD, mutedColor), BorderLayout.NORTH);
        // setRows overrides the row count from the area's constructor with the one passed here.
        area.setRows(rows);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setFont(FontManager.defaultFont(Font.PLAIN, 13));
        area.setForeground(textColor);
        area.setCaretColor(accentColor);
        area.setBackground(fieldColor);
        area.setBorder(new EmptyBorder(7, 8, 7, 8));
        JScrollPane scroll = new JScrollPane(area, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setBorder(BorderFactory.createLineBorder(borderColor));
        scroll.setPreferredSize(new Dimension(300, fieldHeight));
        scroll.setMaximumSize(new Dimension(Integer.MAX_VALUE, fieldHeight));
        // Uses the lightMode value current at creation; a later applyTheme pass restyles these
        // scroll bars again.
        UiSupport.styleScrollBars(scroll, lightMode);
        panel.add(scroll, BorderLayout.CENTER);
        panel.setBorder(new EmptyBorder(0, 0, 8, 0));
        return panel;
    }


    /**
     * Puts an accent-coloured heading in a left-aligned flow row, with 4 pixels of vertical gap
     * above and below.
     */
    private JPanel createSectionLabel(String title) {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 4));
        panel.setOpaque(false);
        panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.add(createLabel(title, 12, Font.BOLD, accentColor));
        return panel;
    }

    /**
     * Returns a BorderLayout panel tagged as a card, with the card colour and a border made of a
     * 1-pixel line plus 14 pixels of padding.
     */
    private JPanel createCardPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.putClientProperty("rexPromptCard", Boolean.TRUE);
        panel.setBackground(cardColor);
        panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(borderColor), new EmptyBorder(14, 14, 14, 14)));
        return panel;
    }

    /**
     * A transparent panel that stacks its children vertically with BoxLayout.
     */
    private JPanel createVerticalBox() {
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        return panel;
    }

    /**
     * Creates a left-aligned label. It records its size, style and colour role as client
     * properties so that applyTheme can rebuild its font and pick the matching palette colour
     * later.
     */
    private JLabel createLabel(String text, int size, int style, Color color) {
        JLabel label = new JLabel(text);
        label.putClientProperty("rexPromptFontSize", size);
        label.putClientProperty("rexPromptFontStyle", style);
        // The role comes from comparing the colour passed in with the current accent and muted
        // colours. Any other colour is recorded as "text", so the label takes the text colour
        // after a theme change.
        label.putClientProperty("rexPromptColorRole", color.equals(accentColor) ? "accent" : color.equals(mutedColor) ? "muted" : "text");
        label.setFont(FontManager.fontForText(text, style, size));
        label.setForeground(color);
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        label.setHorizontalAlignment(SwingConstants.LEFT);
        // Capping the maximum height at the preferred height plus 2 stops BoxLayout from
        // stretching the label vertically, while the width can still grow.
        label.setMaximumSize(new Dimension(Integer.MAX_VALUE, label.getPreferredSize().height + 2));
        return label;
    }

    /**
     * Creates a styled button and records whether it is primary, because applyTheme later picks
     * primary or plain colours from that flag.
     */
    private JButton createButton(String text, boolean primary) {
        JButton button = new JButton(text);
        button.putClientProperty("rexPromptPrimary", primary);
        button.setFont(FontManager.defaultFont(Font.BOLD, 12));
        button.setForeground(textColor);
        button.setBackground(primary ? primaryColor : new Color(8, 24, 41));
        button.setOpaque(true);
        button.setFocusPainted(false);
        button.setContentAreaFilled(true);
        button.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(primary ? accentColor : borderColor), new EmptyBorder(8, 8, 8, 8)));
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        button.setMaximumSize(new Dimension(Integer.MAX_VALUE, 42));
        return button;
    }

    /**
     * True assigns the light palette (near-white backgrounds,
     * dark text) and false restores the dark palette the fields start with. Every colour field is
     * reassigned before applyTheme walks the tree, so the components read the new values.
     */
    public void setLightMode(boolean lightMode) {
        this.lightMode = lightMode;
        if (lightMode) {
            background = new Color(246, 249, 253);
            cardColor = Color.WHITE;
            textColor = new Color(25, 43, 69);
            mutedColor = new Color(77, 99, 128);
            accentColor = new Color(0, 105, 190);
            primaryColor = new Color(20, 101, 204);
            borderColor = new Color(199, 215, 235);
            fieldColor = new Color(248, 251, 255);
            selectionColor = new Color(28, 101, 190);
            buttonColor = new Color(237, 243, 251);
        } else {
            background = new Color(4, 10, 20);
            cardColor = new Color(7, 21, 37, 235);
            textColor = new Color(235, 244, 252);
            mutedColor = new Color(139, 164, 188);
            accentColor = new Color(73, 210, 255);
            primaryColor = new Color(35, 121, 190);
            borderColor = new Color(104, 176, 219, 65);
            fieldColor = new Color(8, 24, 41);
            selectionColor = new Color(35, 121, 190);
            buttonColor = new Color(8, 24, 41);
        }
        // The panel's own colours are set only after every palette field has been reassigned.
        setBackground(background);
        setForeground(textColor);
        applyTheme(this);
        // After the walk, the split pane's background is set again and its border cleared.
        if (splitPane != null) {
            splitPane.setBackground(background);
            splitPane.setBorder(null);
        }
        revalidate();
        repaint();
    }

    /**
     * Recursively restyles a component and all its descendants from the current palette. Only the
     * first matching branch applies, in order: labels, text components, combo boxes, check boxes,
     * buttons, scroll panes, card-tagged panels, split panes, and finally any other opaque
     * component, which gets the plain background. A null component is ignored.
     */
    private void applyTheme(Component component) {
        if (component == null) {
            return;
        }
        if (component instanceof JLabel) {
            JLabel label = (JLabel) component;
            Object rawSize = label.getClientProperty("rexPromptFontSize");
            Object rawStyle = label.getClientProperty("rexPromptFontStyle");
            // The font is rebuilt only when both size and style tags are integers. Labels made
            // outside createLabel without these tags keep their current font but still get a role
            // colour.
            if (rawSize instanceof Integer && rawStyle instanceof Integer) {
                label.setFont(FontManager.fontForText(label.getText(), ((Integer) rawStyle).intValue(), ((Integer) rawSize).intValue()));
            }
            Object role = label.getClientProperty("rexPromptColorRole");
            if ("accent".equals(role)) {
                label.setForeground(accentColor);
            } else if ("muted".equals(role)) {
                label.setForeground(mutedColor);
            } else {
                label.setForeground(textColor);
            }
        } else if (component instanceof JTextComponent) {
            JTextComponent text = (JTextComponent) component;
            // The result area is told apart by its tag. It gets 14-point text and 12-pixel
            // padding, while other text components get 13-point text.
            boolean result = Boolean.TRUE.equals(text.getClientProperty("rexPromptResult"));
            text.setFont(FontManager.defaultFont(Font.PLAIN, result ? 14 : 13));
            text.setForeground(textColor);
            text.setCaretColor(accentColor);
            text.setSelectionColor(lightMode ? new Color(177, 211, 248) : new Color(35, 121, 190));
            text.setBackground(fieldColor);
            // Only text areas get the 7/8-pixel padding, so text fields keep whatever border they
            // already have.
            if (!result && text instanceof JTextArea) {
                text.setBorder(new EmptyBorder(7, 8, 7, 8));
            }
            if (result) {
                text.setBorder(new EmptyBorder(12, 12, 12, 12));
            }
        } else if (component instanceof JComboBox<?>) {
            // Combo boxes get a thinner inner padding (2/5) than the one createField sets (6/8).
            JComboBox<?> combo = (JComboBox<?>) component;
            combo.setFont(FontManager.defaultFont(Font.PLAIN, 13));
            combo.setForeground(textColor);
            combo.setBackground(fieldColor);
            combo.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(borderColor), new EmptyBorder(2, 5, 2, 5)));
        } else if (component instanceof JCheckBox) {
            JCheckBox check = (JCheckBox) component;
            check.setFont(FontManager.defaultFont(Font.PLAIN, 12));
            check.setForeground(textColor);
            check.setOpaque(false);
        } else if (component instanceof JButton) {
            JButton button = (JButton) component;
            // Primary buttons get white text and a border in their own fill colour. Other buttons
            // use buttonColor with a border-coloured line.
            boolean primary = Boolean.TRUE.equals(button.getClientProperty("rexPromptPrimary"));
            button.setFont(FontManager.defaultFont(Font.BOLD, 12));
            button.setOpaque(true);
            button.setContentAreaFilled(true);
            button.setBackground(primary ? primaryColor : buttonColor);
            button.setForeground(primary ? Color.WHITE : textColor);
            button.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(primary ? primaryColor : borderColor), new EmptyBorder(8, 8, 8, 8)));
        } else if (component instanceof JScrollPane) {
            // The viewport is made opaque and filled with the field colour when it shows a text
            // component, and with the card colour otherwise.
            JScrollPane scrollPane = (JScrollPane) component;
            scrollPane.setOpaque(false);
            scrollPane.setBorder(BorderFactory.createLineBorder(borderColor));
            if (scrollPane.getViewport() != null) {
                scrollPane.getViewport().setOpaque(true);
                Component viewport = scrollPane.getViewport().getView();
                scrollPane.getViewport().setBackground(viewport instanceof JTextComponent ? fieldColor : cardColor);
            }
            UiSupport.styleScrollBars(scrollPane, lightMode);
        } else if (component instanceof JPanel && Boolean.TRUE.equals(((JPanel) component).getClientProperty("rexPromptCard"))) {
            JPanel card = (JPanel) component;
            card.setOpaque(true);
            card.setBackground(cardColor);
            card.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(borderColor), new EmptyBorder(14, 14, 14, 14)));
        } else if (component instanceof JSplitPane) {
            JSplitPane pane = (JSplitPane) component;
            pane.setOpaque(false);
            pane.setBackground(background);
            pane.setBorder(null);
            pane.setDividerSize(7);
            pane.setOneTouchExpandable(false);
        } else if (component instanceof JComponent && ((JComponent) component).isOpaque()) {
            ((JComponent) component).setBackground(background);
        }
        // Children of every container are visited, including those inside combo boxes, scroll
        // panes and the split pane, so their inner parts are restyled by the same rules.
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                applyTheme(child);
            }
        }
    }

    /**
     * Replaces the status label's text; no history is kept.
     */
    private void setStatus(String message) {
        statusLabel.setText(message);
    }

    /**
     * Shows a dialog through DialogStyler with the panel as parent and a fixed title.
     */
    private void showMessage(String message, int type) {
        DialogStyler.showTitledMessage(this, message, "Rex Prompt Engineering", type);
    }

    /**
     * Lets the form tell its scroll pane to match the viewport width and scroll only vertically.
     */
    private static final class ScrollablePanel extends JPanel implements Scrollable {
        @Override
        public Dimension getPreferredScrollableViewportSize() { return new Dimension(380, 460); }
        @Override
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) { return 18; }
        @Override
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            // A block step is the visible extent minus 24 pixels, so one page keeps 24 pixels of
            // overlap, with a minimum of 24. For example, a 460-pixel-high view steps 436 pixels,
            // and a 30-pixel view steps 24.
            return Math.max(24, (orientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width) - 24);
        }
        @Override
        public boolean getScrollableTracksViewportWidth() { return true; }
        @Override
        public boolean getScrollableTracksViewportHeight() { return false; }
    }

    /**
     * Stacks visible children top to bottom at full width and their preferred heights,
     * so the preferred height grows with the content and one outer scroll bar is used.
     */
    private static final class VerticalStackLayout implements LayoutManager2 {
        /**
         * The layout reads children from the container on each call, so there are no per-component
         * constraints to record or remove.
         */
        @Override public void addLayoutComponent(Component comp, Object constraints) { }
        @Override public void addLayoutComponent(String name, Component comp) { }
        @Override public void removeLayoutComponent(Component comp) { }
        @Override public float getLayoutAlignmentX(Container target) { return 0f; }
        @Override public float getLayoutAlignmentY(Container target) { return 0f; }
        @Override public void invalidateLayout(Container target) { }
        /**
         * Places no limit on the maximum size.
         */
        @Override public Dimension maximumLayoutSize(Container target) { return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE); }
        @Override public Dimension preferredLayoutSize(Container parent) { return measureLayout(parent, false); }
        @Override public Dimension minimumLayoutSize(Container parent) { return measureLayout(parent, true); }

        /**
         * Width is the widest child and height is the sum of child heights, plus insets; hidden
         * children are skipped. On the form card the line border plus the padding make insets of
         * 15 on each side, so rows of 62 and 92 give a preferred height of 62 + 92 + 30 = 184.
         */
        private Dimension measureLayout(Container parent, boolean minimum) {
            // Holding the AWT tree lock keeps the child list and sizes stable while they are read,
            // following the usual layout-manager convention.
            synchronized (parent.getTreeLock()) {
                Insets insets = parent.getInsets();
                int width = 0;
                int height = 0;
                for (Component component : parent.getComponents()) {
                    if (!component.isVisible()) {
                        continue;
                    }
                    Dimension size = minimum ? component.getMinimumSize() : component.getPreferredSize();
                    width = Math.max(width, size.width);
                    // Clamping at zero stops a negative reported height from shrinking the total.
                    height += Math.max(0, size.height);
                }
                return new Dimension(width + insets.left + insets.right,
                        height + insets.top + insets.bottom);
            }
        }

        /**
         * Places each visible child at the full inner width and its preferred height, one directly
         * below another with no gaps.
         */
        @Override public void layoutContainer(Container parent) {
            synchronized (parent.getTreeLock()) {
                Insets insets = parent.getInsets();
                int x = insets.left;
                int y = insets.top;
                // The width is kept at least 1 so that a container narrower than its insets still
                // gives children a positive width.
                int width = Math.max(1, parent.getWidth() - insets.left - insets.right);
                for (Component component : parent.getComponents()) {
                    if (!component.isVisible()) {
                        continue;
                    }
                    // Heights always come from preferred sizes, even when the container is shorter
                    // than the total. Rows past the bottom then lie outside the visible area and
                    // are reached through the scroll pane.
                    int height = Math.max(0, component.getPreferredSize().height);
                    component.setBounds(x, y, width, height);
                    y += height;
                }
            }
        }
    }
}
