/*
 * Holds one JDBC connection taken from a DataSource for the object's whole lifetime and hands out
 * prepared statements cached by their SQL text, so preparing the same SQL twice returns the same
 * statement. The execute methods run those statements and print the SQL of debuggable ones. Result
 * sets from executeQuery and every statement created are tracked so dispose can close them and
 * then the connection. cleanup releases a single statement or result set early and drops it from
 * the cache, so the next prepare of that SQL builds a new one.
 */
package syrelor.server.persistence;

import syrelor.server.persistence.debug.DebugLevel;
import syrelor.server.persistence.debug.DebuggableStatement;
import syrelor.server.persistence.debug.DefaultSqlFormatter;
import syrelor.server.persistence.debug.SQLFormatter;
import syrelor.server.persistence.debug.StatementFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.impl.LogFactoryImpl;

public class DatabaseResourceProvider {
    private Log log = LogFactoryImpl.getLog(getClass());
    private Connection connection = null;
    /**
     * Maps SQL text to its statement. prepareStatement and prepareDebuggableStatement share this
     * map, so whichever call first prepares a given SQL decides whether that statement is
     * debuggable.
     */
    private Map<String, PreparedStatement> mappedPreparedStatements = new HashMap<String, PreparedStatement>();
    /**
     * Every statement created here, kept so dispose can close it; cleanup removes entries.
     */
    private ArrayList<PreparedStatement> preparedStatements = new ArrayList<PreparedStatement>();
    /**
     * Only result sets returned by executeQuery are kept here; executeNumberQuery closes its own
     * and never adds them.
     */
    private ArrayList<ResultSet> resultSets = new ArrayList<ResultSet>();
    private SQLFormatter formatter = new DefaultSqlFormatter();

    public DatabaseResourceProvider(DataSource dataSource) {
        try {
            connection = dataSource.getConnection();
        } catch (SQLException ex) {
            // A failure to get a connection is rethrown unchecked, so the constructor declares no
            // SQLException.
            throw new RuntimeException(ex);
        }
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException {
        // A cache hit returns the same statement, still holding whatever parameters were last
        // bound on it.
        PreparedStatement statement = mappedPreparedStatements.get(sql);
        if (statement == null) {
            statement = StatementFactory.getStatement(connection, sql);
            preparedStatements.add(statement);
            mappedPreparedStatements.put(sql, statement);
        }
        return statement;
    }

    public PreparedStatement prepareDebuggableStatement(String sql) throws SQLException {
        PreparedStatement statement = mappedPreparedStatements.get(sql);
        if (statement == null) {
            statement = StatementFactory.getStatement(connection, sql, DebugLevel.ON);
            preparedStatements.add(statement);
            mappedPreparedStatements.put(sql, statement);
        }
        return statement;
    }

    public ResultSet executeQuery(PreparedStatement statement) throws SQLException {
        if (statement instanceof DebuggableStatement) {
            System.out.println(((DebuggableStatement) statement).toString());
        }
        ResultSet resultSet = statement.executeQuery();
        resultSets.add(resultSet);
        return resultSet;
    }

    public Number executeNumberQuery(PreparedStatement statement) throws SQLException {
        Number result = null;
        if (statement instanceof DebuggableStatement) {
            System.out.println(((DebuggableStatement) statement).toString());
        }
        ResultSet resultSet = statement.executeQuery();
        // Reads only column 1 of the first row. It returns null when there are no rows or when
        // that value is not a Number, which includes SQL NULL.
        if (resultSet.next()) {
            if (resultSet.getObject(1) instanceof Number) {
                result = (Number)resultSet.getObject(1);
            }
        }
        resultSet.close();
        return result;
    }

    public ResultSet executeQuery(String statement) throws SQLException {
        return executeQuery(prepareStatement(statement));
    }

    public Number executeNumberQuery(String statement) throws SQLException {
        return executeNumberQuery(prepareStatement(statement));
    }

    public Number executeNumberQuery(String statement, Object... parameters) throws SQLException {
        PreparedStatement preparedStatement = prepareStatement(statement);
        // Binds parameters in order to 1-based indexes: ("a", 5) sets index 1 to "a" and index 2
        // to 5. The statement stays cached with these bindings.
        for (int i=0; i<parameters.length; i++) {
            preparedStatement.setObject(i+1, parameters[i]);
        }
        return executeNumberQuery(preparedStatement);
    }

    public int executeUpdate(String statement) throws SQLException {
        PreparedStatement preparedStatement = prepareStatement(statement);
        // The second prepareStatement call hits the cache and returns the same statement as above,
        // which cleanup then closes and evicts. If the update throws, the statement stays cached
        // until dispose.
        int count = executeUpdate(prepareStatement(statement));
        cleanup(preparedStatement);
        return count;
    }

    /**
     * Returns 0 both on SQLException and when no rows changed. The statement is neither printed
     * nor cleaned up, so it stays cached.
     */
    public int executeUpdateIgnoreErrors(String statement) {
        try {
            return prepareStatement(statement).executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public int executeUpdate(PreparedStatement statement) throws SQLException {
        if (statement instanceof DebuggableStatement) {
            System.out.println(((DebuggableStatement) statement).toString());
        }
        return statement.executeUpdate();
    }

    public int executeUpdateReport(PreparedStatement statement) throws SQLException {
        int count = statement.executeUpdate();
        log.info("Updated " + count + " rows.");
        return count;
    }

    /**
     * Unlike the String form of executeUpdate, no debuggable SQL is printed; the statement is
     * evicted and the row count is logged together with the SQL text.
     */
    public int executeUpdateReport(String statement) throws SQLException {
        PreparedStatement preparedStatement = prepareStatement(statement);
        int count = preparedStatement.executeUpdate();
        cleanup(preparedStatement);
        log.info("Updated " + count + " rows: " + statement);
        return count;
    }

    public void cleanup(ResultSet resultSet) throws SQLException {
        if (resultSet != null) {
            resultSets.remove(resultSet);
            resultSet.close();
        }
    }

    /**
     * Finds the cache key by identity with a linear scan of the map. A statement that was not made
     * here is still closed, but nothing is evicted.
     */
    public void cleanup(PreparedStatement statement) throws SQLException {
        if (statement != null) {
            String sql = null;
            for (Map.Entry<String, PreparedStatement> entry : mappedPreparedStatements.entrySet()) {
                if (entry.getValue() == statement) {
                    sql = entry.getKey();
                    break;
                }
            }
            if (sql != null) {
                mappedPreparedStatements.remove(sql);
            }
            preparedStatements.remove(statement);
            statement.close();
        }
    }

    /**
     * Closes result sets first, then statements, then the connection. A failed close is logged and
     * the remaining closes still run.
     */
    public void dispose() {
        for (ResultSet resultSet : resultSets) {
            try { resultSet.close(); } catch (SQLException e) { log.error("Problem disposing of result sets.", e); }
        }
        resultSets.clear();
        for (PreparedStatement preparedStatement : preparedStatements) {
            try { preparedStatement.close(); } catch (SQLException e) { log.error("Problem disposing of prepared statements.", e); }
        }
        preparedStatements.clear();
        try { connection.close(); } catch (SQLException e) { log.error("Problem closing the connection.", e); }
    }


}
