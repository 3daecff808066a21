// Stand-in for the engine's variant of the Tez API: the events that the engine sends a daemon task's processor.
package org.apache.tez.runtime.api.events

import mr3.api.EventToProcessor
import org.apache.tez.runtime.api.Event

class TaskAttemptStopRequestEvent private () extends Event with EventToProcessor
object TaskAttemptStopRequestEvent { val INSTANCE = new TaskAttemptStopRequestEvent }

case class TaskAttemptDAGJoiningEvent(dagIdId: Int) extends Event with EventToProcessor
case class TaskAttemptDAGLeavingEvent(dagIdId: Int) extends Event with EventToProcessor
