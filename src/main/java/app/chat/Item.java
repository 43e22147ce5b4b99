package app.chat;

import javax.microedition.lcdui.Image;

/**
 * One element of a page, in page order. The type says which fields are used: 0 a word of text,
 * 1 a link, 2 an image (a link too when url is set), 3 a checkbox, 4 a hidden field, 5 a submit
 * button, 6 a select, 7 a line break (height is the extra gap), 8 a text input. The position and
 * size are set by the page layout.
 */
public class Item {
    public int type;
    public NameValue hiddenInput;
    public Select select;
    public CheckBoxItem checkBox;
    public TextInput textInput;

    /** The word, the link text or the image's alternative text. */
    public String text;
    /** Font style of a word or link. */
    public int style;
    /** The address a link or an image link leads to. */
    public String url;
    /** The address an image is loaded from. */
    public String src;
    public Image image;
    public LinkText link;
    public ButtonItem button;
    /** The form request a submit button sends. */
    public FormRequest request;

    /**
     * Position and size are set by the page layout.
     */
    public int x;
    public int y;
    public int width;
    public int height;

    public Item(int type) {
        this.type = type;
    }

    /**
     * Whether the element can take the focus.
     */
    public boolean isFocusable() {
        // Words, hidden fields and line breaks never take the focus; an image does only when it is
        // a link.
        return type == 1 || type == 3 || type == 5 || type == 6 || type == 8
                || (type == 2 && url != null);
    }
}
