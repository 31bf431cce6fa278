/*
 * Checked exception pairing a string code with its message.
 */
package plugin;

public final class ErrorWithCode extends Exception {
    public final String code;

    public ErrorWithCode(String code, String str) {
        super(str);
        this.code = code;
    }
}
