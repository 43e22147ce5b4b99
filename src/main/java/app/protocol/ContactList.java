package app.protocol;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Flat, row-per-item view of the roster: a group row (type 0) is followed directly by its buddy
 * rows (type 1), and header rows use other types (3 is the chat rooms header). Scroll and
 * selection state is static, so every instance shares one list.
 */
public class ContactList
{

	private ChatCanvas owner;

	public static int rowHeight;
	public static int padding = 2;
	public static int indent = 3;
	public static int maxRows = 10;
	/**
	 * Computed when the class loads and again when a list is built, from ChatCanvas sizes, so
	 * later changes to ChatCanvas.listHeight or screenWidth are not picked up.
	 */
	public static int listHeight = ChatCanvas.listHeight - (2*padding);
	public static int listWidth = ChatCanvas.screenWidth - (2*padding);
	public static int iconGap = 4;

	/**
	 * Index of the last row that fits on screen below scrollIndex; set by ensureVisible and the
	 * paging methods.
	 */
	public int lastVisibleIndex = 0;
	public static int scrollIndex = 0;
	// direction of the last paint 0 = down 1 = up
	private static int scrollState = 0;
	private static int iconSize = 12;
	private static Vector items;
	private static int selectedIndex;

	/**
	 * When set, the next paint keeps the downward direction and then clears the flag.
	 */
	private static boolean dirty = false;

	public ContactList( ChatCanvas owner )
	{
		this.owner = owner;
		items = new Vector();
		selectedIndex = 0;
		listHeight = ChatCanvas.listHeight - (2*padding);
		listWidth = ChatCanvas.screenWidth - (2*padding);
		// Row height is text height plus 6, raised to at least iconSize+1 (13) so a 12 pixel icon
		// always fits.
		rowHeight = this.owner.textHeight+6;
		if( rowHeight < iconSize+1 ) rowHeight = iconSize+1;
		// Index 0 always holds an empty root holder, so the list is never empty and getGroups
		// starts at 1.
		items.addElement( new UnionHolder() ); // empty root
		if( ChatCanvas.mailUrl != null )
			items.addElement( new UnionHolder( "Mail" ) );
	}

	public void setDirty( boolean val )
	{
		dirty = val;
	}

	public int getSize()
	{
		return items.size();
	}

	public void scrollToBottom()
	{
	
		// Starts at the last row; if that row is a hidden buddy, it steps back to the first row
		// that is not a buddy.
		synchronized( items )
		{
			// size is always at least 1
			int index = items.size()-1;
			if( getItem(index).getType()==1 )
				if( getItem(index).asContact().getHidden() == 1 )
					while( getItem(index).getType()==1 )
						index--;
			lastVisibleIndex = index;
			selectedIndex = index;
			// Walks upward one rowHeight per visible row until the list height is used up; the row
			// after the last one reached becomes the top.
			int j = listHeight;
			while( j >= 0 && index >= 0 )
			{
				if( getItem(index).getType()==1 )
					if( getItem(index).asContact().getHidden() == 1 )
						while( getItem(index).getType() == 1 )
							index--;
				j -= rowHeight;
				index--;
			}
			scrollIndex = index+1;
		}
	
	}

	public void pageDown()
	{
		synchronized( items )
		{
			// On the first press the selection only jumps to the bottom visible row; a second
			// press scrolls a full page.
			if( getSelectedIndex() != lastVisibleIndex )
				selectedIndex = lastVisibleIndex;
			else
			{
				scrollIndex = lastVisibleIndex;
				int j = 0;
				int k = lastVisibleIndex;
				while( j < listHeight && k <= items.size() - 1 )
				{
					j += rowHeight;
					// A collapsed group uses one row for itself and jumps past its children in
					// this count.
					if( getItem( k ).getType() == 0 )
						if( getItem( k ).asGroup().isCollapsed() )
							k += getItem( k ).asGroup().getChildCount();
					k++;
				}
				// Fewer rows than a page remain below, so it snaps to the end of the list instead
				// of scrolling part of a page.
				if( j < listHeight )
				{
					scrollToBottom();
				}
				else
				{
					lastVisibleIndex = k-1;
					selectedIndex = k-1;
				}
			}
		}
	}

	public void scrollToTop()
	{
		// list is never empty
		synchronized( items )
		{
			scrollIndex = 0;
			selectedIndex = 0;
			ensureVisible( scrollIndex );
		}
	}

	public void pageUp()
	{
		synchronized( items )
		{
			// Same two-step behaviour as pageDown: first press selects the top row, second press
			// scrolls up a page.
			if( getSelectedIndex() != scrollIndex )
				selectedIndex = scrollIndex;
			else
			{
				lastVisibleIndex = scrollIndex;
				int j = listHeight;
				int k = scrollIndex;
				while( j >= 0 && k >= 0 )
				{
					// Hidden buddies take no space, so only visible rows reduce the remaining
					// height.
					if( getItem( k ).getType()==1 )
					{
						if( getItem( k ).asContact().getHidden() != 1 )
							j -= rowHeight;
					}
					else
						j -= rowHeight;
					k--;
				}
				if( j >= 0 )
				{
					scrollToTop();
				}
				else
				{
					scrollIndex = k+1;
					selectedIndex = k+1;
				}
			}
		}
	}

