/*
 * Scores a sample by how near the transformed model mesh lies to target polylines: for each line
 * it averages the distance from each line point to its closest mesh vertex, evaluates the
 * likelihood log-density on that mean, and sums over lines.
 */
package torbetia.evaluators

import breeze.stats.distributions.ContinuousDistr
import torbetia.ModelFittingParameters
import scalismo.geometry.{Point, _3D}
import scalismo.mesh.TriangleMesh
import scalismo.sampling.DistributionEvaluator
import scalismo.statisticalmodel.StatisticalMeshModel

case class LineDistanceEvaluator(model: StatisticalMeshModel, lines: Seq[Seq[Point[_3D]]], likelihoodModel: ContinuousDistr[Double]) extends DistributionEvaluator[ModelFittingParameters] with EvaluationCaching {

  def likelihoodForLine(currentMesh: TriangleMesh[_3D], targetLine: Seq[Point[_3D]]): Double = {
    var avgDistance = 0.0
    targetLine.foreach(linePoint => {
      // Closest vertex, not closest surface point, so distances depend on mesh resolution.
      val closestPoint = currentMesh.pointSet.findClosestPoint(linePoint).point
      val residual = closestPoint - linePoint
      avgDistance += residual.norm
    })
    // Guards the division; an empty line returns 0.0 before logPdf is reached.
    if (targetLine.size > 0) {
      avgDistance /= targetLine.size
    } else {
      return 0.0
    }
    likelihoodModel.logPdf(avgDistance)

  }

  override def computeLogValue(theta: ModelFittingParameters): Double = {
    val currentMesh = ModelFittingParameters.transformedMesh(model, theta)
    // Lines with means 1.0 and 3.0 give logPdf(1.0) + logPdf(3.0), so each line weighs equally
    // whatever its point count.
    val distances = lines.map({ line =>
      likelihoodForLine(currentMesh, line)
    })
    distances.sum
  }
}
