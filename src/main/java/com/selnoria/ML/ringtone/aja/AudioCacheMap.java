/*
 * Keeps the cache entries in a HashMap keyed by uri. The setters create an entry on first use
 * through item(), while the readers never add one. Status changes go to the single listener while
 * the lock is held. The file format and the Parcel form use the same field order, so readFrom and
 * CREATOR must change together with writeTo and writeToParcel.
 */
package com.selnoria.ML.ringtone.aja;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.UUID;

/**
 * The audio cache: a CacheItem per uri. Its methods are synchronized because the activities'
 * cache tasks call them from a worker thread.
 */
public class AudioCacheMap implements CacheLoaderTask, Parcelable {

  /**
   * Shared placeholder, replaced by a fresh map in AudioCacheService.onCreate.
   */
  public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

  private final HashMap<String, CacheItem> items = new HashMap<>();

  private CacheListener listener;

  public AudioCacheMap() {
  }

  /**
   * The entry of uri, added when missing.
   */
  private CacheItem item(String uri) {
    // item() is not synchronized itself. Its callers hold the lock, except readFrom and CREATOR,
    // which fill a map that no other thread has seen yet.
    CacheItem item = items.get(uri);
    if (item == null) {
      item = new CacheItem();
      item.uri = uri;
      items.put(uri, item);
    }
    return item;
  }

  @Override
  public synchronized boolean hasItem(String uri) {
    return items.containsKey(uri);
  }

  @Override
  public synchronized boolean isCached(String uri) {
    // A uri with no entry is never cached, and checking hasItem first keeps items.get from
    // returning null here.
    return hasItem(uri) && items.get(uri).fileAvailable;
  }

  /**
   * The entry itself, or a new empty item when there is none.
   */
  @Override
  public synchronized CacheItem getItem(String uri) {
    // The fallback item is not put into the map, so writing to its fields adds no entry; only the
    // setters do that.
    return hasItem(uri) ? items.get(uri) : CacheItem.empty();
  }

  @Override
  public synchronized CacheItem.Status getItemStatus(String uri) {
    return getItem(uri).status;
  }

  @Override
  public synchronized String getItemPath(String uri) {
    return getItem(uri).path;
  }

  /**
   * The entry's path with ".tmp" added, or "" when it has no path.
   */
  @Override
  public synchronized String getItemTempPath(String uri) {
    String path = getItemPath(uri);
    // Example: path "/x/audio/abc" gives "/x/audio/abc.tmp", and an empty path gives "".
    return path.length() > 0 ? path + ".tmp" : "";
  }

  @Override
  public String createItemPath(String uri) {
    // The uri is not used. Each call makes a new random UUID name in the cache folder, so two
    // calls for the same uri give different paths.
    return new File(getCacheDirPath(), UUID.randomUUID().toString()).getPath();
  }

  /**
   * The "audio" folder in the app's cache directory, which Android sets as java.io.tmpdir.
   */
  @Override
  public String getCacheDirPath() {
    return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
  }

  @Override
  public synchronized void setListener(CacheListener listener) {
    this.listener = listener;
  }

  @Override
  public synchronized void setItemProgress(String uri, int progress) {
    item(uri).progress = progress;
  }

  @Override
  public synchronized void setItemStatusAt(String uri, int status, CacheItem.Status newStatus) {
    // status is compared with the current status's ordinal, so it must follow the Status enum's
    // declaration order. The change and the listener call happen only on a match.
    if (getItemStatus(uri).ordinal() == status) {
      setItemStatus(uri, newStatus);
    }
  }

  @Override
  public synchronized void setItemStatus(String uri, CacheItem.Status newStatus) {
    item(uri).status = newStatus;
    // The listener runs while this map's lock is held.
    if (listener != null) {
      listener.onStatusChanged(uri, newStatus);
    }
  }

  @Override
  public synchronized void setItemPath(String uri, String path) {
    item(uri).path = path;
  }

  @Override
  public synchronized void setItemFlag(String uri, boolean flag) {
    item(uri).fileAvailable = flag;
  }

  /*
    MARK: - File format: the entry count, then per entry uri, path, status name, flag, progress
   */

  synchronized void writeTo(DataOutput out) throws IOException {
    // Entries follow HashMap iteration order, which carries no meaning. The count comes first so
    // the reader knows how many records follow.
    out.writeInt(items.size());
    for (CacheItem item : items.values()) {
      out.writeUTF(item.uri);
      out.writeUTF(item.path);
      out.writeUTF(item.status.name());
      out.writeBoolean(item.fileAvailable);
      out.writeInt(item.progress);
    }
  }

  static AudioCacheMap readFrom(DataInput in) throws IOException {
    AudioCacheMap map = new AudioCacheMap();
    // A count of zero or less reads nothing. An unknown status name makes valueOf throw
    // IllegalArgumentException, which is not an IOException.
    for (int i = in.readInt(); i > 0; i--) {
      CacheItem item = map.item(in.readUTF());
      item.path = in.readUTF();
      item.status = CacheItem.Status.valueOf(in.readUTF());
      item.fileAvailable = in.readBoolean();
      item.progress = in.readInt();
    }
    return map;
  }

  /*
    MARK: - Parcelable, same layout as the file. The listener is not sent.
   */

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public synchronized void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(items.size());
    for (CacheItem item : items.values()) {
      dest.writeString(item.uri);
      dest.writeString(item.path);
      dest.writeString(item.status.name());
      // The flag is written as 1 or 0, and the reader treats any nonzero value as true.
      dest.writeInt(item.fileAvailable ? 1 : 0);
      dest.writeInt(item.progress);
    }
  }

  public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
    @Override
    public AudioCacheMap createFromParcel(Parcel in) {
      AudioCacheMap map = new AudioCacheMap();
      // The rebuilt map has no listener.
      for (int i = in.readInt(); i > 0; i--) {
        CacheItem item = map.item(in.readString());
        item.path = in.readString();
        item.status = CacheItem.Status.valueOf(in.readString());
        item.fileAvailable = in.readInt() != 0;
        item.progress = in.readInt();
      }
      return map;
    }

    @Override
    public AudioCacheMap[] newArray(int size) {
      return new AudioCacheMap[size];
    }
  };
}
