/*
 * Launcher screen shown before the game. onCreate builds a plugin resource loader and layout
 * builder, then shows a splash; onSplashFinished inflates the launcher layout from those
 * resources, styles the tagged views and starts a JamLauncher with progress and completion
 * callbacks. showTip, updateVersionLabels, showDialog and onLaunchResult are the entry points for
 * tip text, version labels, alerts and the final result. A zero result opens the game's main
 * activity; any other result finishes and exits the process. Views are found by tag and may be
 * absent, so updates check for null and skip when the activity is finishing or destroyed.
 */
package com.elvorix.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvorix.AppContext;
import com.elvorix.asset.FileUtils;
import com.elvorix.asset.Logger;
import com.elvorix.asset.ResultCallback;
import com.elvorix.asset.ScreenMetrics;
import com.elvorix.asset.SplashCallback;
import com.elvorix.asset.SplashScreen;
import com.elvorix.asset.ResourceInjector;
import com.elvorix.asset.resource.BitmapLoader;
import com.elvorix.asset.resource.LayoutBuilder;
import com.elvorix.report.EventReporter;

import java.io.IOException;
import java.io.StringWriter;

/**
 * Implements SplashCallback because onCreate passes this activity to SplashScreen as its callback,
 * and onSplashFinished continues the setup.
 */
public class JamLaunchActivity extends Activity implements SplashCallback {

    /**
     * Found by the my_progress tag in onSplashFinished. It is null until then, or when the layout
     * lacks that tag.
     */
    GameProgressBar progressBar;
    private TextView newVersionView;
    private TextView oldVersionView;
    TextView mainTipsView;
    TextView littleTipsView;
    TextView speedView;
    TextView percentView;
    /**
     * These defaults hold until onSplashFinished replaces them with the plugin's TIP_SPEED and
     * TIP_PERCENT strings.
     */
    String speedFormat = "%s";
    String percentFormat = "%s";
    long lastUpdateTime = 0;
    private View rootView = null;
    /**
     * Holds the lines of game_tips.txt. It stays null if reading fails and is set back to null
     * before the game starts.
     */
    String[] gameTips = null;
    private ImageView loadingImage;
    private JamLauncher updateManager;
    private SplashScreen launcherHelper;
    private LayoutBuilder layoutResources;
    /**
     * Set only when the v_loading_frame background is an AnimationDrawable. onStart and onStop
     * start and stop it to follow visibility.
     */
    private AnimationDrawable loadingAnimation;
    private boolean launchStarted;
    /**
     * Plugin-side loader from ResourceInjector.createPluginContext that supplies the layout,
     * drawables and strings. loadBitmapDrawable reads the app's own resources instead.
     */
    BitmapLoader resourceLoader;

