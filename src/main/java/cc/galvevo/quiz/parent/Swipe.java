/*
 * Adds swipe-left-to-delete to a row. attach takes the parent of the given view, puts it in a new
 * FrameLayout at the same spot in its container, and places a red delete button under it on the
 * end side. One touch listener, set on both the target and that parent, drags the row horizontally
 * and then snaps it open or closed. The static opened field tracks the single row left open, so
 * the first touch on any other row closes it and swallows that gesture. Tapping the button asks
 * for confirmation and runs the Action, whose callback removes the row and a neighbouring 1px
 * divider.
 */
package cc.galvevo.quiz.parent;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/** 给列表项加左滑删除。
 *  attach() 把 target 的父视图 cell 原位换成一个 FrameLayout：底层是贴右的删除按钮，上层是 cell，可整体左滑。
 */
public final class Swipe {
    /** 删除动作；完成后调用 onDone 把该行移除。 */
    public interface Action { void run(Runnable onDone); }

    /**
     * Shared across all rows; open sets it and close clears it.
     */
    private static View opened;

    /**
     * Needs target to be inside a cell that is itself inside a container; otherwise it returns
     * without changing anything.
     */
    public static void attach(View target, final String title, final String msg, final Action onDelete) {
        if (!(target.getParent() instanceof ViewGroup)) return;
        final ViewGroup cell = (ViewGroup) target.getParent();
        if (!(cell.getParent() instanceof ViewGroup)) return;
        ViewGroup container = (ViewGroup) cell.getParent();

        final Context ctx = target.getContext();
        // An 84dp button width in pixels, also used as the swipe distance.
        final int btn = (int) (84 * ctx.getResources().getDisplayMetrics().density);
        final int touch = ViewConfiguration.get(ctx).getScaledTouchSlop();

        int idx = container.indexOfChild(cell);
        ViewGroup.LayoutParams cellLp = cell.getLayoutParams();
        // The cell must leave the container before it can be added to the FrameLayout, since a
        // view has only one parent.
        container.removeViewAt(idx);

        FrameLayout box = new FrameLayout(ctx);
        TextView del = new TextView(ctx);
        del.setText("删除");
        del.setTextColor(Color.WHITE);
        del.setTextSize(15);
        del.setGravity(Gravity.CENTER);
        del.setBackgroundColor(Theme.DANGER);
        box.addView(del, new FrameLayout.LayoutParams(btn, -1, Gravity.END));
        // Gives the cell an opaque background so the button stays hidden until the cell moves
        // aside.
        if (cell.getBackground() == null) cell.setBackgroundColor(Color.WHITE);
        box.addView(cell, new FrameLayout.LayoutParams(-1, -2));
        container.addView(box, idx, cellLp);
        // A row that leaves its window is forgotten, so a closed screen is neither kept alive nor
        // closed by the next screen's first touch.
        cell.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) {}
            @Override public void onViewDetachedFromWindow(View v) { if (opened == v) opened = null; }
        });

        del.setOnClickListener(new View.OnClickListener() { public void onClick(View x) {
            new android.app.AlertDialog.Builder(ctx).setTitle(title).setMessage(msg)
                    .setNegativeButton("取消", (d, w) -> close(cell))
                    .setPositiveButton("删除", (d, w) -> onDelete.run(() -> {
                        close(cell);
                        ViewGroup parent = (ViewGroup) box.getParent();
                        if (parent == null) return;
                        int at = parent.indexOfChild(box);
                        parent.removeView(box);
                        // 顺带删掉相邻的 1px 分隔线：优先前一个，自己是第一个时删紧随其后的那个
                        View div = at > 0 ? parent.getChildAt(at - 1) : (parent.getChildCount() > 0 ? parent.getChildAt(0) : null);
                        if (div != null && !(div instanceof ViewGroup) && div.getLayoutParams().height == 1) parent.removeView(div);
                    }))
                    .show();
        }});

        final View.OnTouchListener touchL = new View.OnTouchListener() {
            // Both views share this one instance, so the start point, drag flag and swallow flag
            // persist whichever view receives the event.
            float sx, sy, start; boolean drag, swallow;
            @Override public boolean onTouch(View v, MotionEvent e) {
                // After a touch closes another row, the rest of that gesture up to UP or CANCEL is
                // consumed, so it neither clicks nor drags.
                if (swallow) {
                    if (e.getActionMasked() == MotionEvent.ACTION_UP || e.getActionMasked() == MotionEvent.ACTION_CANCEL)
                        swallow = false;
                    return true;
                }
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        sx = e.getRawX(); sy = e.getRawY(); start = cell.getTranslationX(); drag = false;
                        if (opened != null && opened != cell) { close(opened); swallow = true; return true; }
                        // Returning false lets the view's normal press and click handling see the
                        // DOWN event.
                        return false;
                    case MotionEvent.ACTION_MOVE: {
                        float dx = e.getRawX() - sx, dy = e.getRawY() - sy;
                        // A drag starts only when horizontal movement passes the touch slop and is
                        // more than 1.5 times the vertical movement. Example: with a slop of 8, dx
                        // -20 and dy 10 starts one.
                        if (!drag && Math.abs(dx) > touch && Math.abs(dx) > Math.abs(dy) * 1.5f) {
                            drag = true;
                            v.setPressed(false); v.cancelLongPress();
                            // Stops a scrolling parent from taking over the gesture once the drag
                            // has started.
                            if (v.getParent() != null) v.getParent().requestDisallowInterceptTouchEvent(true);
                        }
                        if (drag) {
                            // Keeps the row between closed (0) and 1.2 button widths to the left,
                            // so a right swipe cannot move it past closed.
                            cell.setTranslationX(Math.max(-btn * 1.2f, Math.min(0, start + dx)));
                            return true;
                        }
                        return false;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (drag) {
                            drag = false;
                            // Snaps by halfway. Example: with a 252px button, -130 opens and -100
                            // closes.
                            if (cell.getTranslationX() < -btn / 2f) open(cell, btn);
                            else close(cell);
                            return true;
                        }
                        // A plain tap on an open row closes it and is consumed instead of
                        // clicking.
                        if (cell.getTranslationX() != 0 && e.getActionMasked() == MotionEvent.ACTION_UP) {
                            close(cell);
                            return true;
                        }
                        return false;
                }
                return false;
            }
        };
        target.setOnTouchListener(touchL);
        cell.setOnTouchListener(touchL);
        if (!cell.isClickable()) cell.setClickable(true);
    }

    private static void open(View cell, int w) {
        cell.animate().translationX(-w).setDuration(150).start();
        opened = cell;
    }

    /**
     * Clears opened only when it is this cell, so closing one row never forgets a different open
     * row.
     */
    static void close(View cell) {
        cell.animate().translationX(0).setDuration(150).start();
        if (opened == cell) opened = null;
    }
}
