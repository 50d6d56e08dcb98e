package com.fenmera.elocker.console.core;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.fenmera.elocker.console.core.service.ILockerService;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * The running console for the tests: one context started as ConsoleApplication starts it, its
 * TCP clients, and the stand-ins' control ports (stubs/stubs.sh must be running).
 */
public final class Console {
    public static final String STUB_DIR = System.getenv().getOrDefault("STUB_DIR", "/tmp/locker-stubs");
    private static AnnotationConfigApplicationContext context;

    public static synchronized AnnotationConfigApplicationContext context() {
        if (null == context) {
            context = new AnnotationConfigApplicationContext(SpringConfig.class);
        }
        return context;
    }

    /** Closes the running context, as a shutdown does, and starts it again on the same database. */
    public static synchronized AnnotationConfigApplicationContext restart() {
        context().close();
        context = null;
        // A new JVM starts with fastjson's own codecs: the cloud's sizes are read before the
        // console registers its codecs.
        ParserConfig.global = new ParserConfig();
        return context();
    }

    public static <T> T bean(Class<T> type) {
        return context().getBean(type);
    }

    /** One line client of a TCP port: the command server (8080) or the notification service (8081). */
    public static class Client implements Closeable {
        private final Socket socket;
        private final BufferedReader in;
        private final PrintWriter out;

        public Client(int port) throws IOException {
            context();
            socket = new Socket("127.0.0.1", port);
            socket.setSoTimeout(20000);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            out = new PrintWriter(socket.getOutputStream(), true);
        }

        public String line(String line) throws IOException {
            out.print(line + "\n");
            out.flush();
            return in.readLine();
        }

        public String readLine() throws IOException {
            return in.readLine();
        }

        /** Sends a command as the front end does and returns the parsed reply. */
        public JSONObject send(String command, Object data) throws IOException {
            JSONObject request = new JSONObject();
            request.put("requestId", UUID.randomUUID().toString());
            request.put("data", data);
            return JSON.parseObject(line(command + " " + request.toJSONString()));
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }

    /** A line typed at the door board stand-in's control port; returns its answer. */
    public static String board(String command) throws IOException {
        try (Socket socket = new Socket("127.0.0.1", 9102)) {
            socket.setSoTimeout(10000);
            socket.getOutputStream().write((command + "\n").getBytes(StandardCharsets.UTF_8));
            return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
        }
    }

    /** A GET at the locker cloud stand-in, with the API key the console was given. */
    public static JSON cloud(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:9301/" + path).openConnection();
        connection.setRequestProperty("x-api-key", bean(ILockerService.class).getLockerState().getAuthorization().getApiKey());
        try (java.io.InputStream stream = connection.getInputStream()) {
            return (JSON) JSON.parse(new String(stream.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Asserts a successful reply whose data is the box at bayNum, boxNum. */
    public static void assertBox(JSONObject reply, int bayNum, int boxNum) {
        assertEquals(reply.toJSONString(), 200, reply.getIntValue("code"));
        assertEquals(bayNum, reply.getJSONObject("data").getIntValue("bayNum"));
        assertEquals(boxNum, reply.getJSONObject("data").getIntValue("boxNum"));
    }

    /** The parcel's row in the console's database. */
    public static Map<String, Object> parcel(String id) {
        return bean(NamedParameterJdbcTemplate.class).queryForMap(
                "select * from tb_parcel where parcel_id = :id", Collections.singletonMap("id", id));
    }
}
