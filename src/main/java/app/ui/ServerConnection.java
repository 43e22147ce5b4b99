/*
 * Carries protocol packets to the server over HTTP or a persistent stream, and also fetches web
 * pages and images. In HTTP mode, exchange() posts each packet and parses the reply body into
 * packets. In TCP mode it only writes the packet, and the thread started by the constructor reads
 * incoming packets and hands them to the listener. connect() must supply streams before that
 * reader does anything; until then run() waits in one-second steps. Network failures come back as
 * error packets rather than exceptions.
 */
package app.ui;

import app.dispatch.ResourceUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

import app.ui.com.projectgoth.Roshan.Main;

public class ServerConnection extends Thread {
    /**
     * Endpoint for HTTP-mode packet posts; most packet types append sessionId to it. cleanup()
     * restores this and the other statics below.
     */
    private static String baseUrl = "http://gateway.chat.example/";
    public static String gatewayHost = "gateway.chat.example";
    public static String gatewayPort = "25";
    /**
     * Session token, null until assigned elsewhere. It is used in the HTTP post URL and, for
     * gateway-host pages only, as the sid request header.
     */
    public static String sessionId;

    /**
     * Receives the packets and errors produced by the reader thread.
     */
    private ProtocolClient listener;
    /**
     * Open stream link, set by connect() and cleared by disconnect(); the two streams below belong
     * to it and are closed with it.
     */
    private StreamConnection connection;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;

    public ServerConnection(ProtocolClient listener) {
        this.listener = listener;
        // The thread starts at once, and run() checks Main.connectionMode only at that moment. The
        // mode must therefore be set before construction for TCP reading to happen.
        this.start();
    }

