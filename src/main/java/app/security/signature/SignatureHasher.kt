/*
 * Hashes each signing signature of the running app with SHA-1, Base64-encodes each hash and joins
 * the results with colons. If the package or the algorithm cannot be found, it returns an empty
 * string.
 */
package app.security.signature

import android.content.Context
import android.content.pm.PackageManager
import android.util.Base64
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object SignatureHasher {
  @JvmStatic
  fun getSignatureHash(ctx: Context): String {
    return try {
      val packageInfo = ctx.packageManager.getPackageInfo(
        ctx.packageName,
        PackageManager.GET_SIGNATURES
      )
      val signatures = packageInfo.signatures
      val signatureStr = StringBuilder()
      val digest = MessageDigest.getInstance("SHA1")
      for (sign in signatures) {
        digest.update(sign.toByteArray())
        // digest() also resets the digest, so each signature is hashed on its own. Base64.DEFAULT
        // turns the 20-byte hash into 28 characters plus a trailing newline.
        signatureStr.append(Base64.encodeToString(digest.digest(), Base64.DEFAULT))
        signatureStr.append(":")
      }
      // Removes the last colon. With no signatures the builder stays empty and the result is "".
      if (signatureStr.isNotEmpty()) signatureStr.setLength(signatureStr.length - 1)
      signatureStr.toString()
    } catch (e: PackageManager.NameNotFoundException) {
      ""
    } catch (e: NoSuchAlgorithmException) {
      ""
    }
  }
}
