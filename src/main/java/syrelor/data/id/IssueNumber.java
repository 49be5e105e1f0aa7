package syrelor.data.id;

/**
 * Issue number value
 */
public class IssueNumber extends SequenceNumber {
    /**
     * Constructor
     * @param number issue number value
     */
    public IssueNumber(int number) {
        // All numbering behaviour comes from SequenceNumber; this type only marks the value as an
        // issue number.
        super(number);
    }
}
