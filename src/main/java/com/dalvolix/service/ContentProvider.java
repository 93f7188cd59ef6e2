/*
 * Base for content sources: subclasses implement lookup, open, save and removal keyed by opaque
 * cookies, while this class owns a one-shot close. close moves an atomic state from 0 to 1 so that
 * onClose and listener disposal run at most once, and isShutdown reports that state.
 */
package com.dalvolix.service;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * provide access to the content.
 */
public abstract class ContentProvider {

    /**
     * Raw set cast to Disposable in close, so every element must implement Disposable; access
     * synchronizes on the set itself.
     */
    private final Set listeners = new HashSet();

    /**
     * 0 while open, 1 once close has begun.
     */
    private final AtomicInteger state = new AtomicInteger(0);

    /**
     * Arguments arrive as id, uri, category, name and are reordered for the ContentInfo
     * constructor.
     */
    protected final ContentInfo newInfo(String id, String uri, String category, String name) {
        return new ContentInfo(id, name, category, uri);
    }

    public abstract void prepare();

    public abstract List findAll(String category);

    public abstract void attach(Object cookie, ContentStatus status);

    public abstract ContentInfo getInfo(Object cookie);

    public abstract Connection open(Object cookie) throws MissingContentException, CorruptContentException, IOException;

    public abstract void save(Object cookie, File file);

    public abstract void remove(Object cookie);
    
    public abstract void release(Object cookie);

    public abstract boolean exists(Object cookie);

    public abstract boolean isAvailable(Object cookie);

    public abstract boolean isValid(Object cookie);

    public abstract File getFile(Object cookie);

    public abstract File getCache(Object cookie);

    public abstract void addItem(ContentInfo info);

    public abstract void addContentListener(ContentListener listener);

    protected final void close() {
        // getAndSet lets exactly one caller, even across threads, see 0 and run onClose and
        // disposal; later calls do nothing.
        if (state.getAndSet(1) == 0) {
            onClose();
            synchronized (listeners) {
                for (Disposable listener : (Set<Disposable>) listeners) {
                    listener.dispose();
                }
                listeners.clear();
            }
        }
    }

    protected abstract void onClose();

    /**
     * Becomes true as soon as close starts, even while onClose is still running.
     */
    public final boolean isShutdown() {
        return state.get() == 1;
    }

}
