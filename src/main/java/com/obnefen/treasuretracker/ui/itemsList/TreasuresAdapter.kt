/*
 * Shows a list of Treasure records in a RecyclerView, one row per list element in the given order.
 * onCreateViewHolder inflates a row and wraps it in a TreasureHolder, which looks up the row's
 * child views once. onBindViewHolder then fills those views from the treasure at that position and
 * wires taps that open the details screen or the full image. Rows are recycled, so each bind must
 * reset every view state it may change for another treasure.
 */
package com.obnefen.treasuretracker.ui.itemsList

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.pelvidor.app.network.aws.Utils
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.obnefen.treasuretracker.R
import com.obnefen.treasuretracker.data.models.Treasure
import com.obnefen.treasuretracker.ext.getTimeAgo
import com.obnefen.treasuretracker.ui.treasureDetails.ImageActivity
import com.obnefen.treasuretracker.ui.treasureDetails.TreasureDetailsActivity

/**
 * Binds each Treasure to a TreasureHolder. The context must be an Activity because rows start
 * activities from it.
 */
class TreasuresAdapter(private val context: Activity, private val treasures: List<Treasure>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * viewType is ignored because getItemViewType returns a single value; attachToRoot is false
     * because RecyclerView adds the row to the parent itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        return TreasureHolder(inflater.inflate(R.layout.treasure_item_layout, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val treasure = treasures[position]

        // This cast holds only while onCreateViewHolder always builds a TreasureHolder.
        val treasureHolder = holder as TreasureHolder
        treasureHolder.nameTextView.text = treasure.name

        // Each bind replaces the listener, so a recycled row opens the treasure it now shows
        // rather than the one it held before.
        treasureHolder.mainLayout.setOnClickListener {
            openTreasure(treasure)
        }

        if (treasure.hasImage()){
            // The listener captures this bind's treasure, and showImage also gets the tapped view
            // along with the URL.
            treasureHolder.image.setOnClickListener {
                Log.d("iamgeList", "image: -${treasure.imageUrl}-")
                ImageActivity.showImage(context, it, treasure.imageUrl)
            }
            // The bitmap is loaded only to choose the privacy icon's tint: a light image gives the
            // start_bg_gradient color and a dark one gives white. It is not put into any view
            // here, so onLoadCleared has nothing to release.
            Glide.with(context).asBitmap().load(treasure.getImage()).into(object : CustomTarget<Bitmap>() {
                override fun onLoadCleared(placeholder: Drawable?) {
                }
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    // A row since recycled for another treasure keeps that treasure's tint.
                    if (treasureHolder.adapterPosition != position) return
                    if (!Utils.isColorDark(resource)){
                        treasureHolder.ivPrivacy.setColorFilter(ContextCompat.getColor(context, R.color.start_bg_gradient))
                    }else{
                        treasureHolder.ivPrivacy.setColorFilter(ContextCompat.getColor(context, R.color.white))
                    }
                }
            })
        }else{
            // setOnClickListener marks a view clickable, so a row recycled from a treasure with an
            // image would still react to taps; this turns that off.
            treasureHolder.image.isClickable = false
            treasureHolder.image.setImageBitmap(Utils.getTreasureBitmap(context))
        }


        // Both branches set visibility, so a recycled row that hid its description shows it again
        // when the new treasure has one.
        if (treasure.description.isNotEmpty()){
            treasureHolder.textDescription.visibility = View.VISIBLE
            treasureHolder.textDescription.text = treasure.description
        }else{
            treasureHolder.textDescription.visibility = View.GONE
        }

        Utils.setTreasureImage(context, treasureHolder.image, treasure, true)

        treasureHolder.rb.rating = treasure.rating.toFloat()

        // timestamp is treated as seconds and scaled to milliseconds before formatting, e.g.
        // 1700000000 becomes 1700000000000.
        treasureHolder.updatedTextView.text = (treasure.timestamp * 1000).getTimeAgo(context)

        treasureHolder.ivPrivacy.setImageResource(if (treasure.isPublic) R.drawable.ic_public else R.drawable.ic_not_public)

        // This default tint is set on every bind; the Glide callback above may later replace it
        // with a color chosen from the image.
        treasureHolder.ivPrivacy.setColorFilter(ContextCompat.getColor(context, R.color.label))

        // ivNoSync is visible only for treasures not yet synced with the server; both branches are
        // needed because rows are reused.
        if (treasure.isServerSync){
            treasureHolder.ivNoSync.visibility = View.GONE
        }else{
            treasureHolder.ivNoSync.visibility = View.VISIBLE
        }
    }

    override fun getItemCount(): Int {
        return treasures.size
    }

    /**
     * Each lookup runs once per inflated row, and the holder is then reused for many binds.
     */
    inner class TreasureHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val mainLayout: View = itemView.findViewById(R.id.mainLayout)
        val nameTextView: TextView = itemView.findViewById(R.id.textName)
        val textDescription: TextView = itemView.findViewById(R.id.textDescription)
        val image: ImageView = itemView.findViewById(R.id.image)
        val ivPrivacy: ImageView = itemView.findViewById(R.id.ivPrivacy)
        val updatedTextView: TextView = itemView.findViewById(R.id.textUpdated)
        val rb: RatingBar = itemView.findViewById(R.id.rb)
        val ivNoSync: ImageView = itemView.findViewById(R.id.ivNoSync)
    }

    private fun openTreasure(treasure: Treasure){
        context.startActivity(TreasureDetailsActivity.getIntent(context, treasure.id))
    }

    /**
     * Ids are just positions, so an id belongs to a slot rather than a treasure and shifts when
     * items are inserted or removed.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * One constant type means every row shares a single pool of recycled TreasureHolders.
     */
    override fun getItemViewType(position: Int): Int {
        return 1
    }
}
