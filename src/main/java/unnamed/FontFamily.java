/*
 * EpubFormatter picks its CSS font family by ordinal, so order matters.
 */
package unnamed;

public enum FontFamily {
    Serif, SansSerif, Monospace
}
