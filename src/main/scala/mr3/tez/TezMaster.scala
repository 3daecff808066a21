/*
 * Adapts Tez's master-side plug-ins (edge managers, input initializers and output committers) to
 * the engine's DAG interfaces. Each factory builds an anonymous TezMasterContext mixed with a Tez
 * context interface, whose answers come from the engine's vertex, edge and DAG objects. That
 * context then creates the plug-in by reflection, with itself as the only constructor argument.
 * The returned engine object forwards its calls to the plug-in, converting types with Convert and
 * casting engine events to Tez event classes.
 */
package mr3.tez

import java.util.{List => JList, Map => JMap, Set => JSet}

import mr3.api.UserCodeEvent
import mr3.api.dag._
import org.apache.hadoop.yarn.api.records.Resource
import org.apache.tez.common.counters.TezCounters
import org.apache.tez.dag.api.{EdgeManagerPluginContext, EdgeManagerPluginOnDemand}
import org.apache.tez.dag.api.EdgeManagerPluginOnDemand.EventRouteMetadata
import org.apache.tez.dag.api.client.VertexStatus
import org.apache.tez.dag.api.event.VertexState
import org.apache.tez.runtime.api.{InputInitializerContext, OutputCommitterContext}
import org.apache.tez.runtime.api.events.{DataMovementEvent, InputInitializerEvent, InputReadErrorEvent}

import scala.collection.JavaConverters._

/** What the master's Tez contexts answer alike; each mixes in the Tez context interface it implements. */
private[tez] abstract class TezMasterContext(vertex: WorkerVertexRuntime, dag: DAGAppContext, descriptor: mr3.api.EntityDescriptor) {
  def getUserPayload = Convert.toTez(descriptor.userPayload)
  def getApplicationId = dag.dagId.applicationId
  def getDAGName = dag.dagName
  def getDAGAttemptNumber = dag.appAttemptNumber
  def getVertexName = vertex.vertexName
  def getVertexNumTasks(vertexName: String) = dag.vertices(vertexName).numTasks
  def getVertexTaskResource = Resource.newInstance(vertex.taskMemoryMb, vertex.taskCores)
  def getTotalAvailableResource = Resource.newInstance(dag.totalAvailableMemoryMb, dag.totalAvailableCores)
  def getNumClusterNodes = dag.numClusterNodes

  // Tez registers for every state when given null
  protected def states(tez: JSet[VertexState]): Set[VertexStateUpdate] =
    // An empty Java set yields an empty set, unlike null; a set holding only SUCCEEDED yields one
    // update.
    Option(tez).map(_.asScala.toSet).getOrElse(VertexState.values.toSet).map(Convert.fromTez)

  /** Creates the plug-in named by the descriptor, whose constructor takes this as contextClass. */
  def create[T](contextClass: Class[_]): T =
    TezIO.create[T](descriptor.className, contextClass)(this)
}

object TezEdgeManagerPlugin {
  def getPlugin(edge: EdgeRuntime, descriptor: EdgeManagerPluginDescriptor): EdgeManagerPlugin = {
    // of the shared answers, an edge needs only the payload
    val plugin: org.apache.tez.dag.api.EdgeManagerPlugin =
      // The edge's shared answers come from its destination vertex and that vertex's DAG; the five
      // methods below add the edge's own two ends and its group name.
      new TezMasterContext(edge.destVertex, edge.destVertex.dag, descriptor) with EdgeManagerPluginContext {
        def getSourceVertexName = edge.srcVertex.vertexName
        def getDestinationVertexName = edge.destVertex.vertexName
        def getSourceVertexNumTasks = edge.srcVertex.numTasks
        def getDestinationVertexNumTasks = edge.destVertex.numTasks
        def getVertexGroupName = edge.vertexGroupName
      }.create(classOf[EdgeManagerPluginContext])

    new EdgeManagerPlugin {
      // an on-demand plug-in is prepared once, when routing starts
      private[this] lazy val onDemand = Some(plugin).collect { case p: EdgeManagerPluginOnDemand => p.prepareForRouting(); p }

      // destination task -> its inputs; an on-demand plug-in is asked once per destination task
      private def route(perTask: (EdgeManagerPluginOnDemand, Int) => EventRouteMetadata,
          fill: JMap[Integer, JList[Integer]] => Unit): Map[Int, Seq[Int]] = onDemand match {
        // Asks once for each destination task from 0 to numTasks - 1; a null answer leaves no key,
        // e.g. with 2 destination tasks where only task 1 answers, the result is Map(1 -> its
        // target indices).
        case Some(p) =>
          (0 until edge.destVertex.numTasks).flatMap(t => Option(perTask(p, t)).map(t -> _.getTargetIndices.toSeq)).toMap
        // The map-filling API writes into the Java map given to it; keys and index lists are then
        // unboxed into an immutable Scala map.
        case None =>
          val m = new java.util.HashMap[Integer, JList[Integer]]
          fill(m)
          m.asScala.map { case (t, inputs) => (t: Int) -> inputs.asScala.map(i => i: Int).toList }.toMap
      }

      def initialize(): Unit = plugin.initialize()
      def getNumDestinationTaskPhysicalInputs(destTask: Int) = plugin.getNumDestinationTaskPhysicalInputs(destTask)
      def getNumSourceTaskPhysicalOutputs(srcTask: Int) = plugin.getNumSourceTaskPhysicalOutputs(srcTask)
      def getNumDestinationConsumerTasks(srcTask: Int) = plugin.getNumDestinationConsumerTasks(srcTask)
      // The first function serves the on-demand form, which also takes the destination task; the
      // second serves the map-filling form; route picks one by whether onDemand is set.
      def routeDataMovementEventToDestination(event: UserCodeEvent, srcTask: Int, srcOutput: Int) =
        route(_.routeDataMovementEventToDestination(srcTask, srcOutput, _),
          plugin.routeDataMovementEventToDestination(event.asInstanceOf[DataMovementEvent], srcTask, srcOutput, _))
      def routeInputSourceTaskFailedEventToDestination(srcTask: Int) =
        route(_.routeInputSourceTaskFailedEventToDestination(srcTask, _), plugin.routeInputSourceTaskFailedEventToDestination(srcTask, _))
      // an on-demand plug-in passes this on to its form without the event
      def routeInputErrorEventToSource(destTask: Int, destInput: Int) =
        // The event is built here with destInput as its index and version 0.
        plugin.routeInputErrorEventToSource(InputReadErrorEvent.create("", destInput, 0), destTask, destInput)
    }
  }
}

