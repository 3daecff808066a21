// Stand-in for the engine's variant of Apache Tez's TaskContext interface, which replaces it: the
// engine's members are added, and getContainerConfiguration, which the runtime does not implement,
// keeps a default (a fresh Hadoop configuration) for Tez's TezUtils.createConfFromBaseConfAndPayload.
package org.apache.tez.runtime.api

import java.nio.ByteBuffer
import java.util.concurrent.ExecutorService

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.yarn.api.records.ApplicationId
import org.apache.tez.common.counters.TezCounters
import org.apache.tez.dag.api.UserPayload

/**
 * Declares what a running task can ask of its runtime: its identity (application, DAG, vertex,
 * task index and attempt), counters, payload and work directories, event and failure reporting,
 * service metadata, memory requests, and hooks run when a DAG shuts down.
 */
trait TaskContext {
  def getApplicationId(): ApplicationId
  def getDAGAttemptNumber(): Int
  def getTaskIndex(): Int
  def getTaskAttemptNumber(): Int
  def getContainerConfiguration(): Configuration = new Configuration()
  def getDAGName(): String
  def getTaskVertexName(): String
  def getTaskVertexIndex(): Int
  def getDagIdentifier(): Int
  def getCounters(): TezCounters
  def sendEvents(events: java.util.List[Event]): Unit
  def getUserPayload(): UserPayload
  def getWorkDirs(): Array[String]
  def getUniqueIdentifier(): String
  def getObjectRegistry(): ObjectRegistry
  def notifyProgress(): Unit
  def fatalError(exception: Throwable, message: String): Unit
  def reportFailure(taskFailureType: TaskFailureType, exception: Throwable, message: String): Unit
  def killSelf(exception: Throwable, message: String): Unit
  def getServiceConsumerMetaData(serviceName: String): ByteBuffer
  def getServiceProviderMetaData(serviceName: String): ByteBuffer
  def requestInitialMemory(size: Long, callback: MemoryUpdateCallback): Unit
  def getTotalMemoryAvailableToTask(): Long
  def getVertexParallelism(): Int
  def getExecutionContext(): ExecutionContext
  def createTezFrameworkExecutorService(parallelism: Int, threadNameFormat: String): ExecutorService
  def getEstimateNumExecutors(): Int
  def setServiceProviderMetaData(serviceName: String, metaData: ByteBuffer): Unit
  def appendServiceProviderMetaData(serviceName: String, metaData: ByteBuffer): Int
  def consumeServiceProviderMetaData(serviceName: String): Int
  def setDagShutdownHook(dagIdId: Int, hook: Runnable, vertexHook: TaskContext.VertexShutdown): Unit
  def sendUserCodeEvent(userCodeEvent: mr3.dag.TaskAttemptUserCodeEvent): Unit
}

object TaskContext {
  trait VertexShutdown { def run(vertexIdId: Int): Unit }
}
