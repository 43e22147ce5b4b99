/*
 * Sends messages to a server either over a lasting stream connection or as one HTTP request per
 * message, and also fetches web pages and images over HTTP. The constructor starts the thread. In
 * TCP mode, run() waits in one-second steps until connect() opens the streams and notifies it,
 * then reads messages in a loop and hands each to the listener. sendPacket() picks a route for
 * each message: type 998 fetches a page into AppState.pageTokens, TCP mode writes to the open
 * stream and its replies arrive through run(), and HTTP posts the message and parses the reply at
 * once.
 */
package app.roster;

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

import app.roster.com.projectgoth.Roshan.Main;

public class ServerConnection extends Thread {

	private static String 	baseUrl = "http://gateway.example/";
	public static String    host    = "gateway.example";
	public static String	port    = "25";
	/**
	 * Null until assigned; postForm sends it as the "sid" header, and most HTTP messages append it
	 * to baseUrl.
	 */
	public static String  sessionId = null;

	/**
	 * Together with input and output, this is non-null only between connect() and disconnect();
	 * run() reads whenever input is set.
	 */
	private StreamConnection connection;

	private InputStream input = null;

	private OutputStream output = null;

	private ResponseListener listener;




	public ServerConnection( ResponseListener listener ){
		this.listener = listener;
		// run() may begin before the constructor returns, so listener has to be assigned first, as
		// it is on the line above.
		start();
	}

	public synchronized boolean isConnected(){
		if ( Main.connectionType != Main.TCP || connection == null ){
			return false;
		}else{
			return true;
		}
	}
	
	public synchronized Message[] sendPacket( Message m ){
		// A type 998 message is a web request: string field 1 is the URL and field 2 the form data
		// (null sends a GET). The caller gets back a single type 1 message, while the page tokens
		// go into AppState.pageTokens.
		if ( m != null && m.getType() == 998 ){
			// fetch a web page over HTTP
			AppState.pageTokens = postForm( m.getString( (short) 1) , m.getString( (short) 2) );
			return new Message[]{ new Message( (short)1 ) };
		}

		// A type 903 message whose byte field 2 is 3 always goes over HTTP. In TCP mode other
		// messages are written to the stream and null is returned, because replies come through
		// run(). A write failure, including one caused by a null message, returns a type 0 error
		// message. In any other non-HTTP mode, nothing is sent.
		if (  Main.connectionType != Main.HTTP  && !( m != null && m.getType() == 903 && m.getByte( (short) 2 ).byteValue() == 3 )  ){
			if ( Main.connectionType == Main.TCP  ){
				try {
					m.writeTo( output );
					return null;
				} catch (Exception e) {
					Message err = new Message( (short)0 );
					err.addField( new TypedValue( (short)2, "Connection Error. Please go to http://wap.example to resolve the problem" ) );
					return new Message[]{ err };
				}
			}
			return null;
		}

		HttpConnection hc = null;
		OutputStream os = null;
		InputStream is = null;
		ByteArrayOutputStream buffer = null;
		try{

			// Types 200, 100, 2 and 904 post to the bare baseUrl; all other messages, including
			// null, use baseUrl followed by sessionId.
			if ( m != null && ( m.getType() == 200 || m.getType() == 100 || m.getType() == 2 ||   m.getType() == 904  )    ){
				hc = (HttpConnection) Connector.open(  baseUrl, Connector.READ_WRITE  );	
				
			}else{
				if ( (m != null) && (m.type == 200) ){
					sessionId = null;
				}
				hc = (HttpConnection) Connector.open( baseUrl + sessionId, Connector.READ_WRITE ); 
			}
			
	

			// A message is POSTed as its serialized bytes with an explicit Content-Length; a null
			// message sends a GET with no body.
			if ( m != null ){
				byte[] arr = m.toBytes();
				hc.setRequestProperty( "Content-Type" , "image/gif" );
				hc.setRequestMethod( "POST" );
				hc.setRequestProperty( "Content-Length", Integer.toString(arr.length) );
				os = hc.openOutputStream();
				os.write( arr );
			}else{
				hc.setRequestMethod( "GET" );
				os = hc.openOutputStream();
				os.flush();
			}

			String str;

			// Response code
			int rc = hc.getResponseCode();
			// Any status but 200 becomes the error reply below, with the code in its text.
			if (rc != HttpConnection.HTTP_OK) {
				throw new Exception( "Response Code: " + rc );
			}

			str = hc.getHeaderField( "Content-Length" );
			// A reply with no Content-Length header, or a zero one, returns null without reading
			// the body, even if the body has content.
			if ( str == null || str.equals("0") ){
				return null;
			}

			is = hc.openInputStream();
			
			buffer = new ByteArrayOutputStream();
			int chr;
			// Reads byte by byte to the end of the stream, then Message.parse turns the whole body
			// into an array of messages.
			while ((chr = is.read()) != -1) {
				buffer.write( chr );
			}
			return Message.parse( buffer.toByteArray() );

		}catch(ConnectionNotFoundException cnfe){
			// Any exception comes back as a type 0 message with the text in string field 2, so the
			// caller gets a reply and not a thrown exception.
			Message err = new Message( (short)0 );
			err.addField( new TypedValue( (short)2, "Connection Error. Please go to http://wap.example to resolve the problem" ) );
			return new Message[]{ err };
		}catch(Exception e){
			Message err = new Message( (short)0 );
			err.addField( new TypedValue( (short)2, "Connection Error. Please go to http://wap.example to resolve the problem :" + e.toString() ) );
			return new Message[]{ err };
		}finally{
			// Each close has its own try, so one failing close does not skip the rest.
			try{
				if ( hc != null ){
					hc.close();
				}
			}catch( Exception e ){}
			try{
				if (is != null) {
					is.close();
				}
			}catch( Exception e ){}
			try{
				if (buffer != null) {
					buffer.close();
				}
			}catch( Exception e ){}
			try{
				if (os != null) {
					os.close();
				}
			}catch( Exception e ){}
		}

	}

