/*
 * Adapts an MR3 runtime task context to Tez's TaskContext interface so that Tez inputs, outputs
 * and processors can run inside an MR3 worker. Identity and configuration getters read from the
 * RuntimeTaskContext's task spec, attempt id and task runner context. Failures, kill requests and
 * events are forwarded to the task runner. Service provider metadata and shuffle-handler settings
 * live in the container environment map, and every access to that map here holds its lock.
 * Subclasses supply the user payload.
 */
package mr3.tez

import java.io.Closeable
import java.nio.ByteBuffer
import java.util
import java.util.concurrent.ExecutorService

import mr3.api.common.{MR3Exception, MR3UncheckedException}
import mr3.api.worker.{RuntimeTaskContext, TaskSpec}
import mr3.api.{EntityDescriptor, TaskAttemptID}
import mr3.worker.ContainerWorker
import org.apache.hadoop.yarn.api.records.ApplicationId
import org.apache.hadoop.yarn.util.AuxiliaryServiceHelper
import org.apache.tez.common.counters.TezCounters
import org.apache.tez.dag.api.UserPayload
import org.apache.tez.runtime.api.events.{CompositeDataMovementEvent, DataMovementEvent, InputInitializerEvent, VertexManagerEvent}
import org.apache.tez.runtime.api._
import org.apache.tez.runtime.common.objectregistry.ObjectRegistryImpl

import scala.collection.JavaConverters._

private[tez] object TaskContext {
  /**
   * One counter for every context in the JVM, starting at 10000 so the first identifier ends in
   * 10001. Two contexts for the same attempt therefore still get different identifiers.
   */
  val uniqueIdGen = new java.util.concurrent.atomic.AtomicInteger(10000)
}

