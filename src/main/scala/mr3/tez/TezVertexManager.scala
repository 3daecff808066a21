/*
 * Builds vertex managers for worker and daemon vertices, each with AsyncHandling mixed in for its
 * own event type. With debug logging on, each factory first asserts that the current user is the
 * DAG's user.
 */
package mr3.tez

import mr3.api._
import mr3.api.common.Logger
import mr3.api.dag._
import mr3.common.{AsyncHandling, Utils}
import org.slf4j.LoggerFactory

object TezVertexManager {
  val LOG = Logger(LoggerFactory.getLogger(getClass.getSimpleName))

  def createWorkerVertexManager(vertex: WorkerVertexRuntime, runContext: DAGAppContext, pluginDescriptor: VertexManagerPluginDescriptor): VertexManager[WorkerVertexManagerEvent] = {
    // the user check runs only when debug logging is enabled
    assert(!LOG.isDebugEnabled || Utils.getCurrentUser == vertex.dagUgi)
    new WorkerVertexManager(vertex, runContext, pluginDescriptor) with AsyncHandling[WorkerVertexManagerEvent]
  }

  def createDaemonVertexManager(vertex: DaemonVertexRuntime, pluginDescriptor: VertexManagerPluginDescriptor): VertexManager[DaemonVertexManagerEvent] = {
    assert(!LOG.isDebugEnabled || Utils.getCurrentUser == vertex.dagUgi)
    // Daemon managers are built without a DAGAppContext, unlike worker managers.
    new DaemonVertexManager(vertex, pluginDescriptor) with AsyncHandling[DaemonVertexManagerEvent]
  }

}
