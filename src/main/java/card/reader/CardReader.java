package card.reader;

import app.update.UpdateResult;
import card.reader.Level2;

public interface CardReader
{

    CardStatus getStatus();

    /**
     * Shared stateless companion exposed as an interface constant.
     */
    CardReaderCompanion COMPANION = CardReaderCompanion.INSTANCE;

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
