// Stand-in for the engine's variant of Apache Tez's ExecutionContextImpl, which replaces it: it also
// names the physical host (null when unknown) and the container.
package org.apache.tez.runtime.api.impl

import org.apache.tez.runtime.api.ExecutionContext

class ExecutionContextImpl(hostName: String, val physicalHostName: String, val containerId: String) extends ExecutionContext {
  override def getHostName(): String = hostName
}
