/*
 * Three ordered access levels; level() returns the ordinal, so OFF is 0, READ 1 and RW 2.
 */
package alpha.core.model;

/**
 * Access level of a category setting.
 */
public enum Access {
    OFF, READ, RW;

    public int level() {
        return ordinal();
    }
}
