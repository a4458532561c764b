/*
 * Turns a TaxConfig's nested map, keyed first by currency and then by string, into one flat list
 * of ApplicationInfo values. The outer loop walks the currencies. For each one, the inner map
 * becomes a list of pairs, each pair is mapped into a presized buffer, and the buffer is appended
 * to the result. The output is therefore grouped by currency, in the maps' iteration order, and an
 * empty config yields an empty list.
 */
package app.payment;

import app.auth3.CurrencyCode;
import app.auth3.Interval;
import app.auth3.TaxConfig;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.collections.CollectionsKt;

public final class ByteUtils {

    /**
     * Flattens the per-currency maps of the tax config into one ApplicationInfo per entry,
     * missing bounds becoming 0.
     */
    public static List<ApplicationInfo> toApplicationInfos(TaxConfig taxConfig) {
        List<ApplicationInfo> result = new ArrayList<>();

        Map<CurrencyCode, Map<String, Interval>> rates = taxConfig.getConfigByCurrency();
        for (Map.Entry<CurrencyCode, Map<String, Interval>> currencyEntry : rates.entrySet()) {
            CurrencyCode currency = currencyEntry.getKey();
            Map<String, Interval> aidMap = currencyEntry.getValue();

            Iterable<Pair<String, Interval>> entries = MapsKt.toList(aidMap);
            // collectionSizeOrDefault gives the pair count when the Iterable is a Collection and
            // 10 otherwise; it only sizes the buffer.
            int size = CollectionsKt.collectionSizeOrDefault(entries, 10);
            Collection result2 = new ArrayList(size);

            for (Pair<String, Interval> pair : entries) {
                    var c = currency.name();
                    String aid = pair.getFirst();
                    Interval interval = pair.getSecond();
                    Long max = interval.getEnd();
                    // Example: an Interval with start 500 and a null end gives minimum 500 and
                    // maximum 0.
                    long maxTransactionAmount = max != null ? max : 0L;
                    var min = interval.getStart();
                    long manualMinimum = min != null ? min : 0L;
                    // Argument order is the string key, the currency's name() string, the start as
                    // minimum and then the end as maximum.
                    var applicationInfo = new ApplicationInfo(aid, c, manualMinimum, maxTransactionAmount);
                    result2.add(applicationInfo);
            }

            CollectionsKt.addAll(result, result2);
        }

        return result;
    }
}
