package app.chat;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * This class is used for drawing the contact list
 *
 */
public class ContactList2 {

    /**
     * The flat list holds every row in display order: each group item is directly followed by its
     * contact items, so a group's contacts occupy the next getContactCount() indexes.
     */
    private static Vector items; //ItemRef
    private MainCanvas host;

    // height of one row
    public static int rowHeight;
    /**
     * Index of the highlighted row; lastVisible holds the index of the last row that fits in the
     * view, and paint uses it as the bottom when drawing upwards.
     */
    private static int cursor;
    public static int padding = 2;
    // horizontal gap around the group icons
    public static int gap = 3;
    /**
     * Remembers which way the previous paint laid out rows, so a cursor move inside the view keeps
     * the same layout.
     */
    private static int scrollDirection = 0; //0 - down, 1 - up
    public static int scrollTop = 0;
    public static int maxRows = 10;
    /**
     * Derived at class load and again when a list is built from MainCanvas values, so a later
     * change there is not picked up here.
     */
    public static int viewHeight = MainCanvas.barHeight - 2 * padding;
    public static int viewWidth = MainCanvas.screenWidth - 2 * padding;
    public static int indent = 4;
    public int lastVisible = 0;
    private static int iconSize = 12;
    private static boolean needsRedraw = false;

    /**
     * Constructor - initializes the contact list
     *
     * @param parent
     */
    public ContactList2(MainCanvas parent) {
        host = parent;
        items = new Vector();
        cursor = 0;
        viewHeight = MainCanvas.barHeight - 2 * padding;
        viewWidth = MainCanvas.screenWidth - 2 * padding;
        // Six pixels of vertical slack around the text; the row is then raised to at least
        // iconSize + 1 (13) so the 12 pixel icons fit, e.g. a 10 pixel font gives 16, a 5 pixel
        // font gives 13.
        rowHeight = host.fontHeight + 6;
        if(rowHeight < iconSize + 1) rowHeight = iconSize + 1;

        //places the chat rooms item there
        items.addElement(new ItemRef());

        //adds an item for mail

        if (MainCanvas.mailLink != null) {
            items.addElement(new ItemRef("Mail"));
        }
    }

    /**
     * Sets whether the contactlist should be redawn
     *
     * @param redraw
     */
    public void setNeedsRedraw(boolean redraw) {
        needsRedraw = redraw;
    }

    public int size() {
        return items.size();
    }

    /**
     * Places the cursor on the last item
     */
    public void scrollToBottom() {
        // Walks backwards from the last row, counting visible rows until viewHeight is used up, so
        // the last item ends at the bottom of the view. A hidden contact of a collapsed group
        // costs no height.
        synchronized (items) {
            int i = items.size() - 1;
            // If the last rows are hidden contacts, the cursor moves back to the first row above
            // them that is not a contact, which is their group.
            if (this.getItem(i).getKind() == ItemRef.CONTACT && this.getItem(i).asContact().getCollapsedFlag() == 1) {
                do {
                    i--;
                } while (this.getItem(i).getKind() == ItemRef.CONTACT);
            }
            lastVisible = i;
            cursor = i;
            for (int y = viewHeight; y >= 0 && i >= 0;) {
                if (this.getItem(i).getKind() == ItemRef.CONTACT) {
                    if (this.getItem(i).asContact().getCollapsedFlag() != 1) {
                        y -= rowHeight;
                        i--;
                    } else {
                        do {
                            i--;
                        } while (this.getItem(i).getKind() == ItemRef.CONTACT);
                    }
                } else {
                    y -= rowHeight;
                    i--;
                }
            }
            // The loop stops one index past the first row that still fits, hence the + 1.
            scrollTop = i + 1;
        }
    }

    /**
     * Scrolls down, without scrolling beyond a collapsed group
     */
    public void pageDown() {
        synchronized (items) {
            // The first press only moves the cursor to the bottom visible row; only a second press
            // scrolls a full page.
            if (this.getCursor() != lastVisible) {
                cursor = lastVisible;
            } else {
                scrollTop = lastVisible;
                int h = 0;
                int i = lastVisible;
                while (h < viewHeight && i <= items.size() - 1) {
                    if (this.getItem(i).getKind() == ItemRef.GROUP) {
                        if (this.getItem(i).asGroup().isCollapsed()) {
                            // A collapsed group takes one row, so its contacts are jumped over
                            // without using height.
                            i += this.getItem(i).asGroup().getContactCount();
                        }
                    }

                    h += rowHeight;
                    i++;
                }

                // If the items ran out before the page was filled, the list is pinned to the
                // bottom instead.
                if (h < viewHeight) {
                    this.scrollToBottom();
                } else {
                    lastVisible = i - 1;
                    cursor = i - 1;
                }
            }
        }
    }

    /**
     * Places the cursor on the first item
     */
    public void scrollToTop() {
        synchronized (items) {
            scrollTop = 0;
            cursor = 0;
            ensureVisible(scrollTop);
        }
    }

