/*
 * Carries request and reply records between the app and a server, either over HTTP or over a
 * socket, and also fetches web pages and images. Main.connectionMode picks the path. In HTTP mode,
 * exchange posts each record's bytes and parses the reply into records. In TCP mode, connect opens
 * a stream, exchange writes records to it, and the thread started by the constructor reads
 * incoming records and hands each one to the ConnectionManager listener. Page fetches come back as
 * text and tag tokens from tokenizeHtml. The static URL, host, port and session id are shared by
 * every instance and set back to their start values by cleanup.
 */
package app.protocol;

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

import app.protocol.com.projectgoth.Roshan.Main;

/**
 * The instance runs as its own thread from construction. Socket state is guarded by the instance
 * lock, which the synchronized methods and the wait in run share.
 */
public class HttpWorker extends Thread {
	/**
	 * Base address for HTTP record exchanges; for most commands the session id is appended to it.
	 */
	private static String BASE_URL = "http://gateway.example/";
	/**
	 * isGatewayUrl compares this value, ignoring case, with the host of a page URL to decide
	 * whether the sid header is sent.
	 */
	public static String gatewayHost = "gateway.example";
	public static String gatewayPort = "25";
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	/**
	 * Appended to BASE_URL for exchanges outside the four plain-URL commands, and sent as the sid
	 * header to gateway pages. It starts null.
	 */
	public static String sessionId;
	/**
	 * Receives every record read by the socket thread, and the text of any exception thrown while
	 * handling one.
	 */
	private ConnectionManager listener;
	private StreamConnection streamConnection;

	public HttpWorker(ConnectionManager listener) {
		
		this.listener = listener;
		// start() is called last so that the thread sees the listener already assigned.
		start();
	}

