/*
 * Reports whether location can be used as a state flow, and supplies the latest location fix on
 * demand. start and stop run on the scheduler and keep a count, so only the first start registers
 * for location-mode broadcasts and, on Marshmallow and later, begins a 250 ms permission poll.
 * Only the matching last stop undoes both. State is recomputed from permission and location
 * settings on each broadcast and each poll tick. Reading config tries the GPS fix, then the
 * network fix, and when the result is older than 30 minutes it blocks up to three seconds for one
 * fresh update.
 */
package app.core

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Criteria
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import app.platform.ApiLevel
import app.platform.Clock
import app.platform.Logger
import app.platform.Platform
import app.scheduler.Scheduler
import app.state2.MutableStateFlow
import java.util.concurrent.TimeUnit

class LocationProvider(
  private val context: Context,
  private val deviceInfo: Platform,
  private val scheduler: Scheduler
) : BroadcastReceiver(), AppService {

  private val locationManager: LocationManager =
    context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

  /**
   * Seeded from the current permission and settings when the provider is built, before any start
   * call.
   */
  override val state = MutableStateFlow.create(getCurrentState())

  /**
   * Keeps the last successful fix, so config can still return it when a new read yields null.
   */
  private var lastLocation: LocationFix? = null

  /**
   * Counts start calls not yet matched by stop; it changes only inside scheduler-posted blocks, so
   * the 0-to-1 and 1-to-0 transitions each run their setup or teardown once.
   */
  private var activeCount = 0

  private fun doCheckPermission() {
    state.update { currentState ->
      getCurrentState(currentState)
    }
    // Each check reschedules itself, so polling continues until stop cancels the tag.
    scheduleCheck()
  }

  private fun getCurrentState(
    currentState: StateHolder.State? = null
  ): StateHolder.State {
    // Below Marshmallow only the location setting is consulted. On Marshmallow and later, granted
    // permission with location on gives Failed, granted permission with location off gives
    // Loading, and no permission gives Idle whatever the settings are.
    return if (deviceInfo.deviceInfo.isAtLeast(ApiLevel.Marshmallow)) {
      if (hasFineLocationPermission()) {
        if (isLocationEnabled()) {
          StateHolder.State.Failed
        } else {
          StateHolder.State.Loading
        }
      } else {
        StateHolder.State.Idle
      }
    } else {
      if (isLocationEnabled()) {
        StateHolder.State.Failed
      } else {
        StateHolder.State.Loading
      }
    }
  }

  @SuppressLint("MissingPermission")
  private fun readLastLocation(): LocationFix? {
    return try {
      Logger.location.debug("requesting last known location")
      // A GPS fix is preferred; a stale or missing one falls back to the network provider's last
      // fix.
      var location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
      if (location != null) {
        if (location.isStale()) {
          location = null
        }
        if (location == null) {
          location =
            locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
        }
      } else {
        location =
          locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
      }
      // isStale treats null as stale, so a missing fix also triggers a live request; if that
      // request returns null, the older fix, possibly null, is kept.
      if (location.isStale()) {
        val requested = requestSingleLocation()
        if (requested != null) {
          location = requested
        }
      }
      // Accuracy is cut to two decimals, for example 12.3456 becomes 1234 / 100.0 = 12.34.
      location?.let { LocationFix(it.longitude, it.latitude, (it.accuracy * 100).toInt() / 100.0) }
    } catch (e: SecurityException) {
      Logger.location.warn("Insufficient permission while getting location", e)
      null
    } catch (e: RuntimeException) {
      Logger.location.error("Error while getting location", e)
      null
    }
  }

  @SuppressLint("NewApi")
  private fun isLocationEnabled(): Boolean {
    // Pie has a single system-wide switch; on earlier versions location counts as enabled if
    // either provider is on.
    return if (deviceInfo.deviceInfo.isAtLeast(ApiLevel.Pie)) {
      locationManager.isLocationEnabled
    } else {
      locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ||
        locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }
  }

  @SuppressLint("MissingPermission")
  private fun requestSingleLocation(): Location? {
    val singleLocationListener = SingleLocationListener(deviceInfo.clock)

    Logger.location.debug("requesting location from system")

    val criteria = Criteria()
    criteria.accuracy = Criteria.ACCURACY_FINE
    criteria.isBearingRequired = false
    criteria.isSpeedRequired = false
    criteria.isCostAllowed = false

    // Updates are delivered on the main looper, so if this runs on the main thread the wait below
    // holds that thread, no update can arrive, and the call returns null after the timeout.
    locationManager.requestSingleUpdate(
      criteria,
      singleLocationListener,
      Looper.getMainLooper()
    )

    val location = singleLocationListener.awaitLocation(timeoutMs = TimeUnit.SECONDS.toMillis(3))
    // Removing the listener after the wait stops further updates once a result has been taken.
    locationManager.removeUpdates(singleLocationListener)
    return location
  }

  /**
   * Posted under a fixed tag so that stop can cancel the pending check.
   */
  private fun scheduleCheck() {
    scheduler.postDelayed(
      LOCATION_PERMISSION_CHECK_TAG,
      delay = 250,
      timeUnit = TimeUnit.MILLISECONDS
    ) {
      doCheckPermission()
    }
  }

  /**
   * Each read queries the system again; a null result leaves the previous fix in place.
   */
  override val config: LocationFix? get() {
    readLastLocation()?.let { lastFix ->
      lastLocation = lastFix
    }
    return lastLocation
  }

  @SuppressLint("NewApi")
  private fun hasFineLocationPermission(): Boolean {
    return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
      PackageManager.PERMISSION_GRANTED
  }

  /**
   * Both sides use elapsed realtime, so wall-clock changes do not affect the age; a fix taken 31
   * minutes ago is past the 30-minute threshold and counts as stale.
   */
  private fun Location?.isStale(): Boolean {
    return this == null ||
      (deviceInfo.clock.elapsedRealtimeNanos() - this.elapsedRealtimeNanos) >
      TimeUnit.MINUTES.toNanos(STALE_THRESHOLD_MINUTES)
  }

  /**
   * Runs on location mode changes while registered, that is, between the first start and the last
   * stop.
   */
  override fun onReceive(context: Context, intent: Intent) {
    state.update { currentState ->
      getCurrentState(currentState)
    }
  }

  override fun start() {
    scheduler.post {
      activeCount++
      if (activeCount == 1) {
        state.update { currentState ->
          getCurrentState(currentState)
        }
        context.registerReceiver(this, IntentFilter(LocationManager.MODE_CHANGED_ACTION))
        if (deviceInfo.deviceInfo.isAtLeast(ApiLevel.Marshmallow)) {
          scheduleCheck()
        }
      }
    }
  }

  override fun stop() {
    scheduler.post {
      when (activeCount) {
        // An unmatched stop at count zero is ignored, so the count never goes negative.
        0 -> return@post
        else -> {
          activeCount--
          if (activeCount == 0) {
            context.unregisterReceiver(this)
            if (deviceInfo.deviceInfo.isAtLeast(ApiLevel.Marshmallow)) {
              scheduler.cancel(LOCATION_PERMISSION_CHECK_TAG)
            }
          }
        }
      }
    }
  }

  /**
   * Turns the callback-based LocationManager into a blocking call: callbacks store a result under
   * the lock and wake the waiter.
   */
  class SingleLocationListener(private val clock: Clock) : LocationListener {

    private val lock = Object()
    /**
     * Stays Pending until the first callback; a later callback overwrites it.
     */
    private var result: LocationResult = LocationResult.Pending

    sealed class LocationResult {
      object Disabled : LocationResult()
      object Pending : LocationResult()
      class Found(val location: Location) : LocationResult()
    }

    override fun onLocationChanged(location: Location) {
      Logger.location.debug("Location received $location")
      synchronized(lock) {
        result = LocationResult.Found(location)
        lock.notifyAll()
      }
    }

    override fun onProviderDisabled(provider: String) {
      synchronized(lock) {
        // A disabled provider ends the wait early, with no location.
        result = LocationResult.Disabled
        lock.notifyAll()
      }
    }

    override fun onProviderEnabled(provider: String) {}

    override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {}

    /**
     * Waits at most timeout milliseconds for a location to be found.
     */
    fun awaitLocation(timeoutMs: Long): Location? {
      synchronized(lock) {
        try {
          var start = clock.elapsedRealtimeMillis()
          // Re-checks after each wakeup, so a spurious wakeup does not end the wait while the
          // result is still Pending and time remains.
          while (result is LocationResult.Pending &&
            (clock.elapsedRealtimeMillis() - start) < timeoutMs
          ) {
            lock.wait(timeoutMs)
          }
          val res = result
          if (res is LocationResult.Found) {
            return res.location
          }
        } catch (e: InterruptedException) {
        }
        // Reached on timeout, on Disabled, or after an interruption.
        return null
      }
    }
  }
}

/**
 * Shared tag under which the permission check is posted and cancelled.
 */
const val LOCATION_PERMISSION_CHECK_TAG = "LOCATION_PERMISSION_CHECK_TAG"

/**
 * Age beyond which a cached fix is replaced by a live request.
 */
private const val STALE_THRESHOLD_MINUTES = 30L
