package app.http;

/**
 * Takes a supplier instead of a Request, so implementations can build the request when needed.
 */
public interface PartSource {
    /**
     * Supplies a {@link Request}.
     */
    interface Supplier {
        Request get();
    }

    /**
     * Reads a string {@link Response} for the request given by the supplier.
     */
    Response<String> read(Supplier supplier);
}
