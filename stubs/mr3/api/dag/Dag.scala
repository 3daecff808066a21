// Stand-in for the engine's API (mr3.api.dag): the master's DAG, vertex and edge objects, which
// hold what the engine knows and record what a plug-in asks of them.
package mr3.api.dag

import mr3.api._
import mr3.api.worker.{LogicalInputDescriptor, LogicalOutputDescriptor}
import mr3.common.Utils
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.security.UserGroupInformation
import org.apache.tez.common.counters.TezCounters

import scala.collection.mutable.ArrayBuffer

sealed trait EdgeMovementType
case object EdgeMovementOneToOne extends EdgeMovementType
case object EdgeMovementBroadcast extends EdgeMovementType
case object EdgeMovementScatterGather extends EdgeMovementType
case object EdgeMovementCustom extends EdgeMovementType

case class EdgeProperty(
  dataMovementType: EdgeMovementType, srcLogicalOutputDescriptor: LogicalOutputDescriptor,
  destLogicalInputDescriptor: LogicalInputDescriptor, edgeManagerPluginDescriptor: Option[EdgeManagerPluginDescriptor])

sealed trait InputSpecUpdate
case class InputSpecUpdateCommonToAllTasks(numPhysicalInputs: Int) extends InputSpecUpdate
case class InputSpecUpdateForIndividualTasks(numPhysicalInputs: Array[Int]) extends InputSpecUpdate

sealed trait TaskLocationHint
object TaskLocationHint { def convertHosts(hosts: Seq[String]): Seq[String] = hosts.map(Utils.intern) }
case class TaskLocationHintHostRack(hosts: Seq[String], racks: Seq[String]) extends TaskLocationHint
case class TaskLocationHintTask(vertexName: String, taskIndex: Int) extends TaskLocationHint
case class TaskWithLocationHint(index: Int, locationHint: Option[TaskLocationHint])
case class VertexLocationHint(taskLocationHints: Array[TaskLocationHint])

sealed trait VertexStateUpdate
case object VertexStateUpdateInitializing extends VertexStateUpdate
case object VertexStateUpdateConfigured extends VertexStateUpdate
case object VertexStateUpdateParallelismUpdated extends VertexStateUpdate
case object VertexStateUpdateRunning extends VertexStateUpdate
case object VertexStateUpdateSucceeded extends VertexStateUpdate
case object VertexStateUpdateFailed extends VertexStateUpdate
case object VertexStateUpdateKilled extends VertexStateUpdate

sealed trait VertexStateUpdateEvent { def vertexName: String }
case class VertexStateUpdateTransitionEvent(vertexName: String, update: VertexStateUpdate) extends VertexStateUpdateEvent
case class VertexStateUpdateParallelismUpdatedEvent(vertexName: String, parallelism: Int, oldParallelism: Int) extends VertexStateUpdateEvent

class EdgeManagerPluginDescriptor(className: String, userPayload: UserPayload) extends EntityDescriptor(className, userPayload)
class VertexManagerPluginDescriptor(className: String, userPayload: UserPayload) extends EntityDescriptor(className, userPayload)

trait VertexManager[T] {
  def initialize(): Unit
  def handleEvent(event: T): Unit
  def close(): Unit = {}
}

/** What the engine tells the manager of a worker vertex. */
sealed trait WorkerVertexManagerEvent
case class VertexManagerEventVertexStarted(completions: Seq[TaskAttemptID]) extends WorkerVertexManagerEvent
case class VertexManagerEventSourceTaskCompleted(taskAttemptId: TaskAttemptID) extends WorkerVertexManagerEvent
case class VertexManagerEventUserCode(event: UserCodeEvent) extends WorkerVertexManagerEvent
case class VertexManagerEventRootVertexInitialized(inputName: String, inputDescriptor: LogicalInputDescriptor, events: Seq[UserCodeEvent]) extends WorkerVertexManagerEvent
case class VertexManagerEventVertexStateUpdated(update: VertexStateUpdateEvent) extends WorkerVertexManagerEvent

case class DaemonVertexManagerEvent(event: EventToVertexManager)

