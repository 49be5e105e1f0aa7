package syrelor.data.access;

/**
 * SyreLor simple tasks and issue tracking program.
 * <p/>
 * The key a tracker model is registered under in a server, sent by clients to choose it.
 */
public class ModelKey {
    private final String key;

    /**
     * Constructor
     * @param key the key string (may be null)
     */
    public ModelKey(String key) {
        this.key = key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ModelKey && (key == null ? ((ModelKey) o).key == null : key.equals(((ModelKey) o).key));
    }

    @Override
    public int hashCode() {
        return key == null ? 0 : key.hashCode();
    }

    @Override
    public String toString() {
        return key;
    }
}
