package com.solbeza;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Helpers the tests share: work on the event thread, finding components, and answering the
 * program's modal dialogs by their button.
 */
final class TestSupport {
    private TestSupport() {
    }

    /**
     * What Main does after sign-in: the look, the database and the main window, opened once for
     * all test classes; a dialog an earlier class left open is closed.
     */
    static void openMainWindow() throws Exception {
        // UI defaults are read when a component is built, so the look, font and dialog defaults go
        // in before the main window is created.
        FontManager.applyUiFontDefaults();
        GlassStyle.installTheme();
        DialogStyler.applyUiDefaults();
        DatabaseMigrator.initialize();
        onEdt(() -> {
            // Only the first call builds the frame; every later test class reuses it.
            if (Main.getMainFrame() == null) Main.openMainWindow(false);
            // A dialog left showing by an earlier class could otherwise take the next answerDialog
            // answer or keep input blocked.
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog dialog && dialog.isShowing()) dialog.dispose();
            }
            return null;
        });
    }

    /** Runs the task on the event thread and hands back its result or its failure. */
    static <T> T onEdt(Callable<T> task) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        // invokeAndWait must not be called from the event thread itself. Catching here lets a
        // checked failure reach the caller unwrapped; invokeAndWait would wrap it instead.
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(task.call());
            } catch (Exception exception) {
                failure.set(exception);
            }
        });
        // Only Exceptions are carried back. An Error such as AssertionError thrown by the task
        // arrives wrapped by invokeAndWait.
        if (failure.get() != null) throw failure.get();
        return result.get();
    }

    /** Every component of the type under root, root included, in tree order. */
    static <T extends Component> List<T> find(Component root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Depth first, parent before children, so "first" in button, after and combo means
        // earliest in this order.
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof Container container) {
            for (Component child : container.getComponents()) found.addAll(find(child, type));
        }
        return found;
    }

    /** The first button under root whose text, trimmed, is the given one. */
    static AbstractButton button(Component root, String text) {
        for (AbstractButton button : find(root, AbstractButton.class)) {
            // Buttons with no text, such as icon-only ones, are skipped. Trimming lets captions
            // padded with spaces match.
            if (button.getText() != null && button.getText().trim().equals(text)) return button;
        }
        throw new AssertionError("No button \"" + text + "\"");
    }

    /** The first component of the type that follows the label with this text, in tree order. */
    static <T extends Component> T after(Component root, String label, Class<T> type) {
        boolean seen = false;
        for (Component component : find(root, Component.class)) {
            // The first type match after the first matching label wins. When the type is JLabel, a
            // label with the searched text is never returned.
            if (component instanceof JLabel text && label.equals(text.getText())) seen = true;
            else if (seen && type.isInstance(component)) return type.cast(component);
        }
        throw new AssertionError("Nothing after \"" + label + "\"");
    }

    /** The first combo box under root that offers the item. */
    static JComboBox<?> combo(Component root, Object item) {
        for (JComboBox<?> box : find(root, JComboBox.class)) {
            // Items are compared with equals, so the item must be of the box's item type.
            for (int index = 0; index < box.getItemCount(); index++) if (item.equals(box.getItemAt(index))) return box;
        }
        throw new AssertionError("No combo with \"" + item + "\"");
    }

    /** Clicks the button under root on the event thread and waits for what it does there. */
    static void click(Component root, String button) throws Exception {
        onEdt(() -> {
            // doClick runs the listeners at once. A modal dialog they open keeps this call waiting
            // until it closes, so start answerDialog before calling click.
            button(root, button).doClick();
            return null;
        });
    }

    /** The labels, texts, button captions, list items and table cells under root, one a line. */
    static String text(Component root) {
        StringBuilder text = new StringBuilder();
        for (Component component : find(root, Component.class)) {
            if (component instanceof JTable table) {
                // Reads the model, not the view. Rows a sorter or filter hides still appear, in
                // model order, and a null cell prints as "null".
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
            // Blank captions are dropped; table and list values are kept even when empty.
            if (value != null && !value.isBlank()) text.append(value).append('\n');
        }
        return text.toString();
    }

    /** Polls the condition on the event thread for up to 30 seconds. */
    static void waitFor(BooleanSupplier condition, String what) throws Exception {
        // The check runs through onEdt so it can read Swing state. Between checks the wait is 50
        // ms, for about 600 tries in 30 s.
        long deadline = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < deadline) {
            if (onEdt(condition::getAsBoolean)) return;
            Thread.sleep(50);
        }
        throw new AssertionError("Timed out waiting for " + what);
    }

    /**
     * Waits for the next showing dialog that has the button, types the given texts into its
     * editable text fields, clicks the button, and completes with the dialog's text. Start it
     * before the action that opens the dialog.
     */
    static CompletableFuture<String> answerDialog(String buttonText, String... fieldTexts) {
        return answerDialog(buttonText, typing(fieldTexts));
    }

    /** Types the texts into a dialog's editable text fields in order; a null skips a field. */
    static Consumer<JDialog> typing(String... texts) {
        return dialog -> {
            // Only editable fields count, so read-only text never takes a slot. Texts[i] goes into
            // the i-th editable field in tree order. More texts than fields throws
            // IndexOutOfBoundsException.
            List<JTextComponent> fields = find(dialog, JTextComponent.class).stream().filter(JTextComponent::isEditable).toList();
            for (int index = 0; index < texts.length; index++) {
                if (texts[index] != null) fields.get(index).setText(texts[index]);
            }
        };
    }

    /** As answerDialog(String, String...), handing the dialog to fill on the event thread before the click. */
    static CompletableFuture<String> answerDialog(String buttonText, Consumer<JDialog> fill) {
        return inNextDialog("a dialog with \"" + buttonText + "\"", dialog -> {
            for (AbstractButton button : find(dialog, AbstractButton.class)) {
                if (button.getText() != null && button.getText().trim().equals(buttonText)) {
                    fill.accept(dialog);
                    String content = text(dialog);
                    // The text is read before the click closes or changes the dialog. The click is
                    // queued so that a modal dialog it opens next cannot block this onEdt call.
                    SwingUtilities.invokeLater(button::doClick);
                    return content;
                }
            }
            // Null means this dialog lacks the button, and polling goes on.
            return null;
        });
    }

    /**
     * Waits for the next showing file chooser, picks the path in it and approves it, as a user
     * would. Start it before the action that opens the chooser.
     */
    static CompletableFuture<String> chooseFile(Path path) {
        return inNextDialog("a file chooser for " + path, dialog -> {
            for (JFileChooser chooser : find(dialog, JFileChooser.class)) {
                chooser.setSelectedFiles(new File[]{path.toFile()});
                chooser.approveSelection();
                // Only the first chooser in the dialog is used. A dialog without one yields null.
                return path.toString();
            }
            return null;
        });
    }

    /**
     * Polls the showing dialogs, newest first so a dialog left open elsewhere never takes the
     * answer, until the action on one gives a result; for up to 30 seconds.
     */
    private static <T> CompletableFuture<T> inNextDialog(String what, Function<JDialog, T> action) {
        // Polling runs off the test thread, so that thread stays free to do what opens the dialog.
        // A failure comes out of get() as an ExecutionException.
        return CompletableFuture.supplyAsync(() -> {
            long deadline = System.currentTimeMillis() + 30_000;
            try {
                while (System.currentTimeMillis() < deadline) {
                    T result = onEdt(() -> {
                        Window[] windows = Window.getWindows();
                        for (int index = windows.length - 1; index >= 0; index--) {
                            if (!(windows[index] instanceof JDialog dialog) || !dialog.isShowing()) continue;
                            // Each pass can try several dialogs; the first non-null answer ends
                            // the search.
                            T answer = action.apply(dialog);
                            if (answer != null) return answer;
                        }
                        return null;
                    });
                    // A null result means "not yet", so an action must never answer null for a
                    // dialog it handled.
                    if (result != null) return result;
                    Thread.sleep(50);
                }
            } catch (Exception exception) {
                // The supplier cannot throw checked exceptions, so interrupts and onEdt failures
                // are wrapped unchecked.
                throw new IllegalStateException(exception);
            }
            throw new AssertionError("No " + what);
        });
    }
}
