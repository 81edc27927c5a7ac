/*
 * Writes an HTTP response body to a destination file by way of a temporary file in a cache
 * directory, and resumes from the bytes already in that temp file when the response signals range
 * support. The constructor resolves both files from the request's path and URL and creates them
 * along with any missing folders. handleResponse then either finds that the destination already
 * has the expected size, or appends to or restarts the temp file while reporting progress to a
 * FileCallback, and finally renames the temp file onto the destination. downloadRange goes through
 * the same createTmpFile naming, so a caller can learn the resume offset before sending the
 * request.
 */
package com.yy.grace.converter.file;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.yy.grace.AbstractResponse;
import com.yy.grace.Call;
import com.yy.grace.Callback;
import com.yy.grace.Grace;
import com.yy.grace.ResponseBody;
import com.yy.grace.Utils;
import com.yy.grace.exception.CancelException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.zip.GZIPInputStream;

public class FileRequest<T> {
    private static final String TAG = "FileRequest";


    /**
     * Destination file, created empty at construction, so its length() can be compared with the
     * expected size in handleResponse.
     */
    private final File mStoreFile;

    /**
     * Its current length is the resume offset: bytes written by an earlier, unfinished download of
     * the same URL and path.
     */
    private final File mTemporaryFile;
    private final Call<T> mCall;
    private final ResponseBody mResponseBody;
    private final AbstractResponse mResponse;
    /**
     * Stays null unless the callback passed in is a FileCallback; when it is null, all progress
     * and cancel-flag checks are skipped.
     */
    private FileCallback<File> mFileCallback = null;



    /**
     * 下载文件是否是外部文件
     */
    public static boolean isExternalFile(String storeFilePath) {
        // A path counts as external only by a plain string-prefix match against the external
        // storage root's absolute path.
        final File externalStorageDirectory = Environment.getExternalStorageDirectory();
        if (storeFilePath != null) {
            return storeFilePath.startsWith(externalStorageDirectory.getAbsolutePath());
        } else {
            return false;
        }
    }

    /**
     * 下载文件时range
     */
    public static long downloadRange(String storeFilePath, String url) {
        // Has side effects: it creates the destination and temp files, plus their folders, if they
        // are missing. A fresh download returns 0, and a temp file already holding 4096 bytes
        // returns 4096.
        createNewFile(storeFilePath);
        File tmpFile = createTmpFile(storeFilePath, url);
        long range = 0;
        if (tmpFile.exists()) {
            range = tmpFile.length();
        }
        return range;
    }

