/*
 * Holds user name, user password, role, application password and receive timeout for building a
 * connection.
 */
package tmax.bea.jolt.pool;

/**
 * Description:
 * UserInfo 는 Connection 생성시 필요한 userName, userPassword, AppPassword, userRole 을 갖는다.
 */
public class UserInfo 
{
    private String username;
    private String password;
    private String userrole;
    private String AppPassword;
    /**
     * Stays 0 until setRecvTimeout is called.
     */
    private int recv_timeout;

    public void setUserName(String username) {
        this.username = username;
    }

    public void setUserPassword(String passwd) {
        this.password = passwd;
    }

    public void setUserRole(String role) {
        this.userrole = role;
    }

    public void setAppPassword(String passwd) {
        this.AppPassword = passwd;
    }

    public void setRecvTimeout(int recv_timeout){
        this.recv_timeout = recv_timeout;
    }
	public String getAppPassword(){
		return AppPassword;
	}
	public String getPassword()
	{
		return password;
	}
	public int getRecv_timeout(){
		return recv_timeout;
	}
	/**
	 * Getter names differ from the setters, e.g. setUserName pairs with getUsername and
	 * setUserPassword with getPassword.
	 */
	public String getUsername(){
		return username;
	}
	public String getUserrole(){
		return userrole;
	}
}
