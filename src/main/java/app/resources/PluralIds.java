/*
 * Holds plural resource ids: one literal int and the paired-readers plural from the payments R
 * class.
 */
package app.resources;

public final class PluralIds {
    public static final int pluralId1 = 2131820545;
    public static final int pairedReaders = app.payments.R.plurals.readers_paired_readers;
}
