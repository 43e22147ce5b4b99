/*
 * Plain holder for an account's title, numeric kind, address and two boolean switches, all public
 * and set straight from the constructor arguments. The four-argument constructor leaves flagged at
 * false.
 */
package app.network;

public class Account {
	public boolean visible;
	public boolean flagged;
	public String title;
	public int kind;
	public String address;
	
	public Account(boolean visible, String title, int kind, String address) {
		this.visible = visible;
		this.title = title;
		this.kind = kind;
		this.address = address;
	}
	
	public Account(boolean visible, boolean flagged, String title, int kind, String address) {
		this.visible = visible;
		this.title = title;
		this.kind = kind;
		this.address = address;
		this.flagged = flagged;
	}
}