    /**
     * Decodes a named drawable from the app's own package resources, sized against the screen size
     * from ScreenMetrics. Returns null when the name is unknown (id 0), when decoding gives null,
     * or when decoding throws or runs out of memory.
     */
    private BitmapDrawable loadBitmapDrawable(String resName) {
        try {
            int bitmapId = getResources().getIdentifier(resName, "drawable", getApplication().getPackageName());
            if (bitmapId != 0) {
                int[] screenSize = ScreenMetrics.getScreenSize(this);
                Bitmap bitmap = BitmapLoader.decodeBitmap(getResources(), bitmapId, screenSize[0], screenSize[1]);
                if (bitmap != null) {
                    return new BitmapDrawable(getResources(), bitmap);
                }
            }
            return null;
        } catch (OutOfMemoryError error) {
            Logger.error(error.toString());
            return null;
        } catch (Exception e) {
            Logger.logException(e);
            Logger.error(e.toString());
            return null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppContext.initDeviceInfo(this);
        Intent startIntent = getIntent();
        // The platform sets this flag when an existing task holding this activity is brought
        // forward, for example by tapping the icon while the launcher already runs. Finishing here
        // avoids a second update run.
        if ((startIntent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            Logger.info("repeat run launch activate, skip this times.");
            finish();
            return;
        }
        // Kept in AppContext so code outside this activity can read the start intent.
        AppContext.launchIntent = startIntent;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        try {
            // If the loader or layout builder cannot be built, an alert is shown whose
            // ResourceFailureCallback ends in onLaunchResult(-1), which finishes and exits.
            // Returning here means no splash and no launcher.
            resourceLoader = ResourceInjector.createPluginContext(this, getClassLoader());
            layoutResources = new LayoutBuilder(this, resourceLoader);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.alert(this, "Error", "Launch error, launcher resources broken (0x10000001)", "OK", null, new ResourceFailureCallback(JamLaunchActivity.this));
            return;
        }

        launcherHelper = new SplashScreen(this, layoutResources, this);
        launcherHelper.showSplash();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Null until onSplashFinished finds an animated loading frame, so earlier lifecycle calls
        // do nothing.
        if (loadingAnimation != null) {
            loadingAnimation.start();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (loadingAnimation != null) {
            loadingAnimation.stop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // rootView stays null when onCreate returned early, so nothing is recycled in that case.
        // Recycling frees the background bitmap's pixels at once, so nothing may draw it
        // afterwards.
        if (rootView != null) {
            Drawable backgroundDrawable = rootView.getBackground();
            if (backgroundDrawable instanceof BitmapDrawable) {
                ((BitmapDrawable) backgroundDrawable).getBitmap().recycle();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards to the JamLauncher created at the end of onSplashFinished.
        updateManager.onPermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    public final void onSplashFinished() {
        // Every UI step sits in one try. Any failure is logged and the remaining setup stops, but
        // the launcher below still starts, so updates run even with a partial or missing UI.
        try {
            rootView = this.resourceLoader.inflateLayout(layoutResources, "activity_main");
            setContentView(rootView);
            // findViewWithTag returns null for a missing tag. A tagged view of another type makes
            // the cast throw into the outer catch.
            progressBar = (GameProgressBar)rootView.findViewWithTag("my_progress");
            newVersionView = (TextView)rootView.findViewWithTag("new_version_code");
            oldVersionView = (TextView)rootView.findViewWithTag("old_version_code");
            mainTipsView = (TextView)rootView.findViewWithTag("lbl_main_tips");
            littleTipsView = (TextView)rootView.findViewWithTag("lbl_little_tips");
            speedView = (TextView)rootView.findViewWithTag("lbl_speed");
            loadingImage = (ImageView)rootView.findViewWithTag("img_loading");
            percentView = (TextView)rootView.findViewWithTag("lbl_percent_tip");
            BitmapDrawable loadingDrawable = loadBitmapDrawable("loading");
            // loadingImage is used without a null check, so a layout lacking img_loading jumps to
            // the outer catch and skips the styling below. A null drawable just clears the image.
            loadingImage.setImageDrawable(loadingDrawable);

            Logger.info("init dynamic Launcher UI success");

            // Each optional view is styled only when both the view and the plugin drawable exist;
            // otherwise the layout's own look stays.
            if (null != littleTipsView) {
                Drawable bk_bottom_tips = this.resourceLoader.getDrawable("bottom_tips");
                if (null != bk_bottom_tips) {
                    littleTipsView.setBackground(bk_bottom_tips);
                }
            }

            ImageView progressLeft = (ImageView)rootView.findViewWithTag("img_progress_bar_left");
            if (null != progressLeft) {
                Drawable progress_left = this.resourceLoader.getDrawable("progress_bar_left");
                if (null != progress_left) {
                    progressLeft.setImageDrawable(progress_left);
                }
            }

            ImageView progressRight = (ImageView)rootView.findViewWithTag("img_progress_bar_right");
            if (null != progressRight) {
                Drawable progress_right = this.resourceLoader.getDrawable("progress_bar_right");
                if (null != progress_right) {
                    progressRight.setImageDrawable(progress_right);
                }
            }

            if (null != progressBar) {
                Drawable progress = this.resourceLoader.getDrawable("progress_bar");
                if (null != progress) {
                    progressBar.setImageDrawable(progress);
                }
            }

            View bottomLine = rootView.findViewWithTag("v_bottom_line");
            if (null != bottomLine) {
                Drawable img_bottom_line = this.resourceLoader.getDrawable("bottom_line");
                if (null != img_bottom_line) {
                    bottomLine.setBackground(img_bottom_line);
                }
            }

            View loadingFrame = rootView.findViewWithTag("v_loading_frame");
            if (null != loadingFrame) {
                Drawable loadingFrameDrawable = this.resourceLoader.getDrawable("loading_frame");
                if (null != loadingFrameDrawable) {
                    loadingFrame.setBackground(loadingFrameDrawable);
                }
                // Read back from the view rather than from the plugin drawable, so an animated
                // background supplied by the layout also runs. Any other background type makes the
                // cast throw into the outer catch.
                loadingAnimation = (AnimationDrawable)loadingFrame.getBackground();
                if (null != loadingAnimation) {
                    loadingAnimation.start();
                }
            }

            View contentBG = rootView.findViewWithTag("v_content_bg");
            if (null != contentBG) {
                Drawable drawableContentBG = this.resourceLoader.getDrawable("content_bg");
                if (null != drawableContentBG) {
                    contentBG.setBackground(drawableContentBG);
                }
            }

            Logger.info("init static Launcher UI success");

            percentFormat = resourceLoader.getString("TIP_PERCENT");
            speedFormat = resourceLoader.getString("TIP_SPEED");

            // A separate try, so a missing or unreadable tips file loses only the tips. split
            // drops trailing empty strings, so "a\nb\n" gives two tips, a and b.
            try {
                StringWriter writer = new StringWriter();
                FileUtils.readTextResource(getResources(), "game_tips.txt", writer);
                gameTips = writer.toString().split("\n");
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Exception ex) {
            Logger.logException(ex);
            Logger.error("launch res init broken:" + ex.toString());
        }
        // Runs after the catch, so the launcher starts whether or not the UI setup succeeded.
        updateManager = new JamLauncher(this);
        updateManager.start(new LaunchProgressCallback(this), new LaunchCompleteCallback(this));
    }

    public final void updateVersionLabels(String oldVersion, String newVersion) {
        // isDestroyed exists only from API 17, so older devices rely on isFinishing alone. Updates
        // that arrive after that point are dropped.
        if (isFinishing() || (Build.VERSION.SDK_INT >= 17 && isDestroyed())) {
            return;
        }
        if (null != newVersionView) {
            newVersionView.setText(newVersion);
        }
        if (null != oldVersionView) {
            oldVersionView.setText(oldVersion);
        }
    }

    /**
     * Recursive debug dump that logs children before their parent, each level adding " >> " to the
     * prefix. A root with one child logs the child under " >> " and then the root under the
     * caller's prefix.
     */
    private void dumpViewTree(View view, String prefix) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup)view;
            int viewCount = group.getChildCount();
            String newPrefix = prefix + " >> ";
            for (int i = 0; i < viewCount; i++) {
                View child = group.getChildAt(i);
                dumpViewTree(child, newPrefix);
            }
        }
        String tag = view.getTag() == null ? "null" : view.getTag().toString();
        Logger.info(String.format("%s view:%s tag:%s",prefix, view.toString(), tag));
    }

    /**
     * Reads from the app's own string resources by id, not from the plugin loader.
     */
    private void setMainTipRes(int id) {
        if (null != mainTipsView) {
            String message = getString(id);
            mainTipsView.setText(message);
        }
    }

    private void setMainTip(String mainTips) {

        // Logged first, so the message is kept even when the view update below is skipped.
        Logger.info(mainTips);

        if (isFinishing() || (Build.VERSION.SDK_INT >= 17 && isDestroyed())) {
            return;
        }

        if (null != mainTipsView) {
            mainTipsView.setText(mainTips);
        }
    }

    void showTip(int TipsIndex, Object... args) {
        String tips = "";
        // Indexes 1 to 10 pick a plugin template. Any other index keeps the empty string, so the
        // shown tip is cleared.
        switch (TipsIndex) {
            case 1:
                tips = resourceLoader.getString("TIP_LOAD_LOCAL_CFG");
                break;
            case 2:
                tips = resourceLoader.getString("TIP_DL_VERS");
                break;
            case 3:
                tips = resourceLoader.getString("TIP_CMP_VERS");
                break;
            case 4:
                tips = resourceLoader.getString("TIP_DL_LVL");
                break;
            case 5:
                tips = resourceLoader.getString("TIP_DIFF_LVL");
                break;
            case 6:
                tips = resourceLoader.getString("TIP_DL_PATCH");
                break;
            case 7:
                tips = resourceLoader.getString("TIP_APPLY_PATCH");
                break;
            case 8:
                tips = resourceLoader.getString("TIP_GAMEING");
                break;
            case 9:
                tips = resourceLoader.getString("TIP_INIT_LAUNCHER");
                break;
            case 10:
                tips = resourceLoader.getString("TIP_PATCH_AT");
                break;
        }

        // Extra args are ignored, but a template with more specifiers than args throws
        // MissingFormatArgumentException. For example, a template holding one %s with args ("12%")
        // shows the template with 12% filled in.
        String msg = String.format(tips, args);

        Logger.info(msg);

        if (isFinishing() || (Build.VERSION.SDK_INT >= 17 && isDestroyed())) {
            return;
        }

        if (null != mainTipsView) {
            mainTipsView.setText(msg);
        }
    }

    private void clearTips() {
        // Only drops the reference; text already shown stays.
        gameTips = null;
    }

    /**
     * Creates a fresh JamLauncher, replacing any earlier one, with the same callbacks that
     * onSplashFinished uses.
     */
    private void startUpdate() {
        updateManager = new JamLauncher(this);
        updateManager.start(new LaunchProgressCallback(this), new LaunchCompleteCallback(this));
    }

    /**
     * Every label is a plugin string key, not display text. A null or empty cancel key passes null
     * as the cancel label.
     */
    public final void showDialog(String title, String message, String okLbl, String cancelLbl, ResultCallback callback) {
        Logger.alert(this,resourceLoader.getString(title),resourceLoader.getString(message),resourceLoader.getString(okLbl),
                (cancelLbl == null || cancelLbl.isEmpty() ? null:resourceLoader.getString(cancelLbl)),
                callback);
    }


    void onLaunchResult(int resultCode) {
        // A nonzero code finishes and then ends the whole process, with exit status 0 whatever the
        // code was. ResourceFailureCallback takes this path with -1.
        if (resultCode != 0) {
            Logger.error("Launch game failed !!!");
            finish();
            System.exit(0);
        } else {
            launchGame();
        }
    }

    /**
     * Performs the same view setup as onSplashFinished but without its try, so failures propagate
     * to the caller. It overwrites the view fields and loadingAnimation.
     */
    private void initViews() {

        rootView = this.resourceLoader.inflateLayout(layoutResources, "activity_main");
        setContentView(rootView);
        progressBar = (GameProgressBar)rootView.findViewWithTag("my_progress");
        newVersionView = (TextView)rootView.findViewWithTag("new_version_code");
        oldVersionView = (TextView)rootView.findViewWithTag("old_version_code");
        mainTipsView = (TextView)rootView.findViewWithTag("lbl_main_tips");
        littleTipsView = (TextView)rootView.findViewWithTag("lbl_little_tips");
        speedView = (TextView)rootView.findViewWithTag("lbl_speed");
        loadingImage = (ImageView)rootView.findViewWithTag("img_loading");
        percentView = (TextView)rootView.findViewWithTag("lbl_percent_tip");

        BitmapDrawable loadingDrawable = loadBitmapDrawable("loading");
        loadingImage.setImageDrawable(loadingDrawable);

        Logger.info("init dynamic Launcher UI success");

        if (null != littleTipsView) {
            Drawable bk_bottom_tips = this.resourceLoader.getDrawable("bottom_tips");
            if (null != bk_bottom_tips) {
                littleTipsView.setBackground(bk_bottom_tips);
            }
        }

        ImageView progressLeft = (ImageView)rootView.findViewWithTag("img_progress_bar_left");
        if (null != progressLeft) {
            Drawable progress_left = this.resourceLoader.getDrawable("progress_bar_left");
            if (null != progress_left) {
                progressLeft.setImageDrawable(progress_left);
            }
        }

        ImageView progressRight = (ImageView)rootView.findViewWithTag("img_progress_bar_right");
        if (null != progressRight) {
            Drawable progress_right = this.resourceLoader.getDrawable("progress_bar_right");
            if (null != progress_right) {
                progressRight.setImageDrawable(progress_right);
            }
        }

        if (null != progressBar) {
            Drawable progress = this.resourceLoader.getDrawable("progress_bar");
            if (null != progress) {
                progressBar.setImageDrawable(progress);
            }
        }

        View bottomLine = rootView.findViewWithTag("v_bottom_line");
        if (null != bottomLine) {
            Drawable img_bottom_line = this.resourceLoader.getDrawable("bottom_line");
            if (null != img_bottom_line) {
                bottomLine.setBackground(img_bottom_line);
            }
        }

        View loadingFrame = rootView.findViewWithTag("v_loading_frame");
        if (null != loadingFrame) {
            Drawable loadingFrameDrawable = this.resourceLoader.getDrawable("loading_frame");
            if (null != loadingFrameDrawable) {
                loadingFrame.setBackground(loadingFrameDrawable);
            }
            loadingAnimation = (AnimationDrawable)loadingFrame.getBackground();
            if (null != loadingAnimation) {
                loadingAnimation.start();
            }
        }

        View contentBG = rootView.findViewWithTag("v_content_bg");
        if (null != contentBG) {
            Drawable drawableContentBG = this.resourceLoader.getDrawable("content_bg");
            if (null != drawableContentBG) {
                contentBG.setBackground(drawableContentBG);
            }
        }

        Logger.info("init static Launcher UI success");

        percentFormat = resourceLoader.getString("TIP_PERCENT");
        speedFormat = resourceLoader.getString("TIP_SPEED");

        try {
            StringWriter writer = new StringWriter();
            FileUtils.readTextResource(getResources(), "game_tips.txt", writer);
            gameTips = writer.toString().split("\n");
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Reapplies plugin drawables to the current views. rootView must already be inflated because
     * it is used without a null check, and littleTipsView and progressBar come from the last
     * inflate.
     */
    private void applyTheme() {

        if (null != littleTipsView) {
            Drawable bk_bottom_tips = this.resourceLoader.getDrawable("bottom_tips");
            if (null != bk_bottom_tips) {
                littleTipsView.setBackground(bk_bottom_tips);
            }
        }

        ImageView progressLeft = (ImageView)rootView.findViewWithTag("img_progress_bar_left");
        if (null != progressLeft) {
            Drawable progress_left = this.resourceLoader.getDrawable("progress_bar_left");
            if (null != progress_left) {
                progressLeft.setImageDrawable(progress_left);
            }
        }

        ImageView progressRight = (ImageView)rootView.findViewWithTag("img_progress_bar_right");
        if (null != progressRight) {
            Drawable progress_right = this.resourceLoader.getDrawable("progress_bar_right");
            if (null != progress_right) {
                progressRight.setImageDrawable(progress_right);
            }
        }

        if (null != progressBar) {
            Drawable progress = this.resourceLoader.getDrawable("progress_bar");
            if (null != progress) {
                progressBar.setImageDrawable(progress);
            }
        }

        View bottomLine = rootView.findViewWithTag("v_bottom_line");
        if (null != bottomLine) {
            Drawable img_bottom_line = this.resourceLoader.getDrawable("bottom_line");
            if (null != img_bottom_line) {
                bottomLine.setBackground(img_bottom_line);
            }
        }

        View loadingFrame = rootView.findViewWithTag("v_loading_frame");
        if (null != loadingFrame) {
            Drawable loadingFrameDrawable = this.resourceLoader.getDrawable("loading_frame");
            if (null != loadingFrameDrawable) {
                loadingFrame.setBackground(loadingFrameDrawable);
            }
            loadingAnimation = (AnimationDrawable)loadingFrame.getBackground();
            if (null != loadingAnimation) {
                loadingAnimation.start();
            }
        }

        View contentBG = rootView.findViewWithTag("v_content_bg");
        if (null != contentBG) {
            Drawable drawableContentBG = this.resourceLoader.getDrawable("content_bg");
            if (null != drawableContentBG) {
                contentBG.setBackground(drawableContentBG);
            }
        }

    }

    private void launchGame() {
        Logger.info("start game activity with action:" + getPackageName());
        EventReporter.report(1050, "");
        // The game activity is found by an action built from the APPID meta-data; for example,
        // APPID 123 gives com.android.main.123. setPackage limits resolution to this app.
        String mainAction = "com.android.main." + SplashScreen.getMetaData(getApplicationContext(), "APPID");
        Intent startMainIntent = new Intent(mainAction);
        startMainIntent.setPackage(getPackageName());
        // Tips are dropped, and finish keeps the launcher off the back stack under the game.
        gameTips = null;
        startActivity(startMainIntent);
        finish();
    }

}
