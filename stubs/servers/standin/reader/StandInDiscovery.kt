// Stand-in for a Datecs V1 card reader in pairing mode being found by Bluetooth Classic discovery,
// under Robolectric's Bluetooth shadows: the system's ACTION_FOUND broadcast for the reader's
// device, with its name and Bluetooth class (as the SDK's classic reader filter reads them) and
// its signal strength.
package standin.reader

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.os.Parcel
import org.robolectric.Shadows.shadowOf

/** Announces the V1 reader [name] at [address] to a running discovery, with Bluetooth class [deviceClass]. */
fun discoverV1Reader(context: Context, address: String, name: String, deviceClass: Int = 0x1F00): BluetoothDevice {
    val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
    shadowOf(device).setName(name)
    val parcel = Parcel.obtain()
    parcel.writeInt(deviceClass)
    parcel.setDataPosition(0)
    shadowOf(device).setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(parcel))
    parcel.recycle()
    context.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
        .putExtra(BluetoothDevice.EXTRA_RSSI, (-60).toShort()))
    return device
}
