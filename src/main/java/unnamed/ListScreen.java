/*
 * Builds and draws a scrollable form on a MIDP Graphics buffer: the constructor fills the items
 * Vector with typed rows chosen by screenType, and paint draws those that fit between the title
 * bar and the bottom of the screen. A row's type decides both its height in fitItem and the draw
 * routine that renders it, so the two have to agree. Navigation keeps selectedIndex, topIndex and
 * bottomIndex in step, and anchorBottom tells paint whether to lay rows out downward from topIndex
 * or upward from bottomIndex. selectNext and selectPrevious skip rows that take no input and shift
 * the window when the selection leaves it, while an open option row takes the keys for its own
 * list. Layout metrics are static and are recomputed by every constructor, so all instances share
 * the latest values.
 */
package unnamed;

import com.quavovia.Roshan.DeviceInfo;
import com.quavovia.Roshan.Main;
import com.quavovia.Roshan.ServerConfig;
import com.quavovia.Roshan.StringTable;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Driven from outside through paint and the select and scroll methods; each of these locks the
 * instance, so paint does not read the window indices while a key handler is changing them.
 */
public final class ListScreen {

	/**
	 * Pixel gap of a spacer row (type 4); fitItem subtracts it and paint moves by it in both
	 * layout directions.
	 */
	private static int spacing = 3;

	/**
	 * This and the next three heights are set from the buffer font in the constructor; being
	 * static, the most recently built ListScreen decides them for every instance.
	 */
	private static int headingHeight;

	private static int rowHeight;

	private static int textHeight;

	private static int buttonHeight;

	/**
	 * Y where rows start, 6 pixels below DeviceInfo.headerHeight; the title and its gradient fill
	 * the pixel rows above it.
	 */
	private static int listTop;

	/**
	 * Requested with listTop entries in the constructor; paint reads entries 0 to listTop - 1, one
	 * per pixel row of the title area.
	 */
	private static int[] headerColors;

	/**
	 * Rebuilt on every drawTabButton call with buttonHeight - 1 entries, one per interior line of
	 * the button.
	 */
	private static int[] gradientColors;

	/**
	 * Widest a wrapped text line may be, screenWidth - 6, assigned inside the contentWidth
	 * initializer below; addWrappedOption allows 23 pixels less.
	 */
	private static int wrapWidth;

	/**
	 * Set once when the class loads, from the screen width known then: a 176-pixel screen gives
	 * wrapWidth 170 and contentWidth 150. Field boxes span x 4 to 4 + contentWidth, and option
	 * rows with width 0 use it too.
	 */
	private static int contentWidth = (wrapWidth = DeviceInfo.screenWidth - 6) - 20;

	/**
	 * Height of the image decoded from resource data 3; fitItem needs it for type 16 rows before
	 * any drawing, so screen 30 sets it in the constructor, and drawImageRow sets it again on each
	 * draw.
	 */
	private static int imageHeight;

	/**
	 * Rows in display order; every index the methods take is an index into this Vector, and each
	 * row's type fixes its height, its drawing and whether selection may stop on it.
	 */
	public Vector items = new Vector();

	public String title;

	public int screenType;

	/**
	 * Index of the highlighted row; changed through setSelectedIndex, or assigned directly by
	 * setInputValues.
	 */
	private int selectedIndex = 0;

	/**
	 * First row drawn while anchorBottom is 0.
	 */
	private int topIndex = 0;

	/**
	 * Last row of the window: the first row that did not fully fit, or the last row when all of
	 * them fit. With anchorBottom 1 paint starts from this row and works upward.
	 */
	private int bottomIndex = 0;

	/**
	 * 0 makes paint lay rows out from topIndex downward; 1 makes it start at bottomIndex and work
	 * upward, so the bottom row stays fully on screen.
	 */
	private int anchorBottom = 0;

	/**
	 * Length of the arrays in which paint keeps option rows for later drawing; it has to be at
	 * least the number of type 12 rows laid out, so screens 23 and 52 set it to the number of
	 * option rows they add.
	 */
	public int optionCount = 0;

	/**
	 * Read only by screen 23 to choose its first input: 0 adds a three-choice option row, 1 a
	 * value field holding addInfo, 2 a type 9 field. It must be set before that screen is built.
	 */
	public static int variant;
	
	/**
	 * Source of string 1 and data 3 for screen 30 and for image rows; null until assigned, so it
	 * must be set before either is used.
	 */
	public static Resources resources = null;

