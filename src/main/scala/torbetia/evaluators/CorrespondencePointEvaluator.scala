/*
 * Scores fitting parameters by how closely model points, moved into target space by theta, land on
 * fixed target points, summing a normal log-density of each offset; callers reach computeLogValue
 * through the cached logValue of EvaluationCaching.
 */
package torbetia.evaluators

import torbetia._
import scalismo.common.PointId
import scalismo.geometry._
import scalismo.sampling.DistributionEvaluator
import scalismo.statisticalmodel.{MultivariateNormalDistribution, StatisticalMeshModel}

case class CorrespondencePointEvaluator(model: StatisticalMeshModel, correspondencePoints: Seq[(PointId, Point[_3D])], likelihoodModel: MultivariateNormalDistribution)
  extends DistributionEvaluator[ModelFittingParameters] with EvaluationCaching {

  /**
   * Unzip keeps pair order, so index i of both sequences is the same correspondence.
   */
  val (refIds, targetPoints) = correspondencePoints.unzip

  override def computeLogValue(theta: ModelFittingParameters): Double = {

    val refPointInTargetSpace = ModelFittingParameters.transformedPointsWithIds(model, theta, refIds)
    val logProbPerPoint = for ((refPoint, targetPoint) <- refPointInTargetSpace.zip(targetPoints).par) yield {
      // The offset is target minus mapped point as a 3-vector, so likelihoodModel must be
      // three-dimensional.
      likelihoodModel.logpdf((targetPoint - refPoint).toBreezeVector)
    }
    logProbPerPoint.sum
  }
}
