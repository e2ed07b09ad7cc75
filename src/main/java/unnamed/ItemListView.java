package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.quavovia.Roshan.DeviceInfo;
import com.quavovia.Roshan.StringTable;

/**
 * Row of tabs drawn across the header of the main screen, one tab per list entry.
 */

public final class ItemListView {
    
    private static int rowMargin = 7;
    /**
     * Computed once when the class loads, from the screen width at that moment; a later change to
     * DeviceInfo.screenWidth is not picked up.
     */
    private static int usableWidth = DeviceInfo.screenWidth - (2 * rowMargin);

    /**
     * Unselected tabs are always 21 pixels wide; rowWidth starts as the minimum width of the
     * selected tab and the constructor stretches it to fill the space left over.
     */
    private static int rowWidth = 61;
    private static int expandedWidth = 61;
    private static int selectedWidth = rowWidth;
        
    private static int visibleTabs;
     
    private int firstVisible = -1;
    private int lastVisible = -1;
    
    public int selected = -1;
    private ContactList store;
    private DeviceInfo canvas;
    public Vector items;
    
    public static int maxItems = 25;
    public static boolean limitWarned = false;
    
    private static int[] selectedGradient;
    private static int[] normalGradient;
    private static int[] activeGradient;
    
    private static int[] headerGradient;
  
    public ItemListView(DeviceInfo canvas, ContactList store) {

        this.canvas = canvas;
        this.store = store;
	// items and canvas must be set before the addItem calls below, which use both and also read
	// visibleTabs.
	items = new Vector(); 

        // One selected tab plus as many 21-pixel tabs as fit. With a 240-pixel screen: usableWidth
        // 226, visibleTabs (226 - 61) / 21 + 1 = 8, rowWidth 226 - 7 * 21 = 79. Running this again
        // leaves both values unchanged, so every instance sees the same layout.
        visibleTabs = ((usableWidth - rowWidth) / 21) + 1;
        rowWidth = usableWidth - ((visibleTabs - 1) * 21);

        expandedWidth = rowWidth + 30;
	 
	// adds the three fixed entries at the start of the list
        addItem(1, null, true);
        // Index 0 (type 1, selected) and index 1 (type 2) are what findTypingItem and
        // indexOfContact skip by starting at 2. None of the three fixed entries carries a
        // ChatItem.
        addItem(2, null, false);
        addItem(8, null, false);
        loadGradients();
    }
    
    public static void loadGradients() {
        // Tab bodies fill rows 3 to headerHeight - 1, hence headerHeight - 3 steps, while the
        // header takes all headerHeight rows. Call again after the colors or headerHeight change,
        // since paint reads these arrays row by row.
        selectedGradient = StringTable.gradient(StringTable.getColor(5), StringTable.getColor(6), DeviceInfo.headerHeight - 3);
        normalGradient = StringTable.gradient(StringTable.getColor(8), StringTable.getColor(9), DeviceInfo.headerHeight - 3);
        activeGradient = StringTable.gradient(StringTable.getColor(11), StringTable.getColor(12), DeviceInfo.headerHeight - 3);
        headerGradient = StringTable.gradient(StringTable.getColor(3), StringTable.getColor(4), DeviceInfo.headerHeight);        
    }
    
    /**
     * Keeps lastVisible and puts firstVisible visibleTabs - 1 before it; lastVisible 10 with 8
     * visible tabs gives 3. lastVisible must be set first.
     */
    private void updateFirstVisible() {
        if (items.size() > visibleTabs) {
            this.firstVisible = this.lastVisible - visibleTabs + 1;
        }
        else
            this.firstVisible = 0;
    }

    /**
     * Keeps firstVisible and extends the window forward, or ends it at the last entry when
     * everything fits.
     */
    private void updateLastVisible() {
        if (items.size() > visibleTabs) {
            this.lastVisible = this.firstVisible + visibleTabs - 1;
        }
        else
            this.lastVisible = items.size() - 1;
    }
    
