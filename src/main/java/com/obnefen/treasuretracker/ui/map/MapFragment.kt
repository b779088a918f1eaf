/*
 * Shows a Google Map with treasure markers, the line of the route being recorded, lines of past
 * selected routes and the user's location or a fallback one. onViewCreated passes the saved bundle
 * to the MapView and asks for the map. onMapReady stores the GoogleMap, then draws markers and
 * routes and installs camera and click listeners. Most drawing methods return early while the map
 * is still null. gotoLocation sets userLocation and isFakeLocation, and hideTreasure and the info
 * window read them to decide how much of a treasure to show. The map click listener is removed
 * while an info window is open and set again 50 ms after it closes.
 */
package com.obnefen.treasuretracker.ui.map

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.text.Layout
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.pelvidor.app.data.LocalData
import com.pelvidor.app.network.aws.Utils
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.Projection
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.maps.android.PolyUtil
import com.obnefen.treasuretracker.R
import com.obnefen.treasuretracker.data.DataBase
import com.obnefen.treasuretracker.data.RouteRepository
import com.obnefen.treasuretracker.data.TreasureRepository
import com.obnefen.treasuretracker.data.models.Treasure
import com.obnefen.treasuretracker.ext.getTimeAgo
import com.obnefen.treasuretracker.ext.isMine
import com.obnefen.treasuretracker.ext.showRouteDialog
import com.obnefen.treasuretracker.ui.BaseActivity
import com.obnefen.treasuretracker.ui.BaseFragment
import com.obnefen.treasuretracker.ui.sales.SalesDialog
import com.obnefen.treasuretracker.ui.treasureDetails.ImageActivity
import com.obnefen.treasuretracker.ui.treasureDetails.TreasureDetailsActivity
import com.obnefen.treasuretracker.util.BlurView
import com.obnefen.treasuretracker.util.MapsUtils
import com.obnefen.treasuretracker.util.UserUtils
import com.obnefen.treasuretracker.util.getOfflineLocation

/**
 * getMapAsync in onViewCreated hands the GoogleMap back through onMapReady, the OnMapReadyCallback
 * method.
 */
