/*
 * Keeps one flat, shared list of one or two leading entries, group headers and contacts, and turns
 * navigation calls into changes of topIndex and selectedIndex. After each move, layoutFrom
 * recomputes bottomIndex, and paint uses it to decide which rows fit in listHeight and which way
 * to draw. Groups are inserted in case-insensitive name order. Contacts go into their group's run
 * by display name, with status 99 after the rest. A status change removes a contact and inserts it
 * again, so it lands in its new sorted place. Every list operation locks on the items vector.
 */
package app.network;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Flat list model. Each group entry is followed directly by its getCount() contacts. indexOf,
 * layoutFrom and paint all rely on that order. items, topIndex, selectedIndex, dirty and
 * scrollDirection are static, so every instance shares them; bottomIndex belongs to each instance.
 */
public class ContactTree {
	/**
	 * Owning canvas: it supplies fontHeight, selectedGroup and the setContactStatus notifier.
	 */
	private ChatCanvas		canvas;
	/**
	 * Set per tree to fontHeight+6, raised to at least iconSize+1. Every entry, whether group,
	 * contact or other, takes this one height.
	 */
	public static int rowHeight;
    public static int margin = 2;
    public static int indent = 3;
    public static int lineSpacing = 10;
    
    /**
     * Both sizes are read when the class loads and again when a tree is built, from ChatCanvas statics. Later changes to
     * those values are not picked up.
     */
    public static int listHeight = ChatCanvas.listHeight - 2*margin;
    public static int listWidth = ChatCanvas.screenWidth - 2*margin;
    /**
     * Spacing unit for contact rows: the status icon sits at 2*iconGap and the text starts after
     * 3*iconGap+iconSize.
     */
    public static int iconGap = 4;
    
    /**
     * Last entry that fits on the current page. It is written by layoutFrom, focusLast, pageDown
     * and pageUp, and paint uses it as the start of backward drawing.
     */
    public int bottomIndex = 0;
	public static int topIndex = 0;
	/**
	 * Direction from the last paint, kept so a selection in the middle of the page paints the same
	 * way again: 0 draws down from topIndex, 1 draws up from bottomIndex.
	 */
	private static int scrollDirection = 0; //forwards
	
	/**
	 * Side of the square row icons. It also sets the minimum rowHeight and the label indent.
	 */
	private static int iconSize = 12;
	
	/**
	 * When set, the next paint skips direction selection, draws forward from topIndex and clears
	 * the flag.
	 */
	private static boolean dirty = false;
	
	private static Vector items;
    private static int selectedIndex; //the selected item
    
    public ContactTree(ChatCanvas canvas) {
    	this.canvas = canvas;
    	// Replaces the shared static list, so any earlier ContactTree now sees this new one.
    	items = new Vector();
    	selectedIndex = 0;
    	listHeight = ChatCanvas.listHeight - 2*margin;
    	listWidth = ChatCanvas.screenWidth - 2*margin;
    	// With fontHeight 8 the row is 14 pixels. With fontHeight 5 it would be 11, so it is
    	// raised to 13 to fit the 12-pixel icon.
    	rowHeight = canvas.fontHeight + 6;
    	if (rowHeight < iconSize+1) rowHeight = iconSize+1;
    	
	    items.addElement(new ItemRef()); //quick list
	    if (ChatCanvas.mailUrl != null) items.addElement(new ItemRef("Mail")); //mail quick list
        
    }
    
    public void setRepaint(boolean repaint) {
    	dirty = repaint;
    }
    
    public int getItemCount() {
		return items.size();
	}
    
    /**
     * Selects the final entry and fills the page backward from it. If the last entry is a contact
     * with hidden flag 1, offset first steps back past the whole contact run to the entry before
     * it.
     */
    public void focusLast() {
    	synchronized(items) {
    		int offset = items.size()-1;
			if (getItem(offset).getTargetType() == 1) {
				if (getItem(offset).asContact().getHiddenFlag() == 1) {
					do { //skip hidden
						offset--;
					} while (getItem(offset).getTargetType() == 1);
				}
			}
					
	    	bottomIndex = offset;
	    	selectedIndex = offset;
	    	
	    	// Each visited entry costs one rowHeight, and the loop stops only once room is below
	    	// zero. With listHeight 60, rowHeight 20 and start index 10, room goes 60, 40, 20, 0,
	    	// -20, so topIndex becomes 7.
	    	int	room = listHeight;
	    	do {
	            if (room < 0) break;
	            if (offset < 0) break;
	            
	            // A hidden contact makes offset jump back over its run, and the entry reached is
	            // still charged one row below.
	            if (getItem(offset).getTargetType() == 1) {
			    	if (getItem(offset).asContact().getHiddenFlag() == 1) {
			    		do { //skip hidden
			    			offset--;
			    		} while (getItem(offset).getTargetType() == 1);
			    	}
	            }
	            
	            room-=rowHeight;
		    	offset--;
	    	} while (true);
	    	
	    	topIndex = offset+1;
	    }
    }
    
