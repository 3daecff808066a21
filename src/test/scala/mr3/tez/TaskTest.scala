/*
 * Tests the Tez runtime environment against the worker API by running tasks inside one container
 * worker that every test shares. The companion object builds that worker once; `task` makes a
 * fresh task context with its own TaskRunner, `context` wraps one in a Tez processor context, and
 * `sent` reads back what the context reported. KVProcessor appends what it reads to the shared
 * `read` list, which is never cleared. The shuffle test adds two keys to the shared container
 * environment and removes them when it ends.
 */
package mr3.tez

import java.nio.ByteBuffer

import mr3.api._
import mr3.api.common._
import mr3.api.worker._
import mr3.worker.ContainerWorker
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.io.Text
import org.apache.hadoop.security._
import org.apache.hadoop.yarn.api.records.ApplicationId
import org.apache.tez.common.counters.TezCounters
import org.apache.tez.runtime.api._
import org.apache.tez.runtime.api.events._
import org.apache.tez.runtime.library.{api => lib, conf => libConf, input, processor}
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

/** Writes (k, v) to its outputs, reads its inputs. */
class KVProcessor(c: ProcessorContext) extends processor.SimpleProcessor(c) {
  /**
   * Writes exactly one pair to every output before reading any input, so a task with no inputs
   * only writes and a task with no outputs only reads.
   */
  def run(): Unit = {
    getOutputs.values.asScala.foreach(_.getWriter.asInstanceOf[lib.KeyValueWriter].write(new Text("k"), new Text("v")))
    // Each reader is drained until `next` is false, and each pair is stored as "key value", for
    // example "k v".
    for (i <- getInputs.values.asScala; r = i.getReader.asInstanceOf[lib.KeyValueReader]) while (r.next) TaskTest.read :+= s"${r.getCurrentKey} ${r.getCurrentValue}"
  }
}

/** One worker container; tasks (attempt 3) running KVProcessor. */
object TaskTest {
  val env: RuntimeEnv = new TezRuntimeEnv
  val conf = new MR3Conf(new Configuration)
  val empty = UserPayload.emptyUserPayload
  var read = List.empty[String]
  /**
   * The container environment is a mutable map seeded from the local-worker-mode metadata
   * variables; the shuffle test puts keys into it and removes them again.
   */
  val cEnv = RuntimeEnvTest.containerEnv(env.getEnvForServiceProviderMetaDataInLocalWorkerMode(conf.toHadoopConf).toSeq: _*)
  val dirs = Array(java.nio.file.Files.createTempDirectory("t").toString)
  /**
   * Created once, so every task in every test runs in this same container.
   */
  val worker = RuntimeEnvTest.createContainer(env, conf, true, cEnv)

  def task(v: String, ins: Seq[InputSpec] = Nil, outs: Seq[OutputSpec] = Nil, processor: ProcessorDescriptor = new ProcessorDescriptor(classOf[KVProcessor].getName, empty)) = {
    val spec = new TaskSpec(new VertexCommonTaskSpec("d", v, 1, processor), ins, outs)
    // 64L << 20 is 67,108,864 bytes (64 MiB) of task heap.
    val rc = new TaskRunnerContext(conf, worker, cEnv, dirs, 64L << 20, "u")
    // Application (1, 1), DAG 1, vertex 1, task 0, attempt 3; the attempt number comes back as the
    // event version checked in eventsAndFailuresGoToTaskRunner.
    val id = TaskAttemptID(TaskID(VertexID(DAGID(ApplicationId.newInstance(1, 1), 1), 1), 0), 3)
    // Each call gets a new TaskRunner, so the messages and errors it records belong to this one
    // task.
    new RuntimeTaskContext(rc, env.createRuntimeTaskEnv(rc, spec, id, UserGroupInformation.getCurrentUser), spec, id, new TaskRunner)
  }
  /**
   * Events sent through this context are tagged with edge vertex name "v".
   */
  def context(c: RuntimeTaskContext) = new TezProcessorContext(c, new TezCounters, c.taskSpec.vertexCommonTaskSpec.processorDescriptor, new RuntimeTaskSourceMetaData("v"))
  /**
   * Lists (event, edgeVertexName) pairs in the order the TaskRunner recorded them.
   */
  def sent(c: RuntimeTaskContext) = c.taskRunner.messages.asScala.toList.map(m => (m._1, m._2.edgeVertexName))
}

class TaskTest {
  import TaskTest._

  @Test(timeout = 60000) def taskRunsTezOutputThenInput(): Unit = {
    val edge = libConf.UnorderedKVEdgeConfig.newBuilder(classOf[Text].getName, classOf[Text].getName).build()
    val src = task("s", outs = Seq(OutputSpec("d", new LogicalOutputDescriptor(edge.getOutputClassName, Convert.fromTez(edge.getOutputPayload)), 1)))
    ContainerWorker.runTask(env, src, Nil)
    // Each CompositeDataMovementEvent that the source's output sent toward "d" is expanded into
    // its single data movement events.
    val events = sent(src).collect { case (e: CompositeDataMovementEvent, "d") => e.getEvents.asScala }.flatten // routed from task 0
    // Every event is rebuilt with target index 0, because the destination's input has one physical
    // input.
    ContainerWorker.runTask(env, task("d", Seq(InputSpec("s", new LogicalInputDescriptor(edge.getInputClassName, Convert.fromTez(edge.getInputPayload)), 1))),
      events.map(e => DataMovementEvent.create(e.getSourceIndex, 0, e.getVersion, e.getUserPayload)))
    // One line is expected, because the source wrote one pair and the destination, which has no
    // outputs, only reads.
    assertEquals(List("k v"), read)
  }

