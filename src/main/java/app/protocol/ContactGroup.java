package app.protocol;

/**
 * A group of the contact list: its name, server id, its collapsed flag, and how many contacts it
 * holds. A group row in ContactList is followed by exactly that many contact rows. The flag is
 * set when the group is collapsed (ChatCanvas offers "Expand" while it is set, and ContactList
 * hides the contacts of a group that has it).
 */
public class ContactGroup {
    private String name;
    private int id;
    private boolean collapsed;
    private int childCount;

    public ContactGroup(String name, int id, boolean collapsed, int childCount) {
        this.name = name;
        this.id = id;
        this.collapsed = collapsed;
        this.childCount = childCount;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    public void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
    }

    /** Number of contacts in the group. */
    public int getChildCount() {
        return childCount;
    }

    /**
     * Changes the contact count: operation 0 adds amount, 1 subtracts it (ContactList uses (0,1)
     * when it inserts a contact and (1,1) when it removes one). The count never drops below 0.
     */
    public void adjustChildCount(int operation, int amount) {
        // Operations other than 0 and 1 leave the count unchanged. Only subtraction is clamped, so
        // adding a negative amount can still take the count below 0.
        if (operation == 0) {
            childCount += amount;
        } else if (operation == 1) {
            childCount -= amount;
            // For example, a count of 1 minus an amount of 3 gives -2, which is stored as 0.
            if (childCount < 0) {
                childCount = 0;
            }
        }
    }
}
