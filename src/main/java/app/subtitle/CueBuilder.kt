/*
 * Collects WebVTT cue settings in mutable fields with defaults and converts them into a media3
 * Cue.Builder. build resolves an unset position and anchor from textAlignment, maps the alignment
 * codes to Layout.Alignment, clamps line and size, and copies the rest. It reads the fields
 * without changing them, so it can be called repeatedly.
 */
package app.subtitle

import android.text.Layout
import android.util.Log
import androidx.media3.common.text.Cue

/** Holds the settings of a WebVTT cue and builds the cue from them. */
class CueBuilder {
  var startTime: Long = 0
  var endTime: Long = 0
  var text: CharSequence? = null
  /**
   * The default of 2 maps to ALIGN_CENTER in build.
   */
  var textAlignment: Int = 2
  var line: Float = Cue.DIMEN_UNSET
  var lineType: Int = 1
  var lineAnchor: Int = 0
  var position: Float = Cue.DIMEN_UNSET
  var positionAnchor: Int = Cue.TYPE_UNSET
  var size: Float = 1f
  var verticalType: Int = Cue.TYPE_UNSET

  fun build(): Cue.Builder {
    var position = this.position
    // An unset position follows the alignment: 4 gives 0, 5 gives 1, and every other code gives
    // 0.5.
    if (position == Cue.DIMEN_UNSET) {
      position =
        when (textAlignment) {
          4 -> 0f
          5 -> 1f
          else -> 0.5f
        }
    }
    var positionAnchor = this.positionAnchor
    // Codes 4 and 1 give anchor 0, codes 5 and 3 give anchor 2, and any other code gives anchor 1.
    if (positionAnchor == Cue.TYPE_UNSET) {
      positionAnchor =
        when (textAlignment) {
          4 -> 0
          5 -> 2
          1 -> 0
          3 -> 2
          else -> 1
        }
    }

    val cueBuilder = Cue.Builder()

    cueBuilder.setTextAlignment(
      when (textAlignment) {
        4 -> Layout.Alignment.ALIGN_NORMAL
        2 -> Layout.Alignment.ALIGN_CENTER
        5 -> Layout.Alignment.ALIGN_OPPOSITE
        1 -> Layout.Alignment.ALIGN_NORMAL
        3 -> Layout.Alignment.ALIGN_OPPOSITE
        else -> {
          Log.w("WebvttCueParser", "Unknown textAlignment: $textAlignment")
          null
        }
      }
    )

    // Fractional lines that are unset or outside [0, 1] fall back to 1.
    var line = this.line
    if (lineType == 0 && (line < 0f || line > 1f)) {
      line = 1f
    }
    cueBuilder.setLine(line, lineType)
    cueBuilder.setLineAnchor(lineAnchor)
    cueBuilder.setPosition(position)
    cueBuilder.setPositionAnchor(positionAnchor)

    // Clamps the size to the room that the position and its anchor leave within [0, 1].
    var size = this.size
    // Example: position 0.7 with anchor 1 gives min(1, (1 - 0.7) * 2) = 0.6, so the cue never
    // extends past either edge.
    if (positionAnchor == 2) {
      size = minOf(size, position)
    } else if (positionAnchor == 0) {
      size = minOf(size, 1 - position)
    } else if (positionAnchor == 1) {
      size =
        if (position <= 0.5f) {
          minOf(size, position * 2)
        } else {
          minOf(size, (1 - position) * 2)
        }
    } else {
      // Only an explicitly set anchor outside 0..2 reaches this branch, and build fails for it.
      throw IllegalStateException(positionAnchor.toString())
    }
    cueBuilder.setSize(size)

    cueBuilder.setVerticalType(verticalType)

    val text = this.text
    // A null text leaves the new builder's text unset.
    if (text != null) {
      cueBuilder.setText(text)
    }
    return cueBuilder
  }
}
