/*
 * Shows an update prompt built from an UpdateResponse passed in the launching intent, with an
 * optional custom layout. onCreate finishes at once when the response is missing, and viewSetup
 * finishes when WdUpdate is not initialised; otherwise it sizes the dialog and sets the close
 * button. viewReset runs on creation and on every onStart. It shows an install state when the apk
 * is already downloaded, and an update state with title and description when it is not. The
 * buttons call onUpdate or onClose. onUpdate may start a download task that observes this
 * activity, so progress comes back through BaseActivity.update into the overridden hooks, which
 * post view changes to the main thread.
 */
package com.jalnelix.wdupdate.lib.ui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.jalnelix.wdupdate.lib.R;
import com.jalnelix.wdupdate.lib.WdUpdate;
import com.jalnelix.wdupdate.lib.update.UpdateResponse;
import com.jalnelix.wdupdate.lib.util.ImageLoader;
import com.jalnelix.wdupdate.lib.util.Logger2;
import com.jalnelix.wdupdate.lib.util.ReportUtil;
import com.jalnelix.wdupdate.lib.util.ThreadUtil;
import com.jalnelix.wdupdate.lib.util.UpdateUtil;

import update.task.StorageStrategy;
import update.task.UpdateTaskBuilder;

public class UpdateActivity extends BaseActivity {
    /**
     * Extra key for the Serializable UpdateResponse; without it the activity finishes straight
     * away.
     */
    public static final String UPDATE_INFO = "data";
    /**
     * Extra key for a layout resource id, where 0 or absent selects the built-in layout; a custom
     * layout needs every view id looked up in onCreate, since later code calls methods on them
     * unguarded.
     */
    public static final String UPDATE_LAYOUT = "layout";

    private UpdateResponse mUpdateResponse;

    /**
     * Request code used when asking for REQUEST_INSTALL_PACKAGES after a download completes.
     */
    private static final int INSTALL_PACKAGES_REQUESTCODE = 1000;

    private LinearLayout dialogLayout;
    private TextView     updateInfoTV;
    private ScrollView updateInfoSV;
    private TextView     updateTitleTV;
    private RelativeLayout updateTitleLayout;
    private TextView     okBtn;
    private TextView     titleInstall;//安装标题
    private ImageView     updateImg;
    private ImageView     closeBtn;
    private ProgressBar  mProgressBar;
    private TextView     mProgressTxt;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUpdateResponse = (UpdateResponse) getIntent().getSerializableExtra(UPDATE_INFO);
        if (mUpdateResponse == null){
            finish();
            return;
        }

