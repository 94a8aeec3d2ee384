package unnamed;

import android.content.Context;

import java.net.URL;

/**
 * Returns an eBook loan to the distributor that lent it.
 */
public final class LicenseValidator {
    /**
     * loanToken is the loan as fulfilment stored it (its operator address, loan id and end
     * dates). True once the operator has taken the loan back; a refusal ends in an exception.
     */
    public static boolean returnLoan(Context context, AccountCredentials account, String loanToken) throws Exception {
        // Signing the return needs the account's private key.
        if (account == null || account.privateKey == null) {
            AcsmHelper.throwUnavailable(context);
        }

        // The stored token is wrapped back in a loanToken element so its latest loan value can be
        // read.
        String loan = AcsmHelper.getLatestLoanValue(context, String.format("<loanToken>%s</loanToken>", loanToken), "loanToken");

        StringBuilder request = new StringBuilder();
        request.append("<?xml version=\"1.0\"?>");
        request.append(String.format("<loanReturn xmlns=\"%s\">", "http://ns.adobe.com/adept"));
        request.append(String.format("<user>%s</user>", account.user));
        request.append(String.format("<device>%s</device>", AppSettings.getAdobeDevice(context)));
        request.append(String.format("<loan>%s</loan>", loan));
        // Each return carries a fresh nonce and expiration.
        request.append(String.format("<nonce>%s</nonce>", NonceGenerator.createNonce()));
        request.append(String.format("<expiration>%s</expiration>", NonceGenerator.createExpiration()));
        request.append("<signature>|||</signature>");
        request.append("</loanReturn>");

        // The operator address comes from the stored loan token, so a loan is always returned to
        // the operator that lent it.
        String operatorUrl = XmlUtil.getTagValue(loanToken, "operatorURL");
        // true is returned only when readResponse gets through without throwing.
        NonceGenerator.readResponse(AcsmHelper.postRequest(new URL(operatorUrl + "/LoanReturn"), NonceGenerator.sign(request.toString(), account)));

        return true;
    }
}
