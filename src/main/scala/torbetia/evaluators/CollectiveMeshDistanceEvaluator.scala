/*
 * Scores a set of model fitting parameters by how close the resulting model mesh lies to a fixed
 * target mesh, returning the log density of a likelihood distribution at the mean surface
 * distance. Sample points on both meshes are drawn once at construction, so every evaluation
 * compares the same points. The evaluation mode picks model-to-target, target-to-model, or an even
 * mix of the two.
 */
package torbetia.evaluators

import breeze.stats.distributions.ContinuousDistr
import torbetia.ModelFittingParameters
import scalismo.common.PointId
import scalismo.geometry.{Point, _3D}
import scalismo.mesh.TriangleMesh
import scalismo.numerics.UniformMeshSampler3D
import scalismo.sampling.DistributionEvaluator
import scalismo.statisticalmodel.StatisticalMeshModel
import scalismo.utils.Random
import scala.collection.parallel._

case class CollectiveAverageMeshDistanceEvaluator(model: StatisticalMeshModel,
                                                  targetMesh: TriangleMesh[_3D],
                                                  likelihoodModel: ContinuousDistr[Double],
                                                  evaluationMode: CollectiveAverageMeshDistanceEvaluator.EvaluationMode,
                                                  numberOfPointsForComparison: Int)(implicit random: Random) extends DistributionEvaluator[ModelFittingParameters] with EvaluationCaching {

  /** three different modes available for the evaluation of the distance between the fitted and the target mesh */

  val randomPointsOnTarget: IndexedSeq[Point[_3D]] = UniformMeshSampler3D(targetMesh, numberOfPoints = numberOfPointsForComparison).sample.map(_._1)
  /**
   * Model sample points are stored as reference-mesh point ids, each the closest vertex to a
   * sampled point, so they can be looked up in any model instance that shares the reference mesh's
   * points.
   */
  val randomPointIdsOnModel: IndexedSeq[PointId] = UniformMeshSampler3D(model.referenceMesh, numberOfPoints = numberOfPointsForComparison).sample.map(_._1).map(p => model.referenceMesh.pointSet.findClosestPoint(p).id)

  //one way to compute distances, from model to target
  def avgDistModelToTarget(modelSample: TriangleMesh[_3D], targetMesh: TriangleMesh[_3D]): Double = {

    // Taking abs makes the distance unsigned, so points inside and outside the target surface
    // count alike.
    val distTarget = targetMesh.operations.toDistanceImage andThen ((f: Float) => scala.math.abs(f))
    val dists = {
      val pointsOnSample = randomPointIdsOnModel.map { id => modelSample.pointSet.point(id) }

      // Chunk size is points per processor, with a floor of 1 so grouped never gets zero when
      // there are fewer points than cores; e.g. 100 points on 8 cores gives chunks of 12, which
      // makes 9 chunks.
      val pointChunks = pointsOnSample.grouped(math.max(1, pointsOnSample.size/Runtime.getRuntime.availableProcessors())).toIndexedSeq.par
      for (pointChunk <- pointChunks; pt <- pointChunk) yield distTarget(pt)
    }
    // With no sample points this is 0/0, which gives NaN.
    dists.sum / dists.size
  }

  //other way to compute distances, from target to model
  def avgDistTargetToModel(modelSample: TriangleMesh[_3D], targetMesh: TriangleMesh[_3D]): Double = {

    // The distance image here comes from the current model instance, so it is rebuilt on every
    // evaluation.
    val targetMeshDistanceMap = modelSample.operations.toDistanceImage andThen ((f: Float) => math.abs(f))
    val dists = {

      val pointChunks = randomPointsOnTarget.grouped(math.max(1, randomPointsOnTarget.size/Runtime.getRuntime.availableProcessors())).toIndexedSeq.par
      for (pointChunk <- pointChunks; pt <- pointChunk) yield targetMeshDistanceMap(pt)
    }
    dists.sum / dists.size
  }

  override def computeLogValue(sample: ModelFittingParameters): Double = {
    val currentSample = ModelFittingParameters.transformedMesh(model, sample)

    val dist = evaluationMode match {
      case CollectiveAverageMeshDistanceEvaluator.ModelToTargetEvaluation => avgDistModelToTarget(currentSample, targetMesh)
      case CollectiveAverageMeshDistanceEvaluator.TargetToModelEvaluation => avgDistTargetToModel(currentSample, targetMesh)
      case CollectiveAverageMeshDistanceEvaluator.SymmetricEvaluation =>
        // Both directions get equal weight; e.g. mean distances of 2.0 and 4.0 give 3.0.
        0.5 * avgDistModelToTarget(currentSample, targetMesh) + 0.5 * avgDistTargetToModel(currentSample, targetMesh)
    }
    // The score is the log density at the mean distance, so how closeness is rewarded depends
    // entirely on the given likelihood distribution.
    likelihoodModel.logPdf(dist)
  }
}

object CollectiveAverageMeshDistanceEvaluator {

  /**
   * computeLogValue's match handles exactly these three modes.
   */
  trait EvaluationMode
  case object ModelToTargetEvaluation extends EvaluationMode
  case object TargetToModelEvaluation extends EvaluationMode
  case object SymmetricEvaluation extends EvaluationMode

}
