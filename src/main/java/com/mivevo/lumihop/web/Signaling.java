package com.mivevo.lumihop.web;

import com.mivevo.lumihop.protocol.Json;
import com.mivevo.lumihop.protocol.JsonObj;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Signalling and presence for browser peers.
 *
 * <p>Each peer holds one long-lived server-sent event stream. Joining registers them and tells
 * everyone already here; leaving (or a dropped connection) tells the rest, and profile changes are
 * broadcast the same way. WebRTC signals are relayed between peers without being read. The app
 * itself always appears as a built-in peer.
 */
final class Signaling implements AutoCloseable {

  /** How often each peer's stream is sent a comment line, so a vanished peer is noticed. */
  private static final long HEARTBEAT_SECONDS = 20;

  /** Peer id under which the app itself is listed. */
  static final String APP_ID = "app";

  /**
   * One connected peer; {@code out} is its event stream, written to for as long as they stay, and
   * {@code address} the remote address that opened it.
   */
  private static final class Peer {
    final String id;
    final OutputStream out;
    final String address;
    volatile String name;
    volatile String colour;
    volatile String avatar;
    volatile boolean hidden;
    Peer(String id, OutputStream out, String address, String name, String colour, String avatar, boolean hidden) {
      this.id = id;
      this.out = out;
      this.address = address;
      this.name = name;
      this.colour = colour;
      this.avatar = avatar;
      this.hidden = hidden;
    }

    Map<String, Object> describe() {
      Map<String, Object> profile = new LinkedHashMap<>();
      profile.put("name", this.name);
      profile.put("colour", this.colour);
      profile.put("avatar", this.avatar);
      profile.put("hidden", this.hidden);
      Map<String, Object> m = new LinkedHashMap<>();
      m.put("id", this.id);
      m.put("profile", profile);
      return m;
    }
  }