	/**
	 * Builds the rows for screenType from string table entries and addInfo, then measures how many
	 * rows fit on the first screen and chooses the first selection. Screens 12, 18, 35, 36, 22 and
	 * 53 read addInfo's characters, so they need it non-null.
	 */
	public ListScreen(String title, int screenType, String addInfo) {

		int freeHeight; //Height left for the rows

		this.title = title;
		this.screenType = screenType;

		listTop = DeviceInfo.headerHeight + 6;

		// Text, row and heading heights are the font height + 2, buttons + 4: a 12-pixel font
		// gives 14 and 16.
		textHeight = DeviceInfo.bufferGraphics.getFont().getHeight() + 2;
		rowHeight = DeviceInfo.bufferGraphics.getFont().getHeight() + 2;
		headingHeight = DeviceInfo.bufferGraphics.getFont().getHeight() + 2;
		buttonHeight = DeviceInfo.bufferGraphics.getFont().getHeight() + 4;
		headerColors = StringTable.gradient(StringTable.getColor(62), StringTable.getColor(63),
				listTop);

		// Each case appends rows in display order: addLabelValue adds heading, field and spacer,
		// addWrappedText adds heading lines, and addWrappedOption adds a check box row.
		switch (screenType) {
		case 1:
			addWrappedText(new StringBuffer().append("ver: ").append(Main.version)
					.toString());
			addWrappedText(StringTable.getString(325));
			addWrappedText(StringTable.getString(322));
			// Type 4 rows are spacers; selectNext and selectPrevious pass over them.
			items.addElement(new ListRow(false, null, 4, null));
			addWrappedText(StringTable.getString(82));
			break;
		case 8:
			addWrappedText(StringTable.format(StringTable.getString(140),
					addInfo));
			items.addElement(new ListRow(false, null, 4, null));
			items.addElement(new ListRow(false, null, 5, StringTable
					.getString(22)));
			items.addElement(new ListRow(false, null, 4, null));
			items.addElement(new ListRow(false, null, 5, StringTable
					.getString(244)));
			items.addElement(new ListRow(false, null, 4, null));
			items.addElement(new ListRow(false, addInfo, 5,
					StringTable.getString(319)));
			items.addElement(new ListRow(false, null, 4, null));

			addWrappedOption(StringTable.format(StringTable.getString(8),
					addInfo), true, StringTable.getString(16));
			addWrappedOption(StringTable.format(StringTable.getString(283),
					addInfo), false, StringTable.getString(281));
			break;
		case 9:
			addLabelValue(StringTable.getString(99),null);
			addLabelValue(StringTable.getString(186), null);
			addLabelValue(StringTable.getString(188), null);
			
			addLabelValue(StringTable.getString(198), null);
			addLabelValue(StringTable.getString(332), null);
			addLabelValue(StringTable.getString(139), null);
			addLabelValue(StringTable.getString(20), null);
			items.addElement(new ListRow(false, null, 5, StringTable
					.getString(311)));
			break;
		case 11:
			addLabelValue(StringTable.getString(205),null);
			items.addElement(new ListRow(false, null, 5, StringTable
					.getString(83)));
			items.addElement(new ListRow(false, null, 10, StringTable
					.getString(141)));
			break;
		case 12:
		case 18:
		case 35:
		case 36:
			// one text block per line, empty lines become spacers
			int j = 0;
			int lineEnd = 0;
			// j is the start of the current line and lineEnd the next newline. A last piece with
			// no newline is wrapped and ends the loop, and a trailing newline ends it without
			// adding a row. Example: "a\n\nb" gives a heading for a, a spacer, then a heading for
			// b.
			while (j < addInfo.length()) {
				if ((lineEnd = addInfo.indexOf("\n",j)) == -1){
						addWrappedText(addInfo.substring(j,addInfo.length()));
								break;
				}
				
				if (addInfo.substring(j, lineEnd)==null || addInfo.substring(j,lineEnd).length()==0)
					items.addElement(new ListRow(false, null, 4, null));
				else
						addWrappedText(addInfo.substring(j, lineEnd));
				j=lineEnd+1;
				
			}
			
			break;
		case 13:
			addLabelValue(StringTable.getString(278), ServerConfig.primarySetting);
			addLabelValue(StringTable.getString(228), ServerConfig.secondarySetting);
			
			// Both choices are check boxes; only the one matching Main.connectionMode starts
			// ticked.
			addWrappedOption(StringTable.getString(296), Main.connectionMode==Main.firstConnectionMode,StringTable.getString(296));
			addWrappedOption(StringTable.getString(142), Main.connectionMode==Main.secondConnectionMode,StringTable.getString(142));
			items.addElement(new ListRow(false, null, 4, null));
			items.addElement(new ListRow(false, null, 5, StringTable
					.getString(73)));
			break;

		case 14:
			addWrappedText(StringTable.getString(339));
			items.addElement(new ListRow(false, null, 4, null));
			addLabelValue(StringTable.getString(188), DeviceInfo.savedInput);
			items.addElement(new ListRow(false, null, 5, StringTable
					.getString(81)));
			break;
		case 40:
			addWrappedText(StringTable.getString(300));
			items.addElement(new ListRow(false, null, 4, null));
			addLabelValue(StringTable.getString(188), DeviceInfo.savedInput);
			items.addElement(new ListRow(false, null, 5, StringTable
					.getString(81)));
			break;
		case 15:
			addLabelValue(StringTable.getString(315), null);
			items.addElement(new ListRow(false, null, 2, StringTable
					.getString(224)));
			items.addElement(new ListRow(false, null, 1, StringTable
					.getString(224)));
			// Each box starts ticked when its DeviceInfo flag reads 1.
			addWrappedOption(StringTable.getString(245), DeviceInfo.getFlag(1)==1,StringTable.getString(257));
			addWrappedOption(StringTable.getString(30),  DeviceInfo.getFlag(16)==1, StringTable.getString(29));
			addWrappedOption(StringTable.getString(175), DeviceInfo.getFlag(13)==1, StringTable.getString(175));
			items.addElement(new ListRow(false, null, 4, null));
			items.addElement(new ListRow(false, null, 5, StringTable
					.getString(174)));

			items.addElement(new ListRow(false, null, 4, null));
			items.addElement(new ListRow(false, null, 10, StringTable
					.getString(124)));
			items.addElement(new ListRow(false, null, 4, null));
			items.addElement(new ListRow(false, null, 10, StringTable
					.getString(242)));
			items.addElement(new ListRow(false, null, 4, null));
			items.addElement(new ListRow(false, null, 10, StringTable
					.getString(78)));
			break;
		case 17:
			items.addElement(new ListRow(false, null, 2,
					StringTable.getString(190)));
			items.addElement(new ListRow(false, null, 3,StringTable.getString(190)));
			items.addElement(new ListRow(false, null, 4, null));
			items.addElement(new ListRow(false, null, 2, StringTable
					.getString(191)));
			items.addElement(new ListRow(false, null, 3, StringTable
					.getString(191)));
			items.addElement(new ListRow(false, null, 4, null));

			// Extra options add a check box and a link row, each followed by a spacer, so row
			// indices after this point depend on DeviceInfo.showExtraOptions.
			if(DeviceInfo.showExtraOptions){
				addWrappedOption(StringTable.getString(45), true, StringTable.getString(45)); 
				items.addElement(new ListRow(false, null, 4, null));
			}
			items.addElement(new ListRow(false, null, 5, StringTable
					.getString(46)));
			items.addElement(new ListRow(false, null, 4, null));
			if(DeviceInfo.showExtraOptions){
				items.addElement(new ListRow(false, null, 10, StringTable
						.getString(70)));
				items.addElement(new ListRow(false, null, 4, null));
			}
			items.addElement(new ListRow(false, null, 10, StringTable
					.getString(141)));
			break;
		case 22:
			items.addElement(new ListRow(false, null, 2, StringTable
					.getString(315)));
			// With this extra text the user field is no longer at index 1, which matters for
			// setInputValues.
			if (addInfo.equals(StringTable.getString(196)))
				addWrappedText(StringTable.getString(104));
					
			
			items.addElement(new ListRow(false, null, 0, StringTable
					.getString(315)));
			items.addElement(new ListRow(false, null, 4, null));
			items.addElement(new ListRow(false, null, 2, StringTable
					.getString(224)));
			items.addElement(new ListRow(false, null, 1, StringTable
					.getString(224)));
			items.addElement(new ListRow(false, null, 4, null));
			items.addElement(new ListRow(false, null, 5, StringTable
					.getString(256)));
			break;

		case 23:
			addWrappedText(StringTable.getString(189));
						
			// optionCount has to match the option rows this screen adds: the contact row below
			// always adds one, and variant 0 adds a second.
			if(variant==0){
				addOptionRow(0,new OptionItem[]{
						new OptionItem(StringTable.getString(269),StringTable.getString(269))
					   ,new OptionItem(StringTable.getString(109),StringTable.getString(109))
					   ,new OptionItem(StringTable.getString(108),StringTable.getString(108))},0);
				optionCount = 2;
				
			}else if(variant==1){
				
				items.addElement(new ListRow(false, addInfo,0,StringTable.getString(315)));
				optionCount = 1;
			}		
			else if(variant==2){
				
				items.addElement(new ListRow(false, null, 9, StringTable.getString(188)));
				optionCount = 1;
			}
			
			addLabelValue(StringTable.getString(341),
					ServerConfig.savedValues[0]);
			
			items.addElement(new ListRow(false, null, 2,
					StringTable.getString(17)));
			
			// Two fixed choices followed by one per contact, whose name is the text shown and
			// whose id, as a string, is the second argument. With no contacts only the two fixed
			// entries exist.
			OptionItem[] options = new OptionItem[2 + ContactList.contacts.size()];
			
			OptionItem controlUser= new OptionItem(StringTable.getString(212), StringTable.getString(212));
			OptionItem sameUser =	new OptionItem(StringTable.getString(84), StringTable.getString(84));
			// Only this second entry gets the dotted underline when the list is open.
			sameUser.underlined = true;
			
			options[0] = controlUser;
			options[1] = sameUser;
			if (ContactList.contacts.size() > 0) {
				
				for (int i = 0; i < ContactList.contacts.size(); i++) {
					ContactInfo contact = (ContactInfo) ContactList.contacts.elementAt(i);
					options[2 + i] = new OptionItem(contact.name,
							String.valueOf(contact.id));
				}
			}
						   
			addOptionRow(0,options,0);	

			addWrappedOption(StringTable.getString(282), true,StringTable.getString(281));

			items.addElement(new ListRow(false, null, 5, StringTable
					.getString(149)));
			
			break;

		case 30:
			addLabelValue(StringTable.getString(315), null);
			addLabelValue(StringTable.getString(224), null);
			
			items.addElement(new ListRow(false, null, 2, StringTable
					.getString(188)));
								
			// A type 9 field prefilled from resources string 1, so resources must already be set.
			items.addElement(new ListRow(true, resources.getString((short)1), 9, StringTable
					.getString(188)));
			items.addElement(new ListRow(false, null, 4, null));

			Image image;
			items.addElement(new ListRow(false, null, 2, StringTable
					.getString(110)));
			items.addElement(new ListRow(false,  null, 16, StringTable
					.getString(258)));
	
			
			// Decoded here only to learn its height, which the fit loop below needs for the type
			// 16 row above.
			image=Image.createImage( resources.getData((short)3),0,resources.getData((short)3).length);
			imageHeight=image.getHeight();
			
				
			items.addElement(new ListRow(false, null, 4, null));
			
			addWrappedOption(StringTable.getString(144), true,"TC");
			
			items.addElement(new ListRow(false, null, 4, null));
			items.addElement(new ListRow(false, null, 5, StringTable
					.getString(293)));
			
			items.addElement(new ListRow(false, null, 10, StringTable
					.getString(141)));
			
			break;

		case 41:
			addWrappedText(StringTable.getString(107));
			items.addElement(new ListRow(false, null, 4, null));
			items.addElement(new ListRow(false, null, 5, StringTable
					.getString(111)));
			items.addElement(new ListRow(false, null, 4, null));
			items.addElement(new ListRow(false, null, 5, StringTable
					.getString(253)));
			items.addElement(new ListRow(false, null, 4, null));
			items.addElement(new ListRow(false, null, 5, StringTable
					.getString(287)));
			break;

		case 43:
			addWrappedText(StringTable.format(StringTable.getString(77),
					Main.connectionMode==Main.firstConnectionMode?StringTable.getString(296):StringTable.getString(142)));
			items.addElement(new ListRow(false, null, 5, StringTable
					.getString(174)));
			addWrappedText(StringTable.getString(220));
			items.addElement(new ListRow(false, null, 5, StringTable
					.getString(243)));
			break;

		case 49:
			addWrappedText(StringTable.getString(327));
			break;

		case 52:
			items.addElement(new ListRow(false, null, 2, StringTable.getString(225)));
			items.addElement(new ListRow(false, null, 9, StringTable
					.getString(188)));
			optionCount = 1;
			addLabelValue(StringTable.getString(203), null);
			
		
			items.addElement(new ListRow(false, null, 2, StringTable
					.getString(131)));
			OptionItem[] contactOptions = new OptionItem[2 + ContactList.contacts.size()];
			OptionItem noneSelected= new OptionItem(StringTable.getString(212), StringTable.getString(212));
			OptionItem selectedAll= new OptionItem(StringTable.getString(84), StringTable.getString(84));
			selectedAll.underlined=true;
			contactOptions[0]	 = noneSelected;
			contactOptions[1] = selectedAll;
			
		
			if (ContactList.contacts.size() > 0) {
				for (int i = 0; i < ContactList.contacts.size(); i++) {
					ContactInfo contact = (ContactInfo) ContactList.contacts
							.elementAt(i);		
					contactOptions[2 + i] = new OptionItem(contact.name,
							String.valueOf(contact.id));
				}
			}
			
			addOptionRow(0,contactOptions,0);

			items.addElement(new ListRow(false, null, 4, null));
			items.addElement(new ListRow(false, null, 5, StringTable
					.getString(6)));
			break;

		case 53:
			addWrappedText(addInfo);
			items.addElement(new ListRow(false, null, 5, StringTable
					.getString(1)));
			items.addElement(new ListRow(false, null, 5, StringTable
					.getString(244)));
			addWrappedOption(StringTable.getString(34), false, StringTable
					.getString(34));
			addWrappedOption(StringTable.getString(25), false, StringTable
					.getString(25));
			break;

		case 54:
			addWrappedText(StringTable.getString(227));
			items.addElement(new ListRow(false, null, 4, null));
			items.addElement(new ListRow(false, null, 5, StringTable
					.getString(302)));
			addWrappedText(StringTable.getString(220));
			items.addElement(new ListRow(false, null, 4, null));
			items.addElement(new ListRow(false, null, 5, StringTable
					.getString(180)));
			break;

		case 56:
			addLabelValue(StringTable.getString(259), addInfo);
			items.addElement(new ListRow(false, null, 5, StringTable
					.getString(259)));
			items.addElement(new ListRow(false, null, 10, StringTable
					.getString(141)));
			break;
		}

		topIndex = 0;

		freeHeight = DeviceInfo.screenHeight - listTop;
		// find the last row that fits on the first screen
		int k;
		for (k = 0; k < items.size() && (freeHeight = fitItem(k, freeHeight)) >= 0; k++)
			;

		// fitItem subtracts each row's height until one overflows. Example: 100 free pixels and
		// rows of 20 leave 80, 60, 40, 20 and 0, then row 5 gives -20, so k stops at 5 and
		// bottomIndex is 5, the partly visible row; when all rows fit, k ends at the row count and
		// bottomIndex is the last row.
		if(freeHeight < 0)
			bottomIndex = k;
		else
			bottomIndex = k - 1;
		
		// Text-only screens select topIndex, 0 here; screen 15 keeps index 0, its first heading;
		// screen 40 selects its first button; the rest take the first row of an input type.
		switch (screenType) {
		case 1:
		case 12:
		case 18:
		case 35:
		case 36:
		case 49:
			setSelectedIndex(topIndex);
			break;
		case 15:
			return;
		case 40:
			int i = 0;
			// Screen 40 always adds a type 5 row, so this scan stops on it.
			while (getItemType(i) != 5) {
				i++;

			}
			
			setSelectedIndex(i);
			
			break;

		default:
			// select the first row that accepts input
			int it = 0;
			// Needs at least one row of these types in the list, because getItemType is called
			// before the size test.
			while (getItemType(it) != 5 && getItemType(it) != 0
					&& getItemType(it) != 1 && getItemType(it) != 12
					&& getItemType(it) != 9 && getItemType(it) != 16
					&& getItemType(it) != 3 && it < items.size()) {
				it++;

			}
			setSelectedIndex(it);
			
			break;
		}
	}

