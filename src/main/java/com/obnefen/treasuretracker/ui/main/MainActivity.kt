/*
 * Hosts the main screen: a navigation drawer that swaps one cached fragment at a time into the
 * content frame, a toolbar menu that starts and stops EndlessService location tracking, and a
 * floating button that opens TreasureDetailsActivity for a new treasure. onCreate registers the
 * activity on the default EventBus, starts parallel downloads of treasures and routes, and builds
 * the drawer; the event handlers then pass data changes on to whichever fragments have been
 * created. The toolbar menu exists only after onCreateOptionsMenu, so the icon and button helpers
 * do nothing until servicemenu is set. A first-run welcome panel and a four-step tutorial chain
 * run across this activity and TreasureDetailsActivity, linked through onResume.
 */
package com.obnefen.treasuretracker.ui.main

import android.Manifest
import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.transition.Transition
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.core.app.ActivityCompat
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.fragment.app.Fragment

import co.mobiwise.materialintro.shape.ShapeType

import com.pelvidor.app.data.LocalData
import com.pelvidor.app.network.aws.Utils
import com.pelvidor.app.util.Dialog
import com.bumptech.glide.Glide
import com.obnefen.treasuretracker.R
import com.obnefen.treasuretracker.data.DataBase
import com.obnefen.treasuretracker.data.RouteRepository
import com.obnefen.treasuretracker.data.TreasureRepository
import com.obnefen.treasuretracker.data.events.UpdateListRoutesEvent
import com.obnefen.treasuretracker.data.events.UpdateMapStyleEvent
import com.obnefen.treasuretracker.data.events.UpdateNewLocation
import com.obnefen.treasuretracker.data.events.UpdatePastRoutesEvent
import com.obnefen.treasuretracker.data.events.UpdateTreasuresEvent
import com.obnefen.treasuretracker.data.events.UpdateUserEvent
import com.obnefen.treasuretracker.data.events.UpdateUserLoggedEvent
import com.obnefen.treasuretracker.ext.getDistance
import com.obnefen.treasuretracker.ext.getTimeDuration
import com.obnefen.treasuretracker.service.Actions
import com.obnefen.treasuretracker.service.EndlessService
import com.obnefen.treasuretracker.ui.BaseFragment
import com.obnefen.treasuretracker.ui.coupon.CouponDialog
import com.obnefen.treasuretracker.ui.login.InitialViewPagerAdapter
import com.obnefen.treasuretracker.ui.map.BitmapUtils
import com.obnefen.treasuretracker.ui.map.ListItemsFragment
import com.obnefen.treasuretracker.ui.map.ListRoutesFragment
import com.obnefen.treasuretracker.ui.map.MapFragment
import com.obnefen.treasuretracker.ui.map.SettingsFragment
import com.obnefen.treasuretracker.ui.sales.SalesDialog
import com.obnefen.treasuretracker.ui.treasureDetails.TreasureDetailsActivity
import com.obnefen.treasuretracker.util.DemoHelper
import com.obnefen.treasuretracker.util.DemoHelper.Companion.DemoObject
import com.obnefen.treasuretracker.util.UserUtils

