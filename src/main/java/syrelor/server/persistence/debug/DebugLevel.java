package syrelor.server.persistence.debug;

/**
 * SyreLor simple tasks and issue tracking program.
 * Whether a statement prints its SQL with the bound values before it runs.
 */
public enum DebugLevel {
    OFF,
    ON
}
