/*
 * Shows a list of NewRoute records as rows built from route_item_layout. onBindViewHolder fills
 * each row with the name, the time since start, a duration or an active marker, and a count of the
 * treasures recorded between the route's start and end times. It also shows a distance that is
 * computed once and then kept on the route. The row's switch writes the route's isSelected and
 * reports each real change to RouteRepository.activeRoute, keyed by start_time. Routes without a
 * positive end_time keep their switch on. Routes are read and changed in place by adapter
 * position.
 */
package com.obnefen.Routetracker.ui.routes

import android.content.Context
import android.graphics.Typeface
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.obnefen.treasuretracker.R
import com.obnefen.treasuretracker.data.RouteRepository
import com.obnefen.treasuretracker.data.TreasureRepository
import com.obnefen.treasuretracker.data.models.NewRoute
import com.obnefen.treasuretracker.ext.getTimeAgo
import com.obnefen.treasuretracker.ext.getTimeDuration
import com.obnefen.treasuretracker.ext.calculateDistance
import com.obnefen.treasuretracker.ext.getDistance
import com.obnefen.treasuretracker.ext.showRouteDialog

/**
 * routes is indexed directly by adapter position, and binding changes its items (isSelected,
 * distance), so those values carry over to later binds of the same position.
 */
class RoutesAdapter(private val ctx: Context, private val routes: List<NewRoute>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Passing parent with attachToRoot false gives the row its layout params from the
        // RecyclerView and leaves attaching it to the RecyclerView.
        val inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.route_item_layout, parent, false)
        return RouteHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val route = routes[position]
        // The cast holds because onCreateViewHolder only ever creates RouteHolder.
        val routeHolder = holder as RouteHolder
        // Detach the listener of a previously bound route before changing the switch state
        routeHolder.`switch`.setOnCheckedChangeListener(null)
        routeHolder.name.text = route.name
        routeHolder.start.text = route.start_time.getTimeAgo(ctx)
        // A positive end_time marks a finished route, shown in the row's own colour and style.
        // Otherwise the route is active: it shows "active now" in bold accent and its switch is
        // forced on.
        if (route.end_time > 0) {
            routeHolder.duration.text = route.getTimeDuration(ctx)
            // A recycled holder may still carry the bold accent style from an active route, so the
            // colours captured when the holder was built are restored here.
            routeHolder.duration.setTextColor(routeHolder.durationColors)
            routeHolder.duration.setTypeface(null, Typeface.NORMAL)
        } else {
            routeHolder.duration.text = ctx.getString(R.string.active_now)
            routeHolder.duration.setTextColor(ContextCompat.getColor(ctx, com.firebase.ui.auth.R.color.colorAccent))
            routeHolder.duration.setTypeface(null, Typeface.BOLD)
            routeHolder.`switch`.isChecked = true
        }
        // The count shown comes from treasures whose range lies between this route's start and end
        // times.
        val treasures = TreasureRepository.getInstance(ctx).getTreasuresBetween(route.start_time, route.end_time)
        if (treasures.isNotEmpty()) {
            routeHolder.tvNTreasures.text = treasures.size.toString()
            routeHolder.vTreasures.visibility = View.VISIBLE
        } else {
            routeHolder.vTreasures.visibility = View.GONE
        }
        routeHolder.`switch`.setOnCheckedChangeListener { _, isChecked ->
            if (route.end_time > 0) {
                // This only reacts to real changes, so setting the switch to the stored value at
                // the end of binding does not write to the repository again.
                if (routes[position].isSelected != isChecked) {
                    Log.d("settingRoute", "setting to $isChecked, route: ${route.location_list.size}")
                    routes[position].isSelected = isChecked
                    RouteRepository.getInstance(ctx).activeRoute(route.start_time, isChecked)
                }
            } else {
                // An active route always stays selected
                routeHolder.`switch`.isChecked = true
            }
        }
        // The listener is already attached, so this can fire it. For a finished route the value
        // equals isSelected and nothing happens. For an active route with isSelected false, the
        // switch goes from true to false, and the listener sets it back to true.
        routeHolder.`switch`.isChecked = routes[position].isSelected
        routeHolder.mainLayout.setOnClickListener { route.showRouteDialog(ctx) }
        // A distance of 0 is taken as not yet computed. The result is stored on the route, so
        // later binds reuse it, while a route whose computed distance is 0 is recalculated on each
        // bind.
        if (route.distance == 0) {
            route.distance = route.calculateDistance()
        }
        routeHolder.tvDistance.text = route.getDistance(ctx)
        // Both sync icons stay hidden on every row.
        routeHolder.ivSync.visibility = View.GONE
        routeHolder.ivNoSync.visibility = View.GONE

    }

    override fun getItemCount(): Int {
        return routes.size
    }

    /**
     * The start time doubles as the row id.
     */
    override fun getItemId(position: Int): Long {
        return routes[position].start_time
    }

    /**
     * Every row uses the same view type, matching the single holder class.
     */
    override fun getItemViewType(position: Int): Int {
        return 1
    }

    inner class RouteHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val mainLayout: View = itemView.findViewById(R.id.mainLayout)
        val name: TextView = itemView.findViewById(R.id.tvName)
        val start: TextView = itemView.findViewById(R.id.tvStart)
        val duration: TextView = itemView.findViewById(R.id.tvDuration)
        /**
         * This is captured from the inflated layout before any binding changes it, so it keeps the
         * row's original text colours.
         */
        val durationColors = duration.textColors
        val `switch`: Switch = itemView.findViewById(R.id.sw)
        val vTreasures: View = itemView.findViewById(R.id.vTreasures)
        val ivNoSync: ImageView = itemView.findViewById(R.id.ivNoSync)
        val ivSync: ImageView = itemView.findViewById(R.id.ivSync)
        val tvDistance: TextView = itemView.findViewById(R.id.tvDistance)
        val tvNTreasures: TextView = itemView.findViewById(R.id.tvNTreasures)

    }

}
