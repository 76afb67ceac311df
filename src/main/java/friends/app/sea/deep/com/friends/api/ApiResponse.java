package friends.app.sea.deep.com.friends.api;

/**
 * The answer of one request: the HTTP status and the body text, or the failure text when the
 * server could not be reached (code 0).
 */
public class ApiResponse {
    /**
     * 0 only when the server was not reached; otherwise the HTTP status.
     */
    public int code;
    public String value;

    public ApiResponse(int code, String value) {
        this.code = code;
        this.value = value;
    }
}
