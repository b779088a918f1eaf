/*
 * Keeps treasures in a local DAO and syncs them with a remote service and S3 image storage.
 * saveTreasure writes the row locally first. Then, for an unsynced treasure owned by the current
 * user, it uploads any local image and then creates or modifies the server record; the id the
 * server returns replaces the local row, which is marked synced. Reads come from the local table,
 * but an empty table counts as not downloaded and starts downloadAllTreasures. An
 * UpdateTreasuresEvent is posted on the default EventBus after local saves, server replies and
 * non-empty downloads so listeners can reload.
 */
package com.obnefen.treasuretracker.data

import android.content.Context
import android.util.Log
import com.pelvidor.app.network.ServiceBuilder
import com.pelvidor.app.network.aws.S3Uploader
import com.pelvidor.app.network.aws.S3Utils
import com.obnefen.treasuretracker.data.events.UpdateTreasuresEvent
import com.obnefen.treasuretracker.data.models.Treasure
import com.obnefen.treasuretracker.util.UserUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus

class TreasureRepository(val context: Context) {

    /**
     * uploadImageTos3 starts each upload on this single uploader and sets a fresh done-listener on
     * it.
     */
    private var s3uploaderObj: S3Uploader? = S3Uploader(context)
    /**
     * Collects every server subscription made here so a caller can dispose them together.
     */
    val compositeDisposable = CompositeDisposable()

    companion object {
        private lateinit var instance: TreasureRepository

        fun getInstance(context: Context): TreasureRepository {
            // Each call builds a new repository and replaces the stored instance.
            instance = TreasureRepository(context)
            return instance
        }

        fun getMockTreasure(): Treasure {
            return Treasure(
                imageUrl = "https://bucket.example/gold_coin.png",
                description = "Emperor Augustus coin",
                name = "2,000-year-old Roman gold coin"
            )
        }
    }

    /**
     * The local insert and onDBAdded run before any network work, and the event at the end fires
     * at once; a second event follows from saveTreasureToDB only if the server sync succeeds.
     */
    fun saveTreasure(treasure: Treasure, onDBAdded: () -> Unit) {
        getDatabase().insert(treasure)
        onDBAdded()
        Log.d("UpdateEvent", "sending UpdateEvent 1" )
        tryUpdateTreasure(treasure)
        EventBus.getDefault().post(UpdateTreasuresEvent())
    }

    /**
     * Treasures already flagged synced, such as downloaded ones, and rows of other users are never
     * sent. With a local imageUri the image goes first, and the record is re-inserted and uploaded
     * only once the callback sees imageUri cleared and hasImage() true.
     */
    private fun tryUpdateTreasure(treasure: Treasure) {
        val isTreasureServerUpdated: Boolean = treasure.isServerSync
        if( isTreasureServerUpdated ) return
        val isTreasureFromCurrentUser = (treasure.userId == UserUtils.getUserId(context))
        if( isTreasureFromCurrentUser.not() ) return

        Log.d("treasureUpdate", "going to update tr with name ${treasure.name}")

        val isImage = treasure.imageUri != null
        if (isImage) {
            saveImageTreasure(treasure) { treasure ->
                if ( treasure.imageUri == null && treasure.hasImage() ) {
                    getDatabase().insert(treasure)
                    uploadTreasureToServer(treasure)
                }
            }
        } else {
            uploadTreasureToServer(treasure)
        }
    }

    private fun uploadTreasureToServer( treasure: Treasure ) {
        // An id containing a hyphen goes to modifyTreasure and any other id to createTreasure; for
        // example "a-1" is modified and "17" is created.
        val idWithHyphen = treasure.id.contains("-")
        if(idWithHyphen)
            updateTreasureToServer(treasure)
        else
            createTreasureToServer(treasure)
    }

