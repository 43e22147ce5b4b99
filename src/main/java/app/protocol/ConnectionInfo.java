/*
 * Holds one contact endpoint's presence flags, network address, port and alias as public fields;
 * the four-argument constructor leaves busy at its default false.
 */
package app.protocol;

public class ConnectionInfo
{

	public boolean online;
	public boolean busy;
	public String address;
	public int port;
	public String alias;

	public ConnectionInfo( boolean online, String address, int port, String alias )
	{
		this.online = online;
		this.address = address;
		this.port = port;
		this.alias = alias;
	}

	public ConnectionInfo( boolean online, boolean busy, String address, int port, String alias )
	{
		this.online = online;
		this.address = address;
		this.port = port;
		this.alias = alias;
		this.busy = busy;
	}

}
