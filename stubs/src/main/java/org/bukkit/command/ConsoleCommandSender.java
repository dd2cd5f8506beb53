/* Stand-in of the server API for the stand-in server; not the real library. */
package org.bukkit.command;

import java.util.function.Consumer;

/** The server console: holds every permission and prints what it is sent. */
public class ConsoleCommandSender implements CommandSender {
    private final Consumer<String> out;

    public ConsoleCommandSender(Consumer<String> out) {
        this.out = out;
    }

    @Override
    public void sendMessage(String message) {
        out.accept("[to console] " + message);
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }
}
