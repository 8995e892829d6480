package com.zenvator.coberim.ui;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import net.tsz.afinal.annotation.view.ViewInject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * FragmentActivity that fills its @ViewInject fields after setContentView, as FinalActivity does.
 */
public class FinalFragmentActivity extends FragmentActivity {

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        injectViews(this, getWindow().getDecorView());
    }

    /**
     * Each annotated field of the owner's own class gets the view of its id under root. A non-empty
     * click names a public method of the owner taking a View, called on the view's clicks.
     */
    static void injectViews(final Object owner, View root) {
        for (Field field : owner.getClass().getDeclaredFields()) {
            ViewInject inject = field.getAnnotation(ViewInject.class);
            if (inject == null) {
                continue;
            }
            try {
                View view = root.findViewById(inject.id());
                field.setAccessible(true);
                field.set(owner, view);
                if (view != null && inject.click().length() > 0) {
                    final Method method = owner.getClass().getMethod(inject.click(), View.class);
                    view.setOnClickListener(v -> {
                        try {
                            method.invoke(owner, v);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