    /**
     * selectedWidth is the space the paint loop leaves for the selected tab and the width paintTab
     * draws it with. Recomputed whenever the entry count changes.
     */
    private void updateSelectedWidth() {
        if (items.size() >= visibleTabs) {
            selectedWidth = rowWidth;
        }
        else if (expandedWidth + ((items.size() - 1) * 21) <= usableWidth) {
            selectedWidth = expandedWidth;
        }
        else {
            selectedWidth = usableWidth - ((items.size() - 1) * 21);
        }
    }
    
    // adds an entry to the tab list; newMessage selects the new entry
    public final void addItem(int itemType, ChatItem chatItem, boolean newMessage) {
        synchronized(items) {
            
            // The check comes before adding, so the list grows to maxItems + 1 entries, the fixed
            // ones included (26 by default). The first refused add shows the alert. Later ones are
            // dropped silently until removeItem clears limitWarned.
            if (items.size() > maxItems && !limitWarned) {
                canvas.showAlert(StringTable.getString(324), 43, StringTable.getString(114), DeviceInfo.softKeyState, 2);
                limitWarned = true;
                return;
            }    
            else if (items.size() > maxItems && limitWarned)
                return;
            items.addElement(new ListEntry(itemType, chatItem));
            updateSelectedWidth();
            // A new-message entry becomes the selected, last visible tab. Otherwise the window
            // keeps its start and only grows if there is room.
            if (newMessage) {
                this.lastVisible = items.size() - 1;
                selected = lastVisible;
                updateFirstVisible();
            }
            else
                updateLastVisible();
            
            // Soft keys follow the selection, so they change only when the selection did.
            if (newMessage) updateSoftKeys(selected);
        }
    }
    
    /**
     * Null for the fixed entries, which are created without a ChatItem.
     */
    public final ChatItem getItem(int index) { 
	return ((ListEntry) items.elementAt(index)).chatItem; 
    }

    public final void setItemStatus(int contactId, int status) {
        synchronized(items) {
            ListEntry item = null;
            int index = -1;
            for (int i=0; i<items.size(); i++) {
                // Only type 3 and 6 tabs are matched by contact id, and the first match wins. item
                // is assigned only when the type test passes, so it is set whenever index is.
                if ((((ListEntry) items.elementAt(i)).type == 3 || ((ListEntry) items.elementAt(i)).type == 6) && (item = (ListEntry) items.elementAt(i)).chatItem.getContactId() == contactId) {
                    index = i;
                    break;
                }
            }
            if (index != -1) {
                // A repeated status is ignored: no duplicate message, alert or sound.
                if (item.chatItem.getStatus() != status) {
                    item.chatItem.addMessage(3, StringTable.getString(145), status == 1? StringTable.format(StringTable.getString(158), item.chatItem.getTitle()) : status == 3? StringTable.format(StringTable.getString(156), item.chatItem.getTitle()) : status == 4? StringTable.format(StringTable.getString(155), item.chatItem.getTitle()) : StringTable.format(StringTable.getString(157), item.chatItem.getTitle()), null, (short) 1);
                    // An unseen change flags the tab. The hasAlert check keeps the canvas alert
                    // count at one per tab.
                    if (selected != index) {
                        if (!item.hasAlert()) {
                            item.setAlert(true);
                            this.canvas.addAlert();
                        }
                    }
                    if (DeviceInfo.getSetting(2) == 1) {
                        AlertType.INFO.playSound(canvas.display);
                    }
                }
            }
        }
    }
    
    /**
     * A typing tab must exist: with none, findTypingItem gives -1 and removeElementAt throws.
     * Typing state is cleared before the lock is taken.
     */
    public final void removeTypingItem() {
        ScreenState.clearTyping();  
        synchronized(items) {
            int index = findTypingItem();
            items.removeElementAt(index);
            firstVisible = selected = 0;
            updateLastVisible();
        }
    }
    
