/*
 * Proposes a new rigid pose from one closest-point alignment step, leaving shape coefficients
 * unchanged. propose builds the current shape from theta's pose and shape, then matches each
 * target point to its nearest current-shape vertex. It also adds the fixed vertex-to-target pairs.
 * All pairs are placed on the model mean by vertex id, and a rigid landmark registration of mean
 * onto targets gives the new pose.
 */
package torbetia.proposals

import torbetia.ModelFittingParameters
import scalismo.common.PointId
import scalismo.geometry._3D
import scalismo.mesh.TriangleMesh
import scalismo.sampling.{ProposalGenerator, TransitionProbability}
import scalismo.geometry._
import scalismo.registration.LandmarkRegistration
import scalismo.statisticalmodel.StatisticalMeshModel

case class RigidICPProposal(model: StatisticalMeshModel,
                            targetPoints: Seq[Point[_3D]],
                            correspondencePoints : Seq[(PointId, Point[_3D])])
  extends ProposalGenerator[ModelFittingParameters]
    with TransitionProbability[ModelFittingParameters] {

  val (refIds, correspondenceTarget) = correspondencePoints.unzip

  val referenceMesh: TriangleMesh[_3D] = model.referenceMesh

  val meanMesh = model.mean

  override def propose(theta: ModelFittingParameters): ModelFittingParameters = {

    val poseAndShapeTransform = ModelFittingParameters.poseAndShapeTransform(model, theta)

    val currentShape = referenceMesh.transform(poseAndShapeTransform)

    // pair each target point with the mean point whose current-shape counterpart lies closest to it
    val tdForTargets = for (targetPoint <- targetPoints) yield {
      val meanPoint = meanMesh.pointSet.point(currentShape.pointSet.findClosestPoint(targetPoint).id)
      (meanPoint, targetPoint)
    }

    val tdForCorrespondencePoints = for ((pointId, targetPoint) <- correspondencePoints) yield {
      val meanPoint = meanMesh.pointSet.point(pointId)
      (meanPoint, targetPoint)
    }

    val td = (tdForTargets ++ tdForCorrespondencePoints).toIndexedSeq

    // Pairs are (mean point, target), so the fitted transform maps the undeformed mean, not the
    // current shape, onto the targets, rotating about theta's existing rotation center.
    val rigidTransformMeanToTarget = LandmarkRegistration.rigid3DLandmarkRegistration(td, theta.poseParameters.rotationCenter)

    val transParamVec = rigidTransformMeanToTarget.translation.parameters
    val newrotationVec = rigidTransformMeanToTarget.rotation.parameters

    // Only translation, rotation parameters and center are replaced; copy keeps every other pose
    // field from theta.
    val newPose = theta.poseParameters.copy(translationParameters = Vector3D(transParamVec(0), transParamVec(1), transParamVec(2)),
      rotationParameters = (newrotationVec(0), newrotationVec(1), newrotationVec(2)),
      rotationCenter = rigidTransformMeanToTarget.rotation.center)

    val newParameters = theta.copy(poseParameters = newPose)
    // The tag marks the state as coming from this proposal; shape and other fields stay as in
    // theta.
    newParameters.copy(generatedBy = "RigidICPProposal")
  }

  /**
   * Gives 0.0 for every from/to pair.
   */
  override def logTransitionProbability(from: ModelFittingParameters, to: ModelFittingParameters): Double = {
    0.0
  }
}