	/**
	 * True only in TCP mode, after connect has set the stream connection and before disconnect
	 * clears it.
	 */
	public synchronized boolean isConnected() {
		if (Main.connectionMode == Main.TCP_MODE && streamConnection != null) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the reply records, or null when there are none. When the transfer fails, it returns
	 * a one-element array holding an error record built with 0 whose text is under key 2. Because
	 * the method is synchronized, it never overlaps connect, disconnect or an image download on
	 * the same instance.
	 */
	public synchronized AttributeRecord[] exchange(AttributeRecord record) {
		// Command 998 loads a page for the in-app browser
		if (record != null && record.getCommand() == 998) {
			LoginSession.pageLines = fetchPageLines(record.getString((short) 1), record.getString((short) 2));
			// The caller gets a record built with 1 and no values; the page itself is read from
			// LoginSession.pageLines.
			return new AttributeRecord[]{new AttributeRecord((short) 1)};
		}
		// Logged out, or command 903 with value 3: exchange over HTTP instead of the socket
		if (Main.connectionMode == Main.HTTP_MODE || (record != null && record.getCommand() == 903 && record.getByte((short) 2).byteValue() == 3)) {
			ByteArrayOutputStream buffer = null;
			HttpConnection connection = null;
			InputStream input = null;
			OutputStream output = null;
			try {
				// These four commands go to BASE_URL alone. Every other command, and a null
				// record, use BASE_URL followed by the session id.
				if (record != null && (record.getCommand() == 200 || record.getCommand() == 100 || record.getCommand() == 2 || record.getCommand() == 904)) {
					connection = (HttpConnection) Connector.open(BASE_URL, 3);
				} else {
					if (record != null && record.command == 200) {
						sessionId = null;
					}
					connection = (HttpConnection) Connector.open(new StringBuffer(String.valueOf(BASE_URL)).append(sessionId).toString(), 3);
				}
				// A null record sends a GET, opening and flushing the output stream. Otherwise the
				// record's bytes are posted with a matching Content-Length.
				if (record == null) {
					connection.setRequestMethod("GET");
					output = connection.openOutputStream();
					output.flush();
				} else {
					connection.setRequestProperty("Content-Type", "image/gif");
					connection.setRequestMethod("POST");
					byte[] body = record.toBytes();
					connection.setRequestProperty("Content-Length", Integer.toString(body.length));
					output = connection.openOutputStream();
					output.write(body);
				}
				// Only status 200 is read. A missing Content-Length, or the exact value "0",
				// returns null. The body is read byte by byte only when the header holds some
				// other value.
				if (connection.getResponseCode() == 200) {
					String contentLength = connection.getHeaderField("Content-Length");
					if (contentLength != null) {
						if (contentLength.equals("0")) {
							return null;
						}
						input = connection.openInputStream();
						buffer = new ByteArrayOutputStream();
						int n;
						while ((n = input.read()) != -1) {
							buffer.write(n);
						}
						return AttributeRecord.parse(buffer.toByteArray());
					} else {
						return null;
					}
				} else {
					// Any other status becomes an exception carrying the code. The generic catch
					// below turns it into an error record whose text ends with this message.
					throw new Exception(new StringBuffer("Response Code: ").append(connection.getResponseCode()).toString());
				}
			} catch (ConnectionNotFoundException e) {
				AttributeRecord error = new AttributeRecord((short) 0);
				error.addValue(new TypedValue((short) 2, "Connection Error. Please go to http://wap.example to resolve the problem"));
				return new AttributeRecord[]{error};
			} catch (Exception e) {
				AttributeRecord error = new AttributeRecord((short) 0);
				error.addValue(new TypedValue((short) 2, new StringBuffer("Connection Error. Please go to http://wap.example to resolve the problem :").append(e.toString()).toString()));
				return new AttributeRecord[]{error};
			} finally {
				try {
					if (connection != null) {
						connection.close();
					}
				} catch (Exception ex1) {
				}
				try {
					if (input != null) {
						input.close();
					}
				} catch (Exception ex1) {
				}
				try {
					if (buffer != null) {
						buffer.close();
					}
				} catch (Exception ex1) {
				}
				try {
					if (output != null) {
						output.close();
					}
				} catch (Exception ex1) {
				}
			}
		}
		// In TCP mode the record is written to the socket and null is returned. Replies arrive
		// later through run and the listener, not through this return value. A write failure gives
		// the same error record as the HTTP path.
		if (Main.connectionMode == Main.TCP_MODE) {
			try {
				record.writeTo(outputStream);
				return null;
			} catch (Exception e) {
				AttributeRecord error = new AttributeRecord((short) 0);
				error.addValue(new TypedValue((short) 2, "Connection Error. Please go to http://wap.example to resolve the problem"));
				return new AttributeRecord[]{error};
			}
		}
		// Reached only when the mode is neither HTTP nor TCP and the 903 case did not apply.
		return null;
	}

	/**
	 * Opens the socket in read-write mode (3) with timeout exceptions off, then both streams, and
	 * finally wakes the reader thread waiting in run. An IOException from any step propagates to
	 * the caller before notify runs.
	 */
	public synchronized void connect(String url) throws IOException {
		streamConnection = (StreamConnection) Connector.open(url, 3, false);
		outputStream = streamConnection.openOutputStream();
		inputStream = streamConnection.openInputStream();
		notify();
	}

	/**
	 * Closes input, output and connection in that order, each guarded separately. It then nulls
	 * all three, so isConnected turns false and run goes back to waiting.
	 */
	public synchronized void disconnect() {
		try {
			if (inputStream != null) {
				inputStream.close();
			}
		} catch (Exception ex) {
		}
		try {
			if (outputStream != null) {
				outputStream.close();
			}
		} catch (Exception ex) {
		}
		try {
			if (streamConnection != null) {
				streamConnection.close();
			}
		} catch (Exception ex) {
		}
		inputStream = null;
		outputStream = null;
		streamConnection = null;
	}

	/**
	 * The mode is checked once, when the thread starts. If it is not TCP then, run returns at once
	 * and this instance has no reader. Otherwise run loops forever, one record per read. A read
	 * failure becomes a record built with 301 that carries a lost-connection message, so the
	 * listener learns of it the same way it learns of data.
	 */
	public void run() {
		if (Main.connectionMode == Main.TCP_MODE) {
			while (true) {
				if (inputStream == null) {
					synchronized (this) {
						try {
							// wait releases the lock so connect can run. Either connect's notify
							// or the one-second timeout leads to a recheck of the stream.
							wait(1000);
						} catch (Exception ex) {
						}
					}
					continue;
				}
				AttributeRecord record = new AttributeRecord();
				try {
					record.readFrom(inputStream);
				} catch (Exception e) {
					record = new AttributeRecord((short) 301);
					record.addValue(new TypedValue((short) 1, "Connection to server is lost. Please reconnect."));
				}
				try {
					listener.onRecords(new AttributeRecord[]{record});
				} catch (Exception e) {
					// An exception from the listener is reported through onError instead of ending
					// the thread.
					listener.onError(e.toString());
				}
			}
		}
	}

	/**
	 * Fetches a page by GET when postData is null, or by form POST otherwise, and returns it as
	 * tokens. A status other than 200, or any other failure, yields the tokens of a fixed short
	 * error page instead of an exception.
	 */
	private synchronized Vector fetchPageLines(String url, String postData) {
		ResourceUtil.out.println("url:" + url);
		ResourceUtil.out.println("data:" + postData);
		ByteArrayOutputStream buffer = null;
		ByteArrayInputStream pageBytes = null;
		HttpConnection connection = null;
		OutputStream output = null;
		InputStream input = null;
		InputStreamReader reader = null;
		try {
			connection = (HttpConnection) Connector.open(url, 3);
			// Main.clientTag is sent in a custom header on every page request.
			connection.setRequestProperty("mig33", Main.clientTag);
			// The session id is sent only when the URL's host matches gatewayHost.
			if (isGatewayUrl(url)) {
				connection.setRequestProperty("sid", sessionId);
			}
			// Screen width and height are sent as decimal text.
			connection.setRequestProperty("sw", new StringBuffer().append(ChatCanvas.screenWidth).toString());
			connection.setRequestProperty("sh", new StringBuffer().append(ChatCanvas.screenHeight).toString());
			if (ChatCanvas.userAgent != null) {
				connection.setRequestProperty("User-Agent", ChatCanvas.userAgent);
			}
			if (postData == null) {
				// No output stream for a GET: opening one makes the emulator's connection a POST.
				connection.setRequestMethod("GET");
			} else {
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Length", Integer.toString(postData.length()));
				output = connection.openOutputStream();
				output.write(postData.getBytes());
			}
			if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
				throw new Exception();
			}
			input = connection.openInputStream();
			buffer = new ByteArrayOutputStream();
			int ch;
			while ((ch = input.read()) != -1) {
				buffer.write(ch);
			}
			// The whole body is held in memory, then read back through a reader using the default
			// encoding for tokenizing.
			pageBytes = new ByteArrayInputStream(buffer.toByteArray(), 0, buffer.size());
			reader = new InputStreamReader(pageBytes);
			return tokenizeHtml(reader);
		} catch (Exception e) {
			e.printStackTrace();
			// The fallback page is tokenized the same way as a real one, so the browser shows an
			// error message instead of nothing.
			String errorPage = "<html><head><title>Error</title></head><body><p>There was an error loading the page.</p></body></html>";
			buffer = new ByteArrayOutputStream();
			try {
				buffer.write(errorPage.getBytes());
			} catch (Exception e2) {
			}
			pageBytes = new ByteArrayInputStream(buffer.toByteArray(), 0, buffer.size());
			reader = new InputStreamReader(pageBytes);
			return tokenizeHtml(reader);
		} finally {
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (Exception ex) {
			}
			try {
				if (input != null) {
					input.close();
				}
			} catch (Exception ex) {
			}
			try {
				if (buffer != null) {
					buffer.close();
				}
			} catch (Exception ex) {
			}
			try {
				if (pageBytes != null) {
					pageBytes.close();
				}
			} catch (Exception ex) {
			}
			try {
				if (output != null) {
					output.close();
				}
			} catch (Exception ex) {
			}
		}
	}

