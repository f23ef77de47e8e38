package cat.sql;

/**
 * A database link, as DBLink is one.
 */
public interface DB {
}
