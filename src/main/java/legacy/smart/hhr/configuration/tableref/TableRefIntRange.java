/*
 * Adds an integer min..max pair, both starting at 0, to a TableRef.
 */
package legacy.smart.hhr.configuration.tableref;

/**
 * Decimal range min..max from an integerRangeTable.
 */
public class TableRefIntRange extends TableRef {

    private int min;
    private int max;

    public String toString() {
        // Appends the range to the base text; min 1 and max 99 add " 1..99".
        return super.toString() + " " + min + ".." + max;
    }

    public int getMin() {
        return min;
    }

    public void setMin(int min) {
        this.min = min;
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
    }
}