	public void moveDown()
	{
		synchronized( items )
		{
			// if selected is at bottom
			if( getSelectedIndex() >= lastVisibleIndex )
			{
				if( nextIndex( lastVisibleIndex ) == lastVisibleIndex )
				{
					scrollToTop();
					return;
				}
				scrollIndex = nextIndex( scrollIndex );
			}
			selectedIndex = nextIndex( getSelectedIndex() );
			// adjust focus
			ensureVisible( scrollIndex );
		}
	}

	public void moveUp()
	{
		synchronized( items )
		{
			// Row 0 is the root, so moving up from it wraps to the bottom.
			if( getSelectedIndex() > 0 )
			{
				if( getSelectedIndex() == scrollIndex )
				{
					scrollIndex = previousIndex( scrollIndex );
					selectedIndex = scrollIndex;
					setDirty( true );
				}
				else
				{
					selectedIndex = previousIndex( getSelectedIndex() );
				}
				ensureVisible( scrollIndex );
			}
			// if selected index is at top then roll to bottom
			else
			{
				// roll around at top to bottom
				scrollToBottom();
			}
		}
	}

	/**
	 * Indices past the end just step back by one so a stale index can be pulled back into range
	 * after a removal.
	 */
	public int previousIndex( int index )
	{
		synchronized( items )
		{
			// if beyond size then decrement one
			if( index > items.size() - 1 )
			{
				return index - 1;
			}
			// if previous is buddy
			if( getItem( index - 1 ).getType() == 1 )
			{
				// skip all hidden children
				while( getItem( index - 1 ).getType()==1 &&
					getItem( index - 1 ).asContact().getHidden() == 1 )
				{
					index--;
				}
			}
			// if current is the chat rooms header
			else if( getItem( index ).getType()==3 )
			{
				return index;
			}
			return index - 1;
		}
	}

	/**
	 * Returns the next visible index, skipping hidden buddies; if only hidden rows remain it
	 * returns the index passed in, so callers can tell the end has been reached.
	 */
	public int nextIndex( int index )
	{
		synchronized( items )
		{
			// if not beyond size
			if( index + 1 <= items.size() - 1 )
			{
				int startIndex = index;
				// if buddy following
				if( getItem( index + 1 ).getType() == 1 )
				{
					// while hidden buddy but not at end
					while( index + 1 <= items.size() - 1 &&
						getItem( index + 1 ).getType() == 1 &&
						getItem( index + 1 ).asContact().getHidden() == 1 )
					{
						index++;
					}
				}
				// if beyond size then
				if( index + 1 > items.size() - 1 )
				{
					// beyond end of list
					return startIndex;
				}
				return index + 1;
			}
			return index;
		}
	}

	// if the list shrinks then index could become greater than size
	public int adjustIndex( int index )
	{
		synchronized( items )
		{
			// Any index past the last row is moved back one visible step.
			if( index > items.size() - 1 )
				return previousIndex( index );
			return index;
		}
	}

	/**
	 * Removes one holder and shifts the scroll and selection indices so they keep pointing at the
	 * same rows.
	 */
	public void removeItem( UnionHolder item )
	{
		synchronized( items )
		{
			int idx = indexOfItem( item );
					
			// set parent count of items attached to this group
			if( item.getType() == 1 )
			{
				// Finds the buddy's group through a probe holder that carries the group id and
				// updates that group's child count before the row goes away.
				getItem(indexOfItem( new UnionHolder( new ContactGroup( "", item.asContact().getGroupId(), false, 0) ) )).asGroup().adjustChildCount( 1, 1 );
			}

			items.removeElementAt( idx );

			// move single index here and adjust against size prior to painting
			if( idx < scrollIndex )
				scrollIndex = previousIndex( scrollIndex );
			if( idx < getSelectedIndex() )
				selectedIndex = previousIndex( getSelectedIndex() );
	
			// in case removing one after current selection
			selectedIndex = adjustIndex( getSelectedIndex() );

			ensureVisible( scrollIndex );
		}
	}

