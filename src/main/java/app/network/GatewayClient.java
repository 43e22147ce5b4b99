/*
 * Moves packets between the client and the gateway, either by HTTP request and response or over a
 * raw stream socket. For TCP, the constructor starts a thread that blocks reading packets from the
 * socket and hands each one to the listener, while exchange only writes. connect and disconnect
 * set and clear the shared streams, and the reader thread waits for them. The class also fetches
 * and tokenizes pages into tag lists and downloads images. Static URL, host, port and session
 * state persists across calls until cleanup resets it.
 */
package app.network;

import app.dispatch.ResourceUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

import app.network.com.projectgoth.Roshan.Main;

public class GatewayClient extends Thread {
  private static String baseUrl = "http://gateway.chatapp.example/";
  public static String gatewayHost = "gateway.chatapp.example";
  /**
   * Appended to the base URL for HTTP requests other than the session-less packet types.
   */
  public static String sessionId = null;
  public static String gatewayPort = "25";
  /**
   * Set together by connect and cleared together by disconnect. The reader thread in run polls in
   * to decide whether to read or wait.
   */
  private StreamConnection connection;
  private InputStream in = null;
  private OutputStream out = null;
  private Listener listener;

  public GatewayClient(Listener listener) {
    this.listener = listener;
    // The thread starts at once, but run only loops when the connection type is TCP at that
    // moment; otherwise it returns immediately.
    this.start();
  }

  public synchronized boolean isConnected() {
    return (Main.connectionType == Main.TCP && (connection != null));
  }

  /**
   * Three paths: page requests of type 998 are fetched and tokenized, the HTTP path posts the
   * packet and parses the reply, and the TCP path only writes the packet. TCP replies reach the
   * listener from run instead, so that path returns null on success.
   */
  public synchronized Packet[] exchange(Packet request) {
    // page requests are fetched directly and stored as a parsed tag list
    if ((request != null) && (request.getType() == 998)) {
      // Field 1 holds the page URL and field 2 the form data; when data is null the page is
      // fetched with GET. The caller receives only a placeholder type-1 packet, and the tokens go
      // to ChatSession.pageTokens.
      ChatSession.pageTokens = fetchPage(request.getText((short) 1), request.getText((short) 2));

      return new Packet[] {new Packet((short) 1)};
    }
    else if ((Main.connectionType == Main.HTTP) || (request != null && (request.getType() == 903) && (request.getByte((short) 2).byteValue() == 3))) {
      HttpConnection hc = null;
      InputStream din = null;
      ByteArrayOutputStream bo = null;
      OutputStream dout = null;
      try {
        // Types 200, 100, 2 and 904 go to the bare base URL with no session id appended.
        if ((request != null)
            && ((request.getType() == 200)
                || (request.getType() == 100)
                || (request.getType() == 2) || (request.getType() ==904))) {
          hc = (HttpConnection) Connector.open(baseUrl, Connector.READ_WRITE);
        }
        else {
          if ((request != null) && (request.type == 200)) sessionId = null;

          hc = (HttpConnection) Connector.open(baseUrl + sessionId, Connector.READ_WRITE);
        }
        // A null request polls the gateway with a GET whose output stream is opened and flushed
        // empty.
        if (request == null) {
          hc.setRequestMethod(HttpConnection.GET);
          dout = hc.openOutputStream();
          dout.flush();
        }
        else {
          // The serialized packet is the POST body, and Content-Length is set from its byte count.
          hc.setRequestProperty("Content-Type", "image/gif");
          hc.setRequestMethod(HttpConnection.POST);
          byte[] payload = request.toBytes();
          hc.setRequestProperty("Content-Length", Integer.toString(payload.length));
          dout = hc.openOutputStream();
          dout.write(payload);
        }

        int code = hc.getResponseCode();

        if (code != HttpConnection.HTTP_OK) {
          // The non-200 status is thrown here so the generic catch below turns it into an error
          // packet that carries the code.
          throw new Exception("Response Code: " + code);
        }
        String lengthString = hc.getHeaderField("Content-Length");
        // A missing or zero Content-Length skips reading the body, and the method then returns
        // null.
        boolean emptyResponse = ((lengthString == null) || lengthString.equals("0"));

        if (!emptyResponse) {
          din = hc.openInputStream();
          bo = new ByteArrayOutputStream();
          int ch;
          while ((ch = din.read()) != -1)
            bo.write(ch);

          // The whole body is buffered one byte at a time until end of stream before it is parsed,
          // so one reply can produce several packets.
          return Packet.fromBytes(bo.toByteArray());
        }
      }
      catch (ConnectionNotFoundException ex) {
        // Failures come back as a type-0 packet with the message in field 2, never as an
        // exception. This catch has to come before the generic one because
        // ConnectionNotFoundException is a subclass.
        Packet response = new Packet((short) 0);
        response.addField(new ValueField((short) 2,
            "Connection Error. Please go to http://wap.chatapp.example to resolve the problem"));
        return (new Packet[] {response});
      }
      catch (Exception ex) {
        Packet response = new Packet((short) 0);
        response.addField(new ValueField((short) 2,
            "Connection Error. Please go to http://wap.chatapp.example to resolve the problem :" + ex.toString()));
        return (new Packet[] {response});
      }
      finally {
        // Each close has its own try so a failure closing one resource does not skip the rest.
        try {
          if (hc != null) hc.close();
        }
        catch (Exception ex) {
        }
        try {
          if (din != null) din.close();
        }
        catch (Exception ex) {
        }
        try {
          if (bo != null) bo.close();
        }
        catch (Exception ex) {
        }
        try {
          if (dout != null) dout.close();
        }
        catch (Exception ex) {
        }
      }
    }
    else if (Main.connectionType == Main.TCP) {
      try {
        // Only the write happens here. The reply is read by the run thread and delivered to the
        // listener.
        request.write(out);
      }
      catch (Exception ex) {
        Packet response = new Packet((short) 0);
        response.addField(new ValueField((short) 2,
            "Connection Error. Please go to http://wap.chatapp.example to resolve the problem"));
        return (new Packet[] {response});
      }
    }
    return null;
  }

