/*
 * Checks that each proposal moves the fixture model in the expected direction. Rigid ICP shrinks
 * the pose error, shape ICP recovers the coefficients or a fixed fraction of them, and
 * decorrelation moves a rigid shape mode into the pose while leaving the mesh in place. Also
 * checks the CSV logger's line format and runs Example end to end.
 */
package torbetia

import breeze.linalg.{max, DenseMatrix, DenseVector}
import breeze.numerics.abs
import java.io.{ByteArrayOutputStream, File, PrintWriter, StringWriter}
import org.junit.Assert._
import org.junit.Test
import torbetia.Fixtures._
import torbetia.loggers.CSVAcceptRejectLogger
import torbetia.proposals._
import scalismo.common.PointId
import scalismo.geometry._
import scalismo.sampling.DistributionEvaluator
import scalismo.statisticalmodel.MultivariateNormalDistribution
import scalismo.utils.Random

class ProposalsTest {
  val noise = MultivariateNormalDistribution(DenseVector.zeros(3), DenseMatrix.eye[Double](3) * 1e-6)

  /**
   * Compares vertices by id and returns the largest distance between two meshes built from the
   * same model.
   */
  def meshDistance(a: ModelFittingParameters, b: ModelFittingParameters): Double = {
    val (meshA, meshB) = (ModelFittingParameters.transformedMesh(model, a), ModelFittingParameters.transformedMesh(model, b))
    meshA.points.indices.map(i => (meshA.points(i) - meshB.points(i)).norm).max
  }

  @Test def rigidICPMovesThePoseTowardsTheTarget(): Unit = {
    val truth = parameters(Vector3D(0.2, 0, 0.1), (0, 0, 0.1), 1, 0, 0, 0)
    val current = truth.copy(poseParameters = identity.poseParameters)
    // Only the pose differs from the truth; no correspondences are given, so the proposal must
    // work from the target points alone and more than halve the error.
    val proposed = RigidICPProposal(model, ModelFittingParameters.transformedMesh(model, truth).points, Seq()).propose(current)
    assertTrue(meshDistance(proposed, truth) < 0.5 * meshDistance(current, truth))
    assertEquals(current.shapeParameters, proposed.shapeParameters)
    assertEquals("RigidICPProposal", proposed.generatedBy)
  }

  @Test def shapeICPStepsTowardsTheObservedInstance(): Unit = {
    val truth = parameters(Vector3D(0.2, 0, 0.1), (0, 0, 0.1), 1, -0.5, 0.5, 0)
    val instance = ModelFittingParameters.transformedMesh(model, truth)
    // Every vertex of the true instance is given as a correspondence with its id; no unmatched
    // target points are given.
    val correspondences = instance.points.indices.map(i => (PointId(i), instance.points(i), noise))
    val current = truth.copy(shapeParameters = identity.shapeParameters)
    val full = ShapeICPProposal(model, Seq(), correspondences, 1).propose(current)
    assertTrue(max(abs(full.shapeParameters.parameters - truth.shapeParameters.parameters)) < 1e-3)
    val half = ShapeICPProposal(model, Seq(), correspondences, 0.5).propose(current)
    // Starting from zero coefficients, a step of 0.5 gives exactly half the full step, within
    // 1e-9.
    assertTrue(max(abs(half.shapeParameters.parameters * 2.0 - full.shapeParameters.parameters)) < 1e-9)
    assertEquals("ShapeICPProposal", half.generatedBy)
  }

  @Test def decorrelationMovesTheRigidPartOfTheShapeIntoThePose(): Unit = {
    implicit val random: Random = Random(3)
    // The fourth mode shifts the mesh along x, a rigid motion.
    val current = parameters(Vector3D(0.1, 0, 0), (0, 0, 0.2), 0, 0, 0, 1)
    val proposed = PoseAndShapeDecorrelationProposal(model).propose(current)
    assertTrue(meshDistance(proposed, current) < 1e-6)
    assertTrue(max(abs(proposed.shapeParameters.parameters)) < 1e-6)
    assertEquals("PoseAndShapeDecorrelationProposal", proposed.generatedBy)
  }

  @Test def loggerWritesOneLinePerDecision(): Unit = {
    val evaluator = new DistributionEvaluator[ModelFittingParameters] {
      def logValue(sample: ModelFittingParameters): Double = sample.shapeParameters.parameters(0)
    }
    val sample = parameters(Vector3D(0, 0, 0), (0, 0, 0), 2, 0, 0, 0).copy(generatedBy = "ShapeICPProposal")
    val out = new StringWriter
    val logger = new CSVAcceptRejectLogger(new PrintWriter(out, true))
    // Null is passed as the proposal generator. The logged log values are 0.0 for the identity and
    // 2.0 for the sample.
    logger.accept(identity, sample, null, evaluator)
    logger.reject(identity, sample, null, evaluator)
    // The ratio is the share of decisions accepted so far: 1 of 1, then 1 of 2. Note the two
    // spaces after the proposal name.
    assertEquals(Seq("accepted, ShapeICPProposal,  0.0, 2.0, accept/reject ratio 1.0", "rejected, ShapeICPProposal,  0.0, 2.0, accept/reject ratio 0.5"),
      out.toString.linesIterator.toSeq)
  }

  @Test def exampleLogsEveryDecisionAndGetsCloser(): Unit = {
    val file = File.createTempFile("fit", ".csv")
    val out = new ByteArrayOutputStream
    // Console.withOut captures what main prints.
    Console.withOut(out)(Example.main(Array(file.getPath)))
    assertEquals(100, scala.io.Source.fromFile(file).getLines.size)
    // The pattern picks the two %.4f numbers printed by main; any other count of matches throws a
    // MatchError.
    val Seq(before, after) = "\\d+\\.\\d+".r.findAllIn(out.toString).map(_.toDouble).toSeq
    assertTrue(after < before)
  }
}
