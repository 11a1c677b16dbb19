// Stand-in for the transport's byte buffer: bytes held in a chain of segments, read from the head.
package n8

import java.io.EOFException

/** A run of bytes: a the array, b the read position, c the limit. */
class Segment(val a: ByteArray, var b: Int, var c: Int) {
  var next: Segment? = null

  /** Takes this segment out of the chain and returns the next one, or null when it was the last. */
  fun a(): Segment? {
    val result = next
    next = null
    return result
  }
}

class d_2 {
  /** The head segment, null when empty. */
  var a: Segment? = null
  /** The byte count. */
  var b: Long = 0L

  /** Appends a copy of bs as a new segment. */
  fun write(bs: ByteArray): d_2 {
    if (bs.isEmpty()) return this
    val segment = Segment(bs.copyOf(), 0, bs.size)
    var tail = a
    if (tail == null) a = segment else {
      while (tail!!.next != null) tail = tail.next
      tail.next = segment
    }
    b += bs.size
    return this
  }

  fun d(): Byte {
    val s = a ?: throw EOFException()
    val value = s.a[s.b]
    consumed(s, 1)
    return value
  }

  fun k(count: Long) {
    var remaining = count
    while (remaining > 0) {
      val s = a ?: throw EOFException()
      val n = minOf(remaining, (s.c - s.b).toLong()).toInt()
      consumed(s, n)
      remaining -= n
    }
  }

  fun read(bs: ByteArray, off: Int, len: Int): Int {
    val s = a ?: return -1
    val n = minOf(len, s.c - s.b)
    System.arraycopy(s.a, s.b, bs, off, n)
    consumed(s, n)
    return n
  }

  /** Moves count bytes from the head of source to the end of this buffer. */
  fun a(source: d_2, count: Long) {
    android.support.v4.media.session.a_2.d(source.b, 0L, count)
    val bs = ByteArray(count.toInt())
    var off = 0
    while (off < bs.size) off += source.read(bs, off, bs.size - off)
    write(bs)
  }

  private fun consumed(s: Segment, n: Int) {
    s.b += n
    b -= n
    if (s.b == s.c) {
      a = s.a()
      k.a(s)
    }
  }
}
