/*
 * Base for the form screens: onCreateView inflates the layout each subclass names in getLayoutId,
 * wires an optional back image to onClick and keeps the activity content's first child in
 * contentView for notices.
 */
package com.solbevio.surefleet.evidence;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.solbevio.surefleet.R;
import com.solbevio.surefleet.activity.TemplateActivity;

public abstract class BaseFormFragment extends Fragment implements View.OnClickListener{
    protected View contentView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(getLayoutId(), container, false);

        ImageView backImage = rootView.findViewById(R.id.backImage);
        if( backImage != null ) backImage.setOnClickListener(this);

        contentView = ((ViewGroup) getActivity().findViewById(android.R.id.content)).getChildAt(0);
        return rootView;
    }

    protected abstract int getLayoutId();

    @Override
    public void onClick(View view) {

        int viewId = view.getId();

            if( viewId == R.id.backImage ) {
                getFragmentManager().popBackStack();
                // popBackStack only queues the pop, so this count still includes the entry being
                // removed; a count of 1 means the stack is about to empty, so the activity's
                // onBackClick runs too.
                if( getFragmentManager().getBackStackEntryCount() == 1 ) {
                    TemplateActivity activity = (TemplateActivity)getActivity();
                    activity.onBackClick(view);
                }
            }

    }
}
