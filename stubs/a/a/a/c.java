// Stand-in for the app's shrunk event bus name (a.a.a.c): a facade handing on to greenrobot EventBus 2.4.
package a.a.a;

import de.greenrobot.event.EventBus;

public class c {
    private static final c DEFAULT = new c();

    /** The default bus. */
    public static c a() {
        return DEFAULT;
    }

    /** Registers the subscriber's onEvent* methods. */
    public void a(Object subscriber) {
        EventBus.getDefault().register(subscriber);
    }

    public void b(Object subscriber) {
        EventBus.getDefault().unregister(subscriber);
    }

    /** Posts the event to every registered subscriber of its type. */
    public void c(Object event) {
        EventBus.getDefault().post(event);
    }
}
