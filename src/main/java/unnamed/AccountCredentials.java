package unnamed;

import java.security.PrivateKey;
import java.util.Arrays;

/**
 * The eBook account that activated this device: its user id, sign-in name and method, and the
 * user's private licence key (signs requests and opens book keys). Loaded by ActivationStore.
 */
public class AccountCredentials {
    public String user = null;
    public String adobeId = null;
    public String authType = null;
    public byte[] keyBytes = null;
    public PrivateKey privateKey = null;

    /**
     * Forgets the key material held in memory. Declared like the other activation steps, whose
     * failures come as AdeptException.
     */
    public void deactivate() throws AdeptException {
        // The bytes are zeroed before the reference is dropped, so this array no longer holds the
        // key. adobeId and authType are kept.
        if (keyBytes != null) {
            Arrays.fill(keyBytes, (byte) 0);
        }
        keyBytes = null;
        privateKey = null;
        user = null;
    }
}
