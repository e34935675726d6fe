/*
 * One handler serves the EC2 and SSM host names of every SDK region. It maps the Host header back
 * to a service and a region. Sent commands are kept in memory, so GetCommandInvocation can look
 * them up.
 */
package stubs.aws;

import com.amazonaws.internal.DefaultServiceEndpointBuilder;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.RegionUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import stubs.StandInHttp;
import stubs.StandInTls;

/**
 * Stand-in for AWS EC2 (DescribeAvailabilityZones, Query protocol) and SSM (SendCommand and
 * GetCommandInvocation, JSON 1.1), over HTTPS on 127.0.0.2:443 for the SDK's own ec2 and ssm host
 * names of every region the SDK knows. It writes into its folder the JVM hosts file that maps those
 * names to 127.0.0.2 and the certificate store the clients trust (StandInTls):
 * -Djdk.net.hosts.file=DIR/hosts -Djavax.net.ssl.trustStore=DIR/stand-in.p12.
 *
 * <p>Its world is a properties file: {@code region=zone,zone} lists a region's availability zones
 * (other regions have none) and {@code instance-id=zone,Linux|Windows} a managed instance. SendCommand
 * takes instances of the region it is sent to, else fails with InvalidInstanceId; an invocation ends in
 * Success when the document runs on the instance's platform (AWS-RunShellScript on Linux,
 * AWS-RunPowerShellScript on Windows), else in Failed.
 *
 * <p>Run: {@code AwsStandIn DIR WORLD-FILE}; it serves until stopped.
 */
public class AwsStandIn {
    public static final String ADDRESS = "127.0.0.2";
    private static final Map<String, String> PLATFORM_OF_DOCUMENT = Map.of(
            "AWS-RunShellScript", "Linux", "AWS-RunPowerShellScript", "Windows");

    /** host name → {service, region} */
    private final Map<String, String[]> hosts = new HashMap<>();
    private final Map<String, List<String>> zones = new HashMap<>();
    /** instance id → {zone, platform} */
    private final Map<String, String[]> instances = new HashMap<>();
    /** command id → the command as sent */
    private final Map<String, JSONObject> commands = new HashMap<>();
    private HttpsServer server;

    public static void main(String[] args) throws Exception {
        start(new File(args[0]), new File(args[1]));
        System.out.println("[aws stand-in] https://" + ADDRESS + ":443, hosts file " + new File(args[0], "hosts"));
    }

