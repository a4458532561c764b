package payment;

import app.model.Listener;

/**
 * Implémentation vide de {@link Listener}.
 */
public final class EmptyListener implements Listener {
}
