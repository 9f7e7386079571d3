/*
 * Builds an image that is bright inside the unit sphere, and profiles read from the model's mean
 * mesh in that same image, so every profile matches its feature exactly at the identity. The tests
 * check CollectiveASMEvaluator's scores and how ASMProposal takes the pose and steps the shape.
 */
package torbetia

import breeze.stats.distributions.Gaussian
import breeze.linalg.{DenseMatrix, DenseVector}
import org.junit.Assert._
import org.junit.Test
import torbetia.Fixtures._
import torbetia.evaluators.CollectiveASMEvaluator
import torbetia.proposals.ASMProposal
import scalismo.common.PointId
import scalismo.geometry._
import scalismo.image.{BoxDomain, DiscreteImageDomain, DiscreteScalarImage}
import scalismo.statisticalmodel.MultivariateNormalDistribution
import scalismo.statisticalmodel.asm._

class ASMTest {
  // Bright inside the unit sphere, dark outside, with a smooth edge.
  val domain = DiscreteImageDomain(BoxDomain(Point3D(-2, -2, -2), Point3D(2, 2, 2)), IntVector(41, 41, 41))
  /**
   * A logistic fall-off in the radius: 50 at radius 1, near 100 well inside and near 0 well
   * outside, on a grid with spacing 0.1.
   */
  val image = PreprocessedImage(DiscreteScalarImage(domain, i => (100 / (1 + math.exp(((domain.point(i) - Point3D(0, 0, 0)).norm - 1) / 0.1))).toFloat).interpolate(1))
  val extractor = NormalDirectionFeatureExtractor(5, 0.1)
  /**
   * Each profile's mean is the very feature the extractor reads at the mean mesh, and its
   * covariance is the identity, so the feature distance at identity parameters is 0.
   */
  val profiles = Profiles(model.mean.points.indices.map { i =>
    val id = PointId(i)
    Profile(id, MultivariateNormalDistribution(extractor(image, model.mean.pointSet.point(id), model.mean, id).get, DenseMatrix.eye[Double](5)))
  })
  val asm = ActiveShapeModel(model, profiles, extractor)
  val offEdge = parameters(Vector3D(0.2, 0, 0), (0, 0, 0), 0, 0, 0, 0)

  @Test def edgeScoresHigherAndUnreadableProfilesAreDropped(): Unit = {
    val evaluator = CollectiveASMEvaluator(asm, image, Gaussian(0, 1))
    // The standard normal log density at 0, about -0.919.
    val onEdge = -0.5 * math.log(2 * math.Pi)
    assertEquals(onEdge, evaluator.logValue(identity), 1e-9)
    assertTrue(evaluator.logValue(offEdge) < onEdge - 0.1)
    // Outside the image no feature is read: the average of none is 0.
    assertEquals(onEdge, evaluator.logValue(parameters(Vector3D(10, 0, 0), (0, 0, 0), 0, 0, 0, 0)), 1e-9)
    // One profile whose mean lies 3 from its feature: the average of that one distance is 3.
    val one = profiles.data.head
    val shifted = one.copy(distribution = MultivariateNormalDistribution(one.distribution.mean + DenseVector(3.0, 0, 0, 0, 0), one.distribution.cov))
    // A feature distance of 3 costs 3² / 2 = 4.5 below the density at 0.
    assertEquals(onEdge - 4.5, CollectiveASMEvaluator(asm.copy(profiles = Profiles(IndexedSeq(shifted))), image, Gaussian(0, 1)).logValue(identity), 1e-3)
  }

  @Test def proposalTakesThePoseAndStepsTheShape(): Unit = {
    val sampler = NormalDirectionSearchPointSampler(21, 0.5)
    val config = FittingConfiguration(10, 1, 3)
    // Only the last argument differs between these two calls; it scales the shape step, while the
    // pose is taken in full both times.
    val full = ASMProposal[Float](asm, image, sampler, config, 1).propose(offEdge)
    val half = ASMProposal[Float](asm, image, sampler, config, 0.5).propose(offEdge)
    // Starting from a 0.2 shift along x, the fitted pose must bring the translation norm below
    // 0.15.
    assertTrue(full.poseParameters.translationParameters.norm < 0.15)
    assertEquals(full.poseParameters, half.poseParameters)
    assertEquals(full.shapeParameters.parameters * 0.5, half.shapeParameters.parameters)
    assertEquals("ASMProposal", half.generatedBy)
  }

  @Test def failedIterationKeepsTheState(): Unit = {
    // A negative feature threshold lets no candidate through, because distances are never below 0,
    // so the fit step fails. The proposal then returns the current state, changed only in
    // generatedBy.
    val proposed = ASMProposal[Float](asm, image, NormalDirectionSearchPointSampler(21, 0.5), FittingConfiguration(-1, 1, 3), 1).propose(offEdge)
    assertEquals(offEdge.copy(generatedBy = "ASMProposal"), proposed)
  }
}
