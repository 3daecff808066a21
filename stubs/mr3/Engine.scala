// Stand-in for the engine's own classes that the runtime names: container ids, DAG events and the worker's settings.
package mr3 {
  package container {
    object ContainerID { val prefixInContainerWorkerEnv = "container_" }
  }

  package dag {
    trait TaskAttemptUserCodeEvent extends api.UserCodeEvent
    case class TaskAttemptEventInputReadError(inputName: String, destInputIndex: Int, version: Int, diagnostics: String) extends TaskAttemptUserCodeEvent
  }

  package worker {
    object ContainerWorker {
      val LOG = api.common.Logger(org.slf4j.LoggerFactory.getLogger("ContainerWorker"))
      val containerUseDaemonShuffleHandler = "MR3_USE_DAEMON_SHUFFLE_HANDLER"
      val containerDaemonShufflePort = "MR3_DAEMON_SHUFFLE_PORT"
      val containerDaemonShuffleServiceId = "MR3_DAEMON_SHUFFLE_SERVICE_ID"
    }
  }
}
