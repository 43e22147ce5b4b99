/*
 * Carries packets to the chat server over HTTP, one request per packet, or over a persistent TCP
 * stream read by this object's own thread, choosing by Main.connectionType. The constructor starts
 * the thread. In TCP mode run() sleeps in one-second waits until connect() opens the streams, then
 * reads packets one at a time and hands each to the listener. sendPacket also serves a
 * pseudo-packet, type 998, which fetches a web page and stores its tokens in
 * ChatSession.pageTokens. fetchImage downloads images the same way. The static sessionId, host and
 * port are shared by all instances, and cleanup resets them.
 */
package app.chat;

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

import app.chat.com.projectgoth.Roshan.Main;

public class ServerConnection extends Thread
{
    /**
     * Session requests append sessionId to this URL; login-type packets use it bare.
     */
    private static String BASE_URL = "http://gateway.chatservice.example/";
    
    private StreamConnection connection;
    
    private InputStream inputStream = null;
    
    private OutputStream outputStream = null;
    
    private Connection2 listener;
    
    public static String sessionId;
    
    public static String port = "25"; 
    
    public static String host = "gateway.chatservice.example";
    
    /**
     * The thread starts before the constructor returns. run() checks Main.connectionType only
     * once, so the type must be set before an instance is created.
     */
    public ServerConnection(Connection2 listener)
    {
        this.listener = listener;
        start();
    }
    
    public synchronized boolean isConnected()
    {
        // True only in TCP mode with an open stream; in HTTP mode this always reports false.
        return (Main.connectionType == Main.connectionTcp && this.connection != null);
    }
    
    /**
     * Returns the parsed reply packets for HTTP sends, and null for TCP sends, whose replies
     * arrive through the listener. Failures return one type-0 packet with a message under tag 2.
     * Being synchronized, calls are serialised with connect, disconnect, page fetches and image
     * fetches.
     */
    public synchronized ServerPacket[] sendPacket(ServerPacket p)
    {
        if (p != null && p.getType() == 998)
        {
            // Tag 1 holds the page URL and tag 2 the URL-encoded form body, which is null for a
            // GET. A type-1 packet is returned as a plain acknowledgement.
            ChatSession.pageTokens = requestPage(p.getString((short) 1), p.getString((short) 2));
            return new ServerPacket[] { new ServerPacket((short) 1) };
        }
        else if (Main.connectionType == Main.connectionHttp || (p != null && p.getType() == 903 && p.getByte((short) 2).byteValue() == 3))
        {            
            // HTTP is used in HTTP mode, and also in TCP mode for a type-903 packet whose tag-2
            // byte is 3.
            HttpConnection connection = null;
            ByteArrayOutputStream baos = null;
            InputStream is = null;            
            OutputStream os = null;
            try
            {
                // Packet types 200, 100, 2 and 904 go to the bare BASE_URL. Every other packet,
                // and the null request, goes to BASE_URL followed by sessionId.
                if (p == null || (p.getType() != 200 && p.getType() != 100 && p.getType() != 2 && p.getType() != 904))
                {
                    if (p != null && p.type == 200)
                    {
                        sessionId = null;
                    }
                    connection = (HttpConnection)Connector.open(BASE_URL + sessionId, Connector.READ_WRITE);
                }
                else
                    connection = (HttpConnection)Connector.open(BASE_URL, Connector.READ_WRITE);
                
                if (p != null)
                {
                    // A packet is POSTed as its own byte encoding, labelled image/gif, with an
                    // exact Content-Length. A null packet sends a GET with an empty, flushed body.
                    connection.setRequestProperty("Content-Type", "image/gif");    
                    connection.setRequestMethod("POST");
                    byte[] pb = p.toBytes(); 
                    connection.setRequestProperty("Content-Length", Integer.toString(pb.length));
                    os = connection.openOutputStream();
                    os.write(pb);
                }
                else
                {                                    
                    connection.setRequestMethod("GET");
                    os = connection.openOutputStream();
                    os.flush();
                }
                
                if (connection.getResponseCode() != HttpConnection.HTTP_OK)
                {
                    throw new Exception("Response Code: " + connection.getResponseCode());
                }
                String length = connection.getHeaderField("Content-Length");
                // A missing or zero Content-Length is taken as no reply and returns null, so a
                // body sent without that header is never read. The finally block still closes
                // everything.
                if (length == null || length.equals("0"))
                {
                    return null;                              
                }
                is = connection.openInputStream();
                baos = new ByteArrayOutputStream();
                int next;
                // The body is read byte by byte to end of stream, then split into one or more
                // packets by ServerPacket.parse.
                while((next = is.read()) != -1)
                {
                   baos.write(next);
                }
                
                byte[] output = baos.toByteArray();
                return ServerPacket.parse(output);
            }
            catch (ConnectionNotFoundException e1)
            {
                // Failures are turned into a packet so callers handle them like server replies. A
                // non-200 status reaches the generic branch below, which appends the status text
                // to the message.
                ServerPacket error = new ServerPacket((short) 0);
                error.addValue(new PacketValue((short) 2, "Connection Error. Please go to http://wap.chatservice.example to resolve the problem"));
                return new ServerPacket[] { error };
            }
            catch (Exception e2)
            {
                ServerPacket error = new ServerPacket((short) 0);
                error.addValue(new PacketValue((short) 2, "Connection Error. Please go to http://wap.chatservice.example to resolve the problem :" + e2.toString()));
                return new ServerPacket[] { error };
            }
            finally
            {
                // Each close has its own try, so one failing close does not skip the others; this
                // cleanup runs after every return above.
                try
                {
                    if (connection != null)
                    {
                        connection.close();
                    }
                }
                catch (Exception e) {}
                try
                {
                    if (is != null)
                    {
                        is.close();
                    }
                }
                catch (Exception e) {}
                try
                {
                    if (baos != null)
                    {
                        baos.close();
                    }
                }
                catch (Exception e) {}
                try
                {
                    if (os != null)
                    {
                        os.close();
                    }
                }
                catch (Exception e) {}
            }
        }
        else if (Main.connectionType == Main.connectionTcp)
        {
            try
            {
                // The packet is written to the open stream and the method returns null. Without a
                // prior connect() the stream is null and the write fails, so the caller gets the
                // error packet instead.
                p.write(this.outputStream);
            }
            catch (Exception e)
            {
                ServerPacket error = new ServerPacket((short) 0);
                error.addValue(new PacketValue((short) 2, "Connection Error. Please go to http://wap.chatservice.example to resolve the problem"));
                return new ServerPacket[] { error };
            }
        }
        return null;
    }
    
