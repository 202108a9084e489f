/*
 * Wraps the OneSignal push SDK: it resolves an app id, initializes the SDK once per id, registers
 * the notification listeners a single time, and syncs the user's login state and tags from the
 * channel's external id. Notification clicks are pushed into clickFlow, and a collector started in
 * the object's init block debounces them. The collector holds them until openPushPrompt sets
 * promptState to true, then tracks them and forwards them to the JS side through sendTrackData.
 * State shared across calls includes currentAppId, listenersInitialized, clickType and jsCallback.
 */
package android.app.content.helper

import analytics.EventTracker
import android.app.content.utils.ext.appContext
import android.app.content.utils.ext.appScope
import android.app.content.utils.ext.getSpString
import android.app.content.utils.ext.putString
import android.app.content.utils.ext.toInt
import android.app.content.utils.ext.toLong
import android.content.Context
import android.text.TextUtils
import core.AppContextHolder
import channelinfo.ChannelInfo
import jsbridge.JsCallback
import logging.Logger
import androidx.fragment.app.FragmentActivity
import com.onesignal.OneSignal
import com.onesignal.debug.LogLevel
import com.onesignal.notifications.INotificationClickEvent
import com.onesignal.notifications.INotificationClickListener
import com.onesignal.notifications.INotificationLifecycleListener
import com.onesignal.notifications.INotificationWillDisplayEvent
import com.onesignal.notifications.IPermissionObserver
import com.onesignal.notifications.internal.common.NotificationHelper
import com.onesignal.user.state.IUserStateObserver
import com.onesignal.user.state.UserChangedState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.json.JSONObject
import android.app.content.utils.ext.getString

/**
 * OneSignal Android SDK 管理器
 * 负责初始化、用户标签管理、推送权限处理和通知事件监听
 *
 * 通知事件监听方式：
 * 1. 通知将要显示事件: 使用 NotificationWillDisplayListener (INotificationLifecycleListener)
 * 2. 通知点击事件: 使用 NotificationClickListener (INotificationClickListener)
 * 3. 用户状态事件: 使用 UserStateObserver (IUserStateObserver)
 * 4. 权限变化事件: 使用 PermissionChangeObserver (IPermissionObserver)
 */
object OneSignalManager {
    private val TAG = OneSignalManager::class.java.simpleName

    /**
     * Empty until the first init that reaches the SDK call; compared against the resolved id so
     * the same id is not initialized twice.
     */
    private var currentAppId: String = ""
    /**
     * Set only after all four listeners register without an exception, so later init calls never
     * register duplicates.
     */
    private var listenersInitialized = false

    /**
     * Read when a click arrives, to decide on AppContextHolder.setType(1), and again when the
     * debounced click is collected, where it becomes click_type. A change in between therefore
     * shows up in the tracked data.
     */
    private var clickType = 1

    /**
     * Receives the script built by sendTrackData; while null, the script is dropped.
     */
    private var jsCallback: JsCallback? = null
    // ==================== 事件处理 SharedFlow ====================

    /**
     * 点击事件流
     * bufferCapacity: 100，走防抖
     */
    private val clickFlow = MutableSharedFlow<JSONObject>(
        replay = 0,
        extraBufferCapacity = 100
    )

    /**
     * Gate for click tracking: false until openPushPrompt runs, so debounced clicks are held back
     * until then.
     */
    private val promptState = MutableStateFlow(false)

