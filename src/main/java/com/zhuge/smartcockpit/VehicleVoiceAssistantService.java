/*
 * Runs a foreground Android service that listens on the microphone for a wake word with a local
 * keyword engine, then takes one spoken command through either a cloud ASR session or a fixed
 * offline keyword list, routes it through VoiceCommandRouter, and broadcasts status and command
 * intents to its own package. Control passes from onStartCommand to a background model load and
 * then to startRecognition, whose audio sink feeds either the cloud session or the wake engine.
 * Results reach handleKeyword or handleRecognizedText, which end in finishWithFeedback; that
 * speaks a reply and then restarts listening. The counter recognitionSession is the shared guard:
 * each new phase increments it, and every delayed task and listener callback compares its captured
 * value against it to drop stale work. Audio focus is taken, and a playing media session paused,
 * only for command listening, and restoreAudioAfterVoice undoes both before the next start.
 */
package com.zhuge.smartcockpit;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.Locale;

public final class VehicleVoiceAssistantService extends Service {
    /**
     * Intent action sent by start(context, false); onStartCommand treats any action other than
     * ACTION_LISTEN_COMMAND, including a null intent, as a plain wake-mode request.
     */
    static final String ACTION_ENABLE_WAKE = "com.taihaoyong.smartcockpit.voice.ENABLE_WAKE";
    /**
     * Intent action that makes onStartCommand begin a command session at once instead of waiting
     * for the wake word.
     */
    static final String ACTION_LISTEN_COMMAND = "com.taihaoyong.smartcockpit.voice.LISTEN_COMMAND";
    /**
     * Broadcast action carrying a recognized command text (EXTRA_TEXT), restricted to this app's
     * package by commandIntent.
     */
    static final String ACTION_COMMAND = "com.taihaoyong.smartcockpit.voice.COMMAND";
    /**
     * Broadcast action sent by announce with a user-facing status line and one of the PHASE_
     * values.
     */
    static final String ACTION_STATUS = "com.taihaoyong.smartcockpit.voice.STATUS";
    static final String PHASE_IDLE = "idle";
    static final String PHASE_PREPARING = "preparing";
    static final String PHASE_LISTENING = "listening";
    static final String PHASE_HEARD = "heard";
    static final String PHASE_SUCCESS = "success";
    static final String PHASE_ERROR = "error";
    static final String EXTRA_TEXT = "text";
    static final String EXTRA_STATUS = "status";
    static final String EXTRA_PHASE = "phase";
    static final String EXTRA_NAV_POI_ID = "navigation_poi_id";
    static final String EXTRA_NAV_NAME = "navigation_name";
    static final String EXTRA_NAV_LATITUDE = "navigation_latitude";
    static final String EXTRA_NAV_LONGITUDE = "navigation_longitude";

    // 车机离线命令词为 ASR 解码空间；它只限制命令，唤醒改由本机声学关键词引擎完成。
    private static final String OFFLINE_COMMAND_KEYWORDS =
            "d ǎ k āi d ǎo h áng @打开导航/d ǎ k āi y īn y uè @打开音乐/b ō f àng y īn y uè @播放音乐/" +
            "sh àng y ī sh ǒu @上一首/x ià y ī sh ǒu @下一首/z àn t íng y īn y uè @暂停音乐/" +
            "j ì x ù b ō f àng @继续播放";

