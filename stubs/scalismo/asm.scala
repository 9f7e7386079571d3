// Plain stand-in for scalismo's active shape models, written from this project's callers: features are raw
// image values along the mesh normal, and the point distance threshold is a plain distance.
package scalismo.statisticalmodel.asm

import breeze.linalg.{inv, DenseMatrix, DenseVector}
import scala.util.Try
import scalismo.common.PointId
import scalismo.geometry._
import scalismo.image.ScalarImage
import scalismo.mesh.TriangleMesh
import scalismo.registration.{LandmarkRegistration, RigidTransformation}
import scalismo.statisticalmodel.{MultivariateNormalDistribution, StatisticalMeshModel}

case class Profile(pointId: PointId, distribution: MultivariateNormalDistribution)

case class Profiles(data: IndexedSeq[Profile]) {
  def ids: Range = data.indices
  def apply(id: Int): Profile = data(id)
}

/** The image that features are read from. */
case class PreprocessedImage(image: ScalarImage[_3D])

trait FeatureExtractor extends ((PreprocessedImage, Point[_3D], TriangleMesh[_3D], PointId) => Option[DenseVector[Double]])

trait SearchPointSampler extends ((TriangleMesh[_3D], PointId) => Seq[Point[_3D]])

object NormalDirection {
  /** numberOfPoints points along the mesh normal at id, spacing apart and centred on point. */
  def points(mesh: TriangleMesh[_3D], id: PointId, point: Point[_3D], numberOfPoints: Int, spacing: Double): IndexedSeq[Point[_3D]] = {
    val normal = mesh.vertexNormal(id)
    (0 until numberOfPoints).map(k => point + normal * ((k - (numberOfPoints - 1) / 2.0) * spacing))
  }
}

/** The image values along the normal; None when one of them lies outside the image. */
case class NormalDirectionFeatureExtractor(numberOfPoints: Int, spacing: Double) extends FeatureExtractor {
  def apply(image: PreprocessedImage, point: Point[_3D], mesh: TriangleMesh[_3D], id: PointId): Option[DenseVector[Double]] = {
    val points = NormalDirection.points(mesh, id, point, numberOfPoints, spacing)
    if (points.forall(image.image.isDefinedAt)) Some(DenseVector(points.map(image.image(_).toDouble): _*)) else None
  }
}

/** Candidates along the normal, up to searchDistance either side of the mesh point. */
case class NormalDirectionSearchPointSampler(numberOfPoints: Int, searchDistance: Double) extends SearchPointSampler {
  def apply(mesh: TriangleMesh[_3D], id: PointId): Seq[Point[_3D]] =
    NormalDirection.points(mesh, id, mesh.pointSet.point(id), numberOfPoints, 2 * searchDistance / (numberOfPoints - 1))
}

case class FittingConfiguration(featureDistanceThreshold: Double, pointDistanceThreshold: Double, modelCoefficientBounds: Double)

case class ModelTransformations(coefficients: DenseVector[Double], rigidTransform: RigidTransformation[_3D])

case class FitResult(transformations: ModelTransformations)

case class ActiveShapeModel(statisticalModel: StatisticalMeshModel, profiles: Profiles, featureExtractor: FeatureExtractor) {

  def fitIteratorPreprocessed(image: PreprocessedImage, sampler: SearchPointSampler, iterations: Int,
                              config: FittingConfiguration, start: ModelTransformations): Iterator[Try[FitResult]] =
    Iterator.iterate(Try(FitResult(start)))(_.flatMap(r => fitStep(image, sampler, config, r.transformations))).drop(1).take(iterations)

  /** Per profile the candidate whose feature is nearest to its distribution; then pose and shape fitted to those kept. */
  private def fitStep(image: PreprocessedImage, sampler: SearchPointSampler, config: FittingConfiguration, current: ModelTransformations) = Try {
    val shape = statisticalModel.instance(current.coefficients)
    val mesh = shape.transform(current.rigidTransform)
    val found = for {
      profile <- profiles.data
      meshPoint = mesh.pointSet.point(profile.pointId)
      covInv = inv(profile.distribution.cov)
      candidates = sampler(mesh, profile.pointId).flatMap { p =>
        featureExtractor(image, p, mesh, profile.pointId).map { f =>
          val x0 = f - profile.distribution.mean
          (p, math.sqrt(x0.dot(covInv * x0)))
        }
      }
      if candidates.nonEmpty
      (best, featureDistance) = candidates.minBy(_._2)
      if featureDistance <= config.featureDistanceThreshold && (best - meshPoint).norm <= config.pointDistanceThreshold
    } yield (profile.pointId, best)
    if (found.isEmpty) throw new IllegalStateException("no profile found a point within the thresholds")

    val rigid = LandmarkRegistration.rigid3DLandmarkRegistration(found.map { case (id, p) => (shape.pointSet.point(id), p) }, current.rigidTransform.rotation.center)
    val noise = MultivariateNormalDistribution(DenseVector.zeros[Double](3), DenseMatrix.eye[Double](3) * 1e-2)
    val observations = found.map { case (id, p) =>
      val reference = statisticalModel.referenceMesh.pointSet.point(id)
      (reference, rigid.inverse(p) - reference, noise)
    }
    val bound = config.modelCoefficientBounds
    val coefficients = statisticalModel.gp.interpolateNearestNeighbor.coefficients(observations).map(c => math.max(-bound, math.min(bound, c)))
    FitResult(ModelTransformations(coefficients, rigid))
  }
}
