package payment;

import app.context.AllPosClient;

import java.util.ArrayList;

/**
 * Liste de codes d'erreur contenant le code 106.
 */
public final class ErrorCode106List extends ArrayList<Integer> {
    /**
     * Construit une instance de la classe {@code ErrorCode106List}.
     * @param context Le contexte, non utilisé.
     */
    public ErrorCode106List(AllPosClient context) {
        super();

        // The context argument is ignored. Every new instance holds exactly one element, 106.
        add(106);
    }
}
