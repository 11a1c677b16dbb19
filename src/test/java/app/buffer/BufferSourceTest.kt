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
    assertEquals(7, source.m())
    assertEquals(1, source.l())
    val part = source.g(3)
    assertEquals(3, part.m())
    val bs = ByteArray(3)
    part.i(0, bs, 3)
    assertArrayEquals(byteArrayOf(2, 3, -1), bs)
    source.o(1)
    val out = ByteArrayOutputStream()
    source.j(out, 2)
    assertArrayEquals(byteArrayOf(6, 7), out.toByteArray())
    assertEquals(0, source.m())
  }

  @Test
  fun unsignedByteWriteSpanningSegmentsAndClose() {
    val source = source()
    source.o(3)
    assertEquals(255, source.l())
    val whole = source()
    val out = ByteArrayOutputStream()
    whole.j(out, 5)
    assertArrayEquals(byteArrayOf(1, 2, 3, -1, 5), out.toByteArray())
    assertEquals(2, whole.m())
    whole.close()
    assertEquals(0, whole.m())
  }

  @Test
  fun readingPastTheEndThrows() {
    assertThrows(IndexOutOfBoundsException::class.java) { BufferSource(n8.d_2()).l() }
    assertThrows(IndexOutOfBoundsException::class.java) { source().o(8) }
    assertThrows(IndexOutOfBoundsException::class.java) { source().i(0, ByteArray(8), 8) }
    assertThrows(IndexOutOfBoundsException::class.java) { source().j(ByteArrayOutputStream(), 8) }
  }
}
