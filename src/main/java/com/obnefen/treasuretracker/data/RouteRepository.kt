/*
 * Manages recorded routes in three ways: it opens and closes the current route (end_time 0),
 * appends GPS points to it, and syncs rows with a server in both directions. Every local change
 * that must reach the server sets isServerSync to false. updatePossibleNotSyncRoutes later uploads
 * those rows and marks each one synced when the request succeeds. Changes post EventBus events so
 * list screens reload. DAO calls run on the caller's thread, while Rx results and launched
 * coroutines are delivered on the main thread.
 */
package com.obnefen.treasuretracker.data

import android.content.Context
import android.text.TextUtils
import android.util.Log
import com.pelvidor.app.network.ServiceBuilder
import com.google.android.gms.maps.model.LatLng
import com.obnefen.treasuretracker.data.events.UpdateListRoutesEvent
import com.obnefen.treasuretracker.data.events.UpdateNewLocation
import com.obnefen.treasuretracker.data.events.UpdatePastRoutesEvent
import com.obnefen.treasuretracker.data.models.NewLatLngConverter
import com.obnefen.treasuretracker.data.models.NewRoute
import com.obnefen.treasuretracker.data.models.dto.RouteDto
import com.obnefen.treasuretracker.ext.calculateDistance
import com.obnefen.treasuretracker.service.EndlessService
import com.obnefen.treasuretracker.util.UserUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.text.SimpleDateFormat
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.greenrobot.eventbus.EventBus

class RouteRepository(val context: Context): CoroutineScope {
    private var job: Job = Job()
    /**
     * Collects the Rx subscriptions for deletes, uploads and downloads.
     */
    val compositeDisposable = CompositeDisposable()
    /**
     * Default route names come from this pattern in the device locale. For example, a start at
     * 14:30 on 5 March becomes "Mar 05 @ 14:30".
     */
    val sdf = SimpleDateFormat("MMM dd @ HH:mm")

    /**
     * Main plus this repository's own job, so callbacks passed to getSelectedRoutes and
     * getAllRoutes run on the main thread. Room moves the suspend queries off that thread by
     * itself.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    companion object
    {
        private lateinit var INSTANCE: RouteRepository

        // Every call builds a new repository and overwrites INSTANCE, so callers do not share one
        // object. Each instance has its own job and disposables.
        fun getInstance(context: Context): RouteRepository{
            INSTANCE = RouteRepository(context)
            return INSTANCE
        }
    }

    /**
     * Looks up the database singleton on every call rather than caching the DAO.
     */
    private fun getDatabase(): NewRoutesDao {
        return DataBase.getInstance(context)!!.routesDao()
    }

    /**
     * Returns the one open route. If several are open, all are closed (distance computed, end_time
     * set, flagged unsynced so the closed state is uploaded) and null is returned, so the next call
     * finds none open.
     */
    fun getActualRoute(): NewRoute? {
        val actualRoutes = getDatabase().getActualRoute()
        if (actualRoutes.size > 1) {
            //correct multiple active routes
            actualRoutes.forEach { route ->
                route.distance = route.calculateDistance()
                route.end_time = System.currentTimeMillis()
                route.isServerSync = false
                getDatabase().insert(route)
            }
            EventBus.getDefault().post(UpdateListRoutesEvent())
            EventBus.getDefault().post(UpdatePastRoutesEvent())
        } else if (actualRoutes.size == 1) {
            return actualRoutes[0]
        }
        return null
    }

    /**
     * Route ids take the form userId-startTime. For user "u1" starting at 1700000000000, the id is
     * "u1-1700000000000". No check is made for a route that is already open.
     */
    fun startRoute(){
        val id = UserUtils.getUserId(context)
        val startTime = System.currentTimeMillis()
        val routeId = id+"-"+startTime
        val temporalName = sdf.format(startTime)
        val newRoute = NewRoute(
            routeId,
            id,
            startTime,
            temporalName, 0)
        newRoute.isServerSync = false
        getDatabase().insert(newRoute)
        EventBus.getDefault().post(UpdateListRoutesEvent())
    }

    /**
     * Goes through REPLACE, so a route with an existing id overwrites the stored row in full.
     */
    fun insertRoute(route: NewRoute){
        getDatabase().insert(route)
    }

    /**
     * Returns the new point count, or 0 when there is not exactly one open route. Each point
     * rewrites the whole row through REPLACE, flagged unsynced so the new point is uploaded.
     */
    fun addNewLocation(loc: LatLng): Int{
        val actualRoute = getActualRoute()
        Log.d("LocationService", "---addNewLocation")
        actualRoute?.let {route ->
            route.location_list += loc
            route.isServerSync = false
            getDatabase().insert(route)
            EventBus.getDefault().post(UpdateNewLocation())
            Log.d("LocationService", "---new location added and event sent")
            return route.location_list.size
        }

        return 0
    }

    /**
     * Returns the closed route, or null when nothing was open. It is flagged unsynced, so its end
     * time and distance are uploaded even when it was uploaded while recording.
     */
    fun finishActualRoute(): NewRoute? {
        val ar = getActualRoute()
        ar?.let { route ->
            route.distance = route.calculateDistance()
            route.end_time = System.currentTimeMillis()
            route.isServerSync = false
            getDatabase().insert(route)
            EventBus.getDefault().post(UpdateListRoutesEvent())
            EventBus.getDefault().post(UpdatePastRoutesEvent())
        }
        return ar
    }

    fun getRoute(startTime: Long): NewRoute{
        return getDatabase().getRoute(startTime)
    }

