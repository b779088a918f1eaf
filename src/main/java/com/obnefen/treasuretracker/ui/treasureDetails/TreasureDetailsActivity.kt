/*
 * Creates, edits or deletes one treasure. onCreate picks the mode from the intent extras: an id
 * loads the stored treasure for editing, while no id or the tutorial flag keeps a fresh Treasure.
 * A picked photo is copied to a local file and set on treasure at once, but the form fields are
 * copied into it only on save, which hands it to TreasureRepository and finishes in the
 * repository's callback. Deletion asks for confirmation, calls the server, then removes the local
 * row and posts UpdateTreasuresEvent.
 */
package com.obnefen.treasuretracker.ui.treasureDetails

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.Switch
import com.bumptech.glide.Glide
import com.google.android.gms.location.LocationServices
import com.pelvidor.app.network.ServiceBuilder
import com.pelvidor.app.util.Dialog
import com.obnefen.treasuretracker.R
import com.obnefen.treasuretracker.data.TreasureRepository
import com.obnefen.treasuretracker.data.events.UpdateTreasuresEvent
import com.obnefen.treasuretracker.data.models.Treasure
import com.obnefen.treasuretracker.ui.BaseActivity
import com.obnefen.treasuretracker.util.UserUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus
import java.io.File
import java.util.UUID

class TreasureDetailsActivity : BaseActivity() {

