/*
 * Restarts the server on a timer and on command, driven entirely by config.yml values. On enable
 * it schedules four one-shot tasks whose delays, in ticks, are read once from the config: a
 * restart announcement, a boss-bar countdown, a mass kick and a shutdown. Each task re-reads
 * Autorestart.Enabled and its messages only when it fires, so a reload between enable and firing
 * can switch the restart off or change its texts but cannot move the scheduled times. Commands
 * offer an immediate restart, a config reload, an info message and the JVM uptime, and an
 * asynchronous update check may log whether the running version matches the fetched one.
 */
package ru.obriro.restarter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Sound;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Consumer;

public final class PluginMain extends JavaPlugin {

    /**
     * Printed line by line to the server log on enable; it carries section-sign colour codes
     * directly, so it is not passed through colorize.
     */
    String[] LOGO = {
            "§b ____             _              _",
            "§b|  _ \\  ___  ___ | |_  __ _ _ __| |_  ___ _ __",
            "§b| |_) |/ _ \\/ __|| __|/ _` | '__| __|/ _ \\ '__|",
            "§9|   _/|  __/\\__ \\| |_| (_| | |  | |_|  __/ |",
            "§1|_|\\_\\ \\___ |___/ \\__|\\__,_|_|   \\__|\\___|_|",
    };

    /**
     * Assigned in onEnable, so getInstance returns null if called before the plugin is enabled.
     */
    private static PluginMain instance;

    public static PluginMain getInstance() {
        return instance;
    }

