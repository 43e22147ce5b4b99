package app.network;

/**
 * A group of the contact list: its name, server id, whether it is collapsed, and how many
 * contacts it holds. A group row in ContactTree is followed by exactly that many member rows.
 */
public class ContactGroup {
    private String name;
    private int id;
    private boolean collapsed;
    private int memberCount;

    /**
     * The count is stored as given; nothing here checks it against the member rows that follow the
     * group in ContactTree.
     */
    public ContactGroup(String name, int id, boolean collapsed, int memberCount) {
        this.name = name;
        this.id = id;
        this.collapsed = collapsed;
        this.memberCount = memberCount;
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
    public int getCount() {
        return memberCount;
    }

    /** Same count as getMemberCount. */
    public int getSize() {
        return memberCount;
    }

    /**
     * Changes the member count: operation 0 adds amount, 1 subtracts it (ContactTree uses (0,1)
     * when it inserts a member and (1,1) when it removes one). The count never drops below 0.
     */
    public void adjustCount(int operation, int amount) {
        // Any operation other than 0 or 1 leaves the count unchanged.
        if (operation == 0) {
            memberCount += amount;
        } else if (operation == 1) {
            // Removing more than the group holds leaves 0: a count of 2 minus 5 gives 0, not -3.
            memberCount -= amount;
            if (memberCount < 0) {
                memberCount = 0;
            }
        }
    }
}
