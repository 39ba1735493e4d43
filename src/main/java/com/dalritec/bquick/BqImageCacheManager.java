/*
 * Caches images addressed by URL under a name made from the URL with Utils.MD5, and drives their
 * download and decoding through requests started on BqApplication. getImage finds or creates the
 * BqImage for a name and binds the caller's callback to it. It asks for a download when no
 * finished file or bitmap exists, and for a load when the file is on disk but the image reports
 * needLoadImage. The service reports back through imageRequestCallback with an action string
 * encoding type, URL, folder and name: a finished download starts a load, and a finished load
 * hands the bitmap parked in loadCache to the image and its callback. Images are held either
 * through soft references or in a strong map whose recency order bounds total bitmap size.
 */
package com.dalritec.bquick;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.RemoteException;
import android.util.Base64;

import com.dalritec.bquick.util.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public final class BqImageCacheManager {
	private BqApplication app;
	private String path;
	
	/**
	 * Used only when useSoftReferenceCache is true; the garbage collector may clear a reference,
	 * after which getImage and the callbacks create a fresh BqImage for the same name.
	 */
	private Map<String, SoftReference<BqImage>> cache;
    /**
     * Strong store used when useSoftReferenceCache is false; entries are never removed here, only
     * their bitmaps are recycled by checkCache2Length.
     */
    private Map<String, BqImage> cache2;
    /**
     * Names in cache2 ordered most recently used first; each name appears once because
     * appendCache2Key removes it before inserting at index 0.
     */
    private List<String> cache2Keys;
    /**
     * Bitmaps decoded by loadBqImageBitmapAtHere, held by name until onRequestCompleted for the
     * matching load request takes them.
     */
    private Map<String, Bitmap> loadCache;
    /**
     * Per-name needGaussBitmap flag, kept here because the action string sent to the service does
     * not carry it; read back when a download completes.
     */
    private Map<String, Boolean> gaussBitmapCache;
    /**
     * Which callback waits on which image; updateDownloadProgress keeps at most one image per
     * callback object, and a completed load removes the entry.
     */
    private Map<BqImage, BqImageCallback> imageCallback;
    /**
     * Target length in pixels for the longer side when decoding; 96 dp through Utils.dp2px unless
     * setLoadImageWidth changes it.
     */
    private int loadImageWidth;
	
	private boolean useSoftReferenceCache = false;
	/**
	 * Budget in megabytes for the summed getImagesLength of images in cache2.
	 */
	private int cache2MaxLength = 4;
	
	private boolean onlyWifiDownloadImage;
	private boolean onlyDownloadReserveImage;
	
	private String baseAuthName = "";
	private String baseAuthPass = "";
	
	BqImageCacheManager(BqApplication app, String path) {
		this.app = app;
		this.path = path;
		cache = new HashMap<String, SoftReference<BqImage>>();
		cache2 = new HashMap<String, BqImage>();
		cache2Keys = new ArrayList<String>();
		loadCache = new HashMap<String, Bitmap>();
		gaussBitmapCache = new HashMap<String, Boolean>();
		imageCallback = new HashMap<BqImage, BqImageCallback>();
		loadImageWidth = Utils.dp2px(app, 96.0f);
	}
	
	public void setBaseAuthName(String baseAuthName) {
		this.baseAuthName = baseAuthName;
	}
	
	public void setBaseAuthPass(String baseAuthPass) {
		this.baseAuthPass = baseAuthPass;
	}
	
	public void setBaseAuth(String baseAuthName, String baseAuthPass) {
		setBaseAuthName(baseAuthName);
		setBaseAuthPass(baseAuthPass);
	}
	
	public boolean isOnlyWifiDownloadImage() {
		return onlyWifiDownloadImage;
	}
	
	public boolean isOnlyDownloadReserveImage() {
		return onlyDownloadReserveImage;
	}
	
	public void setOnlyWifiDownloadImage(boolean onlyWifi) {
		onlyWifiDownloadImage = onlyWifi;
		// The value is also passed to the application, while canDownloadWithNetwork reads the
		// local copy.
		app.onlyWifiDownloadImage(onlyWifiDownloadImage);
	}
	
	public void setOnlyDownloadReserveImage(boolean onlyReserve) {
		onlyDownloadReserveImage = onlyReserve;
		app.setOnlyDownloadReserveImage(onlyDownloadReserveImage);
	}
	
	public void setUseSoftReferenceCache(boolean useSoftReference) {
		useSoftReferenceCache = useSoftReference;
	}
	
	public void setCache2MaxLength(int len) {
		// Values below 1 are ignored, so the budget stays at least one megabyte.
		if (len >= 1) {
			cache2MaxLength = len;
		}
	}
	
	public void setLoadImageWidth(int width) {
		loadImageWidth = width;
	}
	
	/**
	 * Returns "" for an empty URL, which makes getImage return null; otherwise the result is both
	 * the file name inside path and the cache key.
	 */
	public String getNameWithUrl(String url) {
		String name = "";
		if (!Utils.isEmpty(url)) {
			name = Utils.MD5(url);
		}
		return name;
	}
	
	/**
	 * The shorter overloads pass an empty reserve URL and false for autoRestart and
	 * needGaussBitmap.
	 */
	public BqImage getImage(String url, BqImageCallback callback) {
		return getImage(url, "", callback, false, false);
	}
	
	public BqImage getImage(String url, BqImageCallback callback, boolean needGaussBitmap) {
		return getImage(url, "", callback, false, needGaussBitmap);
	}
	
	public BqImage getImage(String url, BqImageCallback callback, boolean autoRestart, boolean needGaussBitmap) {
		return getImage(url, "", callback, autoRestart, needGaussBitmap);
	}
	
	public BqImage getImage(String url, String reserveUrl, BqImageCallback callback) {
		return getImage(url, reserveUrl, callback, false, false);
	}
	
	public BqImage getImage(String url, String reserveUrl, BqImageCallback callback, boolean needGaussBitmap) {
		return getImage(url, reserveUrl, callback, false, needGaussBitmap);
	}
	
	/**
	 * Returns null when path or the derived name is empty; otherwise it always returns the cached
	 * or newly created BqImage, whose bitmap may still be missing and arrives later through the
	 * callback.
	 */
	public BqImage getImage(String url, String reserveUrl, BqImageCallback callback, boolean autoRestart, boolean needGaussBitmap) {
		BqImage bqImage = null;
		String name = getNameWithUrl(url);
		if (!Utils.isEmpty(path) && !Utils.isEmpty(name)) {
			// The finished file is on disk, so no download is needed; a load is requested only
			// when the image reports needLoadImage.
			if (imageFileExists(path, name)) {
				if (useSoftReferenceCache) {
					SoftReference<BqImage> frImage = cache.get(name);
					if (frImage == null) {
						bqImage = new BqImage(url, path, name);
						frImage = new SoftReference<BqImage>(bqImage);
						cache.put(name, frImage);
					} else {
						bqImage = frImage.get();
						if (bqImage == null) {
							bqImage = new BqImage(url, path, name);
							frImage = new SoftReference<BqImage>(bqImage);
							cache.put(name, frImage);
						}
					}
				} else {
					bqImage = cache2.get(name);
					// Moving the name to the front of cache2Keys makes checkCache2Length recycle
					// this image last.
					appendCache2Key(name);
					if (bqImage == null) {
						bqImage = new BqImage(url, path, name);
						putCache2(name, bqImage);
					}
				}
				if (bqImage != null) {
					updateDownloadProgress(bqImage, callback);
					if (bqImage.needLoadImage()) {
						loadImage(url, path, name, needGaussBitmap);
					}
				}
			} else {
				// No finished file: a new entry always starts a download, while an existing entry
				// downloads again only when it has no bitmap and otherwise may just reload.
				if (useSoftReferenceCache) {
					SoftReference<BqImage> frImage = cache.get(name);
					if (frImage == null) {
						bqImage = new BqImage(url, path, name);
						frImage = new SoftReference<BqImage>(bqImage);
						cache.put(name, frImage);
						// downloadImage skips the request when the same action is already running
						// or the network rule forbids it, so repeated calls do not start
						// duplicates.
						downloadImage(url, reserveUrl, path, name, autoRestart, needGaussBitmap);
						updateDownloadProgress(bqImage, callback);
					} else {
						bqImage = frImage.get();
						if (bqImage == null) {
							bqImage = new BqImage(url, path, name);
							frImage = new SoftReference<BqImage>(bqImage);
							cache.put(name, frImage);
						}
						updateDownloadProgress(bqImage, callback);
						if (bqImage.getImage() == null) {
							downloadImage(url, reserveUrl, path, name, autoRestart, needGaussBitmap);
						} else if (bqImage.needLoadImage()) {
							loadImage(url, path, name, needGaussBitmap);
						}
					}
				} else {
					bqImage = cache2.get(name);
					appendCache2Key(name);
					if (bqImage == null) {
						bqImage = new BqImage(url, path, name);
						putCache2(name, bqImage);
						downloadImage(url, reserveUrl, path, name, autoRestart, needGaussBitmap);
						updateDownloadProgress(bqImage, callback);
					} else {
						updateDownloadProgress(bqImage, callback);
						if (bqImage.getImage() == null) {
							downloadImage(url, reserveUrl, path, name, autoRestart, needGaussBitmap);
						} else if (bqImage.needLoadImage()) {
							loadImage(url, path, name, needGaussBitmap);
						}
					}
				}
			}
		}
		return bqImage;
	}
	
	/**
	 * An empty name or null image is ignored.
	 */
	private void putCache2(String name, BqImage bqImage) {
		if (!Utils.isEmpty(name) && bqImage != null) {
			cache2.put(name, bqImage);
			appendCache2Key(name);
		}
	}
	
	private void appendCache2Key(String name) {
		if (!Utils.isEmpty(name)) {
			cache2Keys.remove(name);
			cache2Keys.add(0, name);
		}
	}
	
	/**
	 * Walks cache2Keys from most recent to oldest, adding each image's getImagesLength; at the
	 * first key where the sum reaches cache2MaxLength megabytes, that image and every older one
	 * have their bitmaps recycled. Example: budget 4 and images of 1.5 MB each give a sum of 4.5
	 * at index 2, so indices 2 onward are recycled while 0 and 1 keep theirs.
	 */
	private void checkCache2Length() {
		// Iterating a copy keeps the walk stable if cache2Keys is changed by another call
		// meanwhile.
		List<String> keys = new ArrayList<String>(cache2Keys);
		long totalLength = 0;
		int recycleKeyIndex = -1;
		for (int i = 0; i < keys.size(); ++i) {
			BqImage bqImage = cache2.get(keys.get(i));
			if (bqImage != null) {
				totalLength += bqImage.getImagesLength();
			}
			if (totalLength >= cache2MaxLength * 1024 * 1024) {
				recycleKeyIndex = i;
				break;
			}
		}
		if (recycleKeyIndex >= 0) {
			for (int i = recycleKeyIndex; i < keys.size(); ++i) {
				BqImage bqImage = cache2.get(keys.get(i));
				if (bqImage != null) {
					bqImage.recycleImages();
				}
			}
		}
	}
	
	/**
	 * Binds the callback to this image only, after dropping any image it was bound to before, so a
	 * reused callback stops getting events for its old image; then reads progress from the temp
	 * file and reports it at once.
	 */
	private void updateDownloadProgress(BqImage bqImage, BqImageCallback callback) {
		clearImageCallback(callback);
		imageCallback.put(bqImage, callback);
		updateBqImageProgress(bqImage);
		if (callback != null) {
			// Dividing getPercent by 10000 gives the same scale as partsLength / totalLength in
			// onRequestProgressUpdate.
			callback.onUpdateDownloadProgress(bqImage, (float)bqImage.getPercent() / 10000.0f);
		}
	}
	
	private boolean downloadFileExists(String path, String name) {
		File file = new File(path, name + ".bqtmp");
		return file.exists();
	}
	
	private boolean imageFileExists(String path, String name) {
		File file = new File(path, name);
		return file.exists();
	}
	
	/**
	 * Progress comes from the partial file name.bqtmp, where bytes after the 8-byte header count
	 * as done. Example: a 1008-byte temp file whose header holds 4000 reports 1000 of 4000.
	 */
	private void updateBqImageProgress(BqImage bqImage) {
        if (downloadFileExists(bqImage.getPath(), bqImage.getName())) {
        	File file = new File(bqImage.getPath() + "/" + bqImage.getName() + ".bqtmp");
        	RandomAccessFile raFile = null;
            try {
                raFile = new RandomAccessFile(file, "rw");
                raFile.seek(0);
                // the first 8 bytes of the temp file hold the expected total length
                byte[] bs = new byte[8];
                raFile.read(bs, 0, 8);
                long needLength = Utils.byteToLong(bs);
                long completedLength = file.length() - 8;
                bqImage.updatePercent(completedLength, needLength);
            } catch (FileNotFoundException e) {
    			e.printStackTrace();
            } catch (IOException e) {
            	e.printStackTrace();
            } finally {
            	if (raFile != null) {
            		try {
                        raFile.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
            	}
            }
        } else {
        	// Without a partial file there is no progress, stated as 0 of 1.
        	bqImage.updatePercent(0, 1);
        }
	}
	
	/**
	 * Builds "type#base64(url)#path#name"; the URL is Base64-encoded because that alphabet has no
	 * '#', so a URL containing '#' survives the split in decodeAction. downloadImage also uses
	 * this string to ask whether the request is already running. Returns "" if UTF-8 is
	 * unsupported.
	 */
	private String encodeAction(int type, String url, String path, String name) {
		String action = "";
		StringBuilder sb = new StringBuilder();
		try {
			sb.append(type);
			sb.append('#');
			sb.append(Base64.encodeToString(url.getBytes("UTF-8"), Base64.DEFAULT));
			sb.append('#');
			sb.append(path);
			sb.append('#');
			sb.append(name);
			action = sb.toString();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return action;
	}
	
	/**
	 * Expects exactly four '#'-separated parts, so path and name must not contain '#'; otherwise
	 * every slot of the returned array stays null. The URL bytes are turned back into text with
	 * the platform default charset.
	 */
	private String[] decodeAction(String action) {
		String[] decode = new String[4];
		String[] split = action.split("#");
		if (split.length == decode.length) {
			decode[0] = split[0];
			decode[1] = new String(Base64.decode(split[1], Base64.DEFAULT));
			decode[2] = split[2];
			decode[3] = split[3];
		}
		return decode;
	}
	
	/**
	 * False only when onlyWifiDownloadImage is set and the current network type is not Wi-Fi.
	 */
	private boolean canDownloadWithNetwork() {
		boolean can = false;
		int networkStatus = BqApplication.getMe().getCurrentNetworkStatus();
		can = (networkStatus == ConnectivityManager.TYPE_WIFI);
		if (!onlyWifiDownloadImage) {
			can = true;
		}
		return can;
	}
	
	/**
	 * Stub handed to app.startRequest; the service reports progress and completion here, and each
	 * request is matched by the action string from encodeAction.
	 */
	private IBqRequestCallback.Stub imageRequestCallback = new IBqRequestCallback.Stub() {
		@Override
		public void onRequestStart(String action) throws RemoteException {
		}

		@Override
		public void onRequestProgressUpdate(String action, long partsLength,
				long totalLength) throws RemoteException {
			String[] decode = decodeAction(action);
			if (decode != null && decode.length == 4) {
				int type = Integer.valueOf(decode[0]);
				// Only download progress is handled; load requests report nothing here.
				if (BqRequestMethod.Method_Loopj_Download == type) {
					String url = decode[1];
					String path = decode[2];
					String name = decode[3];
					if (!Utils.isEmpty(url) && !Utils.isEmpty(path) && !Utils.isEmpty(name)) {
						BqImage bqImage = null;
						// The entry may have been dropped or cleared since the request started, so
						// it is recreated under the same name.
						if (useSoftReferenceCache) {
							SoftReference<BqImage> frImage = cache.get(name);
							if (frImage == null) {
								bqImage = new BqImage(url, path, name);
								frImage = new SoftReference<BqImage>(bqImage);
								cache.put(name, frImage);
							} else {
								bqImage = frImage.get();
								if (bqImage == null) {
									bqImage = new BqImage(url, path, name);
									frImage = new SoftReference<BqImage>(bqImage);
									cache.put(name, frImage);
								}
							}
						} else {
							bqImage = cache2.get(name);
							if (bqImage == null) {
								bqImage = new BqImage(url, path, name);
								putCache2(name, bqImage);
							}
						}
						if (bqImage != null) {
							bqImage.updatePercent(partsLength, totalLength);
							BqImageCallback callback = imageCallback.get(bqImage);
							if (callback != null) {
								callback.onUpdateDownloadProgress(bqImage, (float)partsLength / totalLength);
							}
						}
					}
				}
			}
		}

		// The status argument is not inspected; each branch acts on the request type alone.
		@Override
		public void onRequestCompleted(String action, int status, String result)
				throws RemoteException {
			String[] decode = decodeAction(action);
			if (decode != null && decode.length == 4) {
				int type = Integer.valueOf(decode[0]);
				if (BqRequestMethod.Method_Loopj_Download == type) {
					String url = decode[1];
					String path = decode[2];
					String name = decode[3];
					if (!Utils.isEmpty(url) && !Utils.isEmpty(path) && !Utils.isEmpty(name)) {
						// A name with no recorded flag counts as false.
						boolean needGaussBitmap = false;
						Boolean needGauss = gaussBitmapCache.get(name);
						if (needGauss != null && needGauss) {
							needGaussBitmap = true;
						}
						BqImage bqImage = null;
						if (useSoftReferenceCache) {
							SoftReference<BqImage> frImage = cache.get(name);
							if (frImage == null) {
								bqImage = new BqImage(url, path, name);
								frImage = new SoftReference<BqImage>(bqImage);
								cache.put(name, frImage);
							} else {
								bqImage = frImage.get();
								if (bqImage == null) {
									bqImage = new BqImage(url, path, name);
									frImage = new SoftReference<BqImage>(bqImage);
									cache.put(name, frImage);
								}
							}
						} else {
							bqImage = cache2.get(name);
							if (bqImage == null) {
								bqImage = new BqImage(url, path, name);
								putCache2(name, bqImage);
							}
						}
						if (bqImage != null) {
							// Reads the final progress from the temp file before the bitmap is
							// loaded.
							updateBqImageProgress(bqImage);
							BqImageCallback callback = imageCallback.get(bqImage);
							if (callback != null) {
								callback.onUpdateDownloadProgress(bqImage, bqImage.getPercent() / 10000.0f);
							}
							// Decoding runs as a separate load request, whose completion is
							// handled by the branch below.
							loadImage(url, path, name, needGaussBitmap);
						}
					}
				} else if (BqRequestMethod.Method_LoadImage == type) {
					String url = decode[1];
					String path = decode[2];
					String name = decode[3];
					if (!Utils.isEmpty(url) && !Utils.isEmpty(path) && !Utils.isEmpty(name)) {
						BqImage bqImage = null;
						if (useSoftReferenceCache) {
							SoftReference<BqImage> frImage = cache.get(name);
							if (frImage == null) {
								bqImage = new BqImage(url, path, name);
								frImage = new SoftReference<BqImage>(bqImage);
								cache.put(name, frImage);
							} else {
								bqImage = frImage.get();
								if (bqImage == null) {
									bqImage = new BqImage(url, path, name);
									frImage = new SoftReference<BqImage>(bqImage);
									cache.put(name, frImage);
								}
							}
						} else {
							bqImage = cache2.get(name);
							if (bqImage == null) {
								bqImage = new BqImage(url, path, name);
								putCache2(name, bqImage);
							}
						}
						if (bqImage != null) {
							// Removing the parked bitmap here keeps loadCache from holding it
							// after delivery.
							Bitmap bitmap = loadCache.get(name);
							loadCache.remove(name);
							if (bitmap != null) {
								bqImage.setImage(bitmap);
								// The callback has its image; it is let go.
								BqImageCallback callback = imageCallback.remove(bqImage);
								if (callback != null) {
									callback.onLoadImageCompleted(bqImage);
								}
							}
						}
					}
				}
			}
		}

		@Override
		public void onRequestCanceled(String action) throws RemoteException {
		}

		// Called from BqLoadImageServiceTask in its background work; reuses the image's current
		// bitmap if it has one, otherwise decodes path/name downsampled, and parks the result in
		// loadCache for onRequestCompleted. Returns false when no bitmap results, such as for a
		// missing or undecodable file.
		@Override
		public boolean loadBqImageBitmapAtHere(String url, String path, String name)
				throws RemoteException {
			boolean res = false;
			Bitmap image = null;
			if (!Utils.isEmpty(url) && !Utils.isEmpty(path) && !Utils.isEmpty(name)) {
				if (useSoftReferenceCache) {
					SoftReference<BqImage> frImage = cache.get(name);
					if (frImage != null) {
						BqImage bqImage = frImage.get();
						if (bqImage != null) {
							image = bqImage._getImage();
						}
					}
				} else {
					BqImage bqImage = cache2.get(name);
					if (bqImage != null) {
						image = bqImage._getImage();
					}
				}
			}
			String filePath = path + "/" + name;
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// A bounds-only decode fills outWidth and outHeight without allocating pixels.
			BitmapFactory.decodeFile(filePath, options);
			if (image == null) {
				checkCache2Length();
				// scale the longer side down to about loadImageWidth
				int sampleSize = 1;
				if (options.outWidth > options.outHeight) {
					sampleSize = options.outWidth / loadImageWidth;
				} else {
					sampleSize = options.outHeight / loadImageWidth;
				}
				// Integer division floored at 1. Example: 1920x1080 with loadImageWidth 288 gives
				// 1920 / 288 = 6; an image whose longer side is under 288 gives 0, raised to 1.
				options.inSampleSize = sampleSize < 1 ? 1 : sampleSize;
				options.inJustDecodeBounds = false;
				image = BitmapFactory.decodeFile(filePath, options);
				checkCache2Length();
			}
			if (image != null) {
				loadCache.put(name, image);
			}
			res = (image != null);
			return res;
		}
	};
	
	/**
	 * Records needGaussBitmap for the completion handler, then starts a download only when no
	 * request with the same action is running and the network is allowed; base auth is sent only
	 * when both name and password are non-empty.
	 */
	private void downloadImage(String url, String reserveUrl, String path, String name, boolean autoRestart, boolean needGaussBitmap) {
		gaussBitmapCache.put(name, needGaussBitmap);
		String action = encodeAction(BqRequestMethod.Method_Loopj_Download, url, path, name);
		if (!app.isRunningRequest(action) && canDownloadWithNetwork()) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("path", path);
			params.put("name", name);
			params.put("reserve_url", reserveUrl);
			if (!Utils.isEmpty(baseAuthName) && !Utils.isEmpty(baseAuthPass)) {
				params.put("base_auth_name", baseAuthName);
				params.put("base_auth_pass", baseAuthPass);
			}
			app.startRequest(action, BqRequestMethod.Method_Loopj_Download, url, params, imageRequestCallback, autoRestart);
		}
	}
	
	/**
	 * Unlike downloadImage there is no running-request check here, and autoRestart is always
	 * false.
	 */
	private void loadImage(String url, String path, String name, boolean needGaussBitmap) {
		gaussBitmapCache.put(name, needGaussBitmap);
		Map<String, String> params = new HashMap<String, String>();
		params.put("path", path);
		params.put("name", name);
		app.startRequest(encodeAction(BqRequestMethod.Method_LoadImage, url, path, name), BqRequestMethod.Method_LoadImage, url, params, imageRequestCallback, false);
	}
	
	/**
	 * Removes every entry whose value is this exact callback object, compared with ==; entries are
	 * copied first so removals from imageCallback do not disturb the iteration.
	 */
	private void clearImageCallback(BqImageCallback callback) {
		Set<Entry<BqImage, BqImageCallback>> set = new HashSet<Entry<BqImage, BqImageCallback>>();
		set.addAll(imageCallback.entrySet());
		Iterator<Entry<BqImage, BqImageCallback>> iterator = set.iterator();
		while (iterator.hasNext()) {
			Entry<BqImage, BqImageCallback> entry = iterator.next();
			if (entry.getValue() == callback) {
				imageCallback.remove(entry.getKey());
			}
		}
	}
}
