/*
 * Builds a synthetic fitting problem: a sphere mesh, a four-mode model of it, and a target made
 * from known pose and shape parameters. It then runs a Metropolis-Hastings chain from identity
 * pose and zero shape. Each step takes one of three proposals at random, and each sample is scored
 * by the sum of a correspondence log value and a mesh-distance log value. The chain writes one CSV
 * line per accept or reject decision to the file named by args(0). The state left after dropping
 * 100 from the chain's iterator is the fit, and its average distance to the target is printed
 * beside that of the start.
 */
package torbetia

import breeze.linalg.{DenseMatrix, DenseVector}
import breeze.stats.distributions.Gaussian
import java.io.PrintWriter
import torbetia.evaluators.{CollectiveAverageMeshDistanceEvaluator, CorrespondencePointEvaluator}
import torbetia.loggers.CSVAcceptRejectLogger
import torbetia.proposals.{PoseAndShapeDecorrelationProposal, RigidICPProposal, ShapeICPProposal}
import scalismo.common.PointId
import scalismo.geometry._
import scalismo.mesh.TriangleMesh
import scalismo.numerics.UniformMeshSampler3D
import scalismo.sampling.{DistributionEvaluator, MetropolisHastings, ProposalGenerator, TransitionProbability}
import scalismo.statisticalmodel.{DiscreteLowRankGaussianProcess, MultivariateNormalDistribution, StatisticalMeshModel}
import scalismo.utils.Random

/**
 * Fits a small model to a posed instance of it: a short Metropolis-Hastings chain of the rigid ICP, shape ICP and
 * decorrelation proposals, scored by correspondence points and the mesh distance, each decision logged to the CSV
 * file named by the first argument.
 */
object Example {

  /** A sphere of the given radius: the two poles and rings - 1 rings of 2 * rings points, triangles counter-clockwise from outside. */
  def sphere(radius: Double, rings: Int): TriangleMesh[_3D] = {
    // Twice as many sectors as rings makes the azimuth step pi / rings, so the 2 * rings sectors
    // close the full circle.
    val sectors = 2 * rings
    val ringPoints = for (i <- 1 until rings; j <- 0 until sectors) yield {
      val (theta, phi) = (math.Pi * i / rings, math.Pi * j / rings)
      Point3D(radius * math.sin(theta) * math.cos(phi), radius * math.sin(theta) * math.sin(phi), radius * math.cos(theta))
    }
    // Ring i, sector j has id 2 + (i - 1) * sectors + j, after the two poles; j % sectors wraps
    // sector `sectors` back to 0 to close each ring. For example, with rings 4 (8 sectors), id(3,
    // 7) = 2 + 16 + 7 = 25, the last of 26 points.
    def id(i: Int, j: Int) = 2 + (i - 1) * sectors + j % sectors
    // Per sector: one triangle to each pole cap and two per quad between neighbouring rings, so
    // sectors * 2 * (rings - 1) triangles in all (224 for rings 8).
    val triangles = (0 until sectors).flatMap { j =>
      (0, id(1, j), id(1, j + 1)) +: (1, id(rings - 1, j + 1), id(rings - 1, j)) +:
        (1 until rings - 1).flatMap(i => Seq((id(i, j), id(i + 1, j), id(i + 1, j + 1)), (id(i, j), id(i + 1, j + 1), id(i, j + 1))))
    }
    // The poles go first so that ids 0 and 1 match the offset 2 used by id.
    TriangleMesh(Point3D(0, 0, radius) +: Point3D(0, 0, -radius) +: ringPoints, triangles)
  }