    /**
     * The first press only moves the selection to the bottom visible row (bottomIndex). A second
     * press starts a new page from there.
     */
    public void pageDown() {
    	synchronized(items) {
	    	if (getSelectedIndex() != bottomIndex) {
	    		selectedIndex = bottomIndex;
	    	}
	    	else
	    	{
			    	// Counts rows forward from the old bottom row, one rowHeight each, until the
			    	// page is used or the list ends. With listHeight 60 and rowHeight 20 from
			    	// index 5, entries 5 to 7 fit and the new bottom is 7.
			    	topIndex = bottomIndex;
	    			int	used = 0;
	    			int offset = bottomIndex;
	    			
	    			do {
	    				if (used >= listHeight) break;
	    				if (offset > items.size()-1) break;
	    				
	    				//check for groups
	    				if (getItem(offset).getTargetType() == 0) {
	    					// A group whose isCollapsed() is true takes one row, and its contacts
	    					// are jumped over.
	    					if (getItem(offset).asGroup().isCollapsed()) { //collapsed
	    						offset+=getItem(offset).asGroup().getCount();
		    				}
	    				}
	    				
	    				used+=rowHeight;
				    	offset++;
			    	} while (true);
					
			    	// If the list ran out before the page filled, the final page is laid out
			    	// backward from the end instead.
			    	if (used < listHeight) {
			    		focusLast();
			    	}
			    	else {
				    	// offset is one past the last counted entry.
				    	bottomIndex = offset-1;
				    	selectedIndex = offset-1;
			    	}
			}
    	}
    }
    
    /**
     * Only topIndex and the selection are set here; layoutFrom works out where the page ends.
     */
    public void resetToTop() {
    	synchronized(items) {
			topIndex = 0;
			selectedIndex = 0;
    		layoutFrom(topIndex);
    	}
    }
    
    /**
     * Mirrors pageDown. The first press selects the top row, and a second press walks backward
     * from it. Groups, other entries and visible contacts each cost a row, while contacts with
     * hidden flag 1 cost nothing.
     */
    public void pageUp() {
    	synchronized(items) {
	    	if (getSelectedIndex() != topIndex) {
	    		selectedIndex = topIndex;
	    	}
	    	else
	    	{
	    			bottomIndex = topIndex;
	    			int	room = listHeight;
	    			int offset = topIndex;
	    			
	    			do {
	    				if (room < 0) break;
	    				if (offset < 0) break;
	    				
	    				if (getItem(offset).getTargetType() == 1) {
					    	if (getItem(offset).asContact().getHiddenFlag() == 1) {
					    		//skip hidden
					    	}
					    	else
					    	{
					    		room-=rowHeight;
					    	}
			            }
			            else //mode
			            {
			                room-=rowHeight;
			            }
				    	
	    				offset--;
			    	} while (true);
			    	
			    	// Room is still non-negative only when the walk ran below index 0 before
			    	// filling a page, so the view snaps to the very top.
			    	if (room >= 0) {
			    		resetToTop();
			    	}
			    	else {
						// offset+1 is the last entry visited, the one that pushed room below zero.
						topIndex = offset+1;
						selectedIndex = offset+1;
			    	}
	    	}
    	}
    }
    
    /**
     * With the selection on or past the bottom row, the page scrolls by moving topIndex one
     * selectable entry down. If nothing selectable follows bottomIndex, the list wraps to the top.
     */
    public void moveDown() {
    	synchronized(items) {
	    	if (getSelectedIndex() >= bottomIndex) { //implies last item reached
				if (nextSelectable(bottomIndex) == bottomIndex) {
	    			resetToTop();
			    	return;
				}
				topIndex = nextSelectable(topIndex);
	    	}
	    	
	    	// The selection then advances one selectable step, and layoutFrom recomputes
	    	// bottomIndex for the possibly shifted topIndex.
	    	selectedIndex = nextSelectable(getSelectedIndex());
	    	layoutFrom(topIndex);
    	}
    }
    
    public void moveUp() {
    	synchronized(items) {
	    	// At index 0 the selection wraps round to the end through focusLast.
	    	if (getSelectedIndex() > 0) {
	    		// A selection on the top row drags the page up with it. The dirty flag makes paint
	    		// draw forward from the new topIndex.
	    		if (getSelectedIndex() == topIndex) {
					topIndex = previousSelectable(topIndex);
					selectedIndex = topIndex;
					setRepaint(true); //forces repaint
	    		}
	    		else
	    		{
					selectedIndex = previousSelectable(getSelectedIndex());
	    		}
	    		
		    	layoutFrom(topIndex);	    	
	    	}
	    	else
	    	{
	    		focusLast();
	    	}
    	}
    }

    /**
     * Returns the index one step above i, passing upward over contacts with hidden flag 1. With a
     * group at 4, hidden contacts at 5 and 6 and i = 7, i drops to 5 and 4 is returned.
     */
    public int previousSelectable(int i) { //selectedIndex, topIndex
		synchronized(items) {
		//there is no hidden/block selection type for groups
		if (i > items.size()-1) { //last item
			i--;
			return i;
		}
		
		if (getItem(i-1).getTargetType() == 1) {
	    	do {
	    		if (getItem(i-1).getTargetType() == 1) {
			    	if (getItem(i-1).asContact().getHiddenFlag() == 1) {
			    		//skip hidden
			    		i--;
			    	}
			    	else
			    	{
			    		break;
			    	}
	            }
	            else
	            {
	            	break;
	            }
	    	} while (true);
		}
		else if (getItem(i).getTargetType() == 3) {
			return i;
		}
		
		i--;
		return i;
		}
    }
    
    /**
     * Returns the index one step below i, skipping contacts with hidden flag 1. If no visible
     * entry follows, i itself comes back. With hidden contacts at 4 and 5 and a group at 6, i = 3
     * gives 6; if the list ended at 5, it gives 3.
     */
    public int nextSelectable(int i) {
		synchronized(items) {
		//there is no hidden/block selection type for groups/wraps
		if (i+1 > items.size()-1) {
			return i;
		}

		int start = i;
		
		if (getItem(i+1).getTargetType() == 1) {
	    	do {
	    		if (i+1 > items.size()-1) {
	    			return start;
				}
		    	else if (getItem(i+1).getTargetType() == 1) {
			    	if (getItem(i+1).asContact().getHiddenFlag() == 1) {
				    	//skip hidden
			    		i++;
	            	}
			    	else {
			    		break;
			    	}
	            }
		    	else {
		    		break;
		    	}
	    	} while (true);
		}
		
		if (i+1 > items.size()-1) {
			return start;
		}
		else
		{
			i++;
        	return i;
		}
		}
    }