	/**
	 * Opens the stream connection and wakes the reader thread.
	 */
	public synchronized void connect( String url ) throws IOException {
	
		// The false argument asks the connector not to throw timeout exceptions.
		connection = (StreamConnection) Connector.open(  (url), Connector.READ_WRITE, false  );
		output = connection.openOutputStream();

		input = connection.openInputStream();
		// Wakes run() out of its wait so it starts reading at once instead of up to a second
		// later; this works because the method is synchronized.
		notify();
	}

	/**
	 * Closes the streams before the connection, then nulls all three so isConnected() returns
	 * false and run() goes back to waiting.
	 */
	public synchronized void disconnect(){

		try{
			if ( input != null ){
				input.close();
			}
		}catch(Exception e){}
		try{
			if ( output != null ){
				output.close();
			}
		}catch(Exception e){}

		try{
			if ( connection != null ){
				connection.close();
			}
		}catch(Exception e){}

		input = null;
		output = null;
		connection = null;


	}

	/**
	 * Returns at once unless the mode is TCP when the thread starts; in TCP mode it never returns.
	 */
	public void run(){
		if(Main.connectionType == Main.TCP){
			do{
				if ( input != null ){
					Message message = new Message();
					try {
						// A failed read turns into a type 301 message with a lost-connection text
						// in string field 1, delivered like any other message. The loop then goes
						// on and reads again if input is still set.
						message.readFrom( input );
					} catch (Exception e) {
						message = new Message( (short)301 );
						message.addField( new TypedValue( (short)1, "Connection to server is lost. Please reconnect." ) );
					}
					try {
						// Listener exceptions go to onError and do not stop the loop.
						listener.onResponse(new Message[]{ message });
					} catch (Exception e) {
						listener.onError(e.toString());
					}
				}else{
					synchronized( this ){
						// Checks for input again after at most one second, unless connect() wakes
						// it sooner.
						try{ wait( 1000 ); 
						}catch(Exception e ){
						}
					}
				}
			}while ( true );
			
		}

	}

