/*
 * Runs route tracking as a foreground service. A START intent opens a route if none is open, takes
 * a wake lock and starts a handler loop that reads the last GPS fix every tracking-frequency
 * seconds. Fixes that pass the accuracy and distance filters are added to RouteRepository. Once
 * the route holds more than MAX_LOCATION_SIZE points, the service stops itself and finishes the
 * route. A STOP intent removes the loop, the GPS updates, the wake lock and the notification. The
 * companion sends both intents, and the state is saved in preferences so that a STOP to a stopped
 * service is skipped.
 */
package com.obnefen.treasuretracker.service

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import com.pelvidor.app.data.LocalData
import com.pelvidor.app.network.aws.Utils
import com.google.android.gms.maps.model.LatLng
import com.obnefen.treasuretracker.R
import com.obnefen.treasuretracker.data.RouteRepository
import com.obnefen.treasuretracker.ui.splash.SplashActivity
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ThreadLocalRandom

class EndlessService() : Service(),LocationListener {

    companion object {

        /**
         * Upper bound on stored route points: recordLocation stops and finishes the route once the
         * repository reports more than 7500, that is on the 7501st point.
         */
        val MAX_LOCATION_SIZE = 7500
        var str_receiver = "treasurelogger.receiver"

        /** Stops the service first, then finishes the route one second later on a timer thread. */
        fun stopAndFinishRoute(ctx: Context) {
            // The STOP intent is sent right away. The route is finished on the timer's own thread
            // about one second later, not on the caller's thread.
            actionOnService(ctx,Actions.STOP)
            val timer = Timer() //At this line a new Thread will be created
            timer.schedule(object : TimerTask() {
                override fun run() {
                    RouteRepository.getInstance(ctx).finishActualRoute()
                }
            }, 1000) //delay in milliseconds
        }

        fun actionOnService(ctx: Context,action: Actions) {
            Log.d("updateTest","actionOnService")
            // A STOP is dropped when the saved state is already STOPPED, so the service is not
            // started just to be stopped.
            if (getServiceState(ctx) == ServiceState.STOPPED && action == Actions.STOP) return
            Log.d("updateTest","not returned")
            val intent = Intent(ctx, EndlessService::class.java)
            intent.action = action.name
            // From API 26 even a STOP goes through startForegroundService. onCreate calls
            // startForeground for every new instance, which meets the platform rule that such a
            // service must enter the foreground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                log("Starting the service in >=26 Mode")
                ctx.startForegroundService(intent)
                return
            }
            log("Starting the service in < 26 Mode")
            ctx.startService(intent)
        }

    }
    /**
     * A Handler built without a Looper binds to the creating thread's looper, and the service is
     * created on the main thread, so the polling loop runs there.
     */
    private val mHandler = Handler()
    /**
     * Accuracy limit in meters: a fix is kept only when its accuracy is below it. For example, 40
     * passes, while 100 or 120 is logged and dropped.
     */
    private val MIN_ACCURACY = 100.0
    /**
     * Minimum spacing in meters: a fix is kept only if it lies more than this far from
     * lastLocation, so a fix exactly 1.0 m away is dropped.
     */
    private val MIN_DISTANCE = 1
    /**
     * The last fix that was actually recorded. It changes only when a fix is accepted, so each
     * distance is measured against a stored point.
     */
    private var lastLocation: Location? = null
    var location: Location? = null
    /**
     * Set on each poll and read by stopService to remove the GPS updates; it stays null if no poll
     * got past the permission check.
     */
    var locationManager: LocationManager? = null
    var actualLat = 41.488993+ThreadLocalRandom.current().nextDouble(-0.1, 0.1)
    var actualLong = 2.138085+ThreadLocalRandom.current().nextDouble(-0.1, 0.1)
    var isGPSEnable = false
    var isNetworkEnable = false
    /**
     * Acquired in startService without a timeout, so it stays held until stopService releases it.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Makes repeated START intents a no-op, so only one polling loop and one wake lock exist.
     * stopService resets it.
     */
    private var isServiceStarted = false

    var running = false

    private var mTimer: Timer? = null
    private lateinit var runnable: Runnable

    override fun onBind(intent: Intent): IBinder? {
        log("Some component want to bind with the service")
        // We don't provide binding, so return null
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        log("onStartCommand executed with startId: $startId")
        // The action strings are the enum names set by actionOnService. On a sticky restart the
        // intent is null: the instance is in the foreground from onCreate but polls nothing until
        // a START arrives.
        if (intent != null) {
            val action = intent.action
            log("using an intent with action $action")
            when (action) {
                Actions.START.name -> startService()
                Actions.STOP.name -> stopService()
                else -> log("This should never happen. No action in the received intent")
            }
        } else {
            log(
                "with a null intent. It has been probably restarted by the system."
            )
        }
        // by returning this we make sure the service is restarted if the system kills the service
        return START_STICKY
    }

    override fun onCreate() {
        super.onCreate()
        log("The service has been created".uppercase(Locale.getDefault()))
        // Runs once per instance and before onStartCommand. startService calls it again with the
        // same id 1, which reuses the same notification.
        startForeground(1, createNotification())
    }

    private fun createNotification(): Notification {
        val notificationChannelId = "ENDLESS SERVICE CHANNEL"

        // depending on the Android API that we're dealing with we will have
        // to use a specific method to create the notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not add a second one, so this can
            // run on every notification build.
            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            val channel = NotificationChannel(
                notificationChannelId,
                getString(R.string.notification_tracking),
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = getString(R.string.notification_tracking)
            }
            notificationManager.createNotificationChannel(channel)
        }
        // Tapping the notification opens SplashActivity.
        val pendingIntent: PendingIntent = Intent(this, SplashActivity::class.java).let { notificationIntent ->
            PendingIntent.getActivity(this, 0, notificationIntent, 0)
        }
        val builder: Notification.Builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(
                this,
                notificationChannelId
            )
        } else {
            Notification.Builder(this)
        }

        builder.setContentTitle(getString(R.string.notification_tracking_title))
            .setContentText(getString(R.string.notification_tracking))
            .setContentIntent(pendingIntent)
            .setSmallIcon(R.drawable.ic_notification)
            .setTicker("")
            .setPriority(Notification.PRIORITY_HIGH)// for under android 26 compatibility


        // Icon-based actions need API 23, so the stop button appears only there. It broadcasts to
        // ActionReceiver, and FLAG_UPDATE_CURRENT reuses a matching pending intent instead of
        // creating another.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // stop button, handled by ActionReceiver
            Log.d("notificationButton", "creating button"    )
            val requestCode = 1
            val pintentStop = Intent(this, ActionReceiver::class.java)
            val pendingintentStop = PendingIntent.getBroadcast(this, requestCode, pintentStop, PendingIntent.FLAG_UPDATE_CURRENT)
            val iconStop = Icon.createWithResource(this, R.drawable.ic_baseline_stop_24)
            builder.addAction(
                Notification.Action.Builder(
                    iconStop,
                    getString(R.string.stop_track_action_button),
                    pendingintentStop
                ).build()
            )
        }
        return builder.build()
    }

    // this is called when the task is removed; schedules a restart of the service, which starts
    // polling again
    override fun onTaskRemoved(rootIntent: Intent) {
         // Explicit START intent for this package. If the service is still running when it
         // arrives, isServiceStarted makes it a no-op.
         val restartServiceIntent = Intent(applicationContext, EndlessService::class.java).also {
             it.setPackage(this.packageName)
             it.action = Actions.START.name
         };

         val restartServicePendingIntent: PendingIntent =
         PendingIntent.getService(this, 1, restartServiceIntent,PendingIntent.FLAG_ONE_SHOT);

         val alarmService: AlarmManager =  applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager;
         // One-shot alarm one second after removal. ELAPSED_REALTIME does not wake the device, so
         // a sleeping device delivers it only once awake.
         alarmService.set(
         AlarmManager.ELAPSED_REALTIME,
         SystemClock.elapsedRealtime() + 1000,
         restartServicePendingIntent);
    }

    private fun startService() {
        if (isServiceStarted) return
        startForeground(1, createNotification())
        // A route that is already open is kept, so a restart adds points to the same route instead
        // of opening a new one.
        if(RouteRepository.getInstance(applicationContext).getActualRoute()==null)
        RouteRepository.getInstance(applicationContext).startRoute()
        log("Starting the foreground service task")
        isServiceStarted = true
        setServiceState(this, ServiceState.STARTED)

        // we need this lock so our service gets not affected by Doze Mode
        wakeLock =
            (getSystemService(Context.POWER_SERVICE) as PowerManager).run {
                newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "EndlessService::lock").apply {
                    acquire()
                }
            }

        // we're starting a polling loop on the handler
        Log.d("LocationService", "Service starting")
        running = true
        mTimer = Timer()
        runnable = object : Runnable {
            override fun run() {
                Log.d("LocationService", "Posting")
                pollLocation()
            // Reschedules only after pollLocation returns, so the interval runs from the end of
            // each poll. A frequency of 5 gives 5000 ms. An early return in pollLocation still
            // keeps the loop alive.
            mHandler.postDelayed(this, LocalData.getTrackingFrequency(applicationContext)*1000L)
            }
        }
        // Zero delay runs the first poll on the handler's next turn.
        mHandler.postDelayed(runnable, 0)

    }

    private fun stopService() {
        log("Stopping the foreground service")
        // If STOP arrives before START (as after a system restart), runnable is still
        // uninitialized, so there is no poll to remove; the service is stopped all the same.
        try {
            if (::runnable.isInitialized) mHandler.removeCallbacks(runnable)
            // The GPS updates that pollLocation registered, and the timer START made, end here.
            locationManager?.removeUpdates(this)
            mTimer?.cancel()
            wakeLock?.let {
                if (it.isHeld) {
                    it.release()
                }
            }
            // Removes the notification, then ends the service.
            stopForeground(true)
            stopSelf()
        } catch (e: Exception) {
            log("Service stopped without being started: ${e.message}")
        }
        // Runs even when the teardown above threw, so a later START can begin again and further
        // STOPs are skipped.
        isServiceStarted = false
        setServiceState(this, ServiceState.STOPPED)
        Log.d("LocationService", "Service stopping")

     }

    /**
     * The GPS listener is re-registered at 1000 ms with no minimum distance on each poll; the same
     * listener replaces its earlier request. Its callbacks are empty, and registering keeps the
     * provider producing fixes for getLastKnownLocation to read.
     */
    @SuppressLint("MissingPermission")
    private fun pollLocation() {
        Log.d("LocationService", "pollLocation")
        // Without permission nothing is read this round, but the loop has already been set to run
        // again.
        if( !Utils.areLocationPermissionsEnabled(applicationContext))return
        locationManager = applicationContext.getSystemService(
            Context.LOCATION_SERVICE
        ) as LocationManager
        isGPSEnable = locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER);

        // With GPS off, nothing is recorded this round.
        if (isGPSEnable) {
            location = null
            if (locationManager != null) {
            locationManager!!.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 1000, 0f, this)
            location = locationManager!!.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                if (location != null) {
                    // The last known fix may be the same one as in the previous poll; it is then 0
                    // m from lastLocation and is dropped.
                    recordLocation(location!!)


                }
            }
        }


    }

    private fun mockLocation(): Location? {
        val mockLocation = Location("")
        actualLat += ThreadLocalRandom.current().nextDouble(-0.001, 0.001)
        actualLong += ThreadLocalRandom.current().nextDouble(-0.001, 0.001)

        mockLocation.latitude = actualLat
        mockLocation.longitude = actualLong
        mockLocation.accuracy = 0f
        return mockLocation
    }



    /**
     * Filters run in order: accuracy first, then distance, then storage. For example, with
     * lastLocation at A, a fix 0.8 m from A is dropped and A stays, while a fix 3 m away becomes
     * lastLocation and is stored.
     */
    private fun recordLocation(location: Location) {
        Log.d("LocationService", "accuracy: "+location.accuracy)
        Log.d("LocationService", "setting latln: "+location.latitude+", "+location.longitude)

        if (location.accuracy < MIN_ACCURACY) {
            if (lastLocation != null) {
                if (!(lastLocation!!.distanceTo(location) > MIN_DISTANCE)) {
                    Log.d("LocationService", "Not reg bc distance: "+lastLocation!!.distanceTo(
                        location))
                    return
                }
            }
            lastLocation = location

          val size = RouteRepository.getInstance(applicationContext).addNewLocation(LatLng(location.latitude, location.longitude))
            Log.d("helloSize", "size: "+size+", max: "+ MAX_LOCATION_SIZE)
            // The point that makes the size 7501 is already stored. Then the saved state is
            // STARTED, so the STOP is sent.
            if(size>MAX_LOCATION_SIZE)
            {
                stopAndFinishRoute(applicationContext)
             }
        } else {
        Log.d("LocationService", "Not reg doing accuracy: "+location.accuracy)
        }
    }

    /**
     * Points are taken by polling in pollLocation, not from these callbacks.
     */
    override fun onLocationChanged(location: Location) {}
    /**
     * No action is needed here; pollLocation checks isProviderEnabled on every run.
     */
    override fun onProviderDisabled(provider: String) {}
    override fun onProviderEnabled(provider: String) {}
    override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {}
}
