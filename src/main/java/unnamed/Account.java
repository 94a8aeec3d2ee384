package unnamed;

/**
 * The signed-in library service account: either a token from the sign-in pages (held as the user
 * name, with no password) or a user name and password with the library they belong to.
 */
public final class Account {
    private final String userName;
    private final String password;
    private final Integer libraryId;
    private final String libraryName;
    private final String libraryUrl;
    private final String token;

    /**
     * Token sign-in sets only the user name. getPassword, getLibraryId and the library getters
     * then return null.
     */
    public Account(String userName) {
        this(userName, null, null, null, null, null);
    }

    /**
     * Any argument may be null. None of them is checked.
     */
    public Account(String userName, String password, Integer libraryId, String libraryName, String libraryUrl, String token) {
        this.userName = userName;
        this.password = password;
        this.libraryId = libraryId;
        this.libraryName = libraryName;
        this.libraryUrl = libraryUrl;
        this.token = token;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    /**
     * An Integer, so it is null when no library was given.
     */
    public Integer getLibraryId() {
        return libraryId;
    }

    public String getLibraryName() {
        return libraryName;
    }

    public String getLibraryUrl() {
        return libraryUrl;
    }
}
