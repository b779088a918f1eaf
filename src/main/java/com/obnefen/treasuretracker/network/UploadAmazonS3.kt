package com.obnefen.treasuretracker.network

import android.content.Context
import com.amazonaws.ClientConfiguration
import com.amazonaws.auth.AnonymousAWSCredentials
import com.amazonaws.auth.CognitoCachingCredentialsProvider
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
import com.amazonaws.regions.Region
import com.amazonaws.regions.Regions
import com.amazonaws.services.s3.AmazonS3Client
import com.amazonaws.services.cognitoidentity.AmazonCognitoIdentityClient
import com.amazonaws.services.s3.model.CannedAccessControlList
import com.pelvidor.app.network.aws.AWSKeys
import java.io.File

/**
 * Single shared uploader. The constructor builds the credentials provider, the S3 client and the
 * transfer utility once, and it is reached only through getInstance.
 */
class UploadAmazonS3 private constructor(context: Context, cognitoPoolId: String){
    internal var s3Client: AmazonS3Client? = null
    private var credentialsProvider: CognitoCachingCredentialsProvider? = null
    private var transferUtility: TransferUtility? = null
    private var POOL_ID = cognitoPoolId
    private var AMAZON_END_POINT_LINK = System.getProperty("treasuretracker.s3.url", "https://s3.eu-west-2.amazonaws.com/")
    private var AMAZON_REGION = Regions.EU_WEST_2
    private var BUCKET_NAME = AWSKeys.BUCKET_NAME

    companion object {
        private var uploadAmazonS3: UploadAmazonS3? = null

        /**
         * Only the first call creates the instance and uses its context and pool id. Later calls
         * return that same instance, whatever arguments they pass.
         */
        fun getInstance(
            context: Context,
           cognitoPoolId : String
        ): UploadAmazonS3? {
            if (uploadAmazonS3 == null) uploadAmazonS3 =
                UploadAmazonS3(context, cognitoPoolId)
            return uploadAmazonS3
        }

    }


    /**
     * Order matters here: the client needs the credentials provider, and the transfer utility
     * needs the client.
     */
    init {
        val credentialsProvider: CognitoCachingCredentialsProvider = getCredentialProvider(context,POOL_ID)
        val s3Client: AmazonS3Client = getS3Client(context,credentialsProvider)
        transferUtility = getTransferUtility(context,s3Client)
    }


    interface Upload_CallBack {
        fun error(errormsg: String?)
        fun success(success: String?)
    }


    /**
     * Always answers through callBack. With a null file or no transfer utility it calls error at
     * once. Otherwise the listener calls success or error later. The object key is the file name,
     * so uploading another file with the same name to the bucket replaces the earlier object.
     */
    fun uploadData(file: File?,callBack: Upload_CallBack) {
        val transferUtility: TransferUtility? = transferUtility
        if (transferUtility != null&&file!=null) {
            val observer: TransferObserver = transferUtility.upload(
                BUCKET_NAME,  /* BUCKET Name */
                file.name,  /* Object Key Name  the S3 object key name. */
                file,  /* The file to upload */
                CannedAccessControlList.PublicRead /* Enable public read   */
            )

             // Attach a listener to get state updates
             observer.setTransferListener(object : TransferListener {

                override fun onStateChanged(id: Int, state: TransferState) {
                    // Only COMPLETED is reported. Other states, such as paused or canceled,
                    // produce no callback. The returned link is the endpoint text, then the bucket
                    // name, then "/", then the file name.
                    if (state == TransferState.COMPLETED) {
                        callBack.success(
                            AMAZON_END_POINT_LINK+BUCKET_NAME+"/"+file.name)
                    }
                }

                override fun onProgressChanged(
                    id: Int,
                    bytesCurrent: Long,
                    bytesTotal: Long
                ) {
                }

                override fun onError(id: Int, ex: Exception) {
                    // The message has the form "<transfer id>:<exception text>".
                    callBack.error(id.toString()+":"+ex);

                }


            });
        }else
        {
            callBack.error("Amamzones3 is not intialize or File is empty !")
        }
    }


    /**
     * Gets an instance of CognitoCachingCredentialsProvider which is
     * constructed using the given Context.
     *
     * @param context An Context instance.
     * @return A default credential provider.
     */
    private fun getCredentialProvider(
        context: Context,
        pool_id:String
    ): CognitoCachingCredentialsProvider {
        // Created once and cached. Later calls return the first provider even when they pass a
        // different pool_id.
        if (credentialsProvider == null) credentialsProvider = CognitoCachingCredentialsProvider(
            context.applicationContext,
            null, pool_id, null, null,
            AmazonCognitoIdentityClient(AnonymousAWSCredentials(), ClientConfiguration()).apply {
                setRegion(Region.getRegion(AMAZON_REGION))
                System.getProperty("treasuretracker.cognito.url")?.let { setEndpoint(it) }
            },
            null
        )
        return credentialsProvider!!
    }

    /**
     * Gets an instance of S3 client
     *
     * @param context                              The context
     * @param cognitoCachingCredentialsProvider The CognitoCachingCredentialsProvider instance
     * @return A default S3 client.
     */
    private fun getS3Client(
        context: Context,
        cognitoCachingCredentialsProvider: CognitoCachingCredentialsProvider
    ): AmazonS3Client {
        //Amazon s3 End Point
        if (s3Client == null) {
            // The region and endpoint are applied only when the client is first built.
            s3Client = AmazonS3Client(cognitoCachingCredentialsProvider)
            s3Client!!.setRegion(Region.getRegion(AMAZON_REGION))
            s3Client!!.setEndpoint(AMAZON_END_POINT_LINK)
        }
        return s3Client!!
    }

    /**
     * Gets an instance of a S3 transfer utility which is constructed using the
     * given Context
     *
     * @param context        An Context instance.
     * @param amazonS3Client The S3Client instance
     * @return A default S3 transfer utility
     */
    private fun getTransferUtility(
        context: Context,
        amazonS3Client: AmazonS3Client
    ): TransferUtility {
        // Uses the application context, so the long-lived utility does not hold a shorter-lived
        // context.
        if (transferUtility == null) transferUtility =
            TransferUtility(amazonS3Client, context.applicationContext)
        return transferUtility!!
    }



}
