// Stand-in for Microsoft Graph and the Azure sign-in service, for tests and tries on this machine;
// not the real service.
package stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import stub.GraphStub.GraphError;
import stub.GraphStub.Reply;
import stub.GraphStub.Token;

/**
 * The Graph part, made once per request. The path is walked segment by segment over the tenant;
 * each step gives a resource (Res): an entity, a collection, an action or a function, and the HTTP
 * method is applied to the last one. Navigation properties are stored inline (a team's channels,
 * a channel's messages, ...) and left out of answers unless expanded.
 */
final class Graph {

    private static final JsonNodeFactory F = JsonNodeFactory.instance;
    private static long lastMessageId;

    /** Stored properties left out of answers: navigation properties and private data. */
    private static final Map<String, Set<String>> NAV = Map.ofEntries(
            Map.entry("group", Set.of("members", "owners", "team", "driveId")),
            Map.entry("team", Set.of("channels", "installedApps", "schedule", "operations")),
            Map.entry("channel", Set.of("messages", "tabs", "members", "filesFolder")),
            Map.entry("chatMessage", Set.of("replies")),
            Map.entry("chat", Set.of("members", "messages")),
            Map.entry("user", Set.of("presence", "onlineMeetings", "passwordProfile")),
            Map.entry("schedule", Set.of("shifts", "openShifts", "timesOff", "timeOffReasons", "schedulingGroups")),
            Map.entry("teamsApp", Set.of("appDefinitions")),
            Map.entry("teamsTab", Set.of("teamsAppId")),
            Map.entry("teamsAppInstallation", Set.of("teamsAppId", "teamsAppDefinitionId")),
            Map.entry("drive", Set.of("items")),
            Map.entry("driveItem", Set.of("content", "contentBase64")),
            Map.entry("callRecord", Set.of("sessions", "participants_v2")),
            Map.entry("session", Set.of("segments")));

    /** The schedule collections: stored name, entity type, id prefix. */
    private static final String[][] SCHEDULE = {{"shifts", "shift", "SHFT_"}, {"openShifts", "openShift", "OPNSHFT_"},
        {"timesOff", "timeOff", "TOFF_"}, {"timeOffReasons", "timeOffReason", "TOR_"}, {"schedulingGroups", "schedulingGroup", "TAG_"}};

    /** A resource reached by a path; the fields that are set say what it is and what it allows. */
    static final class Res {
        String type;
        Res parent;
        ObjectNode obj;
        boolean computed;
        Supplier<List<ObjectNode>> items;
        Function<ObjectNode, Res> item;
        Function<JsonNode, Reply> post;
        Runnable delete;
        Function<ObjectNode, Reply> patch;
        Function<ObjectNode, Reply> put;
        Supplier<Reply> get;
        ObjectNode view;
    }

    /** Conversation members: of a team (kept in its group), a chat or a private channel. */
    private interface Members {
        List<String[]> list();

        void add(String userId, List<String> roles);

        void remove(String userId);
    }

    private final GraphStub stub;
    private final ObjectNode t;
    private final String me;
    private final String clientId;
    private final String version;
    private final OData q;

    Graph(GraphStub stub, Token token, String version, OData q) {
        this.stub = stub;
        this.t = stub.tenant;
        this.me = token == null ? null : token.userId();
        this.clientId = token == null ? null : token.clientId();
        this.version = version;
        this.q = q;
    }

    // ---- helpers ------------------------------------------------------------------------------

    private static GraphError error(int status, String code, String message) {
        return new GraphError(status, code, message);
    }

    private static GraphError notFound(String type, String key) {
        return type.equals("user") || type.equals("group")
                ? error(404, "Request_ResourceNotFound", "Resource '" + key + "' does not exist or one of its queried reference-property objects are not present.")
                : error(404, "NotFound", "Resource could not be discovered. No " + type + " with id '" + key + "'.");
    }

    private static GraphError noSegment(String seg) {
        return error(404, "NotFound", "Resource not found for the segment '" + seg + "'.");
    }

    private static GraphError badRequest(String message) {
        return error(400, "BadRequest", message);
    }

    private static ArrayNode arr(ObjectNode o, String key) {
        return o.get(key) instanceof ArrayNode a ? a : o.putArray(key);
    }

    private static List<ObjectNode> list(JsonNode a) {
        List<ObjectNode> out = new ArrayList<>();
        if (a != null) {
            a.forEach(n -> {
                if (n instanceof ObjectNode o) {
                    out.add(o);
                }
            });
        }
        return out;
    }

    private static List<String> texts(JsonNode a) {
        List<String> out = new ArrayList<>();
        a.forEach(n -> out.add(n.asText()));
        return out;
    }

    private static ObjectNode byId(JsonNode a, String id) {
        return list(a).stream().filter(o -> o.path("id").asText().equals(id)).findFirst().orElse(null);
    }

    /** Removes the node itself, or every text equal to it. */
    private static void remove(ArrayNode a, JsonNode n) {
        for (int i = a.size() - 1; i >= 0; i--) {
            if (a.get(i) == n || (n.isTextual() && a.get(i).asText().equals(n.asText()))) {
                a.remove(i);
            }
        }
    }

    private static String now() {
        return Instant.now().truncatedTo(ChronoUnit.MILLIS).toString();
    }

    private static String hex(int length) {
        return UUID.randomUUID().toString().replace("-", "").substring(0, length);
    }

    private static String b64(String s) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private static ObjectNode object(JsonNode body) {
        if (body instanceof ObjectNode o) {
            return o;
        }
        throw badRequest(body == null ? "Empty Payload. JSON content expected." : "A JSON object is expected.");
    }

    private static String required(JsonNode body, String name) {
        String v = body.path(name).asText("");
        if (v.isBlank()) {
            throw badRequest("Property '" + name + "' is required and cannot be empty.");
        }
        return v;
    }