    /**
     * Scrolls up
     */
    public void pageUp() {
        synchronized (items) {
            // As with pageDown, the first press moves the cursor to the top visible row and only
            // the next press scrolls.
            if (this.getCursor() != scrollTop) {
                cursor = scrollTop;
            } else {
                lastVisible = scrollTop;
                int y = viewHeight;
                int i = scrollTop;

                while (y >= 0 && i >= 0) {
                    if (this.getItem(i).getKind() == ItemRef.CONTACT) {
                        if (this.getItem(i).asContact().getCollapsedFlag() == 1) {
                            i--;
                        } else {
                            y -= rowHeight;
                            i--;
                        }
                    } else {
                        y -= rowHeight;
                        i--;
                    }

                }

                // Fewer rows than a page remain above, so the list simply snaps to the top.
                if (y >= 0) {
                    this.scrollToTop();
                } else {
                    scrollTop = i + 1;
                    cursor = i + 1;
                }
            }
        }
    }

    /**
     * Select the next item in the list
     */
    public void selectNext() {
        synchronized (items) {
            // The cursor is on the bottom visible row, so the view must scroll one row down with
            // it; at the very end the cursor wraps to the top.
            if (this.getCursor() >= lastVisible) {
                if (this.findNext(lastVisible) == lastVisible) {
                    scrollToTop();
                    return;
                }
                scrollTop = this.findNext(scrollTop);
            }
            cursor = findNext(this.getCursor());
            ensureVisible(scrollTop);
        }
    }

    /**
     * Select the previous item in the list
     */
    public void selectPrevious() {
        synchronized (items) {
            // At the first row the cursor wraps around to the bottom of the list.
            if (this.getCursor() > 0) {
                if (this.getCursor() == scrollTop) {
                    scrollTop = findPrevious(scrollTop);
                    cursor = scrollTop;
                    setNeedsRedraw(true);
                } else {
                    cursor = findPrevious(this.getCursor());
                }
                ensureVisible(scrollTop);
            } else {
                this.scrollToBottom();
            }
        }
    }

    /**
     * Finds the previous valid item, skipping the contacts of a collapsed
     * group directly above the given index
     *
     * @param index - The current item
     * @return the previous item
     */
    public int findPrevious(int index) {
        synchronized (items) {
            int i = index;
            // An index past the end only steps back by one; this happens after the last item was
            // removed.
            if (i > items.size() - 1) {
                return index - 1;
            }
            else if (this.getItem(index - 1).getKind() == ItemRef.CONTACT) {
                // Steps over the hidden contacts of a collapsed group so the group row itself is
                // returned.
                while (this.getItem(index - 1).getKind() == ItemRef.CONTACT && this.getItem(index - 1).asContact().getCollapsedFlag() == 1) {
                    index--;
                }
            }
            else if (this.getItem(i).getKind() == 3) {
                // The chat rooms row has nothing above it, so the same index is returned.
                return i;
            }

            return index - 1;
        }
    }

    /**
     * Finds the next item. Contacts of a collapsed group are skipped
     *
     * @param index =The current item
     * @return The next item
     */
    public int findNext(int index) {
        synchronized (items) {
            // Hidden contacts of a collapsed group are skipped; if they run to the end of the
            // list, the index given is returned unchanged.
            int i = index + 1;
            if (i <= items.size() - 1) {
                if (this.getItem(i).getKind() == ItemRef.CONTACT) {
                    while (i <= items.size() - 1 && this.getItem(i).getKind() == ItemRef.CONTACT && this.getItem(i).asContact().getCollapsedFlag() == 1) {
                        i++;
                    }
                }

                if (i > items.size() - 1) {
                    return index;
                }
                return i;
            }

            return index;
        }
    }

    /**
     * Moves the index to the previous item when it is past the last item
     */
    public int adjustIndex(int i) {
        synchronized (items) {
            // Keeps the cursor inside the list after a removal shortened it.
            if (i > items.size() - 1) {
                return this.findPrevious(i);
            } else {
                return i;
            }
        }
    }

    /**
     * Removes an item from the contact list
     *
     * @param item Item to delete
     */
    public void removeItem(ItemRef item) {
        synchronized (items) {
            int i = this.indexOfItem(item);
            if (item.getKind() == ItemRef.CONTACT) {
                // The probe item stands for the contact's group so the group row can be found, and
                // the group's contact count is reduced by one.
                this.getItem(this.indexOfItem(new ItemRef(new ChatRoom("", item.asContact().getGroupId(), false, 0)))).asGroup().updateCount(1, 1);
            }
            items.removeElementAt(i);
            // Rows before the scroll position or the cursor shifted up, so both indexes follow the
            // removed row.
            if (i < scrollTop) {
                scrollTop = findPrevious(scrollTop);
            }
            if (i < this.getCursor()) {
                cursor = findPrevious(this.getCursor());
            }
            cursor = this.adjustIndex(this.getCursor());
            ensureVisible(scrollTop);
        }
    }