object TezInputInitializer {
  def getInputInitializer(
      vertex: WorkerVertexRuntime, input: RootInput,
      runContext: DAGAppContext, rootInputInitializerManager: RootInputInitializerManagerRuntime): InputInitializer = {
    val m = rootInputInitializerManager
    val initializer: org.apache.tez.runtime.api.InputInitializer =
      new TezMasterContext(vertex, runContext, input.initializerDescriptor) with InputInitializerContext {
        def getVertexConfiguration = vertex.conf
        def getInputName = input.inputName
        def getInputUserPayload = Convert.toTez(input.inputDescriptor.userPayload)
        def getNumTasks = vertex.numTasks
        def getVertexId = vertex.vertexId.id
        def registerForVertexStateUpdates(vertexName: String, tez: JSet[VertexState]): Unit =
          // Both writes hold the manager's lock, the same lock for every initializer built with
          // this manager; each registration keeps the input name, the watched vertex and its
          // converted states.
          m.synchronized { m.stateUpdateRegistrations += ((input.inputName, vertexName, states(tez))) }
        def addCounters(counters: TezCounters): Unit = m.synchronized { m.counters.incrAllCounters(counters) }
      }.create(classOf[InputInitializerContext])

    new InputInitializer {
      // Events come back as a Scala list in the plug-in's order.
      def initialize(): Seq[UserCodeEvent] = initializer.initialize().asScala.toList
      def handleInputInitializerEvents(events: Seq[UserCodeEvent]): Unit =
        initializer.handleInputInitializerEvent(events.map(_.asInstanceOf[InputInitializerEvent]).asJava)
      def onVertexStateUpdated(update: VertexStateUpdateEvent): Unit = initializer.onVertexStateUpdated(Convert.toTez(update))
    }
  }
}

object TezOutputCommitter {
  def getOutputCommitter(vertex: WorkerVertexRuntime, output: LeafOutput, runContext: DAGAppContext): OutputCommitter = {
    val committer: org.apache.tez.runtime.api.OutputCommitter =
      // Committer answers come from the leaf output and its vertex; getDagIdentifier is the
      // engine's DAG id number.
      new TezMasterContext(vertex, runContext, output.committerDescriptor) with OutputCommitterContext {
        def getOutputName = output.outputName
        def getOutputUserPayload = Convert.toTez(output.outputDescriptor.userPayload)
        def getVertexIndex = vertex.vertexId.id
        def getDagIdentifier = runContext.dagId.id
      }.create(classOf[OutputCommitterContext])

    new OutputCommitter {
      def initialize(): Unit = committer.initialize()
      def setupOutput(): Unit = committer.setupOutput()
      def commitOutput(): Unit = committer.commitOutput()
      // a final state (SUCCEEDED, FAILED, KILLED) has the same name in Tez's VertexStatus.State
      def abortOutput(finalState: VertexStateUpdate): Unit =
        // valueOf throws IllegalArgumentException for a name that VertexStatus.State lacks.
        committer.abortOutput(VertexStatus.State.valueOf(Convert.toTez(finalState).name))
    }
  }
}
