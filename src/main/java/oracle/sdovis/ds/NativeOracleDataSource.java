package oracle.sdovis.ds;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Objects;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * An Oracle database reached through the Oracle JDBC driver (on the class path at run time): by
 * host, port and SID, by a TNS name, or by a custom thin connect string. Connections are opened
 * when asked for, at most maxConn at a time; a caller waits up to the DSManager connection wait
 * timeout for a free one.
 */
public class NativeOracleDataSource extends AbstractDBDataSource {
    private final String host, port, sid, user, passwd, mode;
    private final String url;
    private final Semaphore slots;

    public NativeOracleDataSource(String name, String tnsName, String host, String port, String sid,
                                  String user, String passwd, String mode, int maxConn) {
        super(name);
        this.host = host;
        this.port = port;
        this.sid = sid;
        this.user = user;
        this.passwd = passwd;
        this.mode = mode == null ? "thin" : mode;
        this.url = "jdbc:oracle:" + this.mode + ":@" + (tnsName != null ? tnsName : host + ":" + port + ":" + sid);
        this.slots = new Semaphore(maxConn > 0 ? maxConn : Integer.MAX_VALUE);
    }

    /** customString is a thin connect string, with or without its "jdbc:oracle:thin:@" head. */
    public NativeOracleDataSource(String name, String customString, String user, String passwd, int maxConn) {
        this(name, customString.startsWith("jdbc:") ? customString.substring(customString.indexOf('@') + 1) : customString,
             null, null, null, user, passwd, "thin", maxConn);
    }

    /** True when this source was registered with these host, port, SID, user, password and mode. */
    public boolean matches(String host, String port, String sid, String user, String passwd, String mode) {
        return this.host != null && this.host.equalsIgnoreCase(host) && Objects.equals(this.port, port)
            && this.sid.equalsIgnoreCase(sid) && this.user.equalsIgnoreCase(user)
            && Objects.equals(this.passwd, passwd) && this.mode.equalsIgnoreCase(mode == null ? "thin" : mode);
    }

    /** Null when no connection got free within the wait timeout. */
    protected Connection connect() throws SQLException {
        try {
            if (!this.slots.tryAcquire(DSManager.getConnectionWaitTimeout(), TimeUnit.SECONDS))
                return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
        try {
            return DriverManager.getConnection(this.url, this.user, this.passwd);
        } catch (SQLException | RuntimeException e) {
            this.slots.release();
            throw e;
        }
    }

    public void closeConnection(Connection conn) throws SQLException {
        try {
            conn.close();
        } finally {
            this.slots.release();
        }
    }
}
