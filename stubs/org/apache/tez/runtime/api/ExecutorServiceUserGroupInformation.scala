// Stand-in for the engine's variant of the Tez API: an executor paired with the user that its tasks run as.
package org.apache.tez.runtime.api

import java.util.concurrent.ExecutorService

import org.apache.hadoop.security.UserGroupInformation

class ExecutorServiceUserGroupInformation(val executorService: ExecutorService, val ugi: UserGroupInformation)
