/*
 * Draws either the selected tab with its content or a form screen into an off-screen image, then
 * copies that image to the canvas in one step. Key presses move through the form screen's rows and
 * act on them, or move the tab selection and the selected line. Text is entered through a TextBox:
 * on OK the text goes into a screen row or, when editRow is -1, is sent to the server as a chat
 * message. The screen and previous fields together decide what is shown and where the right soft
 * key goes back to. Timer events arrive through postEvent.
 */
package com.quavovia.Roshan;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import unnamed.ChatItem;
import unnamed.ContactInfo;
import unnamed.ContactList;
import unnamed.ItemListView;
import unnamed.ListScreen;
import unnamed.MessageData;

/**
 * The canvas: the tab row with the selected tab's content, or the form screen on top of it. Paints
 * off screen, turns keys into the screens' and tabs' actions, and takes the timers' events.
 */
public final class DeviceInfo extends Canvas implements CommandListener {
    /**
     * Set once in the constructor; headerHeight is the font height plus 6 pixels, and the tab
     * content starts 2 pixels below it.
     */
    public static int screenWidth, screenHeight, headerHeight;

    /** Draws on the off-screen image; its font sizes the form screens' rows. */
    public static Graphics bufferGraphics;

    /**
     * These are read once when the class loads, and they are null when the platform does not
     * define the property.
     */
    public static String language = System.getProperty("microedition.locale");
    public static String userAgent = System.getProperty("microedition.platform");

    /** The last text typed in a TextBox. */
    public static String savedInput;

    /**
     * hasUnread is set by addAlert and cleared by clearAlert, and postEvent blinks only while it
     * is set; softKeyState holds the state passed to showAlert.
     */
    public static boolean showExtraOptions, hasUnread;
    public static int softKeyState;

    /**
     * act writes indices 1, 13 and 16 from the sign-in screen's check boxes, and
     * ServerConfig.signIn reads flag 1 to decide whether to keep the password.
     */
    private static int[] flags = new int[32];

    /** Setting 2 is the sound on a new message, on by default. */
    private static int[] settings = {0, 0, 1};

    /**
     * Compared with the raw key code, because keyPressed gives this key no game action.
     */
    static final int RIGHT_SOFT_KEY = -7;

    /**
     * Created when the class loads, so StringTable must already be able to read its texts;
     * commandAction tells these two apart by reference.
     */
    static final Command ok = new Command(StringTable.getString(73), Command.OK, 1);
    static final Command cancel = new Command(StringTable.getString(141), Command.CANCEL, 2);

    public Display display;
    public boolean blinkOn;
    public int alertCount;

    private Main midlet;
    ServerConfig server;
    ContactList store = new ContactList();
    ItemListView tabs;

    /** The form screen shown over the tabs, null for the tab view, and the screen it came from. */
    ListScreen screen, previous;

    /** The selected line of the contacts or the recent-activity tab. */
    int row;

    private Image buffer;
    TextBox textBox;

    /** The screen row that textBox edits, or -1 when it composes a chat message. */
    private int editRow;

    /**
     * The off-screen image and its Graphics have to exist before headerHeight is measured with
     * their font. The sign-in screen is the first screen shown over the tabs, and a delay of 0
     * starts the heartbeat task at once on its own timer thread.
     */
    public DeviceInfo(Main midlet) {
        this.midlet = midlet;
        display = Display.getDisplay(midlet);
        screenWidth = getWidth();
        screenHeight = getHeight();
        buffer = Image.createImage(screenWidth, screenHeight);
        bufferGraphics = buffer.getGraphics();
        headerHeight = bufferGraphics.getFont().getHeight() + 6;
        tabs = new ItemListView(this, store);
        server = new ServerConfig(this);
        screen = signInScreen();
        new Timer().schedule(new HeartbeatTask(this), 0);
    }

    public static int getFlag(int n) {
        return flags[n];
    }

    public static int getSetting(int n) {
        return settings[n];
    }

    public static int getFontHeight(Graphics g) {
        return g.getFont().getHeight();
    }

    /** The longest start of text that fits in width. */
    public static String truncate(String text, int width, Graphics g) {
        // Shortens the text by one character at a time until its prefix fits. For example, with
        // 6-pixel characters, "Hello" at width 20 measures 30, then 24, then 18, which gives
        // "Hel". The result is the empty string when not even one character fits.
        int end = text.length();
        while (end > 0 && g.getFont().stringWidth(text.substring(0, end)) > width) {
            end--;
        }
        return text.substring(0, end);
    }

