/*
 * Builds the daily allowed-time block of the parent settings form and keeps it in step with the
 * JSON config. Times are minutes from midnight, held as [start, end) pairs in an in-memory list of
 * at most four. The constructor loads that list from allowSlots, or from the single-range
 * allowFrom/allowTo pair when allowSlots is absent. Every change goes through the same path:
 * preset chips, the edit dialog from pick, delete and add all change the list and then call
 * commit. commit sorts the list, writes both JSON forms, rebuilds the views with render and runs
 * the save callback.
 */
package cc.galvevo.quiz.parent;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** 每日可用时段的设置块（最多 4 段），写回 allowSlots 及供旧孩子端使用的 allowFrom/allowTo。 */
final class SlotsUi {
    /**
     * Caps the slot count on load, in the dialog and for showing the add button.
     */
    private static final int MAX = 4;
    // 常用预设：名称 + 各段「HH:mm-HH:mm」；「全天不限」不含任何段
    private static final String[][] PRESETS = {
            {"全天不限"},
            {"放学后", "16:00-21:00"},
            {"早晚两段", "07:00-08:00", "18:00-21:00"},
            {"午后 + 晚上", "14:00-17:00", "19:00-21:00"},
            {"周末作息", "09:00-11:30", "14:00-17:00", "19:00-21:00"},
    };

    private final Activity act;
    private final Form f;
    private final JSONObject cfg;
    private final Runnable save;
    /**
     * An end smaller than the start means the range runs past midnight, e.g. {1260, 420} is 21:00
     * to 07:00; equal ends are never kept.
     */
    private final List<int[]> slots = new ArrayList<>(); // [startMin, endMin)
    private LinearLayout box; // 预设、时段列表、添加按钮与说明的容器

    /**
     * Loading keeps stored entries in their stored order and adds no sort. Entries with fewer than
     * two numbers, or with start equal to end, are skipped. Loading stops once MAX entries are
     * kept.
     */
    private SlotsUi(Activity act, Form f, JSONObject cfg, Runnable save) {
        this.act = act;
        this.f = f;
        this.cfg = cfg;
        this.save = save;
        JSONArray sa = cfg.optJSONArray("allowSlots");
        if (sa != null) {
            for (int i = 0; i < sa.length() && slots.size() < MAX; i++) {
                JSONArray pr = sa.optJSONArray(i);
                if (pr == null || pr.length() < 2 || pr.optInt(0) == pr.optInt(1)) continue;
                slots.add(new int[]{pr.optInt(0), pr.optInt(1)});
            }
        } else {
            // 旧字段：起止相同表示不限时段
            int s = cfg.optInt("allowFrom", 0), e = cfg.optInt("allowTo", 0);
            // Equal legacy values, including the default 0/0, leave the list empty, which is shown
            // as unrestricted.
            if (s != e) slots.add(new int[]{s, e});
        }
    }

    /** 在表单中加入时段设置块。 */
    static void add(Activity act, Form f, JSONObject cfg, Runnable save) {
        // box must be assigned before render runs, because render starts by clearing it.
        SlotsUi ui = new SlotsUi(act, f, cfg, save);
        LinearLayout col = new LinearLayout(act);
        col.setOrientation(LinearLayout.VERTICAL);
        int gap = f.dp(4);
        col.setPadding(0, gap, 0, gap);
        col.addView(f.tv("限定每日可用时段", 15, Theme.TEXT, true));
        TextView tip = f.tv("时段外强制锁屏，家长密码可临时放行。可选常用时段，也可以自己加（最多 4 段）。", 12.5f, Theme.MUTED, false);
        LinearLayout.LayoutParams tipLp = new LinearLayout.LayoutParams(-1, -2);
        tipLp.topMargin = f.dp(2);
        col.addView(tip, tipLp);
        ui.box = new LinearLayout(act);
        ui.box.setOrientation(LinearLayout.VERTICAL);
        col.addView(ui.box, new LinearLayout.LayoutParams(-1, -2));
        f.view(col, 12);
        ui.render();
    }

    /**
     * Splits minutes into hours and minutes, e.g. 1140 gives "19:00" and 450 gives "07:30".
     */
    private static String hm(int min) {
        return String.format(Locale.CHINA, "%02d:%02d", min / 60, min % 60);
    }

    /**
     * Expects "H:M" with both parts numeric, e.g. "16:00" gives 960.
     */
    private static int parse(String s) {
        String[] p = s.split(":");
        return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
    }

    // 当前时段是否正好是某预设（段数与各段起止都一致）
    private boolean matches(String[] pre) {
        int segs = pre.length - 1;
        if (segs != slots.size()) return false;
        for (int p = 1; p < pre.length; p++) {
            String[] rng = pre[p].split("-");
            int[] s = slots.get(p - 1); // 预设第 p 段 ↔ 时段第 p-1 段
            if (s[0] != parse(rng[0]) || s[1] != parse(rng[1])) return false;
        }
        return true;
    }

