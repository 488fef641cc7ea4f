/*
 * Shows a single-line text dialog on the UI thread and reports the result through static fields
 * that another thread polls. A caller calls show, then polls state() until it leaves 0 before
 * reading text(). show resets both fields before posting the dialog, so a poll made right after it
 * cannot see an older result. OK, the keyboard's Done action and Enter store the text and resolve
 * to 1, or to 2 when it is empty; Cancel, back and an outside tap resolve to 2.
 */
package com.daltavik;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

public final class TextInput {
    /**
     * Volatile so that values written on the UI thread are visible to the polling thread.
     */
    private static volatile int state;  // 0=Idle, 1=Submitted, 2=Cancelled
    /**
     * Stays null on Cancel or dismissal, and is an empty string when an empty submit resolves to
     * 2.
     */
    private static volatile String text;

    // Single-line text box; state()/text() resolve on "OK"/"Cancel". Numeric
    // restricts the field to integer input.
    public static void show(final Activity activity, final String title, final String sub,
                            final String guide, final String initial, final int max,
                            final boolean numeric) {
        // Reset on the calling thread, not inside the posted Runnable, so polling cannot read the
        // previous dialog's result.
        state = 0;  // Idle
        text = null;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final EditText field = new EditText(activity);
                field.setSingleLine(true);
                if (numeric) field.setInputType(InputType.TYPE_CLASS_NUMBER);
                field.setText(initial);
                // Puts the cursor after the initial text.
                field.setSelection(field.getText().length());
                if (guide != null && guide.length() > 0) {
                    field.setHint(guide);
                }
                // A max of zero or less leaves the length unlimited.
                if (max > 0) {
                    field.setFilters(new InputFilter[] {new InputFilter.LengthFilter(max)});
                }
                // Without fullscreen or extract mode the keyboard leaves the dialog visible, and
                // the action key shows Done.
                field.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI
                        | EditorInfo.IME_FLAG_NO_FULLSCREEN
                        | EditorInfo.IME_ACTION_DONE);

                final AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setTitle(title != null && title.length() > 0 ? title : "Enter text")
                        .setView(field)
                        .setCancelable(true);
                if (sub != null && sub.length() > 0) {
                    builder.setMessage(sub);
                }
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        text = field.getText().toString();
                        state = text.length() > 0 ? 1 : 2;  // an empty submit cancels
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        state = 2;  // Cancelled
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // The guard keeps a state already set by OK or Cancel.
                        if (state == 0) state = 2;  // back key / outside tap
                    }
                });

                // Created before the editor listener so that listener can dismiss it; dismiss does
                // not trigger onCancel, so the state it set stays.
                final AlertDialog dialog = builder.create();
                // IME "Done" (or the physical Enter key) submits the same
                // way the OK button does.
                field.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Only the key-down of Enter submits, so the matching key-up does not
                        // trigger a second submit.
                        if (actionId == EditorInfo.IME_ACTION_DONE
                                || (event != null
                                    && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                                    && event.getAction() == KeyEvent.ACTION_DOWN)) {
                            text = field.getText().toString();
                            state = text.length() > 0 ? 1 : 2;
                            dialog.dismiss();
                            return true;
                        }
                        return false;
                    }
                });
                // Opens the soft keyboard together with the dialog.
                dialog.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                dialog.show();
                field.requestFocus();
            }
        });
    }

    public static int state() {
        return state;
    }

    public static String text() {
        return text;
    }
}
