// Stand-in for the engine's API (mr3.api.common): logging, exceptions and event source metadata.
package mr3.api.common

case class Logger(log: org.slf4j.Logger) {
  def isDebugEnabled: Boolean = log.isDebugEnabled
  def debug(msg: String): Unit = log.debug(msg)
  def info(msg: String): Unit = log.info(msg)
  def error(msg: String, th: Throwable): Unit = log.error(msg, th)
}

class MR3Exception(msg: String, cause: Throwable = null) extends Exception(msg, cause)
class MR3UncheckedException(msg: String) extends RuntimeException(msg)

/** Where the events of a task come from: its processor, or the input or output on the edge with edgeVertexName. */
class RuntimeTaskSourceMetaData(val edgeVertexName: String)
class LogicalInputSourceMetaData(edgeVertexName: String) extends RuntimeTaskSourceMetaData(edgeVertexName)
class LogicalOutputSourceMetaData(edgeVertexName: String) extends RuntimeTaskSourceMetaData(edgeVertexName)
