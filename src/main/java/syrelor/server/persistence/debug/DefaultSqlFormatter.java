package syrelor.server.persistence.debug;

/**
 * SyreLor simple tasks and issue tracking program.
 * Writes NULL, numbers and booleans as they are, byte arrays by their size and everything else quoted.
 */
public class DefaultSqlFormatter implements SQLFormatter {
    public String format(Object value) {
        if (value == null) {
            return "NULL";
        } else if (value instanceof Number || value instanceof Boolean) {
            return value.toString();
        } else if (value instanceof byte[]) {
            return "<" + ((byte[]) value).length + " bytes>";
        }
        return "'" + value.toString().replace("'", "''") + "'";
    }
}
