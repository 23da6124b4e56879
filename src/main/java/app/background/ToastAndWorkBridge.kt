/*
 * Keeps two untyped slots, first and second, and each constructor fills them with a different pair
 * of objects. Each method then casts the slots to the types it expects, so a method only works on
 * an instance built by a matching constructor. The work it does depends on that pair: showing and
 * cancelling toasts for channel calls, serializing event records, posting operation state to a
 * live value and a future, resolving platform views across two controllers, and classifying
 * trigger-registration failures for retry or backoff. It also runs work-database queries and
 * inserts, and builds media renderers.
 */
package app.background

import action.ActionSink
import analytics.Flags
import analytics.Logger
import analytics.MeasurementService
import analytics.RetryTask
import analytics.TriggerRegistrar
import analytics.TriggerUri
import android.app.Activity
import android.content.Context
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.SparseArray
import android.util.SparseIntArray
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.MutableLiveData
import androidx.work.impl.WorkDatabase_Impl
import appctx.ContextHolder
import audio.AudioStage
import availability.Availability
import availability.BaseAvailability
import back.BackCallback
import back.BackDispatcher
import binding.BindingNode
import channel.ChannelCall
import channel.MethodCallHandler
import client.ApiClient
import client.SharedClient
import codec.CodecAdapterFactory
import com.webby.ballsort.R
import continuation.BridgeContinuation
import executor.ExecutorHolder
import executor.HandlerExecutor
import factory.ContextBoundFactory
import factory.FactoryInput
import fragment.FragmentBackCallback
import future.SettableOutcome
import holder.ValueHolder
import image.ImageDecoders
import image.ImageOutputRenderer
import io.flutter.plugin.platform.PlatformViewsController
import io.flutter.plugin.platform.PlatformViewsController2
import loader.AssetLoader
import media.AudioSinkBuilder
import media.CodecVideoRenderer
import meta.MetadataOutputRenderer
import metadata.EventRecord
import motion.MotionRenderer
import operation.FailureState
import operation.OperationState
import operation.StateSource
import operation.SuccessState
import provider.FactoryProvider
import provider.ListenerRegistry
import render.ContextComponent
import render.MediaRenderer
import render.RendererListener
import render.RendererProvider
import reply.CallResult
import room.QueryStatement
import shared.SharedComponent
import sound.AudioOutput
import sound.CodecAudioRenderer
import storage.StoreBuilder
import store.ContextStore
import store.Store
import store.StoreProvider
import tasks.CompletedTask
import tasks.CompletionEntry
import tasks.CompletionListener
import tasks.ContinuationListener
import tasks.DefaultExecutors
import tasks.ResultTask
import text.TextOutputRenderer
import util.Checks
import workdata.InsertionAdapter
import workdata.WorkEntry
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.IOException
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap

