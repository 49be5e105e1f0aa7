package syrelor.client.view;

import syrelor.util.GlobalHotKey;

import java.util.HashMap;
import java.util.Map;

/**
 * This is the class for talking to the operating system about hot keys. This object is built on
 * GlobalHotKey.
 *
 */
public class LinuxSystemHotKeys extends SystemHotKeys
{
    /** This map allows us to fetch the hotkey, based on the id. */
    private Map<Integer, SystemHotKey> hotKeyList;
    
    /** This is the global hot key object that accepts keystroke events. */
    private GlobalHotKey globalHotKey;
    
    /**
     * @return True if this system hotkey library is supported on the current system.
     */
    public static boolean isSupported()
    {
        // This is static, so callers can check support before constructing, which calls
        // GlobalHotKey.getInstance().
        return GlobalHotKey.isAvailable();
    }
    
    /**
     * This global hotkey listener is put between the global hot key code and the SystemHotKey
     * map. If we get a hit on any of the installed hotkeys, the index of the key pressed is used
     * to look up the matching SystemHotKey, which then fires its event.
     */
    private GlobalHotKey.GlobalHotKeyListener hotKeyListener = new GlobalHotKey.GlobalHotKeyListener()
    {
        @Override
        public void hotKeyPressed(int index)
        {
            // Every index reported here must first have been stored by registerSystemHotKey.
            hotKeyList.get(index).sendHotKeyEvent();
        }
    };
    
    /**
     * Constructs a system hot key, and initializes the system to receive messages from the OS.
     */
    public LinuxSystemHotKeys()
    {
        // Fetch the global hot key object and register the hotKeyListener object with it.
        globalHotKey = GlobalHotKey.getInstance();
        // hotKeyListener is a field initialiser, so it already exists when the constructor body
        // runs.
        globalHotKey.addGlobalHotKeyListener(hotKeyListener);
        
        // Create the hotKeyList map. This maps a returned id from the registerGlobalHotKey function
        // to a SystemHotKey object. When a hotkey fires, its id is passed back to the
        // hotKeyListener above, which finds the SystemHotKey object responsible for that hotkey,
        // by id, and causes it to send a hotkey event.
        hotKeyList = new HashMap<Integer, SystemHotKey>();
    }
    
    /**
     * Registers a system hotkey with the operating system, and returns a hotkey component containing
     * the event to fire.
     *
     * @param keyChar - The key to listen for.
     * @param ctrl - The control key should be down.
     * @param alt - The alt key should also be down.
     * @param shift - The shift key should also be down.
     * @param windows - The Windows (or Command, or Meta) key should also be down.
     * @return The hot key object that we will send to event listeners, including our own.
     */
    @Override
    public SystemHotKey registerSystemHotKey(char keyChar, boolean ctrl, boolean alt, boolean shift, boolean windows)
    {
        SystemHotKey hotKey = new SystemHotKey();
        // The windows flag is not passed through on its own. Setting it turns on both ctrl and
        // alt, and the last modifier argument is always false. For example, windows=true with
        // shift gives Ctrl+Alt+Shift+key.
        int index = globalHotKey.registerGlobalHotKey(keyChar, ctrl || windows, alt || windows, shift, false);
        // Keyed by the index GlobalHotKey returns, which is what hotKeyPressed uses for lookup. If
        // an index is returned again, this hot key replaces the earlier one.
        hotKeyList.put(index, hotKey);
        return hotKey;
    }
    
    /**
     * Does nothing. We keep our hot keys active while the program is running.
     */
    @Override
    public void close()
    {
    }
}