  /** A model of the mesh whose four modes stretch it along x, y and z and shift it along x, by 0.2 for each unit coefficient. */
  def stretchModel(mesh: TriangleMesh[_3D]): StatisticalMeshModel = {
    val modes = Seq[Point[_3D] => Seq[Double]](p => Seq(p.x, 0, 0), p => Seq(0, p.y, 0), p => Seq(0, 0, p.z), _ => Seq(1, 0, 0))
    // Row r holds coordinate r % 3 of point r / 3, so row 7 is the y displacement of point 2; each
    // column is one mode.
    val basis = DenseMatrix.tabulate(3 * mesh.points.size, modes.size)((row, mode) => modes(mode)(mesh.points(row / 3))(row % 3))
    StatisticalMeshModel(mesh, DiscreteLowRankGaussianProcess(mesh.pointSet, DenseVector.zeros(basis.rows), DenseVector.fill(modes.size)(0.04), basis))
  }

  def main(args: Array[String]): Unit = {
    // The mixture's proposal choice and the target surface sampler both draw from this one seeded
    // generator.
    implicit val random: Random = Random(42)
    val model = stretchModel(sphere(1, 8))
    val truth = ModelFittingParameters(PoseParameters(Vector3D(0.3, -0.2, 0.1), (0.1, 0, -0.1), Point3D(0, 0, 0)), ShapeParameters(DenseVector(1, -0.5, 0.5, 0)), "target")
    val target = ModelFittingParameters.transformedMesh(model, truth)
    // Ids 0 and 1 are the poles, and id 40 is ring 3, sector 6 of the 8-ring sphere. Their
    // positions are read from the target, so these correspondences are exact.
    val correspondencePoints = Seq(0, 1, 40).map(i => (PointId(i), target.pointSet.point(PointId(i))))
    // Isotropic noise with variance 0.01 (standard deviation 0.1) on each axis.
    val noise = MultivariateNormalDistribution(DenseVector.zeros(3), DenseMatrix.eye[Double](3) * 0.01)

    val distanceEvaluator = CollectiveAverageMeshDistanceEvaluator(model, target, Gaussian(0, 0.05), CollectiveAverageMeshDistanceEvaluator.SymmetricEvaluation, 100)
    val evaluators = Seq(CorrespondencePointEvaluator(model, correspondencePoints, noise), distanceEvaluator)
    // The log values add, so the posterior is the product of both likelihoods; no further term on
    // the coefficients is added.
    val posterior = new DistributionEvaluator[ModelFittingParameters] {
      def logValue(sample: ModelFittingParameters): Double = evaluators.map(_.logValue(sample)).sum
    }
    val targetPoints = UniformMeshSampler3D(target, 50).sample.map(_._1)
    val proposals = IndexedSeq(
      RigidICPProposal(model, targetPoints, correspondencePoints),
      ShapeICPProposal(model, targetPoints.map(p => (p, noise)), correspondencePoints.map { case (id, p) => (id, p, noise) }, 0.5),
      PoseAndShapeDecorrelationProposal(model))
    val mixture = new ProposalGenerator[ModelFittingParameters] with TransitionProbability[ModelFittingParameters] {
      // Each proposal is picked with probability 1/3. A log transition probability of 0 in both
      // directions makes acceptance depend on the posterior ratio alone.
      def propose(current: ModelFittingParameters): ModelFittingParameters = proposals(random.scalaRandom.nextInt(proposals.size)).propose(current)
      def logTransitionProbability(from: ModelFittingParameters, to: ModelFittingParameters): Double = 0
    }

    val start = ModelFittingParameters(PoseParameters(Vector3D(0, 0, 0), (0, 0, 0), Point3D(0, 0, 0)), ShapeParameters(DenseVector.zeros(model.rank)), "start")
    // Throws ArrayIndexOutOfBoundsException when no argument is given.
    val logFile = new PrintWriter(args(0))
    // The logger writes one line per decision; the file is closed only after the chain has
    // produced the fit.
    val fit = MetropolisHastings(mixture, posterior).iterator(start, new CSVAcceptRejectLogger(logFile)).drop(100).next()
    logFile.close()
    def distance(p: ModelFittingParameters) = distanceEvaluator.avgDistModelToTarget(ModelFittingParameters.transformedMesh(model, p), target)
    println(f"average distance to the target: before ${distance(start)}%.4f, after ${distance(fit)}%.4f")
  }
}
