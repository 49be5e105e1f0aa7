/*
 * Picks one hot-key implementation on first use, checking Windows support, then Linux, then
 * falling back to NoSystemHotKeys, and caches it statically so later calls return the same
 * instance.
 */
package syrelor.client.view;

public abstract class SystemHotKeys {
    private static SystemHotKeys hotKeys;

    public static SystemHotKeys getInstance() {
        if (hotKeys == null) {
            if (WindowsSystemHotKeys.isSupported()) {
                hotKeys = new WindowsSystemHotKeys();
            } else if (LinuxSystemHotKeys.isSupported()) {
                hotKeys = new LinuxSystemHotKeys();
            } else {
                hotKeys = new NoSystemHotKeys();
            }
        }

        return hotKeys;
    }

    public abstract SystemHotKey registerSystemHotKey(char key, boolean control, boolean alt, boolean shift, boolean windows);

    public abstract void close();
}