  public synchronized void connect(String socketString) throws IOException {
    // The final false argument turns off timeout exceptions on the connection. notify wakes the
    // run thread if it is sitting in its one-second wait.
    connection = (StreamConnection) Connector.open(socketString, Connector.READ_WRITE,
        false);
    out = connection.openOutputStream();
    in = connection.openInputStream();
    this.notify();
  }

  /**
   * Clearing the fields makes isConnected false and sends the run thread back to waiting on its
   * next pass.
   */
  public synchronized void disconnect() {
    try {
      if (in != null) in.close();
    }
    catch (Exception ex) {
    }
    try {
      if (out != null) out.close();
    }
    catch (Exception ex) {
    }
    try {
      if (connection != null) connection.close();
    }
    catch (Exception ex) {
    }
    in = null;
    out = null;
    connection = null;
  }

  /**
   * Loops forever, blocking in read while a stream exists. A read failure is delivered as a
   * type-301 packet with a lost-connection message in field 1, and an exception thrown by the
   * listener is passed to onError.
   */
  public void run() {
    if (Main.connectionType == Main.TCP) {
      while (true) {
        if (in != null) {
          Packet received = new Packet();
          try {

            received.read(in);
          }
          catch (Exception ex) {
            received = new Packet((short) 301);
            received.addField(new ValueField((short) 1, "Connection to server is lost. Please reconnect."));
          }

          try {
            listener.onResponse(new Packet[] {received});
          }
          catch (Exception ex) {
            listener.onError(ex.toString());
          }

        }
        else
          synchronized (this) {
            // Waits at most one second, or less if connect calls notify, before checking the input
            // stream again.
            try {
              this.wait(1000);
            }
            catch (Exception ex) {
            }
          }
      }
    }
  }

  /**
   * Requests a page and returns its tag list. Headers carry the client version, session id, screen
   * size and, when known, the user agent.
   */
  private synchronized Vector fetchPage(String url, String data) {
    ResourceUtil.out.println("url:" + url);
    ResourceUtil.out.println("data:" + (data));

    HttpConnection hc = null;
    InputStream din = null;
    ByteArrayInputStream bin = null;
    ByteArrayOutputStream bo = null;
    OutputStream dout = null;
    try {
      hc = (HttpConnection) Connector.open(url, Connector.READ_WRITE);

      hc.setRequestProperty("mig33", Main.clientVersion);
      hc.setRequestProperty("sid", sessionId);

      hc.setRequestProperty("sw", "" + ChatCanvas.screenWidth);
      hc.setRequestProperty("sh", "" + ChatCanvas.screenHeight);
      if (ChatCanvas.userAgent != null) hc.setRequestProperty("User-Agent", ChatCanvas.userAgent);

      if (data == null) {
        // No output stream for a GET: opening one makes the emulator's connection a POST.
        hc.setRequestMethod(HttpConnection.GET);
      }
      else {
        hc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        hc.setRequestMethod(HttpConnection.POST);
        // Form data is sent as a URL-encoded POST.
        hc.setRequestProperty("Content-Length", Integer.toString(data.length()));
        dout = hc.openOutputStream();
        dout.write(data.getBytes());
      }

      int code = hc.getResponseCode();
      // A non-200 status jumps to the catch, which tokenizes a fixed error page instead of
      // returning null.
      if (code != HttpConnection.HTTP_OK) { throw new Exception(); }
      din = hc.openInputStream();
      bo = new ByteArrayOutputStream();
      int ch;
      while ((ch = din.read()) != -1)
        bo.write(ch);

      bin = new ByteArrayInputStream(bo.toByteArray(), 0, bo.size());
      return parseTags(new InputStreamReader(bin));
    }
    catch (Exception ex) {
      ex.printStackTrace();
      String html =
          "<html><head><title>Error</title></head><body><p>There was an error loading the page.</p></body></html>";
      bo = new ByteArrayOutputStream();
      try {
        bo.write(html.getBytes());
      }
      catch (Exception e) {

      }
      bin = new ByteArrayInputStream(bo.toByteArray(), 0, bo.size());

      // The fallback page goes through the same tokenizer, so callers always get a tag list in the
      // same form.
      return parseTags(new InputStreamReader(bin));
    }
    finally {
      try {
        if (hc != null) hc.close();
      }
      catch (Exception ex) {
      }
      try {
        if (din != null) din.close();
      }
      catch (Exception ex) {
      }
      try {
        if (bo != null) bo.close();
      }
      catch (Exception ex) {
      }
      try {
        if (bin != null) bin.close();
      }
      catch (Exception ex) {
      }
      try {
        if (dout != null) dout.close();
      }
      catch (Exception ex) {
      }
    }
  }

