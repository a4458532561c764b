package reader.update

import android.content.Context
import android.content.Intent
import android.content.ServiceConnection

/**
 * Told by UpdateNotificationServiceLinker when a notification waits for the service and when
 * nothing is left to show.
 */
interface ConnectionListener {
  fun onDisconnected(connection: ServiceConnection)
  fun onIdle(connection: ServiceConnection)
}

/**
 * Binds UpdateNotificationService while a notification is to be shown and unbinds it after.
 */
class ServiceConnector(private val context: Context) : ConnectionListener {

  override fun onDisconnected(connection: ServiceConnection) {
    context.bindService(Intent(context, UpdateNotificationService::class.java), connection, Context.BIND_AUTO_CREATE)
  }

  override fun onIdle(connection: ServiceConnection) {
    context.unbindService(connection)
  }
}