    /** The id in an @odata.bind value: .../users('id'), .../users/id or a bare id. */
    private static String bindId(String value) {
        String s = value.replaceAll("[?#].*$", "").replaceAll("/+$", "");
        s = s.substring(s.lastIndexOf('/') + 1).replaceAll("^[^(]*\\('?(.*?)'?\\)$", "$1");
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private ObjectNode user(String idOrName) {
        return list(t.get("users")).stream().filter(u -> u.path("id").asText().equals(idOrName)
                || u.path("userPrincipalName").asText().equalsIgnoreCase(idOrName)).findFirst().orElse(null);
    }

    private String existingUser(String id) {
        ObjectNode u = user(id);
        if (u == null) {
            throw notFound("user", id);
        }
        return u.path("id").asText();
    }

    private String tenantId() {
        return t.path("tenantId").asText();
    }

    /** A web link; real ones lead to the web client, these only look like them. */
    private String url(String... parts) {
        StringBuilder s = new StringBuilder(stub.baseUrl()).append("l");
        for (String p : parts) {
            s.append('/').append(GraphStub.enc(p));
        }
        return s.toString();
    }

    /** Fills what an object leaves out from the seed's "defaults" for its type, deeply. */
    private void fill(ObjectNode o, String type) {
        merge(o, t.path("defaults").path(type), false);
    }

    /** Merges the members of from into o, within nested objects too: all of them, or only those o lacks. */
    private static void merge(ObjectNode o, JsonNode from, boolean replace) {
        from.properties().forEach(d -> {
            if (o.get(d.getKey()) instanceof ObjectNode inner && d.getValue() instanceof ObjectNode) {
                merge(inner, d.getValue(), replace);
            } else if (replace || !o.has(d.getKey())) {
                o.set(d.getKey(), d.getValue().deepCopy());
            }
        });
    }

    private ObjectNode userIdentity(String userId) {
        ObjectNode u = user(userId);
        return F.objectNode().put("@odata.type", "#microsoft.graph.teamworkUserIdentity").put("id", userId)
                .put("displayName", u == null ? null : u.path("displayName").asText()).put("userIdentityType", "aadUser").put("tenantId", tenantId());
    }

    /** The identity set of the caller: the signed-in user, or the application. */
    private ObjectNode caller() {
        ObjectNode set = F.objectNode().putNull("application").putNull("device");
        if (me != null) {
            return set.set("user", userIdentity(me));
        }
        set.putObject("application").put("@odata.type", "#microsoft.graph.teamworkApplicationIdentity").put("id", clientId)
                .put("displayName", clientId).put("applicationIdentityType", "aadApplication");
        return set.putNull("user");
    }

    // ---- resources ----------------------------------------------------------------------------

    private Res entity(String type, ObjectNode obj, Res parent) {
        Res r = new Res();
        r.type = type;
        r.obj = obj;
        r.parent = parent;
        r.patch = body -> patch(r, body, false);
        r.put = body -> patch(r, body, true);
        return r;
    }

    private Res computed(String type, ObjectNode view, Res parent) {
        Res r = entity(type, view, parent);
        r.computed = true;
        r.patch = r.put = null;
        return r;
    }

    /** A collection stored in an array; its items can be deleted. */
    private Res coll(String type, Res parent, ArrayNode store) {
        return coll(type, parent, () -> list(store), o -> {
            Res e = entity(type, o, parent);
            e.delete = () -> remove(store, o);
            return e;
        });
    }

    private Res coll(String type, Res parent, Supplier<List<ObjectNode>> items, Function<ObjectNode, Res> item) {
        Res r = new Res();
        r.type = type;
        r.parent = parent;
        r.items = items;
        r.item = item;
        return r;
    }

    private Res action(Function<JsonNode, Reply> post) {
        Res r = new Res();
        r.type = "action";
        r.post = post;
        return r;
    }

    private Res function(Supplier<Reply> get) {
        Res r = new Res();
        r.type = "function";
        r.get = get;
        return r;
    }

    // ---- walking a path -----------------------------------------------------------------------

    Reply handle(String method, List<String> segs, JsonNode body, String rawPath, String rawQuery) {
        Res r = new Res();
        r.type = "root";
        for (String seg : segs) {
            r = step(r, seg);
        }
        switch (method) {
            case "GET" -> {
                if (r.get != null) {
                    return r.get.get();
                }
                if (r.items != null) {
                    return page(r, rawPath, rawQuery);
                }
                if (r.obj != null) {
                    return Reply.json(200, context(r.type).setAll(render(r, q)));
                }
                if (r.post == null) {
                    throw notFound(r.type, segs.isEmpty() ? "" : segs.get(segs.size() - 1));
                }
            }
            case "POST" -> {
                if (r.post != null) {
                    return r.post.apply(body);
                }
            }
            case "PATCH" -> {
                if (r.obj != null && r.patch != null) {
                    return r.patch.apply(object(body));
                }
            }
            case "PUT" -> {
                if (r.put != null) {
                    return r.put.apply(object(body));
                }
            }
            case "DELETE" -> {
                if (r.delete != null) {
                    r.delete.run();
                    return Reply.empty(204);
                }
            }
            default -> {
                // Refused below.
            }
        }
        throw error(405, "MethodNotAllowed", "The method '" + method + "' is not allowed on this resource.");
    }

    private Res step(Res cur, String seg) {
        int p = seg.indexOf('(');
        if (p > 0 && seg.endsWith(")")) {
            // Key syntax teams('id'), or a function call name(a=1,b='x').
            String name = seg.substring(0, p);
            String args = seg.substring(p + 1, seg.length() - 1);
            if (!args.contains("=")) {
                return lookup(step(cur, name), args.replaceAll("^'|'$", ""));
            }
            Map<String, String> named = new HashMap<>();
            for (String a : OData.splitTop(args, ',')) {
                String[] kv = a.split("=", 2);
                named.put(kv[0].trim().toLowerCase(), kv.length < 2 ? "" : kv[1].trim().replaceAll("^'|'$", ""));
            }
            return call(cur, name.toLowerCase(), named);
        }
        if (cur.items != null) {
            return lookup(cur, seg);
        }
        if (cur.obj == null && !cur.type.equals("root")) {
            throw notFound(cur.type, seg);
        }
        return nav(cur, seg.toLowerCase());
    }

    private Res lookup(Res c, String key) {
        if (c.items == null) {
            throw noSegment(key);
        }
        for (ObjectNode o : c.items.get()) {
            if (o.path("id").asText().equals(key) || (c.type.equals("user") && o.path("userPrincipalName").asText().equalsIgnoreCase(key))
                    || (key.equals("root") && o.has("root"))) {
                return c.item.apply(o);
            }
        }
        throw notFound(c.type, key);
    }

    /** The navigation properties and actions of each type. */
    private Res nav(Res e, String n) {
        ObjectNode o = e.obj;
        String id = o == null ? null : o.path("id").asText();
        Res r;
        switch (e.type + "/" + n) {
            // Users can only be listed, read and deleted here, because this collection has no post
            // handler and POST gives 405. Microsoft Graph also creates users with POST /users.
            case "root/users" -> r = coll("user", null, arr(t, "users"));
            case "root/groups" -> {
                r = coll("group", null, arr(t, "groups"));
                r.post = b -> createGroup(object(b));
            }
            case "root/teams" -> r = coll("team", null, () -> teams(null), this::teamRes);
            case "root/chats" -> r = chats(me);
            case "root/me" -> {
                if (me == null) {
                    throw badRequest("/me request is only valid with delegated authentication flow.");
                }
                r = lookup(nav(e, "users"), me);
            }
            case "root/appcatalogs", "root/communications", "root/search", "root/reports" -> r = entity(n, F.objectNode(), null);
            case "root/drives" -> r = coll("drive", null, arr(t, "drives"));
            case "user/presence" -> r = entity("presence", (ObjectNode) o.get("presence"), e);
            case "user/joinedteams" -> r = coll("team", e, () -> teams(id), this::teamRes);
            case "user/memberof" -> r = coll("group", e, () -> list(t.get("groups")).stream().filter(g -> texts(arr(g, "members")).contains(id))
                    .map(g -> typed(view(entity("group", g, null)), "group")).toList(), x -> computed("group", x, null));
            case "user/chats" -> r = chats(id);
            case "user/onlinemeetings" -> {
                r = coll("onlineMeeting", e, arr(o, "onlineMeetings"));
                r.post = b -> createMeeting(o, object(b));
            }
            case "group/members", "group/owners" -> r = directoryMembers(e, n);
            case "group/team" -> {
                r = o.get("team") instanceof ObjectNode team ? teamRes(team) : new Res();
                r.type = "team";
                r.put = b -> {
                    if (o.get("team") instanceof ObjectNode) {
                        throw error(409, "Conflict", "A team already exists for the group '" + id + "'.");
                    }
                    return Reply.json(201, view(teamRes(createTeam(o, b))));
                };
            }
            case "team/channels" -> {
                ArrayNode store = arr(o, "channels");
                r = coll("channel", e, store);
                r.item = ch -> {
                    Res c = entity("channel", ch, e);
                    c.delete = () -> {
                        if (store.get(0) == ch) {
                            throw badRequest("The General channel cannot be deleted.");
                        }
                        remove(store, ch);
                    };
                    return c;
                };
                r.post = b -> createChannel(e, object(b));
            }
            case "team/members" -> r = members(id, teamMembers(e.parent.obj), e);
            case "team/installedapps" -> {
                r = coll("teamsAppInstallation", e, arr(o, "installedApps"));
                r.post = b -> installApp(e, object(b));
            }
            case "team/schedule" -> r = schedule(e);
            case "team/operations" -> r = coll("teamsAsyncOperation", e, arr(o, "operations"));
            // The stub sets isArchived at once and records the operation as already succeeded, so
            // an immediate GET already shows the new state. Microsoft Graph archives and
            // unarchives asynchronously, and the operation at the Location header can still be
            // running when it is polled.
            case "team/archive", "team/unarchive" -> r = action(b -> {
                o.put("isArchived", n.equals("archive"));
                return Reply.empty(202).header("Location", "/teams('" + id + "')/operations('" + operation(o, n + "Team") + "')");
            });
            case "channel/messages", "chat/messages", "chatMessage/replies" -> {
                if (n.equals("replies") && o.path("chatId").isTextual()) {
                    throw noSegment(n);
                }
                ArrayNode store = arr(o, n);
                r = coll("chatMessage", e, store);
                if (e.type.equals("chat")) {
                    // A chat lists its newest messages first.
                    r.items = () -> list(store).stream().sorted(Comparator.comparingLong((ObjectNode m) -> m.path("id").asLong()).reversed()).toList();
                }
                r.post = b -> createMessage(store, object(b), e);
            }
            case "channel/tabs" -> {
                r = coll("teamsTab", e, arr(o, "tabs"));
                r.post = b -> createTab(o, object(b));
            }
            case "channel/members" -> r = members(id, o.path("membershipType").asText().equals("standard")
                    ? teamMembers(e.parent.parent.obj) : storedMembers(arr(o, "members")), e);
            case "channel/filesfolder" -> {
                Res drive = lookup(coll("drive", null, arr(t, "drives")), o.path("filesFolder").path("driveId").asText());
                r = lookup(nav(drive, "items"), o.path("filesFolder").path("itemId").asText());
            }
            case "chatMessage/softdelete" -> r = action(b -> softDelete(o));
            case "chat/members" -> r = members(id, storedMembers(arr(o, "members")), e);
            case "appcatalogs/teamsapps" -> r = coll("teamsApp", null, arr(t, "teamsApps"));
            case "teamsTab/teamsapp", "teamsAppInstallation/teamsapp" -> r = app(o.path("teamsAppId").asText());
            case "teamsAppInstallation/teamsappdefinition" -> {
                Res app = app(o.path("teamsAppId").asText());
                r = lookup(coll("teamsAppDefinition", app, arr(app.obj, "appDefinitions")), o.path("teamsAppDefinitionId").asText());
            }
            case "schedule/share" -> r = action(b -> share(o, object(b)));
            case "schedule/shifts", "schedule/openshifts", "schedule/timesoff", "schedule/timeoffreasons", "schedule/schedulinggroups" ->
                r = scheduleItems(e, List.of(SCHEDULE).stream().filter(k -> k[0].equalsIgnoreCase(n)).findFirst().get());
            case "communications/callrecords" -> r = coll("callRecord", null, arr(t, "callRecords"));
            case "callRecord/sessions", "callRecord/participants_v2", "session/segments" ->
                r = coll(n.equals("sessions") ? "session" : n.equals("segments") ? "segment" : "participant", e, arr(o, n));
            case "callRecord/organizer_v2" -> r = entity("organizer", (ObjectNode) o.get("organizer_v2"), e);
            case "drive/root" -> r = lookup(nav(e, "items"), "root");
            // Items of a drive can't be deleted here, because this item function sets no delete
            // handler, so DELETE gives 405. The children collection below has no post handler
            // either, so folders can't be created. Microsoft Graph supports both DELETE on a
            // driveItem and POST to children.
            case "drive/items" -> r = coll("driveItem", e, () -> list(o.get("items")), x -> entity("driveItem", x, e));
            case "driveItem/children" -> r = coll("driveItem", e.parent, () -> list(e.parent.obj.get("items")).stream()
                    .filter(x -> x.path("parentReference").path("id").asText().equals(id)).toList(), x -> entity("driveItem", x, e.parent));
            // Content is only a GET function here, so PUT gives 405 and files can't be uploaded or
            // replaced. Microsoft Graph accepts PUT on a driveItem's content.
            case "driveItem/content" -> r = function(() -> content(e.parent.obj.path("id").asText(), id));
            case "search/query" -> r = action(b -> search(object(b)));
            default -> throw noSegment(n);
        }
        return r;
    }

    /** Functions with arguments in the path: getPstnCalls(..), getDirectRoutingCalls(..), a report. */
    private Res call(Res cur, String name, Map<String, String> args) {
        if (cur.type.equals("callRecord") && cur.items != null && name.matches("getpstncalls|getdirectroutingcalls")) {
            Instant from = OData.instant(args.get("fromdatetime"));
            Instant to = OData.instant(args.get("todatetime"));
            if (from == null || to == null) {
                throw badRequest("Parameters fromDateTime and toDateTime must be dates.");
            }
            // A bare end date takes in the whole day.
            Instant end = args.get("todatetime").length() == 10 ? to.plus(1, ChronoUnit.DAYS) : to;
            String key = name.equals("getpstncalls") ? "pstnCalls" : "directRoutingCalls";
            return coll(key, null, () -> list(t.get(key)).stream().filter(row -> {
                Instant s = OData.instant(row.path("startDateTime").asText());
                return s != null && !s.isBefore(from) && s.isBefore(end);
            }).toList(), x -> computed(key, x, null));
        }
        if (cur.type.equals("reports") && name.equals("getteamsuseractivitycounts")) {
            return function(() -> activityReport(args.getOrDefault("period", "")));
        }
        throw noSegment(name);
    }

    // ---- answers ------------------------------------------------------------------------------

    private ObjectNode context(String type) {
        return F.objectNode().put("@odata.context", stub.baseUrl() + version + "/$metadata#" + type);
    }

    /** An object as the service shows it: private and navigation properties left out. */
    private ObjectNode view(Res e) {
        if (e.view != null || e.computed) {
            return (e.view != null ? e.view : e.obj).deepCopy();
        }
        ObjectNode out = F.objectNode();
        Set<String> hidden = NAV.getOrDefault(e.type, Set.of());
        e.obj.properties().forEach(f -> {
            if (!f.getKey().startsWith("_") && !hidden.contains(f.getKey())) {
                out.set(f.getKey(), f.getValue().deepCopy());
            }
        });
        if (e.type.equals("team")) {
            List<String[]> m = teamMembers(e.parent.obj).list();
            out.putObject("summary").put("ownersCount", m.stream().filter(x -> x[1].equals("owner")).count())
                    .put("membersCount", m.size()).put("guestsCount", m.stream().filter(x -> x[1].equals("guest")).count());
        } else if (e.type.equals("driveItem")) {
            String drive = e.parent.obj.path("id").asText();
            out.withObjectProperty("parentReference").put("driveId", drive).put("driveType", e.parent.obj.path("driveType").asText());
            if (e.obj.has("file")) {
                out.put("size", bytes(e.obj).length).put("@microsoft.graph.downloadUrl", stub.baseUrl() + "_download/"
                        + GraphStub.enc(drive) + "/" + GraphStub.enc(e.obj.path("id").asText()) + "?sig=" + stub.downloadKey);
            } else {
                out.withObjectProperty("folder").put("childCount", list(e.parent.obj.get("items")).stream()
                        .filter(x -> x.path("parentReference").path("id").asText().equals(e.obj.path("id").asText())).count());
            }
        }
        return out;
    }

    private static ObjectNode typed(ObjectNode o, String type) {
        return F.objectNode().put("@odata.type", "#microsoft.graph." + type).setAll(o);
    }

    /** One item with $expand and $select applied. */
    private ObjectNode render(Res e, OData opts) {
        ObjectNode out = view(e);
        for (OData.Expand x : opts.expand) {
            Res child;
            try {
                child = nav(e, x.name().toLowerCase());
            } catch (GraphError err) {
                if (err.getMessage().startsWith("Resource not found for the segment")) {
                    throw badRequest("Could not find a property named '" + x.name() + "' on type 'microsoft.graph." + e.type + "'.");
                }
                out.putNull(x.name());
                continue;
            }
            if (child.items != null) {
                ArrayNode a = out.putArray(x.name());
                List<Res> items = query(child, x.options());
                int end = x.options().top == null ? items.size() : Math.min(items.size(), x.options().top);
                for (int i = 0; i < end; i++) {
                    a.add(render(items.get(i), x.options()));
                }
            } else {
                out.set(x.name(), child.obj == null ? F.nullNode() : render(child, x.options()));
            }
        }
        if (opts.select != null) {
            out.properties().removeIf(f -> !f.getKey().equals("id") && !f.getKey().startsWith("@")
                    && opts.select.stream().noneMatch(s -> s.equalsIgnoreCase(f.getKey()) || s.equals("*"))
                    && opts.expand.stream().noneMatch(x -> x.name().equals(f.getKey())));
        }
        return out;
    }

    /** The items of a collection that pass $filter. */
    private List<Res> query(Res c, OData opts) {
        List<Res> out = new ArrayList<>();
        for (ObjectNode o : c.items.get()) {
            Res r = c.item.apply(o);
            r.view = view(r);
            if (opts.matches(r.view)) {
                out.add(r);
            }
        }
        return out;
    }

    /** One page of a collection; @odata.nextLink leads back here with a skip token. */
    private Reply page(Res c, String rawPath, String rawQuery) {
        List<Res> all = query(c, q);
        int from = Math.min(q.skip, all.size());
        int to = (int) Math.min(all.size(), (long) from + (q.top != null ? q.top : c.type.equals("chatMessage") ? 20 : 100));
        ObjectNode out = context(c.type);
        if (to < all.size()) {
            StringBuilder link = new StringBuilder(stub.baseUrl()).append(rawPath.substring(1)).append('?');
            for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
                if (!OData.decode(pair.split("=", 2)[0]).toLowerCase().matches("\\$?skiptoken")) {
                    link.append(pair).append('&');
                }
            }
            out.put("@odata.nextLink", link.append("$skiptoken=").append(OData.skipToken(to)).toString());
        }
        ArrayNode value = out.putArray("value");
        all.subList(from, to).forEach(r -> value.add(render(r, q)));
        return Reply.json(200, out);
    }

