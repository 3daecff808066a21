/*
 * Converts values in both directions between the mr3 API model and the Tez API model: user
 * payloads, the various class-name-plus-payload descriptors, edge properties, task and vertex
 * location hints, vertex states and state-update events, and input spec updates. Every descriptor
 * conversion delegates its payload to the payload converters, so null handling for payloads lives
 * in one place. The object holds no state and its methods need no call order. On the way in from
 * Tez, null fields become empty values or None rather than nulls.
 */
package mr3.tez

import mr3.api.dag.EdgeMovementBroadcast
import mr3.api.dag.EdgeMovementCustom
import mr3.api.dag.EdgeMovementOneToOne
import mr3.api.dag.EdgeMovementScatterGather
import mr3.api.dag.EdgeMovementType
import mr3.api.dag.InputSpecUpdate
import mr3.api.dag.InputSpecUpdateCommonToAllTasks
import mr3.api.dag.InputSpecUpdateForIndividualTasks
import mr3.api.dag.TaskLocationHint
import mr3.api.dag.TaskLocationHintHostRack
import mr3.api.dag.TaskLocationHintTask
import mr3.api.dag.TaskWithLocationHint
import mr3.api.dag.VertexLocationHint
import mr3.api.dag.VertexStateUpdate
import mr3.api.dag.VertexStateUpdateConfigured
import mr3.api.dag.VertexStateUpdateEvent
import mr3.api.dag.VertexStateUpdateFailed
import mr3.api.dag.VertexStateUpdateInitializing
import mr3.api.dag.VertexStateUpdateKilled
import mr3.api.dag.VertexStateUpdateParallelismUpdated
import mr3.api.dag.VertexStateUpdateParallelismUpdatedEvent
import mr3.api.dag.VertexStateUpdateRunning
import mr3.api.dag.VertexStateUpdateSucceeded
import mr3.api.dag.VertexStateUpdateTransitionEvent
import mr3.api.worker.LogicalInputDescriptor
import mr3.api.worker.LogicalOutputDescriptor
import org.apache.tez.dag.api.EdgeManagerPluginDescriptor
import org.apache.tez.dag.api.EdgeProperty
import org.apache.tez.dag.api.EntityDescriptor
import org.apache.tez.dag.api.InputDescriptor
import org.apache.tez.dag.api.OutputDescriptor
import org.apache.tez.dag.api.ProcessorDescriptor
import org.apache.tez.dag.api.UserPayload
import org.apache.tez.dag.api.VertexManagerPluginContext
import org.apache.tez.dag.api.VertexManagerPluginContext.ScheduleTaskRequest
import org.apache.tez.dag.api.event.VertexState

import scala.collection.JavaConverters._

object Convert {
  def toTez(payload: mr3.api.UserPayload): UserPayload =
    // The buffer and version pass through unchanged; no null check is made here.
    UserPayload.create(payload.getPayload, payload.version)

  /**
   * A null Tez payload becomes emptyUserPayload. A non-null payload whose buffer is null keeps its
   * version but gets emptyByteBuffer, so the mr3 side never sees a null buffer.
   */
  def fromTez(tez: UserPayload): mr3.api.UserPayload = {
    Option(tez).map(payload => 
      new mr3.api.UserPayload(
        Option(payload.getPayload).getOrElse(mr3.api.UserPayload.emptyByteBuffer), payload.getVersion)) getOrElse
      mr3.api.UserPayload.emptyUserPayload
  }

  /**
   * The anonymous subclass with type argument Nothing is widened to the existential type so that
   * setUserPayload can be called on it; the result carries only the class name and the converted
   * payload.
   */
  def toTez(descriptor: mr3.api.EntityDescriptor): EntityDescriptor[_] =
    (new EntityDescriptor[Nothing](descriptor.className) {}: EntityDescriptor[_]).setUserPayload(toTez(descriptor.userPayload))

  def toTez(descriptor: LogicalInputDescriptor): InputDescriptor = 
    InputDescriptor.create(descriptor.className).setUserPayload(toTez(descriptor.userPayload))

  def fromTez(tez: InputDescriptor): LogicalInputDescriptor =
    new LogicalInputDescriptor(tez.getClassName, fromTez(tez.getUserPayload))

