/*
 * Runs a call as a foreground service. Each start reads a ticket from the intent, posts an ongoing
 * call notification and enters the foreground with types that match the granted microphone and
 * camera permissions. The audio session is started only while the static callActive flag is set
 * and the ticket equals the static currentTicket; otherwise this start is wound down. Every
 * outcome is passed to CallHelper.updateTicket with the ticket. startAudioSession saves the audio
 * mode, routes the speaker and takes focus, and onDestroy undoes those changes.
 */
package buzz.linkx.linkx_flutter;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import top.haloim.app.R;

import unnamed.CallHelper;
import unnamed.CallSession;
import unnamed.ForegroundServiceCompat;
import unnamed.NotificationBuilderCompat;
import unnamed.NotificationChannelsCompat;

public final class LinkxCallService extends Service {
   /**
    * Read by startAudioSession each time a session starts; being static, the choice carries over
    * between service instances.
    */
   public static boolean speakerOn = true;
   /**
    * Held as Object and cast back in onDestroy; it is only assigned on API 26 and later, where it
    * keeps the exact request that must be abandoned.
    */
   public Object audioFocusRequest;
   /**
    * Audio mode seen before the first session change; null means nothing is saved, and onDestroy
    * restores it once and clears it.
    */
   public Integer previousAudioMode;
   /**
    * Ticket of the latest start, or -1 when the intent is missing or has no ticket extra.
    */
   public long ticket;
   /**
    * callActive and currentTicket together decide whether a start may open audio: the flag must be
    * set and the ticket must match this instance's ticket.
    */
   public static boolean callActive = false;
   public static long currentTicket = 0L;
   public static CallSession callSession;
   public static final Handler mainHandler = new Handler(Looper.getMainLooper());