	/**
	 * Sets the value of every field, type 9 row or image row whose label equals label by replacing
	 * the row with a new one of the same type and label, so any other state held on the old row
	 * object is dropped. Headings share the label but are type 2 and are left alone. A null label
	 * or value does nothing.
	 */
	public final void setValueByLabel(String label,String value) {
		if (label == null || value==null) return;
		for (int i = 0; i < getItemCount(); i++) {
			if ((getItemType(i) == 0 || getItemType(i) == 9 || getItemType(i) == 16)
					&& (getItemText(i).equals(label))) {
				items.setElementAt(new ListRow(false, value, getItemType(i),
						label), i);
			}
		}
	}

	// internal method for adding label-value pairs
	private void addLabelValue(String label, String value) {
		// The label goes on the field row too, because setValueByLabel and setInputValues find the
		// field by that text.
		items.addElement(new ListRow(false, null, 2, label));
		items.addElement(new ListRow(false, value, 0,
				label));
		items.addElement(new ListRow(false, null, 4, null));
	}

	// public methods for scrolling and object selection

	public final void scrollDown() {
		synchronized (this) {
			int free;
			if (bottomIndex <= getItemCount() - 1) {
				free = DeviceInfo.screenHeight - listTop
						- getItemCount() * (headingHeight + 1);
				if (free < 0) {
					if (bottomIndex != getItemCount() - 1){
					bottomIndex++;
					topIndex++;
					}
					anchorBottom = 1;
				}
			}
		}
	}

