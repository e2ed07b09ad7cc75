/*
 * Runs the whole client as a user would: Phone starts a canvas, presses keys, types and signs in,
 * while peers and direct calls to canvas.server.dispatch feed it messages. Assertions then read
 * the screens, the tab row, the contact store, alerts and painted pixels. Tests set static
 * settings such as ServerConfig.primarySetting, ServerConfig.keepAlive, Main.connectionMode and
 * ItemListView.maxItems directly before acting; await polls conditions that threads of the client
 * make true later.
 */
package com.quavovia.Roshan;

import static com.quavovia.Roshan.Phone.DOWN;
import static com.quavovia.Roshan.Phone.FIRE;
import static com.quavovia.Roshan.Phone.LEFT;
import static com.quavovia.Roshan.Phone.RIGHT;
import static com.quavovia.Roshan.Phone.STAR;
import static com.quavovia.Roshan.Phone.UP;
import static com.quavovia.Roshan.Phone.await;
import static com.quavovia.Roshan.Phone.message;
import static com.quavovia.Roshan.Phone.press;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import chatserver.ChatServer;
import unnamed.ChatItem;
import unnamed.ContactInfo;
import unnamed.ContactList;
import unnamed.ItemListView;
import unnamed.ListScreen;
import unnamed.MessageData;
import unnamed.Resources;

public class MidletTest {
    /**
     * A message of type 5 with the contact's id in field 1, its name in field 2 and its status in
     * field 3.
     */
    private static Resources contact(int id, String name, int status) {
        return message(5, 1, id, 2, name, 3, status);
    }

    /** Message 11 from a contact, as that contact's client fills it. */
    private static Resources chat(int fromId, String from, String text) {
        // Field 2 is the sender's id, field 3 the text, and fields 5 and 6 both the sender's name.
        return message(11, 1, 1, 2, fromId, 3, text, 4, 1, 5, from, 6, from, 7, 1, 9, "10:00", 10, 0);
    }

    /**
     * The body of the newest message in the chat.
     */
    private static String lastLine(ChatItem chat) {
        return ((MessageData) chat.messages.lastElement()).body;
    }

    /**
     * Paints the whole canvas into an offscreen image and returns its ARGB pixels, so two calls
     * can be compared with Arrays.equals to tell whether the screen changed.
     */
    private static int[] pixels(DeviceInfo canvas) {
        Image image = Image.createImage(DeviceInfo.screenWidth, DeviceInfo.screenHeight);
        canvas.paint(image.getGraphics());
        int[] rgb = new int[DeviceInfo.screenWidth * DeviceInfo.screenHeight];
        image.getRGB(rgb, 0, DeviceInfo.screenWidth, 0, 0, DeviceInfo.screenWidth, DeviceInfo.screenHeight);
        return rgb;
    }

    /**
     * Paints only the tab strip, with blinkOn forced to the given phase, so the two phases can be
     * compared.
     */
    private static int[] tabRow(DeviceInfo canvas, boolean blinkOn) {
        Image image = Image.createImage(DeviceInfo.screenWidth, DeviceInfo.headerHeight);
        canvas.blinkOn = blinkOn;
        canvas.tabs.paint(image.getGraphics());
        int[] rgb = new int[DeviceInfo.screenWidth * DeviceInfo.headerHeight];
        image.getRGB(rgb, 0, DeviceInfo.screenWidth, 0, 0, DeviceInfo.screenWidth, DeviceInfo.headerHeight);
        return rgb;
    }

    @Test
    public void startShowsTheSignInScreenAndTheHeartbeatBlinks() throws Exception {
        // Phone.boot starts the client from scratch; the first screen it shows is type 15.
        Phone.boot();
        assertEquals(15, Phone.first.screen.screenType);
        // The saved values fill the sign-in screen: "amy" lands in item 1.
        ServerConfig.savedValues = new String[] {"amy", ""};
        DeviceInfo canvas = Phone.start();
        assertEquals("amy", canvas.screen.getItemValue(1));
        assertEquals(1, canvas.screen.getItemType(canvas.screen.getSelectedIndex()));
        // An alert makes blinkOn toggle; awaiting it on and then off proves a running timer rather
        // than one fixed state.
        canvas.addAlert();
        await(() -> canvas.blinkOn);
        await(() -> !canvas.blinkOn);
        canvas.clearAlert();
        assertFalse(DeviceInfo.hasUnread);
    }

