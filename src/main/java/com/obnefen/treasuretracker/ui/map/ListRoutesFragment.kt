package com.obnefen.treasuretracker.ui.map

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obnefen.Routetracker.ui.routes.RoutesAdapter
import com.obnefen.treasuretracker.R
import com.obnefen.treasuretracker.data.RouteRepository
import com.obnefen.treasuretracker.data.models.NewRoute
import com.obnefen.treasuretracker.ui.BaseActivity
import com.obnefen.treasuretracker.ui.BaseFragment

class ListRoutesFragment : BaseFragment() {
    override var TAG = "ListRoutesFragment"
    private var listRoutes: MutableList<NewRoute> = mutableListOf()

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_routes, container, false)
        Log.d(TAG,"onCreate")
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Routes load once per view creation, not on every onStart.
        updateData()
    }

    fun updateData() {

        showProgressDialog()
        // The progress dialog stays visible until the repository calls back with the routes; it is
        // hidden through the activity kept here, as this screen may have left it by then. The list
        // is filled only while the view is still there.
        val host = activity as? BaseActivity
        RouteRepository.getInstance(requireActivity()).getAllRoutes { response ->
            host?.hideProgressDialog()
            if (view != null) onResponse(response)
        }
    }

    /**
     * requireView throws if this runs after the view has been destroyed, so updateData checks it.
     */
    private fun onResponse(response: List<NewRoute>) {
        listRoutes.clear()
        listRoutes.addAll(response)
        val adapter = RoutesAdapter(requireActivity(), response)
        requireView().findViewById<RecyclerView>(R.id.routesRecyclerView).layoutManager = LinearLayoutManager(requireActivity())
        requireView().findViewById<RecyclerView>(R.id.routesRecyclerView).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.routesRecyclerView).adapter = adapter
        // The "no routes" placeholder is shown only when the response is empty.
        requireView().findViewById<LinearLayout>(R.id.llNoRoutes).visibility = if(listRoutes.size == 0) View.VISIBLE else View.GONE
    }
}
