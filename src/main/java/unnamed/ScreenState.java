package unnamed;

import java.util.Vector;

/**
 * State shared between screens: the tokens of the last fetched page and the typing tab's text.
 */
public final class ScreenState {
    public static Vector pageTokens = new Vector();
    public static Vector typingList = new Vector();
    public static String typingText;

    public static void clearTyping() {
        typingList = new Vector();
        typingText = null;
    }
}