	/**
	 * Groups are placed in case-insensitive label order. Buddies go under their group: online
	 * buddies first by name, then offline ones (status 99) by name. With keepSelection the new row
	 * becomes both the top and the selected row.
	 */
	public void insertItem( UnionHolder item, boolean keepSelection, boolean groupCollapsed )
	{
		synchronized( items )
		{
			int idx = 0;
			// if its a group then put it in alpha order among the groups
			if( item.getType() == 0 )
			{
			
				// Stops at the first group whose label sorts at or after the new label; if none
				// does, the group is added at the end.
				while( idx < items.size() )
				{
					if( getItem( idx ).getType() == 0 )
					{
						// want to put new one before what we are comparing to
						if( getItem( idx ).asGroup().getName().toLowerCase().compareTo( item.asGroup().getName().toLowerCase() ) >= 0 )
							break;
					}
					idx++;
				}
			}
			// if its a buddy then skip to its folder
			else if( item.getType() == 1 )
			{
				while( idx < items.size() )
				{
					if( getItem( idx ).getType() == 0 )
					{
						if( getItem( idx ).asGroup().getId() == item.asContact().getGroupId() )
						{
							int groupIndex = idx;
							getItem( groupIndex ).asGroup().adjustChildCount( 0, 1 );
							// groupCollapsed false expands the group and marks its children, so the
							// group row is repainted from scratch.
							if( !groupCollapsed )
								getItem( groupIndex ).asGroup().setCollapsed( false );
							// The first child goes right after the group row, so no name ordering
							// is needed.
							if( getItem( groupIndex ).asGroup().getChildCount() == 1 )
							{
								idx++;
								break;
							}
							idx++;
							// coming from user action expand and everything gets invalidated
							if( !groupCollapsed )
								markChildren( 0, idx );
							// if buddy is not offline then alpha by name
							if( item.asContact().getStatus() != 99 )
							{
								while( idx <= items.size()-1 && getItem( idx ).getType()==1 && getItem( idx ).asContact().getStatus() != 99 && getItem( idx ).asContact().getDisplayName().toLowerCase().compareTo( item.asContact().getDisplayName().toLowerCase())<0 )
								{
									idx++;
								}
									
							}
							// alpha by name
							else // offline buddy goes after all online buddies
							{
								// An offline buddy skips past all online buddies first, then finds
								// its place by name among the offline ones.
								while( idx <= items.size()-1 && getItem( idx ).getType()==1 && getItem( idx ).asContact().getStatus() != 99 )
								{
									idx++;
								}

								while( idx <= items.size() - 1 && getItem( idx ).getType()==1 && getItem( idx ).asContact().getDisplayName().toLowerCase().compareTo( item.asContact().getDisplayName().toLowerCase())<0 )
								{
									idx++;
								}
							}
							break;
						}
					}
					idx++;
				}
			}
			items.insertElementAt( item, idx );

			if( !keepSelection )
			{
				// The new row was inserted at or above these indices, so they move down one to
				// keep the same rows on screen.
				if( idx <= scrollIndex )
					scrollIndex = nextIndex( scrollIndex );
				if( idx <= getSelectedIndex() )
					selectedIndex = nextIndex( getSelectedIndex() );
				ensureVisible( scrollIndex );
				// if lastVisibleIndex is below selected then scroll one more
				if( lastVisibleIndex < getSelectedIndex() )
				{
					scrollIndex = nextIndex( scrollIndex );
					ensureVisible( scrollIndex );
				}
			}
			else
			{
				scrollIndex = idx;
				selectedIndex = idx;
				ensureVisible( scrollIndex );
				dirty = true;
			}
		}
	}

	public void selectIndex( int index )
	{
		synchronized( items )
		{
			scrollIndex = index;
			selectedIndex = index;
			ensureVisible( scrollIndex );
			dirty = true;
		}
	}

	// ensure that the maximum number of items are displayed
	public boolean ensureVisible( int fromIndex )
	{
		synchronized( items )
		{
			int index = fromIndex;
			int space = listHeight;
			while( space > 0 && index <= items.size() - 1 )
			{
				if( getItem( index ).getType() == 0 )
				{
					if( getItem( index ).asGroup().getChildCount() > 0 && getItem( index ).asGroup().isCollapsed() )
					{
						// When a collapsed group's children reach the end of the list, the group
						// row is counted and the walk stops.
						if( index + getItem( index ).asGroup().getChildCount() == items.size() - 1 )
						{
							index++;
							space -= rowHeight;
							break;
						}
						else if( space - rowHeight > 0 )
						{
							index += getItem( index ).asGroup().getChildCount();
						}
					}
				}
				index++;
				space -= rowHeight;
			}
			lastVisibleIndex = index - 1;
			if( space > 0 )
			{
				// set flag to repaint
				dirty = true;
				return true;
			}
			return false;
		}
	}

