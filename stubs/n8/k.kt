// Stand-in for the transport's segment pool: it keeps no pool, so a spent segment is dropped.
package n8

object k {
  /** Takes back a spent segment, already out of its chain (Segment.a()); nothing is kept. */
  fun a(segment: Segment) {}
}
