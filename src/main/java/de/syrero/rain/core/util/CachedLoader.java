/*
 * Caches map tiles and rain images downloaded over HTTP in three subdirectories of an app cache
 * directory, preferring external storage, and returns them either decoded as bitmaps or as raw
 * bytes. getInstance sets up the single shared loader and its directories. getBitmap and getData
 * build a file name from the URL, then either serve a cached file that is fresh enough or
 * download, store and decode the image. A static read-write lock lets many loads run at once,
 * while directory changes, cleanups and re-initialisation take the write lock. A shared "no image"
 * picture, recognised by its URL suffix, is kept once in memory and once on disk, and tiles that
 * received it are stored as empty files that point back to it. clearOversize trims the folders by
 * size and age, oldest first, using lastModified, which can read a time out of the file name or
 * out of a companion x folder.
 */
package de.syrero.rain.core.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;

import de.syrero.mutil.MMath;
import de.syrero.rain.core.RainAConstants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import lombok.SneakyThrows;

/**
 * The CachedLoader caches files in the external cache directory and also recycles bitmaps using the CachedBitmap class.
 * The cached directory is kept cyclic in the sense that files are deleted if the maximum size of the directory is reached
 * and older files are deleted first.
 */
public class CachedLoader implements RainAConstants {

    /**
     * Byte cap for mapDir: 5 × 1024 × 1024 = 5,242,880 bytes, applied without any age limit.
     */
    private static final long MAP_MAX_SIZE = 5 * 1024 * 1024;
    /**
     * Byte cap for rainDir, 1,048,576 bytes, combined with the DUE_DATE_PAST age limit.
     */
    private static final long MAX_SIZE = 1 * 1024 * 1024;
    /**
     * Byte cap for any other directory found in cacheDir that is not a ".tmp" folder.
     */
    private static final long MAX_SIZE_OTHER = 50000L;
    /**
     * Freshness window for type 1 rain images that have content: 10 × 60 × 1000 = 600,000 ms, ten
     * minutes.
     */
    private static final long DUE_DATE = 10 * 60 * 1000l;
    /**
     * 86,400,000 ms, one day: the longest a cached rain image, an empty marker or the no-image
     * file is reused, and the age beyond which clearOversize deletes when due is set.
     */
    private static final long DUE_DATE_PAST = 24 * 60 * 60 * 1000l;
    /**
     * On-disk name of the shared no-image picture inside rainDir or mapDir.
     */
    private static final String MIN_FILE = "min2.png.mdra";
    /**
     * URL suffix that identifies the shared no-image picture in a server response.
     */
    private static final String MIN_URL = "min2.png";
    private static final String PREFIX_MAP = "m";
    /**
     * Appended to every cache file name; clearAndConvert renames plain ".png" files by adding it.
     */
    private static final String EXTENSION = ".mdra";
    /**
     * Nine characters long; lastModified relies on this length to find a _HHMM time at the end of
     * a name.
     */
    private static final String EXTENSION_INDEX1 = ".png.mdra";
    private static final String DIR_MAP = "map";
    private static final String DIR_RAIN = "rain";
    private static final String DIR_TEMP = "temp";
    /**
     * Created lazily by getInstance with the Context of the first caller.
     */
    private static CachedLoader INSTANCE;
    /**
     * Readers are getBitmap and getData. The clear methods, reinit, the escalated init in
     * getInstance and each rename in clearOversize take the write lock, so no file is moved away
     * while a reader holds the lock.
     */
    private static ReentrantReadWriteLock RWL = new ReentrantReadWriteLock();
    /**
     * Both configurations use two bytes per pixel; ARGB_4444 keeps transparency on SDK 21 and
     * later.
     */
    private static final Bitmap.Config CONF = Util.getSdk() >= 21 ? Bitmap.Config.ARGB_4444 : Bitmap.Config.RGB_565;
    /**
     * In-memory copy of the shared no-image bitmap, guarded by minSync and kept for one sample
     * size at a time.
     */
    private static CachedBitmap min;
    /**
     * Raw bytes of the same picture for getData, guarded by minSyncData.
     */
    private static CachedData minData;
    /**
     * Single fair permit; getBitmap keeps it while it downloads and decodes a new no-image
     * picture, so concurrent getMin calls wait until the new picture is in place.
     */
    private static Semaphore minSync = new Semaphore(1, true);
    private static Semaphore minSyncData = new Semaphore(1, true);
    private File cacheDir;
    private File mapDir;
    private File rainDir;
    private File tempDir;
    private Context context;
    /**
     * Cached core count, 0 until getNumCores has run once; guarded by coresSync.
     */
    static int cores = 0;
    static Object coresSync = new Object();
    /**
     * True when cacheDir lies on external storage; while it is false, init and initGraceful retry
     * the external location on every call.
     */
    boolean external = false;

    ///////////////////////////////
    //        Constructor        //
    ///////////////////////////////

    private CachedLoader(Context context) {
        this.context = context;
    }

    /**
     * Picks the subdirectory to use for name inside cacheDir; files must be the sorted listing of
     * cacheDir because binarySearch is used. If name exists, the last of the numbered copies
     * name0, name1, … is tried with a test file, and the next free number is taken if that copy
     * cannot be written. Example: with "rain" and "rain0" present, "rain0" is tested and "rain1"
     * is used if writing fails. Only a name absent from the listing is created, so an existing
     * directory is reused as it is.
     */
    private File checkDir(String[] files, String name) {
        String dirName = name;
        if (Arrays.binarySearch(files, name) >= 0) {
            //find the last existing numbered directory and the first free name
            int num = 0;
            String nextName = name + num;
            while (Arrays.binarySearch(files, nextName) >= 0) {
                dirName = nextName;
                num++;
                nextName = name + num;
            }
            // Creating and deleting a scratch file proves the directory is writable; createNewFile
            // throws IOException when it is not.
            File testFile = new File(cacheDir, dirName + "/xxx.tmp");
            try {
                testFile.createNewFile();
                testFile.delete();
            } catch (IOException e) {
                //directory can't be used
                dirName = nextName;
            }
        }

        File dir = new File(cacheDir, dirName);

        if (Arrays.binarySearch(files, dirName) < 0) {
            dir.mkdir();
        }
        return dir;
    }

