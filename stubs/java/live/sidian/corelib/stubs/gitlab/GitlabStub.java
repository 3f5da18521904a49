/*
 * Stands in for a GitLab server (REST API v4), for GitlabHelper through the real gitlab4j client.
 * Answers GET /api/v4/projects, /projects/{id}/repository/branches, /projects/{id}/repository/commits
 * (ref_name, since, until) and /projects/{id}/repository/commits/{sha} (with stats), computed with JGit
 * from the bare repositories <root>/<group>/<project>.git (project ids: 1.. in path order), with the
 * pagination headers (X-Page, X-Per-Page, X-Total, X-Total-Pages, X-Next-Page) that gitlab4j's Pager reads.
 * Requests must carry the PRIVATE-TOKEN given to the constructor.
 */
package live.sidian.corelib.stubs.gitlab;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.diff.Edit;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.CommitTimeRevFilter;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.util.io.DisabledOutputStream;

public class GitlabStub implements Closeable {

    private static final ObjectMapper JSON = new ObjectMapper();
    private final HttpServer server;
    private final File root;
    private final String token;

    public GitlabStub(File root, String token) throws IOException {
        this.root = root;
        this.token = token;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/v4/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String rawQuery = ex.getRequestURI().getRawQuery();
        for (String kv : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] p = kv.split("=", 2);
            q.put(p[0], p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
        }
        String[] seg = ex.getRequestURI().getPath().substring("/api/v4/".length()).split("/");
        try {
            if (!token.equals(ex.getRequestHeaders().getFirst("PRIVATE-TOKEN"))) {
                send(ex, 401, Map.of("message", "401 Unauthorized"), null);
                return;
            }
            List<File> repos = repos();
            if (seg.length == 1 && seg[0].equals("projects")) {
                List<Object> projects = new ArrayList<>();
                for (int i = 0; i < repos.size(); i++) {
                    projects.add(project(i + 1, repos.get(i)));
                }
                page(ex, q, projects);
                return;
            }
            int id = Integer.parseInt(seg[1]);
            if (seg.length < 4 || !seg[0].equals("projects") || !seg[2].equals("repository") || id < 1 || id > repos.size()) {
                send(ex, 404, Map.of("message", "404 Not Found"), null);
                return;
            }
            try (Repository repo = new FileRepositoryBuilder().setGitDir(repos.get(id - 1)).setMustExist(true).build();
                 RevWalk walk = new RevWalk(repo)) {
                if (seg[3].equals("branches")) {
                    List<Object> branches = new ArrayList<>();
                    for (Ref ref : repo.getRefDatabase().getRefsByPrefix("refs/heads/")) {
                        String name = Repository.shortenRefName(ref.getName());
                        // "merged" and "protected" are always false here, whereas GitLab reports
                        // each branch's actual merge and protection state.
                        branches.add(Map.of("name", name, "default", name.equals(repo.getBranch()), "merged", false,
                                "protected", false, "commit", commit(walk.parseCommit(ref.getObjectId()))));
                    }
                    page(ex, q, branches);
                } else if (seg[3].equals("commits") && seg.length == 4) {
                    ObjectId head = repo.resolve(q.getOrDefault("ref_name", repo.getBranch()));
                    List<Object> commits = new ArrayList<>();
                    if (head != null) {
                        walk.markStart(walk.parseCommit(head));
                        walk.setRevFilter(CommitTimeRevFilter.between(date(q.get("since"), 0), date(q.get("until"), Integer.MAX_VALUE * 1000L)));
                        walk.forEach(c -> commits.add(commit(c)));
                    }
                    page(ex, q, commits);
                } else if (seg[3].equals("commits")) {
                    ObjectId sha = repo.resolve(seg[4] + "^{commit}");
                    if (sha == null) {
                        send(ex, 404, Map.of("message", "404 Commit Not Found"), null);
                        return;
                    }
                    RevCommit c = walk.parseCommit(sha);
                    Map<String, Object> body = commit(c);
                    body.put("stats", stats(repo, walk, c));
                    send(ex, 200, body, null);
                } else {
                    send(ex, 404, Map.of("message", "404 Not Found"), null);
                }
            }
        } catch (Exception e) {
            send(ex, 500, Map.of("message", String.valueOf(e)), null);
        }
    }

