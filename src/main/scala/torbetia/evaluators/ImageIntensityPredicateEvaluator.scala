/*
 * Scores fitting parameters by counting the vertices of the mesh, deformed and posed by theta,
 * that lie inside the image domain and pass the predicate, then taking that count's log-density.
 */
package torbetia.evaluators

import breeze.stats.distributions.ContinuousDistr
import torbetia._
import scalismo.geometry._
import scalismo.image.DiscreteScalarImage
import scalismo.sampling.DistributionEvaluator
import scalismo.statisticalmodel.StatisticalMeshModel

case class ImageIntensityPredicateEvaluator[IntensityType](model: StatisticalMeshModel,
                                             image: DiscreteScalarImage[_3D, IntensityType],
                                             predicate: Point[_3D] => Boolean,
                                             likelihoodModel: ContinuousDistr[Double])
  extends DistributionEvaluator[ModelFittingParameters] with EvaluationCaching {

  /**
   * Built once per evaluator; only its domain check is used here.
   */
  val interpolatedImage = image.interpolate(3)

  override def computeLogValue(theta: ModelFittingParameters) = {
    val transformedMesh = ModelFittingParameters.transformedMesh(model, theta)

    // The domain test runs first, so the predicate only sees points inside the image.
    val numTrue = transformedMesh.pointSet.points.count{p => interpolatedImage.isDefinedAt(p) && predicate(p)}
    likelihoodModel.logPdf(numTrue)
  }

}
