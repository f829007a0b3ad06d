/*
 * Asks the user for a redemption code and checks it against a server. Show stores the listener and
 * posts an input dialog to the SDK handler. Submitting the dialog calls RequireRedemptionCode,
 * which shows a progress dialog and queries the server on a worker thread. Codes the listener
 * accepts are remembered in the "user_pre" preferences, so a repeated code is rejected locally
 * with a toast. The listener, the connection and the progress dialog are held in static fields, so
 * a new Show replaces the listener that any running request will report to.
 */
package com.garvivik;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

public class Wedo1RedemptionCode {
    /**
     * The three %s slots take the URL-encoded code, the package name as given, and the per-install
     * id.
     */
    static String URL_FORMAT = "http://code.vendor.example/android/serialnum.php?num=%s&pak=%s&ver=3&who=%s";

    static ProgressDialog mProgressDlg;
    /**
     * Kept in a field so the progress dialog's cancel listener can disconnect a request that is
     * still in progress.
     */
    static HttpURLConnection mHttp;
    static Wedo1RedemptionCodeListener mListener;

    /**
     * Reports through mListener.OnResult with status 0 and the response text for a non-empty
     * reply, 1 for an empty reply, and 2 for any exception. Each callback is posted to the SDK
     * handler. ShowWaitProgress runs on the caller's thread, which in Show's flow is the dialog
     * click handler. Every return path of the worker dismisses the progress dialog.
     */
    static void RequireRedemptionCode(final String code, final String packageName) {
        ShowWaitProgress();
        new Thread() {
            public void run() {
                final Wedo1SDK sdk = Wedo1SDK.Share();
                try {
                    SharedPreferences pre = sdk.context.getSharedPreferences("user_pre", Activity.MODE_PRIVATE);
                    String localcode = pre.getString("redemptioncode", "");
                    // Accepted codes are stored separated by newlines. An exact match means the
                    // code was already redeemed, so the request is skipped with a toast and no
                    // listener callback.
                    String[] codes = localcode.split("\n");
                    for (int i = 0; i < codes.length; i++) {
                        if (codes[i].equals(code)) {
                            sdk.handler.post(new Runnable() {
                                public void run() {
                                    Toast.makeText(sdk.context, R.string.wd1redemption_invalid_str, Toast.LENGTH_SHORT)
                                            .show();
                                }
                            });
                            UnshowWaitProgress();
                            return;
                        }
                    }

                    String uuid;
                    // The id is generated once and then persisted. A UUID without hyphens is 32
                    // hex characters, and it is reused on every later request.
                    if (pre.contains("redemptioncodeuuid")) {
                        uuid = pre.getString("redemptioncodeuuid", "");
                    } else {
                        uuid = UUID.randomUUID().toString().replace("-", "");
                        pre.edit().putString("redemptioncodeuuid", uuid).apply();
                    }
                    String url = String.format(URL_FORMAT, URLEncoder.encode(code, "UTF-8"), packageName, uuid);

                    mHttp = (HttpURLConnection) new URL(url).openConnection();
                    mHttp.setRequestProperty("User-Agent", "Mozilla/5.0");
                    mHttp.setDoInput(true);
                    mHttp.setRequestMethod("GET");
                    mHttp.setUseCaches(false);
                    mHttp.setInstanceFollowRedirects(true);
                    mHttp.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    mHttp.setRequestProperty("Content-Length", "0");
                    mHttp.connect();
                    InputStream is = mHttp.getInputStream();
                    byte[] data = new byte[1024];
                    byte[] result = new byte[2048];
                    // Offset counts bytes across all reads, so it ends as the total response
                    // length.
                    int readlen = 0, offset = 0;
                    while ((readlen = is.read(data, 0, 1024)) != -1) {
                        for (int i = 0; i < readlen; i++, offset++) {
                            result[offset] = data[i];
                        }
                    }
                    is.close();
                    mHttp.disconnect();

                    if (offset > 0) {
                        byte[] buffer = new byte[offset];
                        for (int i = 0; i < offset; i++) {
                            buffer[i] = result[i];
                        }
                        // Decoded with the platform's default charset.
                        final String strRes = new String(buffer);
                        if (mListener != null) {
                            sdk.handler.post(new Runnable() {
                                public void run() {
                                    try {
                                        // The code is appended to the stored list only when the
                                        // listener returns true. That list is what makes the
                                        // duplicate check above reject the code next time, so a
                                        // false return lets the same code be submitted again.
                                        if (mListener.OnResult(code, 0, strRes)) {
                                            SharedPreferences pre = sdk.context.getSharedPreferences("user_pre",
                                                    Activity.MODE_PRIVATE);
                                            String localcode = pre.getString("redemptioncode", "");
                                            if (localcode.length() > 0) {
                                                localcode += "\n";
                                            }
                                            localcode += code;
                                            pre.edit().putString("redemptioncode", localcode).apply();
                                        }
                                    } catch (Exception e) {
                                        if (sdk.mLogFlag) {
                                            Log.e("WEDO1", e.toString());
                                        }
                                    }
                                }
                            });
                        }
                    } else {
                        if (mListener != null) {
                            sdk.handler.post(new Runnable() {
                                public void run() {
                                    try {
                                        mListener.OnResult(code, 1, null);
                                    } catch (Exception e) {
                                        if (sdk.mLogFlag) {
                                            Log.e("WEDO1", e.toString());
                                        }
                                    }
                                }
                            });
                        }
                    }

                } catch (Exception e) {
                    if (mHttp != null) mHttp.disconnect();
                    if (sdk.mLogFlag) {
                        Log.e("WEDO1", e.toString());
                    }
                    if (mListener != null) {
                        sdk.handler.post(new Runnable() {
                            public void run() {
                                try {
                                    mListener.OnResult(code, 2, null);
                                } catch (Exception e) {
                                    if (sdk.mLogFlag) {
                                        Log.e("WEDO1", e.toString());
                                    }
                                }
                            }
                        });
                    }
                }
                UnshowWaitProgress();
            }
        }.start();
    }