    @Override
    public void onEnable() {

        instance = this;

        // Only writes the bundled default config when no config.yml exists yet, so an existing
        // file is never overwritten on startup.
        File config = new File(instance.getDataFolder().getPath() + "/config.yml");
        if(!config.exists()) {
            saveDefaultConfig();
        }

        // Flags are read as strings and compared case-insensitively with "true", so any other
        // value, such as "yes", counts as disabled.
        if(getConfig().getString("Logo.Enabled").equalsIgnoreCase("true")) {
            for(String str : LOGO) {
                Bukkit.getLogger().info(str);
            }
            Bukkit.getLogger().info("");
            Bukkit.getLogger().info("§bRe§9star§1ter §r| §ePlugin Enabled!");
            Bukkit.getLogger().info("§bRe§9star§1ter §r| §eBy Alex Sample");
            Bukkit.getLogger().info("");
        } else {
            Bukkit.getLogger().info(colorize("&7[&6Restarter&7] &ePlugin Enabled!"));
        }

        // The callback below runs on the asynchronous task started by UpdateChecker, not on the
        // main server thread.
        if(getConfig().getString("Updates.Update_Notify").equalsIgnoreCase("true")) {
            new UpdateChecker(this, 90787).getVersion(version -> {
                // Only an exact, case-insensitive match with the plugin.yml version counts as up
                // to date; any other fetched string, including an older version, logs the
                // New_Update message.
                if(this.getDescription().getVersion().equalsIgnoreCase(version)) {
                    Bukkit.getLogger().info(colorize(getConfig().getString("Updates.No_Updates")));
                } else {
                    Bukkit.getLogger().info(colorize(getConfig().getString("Updates.New_Update")));
                }
            });
        }

        // Announcement task, fired once Autorestart.Time_Message ticks after enable (20 ticks is
        // one second at normal speed).
        new BukkitRunnable() {
            @Override
            public void run() {
                if(getConfig().getString("Autorestart.Enabled").equalsIgnoreCase("true")) {
                    for(Player online: Bukkit.getOnlinePlayers()) {
                        online.sendMessage(colorize(getConfig().getString("Other.Restart_Message")));
                        // Sound_Name must exactly match a Sound enum constant name, because
                        // Sound.valueOf throws IllegalArgumentException for anything else; volume
                        // and pitch are read as doubles and narrowed to float.
                        online.playSound(online.getLocation(), Sound.valueOf(getConfig().getString("Other.Sound.Sound_Name")), (float) getConfig().getDouble("Other.Sound.Sound_Volume"), (float) getConfig().getDouble("Other.Sound.Sound_Pitch"));
                    }
                    Bukkit.getLogger().info(colorize(getConfig().getString("Other.Restart_Message")));
                } else {
                    // When auto-restart is off, the two Cancelled_Restart switches separately
                    // decide whether the console and the online players are told.
                    if(getConfig().getString("Other.Cancelled_Restart.Console").equalsIgnoreCase("true")) {
                        Bukkit.getLogger().info(colorize(getConfig().getString("Other.Cancelled_Restart.Console_Message")));
                    }
                    if(getConfig().getString("Other.Cancelled_Restart.Players").equalsIgnoreCase("true")) {
                        for(Player online: Bukkit.getOnlinePlayers()) {
                            online.sendMessage(colorize(getConfig().getString("Other.Cancelled_Restart.Players_Message")));
                        }
                    }
                }
            }
        }.runTaskLater(this, getConfig().getInt("Autorestart.Time_Message"));

        // Captured because, inside the anonymous BukkitRunnable below, this refers to the
        // runnable, and the nested countdown tasks need the plugin to schedule themselves.
        Plugin plugin = this;

        // Boss bar countdown over the last 200 ticks (10 seconds) before the kick
        new BukkitRunnable() {
            @Override
            public void run() {
                // Starts 200 ticks before Time_Kick; for example, with Time_Kick at 72000 this
                // task fires at tick 71800. The bar is built only if someone is online at that
                // moment, and players who join afterwards are never added to it.
                if(Bukkit.getOnlinePlayers().size()>=1) {
                    if(getConfig().getString("Autorestart.Enabled").equalsIgnoreCase("true")) {
                        if(getConfig().getString("Autorestart.Bossbar.Enabled").equalsIgnoreCase("true")) {
                            // Only this one bar is created; every stage task below captures it and
                            // changes its colour and title in place.
                            BossBar bar = Bukkit.createBossBar("§cRestart 10s", BarColor.RED, BarStyle.SEGMENTED_10, BarFlag.PLAY_BOSS_MUSIC);
                            bar.setVisible(true);
                            for(Player online: Bukkit.getOnlinePlayers()) {
                                bar.addPlayer(online);
                            }
                            // Stage delays count from this task, not from enable: every 20 ticks
                            // the title drops by one second, so the "1s" title appears at 180, 20
                            // ticks before the kick.
                            new BukkitRunnable() {
                                @Override
                                public void run() {
                                    bar.setColor(BarColor.BLUE);
                                    bar.setTitle("§cRestart 9s");
                                }
                            }.runTaskLater(plugin, 20);

                            new BukkitRunnable() {
                                @Override
                                public void run() {
                                    bar.setColor(BarColor.PINK);
                                    bar.setTitle("§cRestart 8s");
                                }
                            }.runTaskLater(plugin, 40);

                            new BukkitRunnable() {
                                @Override
                                public void run() {
                                    bar.setColor(BarColor.GREEN);
                                    bar.setTitle("§cRestart 7s");
                                }
                            }.runTaskLater(plugin, 60);

                            new BukkitRunnable() {
                                @Override
                                public void run() {
                                    bar.setColor(BarColor.WHITE);
                                    bar.setTitle("§cRestart 6s");
                                }
                            }.runTaskLater(plugin, 80);

                            new BukkitRunnable() {
                                @Override
                                public void run() {
                                    bar.setColor(BarColor.YELLOW);
                                    bar.setTitle("§cRestart 5s");
                                }
                            }.runTaskLater(plugin, 100);

                            new BukkitRunnable() {
                                @Override
                                public void run() {
                                    bar.setColor(BarColor.PINK);
                                    bar.setTitle("§cRestart 4s");
                                }
                            }.runTaskLater(plugin, 120);

                            new BukkitRunnable() {
                                @Override
                                public void run() {
                                    bar.setColor(BarColor.BLUE);
                                    bar.setTitle("§cRestart 3s");
                                }
                            }.runTaskLater(plugin, 140);

                            new BukkitRunnable() {
                                @Override
                                public void run() {
                                    bar.setColor(BarColor.PURPLE);
                                    bar.setTitle("§cRestart 2s");
                                }
                            }.runTaskLater(plugin, 160);

                            new BukkitRunnable() {
                                @Override
                                public void run() {
                                    bar.setColor(BarColor.RED);
                                    bar.setTitle("§cRestart 1s");
                                }
                            }.runTaskLater(plugin, 180);

                            // The flashing title shows at 195, five ticks before the kick task
                            // scheduled at Time_Kick.
                            new BukkitRunnable() {
                                @Override
                                public void run() {
                                    bar.setColor(BarColor.YELLOW);
                                    bar.setTitle("§4§l§k! §r§4§lRestart §4§l§k!");
                                }
                            }.runTaskLater(plugin, 195);

                            // Hides the bar at 205 ticks, five ticks after the kick, which leaves
                            // it in place for anyone still connected at that point.
                            new BukkitRunnable() {
                                @Override
                                public void run() {
                                    bar.setVisible(false);
                                }
                            }.runTaskLater(plugin, 205);

                        }
                    }
                }
            }
        }.runTaskLater(this, getConfig().getInt("Autorestart.Time_Kick")-200);

        // Kicks every online player at Time_Kick; it runs independently of Time_Shutdown, so the
        // config decides which of the two happens first.
        new BukkitRunnable() {
            @Override
            public void run() {
                if(getConfig().getString("Autorestart.Enabled").equalsIgnoreCase("true")) {
                    for (Player online : Bukkit.getOnlinePlayers()) {
                        online.kickPlayer(colorize(getConfig().getString("Other.Kick_Reason")));
                    }
                }
            }
        }.runTaskLater(this, getConfig().getInt("Autorestart.Time_Kick"));

        // Stops the server at Time_Shutdown if auto-restart is still enabled when this task fires.
        new BukkitRunnable() {
            @Override
            public void run() {
                if(getConfig().getString("Autorestart.Enabled").equalsIgnoreCase("true")) {
                    Bukkit.getLogger().info("Disabling...");
                    Bukkit.shutdown();
                }
            }
        }.runTaskLater(this, getConfig().getInt("Autorestart.Time_Shutdown"));
    }