    // ---- writes -------------------------------------------------------------------------------

    /**
     * PATCH merges the given properties, within nested objects too, and a group's member binds;
     * PUT (replace) first drops the ones a client may set.
     */
    private Reply patch(Res r, ObjectNode body, boolean replace) {
        Set<String> hidden = NAV.getOrDefault(r.type, Set.of());
        if (replace) {
            r.obj.properties().removeIf(f -> !f.getKey().matches("id|_.*|.*DateTime|lastModifiedBy|createdBy") && !hidden.contains(f.getKey()));
        }
        body.properties().forEach(f -> {
            if (!f.getKey().equals("id") && !f.getKey().contains("@") && !hidden.contains(f.getKey())) {
                if (!replace && r.obj.get(f.getKey()) instanceof ObjectNode old && f.getValue() instanceof ObjectNode) {
                    merge(old, f.getValue(), true);
                } else {
                    r.obj.set(f.getKey(), f.getValue().deepCopy());
                }
            }
        });
        if (r.type.equals("group")) {
            bindMembers(r.obj, body);
        }
        fill(r.obj, r.type);
        if (r.type.equals("chatMessage")) {
            if (body.path("policyViolation").isTextual()) {
                try {
                    r.obj.set("policyViolation", GraphStub.M.readTree(body.path("policyViolation").asText()));
                } catch (IOException e) {
                    throw badRequest("policyViolation must be a JSON object.");
                }
            }
            if (body.has("body")) {
                r.obj.put("lastEditedDateTime", now());
            }
        }
        if (r.obj.has("lastModifiedDateTime")) {
            r.obj.put("lastModifiedDateTime", now()).set("lastModifiedBy", caller());
        }
        if (r.obj.has("lastUpdatedDateTime")) {
            r.obj.put("lastUpdatedDateTime", now());
        }
        return replace || r.type.matches("chat|onlineMeeting") ? Reply.json(200, view(r)) : Reply.empty(204);
    }

