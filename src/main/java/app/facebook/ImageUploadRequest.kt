/*
 * Builds Graph API POST requests to me/staging_resources that upload one image as the "file"
 * parameter, labelled "image/png". buildImageRequest chooses by URI scheme. File URIs that have a
 * path go to buildFileRequest, which opens a read-only descriptor. Content URIs are wrapped
 * directly, and any other URI raises FacebookException.
 */
package app.facebook

import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import com.facebook.AccessToken
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.HttpMethod
import com.facebook.internal.Utility
import java.io.File
import java.io.FileNotFoundException

object ImageUploadRequest {

    @JvmStatic
    @Throws(FileNotFoundException::class)
    fun buildImageRequest(accessToken: AccessToken?, imageUri: Uri, callback: GraphRequest.Callback?): GraphRequest {
        val imagePath = imageUri.path
        // A file URI with a null path is not handled here. It then fails the content check below
        // and throws.
        if (Utility.isFileUri(imageUri) && imagePath != null) {
            return buildFileRequest(accessToken, File(imagePath), callback)
        }
        if (!Utility.isContentUri(imageUri)) {
            throw FacebookException("The image Uri must be either a file:// or content:// Uri")
        }

        val mediaRequest = GraphRequest.ParcelableResourceWithMimeType<Uri>(imageUri, "image/png")
        val parameters = Bundle(1)
        parameters.putParcelable("file", mediaRequest)
        return GraphRequest(accessToken, "me/staging_resources", parameters, HttpMethod.POST, callback)
    }

    @JvmStatic
    @Throws(FileNotFoundException::class)
    fun buildFileRequest(accessToken: AccessToken?, file: File?, callback: GraphRequest.Callback?): GraphRequest {
        // This throws FileNotFoundException when the file cannot be opened. The descriptor is
        // passed into the request and is not closed in this method.
        val descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        val mediaRequest = GraphRequest.ParcelableResourceWithMimeType<ParcelFileDescriptor>(descriptor, "image/png")
        val parameters = Bundle(1)
        parameters.putParcelable("file", mediaRequest)
        return GraphRequest(accessToken, "me/staging_resources", parameters, HttpMethod.POST, callback)
    }
}
