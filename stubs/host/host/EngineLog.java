/*
 * Stand-in for the native engine: the engine's shadows record every call that the Java side makes
 * into this one log, in order, with its arguments. Tests and the launcher read it, and tests may
 * wait on it for a call; it does nothing else.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class EngineLog {

    /** One call into the engine: the native method's name and its arguments. */
    public static final class Call {
        public final String name;
        public final Object[] args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = args;
        }

        @Override
        public String toString() {
            StringBuilder text = new StringBuilder(name).append('(');
            for (int i = 0; i < args.length; ++i) {
                if (i > 0) {
                    text.append(", ");
                }
                Object arg = args[i];
                if (arg instanceof Character && (Character) arg < ' ') {
                    text.append(String.format("\\u%04x", (int) (Character) arg));
                } else {
                    text.append(arg instanceof Object[] ? Arrays.deepToString((Object[]) arg) : String.valueOf(arg));
                }
            }
            return text.append(')').toString();
        }
    }

    private static final List<Call> calls = new ArrayList<>();

    private EngineLog() {
    }

    public static synchronized void record(String name, Object... args) {
        calls.add(new Call(name, args));
    }

    public static synchronized List<Call> calls() {
        return new ArrayList<>(calls);
    }

    /** Each call as "name(arg, arg)", in order. */
    public static synchronized List<String> lines() {
        List<String> lines = new ArrayList<>();
        for (Call call : calls) {
            lines.add(call.toString());
        }
        return lines;
    }

    /** The last call of that name, or null. */
    public static synchronized Call last(String name) {
        for (int i = calls.size() - 1; i >= 0; --i) {
            if (calls.get(i).name.equals(name)) {
                return calls.get(i);
            }
        }
        return null;
    }

    /**
     * The last call of that name, waited for (up to 30 s) while the main looper runs what is posted
     * to it, for calls that come from a background thread or a posted answer; null if none came.
     */
    public static Call await(String name) throws InterruptedException {
        for (int i = 0; i < 1500 && last(name) == null; ++i) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return last(name);
    }

    public static synchronized void clear() {
        calls.clear();
    }
}
