/*
 * Downloads one Firebase Storage file per start request into the app's external Downloads folder
 * and reports it by notification. onStartCommand posts a progress notification under its startId,
 * goes foreground and starts the download. Progress callbacks refresh that notification, and
 * success or failure calls showResult. showResult posts UpdateMainActivityView on EventBus,
 * replaces the progress notification with a result notification under a new id, and stops the
 * service for that startId. One builder and one notification field are shared by all downloads in
 * flight.
 */
package com.renbetro.nonton.bola.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;

import com.google.firebase.storage.FirebaseStorage;
import com.renbetro.nonton.bola.R;
import com.renbetro.nonton.bola.models.UpdateMainActivityView;

import java.io.File;
import java.util.Objects;
import java.util.UUID;

public class DownloadTask extends Service {

    private NotificationManager notificationManager;
    private Notification notification;
    /**
     * Shared by every download, so each call overwrites what earlier calls set; showResult clears
     * the progress bar and percentage itself.
     */
    private final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "Download");

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * On O and later the channel is created on each call, which leaves an existing one unchanged;
     * earlier versions just fetch the manager.
     */
    private void createDownloadChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager == null){
                notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            }

            CharSequence name = "Download";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel("Download", name, importance);

            notificationManager.createNotificationChannel(channel);
        }else {
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }
    }

    private void startDownload(int id, String downloadPath){
        Log.i("Download Task", downloadPath);

        String extStorageState = Environment.getExternalStorageState();

        File rootPath = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "");

        // Folders are made only when external storage is mounted. mkdirs returns false when the
        // folder already exists, so the log appears only on first creation.
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            try {
                if (rootPath.mkdirs()){
                    Log.i("Download Task", "New folder is created.");
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        // A random UUID name means two downloads never share a file, even from the same path. The
        // .png suffix is fixed whatever the content.
        File localFile = new File(rootPath,  UUID.randomUUID().toString() + ".png");

        FirebaseStorage.getInstance().getReferenceFromUrl(downloadPath).getFile(localFile)
                .addOnProgressListener(
                        snapshot -> updateProgress(snapshot.getBytesTransferred(), snapshot.getTotalByteCount(), id) )
                .addOnSuccessListener(
                        snapshot -> showResult(localFile, downloadPath, true, id))
                .addOnFailureListener(
                        exception -> {
                            Log.wtf("Download Task", "download:FAILURE", exception);
                            showResult(null, downloadPath, false, id);
                        });
    }

    /**
     * The percentage is computed in long arithmetic: 2500 of 10000 bytes gives 25%. A total of 0,
     * as on the first call from onStartCommand, gives 0% instead of dividing by zero.
     */
    private void updateProgress(long done, long total, int id){
        notificationBuilder
                .setProgress((int)total, (int)done, false)
                .setContentInfo((total > 0 ? done * 100 / total : 0) + "%")
                .setSmallIcon(R.drawable.ic_file_download)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Downloading...")
                .setAutoCancel(false)
                .setOngoing(true);

        notification = notificationBuilder.build();
        notificationManager.notify(id, notification);

    }

    private boolean areNotificationsEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (mgr != null) {
                NotificationChannel notificationChannel = mgr.getNotificationChannel("Download");

                int importance = NotificationManager.IMPORTANCE_NONE;
                if (notificationChannel != null)
                    importance = notificationChannel.getImportance();

                return importance != NotificationManager.IMPORTANCE_NONE;
            }
            return false;
        }
        else
            return NotificationManagerCompat.from(this).areNotificationsEnabled();
    }

    private void showPermissionToast(){
        Toast.makeText(this, "Please turn on the notification in the app settings.", Toast.LENGTH_LONG).show();
    }

    private void showResult(File localFile, String downloadPath, boolean isSuccess, int id){
        // A second id, distinct from the progress notification's, so cancelling the progress
        // notification leaves the result visible.
        int intentId = (int)System.currentTimeMillis();

        Intent intent = new Intent()
                .putExtra("extra_download_path", downloadPath);

        // Only a successful download has a file. The intent then opens it as an image through
        // FileProvider with read and write grants, and the authority must match the provider the
        // app declares.
        if (localFile != null){
            intent
                    .setAction(Intent.ACTION_VIEW)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    .setDataAndType(FileProvider.getUriForFile(DownloadTask.this, "com.renbetro.nonton.bola.provider", localFile),
                            "image/*");
        }

        PendingIntent pendingIntent = PendingIntent.getActivity(DownloadTask.this, intentId,
                intent, 0);
        createDownloadChannel();

        // Defaults describe failure; success switches the icon, the text and status 1, while
        // failure keeps status 2.
        int icon = R.drawable.ic_cloud_off;
        String text = "Download Failed!";
        int status = 2;
        if (isSuccess){
            Log.i("Download Task", "Download Success");
            icon = R.drawable.ic_cloud_done;
            text = "Download success!";
            status = 1;
        }

        org.greenrobot.eventbus.EventBus.getDefault().post(new UpdateMainActivityView(status));

        notificationBuilder
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setProgress(0, 0, false)
                .setContentTitle(getString(R.string.app_name))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .setContentText(text)
                .setContentInfo(null)
                .setAutoCancel(true)
                .setSmallIcon(icon).setOngoing(false);

        notification = notificationBuilder.build();

        // The progress notification is removed first, then foreground state is dropped, then the
        // result is posted under its own id. stopSelf ends the redelivery of this start's intent and
        // stops the service unless a newer download started.
        notificationManager.cancel(id);
        stopForeground(true);
        notificationManager.notify(intentId, notification);
        stopSelf(id);

    }


    @Override
    public void onCreate() {
        // onCreate runs once per service instance, so the channel exists before the first start
        // request posts anything. The toast is queued until onCreate returns.
        super.onCreate();
        createDownloadChannel();
        if (!areNotificationsEnabled()){
            new Handler(Looper.getMainLooper()).post(this::showPermissionToast);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        // Builds the initial 0% notification into the field, since startForeground needs one.
        // startId serves as the notification id and later as the stopSelf argument.
        updateProgress(0, 0, startId);
        startForeground(startId, notification);



        String downloadPath = intent.getStringExtra("extra_download_path");
        // A missing extra throws NullPointerException here, after the service has already gone
        // foreground.
        Objects.requireNonNull(downloadPath);

        startDownload(startId, downloadPath);

        // If the process dies before stopSelf for this start, the system restarts the service and
        // redelivers this intent, so the download begins again into a new file.
        return START_REDELIVER_INTENT;
    }
}