    /**
     * The stub checks only displayName and mailNickname. Microsoft Graph also requires mailEnabled
     * and securityEnabled when a group is created.
     */
    private Reply createGroup(ObjectNode body) {
        required(body, "displayName");
        required(body, "mailNickname");
        ObjectNode g = F.objectNode().put("id", UUID.randomUUID().toString()).put("createdDateTime", now());
        body.properties().forEach(f -> {
            if (!f.getKey().contains("@")) {
                g.set(f.getKey(), f.getValue().deepCopy());
            }
        });
        bindMembers(g, body);
        normalizeGroup(g);
        arr(t, "groups").add(g);
        return Reply.json(201, view(entity("group", g, null)));
    }

    /** Adds the members and owners that a group's members@odata.bind and owners@odata.bind arrays name. */
    private void bindMembers(ObjectNode g, ObjectNode body) {
        for (String key : new String[] {"members", "owners"}) {
            JsonNode binds = body.path(key + "@odata.bind");
            if (!binds.isMissingNode() && !binds.isArray()) {
                throw badRequest("The value of '" + key + "@odata.bind' must be an array of references.");
            }
            ArrayNode ids = arr(g, key);
            for (JsonNode b : binds) {
                String id = existingUser(bindId(b.asText()));
                if (!texts(ids).contains(id)) {
                    ids.add(id);
                }
            }
        }
    }

    /** The teams, or those the user is a member of. */
    private List<ObjectNode> teams(String userId) {
        return list(t.get("groups")).stream().filter(g -> g.get("team") instanceof ObjectNode
                && (userId == null || teamMembers(g).list().stream().anyMatch(m -> m[0].equals(userId)))).map(g -> (ObjectNode) g.get("team")).toList();
    }

    private Res teamRes(ObjectNode team) {
        return entity("team", team, entity("group", byId(t.get("groups"), team.path("id").asText()), null));
    }

    /** Makes a team of a group (PUT groups/{id}/team), with a General channel and a drive. */
    private ObjectNode createTeam(ObjectNode g, JsonNode body) {
        ObjectNode team = object(body).deepCopy();
        team.properties().removeIf(f -> f.getKey().contains("@"));
        team.put("id", g.path("id").asText()).put("createdDateTime", now())
                .put("visibility", team.path("visibility").asText(g.path("visibility").asText("private")).toLowerCase());
        g.set("team", team);
        arr(g, "resourceProvisioningOptions").removeAll().add("Team");
        normalizeTeam(g, team);
        return team;
    }

