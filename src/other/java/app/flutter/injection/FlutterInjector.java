/*
 * Holds one process-wide set of Flutter engine dependencies: a loader, optional settings, a JNI
 * factory and an executor. getInstance creates the set on first use through Builder, whose
 * fillDefaults supplies each dependency left null. Settings gets no default, so it can stay null.
 */
package app.flutter.injection;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import loader.Loader;
import settings.Settings;

import io.flutter.embedding.engine.FlutterJNI;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class FlutterInjector {
    private static FlutterInjector instance;
    private static boolean initialized;
    private Loader loader;
    private Settings settings;
    private FlutterJNI.Factory jni;
    private ExecutorService executor;

    public static FlutterInjector getInstance() {
        initialized = true;
        if (instance == null) {
            instance = new Builder().build();
        }
        return instance;
    }

    private FlutterInjector(@NonNull Loader loader,
                            @Nullable Settings settings,
                            @NonNull FlutterJNI.Factory jni,
                            @NonNull ExecutorService executor) {
        this.loader = loader;
        this.settings = settings;
        this.jni = jni;
        this.executor = executor;
    }

    @Nullable
    public Settings getSettings() {
        return settings;
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    @NonNull
    public Loader getLoader() {
        return loader;
    }

    @NonNull
    public FlutterJNI.Factory getJni() {
        return jni;
    }

    public static final class Builder {
        private Loader loader;
        private Settings settings;
        private FlutterJNI.Factory jni;
        private ExecutorService executor;

        /**
         * Order matters: the loader is built from the JNI instance and the executor, so those two
         * are filled first.
         */
        private void fillDefaults() {
            if (jni == null) {
                jni = new FlutterJNI.Factory();
            }
            if (executor == null) {
                // A cached pool creates threads on demand and reuses idle ones, with no fixed
                // upper limit.
                executor = Executors.newCachedThreadPool(new WorkerThreadFactory());
            }
            if (loader == null) {
                loader = new Loader(jni.provideFlutterJNI(), executor);
            }
        }

        public FlutterInjector build() {
            fillDefaults();

            FlutterInjector instance =
                    new FlutterInjector(loader, settings, jni, executor);
            return instance;
        }

        /**
         * Thread factory that spawns threads with a common name followed by an increasing number.
         */
        private class WorkerThreadFactory implements ThreadFactory {
            /**
             * Gives the threads the names flutter-worker-0, flutter-worker-1 and so on, in
             * creation order.
             */
            private int threadCount = 0;

            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable);
                thread.setName("flutter-worker-" + this.threadCount++);
                return thread;
            }
        }
    }
}
