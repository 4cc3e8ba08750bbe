/*
 * The README's start command: builds the app under Robolectric, starts the activity the manifest
 * marks as launcher the way the launcher does, lets it settle, prints the texts on screen and
 * writes a screenshot to target/screenshots/Main.png. -Dlaunch.pages="A,B" then opens each named
 * drawer item (the drawer view with that text, clicked) and shows that page the same way.
 * Excluded from the test run; exec:exec@launch runs main().
 */
package io.nekohasekai.sagernet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import io.nekohasekai.sagernet.bg.SagerConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.test.core.app.ApplicationProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The qualifiers give each run the same 400 by 800 dp window at xhdpi (density 2), so the decor
 * view and every screenshot are 800 by 1600 pixels; NATIVE graphics makes the Canvas in show draw
 * real pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
public class LaunchApp {

    /**
     * Runs the one test through JUnit directly, so the class works as a plain program: each
     * failure's stack trace goes to standard error, and the exit status is 0 only when the test
     * passed.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(LaunchApp.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        // The system's part: it creates the service the app binds (Action.SERVICE) and hands
        // the app its binder.
        Intent bind = new Intent(Action.SERVICE).setClassName(context, SagerConnection.serviceClassName());
        // The class comes from the bind intent's component; the service is built and taken through
        // onCreate before onBind is asked for its binder.
        Service service = Robolectric.buildService(Class.forName(bind.getComponent().getClassName())
                .asSubclass(Service.class)).create().get();
        // Registers that binder with the shadow application, so a bindService for this same intent
        // connects to the service built above.
        shadowOf((android.app.Application) context)
                .setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.onBind(bind));
        // Null when no activity in the manifest carries the MAIN action with the LAUNCHER
        // category.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) throw new AssertionError("the manifest names no launcher activity");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // The launcher entry is an alias of the activity (one per app icon).
        android.content.pm.ActivityInfo info = context.getPackageManager().getActivityInfo(intent.getComponent(), 0);
        // For an activity-alias, targetActivity names the real class, which Class.forName needs
        // because an alias name is no class; for a plain activity it is null and info.name is
        // used.
        Class<? extends Activity> launcher = Class.forName(
                info.targetActivity != null ? info.targetActivity : info.name).asSubclass(Activity.class);
        try (ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, intent)) {
            // setup takes the activity through create, start, resume and making it visible, so its
            // window is laid out before the first show.
            Activity activity = controller.setup().get();
            settle();
            show(activity, "Main");
            String pages = System.getProperty("launch.pages", "");
            // The default empty property splits to one empty entry, which is skipped; " Logs ,
            // ,Settings" opens Logs and then Settings.
            for (String page : pages.split(",")) {
                page = page.trim();
                if (page.isEmpty()) continue;
                open(activity, page);
                show(activity, page);
            }
        }
    }

    /** Runs what the main thread has queued, and a second of frames (animations end). */
    private static void settle() {
        // idleFor moves the main looper's clock forward a second, running every task that falls
        // due on the way, delayed ones included.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    /** Opens the drawer, clicks the item titled [title] in it, and lets the page settle. */
    private static void open(Activity activity, String title) {
        DrawerLayout drawer = activity.findViewById(R.id.home_drawer_layout);
        // The drawer opens and closes with animation off, so it reaches its end position at once.
        drawer.openDrawer(GravityCompat.START, false);
        settle();
        View item = findText(activity.findViewById(R.id.nav_view), title);
        if (item == null) throw new AssertionError("no drawer item titled \"" + title + "\"");
        item.performClick();
        settle();
        drawer.closeDrawer(GravityCompat.START, false);
        settle();
    }

    /**
     * Searches depth-first in child order and returns the first TextView whose text equals text
     * exactly (case counts), or null when the subtree has none.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void show(Activity activity, String page) throws Exception {
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("== " + page + " (" + activity.getClass().getSimpleName() + ")");
        for (String text : texts) System.out.println("  " + text);

        // The bitmap takes the decor view's laid-out size; Bitmap.createBitmap throws on a zero
        // width or height, so a window that was never laid out fails here.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File(System.getProperty("screenshots", "target/screenshots"));
        dir.mkdirs();
        // Any character other than a letter, digit, dot, underscore or hyphen becomes an
        // underscore: "Route Settings" is written as Route_Settings.png, and two pages that map to
        // one name overwrite the same file.
        File file = new File(dir, page.replaceAll("[^A-Za-z0-9._-]", "_") + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  screenshot: " + file);
    }

    private static void collectTexts(View view, List<String> texts) {
        // isShown is false when this view or any ancestor is not visible, so a hidden subtree adds
        // nothing.
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) texts.add(text.toString());
            CharSequence hint = ((TextView) view).getHint();
            // An empty field is listed by its hint in parentheses: an empty box with the hint
            // Search gives "(Search)".
            if ((text == null || text.length() == 0) && hint != null) texts.add("(" + hint + ")");
        } else if (view.getContentDescription() != null && !(view instanceof ViewGroup)) {
            // Other leaf views, such as image buttons, are listed by content description in
            // brackets; a ViewGroup's own description is not listed.
            texts.add("[" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), texts);
        }
    }
}
