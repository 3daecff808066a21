// Stand-in for the engine's variant of Tez's MemoryDistributor: the task's heap, not the JVM's, is shared out.
package org.apache.tez.runtime.common.resources

import org.apache.hadoop.conf.Configuration

class TaskMemoryDistributor(numInputs: Int, numOutputs: Int, conf: Configuration, taskHeapMemoryBytes: Long)
  extends MemoryDistributor(numInputs, numOutputs, conf) {
  setJvmMemory(taskHeapMemoryBytes)
}
