package oracle.sdovis;

import java.util.ResourceBundle;

/**
 * The engine's messages by key, from oracle/sdovis/messages.properties.
 */
public class RSBundle {
    private static final ResourceBundle MESSAGES = ResourceBundle.getBundle("oracle.sdovis.messages");

    /**
     * The message for key; the key itself when the bundle lacks it.
     */
    public static String getMsg(String key) {
        return MESSAGES.containsKey(key) ? MESSAGES.getString(key) : key;
    }
}
