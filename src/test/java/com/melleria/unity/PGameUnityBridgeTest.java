/*
 * Calls each static method that the game's scripts use on PGameUnityBridge, with a fresh game
 * activity set up before each test and destroyed after. Results come from two places: the game
 * messages caught by UnityMessages as "Method json", and the entries written under the QYManager
 * log tag, which sdkLog searches by prefix. Most calls are gated on initSDK, so tests call it
 * first unless they check the not-initialised path.
 */
package com.melleria.unity;

import android.app.AlertDialog;

import com.obmebex.sdkall.QYManager;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The bridge called as Unity's scripts call it, with the game activity running. */
@RunWith(RobolectricTestRunner.class)
public class PGameUnityBridgeTest {

    /**
     * The exact message every gated call sends when initSDK has not run.
     */
    private static final String NOT_INITIALISED = "OnError {\"error\":\"SDK未初始化，请先调用initSDK\"}";

    @Rule
    public final UnityMessages unity = new UnityMessages();

    private ActivityController<PGameUnityActivity> game;

    @Before
    public void startGame() {
        game = Robolectric.buildActivity(PGameUnityActivity.class).setup();
    }

    @After
    public void destroyGame() {
        game.pause().stop().destroy();
    }

    /**
     * Returns the first matching entry, so a later entry with the same prefix is never seen; gives
     * null when none matches.
     */
    private String sdkLog(String prefix) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("QYManager")) {
            if (item.msg.startsWith(prefix)) {
                return item.msg;
            }
        }
        return null;
    }

    /**
     * Clicks a button on the most recent dialog and then idles the main looper, since the click's
     * handling runs from a posted message.
     */
    private static void pressOnPrivacyDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void showPrivacyAnswersAgreeOrDisagree() throws Exception {
        // Two dialogs in a row, answered Agree and then Disagree, must give two OnPrivacyCallback
        // messages in that order.
        PGameUnityBridge.showPrivacy();
        pressOnPrivacyDialog(AlertDialog.BUTTON_POSITIVE);
        PGameUnityBridge.showPrivacy();
        pressOnPrivacyDialog(AlertDialog.BUTTON_NEGATIVE);

        List<String> messages = unity.all();
        JSONObject agree = new JSONObject(messages.get(0).substring("OnPrivacyCallback ".length()));
        assertEquals("agree", agree.getString("result"));
        assertEquals(1347848, agree.getInt("code"));
        assertTrue(agree.has("agreement") && agree.has("privacy"));
        assertEquals("OnPrivacyCallback {\"result\":\"disagree\"}", messages.get(1));
    }

    @Test
    public void showPrivacyAndInitSDKReportAMissingActivity() {
        // Clears both the bridge's currentActivity and UnityPlayer.currentActivity so neither can
        // supply an activity. Each call must then report "Activity is null" through its own
        // callback.
        ReflectionHelpers.setStaticField(PGameUnityBridge.class, "currentActivity", null);
        UnityPlayer.currentActivity = null;
        PGameUnityBridge.showPrivacy();
        PGameUnityBridge.initSDK();
        assertEquals(List.of("OnPrivacyCallback {\"error\":\"Activity is null\"}",
                "OnInitCallback {\"error\":\"Activity is null\"}"), unity.all());
    }

    @Test
    public void initSDKOpensTheGatedCalls() {
        PGameUnityBridge.initSDK();
        assertEquals("{\"statusCode\":0,\"message\":\"初始化成功\"}", unity.last("OnInitCallback"));
        // Before init the same getter reads "0", as the next test shows.
        assertEquals("1", PGameUnityBridge.getForumPageState());
    }

    @Test
    public void everyGatedCallBeforeInitOnlyReportsOnError() {
        // Eight gated calls plus the two state getters give ten errors: each getter sends the
        // error too and still returns "0". Nothing may reach the SDK's role or pay logs.
        PGameUnityBridge.login();
        PGameUnityBridge.logout();
        PGameUnityBridge.switchUser();
        PGameUnityBridge.reportRoleInfo("{}");
        PGameUnityBridge.pay("{}");
        PGameUnityBridge.exit();
        PGameUnityBridge.openForumPage();
        PGameUnityBridge.openForumScene();
        assertEquals("0", PGameUnityBridge.getForumPageState());
        assertEquals("0", PGameUnityBridge.getForumSceneState());
        assertEquals(Collections.nCopies(10, NOT_INITIALISED), unity.all());
        assertNull(sdkLog("sdkRoleInfo"));
        assertNull(sdkLog("pay"));
    }

    @Test
    public void loginSendsTheAccountAsANestedJsonString() throws Exception {
        PGameUnityBridge.initSDK();
        PGameUnityBridge.login();
        // info is a JSON string nested inside the JSON, so it is read as a String and parsed a
        // second time. The timestamp is in seconds and may not lie in the future.
        JSONObject login = new JSONObject(unity.last("OnLoginCallback"));
        assertEquals(0, login.getInt("statusCode"));
        JSONObject account = new JSONObject((String) login.get("info"));
        assertEquals("000255", account.getString("platformId"));
        assertTrue(account.getLong("timestamp") <= System.currentTimeMillis() / 1000);
    }

    @Test
    public void logoutAndSwitchUser() throws Exception {
        PGameUnityBridge.initSDK();
        PGameUnityBridge.login();
        // The first login's userId is kept so the one after switchUser can be compared. switchUser
        // must send OnLogoutCallback just before the new OnLoginCallback.
        String first = new JSONObject(new JSONObject(unity.last("OnLoginCallback")).getString("info")).getString("userId");
        PGameUnityBridge.logout();
        assertEquals("{\"statusCode\":0,\"message\":\"注销成功\"}", unity.last("OnLogoutCallback"));

        PGameUnityBridge.switchUser();
        List<String> messages = unity.all();
        assertTrue(messages.get(messages.size() - 2).startsWith("OnLogoutCallback "));
        String second = new JSONObject(new JSONObject(unity.last("OnLoginCallback")).getString("info")).getString("userId");
        assertNotEquals(first, second);
    }

    @Test
    public void reportRoleInfoFillsTheDocumentedDefaultsAndOnlyLogsMalformedJson() {
        PGameUnityBridge.initSDK();
        // Malformed JSON never reaches the SDK and sends nothing to the game; the single message
        // counted at the end is OnInitCallback.
        PGameUnityBridge.reportRoleInfo("{not json");
        assertNull(sdkLog("sdkRoleInfo"));

        // Taken in seconds before the call, so both time fields filled in must be at or after it.
        // Missing fields get defaults: infoType 1, roleLevel 1, balance 0 and empty strings
        // elsewhere, while roleId and vip are passed through.
        long before = System.currentTimeMillis() / 1000;
        PGameUnityBridge.reportRoleInfo("{\"roleId\":\"r7\",\"vip\":\"3\"}");
        Matcher role = Pattern.compile("sdkRoleInfo RoleInfos\\{infoType=1, roleId=r7, roleName=, roleLevel=1, serverId=, "
                + "serverName=, createRoleTime=(\\d+), balance=0, partyName=, roleUpLevelTime=(\\d+), vip=3, fightPower=}")
                .matcher(sdkLog("sdkRoleInfo"));
        assertTrue(role.matches());
        assertTrue(Long.parseLong(role.group(1)) >= before && Long.parseLong(role.group(2)) >= before);
        assertEquals(1, unity.all().size());
    }

    @Test
    public void payFillsTheDocumentedDefaultsAndStaysUnpaid() {
        PGameUnityBridge.initSDK();
        // A JSON array is rejected like malformed input, so pay never reaches the SDK.
        PGameUnityBridge.pay("[not an object]");
        assertNull(sdkLog("pay"));

        // A money value that isn't a number falls back to 1, and a missing cpOrderId is filled
        // with digits. With paid left false, the answer is statusCode 1.
        PGameUnityBridge.pay("{\"money\":\"six\",\"productId\":\"gem6\"}");
        assertTrue(sdkLog("pay").matches("pay QYPayInfo\\{cpOrderId=\\d+, roleId=, roleName=, callBackStr=, "
                + "productId=gem6, money=1, payType=1, moreCharge=0, productName=, rate=10, gameGold=金币, exStr=\\} unpaid"));
        assertEquals("{\"statusCode\":1,\"message\":\"支付失败或退出\"}", unity.last("OnPayCallback"));
    }

    @Test
    public void payReportsCompletionWhenTheBillingStandInIsSetToPaid() {
        PGameUnityBridge.initSDK();
        // setPaid is static, so finally resets it to keep later tests unpaid even if pay throws.
        // The given cpOrderId must pass through unchanged.
        QYManager.setPaid(true);
        try {
            PGameUnityBridge.pay("{\"cpOrderId\":\"o1\",\"money\":6}");
        } finally {
            QYManager.setPaid(false);
        }
        assertTrue(sdkLog("pay").startsWith("pay QYPayInfo{cpOrderId=o1, "));
        assertEquals("{\"statusCode\":0,\"message\":\"支付流程完成\"}", unity.last("OnPayCallback"));
    }

    @Test
    public void exitReportsAndDestroysTheSdk() {
        PGameUnityBridge.initSDK();
        // After exit answers statusCode 0, the forum scene state reads "0" again, as before init.
        PGameUnityBridge.exit();
        assertEquals("{\"statusCode\":0}", unity.last("OnExitCallback"));
        assertEquals("0", PGameUnityBridge.getForumSceneState());
    }

    @Test
    public void forumOpensForTheGameActivityAndReportsTheSdkState() {
        PGameUnityBridge.initSDK();
        // Both forum calls must receive the game activity, which the SDK log shows by class name.
        PGameUnityBridge.openForumPage();
        PGameUnityBridge.openForumScene();
        assertEquals("openForumPage for " + PGameUnityActivity.class.getName(), sdkLog("openForumPage"));
        assertEquals("openForumScene for " + PGameUnityActivity.class.getName(), sdkLog("openForumScene"));
        assertEquals("1", PGameUnityBridge.getForumPageState());
        assertEquals("1", PGameUnityBridge.getForumSceneState());
    }

    @Test
    public void convertToJsonSimpleWrapsWhatStandsBetweenTheOutermostBrackets() {
        // The expected value shows what lies between the first [ and the last ] wrapped in braces:
        // the inner [1] stays, and the x and y outside are dropped.
        assertEquals("{\"a\":[1],\"b\":2}", PGameUnityBridge.convertToJsonSimple("x[\"a\":[1],\"b\":2]y"));
    }
}
