package com.quavovia.Roshan;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

import unnamed.MessageField;
import unnamed.Resources;
import unnamed.ScreenState;

/**
 * Owns the socket connection and its reader thread, and performs one-shot HTTP requests, page
 * fetches and image fetches. The public request methods are synchronized, so only one runs at a
 * time.
 */
public final class ConnectionThread extends Thread {
    /**
     * Incoming stream
     */
    private InputStream inputStream = null;

    /**
     * Outgoing stream
     */
    private OutputStream outputStream = null;

    /**
     * Socket
     */
    private StreamConnection socket;

    /**
     * Reference to receiving listener
     */
    private ServerConfig listener;

    /**
     * Used for processing HTTP requests
     */
    private ByteArrayOutputStream responseBuffer = null;

    /**
     * Connection
     */
    private HttpConnection httpConnection = null;

    /**
     * Resources incoming Stream
     */
    private InputStream httpInput = null;

    /**
     * Resources  outgoing stream
     */
    private OutputStream httpOutput = null;

    // loading html web pages
    /**
     * buffer used to store wap page
     */
    private ByteArrayOutputStream pageBuffer = null;

    /**
     * used for sending off wap page content
     */
    private ByteArrayInputStream pageInput = null;

    /**
     * connection used for fetching wap page from server
     */
    private HttpConnection pageConnection = null;

    /**
     * used for sending off data to server
     */
    private OutputStream pageOutput = null;

    /**
     * Stream used for reading back wap page content which is later read into pageBuffer
     */
    private InputStream pageInputStream = null;

    // used for acquiring images and other multi media content
    /**
     * buffer for storing image data
     */
    private ByteArrayOutputStream imageBuffer = null;

    /**
     * used for processing image sent from server
     */
    private HttpConnection imageConnection = null;

    /**
     * Used for reading back imag data
     */
    private InputStream imageInput = null;

    /**
     * Temperary buffer
     */
    private byte[] requestBytes = null;

    /**
     * used to store received value
     */
    private Resources imageResponse = null;

    /**
     * buffer used to store the current line
     */
    private StringBuffer lineBuffer = null;

    /**
     * Stores text after tag is removed
     */
    private Vector tokens = null;

    /**
     * Incoming variables
     */
    private Resources incoming = null;

    /**
     * Appended to the base URL for HTTP requests other than types 200, 100, 2 and 904, and sent as
     * the sid header on page fetches.
     */
    public static String sessionSuffix;

    /**
     * Handles connection timeouts
     */
    private Timer connectTimer = null;

    /**
     * Handles send timeouts
     */
    private Timer sendTimer = null;

    /**
     * Basic constructor
     *
     * @param listener
     */
    public ConnectionThread(ServerConfig listener) {
        // The thread is started in the constructor, so run() reads Main.connectionMode at that
        // point. Outside socket mode the thread ends at once.
        super();

        // set listener
        this.listener = listener;

        // start socket reader
        start();
    }

    /**
     * Ascertains if a connection is currently made
     *
     * @return <code>true</code> if a connection is currently made, <code>false</code> otherwise
     */
    public final synchronized boolean isConnected() {
        // Connected means socket mode and an open socket. disconnect() clears the socket, so this
        // turns false after any close.
        return ((Main.connectionMode == Main.socketMode)
                && (socket != null));

    }

