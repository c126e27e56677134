// Stand-in for the Bukkit API, not part of the plug-in: 36 slots of stacks up to 64; slot 0 is the main hand.
package org.bukkit.inventory;

import java.util.HashMap;

public class PlayerInventory {
    private final ItemStack[] contents = new ItemStack[36];

    /** Null when the hand is empty. */
    public ItemStack getItemInMainHand() {
        return contents[0];
    }

    public ItemStack[] getContents() {
        return contents;
    }

    /** Fills similar stacks first, then empty slots; returns what did not fit, by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack rest = items[i].clone();
            // The first round over the slots tops up similar stacks, the second also takes empty slots.
            for (int step = 0; step < 2 * contents.length && rest.amount > 0; step++) {
                int slot = step % contents.length;
                if (contents[slot] == null && step >= contents.length) {
                    contents[slot] = rest.clone();
                    contents[slot].amount = 0;
                }
                if (contents[slot] != null && contents[slot].isSimilar(rest)) {
                    // Every stack holds up to 64 here; Bukkit uses each material's maximum.
                    int moved = Math.min(64 - contents[slot].amount, rest.amount);
                    contents[slot].amount += moved;
                    rest.amount -= moved;
                }
            }
            if (rest.amount > 0) {
                leftover.put(i, rest);
            }
        }
        return leftover;
    }
}