    /**
     * Replaced in onCreate when an existing treasure is edited; every later step changes this one
     * object.
     */
    private var treasure = Treasure()
    /**
     * Decides whether save assigns a new id, owner and timestamp, and whether the delete button is
     * shown.
     */
    private var isNew = true
    private var isTutorial = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_treasure_details)

        // The tutorial opens the screen as for a new treasure and saves nothing.
        isTutorial = intent.getBooleanExtra(EXTRA_TUTORIAL, false)
        val treasureId = intent.getStringExtra(EXTRA_TREASURE_ID)
        // When the tutorial flag is set, an id is ignored and nothing stored is loaded.
        if (treasureId != null && !isTutorial) {
            treasure = TreasureRepository.getInstance(this).getTreasure(treasureId)
            isNew = false
        }

        findViewById<EditText>(R.id.etTreasureName).setText(treasure.name)
        findViewById<EditText>(R.id.etTreasureDescription).setText(treasure.description)
        findViewById<RatingBar>(R.id.rbTreasureRating).rating = treasure.rating.toFloat()
        findViewById<Switch>(R.id.swTreasurePublic).isChecked = treasure.isPublic
        showImage()

        findViewById<ImageView>(R.id.ivTreasurePhoto).setOnClickListener {
            startActivityForResult(
                Intent(Intent.ACTION_GET_CONTENT).setType("image/*"),
                REQUEST_IMAGE
            )
        }
        findViewById<Button>(R.id.bSaveTreasure).setOnClickListener { save() }
        findViewById<Button>(R.id.bDeleteTreasure).run {
            // New treasures, tutorial ones included, have nothing to delete, so the button is
            // hidden.
            visibility = if (isNew) View.GONE else View.VISIBLE
            setOnClickListener { askDelete() }
        }

        // A new treasure is placed at the user's last known position (0,0 when there is none); an
        // edited one keeps its position.
        if (isNew && !isTutorial) {
            LocationServices.getFusedLocationProviderClient(this).lastLocation
                .addOnSuccessListener { location: Location? ->
                    if (location != null) {
                        treasure.latitude = location.latitude
                        treasure.longitude = location.longitude
                    }
                }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // A cancelled picker gives no OK result or no data, and then nothing changes.
        if (requestCode == REQUEST_IMAGE && resultCode == Activity.RESULT_OK && uri != null) {
            // The picked content is copied into the app's files, since the upload reads a file
            // path. The file name becomes the S3 key, so it is unique.
            val file = File(filesDir, UUID.randomUUID().toString().replace("-", "") + ".jpg")
            // When openInputStream returns null, no file is written and imageUri keeps its
            // previous value.
            contentResolver.openInputStream(uri)?.use { input ->
                file.outputStream().use { input.copyTo(it) }
                // This is set only after the copy has finished, so showImage loads the complete
                // file.
                treasure.imageUri = file.absolutePath
                showImage()
            }
        }
    }

    private fun showImage() {
        // An empty image skips Glide, which leaves the picture from the layout in place.
        if (!TextUtils.isEmpty(treasure.getImage()))
            Glide.with(this).load(treasure.getImage())
                .into(findViewById<ImageView>(R.id.ivTreasurePhoto))
    }

    private fun save() {
        // The tutorial closes without validating or storing anything.
        if (isTutorial) {
            finish()
            return
        }
        val etName = findViewById<EditText>(R.id.etTreasureName)
        // A name of only spaces counts as empty, and the error blocks the save.
        if (TextUtils.isEmpty(etName.text.toString().trim())) {
            etName.error = getString(R.string.mandatory)
            return
        }
        treasure.name = etName.text.toString().trim()
        // Unlike the name, the description is stored untrimmed.
        treasure.description = findViewById<EditText>(R.id.etTreasureDescription).text.toString()
        treasure.rating = findViewById<RatingBar>(R.id.rbTreasureRating).rating.toDouble()
        treasure.isPublic = findViewById<Switch>(R.id.swTreasurePublic).isChecked
        // Unsynced, so the repository creates it on the server (id without a hyphen) or modifies
        // it (a server id, with hyphens).
        treasure.isServerSync = false
        // Edits keep their id, owner and timestamp; only new treasures get them here.
        if (isNew) {
            treasure.id = UUID.randomUUID().toString().replace("-", "")
            treasure.userId = UserUtils.getUserId(this)
            // The database stores seconds.
            treasure.timestamp = System.currentTimeMillis() / 1000
        }
        // The screen closes only once the repository calls back.
        TreasureRepository.getInstance(this).saveTreasure(treasure) {
            finish()
        }
    }

    private fun askDelete() {
        Dialog.init(this)
            .title(R.string.delete)
            .description(R.string.sure_question)
            .positiveButtonText(R.string.accept)
            .negativeButtonText(R.string.cancel)
            .positiveButtonClick(View.OnClickListener {
                // The delete runs only after the user accepts the confirmation.
                delete()
            })
            .build()
    }

    /**
     * The local row is deleted once the server has answered, whatever it answered: deleted
     * earlier, a refresh could download it again from the server in the meantime.
     */
    private fun delete() {
        showProgressDialog()
        compositeDisposable.add(
            ServiceBuilder.buildService().deleteTreasure(treasure.id, UserUtils.getUserId(this))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                    { deleteLocally() }
                ) { e: Throwable ->
                    Log.e("updateError", "error deleting treasure: ${e.message}")
                    // Whatever the server answers, the local row goes. Both paths share
                    // deleteLocally, which also hides the progress dialog.
                    deleteLocally()
                }
        )
    }

    private fun deleteLocally() {
        hideProgressDialog()
        TreasureRepository.getInstance(this).deleteTreasure(treasure.id)
        // The event is posted after the row is gone, so lists that reload on UpdateTreasuresEvent
        // no longer show the treasure.
        EventBus.getDefault().post(UpdateTreasuresEvent())
        finish()
    }

    companion object {
        private const val EXTRA_TREASURE_ID = "extra_treasure_id"
        private const val EXTRA_TUTORIAL = "extra_tutorial"
        /**
         * This code is matched in onActivityResult to recognise the image picker's answer.
         */
        private const val REQUEST_IMAGE = 1

        /**
         * No id opens a new treasure; an id edits that treasure.
         */
        fun getIntent(context: Context?, treasureId: String? = null, tutorial: Boolean = false): Intent {
            val intent = Intent(context, TreasureDetailsActivity::class.java)
            // A null id is still put as an extra, and getStringExtra then returns null, which
            // onCreate treats as a new treasure.
            intent.putExtra(EXTRA_TREASURE_ID, treasureId)
            intent.putExtra(EXTRA_TUTORIAL, tutorial)
            return intent
        }
    }
}
