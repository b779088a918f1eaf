package com.pelvidor.app.network.aws

import android.content.Context
import com.amazonaws.services.s3.AmazonS3Client
import com.obnefen.treasuretracker.network.UploadAmazonS3

/**
 * The S3 client of UploadAmazonS3, with Cognito caching credentials from AWSKeys.
 */
object AmazonUtil {

    fun getS3Client(context: Context?): AmazonS3Client? {
        return UploadAmazonS3.getInstance(context!!, AWSKeys.COGNITO_POOL_ID)!!.s3Client
    }
}
