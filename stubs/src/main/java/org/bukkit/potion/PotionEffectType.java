/* Stand-in for Paper's PotionEffectType: the one type the plugin names. */
package org.bukkit.potion;

public class PotionEffectType {
    public static final PotionEffectType BLINDNESS = new PotionEffectType();
}
