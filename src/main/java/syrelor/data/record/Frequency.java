package syrelor.data.record;

import syrelor.util.CommonImage;
import syrelor.util.CommonString;

/**
 * Frequency enumeration
 */
public enum Frequency {
    // Frequency level, String, Image
    CONSTANT (5, CommonString.FREQUENCY_CONSTANT, CommonImage.FREQUENCY_CONSTANT),
    FREQUENT (4, CommonString.FREQUENCY_FREQUENT, CommonImage.FREQUENCY_FREQUENT),
    SOMETIMES (3, CommonString.FREQUENCY_SOMETIMES, CommonImage.FREQUENCY_SOMETIMES),
    INFREQUENT (2, CommonString.FREQUENCY_INFREQUENT, CommonImage.FREQUENCY_INFREQUENT),
    RARE (1, CommonString.FREQUENCY_RARE, CommonImage.FREQUENCY_RARE);

    /**
     * Levels run from 5 (CONSTANT) down to 1 (RARE). Compare with intValue, not ordinal(), which
     * runs the other way: CONSTANT is 0 and RARE is 4.
     */
    private int frequency;
    private CommonString string;
    private CommonImage image;
    
    /**
     * Constructor
     * @param frequency the frequency in an integer number (for comparison)
     * @param string the localized frequency string
     * @param image the image 
     */
    Frequency(int frequency, CommonString string, CommonImage image) {
        this.frequency = frequency;
        this.string = string;
        this.image = image;
    }

    /**
     * Get the frequency string
     * @return the frequency string
     */
    public CommonString string() {
        return this.string;
    }

    /**
     * Get the frequency image
     * @return the frequency image
     */
    public CommonImage image() {
        return this.image;
    }
    
    /**
     * Get the frequency integer (for comparison)
     * @return the frequency integer
     */
    public int intValue() {
        return this.frequency;
    }

    /**
     * Get the frequency string
     * @return the frequency string
     */
    @Override
    public String toString() {
        // Returns localized display text, which is not suitable as a stored key. Store intValue
        // instead and read it back with lookupFrequency.
        return this.string().text();
    }
    
    /**
     * Find the frequency represented by the value given
     * @param frequency the frequency to look for
     * @return the frequency (or null if not found)
     */
    public static Frequency lookupFrequency(int frequency) {
        // Returns null for any value outside 1 to 5, for example 0 or 6, so callers must handle
        // null.
        if (frequency == CONSTANT.frequency) { return CONSTANT; }
        else if (frequency == FREQUENT.frequency) { return FREQUENT; }
        else if (frequency == SOMETIMES.frequency) { return SOMETIMES; }
        else if (frequency == INFREQUENT.frequency) { return INFREQUENT; }
        else if (frequency == RARE.frequency) { return RARE; }
        else { return null; }
    }
}