	/**
	 * Down key: an open option row moves to its next option and stops at the last one; otherwise
	 * the selection moves to the next row that takes input, and the window is rebuilt around it
	 * once it reaches bottomIndex. At the last row only an open option row reacts.
	 */
	public final void selectNext() {
		synchronized (this) {

			ListRow curRow;
			int next;

			if (getSelectedIndex() < getItemCount() - 1) {

				// multi option row
				if ((getItemType(getSelectedIndex()) == 12)) {
					curRow = (ListRow) items.elementAt(getSelectedIndex());
					if (curRow.type == 12 && curRow.checked) {

						curRow.selectedOption = curRow.selectedOption + 1;
						if (curRow.selectedOption > curRow.options.length - 1)
							curRow.selectedOption = curRow.selectedOption - 1;
						return;
					}
				}
				next = getSelectedIndex() + 1;
				// Rows of any other type, and label rows whose selectable flag is false, are
				// passed over.
				while (next <= getItemCount() - 1
						&& getItemType(next) != 0
						&& getItemType(next) != 9
						&& getItemType(next) != 12
						&& getItemType(next) != 16
						&& getItemType(next) != 1
						&& getItemType(next) != 3
						&& getItemType(next) != 5
						&& getItemType(next) != 10
						&& (getItemType(next) != 6 || getItemType(next) == 6 && !isItemSelectable(next))) {

					next++;

				}

				// With nothing selectable below, the selection falls to the last row, whatever its
				// type.
				if (next > getItemCount() - 1)
					next = getItemCount() - 1;

				if (next > getItemCount() - 1)
					return;

				// the next selectable row is on or below the last visible row
				if (next >= bottomIndex) {
					setSelectedIndex(next);
					// A selected label row brings the non-selectable label rows after it into the
					// window as well.
					if (getItemType(next) == 6) {
						while (next + 1 <= getItemCount() - 1
								&& getItemType(next + 1) == 6
								&& !isItemSelectable(next + 1)) {
							next++;

						}
					}
					bottomIndex = next;
					// Rebuild the window upward from the new bottom row: count back until a row
					// overflows, and the row after it becomes topIndex. If rows run out with space
					// left, everything from row 0 fits and paint anchors at the top; otherwise it
					// anchors at the bottom so the selected row stays whole.
					int free = DeviceInfo.screenHeight - listTop;
					int i = bottomIndex;
					while (i >= 0 && (free = fitItem(i, free)) >= 0) {
						i--;
					}
					if (free > 0) {
						topIndex = i + 1;
						anchorBottom = 0;
					} else {
						topIndex = i + 1;
						anchorBottom = 1;
					}
				} else {
					// The target lies inside the window, so only the selection moves.
					curRow = (ListRow) items.elementAt(getSelectedIndex());
					if (curRow.type == 12 && curRow.checked) {
						curRow.selectedOption = curRow.selectedOption + 1;
						if (curRow.selectedOption > curRow.options.length - 1)
							curRow.selectedOption = curRow.selectedOption - 1;
					} else {
						setSelectedIndex(next);
					}
				}
			} else {
				if (getSelectedIndex() < items.size()) {
					curRow = (ListRow) items.elementAt(getSelectedIndex());
					if ((curRow.type == 12)) {
						if (curRow.checked) {
							curRow.selectedOption = curRow.selectedOption + 1;
							if (curRow.selectedOption > curRow.options.length - 1)
								curRow.selectedOption = curRow.selectedOption - 1;
						}
					}
				}
			}
		}
	}

	/**
	 * Shifts the window up one row, but only when the whole list, measured from row 0 with
	 * fitItem, overflows the screen; at topIndex 0 it only sets anchorBottom back to 0.
	 */
	public final void scrollUp() {
		synchronized (this) {
			int free;
			int i;

			if (topIndex >= 0) {
				free = DeviceInfo.screenHeight - listTop;
				i = 0;

				while (i < getItemCount() && free >= 0)
					free = fitItem(i++, free);

				if (free < 0) {
					if (topIndex > 0){
						bottomIndex--;
						topIndex--;
					}
					anchorBottom = 0;
				}
			}
		}
	}

	/**
	 * Up key. The scan passes over spacers, headings, icons and non-selectable label rows but
	 * stops at index 0, and only a target above index 0 is taken, so this does not move the
	 * selection onto row 0. An open option row instead moves back one option, stopping at 0.
	 */
	public final void selectPrevious() {
		synchronized (this) {

			if (getSelectedIndex() > 0) {
				int prev = getSelectedIndex() - 1;
				while (prev > 0
						&& (getItemType(prev) == 4
						|| getItemType(prev) == 2
						|| getItemType(prev) == 15
						|| (getItemType(prev) == 6 && !isItemSelectable(prev)))) {

					prev--;

				}
				ListRow curRow;
				curRow = (ListRow) items.elementAt(getSelectedIndex());

				// an open option row moves its own selection instead
				if ((curRow.type == 12)
						&& (curRow.checked))
				{
					curRow.selectedOption--;
					if (curRow.selectedOption < 0)
						curRow.selectedOption = 0;
					return;
				} else if (prev > 0) {
					setSelectedIndex(prev);
					// Headings and spacers directly above the new row are pulled into view with
					// it, so a field shows with its label.
					while (prev - 1 >= 0 && (getItemType(prev - 1) == 4
							|| getItemType(prev - 1) == 2)) {
						prev--;

					}

					// When that reaches above the window it becomes topIndex, and bottomIndex is
					// found by fitting downward: the first row that overflows, or the row count
					// itself when every remaining row fits.
					if (prev <= topIndex) {
						topIndex = prev;
						int i;
						int free = DeviceInfo.screenHeight - listTop;
						i = topIndex;
						while (i < getItemCount() && (free = fitItem(i, free)) >= 0)
							i++;
						bottomIndex = i;
						anchorBottom = 0;
					}
				}
			}
		}
	}

