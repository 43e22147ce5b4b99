package app.chat;

/**
 * A text or password input of a page form: the InputField widget that draws it, plus the name the
 * form sends its text under.
 */
public class TextInput extends InputField {
    public String name;

    public TextInput(String name, String text, String title, boolean masked) {
        super(name, text, title, masked);
        // The name is also kept here as the parameter the form sends.
        this.name = name;
    }
}
