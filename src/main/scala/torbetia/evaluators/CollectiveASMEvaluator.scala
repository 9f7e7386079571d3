/*
 * Scores fitting parameters against a preprocessed image with an active shape model by averaging
 * the Mahalanobis distances from the inherited ASMEvaluator and returning the log density of that
 * average under the given distribution.
 */
package torbetia.evaluators

import breeze.stats.distributions.ContinuousDistr
import torbetia.ModelFittingParameters
import scalismo.sampling.DistributionEvaluator
import scalismo.statisticalmodel.asm.{ ActiveShapeModel, PreprocessedImage }

case class CollectiveASMEvaluator(asm: ActiveShapeModel, target: PreprocessedImage, likelihood: ContinuousDistr[Double])
    extends ASMEvaluator(asm, target, likelihood)
    with DistributionEvaluator[ModelFittingParameters]
    with EvaluationCaching {

  def computeLogValue(theta: ModelFittingParameters): Double = {
    val mahalDistances = computeMahalanobisDistances(theta)
    // Divisor is at least 1: distances 2 and 4 give 6 / 2 = 3; no distances give 0 / 1 = 0, not NaN.
    val averageMahal = mahalDistances.sum / math.max(mahalDistances.size, 1)
    // The whole shape is scored as one averaged value, so the result is a single log density per
    // theta rather than a sum over points.
    likelihood.logPdf(averageMahal)
  }
}
