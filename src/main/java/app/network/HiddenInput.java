package app.network;

/**
 * A hidden field of a page form: a name and the value it always sends.
 */
public class HiddenInput {
    public String name;
    public String value;

    /**
     * Both values are stored as given, null included; nothing is trimmed or checked.
     */
    public HiddenInput(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
