package torbetia.evaluators

import torbetia.ModelFittingParameters
import scalismo.sampling.DistributionEvaluator
import scalismo.utils.Memoize

/** helper trait for caching the evaluations - subclasses implement computeLogValue, which logValue calls through a cache.
 *  this way, we do not need to modify the ModelFittingParameters (but this may come at the price of memory).
 *
 */

trait EvaluationCaching {
  // The self-type lets this trait override logValue of the evaluator it is mixed into.
  this: DistributionEvaluator[ModelFittingParameters] =>

  def computeLogValue(sample: ModelFittingParameters): Double

  /**
   * Only a small number of recent results are kept, so memory stays bounded.
   */
  private val computeLogValueMemoized = Memoize(computeLogValue, 3)

  override def logValue(sample: ModelFittingParameters): Double = {
    computeLogValueMemoized(sample)
  }

}