	// returns the free height left after the given row
	private int fitItem(int index, int free) {
		// For fields, headings (type 2), buttons, option rows and image rows these amounts equal
		// what paint moves by. Example: rowHeight 14 and 100 free leave 84 after a field. The
		// result goes negative once a row does not fully fit, which is what callers test for.
		int type = getItemType(index);
		switch (type) {
		case 0:
		case 1:
		case 3:
		case 9:
			return (free - (rowHeight + 2));
		case 2:
		case 10:
			return (free - (headingHeight + 1));
		case 12:
			return (free - (rowHeight + 2));
		case 15:
			return free - getItemIcon(index).getHeight();
		case 5:
			return (free - (buttonHeight + 2));

		case 4:
			return (free - spacing);
		case 6:
			return (free - textHeight);
		case 16:
			return (free - (rowHeight + 3 + imageHeight));
		default:
			return 0;
		}
	}

	/**
	 * Fills the user field (label string 315) and the password field (label string 224) with new
	 * rows, user as type 0 and password as type 1, then moves the selection to the first empty
	 * field, where an empty user field wins, or else to the button.
	 */
	public final synchronized void setInputValues(String username, String password) {
		String label;
		int emptyIndex = -1;

		for (int i = 0; i < getItemCount(); i++) {
			if (getItemType(i) == 0 || getItemType(i) == 1) {
				label = getItemText(i);
				if (label.equals(StringTable.getString(315))) {
					items.setElementAt(new ListRow(false, username, 0,
							StringTable.getString(315)), i);
					if (username == null || username.trim().length() == 0)
						emptyIndex = i;
				} else if (label.equals(StringTable.getString(224))) {
					items.setElementAt(new ListRow(false, password, 1,
							StringTable.getString(224)), i);
					if ((password == null || password.length() == 0) && emptyIndex == -1)
						emptyIndex = i;
				}
			} else if (getItemType(i) == 5) {
				// Runs at each button row reached. An empty field at index 1 is selected directly,
				// and a window starting at row 1 is moved back to row 0 so that row 0 is drawn
				// too. With no empty field the button is selected and, if it lies below the
				// window, becomes the bottom row with bottom anchoring.
				if (emptyIndex == 1) {
					if (topIndex == 1)
						topIndex = 0;
					selectedIndex = 1;

				} else if (emptyIndex != -1) {
					setSelectedIndex(emptyIndex);
				} else {
					if (i>bottomIndex){
					anchorBottom = 1;
					bottomIndex = i;
					}
					
					selectedIndex = i;
				}
			}
		}
	}

	public final synchronized int getItemCount() {
		return items.size();
	}

	public final synchronized int getSelectedIndex() {
		return selectedIndex;
	}

	/**
	 * These accessors read the row straight from the Vector, so an index outside 0 to size - 1
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public final synchronized int getItemType(int index) {
		return ((ListRow) items.elementAt(index)).type;
	}

	private synchronized Image getItemIcon(int index) {
		items.elementAt(index);
		return null;
	}

	private synchronized boolean isItemSelectable(int index) {
		return ((ListRow) items.elementAt(index)).selectable;
	}

	public final synchronized boolean isItemChecked(int index) {
		return ((ListRow) items.elementAt(index)).checked;
	}

	/**
	 * On an option row this flag marks its list as open: selectNext and selectPrevious then move
	 * the row's own option, and paint draws the drop-down.
	 */
	public final synchronized void setItemChecked(int index, boolean value) {
		((ListRow) items.elementAt(index)).checked = value;
	}

	public final synchronized void setItemValue(int index, String value) {
		((ListRow) items.elementAt(index)).value = value;
	}

	/**
	 * Type 3 fields show this text in place of the value when it is not empty.
	 */
	public final synchronized void setItemDisplayValue(int index, String value) {
		((ListRow) items.elementAt(index)).displayValue = value;
	}

	public final synchronized String getItemValue(int index) {
		return ((ListRow) items.elementAt(index)).value;
	}

	public final synchronized String getItemDisplayValue(int index) {
		return ((ListRow) items.elementAt(index)).displayValue;
	}

	public final synchronized String getItemText(int index) {
		return ((ListRow) items.elementAt(index)).label;
	}

	/**
	 * Copies savedOption back into selectedOption, undoing option moves made since the last
	 * saveItem on that row.
	 */
	public final synchronized void restoreItem(int index) {
		((ListRow) items.elementAt(index)).selectedOption = ((ListRow) items
				.elementAt(index)).savedOption;
	}

	public final synchronized void saveItem(int index) {
		((ListRow) items.elementAt(index)).savedOption = ((ListRow) items
				.elementAt(index)).selectedOption;
	}

