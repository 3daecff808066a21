/*
 * Meets the daemon vertex manager plugin interface while doing nothing: the context is discarded
 * and no state is kept.
 */
package mr3.tez.shufflehandler;

import mr3.api.EventToVertexManager;
import mr3.api.dag.DaemonVertexManagerPlugin;
import mr3.api.dag.DaemonVertexManagerPluginContext;

public class ShuffleHandlerDaemonVertexManagerPlugin implements DaemonVertexManagerPlugin {
  public ShuffleHandlerDaemonVertexManagerPlugin(final DaemonVertexManagerPluginContext context) {
  }

  @Override
  public void initialize() throws Exception {
  }

  /**
   * Every event is dropped without any effect.
   */
  @Override
  public void handleEvent(final EventToVertexManager vmEvent) throws Exception {
  }
}
