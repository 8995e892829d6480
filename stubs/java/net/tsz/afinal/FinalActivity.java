/* Stand-in for the afinal library's FinalActivity: fills @ViewInject fields after setContentView. */
package net.tsz.afinal;

import android.app.Activity;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.tsz.afinal.annotation.view.ViewInject;

public class FinalActivity extends Activity {

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        for (Field field : getClass().getDeclaredFields()) {
            ViewInject inject = field.getAnnotation(ViewInject.class);
            if (inject == null) continue;
            try {
                View view = findViewById(inject.id());
                field.setAccessible(true);
                field.set(this, view);
                // Only click methods are wired in this stub; the library's ViewInject also names
                // long-click, item-click and select handlers, which it hooks up too.
                if (view != null && inject.click().length() > 0) {
                    final Method method = getClass().getMethod(inject.click(), View.class);
                    view.setOnClickListener(v -> {
                        try {
                            method.invoke(this, v);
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
