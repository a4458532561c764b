package payment;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Implements an iterator to scan response codes contained in a flag set.
 */
final class ResponseIterator<T> implements Iterator<T> {
    private FlagSet set;
    private int position;
    private List<ResponseCode> codes;

    /**
     * Constructs an iterator to scan response codes.
     * 
     * @param set the flag set to scan.
     */
    ResponseIterator(FlagSet set) {
        this.set = set;
        this.position = 0;
        // Codes are fetched once here; hasNext and next walk this list by index.
        this.codes = set.getSetFlags();
    }

    /** {@inheritDoc} */
    @Override
    public final boolean hasNext() {
        return position < codes.size();
    }

    /** {@inheritDoc} */
    @Override
    public final T next() {
        if (position >= codes.size())
            throw new NoSuchElementException();
        // Unchecked cast: T must be ResponseCode or a supertype, or callers get a
        // ClassCastException where they use the element.
        return (T) codes.get(position++);
    }

    /** {@inheritDoc} */
    @Override
    public final void remove() {
        // Read-only iterator.
        throw new UnsupportedOperationException();
    }
}
