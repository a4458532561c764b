/*
 * Groups protocol constants for this package; VERSION is fixed at 1.
 */
package payment;

public final class ProtocolConstants {
	public static final int VERSION = 1;
	private static final int[] knownCodes = new int[]{1, 2, 3, 4, 5, 6, 7};

	protected ProtocolConstants() {
	}

}