    private fun createTreasureToServer(treasure: Treasure) {
        // Work runs on the io scheduler and both callbacks on the main thread; on error only a log
        // line is written and the local row keeps its unsynced flag.
        compositeDisposable.add(
            ServiceBuilder.buildService().createTreasure(treasure)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                    { _treasureId -> saveTreasureToDB(_treasureId, treasure) },
                    { f -> Log.d("updateError", "error: ${f.message}") }
                )
        )
    }

    private fun updateTreasureToServer(treasure: Treasure) {
        compositeDisposable.add(
            ServiceBuilder.buildService().modifyTreasure(treasure)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                    { _treasureId -> saveTreasureToDB(_treasureId, treasure) },
                    { f -> Log.d("updateError", "error: ${f.message}") }
                )
        )
    }

    /**
     * Deleting the old id before inserting the copy keeps a single row when the server returns a
     * different id, and isServerSync = true makes tryUpdateTreasure skip it later.
     */
    private fun saveTreasureToDB( newTreasureId: String, treasure: Treasure ) {
        getDatabase().delete(treasure.id)
        getDatabase().insert(
            treasure.copy(id = newTreasureId, isServerSync = true)
        )
        Log.d("UpdateEvent", "sending UpdateEvent 2" )
        EventBus.getDefault().post(UpdateTreasuresEvent())
    }

    private fun getDatabase(): TreasureDao {
        return DataBase.getInstance(context)!!.treasureDao()
    }

    /**
     * Mutates the passed object: imageUri is cleared and imageUrl set before onSuccess receives
     * that same treasure.
     */
    private fun saveImageTreasure(treasure: Treasure, onSuccess: (Treasure) -> Unit) {
        uploadImageTos3( treasure.imageUri!! ) { imageUrl ->
            treasure.imageUri = null
            treasure.imageUrl = imageUrl
            onSuccess(treasure)
        }
    }

    fun updatePossibleNotSyncTreasures() {
        val possibleNotSyncWithServerTreasures = getDatabase().getNotUpdatedTreasures()
        for (treasure in possibleNotSyncWithServerTreasures) {
            tryUpdateTreasure(treasure)
        }
    }

    /**
     * Sends the current user id and the latest stored timestamp. Received rows are flagged synced
     * before insertAll so they are never uploaded back. onDataLoaded runs after both success and
     * error.
     */
    fun downloadAllTreasures( onDataLoaded: (( ) -> Unit)? = null  ){
        val timestamp = getDatabase().getLastTimestamp()
        compositeDisposable.add(
            ServiceBuilder.buildService()
                .getAllTreasure( UserUtils.getUserId(context),timestamp )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                    { allTreasures ->
                        Log.d("helloTimestamp", "last ts: $timestamp")
                        Log.d("helloTimestamp", "geting from server: ${allTreasures.size}")
                        allTreasures.forEach { it.isServerSync = true }
                        getDatabase().insertAll(allTreasures)
                        // Only new rows are announced: an empty answer would make the list ask again
                        // at once, since an empty table starts a download.
                        if (allTreasures.isNotEmpty()) EventBus.getDefault().post(UpdateTreasuresEvent())
                        onDataLoaded?.invoke()
                    },
                    { f ->
                        Log.d("updateError", "error: ${f.message}")
                        onDataLoaded?.invoke()
                    }
                )
        )
    }

    fun getMyTreasures(): List<Treasure> {
        // An empty table counts as "not downloaded". An empty list is returned now, and the
        // download posts an update event when it finishes with new rows. Each call made while the
        // table is still empty starts another download.
        if( isDataDownloaded() ) {
            Log.d( "MainActivity","isData downloaded inside treasures repo")
            val userId = UserUtils.getUserId(context)
            return getDatabase().getMyTreasures(userId)
        } else {
            Log.d( "MainActivity","downloading data treasure repo")
            downloadAllTreasures()
            return emptyList()
        }
    }

    fun getAllTreasures(): List<Treasure> {
        return if( isDataDownloaded() ) {
            getDatabase().getAllTreasures()
        } else {
            downloadAllTreasures( )
            emptyList()
        }
    }

    /**
     * Both read methods use this to choose between reading the table and starting a download.
     */
    private fun isDataDownloaded() = getDatabase().getAllTreasures().isNotEmpty()

    fun getTreasure(treasureId: String): Treasure {
        return getDatabase().getTreasure(treasureId)
    }

    /**
     * Removes only the local row; no server call is made and no update event is posted.
     */
    fun deleteTreasure(treasureId: String) {
        getDatabase().delete(treasureId)
    }

    // an end of -1 means "until now"; the database stores seconds
    fun getTreasuresBetween(ts: Long, te: Long): List<Treasure> {
        val startDateFinal : Long = ts
        // After the -1 substitution both bounds are milliseconds; for example ts = 5_000 and te =
        // 9_999 become 5 and 9 seconds, since integer division drops the remainder.
        val endDateFinal : Long = if (te == -1L) System.currentTimeMillis() else te
        return getDatabase().getTreasuresBetween(
            startDateFinal / 1000,
            endDateFinal / 1000,
            UserUtils.getUserId(context)
        )
    }


    /**
     * A null uri does nothing. onSuccess runs only when the response equals "Success" ignoring
     * case, and it receives the URL S3Utils builds from the local uri. On error it is never
     * called, so the treasure is not re-saved or uploaded.
     */
    private fun uploadImageTos3(imageUri: String?, onSuccess: (String) -> Unit) {
        if (imageUri != null) {
            s3uploaderObj!!.initUpload(imageUri)
            s3uploaderObj!!.setOns3UploadDone(object : S3Uploader.S3UploadInterface {
                override fun onUploadSuccess(response: String?) {
                    if (response.equals("Success", true)) {
                        Log.d( "mediaImage","url: " + S3Utils.getUrlFile(imageUri))
                        onSuccess(S3Utils.getUrlFile(imageUri))
                    }
                }

                override fun onUploadError(response: String?) {
                    Log.e("S3Test", "Error Uploading $response")
                }
            })
        }
    }
}