	/**
	 * Draws the content panel, the rows of the current window, the deferred option rows and the
	 * scroll markers, then the title gradient and text under their own clip. Rows are clipped 2
	 * pixels inside the panel, so a row crossing its edge is cut off.
	 */
	public final synchronized void paint(Graphics graphics) {
		int currentY; //Used for layout calculations
		int currentIndex; //Used for layout calculations
		int type; //Used for layout calculations
		int [] multiTopY; //Used for layout calculations and rendering
		int [] multiTopIndex; //Used for layout calculations and rendering
		int multiFinalIndex;
		int cnt;

		ListRow curRow;
		graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		
		StringTable.drawPanel(graphics,0,listTop,2,DeviceInfo.screenWidth,DeviceInfo.screenHeight-listTop	);

		//set the clip rect
		graphics.setClip(2, listTop + 2, DeviceInfo.screenWidth - 4,
				DeviceInfo.screenHeight - listTop -4);
		
		
		if (anchorBottom==0) {
			// lay out downwards from the top row
			currentY = listTop;
			multiFinalIndex = 0;
			// One slot per option row laid out; more type 12 rows in the window than optionCount
			// would overrun these arrays.
			multiTopY = new int[optionCount];
			multiTopIndex = new int[optionCount];
			currentIndex = topIndex;
			// A row is drawn whenever its top is still on screen, so the last one may be cut by
			// the clip; currentY then ends above screenHeight, which is what brings up the lower
			// scroll arrow.
			while (currentY <= DeviceInfo.screenHeight && currentIndex <= getItemCount() - 1) {

				graphics.setStrokeStyle(Graphics.SOLID);

				curRow = (ListRow) items.elementAt(currentIndex);
				type = curRow.type;

				switch (type) {

				case 10:
					currentY += drawLinkRow(graphics, curRow.label ,6,currentY,currentIndex == 	getSelectedIndex());
					break;

				case 2:

					currentY += drawHeading(graphics, curRow.label, currentY);

					break;

				case 4:
					currentY += spacing;
					break;
				case 5:
					currentY += drawTabButton(graphics, curRow.label, 6,currentY,currentIndex == 	getSelectedIndex());
				break;
				case 6:
					currentY += drawLabelRow(graphics, curRow.label, 6, currentY, currentIndex == getSelectedIndex(), curRow.selectable, curRow.checked);
					break;
				
				case 0:
				case 1:
				case 3:
				case 9:

					currentY += drawField(graphics, curRow.type, curRow.value,curRow.displayValue, currentY, currentIndex == getSelectedIndex());
					break;

				case 12:
					//remember the option row, it is drawn on top of the others
					multiTopY[multiFinalIndex] = currentY;
					currentY += rowHeight + 2;
					multiTopIndex[multiFinalIndex] = currentIndex;
					multiFinalIndex++;

					break;
				case 15:

					currentY += drawIcon(graphics,null,6, currentY);
					break;
				
				case 16:

					currentY += drawImageRow(graphics,curRow.value, currentY,currentIndex == getSelectedIndex());
					break;
				default:
					break;
				}
				currentIndex++;
			}

			//draw the options laid out above; rows past the window fill no slot

			for (cnt =0; cnt< multiFinalIndex; cnt++) {
				curRow = (ListRow) items.elementAt(multiTopIndex[cnt]);

				drawOptionList(graphics,4,multiTopY[cnt], multiTopIndex[cnt] == getSelectedIndex(), curRow.options, curRow.selectedOption, curRow.checked,
						curRow.width);

			}

			//draw scroll arrows if appropriate
			if (topIndex > 0) {
				StringTable.drawUpArrow(graphics, DeviceInfo.screenWidth - 2 -12, listTop + 2);
			}

			if (currentY > DeviceInfo.screenHeight) 
				StringTable.drawDownArrow(graphics, DeviceInfo.screenWidth - 2 -12, DeviceInfo.screenHeight - 2 -12);
			
		}
		else{
			// lay out upwards from the bottom row
			currentIndex = bottomIndex;
			// Start so that a buttonHeight-tall bottom row ends 4 pixels above the screen bottom:
			// screenHeight 208 and buttonHeight 16 give 188. Each row is drawn with currentY as
			// its top, then currentY drops by that row's height.
			currentY = DeviceInfo.screenHeight-buttonHeight-4;
			multiFinalIndex = 0;
			multiTopY = new int[optionCount];
			multiTopIndex = new int[optionCount];
			
			while (currentY >= 0 && currentIndex >=0) {
				
				curRow = (ListRow) items.elementAt(currentIndex);
				type = curRow.type;

				switch (type) {

				case 10:
					currentY -= drawLinkRow(graphics, curRow.label, 6,currentY,currentIndex == getSelectedIndex());
					break;

				case 2:

					currentY -= drawHeading(graphics, curRow.label, currentY);

					break;

				case 4:
					currentY -= spacing;
					break;
				case 5:
					currentY -= drawTabButton(graphics, curRow.label, 6,currentY,currentIndex == getSelectedIndex());
				break;
				case 6:
					currentY -= drawLabelRow(graphics, curRow.label, 6, currentY, currentIndex == getSelectedIndex(), curRow.selectable, curRow.checked);
					break;
				
				case 0:
				case 1:
				case 3:
				case 9:

					currentY -= drawField(graphics, curRow.type, curRow.value,curRow.displayValue, currentY, currentIndex == getSelectedIndex());
					break;

				case 12:
					//remember the option row, it is drawn on top of the others
					multiTopY[multiFinalIndex] = currentY;
					currentY -= rowHeight + 2;
					multiTopIndex[multiFinalIndex] = currentIndex;
					multiFinalIndex++;

					break;
				case 15:

					currentY -= drawIcon(graphics,null,6, currentY);
					break;
				
				case 16:

					// Moves up by the image height, draws, then moves up by rowHeight.
					currentY -= (imageHeight);
					drawImageRow(graphics,curRow.value, currentY,currentIndex == getSelectedIndex());
					currentY -= rowHeight;
					break;
				
				default:
					break;
				}
				currentIndex--;
			}

			//draw the options

			for (cnt =0; cnt< multiTopIndex.length; cnt++) {
				curRow = (ListRow) items.elementAt(multiTopIndex[cnt]);
				if (multiTopIndex[cnt] != 0)
				drawOptionList(graphics,4,multiTopY[cnt], multiTopIndex[cnt] == getSelectedIndex(), curRow.options, curRow.selectedOption, curRow.checked,
						curRow.width);

			}
			
			
			//draw scroll arrows if appropriate
			if (currentY < 0) {
				if (topIndex >=0) {
					StringTable.drawSprite(graphics, 68, DeviceInfo.screenWidth - 2 -12, listTop + 2,Graphics.TOP | Graphics.LEFT);
				}

				if (bottomIndex != getItemCount() - 1) 
					StringTable.drawSprite(graphics, 69, DeviceInfo.screenWidth - 2 -12, DeviceInfo.screenHeight - 2 -12,Graphics.TOP | Graphics.LEFT);	
	
			}
		}
		//clip to the title area
		graphics.setClip(0, 0, DeviceInfo.screenWidth, listTop);

		//fill the area behind the title with the gradient
		for (currentY = 0; currentY < listTop; currentY++) {
			graphics.setColor(headerColors[currentY]);
			graphics.drawLine(0, currentY, DeviceInfo.screenWidth+1, currentY);
		}

		//draw the title
		graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,Font.SIZE_SMALL));
		graphics.setColor(StringTable.getColor(64));
		graphics.drawString(title, DeviceInfo.screenWidth / 2,0,
				Graphics.TOP | Graphics.HCENTER);

		//draw border on the content panel
		StringTable.drawPanelBorder(graphics,0,listTop,2,DeviceInfo.screenWidth,DeviceInfo.screenHeight-listTop	);

	}

	//draw an image row
	private static int drawIcon(Graphics graphics, Image image, int x, int y) {
		
			graphics.drawImage(image,6,y , Graphics.TOP
					| Graphics.LEFT);
		return image.getHeight()+2;
	}
	
	//draw a label row, with a check box if it has one
	private static int drawLabelRow(Graphics graphics, String label,
			int x, int y, boolean selected,boolean isCheckBox,boolean isChecked) {

		graphics.setColor(StringTable.getColor(48));
		if(isCheckBox) {
			if (selected) {
				StringTable.drawSprite(graphics, isChecked?3:2, x, y+2,Graphics.TOP
						| Graphics.LEFT);
			}
			else {
				StringTable.drawSprite(graphics, isChecked?1:0, x, y+2,Graphics.TOP
						| Graphics.LEFT);
			}
		}
		graphics.drawString(label, 22,y + (textHeight/2) -  DeviceInfo.getFontHeight(graphics)/2, 
				Graphics.TOP | Graphics.LEFT);
		return textHeight + 2;
	}

	// draw a select list

	private static int drawOptionList(Graphics graphics, int x, int y,
			boolean itemSelected, OptionItem[] options, int option, boolean open,
			int width) {
		int top;
		int optionslength = options.length;
		// A width of 0 means contentWidth.
		final int boxRight = x + (width == 0 ? contentWidth : width);

		StringTable.drawBox(graphics, x, boxRight, y, y + rowHeight,
				StringTable.getColor(49), StringTable.getColor(52),
				StringTable.getColor(53));
		if(itemSelected && !open) 
			StringTable.drawHighlight(graphics, x, x + contentWidth, y, y + rowHeight);

		StringTable.drawSprite(
				graphics,
				69,
				boxRight - 12,
				y,Graphics.TOP
						| Graphics.LEFT);

		graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
				Font.SIZE_SMALL));

		graphics.setColor(StringTable.getColor(47));

		if (option >= 0){
			graphics.drawString(DeviceInfo.truncate(options[option].text,contentWidth, graphics),
					8,y + 2, Graphics.TOP
							| Graphics.LEFT);
			
		}

		
		//only draw optionlist box when selected and open
		if((itemSelected && open)){
			int listHeight = rowHeight * optionslength;
			
			int i = y + rowHeight;
			int j = 0;
			top = i;
		
			//calculate index of first option to be shown
			if (option + 1 > ((DeviceInfo.screenHeight-top) / rowHeight))
				j = (option + 1) - ((DeviceInfo.screenHeight-top) / rowHeight);

			//draw the options
			while (j < optionslength) {
				if(j==option) {
					graphics.setColor(StringTable.getColor(55));
				}
				else
				{
					graphics.setColor(StringTable.getColor(54));
				}
				
				graphics.fillRect( x, i,
						width == 0 ? contentWidth :width, rowHeight);
				if(j== option ) {
					graphics.setColor(StringTable.getColor(56));
				}
				else
				{
					graphics.setColor(StringTable.getColor(57));
				}
				graphics.drawString(DeviceInfo.truncate(options[j].text,contentWidth-x-12, graphics),
						20,i+2, Graphics.TOP
								| Graphics.LEFT);
				
				
				
				if(options[j].underlined)
				{
					graphics.setColor(StringTable.getColor(58));
					// Dotted underline: 3-pixel dashes every 5 pixels, at most 100, ending by
					// contentWidth past x.
					for(int g = x, f = 0;f <100 && g+3 <= contentWidth+x; g+=5,f++)
						graphics.drawLine(g,i+rowHeight-1,g+3,i+rowHeight-1);
				}
				
				i = i + rowHeight ;
				j++;
			}
			

			//draw border
			graphics.setColor(StringTable.getColor(58));
			// When the last option is chosen and the list was scrolled, the border spans only the
			// rows that fit on screen; otherwise it spans all options.
			graphics.drawRect(x, top, width == 0 ? contentWidth
					:width, 
					(option == optionslength - 1)
							&& (option + 1 > ((DeviceInfo.screenHeight-top) / rowHeight)) ? ((DeviceInfo.screenHeight - top) / rowHeight)
							* rowHeight

							: listHeight);
		}
		
		return rowHeight + 2;

	}

	/**
	 * Text sits 4 pixels in and is centred in headingHeight; returns headingHeight + 1, the amount
	 * fitItem subtracts for a heading.
	 */
	private static int drawHeading(Graphics graphics, String text, int y) {
		graphics.setColor(StringTable.getColor(48));
		graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
				Font.SIZE_SMALL));

		graphics.drawString(text, 4, y + (headingHeight / 2) -  DeviceInfo.getFontHeight(graphics) / 2,
				Graphics.TOP | Graphics.LEFT);
		return headingHeight + 1;
	}

	/**
	 * Draws a field box and its text, shortened with DeviceInfo.truncate to fit, and returns
	 * rowHeight + 2 as fitItem expects. Type 9 boxes start at 16 to leave room for a plus sign;
	 * type 3 keeps 12 pixels at the right for sprite 6, which is drawn even when the text is
	 * empty.
	 */
	private static int drawField(Graphics graphics, int type, String text,
			String altText, int y, boolean selected) {
		if (type == 9) {
			StringTable.drawBox(graphics, 16, 4 + contentWidth, y, y + rowHeight,
					StringTable.getColor(49), StringTable.getColor(52),
					StringTable.getColor(53));
			graphics.setColor(StringTable.getColor(48));
			graphics.drawString("+", 6, y + 2, Graphics.TOP | Graphics.LEFT);
		} else {
			StringTable.drawBox(graphics, 4, 4 + contentWidth, y, y + rowHeight,
					StringTable.getColor(49), StringTable.getColor(52),
					StringTable.getColor(53));
		}

		if(selected) 
			if(type==9) 
				StringTable.drawHighlight(graphics, 16, 4 + contentWidth, y, y + rowHeight);
			else
				StringTable.drawHighlight(graphics, 4, 4 + contentWidth, y, y + rowHeight);

		if (text != null && text.length() > 0) {
			graphics.setColor(StringTable.getColor(47));
			
			// password rows show one star per character
			if (type == 1) {
				StringBuffer buffer = new StringBuffer();
				for (int i = 0; i < text.length(); i++) {
					buffer.append('*');
				}
				text = buffer.toString();
			}

			// altText is the row's display value, taken when not empty; otherwise the value is
			// shown.
			if (type == 3) {

				graphics.drawString(DeviceInfo.truncate(!StringTable.isEmpty(altText) ? altText
						: text, contentWidth - 12 - 6, graphics), 6,
						y + rowHeight/2 -  DeviceInfo.getFontHeight(graphics)/2, Graphics.TOP
								| Graphics.LEFT);
			}
			else if (type == 9) 
				graphics.drawString(DeviceInfo.truncate(text, contentWidth - 12 -4, graphics), 18,
						y + rowHeight/2 -  DeviceInfo.getFontHeight(graphics)/2, Graphics.TOP
								| Graphics.LEFT);
			else {
				graphics.drawString(DeviceInfo.truncate(text, contentWidth - 4, graphics), 6,
						y + rowHeight/2 -  DeviceInfo.getFontHeight(graphics)/2, Graphics.TOP
								| Graphics.LEFT);
			}
		}
		if(type==3){
			StringTable.drawSprite(graphics, 6, 4 + contentWidth - 12 - 2, y + rowHeight/2 - 6+1,Graphics.TOP
					| Graphics.LEFT );
		}
		return rowHeight + 2;
	}

	/**
	 * Decodes the image from resources data 3 on every call and updates imageHeight. Draws a
	 * half-width box with the value, then the image 3 pixels below the box, and returns rowHeight
	 * + imageHeight + 3, matching fitItem.
	 */
	private static int drawImageRow(Graphics graphics, String text,
			int y, boolean selected) {
		Image imageRow= Image.createImage(resources.getData((short)3),0,resources.getData((short)3).length);
		
		imageHeight=imageRow.getHeight();
		StringTable.drawBox(graphics, 4, (4 + contentWidth)/2, y +1, y+1 + rowHeight,
				StringTable.getColor(49), StringTable.getColor(52),
				StringTable.getColor(53));

		if (selected)
			StringTable.drawHighlight(graphics,4, (4 + contentWidth)/2, y +1, y+rowHeight);
		

		if (text != null && text.length() > 0) {
			graphics.setColor(StringTable.getColor(47));
			graphics.drawString(DeviceInfo.truncate(text, contentWidth - 4, graphics), 6,
					y+ 1, Graphics.TOP
					| Graphics.LEFT);
		}
		graphics.drawImage(imageRow, 4 , y+ rowHeight +3, Graphics.TOP
		| Graphics.LEFT);
		
		return rowHeight+imageHeight+3;
	}

	/**
	 * Draws a button sized to its label, with a vertical gradient fill and the label 6 pixels in,
	 * and returns buttonHeight + 2.
	 */
	private static int drawTabButton(Graphics graphics, String label, int x, int y,
			boolean selected) {
		
		// The button spans from x to 16 pixels past the label width.
		final int right = 6 + graphics.getFont().stringWidth(label) + 10;
		final int bottom = y+buttonHeight;
		
		int colorIndex = 0,lineY;
		StringTable.drawBorder(graphics, x, right, y, bottom,
				StringTable.getColor(52),
				StringTable.getColor(53));

		gradientColors = StringTable.gradient(
				StringTable.getColor(18),
				StringTable.getColor(19), bottom - y - 1);

		// One line per gradient color: for buttonHeight 16 there are 15 colors for lines y + 1 to
		// y + 15, so the two counts must stay equal.
		for (lineY= y + 1; lineY <= bottom - 1;) {
			graphics.setColor(gradientColors[colorIndex++]);
			graphics.drawLine(x + 1, lineY, right - 1, lineY);
			lineY++;
		}
		if(selected) StringTable.drawHighlight(graphics, x, right, y, bottom);
		graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
				Font.SIZE_SMALL));
		graphics.setColor(StringTable.getColor(20));
		graphics.drawString(label, x + 6, y + (bottom-y-DeviceInfo.getFontHeight(graphics))/2, Graphics.TOP
				| Graphics.LEFT);
		return buttonHeight + 2;
	}
	
	/**
	 * Draws underlined link text; when selected, a bar as wide as the text plus 3 is filled behind
	 * it in another color. The plain font is set again afterwards so later rows are not
	 * underlined. Returns headingHeight + 2.
	 */
	private static int drawLinkRow(Graphics graphics, String text,
			int x, int y, boolean selected) {


		if (selected) {
			graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED,
					Font.SIZE_SMALL));
			graphics.setColor(StringTable.getColor(59));
			graphics.fillRect(x, y + 2, graphics.getFont().stringWidth(text)
					+ 3, headingHeight - 2);
			graphics.setColor(StringTable.getColor(60));
			
			graphics.drawString(text, x + 1, y + 3, Graphics.TOP
					| Graphics.LEFT);
		} else {
			graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED,
					Font.SIZE_SMALL));
			graphics.setColor(StringTable.getColor(61));
			
			graphics.drawString(text, x + 1, y + 3, Graphics.TOP
					| Graphics.LEFT);
		}
		graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
				Font.SIZE_SMALL));

		return headingHeight + 2;
	}

	/**
	 * Moves the window by the smallest step when index leaves it: past bottomIndex, topIndex moves
	 * down one and bottomIndex becomes index; above topIndex, topIndex becomes index and
	 * bottomIndex moves up one. Example: a window of 3 to 9 and index 11 gives 4 to 11.
	 * anchorBottom is left unchanged.
	 */
	public final synchronized void setSelectedIndex(int index) {
		if (index > bottomIndex) {
			topIndex++;
			bottomIndex = index;
		} else if (index < topIndex ) {
			topIndex = index;
			bottomIndex--;
		}
			
		selectedIndex = index;
		

	}

	/**
	 * Greedily wraps text into heading rows no wider than wrapWidth in the buffer font. Words are
	 * split on single spaces, so two spaces in a row give an empty word. Empty text adds no rows.
	 */
	private synchronized void addWrappedText(String text) {

		int w = 0;
		int wordCount = 0;
		String word = null;
		String line = "";

		// get number of words

		if (text.length() > 0) {
			// Counts spaces plus one: "ab cd ef" finds spaces at 2 and 5, then indexOf returns -1,
			// w becomes 0 and the loop ends with 3 words.
			do {
				wordCount++;
				w = text.indexOf(" ", w);
				w++;
			} while (w > 0);
		}

		// wrap text

		w = 0;
		for (int i = 0; i < wordCount; i++) {
			// get word delimited by space
			if (i < wordCount - 1) {
				word = text.substring(w, text.indexOf(" ", w));
				w = text.indexOf(" ", w) + 1;
			} else {
				// last word
				word = text.substring(w, text.length());
			}

			if (line.length() > 0
					&& DeviceInfo.bufferGraphics.getFont().stringWidth(
							new StringBuffer().append(line).append(" ").append(
									word).toString()) <= wrapWidth) {
				line = line.concat(new StringBuffer().append(" ").append(word)
						.toString());
			} else if (line.length() == 0
					&& DeviceInfo.bufferGraphics.getFont().stringWidth(word) <= wrapWidth) {
				line = line.concat(word);
			} else {
				items.addElement(new ListRow(false, null, 2, line));
				line = word;
			}
			if ((i + 1) == wordCount)
				items.addElement(new ListRow(false, null, 2, line));
		}
	}

	/**
	 * Wraps like addWrappedText in 23 pixels less width, leaving the check box column. Only the
	 * first line becomes a type 6 row carrying isCheckbox and label; the rest of the text is added
	 * unwrapped as one heading row.
	 */
	private synchronized void addWrappedOption(String text, boolean isCheckbox,String label) {
		
		int w = 0;
		int wordCount = 0;
		String word = null;
		String line = "";

		// get number of words

		if (text.length() > 0) {
			do {
				wordCount++;
				w = text.indexOf(" ", w);
				w++;

			} while (w > 0);
		}

		// wrap text; only the first line gets the check box, the rest is a plain heading

		w = 0;
		for (int i = 0; i < wordCount; i++) {
			// get word delimited by space
			if (i < wordCount - 1) {
				word = text.substring(w, text.indexOf(" ", w));
				w = text.indexOf(" ", w) + 1;
			} else {
				// last word
				word = text.substring(w, text.length());
			}

			if (line.length() > 0
					&& DeviceInfo.bufferGraphics.getFont().stringWidth(
							new StringBuffer().append(line).append(" ").append(
									word).toString()) <= wrapWidth
							- 19 - 4) {
				line = line.concat(new StringBuffer().append(" ").append(word)
						.toString());
			} else if (line.length() == 0
					&& DeviceInfo.bufferGraphics.getFont().stringWidth(word) <= wrapWidth
							- 19 - 4) {
				line = line.concat(word);
			} else {
				items
						.addElement(new ListRow(true, isCheckbox,label ,
								6, line));
				// The rest starts at line.length() in the original text, so it keeps its leading
				// space: if only "Keep me" fits from "Keep me signed in", the heading row reads "
				// signed in".
				if (!line.trim().equals(text.trim()))
					items.addElement(new ListRow(false, null, 2, text
							.substring(line.length())));
				break;

			}
			if ((i + 1) == wordCount) {
				items.addElement(new ListRow(true, isCheckbox,label ,
						6, line));
				if (!line.trim().equals(text.trim()))
					items.addElement(new ListRow(false, null, 2, text
							.substring(line.length())));
			}
		}
	}

	/**
	 * Appends the option row that paint and the select methods handle as type 12; paint draws it
	 * through drawOptionList from the row's options, selectedOption, checked flag and width.
	 */
	private synchronized void addOptionRow(int level, OptionItem[] options,
			int option) {
		items
				.addElement(new ListRow(true, 12, 0, 0, options, false, 0));
	}

}
