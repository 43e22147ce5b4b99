/*
 * Wraps a contact, a group room, a string or nothing. getKind reports which: 1 contact, 0 room, 3
 * empty, 4 anything else, including text.
 */
package app.ui;

public class Payload {
    private Object content;

    public Payload(ContactInfo content) {
        this.content = content;
    }

    public Payload(ChatRoom content) {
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
        } else if (content instanceof ContactInfo) {
            return 1;
        } else if (content instanceof ChatRoom) {
            return 0;
        } else {
            return 4;
        }
    }

    /**
     * Both as-methods cast without checking, so call them only after getKind matches.
     */
    public ContactInfo asContact() {
        return (ContactInfo) content;
    }

    public ChatRoom asGroup() {
        return (ChatRoom) content;
    }
}
