package mr3.tez.shufflehandler

import java.util.concurrent.CountDownLatch

import mr3.tez.TaskContext
import org.apache.hadoop.mapred.ShuffleHandler
import org.apache.tez.common.TezUtils
import org.apache.tez.runtime.api._
import org.apache.tez.runtime.api.events.TaskAttemptStopRequestEvent

import scala.collection.JavaConverters._

/**
 * The processor of the daemon vertex: runs Hadoop's shuffle service inside the worker, with the conf
 * from its payload and on the daemon shuffle port, until the stop request arrives.
 */
class ShuffleHandlerDaemonProcessor(context: ProcessorContext) extends AbstractLogicalIOProcessor(context) {
  private[this] val stopRequested = new CountDownLatch(1)

  override def initialize(): Unit = {}

  override def run(inputs: java.util.Map[String, LogicalInput], outputs: java.util.Map[String, LogicalOutput]): Unit = {
    val conf = TezUtils.createConfFromUserPayload(getContext.getUserPayload)
    conf.setInt(ShuffleHandler.SHUFFLE_PORT_CONFIG_KEY, getContext.asInstanceOf[TaskContext].getDaemonShuffleHandlerUsePort()._2)
    val shuffleHandler = new ShuffleHandler
    shuffleHandler.init(conf)
    shuffleHandler.start()
    try stopRequested.await() finally shuffleHandler.stop()
  }

  override def handleEvents(events: java.util.List[Event]): Unit =
    if (events.asScala.exists(_.isInstanceOf[TaskAttemptStopRequestEvent])) stopRequested.countDown()

  override def close(): Unit = {}
}
