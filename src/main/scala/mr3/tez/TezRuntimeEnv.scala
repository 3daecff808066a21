/*
 * Supplies the Tez-specific runtime objects for a worker in three classes. TezContainerWorkerEnv
 * holds per-container state: the Tez execution context, shuffle service tokens, a shared executor
 * and per-DAG shutdown hooks behind one lock. TezRuntimeTaskEnv holds per-task state: a memory
 * distributor and an Input-to-ConvertLogicalInput map, which close() drops, so later memory
 * requests do nothing. TezRuntimeEnv creates both and hands plugins, inputs, outputs and
 * processors to the Tez factories. It also writes shuffle-handler service data into the container
 * environment, picks local paths to check or delete, and converts user-code events to and from
 * their protobuf form.
 */
package mr3.tez

import java.io.IOException
import java.net.InetAddress
import java.nio.ByteBuffer
import java.util
import java.util.concurrent.ConcurrentHashMap

import coop.plausible.nx.UncheckedExceptions
import mr3.api._
import mr3.api.common._
import mr3.api.dag._
import mr3.api.worker._
import mr3.common.CommonUtils
import mr3.common.security.{JobTokenIdentifier, TokenCache}
import mr3.container.ContainerID
import mr3.dag.TaskAttemptEventInputReadError
import mr3.tez.shufflehandler.ShuffleHandlerDaemonProcessor
import mr3.worker.ContainerWorker
import mr3.MessageAPI
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{LocalDirAllocator, Path}
import org.apache.hadoop.io.DataInputByteBuffer
import org.apache.hadoop.security.token.Token
import org.apache.hadoop.security.{Credentials, UserGroupInformation}
import org.apache.hadoop.yarn.api.ApplicationConstants.Environment._
import org.apache.hadoop.yarn.util.AuxiliaryServiceHelper
import org.apache.tez.common.{TezRuntimeFrameworkConfigs, TezSharedExecutor, TezUtils}
import org.apache.tez.common.counters.TezCounters
import org.apache.tez.dag.api.TezConfiguration
import org.apache.tez.runtime.api.events._
import org.apache.tez.runtime.api.impl.ExecutionContextImpl
import org.apache.tez.runtime.api.{Input, MemoryUpdateCallback, TaskContext, ExecutionContext => ExecutionContextTez}
import org.apache.tez.runtime.common.resources.{TaskMemoryDistributor => MemoryDistributor}
import org.apache.tez.runtime.library.common.shuffle.ShuffleUtils

import scala.collection.JavaConverters._
import scala.collection.mutable.{Map => MMap}
import scala.concurrent.ExecutionContextExecutorService
import scala.util.Try

/**
 * Per-container environment built by TezRuntimeEnv.createContainerWorkerEnv. Its constructor
 * validates CONTAINER_ID in the given environment map and computes all vals once, so a bad
 * environment fails container setup rather than a later task.
 */
