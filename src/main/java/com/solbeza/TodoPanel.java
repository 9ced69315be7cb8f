/*
 * Shows a locally stored to-do list in a read-only table beside an edit form, backed by a database
 * table that the panel creates on first use. Picking a row reads that item by ID into the form,
 * and Save inserts or updates it depending on selectedId. After each change the whole table is
 * reloaded from the database, so the list reflects stored data. The form widgets, selectedId and
 * imagePath are shared by every action, and clearForm resets them to a new-item state. Image
 * attachments are copied into a per-user folder and only their path is stored; database and file
 * failures are reported through the status label rather than thrown.
 */
package com.solbeza;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;

/**
 * Database calls run synchronously inside the button and selection handlers, so each one blocks
 * the interface until it finishes.
 */
public final class TodoPanel extends JPanel
{
    /**
     * Dark palette shared by the header, cards, table and form; changing one value restyles every
     * component that uses it.
     */
    private static final Color PANEL_BACKGROUND = new Color(10, 28, 54);

    private static final Color BORDER_COLOR = new Color(42, 105, 155);

    private static final Color TEXT_COLOR = new Color(235, 243, 252);

    private static final Color MUTED_TEXT_COLOR = new Color(155, 190, 225);

    private static final Color ACCENT_COLOR = new Color(65, 205, 255);

    /**
     * Columns are read back by index: loadSelectedItem reads the ID from column 0 as a Number, so
     * the ID must stay first and hold a numeric value. Cells are never editable in the table; all
     * changes go through the form and Save.
     */
    private final DefaultTableModel tableModel = new DefaultTableModel(
            new Object[]{"ID", "Task", "Due date", "Status", "Image"}, 0
    )
    {
        @Override
        public boolean isCellEditable(int row, int column)
        {
            return false;
        }
    };

    private final JTable table = new JTable(tableModel);

    private final JTextField titleField = new JTextField();

    private final JTextField dueDateField = new JTextField(12);

    private final JTextArea detailsArea = new JTextArea(5, 30);

    /**
     * Shows either a scaled preview icon or placeholder text; showImagePreview, clearForm and
     * Remove Image switch between the two.
     */
    private final JLabel imageLabel = new JLabel("No image attached", SwingConstants.CENTER);

    /**
     * Single feedback line that each action overwrites, so only the latest message is visible.
     */
    private final JLabel statusLabel = new JLabel("To-do items are stored locally.");

    private final JCheckBox completedBox = new JCheckBox("Completed");

    /**
     * Path of the copied attachment for the item in the form, or an empty string for none; it is
     * kept non-null so the isBlank check in showImagePreview can run.
     */
    private String imagePath = "";

    /**
     * ID of the stored item the form is editing, or null when the form describes an unsaved item;
     * saveItem uses it to choose between INSERT and UPDATE, and deleteItem does nothing while it
     * is null.
     */
    private Long selectedId;

    public TodoPanel()
    {
        setOpaque(false);
        setLayout(new BorderLayout(0, 12));
        setBorder(new EmptyBorder(12, 14, 16, 14));
        // The widgets are built before the database steps so that initDatabase and loadItems
        // report errors in a status label that is already on screen. The table is created before
        // loadItems queries it, and clearForm runs last so the panel starts with no item selected.
        add(createHeader(), BorderLayout.NORTH);
        add(buildContent(), BorderLayout.CENTER);
        initDatabase();
        loadItems();
        clearForm();
    }