    @Test
    public void everyScreenPaints() throws Exception {
        DeviceInfo canvas = Phone.start();
        // the emulator paints only what it shows: hidden, the canvas is painted by the test alone
        Form shown = new Form("t");
        // Showing another displayable keeps the emulator from painting the canvas, so only
        // pixels() paints it.
        canvas.display.setCurrent(shown);
        await(() -> canvas.display.getCurrent() == shown);
        ContactList.contacts.addElement(new ContactInfo("bea", 4, 1, 0));
        // Screens that show a picture get one from field 3 of ListScreen.resources; the contact
        // added above fills contact lists.
        ListScreen.resources = message(13, 1, "44", 3, Files.readAllBytes(Paths.get("stubs/files/picture.png")));
        int[] types = {1, 8, 9, 11, 12, 13, 14, 15, 17, 18, 22, 23, 30, 35, 36, 40, 41, 43, 49, 52, 53, 54, 56};
        int height = DeviceInfo.screenHeight;
        // a shorter screen leaves option lists out of view, as a longer form would
        for (int variant = 0; variant < 6; variant++) {
            // The first three variants use the full height and the last three 120 pixels, so each
            // of the three ListScreen variants runs at both heights.
            DeviceInfo.screenHeight = variant < 3 ? height : 120;
            ListScreen.variant = variant % 3;
            for (int type : types) {
                // Screen 22 gets string 196 as its text; the others get "a b\n\nc".
                canvas.open(new ListScreen("t", type, type == 22 ? StringTable.getString(196) : "a b\n\nc"));
                int[] before = pixels(canvas);
                for (int i = 0; i < 30; i++) {
                    press(canvas, DOWN);
                    pixels(canvas);
                }
                // Thirty DOWN presses must change the picture on any screen of 9 or more items;
                // shorter screens are exempt.
                assertTrue(type + " scrolls", canvas.screen.getItemCount() < 9 || !Arrays.equals(before, pixels(canvas)));
                for (int i = 0; i < 30; i++) {
                    press(canvas, UP);
                    pixels(canvas);
                }
            }
        }
        // The height is static, so it is restored for the tests that follow.
        DeviceInfo.screenHeight = height;
    }

    @Test
    public void formFieldsBoxesAndOptionLists() throws Exception {
        DeviceInfo canvas = Phone.start();
        // moveTo selects a row by type and, when given, label; type 1 here is the password field.
        Phone.moveTo(canvas, 1, null);
        press(canvas, FIRE);
        assertEquals(TextField.PASSWORD, canvas.textBox.getConstraints() & TextField.PASSWORD);
        Phone.type(canvas, "pw");
        assertEquals("pw", canvas.screen.getItemValue(canvas.screen.getSelectedIndex()));
        // Typed text reaches the row's value and DeviceInfo.savedInput.
        assertEquals("pw", DeviceInfo.savedInput);

        Phone.moveTo(canvas, 6, null);
        int box = canvas.screen.getSelectedIndex();
        press(canvas, FIRE);
        assertTrue(canvas.screen.isItemChecked(box));
        // UP then DOWN comes back to the same box, and FIRE there unchecks it.
        press(canvas, UP, DOWN, FIRE);
        assertFalse(canvas.screen.isItemChecked(box));

        ContactList.contacts.addElement(new ContactInfo("bea", 4, 1, 0));
        canvas.open(new ListScreen("t", 52, null));
        Phone.moveTo(canvas, 12, null);
        int list = canvas.screen.getSelectedIndex();
        // FIRE opens the option list (type 12); the two DOWNs move inside it, leaving the row
        // selected and selectedOption at 2.
        press(canvas, FIRE, DOWN, DOWN);
        assertEquals(list, canvas.screen.getSelectedIndex());
        assertEquals(2, ((unnamed.ListRow) canvas.screen.items.elementAt(list)).selectedOption);
        pixels(canvas);
        // A second FIRE closes the list, so DOWN moves on to the type 5 row, and FIRE there leaves
        // for screen 15.
        press(canvas, FIRE, DOWN);
        assertFalse(canvas.screen.isItemChecked(list));
        assertEquals(5, canvas.screen.getItemType(canvas.screen.getSelectedIndex()));
        press(canvas, FIRE);
        assertEquals(15, canvas.screen.screenType);
    }

