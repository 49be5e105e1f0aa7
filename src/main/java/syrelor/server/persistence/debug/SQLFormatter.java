package syrelor.server.persistence.debug;

/**
 * SyreLor simple tasks and issue tracking program.
 * Formats a value bound to a statement parameter as it would be written in SQL.
 */
public interface SQLFormatter {
    public String format(Object value);
}
