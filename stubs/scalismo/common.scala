// Stand-in for scalismo.common, written from this project's callers.
package scalismo.common

import scalismo.geometry.Point

case class PointId(id: Int)

case class PointWithId[D](point: Point[D], id: PointId)

/** The points of a mesh; searches are brute force. */
case class PointSet[D](points: IndexedSeq[Point[D]]) {
  def point(id: PointId): Point[D] = points(id.id)
  def findClosestPoint(p: Point[D]): PointWithId[D] = {
    val i = points.indices.minBy(i => (points(i) - p).norm)
    PointWithId(points(i), PointId(i))
  }
}

/** The type class of pixel types. */
trait Scalar[A] {
  def toFloat(a: A): Float
}

object Scalar {
  implicit def numericScalar[A](implicit n: Numeric[A]): Scalar[A] = new Scalar[A] {
    def toFloat(a: A): Float = n.toFloat(a)
  }
}