	/**
	 * The new name can change where the group sorts, so the group and its children are taken out
	 * and inserted again in order.
	 */
	public void renameItem( String name )
	{
		synchronized( items )
		{
			owner.currentGroup.setName( name );
			// index may change order by adding and removing holders to update ui
			int groupIndex = indexOfItem( new UnionHolder( owner.currentGroup ) );
			Vector children = new Vector();
			if( owner.currentGroup.getChildCount() > 0 )
			{
				// Buddy rows are copied into fresh holders before they are removed, because
				// removal shifts the indices.
				for( int i = groupIndex+1; i <= groupIndex + owner.currentGroup.getChildCount(); i++ )
				{
					children.addElement( new UnionHolder( getItem( i ).asContact() ) );
				}
				// Removes from the bottom up so the indices still to be removed stay valid.
				for( int i = groupIndex + owner.currentGroup.getChildCount(); i > groupIndex; i-- )
				{
					removeItem( getItem( i ) );
				}
			}
			removeItem( new UnionHolder( owner.currentGroup ) );
			insertItem( new UnionHolder( owner.currentGroup ), true, owner.currentGroup.isCollapsed() );
			for( int i = 0; i < children.size(); i++ )
			{
				insertItem( (UnionHolder)children.elementAt( i ), true, owner.currentGroup.isCollapsed() );
			}
			selectIndex( indexOfItem( new UnionHolder( owner.currentGroup ) ) );

			UnionHolder g = null;
		}
	}

	// update particular type buddy on list (parent buddy or children)
	public void updateStatus( int contactId, int mig33Status, int msnStatus, int yahooStatus, int aimStatus )
	{
		synchronized( items )
		{
			UnionHolder g = null;
			for( int i = 0; i < items.size(); i++ )
			{
				if( getItem( i ).getType() == 1 )
				{
					if( getItem( i ).asContact().getBuddyId() == contactId )
					{
						boolean wasSelected = false;
						Buddy buddy = getItem( i ).asContact();

						if( mig33Status != -1 )
						{
							buddy.setAttribute( 58, mig33Status+"" );
						}
						if( msnStatus != -1 )
						{
							buddy.setAttribute( 60, msnStatus+"" );
						}
						if( yahooStatus != -1 )
						{
							buddy.setAttribute( 76, yahooStatus+"" );
						}
						if( aimStatus != -1 )
						{
							buddy.setAttribute( 78, aimStatus+"" );
						}
						
						int primaryStatus = 99;
						// assembly default status
						if( buddy.getUsername() != null && buddy.getMig33Status() != 99 )
						{
							primaryStatus = buddy.getMig33Status();
						}
						else if( buddy.getMsnId() != null && buddy.getMsnStatus() != 99 )
						{
							primaryStatus = buddy.getMsnStatus();
						}
						else if( buddy.getYahooId() != null && buddy.getYahooStatus() != 99 )
						{
							primaryStatus = buddy.getYahooStatus();
						}
						else if( buddy.getAimId() != null && buddy.getAimStatus() != 99 )
						{
							primaryStatus = buddy.getAimStatus();
						}
						else if( buddy.getUsername() != null )
						{
							primaryStatus = buddy.getMig33Status();
						}
						else if( buddy.getMsnId() != null )
						{
							primaryStatus = buddy.getMsnStatus();
						}
						else if( buddy.getYahooId() != null )
						{
							primaryStatus = buddy.getYahooStatus();
						}
						else if( buddy.getAimId() != null )
						{
							primaryStatus = buddy.getAimStatus();
						}

						owner.moveRosterSelection( contactId, primaryStatus );

						buddy.setAttribute( 69, primaryStatus+"" );

						// The check is done before removal, because removal shifts the indices.
						if( i == getSelectedIndex() )
							wasSelected = true;

						// if buddy is no longer on any aliased list than just remove
						// from display otherwise update it
						if( buddy.getAlias() == null &&
							buddy.getUsername() == null &&
							primaryStatus == 99 &&
							( buddy.getMsnId() != null ||
							buddy.getYahooId() != null ||
							buddy.getAimId() != null ) &&
							!ChatCanvas.showOffline )
						{
							removeItem( getItem( i ) );
						}
						else
						{
							// need to remove and insert due to alpha order change
							removeItem( getItem( i ) );
							insertItem( new UnionHolder( buddy ), wasSelected, buddy.getHidden() == 1 );
						}
						break;
					}
				}
			}
		}
	}

	/**
	 * Rebuilds the same fixed rows the constructor creates. Scroll and selection indices are left
	 * unchanged.
	 */
	public void reset()
	{
		synchronized( items )
		{
			items.removeAllElements();
			items.addElement( new UnionHolder() );
			if( ChatCanvas.mailUrl != null )
				items.addElement( new UnionHolder( "Mail" ) );
		}
	}

	/**
	 * Sets attribute 70 on the row at startIndex and on each buddy row after it, stopping at the
	 * next row that is not a buddy. Nothing is written when startIndex is past the end or not a
	 * buddy, as for an empty group.
	 */
	public void markChildren( int hidden, int startIndex )
	{
		synchronized( items )
		{
			while( (startIndex <= items.size()-1) && getItem( startIndex ).getType() == 1 )
			{
				getItem( startIndex ).asContact().setAttribute( 70, hidden+"" );
				startIndex++;
			}
		}
	}

