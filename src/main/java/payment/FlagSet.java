/*
 * Stores 160 response flags in 20 bytes, eight per ResponseCode category, and reports which
 * ResponseCode values are set; getSetFlags runs each value from ResponseCode.copyValues() through
 * isFlagSet and keeps the matches in that order.
 */
package payment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class FlagSet implements Iterable<ResponseCode> {

    private byte[] flags; // 0x14 bytes = 160 bits

    public FlagSet() {
        flags = new byte[0x14];
    }

    public List<ResponseCode> getSetFlags() {
        List<ResponseCode> set = new ArrayList<>();
        for (ResponseCode item : ResponseCode.copyValues()) {
            if (isFlagSet(item)) {
                set.add(item);
            }
        }
        return set;
    }

    public boolean isFlagSet(ResponseCode item) {
        // The byte is flags[category - 1], so category must be 1 to 20 or the index throws; codes
        // 1 to 7 test bits 0x01 to 0x40 and any other code tests 0x80, e.g. category 3, code 4
        // tests flags[2] & 0x08.
        switch (item.code) {
            case 1:
                if ((flags[item.category - 1] & 0x01) != 0) return true;
                break;
            case 2:
                return (flags[item.category - 1] & 0x02) != 0;
            case 3:
                return (flags[item.category - 1] & 0x04) != 0;
            case 4:
                return (flags[item.category - 1] & 0x08) != 0;
            case 5:
                return (flags[item.category - 1] & 0x10) != 0;
            case 6:
                return (flags[item.category - 1] & 0x20) != 0;
            case 7:
                return (flags[item.category - 1] & 0x40) != 0;
            default:
                if ((flags[item.category - 1] & 0x80) != 0) return true;
                break;
        }
        return false;
    }

    @Override
    public Iterator<ResponseCode> iterator() {
        return new ResponseIterator<>(this);
    }

    @Override
    public String toString() {
        return CommonUtils.toHex(flags);
    }
}
