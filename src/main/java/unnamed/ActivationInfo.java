package unnamed;

import java.security.cert.X509Certificate;

/**
 * The activation service's addresses and certificates, fetched once and kept by ActivationStore.
 */
public class ActivationInfo {
    /**
     * All fields stay null when nothing is saved or the saved file fails to parse.
     */
    public String authUrl = null;
    public String userInfoUrl = null;
    public X509Certificate activationCertificate = null;
    public X509Certificate authenticationCertificate = null;
}
