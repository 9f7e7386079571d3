// Stand-in for scalismo.registration, written from this project's callers.
package scalismo.registration

import breeze.linalg.{det, diag, svd, DenseMatrix, DenseVector}
import scalismo.geometry._

case class TranslationTransform[D](t: Vector[D]) {
  def parameters: DenseVector[Double] = t.toBreezeVector
}

/** Rotation about the center by the angles (phi, theta, psi): Rz(psi) * Ry(theta) * Rx(phi). */
case class RotationTransform[D](phi: Double, theta: Double, psi: Double, center: Point[D]) {
  def parameters: DenseVector[Double] = DenseVector(phi, theta, psi)

  val matrix: DenseMatrix[Double] = {
    val (cf, sf, ct, st, cp, sp) = (math.cos(phi), math.sin(phi), math.cos(theta), math.sin(theta), math.cos(psi), math.sin(psi))
    DenseMatrix(
      (cp * ct, cp * st * sf - sp * cf, cp * st * cf + sp * sf),
      (sp * ct, sp * st * sf + cp * cf, sp * st * cf - cp * sf),
      (-st, ct * sf, ct * cf))
  }

  def rotate(v: Vector[D], m: DenseMatrix[Double] = matrix): Vector[D] = {
    val r = m * v.toBreezeVector
    Vector[D](r(0), r(1), r(2))
  }
}

object RotationTransform {
  def fromMatrix[D](r: DenseMatrix[Double], center: Point[D]): RotationTransform[D] =
    RotationTransform(math.atan2(r(2, 1), r(2, 2)), math.asin(-r(2, 0)), math.atan2(r(1, 0), r(0, 0)), center)
}

/** The rotation about its center, then the translation. */
case class RigidTransformation[D](translation: TranslationTransform[D], rotation: RotationTransform[D]) extends (Point[D] => Point[D]) {
  def apply(p: Point[D]): Point[D] = rotation.center + rotation.rotate(p - rotation.center) + translation.t

  def inverse: Point[D] => Point[D] =
    p => rotation.center + rotation.rotate(p - rotation.center - translation.t, rotation.matrix.t)
}

object LandmarkRegistration {

  /** The least-squares rigid map of each pair's first point onto its second, rotating about center. */
  def rigid3DLandmarkRegistration(pairs: Seq[(Point[_3D], Point[_3D])], center: Point[_3D]): RigidTransformation[_3D] = {
    def mean(ps: Seq[Point[_3D]]) = ps.map(_ - center).reduce(_ + _) * (1.0 / ps.size)
    val (from, to) = pairs.unzip
    val (meanFrom, meanTo) = (mean(from), mean(to))
    val h = pairs.map { case (a, b) => (a - center - meanFrom).toBreezeVector * (b - center - meanTo).toBreezeVector.t }.reduce(_ + _)
    val svd.SVD(u, _, vt) = svd(h)
    // The last sign turns a reflection into the nearest rotation.
    val r = vt.t * diag(DenseVector(1.0, 1.0, math.signum(det(vt.t * u.t)))) * u.t
    val rotation = RotationTransform.fromMatrix(r, center)
    RigidTransformation(TranslationTransform(meanTo - rotation.rotate(meanFrom)), rotation)
  }
}
