/*
 * Handles the result of a GET request for one download task: it streams the body into a temporary
 * file and moves that file onto the final file only when the byte count checks out. The captured
 * fields say whether a ranged resume was asked for and from what offset. onResponse accepts the
 * resume only on a 206 reply whose Content-Range starts at that offset, and then appends. Start
 * and progress events go through static Cocos2dxDownloader helpers. Every path except the posted
 * Content-Range retry ends in one finishTask call. Partial data is kept for resume on network, I/O
 * and timeout errors, and is removed on 4xx replies, a null body or a failed move.
 */
package org.cocos2dx.lib;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * OkHttp 文件下载回调：写入临时文件，校验完整性后移动到目标文件
 */
class FileDownloadCallback implements Callback {
    /**
     * Downloader instance passed to every static helper and used to fetch its task lock and
     * cancellation state.
     */
    final Cocos2dxDownloader owner;
    final String url, fileName;
    final int taskId;
    /**
     * Byte offset already present in tempFile; it is appended to only when resuming is also true
     * and the server replies 206.
     */
    final long resumeFrom;
    final boolean resuming;
    final File tempFile;
    final Cocos2dxDownloader.DownloadTask task;
    /**
     * A positive knownSize overrides the Content-Length total in the start notification;
     * timeoutMillis bounds the whole body read, measured from the start of onResponse.
     */
    final long knownSize, timeoutMillis;
    /**
     * Destination the temp file is moved to only after a complete, size-checked write.
     */
    final File finalFile;

    FileDownloadCallback(Cocos2dxDownloader owner, String url, int taskId, long resumeFrom,
                         boolean resuming, File tempFile, Cocos2dxDownloader.DownloadTask task,
                         String fileName, long knownSize, long timeoutMillis, File finalFile) {
        this.owner = owner;
        this.url = url;
        this.taskId = taskId;
        this.resumeFrom = resumeFrom;
        this.resuming = resuming;
        this.tempFile = tempFile;
        this.task = task;
        this.fileName = fileName;
        this.knownSize = knownSize;
        this.timeoutMillis = timeoutMillis;
        this.finalFile = finalFile;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.w("Cocos2dxDownloader", "ExecuteFileDownload onFailure (keeping temp file for resume): " + e.getMessage(), e);
        // Connection-level failures evict the host's cached DNS entry so the next attempt resolves
        // it again; the temp file stays in place for a later resume.
        String host = Cocos2dxDownloader.getHostFromUrl(url, false);
        if (host != null && (e instanceof UnknownHostException
                || e instanceof ConnectException
                || e instanceof SocketTimeoutException
                || e instanceof SocketException)) {
            Cocos2dxDownloader.getCachingDns().evict(host);
        }
        // Code 0 marks a transport failure that has no HTTP status.
        Cocos2dxDownloader.finishTask(owner, taskId, 0, e.toString(), null);
    }

