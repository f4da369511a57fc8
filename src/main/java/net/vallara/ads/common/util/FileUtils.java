/*
 * File and stream helpers that write text, copy streams to disk, and read whole raw resources or
 * files under the app's files directory, optionally decrypting what they read through
 * AesDecryptor. Reads go through readStream, which gathers a stream into one array. Failures are
 * mostly printed and reported as false or null rather than thrown.
 */
package net.vallara.ads.common.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {

    public static boolean writeFile(File file,
                                    String content) {
        // Missing parent folders and the file are created first. A failed createNewFile is only
        // printed; opening the FileOutputStream below then decides success.
        if (!file.exists()) {
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        FileOutputStream output = null;
        try {
            // Opening without append truncates any existing content, and the text is encoded in
            // the platform default charset.
            output = new FileOutputStream(file);
            output.write(content.getBytes());
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Takes ownership of inputStream: it is closed in finally whether the copy succeeds or fails,
     * and the target file is overwritten.
     */
    public static boolean copyStreamToFile(InputStream inputStream, String filePath) {
        if (inputStream == null) {
            return false;
        }

        File outFile = new File(filePath);
        if (!outFile.exists()) {
            outFile.getParentFile().mkdirs();
            try {
                outFile.createNewFile();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }

        FileOutputStream output = null;
        try {
            output = new FileOutputStream(filePath);
            int len = 0;
            byte[] buffer = new byte[1444];
            while ((len = inputStream.read(buffer)) != -1) {
                output.write(buffer, 0, len);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // The output is closed before the input, and an IOException from the first close skips
            // the second.
            try {
                if (output != null) {
                    output.close();
                }
                inputStream.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * With needDecrypt set, the raw bytes are treated as Base64 text and the decrypted bytes are
     * returned, or null if decryption fails. An empty resource gives an empty array, which is
     * still passed to decryption.
     */
    public static byte[] readRawResource(Context context, int resId, boolean needDecrypt) {
        if (context == null) {
            return null;
        }

        InputStream is = null;
        byte[] cfgContents = null;
        try {
            is = context.getResources().openRawResource(resId);
            if (is != null) {
                cfgContents = readStream(is);
                if (cfgContents != null && needDecrypt) {
                    return AesDecryptor.decrypt(cfgContents);
                }
            }
            return cfgContents;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static byte[] readFileBytes(Context context, String filePath, boolean needDecrypt) {
        // filePath is resolved under the app's private files directory.
        File configFile = new File(context.getFilesDir(), filePath);
        InputStream is = null;
        byte[] configBuffer = null;
        try {
            // A missing path or a directory yields null after a debug log. If an exception occurs,
            // it is printed and whatever configBuffer already holds is returned.
            if (configFile.isFile() && configFile.exists()) {
                is = new FileInputStream(configFile);
                configBuffer = readStream(is);

                if (needDecrypt) {
                    configBuffer = AesDecryptor.decrypt(configBuffer);
                }
            } else {
                Logger.debug("找不到指定的文件");
                is = null;
            }
        } catch (Exception e) {
            Logger.debug("读取文件内容出错");
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return configBuffer;
    }

    /**
     * Reads the stream in 1024-byte chunks until its end.
     */
    private static byte[] readStream(InputStream inputStream) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        int count = -1;
        byte[] data = new byte[1024];
        do {
            try {
                count = inputStream.read(data);
                // read returns -1 at the end of the stream, which ends the loop. A read error is
                // printed and also ends it, so the bytes gathered so far are returned and the
                // result is never null.
                if (count > 0) {
                    buffer.write(data, 0, count);
                }
            } catch (Exception e) {
                e.printStackTrace();
                count = -1;
            }
        } while (count > 0);
        return buffer.toByteArray();
    }

}
