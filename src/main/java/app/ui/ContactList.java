/*
 * Keeps the buddy list as one flat, shared Vector of rows: a chat-room header, an optional mail
 * header, then group rows, each followed by its member contacts. It handles navigation,
 * incremental updates and painting of that list. The window is tracked by the static firstVisible
 * and selection and the per-instance lastVisible. Most mutators shift these and then call
 * ensureVisible to recompute lastVisible from firstVisible. Contacts in a collapsed group stay in
 * the vector with a collapsed flag, so the step and page methods pass over them, and paint draws
 * either down from firstVisible or up from lastVisible.
 */
package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ContactList {
    private MainScreen host;
    /**
     * Height of every row in pixels, set by the constructor from the host font height; every
     * scroll and paint calculation steps by this one value.
     */
    public static int rowHeight;
    public static int margin=2;
    public static int indent=3;
    public static int listPadding=10;
    /**
     * Fixed when the class loads and again when a list is built, so it reflects MainScreen's
     * content height and screen width at that moment and does not follow later changes.
     */
    public static int visibleHeight=MainScreen.contentHeight-margin-margin;
    /**
     * Like visibleHeight, taken from MainScreen.screenWidth at class load and again on
     * construction, minus margin on both sides; row labels are truncated against it.
     */
    public static int listWidth=MainScreen.screenWidth-margin-margin;
    public static int subIndent=4;
    /**
     * Last row inside the window; an instance field, while firstVisible and selection are static
     * and so shared by every instance.
     */
    public int lastVisible=0;
    /**
     * Index of the first row drawn in top-down mode. lastVisible is the last row of
     * the visible window, and firstVisible is the first.
     */
    public static int firstVisible=0;
    /**
     * Gravity of the previous paint, 0 for top-down and 1 for bottom-up, reused when the selection
     * moves strictly inside the window.
     */
    private static int lastMode=0;
    private static int iconWidth=12;    
    /**
     * When set, the next paint draws top-down from firstVisible and clears it; ensureVisible,
     * selectIndex, insertItem and moveUp set it.
     */
    private static boolean needsRedraw=false; 
    private static Vector items; //a vector of Payload objects containing either group, buddy, or chat room information
    /**
     * Row index of the highlighted item; removeItem and insertItem shift it when rows above it are
     * removed or added.
     */
    private static int selection;
    
    /**
     * Replaces the shared rows with just the header rows and selects row 0; firstVisible is not
     * changed here.
     */
    public ContactList (MainScreen host) {
        this.host=host;    
        // items is static, so constructing a new list discards the rows of any earlier one.
        items=new Vector();
        selection=0;
        visibleHeight=MainScreen.contentHeight-margin-margin;
        listWidth=MainScreen.screenWidth-margin-margin;
        
        //add the header rows for chat rooms and, if available, mail
        rowHeight=this.host.fontHeight+6;    
        
        // Keeps a row tall enough for a 12-pixel icon: a font height of 5 gives 11, raised to 13,
        // while a font height of 14 gives 20.
        if (rowHeight<iconWidth+1) rowHeight=iconWidth+1;
        // The no-argument Payload is row 0, which getGroups skips; the mail row is added only when
        // MainScreen.mailUrl is not null.
        items.addElement(new Payload());
        if (MainScreen.mailUrl!=null) items.addElement(new Payload("Mail"));        
    }

    public void setRedrawFlag(boolean redraw) {
        needsRedraw=redraw;    
    }
    
    public int getItemCount() { return items.size(); }
    
    /**
     * Puts the last shown row at the bottom of the window and selects it, then walks upward,
     * subtracting rowHeight per shown row, to find firstVisible.
     */
    public void scrollToBottom() {
        synchronized(items) {
                       
            //skip back over the hidden rows of a collapsed group at the bottom
            int lastRow=items.size()-1;
            // A hidden contact at the end means the tail is a collapsed group's members, so
            // lastRow walks back over the contact rows to that group's row, the last row actually
            // drawn.
            if (itemAt(lastRow).getKind()==1 && itemAt(lastRow).asContact().getCollapsedFlag()==1) {
                lastRow--;
 
                while(true) {
                    if (itemAt(lastRow).getKind()!=1) break;
                    lastRow--;                    
                } 
            }

            lastVisible=lastRow;       
            selection=lastRow; //select the last visible row
        
            int offset=visibleHeight;
            int i;
            
            // Example with visibleHeight 100, rowHeight 20 and plain rows ending at 9: offset
            // reaches 0 after row 5 and -20 after row 4, the check at row 3 stops the loop, and
            // firstVisible becomes 4.
            for(i=lastRow;i>=0;i--) {
                if (offset<0) break;
                
                //hidden rows of a collapsed group take no space
                if (itemAt(i).getKind()==1 && itemAt(i).asContact().getCollapsedFlag()==1) {
                    // A hidden member is passed over along with the other contact rows above it,
                    // so the walk lands on their group row, which is then counted once.
                    i--;
 
                    while(true) {
                        if (itemAt(i).getKind()!=1) break;
                        i--;                    
                    } 
                }
                                       
                 offset-=rowHeight;
            }
            
            firstVisible=i+1;
        }
    }

    /**
     * The first press only moves the selection to lastVisible; a second press, with the selection
     * already there, makes lastVisible the new top and walks down counting shown rows until
     * visibleHeight is filled.
     */
    public void pageDown() {
        synchronized(items) {
            if (getSelection()!=lastVisible) {
                selection=lastVisible;    
                return;    
            }
            
            // The old bottom row becomes the new top, so one row carries over between pages.
            firstVisible=lastVisible;
            int offset=0;
            int i;
            
            for(i=lastVisible;i<=items.size()-1;i++) {
                if (offset>=visibleHeight) break;
                    
                // A collapsed group's members take no space, so i jumps past them and the loop
                // increment lands on the row after the group.
                if (itemAt(i).getKind()==0 && itemAt(i).asGroup().isCollapsed()) {
                    i+=itemAt(i).asGroup().getMemberCount();
                }
                offset+=rowHeight; 
            }
            
            // If the remaining rows do not fill a page, scrollToBottom aligns the last row with
            // the bottom edge.
            if (offset>=visibleHeight) {
                lastVisible=i-1;
                selection=i-1; //i already incremented 1 so i-1 is the last selectable row    
            } else {
                scrollToBottom();    
            }
            
        }
    }
        
    /**
     * Selects row 0 at the top of the window; ensureVisible then recomputes lastVisible and sets
     * needsRedraw when the list is shorter than the window.
     */
    public void scrollToTop() {
        synchronized(items) {
            firstVisible=0;
           
            selection=firstVisible;
            ensureVisible(firstVisible); 
        }
    }

    /**
     * Mirror of pageDown: the first press selects firstVisible, and a second press makes it the
     * bottom row and walks upward until visibleHeight is used up.
     */
    public void pageUp() {
       synchronized(items) {
           if (getSelection()!=firstVisible) {
               selection=firstVisible;
               return;
           }
           // The old top row becomes the new bottom row, so one row carries over between pages.
           lastVisible=firstVisible;
           
           int offset=visibleHeight;
           int i;
           
           for(i=firstVisible;i>=0;i--) {
                if (offset<0) break;    
               
                // Hidden members are skipped by continue, so only shown rows use space; visible
                // contacts and every other kind of row each cost one rowHeight.
                if (itemAt(i).getKind()==1) {
                    if (itemAt(i).asContact().getCollapsedFlag()==1) {
                        continue;    
                    }
                    offset-=rowHeight;
                } else {
                    offset-=rowHeight;    
                }   
           }
                    
           // A non-negative offset means the walk passed row 0 with room left, so the top of the
           // list is shown instead.
           if (offset>=0) {
               scrollToTop();               
           } else {
               firstVisible=i+1;     //i already decremented 1 so i+1 is the first selectable row
               selection=i+1;
           }
        }
    }

    /**
     * Steps the selection to the next shown row. At the window's bottom, the window first slides
     * down one shown row, and when no shown row follows lastVisible the selection wraps to the
     * top.
     */
    public void moveDown() {
        synchronized(items) {
            if (getSelection()>=lastVisible) {
                // nextSelectable returns its argument unchanged when no shown row follows, which
                // serves as the end-of-list test.
                if (nextSelectable(lastVisible)==lastVisible) {
                    scrollToTop();    
                    return;    
                } 
                
                firstVisible=nextSelectable(firstVisible);            
            } 
            selection=nextSelectable(getSelection());
            
            ensureVisible(firstVisible);
        }
    }


    /**
     * Steps the selection to the previous shown row, sliding the window up one row when the
     * selection is its top row, and wraps to the bottom from row 0.
     */
    public void moveUp() {
        synchronized(items) {
            if (getSelection()>0) {
                if (getSelection()==firstVisible) {
                    firstVisible=previousSelectable(firstVisible);
                    selection=firstVisible;
                    
                    // Moving firstVisible up needs a top-down repaint from the new firstVisible.
                    setRedrawFlag(true);
                    
                } else {
                    selection=previousSelectable(getSelection());
                }
                
                ensureVisible(firstVisible);
                
            } else scrollToBottom(); //go to bottom
        }
    }

    /**
     * Returns the shown row above selectedIndex, walking back over hidden contacts to their group
     * row. Example: row 1 is a collapsed group, rows 2 and 3 are its hidden members and row 4 is
     * the next group; from 4 the walk passes 3 and 2 and returns 1. Callers pass an index above 0,
     * as moveUp ensures.
     */
    public int previousSelectable(int selectedIndex) {
        synchronized(items) {
            // An index past the end, as removeItem can leave, just steps back one row.
            if (selectedIndex>items.size()-1) return selectedIndex-1;
            
            // A visible contact above is returned at once. When the row above is not a contact and
            // the current row is the kind-3 chat-room header, the index is returned unchanged.
            if (itemAt(selectedIndex-1).getKind()==1) {
                while(true) {
                    if (itemAt(selectedIndex-1).getKind()!=1) break;
                    if (itemAt(selectedIndex-1).asContact().getCollapsedFlag()!=1) return selectedIndex-1;
                    selectedIndex--;     
                } 
            } else if (itemAt(selectedIndex).getKind()==3) return selectedIndex;
            
            return selectedIndex-1;    
        }    
    
    }

    /**
     * Returns the next shown row after selectedIndex, skipping contacts whose collapsed flag is 1.
     * Example: the last rows are 5, a collapsed group, and 6 and 7, its hidden members; from 5 the
     * walk reaches 7, finds no row 8 and returns 5.
     */
    public int nextSelectable(int selectedIndex) {
        synchronized(items) {
         

            if (selectedIndex+1<=items.size()-1) {
                // Lets the starting row be returned when the walk runs off the end, and likewise
                // when selectedIndex is already the last row.
                int savedIndex=selectedIndex;
                
                if (itemAt(selectedIndex+1).getKind()==1) {
                    while(true) {
                        if (selectedIndex+1>items.size()-1) break;
                        if (itemAt(selectedIndex+1).getKind()!=1) break; 
                        if (itemAt(selectedIndex+1).asContact().getCollapsedFlag()!=1) break;
                        selectedIndex++;
                    } 
                }
                
                if (selectedIndex+1>items.size()-1) return savedIndex; //only hidden rows follow    
                return selectedIndex+1;
                
            } 
            
        
            return selectedIndex;    
        }    
        
    }
    
    /**
     * Only an index past the end is stepped back one selectable row.
     */
    public int clampToLast(int selectedIndex) {
        synchronized(items) {
            //step back from past the end
                if (selectedIndex>items.size()-1) {
                    return previousSelectable(selectedIndex);
                }
                return selectedIndex;                           
        }  
    }
                   
    /**
     * Removes a row located through indexOfItem, so a contact is found by its group id and contact
     * id, not by reference. It then adjusts the group's member count and shifts firstVisible and
     * selection.
     */
    public void removeItem(Payload item) {
        synchronized(items) {
            // The index is taken before anything changes; the member-count update below moves no
            // rows.
            int index=indexOfItem(item);
            
            if (item.getKind()==1) {
                // For a contact, the owning group gets adjustMemberCount(1,1); the group row is
                // found with a probe payload carrying only the contact's group id, since
                // indexOfItem matches groups by id alone.
                itemAt(indexOfItem(new Payload(new ChatRoom("",item.asContact().getGroupId(),false,0)))).asGroup().adjustMemberCount(1,1);                        
            }
            // Removing the row shifts later rows up by one, so firstVisible or a selection below it must
            // follow.
            items.removeElementAt(index);        

            //shift our indexes if we removed anything
            if (index<firstVisible) firstVisible=previousSelectable(firstVisible);
            // Both shifts use previousSelectable, so a shifted index skips hidden members rather
            // than landing on one.
            if (index<getSelection()) selection=previousSelectable(getSelection());
        
            //keep the selection inside the list
            selection=clampToLast(getSelection());
            
            // Recomputes lastVisible for the changed rows.
            ensureVisible(firstVisible);
        }
    }

    /**
     * Inserts a group sorted by name, case-insensitively, or a contact into its group block.
     * select moves the selection onto the new row. When collapsed is false, the group is expanded.
     */
    public void insertItem(Payload item,boolean select, boolean collapsed) {
        synchronized(items) {
            // i ends as the insert position: it stays 0 for a payload that is neither a group nor
            // a contact, and reaches items.size(), which appends, when no place is found.
            int i=0;
            if (item.getKind()==0) {
                while(i<items.size()) {
                    if (itemAt(i).getKind()==0) {
                        // A group goes before the first group whose lower-cased name compares
                        // equal or greater; non-group rows are passed over, so a group sorting
                        // after all others is appended.
                        if (itemAt(i).asGroup().getName().toLowerCase().compareTo(item.asGroup().getName().toLowerCase())>=0) {
                            break;
                        }
                    }
                    i++;
                }
            } else if (item.getKind()==1) {
                while(i<items.size()) {
                    if (itemAt(i).getKind()==0) { 
                        // The contact's group row is matched by id, its member count is adjusted
                        // with adjustMemberCount(0,1), and the group is expanded when collapsed is
                        // false.
                        if (itemAt(i).asGroup().getId()==item.asContact().getGroupId()) {
                            itemAt(i).asGroup().adjustMemberCount(0,1);
                            if (!collapsed) itemAt(i).asGroup().setCollapsed(false);
                            
                            // After the adjustment, a count of 1 means no other members, so the
                            // contact goes directly under the group row.
                            if (itemAt(i).asGroup().getMemberCount()==1) { //only member;
                                i++;
                                break;    
                            }

                            i++;
                            
                            // Expanding also clears the collapsed flag on the members already
                            // listed, starting at the first row under the group.
                            if (!collapsed) setCollapsedFlag(0,i);

                            // Members are kept as online contacts (primary status other than 99)
                            // first, then offline ones, each run sorted by lower-cased display
                            // name. An online contact stops at the first offline contact or at the
                            // first name not below its own.
                            if (item.asContact().getPrimaryStatus()!=99) {
                                while(true) {
                                    if (i>items.size()-1) break;    
                                    if (itemAt(i).getKind()!=1)   break;
                                    if (itemAt(i).asContact().getPrimaryStatus()==99) break;                            
                                    if (itemAt(i).asContact().getDisplayName().toLowerCase().compareTo(item.asContact().getDisplayName().toLowerCase())>=0) break;    
                                    i++;   
                                }
                            } else {
                                // An offline contact first passes the whole online run, then sorts
                                // by name among the offline ones.
                                while(true) {
                                    if (i>items.size()-1) break;    
                                    if (itemAt(i).getKind()!=1)   break;
                                    if (itemAt(i).asContact().getPrimaryStatus()==99) break;                            
                                                            
                                    i++;


                                   
                                }                            
                            
                                while(true) {
                                    if (i>items.size()-1) break;    
                                    if (itemAt(i).getKind()!=1)   break;
                                    if (itemAt(i).asContact().getDisplayName().toLowerCase().compareTo(item.asContact().getDisplayName().toLowerCase())>=0) break;                                 
                                   
                                    i++;   
                                }
                                                                
                            } 
                            // Stops the outer scan once the contact's group has been handled.
                            break;
                        } 
                    }    
                    i++;
                }
            }
            
            // Vector.insertElementAt moves the row at i and those after it down by one, which the
            // index updates below follow.
            items.insertElementAt(item,i);            
            
            // Without select the window stays in place: firstVisible and selection each move down
            // one shown row when the new row went in at or above them.
            if (!select) { 
                //shift if new lower than current
                if (i<=firstVisible) firstVisible=nextSelectable(firstVisible);                    
                if (i<=getSelection()) selection=nextSelectable(getSelection());
                
                ensureVisible(firstVisible);
                
                if (lastVisible<getSelection()) { //keep the selection in view
                    firstVisible=nextSelectable(firstVisible);
                    ensureVisible(firstVisible);    
                }
                
            } else { //move firstVisible to new item
                // With select, the new row becomes both the selection and the top of the window,
                // and needsRedraw forces a top-down paint from it.
                firstVisible=selection=i;
                ensureVisible(firstVisible);
                needsRedraw=true;           
            }
        }
    }

    /**
     * Puts selectedIndex at the top of the window, selects it and forces a top-down repaint.
     */
    public void selectIndex(int selectedIndex) {
        synchronized(items) {
            firstVisible=selection=selectedIndex;
            ensureVisible(firstVisible);
            needsRedraw=true;
        }
    }

    /**
     * Sets lastVisible to the last row that fits when drawing down from selectedIndex. Returns true
     * if the rest of the list leaves spare height, meaning the screen is not full.
     */
    public boolean ensureVisible(int selectedIndex) {
        synchronized(items) {
        
            // Example with visibleHeight 100 and rowHeight 20 from row 0 over plain rows: offset
            // is 80, 60, 40, 20 and 0 after rows 0 to 4, the check at row 5 stops the loop,
            // lastVisible is 4 and false is returned.
            int offset=visibleHeight;
            int i=selectedIndex;
            
            for(i=selectedIndex;i<=items.size()-1;i++) {
                   if (offset<=0) break;
                   // A collapsed group with members takes one row. If its members run to the
                   // list's end, the group is counted and the loop ends with lastVisible on it.
                   // Otherwise, when another row still fits, i jumps to its last member so the
                   // increment reaches the next row; if none fits, the loop ends on the group.
                   if (itemAt(i).getKind()==0 && itemAt(i).asGroup().getMemberCount()>0 && itemAt(i).asGroup().isCollapsed()) {
                       
                       if (i+itemAt(i).asGroup().getMemberCount()==items.size()-1) { //is it last?
                           offset-=rowHeight;
                           i++;
                           
                           break;
                       } else {                       
                           if (offset-rowHeight>0) {    
                               i+=itemAt(i).asGroup().getMemberCount();
                           }
                       
                       }
                       
                   } 
                   offset-=rowHeight;
            }
            
            // i is one past the last counted row, whether the loop stopped on the height or at the
            // end of the list.
            lastVisible=i-1;
                       
            // Spare height means the rows from selectedIndex do not fill the screen, so a top-down
            // paint is requested.
            if (offset>0) {
                needsRedraw=true;
                return true; 
            } else {
                return false;  
            }      
        }
    }

    /**
     * Renames host.selectedGroup and moves it, with its members, to its new sorted place. The
     * members are copied and removed, the group is removed and reinserted, each member is
     * reinserted under it, and the group is selected. host.selectedGroup must be a group already
     * in the list.
     */
    public void renameGroup(String name) {
        synchronized(items) {
            host.selectedGroup.setName(name); 
            
            // The group is found by id, so setting the name first does not affect the lookup.
            int index=indexOfItem(new Payload(host.selectedGroup));                
            
            Vector members=new Vector();
            
            if (host.selectedGroup.getMemberCount() > 0) {
                for (int i=index+1;i<=index+host.selectedGroup.getMemberCount();i++) {
                    // New payloads wrap the same contact objects; this relies on the member count
                    // matching the number of contact rows directly below the group.
                    members.addElement(new Payload(itemAt(i).asContact()));    
                }
            
                // Members are removed from the bottom up, so the indexes of rows not yet removed
                // stay valid.
                for(int i=index+host.selectedGroup.getMemberCount();i>index;i--) {
                   removeItem(itemAt(i));
                }
            }
            
            removeItem(new Payload(host.selectedGroup));
            
            // The group goes back first, because insertItem places each contact by finding its
            // group row.
            insertItem(new Payload(host.selectedGroup),true,host.selectedGroup.isCollapsed());
            
            for(int i=0;i<members.size();i++) {
                insertItem((Payload)members.elementAt(i),true,host.selectedGroup.isCollapsed());
            }
            
            // Each insert with select moved the window onto that row; selecting the group puts it
            // at the top instead.
            selectIndex(indexOfItem(new Payload(host.selectedGroup)));
            
            members=null;

        }  
    }
 
    /**
     * Applies new per-service statuses to the contact with contactId, recomputes its overall
     * status and reports it to the host. It then removes the row and, unless the contact is
     * dropped, reinserts it so it sorts into place.
     */
    public void updateUserStatus(int contactId,int mig33status,int msnStatus,int yahooStatus,int aimStatus) {    
        synchronized(items) {
            // Only the first row with that contact id is handled; the break after it is needed
            // because removing and reinserting the row changes the indexes this loop walks.
            for(int i=0;i<items.size();i++) {

                if (itemAt(i).getKind()!=1) continue;
                if (itemAt(i).asContact().getContactId()!=contactId) continue;
                boolean selected=false;

                ContactInfo buddy=itemAt(i).asContact();

                // A -1 argument leaves that service's stored status unchanged.
                if (mig33status!=-1) buddy.setProperty(58,mig33status+"");
                if (msnStatus!=-1) buddy.setProperty(60,msnStatus+"");
                if (yahooStatus!=-1) buddy.setProperty(76,yahooStatus+"");
                if (aimStatus!=-1) buddy.setProperty(78,aimStatus+"");


                

                // The overall status is that of the first account online in the order mig33, MSN,
                // Yahoo, AIM, else that of the first account present, else 99. Example: a mig33
                // account at 99 and an MSN account at 1 give 1.
                int status=99;
                
                if (buddy.getMigUsername()!=null && buddy.getMigStatus()!=99) {
                    status=buddy.getMigStatus();    
                } else if (buddy.getMsnUsername()!=null && buddy.getMsnStatus()!=99) {
                    status=buddy.getMsnStatus();   
                } else if (buddy.getYahooUsername()!=null && buddy.getYahooStatus()!=99) { 
                    status=buddy.getYahooStatus();    
                } else if (buddy.getAimUsername()!=null && buddy.getAimStatus()!=99) {
                    status=buddy.getAimStatus();    
                } else if (buddy.getMigUsername()!=null) {
                    status=buddy.getMigStatus();    
                } else if (buddy.getMsnUsername()!=null) {
                    status=buddy.getMsnStatus();   
                } else if (buddy.getYahooUsername()!=null) {
                    status=buddy.getYahooStatus();    
                } else if (buddy.getAimUsername()!=null) {
                    status=buddy.getAimStatus();
                } 

                host.updatePresence(contactId,status);
                
                buddy.setProperty(69,status+""); 

                // Remembered so a selected contact is reinserted with select set and stays
                // selected.
                if (i==getSelection()) selected=true;

                // A contact with no detail and no mig33 account, offline on every linked service,
                // is dropped unless showOffline is set. Any other contact is removed and
                // reinserted so its online/offline sort position is updated.
                if (buddy.getContactDetail()==null && buddy.getMigUsername()==null && status==99
                        && (buddy.getMsnUsername()!=null || buddy.getYahooUsername()!=null || buddy.getAimUsername()!=null)
                        && !MainScreen.showOffline) {
                    removeItem(itemAt(i));
                } else {
                    removeItem(itemAt(i));
                    insertItem(new Payload(buddy),selected,buddy.getCollapsedFlag()==1);
                }
                
                break;
            }
        }
    }

    /**
     * Restores the rows to the header rows the constructor adds; selection, firstVisible and
     * lastVisible keep their values.
     */
    public void resetItems() {    
        synchronized(items) {
            items.removeAllElements();
            items.addElement(new Payload());
            if (MainScreen.mailUrl!=null) items.addElement(new Payload("Mail"));
        }
    }

    /**
     * Writes the collapsed flag (property 70) on the run of member rows starting at index. Nothing is
     * written when the index is past the end or not a member row, as for an empty group.
     */
    public void setCollapsedFlag(int collapsedFlag,int index) {
        synchronized(items) {
            while(index<=items.size()-1 && itemAt(index).getKind()==1) {     
                itemAt(index).asContact().setProperty(70,collapsedFlag+"");    
                index++;
                if (index>items.size()-1) break;   
                if (itemAt(index).getKind()!=1) break;
            }
        }
    }

    /**
     * Sets service 1 (MSN), 2 (Yahoo) or 3 (AIM) to 99 for every contact with an account on it. It
     * drops contacts left with no mig33 account, no other linked service and no contact detail,
     * re-sorts the rest by their recomputed status, and returns the window to the top.
     */
    public void regroupByType(int service,boolean show) {
        synchronized(items) {
        
            //collect the contacts that have an account on the given service
            Vector moved=new Vector();
            boolean move=false;
            
            // Matching rows are collected first because removeItem and insertItem below change the
            // indexes a direct walk would use.
            for(int i=0;i<items.size();i++) {
                 if (itemAt(i).getKind()!=1) continue;
                 
                 if (service==1 && itemAt(i).asContact().getMsnUsername()!=null) {
                     moved.addElement(itemAt(i));
                 } else if (service==2 && itemAt(i).asContact().getYahooUsername()!=null) {
                     moved.addElement(itemAt(i));
                 } else if (service==3 && itemAt(i).asContact().getAimUsername()!=null) {
                     moved.addElement(itemAt(i));
                 }    
            }

            int group=0;
            int statusId=0;
                          
            for(int i=0;i<moved.size();i++) {
                Payload buddy=(Payload)moved.elementAt(i);
                move=false;
               
                if (service==1) { //msn
                  statusId=60;
                  
                  if (buddy.asContact().getAimUsername()==null && buddy.asContact().getYahooUsername()==null) {
                      move=true;    
                  }
                  
                } else if (service==2) { //yahoo
                  statusId=76;
                  
                  if (buddy.asContact().getAimUsername()==null && buddy.asContact().getMsnUsername()==null) {
                      move=true;    
                  }
                  
                } else if (service==3) { //aim
                  statusId=78;
                  
                  if (buddy.asContact().getYahooUsername()==null && buddy.asContact().getMsnUsername()==null) {
                      move=true;    
                  }
               }

                // Writes 99 to that service's status property, the same property id
                // updateUserStatus writes that service's status to.
                buddy.asContact().setProperty(statusId,99+"");

                
                if (buddy.asContact().getMigUsername()==null && buddy.asContact().getContactDetail()==null && move) {
                   
                   removeItem(buddy);
                } else {
                    removeItem(buddy);
                    
                    // Property 69 is reset to 99, then set to the mig33 status when there is a
                    // mig33 account, then to the MSN, Yahoo or AIM status in that order, each only
                    // while getPrimaryStatus() still returns 99.
                    buddy.asContact().setProperty(69,99+"");
                    
                    if (buddy.asContact().getMigUsername()!=null) buddy.asContact().setProperty(69,buddy.asContact().getMigStatus()+"");
                    
                    if (buddy.asContact().getMsnUsername()!=null && buddy.asContact().getPrimaryStatus()==99) buddy.asContact().setProperty(69,buddy.asContact().getMsnStatus()+"");
                    if (buddy.asContact().getYahooUsername()!=null && buddy.asContact().getPrimaryStatus()==99) buddy.asContact().setProperty(69,buddy.asContact().getYahooStatus()+"");
                    if (buddy.asContact().getAimUsername()!=null && buddy.asContact().getPrimaryStatus()==99) buddy.asContact().setProperty(69,buddy.asContact().getAimStatus()+"");
                     
                    // Reinserted without select, since the selection is moved to row 0 after the
                    // loop.
                    insertItem(buddy,false,buddy.asContact().getCollapsedFlag()==1);
                }
            }
            
            moved=null;
           
            selection=0; 
            firstVisible=0;
            
            ensureVisible(0);
        }
    }

    /**
     * Linear search over contact rows; returns -1 when none has that id.
     */
    public int indexOfBuddy(int contactId) {
        synchronized(items) {
            int index=-1;

            for(int i=0;i<items.size();i++) { 
                if (itemAt(i).getKind()==1 && itemAt(i).asContact().getContactId()==contactId) return i;
            }


            return index; 
        }
    }

    /**
     * Linear search over group rows; returns -1 when none has that id.
     */
    public int indexOfGroup(int group) {
         synchronized(items) {
            int index=-1;

            for(int i=0;i<items.size();i++) {
                if (itemAt(i).getKind()==0 && itemAt(i).asGroup().getId()==group) return i;
            }            

            return index; 
          }    
    }

    /**
     * Finds a group by id, or a contact by id within the block under its own group. Unlike
     * indexOfBuddy and indexOfGroup, a miss returns items.size(), the value i holds when the scan
     * ends.
     */
    public int indexOfItem(Payload item) {           
        synchronized(items) {
        
            int index=-1;
            int i;
           
            for(i=0;i<items.size();i++) {
                if (itemAt(i).getKind()!=0) continue;

                if (item.getKind()==1) {
                    if (itemAt(i).asGroup().getId()==item.asContact().getGroupId()) {
                        i++;
                        while(true) { 
                            if (itemAt(i).getKind()!=1) break;
                            if (itemAt(i).asContact().getContactId()==item.asContact().getContactId()) return i;
                            i++;  
                        } 
                    } 
                } else if (item.getKind()==0) {
                    if (itemAt(i).asGroup().getId()==item.asGroup().getId()) return i;
                }
            }
            
            return i; 
        }
    }

    public int getSelection() {
        return selection;
    }

    
    /**
     * Returns the group objects. Index 0 is skipped because it is always the
     * chat-room header.
     */
    public Vector getGroups() {
        synchronized(items) {
            Vector groups=new Vector();
        
            for(int i=1;i<items.size();i++) {
               if (itemAt(i).getKind()==0) groups.addElement(itemAt(i).asGroup());
            }
        
            return groups;
        }
    }

    /**
     * Takes no lock and checks no range; Vector.elementAt throws ArrayIndexOutOfBoundsException
     * for an index below 0 or past the end.
     */
    public Payload itemAt(int index) {
        return (Payload)items.elementAt(index);    
    }

    /**
     * The collapsed flag is set on the selected group, so groupIndex must be that same group's
     * row.
     */
    public void setCollapsed(boolean collapsed, int groupIndex) {
        synchronized(items) {
            itemAt(selection).asGroup().setCollapsed(collapsed);
            // Members are flagged so navigation and bottom-up painting skip them; ensureVisible
            // then recomputes lastVisible for the changed height.
            setCollapsedFlag(collapsed?1:0,groupIndex+1);
            ensureVisible(firstVisible);
        }
    }

    /**
     * Holds the items lock for the whole paint, so row changes from other threads wait until
     * drawing ends.
     */
    public void paint(Graphics g) {
        synchronized(items) {
        
            
             // Gravity 0 draws down from firstVisible. Gravity 1 draws up from lastVisible so the
             // bottom row sits on the screen edge.
             int gravity=0;
             // All rows are drawn at offsets from this y, 2 pixels below the content top plus
             // margin.
             int x=margin;
             int y=MainScreen.contentTop+margin+2;
             
             //these are drawn first so they are on the bottom
             g.drawRGB(MainScreen.getIconPixels(52),0,12,x+listWidth/2,y+visibleHeight/2,12,12,true);
             
             
             
             //a pending redraw draws the list from the top
             if (needsRedraw) setRedrawFlag(false);
            
             else if (firstVisible!=lastVisible) {
                 // With the selection at the bottom, drawing down from firstVisible is tested. If it
                 // runs out of space before reaching lastVisible, the list is drawn bottom-up
                 // instead.
                 if (getSelection()==lastVisible) {
                     gravity=0;
                     
                     // Walks firstVisible to lastVisible, skipping collapsed members; height left
                     // over means the rows fit when drawn down, otherwise drawing bottom-up keeps
                     // lastVisible on screen.
                     int offset=visibleHeight;
                     
                     for(int i=firstVisible;i<=lastVisible;i++) {
                           if (offset<=0) break;                           
                           if (itemAt(i).getKind()==0 && itemAt(i).asGroup().getMemberCount()>0 && itemAt(i).asGroup().isCollapsed()) {
                               i+=itemAt(i).asGroup().getMemberCount();                                   
                           } 
                           offset-=rowHeight;
                     }  
                     
                     if (offset>0) gravity=0;
                     else gravity=1;
                 } else if (getSelection()!=firstVisible) {
                     // A selection strictly inside the window keeps the last mode; a selection on
                     // firstVisible leaves gravity at 0.
                     gravity=lastMode==0?0:1;//same gravity as before
                 
                 } 
                
            }   

            
            lastMode=gravity;
            
            // Top-down starts at offset 0 from firstVisible. Bottom-up starts at
            // visibleHeight-margin-2 from lastVisible and draws each row just above the current
            // offset.
            int offset=gravity==0?0:visibleHeight-margin-2;
            int index=gravity==0?firstVisible:lastVisible; //start at bottom or top depending on selection    
            
            if (gravity==0) {
                int i;
                // Draws rows until the running offset reaches visibleHeight; a collapsed group's
                // members are skipped by moving i past them, so they take no space.
                for(i=index;i<=items.size()-1;i++)  {
                    if (offset>=visibleHeight) break;
                    
                    if (itemAt(i).getKind()==0) { 
                        drawGroup(x,y+offset,i==getSelection(),itemAt(i).asGroup().getName(),itemAt(i).asGroup().isCollapsed(),g); 
                        if (itemAt(i).asGroup().getMemberCount()>0 && itemAt(i).asGroup().isCollapsed()) i+=itemAt(i).asGroup().getMemberCount();
                    } else if (itemAt(i).getKind()==1) {
                        ContactInfo c=itemAt(i).asContact();
                            
                        // Picks the service whose icon set is used, in the order updateUserStatus
                        // uses: the first account online, else the first account present, else
                        // mig33.
                        String service="mig33";
                        
                        if (c.getMigUsername()!=null && c.getMigStatus()!=99) {
                            service="mig33";    
                        } else if (c.getMsnUsername()!=null && c.getMsnStatus()!=99) {
                            service="MSN";
                        } else if (c.getYahooUsername()!=null && c.getYahooStatus()!=99) {
                            service="Yahoo!";    
                        } else if (c.getAimUsername()!=null && c.getAimStatus()!=99) {
                            service="AIM";    
                        } else if (c.getMigUsername()!=null) {
                            service="mig33";    
                        } else if (c.getMsnUsername()!=null) {
                            service="MSN";
                        } else if (c.getYahooUsername()!=null) {
                            service="Yahoo!";    
                        } else if (c.getAimUsername()!=null) {
                            service="AIM";    
                        }          
                    
                    
                        drawBuddy(x,y+offset,i==getSelection(),itemAt(i).asContact().getDisplayName(),itemAt(i).asContact().getPrimaryStatus(),g,service); 
                    } else {
                        drawGroupHeader(x,y+offset,i==getSelection(),itemAt(i).getKind(),g); 
                    }
                    
                    
                    offset+=rowHeight;    
                }
                
                // A down arrow shows when rows remain after the last drawn one or when the last
                // drawn row overran the bottom.
                if (offset>visibleHeight || i<=items.size()-1) { 
                    MainScreen.drawArrowDown(g,x+listWidth-10,y+visibleHeight-8);
                }
                
                // An up arrow shows whenever the window does not start at row 0.
                if (firstVisible!=0) {
                    MainScreen.drawArrowUp(g,x+listWidth-6,y+2);
                }               
                
                
            } else { //going in reverse order               
 
                 // Walks upward from lastVisible; groups do not jump over their members here, and
                 // each contact is drawn only when its collapsed flag is 0.
                 for(int i=index;i>=0;i--)  {
                    if (offset<=0) break;
                    
                    if (itemAt(i).getKind()==0) { 
                        drawGroup(x,y+offset-rowHeight,i==getSelection(),itemAt(i).asGroup().getName(),itemAt(i).asGroup().isCollapsed(),g); 
                        offset-=rowHeight;
                    } else if (itemAt(i).getKind()==1) {
                        ContactInfo c=itemAt(i).asContact();
                        String service="mig33";
                        if (c.getMigUsername()!=null && c.getMigStatus()!=99) {
                            service="mig33";    
                        } else if (c.getMsnUsername()!=null && c.getMsnStatus()!=99) {
                            service="MSN";    
                        } else if (c.getYahooUsername()!=null && c.getYahooStatus()!=99) {
                            service="Yahoo!";    
                        } else if (c.getAimUsername()!=null && c.getAimStatus()!=99) {
                            service="AIM";    
                        } else if (c.getMigUsername()!=null) {
                            service="mig33";    
                        } else if (c.getMsnUsername()!=null) {
                            service="MSN";    
                        } else if (c.getYahooUsername()!=null) {
                            service="Yahoo!";    
                        } else if (c.getAimUsername()!=null) {
                            service="AIM";    
                        }      

                        if (itemAt(i).asContact().getCollapsedFlag()==0) {
                            drawBuddy(x,y+offset-rowHeight,i==getSelection(),itemAt(i).asContact().getDisplayName(),itemAt(i).asContact().getPrimaryStatus(),g,service); 
                            offset-=rowHeight;  
                        }
                        
                    } else {
                        drawGroupHeader(x,y+offset-rowHeight,i==getSelection(),itemAt(i).getKind(),g); 
                        offset-=rowHeight;
                    }
                    
                    
                     
                }
                
               // An up arrow is drawn when the rows drawn filled the window up to its top edge.
               if (offset<=0) { 
                    MainScreen.drawArrowUp(g,x+listWidth-10,y+2);
                }
                
                // Shows a down arrow only when rows follow lastVisible that are not the hidden tail
                // of a collapsed group.
                if (lastVisible+1<=items.size()-1) {
                    if (itemAt(lastVisible+1).getKind()==0) {
                        MainScreen.drawArrowDown(g,x+listWidth-10,y+visibleHeight-8);
                    } else if (itemAt(lastVisible).getKind()==1) {
                        MainScreen.drawArrowDown(g,x+listWidth-10,y+visibleHeight-8);
                    } else if (!itemAt(lastVisible).asGroup().isCollapsed()) {
                        MainScreen.drawArrowDown(g,x+listWidth-10,y+visibleHeight-8);
                    } else if (itemAt(lastVisible).asGroup().getMemberCount()+lastVisible!=items.size()-1) {
                        // Here lastVisible is a collapsed group, and the arrow shows only if rows
                        // follow its members.
                        MainScreen.drawArrowDown(g,x+listWidth-10,y+visibleHeight-8); 
                    }                        
                }        
                
            }
        }    
    }

    /**
     * Draws a header row: the label sits past two indents and the icon width, with a selection box
     * around it, and a 12-by-12 icon sits at the first indent.
     */
    public void drawGroupHeader(int x, int y, boolean selected, int kind, Graphics g) {
    
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, selected?Font.STYLE_BOLD:Font.STYLE_PLAIN, Font.SIZE_SMALL));
            
        int textHeight=MainScreen.textLineHeight(g);    
        
        // Kind 3 is the chat-room header. Any other kind is the mail header, showing mailCount
        // as its count.
        String label=MainScreen.truncateText(kind==3?"Chat Rooms":"Mail ("+MainScreen.mailCount+")",listWidth-indent-indent-iconWidth-4,g); 

        if (selected) {
            g.setColor(242,245,251);            
            // The selection box is the label width plus 3 wide and the row height less 2 tall,
            // starting 1 pixel below the row top.
            g.fillRect(x+indent+indent+iconWidth,y+1,g.getFont().stringWidth(label)+3,rowHeight-2);
            g.setColor(51,85,153);            
            g.drawRect(x+indent+indent+iconWidth,y+1,g.getFont().stringWidth(label)+3,rowHeight-2);    
        }
            
        g.setColor(0,0,0);
        
        // Text and the 12-pixel icon are centred vertically: with rowHeight 20 and a text height
        // of 14, the text top is at y+3 and the icon top at y+4.
        g.drawString(label,x+indent+indent+iconWidth+2,y+(rowHeight)/2-textHeight/2,Graphics.TOP|Graphics.LEFT);
        
        // The mail header's icon depends on whether mailCount is above zero.
        g.drawRGB(MainScreen.getIconPixels(kind==3?0:MainScreen.mailCount>0?50:51),0,12,x+indent,y+(rowHeight)/2-6,12,12,true);

    }

    /**
     * Draws a group row like a header, but with the label in the selection-border blue and 6
     * pixels less label width when name is not null, and a different icon for collapsed and
     * expanded.
     */
    public void drawGroup(int x, int y, boolean selected, String name, boolean collapsed, Graphics g) {            
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, selected?Font.STYLE_BOLD:Font.STYLE_PLAIN, Font.SIZE_SMALL));
            
        int textHeight=MainScreen.textLineHeight(g);    
        
        String label=MainScreen.truncateText(name,listWidth-indent-indent-iconWidth-(name!=null?10:4),g);  
        
        if (selected) {
            g.setColor(242,245,251);            
            g.fillRect(x+indent+indent+iconWidth,y+1,g.getFont().stringWidth(label)+3,rowHeight-2);
            g.setColor(51,85,153);            
            
            g.drawRect(x+indent+indent+iconWidth,y+1,g.getFont().stringWidth(label)+3,rowHeight-2);            
        } 
            
        g.setColor(51,85,153);
        
        
           
        g.drawString(label,x+indent+indent+iconWidth+2,y+(rowHeight)/2-textHeight/2,Graphics.TOP|Graphics.LEFT);
        
        
        g.drawRGB(collapsed?MainScreen.getIconPixels(6):MainScreen.getIconPixels(5),0,12,x+indent,y+(rowHeight)/2-6,12,12,true);
        
    }

    /**
     * Draws a contact row indented by subIndent rather than indent: with subIndent 4 and iconWidth
     * 12, the icon is 8 pixels and the label 26 pixels from x.
     */
    public void drawBuddy(int x,int y,boolean selected,String name,int status,Graphics g,String service) {
        
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, selected?Font.STYLE_BOLD:Font.STYLE_PLAIN, Font.SIZE_SMALL));
        String label=MainScreen.truncateText(name,listWidth-iconWidth-subIndent-subIndent-subIndent-10,g); 
        if (selected) { 
            g.setColor(242,245,251);            
            g.fillRect(x+subIndent+subIndent+subIndent+iconWidth,y+1,g.getFont().stringWidth(label)+3,rowHeight-2);             
            g.setColor(51,85,153);            
            g.drawRect(x+subIndent+subIndent+subIndent+iconWidth,y+1,g.getFont().stringWidth(label)+3,rowHeight-2);   
        }    
        
        
        // The icon is picked by status and service; a service string other than mig33, MSN or
        // Yahoo! takes the last choice in each set, and statuses other than 1, 3, 4 and 99 draw no
        // icon.
        if (status==1) {
            g.drawRGB(service.equals("mig33")?MainScreen.getIconPixels(10):service.equals("MSN")?MainScreen.getIconPixels(15):service.equals("Yahoo!")?MainScreen.getIconPixels(30):MainScreen.getIconPixels(35),0,12,x+subIndent+subIndent,y+(rowHeight)/2-6,12,12,true);  
        } else if (status==4)  {
            g.drawRGB(service.equals("mig33")?MainScreen.getIconPixels(11):service.equals("MSN")?MainScreen.getIconPixels(16):service.equals("Yahoo!")?MainScreen.getIconPixels(31):MainScreen.getIconPixels(36),0,12,x+subIndent+subIndent,y+(rowHeight)/2-6,12,12,true);  
        } else if (status==3)  {
            g.drawRGB(service.equals("mig33")?MainScreen.getIconPixels(12):service.equals("MSN")?MainScreen.getIconPixels(17):service.equals("Yahoo!")?MainScreen.getIconPixels(32):MainScreen.getIconPixels(37),0,12,x+subIndent+subIndent,y+(rowHeight)/2-6,12,12,true);  
        } else if (status==99)  {
            g.drawRGB(service.equals("mig33")?MainScreen.getIconPixels(14):service.equals("MSN")?MainScreen.getIconPixels(19):service.equals("Yahoo!")?MainScreen.getIconPixels(34):MainScreen.getIconPixels(39),0,12,x+subIndent+subIndent,y+(rowHeight)/2-6,12,12,true);    
        }
        
        g.setColor(0,0,0);    

        g.drawString(label,x+subIndent+subIndent+subIndent+iconWidth+2,y+(rowHeight)/2-MainScreen.textLineHeight(g)/2,Graphics.TOP|Graphics.LEFT);
  
    }

    /**
     * Puts the static state back as it was before the MIDlet ran.
     */
    public static void cleanup() {
        // rowHeight stays 0 until a new ContactList computes it; lastVisible belongs to the
        // instance and is not reset here.
        rowHeight = 0;
        margin = 2;
        indent = 3;
        listPadding = 10;
        visibleHeight = MainScreen.contentHeight - margin - margin;
        listWidth = MainScreen.screenWidth - margin - margin;
        subIndent = 4;
        firstVisible = 0;
        lastMode = 0;
        iconWidth = 12;
        needsRedraw = false;
        items = null;
        selection = 0;
    }
}
