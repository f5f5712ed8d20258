package app.billing;

/**
 * Immutable carrier: every field is set once in the constructor.
 */
public final class FlaggedValue {
    public final String value;
    public final long length;
    public final boolean positive;
    public final boolean valid;

    public FlaggedValue(String value, long length, boolean positive, boolean valid) {
        this.value = value;
        this.length = length;
        this.positive = positive;
        this.valid = valid;
    }
}
