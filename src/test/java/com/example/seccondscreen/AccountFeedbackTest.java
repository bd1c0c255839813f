/*
 * Drives the login/register, profile-edit and feedback activities through their views under
 * Robolectric. Each result is checked either in the UI (banner, toasts, button states) or in
 * UserStore, and some also through a direct form POST to the auth endpoint. Before each test,
 * server() is called, UserStore is cleared and a new username is picked, so accounts made by
 * earlier tests cannot collide or count as logged in. Results appear some time after a click, so
 * the tests click and then poll with await until a view or store value changes. register is the
 * shared step that leaves a logged-in user for the profile and feedback flows.
 */
package com.example.seccondscreen;

import static com.example.seccondscreen.TestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Login/register, profile and feedback screens against the stand-in web API. */
@RunWith(RobolectricTestRunner.class)
public class AccountFeedbackTest {
    /**
     * Static because JUnit builds a new instance per test, so only a static counter keeps climbing
     * from one test to the next.
     */
    private static int n;
    private String name;

    @Before
    public void setUp() throws Exception {
        server();
        // Clearing here means a login left by an earlier test cannot make
        // await(UserStore::isLoggedIn) pass before this test's own login.
        UserStore.clear(RuntimeEnvironment.getApplication());
        // Counter plus the low four digits of nanoTime: the third test at a nanoTime ending in
        // 4821 is named user34821. The counter keeps names apart within a run and the time suffix
        // varies them between runs.
        name = "user" + (++n) + System.nanoTime() % 10000;
    }

    /**
     * Each child of formContainer is one input row holding an inputField, and index picks the row
     * by position. In register mode rows 0, 1 and 2 are name, email and password; in login mode
     * row 0 is the account and row 1 the password.
     */
    private static void fill(LoginActivity a, int index, String text) {
        LinearLayout form = a.findViewById(R.id.formContainer);
        ((EditText) form.getChildAt(index).findViewById(R.id.inputField)).setText(text);
    }

    /**
     * Opens LoginActivity, switches to the register segment, fills the three rows, submits and
     * waits for a login. The activity is returned so callers can check that it finished.
     */
    private LoginActivity register(String pw) throws Exception {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        a.findViewById(R.id.segRegister).performClick();
        fill(a, 0, name); fill(a, 1, name + "@mail.test"); fill(a, 2, pw);
        a.findViewById(R.id.submitBtn).performClick();
        await(UserStore::isLoggedIn);
        return a;
    }

    /**
     * Covers both auth paths in order. A registration ends the activity. A wrong password leaves
     * the user logged out with the error in the banner. A retry on the same screen then succeeds
     * and fills in the email from the account.
     */
    @Test
    public void registerThenLoginAndAWrongPasswordShowsInTheBanner() throws Exception {
        LoginActivity r = register("secret1");
        assertEquals(name, UserStore.username);
        assertTrue(r.isFinishing());
        // Logging out locally lets the second LoginActivity start on the login form, so the later
        // isLoggedIn wait can only pass through this login.
        UserStore.clear(r);

        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        fill(a, 0, name); fill(a, 1, "wrong-pass");
        // The password shows, then hides again.
        LinearLayout form = a.findViewById(R.id.formContainer);
        // Row 1's inputAction is the eye toggle. Two clicks must bring it back to its start, so
        // both its label and the masked input variation are checked.
        TextView eye = form.getChildAt(1).findViewById(R.id.inputAction);
        EditText pass = form.getChildAt(1).findViewById(R.id.inputField);
        eye.performClick();
        eye.performClick();
        assertEquals("显示", eye.getText().toString());
        // Masking with TYPE_MASK_VARIATION keeps only the variation bits, so the check holds
        // whatever input class bits the field also carries.
        assertEquals(android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD, pass.getInputType() & android.text.InputType.TYPE_MASK_VARIATION);
        a.findViewById(R.id.submitBtn).performClick();
        TextView banner = a.findViewById(R.id.bannerText);
        // The banner starts empty, so any text at all marks that the login reply has arrived.
        await(() -> banner.getText().length() > 0);
        assertEquals("账号或密码错误", banner.getText().toString());
        assertFalse(UserStore.isLoggedIn());

        // Same activity with the corrected password: the banner error must not block a second
        // submit.
        fill(a, 1, "secret1");
        a.findViewById(R.id.submitBtn).performClick();
        await(UserStore::isLoggedIn);
        assertEquals(name + "@mail.test", UserStore.email);
    }

