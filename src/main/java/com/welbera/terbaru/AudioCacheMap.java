/*
 * Keeps per-track cache state (file path, cached flag, status and progress) keyed by track URI in
 * insertion order, and persists it to a tab-separated file in the app's files directory. Setters
 * create entries on demand through entry, while getters never add one and fall back to empty
 * values. Status listeners and delete callbacks are called outside the lock, so they do not hold
 * up other threads using the map. load and save check a Cancellable on each entry. save writes a
 * temporary file and then renames it over the old one.
 */
package com.welbera.terbaru;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: one {@link CacheItem} per track URI. Used from the main thread, AsyncTasks and
 * the saver's worker, so every method is synchronized.
 * <p/>
 * File format: UTF-8 text, one line per entry, {@code key TAB path TAB cached(0/1) TAB STATUS TAB
 * progress}.
 */
public class AudioCacheMap {

    /**
     * Told about each replaced cache file after its deletion was tried. success is false when
     * File.delete failed.
     */
    public interface DeleteCallback {
        void onDelete(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Volatile so a listener set on one thread is seen by the others without taking the lock. Each
     * use reads the field once into a local, so a concurrent reset to null cannot fall between the
     * check and the call.
     */
    public volatile AudioCacheControl.StatusListener statusListener;
    public volatile DeleteCallback deleteCallback;

    /**
     * Insertion order is what save writes and what load restores, so the file keeps keys in the
     * order they first appeared.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * The caller must hold the lock. A missing key gets a new CacheItem, so every setter creates
     * its entry as a side effect.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = entry(key);
            // Setting the same status twice notifies once, so listeners hear only real changes.
            if (item.status == status) {
                return;
            }
            item.status = status;
        }
        // The listener runs after the lock is released, so it may call back into the map without
        // holding other threads up.
        AudioCacheControl.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setFlag(String key, boolean cached) {
        entry(key).cached = cached;
    }

    public synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    /** An older, different path whose file exists is deleted and reported. */
    public void setPath(String key, String path) {
        String oldPath;
        synchronized (this) {
            CacheItem item = entry(key);
            oldPath = item.fileName;
            item.fileName = path;
        }
        // Setting a first path, or the same path again, deletes nothing. A recorded path whose
        // file is already gone is not reported. The file work happens outside the lock, and by
        // then the entry already points at the new path.
        if (oldPath != null && oldPath.length() > 0 && !oldPath.equals(path)) {
            File old = new File(oldPath);
            if (old.exists()) {
                boolean success = old.delete();
                DeleteCallback callback = deleteCallback;
                if (callback != null) {
                    callback.onDelete(key, oldPath, success);
                }
            }
        }
    }

    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        // An unknown key and a null path both give an empty string, so callers test the length
        // rather than null.
        return item == null || item.fileName == null ? "" : item.fileName;
    }

    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        // An unknown key reads as NONE without adding an entry.
        return item == null ? CacheItem.Status.NONE : item.status;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key gives CacheItem.empty() without adding an entry. Otherwise item.copy() is
        // returned rather than the stored instance.
        return item == null ? CacheItem.empty() : item.copy();
    }

    public synchronized boolean isInCache(String key) {
        CacheItem item = items.get(key);
        // Requires both the cached flag and a non-empty path. A status alone is not enough, and
        // the file's existence is not checked.
        return item != null && item.cached && item.fileName != null && item.fileName.length() > 0;
    }

    /** The map holds the key, whatever its state. */
    public synchronized boolean isDownloaded(String key) {
        // For example, after only setProgress(key, 0) this returns true while isInCache returns
        // false.
        return items.containsKey(key);
    }

    public String getDirectory() {
        // Depends on AudioApplication.getContext, so it only works after the Application's
        // onCreate. The folder is not created here.
        return new File(AudioApplication.getContext().getFilesDir(), "audio_cache").getPath();
    }

    public String getNewPath(String key) {
        // The millisecond prefix separates downloads of the same URL made at different times. The
        // rest is the file name URLUtil guesses from the URL.
        return getDirectory() + "/" + System.currentTimeMillis() + "-"
                + URLUtil.guessFileName(key, null, null);
    }