    /**
     * An index past the last item goes through previousSelectable. Any other index is returned
     * as it is.
     */
    public int ensureSelectable(int i) {
    	synchronized(items) {
		//there is no hidden/block selection type for groups/wraps
		if (i > items.size()-1) {
			return previousSelectable(i);
		}
		
		return i;
    	}
    }
    
    /**
     * Takes one entry out of the list. For a contact, its group's count is also adjusted. Indices
     * behind the removed entry shift down by one, so topIndex and the selection follow only when
     * the removed entry lay above them.
     */
    public void removeItem(ItemRef item) {
    	synchronized(items) {
		int i = indexOf(item);
		
		if (item.getTargetType() == 1) {
			//find the group
			int groupIndex = indexOf(new ItemRef(new ContactGroup("", item.asContact().getGroupId(), false, 0)));
			//reduce its item count
			getItem(groupIndex).asGroup().adjustCount(1,1);
		}
		
		items.removeElementAt(i);
		if (i < topIndex) {
			topIndex = previousSelectable(topIndex);
		}
		if (i < getSelectedIndex()) {
			selectedIndex = previousSelectable(getSelectedIndex());
		}
		
		// Pulls back a selection that now points past the end of the list.
		selectedIndex = ensureSelectable(selectedIndex);
		layoutFrom(topIndex);
    	}
    }
    
    /**
     * select true focuses the new item. When it is false, the current view is kept on the same
     * entries. groupHidden false forces the owning group's isCollapsed() to false and re-tags its run
     * with 0.
     */
    public void insertItem(ItemRef item, boolean select, boolean groupHidden) {
    	synchronized(items) {
    	int i = 0; //find the appropiate group index
    	
    	//find the group branches we are seeking
		if (item.getTargetType() == 0) {
			while (i < items.size()) {
				if (getItem(i).getTargetType() == 0) {
					if (getItem(i).asGroup().getName().toLowerCase().compareTo(item.asGroup().getName().toLowerCase()) >= 0) {
						break;
					}
				}
				i++;
			}
		}
		else if (item.getTargetType() == 1) {
			//find its sort order
			while (i < items.size()) {
				// A contact needs its group header, found by id. The group's count is raised
				// before the contact is placed inside its run.
				if (getItem(i).getTargetType() == 0) {
					if (getItem(i).asGroup().getId() == item.asContact().getGroupId()) {
						getItem(i).asGroup().adjustCount(0,1);
						if (groupHidden == false) getItem(i).asGroup().setCollapsed(false);
						
						// A count of 1 means this contact is the group's only member, so it goes
						// straight after the header.
						if (getItem(i).asGroup().getCount() == 1) { //empty
							i++;
							break;
						}
						else
						{
							i++;
							// An expanded group also has its existing run retagged 0 by tagRun.
							if (groupHidden == false) tagRun(0, i);
							
							// Contacts whose status is not 99 are placed by name among the other
							// non-99 contacts, ahead of any status-99 ones. In a run Ann(1),
							// Cy(1), Bo(99), adding Bob(1) goes between Ann and Cy.
							if (item.asContact().getStatus() != 99) { //any other status
								//add before first 'not in list' if exists
								while (i <= items.size()-1) {
									if (getItem(i).getTargetType() == 1) {
										if (getItem(i).asContact().getStatus() != 99
												&& getItem(i).asContact().getDisplayName().toLowerCase().compareTo(item.asContact().getDisplayName().toLowerCase()) < 0) {
											i++;
										}
										else {
											break;
										}
									}
									else {
										break;
									}
								}
							}
							else { //not in list
								//skip the contacts that are in list
								while (i <= items.size()-1) {
									if (getItem(i).getTargetType() == 1) {
										if (getItem(i).asContact().getStatus() != 99) {
											i++;
										}
										else {
											break;
										}
									}
									else {
										break;
									}
								}
								
								//now sort by name
								while (i <= items.size()-1) {
									if (getItem(i).getTargetType() == 1) {
										if (getItem(i).asContact().getDisplayName().toLowerCase().compareTo(item.asContact().getDisplayName().toLowerCase()) >= 0) {
											break;
										}
										else
										{
											i++;
										}
									}
									else {
										break;
									}
								}
							}
							
							break;
						}
					}
				}

				// If no header matches the contact's group id, i runs to the list size and the
				// contact is appended at the end.
				i++;
			}
		}
		
		items.insertElementAt(item, i);
		// Entries at or below the insertion point shift down one, so topIndex and the selection
		// move one selectable step to stay on the same entries.
		if (select == false) {
			if (i <= topIndex) {
				topIndex = nextSelectable(topIndex);
			}
			if (i <= getSelectedIndex()) {
				selectedIndex = nextSelectable(getSelectedIndex());
			}
			
			layoutFrom(topIndex);
			
			// If the selection now lies below the new bottom row, the page scrolls one more entry
			// so the selection stays visible.
			if (bottomIndex < getSelectedIndex()) { //selection went past the focused view
				topIndex = nextSelectable(topIndex); //moves top same as selected
				layoutFrom(topIndex);
			}
		}
		else
		{

			// Puts the new entry at the top of the page, selected, and asks paint to draw forward
			// from it.
			topIndex = i;
			selectedIndex = i;
			layoutFrom(topIndex);
			dirty = true;
		}
    	}
	}
    
