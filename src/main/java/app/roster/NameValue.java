package app.roster;

/**
 * A name and value of a page form, sent as name=value: a pressed submit button's, or a hidden
 * field's.
 */
public class NameValue {
    /**
     * Both are kept as given; nothing here checks or encodes them.
     */
    public String name;
    public String value;

    public NameValue(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
