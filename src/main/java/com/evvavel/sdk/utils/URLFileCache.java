/*
 * Maps a set of identifiers plus a text to a file in the app cache directory, named by an MD5 hex
 * digest, and downloads the mp3 data through EvvavelApi when that file is missing. getTTSFilePath
 * only computes the path. cacheFile and cachingFiles check for the file and, if it is absent,
 * start an asynchronous request whose bytes reach createCachedTTSFile through the private
 * IURLFileCacheCallBack. Results go to a per-call callback for cacheFile and to the constructor's
 * callback for cachingFiles. deleteCache removes only files carrying the shared name prefix.
 */
package com.evvavel.sdk.utils;

import android.content.Context;
import android.text.TextUtils;

import com.evvavel.sdk.net.EvvavelApi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import okhttp3.ResponseBody;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

import timber.log.Timber;

/*
 * Caches given URL and store it in device with provided OddCast EID, LID and VID.
 */

public class URLFileCache {

    /**
     * Every cache file name starts with this prefix, and deleteFilesInDir relies on it to remove
     * only these files.
     */
    private static final String PREFIX_CACHED_FILE = "cached_audio_";

    /**
     * Base URL sent with every request to EvvavelApi.
     */
    private final String ttsHostURL;
    private final Context context;
    /**
     * Receives per-text results of cachingFiles only; cacheFile reports to the callback passed
     * with each call instead.
     */
    IOddCastFileCacheCallBack iOddCastFileCacheCallBack;

    public URLFileCache(String ttsHostURL, Context context,
                        IOddCastFileCacheCallBack iOddCastFileCacheCallBack){
        this.ttsHostURL = ttsHostURL;
        this.context = context;
        this.iOddCastFileCacheCallBack = iOddCastFileCacheCallBack;
    }

    /**
     * Returns the path without checking that the file exists and without downloading. The key
     * joins EID, LID, VID and text with no separators, so "ab"+"c" and "a"+"bc" give the same
     * name.
     */
    public String getTTSFilePath(String EID, String LID, String VID, String text){
        // Generate cache file name
        String ttsTextToResolve = EID + LID + VID + text + "mp36265620ODDCAST_SECRET_PLACEHOLDER";
        // MD5 yields 16 bytes, which are hex-encoded into a 32-character name.
        String cacheName = new String(Hex.encodeHex(DigestUtils.md5(ttsTextToResolve)));

        File cached_file = new File(context.getCacheDir() + File.separator +
                PREFIX_CACHED_FILE + cacheName);
        return cached_file.getAbsolutePath();
    }

    /*
     * Generate oddcast URL and try to cache to device. If file is already cached, onCacheSuccess
     * will return with cached file path.
     */
    public void cacheFile(final String EID, final String LID, final String VID, final String text,
                          final IFileCacheCallBack fileCacheCallBack){
        // Generate cache file name
        String textOddCastCaching = EID + LID + VID + text + "mp36265620ODDCAST_SECRET_PLACEHOLDER";
        // This key must stay identical to the one in getTTSFilePath and cachingFiles, or files
        // cached here will not be found there.
        final String md5 = new String(Hex.encodeHex(DigestUtils.md5(textOddCastCaching)));

        // Check cached file exists
        File cached_file = new File(context.getCacheDir() + File.separator + PREFIX_CACHED_FILE + md5);
        String cachedFilePath = cached_file.getAbsolutePath();
        // A cache hit calls back synchronously on the calling thread, before any network work.
        if ( !TextUtils.isEmpty(cachedFilePath) && cached_file.exists() && cached_file.canRead()){
            if (fileCacheCallBack != null) fileCacheCallBack.onCacheSuccess(cachedFilePath);
            return;
        }

        // The request is enqueued, so cacheFile returns at once and these callbacks run later on
        // the thread Retrofit delivers them on.
        oddcastFileCachingNetReq(EID, LID, VID, text, md5, new IURLFileCacheCallBack() {
            @Override
            public void onSuccessFileRequest(byte[] fileData, String md5) {
                // createCachedTTSFile returns an empty string only when writing throws an
                // IOException.
                String cacheStoredName = createCachedTTSFile(PREFIX_CACHED_FILE + md5, fileData);
                if (cacheStoredName.isEmpty()){
                    if (fileCacheCallBack != null) fileCacheCallBack.onCacheFail();
                    return;
                }
                if (fileCacheCallBack != null) fileCacheCallBack.onCacheSuccess(cacheStoredName);
            }

            @Override
            public void onFileCacheError(Throwable throwable) {
                if (fileCacheCallBack != null) fileCacheCallBack.onCacheFail();
            }
        });
    }

