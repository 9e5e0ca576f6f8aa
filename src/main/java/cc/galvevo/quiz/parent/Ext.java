/*
 * Adds the parent app's extra features, all driven by server JSON: reclaiming child devices from
 * an earlier family, notice dialogs and system notifications, prompts to bind child devices found
 * nearby, the unread badge, and switching into a family. onResume is the entry point. It creates
 * the notification channel, schedules a periodic job, registers lifecycle callbacks once, and
 * starts both a one-off poll and the long-poll thread. Shared static state links these parts
 * across threads: current holds the resumed Activity and decides whether dialogs appear and
 * whether fg=1 is sent. The pendingNearby maps queue discoveries until an Activity can show them.
 */
package cc.galvevo.quiz.parent;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 家长端的附加功能：找回旧家庭的孩子设备、通知渠道与定时任务、前台长轮询、
 * 同 Wi-Fi 待绑定设备的弹窗、未读徽章以及进入家庭。
 */
public final class Ext {
    /**
     * Only static members, so the class is never instantiated.
     */
    private Ext() {}

    /**
     * One private preferences file holds both reclaimSkipUntil and notifyAsked.
     */
    private static final String PREFS = "kpbs_ext";
    /**
     * The same channel id is used to create the channel and to build every notification, so the
     * two must match.
     */
    private static final String CHANNEL = "ops_notice";
    /**
     * schedule looks for a pending job with this id before adding another one.
     */
    private static final int JOB_ID = 4301;
    private static final int REQ_NOTIFY = 4302;
    /**
     * Set by the first hookLifecycle call so the callbacks are registered only once per process.
     */
    private static boolean lifecycleHooked;
    /**
     * Guarded by startLive's class lock; it is replaced only after the previous thread has died.
     */
    private static Thread liveThread;
    // 每个进程只询问一次找回
    private static boolean reclaimAsked;
    // 当前在前台的 Activity
    private static volatile Activity current;
    // 只在未读数真的变化时重画小点
    private static int lastBadge = -1;
    // 待弹窗的附近设备（按 ticket）、首次发现时间、已弹出该窗的 Activity
    private static final LinkedHashMap<String, JSONObject> pendingNearby = new LinkedHashMap<>();
    /**
     * Maps each ticket to the time it was first seen; repeat offers keep the original time so the
     * 10-minute age counts from first discovery.
     */
    private static final HashMap<String, Long> pendingAt = new HashMap<>();
    /**
     * Maps each ticket to the Activity whose dialog showed it, so a ticket is not shown twice on a
     * live Activity.
     */
    private static final HashMap<String, Activity> nearbyShownOn = new HashMap<>();