    public final void removeItem(int index) {
        // Lock order is this, then items, as in toggleItem and addOrUpdateMessage. addItem takes
        // only items and runs nested inside these.
        synchronized(this) {
            synchronized(items) {
                if (((ListEntry) items.elementAt(index)).type == 3) {
                    // replace any pending record for this contact with the closing chat
                    for (int i=0; i<ChatItem.pending.size(); i++) {
                        // Each pending record is {name, contact id, chat type, group type} as
                        // strings (built below), so index 1 must parse as an int.
                        Object[] fromPending = (Object[]) ChatItem.pending.elementAt(i);
                        int contactId = Integer.parseInt((String) fromPending[1]);
                        if (contactId == ((ListEntry) items.elementAt(index)).chatItem.contact.id) {
                            ChatItem.pending.removeElementAt(i);
                            break;
                        }
                    }
                    ChatItem chatItem = ((ListEntry) items.elementAt(index)).chatItem;
		    // At most one pending record per contact: any older one was removed above, and this
		    // one goes to the end.
		    Object[] toPending = {chatItem.name, String.valueOf(chatItem.contact.id), String.valueOf(chatItem.chatType), String.valueOf(chatItem.groupType)};
		    ChatItem.pending.addElement(toPending);
                }
                items.removeElementAt(index);
                // State 48 is set when the typing tab is selected (see updateSoftKeys), so the
                // typing list is reset when the removal starts from there.
                if (DeviceInfo.softKeyState == 48)
                    ScreenState.typingList = new Vector();
                
                // Freeing a slot re-arms the limit warning in addItem.
                limitWarned = false;
                updateSelectedWidth();
                selected = firstVisible = 0;
                updateLastVisible();
	    }
            // Selection went back to index 0, and 10 is the state updateSoftKeys gives that type 1
            // tab.
            DeviceInfo.softKeyState = 10;
        }
    }
    
    /**
     * Opens or focuses the tab for contact. type picks the field of contact that is compared: 1
     * username, 4 roomName, 6 imName, 5 groupName, 8 alertName. Tabs without a ChatItem are skipped.
     */
    public final void toggleItem(ContactInfo contact, int type, int id) {
        synchronized(this) {
            synchronized(items) {
                int index = - 1;
                ListEntry item = null;
                for (int i=0; i<items.size(); i++) {
                    item = (ListEntry) items.elementAt(i);
                    if (item.chatItem == null) {
                        continue;
                    }
                    if (type == 1) {
                        if (item.chatItem.matches(1, contact.username)) {
                            index = i;
                            break;
                        }
                    }
                    else if (type == 4) {
                        if (item.chatItem.matches(4, contact.roomName)) {
                            index = i;
                            break;
                        }
                    }
                    else if (type == 6) {
                        if (item.chatItem.matches(6, contact.imName)) {
                            index = i;
                            break;  
                        }
                    }
                    else if (type == 5) {
                        if (item.chatItem.matches(5, contact.groupName)) {
                            index = i;
                            break;
                        }
                    }
                    
                    else if (type == 8) {
                        if (item.chatItem.matches(8, contact.alertName)) {
                            index = i;
                            break;
                        }
                    }
                }
                

                // Focusing an existing tab clears its alert. The unread flag drops once the canvas
                // count reaches zero.
                if (index != -1) {
                    item.chatItem.activate(type);
                    this.selectItem(index);
                    if (item.hasAlert()) {
                        item.setAlert(false);
                        this.canvas.alertCount--;
                        if (this.canvas.alertCount <= 0)
                            DeviceInfo.hasUnread = false;
                    }
                } 
                else {
                    int listType;
                    // groupType is fixed at 1, so a type 1 request always opens a type 3 tab.
                    // Every other type opens a type 6 tab, selected straight away.
                    if (type == 1) {
                        int groupType = 1;
                        listType = groupType == 1? 3 : groupType == 2? 4 : groupType == 3? 5 : - 1;
                    }
                    else {
                        listType = 6;
                    }
                    addItem(listType, new ChatItem(contact, type, null, 1, this.canvas), true);
                }
            }
        }
    }
    
    /**
     * Starts at 2 to skip the two fixed tabs at the front; returns -1 when there is no typing tab.
     */
    public final int findTypingItem() {
        for (int i=2; i<items.size(); i++)
            if (((ListEntry) items.elementAt(i)).type == 7) {
                return i;
            }
        return -1;
    }
        
    /**
     * Exact, case-sensitive username match on type 3 tabs only.
     */
    public final int indexOfContact(String contactName) {
        for (int i=2; i<items.size(); i++) {
            if (((ListEntry) items.elementAt(i)).type == 3 && ((ListEntry) items.elementAt(i)).chatItem.getUsername().equals(contactName))
                return i;
        }
        return -1;
    }
    