    public void addAlert() {
        alertCount++;
        hasUnread = true;
    }

    public void clearAlert() {
        // hasUnread clears only once the count reaches zero or lower.
        alertCount--;
        if (alertCount <= 0) {
            hasUnread = false;
        }
    }

    /** 128 blinks unseen alerts, 2 and 64 poll the server, and every event repaints. */
    public void postEvent(int event) {
        if (event == 128) {
            // While alerts are unread, blinkOn flips on each 128 event; when there are none it is
            // forced false.
            blinkOn = hasUnread && !blinkOn;
        } else if (event == 2 || event == 64) {
            server.poll();
        }
        repaint();
    }

    /**
     * ChatItem.addMessage passes Integer.MAX_VALUE here, which matches none of the events, so that
     * call only repaints.
     */
    public void refresh(int event) {
        postEvent(event);
    }

    public void showAlert(String text, int id, String title, int state, int kind) {
        // An alert with Alert.FOREVER stays up until it is dismissed, and then the display returns
        // to this canvas.
        Alert alert = new Alert(title, text, null, kind == 2 ? AlertType.WARNING : AlertType.INFO);
        alert.setTimeout(Alert.FOREVER);
        softKeyState = state;
        display.setCurrent(alert, this);
    }

    public void onRecentActivitySelected() {
        row = 0;
    }

    /** The sign-in screen, filled from the last sign-in. */
    ListScreen signInScreen() {
        ListScreen signIn = new ListScreen(StringTable.getString(174), 15, null);
        signIn.setInputValues(ServerConfig.savedValues[0], ServerConfig.savedValues[1]);
        return signIn;
    }

    /**
     * Only one screen is remembered. Opening from a screen that was itself opened drops the older
     * one, so leaveScreen goes back one level only, and after that goes to the tabs.
     */
    void open(ListScreen next) {
        previous = screen;
        screen = next;
        repaint();
    }

    /** Back to the screen this one was opened from, or to the tabs. */
    private void leaveScreen() {
        screen = previous;
        previous = null;
    }

    void showTabs() {
        screen = previous = null;
        repaint();
    }

