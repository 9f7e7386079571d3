// Stand-in for scalismo.sampling, written from this project's callers.
package scalismo.sampling

import scalismo.sampling.loggers.AcceptRejectLogger
import scalismo.utils.Random

trait DistributionEvaluator[A] {
  def logValue(sample: A): Double
}

trait ProposalGenerator[A] {
  def propose(current: A): A
}

trait TransitionProbability[A] {
  def logTransitionProbability(from: A, to: A): Double
}

/** Marks a proposal whose forward and backward transitions are equally likely. */
trait SymmetricTransitionRatio[A]

/** A Metropolis-Hastings chain: each step proposes a sample and accepts it by the log ratio of target and transition terms. */
case class MetropolisHastings[A](generator: ProposalGenerator[A] with TransitionProbability[A], evaluator: DistributionEvaluator[A])(implicit random: Random) {

  def iterator(start: A, logger: AcceptRejectLogger[A]): Iterator[A] = Iterator.iterate(start) { current =>
    val sample = generator.propose(current)
    val logRatio = evaluator.logValue(sample) - evaluator.logValue(current) +
      generator.logTransitionProbability(sample, current) - generator.logTransitionProbability(current, sample)
    if (math.log(random.scalaRandom.nextDouble()) < logRatio) {
      logger.accept(current, sample, generator, evaluator)
      sample
    } else {
      logger.reject(current, sample, generator, evaluator)
      current
    }
  }
}

package loggers {

  trait AcceptRejectLogger[A] {
    def accept(current: A, sample: A, generator: ProposalGenerator[A], evaluator: DistributionEvaluator[A]): Unit
    def reject(current: A, sample: A, generator: ProposalGenerator[A], evaluator: DistributionEvaluator[A]): Unit
  }
}