    /**
     * The local row is removed and the refresh events are posted without waiting for the server. A
     * failed server delete is only logged.
     */
    fun deleteRoute(id: String){
        getDatabase().delete(id)

        val endpoints = ServiceBuilder.buildService()
        val userId = UserUtils.getUserId(context)
            compositeDisposable.add(endpoints.deleteRoute(id, userId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                    {
                    }
                ) { e: Throwable ->
                    Log.e("updateError", "error deleting route: ${e.message}")
                }
                )
        EventBus.getDefault().post(UpdateListRoutesEvent())
        EventBus.getDefault().post(UpdatePastRoutesEvent())

    }

    /**
     * Delivers closed routes with isSelected set, on the main thread.
     */
    fun getSelectedRoutes(onSuccess: ((List<NewRoute>) -> Unit)){
        launch {
            onSuccess(getDatabase().getSelectedPastRoutes())
        }
    }

    /**
     * Delivers only closed routes, so the open route (end_time 0) is left out.
     */
    fun getAllRoutes(onSuccess: ((List<NewRoute>) -> Unit)){
        launch {
            onSuccess(getDatabase().getAllRoutes())
        }

    }

    /**
     * Renames by start_time and does not clear isServerSync, so the new name reaches the server
     * only with the route's next upload. An empty name is not sent at all.
     */
    fun renameRoute( startTime: Long, name: String = ""){
        getDatabase().changeRouteName(startTime, name)
        EventBus.getDefault().post(UpdateListRoutesEvent())
    }

    /**
     * isSelected is not part of RouteDto, so selection stays local.
     */
    fun activeRoute( startTime: Long, checked: Boolean){
        getDatabase().activateRoute(startTime, checked)
        EventBus.getDefault().post(UpdatePastRoutesEvent())
    }

    /**
     * Starts one asynchronous upload per unsynced row, including an open route. Rows that fail or
     * are skipped stay unsynced and are retried on the next call.
     */
    fun updatePossibleNotSyncRoutes() {
        val notSyncRoutes = getDatabase().getNotUpdatedRoutes()
        notSyncRoutes.forEach { route ->
            tryUpdateRoute(route)
        }
    }

    /**
     * Rows owned by another user, or holding more than MAX_LOCATION_SIZE points, return early and
     * remain unsynced.
     */
    private fun tryUpdateRoute(route: NewRoute) {
        if (route.isServerSync)
            return
        if (route.userId != UserUtils.getUserId(context))
            return
        if (route.location_list.size > EndlessService.MAX_LOCATION_SIZE)
            return


        Log.d("treasureUpdate", "going to update tr with name " + route.name)

        val routeModel = RouteDto(
            route.id,
            route.userId,
            route.start_time
        )

        // A blank name is left unset on the DTO instead of being sent empty.
        if (!TextUtils.isEmpty(route.name))
            routeModel.name = route.name

        // An open route is sent with end_time 0. finishActualRoute then flags it again, so the
        // final end time is uploaded later.
        routeModel.end_time = route.end_time

        // An empty point list leaves location_list unset on the DTO.
        if (route.location_list.isNotEmpty()) {
            routeModel.location_list = NewLatLngConverter.convertRouteToString(route.location_list)
        }


        val endpoints = ServiceBuilder.buildService()

        // The request runs on the io scheduler and its result on the main thread, so saveRouteToDB
        // writes to the database from the main thread.
        compositeDisposable.add(
            endpoints.createOrModifyRoute(routeModel)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                    {
                        // Marks the row synced by id only, and only on success. Errors are logged
                        // and leave the flag false.
                        saveRouteToDB(route.id)
                    }, { e ->
                        Log.d("updateError", "error: ${e.message}")
                    }
                )
        )
    }

    private fun saveRouteToDB(routeId: String) {
        getDatabase().setRouteSync(routeId, true)
        EventBus.getDefault().post(UpdatePastRoutesEvent())
    }

    /**
     * Fetches all of the user's routes, since another device may upload a route that starts before
     * the newest local one. Only routes not held locally are stored, so local rows keep their state;
     * they arrive selected and synced. onDataLoaded runs on both success and error.
     */
    fun downloadAllRoutes(onDataLoaded:(() -> Unit)? = null){
        val endpoints = ServiceBuilder.buildService()
        val userId = UserUtils.getUserId(context)

        compositeDisposable.add(endpoints.getAllRoutes(userId, 0)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(
                { routes ->
                    val held = getDatabase().getActualRoute().map { it.id } +
                            runBlocking { getDatabase().getAllRoutes() }.map { it.id }
                    routes.filter { it.id !in held }.forEach { routeDto ->
                        val newRoute = NewRoute(
                            routeDto.id,
                            routeDto.userId,
                            routeDto.start_time,
                            routeDto.name
                        )
                        newRoute.end_time = routeDto.end_time
                        newRoute.isSelected = true
                        newRoute.isServerSync = true

                        newRoute.location_list =
                            NewLatLngConverter.convertStringToRoute(routeDto.location_list)
                        // The distance is recomputed from the downloaded points rather than taken
                        // from the server.
                        newRoute.distance = newRoute.calculateDistance()
                        getDatabase().insert(newRoute)
                        Log.d("routeInfo", "ts: ${newRoute.start_time}")
                    }
                    Log.d("routeInfo", "total size routes: ${routes.size}")
                    EventBus.getDefault().post(UpdateListRoutesEvent())
                    EventBus.getDefault().post(UpdatePastRoutesEvent())
                    // Runs after all inserts and events, so the caller sees the merged data.
                    onDataLoaded?.invoke()

                }
            ) { e ->
                Log.d("routeInfo", "error: ${e.message}")
                onDataLoaded?.invoke()
            }
        )
    }

}
