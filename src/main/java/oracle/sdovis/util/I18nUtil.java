package oracle.sdovis.util;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Translation of theme labels through resource bundles.
 */
public class I18nUtil {
    /**
     * The bundle className for the language tag lang (e.g. "de"), or null when there is none.
     */
    public static ResourceBundle getRB(String className, String lang) {
        try {
            return ResourceBundle.getBundle(className, Locale.forLanguageTag(lang));
        } catch (MissingResourceException e) {
            return null;
        }
    }

    /**
     * The bundle's text for label, or label itself when there is no bundle or no such key.
     */
    public static String getTranslation(String label, ResourceBundle rb) {
        return label == null || rb == null || !rb.containsKey(label) ? label : rb.getString(label);
    }
}
