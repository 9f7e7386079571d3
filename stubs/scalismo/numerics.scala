// Stand-in for scalismo.numerics, written from this project's callers.
package scalismo.numerics

import scalismo.geometry._
import scalismo.mesh.TriangleMesh
import scalismo.utils.Random

/** Points spread uniformly over the surface area of the mesh, each with its density (one over the area). */
case class UniformMeshSampler3D(mesh: TriangleMesh[_3D], numberOfPoints: Int)(implicit random: Random) {

  def sample: IndexedSeq[(Point[_3D], Double)] = {
    val areas = mesh.triangles.map(t => mesh.triangleCross(t).norm / 2)
    val cumulative = areas.scanLeft(0.0)(_ + _).tail
    val totalArea = cumulative.last
    val rng = random.scalaRandom
    IndexedSeq.fill(numberOfPoints) {
      val t = mesh.triangles(cumulative.indexWhere(_ >= rng.nextDouble() * totalArea))
      val (a, b, c) = (mesh.points(t._1), mesh.points(t._2), mesh.points(t._3))
      // Folding the unit square onto the triangle keeps the points uniform.
      val (u, v) = (rng.nextDouble(), rng.nextDouble())
      val (s, r) = if (u + v > 1) (1 - u, 1 - v) else (u, v)
      (a + (b - a) * s + (c - a) * r, 1.0 / totalArea)
    }
  }
}
