/*
 * Hands out prepared statements from a connection, either as returned or wrapped in a dynamic
 * proxy that records each value set on a parameter index, so that toString shows the SQL with
 * those values in place. The wrapped statement still does the work: each call, including the
 * recorded setters, is passed on to it.
 */
package syrelor.server.persistence.debug;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.TreeMap;

/**
 * SyreLor simple tasks and issue tracking program.
 * Prepares plain statements, or debuggable ones that remember their bound values.
 */
public class StatementFactory {
    /**
     * Debug level used by the two-argument getStatement; it starts OFF.
     */
    private static DebugLevel defaultDebug = DebugLevel.OFF;
    private static SQLFormatter formatter = new DefaultSqlFormatter();

    public static PreparedStatement getStatement(Connection connection, String sql) throws SQLException {
        return getStatement(connection, sql, defaultDebug);
    }

    public static PreparedStatement getStatement(Connection connection, String sql, DebugLevel debug) throws SQLException {
        final PreparedStatement statement = connection.prepareStatement(sql);
        if (debug != DebugLevel.ON) {
            return statement;
        }
        final String query = sql;
        // Keyed by parameter index; the TreeMap keeps indexes ordered, and a second set on the
        // same index overwrites the first.
        final Map<Integer, Object> values = new TreeMap<Integer, Object>();
        return (PreparedStatement) Proxy.newProxyInstance(DebuggableStatement.class.getClassLoader(),
            new Class[] { DebuggableStatement.class }, (proxy, method, args) -> {
                String name = method.getName();
                if (name.equals("toString") && args == null) {
                    return withValues(query, values);
                } else if (name.equals("equals") && args.length == 1) {
                    return proxy == args[0];
                } else if (name.equals("hashCode") && args == null) {
                    return System.identityHashCode(proxy);
                } else if (name.startsWith("set") && args != null && args.length >= 2 && args[0] instanceof Integer) {
                    values.put((Integer) args[0], name.equals("setNull") ? null : args[1]);
                } else if (name.equals("clearParameters")) {
                    values.clear();
                }
                try {
                    return method.invoke(statement, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            });
    }

    /** Put the bound values in place of the '?' parameters outside of quoted text. */
    private static String withValues(String sql, Map<Integer, Object> values) {
        StringBuilder sb = new StringBuilder();
        boolean quoted = false;
        int parameter = 1;
        // A doubled quote inside text flips the flag twice, so escaped quotes keep it right. Each
        // unquoted '?' advances the index, and one with no recorded value stays '?'. Example: "a =
        // ? and b = 'x?'" with {1=5} gives "a = 5 and b = 'x?'".
        for (char c : sql.toCharArray()) {
            if (c == '\'') {
                quoted = !quoted;
            }
            if (c == '?' && !quoted) {
                sb.append(values.containsKey(parameter) ? formatter.format(values.get(parameter)) : "?");
                parameter++;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
