/*
 * Plain holder for a host, port and name with visible and primary flags; the four-argument
 * constructor leaves primary false.
 */
package app.roster;

public class Notice {
	public boolean visible = false;
	public String host = null;
	public int port = 0;
	public String name = null;
	public boolean primary = false;

	public Notice(boolean visible, String host, int port, String name) {
		this.visible = visible;
		this.host = host;
		this.port = port;
		this.name = name;
	}

	public Notice(boolean visible, boolean primary, String host, int port, String name) {
		this.visible = visible;
		this.host = host;
		this.port = port;
		this.name = name;
		this.primary = primary;
	}
}