	/**
	 * Reads one line without its line break; null at the end of the stream.
	 */
	public String readLine( InputStreamReader isr ){
		// '\r' is dropped anywhere in the line, so "ab\r\n" gives "ab" and a bare "\r\n" gives "".
		// A last line with no '\n' is still returned; null comes back only when the stream ends
		// before any character is kept.
		StringBuffer sb = new StringBuffer();
		int status = -1;
		try{
			while ((status = isr.read()) != -1){
				char character = (char)status;
				if ( character == '\n' ){
					break;
				}else if ( character != '\r' ){
					sb.append(character);
				}
			}
		}catch( Exception e ){}

		if ( sb.length() == 0  ){
			if ( status == -1 ){
				return null;//end of.. file
			}else{
				return "";// a new line
			}
		}else{
			return sb.toString();
		}
	}


	/**
	 * Splits the text into tag and text tokens.
	 */
	public Vector tokenize( InputStreamReader isr ){
		// Trims lines, skips blank ones and joins the rest with one space, then cuts the text at
		// '<' and '>'. Each tag token runs from '<' through '>', and the text between tags is its
		// own token. For example, the lines "<p>Hi" and "there</p>" give "<p>", "Hi there" and
		// "</p>"; a tag split across lines, such as "<a" and "href=x>", gives "<a href=x>".
		Vector tokens = new Vector();
		String line;
		String tag = "";
		while( ( line = readLine(isr) ) != null ){
			line = line.trim();
			if ( line.length() != 0 ){
				if ( tag.length() > 0 ){
					tag += " ";
				}
				int index;
				while(true){
					if ((index = line.indexOf("<")) != -1){
						String newTag = tag + line.substring(0, index);
						if(newTag.length()>0){
							tokens.addElement(newTag);
						}
						tag = "<";
						line = line.substring(index+1);
					}

					if((index = line.indexOf(">")) != -1){
						String newTag = tag + line.substring(0, index+1);
						if(newTag.length()>0){
							tokens.addElement(newTag);
						}  
						tag = "";
						line = line.substring(index+1);
					}

					// Once the rest of the line holds no '<' or '>', the leftover stays in tag so
					// the next line can continue it.
					if (  line.indexOf("<") == -1 && line.indexOf(">") == -1){
						break;
					}
				}
				tag += line;
			}
		}

		// Text left over, or a tag not closed by the end of input, becomes the last token.
		if(tag.length()>0){
			tokens.addElement(tag);  
		}

		return tokens;

	}