    /**
     * The four command checks are independent if blocks, and the method always returns true, so
     * Bukkit never prints a command's usage text on any path.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {

        if(cmd.getName().equalsIgnoreCase("reset")) {
            if(sender instanceof Player) {
                Player p = (Player) sender;
                // Either the configured permission node or the wildcard node grants access;
                // neither path checks Autorestart.Enabled, so a manual restart works while
                // auto-restart is off.
                if(p.hasPermission(getConfig().getString("Permissions.Restart_Permission")) || p.hasPermission("*")) {
                    p.sendMessage(colorize(getConfig().getString("Commands.Successfully_Command_Restart")));

                    for(Player online: Bukkit.getOnlinePlayers()) {
                        online.sendMessage(colorize(getConfig().getString("Other.Restart_Message")));
                        online.playSound(online.getLocation(), Sound.valueOf(getConfig().getString("Other.Sound.Sound_Name")), (float) getConfig().getDouble("Other.Sound.Sound_Volume"), (float) getConfig().getDouble("Other.Sound.Sound_Pitch"));
                    }
                    // Players get 100 ticks (about five seconds) to read the message before the
                    // kick, and the shutdown follows 20 ticks after that.
                    new BukkitRunnable() {
                        @Override
                        public void run() {
                            for(Player online: Bukkit.getOnlinePlayers()) {
                                online.kickPlayer(colorize(getConfig().getString("Other.Kick_Reason")));
                            }
                        }
                    }.runTaskLater(this, 100);

                    new BukkitRunnable() {
                        @Override
                        public void run() {
                            Bukkit.getLogger().info("Disabling...");
                            Bukkit.shutdown();
                        }
                    }.runTaskLater(this, 120);

                } else {
                    p.sendMessage(colorize(getConfig().getString("Permissions.No_Permission")));
                }
            } else {
                // Console senders need no permission check and follow the same announce, kick and
                // shutdown sequence.
                Bukkit.getLogger().info(colorize(getConfig().getString("Commands.Successfully_Command_Restart")));

                for(Player online: Bukkit.getOnlinePlayers()) {
                    online.sendMessage(colorize(getConfig().getString("Other.Restart_Message")));
                    online.playSound(online.getLocation(), Sound.valueOf(getConfig().getString("Other.Sound.Sound_Name")), (float) getConfig().getDouble("Other.Sound.Sound_Volume"), (float) getConfig().getDouble("Other.Sound.Sound_Pitch"));
                }

                // With nobody online there is no one to warn, so the delays are skipped and the
                // server shuts down at once.
                if(Bukkit.getOnlinePlayers().size()>=1) {
                    new BukkitRunnable() {
                        @Override
                        public void run() {
                            for(Player online: Bukkit.getOnlinePlayers()) {
                                online.kickPlayer(colorize(getConfig().getString("Other.Kick_Reason")));
                            }
                        }
                    }.runTaskLater(this, 100);
                    new BukkitRunnable() {
                        @Override
                        public void run() {
                            Bukkit.getLogger().info("Disabling...");
                            Bukkit.shutdown();
                        }
                    }.runTaskLater(this, 120);
                } else {
                    Bukkit.getLogger().info("Disabling...");
                    Bukkit.shutdown();
                }
            }
        }

        if(cmd.getName().equalsIgnoreCase("restarter")) {
            if(sender instanceof Player) {
                Player p = (Player) sender;
                if(p.hasPermission("*") || p.hasPermission(getConfig().getString("Permissions.Restart_Permission"))) {
                    // Only the first argument is inspected; anything other than "reload",
                    // including no argument, sends the Command_Restarter text.
                    if(args.length >= 1) {
                        if (args[0].equalsIgnoreCase("reload")) {
                            // Re-reads config.yml, which affects the messages and flags that
                            // scheduled tasks read later but not the delays they were given at
                            // enable.
                            reloadConfig();
                            p.sendMessage(colorize(getConfig().getString("Commands.Successfully_Reload_Plugin")));
                        } else {
                            p.sendMessage(colorize(getConfig().getString("Commands.Command_Restarter")));
                        }
                    } else {
                        p.sendMessage(colorize(getConfig().getString("Commands.Command_Restarter")));
                    }
                } else {
                    p.sendMessage(colorize(getConfig().getString("Permissions.No_Permission")));
                }
            } else {
                if(args.length >= 1) {
                    if (args[0].equalsIgnoreCase("reload")) {
                        reloadConfig();
                        Bukkit.getLogger().info(colorize(getConfig().getString("Commands.Successfully_Reload_Plugin")));
                    } else {
                        Bukkit.getLogger().info(colorize(getConfig().getString("Commands.Command_Restarter")));
                    }
                } else {
                    Bukkit.getLogger().info(colorize(getConfig().getString("Commands.Command_Restarter")));
                }
            }
        }

        // Only sends a configured text; it neither schedules nor changes any restart task.
        if(cmd.getName().equalsIgnoreCase("autorestart")) {
            if(sender instanceof Player) {
                Player p = (Player) sender;
                if(p.hasPermission("*") || p.hasPermission(getConfig().getString("Permissions.Restart_Permission"))) {
                    p.sendMessage(colorize(getConfig().getString("Commands.Command_Autorestart")));
                } else {
                    p.sendMessage(colorize(getConfig().getString("Permissions.No_Permission")));
                }
            } else {
                Bukkit.getLogger().info(colorize(getConfig().getString("Commands.Command_Autorestart")));
            }
        }

        // Open to every sender with no permission check here; uptime is the JVM's running time in
        // milliseconds.
        if(cmd.getName().equalsIgnoreCase("uptime")) {
            long millis = ManagementFactory.getRuntimeMXBean().getUptime();
            String uptime = getDuration(millis);
            // The %uptime% placeholder in Command_Uptime is replaced with the text formatted by
            // getDuration.
            sender.sendMessage(colorize(getConfig().getString("Commands.Command_Uptime").replaceAll("%uptime%", uptime)));
        }
        return true;
    }

    /**
     * Splits milliseconds into whole days, hours, minutes and seconds by subtracting each larger
     * unit before converting the next, so every later field is a remainder. Example: 93784000 ms
     * gives 1 day, leaving 7384000; 2 hours, leaving 184000; 3 minutes, leaving 4000; 4 seconds.
     */
    private String getDuration(long millis) {
        long days = TimeUnit.DAYS.convert(millis, TimeUnit.MILLISECONDS);
        millis -= TimeUnit.DAYS.toMillis(days);
        long hours = TimeUnit.HOURS.convert(millis, TimeUnit.MILLISECONDS);
        millis -= TimeUnit.HOURS.toMillis(hours);
        long minutes = TimeUnit.MINUTES.convert(millis, TimeUnit.MILLISECONDS);
        millis -= TimeUnit.MINUTES.toMillis(minutes);
        long seconds = TimeUnit.SECONDS.convert(millis, TimeUnit.MILLISECONDS);
        // Fills the four placeholders of Uptime_Format in turn; any placeholder missing from the
        // format is simply not shown.
        String replaceDays = getConfig().getString("Commands.Uptime_Format").replaceAll("%days%", String.valueOf(days));
        String replaceHours = replaceDays.replaceAll("%hours%", String.valueOf(hours));
        String replaceMinutes = replaceHours.replaceAll("%minutes%", String.valueOf(minutes));
        return replaceMinutes.replaceAll("%seconds%", String.valueOf(seconds));
    }

