/*
 * Stand-in for the Oracle JDBC driver's OracleResultSet, which may not be fetched here.
 * Only what the project uses: a ResultSet that an Oracle statement returns.
 */
package oracle.jdbc;

import java.sql.ResultSet;

public interface OracleResultSet extends ResultSet {
}
