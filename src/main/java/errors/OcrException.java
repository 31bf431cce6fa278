/*
 * A failure of the OCR engine. code 1 is a failed inference, code 2 an engine that could not be
 * set up (its environment, a model, a session or the dictionary); stage names the part that failed.
 */
package errors;

public final class OcrException extends Exception {
    public final int code;
    public final String stage;

    public OcrException(int code, String stage, Throwable cause) {
        super(stage + " failed: " + cause.getMessage(), cause);
        this.code = code;
        this.stage = stage;
    }

    public OcrException(String message) {
        this(message, null);
    }

    public OcrException(String message, Throwable cause) {
        super(message, cause);
        this.code = 2;
        this.stage = "OCR";
    }
}
