/*
 * Proposes parameters for the same surface with the rigid motion hidden in the shape coefficients
 * moved into the pose. It builds the current instance and rigidly aligns fixed sampled points of
 * the model mean to the matching points of that instance. It then removes that alignment from the
 * instance and projects the result back onto the model's coefficients. The point ids are chosen
 * once at construction, so every call aligns on the same vertices.
 */
package torbetia.proposals

import torbetia.{ModelFittingParameters, PoseParameters, ShapeParameters}
import scalismo.geometry._
import scalismo.statisticalmodel.StatisticalMeshModel
import scalismo.sampling.{ProposalGenerator, TransitionProbability}
import scalismo.registration.{LandmarkRegistration, RigidTransformation}
import scalismo.common._
import scalismo.numerics.UniformMeshSampler3D
import scalismo.utils.Random

case class PoseAndShapeDecorrelationProposal(model: StatisticalMeshModel)(implicit random: Random)
    extends ProposalGenerator[ModelFittingParameters]
    with TransitionProbability[ModelFittingParameters] {

  val referenceShape = model.mean

  /**
   * Samples rank * 1.5 points uniformly over the reference mesh, truncated by toInt, so rank 40
   * gives 60 points; unzip keeps the points and drops their sampling densities.
   */
  val ptsOnRef: IndexedSeq[Point[_3D]] = new UniformMeshSampler3D(model.referenceMesh, (model.rank*1.5).toInt).sample.unzip._1

  /**
   * Snaps each sample to its nearest reference vertex, so one id indexes corresponding points on
   * the mean and on any instance; nearby samples may share an id.
   */
  val idsOnRef: IndexedSeq[PointId] = ptsOnRef.map(p => model.referenceMesh.pointSet.findClosestPoint(p).id)

  override def propose(theta: ModelFittingParameters): ModelFittingParameters = {

    val instance = model.referenceMesh.transform(ModelFittingParameters.poseAndShapeTransform(model, theta))

    // Rigidly align the instance to the mean shape, then re-project it onto the shape coefficients
    val alignmentPairs : Seq[(Point[_3D], Point[_3D])] = idsOnRef.map{ id =>
      (referenceShape.pointSet.point(id), instance.pointSet.point(id))
    }

    // Rigid transform, rotating about the current rotation center, that maps the mean's points
    // onto the instance's points.
    val t : RigidTransformation[_3D] = LandmarkRegistration.rigid3DLandmarkRegistration(alignmentPairs, center = theta.poseParameters.rotationCenter)

    // Removing that rigid motion leaves only shape for the coefficient projection below.
    val instanceAlignedToMean = instance.transform(t.inverse)
    val coeffs = model.coefficients(instanceAlignedToMean)

    // The transform's translation and its three rotation parameters become the new pose, which
    // keeps the transform's rotation center.
    val pose = new PoseParameters(t.translation.t, (t.rotation.parameters(0), t.rotation.parameters(1), t.rotation.parameters(2)), t.rotation.center)
    val shape = new ShapeParameters(coeffs)
    theta.copy(poseParameters = pose, shapeParameters = shape, generatedBy = "PoseAndShapeDecorrelationProposal")

  }

  override def logTransitionProbability(from: ModelFittingParameters, to: ModelFittingParameters): Double = 0

}
