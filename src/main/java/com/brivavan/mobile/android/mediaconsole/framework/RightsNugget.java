/*
 * A plain holder for one title's rights record. Every field starts with a non-null default, -1, 0
 * or "", except expirationDate, which starts as null. The fields below the marker comment are only
 * filled in memory. For streaming video titles, ErrorMessages.requestToken reads license as a JSON
 * object and licenseAcquisitionUrl as the token address.
 */
package com.brivavan.mobile.android.mediaconsole.framework;

import java.util.Date;

// A row of the rights table: the DRM rights, licence and loan links of one title.
public class RightsNugget {
    /**
     * Stays -1 until a title's id is assigned.
     */
    public Integer mediaId = -1;
    public Integer playOnPC = 0;
    public Integer playOnPCCount = 0;
    public Integer burnToCD = 0;
    public Integer burnToCDCount = 0;
    public Integer transferCount = 0;
    public Integer playOnPM = 0;
    public Integer transferToSDMI = 0;
    public Integer transferToNonSDMI = 0;
    public String hash = "";
    public String hash2 = "";
    /**
     * For a streaming video title, this holds JSON whose AcquisitionID, UserID and VUID values go
     * into each token request.
     */
    public String license = "";
    public String licenseAcquisitionUrl = "";
    /**
     * The only field here that defaults to null, so callers must check it before comparing dates.
     */
    public Date expirationDate = null;
    public Integer isConvertToAppleDevice = 0;
    public Integer isCollaborativePlay = 0;
    public Integer isPublicPerformance = 0;
    public String transactionId = "";
    public String earlyReturnUrl = "";
    public String notifyUrl = "";
    public Integer watchExp = 0;
    public String watchExpHours = "";
    // Not stored: the loan permissions read from an ACSM file.
    public Integer print = 0;
    public Integer selection = 0;
    public Integer highlight = 0;
    public Integer music = 0;
    public Integer streaming = 0;
    public String licenseStart = "";
    public String licenseEnd = "";
    public Integer vcLimited = 0;
    public Integer vaLimitless = 0;
    public Integer ecLimited = 0;
    public Integer eaLimitless = 0;
    public Integer pcLimited = 0;
    public Integer paLimitless = 0;
    public String status = "";
}
