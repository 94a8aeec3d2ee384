package unnamed;

/**
 * The parts of an eBook's rights XML: the book key encrypted for the user, and whom and what it
 * was issued for.
 */
public class EncryptedLicense {
    /**
     * Every field is null until it is set.
     */
    public byte[] encryptedKey = null;
    public String user = null;
    public String operatorUrl = null;
    public String permissions = null;
    public String resource = null;
}
