// Stand-in for scalismo's geometry, written from this project's callers: 3D points and vectors only.
package scalismo.geometry

import breeze.linalg.DenseVector

sealed trait _3D

/**
 * Three coordinates whatever D is, unlike scalismo, whose points have as many coordinates as their
 * dimension.
 */
case class Point[D](x: Double, y: Double, z: Double) {
  def -(that: Point[D]): Vector[D] = Vector[D](x - that.x, y - that.y, z - that.z)
  def +(v: Vector[D]): Point[D] = Point[D](x + v.x, y + v.y, z + v.z)
  def toBreezeVector: DenseVector[Double] = DenseVector(x, y, z)
}

case class Vector[D](x: Double, y: Double, z: Double) {
  def +(that: Vector[D]): Vector[D] = Vector[D](x + that.x, y + that.y, z + that.z)
  def -(that: Vector[D]): Vector[D] = this + that * -1
  def *(s: Double): Vector[D] = Vector[D](x * s, y * s, z * s)
  def dot(that: Vector[D]): Double = x * that.x + y * that.y + z * that.z
  def crossproduct(v: Vector[D]): Vector[D] = Vector[D](y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x)
  def norm: Double = math.sqrt(dot(this))
  def toBreezeVector: DenseVector[Double] = DenseVector(x, y, z)
}

object Point3D {
  def apply(x: Double, y: Double, z: Double): Point[_3D] = Point[_3D](x, y, z)
}

object Vector3D {
  def apply(x: Double, y: Double, z: Double): Vector[_3D] = Vector[_3D](x, y, z)
}

/** The size of an image grid. */
case class IntVector(x: Int, y: Int, z: Int)
