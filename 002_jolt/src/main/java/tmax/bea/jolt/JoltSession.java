/*
 * Wraps one WebtConnection as a Jolt session. It either adopts a connection that is already open
 * or opens a new one to the host and port parsed from JoltSessionAttributes, then applies their TP
 * timeout. endSession closes the connection and isAlive asks it for its state. getWebtConnection
 * hands it to classes in the package such as JoltTransaction, which run their work over this same
 * connection.
 */
package tmax.bea.jolt;

import tmax.webt.WebtConnection;
import tmax.webt.WebtException;
import tmax.webt.util.TmaxAddress;

public class JoltSession extends Session
{
    private WebtConnection connection = null;

    public JoltSession(WebtConnection conn)
    {
        connection = conn;
    }

    public JoltSession(JoltSessionAttributes attr, String userName, String userRole, String userPassword, String appPassword)
                throws SessionException
    {
        TmaxAddress address = attr.getTmaxAddress();

        try {
            // A failed connect is rethrown as SessionException carrying the TP error code and
            // message of the WebtException.
            connection = new WebtConnection(address.getHostAddress(), address.getHostPort());
        } catch ( WebtException e ) {
            throw new SessionException(e.getTPError(), null, e.getMessage(), e);
        }
        // The timeout is RECVTIMEOUT, 120 unless changed.
        connection.setTPtimeout(attr.getTPTimeout());
    }

    public void endSession() throws SessionException
    {
        try {
            connection.close();
        } catch( IllegalArgumentException e ) {
            throw new SessionException(e.getMessage(), e);
        }
    }

    public JoltRepository getRepository() {
        return null;
    }

    public boolean isAlive()
    {
        return connection.isAlive();
    }

    public void onDisconnect()
    {
    }

    public void onReply(JoltReply joltreply)
    {
    }

    WebtConnection getWebtConnection()
    {
        return connection;
    }
}