  private final Map<String, Peer> peers = new ConcurrentHashMap<>();
  private final Consumer<String> log;
  private final Supplier<String> deviceName;
  private final Supplier<Boolean> deviceVisible;
  private final ScheduledExecutorService heartbeat =
      Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "lumihop-signal-heartbeat"); thread.setDaemon(true); return thread;
      });
  /** Fires with the arriving peer's id the moment a peer joins. */
  private volatile Consumer<String> onJoin = id -> {};

  /** Called with the id of each peer the moment they join. */
  void setOnJoin(Consumer<String> handler) { this.onJoin = handler; }

  Signaling(Consumer<String> log, Supplier<String> deviceName, Supplier<Boolean> deviceVisible) {
    this.log = log;
    this.deviceName = deviceName;
    this.deviceVisible = deviceVisible;
    // A lightweight ": keepalive" comment on every stream keeps the socket warm and surfaces a peer
    // who has quietly vanished, since writing to a dead connection then fails and we drop them.
    this.heartbeat.scheduleAtFixedRate(this::ping, HEARTBEAT_SECONDS, HEARTBEAT_SECONDS, TimeUnit.SECONDS);
  }

  /** Open a peer's event stream and keep it open. */
  void stream(MicroHttp.Exchange exchange, Map<String, String> query) throws IOException {
    exchange.getResponseHeaders().add("Content-Type", "text/event-stream; charset=utf-8");
    exchange.getResponseHeaders().add("Cache-Control", "no-cache, no-transform");
    exchange.getResponseHeaders().add("X-Accel-Buffering", "no");
    exchange.sendResponseHeaders(200, 0);          // we hold the body open

    // The browser may pick its own id. Only reuse it when it looks like a UUID-ish token, not an
    // arbitrary string, and is not held by a stream from another address.
    String requested = query.getOrDefault("id", "");
    String id = requested.matches("[A-Za-z0-9_-]{8,64}")
        && (!this.peers.containsKey(requested) || owns(requested, exchange))
        ? requested : UUID.randomUUID().toString();

    // Same device reconnecting? Drop the old session first, or it lingers as a duplicate peer.
    Peer stale = this.peers.remove(id);
    if (stale != null) {
      try { stale.out.close(); } catch (IOException ignore) {}
      broadcast("peer-left", Map.of("id", id), id);
    }

    Peer peer = new Peer(id, exchange.getResponseBody(), exchange.getRemoteAddress(), clamp(query.getOrDefault("name", "Someone"), 40),
        clamp(query.getOrDefault("colour", "#F0A83A"), 32),
        clamp(query.getOrDefault("avatar", ""), 200_000),
        "1".equals(query.getOrDefault("hidden", "0")));

    // Introduce them to everyone already here, the app first.
    List<Object> peers = new ArrayList<>();
    peers.add(describeApp());
    for (Peer other : this.peers.values()) {
      peers.add(other.describe());
    }
    this.peers.put(id, peer);
    Map<String, Object> welcome = new LinkedHashMap<>();
    welcome.put("self", peer.describe());
    welcome.put("peers", peers);
    if (!push(peer, "welcome", welcome)) { drop(id); return; }   // left before we could say hello
    broadcast("peer-joined", peer.describe(), id);              // excluded: they have already been welcomed
    log.accept("signal: " + peer.name + " joined (" + this.peers.size() + " here)");
    // Tell the host the instant someone arrives.
    try { this.onJoin.accept(id); } catch (RuntimeException ex) { log.accept("signal: join handler failed (" + ex + ")"); }
  }

  /** Relay one WebRTC signal to its target, without reading it. */
  void relay(MicroHttp.Exchange exchange, String body) throws IOException {
    JsonObj msg = JsonObj.parse(body);
    String from = msg.strOr("from", "");
    String to = msg.strOr("to", "");
    Peer target = this.peers.get(to);
    if (from.isEmpty() || target == null || !owns(from, exchange)) {
      WebServer.sendJson(exchange, 404, JsonObj.create().put("error", "peer is no longer here"));
      return;
    }
    Map<String, Object> event = new LinkedHashMap<>();
    event.put("from", from);
    event.put("payload", msg.map().get("payload"));   // forwarded untouched: an opaque signal
    if (!push(target, "signal", event)) {
      drop(to);                                       // they left while we were writing
    }
    WebServer.sendJson(exchange, 200, JsonObj.create().put("ok", 1));
  }

  /** A peer telling everyone how they want to be seen now. */
  void profile(MicroHttp.Exchange exchange, String body) throws IOException {
    JsonObj msg = JsonObj.parse(body);
    Peer peer = this.peers.get(msg.strOr("id", ""));
    if (peer == null || !owns(peer.id, exchange)) {
      WebServer.sendJson(exchange, 404, JsonObj.create().put("error", "unknown peer"));
      return;
    }
    peer.name = clamp(msg.strOr("name", peer.name), 40);
    peer.colour = clamp(msg.strOr("colour", peer.colour), 32);
    peer.avatar = clamp(msg.strOr("avatar", peer.avatar), 200_000);
    peer.hidden = msg.boolOr("hidden", peer.hidden);
    broadcast("peer-updated", peer.describe(), null);
    WebServer.sendJson(exchange, 200, JsonObj.create().put("ok", 1));
  }

  /** The clean way out; a broken stream is dropped anyway. */
  void leave(MicroHttp.Exchange exchange, String body) throws IOException {
    try {
      String id = JsonObj.parse(body).strOr("id", "");
      if (owns(id, exchange)) drop(id);
    } catch (Json.JsonException ignore) {
      // unparseable body — nothing to remove
    }
    WebServer.sendJson(exchange, 200, JsonObj.create().put("ok", 1));
  }

  /** Whether peer {@code id} is here and its stream came from the address making this request. */
  private boolean owns(String id, MicroHttp.Exchange exchange) {
    Peer peer = this.peers.get(id);
    return peer != null && peer.address.equals(exchange.getRemoteAddress());
  }

  private boolean push(Peer peer, String event, Object data) {
    byte[] frame = ("event: " + event + "\n" + "data: " + Json.write(data) + "\n\n").getBytes(StandardCharsets.UTF_8);
    synchronized (peer) {
      try {
        peer.out.write(frame);
        peer.out.flush();
        return true;
      } catch (IOException gone) {
        return false;
      }
    }
  }


  /** The app itself as a peer: the entry every peer sees first. */
  Map<String, Object> describeApp() {
    Map<String, Object> profile = new LinkedHashMap<>();
    profile.put("name", this.deviceName.get());
    profile.put("colour", "#F0A83A");
    profile.put("avatar", "");
    profile.put("hidden", !this.deviceVisible.get());
    Map<String, Object> m = new LinkedHashMap<>();
    m.put("id", APP_ID);
    m.put("profile", profile);
    m.put("kind", "app");               // a service entry, not a person
    return m;
  }

  void announceAppChanged() {
    broadcast("peer-updated", describeApp(), null);
  }

  private void broadcast(String event, Object data, String exceptId) {
    for (Peer peer : this.peers.values()) {
      if (!peer.id.equals(exceptId) && !push(peer, event, data)) {
        drop(peer.id);
      }
    }
  }

  /** Write a comment line to every stream; a failed write means that peer is gone. */
  private void ping() {
    byte[] beat = ": keepalive\n\n".getBytes(StandardCharsets.UTF_8);
    for (Peer peer : this.peers.values()) {
      synchronized (peer) {
        try {
          peer.out.write(beat);
          peer.out.flush();
        } catch (IOException gone) {
          drop(peer.id);
        }
      }
    }
  }

  private void drop(String id) {
    Peer gone = this.peers.remove(id);
    if (gone == null) {
      return;                          // already dropped
    }
    try { gone.out.close(); } catch (IOException ignore) {}
    broadcast("peer-left", Map.of("id", id), null);
    log.accept("signal: " + gone.name + " left (" + this.peers.size() + " here)");
  }

  private static String clamp(String value, int max) {
    if (value == null) {
      return "";
    }
    return value.length() <= max ? value : value.substring(0, max);
  }

  /**
   * Push one signal straight down a single peer's stream, marked as coming from {@code from}.
   * Returns false if that peer is gone or the write fails.
   */
  boolean sendToPeer(String id, String from, Object payload) {
    Peer peer = this.peers.get(id);
    if (peer == null) {
      return false;
    }
    Map<String, Object> event = new LinkedHashMap<>();
    event.put("from", from);
    event.put("payload", payload);
    return push(peer, "signal", event);
  }

  /** Every visible peer as {@code [id, name]} pairs; peers who chose to be hidden are left out. */
  List<String[]> browsers() {
    List<String[]> out = new ArrayList<>();
    for (Peer peer : this.peers.values()) {
      if (peer.hidden) {
        continue;
      }
      out.add(new String[] { peer.id, peer.name });
    }
    return out;
  }

  /** How many peers are connected right now. */
  int size() {
    return this.peers.size();
  }

  @Override
  public void close() {
    this.heartbeat.shutdownNow();
    for (String id : List.copyOf(this.peers.keySet())) {
      drop(id);
    }
  }
}