    /**
     * Notification channel id; together with NOTIFICATION_ID it means every startForegroundSafely
     * call replaces the same ongoing notification rather than adding a new one.
     */
    private static final String CHANNEL = "taihaoyong_voice";
    private static final int NOTIFICATION_ID = 2505;
    /**
     * Capture rate in Hz handed to VehicleSpeechService; the PCM it delivers feeds both the wake
     * engine and the cloud session.
     */
    private static final int SAMPLE_RATE = 16_000;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AudioManager audioManager;
    /**
     * Focus listener passed with every focus request and abandon call; it takes no action on focus
     * changes.
     */
    private final AudioManager.OnAudioFocusChangeListener voiceFocusListener =
            focusChange -> { };
    /**
     * Non-null only between an O+ focus request and its release, so it also tells onStartCommand
     * that a command reply may still hold focus.
     */
    private AudioFocusRequest voiceFocusRequest;
    /**
     * Controller of the one media session paused before listening; when resumePausedMusic is true,
     * restoreAudioAfterVoice calls play on it and then clears both fields.
     */
    private MediaController pausedMusicController;
    private boolean resumePausedMusic;
    private ToneGenerator toneGenerator;
    private TextToSpeech feedbackTts;
    /**
     * Set by the TTS init callback; while false, speakThenResume skips speech and resumes after an
     * estimated delay instead.
     */
    private boolean feedbackTtsReady;
    private VehicleSpeechService speech;
    private SherpaWakeWordEngine wakeEngine;
    private boolean modelLoading;
    private boolean destroyed;
    /**
     * True while the current or pending session is a command session rather than wake listening;
     * read by the onStartCommand guard and by the cloud onError restart.
     */
    private boolean commandMode;
    /**
     * Generation counter: every start, finish, reschedule or destroy increments it, and callbacks
     * that captured an older value return without acting.
     */
    private int recognitionSession;
    /**
     * Set only by prepareCloudRecognition and cleared by closeCloudSession; the local sink
     * forwards audio to it once cloudReady is true.
     */
    private TencentCloudAsrSession cloudSession;
    /**
     * True after the cloud session reports onReady and until closeCloudSession; it switches
     * startRecognition from offline command keywords to streaming audio to the cloud.
     */
    private boolean cloudReady;
    /**
     * Ensures only the first non-empty cloud final result is routed, and stops
     * finishCloudOrFallback from reporting an error after a result has arrived.
     */
    private boolean cloudFinalReceived;
    /**
     * Cleared only in onStartCommand, so the cloud is tried at most once per start request; later
     * command sessions in the same run use the offline keywords.
     */
    private boolean cloudAttempted;
    /**
     * Session number of the most recent startRecognition; cloud finals are routed under it because
     * the cloud session's own number has already been superseded.
     */
    private int activeRecognitionSession;
    private String lastPartial = "";