    /**
     * A null contactName targets the selected tab. The tab becomes type 4, so setItemStatus and
     * indexOfContact no longer find it, and it shows the fixed type 4 label.
     */
    public final void setItemOffline(String reason, String contactName) {
        synchronized(this) {
            ChatItem item;
            int index = -1;
            if (contactName != null) {
                for (int i=0; i<items.size(); i++) { 
                    if (((ListEntry) items.elementAt(i)).chatItem != null && ((ListEntry) items.elementAt(i)).chatItem.matches(1, contactName)) {
                        index = i;
                        break;
                    }
                }
            }
            else
                index = selected;
            
            if (index != -1) {
                item = ((ListEntry) items.elementAt(index)).chatItem;
                item.setReason(reason);
                item.contact = null;
                item.setState(2);
                ((ListEntry) items.elementAt(index)).type = 4;
            }
        }
    }
    
    /**
     * contactId above 1 marks a group message, matched on groupName against type 4 and 5 tabs.
     * Otherwise chatName is matched through ChatItem.matches with subtype. groupName must be
     * non-null for group messages, and chatName when an existing tab matches, since equals is
     * called on them.
     */
    public final void addOrUpdateMessage(int type, int chatId, String text, int subtype, String chatName, String name, int contactId, String groupName, String time, short timezone) {
        synchronized(this) {
            synchronized(items) {

                int index = -1;
                ListEntry item = null;

                ChatItem chatItem = null;

                for (int i=0; i<items.size(); i++) {
                    item = (ListEntry) items.elementAt(i);
                    if (item.type == 2 || item.type == 1 || item.type == 7 || item.type == 8) { // skips the fixed entries and the typing entry
                        continue;
                    }
                    if (contactId > 1) {
                        if ((item.type == 4 || item.type == 5) && item.chatItem.groupName.equals(groupName)) {
                            index = i;
                            break;
                        } 
                    }

                    else if (item.chatItem.matches(subtype, chatName)) {
                        if (subtype == 1 && item.type == 3) {
                            index = i;
                            break;
                        }
                        else {
                            if (item.type == 6) {
                                index = i;
                                break;  
                            }
                        }
                    }
                }
                if (index != -1) { //if the item is found
                    if (contactId > 1) {
                        // A sender name equal to the group name means the group itself: the
                        // message is stored as type 3, and for contactId 2 the sender gets the
                        // same label as type 4 tabs.
                        if (groupName.equals(name)) {
                            type = 3;
                            if (contactId == 2)
                                name = StringTable.getString(132);
                        }
                        item.chatItem.addMessage(type, name, text.trim(), time, timezone);
                    }
                    else {
                        // A sender equal to the chat name is shown under the tab title.
                        if (chatName.equals(name))
                            name = item.chatItem.getTitle();
                        item.chatItem.addMessage(type, name, text.trim(), time, timezone);
                    }
                } 
                else { //if the item is NOT found


                    if (contactId > 1) {

                        chatItem = new ChatItem(null, subtype, groupName, contactId, canvas);
                        if (groupName.equals(name)) {
                            type = 3;
                            if (contactId == 2)
                                name = StringTable.getString(132);
                        }
                        // contactId 2 opens a type 4 tab, any other group id a type 5 tab. New
                        // tabs are added unselected.
                        if (contactId == 2)
                            addItem(4, chatItem, false);
                        else
                            addItem(5, chatItem, false);
                    }

                    else if (chatId != - 1) {
                        // A chat known to the store reuses its stored contact. Otherwise a
                        // placeholder ContactInfo is built, with the property for subtype set to
                        // chatName.
                        int contactIndex;
                        if ((contactIndex = store.indexOfChat(chatId)) != - 1) {
                            chatItem = new ChatItem(ContactList.contactAt(contactIndex), subtype, null, contactId, canvas);
                            if (subtype == 1)
                                addItem(3, chatItem, false);
                            else
                                addItem(6, chatItem, false);
                        }

                        else {
                            ContactInfo contact = new ContactInfo(chatName, - 1, - 1, 0);
                            if (subtype == 1) {
                                contact.setProperty(57, chatName);
                                chatItem = new ChatItem(contact, subtype, null, contactId, canvas);
                                addItem(3, chatItem, false); 
                            } 
                            else {
                                if (subtype == 4)
                                    contact.setProperty(59, chatName);
                                else if (subtype == 6)
                                    contact.setProperty(75, chatName);
                                else if (subtype == 8)
                                    contact.setProperty(79, chatName);
                                else if (subtype == 5)
                                    contact.setProperty(77, chatName);
                                chatItem = new ChatItem(contact, subtype, null, contactId, canvas);
                                addItem(6, chatItem, false);
                            }
                        }
                    }

                    else { //no chatID, same as above
                        ContactInfo contact = new ContactInfo(chatName, - 1, - 1, 0);
                        if (subtype == 1) {
                            contact.setProperty(57, chatName);
                            chatItem = new ChatItem(contact, subtype, null, contactId, canvas);
                            addItem(3, chatItem, false);
                        } 
                        else {
                            if (subtype == 4)
                                contact.setProperty(59, chatName);
                            else if (subtype == 6)
                                contact.setProperty(75, chatName);
                            else if (subtype == 8)
                                contact.setProperty(79, chatName);     
                            else if (subtype == 5)
                                    contact.setProperty(77, chatName);
                            chatItem = new ChatItem(contact, subtype, null, contactId, canvas);
                            addItem(6, chatItem, false);
                        }
                    }

                    index = items.size() - 1; //update item to newly added item
                    item = (ListEntry) items.elementAt(index);
                    // past the tab limit no tab was added, and the message is dropped
                    if (item.chatItem != chatItem)
                        return;
                    // Sender label: the tab title when there is one, else the type 4 label for
                    // group type 2 with message type 3, else name.
                    item.chatItem.addMessage(type, item.chatItem.getTitle() != null? item.chatItem.getTitle() : (type == 3 && item.chatItem.getGroupType() == 2?  StringTable.getString(132) : name), text.trim(), time, timezone);
                    // Only contactId 3 brings the new tab into focus.
                    if (contactId == 3) {
                        this.selectItem(index);
                    }
                }
                // The selected tab never keeps an alert. Unseen tabs are flagged once and the
                // focused one is cleared, so the canvas count stays at one per flagged tab.
                if (this.selected != index) {
                    if (!((ListEntry) items.elementAt(index)).hasAlert()) {
                        ((ListEntry) items.elementAt(index)).setAlert(true);
                        this.canvas.addAlert();
                    }
                }
                else {
                    if (((ListEntry) items.elementAt(index)).hasAlert()) {
                        ((ListEntry) items.elementAt(index)).setAlert(false);
                        this.canvas.clearAlert();
                    }
                }
            }
            // The sound plays for every message, whether the tab is new or not, outside the items
            // lock.
            if (DeviceInfo.getSetting(2) == 1) {
                AlertType.INFO.playSound(canvas.display);
            }
        }
    }
    
