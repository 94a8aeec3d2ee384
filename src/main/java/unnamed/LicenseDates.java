package unnamed;

import android.content.Context;

import com.brivavan.mobile.android.mediaconsole.framework.Media;

import java.io.File;
import java.net.URL;
import java.util.Date;

/**
 * Fulfils an eBook's .acsm token with the book's distributor: the licence server answers with
 * the book's download address, its rights and, for a loan, the loan and its end date.
 */
public final class LicenseDates {
    /**
     * The fulfilment token out of the .acsm text (which may carry other text around it), kept as
     * temp.acsm until the import is done. Text without one is refused.
     */
    public static String prepareAcsm(Context context, String acsmXml) throws Exception {
        // The first opening tag and the last closing tag bound the token, so any text before and
        // after it is dropped.
        int start = acsmXml.indexOf("<fulfillmentToken");
        int end = acsmXml.lastIndexOf("</fulfillmentToken>");

        // Throws when either tag is missing or the closing tag comes first. The message carries
        // the whole input.
        if (start < 0 || end < start) {
            throw new IllegalArgumentException(acsmXml);
        }

        String acsm = acsmXml.substring(start, end + "</fulfillmentToken>".length());
        // Only the extracted token is saved and returned, not the whole input.
        FileUtil.writeText(new File(AcsmHelper.getTempAcsmPath(context)), acsm);
        return acsm;
    }

    /**
     * Asks the token's operator for the book. On success the first part gets the book's address,
     * the rights its licence and, for a loan, the loan; the answer's notifications are sent.
     * Returns the end of the licence, or null for one that does not end.
     */
    public static Date fulfill(Context context, String deviceXml, String acsm, AccountCredentials account, Media media, MediaDatabase db, String device) throws Exception {
        // The request is signed with the account's private key, so both the account and the key
        // are needed.
        if (account == null || account.privateKey == null) {
            AcsmHelper.throwUnavailable(context);
        }

        StringBuilder request = new StringBuilder();
        request.append("<?xml version=\"1.0\"?>");
        request.append(String.format("<fulfill xmlns=\"%s\">", "http://ns.adobe.com/adept"));
        // Values are inserted as they are, without XML escaping.
        request.append(String.format("<user>%s</user>", account.user));
        request.append(String.format("<device>%s</device>", device));
        request.append(String.format("<deviceType>%s</deviceType>", XmlUtil.getTagValue(deviceXml, "deviceType")));
        request.append(acsm);
        request.append("<signature>|||</signature>");
        request.append("</fulfill>");

        // The operator address is read from the token itself, and /Fulfill is added to it.
        String operatorUrl = XmlUtil.getTagValue(acsm, "operatorURL");
        String result = NonceGenerator.readResponse(AcsmHelper.postRequest(new URL(operatorUrl + "/Fulfill"), NonceGenerator.sign(request.toString(), account)));

        // Only the first part gets the download address, so the title must have at least one part.
        media.parts.get(0).url = XmlUtil.getTagValue(result, "src");
        media.rights.license = XmlUtil.getTagContent(result, "licenseToken");
        // A loan keeps its token (operator, loan id, end) for its return.
        media.rights.earlyReturnUrl = XmlUtil.getTagContent(result, "loanToken");

        AcsmHelper.sendNotifications(account, device, result);

        return AcsmHelper.getLatestUntilDate(context, result, "permissions");
    }
}
