package stubs;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

/**
 * Stand-in for the campus wiki (https://wiki.campus.example): pages by name under /wiki/, the
 * root redirects to the front page; bodies go gzip-compressed and chunked, as the real one sends.
 */
public final class WikiStub implements Stubs.Site {

    private final Map<String, String> pages = new ConcurrentHashMap<>();

    /** Writes or replaces a page. */
    public void put(String name, String html) { pages.put(name, html); }

    @Override
    public void handle(Stubs.Req r) throws Exception {
        if (r.path.equals("/")) { r.redirect("/wiki/" + "Main"); return; }
        String name = r.path.startsWith("/wiki/")
                ? URLDecoder.decode(r.path.substring(6), StandardCharsets.UTF_8) : "";
        String html = pages.get(name);
        if (html == null) { r.send(404, "text/html;charset=utf-8", SchoolStub.page("没有这一页", name)); return; }
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (GZIPOutputStream g = new GZIPOutputStream(z)) { g.write(SchoolStub.page(name, html).getBytes(StandardCharsets.UTF_8)); }
        boolean gzip = String.valueOf(r.header("Accept-Encoding")).contains("gzip");
        byte[] body = gzip ? z.toByteArray() : SchoolStub.page(name, html).getBytes(StandardCharsets.UTF_8);
        r.ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        if (gzip) r.ex.getResponseHeaders().set("Content-Encoding", "gzip");
        r.ex.sendResponseHeaders(200, 0);   // 0 = chunked
        try (OutputStream o = r.ex.getResponseBody()) { o.write(body); }
    }
}
