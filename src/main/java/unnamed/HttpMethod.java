package unnamed;

/** The HTTP methods the account API is called with. */
public enum HttpMethod {
    /**
     * Each name is sent as the request method, so each must be a standard HTTP verb.
     */
    GET, POST, PUT, DELETE
}
