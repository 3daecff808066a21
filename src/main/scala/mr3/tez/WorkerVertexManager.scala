/*
 * Runs a Tez vertex manager plug-in, created by reflection, as the engine's manager for a worker
 * vertex, and a daemon plug-in for a daemon vertex. The plug-in's context answers from the
 * engine's vertex and records each request in that vertex's fields for the engine to act on.
 * Requests cover reconfiguration, location hints, tasks to schedule, root input and processor
 * events, and state registrations. handleEvent turns each engine event into the matching Tez
 * callback, building Tez attempt identifiers for source-task completions.
 */
package mr3.tez

import java.util.{Collection => JCollection, List => JList, Map => JMap, Set => JSet}

import mr3.api.TaskAttemptID
import mr3.api.dag._
import org.apache.tez.dag.api.{VertexManagerPlugin, EdgeManagerPluginDescriptor => TezEdgeManager, EdgeProperty => TezEdge, VertexLocationHint => Hint, VertexManagerPluginContext => Context}
import org.apache.tez.dag.api.event.VertexState
import org.apache.tez.dag.records._
import org.apache.tez.runtime.api.{TaskAttemptIdentifier, InputSpecUpdate => TezSpec}
import org.apache.tez.runtime.api.events.{CustomProcessorEvent, InputDataInformationEvent, VertexManagerEvent}

import scala.collection.JavaConverters._

