/*
 * Handles /fgs: a first word other than help returns false, so Bukkit shows the usage line;
 * otherwise the admin help page goes out one line per message.
 */
package me.bw.finiteglobalshop;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

public class AdminCommands {

    /**
     * /fgs and /fgs help [page]; any other word shows the usage line.
     */
    public static boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {
        if (args.length > 0 && !args[0].equalsIgnoreCase("help"))
            return false;
        int page = 1;
        // A non-numeric page stays 1; getHelpPage clamps the rest.
        if (args.length > 1 && Methods.isInt(args[1]))
            page = Integer.parseInt(args[1]);
        for (String s : Methods.getHelpPage(page, true).split("\n"))
            sender.sendMessage(s);
        return true;
    }
}