    /**
     * Makes entry i both the top row and the selection, and asks paint to draw forward from it.
     */
    public void focusItem(int i) { //for a group offset
	synchronized(items) {
		topIndex = i;
		selectedIndex = i;
		layoutFrom(topIndex);
		dirty = true;
	}
    }

    /**
     * Sets bottomIndex to the last row that fits when starting from i. It returns true and marks
     * the tree dirty when the items ran out before the page was filled. With listHeight 100,
     * rowHeight 20 and no groups skipped, bottomIndex = i+4.
     */
    public boolean layoutFrom(int i) {
    	synchronized(items) {
		int		offset = i;
		int	room = listHeight;
		do {
			if (room <= 0) break;
			if (offset > (items.size()-1)) break;
			
			// A collapsed group that has contacts stands for one row, and its contacts are jumped
			// over. This is done only if another row still fits; otherwise the loop ends on the
			// header anyway.
			if (getItem(offset).getTargetType() == 0) {
				if (getItem(offset).asGroup().getCount() > 0) { //count
					if (getItem(offset).asGroup().isCollapsed()) {
						//if is last group
						if (offset+getItem(offset).asGroup().getCount() == items.size()-1) {
	                        offset++;
	                        room-=rowHeight;
							break;
						} else {
							if ((room-rowHeight) > 0) {
								offset+=getItem(offset).asGroup().getCount();
							}
						}
					}
				}
			}
			
			room-=rowHeight;
 		    offset++;
		} while (true);
		bottomIndex = offset-1;
		
		if (room>0) {
			dirty = true;
			return true;
		}
		else return false;
    	}
	}
    
    /**
     * Renaming re-sorts the group. Its contacts are copied out and removed, the header is removed
     * and inserted again by name, and the contacts are inserted back under it.
     */
    public void updateName(String name) {
    	synchronized(items) {
		canvas.selectedGroup.setName(name);
		
		//find index of group
		int i;
		i = indexOf(new ItemRef(canvas.selectedGroup));
	
		Vector		contacts = new Vector();
		//save its items (if any)
		if (canvas.selectedGroup.getCount() > 0) {
			for (int o = i+1; o <= i+canvas.selectedGroup.getCount(); o++) {
				contacts.addElement(new ItemRef(getItem(o).asContact()));
			}
			
			//collapse
			for (int o = i+canvas.selectedGroup.getCount(); o > i; o--) {
				removeItem(getItem(o));
			}
		}
		
		removeItem(new ItemRef(canvas.selectedGroup));
		insertItem(new ItemRef(canvas.selectedGroup), true, canvas.selectedGroup.isCollapsed());
	
		//expand,restore
		for (int o = 0; o < contacts.size(); o++) {
			// Passing the group's collapsed state as groupHidden keeps a collapsed group
			// collapsed. An expanded group is reopened and its run retagged 0.
			insertItem((ItemRef)contacts.elementAt(o), true, canvas.selectedGroup.isCollapsed());
		}
		focusItem(indexOf(new ItemRef(canvas.selectedGroup))); //refresh
		contacts = null;
    	}
    }

	/**
	 * Updates the first contact with id uid, then returns. A status argument of -1 leaves that
	 * field untouched.
	 */
	public void applyStatus(int uid, int mig33Status, int msnStatus, int yahooStatus, int aimStatus) {
		synchronized(items) {
		
		boolean		wasSelected = false;
		int i = 0;

		while (i < items.size()) {
			if (getItem(i).getTargetType() == 1) {
				if (getItem(i).asContact().getId() == uid) {
					wasSelected = false;
					
						Contact contact = getItem(i).asContact();
						
						if (mig33Status != -1) contact.setField(58, mig33Status+"");
						if (msnStatus != -1) contact.setField(60, msnStatus+"");
						if (yahooStatus != -1) contact.setField(76, yahooStatus+"");
						if (aimStatus != -1) contact.setField(78, aimStatus+"");

				        // The shown status comes from the first service, in the getter order
				        // below, that has a name and a status other than 99. Failing that, it
				        // comes from the first service with a name, and with no names it stays 99.
				        // If getMig33Status() is 99 and getMsnStatus() is 1, with both names set,
				        // the shown status is 1.
				        int shownStatus = 99;
						if (contact.getMig33Name() != null && contact.getMig33Status() != 99) {
							shownStatus = contact.getMig33Status();
						}
						else if (contact.getMsnName() != null && contact.getMsnStatus() != 99) {
							shownStatus = contact.getMsnStatus();
						}
						else if (contact.getYahooName() != null && contact.getYahooStatus() != 99) {
							shownStatus = contact.getYahooStatus();
						}
						else if (contact.getAimName() != null && contact.getAimStatus() != 99) {
							shownStatus = contact.getAimStatus();
						}
						else if (contact.getMig33Name() != null) {
							shownStatus = contact.getMig33Status();
						}
						else if (contact.getMsnName() != null) {
							shownStatus = contact.getMsnStatus();
						}
						else if (contact.getYahooName() != null) {
							shownStatus = contact.getYahooStatus();
						}
						else if (contact.getAimName() != null) {
							shownStatus = contact.getAimStatus();
						}
						
						//global notifier of status change
						canvas.setContactStatus(uid, shownStatus);

						contact.setField(69, shownStatus+"");
						
						if (i == getSelectedIndex()) wasSelected = true;
						
						//reinsert as selected, if we have a group
				        if (contact.getOtherAddress() == null && contact.getMig33Name() == null && shownStatus == 99
				        		&& (contact.getMsnName() != null || contact.getYahooName() != null || contact.getAimName() != null)
				        		&& !ChatCanvas.showOffline)
				        {
				        	//treat as remove and exit
							removeItem(getItem(i));
					        return;
				        }
						
						// Removing and inserting again puts the contact in its new sorted place. A
						// contact that was selected comes back selected at the top of the page.
						removeItem(getItem(i));
						insertItem(new ItemRef(contact), wasSelected, contact.getHiddenFlag()==1);
				
					return;
				}
			}
			
			i++;
		}
		} //synchronized
	}
	
