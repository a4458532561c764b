/*
 * Supplies raw device facts; the serial comes as a function, so it is read only when invoked.
 */
package app.platform;

public interface ClientInfo2 {

    int getApiLevel();

    String getBrand();

    String getHardwareName();

    String getManufacturer();

    String getModel();

    kotlin.jvm.functions.Function0<String> getSerialProvider();

    String getVersion();
}
