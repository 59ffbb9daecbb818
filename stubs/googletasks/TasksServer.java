/*
 * A small working replacement for the Google Tasks v1 REST server used by the app's sync
 * (ws.pomelo.libtasks). It keeps task lists and tasks in memory and answers exactly the calls the
 * library makes, at the paths the generated client com.google.api.services.tasks.Tasks builds
 * under its root URL: list task lists, delete a task list, and list, insert, get, update and
 * delete tasks. Point the app at it with the "tasks_root_url" preference.
 */
package googletasks;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * In-memory Google Tasks v1 server on 127.0.0.1. Requests without an "Authorization: Bearer ..."
 * header get 401; anything it does not hold gets 404 with a JSON error body.
 */
public class TasksServer {

  /** Tasks.DEFAULT_SERVICE_PATH, under the root URL. */
  private static final String SERVICE_PATH = "/tasks/v1/";

  private final int port;
  private HttpServer server;

  /** Task lists by id, each with its tasks by id, in insertion order. */
  private final Map<String, JsonObject> lists = new LinkedHashMap<String, JsonObject>();
  private final Map<String, Map<String, JsonObject>> tasks =
      new LinkedHashMap<String, Map<String, JsonObject>>();
  private int nextId;

  /** A server on a free port. */
  public TasksServer() {
    this(0);
  }

  /** A server on the given port; 0 picks a free one. */
  public TasksServer(int port) {
    this.port = port;
  }

