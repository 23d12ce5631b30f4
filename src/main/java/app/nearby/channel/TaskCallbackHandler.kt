/*
 * Adapts platform task results, channel method calls, a multi-factor sign-in step, a
 * time-to-sample conversion and map snapshots into replies for the app's message channel. The
 * integer kind chosen at construction picks the branch in onComplete and onSuccess, and target is
 * cast to the type that branch expects: a reply or result callback, a geofence or credential
 * callback, MainActivity, or StreamInfo. onMethodCall starts geofence, location, service and
 * notification work and registers new instances of this class as listeners on the tasks it starts.
 * signInWithMultiFactor looks up state left in MultiFactorHandler by earlier calls and sends its
 * outcome through an instance built with kind 11. Building an instance whose target does not match
 * its kind makes the first cast throw ClassCastException.
 */
package app.nearby.channel

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.util.Log
import authcore.FactorResolver
import authcore.FactorSession
import authcore.QueryResult
import authcore.ResolverContinuation
import authcore.SignInOutcome
import authcore.TotpSecretData
import authflow.AuthStateCallback
import authflow.FactorAssertion
import authflow.PhoneCredential
import authflow.PhoneFactorAssertion
import authflow.TotpFactorAssertion
import callbacks.AddCallback
import callbacks.RemovalCallback
import callbacks.RemoveAllCallback
import com.example.nearby_list.MainActivity
import com.google.android.gms.common.internal.Preconditions
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import compat.ContextChecks
import convert.AuthConverter
import core.AppHandle
import credentials.CredentialCallback
import engine.MessageReply
import engine.MethodReply
import errors.ErrorMapper
import extractor.StreamInfo
import extractor.TimeConverter
import listeners.FailureHandler
import location.GeofenceRequest
import location.Priorities
import maps.MapsError
import media.MediaUtil
import notifications.NotificationBuilder
import platform.PlatformCalls
import plugin.CallHandler
import plugin.CallResult
import plugin.ChannelCall
import plugin.IncomingMessageHandler
import setup.ChannelSetup
import java.util.UUID

/**
 * Each instance serves one role fixed by kind: 0 to 16 and 22 are handled in onComplete, and 19 to
 * 21 and 24 to 26 in onSuccess. Any other kind falls to the else branch of whichever method is
 * called.
 */
