// Stand-in for scalismo.mesh, written from this project's callers: brute-force searches, no spatial trees.
package scalismo.mesh

import scalismo.common.{PointId, PointSet}
import scalismo.geometry._
import scalismo.image.{BoxDomain, ScalarImage}

case class TriangleMesh[D](points: IndexedSeq[Point[D]], triangles: IndexedSeq[(Int, Int, Int)]) {
  val pointSet: PointSet[D] = PointSet(points)

  def transform(f: Point[D] => Point[D]): TriangleMesh[D] = TriangleMesh(points.map(f), triangles)

  def boundingBox: BoxDomain[D] = BoxDomain(
    Point[D](points.map(_.x).min, points.map(_.y).min, points.map(_.z).min),
    Point[D](points.map(_.x).max, points.map(_.y).max, points.map(_.z).max))

  /** The cross product of two edges: along the outward normal for counter-clockwise triangles, twice the area long. */
  def triangleCross(t: (Int, Int, Int)): Vector[D] = (points(t._2) - points(t._1)).crossproduct(points(t._3) - points(t._1))

  def vertexNormal(id: PointId): Vector[D] = {
    val n = triangles.filter(t => Seq(t._1, t._2, t._3).contains(id.id)).map(triangleCross).reduce(_ + _)
    n * (1 / n.norm)
  }

  def operations: MeshOperations[D] = new MeshOperations(this)
}

class MeshOperations[D](mesh: TriangleMesh[D]) {

  private def closestOnSegment(p: Point[D], a: Point[D], b: Point[D]): Point[D] = {
    val ab = b - a
    a + ab * math.max(0.0, math.min(1.0, (p - a).dot(ab) / ab.dot(ab)))
  }

  /** The point of the triangle closest to p: its projection on the plane when that falls inside, else the nearest edge point. */
  private def closestOnTriangle(p: Point[D], t: (Int, Int, Int)): Point[D] = {
    val (a, b, c) = (mesh.points(t._1), mesh.points(t._2), mesh.points(t._3))
    val n = mesh.triangleCross(t)
    val q = p + n * (-(p - a).dot(n) / n.dot(n))
    val inside = Seq((a, b), (b, c), (c, a)).forall { case (u, v) => (v - u).crossproduct(q - u).dot(n) >= 0 }
    if (inside) q else Seq(closestOnSegment(p, a, b), closestOnSegment(p, b, c), closestOnSegment(p, c, a)).minBy(e => (p - e).norm)
  }

  /** Signed distance to the closest surface point, positive on the side its triangle's normal points to. */
  def toDistanceImage: ScalarImage[D] = new ScalarImage[D](_ => true, p => {
    val (q, t) = mesh.triangles.map(t => (closestOnTriangle(p, t), t)).minBy { case (q, _) => (p - q).norm }
    (math.signum((p - q).dot(mesh.triangleCross(t))) * (p - q).norm).toFloat
  })
}
