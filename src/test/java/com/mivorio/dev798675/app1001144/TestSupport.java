package com.mivorio.dev798675.app1001144;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Runs what Android would run for the tests: the services that the app starts, the main looper,
 * and a web server on 127.0.0.1 to download from.
 */
final class TestSupport {
    private TestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Starts every service that the app asked for, one instance a class kept while the test runs,
     * as Android keeps a started service; each intent gets its own start id.
     */
    static final class Services {
        private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
        private int startId;

        @SuppressWarnings("unchecked")
        <T extends Service> ServiceController<T> start(Intent intent) {
            String name = intent.getComponent().getClassName();
            ServiceController<T> controller = (ServiceController<T>) running.get(name);
            try {
                if (controller == null) {
                    controller = Robolectric.buildService((Class<T>) Class.forName(name), intent).create();
                    running.put(name, controller);
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
            return controller;
        }

        /**
         * Destroys the services and waits for the worker threads of the intent services, so that
         * no late broadcast reaches the next test.
         */
        void destroyAll() throws InterruptedException {
            for (ServiceController<? extends Service> controller : running.values()) {
                controller.destroy();
            }
            running.clear();
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getName().startsWith("IntentService[")) {
                    thread.join(20000);
                }
            }
        }

        void runStarted() {
            for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
                start(intent);
            }
        }

        /**
         * Runs the main looper and the started services until the condition holds.
         */
        void await(BooleanSupplier condition) {
            long end = System.currentTimeMillis() + 20000;
            while (true) {
                runStarted();
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.getAsBoolean()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out");
                }
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /**
     * Records the local broadcasts of the given actions.
     */
    static final class Broadcasts extends BroadcastReceiver {
        final List<Intent> received = new CopyOnWriteArrayList<>();

        Broadcasts(String... actions) {
            IntentFilter filter = new IntentFilter();
            for (String action : actions) {
                filter.addAction(action);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(app()).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }

        Intent find(String action) {
            for (Intent intent : received) {
                if (intent.getAction().equals(action)) {
                    return intent;
                }
            }
            return null;
        }

        List<String> actions() {
            List<String> actions = new ArrayList<>();
            for (Intent intent : received) {
                actions.add(intent.getAction());
            }
            return actions;
        }

        Intent await(Services services, String action) {
            services.await(() -> find(action) != null);
            return find(action);
        }
    }

    /**
     * A web server on 127.0.0.1 on a free port, answering on its own threads.
     */
    static HttpServer server() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Serves body with the given content type and status.
     */
    static HttpHandler answer(int status, String contentType, byte[] body) {
        return exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        };
    }

    /**
     * Serves size bytes of audio, the second half only once the gate opens.
     */
    static HttpHandler gated(int size, CountDownLatch gate) {
        return exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, size);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[size / 2]);
                out.flush();
                gate.await(20, TimeUnit.SECONDS);
                out.write(new byte[size - size / 2]);
            } catch (IOException | InterruptedException e) {
                // the client hung up
            }
        };
    }
}
