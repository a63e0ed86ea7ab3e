/* Stand-in for Paper's AsyncChatEvent: a chat line; the stand-in calls it on the server thread. */
package io.papermc.paper.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

public class AsyncChatEvent extends PlayerEvent implements Cancellable {
    public AsyncChatEvent(Player player) { super(player); }
}
