package syrelor.data.id;

/**
 * SyreLor simple tasks and issue tracking program.
 * <p/>
 * A number of a sequence (record IDs, issue numbers, revisions), compared by value.
 */
public class SequenceNumber implements Comparable<SequenceNumber> {
    private final int number;

    /**
     * Constructor
     * @param number the sequence number value
     */
    public SequenceNumber(int number) {
        this.number = number;
    }

    /**
     * Get the sequence number value
     * @return the number
     */
    public int getNumber() {
        return number;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((SequenceNumber) o).number == number;
    }

    @Override
    public int hashCode() {
        return number;
    }

    public int compareTo(SequenceNumber other) {
        return Integer.compare(number, other.number);
    }

    @Override
    public String toString() {
        return Integer.toString(number);
    }
}