	// refresh buddies of the given protocol type
	public void refreshByType( int type, boolean showOffline )
	{
		synchronized( items )
		{
			// Matches are gathered first, because the remove and insert calls below reorder the
			// list.
			Vector refresh = new Vector();
			int i = 0;
			while( i < items.size() )
			{
				if( getItem( i ).getType() == 1 )
				{
					if( type == 1 )
					{
						if( getItem( i ).asContact().getMsnId() != null )
							refresh.addElement( getItem( i ) );
					}
					else if( type == 2 )
					{
						if( getItem( i ).asContact().getYahooId() != null )
							refresh.addElement( getItem( i ) );
					}
					else if( type == 3 )
					{
						if( getItem( i ).asContact().getAimId() != null )
							refresh.addElement( getItem( i ) );
					}
				}
				i++;
			}

			UnionHolder holder = null;
			int statusAttribute = 0; // status attribute of the protocol to reset
			// noOtherIm is 1 when this buddy has no id on the other two networks; it is worked out
			// again for each buddy.
			int noOtherIm = 0;
			for( int j = 0; j < refresh.size(); j++ )
			{
				holder = (UnionHolder)refresh.elementAt( j );
				noOtherIm = 0;
				if( type == 1 )
				{
					statusAttribute = 60;
					if( holder.asContact().getAimId() == null && holder.asContact().getYahooId() == null )
							noOtherIm = 1;
				}
				else if( type == 2 )
				{
					statusAttribute = 76;
					if( holder.asContact().getAimId() == null && holder.asContact().getMsnId() == null )
							noOtherIm = 1;
				}
				else if( type == 3 )
				{
					statusAttribute = 78;
					if( holder.asContact().getYahooId() == null && holder.asContact().getMsnId() == null )
							noOtherIm = 1;
				}

				holder.asContact().setAttribute( statusAttribute, 99+"" );

				if( holder.asContact().getUsername() == null && holder.asContact().getAlias() == null && noOtherIm == 1 ) // dont have an alias anymore remove from uimanager
				{
					removeItem( holder );
				}
				else
				{
					// assume no mig status
					removeItem( holder );
					holder.asContact().setAttribute( 69, 99+"" );
					if( holder.asContact().getUsername() != null )
						holder.asContact().setAttribute( 69, holder.asContact().getMig33Status()+"" );
					if( holder.asContact().getMsnId() != null && holder.asContact().getStatus() == 99 )
						holder.asContact().setAttribute( 69, holder.asContact().getMsnStatus()+"" );
					if( holder.asContact().getYahooId() != null && holder.asContact().getStatus() == 99 )
						holder.asContact().setAttribute( 69, holder.asContact().getYahooStatus()+"" );
					if( holder.asContact().getAimId() != null && holder.asContact().getStatus() == 99 )
						holder.asContact().setAttribute( 69, holder.asContact().getAimStatus()+"" );
					insertItem( holder, false, holder.asContact().getHidden() == 1 );
				}
			}

			holder = null;
			// reset selection
			selectedIndex = 0;
			scrollIndex = 0;
			ensureVisible( 0 );
		}
	}

	public int indexOfBuddy( int buddyId )
	{
		synchronized( items )
		{
			int idx = -1;
			for( int i = 0; i < items.size(); i++ )
			{
				if( getItem( i ).getType() == 1 )
				{
					if( getItem( i ).asContact().getBuddyId() == buddyId )
						return i;
				}
			}
			return idx;
		}
	}
	// pass in group id and return index in uimanager 
	public int indexOfGroup( int groupId )
	{
		synchronized( items )
		{
			int idx = -1;
			for( int i = 0; i < items.size(); i++ )
			{
				if( getItem( i ).getType() == 0 )
				{
					if( getItem( i ).asGroup().getId() == groupId )
						return i;
				}
			}
			return idx;
		}
	}

	// pass in group or buddy and return index in uimanager 
	public int indexOfItem( UnionHolder item )
	{
		synchronized( items )
		{
			int i = 0;
			int idx = -1;
			while( i < items.size() )
			{
				// if it's a group
				if( getItem( i ).getType() == 0 )
				{
					// hunting for a buddy
					if( item.getType() == 1 )
					{
						// this group matched
						if( getItem( i ).asGroup().getId() == item.asContact().getGroupId() )
						{
							i++;
							// at the first child
							while( getItem( i ).getType() == 1 ) // we have children to find this among
							{
								if( getItem( i ).asContact().getBuddyId() == item.asContact().getBuddyId() )
									return i;
								i++;
							}
						}
					}
					// hunting for a group
					else
					{
						if( item.getType() == 0 )
						{
							if( getItem( i ).asGroup().getId() == item.asGroup().getId() )
								return i;
						}
					}
				}
				i++;
			}
			return i;
		}
	}

	public int getSelectedIndex()
	{
		return selectedIndex;
	}

