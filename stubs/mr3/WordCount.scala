// Stands in for the engine: it does the engine's part and no more.
package mr3

import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Paths}
import mr3.api._
import mr3.api.worker._
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.io.{IntWritable, Text}
import org.apache.hadoop.security.token.Token
import org.apache.hadoop.security.{Credentials, UserGroupInformation}
import org.apache.hadoop.yarn.api.records.ApplicationId
import org.apache.tez.common.security.{JobTokenIdentifier, JobTokenSecretManager, TokenCache}
import org.apache.tez.runtime.api.ProcessorContext
import org.apache.tez.runtime.api.events.{CompositeDataMovementEvent, DataMovementEvent}
import org.apache.tez.runtime.library.api.{KeyValueWriter, KeyValuesReader}
import org.apache.tez.runtime.library.conf.OrderedPartitionedKVEdgeConfig
import org.apache.tez.runtime.library.partitioner.HashPartitioner
import org.apache.tez.runtime.library.processor.SimpleProcessor
import scala.collection.JavaConverters._

/** Task 1: (word, 1) per word of the file named in its payload. */
class Tokenizer(c: ProcessorContext) extends SimpleProcessor(c) {
  def run(): Unit = {
    val out = getOutputs.values.iterator.next.getWriter.asInstanceOf[KeyValueWriter]
    val text = new String(Files.readAllBytes(Paths.get(UTF_8.decode(c.getUserPayload.getPayload).toString)), UTF_8)
    for (w <- text.split("\\s+") if w.nonEmpty) out.write(new Text(w), new IntWritable(1))
  }
}

/** Task 2: prints each word and its count, sorted by the shuffle. */
class Summer(c: ProcessorContext) extends SimpleProcessor(c) {
  def run(): Unit = {
    val r = getInputs.values.iterator.next.getReader.asInstanceOf[KeyValuesReader]
    while (r.next) println(s"${r.getCurrentKey} ${r.getCurrentValues.asScala.map(_.asInstanceOf[IntWritable].get).sum}")
  }
}

object WordCount {
  def main(args: Array[String]): Unit = {
    val env = Class.forName("mr3.tez.TezRuntimeEnv").getDeclaredConstructor().newInstance().asInstanceOf[RuntimeEnv]
    val mr3Conf = new MR3Conf(new Configuration)
    val cEnv = new java.util.HashMap[String, String](env.getEnvForServiceProviderMetaDataInLocalWorkerMode(mr3Conf.toHadoopConf).asJava)
    cEnv.put("CONTAINER_ID", container.ContainerID.prefixInContainerWorkerEnv + "1")
    env.updateEnvForServiceProviderMetaData(cEnv, false, mr3Conf)
    val dirs = Array(Files.createTempDirectory("wc").toString)
    env.initializeLocalDirs(mr3Conf, dirs)
    val creds = new Credentials
    TokenCache.setSessionToken(new Token(new JobTokenIdentifier(new Text("wc")), new JobTokenSecretManager), creds)
    val worker = env.createContainerWorkerEnv(mr3Conf, creds, cEnv,
      scala.concurrent.ExecutionContext.fromExecutorService(java.util.concurrent.ForkJoinPool.commonPool), false, 0)

    // runs vertex v's task (processor mr3.<name>); gives the events it sent
    def runTask(v: Int, name: String, in: Option[InputSpec], out: Option[OutputSpec], events: List[UserCodeEvent]) = {
      val spec = new TaskSpec(new VertexCommonTaskSpec("WordCount", name, 1,
        new ProcessorDescriptor("mr3." + name, new UserPayload(UTF_8.encode(args(0)), 0))), in.toSeq, out.toSeq)
      val rc = new TaskRunnerContext(mr3Conf, worker, cEnv, dirs, 256L << 20, "user")
      val id = TaskAttemptID(TaskID(VertexID(DAGID(ApplicationId.newInstance(1, 1), 1), v), 0), 0)
      val c = new RuntimeTaskContext(rc, env.createRuntimeTaskEnv(rc, spec, id, UserGroupInformation.getCurrentUser), spec, id, new TaskRunner)
      mr3.worker.ContainerWorker.runTask(env, c, events)
      c.taskRunner.messages.asScala.toList.map(_._1)
    }

    val edge = OrderedPartitionedKVEdgeConfig.newBuilder(classOf[Text].getName, classOf[IntWritable].getName,
      classOf[HashPartitioner].getName).build()
    val sent = runTask(1, "Tokenizer", None,
      Some(OutputSpec("Summer", new LogicalOutputDescriptor(edge.getOutputClassName, new UserPayload(edge.getOutputPayload.getPayload, 0)), 1)), Nil)
    // data movement events over the wire to task 2's input 0 (task 1); no vertex manager here
    val routed = sent.collect { case e: CompositeDataMovementEvent => e.getEvents.asScala }.flatten.map { e =>
      val d = env.decodeProto(env.encodeProto(e)).asInstanceOf[DataMovementEvent]
      DataMovementEvent.create(e.getSourceIndex, 0, d.getVersion, d.getUserPayload)
    }
    runTask(2, "Summer", Some(InputSpec("Tokenizer",
      new LogicalInputDescriptor(edge.getInputClassName, new UserPayload(edge.getInputPayload.getPayload, 0)), 1)), None, routed)
    worker.shutdown()
  }
}
