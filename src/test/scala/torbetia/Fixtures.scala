package torbetia

import breeze.linalg.DenseVector
import scalismo.geometry._

object Fixtures {
  // 26 points: the poles 0 and 1, then three rings of eight at z = 0.71, 0 and -0.71.
  val model = Example.stretchModel(Example.sphere(1, 4))

  def parameters(translation: Vector[_3D], angles: (Double, Double, Double), shape: Double*): ModelFittingParameters =
    ModelFittingParameters(PoseParameters(translation, angles, Point3D(0, 0, 0)), ShapeParameters(DenseVector(shape: _*)), "test")

  val identity: ModelFittingParameters = parameters(Vector3D(0, 0, 0), (0, 0, 0), 0, 0, 0, 0)
}