    /*
     * Paints the tab row:
     * 1) the header gradient
     * 2) the left and right arrows when entries are scrolled out of view, highlighted when a hidden entry has an alert
     * 3) the unselected tabs, leaving room for the selected one, which is drawn last on top
     */
    public final void paint(Graphics g) {
        synchronized(this) {
            boolean hasAlert = false;
            
            for (int i=0; i<DeviceInfo.headerHeight; ++i) { // header gradient, one line per pixel row
                g.setColor(headerGradient[i]);
                g.drawLine(0, i, DeviceInfo.screenWidth, i);
            }
            
            // A highlighted arrow is drawn only while blinkOn is set, and the plain one otherwise,
            // so the arrow flashes.
            if (firstVisible > 0) {
                //paints the left arrow 
                for (int i=0; i<firstVisible; ++i) {  
                    if (((ListEntry) this.items.elementAt(i)).hasAlert() && selected != i) { // a hidden entry has an alert
                        if (canvas.blinkOn) {
                            StringTable.drawLeftArrow(g, true, 0,  DeviceInfo.headerHeight /2  - 6);
                            hasAlert = true;
                        }
                        break;
                    }
                }
                if (!hasAlert) {
                    StringTable.drawLeftArrow(g, false, 0,  DeviceInfo.headerHeight /2  - 6);
                    hasAlert = false;
                }    
            }
            if (lastVisible < this.items.size() - 1) {
                //paints the right arrow
                hasAlert = false;
                for (int i=this.items.size() - 1; i>lastVisible; --i) {  
                    if (((ListEntry) this.items.elementAt(i)).hasAlert() && selected != i) {                    
                        if (canvas.blinkOn) {
                            StringTable.drawRightArrow(g, true, DeviceInfo.screenWidth - 12, DeviceInfo.headerHeight /2  - 6);
                            hasAlert = true;
                        }
                        break;
                    }  
                } 
                if (!hasAlert) {
                    StringTable.drawRightArrow(g, false, DeviceInfo.screenWidth - 12, DeviceInfo.headerHeight /2  - 6);
                }    
            }
            
            // Every tab left of the selected one is 21 pixels wide, so dx is where the loop
            // reaches it: firstVisible 3 and selected 5 give 7 + 2 * 21 = 49. The selected tab is
            // drawn last because its bottom border runs under the other tabs. selected must lie
            // between firstVisible and lastVisible.
            int x = rowMargin;
            int dx = rowMargin + ((selected - firstVisible) * 21);
            for (int i=firstVisible; i<=lastVisible; ++i) { 
		if (i == selected)
		    x = x + ItemListView.selectedWidth;
                else
		    x = x + paintTab(x, i, false, g);
            }
            paintTab(dx, selected, true, g);
        }
    }

