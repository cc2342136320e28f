/* Stand-in for xUtils 2 (not served by any reachable registry), written from the app's callers. */
package com.lidroid.xutils;

import android.app.Activity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnCompoundButtonCheckedChange;
import com.lidroid.xutils.view.annotation.event.OnFocusChange;
import com.lidroid.xutils.view.annotation.event.OnRadioGroupCheckedChange;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

/** Fills the @ViewInject fields and binds the annotated methods of an activity and its superclasses. */
public class ViewUtils {

	/** Views are looked up with activity.findViewById, so the whole window (title bar too) is searched. */
	public static void inject(final Activity activity) {
		for (Class<?> c = activity.getClass(); c != null && c != Activity.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				ViewInject inject = f.getAnnotation(ViewInject.class);
				if (inject != null) {
					f.setAccessible(true);
					try {
						f.set(activity, activity.findViewById(inject.value()));
					} catch (IllegalAccessException e) {
						throw new RuntimeException(e);
					}
				}
			}
			for (final Method m : c.getDeclaredMethods()) {
				m.setAccessible(true);
				OnClick click = m.getAnnotation(OnClick.class);
				OnCompoundButtonCheckedChange checked = m.getAnnotation(OnCompoundButtonCheckedChange.class);
				OnRadioGroupCheckedChange radio = m.getAnnotation(OnRadioGroupCheckedChange.class);
				OnFocusChange focus = m.getAnnotation(OnFocusChange.class);
				for (View v : views(activity, click == null ? null : click.value())) {
					v.setOnClickListener(view -> call(activity, m, view));
				}
				for (View v : views(activity, checked == null ? null : checked.value())) {
					((CompoundButton) v).setOnCheckedChangeListener((button, isChecked) -> call(activity, m, button, isChecked));
				}
				for (View v : views(activity, radio == null ? null : radio.value())) {
					((RadioGroup) v).setOnCheckedChangeListener((group, checkedId) -> call(activity, m, group, checkedId));
				}
				for (View v : views(activity, focus == null ? null : focus.value())) {
					v.setOnFocusChangeListener((view, hasFocus) -> call(activity, m, view, hasFocus));
				}
			}
		}
	}

	/** The views with these ids that exist in the activity's window. */
	private static View[] views(Activity activity, int[] ids) {
		if (ids == null) {
			return new View[0];
		}
		View[] views = new View[ids.length];
		int n = 0;
		for (int id : ids) {
			View v = activity.findViewById(id);
			if (v != null) {
				views[n++] = v;
			}
		}
		return Arrays.copyOf(views, n);
	}

	/** Calls the method with as many of the listener's arguments as it takes. */
	private static void call(Activity activity, Method m, Object... args) {
		try {
			m.invoke(activity, Arrays.copyOf(args, m.getParameterTypes().length));
		} catch (InvocationTargetException e) {
			Throwable t = e.getCause();
			if (t instanceof Error) {
				throw (Error) t;
			}
			throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
}
