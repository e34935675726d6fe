package com.valvono.workflow.plugin.services;

import com.valvono.events.model.ValvonoException;
import com.valvono.workflow.plugin.model.WorkflowCommandResult;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the host's actions on a remote host over SSH: runs on this machine what the SSH
 * server would run. The host name is not used.
 */
public class Actions {

    /**
     * Runs the command and its arguments as one shell line; with script, the command text is
     * written to a temporary script file and run from there.
     * The timeout is in seconds.
     */
    public WorkflowCommandResult executeRemoteSSHCommand(String host, boolean script, int timeout, String command,
                                                         String[] args) throws ValvonoException {
        String line = command + (args.length > 0 ? " " + String.join(" ", args) : "");
        File scriptFile = null;
        try {
            if (script) {
                scriptFile = File.createTempFile("script", ".sh");
                Files.write(scriptFile.toPath(), command.getBytes(StandardCharsets.UTF_8));
                line = "/bin/sh " + scriptFile.getPath();
            }
            Process p = new ProcessBuilder("/bin/sh", "-c", line).redirectErrorStream(true).start();
            CompletableFuture<byte[]> output = CompletableFuture.supplyAsync(() -> {
                try {
                    return p.getInputStream().readAllBytes();
                } catch (IOException e) {
                    return new byte[0];
                }
            });
            if (!p.waitFor(timeout, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                throw new ValvonoException("Timed out after " + timeout + "s: " + line);
            }
            return new WorkflowCommandResult(new String(output.get(), StandardCharsets.UTF_8), p.exitValue());
        } catch (IOException | java.util.concurrent.ExecutionException e) {
            throw new ValvonoException(e, "Cannot run " + line);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ValvonoException(e, "Interrupted: " + line);
        } finally {
            if (scriptFile != null) {
                scriptFile.delete();
            }
        }
    }

    public void createFile(String host, byte[] contents, String path, boolean overwrite, boolean createDirectories)
            throws ValvonoException {
        try {
            File file = new File(path);
            if (createDirectories && file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            if (!overwrite && file.exists()) {
                throw new ValvonoException("File exists: " + path);
            }
            Files.write(file.toPath(), contents);
        } catch (IOException e) {
            throw new ValvonoException(e, "Cannot write " + path);
        }
    }
}
