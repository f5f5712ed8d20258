/*
 * A value object holding a file's name, byte size and two flags, with no behaviour of its own.
 */
package app.billing;

/**
 * Immutable carrier: every field is set once in the constructor.
 */
public final class FileInfo {
    public final String name;
    public final long size;
    public final boolean hasModelName;
    public final boolean providerNamed;

    public FileInfo(String name, long size, boolean hasModelName, boolean providerNamed) {
        this.name = name;
        this.size = size;
        this.hasModelName = hasModelName;
        this.providerNamed = providerNamed;
    }
}
