/*
 * Routes log records to remote log stores through the Aliyun SLS client, and keeps all per-channel
 * state on one background HandlerThread. Public methods of the RemoteLogger singleton only post
 * messages. LogHandler receives those messages in order, keeps a SparseArray of LogChannel objects
 * keyed by log identity, and buffers logs that arrive before the channels exist. Each LogChannel
 * filters a log by policy, sampling and platform, appends its custom parameters, batches the log
 * in a LogCache, and posts the batch when size, interval or delay rules fire. Channels configured
 * with STS tokens fetch credentials asynchronously and schedule their own refresh messages before
 * the token expires.
 */
package logging.remote;

import android.app.Application;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSON;
import com.aliyun.sls.android.sdk.ClientConfiguration;
import com.aliyun.sls.android.sdk.LOGClient;
import com.aliyun.sls.android.sdk.LogException;
import com.aliyun.sls.android.sdk.core.auth.FederationToken;
import com.aliyun.sls.android.sdk.core.auth.StsTokenCredentialProvider;
import com.aliyun.sls.android.sdk.core.callback.CompletedCallback;
import com.aliyun.sls.android.sdk.request.PostLogRequest;
import com.aliyun.sls.android.sdk.result.PostLogResult;
import com.dianping.logan.Logan;
import com.zalvotec.sdk.log.Policy;
import com.zalvotec.sdk.log.WBLog;
import com.zalvotec.sdk.log.WBLogSendListener;
import com.zalvotec.sdk.log.WBLogWarehouse;
import com.zalvotec.sdk.log.WBLogger;
import com.zalvotec.sdk.log.WBLoggerConfig;
import com.zalvotec.sdk.log.model.LogReporterConfig;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RemoteLogger {

    /**
     * Runs on the log thread's Looper, so channels and pendingLogs are read and written there one
     * message at a time.
     */
    public class LogHandler extends Handler {

        /**
         * Null until MSG_INIT_CHANNELS is handled; handleMessage treats that null as the sign that
         * only init and post messages can be processed yet.
         */
        private SparseArray<LogChannel> channels;
        /**
         * Logs posted before init are held here, replayed in arrival order once channels exist,
         * and the list is then set back to null.
         */
        private List<WBLog> pendingLogs;

        public LogHandler(Looper looper) {
            super(looper);
        }

        /**
         * Builds one LogChannel per entry of the config's map under the same identity key, then
         * replays any buffered logs through routeLog.
         */
        private void initChannelsFromMessage(Message message) {
            Pair<Application, WBLoggerConfig.RemoteConfig> pair = (Pair<Application, WBLoggerConfig.RemoteConfig>) message.obj;
            WBLoggerConfig.RemoteConfig config = pair.second;
            SparseArray<WBLoggerConfig.RemoteConfig.RemoteLogConfig> configArray = config.getConfigMap();
            channels = new SparseArray<>();
            for (int i = 0; i < configArray.size(); i++) {
                int key = configArray.keyAt(i);
                WBLoggerConfig.RemoteConfig.RemoteLogConfig remoteLogConfig = configArray.get(key);
                LogChannel channel = new LogChannel(pair.first, remoteLogConfig);
                channels.put(key, channel);
            }
            // Empties the map inside the passed config, so that config object no longer holds the
            // channel settings once they are copied here.
            configArray.clear();
            if (pendingLogs != null) {
                for (WBLog log : pendingLogs) {
                    routeLog(log);
                }
                pendingLogs.clear();
                pendingLogs = null;
            }
        }

        /**
         * Before init, logs are only buffered, not filtered; after init they go straight to their
         * channel.
         */
        private void queueLog(Message message) {
            WBLog log = (WBLog) message.obj;
            if (channels == null) {
                if (pendingLogs == null) {
                    pendingLogs = new ArrayList<>();
                }
                pendingLogs.add(log);
                return;
            }
            routeLog(log);
        }

        /**
         * A log whose identity has no channel is dropped without notice.
         */
        private void routeLog(WBLog log) {
            LogChannel channel = channels.get(log.identity);
            if (channel == null) {
                return;
            }
            channel.handleLog(log);
        }

        /**
         * Replaces any channel with the same identity. The old one first posts what it has
         * buffered, with removeChannelAfter true so it starts no token refresh, and then the new
         * channel takes its key.
         */
        private void addChannelFromMessage(Message message) {
            LogChannel channel = channels.get(message.arg1);
            if (channel != null) {
                channel.flush(true);
            }
            Pair<Application, WBLoggerConfig.RemoteConfig.RemoteLogConfig> pair = (Pair<Application, WBLoggerConfig.RemoteConfig.RemoteLogConfig>) message.obj;
            LogChannel newChannel = new LogChannel(pair.first, pair.second);
            channels.put(message.arg1, newChannel);
        }

        /**
         * Flushes the channel's buffer before dropping it; an unknown identity is ignored.
         */
        private void removeChannel(Message message) {
            LogChannel channel = channels.get(message.arg1);
            if (channel == null) {
                return;
            }
            channel.flush(true);
            channels.remove(message.arg1);
        }

        private void updateReporterConfigFromMessage(Message message) {
            LogChannel channel = channels.get(message.arg1);
            if (channel == null) {
                return;
            }
            LogReporterConfig config = (LogReporterConfig) message.obj;
            // A new config without a strategy keeps the current strategy, because handleLog stops
            // before reporting when strategy is null.
            if (config.strategy == null && channel.reporterConfig != null) {
                config.strategy = channel.reporterConfig.strategy;
            }
            channel.reporterConfig = config;
        }

        /**
         * arg2 carries the delay in milliseconds. Any pending delayed flush is cancelled and, if
         * the delay is positive, a new one is scheduled from now; zero or a negative value turns
         * delayed flushing off.
         */
        private void setChannelDelayFromMessage(Message message) {
            LogChannel channel = channels.get(message.arg1);
            if (channel == null) {
                return;
            }
            channel.delayMillis = message.arg2;
            handler.removeMessages(MSG_FLUSH_LOG, channel);
            if (channel.delayMillis > 0) {
                handler.sendMessageDelayed(handler.obtainMessage(MSG_FLUSH_LOG, channel), channel.delayMillis);
            }
        }

        /**
         * A delayed flush always runs with removeChannelAfter false, so a channel without a client
         * may start a token refresh here.
         */
        private void flushChannelFromMessage(Message message) {
            LogChannel channel = (LogChannel) message.obj;
            channel.flush(false);
        }

        private void refreshTokenFromMessage(Message message) {
            LogChannel channel = (LogChannel) message.obj;
            // A refresh queued for a channel that was since removed or replaced is dropped, so it
            // does not reschedule itself.
            if (channels.indexOfValue(channel) < 0) {
                return;
            }
            channel.refreshStsToken();
        }

        @Override
        public void handleMessage(Message msg) {
            // MSG_INIT_CHANNELS and MSG_POST_LOG are accepted at any time. Every other message is
            // dropped while channels is still null, since those handlers look channels up.
            int what = msg.what;
            if (what == MSG_INIT_CHANNELS) {
                initChannelsFromMessage(msg);
            } else if (what == MSG_POST_LOG) {
                queueLog(msg);
            } else if (channels == null) {
                return;
            } else if (what == MSG_FLUSH_LOG) {
                flushChannelFromMessage(msg);
            } else if (what == MSG_UPDATE_TOKEN) {
                refreshTokenFromMessage(msg);
            } else if (what == MSG_ADD_CHANNEL) {
                addChannelFromMessage(msg);
            } else if (what == MSG_REMOVE_CHANNEL) {
                removeChannel(msg);
            } else if (what == MSG_UPDATE_REPORTER_CONFIG) {
                updateReporterConfigFromMessage(msg);
            } else if (what == MSG_SET_CHANNEL_DELAY) {
                setChannelDelayFromMessage(msg);
            }
        }

    }

    /**
     * Holds one remote destination: its client, its batching cache, and the report settings that
     * decide which logs go out and when.
     */
    public class LogChannel {

        // 批量发送日志的缓存逻辑管理
        private final LogCache logCache;
        // 发送日志的Sls客户端
        private LOGClient client;
        // 发送日志的配置信息
        private final WBLoggerConfig.RemoteConfig.RemoteLogConfig config;
        private final Application application;
        /**
         * Set only for STS-token configs; while it is null, refreshStsToken does nothing.
         */
        private WBLoggerConfig.RemoteConfig.RemoteLogStsTokenConfig.StsTokenProvider stsTokenProvider;
        /**
         * True while a token request is in flight, so repeated calls do not start a second
         * request.
         */
        private boolean tokenRefreshing;
        /**
         * Starts as the default built in the constructor and is replaced by
         * updateReporterConfigFromMessage.
         */
        private LogReporterConfig reporterConfig;
        /**
         * Time of the last flush that reached the post step; handleLog compares it with
         * strategy.interval.
         */
        private long lastSendTime;
        /**
         * Delay for the fallback flush scheduled after a log that did not trigger an immediate
         * send; 0 means no fallback flush.
         */
        private int delayMillis;

        /**
         * Plain-text key configs get a client at once. STS configs leave client null until the
         * first token arrives, so early flushes take the no-client path in flush.
         */
        public LogChannel(Application application, WBLoggerConfig.RemoteConfig.RemoteLogConfig config) {
            this.application = application;
            this.config = config;
            this.logCache = new LogCache();
            if (config instanceof WBLoggerConfig.RemoteConfig.RemoteLogPlainTextConfig) {
                this.client = new LOGClient(application, config.getEndpoint(),
                        ((WBLoggerConfig.RemoteConfig.RemoteLogPlainTextConfig) config).getPlainTextAKSKCredentialProvider(),
                        getClientConfiguration());
            } else if (config instanceof WBLoggerConfig.RemoteConfig.RemoteLogStsTokenConfig) {
                this.stsTokenProvider =
                        ((WBLoggerConfig.RemoteConfig.RemoteLogStsTokenConfig) config).getStsTokenCredentialProvider();
                refreshStsToken();
            }
            LogReporterConfig defaultReporterConfig = new LogReporterConfig();
            // 默认的上报配置
            defaultReporterConfig.enable = 1;
            defaultReporterConfig.platform = new int[]{2, 3, 4, 5};
            defaultReporterConfig.strategy = new LogReporterConfig.Strategy();
            // With queueSize 10 and interval -1, the time check in handleLog always passes, so a
            // batch is posted once 10 logs are cached.
            defaultReporterConfig.strategy.queueSize = 10;
            defaultReporterConfig.strategy.interval = -1;
            this.reporterConfig = defaultReporterConfig;
        }

        /**
         * Asks the provider for a token. On success it builds a new client and schedules the next
         * MSG_UPDATE_TOKEN ahead of expiry.
         */
        public void refreshStsToken() {
            if (tokenRefreshing) {
                return;
            }
            if (this.stsTokenProvider == null) {
                return;
            }
            tokenRefreshing = true;
            this.stsTokenProvider.getStsTokenCredential(new WBLoggerConfig.RemoteConfig.RemoteLogStsTokenConfig.StsTokenProvider.StsTokenResolver() {
                @Override
                public void onStsTokenReceived(@NonNull StsLogTokenBean bean) {
                    tokenRefreshing = false;
                    // A non-200 status clears tokenRefreshing, leaves the client unchanged and
                    // schedules no retry here.
                    if (bean.StatusCode != 200) {
                        Logan.w(config.toString() + " Ali get token fail " + bean.StatusCode, 6);
                        return;
                    }
                    StsTokenCredentialProvider stsTokenCredentialProvider
                            = new StsTokenCredentialProvider(bean.AccessKeyId, bean.AccessKeySecret, bean.SecurityToken);
                    FederationToken token = stsTokenCredentialProvider.getFederationToken();
                    token.setExpirationInGMTFormat(bean.Expiration);
                    // Expiration is in seconds, so it is scaled to milliseconds before the time
                    // left is taken. A non-positive result, such as when the device clock reads
                    // later than the expiry, is replaced by the provider's fallback interval.
                    long tokenInvalidDelay = token.getExpiration() * 1000L - System.currentTimeMillis();
                    if (tokenInvalidDelay <= 0) {
                        tokenInvalidDelay = stsTokenProvider.getStsTokenExpiredIntervalIfSystemTimeError();
                    }
                    // The refresh is scheduled getStsTokenInterval before expiry. With 3,600,000
                    // ms left and an interval of 300,000 ms, the next refresh runs in 3,300,000
                    // ms.
                    handler.sendMessageDelayed(handler.obtainMessage(MSG_UPDATE_TOKEN, LogChannel.this),
                            tokenInvalidDelay - stsTokenProvider.getStsTokenInterval());
                    // The client is swapped only after the refresh is scheduled; until then,
                    // flushes use the previous client or the no-client path.
                    LogChannel.this.client = new LOGClient(application, config.getEndpoint(), stsTokenCredentialProvider,
                            getClientConfiguration());
                }

                @Override
                public void onStsTokenFailed(@Nullable String reason) {
                    tokenRefreshing = false;
                    Logan.w(config.toString() + " Ali get token fail external reason " + reason, 6);
                }
            });
        }

        /**
         * Order matters here. The ignore-config policy passes even when reporting is disabled, a
         * disabled config blocks every other log, and only identity 0 logs are checked against the
         * platform list by their client type.
         */
        private boolean isPlatformAllowed(WBLog log) {
            // 忽略上报配置的日志不受平台限制
            if (log.policy == Policy.POLICY_FULL_AND_IGNORE_REPORT_CONFIG) {
                return true;
            }
            // 上报功能未开启
            if (reporterConfig.enable == 0) {
                return false;
            }
            if (log.identity != 0) {
                return true;
            }
            if (reporterConfig.platform == null) {
                return false;
            }
            int clientType = log.getClientType();
            for (int platformType : reporterConfig.platform) {
                if (platformType == clientType) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Sampling by user id keeps or drops all of one user's logs on a given day, and falls back
         * to a random draw when no user id is known.
         */
        private boolean passesSampling(Policy policy) {
            if (policy == Policy.POLICY_FULL || policy == Policy.POLICY_FULL_AND_IGNORE_REPORT_CONFIG) {
                return true;
            }
            String userId = WBLogWarehouse.userId;
            // 高采样：约九成上报
            if (policy == Policy.POLICY_HIGH) {
                if (TextUtils.isEmpty(userId)) {
                    return Math.random() < 0.9f;
                }
                // Drops users whose id ends in the digit equal to day-of-month mod 10. On day 17,
                // an id ending in 7 is dropped and all other ids are kept.
                return !userId.endsWith(String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH) % 10));
            }
            // 中采样：约一半上报
            if (policy == Policy.POLICY_MIDDLE) {
                if (TextUtils.isEmpty(userId)) {
                    return Math.random() < 0.5;
                }
                int suffixNumber;
                try {
                    // Only the last character is parsed, and a non-digit suffix means the log is
                    // not reported.
                    suffixNumber = Integer.parseInt(userId.substring(userId.length() - 1));
                } catch (NumberFormatException ignored) {
                    return false;
                }
                int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
                // The log is kept when the last digit and the day of month have the same parity.
                // An id ending in 4 passes on day 12, but on day 13 it falls through to false.
                if (suffixNumber % 2 == 0 && day % 2 == 0) {
                    return true;
                }
                if (suffixNumber % 2 == 1 && day % 2 == 1) {
                    return true;
                }
            }
            // 低采样：约一成上报
            else if (policy == Policy.POLICY_LOW) {
                if (TextUtils.isEmpty(userId)) {
                    return Math.random() < 0.1f;
                }
                // The reverse of the high rule: only ids ending in the digit equal to day-of-month
                // mod 10 are kept, for example an id ending in 7 on day 27.
                return userId.endsWith(String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH) % 10));
            }
            // 不上报的数据
            else if (policy == Policy.POLICY_NONE) {
                return false;
            }
            return false;
        }

        /**
         * For a targeted policy, every field that is set must match the running app, user or
         * device, and unset fields (null or 0) match anything.
         */
        private boolean matchesPolicy(Policy policy) {
            // 如果日志有声明版本，则先判定版本是否匹配
            if (policy.versionName != null && !policy.versionName.equals(WBLogWarehouse.appVersionName)) {
                return false;
            }
            // 如果日志有声明构建版本，则先判定构建版本是否匹配
            if (policy.versionCode != 0 && policy.versionCode != WBLogWarehouse.appVersionCode) {
                return false;
            }
            // 如果日志要求上报特定用户，则先匹配用户
            if (policy.uidSuffix != null && (WBLogWarehouse.userId == null || !WBLogWarehouse.userId.endsWith(policy.uidSuffix))) {
                return false;
            }
            // 如果日志有系统版本要求
            if (policy.sdkVersion != 0) {
                String currSdkVersion = Build.VERSION.RELEASE;
                // 如果为版本不存在，跳过日志
                if (currSdkVersion == null || currSdkVersion.length() == 0) {
                    return false;
                }
                // 普通单版本匹配逻辑
                String targetSdkVersion = String.valueOf(policy.sdkVersion);
                // A one-character release such as "9" must equal sdkVersion exactly. For longer
                // releases only the part before the first dot is compared: "8.1" matches 8, and
                // "15" matches 15.
                if (currSdkVersion.length() == 1) {
                    if (!currSdkVersion.equals(targetSdkVersion)) {
                        return false;
                    }
                }
                // 连级版本匹配逻辑
                else {
                    String[] versions = currSdkVersion.split("\\.");
                    // 目前只做主版本匹配
                    if (!versions[0].equals(targetSdkVersion)) {
                        return false;
                    }
                }
            }
            // 日志要求了品牌，匹配品牌
            if (policy.brand != null && !policy.brand.equals(Build.BRAND)) {
                return false;
            }
            // Model is the last check, and a null model accepts any device.
            return policy.model == null || policy.model.equals(Build.MODEL);
        }

        /**
         * A log without a policy is treated as POLICY_FULL, which passes sampling outright.
         */
        private boolean passesPolicy(WBLog log) {
            Policy policy = log.policy;
            if (policy == null) {
                policy = Policy.POLICY_FULL;
            }
            if (Policy.isSamplingPolicy(policy)) {
                return passesSampling(policy);
            }
            return matchesPolicy(policy);
        }

        /**
         * A log may be printed to logcat and written through Logan before any filtering; only the
         * remote report is subject to the strategy, policy and platform checks.
         */
        private void handleLog(WBLog log) {
            if (application == null) {
                return;
            }
            // 本地打印
            if (WBLogger.isDebuggable && log.printLogcat) {
                String tag = null, message = null;
                // Only identity 0 logs supply a tag and message. Logs of other identities print
                // their content as JSON under the fallback tag.
                if (log.identity == 0) {
                    tag = log.getTag();
                    if (TextUtils.isEmpty(tag)) {
                        tag = log.getModuleName();
                    }
                    message = log.getMessage();
                }
                if (TextUtils.isEmpty(tag)) {
                    tag = "WBLogRemote";
                }
                if (TextUtils.isEmpty(message)) {
                    message = JSON.toJSONString(log.GetContent());
                }
                Log.d(tag, message);
            }
            // 本地缓存
            if (log.printLocal) {
                Logan.w(JSON.toJSONString(log.GetContent()), 4);
            }
            // 上报
            if (this.reporterConfig == null || this.reporterConfig.strategy == null) {
                return;
            }
            if (!passesPolicy(log)) {
                return;
            }
            if (!isPlatformAllowed(log)) {
                return;
            }
            // 附加日志上下文信息
            Map<String, String> customParameters = this.config.getCustomParameters();
            // Custom parameters are written into the log itself, so they go out with every log
            // this channel reports.
            if (customParameters != null) {
                for (Map.Entry<String, String> entry : customParameters.entrySet()) {
                    log.PutContent(entry.getKey(), entry.getValue());
                }
            }
            // 缓存
            logCache.PutLog(log);
            // 如果过多则抛弃
            logCache.trimToSize(this.reporterConfig.strategy.queueSize * 2);
            // 上报日志
            // 删除之前因达到延迟发送时间触发的发送任务
            handler.removeMessages(MSG_FLUSH_LOG, this);
            // 上报策略优先于上报配置.
            if (log.policy != Policy.POLICY_FULL_AND_IGNORE_REPORT_CONFIG) {
                // 上报频率达标且缓存条数达标
                if ((System.currentTimeMillis() - lastSendTime > this.reporterConfig.strategy.interval)
                        && logCache.getLogCount() >= this.reporterConfig.strategy.queueSize) {
                    // An immediate send needs both more than strategy.interval ms since the last
                    // send and at least queueSize cached logs. For example, with interval 5000 and
                    // queueSize 10, the tenth log triggers a send only if 5 s have passed;
                    // otherwise the delayed flush, if enabled, sends later.
                    flush(false);
                } else if (delayMillis > 0) {
                    // Every new log cancels this message before rescheduling it, so the delayed
                    // flush fires delayMillis after the latest log that did not trigger a send.
                    handler.sendMessageDelayed(handler.obtainMessage(MSG_FLUSH_LOG, this), delayMillis);
                }
            } else {
                // Ignore-config logs are sent at once, together with everything already cached.
                flush(false);
            }
        }

        /**
         * removeChannelAfter is true only when the channel is being removed or replaced.
         */
        private void flush(boolean removeChannelAfter) {
            int logCount = logCache.getLogCount();
            if (logCount == 0) {
                return;
            }
            // Without a client, each cached log's listener decides. A true return from onFail
            // removes and recycles the log, while logs with no listener or a false return stay
            // cached for a later flush.
            if (client == null) {
                Iterator<com.aliyun.sls.android.sdk.model.Log> iterator = logCache.getLogs().iterator();
                while (iterator.hasNext()) {
                    WBLog failedLog = (WBLog) iterator.next();
                    WBLogSendListener listener = failedLog.wbLogSendListener;
                    if (listener != null) {
                        if (listener.onFail(1, "Token有问题")) {
                            iterator.remove();
                            failedLog.recycle();
                        }
                    }
                }
                // A channel about to be discarded does not start a token request.
                if (removeChannelAfter) {
                    return;
                }
                refreshStsToken();
                return;
            }
            // Listeners are taken before the cache is cleared below, so the callbacks still reach
            // the senders of this batch.
            final List<WBLogSendListener> sendListeners = logCache.getSendListeners();
            // Set before posting, so a failed post still counts as a send for the interval check.
            lastSendTime = System.currentTimeMillis();
            try {
                // 创建发送日志请求
                PostLogRequest postLogRequest = new PostLogRequest(config.getProject(),
                        config.getLogStore(), logCache);
                // 异步发送日志
                client.asyncPostLog(postLogRequest, new CompletedCallback<PostLogRequest, PostLogResult>() {
                    @Override
                    public void onFailure(PostLogRequest request, LogException exception) {
                        String errorMessage = "Ali post log fail " + exception;
                        Logan.w(errorMessage, 6);
                        // A 401 drops the client and requests a new token, so later flushes take
                        // the no-client path until the token arrives.
                        if (exception != null && exception.responseCode == 401) {
                            client = null;
                            refreshStsToken();
                        }
                        if (sendListeners != null) {
                            for (WBLogSendListener listener : sendListeners) {
                                listener.onFail(0, errorMessage);
                            }
                        }
                    }

                    @Override
                    public void onSuccess(PostLogRequest postLogRequest, PostLogResult postLogResult) {
                        if (sendListeners != null) {
                            for (WBLogSendListener listener : sendListeners) {
                                listener.onSuccess();
                            }
                        }
                    }
                });
            } catch (Exception e) {
                // A failure while building or starting the request is reported to every listener
                // of the batch with its own failure code.
                String errorMessage = "Ali post log fail " + e;
                Logan.w(errorMessage, 6);
                if (sendListeners != null) {
                    for (WBLogSendListener listener : sendListeners) {
                        listener.onFail(3, errorMessage);
                    }
                }
            }
            // Runs after both the asynchronous start and the catch, so once a post has been
            // attempted, the batch is not kept in the cache for another try.
            logCache.clear();
        }

    }

    /**
     * Holder idiom: the JVM initializes this class only on the first getInstance call, and that is
     * when the single RemoteLogger and its thread are created.
     */
    public static class InstanceHolder {

        private static final RemoteLogger instance = new RemoteLogger();

        public static RemoteLogger getInstance() {
            return instance;
        }
    }

    /**
     * Started in the constructor; every LogHandler message runs on its Looper.
     */
    private final HandlerThread logThread;
    private final LogHandler handler;

    /**
     * Message codes handled by LogHandler.handleMessage; they only need to be distinct from one
     * another.
     */
    private static final int MSG_INIT_CHANNELS = 0;
    private static final int MSG_FLUSH_LOG = 6;
    private static final int MSG_POST_LOG = 5;
    private static final int MSG_UPDATE_TOKEN = 7;
    private static final int MSG_ADD_CHANNEL = 1;
    private static final int MSG_REMOVE_CHANNEL = 2;
    private static final int MSG_UPDATE_REPORTER_CONFIG = 3;
    private static final int MSG_SET_CHANNEL_DELAY = 4;

    private RemoteLogger() {
        this.logThread = new HandlerThread("wb_log_thread");
        this.logThread.start();
        this.handler = new LogHandler(this.logThread.getLooper());
    }

    public static RemoteLogger getInstance() {
        return InstanceHolder.getInstance();
    }

    /**
     * Every client, including each one rebuilt on token refresh, gets a new configuration with 15
     * s connect and socket timeouts, up to 5 concurrent requests and 2 retries on error, over
     * mobile or Wi-Fi.
     */
    private ClientConfiguration getClientConfiguration() {
        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(15 * 1000);
        conf.setSocketTimeout(15 * 1000);
        conf.setMaxConcurrentRequest(5);
        conf.setMaxErrorRetry(2);
        conf.setConnectType(ClientConfiguration.NetworkPolicy.WWAN_OR_WIFI);
        return conf;
    }

    /**
     * Channel commands take effect only after this message is handled. Logs posted earlier wait in
     * pendingLogs, while add, remove, delay and config messages sent earlier are dropped.
     */
    public void initChannels(Application application, WBLoggerConfig.RemoteConfig config) {
        handler.sendMessage(handler.obtainMessage(MSG_INIT_CHANNELS, Pair.create(application, config)));
    }

    public void enqueueLog(WBLog log) {
        handler.sendMessage(handler.obtainMessage(MSG_POST_LOG, log));
    }

    /**
     * identity travels in arg1, and the config is applied on the log thread after any earlier
     * messages.
     */
    public void updateReporterConfig(int identity, LogReporterConfig reporterConfig) {
        handler.sendMessage(handler.obtainMessage(MSG_UPDATE_REPORTER_CONFIG, identity, 0, reporterConfig));
    }

    /**
     * delay is in milliseconds and travels in arg2.
     */
    public void setChannelDelay(int identity, int delay) {
        handler.sendMessage(handler.obtainMessage(MSG_SET_CHANNEL_DELAY, identity, delay));
    }

    /**
     * Replaces any existing channel with this identity after flushing it.
     */
    public void addChannel(Application application, int identity, WBLoggerConfig.RemoteConfig.RemoteLogConfig config) {
        handler.sendMessage(handler.obtainMessage(MSG_ADD_CHANNEL, identity, 0, Pair.create(application, config)));
    }

    /**
     * The channel is flushed before it is removed, so buffered logs are still posted if it has a
     * client.
     */
    public void stopChannel(int identity) {
        handler.sendMessage(handler.obtainMessage(MSG_REMOVE_CHANNEL, identity, 0));
    }
}