    /**
     * Runs the profile steps in order on one account, each waiting on the one before: email
     * validation, a refused rename, a saved edit, an avatar upload, a password change and logout.
     */
    @Test
    public void profileLoadsSavesUploadsChangesPasswordAndLogsOut() throws Exception {
        register("secret1");
        ProfileEditActivity p = Robolectric.buildActivity(ProfileEditActivity.class).setup().get();
        TextView stat = field(p, "statTv");
        // statTv filling in marks that the profile has loaded.
        await(() -> stat.getText().length() > 0);

        EditText nameEt = field(p, "nameEt"), emailEt = field(p, "emailEt");
        emailEt.setText("not-an-email");
        ((TextView) field(p, "saveBtn")).performClick();
        // Validation happens before any request, so the toast is checked right after the click
        // with no await.
        assertEquals("邮箱格式不正确", ShadowToast.getTextOfLatestToast());

        // A name the server refuses is taken back locally too.
        String other = "o" + name;
        // A second account made straight through the API takes the name other, so the rename below
        // asks for a name already in use.
        ThemeStore.httpPostForm("https://themes.example/api/auth.php", "action", "register",
                "username", other, "email", other + "@mail.test", "password", "secret1");
        emailEt.setText(name + "@mail.test");
        nameEt.setText(other);
        ((TextView) field(p, "saveBtn")).performClick();
        // saveBtn is enabled again once the save ends. Then the name in memory must still be the
        // old one.
        await(() -> ((TextView) field(p, "saveBtn")).isEnabled());
        assertEquals(name, UserStore.username);
        // load reads the stored values back, showing the refused name was not written to storage
        // either.
        UserStore.load(p);
        assertEquals(name, UserStore.username);

        nameEt.setText(name + "x"); emailEt.setText("new" + name + "@mail.test");
        ((TextView) field(p, "saveBtn")).performClick();
        await(() -> "资料已保存".equals(ShadowToast.getTextOfLatestToast()));
        // Fetches the account with the stored token straight from the server, so the check covers
        // what the server saved and not only the local fields.
        JSONObject me = new JSONObject(ThemeStore.httpPostForm("https://themes.example/api/auth.php",
                "action", "me", "token", UserStore.token)).getJSONObject("user");
        assertEquals(name + "x", me.getString("username"));
        assertEquals("new" + name + "@mail.test", me.getString("email"));

        // Request code 100 is the avatar pick here, as the wait on UserStore.avatar shows.
        // imageUri is given the cache dir and a colour.
        p.onActivityResult(100, Activity.RESULT_OK, new Intent().setData(imageUri(p.getCacheDir(), 0xFF3366CC)));
        await(() -> UserStore.avatar != null);
        // The avatar must become a URL under the server's uploads path, not stay as the picked
        // local uri.
        assertTrue(UserStore.avatar.startsWith(server.base() + "/uploads/"));

        ((EditText) field(p, "oldPwEt")).setText("secret1");
        ((EditText) field(p, "newPwEt")).setText("secret2");
        ((EditText) field(p, "confirmPwEt")).setText("secret2");
        ((TextView) field(p, "pwBtn")).performClick();
        // The re-enabled button marks the change as done. A login with the new name and secret2
        // then proves the server stored the new password.
        await(() -> ((TextView) field(p, "pwBtn")).isEnabled());
        assertTrue(new JSONObject(ThemeStore.httpPostForm("https://themes.example/api/auth.php", "action", "login",
                "account", name + "x", "password", "secret2")).getBoolean("ok"));

        // The token is kept before logout so the last check can ask the server about it
        // afterwards.
        String token = UserStore.token;
        ((android.view.View) findText(p.getWindow().getDecorView(), "退出登录").getParent()).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> !UserStore.isLoggedIn());
        assertTrue(p.isFinishing());
        // Polled, since the server may reject the old token only some time after the local logout.
        await(() -> !new JSONObject(ThemeStore.httpPostForm("https://themes.example/api/auth.php",
                "action", "me", "token", token)).optBoolean("ok"));
    }

    /**
     * As a guest the first submit only toasts, because the contact field is empty. After register,
     * a logged-in submission with a screenshot shows up in the mine list, and resolving it swaps
     * its action for the closed label.
     */
    @Test
    public void feedbackAsGuestWithScreenshotThenMineAndResolve() throws Exception {
        FeedbackActivity g = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((EditText) field(g, "titleEt")).setText("桌面时钟不走了");
        ((EditText) field(g, "contentEt")).setText("背屏时钟停在 12:00 不再更新了");
        TextView submit = field(g, "submitBtn");
        submit.performClick();
        // Without a login a contact is required. The toast shows at once, before any request.
        assertEquals("请填写联系方式", ShadowToast.getTextOfLatestToast());
        ((EditText) field(g, "contactEt")).setText("qq 12345");
        submit.performClick();
        await(() -> ShadowToast.getTextOfLatestToast().startsWith("反馈已提交"));

        register("secret1");
        FeedbackActivity f = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // Request code 101 attaches a screenshot. attachBytes being set straight after the call
        // shows the image is read in that call.
        f.onActivityResult(101, Activity.RESULT_OK, new Intent().setData(imageUri(f.getCacheDir(), 0xFFCC3333)));
        assertNotNull(field(f, "attachBytes"));
        ((EditText) field(f, "titleEt")).setText("主题下载失败了");
        ((EditText) field(f, "contentEt")).setText("下载到一半就提示失败，附截图");
        ((TextView) field(f, "submitBtn")).performClick();
        // No tab is clicked before reading mineList; the form only comes back later through
        // tabNew.
        LinearLayout mine = field(f, "mineList");
        // The resolve action appearing marks that the list was refreshed with the new item.
        await(() -> findText(mine, "标记已解决") != null);
        assertNotNull(findText(mine, "主题下载失败了"));
        assertNotNull(findText(mine, "附带截图"));
        // The guest's earlier entry is absent, so the list holds only this account's feedback.
        assertNull(findText(mine, "桌面时钟不走了"));

        findText(mine, "标记已解决").performClick();
        // Once resolved, the item shows the closed label and its resolve action is gone.
        await(() -> findText(mine, "已关闭") != null);
        assertNull(findText(mine, "标记已解决"));
        // The submit tab brings the form back.
        ((TextView) field(f, "tabNew")).performClick();
        assertEquals(android.view.View.VISIBLE, ((android.view.View) field(f, "submitView")).getVisibility());
    }
}
