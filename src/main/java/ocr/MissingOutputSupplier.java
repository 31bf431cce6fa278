/*
 * Supplies the exception thrown when an inference result lacks its expected output.
 */
package ocr;

import java.util.function.Supplier;

public final class MissingOutputSupplier implements Supplier {
    @Override
    public final Object get() {
        return new Exception("No output tensor found");
    }
}
