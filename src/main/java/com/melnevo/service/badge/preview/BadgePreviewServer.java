/*
 * Runs a small Jetty server that serves one HTML page for comparing badges side by side: for each
 * labelled sample request, the page embeds two images, one loaded from a local server and one from
 * the production server, with the same path and query. The page is assembled once when the handler
 * is created, from the static ordered map of sample paths. It is then written unchanged for every
 * GET, whatever its path. The browser, not this server, fetches the badge images, so both target
 * servers must be reachable from wherever the page is viewed.
 */
package com.melnevo.service.badge.preview;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.Callback;

/**
 * Used during development to compare the production badges with the locally rendered ones.
 */
public class BadgePreviewServer {

    public static void main(String[] args) throws Exception {
        // Port 8081 keeps this server apart from the local badge server on 8080 that the page
        // points at, so both can run at once.
        Server server = new Server(8081);
        server.setHandler(new StaticHtmlHandler());

        System.out.println("Starting Jetty server on http://localhost:8081");
        server.start();
        // join blocks the main thread until the server stops, keeping the process alive after
        // start returns.
        server.join();
    }

    public static class StaticHtmlHandler extends Handler.Sequence {

        /**
         * buildContent replaces the literal {BADGES} marker by plain text substitution; the up
         * class lifts the (local) and (prod) labels by 5 pixels to line up with the images.
         */
        private static final String PAGE_WRAPPER = """
                <!DOCTYPE html>
                <html>
                <head>
                	<meta charset="utf-8">
                	<meta name="viewport" content="width=device-width, initial-scale=1">
                	<title>Badge Comparison</title>
                	<style>
                		img { border: 1px solid black; }
                		.up { top: -5px; position: relative; }
                	</style>
                </head>
                <body>
                <h1>Badge Comparison</h1>
                {BADGES}
                </body>
                </html>
                """;

        /**
         * Neither base ends in a slash, because every sample path begins with one and the two are
         * joined by plain concatenation.
         */
        private static final String LOCAL_URL = "http://127.0.0.1:8080";

        private static final String PROD_URL = "https://prod.example";