class ToastAndWorkBridge:
    MethodCallHandler,
    StateSource, ActionSink, StoreProvider,
    FactoryProvider, CompletionListener,
    RendererProvider {

    /**
     * Primary slot. Depending on the constructor it holds a Context, client, stream, live value,
     * list, map, database, registry or trigger, and each method casts it to the type it expects.
     */
    @JvmField
    var first: Any? = null

    /**
     * Companion slot for first. On the toast path it is replaced by each new Toast and set back to
     * null when that toast is hidden or cancelled.
     */
    @JvmField
    var second: Any? = null

    /**
     * Type 28 stores the context with a codec adapter factory, the pair createRenderers reads. Any
     * other type stores an ApiClient with the process-wide shared client, the pair scheduleTask
     * reads.
     */
    constructor(context: Context, type: Int) {
        when (type) {
            28 -> {
                first = context
                second = CodecAdapterFactory(context)
            }
            else -> {
                val availability = Availability.INSTANCE
                first = ApiClient(context, availability)
                // アプリ全体で共有するクライアントを一度だけ生成する
                val client = synchronized(SharedClient::class.java) {
                    // The null check runs again inside the lock, so constructors racing on two
                    // threads create only one instance. The instance gets the application context
                    // because it outlives this call.
                    if (SharedClient.instance == null) {
                        SharedClient.instance = SharedClient(context.applicationContext, 0)
                    }
                    SharedClient.instance
                }
                second = client
            }
        }
    }

    /**
     * The toast path needs first to hold a Context. Only one toast is tracked at a time, in
     * second.
     */
    override fun onMethodCall(call: ChannelCall, result: CallResult) {
        when (call.method) {
            "showToast" -> {
                // パラメータを取り出す
                val msg = call.argument<Any>("msg").toString()
                // A missing length becomes "null", which falls through to LENGTH_SHORT below.
                val length = call.argument<Any>("length").toString()
                // A missing gravity becomes "null", which falls through to Gravity.BOTTOM.
                val gravity = call.argument<Any>("gravity").toString()
                // These are read as Number, so both integer and long values from the channel work.
                // Whether bgcolor is present alone decides between the custom layout and the plain
                // system toast.
                val bgColor = call.argument<Number>("bgcolor")
                val textColor = call.argument<Number>("textcolor")
                val fontSize = call.argument<Number>("fontSize")
                val fontAsset = call.argument<String>("fontAsset")
                // 表示位置と表示時間
                val gravityInt = when (gravity) {
                    "top" -> Gravity.TOP
                    "center" -> Gravity.CENTER
                    else -> Gravity.BOTTOM
                }
                // Any value other than "long", including the absent case, gives LENGTH_SHORT.
                val flength = when (length) {
                    "long" -> Toast.LENGTH_LONG
                    else -> Toast.LENGTH_SHORT
                }
                // コンテキスト
                val ctx = first as Context
                // 背景色が指定された場合はカスタムレイアウトを使う
                if (bgColor != null) {
                    // カスタマイズレイアウトをinflate
                    val inflater =
                        ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                    val layout: View =
                        inflater.inflate(R.layout.toast_custom, null)
                    // The custom layout must contain a TextView with id text, or the next line
                    // fails.
                    val text = layout.findViewById<TextView>(R.id.text)
                    text.text = msg
                    // 背景
                    val backgroundRes = ctx.getDrawable(R.drawable.corner)
                    // SRC_IN replaces the drawable's colors with bgColor but keeps its alpha, so
                    // its shape survives while its fill takes the requested color.
                    backgroundRes!!.setColorFilter(bgColor.toInt(), PorterDuff.Mode.SRC_IN)
                    text.background = backgroundRes
                    // フォントサイズ
                    if (fontSize != null) {
                        // The TextView setter reads this float as scaled pixels (sp).
                        text.textSize = fontSize.toFloat()
                    }
                    // テキストカラー
                    if (textColor != null) {
                        text.setTextColor(textColor.toInt())
                    }
                    // Storing the new toast overwrites any previous reference, so a later "cancel"
                    // reaches only the most recent toast.
                    second = Toast(ctx)
                    (second as Toast).duration = flength
                    // フォントアセット
                    if (fontAsset != null) {
                        val manager = ctx.assets
                        // The asset name goes through the shared loader's lookup-key mapping
                        // before the AssetManager loads the font file.
                        val key =
                            (SharedComponent.getInstance().loader as AssetLoader).getLookupKeyForAsset(fontAsset)
                        text.typeface = Typeface.createFromAsset(manager, key)
                    }
                    (second as Toast?)?.view = layout
                    // カスタマイズはせず
                } else {
                    // コンテキストやメッセージ、及び表示時間を指定
                    second = Toast.makeText(ctx, msg, flength)
                    // fontSize、textColorとfontAssetのカスタマイズ
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        // Before Android R, a text toast exposes its default view, and the message
                        // TextView inside has id android.R.id.message. From R onward this block is
                        // skipped, so fontSize, textColor and fontAsset have no effect on a plain
                        // toast.
                        val v = (second as Toast?)?.view!!
                        val text = v.findViewById<TextView>(android.R.id.message)

                        if (fontSize != null) {
                            // テキストサイズ
                            text.textSize = fontSize.toFloat()
                        }
                        // テキストカラー
                        if (textColor != null) {
                            text.setTextColor(textColor.toInt())
                        }
                        // フォントアセット
                        if (fontAsset != null) {
                            val manager = ctx.assets
                            // This uses the same asset-key mapping as the custom-layout branch.
                            val key =
                                (SharedComponent.getInstance().loader as AssetLoader).getLookupKeyForAsset(fontAsset)
                            text.typeface = Typeface.createFromAsset(manager, key)
                        }
                    }
                }
                // 表示位置を指定する
                // カスタマイズ時のみ、表示位置のカスタマイズの処理が入る
                if (bgColor != null) {
                    // Any exception from setGravity is swallowed, so the toast still shows at its
                    // default position. TOP and the BOTTOM fallback use a vertical offset of 100,
                    // while CENTER uses 0.
                    try {
                        when (gravityInt) {
                            Gravity.TOP -> {
                                (second as Toast?)?.setGravity(gravityInt, 0, 100)
                            }
                            Gravity.CENTER -> {
                                (second as Toast?)?.setGravity(gravityInt, 0, 0)
                            }
                            else -> {
                                (second as Toast?)?.setGravity(gravityInt, 0, 100)
                            }
                        }
                    } catch (ignored: Exception) {
                    }
                }
                // 表示
                if (ctx is Activity) {
                    // With an Activity, show runs on its UI thread, immediately if the caller is
                    // already on it. Any other context calls show on the current thread.
                    ctx.runOnUiThread { (second as Toast?)?.show() }
                } else {
                    (second as Toast?)?.show()
                }
                // キャンセルのためのリスナ登録
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // This captures the toast shown here. The callback clears second only while it
                    // still points to this toast, so a newer toast stored meanwhile is not
                    // forgotten when the older one hides. Toast.Callback exists only from R
                    // onward.
                    val shown = second
                    (second as Toast?)?.addCallback(object : Toast.Callback() {
                        override fun onToastHidden() {
                            super.onToastHidden()
                            if (second === shown) second = null
                        }
                    })
                }
                // The reply is sent once showing has been requested, without waiting for the toast
                // to appear.
                result.success(true)
            }
            "cancel" -> {
                // Cancel is a no-op when no toast is tracked, and it still replies true.
                if (second != null) {
                    (second as Toast).cancel()
                    second = null
                }
                result.success(true)
            }
            else -> {
                // Any other method name is answered as not implemented.
                result.notImplemented()
            }
        }
    }

    /**
     * This drops both references, so any later method on this instance fails its cast.
     */
    fun clear() {
        first = null
        second = null
    }

    /**
     * This needs first to be a ValueHolder wrapping a ContextHolder and second another
     * FactoryProvider. The inner provider's factory is wrapped together with that context.
     */
    override fun createFactory(): Any {
        val context = ((first as ValueHolder).value as ContextHolder).context
        val config = (second as FactoryProvider).createFactory()
        return ContextBoundFactory(context, config as FactoryInput)
    }

    /**
     * This needs the type-1 constructor. The output is the scheme bytes, a zero byte, the value
     * bytes, a zero byte, then durationMs and id as 8-byte big-endian longs, then the raw message
     * data. For example, scheme "ab" with a null value gives 2+1+0+1+8+8 = 20 bytes before the
     * data. The buffer is shared, so calls must not overlap.
     */
    fun serialize(message: EventRecord): ByteArray {
        val stream = first as ByteArrayOutputStream
        // Resetting drops the previous message's bytes while keeping the allocated buffer.
        stream.reset()
        val out = second as DataOutputStream
        try {
            out.writeBytes(message.schemeIdUri)
            out.writeByte(0)
            val value = message.value
            // A null value is written as empty, which keeps both zero terminators and the field
            // layout fixed.
            out.writeBytes(value ?: "")
            out.writeByte(0)
            out.writeLong(message.durationMs)
            out.writeLong(message.id)
            out.write(message.messageData)
            out.flush()
            // toByteArray returns a copy, so the next reset does not alter arrays already
            // returned.
            return stream.toByteArray()
        } catch (e: IOException) {
            // ByteArrayOutputStream doesn't actually throw IOExceptions
            throw RuntimeException(e)
        }
    }

    /**
     * The built delegate store is wrapped together with the context held in first.
     */
    override fun buildStore(): Store {
        val delegate = (second as StoreBuilder).buildStore()
        val context = first as Context
        return ContextStore(context, delegate)
    }

    /**
     * This needs first to be an ApiClient. It returns next right away. The continuation is
     * attached through a listener on the main executor, so next completes only after the fetch
     * task delivers to it.
     */
    override fun scheduleTask(): ResultTask {
        val task = (first as ApiClient).fetchInfo()
        val continuation = BridgeContinuation(this, 14)
        val executor = DefaultExecutors.MAIN
        val next = ResultTask()
        val listener = ContinuationListener(executor, continuation, next, 1)
        task.listeners.enqueue(listener)
        task.flushIfComplete()
        return next
    }

    /**
     * This needs the type-5 slots: a live value in first and a future in second. It stores the
     * state as pending data, then completes the future for success or failure states. Any other
     * state only updates the live value.
     */
    fun dispatchState(state: OperationState) {
        var dispatch = false
        val liveData = first as MutableLiveData
        // The check and the write share one lock, so among racing callers only the one that still
        // finds the marker NOT_SET posts the task.
        synchronized(liveData.dataLock) {
            dispatch = liveData.pendingData === MutableLiveData.NOT_SET
            liveData.pendingData = state
        }
        // 値が未送信だった場合のみメインスレッドへ配送を依頼する
        if (dispatch) {
            val executor = ExecutorHolder.getInstance()
            val postTask = liveData.postValueRunnable
            val delegate = executor.delegate
            // The main-thread handler is created lazily. The repeated null check under the lock
            // keeps racing threads from creating two handlers.
            if (delegate.mainHandler == null) {
                synchronized(delegate.lock) {
                    if (delegate.mainHandler == null) {
                        delegate.mainHandler = HandlerExecutor.createHandler(Looper.getMainLooper())
                    }
                }
            }
            delegate.mainHandler!!.post(postTask)
        }
        // The future completes on the first success or failure, so this early return stops the
        // failure check from also running.
        if (state is SuccessState) {
            (second as SettableOutcome).set(state)
            return
        }
        if (state is FailureState) {
            (second as SettableOutcome).setException(state.throwable)
        }
    }

    /**
     * A view known to the newer controller reports false. Only ids it does not know are passed to
     * the older controller.
     */
    fun usesVirtualDisplay(id: Int): Boolean {
        val newController = second as PlatformViewsController2
        if (newController.getPlatformViewById(id) != null) {
            return false
        }
        return (first as PlatformViewsController).usesVirtualDisplay(id)
    }

    /**
     * The newer controller takes precedence, and the older one is asked only when it has no view
     * for the id.
     */
    fun getPlatformView(id: Int): View? {
        val newController = second as PlatformViewsController2
        if (newController.getPlatformViewById(id) != null) {
            return newController.getPlatformViewById(id)
        }
        return (first as PlatformViewsController).getPlatformViewById(id)
    }

    /**
     * An empty list returns a shared empty list without locking. Otherwise the caller gets a copy
     * made while holding the list's lock, so later changes do not reach it.
     */
    fun getSnapshot(): List<*> {
        return if ((first as ArrayList<*>).isEmpty()) {
            Collections.emptyList<Any>()
        } else synchronized(first as ArrayList<*>) { ArrayList<Any?>(first as ArrayList<*>) }
    }

    /**
     * Traced with the flag enabled: IllegalStateException, a "garbage collected" message or
     * ServiceUnavailableException gives kind 1, a SecurityException not ending in
     * READ_DEVICE_CONFIG gives 3, and anything else stays 2. With the flag off or a null message,
     * kind stays 2, which means backoff.
     */
    fun handleTriggerFailure(e: Throwable) {
        val registrar = second as TriggerRegistrar
        registrar.checkOnWorker()
        registrar.inProgress = false
        val service = registrar.service
        // 1: 再試行可能, 2: バックオフで再試行, 3: 破棄
        var kind = 2
        if (service.config.isEnabled(null, Flags.CLASSIFY_TRIGGER_ERRORS)) {
            val error = e.message
            // This flag is reset on every classified failure and set again only for a retriable
            // error whose message mentions Background.
            registrar.backgroundFailure = false
            if (error != null) {
                if (e !is IllegalStateException && !error.contains("garbage collected")
                    && e.javaClass.simpleName != "ServiceUnavailableException"
                ) {
                    if (e is SecurityException && !error.endsWith("READ_DEVICE_CONFIG")) {
                        kind = 3
                    }
                } else {
                    if (error.contains("Background")) {
                        registrar.backgroundFailure = true
                    }
                    kind = 1
                }
            }
        }
        // The decrement maps 1, 2 and 3 to 0, 1 and 2. Zero is handled after the block, 1 is
        // backoff and 2 drops the URI.
        kind--
        val trigger = first as TriggerUri
        val logger = service.logger
        if (kind != 0) {
            if (kind != 1) {
                MeasurementService.checkLogger(logger)
                val appId = Logger.safeArg(service.identity().appId())
                logger.error.logWithArgs(appId, e, "registerTriggerAsync failed. Dropping URI. App ID, Throwable")
                // When the URI is dropped, its source timestamp is still saved. The delay then
                // resets to 1 and the registrar moves on to the next trigger.
                saveUriSources()
                registrar.retryDelaySeconds = 1
                registrar.processNext()
                return
            }
            // The trigger is queued again before the cap check, so it stays pending even when the
            // backoff gives up.
            registrar.pendingTriggers().add(trigger)
            // Once the delay grows past the configured maximum, it resets to 1 and no retry is
            // scheduled. The trigger simply waits in the pending queue.
            if (registrar.retryDelaySeconds > (Flags.MAX_RETRY_DELAY.get(null) as Int)) {
                registrar.retryDelaySeconds = 1
                MeasurementService.checkLogger(logger)
                val appId = Logger.safeArg(service.identity().appId())
                val cause = Logger.safeArg(e.toString())
                logger.warning.logWithArgs(
                    appId,
                    cause,
                    "registerTriggerAsync failed. May try later. App ID, throwable"
                )
                return
            }
            // バックオフで呼び出しをリトライ
            MeasurementService.checkLogger(logger)
            val appId = Logger.safeArg(service.identity().appId())
            val secondsStr = Logger.safeArg(registrar.retryDelaySeconds.toString())
            val cause = Logger.safeArg(e.toString())
            logger.warning.logWithThreeArgs(
                "registerTriggerAsync failed. App ID, delay in seconds, throwable",
                appId, secondsStr, cause
            )
            // The delay is read before doubling, so successive failures wait 1000 ms, 2000 ms,
            // 4000 ms and so on until the cap is passed.
            val delaySeconds = registrar.retryDelaySeconds
            // One retry task is created per registrar and reused for every later schedule.
            if (registrar.retryTask == null) {
                registrar.retryTask =
                    RetryTask(registrar, service, 1)
            }
            registrar.retryTask!!.schedule(delaySeconds * 1000L)
            val current = registrar.retryDelaySeconds
            registrar.retryDelaySeconds = current + current
            return
        }
        MeasurementService.checkLogger(logger)
        val appId = Logger.safeArg(service.identity().appId())
        val cause = Logger.safeArg(e.toString())
        logger.warning.logWithArgs(
            appId,
            cause,
            "registerTriggerAsync failed with retriable error. Will try later. App ID, throwable"
        )
        // A retriable error resets the backoff and queues the trigger again without scheduling a
        // retry from here.
        registrar.retryDelaySeconds = 1
        registrar.pendingTriggers().add(trigger)
    }

    /**
     * This removes the entry under the registry's own lock, so the completed listener is no longer
     * held.
     */
    override fun onComplete(task: CompletedTask) {
        // 登録したホルダを消す
        val registry = first as ListenerRegistry
        val entry = second as CompletionEntry
        synchronized(registry.lock) { registry.listeners.remove(entry) }
    }

    /**
     * This needs a FragmentBackCallback in first and a BackDispatcher in second. The callback is
     * detached from the dispatcher and this bridge from the callback. The enabled-changed hook
     * runs once more before it is cleared.
     */
    fun unregisterListener() {
        val dispatcher = second as BackDispatcher
        val callbacks = dispatcher.callbacks
        val callback: BackCallback = first as FragmentBackCallback
        callbacks.remove(callback)
        // An in-progress reference to a callback that was just removed is cleared here.
        if (dispatcher.inProgress == callback) {
            dispatcher.inProgress = null
        }
        callback.cancellables.remove(this)
        val onEnabledChanged = callback.enabledChanged
        if (onEnabledChanged != null) {
            onEnabledChanged.invoke()
        }
        callback.enabledChanged = null
    }

    fun getWorkSpecIdsByPrerequisite(id: String?): ArrayList<String?> {
        // A null id is bound with bindNull. In SQL, "= NULL" matches no row, so the result is then
        // an empty list.
        val statement = QueryStatement.acquire(1, "SELECT work_spec_id FROM dependency WHERE prerequisite_id=?")
        if (id == null) {
            statement.bindNull(1)
        } else {
            statement.bindString(1, id)
        }

        val db = first as WorkDatabase_Impl
        db.assertNotSuspendingTransaction()
        val cursor = db.query(statement)
        // The cursor is closed and the acquired statement is released even when reading a row
        // throws.
        try {
            // The list is sized to the cursor's row count, so it grows no further while filling.
            val result = ArrayList<String?>(cursor.count)
            while (cursor.moveToNext()) {
                result.add(cursor.getString(0))
            }
            return result
        } finally {
            cursor.close()
            statement.release()
        }

    }

    /**
     * This needs a Context in first and a CodecAdapterFactory in second, the type-28 pair. The
     * array order is fixed: video, audio, text, metadata, motion and image renderers.
     */
    override fun createRenderers(
        eventHandler: Handler,
        videoRendererEventListener: RendererListener,
        audioRendererEventListener: RendererListener,
        textRendererOutput: RendererListener,
        metadataRendererOutput: RendererListener
    ): Array<MediaRenderer> {
        val renderers = ArrayList<MediaRenderer>()
        val codecAdapterFactory = second as CodecAdapterFactory
        val context = first as Context
        renderers.add(CodecVideoRenderer(context, codecAdapterFactory, eventHandler, videoRendererEventListener))

        // パラメータを組み立てる
        val builder = AudioSinkBuilder(context, 4)
        // The check makes a second build of the same builder fail. Afterwards, missing parts are
        // filled with defaults: an empty processing chain and context-based capabilities.
        Checks.checkState(!builder.built)
        builder.built = true

        if (builder.processorChain == null) {
            builder.processorChain = SharedComponent(emptyArray<AudioStage>())
        }
        if (builder.capabilities == null) {
            builder.capabilities = ContextComponent(context, 3)
        }
        val audioSink = AudioOutput(builder)
        renderers.add(
            CodecAudioRenderer(
                context,
                codecAdapterFactory,
                eventHandler,
                audioRendererEventListener,
                audioSink
            )
        )
        // The text and metadata renderers are tied to the event handler's looper.
        renderers.add(TextOutputRenderer(textRendererOutput, eventHandler.looper))

        renderers.add(MetadataOutputRenderer(metadataRendererOutput, eventHandler.looper))

        renderers.add(MotionRenderer())

        renderers.add(ImageOutputRenderer(ImageDecoders.DEFAULT))

        return renderers.toTypedArray()

    }

    /**
     * The transaction is marked successful only if the insert returns normally. endTransaction in
     * the finally block then commits, or rolls back when the insert threw.
     */
    fun insertInTransaction(workSpec: WorkEntry?) {
        val db = first as WorkDatabase_Impl
        db.assertNotSuspendingTransaction()
        db.beginTransaction()
        try {
            (second as InsertionAdapter).insert(workSpec)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }

    }

    /**
     * This needs a TriggerRegistrar in second and a TriggerUri in first. The trigger's source is
     * written over any earlier timestamp for that source, and the sparse array is flattened into
     * parallel key and value arrays. Example: {3:100} plus source 5 at 200 gives keys [3,5] and
     * values [100,200].
     */
    fun saveUriSources() {
        val service = (second as TriggerRegistrar).service
        val prefs = service.storedPrefs
        MeasurementService.checkPrefs(prefs)
        val value: SparseArray<Long> = prefs.uriSources()
        val trigger = first as TriggerUri
        value.put(trigger.source, trigger.timestamp)
        val storedPrefs = service.storedPrefs
        MeasurementService.checkPrefs(storedPrefs)
        val keys = IntArray(value.size())
        val values = LongArray(value.size())
        for (i in 0 until value.size()) {
            keys[i] = value.keyAt(i)
            values[i] = value.valueAt(i)
        }
        val store = Bundle()
        store.putIntArray("uriSources", keys)
        store.putLongArray("uriTimestamps", values)
        storedPrefs.uriSourcesEntry.put(store)

    }

    /**
     * This is synchronized, so the view is built only once, from a copy of the map in first.
     * Changes made to first afterwards do not show in it, because the cached view stays in second.
     */
    @Synchronized
    fun getUnmodifiableMap(): Map<*, *> {
        if (second == null) {
            second = Collections.unmodifiableMap(HashMap<Any?, Any?>(first as HashMap<*, *>))
        }
        return second as Map<*, *>

    }

    /**
     * This returns null when no row matches the key or when the stored long_value is NULL.
     */
    fun getLongPreference(key: String?): Long? {
        val fetch = QueryStatement.acquire(
            1,
            "SELECT long_value FROM Preference where `key`=?"
        )
        fetch.bindString(1, key)
        val db = first as WorkDatabase_Impl
        db.assertNotSuspendingTransaction()
        val cursor = db.query(fetch)
        try {
            var result: Long? = null
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                result = cursor.getLong(0)
            }
            return result
        } finally {
            cursor.close()
            fetch.release()
        }

    }

    /**
     * DISTINCT removes repeated tags. A null id is bound as NULL, which matches no row.
     */
    fun getTagsForWorkSpec(id: String?): ArrayList<String?> {
        val statement = QueryStatement.acquire(1, "SELECT DISTINCT tag FROM worktag WHERE work_spec_id=?")
        if (id == null) {
            statement.bindNull(1)
        } else {
            statement.bindString(1, id)
        }

        val db = first as WorkDatabase_Impl
        db.assertNotSuspendingTransaction()
        val cursor = db.query(statement)
        try {
            val result = ArrayList<String?>(cursor.count)
            while (cursor.moveToNext()) {
                result.add(cursor.getString(0))
            }
            return result
        } finally {
            cursor.close()
            statement.release()
        }

    }

    /**
     * This stores the given pair unchanged, for methods whose slot types no other constructor
     * prepares.
     */
    constructor(value: Any?, other: Any?) {
        first = value
        second = other
    }

    /**
     * Type 1 suits serialize, 5 suits dispatchState, 6 suits getSnapshot, and 10 and 21 suit
     * getUnmodifiableMap. Any unlisted type stores a SparseIntArray with the base availability.
     */
    constructor(type: Int) {
        when (type) {
            1 -> {
                val stream = ByteArrayOutputStream(512)
                first = stream
                second = DataOutputStream(stream)
            }
            2 -> {
                val holder = ValueHolder(12)
                first = holder
                second = BindingNode(holder, 12)
            }
            5 -> {
                first = MutableLiveData()
                second = SettableOutcome()
                // This runs only after both slots are set, because dispatchState casts each of
                // them. It posts the in-progress state to the main thread and leaves the future
                // open.
                dispatchState(StateSource.IN_PROGRESS)
            }
            6 -> {
                first = ArrayList<Any?>()
                second = HashMap<Any?, Any?>()
            }
            10 -> {
                first = HashMap<Any?, Any?>()
                second = null
            }
            21 -> {
                first = HashMap<Any?, Any?>()
            }
            else -> {
                val availability = BaseAvailability.INSTANCE
                first = SparseIntArray()
                second = availability
            }
        }
    }

    /**
     * Every type stores the database in first. The type picks the insertion adapter variant: 12
     * gives 1, 13 gives 3, 14 gives 6, and any other type gives 0.
     */
    constructor(database: WorkDatabase_Impl, type: Int) {
        when (type) {
            12 -> {
                first = database
                second = InsertionAdapter(database, 1)
            }
            13 -> {
                first = database
                second = InsertionAdapter(database, 3)
            }
            14 -> {
                first = database
                second = InsertionAdapter(database, 6)
            }
            else -> {
                first = database
                second = InsertionAdapter(database, 0)
            }
        }
    }

    /**
     * Both slots stay null until they are assigned directly.
     */
    constructor()


}
