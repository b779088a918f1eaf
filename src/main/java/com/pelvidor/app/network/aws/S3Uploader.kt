package com.pelvidor.app.network.aws

import android.content.Context
import com.obnefen.treasuretracker.network.UploadAmazonS3
import java.io.File

/**
 * Uploads a file to the bucket of AWSKeys under its file name, through UploadAmazonS3. Each
 * upload answers the listener set after its initUpload, read when the transfer ends.
 */
class S3Uploader(private val context: Context) {

    private var uploadDone = arrayOfNulls<S3UploadInterface>(1)

    fun initUpload(path: String) {
        val done = arrayOfNulls<S3UploadInterface>(1)
        uploadDone = done
        UploadAmazonS3.getInstance(context, AWSKeys.COGNITO_POOL_ID)!!.uploadData(File(path), object : UploadAmazonS3.Upload_CallBack {
            override fun success(success: String?) {
                done[0]?.onUploadSuccess("Success")
            }

            override fun error(errormsg: String?) {
                done[0]?.onUploadError(errormsg)
            }
        })
    }

    fun setOns3UploadDone(s3UploadDone: S3UploadInterface) {
        uploadDone[0] = s3UploadDone
    }

    interface S3UploadInterface {
        fun onUploadSuccess(response: String?)
        fun onUploadError(response: String?)
    }
}
