/*
 * Scores a fitting sample by transforming the model mesh with the sample's parameters, then
 * summing, over every mesh point, the likelihood log-density of the target distance map's value at
 * that point. Points outside the map's domain add a fixed large negative penalty instead. The
 * companion takes either a ready distance image or a target mesh, from which it samples a distance
 * image on a grid over the mesh's bounding box and interpolates it.
 */
package torbetia.evaluators

import breeze.stats.distributions.ContinuousDistr
import torbetia.ModelFittingParameters
import scalismo.geometry._3D
import scalismo.image.DiscreteImageDomain
import scalismo.mesh.TriangleMesh
import scalismo.sampling.DistributionEvaluator
import scalismo.statisticalmodel.StatisticalMeshModel
import scalismo.image.ScalarImage
import scalismo.geometry._

class IndependentMeshDistanceEvaluator(model: StatisticalMeshModel, targetDistanceMap: ScalarImage[_3D], likelihoodModel: breeze.stats.distributions.ContinuousDistr[Double]) extends DistributionEvaluator[ModelFittingParameters] with EvaluationCaching {

  def computeLogValue(sample: ModelFittingParameters): Double = {
    val currentSample = ModelFittingParameters.transformedMesh(model, sample)
    // Each point is scored on its own, so summing log-densities gives the log of the product of
    // per-point likelihoods.
    val dists = currentSample.pointSet.points.toIndexedSeq.map { pt =>
      if (targetDistanceMap.isDefinedAt(pt)) {
        likelihoodModel.logPdf(targetDistanceMap(pt).toDouble)
      } else {
        // fixed penalty for points outside the distance map
        -9.999999e6
      }
    }
    dists.sum

  }
}

object IndependentMeshDistanceEvaluator {
  def apply(model: StatisticalMeshModel, targetDistanceMap: ScalarImage[_3D], likelihoodModel: ContinuousDistr[Double]): DistributionEvaluator[ModelFittingParameters] =
    new IndependentMeshDistanceEvaluator(model, targetDistanceMap, likelihoodModel)

  def apply(model: StatisticalMeshModel, targetMesh: TriangleMesh[_3D], likelihoodModel: ContinuousDistr[Double]): DistributionEvaluator[ModelFittingParameters] = {

    val dmImageCont = targetMesh.operations.toDistanceImage
    // The grid spans the target's bounding box with 128 by 128 by 192 points, so spacing per axis
    // depends on the box extent; 9999f fills grid points where the distance image is undefined.
    val dmImageDiscrete = dmImageCont.sample(DiscreteImageDomain(targetMesh.boundingBox, IntVector(128, 128, 192)), 9999f)
    // Linear interpolation yields a continuous image, so mesh points between grid nodes can be
    // looked up; points that leave the bounding box take the penalty branch.
    val dmImage = dmImageDiscrete.interpolate(1)

    new IndependentMeshDistanceEvaluator(model, dmImage, likelihoodModel)
  }

}