    public static AwsStandIn start(File dir, File world) throws Exception {
        AwsStandIn standIn = new AwsStandIn();
        Properties props = new Properties();
        try (Reader in = new FileReader(world)) {
            props.load(in);
        }
        for (String name : props.stringPropertyNames()) {
            List<String> values = Arrays.asList(props.getProperty(name).split("\\s*,\\s*"));
            if (name.startsWith("i-")) {
                standIn.instances.put(name, values.toArray(new String[0]));
            } else {
                standIn.zones.put(name, values);
            }
        }
        for (Region region : RegionUtils.getRegions()) {
            for (String service : new String[]{"ec2", "ssm"}) {
                standIn.hosts.put(new DefaultServiceEndpointBuilder(service, "https").withRegion(region)
                        .getServiceEndpoint().getHost(), new String[]{service, region.getName()});
            }
        }
        dir.mkdirs();
        StringBuilder hostsFile = new StringBuilder();
        standIn.hosts.keySet().forEach(host -> hostsFile.append(ADDRESS).append(' ').append(host).append('\n'));
        Files.writeString(new File(dir, "hosts").toPath(), hostsFile);
        File keystore = StandInTls.keystore(new File(dir, "stand-in.p12"),
                standIn.hosts.keySet().toArray(new String[0]));

        standIn.server = HttpsServer.create(new InetSocketAddress(ADDRESS, 443), 0);
        standIn.server.setHttpsConfigurator(new HttpsConfigurator(StandInTls.serverContext(keystore)));
        standIn.server.createContext("/", standIn::handle);
        standIn.server.start();
        return standIn;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // No request signature or credential is checked, unlike AWS, which rejects calls without a
        // valid Signature Version 4; any caller that reaches this address is served.
        String[] serviceRegion = hosts.get(exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", ""));
        try {
            if (serviceRegion == null) {
                reply(exchange, 404, "text/plain", "unknown host");
            } else if (serviceRegion[0].equals("ec2")) {
                ec2(exchange, serviceRegion[1], body);
            } else {
                ssm(exchange, serviceRegion[1], exchange.getRequestHeaders().getFirst("X-Amz-Target"),
                        (JSONObject) new JSONParser().parse(body));
            }
        } catch (Exception e) {
            reply(exchange, 500, "text/plain", e.toString());
        }
    }

    private void ec2(HttpExchange exchange, String region, String form) throws IOException {
        Map<String, String> params = StandInHttp.form(form);
        if (!"DescribeAvailabilityZones".equals(params.get("Action"))) {
            reply(exchange, 400, "text/xml", "<Response><Errors><Error><Code>InvalidAction</Code><Message>"
                    + params.get("Action") + " is not served here</Message></Error></Errors><RequestID>"
                    + UUID.randomUUID() + "</RequestID></Response>");
            return;
        }
        StringBuilder xml = new StringBuilder("<DescribeAvailabilityZonesResponse")
                .append(" xmlns=\"http://ec2.amazonaws.com/doc/").append(params.get("Version"))
                .append("/\"><requestId>").append(UUID.randomUUID()).append("</requestId><availabilityZoneInfo>");
        for (String zone : zones.getOrDefault(region, List.of())) {
            xml.append("<item><zoneName>").append(zone).append("</zoneName><zoneState>available</zoneState>")
                    .append("<regionName>").append(region).append("</regionName><zoneType>availability-zone")
                    .append("</zoneType></item>");
        }
        reply(exchange, 200, "text/xml", xml.append("</availabilityZoneInfo></DescribeAvailabilityZonesResponse>")
                .toString());
    }

    private void ssm(HttpExchange exchange, String region, String target, JSONObject request) throws IOException {
        JSONObject result = new JSONObject();
        if ("AmazonSSM.SendCommand".equals(target)) {
            List<String> ids = new ArrayList<>((JSONArray) request.get("InstanceIds"));
            for (String id : ids) {
                String[] instance = instances.get(id);
                if (instance == null || !zones.getOrDefault(region, List.of()).contains(instance[0])) {
                    ssmError(exchange, "InvalidInstanceId", id + " is not a managed instance in " + region);
                    return;
                }
            }
            JSONObject sent = new JSONObject(request);
            sent.put("CommandId", UUID.randomUUID().toString());
            sent.put("Status", "Pending");
            sent.put("TargetCount", ids.size());
            commands.put((String) sent.get("CommandId"), sent);
            System.out.println("[aws stand-in] " + region + " SendCommand " + sent.get("DocumentName") + " " + ids);
            result.put("Command", sent);
        } else if ("AmazonSSM.GetCommandInvocation".equals(target)) {
            JSONObject command = commands.get((String) request.get("CommandId"));
            String id = (String) request.get("InstanceId");
            if (command == null || !((List<?>) command.get("InstanceIds")).contains(id)) {
                ssmError(exchange, "InvocationDoesNotExist", "No invocation of that command on " + id);
                return;
            }
            String document = (String) command.get("DocumentName");
            // The status is decided at once on each lookup and is never Pending or InProgress, as
            // SSM reports while a command still runs. The stored command's Status stays Pending.
            // No script runs, so the reply has none of the output content fields that SSM returns.
            String status = instances.get(id)[1].equalsIgnoreCase(PLATFORM_OF_DOCUMENT.get(document))
                    ? "Success" : "Failed";
            result.put("CommandId", request.get("CommandId"));
            result.put("InstanceId", id);
            result.put("DocumentName", document);
            result.put("Status", status);
            result.put("StatusDetails", status);
            result.put("ResponseCode", status.equals("Success") ? 0 : 1);
        } else {
            ssmError(exchange, "UnknownOperationException", target + " is not served here");
            return;
        }
        reply(exchange, 200, "application/x-amz-json-1.1", result.toJSONString());
    }

    private static void ssmError(HttpExchange exchange, String type, String message) throws IOException {
        JSONObject error = new JSONObject();
        error.put("__type", type);
        error.put("message", message);
        reply(exchange, 400, "application/x-amz-json-1.1", error.toJSONString());
    }

    private static void reply(HttpExchange exchange, int status, String type, String text) throws IOException {
        exchange.getResponseHeaders().set("x-amzn-RequestId", UUID.randomUUID().toString());
        StandInHttp.send(exchange, status, type, text);
    }
}
