/*
 * Fetches sales person suggestions for a typed prefix off the event thread and fills the shared
 * popup under the field. attachSuggestions starts one worker per debounced edit, and picking an
 * item copies it into the field and hides the popup.
 */
package com.solbeza;

import java.awt.IllegalComponentStateException;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

/** Loads sales person suggestions and shows them unless the typed text has changed meanwhile. */
class SuggestionWorker extends SwingWorker<List<String>, Void> {
    private final String typed;
    private final JTextField field;
    private final JPopupMenu popup;

    SuggestionWorker(String typed, JTextField field, JPopupMenu popup) {
        this.typed = typed;
        this.field = field;
        this.popup = popup;
    }

    @Override
    protected List<String> doInBackground() throws Exception {
        return LicenseClient.suggestSalesPersons(typed);
    }

    @Override
    protected void done() {
        // Results for text that has since changed, or for a field no longer on screen, are
        // dropped, so a slower older request cannot replace newer suggestions.
        if (!field.isShowing() || !field.getText().trim().equals(typed)) {
            return;
        }
        try {
            List<String> suggestions = get();
            popup.removeAll();
            for (String suggestion : suggestions) {
                JMenuItem item = new JMenuItem(suggestion);
                item.addActionListener(e -> {
                    field.setText(suggestion);
                    popup.setVisible(false);
                });
                popup.add(item);
            }
            if (!suggestions.isEmpty()) {
                try {
                    popup.show(field, 0, field.getHeight());
                } catch (IllegalComponentStateException ignored) {
                    // The field can stop showing before the popup is placed.
                }
            } else {
                popup.setVisible(false);
            }
        } catch (Exception ignored) {
            // Any failure in the lookup only hides the popup; no error is shown.
            popup.setVisible(false);
        }
    }
}