    /**
     * Rebuilds the whole block from slots on every call. Click handlers capture indexes and arrays
     * from this pass, and each change re-renders, so those captures never outlive the list they
     * came from.
     */
    private void render() {
        box.removeAllViews();
        // —— 预设胶囊（横向，与当前时段一致的预设高亮）——
        HorizontalScrollView sv = new HorizontalScrollView(act);
        sv.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(act);
        row.setOrientation(LinearLayout.HORIZONTAL);
        for (final String[] pre : PRESETS) {
            boolean cur = matches(pre);
            final TextView chip = f.tv(pre[0], 13, cur ? Color.WHITE : Theme.TEXT, cur);
            chip.setGravity(Gravity.CENTER);
            chip.setPadding(f.dp(12), f.dp(7), f.dp(12), f.dp(7));
            chip.setBackground(f.rounded(cur ? Theme.PRIMARY : Color.WHITE, 16, 1, cur ? Theme.PRIMARY : Theme.BORDER));
            // A preset replaces every current slot rather than merging with them.
            chip.setOnClickListener(new View.OnClickListener() { public void onClick(View x) {
                slots.clear();
                for (int p = 1; p < pre.length; p++) {
                    String[] rng = pre[p].split("-");
                    slots.add(new int[]{parse(rng[0]), parse(rng[1])});
                }
                commit();
            }});
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-2, -2);
            cp.setMarginEnd(f.dp(8));
            row.addView(chip, cp);
        }
        sv.addView(row);
        LinearLayout.LayoutParams svLp = new LinearLayout.LayoutParams(-1, -2);
        svLp.topMargin = f.dp(10);
        box.addView(sv, svLp);

        // 没有任何时段时说明当前为全天不限
        if (slots.isEmpty()) {
            TextView hint = f.tv("当前：全天不限（只受每日时长限制）", 13, Theme.MUTED, false);
            LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(-1, -2);
            hp.topMargin = f.dp(10);
            box.addView(hint, hp);
        }