    /**
     * <root>/<group>/<project>.git, sorted by path
     */
    private List<File> repos() {
        List<File> repos = new ArrayList<>();
        File[] groups = root.listFiles(File::isDirectory);
        for (File group : groups == null ? new File[0] : groups) {
            File[] projects = group.listFiles(f -> f.isDirectory() && f.getName().endsWith(".git"));
            repos.addAll(Arrays.asList(projects == null ? new File[0] : projects));
        }
        repos.sort(null);
        return repos;
    }

    private static Map<String, Object> project(int id, File gitDir) {
        String group = gitDir.getParentFile().getName();
        String name = gitDir.getName().substring(0, gitDir.getName().length() - ".git".length());
        // The namespace id is the group name's hash cut to 16 bits, and the project id is the
        // repository's position in path order, where GitLab gives stored ids; a project also
        // carries only these few fields, far fewer than GitLab returns.
        Map<String, Object> ns = Map.of("id", group.hashCode() & 0xffff, "name", group, "path", group, "kind", "group", "full_path", group);
        return Map.of("id", id, "name", name, "path", name, "path_with_namespace", group + "/" + name, "namespace", ns);
    }

    private static Map<String, Object> commit(RevCommit c) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", c.name());
        m.put("short_id", c.abbreviate(8).name());
        m.put("title", c.getShortMessage());
        m.put("message", c.getFullMessage());
        m.put("author_name", c.getAuthorIdent().getName());
        m.put("author_email", c.getAuthorIdent().getEmailAddress());
        m.put("authored_date", c.getAuthorIdent().getWhen().toInstant().toString());
        m.put("committer_name", c.getCommitterIdent().getName());
        m.put("committer_email", c.getCommitterIdent().getEmailAddress());
        m.put("committed_date", Instant.ofEpochSecond(c.getCommitTime()).toString());
        m.put("created_at", Instant.ofEpochSecond(c.getCommitTime()).toString());
        m.put("parent_ids", Arrays.stream(c.getParents()).map(ObjectId::name).collect(Collectors.toList()));
        return m;
    }

    /**
     * Lines added and deleted against the first parent (the empty tree for a root commit), as GitLab counts them.
     */
    private static Map<String, Object> stats(Repository repo, RevWalk walk, RevCommit c) throws IOException {
        int additions = 0, deletions = 0;
        try (DiffFormatter diff = new DiffFormatter(DisabledOutputStream.INSTANCE)) {
            diff.setRepository(repo);
            for (DiffEntry entry : diff.scan(c.getParentCount() == 0 ? null : walk.parseCommit(c.getParent(0)).getTree(), c.getTree())) {
                for (Edit edit : diff.toFileHeader(entry).toEditList()) {
                    additions += edit.getLengthB();
                    deletions += edit.getLengthA();
                }
            }
        }
        return Map.of("additions", additions, "deletions", deletions, "total", additions + deletions);
    }

    private static Date date(String iso, long otherwise) {
        return new Date(iso == null ? otherwise : Instant.parse(iso).toEpochMilli());
    }

    private static void page(HttpExchange ex, Map<String, String> q, List<Object> all) throws IOException {
        // per_page is taken as given, with no cap at 100 as GitLab applies, so a client that asks
        // for more gets every item on one page.
        int perPage = Integer.parseInt(q.getOrDefault("per_page", "20"));
        int page = Integer.parseInt(q.getOrDefault("page", "1"));
        int totalPages = Math.max(1, (all.size() + perPage - 1) / perPage);
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("X-Page", String.valueOf(page));
        headers.put("X-Per-Page", String.valueOf(perPage));
        headers.put("X-Total", String.valueOf(all.size()));
        headers.put("X-Total-Pages", String.valueOf(totalPages));
        headers.put("X-Next-Page", page < totalPages ? String.valueOf(page + 1) : "");
        headers.put("X-Prev-Page", page > 1 ? String.valueOf(page - 1) : "");
        int from = Math.min(all.size(), (page - 1) * perPage);
        send(ex, 200, all.subList(from, Math.min(all.size(), from + perPage)), headers);
    }

    private static void send(HttpExchange ex, int status, Object body, Map<String, String> headers) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(body);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        if (headers != null) {
            headers.forEach(ex.getResponseHeaders()::set);
        }
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