	/**
	 * Rebuilds the same leading entries the constructor adds. The indices are left as they are.
	 */
	public void resetItems() {
		synchronized(items) {
		items.removeAllElements();
	    items.addElement(new ItemRef()); //quick list
	    if (ChatCanvas.mailUrl != null) items.addElement(new ItemRef("Mail")); //mail quick list
		}
	}

	//sets the hidden flag on a run of contacts
	public void tagRun(int tag, int offset) {
		synchronized(items) {
		// Stops at the first non-contact entry or at the end of the list, so only one group's run
		// is tagged.
		while (offset <= items.size()-1 && getItem(offset).getTargetType() == 1) { //stop at groups
			getItem(offset).asContact().setField(70, tag+"");
			offset++;
		}
		}
	}

	/**
	 * service 1, 2 or 3 picks one service. Matching contacts are gathered first because removing and
	 * reinserting shifts indices during a scan. The view then resets to the top.
	 */
	public void regroupByService(int service, boolean showOffline) {
		synchronized(items) {
		//collect service group refs
		Vector		moved = new Vector();
		boolean		noOtherService = false;
		
		for (int i = 0; i < items.size(); i++) {
			if (getItem(i).getTargetType() == 1) {
				if ((service == 1) && (getItem(i).asContact().getMsnName() != null)) {
					moved.addElement(getItem(i));
				}
				else if ((service == 2) && (getItem(i).asContact().getYahooName() != null)) {
					moved.addElement(getItem(i));
				}
				else if ((service == 3) && (getItem(i).asContact().getAimName() != null)) {
					moved.addElement(getItem(i));
				}
			}
		}
		
		int statusField = 0;
		String title = null;
		
		//have a reference to all matching refs
		for (int i = 0; i < moved.size(); i++) {
			ItemRef		entry = (ItemRef)moved.elementAt(i);
			
			// statusField is the field this service's status is written to. noOtherService is true
			// when neither of the other two of these three services has a name for the contact.
			if (service == 1) {
				statusField = 60;
				
				if (entry.asContact().getAimName() == null && entry.asContact().getYahooName() == null) noOtherService = true;
				else noOtherService = false;
			}
			else if (service == 2) {
				statusField = 76;
				
				if (entry.asContact().getAimName() == null && entry.asContact().getMsnName() == null) noOtherService = true;
				else noOtherService = false;
			}
			else if (service == 3) {
				statusField = 78;
				
				if (entry.asContact().getYahooName() == null && entry.asContact().getMsnName() == null) noOtherService = true;
				else noOtherService = false;
			}
			
			entry.asContact().setField(statusField, "99");
			
			// A contact left with no other address, no getMig33Name and none of the other two
			// services is removed for good.
			if (entry.asContact().getOtherAddress() == null && entry.asContact().getMig33Name() == null && noOtherService == true)
			{
				removeItem(entry); //has no more services
				continue;
			}
			
			removeItem(entry);
			// Field 69 is rebuilt in steps. It is reset to 99, then set from getMig33Status() when
			// that name exists. Each later named service overrides it only while getStatus() is
			// still 99.
			entry.asContact().setField(69, "99");
			
			//other services
			if (entry.asContact().getMig33Name() != null) {
				entry.asContact().setField(69, entry.asContact().getMig33Status()+"");
			}
			if (entry.asContact().getMsnName() != null && entry.asContact().getStatus() == 99) {
				entry.asContact().setField(69, entry.asContact().getMsnStatus()+"");
			}
			if (entry.asContact().getYahooName() != null && entry.asContact().getStatus() == 99) {
				entry.asContact().setField(69, entry.asContact().getYahooStatus()+"");
			}
			if (entry.asContact().getAimName() != null && entry.asContact().getStatus() == 99) {
				entry.asContact().setField(69, entry.asContact().getAimStatus()+"");
			}
			
			insertItem(entry, false, entry.asContact().getHiddenFlag()==1);
		}
		
		moved = null;
		selectedIndex = 0;
		topIndex = 0;
		layoutFrom(0);
		}
	}
    
    /**
     * Linear scan over contacts only. It returns -1 when no contact has the id.
     */
    public int findContactIndex(int id) {
		synchronized(items) {
		int i = 0;
		while (i < items.size()) {
			if (getItem(i).getTargetType() == 1) {
				if (getItem(i).asContact().getId() == id) {
					return i;
				}
			}
			i++;
		}
		
		return -1;
		}
    }
    
    /**
     * Linear scan over group headers only. It returns -1 when no group has the id.
     */
    public int findGroupIndex(int id) {
		synchronized(items) {
		int i = 0;
		while (i < items.size()) {
			if (getItem(i).getTargetType() == 0) {
				if (getItem(i).asGroup().getId() == id) {
					return i;
				}
			}
			i++;
		}
		
		return -1;
		}
    }
    
