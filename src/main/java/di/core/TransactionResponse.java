package di.core;

import java.util.Collections;
import java.util.List;

/**
 * The parameters of one resolve call, as the factory receives them.
 */
public final class TransactionResponse {

    private final List<?> values;

    public TransactionResponse(List<?> values) {
        this.values = values != null ? values : Collections.emptyList();
    }

    /**
     * Throws IndexOutOfBoundsException when fewer parameters were passed, and ClassCastException
     * when the one at index is not a type.
     */
    public <T> T get(int index, Class<T> type) {
        return type.cast(values.get(index));
    }
}
