/*
 * Keeps a WebSocket to the push gateway open from a foreground service and turns incoming events
 * into message and call notifications. onStartCommand enters the foreground, checks the enabled
 * flag, user id and token, then connects; failed connects go through scheduleReconnect, which
 * posts a backoff retry on the main-thread handler. handlePushMessage filters events by user,
 * expiry and a stored list of processed event ids, and hands call invites to PushBridge.eventSink
 * when the engine is attached. Otherwise it posts a notification and, for a call, rings and arms a
 * timeout. Progress is written as a string under the state preference key.
 */
package buzz.linkx.linkx_flutter;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

import org.json.JSONObject;

import top.haloim.app.R;

import unnamed.CallHelper;
import unnamed.ClientFactoryProvider;
import unnamed.ConnectTask;
import unnamed.LazyProvider;
import unnamed.ListUtils;
import unnamed.MethodChannel;
import unnamed.NetworkCallbackImpl;
import unnamed.NotificationChannelsCompat;
import unnamed.NotificationTimeoutCompat;
import unnamed.PushBridge;
import unnamed.Sentinels;
import unnamed.ServiceTask;
import unnamed.SocketListener;
import unnamed.Strings;
import unnamed.UriBuilderUtils;
import unnamed.UrlUtils;

public final class LinkxPushService extends Service {
   /**
    * The HTTP client is built on first get; onDestroy compares value with the uninitialized
    * sentinel so it never builds a client only to shut it down.
    */
   public final LazyProvider clientProvider = new LazyProvider(new ClientFactoryProvider(5));
   /**
    * Current socket, or null when none; connect only opens a new one while this is null.
    */
   public WebSocket connection;
   public int startId;
   public boolean connecting;
   public long connectStartTime;
   public boolean connected;
   /**
    * Once true, connect and scheduleReconnect do nothing; onStartCommand clears it again when the
    * settings allow a connection.
    */
   public boolean stopping;
   /**
    * Backoff step; each scheduled retry reads it and then increments it.
    */
   public int retryCount;
   public boolean networkCallbackRegistered;
   /**
    * Set when the foreground start was refused, so onDestroy keeps the recorded state.
    */
   public boolean backgroundRestricted;
   /**
    * Looping ringtone for the current call alert; null when nothing is playing.
    */
   public MediaPlayer ringtonePlayer;
   /**
    * Id of the posted call notification, 0 when there is none.
    */
   public int callNotificationId;
   public static final int defaultFlags = 0;
   public final Handler handler = new Handler(Looper.getMainLooper());
   /**
    * Conversation id of the ringing call; empty when no call alert is active.
    */
   public String activeCallId = "";
   /**
    * These tasks each hold this service and run on handler; onDestroy removes all of them at once.
    */
   public final NetworkCallbackImpl networkCallback = new NetworkCallbackImpl(1, this);
   public final ConnectTask connectRunnable = new ConnectTask(6, this);
   public final ServiceTask retryRunnable = new ServiceTask(this, 1);
   public final ServiceTask callTimeoutRunnable = new ServiceTask(this, 0);

