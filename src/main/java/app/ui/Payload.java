package app.ui;

public class Payload {
    private Object content;

    public Payload(TextNode content) {
        this.content = content;
    }

    public Payload(TagNode content) {
        this.content = content;
    }

    public Payload(String text) {
        content = new String(text);
    }

    public Payload() {
    }

    public int getKind() {
        if (content == null) {
            return 3;
        } else if (content instanceof TextNode) {
            return 1;
        } else if (content instanceof TagNode) {
            return 0;
        } else {
            return 4;
        }
    }

    public TextNode getFirst() {
        return (TextNode) content;
    }

    public TagNode getSecond() {
        return (TagNode) content;
    }
}
