/*
 * Loads images one at a time on a single background worker and reports each result to the caller's
 * handler. getInstance creates the one instance and starts its worker. addQueue appends a request
 * and wakes the worker, which takes requests in arrival order and looks each image up through
 * Helper's image cache. The bitmap it gets is sent to the request's handler, tagged with the
 * request's index. stopThread sets a flag, empties the queue and wakes the worker so that it can
 * exit.
 */
package com.lorriza.g1230ac.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.lorriza.g1230ac.Helper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;

public class ImageDownloader implements Runnable {

    private Thread thisThread = null;
    /**
     * volatile, so the worker thread sees a stop request set from another thread.
     */
    private volatile boolean stopRequested = false;
    /**
     * Pending requests in arrival order; the list is also the lock and wait/notify monitor shared
     * by callers and the worker.
     */
    private ArrayList<ImageVO> waitQueue = new ArrayList<ImageVO>();
    private HttpURLConnection conn = null;
    private static ImageDownloader instance;
    private static Bitmap m_bitmap = null;

    /**
     * Creates the instance and starts its worker on the first call; synchronized, so two first
     * callers cannot start two workers.
     */
    public static synchronized ImageDownloader getInstance() {
        if (instance == null) {
            instance = new ImageDownloader();
            instance.startThread();
        }
        return instance;
    }

    private void startThread() {
        thisThread = new Thread(this);
        thisThread.start();
    }

    public void stopThread() {
        stopRequested = true;
        stopDownload();
        // Wakes the worker if it waits on the empty queue, so it sees the request and ends.
        synchronized (this.waitQueue) {
            this.waitQueue.notify();
        }
    }

    public void clearQueue() {
        synchronized (this.waitQueue) {
            this.waitQueue.clear();
        }
    }

    /**
     * Drops every pending request and disconnects the connection if one is set; a request the
     * worker has already taken still finishes.
     */
    public void stopDownload() {
        clearQueue();
        if (conn != null) {
            conn.disconnect();
            conn = null;
        }
    }

    public void addQueue(ImageVO info) {
        synchronized (this.waitQueue) {
            this.waitQueue.add(info);
            // notify wakes the worker if it is waiting on an empty queue.
            this.waitQueue.notify();
        }
    }

    @Override
    public void run() {
        while (!stopRequested) {
        	try {
	            ImageVO info=null;
	            synchronized (this.waitQueue) {
	                // There is only one wait: after waking, the queue is checked again, and if it
	                // is still empty the loop restarts and reads the stop flag again.
	                if (this.waitQueue.isEmpty() && !stopRequested) {
	                    this.waitQueue.wait();
	                }
	                if (!this.waitQueue.isEmpty()) {
	                    info = this.waitQueue.remove(0);
	                }else continue;
	            }
                // Runs outside the lock, so callers can queue more requests while an image is
                // fetched.
                downloadImage(info.url, info.context);
                if (info.handler != null) {
                    // what carries the request's index and obj carries the bitmap this thread just
                    // stored; for example, index 4 arrives as msg.what 4.
                    Message msg = Message.obtain(info.handler, info.index, 0, 0, m_bitmap);
                    info.handler.sendMessage(msg);
                }
        	} catch (Exception e) {
        		e.printStackTrace();
       	 	}
        }
    }

    /**
     * One request: the image url, the context for the cache lookup, and the index and handler that
     * the result is reported to.
     */
    public static class ImageVO {
        private String url;
        private Context context;
        private int index;
        private Handler handler;

        public ImageVO(String url, Context context, int index, Handler handler) {
            this.url = url;
            this.context = context;
            this.index = index;
            this.handler = handler;
        }
    }

    /**
     * Stores the cache lookup result in the shared static field, which run then sends to the
     * handler.
     */
    public void downloadImage(String imgUrl,Context context)
            throws Exception {
            m_bitmap = Helper.searchImageCache( imgUrl, context);
      
    }

    /**
     * Copies the stream in 8192-byte chunks until read returns -1.
     */
    private static void imageCopy(InputStream in, OutputStream out)
            throws IOException {
        byte[] b = new byte[8192];
        for (int r; (r = in.read(b)) != -1;) {
            out.write(b, 0, r);
        }
    }
    
}