    /**
     * Starts one request for each uncached text, all running concurrently, and reports each text
     * separately; there is no signal when the whole batch finishes. A null or empty list does
     * nothing.
     */
    public void cachingFiles(String EID, String LID, String VID, List<String> textsList){
        if (textsList == null || textsList.size() == 0) {
            return;
        }

        for (String text :textsList) {
            // Blank texts are skipped; for example, "  " trims to empty.
            if (TextUtils.isEmpty(text.trim())) continue;

            // Generate cache file name
            String textOddCastCaching = EID + LID + VID + text + "mp36265620ODDCAST_SECRET_PLACEHOLDER";
            final String md5 = new String(Hex.encodeHex(DigestUtils.md5(textOddCastCaching)));

            // Check cached file exists
            File cached_file = new File(context.getCacheDir() + File.separator + PREFIX_CACHED_FILE + md5);
            String cachedFilePath = cached_file.getAbsolutePath();
            // Texts that are already cached are skipped with no callback at all.
            if ( !TextUtils.isEmpty(cachedFilePath) && cached_file.exists() && cached_file.canRead()){
                continue;
            }

            oddcastFileCachingNetReq(EID, LID, VID, text, md5, new IURLFileCacheCallBack() {
                @Override
                public void onSuccessFileRequest(byte[] fileData, String md5) {
                    String cacheStoredName = createCachedTTSFile(PREFIX_CACHED_FILE + md5, fileData);
                    if (cacheStoredName.isEmpty()) {
                        // A write failure is wrapped in an IOException so that a single error
                        // callback covers both network and disk failures.
                        if (iOddCastFileCacheCallBack != null) iOddCastFileCacheCallBack.onFileCacheError(new IOException("not cached"));
                        return;
                    }
                    if (iOddCastFileCacheCallBack != null) iOddCastFileCacheCallBack.onSuccessFileRequest(cacheStoredName);
                }

                @Override
                public void onFileCacheError(Throwable throwable) {
                    if (iOddCastFileCacheCallBack != null) iOddCastFileCacheCallBack.onFileCacheError(throwable);
                }
            });
        }
    }

    /*
     * Generate cached file in desired location and return its path
     */
    private synchronized String createCachedTTSFile(String fileName, byte[] fileData) {
        // Check cached file exists
        File cached_file = new File(context.getCacheDir() + File.separator + fileName);
        // The method is synchronized so that concurrent callbacks do not interleave writes. If the
        // file already exists, it is kept and its path is returned without writing.
        if ( ! cached_file.exists()) {
            try {
                // Create a temp file to write audio data
                File tempFile = File.createTempFile(fileName, null, context.getCacheDir());
                // The data is written to a temp file and then renamed, so the final name appears
                // only after the full write. The temp name begins with the same prefix, so
                // deleteCache also removes leftovers.
                if (tempFile.exists()) {
                    // Requested TTS audio will saving on cache directory.
                    try (OutputStream fos = new FileOutputStream(tempFile)) {
                        fos.write(fileData, 0, fileData.length);
                        fos.flush();
                    }
                    tempFile.renameTo(cached_file);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // The empty string is the failure signal that both callers test with isEmpty.
                return "";
            }
            // Logged only when this call wrote a new file.
            Timber.i("))) %s", cached_file.getAbsolutePath());
        }
        return cached_file.getAbsolutePath();
    }

    private void oddcastFileCachingNetReq(String EID, String LID, String VID, String text,
                                          final String md5,
                                          final IURLFileCacheCallBack fileCacheCallBack){
        // These values are sent unchanged with every request; only the identifiers, the text and
        // md5 vary.
        final int AE = 6265620;
        final int VOL = 3;
        final String FORMAT = "mp3";

        //Requested TTS audio sure to be a mp3 file.
        EvvavelApi.service.requestOddcastTextForCaching(ttsHostURL, md5,
                EID, LID, VID, text, FORMAT, AE, VOL)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call,
                                           Response<ResponseBody> response) {
                        // A non-2xx answer becomes an HttpException carrying the response, and its
                        // body is not read.
                        if (!response.isSuccessful()) {
                            fileCacheCallBack.onFileCacheError(new HttpException(response));
                            return;
                        }
                        byte[] data;
                        try {
                            // A missing body of a successful answer becomes an empty array, which
                            // is still written to disk and reported as a success.
                            data = response.body() != null ? response.body().bytes() : new byte[0];
                            // md5 is passed back so that the writer builds the file name from the
                            // same digest.
                            fileCacheCallBack.onSuccessFileRequest(data, md5);
                        } catch (IOException e) {
                            e.printStackTrace();
                            fileCacheCallBack.onFileCacheError(e);
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // Called for failures reported by Retrofit, such as no connection.
                        fileCacheCallBack.onFileCacheError(t);
                    }
                });
    }

    /**
     * Requests already enqueued are not cancelled, so a file may be written again after this call.
     */
    public void deleteCache(){
        deleteFilesInDir(context.getCacheDir());
    }

    private void deleteFilesInDir(File dir) {
        // A null dir or a path that is not a directory is ignored.
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            //Only delete files that are created by the SDK
            for (String child : children) {
                // Files without the prefix are left in place.
                if (child.startsWith(PREFIX_CACHED_FILE))
                    new File(dir, child).delete();
            }
        }
    }

    /**
     * Callback for cacheFile; success carries the absolute path of the cached file.
     */
    public interface IFileCacheCallBack {
        void onCacheSuccess(String cachedFileName);
        void onCacheFail();
    }

    /**
     * Callback for cachingFiles, called once per text that needed a download.
     */
    public interface IOddCastFileCacheCallBack {
        void onSuccessFileRequest(String cachedFileName);
        void onFileCacheError(Throwable throwable);
    }

    /**
     * Internal link from the network request to the file writer, carrying the raw response bytes
     * together with the digest.
     */
    private interface IURLFileCacheCallBack {
        void onSuccessFileRequest(byte[] fileData, String md5);
        void onFileCacheError(Throwable throwable);
    }
}