    /** A long-running operation, finished at once and kept so that it can be polled; gives its id. */
    private String operation(ObjectNode team, String type) {
        String op = UUID.randomUUID().toString();
        arr(team, "operations").addObject().put("id", op).put("operationType", type).put("createdDateTime", now()).put("status", "succeeded")
                .put("lastActionDateTime", now()).put("attemptsCount", 1).put("targetResourceId", team.path("id").asText())
                .put("targetResourceLocation", "/teams('" + team.path("id").asText() + "')").putNull("error");
        return op;
    }

    private Members teamMembers(ObjectNode g) {
        return new Members() {
            public List<String[]> list() {
                List<String> members = texts(arr(g, "members"));
                List<String> owners = texts(arr(g, "owners"));
                List<String[]> out = new ArrayList<>();
                for (String id : members) {
                    ObjectNode u = user(id);
                    out.add(new String[] {id, owners.contains(id) ? "owner" : u != null && u.path("userType").asText().equals("Guest") ? "guest" : ""});
                }
                owners.stream().filter(id -> !members.contains(id)).forEach(id -> out.add(new String[] {id, "owner"}));
                return out;
            }

            public void add(String userId, List<String> roles) {
                remove(userId);
                arr(g, "members").add(userId);
                if (roles.contains("owner")) {
                    arr(g, "owners").add(userId);
                }
            }

            public void remove(String userId) {
                Graph.remove(arr(g, "members"), F.textNode(userId));
                Graph.remove(arr(g, "owners"), F.textNode(userId));
            }
        };
    }

    private Members storedMembers(ArrayNode store) {
        return new Members() {
            public List<String[]> list() {
                return Graph.list(store).stream().map(m -> new String[] {m.path("userId").asText(), m.path("roles").path(0).asText("")}).toList();
            }

            public void add(String userId, List<String> roles) {
                remove(userId);
                ArrayNode r = store.addObject().put("userId", userId).putArray("roles");
                roles.forEach(r::add);
            }

            public void remove(String userId) {
                Graph.list(store).stream().filter(m -> m.path("userId").asText().equals(userId)).forEach(m -> Graph.remove(store, m));
            }
        };
    }

    private ObjectNode memberView(String container, String userId, String role) {
        ObjectNode u = user(userId);
        ObjectNode m = F.objectNode().put("@odata.type", "#microsoft.graph.aadUserConversationMember").put("id", b64(container + "##" + userId));
        ArrayNode roles = m.putArray("roles");
        if (!role.isEmpty()) {
            roles.add(role);
        }
        return m.put("displayName", u == null ? null : u.path("displayName").asText()).put("visibleHistoryStartDateTime", "0001-01-01T00:00:00Z")
                .put("userId", userId).put("email", u == null ? null : u.path("mail").asText(null)).put("tenantId", tenantId());
    }

    /** Conversation members of a team, channel or chat, computed from the stored membership. */
    private Res members(String container, Members m, Res parent) {
        Res r = coll("conversationMember", parent, () -> m.list().stream().map(x -> memberView(container, x[0], x[1])).toList(), null);
        Function<ObjectNode, Reply> set = body -> {
            String uid = existingUser(bindId(body.path("user@odata.bind").asText(body.path("userId").asText(""))));
            List<String> roles = texts(body.path("roles"));
            m.add(uid, roles);
            return Reply.json(body.has("id") ? 200 : 201, memberView(container, uid, roles.contains("owner") ? "owner" : ""));
        };
        r.item = v -> {
            Res e = computed("conversationMember", v, parent);
            e.delete = () -> m.remove(v.path("userId").asText());
            e.patch = body -> set.apply(body.deepCopy().put("userId", v.path("userId").asText()).put("id", v.path("id").asText()));
            return e;
        };
        r.post = b -> set.apply(object(b).deepCopy().without("id"));
        return r;
    }

    /** The directory members or owners of a group. */
    private Res directoryMembers(Res group, String key) {
        ArrayNode ids = arr(group.obj, key);
        return coll("user", group, () -> texts(ids).stream().map(this::user).filter(u -> u != null)
                .map(u -> typed(view(entity("user", u, null)), "user")).toList(), v -> computed("user", v, group));
    }

    private Reply createChannel(Res team, ObjectNode body) {
        String name = required(body, "displayName");
        if (list(team.obj.get("channels")).stream().anyMatch(c -> c.path("displayName").asText().equalsIgnoreCase(name))) {
            throw badRequest("Channel name already existed, please use other name.");
        }
        ObjectNode ch = F.objectNode().put("id", "19:" + hex(32) + "@thread.tacv2").put("createdDateTime", now()).put("displayName", name)
                .put("description", body.path("description").asText(null)).put("membershipType", body.path("membershipType").asText("standard"));
        Members m = storedMembers(ch.putArray("members"));
        body.path("members").forEach(x -> m.add(existingUser(bindId(x.path("user@odata.bind").asText())), texts(x.path("roles"))));
        // With an application token and no members in the body, the stub still creates a
        // non-standard channel, with no owner. Microsoft Graph requires such a request to name an
        // owner.
        if (m.list().isEmpty() && me != null && !ch.path("membershipType").asText().equals("standard")) {
            m.add(me, List.of("owner"));
        }
        arr(team.obj, "channels").add(ch);
        normalizeChannel(team.obj, ch);
        return Reply.json(201, view(entity("channel", ch, team)));
    }

    /** Posts a message to a channel, to a chat, or as a reply; the owner resource says which. */
    private Reply createMessage(ArrayNode store, ObjectNode body, Res owner) {
        String type = body.path("body").path("contentType").asText("text").toLowerCase();
        String importance = body.path("importance").asText("normal").toLowerCase();
        if (body.path("body").path("content").asText("").isEmpty()) {
            throw badRequest("Missing body content.");
        }
        if (!type.matches("text|html") || !importance.matches("normal|high|urgent")) {
            throw badRequest("Invalid body.contentType or importance.");
        }
        ObjectNode m = F.objectNode().put("createdDateTime", now()).put("importance", importance);
        synchronized (Graph.class) {
            lastMessageId = Math.max(lastMessageId + 1, System.currentTimeMillis());
            m.put("id", String.valueOf(lastMessageId));
        }
        m.set("from", caller());
        m.putObject("body").put("contentType", type).put("content", body.path("body").path("content").asText());
        for (String k : new String[] {"subject", "summary", "attachments", "mentions"}) {
            if (body.has(k)) {
                m.set(k, body.get(k).deepCopy());
            }
        }
        ObjectNode o = owner.obj;
        switch (owner.type) {
            case "channel" -> normalizeMessage(m, owner.parent.obj.path("id").asText(), o.path("id").asText(), null, null);
            case "chat" -> normalizeMessage(m, null, null, o.put("lastUpdatedDateTime", now()).path("id").asText(), null);
            default -> normalizeMessage(m, o.path("channelIdentity").path("teamId").asText(), o.path("channelIdentity").path("channelId").asText(),
                    null, o.path("id").asText());
        }
        store.add(m);
        return Reply.json(201, view(entity("chatMessage", m, null)));
    }

    private Reply softDelete(ObjectNode m) {
        if (m.path("deletedDateTime").isNull()) {
            m.put("deletedDateTime", now());
            m.withObjectProperty("body").put("content", "");
        }
        m.put("lastModifiedDateTime", now());
        return Reply.empty(204);
    }