    /** Folds {@code other} into this map; field by field, what {@code other} has set wins. */
    public void merge(AudioCacheMap other) {
        // other's items are copied under other's lock first and then applied under this lock. The
        // two locks are never held together, so two maps merging into each other cannot deadlock.
        Map<String, CacheItem> copies = new LinkedHashMap<String, CacheItem>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
                copies.put(e.getKey(), e.getValue().copy());
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : copies.entrySet()) {
                CacheItem from = e.getValue();
                CacheItem to = entry(e.getKey());
                // The path and the cached flag move together, and only when the path is non-empty.
                // An entry in other that has only a status never clears a path here.
                if (from.fileName != null && from.fileName.length() > 0) {
                    to.fileName = from.fileName;
                    to.cached = from.cached;
                }
                // NONE and a progress of zero or less count as unset and keep this map's value.
                // For example, an incoming progress of 0 leaves an existing 40 unchanged.
                if (from.status != CacheItem.Status.NONE) {
                    to.status = from.status;
                }
                if (from.progress > 0) {
                    to.progress = from.progress;
                }
            }
        }
    }

    public void load(Context context, String fileName, Cancellable cancellable) throws IOException {
        File file = new File(context.getFilesDir(), fileName);
        // A missing file is reported as FileNotFoundException and leaves the map unchanged.
        if (!file.exists()) {
            throw new FileNotFoundException(file.getPath());
        }
        // Entries are parsed into a separate map and swapped in at the end. A malformed line or a
        // cancel therefore keeps the old contents, and readers never see a half-loaded map.
        Map<String, CacheItem> loaded = new LinkedHashMap<String, CacheItem>();
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                if (cancellable != null && cancellable.isCancelled()) {
                    // Cancelling returns early with the map untouched. The finally block still
                    // closes the reader.
                    return;
                }
                if (line.length() == 0) {
                    continue;
                }
                // The limit of -1 keeps trailing empty fields, so an empty path still yields five
                // fields. For example, "k\t\t0\tNONE\t0" splits into k, "", 0, NONE and 0.
                String[] fields = line.split("\t", -1);
                if (fields.length != 5) {
                    throw new IOException("Malformed cache entry: " + line);
                }
                CacheItem item = new CacheItem();
                item.fileName = fields[1];
                // Anything other than "1" reads as not cached.
                item.cached = "1".equals(fields[2]);
                try {
                    item.status = CacheItem.Status.valueOf(fields[3]);
                    item.progress = Integer.parseInt(fields[4]);
                } catch (IllegalArgumentException e) {
                    throw new IOException("Malformed cache entry: " + line, e);
                }
                // A repeated key takes its later line's values but keeps the position of its first
                // line.
                loaded.put(fields[0], item);
            }
        } finally {
            reader.close();
        }
        synchronized (this) {
            // Keys absent from the file are dropped.
            items.clear();
            items.putAll(loaded);
        }
    }

    public void save(Context context, String fileName, Cancellable cancellable) throws IOException {
        File file = new File(context.getFilesDir(), fileName);
        // Writing to a .tmp sibling and then renaming keeps the previous file intact if the write
        // fails or is cancelled.
        File temp = new File(context.getFilesDir(), fileName + ".tmp");
        Writer writer = new OutputStreamWriter(new FileOutputStream(temp), StandardCharsets.UTF_8);
        boolean done = false;
        try {
            // The lock is held for the whole write, so the file is a consistent snapshot, but
            // setters wait on the disk I/O.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                    if (cancellable != null && cancellable.isCancelled()) {
                        // Returning here skips the rename. done stays false, so the finally block
                        // deletes the partial temp file.
                        return;
                    }
                    CacheItem item = e.getValue();
                    // A null path is written as an empty field. The format has no escaping, so
                    // keys and paths must not contain tabs or newlines if load is to read them
                    // back.
                    writer.write(e.getKey() + "\t" + (item.fileName == null ? "" : item.fileName)
                            + "\t" + (item.cached ? 1 : 0) + "\t" + item.status.name() + "\t"
                            + item.progress + "\n");
                }
            }
            done = true;
        } finally {
            writer.close();
            if (!done) {
                temp.delete();
            }
        }
        // A failed rename leaves the old file as it was, and the temp file is removed before the
        // error is raised.
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to write " + file.getPath());
        }
    }
}
