package app;

/**
 * One remembered query of the mode-100 form: the two selector items it is keyed by, and the
 * values of its code and name inputs (null when that filter is off).
 */
public final class QueryEntry {
    /**
     * QueryCache matches entries on both keys, and null equals only null.
     */
    public String firstKey;
    public String secondKey;
    public String firstValue;
    public String secondValue;

    public QueryEntry() {
    }
}