    /**
     * Deletes files according to FileAgeComparator until files inside folder are smaller than maxSize
     * and, if due is set, no file is older than DUE_DATE_PAST
     *
     * @param dir
     * @param maxSize
     * @param due
     */
    private void clearOversize(File dir, long maxSize, boolean due) throws IOException {
        if (!dir.exists()) {
            return;
        }
        try {
            File[] files = dir.listFiles();
            // The size counts subdirectories recursively, including the x timestamp folders of
            // rain images, although only plain files in rainDir are removed below.
            long size = size(files);
            ArrayList<File> delete = new ArrayList<File>();

            // Sorting oldest first by lastModified lets the loop below stop at the first file that
            // may stay.
            Arrays.sort(files, new FileAgeComparator()); //should take into account what can be locked?!

            //delete oversized files
            for (File file : files) {
                // In rainDir only files are candidates; the x timestamp folders beside them are
                // skipped here.
                if (dir != rainDir || file.isFile()) {
                    // Example: a rainDir holding 1,200,000 bytes, whose two oldest files are
                    // 100,000 and 150,000 bytes, loses both (1,200,000 → 1,100,000 → 950,000). The
                    // loop then stops at the next file unless that file is older than a day.
                    if (size > maxSize || (due && System.currentTimeMillis() - lastModified(file) > DUE_DATE_PAST)) {
                        delete.add(file);
                        size -= file.length();
                    } else {
                        break;
                    }
                }
            }

            // Each file is moved into the sibling "<dir>.tmp" directory, so a single rename under
            // the write lock takes it out of readers' view; the slow removal then runs without the
            // lock.
            File deleteDir = new File(dir.getParentFile(), dir.getName() + ".tmp");
            deleteDir.mkdir();
            if (delete.size() > 0) {
                for (File file : delete) {
                    //delete file
                    File deleteFile = new File(deleteDir, file.getName());
                    try {
                        // lockInterruptibly lets an interrupted thread give up; the interruption
                        // is reported as IOException.
                        RWL.writeLock().lockInterruptibly();
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                    try {
                        file.renameTo(deleteFile);
                    } finally {
                        RWL.writeLock().unlock();
                    }
                }
                // deleteRecursively removes the moved files and this directory too, because its
                // name ends in ".tmp".
                deleteRecursively(deleteDir);
            }
        } catch (OutOfMemoryError e) {
            //listFiles() doesn't scale
            return;
        }
    }

    /**
     * Takes dir out of use by renaming it to "<name>.tmp" and hands its path to DeleteService for
     * background removal. If the rename fails, the original path is passed on, so the directory is
     * still queued.
     */
    private void delete(File dir) {
        String absPath;
        File renameDir = new File(dir.getParentFile(), dir.getName() + ".tmp");
        if (dir.renameTo(renameDir)) {
            //rename to .tmp directory before deleting
            absPath = renameDir.getAbsolutePath();
        } else {
            absPath = dir.getAbsolutePath();
        }

        // The Intent only carries the path as an extra; enqueueDelete receives that same string.
        Intent intent = new Intent(absPath, null, context, DeleteService.class);
        intent.putExtra("filename", absPath);
        DeleteService.enqueueDelete(context, intent.getStringExtra("filename"));
    }

    /**
     * Removes zero-length files anywhere below file and keeps all directories and non-empty files;
     * in rainDir these empty files are the markers that point a tile at the no-image picture.
     */
    private static void deleteEmptyRecursively(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        if (file.isFile() && file.length() == 0) {
            file.delete();
        } else if (file.isDirectory()) {
            String[] children = file.list();
            if (children != null) {
                for (String child : children) {
                    deleteEmptyRecursively(new File(file, child));
                }
            }
        }
    }

    /**
     * Deletes every file below file. A directory is removed only when its name ends with ".tmp",
     * so tempDir and the other working folders are emptied but kept.
     */
    public static void deleteRecursively(File file) {
        if (!file.exists()) {
            return;
        }
        if (file.isFile()) {
            file.delete();
        } else if (file.isDirectory()) {
            try {
                String[] children = file.list();
                if (children != null) {
                    for (String child : children) {
                        deleteRecursively(new File(file, child));
                    }
                }

                if (file.getName().endsWith(".tmp")) {
                    file.delete();
                }
            } catch (StackOverflowError e) {
                Log.w("RainAlarm", e);
            }
        }
    }

    /**
     * Returns the single loader and makes sure its directories are set. The cheap initGraceful
     * check runs under the read lock; only when it fails does init, which may create directories,
     * run under the write lock. Once INSTANCE exists, the context passed by later callers is not
     * stored.
     */
    public static CachedLoader getInstance(Context context) {
        synchronized (CachedLoader.class) {
            if (INSTANCE == null) {
                INSTANCE = new CachedLoader(context);
            }
        }

        RWL.readLock().lock();
        boolean done;
        try {
            done = INSTANCE.initGraceful();
        } finally {
            RWL.readLock().unlock();
        }

        // initGraceful returns false only when the chosen cache directory does not exist.
        if (!done) {
            //ensure cacheDir works or is external
            RWL.writeLock().lock();
            try {
                INSTANCE.init();
            } finally {
                RWL.writeLock().unlock();
            }
        }
        return INSTANCE;
    }

    /**
     * Returns the shared no-image bitmap decoded at sampleSize, or null when MIN_FILE is missing
     * or older than DUE_DATE_PAST. An in-memory copy with the same sample size is returned with
     * its holder count raised; otherwise the old copy is released and the file is decoded again.
     * SneakyThrows lets the IOException wrappers escape without a throws clause.
     */
    @SneakyThrows
    private CachedBitmap getMin(int sampleSize) {
        CachedBitmap result = null;
        boolean acquired = false;
        try {
            //fast lock
            minSync.acquire();
            acquired = true;

            // Example: a copy decoded at sampleSize 2 but requested at 4 is recycled and reloaded,
            // because the stored bitmap's dimensions depend on the sample size.
            if (min != null && min.bitmap != null && min.sampleSize == sampleSize) {
                //return inMemory copy
                min.acquire();
                result = min;
                return result;
            }

            //need to free memory
            if (min != null) {
                // recycle frees the bitmap only once no other tile holds it.
                min.recycle();
            }
            min = null;

            File file = new File(rainDir, MIN_FILE);
            if (file.exists()) {
                if (System.currentTimeMillis() - lastModified(file) <= DUE_DATE_PAST) {
                    try {
                        Bitmap bmpOut = null;
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = sampleSize;
                        options.inPreferredConfig = CONF;
                        bmpOut = BitmapFactory.decodeFile(file.getPath(), options);
                        if (bmpOut == null) {
                            throw new IOException("bitmap == null");
                        }

                        min = new CachedBitmap(bmpOut, null, sampleSize);
                    } catch (OutOfMemoryError e) {
                        IOException i = new IOException();
                        i.initCause(e);
                        throw i;
                    }
                }
                // min stays null when the file is too old, so the result is null and the caller
                // downloads instead.
                result = min;
            } else {
                //no min file
                result = null;
            }
        } catch (InterruptedException e) {
            IOException i = new IOException();
            i.initCause(e);
            throw i;
        } finally {
            if (acquired) {
                // The permit is returned only if it was taken, so an interrupt while waiting does
                // not add a second permit.
                minSync.release();
            }
        }
        return result;
    }

    @SneakyThrows
    private CachedData getMinData() {
        CachedData result = null;
        boolean acquired = false;
        try {
            //fast lock
            minSyncData.acquire();
            acquired = true;
        } catch (InterruptedException e) {
            IOException i = new IOException();
            i.initCause(e);
            throw i;
        }

        try {
            if (minData != null && minData.data != null) {
                //return inMemory copy
                result = minData;
                return result;
            }

            //need to free memory
            minData = null;

            File file = new File(rainDir, MIN_FILE);
            if (file.exists()) {
                if (System.currentTimeMillis() - lastModified(file) <= DUE_DATE_PAST) {
                    try {
                        byte[] data = FileUtil.loadFile(file);
                        if (data == null) {
                            throw new IOException("data == null");
                        }

                        minData = new CachedData(data, null);
                    } catch (OutOfMemoryError e) {
                        IOException i = new IOException();
                        i.initCause(e);
                        throw i;
                    }
                }
                result = minData;
            } else {
                //no min file
                result = null;
            }
        } finally {
            if (acquired) {
                minSyncData.release();
            }
        }
        return result;
    }

    /**
     * Counts the entries of /sys/devices/system/cpu that CpuFilter accepts, once, and caches the
     * result; any failure, including a null listing, gives 1.
     */
    public static int getNumCores() {
        synchronized (coresSync) {
            if (cores != 0) {
                return cores;
            }

            try {
                //Get directory containing CPU info
                File dir = new File("/sys/devices/system/cpu/");
                //Filter to only list the devices we care about
                File[] files = dir.listFiles(new CpuFilter());

                //Return the number of cores (virtual CPU devices)
                cores = files.length;
            } catch (Exception e) {
                //catch all exceptions and return 1 if anything fails
                cores = 1;
            } catch (NoSuchMethodError e) {
                //catch all exceptions and return 1 if anything fails
                cores = 1;
            }

            return cores;
        }
    }

    /**
     * Picks a download thread count from the active network: 6 for no network or the slowest
     * mobile types, rising to 12 for Wi-Fi, Ethernet, WiMAX, HSPA+ or LTE, with 8 for any other
     * type. Without a ConnectivityManager the default of 6 is returned with no core adjustment.
     */
    public static int getNumberOfThreads(Context context) {
        int threads = 6;

        ConnectivityManager connectMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (null != connectMgr) {
            NetworkInfo info = connectMgr.getActiveNetworkInfo();
            if (info == null) {
                threads = 6;
            } else {
                if (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET || info.getType() == ConnectivityManager.TYPE_WIMAX) {
                    threads = 12;
                } else if (info.getType() == ConnectivityManager.TYPE_MOBILE || info.getType() == ConnectivityManager.TYPE_MOBILE_DUN || info.getType() == ConnectivityManager.TYPE_MOBILE_HIPRI
                        || info.getType() == ConnectivityManager.TYPE_MOBILE_MMS || info.getType() == ConnectivityManager.TYPE_MOBILE_SUPL) {
                    if (info.getSubtype() == TelephonyManager.NETWORK_TYPE_CDMA || info.getSubtype() == TelephonyManager.NETWORK_TYPE_GPRS
                            || info.getSubtype() == TelephonyManager.NETWORK_TYPE_IDEN) {
                        threads = 6;
                    } else if (info.getSubtype() == TelephonyManager.NETWORK_TYPE_EDGE) {
                        threads = 7;
                    } else if (info.getSubtype() == TelephonyManager.NETWORK_TYPE_1xRTT || info.getSubtype() == TelephonyManager.NETWORK_TYPE_EHRPD
                            || info.getSubtype() == TelephonyManager.NETWORK_TYPE_EVDO_0 || info.getSubtype() == TelephonyManager.NETWORK_TYPE_UMTS) {
                        threads = 8;
                    } else if (info.getSubtype() == TelephonyManager.NETWORK_TYPE_EVDO_A || info.getSubtype() == TelephonyManager.NETWORK_TYPE_EVDO_B
                            || info.getSubtype() == TelephonyManager.NETWORK_TYPE_HSDPA || info.getSubtype() == TelephonyManager.NETWORK_TYPE_HSPA
                            || info.getSubtype() == TelephonyManager.NETWORK_TYPE_HSUPA) {
                        threads = 10;
                    } else if (info.getSubtype() == TelephonyManager.NETWORK_TYPE_HSPAP || info.getSubtype() == TelephonyManager.NETWORK_TYPE_LTE) {
                        threads = 12;
                    } else {
                        threads = 8;
                    }
                } else {
                    threads = 8;
                }
            }

            // Single-core devices get two thirds of the count; for example, Wi-Fi gives
            // MMath.round(12 / 1.5f) = 8 threads.
            if (getNumCores() == 1) {
                threads = MMath.round(threads / 1.5f);
            }
        }

        return threads;
    }

    /**
     * Chooses cacheDir and the three subdirectories, creating directories where needed; every
     * caller holds the write lock. The body runs only when cacheDir is unset, missing or internal,
     * so an existing external cache is kept, and an internal one is replaced as soon as external
     * storage is mounted.
     */
    private void init() {
        if (cacheDir == null || !cacheDir.exists() || !external) {
            //install on sdcard
            String state = Environment.getExternalStorageState();
            if (state != null && state.equals(Environment.MEDIA_MOUNTED)) {
                try {
                    cacheDir = Api8.getExternalCacheDir(context);
                } catch (Throwable e) {
                    cacheDir = null;
                }

                if (cacheDir == null) {
                    //fall back:
                    cacheDir = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + context.getPackageName() + "/cache/");
                }

                external = true;
            }
            // External storage is used only if its directory exists or mkdir can create it;
            // otherwise the app's internal cache directory is used.
            if (cacheDir == null || (!cacheDir.exists() && !cacheDir.mkdir())) {
                //install internally
                cacheDir = context.getCacheDir();
                if (!cacheDir.exists()) {
                    cacheDir.mkdir();
                }

                external = false;
            }

            //init directories
            String[] files = cacheDir.list();
            if (files == null) {
                files = new String[0];
            } else {
                Arrays.sort(files);
            }

            mapDir = checkDir(files, DIR_MAP);
            rainDir = checkDir(files, DIR_RAIN);
            tempDir = checkDir(files, DIR_TEMP);
        }
    }

