package unnamed;

import android.content.Context;

import com.brivavan.mobile.android.mediaconsole.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.util.encoders.Base64;
import org.spongycastle.util.encoders.Hex;
import org.w3c.dom.Document;

/**
 * Activates this device with the eBook account (sign-in, then device activation), and makes the
 * nonce and expiration that every signed eBook request carries.
 */
public final class NonceGenerator {
    private static final String ADEPT_NS = "http://ns.adobe.com/adept";

    private static final SecureRandom random = new SecureRandom();

    /**
     * Eight bytes of the current time and four random bytes, Base64 encoded.
     */
    public static String createNonce() {
        // 12 bytes: an 8-byte big-endian millisecond time, then 4 random bytes; Base64 turns 12
        // bytes into exactly 16 characters.
        ByteBuffer nonce = ByteBuffer.allocate(12);
        byte[] salt = new byte[4];
        random.nextBytes(salt);
        nonce.putLong(System.currentTimeMillis());
        nonce.put(salt);
        return new String(Base64.encode(nonce.array()));
    }

    /**
     * Ten minutes from now, in UTC.
     */
    public static String createExpiration() {
        // Locale.US keeps the digits ASCII; the literal 'Z' is only correct because the zone is
        // set to GMT next.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        // 10 * 60 * 1000 = 600,000 ms; for example 10:00:00Z now gives 10:10:00Z.
        return fmt.format(new Date(System.currentTimeMillis() + 10 * 60 * 1000));
    }

    /**
     * Signs in with a name and password, or with the session of the signed-in library account, and
     * activates this device for that user. The credentials and activation are saved by
     * ActivationStore and the user and device ids in AppSettings. With dispose set, an earlier
     * activation is dropped first. Every failure ends in an AdeptException.
     */
    public static void activate(Context context, String userName, String password, String deviceId, String sessionId, boolean dispose) throws AdeptException {
        // Cleared before any request, so if a later step fails with dispose set, no activation
        // remains saved.
        if (dispose) {
            ActivationStore.clear(context);
        }

        // Outside the try: its AdeptException passes unchanged and is not turned into error 2003.
        ActivationInfo info = AcsmHelper.fetchActivationInfo(context);

        try {
            String deviceXml = DeviceUtil.getDeviceXml(context, true);
            // The raw key bytes serve twice: they are sent inside signInData, and they are the AES
            // key for the returned license key.
            byte[] deviceKey = Hex.decode(DeviceUtil.getDeviceKey(deviceId));
            String method = sessionId != null ? "session" : "AdobeID";
            // Name and password are joined by a single newline.
            String secret = sessionId != null ? sessionId : String.format("%s\n%s", userName, password);

            // The device key travels with the sign-in data, encrypted for the authentication
            // service, so that the service can return the user's key encrypted with it.
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            data.write(deviceKey);
            // Key bytes first, the secret right after, with no separator between them.
            data.write(secret.getBytes("UTF-8"));
            // PKCS#1 v1.5 caps the plaintext at the modulus size minus 11 bytes; a 2048-bit key
            // allows 245 bytes for key plus secret.
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, info.authenticationCertificate.getPublicKey());
            String signIn = String.format("<?xml version=\"1.0\"?><signIn xmlns=\"%s\" method=\"%s\"><signInData>%s</signInData></signIn>",
                    ADEPT_NS, method, new String(Base64.encode(rsa.doFinal(data.toByteArray()))));

            // An error answer becomes an AdeptException in readResponse and is rethrown unchanged
            // below.
            String credentials = readResponse(AcsmHelper.postRequest(new URL(info.authUrl + "/SignInDirect"), signIn.getBytes("UTF-8")));

            AccountCredentials account = new AccountCredentials();
            account.user = XmlUtil.getTagValue(credentials, "user");
            account.adobeId = XmlUtil.getTagValue(credentials, "username");
            account.authType = method;
            byte[] encryptedKey = Base64.decode(XmlUtil.getTagValue(credentials, "encryptedPrivateLicenseKey"));
            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The first 16 bytes of encryptedPrivateLicenseKey are the IV; the bytes after them
            // are the ciphertext.
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(deviceKey, "AES"), new IvParameterSpec(encryptedKey, 0, 16));
            account.keyBytes = aes.doFinal(encryptedKey, 16, encryptedKey.length - 16);
            // The decrypted bytes must be a PKCS#8 RSA key; a wrong device key fails here or at
            // the padding check, ending in 2003.
            account.privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(account.keyBytes));

            StringBuilder request = new StringBuilder();
            request.append("<?xml version=\"1.0\"?>");
            request.append(String.format("<activate xmlns=\"%s\" requestType=\"initial\">", ADEPT_NS));
            request.append(String.format("<fingerprint>%s</fingerprint>", XmlUtil.getTagValue(deviceXml, "fingerprint")));
            request.append("<deviceType>standalone</deviceType>");
            request.append(String.format("<clientOS>%s</clientOS>", AcsmHelper.platformName));
            request.append(String.format("<clientLocale>%s</clientLocale>", AcsmHelper.locale));
            request.append(String.format("<clientVersion>%s</clientVersion>", RightsHelper.getAppVersion(context)));
            request.append(String.format("<nonce>%s</nonce>", createNonce()));
            request.append(String.format("<expiration>%s</expiration>", createExpiration()));
            request.append(String.format("<user>%s</user>", account.user));
            // sign() fills this in once every other element is in place.
            request.append("<signature>|||</signature>");
            request.append("</activate>");

            String token = readResponse(AcsmHelper.postRequest(new URL(UrlBuilder.getActivationUrl(context) + "/Activate"), sign(request.toString(), account)));
            String device = XmlUtil.getTagValue(token, "device");

            // Nothing is saved until both requests have succeeded; a failure leaves the settings
            // below unchanged.
            ActivationStore.save(context, info, account, device);
            AppSettings.setAdobeUuid(context, account.user);
            AppSettings.setAdobeDevice(context, device);
            AppSettings.setAdobeId(context, account.adobeId);
            AppSettings.setActivated(context, Boolean.valueOf(true));
        } catch (AdeptException e) {
            // Rethrown as is, so the server's error code reaches the dialog; only other failures
            // become 2003.
            throw e;
        } catch (Exception e) {
            ErrorLogger.log(2003, e);

            throw new AdeptException(context.getString(R.string.err_cannotfetchactivationinfo), 2003);
        }
    }

    /**
     * Puts the user's signature of the request (whose signature element holds "|||") in place.
     */
    static byte[] sign(String request, AccountCredentials account) throws Exception {
        InputStream input = new ByteArrayInputStream(request.getBytes("UTF-8"));

        try {
            Document doc = XmlUtil.parseDocument(input, true, true, true);
            // The digest is taken while the signature element still holds the placeholder.
            String sig = AesCrypto.sign((byte[]) AesCrypto.digest(doc.getDocumentElement()), account.privateKey);
            // String.replace swaps every occurrence, so "|||" must not occur anywhere else in the
            // request, including the user id.
            return request.replace("|||", sig).getBytes("UTF-8");
        } finally {
            StreamUtil.closeQuietly(input);
        }
    }

    /**
     * Reads an eBook server's answer. An error answer ends in an AdeptException whose message
     * holds the server's error code (E_AUTH_FAIL ...), as the error dialog expects.
     */
    static String readResponse(InputStream input) throws Exception {
        String response = StreamUtil.readText(input);

        // Any answer containing "<error" counts as an error; it carries code 2004.
        if (response.contains("<error")) {
            throw new AdeptException(AcsmHelper.parseDataValue(response), 2004);
        }

        return response;
    }
}