  /**
   * Starts serving.
   *
   * @return the root URL, "http://127.0.0.1:PORT/"
   */
  public String start() throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", new HttpHandler() {
      public void handle(HttpExchange exchange) throws IOException {
        try {
          serve(exchange);
        } finally {
          exchange.close();
        }
      }
    });
    server.start();
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
  }

  public void stop() {
    server.stop(0);
  }

  /**
   * @return the id of the new task list
   */
  public synchronized String addList(String title) {
    String id = "L" + (++nextId);
    JsonObject list = new JsonObject();
    list.addProperty("kind", "tasks#taskList");
    list.addProperty("id", id);
    list.addProperty("title", title);
    lists.put(id, list);
    tasks.put(id, new LinkedHashMap<String, JsonObject>());
    return id;
  }

  /**
   * @return the id of the new task, or null if the list is not held
   */
  public synchronized String addTask(String listId, String title, String notes) {
    Map<String, JsonObject> listTasks = tasks.get(listId);
    if (listTasks == null) {
      return null;
    }
    JsonObject task = new JsonObject();
    task.addProperty("title", title);
    task.addProperty("notes", notes);
    return putTask(listTasks, "T" + (++nextId), task).get("id").getAsString();
  }

  /**
   * @return the titles of the list's tasks in order, or null if the list is not held
   */
  public synchronized List<String> taskTitles(String listId) {
    Map<String, JsonObject> listTasks = tasks.get(listId);
    if (listTasks == null) {
      return null;
    }
    List<String> titles = new ArrayList<String>();
    for (JsonObject task : listTasks.values()) {
      titles.add(task.has("title") ? task.get("title").getAsString() : null);
    }
    return titles;
  }

  /**
   * @return whether the task was held
   */
  public synchronized boolean removeTask(String listId, String taskId) {
    Map<String, JsonObject> listTasks = tasks.get(listId);
    return listTasks != null && listTasks.remove(taskId) != null;
  }

  /**
   * Stores a task under the id with only the Tasks v1 fields this server keeps.
   */
  private static JsonObject putTask(Map<String, JsonObject> listTasks, String id, JsonObject from) {
    // Only title, notes and due survive, and status, completed, parent, position and the rest are
    // dropped, so a task marked completed by PUT comes back without its status; no updated, etag
    // or selfLink is set as the real service does.
    JsonObject task = new JsonObject();
    task.addProperty("kind", "tasks#task");
    task.addProperty("id", id);
    for (String field : new String[] {"title", "notes", "due"}) {
      if (from.has(field) && !from.get(field).isJsonNull()) {
        task.add(field, from.get(field));
      }
    }
    listTasks.put(id, task);
    return task;
  }

  private synchronized void serve(HttpExchange exchange) throws IOException {
    String auth = exchange.getRequestHeaders().getFirst("Authorization");
    // Any token after "Bearer " is accepted without being checked, where the real service
    // validates it and answers 401 for a bad one.
    if (auth == null || !auth.startsWith("Bearer ")) {
      sendError(exchange, 401, "Login Required");
      return;
    }
    String path = exchange.getRequestURI().getPath();
    if (!path.startsWith(SERVICE_PATH)) {
      sendError(exchange, 404, "Not Found");
      return;
    }
    String[] parts = path.substring(SERVICE_PATH.length()).split("/");
    String method = exchange.getRequestMethod();

    if (parts.length >= 3 && parts[0].equals("users") && parts[1].equals("@me")
        && parts[2].equals("lists")) {
      // Query parameters such as maxResults and pageToken are ignored, and every list comes in one
      // page with no nextPageToken.
      if (parts.length == 3 && method.equals("GET")) {
        JsonObject result = new JsonObject();
        result.addProperty("kind", "tasks#taskLists");
        result.add("items", items(lists));
        send(exchange, 200, result);
        return;
      }
      if (parts.length == 4 && method.equals("DELETE") && lists.remove(parts[3]) != null) {
        tasks.remove(parts[3]);
        exchange.sendResponseHeaders(204, -1);
        return;
      }
    } else if (parts.length >= 3 && parts[0].equals("lists") && parts[2].equals("tasks")
        && tasks.containsKey(parts[1])) {
      Map<String, JsonObject> listTasks = tasks.get(parts[1]);
      // showCompleted, showDeleted, paging and other query parameters are ignored, and the
      // response lacks the "kind" of tasks#tasks that the real service sends.
      if (parts.length == 3 && method.equals("GET")) {
        // Always carries "items", so an empty list still parses as a list.
        JsonObject result = new JsonObject();
        result.add("items", items(listTasks));
        send(exchange, 200, result);
        return;
      }
      if (parts.length == 3 && method.equals("POST")) {
        JsonObject body = readObject(exchange);
        if (body != null) {
          send(exchange, 200, putTask(listTasks, "T" + (++nextId), body));
        }
        return;
      }
      if (parts.length == 4 && listTasks.containsKey(parts[3])) {
        if (method.equals("GET")) {
          send(exchange, 200, listTasks.get(parts[3]));
          return;
        }
        if (method.equals("PUT")) {
          JsonObject body = readObject(exchange);
          if (body != null) {
            send(exchange, 200, putTask(listTasks, parts[3], body));
          }
          return;
        }
        if (method.equals("DELETE")) {
          // The task is removed outright, where the real service keeps it flagged deleted for
          // showDeleted queries.
          listTasks.remove(parts[3]);
          exchange.sendResponseHeaders(204, -1);
          return;
        }
      }
    }
    // Task list insert, get, patch and update, and task patch, move and clear are not served, so
    // they fall through to this 404.
    sendError(exchange, 404, "Not Found");
  }

  private static JsonArray items(Map<String, JsonObject> objects) {
    JsonArray items = new JsonArray();
    for (JsonObject object : objects.values()) {
      items.add(object);
    }
    return items;
  }

  /**
   * @return the request body as a JSON object, or null after answering 400 if it is not one
   */
  private static JsonObject readObject(HttpExchange exchange) throws IOException {
    InputStream in = exchange.getRequestBody();
    // The Google API client gzips request bodies unless told not to.
    if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
      in = new GZIPInputStream(in);
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    for (int n; (n = in.read(buffer)) != -1; ) {
      bytes.write(buffer, 0, n);
    }
    try {
      JsonElement body = new JsonParser().parse(bytes.toString("UTF-8"));
      if (body.isJsonObject()) {
        return body.getAsJsonObject();
      }
    } catch (JsonParseException e) {
      // answered below
    }
    sendError(exchange, 400, "Invalid JSON body");
    return null;
  }

  private static void sendError(HttpExchange exchange, int code, String message)
      throws IOException {
    JsonObject error = new JsonObject();
    error.addProperty("code", code);
    error.addProperty("message", message);
    JsonObject result = new JsonObject();
    result.add("error", error);
    send(exchange, code, result);
  }

  private static void send(HttpExchange exchange, int code, JsonObject result) throws IOException {
    byte[] body = result.toString().getBytes("UTF-8");
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
    exchange.sendResponseHeaders(code, body.length);
    OutputStream out = exchange.getResponseBody();
    out.write(body);
    out.close();
  }

  /**
   * Runs the server by itself on the port in args[0] (default 8089) until killed.
   */
  public static void main(String[] args) throws Exception {
    TasksServer tasksServer = new TasksServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
    System.out.println(tasksServer.start());
    Thread.currentThread().join();
  }
}
