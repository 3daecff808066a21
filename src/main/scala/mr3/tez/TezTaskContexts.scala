/*
 * Supplies the Tez contexts that inputs, outputs, merged inputs and processors run with inside a
 * task, and the readiness signalling between them. Readiness flags are set while holding the task
 * env's monitor. TezProcessorContext waits on that same monitor and re-checks the flags after each
 * notifyAll. Statistics, progress and event trapping are accepted and dropped.
 */
package mr3.tez

import java.util

import mr3.api.EntityDescriptor
import mr3.api.common.RuntimeTaskSourceMetaData
import mr3.api.worker.RuntimeTaskContext
import org.apache.hadoop.yarn.event.{EventHandler, Event => YarnEvent}
import org.apache.tez.common.counters.TezCounters
import org.apache.tez.dag.api.UserPayload
import org.apache.tez.runtime.api._

import scala.collection.JavaConverters._

/** Readiness of one input of a task; the waits of its processor wait on lock (the task's env). */
private[tez] class Readiness(lock: AnyRef) {
  /**
   * Volatile so reads that don't hold the lock, as in setMerged, see markReady's write.
   */
  @volatile private[tez] var ready = false
  /**
   * notifyAll rather than notify, because several waits on one lock may watch different inputs.
   */
  def markReady(): Unit = lock.synchronized { ready = true; lock.notifyAll() }
}

/** Nothing records input or output statistics. */
private[tez] object NoStatistics extends InputStatisticsReporter with OutputStatisticsReporter {
  def reportDataSize(size: Long): Unit = {}
  def reportItemsProcessed(items: Long): Unit = {}
}

private[tez] class TezInputContext(c: RuntimeTaskContext, counters: TezCounters, descriptor: EntityDescriptor,
    metaData: RuntimeTaskSourceMetaData, sourceVertexName: String, inputIndex: Int)
  extends TaskContext(c, counters, descriptor, metaData) with InputContext {
  private[tez] var logicalInput: ConvertLogicalInput = _  // set as soon as the Tez input is created
  override def getUserPayload(): UserPayload = Convert.toTez(descriptor.userPayload)
  def getSourceVertexName(): String = sourceVertexName
  /**
   * E.g. source v1 on a task of v2 gives "v1 -> v2".
   */
  def getInputOutputVertexNames(): String = s"$sourceVertexName -> $getTaskVertexName"
  def getInputIndex(): Int = inputIndex
  def inputIsReady(): Unit = logicalInput.inputIsReady()
  def getStatisticsReporter(): InputStatisticsReporter = NoStatistics
}

private[tez] class TezOutputContext(c: RuntimeTaskContext, counters: TezCounters, descriptor: EntityDescriptor,
    metaData: RuntimeTaskSourceMetaData, destinationVertexName: String, outputIndex: Int)
  extends TaskContext(c, counters, descriptor, metaData) with OutputContext {
  override def getUserPayload(): UserPayload = Convert.toTez(descriptor.userPayload)
  def getDestinationVertexName(): String = destinationVertexName
  def getInputOutputVertexNames(): String = s"$getTaskVertexName -> $destinationVertexName"
  def getOutputIndex(): Int = outputIndex
  def getStatisticsReporter(): OutputStatisticsReporter = NoStatistics
  // only Tez's own task runner traps events; the engine stops a finished task's events itself
  def trapEvents(handler: EventHandler[_ <: YarnEvent[T] forSome { type T <: Enum[T] }]): Unit = {}
}

private[tez] class TezProcessorContext(c: RuntimeTaskContext, counters: TezCounters, descriptor: EntityDescriptor,
    metaData: RuntimeTaskSourceMetaData)
  extends TaskContext(c, counters, descriptor, metaData) with ProcessorContext {
  private[this] val env = c.runtimeTaskEnv.asInstanceOf[TezRuntimeTaskEnv]
  override def getUserPayload(): UserPayload = Convert.toTez(descriptor.userPayload)
  def setProgressInternally(progress: Float): Unit = {}  // progress is not reported, as in notifyProgress
  def canCommit(): Boolean = true  // the engine takes the output of one attempt per task

  private def isReady(input: Input): Boolean = input match {
    // A merged input's context is a TezMergedInputContext, itself a Readiness, so its own flag is
    // read; any other input is looked up in the env map, and one not found, such as a closed
    // input, counts as not ready.
    case m: MergedLogicalInput => m.getContext.asInstanceOf[Readiness].ready
    case _ => Option(env.inputMapGet(input)).exists(_.ready)
  }

  // waits on the task's env until found gives a value or timeoutMillis passes (negative: no limit)
  private def await[T](timeoutMillis: Long)(found: => Option[T]): Option[T] = env.synchronized {
    val end = System.currentTimeMillis + timeoutMillis
    var result = found
    // The condition is re-evaluated after each wake, since notifyAll fires for any input's
    // readiness; with timeoutMillis 0, end equals now, so found is checked once and nothing waits.
    while (result.isEmpty && (timeoutMillis < 0 || System.currentTimeMillis < end)) {
      // The remaining time is raised to at least 1 because wait(0) waits without limit; e.g. 0 ms
      // left waits 1 ms, and then the loop ends.
      env.wait(if (timeoutMillis < 0) 0 else (end - System.currentTimeMillis) max 1)
      result = found
    }
    result
  }

  def waitForAnyInputReady(inputs: util.Collection[Input]): Input = waitForAnyInputReady(inputs, -1)
  def waitForAnyInputReady(inputs: util.Collection[Input], timeoutMillis: Long): Input =
    // Returns null on timeout; an empty collection never finds an input, so it waits out the
    // timeout, or forever with -1.
    await(timeoutMillis)(inputs.asScala.find(isReady)).orNull
  def waitForAllInputsReady(inputs: util.Collection[Input]): Unit = waitForAllInputsReady(inputs, -1)
  def waitForAllInputsReady(inputs: util.Collection[Input], timeoutMillis: Long): Boolean =
    // An empty collection is ready at once; false means the timeout passed first.
    await(timeoutMillis)(if (inputs.asScala.forall(isReady)) Some(true) else None).isDefined
}

private[tez] class TezMergedInputContext(c: RuntimeTaskContext, descriptor: EntityDescriptor)
  extends Readiness(c.runtimeTaskEnv) with MergedInputContext {
  def getUserPayload(): UserPayload = Convert.toTez(descriptor.userPayload)
  def inputIsReady(): Unit = markReady()
  def notifyProgress(): Unit = {}
  /**
   * clone gives each caller its own array, so changing it leaves the runner's dirs untouched.
   */
  def getWorkDirs(): Array[String] = c.taskRunnerContext.localDirs.clone
}