    /**
     * Replaces the listener used for all later results. It then builds the input dialog on the
     * handler's thread, because dialogs need a thread with a Looper. If building or showing fails,
     * a toast is shown instead.
     */
    public static void Show(Wedo1RedemptionCodeListener listener, final String packageName) {
        final Wedo1SDK sdk = Wedo1SDK.Share();
        mListener = listener;
        sdk.handler.post(new Runnable() {
            public void run() {
                try {

                    final EditText et = new EditText(sdk.context);
                    AlertDialog.Builder builder = new AlertDialog.Builder(sdk.context);
                    builder.setTitle(R.string.wd1redemption_title_str);
                    builder.setView(et);
                    builder.setPositiveButton(R.string.wd1redemption_submit_str,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    RequireRedemptionCode(et.getText().toString(), packageName);
                                }
                            });
                    builder.setNegativeButton(R.string.wd1redemption_cancel_str,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog dlg = builder.create();
                    dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dlg.show();
                } catch (Exception e) {
                    if (sdk.mLogFlag) {
                        Log.e("WEDO1", e.toString());
                    }
                    Toast.makeText(Wedo1SDK.Share().context, R.string.wd1redemption_showerr_str, Toast.LENGTH_SHORT)
                            .show();
                }
            }
        });
    }

    /**
     * Creates the cancelable, indeterminate progress dialog once and reuses it on later calls.
     * Cancelling it disconnects mHttp to stop the pending request, and the worker then reports
     * through its exception path.
     */
    static void ShowWaitProgress() {
        Wedo1SDK sdk = Wedo1SDK.Share();
        if (mProgressDlg == null) {
            String message = sdk.context.getResources().getString(R.string.wd1redemption_waiting_str);
            mProgressDlg = ProgressDialog.show(sdk.context, message, null, true, true,
                    new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    if (mHttp != null) {
                        try {
                            mHttp.disconnect();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } else {
            mProgressDlg.show();
        }
    }

    /**
     * Dismissal is posted to the handler because the worker thread calls this method and the
     * dialog must be touched on the handler's thread.
     */
    static void UnshowWaitProgress() {
        Wedo1SDK sdk = Wedo1SDK.Share();
        sdk.handler.post(new Runnable() {
            public void run() {
                try {
                    if (mProgressDlg != null) {
                        mProgressDlg.dismiss();
                    }
                } catch (Exception e) {
                    if (Wedo1SDK.Share().mLogFlag) {
                        Log.e("WEDO1", e.toString());
                    }
                }
            }
        });
    }
}
