// Stand-in for the engine's API (mr3.api.worker): what a worker hands the runtime to run a task,
// and the runtime's members that the engine calls.
package mr3.api.worker

import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentLinkedQueue

import mr3.MessageAPI
import mr3.api._
import mr3.api.common._
import mr3.api.dag._
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.apache.hadoop.security.{Credentials, UserGroupInformation}
import org.apache.tez.common.counters.TezCounters

import scala.concurrent.ExecutionContextExecutorService

trait RuntimeEnv {
  def initializeLocalDirs(mr3Conf: MR3Conf, localDirs: Array[String]): Unit
  def getServiceConsumerMetaData(credentials: Credentials, conf: Configuration): Map[String, ByteBuffer]
  def getLocalPathsToCheckDelete(localDirs: Array[String], dagIdId: Int, conf: Configuration): (Array[Path], Array[Path])
  def getVertexLocalPathToDelete(localDirs: Array[String], dagIdId: Int, containerId: String, vertexIdId: Int, conf: Configuration): Array[Path]
  def getEnvForServiceProviderMetaDataInLocalWorkerMode(conf: Configuration): Map[String, String]
  def updateEnvForServiceProviderMetaData(containerEnv: java.util.Map[String, String], isInKubernetes: Boolean, mr3Conf: MR3Conf): Unit
  def getEdgeManagerPlugin(edge: EdgeRuntime, descriptor: EdgeManagerPluginDescriptor): EdgeManagerPlugin
  def getInputInitializer(vertex: WorkerVertexRuntime, input: RootInput, runContext: DAGAppContext, rootInputInitializerManager: RootInputInitializerManagerRuntime): InputInitializer
  def getWorkerVertexManager(vertex: WorkerVertexRuntime, runContext: DAGAppContext, pluginDescriptor: VertexManagerPluginDescriptor): VertexManager[WorkerVertexManagerEvent]
  def getDaemonVertexManager(vertex: DaemonVertexRuntime, runContext: DAGAppContext, pluginDescriptor: VertexManagerPluginDescriptor): VertexManager[DaemonVertexManagerEvent]
  def getOutputCommitter(vertex: WorkerVertexRuntime, output: LeafOutput, runContext: DAGAppContext): OutputCommitter
  def createContainerWorkerEnv(mr3Conf: MR3Conf, credentials: Credentials, containerEnv: java.util.Map[String, String],
    runExecutionContext: ExecutionContextExecutorService, isInKubernetes: Boolean, instanceId: Int): ContainerWorkerEnv
  def createRuntimeTaskEnv(taskRunnerContext: TaskRunnerContext, taskSpec: TaskSpec, taskAttemptId: TaskAttemptID, taskUgi: UserGroupInformation): RuntimeTaskEnv
  def getLogicalInput(runtimeTaskContext: RuntimeTaskContext, inputCounters: TezCounters, inputSpec: InputSpec, inputIndex: Int, metaData: LogicalInputSourceMetaData): LogicalInput
  def getLogicalOutput(runtimeTaskContext: RuntimeTaskContext, outputCounters: TezCounters, outputSpec: OutputSpec, outputIndex: Int, srcMetaData: LogicalOutputSourceMetaData): LogicalOutput
  def getMergedLogicalInput(runtimeTaskContext: RuntimeTaskContext, groupInputSpec: GroupInputSpec, componentLogicalInputs: List[LogicalInput]): MergedLogicalInput
  def getProcessor(runtimeTaskContext: RuntimeTaskContext, vertexCounters: TezCounters): Processor
  def daemonTaskAttemptStopRequestEvent: EventToProcessor
  def daemonTaskAttemptDagJoiningEvent(dagId: DAGID): EventToProcessor
  def daemonTaskAttemptDagLeavingEvent(dagId: DAGID): EventToProcessor
  def getInputFailedEvent(version: Int): RuntimeEnv.RouteEvent
  def isTaskAttemptOutput(routeEvent: RuntimeEnv.RouteEvent, expectedVersion: Int): Boolean
  def encodeProto(event: UserCodeEvent): MessageAPI.UserCodeEventProto
  def decodeProto(proto: MessageAPI.UserCodeEventProto): UserCodeEvent
  def getShuffleHandlerSpec(conf: Configuration): (String, String, String, UserPayload)
}

