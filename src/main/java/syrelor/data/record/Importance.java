package syrelor.data.record;

import syrelor.util.CommonImage;
import syrelor.util.CommonString;

/**
 * Importance enumeration
 */
public enum Importance {
    // Relative Importance level, String, Image
    HIGHEST (5, CommonString.IMPORTANCE_HIGHEST, CommonImage.IMPORTANCE_HIGHEST),
    HIGH ( 4, CommonString.IMPORTANCE_HIGH, CommonImage.IMPORTANCE_HIGH),
    NORMAL (3, CommonString.IMPORTANCE_NORMAL, CommonImage.IMPORTANCE_NORMAL),
    LOW (2, CommonString.IMPORTANCE_LOW, CommonImage.IMPORTANCE_LOW),
    LOWEST (1, CommonString.IMPORTANCE_LOWEST, CommonImage.IMPORTANCE_LOWEST);

    /**
     * Holds the level from 5 (HIGHEST) down to 1 (LOWEST). Compare with intValue, because
     * ordinal() runs the other way: HIGHEST is 0.
     */
    private int priority;
    private CommonString string;
    private CommonImage image;
    
    /**
     * Constructor
     * @param priority the priority in an integer number (for comparison)
     * @param string the localized importance string
     * @param image the priority image
     */
    Importance(int priority, CommonString string, CommonImage image) {
        this.priority= priority;
        this.string = string;
        this.image = image;
    }

    /**
     * Get the importance string
     * @return the importance string
     */
    public CommonString string() {
        return this.string;
    }

    /**
     * Get the importance image
     * @return the importance image
     */
    public CommonImage image() {
        return this.image;
    }
    
    /**
     * Get the integer (for comparison)
     * @return the integer value
     */
    public int intValue() {
        return this.priority;
    }

    /**
     * Get the string
     * @return the string
     */
    @Override
    public String toString() {
        // Returns localized display text, which is not suitable as a stored key. Use intValue with
        // lookupImportance.
        return this.string().text();
    }
    
    /**
     * Find the importance represented by the value given
     * @param priority the importance to look for
     * @return the importance (or null if not found)
     */
    public static Importance lookupImportance(int priority) {
        // Returns null for any value outside 1 to 5, so callers must handle null.
        if (priority == LOWEST.priority) { return LOWEST; }
        else if (priority == LOW.priority) { return LOW; }
        else if (priority == NORMAL.priority) { return NORMAL; }
        else if (priority == HIGH.priority) { return HIGH; }
        else if (priority == HIGHEST.priority) { return HIGHEST; }
        else { return null; }
    }
}