    /**
     * Adds an item to the contactlist
     *
     * @param item - the item to add
     * @param select - whether the added item gets selected
     * @param collapsed - the collapsed state of the contact's group; if
     * <code>false</code> the group is expanded
     */
    public void insertItem(ItemRef item, boolean select, boolean collapsed) {
        synchronized (items) {
            int i = 0;
            // Groups are placed before the first group whose name sorts at or after the new one,
            // ignoring case.
            if (item.getKind() == ItemRef.GROUP) {
                for (; i < items.size(); i++) {
                    if ((this.getItem(i).getKind() == ItemRef.GROUP) && (this.getItem(i).asGroup().getName().toLowerCase().compareTo(item.asGroup().getName().toLowerCase()) >= 0)) {
                        break;
                    }
                }
            } else if (item.getKind() == ItemRef.CONTACT) {
                for (; i < items.size(); i++) {
                    if (this.getItem(i).getKind() == ItemRef.GROUP && this.getItem(i).asGroup().getId() == item.asContact().getGroupId()) {
                        // The group's count is raised before the position is looked for, so a
                        // count of 1 means this is the group's first contact and it goes right
                        // after the group row.
                        this.getItem(i).asGroup().updateCount(0, 1);
                        if(!collapsed) this.getItem(i).asGroup().setCollapsed(false);
                        if (this.getItem(i).asGroup().getContactCount() == 1) {
                            i++;
                            break;
                        }

                        // When the group is shown expanded, the collapsed flag of all its contacts
                        // is cleared to match.
                        if(!collapsed) this.setCollapsedFlags(0, i + 1);
                        // Priority 99 marks an offline contact; online contacts come first sorted
                        // by name, then offline contacts sorted by name.
                        if (item.asContact().getPriority() != 99) {
                            i++;
                            while (i <= items.size() - 1 && this.getItem(i).getKind() == ItemRef.CONTACT) {
                                if (this.getItem(i).asContact().getPriority() != 99 && this.getItem(i).asContact().getName().toLowerCase().compareTo(item.asContact().getName().toLowerCase()) < 0) {
                                    i++;
                                } else {
                                    break;
                                }
                            }
                        } else {
                            i++;
                            // skip the online contacts first
                            while (i <= items.size() - 1 && this.getItem(i).getKind() == ItemRef.CONTACT) {
                                if (this.getItem(i).asContact().getPriority() != 99) {
                                    i++;
                                } else {
                                    break;
                                }
                            }

                            while (i <= items.size() - 1 && this.getItem(i).getKind() == ItemRef.CONTACT) {
                                if (this.getItem(i).asContact().getName().toLowerCase().compareTo(item.asContact().getName().toLowerCase()) < 0) {
                                    i++;
                                } else {
                                    break;
                                }
                            }
                        }

                        break;
                    }
                }
            }

            items.insertElementAt(item, i);
            // Without select the view and cursor shift down one step when the new row landed at
            // or above them, so the same rows stay in view; with it the new row becomes the top
            // row and the cursor.
            if (!select) {
                if (i <= scrollTop) {
                    scrollTop = this.findNext(scrollTop);
                }
                if (i <= this.getCursor()) {
                    cursor = this.findNext(this.getCursor());
                }
                ensureVisible(scrollTop);
                if (lastVisible < this.getCursor()) {
                    scrollTop = this.findNext(scrollTop);
                    ensureVisible(scrollTop);
                }
            } else {
                scrollTop = i;
                cursor = i;
                ensureVisible(scrollTop);
                needsRedraw = true;
            }
        }

    }

    /**
     * Slects an item in the list
     *
     * @param i The index to select
     */
    public void selectIndex(int i) {
        synchronized (items) {
            scrollTop = i;
            cursor = i;
            ensureVisible(scrollTop);
            needsRedraw = true;
        }
    }

