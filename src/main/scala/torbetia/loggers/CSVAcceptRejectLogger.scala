/*
 * Writes one comma-separated line to the given writer for each accept or reject decision of a
 * sampler, holding the proposal's generatedBy tag, the evaluator's log value for the current and
 * the proposed parameters, and the running fraction of accepted proposals. The two counters are
 * mutable state shared by accept and reject, and each method bumps its counter before printing, so
 * the ratio already includes the decision being logged.
 */
package torbetia.loggers

import scalismo.sampling.{ProposalGenerator, DistributionEvaluator}
import torbetia.ModelFittingParameters
import scalismo.sampling.loggers.AcceptRejectLogger
import java.io.PrintWriter

class CSVAcceptRejectLogger(logFile: PrintWriter) extends AcceptRejectLogger[ModelFittingParameters] {

  var accepted = 0
  var rejected = 0

  def proposalName(proposal: ModelFittingParameters): String = proposal.generatedBy
  /**
   * Returns the evaluator's log value, not a linear probability.
   */
  def probability(proposal: ModelFittingParameters, evaluator : DistributionEvaluator[ModelFittingParameters]): Double = {
    evaluator.logValue(proposal)
  }

  def printLine(status: String, current: ModelFittingParameters, sample: ModelFittingParameters, evaluator: DistributionEvaluator[ModelFittingParameters] ) = {
    // With 3 accepts and 1 reject so far, the last column is 3 / 4.0 = 0.75; the denominator is at
    // least 1 here because a counter was just incremented.
    logFile.println(status + ", " + proposalName(sample) + ",  " + probability(current, evaluator) + ", " + probability(sample, evaluator) + ", accept/reject ratio " + accepted / (accepted.toFloat + rejected.toFloat))
  }
  override def accept(current: ModelFittingParameters, sample: ModelFittingParameters, generator: ProposalGenerator[ModelFittingParameters], evaluator: DistributionEvaluator[ModelFittingParameters]) {
    accepted = accepted + 1
    printLine("accepted", current, sample, evaluator)
  }

  override def reject(current: ModelFittingParameters, sample: ModelFittingParameters, generator: ProposalGenerator[ModelFittingParameters], evaluator: DistributionEvaluator[ModelFittingParameters]) {
    rejected = rejected + 1
    printLine("rejected", current, sample, evaluator)
  }
}
