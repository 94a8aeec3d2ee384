package unnamed;

/**
 * An error from the eBook activation, fulfilment or loan servers, or from reading their answers.
 * errorCode is the HTTP status or the app's own error number (2001, 2020, ...).
 */
public class AdeptException extends Exception {
    /**
     * Public and not final: any holder can read or change the code after construction.
     */
    public int errorCode;

    public AdeptException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }
}
