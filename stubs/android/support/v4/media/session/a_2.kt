// Stand-in for the transport's bounds check on a byte range.
package android.support.v4.media.session

object a_2 {
  /** Throws IndexOutOfBoundsException when offset and count do not fit in size. */
  fun d(size: Long, offset: Long, count: Long) {
    if (offset or count < 0 || offset > size || size - offset < count) {
      throw IndexOutOfBoundsException("size=$size offset=$offset byteCount=$count")
    }
  }
}
