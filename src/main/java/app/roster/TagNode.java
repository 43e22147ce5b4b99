package app.roster;

/**
 * A group of the contact list: its name, server id, whether it is collapsed, and how many
 * contacts it holds. A group row in RosterList is followed by exactly that many contact rows.
 */
public class TagNode {
    private String name;
    private int id;
    private boolean collapsed;
    private int childCount;

    public TagNode(String name, int id, boolean collapsed, int childCount) {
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

    /** Same count as getChildCount. */
    public int getContactCount() {
        // This returns the same field as getChildCount, so both always agree.
        return childCount;
    }

    /**
     * Changes the count: operation 0 adds amount, 1 subtracts it (RosterList uses (0,1) when it
     * inserts a contact and (1,1) when it removes one). The count never drops below 0.
     */
    public void changeChildCount(int operation, int amount) {
        // Operations other than 0 and 1 leave the count unchanged.
        if (operation == 0) {
            childCount += amount;
        } else if (operation == 1) {
            childCount -= amount;
            // Subtracting more than the group holds gives 0 rather than a negative count. A
            // negative count would break the rule that the group row is followed by that many
            // contact rows.
            if (childCount < 0) {
                childCount = 0;
            }
        }
    }
}
