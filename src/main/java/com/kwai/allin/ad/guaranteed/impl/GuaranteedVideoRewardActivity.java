/*
 * Plays a rewarded video from a local file full screen and counts down from 15, one tick per
 * second. Only when the count reaches 0 does it show the close button and report reward and
 * completion to GuaranteedAD, keyed by the seq from the intent. One handler on the main thread
 * drives both the countdown and every change to the download button. That button's label moves
 * between download, progress, continue, install and open, based on GameApkDownloadManager state.
 * Callers go through startActivity, and onDestroy stops the ticks and reports close if the close
 * button did not.
 */
package com.kwai.allin.ad.guaranteed.impl;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.kwai.allin.ad.Statistics;
import com.kwai.allin.ad.base.AppUtil;
import com.kwai.allin.ad.base.NetworkUtil;
import com.kwai.allin.ad.base.ViewUtil;
import com.kwai.allin.ad.view.ResourceManager;

import java.io.File;

public class GuaranteedVideoRewardActivity extends Activity {

    /**
     * Intent keys written by startActivity and read back by processIntent.
     */
    private static final String EXTRA_VIDEO_INFO = "extra_video_info";
    private static final String EXTRA_SEQ = "extra_seq";

    private static final int MESSAGE_GET_DURATION = 1;
    /**
     * Starts unmuted and is flipped only by updateVoice, once the player is prepared.
     */
    private boolean muteVoice = false;
    private TextView closeTv;
    private RewardVideoInfo rewardVideoInfo;

    private TextView downloadTv;
    private TextView appNameTv;
    private TextView appGuideTv;
    private TextView playTimeTv;

    private ImageView gameIconIv;
    private ImageView voiceIv;
    private ImageView videoCoverIv;
    private VideoView videoView;
    /**
     * Null until onPrepared runs, and again after onDestroy; updateVoice checks it before use.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Passed to every GuaranteedAD callback so each event is tied to the same ad request.
     */
    private long seq;
    /**
     * Each flag lets its GuaranteedAD callback fire at most once per screen, whether reached by
     * button, tick or onDestroy.
     */
    private boolean hasCallClose;
    private boolean hasCallReward;
    private boolean hasCallComplete;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a RewardVideoInfo that has a video path there is nothing to play, so the screen
        // finishes before any layout is set or any callback fires.
        if (!processIntent(getIntent())) {
            finish();
            return;
        }

