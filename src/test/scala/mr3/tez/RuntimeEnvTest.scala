/*
 * Checks the worker-side parts of TezRuntimeEnv. These are conversion between engine and Tez
 * types, event encoding, container worker envs with their shutdown hooks, local paths to clean per
 * DAG and vertex, and shuffle service metadata in container env maps. Helpers in the companion
 * build payload buffers, credentials with or without a session token, empty Configurations, and
 * container env maps that always carry a CONTAINER_ID. Each test builds what it needs and asserts
 * on what TezRuntimeEnv returns or writes.
 */
package mr3.tez

import java.net.InetAddress
import java.nio.ByteBuffer

import mr3.api._
import mr3.api.dag._
import mr3.api.worker._
import mr3.container.ContainerID
import mr3.dag.TaskAttemptEventInputReadError
import mr3.worker.ContainerWorker
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.apache.hadoop.io.Text
import org.apache.hadoop.security.Credentials
import org.apache.hadoop.security.token.Token
import org.apache.hadoop.yarn.api.records.ApplicationId
import org.apache.hadoop.yarn.util.AuxiliaryServiceHelper
import org.apache.tez.common.security.{JobTokenIdentifier, JobTokenSecretManager, TokenCache}
import org.apache.tez.dag.api.event.VertexState
import org.apache.tez.dag.api.{TaskLocationHint => TezHint, VertexLocationHint => TezVertexHint, TezConfiguration}
import org.apache.tez.runtime.api.events._
import org.apache.tez.runtime.api.impl.ExecutionContextImpl
import org.apache.tez.runtime.api.{InputSpecUpdate => TezInputSpecUpdate, TaskContext => TezTaskContext}
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._
import scala.concurrent.ExecutionContext

object RuntimeEnvTest {
  def payload(s: String) = ByteBuffer.wrap(s.getBytes)
  /**
   * Reads through a duplicate, so the buffer's own position is left alone and it can be read
   * again.
   */
  def string(b: ByteBuffer): String = { val d = b.duplicate(); val a = new Array[Byte](d.remaining); d.get(a); new String(a) }

  def credentials(withToken: Boolean): Credentials = {
    val credentials = new Credentials
    // Stores a job token from a new secret manager as the session token; without it the
    // credentials are empty.
    if (withToken) TokenCache.setSessionToken(new Token(new JobTokenIdentifier(new Text("app")), new JobTokenSecretManager), credentials)
    credentials
  }

  /**
   * false loads no default resources, so only the given settings are present.
   */
  def conf(settings: (String, String)*): Configuration = { val c = new Configuration(false); settings.foreach { case (k, v) => c.set(k, v) }; c }

  def containerEnv(settings: (String, String)*): java.util.Map[String, String] =
    // Later entries win in ++, so passing CONTAINER_ID replaces the default one, as
    // setsUpContainer does with task_1.
    new java.util.HashMap((Map("CONTAINER_ID" -> s"${ContainerID.prefixInContainerWorkerEnv}1") ++ settings).asJava)

  def createContainer(env: RuntimeEnv, mr3Conf: MR3Conf, withToken: Boolean, containerEnv: java.util.Map[String, String], isInKubernetes: Boolean = false) =
    env.createContainerWorkerEnv(mr3Conf, credentials(withToken), containerEnv,
      ExecutionContext.fromExecutorService(java.util.concurrent.Executors.newCachedThreadPool()), isInKubernetes, 0).asInstanceOf[TezContainerWorkerEnv]
}

class RuntimeEnvTest {
  import RuntimeEnvTest._
  val env: RuntimeEnv = new TezRuntimeEnv
  val tezShuffle = TezConfiguration.TEZ_AM_SHUFFLE_AUXILIARY_SERVICE_ID -> "tez_shuffle"