	public Vector getGroups()
	{
		synchronized( items )
		{
			Vector groups = new Vector();
			int i = 1; // skip base group
			while( i < items.size() )
			{
				if( getItem( i ).getType() == 0 )
					groups.addElement( getItem( i ).asGroup() );
				i++;
			}
			return groups;
		}
	}

	public UnionHolder getItem( int index )
	{
		return (UnionHolder)items.elementAt( index );
	}

	public void toggleGroup( boolean collapse, int idx )
	{
		synchronized( items )
		{
			// Uses selectedIndex for the group row and idx for the children, so the two must refer
			// to the same group.
			getItem( selectedIndex ).asGroup().setCollapsed( collapse );
			markChildren( collapse?1:0, idx+1 );
			ensureVisible( scrollIndex );
		}
	}

	/**
	 * Draws downward from scrollIndex, or upward from lastVisibleIndex when the last step scrolled down
	 * past the bottom. The direction is kept in scrollState until a dirty repaint resets it.
	 */
	public void paint( Graphics g )
	{
		synchronized( items )
		{
			int dir = 0; // 0 = down 1 = up

			int x = padding;
			int y = ChatCanvas.headerHeight + padding + 2;

			g.drawRGB( ChatCanvas.getIconPixels( 52 ),0,iconSize,x+(listWidth/2),y+(listHeight/2),iconSize,iconSize,true );

			// determine direction
			// if dirty just clear dirty flag
			if( dirty )
			{
				dirty = false;
			}
			else if( scrollIndex != lastVisibleIndex )
			{
				if( getSelectedIndex() == lastVisibleIndex )
				{
					int j = listHeight;
					int k = scrollIndex;
					// Counts the rows from scrollIndex to lastVisibleIndex. If they run past listHeight,
					// the bottom row is only partly shown, so the list is drawn upward from it.
					while( j > 0 && k <= lastVisibleIndex )
					{
						if( getItem( k ).getType() == 0 )
							if( ( getItem( k ).asGroup().getChildCount() > 0 ) &&
								(getItem( k ).asGroup().isCollapsed() ) )
								k += getItem( k ).asGroup().getChildCount();
						j -= rowHeight;
						k++;
					}
					dir = j > 0 ? 0 : 1;
				}
				else if( getSelectedIndex() == scrollIndex )
				{
					// line up next row at top of list
				}
				else
				{
					dir = scrollState == 0 ? 0 : 1;
				}
			}
			scrollState = dir;

			// partial down needs to start from the top of the last line
			int j = dir == 0 ? 0 : listHeight - padding - 2;
			int k = dir == 0 ? scrollIndex : lastVisibleIndex;

			// going down
			if( dir == 0 )
			{
				while( j < listHeight && k <= items.size()-1 )
				{
					if( getItem( k ).getType() == 0 )
					{
						paintGroup( x, y + j, ( k == getSelectedIndex() ), getItem( k ).asGroup().getName(), getItem( k ).asGroup().isCollapsed(), g );
						if( getItem( k ).asGroup().getChildCount() > 0 )
							if( getItem( k ).asGroup().isCollapsed() )
								k += getItem( k ).asGroup().getChildCount();
					}
					else if( getItem( k ).getType() == 1 )
					{
						Buddy buddy = getItem( k ).asContact();

						// The label follows the same network order as updateStatus: first a
						// connected network, then the first id present.
						String serviceName = "mig33";
						// if mig is not available (buddy or addr) then loop thru remaining addrs
						if( buddy.getUsername() == null || buddy.getMig33Status() == 99 )
						{
							if( buddy.getMsnId() != null && buddy.getMsnStatus() != 99 )
								serviceName = "MSN";
							else if( buddy.getYahooId() != null && buddy.getYahooStatus() != 99 )
								serviceName = "Yahoo!";
							else if( buddy.getAimId() != null && buddy.getAimStatus() != 99 )
								serviceName = "AIM";
							else // buddy is offline so just set status line to an available alias
								if( buddy.getUsername() == null )
								{
									if( buddy.getMsnId() != null )
										serviceName = "MSN";
									else if( buddy.getYahooId() != null )
										serviceName = "Yahoo!";
									else if( buddy.getAimId() != null )
										serviceName = "AIM";
								}
						}
						
						paintBuddy( x, y + j, ( k == getSelectedIndex() ), buddy.getDisplayName(), buddy.getStatus(), g, serviceName );
					}
					else
						paintHeader( x, y + j, ( k == getSelectedIndex() ), getItem( k ).getType(), g );

					j += rowHeight;
					k++;
				}

				// paint arrow down possible
				if( j > listHeight || k <= items.size()-1 )
				{
					ChatCanvas.drawArrowDown( g, x+listWidth-(iconSize-2), y+listHeight-(iconSize/2)-2 );
				}

				// paint arrow up possible
				if( scrollIndex != 0 )
				{
					ChatCanvas.drawArrowUp( g, x+listWidth-(iconSize/2), y+2 );
				}
			}
			// going up
			else
			{
				while( j > 0 && k >= 0 )
				{
					if( getItem( k ).getType() == 0 )
					{
						paintGroup( x, y + j - rowHeight, ( k == getSelectedIndex() ), getItem( k ).asGroup().getName(), getItem( k ).asGroup().isCollapsed(), g );
						j -= rowHeight;
					}
					else if( getItem( k ).getType() == 1 )
					{
						// need to draw scroll indicator even if buddy is hidden
						Buddy buddy = getItem( k ).asContact();

						String serviceName = "mig33";
						// if mig is not available (buddy or addr) then loop thru remaining addrs
						if( buddy.getUsername() == null || buddy.getMig33Status() == 99 )
						{
							if( buddy.getMsnId() != null && buddy.getMsnStatus() != 99 )
								serviceName = "MSN";
							else if( buddy.getYahooId() != null && buddy.getYahooStatus() != 99 )
								serviceName = "Yahoo!";
							else if( buddy.getAimId() != null && buddy.getAimStatus() != 99 )
								serviceName = "AIM";
							else // buddy is offline so just set status line to an available alias
								if( buddy.getUsername() == null )
								{
									if( buddy.getMsnId() != null )
										serviceName = "MSN";
									else if( buddy.getYahooId() != null )
										serviceName = "Yahoo!";
									else if( buddy.getAimId() != null )
										serviceName = "AIM";
								}
						}
						// Hidden buddies take no row when drawing upward; the scroll indicator is
						// still worked out for them.
						if( buddy.getHidden() == 0 )
						{
							paintBuddy( x, y + j - rowHeight, ( k == getSelectedIndex() ), buddy.getDisplayName(), buddy.getStatus(), g, serviceName );
							j -= rowHeight;
						}
						buddy = null;
					}
					else
					{
						paintHeader( x, y + j - rowHeight, ( k == getSelectedIndex() ), getItem( k ).getType(), g );
						j -= rowHeight;
					}
					k--;
				}

				if( j <= 0 )
				{
					ChatCanvas.drawArrowUp( g, x+listWidth-(iconSize-2), y+2 );
				}

				// A down arrow is drawn unless lastVisibleIndex is the last row, counting the children
				// of a collapsed group as part of it.
				if( lastVisibleIndex + 1 <= items.size() - 1 ) //  full lines below focus left
				{
					if( getItem( lastVisibleIndex + 1 ).getType() == 0 )
						ChatCanvas.drawArrowDown( g, x+listWidth-(iconSize-2), y+listHeight-(iconSize/2)-2 );
					else if( getItem( lastVisibleIndex ).getType() == 1 )
					{
						ChatCanvas.drawArrowDown( g, x+listWidth-(iconSize-2), y+listHeight-(iconSize/2)-2 );
					}
					else if( !getItem( lastVisibleIndex ).asGroup().isCollapsed() )
						ChatCanvas.drawArrowDown( g, x+listWidth-(iconSize-2), y+listHeight-(iconSize/2)-2 );
					else if( getItem( lastVisibleIndex ).asGroup().getChildCount() + lastVisibleIndex != items.size()-1 )
					{
						ChatCanvas.drawArrowDown( g, x+listWidth-(iconSize-2), y+listHeight-(iconSize/2)-2 );
					}
				}
			}
		}
	}

