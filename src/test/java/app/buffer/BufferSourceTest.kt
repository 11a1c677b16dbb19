/*
 * Tests BufferSource over an n8.d_2 buffer of two segments. It checks that reads, skips and copies
 * cross the segment edge and that bytes read as unsigned. It also checks that close leaves nothing
 * readable and that reading past the end throws IndexOutOfBoundsException.
 */
package app.buffer

import java.io.ByteArrayOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class BufferSourceTest {
  /** Two segments: 1 2 3 and 0xff 5 6 7. */
  private fun source() = BufferSource(n8.d_2().write(byteArrayOf(1, 2, 3)).write(byteArrayOf(-1, 5, 6, 7)))

  @Test
  fun readsAcrossSegments() {
    val source = source()
    assertEquals(7, source.readableBytes())
    assertEquals(1, source.readUnsignedByte())
    // Gives a new source holding 2, 3, 0xff, which spans both segments, and leaves this one at 5
    // with three bytes.
    val part = source.readBytes(3)
    assertEquals(3, part.readableBytes())
    val bs = ByteArray(3)
    part.readBytes(bs, 0, 3)
    assertArrayEquals(byteArrayOf(2, 3, -1), bs)
    source.skipBytes(1)
    val out = ByteArrayOutputStream()
    source.readBytes(out, 2)
    assertArrayEquals(byteArrayOf(6, 7), out.toByteArray())
    assertEquals(0, source.readableBytes())
  }

  @Test
  fun unsignedByteWriteSpanningSegmentsAndClose() {
    val source = source()
    source.skipBytes(3)
    // The byte stored as -1 (0xff) reads as 255, not -1.
    assertEquals(255, source.readUnsignedByte())
    val whole = source()
    val out = ByteArrayOutputStream()
    // Copies five bytes across the segment edge, leaving 6 and 7 readable.
    whole.readBytes(out, 5)
    assertArrayEquals(byteArrayOf(1, 2, 3, -1, 5), out.toByteArray())
    assertEquals(2, whole.readableBytes())
    whole.close()
    assertEquals(0, whole.readableBytes())
  }

  @Test
  fun readingPastTheEndThrows() {
    assertThrows(IndexOutOfBoundsException::class.java) { BufferSource(n8.d_2()).readUnsignedByte() }
    // Eight is one more than the seven bytes held.
    assertThrows(IndexOutOfBoundsException::class.java) { source().skipBytes(8) }
    assertThrows(IndexOutOfBoundsException::class.java) { source().readBytes(ByteArray(8), 0, 8) }
    assertThrows(IndexOutOfBoundsException::class.java) { source().readBytes(ByteArrayOutputStream(), 8) }
  }
}
