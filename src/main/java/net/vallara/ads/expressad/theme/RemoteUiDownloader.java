/*
 * Downloads a zip from a remote URL and unpacks it into a local directory, reporting the result to
 * a Listener. start() checks that localPath doesn't exist, prepares localPath.tmp.zip and hands it
 * to an HttpConnection. The connection's callback unzips into localPath.tmp, renames that to
 * localPath and deletes the zip. Failures found before the download are posted through a Handler,
 * while download outcomes are reported inside the connection callback. setListener must come
 * before start(), because the early failures capture the listener at the moment they are posted.
 */
package net.vallara.ads.expressad.theme;

import android.os.Handler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.vallara.ads.common.network.HttpConnection;
import net.vallara.ads.common.util.StorageUtils;
import net.vallara.ads.common.util.ErrorInfo;
import net.vallara.ads.common.util.Logger;

public class RemoteUiDownloader {
    private String remoteUiUrl;
    private String localPath;
    private Listener listener;
    private HttpConnection downloader;
    private String TAG = "RemoteUI";

    public RemoteUiDownloader(String remoteUiUrl, String localPath) {
        this.remoteUiUrl = remoteUiUrl;
        this.localPath = localPath;
    }

    /**
     * new Handler() binds to the calling thread's Looper, so start() needs a thread with one. The
     * listener hears of the failure only after start() returns, and the listener captured here is
     * told even if reset() runs in between.
     */
    private void notifyFailureAsync(final int errorCode, final Listener listener) {
        if (listener != null) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    notifyFailure(errorCode, listener);
                }
            });
        }
    }

    private void notifySuccess(String localPath, Listener listener) {
        if (listener != null) {
            listener.onSuccess(this, localPath);
        }
    }

    /**
     * Deletes and recreates target, then extracts each entry into it. The first failure returns
     * false and leaves partial output, which the caller removes. mkdir makes only one level, so
     * target's parent must already exist.
     */
    private boolean unzip(File zip, File target) {
        StorageUtils.deleteRecursively(target);
        if (!target.mkdir()) {
            Logger.debugTagged("", String.format("mkdir %s for unzip fail", target.getPath()));
            return false;
        }
        ZipInputStream in;
        try {
            in = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip)));
        } catch (FileNotFoundException e) {
            if (Logger.checkDebugBuild()) {
                Logger.debug(e.toString());
            }
            return false;
        }

        byte[] buffer = new byte[8192];
        try {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                File file = new File(target, entry.getName());
                // entries must stay inside the target directory
                if (!file.getCanonicalPath().startsWith(target.getCanonicalPath() + File.separator)) {
                    Logger.debugTagged(TAG, String.format("unzipped entry %s is outside target dir", entry.getName()));
                    return false;
                }
                // Files are written without creating their parent directories, so directory
                // entries must come before their contents; otherwise FileOutputStream throws and
                // the catch below returns false.
                if (entry.isDirectory()) {
                    if (!file.mkdir()) {
                        Logger.debugTagged(TAG, String.format("mkdir %s for unzipped dir fail", file.getPath()));
                        return false;
                    }
                    continue;
                }
                FileOutputStream out = new FileOutputStream(file);
                try {
                    while (true) {
                        int read = in.read(buffer);
                        if (read == -1) break;
                        out.write(buffer, 0, read);
                    }
                } finally {
                    out.close();
                }
            }
        } catch (IOException ioException) {
            ioException.printStackTrace();
            return false;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    private void notifyFailure(int errorCode, Listener listener) {
        if (listener != null) {
            ErrorInfo error = new ErrorInfo(errorCode, "RemoteZipDownloader");
            listener.onFailure(this, error);
        }
    }

    /**
     * Once downloader is assigned below, every later call returns here, even after the download
     * ends or reset() cancels it; only the code-4 exit comes earlier and still allows a retry.
     */
    public void start() {
        if (downloader != null) {
            return;
        }

        Logger.debugTagged(TAG, String.format("start download RemoteUI(%s) to localPath(%s)", remoteUiUrl, localPath));
        final File target = new File(localPath);
        if (target.exists()) {
            Logger.debugTagged(TAG, "Download path is already exists");
            notifyFailureAsync(4, listener);
            return;
        }

        // Because extraction goes into localPath.tmp and is renamed only after it succeeds,
        // localPath appears only after a full extraction.
        final File tempFile = new File(localPath + ".tmp");

        downloader = new HttpConnection(remoteUiUrl);
        final File zipFile = new File(localPath + ".tmp.zip");
        // A leftover zip is deleted and an empty one is created; if either step fails, code 3 is
        // reported.
        if (zipFile.exists()) {
            if (!zipFile.delete()) {
                Logger.debugTagged(TAG, String.format("Remove exiting downloadZipFile(%s) fail", zipFile.getPath()));
                notifyFailureAsync(3, listener);
                return;
            }
        }
        boolean createError = false;
        try {
            createError = !zipFile.createNewFile();
        } catch (IOException e) {
            if (Logger.checkDebugBuild()) {
                Logger.debugTagged(TAG, e.toString());
            }
            createError = true;
        }
        if (createError) {
            Logger.debugTagged(TAG, String.format("Create downloadZipFile(%s) fail", zipFile.getPath()));
            notifyFailureAsync(3, listener);
            return;
        }

        downloader.setDownloadFile(zipFile);
        downloader.setResultListener(new HttpConnection.ResultListener() {
            @Override
            public void onSuccess(HttpConnection connection) {
                // An unsuccessful response gives code 1, and an unzip or rename failure gives code
                // 2 after the temp directory is removed. Unlike the early failures, these are
                // delivered directly on the thread running this callback. The zip is deleted
                // afterwards in every case.
                if (connection.isSuccessful()) {
                    if (unzip(zipFile, tempFile) && tempFile.renameTo(target)) {
                        notifySuccess(localPath, listener);
                    } else {
                        StorageUtils.deleteRecursively(tempFile);
                        notifyFailure(2, listener);
                    }
                } else {
                    Logger.debugTagged(TAG, String.format("Download remoteUI(%s) fail", remoteUiUrl));
                    notifyFailure(1, listener);
                }
                zipFile.delete();
            }

            @Override
            public void onFailure(HttpConnection connection, ErrorInfo error) {
                if (Logger.isEnabled()) {
                    Logger.debugTagged(TAG, String.format("Download remoteUI(%s) fail : %s", remoteUiUrl, error.toString()));
                }
                if (listener != null) {
                    listener.onFailure(RemoteUiDownloader.this, error);
                }
                zipFile.delete();
            }
        });

        downloader.start();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Cancels any running download and clears the listener, so results that still arrive go
     * unreported. downloader stays set, so start() remains a no-op afterwards.
     */
    void reset() {
        if (downloader != null) {
            downloader.cancel();
        }
        listener = null;
    }

    public interface Listener {
        public void onSuccess(RemoteUiDownloader downloader, String path);

        public void onFailure(RemoteUiDownloader downloader, ErrorInfo error);
    }
}
