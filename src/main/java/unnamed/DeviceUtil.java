package unnamed;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.File;

import org.spongycastle.util.encoders.Base64;

public final class DeviceUtil {
    /**
     * The device's id: the platform's Android id, or this install's client id where there is none.
     * With hashed set, its SHA-1 hex (as the account server keys devices) is returned instead.
     */
    public static String getDeviceId(Context context, boolean hashed) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // Some devices report no Android id. The client id keeps the id non-empty and the same for
        // this install.
        if (id == null || id.length() == 0) {
            id = AppSettings.getClientId(context).toString();
        }

        // The hashed form is the one DeviceCheckTask compares with the account's
        // registeredDeviceId.
        return hashed ? RightsHelper.sha1HexUtf16Swapped(id) : id;
    }

    public static String getDeviceName() {
        // trim drops the joining space when the manufacturer or the model is empty.
        return String.format("%s %s", Build.MANUFACTURER, Build.MODEL).trim();
    }

    /**
     * The device key for this install's id: 16 bytes as 32 hex characters, the same for the same
     * id. It protects the activation's keys on the device.
     */
    public static String getDeviceKey(String deviceId) {
        // SHA-256 gives 64 hex characters, and the first 32 are kept (16 bytes). Changing the cut
        // would change the key for ids already used.
        return RightsHelper.sha256Hex(deviceId).substring(0, 32);
    }

    /**
     * A device that runs the app in a compatibility container (ARC) is named "..._cheets".
     */
    public static boolean isArc() {
        // The pattern must match the whole name: "foo_cheets" and "cheets_foo" match, but "cheets"
        // alone does not.
        return Build.DEVICE != null && Build.DEVICE.matches(".+_cheets|cheets_.+");
    }

    /**
     * The device description that activation, fulfilment and deactivation send, kept as
     * device.xml in the activation folder. With create set a missing file is written first;
     * otherwise a missing file gives "".
     */
    public static String getDeviceXml(Context context, boolean create) {
        File file = new File(AcsmHelper.getDataDirectory(context), "device.xml");

        try {
            // An existing file is never rewritten, so its serial stays the one from the first
            // write.
            if (!file.exists() && create) {
                String serial = getDeviceId(context, true);
                StringBuilder xml = new StringBuilder();
                xml.append("<?xml version=\"1.0\"?>");
                xml.append(String.format("<deviceInfo xmlns=\"%s\">", "http://ns.adobe.com/adept"));
                xml.append("<deviceClass>Mobile</deviceClass>");
                xml.append(String.format("<deviceSerial>%s</deviceSerial>", serial));
                // The name is HTML-escaped because a manufacturer or model can contain "&" or "<",
                // which would break the XML.
                xml.append(String.format("<deviceName>%s</deviceName>", TextUtils.htmlEncode(getDeviceName())));
                xml.append("<deviceType>standalone</deviceType>");
                xml.append(String.format("<clientOS>%s</clientOS>", AcsmHelper.platformName));
                xml.append(String.format("<clientLocale>%s</clientLocale>", AcsmHelper.locale));
                // The fingerprint is the Base64 of the hashed serial's UTF-8 bytes.
                xml.append(String.format("<fingerprint>%s</fingerprint>", new String(Base64.encode(serial.getBytes("UTF-8")), "UTF-8")));
                xml.append("</deviceInfo>");

                FileUtil.writeText(file, xml.toString());
            }

            return file.exists() ? FileUtil.readText(file) : "";
        } catch (Exception e) {
            // Any read or write failure gives "", the same as a missing file.
            return "";
        }
    }
}
