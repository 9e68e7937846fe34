/*
 * Polls for internet access while the service is started. onStartCommand schedules a Timer, and
 * each tick starts a fresh AsyncTask that decides connectivity off the main thread. That task's
 * onPostExecute runs on the main thread and sends the result as a local broadcast. The timer field
 * holds the only schedule: a new start replaces it and onDestroy cancels it.
 */
package com.fentalin.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Started service that checks connectivity every 4 s. It sends a local broadcast with action
 * "com.fentalin.internet.connection.broadcast" and a boolean "connection" extra.
 */
public class InternetConnectivityChecker extends Service {
    Context context;
    /**
     * A cancelled Timer cannot be scheduled again, so each start builds a new one here.
     */
    Timer timer;
    public static String activityNameKey = "activity_name";
    public InternetConnectivityChecker() {
    }

    /**
     * Runs on the Timer's own thread and only launches the check. It creates a new task on each
     * tick because an AsyncTask instance can be executed just once.
     */
    class ConnectivityPollTask extends TimerTask {
        public void run() {
            new ConnectivityCheckTask().execute(context, null, null);
        }
    }

    private class ConnectivityCheckTask extends AsyncTask<Context, Boolean, Boolean> {

        @Override
        protected Boolean doInBackground(Context... contexts) {
            return isInternetAvailable();
        }

        @Override
        protected void onPostExecute(Boolean connected) {
            try {
                Intent intent = new Intent();
                intent.setAction("com.fentalin.internet.connection.broadcast");
                intent.putExtra("connection", connected);
                LocalBroadcastManager.getInstance(context)
                        .sendBroadcast(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.onPostExecute(connected);
        }
    }

    private boolean pingGoogle() throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL("https://google.com").openConnection();
        // Only the connect timeout is set. The result is true only for status 200, so any other
        // status reads as offline.
        con.setConnectTimeout(10000);
        con.connect();
        boolean online = con.getResponseCode() == HttpURLConnection.HTTP_OK;
        con.disconnect();
        return online;
    }

    private boolean hasInternetCapability() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetwork exists from API 23, which is why isInternetAvailable calls this only
        // from M on. With no active network the capabilities are null and the result is false.
        // VALIDATED means the system has confirmed that the network reaches the internet, not
        // merely that it is connected.
        Network network = connManager.getActiveNetwork();
        NetworkCapabilities networkCapabilities = connManager.getNetworkCapabilities(network);
        return networkCapabilities != null && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    private boolean isInternetAvailable() {

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return hasInternetCapability();
            } else {
                return pingGoogle();
            }
        } catch (Exception e) {
            // Any exception, such as an IOException from the HTTP check, is reported as offline
            // instead of ending the polling.
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent starts no polling. Each start with an intent replaces the timer with a new
        // one on its own 4 s schedule.
        if (intent != null) {
            if (timer != null) timer.cancel();
            timer = new Timer();
            // A delay of 0 runs the first check at once, then at 4 s, 8 s and so on.
            timer.scheduleAtFixedRate(new ConnectivityPollTask(), 0, 4 * 1000);
        }
        // On current targets the default result is START_STICKY, so the system may restart a
        // killed service with a null intent, which the check above ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // stopService ends the polling, which the timer would otherwise keep up.
        if (timer != null) timer.cancel();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only by startService and stopService.
        return null;
    }
}
