/*
 * Downloads one file per intent on the IntentService worker thread, handling one intent at a time.
 * onHandleIntent() unpacks the URL, user agent, file name, MIME type and a ResultReceiver from the
 * extras and passes them to download(). download() streams the URL into the app folder and reports
 * integer percentages to the receiver under UPDATE_PROGRESS, ending with 100 on success. The file
 * name is checked first so that it cannot point outside that folder. startDownload() builds the
 * equivalent request for the system DownloadManager.
 */
package com.soldanex.hps.netshare.util;

import android.app.DownloadManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadService extends IntentService {
    public DownloadService() {
        super("DownloadService");
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        String url=intent.getStringExtra(Constants.DOWNLOAD_URL);
        String agent=intent.getStringExtra(Constants.USER_AGENT);
        String filename=intent.getStringExtra(Constants.FILE_NAME);
        String mime=intent.getStringExtra(Constants.MIME_TYPE);
        ResultReceiver receiver=intent.getParcelableExtra(Constants.RECEIVER);
        download(url,agent,filename,mime,receiver);
    }
    //Using native Download Manager
    private void startDownload(String url,String agent,String filename,String mime){
        Context context=getApplicationContext();
        DownloadManager.Request request=new DownloadManager.Request(Uri.parse(url));
        request.addRequestHeader("User-Agent", agent);
        request.allowScanningByMediaScanner();
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        request.setTitle(filename);
        request.setDescription("Downloading file...");
        request.setAllowedOverMetered(true);
        request.setAllowedOverRoaming(true);
        request.setMimeType(mime);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setDestinationInExternalFilesDir(context, CommonMethods.createAppDirectory(), filename);
        DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        // Without a DownloadManager the request is dropped and no toast is shown.
        if (dm != null) {
            dm.enqueue(request);
            CommonMethods.DisplayToast(context, "Downloading " + filename);
        }
    }
    private void download(String url,String agent,String filename,String mime,ResultReceiver receiver){
        try {
            URLConnection connection = new URL(url).openConnection();
            connection.connect();
            // getContentLength() is -1 when the server sends no length; the progress check below
            // handles that case.
            int file_size = connection.getContentLength();

            InputStream in_stream = new BufferedInputStream(connection.getInputStream());
            // The name is resolved and checked before anything is written; a rejected name throws
            // IOException and ends in the catch below.
            OutputStream out_stream = new FileOutputStream(resolveInAppDirectory(filename));

            byte[] buffer = new byte[1024];
            int len;
            // total is a long, so total * 100 cannot overflow for large files.
            long total = 0;

            while ((len = in_stream.read(buffer)) != -1) {
                out_stream.write(buffer, 0, len);
                total += len;
                // An unknown (-1) or zero length gives no share, so only the final 100 is sent.
                if (file_size > 0) {
                    Bundle resultData = new Bundle();
                    // For example, 1024 of 2048 bytes gives 102400 / 2048 = 50.
                    resultData.putInt(Constants.PROGRESS, (int) ((total * 100) / file_size));
                    receiver.send(Constants.UPDATE_PROGRESS, resultData);
                }
            }

            out_stream.flush();
            out_stream.close();
            in_stream.close();
        } catch (IOException e) {
            e.printStackTrace();
            // A failed transfer does not report 100.
            return;
        }
        Bundle resultData = new Bundle();
        resultData.putInt(Constants.PROGRESS, 100);
        receiver.send(Constants.UPDATE_PROGRESS, resultData);
    }
    private static File resolveInAppDirectory(String filename) throws IOException {
        // Both paths are made canonical so that '..' parts and symbolic links are resolved before
        // comparing. Appending the separator means only a true child passes the prefix test:
        // '../x' resolves beside the folder and fails, and so does a sibling folder whose name
        // merely starts with the same text.
        File dir = new File(CommonMethods.createAppDirectory()).getCanonicalFile();
        File target = new File(dir, filename).getCanonicalFile();
        if (!target.getPath().startsWith(dir.getPath() + File.separator))
            throw new IOException("Invalid file name: " + filename);
        return target;
    }
}
