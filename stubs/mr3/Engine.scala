// Stand-in for the engine's own classes that the runtime names: container ids, DAG events and the worker's settings,
// and the worker's running of a task.
package mr3 {
  package container {
    object ContainerID { val prefixInContainerWorkerEnv = "container_" }
  }

  package dag {
    trait TaskAttemptUserCodeEvent extends api.UserCodeEvent
    case class TaskAttemptEventInputReadError(inputName: String, destInputIndex: Int, version: Int, diagnostics: String) extends TaskAttemptUserCodeEvent
  }

  package worker {
    import mr3.api.worker.{RuntimeEnv, RuntimeTaskContext}

    object ContainerWorker {
      val LOG = api.common.Logger(org.slf4j.LoggerFactory.getLogger("ContainerWorker"))
      val containerUseDaemonShuffleHandler = "MR3_USE_DAEMON_SHUFFLE_HANDLER"
      val containerDaemonShufflePort = "MR3_DAEMON_SHUFFLE_PORT"
      val containerDaemonShuffleServiceId = "MR3_DAEMON_SHUFFLE_SERVICE_ID"

      /** Runs a task in the engine's order; each input gets the events routed to it before the processor runs. */
      def runTask(env: RuntimeEnv, c: RuntimeTaskContext, events: List[api.UserCodeEvent]): Unit = {
        val n = new org.apache.tez.common.counters.TezCounters
        val inputs = c.taskSpec.inputSpecs.map(s => s.sourceVertexName ->
          env.getLogicalInput(c, n, s, 0, new api.common.LogicalInputSourceMetaData(s.sourceVertexName))).toMap
        val outputs = c.taskSpec.outputSpecs.map(s => s.destinationVertexName ->
          env.getLogicalOutput(c, n, s, 0, new api.common.LogicalOutputSourceMetaData(s.destinationVertexName))).toMap
        val proc = env.getProcessor(c, n)
        proc.initialize(); inputs.values.foreach(_.initialize()); outputs.values.foreach(_.initialize())
        c.runtimeTaskEnv.initialize()
        outputs.values.foreach(_.start()); inputs.values.foreach { i => i.start(); i.handleEvents(events) }
        proc.run(inputs, Map.empty, outputs)
        inputs.values.foreach(_.close()); outputs.values.foreach(_.close()); proc.close(); c.runtimeTaskEnv.close()
      }
    }
  }
}