        int layout = getIntent().getIntExtra(UPDATE_LAYOUT, 0);
        setContentView(layout == 0 ? R.layout.lib_update_layout_activity: layout);
        dialogLayout = findViewById(R.id.lib_update_dialog);
        updateInfoTV = findViewById(R.id.lib_update_content);
        updateInfoSV = findViewById(R.id.lib_update_scroll);
        updateTitleTV = findViewById(R.id.lib_update_id_title);
        updateTitleLayout = findViewById(R.id.lib_update_title);
        okBtn         = findViewById(R.id.lib_update_id_ok);
        titleInstall  = findViewById(R.id.lib_update_id_title2);
        updateImg     = findViewById(R.id.lib_update_img);
        closeBtn      = findViewById(R.id.lib_update_id_close);
        mProgressBar = findViewById(R.id.lib_update_progress);
        mProgressTxt = findViewById(R.id.lib_update_progress_text);
        // Runs only after every view field is bound, because it and viewReset use them.
        viewSetup();
    }

    private void viewSetup() {
        if(!WdUpdate.getInstance().isInited()){
            finish();
            return;
        }

        // The layout listener is registered before viewReset fills the text, so it sees the
        // filled-in measurements.
        dialogUiSet();

        viewReset();
        if (!TextUtils.isEmpty(mUpdateResponse.imgUrl)){
            ImageLoader.loadImage(updateImg, mUpdateResponse.imgUrl);
        }

        // Only updateType 2 adjusts the close button; for example, on mobile data with closing
        // allowed it shows, and on wifi it hides. Other types keep whatever the layout sets.
        if (mUpdateResponse.updateType == 2){
            if (UpdateUtil.isWifiConnected()){//连接了wifi
                closeBtn.setVisibility(View.GONE);
            }else{//非wifi
                if (WdUpdate.getInstance().isMobileNetCanClose()){//流量下，配置了可以关闭
                    closeBtn.setVisibility(View.VISIBLE);
                }else{
                    closeBtn.setVisibility(View.GONE);
                }
            }
        }

    }

    /**
     * Dialog UI布局调整
     */
    private void dialogUiSet() {
        // The callback fires after every layout pass and unregisters only once it has clamped the
        // height, so a dialog that never grows too tall keeps it registered.
        updateInfoTV.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // 最多不能超过屏幕高度的70%
                int maxHeight = UpdateUtil.getScreenHeight(UpdateActivity.this) * 7 / 10;
                final int height = dialogLayout.getMeasuredHeight();
                // Example: screen 2000 gives max 1400; a dialog of 1600 exceeds it by 200; a
                // scroll view of 800 then targets 600; a line height of 48 gives 12 whole lines,
                // set as 12*48-24 = 552.
                if (height > maxHeight) {
                    // 超出的高度
                    int requestHeight = height - maxHeight;
                    // ScrollView实际应设置的高度
                    int calHeight = updateInfoSV.getHeight() - requestHeight;
                    // 每行文字的高度
                    int lineHeight = updateInfoTV.getLineHeight();
                    // 行数
                    int lines = calHeight / lineHeight;

                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) updateInfoSV
                            .getLayoutParams();
                    params.height = lines * lineHeight - lineHeight / 2;// 留半行的空间
                    updateInfoSV.setLayoutParams(params);
                    // Removal is only done on API 16 and up, so on older devices the listener
                    // stays attached.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        updateInfoTV.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
    }

    private void viewReset() {
        // A downloaded apk switches to the install title and hides the description and progress
        // views; otherwise the update title and description are shown.
        if (UpdateUtil.isApkDownloaded(mUpdateResponse.apkUrl)){
            updateTitleLayout.setVisibility(View.GONE);
            titleInstall.setVisibility(View.VISIBLE);
            updateInfoSV.setVisibility(View.GONE);
            updateInfoTV.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.GONE);
            mProgressTxt.setVisibility(View.GONE);

            okBtn.setVisibility(View.VISIBLE);
            okBtn.setText(getString(R.string.LibInstallNow));
        }else{
            updateTitleLayout.setVisibility(View.VISIBLE);
            // Falls back to the built-in string when the title is empty, e.g. that string followed
            // by " V2.1.0" for versionName 2.1.0.
            updateTitleTV.setText(((!TextUtils.isEmpty(mUpdateResponse.title)) ? mUpdateResponse.title : getResources().getString(R.string.lib_update_find_new_version))  + " V" + mUpdateResponse.versionName);
            titleInstall.setVisibility(View.GONE);
            updateInfoSV.setVisibility(View.VISIBLE);
            updateInfoTV.setVisibility(View.VISIBLE);
            updateInfoTV.setText(createDescription());
            okBtn.setVisibility(View.VISIBLE);
            okBtn.setText(getString(R.string.LibUpdateNow));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-running here lets the activity switch to the install state when the apk is found
        // downloaded on return.
        viewReset();
    }

    public void onUpdate(View v){
        // Reports "2" when the apk is already present and "1" when it is not; onClose reports "0".
        ReportUtil.reportUpdateStatus(mUpdateResponse,  UpdateUtil.isApkDownloaded(mUpdateResponse.apkUrl) ? "2" : "1");
        if (WdUpdate.getInstance().getUiListener() != null) {
            WdUpdate.getInstance().getUiListener().onUpdate();
        }
        //判断是否要下载最新包
        if (mUpdateResponse.updateType == 2){
            // For type 2 the activity stays open: it installs the existing file, or starts a task
            // with this activity as observer so the download hooks drive the progress views.
            if (UpdateUtil.isApkDownloaded(mUpdateResponse.apkUrl)){
                UpdateUtil.installApp(UpdateUtil.getUpdateFile(false).getAbsolutePath());
            }else{
                UpdateTaskBuilder.forUpdate(mUpdateResponse)
                        .setObserver(this)
                        .setStrategy(new StorageStrategy())
                        .build().start();
            }
        }else{
            // Other types hand off to checkAndUpdate with false and close the prompt; wifiDownload
            // uses the same call with true.
            UpdateUtil.checkAndUpdate(mUpdateResponse, false);
            finish();
        }
    }

    private String createDescription(){
        // Returns the description unchanged; a null description is appended as the text "null".
        StringBuffer buffer = new StringBuffer();
        buffer.append(mUpdateResponse.description);
        return buffer.toString();
    }

    public void onClose(View v){
        ReportUtil.reportUpdateStatus(mUpdateResponse, "0");
        if (WdUpdate.getInstance().getUiListener() != null) {
            WdUpdate.getInstance().getUiListener().onClose();
        }
        // Runs before finish, so closing can still start a background download.
        wifiDownload();
        finish();
    }

    /**
     * Calls checkAndUpdate with true only when the apk is absent, wifi is connected and
     * auto-download is configured; otherwise it does nothing.
     */
    public void wifiDownload(){
        if (!UpdateUtil.isApkDownloaded(mUpdateResponse.apkUrl)){//本地未下载
            if( UpdateUtil.isWifiConnected() ){//本次wifi下载
                if (WdUpdate.getInstance().isWifiAutoDownload()){//SDK配置wifi自动下载
                    UpdateUtil.checkAndUpdate(mUpdateResponse, true);
                }
            }
        }
    }

    @Override
    public void onStartUp() {
        // super first, so startTime is set and the listener is told before the views change; view
        // work is posted to the main thread.
        super.onStartUp();
        ThreadUtil.postToMain(new Runnable() {
            @Override
            public void run() {
                Logger2.logInfo("download start");
                okBtn.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.VISIBLE);
                mProgressTxt.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onProgress() {
        super.onProgress();
        ThreadUtil.postToMain(new Runnable() {
            @Override
            public void run() {
                long curSize = downloadInfo.progress;
                long totalSize = downloadInfo.total;
                // Same percentage as the base class, e.g. 512 of 2048 gives 25 and "25%". Unlike
                // the base, progress 0 is still shown here.
                final int per = (int) (curSize * 100f / totalSize);
                mProgressBar.setProgress(per);
                mProgressTxt.setText(per + "%");
            }
        });
    }

    @Override
    public void onSuccess() {
        super.onSuccess();
        ThreadUtil.postToMain(new Runnable() {
            @Override
            public void run() {
                Logger2.logInfo("download success");
                mProgressTxt.setText("100%");
                mProgressBar.setProgress(100);
                // The progress views are replaced by okBtn, so a later tap reaches onUpdate, which
                // then installs the existing file.
                okBtn.setVisibility(View.VISIBLE);

                mProgressBar.setVisibility(View.GONE);
                mProgressTxt.setVisibility(View.GONE);
                // On Android 8 and later without install permission, the code asks for it and
                // returns; installing then waits for onRequestPermissionsResult.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (!getPackageManager().canRequestPackageInstalls()) {
                        ActivityCompat.requestPermissions(UpdateActivity.this, new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES}, INSTALL_PACKAGES_REQUESTCODE);
                        return;
                    }
                }
                UpdateUtil.installApp(UpdateUtil.getUpdateFile(false).getAbsolutePath());
            }
        });
    }

    @Override
    public void onError() {
        super.onError();
        // Logs downloadInfo.msg, or a fixed failure text when it is empty, then shows a toast and
        // closes the prompt.
        Logger2.logError(String.format("下载失败:%1s", !TextUtils.isEmpty(downloadInfo.msg) ? downloadInfo.msg : "下载失败"));
        UpdateUtil.showToast("下载失败，请稍后重试");
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 拦截所有按键，包括返回键
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked; on denial nothing happens and okBtn stays visible for
        // another try.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            UpdateUtil.installApp(UpdateUtil.getUpdateFile(false).getAbsolutePath());
        }
    }

}
