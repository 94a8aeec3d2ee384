/*
 * save writes both files and throws on failure. The loaders swallow their failures instead:
 * loadActivationInfo returns an empty ActivationInfo, getCertificate returns "", and
 * loadCredentials returns null. The licence key is encrypted with a key derived from the app's
 * client id, so loadCredentials can only read it back when the client id matches the one used by
 * save. mergeCertificate only edits the string it is given and writes nothing to disk.
 */
package unnamed;

import android.content.Context;

import java.io.File;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;

import org.spongycastle.util.encoders.Base64;

/**
 * Keeps this device's eBook activation in the activation folder: activation.xml (the service's
 * addresses and certificates, and the device id it issued) and credentials.xml (the user, and the
 * user's licence key encrypted with the device key).
 */
public final class ActivationStore {
    private static final String ACTIVATION_FILE = "activation.xml";
    private static final String CREDENTIALS_FILE = "credentials.xml";

    public static void save(Context context, ActivationInfo info, AccountCredentials account, String device) throws Exception {
        File dir = AcsmHelper.getDataDirectory(context);

        StringBuilder activation = new StringBuilder();
        activation.append(String.format("<activation xmlns=\"%s\">", "http://ns.adobe.com/adept"));
        activation.append(String.format("<authURL>%s</authURL>", info.authUrl));
        activation.append(String.format("<userInfoURL>%s</userInfoURL>", info.userInfoUrl));
        // Each certificate is stored as Base64 text of its encoded form. loadActivationInfo reads
        // these two tags back.
        activation.append(String.format("<certificate>%s</certificate>", new String(Base64.encode(info.activationCertificate.getEncoded()))));
        activation.append(String.format("<authenticationCertificate>%s</authenticationCertificate>", new String(Base64.encode(info.authenticationCertificate.getEncoded()))));
        // The device id comes last inside the root element. mergeCertificate later adds the user
        // elements after it, just before the closing tag.
        activation.append(String.format("<device>%s</device>", device));
        activation.append("</activation>");
        FileUtil.writeText(new File(dir, ACTIVATION_FILE), activation.toString());

        // The key bytes are first turned into Base64 text and then encrypted. loadCredentials
        // undoes these steps in reverse order.
        String key = RightsHelper.encryptContent(deviceKey(context), new String(Base64.encode(account.keyBytes)));
        // These four tag names must match the ones loadCredentials reads.
        FileUtil.writeText(new File(dir, CREDENTIALS_FILE), String.format("<credentials><user>%s</user><username>%s</username><authType>%s</authType><privateLicenseKey>%s</privateLicenseKey></credentials>",
                account.user, account.adobeId, account.authType, key));
    }

    /**
     * The saved activation service information; without one, an ActivationInfo with no
     * certificate.
     */
    public static ActivationInfo loadActivationInfo(Context context) {
        ActivationInfo info = new ActivationInfo();
        String xml = getCertificate(context);

        try {
            // An empty string means the file is missing or could not be read, and every field then
            // stays null.
            if (xml.length() > 0) {
                info.authUrl = XmlUtil.getTagValue(xml, "authURL");
                info.userInfoUrl = XmlUtil.getTagValue(xml, "userInfoURL");
                info.authenticationCertificate = AesCrypto.parseCertificate(XmlUtil.getTagValue(xml, "authenticationCertificate"));
                info.activationCertificate = AesCrypto.parseCertificate(XmlUtil.getTagValue(xml, "certificate"));
            }
        } catch (Exception e) {
            // Any parse failure discards values already set, so callers never get URLs without
            // certificates.
            info = new ActivationInfo();
        }

        return info;
    }

    /**
     * The activated user's credentials, or null when this device is not activated.
     */
    public static AccountCredentials loadCredentials(Context context) {
        try {
            File file = new File(AcsmHelper.getDataDirectory(context), CREDENTIALS_FILE);

            if (!file.exists()) {
                return null;
            }

            String xml = FileUtil.readText(file);
            AccountCredentials account = new AccountCredentials();
            account.user = XmlUtil.getTagValue(xml, "user");
            account.adobeId = XmlUtil.getTagValue(xml, "username");
            account.authType = XmlUtil.getTagValue(xml, "authType");
            // Decrypts with the same device key that save used, then decodes the Base64 text back
            // to raw bytes.
            account.keyBytes = Base64.decode(RightsHelper.decryptContent(deviceKey(context), XmlUtil.getTagValue(xml, "privateLicenseKey")));
            // The stored bytes must be a PKCS#8-encoded RSA private key, otherwise generatePrivate
            // throws and the method returns null.
            account.privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(account.keyBytes));
            return account;
        } catch (Exception e) {
            // A corrupt or undecryptable file is logged and then reported the same way as a
            // missing one: null, meaning not activated.
            ErrorLogger.log(2005, e);
            return null;
        }
    }

    /**
     * The saved activation.xml, or "" when there is none.
     */
    public static String getCertificate(Context context) {
        try {
            File file = new File(AcsmHelper.getDataDirectory(context), ACTIVATION_FILE);
            // A missing file and a read error both give "".
            return file.exists() ? FileUtil.readText(file) : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The activation with the account's user and sign-in name added, as the account server keeps
     * it for this device.
     */
    public static String mergeCertificate(Context context, String activation, AccountCredentials account) {
        // For example, user "u1", authType "m" and adobeId "n" give <user>u1</user><username
        // method="m">n</username>.
        String user = String.format("<user>%s</user><username method=\"%s\">%s</username>", account.user, account.authType, account.adobeId);
        // The elements go before each closing tag found. An activation without one is returned
        // unchanged.
        return activation.replace("</activation>", user + "</activation>");
    }

    public static void clear(Context context) {
        File dir = AcsmHelper.getDataDirectory(context);
        // Delete results are ignored, so clearing when there are no files is harmless.
        new File(dir, ACTIVATION_FILE).delete();
        new File(dir, CREDENTIALS_FILE).delete();
    }

    private static String deviceKey(Context context) {
        // The key depends only on the app's client id, so it has to stay stable for saved
        // credentials to load.
        return DeviceUtil.getDeviceKey(AppSettings.getClientId(context).toString());
    }
}
