/*
 * Tests CueBuilder.build. It checks how textAlignment codes map to Layout.Alignment, the position
 * and positionAnchor defaults that follow alignment, the fallback for a fractional line out of
 * range and the size clamped to the room the position leaves. An unknown alignment gives null and
 * is logged under the tag WebvttCueParser.
 */
package app.subtitle

import android.text.Layout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class CueBuilderTest {
  private fun cue(setUp: CueBuilder.() -> Unit) = CueBuilder().apply(setUp).build()

  @Test
  fun buildsCueFromSettings() {
    val cue = cue {
      text = "Hello"
      // Code 4 maps to ALIGN_NORMAL with anchor 0, so the default size is 1 - 0.3 = 0.7.
      textAlignment = 4
      line = 0.8f
      lineType = 0
      position = 0.3f
    }
    assertEquals("Hello", cue.text)
    assertEquals(Layout.Alignment.ALIGN_NORMAL, cue.textAlignment)
    assertEquals(0.8f, cue.line)
    assertEquals(0.3f, cue.position)
    assertEquals(0, cue.positionAnchor)
    assertEquals(0.7f, cue.size, 1e-6f)
  }

  @Test
  fun defaultPositionAndAnchorFollowAlignment() {
    cue { textAlignment = 4 }.let { assertEquals(0f, it.position); assertEquals(0, it.positionAnchor) }
    cue { textAlignment = 5 }.let { assertEquals(1f, it.position); assertEquals(2, it.positionAnchor) }
    cue { textAlignment = 3 }.let { assertEquals(0.5f, it.position); assertEquals(2, it.positionAnchor) }
    cue { textAlignment = 2 }.let { assertEquals(0.5f, it.position); assertEquals(1, it.positionAnchor) }
  }

  @Test
  fun alignmentMapsToLayoutAndUnknownIsLogged() {
    assertEquals(Layout.Alignment.ALIGN_CENTER, cue { textAlignment = 2 }.textAlignment)
    assertEquals(Layout.Alignment.ALIGN_OPPOSITE, cue { textAlignment = 5 }.textAlignment)
    assertNull(cue { textAlignment = 9 }.textAlignment)
    assertEquals("Unknown textAlignment: 9", ShadowLog.getLogsForTag("WebvttCueParser").single().msg)
  }

  @Test
  fun onlyFractionalLinesOutsideTheRangeFallBack() {
    // With lineType 0, a line above 1 or no line at all falls back to 1, while lineType 1 keeps 5
    // as given.
    assertEquals(1f, cue { lineType = 0; line = 1.5f }.line)
    assertEquals(1f, cue { lineType = 0 }.line)
    assertEquals(5f, cue { lineType = 1; line = 5f }.line)
  }

  @Test
  fun sizeIsClampedToTheRoomThePositionLeaves() {
    // Anchor 2 leaves room up to the position (0.3). Anchor 1 leaves twice the nearer edge
    // distance (2 × 0.3 = 0.6, 2 × 0.2 = 0.4). Anchor 0 leaves the rest to the right (0.7), so a
    // set 0.5 is kept.
    assertEquals(0.3f, cue { position = 0.3f; positionAnchor = 2 }.size)
    assertEquals(0.6f, cue { position = 0.3f; positionAnchor = 1 }.size)
    assertEquals(0.4f, cue { position = 0.8f; positionAnchor = 1 }.size, 1e-6f)
    assertEquals(0.5f, cue { position = 0.3f; positionAnchor = 0; size = 0.5f }.size)
    // An anchor outside 0 to 2 makes build throw IllegalStateException.
    assertThrows(IllegalStateException::class.java) { cue { positionAnchor = 3 } }
  }
}
