/*
 * Declares a key and value pair read through two string getters.
 */
package payment;

public interface ProxyInfo {
	String getKey();

	String getValue();
}
