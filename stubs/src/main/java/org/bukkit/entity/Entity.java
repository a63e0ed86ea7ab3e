/* Stand-in for Paper's Entity: what an EntityDamageEvent hits. */
package org.bukkit.entity;

public interface Entity {
}
