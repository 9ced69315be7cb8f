/*
 * Handles a command-line request to hide a folder. When args[0] equals the flag, ignoring case,
 * and a second argument is present, it sets Hidden and System on that folder. It then shows a
 * result dialog and returns true so the caller can stop; any other argument list returns false
 * without side effects.
 */
package com.solbeza;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.DosFileAttributeView;

import javax.swing.JOptionPane;

/** Handles the --folder-protect-context command-line option by hiding the given folder. */
public final class FolderProtectCommand {
    private FolderProtectCommand() {
    }

    public static boolean handleFolderProtectArgs(String[] args) {
        // Only args[1] is used; any further arguments are ignored.
        if (args == null || args.length < 2 || !"--folder-protect-context".equalsIgnoreCase(args[0])) {
            return false;
        }

        String message;
        int messageType = JOptionPane.INFORMATION_MESSAGE;
        try {
            Path folder = Paths.get(args[1]).toAbsolutePath().normalize();
            // Missing paths and regular files both fail here with the same message.
            if (!Files.isDirectory(folder)) {
                throw new Exception("Selected path is not a folder.");
            }

            // NOFOLLOW_LINKS makes the change apply to a symbolic link itself rather than its
            // target.
            DosFileAttributeView attrs = Files.getFileAttributeView(folder, DosFileAttributeView.class, LinkOption.NOFOLLOW_LINKS);
            if (attrs == null) {
                throw new Exception("Hidden attributes are not supported on this filesystem.");
            }

            attrs.setHidden(true);
            attrs.setSystem(true);
            message = "Folder hidden with Rex Folder Protection:\n"
                    + folder
                    + "\n\nNote: Hidden/System attributes are not encryption or access control.";
        } catch (Exception ex) {
            message = "Could not protect folder: " + ex.getMessage();
            messageType = JOptionPane.ERROR_MESSAGE;
        }

        // A null parent centres the dialog on screen; true is returned on both success and
        // failure, because the option was handled either way.
        DialogStyler.showTypedMessage(null, message, "Rex Folder Protection", messageType);
        return true;
    }
}