    /**
     * Makes the same choice of cacheDir as init but never creates cacheDir itself, so it can run
     * under the read lock. It returns false when the chosen directory does not exist, so
     * getInstance repeats the work with init under the write lock. When an external cacheDir
     * already exists it returns true at once.
     */
    private boolean initGraceful() {
        if (cacheDir == null || !cacheDir.exists() || !external) {
            //install on sdcard
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                try {
                    cacheDir = Api8.getExternalCacheDir(context);
                } catch (Throwable e) {
                    cacheDir = null;
                }

                if (cacheDir == null) {
                    //fall back:
                    cacheDir = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + context.getPackageName() + "/cache/");
                }

                external = true;
            }
            if (cacheDir == null) {
                //install internally
                cacheDir = context.getCacheDir();
                if (!cacheDir.exists()) {
                    return false;
                }

                external = false;
            } else if (!cacheDir.exists()) {
                return false;
            }

            //init directories
            String[] files = cacheDir.list();
            if (files == null) {
                files = new String[0];
            } else {
                Arrays.sort(files);
            }

            mapDir = checkDir(files, DIR_MAP);
            rainDir = checkDir(files, DIR_RAIN);
            tempDir = checkDir(files, DIR_TEMP);
        }
        return true;
    }

    /**
     * Returns the time used for expiry and ordering of a cache file, which may differ from its
     * file system time. A name ending in _HHMM plus the nine-character extension yields the latest
     * UTC time of that hour and minute at or before the file's own time. Otherwise, a non-empty
     * image whose name ends in that extension and does not start with the map prefix takes the
     * time stored as a file name in its companion x folder.
     */
    public static long lastModified(File file) {
        long result = file.lastModified();

        String filename = file.getName();
        if (filename.length() >= 19) {
            //time of day as _HHMM followed by a 9 character extension
            int index = filename.lastIndexOf('_');
            // A difference of 14 means '_' followed by four characters and the nine-character
            // extension: 1 + 4 + 9.
            if (index >= 0 && filename.length() - index == 14) {
                filename = filename.substring(index + 1, index + 5);
                try {
                    int hour = Integer.parseInt(filename.substring(0, 2));
                    int minute = Integer.parseInt(filename.substring(2));

                    Calendar calendar = Calendar.getInstance(UTC);
                    calendar.setTimeInMillis(result);

                    calendar.set(Calendar.HOUR_OF_DAY, hour);
                    calendar.set(Calendar.MINUTE, minute);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);

                    // Example: a file written at 14:05 UTC whose name ends "_1530.png.mdra" starts
                    // at 15:30 that day, which is later, so it moves back one day to 15:30 of the
                    // previous day.
                    while (calendar.getTimeInMillis() > result) {
                        calendar.add(Calendar.DAY_OF_MONTH, -1);
                    }

                    return calendar.getTimeInMillis();
                } catch (NumberFormatException e) {
                }
            }
        }

        if (filename.endsWith(EXTENSION_INDEX1) && !filename.startsWith(PREFIX_MAP) && file.length() > 0) {
            //check also associated x folder
            File xDir = new File(file.getAbsolutePath() + "x");
            if (xDir.exists() && xDir.isDirectory()) {
                String[] files = xDir.list();
                for (String f : files) {
                    try {
                        return Long.parseLong(f);
                    } catch (NumberFormatException e) {
                    }
                }
            }
        }

        return result;
    }

    /**
     * reinits cache dirs while holding the RWL writeLock
     *
     * @throws IOException
     */
    private void reinit() throws IOException {
        try {
            RWL.writeLock().lockInterruptibly();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }

        try {
            //reinit all directories
            String[] files = cacheDir.list();
            if (files == null) {
                files = new String[0];
            } else {
                Arrays.sort(files);
            }
            // cacheDir is kept as it is; only the three subdirectories are chosen again,
            // recreating any that have vanished.
            mapDir = checkDir(files, DIR_MAP);
            rainDir = checkDir(files, DIR_RAIN);
            tempDir = checkDir(files, DIR_TEMP);
        } finally {
            RWL.writeLock().unlock();
        }
    }

    /**
     * Calculates the sum of all file sizes of the specified files (recursively)
     *
     * @param files
     * @return
     */
    private static long size(File[] files) {
        long size = 0;

        //add up sizes
        for (File file : files) {
            if (file.isDirectory()) {
                try {
                    // Nested folders add their contents; a StackOverflowError from very deep
                    // nesting is logged, and that branch adds nothing.
                    size += size(file.listFiles());
                } catch (StackOverflowError e) {
                    Log.w("RainAlarm", e);
                }
            } else {
                size += file.length();
            }
        }
        return size;
    }

    /**
     * Moves temp to the path check, creating check's parent directory first, and returns check
     * whether or not the rename succeeded.
     */
    private File tempToReal(File temp, File check, long lastModified) {
        File destDir = check.getParentFile();
        if (!destDir.exists()) {
            destDir.mkdir();
        }

        temp.renameTo(check);
        return check;
    }

    ///////////////////////////////
    //          Methods          //
    ///////////////////////////////

    public boolean check() {
        // Reports whether cacheDir can be listed, calling File.listFiles(FilenameFilter) through
        // reflection with a proxy filter backed by NameFilter. The result is true when cacheDir
        // exists and the listing is non-null. It is also true when cacheDir has vanished, which is
        // taken as unmounted external storage, and false when any reflective step fails.
        try {
            NameFilter filter = new NameFilter(this);
            Class<?> filterClass = Class.forName("java.io.FilenameFilter");
            // The proxy routes each accept(dir, name) call to NameFilter.invoke.
            Object proxy = Proxy.newProxyInstance(filterClass.getClassLoader(), new Class[]{filterClass}, filter);

            Class<?> fileClass = Class.forName("java.io.File");
            Object file = fileClass.getConstructor(String.class).newInstance(cacheDir.getAbsolutePath());

            File[] files;
            try {
                files = (File[]) fileClass.getMethod("listFiles", filterClass).invoke(file, proxy);
                if (cacheDir.exists()) {
                    return files != null && files.length > -1;
                }

                //external is unmounted
                return true;
            } catch (ClassCastException e) {
                return false;
            }
        } catch (InstantiationException e) {
            return false;
        } catch (NoSuchMethodException e) {
            return false;
        } catch (IllegalAccessException e) {
            return false;
        } catch (InvocationTargetException e) {
            return false;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public void clear() {
        // Under the write lock, refreshes the directories and removes the empty marker files in
        // rainDir, so tiles that pointed to the no-image picture are downloaded again.
        RWL.writeLock().lock();
        try {
            //clear all directories
            init();
            deleteEmptyRecursively(rainDir);
        } finally {
            RWL.writeLock().unlock();
        }
    }

    public void clearAll() {
        // Queues all three subdirectories for background deletion, then runs init. init rebuilds
        // the fields only when cacheDir is unset, missing or internal; the download path creates a
        // missing parent directory before writing.
        RWL.writeLock().lock();
        try {
            //clear all directories
            delete(mapDir);
            delete(rainDir);
            delete(tempDir);
            init();
        } finally {
            RWL.writeLock().unlock();
        }
    }

    public void clearAndConvert() {
        // Under the write lock, moves map files starting with m10_ or m9_ into "<map>.tmp" for
        // background deletion. It renames every other ".png" file in mapDir and rainDir by
        // appending EXTENSION, so "5_17_11.png" becomes "5_17_11.png.mdra".
        RWL.writeLock().lock();
        try {
            //clear map directory and convert as many files as possible
            File convertDir = new File(mapDir.getParentFile(), mapDir.getName() + ".tmp");
            File convert;
            convertDir.mkdir();
            String[] list = mapDir.list();
            if (list != null) {
                for (String file : list) {
                    //move m10_ and m9_ files to the delete folder
                    if (file.startsWith("m10_") || file.startsWith("m9_")) {
                        convert = new File(convertDir, file);
                        new File(mapDir, file).renameTo(convert);
                    } else if (file.endsWith(".png")) {
                        //convert all other files
                        convert = new File(mapDir, file + EXTENSION);
                        new File(mapDir, file).renameTo(convert);
                    }
                }
            }

            list = rainDir.list();
            if (list != null) {
                for (String file : list) {
                    if (file.endsWith(".png")) {
                        convert = new File(rainDir, file + EXTENSION);
                        new File(rainDir, file).renameTo(convert);
                    }
                }
            }

            // The .tmp directory is queued even when nothing was moved into it.
            String absPath = convertDir.getAbsolutePath();
            Intent intent = new Intent(absPath, null, context, DeleteService.class);
            intent.putExtra("filename", absPath);
            DeleteService.enqueueDelete(context, intent.getStringExtra("filename"));
        } finally {
            RWL.writeLock().unlock();
        }
    }

    public void clearMap() {
        // Queues only mapDir for background deletion, then runs init as clearAll does.
        RWL.writeLock().lock();
        try {
            //clear all directories
            delete(mapDir);
            init();
        } finally {
            RWL.writeLock().unlock();
        }
    }

    /**
     * Deletes all oversized or outdated files
     *
     * @throws IOException
     */
    public void clearOversize() throws IOException {
        File dir;
        try {
            // Arrays.sort can throw IllegalArgumentException when a comparator contradicts itself,
            // and lastModified reads times from disk on every comparison while files may change.
            // Each folder therefore gets one retry, and a second failure is ignored.
            clearOversize(rainDir, MAX_SIZE, true);
        } catch (IllegalArgumentException e) {
            try {
                clearOversize(rainDir, MAX_SIZE, true);
            } catch (IllegalArgumentException e1) {
            }
        }
        try {
            //map folder can hold a few maps
            clearOversize(mapDir, MAP_MAX_SIZE, false);
        } catch (IllegalArgumentException e) {
            try {
                clearOversize(mapDir, MAP_MAX_SIZE, false);
            } catch (IllegalArgumentException e1) {
            }
        }

        // tempDir receives downloads of the no-image picture before they are moved to MIN_FILE.
        // Its contents are removed, while tempDir stays because its name has no ".tmp" suffix.
        deleteRecursively(tempDir);

        if (cacheDir.exists()) {
            String[] files = cacheDir.list();
            if (files != null) {
                for (String file : files) {
                    dir = new File(cacheDir, file);
                    if (dir.isDirectory()) {
                        // Any other directory, such as an unused numbered copy made by checkDir,
                        // is removed if it is a ".tmp" folder and is otherwise held to the
                        // 50,000-byte cap and the one-day limit.
                        if (!dir.equals(rainDir) && !dir.equals(mapDir) && !dir.equals(tempDir)) {
                            if (dir.getName().endsWith(".tmp")) {
                                //old temp folder
                                deleteRecursively(dir);
                            } else {
                                try {
                                    clearOversize(dir, MAX_SIZE_OTHER, true);
                                } catch (IllegalArgumentException e) {
                                    try {
                                        clearOversize(dir, MAX_SIZE_OTHER, true);
                                    } catch (IllegalArgumentException e1) {
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Once external storage is in use, the internal cache's map, rain and temp folders are
        // emptied; the folders themselves remain because deleteRecursively keeps directories
        // without a ".tmp" suffix.
        if (external) {
            //clear out possible old files
            File context = this.context.getCacheDir();
            deleteRecursively(new File(context, DIR_MAP));
            deleteRecursively(new File(context, DIR_RAIN));
            deleteRecursively(new File(context, DIR_TEMP));
        }
    }

    /**
     * Gives up one holder count on the static no-image bitmap and clears the static reference when
     * a loader is collected.
     */
    @Override
    protected void finalize() throws Throwable {
        //discard min
        if (min != null) {
            min.recycle();
            min = null;
        }
        super.finalize();
    }

    /**
     * Gets a map or rain bitmap from cache or download
     *
     * @param location
     * @param sampleSize
     * @param zoom
     * @param type
     * @param forceReload
     * @param highRes
     * @return
     * @throws IOException
     */
    @SneakyThrows
    public CachedBitmap getBitmap(URL location, int sampleSize, int zoom, int type, boolean forceReload, boolean highRes) {
        try {
            // The read lock is held for the whole call, so cleanup renames and re-initialisation,
            // which take the write lock, cannot move directories during the load.
            RWL.readLock().lockInterruptibly();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        try {
            //type 0 loads map tiles, other types rain images
            boolean map = type == 0;

            //filename of cached image
            String path = location.getFile();
            // Maps keep the last two path segments joined by "_"; rain images keep the first and
            // the last one. getFile() includes any query, so the query becomes part of the name.
            // Example: "/5/17/11.png" at zoom 5 as a low-res map gives "mld5_17_11.png.mdra".
            // "/img/rain_1530.png" at zoom 3 gives "3_img_rain_1530.png.mdra".
            int url = path.lastIndexOf('/');
            if (url >= 0) {
                if (map) {
                    int url2 = path.lastIndexOf('/', url - 1);
                    path = path.substring(url2 + 1, url) + "_" + path.substring(url + 1);
                } else {
                    // The first segment (the layer, rain or snow) keeps the palettes' tiles apart.
                    path = path.substring(1, Math.max(1, path.indexOf('/', 1) + 1)).replace('/', '_') + path.substring(url + 1);
                }
            }

            path = zoom + "_" + path;
            if (map && !highRes) {
                path = "mld" + path;
            } else if (map && highRes) {
                path = "mhd" + path;
            }
            path += EXTENSION;

            // Maps go to mapDir, and all other types go to rainDir.
            File cacheFile = new File(map ? mapDir : rainDir, path);

            // A cached map is used at any age. A type 1 image is used for ten minutes, or for a
            // day when it is an empty marker; other types are used for a day. Example: a type 1
            // file last modified 12 minutes ago is downloaded again if it has content, but still
            // used if it is an empty marker.
            if (!forceReload && cacheFile.exists() && cacheFile.isFile() && (
                    map
                            || type == 1 && System.currentTimeMillis() - lastModified(cacheFile) <= DUE_DATE
                            || (type == 1 && cacheFile.length() == 0 && System.currentTimeMillis() - lastModified(cacheFile) <= DUE_DATE_PAST)
                            || (type > 1 && System.currentTimeMillis() - lastModified(cacheFile) <= DUE_DATE_PAST)
            )) {
                //return cached image
                try {
                    Bitmap bmpOut = null;
                    // An empty rain file is a marker for the no-image picture; if that picture is
                    // unavailable, the code falls through to a download.
                    if (cacheFile.length() == 0 && !map) {
                        //no image available
                        CachedBitmap result = getMin(sampleSize);
                        if (result != null) {
                            return result;
                        }
                    } else if (!(cacheFile.length() == 0 && map)) {
                        //cachedLoader configuration
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = sampleSize;
                        options.inPreferredConfig = CONF;
                        // An empty map file skips decoding, and a file that fails to decode leaves
                        // bmpOut null; both lead to a download.
                        bmpOut = BitmapFactory.decodeFile(cacheFile.getPath(), options);

                        Calendar cal = null;
                        // Only rain images carry a time, taken from lastModified so it reflects
                        // the name's _HHMM or the x folder.
                        if (!map) {
                            cal = Calendar.getInstance(UTC);
                            cal.setTimeInMillis(lastModified(cacheFile));
                        }

                        if (bmpOut == null) {
                            //broken file
                        } else {
                            //return file from cache
                            return new CachedBitmap(bmpOut, cal, sampleSize);
                        }
                    }
                } catch (OutOfMemoryError e) {
                    IOException i = new IOException();
                    i.initCause(e);
                    throw i;
                }
            }

            //try download image
            byte[] data = null;
            InputStream is = null;
            OutputStream out = null;
            HttpURLConnection urlConnection = null;
            boolean syncAcquired = false;
            boolean done = false;
            boolean min = false;
            File realFile = cacheFile;
            long lastModified = System.currentTimeMillis();
            try {
                //get data
                urlConnection = (HttpURLConnection) new URL(Loader.url(location.toString())).openConnection();

                urlConnection.setConnectTimeout(15000);
                urlConnection.setReadTimeout(20000);
                urlConnection.connect();

                int expectedLength = urlConnection.getContentLength();
                // -1 means the server sent no length; 8192 bytes is then only the starting
                // capacity, and the buffer still grows.
                if (expectedLength == -1) {
                    expectedLength = 8192;
                }

                ByteArrayOutputStream bytesOut = new ByteArrayOutputStream(expectedLength);

                // The shared no-image picture is recognised by the connection's URL and written to
                // tempDir under the tile's name, so MIN_FILE stays whole until it is replaced;
                // realFile remembers where the tile belongs.
                min = urlConnection.getURL().getFile().endsWith(MIN_URL);
                if (min) {
                    cacheFile = new File(tempDir, path);
                    lastModified = System.currentTimeMillis();
                }

                //ensure cacheFile is writeable
                if (!cacheFile.exists()) {
                    File dir = cacheFile.getParentFile();
                    if (!dir.exists()) {
                        dir.mkdir();
                    }

                    try {
                        cacheFile.createNewFile();
                    } catch (IOException e) {
                        Throwable c = e.getCause();
                        // ENOENT means a directory on the path is missing. ReentrantReadWriteLock
                        // cannot upgrade a read lock to a write lock, so the read lock is
                        // released, reinit runs with the write lock, and the read lock is taken
                        // again before the file is created in the newly chosen directory.
                        if (e.getMessage().contains("ENOENT")) {
                            //cacheDir possibly changed
                            //reinit and retry file creation
                            RWL.readLock().unlock();
                            try {
                                reinit();
                            } finally {
                                RWL.readLock().lock();
                            }
                            cacheFile = new File(min ? tempDir : (map ? mapDir : rainDir), cacheFile.getName());
                        }

                        cacheFile.createNewFile();
                    }
                }

                is = urlConnection.getInputStream();

                if (!map) {
                    //use the server date for rain images
                    lastModified = urlConnection.getLastModified();
                }
                if (is == null) {
                    throw new IOException("no inputStream");
                }

                byte[] buf = new byte[8192];
                int len = 0;
                // If the no-image picture is already cached, the body is read to its end and
                // discarded. The still-empty temp file is moved to the tile's path, so the tile
                // becomes an empty marker that later loads resolve through getMin.
                if (min) {
                    CachedBitmap result = getMin(sampleSize);
                    if (result != null) {
                        while ((len = is.read(buf)) >= 0) {
                        }
                        //abort parsing with cached version
                        tempToReal(cacheFile, realFile, lastModified);
                        return result;
                    } else {
                        //acquire MIN file first
                        minSync.acquire();
                        syncAcquired = true;
                    }
                }

                //parse data
                out = new FileOutputStream(cacheFile);

                // Each chunk goes both to the file and to memory, so the image is decoded from
                // memory without reading the file back.
                while (true) {
                    len = is.read(buf);
                    if (len >= 0) {
                        out.write(buf, 0, len);
                        bytesOut.write(buf, 0, len);
                    } else {
                        break;
                    }
                }
                done = true;
                data = bytesOut.toByteArray();
                bytesOut.close();
            } catch (IOException e) {
                // Reading and closing the error stream lets HttpURLConnection reuse the connection
                // after an HTTP error.
                if (urlConnection != null) {
                    InputStream errorStream = null;
                    try {
                        errorStream = urlConnection.getErrorStream();
                        if (errorStream != null) {
                            byte[] buf = new byte[8192];
                            int len = 0;
                            while ((len = errorStream.read(buf)) >= 0) {
                            }
                        }
                    } catch (IOException a) {
                    } finally {
                        if (errorStream != null) {
                            try {
                                errorStream.close();
                            } catch (IOException a) {
                            }
                        }
                    }
                }

                //download failed until now
                if (cacheFile.exists()) {
                    // A partial or empty file must not stay behind, since an empty rain file would
                    // later count as a marker.
                    cacheFile.delete();
                }

                throw e;
            } catch (InterruptedException e) {
                //download failed
                if (cacheFile.exists()) {
                    cacheFile.delete();
                }

                IOException f = new IOException();
                f.initCause(e);
                throw f;
            } finally {
                if (out != null) {
                    try {
                        out.flush();
                    } catch (IOException e) {
                    }
                    try {
                        out.close();
                    } catch (IOException e) {
                    }
                }

                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }

                // The permit is released here only when the copy did not finish; on success the
                // later finally releases it after decoding.
                if (syncAcquired && !done) {
                    minSync.release();
                }
            }

            try {
                //move file from temp to cache
                if (min) {
                    // The downloaded picture replaces MIN_FILE in the tile's directory, and
                    // cacheFile now refers to MIN_FILE.
                    cacheFile = tempToReal(cacheFile, new File(map ? mapDir : rainDir, MIN_FILE), lastModified);
                    File dir = cacheFile.getParentFile();
                    if (!dir.exists()) {
                        dir.mkdir();
                    }
                    cacheFile.createNewFile();
                }

                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = sampleSize;
                    options.inPreferredConfig = CONF;
                    // Decoding uses the in-memory bytes with the same sample size and pixel format
                    // as cache reads.
                    Bitmap bmpOut = BitmapFactory.decodeByteArray(data, 0, data.length, options);

                    if (bmpOut == null) {
                        //delete invalid file
                        if (cacheFile.exists()) {
                            cacheFile.delete();
                        }
                        throw new IOException("bitmap == null " + min);
                    }

                    if (min) {
                        // The previous static copy gives up one holder. The new one starts with
                        // one holder for the static reference, and acquire adds one for the
                        // caller.
                        if (CachedLoader.min != null) {
                            CachedLoader.min.recycle();
                        }
                        CachedLoader.min = new CachedBitmap(bmpOut, null, sampleSize);

                        CachedLoader.min.acquire();
                        return CachedLoader.min;
                    }

                    //check date
                    Calendar cal = Calendar.getInstance(UTC);
                    cal.setTimeInMillis(lastModified);

                    if (type == 1) {
                        //remember timestamp of image
                        File xfile = new File(cacheFile.getAbsolutePath() + "x");
                        if (!xfile.mkdir()) {
                            //already exists -> delete others
                            File[] xfiles = xfile.listFiles();
                            for (File x : xfiles) {
                                x.delete();
                            }
                        }
                        xfile = new File(xfile, Long.toString(lastModified));

                        xfile.createNewFile();
                    }

                    //return retrieved image
                    return new CachedBitmap(bmpOut, cal, sampleSize);
                } catch (OutOfMemoryError e) {
                    IOException i = new IOException();
                    i.initCause(e);
                    throw i;
                }
            } finally {
                if (syncAcquired) {
                    minSync.release();
                }
            }
        } finally {
            RWL.readLock().unlock();
        }
    }

    /**
     * Gets the data of a map or rain image from cache or download
     *
     * @param location
     * @param zoom
     * @param type
     * @param forceReload
     * @param highRes
     * @return
     * @throws IOException
     */
    @SneakyThrows
    public CachedData getData(URL location, int zoom, int type, boolean forceReload, boolean highRes) {
        try {
            RWL.readLock().lockInterruptibly();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        try {
            //type 0 loads map tiles, other types rain images
            boolean map = type == 0;

            //filename of cached image
            String path = location.getFile();
            int url = path.lastIndexOf('/');
            if (url >= 0) {
                if (map) {
                    int url2 = path.lastIndexOf('/', url - 1);
                    path = path.substring(url2 + 1, url) + "_" + path.substring(url + 1);
                } else {
                    // The first segment (the layer, rain or snow) keeps the palettes' tiles apart.
                    path = path.substring(1, Math.max(1, path.indexOf('/', 1) + 1)).replace('/', '_') + path.substring(url + 1);
                }
            }

            path = zoom + "_" + path;
            if (map && !highRes) {
                path = "mld" + path;
            } else if (map && highRes) {
                path = "mhd" + path;
            }
            path += EXTENSION;

            // Data of every type, maps included, is stored under rainDir.
            File cacheFile = new File(rainDir, path);

            // None of these conditions accepts type 0, so map data is always downloaded; the rain
            // rules match getBitmap's.
            if (!forceReload && cacheFile.exists() && (
                    type == 1 && System.currentTimeMillis() - lastModified(cacheFile) <= DUE_DATE
                            || (type == 1 && cacheFile.length() == 0 && System.currentTimeMillis() - lastModified(cacheFile) <= DUE_DATE_PAST)
                            || (type > 1 && System.currentTimeMillis() - lastModified(cacheFile) <= DUE_DATE_PAST)
            )) {
                //return cached image
                try {
                    byte[] data = null;
                    CachedData result = null;
                    // An empty file is the no-image marker and resolves to the shared bytes, or to
                    // a new download if MIN_FILE is missing or more than a day old.
                    if (cacheFile.length() == 0) {
                        //no image available
                        result = getMinData();
                        if (result != null) {
                            return result;
                        }
                    } else {
                        data = FileUtil.loadFile(cacheFile);

                        Calendar cal = Calendar.getInstance(UTC);
                        cal.setTimeInMillis(lastModified(cacheFile));

                        if (data == null) {
                            //broken file
                        } else {
                            //return file from cache
                            return new CachedData(data, cal);
                        }
                    }
                } catch (OutOfMemoryError e) {
                    IOException i = new IOException();
                    i.initCause(e);
                    throw i;
                }
            }

            //try download image
            byte[] data = null;
            InputStream is = null;
            OutputStream out = null;
            boolean syncAcquired = false;
            boolean done = false;
            boolean min = false;
            HttpURLConnection urlConnection = null;
            File realFile = cacheFile;
            long lastModified = System.currentTimeMillis();
            try {
                //get data
                urlConnection = (HttpURLConnection) new URL(Loader.url(location.toString())).openConnection();

                urlConnection.setConnectTimeout(15000);
                urlConnection.setReadTimeout(20000);
                urlConnection.connect();

                int expectedLength = urlConnection.getContentLength();
                if (expectedLength == -1) {
                    expectedLength = 8192;
                }

                ByteArrayOutputStream bytesOut = new ByteArrayOutputStream(expectedLength);

                min = urlConnection.getURL().getFile().endsWith(MIN_URL);
                if (min) {
                    cacheFile = new File(tempDir, path);
                    lastModified = System.currentTimeMillis();
                }

                //ensure cacheFile is writeable
                if (!cacheFile.exists()) {
                    File dir = cacheFile.getParentFile();
                    if (!dir.exists()) {
                        dir.mkdir();
                    }

                    // Unlike getBitmap, there is no retry here for a missing directory; a failed
                    // createNewFile ends the call with its IOException.
                    cacheFile.createNewFile();
                }

                is = urlConnection.getInputStream();

                if (!map) {
                    //use the server date for rain images
                    lastModified = urlConnection.getLastModified();
                }
                if (is == null) {
                    throw new IOException("no inputStream");
                }

                byte[] buf = new byte[4096];
                int len = 0;
                // The marker handling matches getBitmap's, with minSyncData guarding the bytes.
                if (min) {
                    CachedData result = getMinData();
                    if (result != null) {
                        while ((len = is.read(buf)) >= 0) {
                        }
                        //abort parsing with cached version
                        tempToReal(cacheFile, realFile, lastModified);
                        return result;
                    } else {
                        //acquire MIN file first
                        minSyncData.acquire();
                        syncAcquired = true;
                    }
                }

                //parse data
                out = new FileOutputStream(cacheFile);

                while (true) {
                    len = is.read(buf);
                    if (len >= 0) {
                        out.write(buf, 0, len);
                        bytesOut.write(buf, 0, len);
                    } else {
                        break;
                    }
                }
                done = true;
                data = bytesOut.toByteArray();
                bytesOut.close();
            } catch (IOException e) {
                if (urlConnection != null) {
                    InputStream errorStream = null;
                    try {
                        errorStream = urlConnection.getErrorStream();
                        if (errorStream != null) {
                            byte[] buf = new byte[8192];
                            int len = 0;
                            while ((len = errorStream.read(buf)) >= 0) {
                            }
                        }
                    } catch (IOException a) {
                    } finally {
                        if (errorStream != null) {
                            try {
                                errorStream.close();
                            } catch (IOException a) {
                            }
                        }
                    }
                }

                //download failed until now
                if (cacheFile.exists()) {
                    cacheFile.delete();
                }

                throw e;
            } catch (InterruptedException e) {
                //download failed
                if (cacheFile.exists()) {
                    cacheFile.delete();
                }

                IOException f = new IOException();
                f.initCause(e);
                throw f;
            } finally {
                if (syncAcquired && !done) {
                    minSyncData.release();
                }

                if (out != null) {
                    try {
                        out.flush();
                    } catch (IOException e) {
                    }
                    try {
                        out.close();
                    } catch (IOException e) {
                    }
                }

                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
            }

            try {
                //move file from temp to cache
                if (min) {
                    cacheFile = tempToReal(cacheFile, new File(rainDir, MIN_FILE), lastModified);
                    File dir = cacheFile.getParentFile();
                    if (!dir.exists()) {
                        dir.mkdir();
                    }
                    cacheFile.createNewFile();
                }

                if (data != null) {
                    try {
                        if (min) {
                            // The new bytes replace minData directly; byte arrays need no holder
                            // count.
                            minData = new CachedData(data, null);
                            return minData;
                        }

                        //check date
                        Calendar cal = Calendar.getInstance(UTC);
                        cal.setTimeInMillis(lastModified);

                        // As in getBitmap, the time is stored in the x folder for lastModified to
                        // read back.
                        if (type == 1) {
                            //remember timestamp of image
                            File xfile = new File(cacheFile.getAbsolutePath() + "x");
                            if (!xfile.mkdir()) {
                                //already exists -> delete others
                                File[] xfiles = xfile.listFiles();
                                for (File x : xfiles) {
                                    x.delete();
                                }
                            }
                            xfile = new File(xfile, Long.toString(lastModified));

                            xfile.createNewFile();
                        }

                        //return retrieved data
                        return new CachedData(data, cal);
                    } catch (OutOfMemoryError e) {
                        IOException i = new IOException();
                        i.initCause(e);
                        throw i;
                    }
                } else {
                    //delete invalid file
                    if (cacheFile.exists()) {
                        cacheFile.delete();
                    }

                    throw new IOException("data == null");
                }
            } finally {
                if (syncAcquired) {
                    minSyncData.release();
                }
            }
        } finally {
            RWL.readLock().unlock();
        }
    }

    /**
     * A decoded image with its sample size and, for rain images, its time. The shared "no image"
     * bitmap goes to many tiles at once: acquire() counts each further holder, and recycle()
     * frees the bitmap when the last one lets go.
     */
    public static class CachedBitmap {
        public Bitmap bitmap;
        public Calendar lastModified;
        public int sampleSize;
        /**
         * Counts current holders, starting at one for whoever created the object.
         */
        private int holders = 1;

        public CachedBitmap(Bitmap bitmap, Calendar lastModified, int sampleSize) {
            this.bitmap = bitmap;
            this.lastModified = lastModified;
            this.sampleSize = sampleSize;
        }

        public synchronized void acquire() {
            holders++;
        }

        public synchronized void recycle() {
            // Further recycle calls after the bitmap is freed only lower the count.
            if (--holders <= 0 && bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
        }
    }

    /**
     * The raw bytes of an image with its time.
     */
    public static class CachedData {
        public byte[] data;
        public Calendar lastModified;

        public CachedData(byte[] data, Calendar lastModified) {
            this.data = data;
            this.lastModified = lastModified;
        }
    }

    /**
     * Accepts the cpu0, cpu1, … entries of /sys/devices/system/cpu.
     */
    static class CpuFilter implements FileFilter {
        @Override
        public boolean accept(File file) {
            // Only digits may follow "cpu", so entries such as cpufreq or cpuidle are not counted.
            return file.getName().matches("cpu[0-9]+");
        }
    }

    /**
     * Orders files oldest first by lastModified(File).
     */
    static class FileAgeComparator implements Comparator<File> {
        @Override
        public int compare(File a, File b) {
            // Long.compare avoids the overflow that subtracting two long times and casting the
            // result to int could cause.
            return Long.compare(lastModified(a), lastModified(b));
        }
    }

    /**
     * The FilenameFilter behind check(): accepts the loader's own folders.
     */
    static class NameFilter implements InvocationHandler {
        final CachedLoader loader;

        NameFilter(CachedLoader loader) {
            this.loader = loader;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            // args[1] is the name parameter of FilenameFilter.accept(File dir, String name).
            String name = (String) args[1];
            return name.equals(loader.mapDir.getName()) || name.equals(loader.rainDir.getName()) || name.equals(loader.tempDir.getName());
        }
    }
}