    /**
     * A contact is searched for only inside the run after its own group's header, matched first by
     * getGroupId() and then by contact id. A group matches by id alone. When nothing matches, the
     * returned index equals items.size().
     */
    public int indexOf(ItemRef item) {
		synchronized(items) {
		int i = 0;
	
		while (i < items.size()) {
			if (getItem(i).getTargetType() == 0) { //is group
				if ((item.getTargetType() == 1)) { //is contact
					if (getItem(i).asGroup().getId() == item.asContact().getGroupId()) { //same group id
						i++;
						while (getItem(i).getTargetType() == 1) {
							if (getItem(i).asContact().getId() == item.asContact().getId()) {
								return i;
							}
							else
							{
								i++;
							}
						}
					}
				}
				else if (item.getTargetType() == 0) {
					if (getItem(i).asGroup().getId() == item.asGroup().getId()) {
						break;
					}
				}
			}
			i++;
		}
	
		return i;
		}
    }

    public int getSelectedIndex() {
		return selectedIndex;
    }
    
    public Vector getGroups() {
        synchronized(items) {
            Vector      groups = new Vector();
            // The scan starts at index 1, so the first entry is skipped. Group objects come back
            // in list order.
            for (int i = 1; i < items.size(); i++) {
                if (getItem(i).getTargetType() == 0) {
                    groups.addElement(getItem(i).asGroup());
                }
            }

            return groups;
        }
    }
	
	/**
	 * Unsynchronized cast only. Every call inside this class runs while holding the items lock.
	 */
	public ItemRef getItem(int i) {
		return (ItemRef)items.elementAt(i);
	}
    	
	/**
	 * The group changed is the one at selectedIndex. The selected argument only sets where the
	 * retagged run starts, at selected+1: tag 1 when collapsing, 0 when expanding.
	 */
	public void setCollapsed(boolean collapsed, int selected) {
    	synchronized(items) {
		getItem(selectedIndex).asGroup().setCollapsed(collapsed);
		if (collapsed) tagRun(1, selected+1); else tagRun(0, selected+1);

		layoutFrom(topIndex);
    	}
	}
    
