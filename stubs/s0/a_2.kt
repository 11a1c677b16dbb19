// Stand-in for the subtitle cue's builder that CueBuilder fills: just the fields it sets.
package s0

import android.graphics.Bitmap
import android.text.Layout

class a_2 {
  var a: CharSequence? = null
  var b: Bitmap? = null
  var c: Layout.Alignment? = null
  var e: Float = -Float.MAX_VALUE
  var f: Int = Integer.MIN_VALUE
  var g: Int = Integer.MIN_VALUE
  var h: Float = -Float.MAX_VALUE
  var i: Int = Integer.MIN_VALUE
  var l: Float = -Float.MAX_VALUE
  var p: Int = Integer.MIN_VALUE
}