   @Override
   public IBinder onBind(Intent intent) {
      return null;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // onDestroy sets this back to false, so it is true for the service's whole life.
      PushBridge.serviceRunning = true;
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      this.startId = startId;

      // The foreground notification comes first; if the system refuses the foreground start, the
      // service stops at once and records background_restricted without connecting.
      try {
         this.createNotificationChannels();
         PendingIntent launchIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
         Notification.Builder notificationBuilder;
         if (Build.VERSION.SDK_INT >= 26) {
            notificationBuilder = NotificationChannelsCompat.createBuilder(this, "linkx_connection");
         } else {
            notificationBuilder = new Notification.Builder(this);
         }

         notificationBuilder.setSmallIcon(R.drawable.ic_notification);
         notificationBuilder.setContentTitle("Halo");
         notificationBuilder.setContentText("接收新消息和来电通知");
         notificationBuilder.setContentIntent(launchIntent);
         notificationBuilder.setOngoing(true);
         Notification notification = notificationBuilder.build();
         this.startForeground(7100, notification);
         this.backgroundRestricted = false;
      } catch (Exception e) {
         this.backgroundRestricted = true;
         this.shutdown(startId);
         this.saveState("background_restricted");
         return 2;
      }

      // A connection needs the enabled flag, a non-empty user id and a non-empty token; missing
      // any of them stops the service.
      if (this.getPreferences().getBoolean("enabled", false)) {
         String userId = this.getPreferences().getString("user_id", "");
         if (userId != null && !Strings.isEmpty(userId) && PushBridge.getToken(this).length() != 0) {
            this.stopping = false;
            // A refresh drops the socket and any alert and clears connecting, so the connect call
            // below is free to open a new socket.
            if (intent != null && intent.getBooleanExtra("refresh", false)) {
               this.connecting = false;
               this.stopCallAlert();
               this.disconnect();
            }

            if (intent != null && intent.getBooleanExtra("cancel_call", false)) {
               this.stopCallAlert();
            }

            // The default network callback is registered only once per service life; a failure is
            // ignored and tried again on the next start.
            if (!this.networkCallbackRegistered) {
               try {
                  Object systemService = this.getSystemService("connectivity");
                  ConnectivityManager manager = (ConnectivityManager)systemService;
                  manager.registerDefaultNetworkCallback(this.networkCallback);
                  this.networkCallbackRegistered = true;
               } catch (Exception e) {
               }
            }

            // connect runs now and connectRunnable is queued as well; removing it first keeps at
            // most one copy pending.
            this.connect();
            this.handler.removeCallbacks(this.connectRunnable);
            this.handler.post(this.connectRunnable);
            // Returns START_STICKY, so the system restarts this service after the process is
            // killed, unlike the not-sticky early exits.
            return 1;
         } else {
            this.shutdown(startId);
            return 2;
         }
      } else {
         this.shutdown(startId);
         return 2;
      }
   }

   @Override
   public void onDestroy() {
      PushBridge.serviceRunning = false;
      this.stopping = true;
      // Removing every callback cancels pending retries, connect tasks and the call timeout in one
      // step.
      this.handler.removeCallbacksAndMessages(null);
      this.disconnect();
      this.stopCallAlert();
      if (this.networkCallbackRegistered) {
         try {
            Object systemService = this.getSystemService("connectivity");
            ConnectivityManager manager = (ConnectivityManager)systemService;
            manager.unregisterNetworkCallback(this.networkCallback);
         } catch (Exception e) {
         }

         this.networkCallbackRegistered = false;
      }

      // Only tear down the client if it was ever created.
      if (this.clientProvider.value != Sentinels.UNINITIALIZED) {
         OkHttpClient client = (OkHttpClient)this.clientProvider.get();
         // Shutting down the executor stops it accepting new work; tasks already submitted still
         // run.
         client.dispatcher().executorService().shutdown();
         // Close every pooled connection that has no pending work. Connections that are still in
         // use are left open.
         client.connectionPool().evictAll();
      }

      if (!this.backgroundRestricted) {
         this.saveState("disconnected");
      }

      super.onDestroy();
   }

   /**
    * stopSelfResult only stops when startId is the latest start; if a newer start has arrived, the
    * service keeps running and its foreground notification stays.
    */
   public final void shutdown(int startId) {
      this.stopping = true;
      this.handler.removeCallbacks(this.connectRunnable);
      this.handler.removeCallbacks(this.retryRunnable);
      this.disconnect();
      this.stopCallAlert();
      if (this.stopSelfResult(startId)) {
         this.stopForeground(STOP_FOREGROUND_REMOVE);
      }

   }

