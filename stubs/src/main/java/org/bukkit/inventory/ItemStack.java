// Stand-in for the Bukkit API, not part of the plug-in: an item stack, Java-serializable with its meta.
package org.bukkit.inventory;

import java.io.Serializable;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Serializable {
    private final Material type;
    int amount;
    private final ItemMeta meta = new ItemMeta();

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public ItemMeta getItemMeta() {
        return meta;
    }

    public boolean isSimilar(ItemStack other) {
        // Only the type and display name are compared here, and a null argument throws, while
        // Bukkit compares all item meta and returns false for null.
        return type == other.type && Objects.equals(meta.getDisplayName(), other.meta.getDisplayName());
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.meta.setDisplayName(meta.getDisplayName());
        return copy;
    }

    @Override
    public String toString() {
        return type + " x" + amount + (meta.hasDisplayName() ? " \"" + meta.getDisplayName() + "\"" : "");
    }
}