private[tez] abstract class TaskContext(
  runtimeTaskContext: RuntimeTaskContext,
  counters: TezCounters,
  entityDescriptor: EntityDescriptor,
  eventMetaData: mr3.api.common.RuntimeTaskSourceMetaData
) extends org.apache.tez.runtime.api.TaskContext with Closeable {

  private[this] val containerWorkerEnv = runtimeTaskContext.taskRunnerContext.containerWorkerEnv.asInstanceOf[TezContainerWorkerEnv]

  private[this] val runtimeTaskEnv = runtimeTaskContext.runtimeTaskEnv.asInstanceOf[TezRuntimeTaskEnv]

  private[this] val taskRunnerContext = runtimeTaskContext.taskRunnerContext
  
  private[this] val taskSpec: TaskSpec = runtimeTaskContext.taskSpec

  private[this] val taskAttemptId: TaskAttemptID = runtimeTaskContext.taskAttemptId

  private[this] val taskRunner = runtimeTaskContext.taskRunner

  /**
   * Attempt id, an underscore, then the counter padded to at least five digits, e.g. "_10001";
   * values past 99999 simply widen.
   */
  private[this] val uniqueIdentifier = "%s_%05d".format(taskAttemptId, TaskContext.uniqueIdGen.incrementAndGet)

  /**
   * True only when the worker runs in Kubernetes and the daemon shuffle flag is absent or equal to
   * 0; a missing key counts as 0. A non-numeric flag makes toInt throw during construction.
   */
  val useShuffleHandlerProcessOnK8s: Boolean = {
    val useDaemonShuffleHandler: Int = taskRunnerContext.containerEnv.synchronized {
      Option(taskRunnerContext.containerEnv.get(ContainerWorker.containerUseDaemonShuffleHandler)).map(_.toInt).getOrElse(0)
    }
    useDaemonShuffleHandler == 0 && taskRunnerContext.containerWorkerEnv.isInKubernetes
  }

  // override TaskContext

  override def getUniqueIdentifier(): String = uniqueIdentifier

  override def getObjectRegistry(): ObjectRegistry = new ObjectRegistryImpl()

  override def getDAGAttemptNumber(): Int = taskRunnerContext.appAttemptNumber

  /**
   * Cloned so a caller that edits the returned array cannot change the shared list of local
   * directories.
   */
  override def getWorkDirs(): Array[String] = taskRunnerContext.localDirs.clone

  override def getTotalMemoryAvailableToTask(): Long = taskRunnerContext.taskHeapMemoryBytes
  
  override def getEstimateNumExecutors(): Int = taskRunnerContext.estimateNumExecutorsInProcess

  override def getServiceProviderMetaData(service: String): ByteBuffer = {
    require(service != null, "Service must be specified in getServiceProviderMetaData()")
    taskRunnerContext.containerEnv.synchronized {
      AuxiliaryServiceHelper.getServiceDataFromEnv(service, taskRunnerContext.containerEnv)
    }
  }

  override def setServiceProviderMetaData(service: String, metaData: ByteBuffer): Unit = {
    require(service != null, "Service must be specified in setServiceProviderMetaData()")
    taskRunnerContext.containerEnv.synchronized {
      AuxiliaryServiceHelper.setServiceDataIntoEnv(service, metaData, taskRunnerContext.containerEnv)
    }
  }

  /**
   * Builds a new buffer holding the stored bytes followed by the new ones and stores it back under
   * the lock, returning the combined length. Example: 8 stored bytes plus 4 new give a 12-byte
   * buffer and a result of 12. put copies each source from its position to its limit and advances
   * that position, including the caller's metaData.
   */
  override def appendServiceProviderMetaData(service: String, metaData: ByteBuffer): Int = {
    require(service != null, "Service must be specified in appendServiceProviderMetaData()")
    taskRunnerContext.containerEnv.synchronized {
      val currentMetaData = AuxiliaryServiceHelper.getServiceDataFromEnv(service, taskRunnerContext.containerEnv)
      val newSize = currentMetaData.limit() + metaData.limit()
      // Rewind resets the position to 0 so later readers see the whole buffer rather than an
      // exhausted one.
      val newMetaData = ByteBuffer.allocate(newSize).put(currentMetaData).put(metaData).rewind()
      AuxiliaryServiceHelper.setServiceDataIntoEnv(service, newMetaData, taskRunnerContext.containerEnv)
      newSize
    }
  }

  // takes the leading port off the service data and stores the rest back
  override def consumeServiceProviderMetaData(service: String): Int = {
    require(service != null, "Service must be specified in consumeServiceProviderMetaData()")
    taskRunnerContext.containerEnv.synchronized {
      val currentMetaData = AuxiliaryServiceHelper.getServiceDataFromEnv(service, taskRunnerContext.containerEnv)
      assert(currentMetaData.limit() > 0)
      val port: Int = currentMetaData.getInt
      val newSize = currentMetaData.remaining()
      val newMetaData = ByteBuffer.allocate(newSize).put(currentMetaData).rewind()
      AuxiliaryServiceHelper.setServiceDataIntoEnv(service, newMetaData, taskRunnerContext.containerEnv)
      port
    }
  }

  /**
   * Both keys must be present (asserted) and parse as integers, otherwise toInt throws.
   */
  def getDaemonShuffleHandlerUsePort(): (Integer, Integer) = {
    taskRunnerContext.containerEnv.synchronized {
      val useDaemonShuffleHandler = taskRunnerContext.containerEnv.get(ContainerWorker.containerUseDaemonShuffleHandler)
      val daemonShufflePort = taskRunnerContext.containerEnv.get(ContainerWorker.containerDaemonShufflePort)
      assert(useDaemonShuffleHandler != null && daemonShufflePort != null)
      (Integer.valueOf(useDaemonShuffleHandler.toInt), Integer.valueOf(daemonShufflePort.toInt))
    }
  }

  override def getExecutionContext(): ExecutionContext = containerWorkerEnv.tezExecutionContext

  override def getServiceConsumerMetaData(service: String): ByteBuffer = {
    // Each caller gets a rewound read-only view, so it cannot alter the shared bytes and has its
    // own position. An unknown service yields null.
    containerWorkerEnv.serviceConsumerMetaData.get(service).map(_.asReadOnlyBuffer().rewind()).orNull
  }

  override def setDagShutdownHook(dagIdId: Int, hook: Runnable, vertexHook: org.apache.tez.runtime.api.TaskContext.VertexShutdown): Unit = {
    containerWorkerEnv.setDagShutdownHook(dagIdId, hook, vertexHook)
  }

  override def getDAGName(): String = taskSpec.vertexCommonTaskSpec.dagName

  override def getTaskVertexName(): String = taskSpec.vertexCommonTaskSpec.vertexName

  override def getVertexParallelism(): Int = taskSpec.vertexCommonTaskSpec.numTasksInVertex

  override def getApplicationId(): ApplicationId = taskAttemptId.taskId.vertexId.dagId.applicationId

  override def getDagIdentifier(): Int = taskAttemptId.taskId.vertexId.dagId.id

  override def getTaskAttemptNumber(): Int = taskAttemptId.id

  override def getTaskIndex(): Int = taskAttemptId.taskId.id

  override def getTaskVertexIndex(): Int = taskAttemptId.taskId.vertexId.id

  override def notifyProgress(): Unit = {
    // ignore calls to notifyProgress()
  }

  override def fatalError(th: Throwable, msg: String): Unit = {
    // A null msg leaves just the failure type's name as the message.
    val message = if (msg == null) s"${TaskFailureType.FATAL}" else s"${TaskFailureType.FATAL}: ${msg}"
    taskRunner.signalFatalError(th, message)
  }

  override def reportFailure(taskFailureType: TaskFailureType, th: Throwable, msg: String): Unit = {
    val message = if (msg == null) s"${taskFailureType}" else s"${taskFailureType}: ${msg}"

    // A null type or any non-FATAL type is reported as a recoverable failure wrapped in
    // MR3Exception. Only FATAL takes the same path as fatalError.
    if (taskFailureType == null || taskFailureType != TaskFailureType.FATAL) {
      taskRunner.reportFailure(new MR3Exception(message, th))
    } else {
      taskRunner.signalFatalError(th, message)
    }
  }

  override def killSelf(th: Throwable, msg: String): Unit = {
    // The request is wrapped in MR3Exception so the runner gets both the diagnostic text and the
    // cause.
    val diag = if (msg == null) "TASK_KILL_REQUEST" else s"TASK_KILL_REQUEST: ${msg}"
    taskRunner.killSelf(new MR3Exception(diag, th))
  }

  override def getCounters(): TezCounters = counters

  /**
   * No-op callback substituted when a caller passes none.
   */
  private[this] val defaultCallback = new MemoryUpdateCallback { override def memoryAssigned(l: Long): Unit = {} }

  override def requestInitialMemory(size: Long, callback: MemoryUpdateCallback): Unit = {
    // A null callback is accepted only for a zero-byte request.
    assert(callback != null || size == 0)

    val finalCallback =
      if (callback == null) defaultCallback
      else callback

    // Passes this context and its entity descriptor along with the size so the runtime environment
    // knows which task and component requested the memory.
    runtimeTaskEnv.requestMemory(size, finalCallback, this, entityDescriptor)
  }

  /**
   * An empty list sends nothing. Every event is converted first, so one unsupported type throws
   * before any event reaches the runner.
   */
  override def sendEvents(jevents: util.List[Event]): Unit = {
    val events = jevents.asScala.toList
    if (events.nonEmpty) {
      val userCodeEvents: List[mr3.api.UserCodeEvent] = events.map(updateUserCodeEvent)
      taskRunner.addUserCodeMessages(userCodeEvents, eventMetaData)
    }
  }

  override def sendUserCodeEvent(userCodeEvent: mr3.dag.TaskAttemptUserCodeEvent): Unit = {
    taskRunner.addUserCodeMessages(List(userCodeEvent), eventMetaData)
  }

  /**
   * Mutates the event in place. Data movement events get the attempt number as their version, and
   * input initializer events get this vertex as their source. Vertex manager events pass through
   * unchanged, and any other type throws with its class name.
   */
  def updateUserCodeEvent(event: Event): mr3.api.UserCodeEvent = {
    event match {
      case e: CompositeDataMovementEvent =>
        e.setVersion(taskAttemptId.id)
        e

      case e: DataMovementEvent =>
        e.setVersion(taskAttemptId.id)
        e

      case e: InputInitializerEvent =>
        e.setSourceVertexName(taskSpec.vertexCommonTaskSpec.vertexName)
        e

      case e: VertexManagerEvent =>
        e

      case _ =>
        throw new MR3UncheckedException(s"${event.getClass.getName}")
    }
  }

  override def createTezFrameworkExecutorService(parallelism: Int, threadNameFormat: String): ExecutorService = {
    // The pool is drawn from the container-wide shared executor rather than created per task.
    containerWorkerEnv.sharedExecutor.createExecutorService(parallelism, threadNameFormat)
  }

  override def getUserPayload(): UserPayload

  // override Closeable

  override def close(): Unit = {
    // ignore call to close()
  }

  /**
   * Hands a buffer to the task runner context's byte buffer cache for later reuse through
   * getSoftByteBuffer.
   */
  def addSoftByteBuffer(buffer: ByteBuffer): Unit = {
    taskRunnerContext.byteBufferCache.add(buffer)
  }

  def getSoftByteBuffer(capacity: Int): ByteBuffer = {
    taskRunnerContext.byteBufferCache.get(capacity)
  }

  def getJobUserName(): String = taskRunnerContext.jobUserName

  /**
   * A new wrapper on every call, pairing the container's run execution context with this task's
   * user group information.
   */
  def getExecutorServiceUgi(): ExecutorServiceUserGroupInformation =
    new ExecutorServiceUserGroupInformation(containerWorkerEnv.runExecutionContext, runtimeTaskEnv.taskUgi)
}