   public final void connect() {
      // Each guard prevents a duplicate socket: a stopping service, a connect in progress, an open
      // socket or disabled push returns at once.
      if (!this.stopping && !this.connecting && this.connection == null && this.getPreferences().getBoolean("enabled", false)) {
         String gateway = this.getPreferences().getString("gateway", "");
         if (gateway == null) {
            gateway = "";
         }

         if (UrlUtils.startsWith(gateway, "wss://", false) && PushBridge.getToken(this).length() != 0) {
            this.saveState("connecting");
            this.connectStartTime = System.currentTimeMillis();

            try {
               OkHttpClient client = (OkHttpClient)this.clientProvider.get();
               this.connection = client.newWebSocket(new Request.Builder().url(gateway).build(), new SocketListener(5, this));
            } catch (Exception e) {
               this.disconnect();
               this.scheduleReconnect();
            }

         } else {
            this.saveState("unauthorized");
         }
      }
   }

   public final void disconnect() {
      // Clearing the field lets connect open a new socket later; with no socket, only the flags
      // change.
      WebSocket client = this.connection;
      this.connection = null;
      this.connected = false;
      if (client != null) {
         client.cancel();
      }

   }

   public final void scheduleReconnect() {
      if (!this.stopping && !this.connecting) {
         this.saveState("reconnecting");
         this.handler.removeCallbacks(this.retryRunnable);
         // Exponential backoff, capped at one minute.
         long delay = Math.min(60000L, 1000L << Math.min(this.retryCount++, 6));
         // With retryCount 0 the wait is 1000 ms and with 3 it is 8000 ms; from 6 on the shift
         // gives 64000 ms, which the cap trims to 60000 ms.
         this.handler.postDelayed(this.retryRunnable, delay);
      }
   }

   public final void stopCallAlert() {
      // Each step checks for an empty state, so this can run with no alert active; removing the
      // timeout first keeps it from firing after the alert is gone.
      this.handler.removeCallbacks(this.callTimeoutRunnable);
      MediaPlayer player = this.ringtonePlayer;
      if (player != null) {
         player.release();
      }

      this.ringtonePlayer = null;
      // Only the call notification is cancelled; message notifications are left in place.
      if (this.callNotificationId != 0) {
         this.getNotificationManager().cancel(this.callNotificationId);
      }

      this.callNotificationId = 0;
      this.activeCallId = "";
   }

   public final NotificationManager getNotificationManager() {
      Object systemService = this.getSystemService("notification");
      // getClass throws here if the service lookup returned null, instead of passing null on.
      systemService.getClass();
      return (NotificationManager)systemService;
   }

   /**
    * Creates the connection, message and call channels on API 26 and later; creating a channel
    * again with an existing id does not reset the user's settings for it.
    */
   public final void createNotificationChannels() {
      if (Build.VERSION.SDK_INT >= 26) {
         NotificationManager manager = this.getNotificationManager();
         NotificationChannelsCompat.prepareChannels();
         NotificationChannel connectionChannel = NotificationChannelsCompat.createConnectionChannel();
         NotificationChannelsCompat.applyConnectionSettings(connectionChannel);
         manager.createNotificationChannel(connectionChannel);
         manager = this.getNotificationManager();
         NotificationChannelsCompat.prepareChannels();
         NotificationChannel messageChannel = NotificationChannelsCompat.createMessageChannel();
         NotificationChannelsCompat.applyChannelDefaults(messageChannel);
         manager.createNotificationChannel(messageChannel);
         manager = this.getNotificationManager();
         NotificationChannelsCompat.prepareChannels();
         NotificationChannel callChannel = NotificationTimeoutCompat.createCallChannel();
         NotificationChannelsCompat.applyChannelDefaults(callChannel);
         NotificationChannelsCompat.applyCallSettings(callChannel);
         manager.createNotificationChannel(callChannel);
      }

   }