  def toTez(descriptor: LogicalOutputDescriptor): OutputDescriptor =
    OutputDescriptor.create(descriptor.className).setUserPayload(toTez(descriptor.userPayload))

  def fromTez(tez: OutputDescriptor): LogicalOutputDescriptor = 
    new LogicalOutputDescriptor(tez.getClassName, fromTez(tez.getUserPayload))

  def toTez(descriptor: mr3.api.dag.EdgeManagerPluginDescriptor): EdgeManagerPluginDescriptor =
    EdgeManagerPluginDescriptor.create(descriptor.className).setUserPayload(toTez(descriptor.userPayload))

  def fromTez(tez: EdgeManagerPluginDescriptor): mr3.api.dag.EdgeManagerPluginDescriptor =
    new mr3.api.dag.EdgeManagerPluginDescriptor(tez.getClassName, fromTez(tez.getUserPayload))

  def toTez(descriptor: mr3.api.worker.ProcessorDescriptor): ProcessorDescriptor =
    ProcessorDescriptor.create(descriptor.className).setUserPayload(toTez(descriptor.userPayload))

  def fromTez(tez: ProcessorDescriptor): mr3.api.worker.ProcessorDescriptor =
    new mr3.api.worker.ProcessorDescriptor(tez.getClassName, fromTez(tez.getUserPayload))

  /**
   * Each of the four mr3 movement types maps to the Tez enum value of the same meaning; fromTez
   * below is its inverse.
   */
  private def toTez(movement: EdgeMovementType): EdgeProperty.DataMovementType = {
    movement match {
      case EdgeMovementOneToOne => EdgeProperty.DataMovementType.ONE_TO_ONE
      case EdgeMovementBroadcast => EdgeProperty.DataMovementType.BROADCAST
      case EdgeMovementScatterGather => EdgeProperty.DataMovementType.SCATTER_GATHER
      case EdgeMovementCustom => EdgeProperty.DataMovementType.CUSTOM
    }
  }

  /**
   * A missing edge manager descriptor becomes null for Tez. The data source type is always
   * PERSISTED and the scheduling type always SEQUENTIAL, whatever the mr3 property holds, because
   * the mr3 property carries neither field.
   */
  def toTez(property: mr3.api.dag.EdgeProperty): EdgeProperty =
    EdgeProperty.create(
      property.edgeManagerPluginDescriptor.map(toTez).orNull,
      toTez(property.dataMovementType),
      EdgeProperty.DataSourceType.PERSISTED,
      EdgeProperty.SchedulingType.SEQUENTIAL,
      toTez(property.srcLogicalOutputDescriptor),
      toTez(property.destLogicalInputDescriptor)
    )

  /**
   * Only these four Tez movement types are matched, and any other value raises a MatchError.
   */
  private def fromTez(tez: EdgeProperty.DataMovementType): EdgeMovementType =
    tez match {
      case EdgeProperty.DataMovementType.ONE_TO_ONE => EdgeMovementOneToOne
      case EdgeProperty.DataMovementType.BROADCAST => EdgeMovementBroadcast
      case EdgeProperty.DataMovementType.SCATTER_GATHER => EdgeMovementScatterGather
      case EdgeProperty.DataMovementType.CUSTOM => EdgeMovementCustom
    } 

  /**
   * Tez data source and scheduling types are dropped. A null edge manager descriptor becomes None.
   */
  def fromTez(tez: EdgeProperty): mr3.api.dag.EdgeProperty =
    mr3.api.dag.EdgeProperty(
      fromTez(tez.getDataMovementType),
      fromTez(tez.getEdgeSource),
      fromTez(tez.getEdgeDestination),
      Option(tez.getEdgeManagerDescriptor).map(fromTez)
    )

  /**
   * An affinitized task takes precedence: when it is set, the hosts and racks are ignored and the
   * hint names only the vertex and task index.
   */
  def fromTez(tez: org.apache.tez.dag.api.TaskLocationHint): TaskLocationHint = {
    Option(tez.getAffinitizedTask).map(affinity =>
      TaskLocationHintTask(affinity.getVertexName, affinity.getTaskIndex)).getOrElse {
      // Null host or rack sets become empty sequences, so a Tez hint with neither set becomes a
      // host/rack hint with two empty lists.
      val hosts =
        Option(tez.getHosts).map(set => TaskLocationHint.convertHosts(set.asScala.toSeq)).getOrElse(Seq.empty)
      val racks = Option(tez.getRacks).map(set => set.asScala.toSeq).getOrElse(Seq.empty)
      TaskLocationHintHostRack(hosts, racks)
    }
  }

