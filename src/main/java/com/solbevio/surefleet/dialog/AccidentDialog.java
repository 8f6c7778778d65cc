/*
 * Shows a crash prompt where the user can cancel or report, and cancels it on its own after 20 s
 * if neither button is pressed. onCreateDialog inflates the layout, wires both buttons to onClick
 * and posts the delayed timeout message. When that message arrives, TimeoutHandler dismisses the
 * dialog and calls the listener's onCancel. A button press logs a UserEvent, clears the timeout,
 * dismisses the dialog and notifies the listener. onDismiss and onPause also clear any pending
 * timeout, so the listener hears at most one outcome from this dialog.
 */
package com.solbevio.surefleet.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solbevio.surefleet.R;
import com.solbevio.surefleet.model.UserEvent;

import java.lang.ref.WeakReference;

public class AccidentDialog extends DialogFragment implements View.OnClickListener {

    // Cancels the dialog automatically when the timeout message arrives
    static class TimeoutHandler extends Handler {
        /**
         * Held weakly so a queued delayed message does not on its own keep the fragment reachable;
         * once the fragment is collected, get() returns null and the message is dropped.
         */
        private final WeakReference<AccidentDialog> dialogRef;

        TimeoutHandler(AccidentDialog dialog) {
            dialogRef = new WeakReference<>(dialog);
        }

        @Override
        public void handleMessage(Message msg) {
            // 0 is the only message code this dialog posts, in onCreateDialog; any other code is
            // ignored.
            if (msg.what == 0) {
                // Acts only while the dialog object is still reachable and isAdded() returns true;
                // otherwise the message is dropped.
                if (dialogRef != null && dialogRef.get() != null && dialogRef.get().isAdded()) {
                    dialogRef.get().dismiss();
                    // A null listener still lets the timeout call dismiss(), but nobody is told.
                    if (dialogRef.get().listener != null) {
                        dialogRef.get().listener.onCancel();
                    }
                }
            }
        }
    }

    /**
     * Built together with the fragment, so it is bound to the looper of the thread that constructs
     * the fragment, and one handler serves every dialog this fragment creates.
     */
    private final TimeoutHandler timeoutHandler = new TimeoutHandler(this);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Clears the default window background so only the inflated layout's own drawing shows.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return view;
    }

    /**
     * Null until setListener runs; every place that uses it checks for null first.
     */
    private AccidentListener listener;

    public void setListener(AccidentListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_crash, null);
        view.findViewById(R.id.return_cancel).setOnClickListener(this);
        view.findViewById(R.id.return_report).setOnClickListener(this);
        builder.setView(view);
        // 20000 ms is 20 s, and the message code 0 matches the check in TimeoutHandler. This is
        // posted again each time the dialog is rebuilt, and removeCallbacksAndMessages(null)
        // clears all such messages at once.
        timeoutHandler.sendEmptyMessageDelayed(0, 20000);
        return builder.create();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.return_cancel:
                UserEvent.logEvent(null, UserEvent.EventType.ACCIDENT_CANCELLED, getContext());
                // Stops the timeout before calling dismiss(), so onCancel cannot fire a second time
                // after a button press.
                timeoutHandler.removeCallbacksAndMessages(null);
                dismiss();
                if(listener != null) {
                    listener.onCancel();
                }
                break;
            case R.id.return_report:
                UserEvent.logEvent(null, UserEvent.EventType.ACCIDENT_REPORT_INITIATED, getContext());
                // Same order as the cancel path: log the event, stop the timeout, dismiss, then
                // report through onReport.
                timeoutHandler.removeCallbacksAndMessages(null);
                dismiss();
                if(listener != null) {
                    listener.onReport();
                }
                break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        FragmentActivity activity = getActivity();
        if(activity instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener)activity).onDismiss(dialog);
        }

        // Also covers dismissals that do not come from onClick, so no timeout is left queued after
        // the dialog closes.
        timeoutHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The timeout is not posted again on resume, because only onCreateDialog schedules it.
        timeoutHandler.removeCallbacksAndMessages(null);
    }

    /**
     * onCancel serves both the cancel button and the 20 s timeout. onReport is used only by the
     * report button.
     */
    public interface AccidentListener {
        void onCancel();
        void onReport();
    }

}
