package com.bribetec.android.CrazyHippoPro.CrazyHippo;

import android.content.ContextWrapper;
import android.content.res.Resources;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.RuntimeEnvironment;

/**
 * Reaches cGame's private statics by name (call, get, set). serve hands files the test writes to
 * AppContext's first lookup, the "res_<basename>" drawable, so the game opens them by name as it
 * opens its own data. Names are given without the leading '/'; basenames (up to the first '.')
 * must differ, so a pack's parts NAME.1... can't be served this way.
 */
final class TestAssets {
	static void serve(final String[] names, final byte[][] files) {
		final android.app.Application app = RuntimeEnvironment.getApplication();
		final List<String> keys = new ArrayList<String>();
		for (String n : names) {
			keys.add(n.substring(0, n.lastIndexOf('/') + 1) + "res_" + n.substring(n.lastIndexOf('/') + 1).toLowerCase());
		}
		Resources base = app.getResources();
		final Resources res = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
			@Override
			public int getIdentifier(String name, String type, String pkg) {
				return keys.indexOf(name) + 1;
			}

			@Override
			public InputStream openRawResource(int id) {
				return new ByteArrayInputStream(files[id - 1]);
			}
		};
		AppContext.setContext(new ContextWrapper(app) {
			@Override
			public Resources getResources() {
				return res;
			}
		});
	}

	static Object call(String name, Object... args) throws Exception {
		for (Method m : cGame.class.getDeclaredMethods()) {
			Class<?>[] types = m.getParameterTypes();
			if (m.getName().equals(name) && types.length == args.length
					&& (args.length == 0 || !types[0].isPrimitive() == !(args[0] instanceof Number || args[0] instanceof Boolean))) {
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	static Object get(String name) throws Exception {
		Field f = cGame.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	static void set(String name, Object value) throws Exception {
		Field f = cGame.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}
}