    @Override
    public void onResponse(Call call, Response response) {
        long startTime = System.currentTimeMillis();
        int httpCode = 0;
        // 已写入临时文件的总字节数（续传时含起始偏移），失败时用于回填 task.receivedBytes
        long totalWritten = resumeFrom;
        String errorMessage = null;
        // Decides whether the temp file is deleted at the end; it stays false for errors that
        // leave resumable data.
        boolean shouldCleanup = false;
        try {
            if (!response.isSuccessful()) {
                httpCode = response.code();
                errorMessage = "HTTP error code " + response.code();
                // Only 4xx replies discard the partial file; other non-2xx codes keep it for a
                // retry.
                shouldCleanup = httpCode >= 400 && httpCode < 500;
            } else {
                boolean isPartialContent = response.code() == 206;
                // A resume counts only if an offset was requested and the server replied 206; for
                // example, resumeFrom 1000 with a 200 reply gives alignedOffset 0 and a full
                // rewrite.
                boolean acceptRangesWorked = resuming && resumeFrom > 0 && isPartialContent;
                long alignedOffset = acceptRangesWorked ? resumeFrom : 0;

                if (acceptRangesWorked) {
                    // The 206 range must start at resumeFrom or the appended bytes would land at
                    // the wrong place, so the temp file is dropped and one full download is
                    // retried, counted by task.attemptCount.
                    if (!Cocos2dxDownloader.checkContentRange(response, resumeFrom)) {
                        Cocos2dxDownloader.warnLog("Cocos2dxDownloader", "Content-Range validation failed, expected start=" + resumeFrom + ", retrying full download");
                        if (tempFile.exists()) tempFile.delete();
                        if (task.attemptCount >= 1) {
                            Cocos2dxDownloader.finishTask(owner, taskId, 0, "Content-Range validation failed after 1 retry", null);
                            return;
                        } else {
                            task.attemptCount++;
                            // The restart is posted with resuming off and size -1 unless the
                            // downloader was cancelled meanwhile, in which case the queue moves
                            // on; the early return still runs the outer finally, so the response
                            // is closed.
                            Cocos2dxDownloader.getMainHandler().post(() -> {
                                boolean cancelled;
                                synchronized (Cocos2dxDownloader.getTaskLock(owner)) {
                                    cancelled = Cocos2dxDownloader.isCancelled(owner);
                                }
                                if (!cancelled) {
                                    Cocos2dxDownloader.startFileDownload(owner, taskId, task, url, fileName, false, -1);
                                } else {
                                    Cocos2dxDownloader.runNextTask(owner);
                                }
                            });
                            return;
                        }
                    }
                } else if (resumeFrom > 0 && !isPartialContent) {
                    // A 200 reply to a ranged request carries the whole file, so the old partial
                    // data is deleted and the stream below writes from byte 0.
                    Cocos2dxDownloader.warnLog("Cocos2dxDownloader", "Server returned 200 instead of 206, discarding partial data");
                    if (tempFile.exists() && !tempFile.delete()) {
                        Log.e("Cocos2dxDownloader", "Failed to delete temp file: " + tempFile.getAbsolutePath());
                    }
                }

                task.resumeOffset = alignedOffset;

                ResponseBody body = response.body();
                if (body == null) {
                    errorMessage = "Response body is null";
                    shouldCleanup = true;
                } else {
                    InputStream input = body.byteStream();
                    FileOutputStream fos = null;
                    try {
                        // Appends only for a verified 206 resume; otherwise the file is truncated.
                        fos = new FileOutputStream(tempFile, acceptRangesWorked);
                        long contentLength = body.contentLength();
                        // Expected total is body length plus resumed offset, for example 500 +
                        // 1000 = 1500; it is -1 when the server sends no length.
                        long totalSize = contentLength >= 0 ? contentLength + alignedOffset : -1;

                        byte[] buffer = new byte[32 * 1024];
                        int bytesRead;
                        totalWritten = alignedOffset;
                        long reportedWritten = totalWritten;
                        long lastProgressTime = System.currentTimeMillis();
                        final long PROGRESS_REPORT_BYTES = 10 * 1024;
                        final long PROGRESS_REPORT_MS = 100;

                        // 上报总大小：优先使用调用方已知的大小，否则使用 Content-Length 推算的值
                        Cocos2dxDownloader.notifyStart(owner, taskId, knownSize > 0 ? knownSize : totalSize);

                        // The timeout is checked only after each read returns, so it bounds total
                        // duration but not a single stalled read.
                        while ((bytesRead = input.read(buffer)) != -1) {
                            fos.write(buffer, 0, bytesRead);
                            totalWritten += bytesRead;

                            long now = System.currentTimeMillis();
                            long elapsedMs = now - startTime;

                            // On timeout the bytes written so far are stored on the task for a
                            // later resume, and the temp file is kept.
                            if (elapsedMs > timeoutMillis) {
                                errorMessage = "Download timeout: " + elapsedMs / 1000
                                        + "s exceeds limit " + timeoutMillis / 1000 + "s";
                                Cocos2dxDownloader.DownloadTask dt = Cocos2dxDownloader.findTask(owner, taskId);
                                if (dt != null) dt.receivedBytes = totalWritten;
                                shouldCleanup = false;
                                break;
                            }

                            long bytesDelta = totalWritten - reportedWritten;
                            // Progress is batched: a report goes out after at least 10 KiB or 100
                            // ms since the last one, so a single full 32 KiB buffer always reports
                            // a delta of 32768.
                            if (bytesDelta >= PROGRESS_REPORT_BYTES || (now - lastProgressTime) >= PROGRESS_REPORT_MS) {
                                Cocos2dxDownloader.reportProgress(owner, taskId, bytesDelta, totalWritten, totalSize);
                                reportedWritten = totalWritten;
                                lastProgressTime = now;
                            }
                        }

                        // Sends any bytes not yet reported, so the receiver's running total ends
                        // equal to totalWritten.
                        long unreported = totalWritten - reportedWritten;
                        if (unreported > 0) {
                            Cocos2dxDownloader.reportProgress(owner, taskId, unreported, totalWritten, totalSize);
                        }

                        // The size is checked only when it is known. An incomplete file, or one
                        // whose read timed out, is kept for resume and never moved into place.
                        if (totalSize > 0 && totalWritten != totalSize) {
                            errorMessage = "Incomplete download: received " + totalWritten + " of " + totalSize + " bytes";
                            shouldCleanup = false;
                            Cocos2dxDownloader.warnLog("Cocos2dxDownloader", errorMessage);
                        } else if (errorMessage == null) {
                            // Data is flushed, synced to disk and closed before the move, so the
                            // moved file holds every written byte; setting fos to null stops a
                            // second close in finally.
                            fos.flush();
                            fos.getFD().sync();
                            fos.close();
                            fos = null;
                            // A failed move returns an error string, and the temp file is deleted
                            // at the end.
                            String moveError = Cocos2dxDownloader.finalizeTempFile(tempFile, finalFile);
                            if (moveError != null) {
                                errorMessage = moveError;
                                shouldCleanup = true;
                            }
                        }
                    } catch (IOException e) {
                        // Mid-stream I/O errors keep the temp file, record the received bytes for
                        // resume, and evict the DNS entry on connection-type errors.
                        errorMessage = e.getClass().getSimpleName() + ": " + e.getMessage();
                        shouldCleanup = false;
                        Log.e("Cocos2dxDownloader", "ExecuteFileDownload IO error: " + errorMessage, e);
                        Cocos2dxDownloader.DownloadTask dt = Cocos2dxDownloader.findTask(owner, taskId);
                        if (dt != null) dt.receivedBytes = totalWritten;
                        String host = Cocos2dxDownloader.getHostFromUrl(url, false);
                        if (host != null && (e instanceof UnknownHostException
                                || e instanceof ConnectException
                                || e instanceof SocketTimeoutException
                                || e instanceof SocketException)) {
                            Cocos2dxDownloader.getCachingDns().evict(host);
                        }
                    } finally {
                        if (fos != null) {
                            // Closes the stream on each path that did not already close it; a
                            // failure to close is ignored.
                            try { fos.close(); } catch (IOException e) {}
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any other exception, including ones raised before streaming starts, is reported with
            // code 0 and keeps the temp file.
            Log.e("Cocos2dxDownloader", "ExecuteFileDownload error: " + e.getClass().getSimpleName() + ": " + e.getMessage(), e);
            errorMessage = e.getClass().getSimpleName() + ": " + e.getMessage();
            Cocos2dxDownloader.DownloadTask dt = Cocos2dxDownloader.findTask(owner, taskId);
            if (dt != null) dt.receivedBytes = totalWritten;
            httpCode = 0;
            shouldCleanup = false;
        } finally {
            try {
                // Runs on every path, including the early returns after the Content-Range check.
                response.close();
            } catch (Exception e) {
                Log.w("Cocos2dxDownloader", "Failed to close response", e);
            }
        }

        if (shouldCleanup) {
            try {
                // The temp file is located by fileName and the owner's suffix, not through the
                // tempFile field.
                Cocos2dxDownloader.cleanupTempFileFor(owner, fileName, Cocos2dxDownloader.getTempFileNameSuffix(owner));
            } catch (Exception e) {
                Log.w("Cocos2dxDownloader", "cleanupTempFile failed", e);
            }
        }

        // httpCode stays 0 for 2xx responses; only non-2xx replies pass their status.
        Cocos2dxDownloader.finishTask(owner, taskId, httpCode, errorMessage, null);
    }
}
