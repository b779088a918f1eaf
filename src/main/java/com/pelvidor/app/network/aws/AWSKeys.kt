/*
 * Holds the AWS region and S3 bucket name that the S3 helpers use.
 */
package com.pelvidor.app.network.aws

import com.amazonaws.regions.Regions

object AWSKeys {
    /** AWS S3 Variables  */
    internal val MY_REGION = Regions.EU_WEST_2

    const val COGNITO_POOL_ID = "YOUR_COGNITO_POOL_ID"
    const val BUCKET_NAME = "treasures-bucket"
}
