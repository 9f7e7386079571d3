/*
 * Scores how well a deformed model fits an image: the model is deformed by the fitting parameters,
 * a feature is read at each profile point, and each feature's Mahalanobis distance to that
 * profile's mean is returned for subclasses to use.
 */
package torbetia.evaluators

import breeze.linalg.{ inv, DenseMatrix }
import breeze.stats.distributions.ContinuousDistr
import torbetia.ModelFittingParameters
import torbetia.ModelFittingParameters.transformedMesh
import scalismo.geometry._
import scalismo.mesh.TriangleMesh
import scalismo.statisticalmodel.asm.{ ActiveShapeModel, PreprocessedImage }

abstract class ASMEvaluator(asm: ActiveShapeModel, target: PreprocessedImage, likelihood: ContinuousDistr[Double]) {
  val referenceMesh: TriangleMesh[_3D] = asm.statisticalModel.referenceMesh

  /**
   * Points where the extractor returns no feature are skipped, so the result can be shorter than
   * the number of profiles.
   */
  protected def computeMahalanobisDistances(theta: ModelFittingParameters): Seq[Double] = {
    val currentMesh = transformedMesh(asm.statisticalModel, theta)
    for {
      profileID <- asm.profiles.ids
      profile = asm.profiles(profileID)
      profilePointOnMesh = currentMesh.pointSet.point(profile.pointId)
      featureOpt = asm.featureExtractor(target, profilePointOnMesh, currentMesh, profile.pointId)
      if featureOpt.isDefined
    } yield {
      val featureAtPoint = featureOpt.get
      // Inverse of the profile covariance, slightly regularized on the diagonal
      val myCovInv = {
        val cov = profile.distribution.cov
        // Adding 1e-5 to the diagonal lets the inverse exist even when a profile covariance is
        // singular.
        inv(cov + DenseMatrix.eye[Double](cov.rows) * 1e-5)
      }
      val x0 = featureAtPoint - profile.distribution.mean
      // Mahalanobis distance of the feature to the profile mean
      math.sqrt(math.abs(x0.dot(myCovInv * x0)))
    }
  }
}