    /**
     * True only in TCP mode with an open link; HTTP mode keeps no connection between calls, so it
     * always reports false there.
     */
    public synchronized boolean isConnected() {
        if (Main.connectionMode == Main.MODE_TCP && connection != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sends one packet and returns the reply packets, or null when there is nothing to return.
     * Type 998 is served locally as a page fetch. HTTP is used in HTTP mode, and also in TCP mode
     * for a type 903 packet whose field 2 byte is 3. Any other packet in TCP mode is only written
     * to the stream, and its answer arrives later through run(). Being synchronized keeps
     * connect() and disconnect() from swapping the stream mid-write.
     */
    public synchronized Packet[] exchange(Packet packet) {
        if ((packet != null) && (packet.getType() == 998)) {
            // Fields 1 and 2 carry the page URL and the optional form body. The tokens go to
            // ChatSession.pageTokens, and a bare type 1 packet is returned as the reply.
            ChatSession.pageTokens = fetchPage(packet.getString((short) 1), packet
                    .getString((short) 2));
            Packet[] packets = new Packet[1];
            packets[0] = new Packet((short) 1);
            return packets;
        } else if ((Main.connectionMode == Main.MODE_HTTP)
                || (packet != null && (packet.getType() == 903) && (packet
                .getByte((short) 2).byteValue() == 3))) {
            ByteArrayOutputStream stream = null;
            HttpConnection conn = null;
            OutputStream out = null;
            InputStream in = null;
            try {
                // Packet types 200, 100, 2 and 904 go to the bare base URL; every other packet,
                // and a null one, goes to the base URL plus sessionId.
                if ((packet != null)
                        && ((packet.getType() == 200) || (packet.getType() == 100)
                        || (packet.getType() == 2) || (packet.getType() == 904))) {
                    conn = (HttpConnection) Connector.open(baseUrl,
                            Connector.READ_WRITE);
                } else {
                    if ((packet != null) && (packet.type == 200)) {
                        sessionId = null;
                    }
                    conn = (HttpConnection) Connector.open(baseUrl
                            + sessionId, Connector.READ_WRITE);
                }
                if (packet != null) {
                    conn.setRequestProperty("Content-Type", "image/gif");
                    conn.setRequestMethod("POST");
                    // The body is the packet's binary form, with its exact size declared in
                    // Content-Length.
                    byte[] bytes = packet.toBytes();
                    conn.setRequestProperty("Content-Length", Integer
                            .toString(bytes.length));

                    out = conn.openOutputStream();
                    out.write(bytes);

                } else {
                    // A null packet makes a bodiless poll: a GET whose output stream is opened and
                    // flushed with nothing written.
                    conn.setRequestMethod("GET");

                    out = conn.openOutputStream();
                    out.flush();
                }

                int code = conn.getResponseCode();
                // Only status 200 is accepted; any other code is thrown and turned into an error
                // packet by the catch below.
                if (code == 200) {

                    String lengthStr = conn.getHeaderField("Content-Length");
                    // A missing or "0" Content-Length means no reply and returns null. Otherwise
                    // the body is read byte by byte to end of stream and parsed into packets.
                    if (lengthStr != null && !lengthStr.equals("0")) {

                        in = conn.openInputStream();
                        stream = new ByteArrayOutputStream();

                        int ch;
                        while ((ch = in.read()) != -1) {
                            stream.write(ch);
                        }
                        return Packet.parse(stream.toByteArray());

                    } else {
                        return null;
                    }

                } else {
                    throw new Exception("Response Code: " + code);
                }
            } catch (ConnectionNotFoundException e) {
                Packet[] packets = new Packet[1];
                packet = new Packet((short) 0);
                packet
                        .add(new TypedValue(
                                (short) 2,
                                "Connection Error. Please go to http://wap.chat.example to resolve the problem"));
                packets[0] = packet;
                return packets;

            } catch (Exception e) {
                Packet[] packets = new Packet[1];
                packet = new Packet((short) 0);
                packet
                        .add(new TypedValue(
                                (short) 2,
                                "Connection Error. Please go to http://wap.chat.example to resolve the problem :"
                                        + e.toString()));
                packets[0] = packet;
                return packets;

            } finally {
                // Each close has its own guard, so one failing close doesn't skip the rest.
                try {
                    if (conn != null) {
                        conn.close();
                    }
                } catch (Exception e) {
                }
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (Exception e) {
                }
                try {
                    if (stream != null) {
                        stream.close();
                    }
                } catch (Exception e) {
                }
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (Exception e) {
                }
            }

        } else if (Main.connectionMode == Main.MODE_TCP) {
            try {
                // In TCP mode only the write happens here; the method returns null below because
                // replies arrive on the reader thread.
                packet.write(outputStream);
            } catch (Exception e) {
                // A failed write yields the same type 0 error packet as the HTTP path.
                Packet[] packets = new Packet[1];
                packet = new Packet((short) 0);
                packet
                        .add(new TypedValue(
                                (short) 2,
                                "Connection Error. Please go to http://wap.chat.example to resolve the problem"));
                packets[0] = packet;
                return packets;
            }
        }
        return null;
    }

    /**
     * Opens the link without timeout exceptions, plus both streams. notify() then wakes the reader
     * waiting in run(), so reading starts without sitting out the rest of its one-second wait.
     */
    public synchronized void connect(String url) throws IOException {
        connection = (StreamConnection) Connector.open(url, Connector.READ_WRITE, false);
        outputStream = connection.openOutputStream();
        inputStream = connection.openInputStream();
        notify();
    }

    /**
     * Closes input, output and connection, each in its own guard. Nulling all three makes
     * isConnected() false and sends run() back to waiting.
     */
    public synchronized void disconnect() {
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (Exception e) {
        }
        try {
            if (outputStream != null) {
                outputStream.close();
            }
        } catch (Exception ex) {
        }
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Exception e) {
        }

        inputStream = null;
        outputStream = null;
        connection = null;
    }

    /**
     * Reader loop for TCP mode; in any other mode the thread ends at once. Each pass reads one
     * packet and passes it to the listener as a one-element array.
     */
    public void run() {
        if (Main.connectionMode == Main.MODE_TCP) {
            while (true) {
                if (inputStream != null) {
                    Packet packet = new Packet();
                    try {
                        packet.read(inputStream);
                    } catch (Exception e) {
                        // A read failure becomes a type 301 packet with a lost-connection message
                        // in field 1, delivered to the listener like any other packet.
                        packet = new Packet((short) 301);
                        packet
                                .add(new TypedValue((short) 1,
                                        "Connection to server is lost. Please reconnect."));
                    }

                    try {
                        Packet[] packets = new Packet[1];
                        packets[0] = packet;
                        // Listener exceptions are reported through onError, so the loop keeps
                        // running.
                        listener.onPackets(packets);
                    } catch (Exception e) {
                        listener.onError(e.toString());
                    }

                } else {
                    synchronized (this) {
                        try {
                            // Waits up to a second while no stream is open; connect() notifies to
                            // end the wait early.
                            wait(1000);
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Requests any URL and returns its tokens. Non-null data is posted as a form body; otherwise
     * the request is a GET. Headers carry the client version, the screen size, the user agent when
     * known and, for the gateway host only, the session id. Any failure, including a non-200
     * status, yields the tokens of a fixed error page, so the caller always gets a vector.
     */
    private synchronized Vector fetchPage(String url, String data) {

        ResourceUtil.out.println("url:" + url);
        ResourceUtil.out.println("data:" + data);

        ByteArrayOutputStream stream = null;
        ByteArrayInputStream pageInput = null;
        HttpConnection conn = null;
        OutputStream out = null;
        InputStream in = null;
        try {

            conn = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
            conn.setRequestProperty("mig33", Main.clientVersion);
            // The session id is attached only when the URL's host matches gatewayHost, so it is
            // not sent to other hosts.
            if (isGatewayUrl(url)) {
                conn.setRequestProperty("sid", sessionId);
            }
            conn.setRequestProperty("sw", "" + MainScreen.screenWidth);
            conn.setRequestProperty("sh", "" + MainScreen.screenHeight);
            if (MainScreen.userAgent != null) {
                conn.setRequestProperty("User-Agent", MainScreen.userAgent);
            }

            // Data is written as-is under a form-urlencoded content type, so the caller must
            // supply it already encoded.
            if (data != null) {
                conn
                        .setRequestProperty("Content-Type",
                                "application/x-www-form-urlencoded");
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Length", Integer
                        .toString(data.length()));
                out = conn.openOutputStream();
                out.write(data.getBytes());
            } else {
                // No output stream for a GET: opening one makes the emulator's connection a POST.
                conn.setRequestMethod("GET");
            }

            int code = conn.getResponseCode();
            if (code == 200) {
                in = conn.openInputStream();
                stream = new ByteArrayOutputStream();

                int ch;
                while ((ch = in.read()) != -1) {
                    stream.write(ch);
                }
                // The buffered bytes are decoded by InputStreamReader with the platform default
                // encoding.
                pageInput = new ByteArrayInputStream(stream.toByteArray(), 0,
                        stream.size());
                return tokenize(new InputStreamReader(pageInput));
            } else {
                throw new Exception();
            }
        } catch (Exception e) {

            e.printStackTrace();
            String errorPage = "<html><head><title>Error</title></head><body><p>There was an error loading the page.</p></body></html>";

            // The error page goes through the same tokenizer, so it renders like any other page.
            stream = new ByteArrayOutputStream();
            try {
                stream.write(errorPage.getBytes());
            } catch (Exception ex) {
            }
            pageInput = new ByteArrayInputStream(stream.toByteArray(), 0,
                    stream.size());
            return tokenize(new InputStreamReader(pageInput));

        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
            }
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception e) {
            }
            try {
                if (pageInput != null) {
                    pageInput.close();
                }
            } catch (Exception e) {
            }
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
            }
        }

    }

    /**
     * Takes the host between "://" and the first '/', '?', '#' or ':' and compares it to
     * gatewayHost, ignoring case. With a port, only the part before ':' counts. A null URL or host
     * setting, or no "://", gives false.
     */
    private static boolean isGatewayUrl(String url) {
        if (url == null || gatewayHost == null) {
            return false;
        }
        int start = url.indexOf("://");
        if (start == -1) {
            return false;
        }
        start += 3;
        int end = start;
        while (end < url.length() && "/?#:".indexOf(url.charAt(end)) == -1) {
            end++;
        }
        String host = url.substring(start, end).toLowerCase();
        return host.equals(gatewayHost.toLowerCase());
    }

    /**
     * Downloads the URL in field 1 and returns one type 1 packet. Field 1 holds the image kind,
     * chosen by case-sensitive suffix: 1 for ".gif", 2 for ".jpg", 3 otherwise. Field 2 holds the
     * bytes. On any failure, including a non-200 status, the same packet comes back with no
     * fields.
     */
    public synchronized Packet[] fetchImage(Packet packet) {
        Packet response = new Packet((short) 1);
        ByteArrayOutputStream stream = null;
        ByteArrayInputStream stream_2 = null;
        HttpConnection conn = null;
        OutputStream out = null;
        InputStream in = null;
        try {
            String url = packet.getString((short) 1);

            conn = (HttpConnection) Connector.open(url);
            if (conn.getResponseCode() == 200) { // OK
                in = conn.openInputStream();

                stream = new ByteArrayOutputStream();
                int ch;
                while ((ch = in.read()) != -1) {
                    stream.write(ch);
                }

                int type;
                if (url.endsWith(".gif")) {
                    type = 1;
                } else if (url.endsWith(".jpg")) {
                    type = 2;
                } else {
                    type = 3;
                }
                response.add(new TypedValue((short) 1, type));
                response.add(new TypedValue((short) 2, stream
                        .toByteArray()));
                Packet[] packets = new Packet[1];
                packets[0] = response;
                return packets;
            } else {
                // Closing and nulling conn here keeps the finally block from closing it a second
                // time.
                conn.close();
                conn = null;
                throw new Exception();
            }
        } catch (Exception e) {
            Packet[] packets = new Packet[1];
            packets[0] = response;
            return packets;
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
            }
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception e) {
            }
            try {
                if (stream_2 != null) {
                    stream_2.close();
                }
            } catch (Exception e) {
            }
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reads one line, dropping '\r' and stopping at '\n', so "ab\r\n" gives "ab". It returns null
     * only at end of input with nothing read, and "" for a blank line; a read error just ends the
     * line.
     */
    public String readLine(InputStreamReader in) {
        StringBuffer buf = new StringBuffer();
        int ch = -1;
        try {
            while ((ch = in.read()) != -1) {
                if ((char) ch == '\n') {
                    break;

                } else if ((char) ch != '\r') {
                    buf.append((char) ch);
                }
            }
        } catch (Exception e) {
        }
        if (buf.length() == 0) {
            if (ch == -1) {
                return null;
            } else {
                return "";
            }
        } else {
            return buf.toString();
        }
    }

    /**
     * Splits HTML into tokens. Each tag from '<' through '>' becomes one token, and the text
     * between tags becomes another. Lines are trimmed, blank lines are skipped, and text
     * continuing across lines is joined with one space. Example: the lines "<p>Hi" and "there</p>"
     * give "<p>", "Hi there", "</p>".
     */
    public Vector tokenize(InputStreamReader in) {
        Vector tokens = new Vector();
        String line;
        String token = "";
        int index;
        while ((line = readLine(in)) != null) {
            line = line.trim();
            if (line.length() == 0) {
                continue;
            }

            // A token still open from the previous line gets a space, whether it is text or a tag
            // split across lines.
            if (token.length() > 0) {
                token += " ";
            }

            // Each pass emits the text before '<' and then the tag through '>'. A '<' with no
            // later '>' on the line leaves the partial tag open into the next line.
            do {
                if ((index = line.indexOf("<")) != -1) {
                    token = token + line.substring(0, index);
                    if (token.length() > 0) {
                        tokens.addElement(token);
                    }
                    token = "<";
                    line = line.substring(index + 1);
                }
                if ((index = line.indexOf(">")) != -1) {
                    token = token + line.substring(0, index + 1);
                    if (token.length() > 0) {
                        tokens.addElement(token);
                    }
                    token = "";
                    line = line.substring(index + 1);
                }
            } while ((line.indexOf("<") != -1) || (line.indexOf(">") != -1));
            token = token + line;
        }
        // Flushes text left after the last line.
        if (token.length() > 0) {
            tokens.addElement(token);
        }
        return tokens;
    }

    /**
     * Puts the static state back as it was before the MIDlet ran.
     */
    public static void cleanup() {
        baseUrl = "http://gateway.chat.example/";
        gatewayHost = "gateway.chat.example";
        gatewayPort = "25";
        sessionId = null;
    }
}
