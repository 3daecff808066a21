/*
 * Wraps Tez inputs, outputs, merged inputs and processors in the engine's worker-side types, each
 * created by reflection from a class name in the task's specs. A factory builds the Tez context
 * first, then the plug-in, then the wrapper. The wrapper's methods forward to the Tez object and
 * send any events that initialize or close return. Input wrappers register in the task env's map
 * and become their context's logicalInput, so a Tez inputIsReady reaches both the processor's
 * waits and any merged input built over it.
 */
package mr3.tez

import java.util

import mr3.api.UserCodeEvent
import mr3.api.common._
import mr3.api.worker._
import org.apache.tez.common.ReflectionUtils
import org.apache.tez.common.counters.TezCounters
import org.apache.tez.runtime.api.{Event, Input, InputContext, LogicalIOProcessorFrameworkInterface, LogicalInputFrameworkInterface,
  LogicalOutputFrameworkInterface, MergedInputContext, OutputContext, ProcessorContext,
  LogicalInput => TezInput, LogicalOutput => TezOutput, MergedLogicalInput => TezMergedInput}

import scala.collection.JavaConverters._

private[tez] object TezIO {
  /**
   * Looks up the constructor of className by the given parameter types and calls it with args in
   * the same order, so both lists must match in length and type, e.g. (InputContext, int) with
   * (context, Int.box(n)).
   */
  def create[T](className: String, types: Class[_]*)(args: AnyRef*): T =
    ReflectionUtils.createClazzInstance[T](className, types.toArray, args.toArray)
  def toTez(events: Seq[UserCodeEvent]): util.List[Event] = events.map(_.asInstanceOf[Event]).asJava
  /**
   * A null list from initialize or close sends nothing.
   */
  def send(context: TaskContext, events: util.List[Event]): Unit = if (events != null) context.sendEvents(events)
}
import TezIO._

/** The engine's LogicalInput around a Tez input; it knows when its input is ready. */
private[tez] class ConvertLogicalInput(val input: TezInput with LogicalInputFrameworkInterface, context: TezInputContext,
    env: TezRuntimeTaskEnv) extends Readiness(env) with LogicalInput {
  /**
   * Null until setMerged runs; volatile so inputIsReady sees the value setMerged wrote.
   */
  @volatile private[this] var merged: TezMergedInput = _
  // Done in the constructor so the context's inputIsReady reaches this wrapper once the Tez input
  // exists; the map entry is how the processor context's isReady finds this input's readiness.
  context.logicalInput = this
  env.inputMapPut(input, this)

  /**
   * Assigns merged before checking ready, so an input that became ready before the merged input
   * existed is still reported to it.
   */
  private[tez] def setMerged(m: TezMergedInput): Unit = { merged = m; if (ready) m.setConstituentInputIsReady(input) }
  def inputIsReady(): Unit = { markReady(); Option(merged).foreach(_.setConstituentInputIsReady(input)) }

  def initialize(): Unit = send(context, input.initialize())
  def start(): Unit = input.start()
  def handleEvents(events: List[UserCodeEvent]): Unit = input.handleEvents(toTez(events))
  /**
   * The map entry goes first, so from then on the processor's isReady treats this input as not
   * ready; events from close are sent before the context closes.
   */
  def close(): Unit = { env.inputMapRemove(input); send(context, input.close()); context.close() }
}

private[tez] class ConvertLogicalOutput(val output: TezOutput with LogicalOutputFrameworkInterface, context: TezOutputContext)
  extends LogicalOutput {
  def initialize(): Unit = send(context, output.initialize())
  def start(): Unit = output.start()
  def handleEvents(events: List[UserCodeEvent]): Unit = output.handleEvents(toTez(events))
  def close(): Unit = { send(context, output.close()); context.close() }
}

private[tez] class ConvertMergedLogicalInput(val input: TezMergedInput) extends MergedLogicalInput

object TezLogicalInput {
  def getLogicalInput(c: RuntimeTaskContext, counters: TezCounters, spec: InputSpec, inputIndex: Int,
      metaData: LogicalInputSourceMetaData): LogicalInput = {
    val context = new TezInputContext(c, counters, spec.inputDescriptor, metaData, spec.sourceVertexName, inputIndex)
    val input = create[TezInput with LogicalInputFrameworkInterface](spec.inputDescriptor.className,
      classOf[InputContext], Integer.TYPE)(context, Int.box(spec.physicalInputCount))
    new ConvertLogicalInput(input, context, c.runtimeTaskEnv.asInstanceOf[TezRuntimeTaskEnv])
  }
}

object TezLogicalOutput {
  def getLogicalOutput(c: RuntimeTaskContext, counters: TezCounters, spec: OutputSpec, outputIndex: Int,
      metaData: LogicalOutputSourceMetaData): LogicalOutput = {
    val context = new TezOutputContext(c, counters, spec.outputDescriptor, metaData, spec.destinationVertexName, outputIndex)
    new ConvertLogicalOutput(create[TezOutput with LogicalOutputFrameworkInterface](spec.outputDescriptor.className,
      classOf[OutputContext], Integer.TYPE)(context, Int.box(spec.physicalOutputCount)), context)
  }
}

object TezMergedLogicalInput {
  def getMergedLogicalInput(c: RuntimeTaskContext, spec: GroupInputSpec, inputs: List[LogicalInput]): MergedLogicalInput = {
    // Every constituent must be a ConvertLogicalInput as made by getLogicalInput; any other
    // LogicalInput throws ClassCastException.
    val constituents = inputs.map(_.asInstanceOf[ConvertLogicalInput])
    val merged = create[TezMergedInput](spec.mergedInputDescriptor.className, classOf[MergedInputContext], classOf[util.List[_]])(
      new TezMergedInputContext(c, spec.mergedInputDescriptor), constituents.map(_.input: Input).asJava)
    constituents.foreach(_.setMerged(merged))
    new ConvertMergedLogicalInput(merged)
  }
}

object TezProcessor {
  def getProcessor(c: RuntimeTaskContext, counters: TezCounters, className: String): Processor = {
    val vertex = c.taskSpec.vertexCommonTaskSpec
    val context = new TezProcessorContext(c, counters, vertex.processorDescriptor, new RuntimeTaskSourceMetaData(vertex.vertexName))
    val processor = create[LogicalIOProcessorFrameworkInterface](className, classOf[ProcessorContext])(context)
    new Processor {
      def initialize(): Unit = processor.initialize()
      // merged inputs go under their group names
      def run(inputs: Map[String, LogicalInput], mergedInputs: Map[String, MergedLogicalInput], outputs: Map[String, LogicalOutput]): Unit =
        // Both Tez maps are keyed by name; merged inputs are added after plain inputs, so a group
        // name equal to an input name replaces that input in the map Tez sees.
        processor.run(
          (inputs.map { case (n, i) => n -> (i.asInstanceOf[ConvertLogicalInput].input: TezInput) } ++
            mergedInputs.map { case (n, m) => n -> m.asInstanceOf[ConvertMergedLogicalInput].input }).asJava,
          outputs.map { case (n, o) => n -> (o.asInstanceOf[ConvertLogicalOutput].output: TezOutput) }.asJava)
      def handleEvents(events: List[UserCodeEvent]): Unit = processor.handleEvents(toTez(events))
      def close(): Unit = { processor.close(); context.close() }
    }
  }
}