   public static final void handlePushMessage(LinkxPushService service, JSONObject json) {
      // Events for another user, or with no event_id, are dropped without any record.
      if (CallHelper.equal(json.optString("user_id"), service.getPreferences().getString("user_id", ""))) {
         String eventId = json.optString("event_id");
         if (eventId.length() != 0) {
            String eventType = json.optString("event_type", "message");
            // Without conversation_id the event id is used as the conversation id, so such an
            // event gets its own notification id.
            String conversationId = json.optString("conversation_id", eventId);
            // Cancel and update events skip the duplicate check and the notification path; they
            // are handled in the else branch at the end.
            if (!CallHelper.equal(eventType, "call_cancelled") && !CallHelper.equal(eventType, "call_update")) {
               boolean isCall = CallHelper.equal(eventType, "call_invite");
               // expires_at takes precedence over expiresAt; 0 means no expiry.
               long expiresAt = json.optLong("expires_at", json.optLong("expiresAt", 0L));
               // Expiry given in seconds is converted to milliseconds.
               if (1L <= expiresAt && expiresAt < 10000000000L) {
                  // For example 5000 becomes 5000000; values of 10000000000 or more are already
                  // taken as milliseconds.
                  expiresAt *= 1000L;
               }

               // An expired invite is ignored; with expiresAt 0 an invite never counts as expired,
               // and messages are never dropped for expiry.
               if (isCall && expiresAt > 0L && expiresAt <= System.currentTimeMillis()) {
                  return;
               }

               // With the engine attached, invites go to the event sink and messages are dropped
               // here; neither is recorded as processed or shown as a notification.
               if (PushBridge.engineAttached) {
                  if (isCall) {
                     MethodChannel sink = PushBridge.eventSink;
                     if (sink != null) {
                        sink.invokeMethod("call_event", json.toString(), null);
                     }
                  }

                  return;
               }

               String processedRaw = service.getPreferences().getString("processed", "");
               if (processedRaw == null) {
                  processedRaw = "";
               }

               // processed holds event ids separated by newlines; empty pieces, as from an empty
               // string, are skipped.
               Iterable parts = Strings.split(processedRaw, new char[]{'\n'});
               ArrayList processed = new ArrayList<>();

               for (Object part : parts) {
                  if (((String)part).length() > 0) {
                     processed.add(part);
                  }
               }

               // An event id already recorded is not shown a second time.
               if (processed.contains(eventId)) {
                  return;
               }

               if (service.getNotificationManager().areNotificationsEnabled()) {
                  String channelId;
                  // On API 33 and later the runtime permission is also needed; without it the
                  // event is not recorded, so a later copy can still be shown.
                  if (Build.VERSION.SDK_INT >= 33 && service.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != 0) {
                     service.saveState("notifications_denied");
                     return;
                  }

                  if (isCall) {
                     channelId = "linkx_calls";
                  } else {
                     channelId = "linkx_messages";
                  }

                  if (Build.VERSION.SDK_INT >= 26) {
                     NotificationChannel channel = service.getNotificationManager().getNotificationChannel(channelId);
                     // A channel turned off by the user (importance 0) drops the event silently
                     // and leaves it unrecorded.
                     if (channel != null && channel.getImportance() == 0) {
                        return;
                     }
                  }

                  // Calls and messages in one conversation get separate ids, while every message
                  // in a conversation shares one id, so a newer message replaces the older
                  // notification.
                  int hash;
                  if (isCall) {
                     hash = ("call:" + conversationId).hashCode();
                  } else {
                     hash = ("message:" + conversationId).hashCode();
                  }

                  // Masking the sign bit keeps the id non-negative: a hash of -5 becomes
                  // 2147483643.
                  int notificationId = Integer.MAX_VALUE & hash;
                  // The data URI and request code both carry the notification id, so each
                  // conversation keeps its own intent and FLAG_UPDATE_CURRENT only refreshes the
                  // payload for this id.
                  Intent intent = (new Intent(service, MainActivity.class)).setData(Uri.parse("linkx://" + service.getPackageName() + "/push/" + notificationId)).putExtra("linkx_push_payload", json.toString()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                  PendingIntent openIntent = PendingIntent.getActivity(service, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                  Notification.Builder builder;
                  if (Build.VERSION.SDK_INT >= 26) {
                     builder = NotificationChannelsCompat.createBuilder(service, channelId);
                  } else {
                     builder = new Notification.Builder(service);
                  }

                  builder.setSmallIcon(R.drawable.ic_notification);
                  builder.setContentTitle(json.optString("title", "Halo"));
                  builder.setContentText(json.optString("body", isCall ? "收到新的通话邀请" : "收到一条新消息"));
                  builder.setContentIntent(openIntent);
                  // Visibility 0 is private and priority 1 is high; a call stays ongoing and is
                  // not auto-cancelled, while a message is dismissed on tap.
                  builder.setVisibility(0);
                  builder.setCategory(isCall ? "call" : "msg");
                  builder.setAutoCancel(!isCall);
                  builder.setOngoing(isCall);
                  builder.setPriority(1);
                  if (isCall) {
                     // Any earlier call alert is cleared before this call takes over the
                     // notification id, conversation and timeout.
                     service.stopCallAlert();
                     service.callNotificationId = notificationId;
                     service.activeCallId = conversationId;
                     // The default is 60000 ms; with an expiry it is the time left, raised to at
                     // least 1000 ms and capped at 90000 ms, so 30 s left gives 30000 ms and 200 s
                     // left gives 90000 ms.
                     long timeoutMs = 60000L;
                     if (expiresAt > 0L) {
                        timeoutMs = expiresAt - System.currentTimeMillis();
                        if (timeoutMs < 1000L) {
                           timeoutMs = 1000L;
                        } else {
                           timeoutMs = Math.min(timeoutMs, 90000L);
                        }
                     }

                     if (Build.VERSION.SDK_INT >= 26) {
                        NotificationTimeoutCompat.setTimeoutAfter(builder, timeoutMs);
                     }

                     // From API 34 the full-screen intent is added only when the app may use it;
                     // the notification is posted either way.
                     if (Build.VERSION.SDK_INT < 34 || service.getNotificationManager().canUseFullScreenIntent()) {
                        builder.setFullScreenIntent(openIntent, true);
                     }

                     PendingIntent accept = createActionIntent(service, conversationId, json, "accept");
                     builder.addAction(new Notification.Action(0, "接听", accept));
                     PendingIntent decline = createActionIntent(service, conversationId, json, "reject");
                     builder.addAction(new Notification.Action(0, "拒绝", decline));
                     // callTimeoutRunnable fires after the same delay given to the notification
                     // timeout.
                     service.handler.postDelayed(service.callTimeoutRunnable, timeoutMs);
                  }

                  try {
                     service.getNotificationManager().notify(notificationId, builder.build());
                     // Message ids are added to message_notifications; the set is copied because a
                     // set returned by getStringSet must not be changed in place.
                     if (!isCall) {
                        SharedPreferences prefs = service.getSharedPreferences("linkx_flutter_push", 0);
                        Set emptySet = Collections.emptySet();
                        Set<String> stored = prefs.getStringSet("message_notifications", emptySet);
                        Set current = stored != null ? stored : emptySet;
                        HashSet updated = new HashSet<>(current);
                        updated.add(String.valueOf(notificationId));
                        prefs.edit().putStringSet("message_notifications", updated).apply();
                     }
                  } catch (SecurityException e) {
                     if (isCall) {
                        service.stopCallAlert();
                     }

                     service.saveState("notifications_denied");
                     return;
                  }

                  // Ringer mode 2 is normal; silent and vibrate modes get no ringtone.
                  if (isCall && service.getSystemService(AudioManager.class).getRingerMode() == 2) {
                     ringtone: {
                        // A call channel below default importance makes no sound, so skip the ringtone.
                        if (Build.VERSION.SDK_INT >= 26) {
                           NotificationChannel callChannel = NotificationTimeoutCompat.findCallChannel(service.getNotificationManager());
                           if ((callChannel != null ? callChannel.getImportance() : 0) < 3) {
                              break ringtone;
                           }
                        }

                        try {
                           // getIdentifier gives 0 when the raw resource is absent, and then
                           // nothing plays.
                           int soundId = service.getResources().getIdentifier("linkx_call_ringtone", "raw", service.getPackageName());
                           if (soundId != 0) {
                              MediaPlayer player = new MediaPlayer();
                              // The player is stored before setup so the catch below can release
                              // it if any step fails; it loops until stopCallAlert releases it.
                              service.ringtonePlayer = player;
                              player.setAudioAttributes((new AudioAttributes.Builder()).setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
                              player.setDataSource(service, Uri.parse("android.resource://" + service.getPackageName() + "/" + soundId));
                              player.setLooping(true);
                              player.prepare();
                              player.start();
                           }
                        } catch (Exception e) {
                           MediaPlayer player = service.ringtonePlayer;
                           if (player != null) {
                              player.release();
                           }

                           service.ringtonePlayer = null;
                        }
                     }
                  }

                  // The event id is recorded only after a notification was posted, and the list
                  // keeps arrival order.
                  SharedPreferences.Editor editor = service.getPreferences().edit();
                  ArrayList appended = ListUtils.plus(processed, eventId);
                  int size = appended.size();
                  List recent;
                  // Keep only the most recent 200 processed event ids.
                  if (200 >= size) {
                     recent = ListUtils.toList(appended);
                  } else {
                     // With 201 ids, indices 1 to 200 are kept, dropping only the oldest.
                     ArrayList tail = new ArrayList<>(200);

                     for (int index = size - 200; index < size; index++) {
                        tail.add(appended.get(index));
                     }

                     recent = tail;
                  }

                  // Joining with newlines rebuilds the format that is split above.
                  editor.putString("processed", String.join("\n", recent)).apply();
               } else {
                  // With notifications off for the app, the event is not recorded.
                  service.saveState("notifications_denied");
               }
            } else {
               // A cancel or update stops the alert only when no call is ringing or it matches the
               // ringing conversation; it is passed to the event sink whenever one exists, engine
               // attached or not.
               if (service.activeCallId.length() == 0 || CallHelper.equal(service.activeCallId, conversationId)) {
                  service.stopCallAlert();
               }

               MethodChannel sink = PushBridge.eventSink;
               if (sink != null) {
                  sink.invokeMethod("call_event", json.toString(), null);
               }
            }

         }
      }
   }

   /**
    * The request code hashes the action plus the conversation id, so accept and reject for one
    * call get distinct codes and FLAG_UPDATE_CURRENT does not merge them; the data URI ends in the
    * action, which is also put in linkx_call_action.
    */
   public static final PendingIntent createActionIntent(LinkxPushService service, String conversationId, JSONObject json, String action) {
      Intent intent = (new Intent(service, MainActivity.class)).setData(Uri.parse(UriBuilderUtils.buildUri("linkx://", service.getPackageName(), "/call/", conversationId, "/").append(action).toString())).putExtra("linkx_push_payload", json.toString()).putExtra("linkx_call_action", action).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      PendingIntent pendingIntent = PendingIntent.getActivity(service, action.concat(conversationId).hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      return pendingIntent;
   }

   /**
    * apply updates the in-memory preferences at once and writes them to disk in the background.
    */
   public final void saveState(String value) {
      this.getPreferences().edit().putString("state", value).apply();
   }

   public final SharedPreferences getPreferences() {
      return this.getSharedPreferences("linkx_flutter_push", 0);
   }
}