    private Res app(String id) {
        return lookup(coll("teamsApp", null, arr(t, "teamsApps")), id);
    }

    private Reply createTab(ObjectNode channel, ObjectNode body) {
        String name = required(body, "displayName");
        String appId = app(bindId(required(body, "teamsApp@odata.bind"))).obj.path("id").asText();
        ObjectNode tab = arr(channel, "tabs").addObject().put("id", UUID.randomUUID().toString()).put("displayName", name).put("teamsAppId", appId);
        tab.put("webUrl", url("entity", appId, tab.path("id").asText()));
        tab.set("configuration", body.path("configuration").isObject() ? body.get("configuration").deepCopy() : F.objectNode());
        return Reply.json(201, view(entity("teamsTab", tab, null)));
    }

    private Reply installApp(Res team, ObjectNode body) {
        Res app = app(bindId(required(body, "teamsApp@odata.bind")));
        String appId = app.obj.path("id").asText();
        if (list(team.obj.get("installedApps")).stream().anyMatch(i -> i.path("teamsAppId").asText().equals(appId))) {
            throw error(409, "Conflict", "The app is already installed in this team.");
        }
        List<ObjectNode> defs = list(app.obj.get("appDefinitions"));
        String def = body.has("teamsAppDefinition@odata.bind") ? bindId(body.path("teamsAppDefinition@odata.bind").asText())
                : defs.isEmpty() ? null : defs.get(defs.size() - 1).path("id").asText();
        ObjectNode inst = arr(team.obj, "installedApps").addObject().put("id", b64(team.obj.path("id").asText() + "##" + appId))
                .put("teamsAppId", appId).put("teamsAppDefinitionId", def);
        return Reply.json(201, view(entity("teamsAppInstallation", inst, team)));
    }

    private Res schedule(Res team) {
        Res r = team.obj.get("schedule") instanceof ObjectNode s ? entity("schedule", s, team) : new Res();
        r.type = "schedule";
        r.put = body -> {
            ObjectNode s = team.obj.get("schedule") instanceof ObjectNode x ? x : team.obj.putObject("schedule");
            patch(entity("schedule", s, team), body, true);
            normalizeSchedule(team.obj, s);
            return Reply.json(200, view(entity("schedule", s, team)));
        };
        return r;
    }

    private Res scheduleItems(Res schedule, String[] kind) {
        ArrayNode store = arr(schedule.obj, kind[0]);
        // The service marks time-off reasons and scheduling groups inactive instead of deleting them.
        boolean soft = kind[1].matches("timeOffReason|schedulingGroup");
        Res r = coll(kind[1], schedule, store);
        Function<ObjectNode, Res> plain = r.item;
        r.item = o -> {
            Res e = plain.apply(o);
            e.delete = soft ? () -> o.put("isActive", false) : e.delete;
            return e;
        };
        r.post = b -> {
            ObjectNode o = object(b).deepCopy();
            if (kind[1].equals("shift") && (!o.has("userId") || !(o.has("sharedShift") || o.has("draftShift")))) {
                throw badRequest("A shift needs userId and sharedShift or draftShift.");
            }
            if (soft) {
                required(o, "displayName");
            }
            o.put("id", kind[2] + UUID.randomUUID()).put("createdDateTime", now()).put("lastModifiedDateTime", now()).set("lastModifiedBy", caller());
            fill(o, kind[1]);
            store.add(o);
            return Reply.json(201, view(entity(kind[1], o, schedule)));
        };
        return r;
    }

    /** Shares the draft shifts, open shifts and times off that start inside the window. */
    private Reply share(ObjectNode schedule, ObjectNode body) {
        Instant from = OData.instant(required(body, "startDateTime"));
        Instant to = OData.instant(required(body, "endDateTime"));
        if (from == null || to == null) {
            throw badRequest("startDateTime and endDateTime must be date-times.");
        }
        for (String[] p : new String[][] {{"shifts", "Shift"}, {"openShifts", "OpenShift"}, {"timesOff", "TimeOff"}}) {
            for (ObjectNode o : list(schedule.get(p[0]))) {
                Instant start = OData.instant(o.path("draft" + p[1]).path("startDateTime").asText());
                if (start != null && !start.isBefore(from) && start.isBefore(to)) {
                    o.set("shared" + p[1], o.get("draft" + p[1]));
                    o.putNull("draft" + p[1]).put("lastModifiedDateTime", now());
                }
            }
        }
        return Reply.empty(204);
    }

    /** The chats, or those the user is a member of. */
    private Res chats(String userId) {
        ArrayNode all = arr(t, "chats");
        Res r = coll("chat", null, () -> list(all).stream().filter(c -> userId == null
                || storedMembers(arr(c, "members")).list().stream().anyMatch(m -> m[0].equals(userId))).toList(), null);
        r.item = c -> {
            Res e = entity("chat", c, null);
            e.delete = () -> remove(all, c);
            e.patch = body -> {
                if (body.has("topic") && c.path("chatType").asText().equals("oneOnOne")) {
                    throw badRequest("The topic of a oneOnOne chat cannot be set.");
                }
                return patch(e, body, false);
            };
            return e;
        };
        r.post = b -> createChat(object(b));
        return r;
    }

    private Reply createChat(ObjectNode body) {
        String type = required(body, "chatType");
        List<String> users = new ArrayList<>();
        body.path("members").forEach(m -> users.add(existingUser(bindId(m.path("user@odata.bind").asText(m.path("userId").asText(""))))));
        boolean one = type.equals("oneOnOne");
        if ((!one && !type.equals("group")) || (one ? users.size() != 2 || users.get(0).equals(users.get(1)) : users.size() < 2)) {
            throw badRequest("chatType must be oneOnOne (two members) or group (two or more members).");
        }
        // A oneOnOne chat between the same two users is the existing one.
        String id = "19:" + (one ? users.stream().sorted().reduce((a, b) -> a + "_" + b).get() + "@unq.gbl.spaces" : hex(32) + "@thread.v2");
        ObjectNode c = byId(arr(t, "chats"), id);
        if (c == null) {
            c = arr(t, "chats").addObject().put("id", id).put("topic", one ? null : body.path("topic").asText(null))
                    .put("createdDateTime", now()).put("chatType", type);
            Members m = storedMembers(c.putArray("members"));
            users.forEach(u -> m.add(u, List.of("owner")));
            normalizeChat(c);
        }
        return Reply.json(201, view(entity("chat", c, null)));
    }

    private Reply createMeeting(ObjectNode user, ObjectNode body) {
        // A meeting has the properties of its defaults and its times.
        body.fieldNames().forEachRemaining(name -> {
            if (!t.path("defaults").path("onlineMeeting").has(name) && !name.matches("startDateTime|endDateTime")) {
                throw badRequest("Invalid property '" + name + "'.");
            }
        });
        ObjectNode m = body.deepCopy().put("id", b64("1*" + user.path("id").asText() + "*0**" + hex(32))).put("creationDateTime", now());
        if (!m.has("startDateTime")) {
            m.put("startDateTime", now()).put("endDateTime", Instant.now().plus(1, ChronoUnit.HOURS).truncatedTo(ChronoUnit.MILLIS).toString());
        }
        arr(user, "onlineMeetings").add(m);
        normalizeMeeting(user, m);
        return Reply.json(201, view(entity("onlineMeeting", m, null)));
    }

