package prirono.util;

import prirono.MediaStream;

/* Closes the stream it is made for when run (as one of the stream's shutdown hooks). */
public class StreamCloseTask implements Runnable {
  private final MediaStream stream;

  StreamCloseTask(MediaStream stream) {
    this.stream = stream;
  }

  @Override
  public void run() {
    stream.close();
  }
}
