/*
 * Builds URLs for files in the bucket named in AWSKeys. The object key is only the local file's
 * name, so any directory part of the path is dropped. generates3ShareUrl asks an S3 client from
 * AmazonUtil to sign a temporary GET link, overriding the response content type with a MIME type
 * guessed from the extension. getUrlFile instead joins a configurable prefix and the file name
 * into a plain unsigned URL.
 */
package com.pelvidor.app.network.aws

import android.content.Context
import android.util.Log
import android.webkit.MimeTypeMap

import com.amazonaws.HttpMethod
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest
import com.amazonaws.services.s3.model.ResponseHeaderOverrides

import java.io.File
import java.util.Date

import kotlin.jvm.JvmStatic

object S3Utils {

    @JvmStatic
    fun generates3ShareUrl(applicationContext: Context?, path: String?) : String
    {
        // A null path makes the File constructor throw NullPointerException, even though the
        // parameter is declared nullable.
        val file = File(path)

        // The !! throws NullPointerException if AmazonUtil returns no client.
        val s3Client = AmazonUtil.getS3Client(applicationContext)!!

        // Set the pre-signed URL to expire after one hour.
        val expiration = Date()
        var msec = expiration.time
        msec += 1000 * 60 * 60 // 1 hour.
        expiration.time = msec

        val override = ResponseHeaderOverrides()
        // This is null when the extension is missing or unknown to MimeTypeMap.
        override.contentType = getMimeType(path)

        // Generate the pre-signed URL.
        val generatePresignedUrlRequest = GeneratePresignedUrlRequest(AWSKeys.BUCKET_NAME, file.getName())
        generatePresignedUrlRequest.method = HttpMethod.GET
        generatePresignedUrlRequest.expiration = expiration
        generatePresignedUrlRequest.setResponseHeaders(override)

        val url = s3Client.generatePresignedUrl(generatePresignedUrlRequest)

        Log.e("Generated Url - ", url.path)
        return url.toString()
    }


    fun getUrlFile(path : String?) : String {
        val file = File(path)
        // If the property is unset, the prefix is the bucket's eu-west-2 virtual-hosted address,
        // so photo.jpg ends up directly under the bucket root.
        return System.getProperty("treasuretracker.photos.url", "https://" + AWSKeys.BUCKET_NAME + ".s3.eu-west-2.amazonaws.com/") + file.getName()
    }
    /**
     * Gets the MIME type of the specified file.
     */
    fun getMimeType(url: String?): String? {
        var type: String? = null
        // Only the extension is used; the type is null when the extension is absent or has no
        // known mapping.
        val extension = MimeTypeMap.getFileExtensionFromUrl(url)
        if (extension != null) {
            val mime = MimeTypeMap.getSingleton()
            type = mime.getMimeTypeFromExtension(extension)
        }
        return type
    }
}
