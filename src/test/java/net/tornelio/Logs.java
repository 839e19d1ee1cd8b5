package net.tornelio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/** Collects what the node logs, and waits for what a test expects of the running node. */
final class Logs {

  /**
   * Held here so the loggers keep their level and handler: the LogManager holds loggers only
   * weakly, and a collected logger would lose both.
   */
  private static final List<Logger> loggers = new ArrayList<>();

  private Logs() {
  }

  /** From now on, the messages a class logs down to FINER. */
  static List<String> of(Class<?> source) {
    // The node's threads add to this list while the test reads it, so it is synchronized; readers
    // that iterate must also lock it.
    List<String> messages = Collections.synchronizedList(new ArrayList<>());
    // The name is the class's toString, with its "class " prefix, so only records logged under
    // exactly that name are caught.
    Logger logger = Logger.getLogger(source.toString());
    logger.setLevel(Level.FINER);
    logger.addHandler(new Handler() {
      @Override
      public void publish(LogRecord record) {
        messages.add(record.getMessage());
      }

      @Override
      public void flush() {
      }

      @Override
      public void close() {
      }
    });
    loggers.add(logger);
    return messages;
  }

  static boolean contains(List<String> messages, String text) {
    // Streaming a synchronized list is not atomic, so the list's own lock is held for the whole
    // look.
    synchronized (messages) {
      return messages.stream().anyMatch(m -> m.contains(text));
    }
  }

  static void await(String what, BooleanSupplier condition) throws InterruptedException {
    // Checks every 50 ms, for up to 15 s.
    long end = System.nanoTime() + 15_000_000_000L;
    while (!holds(condition)) {
      if (System.nanoTime() > end) {
        throw new AssertionError("Timed out waiting until " + what);
      }
      Thread.sleep(50);
    }
  }

  /** The node changes its sets on its own threads: a look that meets a change is made again. */
  private static boolean holds(BooleanSupplier condition) {
    // A check that throws ConcurrentModificationException counts as not yet holding and is tried
    // again on the next poll.
    try {
      return condition.getAsBoolean();
    } catch (ConcurrentModificationException e) {
      return false;
    }
  }
}