  @Test def convertsBothWays(): Unit = {
    val out = new LogicalOutputDescriptor("Out", new UserPayload(payload("o"), 3))
    val in = new LogicalInputDescriptor("In", UserPayload.emptyUserPayload)
    val plugin = new EdgeManagerPluginDescriptor("Plugin", new UserPayload(payload("p"), 1))
    // One scatter-gather property without a plug-in and one custom edge with a plug-in descriptor,
    // both round-tripped through Tez.
    for (property <- Seq(EdgeProperty(EdgeMovementScatterGather, out, in, None), EdgeProperty(EdgeMovementCustom, out, in, Some(plugin)))) {
      val back = Convert.fromTez(Convert.toTez(property))
      assertEquals(property.dataMovementType, back.dataMovementType)
      // Class names, payload version and payload bytes must survive; version 3 shows the version
      // is not reset.
      assertEquals(("Out", 3, "o", "In"), (back.srcLogicalOutputDescriptor.className, back.srcLogicalOutputDescriptor.userPayload.version,
        string(back.srcLogicalOutputDescriptor.userPayload.getPayload), back.destLogicalInputDescriptor.className))
      assertEquals(property.edgeManagerPluginDescriptor.map(d => (d.className, string(d.userPayload.getPayload))),
        back.edgeManagerPluginDescriptor.map(d => (d.className, string(d.userPayload.getPayload))))
    }
    // A null Tez payload comes back as an empty one, not null.
    assertEquals(0, Convert.fromTez(null: org.apache.tez.dag.api.UserPayload).getPayload.remaining)

    val affinitized = TezHint.createTaskLocationHint("Map", 2)
    val hints = Convert.fromTez(TezVertexHint.create(List(affinitized, TezHint.createTaskLocationHint(Set("h2").asJava, null)).asJava))
    // The task-affinity hint keeps its vertex and task index; the host hint's null racks become an
    // empty Seq.
    assertEquals(Seq(TaskLocationHintTask("Map", 2), TaskLocationHintHostRack(Seq("h2"), Seq())), hints.taskLocationHints.toSeq)

    VertexState.values.foreach(state => assertEquals(state, Convert.toTez(Convert.fromTez(state))))
    assertEquals(InputSpecUpdateCommonToAllTasks(4), Convert.fromTez(TezInputSpecUpdate.createAllTaskInputSpecUpdate(4)))
    // Per-task counts keep their order: task 0 has 1 input and task 1 has 5.
    assertEquals(Seq(1, 5), Convert.fromTez(TezInputSpecUpdate.createPerTaskInputSpecUpdate(List(1, 5).map(Integer.valueOf).asJava))
      .asInstanceOf[InputSpecUpdateForIndividualTasks].numPhysicalInputs.toSeq)
  }

  @Test def encodesAndDecodesEvents(): Unit = {
    def back[T](event: UserCodeEvent): T = env.decodeProto(env.encodeProto(event)).asInstanceOf[T]
    val info = InputDataInformationEvent.createWithSerializedPayload(1, payload("i"))
    // Set after creation, so the round trip is shown to carry the target index too.
    info.setTargetIndex(2)
    val info2 = back[InputDataInformationEvent](info)
    assertEquals((1, 2, "i"), (info2.getSourceIndex, info2.getTargetIndex, string(info2.getUserPayload)))
    val init = InputInitializerEvent.create("V", "In", payload("n"))
    init.setSourceVertexName("S")
    val init2 = back[InputInitializerEvent](init)
    assertEquals(("V", "In", "S", "n"), (init2.getTargetVertexName, init2.getTargetInputName, init2.getSourceVertexName, string(init2.getUserPayload)))
    val vm = back[VertexManagerEvent](VertexManagerEvent.create("V", payload("v")))
    assertEquals(("V", "v"), (vm.getTargetVertexName, string(vm.getUserPayload)))
    val dm = back[DataMovementEvent](DataMovementEvent.create(3, 4, 5, payload("d")))
    assertEquals((5, "d"), (dm.getVersion, string(dm.getUserPayload)))
    val custom = back[CustomProcessorEvent](CustomProcessorEvent.create(payload("c"), 6))
    assertEquals((6, "c"), (custom.getVersion, string(custom.getPayload)))
    val failed = back[InputFailedEvent](InputFailedEvent.create(7, 8))
    assertEquals((7, 8), (failed.getTargetIndex, failed.getVersion))
    val readError = TaskAttemptEventInputReadError("In", 1, 2, "lost")
    assertEquals(readError, back(readError))
    val dagId = DAGID(ApplicationId.newInstance(1, 1), 9)
    // The stop request decodes to the very same instance, so it can be compared by reference.
    assertSame(env.daemonTaskAttemptStopRequestEvent, back(env.daemonTaskAttemptStopRequestEvent))
    assertEquals(env.daemonTaskAttemptDagJoiningEvent(dagId), back(env.daemonTaskAttemptDagJoiningEvent(dagId)))
    assertEquals(env.daemonTaskAttemptDagLeavingEvent(dagId), back(env.daemonTaskAttemptDagLeavingEvent(dagId)))
    assertSame(EmptyUserCodeEvent, env.decodeProto(RuntimeEnv.emptyUserCodeEvent))
    // The empty event has an encoded form to decode, but encoding it is rejected.
    assertThrows(classOf[AssertionError], () => env.encodeProto(EmptyUserCodeEvent))

    val output = env.encodeProto(DataMovementEvent.create(0, 0, 5, payload("d")))
    // A data movement event counts as output of the attempt its version names: 5 yes, 4 no.
    assertTrue(env.isTaskAttemptOutput(output, 5))
    assertFalse(env.isTaskAttemptOutput(output, 4))
    assertFalse(env.isTaskAttemptOutput(env.getInputFailedEvent(5), 5))
    val inputFailed = env.decodeProto(env.getInputFailedEvent(5)).asInstanceOf[InputFailedEvent]
    // The input-failed event built for attempt 5 targets index -1 and carries 5 as its version.
    assertEquals((-1, 5), (inputFailed.getTargetIndex, inputFailed.getVersion))
  }

