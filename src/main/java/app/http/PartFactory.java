package app.http;

/**
 * Accepts a Response of any body type, since the parameter is Response<?>.
 */
public interface PartFactory {
    /**
     * Creates a new {@link Request} from a {@link Response}.
     */
    Request create(Response<?> config);
}
