package app.chat;

import java.util.Vector;

/**
 * A select field of a page form: its name, its options (Vector of Option) and the chosen one.
 */
public class Select {
    public String name;
    public Vector options = new Vector(1);
    /**
     * This starts at 0 even with no options; getText then returns "".
     */
    public int selectedIndex = 0;

    public Select(String name) {
        this.name = name;
    }

    /**
     * Chooses the next option, wrapping to the first after the last.
     */
    public void next() {
        if (options.size() > 0) {
            // With one option, the index stays 0; with none, it is left as it is.
            selectedIndex = (selectedIndex + 1) % options.size();
        }
    }

    /**
     * Returns the text of the chosen option, or "" when there is none.
     */
    public String getText() {
        if (selectedIndex < 0 || selectedIndex >= options.size()) {
            return "";
        }
        return ((Option) options.elementAt(selectedIndex)).text;
    }
}
