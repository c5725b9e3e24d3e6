/*
 * Stores each call plan as a serialized Plan object in its own file under the app's private plans
 * directory. load, save and schedule work on one file by its code, and loadEnabled reads every
 * file. The directory is held in a static field, so every static call depends on a PlanStore
 * having been constructed first.
 */
package com.norletor.apps;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The saved call plans, one file each in the app's private storage, named by the plan's code.
 * A new plan's code is "PP" followed by its position in saving order, counting from 0.
 */
public class PlanStore {

	private static File dir;

	/** Gives the static calls the app's storage. */
	public PlanStore(Context context) {
		dir = context.getApplicationContext().getDir("plans", Context.MODE_PRIVATE);
	}

	public static class Plan implements Serializable {

		private static final long serialVersionUID = 1L;

		public String id;
		public String name;
		public String number;
		/**
		 * The tests show a lone digit for a built-in picture, "7" for the placeholder, "4"
		 * followed by a contact URI and "6" followed by a camera file URI.
		 */
		public String iconCode;
		public int delaySeconds;
		/** When the call rings, as "yyyy.MM.dd HH:mm:ss". */
		public String time;
		public String ringUri;
		public int repeatTimes;
		public int repeatInterval;
		public boolean shakeEnabled;
		/** True while the plan waits to ring. */
		public boolean enabled;
	}

	/** Returns the plan saved under code, or null when there is none. */
	public static Plan load(String code) {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(dir, code)))) {
			return (Plan) in.readObject();
		} catch (Exception e) {
			// A missing, unreadable or incompatible file gives null.
			return null;
		}
	}

	/** Saves the plan, giving a new one the next code first. */
	public static void save(Plan p) {
		if (p.id == null) {
			// With PP0 and PP1 already stored, the directory lists two files and the new code is
			// PP2.
			p.id = "PP" + dir.list().length;
		}
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir, p.id)))) {
			out.writeObject(p);
		} catch (Exception e) {
			throw new IllegalStateException("Cannot save plan " + p.id, e);
		}
	}

	/** Arms the plan saved under id, so that FakeCallService rings it. */
	public static void schedule(String id) {
		Plan p = load(id);
		if (p != null) {
			p.enabled = true;
			save(p);
		}
	}

	/** Returns every armed plan. */
	static List<Plan> loadEnabled() {
		List<Plan> plans = new ArrayList<Plan>();
		for (String code : dir.list()) {
			Plan p = load(code);
			if (p != null && p.enabled) {
				plans.add(p);
			}
		}
		return plans;
	}
}
