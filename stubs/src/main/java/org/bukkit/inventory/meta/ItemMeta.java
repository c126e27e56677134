// Stand-in for the Bukkit API, not part of the plug-in: an item's display name.
package org.bukkit.inventory.meta;

import java.io.Serializable;

public class ItemMeta implements Serializable {
    private String displayName;

    public boolean hasDisplayName() {
        return displayName != null;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String name) {
        displayName = name;
    }
}