trait DaemonVertexManagerPluginContext

trait DaemonVertexManagerPlugin {
  @throws[Exception] def initialize(): Unit
  @throws[Exception] def handleEvent(vmEvent: EventToVertexManager): Unit
}

class DAGAppContext(val dagName: String, val dagId: DAGID, val appAttemptNumber: Int = 0) {
  val vertices = scala.collection.mutable.Map[String, WorkerVertexRuntime]()
  var totalAvailableMemoryMb = 0
  var totalAvailableCores = 0
  var numClusterNodes = 0
}

class WorkerVertexRuntime(
  val vertexId: VertexID, val vertexName: String, var numTasks: Int, val dag: DAGAppContext,
  val dagUgi: UserGroupInformation = Utils.getCurrentUser) {
  dag.vertices(vertexName) = this
  val conf = new Configuration(false)
  var taskMemoryMb = 1024
  var taskCores = 1
  var inputEdges = Map[String, EdgeProperty]()
  var outputEdges = Map[String, EdgeProperty]()
  var inputVertexGroups = Map[String, Seq[String]]()
  var rootInputNames = Set[String]()
  var locationHint: Option[VertexLocationHint] = None
  var inputSpecUpdates = Map[String, InputSpecUpdate]()
  var reconfigurationPlanned = false
  val scheduledTasks = ArrayBuffer[TaskWithLocationHint]()
  val stateUpdateRegistrations = ArrayBuffer[(String, Set[VertexStateUpdate])]()
  val rootInputEvents = ArrayBuffer[(String, UserCodeEvent)]()
  val processorEvents = ArrayBuffer[(UserCodeEvent, Int)]()

  def scheduleTasks(tasks: Seq[TaskWithLocationHint]): Unit = synchronized { scheduledTasks ++= tasks }

  def reconfigure(numTasks: Int, hint: Option[VertexLocationHint], edges: Map[String, EdgeProperty], specs: Map[String, InputSpecUpdate]): Unit = synchronized {
    this.numTasks = numTasks
    locationHint = hint.orElse(locationHint)
    inputEdges ++= edges
    inputSpecUpdates ++= specs
  }
}

class DaemonVertexRuntime(val vertexName: String, val dagUgi: UserGroupInformation = Utils.getCurrentUser)

class EdgeRuntime(val srcVertex: WorkerVertexRuntime, val destVertex: WorkerVertexRuntime, val vertexGroupName: String = null)

trait EdgeManagerPlugin {
  def initialize(): Unit
  def getNumDestinationTaskPhysicalInputs(destTaskIndex: Int): Int
  def getNumSourceTaskPhysicalOutputs(srcTaskIndex: Int): Int
  def getNumDestinationConsumerTasks(srcTaskIndex: Int): Int
  /** Returns the destination inputs, per destination task, of a source task's output. */
  def routeDataMovementEventToDestination(event: UserCodeEvent, srcTaskIndex: Int, srcOutputIndex: Int): Map[Int, Seq[Int]]
  def routeInputSourceTaskFailedEventToDestination(srcTaskIndex: Int): Map[Int, Seq[Int]]
  def routeInputErrorEventToSource(destTaskIndex: Int, destFailedInputIndex: Int): Int
}

class RootInput(val inputName: String, val inputDescriptor: LogicalInputDescriptor, val initializerDescriptor: EntityDescriptor)

class RootInputInitializerManagerRuntime {
  val stateUpdateRegistrations = ArrayBuffer[(String, String, Set[VertexStateUpdate])]()
  val counters = new TezCounters
}

trait InputInitializer {
  def initialize(): Seq[UserCodeEvent]
  def handleInputInitializerEvents(events: Seq[UserCodeEvent]): Unit
  def onVertexStateUpdated(update: VertexStateUpdateEvent): Unit
}

class LeafOutput(val outputName: String, val outputDescriptor: LogicalOutputDescriptor, val committerDescriptor: EntityDescriptor)

trait OutputCommitter {
  def initialize(): Unit
  def setupOutput(): Unit
  def commitOutput(): Unit
  def abortOutput(finalState: VertexStateUpdate): Unit
}
