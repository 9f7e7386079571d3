/*
 * Checks each evaluator's log value on the 26-point fixture model against values worked by hand
 * from the standard normal log density, -0.5 log 2π - x² / 2. Also checks that the caching mixin
 * reuses only recent results.
 */
package torbetia

import breeze.linalg.{DenseMatrix, DenseVector}
import breeze.stats.distributions.Gaussian
import org.junit.Assert._
import org.junit.Test
import torbetia.Fixtures._
import torbetia.evaluators._
import scalismo.common.PointId
import scalismo.geometry._
import scalismo.image.{BoxDomain, DiscreteImageDomain, DiscreteScalarImage, ScalarImage}
import scalismo.sampling.DistributionEvaluator
import scalismo.statisticalmodel.MultivariateNormalDistribution
import scalismo.utils.Random

class EvaluatorsTest {
  val standardNormal = Gaussian(0, 1)
  val halfLog2Pi = 0.5 * math.log(2 * math.Pi)
  val shifted = parameters(Vector3D(0.5, 0, 0), (0, 0, 0), 0, 0, 0, 0)

  @Test def correspondencePointsScoreTheirDifferences(): Unit = {
    val target = Point3D(0.1, 0, 1)
    val evaluator = CorrespondencePointEvaluator(model, Seq((PointId(0), target)), MultivariateNormalDistribution(DenseVector.zeros(3), DenseMatrix.eye(3)))
    // Point 0 is the north pole (0, 0, 1), and its target differs by 0.1 in x. With unit
    // covariance in three dimensions this costs 0.1² / 2 = 0.005 beyond -3 * halfLog2Pi.
    assertEquals(-3 * halfLog2Pi - 0.005, evaluator.logValue(identity), 1e-9)
    // A translation of 0.1 along x cancels that difference exactly.
    assertEquals(-3 * halfLog2Pi, evaluator.logValue(parameters(Vector3D(0.1, 0, 0), (0, 0, 0), 0, 0, 0, 0)), 1e-9)
  }

  @Test def linesScoreTheirAverageNearestVertexDistance(): Unit = {
    // Both points lie 0.5 from a pole; the empty line adds 0.
    val evaluator = LineDistanceEvaluator(model, Seq(Seq(Point3D(0, 0, 1.5), Point3D(0, 0, -1.5)), Seq()), standardNormal)
    // Averaging the two 0.5 distances gives 0.5, which costs 0.5² / 2 = 0.125.
    assertEquals(-halfLog2Pi - 0.125, evaluator.logValue(identity), 1e-9)
  }

  @Test def meshDistanceIsZeroOnTheTargetInEveryMode(): Unit = {
    implicit val random: Random = Random(1)
    for (mode <- Seq(CollectiveAverageMeshDistanceEvaluator.ModelToTargetEvaluation, CollectiveAverageMeshDistanceEvaluator.TargetToModelEvaluation,
                     CollectiveAverageMeshDistanceEvaluator.SymmetricEvaluation)) {
      val evaluator = CollectiveAverageMeshDistanceEvaluator(model, model.referenceMesh, standardNormal, mode, 50)
      // At the identity the model mesh is the target, so the distance is 0 in each mode.
      assertEquals(-halfLog2Pi, evaluator.logValue(identity), 1e-6)
      assertTrue(evaluator.logValue(shifted) < -halfLog2Pi - 0.01)
    }
  }

  @Test def independentDistancesPenalisePointsOutsideTheMap(): Unit = {
    // The pole and the first ring (nine points) lie where the map is defined, the 17 others outside.
    val map = new ScalarImage[_3D](_.z > 0.5, _ => 1f)
    // Each of the 9 defined points reads distance 1, worth -halfLog2Pi - 0.5. Each of the other 17
    // contributes -9.999999e6.
    assertEquals(9 * (-halfLog2Pi - 0.5) - 17 * 9.999999e6, IndependentMeshDistanceEvaluator(model, map, standardNormal).logValue(identity), 1e-3)

    val fromMesh = IndependentMeshDistanceEvaluator(model, model.referenceMesh, standardNormal)
    assertEquals(-26 * halfLog2Pi, fromMesh.logValue(identity), 1e-2)
    // Shifting the mesh by 0.5 must push the value below -9e6.
    assertTrue(fromMesh.logValue(shifted) < -9e6)
  }

  @Test def intensityPredicateCountsPointsInsideTheImage(): Unit = {
    // Only the pole and the first ring are inside the image; three ring points have x > 0.1.
    val domain = DiscreteImageDomain(BoxDomain(Point3D(-1.5, -1.5, 0.5), Point3D(1.5, 1.5, 1.5)), IntVector(4, 4, 3))
    val evaluator = ImageIntensityPredicateEvaluator(model, DiscreteScalarImage(domain, _ => 0f), (p: Point[_3D]) => p.x > 0.1, standardNormal)
    // Three counted points give 3² / 2 = 4.5 below the density at 0. The pole has x = 0, and the
    // ring points at 0.707 * cos(jπ/4) exceed 0.1 only for j = 0, 1 and 7.
    assertEquals(-halfLog2Pi - 4.5, evaluator.logValue(identity), 1e-9)
  }

  @Test def cachingReusesRecentResultsOnly(): Unit = {
    val counting = new DistributionEvaluator[ModelFittingParameters] with EvaluationCaching {
      var calls = 0
      def computeLogValue(sample: ModelFittingParameters): Double = { calls += 1; sample.shapeParameters.parameters(0) }
    }
    val samples = (0 to 3).map(i => parameters(Vector3D(0, 0, 0), (0, 0, 0), i, 0, 0, 0))
    assertEquals(2.0, counting.logValue(samples(2)), 0)
    assertEquals(2.0, counting.logValue(samples(2)), 0)
    assertEquals(1, counting.calls)
    samples.foreach(counting.logValue)
    counting.logValue(samples(0))
    // Five computations in all: with samples(2) already computed once, the four loop calls and the
    // repeat of samples(0) add four. One of them is served from the cache, and one earlier result
    // is not reused.
    assertEquals(5, counting.calls)
  }
}
