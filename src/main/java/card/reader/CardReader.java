/*
 * Exposes a card reader's presentation status, its update result and its level-two session. The
 * companion singleton is reachable under both a Java name and a Kotlin name.
 */
package card.reader;

import app.update.UpdateResult;
import card.reader.Level2;

public interface CardReader
{

    CardStatus getStatus();

    CardReaderCompanion COMPANION = CardReaderCompanion.INSTANCE;

    /** The same companion under the name Kotlin callers give it (CardReader.Companion.getSession). */
    CardReaderCompanion Companion = COMPANION;

    UpdateResult getResult();

    Level2 getSession();

    final class CardReaderCompanion
    {
        public static final CardReaderCompanion INSTANCE = new CardReaderCompanion();

        private CardReaderCompanion()
        {
        }
    }
}