  @Test def setsUpContainer(): Unit = {
    val local = new MR3Conf(conf())
    // An env with no CONTAINER_ID at all, and one whose id lacks the worker prefix, are both
    // rejected.
    assertThrows(classOf[IllegalArgumentException], () => createContainer(env, local, true, new java.util.HashMap[String, String]()))
    assertThrows(classOf[IllegalArgumentException], () => createContainer(env, local, true, containerEnv("CONTAINER_ID" -> "task_1")))

    val container = createContainer(env, local, true, containerEnv())
    assertEquals(InetAddress.getLocalHost.getHostName, container.tezExecutionContext.getHostName)
    // NM_HOST and PHYSICAL_HOST are set for the tests in pom.xml
    val k8s = createContainer(env, new MR3Conf(conf("mr3.am.worker.mode" -> MR3Constants.MR3_WORKER_MODE_KUBERNETES)), true, containerEnv(), true)
    val context = k8s.tezExecutionContext.asInstanceOf[ExecutionContextImpl]
    assertEquals(("nm-host", "physical-host", s"${ContainerID.prefixInContainerWorkerEnv}1"), (context.getHostName, context.physicalHostName, context.containerId))

    // With the session token only mapreduce_shuffle is listed; without it nothing is listed, even
    // with the daemon shuffle handler on; with the daemon service id set, that id is listed too.
    assertEquals(Set("mapreduce_shuffle"), container.serviceConsumerMetaData.keySet)
    assertEquals(Set(), createContainer(env, local, false, containerEnv(ContainerWorker.containerUseDaemonShuffleHandler -> "1")).serviceConsumerMetaData.keySet)
    val daemon = containerEnv(ContainerWorker.containerUseDaemonShuffleHandler -> "1", ContainerWorker.containerDaemonShuffleServiceId -> "daemon")
    assertEquals(Set("mapreduce_shuffle", "daemon"), createContainer(env, local, true, daemon).serviceConsumerMetaData.keySet)
    assertEquals(Set(""), createContainer(env, new MR3Conf(conf(tezShuffle)), true, containerEnv(), true).serviceConsumerMetaData.keySet)

    var (dagHooks, vertexHooks) = (0, List[Int]())
    // The DAG hook adds 1, the second registration's would add 10, and each vertex shutdown
    // records its vertex id.
    container.setDagShutdownHook(1, () => dagHooks += 1, new TezTaskContext.VertexShutdown { def run(vertexIdId: Int): Unit = vertexHooks ::= vertexIdId })
    container.setDagShutdownHook(1, () => dagHooks += 10, null)
    container.shutdownVertex(1, 5)
    container.shutdownVertex(1, 5)
    container.shutdownDag(1)
    container.shutdownDag(1)
    container.shutdownVertex(1, 6)
    // The first registration stays; each shutdown of vertex 5 runs the vertex hook, the DAG hook
    // runs once despite two shutdownDag calls, and vertex 6, shut down after its DAG, runs
    // nothing.
    assertEquals((1, List(5, 5)), (dagHooks, vertexHooks))
    Seq(container, k8s).foreach(_.shutdown())
  }

