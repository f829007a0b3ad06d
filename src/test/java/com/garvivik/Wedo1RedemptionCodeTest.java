/*
 * Drives the redemption-code dialog against the stub server's serialnum.php, which answers a code
 * from codes.txt once per who. The test class is its own listener: each OnResult call records
 * "result answer". redeem() opens the dialog, types the code and presses OK. It then polls until a
 * result or a toast appears. One test checks that a valid code gives 0 with its answer, and that a
 * second try gives the invalid-code toast with no new request. The other checks that an unknown
 * code gives 1, and that a stopped server gives 2.
 */
package com.garvivik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Wedo1RedemptionCodeTest implements Wedo1RedemptionCodeListener {
    static final String SERIAL = "http://code.vendor.example/android/serialnum.php";
    final List<String> results = new ArrayList<String>();
    TestSdk sdk;

    @Override
    public boolean OnResult(String code, int result, String answer) {
        results.add(result + " " + answer);
        return result == 0;
    }

    @After
    public void stopServer() {
        // Each test must have set sdk first, or this throws.
        sdk.server.stop();
    }

    /** Types the code into the dialog, submits it and waits for the answer (or for the toast). */
    String redeem(String code) throws InterruptedException {
        // The index where this call's result will land, if one comes.
        int before = results.size();
        Wedo1RedemptionCode.Show(this, TestSdk.PACKAGE);
        TestSdk.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) org.robolectric.Shadows.shadowOf(dialog).getView()).setText(code);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Polls for up to 200 × 50 ms = 10 seconds and idles the main looper each time so posted
        // callbacks run; it stops at the first result or toast.
        for (int i = 0; i < 200 && results.size() == before && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(50);
            TestSdk.idle();
        }
        // Null when only a toast appeared or the wait timed out.
        return results.size() > before ? results.get(before) : null;
    }

    @Test
    public void aCodeIsCheckedOnceAndThenRemembered() throws Exception {
        sdk = new TestSdk().start();
        assertEquals("0 gold=100", redeem("WD1-GOLD-100"));
        assertEquals(1, sdk.count(SERIAL));

        assertNull(redeem("WD1-GOLD-100"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.wd1redemption_invalid_str),
                ShadowToast.getTextOfLatestToast());
        assertEquals(1, sdk.count(SERIAL));
    }

    @Test
    public void anEmptyAnswerGivesOneAndAFailureTwo() throws Exception {
        sdk = new TestSdk().start();
        // The server answers an unknown code with an empty body, which reaches OnResult as result
        // 1 and a null answer.
        assertEquals("1 null", redeem("WD1-NOT-A-CODE"));
        // The proxy properties still point at the stopped server, so the request fails and yields
        // result 2.
        sdk.server.stop();
        assertEquals("2 null", redeem("WD1-GEMS-5"));
    }
}
