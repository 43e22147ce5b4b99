/*
 * Keeps the contact list as one flat Vector of rows and handles paging, cursor movement, sorted
 * insertion and drawing over it. The list starts with a default row and, when ChatCanvas.mailUrl
 * is set, a Mail row; each group row is followed by its account rows. items, cursor and topIndex
 * are static and shared by every instance, while focusIndex, the last row that fits in the
 * viewport, belongs to each instance and is recomputed by layoutFrom after most moves and edits.
 * paint reads these indexes to draw either downward from topIndex or upward from focusIndex, and
 * every method that walks the list locks on items.
 */
package app.roster;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class RosterList {
	public static int PADDING = 2;
	public static int INDENT = 3;
	public static int ITEM_SPACING = 10;
	/**
	 * Computed at class load and again in the constructor and in cleanup, so the viewport follows
	 * the ChatCanvas sizes read at those points.
	 */
	public static int VIEWPORT_HEIGHT = ChatCanvas.panelHeight - (PADDING * 2);
	public static int VIEWPORT_WIDTH = ChatCanvas.screenWidth - (PADDING * 2);
	public static int GAP = 4;

	/**
	 * Index of the last row that fits in the viewport; it is set by layoutFrom, scrollToEnd and
	 * the paging methods, and paint's upward mode starts drawing from it.
	 */
	public int focusIndex = 0;
	/**
	 * Static, like cursor, so every RosterList shares the same top row.
	 */
	public static int topIndex = 0;

	/**
	 * Mode used by the previous paint call; a cursor strictly between topIndex and focusIndex
	 * reuses it, so the list does not flip drawing direction in the middle of a page.
	 */
	private static int lastDrawMode = 0;

	private ChatCanvas owner;

	private static int minRowHeight = 12;
	public static int rowHeight;
	private static boolean needsRedraw = false;

	private static Vector items;
	private static int cursor;

	public RosterList(ChatCanvas owner) {
		this.owner = owner;

		// Replaces the shared static list, so building a second RosterList discards the rows held
		// by the first.
		items = new Vector();

		cursor = 0;
		VIEWPORT_HEIGHT = ChatCanvas.panelHeight - (PADDING * 2);
		VIEWPORT_WIDTH = ChatCanvas.screenWidth - (PADDING * 2);

		// Font height plus 6, raised to at least 13: a font height of 10 gives 16, while 5 gives
		// 11, which is raised to 13.
		rowHeight = this.owner.fontHeightValue + 6;
		if(rowHeight < (minRowHeight + 1)) rowHeight = (minRowHeight + 1);

		items.addElement(new Union());

		if(ChatCanvas.mailUrl != null)
			items.addElement(new Union("Mail"));
	}

	public void setNeedsRedraw(boolean redraw) {
		needsRedraw = redraw;
	}

	public int getItemCount() {
		return items.size();
	}

	public void scrollToEnd() {
		synchronized(items) {
		int row = items.size() - 1;

		// When the last row is a hidden account, step back over the account rows so the focus
		// lands on a row that is not a hidden account.
		if(itemAt(row).type() == 1 && itemAt(row).asTextNode().getHiddenFlag() == 1)
			do {row--;} while(itemAt(row).type() == 1);

		focusIndex = row;
		cursor = row;

		// Counts back from the focus row one rowHeight at a time. With VIEWPORT_HEIGHT 100,
		// rowHeight 20 and the last row at 20, the loop runs six times, ends with row 14 and gives
		// topIndex 15.
		int heightSoFar = VIEWPORT_HEIGHT;

		while(heightSoFar >= 0 && row >= 0) {
			if(itemAt(row).type() == 1 && itemAt(row).asTextNode().getHiddenFlag() == 1) {
				do {
					row--;
				} while(itemAt(row).type() == 1);
			}

			heightSoFar -= rowHeight;
			row--;
		}

		// The loop stops one row past the first row that fits, so the top is row + 1.
		topIndex = row + 1;}
	}

	public void pageDown() {
		synchronized(items) {
		// The first press only moves the cursor to the bottom visible row. A second press, with
		// the cursor already there, makes that row the new top and measures a page forward from
		// it.
		if(getCursor() != focusIndex) {
			cursor = focusIndex;
		} else {
			topIndex = focusIndex;

			int heightSoFar = 0;
			int end = focusIndex;

			int index = focusIndex;
			while(heightSoFar < VIEWPORT_HEIGHT && index <= items.size() - 1) {
				// A collapsed group counts as one row: index jumps to its last child, and the
				// index++ below moves past the children.
				if(itemAt(index).type() == 0 && itemAt(index).asTagNode().isCollapsed()) {
					index += itemAt(index).asTagNode().getChildCount();
				}

				end = index + 1;
				heightSoFar += rowHeight;
				index++;
			}

			// The rows ran out before a full page was counted, so the last page is aligned to the
			// end of the list instead.
			if(heightSoFar < VIEWPORT_HEIGHT)
				scrollToEnd();
			else {
				focusIndex = end - 1;
				cursor = end - 1;
			}
		}}
	}

	public void scrollToTop() {
		synchronized(items) {
		topIndex = 0;

		cursor = 0;

		// focusIndex is not set here; layoutFrom derives it from the new top.
		layoutFrom(topIndex);}
	}

	/**
	 * This mirrors pageDown. The first press moves the cursor to the top row, and the second
	 * pages up by a viewport height, counting only non-hidden accounts.
	 */
	public void pageUp() {
		synchronized(items) {
		if(getCursor() != topIndex) {
			cursor = topIndex;
		} else {
			focusIndex = topIndex;

			int heightSoFar = VIEWPORT_HEIGHT;
			int row = topIndex;

			while(heightSoFar >= 0 && row >= 0) {
				if(itemAt(row).type() == 1) {
					if(itemAt(row).asTextNode().getHiddenFlag() != 1)
						heightSoFar -= rowHeight;
				} else
					heightSoFar -= rowHeight;
				row--;
			}

			// If height is still left after passing row 0, everything above fits on one page, so
			// the view snaps to the very top.
			if(heightSoFar >= 0)
				scrollToTop();
			else {
				topIndex = row + 1;

				cursor = topIndex;
			}
		}}
	}

	public void moveDown() {
		synchronized(items) {
		// The cursor is on the bottom visible row, so the view must scroll by one row. If findNext
		// returns focusIndex unchanged, there is no visible row below and the cursor wraps to the
		// top.
		if(getCursor() >= focusIndex) {
			if(findNext(focusIndex) == focusIndex)
				{ scrollToTop(); return; }

			topIndex = findNext(topIndex);
		}

		cursor = findNext(getCursor());

		layoutFrom(topIndex);}
	}

	public void moveUp() {
		synchronized(items) {
		// At row 0 the cursor wraps to the end. On the top visible row the view scrolls up one
		// row, and needsRedraw makes the next paint draw downward from the new top.
		if(getCursor() > 0) {
			if(getCursor() == topIndex) {
				topIndex = findPrevious(topIndex);
				cursor = topIndex;

				setNeedsRedraw(true);
			} else
				cursor = findPrevious(getCursor());

			layoutFrom(topIndex);
		} else
			scrollToEnd();}
	}

	public int findPrevious(int index) {
		synchronized(items) {
		// Returns the nearest row above index that is not a hidden account. For example, with a
		// group at 4, hidden accounts at 5 and 6 and a group at 7, findPrevious(7) steps index
		// down to 5 and returns 4. A type-3 row with a non-account row above it returns itself, so
		// the cursor stops there. For an index inside the list, index must be at least 1, because
		// index - 1 is read.
		if(index > items.size() - 1)
			return index - 1;

		if(itemAt(index - 1).type() == 1) {
			while(itemAt(index - 1).type() == 1 && itemAt(index - 1).asTextNode().getHiddenFlag() == 1)
				index--;
		} else if(itemAt(index).type() == 3) {
			return index;
		}}

		return index - 1;
	}

	public int findNext(int index) {
		synchronized(items) {
		// Steps over a run of hidden accounts after index. If that run reaches the end of the
		// list, there is no visible row below and the original index comes back unchanged;
		// moveDown detects the end by that equality. The last row likewise returns itself.
		if(index + 1 <= items.size() - 1) {
			int original = index;
			if(itemAt(index + 1).type() == 1) {
				while(index + 1 <= items.size() - 1
					&& itemAt(index + 1).type() == 1
					&& itemAt(index + 1).asTextNode().getHiddenFlag() == 1) {
					index++;
				}}

			if(index + 1 > items.size() - 1)
				index = original;
			else
				index++;
		}}

		return index;
	}

	/**
	 * Keeps the cursor inside the list, for example after a removal has shortened it.
	 */
	public int skipLast(int index) {
		synchronized(items) {
		if(index > items.size() - 1)
			return findPrevious(index);}

		return index;
	}

	public void removeItem(Union item) {
		synchronized(items) {
		int index = indexOfItem(item);

		// For an account, the owning group is found through a probe group that carries only the
		// account's group id, since indexOfItem matches groups by id, and the group's child count
		// is changed before the row is removed.
		if(item.type() == 1)
			itemAt(indexOfItem(new Union(new TagNode("", item.asTextNode().getGroupId(), false, 0)))).asTagNode().changeChildCount(1, 1);

		items.removeElementAt(index);

		// The index was taken before removal, so a top row or cursor below the removed row now
		// points one row too far and is moved back one visible row; skipLast then clamps a cursor
		// left past the new end.
		if(index < topIndex)
			topIndex = findPrevious(topIndex);

		if(index < getCursor())
			cursor = findPrevious(getCursor());

		cursor = skipLast(getCursor());

		layoutFrom(topIndex);}
	}

	/**
	 * Groups go in before the first group whose name sorts at or after theirs, ignoring case.
	 * Accounts go under their group: ones that are not 99 come first by name, and status-99 ones
	 * go after them. select moves the view to the new row, while other inserts keep the
	 * current view.
	 */
	public void insertItem(Union item, boolean select, boolean hidden) {
		synchronized(items) {
		int index = 0;

		// index becomes the insertion position. For example, with groups Family and Work, a new
		// group named friends stops at Work, because work sorts after friends, and goes between
		// them; with no later group it is appended.
		if(item.type() == 0) {
			while(index < items.size()) {
				if(itemAt(index).type() == 0
					&& itemAt(index).asTagNode().getName().toLowerCase().compareTo(item.asTagNode().getName().toLowerCase()) >= 0)
						break;

				index++;
			}
		} else if(item.type() == 1) {
			while(index < items.size()) {
				// The matching group's child count is updated first, and the group is expanded
				// unless the new row is hidden. If no group has the account's group id, the scan
				// runs to the end and the account is appended.
				if(itemAt(index).type() == 0 && itemAt(index).asTagNode().getId() == item.asTextNode().getGroupId()) {
					itemAt(index).asTagNode().changeChildCount(0, 1);

					if(hidden == false)
						itemAt(index).asTagNode().setCollapsed(false);

					// A child count of 1 after the update means there are no sibling rows to sort
					// against, so the account goes directly under the group.
					if(itemAt(index).asTagNode().getChildCount() == 1) {
						index++;
						break;
					}

					index++;

					// When the new row is not hidden, flag 70 is reset to 0 on the
					// group's existing account rows.
					if(hidden == false)
						tagRunWith(0, index);

					if(item.asTextNode().getStatus() != 99) {
						while(
							index <= items.size() - 1
							&& itemAt(index).type() == 1
							&& !(itemAt(index).asTextNode().getStatus() == 99)
							&& (itemAt(index).asTextNode().getName().toLowerCase()).compareTo(item.asTextNode().getName().toLowerCase()) < 0) {
								index++;
						}
					} else {
						while(
								index <= items.size() - 1
								&& itemAt(index).type() == 1
								&& !(itemAt(index).asTextNode().getStatus() == 99)) {
									index++;
							}

						while(
							index <= items.size() - 1
							&& itemAt(index).type() == 1
							&& (itemAt(index).asTextNode().getName().toLowerCase()).compareTo(item.asTextNode().getName().toLowerCase()) < 0) {
								index++;
						}
					}

					break;
				}

				index++;
			}
		}

		// Types other than group and account skip both branches and go in at index 0.
		items.insertElementAt(item, index);

		// Without select the view stays put: an insert at or above topIndex or the cursor shifts
		// it forward one visible row so it follows the row it pointed at. If the cursor then falls
		// below focusIndex, the view scrolls one more row.
		if(select == false) {
			if(index <= topIndex)
				topIndex = findNext(topIndex);

			if(index <= getCursor())
				cursor = findNext(getCursor());

			layoutFrom(topIndex);

			if(focusIndex < getCursor()) {
				topIndex = findNext(topIndex);

				layoutFrom(topIndex);
			}
		} else {
			// With select, the new row becomes both the top and the cursor, and a downward redraw
			// is requested.
			topIndex = index;
			cursor = index;

			layoutFrom(topIndex);

			needsRedraw = true;
		}}
	}

    public void selectIndex(int index) {
		synchronized(items) {
		// Has the same effect as a selecting insert: the row at index becomes top and cursor, and
		// the next paint draws downward from it.
		topIndex = index;
		cursor = index;

		layoutFrom(topIndex);

		needsRedraw = true;}
    }

	public boolean layoutFrom(int start) {
		synchronized(items) {
		int index = start;

		int heightSoFar = VIEWPORT_HEIGHT;

		// Spends rowHeight per row from start until the viewport is used up or the list ends, then
		// sets focusIndex to the last row counted. With VIEWPORT_HEIGHT 100 and rowHeight 20,
		// starting at 0 over 10 rows gives focusIndex 4 and returns false. Over 3 rows it gives
		// focusIndex 2, leaves 40 pixels and returns true with a redraw flagged.
		while(heightSoFar > 0 && index <= items.size() - 1) {
			if(itemAt(index).type() == 0 && itemAt(index).asTagNode().getChildCount() > 0
				&& itemAt(index).asTagNode().isCollapsed()) {
				// A collapsed group whose children end the list is the last row that can be shown,
				// so it is counted and the loop stops.
				if((index + itemAt(index).asTagNode().getChildCount()) == items.size() - 1) {
					heightSoFar -= rowHeight;
					index++;
					break;
				}

				// The children are skipped only when room remains after this group; otherwise the
				// loop ends with the group itself as the focus row.
				if(heightSoFar - rowHeight > 0)
					index += itemAt(index).asTagNode().getChildCount();
			}

			heightSoFar -= rowHeight;
			index++;
		}

		focusIndex = index - 1;

		if(heightSoFar > 0) {
			needsRedraw = true;

			return true;
		}

		return false;}
	}

	public void renameGroup(String name) {
		synchronized(items) {
		owner.selectedGroup.setName(name);

		int groupIndex = indexOfItem(new Union(owner.selectedGroup));

		// The children are copied out before anything is removed, since removals shift indexes.
		// They are then removed from the last one back, so the indexes still to visit stay valid.
		// Reinserting the renamed group and then each child puts the group in its new sorted
		// place, with its accounts sorted under it.
		Vector children = new Vector();

		if(owner.selectedGroup.getChildCount() > 0) {
			for(int i = groupIndex + 1; i <= groupIndex + owner.selectedGroup.getChildCount(); i++) {
				children.addElement(new Union(itemAt(i).asTextNode()));
			}

			for(int j = groupIndex + owner.selectedGroup.getChildCount(); j > groupIndex; j--) {
				removeItem(itemAt(j));
			}
		}

		removeItem(new Union(owner.selectedGroup));

		insertItem(new Union(owner.selectedGroup), true, owner.selectedGroup.isCollapsed());

		for(int k = 0; k < children.size(); k++) {
			insertItem(((Union)children.elementAt(k)), true, owner.selectedGroup.isCollapsed());
		}

		selectIndex(indexOfItem(new Union(owner.selectedGroup)));

		children = null;}
	}

	public void updateStatus(int accountId, int mig33Status, int msnStatus, int yahooStatus, int aimStatus) {
		synchronized(items) {
		TextNode node = null;

		// Only the first account row with accountId is handled; the loop breaks after it.
		for(int i = 0; i < items.size(); i++) {
			if(!(itemAt(i).type() == 1 && itemAt(i).asTextNode().getId() == accountId))
				continue;

			boolean selected = false;

			node = itemAt(i).asTextNode();

			// A value of -1 leaves that network's stored status as it is; any other value is
			// written as its decimal string.
			if(mig33Status != -1)
				node.setField(58, new StringBuffer().append((mig33Status)).toString());
			if(msnStatus != -1)
				node.setField(60, new StringBuffer().append((msnStatus)).toString());
			if(yahooStatus != -1)
				node.setField(76, new StringBuffer().append((yahooStatus)).toString());
			if(aimStatus != -1)
				node.setField(78, new StringBuffer().append((aimStatus)).toString());

			// The shown status comes from the first network, in the order mig33, MSN, Yahoo!, AIM,
			// that has an id and a status other than 99. If every such status is 99, it comes from
			// the first network with an id, and with no ids it stays 99. For example, a mig33
			// status of 99 and an MSN status of 1 give 1.
			int finalStatus = 99;
			if(node.getMig33Id() != null && !(node.getMig33Status() == 99))
				finalStatus = node.getMig33Status();
			else if(node.getMsnId() != null && !(node.getMsnStatus() == 99))
				finalStatus = node.getMsnStatus();
			else if(node.getYahooId() != null && !(node.getYahooStatus() == 99))
				finalStatus = node.getYahooStatus();
			else if(node.getAimId() != null && !(node.getAimStatus() == 99))
				finalStatus = node.getAimStatus();
			else if(node.getMig33Id() != null)
				finalStatus = node.getMig33Status();
			else if(node.getMsnId() != null)
				finalStatus = node.getMsnStatus();
			else if(node.getYahooId() != null)
				finalStatus = node.getYahooStatus();
			else if(node.getAimId() != null)
				finalStatus = node.getAimStatus();

			owner.updatePresence(accountId, finalStatus);
			node.setField(69, new StringBuffer().append((finalStatus)).toString());

			if(i == getCursor()) selected = true;

			// An account with no detail and no mig33 id, which has some other network id and ends
			// at status 99, is dropped when ChatCanvas.showOffline is off. Any other account is
			// removed and reinserted, so it moves to its sorted place under the new status.
			if(node.getDetail() == null && node.getMig33Id() == null
				&& finalStatus == 99
				&& (node.getMsnId() != null || node.getYahooId() != null || node.getAimId() != null)
				&& !ChatCanvas.showOffline) {
				removeItem(itemAt(i));
			} else {
				removeItem(itemAt(i));

				// selected is true when the row was under the cursor, so the view follows the
				// account to its new place.
				insertItem(new Union(node), selected, node.getHiddenFlag() == 1);

				node = null;
			}

			break;
		}}
	}

	public void reset() {
		synchronized(items) {
		// Rebuilds the starting rows only; cursor, topIndex and focusIndex keep their values.
		items.removeAllElements();

		items.addElement(new Union());

		if(ChatCanvas.mailUrl != null)
			items.addElement(new Union("Mail"));}
	}

	/**
	 * Writes hiddenFlag to field 70 on each row from runStart up to the next non-account row or the
	 * end of the list. Nothing is written when runStart is past the end or not an account row, as
	 * for an empty group.
	 */
	public void tagRunWith(int hiddenFlag, int runStart) {
		synchronized(items) {
		int index = runStart;

		while(index <= items.size() - 1 && itemAt(index).type() == 1) {
			itemAt(index).asTextNode().setField(70, new StringBuffer().append((hiddenFlag)).toString());

			index++;

			if(index > items.size() - 1)
				break;
		}}
	}

	public void regroupByType(int type, boolean showOffline) {
		synchronized(items) {
		Vector accounts = new Vector();

		// Accounts with an id on the chosen network are gathered first: type 1 uses the MSN id, 2
		// the Yahoo! id and 3 the AIM id, and any other type gathers none. Working from this copy
		// keeps the loop steady while removeItem and insertItem reshape items.
		for(int i = 0; i < items.size(); i++) {
			if(itemAt(i).type() != 1) continue;

			if(type == 1) {
				if(itemAt(i).asTextNode().getMsnId() != null) accounts.addElement(itemAt(i));
			} else if(type == 2) {
				if(itemAt(i).asTextNode().getYahooId() != null) accounts.addElement(itemAt(i));
			} else if(type == 3) {
				if(itemAt(i).asTextNode().getAimId() != null) accounts.addElement(itemAt(i));
			}
		}

		TextNode node = null;
		boolean singleOption = false;
		int statusField = 0;

		for(int j = 0; j < accounts.size(); j++) {
			Union item = ((Union)accounts.elementAt(j));

			singleOption = false;

			if(type == 1) {
				statusField = 60;

				if(item.asTextNode().getAimId() == null && item.asTextNode().getYahooId() == null)
					singleOption = true;
			} else if(type == 2) {
				statusField = 76;

				if(item.asTextNode().getAimId() == null && item.asTextNode().getMsnId() == null)
					singleOption = true;
			} else if(type == 3) {
				statusField = 78;

				if(item.asTextNode().getYahooId() == null && item.asTextNode().getMsnId() == null)
					singleOption = true;
			}

            // The chosen network's status field is forced to 99.
            item.asTextNode().setField(statusField, "99");

			// An account with no mig33 id, no detail and no id on the other two networks is
			// removed outright. The rest are removed, given a fresh field 69 and reinserted in
			// sorted order.
			if(item.asTextNode().getMig33Id() == null && item.asTextNode().getDetail() == null && singleOption)
				removeItem(item);
			else {
				removeItem(item);

				// Field 69 starts at 99 and takes the mig33 status when there is a mig33 id. MSN,
				// Yahoo! and AIM then overwrite it, in that order, only while getStatus() still
				// returns 99.
				item.asTextNode().setField(69, "99");

				if(item.asTextNode().getMig33Id() != null)
					item.asTextNode().setField(69, new StringBuffer().append((item.asTextNode().getMig33Status())).toString());

				if(item.asTextNode().getMsnId() != null && item.asTextNode().getStatus() == 99)
					item.asTextNode().setField(69, new StringBuffer().append((item.asTextNode().getMsnStatus())).toString());

				if(item.asTextNode().getYahooId() != null && item.asTextNode().getStatus() == 99)
					item.asTextNode().setField(69, new StringBuffer().append((item.asTextNode().getYahooStatus())).toString());

				if(item.asTextNode().getAimId() != null && item.asTextNode().getStatus() == 99)
					item.asTextNode().setField(69, new StringBuffer().append((item.asTextNode().getAimStatus())).toString());

				insertItem(item, false, item.asTextNode().getHiddenFlag() == 1);

				item = null;
			}
		}

		accounts = null;

		// Every regroup ends with the view at the top of the list.
		cursor = 0;
		topIndex = 0;

		layoutFrom(0);}
	}

	public int indexOfAccount(int accountId) {
		synchronized(items) {
		int index = -1;

		// Returns the index of the first account row with accountId, or -1 when there is none.
		for(int i = 0; i < items.size(); i++) {
			if(!(itemAt(i).type() == 1)
				|| !(itemAt(i).asTextNode().getId() == accountId))
					continue;

			index = i;

			break;
		}

		return index;}
	}

	public int indexOfGroup(int groupId) {
		synchronized(items) {
		int index = -1;

		for(int i = 0; i < items.size(); i++) {
			if(itemAt(i).type() == 0
				&& itemAt(i).asTagNode().getId() == groupId) {
					index = i;
					break;
			}
		}

		return index;}
	}

	public int indexOfItem(Union item) {
		synchronized(items) {
		int index = -1;

		int i = 0;

		for(i = 0; i < items.size(); i++) {
			if(itemAt(i).type() == 0) {
				// An account is looked for only in the rows directly under the group with its
				// group id. A group matches on id alone, so a probe with the same id finds it.
				// When nothing matches, the loop ends with i equal to the list size, and that
				// value is returned rather than -1.
				if(item.type() == 1) {
					if(itemAt(i).asTagNode().getId() == item.asTextNode().getGroupId()) {
						i++;

						while(itemAt(i).type() == 1) {
							if(itemAt(i).asTextNode().getId() == item.asTextNode().getId())
								return i;

							i++;
						}
					}
				} else if(item.type() == 0 && itemAt(i).asTagNode().getId() == item.asTagNode().getId()) {
					return i;
				}
			}
		}

		return i;}
	}

	public int getCursor() {
		return cursor;
	}

	public Vector getGroups() {
		synchronized(items) {
		Vector out = new Vector();

		// Starts at 1, so the first row is never returned, even if it is a group.
		for(int i = 1; i < items.size(); i++) {
			if(itemAt(i).type() != 0) continue;

			out.addElement(itemAt(i).asTagNode());
		}

		return out;}
	}

	public Union itemAt(int index) {
		return (Union)items.elementAt(index);
	}

	/**
	 * Stores collapsed as the collapsed state of the group at the cursor. Field 70 on its accounts
	 * is set to 1 when collapsed and 0 otherwise.
	 */
	public void setCollapsed(boolean collapsed, int groupIndex) {
		synchronized(items) {
		// The collapsed state is set on the cursor row, while the flag run starts after
		// groupIndex, so the cursor must be on that group.
		itemAt(cursor).asTagNode().setCollapsed(collapsed);

		tagRunWith((collapsed) ? 1 : 0, groupIndex + 1);

		layoutFrom(topIndex);}
	}

	public void paint(Graphics g) {
		synchronized(items) {
		int drawMode = 0;

		int padding = PADDING;
		int top = ChatCanvas.menuTop + PADDING + 2;

		// The icon is drawn centred in the viewport before any row.
		g.drawRGB(ChatCanvas.getCachedIcon(52), 0, 12, padding + (VIEWPORT_WIDTH / 2), top + (VIEWPORT_HEIGHT / 2), 12, 12, true);

		// needsRedraw forces one downward pass and is then cleared. Otherwise, with the cursor on
		// focusIndex, the rows from topIndex through focusIndex are measured, skipping the
		// children of collapsed groups; if they use the whole viewport, the list is drawn upward
		// so the cursor row sits at the bottom. A cursor on topIndex draws downward.
		if(needsRedraw == true)
			setNeedsRedraw(false);
		else if(topIndex != focusIndex) {
			if(getCursor() == focusIndex) {
				// With VIEWPORT_HEIGHT 100, rowHeight 20, topIndex 0 and focusIndex 5, five rows
				// use up the height, heightSoFar reaches 0 and drawMode becomes 1.
				int heightSoFar = VIEWPORT_HEIGHT;

				int index = topIndex;

				while(heightSoFar > 0 && index <= focusIndex) {
					if(itemAt(index).type() == 0
						&& itemAt(index).asTagNode().getChildCount() > 0 && itemAt(index).asTagNode().isCollapsed()) {
							index += itemAt(index).asTagNode().getChildCount();
					}

					heightSoFar -= rowHeight;
					index++;
				}

				if(heightSoFar > 0)
					drawMode = 0;
				else
					drawMode = 1;
			} else if(getCursor() != topIndex)
				drawMode = (lastDrawMode == 0) ? 0 : 1;
		}

		lastDrawMode = drawMode;

		// mode 0 draws downward from topIndex, mode 1 draws upward from focusIndex
		int y = (drawMode == 0) ? 0 : VIEWPORT_HEIGHT - PADDING - 2;
		int index = (drawMode == 0) ? topIndex : focusIndex;

		String item = null;

		String activeNetwork = "mig33";

		if(drawMode == 0) {
			while(y < VIEWPORT_HEIGHT && index <= items.size() - 1) {
				if(itemAt(index).type() == 0) {
					paintGroup(padding, top + y, index == getCursor(), itemAt(index).asTagNode().getName(), itemAt(index).asTagNode().isCollapsed(), g);
					item = itemAt(index).asTagNode().getName();

					// Children of a collapsed group are skipped; in this downward pass, other
					// account rows are drawn whatever their hidden flag.
					if(itemAt(index).asTagNode().getChildCount() > 0 && itemAt(index).asTagNode().isCollapsed()) {
						index += itemAt(index).asTagNode().getChildCount();
					}
				} else if(itemAt(index).type() == 1) {
					item = itemAt(index).asTextNode().getName();

					TextNode node = itemAt(index).asTextNode();
					activeNetwork = "mig33";

					// The icon set follows the same network order as updateStatus: the first
					// network with an id and a status other than 99, otherwise the first network
					// with an id, and mig33 by default. These strings must match the ones
					// paintAccount compares.
					if(node.getMig33Id() != null && !(node.getMig33Status() == 99)) {

					} else if(node.getMsnId() != null && !(node.getMsnStatus() == 99)) {
						activeNetwork = "MSN";
					} else if(node.getYahooId() != null && !(node.getYahooStatus() == 99)) {
						activeNetwork = "Yahoo!";
					} else if(node.getAimId() != null && !(node.getAimStatus() == 99)) {
						activeNetwork = "AIM";
					} else if(node.getMig33Id() != null) {

					} else if(node.getMsnId() != null) {
						activeNetwork = "MSN";
					} else if(node.getYahooId() != null) {
						activeNetwork = "Yahoo!";
					} else if(node.getAimId() != null) {
						activeNetwork = "AIM";
					}

					paintAccount(padding, top + y, index == getCursor(), item, node.getStatus(), g, activeNetwork);

					node = null;
				} else {
					paintHeader(padding, top + y, index == getCursor(), itemAt(index).type(), g);
				}

				y += rowHeight;
				index++;
			}

			// The down arrow shows when drawing ran past the viewport or rows remain; the up arrow
			// shows whenever the top row is not row 0.
			if(y > VIEWPORT_HEIGHT || index <= items.size() - 1)
				ChatCanvas.drawArrowDown(g, padding + VIEWPORT_WIDTH - 10, top + VIEWPORT_HEIGHT - 8);

			if(topIndex != 0)
				ChatCanvas.drawArrowUp(g, padding + VIEWPORT_WIDTH - 6, top + 2);
		} else {
			// Drawing upward, each row is placed one rowHeight above y. Groups do not skip their
			// children here.
			while(y > 0 && index >= 0) {
				if(itemAt(index).type() == 0) {
					paintGroup(padding, top + y - rowHeight, index == getCursor(), itemAt(index).asTagNode().getName(), itemAt(index).asTagNode().isCollapsed(), g);
					item = itemAt(index).asTagNode().getName();

					y -= rowHeight;
				} else if(itemAt(index).type() == 1) {
					item = itemAt(index).asTextNode().getName();

					TextNode node = itemAt(index).asTextNode();
					activeNetwork = "mig33";

					if(node.getMig33Id() != null && !(node.getMig33Status() == 99)) {

					} else if(node.getMsnId() != null && !(node.getMsnStatus() == 99)) {
						activeNetwork = "MSN";
					} else if(node.getYahooId() != null && !(node.getYahooStatus() == 99)) {
						activeNetwork = "Yahoo!";
					} else if(node.getAimId() != null && !(node.getAimStatus() == 99)) {
						activeNetwork = "AIM";
					} else if(node.getMig33Id() != null) {

					} else if(node.getMsnId() != null) {
						activeNetwork = "MSN";
					} else if(node.getYahooId() != null) {
						activeNetwork = "Yahoo!";
					} else if(node.getAimId() != null) {
						activeNetwork = "AIM";
					}

					// Only accounts whose hidden flag is 0 are drawn and use up height; the others
					// take no space.
					if(node.getHiddenFlag() == 0) {
						paintAccount(padding, top + y - rowHeight, index == getCursor(), item, node.getStatus(), g, activeNetwork);

						y -= rowHeight;
					}

					item = null;
					node = null;
				} else {
					paintHeader(padding, top + y - rowHeight, index == getCursor(), itemAt(index).type(), g);

					y -= rowHeight;
				}

				index--;
			}

			item = null;

			if(y <= 0)
				ChatCanvas.drawArrowUp(g, padding + VIEWPORT_WIDTH - 10, top + 2);

			// A down arrow shows when a row follows focusIndex, except when focusIndex is a
			// collapsed group whose children run to the end of the list.
			if(focusIndex + 1 <= items.size() - 1) {
				if(itemAt(focusIndex + 1).type() == 0)
					ChatCanvas.drawArrowDown(g, padding + VIEWPORT_WIDTH - 10, top + VIEWPORT_HEIGHT - 8);
				else if(itemAt(focusIndex).type() == 1)
					ChatCanvas.drawArrowDown(g, padding + VIEWPORT_WIDTH - 10, top + VIEWPORT_HEIGHT - 8);
				else if(!(itemAt(focusIndex).asTagNode().isCollapsed()))
					ChatCanvas.drawArrowDown(g, padding + VIEWPORT_WIDTH - 10, top + VIEWPORT_HEIGHT - 8);
				else if((itemAt(focusIndex).asTagNode().getChildCount() + focusIndex) != items.size() - 1)
					ChatCanvas.drawArrowDown(g, padding + VIEWPORT_WIDTH - 10, top + VIEWPORT_HEIGHT - 8);
			}
		}}
	}

	public void paintHeader(int left, int top, boolean selected, int type, Graphics g) {
		int fontStyle = (selected) ? Font.STYLE_BOLD : Font.STYLE_PLAIN;
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, fontStyle, Font.SIZE_SMALL));
		int height = ChatCanvas.fontHeight(g);

		// Type 3 is labelled Chat Rooms, and any other header type shows the mail count, for
		// example Mail (2).
		String headerText = (type == 3) ? "Chat Rooms" : new StringBuffer().append(("Mail (")).append((ChatCanvas.mailCount)).append((")")).toString();
		String item = ChatCanvas.truncString(headerText, VIEWPORT_WIDTH - (INDENT * 2) - minRowHeight - 4, g);

		if(selected) {
			g.setColor(242, 245, 251);
			// The highlight box sits to the right of the icon, is sized to the truncated text plus
			// 3 pixels and is two pixels shorter than the row.
			g.fillRect((left + (2 * INDENT)) + minRowHeight, top + 1, g.getFont().stringWidth(item) + 3, rowHeight - 2);
			g.setColor(51, 85, 153);
			g.drawRect((left + (2 * INDENT)) + minRowHeight, top + 1, g.getFont().stringWidth(item) + 3, rowHeight - 2);
		}

		g.setColor(0, 0, 0);
		// Text is centred vertically: with rowHeight 16 and a font height of 10, it starts 3
		// pixels below the row top.
		g.drawString(item, left + (2 * INDENT) + minRowHeight + 2, top + (rowHeight / 2) - (height / 2), Graphics.LEFT | Graphics.TOP);

		g.drawRGB(ChatCanvas.getCachedIcon((type == 3) ? 0 : ((ChatCanvas.mailCount > 0) ? 50 : 51)), 0, 12, left + INDENT, top + (rowHeight / 2) - 6, 12, 12, true);
	}

	public void paintGroup(int left, int top, boolean selected, String groupName, boolean collapsed, Graphics g) {
		int fontStyle = (selected) ? Font.STYLE_BOLD : Font.STYLE_PLAIN;
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, fontStyle, Font.SIZE_SMALL));
		int height = ChatCanvas.fontHeight(g);

		String item = ChatCanvas.truncString(groupName, VIEWPORT_WIDTH - (INDENT * 2) - minRowHeight - ((groupName != null) ? 10 : 4), g);

		if(selected) {
			g.setColor(242, 245, 251);
			g.fillRect((left + (2 * INDENT)) + minRowHeight, top + 1, g.getFont().stringWidth(item) + 3, rowHeight - 2);
			g.setColor(51, 85, 153);
			g.drawRect((left + (2 * INDENT)) + minRowHeight, top + 1, g.getFont().stringWidth(item) + 3, rowHeight - 2);
		}

		g.setColor(51, 85, 153);
		g.drawString(item, left + (2 * INDENT) + minRowHeight + 2, top + (rowHeight / 2) - (height / 2), Graphics.LEFT | Graphics.TOP);

		g.drawRGB(ChatCanvas.getCachedIcon((collapsed) ? 6 : 5), 0, 12, left + INDENT, top + (rowHeight / 2) - 6, 12, 12, true);
	}

	public void paintAccount(int left, int top, boolean selected, String accountName, int accountStatus, Graphics g, String network) {
		int fontStyle = (selected) ? Font.STYLE_BOLD : Font.STYLE_PLAIN;
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, fontStyle, Font.SIZE_SMALL));

		String item = ChatCanvas.truncString(accountName, VIEWPORT_WIDTH - minRowHeight - (GAP * 3) - 10, g);

		if(selected) {
			g.setColor(242, 245, 251);
			g.fillRect((left + (3 * GAP)) + minRowHeight, top + 1, g.getFont().stringWidth(item) + 3, rowHeight - 2);
			g.setColor(51, 85, 153);
			g.drawRect((left + (3 * GAP)) + minRowHeight, top + 1, g.getFont().stringWidth(item) + 3, rowHeight - 2);
		}

		// The icon depends on both status and network. Statuses other than 1, 4, 3 and 99 draw no
		// icon, and a network string other than mig33, MSN or Yahoo! gets the last icon in each
		// choice.
		if(accountStatus == 1) {
			g.drawRGB(network.equals("mig33") ? ChatCanvas.getCachedIcon(10)
				: (network.equals("MSN") ? ChatCanvas.getCachedIcon(15)
				: (network.equals("Yahoo!") ? ChatCanvas.getCachedIcon(30)
				: ChatCanvas.getCachedIcon(35))), 0, 12, left + (2 * GAP), top + (rowHeight / 2) - 6, 12, 12, true);
		} else if(accountStatus == 4) {
			g.drawRGB(network.equals("mig33") ? ChatCanvas.getCachedIcon(11)
				: (network.equals("MSN") ? ChatCanvas.getCachedIcon(16)
				: (network.equals("Yahoo!") ? ChatCanvas.getCachedIcon(31)
				: ChatCanvas.getCachedIcon(36))), 0, 12, left + (2 * GAP), top + (rowHeight / 2) - 6, 12, 12, true);
		} else if(accountStatus == 3) {
			g.drawRGB(network.equals("mig33") ? ChatCanvas.getCachedIcon(12)
				: (network.equals("MSN") ? ChatCanvas.getCachedIcon(17)
				: (network.equals("Yahoo!") ? ChatCanvas.getCachedIcon(32)
				: ChatCanvas.getCachedIcon(37))), 0, 12, left + (2 * GAP), top + (rowHeight / 2) - 6, 12, 12, true);
		} else if(accountStatus == 99) {
			g.drawRGB(network.equals("mig33") ? ChatCanvas.getCachedIcon(14)
				: (network.equals("MSN") ? ChatCanvas.getCachedIcon(19)
				: (network.equals("Yahoo!") ? ChatCanvas.getCachedIcon(34)
				: ChatCanvas.getCachedIcon(39))), 0, 12, left + (2 * GAP), top + (rowHeight / 2) - 6, 12, 12, true);
		}

		g.setColor(0, 0, 0);
		g.drawString(item, left + (3 * GAP) + minRowHeight + 2, top + (rowHeight / 2) - (ChatCanvas.fontHeight(g) / 2), Graphics.LEFT | Graphics.TOP);

		item = null;
	}

	/**
	 * Puts the static state back as it was before the MIDlet ran.
	 */
	public static void cleanup() {
		PADDING = 2;
		INDENT = 3;
		ITEM_SPACING = 10;
		VIEWPORT_HEIGHT = ChatCanvas.panelHeight - (PADDING * 2);
		VIEWPORT_WIDTH = ChatCanvas.screenWidth - (PADDING * 2);
		GAP = 4;
		topIndex = 0;
		lastDrawMode = 0;
		minRowHeight = 12;
		rowHeight = 0;
		needsRedraw = false;
		// items becomes null, so a new RosterList must be built before any other list method runs.
		items = null;
		cursor = 0;
	}
}