    protected void paint(Graphics g) {
        Graphics b = bufferGraphics;
        // The clip is reset because the screens may narrow it while painting. The whole image is
        // then cleared with colour 50, so nothing from the last frame is left.
        b.setClip(0, 0, screenWidth, screenHeight);
        b.setColor(StringTable.getColor(50));
        b.fillRect(0, 0, screenWidth, screenHeight);
        if (screen != null) {
            screen.paint(b);
        } else {
            tabs.paint(b);
            paintContent(b);
        }
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /** Contacts on the home tab, closed chats on the recent-activity tab, else the chat's lines. */
    private void paintContent(Graphics g) {
        int lineHeight = getFontHeight(g);
        int y = headerHeight + 2;
        int type = tabs.getItemType(tabs.selected);
        ChatItem chat = tabs.getItem(tabs.selected);
        // Type 1 is the contacts list and type 8 is the list of closed chats; both draw one line
        // per entry with the selected row highlighted.
        if (type == 1 || type == 8) {
            int count = type == 1 ? ContactList.contacts.size() : ChatItem.pending.size();
            // The first line drawn keeps row on screen. For example, with y = 20, screenHeight =
            // 160 and lineHeight = 12, 140 / 12 = 11 lines fit, so row 15 starts the list at 5 and
            // is drawn last. Lines past the bottom fall outside the clip.
            for (int i = Math.max(0, row - (screenHeight - y) / lineHeight + 1); i < count; i++, y += lineHeight) {
                ContactInfo contact = type == 1 ? ContactList.contactAt(i) : null;
                String text = type == 1 ? contact.name : (String) ((Object[]) ChatItem.pending.elementAt(i))[0];
                g.setColor(StringTable.getColor(i == row ? 55 : 50));
                g.fillRect(0, y, screenWidth, lineHeight);
                // The selected line uses colour 56. A contact whose status is not 1 uses 52, and
                // other lines use 48; closed-chat lines have no contact, so they always use 48.
                g.setColor(StringTable.getColor(i == row ? 56 : contact != null && contact.status != 1 ? 52 : 48));
                g.drawString(truncate(text, screenWidth - 4, g), 2, y, Graphics.TOP | Graphics.LEFT);
            }
        } else if (chat != null) {
            Vector lines = new Vector();
            for (int i = 0; i < chat.messages.size(); i++) {
                MessageData m = (MessageData) chat.messages.elementAt(i);
                String text = (m.timestamp != null ? m.timestamp + " " : "") + m.title + ": " + m.body;
                // Word wrap: truncate gives the longest prefix that fits. If the text was cut, the
                // line breaks at its last space after position 0. If nothing fits, one character
                // is taken so the loop still moves forward, and trim drops the space the next line
                // would start with.
                while (text.length() > 0) {
                    String line = truncate(text, screenWidth - 4, g);
                    int space = line.length() < text.length() ? line.lastIndexOf(' ') : -1;
                    line = space > 0 ? line.substring(0, space) : line.length() > 0 ? line : text.substring(0, 1);
                    lines.addElement(line);
                    text = text.substring(line.length()).trim();
                }
            }
            g.setColor(StringTable.getColor(48));
            // Lines are drawn upward from the bottom, starting with the last one, so the newest
            // text sits at the foot of the screen and the oldest is cut off under the header.
            y = screenHeight - lineHeight;
            for (int i = lines.size() - 1; i >= 0 && y >= headerHeight; i--, y -= lineHeight) {
                g.drawString((String) lines.elementAt(i), 2, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    protected void keyPressed(int keyCode) {
        // The right soft key and the star key get action 0, so they never count as a direction or
        // fire.
        int action = keyCode == RIGHT_SOFT_KEY || keyCode == KEY_STAR ? 0 : getGameAction(keyCode);
        if (screen != null) {
            int before = screen.getSelectedIndex();
            // A checked row of type 12 is an open list. While a list is open, up or down at the
            // edge does not scroll the screen.
            boolean open = screen.getItemType(before) == 12 && screen.isItemChecked(before);
            // Every screen except the sign-in screen (type 15) goes back on the right soft key.
            if (keyCode == RIGHT_SOFT_KEY && screen.screenType != 15) {
                leaveScreen();
            } else if (action == UP) {
                screen.selectPrevious();
                // If the selection did not move, it was already at the edge, so the screen scrolls
                // instead.
                if (screen.getSelectedIndex() == before && !open) {
                    screen.scrollUp();
                }
            } else if (action == DOWN) {
                screen.selectNext();
                if (screen.getSelectedIndex() == before && !open) {
                    screen.scrollDown();
                }
            } else if (action == FIRE) {
                act(before);
            }
        } else {
            int type = tabs.getItemType(tabs.selected);
            // Chat tabs have no lines, so count is 0 and row stays 0 there. Left and right reset
            // row whenever the tab changes.
            int count = type == 1 ? ContactList.contacts.size() : type == 8 ? ChatItem.pending.size() : 0;
            if (action == LEFT || action == RIGHT) {
                row = 0;
                tabs.moveSelection(action == LEFT ? 1 : 2);
            } else if (action == UP && row > 0) {
                row--;
            } else if (action == DOWN && row < count - 1) {
                row++;
            } else if (keyCode == KEY_STAR && tabs.getItem(tabs.selected) != null) {
                tabs.removeItem(tabs.selected);
            } else if (action == FIRE && row < count && type == 1) {
                tabs.toggleItem(ContactList.contactAt(row), 1, ContactList.contactAt(row).id);
            } else if (action == FIRE && row < count) {
                // The record holds strings: index 1 is the contact id and index 2 the chat type.
                // Integer.parseInt throws on a value that is not numeric. A contact that
                // indexOfChat cannot find leaves the key with no effect.
                Object[] record = (Object[]) ChatItem.pending.elementAt(row);
                int id = Integer.parseInt((String) record[1]);
                int index = store.indexOfChat(id);
                if (index != -1) {
                    tabs.toggleItem(ContactList.contactAt(index), Integer.parseInt((String) record[2]), id);
                }
            } else if (action == FIRE && (type == 3 || type == 6)) {
                // With editRow at -1, OK sends the typed text to this chat instead of storing it
                // in a screen row.
                edit(-1, tabs.getItem(tabs.selected).getTitle(), null, TextField.ANY);
            }
        }
        repaint();
    }

    /** Fire on a screen row: edit a field, tick a box, open or close a list, press a button or link. */
    private void act(int i) {
        int type = screen.getItemType(i);
        String label = screen.getItemText(i);
        // Types 0, 1, 3 and 9 are text fields, and type 1 hides what is typed.
        if (type == 0 || type == 1 || type == 3 || type == 9) {
            edit(i, label, screen.getItemValue(i), type == 1 ? TextField.PASSWORD : TextField.ANY);
        } else if (type == 6) {
            // The new state is read before the loop clears the boxes; otherwise a box on screen 13
            // could never be ticked again.
            boolean checked = !screen.isItemChecked(i);
            // the settings screen's two boxes pick one connection mode
            for (int j = 0; screen.screenType == 13 && j < screen.getItemCount(); j++) {
                if (screen.getItemType(j) == 6) {
                    screen.setItemChecked(j, false);
                }
            }
            screen.setItemChecked(i, checked);
        } else if (type == 12) {
            // A list is saved just before it opens, and each press toggles whether it is open.
            if (!screen.isItemChecked(i)) {
                screen.saveItem(i);
            }
            screen.setItemChecked(i, !screen.isItemChecked(i));
        } else if (type == 5 && (screen.screenType == 15 || screen.screenType == 22)) {
            // Pairs of a label's string number and a flag index. On the sign-in screen, each box
            // ticked sets its flag to 1 and each box clear sets it to 0. Screen 22 signs in
            // without touching the flags.
            int[] boxes = {257, 1, 29, 16, 175, 13};
            for (int k = 0; screen.screenType == 15 && k < boxes.length; k += 2) {
                flags[boxes[k + 1]] = ticked(StringTable.getString(boxes[k])) ? 1 : 0;
            }
            server.signIn(valueOf(StringTable.getString(315)), valueOf(StringTable.getString(224)));
        } else if (type == 5 && screen.screenType == 13) {
            ServerConfig.primarySetting = valueOf(StringTable.getString(278));
            ServerConfig.secondarySetting = valueOf(StringTable.getString(228));
            // The box labelled with string 142 picks HTTP; if it is clear, the socket is used.
            Main.connectionMode = ticked(StringTable.getString(142)) ? Main.httpMode : Main.socketMode;
            leaveScreen();
        } else if (type == 5 && screen.screenType == 43 && label.equals(StringTable.getString(243))) {
            // screen 43 lies over the sign-in screen, which the settings go back to
            leaveScreen();
            open(new ListScreen(StringTable.getString(124), 13, null));
        } else if (type == 10 && screen.screenType == 15 && label.equals(StringTable.getString(124))) {
            open(new ListScreen(label, 13, null));
        } else if (type == 10 && screen.screenType == 15 && label.equals(StringTable.getString(242))) {
            open(new ListScreen(label, 1, null));
        } else if (type == 10 && screen.screenType == 15 && label.equals(StringTable.getString(78))) {
            midlet.exit();
        } else if (type == 5 || type == 10) {
            leaveScreen();
        }
    }

    /** The value of the field row with this label. */
    private String valueOf(String label) {
        // Only rows of type 0 and 1 count. The result is null when no row has the label, and
        // signIn then gets that null.
        for (int i = 0; i < screen.getItemCount(); i++) {
            int type = screen.getItemType(i);
            if ((type == 0 || type == 1) && label.equals(screen.getItemText(i))) {
                return screen.getItemValue(i);
            }
        }
        return null;
    }

    /** Whether the check box named name is ticked. */
    private boolean ticked(String name) {
        // Boxes are matched by their value, not their text, and a missing box counts as not
        // ticked.
        for (int i = 0; i < screen.getItemCount(); i++) {
            if (screen.getItemType(i) == 6 && name.equals(screen.getItemValue(i))) {
                return screen.isItemChecked(i);
            }
        }
        return false;
    }

    private void edit(int target, String title, String text, int constraints) {
        editRow = target;
        // Text at or under 500 characters is accepted; a null text gives an empty box.
        textBox = new TextBox(title, text, 500, constraints);
        textBox.addCommand(ok);
        textBox.addCommand(cancel);
        textBox.setCommandListener(this);
        display.setCurrent(textBox);
    }

    public void commandAction(Command command, Displayable displayable) {
        // Cancel skips this, so savedInput keeps the last text that was accepted.
        if (command == ok) {
            savedInput = textBox.getString();
            if (editRow >= 0) {
                screen.setItemValue(editRow, savedInput);
            } else {
                server.sendMessage(tabs.getItem(tabs.selected), savedInput);
            }
        }
        // Either command returns the display to this canvas.
        display.setCurrent(this);
    }
}
