/*
 * Maps each Requirement to the one action that can meet it. It also remembers which permissions
 * the user refused, so a repeated request for those opens the app's settings page instead. For
 * that to work, onRequestPermissionsResult must receive the results.
 */
package support

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.fragment.app.Fragment
import authentication.Authenticator
import card.reader.Requirement
import di.core.Component
import di.core.KeyTag

/**
 * Asks for one unmet payment requirement from the screen that shows it (AuthenticationFragment):
 * the sign-in for Authentication, the permission dialog for the location and Bluetooth
 * permissions, the system settings for location on and Bluetooth on. A permission that was
 * denied before opens this app's settings page instead of asking again.
 */
class RequirementRequestDispatcher(private val context: Context) {

    /**
     * Permissions refused in the results seen so far. The set is kept in memory only, for this
     * instance.
     */
    private val denied = mutableSetOf<String>()

    fun request(fragment: Fragment, requirement: Requirement) {
        when (requirement) {
            Requirement.Authentication ->
                Component.INSTANCE.resolve(KeyTag(Authenticator::class.java), null).show(fragment.requireActivity())
            Requirement.FineLocationPermission -> requestPermissions(fragment, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION))
            Requirement.BluetoothPermission -> requestPermissions(
                fragment,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
                } else {
                    arrayOf(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN)
                }
            )
            Requirement.LocationEnabled -> fragment.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            Requirement.BluetoothEnabled -> fragment.startActivity(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
        }
    }

    /**
     * Ignores results under any other request code. A later grant takes the permission off the
     * denied list.
     */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode != REQUEST_CODE) return
        permissions.forEachIndexed { index, permission ->
            if (grantResults.getOrNull(index) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                denied.remove(permission)
            } else {
                denied.add(permission)
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun requestPermissions(fragment: Fragment, permissions: Array<String>) {
        // A single refused permission in the group sends the user to the settings page for the
        // whole group.
        if (permissions.any { it in denied }) {
            fragment.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(Uri.fromParts("package", context.packageName, null))
            )
        } else {
            // The results come back through the fragment, which has to pass them to
            // onRequestPermissionsResult.
            fragment.requestPermissions(permissions, REQUEST_CODE)
        }
    }

    private companion object {
        const val REQUEST_CODE = 0x5251
    }
}
