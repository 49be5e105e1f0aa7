package syrelor.swing;

import java.awt.Component;

import javax.swing.Popup;
import javax.swing.PopupFactory;

/**
    Popup factory that always hands out heavyweight popups.
 */
public final class HeavyWeightPopupFactory extends PopupFactory {
    public Popup getPopup(Component owner, Component contents, int x, int y) throws IllegalArgumentException {
        // Passing true asks the base factory for a heavyweight popup on every request.
        return getPopup(owner, contents, x, y, true);
    }
}
