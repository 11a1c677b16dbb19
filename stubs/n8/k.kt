// Stand-in for the transport's segment pool: it keeps no pool, so a spent segment is dropped.
package n8

object k {
  fun a(segment: Segment) {
    segment.next = null
  }
}
