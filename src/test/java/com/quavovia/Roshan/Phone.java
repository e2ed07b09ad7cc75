package com.quavovia.Roshan;

import java.io.DataInputStream;
import java.io.File;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import chatserver.ChatServer;
import unnamed.ChatItem;
import unnamed.ContactList;
import unnamed.ItemListView;
import unnamed.MessageField;
import unnamed.Resources;

/** The emulated phone, started once with the MIDlet, and the stub server the tests talk to. */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, STAR = 42;

    static Main midlet;
    static DeviceInfo first;
    static ChatServer server;

    static synchronized void boot() throws Exception {
        if (midlet == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", Main.class.getName()});
            await(() -> MIDletBridge.getCurrentMIDlet() != null);
            midlet = (Main) MIDletBridge.getCurrentMIDlet();
            await(() -> Display.getDisplay(midlet).getCurrent() instanceof DeviceInfo);
            first = (DeviceInfo) Display.getDisplay(midlet).getCurrent();
        }
    }

    /**
     * A new canvas on the phone, as Main makes it, with the stores emptied, and a new stub server
     * that none of the earlier tests' clients is signed in to.
     */
    static DeviceInfo start() throws Exception {
        boot();
        if (server != null) {
            server.stop();
        }
        server = new ChatServer(0, 0, new File("stubs/files"));
        ContactList.contacts.removeAllElements();
        ChatItem.pending.removeAllElements();
        ItemListView.maxItems = 25;
        ItemListView.limitWarned = false;
        DeviceInfo.hasUnread = false;
        Main.connectionMode = Main.socketMode;
        ServerConfig.keepAlive = true;
        ServerConfig.primarySetting = "localhost:" + server.socketPort();
        ServerConfig.secondarySetting = url("/chat");
        DeviceInfo canvas = new DeviceInfo(midlet);
        // setCurrent is queued, while an alert shows at once: let the canvas come first
        canvas.display.setCurrent(canvas);
        await(() -> canvas.display.getCurrent() == canvas);
        return canvas;
    }

    static String url(String path) {
        return "http://localhost:" + server.httpPort() + path;
    }

    /**
     * Presses the keys on the emulator's event thread, as the phone does: a repaint from another
     * thread can meet the emulator's own paint in its event queue and fail there.
     */
    static void press(DeviceInfo canvas, int... keys) throws Exception {
        FutureTask<Object> pressed = new FutureTask<>(() -> {
            for (int key : keys) {
                canvas.keyPressed(key);
            }
        }, null);
        canvas.display.callSerially(pressed);
        pressed.get();
    }

    /** Answers the open TextBox. */
    static void type(DeviceInfo canvas, String text) {
        canvas.textBox.setString(text);
        canvas.commandAction(DeviceInfo.ok, canvas.textBox);
    }

    /** Moves down, then up, the form screen to a row of this type, or the row with this label. */
    static void moveTo(DeviceInfo canvas, int type, String label) throws Exception {
        for (int i = 0; i < 80; i++) {
            int row = canvas.screen.getSelectedIndex();
            if (canvas.screen.getItemType(row) == type && (label == null || label.equals(canvas.screen.getItemText(row)))) {
                return;
            }
            press(canvas, i < 40 ? DOWN : UP);
        }
        throw new AssertionError("no row of type " + type + " " + label);
    }

    /** Fills the sign-in screen and presses its button. */
    static void signIn(DeviceInfo canvas, String user) throws Exception {
        moveTo(canvas, 0, StringTable.getString(315));
        press(canvas, FIRE);
        type(canvas, user);
        moveTo(canvas, 5, null);
        press(canvas, FIRE);
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 8000; !condition.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
        }
    }

    static Resources message(int type, Object... idsAndValues) {
        Resources message = new Resources((short) type);
        for (int i = 0; i < idsAndValues.length; i += 2) {
            short id = ((Integer) idsAndValues[i]).shortValue();
            Object value = idsAndValues[i + 1];
            message.add(value instanceof String ? new MessageField(id, (String) value)
                    : value instanceof byte[] ? new MessageField(id, (byte[]) value)
                    : new MessageField(id, ((Integer) value).intValue()));
        }
        return message;
    }

    /** Another user, signed in to the stub over a socket. */
    static final class Peer {
        final Socket socket;
        final BlockingQueue<Resources> inbox = new LinkedBlockingQueue<>();

        Peer(String name) throws Exception {
            socket = new Socket("localhost", server.socketPort());
            send(message(200, 1, name, 2, "pw"));
            Thread reader = new Thread(() -> {
                try {
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    while (true) {
                        Resources m = new Resources();
                        m.read(in);
                        inbox.add(m);
                    }
                } catch (Exception closed) {
                }
            });
            reader.setDaemon(true);
            reader.start();
            next(200);
        }

        void send(Resources m) throws Exception {
            socket.getOutputStream().write(m.toBytes());
        }

        /** The next message of this type, skipping others. */
        Resources next(int type) throws InterruptedException {
            for (Resources m; (m = inbox.poll(8, TimeUnit.SECONDS)) != null;) {
                if (m.type == type) {
                    return m;
                }
            }
            throw new AssertionError("no message " + type);
        }

        void close() throws Exception {
            socket.close();
        }
    }
}
