package com.zenvator.coberim.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

/**
 * Fragment that fills its @ViewInject fields once its view exists, before subclasses use them in
 * onViewCreated.
 */
public class FinalFragment extends Fragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FinalFragmentActivity.injectViews(this, view);
    }
}
