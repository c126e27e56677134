// Stand-in for the Bukkit API, not part of the plug-in: plain Java serialization.
package org.bukkit.util.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.ObjectOutputStream;

public class BukkitObjectOutputStream extends ObjectOutputStream {
    public BukkitObjectOutputStream(OutputStream stream) throws IOException {
        super(stream);
    }
}