import kotlinx.android.synthetic.main.activity_main.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MainActivity : AuthBase() {

    lateinit var rotation: Animation
    /**
     * Each fragment is built the first time its drawer entry is picked and is reused for later
     * picks; until then it stays null, and the event handlers' safe calls skip it.
     */
    private var mapFragment: MapFragment? = null
    private var settingsFragment: SettingsFragment? = null
    private var listRoutesFragment: ListRoutesFragment? = null
    private var listitemFragment: ListItemsFragment? = null
    /**
     * Read from the start_tutorial extra in onCreate; when true, the welcome panel is shown.
     */
    var tutorial = false
    /**
     * Set just before tutorial step 0 opens TreasureDetailsActivity, so onResume on return
     * continues with step 1 and clears it.
     */
    var isShowingTutorial = false
    /**
     * There is one flag per download. downloadData sets both together, and each is cleared by its
     * own callback, so the sync icon stops only when both are false.
     */
    var isDownloadingTreasures = false
    var isDownloadingRoutes = false
    /**
     * Null until onCreateOptionsMenu runs; setUpdatingDataIcon and enableServiceButton do nothing
     * while it is null.
     */
    var servicemenu: Menu? = null

    companion object {
        /**
         * Only when tutorial is true and a logo view is given does the launch use a shared-element
         * transition on main_logo and request the tutorial; tutorial true with a null logo starts
         * plainly with the extra false.
         */
        fun start(activity: Activity, tutorial: Boolean = false, main_logo: View? = null) {
            val intent = Intent(activity, MainActivity::class.java)
            if (tutorial && main_logo != null) {
                val options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, main_logo, "main_logo")
                intent.putExtra("start_tutorial", true)
                activity.startActivity(intent, options.toBundle())
            } else {
                intent.putExtra("start_tutorial", false)
                activity.startActivity(intent)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered first and unregistered in onDestroy, so the subscriber methods below receive
        // events for the whole life of the activity, including while it is in the background.
        EventBus.getDefault().register(this)
        // The layout must be set before any synthetic view property such as toolbar is read.
        setContentView(R.layout.activity_main)
        setSupportActionBar(toolbar)
        toolbar.setPadding(0, 0, 10, 0)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        tutorial = intent.getBooleanExtra("start_tutorial", false)
        rotation = AnimationUtils.loadAnimation(this, R.anim.rotate)
        rotation.repeatCount = Animation.INFINITE
        // The download starts before the options menu exists, so its sync icon is drawn later by
        // onCreateOptionsMenu from the flags.
        downloadData()
        // setupDrawer also selects the first drawer entry, which places the first fragment on
        // screen.
        setupDrawer()
        checkNotUpdated()

        showTutorialDialogIfNeeded()
        checkLogOutVisibility()
    }

    /**
     * Walks every drawer entry but changes only the logout entry, which is shown only for a user
     * that UserUtils.isFirebaseUser accepts; it runs again after each login change.
     */
    private fun checkLogOutVisibility() {
        val menu = navigationView.menu
        val size = menu.size()
        for (i in 0 until size) {
            val item = menu.getItem(i)
            if (item.itemId == R.id.nav_logout)
                item.isVisible = UserUtils.isFirebaseUser()
        }
    }

    private fun showTutorialDialogIfNeeded() {
        if (tutorial) {
            fab.hide()
            welcomeDialogTouchable.visibility = View.VISIBLE
            // After a 2000 ms delay, the overlay background fades over 1500 ms from
            // end_bg_gradient to black_fifty_transp; ArgbEvaluator blends the two colors channel
            // by channel.
            ObjectAnimator.ofObject(welcomeDialogTouchable, "backgroundColor", ArgbEvaluator(), ContextCompat.getColor(this, R.color.end_bg_gradient), ContextCompat.getColor(this, R.color.black_fifty_transp)).apply {
                startDelay = 2000
                duration = 1500
                start()
            }

            salesInfoViewPager.adapter = InitialViewPagerAdapter(this)
            dotsView.setViewPager(salesInfoViewPager)
            setupInitialViewPager()
            // Every way out of the panel (two buttons, the close icon or a tap on the backdrop)
            // goes through hideWelcomeDialog, which also brings the hidden fab back.
            showTutorialButton.setOnClickListener { showTutorial() }
            hideWelcomeButton.setOnClickListener { hideWelcomeDialog() }
            welcomeDialogTouchable.setOnClickListener { hideWelcomeDialog() }
            ivCloseWelcome.setOnClickListener { hideWelcomeDialog() }
            // When the shared logo passed from start() finishes moving in, the copy in this layout
            // is hidden.
            window.sharedElementEnterTransition.addListener(object : Transition.TransitionListener {
                override fun onTransitionEnd(transition: Transition) {
                    main_logo.visibility = View.GONE

                    main_logo.animate().apply {
                        interpolator = LinearInterpolator()
                        duration = 100
                        alpha(0f)
                        startDelay = 500
                        start()
                    }
                }

                override fun onTransitionResume(transition: Transition) {
                }

                override fun onTransitionPause(transition: Transition) {
                }

                override fun onTransitionCancel(transition: Transition) {
                }

                override fun onTransitionStart(transition: Transition) {
                }
            })
        }
    }

    private fun setupInitialViewPager() {
        // The pager starts fully transparent and fades to opaque over 400 ms after a 1000 ms
        // delay.
        salesInfoViewPager.alpha = 0f
        salesInfoViewPager.interval = 3000
        salesInfoViewPager.animate().apply {
            interpolator = LinearInterpolator()
            duration = 400
            alpha(1f)
            startDelay = 1000
            start()
        }
    }

    /**
     * Public because tutorial step 0 and onBackPressed also close the panel through it; it shows
     * the fab hidden in showTutorialDialogIfNeeded.
     */
    fun hideWelcomeDialog() {
        welcomeDialogTouchable.visibility = View.GONE
        fab.show()

    }

    private fun downloadData() {

        // Skips the call while either download is still running, so a login event during a
        // download does not start a second pair.
        if (isDownloadingTreasures || isDownloadingRoutes) return
        setUpdatingDataIcon(true)

        isDownloadingTreasures = true
        isDownloadingRoutes = true
        TreasureRepository.getInstance(this).downloadAllTreasures {
            isDownloadingTreasures = false
            // Whichever callback finishes last turns the icon off. For example, if treasures
            // finish first, routes is still true, so it returns; when routes then finish, both
            // flags are false and the icon stops.
            if (isDownloadingRoutes || isDownloadingTreasures) return@downloadAllTreasures
            setUpdatingDataIcon(false)
        }
        RouteRepository.getInstance(this).downloadAllRoutes {
            isDownloadingRoutes = false
            if (isDownloadingRoutes || isDownloadingTreasures) return@downloadAllRoutes
            setUpdatingDataIcon(false)
        }

    }

    /**
     * Determines if the service is running.
     */
    private fun isMyServiceRunning(): Boolean {
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        var serviceRunning = false
        // Checks at most 50 running services and matches when a class name contains
        // EndlessService's simple name; the loop keeps going after a match and the result is false
        // if nothing matches.
        for (service in manager.getRunningServices(50)) {
            if (service.service.className.contains(EndlessService::class.simpleName.toString())) {
                serviceRunning = true
            }
        }

        return serviceRunning
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: UpdateUserLoggedEvent) {
        // A login or logout clears cached user data, restarts downloads, rebuilds the drawer
        // header and reselects the first entry, then refreshes plan views and location in the
        // fragments that exist.
        clearUserInfo()
        downloadData()
        setupDrawer()
        settingsFragment?.updatePlanViews()
        mapFragment?.updateLocation()
        checkLogOutVisibility()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: UpdateTreasuresEvent) {
        mapFragment?.drawTreasures()
        listitemFragment?.getTreasures()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: UpdatePastRoutesEvent) {
        // Route changes redraw past and current routes, then re-read whether the service runs in
        // order to show start or stop.
        mapFragment?.drawPastActivatedRoutes()
        mapFragment?.drawActualRoute()
        updateServiceButton()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: UpdateListRoutesEvent) {
        listRoutesFragment?.updateData()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: UpdateNewLocation) {
        mapFragment?.drawActualRoute()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: UpdateMapStyleEvent) {
        mapFragment?.setMapStyle()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: UpdateUserEvent) {
        clearUserInfo()
        mapFragment?.updateLocation()
        settingsFragment?.updatePlanViews()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.service_menu, menu)
        // The menu is kept so the helpers can reach it; downloads started in onCreate found it
        // null, so the sync icon is set here from the current flags.
        servicemenu = menu
        updateServiceButton()
        menu.getItem(0).isEnabled = false
        setUpdatingDataIcon(isDownloadingRoutes || isDownloadingTreasures)

        return true
    }

    private fun updateServiceButton() {

        // Whether the tracking service runs decides which of the start and stop items is shown.
        val started = isMyServiceRunning()

        enableServiceButton(started)
    }

    private fun setUpdatingDataIcon(visible: Boolean) {
        // An empty menu is skipped as well as a null one, so findItem below is only reached after
        // inflation.
        servicemenu?.let { menu ->
            if (menu.size() != 0) {
                val itemUpdating = menu.findItem(R.id.nav_sync)
                // The action view is cast to ImageView; a fresh rotate animation is loaded on each
                // call and is cleared when syncing ends.
                val iv = itemUpdating.actionView
                if (visible) {
                    (iv as ImageView).setImageResource(R.drawable.ic_sync)
                    val rotation = AnimationUtils.loadAnimation(
                        this,
                        R.anim.rotate
                    )
                    iv.startAnimation(rotation)
                } else {
                    iv.animation?.cancel()
                    iv.clearAnimation()
                }
                // The item, not its view: the menu sets an item's action view visible again
                // whenever it updates its item views.
                itemUpdating.isVisible = visible

            }
        }

    }

    private fun enableServiceButton(started: Boolean) {
        servicemenu?.let { menu ->
            if (menu.size() != 0) {
                val itemStart = menu.findItem(R.id.nav_start_location)
                // Start is hidden first. When started, stop is shown and the current route is
                // redrawn; otherwise start is shown and stop hidden. Each call ends by turning the
                // sync icon off.
                itemStart.isVisible = false
                if (started) {
                    menu.findItem(R.id.nav_stop_location).isVisible = true
                    mapFragment?.drawActualRoute()
                } else {
                    menu.findItem(R.id.nav_start_location)
                        .isVisible = true
                    menu.findItem(R.id.nav_stop_location).isVisible = false
                }
            }
        }

        setUpdatingDataIcon(false)
    }

    private fun setupDrawer() {
        // Runs at start and after each login change. It hooks the toolbar toggle to the drawer,
        // fills the header for a signed-in user or shows the sign-in button for an offline one,
        // and reselects the first entry.
        val toggle = object : ActionBarDrawerToggle(
            this,
            drawerLayout,
            toolbar,
            R.string.open,
            R.string.close
        ) {
            override fun onDrawerClosed(drawerView: View) {
                super.onDrawerClosed(drawerView)
            }

            override fun onDrawerOpened(drawerView: View) {
                super.onDrawerOpened(drawerView)
            }
        }
        toggle.isDrawerIndicatorEnabled = true
        drawerLayout.addDrawerListener(toggle)
        // syncState matches the toolbar icon to the drawer's current open or closed state.
        toggle.syncState()

        navigationView.setNavigationItemSelectedListener { onItemSelected(it) /* handle navigation */ }
        val view = navigationView.getHeaderView(0)
        val name = view.findViewById<TextView>(R.id.tvName)
        val email = view.findViewById<TextView>(R.id.tvEmail)
        val profileImage = view.findViewById<ImageView>(R.id.profile_image)
        val userHeaderLayout = view.findViewById<View>(R.id.userHeaderLayout)
        val signInButton = view.findViewById<View>(R.id.signInButton)
        // A user who is not offline but whose getUser() is null still gets the header shown, with
        // the views left unfilled.
        if (!ifOfflineUser()) {
            getUser()?.let { user ->
                name.text = user.name
                email.text = user.email
                Glide.with(this)
                    .load(user.imageUrl)
                    .placeholder(R.drawable.ic_user)
                    .into(profileImage)
            }
            userHeaderLayout.visibility = View.VISIBLE
            signInButton.visibility = View.GONE
        } else {
            userHeaderLayout.visibility = View.GONE
            signInButton.visibility = View.VISIBLE
        }
        signInButton.setOnClickListener {
            drawerLayout.closeDrawer(Gravity.START)
            showGoogleDialog()
        }
        // Selecting entry 0 replaces the content with the first screen, so a login change also
        // returns the user there.
        val menuItem = navigationView.menu.getItem(0)
        onItemSelected(menuItem)

        fab.setOnClickListener {
            // Without location permission, the dialog only offers the system settings page, and no
            // treasure screen opens.
            if (!Utils.areLocationPermissionsEnabled(this)) {
                Dialog.init(this)
                    .title(R.string.error)
                    .description(R.string.location_permission_mandatory_log)
                    .positiveButtonText(R.string.accept)
                    .negativeButtonText(R.string.cancel)
                    .positiveButtonClick(View.OnClickListener {
                        Utils.openLocationPermissionsSettings(this)
                    })
                    .build()
            } else {
                // The user's saved treasure count is compared with the plan limit. For example, 5
                // saved with maxTreasures 5 shows the upgrade dialog, while 4 opens
                // TreasureDetailsActivity. getUser() and maxTreasures must both be non-null here,
                // or the !! throws.
                if (userDao.getNumberTreasures(getUser()!!.id) >= getUser()!!.maxTreasures!!) {
                    SalesDialog.showMaximumReachedDialog(this, R.string.treasures)
                } else {
                    startActivity(
                        TreasureDetailsActivity.getIntent(
                            this
                        )
                    )
                }
            }
        }

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            R.id.nav_start_location -> {
                // Starting tracking is refused once the user's route count reaches maxRoutes, the
                // same form of check the fab uses for treasures.
                if (userDao.getNumberRoutes(getUser()!!.id) >= getUser()!!.maxRoutes!!) {
                    SalesDialog.showMaximumReachedDialog(this, R.string.routes)
                } else {
                    firebase_log("event_location", "start_location")

                    startLocationService()
                }
            }
            R.id.nav_stop_location -> {
                // finishActualRoute gives the just-ended route or null; with null, no dialog is
                // shown, the service is not told to stop, and the item still counts as handled.
                val actualRoute = RouteRepository.getInstance(this).finishActualRoute()
                actualRoute?.let { route ->
                    firebase_log("event_location", "end_location")
                    // The dialog input starts with the route's current name. Submitting renames
                    // the route found by its start_time and posts UpdateListRoutesEvent so the
                    // routes list reloads; the negative button deletes the route by id instead.
                    Dialog.init(this)
                        .title(R.string.save_route_title)
                        .description(
                            getString(
                                R.string.route_dialog_description,
                                route.getDistance(this),
                                route.getTimeDuration(this)
                            )
                        )
                        .positiveButtonText(R.string.done)
                        .negativeButtonText(R.string.dont_save)
                        .setInput(route.name, object : Dialog.OnNameSubmit {
                            override fun nameSubmit(name: String) {
                                RouteRepository.getInstance(this@MainActivity)
                                    .renameRoute(route.start_time, name)
                                firebase_log("event_location", "end_location_save [$name]")
                                EventBus.getDefault().post(UpdateListRoutesEvent())

                            }
                        })
                        .negativeButtonClick(View.OnClickListener {
                            RouteRepository.getInstance(this@MainActivity).deleteRoute(route.id)
                        })
                        .build()
                    // The buttons flip and the service gets STOP as soon as the dialog is built,
                    // without waiting for the user's answer.
                    enableServiceButton(false)
                    EndlessService.actionOnService(this, Actions.STOP)
                }
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    private fun startLocationService() {
        firebase_log("event_location", "android_q_location_popup_accepted")

        // Without foreground location permission, the method only offers to request it and
        // returns, so no service is started.
        if (!Utils.areLocationPermissionsEnabled(this)) {
            Dialog.init(this)
                .title(R.string.error)
                .description(R.string.location_permission_mandatory)
                .positiveButtonText(R.string.accept)
                .negativeButtonText(R.string.cancel)
                .positiveButtonClick(View.OnClickListener {
                    Utils.requestLocationPermissions(this)
                })
                .build()
            return
        } else {
            firebase_log("event_location", "location_started")
            // From Android 10, background location is a separate permission. When it is missing, a
            // dialog offers the app's settings page, but the service below is started in either
            // case.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (ActivityCompat.checkSelfPermission(
                        this,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    firebase_log("event_location", "android_q_location_popup")

                    Dialog.init(this)
                        .title(R.string.request_location_title)
                        .description(R.string.request_location_description)
                        .positiveButtonText(R.string.goto_settings)
                        .negativeButtonText(R.string.cancel)
                        .positiveButtonClick(View.OnClickListener {
                            firebase_log("event_location", "android_q_location_popup_accepted")

                            val intent =
                                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                            // A package URI built from packageName makes the settings intent open
                            // this app's details page.
                            val uri: Uri = Uri.fromParts("package", packageName, null)
                            intent.data = uri
                            startActivity(intent)
                        })
                        .build()
                }

            }
            // startService creates the service, actionOnService then sends it START, and the menu
            // switches to stop straight away.
            startService(Intent(this, EndlessService::class.java))
            enableServiceButton(true)
            EndlessService.actionOnService(this, Actions.START)
        }

    }

    override fun onResume() {
        super.onResume()
        // Reached when the user comes back from the screen opened in tutorial step 0; clearing the
        // flag keeps later resumes from repeating step 1.
        if (isShowingTutorial) {
            showTutorial(1)
            isShowingTutorial = false
        }
    }

    private fun onItemSelected(it: MenuItem): Boolean {
        // Entries that are not checkable leave the title and the checked entry as they were.
        if (it.isCheckable) {
            title = it.title.toString()
            navigationView.setCheckedItem(it)
        }
        drawerLayout.closeDrawer(GravityCompat.START)
        when (it.itemId) {
            R.id.nav_items -> {
                // The fragment is created once and kept, so the fields the event handlers use
                // point at the same instance that was placed on screen.
                if (listitemFragment == null) listitemFragment =
                    ListItemsFragment()
                setFragment(listitemFragment!!)
            }
            R.id.nav_map -> {
                if (mapFragment == null) mapFragment = MapFragment()
                setFragment(mapFragment!!)
            }
            R.id.nav_routes -> {
                if (listRoutesFragment == null) listRoutesFragment =
                    ListRoutesFragment()
                setFragment(listRoutesFragment!!)
            }

            R.id.nav_settings -> {
                if (settingsFragment == null) settingsFragment =
                    SettingsFragment()
                setFragment(settingsFragment!!)
            }
            R.id.nav_upgrade -> {
                SalesDialog.showDialog(this)
            }
            R.id.nav_help -> {
                showTutorial()
            }
            R.id.nav_coupon -> {
                CouponDialog.showDialog(this)
            }
            R.id.nav_logout -> {
                Dialog.init(this)
                    .title(R.string.log_out)
                    .description(R.string.log_out_description)
                    .positiveButtonText(R.string.log_out)
                    .negativeButtonText(R.string.no)
                    .positiveButtonClick(View.OnClickListener {
                        logOut()
                    })
                    .build()
            }

        }
        // Returning false keeps NavigationView from marking the entry selected itself; checkable
        // entries were already checked by setCheckedItem above.
        return false
    }

    private fun setFragment(frag: Fragment) {
        // Fragments not derived from BaseFragment get an empty tag, which is logged as an error,
        // but the fragment is still placed.
        val tag = if (frag is BaseFragment) frag.TAG else ""

        if (TextUtils.isEmpty(tag)) {
            Log.e("MainActivity", "There are some fragments without TAG")
        }

        val transaction = supportFragmentManager.beginTransaction()
        // Every display replaces the container's current content with the fragment, so only one
        // screen shows at a time.
        transaction.replace(R.id.content_frame, frag, tag)
        // commit schedules the transaction on the main thread rather than running it at once.
        transaction.commit()
    }

    private fun logOut() {
        showProgressDialog()
        // After sign-out finishes, the local treasure and route tables are emptied and
        // UpdateUserLoggedEvent is posted. This activity receives that event too, which rebuilds
        // the drawer and restarts downloads.
        UserUtils.signOut(this) {
            DataBase.getInstance(this)!!.treasureDao().deleteAll()
            DataBase.getInstance(this)!!.routesDao().deleteAll()
            EventBus.getDefault().post(UpdateUserLoggedEvent())
            hideProgressDialog()

        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the location request code is handled here, and the map refreshes its location only
        // while it is visible.
        if (requestCode == Utils.LOCATION_PERMISSIONS_REQUEST) {
            if (mapFragment?.isVisible == true) {
                mapFragment?.updateLocation()
            }
        }
    }

    /**
     * Steps run in a chain: 0 opens TreasureDetailsActivity, onResume starts 1, and 1 leads to 2,
     * then 3. Any other value shows nothing.
     */
    fun showTutorial(step: Int = 0) {
        // Each step fills this list with the views DemoHelper should highlight, in order.
        val demoObjects: MutableList<DemoObject> =
            mutableListOf()
        if (step == 0) {
            hideWelcomeDialog()
            // The first drawer entry is selected if it is not already, so the tutorial marks sit
            // over the first screen.
            if (!navigationView.menu.getItem(0).isChecked)
                onItemSelected(navigationView.menu.getItem(0))

            tutorialView.visibility = View.VISIBLE
            tutorialMark.visibility = View.VISIBLE
            tutorialMarkMine.visibility = View.GONE
            tutorialMarkWindow.visibility = View.GONE
            // findViewById with a menu item id finds the toolbar view of whichever tracking item
            // is shown; start is used when it is found, otherwise stop.
            demoObjects.add(
                DemoObject(
                    findViewById(if (findViewById<View>(R.id.nav_start_location) == null) R.id.nav_stop_location else R.id.nav_start_location),
                    R.string.tutorial_public_tracking,
                    ShapeType.CIRCLE
                )
            )
            demoObjects.add(
                DemoObject(
                    tutorialMark,
                    R.string.tutorial_mark,
                    ShapeType.CIRCLE
                )
            )
            demoObjects.add(
                DemoObject(
                    fab,
                    R.string.tutorial_create_treasure_button,
                    ShapeType.CIRCLE
                )
            )
            DemoHelper.setDemoView(this, demoObjects, object : DemoHelper.Companion.FinishListener {
                override fun onFinish() {
                    tutorialView.visibility = View.GONE
                    // The flag is set before launching, so that onResume on return runs step 1.
                    isShowingTutorial = true
                    startActivity(
                        TreasureDetailsActivity.getIntent(this@MainActivity,
                            null,
                            true)
                    )
                }
            })
        } else if (step == 1) {
            tutorialView.visibility = View.VISIBLE
            tutorialMark.visibility = View.GONE
            tutorialMarkWindow.visibility = View.INVISIBLE
            tutorialMarkMine.visibility = View.VISIBLE
            // A mock treasure fills the sample window's image, name and description, with the time
            // shown as just now and the blur and hidden-state layouts removed.
            TreasureRepository.getMockTreasure().let { treasure ->
                Glide.with(this)
                    .load(treasure.imageUrl)
                    .into(image)
                nameTxt.text = treasure.name
                descriptionTxt.text = treasure.description

                dateTxt.text = getString(R.string.time_just_now)
                blur.visibility = View.GONE
                notVisibleLayout.visibility = View.GONE
                // Steps 1 and 2 both draw the same shadowed circle bitmap into tutorialMarkMine.
                tutorialMarkMine.setImageBitmap(
                    BitmapUtils.getBitmapFromVectorDrawable(
                        this,
                        R.drawable.ic_circle_shadow,
                        4.0,
                        true
                    )
                )
                demoObjects.add(
                    DemoObject(
                        tutorialMarkMine,
                        R.string.tutorial_mark_mine,
                        ShapeType.CIRCLE
                    )
                )
                DemoHelper.setDemoView(this, demoObjects, object : DemoHelper.Companion.FinishListener {
                    override fun onFinish() {
                        tutorialView.visibility = View.GONE
                        showTutorial(2)
                    }
                })
            }
        } else if (step == 2) {
            tutorialView.visibility = View.VISIBLE
            tutorialMark.visibility = View.GONE
            tutorialMarkMine.visibility = View.VISIBLE
            // Step 2 shows the window beside the mark and highlights the window with a rectangle.
            tutorialMarkWindow.visibility = View.VISIBLE

            tutorialMarkMine.setImageBitmap(
                BitmapUtils.getBitmapFromVectorDrawable(
                    this,
                    R.drawable.ic_circle_shadow,
                    4.0,
                    true
                )
            )

            demoObjects.add(
                DemoObject(
                    tutorialMarkWindow,
                    R.string.tutorial_mark_mine_window,
                    ShapeType.RECTANGLE
                )
            )
            DemoHelper.setDemoView(this, demoObjects, object : DemoHelper.Companion.FinishListener {
                override fun onFinish() {
                    tutorialView.visibility = View.GONE
                    showTutorial(3)
                }
            })
        } else if (step == 3) {
            tutorialView.visibility = View.GONE
            // Step 3 opens the drawer to highlight the menu area, and closes it when DemoHelper
            // finishes, which ends the chain.
            drawerLayout.openDrawer(GravityCompat.START)
            demoObjects.add(
                DemoObject(
                    menuElementsMock,
                    R.string.tutorial_menu,
                    ShapeType.RECTANGLE
                )
            )

            DemoHelper.setDemoView(this, demoObjects, object : DemoHelper.Companion.FinishListener {
                override fun onFinish() {
                    drawerLayout.closeDrawer(GravityCompat.START)
                    tutorialView.visibility = View.GONE
                }
            })
        }
    }

    override fun onBackPressed() {
        // Back first closes the welcome panel, then returns to the first drawer entry, and leaves
        // the activity only from the first entry.
        if (welcomeDialogTouchable.visibility == View.VISIBLE) {
            hideWelcomeDialog()
        } else {
            if (!navigationView.menu.getItem(0).isChecked)
                onItemSelected(navigationView.menu.getItem(0))
            else
                super.onBackPressed()
        }
    }

    private fun checkNotUpdated() {
        val updatedVersion = LocalData.getForceUpdate(this)
        // The dialog shows only when the stored force-update value is above zero and equals this
        // build's version code. For example, 0 never triggers it, and a stored 12 triggers it only
        // on a build whose code is 12.
        val isNotUpdated = updatedVersion > 0 && updatedVersion == Utils.getVersionCode()

        if (isNotUpdated)
            // The dialog cannot be cancelled and offers only the update button, which opens the
            // app's store page.
            Dialog.init(this)
                .title(R.string.old_version)
                .description(R.string.old_version_desc)
                .positiveButtonText(R.string.update)
                .cancelable(false)
                .positiveButtonClick(View.OnClickListener {
                    Utils.openMarket(this, packageName, true)
                })
                .build()
    }

}
