// Stand-in for the Oracle JDBC driver's STRUCT (a database object value), which cannot be had here.
package oracle.sql;

/**
 * Stand-in: a database object value as the Oracle driver returns it. Only the type is used.
 */
public class STRUCT {
}
