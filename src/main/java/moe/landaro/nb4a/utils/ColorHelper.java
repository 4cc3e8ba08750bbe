/*
 * Turns app and platform color resources into ARGB ints for the toolbox screens, and adds one
 * TextView layout helper. Every method resolves a single resource through the Context or activity
 * it is given, so the result follows that component's current theme and configuration. The
 * per-activity overloads of surfaceColor and backgroundColor all return the same two resources.
 * Java picks the overload from the argument's compile-time type, so adding a screen only needs
 * another overload, or a call through a shared supertype. No state is kept between calls.
 */
package moe.landaro.nb4a.utils;

import android.content.Context;
import android.text.Layout;
import android.widget.TextView;

import com.ownbox.app.R;

import io.nekohasekai.sagernet.ui.DnsQueryActivity;
import io.nekohasekai.sagernet.ui.IpLookupActivity;
import io.nekohasekai.sagernet.ui.IperfActivity;
import io.nekohasekai.sagernet.ui.LocalPingActivity;
import io.nekohasekai.sagernet.ui.RouteTraceActivity;
import io.nekohasekai.sagernet.ui.RuleSetLookupActivity;
import io.nekohasekai.sagernet.ui.StunActivity;
import io.nekohasekai.sagernet.ui.ToolboxSpeedTestActivity;
import io.nekohasekai.sagernet.ui.TracerouteActivity;

/**
 * Abstract with only static members, so it is used without creating an instance.
 */
public abstract class ColorHelper {
    public static int systemAccentColor(Context context) {
        // Reads a platform dynamic color that exists from API 31, derived from the system's
        // current accent palette.
        return context.getColor(android.R.color.system_accent1_600);
    }

    /**
     * 获取速度测试的强调色
     */
    public static int speedAccentColor(Context context) {
        // Same resource as the ToolboxSpeedTestActivity overload below; passing that activity as
        // its own type selects the more specific overload, with an identical result.
        return context.getColor(R.color.speed_accent);
    }

    /**
     * 获取速度测试的错误色
     */
    public static int speedErrorColor(ToolboxSpeedTestActivity activity) {
        // Error, success and upload colors each come from their own app resource, so they can be
        // restyled independently.
        return activity.getColor(R.color.speed_error);
    }

    /**
     * 获取速度测试的成功色
     */
    public static int speedSuccessColor(ToolboxSpeedTestActivity activity) {
        return activity.getColor(R.color.speed_success);
    }

    /**
     * 获取主题 surface 背景
     */
    public static int surfaceColor(ToolboxSpeedTestActivity activity) {
        // surfaceColor and backgroundColor read separate resources, so a screen can layer surface
        // cards over its background.
        return activity.getColor(R.color.md3_surface);
    }

    /**
     * 获取主题 background 背景
     */
    public static int backgroundColor(ToolboxSpeedTestActivity activity) {
        return activity.getColor(R.color.md3_background);
    }

    /**
     * 获取主题 background 背景 (DNS Query)
     */
    public static int backgroundColor(DnsQueryActivity activity) {
        return activity.getColor(R.color.md3_background);
    }

    /**
     * 获取主题 surface 背景 (DNS Query)
     */
    public static int surfaceColor(DnsQueryActivity activity) {
        return activity.getColor(R.color.md3_surface);
    }

    /**
     * 获取主题 background 背景 (Rule-set Tester)
     */
    public static int backgroundColor(RuleSetLookupActivity activity) {
        return activity.getColor(R.color.md3_background);
    }

    /**
     * 获取主题 surface 背景 (IP Lookup)
     */
    public static int surfaceColor(IpLookupActivity activity) {
        return activity.getColor(R.color.md3_surface);
    }

    /**
     * 获取主题 background 背景 (STUN)
     */
    public static int backgroundColor(StunActivity activity) {
        return activity.getColor(R.color.md3_background);
    }

    /**
     * 获取主题 surface 背景 (iPerf)
     */
    public static int surfaceColor(IperfActivity activity) {
        return activity.getColor(R.color.md3_surface);
    }

    /**
     * 获取速度测试的上传色
     */
    public static int uploadColor(ToolboxSpeedTestActivity activity) {
        return activity.getColor(R.color.speed_upload);
    }

    /**
     * 获取主题 surface 背景 (Local Ping)
     */
    public static int surfaceColor(LocalPingActivity activity) {
        return activity.getColor(R.color.md3_surface);
    }

    /**
     * 获取主题 surface 背景 (Route Trace)
     */
    public static int surfaceColor(RouteTraceActivity activity) {
        return activity.getColor(R.color.md3_surface);
    }

    /**
     * 获取主题 surface 背景 (Rule-set Tester)
     */
    public static int surfaceColor(RuleSetLookupActivity activity) {
        return activity.getColor(R.color.md3_surface);
    }

    /**
     * 获取主题 surface 背景 (STUN)
     */
    public static int surfaceColor(StunActivity activity) {
        return activity.getColor(R.color.md3_surface);
    }

    /**
     * 获取速度测试的强调色
     */
    public static int speedAccentColor(ToolboxSpeedTestActivity activity) {
        return activity.getColor(R.color.speed_accent);
    }

    /**
     * 获取主题 surface 背景 (Traceroute)
     */
    public static int surfaceColor(TracerouteActivity activity) {
        return activity.getColor(R.color.md3_surface);
    }

    /**
     * Sets the TextView's break strategy to simple.
     */
    public static void setSimpleBreakStrategy(TextView view) {
        // Simple break strategy wraps greedily, filling each line before moving on, rather than
        // balancing line lengths across the paragraph.
        view.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
    }
}
