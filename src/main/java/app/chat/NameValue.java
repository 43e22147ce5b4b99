package app.chat;

/**
 * A request parameter of a page form, sent as name=value (the name and value of a pressed submit
 * button).
 */
public class NameValue {
    /**
     * Both fields are kept as given, null included.
     */
    public String name;
    public String value;

    public NameValue(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
