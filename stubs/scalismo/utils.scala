// Stand-in for scalismo.utils, written from this project's callers.
package scalismo.utils

case class Random(seed: Long) {
  val scalaRandom = new scala.util.Random(seed)
}

object Memoize {
  /** `f` with its most recent `cacheSize` results kept. */
  def apply[A, B](f: A => B, cacheSize: Int): A => B = {
    val cache = new java.util.LinkedHashMap[A, B](16, 0.75f, true) {
      override def removeEldestEntry(eldest: java.util.Map.Entry[A, B]): Boolean = size > cacheSize
    }
    a => cache.synchronized {
      if (cache.containsKey(a)) cache.get(a) else { val b = f(a); cache.put(a, b); b }
    }
  }
}