    @Test
    public void settingsAndAboutFromTheSignInScreen() throws Exception {
        DeviceInfo canvas = Phone.start();
        // The type 10 row labelled string 242 opens screen 1, whose first line is "ver: " and
        // Main.version.
        Phone.moveTo(canvas, 10, StringTable.getString(242));
        press(canvas, FIRE);
        assertEquals(1, canvas.screen.screenType);
        assertEquals("ver: " + Main.version, canvas.screen.getItemText(0));
        press(canvas, DeviceInfo.RIGHT_SOFT_KEY);
        assertEquals(15, canvas.screen.screenType);

        // The row labelled string 124 opens screen 13; FIRE on its first field opens the text box.
        Phone.moveTo(canvas, 10, StringTable.getString(124));
        press(canvas, FIRE);
        assertEquals(13, canvas.screen.screenType);
        press(canvas, FIRE);
        Phone.type(canvas, "localhost:1");
        // With the box labelled string 142 checked and the type 5 row pressed, the client is
        // expected back on screen 15 in HTTP mode with both server settings stored.
        Phone.moveTo(canvas, 6, StringTable.getString(142));
        press(canvas, FIRE);
        Phone.moveTo(canvas, 5, null);
        press(canvas, FIRE);
        assertEquals(15, canvas.screen.screenType);
        assertEquals("localhost:1", ServerConfig.primarySetting);
        assertEquals(Main.httpMode, Main.connectionMode);
        assertEquals(Phone.url("/chat"), ServerConfig.secondarySetting);
    }

    @Test
    public void socketSignInChatsBothWays() throws Exception {
        DeviceInfo canvas = Phone.start();
        Phone.Peer bob = new Phone.Peer("bob");
        Phone.signIn(canvas, "ann");
        // After socket sign-in the screen closes and bob is the single contact; bob is told of
        // ann's arrival by a type 5 message.
        await(() -> canvas.screen == null && ContactList.contacts.size() == 1);
        assertEquals("ann", bob.next(5).getString((short) 2));
        assertEquals("ann", ServerConfig.savedValues[0]);

        // FIRE opens a chat tab (type 3) for bob; the second FIRE and the typing send a line.
        press(canvas, FIRE);
        assertEquals(3, canvas.tabs.getItemType(canvas.tabs.selected));
        ChatItem chat = canvas.tabs.getItem(canvas.tabs.selected);
        press(canvas, FIRE);
        Phone.type(canvas, "hi bob");
        // The sent line reaches bob as type 11 with the text in field 3 and ann's name in field 5,
        // and ann's own tab shows it too.
        Resources sent = bob.next(11);
        assertEquals("hi bob", sent.getString((short) 3));
        assertEquals("ann", sent.getString((short) 5));
        assertEquals("hi bob", lastLine(chat));

        bob.send(message(11, 1, 1, 2, sent.getInt((short) 2) + 1000, 3, "hi ann", 4, 1, 5, "bob", 6, "bob", 7, 1, 20, "ann"));
        await(() -> chat.messages.size() == 2);
        assertEquals("bob", ((MessageData) chat.messages.lastElement()).title);
        // Bob's answer joins the same chat: a second message titled bob, and still 4 tabs.
        assertEquals(4, canvas.tabs.items.size());
        pixels(canvas);

        bob.close();
        // When bob's socket closes, his tab turns to type 4 and his status to 0.
        await(() -> canvas.tabs.getItemType(3) == 4);
        assertEquals(0, ContactList.contactAt(0).status);
    }