  /**
   * Fetches the image URL in field 1 with a plain open, which defaults to GET, and returns a
   * type-1 packet holding the format code and the raw bytes.
   */
  public synchronized Packet[] downloadImage(Packet packet) {
    Packet response = new Packet((short) 1);
    HttpConnection hc = null;
    InputStream din = null;
    ByteArrayInputStream bin = null;
    ByteArrayOutputStream bo = null;
    OutputStream dout = null;
    try {
      String url = packet.getText((short) 1);

      hc = (HttpConnection) Connector.open(url);

      int code = hc.getResponseCode();
      if (code != HttpConnection.HTTP_OK) {
        // Closed and nulled here so the finally block does not close it a second time.
        hc.close();
        hc = null;
        throw new Exception();
      }
      din = hc.openInputStream();
      bo = new ByteArrayOutputStream();
      int ch;
      while ((ch = din.read()) != -1)
        bo.write(ch);

      // image format: 1 = gif, 2 = jpg, 3 = other
      response.addField(new ValueField((short) 1, url.endsWith(".gif") ? 1 : (url.endsWith(".jpg") ? 2 : 3)));
      response.addField(new ValueField((short) 2, bo.toByteArray()));

      return (new Packet[] {response});
    }
    catch (Exception ex) {
    }
    finally {
      try {
        if (hc != null) hc.close();
      }
      catch (Exception ex) {
      }
      try {
        if (din != null) din.close();
      }
      catch (Exception ex) {
      }
      try {
        if (bo != null) bo.close();
      }
      catch (Exception ex) {
      }
      try {
        if (bin != null) bin.close();
      }
      catch (Exception ex) {
      }
      try {
        if (dout != null) dout.close();
      }
      catch (Exception ex) {
      }
    }
    return (new Packet[] {response});
  }

  /**
   * Reads up to '\n' and drops every '\r', so "ab\r\n" gives "ab". A read error is treated like
   * end of stream.
   */
  public String readLine(InputStreamReader reader) {
    int ch;
    StringBuffer buf;
    buf = new StringBuffer();
    ch = -1;
    try {
      while ((ch = reader.read()) != -1) {
        if (((char) ch) == '\n') break;
        else if (((char) ch) != '\r') buf.append((char) ch);
      }
    }
    catch (Exception ex) {
    }
    // null only when nothing was read and the stream has ended; a blank line gives "".
    if (buf.length() == 0) {
      if (ch == -1) return null;
      else return "";
    }
    return buf.toString();
  }

  /**
   * Splits text into a flat list where each "<...>" tag and each text run between tags is its own
   * element. For example, "Hi <b>x</b>" gives "Hi ", "<b>", "x", "</b>". Lines are trimmed and
   * blank lines are skipped.
   */
  public Vector parseTags(InputStreamReader reader) {
    Vector tags = new Vector();
    String line = "", tag = "";
    int index = 0;
    while ((line = readLine(reader)) != null) {
      line = line.trim();
      if (line.length() == 0) continue;
      // Text or a tag still open from the previous line is joined to this line with one space.
      if (tag.length() > 0) tag += " ";
      do {
        if ((index = line.indexOf("<")) != -1) {
          tag += line.substring(0, index);
          if (tag.length() > 0) tags.addElement(tag);

          tag = "<";
          line = line.substring(index + 1);
        }
        if ((index = line.indexOf(">")) != -1) {
          tag += line.substring(0, index + 1);
          if (tag.length() > 0) tags.addElement(tag);
          tag = "";
          line = line.substring(index + 1);
        }
      }
      while (line.indexOf("<") != -1 || line.indexOf(">") != -1);
      // Whatever follows the last bracket carries over to the next line or to the final flush.
      tag += line;
    }
    // Leftover text after the last line becomes the final element.
    if (tag.length() > 0) tags.addElement(tag);
    return tags;
  }

  /**
   * Puts the static state back as it was before the MIDlet ran.
   */
  public static void cleanup() {
    baseUrl = "http://gateway.chatapp.example/";
    gatewayHost = "gateway.chatapp.example";
    sessionId = null;
    gatewayPort = "25";
  }
}
