/*
 * Wraps a stream and reports the running total of bytes read after each read that returns data, so
 * a copy loop can show progress. End of stream and zero-byte reads report nothing.
 */
package de.ixdara.schwertundmagieonpebblecompanionapp

import java.io.InputStream

internal class CountingInputStream(
    private val wrapped: InputStream,
    private val onProgress: (Long) -> Unit
) : InputStream() {
    private var count = 0L

    override fun read(): Int {
        val b = wrapped.read()
        if (b >= 0) {
            count++
            onProgress(count)
        }
        return b
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        val n = wrapped.read(b, off, len)
        if (n > 0) {
            count += n
            onProgress(count)
        }
        return n
    }

    override fun close() = wrapped.close()
}
