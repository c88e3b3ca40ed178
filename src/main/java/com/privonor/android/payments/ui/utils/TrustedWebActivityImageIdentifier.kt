/*
 * Builds and parses comparable identifiers for splash-screen images, so two images can be checked
 * as the same or different. Each identifier is Empty, a file, or a drawable resource, and each
 * keeps its fields in a Pipe. A Pipe is a mode plus key/value pairs written as text like
 * "mode:file|size:10". Text from fromString goes through Pipe.parse and then the matching
 * create(pipe). Equality, hashing and toString all come from that Pipe, and any text that cannot
 * be read becomes Empty.
 */
package com.privonor.android.payments.ui.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream

/**
 * Subclasses only pass a Pipe up, and every identity operation below reads only that Pipe.
 */
internal sealed class TrustedWebActivityImageIdentifier private constructor(
    private val pipe: Pipe
) {

    /**
     * A single instance whose Pipe is "mode:empty" with no values; fromString uses it for every
     * input it cannot turn into a File or Drawable.
     */
    object Empty : TrustedWebActivityImageIdentifier(Pipe(mode = "empty"))

    /**
     * When no pipe is given, the constructor builds one from the four fields in a fixed key order;
     * create(pipe) passes the parsed pipe instead, so the original text is kept.
     */
    class File @JvmOverloads internal constructor(
        val pathHash: Int,
        val lastModified: Long,
        val size: Long,
        val contentHash: String,
        pipe: Pipe? = null
    ) : TrustedWebActivityImageIdentifier(
        pipe ?: Pipe(
            mode = "file",
            values = mapOf(
                "path_hash" to pathHash.toString(),
                "last_modified" to lastModified.toString(),
                "size" to size.toString(),
                "content_hash" to contentHash
            )
        )
    ) {
        companion object {
            private const val TAG = "File"

            /**
             * Tries the path on disk first, then as an asset name. It returns null if neither can
             * be opened or no content hash can be made, and any other exception is logged and also
             * gives null.
             */
            @JvmStatic
            fun create(context: Context, filepath: String): File? {
                try {
                    // Only the path string's hashCode is stored, not the path.
                    val pathHash = filepath.hashCode()
                    var lastModified = 0L
                    var size = 0L
                    var stream: InputStream? = null
                    // FileInputStream throws when the path cannot be opened as a file, which sends
                    // control to the asset fallback.
                    try {
                        val file = java.io.File(filepath)
                        size = file.length()
                        lastModified = file.lastModified()
                        stream = FileInputStream(file)
                    } catch (e: IOException) {
                        // For assets, lastModified and size are both 0, so only pathHash and
                        // contentHash tell two asset images apart.
                        lastModified = 0L
                        try {
                            stream = context.assets.open(filepath)
                        } catch (e: IOException) {
                            Log.e(TAG, "Failed to locate splash screen image at: $filepath", e)
                        }
                        size = 0L
                    }

                    // The stream only proves that the source exists; it is closed at once and the
                    // bitmap is decoded separately below.
                    if (null == stream) {
                        return null
                    }
                    stream.close()

                    // Decoding follows the same order as the existence check: file path first,
                    // then asset.
                    var bitmap: Bitmap? = try {
                        BitmapFactory.decodeFile(filepath)
                    } catch (e: Exception) {
                        Log.w(TAG, "Failed to load from file path using factory: $filepath", e)
                        null
                    }

                    if (bitmap == null) {
                        try {
                            val assetsStream = context.assets.open(filepath)
                            bitmap = BitmapFactory.decodeStream(assetsStream)
                            assetsStream.close()
                        } catch (e: Exception) {
                            Log.w(TAG, "Failed to load from assets: $filepath", e)
                        }
                    }

                    // The content hash is what detects a changed image whose path is unchanged;
                    // with no decodable bitmap there is no identifier at all.
                    val contentHash = bitmap?.let { TrustedWebActivityUtils.hashBitmap(it) }
                    if (contentHash == null) {
                        Log.e(TAG, "Failed to hash the contents: $filepath")
                        return null
                    }
                    return File(
                        pathHash = pathHash,
                        lastModified = lastModified,
                        size = size,
                        contentHash = contentHash
                    )
                } catch (e: Exception) {
                    Log.w(TAG, "Failed to get file info: $filepath", e)
                    return null
                }
            }

            /**
             * Rebuilds a File from parsed text. A wrong mode throws, and a missing or non-numeric
             * field gives null, which fromString maps to Empty.
             */
            internal fun create(pipe: Pipe): File? {
                if (pipe.mode != "file") {
                    throw IllegalArgumentException("Not file")
                }
                // For example, "path_hash:abc" fails toIntOrNull and returns null.
                val pathHash = pipe["path_hash"]?.toIntOrNull() ?: return null
                val lastModified = pipe["last_modified"]?.toLongOrNull() ?: return null
                val size = pipe["size"]?.toLongOrNull() ?: return null
                val contentHash = pipe["content_hash"] ?: return null
                return File(
                    pathHash = pathHash,
                    lastModified = lastModified,
                    size = size,
                    contentHash = contentHash,
                    pipe = pipe
                )
            }
        }
    }

    /**
     * Identifies a drawable resource by its id and a hash of its rendered pixels; like File, it
     * reuses a given pipe unchanged.
     */
    class Drawable @JvmOverloads internal constructor(
        val drawableId: Int,
        val contentHash: String,
        pipe: Pipe? = null
    ) : TrustedWebActivityImageIdentifier(
        pipe ?: Pipe(
            mode = "drawable",
            values = mapOf(
                "id" to drawableId.toString(),
                "content_hash" to contentHash
            )
        )
    ) {
        companion object {
            /**
             * Creates a Drawable identifier by hashing the drawable's image content.
             *
             * @param context Android context
             * @param drawableId The resource ID of the drawable
             * @return Drawable identifier with content hash, or null if drawable cannot be loaded
             */
            @JvmStatic
            fun create(context: Context, drawableId: Int): Drawable? {
                // Convert drawable to bitmap for hashing - this approach detects any pixel change
                // Use smaller size for memory safety and better performance
                var contentHash: String? = null
                // bitmap is declared outside the try so the finally block can reach it;
                // needsRecycle is set only when this method made the bitmap itself.
                var bitmap: Bitmap? = null
                var needsRecycle = false

                try {
                    val drawable = ContextCompat.getDrawable(context, drawableId)
                    if (drawable == null) {
                        Log.w(TAG, "Cannot load drawable: $drawableId")
                        return null
                    }

                    // A BitmapDrawable's own bitmap is hashed directly and never recycled, because
                    // it belongs to the drawable.
                    val finalBitmap = when (drawable) {
                        is BitmapDrawable -> {
                            // For BitmapDrawable, use the bitmap directly
                            bitmap = drawable.bitmap
                            bitmap
                        }
                        else -> {
                            // For other drawables, create a bitmap for hashing
                            val wrappedDrawable = DrawableCompat.wrap(drawable).mutate()

                            // Vector and other drawables report their size here, and zero or
                            // negative means there is no fixed size.
                            var width = wrappedDrawable.intrinsicWidth
                            var height = wrappedDrawable.intrinsicHeight

                            if (width <= 0 || height <= 0) {
                                // Fallback for drawables with no intrinsic size
                                Log.d(TAG, "Drawable has no intrinsic size, using default 256x256")
                                width = DEFAULT_SIZE
                                height = DEFAULT_SIZE
                            }

                            // Scaling uses the smaller ratio so both sides fit within MAX_SIZE and
                            // the aspect ratio is kept. For example, 1024x256 gives min(0.5, 2.0)
                            // = 0.5, so the drawable is drawn at 512x128.
                            if (width > MAX_SIZE || height > MAX_SIZE) {
                                // Scale down large drawables to prevent memory issues
                                // but maintain aspect ratio for proper hashing
                                val scale = minOf(
                                    MAX_SIZE / width.toFloat(),
                                    MAX_SIZE / height.toFloat()
                                )

                                width = (width * scale).toInt()
                                height = (height * scale).toInt()

                                Log.d(TAG, "Scaled drawable for hashing to ${width}x${height}")
                            }

                            // The drawable is drawn into this temporary bitmap, and needsRecycle
                            // lets the finally block free it.
                            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                            needsRecycle = true

                            val canvas = Canvas(bitmap)
                            wrappedDrawable.setBounds(0, 0, width, height)
                            wrappedDrawable.draw(canvas)
                            bitmap
                        }
                    }

                    // Only a BitmapDrawable can give a null bitmap here; that case returns null,
                    // and the finally block still runs.
                    if (finalBitmap != null) {
                        contentHash = TrustedWebActivityUtils.hashBitmap(finalBitmap)
                    } else {
                        Log.w(TAG, "BitmapDrawable has null bitmap: $drawableId")
                        return null
                    }

                } catch (oom: OutOfMemoryError) {
                    // An out-of-memory error or other exception leaves contentHash null, so the
                    // timestamp fallback below is used instead of returning null.
                    Log.w(TAG, "Out of memory while hashing drawable $drawableId, using fallback", oom)
                } catch (e: Exception) {
                    Log.w(TAG, "Error hashing drawable $drawableId", e)
                } finally {
                    // Clean up bitmap if we created a temporary one
                    if (needsRecycle) {
                        try {
                            bitmap?.recycle()
                        } catch (e: Exception) {
                            // Ignore cleanup errors
                        }
                    }
                }

                if (contentHash == null) {
                    // Use a timestamp-based fallback when the content could not be hashed
                    // This ensures drawables can still be registered even if hashing fails
                    contentHash = System.currentTimeMillis().toString(16)
                }

                // The timestamp fallback (the current time in milliseconds as hex) differs from
                // call to call, so such identifiers will rarely equal one another.
                return Drawable(
                    drawableId = drawableId,
                    contentHash = contentHash
                )
            }

            /**
             * Rebuilds a Drawable from parsed text; the rules match File.create(pipe), and
             * "content_hash" may be an empty string.
             */
            internal fun create(pipe: Pipe): Drawable? {
                if (pipe.mode != "drawable") {
                    throw IllegalArgumentException("Not drawable")
                }
                // A non-integer id returns null.
                val drawableId = pipe["id"]?.toIntOrNull() ?: return null
                val contentHash = pipe["content_hash"] ?: return null
                return Drawable(
                    drawableId = drawableId,
                    contentHash = contentHash,
                    pipe = pipe
                )
            }

            private const val DEFAULT_SIZE = 256
            private const val MAX_SIZE = 512
        }
    }

    /**
     * Uses the data class hashCode of Pipe, built from mode and values; cachedString is not a
     * constructor property, so it takes no part.
     */
    override fun hashCode(): Int {
        return pipe.hashCode()
    }

    /**
     * Two non-Empty identifiers are equal when their serialized Pipe strings match, so key order
     * counts as well as content.
     */
    override fun equals(other: Any?): Boolean {
        return when {
            other !is TrustedWebActivityImageIdentifier -> false
            // Any comparison against Empty is true only when this is also Empty.
            other is Empty -> this is Empty
            else -> this.pipe.toString().compareTo(other.pipe.toString()) == 0
        }
    }

    override fun toString(): String {
        return pipe.toString()
    }

    /**
     * An immutable record: append returns a new Pipe, and the value map is private, so the cached
     * string stays valid.
     */
    data class Pipe(
        val mode: String,
        private val values: Map<String, String?> = mutableMapOf()
    ) {
        /**
         * Filled on the first toString call and reused after that.
         */
        private var cachedString: String? = null

        companion object {
            private const val TAG = "Pipe"

            /**
             * Blank segments are dropped, so "mode:file||size:1" reads the same as it would with a
             * single bar.
             */
            fun parse(str: String): Pipe? {
                val parts = str.split('|').filter { it.isNotBlank() }
                val modePart = parts.firstOrNull()
                if (modePart == null || modePart.isEmpty()) {
                    Log.e(TAG, "Mode is missing")
                    return null
                }

                // substringAfter returns the whole part when it has no colon, so "file" and
                // "mode:file" both give mode "file".
                val mode = modePart.substringAfter(':')
                // Insertion order is kept in a LinkedHashMap, so a string that is read and written
                // back keeps its key order.
                val values = parts.drop(1).mapNotNull { part ->
                    val l = part.substringBefore(':', "")
                    val r = part.substringAfter(':', "")
                    if (l.isEmpty()) {
                        null
                    } else {
                        // "key:" stores a null value, which get returns as "".
                        l to r.ifEmpty { null }
                    }
                }.toMap(LinkedHashMap())
                return Pipe(mode = mode, values = values)
            }
        }

        /**
         * get tells an absent key (null) apart from a present key with no value ("").
         */
        operator fun get(key: String): String? {
            return if (values.contains(key)) {
                values[key] ?: ""
            } else {
                null
            }
        }

        /**
         * An existing key is never overwritten; that case returns this same instance.
         */
        fun append(key: String, value: String? = null): Pipe {
            return if (values.contains(key)) {
                this
            } else {
                Pipe(
                    mode = mode,
                    values = values + mapOf(key to value)
                )
            }
        }

        /**
         * Produces the format parse reads: "mode:x", then "|key:value" for each entry, with a bare
         * "key" when the value is null.
         */
        override fun toString(): String {
            return cachedString
                ?: run {
                    StringBuilder().apply {
                        append("mode:$mode")
                        if (values.isNotEmpty()) {
                            append('|')
                            append(values.entries
                                .joinToString(separator = "|") { (key, value) ->
                                    if (value == null) {
                                        key
                                    } else {
                                        "$key:$value"
                                    }
                                }
                            )
                        }
                    }.toString()
                }.also {
                    // Stores the built string so later calls and equals comparisons skip
                    // rebuilding it.
                    cachedString = it
                }
        }
    }

    companion object {
        private const val TAG = "ImageIdentifier"

        /**
         * Never returns null. Empty, unreadable, unknown-mode or incomplete input all give Empty,
         * for example "mode:file|size:1" with no path_hash.
         */
        fun fromString(identifierString: String?): TrustedWebActivityImageIdentifier {
            if (identifierString.isNullOrEmpty()) {
                return Empty
            }

            val pipe = Pipe.parse(identifierString)
            if (pipe == null) {
                Log.w(TAG, "Failed to parse image identifier")
                return Empty
            }

            // Each mode is sent to its own create, so the mode check inside create(pipe) cannot
            // throw on this path.
            return when (pipe.mode) {
                "empty" -> Empty
                "file" -> File.create(pipe)
                "drawable" -> Drawable.create(pipe)
                else -> {
                    Log.e(TAG, "Unknown image identifier mode: ${pipe.mode}")
                    null
                }
            } ?: Empty
        }
    }
}
