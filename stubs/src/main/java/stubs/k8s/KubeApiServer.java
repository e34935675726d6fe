package stubs.k8s;

import io.fabric8.kubernetes.api.model.HasMetadata;
import io.fabric8.kubernetes.client.Config;
import io.fabric8.kubernetes.client.DefaultKubernetesClient;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.server.mock.KubernetesAttributesExtractor;
import io.fabric8.kubernetes.client.server.mock.KubernetesCrudDispatcher;
import io.fabric8.kubernetes.client.server.mock.KubernetesMockServer;
import io.fabric8.kubernetes.client.server.mock.KubernetesResponseComposer;
import io.fabric8.mockwebserver.Context;
import io.fabric8.mockwebserver.crud.AttributeSet;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;

import okhttp3.mockwebserver.MockWebServer;

/**
 * Stand-in for a Kubernetes cluster's API server: the fabric8 mock server in CRUD mode (objects
 * are stored as they are posted, listed, read, replaced and deleted), over plain HTTP on
 * 127.0.0.1 with an ephemeral port.
 *
 * <pre>
 * KubeApiServer [--kubeconfig FILE] [SEED.yaml ...]
 * </pre>
 * starts one, creates the objects of the seed manifests, prints a kube config for it (also
 * written to FILE) and serves until stopped.
 */
public class KubeApiServer {
    private final KubernetesMockServer server = new KubernetesMockServer(new Context(), new MockWebServer(),
            new HashMap<>(), new KubernetesCrudDispatcher(new GroupPaths(), new KubernetesResponseComposer()), false);

    public static void main(String[] args) throws Exception {
        KubeApiServer api = new KubeApiServer();
        Path kubeconfig = null;
        try {
            for (int i = 0; i < args.length; i++) {
                if (args[i].equals("--kubeconfig")) {
                    kubeconfig = Paths.get(args[++i]);
                } else {
                    api.seed(args[i]);
                }
            }
        } catch (Exception e) {
            api.stop();
            throw e;
        }
        if (kubeconfig != null) {
            api.writeKubeConfig(kubeconfig);
        }
        System.out.println(api.kubeConfig());
        System.out.flush();
        Thread.currentThread().join();
    }

    public KubeApiServer() throws IOException {
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    /**
     * Creates (or replaces) every object of the manifest file, each in its own namespace.
     */
    public KubeApiServer seed(String manifestFile) throws IOException {
        try (InputStream in = new FileInputStream(manifestFile);
             KubernetesClient client = client()) {
            for (HasMetadata item : client.load(in).get()) {
                String namespace = item.getMetadata().getNamespace();
                if (namespace != null) {
                    client.resource(item).inNamespace(namespace).createOrReplace();
                } else {
                    client.resource(item).createOrReplace();
                }
            }
        }
        return this;
    }

    /**
     * A kube config whose current context is this server, with a token it does not check.
     */
    public String kubeConfig() {
        return "apiVersion: v1\nkind: Config\n"
                + "clusters:\n- name: stand-in\n  cluster:\n    server: http://127.0.0.1:" + server.getPort() + "\n"
                + "users:\n- name: stand-in\n  user:\n    token: stand-in\n"
                + "contexts:\n- name: stand-in\n  context:\n    cluster: stand-in\n    user: stand-in\n"
                + "current-context: stand-in\n";
    }

    public void writeKubeConfig(Path file) throws IOException {
        if (file.toAbsolutePath().getParent() != null) {
            Files.createDirectories(file.toAbsolutePath().getParent());
        }
        Files.write(file, kubeConfig().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A client of this server through its kube config, as the steps make theirs.
     */
    public KubernetesClient client() {
        return new DefaultKubernetesClient(Config.fromKubeconfig(null, kubeConfig(), null));
    }

    public void stop() {
        server.shutdown();
    }

    /**
     * The mock reads /api/v1/... and /apis/extensions/VERSION/... paths only; the paths of other
     * API groups (/apis/batch/v1/jobs) are read here as /apis/VERSION/....
     */
    private static class GroupPaths extends KubernetesAttributesExtractor {
        private static String ungrouped(String path) {
            return path == null ? null : path.replaceFirst("^/apis/(?!extensions/)[^/]+/", "/apis/");
        }

        @Override
        public AttributeSet fromPath(String path) {
            return super.fromPath(ungrouped(path));
        }

        @Override
        public AttributeSet extract(String path) {
            return super.extract(ungrouped(path));
        }
    }
}
