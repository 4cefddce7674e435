package com.alvolia.android.dating.doodoo.Service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.alvolia.android.dating.doodoo.Common.PreferenceUtils;
import com.alvolia.android.dating.doodoo.R;
import com.alvolia.android.dating.doodoo.StartActivity;

/**
 * Shows a notification for each push allowed by the user's settings, and tells an open connect
 * list to reload on type "2" pushes.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        //받은 푸쉬 처리 여부
        //내 설정에 푸쉬 수락여부 가져오기
        Boolean is_push_matching = PreferenceUtils.getBoolean(getBaseContext(), "is_push_matching", true);
        Boolean is_push_message = PreferenceUtils.getBoolean(getBaseContext(), "is_push_message", true);
        // A type "2" push whose other_value equals this key is not shown, because that chat is the
        // one currently on screen.
        String message_matching_key = PreferenceUtils.getString(getBaseContext(), "message_matching_key", "");

        //푸쉬에 대한 푸쉬 처리(메세지 수신여부) (모든 타입 푸쉬에 대해 적용됨)
        Boolean push_allow = true;
        // Data pushes fill these from the data map. Notification-only pushes use the app name as
        // the title and are treated as type "0". A push with no type shows nothing.
        String title = null;
        String message = null;
        String push_type = null;
        String other_value = null;


        // 메세지 수신방식(안드로이드 웹접속(코딩))
        if(remoteMessage.getData().size() > 0){

            title = remoteMessage.getData().get("title");
            message = remoteMessage.getData().get("message");
            push_type = remoteMessage.getData().get("push_type");
            other_value = remoteMessage.getData().get("other_value");
        }
        else if(remoteMessage.getNotification() != null){
            // GCM 로 받은방식(콘솔에서 직접 보내는 방식)
            title = getResources().getString(R.string.app_name);
            message = remoteMessage.getNotification().getBody();
            push_type = "0";
        }

        // 각 푸쉬에 대한 처리 시작
        if("2".equals(push_type)){
            //현재 사용자의 톡화면과 톡받는 사용자의 이상형 아이디값과 같은 값인지 비교
            if(message_matching_key.equals(other_value))
                push_allow = false;
        }

        //푸쉬에 대한 처리가 true(Ok)일 경우에만 출력
        if(( (is_push_matching && "1".equals(push_type))
                || (is_push_message && "2".equals(push_type))
                || "0".equals(push_type)
                || "3".equals(push_type)) && push_allow) {

            // Channels exist only from Android O on. The builder below posts to "doodoo", so the
            // channel must be created first. Creating it again with the same id is harmless.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)  {
                CharSequence name = getResources().getString(R.string.app_name);
                String description = getResources().getString(R.string.app_name);
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel mChannel = null;


                    mChannel = new NotificationChannel("doodoo", name, importance);

                    mChannel.setDescription(description);

                    NotificationManager notificationManager = getSystemService(NotificationManager.class);
                    notificationManager.createNotificationChannel(mChannel);

            }
            Intent noti_intent = new Intent(this, StartActivity.class);
            noti_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 0 with FLAG_ONE_SHOT: the pending intent can be used only once.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, noti_intent, PendingIntent.FLAG_ONE_SHOT);

            Uri sound_uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this,"doodoo")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(title).setContentText(message)
                    .setAutoCancel(true).setSound(sound_uri);

            notificationBuilder.setContentIntent(pendingIntent);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // The fixed id 0 makes each new push replace the previous notification instead of
            // stacking.
            notificationManager.notify(0, notificationBuilder.build());
        }

        // This broadcast goes out even when the notification was suppressed, so an open list
        // reloads on every type "2" push.
        if("2".equals(push_type)) {
            //활성화된 액티비티가 같다면 리스트 다시 불러옴
            Intent intent = new Intent("reload_activity_connect");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }
    }
}
