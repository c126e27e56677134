// Stand-in for the Bukkit API, not part of the plug-in: plain Java serialization.
package org.bukkit.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

public class BukkitObjectInputStream extends ObjectInputStream {
    public BukkitObjectInputStream(InputStream stream) throws IOException {
        super(stream);
    }
}
