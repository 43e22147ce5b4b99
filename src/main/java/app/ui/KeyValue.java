package app.ui;

/**
 * A hidden field of a page form: a name and the value it always sends.
 */
public class KeyValue {
    public String name;
    public String value;

    /**
     * Both values are stored as given, with no null check.
     */
    public KeyValue(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
