/*
 * Publishes snapshots on a background worker and keeps at most one waiting, so a fast producer
 * overwrites rather than queues. submit hands a snapshot over and starts the worker only when none
 * is running. run drains pending until it is empty and records the longest publish. closeAndJoin
 * drops the waiting snapshot and waits for the worker to end. The first publish or executor error
 * is kept and thrown by later submit and closeAndJoin calls.
 */
package com.valsaza.webrtc.recording;

import java.io.IOException;
import java.util.concurrent.Executor;

/**
 * Off-thread group writes with at most one pending snapshot and one publisher.
 */
class GroupCheckpointWriter {
  static final int MAX_SNAPSHOT_BYTES = 272 * 1024;
  static final int RESERVED_BYTES = 5 * MAX_SNAPSHOT_BYTES;

  public interface Snapshot {
    int bytes();
    void publish() throws IOException;
  }

  private final Executor executor;
  private Snapshot pending;
  private boolean running;
  private boolean closed;
  private IOException failure;
  private long maximumNanos;

  public GroupCheckpointWriter() {
    this(task -> new Thread(task, "group-checkpoint").start());
  }

  public GroupCheckpointWriter(Executor executor) {
    this.executor = executor;
  }

  /**
   * The executor is called while holding the monitor; if it rejects, the snapshot is dropped and
   * the stored failure makes every later submit throw.
   */
  public synchronized void submit(Snapshot snapshot) throws IOException {
    if (closed) throw new IOException("checkpoint_closed");
    if (snapshot.bytes() > MAX_SNAPSHOT_BYTES) {
      throw new IOException("checkpoint_snapshot_limit");
    }
    if (failure != null) throw failure;

    // Only the newest snapshot is kept; an unpublished older one is replaced.
    pending = snapshot;
    if (!running) {
      running = true;
      try {
        executor.execute(this::run);
      } catch (RuntimeException rejected) {
        running = false;
        pending = null;
        failure = new IOException("checkpoint_executor_failed", rejected);
        notifyAll();
        throw failure;
      }
    }
  }

  /**
   * publish runs outside the lock so that submit can replace pending meanwhile. After a failure
   * pending is cleared and submit throws, so the next pass finds nothing and the worker ends.
   */
  private void run() {
    while (true) {
      final Snapshot snapshot;
      synchronized (this) {
        snapshot = pending;
        pending = null;
        if (snapshot == null) {
          running = false;
          notifyAll();
          return;
        }
      }
      final long started = System.nanoTime();
      try {
        snapshot.publish();
      } catch (IOException | RuntimeException ioFailure) {
        synchronized (this) {
          failure = new IOException("checkpoint_io_failed", ioFailure);
          pending = null;
        }
      } finally {
        synchronized (this) {
          maximumNanos = Math.max(maximumNanos, System.nanoTime() - started);
        }
      }
    }
  }

  public synchronized IOException failure() {
    return failure;
  }

  public synchronized long maximumMillis() {
    // Integer division truncates, so 2,999,999 ns reports as 2 ms.
    return maximumNanos / 1_000_000L;
  }

  /**
   * The worker's notifyAll on exit ends the wait. An interrupt does not abandon the join; it is
   * restored once the worker is done.
   */
  public synchronized void closeAndJoin() throws IOException {
    closed = true;
    pending = null;
    boolean interrupted = false;
    while (running) {
      try {
        wait();
      } catch (InterruptedException ignored) {
        interrupted = true;
      }
    }
    if (interrupted) Thread.currentThread().interrupt();
    if (failure != null) throw failure;
  }
}