    /**
     * Uses the application context so every Activity reads and writes the same file.
     */
    private static SharedPreferences sp(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * 有候选时询问家长是否找回原来的孩子设备；「不是我的」后 3 天内不再询问。
     */
    public static void offerReclaim(Activity activity, Runnable onDone) {
        // The first check allows one attempt per process; the second honours the skip window, and
        // the default 0 means no window has been set.
        if (reclaimAsked) return;
        if (System.currentTimeMillis() < sp(activity).getLong("reclaimSkipUntil", 0)) return;
        // Set before the request so calls made while it runs return early; a failed request still
        // counts as asked.
        reclaimAsked = true;
        // Request errors are swallowed, and only the first candidate is considered.
        CoreKt.bg(activity, () -> Api.INSTANCE.req("GET", "/api/family/suggest", null), e -> Unit.INSTANCE, r -> {
            JSONArray c = r.optJSONArray("candidates");
            if (c == null || c.length() == 0 || activity.isFinishing()) return Unit.INSTANCE;
            JSONObject first = c.optJSONObject(0);
            // The server's auto flag selects a silent reclaim with a toast instead of a dialog.
            if (first.optBoolean("auto")) {
                autoReclaim(activity, first.optString("ticket"), onDone);
            } else {
                showReclaim(activity, first, onDone);
            }
            return Unit.INSTANCE;
        });
    }

    /** 服务端判定可自动找回时直接找回，只给一个提示。 */
    private static void autoReclaim(Activity activity, String ticket, Runnable onDone) {
        // JSONException from put is rethrown unchecked so it reaches the ignoring error handler;
        // onDone runs only on success.
        CoreKt.bg(activity, () -> {
            try {
                return Api.INSTANCE.req("POST", "/api/family/reclaim", new JSONObject().put("ticket", ticket).put("auto", true));
            } catch (JSONException e) { throw new RuntimeException(e); }
        }, err -> Unit.INSTANCE, r -> {
            CoreKt.toast(activity, "已自动登录原来的家庭，找回 " + r.optInt("devices") + " 台孩子设备");
            if (onDone != null) onDone.run();
            return Unit.INSTANCE;
        });
    }

    /** 找回弹窗：设备设置过家长密码时需输入密码确认，否则只提示先去设置。 */
    private static void showReclaim(Activity activity, JSONObject candidate, Runnable onDone) {
        // A withPin value above zero switches the dialog between PIN entry and a notice to set a
        // PIN first.
        int n = candidate.optInt("devices"); boolean pin = candidate.optInt("withPin") > 0; String ticket = candidate.optString("ticket");
        // Converts 20dp to pixels; for example, density 2.0 gives 40px side padding and 20px top
        // padding.
        int pad = (int)(20 * activity.getResources().getDisplayMetrics().density);
        LinearLayout wrap = new LinearLayout(activity);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setPadding(pad, pad / 2, pad, 0);
        TextView msg = new TextView(activity);
        msg.setTextSize(14);
        // A strength of "model" picks the same-phone-model wording; any other value picks the
        // same-network wording.
        String lead = "model".equals(candidate.optString("strength")) ? "检测到和你同款的手机之前绑定过 " : "检测到这个网络下有 ";
        msg.setText(pin
                ? lead + n + " 台孩子设备，可能是你之前绑定的。\n\n输入你在孩子设备上设置的「家长密码」（解锁、放行时用的 4-8 位数字），确认后就能找回这些设备。"
                : lead + n + " 台孩子设备，可能是你之前绑定的。\n\n这些设备还没设置家长密码：请先在孩子设备上打开控屏博士，设置家长密码，再回来找回。");
        wrap.addView(msg);
        // Created even without a PIN so the click lambda can capture it, but added to the layout
        // only when a PIN is needed.
        final EditText pinInput = new EditText(activity);
        if (pin) {
            pinInput.setHint("家长密码");
            pinInput.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            // Caps input at 8 characters; the 4-character minimum is checked on click.
            pinInput.setFilters(new android.text.InputFilter[]{new android.text.InputFilter.LengthFilter(8)});
            wrap.addView(pinInput);
        }
        AlertDialog.Builder b = new AlertDialog.Builder(activity).setTitle("找回孩子设备").setView(wrap)
                .setNegativeButton("不是我的", (d, w) -> sp(activity).edit().putLong("reclaimSkipUntil", System.currentTimeMillis() + 3L * 24 * 3600 * 1000).apply());
        // The listener is null here; in the PIN case the show listener replaces it, so the dialog
        // stays open on short input or a failed request.
        if (pin) b.setPositiveButton("找回", null); else b.setPositiveButton("知道了", null);
        AlertDialog dlg = b.create();
        dlg.setOnShowListener(dd -> {
            if (!pin) return;
            // getButton returns the button only once the dialog is shown, which is why the handler
            // is attached in onShow.
            final Button ok = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
            ok.setOnClickListener(v -> {
                String pv = pinInput.getText().toString().trim();
                // Input such as "123" is rejected locally without a request.
                if (pv.length() < 4) { CoreKt.toast(activity, "家长密码是 4-8 位数字"); return; }
                // Disabled to block a second submit while the request runs; the error handler
                // enables it again.
                ok.setEnabled(false);
                CoreKt.bg(activity, () -> {
                    try {
                        return Api.INSTANCE.req("POST", "/api/family/reclaim", new JSONObject().put("ticket", ticket).put("pin", pv));
                    } catch (JSONException e) { throw new RuntimeException(e); }
                }, err -> {
                    ok.setEnabled(true);
                    String m = err.getMessage();
                    // Other errors leave the dialog open so the parent can retry.
                    CoreKt.toast(activity, m != null && !m.isEmpty() ? m : "找回失败，请稍后再试");
                    // 票据过期或尝试次数太多时不再停留在弹窗上
                    if (m != null && (m.contains("过期") || m.contains("太多"))) dlg.dismiss();
                    return Unit.INSTANCE;
                }, r -> {
                    // The dialog is closed before onDone runs.
                    dlg.dismiss();
                    CoreKt.toast(activity, "已找回 " + r.optInt("devices") + " 台孩子设备");
                    if (onDone != null) onDone.run();
                    return Unit.INSTANCE;
                });
            });
        });
        dlg.show();
    }

    /**
     * Returns at once when there is no family, so none of the notice setup runs before joining
     * one.
     */
    public static void onResume(Activity activity) {
        if (!Store.INSTANCE.getHasFamily()) return;
        ensureChannel(activity);
        schedule(activity);
        // POST_NOTIFICATIONS is a runtime permission only from API 33; notifyAsked limits the
        // system prompt to one request ever, even if it is denied.
        if (Build.VERSION.SDK_INT >= 33 && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                && !sp(activity).getBoolean("notifyAsked", false)) {
            // The flag is saved before requesting so that a quick second resume does not ask
            // again.
            sp(activity).edit().putBoolean("notifyAsked", true).apply();
            activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIFY);
        }
        // 回到前台时立即拉一次通知，并确保长轮询在运行
        android.content.Context app = activity.getApplicationContext();
        hookLifecycle(activity);
        // The one-off poll blocks, so it runs on its own thread; when it finishes it also makes
        // sure the long poll is running.
        new Thread(() -> pollNotices(app)).start();
        startLive(app);
    }