	private static boolean isGatewayUrl(String url) {
		if (url == null) {
			return false;
		}
		int start = url.indexOf("://");
		if (start == -1) {
			return false;
		}
		start += 3;
		int end = url.length();
		for (int i = start; i < url.length(); i++) {
			if ("/?#\\".indexOf(url.charAt(i)) != -1) {
				end = i;
				break;
			}
		}
		String authority = url.substring(start, end);
		int at = authority.lastIndexOf('@');
		if (at != -1) {
			authority = authority.substring(at + 1);
		}
		int colon = authority.indexOf(':');
		if (colon != -1) {
			authority = authority.substring(0, colon);
		}
		return authority.toLowerCase().equals(gatewayHost.toLowerCase());
	}

	/**
	 * Always returns a one-element array. On status 200 the record holds a type code under key 1
	 * and the downloaded bytes under key 2. On any failure the record has no values, so callers
	 * detect failure by their absence. The URL is read from key 1 of the request.
	 */
	public synchronized AttributeRecord[] downloadImage(AttributeRecord request) {
		AttributeRecord result = new AttributeRecord((short) 1);
		HttpConnection connection = null;
		InputStream input = null;
		ByteArrayOutputStream buffer = null;
		ByteArrayInputStream unusedInput = null;
		OutputStream unusedOutput = null;
		try {
			String url = request.getString((short) 1);
			connection = (HttpConnection) Connector.open(url);
			if (connection.getResponseCode() == HttpConnection.HTTP_OK) {
				input = connection.openInputStream();
				buffer = new ByteArrayOutputStream();
				int n;
				while ((n = input.read()) != -1) {
					buffer.write(n);
				}
				// 1 = GIF, 2 = JPEG, 3 = other
				result.addValue(new TypedValue((short) 1, url.endsWith(".gif") ? 1 : (url.endsWith(".jpg") ? 2 : 3)));
				result.addValue(new TypedValue((short) 2, buffer.toByteArray()));
				return new AttributeRecord[]{result};
			} else {
				// Closed and nulled here so the finally block does not close it a second time.
				connection.close();
				connection = null;
				throw new Exception();
			}
		} catch (Exception ex) {
			return new AttributeRecord[]{result};
		} finally {
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (Exception ex) {
			}
			try {
				if (input != null) {
					input.close();
				}
			} catch (Exception ex) {
			}
			try {
				if (buffer != null) {
					buffer.close();
				}
			} catch (Exception ex) {
			}
			try {
				if (unusedInput != null) {
					unusedInput.close();
				}
			} catch (Exception ex) {
			}
			try {
				if (unusedOutput != null) {
					unusedOutput.close();
				}
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Drops every '\r' and stops at '\n'. For example, "ab\r\n" gives "ab", an empty line gives
	 * "", and end of input with nothing read gives null. A last line without '\n' is still
	 * returned. A read error ends the line without any notice.
	 */
	public String readLine(InputStreamReader reader) {
		StringBuffer buffer = new StringBuffer();
		int n = -1;
		try {
			while ((n = reader.read()) != -1) {
				if ((char) n != '\n') {
					if ((char) n != '\r') {
						buffer.append((char) n);
					}
				} else {
					break;
				}
			}
		} catch (Exception e) {
		}
		if (buffer.length() != 0) {
			return buffer.toString();
		}
		if (n == -1) {
			return null;
		}
		return "";
	}

	// Splits HTML into text runs and tags, one tag per element
	public Vector tokenizeHtml(InputStreamReader reader) {
		// Lines are trimmed and blank ones skipped, and text carried over a line break is joined
		// with one space. Each '<' ends the current text token and starts a pending tag, and each
		// '>' closes that tag into a token. For example, the lines "a <b" and "c>d" give "a ", "<b
		// c>" and finally "d".
		Vector tokens = new Vector();
		String pending = "";
		String line;
		while ((line = readLine(reader)) != null) {
			line = line.trim();
			if (line.length() != 0) {
				if (pending.length() > 0) {
					pending = new StringBuffer(String.valueOf(pending)).append(" ").toString();
				}
				while (true) {
					int n;
					if ((n = line.indexOf("<")) != -1) {
						String token = new StringBuffer(String.valueOf(pending)).append(line.substring(0, n)).toString();
						if (token.length() > 0) {
							tokens.addElement(token);
						}
						pending = "<";
						line = line.substring(n + 1);
					}
					if ((n = line.indexOf(">")) != -1) {
						String token = new StringBuffer(String.valueOf(pending)).append(line.substring(0, n + 1)).toString();
						if (token.length() > 0) {
							tokens.addElement(token);
						}
						pending = "";
						line = line.substring(n + 1);
					}
					// Each pass handles at most one '<' and then one '>', so a line such as
					// "<a><b>" takes two passes.
					if (line.indexOf("<") == -1 && line.indexOf(">") == -1) {
						break;
					}
				}
				// Text left after the last bracket stays pending for the next line, or becomes the
				// final token.
				pending = new StringBuffer(String.valueOf(pending)).append(line).toString();
			}
		}
		if (pending.length() > 0) {
			tokens.addElement(pending);
		}
		return tokens;
	}

	/**
	 * Puts the static state back as it was before the MIDlet ran.
	 */
	public static void cleanup() {
		// Only the four static fields are reset; the instance streams and the running thread are
		// left as they are.
		BASE_URL = "http://gateway.example/";
		gatewayHost = "gateway.example";
		gatewayPort = "25";
		sessionId = null;
	}
}
