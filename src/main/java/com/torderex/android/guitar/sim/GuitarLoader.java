/*
 * Base class for loaders that load guitar data and report progress to an optional listener.
 * GuitarPlayerImpl sets the listener before calling load, runs load on a worker thread, and sizes
 * its progress bar from getMaxProgress.
 */
package com.torderex.android.guitar.sim;

public abstract class GuitarLoader {
    /**
     * This is an inner rather than static class, so creating one needs an enclosing GuitarLoader
     * instance.
     */
    public class GuitarLoaderException extends Exception {
		private static final long serialVersionUID = 1L;
		public GuitarLoaderException() {
            super();
        }
        public GuitarLoaderException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }
        public GuitarLoaderException(String detailMessage) {
            super(detailMessage);
        }
        public GuitarLoaderException(Throwable throwable) {
            super(throwable);
        }
    }

    public interface ProgressListener {
        void progress(int progress);
        void complete(boolean success);
    }

    /**
     * Null until setProgressListener is called.
     */
    protected ProgressListener progressListener;

    public void setProgressListener(ProgressListener pl) {
        progressListener = pl;
    }

    public abstract void release();
    public abstract int getMaxProgress();
    public abstract void load() throws GuitarLoaderException;
}
