package oracle.sdovis.ds;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * A connection pool that the servlet container binds in JNDI (e.g. jetty-env.xml); it is looked up
 * by its JNDI name when the first connection is asked for. A name without a "java:" head is taken
 * under java:comp/env/.
 */
public class ContainerDataSource extends AbstractDBDataSource {
    private final String jndiLocation;
    private volatile DataSource pool;

    public ContainerDataSource(String name, String jndiLocation) {
        super(name);
        this.jndiLocation = jndiLocation.startsWith("java:") ? jndiLocation : "java:comp/env/" + jndiLocation;
    }

    protected Connection connect() throws SQLException {
        if (this.pool == null) {
            try {
                this.pool = (DataSource)new InitialContext().lookup(this.jndiLocation);
            } catch (NamingException | ClassCastException e) {
                throw new SQLException("no JDBC data source bound at " + this.jndiLocation, e);
            }
        }
        return this.pool.getConnection();
    }
}