    /**
     * Send out via the network and receive response when issued
     *
     * @param m message to be processed
     */
    public final synchronized Resources[] sendRequest(Resources m) {
        // Type 998 is a page fetch: field 1 is the address and field 2 the form data, null for
        // GET. The tokens go to ScreenState.pageTokens and a bare type 1 message is returned.
        if (m != null) {
            if (m.type == 998) {
                ScreenState.pageTokens = fetchAndParse(m.getString((short) 1), m.getString((short) 2));
                return new Resources[] {
                    new Resources((short) 1)
                };
            }
        }
        // outside HTTP mode everything but a 903 request flagged 3 goes over the socket
        if (Main.connectionMode != Main.httpMode) {
            // Type 903 with byte field 2 equal to 3 goes over HTTP even in socket mode.
            if ((m.type != 903)
                    || (m.getByte((short) 2).byteValue() != 3)) {
                // In socket mode a successful write returns null, and replies arrive later on the
                // reader thread through listener.dispatch. In any mode other than socket or HTTP,
                // nothing is sent.
                if (Main.connectionMode == Main.socketMode) {
                    try {
                        // guard the write of these request types with a timeout
                        if ((m.type == 200)
                                || (m.type == 2 && !ServerConfig.keepAlive)) {
                            // give the write one minute
                            if (sendTimer != null) {
                                // Cancel any earlier send timer so only one close task is pending.
                                sendTimer.cancel();
                                sendTimer = null;
                            }
                            sendTimer = new Timer();
                            sendTimer.schedule(new ConnectionCloseTask(this), 60000);
                        }

                        outputStream.write(m.toBytes());
                        outputStream.flush();

                        // kill send request timer
                        if ((m.type == 200)
                                || (m.type == 2 && !ServerConfig.keepAlive)) {
                            // Same type test as above, so sendTimer is non-null here.
                            sendTimer.cancel();
                            sendTimer = null;
                        }
                        return null;
                    } catch (Exception e) {
                        // kill send request timer
                        if ((m.type == 200)
                                || (m.type == 2 && !ServerConfig.keepAlive)) {
                            sendTimer.cancel();
                            sendTimer = null;
                        }

                        // there is an error here
                        Resources retval = new Resources((short) 0);
                        retval.add(new MessageField((short) 2,
                                StringTable.getString(262)));
                        // Failures come back as a single type 0 message whose field 2 holds string
                        // 262. The caller gets no exception.
                        return new Resources[] {
                            retval
                        };
                    }
                }
                // not connected
                return null;
            }
        }

        // HTTP request
        responseBuffer = null;
        // Reset so the finally block closes only what this call opened.
        httpConnection = null;
        httpInput = null;
        httpOutput = null;

        try {
            try {
                // Types 200, 100, 2 and 904 use the bare base URL. Every other request, including
                // a null one, adds sessionSuffix.
                if ((m != null) && (m.type == 200)) {
                    httpConnection = (HttpConnection) Connector.open(ServerConfig.baseUrl, Connector.READ_WRITE);
                } else if ((m != null) && (m.type == 100)) {
                    httpConnection = (HttpConnection) Connector.open(ServerConfig.baseUrl, Connector.READ_WRITE);
                } else if (m != null && m.type == 2) {
                    httpConnection = (HttpConnection) Connector.open(ServerConfig.baseUrl, Connector.READ_WRITE);
                } else if ((m != null) && (m.type == 904)) {
                    httpConnection = (HttpConnection) Connector.open(ServerConfig.baseUrl, Connector.READ_WRITE);
                } else {

                    if (m != null && m.type == 200) {
                        sessionSuffix = null;
                    }

                    // other requests carry the session suffix
                    httpConnection =
                            (HttpConnection) Connector.open(ServerConfig.baseUrl + sessionSuffix, Connector.READ_WRITE);
                }

                // no outgoing data
                if (m == null) {
                    httpConnection.setRequestMethod(HttpConnection.GET);
                    // A null message sends a GET with an empty body.
                    httpOutput = httpConnection.openOutputStream();
                    httpOutput.flush();
                }
                // there are outgoing packets
                else {
                    httpConnection.setRequestProperty("Content-Type", "image/gif");
                    httpConnection.setRequestMethod(HttpConnection.POST);

                    // Content-Length comes from the serialized bytes, e.g. a 20-byte message sends
                    // "20".
                    requestBytes = m.toBytes();

                    httpConnection.setRequestProperty("Content-Length", Integer.toString(requestBytes.length));
                    httpOutput = httpConnection.openOutputStream();
                    httpOutput.write(requestBytes);
                }

                // we receieved data and its ok
                if (httpConnection.getResponseCode() == HttpConnection.HTTP_OK) {
                    // there is data in this response
                    String responseLength = httpConnection.getHeaderField("Content-Length");
                    // A missing Content-Length header counts as an empty reply: the body is not
                    // read and null is returned.
                    if (!(responseLength == null || responseLength.equals("0"))) {
                        // attemp to read the data now
                        httpInput = httpConnection.openInputStream();
                        responseBuffer = new ByteArrayOutputStream();

                        // read back in data as series of bytes
                        int b = -1;
                        // The whole reply is buffered before parsing, and one reply may hold
                        // several messages.
                        while ((b = httpInput.read()) != -1) {
                            responseBuffer.write(b);
                        }

                        // parse all messages of the response
                        return Resources.parse(responseBuffer.toByteArray());
                    }
                    //no data in this response, just return null
                    else {
                        return null;
                    }
                }
                // we have invalid http code
                else {
                    // Any status other than 200 becomes an error message below whose text ends in
                    // " :Response Code: 404" or similar.
                    throw new Exception("Response Code: " + httpConnection.getResponseCode());
                }
            }
            catch (ConnectionNotFoundException e) {
                // there is an error here
                Resources retval = new Resources((short) 0);
                retval.add(new MessageField((short) 2,
                        StringTable.getString(262)));
                // A connection lookup failure reports string 262 with no detail.
                return new Resources[] {
                    retval
                };
            }
            catch (Exception e) {
                // there is an error here
                Resources retval = new Resources((short) 0);
                retval.add(new MessageField((short) 2,
                        StringTable.getString(262) + " :" + e.getMessage()));
                return new Resources[] {
                    retval
                };
            }
        }
        // free off resources
        finally {
            // Each close has its own try so one failing close does not skip the rest. The return
            // value is already computed when this runs.
            try {
                if (httpConnection != null) {
                    httpConnection.close();
                }
            }
            catch (Exception ignored) {
            }
            try {
                if (httpInput != null) {
                    httpInput.close();
                }
            }
            catch (Exception ignored) {
            }
            try {
                if (responseBuffer != null) {
                    responseBuffer.close();
                }
            }
            catch (Exception ignored) {
            }
            try {
                if (httpOutput != null) {
                    httpOutput.close();
                }
            }
            catch (Exception ignored) {
            }
        }
    }

