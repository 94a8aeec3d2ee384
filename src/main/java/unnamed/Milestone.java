package unnamed;

// Stored by ordinal (AppSettings "milestone", default 0).
public enum Milestone {
    /**
     * Order matters: the stored ordinal maps back to these values, so append only.
     */
    None, SignIn, SignUp
}