    private static byte[] bytes(JsonNode item) {
        return item.has("contentBase64") ? Base64.getMimeDecoder().decode(item.path("contentBase64").asText())
                : item.path("content").asText("").getBytes(StandardCharsets.UTF_8);
    }

    /** A file's bytes: drives/{d}/items/{i}/content and the pre-authenticated download link. */
    Reply content(String driveId, String itemId) {
        ObjectNode drive = byId(t.get("drives"), driveId);
        ObjectNode item = drive == null ? null : byId(drive.get("items"), itemId);
        if (item == null || !item.has("file")) {
            throw error(404, "itemNotFound", "The resource could not be found.");
        }
        return new Reply(200, bytes(item), item.path("file").path("mimeType").asText());
    }

    // ---- search and reports -------------------------------------------------------------------

    private static String plain(JsonNode m) {
        return m.path("body").path("content").asText("").replaceAll("<[^>]*>", "").replace("&nbsp;", " ").trim();
    }

    /** Every message of the tenant: channel posts with their replies, then chat messages. */
    private List<ObjectNode> allMessages() {
        List<ObjectNode> all = new ArrayList<>();
        for (ObjectNode g : list(t.get("groups"))) {
            for (ObjectNode ch : list(g.path("team").path("channels"))) {
                for (ObjectNode m : list(ch.get("messages"))) {
                    all.add(m);
                    all.addAll(list(m.get("replies")));
                }
            }
        }
        list(t.get("chats")).forEach(c -> all.addAll(list(c.get("messages"))));
        return all;
    }

    /** search/query for chatMessage: every word of the query string must occur; newest first. */
    private Reply search(ObjectNode body) {
        JsonNode req = body.path("requests").path(0);
        // Microsoft Graph's search also covers other entity types, such as driveItem, message and
        // event. The stub reads only the first entry of requests and answers only chatMessage.
        if (!texts(req.path("entityTypes")).contains("chatMessage")) {
            throw badRequest("The stand-in searches only the entity type 'chatMessage'.");
        }
        List<String> terms = List.of(required(req.path("query"), "queryString").replace("\"", " ").trim().toLowerCase().split("\\s+"));
        List<ObjectNode> hits = allMessages().stream().filter(m -> m.path("deletedDateTime").isNull()
                && terms.stream().allMatch(w -> (plain(m) + " " + m.path("subject").asText("")).toLowerCase().contains(w)))
                .sorted(Comparator.comparing((ObjectNode m) -> m.path("createdDateTime").asText()).reversed()).toList();
        int from = Math.max(0, req.path("from").asInt(0));
        int to = Math.min(hits.size(), from + req.path("size").asInt(25));
        ObjectNode out = F.objectNode();
        ObjectNode v = out.putArray("value").addObject();
        terms.forEach(v.putArray("searchTerms")::add);
        ObjectNode box = v.putArray("hitsContainers").addObject();
        ArrayNode found = box.putArray("hits");
        for (int i = from; i < to; i++) {
            ObjectNode m = hits.get(i);
            String summary = plain(m);
            for (String w : terms) {
                summary = summary.replaceAll("(?i)(" + Pattern.quote(w) + ")", "<c0>$1</c0>");
            }
            ObjectNode r = found.addObject().put("hitId", m.path("id").asText()).put("rank", i + 1).put("summary", summary).putObject("resource");
            r.put("@odata.type", "#microsoft.graph.chatMessage");
            for (String k : new String[] {"id", "createdDateTime", "lastModifiedDateTime", "subject", "importance", "etag", "chatId", "channelIdentity"}) {
                r.set(k, m.path(k).deepCopy());
            }
            ObjectNode u = user(m.path("from").path("user").path("id").asText());
            r.put("webLink", m.path("webUrl").asText(null)).putObject("from").putObject("emailAddress")
                    .put("name", u == null ? null : u.path("displayName").asText()).put("address", u == null ? null : u.path("mail").asText(null));
        }
        box.put("total", hits.size()).put("moreResultsAvailable", to < hits.size());
        return Reply.json(200, out);
    }

    /** getTeamsUserActivityCounts as CSV, one line a day, counted from the tenant's messages and calls. */
    private Reply activityReport(String period) {
        if (!period.matches("D(7|30|90|180)")) {
            throw badRequest("Invalid value '" + period + "' for parameter period; use D7, D30, D90 or D180.");
        }
        int days = Integer.parseInt(period.substring(1));
        LocalDate end = t.hasNonNull("reportRefreshDate") ? LocalDate.parse(t.path("reportRefreshDate").asText()) : LocalDate.now(ZoneOffset.UTC);
        // Columns: team chat, private chat, calls, meetings, posts, replies, urgent.
        Map<LocalDate, int[]> counts = new HashMap<>();
        for (ObjectNode m : allMessages()) {
            int[] c = counts.computeIfAbsent(day(m.path("createdDateTime")), d -> new int[7]);
            boolean chat = m.path("chatId").isTextual();
            c[chat ? 1 : 0]++;
            c[chat ? 0 : m.path("replyToId").isTextual() ? 5 : 4] += chat ? 0 : 1;
            c[6] += m.path("importance").asText().equals("urgent") ? 1 : 0;
        }
        for (ObjectNode cr : list(t.get("callRecords"))) {
            counts.computeIfAbsent(day(cr.path("startDateTime")), d -> new int[7])[cr.path("type").asText().equals("groupCall") ? 3 : 2]++;
        }
        StringBuilder csv = new StringBuilder("Report Refresh Date,Report Date,Team Chat Messages,Private Chat Messages,"
                + "Calls,Meetings,Post Messages,Reply Messages,Urgent Messages,Report Period\n");
        for (int i = 0; i < days; i++) {
            LocalDate d = end.minusDays(i);
            csv.append(end).append(',').append(d);
            for (int n : counts.getOrDefault(d, new int[7])) {
                csv.append(',').append(n);
            }
            csv.append(',').append(days).append('\n');
        }
        // The stub returns the CSV body directly with 200. Microsoft Graph answers report
        // functions with 302 Found and a Location header that points to a pre-authenticated
        // download URL for the CSV.
        return Reply.text(200, csv.toString(), "text/csv;charset=utf-8");
    }

    private static LocalDate day(JsonNode when) {
        Instant at = OData.instant(when.asText());
        return at == null ? LocalDate.MIN : LocalDate.ofInstant(at, ZoneOffset.UTC);
    }

    // ---- the seed: fill in what it leaves out, in the service's shapes -------------------------

    void normalizeTenant() {
        list(t.get("users")).forEach(u -> {
            fill(u, "user");
            ((ObjectNode) u.get("presence")).put("id", u.path("id").asText());
            list(u.get("onlineMeetings")).forEach(m -> normalizeMeeting(u, m));
        });
        list(t.get("drives")).forEach(d -> list(d.get("items")).forEach(i -> normalizeItem(d, i)));
        list(t.get("groups")).forEach(this::normalizeGroup);
        list(t.get("chats")).forEach(this::normalizeChat);
        list(t.get("teamsApps")).forEach(a -> list(a.get("appDefinitions")).forEach(d -> d.put("teamsAppId", a.path("id").asText())));
    }

    /** Sets a property the object lacks. */
    private static void def(ObjectNode o, String key, JsonNode value) {
        if (!o.has(key)) {
            o.set(key, value == null ? F.nullNode() : value.deepCopy());
        }
    }