    public void paint(Graphics g) {
    	synchronized(items) {
		int		direction = 0;
		int x = ContactTree.margin;
        int y = ChatCanvas.headerHeight + ContactTree.margin + 2;
		
		// Image 52 is drawn centred in the list area before any rows, so rows paint over it.
		g.drawRGB(ChatCanvas.getImage(52), 0, 12,
                  x+listWidth/2, y+listHeight/2, 12, 12, true);

		
		// A dirty tree keeps direction 0, so it paints forward from topIndex.
		if (dirty) {
			setRepaint(false);
		}
		else
		{
	        //direction
	        if (topIndex == bottomIndex) scrollDirection = direction;
	        else if (getSelectedIndex() == bottomIndex) {
	        	// With the selection on the bottom row, it measures the rows from topIndex to
	        	// bottomIndex. If they don't fill the page, it paints forward.
	        	direction = listHeight;
	        	
			    int	room = direction;
			    // With listHeight 60, rowHeight 20 and rows 5 to 7 between topIndex and
			    // bottomIndex, room ends at 0. That sets direction 1, so the rows are anchored to
			    // the bottom edge.
			    for (int i = topIndex; room > 0; i++) {
			        if (i > bottomIndex) break;
	
					//check for groups
					if (getItem(i).getTargetType() == 0) {
						if (getItem(i).asGroup().getCount() > 0) { //count
							if (getItem(i).asGroup().isCollapsed()) {//collapsed
								i+=getItem(i).asGroup().getCount();
							}
						}
					}
		    
			        room-=rowHeight;
			    }
	
			    if (room > 0) {
	        		direction = 0;
			    }
			    else
			    {
	        		direction = 1;
			    }
	        }
	        else if (getSelectedIndex() == topIndex) scrollDirection = direction;
	        else direction = (scrollDirection == 0) ? 0 : 1;
		}
		
		//always set the direction
		scrollDirection = direction;
		
		//offset to window bottom if painting backwards
		int		offset = ((direction == 0) ? 0 : (listHeight - margin - 2));
		
		//start from top if painting forwards
		int i = (direction == 0) ? topIndex : bottomIndex;

		// direction 0 paints downward from topIndex. direction 1 paints upward from bottomIndex, aligned to the
		// bottom of the list.
		if (direction == 0) {
		while (true) {
			if (offset >= listHeight) break;
			if (i > items.size()-1) break;
			
			if (getItem(i).getTargetType() == 0) {
				paintGroupHeader(x, y+offset,
							i == getSelectedIndex(),
							getItem(i).asGroup().getName(),
							getItem(i).asGroup().isCollapsed(),
							g);
				// A collapsed group with contacts skips its run, just as layoutFrom does, so both
				// agree on which rows are shown.
				if (getItem(i).asGroup().getCount() > 0) {
					if (getItem(i).asGroup().isCollapsed()) { //collapsed
						i+=getItem(i).asGroup().getCount();
					}
				}
			} else if (getItem(i).getTargetType() == 1) {
					Contact contact = getItem(i).asContact();
					
			        // The label picks the same service as the shown-status rule in applyStatus.
			        // Empty branches keep the default set just above.
			        String		serviceName = "mig33";
					if (contact.getMig33Name() != null && contact.getMig33Status() != 99) {
					}
					else if (contact.getMsnName() != null && contact.getMsnStatus() != 99) {
						serviceName = "MSN";
					}
					else if (contact.getYahooName() != null && contact.getYahooStatus() != 99) {
						serviceName = "Yahoo!";
					}
					else if (contact.getAimName() != null && contact.getAimStatus() != 99) {
						serviceName = "AIM";
					}
					else if (contact.getMig33Name() != null) {
					}
					else if (contact.getMsnName() != null) {
						serviceName = "MSN";
					}
					else if (contact.getYahooName() != null) {
						serviceName = "Yahoo!";
					}
					else if (contact.getAimName() != null) {
						serviceName = "AIM";
					}
					
		        		paintContactRow(x, y+offset,
						i == getSelectedIndex(),
						contact.getDisplayName(),
						contact.getStatus(),
						g, serviceName);
			} else {
		    	paintGroupRow(x, y+offset,
					i == getSelectedIndex(),
					getItem(i).getTargetType(),
                    g);
			}
			// Each painted entry advances exactly one rowHeight.
			i++;
			
			offset+=rowHeight;
		}
		
		//can paint page down
		if (offset > listHeight || i <= items.size()-1) {
			ChatCanvas.drawDownArrow(g, x+listWidth-10,
                         y+listHeight-8);
		}
		//can paint page up
		if (topIndex != 0) {
			ChatCanvas.drawUpArrow(g, x+listWidth-6,
                         y+2);
		}
		}
		else
		{
		// Walks upward from bottomIndex. Contacts with hidden flag 1 are passed over without using
		// any space.
		while (true) {
			if (offset <= 0) break;
			if (i < 0) break;
	
			if (getItem(i).getTargetType() == 0) {
				paintGroupHeader(x, y+offset-rowHeight,
							i == getSelectedIndex(),
							getItem(i).asGroup().getName(),
							getItem(i).asGroup().isCollapsed(),
							g);
				
				offset-=rowHeight;
			} else if (getItem(i).getTargetType() == 1) {
				Contact contact = getItem(i).asContact();
					
		        String		serviceName = "mig33";
				if (contact.getMig33Name() != null && contact.getMig33Status() != 99) {
				}
				else if (contact.getMsnName() != null && contact.getMsnStatus() != 99) {
					serviceName = "MSN";
				}
				else if (contact.getYahooName() != null && contact.getYahooStatus() != 99) {
					serviceName = "Yahoo!";
				}
				else if (contact.getAimName() != null && contact.getAimStatus() != 99) {
					serviceName = "AIM";
				}
				else if (contact.getMig33Name() != null) {
				}
				else if (contact.getMsnName() != null) {
					serviceName = "MSN";
				}
				else if (contact.getYahooName() != null) {
					serviceName = "Yahoo!";
				}
				else if (contact.getAimName() != null) {
					serviceName = "AIM";
				}
				
				if (contact.getHiddenFlag() == 0) { //not hidden
		        		paintContactRow(x, y+offset-rowHeight,
						i == getSelectedIndex(),
						contact.getDisplayName(),
						contact.getStatus(),
						g, serviceName);
	
				offset-=rowHeight;
				}
			} else {
		    	paintGroupRow(x, y+offset-rowHeight,
					i == getSelectedIndex(),
					getItem(i).getTargetType(),
                    g);
				
				offset-=rowHeight;
			}
			i--;
		}
		
            //can paint page up
            if (offset <= 0) {
                ChatCanvas.drawUpArrow(g, x+listWidth-10,
                             y+2);
            }
        
            //can paint page down
            if (bottomIndex+1 <= items.size()-1) {
                // A down arrow shows unless bottomIndex is the group whose skipped contacts end the
                // list.
                if (getItem(bottomIndex+1).getTargetType() == 0) { //cuts: group to group or contact to group
                    ChatCanvas.drawDownArrow(g, x+listWidth-10,
                                 y+listHeight-8);
                }
                else if (getItem(bottomIndex).getTargetType() == 1) { //cuts: contact to contact
                    ChatCanvas.drawDownArrow(g, x+listWidth-10,
                                 y+listHeight-8);
                }
                else if (getItem(bottomIndex).asGroup().isCollapsed() == false) { //cuts: expanded group to contact
                    ChatCanvas.drawDownArrow(g, x+listWidth-10,
                                 y+listHeight-8);
                }
                else if (getItem(bottomIndex).asGroup().getCount()+bottomIndex != items.size()-1) { //cuts: end group is not last group
                    ChatCanvas.drawDownArrow(g, x+listWidth-10,
                                 y+listHeight-8);
                }
            }
		}
	}
	}
	
