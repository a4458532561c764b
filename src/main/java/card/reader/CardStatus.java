/*
 * Card presence states. isPresented is true for inserted, swiped or contactless-read cards.
 */
package card.reader;

public enum CardStatus
{
    Unknown, NotPresented, CardInserted, CardSwiped, CtlsCardRead;

    public final boolean isPresented()
    {
        return this != Unknown && this != NotPresented;
    }
}
