/*
 * Registers system-wide hot keys on Windows through the JIntellitype library, giving each
 * registration a numeric identifier and mapping callbacks back to the SystemHotKey that owns it.
 * Identifiers are list positions plus one, so the list may only grow while hot keys are active.
 */
package syrelor.client.view;

import com.melloware.jintellitype.HotkeyListener;
import com.melloware.jintellitype.JIntellitype;

import java.util.ArrayList;
import java.util.List;

public class WindowsSystemHotKeys extends SystemHotKeys {
	
	public static boolean isSupported() {
		return JIntellitype.isJIntellitypeSupported();
	}
	
	private List<SystemHotKey> hotKeyList;
	private JIntellitype windowsHotKeys;
	
	private HotkeyListener hotKeyListener = new HotkeyListener() {
		public void onHotKey(int index) {
			hotKeyList.get(index-1).sendHotKeyEvent();
		}
	};
	
	public WindowsSystemHotKeys() {
		windowsHotKeys = JIntellitype.getInstance();
		windowsHotKeys.addHotKeyListener(hotKeyListener);
		hotKeyList = new ArrayList<SystemHotKey>();
	}

	@Override public SystemHotKey registerSystemHotKey(char keyChar, boolean ctrl, boolean alt, boolean shift, boolean windows) {
		SystemHotKey hotKey = new SystemHotKey();
		// Identifiers start at 1: the first key gets 1 and sits at position 0, which onHotKey's
		// index-1 undoes.
		int index = hotKeyList.size()+1;
		hotKeyList.add(hotKey);
		windowsHotKeys.registerHotKey(index, (ctrl ? JIntellitype.MOD_CONTROL : 0) +(alt ? JIntellitype.MOD_ALT : 0)+(shift ? JIntellitype.MOD_SHIFT : 0)+(windows ? JIntellitype.MOD_WIN : 0), keyChar);
		return hotKey;
	}
	
	@Override public void close() {
		windowsHotKeys.removeHotKeyListener(hotKeyListener);
			windowsHotKeys.cleanUp();		
	}
}
