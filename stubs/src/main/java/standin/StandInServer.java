// Stand-in for the server program that loads the plug-in, which can't be had here. It reads plugin.yml,
// enables the plug-in with plugins/<name>/ as its data folder, runs its tasks at 20 ticks a second and
// takes console lines: COMMAND [ARGS], join NAME [PERMISSION...], as NAME COMMAND [ARGS],
// tab COMMAND [ARGS] and stop. Tests drive it tick by tick.
package standin;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class StandInServer implements BukkitScheduler {

    public static StandInServer current;

    public final Logger logger = Logger.getAnonymousLogger();
    public final List<Player> players = new CopyOnWriteArrayList<>();
    public final PluginDescriptionFile description;
    public final File dataFolder;
    private final PrintStream out;
    private final JavaPlugin plugin;
    private final CommandSender console = message -> logger.info(message);
    private final HashMap<Long, List<Runnable>> tasks = new HashMap<>();
    private final List<Thread> workers = new ArrayList<>();
    private long tick;
    private boolean stopped;

    public StandInServer(File pluginsFolder, PrintStream out) throws ReflectiveOperationException {
        this.out = out;
        current = this;
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print(String.format("[%tT %s]: %s", record.getMillis(), record.getLevel(), record.getMessage()));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        description = new PluginDescriptionFile(StandInServer.class.getResourceAsStream("/plugin.yml"));
        dataFolder = new File(pluginsFolder, description.getName());
        dataFolder.mkdirs();
        plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.onEnable();
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("plugins"), new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8"));
        server.logger.info("Done; type a command, join NAME [PERMISSION...], as NAME COMMAND, tab COMMAND or stop");
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            Scanner in = new Scanner(System.in);
            while(in.hasNextLine()) {
                lines.add(in.nextLine());
            }
        });
        reader.setDaemon(true);
        reader.start();
        while(!server.stopped) {
            long next = System.currentTimeMillis() + 50;
            for(String line; !server.stopped && (line = lines.poll()) != null;) {
                server.console(line);
            }
            server.advance(1);
            Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
        }
        System.exit(0);
    }

    public synchronized void print(String line) {
        out.println(line);
    }

    public void console(String line) {
        String[] words = line.trim().split("\\s+");
        String[] rest = Arrays.copyOfRange(words, Math.min(2, words.length), words.length);
        try {
            if(words[0].equals("stop")) {
                shutdown();
            } else if(words[0].equals("join")) {
                players.add(new Player(words[1], Arrays.asList(rest)));
                logger.info(words[1] + " joined the game");
            } else if(words[0].equals("as")) {
                for(Player player : players) {
                    if(player.getName().equals(words[1])) {
                        dispatch(player, rest);
                    }
                }
            } else if(words[0].equals("tab")) {
                // A null answer is printed as null here; Bukkit would instead suggest online
                // player names.
                List<String> suggestions = plugin.onTabComplete(console, new Command(words[1]), words[1], rest);
                print(suggestions == null ? "null" : suggestions.stream().map(s -> '"' + s + '"').collect(Collectors.joining(", ", "[", "]")));
            } else {
                dispatch(console, words);
            }
        } catch(RuntimeException e) {
            logger.severe(line + ": " + e);
        }
    }

    private void dispatch(CommandSender sender, String[] words) {
        if(description.getCommands().containsKey(words[0])) {
            // The return value is ignored and aliases aren't matched; Bukkit sends the plugin.yml
            // usage when onCommand returns false and resolves aliases.
            plugin.onCommand(sender, new Command(words[0]), words[0], Arrays.copyOfRange(words, 1, words.length));
        } else {
            sender.sendMessage("Unknown command");
        }
    }

    public void schedule(Runnable task, long delay) {
        tasks.computeIfAbsent(tick + Math.max(1, delay), t -> new ArrayList<>()).add(task);
    }

    public void advance(long ticks) {
        for(long i = 0; i < ticks && !stopped; i++) {
            List<Runnable> due = tasks.remove(++tick);
            for(Runnable task : due == null ? new ArrayList<Runnable>() : due) {
                try {
                    task.run();
                } catch(RuntimeException e) {
                    logger.warning("A task threw " + e);
                }
            }
        }
    }

    @Override
    public void runTaskAsynchronously(Plugin plugin, Runnable task) {
        // A new thread per task, kept for awaitWorkers; Bukkit runs asynchronous tasks on its
        // scheduler's pool and returns a BukkitTask.
        Thread worker = new Thread(task);
        workers.add(worker);
        worker.start();
    }

    public void awaitWorkers() throws InterruptedException {
        for(Thread worker : workers) {
            worker.join();
        }
    }

    public boolean isStopped() {
        return stopped;
    }

    public void shutdown() {
        // Only a flag and a log line here, unlike Bukkit, whose shutdown also disables the
        // plug-ins and kicks every player.
        stopped = true;
        logger.info("Stopping the server");
    }
}