	public void paintHeader( int x, int y, boolean focus, int type, Graphics g )
	{
		Font f = Font.getFont( Font.FACE_PROPORTIONAL, focus ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL );
		g.setFont( f );
		int fHeight = ChatCanvas.getFontHeight( g );

		// Any type other than 3 is drawn as the mail header, showing mailCount.
		String label = type == 3 ? "Chat Rooms" : "Mail ("+ChatCanvas.mailCount+")";
		int maxWidth = listWidth - (2*indent) - iconSize - 4;

		// draw label
		label = ChatCanvas.truncateText( label, maxWidth, g );

		if( focus )
		{
			g.setColor( 242, 245, 251 );
			g.fillRect( x+(2*indent)+iconSize, y+1, g.getFont().stringWidth( label )+3, rowHeight-2 );
			g.setColor( 51, 85, 153 );
			g.drawRect( x+(2*indent)+iconSize, y+1, g.getFont().stringWidth( label )+3, rowHeight-2 );
		}

		g.setColor( 0, 0, 0 );
		g.drawString( label, x+(2*indent)+iconSize+2, y+(rowHeight/2)-(fHeight/2), Graphics.LEFT|Graphics.TOP );

		g.drawRGB( ChatCanvas.getIconPixels( type == 3?0:( ChatCanvas.mailCount > 0? 50:51 ) ),0,iconSize,x+indent,y+(rowHeight/2)-(iconSize/2),iconSize,iconSize,true );
	}

