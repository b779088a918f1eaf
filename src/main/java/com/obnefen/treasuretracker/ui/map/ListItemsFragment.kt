/*
 * Shows the user's own treasures as a two-column staggered grid, newest first, with a placeholder
 * when there are none. The list is reloaded from TreasureRepository each time the fragment starts,
 * and onResponse rebuilds the adapter and layout manager on every load.
 */
package com.obnefen.treasuretracker.ui.map

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.obnefen.treasuretracker.R
import com.obnefen.treasuretracker.data.TreasureRepository
import com.obnefen.treasuretracker.data.models.Treasure
import com.obnefen.treasuretracker.ui.BaseFragment
import com.obnefen.treasuretracker.ui.itemsList.TreasuresAdapter

class ListItemsFragment : BaseFragment() {
    override var TAG = "ListItemsFragment"
    /**
     * Backing list handed to the adapter; it is cleared and refilled on each load rather than
     * replaced.
     */
    private var listTreasures: MutableList<Treasure> = mutableListOf()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_items, container, false)
        Log.d(TAG, "onCreate")
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


    }

    override fun onStart() {
        super.onStart()
        // Reloading here refreshes the grid whenever the fragment starts again; by onStart the
        // view exists, so requireView in onResponse does not throw.
        getTreasures()
    }

    fun getTreasures() {
        Log.d("MapFragment", "geting treasures")
        onResponse(TreasureRepository.getInstance(requireActivity()).getMyTreasures())
    }

    private fun onResponse(response: List<Treasure>) {

        listTreasures.clear()
        // Sorted by timestamp, largest first, so a treasure with timestamp 200 comes before one
        // with 100.
        listTreasures.addAll(response.sortedByDescending { c -> c.timestamp })
        val adapter = TreasuresAdapter(requireActivity(), listTreasures)
        requireView().findViewById<RecyclerView>(R.id.routesRecyclerView).layoutManager =
            StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        requireView().findViewById<RecyclerView>(R.id.routesRecyclerView).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.routesRecyclerView).adapter = adapter
        // The placeholder is shown only when no treasures were returned.
        requireView().findViewById<LinearLayout>(R.id.llNoRoutes).visibility =
            if (listTreasures.size == 0) View.VISIBLE else View.GONE
    }
}