    private int paintTab(int x, int i, boolean isSelectedItem, Graphics g) {
        int width;
        // Only the selected tab has a variable width and a label. The others are 21 pixels and
        // show just their icon.
        width = isSelectedItem? selectedWidth : 21;
        if (isSelectedItem)
            g.setColor(StringTable.getColor(14));
        else
            g.setColor(StringTable.getColor(15));
        // left, top and right border of the tab
        g.drawLine(x, 2, x, DeviceInfo.headerHeight - 1); 
        g.drawLine(x + 1, 1, x + width - 1 - 2, 1);
        g.drawLine(x + width - 1 - 1, 2, x + width - 1 - 1, DeviceInfo.headerHeight - 1);
        
        if (isSelectedItem)
            g.setColor(StringTable.getColor(7));
        else
            g.setColor(StringTable.getColor(10));
        // highlight line just below the top border
        g.drawLine(x + 1, 2, x + width - 1 - 1, 2);    
       
        if (isSelectedItem){
            // Body rows 3 to headerHeight - 1, one gradient entry per row.
            for (int j=0; j<DeviceInfo.headerHeight - 3; ++j) { 
                g.setColor(selectedGradient[j]);
                g.drawLine(x + 1, j + 3, x + width - 1 - 2, j + 3); 
            }
        }
        
        else if (((ListEntry) items.elementAt(i)).hasAlert() && canvas.blinkOn) {
            // An unseen tab with an alert alternates between the active and normal fills as
            // blinkOn toggles.
            for (int j=0; j<DeviceInfo.headerHeight - 3; ++j) {
                g.setColor(activeGradient[j]);
                g.drawLine(x + 1, j + 3, x + width - 1 - 2, j + 3);
            }
        } 
        
        else {
            for (int j=0; j<DeviceInfo.headerHeight - 3; ++j) {
                g.setColor(normalGradient[j]);
                g.drawLine(x + 1, j + 3, x + width - 1 - 2, j + 3);
            }
        }
        
        if (isSelectedItem) {
            g.setColor(StringTable.getColor(14));
            // bottom border on either side of the selected tab
            g.drawLine(0, DeviceInfo.headerHeight - 1, x, DeviceInfo.headerHeight - 1);
            // The gap from x to x + width - 1 leaves the selected tab open at the bottom.
            g.drawLine(x + width - 1, DeviceInfo.headerHeight - 1, DeviceInfo.screenWidth, DeviceInfo.headerHeight - 1);
        }

        String text = StringTable.getString(126);
        int imgId = 0;
        
        switch (((ListEntry) items.elementAt(i)).type) {
            case 1:
                text = StringTable.getString(126);
                imgId = 52;
                break;
            case 2:
                text = StringTable.getString(312);
                imgId = 53;
                break;
            case 3:
            case 6:
                text = ((ListEntry) items.elementAt(i)).chatItem.getTitle();
                imgId = 54;
                break;
            case 4:
                text = StringTable.getString(132);
                imgId = 54;
                break;
            case 5:
                text = ((ListEntry) items.elementAt(i)).chatItem != null? ((ListEntry) items.elementAt(i)).chatItem.groupName : StringTable.getString(60);
                imgId = 54;
                break;
            case 7:
                text = StringTable.getString(182);
                // Shows the typing text once there is any, else the default label.
                if (ScreenState.typingText != null && !ScreenState.typingText.equals(""))
                    text = ScreenState.typingText;
                imgId = 56;
                break;
            case 8:
                // Falls back to a fixed label when there is no ChatItem, which the fixed type 8
                // tab never has.
                text = ((ListEntry) items.elementAt(i)).chatItem == null? StringTable.getString(60) : ((ListEntry) items.elementAt(i)).chatItem.groupName;
                imgId = 54;
                break;
        }
        
        
        StringTable.drawIcon(g, imgId, x + 1 + 3, 4, Graphics.TOP|Graphics.LEFT);
        
        if (isSelectedItem) {
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
            // The text gets width - 24 pixels, which is 55 for a 79-pixel tab. It is drawn from x
            // + 19, right of the icon.
            String label = DeviceInfo.truncate(text, (width - 12 - 1 - 2) - 9, g);
            g.setColor(StringTable.getColor(17));
            g.drawString(label, x + 1 + 6 + 12, 3, Graphics.TOP|Graphics.LEFT);
        }  
        // The caller advances x by this.
        return width;
    }