	public void paintGroup( int x, int y, boolean focus, String label, boolean collapsed, Graphics g )
	{
		Font f = Font.getFont( Font.FACE_PROPORTIONAL, focus ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL );
		g.setFont( f );
		int fHeight = ChatCanvas.getFontHeight( g );

		// The right margin is 10 when there is a label and 4 when it is null.
		int maxWidth = listWidth - (2*indent) - iconSize - (label!=null?10:4);

		// draw label
		label = ChatCanvas.truncateText( label, maxWidth, g );

		if( focus )
		{
			g.setColor( 242, 245, 251 );
			g.fillRect( x+(2*indent)+iconSize, y+1, g.getFont().stringWidth( label )+3, rowHeight-2 );
			g.setColor( 51, 85, 153 );
			g.drawRect( x+(2*indent)+iconSize, y+1, g.getFont().stringWidth( label )+3, rowHeight-2 );
		}

		g.setColor( 51, 85, 153 );
		g.drawString( label, x+(2*indent)+iconSize+2, y+(rowHeight/2)-(fHeight/2), Graphics.LEFT|Graphics.TOP );

		g.drawRGB( collapsed ? ChatCanvas.getIconPixels( 6 ) : ChatCanvas.getIconPixels( 5 ), 0, iconSize, x+indent, y+(rowHeight/2)-(iconSize/2), iconSize, iconSize, true );
	}

	public void paintBuddy( int x, int y, boolean focus, String label, int status, Graphics g, String serviceName )
	{
		Font f = Font.getFont( Font.FACE_PROPORTIONAL, focus ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL );
		g.setFont( f );

		int maxWidth = listWidth-iconSize-(3*iconGap)-10;

		// draw label
		label = ChatCanvas.truncateText( label, maxWidth, g );

		if( focus )
		{
			g.setColor( 242, 245, 251 );
			g.fillRect( x+(3*iconGap)+iconSize, y+1, g.getFont().stringWidth( label )+3, rowHeight-2 );
			g.setColor( 51, 85, 153 );
			g.drawRect( x+(3*iconGap)+iconSize, y+1, g.getFont().stringWidth( label )+3, rowHeight-2 );
		}

		// draw individual status icon
		if( status == 1 )
			g.drawRGB( serviceName.equals( "mig33" ) ? ChatCanvas.getIconPixels( 10 ) : ( serviceName.equals( "MSN" ) ? ChatCanvas.getIconPixels( 15 ) : ( serviceName.equals( "Yahoo!" ) ? ChatCanvas.getIconPixels( 30 ) : ChatCanvas.getIconPixels( 35 ) ) ),0,iconSize,x+(2*iconGap),y+(rowHeight/2)-(iconSize/2),iconSize,iconSize,true );
		else if( status == 4 )
			g.drawRGB( serviceName.equals( "mig33" ) ? ChatCanvas.getIconPixels( 11 ) : ( serviceName.equals( "MSN" ) ? ChatCanvas.getIconPixels( 16 ) : ( serviceName.equals( "Yahoo!" ) ? ChatCanvas.getIconPixels( 31 ) : ChatCanvas.getIconPixels( 36 ) ) ),0,iconSize,x+(2*iconGap),y+(rowHeight/2)-(iconSize/2),iconSize,iconSize,true );
		else if( status == 3 )
			g.drawRGB( serviceName.equals( "mig33" ) ? ChatCanvas.getIconPixels( 12 ) : ( serviceName.equals( "MSN" ) ? ChatCanvas.getIconPixels( 17 ) : ( serviceName.equals( "Yahoo!" ) ? ChatCanvas.getIconPixels( 32 ) : ChatCanvas.getIconPixels( 37 ) ) ),0,iconSize,x+(2*iconGap),y+(rowHeight/2)-(iconSize/2),iconSize,iconSize,true );
		else if( status == 99 )
			g.drawRGB( serviceName.equals( "mig33" ) ? ChatCanvas.getIconPixels( 14 ) : ( serviceName.equals( "MSN" ) ? ChatCanvas.getIconPixels( 19 ) : ( serviceName.equals( "Yahoo!" ) ? ChatCanvas.getIconPixels( 34 ) : ChatCanvas.getIconPixels( 39 ) ) ),0,iconSize,x+(2*iconGap),y+(rowHeight/2)-(iconSize/2),iconSize,iconSize,true );

		g.setColor( 0, 0, 0 );
		g.drawString( label, x+(3*iconGap)+iconSize+2, y+(rowHeight/2)-(ChatCanvas.getFontHeight( g )/2), Graphics.LEFT|Graphics.TOP );
	}

	/**
	 * Puts the static state back as it was before the MIDlet ran.
	 */
	public static void cleanup()
	{
		rowHeight = 0;
		padding = 2;
		indent = 3;
		maxRows = 10;
		listHeight = ChatCanvas.listHeight - (2*padding);
		listWidth = ChatCanvas.screenWidth - (2*padding);
		iconGap = 4;
		scrollIndex = 0;
		scrollState = 0;
		iconSize = 12;
		items = null;
		selectedIndex = 0;
		dirty = false;
	}
}
