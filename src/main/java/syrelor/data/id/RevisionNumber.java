package syrelor.data.id;

/**
 * Revision number value
 */
public class RevisionNumber extends SequenceNumber {
    /**
     * Constructor
     * @param number revision number value
     */
    public RevisionNumber(int number) {
        // All numbering behaviour comes from SequenceNumber; this type only marks the value as a
        // revision number.
        super(number);
    }
}
