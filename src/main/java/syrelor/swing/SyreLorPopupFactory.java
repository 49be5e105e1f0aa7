/*
 * Returns a new default Swing PopupFactory on every call.
 */
package syrelor.swing;

import javax.swing.PopupFactory;

public final class SyreLorPopupFactory
{
    public static PopupFactory getPopupFactory() {
        return new PopupFactory();
    }
}
