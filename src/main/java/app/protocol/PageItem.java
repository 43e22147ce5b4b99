package app.protocol;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * One element of a page, in page order. The type says which fields are used: 0 a word of text,
 * 1 a link, 2 an image (a link too when url is set), 3 a check box, 4 a hidden field, 5 a submit
 * button, 6 a select, 7 a line break (height is the extra gap), 8 a text input. The position and
 * size are set by the page layout.
 */
public class PageItem {
    public int type;
    /** The name a form field is sent under (hidden field, select, text input). */
    public String name;
    /** The value of a hidden field; the label of a submit button. */
    public String value;
    /** The options of a select, each {value, text}, and the chosen one. */
    public Vector options;
    /**
     * Index into options. chosenOption returns null when it is out of range, which includes an
     * empty list.
     */
    public int selectedIndex = 0;
    public ToggleItem toggle;
    public FormField input;

    /** The word or the link text. */
    public String text;
    /** Font style of a word or link. */
    public int style;
    /** The address a link or an image link leads to. */
    public String url;
    /** The address an image is loaded from. */
    public String src;
    public Image image;
    public LinkText link;
    /** The form request a submit button sends. */
    public FormRequest request;

    public int x;
    public int y;
    public int width;
    public int height;

    public PageItem(int type) {
        this.type = type;
    }

    /**
     * Whether the element can take the focus.
     */
    public boolean isFocusable() {
        // Words, hidden fields and line breaks never take focus. An image takes it only when it is
        // a link.
        return type == 1 || type == 3 || type == 5 || type == 6 || type == 8
                || (type == 2 && url != null);
    }

    /**
     * Chooses the next option of a select, wrapping to the first after the last.
     */
    public void nextOption() {
        // Needs options to be set. With 3 options, index 2 goes back to 0; an empty list leaves
        // the index unchanged.
        if (options.size() > 0) {
            selectedIndex = (selectedIndex + 1) % options.size();
        }
    }

    /**
     * The chosen option of a select as {value, text}, or null when there is none.
     */
    public String[] chosenOption() {
        if (selectedIndex < 0 || selectedIndex >= options.size()) {
            return null;
        }
        return (String[]) options.elementAt(selectedIndex);
    }
}
