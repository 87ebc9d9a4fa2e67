/*
 * Probes a URL with a HEAD request before the real download to learn whether the host accepts byte
 * ranges and how large the file is, then posts startFileDownload to the main handler with those
 * values. Failed probes are retried once after 500 ms. After the second failure, and on 405 or 5xx
 * replies, the host is flagged as not resumable and the download goes ahead as a plain GET. DNS
 * failures and other 4xx replies end the task instead. Before each posted download start the
 * owner's cancellation is checked under its task lock, and a cancelled task is taken and the next
 * one run.
 */
package org.cocos2dx.lib;

import java.io.IOException;
import java.net.UnknownHostException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/** HEAD 请求回调：探测 Accept-Ranges 与 Content-Length 后发起文件下载，失败时重试一次 */
class HeadRequestCallback implements Callback {
    final Cocos2dxDownloader owner;
    final String url, fileName, host;
    /**
     * attempt is 0 for the first probe and 1 for the retry; at 1 or more no further retry is made.
     */
    final int attempt, taskId;
    final Cocos2dxDownloader.DownloadTask task;

    HeadRequestCallback(Cocos2dxDownloader owner, String url, int attempt, int taskId,
                        Cocos2dxDownloader.DownloadTask task, String fileName, String host) {
        this.owner = owner;
        this.url = url;
        this.attempt = attempt;
        this.taskId = taskId;
        this.task = task;
        this.fileName = fileName;
        this.host = host;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Cocos2dxDownloader.invalidateDnsOnHeadFailure(owner, url, e);
        // Only the first failure is retried: the host's cached DNS entry is evicted and the probe
        // is sent again after 500 ms with attempt + 1.
        if (attempt < 1) {
            Cocos2dxDownloader.warnLog("Cocos2dxDownloader", "HEAD request failed (attempt " + (attempt + 1) + "/2), retrying...");
            String headHost = Cocos2dxDownloader.getHostFromUrl(url, false);
            if (headHost != null) Cocos2dxDownloader.getCachingDns().evict(headHost);
            Cocos2dxDownloader.getMainHandler().postDelayed(() -> {
                boolean cancelled;
                synchronized (Cocos2dxDownloader.getTaskLock(owner)) {
                    cancelled = Cocos2dxDownloader.isCancelled(owner);
                }
                // Cancellation is checked again when the delayed retry fires, since a cancel can
                // arrive during the wait.
                if (cancelled) {
                    Cocos2dxDownloader.takeTask(owner, taskId);
                    Cocos2dxDownloader.runNextTask(owner);
                } else {
                    Cocos2dxDownloader.sendHeadWithRetry(owner, taskId, task, url, fileName, host, attempt + 1);
                }
            }, 500);
        } else {
            // After the second failure the host counts as not supporting ranges, so the fallback
            // GET neither resumes nor knows the size.
            Cocos2dxDownloader.putResumingSupportFlag(host, false);
            boolean isDnsError = e instanceof UnknownHostException;
            String errorMessage = isDnsError ? "DNS resolution failed: " + host : e.toString();
            Cocos2dxDownloader.warnLog("Cocos2dxDownloader", "HEAD request failed after 2 attempts: " + errorMessage);
            synchronized (Cocos2dxDownloader.getTaskLock(owner)) {
                if (Cocos2dxDownloader.isCancelled(owner)) {
                    Cocos2dxDownloader.takeTask(owner, taskId);
                    Cocos2dxDownloader.runNextTask(owner);
                    return;
                }
                // Only UnknownHostException ends the task; other errors still try the GET, which
                // may succeed where HEAD did not.
                if (!isDnsError) {
                    Cocos2dxDownloader.getMainHandler().post(() ->
                            Cocos2dxDownloader.startFileDownload(owner, taskId, task, url, fileName, false, -1)
                    );
                } else {
                    Cocos2dxDownloader.getMainHandler().post(() ->
                            Cocos2dxDownloader.finishTask(owner, taskId, 0, errorMessage, null)
                    );
                }
            }
        }
    }

    @Override
    public void onResponse(Call call, Response response) {
        int code = response.code();
        if (code >= 400) {
            // Servers that reject HEAD (405) or fail on it (5xx) may still serve GET, so the
            // download proceeds without resume.
            if (code == 405 || code >= 500) {
                Cocos2dxDownloader.warnLog("Cocos2dxDownloader", "HEAD " + code + " for host: " + host + ", continuing with GET");
                Cocos2dxDownloader.putResumingSupportFlag(host, false);
                try { response.close(); } catch (Exception ignored) {}
                synchronized (Cocos2dxDownloader.getTaskLock(owner)) {
                    if (Cocos2dxDownloader.isCancelled(owner)) { Cocos2dxDownloader.takeTask(owner, taskId); Cocos2dxDownloader.runNextTask(owner); return; }
                    Cocos2dxDownloader.getMainHandler().post(() ->
                            Cocos2dxDownloader.startFileDownload(owner, taskId, task, url, fileName, false, -1)
                    );
                }
            } else {
                // Any other 4xx reply ends the task and passes on the HEAD status.
                String errorMessage = "HEAD request failed: HTTP " + code;
                Cocos2dxDownloader.warnLog("Cocos2dxDownloader", errorMessage);
                try { response.close(); } catch (Exception ignored) {}
                Cocos2dxDownloader.finishTask(owner, taskId, code, errorMessage, null);
            }
        } else {
            // A missing or non-numeric Content-Length becomes -1, meaning the size is unknown.
            String cl = response.header("Content-Length");
            long contentLength;
            if (cl != null) {
                try {
                    contentLength = Long.parseLong(cl);
                } catch (NumberFormatException e) {
                    contentLength = -1;
                }
            } else {
                contentLength = -1;
            }
            // Resume is allowed only when Accept-Ranges equals bytes, ignoring case; a missing
            // header or any other value disables it.
            boolean resumingSupported = "bytes".equalsIgnoreCase(response.headers().get("Accept-Ranges"));
            Cocos2dxDownloader.putResumingSupportFlag(host, resumingSupported);
            // The response is closed before posting because only its headers are needed.
            try { response.close(); } catch (Exception ignored) {}
            Cocos2dxDownloader.debugLog("Cocos2dxDownloader", "HEAD request succeeded (attempt " + (attempt + 1) + "), Accept-Ranges: " + resumingSupported);
            synchronized (Cocos2dxDownloader.getTaskLock(owner)) {
                if (Cocos2dxDownloader.isCancelled(owner)) { Cocos2dxDownloader.takeTask(owner, taskId); Cocos2dxDownloader.runNextTask(owner); return; }
                // Copied into a final local because the lambda cannot capture contentLength, which
                // is assigned on more than one path.
                final long capturedContentLength = contentLength;
                Cocos2dxDownloader.getMainHandler().post(() ->
                        Cocos2dxDownloader.startFileDownload(owner, taskId, task, url, fileName, resumingSupported, capturedContentLength)
                );
            }
        }
    }
}