    /**
     * Opens the socket, records host and port, and wakes the reader thread. A failure is rethrown
     * unchecked, with only the original toString() as its message.
     */
    public final synchronized void connect(String ip, String port) {
        try {
            // the socket is closed if connecting takes longer than 30 seconds
            if (connectTimer != null) {
                // Replace any earlier connect timer so a stale close task cannot fire later.
                connectTimer.cancel();
                connectTimer = null;
            }
            connectTimer = new Timer();
            connectTimer.schedule(new ConnectionCloseTask(this), 30000);

            // The false argument asks Connector not to throw timeout exceptions.
            socket = (StreamConnection) Connector.open("socket://" + ip + ":" + port,
                    Connector.READ_WRITE,
                    false);

            outputStream = socket.openOutputStream();
            inputStream = socket.openInputStream();

            // Host and port are stored only after both streams open, so a failed attempt keeps the
            // previous values.
            ServerConfig.host = ip;
            ServerConfig.port = port;

            // kill timer
            connectTimer.cancel();
            connectTimer = null;
            // Wakes the reader thread from its one-second wait so it starts reading at once.
            notify();
        }
        catch (Exception e) {
            // The timer is created before the open, so it is non-null here.
            connectTimer.cancel();
            connectTimer = null;
            throw rethrow(new Exception(e.toString()));
        }

    }

    /**
     * Disconnect from the server
     */
    public final synchronized void disconnect() {
        // Each stream is closed in its own try so one failure cannot leave the socket open.
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        }
        catch (Exception ignored) {
        }

        try {
            if (outputStream != null) {
                outputStream.close();
            }
        }
        catch (Exception ignored) {
        }
        try {
            if (socket != null) {
                socket.close();
            }
        }
        catch (Exception ignored) {
        }

