package payment;

/**
 * Contient diverses constantes utilisées dans le module de paiement.
 */
public final class DefaultConstants {
    /**
     * Constructeur protégé : la classe ne sert qu'à porter des constantes.
     */
    protected DefaultConstants() { }

    /**
     * La valeur par défaut.
     */
    public static final int defaultValue = 1;

    /** Les valeurs possibles. */
    private static final int[] codes = { 1, 2, 3, 4, 5, 6, 7 };
}
