/*
 * Adapts an n8.d_2 to gRPC's AbstractReadableBuffer, reporting buffer.b as the readable count.
 * Running out of data shows up as IndexOutOfBoundsException rather than EOFException.
 */
package app.buffer

import io.grpc.internal.AbstractReadableBuffer
import io.grpc.internal.ReadableBuffer
import java.io.EOFException
import java.io.IOException
import java.io.OutputStream
import java.nio.ByteBuffer

/** Readable buffer that reads from an `n8.d_2` byte buffer. */
class BufferSource(val buffer: n8.d_2) : AbstractReadableBuffer() {

  override fun readableBytes(): Int = buffer.b.toInt()

  override fun readUnsignedByte(): Int {
    try {
      // Masking with 0xff turns the signed byte into the range 0..255.
      return buffer.d().toInt() and 0xff
    } catch (e: EOFException) {
      throw IndexOutOfBoundsException(e.message)
    }
  }

  override fun readBytes(count: Int): ReadableBuffer {
    val copy = n8.d_2()
    // Moves count bytes from buffer into a new n8.d_2, which is then wrapped.
    copy.a(buffer, count.toLong())
    return BufferSource(copy)
  }

  override fun skipBytes(count: Int) {
    try {
      buffer.k(count.toLong())
    } catch (e: EOFException) {
      throw IndexOutOfBoundsException(e.message)
    }
  }

  override fun readBytes(bs: ByteArray, off: Int, len: Int) {
    var offset = off
    var remaining = len
    // Loops because read may return fewer bytes than asked for; -1 ends the loop with an
    // exception.
    while (remaining > 0) {
      val read = buffer.read(bs, offset, remaining)
      if (read == -1) throw IndexOutOfBoundsException("EOF trying to read $remaining bytes")
      remaining -= read
      offset += read
    }
  }

  @Throws(IOException::class)
  override fun readBytes(out: OutputStream, length: Int) {
    var remaining = length.toLong()
    // Checks that the requested byte count fits in the buffer.
    android.support.v4.media.session.a_2.d(buffer.b, 0L, remaining)
    var s = buffer.a
    while (remaining > 0) {
      // Each pass writes at most s.c - s.b bytes. If that is 5 and remaining is 8, then 5 are
      // written and the loop moves on to s.a().
      val n = minOf(remaining, (s!!.c - s.b).toLong()).toInt()
      out.write(s.a, s.b, n)
      s.b += n
      remaining -= n.toLong()
      // buffer.b drops by exactly the number of bytes written, keeping readableBytes in step.
      buffer.b -= n.toLong()
      val done = s.b == s.c
      if (done) {
        val next = s.a()
        buffer.a = next
        n8.k.a(s)
        s = next
      }
    }
  }

  override fun readBytes(byteBuffer: ByteBuffer) {
    throw UnsupportedOperationException()
  }

  override fun close() {
    // Closing skips every remaining byte.
    buffer.k(buffer.b)
  }
}