        // The layout and the view ids below are looked up by name strings, so these names must
        // match the resources.
        setContentView(ViewUtil.getLayout(this, "guaranteed_view_video"));
        initView();

    }

    private boolean processIntent(Intent intent) {
        rewardVideoInfo = (RewardVideoInfo) intent.getSerializableExtra(EXTRA_VIDEO_INFO);
        // A missing extra gives 0.
        seq = intent.getLongExtra(EXTRA_SEQ, 0);
        if (rewardVideoInfo == null || TextUtils.isEmpty(rewardVideoInfo.getVideoPath())) {
            return false;
        }
        return true;
    }

    private void initView() {
        videoView = findViewById(ViewUtil.getId(this, "video"));
        videoCoverIv = findViewById(ViewUtil.getId(this, "iv_cover"));
        voiceIv = findViewById(ViewUtil.getId(this, "iv_voice"));
        appNameTv = findViewById(ViewUtil.getId(this, "tv_apk_name"));
        appGuideTv = findViewById(ViewUtil.getId(this, "tv_apk_desc"));
        downloadTv = findViewById(ViewUtil.getId(this, "download_bt"));
        playTimeTv = findViewById(ViewUtil.getId(this, "play_time"));
        closeTv = findViewById(ViewUtil.getId(this, "tv_close"));
        gameIconIv = findViewById(ViewUtil.getId(this, "game_icon"));

        // Close stays hidden until updateTime sees the countdown reach 0.
        closeTv.setVisibility(View.GONE);

        videoView.setZOrderMediaOverlay(true);
        appNameTv.setText(rewardVideoInfo.getApkName());
        appGuideTv.setText(rewardVideoInfo.getApkDesc());
        // The icon is set only when a local file path is given; otherwise the layout's own image
        // stays.
        if (!TextUtils.isEmpty(rewardVideoInfo.getApkIconPath())) {
            Uri uri = Uri.fromFile(new File(rewardVideoInfo.getApkIconPath()));
            gameIconIv.setImageURI(uri);
        }

        // Once ready, the player is kept for the mute toggle and looped so the video keeps playing
        // until close. The cover image shown until then is hidden.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mediaPlayer = mp;
                mp.setLooping(true);
                videoCoverIv.setVisibility(View.GONE);
            }
        });

        // The local path is preferred; the remote URL is used only when the path is empty.
        if (TextUtils.isEmpty(rewardVideoInfo.getVideoPath())) {
            videoView.setVideoURI(Uri.parse(rewardVideoInfo.getVideoADUrl()));
        } else {
            videoView.setVideoURI(Uri.parse(rewardVideoInfo.getVideoPath()));
        }
        videoView.start();
        voiceIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateVoice();
            }
        });

        closeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting the flag before finish keeps onDestroy from reporting close a second
                // time.
                hasCallClose = true;
                GuaranteedAD.onADClose(seq);
                GuaranteedVideoRewardActivity.this.finish();
            }
        });
        downloadTv.setOnClickListener(onDownloadBtnClick);

        // The first tick is sent with no delay, so the label moves from 15 to 14 at once. Later
        // ticks repost themselves every 1000 ms until onDestroy removes them.
        mainHandler.sendEmptyMessage(MESSAGE_GET_DURATION);
        initDownloadInfo();
        // Source type for the show report: 1 when only the remote URL is set, 2 when both it and
        // the path are set, 3 when there is no remote URL. Example: URL "u" and path "/a.mp4" give
        // 2.
        int type = 1;
        if (!TextUtils.isEmpty(rewardVideoInfo.getVideoADUrl())) {
            if (!TextUtils.isEmpty(rewardVideoInfo.getVideoPath())) {
                type = 2;
            }
        } else {
            type = 3;
        }
        // Reports carry an MD5 digest of the remote URL, or an empty string when there is none;
        // the click and launch reports build the same value.
        String url = TextUtils.isEmpty(rewardVideoInfo.getVideoADUrl()) ? "" : FileUtils.getMd5Digest(rewardVideoInfo.getVideoADUrl());
        Statistics.reportGuaranteedVideoShow(rewardVideoInfo.getAppId(), url, type);
        // An earlier download with progress above 0 and still downloading is started again with this
        // screen's listener, so the button shows its progress.
        if (GameApkDownloadManager.getInstance().getProgress(this, rewardVideoInfo.getApkDownloadUrl())>0) {
            if (GameApkDownloadManager.STATUS_DOWNLOADING==GameApkDownloadManager.getInstance().getStatus(this,rewardVideoInfo.getApkDownloadUrl())) {
                GameApkDownloadManager.getInstance().startDownloadGame(this,rewardVideoInfo.getAppId(),rewardVideoInfo.getApkDownloadUrl(),rewardVideoInfo.getApkMd5(), downloadListener);
            }
        }
        // Show is reported only after views, playback and the countdown are set up.
        GuaranteedAD.onADShow(seq);
    }

    /**
     * Created without a Looper argument during field setup on the main thread, so messages and
     * posted runnables run on the main thread. Download callbacks go through it to touch views.
     */
    private Handler mainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MESSAGE_GET_DURATION) {
                remainingTime--;
                updateTime();
                sendEmptyMessageDelayed(MESSAGE_GET_DURATION, 1000);
            }
        }
    };
    /**
     * Countdown seconds, decremented before each display, so the first value shown is 14.
     */
    private long remainingTime = 15;

    /**
     * Worked timing: the screen shows 14 at start and reaches 0 after 14 more ticks, when close
     * appears and reward and complete fire once each. Ticks keep arriving afterwards, but the
     * flags stop any repeat.
     */
    protected void updateTime() {
        // Reward is reported before complete. Below 0 the method returns early, so the label stays
        // at "0" and close stays visible from the tick that reached 0.
        if (remainingTime <= 0) {
            if (!hasCallReward) {
                GuaranteedAD.onADReward(seq);
                hasCallReward = true;
            }
            if (!hasCallComplete) {
                GuaranteedAD.onADComplete(seq);
                hasCallComplete = true;
            }
            if (remainingTime < 0) {
                return;
            }
        }

        playTimeTv.setText("" + remainingTime);
        if (remainingTime <= 0) {
            closeTv.setVisibility(View.VISIBLE);
        }
    }

    protected void updateVoice() {
        // Taps before onPrepared do nothing, since there is no player to set a volume on.
        if (mediaPlayer == null) {
            return;
        }
        if (muteVoice) {
            muteVoice = false;
            // Volume (1, 1) is full on both channels; (0, 0) silences the video without pausing
            // it.
            mediaPlayer.setVolume(1, 1);
            voiceIv.setImageResource(ViewUtil.getDrawable(this, "guaranteed_voice_open"));
        } else {
            muteVoice = true;
            mediaPlayer.setVolume(0, 0);
            voiceIv.setImageResource(ViewUtil.getDrawable(this, "guaranteed_voice_close"));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The countdown handler is not touched here or in onPause, so seconds keep counting while
        // the screen is in the background.
        videoView.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        videoView.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        videoView.stopPlayback();
        // Nulled so a late updateVoice call finds no player.
        mediaPlayer = null;
        // Removing the pending tick ends the countdown and any further reward or complete checks.
        mainHandler.removeMessages(MESSAGE_GET_DURATION);
        // Leaving the screen in any way other than the close button still reports close once.
        if (!hasCallClose) {
            GuaranteedAD.onADClose(seq);
            hasCallClose = true;
        }
    }

    /**
     * The first case that applies is taken: launch the installed app, install the downloaded APK
     * checked against its MD5, or start a download with this screen's listener.
     */
    View.OnClickListener onDownloadBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String urlMd5 = TextUtils.isEmpty(rewardVideoInfo.getVideoADUrl()) ? "" : FileUtils.getMd5Digest(rewardVideoInfo.getVideoADUrl());
            if (AppUtil.isAppInstalled(GuaranteedVideoRewardActivity.this, rewardVideoInfo.getApkPackageName())) {
                AppUtil.launchApp(GuaranteedVideoRewardActivity.this, rewardVideoInfo.getApkPackageName());
                Statistics.reportGuaranteedAdAppLaunch(rewardVideoInfo.getAppId(), urlMd5);
            } else if (new File(GameApkDownloadManager.getInstance().getFilePath(GuaranteedVideoRewardActivity.this, rewardVideoInfo.getApkDownloadUrl())).exists()) {
                GameApkDownloadManager.getInstance().gotoInstallApk(GuaranteedVideoRewardActivity.this, GameApkDownloadManager.getInstance().getFilePath(GuaranteedVideoRewardActivity.this, rewardVideoInfo.getApkDownloadUrl()), rewardVideoInfo.getApkMd5());
            } else {
                GameApkDownloadManager.getInstance().startDownloadGame(GuaranteedVideoRewardActivity.this, rewardVideoInfo.getAppId(), rewardVideoInfo.getApkDownloadUrl(), rewardVideoInfo.getApkMd5(), downloadListener);
                // The download is already started before this check, so the toast only informs the
                // user and does not stop the request.
                if (!NetworkUtil.hasNetwork(GuaranteedVideoRewardActivity.this)) {
                    Toast.makeText(GuaranteedVideoRewardActivity.this, ResourceManager.getString(GuaranteedVideoRewardActivity.this, "guaranteed_network_tip"), Toast.LENGTH_LONG).show();
                }
                Statistics.reportGuaranteedAdApkDownloadClick(rewardVideoInfo.getAppId(), urlMd5);
            }
        }
    };

    GameApkDownloadListener downloadListener = new GameApkDownloadListener() {
        // Last progress seen, so repeated equal values post no label update; for example, 40, 40,
        // 41 posts two updates.
        int lastProgress = 0;

        @Override
        public void onProgress(final int progress) {
            if (progress != lastProgress) {
                // Posted through the main handler so the label changes on the main thread.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        downloadTv.setText(progress + "%");
                    }
                });
            }
            lastProgress = progress;
        }

        @Override
        public void onFinish() {
            // Finish and error both rebuild the label from stored state rather than from the
            // callback.
            initDownloadInfo();
        }

        @Override
        public void onError() {
            initDownloadInfo();
        }
    };

    protected void initDownloadInfo() {
        // Removing before posting keeps at most one refresh pending, so a burst of calls collapses
        // into one run.
        mainHandler.removeCallbacks(updateDownloadInfoRunnable);
        mainHandler.post(updateDownloadInfoRunnable);
    }

    Runnable updateDownloadInfoRunnable = new Runnable() {
        @Override
        public void run() {
            // With no package name, the label and click listener stay as initView set them.
            if (TextUtils.isEmpty(rewardVideoInfo.getApkPackageName())) {
                return;
            }
            downloadTv.setOnClickListener(onDownloadBtnClick);
            if (AppUtil.isAppInstalled(GuaranteedVideoRewardActivity.this, rewardVideoInfo.getApkPackageName())) {
                downloadTv.setText(ViewUtil.getString(GuaranteedVideoRewardActivity.this, "guaranteed_open"));
            } else if (new File(GameApkDownloadManager.getInstance().getFilePath(GuaranteedVideoRewardActivity.this, rewardVideoInfo.getApkDownloadUrl())).exists()) {
                downloadTv.setText(ViewUtil.getString(GuaranteedVideoRewardActivity.this, "guaranteed_install"));
            } else {
                int progress = GameApkDownloadManager.getInstance().getProgress(GuaranteedVideoRewardActivity.this, rewardVideoInfo.getApkDownloadUrl());
                // Progress at or below 0 shows the download label. A running download shows the bare
                // percentage, and any other status fills the percentage into the continue format
                // string.
                if (progress <= 0) {
                    downloadTv.setText(ViewUtil.getString(GuaranteedVideoRewardActivity.this, "guaranteed_download"));
                } else {
                    if (GameApkDownloadManager.STATUS_DOWNLOADING == GameApkDownloadManager.getInstance().getStatus(GuaranteedVideoRewardActivity.this, rewardVideoInfo.getApkDownloadUrl())) {
                        downloadTv.setText(progress + "%");
                    } else {
                        downloadTv.setText(getString(ViewUtil.getString(GuaranteedVideoRewardActivity.this, "guaranteed_continue"), progress + "%"));
                    }
                }
            }
        }
    };

    /**
     * The back key does nothing, so inside the screen the close button, shown at countdown end, is
     * the way out.
     */
    @Override
    public void onBackPressed() {
    }

    public static void startActivity(Activity context, long seq, RewardVideoInfo item) {
        // Returns silently when the context or item is null, the path is empty or the file does
        // not exist, so the caller gets no sign that nothing was shown.
        if (context == null || item == null || TextUtils.isEmpty(item.getVideoPath())) {
            return;
        }

        File file = new File(item.getVideoPath());
        if (!file.exists()) {
            return;
        }
        Intent intent = new Intent(context, GuaranteedVideoRewardActivity.class);
        // Passed as a Serializable extra and read back in processIntent.
        intent.putExtra(GuaranteedVideoRewardActivity.EXTRA_VIDEO_INFO, item);
        intent.putExtra(GuaranteedVideoRewardActivity.EXTRA_SEQ, seq);
        context.startActivity(intent);
    }
}
