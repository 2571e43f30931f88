package oracle.sdovis.ds;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.mapviewer.share.util.LogFactory;

/**
 * A JavaDB (Derby) database run inside this process. javaDBMode "embedded" (the default) keeps
 * the database in the folder dbName, "memory" keeps it in memory under that name; either is
 * created when missing, and a database without the styles table gets the schema in
 * javadb-schema.sql (styles table and SRS rows).
 */
public class JavaDBDataSource extends AbstractDBDataSource {
    private static final Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);
    private final String url;
    private final String user;
    private final String passwd;
    private volatile boolean schemaChecked = false;

    public JavaDBDataSource(String name, String dbName, String user, String passwd, String javaDBMode) {
        super(name);
        if (javaDBMode == null || javaDBMode.equalsIgnoreCase("embedded"))
            this.url = "jdbc:derby:" + dbName;
        else if (javaDBMode.equalsIgnoreCase("memory"))
            this.url = "jdbc:derby:memory:" + dbName;
        else
            throw new IllegalArgumentException("unknown JavaDB mode " + javaDBMode + " (embedded or memory).");
        this.user = user;
        this.passwd = passwd;
    }

    protected Connection connect() throws SQLException {
        Connection conn = DriverManager.getConnection(this.url + ";create=true", this.user, this.passwd);
        if (!this.schemaChecked) {
            synchronized (this) {
                try {
                    if (!this.schemaChecked)
                        createSchema(conn);
                } catch (SQLException e) {
                    conn.close();
                    throw e;
                }
                this.schemaChecked = true;
            }
        }
        return conn;
    }

    /** Runs javadb-schema.sql when the database has no styles table yet. */
    private void createSchema(Connection conn) throws SQLException {
        try (Statement st = conn.createStatement()) {
            if (conn.getMetaData().getTables(null, conn.getSchema(), "USER_SDO_STYLES", null).next())
                return;
            String sql;
            try (InputStream in = JavaDBDataSource.class.getResourceAsStream("javadb-schema.sql")) {
                sql = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new SQLException("cannot read javadb-schema.sql", e);
            }
            for (String stmt : sql.replaceAll("(?m)^--.*$", "").split(";"))
                if (!stmt.isBlank())
                    st.execute(stmt.trim());
            log.info("[datasource:" + getName() + "] created the JavaDB schema.");
        }
    }

    /** Also shuts the database down (its data stay). */
    public void close() {
        super.close();
        try {
            DriverManager.getConnection(this.url + ";shutdown=true", this.user, this.passwd).close();
        } catch (SQLException e) {
            // Derby reports a clean shutdown of one database as SQLState 08006
            if (!"08006".equals(e.getSQLState()))
                log.log(Level.WARNING, "[datasource:" + getName() + "] " + e.getMessage(), e);
        }
    }
}