    /**
     * Suggestions are fixed lists that ignore what has already been typed and which argument
     * position is being completed.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String alias, String[] args) {
        if(cmd.getName().equalsIgnoreCase("restarter")) {
            List<String> argList = new ArrayList<>();
            argList.add("reload");
            argList.add("help");
            return argList;
        }
        // A single empty suggestion is returned for reset in place of the server's default
        // completion.
        if(cmd.getName().equalsIgnoreCase("reset")) {
            List<String> argList = new ArrayList<>();
            argList.add("");
            return argList;
        }
        // Returning null lets the server use its default completion for all other commands.
        return null;
    }

    /**
     * Turns ampersand colour codes such as &e into the section-sign codes the client renders.
     */
    public static String colorize(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    /**
     * An inner class, so each instance is tied to a PluginMain; it stores the plugin used for
     * scheduling and logging and the id appended to the request.
     */
    public class UpdateChecker {

        private JavaPlugin plugin;
        private int resourceId;

        public UpdateChecker(JavaPlugin plugin, int resourceId) {
            this.plugin = plugin;
            this.resourceId = resourceId;
        }

        public void getVersion(final Consumer<String> consumer) {
            // The request runs off the main thread so network delay cannot stall ticks, which
            // means the consumer is also called on this asynchronous thread.
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                // The base address can be overridden with the restarter.updateUrl system property;
                // the resource id is appended directly to whichever base is used.
                try (InputStream inputStream = new URL(System.getProperty("restarter.updateUrl", "https://api.spigotmc.org/legacy/update.php?resource=") + this.resourceId).openStream(); Scanner scanner = new Scanner(inputStream)) {
                    // Only the first whitespace-separated token of the reply is passed on; an
                    // empty reply calls the consumer not at all.
                    if (scanner.hasNext()) {
                        consumer.accept(scanner.next());
                    }
                } catch (IOException exception) {
                    this.plugin.getLogger().info("Cannot look for updates: " + exception.getMessage());
                }
            });
        }
    }
}