    @Override public void onCreate() {
        super.onCreate();
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // ToneGenerator volume is on a 0 to 100 scale; if construction throws, the field stays
        // null and playTone does nothing.
        try { toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 70); }
        catch (Throwable ignored) { toneGenerator = null; }
        // The TTS engine initializes asynchronously, so feedbackTtsReady becomes true only in this
        // callback; replies given before then use the timed fallback in speakThenResume.
        feedbackTts = new TextToSpeech(this, status -> {
            feedbackTtsReady = status == TextToSpeech.SUCCESS;
            if (!feedbackTtsReady) {
                RuntimeReport.event(this, "语音反馈TTS初始化失败 status=" + status +
                        "，改用提示音和文字");
                return;
            }
            // Language, rate and audio attributes are set only after a successful init, since the
            // engine cannot take them earlier.
            feedbackTts.setLanguage(Locale.CHINA);
            feedbackTts.setSpeechRate(0.96f);
            feedbackTts.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());
        });
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Called before anything else because a service started with startForegroundService must
        // enter the foreground promptly, even on the paths that stop it right away.
        startForegroundSafely("离线语音助手正在准备");
        boolean listenCommand = intent != null && ACTION_LISTEN_COMMAND.equals(intent.getAction());
        // A plain wake request that arrives while a command session is already live, or while its
        // reply is still spoken with the voice's audio focus held, is ignored, so the user's command
        // is not cut short and its resume still releases the focus and the paused music.
        if (!listenCommand && commandMode && (speech != null || cloudSession != null
                || voiceFocusRequest != null)) {
            return START_STICKY;
        }
        // Cloud flags are reset per request, so each wake or listen request may try the cloud once
        // more when shouldUseCloud allows it.
        commandMode = listenCommand;
        cloudAttempted = false;
        cloudFinalReceived = false;
        // Stops any reply still being spoken so it does not talk over the new prompt.
        if (feedbackTts != null) {
            try { feedbackTts.stop(); } catch (Throwable ignored) { }
        }
        // Without microphone permission the service reports an error phase and stops only this
        // start request, returning START_NOT_STICKY so the system does not restart it.
        if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            announce("需要麦克风权限才能启用语音助手", PHASE_ERROR);
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // The first request loads the model on a worker thread, and that load starts recognition
        // when it finishes; later requests start recognition directly.
        if (wakeEngine == null) loadModel();
        else startRecognition(commandMode);
        return START_STICKY;
    }

    private void loadModel() {
        // Guards against a second load thread when several start requests arrive while the model
        // is still loading.
        if (modelLoading) return;
        modelLoading = true;
        announce("正在载入本机唤醒模型…", PHASE_PREPARING);
        new Thread(() -> {
            try {
                SherpaWakeWordEngine loaded = new SherpaWakeWordEngine(this);
                // The engine is built off the main thread, but the fields are assigned on the main
                // looper, where every other method of the service runs.
                mainHandler.post(() -> {
                    modelLoading = false;
                    wakeEngine = loaded;
                    RuntimeReport.event(this, "Sherpa 本机唤醒模型已就绪");
                    // Reads commandMode when the load finishes, so the mode of the latest start
                    // request wins over the one that triggered the load.
                    startRecognition(commandMode);
                });
            } catch (Throwable error) {
                mainHandler.post(() -> {
                    modelLoading = false;
                    RuntimeReport.error(this, "Sherpa 唤醒模型载入失败", error);
                    announce("本机唤醒模型载入失败，请重启车机后重试", PHASE_ERROR);
                    // A failed load stops the whole service; a later start request will attempt
                    // the load again.
                    stopSelf();
                });
            }
        }, "TaiHaoYong-WakeModel").start();
    }

    private void startRecognition(boolean command) {
        // Command sessions go through the cloud first when the user has enabled it;
        // prepareCloudRecognition calls back here via onReady with cloudAttempted already true, so
        // this branch is skipped on that second pass.
        if (command && shouldUseCloud() && !cloudAttempted) {
            prepareCloudRecognition();
            return;
        }
        // The new session number invalidates every callback of the previous capture before it is
        // stopped, so its late audio or errors cannot reach this session.
        int session = ++recognitionSession;
        activeRecognitionSession = session;
        stopLocalRecognition();
        // Checked after the counter bump, so a destroyed service or a missing engine still cancels
        // older sessions but starts nothing.
        if (wakeEngine == null || destroyed) return;
        commandMode = command;
        lastPartial = "";
        try {
            // Focus is taken and music paused only for command listening; wake listening runs
            // alongside normal playback.
            if (command) acquireVoiceAudioFocus();
            // 命令模式且未连上云端时，用固定命令词限制本机识别；其余情况只做唤醒。
            wakeEngine.resetKeywords(command && !cloudReady ? OFFLINE_COMMAND_KEYWORDS : null);
            // Every PCM block either goes to the cloud session or through the wake engine; a
            // detected phrase is posted to the main handler so handleKeyword runs on the main
            // looper with this session number.
            VehicleSpeechService.PcmSink sink = (pcm, count) -> {
                if (session != recognitionSession) return;
                // Reads cloudSession into a local first, so a concurrent close between the check
                // and send cannot cause a null dereference; if it is already gone, audio falls
                // through to the local engine.
                if (command && cloudReady) {
                    TencentCloudAsrSession cloud = cloudSession;
                    if (cloud != null) {
                        cloud.send(pcm, count);
                        return;
                    }
                }
                String phrase = wakeEngine.accept(pcm, count);
                if (phrase != null && !phrase.isEmpty()) mainHandler.post(() -> handleKeyword(phrase, command, session));
            };
            speech = new VehicleSpeechService(this, SAMPLE_RATE, sink);
            VehicleSpeechService.Listener listener = new VehicleSpeechService.Listener() {
                @Override public void onError(Exception error) {
                    if (session != recognitionSession) return;
                    RuntimeReport.error(VehicleVoiceAssistantService.this,
                            "车机语音输入异常", error);
                    finishWithFeedback("语音输入异常，请检查麦克风", PHASE_ERROR, false, session);
                }
                // In command mode a timeout ends the session; in wake mode it only restarts
                // listening after 250 ms under a fresh session.
                @Override public void onTimeout() {
                    if (session != recognitionSession) return;
                    if (command) {
                        // The cloud gets 2.2 s after the end of audio to deliver a final result;
                        // if none arrives by then, finishCloudOrFallback reports the input
                        // problem.
                        if (cloudReady && cloudSession != null) {
                            cloudSession.finishAudio();
                            announce("正在确认识别结果…", PHASE_HEARD);
                            mainHandler.postDelayed(
                                    () -> finishCloudOrFallback(session), 2_200);
                        } else {
                            // Uses the speech helper's own description of the input problem when
                            // it is still available, otherwise a generic retry prompt.
                            String reason = speech == null
                                    ? "没有听清，请再按一次语音按钮"
                                    : speech.inputProblemText();
                            finishWithFeedback(reason, PHASE_ERROR, false, session);
                        }
                    } else scheduleRecognition(false, session, 250);
                }
            };
            // Command listening is bounded to 10 000 ms; wake listening uses the helper's untimed
            // overload.
            boolean started = command
                    ? speech.startListening(listener, 10_000)
                    : speech.startListening(listener);
            // A false return is turned into an exception so the catch block below reports it and
            // releases focus exactly as for any other start failure.
            if (!started) throw new IllegalStateException("音频识别线程未启动");
            String text = command
                    ? "请说，我在听"
                    : "离线待命：说“" + wakeWord() + "”唤醒";
            announce(text, command ? PHASE_LISTENING : PHASE_IDLE);
            if (command) playTone(ToneGenerator.TONE_PROP_BEEP, 120);
            startForegroundSafely(text);
            RuntimeReport.event(this, "语音模式=" +
                    (command ? (cloudReady ? "腾讯云命令" : "本机固定命令") : "Sherpa本机唤醒"));
        } catch (Throwable error) {
            RuntimeReport.error(this, "语音识别启动失败", error);
            announce("语音输入不可用，请检查麦克风", PHASE_ERROR);
            // Stops both cloud and local capture and gives back focus and paused music, leaving
            // the service idle until the next start request.
            stopRecognition();
            restoreAudioAfterVoice();
        }
    }

    private void prepareCloudRecognition() {
        // A session still connecting or streaming for an earlier start is closed first, so it keeps
        // no connection open and reports nothing into this one.
        closeCloudSession();
        // Marked before connecting, so the onReady or onError path that re-enters
        // startRecognition(true) goes to local capture instead of looping back here.
        cloudAttempted = true;
        // Takes its own session number; onReady checks it so a connection that completes after
        // another start, finish or destroy is ignored.
        int session = ++recognitionSession;
        announce("正在连接腾讯云高精度识别…", PHASE_PREPARING);
        cloudSession = new TencentCloudAsrSession(this, new TencentCloudAsrSession.Listener() {
            @Override public void onReady() {
                if (destroyed || recognitionSession != session) return;
                cloudReady = true;
                RuntimeReport.event(VehicleVoiceAssistantService.this,
                        "语音识别来源=腾讯云优先");
                startRecognition(true);
            }
            @Override public void onPartial(String text) {
                if (!destroyed && cloudReady && !text.isEmpty())
                    announce("我听到：" + text, PHASE_HEARD);
            }
            @Override public void onFinal(String text) {
                // Finals are routed under activeRecognitionSession, the number assigned when
                // onReady restarted capture, not under this listener's own number.
                if (destroyed || !cloudReady || text.isEmpty() || cloudFinalReceived) return;
                cloudFinalReceived = true;
                RuntimeReport.event(VehicleVoiceAssistantService.this,
                        "腾讯云语音命令=" + text);
                handleRecognizedText(text, activeRecognitionSession);
            }
            @Override public void onError(String reason) {
                if (destroyed) return;
                // Restarts with offline keywords only if a command session is still current for
                // this connection and no final result has arrived; otherwise the error just closes
                // the session.
                boolean shouldRestart = commandMode && !cloudFinalReceived &&
                        (recognitionSession == session ||
                                recognitionSession == activeRecognitionSession);
                closeCloudSession();
                announce("联网识别暂不可用，已切换本机固定命令", PHASE_PREPARING);
                // cloudAttempted is already true and closeCloudSession has cleared cloudReady, so
                // this restart uses the local fixed command list.
                if (shouldRestart) startRecognition(true);
            }
        });
        cloudSession.connect(System.currentTimeMillis());
    }

    private boolean shouldUseCloud() {
        // Both conditions are needed: stored consent must be true and voice_mode must equal
        // online_preferred; the defaults are false and offline, so a fresh install stays local.
        SharedPreferences prefs = getSharedPreferences("cockpit", MODE_PRIVATE);
        return prefs.getBoolean("voice_cloud_consent", false)
                && "online_preferred".equals(prefs.getString("voice_mode", "offline"));
    }

    private void finishCloudOrFallback(int session) {
        // Does nothing if a final result already arrived or the session moved on during the 2.2 s
        // wait.
        if (destroyed || recognitionSession != session || cloudFinalReceived) return;
        closeCloudSession();
        finishWithFeedback(speech == null ? "没有听清，请再按一次语音按钮" : speech.inputProblemText(), PHASE_ERROR, false, session);
    }

    private void handleKeyword(String text, boolean commandMode, int session) {
        // In wake mode the phrase must contain the wake word after normalize, so other keyword
        // hits are dropped without ending the session.
        if (text == null || text.trim().isEmpty() || session != recognitionSession) return;
        if (!commandMode) {
            if (!normalize(text).contains(normalize(wakeWord()))) return;
            RuntimeReport.event(this, "Sherpa 本机语音唤醒成功");
            // resumeCommand is true here, so once the reply finishes speakThenResume starts a
            // command session.
            finishWithFeedback("请说，我在听", "我在，请说", PHASE_LISTENING, true, session);
            return;
        }
        handleRecognizedText(text, session);
    }

    private void handleRecognizedText(String text, int session) {
        // Every outcome below ends in finishWithFeedback with resumeCommand false, so after a
        // command the service returns to wake listening.
        if (session != recognitionSession || text == null || text.trim().isEmpty()) return;
        String spoken = text.trim();
        RuntimeReport.event(this, (cloudFinalReceived ? "联网" : "离线") + "语音命令=" + spoken);
        // 腾讯云最终结果和本机离线命令都先经过这里。
        VoiceCommandRouter.Result route = new VoiceCommandRouter().route(spoken);
        announce("我听到：" + spoken, PHASE_HEARD);
        if (route.action == VoiceCommandRouter.Action.UNKNOWN) {
            finishWithFeedback("我听到：" + spoken + "\n暂时没理解，请换一种说法",
                    "暂时没理解，请换一种说法", PHASE_ERROR, false, session);
            return;
        }
        if (route.action == VoiceCommandRouter.Action.NAVIGATION_CLARIFY) {
            finishWithFeedback("我听到：" + spoken + "\n请说“打开导航”或“导航到具体地点”",
                    "请说打开导航，或者导航到具体地点", PHASE_ERROR, false, session);
            return;
        }
        if (route.action == VoiceCommandRouter.Action.CLARIFY) {
            finishWithFeedback("我听到：" + spoken + "\n" + route.spoken,
                    route.spoken, PHASE_ERROR, false, session);
            return;
        }
        final Intent command;
        if (route.action == VoiceCommandRouter.Action.NAVIGATE) {
            // Takes a fresh session and stops capture at once, so audio still in flight cannot
            // trigger a second command while the navigation broadcast is pending;
            // finishWithFeedback is then called with this same number so its guard passes.
            int navigationSession = ++recognitionSession;
            stopRecognition();
            announce("我听到：" + spoken + "\n正在交给高德查找：" + route.destination, PHASE_HEARD);
            // Carries the destination name in addition to the spoken text, for the receiver to
            // search by keyword.
            command = commandIntent(spoken).putExtra(EXTRA_NAV_NAME, route.destination);
            // 稍后再发送导航命令广播。
            mainHandler.postDelayed(() -> {
                if (!destroyed) sendBroadcast(command);
            }, 700);
            RuntimeReport.event(this, "语音目的地交给高德关键词导航=" + route.destination);
            finishWithFeedback("我听到：" + spoken + "\n高德正在查找：" + route.destination,
                    "好的，正在用高德查找" + route.destination, PHASE_SUCCESS, false, navigationSession);
            return;
        }
        command = commandIntent(spoken);
        // Music this service paused for listening is what a playback command means: a media key
        // would toggle it back on, so a pause keeps it paused and a play lets the restore resume it.
        if (route.action == VoiceCommandRouter.Action.PLAY_PAUSE && resumePausedMusic) {
            resumePausedMusic = !normalize(spoken).contains("暂停");
        } else sendBroadcast(command);
        finishWithFeedback("我听到：" + spoken + "\n准备执行：" + route.spoken,
                "好的，" + route.spoken, PHASE_SUCCESS, false, session);
    }

    private Intent commandIntent(String spoken) {
        // Limited to this app's package, so only its own receivers get the command.
        return new Intent(ACTION_COMMAND).setPackage(getPackageName()).putExtra(EXTRA_TEXT, spoken);
    }

    private void finishWithFeedback(String status, String phase, boolean resumeCommand, int session) {
        // Speaks the same text that is shown as the status.
        finishWithFeedback(status, status, phase, resumeCommand, session);
    }

    private void finishWithFeedback(String status, String spoken, String phase, boolean resumeCommand, int session) {
        // Only the current session may finish; the increment then makes every pending callback of
        // that session stale, and its new value becomes the token that speakThenResume waits for.
        if (recognitionSession != session) return;
        recognitionSession += 1;
        // 提示播放期间停止录音。
        stopRecognition();
        announce(status, phase);
        // Error phases get the negative tone, all other phases the positive one.
        playTone(PHASE_ERROR.equals(phase) ? ToneGenerator.TONE_PROP_NACK
                : ToneGenerator.TONE_PROP_ACK, 130);
        speakThenResume(spoken, resumeCommand, recognitionSession);
    }

    private void speakThenResume(String text, boolean commandMode, int session) {
        if (!feedbackTtsReady || feedbackTts == null) {
            // Without TTS, the resume delay is estimated from text length. Example: a 10-character
            // reply gives max(900, 1450) = 1450 ms, plus 180 ms before a command session (1630 ms)
            // or plus 1800 ms before returning to wake listening (3250 ms).
            mainHandler.postDelayed(() -> {
                if (!destroyed && recognitionSession == session) {
                    restoreAudioAfterVoice();
                    startRecognition(commandMode);
                }
            }, Math.max(900, text.length() * 145L) + (commandMode ? 180 : 1_800));
            return;
        }
        // The utterance id embeds the session, so done or error callbacks from an earlier, flushed
        // reply do not trigger this resume.
        String id = "voice_feedback_" + session;
        feedbackTts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override public void onStart(String utteranceId) { }
            @Override public void onDone(String utteranceId) { resumeAfterSpeech(utteranceId); }
            @Override public void onError(String utteranceId) { resumeAfterSpeech(utteranceId); }
            private void resumeAfterSpeech(String utteranceId) {
                if (!id.equals(utteranceId)) return;
                // Both completion and error lead to the same resume, so a failed utterance does
                // not leave the service stuck without listening.
                mainHandler.postDelayed(() -> {
                    if (!destroyed && recognitionSession == session) {
                        restoreAudioAfterVoice();
                        startRecognition(commandMode);
                    }
                }, commandMode ? 180 : 1_800);
            }
        });
        Bundle params = new Bundle();
        // QUEUE_FLUSH drops any earlier reply still queued; its callbacks are then ignored by the
        // id check.
        feedbackTts.speak(text, TextToSpeech.QUEUE_FLUSH, params, id);
    }

    private void acquireVoiceAudioFocus() {
        // 先释放上一次的焦点并恢复被暂停的音乐。
        restoreAudioAfterVoice();
        if (audioManager != null) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Transient exclusive focus with assistant usage asks other apps to stay
                    // silent while a command is being heard.
                    voiceFocusRequest = new AudioFocusRequest.Builder(
                            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                            .setAudioAttributes(new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_ASSISTANT)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                    .build())
                            .setOnAudioFocusChangeListener(voiceFocusListener)
                            .build();
                    audioManager.requestAudioFocus(voiceFocusRequest);
                } else {
                    audioManager.requestAudioFocus(voiceFocusListener,
                            AudioManager.STREAM_MUSIC,
                            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);
                }
            } catch (Throwable error) {
                RuntimeReport.error(this, "语音独占音频焦点请求失败", error);
            }
        }
        try {
            MediaSessionManager sessionManager =
                    (MediaSessionManager) getSystemService(MEDIA_SESSION_SERVICE);
            if (sessionManager == null) return;
            // Listing active sessions is done on behalf of the app's notification listener
            // component; only the first session found playing is paused and recorded, and the loop
            // then stops.
            for (MediaController controller : sessionManager.getActiveSessions(
                    new ComponentName(this, CockpitNotificationListener.class))) {
                PlaybackState state = controller.getPlaybackState();
                if (state == null || state.getState() != PlaybackState.STATE_PLAYING) continue;
                pausedMusicController = controller;
                resumePausedMusic = true;
                controller.getTransportControls().pause();
                RuntimeReport.event(this, "语音监听前暂停音乐 package=" +
                        controller.getPackageName());
                break;
            }
        } catch (Throwable error) {
            RuntimeReport.error(this, "语音监听前暂停音乐失败", error);
        }
    }

    private void restoreAudioAfterVoice() {
        if (audioManager != null) {
            try {
                // Uses the O+ request object when one is held; otherwise it abandons through the
                // listener, which also covers the pre-O request path.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && voiceFocusRequest != null)
                    audioManager.abandonAudioFocusRequest(voiceFocusRequest);
                else audioManager.abandonAudioFocus(voiceFocusListener);
            } catch (Throwable ignored) { }
        }
        voiceFocusRequest = null;
        if (resumePausedMusic && pausedMusicController != null) {
            try {
                pausedMusicController.getTransportControls().play();
                RuntimeReport.event(this, "语音结束后恢复音乐 package=" +
                        pausedMusicController.getPackageName());
            } catch (Throwable error) {
                RuntimeReport.error(this, "语音结束后恢复音乐失败", error);
            }
        }
        // Cleared whether or not play succeeded, so a later restore never resumes the same
        // controller twice.
        resumePausedMusic = false;
        pausedMusicController = null;
    }

    private void scheduleRecognition(boolean commandMode, int session, long delay) {
        // Only the current session may reschedule; the new number is taken now, so any other start
        // or finish during the delay cancels this restart.
        if (recognitionSession != session) return;
        int nextSession = ++recognitionSession;
        mainHandler.postDelayed(() -> {
            if (!destroyed && recognitionSession == nextSession) startRecognition(commandMode);
        }, delay);
    }

    private String wakeWord() { return "泰好了"; }

    private static String normalize(String text) {
        // Lower-cases with the root locale and removes ASCII spaces, so "Tai Hao" becomes
        // "taihao"; null yields an empty string.
        return text == null ? "" : text.toLowerCase(Locale.ROOT).replace(" ", "");
    }

    private void announce(String status, String phase) {
        // Restricted to this app's package; every status change goes out as one broadcast with its
        // phase.
        sendBroadcast(new Intent(ACTION_STATUS).setPackage(getPackageName()).putExtra(EXTRA_STATUS, status).putExtra(EXTRA_PHASE, phase));
    }

    private void playTone(int tone, int durationMs) {
        if (toneGenerator == null) return;
        try { toneGenerator.startTone(tone, durationMs); } catch (Throwable ignored) {}
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    private void startForegroundSafely(String text) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null) {
            // Creating the channel on every call keeps it present before each notification is
            // built; low importance avoids a sound for status text updates.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "泰好用车载语音助手", NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL)
                : new Notification.Builder(this))
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentTitle("泰好用车载语音助手")
                .setContentText(text)
                .setOngoing(true)
                .build();
        // From Android Q the microphone foreground type is passed, which the platform needs for
        // capture to continue while the service is in the background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        else startForeground(NOTIFICATION_ID, notification);
    }

    private void stopRecognition() { closeCloudSession(); stopLocalRecognition(); }

    private void stopLocalRecognition() {
        // cancel comes before shutdown, and the field is nulled even if either throws, so no later
        // code reuses a dead capture.
        if (speech != null) { try { speech.cancel(); speech.shutdown(); } catch (Exception ignored) { } speech = null; }
    }

    private void closeCloudSession() {
        // Cleared before closing, so the sink stops routing audio to the cloud even if close
        // throws.
        cloudReady = false;
        if (cloudSession != null) {
            try { cloudSession.close(); } catch (Throwable ignored) { }
            cloudSession = null;
        }
    }

    @Override public void onDestroy() {
        destroyed = true;
        // The bump invalidates every captured session, and removing the main handler's pending
        // tasks drops queued resumes, navigation broadcasts and fallback checks.
        recognitionSession += 1;
        mainHandler.removeCallbacksAndMessages(null);
        stopRecognition();
        // Returns focus and resumes any music paused for listening before the service goes away.
        restoreAudioAfterVoice();
        if (feedbackTts != null) {
            try { feedbackTts.stop(); feedbackTts.shutdown(); } catch (Throwable ignored) { }
            feedbackTts = null;
        }
        if (toneGenerator != null) {
            try { toneGenerator.release(); } catch (Throwable ignored) { }
            toneGenerator = null;
        }
        if (wakeEngine != null) {
            try { wakeEngine.close(); } catch (Exception ignored) { }
            wakeEngine = null;
        }
        super.onDestroy();
    }

    static void start(Context context, boolean immediate) {
        // immediate chooses command listening, otherwise wake mode; on O and later
        // startForegroundService is used, which onStartCommand satisfies by calling
        // startForegroundSafely first.
        Intent service = new Intent(context, VehicleVoiceAssistantService.class)
                .setAction(immediate ? ACTION_LISTEN_COMMAND : ACTION_ENABLE_WAKE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(service);
        else context.startService(service);
    }
}
