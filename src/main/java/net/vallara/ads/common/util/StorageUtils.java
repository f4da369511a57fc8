/*
 * File helpers for the download cache: choosing and remembering a cache directory, mapping URLs to
 * MD5-named files in it, and reading, writing and deleting files. Downloaders use getCachePath to
 * name files and writeFile to store bodies. As a result, the same URL maps to the same file for as
 * long as the remembered directory is kept. Most failures come back as null, "", false or -1.
 */
package net.vallara.ads.common.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;

public class StorageUtils
{
    /**
     * The cache directory, with a trailing separator, is computed on the first getCacheDir that
     * resolves one and then reused for the rest of the process.
     */
    private static String cacheDirPath;
    private static String otherPath;

    /**
     * Returns free external storage in megabytes, or -1 when it is not mounted or cannot be read.
     * The product is computed in long: for example, 2560 free blocks of 4096 bytes is 10485760
     * bytes, or 10 MB.
     */
    public static long getFreeSpaceMb()
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            try
            {
                File emulatedDirectory = Environment.getExternalStorageDirectory();
                StatFs stat = new StatFs(emulatedDirectory.getPath());
                long blockSize = stat.getBlockSize();
                return stat.getAvailableBlocks() * blockSize / 1024 / 1024;
            }
            catch (Exception e)
            {
                return -1;
            }
        }
        else
        {
            return -1;
        }
    }

    /**
     * Prefers a writable external cache directory when storage is mounted, and falls back to the
     * internal cache directory when that is missing or unwritable. The first result is kept for
     * later calls whatever context they pass. A NullPointerException, such as one from a null
     * context on the first call, yields null.
     */
    public static String getCacheDir(Context context)
    {
        File result = null;
        try
        {
            if (cacheDirPath == null)
            {
                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
                {
                    result = context.getExternalCacheDir();
                }
                // 忽略不可写的外部缓存目录
                if (result != null && !result.canWrite())
                {
                    result = null;
                }
                if (result == null)
                {
                    result = context.getCacheDir();
                    if (result == null)
                    {
                        return null;
                    }
                }
                // 空间不足阈值 (10M)，采用内存空间
                else if (getFreeSpaceMb() < 10)
                {
                    result = context.getCacheDir();
                    if (result == null)
                    {
                        return null;
                    }
                }
                cacheDirPath = result.getPath() + File.separator;
            }
            // 此处虽然没必要，但需要确保目录是存在的
            new File(cacheDirPath).mkdirs();
            return cacheDirPath;
        }
        catch (NullPointerException e)
        {
            return null;
        }
    }

    /**
     * Returns "" when the url is empty or no cache directory is available. Otherwise it returns
     * the directory plus the 32-character MD5 hex of the url, with no extension.
     */
    public static String getCachePath(Context context, String url)
    {
        if (TextUtils.isEmpty(url))
        {
            return "";
        }
        String cacheDir = getCacheDir(context);
        if (TextUtils.isEmpty(cacheDir))
        {
            return "";
        }
        return cacheDir + md5(url);
    }

    /**
     * Returns null when the file cannot be opened.
     */
    public static String readFile(File file)
    {
        try
        {
            return readStream(new FileInputStream(file));
        }
        catch (FileNotFoundException e)
        {
            if (Logger.isEnabled())
            {
                Logger.debugTagged(StorageUtils.class.getName(), e.toString());
            }
            return null;
        }
    }

    /**
     * Reads with the platform default charset and ends every line, including the last, with "\n".
     * So "\r\n" becomes "\n", a missing final newline is added, and an empty stream gives "". The
     * stream is closed on both success and failure.
     */
    public static String readStream(InputStream in)
    {
        try
        {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null)
            {
                builder.append(line).append("\n");
            }
            reader.close();
            return builder.toString();
        }
        catch (IOException e)
        {
            if (Logger.isEnabled())
            {
                Logger.debugTagged(StorageUtils.class.getName(), e.toString());
            }
            return null;
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                }
            }
        }
    }



    /**
     * Produces lower-case hex, two digits per byte, from the string's platform-default-charset
     * bytes. Each nibble is masked with 0x0F so that negative bytes print correctly: byte -1 gives
     * "f" and "f". Any exception, such as one from a null string, returns null.
     */
    public static String md5(String string)
    {
        try
        {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(string.getBytes());
            byte messageDigest[] = digest.digest();
            StringBuilder builder = new StringBuilder();
            for (byte aMessageDigest : messageDigest)
            {
                builder.append(Integer.toHexString((aMessageDigest >> 4) & 0x0F));
                builder.append(Integer.toHexString(aMessageDigest & 0x0F));
            }
            return builder.toString();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Overwrites the file after creating its parent directories, and returns false for a path with
     * no parent component. On IOException the partly written file is deleted, so later existence
     * checks do not take it for a finished download.
     */
    public static boolean writeFile(String filepath, byte[] data)
    {
        FileOutputStream fOutStream = null;
        try
        {
            File parentFile = new File(filepath).getParentFile();
            if (parentFile == null)
            {
                return false;
            }

            parentFile.mkdirs();

            fOutStream = new FileOutputStream(filepath, false);
            fOutStream.write(data);
            fOutStream.flush();
            fOutStream.close();
            return true;
        }
        catch (IOException e)
        {
            if (fOutStream != null)
            {
                try
                {
                    fOutStream.close();
                }
                catch (IOException e1)
                {
                    e1.printStackTrace();
                }
            }
            new File(filepath).delete();
            return false;
        }
    }

    /**
     * Deletes children depth first and ignores their results. The return value is that of deleting
     * file itself: false when it does not exist, or, for a directory, when something inside could
     * not be removed.
     */
    public static boolean deleteRecursively(File file)
    {
        if (file.exists())
        {
            File[] files = file.listFiles();
            if (files != null)
            {
                for (int i = 0; i < files.length; ++i)
                {
                    if (files[i].isDirectory())
                    {
                        deleteRecursively(files[i]);
                    }
                    else
                    {
                        files[i].delete();
                    }
                }
            }
        }

        return file.delete();
    }
}