object RuntimeEnv {
  type RouteEvent = MessageAPI.UserCodeEventProto
  val emptyUserCodeEvent: RouteEvent =
    MessageAPI.UserCodeEventProto.newBuilder().setEventType(MessageAPI.UserCodeEventProto.EventType.EMPTY_USER_CODE_EVENT).build()
}

trait ContainerWorkerEnv {
  def isInKubernetes: Boolean
  def shutdown(): Unit
  def shutdownDag(dagIdId: Int): Unit
  def shutdownVertex(dagIdId: Int, vertexIdId: Int): Unit
}

trait RuntimeTaskEnv {
  def initialize(): Unit
  def close(): Unit
}

class LogicalInputDescriptor(className: String, userPayload: UserPayload) extends EntityDescriptor(className, userPayload)
class LogicalOutputDescriptor(className: String, userPayload: UserPayload) extends EntityDescriptor(className, userPayload)
class ProcessorDescriptor(className: String, userPayload: UserPayload) extends EntityDescriptor(className, userPayload)

case class InputSpec(sourceVertexName: String, inputDescriptor: LogicalInputDescriptor, physicalInputCount: Int)
case class OutputSpec(destinationVertexName: String, outputDescriptor: LogicalOutputDescriptor, physicalOutputCount: Int)
case class GroupInputSpec(groupName: String, groupVertices: Seq[String], mergedInputDescriptor: LogicalInputDescriptor)

class VertexCommonTaskSpec(val dagName: String, val vertexName: String, val numTasksInVertex: Int, val processorDescriptor: ProcessorDescriptor)

class TaskSpec(val vertexCommonTaskSpec: VertexCommonTaskSpec, val inputSpecs: Seq[InputSpec], val outputSpecs: Seq[OutputSpec])

/** Buffers handed back by tasks, held softly for reuse. */
class ByteBufferCache {
  private[this] val buffers = new ConcurrentLinkedQueue[java.lang.ref.SoftReference[ByteBuffer]]
  def add(buffer: ByteBuffer): Unit = buffers.add(new java.lang.ref.SoftReference(buffer.clear().asInstanceOf[ByteBuffer]))
  def get(capacity: Int): ByteBuffer = Option(buffers.poll()).flatMap(r => Option(r.get)).filter(_.capacity >= capacity).getOrElse(ByteBuffer.allocate(capacity))
}

class TaskRunnerContext(
  val mr3Conf: MR3Conf, val containerWorkerEnv: ContainerWorkerEnv, val containerEnv: java.util.Map[String, String],
  val localDirs: Array[String], val taskHeapMemoryBytes: Long, val jobUserName: String,
  val appAttemptNumber: Int = 0, val estimateNumExecutorsInProcess: Int = 1) {
  val byteBufferCache = new ByteBufferCache
}

/** The task runner that a task's contexts report to: it records what they send. */
class TaskRunner {
  val messages = new ConcurrentLinkedQueue[(UserCodeEvent, RuntimeTaskSourceMetaData)]
  /** ("fatal" | "failure" | "kill", error) */
  val errors = new ConcurrentLinkedQueue[(String, Throwable)]
  def signalFatalError(th: Throwable, message: String): Unit = errors.add(("fatal", new MR3Exception(message, th)))
  def reportFailure(e: MR3Exception): Unit = errors.add(("failure", e))
  def killSelf(e: MR3Exception): Unit = errors.add(("kill", e))
  def addUserCodeMessages(events: List[UserCodeEvent], metaData: RuntimeTaskSourceMetaData): Unit = events.foreach(e => messages.add((e, metaData)))
}

class RuntimeTaskContext(
  val taskRunnerContext: TaskRunnerContext, val runtimeTaskEnv: RuntimeTaskEnv, val taskSpec: TaskSpec,
  val taskAttemptId: TaskAttemptID, val taskRunner: TaskRunner)

trait LogicalInput {
  def initialize(): Unit
  def start(): Unit
  def handleEvents(events: List[UserCodeEvent]): Unit
  def close(): Unit
}

trait LogicalOutput {
  def initialize(): Unit
  def start(): Unit
  def handleEvents(events: List[UserCodeEvent]): Unit
  def close(): Unit
}

trait MergedLogicalInput

trait Processor {
  def initialize(): Unit
  def run(inputs: Map[String, LogicalInput], mergedInputs: Map[String, MergedLogicalInput], outputs: Map[String, LogicalOutput]): Unit
  def handleEvents(events: List[UserCodeEvent]): Unit
  def close(): Unit
}
