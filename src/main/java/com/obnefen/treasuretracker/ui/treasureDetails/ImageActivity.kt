/*
 * Shows one image from a URL full screen in a zoomable PhotoView. showImage puts the URL in the
 * "extra_image_url" extra and, when given a source view, starts with a shared-element transition
 * named "main_image". onCreate loads the URL with Glide as a bitmap and closes at once if the URL
 * is empty. A tap outside the photo or on the close icon goes back.
 */
package com.obnefen.treasuretracker.ui.treasureDetails

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import androidx.core.app.ActivityOptionsCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.github.chrisbanes.photoview.PhotoView
import com.obnefen.treasuretracker.R
import com.obnefen.treasuretracker.ui.BaseActivity

class ImageActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(R.layout.activity_image_details)

        // showImage defaults the URL to an empty string, which leads to the finish below.
        val imageUrl = intent.getStringExtra("extra_image_url")!!
        if (!TextUtils.isEmpty(imageUrl)) {
            // The no-argument CustomTarget asks Glide for the original size, so zooming has the
            // full-resolution bitmap.
            Glide.with(this).asBitmap().load(imageUrl).into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    findViewById<PhotoView>(R.id.pvImage).run {
                        setImageBitmap(resource)
                    }
                }
                override fun onLoadCleared(placeholder: Drawable?) {
                    // do nothing
                }
            })
        } else {
            finish()
        }
        findViewById<PhotoView>(R.id.pvImage).run {
            setOnOutsidePhotoTapListener {
                // Going back instead of calling finish lets the activity reverse its
                // shared-element transition on the way out.
                onBackPressed()
            }
        }
        findViewById<ImageView>(R.id.ivClose).run {
            setOnClickListener {
                onBackPressed()
            }
        }
    }

    companion object {
        fun showImage(act: Activity, ivView: View? = null, imageUrl: String = "") {
            var options: Bundle? = null
            // Without a view the options stay null and the activity opens with the default
            // animation.
            if (ivView != null)
                options =
                    ActivityOptionsCompat.makeSceneTransitionAnimation(
                        act,
                        ivView,
                        "main_image"
                    ).toBundle()

            val intent = Intent(act, ImageActivity::class.java)
            intent.putExtra("extra_image_url", imageUrl)
            act.startActivity(intent, options)
        }
    }
}