    private JPanel createHeader()
    {
        JPanel container = createCard();
        container.setLayout(new BorderLayout(10, 0));
        container.setBorder(new EmptyBorder(15, 18, 15, 18));

        JPanel titleBlock = new JPanel();
        titleBlock.setOpaque(false);
        titleBlock.setLayout(new BoxLayout(titleBlock, BoxLayout.Y_AXIS));

        JLabel titleLabel = new JLabel("To-do List");
        titleLabel.setForeground(TEXT_COLOR);
        titleLabel.setFont(FontManager.defaultFont(Font.BOLD, 25));

        JLabel subtitleLabel = new JLabel("Plan your work, add reference images, track deadlines and mark completed items.");
        subtitleLabel.setForeground(MUTED_TEXT_COLOR);
        subtitleLabel.setFont(FontManager.defaultFont(Font.PLAIN, 12));

        titleBlock.add(titleLabel);
        titleBlock.add(Box.createVerticalStrut(4));
        titleBlock.add(subtitleLabel);
        container.add(titleBlock, BorderLayout.CENTER);

        JLabel checkMark = new JLabel("✓", SwingConstants.CENTER);
        checkMark.setFont(FontManager.defaultFont(Font.BOLD, 30));
        checkMark.setForeground(ACCENT_COLOR);
        // The fixed size keeps the check mark in a square slot at the right edge, whatever the
        // width of the title block.
        checkMark.setPreferredSize(new Dimension(52, 52));
        container.add(checkMark, BorderLayout.EAST);

        return container;
    }

    private JPanel buildContent()
    {
        JPanel container = new JPanel(new BorderLayout(10, 10));
        container.setOpaque(false);

        JPanel tablePanel = createCard();
        tablePanel.setLayout(new BorderLayout(0, 8));
        tablePanel.setBorder(new EmptyBorder(12, 12, 12, 12));

        table.setRowHeight(31);
        // The row sorter lets the user reorder rows by clicking a header; after that, view row
        // indexes no longer match model indexes, which is why loadSelectedItem converts them.
        table.setAutoCreateRowSorter(true);
        table.setBackground(new Color(7, 20, 38));
        table.setForeground(TEXT_COLOR);
        table.setGridColor(BORDER_COLOR);
        table.setSelectionBackground(new Color(24, 83, 125));
        table.setSelectionForeground(Color.WHITE);
        table.getTableHeader().setBackground(new Color(15, 43, 76));
        table.getTableHeader().setForeground(TEXT_COLOR);

        tablePanel.add(new JScrollPane(table), BorderLayout.CENTER);
        tablePanel.setPreferredSize(new Dimension(520, 500));

        JPanel formPanel = createCard();
        formPanel.setLayout(new BorderLayout(0, 8));
        formPanel.setBorder(new EmptyBorder(14, 15, 14, 15));

        JPanel fieldsPanel = new JPanel(new GridBagLayout());
        fieldsPanel.setOpaque(false);
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.insets = new Insets(4, 4, 7, 4);
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1;

        // Single-column grid where row is post-incremented, so each label sits directly above its
        // input: title label at gridy 0, title field at 1, and so on down to the completed box at
        // 6.
        int row = 0;
        constraints.gridx = 0;
        constraints.gridy = row++;
        fieldsPanel.add(createFieldLabel("Task title"), constraints);
        constraints.gridy = row++;
        fieldsPanel.add(styleField(titleField), constraints);

        constraints.gridy = row++;
        fieldsPanel.add(createFieldLabel("Due date (YYYY-MM-DD, optional)"), constraints);
        constraints.gridy = row++;
        fieldsPanel.add(styleField(dueDateField), constraints);

        constraints.gridy = row++;
        fieldsPanel.add(createFieldLabel("Details"), constraints);
        constraints.gridy = row++;
        detailsArea.setLineWrap(true);
        detailsArea.setWrapStyleWord(true);
        detailsArea.setBackground(new Color(7, 20, 38));
        detailsArea.setForeground(TEXT_COLOR);
        detailsArea.setCaretColor(ACCENT_COLOR);
        detailsArea.setFont(FontManager.defaultFont(Font.PLAIN, 13));
        fieldsPanel.add(new JScrollPane(detailsArea), constraints);

        constraints.gridy = row++;
        completedBox.setOpaque(false);
        completedBox.setForeground(TEXT_COLOR);
        fieldsPanel.add(completedBox, constraints);

        JPanel imagePanel = new JPanel(new BorderLayout(5, 5));
        imagePanel.setOpaque(false);
        imageLabel.setForeground(MUTED_TEXT_COLOR);
        imageLabel.setPreferredSize(new Dimension(190, 125));
        imageLabel.setBorder(BorderFactory.createLineBorder(BORDER_COLOR));
        imagePanel.add(imageLabel, BorderLayout.CENTER);

        JButton attachButton = createButton("Attach Image");
        JButton removeImageButton = createButton("Remove Image");
        JPanel imageButtons = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        imageButtons.setOpaque(false);
        imageButtons.add(attachButton);
        imageButtons.add(removeImageButton);
        imagePanel.add(imageButtons, BorderLayout.SOUTH);

        JPanel actionPanel = new JPanel(new BorderLayout(0, 7));
        actionPanel.setOpaque(false);
        JPanel actionButtons = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        actionButtons.setOpaque(false);
        JButton newButton = createButton("+ New");
        JButton saveButton = createButton("Save");
        JButton completeButton = createButton("Mark Complete");
        JButton deleteButton = createButton("Delete");
        for (JButton button : new JButton[]{newButton, saveButton, completeButton, deleteButton})
        {
            actionButtons.add(button);
        }
        actionPanel.add(actionButtons, BorderLayout.NORTH);

        statusLabel.setForeground(MUTED_TEXT_COLOR);
        statusLabel.setFont(FontManager.defaultFont(Font.PLAIN, 11));
        actionPanel.add(statusLabel, BorderLayout.SOUTH);

        JPanel bodyPanel = new JPanel(new BorderLayout(0, 8));
        bodyPanel.setOpaque(false);
        bodyPanel.add(fieldsPanel, BorderLayout.NORTH);
        bodyPanel.add(imagePanel, BorderLayout.CENTER);

        formPanel.add(bodyPanel, BorderLayout.CENTER);
        formPanel.add(actionPanel, BorderLayout.SOUTH);

        container.add(tablePanel, BorderLayout.WEST);
        container.add(formPanel, BorderLayout.CENTER);

        // Selection changes can arrive as a series of intermediate events; reacting only to the
        // final one loads each chosen item once.
        table.getSelectionModel().addListSelectionListener(event ->
        {
            if (!event.getValueIsAdjusting())
            {
                loadSelectedItem();
            }
        });
        newButton.addActionListener(event -> clearForm());
        saveButton.addActionListener(event -> saveItem());
        // Ticks the box and then reuses saveItem, so the whole form is validated and saved; with
        // no item selected it stores a new item that is already completed.
        completeButton.addActionListener(event ->
        {
            completedBox.setSelected(true);
            saveItem();
        });
        deleteButton.addActionListener(event -> deleteItem());
        attachButton.addActionListener(event -> attachImage());
        // Clears only the in-memory attachment; the stored IMAGE_PATH changes when Save is next
        // pressed.
        removeImageButton.addActionListener(event ->
        {
            imagePath = "";
            imageLabel.setIcon(null);
            imageLabel.setText("No image attached");
        });

        return container;
    }

