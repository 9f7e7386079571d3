// Stand-in for scalismo.image, written from this project's callers.
package scalismo.image

import scala.collection.concurrent.TrieMap
import scalismo.common.Scalar
import scalismo.geometry._

case class BoxDomain[D](origin: Point[D], oppositeCorner: Point[D])

/** A grid of size.x * size.y * size.z points spanning the box, x running fastest. */
case class DiscreteImageDomain[D](box: BoxDomain[D], size: IntVector) {
  val spacing: Vector[D] = {
    val extent = box.oppositeCorner - box.origin
    Vector[D](extent.x / (size.x - 1), extent.y / (size.y - 1), extent.z / (size.z - 1))
  }
  def index(i: Int, j: Int, k: Int): Int = i + size.x * (j + size.y * k)
  def point(index: Int): Point[D] = {
    val (i, j, k) = (index % size.x, index / size.x % size.y, index / (size.x * size.y))
    box.origin + Vector[D](i * spacing.x, j * spacing.y, k * spacing.z)
  }
}

/** A continuous image of Float values. */
class ScalarImage[D](defined: Point[D] => Boolean, f: Point[D] => Float) {
  def apply(p: Point[D]): Float = f(p)
  def isDefinedAt(p: Point[D]): Boolean = defined(p)
  def andThen(g: Float => Float): ScalarImage[D] = new ScalarImage(defined, f andThen g)

  /** Each value is computed when it is first read, as a large grid is mostly never read. */
  def sample(domain: DiscreteImageDomain[D], outsideValue: Float): DiscreteScalarImage[D, Float] = {
    val cache = TrieMap[Int, Float]()
    DiscreteScalarImage(domain, (i: Int) => cache.getOrElseUpdate(i, {
      val p = domain.point(i)
      if (defined(p)) f(p) else outsideValue
    }))
  }
}

/** Values on a grid, given by the grid index. */
case class DiscreteScalarImage[D, A](domain: DiscreteImageDomain[D], values: Int => A)(implicit scalar: Scalar[A]) {

  /** Trilinear for every order: defined inside the grid. */
  def interpolate(order: Int): ScalarImage[D] = {
    val size = domain.size
    def gridCoordinates(p: Point[D]) = {
      val d = p - domain.box.origin
      Seq((d.x / domain.spacing.x, size.x), (d.y / domain.spacing.y, size.y), (d.z / domain.spacing.z, size.z))
    }
    new ScalarImage[D](p => gridCoordinates(p).forall { case (c, n) => c >= 0 && c <= n - 1 }, p => {
      val Seq((i, fx), (j, fy), (k, fz)) = gridCoordinates(p).map { case (c, n) => val i = math.min(c.toInt, n - 2); (i, c - i) }
      val corners = for (dx <- 0 to 1; dy <- 0 to 1; dz <- 0 to 1) yield {
        val w = (if (dx == 1) fx else 1 - fx) * (if (dy == 1) fy else 1 - fy) * (if (dz == 1) fz else 1 - fz)
        w * scalar.toFloat(values(domain.index(i + dx, j + dy, k + dz)))
      }
      corners.sum.toFloat
    })
  }
}
