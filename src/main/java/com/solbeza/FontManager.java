/*
 * Picks font families for UI text by script. A static initializer registers bundled TrueType fonts
 * from the classpath, takes a snapshot of the installed family names, and resolves one preferred
 * family each for Bengali, Arabic and Devanagari. Every later call therefore reads fixed static
 * state. fontForText scans a string's Unicode blocks and returns a Font in the matching script
 * family, or in the Dialog default. applyUiFontDefaults pushes the default font into Swing's
 * UIManager.
 */
package com.solbeza;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.swing.UIManager;

/** Centralized font policy with script-specific fallback families. */
public final class FontManager {
    private static final String DEFAULT_FAMILY;
    private static final String BENGALI_FAMILY;
    private static final String ARABIC_FAMILY;
    private static final String DEVANAGARI_FAMILY;
    /**
     * Installed family names, lowercased with Locale.ROOT; the set is empty when the lookup
     * failed.
     */
    private static final Set<String> AVAILABLE_FAMILIES;

    static {
        // Registration has to come before the snapshot on the next line so the bundled families
        // count as installed and can win the preference lists below.
        registerBundledFonts();
        AVAILABLE_FAMILIES = availableFamilies();
        // Each list is tried in order and the first installed name wins; null means none of the
        // names was found.
        BENGALI_FAMILY = firstAvailableFamily(AVAILABLE_FAMILIES,
                "Noto Sans Bengali", "Lohit Bengali", "Nirmala UI", "Vrinda", "Dialog");
        ARABIC_FAMILY = firstAvailableFamily(AVAILABLE_FAMILIES,
                "Noto Sans Arabic", "Noto Naskh Arabic", "Tahoma", "Dialog");
        DEVANAGARI_FAMILY = firstAvailableFamily(AVAILABLE_FAMILIES,
                "Noto Sans Devanagari", "Mangal", "Nirmala UI", "Dialog");
        DEFAULT_FAMILY = "Dialog";
    }

    private FontManager() {}

    public static String getDefaultFamily() { return DEFAULT_FAMILY; }

    public static Font defaultFont(int style, int size) {
        return new Font(DEFAULT_FAMILY, style, size);
    }

    /** Returns a font for the given text, using a script-specific family when one is found. */
    public static Font fontForText(String value, int style, int size) {
        if (value == null || value.isEmpty()) return defaultFont(style, size);
        boolean bengali = false, arabic = false, devanagari = false;
        // Every char is checked. Latin and other scripts set no flag, so plain ASCII text gets the
        // default family. Checking single UTF-16 units is enough because every block tested lies
        // in the Basic Multilingual Plane.
        for (int i = 0; i < value.length(); i++) {
            Character.UnicodeBlock block = Character.UnicodeBlock.of(value.charAt(i));
            if (isBengaliBlock(block)) bengali = true;
            else if (isArabicBlock(block)) arabic = true;
            else if (isDevanagariBlock(block)) devanagari = true;
        }
        // The detected script picks the family; the default is used when no family was found.
        String family = DEFAULT_FAMILY;
        // Priority is fixed and ignores how many chars each script has. For "नमस्ते مرحبا" both
        // arabic and devanagari are set, and the Arabic family wins; Bengali beats both.
        if (bengali && BENGALI_FAMILY != null) family = BENGALI_FAMILY;
        else if (arabic && ARABIC_FAMILY != null) family = ARABIC_FAMILY;
        else if (devanagari && DEVANAGARI_FAMILY != null) family = DEVANAGARI_FAMILY;
        return new Font(family, style, size);
    }

    /** Applies the default font to common Swing UI keys, with a bold table header. */
    public static void applyUiFontDefaults() {
        Font regular = defaultFont(Font.PLAIN, 12);
        Font bold = defaultFont(Font.BOLD, 12);
        String[] keys = {
                "Label.font", "Button.font", "ToggleButton.font", "CheckBox.font",
                "RadioButton.font", "ComboBox.font", "TextField.font", "PasswordField.font",
                "TextArea.font", "TextPane.font", "EditorPane.font", "Table.font",
                "TableHeader.font", "List.font", "Tree.font", "TabbedPane.font",
                "Menu.font", "MenuItem.font", "CheckBoxMenuItem.font", "RadioButtonMenuItem.font",
                "OptionPane.messageFont", "OptionPane.buttonFont", "ToolTip.font", "Spinner.font"
        };
        // UIManager defaults are read when a component installs its UI, so only components created
        // after this call pick them up.
        for (String key : keys) UIManager.put(key, regular);
        // Overrides the regular font that the loop put under TableHeader.font.
        UIManager.put("TableHeader.font", bold);
    }

    private static void registerBundledFonts() {
        String[] resources = {
                "/fonts/NotoSansBengali-Regular.ttf",
                "/fonts/NotoSansBengali-Bold.ttf",
                "/fonts/NotoSansArabic-Regular.ttf",
                "/fonts/NotoSansArabic-Bold.ttf",
                "/fonts/NotoSansDevanagari-Regular.ttf",
                "/fonts/NotoSansDevanagari-Bold.ttf"
        };
        for (String resource : resources) {
            // A missing resource yields a null stream and is skipped quietly. A font that fails to
            // parse or register is reported on stderr, and the loop moves on. The stream is closed
            // either way.
            try (InputStream in = FontManager.class.getResourceAsStream(resource)) {
                if (in != null) GraphicsEnvironment.getLocalGraphicsEnvironment()
                        .registerFont(Font.createFont(Font.TRUETYPE_FONT, in));
            } catch (Exception e) {
                System.err.println("Kestrel font load warning for " + resource + ": " + e.getMessage());
            }
        }
    }

    private static Set<String> availableFamilies() {
        HashSet<String> set = new HashSet<>();
        try {
            // Lowercasing makes the later lookup case-insensitive. Any failure is swallowed and
            // leaves the set empty, so every script family resolves to null and fontForText falls
            // back to the default.
            Arrays.stream(GraphicsEnvironment.getLocalGraphicsEnvironment()
                            .getAvailableFontFamilyNames(Locale.ROOT))
                    .map(name -> name.toLowerCase(Locale.ROOT))
                    .forEach(set::add);
        } catch (Throwable ignored) {}
        return set;
    }

    private static String firstAvailableFamily(Set<String> installed, String... preferred) {
        for (String family : preferred) {
            // Returns the caller's spelling from the preference list, not the installed casing.
            if (installed.contains(family.toLowerCase(Locale.ROOT))) return family;
        }
        return null;
    }

    private static boolean isBengaliBlock(Character.UnicodeBlock block) {
        return block == Character.UnicodeBlock.BENGALI;
    }

    private static boolean isDevanagariBlock(Character.UnicodeBlock block) {
        // Either block sets the Devanagari flag.
        return block == Character.UnicodeBlock.DEVANAGARI
                || block == Character.UnicodeBlock.DEVANAGARI_EXTENDED;
    }

    private static boolean isArabicBlock(Character.UnicodeBlock block) {
        return block == Character.UnicodeBlock.ARABIC
                || block == Character.UnicodeBlock.ARABIC_SUPPLEMENT
                || block == Character.UnicodeBlock.ARABIC_EXTENDED_A
                || block == Character.UnicodeBlock.ARABIC_PRESENTATION_FORMS_A
                || block == Character.UnicodeBlock.ARABIC_PRESENTATION_FORMS_B;
    }
}
