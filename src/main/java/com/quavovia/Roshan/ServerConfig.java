package com.quavovia.Roshan;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.Timer;

import unnamed.ChatItem;
import unnamed.ContactInfo;
import unnamed.ContactList;
import unnamed.ListScreen;
import unnamed.MessageField;
import unnamed.Resources;

/**
 * The server settings, the signed-in session, and the listener that every message from the
 * server is handed to.
 */
public final class ServerConfig {
    /** The socket's host and port, set by ConnectionThread.connect. */
    public static String host, port;

    /** The HTTP base URL in use. */
    public static String baseUrl;

    /** With it, a failed socket read is reported (message 301) and answered by disconnecting. */
    public static boolean keepAlive = true;

    /** The socket address as host:port, and the HTTP base URL, as the settings screen keeps them. */
    public static String primarySetting, secondarySetting;

    /** User name and password of the last sign-in; the password only while flag 1 is set. */
    public static String[] savedValues = {"", ""};

    private DeviceInfo canvas;
    ConnectionThread connection;
    private PollTask pollTask;
    String userName;
    int ownId;
    boolean signedIn;

    ServerConfig(DeviceInfo canvas) {
        this.canvas = canvas;
    }

    void signIn(String user, String password) {
        savedValues = new String[] {user, DeviceInfo.getFlag(1) == 1 ? password : ""};
        userName = user;
        baseUrl = secondarySetting;
        if (connection == null || !connection.isAlive()) {
            connection = new ConnectionThread(this);
        }
        if (Main.connectionMode == Main.socketMode && !connection.isConnected()) {
            int colon = primarySetting.lastIndexOf(':');
            try {
                connection.connect(primarySetting.substring(0, colon), primarySetting.substring(colon + 1));
            } catch (Exception e) {
                reportError(e.getMessage());
                return;
            }
        }
        Resources request = new Resources((short) 200);
        request.add(new MessageField((short) 1, user));
        request.add(new MessageField((short) 2, password));
        send(request);
    }

    /** Sends a request and dispatches whatever comes back at once (HTTP replies and failures). */
    void send(Resources request) {
        Resources[] replies = connection.sendRequest(request);
        if (replies != null) {
            dispatch(replies);
        }
    }

    /** One HTTP poll; pendingCount follows what the polls bring, and message 0 ends the session. */
    void poll() {
        Resources[] replies = connection.sendRequest(null);
        for (int i = 0; replies != null && i < replies.length; i++) {
            if (replies[i].type == 0) {
                connectionLost(replies[i].getString((short) 2));
                return;
            }
        }
        if (replies != null && replies.length > 0) {
            ContactList.pendingCount += replies.length;
            dispatch(replies);
        } else if (ContactList.pendingCount > 0) {
            ContactList.pendingReset = true;
        }
    }

    /** Sends a chat message to the chat's contact, filled as the recipient sees it, and shows it. */
    void sendMessage(ChatItem chat, String text) {
        Calendar now = Calendar.getInstance();
        int minute = now.get(Calendar.MINUTE);
        String time = now.get(Calendar.HOUR_OF_DAY) + (minute < 10 ? ":0" : ":") + minute;
        short timezone = (short) (TimeZone.getDefault().getRawOffset() / 60000);
        Resources message = new Resources((short) 11);
        message.add(new MessageField((short) 1, 1));
        message.add(new MessageField((short) 2, ownId));
        message.add(new MessageField((short) 3, text));
        message.add(new MessageField((short) 4, 1));
        message.add(new MessageField((short) 5, userName));
        message.add(new MessageField((short) 6, userName));
        message.add(new MessageField((short) 7, 1));
        message.add(new MessageField((short) 9, time));
        message.add(new MessageField((short) 10, timezone));
        message.add(new MessageField((short) 20, chat.getUsername()));
        send(message);
        chat.addMessage(1, userName, text, time, timezone);
    }

    /** Sends message 2 and closes the connection, when signed in. */
    void signOut() {
        if (signedIn) {
            stopPolling();
            Resources message = new Resources((short) 2);
            message.add(new MessageField((short) 1, userName));
            connection.sendRequest(message);
            connection.disconnect();
        }
    }

    private void stopPolling() {
        signedIn = false;
        canvas.store.polling = false;
        if (pollTask != null) {
            pollTask.cancel();
        }
    }

    public void dispatch(Resources[] messages) {
        for (int i = 0; i < messages.length; i++) {
            Resources m = messages[i];
            switch (m.type) {
            case 0:
                reportError(m.getString((short) 2));
                break;
            case 5:
                int id = m.getInt((short) 1);
                int status = m.getInt((short) 3);
                int index = canvas.store.indexOfChat(id);
                if (index == -1) {
                    ContactInfo contact = new ContactInfo(m.getString((short) 2), id, status, 0);
                    contact.setProperty(57, m.getString((short) 2));
                    ContactList.contacts.addElement(contact);
                } else {
                    canvas.tabs.setItemStatus(id, status);
                    ContactList.contactAt(index).status = status;
                }
                break;
            case 11:
                canvas.tabs.addOrUpdateMessage(m.getInt((short) 1), m.getInt((short) 2), m.getString((short) 3),
                        m.getInt((short) 4), m.getString((short) 5), m.getString((short) 6), m.getInt((short) 7),
                        m.getString((short) 8), m.getString((short) 9), (short) m.getInt((short) 10));
                break;
            case 12:
                canvas.tabs.setItemOffline(m.getString((short) 1), m.getString((short) 2));
                break;
            case 13:
                ListScreen.resources = m;
                ListScreen.variant = m.getInt((short) 7);
                canvas.open(new ListScreen(m.getString((short) 4), m.getInt((short) 5), m.getString((short) 6)));
                break;
            case 200:
                ConnectionThread.sessionSuffix = m.getString((short) 1);
                ownId = m.getInt((short) 2);
                signedIn = true;
                canvas.showTabs();
                if (Main.connectionMode == Main.httpMode) {
                    pollTask = new PollTask(canvas.store, canvas, true);
                    new Timer().schedule(pollTask, 0);
                }
                break;
            case 301:
                connectionLost(m.getString((short) 1));
                break;
            }
        }
        canvas.repaint();
    }

    /** Ends the session: polling stops, the socket closes, and the alert shows over screen 43. */
    private void connectionLost(String text) {
        stopPolling();
        connection.disconnect();
        canvas.screen = canvas.signInScreen();
        canvas.open(new ListScreen(StringTable.getString(174), 43, null));
        reportError(text);
    }

    public void reportError(String text) {
        canvas.showAlert(text, 0, StringTable.getString(114), DeviceInfo.softKeyState, 2);
    }
}
