package com.solbevio.surefleet.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.f;
import android.support.v4.app.h;
import android.support.v7.app.b;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solbevio.surefleet.R;

/**
 * The buttons only run the supplied listeners. This class does not close itself on a click.
 */
public class PaymentDialog extends f {

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.a(inflater, container, savedInstanceState);
        d().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        return view;
    }

    View.OnClickListener payListener;
    /**
     * Both setters must be called before c(Bundle) runs. A null listener leaves its button without
     * a click handler.
     */
    public void setPayListener(View.OnClickListener payListener) {
        this.payListener = payListener;
    }

    View.OnClickListener detailsListener;
    public void setDetailsListener(View.OnClickListener detailsListener) {
        this.detailsListener = detailsListener;
    }

    @Override
    public Dialog c(Bundle savedInstanceState) {
        b.a_2 builder = new b.a_2(o());
        LayoutInflater inflater = o().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_pay, null);

        view.findViewById(R.id.btn_pay).setOnClickListener(payListener);
        view.findViewById(R.id.btn_details).setOnClickListener(detailsListener);

        builder.b(view);
        return builder.b();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        h activity = o();
        // Passes the dismissal on to the host only if it implements OnDismissListener.
        if(activity instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener)activity).onDismiss(dialog);
        }
    }

}
