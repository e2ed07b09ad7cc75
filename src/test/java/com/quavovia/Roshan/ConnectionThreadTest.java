/*
 * Drives ConnectionThread against the ChatServer that Phone runs: HTTP replies that hold several
 * messages, failures turned into a message of type 0, page and image fetches, and Resources read
 * one message at a time from a socket. setUp switches to HTTP mode with the base URL on the
 * server's "/chat" path before each test, so a test that wants socket mode must set
 * Main.connectionMode itself.
 */
package com.quavovia.Roshan;

import static com.quavovia.Roshan.Phone.message;
import static com.quavovia.Roshan.Phone.url;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

import unnamed.Resources;
import unnamed.ScreenState;

public class ConnectionThreadTest {
    private ConnectionThread connection;

    @Before
    public void setUp() throws Exception {
        DeviceInfo canvas = Phone.start();
        Main.connectionMode = Main.httpMode;
        ServerConfig.baseUrl = url("/chat");
        connection = new ConnectionThread(canvas.server);
    }

    @Test
    public void httpReplyHoldsEveryMessage() throws Exception {
        Phone.Peer peer = new Phone.Peer("ivy");
        new Phone.Peer("joy");
        // Phone.message builds a Resources from its type followed by alternating field ids and
        // values, as the round trip below confirms.
        Resources[] replies = connection.sendRequest(message(200, 1, "jon", 2, "pw"));
        assertEquals(200, replies[0].type);
        // The first reply carries the session suffix in field 1, made of "?sid=" and the int in
        // field 2; one type 5 message per peer follows, ivy before joy.
        assertEquals("?sid=" + replies[0].getInt((short) 2), replies[0].getString((short) 1));
        assertEquals(5, replies[1].type);
        assertEquals("ivy", replies[1].getString((short) 2));
        assertEquals("joy", replies[2].getString((short) 2));
        peer.close();
    }

    @Test
    public void failuresBecomeMessageZero() {
        // The server does not serve this path, so HTTP gives 404; the failure comes back as type 0
        // with string 262 and the response code in field 2.
        ServerConfig.baseUrl = url("/none");
        Resources[] replies = connection.sendRequest(message(200, 1, "kim"));
        assertEquals(0, replies[0].type);
        assertEquals(StringTable.getString(262) + " :Response Code: 404", replies[0].getString((short) 2));

        // In socket mode the same failure carries string 262 alone.
        Main.connectionMode = Main.socketMode;
        replies = connection.sendRequest(message(200, 1, "kim"));
        assertEquals(StringTable.getString(262), replies[0].getString((short) 2));
    }

    @Test
    public void pageFetchSplitsThePage() {
        Vector expected = new Vector(Arrays.asList("<html>", "<head>", "<title>", "Stub page", "</title>", "</head>",
                "<body>", "<p>", "Served by the stub server.", "</p>", "<a href=\"/picture.png\">", "A picture", "</a>",
                "</body>", "</html>"));
        // Type 998 fetches the page named in field 1 into ScreenState.pageTokens; form data in
        // field 2 must give the same tokens.
        connection.sendRequest(message(998, 1, url("/page.html")));
        assertEquals(expected, ScreenState.pageTokens);
        connection.sendRequest(message(998, 1, url("/page.html"), 2, "name=a+b"));
        assertEquals(expected, ScreenState.pageTokens);

        // A missing page answers with type 1 and tokens holding strings 299 and 114 in place of
        // the page.
        Resources[] reply = connection.sendRequest(message(998, 1, url("/missing.html")));
        assertEquals(1, reply[0].type);
        assertTrue(ScreenState.pageTokens.contains(StringTable.getString(299)));
        assertTrue(ScreenState.pageTokens.contains(StringTable.getString(114)));
    }

    @Test
    public void imageFetchGivesKindAndBytes() throws Exception {
        Resources image = connection.fetchImage(message(1, 1, url("/picture.png")))[0];
        // Field 1 gives the image kind, 3 for this PNG, and field 2 the file's bytes unchanged.
        assertEquals(3, image.getInt((short) 1));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/files/picture.png")), image.getData((short) 2));

        image = connection.fetchImage(message(1, 1, url("/missing.gif")))[0];
        // getInt returns 0 for the absent kind field.
        assertEquals(1, image.type);
        assertNull(image.getData((short) 2));
        assertEquals(0, image.getInt((short) 1));
    }

    @Test
    public void messagesCrossASocketOneAtATime() throws Exception {
        // An int, a non-ASCII UTF string, a byte array and a byte field added by hand, so every
        // field kind crosses the wire.
        Resources first = message(11, 1, 7, 3, "h\u00e9llo", 9, new byte[] {1, 2, 3});
        first.add(new unnamed.MessageField((short) 2, (byte) 3));
        Resources second = message(12, 2, "zoe");
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                Socket out = new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort());
                Socket in = listener.accept()) {
            OutputStream stream = out.getOutputStream();
            // Both messages are written before any read, so each read must stop at the end of its
            // own message.
            stream.write(first.toBytes());
            stream.write(second.toBytes());
            InputStream input = in.getInputStream();
            Resources read = new Resources();
            read.read(input);
            assertEquals(11, read.type);
            assertEquals(7, read.getInt((short) 1));
            assertEquals("h\u00e9llo", read.getString((short) 3));
            assertArrayEquals(new byte[] {1, 2, 3}, read.getData((short) 9));
            assertEquals(3, read.getByte((short) 2).byteValue());
            // read replaces the fields, so field 3 of the first message is gone afterwards.
            read.read(input);
            assertEquals(12, read.type);
            assertEquals("zoe", read.getString((short) 2));
            assertNull(read.getString((short) 3));
        }
    }

    @Test
    public void splitTagsKeepsTagsWhole() {
        // " a<b>c " gives a, <b>, c; a lone ">" ends a token; an unclosed "<b" stays whole; null
        // or blank input gives nothing.
        assertEquals(Arrays.asList("a", "<b>", "c"), ConnectionThread.splitTags(" a<b>c "));
        assertEquals(Arrays.asList("a>", "b"), ConnectionThread.splitTags("a>b"));
        assertEquals(Arrays.asList("x", "<b"), ConnectionThread.splitTags("x<b"));
        assertTrue(ConnectionThread.splitTags(null).isEmpty());
        assertTrue(ConnectionThread.splitTags("   ").isEmpty());
    }
}
