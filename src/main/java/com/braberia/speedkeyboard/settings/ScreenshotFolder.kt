package com.braberia.speedkeyboard.settings

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import java.util.Locale

/**
 * Validation for the screenshot folder the user grants read access to.
 */
object ScreenshotFolder {

    private const val AUTHORITY = "com.android.externalstorage.documents"

    /**
     * Accepts only a primary-storage tree URI whose last segment is `Screenshots`, whose
     * first segment is not `Android`, `Download` or `Downloads`, and whose segments are
     * neither blank, hidden, nor contain `:`, `\` or control characters.
     */
    fun isAllowed(uri: Uri): Boolean {
        // Two path segments means exactly `tree` plus the document id, with no child document.
        if (uri.scheme != ContentResolver.SCHEME_CONTENT ||
            uri.authority != AUTHORITY ||
            uri.query != null ||
            uri.fragment != null ||
            uri.pathSegments.size != 2 ||
            !DocumentsContract.isTreeUri(uri)
        ) {
            return false
        }
        // A malformed tree URI makes the id lookup throw, which counts as not allowed.
        val docId = runCatching { DocumentsContract.getTreeDocumentId(uri) }.getOrNull()
            ?: return false
        if (!docId.startsWith("primary:") || docId.length > 512) return false
        // Rebuilding the tree URI from the document id and comparing it rejects any URI whose
        // encoding or path differs from the canonical form, so segment checks run on the real id.
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, docId) == uri &&
            docId.removePrefix("primary:").split('/').let { segments ->
                segments.last().equals("Screenshots", ignoreCase = true) &&
                    segments.first().lowercase(Locale.ROOT) !in setOf("android", "download", "downloads") &&
                    segments.all { it.isNotBlank() && !it.startsWith('.') && !it.contains(':') && !it.contains('\\') && it.none(Char::isISOControl) }
            }
    }

    /** True when [uri] is in this app's persisted read grants. */
    fun hasReadGrant(context: Context, uri: Uri): Boolean = runCatching {
        // If reading the grants throws, the grant counts as absent.
        context.contentResolver.persistedUriPermissions.any { it.uri == uri && it.isReadPermission }
    }.getOrElse { false }
}
