/*
 * Keeps one Observable per key, created on first request. Each post wraps the value in an Event
 * with a rising version number. fresh wraps each observer and records the version current when it
 * subscribed, then drops any event at or below that version, so the value LiveData replays to a
 * new observer is skipped.
 */
package com.pelnemex.common.event;

import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.HashMap;
import java.util.Map;

/**
 * A bus of named events over LiveData. An observer gets only the events posted after it
 * subscribed, on the main thread.
 */
public class LiveEventBus {
    private static final LiveEventBus INSTANCE = new LiveEventBus();
    private final Map<String, Observable<Object>> channels = new HashMap<>();

    public static LiveEventBus get() {
        return INSTANCE;
    }

    public Observable<Object> with(String key) {
        return with(key, Object.class);
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> Observable<T> with(String key, Class<T> type) {
        Observable<Object> channel = channels.get(key);
        if (channel == null) {
            channel = new Observable<>();
            channels.put(key, channel);
        }
        // Every type asked for under a key shares one channel, so a wrong type fails only when an
        // observer uses the value.
        return (Observable<T>) channel;
    }

    public static class Observable<T> {
        private final MutableLiveData<Event<T>> liveData = new MutableLiveData<>();
        private int version = 0;

        public void postValue(T value) {
            synchronized (this) {
                // LiveData.postValue hands the value to the main thread, and several posts before
                // it runs collapse into the last one.
                liveData.postValue(new Event<>(++version, value));
            }
        }

        public void setValue(T value) {
            // LiveData.setValue throws off the main thread, so such calls become a post.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                postValue(value);
                return;
            }
            synchronized (this) {
                liveData.setValue(new Event<>(++version, value));
            }
        }

        public void myObserve(@NonNull LifecycleOwner owner, @NonNull Observer<T> observer) {
            liveData.observe(owner, fresh(observer));
        }

        public void myObserveForever(@NonNull Observer<T> observer) {
            liveData.observeForever(fresh(observer));
        }

        private synchronized Observer<Event<T>> fresh(Observer<T> observer) {
            // The version is read under the same lock as the increments. Example: subscribing
            // after two posts gives since 2, so the replayed event 2 is dropped and event 3 is
            // delivered.
            final int since = version;
            return event -> {
                if (event != null && event.version > since) observer.onChanged(event.value);
            };
        }
    }

    private static class Event<T> {
        final int version;
        final T value;

        Event(int version, T value) {
            this.version = version;
            this.value = value;
        }
    }
}
