/*
 * Checks the master-side Tez adapters through TezRuntimeEnv, using Tez's own library plug-ins and
 * small recording plug-ins. The recording classes append what they receive to the shared calls
 * buffer. Each test asserts on that buffer or on what the engine's vertex objects hold afterwards.
 * v1 has 3 tasks and v2 has 2, unless a test changes it.
 */
package mr3.tez

import java.nio.ByteBuffer

import mr3.api._
import mr3.api.dag._
import mr3.api.worker.{LogicalInputDescriptor, LogicalOutputDescriptor, RuntimeEnv}
import mr3.tez.shufflehandler.ShuffleHandlerDaemonVertexManagerPlugin
import org.apache.hadoop.yarn.api.records.ApplicationId
import org.apache.tez.dag.api.client.VertexStatus
import org.apache.tez.dag.library.vertexmanager.{InputReadyVertexManager, ShuffleVertexManager}
import org.apache.tez.runtime.api.{Event, InputInitializerContext, OutputCommitterContext}
import org.apache.tez.runtime.api.events.{DataMovementEvent, InputDataInformationEvent, InputInitializerEvent}
import org.apache.tez.runtime.library.shuffle.impl.ShuffleUserPayloads.ShuffleEdgeManagerConfigPayloadProto
import org.junit.Assert.assertEquals
import org.junit.Test

import scala.collection.JavaConverters._

/**
 * Shared by every test in the JVM; the MasterTest constructor clears it, and JUnit runs that
 * constructor for each test method.
 */
object MasterTest { val calls = collection.mutable.ArrayBuffer[Any]() }
import MasterTest.calls

class Recording(c: DaemonVertexManagerPluginContext) extends ShuffleHandlerDaemonVertexManagerPlugin(c) {
  /**
   * Records each event without calling the parent's handleEvent.
   */
  override def handleEvent(e: EventToVertexManager): Unit = calls += e
}
// one event naming the input for each task; records the events it gets
class Splitter(c: InputInitializerContext) extends org.apache.tez.runtime.api.InputInitializer(c) {
  /**
   * Makes one event per task, with source index i and the input name as payload; with v2's 2 tasks
   * that is (0, in) and (1, in).
   */
  def initialize() = (0 until c.getNumTasks).map(i => InputDataInformationEvent.createWithObjectPayload(i, c.getInputName): Event).asJava
  def handleInputInitializerEvent(events: java.util.List[InputInitializerEvent]): Unit = calls ++= events.asScala.map(_.getTargetInputName)
}
class Committer(c: OutputCommitterContext) extends org.apache.tez.runtime.api.OutputCommitter(c) {
  def initialize(): Unit = calls += c.getOutputName
  def setupOutput(): Unit = calls += "setup"
  def commitOutput(): Unit = calls += "commit"
  def abortOutput(s: VertexStatus.State): Unit = calls += s
}

class MasterTest {
  val env: RuntimeEnv = new TezRuntimeEnv
  val dag = new DAGAppContext("dag", DAGID(ApplicationId.newInstance(1L, 1), 1))
  val v1 = new WorkerVertexRuntime(VertexID(dag.dagId, 1), "v1", 3, dag)
  val v2 = new WorkerVertexRuntime(VertexID(dag.dagId, 2), "v2", 2, dag)
  val empty = UserPayload.emptyUserPayload
  def attempt(task: Int) = TaskAttemptID(TaskID(v1.vertexId, task), 0)
  calls.clear()

  @Test def vertexManagers(): Unit = {
    // 3 tasks, to match v1's 3 across the one-to-one edge.
    v2.numTasks = 3
    v2.inputEdges = Map("v1" -> EdgeProperty(EdgeMovementOneToOne, new LogicalOutputDescriptor("o", empty), new LogicalInputDescriptor("i", empty), None))
    val vm = env.getWorkerVertexManager(v2, dag, new VertexManagerPluginDescriptor(classOf[InputReadyVertexManager].getName, empty))
    vm.initialize()
    vm.handleEvent(VertexManagerEventVertexStateUpdated(VertexStateUpdateTransitionEvent("v1", VertexStateUpdateConfigured)))
    vm.handleEvent(VertexManagerEventVertexStarted(Seq(attempt(2))))
    vm.handleEvent(VertexManagerEventSourceTaskCompleted(attempt(0)))
    vm.close()
    // Task 2 comes from the attempt listed at start, then task 0 from the completion, each hinted
    // to the same-numbered task of v1.
    assertEquals(Seq(2, 0).map(t => TaskWithLocationHint(t, Some(TaskLocationHintTask("v1", t)))), v2.scheduledTasks)

    object Ping extends EventToVertexManager
    val daemon = env.getDaemonVertexManager(new DaemonVertexRuntime("d"), dag, new VertexManagerPluginDescriptor(classOf[Recording].getName, empty))
    daemon.initialize()
    daemon.handleEvent(DaemonVertexManagerEvent(Ping))
    daemon.close()
    // Only Ping reaches the recording plug-in; nothing else was added to calls.
    assertEquals(Seq(Ping), calls)
  }

  @Test def edgeManagerPlugin(): Unit = {
    // 4 partitions, 2 to each of 2 destination tasks
    val config = ShuffleEdgeManagerConfigPayloadProto.newBuilder.setNumSourceTaskOutputs(4).setNumDestinationTasks(2)
      .setBasePartitionRange(2).setRemainderRangeForLastShuffler(2).build.toByteArray
    val edge = env.getEdgeManagerPlugin(new EdgeRuntime(v1, v2), new EdgeManagerPluginDescriptor(
      classOf[ShuffleVertexManager.CustomShuffleEdgeManager].getName, new UserPayload(ByteBuffer.wrap(config), 0)))
    edge.initialize()
    // partition 3 of source task 1 is input 1 * 2 + 1 of destination task 1
    assertEquals(Map(1 -> Seq(3)), edge.routeDataMovementEventToDestination(DataMovementEvent.create(3, null), 1, 3))
    // 6 is v1's 3 source tasks times the range of 2 each; each source task has 4 outputs and feeds
    // 2 destination tasks.
    assertEquals((6, 4, 2), (edge.getNumDestinationTaskPhysicalInputs(1), edge.getNumSourceTaskPhysicalOutputs(0), edge.getNumDestinationConsumerTasks(0)))
  }

  @Test def inputInitializer(): Unit = {
    val input = new RootInput("in", new LogicalInputDescriptor("i", empty), new EntityDescriptor(classOf[Splitter].getName, empty))
    val initializer = env.getInputInitializer(v2, input, dag, new RootInputInitializerManagerRuntime)
    assertEquals(Seq(0 -> "in", 1 -> "in"), initializer.initialize().map {
      case e: InputDataInformationEvent => e.getSourceIndex -> e.getDeserializedUserPayload })
    // The recorded value is the event's target input name.
    initializer.handleInputInitializerEvents(Seq(InputInitializerEvent.create("v2", "in", null)))
    assertEquals(Seq("in"), calls)
  }

  @Test def outputCommitter(): Unit = {
    val output = new LeafOutput("out", new LogicalOutputDescriptor("o", empty), new EntityDescriptor(classOf[Committer].getName, empty))
    val committer = env.getOutputCommitter(v1, output, dag)
    // Each call appends once, so the buffer shows their order.
    committer.initialize(); committer.setupOutput(); committer.commitOutput(); committer.abortOutput(VertexStateUpdateFailed)
    // VertexStateUpdateFailed reaches the committer as VertexStatus.State.FAILED.
    assertEquals(Seq("out", "setup", "commit", VertexStatus.State.FAILED), calls)
  }
}