@UncheckedExceptions
class TezContainerWorkerEnv(
  mr3Conf: MR3Conf,
  credentials: Credentials,
  containerEnv: java.util.Map[String, String],
  val runExecutionContext: ExecutionContextExecutorService,
  val isInKubernetes: Boolean) extends ContainerWorkerEnv {

  /**
   * Read from the containerEnv argument, not the process environment. A missing or empty value, or
   * one without the expected prefix, makes construction throw IllegalArgumentException.
   */
  val containerId = containerEnv.get(CONTAINER_ID.name)
  require (containerId != null && containerId.length() > 0, "Environment.CONTAINER_ID should be set")
  require (containerId.startsWith(ContainerID.prefixInContainerWorkerEnv), s"Environment.CONTAINER_ID should start with ${ContainerID.prefixInContainerWorkerEnv}")

  private[tez] val tezExecutionContext: ExecutionContextTez = {
    mr3Conf.getAmWorkerMode match {
      case MR3Constants.MR3_WORKER_MODE_LOCAL =>
        val hostName = Try { InetAddress.getLocalHost.getHostName }.getOrElse { "127.0.0.1" }
        new ExecutionContextImpl(hostName, null, containerId)
      case MR3Constants.MR3_WORKER_MODE_YARN =>
        val hostName = System.getenv(NM_HOST.name())
        new ExecutionContextImpl(hostName, null, containerId)
      case MR3Constants.MR3_WORKER_MODE_KUBERNETES =>
        val hostName = System.getenv(NM_HOST.name())
        val physicalHost = System.getenv(MR3Constants.PHYSICAL_HOST_ENV_VAR)
        val adjustedPhysicalHost = if (physicalHost == null || physicalHost.length == 0) null else physicalHost
        new ExecutionContextImpl(hostName, adjustedPhysicalHost, containerId)
    }
  }

  // service id -> session token bytes, for the shuffle handlers in use
  private[tez] val serviceConsumerMetaData: Map[String, ByteBuffer] = {
    // Without a session token the map is empty, so no shuffle service receives credentials.
    val sessionToken: Token[JobTokenIdentifier] = TokenCache.getSessionToken(credentials)
    if (sessionToken == null) {
      Map.empty
    } else {
      val byteBuffer = CommonUtils.convertJobTokenToBytes(sessionToken)
      // The Tez shuffle handler needs no entry here; the Hadoop handler's service id is asserted
      // to be exactly mapreduce_shuffle.
      val shuffleMap: Map[String, ByteBuffer] = if (ShuffleUtils.isTezShuffleHandler(mr3Conf.toHadoopConf)) {
        Map.empty
      } else {
        // Hadoop shuffle handler: key=mapreduce_shuffle
        val defaultShuffleHandlerServiceId = mr3Conf.toHadoopConf.get(TezConfiguration.TEZ_AM_SHUFFLE_AUXILIARY_SERVICE_ID, TezConfiguration.TEZ_AM_SHUFFLE_AUXILIARY_SERVICE_ID_DEFAULT)
        assert (defaultShuffleHandlerServiceId != null && defaultShuffleHandlerServiceId == "mapreduce_shuffle")
        Map(defaultShuffleHandlerServiceId -> byteBuffer)
      }

      // The flag is parsed as an integer, so a non-numeric value throws NumberFormatException, and
      // a missing one counts as 0. In Kubernetes the daemon entry is added even with the flag at
      // 0. A missing daemon id becomes the empty-string key. With the Hadoop handler and a daemon,
      // the map has two keys mapped to the same byteBuffer object.
      val useDaemonShuffleHandler = Option(containerEnv.get(ContainerWorker.containerUseDaemonShuffleHandler)).map(_.toInt).getOrElse(0)
      if (useDaemonShuffleHandler > 0 || isInKubernetes) {
        val daemonShuffleHandlerServiceId = Option(containerEnv.get(ContainerWorker.containerDaemonShuffleServiceId)).getOrElse("")
        shuffleMap + (daemonShuffleHandlerServiceId -> byteBuffer)
      } else {
        shuffleMap
      }
    }
  }

  /**
   * Shared across the tasks of this container and stopped only by shutdown().
   */
  private[tez] val sharedExecutor = new TezSharedExecutor(mr3Conf.toHadoopConf)

  /**
   * Keyed by DAG id, holding the DAG hook and an optional per-vertex hook. Every read or write
   * synchronizes on the map itself.
   */
  private[this] val shutdownHooks = MMap[Int, (Runnable, org.apache.tez.runtime.api.TaskContext.VertexShutdown)]()

  /**
   * Stops only the shared executor; registered DAG shutdown hooks are not run here.
   */
  def shutdown(): Unit = {
    sharedExecutor.shutdownNow()
  }

  /**
   * Removes the entry before running it, so each DAG hook runs at most once. The vertex hook for
   * that DAG is dropped too. The hook runs while the lock is held, so a hook must not call back
   * into these methods from another thread and wait on it.
   */
  def shutdownDag(dagIdId: Int): Unit = {
    shutdownHooks.synchronized {
      shutdownHooks.remove(dagIdId) match {
        case Some((hook, _)) =>
          ContainerWorker.LOG.info(s"Calling the shutdown hook for DAGID: ${dagIdId}")
          hook.run()
        case None =>
          ContainerWorker.LOG.info(s"No shutdown hook for DAGID: ${dagIdId}")
      }
    }
  }

  /**
   * Looks up without removing, so the vertex hook can fire for many vertices of the same DAG. A
   * null vertex hook is skipped silently, with no log line.
   */
  def shutdownVertex(dagIdId: Int, vertexIdId: Int): Unit = {
    shutdownHooks.synchronized {
      shutdownHooks.get(dagIdId) match {
        case Some((_, vertexHook)) =>
          if (vertexHook != null) {
            ContainerWorker.LOG.debug(s"Calling the shutdown hook for VertexID: ${dagIdId}, ${vertexIdId}")
            vertexHook.run(vertexIdId)
          }
        case None =>
          ContainerWorker.LOG.debug(s"No shutdown hook for VertexID: ${dagIdId}, ${vertexIdId}")
      }
    }
  }

  /**
   * The first registration for a DAG wins; later calls for the same id are ignored until
   * shutdownDag removes the entry.
   */
  private[tez] def setDagShutdownHook(dagIdId: Int, hook: Runnable, vertexHook: org.apache.tez.runtime.api.TaskContext.VertexShutdown): Unit = {
    shutdownHooks.synchronized {
      if (!shutdownHooks.isDefinedAt(dagIdId)) {
        ContainerWorker.LOG.info(s"Adding shutdown hooks for DAGID: ${dagIdId}")
        shutdownHooks += (dagIdId -> (hook, vertexHook))
      }
    }
  }

}