    /**
     * Draws an entry that is neither a group nor a contact. Type 3 gets a fixed label and icon;
     * any other type shows the mail count, with the icon chosen by whether mailCount is above 0.
     */
    public void paintGroupRow(int offsetX, int offsetY,
    				boolean isSelected,
    				int type,
    				Graphics g)
	{
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, isSelected ? Font.STYLE_BOLD : 0, Font.SIZE_SMALL));

        int       fontHeight = ChatCanvas.getFontHeight(g);
        String		label = type == 3 ? "Chat Rooms" : ("Mail (" + ChatCanvas.mailCount + ")");
        
        // With listWidth 172, the label may be 172 - 6 - 12 - 4 = 150 pixels wide.
        label = ChatCanvas.truncate(label, (listWidth-2*indent)-iconSize-4, g);
        if (isSelected) {
            g.setColor(0xf2f5fb);
            // The highlight starts after the icon column, at 2*indent+iconSize, and is 3 pixels
            // wider than the label.
            g.fillRect(offsetX+2*indent+iconSize, offsetY+1, g.getFont().stringWidth(label)+3, rowHeight-2);
            g.setColor(0x335599);
            g.drawRect(offsetX+2*indent+iconSize, offsetY+1, g.getFont().stringWidth(label)+3, rowHeight-2);
        }

        g.setColor(0x000000);
        g.drawString(label, offsetX+2*indent+iconSize+2, offsetY + rowHeight/2 - fontHeight/2, Graphics.LEFT|Graphics.TOP);
        // The 12-pixel icon is centred vertically by rowHeight/2 - 6.
        g.drawRGB((type == 3 ? ChatCanvas.getImage(0) : ChatCanvas.getImage((ChatCanvas.mailCount > 0) ? 50 : 51)), 0, 12,
                  offsetX+indent, offsetY + rowHeight/2 - 6, 12, 12, true);
	}

    /**
     * Same layout as paintGroupRow. The label is drawn in the highlight colour, the icon is chosen
     * by isCollapsed, and a non-null caption keeps 10 pixels free at the right instead of 4.
     */
    public void paintGroupHeader(int offsetX, int offsetY,
    				boolean isSelected,
    				String caption,
    				boolean isCollapsed,
    				Graphics g)
	{
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, isSelected ? Font.STYLE_BOLD : 0, Font.SIZE_SMALL));

        int       fontHeight = ChatCanvas.getFontHeight(g);
        String		label = caption;
        
        label = ChatCanvas.truncate(label, (listWidth-2*indent)-iconSize-((caption != null) ? 10 : 4), g);
        if (isSelected) {
            g.setColor(0xf2f5fb);
            g.fillRect(offsetX+2*indent+iconSize, offsetY+1, g.getFont().stringWidth(label)+3, rowHeight-2);
            g.setColor(0x335599);
            g.drawRect(offsetX+2*indent+iconSize, offsetY+1, g.getFont().stringWidth(label)+3, rowHeight-2);
        }

        g.setColor(0x335599);
        g.drawString(label, offsetX+2*indent+iconSize+2, offsetY + rowHeight/2 - fontHeight/2, Graphics.LEFT|Graphics.TOP);
        g.drawRGB((isCollapsed ? ChatCanvas.getImage(6) : ChatCanvas.getImage(5)), 0, 12,
                  offsetX+indent, offsetY + rowHeight/2 - 6, 12, 12, true);
	}

    /**
     * The status value chooses the icon set, for 1, 4, 3 or 99, and serviceName chooses within it.
     * Any other status draws no icon.
     */
    public void paintContactRow(int offsetX, int offsetY,
    				boolean isSelected,
    				String caption,
    				int status,
    				Graphics g,
    				String serviceName)
	{
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, isSelected ? Font.STYLE_BOLD : 0, Font.SIZE_SMALL));
        String		label = caption;
        
        label = ChatCanvas.truncate(label, (listWidth-iconSize-3*iconGap)-10, g);
        if (isSelected) {
            g.setColor(0xf2f5fb);
            g.fillRect(offsetX+3*iconGap+iconSize, offsetY+1, g.getFont().stringWidth(label)+3, rowHeight-2);
            g.setColor(0x335599);
            g.drawRect(offsetX+3*iconGap+iconSize, offsetY+1, g.getFont().stringWidth(label)+3, rowHeight-2);
        }

		if (status == 1) {
		    // Each chain tests three label strings. Any other serviceName gets the last image of
		    // the chain.
		    g.drawRGB((serviceName.equals("mig33") ? ChatCanvas.getImage(10) : (serviceName.equals("MSN") ? ChatCanvas.getImage(15) : (serviceName.equals("Yahoo!") ? ChatCanvas.getImage(30) : ChatCanvas.getImage(35)))), 0, 12,
		              offsetX+2*iconGap, offsetY+rowHeight/2-6, 12, 12, true);
		}
		else if (status == 4) {
		    g.drawRGB((serviceName.equals("mig33") ? ChatCanvas.getImage(11) : (serviceName.equals("MSN") ? ChatCanvas.getImage(16) : (serviceName.equals("Yahoo!") ? ChatCanvas.getImage(31) : ChatCanvas.getImage(36)))), 0, 12,
		              offsetX+2*iconGap, offsetY+rowHeight/2-6, 12, 12, true);
		}
		else if (status == 3) {
		    g.drawRGB((serviceName.equals("mig33") ? ChatCanvas.getImage(12) : (serviceName.equals("MSN") ? ChatCanvas.getImage(17) : (serviceName.equals("Yahoo!") ? ChatCanvas.getImage(32) : ChatCanvas.getImage(37)))), 0, 12,
		              offsetX+2*iconGap, offsetY+rowHeight/2-6, 12, 12, true);
		}
		else if (status == 99) {
		    g.drawRGB((serviceName.equals("mig33") ? ChatCanvas.getImage(14) : (serviceName.equals("MSN") ? ChatCanvas.getImage(19) : (serviceName.equals("Yahoo!") ? ChatCanvas.getImage(34) : ChatCanvas.getImage(39)))), 0, 12,
		              offsetX+2*iconGap, offsetY+rowHeight/2-6, 12, 12, true);
		}

        g.setColor(0x000000);
        // With the default sizes, the text starts at 3*4 + 12 + 2 = 26 pixels from offsetX.
        g.drawString(label, offsetX+3*iconGap+iconSize+2, offsetY+rowHeight/2 - ChatCanvas.getFontHeight(g)/2, Graphics.LEFT|Graphics.TOP);
	}

    /**
     * Puts the static state back as it was before the MIDlet ran.
     */
    public static void cleanup() {
        // rowHeight stays 0 until a new ContactTree is built.
        rowHeight = 0;
        margin = 2;
        indent = 3;
        lineSpacing = 10;
        listHeight = ChatCanvas.listHeight - 2*margin;
        listWidth = ChatCanvas.screenWidth - 2*margin;
        iconGap = 4;
        topIndex = 0;
        scrollDirection = 0;
        iconSize = 12;
        dirty = false;
        // With the list gone, list methods need a new ContactTree before they can run.
        items = null;
        selectedIndex = 0;
    }
}
