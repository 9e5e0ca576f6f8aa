/*
 * Android screen where a parent logs in, registers, resets or changes a password and views the
 * account. Each render method swaps in a fresh Form through newForm, which also updates the field
 * f. Every request except logout goes through runBg, so failures become a toast. Login and
 * registration both end in onLoggedIn, which stores the account through Store, binds the current
 * family if there is one, and shows the dashboard. onCreate opens the dashboard when Store already
 * holds an account, and the login form otherwise.
 */
package cc.galvevo.quiz.parent;

import static cc.galvevo.quiz.parent.CoreKt.bg;
import static cc.galvevo.quiz.parent.CoreKt.toast;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountActivity extends Activity {
    /**
     * The form now on screen; every newForm call replaces it, so a callback that reads f later
     * writes into whatever form is current at that moment.
     */
    private Form f;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        if (Store.INSTANCE.getHasAccount()) renderAccount(); else renderLogin();
    }

    /**
     * Makes the new form's root the whole content view, so the previous screen and its fields are
     * dropped.
     */
    private Form newForm(String title) { f = new Form(this, true); setContentView(f.getRoot()); f.title(title); return f; }

    /**
     * Falls back to a fixed network-error text when the throwable is null or its message is null
     * or empty, so the toast is never blank.
     */
    private String errText(Throwable e) { String m = e == null ? null : e.getMessage(); return (m == null || m.length() == 0) ? "网络异常，请稍后再试" : m; }
    private Function1<Throwable, Unit> toastErr() { final AccountActivity ctx = this; return new Function1<Throwable, Unit>() { public Unit invoke(Throwable e) { toast(ctx, ctx.errText(e)); return Unit.INSTANCE; } }; }
    /**
     * Hands the work, the toast error handler and the success handler to bg; logout calls bg
     * directly because it needs its own failure handler.
     */
    private void runBg(Function0<JSONObject> work, Function1<JSONObject, Unit> onOk) { bg(this, work, toastErr(), onOk); }

    /**
     * Trimming means input of only spaces counts as empty in the checks before each request.
     */
    private static String txt(EditText e) { return e.getText().toString().trim(); }

    // —— 登录 ——
    private void renderLogin() {
        newForm("家长账号");
        f.hint("登录后，你的账号会和当前家庭绑定；换手机、换浏览器打开家长端，也能认出是你。");
        final EditText phone = f.field("手机号", "", true, false); f.view(phone, 12);
        final EditText pw = f.field("密码", "", false, true); f.view(pw, 10);
        f.view(f.btn("登录", true, new Function1<View, Unit>() { public Unit invoke(View v) {
            final String ph = txt(phone), p = txt(pw);
            // Stops before any request when either field is empty.
            if (ph.length() == 0 || p.length() == 0) { toast(AccountActivity.this, "请输入手机号和密码"); return Unit.INSTANCE; }
            // JSONObject.put can throw a checked JSONException, which Function0.invoke cannot
            // declare, so it is wrapped; runtime exceptions pass through unchanged, so errText
            // still sees their message.
            runBg(new Function0<JSONObject>() { public JSONObject invoke() { try { JSONObject b = new JSONObject(); b.put("phone", ph); b.put("password", p); return Api.INSTANCE.req("POST", "/api/account/login", b); } catch (Exception e) { throw (e instanceof RuntimeException) ? (RuntimeException) e : new RuntimeException(e.getMessage(), e); } } },
                new Function1<JSONObject, Unit>() { public Unit invoke(JSONObject r) { onLoggedIn(r, "登录成功"); return Unit.INSTANCE; } });
            return Unit.INSTANCE; } }), 18);
        f.view(f.btn("注册新账号", false, new Function1<View, Unit>() { public Unit invoke(View v) { renderRegister(); return Unit.INSTANCE; } }), 10);
        // The forgot-password flow is reached only from this cell.
        f.cell("忘记密码", "用注册邮箱收验证码重置", null, new Function0<Unit>() { public Unit invoke() { renderForgot(); return Unit.INSTANCE; } });
    }

    // —— 注册 ——
    private void renderRegister() {
        newForm("注册账号");
        f.hint("手机号就是账号名；邮箱用于忘记密码时找回（收不到邮件也可通过『反馈』找客服重置）。");
        final EditText phone = f.field("手机号", "", true, false); f.view(phone, 12);
        final EditText email = f.field("邮箱", "", false, false); f.view(email, 10);
        final EditText nick = f.field("昵称（选填，如：爸爸）", "", false, false); f.view(nick, 10);
        final EditText pw1 = f.field("设置密码（至少 8 位）", "", false, true); f.view(pw1, 10);
        final EditText pw2 = f.field("再输一次密码", "", false, true); f.view(pw2, 10);
        f.view(f.btn("注册并登录", true, new Function1<View, Unit>() { public Unit invoke(View v) {
            final String ph = txt(phone), em = txt(email), nn = txt(nick), p1 = txt(pw1), p2 = txt(pw2);
            // The nickname is optional and only phone, email and the first password are required;
            // an empty second password still fails the equality check below.
            if (ph.length() == 0 || em.length() == 0 || p1.length() == 0) { toast(AccountActivity.this, "手机号、邮箱、密码都要填"); return Unit.INSTANCE; }
            if (!p1.equals(p2)) { toast(AccountActivity.this, "两次输入的密码不一致"); return Unit.INSTANCE; }
            // Both password entries go in the body, next to email and nickname (which may be
            // empty).
            runBg(new Function0<JSONObject>() { public JSONObject invoke() { try { JSONObject b = new JSONObject(); b.put("phone", ph); b.put("password", p1); b.put("password2", p2); b.put("email", em); b.put("nickname", nn); return Api.INSTANCE.req("POST", "/api/account/register", b); } catch (Exception e) { throw (e instanceof RuntimeException) ? (RuntimeException) e : new RuntimeException(e.getMessage(), e); } } },
                new Function1<JSONObject, Unit>() { public Unit invoke(JSONObject r) { onLoggedIn(r, "注册成功"); return Unit.INSTANCE; } });
            return Unit.INSTANCE; } }), 18);
        f.cell("已有账号", "去登录", null, new Function0<Unit>() { public Unit invoke() { renderLogin(); return Unit.INSTANCE; } });
    }

    // —— 找回密码 ——
    private void renderForgot() {
        newForm("找回密码");
        f.hint("验证码会发到注册邮箱，10 分钟内有效。收不到邮件？在『反馈』里留言，客服核对后帮你重置。");
        final EditText email = f.field("注册邮箱", "", false, false); f.view(email, 12);
        final EditText code = f.field("邮箱验证码", "", true, false); f.view(code, 10);
        f.view(f.btn("获取验证码", false, new Function1<View, Unit>() { public Unit invoke(View v) {
            // Requesting a code needs only the email; the code field is read later, by the reset
            // button.
            final String em = txt(email); if (em.length() == 0) { toast(AccountActivity.this, "先填注册邮箱"); return Unit.INSTANCE; }
            runBg(new Function0<JSONObject>() { public JSONObject invoke() { try { JSONObject b = new JSONObject(); b.put("email", em); b.put("purpose", "reset"); return Api.INSTANCE.req("POST", "/api/account/email-code", b); } catch (Exception e) { throw (e instanceof RuntimeException) ? (RuntimeException) e : new RuntimeException(e.getMessage(), e); } } },
                new Function1<JSONObject, Unit>() { public Unit invoke(JSONObject j) { toast(AccountActivity.this, j.optBoolean("sent") ? "验证码已发送，请查收邮箱" : "暂未发出（邮件服务未开通），请通过『反馈』找客服重置"); return Unit.INSTANCE; } });
            return Unit.INSTANCE; } }), 12);
        final EditText pw = f.field("新密码（至少 8 位）", "", false, true); f.view(pw, 10);
        f.view(f.btn("重置密码", true, new Function1<View, Unit>() { public Unit invoke(View v) {
            final String em = txt(email), cd = txt(code), p = txt(pw);
            // All three fields are required; a successful reset sends the user back to the login
            // form rather than signing them in.
            if (em.length() == 0 || cd.length() == 0 || p.length() == 0) { toast(AccountActivity.this, "邮箱、验证码、新密码都要填"); return Unit.INSTANCE; }
            runBg(new Function0<JSONObject>() { public JSONObject invoke() { try { JSONObject b = new JSONObject(); b.put("email", em); b.put("code", cd); b.put("password", p); return Api.INSTANCE.req("POST", "/api/account/password/reset", b); } catch (Exception e) { throw (e instanceof RuntimeException) ? (RuntimeException) e : new RuntimeException(e.getMessage(), e); } } },
                new Function1<JSONObject, Unit>() { public Unit invoke(JSONObject j) { toast(AccountActivity.this, "密码已重置，请重新登录"); renderLogin(); return Unit.INSTANCE; } });
            return Unit.INSTANCE; } }), 18);
    }

    // —— 登录/注册成功：落盘 + 绑定当前家庭 ——
    private void onLoggedIn(JSONObject r, String msg) {
        // optString gives an empty string for a missing key, and a missing account object leaves
        // phone and nickname empty.
        String token = r.optString("token");
        JSONObject acc = r.optJSONObject("account");
        String phone = acc == null ? "" : acc.optString("phone");
        String nick = acc == null ? "" : acc.optString("nickname");
        // The account is saved before bindFamily starts, and the bind request itself sends an
        // empty body.
        Store.INSTANCE.saveAccount(token, phone, nick);
        toast(this, msg);
        // Binding after login is silent (verbose false) and happens only when a family exists.
        if (Store.INSTANCE.getHasFamily()) bindFamily(false);
        // The dashboard is drawn now and drawn again when a bind succeeds, so the screen can
        // render twice.
        renderAccount();
    }

    /**
     * With verbose true a toast names the role, owner or member; both cases redraw the dashboard
     * once the bind succeeds.
     */
    private void bindFamily(final boolean verbose) {
        runBg(new Function0<JSONObject>() { public JSONObject invoke() { return Api.INSTANCE.req("POST", "/api/account/bind-family", new JSONObject()); } },
            new Function1<JSONObject, Unit>() { public Unit invoke(JSONObject j) { if (verbose) { String role = "owner".equals(j.optString("role")) ? "管理员" : "成员"; toast(AccountActivity.this, "当前家庭已绑定到你的账号（" + role + "）"); } renderAccount(); return Unit.INSTANCE; } });
    }

    // —— 账号 Dashboard ——
    private void renderAccount() {
        // Kept in a local so the late /me reply writes into this dashboard form, not into whatever
        // form f holds by then.
        final Form form = newForm("我的账号");
        String phone = Store.INSTANCE.getAccountPhone(), nick = Store.INSTANCE.getAccountNickname();
        f.hint("已登录" + (nick.length() > 0 ? " · " + nick : ""));
        f.cell("手机号", phone, null, null);
        // With no family the cell gets a null action, so there is nothing to bind.
        f.cell("绑定当前家庭", Store.INSTANCE.getHasFamily() ? "把这个家庭归到你的账号名下" : "还没有家庭（先在首页创建/加入家庭）", null, Store.INSTANCE.getHasFamily() ? new Function0<Unit>() { public Unit invoke() { bindFamily(true); return Unit.INSTANCE; } } : null);
        f.cell("修改密码", "用当前密码验证后设置新密码", null, new Function0<Unit>() { public Unit invoke() { renderChangePassword(); return Unit.INSTANCE; } });
        f.view(f.dangerBtn("退出登录", new Function1<View, Unit>() { public Unit invoke(View v) {
            // Both the failure and the success handlers clear the stored account and show the
            // login form, so logout finishes locally even when the request fails.
            bg(AccountActivity.this, new Function0<JSONObject>() { public JSONObject invoke() { return Api.INSTANCE.req("POST", "/api/account/logout", new JSONObject()); } },
                new Function1<Throwable, Unit>() { public Unit invoke(Throwable e) { Store.INSTANCE.clearAccount(); renderLogin(); return Unit.INSTANCE; } },
                new Function1<JSONObject, Unit>() { public Unit invoke(JSONObject j) { Store.INSTANCE.clearAccount(); renderLogin(); return Unit.INSTANCE; } });
            return Unit.INSTANCE; } }), 18);
        // The dashboard appears at once from stored values, and this request then adds the family
        // list and fresh profile data.
        runBg(new Function0<JSONObject>() { public JSONObject invoke() { return Api.INSTANCE.req("GET", "/api/account/me", null); } },
            new Function1<JSONObject, Unit>() { public Unit invoke(JSONObject me) {
                JSONObject acc = me.optJSONObject("account");
                JSONArray fams = me.optJSONArray("families");
                // A missing families array counts as zero, so the loop below does nothing.
                int n = fams == null ? 0 : fams.length();
                // Keeps the stored token and refreshes only phone and nickname.
                if (acc != null) Store.INSTANCE.saveAccount(Store.INSTANCE.getAccountToken(), acc.optString("phone"), acc.optString("nickname"));
                // The email note shows only when the account object exists and emailVerified is
                // false or missing; for example, two families with an unverified email give the
                // count followed by the note.
                form.hint("账号已绑定 " + n + " 个家庭" + ((acc != null && !acc.optBoolean("emailVerified")) ? "；邮箱未验证（找回密码成功一次即自动验证）" : ""));
                // Null entries are skipped but still use up an index, so with a null second entry
                // the cells read family 1 and family 3.
                for (int i = 0; i < n; i++) { final JSONObject fm = fams.optJSONObject(i); if (fm == null) continue; final String fid = fm.optString("id");
                    // fid is captured for each iteration, so each cell opens its own family.
                    form.cell("进入家庭 " + (i + 1), fm.optInt("devices") + " 台孩子设备 · " + ("owner".equals(fm.optString("role")) ? "管理员" : "成员"), null, new Function0<Unit>() { public Unit invoke() { Ext.enterFamily(AccountActivity.this, fid); return Unit.INSTANCE; } }); }
                return Unit.INSTANCE; } });
    }

    // —— 修改密码 ——
    private void renderChangePassword() {
        newForm("修改密码");
        final EditText oldP = f.field("当前密码", "", false, true); f.view(oldP, 12);
        final EditText newP = f.field("新密码（至少 8 位）", "", false, true); f.view(newP, 10);
        f.view(f.btn("确认修改", true, new Function1<View, Unit>() { public Unit invoke(View v) {
            final String o = txt(oldP), n = txt(newP);
            // Both fields are required; success shows a toast and returns to the dashboard.
            if (o.length() == 0 || n.length() == 0) { toast(AccountActivity.this, "请填写当前密码和新密码"); return Unit.INSTANCE; }
            runBg(new Function0<JSONObject>() { public JSONObject invoke() { try { JSONObject b = new JSONObject(); b.put("oldPassword", o); b.put("newPassword", n); return Api.INSTANCE.req("POST", "/api/account/password/change", b); } catch (Exception e) { throw (e instanceof RuntimeException) ? (RuntimeException) e : new RuntimeException(e.getMessage(), e); } } },
                new Function1<JSONObject, Unit>() { public Unit invoke(JSONObject j) { toast(AccountActivity.this, "密码已修改"); renderAccount(); return Unit.INSTANCE; } });
            return Unit.INSTANCE; } }), 18);
    }
}
