/*
 * Holds a package-visible count that starts at zero.
 */
package payment;

public class Counter {

    int count = 0;

    Counter(BlockProtocol protocol, int initialCount) {
    }
}
