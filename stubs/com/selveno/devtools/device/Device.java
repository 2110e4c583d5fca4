/*
 * Stand-in for the device-tools library's Device class, which no registry serves. It reads and
 * writes the given sysfs nodes, relative to "/", where they exist.
 */
package com.selveno.devtools.device;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class Device {

    public Device(Context context) {
    }

    /** Writes "1" or "0" into the node, if it exists. */
    public void setNodePower(String node, boolean enable) throws IOException {
        File file = new File("/", node);
        if (file.exists()) {
            Files.write(file.toPath(), (enable ? "1" : "0").getBytes(StandardCharsets.US_ASCII));
        }
    }

    /** The node's trimmed content; "0" where the node does not exist or cannot be read. */
    public String getNodeState(String node) {
        try {
            File file = new File("/", node);
            return file.exists()
                    ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII).trim()
                    : "0";
        } catch (IOException e) {
            return "0";
        }
    }
}