        /**
         * Entries keep insertion order thanks to LinkedHashMap. On a duplicate key the merge
         * function keeps the first value, so each entry needs a unique label to appear.
         */
        private static final Map<String, String> badges = Stream.of(
                Map.entry("commit-alerts", "/api/badges/commit-alerts/static?commitAlerts=123"),
                Map.entry("critical-change", "/api/badges/critical-change/static" +
                        "?title=Example" +
                        "&text=Some%20Text" +
                        "&color=%23f542cb" +
                        "&tooltip=Some%20tooltip%20text" +
                        "&link=https%3A%2F%2Fdocs.example%2Fhowto%2Ftracking-critical-changes-in-merge-requests%2F%23tracking-of-critical-changes-in-merge-requests"),
                Map.entry("findings", "/api/badges/findings/static?added=123&changed=456&removed=789"),
                Map.entry("findings (removed only)", "/api/badges/findings/static?removed=42"),
                Map.entry("findings (zero findings)", "/api/badges/findings/static?added=0&changed=0&removed=0"),
                Map.entry("metric-group", "/api/badges/metric-group/static?metricGroupName=Example&metricsWithoutData=10" +
                        "&deterioratedMetrics=20&stableMetrics=30&improvedMetrics=40&newThresholdViolations=50" +
                        "&incompleteBuildText=1%2F3"),
                Map.entry("metric (red)", "/api/badges/metric/static?metric=Example%20Metric&value=Example%20Value&color=RED&incompleteBuildText=1%2F4"),
                Map.entry("metric (orange)", "/api/badges/metric/static?metric=Example%20Metric&value=Example%20Value&color=ORANGE"),
                Map.entry("metric (yellow)", "/api/badges/metric/static?metric=Example%20Metric&value=Example%20Value&color=YELLOW&incompleteBuildText=1%2F4"),
                Map.entry("metric (green)", "/api/badges/metric/static?metric=Example%20Metric&value=A%20very%20long%20Example%20Value&color=GREEN&incompleteBuildText=1%2F4"),
                Map.entry("metric (baseline)", "/api/badges/metric/static?metric=Example%20Metric&value=Example%20Value&color=BASELINE&incompleteBuildText=1%2F4"),
                Map.entry("metric (unknown)", "/api/badges/metric/static?metric=Example%20Metric&value=Another%20Example%20Value&color=UNKNOWN&incompleteBuildText=1%2F4"),
                Map.entry("metric (without value)", "/api/badges/metric/static?metric=Example%20Metric&color=RED&incompleteBuildText=1%2F4"),
                Map.entry("metric (compact)", "/api/badges/metric/static?metric=Example%20Metric&value=Example%20Value&color=GREEN&incompleteBuildText=1%2F4&compact=true"),
                Map.entry("spec-items (1)", "/api/badges/spec-items/static?affectedItems=1"),
                Map.entry("spec-items (123)", "/api/badges/spec-items/static?affectedItems=123"),
                Map.entry("spec-items (123456)", "/api/badges/spec-items/static?affectedItems=123456"),
                Map.entry("test-gap", "/api/badges/test-gap/static?ratio=0.42&testedChurn=10&untestedChange=20&untestedAddition=5&incompleteBuildText=1%2F2"),
                Map.entry("test-gap (assessment format)", "/api/badges/test-gap/static?ratio=0.42&testedChurn=10&untestedChange=20&untestedAddition=5&format=assessment&incompleteBuildText=1%2F2"),
                Map.entry("test-gap (assessment format, compact)", "/api/badges/test-gap/static?ratio=0.42&testedChurn=10&untestedChange=20&untestedAddition=5&format=assessment&incompleteBuildText=1%2F2&compact=true"),
                Map.entry("test-gap (assessment format, zero methods)", "/api/badges/test-gap/static?ratio=0.42&testedChurn=0&untestedChange=0&untestedAddition=0&format=assessment&incompleteBuildText=1%2F2"),
                Map.entry("project test-gap/issue badge error (View using Right-Click > Open Image in New Tab)", "/api/projects/foo/issues/18/findings-badge")
        ).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (a, b) -> a, LinkedHashMap::new));

        /**
         * Built at construction from the static map, which is initialized first, so a changed
         * sample list only shows after the server restarts.
         */
        private final String CONTENT = buildContent();

        private static String buildContent() {
            // For each entry, this emits an h2 with the label, then the local image and the
            // production image, each followed by its label span and a line break; labels and paths
            // are inserted as written, with no HTML escaping.
            String badgesHtml = badges.entrySet().stream().map(entry -> String.format(
                    "<h2>%s</h2><img src=\"%s\"> <span class=\"up\">(local)</span><br><img src=\"%s\"> <span class=\"up\">(prod)</span><br>",
                    entry.getKey(), LOCAL_URL + entry.getValue(), PROD_URL + entry.getValue())).collect(Collectors.joining());
            return PAGE_WRAPPER.replace("{BADGES}", badgesHtml);
        }

        @Override
        public boolean handle(Request request, Response response, Callback callback) throws Exception {
            // Any method other than GET, HEAD included, returns false and is left unhandled for
            // Jetty to answer.
            if (!"GET".equals(request.getMethod())) {
                return false;
            }

            response.setStatus(200);
            response.getHeaders().put("Content-Type", "text/html; charset=utf-8");
            // The true flag marks this as the last write, and the passed callback completes when
            // the write finishes, so the handler must not complete it itself; returning true tells
            // Jetty the request is taken.
            response.write(true, ByteBuffer.wrap(CONTENT.getBytes(StandardCharsets.UTF_8)), callback);
            return true;
        }
    }
}
