// Stand-in for the engine's API (mr3.api): the types and members the runtime uses.
package mr3.api

import java.nio.ByteBuffer

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.yarn.api.records.ApplicationId

class UserPayload(payload: ByteBuffer, val version: Int) { def getPayload: ByteBuffer = payload }

object UserPayload {
  def emptyByteBuffer: ByteBuffer = ByteBuffer.allocate(0)
  val emptyUserPayload = new UserPayload(emptyByteBuffer, 0)
}

class EntityDescriptor(val className: String, val userPayload: UserPayload)

case class DAGID(applicationId: ApplicationId, id: Int)
case class VertexID(dagId: DAGID, id: Int)
case class TaskID(vertexId: VertexID, id: Int)
case class TaskAttemptID(taskId: TaskID, id: Int) {
  override def toString: String = { val v = taskId.vertexId; s"attempt_${v.dagId.applicationId.toString.stripPrefix("application_")}_${v.dagId.id}_${v.id}_${taskId.id}_$id" }
}

trait UserCodeEvent
case object EmptyUserCodeEvent extends UserCodeEvent
trait EventToProcessor extends UserCodeEvent
trait EventToVertexManager extends UserCodeEvent

class MR3Conf(conf: Configuration) {
  def getAmWorkerMode: String = conf.get("mr3.am.worker.mode", MR3Constants.MR3_WORKER_MODE_LOCAL)
  def getK8sShuffleProcessPorts(): String = conf.get("mr3.k8s.shuffle.process.ports", "")
  def toHadoopConf: Configuration = conf
}

object MR3Constants {
  val MR3_WORKER_MODE_LOCAL = "local"
  val MR3_WORKER_MODE_YARN = "yarn"
  val MR3_WORKER_MODE_KUBERNETES = "kubernetes"
  val PHYSICAL_HOST_ENV_VAR = "PHYSICAL_HOST"
}