  /**
   * A null list of task hints becomes an empty array; otherwise each hint is converted in list
   * order, so array index i holds the hint for the i-th list entry.
   */
  def fromTez(tez: org.apache.tez.dag.api.VertexLocationHint): VertexLocationHint = {
    VertexLocationHint(
      Option(tez.getTaskLocationHints).map(list => list.asScala.map(fromTez).toArray).getOrElse(Array.empty))
  }

  def fromTez(tez: VertexManagerPluginContext.TaskWithLocationHint): TaskWithLocationHint = {
    // A null location hint becomes None while the task index is kept.
    TaskWithLocationHint(tez.getTaskIndex, Option(tez.getTaskLocationHint).map(fromTez))
  }

  /**
   * This mirrors the TaskWithLocationHint conversion, so a schedule request turns into the same
   * mr3 shape.
   */
  def fromTez(tez: ScheduleTaskRequest): TaskWithLocationHint = {
    TaskWithLocationHint(tez.getTaskIndex, Option(tez.getTaskLocationHint).map(fromTez))
  }

  /**
   * The seven Tez vertex states map one to one onto the mr3 updates, and toTez below maps them
   * back.
   */
  def fromTez(tez: VertexState): VertexStateUpdate = {
    tez match {
      case VertexState.INITIALIZING => VertexStateUpdateInitializing
      case VertexState.CONFIGURED => VertexStateUpdateConfigured
      case VertexState.PARALLELISM_UPDATED => VertexStateUpdateParallelismUpdated
      case VertexState.RUNNING => VertexStateUpdateRunning
      case VertexState.SUCCEEDED => VertexStateUpdateSucceeded
      case VertexState.FAILED => VertexStateUpdateFailed
      case VertexState.KILLED => VertexStateUpdateKilled
    }
  }

  def toTez(update: VertexStateUpdate): VertexState = {
    update match {
      case VertexStateUpdateInitializing => VertexState.INITIALIZING
      case VertexStateUpdateConfigured => VertexState.CONFIGURED
      case VertexStateUpdateParallelismUpdated => VertexState.PARALLELISM_UPDATED
      case VertexStateUpdateRunning => VertexState.RUNNING
      case VertexStateUpdateSucceeded => VertexState.SUCCEEDED
      case VertexStateUpdateFailed => VertexState.FAILED
      case VertexStateUpdateKilled => VertexState.KILLED
    }
  }

  /**
   * A transition event becomes a plain Tez VertexStateUpdate for its converted state. A
   * parallelism event passes both the new parallelism and the old parallelism to the Tez
   * constructor, in that order.
   */
  def toTez(event: VertexStateUpdateEvent): org.apache.tez.dag.api.event.VertexStateUpdate = {
    event match {
      case transition: VertexStateUpdateTransitionEvent =>
        new org.apache.tez.dag.api.event.VertexStateUpdate(transition.vertexName, toTez(transition.update))
      case parallelismUpdated: VertexStateUpdateParallelismUpdatedEvent =>
        new org.apache.tez.dag.api.event.VertexStateUpdateParallelismUpdated(parallelismUpdated.vertexName,
          parallelismUpdated.parallelism, parallelismUpdated.oldParallelism)
    }
  }

  def fromTez(tez: org.apache.tez.runtime.api.InputSpecUpdate): InputSpecUpdate = {
    // When one spec covers all work units, the count read for unit 0 serves as the shared count.
    // Otherwise each boxed Integer is unboxed in order; for example, per-task counts 3 and 5
    // become Array(3, 5).
    if (tez.isForAllWorkUnits) InputSpecUpdateCommonToAllTasks(tez.getNumPhysicalInputsForWorkUnit(0))
    else InputSpecUpdateForIndividualTasks(tez.getAllNumPhysicalInputs.asScala.map(value => value.intValue).toArray)
  }
}