    /**
     * An IOException from creation is printed and swallowed, so the returned File may not exist on
     * disk.
     */
    private static File createNewFile(String filePath) {
        File file = new File(filePath);
        File folder = file.getParentFile();
        if (folder != null && !folder.exists()) {
            folder.mkdirs();
        }
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    /**
     * 获取断点文件的缓存目录
     */
    private static String getCacheDir(String storePath) {
        final boolean externalFile = isExternalFile(storePath);
        // 判断如果是外部文件，指定的是断点文件的缓存目录更新为外部存储的缓存目录
        if (externalFile) {
            // Falls back to the internal cache directory when the path is not external or the
            // external cache directory is unavailable.
            File externalCacheDir = Grace.getContext().getExternalCacheDir();
            if (externalCacheDir != null) {
                return externalCacheDir.getAbsolutePath();
            }
        }
        return Grace.getContext().getCacheDir().getAbsolutePath();
    }



    private static File createTmpFile(String storeFilePath, String url) {
        // The id comes from both the URL and the store path, so the same pair maps to the same
        // temp file across calls, which is what makes resuming possible.
        int downloadId = DownloadUtils.INSTANCE.generateId(url, storeFilePath);
        String dir = getCacheDir(storeFilePath);
        String path = dir + "/download/" + downloadId + "_temp.tmp";
        return createNewFile(path);
    }


    public FileRequest(Call<T> call, ResponseBody responseBody, Callback<T> callback, AbstractResponse abstractResponse) {
        mCall = call;
        mResponseBody = responseBody;
        mResponse = abstractResponse;
        if (callback instanceof FileCallback){
            mFileCallback = (FileCallback<File>) callback;
        }
        String storeFilePath = call.request().filePath();

        // A null or empty path throws before any file is touched.
        if (TextUtils.isEmpty(storeFilePath)) {
            throw new RuntimeException("File path is null");
        }


        mStoreFile = createNewFile(storeFilePath);
        mTemporaryFile = createTmpFile(storeFilePath, mCall.request().url().toString());
        // Creation is retried here, and the result is only logged; a failure does not stop
        // construction.
        if (!mTemporaryFile.exists()) {
            try {
                boolean isSuccess = mTemporaryFile.createNewFile();
                Grace.getILog().i(TAG, "create temp file isSuccess " + isSuccess);
            } catch (IOException e) {
                Grace.getILog().i(TAG, "create temp file exception " + e);
            }
        }

        Grace.getILog().i(TAG, "create file origin exist " + mStoreFile.exists() + " temp exist " + mTemporaryFile.exists());
    }

    // 实现文件下载过程中 处理网络响应
    public  T handleResponse() throws IOException {



        long fileSize = mResponseBody.contentLength();
        // An unknown length is only logged; a non-positive fileSize later skips the
        // already-complete check.
        if (fileSize <= 0) {
            Log.d(TAG, "Response doesn't present Content-Length!");
        }


        long downloadingContentLength = mTemporaryFile.length();
        boolean isSupportRange = isSupportRange(mResponse);
        // With range support the body carries only the remainder, so the expected total adds the
        // temp length. For example, a 1000-byte temp file and a Content-Length of 500 give
        // fileSize 1500 and an assumed header of "bytes 1000-1499".
        if (isSupportRange) {
            // 实际大小应该是 服务器期望下发大小+已经下载的大小
            fileSize += downloadingContentLength;
            final String realRangeValue = mResponse.header("Content-Range");
            if (!TextUtils.isEmpty(realRangeValue)) {
                final String assumeRangeValue = "bytes " + downloadingContentLength + "-" + (fileSize - 1);
                // A mismatch is only logged, and the download continues writing at the old offset.
                if (TextUtils.indexOf(realRangeValue, assumeRangeValue) == -1) {
                    Log.d(TAG, "The Content-Range Header is invalid "
                            + "Assume[" + assumeRangeValue + "] vs Real[" + realRangeValue + "], "
                            + "please remove the temporary file [" + mTemporaryFile + "].");
                }
            }
        }

        // 判断是否已经完成文件下载
        if (fileSize > 0 && (mStoreFile.length() == fileSize)) {
            Grace.getILog().i(TAG, "file is exist");
            mTemporaryFile.delete();
            if (mFileCallback != null){
                mFileCallback.onProgress(fileSize, fileSize);
            }
            mResponseBody.close();
            return (T) mStoreFile;
        }

        Grace.getILog().i(TAG, "file Download Start! Temp: %s %d Dest: %d \n Range:%d ",
                mTemporaryFile.getAbsolutePath(), mTemporaryFile.length(), mStoreFile.length(), downloadingContentLength);


        RandomAccessFile tmpFileRaf = new RandomAccessFile(mTemporaryFile, "rw");
        // With range support, writing continues at the end of the temp file; without it, the temp
        // file is truncated so stale bytes are not kept.
        if (isSupportRange) {
            tmpFileRaf.seek(downloadingContentLength);
        } else {
            // 如果不支持断点下载则 文件长度设置为0，已下载字节数归零
            tmpFileRaf.setLength(0);
            downloadingContentLength = 0;
        }

        InputStream in = mResponseBody.byteStream();// 获取输入流
        try {
            // The stream is decoded only when Content-Encoding is exactly "gzip" and is not
            // already a GZIPInputStream.
            if (isGzipContent(mResponse) && !(in instanceof GZIPInputStream)) {
                in = new GZIPInputStream(in);
            }

            byte[] buffer = new byte[6 * 1024];
            int readLength;
            while ((readLength = in.read(buffer)) != -1) {
                tmpFileRaf.write(buffer, 0, readLength);
                downloadingContentLength += readLength;
                // Progress is reported after each chunk, up to 6 KB, is written.
                if (mFileCallback != null && !mFileCallback.isCancel()){
                    mFileCallback.onProgress(downloadingContentLength, fileSize);
                }
                if (mCall.isCanceled()) {
                    Grace.getILog().i(TAG, "file download cancel!");
                    break;
                }
                // A cancel flag on the callback only cancels the call; the next iteration writes
                // one more chunk and then breaks on the isCanceled check above.
                if (mFileCallback != null && mFileCallback.isCancel()){
                    mCall.cancel();
                }
            }
        } finally {
            // All three streams are closed whether the loop ends normally, breaks or throws.
            Utils.closeQuietly(in);
            mResponseBody.close();
            Utils.closeQuietly(tmpFileRaf);
        }

        Grace.getILog().i(TAG, "file Download Finish! Temp: %s %d Dest: %d",
                mTemporaryFile.getAbsolutePath(), mTemporaryFile.length(), mStoreFile.length());

        // A canceled download keeps its temp file, so the next call resumes from it.
        if (mCall.isCanceled()) {
            throw new CancelException();
        }

        // 重命名临时文件为 目标文件
        if (mTemporaryFile.renameTo(mStoreFile)) {
            Grace.getILog().i(TAG, "temp file rename success! ");
            mTemporaryFile.delete();
            return (T) mStoreFile;
        } else {
            Grace.getILog().i(TAG, "temp file rename fail!");
        }
        //删除旧文件
        if (mStoreFile.exists()) {
            mStoreFile.delete();
        }
        Grace.getILog().i(TAG, "temp file rename again!");
        //重命名新文件
        if (mTemporaryFile.renameTo(mStoreFile)) {
            Grace.getILog().i(TAG, "temp file rename again success!");
            mTemporaryFile.delete();
            return (T) mStoreFile;
        } else {
            Grace.getILog().i(TAG, "temp file rename again fail!");
        }

        // Both renames failed; the temp file is left in place with its downloaded bytes.
        throw new IOException("Can't rename the download temporary file!");
    }

    public static boolean isSupportRange(AbstractResponse response) {
        // Range support is taken from Accept-Ranges equal to "bytes" or from a Content-Range value
        // starting with "bytes".
        if (TextUtils.equals(getHeader(response, "Accept-Ranges"), "bytes")) {
            return true;
        }
        String value = getHeader(response,"Content-Range");
        return value != null && value.startsWith("bytes");
    }


    public static String getHeader(AbstractResponse response, String key) {
        return response.header(key );
    }

    public static boolean isGzipContent(AbstractResponse response) {
        // Only an exact "gzip" value matches; other encodings are passed through undecoded.
        return TextUtils.equals(getHeader(response,"Content-Encoding"), "gzip");
    }
}
