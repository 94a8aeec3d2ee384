package unnamed;

/**
 * Account events that OmcApplication passes on to the screens waiting for them.
 */
public enum AuthEvent {
    /**
     * The only constant, so its ordinal is 0 and name() gives "LibraryAdded".
     */
    LibraryAdded
}
