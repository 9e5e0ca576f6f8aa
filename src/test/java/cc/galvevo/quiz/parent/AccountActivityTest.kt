package cc.galvevo.quiz.parent

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AccountActivityTest {
    private val phone = "139" + System.nanoTime() % 100000000

    private fun open() = Robolectric.buildActivity(AccountActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), AccountActivity::class.java)).setup().get()

    private fun type(a: Activity, vararg f: Pair<String, String>) =
        f.forEach { (h, t) -> Stubs.views(a.window.decorView).filterIsInstance<EditText>().first { it.isShown && it.hint.toString() == h }.setText(t) }

    private fun register(phone: String, pw: String) = Stubs.http("POST", "/api/account/register", JSONObject()
        .put("phone", phone).put("email", "$phone@x.test").put("password", pw).put("password2", pw)).getString("token")

    @Test
    fun registerRefusesBadFormsThenListsTheFamilyAndEntersIt() {
        val first = Stubs.newFamily()
        val a = open()
        Stubs.tap(a.window.decorView, "注册新账号")
        type(a, "手机号" to phone, "邮箱" to "$phone@x.test", "设置密码（至少 8 位）" to "password1", "再输一次密码" to "password2")
        Stubs.tap(a.window.decorView, "注册并登录")
        // shown at once, with no call in flight: refused before sending
        assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast())
        type(a, "再输一次密码" to "password1", "邮箱" to "")
        Stubs.tap(a.window.decorView, "注册并登录")
        assertEquals("手机号、邮箱、密码都要填", ShadowToast.getTextOfLatestToast())
        type(a, "邮箱" to "$phone@x.test")
        Stubs.tap(a.window.decorView, "注册并登录")
        Stubs.waitFor("the family bound and listed") { "0 台孩子设备 · 管理员" in Stubs.texts(a) }
        assertEquals(phone, Store.accountPhone)

        Store.familyToken = Stubs.http("POST", "/api/family/create", JSONObject()).getString("token")
        val other = Store.familyToken
        Stubs.tap(a.window.decorView, "进入家庭 1")
        Stubs.waitFor("MainActivity started") { a.isFinishing }
        val started = shadowOf(a).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK,
            started.flags and (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        assertNotEquals(other, Store.familyToken)
        fun code(t: String) = Stubs.http("GET", "/api/family/share", bearer = t).getString("code")
        assertEquals(code(first), code(Store.familyToken))
    }

    @Test
    fun loginForgotPasswordAndMemberBinding() {
        Stubs.newFamily()
        // another account owns this family already
        Store.saveAccount(register(phone + "0", "password0"), "", "")
        Api.req("POST", "/api/account/bind-family")
        Store.clearAccount()
        register(phone, "password1")
        val a = open()
        type(a, "手机号" to phone, "密码" to "password2")
        Stubs.tap(a.window.decorView, "登录")
        Stubs.toast("手机号或密码不对")

        Stubs.tap(a.window.decorView, "忘记密码")
        type(a, "注册邮箱" to "$phone@x.test")
        Stubs.tap(a.window.decorView, "获取验证码")
        Stubs.toast("验证码已发送，请查收邮箱")
        val code = Stubs.line(Regex("mail to $phone@x\\.test: code (\\d{6})")).groupValues[1]
        type(a, "邮箱验证码" to code, "新密码（至少 8 位）" to "password2")
        Stubs.tap(a.window.decorView, "重置密码")
        Stubs.toast("密码已重置，请重新登录")

        type(a, "手机号" to phone, "密码" to "password2")
        Stubs.tap(a.window.decorView, "登录")
        Stubs.waitFor("the family listed") { "0 台孩子设备 · 成员" in Stubs.texts(a) }
        Stubs.tap(a.window.decorView, "绑定当前家庭")
        Stubs.toast("当前家庭已绑定到你的账号（成员）")
    }

    @Test
    fun changePasswordThenLogoutClearsTheAccountEvenWhenTheCallFails() {
        Stubs.newFamily()
        Store.saveAccount(register(phone, "password1"), phone, "")
        val a = open()
        Stubs.tap(a.window.decorView, "修改密码")
        type(a, "当前密码" to "password1", "新密码（至少 8 位）" to "password2")
        Stubs.tap(a.window.decorView, "确认修改")
        Stubs.toast("密码已修改")
        Stubs.http("POST", "/api/account/login", JSONObject().put("phone", phone).put("password", "password2"))

        val token = Store.accountToken
        Stubs.tap(a.window.decorView, "退出登录")
        Stubs.waitFor("the login form") { Stubs.find(a.window.decorView, "注册新账号") != null }
        assertFalse(Store.hasAccount)
        // the server has forgotten this token: the logout call fails
        Store.saveAccount(token, phone, "")
        val b = open()
        Stubs.tap(b.window.decorView, "退出登录")
        Stubs.waitFor("the login form") { Stubs.find(b.window.decorView, "注册新账号") != null }
        assertFalse(Store.hasAccount)
    }
}
