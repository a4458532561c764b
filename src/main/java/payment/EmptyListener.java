package payment;

import model.Listener;

/**
 * Implémentation vide de {@link Listener}.
 */
public final class EmptyListener implements Listener {
}