    /**
     * A tab outside the window scrolls it so the tab becomes the last visible one. firstVisible is
     * derived from lastVisible, then lastVisible from firstVisible. With 8 visible tabs and window
     * 0 to 7, selecting 12 gives 5 to 12.
     */
    public final void selectItem(int index) {
        synchronized(this) {
            selected = index;
            if (selected > lastVisible || selected < firstVisible)
                this.lastVisible = selected;
            updateFirstVisible();
            updateLastVisible();
            updateSoftKeys(selected);
        }
    }
    
    /**
     * Soft-key state follows the tab type, and types outside 1 to 8 leave it unchanged. Selecting
     * the type 8 tab also notifies canvas.
     */
    public final void updateSoftKeys(int index) {

	ListEntry item = (ListEntry) items.elementAt(index);
        switch(item.type) {
            case 1:
                DeviceInfo.softKeyState = 10;
                break;
            case 2:
                DeviceInfo.softKeyState = 50;
                break;
            case 3:
            case 4:
            case 5:
            case 6:
                DeviceInfo.softKeyState = 6;
                break;
            case 7:
                DeviceInfo.softKeyState = 48;
                break;
            case 8:
                DeviceInfo.softKeyState = 55;
                canvas.onRecentActivitySelected();
                break;
        }
    }

    public final int getItemType(int index) {
        return ((ListEntry) items.elementAt(index)).type;
    }
 
    /**
     * direction 1 moves left and 2 moves right. At either end it returns without refreshing, and
     * the window scrolls one tab at a time. Any other value only redoes soft keys and alert.
     * Landing on a tab clears its alert, and the refresh runs after the lock is released.
     */
    public final void moveSelection(int direction) {
        synchronized(this) {
            if (direction == 1) {
                if (selected == 0)
                    return;
                selected--;
                if (selected < firstVisible) {
                    this.firstVisible = selected;
                    updateLastVisible();
                }
            }
            else if (direction == 2) {
                if (selected == items.size() - 1)
                    return;
                selected++;
                if (selected > lastVisible) {
                    this.lastVisible = selected;
                    updateFirstVisible();
                }
            }
            this.updateSoftKeys(selected);
            if (((ListEntry) items.elementAt(selected)).hasAlert()) {
                ((ListEntry) items.elementAt(selected)).setAlert(false);
                this.canvas.clearAlert();
            }
        }
        canvas.refresh(Integer.MAX_VALUE);
    }
}