    public synchronized void connect(String address) throws IOException
    {
        // The third argument asks the platform not to raise timeout exceptions. Both streams are
        // opened before notify, so run() never sees a half-open connection.
        this.connection = (StreamConnection)Connector.open(address, Connector.READ_WRITE, false);
        this.outputStream = this.connection.openOutputStream();
        this.inputStream = this.connection.openInputStream();
        //start loop
        notify();
    }
    
    /**
     * Each stream is closed independently, and then all three fields are cleared. isConnected then
     * reports false and run() returns to waiting. A read blocked in run() fails once its stream
     * closes, and reaches the listener as the type-301 packet.
     */
    public synchronized void disconnect()
    {
        try
        {
            if (this.inputStream != null)
            {
                this.inputStream.close();
            }
        }
        catch (Exception e1) {}
        try
        {
            if (this.outputStream != null)
            {
                this.outputStream.close();
            }
        }
        catch (Exception e1) {}
        try
        {
            if (this.connection != null)
            {
                this.connection.close();
            }
        }
        catch (Exception e1) {}
        this.inputStream = null;
        this.outputStream = null;
        this.connection = null;
    }
    
    public void run()
    {
        // In HTTP mode this thread ends at once; nothing is read in the background.
        if (Main.connectionType == Main.connectionTcp)
        {
            while (true)
            {
                if (this.inputStream != null)
                {
                    ServerPacket p = new ServerPacket();
                    try
                    {
                        // A read failure does not end the loop. It becomes a type-301 packet with
                        // a message under tag 1 and is delivered like any other packet.
                        p.read(this.inputStream);
                    }
                    catch (Exception e)
                    {
                        p = new ServerPacket((short) 301);
                        p.addValue(new PacketValue((short) 1, "Connection to server is lost. Please reconnect."));
                    }
                    try
                    {
                        // Exceptions thrown by the listener are passed to onError, so one bad
                        // packet does not stop the reader thread.
                        this.listener.onPackets(new ServerPacket[] { p });
                    }
                    catch (Exception e1)
                    {
                        this.listener.onError(e1.toString());
                    }
                }
                else
                {
                    synchronized(this)
                    {
                        try
                        {
                            // Waits at most one second at a time before checking for a stream
                            // again; the notify in connect() ends the wait early.
                            wait(1000);
                        }
                        catch (Exception e) {}
                    }
                }
            }
        }
    }
    