class MapFragment : BaseFragment(), OnMapReadyCallback {
    override var TAG: String = "MapFragment"
    private val MAPVIEW_BUNDLE_KEY = "MapViewBundleKey"
    /**
     * Stays null until onMapReady runs, so every use either checks it or runs from a listener
     * installed after it was set.
     */
    private var map: GoogleMap? = null
    /**
     * Copy of the repository's treasures that loadMarkers draws from; drawTreasures refills it.
     */
    private val listTreasures = mutableListOf<Treasure>()
    var polOpt: PolylineOptions = PolylineOptions().width(20f)
    var userLocation: LatLng? = null
    private var actualRoutePolyline: Polyline? = null
    /**
     * Parallel to pastActiveRoutesIds: the polyline at index i belongs to the route whose
     * start_time is at index i. drawPastActivatedRoutes clears and fills both together, and
     * setPolyClickListener depends on the indexes matching.
     */
    private var pastActiveRoutesPolyline = mutableListOf<Polyline>()
    private var pastActiveRoutesIds = mutableListOf<Long>()
    /**
     * The one circle around the user, removed and replaced each time a real location fix arrives.
     */
    private var polyCircle: Polygon? = null
    private var zoom = 0f
    /**
     * True while the camera sits on a fallback location rather than a real fix. Hidden treasures
     * then ask for location permission instead of opening the sales dialog.
     */
    private var isFakeLocation = true


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_map, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d(TAG, "onCreate")
        // Read under the same key that onSaveInstanceState writes. It is null on first creation,
        // and the MapView is created with that null.
        var mapViewBundle: Bundle? = null
        if (savedInstanceState != null) {
            mapViewBundle = savedInstanceState.getBundle(MAPVIEW_BUNDLE_KEY)
        }
        requireView().findViewById<MapView>(R.id.mapView).onCreate(mapViewBundle)
        // No drawing happens until the map arrives in onMapReady.
        requireView().findViewById<MapView>(R.id.mapView).getMapAsync(this)
        // gotoLocation shows this button only for a fallback location; it opens the location
        // permission settings.
        requireView().findViewById<Button>(R.id.activateLocationButton).setOnClickListener {
            Utils.openLocationPermissionsSettings(requireActivity())
        }
    }

    fun drawTreasures() {
        // A screen that replaced this one leaves nothing to draw on, and must not stop the
        // calls that follow in MainActivity's event handlers.
        if (map == null || !isAdded) return
        // The list is replaced as a whole, so treasures removed from the repository also lose
        // their markers.
        val treasures = TreasureRepository.getInstance(requireActivity()).getAllTreasures()
        listTreasures.clear()
        listTreasures.addAll(treasures)
        loadMarkers()
    }

    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap
        googleMap.isBuildingsEnabled = true
        setMapStyle()
        updateLocation()
        // Markers from an earlier list appear at once; drawTreasures then reloads from the
        // repository and draws them again.
        if (listTreasures.size > 0) loadMarkers()
        drawTreasures()
        drawPastActivatedRoutes()
        updateZoomLines()
        // getInfoWindow clears the map click listener, and this restores it after the window
        // closes. The Handler is bound to the current thread's looper.
        map!!.setOnInfoWindowCloseListener {
            Handler().postDelayed({setPolyClickListener()}, 50)
        }
        setPolyClickListener()
    }

     fun setPolyClickListener() {
         // A tap counts as on a route when PolyUtil finds it within 50 m of the geodesic line. For
         // example, a tap 30 m from a line opens that route's dialog, and a tap 60 m away does
         // nothing. Only the first matching route is opened.
         map!!.setOnMapClickListener { latLng ->
             for (i in 0 until pastActiveRoutesPolyline.size) {
                 if (PolyUtil.isLocationOnPath(latLng,
                                 pastActiveRoutesPolyline[i].points, true, 50.0)) {
                     val route = RouteRepository.getInstance(requireActivity()).getRoute(pastActiveRoutesIds[i])
                     route.showRouteDialog(requireActivity())
                     return@setOnMapClickListener
                 }
             }
         }
    }

    fun setMapStyle() {
        // A local copy lets the nullable property be smart-cast after the null check.
        val map = map
        if (activity != null && map != null) {
            Utils.setMapStyle(requireActivity(), map, LocalData.getMapType(requireActivity()))
        }
    }

    private fun getMapWidth(): Float {
        // Falls back to 10 px when there is no map or activity. Otherwise it uses
        // Utils.getPixelsPerMeter at the camera's latitude and zoom, so line width follows the
        // zoom.
        return if (map == null || activity == null) 10f else Utils.getPixelsPerMeter(requireActivity(), this.map!!.cameraPosition.target.latitude, this.map!!.cameraPosition.zoom).toFloat()
    }

    private fun updateZoomLines() {
        val map = map
        if (map == null || activity == null) return
        // Replaces any earlier camera move listener. On each move it recomputes the width of the
        // current route line and of every past route line from the camera's latitude and zoom.
        map.setOnCameraMoveListener {
            val cameraPosition: CameraPosition = map.cameraPosition
            if (this.zoom != cameraPosition.zoom) {
                if (this.actualRoutePolyline != null) {
                    this.actualRoutePolyline!!.width = Utils.getPixelsPerMeter(activity, cameraPosition.target.latitude, cameraPosition.zoom).toFloat()
                }
                for (polyline in pastActiveRoutesPolyline) {
                    polyline.width = Utils.getPixelsPerMeter(activity, cameraPosition.target.latitude, cameraPosition.zoom).toFloat()
                }
            }
        }
    }

    fun updateLocation() {
        Log.d("MapFragment", "trying to enable location")
        if (!isAdded) {
            return
        }
        // With permission, the map shows the my-location layer and button, and the fused provider
        // is asked for its last known fix.
        if (Utils.areLocationPermissionsEnabled(requireActivity())) {
            val gMap = map
            if (gMap != null) {
                gMap.isMyLocationEnabled = true
                val uiSettings = gMap.uiSettings
                uiSettings.isMyLocationButtonEnabled = true
                val fusedLocationClient = LocationServices.getFusedLocationProviderClient(requireActivity())
                fusedLocationClient.lastLocation
                    .addOnSuccessListener { location: Location? ->
                        // Got last known location. In some rare situations this can be null.
                        if (location != null && context != null) {
                            gotoLocation(location)
                            val user = getUser()
                                user?.let {
                                    // The circle is centred on the fix and sized by the user's
                                    // maxRadius. The old one is removed first, so only one is ever
                                    // on the map.
                                    val circle = MapsUtils.createPolygonWithCircle(requireActivity(), LatLng(location.latitude, location.longitude), it.maxRadius!!)
                                    if (polyCircle != null) polyCircle!!.remove()
                                    polyCircle =  gMap.addPolygon(circle)
                                }
                        } else if (context != null) {
                           // No last fix is known, so the offline location built from the stored
                           // user location is used and marked as fake.
                           val location = getOfflineLocation(requireActivity(), getUser()?.location)
                            gotoLocation(location, true)
                        }
                    }
            }
        } else {
            // Without permission, the same fallback location is used and marked as fake.
            val location = getOfflineLocation(requireActivity(), getUser()?.location)
            gotoLocation(location, true)
        }
    }


    fun gotoLocation(location: Location, isFakeLocation: Boolean = false) {
        // Returns before changing isFakeLocation or userLocation when the map is not ready.
        val map = map ?: return
        this.isFakeLocation = isFakeLocation
        requireView().findViewById<Button>(R.id.activateLocationButton).visibility = if (isFakeLocation) View.VISIBLE else View.GONE
        userLocation = LatLng(location.latitude, location.longitude)
        // The camera jumps to zoom 0 for a fallback location or 12 for a real one. The next line
        // animates to 4 or 15, so the map zooms in from there.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(userLocation!!, if (isFakeLocation) 0f else 12f))
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(userLocation!!, if (isFakeLocation) 4f else 15f))
    }

    /**
     * Links each drawn marker to its treasure for the click handlers and the info window adapter.
     */
    private val allMarkersMap = mutableMapOf<Marker, Treasure>()
    private fun loadMarkers() {
        Log.d("MapFragment", "charging markers")
        val map = map ?: return
        // Markers from the previous call are removed before new ones are drawn.
        for (entry in allMarkersMap)
            entry.key.remove()

        try {
            val userId = UserUtils.getUserId(requireActivity())
            for (treasure in listTreasures) {
                val markerOpt: MarkerOptions = MarkerOptions().position(
                       LatLng(treasure.latitude, treasure.longitude)
                )
                // The icon depends on the treasure's rating and on whether it is the user's own.
                // Anchor (0.5, 0.5) centres the icon on the position.
                val marker = map.addMarker(markerOpt.icon(BitmapUtils.getMarker(requireActivity(), treasure.rating, treasure.isMine(userId))).anchor(0.5f, 0.5f))
                allMarkersMap[marker] = treasure
            }

            // For a hidden treasure, a fallback location leads to a permission request and a real
            // one to the sales dialog. For a visible treasure, the user's own opens its details,
            // someone else's with an image opens the image, and anything else does nothing.
            map.setOnInfoWindowClickListener { marker: Marker ->
                val treasure = allMarkersMap[marker]!!
                if (hideTreasure(treasure)) {
                    if (isFakeLocation)
                       Utils.requestLocationPermissions(requireActivity())
                    else
                        SalesDialog.showDialog(requireActivity() as BaseActivity)
                } else {
                    if (treasure.isMine(UserUtils.getUserId(requireActivity()))) {
                        requireActivity().startActivity(TreasureDetailsActivity.getIntent(context, treasure.id))
                    } else if (treasure.hasImage()) {
                        ImageActivity.showImage(requireActivity(),
                                imageUrl = treasure.imageUrl)
                    }
                }
            }



            map.setOnMarkerClickListener { marker ->
                val projection: Projection = map.projection
                // The marker's screen point is moved up by map_offset pixels and turned back into
                // a LatLng. Centring the camera there leaves the marker map_offset px below the
                // centre, which gives room for the info window above it.
                val markerPoint = projection.toScreenLocation(marker.position)
                markerPoint.offset(0, -resources.getDimensionPixelSize(R.dimen.map_offset))
                val targetPoint = projection.fromScreenLocation(markerPoint)
                map.animateCamera(CameraUpdateFactory.newLatLng(targetPoint), 250, null)
                marker.showInfoWindow()
                // Returning true stops the map's default marker handling, which is why
                // showInfoWindow is called above.
                true
            }

            // bitmap and treasureId persist across calls. The image can then be loaded once and
            // drawn when showInfoWindow asks for the window again.
            map.setInfoWindowAdapter(object : GoogleMap.InfoWindowAdapter {
                var bitmap: Bitmap? = null
                var treasureId: String = ""
                override fun getInfoWindow(marker: Marker): View {
                    // The map click listener is removed while the window is open, so a tap that
                    // closes it does not also open a route dialog.
                    this@MapFragment.map!!.setOnMapClickListener(null)
                    val myContentView: View = layoutInflater.inflate(R.layout.custom_infowindow, null)
                    val treasure  = allMarkersMap[marker]
                    if (treasure != null) {
                        val title = myContentView.findViewById<TextView>(R.id.tvTitle)
                        val tvDescription = myContentView.findViewById<TextView>(R.id.tvDescription)
                        val image = myContentView.findViewById<ImageView>(R.id.image)
                        val imagePrivacy = myContentView.findViewById<ImageView>(R.id.image_privacy)
                        val tvTreasureTimestamp = myContentView.findViewById<TextView>(R.id.tvTreasureTimestamp)
                        val blurView = myContentView.findViewById<BlurView>(R.id.blurView)
                        val tvRadiusOut = myContentView.findViewById<TextView>(R.id.tvRadiusOut)

                        val shadow = myContentView.findViewById<View>(R.id.shadow)
                        val tvEnableLocation = myContentView.findViewById<TextView>(R.id.tvEnableLocation)

                        val notVisibleLayout = myContentView.findViewById<View>(R.id.notVisibleLayout)
                        val notVisibleLayout2 = myContentView.findViewById<View>(R.id.notVisibleLayout2)


                        title.text = treasure.name
                        if (!TextUtils.isEmpty(treasure.description)) {
                            tvDescription.text = treasure.description
                            tvDescription.visibility = View.VISIBLE
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                                tvDescription.justificationMode = Layout.JUSTIFICATION_MODE_INTER_WORD
                            }
                        } else {
                            tvDescription.visibility = View.GONE
                        }
                        // The timestamp is in seconds and getTimeAgo is given milliseconds. For
                        // example, 1500 becomes 1,500,000.
                        val time = treasure.timestamp * 1000
                        tvTreasureTimestamp.text = time.getTimeAgo(requireActivity(), false)
                        //Check permissions:

                        if (!hideTreasure(treasure)) {    //inside radius
                            // The treasure is in reach, so the blur and both "not visible"
                            // overlays are removed.
                            blurView.disable()
                            notVisibleLayout.visibility = View.GONE
                            notVisibleLayout2.visibility = View.GONE
                        } else {
                            // A hidden treasure shows either a prompt to enable location, when on
                            // a fallback location, or an out-of-radius notice.
                            if (isFakeLocation) {
                                tvEnableLocation.visibility = View.VISIBLE
                                tvRadiusOut.visibility = View.GONE
                            } else {
                                tvEnableLocation.visibility = View.GONE
                                tvRadiusOut.visibility = View.VISIBLE
                            }
                        }


                        // Opening another marker's window drops the cached bitmap, so one
                        // treasure's image never appears on another's window.
                        if (treasureId != treasure.id) {
                            treasureId = treasure.id
                            bitmap = null
                        }
                        if (treasure.hasImage()) {
                            // The first call starts a Glide load and returns the window without
                            // the image. The reload below calls getInfoWindow again, which then
                            // takes the cached branch.
                            if (bitmap == null) {
                                image.visibility = View.VISIBLE
                                shadow.visibility = View.VISIBLE
                                Glide.with(requireActivity())
                                        .asBitmap()
                                        .load(treasure.imageUrl)
                                        .into(object : CustomTarget<Bitmap>() {
                                            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                                                // image ready, unless another marker's window
                                                // was opened meanwhile
                                                if (treasureId != treasure.id) return
                                                // Stored before showInfoWindow, so the new
                                                // getInfoWindow call finds the bitmap and sets it.
                                                bitmap = resource
                                                marker.showInfoWindow()
                                                image.setImageBitmap(bitmap)
                                            }
                                            override fun onLoadCleared(placeholder: Drawable?) {
                                                // this is called when imageView is cleared on lifecycle call or for
                                                // some other reason.
                                                // if you are referencing the bitmap somewhere else too other than this imageView
                                                // clear it here as you can no longer have the bitmap
                                            }
                                        })
                            } else {
                                image.setImageBitmap(bitmap)
                            }
                        } else {
                            image.visibility = View.GONE
                            shadow.visibility = View.GONE
                            // Without an image, the privacy icon keeps its default tint.
                            imagePrivacy.setColorFilter(ContextCompat.getColor(requireActivity(), R.color.start_bg_gradient))
                        }

                        if (!TextUtils.isEmpty(treasure.userId)) {
                            // The privacy icon appears only on the user's own treasures and shows
                            // whether the treasure is public.
                            if (treasure.userId == UserUtils.getUserId(requireActivity())) {
                                imagePrivacy.visibility =  View.VISIBLE
                                imagePrivacy.setImageResource(if (treasure.isPublic) R.drawable.ic_public else R.drawable.ic_not_public)

                                // Over a dark image the icon is tinted white, as judged by
                                // Utils.isColorDark.
                                if (bitmap != null && Utils.isColorDark(bitmap!!)) {
                                    imagePrivacy.setColorFilter(ContextCompat.getColor(requireActivity(), R.color.white))
                                } else {
                                    imagePrivacy.setColorFilter(ContextCompat.getColor(requireActivity(), R.color.start_bg_gradient))
                                }
                            } else {
                                imagePrivacy.visibility = View.GONE
                            }
                        } else {
                            imagePrivacy.visibility = View.GONE
                        }
                    }
                    return myContentView
                }

                override fun getInfoContents(marker: Marker): View? {
                    return null
                }
            })
        } catch (e: Exception) {
            // Any failure while setting up markers or listeners is logged and reported. Markers
            // added before the failure stay on the map.
            Log.d("MapFragment", "error: " + e.message)
            (activity as BaseActivity).firebase_log("event_failure", "error charge markers ${e.message}")
        }
    }

    /**
     * Returns false for the user's own treasures. Others are visible only when userLocation is
     * known and the distance in km is below the user's maxRadius; with no location they stay
     * hidden. For example, 2.5 km with maxRadius 5 is visible, while exactly 5 km stays hidden
     * because the test is strict.
     */
    fun hideTreasure(treasure: Treasure): Boolean {
        var hideTreasure = true
        val userId = UserUtils.getUserId(requireActivity())
        if (treasure.userId == userId) {
            hideTreasure = false //it is mine
        } else {
            userLocation?.let {
                val locA = Location("treasure")
                locA.latitude = treasure.latitude
                locA.longitude = treasure.longitude
                val locB = Location("user")
                locB.latitude = it.latitude
                locB.longitude = it.longitude
                // distanceTo gives metres; dividing by 1000 gives km to compare with maxRadius.
                val distanceInKm = locA.distanceTo(locB) / 1000 //to km
                val user = DataBase.getInstance(requireActivity())!!.userDao().getUser(userId)
                if (distanceInKm < user.maxRadius!!) {
                    hideTreasure = false //within the user's max radius, so it is visible
                }
            }
        }
        return hideTreasure
    }

    fun drawPastActivatedRoutes() {
        // As in drawTreasures, a replaced screen draws nothing.
        if (!isAdded) return
        //we draw once the lines are recovered from DB
        RouteRepository.getInstance(requireActivity()).getSelectedRoutes {
            // Routes arrive in a callback that can run after the fragment is gone, so the check is
            // repeated.
            if (!isAdded)
                return@getSelectedRoutes
            //clear old lines here, so calls that overlap do not draw them twice
            for (route in pastActiveRoutesPolyline) route.remove()
            pastActiveRoutesPolyline.clear()
            pastActiveRoutesIds.clear()
            for (route in it) {
                // Width comes from the current camera so new lines match the lines already drawn.
                val polyOptions = PolylineOptions().width(getMapWidth()).color(ContextCompat.getColor(requireActivity(), R.color.black_seventy_transp))
                for (latLng in route.location_list) polyOptions.add(latLng)
                // Without a map, neither the polyline nor its id is stored, so the two lists stay
                // the same length.
                if (map != null) {
                    val polyline = map!!.addPolyline(polyOptions)
                    pastActiveRoutesPolyline.add(polyline)
                    // start_time is the key setPolyClickListener passes to getRoute.
                    pastActiveRoutesIds.add(route.start_time)
                }
            }
        }
    }

    fun drawActualRoute() {
        Log.d("LocationServiceMap", "============")
        Log.d("LocationService", "---drawActualRoute inside MapFragment")
        if (activity == null) return

        // The whole current route is redrawn on each call. The old line is removed first, and if
        // there is no current route nothing new is drawn.
        if (actualRoutePolyline != null) {
            actualRoutePolyline!!.remove()
        }
        val route = RouteRepository.getInstance(requireActivity()).getActualRoute()
        if (route != null) {
            val polyOptions = PolylineOptions().width(getMapWidth()).color(ContextCompat.getColor(requireActivity(), R.color.main_trans))
            for (latLng in route.location_list) {
                polyOptions.add(latLng)
            }
            if (map != null) {
                actualRoutePolyline = map!!.addPolyline(polyOptions)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume")
        if (requireView().findViewById<MapView>(R.id.mapView) != null)
            // The MapView must get the fragment's lifecycle calls to keep the map running and to
            // release it.
            requireView().findViewById<MapView>(R.id.mapView).onResume()
    }

    override fun onPause() {
        super.onPause()
        if (requireView().findViewById<MapView>(R.id.mapView) != null)
            requireView().findViewById<MapView>(R.id.mapView).onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // An existing bundle is reused; otherwise a new one is attached before the MapView writes
        // into it, so onViewCreated finds it under the same key.
        var mapViewBundle = outState.getBundle(MAPVIEW_BUNDLE_KEY)
        if (mapViewBundle == null) {
            mapViewBundle = Bundle()
            outState.putBundle(MAPVIEW_BUNDLE_KEY, mapViewBundle)
        }
        if (view?.findViewById<MapView>(R.id.mapView) != null)
            requireView().findViewById<MapView>(R.id.mapView).onSaveInstanceState(mapViewBundle)
    }

    override fun onLowMemory() {
        super.onLowMemory()
        if (view?.findViewById<MapView>(R.id.mapView) != null)
            requireView().findViewById<MapView>(R.id.mapView).onLowMemory()
    }

    // The view, and with it the MapView, goes at onDestroyView; onDestroy finds no view.
    override fun onDestroyView() {
        super.onDestroyView()
        if (view?.findViewById<MapView>(R.id.mapView) != null)
            requireView().findViewById<MapView>(R.id.mapView).onDestroy()
    }
}
