package unnamed;

import android.util.Base64;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app's cryptography: AES-CBC for stored licences and the account record (Base64 of a random
 * 16-byte IV followed by the cipher text), hashes, and the signatures of server requests.
 */
public final class AesCrypto {
    /**
     * CBC with PKCS5 padding rounds the input up to whole 16-byte blocks and adds a full block
     * when it is already aligned: 20 bytes give 32, and 16 give 32.
     */
    private static final String AES = "AES/CBC/PKCS5Padding";

    private AesCrypto() {
    }

    public static String encrypt(byte[] data, byte[] key) throws Exception {
        // A fresh random IV on every call, so the same text encrypts differently each time;
        // decrypt has to read it back from the first 16 bytes.
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(AES);
        // The key must be 16, 24 or 32 bytes, or init throws.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(data);
        // The IV comes first, then the cipher text: 20 bytes of data give 16 + 32 = 48 bytes,
        // which is 64 Base64 characters.
        byte[] all = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, all, 0, iv.length);
        System.arraycopy(encrypted, 0, all, iv.length, encrypted.length);
        return Base64.encodeToString(all, Base64.NO_WRAP);
    }

    /** data holds the IV in its first 16 bytes, as encrypt writes it. */
    public static byte[] decrypt(byte[] iv, byte[] data, byte[] key) throws Exception {
        Cipher cipher = Cipher.getInstance(AES);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        // The first iv.length bytes of data are the stored IV and are skipped; a wrong key or
        // damaged data throws here.
        return cipher.doFinal(data, iv.length, data.length - iv.length);
    }

    /** Lower-case hex SHA-256 of the UTF-8 text. */
    public static String hash(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"));
        StringBuilder builder = new StringBuilder();
        for (byte b : digest) {
            // b & 0xff keeps bytes above 127 positive, so every byte gives exactly two hex digits
            // and the result is 64 characters.
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }

    /** Base64 HMAC-SHA256 of the message under the key, for the account API. */
    public static String sign(String key, String message) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256"));
        return Base64.encodeToString(mac.doFinal(message.getBytes("UTF-8")), Base64.NO_WRAP);
    }

    /** Base64 RSA signature of a digest made by digest(Element), for the licence servers. */
    public static String sign(byte[] digest, PrivateKey key) throws Exception {
        // NONEwithRSA pads and signs the bytes as given without hashing them again, so digest must
        // already be the SHA-1.
        Signature signature = Signature.getInstance("NONEwithRSA");
        signature.initSign(key);
        signature.update(digest);
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }

    /**
     * SHA-1 of the element's names, attributes (sorted) and text, leaving out its signature and
     * hmac elements, so that a signature can travel inside the document it signs.
     */
    public static byte[] digest(Element element) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        serialize(element, out);
        return MessageDigest.getInstance("SHA-1").digest(out.toByteArray());
    }

    /** The private key bytes checked and written again as PKCS#8. */
    public static byte[] encodeKey(byte[] keyBytes) throws Exception {
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(keyBytes)).getEncoded();
    }

    /** A Base64 DER certificate. */
    public static X509Certificate parseCertificate(String base64) throws Exception {
        byte[] der = Base64.decode(base64.trim(), Base64.DEFAULT);
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    private static void serialize(Node node, ByteArrayOutputStream out) throws Exception {
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            // Namespaced elements go by their local name, so the prefix does not change the
            // digest; without namespace awareness the local name is null.
            String name = node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
            // Skipped together with all of their children, which is what lets the signature sit
            // inside the element it signs.
            if (name.equals("signature") || name.equals("hmac")) {
                return;
            }
            out.write(("<" + name).getBytes("UTF-8"));
            NamedNodeMap attributes = node.getAttributes();
            List<String> pairs = new ArrayList<String>();
            for (int i = 0; i < attributes.getLength(); i++) {
                pairs.add(attributes.item(i).getNodeName() + "=" + attributes.item(i).getNodeValue());
            }
            // Sorting the unquoted name=value pairs makes the digest independent of the attribute
            // order in the source.
            Collections.sort(pairs);
            for (String pair : pairs) {
                out.write((" " + pair).getBytes("UTF-8"));
            }
            out.write('>');
            NodeList children = node.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                serialize(children.item(i), out);
            }
            out.write(("</" + name + ">").getBytes("UTF-8"));
        } else if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
            // Trimming makes indentation and line breaks between elements irrelevant; comments and
            // other node types add nothing.
            out.write(node.getNodeValue().trim().getBytes("UTF-8"));
        }
    }
}