  @Test def serviceMetaDataAndMemoryRequests(): Unit = {
    val c = task("v"); val p = context(c)
    // putInt(0, ...) writes at an absolute index, so the position stays at 0 and all 4 bytes
    // remain readable.
    p.setServiceProviderMetaData("svc", ByteBuffer.allocate(4).putInt(0, 7))
    // The test expects 8, the 4 bytes already set plus the 4 appended.
    assertEquals(8, p.appendServiceProviderMetaData("svc", ByteBuffer.allocate(4).putInt(0, 9)))
    // Consuming returns the values in the order they were stored: 7, then 9.
    assertEquals(List(7, 9), List(p.consumeServiceProviderMetaData("svc"), p.consumeServiceProviderMetaData("svc")))
    p.requestInitialMemory(0, null)
    c.runtimeTaskEnv.initialize()
    // Once the task environment is initialized, a further memory request is expected to fail with
    // an AssertionError.
    assertThrows(classOf[AssertionError], () => context(c).requestInitialMemory(1, null))
  }

  @Test def eventsAndFailuresGoToTaskRunner(): Unit = {
    val (c, dme) = (task("v"), DataMovementEvent.create(0, null)); val p = context(c)
    p.sendEvents(List[Event](dme).asJava)
    // The batch holding an InputFailedEvent is rejected as a whole, so dme is not recorded a
    // second time.
    assertThrows(classOf[MR3UncheckedException], () => p.sendEvents(List[Event](dme, InputFailedEvent.create(0, 0)).asJava))
    // Sending stamped dme with version 3, the attempt number from `task`, and tagged it with the
    // context's vertex name.
    assertEquals((3, List((dme, "v"))), (dme.getVersion, sent(c)))
    TaskFailureType.values.foreach(p.reportFailure(_, null, "x"))
    // NON_FATAL goes to reportFailure ("failure") and FATAL goes to signalFatalError ("fatal");
    // each message is prefixed with its type name.
    assertEquals(List("failure" -> "NON_FATAL: x", "fatal" -> "FATAL: x"), c.taskRunner.errors.asScala.toList.map(e => e._1 -> e._2.getMessage))
  }

  @Test(timeout = 9000) def mergedInputReadyWhenItsInputsAre(): Unit = {
    val c = task("m", Seq("a", "b").map(InputSpec(_, new LogicalInputDescriptor(classOf[input.UnorderedKVInput].getName, empty), 1)))
    val inputs = c.taskSpec.inputSpecs.toList.map(env.getLogicalInput(c, new TezCounters, _, 0, new LogicalInputSourceMetaData("")))
    // The merged input concatenates inputs "a" and "b" under group "g" and is unwrapped to the Tez
    // input.
    val merged = env.getMergedLogicalInput(c, GroupInputSpec("g", Seq("a", "b"),
      new LogicalInputDescriptor(classOf[input.ConcatenatedMergedKeyValueInput].getName, empty)), inputs).asInstanceOf[ConvertMergedLogicalInput].input
    val Seq(a, b) = inputs.map(_.asInstanceOf[ConvertLogicalInput].input)
    val p = context(c)
    // With a 10 ms timeout and no input ready yet, the wait returns null.
    assertNull(p.waitForAnyInputReady(List[Input](merged).asJava, 10))
    // Only b is marked ready, and from another thread, so the wait below has to wake up.
    new Thread(() => b.asInstanceOf[AbstractLogicalInput].getContext.inputIsReady()).start()
    p.waitForAllInputsReady(List[Input](merged).asJava)
    // a is never marked ready, so the any-wait returns the same merged input object.
    assertSame(merged, p.waitForAnyInputReady(List[Input](a, merged).asJava))
  }

  @Test(timeout = 60000) def shuffleHandlerDaemonServesUntilStopped(): Unit = {
    // Binding to port 0 and closing the socket gives a port that is likely free.
    val port = { val s = new java.net.ServerSocket(0); try s.getLocalPort finally s.close() }
    cEnv.put(ContainerWorker.containerUseDaemonShuffleHandler, "1")
    cEnv.put(ContainerWorker.containerDaemonShufflePort, port.toString)
    // The first element of the spec is not used.
    val (_, vertexName, className, payload) = env.getShuffleHandlerSpec(new Configuration)
    val p = env.getProcessor(task(vertexName, processor = new ProcessorDescriptor(className, payload)), new TezCounters)
    p.initialize()
    // run blocks until the stop event arrives, so it is started on its own thread.
    val running = new Thread(() => p.run(Map.empty, Map.empty, Map.empty))
    running.start()
    def answer = scala.util.Try(new java.net.URL(s"http://127.0.0.1:$port/mapOutput").openConnection.asInstanceOf[java.net.HttpURLConnection].getResponseCode)
    // `answer` opens a new connection on every call; it is retried every 100 ms until the handler
    // accepts one.
    while (answer.isFailure) Thread.sleep(100)
    // A bare /mapOutput request is expected to be answered with 400, which shows the handler is
    // serving.
    assertEquals(400, answer.get)
    // The stop request ends `run`, so join returns.
    p.handleEvents(List(env.daemonTaskAttemptStopRequestEvent))
    running.join()
    p.close()
    // Binding the port again succeeds only if the handler has released it; otherwise a bind error
    // fails the test.
    new java.net.ServerSocket(port).close()
    // Removes the two keys so the shared container environment is as it was for other tests.
    Seq(ContainerWorker.containerUseDaemonShuffleHandler, ContainerWorker.containerDaemonShufflePort).foreach(cEnv.remove)
  }
}
