/*
 * Encodes Bitmaps of one fixed size into an animated GIF89a stream, one frame per addFrame call.
 * The first frame builds a single global 256-color palette from its most frequent 15-bit color
 * buckets and writes the header, color table and looping extension; later frames reuse that
 * palette and its bucket lookup. Each frame is mapped to palette indices, trimmed to the rectangle
 * that changed since the previous frame, and LZW-compressed into 255-byte sub-blocks. close writes
 * the trailer only if a frame was written and does not close the output stream.
 */
package com.sydatix.com.video

import android.graphics.Bitmap
import java.io.Closeable
import java.io.OutputStream

class AnimatedGifWriter(
    private val output: OutputStream,
    private val width: Int,
    private val height: Int,
    private val repeatCount: Int = 0
) : Closeable {
    /**
     * Set once by close; after that, addFrame fails and further close calls do nothing.
     */
    private var closed = false
    /**
     * Indexed pixels of the last frame, compared with the next frame to find the changed
     * rectangle.
     */
    private var previousFrame: ByteArray? = null
    /**
     * Null until the first frame; it holds 256 RGB entries, while paletteLookup maps each 15-bit
     * color bucket to a palette index.
     */
    private var palette: IntArray? = null
    private var paletteLookup: ByteArray? = null

    init {
        // GIF stores dimensions in 16-bit little-endian fields, so sizes outside 1..65535 cannot
        // be encoded.
        require(width in 1..65535 && height in 1..65535) { "GIF 尺寸无效" }
    }

    fun addFrame(bitmap: Bitmap, delayMillis: Int) {
        check(!closed) { "GIF 已结束写入" }
        require(bitmap.width == width && bitmap.height == height) { "GIF 帧尺寸不一致" }

        // getPixels fills ARGB ints row by row with stride width; colorBucket ignores alpha, so
        // transparent pixels keep their RGB color.
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        // The palette is fixed from the first frame only; colors that appear later map to the
        // nearest of those entries through the lookup.
        if (palette == null) {
            initializePaletteAndHeader(pixels)
        }

        val indexedFrame = ByteArray(pixels.size)
        val lookup = requireNotNull(paletteLookup)
        for (index in pixels.indices) {
            indexedFrame[index] = lookup[colorBucket(pixels[index])]
        }

        output.write(0x21) // Graphics Control Extension
        output.write(0xf9)
        output.write(0x04)
        output.write(0x04) // 到下一帧前保留像素
        // Delay is in hundredths of a second: 100 ms becomes 10, and 15 ms gives 1, which is
        // raised to 2.
        writeShort((delayMillis / 10).coerceIn(2, 65535))
        output.write(0x00)
        output.write(0x00)

        // Because the disposal mode keeps earlier pixels, only the changed rectangle is drawn; a
        // change confined to x 10..19 and y 5..7 gives a 10 x 3 sub-image at offset (10, 5).
        val bounds = changedBounds(indexedFrame, previousFrame)
        val frameWidth = bounds.right - bounds.left + 1
        val frameHeight = bounds.bottom - bounds.top + 1
        val frameData = if (frameWidth == width && frameHeight == height) {
            indexedFrame
        } else {
            // Each row of the rectangle is copied out of the full-size frame, starting at (top +
            // row) * width + left.
            ByteArray(frameWidth * frameHeight).also { cropped ->
                for (row in 0 until frameHeight) {
                    indexedFrame.copyInto(
                        cropped,
                        destinationOffset = row * frameWidth,
                        startIndex = (bounds.top + row) * width + bounds.left,
                        endIndex = (bounds.top + row) * width + bounds.right + 1
                    )
                }
            }
        }

        output.write(0x2c) // Image Descriptor
        writeShort(bounds.left)
        writeShort(bounds.top)
        writeShort(frameWidth)
        writeShort(frameHeight)
        // Packed byte 0 means no local color table and no interlace, so the global palette is
        // used.
        output.write(0x00)
        writeLzw(frameData)
        // The full indexed frame is kept rather than the cropped data, so the next comparison sees
        // every pixel.
        previousFrame = indexedFrame
    }

    override fun close() {
        if (closed) return
        closed = true
        // With no frame written there is no header either, so no trailer is emitted.
        if (palette != null) {
            output.write(0x3b)
            output.flush()
        }
    }

    private fun initializePaletteAndHeader(pixels: IntArray) {
        // Per-bucket pixel counts and channel sums give each bucket's average color.
        val counts = IntArray(COLOR_BUCKET_COUNT)
        val redSums = LongArray(COLOR_BUCKET_COUNT)
        val greenSums = LongArray(COLOR_BUCKET_COUNT)
        val blueSums = LongArray(COLOR_BUCKET_COUNT)

        for (color in pixels) {
            val bucket = colorBucket(color)
            counts[bucket]++
            redSums[bucket] += (color ushr 16) and 0xff
            greenSums[bucket] += (color ushr 8) and 0xff
            blueSums[bucket] += color and 0xff
        }

        // Keeps up to 256 of the most frequent non-empty buckets; rarer buckets are later mapped
        // to the nearest kept color.
        val buckets = counts.indices.asSequence()
            .filter { counts[it] > 0 }
            .sortedByDescending { counts[it] }
            .take(256)
            .toList()

        val palette = IntArray(256)
        for (paletteIndex in buckets.indices) {
            val bucket = buckets[paletteIndex]
            val count = counts[bucket].coerceAtLeast(1).toLong()
            val red = (redSums[bucket] / count).toInt()
            val green = (greenSums[bucket] / count).toInt()
            val blue = (blueSums[bucket] / count).toInt()
            palette[paletteIndex] = (red shl 16) or (green shl 8) or blue
        }
        // Unused slots repeat the last real color, so the table written below has 256 entries.
        val fallback = palette[buckets.lastIndex.coerceAtLeast(0)]
        for (index in buckets.size until palette.size) palette[index] = fallback

        // For each of the 32768 buckets, the bucket's center color is matched to the closest real
        // palette entry by squared distance weighted 30, 59 and 11 on red, green and blue.
        val lookup = ByteArray(COLOR_BUCKET_COUNT)
        for (bucket in 0 until COLOR_BUCKET_COUNT) {
            // Expands a 5-bit channel to 0..255 with rounding: 31 maps to 255 and 16 maps to 132.
            val red = (((bucket ushr 10) and 0x1f) * 255 + 15) / 31
            val green = (((bucket ushr 5) and 0x1f) * 255 + 15) / 31
            val blue = ((bucket and 0x1f) * 255 + 15) / 31
            var bestIndex = 0
            var bestDistance = Long.MAX_VALUE
            for (paletteIndex in buckets.indices) {
                val color = palette[paletteIndex]
                val paletteRed = (color ushr 16) and 0xff
                val paletteGreen = (color ushr 8) and 0xff
                val paletteBlue = color and 0xff
                val dr = (red - paletteRed).toLong()
                val dg = (green - paletteGreen).toLong()
                val db = (blue - paletteBlue).toLong()
                val distance = 30 * dr * dr + 59 * dg * dg + 11 * db * db
                if (distance < bestDistance) {
                    bestDistance = distance
                    bestIndex = paletteIndex
                }
            }
            lookup[bucket] = bestIndex.toByte()
        }

        this.palette = palette
        this.paletteLookup = lookup

        writeAscii("GIF89a")
        writeShort(width)
        writeShort(height)
        output.write(0xf7) // Global color table, 8 bits per color, 256 entries
        // Background color index and pixel aspect ratio, both 0.
        output.write(0x00)
        output.write(0x00)
        for (index in palette.indices) {
            val color = palette[index]
            output.write((color ushr 16) and 0xff)
            output.write((color ushr 8) and 0xff)
            output.write(color and 0xff)
        }
        // In the NETSCAPE looping extension, 0 means loop forever.
        writeLoopExtension(repeatCount.coerceIn(0, 65535))
    }

    private fun changedBounds(current: ByteArray, previous: ByteArray?): FrameBounds {
        // The first frame is written whole, and so is a frame whose size differs from the previous
        // one.
        if (previous == null || previous.size != current.size) {
            return FrameBounds(0, 0, width - 1, height - 1)
        }
        // Starts with an empty box (left past right) and grows it over every differing pixel.
        var left = width
        var top = height
        var right = -1
        var bottom = -1
        for (index in current.indices) {
            if (current[index] == previous[index]) continue
            val x = index % width
            val y = index / width
            if (x < left) left = x
            if (x > right) right = x
            if (y < top) top = y
            if (y > bottom) bottom = y
        }
        // When no pixel changed, a 1 x 1 sub-image at the origin is emitted so the frame still
        // carries its delay.
        return if (right < left || bottom < top) {
            FrameBounds(0, 0, 0, 0)
        } else {
            FrameBounds(left, top, right, bottom)
        }
    }

    private fun writeLoopExtension(repeatCount: Int) {
        output.write(0x21)
        output.write(0xff)
        output.write(0x0b)
        writeAscii("NETSCAPE2.0")
        output.write(0x03)
        output.write(0x01)
        writeShort(repeatCount)
        output.write(0x00)
    }

    /**
     * GIF LZW with minimum code size 8: codes 0..255 are palette indices, 256 clears the table and
     * 257 ends the data. New strings get codes 258..4095, keyed as (prefix code shl 8) or next
     * byte.
     */
    private fun writeLzw(indexed: ByteArray) {
        val bits = GifSubBlockWriter(output)
        val dictionary = LzwDictionary()
        val clearCode = 256
        val endCode = 257
        var codeSize = 9
        var nextCode = 258
        // Minimum code size byte, written before the sub-blocks.
        output.write(8)
        bits.write(clearCode, codeSize)

        if (indexed.isNotEmpty()) {
            var prefix = indexed[0].toInt() and 0xff
            for (index in 1 until indexed.size) {
                val value = indexed[index].toInt() and 0xff
                val key = (prefix shl 8) or value
                val existing = dictionary.get(key)
                // While prefix plus value is already known, the current string keeps growing
                // without output.
                if (existing >= 0) {
                    prefix = existing
                    continue
                }

                bits.write(prefix, codeSize)
                // The code width grows once nextCode passes the current power of two, from 9 to 10
                // bits when nextCode becomes 513, and stops at 12.
                if (nextCode < 4096) {
                    dictionary.put(key, nextCode)
                    nextCode++
                    if (nextCode > (1 shl codeSize) && codeSize < 12) codeSize++
                } else {
                    // When the 4096-code table is full, a clear code is sent and the dictionary,
                    // nextCode and width restart.
                    bits.write(clearCode, codeSize)
                    dictionary.clear()
                    nextCode = 258
                    codeSize = 9
                }
                prefix = value
            }
            // Emits the code of the final pending string.
            bits.write(prefix, codeSize)
        }

        bits.write(endCode, codeSize)
        bits.finish()
    }

    private fun writeAscii(value: String) {
        for (char in value) output.write(char.code)
    }

    /**
     * Little-endian 16 bits, as in every GIF integer field.
     */
    private fun writeShort(value: Int) {
        output.write(value and 0xff)
        output.write((value ushr 8) and 0xff)
    }

    /**
     * Keeps the top 5 bits of each channel, giving a 15-bit index; 0xFF8040 gives red 31, green 16
     * and blue 8, so bucket 32264.
     */
    private fun colorBucket(color: Int): Int {
        val red5 = (color ushr 19) and 0x1f
        val green5 = (color ushr 11) and 0x1f
        val blue5 = (color ushr 3) and 0x1f
        return (red5 shl 10) or (green5 shl 5) or blue5
    }

    private data class FrameBounds(val left: Int, val top: Int, val right: Int, val bottom: Int)

    /**
     * Packs variable-width codes LSB first into bytes and emits them as length-prefixed blocks of
     * at most 255 bytes.
     */
    private class GifSubBlockWriter(private val output: OutputStream) {
        private val block = ByteArray(255)
        private var blockSize = 0
        private var bitBuffer = 0
        private var bitCount = 0

        fun write(code: Int, size: Int) {
            // Codes are at most 12 bits and fewer than 8 bits stay pending, so the buffer stays
            // under 20 bits.
            bitBuffer = bitBuffer or (code shl bitCount)
            bitCount += size
            while (bitCount >= 8) {
                append(bitBuffer and 0xff)
                bitBuffer = bitBuffer ushr 8
                bitCount -= 8
            }
        }

        fun finish() {
            // Pads the last partial byte and flushes the block; the zero-length block then ends
            // the image data.
            if (bitCount > 0) append(bitBuffer and 0xff)
            flushBlock()
            output.write(0)
        }

        private fun append(value: Int) {
            block[blockSize++] = value.toByte()
            if (blockSize == block.size) flushBlock()
        }

        private fun flushBlock() {
            if (blockSize == 0) return
            output.write(blockSize)
            output.write(block, 0, blockSize)
            blockSize = 0
        }
    }

    /**
     * Open-addressing map with linear probing: 8192 slots for at most 3838 entries (258..4095), so
     * every probe reaches an empty slot.
     */
    private class LzwDictionary {
        private val keys = IntArray(8192) { EMPTY }
        private val values = IntArray(keys.size)
        private val mask = keys.lastIndex

        fun get(key: Int): Int {
            var position = hash(key)
            while (true) {
                val storedKey = keys[position]
                if (storedKey == EMPTY) return -1
                if (storedKey == key) return values[position]
                position = (position + 1) and mask
            }
        }

        fun put(key: Int, value: Int) {
            var position = hash(key)
            while (keys[position] != EMPTY && keys[position] != key) {
                position = (position + 1) and mask
            }
            keys[position] = key
            values[position] = value
        }

        /**
         * Only keys are reset; stale values cannot be reached once their keys are EMPTY.
         */
        fun clear() {
            keys.fill(EMPTY)
        }

        /**
         * Multiplicative hash that keeps the top 13 bits of the 32-bit product, one index per
         * slot.
         */
        private fun hash(key: Int): Int = ((key * 0x9e3779b9.toInt()) ushr 19) and mask

        companion object {
            private const val EMPTY = -1
        }
    }

    private companion object {
        const val COLOR_BUCKET_COUNT = 32 * 32 * 32
    }
}
