// Stand-in for the engine's common utilities (mr3.common); security hands on to Apache Tez's own.
package mr3.common

import java.util.concurrent.{Executors, TimeUnit}

import mr3.api.dag.VertexManager
import mr3.common.security.JobTokenIdentifier
import org.apache.hadoop.security.UserGroupInformation
import org.apache.hadoop.security.token.Token
import org.apache.tez.common.TezCommonUtils

/** Mixed into a VertexManager: its calls run in order on a thread of its own; close() waits for them. */
trait AsyncHandling[T] extends VertexManager[T] {
  private[this] val executor = Executors.newSingleThreadExecutor()
  private[this] def async(body: => Unit): Unit = executor.execute(() =>
    try body catch { case e: Exception => mr3.worker.ContainerWorker.LOG.error("Vertex manager failed", e) })
  abstract override def initialize(): Unit = async(super.initialize())
  abstract override def handleEvent(event: T): Unit = async(super.handleEvent(event))
  override def close(): Unit = { executor.shutdown(); executor.awaitTermination(Long.MaxValue, TimeUnit.MILLISECONDS) }
}

object Utils {
  def getCurrentUser: UserGroupInformation = UserGroupInformation.getCurrentUser
  def intern(s: String): String = if (s == null) null else s.intern()
}

object CommonUtils {
  def convertJobTokenToBytes(token: Token[JobTokenIdentifier]) = TezCommonUtils.convertJobTokenToBytes(token)
}

package object security {
  type JobTokenIdentifier = org.apache.tez.common.security.JobTokenIdentifier
  object TokenCache {
    def getSessionToken(credentials: org.apache.hadoop.security.Credentials): Token[JobTokenIdentifier] =
      org.apache.tez.common.security.TokenCache.getSessionToken(credentials)
  }
}
