// Not part of the platform stand-in: launches a real search server (an OpenSearch node embedded in
// this JVM, single node, loopback only, with the common analyzers) for the search index config jobs
// to talk to. Run it for a user's run (see README), or start one from a test with start(home, port)
// on port 0 (a free port).
package host;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.opensearch.analysis.common.CommonAnalysisPlugin;
import org.opensearch.common.settings.Settings;
import org.opensearch.http.HttpServerTransport;
import org.opensearch.node.InternalSettingsPreparer;
import org.opensearch.node.Node;
import org.opensearch.transport.Netty4Plugin;

public final class SearchServer extends Node {

    private SearchServer(Settings settings) {
        super(InternalSettingsPreparer.prepareEnvironment(settings, Collections.emptyMap(), null, () -> "n1"),
                List.of(Netty4Plugin.class, CommonAnalysisPlugin.class), true);
    }

    /** Starts a node keeping its data under home, its HTTP API on 127.0.0.1:port (0: a free one). */
    public static SearchServer start(Path home, int port) throws Exception {
        Settings settings = Settings.builder()
                .put("path.home", home.toString())
                .put("cluster.name", "pbd-search")
                .put("node.name", "n1")
                .put("node.processors", 1)
                .put("discovery.type", "single-node")
                .put("network.host", "127.0.0.1")
                .put("http.port", port)
                .put("transport.port", 0)
                .put("transport.type", "netty4")
                .put("http.type", "netty4")
                .put("cluster.routing.allocation.disk.threshold_enabled", false)
                .build();
        SearchServer node = new SearchServer(settings);
        node.start();
        return node;
    }

    public String address() {
        return "http://127.0.0.1:" + injector().getInstance(HttpServerTransport.class).boundAddress().publishAddress().getPort();
    }

    /** Arguments: the HTTP port (default 9200) and the data folder (default a new temporary one). */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9200;
        Path home = args.length > 1 ? Files.createDirectories(Path.of(args[1])) : Files.createTempDirectory("pbd-search");
        SearchServer node = start(home, port);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                node.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));
        System.out.println("search server at " + node.address() + " (data in " + home + "), Ctrl-C stops it");
        Thread.currentThread().join();
    }
}