    @Test
    public void signInFailuresShowAnAlert() throws Exception {
        DeviceInfo first = Phone.start();
        // An empty user name gives the alert without any connection.
        Phone.signIn(first, "");
        await(() -> first.display.getCurrent() instanceof Alert);
        assertEquals("Enter a user name.", ((Alert) first.display.getCurrent()).getString());

        DeviceInfo canvas = Phone.start();
        // The port is taken and at once released, so nothing listens there and the connection
        // fails.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ServerConfig.primarySetting = "localhost:" + closed.getLocalPort();
        }
        Phone.signIn(canvas, "cat");
        await(() -> canvas.display.getCurrent() instanceof Alert);
        // After the failed connection, the sign-in screen stays under the alert.
        assertEquals(15, canvas.screen.screenType);
    }

    @Test
    public void httpSignInPollsForMessages() throws Exception {
        DeviceInfo canvas = Phone.start();
        Phone.Peer dan = new Phone.Peer("dan");
        Main.connectionMode = Main.httpMode;
        Phone.signIn(canvas, "eve");
        // HTTP sign-in has closed the screen by the time Phone.signIn returns, and the session
        // suffix starts with "?sid=".
        assertNull(canvas.screen);
        assertTrue(ConnectionThread.sessionSuffix.startsWith("?sid="));
        assertEquals("dan", ContactList.contactAt(0).name);
        // The type 5 message dan receives carries eve's id in field 1, which the reply below must
        // address.
        Resources joined = dan.next(5);

        dan.send(message(11, 1, 1, 2, 77, 3, "polled", 4, 1, 5, "dan", 6, "dan", 7, 1, 20, "eve"));
        // Dan's line reaches the client only through polling: pendingCount rises and a fourth tab
        // opens with "polled".
        await(() -> ContactList.pendingCount > 0);
        await(() -> canvas.tabs.items.size() == 4);
        assertEquals("polled", lastLine(canvas.tabs.getItem(3)));

        canvas.tabs.selectItem(3);
        press(canvas, FIRE);
        Phone.type(canvas, "over http");
        Resources sent = dan.next(11);
        assertEquals("over http", sent.getString((short) 3));
        // Field 2 of the sent line equals the id dan learned from the join message.
        assertEquals(joined.getInt((short) 1), sent.getInt((short) 2));
        canvas.server.signOut();
        // Signing out sends dan a type 12 message naming eve.
        assertEquals("eve", dan.next(12).getString((short) 2));
        dan.close();
    }

    @Test
    public void tabRowMovesAndBlinks() throws Exception {
        DeviceInfo canvas = Phone.start();
        // A contact and one chat give a fourth tab whose unread state makes the tab strip blink.
        canvas.server.dispatch(new Resources[] {contact(8, "fay", 1), chat(8, "fay", "hello")});
        canvas.showTabs();
        // softKeyState changes with the moves; with row set to 5 the next move gives 55 and sets
        // row back to 0.
        press(canvas, RIGHT);
        assertEquals(50, DeviceInfo.softKeyState);
        canvas.row = 5;
        press(canvas, RIGHT);
        assertEquals(55, DeviceInfo.softKeyState);
        assertEquals(0, canvas.row);
        // The two blink phases paint different tab strips while the unread tab is flagged.
        await(() -> !Arrays.equals(tabRow(canvas, true), tabRow(canvas, false)));
        // Reaching tab 3 clears hasUnread.
        press(canvas, RIGHT, RIGHT);
        assertEquals(3, canvas.tabs.selected);
        assertEquals(6, DeviceInfo.softKeyState);
        assertFalse(DeviceInfo.hasUnread);
        // Five LEFTs from tab 3 stop at 0 rather than wrapping: wrapping over 4 tabs would end on
        // tab 2.
        press(canvas, LEFT, LEFT, LEFT, LEFT, LEFT);
        assertEquals(0, canvas.tabs.selected);
        assertEquals(10, DeviceInfo.softKeyState);
    }

    @Test
    public void incomingMessageOpensAFlaggedTab() throws Exception {
        DeviceInfo canvas = Phone.start();
        canvas.showTabs();
        // The new chat opens tab 3 without taking the selection from tab 0; one alert is counted
        // and the text is trimmed.
        canvas.server.dispatch(new Resources[] {contact(9, "gus", 1), chat(9, "gus", "  first  ")});
        assertEquals(3, canvas.tabs.getItemType(3));
        assertEquals(0, canvas.tabs.selected);
        assertEquals(1, canvas.alertCount);
        assertTrue(DeviceInfo.hasUnread);
        ChatItem chat = canvas.tabs.getItem(3);
        assertEquals("first", lastLine(chat));
        assertEquals("gus", ((MessageData) chat.messages.lastElement()).title);

        // A second line from gus lands in the same tab and counts no new alert.
        canvas.server.dispatch(new Resources[] {chat(9, "gus", "second")});
        assertEquals(4, canvas.tabs.items.size());
        assertEquals(2, chat.messages.size());
        assertEquals(1, canvas.alertCount);
    }

    @Test
    public void statusChangesReachTheOpenChat() throws Exception {
        DeviceInfo canvas = Phone.start();
        canvas.server.dispatch(new Resources[] {contact(10, "hal", 1), chat(10, "hal", "hi")});
        ChatItem chat = canvas.tabs.getItem(3);
        // Status 3 adds string 156 formatted with the name; sending the same status again adds
        // nothing, so the chat keeps 2 messages.
        canvas.server.dispatch(new Resources[] {contact(10, "hal", 3)});
        assertEquals(StringTable.format(StringTable.getString(156), "hal"), lastLine(chat));
        assertEquals(3, ContactList.contactAt(0).status);
        canvas.server.dispatch(new Resources[] {contact(10, "hal", 3)});
        assertEquals(2, chat.messages.size());
        // Status 0 adds string 157 formatted with the name.
        canvas.server.dispatch(new Resources[] {contact(10, "hal", 0)});
        assertEquals(StringTable.format(StringTable.getString(157), "hal"), lastLine(chat));
    }

    @Test
    public void offlineContactTurnsItsTabOffline() throws Exception {
        DeviceInfo canvas = Phone.start();
        // The type 12 message turns ida's tab to type 4, adds its text and detaches the contact.
        canvas.server.dispatch(new Resources[] {contact(11, "ida", 1), chat(11, "ida", "hi"),
            message(12, 1, "ida signed out.", 2, "ida")});
        assertEquals(4, canvas.tabs.getItemType(3));
        assertEquals("ida signed out.", lastLine(canvas.tabs.getItem(3)));
        assertNull(canvas.tabs.getItem(3).contact);
        // A new line from ida opens a fresh tab 4 instead of reviving the offline one.
        canvas.server.dispatch(new Resources[] {chat(11, "ida", "back")});
        assertEquals(3, canvas.tabs.getItemType(4));
    }

    @Test
    public void closedChatsReopenFromRecentActivity() throws Exception {
        DeviceInfo canvas = Phone.start();
        canvas.showTabs();
        canvas.server.dispatch(new Resources[] {contact(12, "jay", 1)});
        // FIRE on the tab row with one contact opens its chat as tab 3; STAR closes it.
        press(canvas, FIRE);
        assertEquals(3, canvas.tabs.selected);
        press(canvas, STAR);
        assertEquals(3, canvas.tabs.items.size());
        // The closed chat is kept in ChatItem.pending as name, id and two further fields, all as
        // strings; a second STAR with no chat tab changes nothing.
        assertArrayEquals(new Object[] {"jay", "12", "1", "1"}, (Object[]) ChatItem.pending.elementAt(0));
        press(canvas, STAR);
        assertEquals(3, canvas.tabs.items.size());
        press(canvas, RIGHT, RIGHT);
        pixels(canvas);
        // From the tab row the pending chat reopens as tab 3 with the same ContactInfo object.
        press(canvas, FIRE);
        assertEquals(3, canvas.tabs.selected);
        assertSame(ContactList.contactAt(0), canvas.tabs.getItem(3).contact);
    }

    @Test
    public void tabLimitWarnsOnce() throws Exception {
        DeviceInfo canvas = Phone.start();
        canvas.showTabs();
        // With maxItems 3 the first chat fills the last slot: 4 tabs, so lee's chat is refused
        // with the alert of string 324.
        ItemListView.maxItems = 3;
        canvas.server.dispatch(new Resources[] {chat(13, "kai", "a"), chat(14, "lee", "b")});
        assertEquals(4, canvas.tabs.items.size());
        await(() -> canvas.display.getCurrent() instanceof Alert);
        assertEquals(StringTable.getString(324), ((Alert) canvas.display.getCurrent()).getString());
        assertEquals("a", lastLine(canvas.tabs.getItem(3)));
        canvas.display.setCurrent(canvas);
        await(() -> canvas.display.getCurrent() == canvas);
        // A further refused chat must not show the alert again; 100 ms gives any alert time to
        // appear.
        canvas.server.dispatch(new Resources[] {chat(15, "max", "c")});
        Thread.sleep(100);
        assertSame(canvas, canvas.display.getCurrent());
        // Closing the chat tab frees a slot, so the repeated chat from max now opens as tab 3.
        press(canvas, RIGHT, RIGHT, RIGHT, STAR);
        canvas.server.dispatch(new Resources[] {chat(15, "max", "c")});
        assertEquals("max", canvas.tabs.getItem(3).getTitle());
    }

    @Test
    public void pushedScreensOpen() throws Exception {
        DeviceInfo canvas = Phone.start();
        canvas.showTabs();
        // A type 13 message opens a screen titled by field 4, of type field 5, from text field 6;
        // the text gives 3 items, the last "three".
        canvas.server.dispatch(new Resources[] {message(13, 4, "News", 5, 12, 6, "one two\n\nthree\n")});
        assertEquals("News", canvas.screen.title);
        assertEquals(3, canvas.screen.getItemCount());
        assertEquals("three", canvas.screen.getItemText(2));
        press(canvas, DeviceInfo.RIGHT_SOFT_KEY);
        assertNull(canvas.screen);

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(Files.readAllBytes(Paths.get("stubs/files/picture.png")));
        // A type 13 message with a picture in field 3 gives screen 30, and field 1 fills item 7.
        canvas.server.dispatch(new Resources[] {message(13, 1, "+44", 3, png.toByteArray(), 4, "Join", 5, 30, 7, 0)});
        assertEquals(30, canvas.screen.screenType);
        assertEquals("+44", canvas.screen.getItemValue(7));
        pixels(canvas);
    }

    @Test
    public void lostConnectionIsReportedAndClosed() throws Exception {
        DeviceInfo canvas = Phone.start();
        // The server accepts, reads one byte and closes, so the client loses a live connection.
        try (ServerSocket hangUp = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ServerConfig.primarySetting = "localhost:" + hangUp.getLocalPort();
            Phone.signIn(canvas, "ned");
            try (Socket accepted = hangUp.accept()) {
                accepted.getInputStream().read();
            }
        }
        // The alert starts with string 264 over screen 43, and the socket is closed.
        showsLostConnection(canvas, StringTable.getString(264));
        assertFalse(canvas.server.connection.isConnected());
        // The row labelled string 243 opens screen 13; leaving it returns to sign-in with "ned"
        // still filled in.
        Phone.moveTo(canvas, 5, StringTable.getString(243));
        press(canvas, FIRE);
        assertEquals(13, canvas.screen.screenType);
        Phone.moveTo(canvas, 5, null);
        press(canvas, FIRE);
        assertEquals(15, canvas.screen.screenType);
        assertEquals("ned", canvas.screen.getItemValue(1));

        // without keepAlive the closed socket is dropped, not read again and again
        ServerConfig.keepAlive = false;
        try (ServerSocket hangUp = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ServerConfig.primarySetting = "localhost:" + hangUp.getLocalPort();
            Phone.signIn(canvas, "ned");
            // The socket is closed at once after accept; with keepAlive off the client must end up
            // disconnected.
            hangUp.accept().close();
        }
        await(() -> !canvas.server.connection.isConnected());
    }

    @Test
    public void lostHttpSessionEndsPollingAndSignsInAgain() throws Exception {
        DeviceInfo canvas = Phone.start();
        Main.connectionMode = Main.httpMode;
        Phone.signIn(canvas, "oz");
        int port = Phone.server.httpPort();
        // Stopping the server mid-session must raise the string 262 alert over screen 43 and stop
        // polling.
        Phone.server.stop();
        showsLostConnection(canvas, StringTable.getString(262));
        assertFalse(canvas.store.polling);
        canvas.display.setCurrent(canvas);
        await(() -> canvas.display.getCurrent() == canvas);
        // Over 2.5 s with no polling, no new alert may cover the canvas and pendingCount stays 0.
        Thread.sleep(2500);
        assertSame(canvas, canvas.display.getCurrent());
        assertEquals(0, ContactList.pendingCount);

        // A new server on the same HTTP port lets the row labelled string 174 lead back to
        // sign-in, after which polling must start again.
        Phone.server = new ChatServer(0, port, new File("stubs/files"));
        Phone.moveTo(canvas, 5, StringTable.getString(174));
        press(canvas, FIRE);
        Phone.signIn(canvas, "oz");
        assertNull(canvas.screen);
        await(() -> canvas.store.polling);
        canvas.server.signOut();
    }

    /** One alert with the text, over screen 43. */
    private static void showsLostConnection(DeviceInfo canvas, String text) throws Exception {
        // Waits for an alert, since the loss is reported from another thread.
        await(() -> canvas.display.getCurrent() instanceof Alert);
        assertTrue(((Alert) canvas.display.getCurrent()).getString().startsWith(text));
        assertEquals(43, canvas.screen.screenType);
    }
}
