package app.chat;

/**
 * One choice of a page select: the value sent and the text shown.
 */
public class Option {
    /**
     * Both fields are kept as given; the text is not sent.
     */
    public String value;
    public String text;

    public Option(String value, String text) {
        this.value = value;
        this.text = text;
    }
}