    /**
     * 初始化 OneSignal SDK
     * @param context Android Context
     * @param appid OneSignal App ID，为空时使用 resolveAppId() 的结果
     */
    fun init(context: Context, appid: String = "") {
        val isInited = isSdkInitialized()
        // An explicit appid wins; an empty one falls back to resolveAppId.
        val appId = appid.ifEmpty { resolveAppId() }

        Logger.d(TAG, "[OneSignal] init with appId: $appId,isInited=$isInited")

        if (appId.isEmpty()) {
            return
        }

        // 如果已初始化且 appId 相同，直接返回
        if (isInited && appId == currentAppId) {
            // Same id already running: skip, so listeners and user sync are not redone. A
            // different id goes on to initWithContext, while listener registration stays guarded
            // by its flag.
            return
        }

        currentAppId = appId
        // 设置日志级别
        OneSignal.Debug.logLevel = LogLevel.VERBOSE

        // 初始化 OneSignal SDK
        OneSignal.initWithContext(context, appId)
        // 通知监听
        initNotificationListeners()
        // 同步用户信息和标签
        syncUser()
    }
    /**
     * Any exception from reading the SDK flag counts as not initialized, so callers simply return
     * early.
     */
    private fun isSdkInitialized(): Boolean {
        return try {
            OneSignal.isInitialized
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * 系统通知已开启时预初始化
     */
    fun preInit(context: Context) {
        Logger.d(TAG, "[OneSignal] preInit ")
        // Only pre-initializes when system notifications are already enabled; otherwise
        // initialization waits for openPushPrompt.
        if (!NotificationHelper.areNotificationsEnabled(context)) {
            return
        }
        Logger.d(TAG, "[OneSignal] preInit start~")
        init(context)
    }

    /**
     * Lookup order: the app-context string saved by openPushPrompt, then the "onesignal" store key
     * for the test or release build, then a fixed literal.
     */
    private fun resolveAppId(): String {
        val appid = appContext().getString("COCOS_ONESINGAL_APPID")
        if (appid.isNotEmpty()) {
            return appid
        }

        if(AppContextHolder.isTest()) {
            return "onesignal".getSpString("appid_test")
                .ifEmpty { "YOUR_ONESIGNAL_TEST_APP_ID" }
        }

        return "onesignal".getSpString("appid_release")
            .ifEmpty { "YOUR_ONESIGNAL_RELEASE_APP_ID" }
    }



    /**
     * 同步推送用户到服务器
     */
    fun syncUser() {
        val isInited = isSdkInitialized()
        Logger.d(TAG, "[OneSignal] setup: isInited=${isInited}")
        if (!isInited) {
            return
        }
        val channelInfo = ChannelInfo.instance
        val externalId = channelInfo.externalId()
        Logger.w(TAG, "[OneSignal] userId: ${OneSignal.User.pushSubscription.id}")
        Logger.d(
            TAG,
            "[OneSignal] Set external user id: $externalId, Current externalId=${OneSignal.User.externalId}"
        )
        // A different external id already logged into the SDK is cleared first, so the previous
        // user's tags and session do not carry over to the new login.
        if (OneSignal.User.externalId != null && OneSignal.User.externalId != externalId) {
            Logger.i(TAG, "setup:  clearTags()& OneSignal.logout()")
            clearTags()
            OneSignal.logout()
        }
        // A non-empty external id logs in and pushes fresh tags; an empty one leaves the SDK
        // logged out with the custom tags removed.
        if (!TextUtils.isEmpty(externalId)) {
            // 设置登录状态, 并初始化信息
            OneSignal.login(externalId!!)
            sendTags()
        } else {
            clearTags()
            OneSignal.logout()
        }
    }

    /**
     * 清除用户标签
     * 只清除添加的标签，不影响 SDK 内部标签
     */
    fun clearTags() {
        // These are exactly the keys buildBaseTags writes, so SDK-managed tags are untouched.
        val keysToRemove = listOf("recharge", "cur_level", "last_level")
        OneSignal.User.removeTags(keysToRemove)
    }

    /**
     * 推送用户标签
     */
    fun sendTags() {
        // 添加用户标签
        val tags = buildBaseTags()
        Logger.d(TAG, "[OneSignal] send tags json: $tags")
        OneSignal.User.addTags(tags)
    }

    /**
     * 构建基础标签数据
     * @return 包含用户基础信息的Map
     */
    fun buildBaseTags(): MutableMap<String, String> {
        val tags: MutableMap<String, String> = mutableMapOf()

        try {
            val channelInfo = ChannelInfo.instance
            val channel = channelInfo.channel()

            // Keys are built per channel, e.g. channel "gp" reads "_int_gp_cur_month_lv".
            val curLvStr = appContext().getString("_int_${channel}_cur_month_lv", "")
            val lastLvStr = appContext().getString("_int_${channel}_last_month_lv", "")
            val latestRechargeStr = appContext().getString("_int_${channel}_latest_recharge", "")

            // 安全转换
            val curLv = curLvStr.toInt()
            // All puts happen after every conversion, so an exception in any of them leaves the
            // map empty, and sendTags then adds no tags.
            val lastLv = lastLvStr.toInt()
            // 充值值除以 1000 后上报
            val latestRechargeMicroY =  latestRechargeStr.toLong() / 1000

            // 构建标签
            tags.apply {
                // Integer division truncates: a stored recharge of "2999" is reported as "2", and
                // "2500000" as "2500".
                put("cur_level", curLv.toString())
                put("last_level", lastLv.toString())
                put("recharge", latestRechargeMicroY.toString())
            }
        } catch (ex: Exception) {
            Logger.e(TAG, "[OneSignal] buildBaseTags: ", ex)
        }

        return tags
    }

    /**
     * 初始化通知事件监听器
     *
     * SDK 提供的事件监听器类型：
     * 1. INotificationLifecycleListener (addForegroundLifecycleListener) - 前台通知生命周期
     * 2. INotificationClickListener (addClickListener) - 通知点击事件
     * 3. IUserStateObserver (addObserver) - 用户状态变化
     * 4. IPermissionObserver (addPermissionObserver) - 推送权限变化
     */
    fun initNotificationListeners() {
        Logger.i(TAG, "[OneSignal] initNotificationListener: $listenersInitialized")

        if (listenersInitialized) {
            return
        }

        // On an exception the flag stays false, so a later call starts registering again from the
        // first listener.
        try {
            // 2. 通知点击事件：用户点击通知时触发
            OneSignal.Notifications.addClickListener(NotificationClickListener())

            // 1. 通知将要显示事件：通知即将显示时触发
            OneSignal.Notifications.addForegroundLifecycleListener(
                NotificationWillDisplayListener()
            )

            // 3. 用户状态观察者：监听用户状态变化
            OneSignal.User.addObserver(UserStateObserver())

            // 4. 推送权限观察者：监听推送权限变化
            OneSignal.Notifications.addPermissionObserver(PermissionChangeObserver())

            listenersInitialized = true
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * 1. 通知将要显示事件监听器
     *
     * 当通知即将在前台显示时触发，仅记录日志
     */
    class NotificationWillDisplayListener : INotificationLifecycleListener {

        override fun onWillDisplay(event: INotificationWillDisplayEvent) {
            val notification = event.notification
            val notificationId = notification.notificationId
            val additionalData = notification.additionalData
            Logger.d(
                TAG,
                "[OneSignal] Notification onWillDisplay: notificationId=$notificationId, data=$additionalData"
            )
        }
    }

    /**
     * 2. 通知点击事件监听器
     *
     * 当用户点击通知时触发，把点击数据发送到点击事件流
     */
    class NotificationClickListener : INotificationClickListener {

        override fun onClick(event: INotificationClickEvent) {
            val notification = event.notification
            val notificationId = notification.notificationId
            val additionalData = notification.additionalData
            Logger.d(
                TAG,
                "[OneSignal] Notification onClick: notificationId=$notificationId, data=$additionalData"
            )

            // Runs immediately on the click, before debouncing, so the type is set even if this
            // click is later dropped by debounce or the prompt gate.
            if (clickType == 1) {
                AppContextHolder.setType(1)
            }
            // Launched because emit may suspend when the 100-slot buffer is full. A null
            // additionalData leaves click_data absent, since JSONObject.put with a null value
            // removes the key.
            appScope().launch {
                val clickDataJson = JSONObject()
                clickDataJson.put("click_data", additionalData)
                clickFlow.emit(clickDataJson)
            }
        }
    }

    /**
     * 3. 用户状态观察者
     *
     * 监听用户状态变化并记录日志
     */
    class UserStateObserver : IUserStateObserver {
        override fun onUserStateChange(state: UserChangedState) {
            Logger.d(TAG, "[OneSignal] onUserStateChange: ${state.toJSONObject()}")
        }
    }

    /**
     * 4. 推送权限观察者
     *
     * 监听推送权限变化：
     * - true: 权限已授予
     * - false: 权限已拒绝
     */
    class PermissionChangeObserver : IPermissionObserver {
        override fun onNotificationPermissionChange(permission: Boolean) {
            Logger.d(TAG, "[OneSignal] onNotificationPermissionChange: $permission")
        }
    }

    /**
     * Starts the single collector when the object is first accessed. debounce keeps only the last
     * click of a burst separated by under 1000 ms. combine pairs the latest click with the current
     * promptState, so a click seen while the state is false is replayed once it turns true.
     * Example: a click at t=0 is filtered at t=1s, then tracked when openPushPrompt runs.
     */
    init {
        appScope().launch {
            // ClickTracking 协程块：点击事件防抖 1 秒，弹出过权限提示后才处理
            clickFlow
                .debounce(1000L)
                .combine(promptState) { clickData, prompted ->
                    clickData to prompted
                }
                .filter { it.second }
                .map { it.first }
                .collect { clickData ->
                    clickData.put("click_type", clickType)
                    Logger.d(TAG, "[OneSignal] Notification Debounced: $clickData")
                    EventTracker.track(
                        "push_message_click",
                        clickData
                    )
                    // The JSONObject was mutated above, so the forwarded string already includes
                    // click_type.
                    sendTrackData(clickData.toString())
                }
        }
    }

    /**
     * 设置 JS 回调
     */
    fun setJsCallback(callback: JsCallback?) {
        jsCallback = callback
    }

    fun getJsCallback() = jsCallback

    /**
     * Affects both the AppContextHolder.setType branch in onClick and the click_type value added
     * during collection.
     */
    fun setClickType(type: Int) {
        clickType = type
    }

    fun getClickType() = clickType


    /**
     * 主入口：必要时初始化 SDK，保存 appid，并弹出推送权限请求
     */
    fun openPushPrompt(activity: FragmentActivity, appid: String) {
        Logger.i(TAG,"[OneSignal] openOneSignalPush: appid=$appid,currentAppId=$currentAppId")
        if (!isSdkInitialized()) {
            // Only initializes when the SDK is not running; when it already is, a new appid is
            // only saved below, for later init calls made without an id.
            init(activity,appid)
        }
        if (appid.isNotEmpty()) {
            // Persisted so resolveAppId prefers this id on later launches, e.g. through preInit.
            appContext().putString("COCOS_ONESINGAL_APPID", appid)
        }
        showPrompt()
        // Set right after the permission request is launched, whatever the user answers, which
        // releases the held clicks.
        promptState.value = true
    }

    /**
     * 请求推送权限，用户之前拒绝过时跳转到设置页
     */
    fun showPrompt() {
        val isInited = isSdkInitialized()
        if (!isInited) {
            Logger.d(TAG, "[OneSignal] not init, could not showPrompt")
            return
        }
        Logger.d(
            TAG,
            "[OneSignal] showPrompt isInited=$isInited,permission=" + OneSignal.Notifications.permission
        )
        appScope().launch {
            // requestPermission is a suspend call, so it runs in the app scope rather than
            // blocking the caller.
            OneSignal.Notifications.requestPermission(true)
        }
    }

    fun getPromptState() = promptState
    fun getClickFlow() = clickFlow

    fun sendTrackData(trackData: String) {
        Logger.i(TAG, "[OneSignal] sendMsg")
        val isInited = isSdkInitialized()
        if (!isInited || trackData.isEmpty()) {
            Logger.i(TAG, "[OneSignal] sendMsg: OneSignal not initialized or trackData is empty")
            return
        }
        appScope().launch {
            // 转义反斜杠和单引号，数据原样放入 JS 字符串
            val escapedData = trackData.replace("\\", "\\\\").replace("'", "\\'")
            // Produces, e.g., Listener.send('NOTIFICATION_CLICK_MSG', '{"click_type":1}'); the
            // JSON's double quotes sit safely inside the single-quoted literal.
            val script = String.format("Listener.send('%s', '%s');", "NOTIFICATION_CLICK_MSG", escapedData)
            // jsCallback is read after the one-second wait, so a callback set during the delay
            // still receives the script.
            delay(1000)
            jsCallback?.send(script)
        }
    }
}
