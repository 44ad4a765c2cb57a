/*
 * Login settings for the XMPP account: server host, port and service name, user name and password,
 * and the auto-login, remember and first-start flags. The class has only setters, so nothing in it
 * reads these values back.
 */
package db.ghapp.Model;

//用户登陆配置信息
public class LoginConfig {
    private String xmppHost;
    /**
     * Port number; 5222 is the default that MyXmppConnection uses when none is saved.
     */
    private int xmppPort;
    private String username;
    private String password;
    private String xmppServiceName;
    private boolean autoLogin;
    private boolean remember;
    private boolean firstStart;

    public void setXmppHost(String xmppHost) {
        this.xmppHost = xmppHost;
    }

    public void setXmppPort(int xmppPort) {
        this.xmppPort = xmppPort;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setXmppServiceName(String xmppServiceName) {
        this.xmppServiceName = xmppServiceName;
    }

    public void setAutoLogin(boolean autoLogin) {
        this.autoLogin = autoLogin;
    }

    public void setRemember(boolean remember) {
        this.remember = remember;
    }

    public void setFirstStart(boolean firstStart) {
        this.firstStart = firstStart;
    }
}