    private void normalizeGroup(ObjectNode g) {
        fill(g, "group");
        if (!g.has("mail")) {
            g.put("mail", g.path("mailEnabled").asBoolean() ? g.path("mailNickname").asText() + "@" + t.path("domain").asText() : null);
        }
        def(g, "createdDateTime", F.textNode(now()));
        def(g, "renewedDateTime", g.get("createdDateTime"));
        if (g.get("team") instanceof ObjectNode team) {
            normalizeTeam(g, team.put("id", g.path("id").asText()));
        }
    }

    private void normalizeTeam(ObjectNode g, ObjectNode team) {
        fill(team, "team");
        List.of("displayName", "description", "createdDateTime").forEach(k -> def(team, k, g.get(k)));
        def(team, "internalId", F.textNode("19:" + hex(32) + "@thread.tacv2"));
        team.put("tenantId", tenantId()).put("webUrl", url("team", team.path("internalId").asText()) + "?groupId=" + g.path("id").asText());
        if (!g.hasNonNull("driveId")) {
            ObjectNode drive = arr(t, "drives").addObject().put("id", "b!" + b64(g.path("id").asText())).put("name", "Documents")
                    .put("driveType", "documentLibrary");
            arr(drive, "items").addObject().put("id", "01" + hex(24).toUpperCase()).put("name", "root").putObject("root");
            list(drive.get("items")).forEach(i -> normalizeItem(drive, i));
            g.put("driveId", drive.path("id").asText());
        }
        ArrayNode channels = arr(team, "channels");
        if (channels.isEmpty()) {
            channels.addObject().put("id", "19:" + hex(32) + "@thread.tacv2").put("displayName", "General");
        }
        list(channels).forEach(ch -> normalizeChannel(team, ch));
        if (team.get("schedule") instanceof ObjectNode s) {
            normalizeSchedule(team, s);
        }
    }

    private void normalizeChannel(ObjectNode team, ObjectNode ch) {
        String teamId = team.path("id").asText();
        fill(ch, "channel");
        def(ch, "createdDateTime", team.get("createdDateTime"));
        ch.put("tenantId", tenantId()).put("webUrl", url("channel", ch.path("id").asText(), ch.path("displayName").asText())
                + "?groupId=" + teamId + "&tenantId=" + tenantId());
        if (!ch.path("filesFolder").isObject()) {
            // A new channel gets a folder of its name in the team's drive.
            ObjectNode drive = byId(t.get("drives"), byId(t.get("groups"), teamId).path("driveId").asText());
            String root = list(drive.get("items")).stream().filter(x -> x.has("root")).findFirst().orElseThrow().path("id").asText();
            ObjectNode folder = arr(drive, "items").addObject().put("id", "01" + hex(24).toUpperCase()).put("name", ch.path("displayName").asText());
            folder.putObject("parentReference").put("id", root);
            normalizeItem(drive, folder);
            ch.putObject("filesFolder").put("driveId", drive.path("id").asText()).put("itemId", folder.path("id").asText());
        }
        list(ch.get("messages")).forEach(m -> normalizeMessage(m, teamId, ch.path("id").asText(), null, null));
        list(ch.get("tabs")).forEach(tab -> tab.put("webUrl", url("entity", tab.path("teamsAppId").asText(), tab.path("id").asText())));
    }

    private void normalizeMessage(ObjectNode m, String teamId, String channelId, String chatId, String replyTo) {
        if (!m.has("id")) {
            // Message ids are the creation time in milliseconds, as the service makes them.
            m.put("id", String.valueOf(OData.instant(m.path("createdDateTime").asText()).toEpochMilli()));
        }
        if (m.path("from").isTextual()) {
            m.set("from", F.objectNode().putNull("application").putNull("device").set("user", userIdentity(m.path("from").asText())));
        }
        if (m.path("body").isTextual()) {
            String text = m.path("body").asText();
            m.putObject("body").put("contentType", text.contains("<") ? "html" : "text").put("content", text);
        }
        m.put("etag", m.path("id").asText()).put("chatId", chatId).put("replyToId", replyTo)
                .put("webUrl", url("message", channelId != null ? channelId : chatId, m.path("id").asText()));
        def(m, "lastModifiedDateTime", m.get("createdDateTime"));
        if (channelId != null) {
            m.putObject("channelIdentity").put("teamId", teamId).put("channelId", channelId);
        }
        fill(m, "chatMessage");
        for (ObjectNode mention : list(m.get("mentions"))) {
            if (mention.path("mentioned").path("user") instanceof ObjectNode who && !who.has("displayName")) {
                who.setAll(userIdentity(who.path("id").asText()));
            }
        }
        if (channelId != null && replyTo == null) {
            list(arr(m, "replies")).forEach(r -> normalizeMessage(r, teamId, channelId, null, m.path("id").asText()));
        }
    }

    private void normalizeSchedule(ObjectNode team, ObjectNode s) {
        fill(s.put("id", team.path("id").asText()), "schedule");
        for (String[] kind : SCHEDULE) {
            for (ObjectNode o : list(arr(s, kind[0]))) {
                fill(o, kind[1]);
                def(o, "createdDateTime", team.get("createdDateTime"));
                def(o, "lastModifiedDateTime", o.get("createdDateTime"));
            }
        }
    }

    private void normalizeChat(ObjectNode c) {
        fill(c, "chat");
        def(c, "lastUpdatedDateTime", c.get("createdDateTime"));
        c.put("tenantId", tenantId()).put("webUrl", url("chat", c.path("id").asText(), "0") + "?tenantId=" + tenantId());
        list(c.get("members")).forEach(m -> {
            if (!m.has("roles")) {
                m.putArray("roles").add("owner");
            }
        });
        list(c.get("messages")).forEach(m -> normalizeMessage(m, null, null, c.path("id").asText(), null));
    }

    private void normalizeMeeting(ObjectNode user, ObjectNode m) {
        String thread = "19:meeting_" + UUID.nameUUIDFromBytes(m.path("id").asText().getBytes(StandardCharsets.UTF_8)) + "@thread.v2";
        fill(m, "onlineMeeting");
        def(m, "creationDateTime", m.get("startDateTime"));
        m.put("joinWebUrl", url("meetup-join", thread, "0"));
        m.withObjectProperty("chatInfo").put("threadId", thread).put("messageId", "0");
        m.withObjectProperty("joinMeetingIdSettings").put("joinMeetingId", String.valueOf(Math.abs((long) thread.hashCode())));
        m.withObjectProperty("participants").withObjectProperty("organizer").put("upn", user.path("userPrincipalName").asText()).put("role", "presenter")
                .withObjectProperty("identity").putObject("user").put("id", user.path("id").asText())
                .put("displayName", user.path("displayName").asText()).put("tenantId", tenantId());
    }

    private void normalizeItem(ObjectNode drive, ObjectNode item) {
        def(item, "createdDateTime", F.textNode(now()));
        def(item, "lastModifiedDateTime", item.get("createdDateTime"));
        String name = item.path("name").asText();
        item.put("webUrl", stub.baseUrl() + "sites/" + GraphStub.enc(drive.path("id").asText()) + "/" + GraphStub.enc(name));
        if (item.has("content") || item.has("contentBase64")) {
            String mime = Map.of("txt", "text/plain", "csv", "text/csv", "md", "text/markdown", "png", "image/png")
                    .getOrDefault(name.substring(name.lastIndexOf('.') + 1).toLowerCase(), "application/octet-stream");
            def(item.withObjectProperty("file"), "mimeType", F.textNode(mime));
        } else if (!item.has("folder")) {
            item.putObject("folder");
        }
    }
}
