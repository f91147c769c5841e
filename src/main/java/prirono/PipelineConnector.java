/*
 * When run, checks the sampled piper: if it is not done, logs, reports the failure on the
 * connection and closes any result already set; otherwise the pipeline becomes the connection's
 * result and the connection is forwarded to it.
 */
package prirono;

/**
 * Finishes a connection once its pipeline is ready.
 */
public class PipelineConnector implements Runnable {

  final Connection2 connection;
  private final prirono.syncexec2.SampledComponent piper;
  private final PacketBase pipeline;


  @Override
  public void run() {
    if(!piper.isDone()) {
      Logger.logLevel("Failed connect to " + Connection2.getOwnerOf(connection) + ": piper shut down " + piper.getStatusName(), 15, "socksys");
      connection
        .reportFailure(piper, "pipeliner");
      // The null check skips closing when no result has been set.
      if(Connection2.getResultOf(connection) != null) {
        Connection2.getResultOf(connection).close();
      }
    } else {
      Connection2.setResult(connection, pipeline);
      Connection2.forwardTo(connection, pipeline);
    }
  }


  PipelineConnector(
    Connection2 connection, prirono.syncexec2.SampledComponent piper, PacketBase pipeline) {
    this.connection = connection;
    this.piper = piper;
    this.pipeline = pipeline;
  }
}