/**
 * Per-task-attempt environment created by TezRuntimeEnv.createRuntimeTaskEnv.
 */
class TezRuntimeTaskEnv(
  taskRunnerContext: TaskRunnerContext,
  taskSpec: TaskSpec,
  val taskUgi: UserGroupInformation
) extends RuntimeTaskEnv {

  /**
   * Sized from the task's input and output counts and its heap bytes. It is held in an Option so
   * close() can detach it; afterwards requestMemory and initialize become no-ops.
   */
  private[tez] var memoryDistributor: Option[MemoryDistributor] = Option(
    new MemoryDistributor(
      taskSpec.inputSpecs.length,
      taskSpec.outputSpecs.length,
      taskRunnerContext.mr3Conf.toHadoopConf,
      taskRunnerContext.taskHeapMemoryBytes
    )
  )

  // map from Input to its ConvertLogicalInput
  private[this] val inputMap = new ConcurrentHashMap[Input, ConvertLogicalInput]

  /**
   * Requests made after close() are silently dropped, and the callback is never invoked.
   */
  private[tez] def requestMemory(size: Long, callback: MemoryUpdateCallback, taskContext: TaskContext, entityDescriptor: EntityDescriptor): Unit = {
    if (memoryDistributor.isDefined)
      memoryDistributor.get.requestMemory(size, callback, taskContext, Convert.toTez(entityDescriptor))
  }

  /**
   * Returns null when the Input was never registered or the map was cleared by close().
   */
  private[tez] def inputMapGet(input: Input) = inputMap.get(input)

  private[tez] def inputMapPut(input: Input, logicalInput: ConvertLogicalInput): Unit = inputMap.put(input, logicalInput)

  private[tez] def inputMapRemove(input: Input): Unit = inputMap.remove(input)

  /**
   * Runs the distributor's initial allocation over the requests registered so far through
   * requestMemory. Requests that arrive after this call are not part of that allocation.
   */
  def initialize(): Unit = {
    if (memoryDistributor.isDefined) {
      memoryDistributor.get.makeInitialAllocations()
    }
  }

  /**
   * Clears the distributor reference before the map; any later inputMapGet returns null.
   */
  def close(): Unit = {
    memoryDistributor = None
    inputMap.clear()
  }
}

/**
 * Tez implementation of RuntimeEnv: a mostly stateless factory that delegates to the Tez helper
 * objects and converts events.
 */
