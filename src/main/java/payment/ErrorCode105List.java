package payment;

import app.context.AllPosClient;

import java.util.ArrayList;

/**
 * Liste de codes d'erreur contenant le code 105.
 */
public final class ErrorCode105List extends ArrayList<Integer> {
    /**
     * Construit une instance de la classe {@code ErrorCode105List}.
     * @param context Le contexte, non utilisé.
     */
    public ErrorCode105List(AllPosClient context) {
        super();

        // The context argument is ignored. Every new instance holds exactly one element, 105.
        add(105);
    }
}
