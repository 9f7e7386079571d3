// Stand-in for scalismo.statisticalmodel, written from this project's callers.
package scalismo.statisticalmodel

import breeze.linalg.{diag, inv, pinv, DenseMatrix, DenseVector}
import breeze.numerics.sqrt
import breeze.stats.distributions.MultivariateGaussian
import scalismo.common.{PointId, PointSet}
import scalismo.geometry._
import scalismo.mesh.TriangleMesh

case class MultivariateNormalDistribution(mean: DenseVector[Double], cov: DenseMatrix[Double]) {
  private lazy val gaussian = MultivariateGaussian(mean, cov)
  def logpdf(x: DenseVector[Double]): Double = gaussian.logPdf(x)
}

/** A Gaussian process on the points of a domain: mean + sum of c_i * sqrt(variance_i) * basis_i, the x, y, z of each point in turn. */
case class DiscreteLowRankGaussianProcess(domain: PointSet[_3D], mean: DenseVector[Double], variance: DenseVector[Double], basis: DenseMatrix[Double]) {
  def rank: Int = variance.length
  val scaledBasis: DenseMatrix[Double] = basis * diag(sqrt(variance))
  def instance(coefficients: DenseVector[Double]): PointId => Vector[_3D] = {
    val v = mean + scaledBasis * coefficients
    id => Vector3D(v(3 * id.id), v(3 * id.id + 1), v(3 * id.id + 2))
  }
  def interpolateNearestNeighbor: LowRankGaussianProcess[_3D, Vector[_3D]] = new LowRankGaussianProcess(this)
}

/** The discrete process read everywhere at the nearest of its points. */
class LowRankGaussianProcess[D, Value](discrete: DiscreteLowRankGaussianProcess) {
  private def row(p: Point[_3D]) = 3 * discrete.domain.findClosestPoint(p).id.id

  def instance(coefficients: DenseVector[Double]): Point[_3D] => Vector[_3D] = {
    val deformation = discrete.instance(coefficients)
    p => deformation(discrete.domain.findClosestPoint(p).id)
  }

  /** The posterior mean coefficients given observed deformations at points, each with its noise. */
  def coefficients(observations: IndexedSeq[(Point[_3D], Vector[_3D], MultivariateNormalDistribution)]): DenseVector[Double] = {
    val terms = observations.map { case (p, deformation, noise) =>
      val i = row(p)
      val phi = discrete.scaledBasis(i until i + 3, ::)
      val phiTNoiseInv = phi.t * inv(noise.cov)
      (phiTNoiseInv * phi, phiTNoiseInv * (deformation.toBreezeVector - discrete.mean(i until i + 3)))
    }
    val rank = discrete.rank
    terms.foldLeft(DenseMatrix.eye[Double](rank))(_ + _._1) \ terms.foldLeft(DenseVector.zeros[Double](rank))(_ + _._2)
  }
}

case class StatisticalMeshModel(referenceMesh: TriangleMesh[_3D], gp: DiscreteLowRankGaussianProcess) {
  def rank: Int = gp.rank

  def instance(coefficients: DenseVector[Double]): TriangleMesh[_3D] = {
    val deformation = gp.instance(coefficients)
    TriangleMesh(referenceMesh.points.indices.map(i => referenceMesh.points(i) + deformation(PointId(i))), referenceMesh.triangles)
  }

  def mean: TriangleMesh[_3D] = instance(DenseVector.zeros[Double](rank))

  /** The least-squares coefficients of the mesh's deformation from the reference. */
  def coefficients(mesh: TriangleMesh[_3D]): DenseVector[Double] = {
    val deformation = DenseVector(mesh.points.indices.flatMap(i => (mesh.points(i) - referenceMesh.points(i)).toBreezeVector.toArray): _*)
    pinv(gp.scaledBasis) * (deformation - gp.mean)
  }
}
