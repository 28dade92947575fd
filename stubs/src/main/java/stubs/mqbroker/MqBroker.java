// Stand-in for the message broker the MQ client library talks to: queues and exchanges kept in memory, served over
// HTTP on 127.0.0.1 with tokens for the client apps it knows, locks that expire, delivery delays and delivery counts.
// Control calls (no token) make a queue fail with 503 and recover, and tell its figures.
package stubs.mqbroker;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MqBroker {

  private static final Gson GSON = new Gson();
  private static final long DEFAULT_LOCK_MILLIS = 120000;
  private static final int MAX_BODY_BYTES = 10 * 1024 * 1024;
  private static final Pattern DESTINATION = Pattern.compile(".*/destinations/([^/]+)(/messages|/locks/([^/]+)(/nack)?)?$");
  private static final Pattern CONTROL = Pattern.compile("/control/queues/([^/]+)(/fail|/recover)?$");

  private final Map<String, String> clients = new ConcurrentHashMap<>();
  private final Map<String, Queue> queues = new ConcurrentHashMap<>();
  private final Map<String, List<String>> exchanges = new ConcurrentHashMap<>();
  private final Set<String> tokens = ConcurrentHashMap.newKeySet();
  private HttpServer server;
  private int port;

  public MqBroker client(String clientId, String clientSecret) {
    clients.put(clientId, clientSecret);
    return this;
  }

  public MqBroker queue(String name) {
    queues.put(name, new Queue());
    return this;
  }

  public MqBroker exchange(String name, String... boundQueues) {
    exchanges.put(name, List.of(boundQueues));
    return this;
  }

  /**
   * Starts serving on 127.0.0.1; port 0 takes a free one. A stopped broker starts again with its messages.
   */
  public synchronized MqBroker start(int port) throws IOException {
    queues.values().forEach(queue -> queue.stopped = false);
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", this::handle);
    server.setExecutor(Executors.newCachedThreadPool(task -> {
      Thread thread = new Thread(task, "mq-broker");
      thread.setDaemon(true);
      return thread;
    }));
    server.start();
    this.port = server.getAddress().getPort();
    return this;
  }

  /**
   * Stops serving and forgets the tokens it gave; receives still waiting end empty, as they would with the broker gone.
   */
  public synchronized void stop() {
    queues.values().forEach(Queue::stop);
    tokens.clear();
    server.stop(0);
  }

  public int port() {
    return port;
  }

  /**
   * The base URL clients are configured with.
   */
  public String url() {
    return "http://127.0.0.1:" + port + "/api/v1";
  }

  /**
   * While failing, every call on the queue is answered 503.
   */
  public void fail(String queue, boolean failing) {
    queues.get(queue).failing = failing;
  }

  /**
   * The queue's figures: messages waiting (depth), locked (inFlight), the most ever locked at once (maxInFlight), and
   * deliveries so far (delivered).
   */
  public Map<String, Object> stats(String queue) {
    return queues.get(queue).stats();
  }

  private void handle(HttpExchange exchange) throws IOException {
    try {
      String path = exchange.getRequestURI().getPath();
      String method = exchange.getRequestMethod();
      byte[] body = exchange.getRequestBody().readAllBytes();
      Matcher control = CONTROL.matcher(path);
      if (control.matches() && queues.containsKey(control.group(1))) {
        if (control.group(2) != null) {
          fail(control.group(1), control.group(2).equals("/fail"));
        }
        reply(exchange, 200, stats(control.group(1)));
      } else if (path.endsWith("/oauth/token") && method.equals("POST")) {
        Map<String, String> form = form(new String(body, StandardCharsets.UTF_8));
        String secret = clients.get(form.get("client_id"));
        if (secret == null || !secret.equals(form.get("client_secret"))) {
          reply(exchange, 401, Map.of("error", "invalid client credentials"));
        } else {
          String token = UUID.randomUUID().toString();
          tokens.add(token);
          reply(exchange, 200, Map.of("access_token", token, "token_type", "bearer"));
        }
      } else if (!tokens.contains(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replace("Bearer ", ""))) {
        reply(exchange, 401, Map.of("error", "invalid or missing token"));
      } else if (path.endsWith("/ping")) {
        reply(exchange, 200, Map.of());
      } else {
        Matcher destination = DESTINATION.matcher(path);
        if (!destination.matches()) {
          reply(exchange, 404, Map.of("error", "no such resource"));
        } else {
          destination(exchange, method, URLDecoder.decode(destination.group(1), StandardCharsets.UTF_8), destination.group(2),
                      destination.group(3), body);
        }
      }
    } catch (Exception e) {
      reply(exchange, 500, Map.of("error", String.valueOf(e)));
    }
  }

  private void destination(HttpExchange exchange, String method, String name, String resource, String lockId, byte[] body)
      throws IOException, InterruptedException {
    Queue queue = queues.get(name);
    List<String> bound = exchanges.get(name);
    if (queue == null && bound == null) {
      reply(exchange, 404, Map.of("error", "destination " + name + " not found"));
    } else if (queue != null && queue.failing) {
      reply(exchange, 503, Map.of("error", "destination " + name + " is unavailable"));
    } else if (resource == null) {
      reply(exchange, 200, Map.of("name", name, "type", queue != null ? "queue" : "exchange"));
    } else if (resource.equals("/messages") && method.equals("POST")) {
      if (body.length > MAX_BODY_BYTES) {
        reply(exchange, 413, Map.of("error", "message too large"));
        return;
      }
      Message message = GSON.fromJson(new String(body, StandardCharsets.UTF_8), Message.class);
      if (message.messageId == null) {
        message.messageId = UUID.randomUUID().toString();
      }
      for (String target : queue != null ? List.of(name) : bound) {
        queues.get(target).publish(message.copy());
      }
      reply(exchange, 201, Map.of("messageId", message.messageId));
    } else if (resource.equals("/messages") && method.equals("GET") && queue != null) {
      Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
      long lockMillis = Long.parseLong(query.getOrDefault("lockTtl", "0"));
      reply(exchange, 200, queue.receive(Integer.parseInt(query.getOrDefault("max", "1")),
                                         Long.parseLong(query.getOrDefault("pollingTime", "0")),
                                         lockMillis > 0 ? lockMillis : DEFAULT_LOCK_MILLIS));
    } else if (lockId != null && queue != null) {
      String lock = URLDecoder.decode(lockId, StandardCharsets.UTF_8);
      Message message = resource.endsWith("/nack") ? queue.nack(lock) : queue.ack(lock);
      if (message == null) {
        reply(exchange, 409, Map.of("error", "lock " + lock + " not found or expired"));
      } else {
        reply(exchange, 200, Map.of("messageId", message.messageId));
      }
    } else {
      reply(exchange, 400, Map.of("error", method + " " + resource + " is not supported on " + name));
    }
  }

  private static Map<String, String> form(String text) {
    Map<String, String> values = new HashMap<>();
    for (String pair : text == null ? new String[0] : text.split("&")) {
      String[] parts = pair.split("=", 2);
      values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                 parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
    }
    return values;
  }

  private static void reply(HttpExchange exchange, int status, Object body) throws IOException {
    byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  private static class Message {

    String messageId;
    String body;
    Map<String, Object> properties;
    Long deliveryDelay;
    String messageGroupId;
    transient long visibleAt;
    transient long created;
    transient int deliveryCount;
    transient String lockId;
    transient long lockedUntil;

    Message copy() {
      Message copy = GSON.fromJson(GSON.toJson(this), Message.class);
      copy.created = System.currentTimeMillis();
      copy.visibleAt = copy.created + (deliveryDelay != null ? deliveryDelay : 0);
      return copy;
    }

    Map<String, Object> delivered() {
      Map<String, Object> headers = new LinkedHashMap<>();
      headers.put("messageId", messageId);
      headers.put("lockId", lockId);
      headers.put("deliveryCount", deliveryCount);
      headers.put("created", created);
      Map<String, Object> delivered = new LinkedHashMap<>();
      delivered.put("messageId", messageId);
      delivered.put("lockId", lockId);
      delivered.put("body", body);
      delivered.put("properties", properties != null ? properties : Map.of());
      delivered.put("headers", headers);
      delivered.put("messageGroupId", messageGroupId);
      return delivered;
    }
  }

  private static class Queue {

    private final LinkedList<Message> ready = new LinkedList<>();
    private final Map<String, Message> locked = new LinkedHashMap<>();
    private int maxInFlight;
    private int delivered;
    volatile boolean failing;
    volatile boolean stopped;

    synchronized void stop() {
      stopped = true;
      notifyAll();
    }

    synchronized void publish(Message message) {
      ready.add(message);
      notifyAll();
    }

    synchronized List<Map<String, Object>> receive(int max, long pollingMillis, long lockMillis) throws InterruptedException {
      long end = System.currentTimeMillis() + pollingMillis;
      List<Map<String, Object>> delivered = new ArrayList<>();
      while (true) {
        if (stopped) {
          return List.of();
        }
        expireLocks();
        long now = System.currentTimeMillis();
        for (Iterator<Message> messages = ready.iterator(); messages.hasNext() && delivered.size() < max;) {
          Message message = messages.next();
          if (message.visibleAt <= now) {
            messages.remove();
            message.deliveryCount++;
            message.lockId = UUID.randomUUID().toString();
            message.lockedUntil = now + lockMillis;
            locked.put(message.lockId, message);
            delivered.add(message.delivered());
            this.delivered++;
          }
        }
        maxInFlight = Math.max(maxInFlight, locked.size());
        if (!delivered.isEmpty() || now >= end || failing) {
          return delivered;
        }
        wait(Math.min(100, end - now));
      }
    }

    synchronized Message ack(String lockId) {
      expireLocks();
      return locked.remove(lockId);
    }

    synchronized Message nack(String lockId) {
      expireLocks();
      Message message = locked.remove(lockId);
      if (message != null) {
        ready.addFirst(message);
        notifyAll();
      }
      return message;
    }

    /**
     * A message whose lock expired goes back to the front of the queue.
     */
    private void expireLocks() {
      long now = System.currentTimeMillis();
      for (Iterator<Message> messages = locked.values().iterator(); messages.hasNext();) {
        Message message = messages.next();
        if (message.lockedUntil <= now) {
          messages.remove();
          ready.addFirst(message);
        }
      }
    }

    synchronized Map<String, Object> stats() {
      expireLocks();
      return Map.of("depth", ready.size(), "inFlight", locked.size(), "maxInFlight", maxInFlight, "delivered", delivered,
                    "failing", failing);
    }
  }

  /**
   * Arguments: [--port n] [--client id:secret ...] [--queue name ...] [--exchange name:queue,queue ...]
   */
  public static void main(String[] args) throws Exception {
    MqBroker broker = new MqBroker();
    int port = 0;
    for (int i = 0; i + 1 < args.length; i += 2) {
      String value = args[i + 1];
      switch (args[i]) {
        case "--port":
          port = Integer.parseInt(value);
          break;
        case "--client":
          broker.client(value.split(":", 2)[0], value.split(":", 2)[1]);
          break;
        case "--queue":
          broker.queue(value);
          break;
        case "--exchange":
          broker.exchange(value.split(":", 2)[0], value.split(":", 2)[1].split(","));
          break;
        default:
          throw new IllegalArgumentException("Unknown argument " + args[i]);
      }
    }
    broker.start(port);
    System.out.println("MQ broker stand-in listening at " + broker.url());
    System.out.println("Control: POST http://127.0.0.1:" + broker.port() + "/control/queues/<queue>/fail | /recover,"
        + " GET http://127.0.0.1:" + broker.port() + "/control/queues/<queue>");
    Thread.currentThread().join();
  }
}
