// Stand-in for the transport's readable buffer, the base class that BufferSource implements.
package z7

import java.io.Closeable
import java.io.IOException
import java.io.OutputStream
import java.nio.ByteBuffer

abstract class c_2 : Closeable {
  abstract fun m(): Int
  abstract fun l(): Int
  abstract fun g(count: Int): c_2
  abstract fun o(count: Int)
  abstract fun i(off: Int, bs: ByteArray, len: Int)
  @Throws(IOException::class)
  abstract fun j(out: OutputStream, length: Int)
  abstract fun k(byteBuffer: ByteBuffer)
}
