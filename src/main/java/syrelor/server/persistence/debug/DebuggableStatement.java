package syrelor.server.persistence.debug;

import java.sql.PreparedStatement;

/**
 * SyreLor simple tasks and issue tracking program.
 * A prepared statement whose toString() gives its SQL with the bound values in place of the parameters.
 */
public interface DebuggableStatement extends PreparedStatement {
}
