/*
 * Stand-in for the chat server, which cannot be had. It signs users in, keeps their sessions,
 * sends presence, relays messages between them over a socket or HTTP polling, and serves a
 * folder's files for page and image fetches. It speaks the MIDlet's own wire format (Resources).
 */
package chatserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import unnamed.MessageField;
import unnamed.Resources;

public final class ChatServer {
    /** The status that message 5 gives a signed-in user, and the one it gives on sign-out. */
    static final int ONLINE = 1, OFFLINE = 0;

    static final class User {
        int id;
        String name;
        OutputStream socket;
        List<Resources> queue = new ArrayList<>();
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    /** The id that each user name got at its first sign-in, kept for its later ones. */
    private final Map<String, Integer> ids = new HashMap<>();
    private final ServerSocket sockets;
    private final HttpServer http;
    private final File folder;

    /** Listens on loopback; a port of 0 takes any free one. */
    public ChatServer(int socketPort, int httpPort, File folder) throws IOException {
        this.folder = folder;
        sockets = new ServerSocket(socketPort, 50, InetAddress.getLoopbackAddress());
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
        http.createContext("/", this::serveHttp);
        http.start();
        Thread acceptor = new Thread(this::accept);
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int socketPort() {
        return sockets.getLocalPort();
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public void stop() throws IOException {
        http.stop(0);
        sockets.close();
    }

    private void accept() {
        try {
            while (true) {
                Socket socket = sockets.accept();
                new Thread(() -> serveSocket(socket)).start();
            }
        } catch (IOException closed) {
        }
    }

    private void serveSocket(Socket socket) {
        User[] user = {null};
        try {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            while (true) {
                Resources message = new Resources();
                message.read(in);
                for (Resources reply : handle(message, out, user)) {
                    write(out, reply);
                }
            }
        } catch (IOException closed) {
            signOut(user[0]);
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Handles one message from a client, whose user (null before sign-in) is user[0]; socket is
     * its socket's stream, or null over HTTP. Returns the replies for the sender.
     */
    private synchronized List<Resources> handle(Resources message, OutputStream socket, User[] user) {
        List<Resources> replies = new ArrayList<>();
        String recipient = message.getString((short) 20);
        if (message.type == 200) {
            String name = message.getString((short) 1);
            if (name == null || name.trim().isEmpty()) {
                replies.add(error("Enter a user name."));
                return replies;
            }
            signOut(users.get(name));
            User signedIn = new User();
            signedIn.id = ids.computeIfAbsent(name, first -> ids.size() + 1);
            signedIn.name = name;
            signedIn.socket = socket;
            Resources welcome = new Resources((short) 200);
            welcome.add(new MessageField((short) 1, "?sid=" + signedIn.id));
            welcome.add(new MessageField((short) 2, signedIn.id));
            replies.add(welcome);
            for (User other : users.values()) {
                replies.add(presence(other, ONLINE));
                deliver(other, presence(signedIn, ONLINE));
            }
            users.put(name, signedIn);
            user[0] = signedIn;
        } else if (message.type == 2) {
            signOut(user[0] != null ? user[0] : users.get(message.getString((short) 1)));
            user[0] = null;
        } else if (recipient != null) {
            User to = users.get(recipient);
            if (to == null) {
                replies.add(error(recipient + " is not signed in."));
            } else {
                deliver(to, message);
            }
        }
        return replies;
    }

    /** Tells the others that user has gone: message 5 with the offline status, then message 12. */
    private synchronized void signOut(User user) {
        if (user == null || users.get(user.name) != user) {
            return;
        }
        users.remove(user.name);
        for (User other : users.values()) {
            deliver(other, presence(user, OFFLINE));
            Resources gone = new Resources((short) 12);
            gone.add(new MessageField((short) 1, user.name + " signed out."));
            gone.add(new MessageField((short) 2, user.name));
            deliver(other, gone);
        }
    }

    private static Resources presence(User user, int status) {
        Resources message = new Resources((short) 5);
        message.add(new MessageField((short) 1, user.id));
        message.add(new MessageField((short) 2, user.name));
        message.add(new MessageField((short) 3, status));
        return message;
    }

    private static Resources error(String text) {
        Resources message = new Resources((short) 0);
        message.add(new MessageField((short) 2, text));
        return message;
    }

    /** Pushed at once on a socket, queued for the next poll over HTTP. */
    private void deliver(User to, Resources message) {
        if (to.socket == null) {
            to.queue.add(message);
            return;
        }
        try {
            write(to.socket, message);
        } catch (IOException e) {
            // the reader of that socket signs it out
        }
    }

    private static void write(OutputStream out, Resources message) throws IOException {
        synchronized (out) {
            out.write(message.toBytes());
            out.flush();
        }
    }

    /**
     * The base path /chat takes messages: bare for sign-in and sign-out, with ?sid=N for a
     * signed-in user, whose queued messages come back with the replies. Any other path is a file
     * of the folder, by GET or POST.
     */
    private void serveHttp(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        byte[] answer;
        if (path.equals("/chat")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            synchronized (this) {
                User[] user = {null};
                if (query != null && query.startsWith("sid=")) {
                    for (User known : users.values()) {
                        if (query.equals("sid=" + known.id) && known.socket == null) {
                            user[0] = known;
                        }
                    }
                    if (user[0] == null) {
                        out.write(error("Not signed in.").toBytes());
                    }
                }
                for (Resources message : Resources.parse(body)) {
                    for (Resources reply : handle(message, null, user)) {
                        out.write(reply.toBytes());
                    }
                }
                if (user[0] != null) {
                    for (Resources queued : user[0].queue) {
                        out.write(queued.toBytes());
                    }
                    user[0].queue.clear();
                }
            }
            answer = out.toByteArray();
        } else {
            File file = new File(folder, path);
            if (path.contains("..") || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            answer = Files.readAllBytes(file.toPath());
        }
        exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1;) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    /** Arguments: socket port, HTTP port, folder of files. */
    public static void main(String[] args) throws IOException {
        ChatServer server = new ChatServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]), new File(args[2]));
        System.out.println("chat stub: socket port " + server.socketPort() + ", HTTP port " + server.httpPort()
                + ", files from " + args[2]);
    }
}
