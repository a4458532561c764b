/*
 * Holds a device id, a display name and a timeout, with both strings read from the Device resource
 * category once, at construction. Both variants take the same name key; the standard one uses the
 * fixed SUBTRACTION_ID key for the id, while the keyed one takes its id key from the caller.
 */
package app.payment

import card.reader.PaymentRequestFactory
import card.reader.PaymentRequestFactory.ResourceCategory

sealed class DeviceInfo {
    abstract val deviceId: String
    abstract val deviceName: String
    abstract val timeout: Long

    class StandardDeviceInfo(
        resources: PaymentRequestFactory,
        override val timeout: Long
    ) : DeviceInfo() {
        override val deviceId: String = resources.getString(ResourceCategory.Device, Resources.SUBTRACTION_ID)
        override val deviceName: String = resources.getString(ResourceCategory.Device, Resources.AMOUNT_TEXT)
    }
    class KeyedDeviceInfo(
        resources: PaymentRequestFactory,
        key: Int,
        override val timeout: Long
    ) : DeviceInfo() {
        override val deviceId: String = resources.getString(ResourceCategory.Device, key)
        override val deviceName: String = resources.getString(ResourceCategory.Device, Resources.AMOUNT_TEXT)
    }
}
