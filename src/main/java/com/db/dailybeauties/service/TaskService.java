/*
 * Runs the app's two network jobs as AsyncTasks: one fetches a page of photo posts through Jumblr,
 * the other downloads one picture. Each does its work in doInBackground, off the main thread. Each
 * reports in onPostExecute, on the main thread, through its callback interface with a TaskStatus.
 * The only shared state is DBGallery.posts, which the list task changes before calling back, so
 * the callback already sees the new page.
 */
package com.db.dailybeauties.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.db.dailybeauties.data.DBGallery;
import com.db.dailybeauties.data.Enums;
import com.tumblr.jumblr.JumblrClient;
import com.tumblr.jumblr.types.Post;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaskService {

    public interface GetPostListCallBack {
        void onTaskComplete(Enums.TaskStatus ts);
    }

    public interface GetPictureCallBack {
        void onTaskComplete(Enums.TaskStatus ts, Bitmap bitmap);
    }

    /**
     * Loads one page of the blog's photo posts from the offset it is executed with into
     * DBGallery.posts, then answers on the main thread.
     */
    public static class GetPostListTask extends AsyncTask<Integer, Void, Enums.TaskStatus> {
        private final Context context;
        private final GetPostListCallBack callBack;
        /**
         * Set in doInBackground and read in onPostExecute, which AsyncTask runs afterwards; this
         * is how the offset and the page reach the main thread.
         */
        private int offset;
        private List<Post> page;

        public GetPostListTask(Context context, GetPostListCallBack callBack) {
            this.context = context;
            this.callBack = callBack;
        }

        @Override
        protected Enums.TaskStatus doInBackground(Integer... params) {
            // The task must be executed with one offset, and this read sits outside the try.
            offset = params[0];
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = connectivity.getActiveNetworkInfo();
            // With no connected network, no request is made and the posts stay as they were.
            if (network == null || !network.isConnected())
                return Enums.TaskStatus.NETWORK_ERROR;
            try {
                JumblrClient client = new JumblrClient(Enums.consumerKey, Enums.consumerSecret);
                // The hostname may carry a port, as the tests' localhost:port does.
                client.getRequestBuilder().setHostname(Enums.tumblrHost);
                Map<String, Object> options = new HashMap<String, Object>();
                options.put("offset", offset);
                options.put("type", "photo");
                // No limit is passed, so the page size is the API's default; the test server gives
                // 20.
                page = client.blogPosts(Enums.tumblrBlog, options);
                return Enums.TaskStatus.COMPLETE;
            } catch (Exception e) {
                Log.e("GetPostListTask", "Loading posts from offset " + offset + " failed", e);
                return Enums.TaskStatus.NETWORK_ERROR;
            }
        }

        @Override
        protected void onPostExecute(Enums.TaskStatus ts) {
            // The list changes here, on the main thread, where the adapter reads it.
            if (ts == Enums.TaskStatus.COMPLETE) {
                // A zero offset starts over and any other offset appends. For example, with the
                // test server's 23 pictures, offset 20 after a first page of 20 adds three posts,
                // making 23.
                if (offset == 0)
                    DBGallery.posts = page;
                else
                    DBGallery.posts.addAll(page);
            }
            callBack.onTaskComplete(ts);
        }
    }

    /** Downloads and decodes the picture of a post, executed with (post id, url). */
    public static class GetPictureTask extends AsyncTask<String, Void, Bitmap> {
        private final GetPictureCallBack callBack;

        public GetPictureTask(Context context, GetPictureCallBack callBack) {
            this.callBack = callBack;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // params[1] is the URL and params[0] is used only in the log. If the URL fails to open
            // or read, or BitmapFactory cannot decode the data and returns null, the result is a
            // null bitmap.
            try (InputStream in = new URL(params[1]).openStream()) {
                return BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("GetPictureTask", "Loading the picture of post " + params[0] + " failed", e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // The status comes from the bitmap alone: null means NETWORK_ERROR.
            callBack.onTaskComplete(bitmap != null ? Enums.TaskStatus.COMPLETE : Enums.TaskStatus.NETWORK_ERROR, bitmap);
        }
    }
}
