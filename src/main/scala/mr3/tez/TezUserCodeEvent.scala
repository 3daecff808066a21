/*
 * Converts Tez runtime events and task-attempt events to and from MessageAPI protobuf messages,
 * with one encode/decode pair per event type. Encoding copies each payload into a ByteString.
 * Decoding wraps the message bytes as a read-only ByteBuffer and rebuilds the event through its
 * factory, passing vertex and input names through Utils.intern on the way. Each pair carries only
 * the fields its message defines, so some event fields do not survive a round trip.
 */
package mr3.tez

import com.google.protobuf.ByteString
import mr3.MessageAPI
import mr3.common.Utils
import mr3.dag.TaskAttemptEventInputReadError
import org.apache.tez.runtime.api.events._

object TezUserCodeEvent {

  def encode(event: InputDataInformationEvent): MessageAPI.InputDataInformationEventProto = {
    // A missing payload fails here with an IllegalArgumentException that names the event, rather
    // than with a NullPointerException from ByteString.copyFrom below.
    require(event.getUserPayload != null, s"InputDataInformationEvent has no payload: $event")
    MessageAPI.InputDataInformationEventProto.newBuilder()
      .setSourceIndex(event.getSourceIndex)
      .setTargetIndex(event.getTargetIndex)
      .setUserPayload(ByteString.copyFrom(event.getUserPayload))
      .build()
  }

  def decode(proto: MessageAPI.InputDataInformationEventProto): InputDataInformationEvent = {
    val event = InputDataInformationEvent.createWithSerializedPayload(proto.getSourceIndex, proto.getUserPayload.asReadOnlyByteBuffer())
    // createWithSerializedPayload takes no target index, so it is set after creation; e.g. a
    // message with source 3 and target 7 yields an event with source 3 and target 7.
    event.setTargetIndex(proto.getTargetIndex)
    event
  }

  def encode(event: InputInitializerEvent): MessageAPI.InputInitializerEventProto = {
    MessageAPI.InputInitializerEventProto.newBuilder()
      .setTargetVertexName(event.getTargetVertexName)
      .setTargetInputName(event.getTargetInputName)
      .setEventPayload(ByteString.copyFrom(event.getUserPayload))
      .setSourceVertexName(event.getSourceVertexName)
      .build()
  }

  def decode(proto: MessageAPI.InputInitializerEventProto): InputInitializerEvent = {
    val event = InputInitializerEvent.create(
      Utils.intern(proto.getTargetVertexName), Utils.intern(proto.getTargetInputName), proto.getEventPayload.asReadOnlyByteBuffer())
    // InputInitializerEvent.create takes no source vertex name, so it is set afterwards; names are
    // interned only on decode, while encode sends them as they are.
    event.setSourceVertexName(Utils.intern(proto.getSourceVertexName))
    event
  }

  def encode(event: VertexManagerEvent): MessageAPI.VertexManagerUserCodeEventProto = {
    MessageAPI.VertexManagerUserCodeEventProto.newBuilder()
      .setTargetVertexName(event.getTargetVertexName)
      .setUserPayload(ByteString.copyFrom(event.getUserPayload))
      .build()
  }

  def decode(proto: MessageAPI.VertexManagerUserCodeEventProto): VertexManagerEvent = {
    VertexManagerEvent.create(Utils.intern(proto.getTargetVertexName), proto.getUserPayload.asReadOnlyByteBuffer())
  }

  def encode(event: DataMovementEvent): MessageAPI.DataMovementEventProto = {
    MessageAPI.DataMovementEventProto.newBuilder()
      .setUserPayload(ByteString.copyFrom(event.getUserPayload))
      .setVersion(event.getVersion)
      .build()
  }

  def decode(proto: MessageAPI.DataMovementEventProto): DataMovementEvent = {
    // The message holds only the version and payload, so both source and target indices come back
    // as -1; e.g. an event encoded with indices 2 and 5 decodes with -1 and -1.
    DataMovementEvent.create(-1, -1, proto.getVersion, proto.getUserPayload.asReadOnlyByteBuffer())
  }

  def encode(event: CustomProcessorEvent): MessageAPI.CustomProcessorEventProto = {
    MessageAPI.CustomProcessorEventProto.newBuilder()
      .setPayload(ByteString.copyFrom(event.getPayload))
      .setVersion(event.getVersion)
      .build()
  }

  def decode(proto: MessageAPI.CustomProcessorEventProto): CustomProcessorEvent = {
    CustomProcessorEvent.create(proto.getPayload.asReadOnlyByteBuffer(), proto.getVersion)
  }

  /**
   * InputFailedEvent has no payload here, so only the target index and version are sent.
   */
  def encode(event: InputFailedEvent): MessageAPI.InputFailedEventProto = {
    MessageAPI.InputFailedEventProto.newBuilder()
      .setTargetIndex(event.getTargetIndex)
      .setVersion(event.getVersion)
      .build()
  }

  def decode(proto: MessageAPI.InputFailedEventProto): InputFailedEvent = {
    InputFailedEvent.create(proto.getTargetIndex, proto.getVersion)
  }

  def encode(event: TaskAttemptEventInputReadError): MessageAPI.TaskAttemptEventInputReadErrorProto = {
    MessageAPI.TaskAttemptEventInputReadErrorProto.newBuilder()
      .setInputName(event.inputName)
      .setDestInputIndex(event.destInputIndex)
      .setVersion(event.version)
      .setDiagnostics(event.diagnostics)
      .build()
  }

  /**
   * Unlike the Tez event decoders above, these strings are passed straight through without
   * Utils.intern.
   */
  def decode(proto: MessageAPI.TaskAttemptEventInputReadErrorProto): TaskAttemptEventInputReadError = {
    new TaskAttemptEventInputReadError(
      proto.getInputName,
      proto.getDestInputIndex, 
      proto.getVersion, 
      proto.getDiagnostics
    )
  }

  /**
   * The DAG joining and leaving events carry only dagIdId, so their messages hold that one field.
   */
  def encode(event: TaskAttemptDAGJoiningEvent): MessageAPI.TaskAttemptDAGJoiningEventProto = {
    MessageAPI.TaskAttemptDAGJoiningEventProto.newBuilder()
      .setDagIdId(event.dagIdId)
      .build()
  }

  def decode(proto: MessageAPI.TaskAttemptDAGJoiningEventProto): TaskAttemptDAGJoiningEvent = {
    new TaskAttemptDAGJoiningEvent(proto.getDagIdId)
  }

  def encode(event: TaskAttemptDAGLeavingEvent): MessageAPI.TaskAttemptDAGLeavingEventProto = {
    MessageAPI.TaskAttemptDAGLeavingEventProto.newBuilder()
      .setDagIdId(event.dagIdId)
      .build()
  }

  def decode(proto: MessageAPI.TaskAttemptDAGLeavingEventProto): TaskAttemptDAGLeavingEvent = {
    new TaskAttemptDAGLeavingEvent(proto.getDagIdId)
  }

}