    private static void ensureChannel(Context c) {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns when the channel already exists, so calling this on every resume and delivery
        // adds little cost.
        if (nm == null || nm.getNotificationChannel(CHANNEL) != null) return;
        NotificationChannel ch = new NotificationChannel(CHANNEL, "控屏博士通知", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("控屏博士团队发给你的消息");
        nm.createNotificationChannel(ch);
    }

    public static void schedule(Context c) {
        JobScheduler js = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (js == null) return;
        // Jobs are persisted, so a matching pending id means the job is already scheduled and a
        // duplicate is avoided.
        for (JobInfo j : js.getAllPendingJobs()) { if (j.getId() == JOB_ID) return; }
        JobInfo.Builder b = new JobInfo.Builder(JOB_ID, new ComponentName(c, NoticeJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(15L * 60 * 1000).setPersisted(true);
        // Scheduling failures are ignored; the next resume tries again.
        try { js.schedule(b.build()); } catch (Exception ignored) {}
    }

    private static void hookLifecycle(Activity a) {
        if (lifecycleHooked) return;
        lifecycleHooked = true;
        // Seeds current with the calling Activity, because its own onResumed happened before the
        // callbacks existed.
        current = a;
        a.getApplication().registerActivityLifecycleCallbacks(new android.app.Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityResumed(Activity act) {
                current = act;
                // Each resume restarts the long poll if the thread has died.
                startLive(act.getApplicationContext());
                // 无前台 Activity 时攒着的附近发现，回前台立刻补一次弹窗
                showPendingNearby();
            }
            // Cleared only when the paused Activity is still current, so a late pause from an
            // older screen does not wipe a newer one.
            @Override public void onActivityPaused(Activity act) { if (current == act) current = null; }
            @Override public void onActivityCreated(Activity act, android.os.Bundle b) {}
            @Override public void onActivityStarted(Activity act) {}
            @Override public void onActivityStopped(Activity act) {}
            @Override public void onActivitySaveInstanceState(Activity act, android.os.Bundle outState) {}
            @Override public void onActivityDestroyed(Activity act) {}
        });
    }

    /** 常驻长轮询线程；已在运行时不重复启动。 */
    public static synchronized void startLive(android.content.Context c) {
        // This check under the class lock keeps at most one live thread.
        if (liveThread != null && liveThread.isAlive()) return;
        android.content.Context app = c.getApplicationContext();
        liveThread = new Thread(() -> {
            // Each failure doubles the delay, from 2s to 4s, 8s, 16s, then a cap of 30s; a
            // successful response resets it to 2s.
            long backoff = 2000;
            while (true) {
                try {
                    // 没有家庭或离线时不请求，每 30 秒再看一次
                    if (!Store.INSTANCE.getHasFamily() || Store.INSTANCE.getOffline()) { Thread.sleep(30000); continue; }
                    // 25 秒长轮询；fg=1 表示当前有 Activity 在前台
                    JSONObject r = Api.INSTANCE.reqT("GET", "/api/family/notices?wait=25" + (current != null ? "&fg=1" : ""), null, 35000);
                    backoff = 2000;
                    deliver(app, r.optJSONArray("notices"));
                    offerNearby(r.optJSONArray("nearby"));
                    if (r.has("unread")) updateBadge(r.optInt("unread"));
                } catch (InterruptedException ie) {
                    // An interrupt ends the thread; any other failure goes through the backoff
                    // below.
                    return;
                } catch (Throwable t) {
                    try { Thread.sleep(backoff); } catch (InterruptedException e) { return; }
                    backoff = Math.min(backoff * 2, 30000);
                }
            }
        }, "kpbs-live");
        // A daemon thread does not keep the process's JVM from exiting.
        liveThread.setDaemon(true);
        liveThread.start();
    }

    /** 未读数变化时更新徽章：主页在前台就直接刷新，否则记下等页面打开时显示。 */
    private static void updateBadge(int n) {
        // lastBadge starts at -1, so the first count is always applied, even 0.
        if (n == lastBadge) return;
        lastBadge = n;
        Activity a = current;
        // Only MainActivity can draw the dot directly. Callers are background threads, so the
        // update is posted to the UI thread.
        if (a instanceof MainActivity) a.runOnUiThread(() -> ((MainActivity) a).setFbUnread(n));
        else Form.navBadgeCount = n;
    }

    private static void offerNearby(JSONArray list) {
        if (list != null) {
            synchronized (pendingNearby) {
                for (int i = 0; i < list.length(); i++) {
                    JSONObject n = list.optJSONObject(i);
                    // Entries without a ticket are skipped because the ticket is the map key.
                    if (n == null || n.optString("ticket").isEmpty()) continue;
                    // Re-putting a known ticket replaces its data but keeps its insertion
                    // position, so dialogs keep first-seen order.
                    pendingNearby.put(n.optString("ticket"), n);
                    if (!pendingAt.containsKey(n.optString("ticket"))) pendingAt.put(n.optString("ticket"), System.currentTimeMillis());
                }
            }
        }
        // Runs even when the list is null, giving queued items another chance to be shown.
        showPendingNearby();
    }

    static void showPendingNearby() {
        Activity a = current;
        // With nothing in front, items stay queued until onActivityResumed calls this again.
        if (a == null) return;
        a.runOnUiThread(() -> {
            // Checked again on the UI thread, because current may have changed after the runnable
            // was posted.
            if (a.isFinishing() || current != a) return;
            ArrayList<JSONObject> list;
            synchronized (pendingNearby) {
                long now = System.currentTimeMillis();
                Iterator<Map.Entry<String, JSONObject>> it = pendingNearby.entrySet().iterator();
                while (it.hasNext()) {
                    String key = it.next().getKey();
                    Long at = pendingAt.get(key);
                    // 超过 10 分钟仍未处理的发现直接丢弃
                    if (at != null && now - at > 600000L) {
                        // Removing through the iterator avoids a ConcurrentModificationException
                        // during the loop.
                        it.remove();
                        pendingAt.remove(key);
                        nearbyShownOn.remove(key);
                    }
                }
                // The list is copied under the lock, so the dialogs are built outside it.
                list = new ArrayList<>(pendingNearby.values());
            }
            for (JSONObject n : list) {
                String ticket = n.optString("ticket");
                Activity shown = nearbyShownOn.get(ticket);
                // Skips tickets whose dialog sits on a live Activity; a finished or destroyed one
                // gets a fresh dialog.
                if (shown != null && !shown.isFinishing() && !shown.isDestroyed()) continue;
                String text = "同一个 Wi-Fi 下有一台孩子设备正在等待绑定：\n\n" + n.optString("model", "孩子设备")
                        + "\n孩子设备屏幕上的绑定码尾号：" + n.optString("codeTail")
                        + "\n\n要把它绑定到你的家庭吗？";
                try {
                    // Not cancelable, so the parent must choose; both buttons remove the ticket
                    // from the queue.
                    new AlertDialog.Builder(a).setTitle("发现孩子设备").setMessage(text).setCancelable(false)
                            .setPositiveButton("绑定", (d, w) -> {
                                forgetNearby(ticket);
                                claimNearby(a, ticket);
                            }).setNegativeButton("不是我的", (d, w) -> {
                                forgetNearby(ticket);
                                new Thread(() -> {
                                    try {
                                        // The dismiss report is sent from a separate thread, and
                                        // its failures are ignored.
                                        Api.INSTANCE.req("POST", "/api/family/nearby/dismiss", new JSONObject().put("ticket", ticket));
                                    } catch (Throwable ignored) {}
                                }).start();
                            }).show();
                    // Recorded only after show succeeds; if show throws, the ticket stays unmarked
                    // and is tried again later.
                    nearbyShownOn.put(ticket, a);
                } catch (Throwable ignored) {}
            }
        });
    }

    /**
     * nearbyShownOn sits outside the lock because this class touches it only from code that runs
     * on the UI thread.
     */
    private static void forgetNearby(String ticket) {
        synchronized (pendingNearby) {
            pendingNearby.remove(ticket);
            pendingAt.remove(ticket);
        }
        nearbyShownOn.remove(ticket);
    }

    private static void claimNearby(Activity activity, String ticket) {
        CoreKt.bg(activity, () -> {
            try {
                return Api.INSTANCE.req("POST", "/api/family/nearby/claim", new JSONObject().put("ticket", ticket));
            } catch (JSONException e) { throw new RuntimeException(e); }
        }, err -> {
            String m = err.getMessage();
            CoreKt.toast(activity, m == null || m.isEmpty() ? "绑定失败，请改用扫码绑定" : m);
            return Unit.INSTANCE;
        }, r -> {
            CoreKt.toast(activity, "已绑定「" + r.optString("name") + "」，孩子设备会自动完成设置");
            // Recreating the Activity reloads it so the newly bound device appears.
            if (!activity.isFinishing()) activity.recreate();
            return Unit.INSTANCE;
        });
    }

    private static void showInApp(JSONObject n) {
        Activity a = current;
        // Dropped when nothing is in front; deliver still posts the system notification.
        if (a == null || a.isFinishing()) return;
        a.runOnUiThread(() -> {
            if (a.isFinishing() || current != a) return;
            String title = n.optString("title", "控屏博士");
            AlertDialog.Builder b = new AlertDialog.Builder(a).setTitle(title.isEmpty() ? "控屏博士" : title)
                    .setMessage(n.optString("text")).setNegativeButton("知道了", null);
            if (n.optBoolean("feedback")) {
                b.setPositiveButton("查看详情", (d, w) -> a.startActivity(new Intent(a, FeedbackActivity.class)));
            }
            try { b.show(); } catch (Throwable ignored) {}
        });
    }

    /**
     * Makes a blocking request, so it must not run on the main thread; any request failure returns
     * silently.
     */
    public static void pollNotices(Context c) {
        if (!Store.INSTANCE.getHasFamily() || Store.INSTANCE.getOffline()) return;
        JSONObject r;
        try {
            r = Api.INSTANCE.req("GET", "/api/family/notices" + (current != null ? "?fg=1" : ""), null);
        } catch (Throwable t) {
            return;
        }
        deliver(c, r.optJSONArray("notices"));
        offerNearby(r.optJSONArray("nearby"));
        if (r.has("unread")) updateBadge(r.optInt("unread"));
        // Makes sure the long poll is running after a one-off poll.
        startLive(c);
    }

    /** 前台时非 quiz 类消息另弹窗显示；所有消息都发系统通知。 */
    private static void deliver(Context c, JSONArray list) {
        if (list == null || list.length() == 0) return;
        for (int i = 0; i < list.length(); i++) {
            JSONObject n = list.optJSONObject(i);
            // Notices of kind quiz get only a system notification; other kinds also get a dialog
            // while an Activity is in front.
            if (n != null && current != null && !"quiz".equals(n.optString("kind"))) showInApp(n);
        }
        ensureChannel(c);
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        for (int i = 0; i < list.length(); i++) {
            JSONObject n = list.optJSONObject(i);
            if (n == null) continue;
            Intent it = new Intent(c, n.optBoolean("feedback") ? FeedbackActivity.class : MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Using the notice id as the request code keeps each PendingIntent separate, so
            // FLAG_UPDATE_CURRENT does not retarget another notice.
            PendingIntent pi = PendingIntent.getActivity(c, n.optInt("id"), it, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            String title = n.optString("title", "控屏博士");
            String text = n.optString("text");
            Notification.Builder b = new Notification.Builder(c, CHANNEL);
            b.setSmallIcon(R.drawable.ic_tab_feedback)
                    .setContentTitle(title.isEmpty() ? "控屏博士" : title).setContentText(text)
                    .setStyle(new Notification.BigTextStyle().bigText(text))
                    .setAutoCancel(true).setContentIntent(pi)
                    .setPriority(Notification.PRIORITY_HIGH).setDefaults(Notification.DEFAULT_ALL);
            // The notification id is id%1000+9000, so id 1234 gives 9234, and ids that share the
            // last three digits replace each other. A SecurityException is ignored.
            try { nm.notify(n.optInt("id") % 1000 + 9000, b.build()); } catch (SecurityException ignored) {}
        }
    }

    public static void enterFamily(Activity activity, String familyId) {
        CoreKt.bg(activity, () -> {
            try {
                return Api.INSTANCE.req("POST", "/api/account/enter-family", new JSONObject().put("familyId", familyId));
            } catch (JSONException e) { throw new RuntimeException(e); }
        }, err -> {
            String m = err.getMessage();
            CoreKt.toast(activity, m == null || m.isEmpty() ? "进入失败，请稍后再试" : m);
            return Unit.INSTANCE;
        }, r -> {
            String token = r.optString("token");
            // The isNull check keeps a JSON null, which optString would turn into text, from being
            // stored as the token.
            if (!r.isNull("token") && token.length() > 0) Store.INSTANCE.setFamilyToken(token);
            CoreKt.toast(activity, "已进入家庭");
            activity.startActivity(new Intent(activity, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            activity.finish();
            return Unit.INSTANCE;
        });
    }
}