private[tez] class TezRuntimeEnv extends RuntimeEnv {

  /**
   * Writes localDirs into the Hadoop configuration under the Tez local-dirs key, then resolves and
   * logs every readable path. Nothing is returned or stored here.
   */
  def initializeLocalDirs(mr3Conf: MR3Conf, localDirs: Array[String]): Unit = {
    val localDirAllocator = new LocalDirAllocator(TezRuntimeFrameworkConfigs.LOCAL_DIRS)
    val conf = mr3Conf.toHadoopConf
    conf.setStrings(TezRuntimeFrameworkConfigs.LOCAL_DIRS, localDirs: _*)
    val allLocalPaths = localDirAllocator.getAllLocalPathsToRead(".", conf)
    allLocalPaths.asScala.foreach {
      localPath => ContainerWorker.LOG.info(s"LocalDirAllocator localPath: $localPath")
    }
  }

  /**
   * Returns at most one entry, mapping the configured shuffle service id to the session token
   * bytes. The map is empty for the Tez shuffle handler or when there is no token.
   */
  def getServiceConsumerMetaData(credentials: Credentials, conf: Configuration): Map[String, ByteBuffer] = {
    if (ShuffleUtils.isTezShuffleHandler(conf)) {
      Map.empty
    } else {
      val shuffleHandlerServiceId = conf.get(TezConfiguration.TEZ_AM_SHUFFLE_AUXILIARY_SERVICE_ID, TezConfiguration.TEZ_AM_SHUFFLE_AUXILIARY_SERVICE_ID_DEFAULT)
      Option(TokenCache.getSessionToken(credentials)).map {
        st => (shuffleHandlerServiceId, CommonUtils.convertJobTokenToBytes(st))
      }.toMap
    }
  }

  /**
   * Returns a pair of paths to check and paths to delete. For example, localDirs of /a with
   * dagIdId 3 under the Tez handler give check /a and delete /a/dag_3. Otherwise they give check
   * /a and /a/output, and delete nothing.
   */
  def getLocalPathsToCheckDelete(localDirs: Array[String], dagIdId: Int, conf: Configuration): (Array[Path], Array[Path]) = {
    if (ShuffleUtils.isTezShuffleHandler(conf)) {
      // Paths to check are localDirs
      // Paths to delete are localDirs/dag_${dagIdId}
      val pathsToCheck = localDirs.map(new Path(_))
      // Builds the per-DAG subdirectory that the vertex paths below also sit under.
      val pathsToDelete = localDirs.map(new Path(_, s"dag_${dagIdId}"))
      (pathsToCheck, pathsToDelete)
    } else {
      // The Hadoop handler case deletes nothing, only checks the directories and their output
      // subdirectories.
      val pathsToCheck = localDirs.map(new Path(_)) ++ localDirs.map(new Path(_, "output"))
      val pathsToDelete = Array[Path]()
      (pathsToCheck, pathsToDelete)
    }
  }

  /**
   * Only the Tez shuffle handler keeps per-vertex outputs here. For example, local dir /a, DAG 3,
   * container c and vertex 5 give /a/dag_3/c/vertex_5. The Hadoop handler yields an empty array.
   */
  def getVertexLocalPathToDelete(localDirs: Array[String], dagIdId: Int, containerId: String, vertexIdId: Int, conf: Configuration): Array[Path] = {
    if (ShuffleUtils.isTezShuffleHandler(conf)) {
      // local directories for intermediate outputs of this vertex
      val containerIdPath = new Path(s"dag_${dagIdId}", containerId)
      val vertexIdIdPath = new Path(containerIdPath, s"vertex_${vertexIdId}")
      localDirs.map(new Path(_, vertexIdIdPath))
    } else {
      Array[Path]()
    }
  }

  /**
   * For local worker mode, with no real auxiliary service, it writes a 4-byte buffer holding int 0
   * under the configured shuffle service id. It returns the result as an immutable Scala map.
   */
  def getEnvForServiceProviderMetaDataInLocalWorkerMode(conf: Configuration): Map[String, String] = {
    val env = new java.util.HashMap[String, String]()
    val shuffleHandlerServiceId = conf.get(TezConfiguration.TEZ_AM_SHUFFLE_AUXILIARY_SERVICE_ID, TezConfiguration.TEZ_AM_SHUFFLE_AUXILIARY_SERVICE_ID_DEFAULT)
    AuxiliaryServiceHelper.setServiceDataIntoEnv(
      shuffleHandlerServiceId,
      ByteBuffer.allocate(4).putInt(0),
      env)
    env.asScala.toMap
  }

  /**
   * Decides the shuffle service data a worker will read. The daemon flag is checked first, then
   * Kubernetes, then the Hadoop handler. The flag is parsed as an integer, so a non-numeric value
   * throws. The containerEnv map is updated in place.
   */
  def updateEnvForServiceProviderMetaData(containerEnv: java.util.Map[String, String], isInKubernetes: Boolean, mr3Conf: MR3Conf): Unit = {
    val useDaemonShuffleHandler = Option(containerEnv.get(ContainerWorker.containerUseDaemonShuffleHandler)).map(_.toInt).getOrElse(0)
    val serviceId = Option(containerEnv.get(ContainerWorker.containerDaemonShuffleServiceId)).getOrElse("")

    if (useDaemonShuffleHandler > 0) {
      setServiceProviderMetaDataEmpty(serviceId, containerEnv)
    } else if (isInKubernetes) {
      setServiceProviderMetaDataForK8sShuffleHandlerProcess(serviceId, containerEnv, mr3Conf)
    } else {
      // In the Hadoop case no daemon service id is expected, and the node must already have put
      // mapreduce_shuffle data in the environment.
      assert (serviceId != null && serviceId == "")
      val metaData = AuxiliaryServiceHelper.getServiceDataFromEnv("mapreduce_shuffle", containerEnv)
      require (metaData != null, "Service data should be set for mapreduce_shuffle")
      // The port is read back from the existing data and written again as a fresh 4-byte buffer
      // under the same id.
      val port = getHadoopShufflePortInServiceData(metaData)
      ContainerWorker.LOG.info("Hadoop shuffle port: " + port)
      setServiceProviderMetaDataForHadoopShuffleHandler("mapreduce_shuffle", containerEnv, port)
    }
  }

  /**
   * Reads the first four bytes of the service data as a big-endian int. The stream is closed even
   * when the read throws for data shorter than four bytes.
   */
  private def getHadoopShufflePortInServiceData(metaData: ByteBuffer): Int = {
    val in = new DataInputByteBuffer()

    try {
      in.reset(metaData)
      in.readInt
    } finally {
      in.close()
    }
  }

  /**
   * Stores zero-length data under the daemon service id, so a lookup finds an entry that carries
   * no port.
   */
  private def setServiceProviderMetaDataEmpty(serviceId: String, containerEnv: java.util.Map[String, String]): Unit = {
    val metaData = ByteBuffer.wrap(Array[Byte]())
    AuxiliaryServiceHelper.setServiceDataIntoEnv(serviceId, metaData, containerEnv)
  }

  @throws[IOException]
  private def setServiceProviderMetaDataForK8sShuffleHandlerProcess(serviceId: String, containerEnv: java.util.Map[String, String], mr3Conf: MR3Conf): Unit = {
    // Parses a comma-separated port list, trimming entries and skipping blank ones. For example,
    // "13562, ,13563" gives two ports and an 8-byte buffer. A non-numeric entry throws
    // NumberFormatException.
    val portsString = mr3Conf.getK8sShuffleProcessPorts()
    val ports = portsString.split(",").map(_.trim).filter(!_.isEmpty).map(_.toInt).toSeq
    val metaData = ByteBuffer.allocate(ports.length * 4)
    for (p <- ports) metaData.putInt(p)
    AuxiliaryServiceHelper.setServiceDataIntoEnv(serviceId, metaData, containerEnv)
    // Reads the data back from the environment to check that it holds exactly four bytes per port.
    assert (AuxiliaryServiceHelper.getServiceDataFromEnv(serviceId, containerEnv).limit() == ports.length * 4)
  }

  @throws[IOException]
  private def setServiceProviderMetaDataForHadoopShuffleHandler(serviceId: String, containerEnv: java.util.Map[String, String], port: Int): Unit = {
    // Writes a single 4-byte port and reads it back to confirm the stored length.
    val metaData = ByteBuffer.allocate(4)
    metaData.putInt(port)
    AuxiliaryServiceHelper.setServiceDataIntoEnv(serviceId, metaData, containerEnv)
    assert (AuxiliaryServiceHelper.getServiceDataFromEnv(serviceId, containerEnv).limit() == 4)
  }

  /**
   * Pure delegation to TezEdgeManagerPlugin, which chooses the plugin from the descriptor.
   */
  def getEdgeManagerPlugin(edge: EdgeRuntime, descriptor: EdgeManagerPluginDescriptor): EdgeManagerPlugin =
    TezEdgeManagerPlugin.getPlugin(edge, descriptor)

  def getInputInitializer(
    vertex: WorkerVertexRuntime, input: RootInput,
    runContext: DAGAppContext, rootInputInitializerManager: RootInputInitializerManagerRuntime): InputInitializer =
    // Delegates to TezInputInitializer with the vertex, the root input and the initializer
    // manager.
    TezInputInitializer.getInputInitializer(vertex, input, runContext, rootInputInitializerManager)

  def getWorkerVertexManager(
    vertex: WorkerVertexRuntime, runContext: DAGAppContext,
    pluginDescriptor: VertexManagerPluginDescriptor): VertexManager[WorkerVertexManagerEvent] = {
    // The worker-vertex variant receives runContext; the daemon variant below does not forward it.
    TezVertexManager.createWorkerVertexManager(vertex, runContext, pluginDescriptor)
  }

  def getDaemonVertexManager(vertex: DaemonVertexRuntime, runContext: DAGAppContext, pluginDescriptor: VertexManagerPluginDescriptor): VertexManager[DaemonVertexManagerEvent] = {
    TezVertexManager.createDaemonVertexManager(vertex, pluginDescriptor)
  }

  def getOutputCommitter(
    vertex: WorkerVertexRuntime, output: LeafOutput, runContext: DAGAppContext): OutputCommitter = {
    // Delegates to TezOutputCommitter for the leaf output of the given vertex.
    TezOutputCommitter.getOutputCommitter(vertex, output, runContext)
  }

  def createContainerWorkerEnv(
    mr3Conf: MR3Conf, credentials: Credentials, containerEnv: util.Map[String, String],
    runExecutionContext: ExecutionContextExecutorService, isInKubernetes: Boolean, instanceId: Int): TezContainerWorkerEnv = {
    // instanceId is accepted for the interface but is not passed to the container environment.
    new TezContainerWorkerEnv(mr3Conf, credentials, containerEnv, runExecutionContext, isInKubernetes)
  }
  def createRuntimeTaskEnv(
    taskRunnerContext: TaskRunnerContext, taskSpec: TaskSpec,
    taskAttemptId: TaskAttemptID, taskUgi: UserGroupInformation): TezRuntimeTaskEnv = {
    // taskAttemptId is accepted but unused; the task environment needs only the runner context,
    // the spec and the UGI.
    new TezRuntimeTaskEnv(taskRunnerContext, taskSpec, taskUgi)
  }

  def getLogicalInput(
    runtimeTaskContext: RuntimeTaskContext, inputCounters: TezCounters,
    inputSpec: InputSpec, inputIndex: Int, metaData: LogicalInputSourceMetaData): LogicalInput =
    // The counters passed in are the per-input counters that the created input updates.
    TezLogicalInput.getLogicalInput(runtimeTaskContext, inputCounters, inputSpec, inputIndex, metaData)

  def getLogicalOutput(
    runtimeTaskContext: RuntimeTaskContext, outputCounters: TezCounters,
    outputSpec: OutputSpec, outputIndex: Int, srcMetaData: LogicalOutputSourceMetaData): LogicalOutput =
    // The counters passed in are the per-output counters that the created output updates.
    TezLogicalOutput.getLogicalOutput(runtimeTaskContext, outputCounters, outputSpec, outputIndex, srcMetaData)

  def getMergedLogicalInput(runtimeTaskContext: RuntimeTaskContext, groupInputSpec: GroupInputSpec, componentLogicalInputs: List[LogicalInput]): MergedLogicalInput =
    // Combines already-created component inputs according to the group input spec.
    TezMergedLogicalInput.getMergedLogicalInput(
      runtimeTaskContext, groupInputSpec, componentLogicalInputs)

  /**
   * The processor class name comes from the processor descriptor in the vertex-common part of the
   * task spec.
   */
  def getProcessor(runtimeTaskContext: RuntimeTaskContext, vertexCounters: TezCounters): Processor = {
    val className = runtimeTaskContext.taskSpec.vertexCommonTaskSpec.processorDescriptor.className
    TezProcessor.getProcessor(runtimeTaskContext, vertexCounters, className)
  }

  /**
   * A shared singleton, matching what decodeProto returns for the same event type.
   */
  def daemonTaskAttemptStopRequestEvent: EventToProcessor = TaskAttemptStopRequestEvent.INSTANCE

  def daemonTaskAttemptDagJoiningEvent(dagId: DAGID): EventToProcessor =
    // Only the DAG id's integer is carried into the event.
    new TaskAttemptDAGJoiningEvent(dagId.id)

  def daemonTaskAttemptDagLeavingEvent(dagId: DAGID): EventToProcessor =
    // Only the DAG id's integer is carried, as in the joining event.
    new TaskAttemptDAGLeavingEvent(dagId.id)

  def getInputFailedEvent(version: Int): RuntimeEnv.RouteEvent = {
    // Uses -1 as the target index and tags the event with the given version before encoding it.
    val inputFailedEvent = InputFailedEvent.create(-1, version)
    encodeProto(inputFailedEvent)
  }

  /**
   * True only for a data movement event whose version equals expectedVersion; every other event
   * type gives false.
   */
  def isTaskAttemptOutput(routeEvent: RuntimeEnv.RouteEvent, expectedVersion: Int): Boolean = {
    routeEvent.getEventType match {
      case MessageAPI.UserCodeEventProto.EventType.DATA_MOVEMENT_EVENT =>
        routeEvent.getDataMovementEvent.getVersion == expectedVersion
      case _ =>
        false
    }
  }

  /**
   * Each event type is paired with its enum tag and its encoded payload field, and decodeProto
   * reverses this mapping. The stop request carries no payload. Any unlisted event class throws
   * MatchError.
   */
  def encodeProto(event: UserCodeEvent): MessageAPI.UserCodeEventProto = {
    event match {
      case e: InputDataInformationEvent =>
        MessageAPI.UserCodeEventProto.newBuilder()
          .setEventType(MessageAPI.UserCodeEventProto.EventType.INPUT_DATA_INFORMATION_EVENT)
          .setInputDataInformationEvent(TezUserCodeEvent.encode(e)).build()
      case e: InputInitializerEvent =>
        MessageAPI.UserCodeEventProto.newBuilder()
          .setEventType(MessageAPI.UserCodeEventProto.EventType.INPUT_INITIALIZER_EVENT)
          .setInputInitializerEvent(TezUserCodeEvent.encode(e)).build()
      case e: VertexManagerEvent =>
        MessageAPI.UserCodeEventProto.newBuilder()
          .setEventType(MessageAPI.UserCodeEventProto.EventType.VERTEX_MANAGER_USER_CODE_EVENT)
          .setVertexManagerUserCodeEvent(TezUserCodeEvent.encode(e)).build()
      case e: DataMovementEvent =>
        MessageAPI.UserCodeEventProto.newBuilder()
          .setEventType(MessageAPI.UserCodeEventProto.EventType.DATA_MOVEMENT_EVENT)
          .setDataMovementEvent(TezUserCodeEvent.encode(e)).build()
      case e: CustomProcessorEvent =>
        MessageAPI.UserCodeEventProto.newBuilder()
          .setEventType(MessageAPI.UserCodeEventProto.EventType.CUSTOM_PROCESSOR_EVENT)
          .setCustomProcessorEvent(TezUserCodeEvent.encode(e)).build()
      case e: InputFailedEvent =>
        MessageAPI.UserCodeEventProto.newBuilder()
          .setEventType(MessageAPI.UserCodeEventProto.EventType.INPUT_FAILED_EVENT)
          .setInputFailedEvent(TezUserCodeEvent.encode(e)).build()
      case e: TaskAttemptEventInputReadError =>
        MessageAPI.UserCodeEventProto.newBuilder()
          .setEventType(MessageAPI.UserCodeEventProto.EventType.TASK_ATTEMPT_EVENT_INPUT_READ_ERROR)
          .setTaskAttemptEventInputReadError(TezUserCodeEvent.encode(e)).build()
      case e: TaskAttemptStopRequestEvent =>
        MessageAPI.UserCodeEventProto.newBuilder()
          .setEventType(MessageAPI.UserCodeEventProto.EventType.TASK_ATTEMPT_STOP_REQUEST_EVENT).build()
      case e: TaskAttemptDAGJoiningEvent =>
        MessageAPI.UserCodeEventProto.newBuilder()
          .setEventType(MessageAPI.UserCodeEventProto.EventType.TASK_ATTEMPT_DAG_JOINING_EVENT)
          .setTaskAttemptDagJoiningEvent(TezUserCodeEvent.encode(e)).build()
      case e: TaskAttemptDAGLeavingEvent =>
        MessageAPI.UserCodeEventProto.newBuilder()
          .setEventType(MessageAPI.UserCodeEventProto.EventType.TASK_ATTEMPT_DAG_LEAVING_EVENT)
          .setTaskAttemptDagLeavingEvent(TezUserCodeEvent.encode(e)).build()
      case EmptyUserCodeEvent =>
        // Encoding the empty event fails when assertions are enabled; otherwise the shared empty
        // proto is returned.
        assert (false)
        RuntimeEnv.emptyUserCodeEvent
    }
  }

  /**
   * Inverse of encodeProto, dispatching on the enum tag. An unlisted tag throws MatchError.
   */
  def decodeProto(proto: MessageAPI.UserCodeEventProto): UserCodeEvent = {
    proto.getEventType match {
      case MessageAPI.UserCodeEventProto.EventType.INPUT_DATA_INFORMATION_EVENT =>
        TezUserCodeEvent.decode(proto.getInputDataInformationEvent)
      case MessageAPI.UserCodeEventProto.EventType.INPUT_INITIALIZER_EVENT =>
        TezUserCodeEvent.decode(proto.getInputInitializerEvent)
      case MessageAPI.UserCodeEventProto.EventType.VERTEX_MANAGER_USER_CODE_EVENT =>
        TezUserCodeEvent.decode(proto.getVertexManagerUserCodeEvent)
      case MessageAPI.UserCodeEventProto.EventType.DATA_MOVEMENT_EVENT =>
        TezUserCodeEvent.decode(proto.getDataMovementEvent)
      case MessageAPI.UserCodeEventProto.EventType.CUSTOM_PROCESSOR_EVENT =>
        TezUserCodeEvent.decode(proto.getCustomProcessorEvent)
      case MessageAPI.UserCodeEventProto.EventType.INPUT_FAILED_EVENT =>
        TezUserCodeEvent.decode(proto.getInputFailedEvent)
      case MessageAPI.UserCodeEventProto.EventType.TASK_ATTEMPT_EVENT_INPUT_READ_ERROR =>
        TezUserCodeEvent.decode(proto.getTaskAttemptEventInputReadError)
      case MessageAPI.UserCodeEventProto.EventType.TASK_ATTEMPT_STOP_REQUEST_EVENT =>
        // Stop requests decode to the same singleton, with no payload to read.
        TaskAttemptStopRequestEvent.INSTANCE
      case MessageAPI.UserCodeEventProto.EventType.TASK_ATTEMPT_DAG_JOINING_EVENT =>
        TezUserCodeEvent.decode(proto.getTaskAttemptDagJoiningEvent)
      case MessageAPI.UserCodeEventProto.EventType.TASK_ATTEMPT_DAG_LEAVING_EVENT =>
        TezUserCodeEvent.decode(proto.getTaskAttemptDagLeavingEvent)
      case MessageAPI.UserCodeEventProto.EventType.EMPTY_USER_CODE_EVENT =>
        EmptyUserCodeEvent
    }
  }

  /**
   * Returns the DAG name, the vertex name, the processor class and a payload. The payload is the
   * whole configuration serialized into a read-only buffer, which the shuffle handler processor
   * receives.
   */
  def getShuffleHandlerSpec(conf: Configuration): (String, String, String, UserPayload) = {
    val className = classOf[ShuffleHandlerDaemonProcessor].getName
    val userPayload = new UserPayload(TezUtils.createByteStringFromConf(conf).asReadOnlyByteBuffer(), 0)
    ("ShuffleHandlerDAG", "ShufflehandlerVertex", className, userPayload)
  }
}