        // —— 已设时段列表（卡片，序号 + 时间 + 修改 + 删除）——
        for (int i = 0; i < slots.size(); i++) {
            final int idx = i;
            final int[] s = slots.get(i);
            LinearLayout card = new LinearLayout(act);
            card.setOrientation(LinearLayout.HORIZONTAL);
            card.setGravity(Gravity.CENTER_VERTICAL);
            card.setPadding(f.dp(12), f.dp(10), f.dp(8), f.dp(10));
            card.setBackground(f.rounded(Theme.PRIMARY_BG, 12, 1, Theme.PRIMARY_BORDER));
            String txt = "时段 " + (i + 1) + "    " + hm(s[0]) + " ～ " + hm(s[1])
                    + (s[0] > s[1] ? "（次日）" : "");
            card.addView(f.tv(txt, 14.5f, Theme.TEXT, true), new LinearLayout.LayoutParams(0, -2, 1));
            TextView edit = f.tv("修改", 13.5f, Theme.PRIMARY, true);
            edit.setPadding(f.dp(10), f.dp(6), f.dp(10), f.dp(6));
            edit.setOnClickListener(new View.OnClickListener() { public void onClick(View x) { pick(idx, s[0], s[1]); }});
            card.addView(edit);
            TextView del = f.tv("删除", 13.5f, Theme.DANGER, true);
            del.setPadding(f.dp(10), f.dp(6), f.dp(6), f.dp(6));
            del.setOnClickListener(new View.OnClickListener() { public void onClick(View x) {
                slots.remove(idx); commit();
            }});
            card.addView(del);
            card.setOnClickListener(new View.OnClickListener() { public void onClick(View x) { pick(idx, s[0], s[1]); }});
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, -2);
            cp.topMargin = f.dp(8);
            box.addView(card, cp);
        }
        // —— 添加时段（白卡 + 加号）——
        if (slots.size() < MAX) {
            TextView add = f.tv("＋ 添加时段", 14, Theme.PRIMARY, true);
            add.setGravity(Gravity.CENTER);
            add.setPadding(0, f.dp(10), 0, f.dp(10));
            add.setBackground(f.rounded(Color.WHITE, 12, 1, Theme.PRIMARY_BORDER));
            add.setOnClickListener(new View.OnClickListener() { public void onClick(View x) {
                // Proposes the range that follows the last slot. It starts at 19:00 when the list
                // is empty; otherwise it starts one hour after the last slot's end, capped at
                // 23:00, and ends one hour later, capped at 23:59. Example: a last end of 1260
                // gives 1320 to 1380, i.e. 22:00 to 23:00.
                int st = slots.isEmpty() ? 19 * 60 : Math.min(23 * 60, slots.get(slots.size() - 1)[1] + 60);
                pick(-1, st, Math.min(24 * 60 - 1, st + 60));
            }});
            LinearLayout.LayoutParams addLp = new LinearLayout.LayoutParams(-1, -2);
            addLp.topMargin = f.dp(8);
            box.addView(add, addLp);
        }
        TextView hint = f.tv("孩子端 2.2.2 及以上按多段执行；更早的孩子端只认一段，会按「最早开始～最晚结束」执行。",
                11.5f, Theme.FAINT, false);
        LinearLayout.LayoutParams hLp = new LinearLayout.LayoutParams(-1, -2);
        hLp.topMargin = f.dp(8);
        box.addView(hint, hLp);
    }

    // 起/止各一组时 + 分滚轮（分钟步进 5）；idx < 0 表示新增
    private void pick(final int idx, int startMin, int endMin) {
        LinearLayout wrap = new LinearLayout(act);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setPadding(f.dp(20), f.dp(8), f.dp(20), 0);
        final NumberPicker[] np = new NumberPicker[4]; // 起时0 起分1 止时2 止分3
        final String[] lab = {"开始", "结束"};
        final int[] def = {startMin, endMin};
        for (int r = 0; r < 2; r++) {
            LinearLayout line = new LinearLayout(act);
            line.setOrientation(LinearLayout.HORIZONTAL);
            line.setGravity(Gravity.CENTER_VERTICAL);
            TextView lt = f.tv(lab[r], 16, Theme.TEXT, true);
            line.addView(lt, new LinearLayout.LayoutParams(f.dp(56), -2));
            NumberPicker h = new NumberPicker(act);
            h.setMinValue(0); h.setMaxValue(23);
            h.setFormatter(new NumberPicker.Formatter() { public String format(int v) { return String.format(Locale.CHINA, "%02d", v); }});
            h.setValue(def[r] / 60);
            NumberPicker m = new NumberPicker(act);
            final String[] ml = new String[12];
            for (int i = 0; i < 12; i++) ml[i] = String.format(Locale.CHINA, "%02d", i * 5);
            m.setMinValue(0); m.setMaxValue(11); m.setDisplayedValues(ml);
            // Rounds the starting minute to the nearest 5-minute step and caps it at 55 without
            // changing the hour. Example: 23:59 gives 59/5 = 11.8, which rounds to 12, which is
            // capped to 11, so the picker shows 23:55.
            m.setValue(Math.min(11, Math.round((def[r] % 60) / 5f)));
            line.addView(h);
            line.addView(f.tv(" : ", 18, Theme.TEXT, true));
            line.addView(m);
            np[r * 2] = h; np[r * 2 + 1] = m;
            wrap.addView(line);
        }
        wrap.addView(f.tv("结束早于开始 = 到第二天（例如 21:00 ～ 07:00）", 12, Theme.MUTED, false));
        new android.app.AlertDialog.Builder(act)
                .setTitle(idx >= 0 ? "修改时段" : "添加时段").setView(wrap)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        int start = np[0].getValue() * 60 + np[1].getValue() * 5;
                        int end = np[2].getValue() * 60 + np[3].getValue() * 5;
                        // The edit dialog still closes, because the positive button dismisses it.
                        // The entered range is dropped, and only a message is shown.
                        if (end == start) {
                            new android.app.AlertDialog.Builder(act).setMessage("开始和结束不能是同一时间")
                                    .setPositiveButton("好", null).show();
                            return;
                        }
                        // A valid index replaces that slot; any other index appends, but only
                        // while there is room.
                        if (idx >= 0 && idx < slots.size()) slots.set(idx, new int[]{start, end});
                        else if (slots.size() < MAX) slots.add(new int[]{start, end});
                        commit();
                    }
                }).show();
    }

    // 按开始时间排序后写回：allowSlots 为全部时段；allowFrom/allowTo 供只认一段的旧孩子端使用。
    private void commit() {
        // Subtracting starts cannot overflow because they lie between 0 and 1439. Sorting keeps
        // presets matchable and gives a stable display order.
        Collections.sort(slots, (a, b) -> a[0] - b[0]);
        // JSONObject.put declares a checked JSONException, which is rethrown unchecked here.
        try {
            JSONArray sa = new JSONArray();
            for (int[] s : slots) sa.put(new JSONArray().put(s[0]).put(s[1]));
            cfg.put("allowSlots", sa);
            if (slots.isEmpty()) {
                cfg.put("allowFrom", 0).put("allowTo", 0);
            } else if (slots.size() == 1) {
                cfg.put("allowFrom", slots.get(0)[0]).put("allowTo", slots.get(0)[1]);
            } else {
                // 多段：取最早开始～最晚结束；任一段跨零点（start > end）时写 0/0，即全天不限。
                int minS = 24 * 60 - 1, maxE = 0; boolean crosses = false;
                for (int[] s : slots) {
                    if (s[0] > s[1]) crosses = true;
                    minS = Math.min(minS, s[0]);
                    maxE = Math.max(maxE, s[1]);
                }
                cfg.put("allowFrom", crosses ? 0 : minS).put("allowTo", crosses ? 0 : maxE);
            }
        } catch (Exception e) { throw new RuntimeException(e); }
        // Re-renders first so the list and highlight reflect the new state, then runs the caller's
        // save callback.
        render();
        save.run();
    }
}
