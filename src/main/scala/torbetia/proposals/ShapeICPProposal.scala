package torbetia.proposals

import torbetia.ModelFittingParameters
import scalismo.common.PointId
import scalismo.geometry.{Point, Vector, _3D}
import scalismo.mesh.TriangleMesh
import scalismo.sampling.{ProposalGenerator, SymmetricTransitionRatio, TransitionProbability}
import scalismo.statisticalmodel.{LowRankGaussianProcess, MultivariateNormalDistribution, StatisticalMeshModel}

/*
This proposal moves the whole mesh once by interpolating point updates. The point
updates are evaluated at their respective closest points.
 */
case class ShapeICPProposal(model: StatisticalMeshModel,
                            targets: Seq[(Point[_3D], MultivariateNormalDistribution)],
                            // correspondence points are fixed point to point correspondences.
                            // Supply at initialization if some strong correspondences are known. Provides fast convergence to desired target.
                            correspondencePoints: Seq[(PointId, Point[_3D], MultivariateNormalDistribution)],
                            stepLength: Double)
  extends ProposalGenerator[ModelFittingParameters]
    with SymmetricTransitionRatio[ModelFittingParameters]
    with TransitionProbability[ModelFittingParameters]{

  val referenceMesh: TriangleMesh[_3D] = model.referenceMesh
  val gpInterpolated: LowRankGaussianProcess[_3D, Vector[_3D]] = model.gp.interpolateNearestNeighbor
  override def propose(theta: ModelFittingParameters): ModelFittingParameters = {
    // The inverse pose maps observations back into model space, so the fitted coefficients
    // describe shape only.
    val inversePoseTransform = ModelFittingParameters.poseTransform(theta).inverse
    val currentMesh = ModelFittingParameters.transformedMesh(model, theta)
    // transform points to model space
    val (targetPoints, targetUncertainties) = targets.unzip
    val targetPointsModelSpace = targetPoints.map(inversePoseTransform(_))
    // find closest points on model
    val refIds = targetPoints.map(p => currentMesh.pointSet.findClosestPoint(p).id)
    val targetsInModelSpace = (refIds, targetPointsModelSpace, targetUncertainties).zipped.toSeq

    // assemble correspondence points to model space
    val (refIds_c, targetPoints_c, uncertainties_c) = correspondencePoints.unzip3
    val targetPointsModelSpace_c = targetPoints_c.map(inversePoseTransform(_))
    val correspondencePointsModelSpace = (refIds_c, targetPointsModelSpace_c, uncertainties_c).zipped.toSeq

    // generate triplet of target points, in the order of deformation vector
    val td = for ((refId, targetPointModelSpace, uncertainty) <- correspondencePointsModelSpace ++ targetsInModelSpace) yield {
      val refPoint = referenceMesh.pointSet.point(refId)
      // The observed deformation is taken from the undeformed reference point, since the GP models
      // displacements of the reference mesh.
      val targetVectorModelSpace = targetPointModelSpace - refPoint
      (refPoint, targetVectorModelSpace, uncertainty)
    }
    // closed form solution to maximum likelihood
    val icpCoeffs = gpInterpolated.coefficients(td.toIndexedSeq)
    // step from the current parameters towards the ICP solution
    val currentModelParameters = theta.shapeParameters.parameters
    // With stepLength 0.5, a coefficient at 0 whose ICP value is 2 moves to 1. A stepLength of 1
    // jumps straight to the ICP solution, and 0 leaves the shape unchanged.
    val newShapeParameters = currentModelParameters + (icpCoeffs - currentModelParameters) * stepLength

    val newParameters = theta.copy(shapeParameters = torbetia.ShapeParameters(newShapeParameters))
    // Labels the result with the proposal that produced it.
    newParameters.copy(generatedBy = "ShapeICPProposal")
  }

  override def logTransitionProbability(from: ModelFittingParameters, to: ModelFittingParameters): Double = {
    // we do not have a meaningful implementation of the transition probability.
    // since it does not occur in the computation of the posteriors, we just return 0
    // (Hastings Ratio will not be defined)
    0
  }
}
