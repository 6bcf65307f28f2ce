/*
 * Checked exception with a numeric code and message, plus public request details (url, time,
 * signString, isSigned) that callers fill in after construction.
 */
package unnamed;

public class UpYunException extends Exception {

	private static final long serialVersionUID = 3854772125385537971L;
	public int code;
    public String message;
    public String url;
    public long time;
    public String signString;
    public boolean isSigned;

    public UpYunException(int code, String message) {
        super(message);
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        // Skips a null message, url or signString; unset time and isSigned print as 0 and false.
        return "UpYunException [code=" + code + ", " + (message != null ? "message=" + message + ", " : "")
                + (url != null ? "url=" + url + ", " : "") + "time=" + time + ", "
                + (signString != null ? "signString=" + signString + ", " : "") + "isSigned=" + isSigned + "]";
    }
}
