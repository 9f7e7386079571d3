/*
 * Proposes new pose and shape parameters by running one active shape model fitting iteration on a
 * preprocessed image, starting from the current sample's shape coefficients and pose transform.
 * The rigid pose from that iteration replaces the current pose outright. The shape coefficients
 * move only the fraction stepLength of the way toward the ASM result. When the iteration does not
 * succeed, the current parameters come back unchanged apart from the generatedBy tag.
 */
package torbetia.proposals

import scalismo.sampling.{ TransitionProbability, ProposalGenerator }
import torbetia.{ PoseParameters, ModelFittingParameters, ShapeParameters }
import scalismo.statisticalmodel.asm._
import scalismo.common.Scalar
import breeze.linalg.InjectNumericOps
import scala.util.Success

case class ASMProposal[ImageScalar: Scalar](
    asm: ActiveShapeModel,
    preprocessedImage: PreprocessedImage,
    sampler: SearchPointSampler,
    fitConfig: FittingConfiguration,
    stepLength: Double) extends ProposalGenerator[ModelFittingParameters] with TransitionProbability[ModelFittingParameters] {

  override def propose(current: ModelFittingParameters): ModelFittingParameters = {

    // Run a single ASM iteration starting from the current pose and shape
    val initialTrans = ModelTransformations(
      current.shapeParameters.parameters,
      ModelFittingParameters.poseTransform(current)
    )
    // Asks the iterator for one iteration and keeps that single result, a Try holding either the
    // fitted transformations or a failure.
    val asmResOrFailure = asm.fitIteratorPreprocessed(
      preprocessedImage,
      sampler,
      1,
      fitConfig,
      initialTrans
    ).take(1).toSeq.last

    asmResOrFailure match {
      case Success(asmRes) => {
        val pose = PoseParameters.createFromRigidTransform(asmRes.transformations.rigidTransform)
        // With stepLength 0.5, a coefficient at 1.0 whose ASM target is 3.0 moves to 1.0 + 0.5 *
        // 2.0 = 2.0; stepLength 1 adopts the ASM coefficients as they are.
        val shape = new ShapeParameters(
          current.shapeParameters.parameters + stepLength * (asmRes.transformations.coefficients - current.shapeParameters.parameters)
        )
        current.copy(poseParameters = pose, shapeParameters = shape, generatedBy = "ASMProposal")
      }
      case _ => {
        current.copy(generatedBy = "ASMProposal")
      }
    }

  }

  /**
   * Returns 0 for every pair, so forward and backward transition terms are always equal.
   */
  override def logTransitionProbability(from: ModelFittingParameters, to: ModelFittingParameters): Double = 0

}
