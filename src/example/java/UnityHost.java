// The start: UnityHost plays Unity's part under Robolectric. It opens com.pelmelin.base.Plugin as
// the player activity, then makes the calls in the file that -Dcalls names, one a line: class,
// method and arguments, tab-separated. It prints each call's return value; the Unity player
// stand-in prints every message the game hears.
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelmelin.base.Plugin;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UnityHost {
	@Test
	public void run() throws Exception {
		ActivityController<Plugin> player = Robolectric.buildActivity(Plugin.class).setup();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
			if (line.trim().isEmpty())
				continue;
			String[] call = line.split("\t", -1);
			Object result = invoke(call);
			if (result != null)
				System.out.println(call[0] + "." + call[1] + " returned " + result);
			shadowOf(Looper.getMainLooper()).idle();
		}
		player.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** As Unity's AndroidJavaClass / AndroidJavaObject: a static method, or one on a new object. */
	static Object invoke(String[] call) throws Exception {
		Class<?> type = Class.forName(call[0]);
		for (Method method : type.getDeclaredMethods()) {
			if (!method.getName().equals(call[1]) || method.getParameterCount() != call.length - 2)
				continue;
			Class<?>[] types = method.getParameterTypes();
			Object[] args = new Object[types.length];
			for (int i = 0; i < args.length; i++) {
				String arg = call[i + 2];
				args[i] = types[i] == int.class ? Integer.valueOf(arg) : types[i] == boolean.class ? (Object) Boolean.valueOf(arg) : arg;
			}
			method.setAccessible(true);
			Object target = null;
			if (!Modifier.isStatic(method.getModifiers())) {
				Constructor<?> constructor = type.getDeclaredConstructor();
				constructor.setAccessible(true);
				target = constructor.newInstance();
			}
			return method.invoke(target, args);
		}
		throw new NoSuchMethodException(call[0] + "." + call[1]);
	}
}