    /**
     * Returns an opaque panel with the card background; each caller sets its own layout and
     * border.
     */
    private JPanel createCard()
    {
        JPanel panel = new JPanel();
        panel.setBackground(PANEL_BACKGROUND);
        panel.setBorder(BorderFactory.createLineBorder(BORDER_COLOR));
        return panel;
    }

    private JLabel createFieldLabel(String text)
    {
        JLabel label = new JLabel(text);
        label.setForeground(MUTED_TEXT_COLOR);
        label.setFont(FontManager.defaultFont(Font.PLAIN, 11));
        return label;
    }

    /**
     * Changes and returns the same field so it can be styled inline where it is added to the grid.
     */
    private JTextField styleField(JTextField field)
    {
        field.setBackground(new Color(7, 20, 38));
        field.setForeground(TEXT_COLOR);
        field.setCaretColor(ACCENT_COLOR);
        field.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(BORDER_COLOR),
                new EmptyBorder(7, 8, 7, 8)
        ));
        return field;
    }

    private JButton createButton(String text)
    {
        JButton button = new JButton(text);
        button.setFont(FontManager.defaultFont(Font.BOLD, 11));
        button.setForeground(TEXT_COLOR);
        button.setBackground(new Color(17, 62, 91));
        button.setFocusPainted(false);
        button.setBorder(new EmptyBorder(7, 11, 7, 11));
        return button;
    }

    /**
     * Each operation opens its own connection here and closes it with try-with-resources, so no
     * connection is held between calls.
     */
    private Connection openConnection() throws Exception
    {
        return DatabaseMigrator.openConnection();
    }

    private void initDatabase()
    {
        try (Connection connection = openConnection(); Statement statement = connection.createStatement())
        {
            // IF NOT EXISTS makes this a no-op when the table already exists, so it can run on
            // every construction. DUE_DATE is text, but saveItem stores only ISO dates, so string
            // order matches date order for four-digit years.
            statement.execute("CREATE TABLE IF NOT EXISTS REX_TODO_ITEMS ("
                    + "ID BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY, "
                    + "TITLE VARCHAR(300) NOT NULL, "
                    + "DETAILS CLOB, "
                    + "DUE_DATE VARCHAR(20), "
                    + "COMPLETED BOOLEAN DEFAULT FALSE, "
                    + "IMAGE_PATH VARCHAR(1200), "
                    + "CREATED_AT TIMESTAMP DEFAULT CURRENT_TIMESTAMP, "
                    + "UPDATED_AT TIMESTAMP DEFAULT CURRENT_TIMESTAMP)");
        }
        catch (Exception exception)
        {
            // The failure is recorded only in the status label; loadItems runs next and replaces
            // this message with its own if the query also fails.
            statusLabel.setText("To-do database initialization failed: " + exception.getMessage());
        }
    }

    private void loadItems()
    {
        // The table is rebuilt from the database on every call rather than patched, so old rows
        // are dropped first.
        tableModel.setRowCount(0);
        // Pending items (COMPLETED false) come before completed ones, then items are sorted by due
        // date with undated items last, then by most recent update. For example, two pending items
        // with no due date appear after every dated pending item, with the one saved last on top.
        try (Connection connection = openConnection(); Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery("SELECT ID,TITLE,DUE_DATE,COMPLETED,IMAGE_PATH FROM REX_TODO_ITEMS ORDER BY COMPLETED, DUE_DATE NULLS LAST, UPDATED_AT DESC"))
        {
            while (resultSet.next())
            {
                // The last column shows only whether an attachment exists: a NULL or blank
                // IMAGE_PATH becomes an empty cell, and anything else becomes "Attached".
                tableModel.addRow(new Object[]
                {
                        resultSet.getLong(1),
                        resultSet.getString(2),
                        resultSet.getString(3),
                        resultSet.getBoolean(4) ? "Completed" : "Pending",
                        resultSet.getString(5) == null || resultSet.getString(5).isBlank() ? "" : "Attached"
                });
            }
        }
        catch (Exception exception)
        {
            statusLabel.setText("Could not load to-do list: " + exception.getMessage());
        }
    }

    private void loadSelectedItem()
    {
        int selectedRow = table.getSelectedRow();
        // clearSelection and the row reset in loadItems both leave no row selected; returning here
        // keeps the current form and selectedId instead of clearing them.
        if (selectedRow < 0)
        {
            return;
        }
        // With sorting active, view row 0 may be model row 3, so the ID must be read through the
        // model index.
        int modelRow = table.convertRowIndexToModel(selectedRow);
        // The ID is stored before the query runs; if the query finds no row, the fields keep their
        // earlier contents.
        selectedId = ((Number) tableModel.getValueAt(modelRow, 0)).longValue();

        try (Connection connection = openConnection(); PreparedStatement statement = connection.prepareStatement(
                "SELECT TITLE,DETAILS,DUE_DATE,COMPLETED,IMAGE_PATH FROM REX_TODO_ITEMS WHERE ID=?"))
        {
            statement.setLong(1, selectedId);
            try (ResultSet resultSet = statement.executeQuery())
            {
                if (resultSet.next())
                {
                    titleField.setText(resultSet.getString(1));
                    detailsArea.setText(resultSet.getString(2));
                    dueDateField.setText(resultSet.getString(3));
                    completedBox.setSelected(resultSet.getBoolean(4));
                    // A database NULL becomes an empty string so imagePath stays non-null.
                    imagePath = resultSet.getString(5) == null ? "" : resultSet.getString(5);
                    showImagePreview();
                }
            }
        }
        catch (Exception exception)
        {
            statusLabel.setText("Could not open item: " + exception.getMessage());
        }
    }

    private void saveItem()
    {
        // The title is required and trimmed; an empty or whitespace-only title stops the save
        // before any database access.
        String title = titleField.getText().trim();
        if (title.isEmpty())
        {
            statusLabel.setText("Enter a task title.");
            return;
        }
        String dueDate = dueDateField.getText().trim();
        // An empty due date is allowed and is stored as NULL by bindItemParams. Any other text
        // must parse as an ISO local date, so a month or day without a leading zero is rejected.
        if (!dueDate.isEmpty())
        {
            try
            {
                LocalDate.parse(dueDate);
            }
            catch (Exception exception)
            {
                statusLabel.setText("Use YYYY-MM-DD for the due date.");
                return;
            }
        }

        try (Connection connection = openConnection())
        {
            // A null selectedId means a new item, which is inserted; otherwise the row with that
            // ID is updated. The update also refreshes UPDATED_AT, which moves the item up among
            // items with the same status and due date.
            if (selectedId == null)
            {
                try (PreparedStatement statement = connection.prepareStatement(
                        "INSERT INTO REX_TODO_ITEMS(TITLE,DETAILS,DUE_DATE,COMPLETED,IMAGE_PATH) VALUES(?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS))
                {
                    bindItemParams(statement, title, dueDate);
                    statement.executeUpdate();
                    // The new item keeps its generated ID, so the next Save updates it.
                    try (ResultSet keys = statement.getGeneratedKeys())
                    {
                        if (keys.next())
                        {
                            selectedId = keys.getLong(1);
                        }
                    }
                }
            }
            else
            {
                try (PreparedStatement statement = connection.prepareStatement(
                        "UPDATE REX_TODO_ITEMS SET TITLE=?,DETAILS=?,DUE_DATE=?,COMPLETED=?,IMAGE_PATH=?,UPDATED_AT=CURRENT_TIMESTAMP WHERE ID=?"))
                {
                    bindItemParams(statement, title, dueDate);
                    statement.setLong(6, selectedId);
                    statement.executeUpdate();
                }
            }
            statusLabel.setText("To-do item saved.");
            // Reloading clears the rows and the selection, but selectedId and the form fields stay
            // as they were, so the user can keep editing and saving the same item.
            loadItems();
        }
        catch (Exception exception)
        {
            statusLabel.setText("Save failed: " + exception.getMessage());
        }
    }

    /**
     * Fills parameters 1 to 5 in the column order shared by the INSERT and UPDATE statements; the
     * UPDATE sets the ID as parameter 6 itself. Details come straight from the text area, so an
     * empty area stores an empty string rather than NULL.
     */
    private void bindItemParams(PreparedStatement statement, String title, String dueDate) throws Exception
    {
        statement.setString(1, title);
        statement.setString(2, detailsArea.getText());
        statement.setString(3, dueDate.isEmpty() ? null : dueDate);
        statement.setBoolean(4, completedBox.isSelected());
        statement.setString(5, imagePath);
    }

    private void deleteItem()
    {
        if (selectedId == null)
        {
            return;
        }
        // Any answer other than Yes, including closing the dialog, cancels the delete.
        if (JOptionPane.showConfirmDialog(this, "Delete this to-do item?", "To-do List", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
        {
            return;
        }
        try (Connection connection = openConnection(); PreparedStatement statement = connection.prepareStatement("DELETE FROM REX_TODO_ITEMS WHERE ID=?"))
        {
            statement.setLong(1, selectedId);
            statement.executeUpdate();
            // clearForm drops selectedId before the reload, so a later Save inserts a new item
            // instead of targeting the deleted ID.
            clearForm();
            loadItems();
            statusLabel.setText("To-do item deleted.");
        }
        catch (Exception exception)
        {
            statusLabel.setText("Delete failed: " + exception.getMessage());
        }
    }

    /**
     * Resets the shared form state to a new item. The final clearSelection fires the selection
     * listener, which returns early because no row is selected.
     */
    private void clearForm()
    {
        selectedId = null;
        titleField.setText("");
        dueDateField.setText("");
        detailsArea.setText("");
        completedBox.setSelected(false);
        imagePath = "";
        imageLabel.setIcon(null);
        imageLabel.setText("No image attached");
        table.clearSelection();
    }

    private void attachImage()
    {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Attach a reference image");
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
        {
            return;
        }
        File selectedFile = chooser.getSelectedFile();
        String fileName = selectedFile.getName().toLowerCase();
        // The check uses the lower-cased name, so ".PNG" or ".Jpeg" pass, but it looks only at the
        // extension; the content is checked later, when showImagePreview reads the copy.
        if (!fileName.endsWith(".png") && !fileName.endsWith(".jpg") && !fileName.endsWith(".jpeg") && !fileName.endsWith(".webp"))
        {
            statusLabel.setText("Choose a PNG, JPG or WEBP image.");
            return;
        }
        try
        {
            // Attachments are copied into a local app folder under a unique, sanitized file name
            String localAppData = System.getenv("LOCALAPPDATA");
            // LOCALAPPDATA is used when it is set and non-blank. Otherwise attachments go under
            // ~/.solbeza.
            Path appDirectory = localAppData == null || localAppData.isBlank()
                    ? Paths.get(System.getProperty("user.home"), ".solbeza")
                    : Paths.get(localAppData, "SolbeZa");
            Path imageDirectory = appDirectory.resolve("TodoAttachments");
            Files.createDirectories(imageDirectory);
            // The random UUID prefix keeps attachments with the same name apart, and every
            // character other than a letter, digit, dot, underscore or hyphen becomes an
            // underscore: "my photo (1).PNG" becomes "<uuid>-my_photo__1_.PNG".
            Path target = imageDirectory.resolve(UUID.randomUUID() + "-" + selectedFile.getName().replaceAll("[^A-Za-z0-9._-]", "_"));
            Files.copy(selectedFile.toPath(), target, StandardCopyOption.REPLACE_EXISTING);
            // Only the in-memory path changes here; the item's stored IMAGE_PATH is written on the
            // next Save.
            imagePath = target.toString();
            showImagePreview();
            statusLabel.setText("Image attached locally.");
        }
        catch (Exception exception)
        {
            statusLabel.setText("Image attach failed: " + exception.getMessage());
        }
    }

    private void showImagePreview()
    {
        try
        {
            if (imagePath.isBlank())
            {
                imageLabel.setIcon(null);
                imageLabel.setText("No image attached");
                return;
            }
            Image image = ImageIO.read(new File(imagePath));
            // ImageIO.read returns null when no installed reader handles the file; throwing sends
            // that case to the same "Image unavailable" fallback as a missing or unreadable file.
            if (image == null)
            {
                throw new IllegalArgumentException("Unsupported image format");
            }
            // Scaled to exactly 180 by 115 pixels, a little under the label's 190 by 125 preferred
            // size, without keeping the image's own aspect ratio.
            Image scaledInstance = image.getScaledInstance(180, 115, Image.SCALE_SMOOTH);
            imageLabel.setText("");
            imageLabel.setIcon(new ImageIcon(scaledInstance));
        }
        catch (Exception exception)
        {
            imageLabel.setIcon(null);
            imageLabel.setText("Image unavailable");
        }
    }
}
