package app.tasks;

import java.util.concurrent.ExecutorService;

/** What all audio track releases share: the lock, the count of pending releases and their executor. */
public final class AudioSink {
    /**
     * One lock for every track, because the count and the executor are shared by all of them.
     */
    public static final Object releaseLock = new Object();
    public static int pendingReleases;
    public static ExecutorService releaseExecutor;

    private AudioSink() {}
}