   @Override
   public IBinder onBind(Intent intent) {
      return null;
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      long ticket = -1L;
      if (intent != null) {
         ticket = intent.getLongExtra("ticket", -1L);
      }

      this.ticket = ticket;
      NotificationManager manager = this.getSystemService(NotificationManager.class);
      // Channels exist only on API 26 and later, and the channel must be created before a
      // notification is posted to it.
      if (Build.VERSION.SDK_INT >= 26) {
         NotificationChannelsCompat.prepareChannels();
         manager.createNotificationChannel(NotificationChannelsCompat.createActiveCallChannel());
      }

      // Tapping the notification brings the existing MainActivity forward instead of stacking a
      // new one.
      PendingIntent openIntent = PendingIntent.getActivity(this, 7120, (new Intent(this, MainActivity.class)).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      NotificationBuilderCompat builder = new NotificationBuilderCompat(this, "linkx_active_call");
      builder.notification.icon = R.drawable.ic_notification;
      builder.contentTitle = NotificationBuilderCompat.limitCharSequenceLength("Halo 通话进行中");
      builder.contentText = NotificationBuilderCompat.limitCharSequenceLength("点击返回通话，可关闭麦克风或挂断");
      builder.setFlag(Notification.FLAG_ONGOING_EVENT);
      builder.setFlag(Notification.FLAG_ONLY_ALERT_ONCE);
      builder.contentIntent = openIntent;
      builder.category = "call";
      Notification notification = builder.build();
      // The microphone is captured by default, even with no intent; video only when the extra asks
      // for it.
      boolean captureMic = intent == null || intent.getBooleanExtra("captureMic", true);
      boolean captureVideo = intent != null && intent.getBooleanExtra("video", false);
      // A permission that is not granted drops its capture flag, so the service never asks for a
      // foreground type it cannot hold.
      if (captureMic && this.checkSelfPermission("android.permission.RECORD_AUDIO") != 0) {
         captureMic = false;
      }

      if (captureVideo && this.checkSelfPermission("android.permission.CAMERA") != 0) {
         captureVideo = false;
      }

      // Types combine by bit OR: with both permissions granted the value is MICROPHONE | CAMERA;
      // with neither it stays 0.
      int serviceTypes = 0;
      if (captureMic) {
         serviceTypes = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
      }

      if (captureVideo) {
         serviceTypes |= ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
      }

      // On API 34 and later a call with no capture falls back to the remote messaging type; below
      // that, 0 leads to the untyped start.
      if (serviceTypes == 0 && Build.VERSION.SDK_INT >= 34) {
         serviceTypes = ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING;
      }

      try {
         // Typed starts need API 30; earlier versions, or a type of 0, use the plain
         // startForeground with notification id 7120.
         if (Build.VERSION.SDK_INT >= 30 && serviceTypes != 0) {
            ForegroundServiceCompat.startForegroundWithType(this, notification, serviceTypes);
         } else {
            this.startForeground(7120, notification);
         }
      } catch (Exception e) {
         // If the first start throws, retry once with only the remote messaging type on API 34 and
         // later, or untyped below it.
         try {
            int fallbackType = 0;
            if (Build.VERSION.SDK_INT >= 34) {
               fallbackType = ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING;
            }

            if (Build.VERSION.SDK_INT >= 30 && fallbackType != 0) {
               ForegroundServiceCompat.startForegroundWithType(this, notification, fallbackType);
            } else {
               this.startForeground(7120, notification);
            }
         } catch (Exception fallbackError) {
            // Only clear the shared flag when this start still owns the current call, so an older
            // ticket cannot end a newer call.
            if (this.ticket == currentTicket) {
               callActive = false;
            }

            CallHelper.updateTicket(this.ticket, false);
            // Stop this start, and return 2 so the system does not restart the service.
            this.stopSelfResult(startId);
            return 2;
         }
      }

      // Audio is set up only for the call that is both active and current; an audio failure
      // removes the notification and stops this start.
      if (callActive && this.ticket == currentTicket) {
         try {
            this.startAudioSession();
            CallHelper.updateTicket(this.ticket, true);
         } catch (Exception audioError) {
            if (this.ticket == currentTicket) {
               callActive = false;
            }

            CallHelper.updateTicket(this.ticket, false);
            this.stopForeground(STOP_FOREGROUND_REMOVE);
            this.stopSelfResult(startId);
         }
      } else {
         // If another call is active under a different ticket, the service keeps running for it
         // and only this ticket is reported as false.
         if (!callActive) {
            this.stopForeground(STOP_FOREGROUND_REMOVE);
            this.stopSelfResult(startId);
         }

         CallHelper.updateTicket(this.ticket, false);
      }

      return 2;
   }

   /**
    * Teardown order is focus, communication device, speakerphone, then the saved mode, so the
    * original mode is put back after call routing is dropped.
    */
   @Override
   public void onDestroy() {
      AudioManager audioManager = null;
      Object systemService = this.getSystemService("audio");
      if (systemService instanceof AudioManager) {
         audioManager = (AudioManager)systemService;
      }

      if (audioManager != null) {
         if (Build.VERSION.SDK_INT >= 26) {
            Object focusRequest = this.audioFocusRequest;
            AudioFocusRequest request = null;
            if (focusRequest != null) {
               request = (AudioFocusRequest)focusRequest;
            }

            if (request != null) {
               NotificationChannelsCompat.abandonFocus(audioManager, request);
            }
         } else {
            // Before API 26 focus was requested with a null listener, so it is abandoned the same
            // way.
            audioManager.abandonAudioFocus(null);
         }
      }

      this.audioFocusRequest = null;
      if (audioManager != null && Build.VERSION.SDK_INT >= 31) {
         // clearCommunicationDevice exists only from API 31 on.
         audioManager.clearCommunicationDevice();
      }

      if (audioManager != null) {
         audioManager.setSpeakerphoneOn(false);
      }

      Integer savedMode = this.previousAudioMode;
      if (savedMode != null) {
         int mode = savedMode;
         // Cleared so the next session saves a fresh mode instead of reusing this one.
         this.previousAudioMode = null;
         if (audioManager != null) {
            audioManager.setMode(mode);
         }
      }

      // Reported false on every teardown, including after a call that ran normally.
      CallHelper.updateTicket(this.ticket, false);
      this.stopForeground(STOP_FOREGROUND_REMOVE);
      super.onDestroy();
   }

   public final void startAudioSession() {
      Object systemService = this.getSystemService("audio");
      AudioManager audioManager;
      if (systemService instanceof AudioManager) {
         audioManager = (AudioManager)systemService;
      } else {
         audioManager = null;
      }

      if (audioManager != null) {
         // The mode is saved only once, so a repeated call does not overwrite the original with
         // MODE_IN_COMMUNICATION.
         if (this.previousAudioMode == null) {
            this.previousAudioMode = audioManager.getMode();
         }

         audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
         CallHelper.setSpeakerphoneOn(audioManager, speakerOn);
         if (Build.VERSION.SDK_INT >= 26) {
            // The request is kept in audioFocusRequest so onDestroy can abandon this same request.
            AudioFocusRequest request = NotificationChannelsCompat.newFocusRequestBuilder().setAudioAttributes((new AudioAttributes.Builder()).setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()).build();
            this.audioFocusRequest = request;
            NotificationChannelsCompat.requestFocus(audioManager, request);
         } else {
            audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
         }

      }
   }
}
