package com.solbeza;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Helpers the tests share: work on the event thread, finding components, and answering the
 * program's modal dialogs by their button.
 */
final class TestSupport {
    private TestSupport() {
    }

    /** Runs the task on the event thread and hands back its result or its failure. */
    static <T> T onEdt(Callable<T> task) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(task.call());
            } catch (Exception exception) {
                failure.set(exception);
            }
        });
        if (failure.get() != null) throw failure.get();
        return result.get();
    }

    /** Every component of the type under root, root included, in tree order. */
    static <T extends Component> List<T> find(Component root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof Container container) {
            for (Component child : container.getComponents()) found.addAll(find(child, type));
        }
        return found;
    }

    /** The first button under root whose text, trimmed, is the given one. */
    static AbstractButton button(Component root, String text) {
        for (AbstractButton button : find(root, AbstractButton.class)) {
            if (button.getText() != null && button.getText().trim().equals(text)) return button;
        }
        throw new AssertionError("No button \"" + text + "\"");
    }

    /** The labels, texts, button captions, list items and table cells under root, one a line. */
    static String text(Component root) {
        StringBuilder text = new StringBuilder();
        for (Component component : find(root, Component.class)) {
            if (component instanceof JTable table) {
                for (int row = 0; row < table.getModel().getRowCount(); row++) {
                    for (int column = 0; column < table.getModel().getColumnCount(); column++) {
                        text.append(table.getModel().getValueAt(row, column)).append('\n');
                    }
                }
            }
            if (component instanceof JList<?> list) {
                for (int index = 0; index < list.getModel().getSize(); index++) text.append(list.getModel().getElementAt(index)).append('\n');
            }
            String value = component instanceof JLabel label ? label.getText()
                    : component instanceof JTextComponent field ? field.getText()
                    : component instanceof AbstractButton button ? button.getText() : null;
            if (value != null && !value.isBlank()) text.append(value).append('\n');
        }
        return text.toString();
    }

    /** Polls the condition on the event thread for up to 30 seconds. */
    static void waitFor(BooleanSupplier condition, String what) throws Exception {
        long deadline = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < deadline) {
            if (onEdt(condition::getAsBoolean)) return;
            Thread.sleep(50);
        }
        throw new AssertionError("Timed out waiting for " + what);
    }

    /**
     * Waits for the next showing dialog that has the button, types the fields' texts into its text
     * fields in order, clicks the button, and completes with the dialog's text. Start it before the
     * action that opens the dialog. Dialogs already showing are left alone, since a screen another
     * test opened may still show one.
     */
    static CompletableFuture<String> answerDialog(String buttonText, String... fields) {
        List<Window> earlier = new ArrayList<>();
        for (Window window : Window.getWindows()) if (window.isShowing()) earlier.add(window);
        return CompletableFuture.supplyAsync(() -> {
            long deadline = System.currentTimeMillis() + 30_000;
            try {
                while (System.currentTimeMillis() < deadline) {
                    String text = onEdt(() -> {
                        for (Window window : Window.getWindows()) {
                            if (!(window instanceof JDialog dialog) || !dialog.isShowing() || earlier.contains(dialog)) continue;
                            for (AbstractButton button : find(dialog, AbstractButton.class)) {
                                if (button.getText() != null && button.getText().trim().equals(buttonText)) {
                                    List<JTextField> inputs = find(dialog, JTextField.class);
                                    for (int index = 0; index < fields.length; index++) inputs.get(index).setText(fields[index]);
                                    String content = text(dialog);
                                    SwingUtilities.invokeLater(button::doClick);
                                    return content;
                                }
                            }
                        }
                        return null;
                    });
                    if (text != null) return text;
                    Thread.sleep(50);
                }
            } catch (Exception exception) {
                throw new IllegalStateException(exception);
            }
            throw new AssertionError("No dialog with \"" + buttonText + "\"");
        });
    }

    /** Waits for the next showing file chooser, selects the file in it and approves. */
    static CompletableFuture<Void> chooseFile(Path file) {
        return CompletableFuture.runAsync(() -> {
            try {
                waitFor(() -> !choosers().isEmpty(), "a file chooser");
                onEdt(() -> {
                    JFileChooser chooser = choosers().get(0);
                    chooser.setSelectedFile(file.toFile());
                    SwingUtilities.invokeLater(chooser::approveSelection);
                    return null;
                });
            } catch (Exception exception) {
                throw new IllegalStateException(exception);
            }
        });
    }

    private static List<JFileChooser> choosers() {
        List<JFileChooser> found = new ArrayList<>();
        for (Window window : Window.getWindows()) if (window.isShowing()) found.addAll(find(window, JFileChooser.class));
        return found;
    }
}