class WorkerVertexManager(vertex: WorkerVertexRuntime, runContext: DAGAppContext, pluginDescriptor: VertexManagerPluginDescriptor)
  extends VertexManager[WorkerVertexManagerEvent] {
  type Edges = JMap[String, TezEdge]
  type Specs = JMap[String, TezSpec]

  private def toTez(edges: Map[String, EdgeProperty]) = edges.map { case (k, e) => k -> Convert.toTez(e) }.asJava
  /**
   * A null Java map becomes an empty Scala map, e.g. reconfigureVertex given null edges passes
   * Map() to the vertex.
   */
  private def fromTez[A, B](m: JMap[String, A])(f: A => B) = Option(m).fold(Map[String, B]())(_.asScala.map { case (k, a) => k -> f(a) }.toMap)

  // answers from the engine's vertex and records the plug-in's requests there
  private[this] val plugin: VertexManagerPlugin = new TezMasterContext(vertex, runContext, pluginDescriptor) with Context {
    def getInputVertexEdgeProperties = toTez(vertex.inputEdges)
    def getOutputVertexEdgeProperties = toTez(vertex.outputEdges)
    def getVertexInputNames = vertex.rootInputNames.asJava
    def getInputVertexGroups = vertex.inputVertexGroups.map { case (k, v) => k -> v.asJava }.asJava

    // Every overload ends here; a null hint becomes None.
    def reconfigureVertex(numTasks: Int, hint: Hint, edges: Edges, specs: Specs): Unit =
      vertex.reconfigure(numTasks, Option(hint).map(Convert.fromTez), fromTez(edges)(Convert.fromTez), fromTez(specs)(Convert.fromTez))
    // The two shorter forms pass null for what they lack, which fromTez turns into an empty map.
    def reconfigureVertex(numTasks: Int, hint: Hint, edges: Edges): Unit = reconfigureVertex(numTasks, hint, edges, null)
    def reconfigureVertex(specs: Specs, hint: Hint, numTasks: Int): Unit = reconfigureVertex(numTasks, hint, null, specs)
    def setVertexLocationHint(hint: Hint): Unit = vertex.locationHint = Option(hint).map(Convert.fromTez)
    // The flag stays set from the plug-in's announcement until its doneReconfiguringVertex.
    def vertexReconfigurationPlanned(): Unit = vertex.reconfigurationPlanned = true
    def doneReconfiguringVertex(): Unit = vertex.reconfigurationPlanned = false
    // deprecated in Tez and called by none of its plug-ins; the engine keeps no statistics
    def setVertexParallelism(n: Int, h: Hint, m: JMap[String, TezEdgeManager], s: Specs): Unit = throw new UnsupportedOperationException
    def getVertexStatistics(vertexName: String): org.apache.tez.runtime.api.VertexStatistics = throw new UnsupportedOperationException

    // Both scheduling forms convert each request and hand the whole list to the vertex.
    def scheduleVertexTasks(tasks: JList[Context.TaskWithLocationHint]): Unit = vertex.scheduleTasks(tasks.asScala.map(Convert.fromTez))
    def scheduleTasks(tasks: JList[Context.ScheduleTaskRequest]): Unit = vertex.scheduleTasks(tasks.asScala.map(Convert.fromTez))
    def addRootInputEvents(inputName: String, events: JCollection[InputDataInformationEvent]): Unit =
      // Each event is paired with the input it targets; the vertex lock keeps these appends from
      // interleaving with other writes that hold it.
      vertex.synchronized { vertex.rootInputEvents ++= events.asScala.map(inputName -> _) }
    def sendEventToProcessor(events: JCollection[CustomProcessorEvent], taskId: Int): Unit =
      // Each event is paired with the task index it goes to.
      vertex.synchronized { vertex.processorEvents ++= events.asScala.map(_ -> taskId) }
    def registerForVertexStateUpdates(vertexName: String, tez: JSet[VertexState]): Unit =
      vertex.synchronized { vertex.stateUpdateRegistrations += (vertexName -> states(tez)) }
  }.create(classOf[Context])

  def initialize(): Unit = plugin.initialize()

  def handleEvent(event: WorkerVertexManagerEvent): Unit = event match {
    // Each completion listed at start becomes a Tez attempt identifier, in order.
    case VertexManagerEventVertexStarted(completions) => plugin.onVertexStarted(completions.map(toTez).asJava)
    case VertexManagerEventSourceTaskCompleted(attempt) => plugin.onSourceTaskCompleted(toTez(attempt))
    case VertexManagerEventUserCode(e) => plugin.onVertexManagerEventReceived(e.asInstanceOf[VertexManagerEvent])
    case VertexManagerEventRootVertexInitialized(inputName, descriptor, events) =>
      plugin.onRootVertexInitialized(inputName, Convert.toTez(descriptor), TezIO.toTez(events))
    case VertexManagerEventVertexStateUpdated(update) => plugin.onVertexStateUpdated(Convert.toTez(update))
  }

  // a task attempt of a source vertex, as Tez names it
  private def toTez(attempt: TaskAttemptID): TaskAttemptIdentifier = {
    val v = attempt.taskId.vertexId
    val vertexId = TezVertexID.getInstance(TezDAGID.getInstance(v.dagId.applicationId, v.dagId.id), v.id)
    // The source vertex's name is found by id among the DAG's vertices; an id with no vertex there
    // makes get throw NoSuchElementException.
    new TaskAttemptIdentifierImpl(runContext.dagName, runContext.vertices.values.find(_.vertexId == v).get.vertexName,
      TezTaskAttemptID.getInstance(TezTaskID.getInstance(vertexId, attempt.taskId.id), attempt.id))
  }
}

class DaemonVertexManager(vertex: DaemonVertexRuntime, pluginDescriptor: VertexManagerPluginDescriptor)
  extends VertexManager[DaemonVertexManagerEvent] {
  private[this] val plugin: DaemonVertexManagerPlugin =
    // The daemon plug-in's constructor takes its context, and it gets an empty one.
    TezIO.create(pluginDescriptor.className, classOf[DaemonVertexManagerPluginContext])(new DaemonVertexManagerPluginContext {})

  def initialize(): Unit = plugin.initialize()
  /**
   * Only the wrapped event reaches the plug-in.
   */
  def handleEvent(event: DaemonVertexManagerEvent): Unit = plugin.handleEvent(event.event)
}