  @Test def choosesLocalPathsToCheckAndDelete(): Unit = {
    val dirs = Array("/d1", "/d2")
    // With the Tez shuffle service id set, each local dir is checked and its dag_3 directory is
    // deleted.
    val (check, delete) = env.getLocalPathsToCheckDelete(dirs, 3, conf(tezShuffle))
    assertEquals((Seq("/d1", "/d2"), Seq("/d1/dag_3", "/d2/dag_3")), (check.map(_.toString).toSeq, delete.map(_.toString).toSeq))
    // Vertex 5 of DAG 3 gives dag_3/c/vertex_5 under each dir.
    assertEquals(Seq("/d1/dag_3/c/vertex_5", "/d2/dag_3/c/vertex_5"), env.getVertexLocalPathToDelete(dirs, 3, "c", 5, conf(tezShuffle)).map(_.toString).toSeq)
    val (check2, delete2) = env.getLocalPathsToCheckDelete(dirs, 3, conf())
    // Without that setting, each dir and its output subdirectory are checked and nothing is
    // deleted, per DAG or per vertex.
    assertEquals((Seq("/d1", "/d2", "/d1/output", "/d2/output"), Seq()), (check2.map(_.toString).toSeq, delete2.toSeq))
    assertEquals(Seq(), env.getVertexLocalPathToDelete(dirs, 3, "c", 5, conf()).toSeq)
  }

  @Test def publishesShuffleMetaData(): Unit = {
    // Decodes the service data for id and reads it as 4-byte ints, e.g. 8 bytes give two ints.
    def ints(env: java.util.Map[String, String], id: String) = { val b = AuxiliaryServiceHelper.getServiceDataFromEnv(id, env); Seq.fill(b.remaining / 4)(b.getInt) }
    val daemon = containerEnv(ContainerWorker.containerUseDaemonShuffleHandler -> "1", ContainerWorker.containerDaemonShuffleServiceId -> "daemon")
    env.updateEnvForServiceProviderMetaData(daemon, true, new MR3Conf(conf()))
    // With the daemon shuffle handler in use, the daemon service data is an empty buffer.
    assertEquals(0, AuxiliaryServiceHelper.getServiceDataFromEnv("daemon", daemon).limit())

    val k8s = containerEnv(ContainerWorker.containerDaemonShuffleServiceId -> "k8s")
    env.updateEnvForServiceProviderMetaData(k8s, true, new MR3Conf(conf("mr3.k8s.shuffle.process.ports" -> " 5000, 5001,,")))
    // The port list is split on commas, with spaces trimmed and empty entries dropped: " 5000,
    // 5001,," gives 5000 and 5001.
    assertEquals(Seq(5000, 5001), ints(k8s, "k8s"))

    val hadoop = containerEnv()
    // With false and no mapreduce_shuffle data in the env, the update fails.
    assertThrows(classOf[IllegalArgumentException], () => env.updateEnvForServiceProviderMetaData(hadoop, false, new MR3Conf(conf())))
    AuxiliaryServiceHelper.setServiceDataIntoEnv("mapreduce_shuffle", ByteBuffer.allocate(8).putInt(13562).putInt(7), hadoop)
    env.updateEnvForServiceProviderMetaData(hadoop, false, new MR3Conf(conf()))
    // The env held the ints 13562 and 7; after the update only 13562 is read back.
    assertEquals(Seq(13562), ints(hadoop, "mapreduce_shuffle"))

    assertEquals(Seq(0), ints(env.getEnvForServiceProviderMetaDataInLocalWorkerMode(conf()).asJava, "mapreduce_shuffle"))
    assertEquals(Set("mapreduce_shuffle"), env.getServiceConsumerMetaData(credentials(true), conf()).keySet)
    // With the Tez shuffle service id configured, no consumer metadata is listed.
    assertEquals(Set(), env.getServiceConsumerMetaData(credentials(true), conf(tezShuffle)).keySet)
  }
}
