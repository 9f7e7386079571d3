package torbetia

import breeze.linalg.DenseVector
import scalismo.common.PointId
import scalismo.geometry._
import scalismo.mesh.TriangleMesh
import scalismo.registration.{RigidTransformation, RotationTransform, TranslationTransform}
import scalismo.statisticalmodel.StatisticalMeshModel

case class PoseParameters(translationParameters: Vector[_3D], rotationParameters: (Double, Double, Double), rotationCenter: Point[_3D])

object PoseParameters {
  def createFromRigidTransform(r: RigidTransformation[_3D]): PoseParameters = {
    val angles = r.rotation.parameters
    PoseParameters(r.translation.t, (angles(0), angles(1), angles(2)), r.rotation.center)
  }
}

/** Coefficients of the model's shape deformation. */
case class ShapeParameters(parameters: DenseVector[Double])

/** generatedBy names the proposal that made the sample. */
case class ModelFittingParameters(poseParameters: PoseParameters, shapeParameters: ShapeParameters, generatedBy: String)

object ModelFittingParameters {

  /** Rotation by the three angles about the rotation center, then the translation. */
  def poseTransform(p: ModelFittingParameters): RigidTransformation[_3D] = {
    val (phi, theta, psi) = p.poseParameters.rotationParameters
    RigidTransformation(TranslationTransform(p.poseParameters.translationParameters), RotationTransform(phi, theta, psi, p.poseParameters.rotationCenter))
  }

  /** The shape deformation of the model's coefficients, then the pose. */
  def poseAndShapeTransform(model: StatisticalMeshModel, p: ModelFittingParameters): Point[_3D] => Point[_3D] = {
    val deformation = model.gp.interpolateNearestNeighbor.instance(p.shapeParameters.parameters)
    val pose = poseTransform(p)
    point => pose(point + deformation(point))
  }

  /** The reference mesh under poseAndShapeTransform, read by point id rather than by nearest point. */
  def transformedMesh(model: StatisticalMeshModel, p: ModelFittingParameters): TriangleMesh[_3D] =
    model.instance(p.shapeParameters.parameters).transform(poseTransform(p))

  def transformedPointsWithIds(model: StatisticalMeshModel, p: ModelFittingParameters, ids: Seq[PointId]): Seq[Point[_3D]] = {
    val mesh = transformedMesh(model, p)
    ids.map(mesh.pointSet.point)
  }
}
