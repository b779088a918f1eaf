/*
 * Lists purchasable billing products in a RecyclerView and lets the user pick at most one.
 * selection holds the chosen position, or -1 when nothing is chosen. Tapping a row toggles it,
 * reports the product or null through selectionListener, and rebinds every row so that only the
 * selected one shows the highlight background.
 */
package com.obnefen.treasuretracker.ui.sales

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.SkuDetails
import com.obnefen.treasuretracker.R

class ProductPlanAdapter(
    private val context: Context,
    private val products: List<SkuDetails>,
    val selectionListener: (SkuDetails?) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * -1 means nothing is selected; any other value is an index into products.
     */
    var selection = -1

    inner class ProductViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val root: View = itemView.findViewById(R.id.root)
        val name: TextView = itemView.findViewById(R.id.tvName)
        val description: TextView = itemView.findViewById(R.id.tvDescription)
        val price: TextView = itemView.findViewById(R.id.tvPrice)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.item_product, parent, false)
        return ProductViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val plan = products[position]
        when (holder) {
            is ProductViewHolder -> {
                // Drop the trailing parenthesized suffix from the product title
                holder.name.text = plan.title.replace(Regex("""(?> \(.+?\))$"""), "")
                // The background is set or cleared on every bind, because a recycled holder would
                // otherwise keep the previous row's highlight.
                holder.root.background = if (selection == position) {
                    ContextCompat.getDrawable(context, R.drawable.plan_selection)
                } else {
                    null
                }
                holder.description.text = plan.description
                holder.price.text = plan.price
                holder.root.setOnClickListener {
                    // Tapping the selected row clears it, and tapping another row moves the
                    // selection. For example, with selection 2, a tap on row 2 gives -1 and a tap
                    // on row 0 gives 0.
                    selection = if (position == selection) -1 else position
                    selectionListener(if (selection == -1) null else plan)
                    // A full refresh is used because both the previously selected row and the
                    // newly selected row change background.
                    notifyDataSetChanged()
                }
            }
        }
    }

    override fun getItemId(position: Int): Long {
        return products[position].priceAmountMicros
    }

    override fun getItemViewType(position: Int): Int {
        return 1
    }

    override fun getItemCount(): Int {
        return products.size
    }
}
