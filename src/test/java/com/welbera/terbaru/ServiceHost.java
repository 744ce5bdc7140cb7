package com.welbera.terbaru;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The host's part in tests: starts the services the app asks for (Robolectric only records
 * them), runs the main looper, records local broadcasts, and serves HTTP on 127.0.0.1.
 */
final class ServiceHost {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * A copy-on-write list, so all() can iterate it while a receiver appends, without a
     * ConcurrentModificationException.
     */
    final List<Intent> received = new CopyOnWriteArrayList<Intent>();
    /**
     * Keyed by class name. start() and bindable() share one instance per service type.
     */
    private final Map<String, ServiceController<? extends Service>> running =
            new HashMap<String, ServiceController<? extends Service>>();
    /**
     * Incremented before each start, so start ids begin at 1 and no two starts of a host share
     * one.
     */
    private int startId;
    private HttpServer server;

    /** Records the local broadcasts with these actions. */
    ServiceHost listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An IntentFilter only matches when it lists every category the intent carries, so
        // broadcasts that carry the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return this;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = running.get(type.getName());
        if (controller == null) {
            // create() runs onCreate once. Later calls for the same type return this controller's
            // service without creating it again.
            controller = Robolectric.buildService(type).create();
            running.put(type.getName(), controller);
        }
        return (T) controller.get();
    }

    /** Lets the app's bindService reach the real service of this type. */
    <T extends Service> T bindable(Class<T> type) {
        T service = service(type);
        // The binder comes from a single onBind call, and the app's later bindService calls
        // receive it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type),
                service.onBind(new Intent(app, type)));
        return service;
    }

    /** Starts the service an intent names, as the system would. */
    void start(Intent intent) {
        try {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Service.class);
            service(type);
            // Each start delivers the intent with flags 0 and the next start id, as startService
            // would.
            running.get(type.getName()).withIntent(intent).startCommand(0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts what the app asked to start and delivers what is due on the main thread. */
    void pump() {
        Intent intent;
        // Loops until nothing is left, because a service started here may itself start another.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            start(intent);
        }
        // Runs only what is already due on the main looper; delayed messages wait until the clock
        // moves.
        shadowOf(Looper.getMainLooper()).idle();
    }

    List<Intent> all(String action) {
        List<Intent> found = new ArrayList<Intent>();
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    /** Waits for the count-th broadcast with this action. */
    Intent await(String action, int count) {
        try {
            // Counts only matching actions. For example, with count 2 it waits for a second
            // matching broadcast and then returns it.
            awaitTrue(() -> all(action).size() >= count);
        } catch (AssertionError e) {
            // Rewrites the timeout to list every broadcast received so far, which shows what
            // arrived instead.
            throw new AssertionError("no broadcast " + action + ", got " + received);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return all(action).get(count - 1);
    }

    Intent await(String action) {
        return await(action, 1);
    }

    /** Runs the host until the condition holds. */
    void awaitTrue(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked before the first pump, so one that already holds returns
        // without running the host.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met");
            }
            pump();
            sleep();
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Serves on 127.0.0.1 at the given port (0: any), returns the base URL. */
    String serve(int port, String path, HttpHandler handler) throws IOException {
        // Only the first call binds, so later calls ignore port and add another path on the same
        // address.
        if (server == null) {
            // Port 0 makes the system pick a free port, which is read back below. A backlog of 0
            // uses the system default.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.start();
        }
        server.createContext(path, handler);
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    static HttpHandler answer(final int code, final String type, final byte[] body) {
        return new HttpHandler() {
            @Override public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().set("Content-Type", type);
                // A length of -1 tells HttpExchange there is no body, which is how an empty body
                // such as a bare 404 is sent.
                exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        };
    }

    void close() {
        if (server != null) {
            server.stop(0);
        }
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
    }
}
