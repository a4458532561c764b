/*
 * Encodes the stops along a route as consecutive 12-bit fields in a BitSet.
 */
package app.route;

import java.util.BitSet;
import symbols.Stop;

import java.util.List;

final class RouteMaskBuilder {
    // Writes every 12-bit value of the hops into one bit vector, most significant bit first.
    static BitSet buildMask(List<RouteHop> hopList) {
        // Counts stops, not bits: the first hop gives one stop, each later hop gives two, and a
        // null final destination gives one fewer. Three hops ending in null give 5 - 1 = 4 stops.
        // An empty list throws here.
        int totalBits = hopList.size() * 2 - 1;

        if (hopList.get(hopList.size() - 1).getTo() == null) {
            totalBits -= 1;
        }

        // The size is only a hint; BitSet grows as needed.
        BitSet bitVector = new BitSet(totalBits * 12);
        int bitIdx = 0;
        // Only the first hop's destination is written and its origin is skipped, so that
        // destination must be non-null.
        Stop station = hopList.get(0).getTo();

        // Writes bits 11 down to 0 of the stop's value, dropping any higher bits; value 5 sets
        // offsets 9 and 11 of its field.
        for (int bitOut = 0xB; bitOut >= 0; bitOut--) {
            int mask = 1 << bitOut;
            int bit = (station.getValue() & mask);

            if (bit != 0) {
                bitVector.set(bitIdx);
            }

            bitIdx += 1;
        }

        for (int i = 1; i < hopList.size(); i++) {
            RouteHop rh = hopList.get(i);
            // Each later hop writes its origin, then its destination if present.
            station = rh.getFrom();

            for (int bitOut = 0xB; bitOut >= 0; bitOut--) {
                int mask = 1 << bitOut;
                int bit = (station.getValue() & mask);

                if (bit != 0) {
                    bitVector.set(bitIdx);
                }

                bitIdx += 1;
            }

            // A null destination skips the field entirely, leaving no gap in the vector.
            if (rh.getTo() != null) {
                station = rh.getTo();

                for (int bitOut = 0xB; bitOut >= 0; bitOut--) {
                    int mask = 1 << bitOut;
                    int bit = (station.getValue() & mask);

                    if (bit != 0) {
                        bitVector.set(bitIdx);
                    }

                    bitIdx += 1;
                }
            }
        }

        return bitVector;
    }
}