class TaskCallbackHandler(
    val target: Any?,
    val kind: Int,
) :
    com.google.android.gms.tasks.OnCompleteListener<Any?>,
    IncomingMessageHandler,
    TimeConverter,
    CallHandler,
    com.google.android.gms.tasks.OnSuccessListener<Any?> {
    /**
     * Every branch first checks isSuccessful. A successful task replies complete() with no value,
     * or success() with a converted result. Most failures go through ErrorMapper.toError, while
     * kind 22 and the else branch pass the raw exception.
     */
    override fun onComplete(task: com.google.android.gms.tasks.Task<Any?>) {
        when (kind) {
        // Kinds 0, 3 and 9 only signal completion, so any value the task produced is dropped.
        0 ->
            if (task.isSuccessful) {
              (target as ReplyResultCallback).complete()
            } else {
              (target as ReplyResultCallback).error(ErrorMapper.toError(task.exception))
            }
        // Kinds 1, 4, 5, 6, 7, 10 and 11 cast the result to a nullable SignInOutcome, so a null
        // result reaches AuthConverter.fromAuthResult without the cast throwing. Kind 11 is the
        // one signInWithMultiFactor uses.
        1 ->
            if (task.isSuccessful) {
              (target as ReplyResultCallback).success(AuthConverter.fromAuthResult(task.result as SignInOutcome?))
            } else {
              (target as ReplyResultCallback).error(ErrorMapper.toError(task.exception))
            }
        // The cast here is non-null, so a successful task with a null result throws instead of
        // replying.
        2 ->
            if (task.isSuccessful) {
              (target as ReplyResultCallback).success((task.result as QueryResult).value)
            } else {
              (target as ReplyResultCallback).error(ErrorMapper.toError(task.exception))
            }
        3 ->
            if (task.isSuccessful) {
              (target as ReplyResultCallback).complete()
            } else {
              (target as ReplyResultCallback).error(ErrorMapper.toError(task.exception))
            }
        4 ->
            if (task.isSuccessful) {
              (target as ReplyResultCallback).success(AuthConverter.fromAuthResult(task.result as SignInOutcome?))
            } else {
              (target as ReplyResultCallback).error(ErrorMapper.toError(task.exception))
            }
        5 ->
            if (task.isSuccessful) {
              (target as ReplyResultCallback).success(AuthConverter.fromAuthResult(task.result as SignInOutcome?))
            } else {
              (target as ReplyResultCallback).error(ErrorMapper.toError(task.exception))
            }
        6 ->
            if (task.isSuccessful) {
              (target as ReplyResultCallback).success(AuthConverter.fromAuthResult(task.result as SignInOutcome?))
            } else {
              (target as ReplyResultCallback).error(ErrorMapper.toError(task.exception))
            }
        7 ->
            if (task.isSuccessful) {
              (target as ReplyResultCallback).success(AuthConverter.fromAuthResult(task.result as SignInOutcome?))
            } else {
              (target as ReplyResultCallback).error(ErrorMapper.toError(task.exception))
            }
        // Kind 8 matches failure messages by substring. A message containing the unlinked-provider
        // sentence becomes the NO_SUCH_PROVIDER code instead of the general mapping.
        8 ->
            if (task.isSuccessful) {
              (target as ReplyResultCallback).success(AuthConverter.fromAuthResult(task.result as SignInOutcome?))
            } else {
              // The double-bang operators require a failed task to carry an exception that has a
              // message, otherwise this branch throws NullPointerException.
              val exception = task.exception!!
              if (exception.message!!.contains(
                      "User was not linked to an account with the given provider."
                  )) {
                (target as ReplyResultCallback).error(AuthError("NO_SUCH_PROVIDER", "User was not linked to an account with the given provider.", null))
              } else {
                (target as ReplyResultCallback).error(ErrorMapper.toError(exception))
              }
            }
        9 ->
            if (task.isSuccessful) {
              (target as ReplyResultCallback).complete()
            } else {
              (target as ReplyResultCallback).error(ErrorMapper.toError(task.exception))
            }
        10 ->
            if (task.isSuccessful) {
              (target as ReplyResultCallback).success(AuthConverter.fromAuthResult(task.result as SignInOutcome?))
            } else {
              (target as ReplyResultCallback).error(ErrorMapper.toError(task.exception))
            }
        11 ->
            if (task.isSuccessful) {
              (target as ReplyResultCallback).success(AuthConverter.fromAuthResult(task.result as SignInOutcome?))
            } else {
              (target as ReplyResultCallback).error(ErrorMapper.toError(task.exception))
            }
        12 ->
            if (task.isSuccessful) {
              // Kind 12 replies to a ResultCallback rather than a ReplyResultCallback.
              val confirmationResult = task.result as FactorSession?
              val id = UUID.randomUUID().toString()
              // The session is kept in the shared MultiFactorHandler.sessions map under a fresh
              // random UUID, and only that id is sent back. Later calls must present this id to
              // reach the session, and entries are not removed here.
              MultiFactorHandler.sessions[id] = confirmationResult
              (target as ResultCallback).success(
                  SessionMessage().apply {
                    if (id == null) {
                      throw IllegalStateException("Nonnull field \"id\" is null.")
                    }
                    this.id = id
                  })
            } else {
              (target as ResultCallback).error(ErrorMapper.toError(task.exception))
            }
        // Kinds 13, 14 and 15 signal completion on a ResultCallback.
        13 ->
            if (task.isSuccessful) {
              (target as ResultCallback).complete()
            } else {
              (target as ResultCallback).error(ErrorMapper.toError(task.exception))
            }
        14 ->
            if (task.isSuccessful) {
              (target as ResultCallback).complete()
            } else {
              (target as ResultCallback).error(ErrorMapper.toError(task.exception))
            }
        15 ->
            if (task.isSuccessful) {
              (target as ResultCallback).complete()
            } else {
              (target as ResultCallback).error(ErrorMapper.toError(task.exception))
            }
        16 ->
            if (task.isSuccessful) {
              val mfaSession = task.result as TotpSecretData
              // The TOTP secret data is stored in TotpSecrets.secrets keyed by its own secretKey,
              // which is the value returned to the caller. Later steps can find it with that key.
              TotpSecrets.secrets[mfaSession.secretKey] = mfaSession
              (target as ResultCallback).success(
                  TotpSecretMessage().apply {
                    // period and digits are widened to Long for the message fields.
                    period = mfaSession.period.toLong()
                    digits = mfaSession.digits.toLong()
                    deadline = mfaSession.deadline
                    algorithm = mfaSession.algorithm
                    val secretKey = mfaSession.secretKey
                    if (secretKey == null) {
                      throw IllegalStateException("Nonnull field \"secretKey\" is null.")
                    }
                    this.secretKey = secretKey
                  })
            } else {
              (target as ResultCallback).error(ErrorMapper.toError(task.exception))
            }
        // Unlike kinds 0 to 16, the failure here is passed on unmapped.
        22 ->
            if (task.isSuccessful) {
              (target as ResultCallback).complete()
            } else {
              (target as ResultCallback).error(task.exception)
            }
        else ->
            if (task.isSuccessful) {
              (target as ResultCallback).success(task.result)
            } else {
              (target as ResultCallback).error(task.exception)
            }
        }
    }

    /**
     * The target must be MainActivity. Most geofence and location commands reply success(null) as
     * soon as the request is submitted, not when the platform task finishes. Their outcomes go to
     * the AddCallback, RemovalCallback, RemoveAllCallback or FailureHandler registered on the
     * task.
     */
    override fun onMethodCall(call: ChannelCall, result: CallResult) {
        val activity = target as com.example.nearby_list.MainActivity
        when (call.method) {
          "addGeofence" -> {
            // id, lat, lng and radius are required. title has a default text, and transitionType
            // defaults to GEOFENCE_TRANSITION_ENTER.
            val id = call.argument("id") as String?
            val lat = call.argument("lat") as Double?
            val lng = call.argument("lng") as Double?
            val radius = call.argument("radius") as Double?
            val title = call.argument("title") as String? ?: "Zadanie"
            val transitionType = call.argument("transitionType") as Int? ?: Geofence.GEOFENCE_TRANSITION_ENTER
            if (id == null || lat == null || lng == null || radius == null) {
              (result as MethodReply).error(null, "INVALID_ARGS", "Missing arguments")
              return
            }
            val prefs =
                activity.getSharedPreferences("geofence_prefs", android.content.Context.MODE_PRIVATE)
            // The title is saved under the geofence id before the permission check, so it stays
            // stored even when no geofence gets registered. apply() writes asynchronously.
            prefs.edit().putString(id, title).apply()
            val latitude: Double = lat
            val longitude: Double = lng
            val radiusMeters = radius.toFloat()
            // Without fine-location permission the call still replies success(null), so the caller
            // sees no error and only the log records it.
            if (ContextChecks.checkSelfPermission(
                    activity, android.Manifest.permission.ACCESS_FINE_LOCATION) !=
                android.content.pm.PackageManager.PERMISSION_GRANTED) {
              android.util.Log.e("Geofence", "Missing permissions")
              (result as MethodReply).success(null)
              return
            }
            // Range checks applied before the geofence is built
            Preconditions.checkArgument(
                !(latitude < -90.0) && latitude <= 90.0, "Invalid latitude: $latitude")
            // Both bounds are inclusive. For example, latitude 90.0 passes, -90.5 fails, and NaN
            // fails because NaN <= 90.0 is false. A failed check throws IllegalArgumentException
            // out of onMethodCall without a reply.
            Preconditions.checkArgument(
                !(longitude < -180.0) && longitude <= 180.0, "Invalid longitude: $longitude")
            // The radius must be strictly positive, so 0.0 is rejected.
            Preconditions.checkArgument(radiusMeters > 0.0F, "Invalid radius: $radiusMeters")
            // An explicit transitionType of 0 is rejected here. The default applies only when the
            // argument is absent.
            if (transitionType == 0) {
              throw IllegalArgumentException("Transitions types not set.")
            }
            // Geofence.NEVER_EXPIRE keeps the fence registered until it is removed by id or by the
            // shared PendingIntent.
            val geofence =
                com.google.android.gms.internal.location.zzek(
                    id,
                    transitionType,
                    1.toShort(),
                    latitude,
                    longitude,
                    radiusMeters,
                    Geofence.NEVER_EXPIRE,
                    0,
                    1000,
                )
            val geofences = ArrayList<com.google.android.gms.internal.location.zzek>()
            // Trigger on entry right away only for enter-type geofences
            val initialTrigger = if (transitionType == Geofence.GEOFENCE_TRANSITION_ENTER) GeofencingRequest.INITIAL_TRIGGER_ENTER else 0
            geofences.add(geofence)
            Preconditions.checkArgument(!geofences.isEmpty(), "No geofence has been added to this request.")
            val request =
                GeofenceRequest(
                    initialTrigger,
                    null,
                    ArrayList(geofences),
                )
            // The request code and this exact Intent must stay identical to the ones in
            // "removeAllGeofences", because that call removes geofences by matching this
            // PendingIntent. FLAG_MUTABLE lets location services add the geofence event data to
            // the broadcast.
            val pendingIntent =
                android.app.PendingIntent.getBroadcast(
                    activity,
                    MainActivity.geofenceCode,
                    Intent(activity, com.example.nearby_list.GeofenceBroadcastReceiver::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
                )
            // Success is handled by the AddCallback through kind 21 in onSuccess, and failure by
            // FailureHandler(20).
            val task = activity.geofencingClient.addGeofences(request, pendingIntent)
            if (task != null) {
              task.addOnSuccessListener(TaskCallbackHandler(AddCallback(id, transitionType, 3), 21))
              task.addOnFailureListener(FailureHandler(20))
            }
            (result as MethodReply).success(null)
          }
          "removeGeofence" -> {
            val id = call.argument("id") as String?
            if (id == null) {
              (result as MethodReply).error(null, "INVALID_ARGS", "Missing id")
              return
            }
            val prefs =
                activity.getSharedPreferences("geofence_prefs", android.content.Context.MODE_PRIVATE)
            // The stored title is removed at once, whether or not the platform removal later
            // succeeds.
            prefs.edit().remove(id).apply()
            val task = activity.geofencingClient.removeGeofences(listOf(id))
            if (task != null) {
              // The removal outcome goes to the RemovalCallback through kind 19 in onSuccess.
              task.addOnSuccessListener(TaskCallbackHandler(RemovalCallback(id, 22), 19))
              task.addOnFailureListener(FailureHandler(21))
            }
            (result as MethodReply).success(null)
          }
          "startForegroundService" -> {
            val intent = Intent(activity, com.example.nearby_list.LocationForegroundService::class.java)
            // From API 26 a service that must run in the foreground is started through
            // startForegroundService. Older versions use plain startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
              PlatformCalls.startForegroundService(activity, intent)
            } else {
              activity.startService(intent)
            }
            (result as MethodReply).success(null)
          }
          "stopForegroundService" -> {
            val intent = Intent(activity, com.example.nearby_list.LocationForegroundService::class.java)
            // Stopping goes through startService with the action "STOP", so the service itself has
            // to recognise that action and stop.
            intent.action = "STOP"
            activity.startService(intent)
            (result as MethodReply).success(null)
          }
          "getLaunchNotification" -> {
            // taskId arrives as an extra when a notification opens the app. It is removed after
            // the first read, so a repeated call returns null and the same task is not opened
            // twice.
            val id = activity.intent?.getStringExtra("taskId")
            if (id != null) {
              activity.intent?.removeExtra("taskId")
              (result as MethodReply).success(id)
            } else {
              (result as MethodReply).success(null)
            }
          }
          "removeAllGeofences" -> {
            // This PendingIntent must equal the one built in addGeofence, with the same request
            // code, receiver and flags, for the removal to match the registered geofences.
            val task =
                activity.geofencingClient.removeGeofences(
                    android.app.PendingIntent.getBroadcast(
                        activity,
                        MainActivity.geofenceCode,
                        Intent(activity, com.example.nearby_list.GeofenceBroadcastReceiver::class.java),
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
                    ))
            if (task != null) {
              // The removal outcome goes to the RemoveAllCallback through kind 20 in onSuccess.
              task.addOnSuccessListener(TaskCallbackHandler(RemoveAllCallback(15), 20))
              task.addOnFailureListener(FailureHandler(22))
            }
            (result as MethodReply).success(null)
          }
          "startLocationHitchhiking" -> {
            // Without permission no updates are requested, yet the call still replies
            // success(null).
            if (ContextChecks.checkSelfPermission(
                    activity, android.Manifest.permission.ACCESS_FINE_LOCATION) ==
                android.content.pm.PackageManager.PERMISSION_GRANTED) {
              // 3 minutes = 180,000 ms
              val request = LocationRequest.create()
              request.setInterval(180_000L)
              // The fastest interval of 60,000 ms lets updates requested by other clients arrive
              // as often as once a minute, between the regular 3-minute deliveries.
              request.setFastestInterval(60_000L)
              // Priority BALANCED provides mid-level accuracy
              Priorities.check(Priority.PRIORITY_BALANCED_POWER_ACCURACY)
              request.setPriority(Priority.PRIORITY_BALANCED_POWER_ACCURACY)
              val intent =
                  Intent(activity, com.example.nearby_list.GeofenceBroadcastReceiver::class.java)
              // The action is what separates these broadcasts from geofence events at the same
              // receiver. It also makes this PendingIntent distinct from the geofence one.
              intent.action = "ACTION_HITCHHIKE_LOCATION_UPDATE"
              val pendingIntent =
                  PendingIntent.getBroadcast(
                      activity,
                      1001,
                      intent,
                      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
              activity.fusedLocationClient.requestLocationUpdates(request, pendingIntent)
              Log.d("Geofence", "Location Hitchhiking Started (3min, Balanced)")
            }
            (result as MethodReply).success(null)
          }
          "showNotification" -> {
            val id = call.argument("id") as String?
            val title = call.argument("title") as String? ?: "Masz w pobliżu zadanie"
            // title and body fall back to fixed default texts when absent. Only id is required.
            val body = call.argument("body") as String? ?: "Kliknij, aby zobaczyć szczegóły"

            if (id != null) {
              val notificationManager =
                  activity.getSystemService(android.content.Context.NOTIFICATION_SERVICE) as
                      android.app.NotificationManager
              // Notification channels exist from API 26. Creating a channel that already exists
              // does not reset settings the user has changed.
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ChannelSetup.prepare()
                notificationManager.createNotificationChannel(PlatformCalls.geofenceChannel())
              }

              // 1. Tap to open the app on /tasks
              val intent =
                  activity.packageManager.getLaunchIntentForPackage(activity.packageName)?.apply {
                    putExtra("route", "/tasks")
                    putExtra("taskId", id)
                    addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                  }
              // Request codes are derived from the task id: with h = id.hashCode(), the content
              // uses h, Complete uses h+1 and Snooze uses h+2. FLAG_UPDATE_CURRENT then refreshes
              // the extras when the same task is shown again.
              val pendingIntent =
                  PendingIntent.getActivity(
                      activity,
                      id.hashCode(),
                      intent,
                      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

              // 2. Complete Action
              val completeIntent =
                  Intent(
                          activity,
                          com.example.nearby_list.GeofenceBroadcastReceiver::class.java)
                      .apply {
                        action = "com.example.nearby_list.ACTION_COMPLETE"
                        putExtra("taskId", id)
                      }
              // The Complete and Snooze intents carry taskId so the receiver knows which task the
              // action applies to. FLAG_IMMUTABLE keeps their extras unchanged.
              val completePendingIntent =
                  PendingIntent.getBroadcast(
                      activity,
                      id.hashCode() + 1,
                      completeIntent,
                      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

              // 3. Snooze Action
              val snoozeIntent =
                  Intent(
                          activity,
                          com.example.nearby_list.GeofenceBroadcastReceiver::class.java)
                      .apply {
                        action = "com.example.nearby_list.ACTION_SNOOZE"
                        putExtra("taskId", id)
                      }
              val snoozePendingIntent =
                  PendingIntent.getBroadcast(
                      activity,
                      id.hashCode() + 2,
                      snoozeIntent,
                      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

              // The channel id must match the channel created above, or the notification is not
              // shown on API 26 and later.
              val builder = NotificationBuilder(activity, "geofence_channel")
              builder.notification.icon = 2131492865
              builder.contentTitle = NotificationBuilder.limitLength(title)
              builder.contentText = NotificationBuilder.limitLength(body)
              builder.priority = 1
              builder.contentIntent = pendingIntent
              // FLAG_AUTO_CANCEL dismisses the notification when its content is tapped.
              builder.setFlag(Notification.FLAG_AUTO_CANCEL, true)
              builder.addAction(2131165366, "Ukończ", completePendingIntent)
              builder.addAction(2131165366, "Odłóż (1h)", snoozePendingIntent)
              val notification = builder.build()

              // Using id.hashCode() as the notification id makes a second notification for the
              // same task replace the first.
              notificationManager.notify(id.hashCode(), notification)
              (result as MethodReply).success(null)
            } else {
              (result as MethodReply).error(null, "INVALID_ARGS", "Missing id")
            }
          }
          else -> (result as MethodReply).notImplemented()
        }
    }

    /**
     * args is a list of resolver id, optional phone assertion and optional stored-assertion id, in
     * that order. The reply is sent through a ReplyResultCallback that wraps replyValues and
     * result.
     */
    override fun signInWithMultiFactor(args: Any?, result: MessageReply) {
        val replyValues = ArrayList<Any?>()
        val values = args as ArrayList<*>
        val resolverId = values[0] as String?
        val phoneAssertion = values[1] as PhoneAssertionMessage?
        val mfaAssertionId = values[2] as String?
        val callback = ReplyResultCallback(replyValues, result, 29)

        // The resolver must have been stored in MultiFactorHandler.resolvers by an earlier sign-in
        // attempt. If none is found, the call replies with an error and stops.
        val resolver = MultiFactorHandler.resolvers[resolverId] as FactorResolver?
        if (resolver == null) {
          callback.error(ErrorMapper.toError(java.lang.Exception("Resolver not found")))
          return
        }
        // A phone assertion, built from its verification id and SMS code, takes precedence.
        // Otherwise an assertion stored earlier under mfaAssertionId is used.
        val assertion =
            if (phoneAssertion != null) {
              PhoneFactorAssertion(
                  PhoneCredential.of(phoneAssertion.verificationId, phoneAssertion.smsCode))
            } else {
              MultiFactorHandler.assertions[mfaAssertionId] as FactorAssertion?
            }
        val user = FirebaseAuth.getInstance(AppHandle.named(resolver.appName))
        // If neither source gives an assertion, checkNotNull throws NullPointerException and no
        // reply is sent.
        Preconditions.checkNotNull(assertion)
        val multiFactorInfo = resolver.session
        Preconditions.checkNotNull(multiFactorInfo)
        val resolverState = resolver.state
        // Both accepted assertion types need a non-empty token from the resolver's session, and
        // checkNotEmpty throws if it is empty. Any other assertion type throws
        // IllegalArgumentException.
        val authTask =
            if (assertion is PhoneFactorAssertion) {
              val uid = multiFactorInfo.token
              Preconditions.checkNotEmpty(uid)
              user.e.zza(
                  user.a,
                  resolverState,
                  assertion,
                  uid,
                  AuthStateCallback(user),
              )
            } else if (assertion is TotpFactorAssertion) {
              val uid = multiFactorInfo.token
              Preconditions.checkNotEmpty(uid)
              user.e.zza(
                  user.a,
                  resolverState,
                  assertion,
                  uid,
                  user.k,
                  AuthStateCallback(user))
            } else {
              throw java.lang.IllegalArgumentException(
                  "multiFactorAssertion must be either PhoneMultiFactorAssertion or TotpMultiFactorAssertion.")
            }
        // The continuation is given the resolver before the result reaches kind 11 in onComplete,
        // which converts the SignInOutcome or maps the error.
        @Suppress("UNCHECKED_CAST")
        val continuedTask =
            authTask.continueWithTask(ResolverContinuation(resolver, 2)) as Task<Any?>
        continuedTask
            .addOnCompleteListener(TaskCallbackHandler(callback, 11))
    }

    /**
     * The kind picks the target's callback type. Kinds 24 to 26 and any unlisted kind all use
     * CredentialCallback.
     */
    override fun onSuccess(result: Any?) {

        when (kind) {
          19 -> (target as RemovalCallback).invoke(result)
        20 -> (target as RemoveAllCallback).invoke(result)
        21 -> (target as AddCallback).invoke(result)
        24 -> (target as CredentialCallback).invoke(result)
        25 -> (target as CredentialCallback).invoke(result)
        26 -> (target as CredentialCallback).invoke(result)
        else -> (target as CredentialCallback).invoke(result)
        }
    }

    /**
     * The value is multiplied by sampleRate before dividing by 1,000,000 so the fraction is
     * truncated only once. The product goes to MediaUtil.constrain with bounds 0 and totalSamples
     * - 1. For example, 2,500,000 at 44,100 gives 110,250, and with 100,000 total samples the
     * upper bound is 99,999.
     */
    override fun scaleAndClamp(value: Long): Long {
        val info = target as StreamInfo
        return MediaUtil.constrain((value * info.sampleRate) / 1_000_000L, 0L, info.totalSamples - 1L)
    }


    /**
     * A null bitmap is reported as a MapsError. Otherwise the bitmap is encoded as PNG, which is
     * lossless, so the quality value 100 does not change the output.
     */
    fun encodeSnapshot(bmp: android.graphics.Bitmap?) {
        if (bmp == null) {
            (target as ResultCallback).failWith(
                MapsError(
                    null,
                    "Snapshot failure",
                    "Unable to take snapshot"))
        } else {
            val stream = java.io.ByteArrayOutputStream()
            bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, stream)
            val bytes = stream.toByteArray()
            // The bitmap is recycled once its bytes are copied, so the caller must not use it
            // after this call.
            bmp.recycle()
            (target as ResultCallback).success(bytes)
        }
    }
}
