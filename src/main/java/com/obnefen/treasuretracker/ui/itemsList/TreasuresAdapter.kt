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
 * Binds each Treasure to a ConversationHolder. The context must be an Activity because rows start
 * activities from it.
 */
class TreasuresAdapter(private val context: Activity, private val statusList: List<Treasure>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        return ConversationHolder(inflater.inflate(R.layout.treasure_item_layout, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val status = statusList[position]

        // This cast holds only while onCreateViewHolder always builds a ConversationHolder.
        val data = holder as ConversationHolder
        data.idTextView.text = status.name

        // Listeners are set on every bind, so a recycled row opens the treasure it now shows.
        data.mainLayout.setOnClickListener {
            openTreasure(status)
        }

        if (status.hasImage()){
            data.image.setOnClickListener {
                Log.d("iamgeList", "image: -${status.imageUrl}-")
                ImageActivity.showImage(context, it, status.imageUrl)
            }
            Glide.with(context).asBitmap().load(status.getImage()).into(object : CustomTarget<Bitmap>() {
                override fun onLoadCleared(placeholder: Drawable?) {
                }
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    // A row since recycled for another treasure keeps that treasure's tint.
                    if (data.adapterPosition != position) return
                    // The tint makes the privacy icon stand out from the image: start_bg_gradient
                    // on light images, white on dark ones.
                    if (!Utils.isColorDark(resource)){
                        data.ivPrivacy.setColorFilter(ContextCompat.getColor(context, R.color.start_bg_gradient))
                    }else{
                        data.ivPrivacy.setColorFilter(ContextCompat.getColor(context, R.color.white))
                    }
                }
            })
        }else{
            // Without an image, the row shows the placeholder bitmap from Utils and tapping the
            // image does nothing.
            data.image.isClickable = false
            data.image.setImageBitmap(Utils.getTreasureBitmap(context))
        }


        // Both branches set visibility because recycled rows keep the last state. GONE makes an
        // empty description take no space.
        if (status.description.isNotEmpty()){
            data.textDescription.visibility = View.VISIBLE
            data.textDescription.text = status.description
        }else{
            data.textDescription.visibility = View.GONE
        }

        Utils.setTreasureImage(context, data.image, status, true)

        data.rb.rating = status.rating.toFloat()

        // getTimeAgo gets the timestamp scaled by 1000, so 60 becomes 60000.
        data.updatedTextView.text = (status.timestamp * 1000).getTimeAgo(context)

        data.ivPrivacy.setImageResource(if (status.isPublic) R.drawable.ic_public else R.drawable.ic_not_public)

        data.ivPrivacy.setColorFilter(ContextCompat.getColor(context, R.color.label))

        if (status.isServerSync){
            data.ivNoSync.visibility = View.GONE
        }else{
            data.ivNoSync.visibility = View.VISIBLE
        }
    }

    override fun getItemCount(): Int {
        return statusList.size
    }

    inner class ConversationHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val mainLayout: View = itemView.findViewById(R.id.mainLayout)
        val idTextView: TextView = itemView.findViewById(R.id.textName)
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

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * With a single view type, every holder comes from the one layout in onCreateViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        return 1
    }
}