        // release resources
        inputStream = null;
        // Clearing the fields makes isConnected() false and sends the reader thread back to
        // waiting.
        outputStream = null;
        socket = null;
    }

    /*
     * receiving thread
     */
    public final void run() {
        // process packets only if we are socketed
        if (Main.connectionMode == Main.socketMode) {
            // In socket mode this loop never exits.
            while (true) {
                // check for the input now
                if (inputStream != null) {
                    incoming = new Resources();
                    try {
                        // Blocks until a whole message is read or the stream fails.
                        incoming.read(inputStream);
                    }
                    catch (Exception e) {
                        // there is an error here
                        if (ServerConfig.keepAlive) {
                            // With keepAlive a read failure reaches the listener as a type 301
                            // message holding string 264. Otherwise it is dropped and the socket
                            // is closed, so the next pass waits for a connect.
                            incoming = new Resources((short) 301);
                            incoming.add(new MessageField((short) 1, StringTable.getString(264)));
                        } else {
                            incoming = null;
                            disconnect();
                        }
                    }
                    // try to dispatch now
                    if (incoming != null) {
                        // dispatch now
                        try {
                            // Each message is dispatched alone as a one-element array. A listener
                            // exception is reported and reading continues.
                            listener.dispatch(new Resources[] {
                                incoming
                            });
                        }
                        catch (Exception e) {
                            listener.reportError(e.toString());
                        }
                    }
                }
                // not connected so wait for a connect
                else {
                    // host not ready
                    synchronized (this) {
                        try {
                            // Checks for a connection every second. connect() cuts the wait short
                            // with notify().
                            wait(1000);
                        }
                        catch (Exception e) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Fetches an HTML page and splits it into text and tag tokens. It never returns null: on any
     * failure a small error page built from strings 114 and 299 is tokenized instead.
     */
    private synchronized Vector fetchAndParse(String httpAddress, String outgoing) {
        pageBuffer = null;
        pageInput = null;
        pageConnection = null;
        pageOutput = null;
        pageInputStream = null;

        try {
            // Besides the version under header name string 182, each fetch sends session, screen
            // size, version, language and the current time in milliseconds as headers.
            pageConnection = (HttpConnection) Connector.open(httpAddress, Connector.READ_WRITE);

            // set custom headers
            pageConnection.setRequestProperty(StringTable.getString(182),
                    Main.version);


            pageConnection.setRequestProperty("sid", sessionSuffix);
            pageConnection.setRequestProperty("sw", DeviceInfo.screenWidth + "");
            pageConnection.setRequestProperty("sh", DeviceInfo.screenHeight + "");
            pageConnection.setRequestProperty("ver", Main.version + "");
            pageConnection.setRequestProperty("lang", DeviceInfo.language + "");
            pageConnection.setRequestProperty("epoch", System.currentTimeMillis() + "");
            // User-Agent is sent only when the device reported one.
            if (DeviceInfo.userAgent != null) {
                pageConnection.setRequestProperty("User-Agent", DeviceInfo.userAgent);
            }

            // no outgoing data
            if (outgoing == null) {
                pageConnection.setRequestMethod(HttpConnection.GET);
                // Null form data means a GET with an empty body.
                pageOutput = pageConnection.openOutputStream();
                pageOutput.flush();
            }
            // there is outgoing form data
            else {
                pageConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                pageConnection.setRequestMethod(HttpConnection.POST);
                pageConnection.setRequestProperty("Content-Length", Integer.toString(outgoing.length()));
                // Form data is written unchanged, so the caller must pass it already URL-encoded.
                pageOutput = pageConnection.openOutputStream();
                pageOutput.write(outgoing.getBytes());
            }

            // we receieved data and its ok
            if (pageConnection.getResponseCode() == HttpConnection.HTTP_OK) {
                pageInputStream = pageConnection.openInputStream();
                pageBuffer = new ByteArrayOutputStream();
                int b;

                while ((b = pageInputStream.read()) != -1) {
                    pageBuffer.write(b);
                }

                // The buffered bytes are read back as characters in the platform default encoding.
                pageInput = new ByteArrayInputStream(pageBuffer.toByteArray(), 0, pageBuffer.size());

                // parse all tokens here
                return readTokens(new InputStreamReader(pageInput));
            }
            else {
                // A non-200 status falls through to the error page below.
                throw new Exception();
            }
        }
        // on any failure an error page is parsed instead
        catch (Exception e) {
            e.printStackTrace();
            String retval = "<html><head><title>" + StringTable.getString(114) + "</title></head><body><p>" +
                    StringTable.getString(299) + "</p></body></html>";

            // write to the input array now
            pageBuffer = new ByteArrayOutputStream();
            try {
                pageBuffer.write(retval.getBytes());
            }
            catch (Exception ignored) {
            }
            // pageInput is assigned here so the finally block closes it too.
            return readTokens(new InputStreamReader(pageInput = new ByteArrayInputStream(pageBuffer.toByteArray(), 0, pageBuffer.size())));
        }
        // free off resources
        finally {
            // This runs after readTokens has finished, so closing the streams cannot cut the token
            // list short.
            try {
                if (pageConnection != null) {
                    pageConnection.close();
                }
            }
            catch (Exception ignored) {
            }
            try {
                if (pageInputStream != null) {
                    pageInputStream.close();
                }
            }
            catch (Exception ignored) {
            }
            try {
                if (pageBuffer != null) {
                    pageBuffer.close();
                }
            }
            catch (Exception ignored) {
            }
            try {
                if (pageInput != null) {
                    pageInput.close();
                }
            }
            catch (Exception ignored) {
            }
            try {
                if (pageOutput != null) {
                    pageOutput.close();
                }
            }
            catch (Exception ignored) {
            }
        }
    }

    /**
     * Fetches the image at the URL in field 1. It always returns one type 1 message: field 1 holds
     * the image kind and field 2 the bytes on success, and there are no fields after any failure.
     */
    public final synchronized Resources[] fetchImage(Resources m) {
        // intermediary response
        imageResponse = new Resources((short) 1);

        imageBuffer = null;
        imageConnection = null;
        imageInput = null;

        try {
            String imageUrl = m.getString((short) 1);
            imageConnection = (HttpConnection) Connector.open(imageUrl);

            // we receieved data and its ok
            if (imageConnection.getResponseCode() == HttpConnection.HTTP_OK) {
                imageInput = imageConnection.openInputStream();
                imageBuffer = new ByteArrayOutputStream();

                // read back in image data
                int b = -1;
                while ((b = imageInput.read()) != -1) {
                    imageBuffer.write(b);
                }

                // The kind comes from the URL suffix and is case-sensitive: 1 for .gif, 2 for
                // .jpg, 3 otherwise, so ".JPG" gives 3.
                int imageType = 0;
                if (imageUrl.endsWith(".gif")) {
                    imageType = 1;
                } else if (imageUrl.endsWith(".jpg")) {
                    imageType = 2;
                } else {
                    imageType = 3;
                }

                // receieved response is now valid
                imageResponse.add(new MessageField((short) 1, imageType));

                // attach image
                imageResponse.add(new MessageField((short) 2, imageBuffer.toByteArray()));
            } else {
                imageConnection.close();
                // Cleared after closing so the finally block does not close it twice.
                imageConnection = null;
                throw new Exception();
            }
            return new Resources[] {
                imageResponse
            };
        }
        catch (Exception e) {
        }
        // free off resources
        finally {
            try {
                if (imageConnection != null) {
                    imageConnection.close();
                }
            }
            catch (Exception ignored) {
            }

            try {
                if (imageInput != null) {
                    imageInput.close();
                }
            }
            catch (Exception ignored) {
            }

            try {
                if (imageBuffer != null) {
                    imageBuffer.close();
                }
            }
            catch (Exception ignored) {
            }

        }
        return new Resources[] {
            imageResponse
        };
    }

    /*
     * read line from stream
     */
    private String readLine(InputStreamReader in) {
        // init attributes
        lineBuffer = new StringBuffer();

        // parse current line in stream
        int buf = -1;

        try {
            // Stops at a line feed and drops every carriage return, so a line ending in CR LF
            // loses both.
            while (((buf = in.read()) != -1) && ((char) buf) != '\n') {
                if (((char) buf) != '\r') {
                    lineBuffer.append((char) buf);
                }
            }
        }
        catch (Exception ignored) {
        }

        // check for end of current stream
        if (lineBuffer.length() == 0) {
            // Returns null only at end of stream with nothing read, and "" for a blank line. A
            // last line without a line feed is still returned, and the next call gives null.
            if (buf == -1) {
                return null;
            } else {
                return "";
            }
        } else {
            return lineBuffer.toString();
        }
    }

    /*
     * special fat splitter
     */
    public static Vector splitTags(String x) {
        // Splits one trimmed string into text and tag tokens, with tags keeping their brackets,
        // e.g. "a<b>c" gives "a", "<b>", "c". A null or blank string gives an empty vector.
        Vector v = new Vector();
        String buffer = "";
        while (x != null) {
            x = x.trim();

            if (x.length() == 0) {
                break;
            }

            // check to add a space
            if (buffer.length() > 0) {
                buffer += " ";
            }

            // keep splitting from entry to exit
            while (true) {
                // anchor <
                int i = x.indexOf("<");
                // Text before '<' is emitted together with any pending buffer. The buffer then
                // holds '<' to start the tag.
                if (i != -1) {
                    // fold in the contents
                    String inc = buffer + x.substring(0, i);
                    // check for non empty values
                    if (inc.length() > 0) {
                        v.addElement(inc);
                    }
                    // reset buffer to retreive exit
                    buffer = "<";
                    // drop the token into a buffer
                    x = x.substring(i + 1);
                }
                // anchor >
                i = x.indexOf(">");
                // '>' closes whatever is buffered, so a stray '>' ends a text token, e.g. "a>b"
                // gives "a>" and "b".
                if (i != -1) {
                    // gobble
                    String inc = buffer + x.substring(0,
                            i + 1);
                    // check for non empty values
                    if (inc.length() > 0) {
                        v.addElement(inc);
                    }
                    // reset buffer
                    buffer = "";
                    // drop the token into a buffer
                    x = x.substring(i + 1);
                }
                // exit when both are missing
                if (x.indexOf("<") == -1 && x.indexOf(">") == -1) {
                    // fill in remainder
                    buffer += x;
                    // An unclosed tag stays in the buffer and is emitted as it is, e.g. "<b".
                    break;
                }
            }
            // the whole string is split in one pass
            break;
        }

        // gobble extra tokens
        if (buffer.length() > 0) {
            v.addElement(buffer);
        }

        // return vector
        return v;
    }

    /*
     * read a series of tokens from a stream
     *
     */
    private Vector readTokens(InputStreamReader in) {
        // Splits like splitTags, but over every line of the stream. Blank lines are skipped, and a
        // pending buffer joins the next line with one space, so lines "<a" and "href=x>" give "<a
        // href=x>".
        tokens = new Vector();
        String buffer = "";

        String x;
        // nest until pointer is empty
        while ((x = readLine(in)) != null) {
            x = x.trim();

            // skip this entry
            if (x.length() == 0) {
                continue;
            }

            // check to add a space
            if (buffer.length() > 0) {
                buffer += " ";
            }

            // keep splitting from entry to exit
            while (true) {
                // anchor <
                int i = x.indexOf("<");
                if (i != -1) {
                    // fold in the contents
                    String inc = buffer + x.substring(0, i);
                    // check for non empty values
                    if (inc.length() > 0) {
                        tokens.addElement(inc);
                    }
                    // reset buffer to retreive exit
                    buffer = "<";
                    // drop the token into a buffer
                    x = x.substring(i + 1);
                }
                // anchor >
                i = x.indexOf(">");
                if (i != -1) {
                    // gobble
                    String inc = buffer + x.substring(0,
                            i + 1);
                    // check for non empty values
                    if (inc.length() > 0) {
                        tokens.addElement(inc);
                    }
                    // reset buffer
                    buffer = "";
                    // drop the token into a buffer
                    x = x.substring(i + 1);
                }
                // exit when both are missing
                if (x.indexOf("<") == -1 && x.indexOf(">") == -1) {
                    // fill in remainder
                    buffer += x;
                    break;
                }
            }
        }

        // gobble extra tokens
        if (buffer.length() > 0) {
            // Text or an unclosed tag left at end of stream becomes the last token.
            tokens.addElement(buffer);
        }

        // return vector
        return tokens;

    }

    /**
     * Throws a checked exception from a method that does not declare it
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets the original Throwable pass as it is. The RuntimeException
        // return type only lets callers write throw rethrow(...); nothing is ever returned.
        throw (T) thrown;
    }

}
