/*
 * Pure checks that decide whether an incoming share intent carries exactly one acceptable image.
 * The intent must be a single-item send of a listed image type over a content URI, with read
 * permission granted. The authority must be plain and must not belong to this package.
 */
package com.braberia.speedkeyboard.core.clipboard

import android.content.ContentResolver
import android.content.Intent

internal object SharedImageRequest {
    val mimeTypes = setOf("image/png", "image/jpeg", "image/webp", "image/*")
    /**
     * A null clip count means no clip data; otherwise it must be one item with a URI and no
     * intent.
     */
    fun shapeAllowed(hasUnexpectedData: Boolean, malformedStream: Boolean, clipCount: Int?, clipHasIntent: Boolean, clipHasUri: Boolean, ambiguousUri: Boolean, sensitive: Boolean): Boolean = !hasUnexpectedData && !malformedStream && !ambiguousUri && !sensitive && (clipCount == null || (clipCount == 1 && !clipHasIntent && clipHasUri))
    fun allowed(action: String?, mime: String?, scheme: String?, authority: String?, encodedPath: String?, hasQueryOrFragment: Boolean, packageName: String, hasReadFlag: Boolean, explicitlyGranted: Boolean): Boolean =
        action == Intent.ACTION_SEND && mime in mimeTypes && scheme == ContentResolver.SCHEME_CONTENT &&
            authority != null && authority.length in 1..255 && authority.all { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it in "._-" } &&
            !authority.equals(packageName, true) && !authority.startsWith("$packageName.", true) &&
            encodedPath != null && encodedPath.startsWith("/") && encodedPath.length in 2..4096 &&
            !hasQueryOrFragment && hasReadFlag && explicitlyGranted
}
