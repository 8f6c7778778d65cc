/*
 * Shows a payment prompt with a pay button and a details button whose click handling the caller
 * supplies. Besides wiring those two listeners, the dialog only makes its window transparent and
 * passes dismissals to the host activity.
 */
package com.solbevio.surefleet.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solbevio.surefleet.R;

public class PaymentDialog extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Clears the default window background so only the inflated layout's own drawing shows.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return view;
    }

    View.OnClickListener payListener;
    /**
     * Both setters must be called before onCreateDialog(Bundle) runs. A null listener leaves its button without
     * a click handler.
     */
    public void setPayListener(View.OnClickListener payListener) {
        this.payListener = payListener;
    }

    /**
     * Handler for btn_details. Like payListener, it is read only once, when onCreateDialog runs.
     */
    View.OnClickListener detailsListener;
    public void setDetailsListener(View.OnClickListener detailsListener) {
        this.detailsListener = detailsListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_pay, null);

        // Neither button closes the dialog on its own; it stays open unless the supplied listener,
        // or other code, dismisses it.
        view.findViewById(R.id.btn_pay).setOnClickListener(payListener);
        view.findViewById(R.id.btn_details).setOnClickListener(detailsListener);

        builder.setView(view);
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        FragmentActivity activity = getActivity();
        // The host activity receives the same DialogInterface only when it implements
        // OnDismissListener.
        if(activity instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener)activity).onDismiss(dialog);
        }
    }

}