	/**
	 * Sends data as a form POST, or as a GET when data is null, with version, session and
	 * screen-size headers and the user agent if known, and returns the reply as tokens. Any
	 * exception, a non-200 status included, returns the tokens of a built-in error page instead,
	 * so the caller still gets a token list.
	 */
	private synchronized Vector postForm( String url, String data ){
		ResourceUtil.out.println("url:" + url);
		ResourceUtil.out.println("data:" + data);
		HttpConnection hc = null;
		OutputStream os = null;
		InputStream is = null;
		ByteArrayInputStream bais = null;
		ByteArrayOutputStream buffer = null;
		Vector result = null;
		try{
			hc = (HttpConnection) Connector.open(  url , Connector.READ_WRITE  );
			hc.setRequestProperty("mig33" , Main.version);
			hc.setRequestProperty( "sid", sessionId );
			hc.setRequestProperty("sw" , ChatCanvas.screenWidth + "" );
			hc.setRequestProperty("sh" , ChatCanvas.screenHeight + "" );
			String userAgent = ChatCanvas.userAgent;
			if (userAgent != null) {
				hc.setRequestProperty("User-Agent" , userAgent);
			}

			if ( data == null ){
				// No output stream for a GET: opening one makes the emulator's connection a POST.
				hc.setRequestMethod( "GET" );
			}else{
				hc.setRequestProperty( "Content-Type" , "application/x-www-form-urlencoded" );
				hc.setRequestMethod( "POST" );
				// The body uses the platform default encoding, and Content-Length counts those
				// bytes, not the characters.
				byte[] body = data.getBytes();
				hc.setRequestProperty( "Content-Length", Integer.toString(body.length) );
				os = hc.openOutputStream();
				os.write( body );
			}


			// Response code
			int rc = hc.getResponseCode();
			if (rc != HttpConnection.HTTP_OK) {
				throw new Exception();
			}

			is = hc.openInputStream();
			buffer = new ByteArrayOutputStream();
			int chr;
			while ((chr = is.read()) != -1) {
				buffer.write( chr );
			}

			// The whole body is buffered before tokenizing, and the reader decodes it with the
			// platform default encoding.
			bais = new ByteArrayInputStream( buffer.toByteArray(), 0 , buffer.size() );	
			InputStreamReader isr = new InputStreamReader( bais );
			result = tokenize( isr );
			
			return result;

		}catch(Exception e){
			e.printStackTrace();
			// The error page is tokenized the same way, into "<html>", "<head>", "<title>",
			// "Error", "</title>" and so on.
			String errorPage = "<html><head><title>Error</title></head><body><p>There was an error loading the page.</p></body></html>";
			buffer = new ByteArrayOutputStream();
			try{
				buffer.write(errorPage.getBytes());
			}catch( Exception er ){}
			bais = new ByteArrayInputStream( buffer.toByteArray(), 0, buffer.size() );
			InputStreamReader isr = new InputStreamReader( bais );
			return result = tokenize( isr );
		}finally{
			try{
				if ( hc != null ){
					hc.close();
				}
			}catch( Exception e ){}
			try{
				if (is != null) {
					is.close();
				}
			}catch( Exception e ){}
			try{
				if (buffer != null) {
					buffer.close();
				}
			}catch( Exception e ){}
			try{
				if ( bais != null ){
					bais.close();
				}
			}catch( Exception e ){}
			try{
				if (os != null) {
					os.close();
				}
			}catch( Exception e ){}
		}

	}



	/**
	 * Downloads the URL in string field 1 and returns a type 1 message whose field 1 is a format
	 * code and field 2 the raw bytes. On an exception, the same message comes back without these
	 * fields.
	 */
	public synchronized Message[] fetchImage( Message m ){

		HttpConnection hc = null;
		OutputStream os = null;
		InputStream is = null;
		ByteArrayOutputStream buffer = null;
		ByteArrayInputStream daar = null;
		Message msg = new Message( (short)1 );
		try{
			String url = m.getString( (short) 1);
			hc = (HttpConnection) Connector.open(   (url)   );

			// Response code
			int rc = hc.getResponseCode();
			if (rc != HttpConnection.HTTP_OK) {
				// Nulling hc after closing it keeps the finally block from closing it a second
				// time.
				hc.close();
				hc = null;
				throw new Exception();
			}
			
			is = hc.openInputStream();
			buffer = new ByteArrayOutputStream();
			int chr;
			while ((chr = is.read()) != -1) {
				buffer.write( chr );
			}
			// The suffix check is case-sensitive: "a.gif" gives 1, "a.jpg" gives 2, and "a.JPG" or
			// "a.png" gives 3.
			msg.addField( new TypedValue((short)1, url.endsWith(".gif") ? 1 : url.endsWith(".jpg") ? 2 : 3 ));
			msg.addField( new TypedValue( (short)2, buffer.toByteArray() ) );
			
			return new Message[]{ msg };

		}catch(Exception e){
			
			return new Message[]{ msg };
		}finally{
			try{
				if ( hc != null ){
					hc.close();
				}
			}catch( Exception e ){}
			try{
				if (is != null) {
					is.close();
				}
			}catch( Exception e ){}
			try{
				if (buffer != null) {
					buffer.close();
				}
			}catch( Exception e ){}
			try{
				if (daar != null) {
					daar.close();
				}
			}catch( Exception e ){}
			try{
				if ( os != null ){
					os.close();
				}
			}catch( Exception e ){}
		}

	}

	/**
	 * Puts the static state back as it was before the MIDlet ran.
	 */
	public static void cleanup(){
		baseUrl = "http://gateway.example/";
		host = "gateway.example";
		port = "25";
		sessionId = null;
	}
}