    /**
     * Sends a GET when no form body is given and a url-encoded POST otherwise, with the client id,
     * session id and screen size as headers, then tokenises the response. Any failure, including a
     * non-200 status, returns the tokens of a small built-in error page instead of throwing.
     */
    private synchronized Vector requestPage(String url, String urlEncodedForm)
    {
        ResourceUtil.out.println("url:" + url);
        ResourceUtil.out.println("data:" + urlEncodedForm);
        
        HttpConnection connection = null;
        ByteArrayOutputStream baos = null;
        ByteArrayInputStream bais = null;
        InputStream is = null;
        OutputStream os = null;
        
        try
        {
            
            connection = (HttpConnection)Connector.open(url, Connector.READ_WRITE);
            connection.setRequestProperty("mig33", Main.clientId);
            connection.setRequestProperty("sid", sessionId);
            connection.setRequestProperty("sw", "" + MainCanvas.screenWidth);
            connection.setRequestProperty("sh", "" + MainCanvas.screenHeight);
            if (MainCanvas.userAgent != null)
            {
                connection.setRequestProperty("User-Agent", MainCanvas.userAgent);
            }
            
            if (urlEncodedForm == null)
            {                                   
                // No output stream for a GET: opening one makes the emulator's connection a POST.
                connection.setRequestMethod("GET");    
            }
            else
            {                   
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); 
                connection.setRequestMethod("POST");  
                // Content-Length is the string's character count. It matches the bytes written by
                // getBytes() only when each character encodes to one byte.
                connection.setRequestProperty("Content-Length", Integer.toString(urlEncodedForm.length()));
                os = connection.openOutputStream();
                os.write(urlEncodedForm.getBytes());
                
            }
            if (connection.getResponseCode() != HttpConnection.HTTP_OK)
                throw new Exception();
            is = connection.openInputStream();
            baos = new ByteArrayOutputStream();
            int next;
            while((next = is.read()) != -1)
            {
               baos.write(next);
            }
            // The whole response is buffered in memory, then decoded with the platform default
            // encoding by InputStreamReader.
            bais = new ByteArrayInputStream(baos.toByteArray(), 0, baos.size());
            return readTokens(new InputStreamReader(bais));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // The fallback page goes through the same tokeniser, so callers always get a token
            // Vector shaped like a real page.
            String response = "<html><head><title>Error</title></head><body><p>There was an error loading the page.</p></body></html>";
            baos = new ByteArrayOutputStream();
            try
            {
                baos.write(response.getBytes());
            }
            catch (Exception e2) {}
            bais = new ByteArrayInputStream(baos.toByteArray(), 0, baos.size());
            return readTokens(new InputStreamReader(bais));
        }
        finally
        {
            try
            {
                if (connection != null)
                    connection.close();
            }
            catch (Exception e3) {}
            try
            {
                if (is != null)
                    is.close();
            }
            catch (Exception e3) {}
            try
            {
                if (baos != null)
                {
                    baos.close();
                }
            }
            catch (Exception e3) {}
            try
            {
                if (bais != null)
                    bais.close();
            }
            catch (Exception e3) {}
            try
            {
                if (os != null)
                {
                    os.close();
                }
            }
            catch (Exception e3) {}
        }      
    }
           
    /**
     * Downloads the URL in tag 1 and returns a type-1 packet with a format code under tag 1 and
     * the image bytes under tag 2. The code is 1 for .gif, 2 for .jpg and 3 otherwise, and the
     * match is case-sensitive, so "a.JPG" gives 3. On any failure the same packet comes back
     * without values, so callers detect failure by the missing tags.
     */
    public synchronized ServerPacket[] fetchImage(ServerPacket packet)
    {
        ServerPacket response = new ServerPacket((short) 1);
        HttpConnection connection = null;
    	ByteArrayOutputStream baos = null;
        ByteArrayInputStream bais = null;
        InputStream is = null;
        OutputStream os = null;
        try
        {
            String url = packet.getString((short) 1);
            connection = (HttpConnection)Connector.open(url);
            if (connection.getResponseCode() == HttpConnection.HTTP_OK)
            {
                is = connection.openInputStream();
                baos = new ByteArrayOutputStream();
                int next;
                while((next = is.read()) != -1)
                {
                   baos.write(next);
                }
                response.addValue(new PacketValue((short) 1, url.endsWith(".gif") ? 1 : url.endsWith(".jpg") ? 2 : 3));
                response.addValue(new PacketValue((short) 2, baos.toByteArray()));
                return new ServerPacket[] { response };
            }
            else
            {
                // The connection is cleared after closing so the finally block does not close it a
                // second time.
                connection.close();
                connection = null;
                throw new Exception();
            }
        }
        catch (Exception e)
        {
            return new ServerPacket[] { response };
        }
        finally
        {
            try
            {
                if (connection != null)
                    connection.close();
            }
            catch (Exception e3) {}
            try
            {
                if (is != null)
                    is.close();
            }
            catch (Exception e3) {}
            try
            {
                if (baos != null)
                {
                    baos.close();
                }
            }
            catch (Exception e3) {}
            try
            {
                if (bais != null)
                    bais.close();
            }
            catch (Exception e3) {}
            try
            {
                if (os != null)
                {
                    os.close();
                }
            }
            catch (Exception e3) {}
        }
    }
    
    /**
     * Returns the characters up to a newline and drops every carriage return. Input "ab\r\n" then
     * end of stream gives "ab" and then null. A blank line gives "", and null comes only at end of
     * stream with nothing read. A read error ends the line quietly.
     */
    public String readLine(InputStreamReader in)
    {
        StringBuffer buffer = new StringBuffer();
        int c = -1;
        try
        {
            while ((c = in.read()) != -1)
            {
                char ch = (char)c;
                if (ch == '\n')
                    break;
                else if (ch == '\r')
                    continue;
                else
                    buffer.append(ch);
            }
        }
        catch (Exception e) {}
        if (buffer.length() == 0)
            if (c == -1)
                return null;
            else
                return "";
        else
            return buffer.toString();
    }
    
    // splits the page into text runs and tags
    public Vector readTokens(InputStreamReader in)
    {
        // Lines are trimmed and blank ones skipped. Pending text gets one space before the next
        // line, so a text run or a tag split across lines comes out as one token. pending holds
        // either an unfinished text run or a tag whose "<" has been seen but not its ">".
        Vector results = new Vector();
        String pending = "";
        String line;
        while ((line = readLine(in)) != null)
        {
            String s = line.trim();
            if (s.length() == 0)
                continue;
            if (pending.length() > 0)
            {
                pending += " ";
            }
            // For example, "ab<b>cd" emits "ab", then "<b>", and leaves "cd" pending for the next
            // line. A ">" with no open tag ends a text token, so "x>y" emits "x>".
            do
            {
                int tagStart = s.indexOf("<");
                if (tagStart != -1)
                {
                    String beforeTag = pending + s.substring(0, tagStart);
                    if (beforeTag.length() > 0)
                        results.addElement(beforeTag);
                    pending = "<";
                    s = s.substring(tagStart + 1);
                }
                int tagEnd = s.indexOf(">");
                if (tagEnd != -1)
                {
                    String tag = pending + s.substring(0, tagEnd + 1);
                    if (tag.length() > 0)
                        results.addElement(tag);
                    pending = "";
                    s = s.substring(tagEnd + 1);
                }
            }
            while (s.indexOf("<") != -1 || s.indexOf(">") != -1);
            pending += s;
        }
        // Trailing text, or an unterminated tag at end of input, becomes the last token.
        if (pending.length() > 0)
            results.addElement(pending);
        return results;
    }

    /**
     * Puts the static state back as it was before the MIDlet ran.
     */
    public static void cleanup() {
        BASE_URL = "http://gateway.chatservice.example/";
        sessionId = null;
        port = "25";
        host = "gateway.chatservice.example";
    }
}