    /**
     * Finds the last item that fits on screen when the list starts at the
     * given index
     *
     * @param i The first visible item
     * @return Whether the items end before the view is filled
     */
    public boolean ensureVisible(int i) {
        synchronized (items) {
            int y = viewHeight;
            // A collapsed group counts as one row and its contacts are skipped, but only while at
            // least one more row still fits after it.
            while (y > 0 && i <= items.size() - 1) {
                if (this.getItem(i).getKind() == ItemRef.GROUP) {
                    if (this.getItem(i).asGroup().getContactCount() > 0) {
                        if (this.getItem(i).asGroup().isCollapsed()) {
                            // A collapsed group whose contacts end the list is the last row to
                            // show.
                            if (i + this.getItem(i).asGroup().getContactCount() == items.size() - 1) {
                                i++;
                                y -= rowHeight;
                                break;
                            } else if (y - rowHeight > 0) {
                                i += this.getItem(i).asGroup().getContactCount();
                            }
                        }
                    }
                }
                i++;
                y -= rowHeight;
            }
            // The loop ends one past the last row that fits, so lastVisible is that last row.
            lastVisible = i - 1;

            // True when the rows ran out before the view was full; a redraw is then requested.
            if (y > 0) {
                needsRedraw = true;
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Applies the given text to the selected group and re-inserts the
     * group together with its contacts
     */
    public void renameGroup(String name) {
        synchronized (items) {
            // The group's name is changed before it is removed and re-inserted, so insertItem
            // sorts it into its new place.
            host.selectedGroup.setName(name);
            int index = indexOfItem(new ItemRef(host.selectedGroup));
            Vector users = new Vector();

            if (host.selectedGroup.getContactCount() > 0) {

                // Copies of the contacts are taken first, then they are removed from the bottom up
                // so the earlier indexes stay valid.
                for (int i = index + 1; i <= index + host.selectedGroup.getContactCount(); i++) {
                    users.addElement(new ItemRef(this.getItem(i).asContact()));
                }

                for (int i = index + host.selectedGroup.getContactCount(); i > index; i--) {
                    this.removeItem(this.getItem(i));
                }
            }

            this.removeItem(new ItemRef(host.selectedGroup));
            this.insertItem(new ItemRef(host.selectedGroup), true, host.selectedGroup.isCollapsed());
            for (int i = 0; i < users.size(); i++) {
                this.insertItem((ItemRef) users.elementAt(i), true, host.selectedGroup.isCollapsed());
            }
            this.selectIndex(indexOfItem(new ItemRef(host.selectedGroup)));
            users = null;
        }
    }

    /**
     * Updates a contact's status
     */
    public void updateStatus(int id, int nativeStatus, int msnStatus, int yahooStatus, int aimStatus) {
        synchronized (items) {
            Message contact = null;

            for (int i = 0; i < items.size(); i++) {
                if (this.getItem(i).getKind() == ItemRef.CONTACT && this.getItem(i).asContact().getUserId() == id) {
                    boolean select = false;
                    contact = this.getItem(i).asContact();
                    if (nativeStatus != -1) {
                        contact.setProperty(58, "" + nativeStatus);
                    }
                    if (msnStatus != -1) {
                        contact.setProperty(60, "" + msnStatus);
                    }
                    if (yahooStatus != -1) {
                        contact.setProperty(76, "" + yahooStatus);
                    }
                    if (aimStatus != -1) {
                        contact.setProperty(78, "" + aimStatus);
                    }

                    //take whichever service has an online status, mig33 first
                    int priority = 99; //the merged priority of the contact

                    if (contact.getMig33Name() != null && contact.getMig33Status() != 99) {
                        priority = contact.getMig33Status();
                    }
                    else if (contact.getMsnName() != null && contact.getMsnStatus() != 99) {
                        priority = contact.getMsnStatus();
                    } else if (contact.getYahooName() != null && contact.getYahooStatus() != 99) {
                        priority = contact.getYahooStatus();
                    } else if (contact.getAimName() != null && contact.getAimStatus() != 99) {
                        priority = contact.getAimStatus();
                    } else if (contact.getMig33Name() != null) {
                        priority = contact.getMig33Status();
                    } else if (contact.getMsnName() != null) {
                        priority = contact.getMsnStatus();
                    } else if (contact.getYahooName() != null) {
                        priority = contact.getYahooStatus();
                    } else if (contact.getAimName() != null) {
                        priority = contact.getAimStatus();
                    }

                    host.setChatPresence(id, priority);

                    contact.setProperty(69, "" + priority);

                    if (i == this.getCursor()) {
                        select = true;
                    }

                    // A contact with no contact info, no mig33 name and no online service is
                    // dropped; without showOfflineContacts it is not inserted again.
                    if (contact.getContactInfo() == null && contact.getMig33Name() == null && priority == 99) { //hide contact completely
                        if ((contact.getMsnName() != null || contact.getYahooName() != null || contact.getAimName() != null) && !MainCanvas.showOfflineContacts) {
                            this.removeItem(this.getItem(i));
                        } else {
                            this.removeItem(this.getItem(i));
                            // Removing and inserting again puts the contact in its sorted place
                            // for the new priority.
                            this.insertItem(new ItemRef(contact), select, contact.getCollapsedFlag() == 1);
                        }
                    } else {
                        this.removeItem(this.getItem(i));
                        this.insertItem(new ItemRef(contact), select, contact.getCollapsedFlag() == 1);
                    }

                    break;
                }
            }

        }

    }

    /**
     * Clears the contact list back to its default items
     */
    public void reset() {
        synchronized (items) {
            items.removeAllElements();
            items.addElement(new ItemRef());
            if (MainCanvas.mailLink != null) {
                items.addElement(new ItemRef("Mail"));
            }
        }

    }

    /**
     * Sets the collapsed flag of a run of contacts
     *
     * @param flag The flag to set
     * @param i The index of the first contact
     */
    public void setCollapsedFlags(int flag, int i) {
        synchronized (items) {
            // Walks the contacts from index i until the next row is not a contact or the list
            // ends. Nothing is written when the row at i is not a contact, as for an empty group.
            while (i <= items.size() - 1 && this.getItem(i).getKind() == ItemRef.CONTACT) {
                this.getItem(i).asContact().setProperty(70, flag + "");
                if (i + 1 <= items.size() - 1) {
                    if (this.getItem(i + 1).getKind() != ItemRef.CONTACT) {
                        break;
                    }
                } else {
                    break;
                }

                i++;
            }
        }
    }

    /**
     * Marks the provided service offline for all its contacts and re-sorts them
     *
     * @param service The service (1 - MSN, 2 - Yahoo!, 3 - AIM)
     *
     */
    public void reorderByService(int service, boolean showOffline) {
        synchronized (items) {
            Vector users = new Vector(); //ItemRef
            int cursorUser = 0;
            // Contacts are collected first because removeItem and insertItem shift indexes while
            // they are looped over.
            for (int i = 0; i < items.size(); i++) {
                if (this.getItem(i).getKind() == ItemRef.CONTACT) {
                    if (service == 1 && this.getItem(i).asContact().getMsnName() != null) {
                        users.addElement(this.getItem(i));
                    } else if (service == 2 && this.getItem(i).asContact().getYahooName() != null) {
                        users.addElement(this.getItem(i));
                    } else if (service == 3 && this.getItem(i).asContact().getAimName() != null) {
                        users.addElement(this.getItem(i));
                    }


                }


            }

            int statusField = 0;
            boolean canHide = false;

            for (int i = 0; i < users.size(); i++) {
                canHide = false;
                ItemRef contact = (ItemRef) users.elementAt(i);
                //update the service's priority
                if (service == 1) {
                    //Check if has no data for other services so the contact can be hidden when offline
                    if (contact.asContact().getAimName() == null && contact.asContact().getYahooName() == null) {
                        // The contact has no account on the other two services, so it can be
                        // hidden once this one goes offline.
                        canHide = true;
                    }
                    statusField = 60; //msn

                } else if (service == 2) {
                    //Check if has no data for other services so the contact can be hidden when offline
                    if (contact.asContact().getAimName() == null && contact.asContact().getMsnName() == null) {
                        canHide = true;
                    }
                    statusField = 76; //yahoo
                } else if (service == 3) {
                    //Check if has no data for other services so the contact can be hidden when offline
                    if (contact.asContact().getYahooName() == null && contact.asContact().getMsnName() == null) {
                        canHide = true;
                    }
                    statusField = 78; //aim
                }

                contact.asContact().setProperty(statusField, "99");

                //rebuild the list of contacts

                if (contact.asContact().getMig33Name() == null && contact.asContact().getContactInfo() == null && canHide) { //no data in other services, hide him
                    this.removeItem(contact);
                } else {
                    this.removeItem(contact);
                    // The priority is cleared to 99 first so the checks below take the first
                    // service, in order mig33, MSN, Yahoo!, AIM, that gives a status.
                    contact.asContact().setProperty(69, "99"); //reset the priority first so its recalculated
                    //check which service is now the highest priority, mig33 first
                    if (contact.asContact().getMig33Name() != null) {
                        contact.asContact().setProperty(69, contact.asContact().getMig33Status() + "");
                    }

                    if (contact.asContact().getMsnName() != null && contact.asContact().getPriority() == 99) {
                        contact.asContact().setProperty(69, contact.asContact().getMsnStatus() + "");
                    }

                    if (contact.asContact().getYahooName() != null && contact.asContact().getPriority() == 99) {
                        contact.asContact().setProperty(69, contact.asContact().getYahooStatus() + "");
                    }

                    if (contact.asContact().getAimName() != null && contact.asContact().getPriority() == 99) {
                        contact.asContact().setProperty(69, contact.asContact().getAimStatus() + "");
                    }

                    this.insertItem(contact, false, contact.asContact().getCollapsedFlag() == 1);
                }

            }

            users = null;

            //the cursor is reset to the top of the list
            cursor = 0;
            scrollTop = cursor;
            this.ensureVisible(cursor);
        }//End sync

    }

    /**
     * Returns the index of the user
     *
     * @param userId The user to find
     * @return The index. -1 if user not found
     */
    public int indexOfUser(int userId) {
        synchronized (items) {
            int i = -1;
            for (i = 0; i < items.size(); i++) {
                if (this.getItem(i).getKind() == ItemRef.CONTACT && this.getItem(i).asContact().getUserId() == userId) {
                    return i;
                }

            }

            return -1;
        }
    }

    /**
     * Returns the index of a group
     *
     * @param groupId The group to find
     * @return The index. -1 if the group is not found
     */
    public int indexOfGroup(int groupId) {
        synchronized (items) {
            int i = -1;
            for (i = 0; i < items.size(); i++) {
                if (this.getItem(i).getKind() == ItemRef.GROUP && this.getItem(i).asGroup().getId() == groupId) {
                    return i;
                }

            }

            return -1;
        }
    }

    /**
     * Returns the index of an item
     *
     * @param item The item
     * @return The index. The list size if not found
     */
    public int indexOfItem(ItemRef item) {
        synchronized (items) {
            int i = -1;
            for (i = 0; i < items.size(); i++) {
                if (this.getItem(i).getKind() == ItemRef.GROUP) {
                    if (item.getKind() == ItemRef.CONTACT) {
                        if (this.getItem(i).asGroup().getId() == item.asContact().getGroupId()) {
                            i++;
                            while (this.getItem(i).getKind() == ItemRef.CONTACT) {
                                if (this.getItem(i).asContact().getUserId() == item.asContact().getUserId()) {
                                    return i;
                                }
                                i++;
                            }
                        }
                    } else if (item.getKind() == ItemRef.GROUP && this.getItem(i).asGroup().getId() == item.asGroup().getId()) {
                        return i;
                    }

                }
            }

            // When nothing matches, i ends as the list size, not -1.
            return i;
        }
    }

    public int getCursor() {
        return cursor;
    }

    /**
     * Returns all the groups from this contactlist
     *
     * @return All the groups
     */
    public Vector getGroups() {
        synchronized (items) {
            Vector result = new Vector();
            // Index 0 is the chat rooms row, so the scan starts at 1.
            for (int i = 1; i < items.size(); i++) {
                if (this.getItem(i).getKind() == ItemRef.GROUP) {
                    result.addElement(this.getItem(i).asGroup());
                }
            }

            return result;
        }
    }

    /**
     * Returns the selected item
     *
     * @param i The index of the item to return
     * @return The item found
     */
    public ItemRef getItem(int i) {
        return (ItemRef) items.elementAt(i);
    }

    /**
     * Sets the collapsed state of the current group and all its children
     */
    public void setExpanded(boolean value, int index) {
        synchronized (items) {
            // Acts on the group under the cursor, while index picks which contact rows get the
            // flag; callers pass the cursor.
            this.getItem(this.getCursor()).asGroup().setCollapsed(value);
            this.setCollapsedFlags(value ? 1 : 0, index + 1);
            this.ensureVisible(scrollTop);

        }
    }

    // ---------------------- drawing/display stuf
    /**
     * Draws the list
     *
     * @param g Graphics context
     */
    public void paint(Graphics g) {
        synchronized (items) {
            int i;
            int y;
            int x = padding;
            int top = (MainCanvas.barTop + padding) + 2;
            int direction = 0;

            //draw the icon in the middle of the list area
            g.drawRGB(MainCanvas.getIconPixels(52), 0, 12, x + viewWidth / 2, top + viewHeight / 2, 12, 12, true);

            // After a requested redraw the list is always drawn from scrollTop down.
            if(needsRedraw) needsRedraw = false;
            else if(scrollTop != lastVisible){

                    // The cursor is on the last visible row: if the rows from scrollTop do not
                    // fill the view, draw top-down, otherwise bottom-up from lastVisible.
                    if(this.getCursor()==lastVisible){
                        int height = viewHeight;
                        int index = scrollTop;

                        while(height>0 && index<=lastVisible){
                            if(this.getItem(index).getKind()==0){
                                if(this.getItem(index).asGroup().getContactCount()>0){
                                    if(this.getItem(index).asGroup().isCollapsed()) index += this.getItem(index).asGroup().getContactCount();
                                }

                            }

                            height -= rowHeight;
                            index++;
                        }

                        if(height>0) direction = 0;
                        else direction = 1;

                    }
                    else if(this.getCursor()!=scrollTop){
                        direction = (scrollDirection==0?0:1);
                    }
                    else{
                        direction = 0;
                    }
            }
            else direction = 0;

            scrollDirection = direction;
            // Bottom-up drawing starts its y near the bottom of the view and moves up one row at a
            // time.
            y = (direction == 0 ? 0 : viewHeight - padding - 2);
            i = (direction == 0 ? scrollTop : lastVisible);
            if (direction == 0) //draw from the top down or from the bottom up?
            {
                while (y < viewHeight && i <= items.size() - 1) {
                    if (this.getItem(i).getKind() == ItemRef.GROUP) {
                        this.paintGroup(x, top + y, i == this.getCursor(), this.getItem(i).asGroup().getName(), this.getItem(i).asGroup().isCollapsed(), g);

                        if (this.getItem(i).asGroup().getContactCount() > 0) {
                            if (this.getItem(i).asGroup().isCollapsed()) {
                                i += this.getItem(i).asGroup().getContactCount();
                            }
                        }
                    } else if (this.getItem(i).getKind() == ItemRef.CONTACT) {
                        Message c = this.getItem(i).asContact();
                        String service = "mig33";
                        if (c.getMig33Name() != null && c.getMig33Status() != 99) {
                            service = "mig33";
                        } else if (c.getMsnName() != null && c.getMsnStatus() != 99) {
                            service = "MSN";
                        } else if (c.getYahooName() != null && c.getYahooStatus() != 99) {
                            service = "Yahoo!";
                        } else if (c.getAimName() != null && c.getAimStatus() != 99) {
                            service = "AIM";
                        } else {
                            if (c.getMig33Name() == null) {
                                if (c.getMsnName() != null) {
                                    service = "MSN";
                                } else if (c.getYahooName() != null) {
                                    service = "Yahoo!";
                                } else if (c.getAimName() != null) {
                                    service = "AIM";
                                }
                            }

                        }


                        //paint current selection
                        this.paintUser(x, top + y, i == this.getCursor(), c.getName(), c.getPriority(), g, service);

                    } else {
                        this.paintGroupHeader(x, top + y, i == this.getCursor(), this.getItem(i).getKind(), g);
                    }

                    y += rowHeight;
                    i++;

                }

                //check if there's still more items to display
                if (y > viewHeight || i <= items.size() - 1) {
                    // The last row ran past the view height, or rows are left after the last one
                    // drawn, so there is more to show below.
                    MainCanvas.drawArrowDown(g, x + viewWidth - 10, (top + viewHeight - 8));
                }

                if (scrollTop != 0) {
                    MainCanvas.drawArrowUp(g, x + viewWidth - 6, top + 2);
                }

            } else //draw from the bottom up
            {

                while (y > 0 && i >= 0) {
                    if (this.getItem(i).getKind() == ItemRef.GROUP) {
                        this.paintGroup(x, top + y - rowHeight, i == this.getCursor(), this.getItem(i).asGroup().getName(), this.getItem(i).asGroup().isCollapsed(), g);
                        y = y - rowHeight;
                    } else if (this.getItem(i).getKind() == ItemRef.CONTACT) {
                        Message c = this.getItem(i).asContact();
                        String service = "mig33";
                        if (c.getMig33Name() != null && c.getMig33Status() != 99) {
                            service = "mig33";
                        } else if (c.getMsnName() != null && c.getMsnStatus() != 99) {
                            service = "MSN";
                        } else if (c.getYahooName() != null && c.getYahooStatus() != 99) {
                            service = "Yahoo!";
                        } else if (c.getAimName() != null && c.getAimStatus() != 99) {
                            service = "AIM";
                        } else {
                            if (c.getMig33Name() == null) {
                                if (c.getMsnName() != null) {
                                    service = "MSN";
                                } else if (c.getYahooName() != null) {
                                    service = "Yahoo!";
                                } else if (c.getAimName() != null) {
                                    service = "AIM";
                                }
                            }

                        }




                        // Contacts flagged as collapsed are not drawn here and use no height.
                        if (c.getCollapsedFlag() == 0) {
                            this.paintUser(x, top + y - rowHeight, i == this.getCursor(), c.getName(), c.getPriority(), g, service);

                            y = y - rowHeight;
                        }
                        c = null;
                    } else {
                        this.paintGroupHeader(x, top + y - rowHeight, i == this.getCursor(), this.getItem(i).getKind(), g);
                        y = y - rowHeight;
                    }


                    i--;

                }

                if (y <= 0) {
                    MainCanvas.drawArrowUp(g, x + viewWidth - 10, top + 2);
                }//more items left above

                //check if there's still more items below
                if (lastVisible + 1 <= items.size() - 1) {
                    if (this.getItem(lastVisible + 1).getKind() == ItemRef.GROUP) {
                        MainCanvas.drawArrowDown(g, x + viewWidth - 10, top + viewHeight - 8);
                    } else if (this.getItem(lastVisible).getKind() == ItemRef.CONTACT) {
                        MainCanvas.drawArrowDown(g, x + viewWidth - 10, top + viewHeight - 8);
                    } else if (!this.getItem(lastVisible).asGroup().isCollapsed()) {
                        MainCanvas.drawArrowDown(g, x + viewWidth - 10, top + viewHeight - 8);
                    } else if (this.getItem(lastVisible).asGroup().getContactCount() + lastVisible != items.size() - 1) {
                        MainCanvas.drawArrowDown(g, x + viewWidth - 10, top + viewHeight - 8);
                    }

                }

            }


        }
    }

    public void paintGroupHeader(int x, int y, boolean selected, int kind, Graphics g) {
        g.setFont( Font.getFont(Font.FACE_PROPORTIONAL, (selected ? Font.STYLE_BOLD : Font.STYLE_PLAIN), Font.SIZE_SMALL) );
        int fontHeight = MainCanvas.getFontHeight(g);

        // Kind 3 is the chat rooms row; any other header shows the mail row with
        // MainCanvas.mailCount in brackets.
        String groupText = (kind==3?"Chat Rooms":"Mail ("+MainCanvas.mailCount+")");
        groupText = MainCanvas.truncateText(groupText, viewWidth - 2 * gap - iconSize - 4, g);

        if (selected) {
            g.setColor(242, 245, 251);
            g.fillRect(x + 2 * gap + iconSize, y + 1, g.getFont().stringWidth(groupText) + 3, rowHeight - 2);
            g.setColor(51, 85, 153);
            g.drawRect(x + 2 * gap + iconSize, y + 1, g.getFont().stringWidth(groupText) + 3, rowHeight - 2);
        }

        g.setColor(0, 0, 0);
        g.drawString(groupText, x + 2 * gap + iconSize + 2, y + rowHeight / 2 - fontHeight / 2, Graphics.LEFT | Graphics.TOP);
        // For the mail row, one icon is used when mailCount is above zero and another otherwise.
        int iconId = (kind==3?0:(MainCanvas.mailCount>0?50:51));
        
        g.drawRGB(MainCanvas.getIconPixels(iconId),
                0, 12, x + gap, y + rowHeight / 2 - 6, 12, 12, true);
    }

    public void paintGroup(int x, int y, boolean selected, String groupName, boolean collapsed, Graphics g) {
        g.setFont( Font.getFont(Font.FACE_PROPORTIONAL, (selected ? Font.STYLE_BOLD : Font.STYLE_PLAIN), Font.SIZE_SMALL) );
        int fontHeight = MainCanvas.getFontHeight(g);
        // The truncation width leaves room for the icon and the gaps on both sides of it.
        groupName = MainCanvas.truncateText(groupName, viewWidth - 2 * gap - iconSize - (groupName != null ? 10 : 4), g);

        if (selected) {
            g.setColor(242, 245, 251);
            g.fillRect(x + 2 * gap + iconSize, y + 1, g.getFont().stringWidth(groupName) + 3, rowHeight - 2);
            g.setColor(51, 85, 153);
            g.drawRect(x + 2 * gap + iconSize, y + 1, g.getFont().stringWidth(groupName) + 3, rowHeight - 2);
        }

        g.setColor(51, 85, 153);
        g.drawString(groupName, x + 2 * gap + iconSize + 2, y + rowHeight / 2 - fontHeight / 2, Graphics.LEFT | Graphics.TOP);

        g.drawRGB(collapsed ? MainCanvas.getIconPixels(6) : MainCanvas.getIconPixels(5),
                0, 12, x + gap, y + rowHeight / 2 - 6, 12, 12, true);
    }

    public void paintUser(int x, int y, boolean selected, String userName, int priority, Graphics g, String service) {
        g.setFont( Font.getFont(Font.FACE_PROPORTIONAL, (selected ? Font.STYLE_BOLD : Font.STYLE_PLAIN), Font.SIZE_SMALL) );

        userName = MainCanvas.truncateText(userName, viewWidth - iconSize - 3 * indent - 10, g);

        if (selected) {
            g.setColor(242, 245, 251);
            g.fillRect(x + 3 * indent + iconSize, y + 1, g.getFont().stringWidth(userName) + 3, rowHeight - 2);
            g.setColor(51, 85, 153);
            g.drawRect(x + 3 * indent + iconSize, y + 1, g.getFont().stringWidth(userName) + 3, rowHeight - 2);
        }

        // pick the status icon of the contact's service
        if (priority == 1)
        {
            g.drawRGB(
                    (service.equals("mig33")?MainCanvas.getIconPixels(10):(service.equals("MSN")?MainCanvas.getIconPixels(15):(service.equals("Yahoo!")?MainCanvas.getIconPixels(30):MainCanvas.getIconPixels(35)))), 0, 12, x+2*indent, y+rowHeight/2 -6, 12, 12, true);
        } else if(priority==4) {
            g.drawRGB(
                    (service.equals("mig33")?MainCanvas.getIconPixels(11):(service.equals("MSN")?MainCanvas.getIconPixels(16):(service.equals("Yahoo!")?MainCanvas.getIconPixels(31):MainCanvas.getIconPixels(36)))), 0, 12, x+2*indent, y+rowHeight/2 -6, 12, 12, true);
        } else if(priority==3) {
            g.drawRGB(
                    (service.equals("mig33")?MainCanvas.getIconPixels(12):(service.equals("MSN")?MainCanvas.getIconPixels(17):(service.equals("Yahoo!")?MainCanvas.getIconPixels(32):MainCanvas.getIconPixels(37)))), 0, 12, x+2*indent, y+rowHeight/2 -6, 12, 12, true);
        } else if(priority==99) {
            g.drawRGB(
                    (service.equals("mig33")?MainCanvas.getIconPixels(14):(service.equals("MSN")?MainCanvas.getIconPixels(19):(service.equals("Yahoo!")?MainCanvas.getIconPixels(34):MainCanvas.getIconPixels(39)))), 0, 12, x+2*indent, y+rowHeight/2 -6, 12, 12, true);
        }

        //draw the text so it only gets overlapped if need be

        g.setColor(0, 0, 0);
        g.drawString(userName, x + 3 * indent + iconSize + 2, y + rowHeight / 2 - MainCanvas.getFontHeight(g) / 2, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Puts the static state back as it was before the MIDlet ran.
     */
    public static void cleanup() {
        items = null;
        rowHeight = 0;
        cursor = 0;
        padding = 2;
        gap = 3;
        scrollDirection = 0;
        scrollTop = 0;
        maxRows = 10;
        viewHeight = MainCanvas.barHeight - 2 * padding;
        viewWidth = MainCanvas.screenWidth - 2 * padding;
        indent = 4;
        iconSize = 12;
        needsRedraw = false;
    }
}
