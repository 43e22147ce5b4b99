/*
 * Holds one connection's login details, online and pending flags, host and port, and user name, as
 * public fields with no behaviour.
 */
package app.ui;

public class LoginInfo {
    public boolean online;
    public boolean pending;
    public String host;
    public String user;
    public int port;
        
    /**
     * This constructor leaves pending at its default, false.
     */
    public LoginInfo(boolean online,String host,int port,String user) {
        this.online=online;
        this.host=host;
        this.port=port;
        this.user=user;
    }
        
    public LoginInfo(boolean online,boolean pending,String host,int port,String user) {
        this.online=online;
        this.host=host;
        this.port=port;
        this.user=user;
        this.pending=pending;
    }  
}
