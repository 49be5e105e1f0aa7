package syrelor.util;

/**
 * This Enumeration differentiates the action that's being performed upon display of a window.
 * 
 */
public enum ActionType{
	/**
	 * These carry no fields; only the constant itself distinguishes actions.
	 */
	OPEN, ENTER, CHANGE, LOGIN, SETTINGS, CANCEL 
}
